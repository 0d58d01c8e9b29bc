/*
 * Puts a CameraPreview together with switch-camera and take-picture buttons, inflated from the
 * camera_preview_decorated layout, and forwards the button clicks to the preview's switchCamera
 * and autofocusAndTakePicture.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cz.obrirel.lide.R;

public class CameraPreviewDecorated extends RelativeLayout {

    private CameraPreview cameraPreview;

	public CameraPreviewDecorated(Context context) {
        super(context);
        init();
    }

    public CameraPreviewDecorated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraPreviewDecorated(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // inflate attaches the layout to this view, so the lookups below search inside it; the
        // layout must contain all three ids.
        inflate(getContext(), R.layout.camera_preview_decorated, this);

        cameraPreview = Find.view(this, R.id.camera_preview);

        Find.view(this, R.id.switch_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPreview.switchCamera();
            }
        });

        Find.view(this, R.id.take_picture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPreview.autofocusAndTakePicture();
            }
        });
    }

    /**
     * Hands the callback straight to the inner preview, which every constructor sets up through
     * init.
     */
    public void setCameraPictureCallback(CameraPreview.CameraPictureCallback callback) {
        cameraPreview.setCallback(callback);
    }
}
