package cz.obrirel.stats.webanalytics;

import android.content.Context;

import cz.telsavan.database.SimpleDatabase;

import java.net.HttpCookie;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups stored actions that share one header into a single JSON upload; keys are database row ids
 * so the batch can delete its own rows after a successful send.
 */
public class WABatch {
	public int actionSize = 0;
	private static final int BATCH_SIZE_LIMIT = 500000;
	private LinkedHashMap<String, String> actionsMap = new LinkedHashMap<>();
	public String header;
	public String gsid;
	public long createTimestamp;
    private final static Object lock = new Object();

	public void putAction(String id, String actions) {
		actionsMap.put(id, actions);
		actionSize += actions.getBytes().length;
	}

	/**
	 * The header is counted too, in platform-default bytes, and the limit is strict, so a total of
	 * exactly 500000 bytes is refused.
	 */
	public boolean canPutAction(String actions) {
		int headerSize = header == null ? 0 : header.getBytes().length;
		return actionSize + headerSize + actions.getBytes().length < BATCH_SIZE_LIMIT;
	}

	public int getActionCount() {
		return actionsMap.size();
	}

	@SuppressWarnings("unused")
	private boolean isExpired() {
		final Calendar c = Calendar.getInstance();
		final long now = c.getTimeInMillis();
		final long diff = now - createTimestamp;
		return diff < 0 || diff > WAConfig.SEND_EXPIRATION;
	}

	public void setGsid(String gsid){
		this.gsid = gsid;
	}

	public String toJson() {
		String result = null;
		try {
			final JSONObject batchJson = new JSONObject(header);
			String value;
			// A gsid held as a cookie string is reduced to its value; a null or empty gsid is
			// written as it is.
			if (gsid == null || gsid.isEmpty() || HttpCookie.parse(gsid).get(0) == null) value = gsid;
			else value = HttpCookie.parse(gsid).get(0).getValue();
			batchJson.put("gsid_cookie", value);
			final JSONArray actionsArray = new JSONArray();

			for (String actionString : actionsMap.values()) {
				JSONObject action = new JSONObject(actionString);
				actionsArray.put(action);
			}

			batchJson.put("actions", actionsArray);
			result = batchJson.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds an SQL placeholder list, e.g. n = 3 gives "(?,?,?)"; n below 1 gives "()".
	 */
	protected static String makeQuestionMarkTuple(int n) {
		if (n < 1) {
			return "()";
		} else {
			StringBuilder b = new StringBuilder();

			b.append('(').append('?');

			for (int i = 1; i < n; ++i) {
				b.append(',').append('?');
			}

			b.append(')');

			return b.toString();
		}
	}

	public void delete(Context ctx) {
		final Set<String> ids = actionsMap.keySet();

        // Holding DB_CLOSE_LOCK keeps WADatabase.close from closing the handle between get and
        // removeFrom.
        synchronized (WADatabase.DB_CLOSE_LOCK) {
            final SimpleDatabase db = WADatabase.get(ctx);
            db.removeFrom(WARequest.class, "_id IN " + makeQuestionMarkTuple(ids.size()), ids.toArray(new String[ids.size()]));
        }
	}
}
