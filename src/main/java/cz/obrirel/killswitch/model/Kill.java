package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Class representing server response when a rule fires and the server orders to kill the application.
 */
public class Kill extends AbstractResponse {

	/**
	 * Missing keys fall back to "" or 0, and a missing actions array gives an empty list.
	 */
	Kill(JSONObject jo) {
		mActions = initActions(jo.optJSONArray(KEY_ACTIONS));
		mMessage = jo.optString(KEY_MESSAGE);
		mRuleId = jo.optInt(KEY_RULE_ID);
		mTitle = jo.optString(KEY_TITLE);
		mTtl = jo.optLong(KEY_TTL);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Kill> CREATOR = new Parcelable.Creator<Kill>() {
		@Override
		public Kill createFromParcel(Parcel in) {
			return new Kill(in);
		}

		@Override
		public Kill[] newArray(int size) {
			return new Kill[size];
		}
	};

	/**
	 * Kill adds no fields, so the base constructor reads everything.
	 */
	private Kill(Parcel in) {
		super(in);
	}
}
