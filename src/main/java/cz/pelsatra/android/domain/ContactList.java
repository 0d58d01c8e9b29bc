/*
 * Keeps one page of chat contacts for a ChatContactsMode, plus a flag for whether more exist and
 * the time it was loaded, so a caller can page and cache it. The contacts live in a private
 * ArrayList that the list methods delegate to, and prepend puts a newer page in front. The caller
 * must call setLoadedTime after loading, because isExpired measures age from that value.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds list of contacts with few other information
 *
 */
public class ContactList implements Serializable, Iterable<UserProfile> {

	/**
	 * Two minutes, that is 120000 ms; with loadedTime left at 0, isExpired is true at once.
	 */
	private static final long TTL_MS = 2 * 60 * 1000;

	private static final long serialVersionUID = 9217392735792862308L;

	private List<UserProfile> contacts = new ArrayList<UserProfile>();
	private boolean existsMore;
	private long loadedTime;
	private ChatContactsMode mode;

	/**
	 * Copies the given elements into its own list, so a null argument gives an empty list.
	 */
	public ContactList(boolean existsMore, ChatContactsMode mode, List<UserProfile> contacts) {
		this.existsMore = existsMore;
		this.mode = mode;
		if (contacts != null) {
			this.contacts.addAll(contacts);
		}
	}

	/**
	 * Keeps loadedTime and mode, so isExpired still reflects the earlier load.
	 */
	public void clear() {
		existsMore = false;
		contacts.clear();
	}

	public long getLoadedTime() {
		return loadedTime;
	}

	public void setLoadedTime(long loadedTime) {
		this.loadedTime = loadedTime;
	}

	public boolean isExistsMore() {
		return existsMore;
	}

	public void setExistsMore(boolean existsMore) {
		this.existsMore = existsMore;
	}

	public ChatContactsMode getMode() {
		return mode;
	}

	/**
	 * Equality and hashCode use only contacts and mode; existsMore and loadedTime are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContactList that = (ContactList) o;

		if (contacts != null ? !contacts.equals(that.contacts) : that.contacts != null) return false;
		if (mode != that.mode) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mode != null ? mode.hashCode() : 0;
		result = 31 * result + (contacts != null ? contacts.hashCode() : 0);
		return result;
	}

	@Override
	public Iterator<UserProfile> iterator() {
		return contacts == null ? null : contacts.iterator();
	}

	public boolean add(UserProfile object) {
		return contacts.add(object);
	}

	public void add(int location, UserProfile object) {
		contacts.add(location, object);
	}

	public UserProfile get(int location) {
		return contacts.get(location);
	}

	public int size() {
		return contacts.size();
	}

	public boolean isEmpty() {
		return contacts.isEmpty();
	}

	/**
	 * Appends content of newer list in a way that contacts in current list are last ones (for sorting reasons)
	 *
	 * @param newerList list whose contacts are put in front
	 */
	public void prepend(ContactList newerList) {
		// Example: the current list [C, D] and a newer list [A, B] give [A, B, C, D]; existsMore
		// and loadedTime are unchanged.
		contacts.addAll(0, newerList.contacts);
	}

	public boolean isExpired() {
		// Expired only when strictly more than TTL_MS has passed: a list loaded at t is still
		// fresh at t+120000 and expired at t+120001.
		return System.currentTimeMillis() - loadedTime > TTL_MS;
	}
}
