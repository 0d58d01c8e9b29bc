/*
 * Builds one item view per GalleryItem up front and keeps them in a list whose index is the item's
 * position. instantiateItem takes the view at a position, moves it into the given container and
 * calls prepare on it. destroyItem detaches and disposes a single view. destroyViews disposes
 * every view and drops the list, after which getCount reports 0 and instantiateItem returns null.
 * Play clicks from video views are routed through a single internal listener to whatever listener
 * is set on the adapter at the time of the click.
 */
package cz.evnorix.gallery.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.evnorix.gallery.GalleryImageView;
import cz.evnorix.gallery.GalleryLoaderView;
import cz.evnorix.gallery.GalleryVideoView;
import cz.evnorix.gallery.IGalleryItemView;
import cz.evnorix.gallery.entities.GalleryItem;
import cz.evnorix.gallery.utils.IDisposable;

import java.util.ArrayList;

/**
 * Converts GalleryItems to item views (GalleryImageView, GalleryVideoView, GalleryLoaderView)
 */

public class GalleryAdapter {

    public interface OnPlayVideoClickListener {
        void playVideoClick(GalleryItem item);
    }

    private Context context;
    private DisplayImageOptions options;
    private Drawable playIconDrawable;
    private IGalleryItemView.Style itemViewStyle;
    private ArrayList<IGalleryItemView> views;
    private OnPlayVideoClickListener onPlayVideoClickListener;
    /**
     * Attached to every video view. It reads the adapter's listener field when a click happens, so
     * a listener set after the views were built still receives clicks, and a click is dropped
     * while that field is null.
     */
    private GalleryVideoView.OnPlayVideoClickListener onVideoViewClickListener = new GalleryVideoView.OnPlayVideoClickListener() {
        @Override
        public void playVideoClick(GalleryItem item) {
            if(null != onPlayVideoClickListener)
                onPlayVideoClickListener.playVideoClick(item);
        }
    };

    /**
     * Leaves the play icon null, so video views built here receive a null drawable.
     */
    public GalleryAdapter(Context context, DisplayImageOptions options, ArrayList<GalleryItem> galleryItems, IGalleryItemView.Style itemViewStyle) {
        this.context = context;
        this.options = options;
        this.itemViewStyle = itemViewStyle;
        playIconDrawable = null;
        // Views are created eagerly in item order, so the list index equals the item's position.
        views = new ArrayList<IGalleryItemView>(galleryItems.size());

        for(GalleryItem item : galleryItems) {
            IGalleryItemView view = getItemView(item);
            views.add(view);
        }
    }
    public GalleryAdapter(Context context, DisplayImageOptions options, Drawable playIconDrawable, ArrayList<GalleryItem> galleryItems, IGalleryItemView.Style itemViewStyle) {
        this.context = context;
        this.options = options;
        this.playIconDrawable = playIconDrawable;
        this.itemViewStyle = itemViewStyle;
        views = new ArrayList<IGalleryItemView>(galleryItems.size());

        for(GalleryItem item : galleryItems) {
            IGalleryItemView view = getItemView(item);
            views.add(view);
        }
    }
    /**
     * Image views receive the display options and style. Video views receive the play icon held at
     * the time of this call, plus the forwarding listener. Loader views receive only the item. Any
     * other type throws IllegalStateException, which propagates out of the constructors and add.
     */
    private IGalleryItemView getItemView(GalleryItem item) {
        switch(item.getItemType()) {
            case Image:
                return new GalleryImageView(context, options, item, itemViewStyle);
            case Video:
                GalleryVideoView myVideoView = new GalleryVideoView(context, item, playIconDrawable);
                myVideoView.setOnPlayVideoClickListener(onVideoViewClickListener);
                return myVideoView;
            case Loader:
                return new GalleryLoaderView(context, item);
            default:
                throw new IllegalStateException("unsupported ItemType " + item.getItemType());
        }
    }

    public void setOnPlayVideoClickListener(OnPlayVideoClickListener onPlayVideoClickListener) {
        this.onPlayVideoClickListener = onPlayVideoClickListener;
    }
    /**
     * New views are appended, so the positions of existing views stay the same.
     */
    public void add(ArrayList<GalleryItem> galleryItems) {
        for(GalleryItem item : galleryItems) {
            IGalleryItemView view = getItemView(item);
            views.add(view);
        }
    }
    /**
     * Every later view shifts down one position; for example, removing position 1 of 3 moves the
     * old position 2 to 1.
     */
    public void remove(int position){
        IGalleryItemView view = views.remove(position);
        if(view instanceof IDisposable) {
            ((IDisposable)view).dispose();
        }
    }

    /**
     * Only video views created after this call use the new icon, since getItemView reads the field
     * when it builds a view.
     */
    public void setPlayVideoIconDrawable(Drawable playIconDrawable) {
        this.playIconDrawable = playIconDrawable;
    }

    /**
     * Destroy all views
     */
    public void destroyViews() {
        // The null check makes repeated calls harmless, because the list is null after the first
        // call.
        if(null != views) {
            for(IGalleryItemView view : views) {
                if(view instanceof IDisposable) {
                    ((IDisposable)view).dispose();
                }
            }
            views = null;
        }
    }
    /**
     * Removes the item view from its container and disposes it
     *
     * @param container
     *          ViewGroup containing item view
     * @param view
     *          Returned from method {@link #instantiateItem(android.view.ViewGroup, int)}
     */
    public void destroyItem(ViewGroup container, IGalleryItemView view) {
        if(null != view) {
            // Assumes every IGalleryItemView given here is also an Android View.
            container.removeView((View) view);
            if (view instanceof IDisposable) {
                ((IDisposable) view).dispose();
            }
            ((View) view).destroyDrawingCache();
        }
    }
    public int getCount() {
        // Returns 0 once destroyViews has cleared the list.
        return null == views ? 0 : views.size();
    }
    /**
     * Adds the item view at the given position to the container and prepares it
     *
     * @param container
     *          ViewGroup
     * @param position
     *          position of item
     */
    public IGalleryItemView instantiateItem (ViewGroup container, int position) {
        if(null != views) {
            IGalleryItemView view = views.get(position);
            // An Android view can have only one parent, and addView throws if the child is still
            // attached elsewhere, so the view is detached from any previous parent first.
            ViewGroup parent = ((View)view).getParent() instanceof ViewGroup ? (ViewGroup)((View)view).getParent() : null;
            if(null != parent) parent.removeView((View)view);
            container.addView((View)view);
            // prepare runs each time the view is attached, not only on first creation.
            view.prepare();
            return view;
        } else
            return null;
    }
    /**
     * Returns views index, or Integer.MIN_VALUE if the view is not present
     *
     * @param view
     *          item view
     */
    public int getItemPosition(IGalleryItemView view) {
        int index = views.indexOf(view);
        // A missing view gives -1 from indexOf, which is mapped to Integer.MIN_VALUE.
        return index >= 0 ? index : Integer.MIN_VALUE;
    }
}
