package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract common class for every response that server can send
 */
public abstract class AbstractResponse implements Parcelable {

	static final String KEY_ACTIONS = "actions";
	static final String KEY_MESSAGE = "message";
	static final String KEY_RULE_ID = "rule_id";
	static final String KEY_TITLE = "title";
	static final String KEY_TTL = "ttl";
	static final String KEY_SHOW_EVERY = "show_every";

	private static final String STATE = "state";
	private static final String RUN_STATE = "run";
	private static final String KILL_STATE = "kill";
	private static final String INFO_STATE = "info";

	List<Action> mActions = new ArrayList<>();
	String mMessage;
	int mRuleId;
	String mTitle;
	long mTtl;

	AbstractResponse() {
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them: actions, message, rule id,
	 * title, ttl.
	 */
	AbstractResponse(Parcel in) {
		in.readTypedList(mActions, Action.CREATOR);
		mMessage = in.readString();
		mRuleId = in.readInt();
		mTitle = in.readString();
		mTtl = in.readLong();
	}

	/**
	 * Method to initialize KillSwitch response (from server).
	 *
	 * @param jo - response from server parsed to json object
	 * @return subclass of {@link AbstractResponse} that holds the data from server
	 */
	public static AbstractResponse initFromResponse(JSONObject jo) {

		// optString gives "" when "state" is missing, so a missing or unknown state returns null,
		// and callers must handle that.
		switch (jo.optString(STATE)) {
			case KILL_STATE:
				return new Kill(jo);
			case INFO_STATE:
				return new Info(jo);
			case RUN_STATE:
				return new Run(jo);
			default:
				return null;
		}
	}

	/**
	 * A null array yields an empty list. Entries that are not JSON objects or fail to parse are
	 * logged and skipped, so the list may be shorter than the array.
	 */
	static List<Action> initActions(JSONArray actionsArray) {
		List<Action> list = new ArrayList<>();
		if (actionsArray != null) {
			for (int i = 0; i < actionsArray.length(); i++) {
				try {
					list.add(new Action((JSONObject) actionsArray.get(i)));
				} catch (JSONException | ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * @return list of actions (buttons) with values (link, label..) filled from json response from server.
	 */
	public List<Action> getActions() {
		return mActions;
	}

	/**
	 * @return message string that should be displayed on the screen (depends on overlay initialization)
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return title string that should be displayed on the screen (depends on overlay initialization)
	 */
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * @return time to live in milliseconds
	 */
	public long getTtlInMillis() {
		return mTtl * 1000;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeTypedList(mActions);
		parcel.writeString(mMessage);
		parcel.writeInt(mRuleId);
		parcel.writeString(mTitle);
		parcel.writeLong(mTtl);
	}
}
