/*
 * Drives the account list screen. When the view is created it starts a LoaderManager loader, and
 * each result goes to the view's showAccounts. Selections go to the app-level presenter, which
 * opens the login screen. onViewCreated must come before any load result, since that is where
 * mView is set.
 */
package cz.obrirel.auth.app.accountlist.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import cz.obrirel.auth.app.IView;
import cz.obrirel.auth.app.accountlist.loader.AccountListLoader;
import cz.obrirel.auth.app.accountlist.view.IAccountListView;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;

import javax.inject.Inject;

/**
 * Presenter for account list
 */
public class AccountListPresenter implements IAccountListPresenter {

    @Inject
    AccountListLoader mAccountListLoader;

    @Inject
    IAccountAppPresenter mAppPresenter;

    @Inject
    LoaderManager mLoaderManager;

    @Inject
    Context mContext;

    /**
     * The same id is used for initLoader and destroyLoader, so both calls address one loader slot.
     */
    private static final int ACCOUNT_LOADER = 100;

    private IAccountListView mView;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {

    }

    @Override
    public void onViewCreated(IView view) {
        // Any view that is not an IAccountListView fails here with a ClassCastException.
        mView = (IAccountListView) view;
        mLoaderManager.initLoader(ACCOUNT_LOADER, null, new AccountListLoaderCallbacks());
    }

    @Override
    public void onDestroyView() {
        // Stops results from reaching the old view; the next onViewCreated starts the loader again
        // under the same id.
        mLoaderManager.destroyLoader(ACCOUNT_LOADER);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void selectAccount(String account) {
        mAppPresenter.showLoginScreen(account, false);
    }

    @Override
    public void createNewAccount() {
        // Passes null where selectAccount passes an account name.
        mAppPresenter.showLoginScreen(null, false);
    }

    private class AccountListLoaderCallbacks implements LoaderManager.LoaderCallbacks<String[]> {
        @Override
        public Loader<String[]> onCreateLoader(int id, Bundle args) {
            // Returns the one injected instance rather than a new loader, so a loader recreated
            // after onDestroyView is the same object, with whatever state it kept.
            return mAccountListLoader;
        }

        @Override
        public void onLoadFinished(Loader<String[]> loader, String[] data) {
            mView.showAccounts(data);
        }

        @Override
        public void onLoaderReset(Loader<String[]> loader) {

        }
    }
}
