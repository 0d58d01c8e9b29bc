package cz.pelsatra.android.fragment;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;

import cz.pelsatra.android.App;

/**
 * Base for app fragments, like BaseActivity for screens.
 */
public abstract class BaseFragment extends Fragment {

    protected final String LOG_TAG = App.LOG_TAG_PREFIX + getClass().getSimpleName();

    /**
     * Created during construction on the main thread.
     */
    protected Handler handler = new Handler();

    /**
     * A nested fragment starts activities from its parent (Utils.startActivityForResultFromFragment),
     * so the result comes back here: it is handed on to the children, each of which handles its own
     * request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child != null) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
