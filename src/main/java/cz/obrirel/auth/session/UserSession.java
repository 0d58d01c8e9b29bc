/*
 * Holds a logged-in user's name, domain, numeric id, session id and password as given, and carries
 * them between Android components as a Parcelable.
 */
package cz.obrirel.auth.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable data object wrapping session information
 */
public class UserSession implements Parcelable {

	public final String username;
	public final String domain;
	public final int userId;
	public final String session;
	public final String password;

	public UserSession(String username, String domain, int userId, String password, String session) {
		this.username = username;
		this.domain = domain;
		this.userId = userId;
		this.password = password;
		this.session = session;
	}

	@Override
	public String toString() {
		return "UserSession{" +
				"username='" + username + '\'' +
				", domain='" + domain + '\'' +
				", userId=" + userId +
				", session='" + session + '\'' +
				", password='" + password + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written as username, domain, userId, session, password. The Parcel
		// constructor must read them in exactly this order, which differs from the public
		// constructor's argument order (password before session).
		dest.writeString(username);
		dest.writeString(domain);
		dest.writeInt(userId);
		dest.writeString(session);
		dest.writeString(password);
	}

	public static final Creator<UserSession> CREATOR = new Creator<UserSession>() {
		@Override
		public UserSession createFromParcel(Parcel source) {
			return new UserSession(source);
		}

		@Override
		public UserSession[] newArray(int size) {
			return new UserSession[size];
		}
	};

	protected UserSession(Parcel in) {
		this.username = in.readString();
		this.domain = in.readString();
		this.userId = in.readInt();
		this.session = in.readString();
		this.password = in.readString();
	}
}
