/*
 * Pages through one mode's chat contact list in batches of 20, requesting each further page with
 * the ids of every contact already loaded. On the websocket, a reconnect invalidates the list.
 * Events either patch the cached list in place, for unread counts and last message, or invalidate
 * it, and which event types count depends on the mode. The TTL is Integer.MAX_VALUE.
 */
package cz.pelsatra.android.backend.resources;

import android.content.Context;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetChatContactListRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.ContactList;
import cz.pelsatra.android.domain.EventType;
import cz.pelsatra.android.domain.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class ContactListResource extends ListResource<ContactList, List<String>> implements WebSocketManager.Listener {
	private static final int BATCH_SIZE = 20;
	
	private final ChatContactsMode mode;

	public ContactListResource(ChatContactsMode mode, Context ctx) {
		super(ctx);
		this.mode = mode;
		WebSocketManager.instance.addListener(this);
	}

	@Override
	protected boolean canLoadMore(ContactList data) {
		return data.isExistsMore();
	}

	@Override
	protected ContactList append(ContactList currentData, ContactList newData) {
		newData.prepend(currentData);
		return newData;
	}

	@Override
	protected int getTtl() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected ContactList loadInBackground() throws DataManagerException {
		Request<ContactList> request = new GetChatContactListRequest(mode, BATCH_SIZE, new ArrayList<String>());
		return Rpc.call(request);
	}

	@Override
	protected ContactList loadMoreInBackground(List<String> idsToExclude) throws DataManagerException {
		Request<ContactList> request = new GetChatContactListRequest(mode, BATCH_SIZE, idsToExclude);
		return Rpc.call(request);
	}

	@Override
	protected List<String> paramForLoadMore(ContactList data) {
		List<String> ids = new ArrayList<String>();
		for (UserProfile userProfile : data) {
			ids.add(userProfile.getId());
		}
		return ids;
	}

	@Override
	public void onConnectedOrDisconnected() {
		if (WebSocketManager.instance.isConnected()) {
			invalidate();
		}
	}

	@Override
	public void onMessage(ChatMessage message) {
		EventType type = message.getType();
		// CONTACTS patches counts and last messages on message and read events; the other modes
		// only invalidate, except INCOMING_CONTACT_REQUESTS, which also patches on read events.
		if (mode == ChatContactsMode.CONTACTS) {
			if (type == EventType.MESSAGE_SENT) {
				onMessageSent(message);
			} else if (type == EventType.CONVERSATION_READ) {
				onConversationRead(message);
			} else if (type == EventType.PAIR_ACCEPTED ||
					type == EventType.TRASH_ADDED || type == EventType.TRASH_REMOVED ||
					type == EventType.ADMIN_MESSAGE_SENT || type == EventType.ADMIN_MESSAGE_BROADCAST) {
				invalidate();
			}
		} else if (mode == ChatContactsMode.INCOMING_CONTACT_REQUESTS) {
			if (type == EventType.CONVERSATION_READ) {
				onConversationRead(message);
			} else if (type == EventType.PAIR_ACCEPTED || type == EventType.PAIR_REQUESTED ||
					type == EventType.TRASH_ADDED || type == EventType.TRASH_REMOVED) {
				invalidate();
			}
		} else if (mode == ChatContactsMode.CONTACT_REQUESTS) {
			if (type == EventType.PAIR_ACCEPTED || type == EventType.PAIR_REQUESTED ||
					type == EventType.TRASH_ADDED || type == EventType.TRASH_REMOVED) {
				invalidate();
			}
		} else if (mode == ChatContactsMode.BLOCKED_CONTACTS) {
			if (type == EventType.TRASH_ADDED || type == EventType.TRASH_REMOVED) {
				invalidate();
			}
		}
	}

	/**
	 * Bumps the unread count only on the sender's entry, but sets the last message on sender and
	 * target alike; a message from A to B raises A's count and updates A's and B's last message if
	 * both are listed.
	 */
	private void onMessageSent(ChatMessage message) {
		ContactList contactList = getData();
		if (contactList != null) {
			for (UserProfile userProfile : contactList) {
				String id = userProfile.getId();
				if (id.equals(message.getUserId())) {
					userProfile.setNewMessagesCount(userProfile.getNewMessagesCount() + 1);
				}
				if (id.equals(message.getUserId()) || id.equals(message.getTargetUserId())) {
					userProfile.setLastMessage(message);
				}
			}
			setData(contactList);
		}
	}

	/**
	 * Resets to zero the unread count of the contact named as the event's target.
	 */
	private void onConversationRead(ChatMessage message) {
		ContactList contactList = getData();
		if (contactList != null) {
			for (UserProfile userProfile : contactList) {
				String id = userProfile.getId();
				if (id.equals(message.getTargetUserId())) {
					userProfile.setNewMessagesCount(0);
				}
			}
			setData(contactList);
		}
	}
}
