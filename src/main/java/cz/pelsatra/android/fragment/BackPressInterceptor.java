package cz.pelsatra.android.fragment;

/**
 * Fragment capable of intercepting back press, for example to travel back in fragment or webview hierarchy,
 * instead of back in activity stack.
 */
public interface BackPressInterceptor {

    /**
     * Called on back key pressed.
     *
     * @return True if events is consumed and should *not* be processed by the system.
     */
    boolean onBackPressed();

}
