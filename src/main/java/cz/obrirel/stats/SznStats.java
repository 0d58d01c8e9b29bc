/*
 * Forwards activity lifecycle calls and tracked events to the FlurryStats, WAStats and GemiusStats
 * back ends, and adds device, package and account helpers. onStart creates the single instance,
 * which holds two timers, and a boolean in the private preferences file marks whether a session is
 * open. onResume opens a session when the flag is false. onPause schedules RemindTask to clear the
 * flag after 3000 ms, and onStop schedules StopStatsTask to end the session after 3000 ms if the
 * flag is still false. A resume within that delay cancels the pending task, so moving between
 * activities keeps one session.
 */
package cz.obrirel.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;

import cz.telsavan.util.Log;
import cz.obrirel.stats.flurry.FlurryStats;
import cz.obrirel.stats.gemius.GemiusStats;
import cz.obrirel.stats.utils.Connectivity;
import cz.obrirel.stats.utils.CryptoUtils;
import cz.obrirel.stats.utils.Data;
import cz.obrirel.stats.webanalytics.LoadGsidListener;
import cz.obrirel.stats.webanalytics.WAConfig;
import cz.obrirel.stats.webanalytics.WARequest;
import cz.obrirel.stats.webanalytics.WAStats;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sdílený modul pro sledování statistik.
 */
public class SznStats {

    public static final String LOGTAG = "AppStats";

    /**
     * Values returned by getDeviceType (phone, tablet_7, tablet_10, tv) and by getDeviceTypeBasic
     * (phone, tablet, tv).
     */
    public final static String DEVICE_PHONE = "phone";
    public final static String DEVICE_TABLET_7 = "tablet_7";
    public final static String DEVICE_TABLET_10 = "tablet_10";
    public final static String DEVICE_TABLET = "tablet";
    public final static String DEVICE_TV = "tv";

    public final static String PLATFORM = "android";

    /**
     * Keys of the Data built in logStartSession; KEY_REFERRER is also the preference key read by
     * getInstallReferrer.
     */
    public static final String KEY_DISPLAY_RESOLUTION = "screen";
    public static final String KEY_FIRST_INSTALL = "first_install";
    public static final String KEY_REFERRER = "install_referrer";
    public static final String KEY_PARTNER_ID = "partner_id";

    /**
     * Event names for Flurry and Gemius: impressions get the view name appended to impress_, and
     * errors are sent as error with the stack trace under stack_trace.
     */
    private static final String EVENT_PREINSTALLED_APP_START = "preinstalledAppStart";
    private static final String EVENT_IMPRESS_PREFIX = "impress_";
    private static final String EVENT_ERROR = "error";
    private static final String EVENT_DATA_STACK_TRACE = "stack_trace";

    /**
     * Name of the private preferences file and the key of the session-open flag inside it; the
     * flag outlives the process, which is why the constructor resets it.
     */
    private static final String PREFERENCE_SZN_STATS = "SznStatsPrefs";
    private static final String PREFERENCE_SESSION_STARTED = "SznStatsSessionToken";

    /**
     * Pending end-of-session and stop timers; each is cancelled before it is replaced, so at most
     * one task of each kind is pending.
     */
    private Timer mEndSessionTimer;
    private Timer mStopStatsTimer;
    /**
     * Static lock shared by both timer tasks, so reading the flag and acting on it in one task
     * cannot interleave with the other task.
     */
    private static final Object mTimerlock = new Object();

    /**
     * Cached results of getDeviceType and getDeviceTypeBasic, computed once per process from the
     * first context passed in.
     */
    private static String sDeviceType;
    private static String sDeviceTypeBasic;
    /**
     * Holds the timers; created lazily by onStart and only assigned there.
     */
    private static SznStats sMyself;

    /**
     * Hashed account id, read and written only through the synchronized accessors.
     */
    private static String sSznAccount;

    /**
     * Runs once per process, on the first onStart. Writing false makes sure a flag left true by an
     * earlier process does not suppress the next session start in onResume; commit stores it
     * synchronously.
     */
    private SznStats(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREFERENCE_SESSION_STARTED, false).commit();
    }

    /**
     * Zahájí inicializaci statistického sledování.
     * Mělo by být vždy voláno pro nejzanořenější activity ve statickém metodě onStart().
     *
     * @param context odkaz activity
     * @param flurryApiKey klíč pro flurry service
     */
    public static void onStart(Context context, String flurryApiKey) {
        // Delegates with no Web Analytics config, so WAStats.onStart is skipped.
        onStart(context, flurryApiKey, null);
    }

    /**
     * Zahájí inicializaci statistického sledování.
     * Mělo by být vždy voláno pro nejzanořenější activity ve statickém metodě onStart().
     *
     * @param context odkaz activity
     * @param webConfig konfigurační objekt pro Web Analytics
     */
    public static void onStart(Context context, String flurryApiKey, WAConfig webConfig) {
        // Delegates with a null Gemius id, which is still passed to GemiusStats.onStart.
        onStart(context, flurryApiKey, webConfig, null);
    }

    /**
     * Zahájí inicializaci statistického sledování.
     * Mělo by být vždy voláno pro nejzanořenější activity ve statickém metodě onStart().
     *
     * @param context odkaz activity
     * @param flurryApiKey klíč pro flurry service
     * @param webConfig konfigurační objekt pro Web Analytics
     * @param gemiusId Gemius id
     */
    public static void onStart(Context context, String flurryApiKey, WAConfig webConfig, String gemiusId) {
        // The application context is passed to every back end, to the timer tasks and to the
        // connectivity instance, so none of them keep the calling activity.
        Context appCtx = context.getApplicationContext();
        // Flurry and Web Analytics start only when configured, but Gemius always starts, even with
        // a null id.
        if (flurryApiKey != null) {
            FlurryStats.onStart(appCtx, flurryApiKey);
        }
        if (webConfig != null) {
            WAStats.onStart(appCtx, webConfig);
        }
        GemiusStats.onStart(appCtx, gemiusId);
        if (sMyself == null) {
            sMyself = new SznStats(appCtx);
        }
        // Cancels a stop scheduled by an earlier onStop, so returning within 3000 ms keeps the
        // back ends running and does not end the session.
        if (sMyself.mStopStatsTimer != null) {
            sMyself.mStopStatsTimer.cancel();
            sMyself.mStopStatsTimer = null;
        }
        // Logged on every onStart of a system or updated system app, through logEvent to all three
        // back ends.
        if (isAppPreInstalled(appCtx)) {
            logPreinstalledAppStart();
        }

        //start connectivity listener
        getConnectivityInstance(appCtx).onStart(appCtx);
    }

    /**
     * Ukončí zpracování statistického sledování.
     * Mělo by být vždy voláno pro nejzanořenější activity ve statickém metodě onStop().
     *
     * @param context odkaz activity
     */
    public static void onStop(Context context) {
        Context appCtx = context.getApplicationContext();
        FlurryStats.onStop(appCtx);
        GemiusStats.onStop();

        // Defers the stop. onStop follows onPause, so this task normally runs after RemindTask has
        // cleared the flag, and it ends the session only if no onResume set the flag back to true.
        if (sMyself != null) {
            if (sMyself.mStopStatsTimer != null) {
                sMyself.mStopStatsTimer.cancel();
            }
            sMyself.mStopStatsTimer = new Timer();
            sMyself.mStopStatsTimer.schedule(sMyself.new StopStatsTask(appCtx), 3000);
        }

        //stop connectivity listener
        getConnectivityInstance(appCtx).onStop(appCtx);
    }

    /**
     * Called only from StopStatsTask: logs the session end to WAStats and then stops it. Flurry
     * and Gemius were already stopped in onStop.
     */
    private static void stop(Context context) {
        logEndSession();
        WAStats.onStop(context);
    }

    /**
     * Zahájí novou session pro statistické sledování.
     * Mělo by být vždy voláno ve statickém metodě onResume().
     *
     * @param context odkaz activity
     */
    public static void onResume(Context context) {
        Context appCtx = context.getApplicationContext();
        FlurryStats.onResume(appCtx);
        WAStats.onResume(appCtx);
        SharedPreferences prefs = getSharedPreferences(appCtx);
        // Defaults to false when the key is missing, so the first resume after install opens a
        // session.
        boolean sessionStarted = prefs.getBoolean(PREFERENCE_SESSION_STARTED, false);
        // A session opens only when the flag is false, which happens after the constructor resets
        // it or after RemindTask clears it 3000 ms after a pause; apply writes the true value to
        // disk asynchronously.
        if (!sessionStarted) {
            logStartSession(appCtx);
            Log.d("SznStats", "session started = true");
            prefs.edit().putBoolean(PREFERENCE_SESSION_STARTED, true).apply();
        }
        // Cancels the RemindTask scheduled by onPause, so a pause followed by a resume within 3000
        // ms leaves the flag true and logs no new session. The singleton is used here without a
        // null check, so onStart must have run first.
        if (sMyself.mEndSessionTimer != null) {
            sMyself.mEndSessionTimer.cancel();
            sMyself.mEndSessionTimer = null;
            Log.d("SznStats", "session timer cancelled");
        }
    }

    /**
     * Zapsaní záznamu do logu pro activity při paušování aplikace.
     * Mělo by být vždy voláno ve statickém metodě onPause().
     *
     * @param context odkaz activity
     */
    public static void onPause(Context context) {
        Context appCtx = context.getApplicationContext();
        FlurryStats.onPause(appCtx);
        WAStats.onPause(appCtx);
        if (sMyself != null) {
            if (sMyself.mEndSessionTimer != null) {
                sMyself.mEndSessionTimer.cancel();
            }
            // A fresh Timer is created because a cancelled java.util.Timer cannot schedule again;
            // after 3000 ms RemindTask clears the session flag.
            sMyself.mEndSessionTimer = new Timer();
            sMyself.mEndSessionTimer.schedule(sMyself.new RemindTask(appCtx), 3000);
            Log.d("SznStats", "session timer started");
        }
    }

    /**
     * Builds the session-start payload. The screen is sent as width x height in pixels (for
     * example 1080x1920), and first install time, referrer and partner are added only when each is
     * available.
     */
    private static void logStartSession(Context context) {
        Data data = new Data();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        data.put(KEY_DISPLAY_RESOLUTION, dm.widthPixels + "x" + dm.heightPixels);
        long firstInstall = getAppFirstInstallTime(context);
        // getAppFirstInstallTime returns -1 when the package lookup fails, and the key is then
        // left out.
        if (firstInstall > -1) {
            data.put(KEY_FIRST_INSTALL, WARequest.formatTimestamp(firstInstall));
        }
        String referrer = getInstallReferrer(context);
        // getInstallReferrer returns an empty string when nothing is stored, so the key is left
        // out.
        if (!TextUtils.isEmpty(referrer)) {
            data.put(KEY_REFERRER, referrer);
        }
        int partnerId = WAStats.getPartner(context);
        // WAStats.getPartner returning -1 is treated as no partner.
        if (partnerId != -1) {
            data.put(KEY_PARTNER_ID, String.valueOf(partnerId));
        }
        WAStats.logStartSession(data);
    }

    /**
     * Sends the end-of-session record with no extra data.
     */
    private static void logEndSession() {
        WAStats.logEndSession(null);
    }

    /**
     * Zapsaní záznamu do logu pro indidividuální události bez nutnosti měření doby jejich trvání.
     *
     * @param event odkaz na data události
     */
    public static void logEvent(SznBaseEvent event) {
        // Plain events go to all three back ends, with Flurry untimed.
        logEventFlurry(event, false);
        logEventWA(event);
        logEventGemius(event);
    }

    /**
     * Zapsaní záznamu do logu pro indidividuální události, u kterých je nutné změřít dobu jejich zobrazení.
     *
     * @param event odkaz na data události
     */
    public static void logEventStart(SznBaseEvent event) {
        // Only Flurry treats this as the start of a timed event; WAStats and GemiusStats get the
        // same calls as for a plain event.
        logEventFlurry(event, true);
        logEventWA(event);
        logEventGemius(event);
    }

    /**
     * Zapsaní záznamu do logu pro indidividuální události, u kterých je nutné změřít dobu jejich zobrazení.
     *
     * @param event odkaz na data události
     */
    public static void logEventEnd(SznBaseEvent event) {
        // Flurry gets the end of the timed event, while WAStats and GemiusStats log the event
        // again as an ordinary record.
        logEventEndFlurry(event);
        logEventWA(event);
        logEventGemius(event);
    }

    /**
     * Maps the event type to a Flurry name: ActionImpress becomes impress_ plus its view,
     * ActionEvent uses its action, and ActionError becomes error with a non-empty stack trace
     * added as the stack_trace param. The checks run in this order, and any other subtype is
     * ignored.
     */
    public static void logEventFlurry(SznBaseEvent event, boolean timed) {
        if (event instanceof ActionImpress) {
            ActionImpress impress = (ActionImpress) event;
            String eventName = EVENT_IMPRESS_PREFIX + impress.getView();
            FlurryStats.logEvent(eventName, impress.getParams(), timed);
        } else if (event instanceof ActionEvent) {
            ActionEvent aevent = (ActionEvent) event;
            FlurryStats.logEvent(aevent.getAction(), aevent.getParams(), timed);
        } else if (event instanceof ActionError) {
            ActionError aerror = (ActionError) event;
            if (!TextUtils.isEmpty(aerror.getStackTrace())) {
                aerror.addParam(EVENT_DATA_STACK_TRACE, aerror.getStackTrace());
            }
            FlurryStats.logEvent(EVENT_ERROR, aerror.getParams(), timed);
        }
    }

    /**
     * Uses the same name mapping as logEventFlurry, so the end call carries the name used at the
     * start, such as impress_ plus the same view.
     */
    public static void logEventEndFlurry(SznBaseEvent event) {
        if (event instanceof ActionImpress) {
            ActionImpress impress = (ActionImpress) event;
            String eventName = EVENT_IMPRESS_PREFIX + impress.getView();
            FlurryStats.logEventEnd(eventName, impress.getParams());
        } else if (event instanceof ActionEvent) {
            ActionEvent aevent = (ActionEvent) event;
            FlurryStats.logEventEnd(aevent.getAction(), aevent.getParams());
        } else if (event instanceof ActionError) {
            ActionError aerror = (ActionError) event;
            if (!TextUtils.isEmpty(aerror.getStackTrace())) {
                aerror.addParam(EVENT_DATA_STACK_TRACE, aerror.getStackTrace());
            }
            FlurryStats.logEventEnd(EVENT_ERROR, aerror.getParams());
        }
    }

    /**
     * FlurryAgent.setReportLocation is called only on API level 10 (GINGERBREAD_MR1) and later; on
     * older versions the setting is skipped.
     */
    public static void setFlurryReportLocation(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            FlurryAgent.setReportLocation(enabled);
        }
    }

    /**
     * Sends each type to its matching WAStats method; any other event subtype is not logged.
     */
    public static void logEventWA(SznBaseEvent event) {
        if (event instanceof ActionImpress) {
            WAStats.logImpress((ActionImpress) event);
        } else if (event instanceof ActionEvent) {
            WAStats.logEvent((ActionEvent) event);
        } else if (event instanceof ActionError) {
            WAStats.logError((ActionError) event);
        }
    }

    /**
     * Same name mapping as for Flurry, but with no timing.
     */
    public static void logEventGemius(SznBaseEvent event) {
        if (event instanceof ActionImpress) {
            ActionImpress impress = (ActionImpress) event;
            String eventName = EVENT_IMPRESS_PREFIX + impress.getView();
            GemiusStats.logEvent(eventName, impress.getParams());
        } else if (event instanceof ActionEvent) {
            ActionEvent aevent = (ActionEvent) event;
            GemiusStats.logEvent(aevent.getAction(), aevent.getParams());
        } else if (event instanceof ActionError) {
            ActionError aerror = (ActionError) event;
            if (!TextUtils.isEmpty(aerror.getStackTrace())) {
                aerror.addParam(EVENT_DATA_STACK_TRACE, aerror.getStackTrace());
            }
            GemiusStats.logEvent(EVENT_ERROR, aerror.getParams());
        }
    }

    /**
     * Rebuilds the current local time at minute precision, dropping seconds and milliseconds; for
     * example 10:15:42.310 becomes 10:15:00.000.
     */
    public static GregorianCalendar getActualDate() {
        Calendar c = Calendar.getInstance();
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

     /**
     * Returns the currently installed appVersion of the package
     * @param context
     * @return versionName of the package
     */
    public static String getAppVersion(Context context) {
        // Fallback returned when the app's own package cannot be looked up.
        String version = "-1.-1.-1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            // should never happen!
        }
        return version;
    }

     /**
     * Returns the package name
     * @param context
     * @return Package name
     */
    public static String getAppPackagename(Context context) {
        return context.getPackageName();
    }

     /**
     * Returns the time when the application was first installed in milliseconds
     * @param context
     * @return first install in milliseconds
     */
    public static long getAppFirstInstallTime(Context context) {
        // -1 marks a failed lookup, which logStartSession uses to leave out the first install key.
        long timeInMillis = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            timeInMillis = packageInfo.firstInstallTime;
        } catch(PackageManager.NameNotFoundException e) {
            // should never happen!
        }
        return timeInMillis;
    }

     /**
     * Returns the time when the application was updated last in milliseconds
     * @param context
     * @return last update time in milleseconds
     */
    public static long getAppLastUpdateTime(Context context) {
        // -1 marks a failed lookup.
        long timeInMillis = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            timeInMillis = packageInfo.lastUpdateTime;
        } catch(PackageManager.NameNotFoundException e) {
            // should never happen!
        }
        return timeInMillis;
    }

    /**
     * Reads install_referrer from the same stats preferences file, returning an empty string when
     * nothing was stored.
     */
    public static String getInstallReferrer(Context ctx) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        String referrer = prefs.getString(KEY_REFERRER, "");
        return referrer;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or the fixed text unknownDeviceId when that is null
     * or empty.
     */
    public static String getDeviceId(Context ctx) {
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "unknownDeviceId";
        }
        return deviceId;
    }

    public static String getOsVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    /**
     * Joins brand and model with an underscore; any spaces inside them are kept.
     */
    public static String getDeviceModel() {
        return Build.BRAND + '_' + Build.MODEL;
    }

    /**
     * Classifies the device once and caches the result for the process: television UI mode comes
     * first, otherwise screen size decides. Later configuration changes do not recompute it.
     */
    public static String getDeviceType(Context ctx) {
        if (sDeviceType == null) {
            Resources res = ctx.getResources();
            int uiMode = res.getConfiguration().uiMode;
            if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
                sDeviceType = DEVICE_TV;
            } else {
                DisplayMetrics metrics = res.getDisplayMetrics();
                // Pixels divided by density give dp. A smaller side above 500 counts as a tablet;
                // for example 1080x1920 px at density 3.0 is 360x640 dp, so a phone.
                float widthDpi = metrics.widthPixels / metrics.density;
                float heightDpi = metrics.heightPixels / metrics.density;
                float smallestWidth = Math.min(widthDpi, heightDpi);
                if (smallestWidth > 500) {
                    // Physical size uses the real dpi of each axis. For example 1600x2560 px at
                    // 320 dpi both ways is 5 x 8 in, a diagonal of about 9.43, so tablet_10; a
                    // diagonal under 9 gives tablet_7.
                    float xdpi = metrics.xdpi;
                    float ydpi = metrics.ydpi;
                    float width = metrics.widthPixels / xdpi;
                    float height = metrics.heightPixels / ydpi;
                    double screenInches = Math.sqrt(width * width + height * height);
                    if (screenInches >= 9) {
                        sDeviceType = DEVICE_TABLET_10;
                    } else {
                        sDeviceType = DEVICE_TABLET_7;
                    }
                } else {
                    sDeviceType = DEVICE_PHONE;
                }
            }
        }
        return sDeviceType;
    }

    /**
     * Same TV and 500 dp test as getDeviceType, but without the diagonal split, so any tablet size
     * yields tablet; cached in its own field.
     */
    public static String getDeviceTypeBasic(Context ctx) {
        if (sDeviceTypeBasic == null) {
            Resources res = ctx.getResources();
            int uiMode = res.getConfiguration().uiMode;
            if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
                sDeviceTypeBasic = DEVICE_TV;
            } else {
                DisplayMetrics metrics = res.getDisplayMetrics();
                float widthDpi = metrics.widthPixels / metrics.density;
                float heightDpi = metrics.heightPixels / metrics.density;
                float smallestWidth = Math.min(widthDpi, heightDpi);
                if (smallestWidth > 500) {
                    sDeviceTypeBasic = DEVICE_TABLET;
                } else {
                    sDeviceTypeBasic = DEVICE_PHONE;
                }
            }
        }
        return sDeviceTypeBasic;
    }

    /**
     * The app counts as preinstalled when its flags mark it as a system app or an updated system
     * app; a failed lookup yields false.
     */
    public static boolean isAppPreInstalled(Context ctx) {
        boolean preInstalled = false;

        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            preInstalled = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            if (!preInstalled) {
                ctx.getPackageManager().getInstallerPackageName(packageInfo.packageName);
            }
        } catch(PackageManager.NameNotFoundException e) {
            // should never happen!
        }

        return preInstalled;
    }

    /**
     * Pass-through to WAStats with a null listener.
     */
    public static void loadGsid() {
        WAStats.loadGsid(null);
    }

    public static void loadGsid(LoadGsidListener listener) {
        WAStats.loadGsid(listener);
    }

    public static void loadGsidBlocking() {
        WAStats.loadGsidBlocking();
    }

    public static String getGsid() {
        return WAStats.getGsid();
    }

    public static void setGsid(String gsid) {
        WAStats.setGsid(gsid);
    }

    /**
     * Ruční aktualizace GSID.
     */
    public static void updateGsid(String gsid) {
        WAStats.updateGsid(gsid);
    }

    /**
     * Stored through WAStats; logStartSession later reads it back with WAStats.getPartner.
     */
    public static void setPartner(Context context, int partner) {
        WAStats.setPartner(context, partner);
    }

    /**
     * Runs on the timer thread 3000 ms after onPause unless onResume cancelled it. It clears the
     * session flag, so the next onResume opens a new session and a pending StopStatsTask may stop
     * the stats.
     */
    private class RemindTask extends TimerTask {
        private Context context;

        public RemindTask(Context context) {
            this.context = context;
        }

        @SuppressLint("CommitPrefEdits")
        public void run() {
            synchronized (mTimerlock) {
                SharedPreferences prefs = getSharedPreferences(context);
                boolean sessionStarted = prefs.getBoolean(PREFERENCE_SESSION_STARTED, false);
                if (sMyself != null && sessionStarted) {
                    Log.d("SznStats", "session started = false");
                    // commit stores false before the lock is released, so StopStatsTask reading
                    // under the same lock sees the cleared flag.
                    prefs.edit().putBoolean(PREFERENCE_SESSION_STARTED, false).commit();
                }
                // Cancelling the owning timer after this one-shot task ends the timer's background
                // thread.
                if (SznStats.this.mEndSessionTimer != null) {
                    SznStats.this.mEndSessionTimer.cancel();
                }
            }
        }
    }

    /**
     * Runs 3000 ms after onStop unless onStart cancelled it. It stops the stats only while the
     * session flag is false, meaning no onResume reopened the session in the meantime.
     */
    private class StopStatsTask extends TimerTask {
        private Context context;

        public StopStatsTask(Context context) {
            this.context = context;
        }

        public void run() {
            synchronized (mTimerlock) {
                boolean sessionStarted = getSharedPreferences(context).getBoolean(PREFERENCE_SESSION_STARTED, false);
                if (sMyself != null && !sessionStarted) {
                    stop(context);
                }
                if (SznStats.this.mStopStatsTimer != null) {
                    SznStats.this.mStopStatsTimer.cancel();
                }
            }
        }
    }

    /**
     * Nastaví identifikátor účtu.
     *
     * @param accountId identifikátor účtu, který bude zahashován (nebo {@code null} pro vymazání předchozí hodnoty)
     */
    public static synchronized void setSznAccount(String accountId) {
        // Only the hash from CryptoUtils.strToSHA1 is stored, and null clears the value.
        sSznAccount = (accountId == null) ? null : CryptoUtils.strToSHA1(accountId);
    }

    /**
     * Vrátí SHA-1 hash identifikátoru nastaveného účtu (viz {@link #setSznAccount(String)}) nebo {@code null}, pokud byl účet
     * vymazán či není nastaven.
     *
     * @return hashovaný identifikátor účtu nebo {@code null}
     */
    public static synchronized String getSznAccount() {
        return sSznAccount;
    }

    /**
     * Shared connectivity listener, created lazily from the first context passed in and then
     * reused; onStart and onStop start and stop it.
     */
    private static Connectivity sConnectivityInstance = null;

    public static Connectivity getConnectivityInstance(Context context) {
        if (sConnectivityInstance == null) {
            sConnectivityInstance = new Connectivity(context, false);
        }

        return sConnectivityInstance;
    }

    /**
     * Builds the preinstalledAppStart event from build fields. Spaces in manufacturer and model
     * become underscores, so a two-word model is sent as the two words joined by an underscore.
     */
    private static void logPreinstalledAppStart() {
        ActionEvent event = SznEvent.createEvent(EVENT_PREINSTALLED_APP_START)
                .addParam("manufacturer", Build.MANUFACTURER.replace(" ", "_"))
                .addParam("model", Build.MODEL.replace(" ", "_"))
                .addParam("product", Build.PRODUCT)
                .addParam("brand", Build.BRAND);
        logEvent(event);
    }

    /**
     * Package-private accessor for the private preferences file that holds the session flag and
     * the referrer, so every reader uses the same file name.
     */
    static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCE_SZN_STATS, Context.MODE_PRIVATE);
    }

}
