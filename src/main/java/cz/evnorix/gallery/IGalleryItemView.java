/*
 * Declares the contract a gallery item view offers to its host: access to its GalleryItem, a
 * prepare step, and queries and commands for zooming and scrolling its content. Style is a plain
 * value holder for how an item's description text is drawn, set once through its constructor and
 * read back through getters.
 */
package cz.evnorix.gallery;

import android.graphics.RectF;

import cz.evnorix.gallery.entities.GalleryItem;

public interface IGalleryItemView {
    GalleryItem getGalleryItem();
    void prepare();

    float getScale();
    float getMaxZoom();
    boolean canScroll();
    boolean canZoom();
    RectF getContentRect();
    /**
     * Two zoom overloads: one zooms around an explicit focus point, the other takes no focus
     * point; both take a duration in milliseconds and a callback for when the zoom ends.
     */
    void zoomTo(float scale, float focusX, float focusY, int durationMs, Runnable onFinish);
    void zoomTo(float scale, int durationMs, Runnable onFinish);
    void scaleBy(float factor, float focusX, float focusY);
    /**
     * Returns a boolean result, unlike scaleBy, which returns nothing.
     */
    boolean scrollBy(float distanceX, float distanceY);

    /**
     * The fields have no setters, so a Style instance cannot change after construction and one
     * instance can be shared by many item views.
     */
    public static class Style {
        private int itemDescriptionTextColor;
        private int itemDescriptionTextSize;
        private int itemDescriptionMarginTop;
        private int itemDescriptionMarginBottom;
        private int itemDescriptionMarginLeft;
        private int itemDescriptionMarginRight;

        public Style(int itemDescriptionTextColor, int itemDescriptionTextSize, int itemDescriptionMarginTop, int itemDescriptionMarginBottom, int itemDescriptionMarginLeft, int itemDescriptionMarginRight) {
            this.itemDescriptionTextColor = itemDescriptionTextColor;
            this.itemDescriptionTextSize = itemDescriptionTextSize;
            this.itemDescriptionMarginTop = itemDescriptionMarginTop;
            this.itemDescriptionMarginBottom = itemDescriptionMarginBottom;
            this.itemDescriptionMarginLeft = itemDescriptionMarginLeft;
            this.itemDescriptionMarginRight = itemDescriptionMarginRight;
        }

        public int getItemDescriptionTextColor() {
            return itemDescriptionTextColor;
        }
        public int getItemDescriptionTextSize() {
            return itemDescriptionTextSize;
        }
        public int getItemDescriptionMarginTop() {
            return itemDescriptionMarginTop;
        }
        public int getItemDescriptionMarginBottom() {
            return itemDescriptionMarginBottom;
        }
        public int getItemDescriptionMarginLeft() {
            return itemDescriptionMarginLeft;
        }
        public int getItemDescriptionMarginRight() {
            return itemDescriptionMarginRight;
        }
    }
}
