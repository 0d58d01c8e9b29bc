/*
 * Holds the keys used in shared preferences and exposes the single private preferences file of the
 * app. The file is opened when the class is first loaded, through App.get(), so the App instance
 * must exist before any caller touches this class.
 */
package cz.pelsatra.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.pelsatra.android.App;

/**
 * Util class for shared preferences.
 *
 */
public class Preferences {

    public static final String KEY_GCM_REG_ID = "KEY_GCM_REG_ID";
    public static final String KEY_GCM_APP_VERSION = "KEY_GCM_APP_VERSION";
    public static final String KEY_NEW_MESSAGES = "KEY_NEW_MESSAGES";
    public static final String KEY_PROFILES_PROVIDER = "APP_PROFILES_PROVIDER";
    public static final String KEY_PROFILES_PROVIDER_EXPIRATION = "APP_PROFILES_PROVIDER_EXPIRATION";

    private static final SharedPreferences SHARED_PREFS = App.get().getSharedPreferences("LideApplication", Context.MODE_PRIVATE);

    public static SharedPreferences getPrefs() {
        return SHARED_PREFS;
    }

}
