/*
 * Drives the login screen: onCreate reads the service and optional username, onViewCreated fills
 * the view's title and footer and registers a session loader, and requestLogin checks connectivity
 * and input before asking that loader to log in with a split username and hashed password. The
 * loader's result comes back through the inner callbacks, which hand a session to the app
 * presenter or pick an error message, then hide progress. Calls must come in that order, since
 * later steps use fields and the view that earlier ones set.
 */
package cz.obrirel.auth.app.login.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Patterns;

import cz.obrirel.auth.R;
import cz.obrirel.auth.anuc.AnucAuthorizationConfig;
import cz.obrirel.auth.app.IView;
import cz.obrirel.auth.app.login.SessionLoader;
import cz.obrirel.auth.app.login.view.ILoginView;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;
import cz.obrirel.auth.session.exception.BadLoginException;
import cz.obrirel.auth.session.exception.BlockedUserException;
import cz.obrirel.auth.utils.CryptoUtils;

import javax.inject.Inject;

public class LoginPresenter implements ILoginPresenter {

        /**
         * Loader id under which the session loader is registered and later destroyed; both calls
         * must use the same value.
         */
        public static final int SESSION_LOADER = 200;

        private ILoginView mView;

        @Inject
        Context mContext;
        @Inject
        IAccountAppPresenter mAppPresenter;
        @Inject
        LoaderManager mLoaderManager;
        @Inject
        SessionLoader mSessionLoader;

        private String mServiceId;
        /**
         * Stays null when no username argument was passed, which makes onViewCreated show the
         * add-account title instead of pre-filling the field.
         */
        private String mUsername;

        @Override
        public void onCreate(Bundle arguments, Bundle savedState) {
                mServiceId = arguments.getString("service");
                mUsername = arguments.getString("username");
        }

        @Override
        public void onViewCreated(IView view) {
                mView = (ILoginView) view;
                String footerLinks = String.format(mContext.getString(R.string.sznauth_login_footer), mServiceId);
                mView.setFooterLinks(footerLinks);

                if(mUsername != null) {
                        mView.preFillUsername(mUsername);
                        mView.setTitle(mContext.getString(R.string.sznauth_login_title));
                } else {
                        mView.setTitle(mContext.getString(R.string.sznauth_txt_add_new_account));
                }

                // initLoader reuses an existing loader with this id, so after the view is
                // recreated a finished login result can be delivered again to the new callbacks.
                mLoaderManager.initLoader(SESSION_LOADER, null, new SessionLoaderCallbacks());

        }

        @Override
        public void onDestroyView() {
                // Destroying the loader here means its callbacks no longer reach a view that is
                // gone.
                mLoaderManager.destroyLoader(SESSION_LOADER);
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
        public void requestLogin(String username, String password) {
                // Clears any earlier error first so only the outcome of this attempt is shown.
                mView.hideErrorMessage();

                // Connectivity is checked before input, so an offline user sees the no-connection
                // message even with empty fields.
                if (!isInternetConnected()) {
                        mView.showNoConnection();
                } else if (checkUserInput(username, password)) {
                        mView.showProgress();
                        login(username, password);
                }
        }

        private boolean isInternetConnected() {
                final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // No active network gives null and counts as offline; a network that is still
                // connecting counts as connected.
                return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        private boolean checkUserInput(String username, String password) {
                boolean result = false;
                if (username.isEmpty() && password.isEmpty()) {
                        mView.showNoEmailAndPassword();
                } else if (username.isEmpty()) {
                        mView.showNoEmail();
                } else if (password.isEmpty()) {
                        mView.showNoPassword();
                } else if (username.contains("@") && !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                        mView.showBadEmail();
                } else {
                        // ok, correct user name
                        result = true;
                }
                return result;
        }

        private void login(String username, String password) {
                String[] usernameDomain = parseUsernameAndDomain(username);
                // Only the MD5 digest of the password is passed on, together with the service id
                // read in onCreate.
                mSessionLoader.login(usernameDomain[0], usernameDomain[1], CryptoUtils.strToMD5(password), mServiceId);
        }

        private void checkUserSessionResult(SessionLoader.UserSessionResult result) {
                // A present session wins; otherwise the error type picks the message, and any
                // unrecognised error is shown as an internal error.
                if (result.userSession != null) {
                        mAppPresenter.setUserSession(result.userSession);
                } else if (result.error instanceof BadLoginException) {
                        mView.showWrongEmailOrPassword();
                } else if (result.error instanceof BlockedUserException) {
                        mView.showAccountBlocked();
                } else {
                        // other errors
                        mView.showErrorMessageFromRes(R.string.sznauth_error_internal);
                }
        }

        /**
         * Splits on '@': "a@b" gives {"a", "b"}, while "a" or "a@b@c" (not exactly two parts)
         * keeps the whole input as the name and takes the default host's domain.
         */
        public static String[] parseUsernameAndDomain(String username) {
                String[] mailParts = username.split("@");
                String[] usernameDomain = new String[2];

                if (mailParts.length == 2) {
                        usernameDomain[0] = mailParts[0];
                        usernameDomain[1] = mailParts[1];
                } else {
                        AnucAuthorizationConfig.Host host = AnucAuthorizationConfig.getDefaultHost();
                        usernameDomain[0] = username;
                        usernameDomain[1] = host.defaultDomain;
                }

                return usernameDomain;
        }


        private class SessionLoaderCallbacks implements
                LoaderManager.LoaderCallbacks<SessionLoader.UserSessionResult> {

                @Override
                public Loader<SessionLoader.UserSessionResult> onCreateLoader(int id, Bundle args) {
                        return mSessionLoader;
                }

                @Override
                public void onLoadFinished(Loader<SessionLoader.UserSessionResult> loader, SessionLoader.UserSessionResult data) {
                        // The result is handled before progress is hidden; on success the app
                        // presenter saves the account and finishes the activity.
                        checkUserSessionResult(data);
                        mView.hideProgress();
                }

                @Override
                public void onLoaderReset(Loader<SessionLoader.UserSessionResult> loader) {
                }
        }
}
