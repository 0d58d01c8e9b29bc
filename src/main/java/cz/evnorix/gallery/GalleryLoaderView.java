package cz.evnorix.gallery;

import android.content.Context;
import android.graphics.RectF;
import android.widget.FrameLayout;

import cz.evnorix.gallery.entities.GalleryItem;

/**
 * The page shown while more items load: a progress spinner. It neither zooms nor pans.
 */
public class GalleryLoaderView extends FrameLayout implements IGalleryItemView {

    private final GalleryItem item;

    public GalleryLoaderView(Context context, GalleryItem item) {
        super(context);
        this.item = item;
        inflate(context, R.layout.view_gallery_loader, this);
    }

    @Override
    public GalleryItem getGalleryItem() {
        return item;
    }

    @Override
    public void prepare() {
    }

    @Override
    public float getScale() {
        return 1;
    }

    @Override
    public float getMaxZoom() {
        return 1;
    }

    @Override
    public boolean canScroll() {
        return false;
    }

    @Override
    public boolean canZoom() {
        return false;
    }

    @Override
    public RectF getContentRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    @Override
    public void zoomTo(float scale, float focusX, float focusY, int durationMs, Runnable onFinish) {
    }

    @Override
    public void zoomTo(float scale, int durationMs, Runnable onFinish) {
    }

    @Override
    public void scaleBy(float factor, float focusX, float focusY) {
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }
}
