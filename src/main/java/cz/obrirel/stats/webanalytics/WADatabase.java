package cz.obrirel.stats.webanalytics;

import android.content.Context;

import cz.telsavan.database.SimpleDatabase;
import cz.obrirel.stats.webanalytics.wifilogger.WifiRecord;

/**
 * Lazily opened shared database holding the request and wifi record tables.
 */
public class WADatabase {

    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "lib_stats_wa_db";

    private static WADatabase instance = null;

    private final SimpleDatabase db;
    private static final Object lock = new Object();

    /**
     * Held around database work so close() cannot close the handle in the middle of it.
     */
    public static final Object DB_CLOSE_LOCK = new Object();

    private WADatabase(Context context) {
        db = new SimpleDatabase(DB_NAME, DB_VERSION);
        db.registerTable(WARequest.class);
        db.registerTable(WifiRecord.class);
        db.openWritable(context);
    }

    public static SimpleDatabase get(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new WADatabase(context);
            }

            return instance.db;
        }
    }

    public static void close() {
        // DB_CLOSE_LOCK comes first, as in every caller that holds it around get().
        synchronized (DB_CLOSE_LOCK) {
            // After close the instance is cleared, so the next get() opens a new handle.
            synchronized (lock) {
                if (instance != null) {
                    instance.db.close();
                    instance = null;
                }
            }
        }
    }
}
