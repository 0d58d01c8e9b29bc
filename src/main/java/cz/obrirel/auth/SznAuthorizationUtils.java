/*
 * Static entry points for apps that use this account type. Account lookups go through
 * AccountManager with the type from SznAuthorizationInfo. The create, log-in and select flows all
 * launch SznAccountActivity for a result, with request codes 0, 1 and 2; the intent carries the
 * service id, the select flag and optional image and text resource ids. The last-login time is
 * read from the authenticator's per-account preferences, with a fallback to account user data.
 * Sessions can also be obtained directly from the stored password without going through
 * getAuthToken.
 */
package cz.obrirel.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.dimodule.DaggerApplicationComponent;
import cz.obrirel.auth.session.IUserSessionProvider;
import cz.obrirel.auth.session.UserSession;
import cz.obrirel.auth.session.exception.ConnectionException;
import cz.obrirel.auth.session.exception.DataException;
import cz.obrirel.auth.session.exception.SessionException;

public class SznAuthorizationUtils {

    private static final String LOGTAG = "SznAuthorizationUtils";

    public static Account[] getAccounts(Context context) {
        SznAuthorizationInfo authorizationInfo = SznAuthorizationInfo.get(context);
        AccountManager accountManager = AccountManager.get(context);
        // Returns only accounts of the type declared in this app's authenticator metadata.
        return accountManager.getAccountsByType(authorizationInfo.accountType);
    }

    public static void createAccount(Activity activity) {
        final SznAuthorizationInfo authorizationInfo = SznAuthorizationInfo.get(activity);
        final Intent mainIntent = new Intent(activity, SznAccountActivity.class);
        // The service comes from the authenticator metadata, unlike logInAccount, which takes it
        // as an argument.
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, authorizationInfo.sznServiceId);
        mainIntent.putExtra("sznSelectAccount", false);
        // This is the same flag that SznAccountAuthenticator.addAccount requires before it allows
        // account creation.
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_APP_CALL, true);

        // Request code 0 identifies account creation in onActivityResult.
        activity.startActivityForResult(mainIntent, 0);
    }

    public static void createAccount(Activity activity, Integer imageRes, Integer imageLandRes,
            Integer titleRes, Integer subtitleRes) {
        final SznAuthorizationInfo authorizationInfo = SznAuthorizationInfo.get(activity);
        final Intent mainIntent = new Intent(activity, SznAccountActivity.class);
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, authorizationInfo.sznServiceId);
        mainIntent.putExtra("sznSelectAccount", false);
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_APP_CALL, true);

        insertCustomizables(mainIntent, imageRes, imageLandRes, titleRes, subtitleRes);

        activity.startActivityForResult(mainIntent, 0);

    }

    public static void logInAccount(Activity activity, Account account, String requiredService) {
        final Intent mainIntent = new Intent(activity, SznAccountActivity.class);
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, requiredService);
        mainIntent.putExtra("sznSelectAccount", false);
        // Passes the chosen account's name under AccountManager's standard key; request code 1
        // marks log-in results.
        mainIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        activity.startActivityForResult(mainIntent, 1);
    }

    public static void logInAccount(Activity activity, Account account, String requiredService,
            Integer imageRes,  Integer imageLandRes, Integer titleRes, Integer subtitleRes) {
        final Intent mainIntent = new Intent(activity, SznAccountActivity.class);
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, requiredService);
        mainIntent.putExtra("sznSelectAccount", false);
        mainIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);

        insertCustomizables(mainIntent, imageRes, imageLandRes, titleRes, subtitleRes);

        activity.startActivityForResult(mainIntent, 1);
    }

    public static void selectAccount(Activity activity) {
        final SznAuthorizationInfo authorizationInfo = SznAuthorizationInfo.get(activity);
        final Intent mainIntent = new Intent(activity, SznAccountActivity.class);
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, authorizationInfo.sznServiceId);
        // The select flag is true and the request code is 2; the app-call flag is not set here.
        mainIntent.putExtra("sznSelectAccount", true);

        activity.startActivityForResult(mainIntent, 2);
    }

    public static void selectAccount(Activity activity, Integer imageRes,  Integer imageLandRes,
            Integer titleRes, Integer subtitleRes) {
        final SznAuthorizationInfo authorizationInfo = SznAuthorizationInfo.get(activity);
        final Intent mainIntent = new Intent(activity, SznAccountActivity.class);
        mainIntent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, authorizationInfo.sznServiceId);
        mainIntent.putExtra("sznSelectAccount", true);

        insertCustomizables(mainIntent, imageRes, imageLandRes, titleRes, subtitleRes);

        activity.startActivityForResult(mainIntent, 2);
    }

    private static void insertCustomizables(Intent intent, Integer imageRes, Integer imageLandRes,
            Integer titleRes, Integer subtitleRes) {
        // Each resource id is added only when it is non-null and non-zero, so passing null or 0
        // leaves that extra out of the intent.
        if (imageRes != null && imageRes != 0) {
            intent.putExtra("imageRes", imageRes);
        }
        if (imageLandRes != null && imageLandRes != 0) {
            intent.putExtra("imageLandRes", imageLandRes);
        }
        if (titleRes != null && titleRes != 0) {
            intent.putExtra("titleRes", titleRes);
        }
        if (subtitleRes != null && subtitleRes != 0) {
            intent.putExtra("subtitleRes", subtitleRes);
        }
    }

    /**
     * Method which returns last real user login time.
     * <p>
     * Returns 0 in case we have no login record.
     * 
     * @param context Context
     * @param account Account
     * @return Last successful login time
     */
    public static long getLastRealLoginTime(Context context, Account account) {
        // Preferences written by SznAccountAuthenticator are checked first; a value of 0 there
        // means nothing is recorded.
        long time = SznAccountAuthenticator.getLastUserLogin(context, account.name);
        if (time == 0) {
            // time is not set check in account manager
            String timeStr = AccountManager.get(context).getUserData(account,
                    SznAccountAuthenticator.EXTRA_LAST_RUS_LOGIN);
            if (timeStr != null) {
                time = 0;
                try {
                    time = Long.parseLong(timeStr);
                } catch (NumberFormatException e) {
                    // ignore
                }
                // A parsed value is copied into the preferences so that later calls skip this
                // lookup. For example, user data "12345" gives 12345, which is saved and returned,
                // while "abc" or "0" returns 0 and saves nothing.
                if (time != 0) {
                    SznAccountAuthenticator.saveLastUserLogin(context, account.name, time);
                }
            }
        }
        return time;
    }

    /**
     * Method which only removes account's password. Forcing user to login next time.
     * @param context Context where it was called
     * @param account Account to remove password
     */
    public static void clearAccountPassword(Context context, SznUser account) {
        AccountManager accountManager = AccountManager.get(context);
        // Keeps the account but clears its password, so the authenticator's getAuthToken then
        // answers with STATUS_NO_PASSWORD.
        accountManager.clearPassword(account.getAccount());
    }

    /**
     * Removes the account from the account manager.
     */
    public static AccountManagerFuture<Boolean> logoutAccount(Context context, SznUser account) {
        AccountManager accountManager = AccountManager.get(context);
        // No callback or handler is given, so the caller must read the returned future for the
        // outcome.
        return accountManager.removeAccount(account.getAccount(), null, null);
    }

    /**
     * Performs the same login as SznAccountAuthenticator.getAuthToken, but returns the whole
     * session and lets provider exceptions reach the caller. The stored password is passed as is,
     * even when null, and nothing is recorded as the last login.
     */
    public static UserSession obtainUserSession(Context context, Account account, String requiredService)
            throws DataException, SessionException, ConnectionException {
        final AccountManager am = AccountManager.get(context);

        final String passwd = am.getPassword(account);
        // The account name must have the form username@domain; the first two parts of the split
        // are used.
        final String[] splited = account.name.split("@");
        IUserSessionProvider userSessionProvider = DaggerApplicationComponent.create().userSessionProvider();
        UserSession userSession = userSessionProvider.obtainUserSession(splited[0], splited[1], passwd, requiredService);
        return userSession;
    }

}
