/*
 * Debounced click listener that passes clicks only while its activity is still reachable; the
 * activity is held weakly so the listener doesn't keep it alive.
 */
package cz.telsavan.view;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActivityGuardedClickListener extends GuardedClickListener {
    private WeakReference<Activity> mActivityRef;

    ActivityGuardedClickListener(Activity activity, View.OnClickListener wrapperClickListener) {
        super(wrapperClickListener);
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected boolean isInClickableState() {
        // Null once the activity has been garbage collected.
        Activity activity = mActivityRef.get();
        return activity != null;
    }
}
