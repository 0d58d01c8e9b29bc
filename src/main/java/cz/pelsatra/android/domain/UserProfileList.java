/*
 * Holds one loaded batch of user profiles in order, with an id index, a flag for whether more can
 * be fetched, a current position and a load time. Every add and clear updates both the list and
 * the map, so lookups by id go through the map while order, size and equality go through the list.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.ValueUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UserProfileList implements Serializable {

    private static final long serialVersionUID = -6943308655847994239L;

    /**
     * Keeps order and duplicates; size() counts entries here, so a repeated id counts twice.
     */
    private final ArrayList<UserProfile> profiles = new ArrayList<UserProfile>();
    /**
     * One entry per id: a repeated id keeps the profile added last, even when prepend places it
     * earlier in the list.
     */
    private final HashMap<String,UserProfile> profileByIdMap = new HashMap<String, UserProfile>();

    private boolean more;

    public UserProfileList() {
    }

    /**
     * Shares the UserProfile objects but not the collections; currentIdx and loadedTime start at 0
     * in the copy.
     */
    public UserProfileList(final UserProfileList o) {
        this.more = o.more;
        profiles.addAll(o.profiles);
        profileByIdMap.putAll(o.profileByIdMap);
    }

    public UserProfileList(final boolean more, final List<UserProfile> profiles) {
        this.more = more;
        if (profiles != null)
            addProfiles(profiles);
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public List<UserProfile> getProfiles() {
        return new ArrayList<UserProfile>(profiles);
    }

    public void addProfiles(final Collection<UserProfile> profiles) {
        addProfiles(profiles, false);
    }

    /**
     * With prepend the batch goes in front in its own order: list [C] plus [A, B] gives [A, B, C].
     */
    public void addProfiles(final Collection<UserProfile> profiles, final boolean prepend) {
        if (prepend) {
            this.profiles.addAll(0, profiles);
        } else {
            this.profiles.addAll(profiles);
        }
        for (UserProfile profile : profiles)
            profileByIdMap.put(profile.getId(), profile);
    }

    public void addProfile(final UserProfile profile) {
        profiles.add(profile);
        profileByIdMap.put(profile.getId(), profile);
    }

    public void clear() {
        profiles.clear();
        profileByIdMap.clear();
    }

    public boolean isEmpty() {
        return ValueUtils.isEmpty(profiles);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileList that = (UserProfileList) o;

        // currentIdx counts for equality and hashCode; loadedTime counts for neither.
        if (currentIdx != that.currentIdx) return false;
        if (more != that.more) return false;
        if (!profiles.equals(that.profiles)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (more ? 1 : 0);
        result = 31 * result + profiles.hashCode();
        result = 31 * result + currentIdx;
        return result;
    }

    @Override
    public String toString() {
        return "UserProfileList{" +
                "more=" + more +
                ", profiles=" + profiles +
                '}';
    }

    public int size() {
        return profiles.size();
    }

    public boolean hasProfile(String id) {
        return profileByIdMap.containsKey(id);
    }

    /**
     * Each id appears once, in HashMap order rather than list order.
     */
    public List<String> getProfileIds() {
        return new ArrayList<String>(profileByIdMap.keySet());
    }

    private int currentIdx;

    private long loadedTime;

    public int getCurrentIdx() {
        return currentIdx;
    }

    /**
     * A non-null expectedIdHash must equal the id of the profile at the new index, and an index
     * outside the list throws from get first; null skips the check and stores any int.
     */
    public void setCurrentIdx(int currentIdx, String expectedIdHash) {
        if (expectedIdHash != null) {
            Preconditions.checkState(expectedIdHash.equals(profiles.get(currentIdx).getId()));
        }

        this.currentIdx = currentIdx;
    }

    public static UserProfileList shallowCopyOf(UserProfileList profileList) {
        return profileList == null ? null : new UserProfileList(profileList);
    }

    public long getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(long loadedTime) {
        this.loadedTime = loadedTime;
    }
}
