package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Class representing server response with an information for the user, shown at most once per
 * show_every seconds.
 */
public class Info extends AbstractResponse {

	long mShowEvery;
	private String mJson;

	Info(JSONObject jo) {
		mActions = initActions(jo.optJSONArray(KEY_ACTIONS));
		mMessage = jo.optString(KEY_MESSAGE);
		mRuleId = jo.optInt(KEY_RULE_ID);
		mTitle = jo.optString(KEY_TITLE);
		mTtl = jo.optLong(KEY_TTL);
		mShowEvery = jo.optLong(KEY_SHOW_EVERY);
		mJson = jo.toString();
	}

	/**
	 * @return show interval in milliseconds
	 */
	public long getShowEveryInMillis() {
		return mShowEvery * 1000;
	}

	/**
	 * @return the response as the server sent it
	 */
	public String toJSON() {
		return mJson;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
		@Override
		public Info createFromParcel(Parcel in) {
			return new Info(in);
		}

		@Override
		public Info[] newArray(int size) {
			return new Info[size];
		}
	};

	private Info(Parcel in) {
		super(in);
		mShowEvery = in.readLong();
		mJson = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeLong(mShowEvery);
		parcel.writeString(mJson);
	}
}
