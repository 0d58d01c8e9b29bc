package cz.pelsatra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.waitUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;
import cz.obrirel.lide.R;
import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.gcm.PushNotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.gcm.GcmReceiver;

import standins.StandIns;
import standins.Store;
import testsupport.AppDriver;
import testsupport.StandInServers;

/** The chat lists, a chat room with live push, the trash; run from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    static final int PETR = 1002, EVA = 1003, TOMAS = 1004, MARIE = 1005, KAREL = 1006, NOVAK = 1008, DELETED = 1009;
    static StandIns standIns;
    static Store store;

    @Rule
    public final AppDriver app = new AppDriver();

    /** Karel's chats, which only these tests use: Tomáš (22 events) and Petr paired, Marie asks, he asked Eva, Novák trashed. */
    @BeforeClass
    public static void seedKarel() {
        standIns = StandInServers.get();
        store = standIns.store;
        synchronized (store) {
            long t = System.currentTimeMillis() - 3_600_000L;
            store.accept(store.request(TOMAS, KAREL, null, t), t += 1000);
            for (int i = 1; i <= 20; i++) {
                store.addEvent(i % 2 == 0 ? KAREL : TOMAS, i % 2 == 0 ? TOMAS : KAREL, "message_sent", "Zpráva " + i, t += 1000);
            }
            store.accept(store.request(KAREL, PETR, null, t += 1000), t += 1000);
            store.request(MARIE, KAREL, "Ahoj Karle", t += 1000);
            store.request(KAREL, EVA, null, t += 1000);
            store.trashed.add(KAREL + ":" + NOVAK);
        }
    }

    @Test
    public void contactListsInFourModesWithBadges() {
        synchronized (store) { // unread from both contacts, whatever the other tests have read
            store.addEvent(TOMAS, KAREL, "message_sent", "Ještě jedna", System.currentTimeMillis());
            store.addEvent(PETR, KAREL, "message_sent", "Ahoj Karle", System.currentTimeMillis());
        }
        openChat("karel", "karel123");
        assertEquals(Arrays.asList("Petr", "Tomáš", "Tým Lidé"), sorted(texts(list(R.id.contact_list), R.id.nick_name)));
        assertEquals("2", badge(R.id.badge_contacts).getText().toString());
        assertEquals("1", badge(R.id.badge_contact_incoming_requests).getText().toString());
        assertEquals(View.GONE, badge(R.id.badge_contact_requests).getVisibility());
        assertEquals(View.GONE, badge(R.id.badge_blocked_contacts).getVisibility());
        TextView tabBadge = app.main.getSupportActionBar().getTabAt(3).getCustomView().findViewById(R.id.balloon_text);
        assertEquals("3", tabBadge.getText().toString());

        assertEquals(Arrays.asList("Marie"), mode(R.id.btn_contact_incoming_requests));
        assertEquals(Arrays.asList("Eva"), mode(R.id.btn_contact_requests));
        assertEquals(Arrays.asList("Novák"), mode(R.id.btn_blocked_contacts));

        // A chat with no events between the two: an empty history, and the trashed user's notice.
        clickRow("Novák");
        waitUntil(() -> app.find(R.id.info_container).isShown());
        assertEquals(0, texts(list(R.id.messages), R.id.message).size());
        assertEquals("S tímto uživatelem si nechcete povídat", ((TextView) app.find(R.id.info)).getText().toString());
    }

    @Test
    public void chatRoomHistoryOlderMessagesSendReceiveReadAndHeartbeat() throws Exception {
        openChat("karel", "karel123");
        clickRow("Tomáš");
        waitUntil(() -> messages().contains("Zpráva 20")); // the last 15 events, then the older ones at the top
        list(R.id.messages).setSelection(0);
        waitUntil(() -> messages().contains("Zpráva 1")); // the 7 older events hold the pair request and acceptance
        for (int i = 1; i <= 20; i++) {
            assertEquals("Zpráva " + i, messages().get(i - 1));
        }
        waitUntil(() -> unread(TOMAS, KAREL) == 0);
        synchronized (store) {
            assertTrue(store.user(String.valueOf(KAREL)).online);
        }

        EditText input = app.find(R.id.chat_input);
        input.setText("Ahoj Tomáši");
        app.find(R.id.send).performClick();
        assertEquals("", input.getText().toString());
        waitUntil(() -> messages().contains("Ahoj Tomáši") && !texts(list(R.id.messages), R.id.date).contains("odesílám..."));
        rpcAs(TOMAS, "chat.message.send", String.valueOf(KAREL), "Čau Karle");
        waitUntil(() -> messages().contains("Čau Karle"));
        List<String> shown = messages();
        assertEquals(Arrays.asList("Ahoj Tomáši", "Čau Karle"), shown.subList(shown.size() - 2, shown.size()));
        waitUntil(() -> unread(TOMAS, KAREL) == 0);

        // Tomáš's side gets Karel's message from the stand-in.
        AnucStruct history = rpcAs(TOMAS, "chat.history", String.valueOf(KAREL), 2).getStruct("data");
        assertEquals("Ahoj Tomáši", history.getArray("last_events").getStruct(1).getString("message"));
    }

    @Test
    public void trashAndUntrashAContactThenEmptyTheTrash() {
        openChat("petr", "petr123");
        clickRow("Karel");
        waitUntil(() -> app.find(R.id.chat_input_container).isShown());
        menu(R.id.trash);
        waitUntil(() -> app.find(R.id.info_button).isShown());
        assertTrue(trashed(PETR, KAREL));
        assertEquals("S tímto uživatelem si nechcete povídat", ((TextView) app.find(R.id.info)).getText().toString());
        assertFalse(toolbar().getMenu().findItem(R.id.trash).isVisible());

        app.find(R.id.info_button).performClick(); // "Chci si povídat"
        waitUntil(() -> app.find(R.id.chat_input_container).isShown());
        assertFalse(trashed(PETR, KAREL));
        menu(R.id.trash);
        waitUntil(() -> app.find(R.id.info_button).isShown());

        app.main.onBackPressed();
        waitUntil(() -> mode(R.id.btn_blocked_contacts).equals(Arrays.asList("Karel")));
        menu(R.id.empty_trash);
        waitUntil(() -> list(R.id.contact_list).getAdapter().getCount() == 0);
        assertFalse(trashed(PETR, KAREL));
        assertTrue(app.find(R.id.empty_view).isShown());
        waitUntil(() -> mode(R.id.btn_contacts).contains("Karel")); // back among the contacts, no refresh needed
    }

    @Test
    public void aRefusedMessageIsDroppedAndARoomThatFailsToLoadOffersRetry() {
        openChat("karel", "karel123");
        clickRow("Petr");
        waitUntil(() -> app.find(R.id.chat_input_container).isShown());
        try {
            synchronized (store) { // the stand-in answers once the pending message has been seen
                store.trashed.add(PETR + ":" + KAREL); // Petr blocks Karel while his room is open
                ((EditText) app.find(R.id.chat_input)).setText("Haló?");
                app.find(R.id.send).performClick();
                assertTrue(messages().contains("Haló?"));
            }
            waitUntil(() -> !messages().contains("Haló?"));
            assertTrue(room().findViewById(R.id.error_overlay).isShown()); // and the refusal is told
        } finally {
            synchronized (store) {
                store.trashed.remove(PETR + ":" + KAREL);
            }
        }

        app.controller.newIntent(MainActivity.Intents.ChatRoom.create(String.valueOf(DELETED)));
        AppDriver.idle();
        View error = room().findViewById(R.id.error_overlay);
        waitUntil(error::isShown);
        error.findViewById(R.id.error_retry).performClick();
        assertFalse(error.isShown());
        waitUntil(error::isShown);
    }

    @Test
    public void gcmMessageWhileAwayMakesOneNotificationThatOpensTheRoomOrTheList() {
        app.start().logIn("karel", "karel123");
        gcm(TOMAS, "Tomáš", "Jsi tam?");
        assertEquals(0, notifications().length); // MainActivity is resumed
        app.controller.pause();
        gcm(TOMAS, "Tomáš", "Jsi tam?");
        Notification one = notifications()[0].getNotification();
        assertEquals("Tomáš", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jsi tam?", one.extras.getString(Notification.EXTRA_TEXT));

        app.controller.newIntent(shadowOf(one.contentIntent).getSavedIntent()).resume();
        waitUntil(() -> list(R.id.messages) != null && messages().contains("Zpráva 20"));
        assertEquals(0, notifications().length);

        app.controller.pause();
        gcm(TOMAS, "Tomáš", "Sraz v 18:30 u kašny #3");
        gcm(PETR, "Petr", "Dobře");
        assertEquals(1, notifications().length);
        Notification both = notifications()[0].getNotification();
        String text = both.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.contains("Sraz v 18:30 u kašny #3") && text.contains("Dobře"));
        assertTrue(both.extras.getString(Notification.EXTRA_TITLE).contains("Tomáš"));
        app.controller.newIntent(shadowOf(both.contentIntent).getSavedIntent()).resume();
        waitUntil(() -> list(R.id.messages) == null && list(R.id.contact_list).isShown());
    }

    /** A GCM message from that user, as Play services hands it to the app's GcmReceiver and listener service. */
    static void gcm(int userId, String nickname, String text) {
        Context context = RuntimeEnvironment.getApplication();
        new GcmReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("szn_user_id", String.valueOf(userId)).putExtra("szn_nickname", nickname)
                .putExtra("gcm.notification.body", text));
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(),
                context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1).destroy();
    }

    static StatusBarNotification[] notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** Logs in and opens the Chat tab with its contacts loaded. */
    void openChat(String user, String password) {
        app.start().logIn(user, password);
        for (ChatContactsMode mode : ChatContactsMode.values()) {
            Backend.contactListResource(mode, app.main).invalidate(); // no lists of an earlier test's user
        }
        app.selectTab(3);
        waitUntil(WebSocketManager.instance::isConnected); // its reloads are done before the test goes on
        waitUntil(() -> list(R.id.contact_list) != null && list(R.id.contact_list).getAdapter() != null
                && list(R.id.contact_list).getAdapter().getCount() > 0);
    }

    List<String> mode(int tabButton) {
        app.find(tabButton).performClick();
        AppDriver.idle();
        return texts(list(R.id.contact_list), R.id.nick_name);
    }

    void clickRow(String nickname) {
        ListView list = list(R.id.contact_list);
        int i = texts(list, R.id.nick_name).indexOf(nickname);
        list.performItemClick(null, i, i);
        waitUntil(() -> list(R.id.messages) != null && !room().findViewById(R.id.loading_overlay).isShown());
    }

    /** The open chat room's view. */
    View room() {
        return (View) list(R.id.messages).getParent().getParent();
    }

    void menu(int id) {
        AppDriver.idle();
        MenuItem item = toolbar().getMenu().findItem(id);
        assertTrue(item.isVisible());
        toolbar().getMenu().performIdentifierAction(id, 0);
        AppDriver.idle();
    }

    Toolbar toolbar() {
        return app.find(android.support.v7.appcompat.R.id.action_bar);
    }

    ListView list(int id) {
        return app.find(id);
    }

    TextView badge(int id) {
        return app.find(id);
    }

    List<String> messages() {
        return texts(list(R.id.messages), R.id.message);
    }

    /** The texts of the views of that id in each row of the list, the rows drawn by its adapter. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static List<String> sorted(List<String> list) {
        list.sort(null);
        return list;
    }

    static boolean trashed(int from, int to) {
        synchronized (store) {
            return store.trashed.contains(from + ":" + to);
        }
    }

    static long unread(int from, int to) {
        synchronized (store) {
            return store.events.stream().filter(e -> e.from == from && e.to == to && !e.read).count();
        }
    }

    /** Calls the backend stand-in as that user (another user of the stand-in than the app's). */
    static AnucStruct rpcAs(int userId, String method, Object... params) throws Exception {
        String session, csrf = "csrf-" + userId;
        synchronized (store) {
            session = store.newSession(store.user(String.valueOf(userId)));
            store.csrfTokens.add(csrf);
        }
        AnucClient client = new AnucClient(new FrpcConnectionWrapper(method, params), new FrpcUnmarschaller());
        client.addRequestCookie("ds", session);
        client.addRequestProperty("X-Csrf-Token", csrf);
        AnucStruct answer = ((FrpcResponseData) client.post(standIns.rpcUrl()).data).data;
        assertEquals(200, answer.getInt("status"));
        return answer;
    }
}
