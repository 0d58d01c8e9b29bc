/*
 * Runs a login off the main thread. login stores the credentials and marks the content changed,
 * which starts a load at once if the loader is started, or else on its next start.
 * loadInBackground asks the injected session provider for a session and wraps the outcome, and
 * deliverResult caches that outcome for redelivery. login must be called before a load runs, since
 * loadInBackground reads the fields it sets.
 */
package cz.obrirel.auth.app.login;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cz.obrirel.auth.session.IUserSessionProvider;
import cz.obrirel.auth.session.UserSession;
import cz.obrirel.auth.session.exception.ConnectionException;
import cz.obrirel.auth.session.exception.DataException;
import cz.obrirel.auth.session.exception.SessionException;

import javax.inject.Inject;

public class SessionLoader extends AsyncTaskLoader<SessionLoader.UserSessionResult> {

    @Inject
    IUserSessionProvider mUserSessionProvider;

    private UserSessionResult mResult;
    private String mUsername;
    private String mDomain;
    private String mPassword;
    private String mService;

    public SessionLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {

        // A pending login takes priority over the cached result; with neither, nothing is
        // delivered.
        if (takeContentChanged()) {
            forceLoad();
        } else if (mResult != null) {
            deliverResult(mResult);
        }
    }

    @Override
    public UserSessionResult loadInBackground() {
        UserSessionResult result;
        try {
            UserSession userSession = mUserSessionProvider.obtainUserSession(
                    mUsername, mDomain, mPassword, mService
            );
            result = new UserSessionResult(userSession, null);
        } catch (SessionException | DataException | ConnectionException e) {
            result = new UserSessionResult(null, e);
        }
        return result;
    }

    @Override
    public void deliverResult(UserSessionResult data) {
        // Caching every delivered result lets onStartLoading hand it back after a restart without
        // logging in again.
        mResult = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cleared on reset so that a reset loader does not redeliver an old session or error.
        mResult = null;
    }

    public void login(String username, String domain, String password, String service) {

        mUsername = username;
        mDomain = domain;
        mPassword = password;
        mService = service;

        // If the loader is started, this triggers forceLoad at once; otherwise the change flag
        // waits for the next onStartLoading.
        onContentChanged();
    }

    /**
     * On success error is null; when one of the caught exceptions occurs, userSession is null.
     */
    public static class UserSessionResult {
        public final UserSession userSession;
        public final Exception error;

        public UserSessionResult(UserSession userSession, Exception error) {
            this.userSession = userSession;
            this.error = error;
        }
    }
}
