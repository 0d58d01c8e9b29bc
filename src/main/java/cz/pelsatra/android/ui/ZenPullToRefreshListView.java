/*
 * Lets a listener run code right before and right after the list view lays out its children, by
 * wrapping the library's onLayout with two callbacks.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Extends the library version so we can be notified about views being layout. See {@link #onLayout(boolean, int, int, int, int)}.
 *  
 */
public class ZenPullToRefreshListView extends PullToRefreshListView {

    public static interface LayoutListener {

        public void onBeforeLayout();

        public void onAfterLayout();
    }

    /**
     * Optional; while it is null, layout runs without callbacks.
     */
    private LayoutListener onLayoutListener;

    public ZenPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZenPullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    public ZenPullToRefreshListView(Context context) {
        super(context);
    }

    public ZenPullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }


    public void setOnLayoutListener(LayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }



    /**
     * With a listener set, onBeforeLayout runs before the library layout and onAfterLayout after
     * it, on every layout pass, whether or not the size changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(onLayoutListener != null) {
            onLayoutListener.onBeforeLayout();
            super.onLayout(changed, l, t, r, b);
            onLayoutListener.onAfterLayout();
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

}
