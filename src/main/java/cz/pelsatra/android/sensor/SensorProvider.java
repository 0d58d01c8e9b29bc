/*
 * Keeps a smoothed gravity vector from the first accelerometer and turns it into a device rotation
 * in 90-degree steps. One shared instance registers itself as the listener in startListening and
 * updates gravity on each sensor event, and getDeviceRotation reads that state.
 */
package cz.pelsatra.android.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;
import java.util.List;

/**
 * Singleton for sensor management
 * 
 * Remember to unregister listening (at activity onPause for example)
 */

public class SensorProvider implements SensorEventListener {
	private static final SensorProvider instance = new SensorProvider();

	private SensorManager sensorManager;

	private List<Integer> sensorTypes = Arrays.asList(Sensor.TYPE_ACCELEROMETER);

	private float[] gravity = { 0, 0, 0 };

	private SensorProvider() {
	}

	public static SensorProvider getInstance() {
		return instance;
	}

	public boolean startListening(Context context) {

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// Types with no sensor are skipped, so the method returns true even when nothing was
		// registered. A failed registration unregisters everything already registered and returns
		// false.
		for (int sensorType : sensorTypes) {

			List<Sensor> sensors = sensorManager.getSensorList(sensorType);
			if (sensors.isEmpty()) {
				continue;
			}

			Sensor sensor = sensors.get(0);

			int sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;

			boolean success = sensorManager.registerListener(this, sensor, sensorDelay);
			if (!success) {
				// sensors doesn't work as expected
				releaseSensors();
				return false;
			}
		}

		// all sensor are ok
		return true;
	}

	public void stopListening() {
		releaseSensors();
	}

	private void releaseSensors() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float alpha = 0.8f;
		// Low-pass filter: each event moves the estimate 20% toward the reading; for example, 0
		// with a reading of 9.8 gives 1.96.
		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
	}

	/**
	 * @return 0 when device is upright -> portrait
	 */
	public int getDeviceRotation() {
		int result = 0;
		// Whichever of x and y is larger in magnitude decides the axis; for example, gravity (0.5,
		// 9.5) gives 0 and (-9.0, 1.0) gives 90. Before any event both are 0, which gives 0.
		if (Math.abs(gravity[0]) > Math.abs(gravity[1])) {
			result = gravity[0] >= 0 ? 270 : 90;
		} else {
			result = gravity[1] >= 0 ? 0 : 180;
		}
		return result;
	}

}
