package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Class representing action (button) for {@link Run}, {@link Kill} or {@link Info}
 */
@SuppressWarnings("WeakerAccess")
public class Action implements Parcelable {

	public static final String TYPE_CANCEL = "cancel";
	public static final String TYPE_LINK = "link";
	public static final String TYPE_DIE = "die";

	private static final String KEY_LABEL = "label";
	private static final String KEY_TYPE = "type";
	private static final String KEY_LINK = "link";

	private String mLabel;
	private String mType;
	private String mLink;

	/**
	 * With a non-null object, missing keys become "" through optString; with a null object, all
	 * three fields stay null.
	 */
	public Action(JSONObject jo) {
		if (jo != null) {
			mLabel = jo.optString(KEY_LABEL);
			mType = jo.optString(KEY_TYPE);
			mLink = jo.optString(KEY_LINK);
		}
	}

	/**
	 * @return label of the button
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * @return type of action (button). If type is {@link #TYPE_DIE} then application should be killed
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @return link url if type is {@link #TYPE_LINK}
	 */
	public String getLink() {
		return mLink;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Action> CREATOR = new Creator<Action>() {
		@Override
		public Action createFromParcel(Parcel in) {
			return new Action(in);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes: label, type, link.
	 */
	protected Action(Parcel in) {
		mLabel = in.readString();
		mType = in.readString();
		mLink = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mLabel);
		dest.writeString(mType);
		dest.writeString(mLink);
	}
}
