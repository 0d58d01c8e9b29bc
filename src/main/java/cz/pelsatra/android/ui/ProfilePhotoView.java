/*
 * An image view that shows a profile photo, or a placeholder chosen from the user's sex. It loads
 * through the Universal Image Loader with a ProfilePhotoProcessor pre-processing step, and can
 * draw a mask bitmap over the result. The profile overload builds the URL from the configuration
 * and sets the status alpha. The Uri overload then skips repeated loads of the same Uri, sets
 * cache use and the cache key, and starts the load. onLayout records the bounds that onDraw scales
 * the mask into, and all instances share decoded masks through a static map of soft references
 * keyed by resource id.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.util.ProfilePhotoProcessor;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.lang.ref.SoftReference;

public class ProfilePhotoView extends ImageView {

    /**
     * Resource id of the mask drawn over the photo; 0 means no mask.
     */
    private int maskDrawable = 0;
    private int photoSize;
    private Uri currentPhotoUri;
    private Paint maskPaint;
    private Rect maskRect;
    private Rect viewRect;
    private int radiusOffset = 0;
    private boolean visualizeStatus = false;

    /**
     * Static, so one decoded mask per resource id serves every instance; soft references let
     * memory pressure clear them, after which getMaskBitmap decodes again.
     */
    private static final SparseArray<SoftReference<Bitmap>> masks = new SparseArray<>();

    public ProfilePhotoView(Context context) {
        super(context);
        init(context, null);
    }

    public ProfilePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setScaleType(ScaleType.CENTER_CROP);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setDither(true);

        photoSize = context.getResources().getDimensionPixelSize(R.dimen.profile_photo_preview_size);

        maskRect = new Rect();
        viewRect = new Rect();

        if (attrs != null) {

            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProfilePhotoView);

            assert array != null;

            // Indexes follow the ProfilePhotoView styleable: 0 is the mask resource, 1 the radius
            // offset and 2 status visualization.
            radiusOffset = array.getDimensionPixelSize(1, 0);
            maskDrawable = array.getResourceId(0, 0);
            visualizeStatus = array.getBoolean(2, false);

            array.recycle();
        }
    }

    public void setMaskDrawable(int maskDrawable) {
        if (this.maskDrawable != maskDrawable) {
            this.maskDrawable = maskDrawable;
            invalidate();
        }
    }

    public void setProfilePhoto(UserProfile profile, Configuration configuration) {
        Photo photo = (profile == null) ? null : profile.getPhoto();
        String photoUrl = configuration.getBallPhotoUrl(photo, photoSize);
        // A photo that is not approved gets alpha 60 of 255, but only when status visualization is
        // on; with no photo, full opacity is kept.
        setAlpha(photo != null && !photo.isApproved() && visualizeStatus ? 60 : 255);
        setProfilePhoto((photoUrl == null) ? null : Uri.parse(photoUrl), profile, true);
    }

    public void setProfilePhoto(Uri photoUri, UserProfile userProfile, boolean cacheEnabled) {
        // A repeated Uri is skipped only when caching is on; a null Uri never matches, so the
        // placeholder is reloaded on each call.
        if (cacheEnabled && photoUri != null && photoUri.equals(currentPhotoUri)) {
            return;
        }
        // Recorded before null is replaced, so currentPhotoUri stays null while a placeholder is
        // shown.
        currentPhotoUri = photoUri;
        if (photoUri == null) {
            photoUri = Uri.parse("drawable://" + Utils.getEmptyPhotoId(userProfile == null ? null : userProfile.getSex()));
        }

        // remove image to ensure the previous image is garbage collected
        setImageDrawable(null);

        DisplayImageOptions displayImageOptions = Utils.getDefaultDisplayImageOptionsBuilder(userProfile)
                .preProcessor(new ProfilePhotoProcessor(getContext(), radiusOffset))
                .cacheInMemory(cacheEnabled)
                .cacheOnDisc(cacheEnabled)
                .build();
        // The extra parameter gives a distinct Uri, and so a distinct cache entry, for each
        // offset; for example, offset 8 appends __k=8. Without caching, the plain Uri is used.
        Uri uri = (radiusOffset > 0 && cacheEnabled) ? photoUri.buildUpon()
                .appendQueryParameter("__k", String.valueOf(radiusOffset)).build() : photoUri;
        ImageLoader.getInstance().displayImage(uri.toString(), this, displayImageOptions);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        Utils.releaseMemory();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredSize = getMeasuredWidth();
        setMeasuredDimension(measuredSize, getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The whole view area is the mask's destination, so drawBitmap scales the full mask onto
        // it.
        viewRect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super, so the mask lies over the photo.
        if (maskDrawable != 0) {
            Bitmap maskBitmap = getMaskBitmap(maskDrawable);
            if (maskBitmap != null) {
                canvas.drawBitmap(maskBitmap, maskRect, viewRect, maskPaint);
            }
        }
    }

    private Bitmap getMaskBitmap(int maskDrawable) {
        SoftReference<Bitmap> bitmapSoftReference = masks.get(maskDrawable);
        Bitmap maskBitmap = null;
        if (bitmapSoftReference != null) {
            maskBitmap = bitmapSoftReference.get();
        }
        if (maskBitmap == null) {
            Utils.releaseMemory();
            // On a miss the resource is decoded and stored. A failed decode stores a reference
            // that yields null, so the next draw tries again and nothing is drawn meanwhile.
            maskBitmap = BitmapFactory.decodeResource(getResources(), maskDrawable);
            masks.put(maskDrawable, new SoftReference<>(maskBitmap));
        }
        if (maskBitmap != null) {
            // The source rectangle is the whole mask bitmap.
            maskRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        }
        return maskBitmap;
    }
}
