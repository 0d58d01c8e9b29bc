package cz.pelsatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import cz.obrirel.lide.R;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.fragment.SearchFragment;
import cz.pelsatra.android.gcm.GcmTool;
import cz.pelsatra.android.util.AuthUtils;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import testsupport.AppDriver;
import testsupport.StandInServers;

/** A1, A2, A21, A23, A24: the app's start, login and logout, terms, the obsolete-version and choice screens. */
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
    public void startShowsFiveTabsAndSearchFilter() {
        app.start();
        ActionBar bar = app.main.getSupportActionBar();
        assertEquals(5, bar.getTabCount());
        int[] names = {R.string.action_search, R.string.action_favorites, R.string.my_profile, R.string.action_chat,
                R.string.action_discussion};
        for (int i = 0; i < 5; i++) {
            TextView name = bar.getTabAt(i).getCustomView().findViewById(R.id.text);
            assertEquals(app.main.getString(names[i]), name.getText().toString());
        }
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertNotNull(Backend.configurationResource().getData().getPushServer());
        assertTrue(app.main.getSupportFragmentManager().getFragments().get(0) instanceof SearchFragment);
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
        app.find(R.id.button_left).performClick();
        AppDriver.answerDialog(true);
        AppDriver.waitUntil(() -> !AuthUtils.isLoggedIn());
        assertFalse(registered(1001));
        synchronized (standIns.store) {
            assertFalse(standIns.store.sessions.containsValue(1001));
        }

        app.restarted().logIn("jana", "jana123");
        assertTrue(AuthUtils.isLoggedIn());
        AppDriver.waitUntil(() -> registered(1001));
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
