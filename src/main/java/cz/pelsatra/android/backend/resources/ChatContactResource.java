/*
 * Caches one user's chat contact profile fetched over RPC. It drops the cached copy when the
 * websocket reconnects, or when a pairing or trash event involves that user. It registers itself
 * as a websocket listener in its constructor.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetChatContactRequest;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.EventType;
import cz.pelsatra.android.domain.UserProfile;

public class ChatContactResource extends SimpleBackendResource<UserProfile> implements WebSocketManager.Listener {
	private final String userId;

	public ChatContactResource(String userId) {
		this.userId = userId;
		WebSocketManager.instance.addListener(this);
	}

	@Override
	protected int getTtl() {
		return 300000;
	}

	@Override
	protected UserProfile load() throws DataManagerException {
		return Rpc.call(new GetChatContactRequest(userId));
	}

	@Override
	public void onConnectedOrDisconnected() {
		if (WebSocketManager.instance.isConnected()) {
			invalidate();
		}
	}

	@Override
	public void onMessage(ChatMessage message) {
		UserProfile profile = getData();
		// Matches the event against the cached profile's id as either sender or target; with
		// nothing cached there is nothing to invalidate.
		if (profile != null &&
				(profile.getId().equals(message.getUserId()) || profile.getId().equals(message.getTargetUserId()))) {
			EventType type = message.getType();
			if (type == EventType.PAIR_REQUESTED || type == EventType.PAIR_ACCEPTED ||
					type == EventType.TRASH_ADDED || type == EventType.TRASH_REMOVED) {
				invalidate();
			}
		}
	}
}
