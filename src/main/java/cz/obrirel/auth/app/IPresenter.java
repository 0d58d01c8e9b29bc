/*
 * Lifecycle callbacks that a view forwards to its presenter, one per host event.
 */
package cz.obrirel.auth.app;

import android.os.Bundle;

public interface IPresenter {
    void onCreate(Bundle arguments, Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onResume();

    void onPause();

    void onDestroyView();

    void onViewCreated(IView view);
}
