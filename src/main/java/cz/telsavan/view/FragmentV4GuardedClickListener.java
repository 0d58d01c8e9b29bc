/*
 * Debounced click listener that passes clicks only while its support-library fragment is still
 * reachable, added and resumed; the fragment is held weakly.
 */
package cz.telsavan.view;

import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;

public class FragmentV4GuardedClickListener extends GuardedClickListener {
    private WeakReference<Fragment> mFragmentRef;

    FragmentV4GuardedClickListener(Fragment fragment, View.OnClickListener wrapperClickListener) {
        super(wrapperClickListener);
        mFragmentRef = new WeakReference<Fragment>(fragment);
    }

    @Override
    protected boolean isInClickableState() {
        Fragment fragment = mFragmentRef.get();
        // A detached or paused fragment swallows the click.
        return fragment != null && fragment.isAdded() && fragment.isResumed();
    }
}
