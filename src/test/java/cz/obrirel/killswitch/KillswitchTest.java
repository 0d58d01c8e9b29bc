package cz.obrirel.killswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.obrirel.killswitch.model.Action;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.KillswitchServer;
import testsupport.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KillswitchTest {

    private static final String KILL = "{\"state\":\"kill\",\"ttl\":0,\"title\":\"Stopped\",\"message\":\"Please update\","
            + "\"actions\":[{\"type\":\"link\",\"label\":\"Update\",\"link\":\"https://store.example/lide\"},"
            + "{\"type\":\"cancel\",\"label\":\"Later\"}]}";

    private static KillswitchServer server;

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final KillswitchListener listener = new KillswitchListener() {
        @Override
        public void onActionClicked(Action action) {
            events.add(action.getType());
        }

        @Override
        public void onKillswitchResolved(Killswitch.Result result) {
            events.add(result);
        }
    };
    private Application app;

    @BeforeClass
    public static void startServer() {
        server = StandInServers.get().killswitch;
    }

    @Before
    public void clearState() {
        app = RuntimeEnvironment.getApplication();
        Preferences.clearAll(app);
    }

    private Object check(String answer) throws InterruptedException {
        server.answer(answer);
        Killswitch.init(app, "lide", listener);
        Object result = events.poll(10, TimeUnit.SECONDS);
        while (Killswitch.sListenerReference != null) {
            Thread.sleep(5); // the resolving thread drops the listener after telling it
        }
        return result;
    }

    private Intent startedActivity() throws InterruptedException {
        Intent intent;
        for (int i = 0; (intent = shadowOf(app).getNextStartedActivity()) == null && i < 200; i++) {
            Thread.sleep(50);
        }
        return intent;
    }

    @Test
    public void runShowsNothingAndKillShowsTheServersActions() throws Exception {
        assertEquals(Killswitch.Result.RESPONSE_RUN, check("{\"state\":\"run\",\"ttl\":0}"));
        assertNull(shadowOf(app).getNextStartedActivity());

        server.answer(KILL);
        Killswitch.init(app, "lide", listener);
        Intent intent = startedActivity();
        assertEquals(KillswitchActivity.class.getName(), intent.getComponent().getClassName());
        KillswitchActivity activity = Robolectric.buildActivity(KillswitchActivity.class, intent).setup().get();
        assertEquals("Stopped", ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Please update", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        ViewGroup actions = activity.findViewById(R.id.actionContainer);
        assertEquals(2, actions.getChildCount());
        Button update = (Button) actions.getChildAt(0);
        assertEquals("Update", update.getText().toString());
        update.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/lide", view.getDataString());
        assertEquals("link", events.poll());

        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        actions.getChildAt(1).performClick();
        assertEquals("cancel", events.poll());
        assertEquals(Killswitch.Result.INFO_CANCELLED, events.poll());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ttlAndShowEveryGateTheCheck() throws Exception {
        assertEquals(Killswitch.Result.RESPONSE_RUN, check("{\"state\":\"run\",\"ttl\":3600}"));
        assertEquals(Killswitch.Result.TTL_NOT_EXPIRED, check(KILL));
        assertNull(shadowOf(app).getNextStartedActivity());

        Preferences.clearAll(app);
        String info = "{\"state\":\"info\",\"ttl\":0,\"show_every\":3600,\"title\":\"News\",\"message\":\"M\"}";
        server.answer(info);
        Killswitch.init(app, "lide", listener);
        assertEquals(KillswitchActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertEquals(Killswitch.Result.SHOW_EVERY_NOT_EXPIRED, check(info));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals(Killswitch.Result.REQUEST_FAILED, check("{\"state\":\"paused\"}"));
    }

    @Test
    public void offlineItChecksAgainWhenTheNetworkComesUp() throws Exception {
        NetworkChangeReceiver.getInstance("lide").mConnected = false;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(Killswitch.Result.RESPONSE_RUN, check("{\"state\":\"run\",\"ttl\":0}"));

        server.answer(KILL);
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KillswitchActivity.class.getName(), startedActivity().getComponent().getClassName());
    }
}
