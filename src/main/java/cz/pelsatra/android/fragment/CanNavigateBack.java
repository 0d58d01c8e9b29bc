package cz.pelsatra.android.fragment;

/**
 * A special interface to navigate back - same as back button.
 */
public interface CanNavigateBack {

    /**
     * Navigate back if the back stack allows it.
     */
    void navigateBackIfPossible();
}
