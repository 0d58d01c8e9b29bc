package cz.obrirel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.idle;
import static testsupport.AppDriver.started;
import static testsupport.AppDriver.waitUntil;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.obrirel.auth.app.SznAccountActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;
import testsupport.StandInServers;

/** The login screens, the stored accounts and the authenticator, against the login stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SznAccountsTest {

    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() {
        standIns = StandInServers.get();
    }

    @Test
    public void createAccountLogsInAndStoresTheAccount() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SznAuthorizationUtils.createAccount(host);

        SznUser user = logIn(host, "jana", "jana123");

        assertEquals("jana@mail.example", user.getEmail());
        Account account = SznAuthorizationUtils.getAccounts(host)[0];
        assertEquals(user.getAccount(), account);
        String token = AccountManager.get(host).blockingGetAuthToken(account, "lide", false);
        assertTrue(standIns.store.sessions.containsKey(token));
    }

    @Test
    public void storedAccountIsListedAndLogsInAgain() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SznAuthorizationUtils.createAccount(host);
        SznUser user = logIn(host, "petr", "petr123");

        SznAuthorizationUtils.selectAccount(host);
        SznAccountActivity picker = started(host, SznAccountActivity.class);
        ListView list = picker.findViewById(R.id.accountListList);
        assertEquals(user.getEmail(), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle();
        EditText email = picker.findViewById(R.id.emailInput);
        assertEquals(user.getEmail(), email.getText().toString());
        assertFalse(email.isEnabled());
        assertEquals(user.getEmail(), submit(picker, null, "petr123").getEmail());

        // Signed out, the known account logs in again with its password.
        SznAuthorizationUtils.clearAccountPassword(host, user);
        SznAuthorizationUtils.logInAccount(host, user.getAccount(), "lide");
        assertEquals(user.getEmail(), logIn(host, null, "petr123").getEmail());
        assertNotNull(AccountManager.get(host).getPassword(user.getAccount()));
    }

    @Test
    public void authenticatorGivesSessionsRefusesSignedOutAndSystemAddAccount() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SznAuthorizationUtils.createAccount(host);
        SznUser user = logIn(host, "jana@mail.example", "jana123");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(SznAuthenticationService.class).create().get().onBind(new Intent()));
        Response response = new Response();

        authenticator.getAuthToken(response, user.getAccount(), "lide", new Bundle());
        assertTrue(standIns.store.sessions.containsKey(response.result.getString(AccountManager.KEY_AUTHTOKEN)));

        SznAuthorizationUtils.clearAccountPassword(host, user);
        authenticator.getAuthToken(response, user.getAccount(), "lide", new Bundle());
        assertEquals(SznAccountAuthenticator.STATUS_NO_PASSWORD, response.result.getInt(AccountManager.KEY_ERROR_CODE));

        authenticator.addAccount(response, SznAuthorizationInfo.get(host).accountType, null, null, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, response.result.getInt(AccountManager.KEY_ERROR_CODE));
        idle();
        assertEquals(host.getString(R.string.sznauth_notification_only_app_create_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SznAuthorizationUtils.selectAccount(host);
        SznAccountActivity login = started(host, SznAccountActivity.class);
        TextView error = login.findViewById(R.id.errorText);

        type(login, "", "");
        idle();
        assertEquals(login.getString(R.string.sznauth_error_no_email_and_password), error.getText().toString());

        type(login, "jana", "wrong");
        waitUntil(() -> error.getText().toString().equals(login.getString(R.string.sznauth_error_bad_email_or_password)));
        assertEquals(View.VISIBLE, error.getVisibility());

        type(login, "blokovany", "blok123");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.sznauth_error_user_blocked), message.getText().toString());
        assertEquals(0, SznAuthorizationUtils.getAccounts(login).length);
    }

    /** Opens the login screen that the host started, types the user (unless prefilled) and password, and returns the result. */
    private static SznUser logIn(Activity host, String user, String password) throws Exception {
        return submit(started(host, SznAccountActivity.class), user, password);
    }

    private static SznUser submit(SznAccountActivity login, String user, String password) throws Exception {
        type(login, user, password);
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SznUser[] result = new SznUser[1];
        SznLoginResultHelper.handleResult(0, Activity.RESULT_OK, shadowOf(login).getResultIntent(), new SznAccountListener() {
            @Override
            public void onAccountLoggedIn(SznUser account) {
                result[0] = account;
            }

            @Override
            public void onCancel() {
            }
        });
        return result[0];
    }

    private static void type(SznAccountActivity login, String user, String password) {
        if (user != null) {
            ((EditText) login.findViewById(R.id.emailInput)).setText(user);
        }
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static final class Response extends IAccountAuthenticatorResponse.Stub {
        Bundle result;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
        }
    }
}
