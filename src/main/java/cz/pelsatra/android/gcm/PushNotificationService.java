/*
 * Turns incoming GCM message extras into a single grouped chat notification while the main
 * activity is not in the foreground. Each message is parsed into sender id, nickname and text and
 * merged into a per-sender list persisted in shared preferences. The whole list is then rendered
 * as one notification with a combined title and text, and a tap target chosen by the number of
 * senders. The main activity reports its resumed state through setMainActivityResumed and calls
 * clearNotifications to wipe the stored list and the notification.
 */
package cz.pelsatra.android.gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import cz.pelsatra.android.App;
import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.util.Lg;
import cz.pelsatra.android.util.Preferences;
import cz.obrirel.lide.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class PushNotificationService extends GcmListenerService {

    private static final String TAG = "PushNotificationService";

    /**
     * A fixed id, so each update replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0;
    private static final int NOTIFICATION_COLOR = 0xffd93644;

    //keys of the extras sent by the server
    public static final String USER_ID = "szn_user_id";
    public static final String NICKNAME = "szn_nickname";

    /**
     * Milliseconds of elapsedRealtime required between notification sounds.
     */
    private static final int MIN_INTERVAL_BETWEEN_SOUNDS = 3000;

    /**
     * Static so the activity can set it without a service instance; while true, messages are
     * parsed but neither stored nor shown.
     */
    private static boolean mainActivityResumed = false;
    private static long lastSoundTime = 0;
    private static final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.get().getApplicationContext());


    public static void setMainActivityResumed(boolean resumed) {
        mainActivityResumed = resumed;
    }

    @Override
    public void handleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The message type is passed on in the position of the sender argument.
        String messageType = gcm.getMessageType(intent);
        onMessageReceived(messageType, intent.getExtras());
    }

    @Override
    public void onMessageReceived(String from, Bundle extras) {
        // A message without extras is ignored, and one whose parsing throws is logged and dropped.
        if (extras.isEmpty()) { return; }
        Lg.gcm.i("Received message, extras: " + extras);
        NewMessagesInfo info;
        try {
            info = parseNewMessageInfo(extras);
        } catch (Exception ex) {
            Lg.gcm.w("Couldn't parse message extras", ex);
            return;
        }
        if (!mainActivityResumed) {
            Set<NewMessagesInfo> infos = updateOnDisk(info);
            updateNotification(infos);
        }
    }

    /**
     * Runs the same steps as onMessageReceived on the intent's extras.
     */
    protected void onHandleIntent(@Nullable Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras.isEmpty()) { return; }
        Lg.gcm.i("Received message, extras: " + extras);
        NewMessagesInfo info;
        try {
            info = parseNewMessageInfo(extras);
        } catch (Exception ex) {
            Lg.gcm.w("Couldn't parse message extras", ex);
            return;
        }
        if (!mainActivityResumed) {
            Set<NewMessagesInfo> infos = updateOnDisk(info);
            updateNotification(infos);
        }
    }

    private NewMessagesInfo parseNewMessageInfo(Bundle extras) {
        String userId = extras.getString(USER_ID);
        // The text comes from the notification body key and the sender fields from the
        // server-defined keys above; a missing key yields null.
        String message = extras.getString("gcm.notification.body");
        String nickname = extras.getString(NICKNAME);
        return new NewMessagesInfo(userId, nickname, message);
    }

    private Set<NewMessagesInfo> updateOnDisk(NewMessagesInfo info) {
        Set<NewMessagesInfo> infos = loadNewMessagesInfos();
        updateNewMessagesInfos(infos, info);
        saveNewMessagesInfos(infos);
        return infos;
    }

    /**
     * NewMessagesInfo does not override equals, so the set alone would keep duplicates; removing
     * the first entry with the same userId keeps one entry per sender, holding only its latest
     * text.
     */
    private void updateNewMessagesInfos(Set<NewMessagesInfo> infos, NewMessagesInfo info) {
        Iterator<NewMessagesInfo> it = infos.iterator();
        while (it.hasNext()) {
            NewMessagesInfo i = it.next();
            if (i.userId.equals(info.userId)) {
                it.remove();
                break;
            }
        }
        infos.add(info);
    }

    private Set<NewMessagesInfo> loadNewMessagesInfos() {
        Set<NewMessagesInfo> infos = new HashSet<>();
        SharedPreferences preferences = Preferences.getPrefs();
        String allInfo = preferences.getString("KEY_NEW_MESSAGES", "");
        // Entries with other than three colon-separated fields are skipped. Because String.split
        // drops trailing empty strings, an entry whose text encodes to empty also has only two
        // parts and is skipped.
        for (String oneInfo : allInfo.split("#")) {
            if (oneInfo.length() == 0) { continue; }
            String[] parts = oneInfo.split(":");
            if (parts.length != 3) { continue; }
            infos.add(new NewMessagesInfo(Uri.decode(parts[0]), Uri.decode(parts[1]), Uri.decode(parts[2])));
        }
        return infos;
    }

    /**
     * Format is "userId:nickname:text#" per entry, e.g. "u1:nick:hi#u2:other:yo#", each field
     * URI-encoded so that ':' and '#' in a nickname or text come through.
     */
    private void saveNewMessagesInfos(Set<NewMessagesInfo> infos) {
        StringBuilder infoBuilder = new StringBuilder();
        for (NewMessagesInfo info : infos) {
            infoBuilder.append(Uri.encode(info.userId)).append(":");
            infoBuilder.append(Uri.encode(info.nickname)).append(":");
            infoBuilder.append(Uri.encode(info.newMessages)).append("#");
        }
        SharedPreferences.Editor editor = Preferences.getPrefs().edit();
        editor.putString("KEY_NEW_MESSAGES", infoBuilder.toString());
        editor.commit();
    }

    public static void clearNotifications() {
        SharedPreferences.Editor editor = Preferences.getPrefs().edit();
        editor.remove("KEY_NEW_MESSAGES");
        editor.commit();
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void updateNotification(Set<NewMessagesInfo> infos) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get());
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setColor(NOTIFICATION_COLOR);
        builder.setContentIntent(createPendingIntent(infos));
        builder.setContentTitle(createNotificationTitle(infos));
        builder.setContentText(createNotificationText(infos));
        builder.setSmallIcon(R.drawable.ic_notification);

        // elapsedRealtime keeps counting through wall-clock changes. With a sound at 10000 ms, a
        // message at 12000 ms gives 13000 < 12000, which is false, so that update is silent; one
        // at 13500 plays a sound and becomes the new lastSoundTime.
        long time = SystemClock.elapsedRealtime();
        if (lastSoundTime + MIN_INTERVAL_BETWEEN_SOUNDS < time) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            lastSoundTime = time;
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent createPendingIntent(Set<NewMessagesInfo> infos) {
        Intent intent;
        // One sender opens that sender's chat room; several senders open the chat list.
        if (infos.size() == 1) {
            NewMessagesInfo info = infos.iterator().next();
            intent = MainActivity.Intents.ChatRoom.create(info.userId);
        } else {
            intent = MainActivity.Intents.ChatList.create();
        }
        // A random request code keeps this PendingIntent from matching an earlier one, since with
        // flags 0 a match would return the existing PendingIntent carrying its old intent.
        return PendingIntent.getActivity(App.get(), new Random().nextInt(), intent, 0);
    }

    /**
     * Nicknames are joined by ", ", e.g. "Ann, Bob", in the set's iteration order, which HashSet
     * does not fix.
     */
    private String createNotificationTitle(Set<NewMessagesInfo> infos) {
        String title = "";
        for (NewMessagesInfo info : infos) {
            if (title.length() > 0) {
                title = title + ", ";
            }
            title = title + info.nickname;
        }
        return title;
    }

    /**
     * Texts are joined by a comma and newline, with no separator after the last; their order
     * matches the title because both walk the same unchanged set.
     */
    private String createNotificationText(Set<NewMessagesInfo> infos) {
        String text = "";
        Iterator<NewMessagesInfo> iterator = infos.iterator();
        while (iterator.hasNext()) {
            NewMessagesInfo info = iterator.next();
            text += info.newMessages;
            if (iterator.hasNext()) {
                text += ",\n";
            }
        }
        return text;
    }

    /**
     * One stored sender entry; newMessages holds the text of that sender's latest message.
     */
    private static class NewMessagesInfo {

        private final String newMessages;
        private final String nickname;
        private final String userId;

        private NewMessagesInfo(String userId, String nickname, String newMessagesCount) {
            this.newMessages = newMessagesCount;
            this.nickname = nickname;
            this.userId = userId;
        }


    }

}
