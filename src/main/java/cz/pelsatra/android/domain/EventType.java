/*
 * Lists event kinds, each with the lowercase string id it is known by, and looks a constant up
 * from that id.
 */
package cz.pelsatra.android.domain;

public enum EventType {
	MESSAGE_SENT("message_sent"),
	PAIR_ACCEPTED("pair_accepted"),
	PAIR_REQUESTED("pair_requested"),
	TRASH_ADDED("trash_added"),
	TRASH_REMOVED("trash_removed"),
	CONVERSATION_READ("conversation_read"),
	ADMIN_MESSAGE_SENT("admin_message_sent"),
	ADMIN_MESSAGE_BROADCAST("admin_message_broadcast"),
	FAVOURITE_ADDED("favourite_added"),
	FAVOURITE_REMOVED("favourite_removed"),
	FAVOURITE_DISCUSSION_ADDED("favourite_discussion_added"),
	FAVOURITE_DISCUSSION_REMOVED("favourite_discussion_removed"),
	USER_LOGGED_OUT("user_logged_out"),
	USER_UPDATED("user_updated");

	private final String id;

	private EventType(String id) {
		this.id = id;
	}

	/**
	 * Scans the constants in order. An unknown or null id returns null, so callers must check the
	 * result before switching on it.
	 */
	public static EventType fromId(String id) {
		for (EventType eventType : values()) {
			if (eventType.id.equals(id)) {
				return eventType;
			}
		}
		return null;
	}
}
