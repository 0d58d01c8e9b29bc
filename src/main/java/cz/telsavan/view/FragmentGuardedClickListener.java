/*
 * Debounced click listener that passes clicks only while its framework fragment is still
 * reachable, added and resumed; the fragment is held weakly.
 */
package cz.telsavan.view;

import android.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;

public class FragmentGuardedClickListener extends GuardedClickListener {
    private WeakReference<Fragment> mFragmentRef;

    FragmentGuardedClickListener(Fragment fragment, View.OnClickListener wrapperClickListener) {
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
