/*
 * Coordinates the account activity: onCreate reads the authenticator response, service, username
 * and select-account flag from the arguments, and onViewCreated chooses between the account list
 * and the login screen by swapping fragments in the main container. When login succeeds,
 * setUserSession stores the account in AccountManager, returns it both as the activity result and
 * through the authenticator response, and finishes the activity. The authenticator response is
 * answered at most once and then cleared, whether with a result or a cancel error.
 */
package cz.obrirel.auth.app.presenter;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import cz.obrirel.auth.R;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.SznAccountCollector;
import cz.obrirel.auth.SznAuthorizationInfo;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.auth.SznUser;
import cz.obrirel.auth.anuc.SznAuthorizationException;
import cz.obrirel.auth.app.IView;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.app.accountlist.AccountListFragment;
import cz.obrirel.auth.app.login.LoginFragment;
import cz.obrirel.auth.session.UserSession;

import java.util.List;

public class AccountAppPresenter implements IAccountAppPresenter {

        /**
         * Supplies the fragment manager, the context and the result target for every operation
         * here.
         */
        private SznAccountActivity mActivity;

        private SznAuthorizationInfo mSznAuthorizationInfo;
        /**
         * Non-null only when arguments carried an AccountManager response; cleared after its
         * single reply.
         */
        private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
        private String mService;
        private String mUsername;
        /**
         * When false, the login screen is shown directly without looking for existing accounts.
         */
        private boolean mSelectAccount;

        public AccountAppPresenter(SznAccountActivity activity) {
                mActivity = activity;
        }

        @Override
        public void showLoginScreen(String userName, boolean clearStack) {
                LoginFragment loginFragment = LoginFragment.createInstance(userName, mService);

                FragmentManager fm = mActivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // clearStack true opens a root screen: no animation and no back stack entry, so
                // Back does not return to the previous fragment.
                if(!clearStack) {
                        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);
                }

                ft.replace(R.id.mainFragment, loginFragment);

                if (!clearStack) {
                        ft.addToBackStack(null);
                }

                ft.commit();
        }

        @Override
        public void showAccountList(boolean clearStack) {
                AccountListFragment accountListFragment = new AccountListFragment();

                FragmentManager fm = mActivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.mainFragment, accountListFragment);

                // Same back-stack rule as the login screen, though this transition has no custom
                // animation.
                if (!clearStack) {
                        ft.addToBackStack(null);
                }

                ft.commit();
        }

        @Override
        public void setUserSession(UserSession userSession) {
                //success logged in, save as an account now
                try {
                        // Saving runs first so publishAccount only reports an account that was
                        // stored; a failure skips publishing and reports a cancel instead.
                        SznUser account = saveAccount(userSession);
                        publishAccount(account);
                } catch (SznAuthorizationException e) {
                        Log.e("SznAccountActivity", "Error saving account", e);
                        publishError();
                }

                // The activity finishes on both paths, so the user never stays on the login screen
                // after an outcome.
                mActivity.finish();
        }

        @Override
        public void onCreate(Bundle arguments, Bundle savedState) {
                mSznAuthorizationInfo = SznAuthorizationInfo.get(mActivity);

                mAccountAuthenticatorResponse = arguments.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                mService = arguments.getString("sznService");
                mUsername = arguments.getString(AccountManager.KEY_ACCOUNT_NAME);
                mSelectAccount = arguments.getBoolean("sznSelectAccount", false);

                if (mAccountAuthenticatorResponse != null) {
                        // Tells the AccountManager caller the request is still in progress while
                        // the user interacts with the screens.
                        mAccountAuthenticatorResponse.onRequestContinued();
                }

                if(mService == null) {
                        // service ID was not provided explicitly
                        mService = mSznAuthorizationInfo.sznServiceId;
                }
        }

        @Override
        public void onViewCreated(IView view) {
                // With selection requested, any existing account leads to the list and none leads
                // to the login screen; both open as the root screen.
                if(mSelectAccount) {
                        Log.d("SznAccountActivity", "Account selection requested");
                        if(mSznAuthorizationInfo.useSharedAccounts) {
                                // Shared accounts are gathered asynchronously, so the screen is
                                // chosen inside the listener rather than after this call.
                                SznAccountCollector.loadAccounts(mActivity, new SznAccountCollector.SznAccountCollectorListener() {
                                        @Override
                                        public void onAccountsCollected(List<SznAccountCollector.SznAccountHolder> accounts) {
                                                if(!accounts.isEmpty()) {
                                                        showAccountList(true);
                                                } else {
                                                        showLoginScreen(mUsername, true);
                                                }
                                        }
                                });
                        } else {
                                Account[] accounts = SznAuthorizationUtils.getAccounts(mActivity);

                                if(accounts.length != 0) {
                                        showAccountList(true);
                                } else {
                                        showLoginScreen(mUsername, true);
                                }
                        }
                } else {
                        showLoginScreen(mUsername, true);
                }
        }

        @Override
        public void onDestroyView() {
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

        private SznUser saveAccount(UserSession userSession) throws SznAuthorizationException {
                AccountManager accountManager = AccountManager.get(mActivity);
                // Built from the session fields and the configured account type; getAccount gives
                // the key AccountManager stores it under.
                SznUser account = new SznUser(userSession.username, userSession.domain, userSession.userId, mSznAuthorizationInfo.accountType);
                Account accountKey = account.getAccount();

                // remember user login time
                SznAccountAuthenticator.saveLastUserLogin(mActivity, accountKey.name, System.currentTimeMillis());

                // The login time above is written before these calls, so it stays saved even when
                // they throw.
                try {
                        // The boolean from addAccountExplicitly is not checked, so setPassword
                        // next stores the password even when the account already existed.
                        accountManager.addAccountExplicitly(accountKey, userSession.password, null);
                        accountManager.setPassword(accountKey, userSession.password);
                        // The session token is stored as the auth token for this service id.
                        accountManager.setAuthToken(accountKey, mService, userSession.session);
                        return account;

                } catch (SecurityException e) {
                        // A SecurityException from AccountManager is wrapped with code 900 and the
                        // config's text, so callers handle one exception type.
                        throw new SznAuthorizationException(900,
                                "Error saving account: " + mSznAuthorizationInfo.toString(), e);
                }
        }

        private void publishAccount(SznUser account) {
                Intent data = new Intent();
                data.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.getAccount().name);
                data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mSznAuthorizationInfo.accountType);
                data.putExtra("sznAccount", account);
                data.putExtra("sznService", mService);
                data.putExtra("sznSelectAccount", true);

                // The bundle comes from the same intent, so the authenticator response gets the
                // same values as the activity result.
                final Bundle bundle = data.getExtras();
                mActivity.setResult(Activity.RESULT_OK, data);

                if (mAccountAuthenticatorResponse != null) {
                        mAccountAuthenticatorResponse.onResult(bundle);
                        // Cleared so the response is answered only once.
                        mAccountAuthenticatorResponse = null;
                }
        }

        private void publishError() {
                if (mAccountAuthenticatorResponse != null) {
                        // Failure reaches the AccountManager caller as a cancel; with no response
                        // object nothing is reported besides the log, and no activity result is
                        // set.
                        mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                                "canceled");
                        mAccountAuthenticatorResponse = null;
                }

        }
}
