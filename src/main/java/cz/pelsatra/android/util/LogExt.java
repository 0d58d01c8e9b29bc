package cz.pelsatra.android.util;

import cz.obrirel.lide.BuildConfig;

/**
 * The app's static logger: the level switches and printf-style forms of cz.telsavan.util.Log,
 * plus the forms with a Throwable. isDebug follows BuildConfig.LOG_LEVEL.
 */
public class LogExt extends cz.telsavan.util.Log {

    public static boolean isDebug() {
        return BuildConfig.LOG_LEVEL <= android.util.Log.DEBUG;
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
