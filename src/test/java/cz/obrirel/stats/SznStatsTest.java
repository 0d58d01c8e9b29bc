package cz.obrirel.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gemius.sdk.MobilePlugin;

import cz.obrirel.stats.gemius.GemiusStats;
import cz.obrirel.stats.webanalytics.WAConfig;
import cz.obrirel.stats.webanalytics.WADatabase;
import cz.obrirel.stats.webanalytics.WARequest;
import cz.obrirel.stats.webanalytics.WAStats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.HitServer;
import testsupport.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SznStatsTest {

    private static HitServer hits;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        hits = StandInServers.get().hit;
    }

    @After
    public void closeDatabase() {
        WADatabase.close();
    }

    private static WAConfig config() {
        WAConfig config = new WAConfig(WAStats.Host.Prod, "lide");
        config.setLogConnectivity(true);
        config.setUserAgent("test");
        return config;
    }

    /** Stops the stats and returns the actions of the batch that WA uploads 3 s later, once its rows are deleted. */
    private List<JSONObject> stopAndUpload() throws Exception {
        int before = hits.batches.size();
        Thread.sleep(100); // the session ends 3 s after onPause, before WA stops 3 s after onStop
        SznStats.onStop(app);
        for (int i = 0; i < 200 && (hits.batches.size() == before || WARequest.getCount(app) > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, hits.batches.size());
        assertEquals(0, WARequest.getCount(app));
        JSONArray actions = new JSONObject(hits.batches.get(before)).getJSONArray("actions");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            list.add(actions.getJSONObject(i));
        }
        return list;
    }

    private static String names(List<JSONObject> actions) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject action : actions) {
            names.append(action.getString("action")).append(':').append(action.getJSONObject("data").optString("action")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void sessionAndEventsReachWebAnalyticsAndGemius() throws Exception {
        SznStats.onStart(app, "flurry-key", config(), "gemius-id");
        SznStats.onResume(app);
        SznStats.logEvent(SznEvent.createEvent("tap").addParam("x", 1));
        SznStats.logEvent(SznEvent.createError("oops").addParam("exception", null));
        SznStats.onPause(app);

        Intent gemius = shadowOf(app).getNextStartedService();
        assertEquals(MobilePlugin.class.getName(), gemius.getComponent().getClassName());
        assertEquals("gemius-id", gemius.getStringExtra(MobilePlugin.IDENTIFIER));
        assertEquals("EVENT=tap|x=1", gemius.getStringExtra(MobilePlugin.EXTRAPARAMS));
        shadowOf(app).getNextStartedService(); // the error's
        GemiusStats.logEvent("open", null);
        assertEquals("EVENT=open", shadowOf(app).getNextStartedService().getStringExtra(MobilePlugin.EXTRAPARAMS));

        List<JSONObject> actions = stopAndUpload();
        String names = names(actions);
        assertTrue(names, names.matches("(event:eConnectionChange )?start_session: event:tap error: end_session:"));
        assertEquals("oops", actions.get(actions.size() - 2).getJSONObject("data").getString("label"));
    }

    @Test
    public void uploadKeepsGsidAndSendsReferrerAndConnectivityChanges() throws Exception {
        WAStats.setGsid(app, "");
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        app.sendBroadcast(referrer.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        SznStats.onStart(app, null, config());
        SznStats.onResume(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        SznStats.onPause(app);

        List<JSONObject> actions = stopAndUpload();
        // Events that an earlier test's app left unsent may come first.
        JSONObject start = actions.stream().filter(a -> a.optString("action").equals("start_session")).findFirst().get();
        assertEquals("utm_source=test", start.getJSONObject("data").getString("install_referrer"));
        JSONObject change = actions.get(actions.size() - 2);
        assertEquals("eConnectionChange", change.getJSONObject("data").getString("action"));
        assertEquals("wifi", change.getJSONObject("data").getString("connection_type"));
        assertTrue(WAStats.getGsid(app).startsWith("sid="));
    }
}
