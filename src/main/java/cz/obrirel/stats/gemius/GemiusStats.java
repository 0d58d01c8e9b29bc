/*
 * Sends events to the Gemius plugin by starting its service with an intent. onStart stores the
 * context and the value later sent as the identifier extra. onStop drops the context, after which
 * logEvent does nothing until onStart runs again. The event name and its parameters travel
 * together as one pipe-separated string.
 */
package cz.obrirel.stats.gemius;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gemius.sdk.MobilePlugin;

import cz.obrirel.stats.utils.Data;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GemiusStats {
	public static String IDENTIFIER;
	private static Context sContext;

	public static void onStart(Context context, String serverPrefix) {
		sContext = context;
		IDENTIFIER = serverPrefix;
	}

	public static void onStop() {
		sContext = null;
	}

	public static void logEvent(String event, Data params) {
		if (IDENTIFIER == null || sContext == null)
			return;
		Intent intent = new Intent(sContext, MobilePlugin.class);
		intent.putExtra(MobilePlugin.IDENTIFIER, IDENTIFIER);
		// The server prefix extra is a fixed value here; the value given to onStart travels as the
		// identifier instead.
		intent.putExtra(MobilePlugin.SERVERPREFIX, "scz");
		// Null params send the event alone, as FlurryStats does.
		intent.putExtra(MobilePlugin.EXTRAPARAMS, convertMap(event, params == null ? new Data() : params));
		sContext.startService(intent);
	}

	/**
	 * Builds "EVENT=<event>|key=value|..." in the map's iteration order, skipping entries with
	 * null values and dropping the final '|', e.g. event "open" with {screen=home, x=null} gives
	 * "EVENT=open|screen=home".
	 */
	private static String convertMap(String event, Map<String, ?> origMap) {
		StringBuilder stringBuilder = new StringBuilder();
		Set<? extends Map.Entry<String, ?>> values = origMap.entrySet();
		String tmp;
		Iterator<? extends Map.Entry<String, ?>> iter = values.iterator();
		Map.Entry<String, ?> entry;

		stringBuilder.append("EVENT");
		stringBuilder.append("=");
		stringBuilder.append(event);
		stringBuilder.append("|");

		while (iter.hasNext()) {
			entry = iter.next();
			tmp = null;
			if (null != entry.getValue()) {
				tmp = entry.getValue().toString();
				stringBuilder.append(entry.getKey());
				stringBuilder.append("=");
				stringBuilder.append(tmp);
				stringBuilder.append("|");
			}
			Log.d("GemiusParams", String.format("%s:%s", entry.getKey(), tmp));
		}

		String result = stringBuilder.toString();
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
