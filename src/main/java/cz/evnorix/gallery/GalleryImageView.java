package cz.evnorix.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import cz.evnorix.gallery.entities.GalleryItem;
import cz.evnorix.gallery.utils.IDisposable;

/**
 * Shows an image item, loaded through {@link GalleryView#getImageLoader()}, with its description.
 * At scale 1 the image fits the view, centred; it zooms up to {@link #getMaxZoom()} and pans while
 * it is larger than the view.
 */
public class GalleryImageView extends FrameLayout implements IGalleryItemView, IDisposable {

    private static final float MAX_ZOOM = 4f;

    private final GalleryItem item;
    private final DisplayImageOptions options;
    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    /**
     * Where the image shows, in this view's coordinates.
     */
    private final RectF content = new RectF();
    /**
     * Width of the image at scale 1; 0 while there is no image or no size yet.
     */
    private float fitWidth;
    private boolean loadRequested;
    private ValueAnimator zoomAnimator;

    public GalleryImageView(Context context, DisplayImageOptions options, GalleryItem item, Style style) {
        this(context, options, item, style, R.layout.view_gallery_image);
    }

    GalleryImageView(Context context, DisplayImageOptions options, GalleryItem item, Style style, int layout) {
        super(context);
        this.item = item;
        this.options = options;
        inflate(context, layout, this);
        imageView = (ImageView) findViewById(R.id.imageView);
        TextView comment = (TextView) findViewById(R.id.imageComment);
        String description = item.getDescription();
        comment.setText(description);
        comment.setVisibility(description == null || description.isEmpty() ? GONE : VISIBLE);
        if (style != null) {
            comment.setTextColor(style.getItemDescriptionTextColor());
            if (style.getItemDescriptionTextSize() > 0) {
                comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getItemDescriptionTextSize());
            }
            // -1, the attributes' default, keeps the layout's margin
            MarginLayoutParams lp = (MarginLayoutParams) comment.getLayoutParams();
            lp.setMargins(style.getItemDescriptionMarginLeft() < 0 ? lp.leftMargin : style.getItemDescriptionMarginLeft(),
                    style.getItemDescriptionMarginTop() < 0 ? lp.topMargin : style.getItemDescriptionMarginTop(),
                    style.getItemDescriptionMarginRight() < 0 ? lp.rightMargin : style.getItemDescriptionMarginRight(),
                    style.getItemDescriptionMarginBottom() < 0 ? lp.bottomMargin : style.getItemDescriptionMarginBottom());
        }
    }

    @Override
    public GalleryItem getGalleryItem() {
        return item;
    }

    @Override
    public void prepare() {
        if (loadRequested) {
            return;
        }
        loadRequested = true;
        GalleryView.getImageLoader().displayImage(item.getUrl(), imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                fit();
            }
        });
    }

    @Override
    public void dispose() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        if (loadRequested) {
            loadRequested = false;
            GalleryView.getImageLoader().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
            fitWidth = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Scale 1: the whole image in the view, centred.
     */
    private void fit() {
        Drawable d = imageView.getDrawable();
        int w = getWidth();
        int h = getHeight();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || w == 0 || h == 0) {
            fitWidth = 0;
            return;
        }
        float s = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
        fitWidth = d.getIntrinsicWidth() * s;
        float fitHeight = d.getIntrinsicHeight() * s;
        content.set((w - fitWidth) / 2, (h - fitHeight) / 2, (w + fitWidth) / 2, (h + fitHeight) / 2);
        apply();
    }

    private void apply() {
        Drawable d = imageView.getDrawable();
        matrix.setScale(content.width() / d.getIntrinsicWidth(), content.height() / d.getIntrinsicHeight());
        matrix.postTranslate(content.left, content.top);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Centres the image along an axis where it is smaller than the view, else keeps the view covered.
     */
    private void clamp() {
        content.offset(shift(content.left, content.right, getWidth()), shift(content.top, content.bottom, getHeight()));
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public float getScale() {
        return fitWidth == 0 ? 1 : content.width() / fitWidth;
    }

    @Override
    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    public boolean canScroll() {
        return canZoom() && getScale() > 1;
    }

    @Override
    public boolean canZoom() {
        return fitWidth > 0;
    }

    @Override
    public RectF getContentRect() {
        return new RectF(content);
    }

    @Override
    public void zoomTo(float scale, final float focusX, final float focusY, int durationMs, final Runnable onFinish) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), scale);
        zoomAnimator.setDuration(durationMs);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scaleBy((Float) animation.getAnimatedValue() / getScale(), focusX, focusY);
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
        zoomAnimator.start();
    }

    @Override
    public void zoomTo(float scale, int durationMs, Runnable onFinish) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs, onFinish);
    }

    @Override
    public void scaleBy(float factor, float focusX, float focusY) {
        if (!canZoom()) {
            return;
        }
        float f = Math.max(1, Math.min(MAX_ZOOM, getScale() * factor)) * fitWidth / content.width();
        content.set(focusX + (content.left - focusX) * f, focusY + (content.top - focusY) * f,
                focusX + (content.right - focusX) * f, focusY + (content.bottom - focusY) * f);
        clamp();
        apply();
    }

    /**
     * Moves the image by the distance, within the view's edges; false once it no longer moves,
     * which stops a fling.
     */
    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        if (!canZoom()) {
            return false;
        }
        float left = content.left;
        float top = content.top;
        content.offset(distanceX, distanceY);
        clamp();
        apply();
        return Math.abs(content.left - left) >= 0.5f || Math.abs(content.top - top) >= 0.5f;
    }
}
