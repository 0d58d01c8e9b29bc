/*
 * Keeps this device's GCM registration in step with the backend through a four-value state held by
 * the single instance. init derives the starting state from the stored registration id.
 * registerIfNeeded or registerNeed then fetch a token on a background thread, report it to the
 * backend, store it with the current app version code, and post the resulting state back on the
 * main thread. unregisterIfNeeded tells the backend to drop the token, deletes it locally and then
 * runs a callback. init must run first: while state is null, registerIfNeeded does nothing and
 * unregisterIfNeeded only runs its callback.
 */
package cz.pelsatra.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.RegisterGcmToken;
import cz.pelsatra.android.backend.request.UnregisterGcmToken;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.Lg;
import cz.pelsatra.android.util.Preferences;
import cz.pelsatra.android.util.Utils;

import java.io.IOException;

public class GcmTool {

    public static final GcmTool instance = new GcmTool();

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String KEY_GCM_REG_ID = "KEY_GCM_REG_ID";
    private static final String KEY_GCM_APP_VERSION = "KEY_GCM_APP_VERSION";

    /**
     * Results of background work are written back here on the main thread through Handler posts.
     */
    private State state;

    private GcmTool() { /* singleton */ }

    public void init() {
        if (getRegistrationId() == null) {
            state = State.NOT_REGISTERED;
        } else {
            state = State.REGISTERED;
        }
    }

    /**
     * A stored id counts only if it was saved under the current version code: an id saved by
     * version 12 reads as null once the app is version 13, so init marks it NOT_REGISTERED and a
     * new token is fetched. The MIN_VALUE default makes a missing saved version differ from a
     * normal version code.
     */
    private String getRegistrationId() {
        SharedPreferences prefs = Preferences.getPrefs();
        String registrationId = prefs.getString(KEY_GCM_REG_ID, null);
        if (registrationId == null) {
            return null;
        }
        int registeredVersion = prefs.getInt(KEY_GCM_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getApplicationVersionCode();
        if (registeredVersion != currentVersion) {
            return null;
        }
        return registrationId;
    }

    public void registerIfNeeded(final Context context) {
        if (!AuthUtils.isLoggedIn()) { return; }
        // Only NOT_REGISTERED starts work, so a second call while REGISTERING, REGISTERED or
        // UNREGISTERING returns at once.
        if (state != State.NOT_REGISTERED) { return; }

        Lg.gcm.i("Registering...");
        state = State.REGISTERING;
        new Thread() {
            @Override
            public void run() {
                final boolean success = register(context);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        state = success ? GcmTool.State.REGISTERED : GcmTool.State.NOT_REGISTERED;
                    }
                });
            }
        }.start();
    }
    /**
     * Unlike registerIfNeeded, this checks neither login nor current state and always starts a new
     * registration.
     */
    public void registerNeed(final Context context) {
        state = State.REGISTERING;
        new Thread() {
            @Override
            public void run() {
                final boolean success = register(context);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        state = success ? GcmTool.State.REGISTERED : GcmTool.State.NOT_REGISTERED;
                    }
                });
            }
        }.start();
    }

    /**
     * The id is stored only after the backend call returns without throwing, so a saved id means
     * the backend accepted it; an IOException returns false and the caller resets the state to
     * NOT_REGISTERED.
     */
    private boolean register(Context context) {
        try {
            String registrationId = InstanceID.getInstance(context).getToken(SENDER_ID, "GCM", null);
            sendRegistrationIdToBackend(registrationId);
            saveRegistrationId(registrationId);
            Lg.gcm.i("Successfully registered");
            return true;
        } catch (IOException ex) {
            Lg.gcm.w("Failed to register", ex);
            return false;
        }
    }

    private void sendRegistrationIdToBackend(String regId) throws DataManagerException {
        boolean success = Rpc.call(new RegisterGcmToken(regId));
        if (!success) { throw new DataManagerException("Call to register GCM token returned false"); }
    }

    public void unregisterIfNeeded(final Runnable runAfter) {
        // With nothing registered, the callback still runs, synchronously on the caller's thread.
        if (state != State.REGISTERED) {
            runAfter.run();
            return;
        }

        Lg.gcm.i("Unregistering...");

        state = State.UNREGISTERING;
        new Thread() {
            @Override
            public void run() {
                try {
                    String regId = getRegistrationId();
                    Rpc.call(new UnregisterGcmToken(regId));
                    Lg.gcm.i("Unregistered");
                } catch (DataManagerException ex) {
                    Lg.gcm.w("Failed to unregister", ex);
                    //continue anyway
                }
                // The local id is deleted even when the backend call threw a DataManagerException,
                // so the device still ends NOT_REGISTERED.
                deleteRegistrationId();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        state = GcmTool.State.NOT_REGISTERED;
                        // runAfter runs on the main thread only after the state is reset, so it
                        // can start a new registration.
                        runAfter.run();
                    }
                });
            }
        }.start();
    }

    private void saveRegistrationId(String regId) {
        SharedPreferences.Editor editor = Preferences.getPrefs().edit();
        editor.putString(KEY_GCM_REG_ID, regId);
        editor.putInt(KEY_GCM_APP_VERSION, Utils.getApplicationVersionCode());
        editor.commit();
    }

    private void deleteRegistrationId() {
        SharedPreferences.Editor editor = Preferences.getPrefs().edit();
        editor.remove(KEY_GCM_REG_ID);
        editor.remove(KEY_GCM_APP_VERSION);
        editor.commit();
    }

    private enum State {
        NOT_REGISTERED, REGISTERING, REGISTERED, UNREGISTERING
    }
}
