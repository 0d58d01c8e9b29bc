/*
 * Provides named loggers whose tags form a dotted hierarchy, such as "lide.auth" under the root
 * "lide". Each method passes its message to android.util.Log only when the shared static level
 * admits that priority. The level is WARN, so only the w and e calls produce output; v, d and i
 * are dropped.
 */
package cz.pelsatra.android.util;

import android.util.Log;

/**
 * Simple class for logging.
 *
 */
public class Lg {
    public static Lg app = new Lg("lide");
    public static Lg auth = new Lg(app, "auth");
    public static Lg gcm = new Lg(app, "gcm");
    public static Lg rpc = new Lg(app, "rpc");
    public static Lg websocket = new Lg(app, "websocket");
    public static Lg camera = new Lg(app, "camera");
    /**
     * Minimum priority that is logged, shared by every instance; the Log priority constants
     * increase from VERBOSE to ERROR.
     */
    private static int LOG_LEVEL = Log.WARN;

    private String tag;

    public Lg(String tag) {
        this.tag = tag;
    }

    /**
     * The tag becomes the parent's tag, a dot and this name.
     */
    public Lg(Lg parent, String tag) {
        this.tag = parent.tag + "." + tag;
    }

    public void v(String msg) {
        if (LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public void v(String msg, Throwable tr) {
        if (LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, msg, tr);
        }
    }

    public void d(String msg) {
        if (LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void d(String msg, Throwable tr) {
        if (LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public void i(String msg) {
        if (LOG_LEVEL <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public void i(String msg, Throwable tr) {
        if (LOG_LEVEL <= Log.INFO) {
            Log.i(tag, msg, tr);
        }
    }

    public void w(String msg) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public void w(String msg, Throwable tr) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(tag, msg, tr);
        }
    }

    public void w(Throwable tr) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(tag, tr);
        }
    }

    public void e(String msg) {
        if (LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public void e(String msg, Throwable tr) {
        if (LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }

}
