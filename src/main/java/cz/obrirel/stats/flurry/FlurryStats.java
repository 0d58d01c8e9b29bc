/*
 * Forwards analytics events to the Flurry agent. onStart must run first: it stores the API key,
 * turns on agent logging, sets the user id from the device type and opens the session. Until then
 * logEvent and logEventEnd return without doing anything. Event parameters are flattened into a
 * string-to-string map before being handed to the agent, and onStop closes the session.
 */
package cz.obrirel.stats.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.utils.Data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FlurryStats {

	private static String sFlurryApiKey;

	public static void onStart(Context context, String apiKey) {
		sFlurryApiKey = apiKey;
		
		try {
			// Class.forName loads and initialises the class on the calling thread; if the class is
			// missing, the stack trace is printed and the session still starts.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setUserId(SznStats.getDeviceType(context));
		FlurryAgent.onStartSession(context, sFlurryApiKey);
	}

	public static void onStop(Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void logEvent(String event, Data params, boolean timed) {
		if (sFlurryApiKey == null)
			return;

		Log.d("Flurry", "event: " + event);
		// Null or empty params use the agent overload without parameters, so no empty map is sent.
		if (params == null || params.isEmpty()) {
			FlurryAgent.logEvent(event, timed);
		} else {
			FlurryAgent.logEvent(event, convertMap(params), timed);
		}
	}

	public static void logEventEnd(String event, Data params) {
		if (sFlurryApiKey == null)
			return;

		Log.d("Flurry", "event: " + event);
		if (params == null || params.isEmpty()) {
			FlurryAgent.endTimedEvent(event);
		} else {
			FlurryAgent.endTimedEvent(event, convertMap(params));
		}
	}

	/**
	 * Each value becomes its toString() text, and a null value stays as a null entry under its
	 * key, e.g. {count=3, tag=null} gives {"count":"3", "tag":null}.
	 */
	private static Map<String, String> convertMap(Map<String, ? extends Object> origMap) {
		Set<? extends Map.Entry<String, ?>> values = origMap.entrySet();
		String tmp;
		HashMap<String, String> newValues = new HashMap<String, String>();
		Iterator<? extends Map.Entry<String, ?>> iter = values.iterator();
		Map.Entry<String, ?> entry;

		while (iter.hasNext()) {
			entry = iter.next();
			tmp = null;
			if (null != entry.getValue()) {
				tmp = entry.getValue().toString();
			}
			newValues.put(entry.getKey(), tmp);
			Log.d("FlurryParams", String.format("%s:%s", entry.getKey(), tmp));
		}

		return newValues;
	}
}
