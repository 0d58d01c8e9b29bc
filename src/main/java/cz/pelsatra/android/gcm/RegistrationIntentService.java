/*
 * On each intent, fetches a GCM token, starts a GcmTool registration and subscribes the token to
 * every topic in TOPICS, which here is only "global". Any exception is printed and swallowed.
 */
package cz.pelsatra.android.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "TAG";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Holding a lock on the TAG string keeps the token, registration and subscription
            // steps of concurrent calls from interleaving.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(GcmTool.SENDER_ID, "GCM", null);
                sendRegistrationToServer(token);
                subscribeTopics(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean sendRegistrationToServer(String token) {
        // The token is not passed on: registerNeed fetches its own on a background thread, and
        // this method always returns true.
        GcmTool.instance.registerNeed(this);
        return true;
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
