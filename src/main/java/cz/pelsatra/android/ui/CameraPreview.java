/*
 * Shows a square live camera preview with a frame drawn over it, and lets the caller switch
 * between front and back cameras and take a focused picture. All camera work goes through one
 * static CameraHandler wrapped by ExecutorProxy with a single-thread executor, so every
 * CameraPreview shares the same open camera and the same picture-taking flag. The surface
 * callbacks drive the lifecycle: creation opens the camera and destruction closes it. The handler
 * posts the preview size and rotation back to the main thread, where onLayout uses them. A taken
 * picture goes to the registered CameraPictureCallback, and then the preview is restarted.
 */
package cz.pelsatra.android.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cz.pelsatra.android.util.ExecutorProxy;
import cz.pelsatra.android.util.Lg;
import cz.obrirel.lide.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	/**
	 * Gets the camera's preview size and the display orientation in degrees that was applied to
	 * it; CameraHandler posts this call to the main thread.
	 */
	public interface OnCameraOpened {
		void onCameraOpened(Camera.Size previewSize, int cameraRotation);
	}
	
	/**
	 * cameraRotation is the display orientation computed when the camera was opened, and
	 * cameraInfo describes the camera selected when the picture arrives.
	 */
	public interface CameraPictureCallback {
        void onPictureTaken(byte[] data, int cameraRotation, CameraInfo cameraInfo);
	}
	
	/**
	 * Calls go through the proxy from CameraHandler.getProxy; openCamera requires that closeCamera
	 * ran first, or that no camera was ever opened.
	 */
	private interface ICameraHandler {
		void openCamera(SurfaceHolder holder, int cameraId, int displayRotation, OnCameraOpened calback);
		void closeCamera();
		void takePicture(Camera.PictureCallback callback);
		void autofocus(Camera.AutoFocusCallback callback);
		void startPreview();
	}
	
	private static class CameraUtils {

		/**
		 * Searches for a front camera when cameraId faces back, and for a back camera in every
		 * other case; returns null when no such camera exists.
		 */
		private static Integer findOppositeCameraId(int cameraId) {
	        Camera.CameraInfo cameraInfo = new CameraInfo();
	        Camera.getCameraInfo(cameraId, cameraInfo);

	        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
	            return findCameraId(CameraInfo.CAMERA_FACING_FRONT);
	        }
	        
	        return findCameraId(CameraInfo.CAMERA_FACING_BACK);
		}
		
		/**
		 * Scans ids from 0 upward and reuses one CameraInfo for each query; the first id with the
		 * wanted facing wins, and null means none matched.
		 */
		private static Integer findCameraId(int cameraFacing) {
			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			
			for(int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
				Camera.getCameraInfo(cameraId, cameraInfo);
				
				if(cameraInfo.facing == cameraFacing) {
					return cameraId;
				}
			}
	
			return null;
		}
		
        /**
         * Combines the sensor's mounting orientation with the screen rotation, applies the result,
         * and returns it. A front camera result is mirrored: sensor 270 at ROTATION_0 gives
         * (270+0)%360=270, then (360-270)%360=90. A back camera with sensor 90 at ROTATION_90
         * gives (90-90+360)%360=0. An unrecognized display rotation counts as 0.
         */
        public static int setDisplayOrientation(Camera camera, int cameraId,
                int displayRotation) {

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            int rotation = 0;

            switch(displayRotation) {
                case Surface.ROTATION_0 : rotation = 0;   break;
                case Surface.ROTATION_90: rotation = 90;  break;
                case Surface.ROTATION_180: rotation = 180; break;
                case Surface.ROTATION_270: rotation = 270; break;
            }

            int displayOrientation = 0;

            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (cameraInfo.orientation + rotation) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            } else {
                // Adding 360 keeps the left operand non-negative, because Java's % keeps its sign;
                // sensor 0 at rotation 270 would otherwise yield -270.
                displayOrientation = (cameraInfo.orientation - rotation + 360) % 360;
            }

            camera.setDisplayOrientation(displayOrientation);

			return displayOrientation;
        }

		/**
		 * Picks the smallest supported size whose shorter side is at least 1000 px. If no size
		 * reaches that, it falls back to the largest size by area. A null or empty list leaves the
		 * parameters untouched. Example: 640x480, 1920x1080 and 2048x1536 give 1920x1080; 640x480
		 * and 1280x720 give 1280x720.
		 */
		public static void setPictureSize(Camera.Parameters parameters) {
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			
			if(sizes == null || sizes.isEmpty()) {
				return;
			}

			int minSize = 1000;

			Camera.Size selectedSize = null;
			Camera.Size minCamSize = sizes.get(0);
			for(Camera.Size size : sizes) {
				
				int sizeOfPicture = size.width * size.height;
				
				if(Math.min(size.width, size.height) >= minSize 
						&& (selectedSize == null 
						|| selectedSize.width * selectedSize.height > sizeOfPicture)) {
					selectedSize = size;
				}
				
				// minCamSize tracks the largest area only until a qualifying size appears; after
				// that the fallback below is never used.
				if(selectedSize == null 
						&& minCamSize.width * minCamSize.height < sizeOfPicture) {
					minCamSize = size;
				}
			}
			
			if(selectedSize == null) {
				selectedSize = minCamSize;
			}
			
			parameters.setPictureSize(selectedSize.width, selectedSize.height);
		}

		/**
		 * Auto focus is set only when the camera lists it; otherwise the default mode stays, and a
		 * failing autoFocus call is handled in CameraHandler.autofocus.
		 */
		public static void setUpFocus(Camera.Parameters parameters) {
			List<String> focusModes = parameters.getSupportedFocusModes();
			
			if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
	}

    /**
     * Starts at 0 and is changed only by switchCamera, which also reopens the camera with the new
     * id.
     */
    private int cameraId = 0;
    /**
     * Stays null until the first successful open, and while it is null onLayout stretches the
     * surface over the whole view.
     */
    private Size previewSize;
    private int cameraRotation;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    private View frameView;

    private CameraPictureCallback callback;

    /**
     * getProxy returns a static singleton, so this value and the one assigned in surfaceCreated
     * are the same object once it exists.
     */
    private ICameraHandler cameraHandler = CameraHandler.getProxy();
    
	public CameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        holder = surfaceView.getHolder();
        holder.addCallback(this);

        // Added after surfaceView, so the frame is drawn on top of the preview.
        frameView = new View(context);
        frameView.setBackgroundResource(cz.obrirel.lide.R.drawable.camera_frame);
        addView(frameView);
    }

    /**
     * Center-crops the preview. Width and height are swapped for quarter-turn rotations, the
     * preview is scaled by the larger ratio so it covers the view, and then it is centered; the
     * overflow gets negative offsets. Example: a 1080x1080 view and a 1920x1080 preview at 90 give
     * 1080x1920 with ratios 1.0 and 0.5625. The ratio 1.0 is kept, and the surface is laid out at
     * (0, -420, 1080, 1500).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = r - l;
        int height = b - t;

        if (previewSize == null) {
            surfaceView.layout(0, 0, width, height);
        } else {

            boolean shouldSwapSizes = cameraRotation == 90 || cameraRotation == 270;
            
            int previewWidth = shouldSwapSizes ? previewSize.height : previewSize.width;
            int previewHeight = shouldSwapSizes ? previewSize.width : previewSize.height;
            
            float scaleW = (float) width / previewWidth;
            float scaleH = (float) height / previewHeight;
            
            if(!(scaleW > scaleH)) {
                scaleW = scaleH;
            }
            
            int w = (int)(previewWidth * scaleW);
            int h = (int)(previewHeight * scaleW);
            
            surfaceView.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        }

        frameView.layout(0, 0, width, height);
    }

    /**
     * The view is always square, with its side taken from the width spec; the height spec is
     * ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	cameraHandler = CameraHandler.getProxy();
    	openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Releasing here returns the shared handler to its closed state, so the next
    	// surfaceCreated can open a camera without hitting the AssertionError.
    	cameraHandler.closeCamera();
    }
    
    private void openCamera() {
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();

        cameraHandler.openCamera(holder, cameraId, display.getRotation(), new OnCameraOpened() {
			@Override
			public void onCameraOpened(Size previewSize, int cameraRotation) {
				CameraPreview.this.onCameraOpened(previewSize, cameraRotation);
			}
		});
    }

    private void onCameraOpened(Size previewSize, int cameraRotation) {
		this.previewSize = previewSize;
		this.cameraRotation = cameraRotation;

		// A new size or rotation changes the crop computed in onLayout, so layout has to run
		// again.
		requestLayout();
	}

	public void setCallback(CameraPictureCallback callback) {
        this.callback = callback;
    }

    /**
     * The camera is closed before it is opened because openCamera rejects a camera that is still
     * open. When no camera faces the other way, nothing changes.
     */
    public void switchCamera() {
        Integer oppositeCameraId = CameraUtils.findOppositeCameraId(cameraId);
        if(oppositeCameraId != null) {
        	cameraId = oppositeCameraId;
            cameraHandler.closeCamera();
            openCamera();
        }
    }

    /**
     * The picture is requested once focusing ends, whether focus succeeded or not.
     */
    public void autofocusAndTakePicture() {
        
        cameraHandler.autofocus(new Camera.AutoFocusCallback() {			
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
		        cameraHandler.takePicture(new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						CameraPreview.this.onPictureTaken(data);
					}
				});				
			}
		});
    }

	/**
	 * Reports info for the current cameraId and then restarts the preview, because the Camera API
	 * stops the preview after takePicture. startPreview also clears isPictureTaking, which allows
	 * the next picture; setCallback must have been called before.
	 */
	private void onPictureTaken(byte[] data) {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        callback.onPictureTaken(data, cameraRotation, cameraInfo);
        
        cameraHandler.startPreview();
	}
    
	// H A N D L E R 
	
	private static class CameraHandler implements ICameraHandler {

		/**
		 * Static, so every CameraPreview drives the same Camera instance.
		 */
		private static CameraHandler cameraHandler;
		private static ICameraHandler cameraHandlerProxy;
		
		/**
		 * Creates the handler and its proxy on the first call; later calls return the same proxy.
		 */
		public static ICameraHandler getProxy() {
			if(cameraHandlerProxy == null) {
				cameraHandler = new CameraHandler();
				cameraHandlerProxy = ExecutorProxy.createProxy(cameraHandler, ICameraHandler.class, Executors.newSingleThreadExecutor());
			}
			
			return cameraHandlerProxy;
		}

		private Camera camera;
		/**
		 * Set when a picture is requested and cleared by startPreview or a successful open, so a
		 * second takePicture before the preview restarts is ignored.
		 */
		private boolean isPictureTaking = false;
		
		
		@Override
		public void openCamera(SurfaceHolder holder, int cameraId, int displayRotation, final OnCameraOpened callback) {
			// camera is already opened, it has to be closed first
			if (camera != null) {
				throw new AssertionError();
			}
			
			// On a failed open the method returns without calling back, so CameraPreview keeps its
			// previous previewSize.
			try {
				camera = Camera.open(cameraId);
			} catch (RuntimeException ex) {
				Lg.camera.w("Failed to open camera", ex);
				return;
			}

			Camera.Parameters parameters = camera.getParameters();
			CameraUtils.setPictureSize(parameters);
			CameraUtils.setUpFocus(parameters);			
        	camera.setParameters(parameters);

       	
			final int cameraRotation = CameraUtils.setDisplayOrientation(camera, cameraId, displayRotation);

        	try {
				camera.setPreviewDisplay(holder);
			} catch (IOException ex) {
				Lg.camera.w("Failed set preview display, closing camera", ex);
				// Releasing the camera and clearing the field leaves the handler closed, so a
				// later openCamera is accepted.
				camera.release();
				camera = null;
				return;
			}

        	try {
				camera.startPreview();
			} catch (RuntimeException ex) {
				Lg.camera.w("Failed start preview display, closing camera", ex);
				camera.release();
				camera = null;
				return;
			}
			
			isPictureTaking = false;

        	final Size previewSize = camera.getParameters().getPreviewSize();

			// The callback is posted to the main looper so that onCameraOpened's field updates and
			// requestLayout run on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
		        	callback.onCameraOpened(previewSize, cameraRotation);
				}
			});
		}

		@Override
		public void closeCamera() {
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
		
		@Override
		public void autofocus(AutoFocusCallback callback) {
			if(camera != null) {
				try {
					camera.autoFocus(callback);
				} catch (RuntimeException ex) {
					// autofocus failure is reported as an unsuccessful focus
					Lg.camera.w("Failed to autofocus", ex);
					// Calling the callback directly here still lets autofocusAndTakePicture go on
					// to takePicture.
					callback.onAutoFocus(false, camera);
				}
			}
		}
		
		@Override
		public void takePicture(android.hardware.Camera.PictureCallback callback) {
			if(camera != null && !isPictureTaking) {
				isPictureTaking = true;
				// Shutter and raw callbacks are null, so only the JPEG data reaches the callback.
				camera.takePicture(null, null, callback);
			}
		}
		
		@Override
		public void startPreview() {
			if(camera != null) {
				camera.startPreview();
				isPictureTaking = false;
			}
		}

	}
}
