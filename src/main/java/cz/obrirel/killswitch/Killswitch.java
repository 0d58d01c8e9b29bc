/*
 * Runs a remote kill-switch check when the stored next-check time has passed and, depending on the
 * reply, shows a blocking dialog or reports a result. init stores the app name, clears stored
 * state after an upgrade, and starts a KillswitchTask, which calls back onResponse or
 * onRequestFail on its worker thread. persistResponseInfo records the next check and info times in
 * Preferences and decides whether KillswitchActivity is launched. The outcome reaches the app's
 * listener, held statically and weakly, through notifyKillswitchResolved, which delivers only the
 * first result.
 */
package cz.obrirel.killswitch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cz.obrirel.killswitch.model.AbstractResponse;
import cz.obrirel.killswitch.model.Action;
import cz.obrirel.killswitch.model.Info;
import cz.obrirel.killswitch.model.Run;

import java.lang.ref.WeakReference;

public class Killswitch implements KillswitchTask.IResonseListener {

    /**
     * Outcome handed to onKillswitchResolved: REQUEST_FAILED when the task fails, INFO_CANCELLED
     * and ACTION_DIE from the dialog's cancel and die buttons, RESPONSE_RUN for a Run reply or a
     * lost context, TTL_NOT_EXPIRED when init skips the check, and SHOW_EVERY_NOT_EXPIRED when an
     * info was shown too recently.
     */
    public enum Result {
        REQUEST_FAILED,
        INFO_CANCELLED,
        RESPONSE_RUN,
        ACTION_DIE,
        TTL_NOT_EXPIRED,
        SHOW_EVERY_NOT_EXPIRED
    }

    private KillswitchTask mKillSwitchTask;

    private WeakReference<Context> mContextRef;

    /**
     * Shared with KillswitchActivity; weak so the listener can be collected, and set to null after
     * the first resolved result.
     */
    static WeakReference<KillswitchListener> sListenerReference;

    /**
     * Read by KillswitchTask when it builds the URL, so it must be set before init to affect that
     * check.
     */
    static boolean sForceTestEnvironment = false;

    private Killswitch(Context context) {
        mContextRef = new WeakReference<>(context);
        mKillSwitchTask = new KillswitchTask(this, mContextRef.get());
    }

    public static void init(Context context, String appName) {
        init(context, appName, null);
    }

    public static void init(Context context, String appName, KillswitchListener listener) {
        // The application context outlives any calling activity, so the task and the later dialog
        // launch don't depend on the caller's lifecycle.
        context = context.getApplicationContext();
        Preferences.setAppName(context, appName);
        // Replaces any listener from an earlier init; with a null listener nothing is notified.
        sListenerReference = new WeakReference<>(listener);
        final boolean online = ConnectionChecker.isNetworkAvailable(context);
        if (!online) {
            ConnectionChecker.registerReceiver(context, appName);
        } else {
            NetworkChangeReceiver.getInstance(appName).trigger();
        }
        // After an upgrade the stored state is cleared. If the version code can't be read it is
        // Integer.MIN_VALUE, which is never greater, so nothing is cleared.
        if (getVersionCode(context) > Preferences.getBuildVersion(context)) {
            Preferences.clearAll(context);
        }
        final long now = System.currentTimeMillis();
        final long nextCheck = Preferences.getNextCheck(context);
        // Checks only once the stored next-check time has passed; otherwise the listener gets
        // TTL_NOT_EXPIRED at once.
        if (now > nextCheck) {
            new Killswitch(context).checkKillSwitch(appName);
        } else {
            notifyKillswitchResolved(Result.TTL_NOT_EXPIRED);
        }
    }

    static void notifyActionClicked(Action action) {
        if (sListenerReference != null && sListenerReference.get() != null) {
            sListenerReference.get().onActionClicked(action);
        }
    }

    /**
     * Delivers only the first result: the reference is then cleared and nulled, so later calls do
     * nothing until the next init. If the listener was already collected, the reference is kept
     * but yields nothing.
     */
    static void notifyKillswitchResolved(Result result) {
        if (sListenerReference != null && sListenerReference.get() != null) {
            sListenerReference.get().onKillswitchResolved(result);
            sListenerReference.clear();
            sListenerReference = null;
        }
    }

    public static void forceTestEnvironment() {
        sForceTestEnvironment = true;
    }

    /**
     * Returns Integer.MIN_VALUE on any failure, including a null context, where getPackageManager
     * throws a NullPointerException that the catch absorbs.
     */
    static int getVersionCode(Context context) {
        int version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            version = Integer.MIN_VALUE;
        }
        return version;
    }

    private void checkKillSwitch(final String appName) {
        mKillSwitchTask.runTask(appName);
    }

    /**
     * Runs on the task's worker thread. The next check becomes now plus the reply's TTL, e.g. a
     * TTL of 3600000 at time T gives T+3600000. An Info is shown only once its next-info time has
     * passed; its JSON is then stored and it is rescheduled by showEvery. Any other reply resets
     * next-info to 0 and is always passed on.
     */
    private boolean persistResponseInfo(AbstractResponse resp) {
        boolean showActivity = false;
        Context context = mContextRef.get();
        final long now = System.currentTimeMillis();
        Preferences.setNextCheck(context, resp.getTtlInMillis() + now);
        Preferences.setBuildVersion(context, getVersionCode(context));
        if (resp instanceof Info) {
            final Info info = (Info) resp;
            final long nextInfo = Preferences.getNextInfo(context);
            final String lastInfo = Preferences.getInfoJson(context);
            if (!info.toJSON().equals(lastInfo)) {
                // a changed info does not reset the show interval
            }
            if (now > nextInfo) {
                showActivity = true;
                Preferences.setNextInfo(context, now + info.getShowEveryInMillis());
                Preferences.setInfoJson(context, info.toJSON());
            } else {
                notifyKillswitchResolved(Result.SHOW_EVERY_NOT_EXPIRED);
            }
        } else {
            Preferences.setNextInfo(context, 0);
            showActivity = true;
        }
        return showActivity;
    }

    @Override
    public void onResponse(AbstractResponse response) {
        final boolean showActivity = persistResponseInfo(response);
        if (showActivity) showDialogActivity(response);
    }

    @Override
    public void onRequestFail() {
        notifyKillswitchResolved(Result.REQUEST_FAILED);
    }

    private void showDialogActivity(AbstractResponse resp) {
        // A Run reply, or a context that is gone, shows nothing and resolves as RESPONSE_RUN.
        if (mContextRef.get() == null || resp instanceof Run) {
            notifyKillswitchResolved(Result.RESPONSE_RUN);
            return;
        }

        final Intent intent = new Intent();
        intent.setClass(mContextRef.get(), KillswitchActivity.class);
        intent.setAction(KillswitchActivity.class.getName());
        // Needed because the launch comes from the application context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // KillswitchActivity reads the reply back with getParcelableExtra under the same key.
        intent.putExtra(KillswitchActivity.KEY_RESPONSE, resp);
        mContextRef.get().startActivity(intent);
    }
}
