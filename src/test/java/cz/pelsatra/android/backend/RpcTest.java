package cz.pelsatra.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.waitUntil;

import android.accounts.AccountManager;
import android.content.Intent;

import cz.obrirel.auth.SznUser;
import cz.obrirel.lide.R;
import cz.pelsatra.android.App;
import cz.pelsatra.android.activity.DeletedUserActivity;
import cz.pelsatra.android.backend.exception.WrongStatusException;
import cz.pelsatra.android.backend.request.DeleteUserRequest;
import cz.pelsatra.android.backend.request.GetLicenseRequest;
import cz.pelsatra.android.backend.request.GetNewEventsRequest;
import cz.pelsatra.android.backend.request.GetUserProfileRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.util.AuthUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;
import standins.Store;
import testsupport.AppDriver;
import testsupport.StandInServers;

/** The rules of the RPC layer (Rpc) with the app's own requests, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RpcTest {

    private static StandIns standIns;

    @Rule
    public final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startStandIns() {
        standIns = StandInServers.get();
    }

    /** The app as it starts, its configuration loaded (a configuration coming back after a login reads as expired). */
    @Before
    public void startApp() {
        app.start();
    }

    @Test
    public void requestWithoutCsrfTokenWaitsForConfiguration() throws Exception {
        // Once the start's configuration is loaded no token is known, as on a first call.
        Field token = Rpc.class.getDeclaredField("lastCsrfToken");
        token.setAccessible(true);
        token.set(null, null);

        // The stand-in refuses every method but configuration.get without a token it gave.
        assertEquals(standIns.store.licenseHead, call(new GetLicenseRequest()).getHead());
        assertNotNull(Rpc.getLastCsrfToken());
    }

    @Test
    public void statusOutside2xxThrowsWithItsCodeAndMessage() throws Exception {
        Store.User jana = standIns.store.userByLogin("jana");
        assertEquals(jana.nickname, call(new GetUserProfileRequest(String.valueOf(jana.id))).getNickName());
        try {
            call(new GetUserProfileRequest("999999"));
            fail();
        } catch (WrongStatusException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("user-not-found", e.getStatusMessage());
        }
    }

    @Test
    public void deletingUserStatusOpensDeletedUserScreen() throws Exception {
        Store.User jana = standIns.store.userByLogin("jana");
        logIn(jana, standIns.store.newSession(jana));
        call(new DeleteUserRequest(true));
        try {
            call(new GetNewEventsRequest());
            fail();
        } catch (WrongStatusException e) {
            assertEquals(305, e.getStatusCode());
        } finally {
            synchronized (standIns.store) {
                jana.deleted = false;
            }
        }
        Intent started = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(DeletedUserActivity.class.getName(), started.getComponent().getClassName());
        // Its screen closing lets a later 305 open it again.
        Robolectric.buildActivity(DeletedUserActivity.class, started).create().destroy();
    }

    @Test
    public void loginRequiredStatusLogsOut() throws Exception {
        logIn(standIns.store.userByLogin("petr"), "expired-session");
        assertTrue(AuthUtils.isLoggedIn());
        try {
            call(new GetNewEventsRequest());
            fail();
        } catch (WrongStatusException e) {
            assertEquals(403, e.getStatusCode());
        }
        waitUntil(() -> !AuthUtils.isLoggedIn());
        assertNull(App.get().getAccount());
    }

    /** The account as the login leaves it: in AccountManager with its password and session, and saved by the app. */
    private static void logIn(Store.User u, String session) {
        SznUser user = new SznUser(u.email, u.id, App.get().getString(R.string.account_type));
        AccountManager accountManager = AccountManager.get(App.get());
        accountManager.addAccountExplicitly(user.getAccount(), u.password, null);
        accountManager.setAuthToken(user.getAccount(), AuthUtils.SERVICE_ID, session);
        App.get().saveAccount(user);
    }

    /** Rpc.call off the main thread, as the app calls it, while the main looper runs what it posts. */
    private static <T> T call(Request<T> request) throws Exception {
        FutureTask<T> task = new FutureTask<>(() -> Rpc.call(request));
        new Thread(task).start();
        waitUntil(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }
}
