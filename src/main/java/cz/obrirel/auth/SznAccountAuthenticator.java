/*
 * Implements the Android account authenticator for this account type. New accounts can only be
 * created when the caller marks the request as coming from the application; in that case
 * SznAccountActivity is returned as the intent that finishes the flow. Auth tokens are made by
 * logging in again with the stored password, through a user session provider taken from a fresh
 * Dagger component. Each successful login records its time in per-account shared preferences,
 * which SznAuthorizationUtils reads back. Feature queries answer from SznAuthorizationInfo, and
 * SznAccountCollector relies on them when it searches for shared accounts.
 */
package cz.obrirel.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.dimodule.DaggerApplicationComponent;
import cz.obrirel.auth.session.IUserSessionProvider;
import cz.obrirel.auth.session.UserSession;
import cz.obrirel.auth.session.exception.ConnectionException;
import cz.obrirel.auth.session.exception.DataException;
import cz.obrirel.auth.session.exception.SessionException;

public class SznAccountAuthenticator extends AbstractAccountAuthenticator {

    public static final String FEATURE_SZN_ACCOUNT = "sharedSznAccounts";

    public static final String EXTRA_SZN_ACCOUNT = "sznAccount";
    public static final String EXTRA_SZN_SERVICE = "sznService";
    public static final String EXTRA_SZN_APP_CALL = "sznAppCall";
    public static final String EXTRA_LAST_RUS_LOGIN = "sznLastRusLogin";

    /**
     * Custom error code put in the auth token result when the stored password is null, for example
     * after SznAuthorizationUtils.clearAccountPassword.
     */
    public static final int STATUS_NO_PASSWORD = 506;
    public static final String STATUS_NO_PASSWORD_MESSAGE = "Account has no password. Maybe user singed out?";

    public static final String DEFAULT_SZN_SERVICE = "email";

    /**
     * Prefix of the per-account preferences file name; the account name is appended to it.
     */
    private static final String USER_PREFS = "authPrefs_";

    /**
     * Bound to the looper of the thread that constructs the authenticator, so the toast is posted
     * there rather than shown on the thread that calls addAccount.
     */
    private final Handler mHandler = new Handler();
    private Context mContext;
    private SznAuthorizationInfo mAuthorizationInfo;

    public SznAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
        mAuthorizationInfo = SznAuthorizationInfo.get(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        // A missing extra reads as false, so only callers that explicitly set EXTRA_SZN_APP_CALL
        // to true reach the login screen; every other caller gets a bad-request error and a toast.
        final boolean callFromApplication = options.getBoolean(EXTRA_SZN_APP_CALL);
        final Bundle result;
        if (!callFromApplication) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.sznauth_notification_only_app_create_account, Toast.LENGTH_LONG).show();
                }
            });
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Account creation not allowed within app");
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
        } else {
            final Intent intent = new Intent(mContext, SznAccountActivity.class);
            // The response travels with the intent so SznAccountActivity can report the outcome
            // back to AccountManager.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        final AccountManager am = AccountManager.get(mContext);

        final String passwd = am.getPassword(account);
        // A null or empty token type falls back to "email", so a request with token type "" logs
        // in for the email service.
        final String service = authTokenType == null || authTokenType.isEmpty() ? DEFAULT_SZN_SERVICE : authTokenType;
        Bundle result = new Bundle();

        if (passwd != null) {
            UserSession userSession = null;
            // The error code stays ERROR_CODE_INVALID_RESPONSE for every login failure; only the
            // message varies.
            int code = AccountManager.ERROR_CODE_INVALID_RESPONSE;
            String message = "";
            try {
                // Account names are expected as username@domain, and the first two parts of the
                // split are passed as username and domain.
                final String[] splited = account.name.split("@");
                IUserSessionProvider userSessionProvider = DaggerApplicationComponent.create().userSessionProvider();
                userSession = userSessionProvider.obtainUserSession(splited[0], splited[1], passwd, service);
            } catch (ConnectionException | DataException | SessionException e) {
                // The exception text becomes the error message; if the provider returns null
                // without throwing, the message stays empty.
                message = e.toString();
            }

            if (userSession != null) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, mAuthorizationInfo.accountType);
                // The token handed to callers is the session string, and the account type comes
                // from the manifest metadata, not from the Account object.
                result.putString(AccountManager.KEY_AUTHTOKEN, userSession.session);
                // Records the time of this successful login, which getLastUserLogin and
                // SznAuthorizationUtils.getLastRealLoginTime later read.
                saveLastUserLogin(mContext, account.name, System.currentTimeMillis());
            } else {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
                result.putInt(AccountManager.KEY_ERROR_CODE, code);
            }
        } else {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, STATUS_NO_PASSWORD_MESSAGE);
            result.putInt(AccountManager.KEY_ERROR_CODE, STATUS_NO_PASSWORD);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        Bundle result = new Bundle();
        // True only when exactly one feature is asked for, that feature is FEATURE_SZN_ACCOUNT,
        // and the manifest sets hasSharedAccounts. For example, {"sharedSznAccounts"} yields true,
        // while the same feature plus any other yields false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                features.length == 1 && FEATURE_SZN_ACCOUNT.equals(features[0]) && mAuthorizationInfo.hasSharedAccounts);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    /**
     * 
     * @param context Context
     * @param accountName Account name
     * @return SharedPrefs for given account (using account name)
     */
    private static SharedPreferences getUserPrefs(Context context, String accountName) {
        // Gives one preferences file per account, for example "authPrefs_user@domain".
        String prefName = USER_PREFS + accountName;
        return context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Method which saves last user login to local settings. This is a convenience method for internal purpose. External applications can use {@link SznAuthorizationUtils} when needed.
     * 
     * @param context Context
     * @param accountName Account name
     * @param timeStamp Time stamp
     */
    public static void saveLastUserLogin(Context context, String accountName, long timeStamp) {
        SharedPreferences prefs = getUserPrefs(context, accountName);
        // commit writes synchronously, so the value is stored before the method returns. Called
        // from getAuthToken, and from SznAuthorizationUtils when it copies a value over from
        // account user data.
        prefs.edit().putLong(EXTRA_LAST_RUS_LOGIN, timeStamp).commit();
    }

    /**
     * Method which gets last required account's login from local settings. This is a convenience method for internal purpose. External applications can use {@link SznAuthorizationUtils} when
     * needed.
     * 
     * @param context Context
     * @param accountName Account name
     * @return Last login
     */
    public static long getLastUserLogin(Context context, String accountName) {
        SharedPreferences prefs = getUserPrefs(context, accountName);
        // 0 means no login is recorded; SznAuthorizationUtils.getLastRealLoginTime treats it as
        // the cue to look in AccountManager user data.
        return prefs.getLong(EXTRA_LAST_RUS_LOGIN, 0);
    }

}
