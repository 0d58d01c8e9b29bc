/*
 * Counts, for each ChatContactsMode, the distinct users with new conversations that the message
 * list has not yet shown. The constructor gives each mode its own NewConversationsInfo. Every
 * public method locks the shared map, so a set and its counter change together across threads.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds information about new events while chat is opened and message list is not synchronised so it does not show new messages.
 *
 */
public class NewEvents implements Serializable {

	private final Map<ChatContactsMode, NewConversationsInfo> newConversationsInfoMap;

	public NewEvents() {
		newConversationsInfoMap = new HashMap<ChatContactsMode, NewConversationsInfo>();
		// Filling in every mode up front means get never returns null for a mode value.
		for (ChatContactsMode mode : ChatContactsMode.values()) {
			newConversationsInfoMap.put(mode, new NewConversationsInfo());
		}
	}

	public boolean addNewConversation(ChatContactsMode mode, String userId) {
		synchronized (newConversationsInfoMap) {
			return newConversationsInfoMap.get(mode).add(userId);
		}
	}

	public int getConversationCount() {
		synchronized (newConversationsInfoMap) {
			int count = 0;
			for (NewConversationsInfo info : newConversationsInfoMap.values()) {
				count += info.getCount();
			}
			return count;
		}
	}

	public int getConversationCount(ChatContactsMode mode) {
		synchronized (newConversationsInfoMap) {
			return newConversationsInfoMap.get(mode).getCount();
		}
	}

	/**
	 * Stops at the first mode that held the user, so a user added under two modes needs two calls
	 * to be fully cleared.
	 */
	public boolean remove(String userId) {
		synchronized (newConversationsInfoMap) {
			for (NewConversationsInfo info : newConversationsInfoMap.values()) {
				if (info.remove(userId)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Not synchronized itself. count matches the set's size because it changes only when add or
	 * remove actually changes the set.
	 */
	public static class NewConversationsInfo implements Serializable {
		private int count = 0;
		private Set<String> userIds = new HashSet<String>();

		public boolean add(String userId) {
			// A repeated id returns false and leaves count unchanged.
			if (userIds.add(userId)) {
				count++;
				return true;
			} else {
				return false;
			}
		}

		public int getCount() {
			return count;
		}


		public boolean remove(String userId) {
			if (userIds.remove(userId)) {
				count--;
				return true;
			} else {
				return false;
			}
		}
	}
}
