/*
 * A frame that stacks a progress bar, an image and a status text, and shows a gallery photo loaded
 * asynchronously through the Universal Image Loader. setPhoto resets the view, builds the preview
 * and full-size URLs from the configuration, drops any shown image, and then either loads at once
 * or waits for restorePhoto. releasePhoto and restorePhoto let a caller free and reload the
 * bitmap, and photoShown keeps load and release in step. The loader callbacks switch from progress
 * bar to image, correct the aspect ratio from the real bitmap and attach the click listener, and
 * onMeasure derives the height from that ratio.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import cz.pelsatra.android.App;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

public class PhotoView extends FrameLayout {

    private static final String LOG_TAG = App.LOG_TAG_PREFIX + PhotoView.class.getSimpleName();

    /**
     * One options object built once when the class loads and shared by every instance.
     */
    private static final DisplayImageOptions displayImageOptions = Utils.getDefaultDisplayImageOptionsBuilder().build();

    private String photoUrl;
    private String fullPhotoUrl;
    private ProgressBar progressBar;
    private ImageView imageView;
    private View.OnClickListener onPhotoClickListener;

    private int fullSize;
    private int previewWidth;
    /**
     * Width divided by height; zero means not known yet, and onMeasure then keeps the frame's
     * default size.
     */
    private float aspectRatio = 0.0f;
    private TextView statusView;
    private boolean visualizeStatus;
    /**
     * Set when a load is requested and cleared only by releasePhoto; loadPhoto does nothing while
     * it is true.
     */
    private boolean photoShown;

    public PhotoView(Context context) {
        super(context);
        init(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, context.obtainStyledAttributes(attrs, R.styleable.PhotoView));
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, context.obtainStyledAttributes(attrs, R.styleable.PhotoView, 0, defStyle));
    }

    public void setOnPhotoClickListener(View.OnClickListener onPhotoClickListener) {
        this.onPhotoClickListener = onPhotoClickListener;
    }

    private void init(Context context, TypedArray typedArray) {
        if (typedArray != null) {
            visualizeStatus = typedArray.getBoolean(0, false);
            typedArray.recycle();
        }

        // Children are added as progress bar, image, status text, so the status text is drawn on
        // top of the photo.
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);

        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Resources resources = context.getResources();
        previewWidth = resources.getDimensionPixelSize(R.dimen.gallery_photo_preview_size);
        fullSize = resources.getDimensionPixelSize(R.dimen.photo_full_width);

        statusView = new TextView(context, null, R.attr.photoStatusTextStyle);
        statusView.setVisibility(View.GONE);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_favourite_discussion));
        LayoutParams statusViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusViewParams.gravity = Gravity.CENTER;
        addView(statusView, statusViewParams);
    }

    public void setPhoto(Photo photo, Configuration configuration, boolean lazyLoad) {
        Preconditions.checkNotNull(configuration, "configuration is not set");

        // Returns to the loading state and removes the click listener, so a tap cannot act on the
        // previous photo while the new one loads.
        imageView.setVisibility(View.GONE);
        imageView.setOnClickListener(null);
        progressBar.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);

        Context context = getContext();
        assert context != null;
        statusView.setText(photo.isRejected() ? context.getString(R.string.msg_photo_rejected) : null);
        // ImageView.setAlpha(int) takes 0 to 255, so a rejected photo with status visualization is
        // drawn at about 24 percent opacity.
        imageView.setAlpha(photo.isRejected() && visualizeStatus ? 60 : 255);

        photoUrl = configuration.getGalleryPhotoUrl(photo, previewWidth);
        fullPhotoUrl = configuration.getGalleryPhotoUrl(photo, fullSize);
        // Comes after the URLs change and before loading: it clears photoShown if a photo was
        // shown, and without that loadPhoto would skip and the old image would stay.
        releasePhoto();
        setAspectRation(photo.getAspectRatio());
        // With lazyLoad the progress bar stays until the caller calls restorePhoto.
        if (!lazyLoad) {
            loadPhoto();
        }
    }

    public void releasePhoto() {
        if (photoShown) {
            imageView.setImageDrawable(null);
            Utils.releaseMemory();
            photoShown = false;
            imageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            LogExt.d(LOG_TAG, "releasing photo");
        }
    }

    public void restorePhoto() {
        // Throws when setPhoto has not run yet; if a photo is already requested, nothing is
        // reloaded.
        Preconditions.checkNotNull(photoUrl, "photo was not set yet");
        loadPhoto();
    }

    private void loadPhoto() {
        if (! photoShown) {
            // Set before the asynchronous request, so another call while it runs starts nothing;
            // it stays true after failure or cancel, so only a release allows a retry.
            photoShown = true;
            ImageLoader.getInstance().displayImage(photoUrl, imageView, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    showPhoto(false);
                    // The bitmap's real ratio replaces the one from the photo data, for example
                    // 800x600 gives 1.333.
                    setAspectRation(((float) loadedImage.getWidth()) / loadedImage.getHeight());
                    // The listener is attached after success or failure, but not after cancel.
                    setListener();
                }

                private void setListener() {
                    if (onPhotoClickListener != null) {
                        imageView.setOnClickListener(onPhotoClickListener);
                    }
                }

                private void showPhoto(boolean failed) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    // After a failure, whatever image the loader left is shown centred at its own
                    // size instead of being stretched.
                    imageView.setScaleType(failed ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_XY);
                    if (visualizeStatus) {
                        statusView.setVisibility(View.VISIBLE);
                    }
                    Utils.releaseMemory();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    showPhoto(true);
                    setListener();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    showPhoto(true);
                }
            });
        }
    }

    private void setAspectRation(float aspectRatio) {
        // The tolerance avoids a parent relayout for float noise such as 1.3333 versus 1.33333;
        // with no parent yet, the ratio is kept for the first measure.
        if (Math.abs(aspectRatio - this.aspectRatio) > 0.001) {
            this.aspectRatio = aspectRatio;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestLayout();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0.0f) {
            int width = getMeasuredWidth();
            // Width comes from the parent's spec and the height follows it, for example width 400
            // at ratio 1.333 gives height 300.
            int height = Math.round(width / aspectRatio);
            setMeasuredDimension(width, height);
            // The image is measured again with exactly that height, so with FIT_XY it fills the
            // adjusted frame.
            imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
