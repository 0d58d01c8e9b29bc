package cz.telsavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

/**
 * Disables unwanted set of single click
 */
public abstract class GuardedClickListener implements View.OnClickListener {

    /**
     * Default click debounce threshold
     */
    public static final long DEFAULT_CLICK_INTERVAL = 500L;

    /**
     * Minimum time that must pass between two consecutive clicks.
     */
    private long mClickInterval = DEFAULT_CLICK_INTERVAL;

    /**
     * Timestamp of the last click event.
     */
    private long mLastClickEvent;

    protected View.OnClickListener mWrapperClickListener;

    /**
     * Package-private, so instances come from the create factories. wrapperClickListener must be
     * non-null because onClick calls it without a check.
     */
    GuardedClickListener(View.OnClickListener wrapperClickListener) {
        mWrapperClickListener = wrapperClickListener;
    }

    /**
     * Create the guarded click listener
     *
     * @param activity Activity where the click event occurs, held weakly; clicks are ignored
     *                 once it is garbage collected
     * @param listener Click listener which can be debounced
     *
     * @return the guarded listener
     */
    public static GuardedClickListener create(Activity activity, View.OnClickListener listener) {
        return new ActivityGuardedClickListener(activity, listener);
    }

    /**
     * Create the guarded click listener
     *
     * @param fragment Fragment where the click event occurs, held weakly; clicks are ignored
     *                 unless it is added and resumed
     * @param listener Click listener which can be debounced
     *
     * @return the guarded listener
     */
    public static GuardedClickListener create(Fragment fragment, View.OnClickListener listener) {
        return new FragmentGuardedClickListener(fragment, listener);
    }

    /**
     * Create the guarded click listener
     *
     * @param fragment Fragment where the click event occurs, held weakly; clicks are ignored
     *                 unless it is added and resumed
     * @param listener Click listener which can be debounced
     *
     * @return the guarded listener
     */
    public static GuardedClickListener create(android.support.v4.app.Fragment fragment,
            View.OnClickListener listener) {
        return new FragmentV4GuardedClickListener(fragment, listener);
    }

    /**
     * Set the guarded interval.
     *
     * @param clickInterval The minimum interval that must pass between consecutive clicks.
     */
    public void setClickInterval(long clickInterval) {
        // With 0, only a click in the same millisecond as the last accepted one is dropped.
        mClickInterval = clickInterval;
    }

    @Override
    public final void onClick(View v) {
        long now = System.currentTimeMillis();
        // mLastClickEvent starts at 0, so the first click passes the interval test. The comparison
        // is strict: with 500 ms, a click after exactly 500 ms is dropped and one after 501 ms is
        // accepted.
        long interval = now - mLastClickEvent;
        boolean isInClickableState = isInClickableState();
        if (interval > mClickInterval && isInClickableState) {
            // Only accepted clicks move the timestamp, so rejected clicks never extend the waiting
            // period.
            mLastClickEvent = now;
            mWrapperClickListener.onClick(v);
        }
    }

    /**
     * Called on every click; returns whether the owning screen may still handle it.
     */
    protected abstract boolean isInClickableState();
}
