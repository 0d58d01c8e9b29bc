/*
 * Collects, off the main thread, the accounts of every installed authenticator that reports the
 * shared-account feature, and hands the list to a listener. loadAccounts creates and runs one
 * task. doInBackground asks each non-blacklisted authenticator type for accounts with
 * FEATURE_SZN_ACCOUNT and merges them by account name, and onPostExecute delivers the result.
 * getUserInfo is separate and synchronous: it reads a token and user id for one account from a
 * content provider named by the caller.
 */
package cz.obrirel.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cz.obrirel.auth.session.UserSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SznAccountCollector extends AsyncTask<Void, Void, List<SznAccountCollector.SznAccountHolder>> {

    public interface SznAccountCollectorListener {

        public void onAccountsCollected(List<SznAccountHolder> sznAccounts);
    }

    public static class SznAccountHolder {

        public final String name;
        /**
         * Package name of the app whose authenticator reported the account.
         */
        public final String authenticator;

        public SznAccountHolder(String name, String authenticator) {
            this.name = name;
            this.authenticator = authenticator;
        }
    }

    private static final String LOGTAG = "SznAccountCollector";

    private Context mContext;
    private SznAccountCollectorListener mSznAccountCollectorListener;
    /**
     * Authenticator types listed in the authenticator_blacklist resource are skipped during
     * collection.
     */
    private Set<String> mAuthenticatorBlackList = new HashSet<String>();

    public SznAccountCollector(Context context, SznAccountCollectorListener sznAccountCollectorListener) {
        mContext = context;
        mSznAccountCollectorListener = sznAccountCollectorListener;
        String[] blacklist = mContext.getResources().getStringArray(R.array.authenticator_blacklist);
        for (String string : blacklist) {
            mAuthenticatorBlackList.add(string);
        }
    }

    /**
     * A synchronous function for obtaining user session from authenticator.
     */
    public static UserSession getUserInfo(Context context, String emailName, String authenticator) {
        String authToken = null;
        int userId = 0;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = new Uri.Builder()
                .authority(authenticator)
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendPath("token")
                .appendPath(emailName)
                .build();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            // A result is read only when there is exactly one row: column 0 as the token and
            // column 1 as the user id. Otherwise the session gets a null token and user id 0.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                authToken = cursor.getString(0);
                userId = cursor.getInt(1);
            }
            cursor.close();
        }
        // SznUser splits emailName at "@", so emailName must contain one.
        SznUser account = new SznUser(emailName, userId, "szn");
        UserSession userSession = new UserSession(account.getUsername(), account.getDomain(), userId, "", authToken);
        return userSession;
    }

    public static void loadAccounts(Context context, SznAccountCollectorListener sznAccountCollectorListener) {
        // Each call starts a new task, because an AsyncTask instance can run only once.
        new SznAccountCollector(context, sznAccountCollectorListener).execute();
    }

    @Override
    protected List<SznAccountHolder> doInBackground(Void... params) {
        Log.d(LOGTAG, "Collecting accounts started");
        List<SznAccountHolder> sznAccounts = new LinkedList<SznAccountHolder>();
        HashMap<String, SznAccountHolder> accountsMap = new HashMap<String, SznAccountHolder>();
        AccountManager accountManager = AccountManager.get(mContext);
        AuthenticatorDescription[] authenticatorDescriptions = accountManager.getAuthenticatorTypes();
        String[] sznFeatures = new String[] { SznAccountAuthenticator.FEATURE_SZN_ACCOUNT };
        for (AuthenticatorDescription authenticatorDescription : authenticatorDescriptions) {
            if (mAuthenticatorBlackList.contains(authenticatorDescription.type)) {
                Log.d(LOGTAG, "Blacklisted: " + authenticatorDescription);
                continue;
            }
            // AccountManager asks each authenticator's hasFeatures, so for this library's
            // authenticator an account appears only when the manifest sets hasSharedAccounts.
            AccountManagerFuture<Account[]> future = accountManager.getAccountsByTypeAndFeatures(authenticatorDescription.type,
                    sznFeatures,
                    null,
                    null);

            try {
                // Waits up to 500 ms per authenticator. Any of the caught failures is printed and
                // that type is skipped, so the loop moves on to the next one.
                Account[] accounts = future.getResult(500, TimeUnit.MILLISECONDS);
                if (accounts == null) {
                    continue;
                }
                for (Account account : accounts) {

                    // Keyed by account name, so if two authenticators report the same name, only
                    // the one seen last is kept; the HashMap gives the final list no set order.
                    accountsMap.put(account.name,
                            new SznAccountHolder(account.name, authenticatorDescription.packageName));

                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
        }
        sznAccounts.addAll(accountsMap.values());
        return sznAccounts;
    }

    @Override
    protected void onPostExecute(List<SznAccountCollector.SznAccountHolder> sznAccounts) {
        // Runs on the main thread; a null listener drops the result.
        if (mSznAccountCollectorListener != null) {
            mSznAccountCollectorListener.onAccountsCollected(sznAccounts);
        }
    }
}
