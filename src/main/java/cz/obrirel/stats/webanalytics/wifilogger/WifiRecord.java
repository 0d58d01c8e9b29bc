package cz.obrirel.stats.webanalytics.wifilogger;

import android.content.Context;

import cz.telsavan.database.SimpleDatabase;
import cz.telsavan.database.SimpleTable;
import cz.obrirel.stats.webanalytics.WADatabase;

import java.util.List;

/**
 * Stored wifi scan, a JSON object text, waiting to be sent as a "geo" event.
 */
public class WifiRecord extends SimpleTable {

	@DbColumn(index = 0)
	public String wifiData;

	public String getWifiData() {
		return wifiData;
	}

	public static long getCount(Context context) {
		synchronized (WADatabase.DB_CLOSE_LOCK) {
			return WADatabase.get(context).getRowCount(WifiRecord.class);
		}
	}

	public static List<WifiRecord> list(Context context, int limit) {
		synchronized (WADatabase.DB_CLOSE_LOCK) {
			return WADatabase.get(context).list(WifiRecord.class, null, null, null, String.valueOf(limit));
		}
	}

	public static void delete(Context context, WifiRecord record) {
		synchronized (WADatabase.DB_CLOSE_LOCK) {
			SimpleDatabase database = WADatabase.get(context);
			database.removeFrom(WifiRecord.class, "_id = ?", new String[] {String.valueOf(record.getColumnId())});
		}
	}
}
