/*
 * Builds analytics request records and keeps them in a local database queue. Each record is two
 * JSON strings: a header describing the app, device and install, and an action describing what was
 * logged. Each create* factory pairs createHeader with one action builder. Every action starts
 * from createBaseAction and adds connection info to its data object. Only the impress builder asks
 * WAImpressParams for new params; the others reuse the current ones, and end session clears them
 * afterwards. The database methods take the class lock first and then WADatabase.DB_CLOSE_LOCK,
 * always in that order.
 */
package cz.obrirel.stats.webanalytics;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import cz.telsavan.database.SimpleDatabase;
import cz.telsavan.database.SimpleTable;
import cz.obrirel.stats.ActionError;
import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.ActionImpress;
import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.utils.Connectivity;
import cz.obrirel.stats.utils.Data;
import cz.obrirel.stats.utils.RandomGenerator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class WARequest extends SimpleTable {
	private static final String ACTION_START_SESSION = "start_session";
	private static final String ACTION_END_SESSION = "end_session";
	private static final String ACTION_IMPRESS = "impress";
	private static final String ACTION_EVENT = "event";
	private static final String ACTION_ERROR = "error";
	private static final String ACTION_CONNECTION_CHANGE = "eConnectionChange";
	
	/**
	 * Sent as the header's "version" field of every request.
	 */
	private static final String WA_VERSION = "1.0";
	
	/**
	 * Stored column 0 holds the serialized header JSON and column 1 holds the serialized action
	 * JSON.
	 */
	@DbColumn(index = 0)
	public String header;
	
	@DbColumn(index = 1)
	public String action;
	
	public WARequest() {
	}
	
	/**
	 * Keeps only the toString() text of both objects, so changing the JSONObjects later does not
	 * alter the record.
	 */
	WARequest(JSONObject header, JSONObject action) {
		this.header = header.toString();
		this.action = action.toString();
	}
	
	//
	// Creation 
	//
	
	static WARequest createStartSession(Context context, WAConfig config, Data data) {
		// Any exception while building either part is logged and turned into a null return, so
		// callers get null rather than an exception; the other factories follow the same pattern.
		WARequest request = null;
		try {
			JSONObject header = createHeader(context, config);
			JSONObject action = createStartSessionAction(context, config, WAData.convertData(data));
			request = new WARequest(header, action);
		} catch (Exception e) {
			Log.e("WARequest", "createStartSession failed", e);
		}
		return request;
	}
	
	static WARequest createEndSession(Context context, WAConfig config, Data data) {
		// A null Data is replaced with an empty one, so convertData always gets an object here.
		if (data == null) {
			data = new Data();
		}
		WARequest request = null;
		try {
			JSONObject header = createHeader(context, config);
			JSONObject action = createEndSessionAction(context, config, WAData.convertData(data));
			request = new WARequest(header, action);
		} catch (Exception e) {
			Log.e("WARequest", "createEndSession failed", e);
		}
		return request;
	}
	
	static WARequest createImpress(Context context, WAConfig config, ActionImpress impressAction) {
		WARequest request = null;
		try {
			JSONObject header = createHeader(context, config);
			JSONObject action = createImpressAction(context, config, impressAction);
			request = new WARequest(header, action);
		} catch (Exception e) {
			Log.e("WARequest", "createImpress failed", e);
		}
		return request;
	}
	
	static WARequest createEvent(Context context, WAConfig config, ActionEvent eventAction) {
		WARequest request = null;
		try {
			JSONObject header = createHeader(context, config);
			JSONObject action = createEventAction(context, config, eventAction);
			request = new WARequest(header, action);
		} catch (Exception e) {
			Log.e("WARequest", "createEvent failed", e);
		}
		return request;
	}
	
	static WARequest createError(Context context, WAConfig config, ActionError errorAction) {
		WARequest request = null;
		try {
			JSONObject header = createHeader(context, config);
			JSONObject action = createErrorAction(context, config, errorAction);
			request = new WARequest(header, action);
		} catch (Exception e) {
			Log.e("WARequest", "createError failed", e);
		}
		return request;
	}
	
	static WARequest createConnectionChange(Context context, WAConfig config) {
		WARequest request = null;
		try {
			JSONObject header = createHeader(context, config);
			JSONObject action = createConnectionChangeAction(context, config);
			request = new WARequest(header, action);
		} catch (Exception e) {
			Log.e("WARequest", "createConnectionChange failed", e);
		}
		return request;
	}
	
	//
	// Creation helpers 
	//
	
	private static JSONObject createHeader(Context context, WAConfig config) throws Exception {
		JSONObject header = new JSONObject();
		header.put("version", WA_VERSION);
		header.put("os", "android");
		header.put("os_version", SznStats.getOsVersion());
		header.put("app", config.appName);
		header.put("app_version", SznStats.getAppVersion(context));
		header.put("device_type", SznStats.getDeviceTypeBasic(context));
		header.put("device_model", SznStats.getDeviceModel());
		header.put("device_id", SznStats.getDeviceId(context));
		header.put("install_id", WAStats.getInstallId(context));
		return header;
	}
	
	private static JSONObject createBaseAction(Context context, WAConfig config) throws Exception {
		JSONObject action = new JSONObject();
		// The timestamp is epoch milliseconds, which formatTimestamp renders in UTC as an
		// eight-digit day, 'T', and a time with milliseconds.
		action.put("create_tst", formatTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()));
		String rus = SznStats.getSznAccount();
		// Optional fields: "rus" and "ab" are written only when non-empty, so absent values never
		// appear as empty strings.
		if (!TextUtils.isEmpty(rus)) {
			action.put("rus", rus);
		}
		// A fresh random value is generated for every action, even when all the other fields
		// repeat.
		action.put("random", RandomGenerator.generate());
		if (!TextUtils.isEmpty(config.ab)) {
			action.put("ab", config.ab);
		}
		return action;
	}
	
	private static void addCurrentImpressParams(JSONObject action) throws Exception {
		addImpressParams(action, WAImpressParams.getCurrent());
	}
	
	private static void addNewImpressParams(JSONObject action, String view, String url) throws Exception {
		addImpressParams(action, WAImpressParams.getNew(view, url));
	}
	
	/**
	 * A null params object adds nothing. View and url are skipped when empty, but id is always
	 * written once params exist.
	 */
	private static void addImpressParams(JSONObject action, WAImpressParams params) throws Exception {
		if (params != null) {
			if (!TextUtils.isEmpty(params.view)) {
				action.put("view", params.view);
			}
			if (!TextUtils.isEmpty(params.url)) {
				action.put("url", params.url);
			}
			action.put("id", params.id);
		}
	}
	
	private static void addConnectionInfo(Context context, JSONObject data) throws Exception {
		Connectivity.ConnectionType currentConType = Connectivity.getCurrentConnectionType(context);
		// For cellular the value is the type name, a slash and the network type string, e.g.
		// "cellular/<network type>", plus the operator id when known. Other types write the bare
		// enum name.
		if (currentConType == Connectivity.ConnectionType.cellular) {
			Connectivity con = Connectivity.getInstance(context);
			String netType = Connectivity.networkTypeToString(con.getNetworkType());
			String conType = currentConType.name() + "/" + netType;
			data.put("connection_type", conType);
			String operatorId = con.getOperatorId();
			if (!TextUtils.isEmpty(operatorId)) {
				data.put("connection_operator", operatorId);
			}	
		} else {
			data.put("connection_type", currentConType.name());
		}
	}
	
	//
	// Actions
	//
	
	private static JSONObject createStartSessionAction(Context context, WAConfig config, WAData data) throws Exception {
		JSONObject tmpAction = createBaseAction(context, config);
		JSONObject tmpData = new JSONObject(data);
		addConnectionInfo(context, tmpData);
		
		tmpAction.put("action", ACTION_START_SESSION);
		tmpAction.put("data", tmpData);
		// Start session attaches the impress params already current and does not start a new set.
		addCurrentImpressParams(tmpAction);
		
		return tmpAction;
	}
	
	private static JSONObject createEndSessionAction(Context context, WAConfig config, WAData data) throws Exception {
		JSONObject tmpAction = createBaseAction(context, config);
		tmpAction.put("action", ACTION_END_SESSION);

		JSONObject tmpData = new JSONObject(data);
		addConnectionInfo(context, tmpData);
		tmpAction.put("data", tmpData);
		
		addCurrentImpressParams(tmpAction);
		
		// The params are cleared only after they were copied into this action, so the end-session
		// record still carries the last view, url and id.
		WAImpressParams.clear();
		
		return tmpAction;
	}
	
	private static JSONObject createImpressAction(Context context, WAConfig config, ActionImpress action) throws Exception {
		JSONObject tmpAction = createBaseAction(context, config);
		tmpAction.put("action", ACTION_IMPRESS);
		
		// Impress is the only builder that calls WAImpressParams.getNew; event, error, session and
		// connection-change builders call getCurrent.
		addNewImpressParams(tmpAction, action.getView(), action.getUrl());
		
		JSONObject data = WAData.getJsonData(action);
		addConnectionInfo(context, data);
		
		if (!TextUtils.isEmpty(action.getQuery())) {
			data.put("query", action.getQuery());
		}
		
		// The length check guarantees at least one trailing comma for deleteCharAt to remove;
		// premises {3, 7} become "3,7".
		if (action.getPremises() != null && action.getPremises().length > 0) {
			StringBuilder premises = new StringBuilder();
			for (long premise : action.getPremises()) {
				premises.append(premise);
				premises.append(',');
			}
			premises.deleteCharAt(premises.length() - 1);
			data.put("premises", premises.toString());
		}
		
		tmpAction.put("data", data);
		
		return tmpAction;
	}
	
	private static JSONObject createEventAction(Context context, WAConfig config, ActionEvent action) throws Exception {
		JSONObject tmpAction = createBaseAction(context, config);
		tmpAction.put("action", ACTION_EVENT);
		addCurrentImpressParams(tmpAction);
		
		JSONObject data = WAData.getJsonData(action);
		addConnectionInfo(context, data);

		// This "action" sits inside data and holds the caller's action name; the top-level
		// "action" stays "event".
		if (!TextUtils.isEmpty(action.getAction())) {
			data.put("action", action.getAction());
		}
		
		tmpAction.put("data", data);
		
		return tmpAction;
	}
	
	private static JSONObject createErrorAction(Context context, WAConfig config, ActionError action) throws Exception {
		JSONObject tmpAction = createBaseAction(context, config);
		tmpAction.put("action", ACTION_ERROR);
		addCurrentImpressParams(tmpAction);
		
		JSONObject data = WAData.getJsonData(action);
		addConnectionInfo(context, data);
		
		if (!TextUtils.isEmpty(action.getLabel())) {
			data.put("label", action.getLabel());
		}
		if (!TextUtils.isEmpty(action.getStackTrace())) {
			data.put("stack_trace", action.getStackTrace());
		}
		tmpAction.put("data", data);
		
		return tmpAction;
	}
	
	private static JSONObject createConnectionChangeAction(Context context, WAConfig config) throws Exception {
		JSONObject tmpAction = createBaseAction(context, config);
		// A connection change is sent as an ordinary event whose data.action is eConnectionChange.
		// Its data starts empty instead of coming from WAData.
		tmpAction.put("action", ACTION_EVENT);
		addCurrentImpressParams(tmpAction);
		
		JSONObject data = new JSONObject();
		data.put("action", ACTION_CONNECTION_CHANGE);
		addConnectionInfo(context, data);
		
		tmpAction.put("data", data);
		
		return tmpAction;
	}
	
	//
	// DB Operations
	//
	
	private static final Object lock = new Object();
	
	/**
	 * Returns whether at least 100 rows are queued after the insert. Reaching 10000 deletes every
	 * row, the new one included, and recounts. Example: 9999 rows plus one insert gives 10000, all
	 * are removed, the count becomes 0 and the result is false.
	 */
	public static boolean add(Context context, WARequest request) {
		boolean moreOrEquals100 = false;
		// Same nesting as every other database method here: the class lock outside, DB_CLOSE_LOCK
		// inside.
		synchronized (lock) {
			synchronized (WADatabase.DB_CLOSE_LOCK) {
				SimpleDatabase database = WADatabase.get(context);
				database.insert(request);
				// check cache size
				long count = database.getRowCount(WARequest.class);
				if (count >= 10000L) {
					Log.d("WaRequest.add", "db size is bigger than CACHE_MAX_SIZE -> flushing DB.");
					database.removeFrom(WARequest.class, null, null);
					count = database.getRowCount(WARequest.class);
				}
				moreOrEquals100 = count >= 100;
			}
		}
		return moreOrEquals100;
	}

	/**
	 * Returns every queued row with no limit.
	 */
	@Deprecated
	public static List<WARequest> list(Context context) {
		synchronized (lock) {
			synchronized (WADatabase.DB_CLOSE_LOCK) {
				SimpleDatabase database = WADatabase.get(context);
				List<WARequest> list = database.list(WARequest.class, null);
				return list;
			}
		}
	}

	public static List<WARequest> list(Context context, int limit) {
		synchronized (lock) {
			synchronized (WADatabase.DB_CLOSE_LOCK) {
				SimpleDatabase database = WADatabase.get(context);
				// The limit is passed as the text of the SQL limit argument; no ordering is
				// requested in this call.
				List<WARequest> list = database.list(WARequest.class, null, null, null, String.valueOf(limit));
				return list;
			}
		}
	}
	
	public static long getCount(Context context) {
		synchronized (lock) {
			synchronized (WADatabase.DB_CLOSE_LOCK) {
				SimpleDatabase database = WADatabase.get(context);
				return database.getRowCount(WARequest.class);
			}
		}
	}
	
	/**
	 * Deletes up to limit rows with the smallest _ID values and returns the count reported by
	 * removeFrom. A limit of zero or less touches nothing and returns 0.
	 */
	public static int remove(Context context, int limit) {
		int deletedCount = 0;
		if (limit > 0) {
			synchronized (lock) {
				synchronized (WADatabase.DB_CLOSE_LOCK) {
					SimpleDatabase database = WADatabase.get(context);
					TableInfo dbTable = database.getTable(WARequest.class);
					Cursor c = database.getSQLiteDatabase().rawQuery(
							"SELECT " + BaseColumns._ID +
							" FROM " + dbTable.getName() +
							" ORDER BY " + BaseColumns._ID + " LIMIT " + limit, null);
					if (c.getCount() > 0) {
						// The ids are collected as strings so they can bind to an IN placeholder
						// tuple sized to ids.length.
						String[] ids = new String[c.getCount()];
						for (int i = 0; c.moveToNext(); i++) {
							ids[i] = String.valueOf(c.getLong(0));
						}
						c.close(); // close the cursor right after the last call to it
						deletedCount = database.removeFrom(WARequest.class,
								BaseColumns._ID + " IN " + WABatch.makeQuestionMarkTuple(ids.length), ids);
					} else {
						c.close();
					}
				}
			}
		}
		return deletedCount;
	}
	
	//
	// Util
	//
	
	public static String formatTimestamp(long timestamp) {
		// New formatter objects are made on each call, both pinned to UTC, so the output does not
		// depend on the device time zone.
		TimeZone utcTZ = TimeZone.getTimeZone("UTC");

		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
		sdfDay.setTimeZone(utcTZ);

		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");
		sdfTime.setTimeZone(utcTZ);

		Date date = new Date(timestamp);
		StringBuilder sb = new StringBuilder()

		.append(sdfDay.format(date))

		.append('T')

		.append(sdfTime.format(date));

		return sb.toString();
	}
}
