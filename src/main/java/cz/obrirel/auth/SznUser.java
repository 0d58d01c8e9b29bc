/*
 * Immutable user identity, split into username and domain, with a user id and an account type. It
 * can travel in a Parcel and be turned back into an AccountManager Account named username@domain.
 */
package cz.obrirel.auth;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account instance holding pure username and domain values. Parcelable so it can be transferred using Android mechanisms.
 */
public class SznUser implements Parcelable {

    public final String username;
    public final String domain;
    public final int userId;
    public final String accountType;

    public SznUser(String username, String domain, int userId, String accountType) {
        this.username = username;
        this.domain = domain;
        this.userId = userId;
        this.accountType = accountType;
    }

    /**
     * Splits the email at "@", so "user@domain" gives username "user" and domain "domain"; the
     * string must contain "@".
     */
    public SznUser(String email, int userId, String accountType) {
        String[] splited = email.split("@");
        this.username = splited[0];
        this.domain = splited[1];
        this.userId = userId;
        this.accountType = accountType;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them (username, domain, userId,
     * accountType); changing one side without the other mixes up the fields.
     */
    public SznUser(Parcel parcel) {
        this.username = parcel.readString();
        this.domain = parcel.readString();
        this.userId = parcel.readInt();
        this.accountType = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.domain);
        dest.writeInt(this.userId);
        dest.writeString(this.accountType);
    }

    /**
     * Required by Parcelable so instances can be rebuilt from a Parcel, as when
     * SznLoginResultHelper calls getParcelable for EXTRA_SZN_ACCOUNT.
     */
    public static final Parcelable.Creator<SznUser> CREATOR = new Parcelable.Creator<SznUser>() {

        @Override
        public SznUser createFromParcel(Parcel source) {
            return new SznUser(source);
        }

        @Override
        public SznUser[] newArray(int size) {
            return new SznUser[size];
        }
    };

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public int getUserId() {
        return userId;
    }

    public String getEmail() {
        return this.username + "@" + this.domain;
    }

    @Override
    public String toString() {
        return this.username + "@" + this.domain;
    }

    public Account getAccount() {
        // Rebuilds the account from its parts, so it matches the AccountManager entry only if
        // username, domain and accountType equal that account's name and type.
        Account acc = new Account(username + "@" + domain, accountType);
        return acc;
    }

}
