/*
 * Keeps the backend's new-events data and reloads it when the web socket reports a connection or
 * any chat message. It registers itself with the WebSocketManager instance when constructed. A TTL
 * of Integer.MAX_VALUE ms, about 24.8 days, means age alone practically never triggers a reload.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetNewEventsRequest;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.NewEvents;

public class NewEventsResource extends SimpleBackendResource<NewEvents> 
	implements WebSocketManager.Listener{

    public NewEventsResource() {
    	WebSocketManager.instance.addListener(this);
    }

    @Override
	protected int getTtl() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected NewEvents load() throws DataManagerException {
		return Rpc.call(new GetNewEventsRequest());
	}

	@Override
	public void onConnectedOrDisconnected() {
		// Disconnect events are ignored; a reload happens only while the socket is connected.
		if (WebSocketManager.instance.isConnected()) {
			invalidate();
		}
	}

	@Override
	public void onMessage(ChatMessage message) {
		invalidate();
	}
}
