/*
 * Watches connectivity broadcasts and, on the first one that finds the network available, re-runs
 * Killswitch.init with the stored app name and listener. Both flags are only ever set to true, so
 * this happens at most once per instance.
 */
package cz.obrirel.killswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Network change broadcast receiver.
 * When the network becomes available for the first time, {@link Killswitch} is initialized again.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	boolean mConnected;
	boolean mTriggered;
	final String appName;

	private static NetworkChangeReceiver sInstance;

	/**
	 * The first caller's appName sticks; arguments from later calls are ignored.
	 */
	public static NetworkChangeReceiver getInstance(String appName) {
		if (sInstance == null) {
			sInstance = new NetworkChangeReceiver(appName);
		}
		return sInstance;
	}

	private NetworkChangeReceiver(String appName) {
		this.appName = appName;
	}

	public boolean isTriggered() {
		return mTriggered;
	}

	public void trigger() {
		mConnected = true;
		mTriggered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = ConnectionChecker.isNetworkAvailable(context);

		if (!mConnected && connected) {
			trigger();
			// The listener is the referent of sListenerReference, or null when that reference is
			// unset.
			Killswitch.init(
				context.getApplicationContext(),
				appName,
				Killswitch.sListenerReference != null ? Killswitch.sListenerReference.get() : null
			);
		}
	}
}
