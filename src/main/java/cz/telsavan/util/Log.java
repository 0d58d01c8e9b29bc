/*
 * Facade over android.util.Log with one global on/off switch per level, all enabled until
 * setLevels changes them. Varargs overloads build the message with String.format only when their
 * level is on, while wtf ignores the switches. isDebuggable reads the FLAG_DEBUGGABLE bit of the
 * application info, and showDebugToast uses it to show toasts only in debuggable builds.
 */
package cz.telsavan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

public class Log {
    /**
     * Static, so setLevels affects every caller in the process.
     */
    private static boolean sVerbose = true;
    private static boolean sDebug = true;
    private static boolean sInfo = true;
    private static boolean sWarning = true;
    private static boolean sError = true;

    public static void setLevels(boolean verbose, boolean debug, boolean info, boolean warning,
            boolean error) {

        sVerbose = verbose;
        sDebug = debug;
        sInfo = info;
        sWarning = warning;
        sError = error;
    }

    /*
     * Level VERBOSE
     */

    public static void v(String tag, String msg, Object... params) {
        if (sVerbose) {
            // Formatting happens inside the check, so a disabled level skips the String.format
            // cost.
            final String message = String.format(msg, params);
            android.util.Log.v(tag, message);
        }
    }

    /*
     * Level DEBUG
     */

    public static void d(String tag, String msg, Object... params) {
        if (sDebug) {
            final String message = String.format(msg, params);
            android.util.Log.d(tag, message);
        }
    }

    /**
     * A call with only a tag and message resolves to this overload instead of the varargs one, so
     * the text is logged as-is and a '%' in it is not parsed as a format specifier.
     */
    public static void d(String tag, String msg) {
        if (sDebug) {
            android.util.Log.d(tag, msg);
        }
    }

    /*
     * Level INFO
     */

    public static void i(String tag, String msg, Object... params) {
        if (sInfo) {
            final String message = String.format(msg, params);
            android.util.Log.i(tag, message);
        }
    }

    public static void i(String tag, String msg) {
        if (sInfo) {
            android.util.Log.i(tag, msg);
        }
    }

    /*
     * Level WARNING
     */

    public static void w(String tag, String msg, Object... params) {
        if (sWarning) {
            final String message = String.format(msg, params);
            android.util.Log.w(tag, message);
        }
    }

    public static void w(String tag, String msg) {
        if (sWarning) {
            android.util.Log.w(tag, msg);
        }
    }

    /*
     * Level ERROR
     */

    public static void e(String tag, String msg, Object... params) {
        if (sError) {
            final String message = String.format(msg, params);
            android.util.Log.e(tag, message);
        }
    }

    public static void e(String tag, String msg) {
        if (sError) {
            android.util.Log.e(tag, msg);
        }
    }

    /*
     * Level TERRIBLE FAILURE
     */

    public static void wtf(String tag, String msg, Object... params) {
        // Always print the WTF message...
        final String message = String.format(msg, params);
        // Logged whatever setLevels was given.
        android.util.Log.wtf(tag, message);
    }

    /**
     * @return true if the application is built as debuggable.
     */
    public static boolean isDebuggable(Context context) {
        // Nonzero when the FLAG_DEBUGGABLE bit is set in the application's flags.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Show Toast with message if the application is built as debuggable.
     */
    public static void showDebugToast(Context context, String message) {
        if (isDebuggable(context)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
