/*
 * Tracks login state and runs the login and logout sequences for the app account. The user counts
 * as logged in only when an account is saved in App and the AccountManager holds a password for
 * it. Logout runs in stages: push-messaging unregistration first, then the server logout request
 * on a background thread, then the local logout posted back to the main thread.
 */
package cz.pelsatra.android.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.LogoutRequest;
import cz.pelsatra.android.gcm.GcmTool;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.auth.SznUser;

public class AuthUtils {
    public static final String SERVICE_ID = "lide";

    public static boolean isLoggedIn() {
        return accountPresentAndPasswordSet(App.get());
    }

    /**
     * Returns true when it had to start account selection because no usable login exists, and
     * false when already logged in.
     */
    public static boolean showLoginIfNeeded(Activity activity) {
        boolean loggedIn = accountPresentAndPasswordSet(activity);

        if (!loggedIn) {
            SznAuthorizationUtils.selectAccount(activity);
        }

        return !loggedIn;
    }

    private static boolean accountPresentAndPasswordSet(Context context) {
        App app = App.get();
        SznUser account = app.getAccount();
        return account != null && AccountManager.get(app).getPassword(account.getAccount()) != null;
    }

    /**
     * Saves the user as the app account, registers push messaging if needed and invalidates the
     * Backend and configuration caches so that later requests use the new account.
     */
    public static void onLoggedIn(SznUser user, Context context) {
        Lg.auth.i("Logged in");

        App.get().saveAccount(user);

        GcmTool.instance.registerIfNeeded(App.get());
        Backend.invalidate();
        Backend.configurationResource().invalidate();
    }

    /**
     * The network call must not run on the main thread, so it gets its own thread. A failed logout
     * request is ignored, and the local logout still runs on the main looper once the request
     * ends.
     */
    public static void logout() {
        final Runnable logoutImmediatellyRunnable = new Runnable() {
            @Override
            public void run() {
                logoutImmediatelly(App.get());
            }
        };

        final Runnable logoutRequestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Rpc.call(new LogoutRequest());
                } catch (DataManagerException e) { }
                new Handler(Looper.getMainLooper()).post(logoutImmediatellyRunnable);
            }
        };

        GcmTool.instance.unregisterIfNeeded(new Runnable() {
            @Override
            public void run() {
                new Thread(logoutRequestRunnable).start();
            }
        });
    }

    /**
     * Does nothing when not logged in. Otherwise it clears the stored password and the saved
     * account, invalidates Backend and restarts the app.
     */
    public static void logoutImmediatelly(Context context) {
        if (AuthUtils.isLoggedIn()) {
            SznAuthorizationUtils.clearAccountPassword(App.get(), App.get().getAccount());
            App.get().saveAccount(null);

            Backend.invalidate();
            App.get().restart();

            Lg.auth.i("Logged out");
        }
    }

}
