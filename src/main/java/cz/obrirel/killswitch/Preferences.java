/*
 * Holds this library's persisted values (the next check and next info timestamps, a build version
 * code and a cached info JSON string) in one SharedPreferences file. That file is reached through
 * a lazily created singleton. Every static accessor goes through getInstance, so the Context
 * passed on the first call is the one used to open the file.
 */
package cz.obrirel.killswitch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences that store all library data
 */
class Preferences {

	private static final String PREFS_NAME = "cz.obrirel.lib_killswitch.";

	private static final String NEXT_CHECK = "next_check";
	private static final String BUILD_VERSION = "build_version";
	private static final String NEXT_INFO = "next_info";
	private static final String INFO_JSON = "info_json";

	private SharedPreferences mPrefs;
	private String mAppName = "";
	private static Preferences sInstance;

	private Preferences(Context context) {
		// The file name is PREFS_NAME followed by mAppName as it stands at construction, when the
		// field still holds its initial empty value.
		mPrefs = context.getSharedPreferences(PREFS_NAME + mAppName, Context.MODE_PRIVATE);
	}

	static void setAppName(Context c, String appName) {
		getInstance(c).mAppName = appName;
	}

	private static Preferences getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Preferences(context);
		}

		return sInstance;
	}

	static void setNextCheck(Context c, long timestamp) {
		getInstance(c).mPrefs.edit().putLong(NEXT_CHECK, timestamp).apply();
	}

	static long getNextCheck(Context c) {
		// Returns 0 when nothing has been stored, including after clearAll.
		return getInstance(c).mPrefs.getLong(NEXT_CHECK, 0);
	}

	static void setBuildVersion(Context c, int versionCode) {
		getInstance(c).mPrefs.edit().putInt(BUILD_VERSION, versionCode).apply();
	}

	/**
	 * The stored int is widened to long on return, and is 0 when absent.
	 */
	static long getBuildVersion(Context c) {
		return getInstance(c).mPrefs.getInt(BUILD_VERSION, 0);
	}

	static void setNextInfo(Context c, long timestamp) {
		getInstance(c).mPrefs.edit().putLong(NEXT_INFO, timestamp).apply();
	}

	static long getNextInfo(Context c) {
		return getInstance(c).mPrefs.getLong(NEXT_INFO, 0);
	}

	static void setInfoJson(Context c, String json) {
		getInstance(c).mPrefs.edit().putString(INFO_JSON, json).apply();
	}

	static String getInfoJson(Context c) {
		return getInstance(c).mPrefs.getString(INFO_JSON, null);
	}

	static void clearAll(Context c) {
		getInstance(c).mPrefs.edit().clear().apply();
	}
}
