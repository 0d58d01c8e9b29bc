package cz.pelsatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.obrirel.killswitch.KillswitchActivity;
import cz.obrirel.lide.R;
import cz.pelsatra.android.App;
import cz.pelsatra.android.activity.AcceptTermActivity;
import cz.pelsatra.android.activity.AgeChoiceActivity;
import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.activity.LocalityChoiceActivity;
import cz.pelsatra.android.activity.NewAppVersionActivity;
import cz.pelsatra.android.activity.StatusChoiceActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.gcm.GcmTool;
import cz.pelsatra.android.util.AuthUtils;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standins.StandIns;
import standins.Store;

import testsupport.AppDriver;
import testsupport.StandInServers;

/** The app's start, login and logout, terms, the obsolete-version and choice screens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final AppDriver app = new AppDriver();

    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() {
        standIns = StandInServers.get();
    }

    @Test
    public void startShowsFiveTabsSearchFilterKillswitchAndConfirmsExit() throws Exception {
        // The killswitch keeps the first test's preferences for good: an earlier "run" answer would skip the check.
        Method clear = Class.forName("cz.obrirel.killswitch.Preferences").getDeclaredMethod("clearAll", Context.class);
        clear.setAccessible(true);
        clear.invoke(null, RuntimeEnvironment.getApplication());
        standIns.killswitch.answer("{\"state\":\"info\",\"ttl\":0,\"title\":\"Novinka\",\"message\":\"M\"}");
        try {
            app.start();
            AppDriver.waitUntil(() -> shadowOf(app.main).peekNextStartedActivity() != null);
        } finally {
            standIns.killswitch.answer("{\"state\":\"run\",\"ttl\":3600}");
        }
        assertEquals(KillswitchActivity.class.getName(), shadowOf(app.main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ImageLoader.getInstance().isInited());
        // App's crash handler restarts the app when memory runs out.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new OutOfMemoryError());
        assertEquals(MainActivity.class.getName(), shadowOf(app.main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ActionBar bar = app.main.getSupportActionBar();
        assertEquals(5, bar.getTabCount());
        int[] names = {R.string.action_search, R.string.action_favorites, R.string.my_profile, R.string.action_chat,
                R.string.action_discussion};
        for (int i = 0; i < 5; i++) {
            TextView name = bar.getTabAt(i).getCustomView().findViewById(R.id.text);
            assertEquals(app.main.getString(names[i]), name.getText().toString());
        }
        assertEquals(0, bar.getSelectedNavigationIndex());
        // Logged out, my profile is refused and the search tab stays.
        app.main.showMyProfile();
        AppDriver.idle();
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertNotNull(Backend.configurationResource().getData().getPushServer());
        AppDriver.waitUntil(() -> app.find(R.id.btn_search) != null && app.find(R.id.btn_search).isShown());

        app.main.onBackPressed();
        AppDriver.answerDialog(false);
        assertFalse(app.main.isFinishing());
        app.main.onBackPressed();
        AppDriver.answerDialog(true);
        assertTrue(app.main.isFinishing());
    }

    @Test
    public void logInRegistersTokenThenLogOutAndLogInAgain() {
        app.start().logIn("jana", "jana123");
        // The login tab was refused while logged out; the user's data is there now.
        assertEquals(0, app.main.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("1001", Backend.configurationResource().getData().getUser().getId());
        AppDriver.waitUntil(() -> registered(1001));
        AppDriver.waitUntil(() -> WebSocketManager.instance.isConnected());
        app.selectTab(1);
        assertEquals(1, app.main.getSupportActionBar().getSelectedNavigationIndex());

        app.selectTab(2);
        app.main.showMyProfile();
        AppDriver.waitUntil(() -> app.find(R.id.button_left) != null && app.find(R.id.button_left).isShown());
        String session = AccountManager.get(App.get()).peekAuthToken(App.get().getAccount().getAccount(),
                AuthUtils.SERVICE_ID);
        app.find(R.id.button_left).performClick();
        AppDriver.answerDialog(true);
        AppDriver.waitUntil(() -> !AuthUtils.isLoggedIn());
        assertFalse(registered(1001));
        synchronized (standIns.store) {
            assertFalse(standIns.store.sessions.containsKey(session));
        }

        app.restarted().logIn("jana", "jana123");
        assertTrue(AuthUtils.isLoggedIn());
        AppDriver.waitUntil(() -> registered(1001));
    }

    @Test
    public void termsShowUntilAccepted() {
        Store.User novak = standIns.store.userByLogin("novak");
        synchronized (standIns.store) {
            novak.acceptedTerms = false;
        }
        app.start().logIn("novak", "novak123").leaveAndReturn();
        AcceptTermActivity terms = app.started(AcceptTermActivity.class);
        assertTrue(app.main.isFinishing());
        WebView text = terms.findViewById(R.id.terms_view);
        AppDriver.waitUntil(() -> shadowOf(text).getLastLoadData() != null);
        assertTrue(shadowOf(text).getLastLoadData().data.contains(standIns.store.licenseHead));

        terms.findViewById(R.id.btn_reject).performClick();
        app.restarted();
        assertFalse(novak.acceptedTerms);
        terms = app.started(AcceptTermActivity.class);
        terms.findViewById(R.id.btn_accept).performClick();
        app.restarted();
        assertTrue(novak.acceptedTerms);
        assertNull(shadowOf(app.main).getNextStartedActivity());
        assertFalse(app.main.isFinishing());
    }

    @Test
    public void obsoleteVersionScreenOpensTheStore() {
        app.start().main.startActivity(NewAppVersionActivity.createIntent(app.main));
        NewAppVersionActivity screen = app.started(NewAppVersionActivity.class);
        assertEquals(screen.getString(R.string.error_obsolete_version), ((TextView) screen.findViewById(R.id.error_text)).getText());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.error_retry).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=cz.obrirel.lide", store.getDataString());
        // No store app on the device: the screen stays.
        shadowOf(screen.getApplication()).checkActivities(true);
        screen.findViewById(R.id.error_retry).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void choiceScreensReturnTheirPick() {
        app.start();
        AppDriver.waitUntil(() -> app.find(R.id.age) != null);
        app.find(R.id.age).performClick();
        assertEquals(pick(app.started(AgeChoiceActivity.class), 2), ((TextView) app.find(R.id.age)).getText().toString());
        app.find(R.id.locality).performClick();
        assertEquals(pick(app.started(LocalityChoiceActivity.class), 3), ((TextView) app.find(R.id.locality)).getText().toString());

        app.main.startActivityForResult(StatusChoiceActivity.createIntent(app.main, null), 100);
        StatusChoiceActivity statuses = app.started(StatusChoiceActivity.class);
        String status = pick(statuses, 1);
        long id = shadowOf(statuses).getResultIntent().getLongExtra("statusId", -1);
        assertEquals(status, Backend.configurationResource().getData().findStatusById(id).getName());
    }

    /** Picks a row of a choice screen, hands the result back to MainActivity and returns the row's text. */
    private String pick(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.content);
        AppDriver.waitUntil(() -> list.getAdapter() != null);
        String text = ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
        list.performItemClick(null, position, position);
        app.returnResult(screen);
        return text;
    }

    /** Whether the backend holds this install's GCM token for the user. */
    private boolean registered(int userId) {
        try {
            String token = InstanceID.getInstance(app.main).getToken(GcmTool.SENDER_ID, "GCM", null);
            synchronized (standIns.store) {
                return Integer.valueOf(userId).equals(standIns.store.deviceTokens.get(token));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
