/*
 * Caches the app configuration fetched over RPC with a TTL of 1800000. It drops the cache whenever
 * a USER_UPDATED event arrives over the websocket; connection changes are ignored.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetConfigurationRequest;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.EventType;

public class ConfigurationResource extends SimpleBackendResource<Configuration> implements WebSocketManager.Listener {

	public ConfigurationResource() {
		WebSocketManager.instance.addListener(this);
	}

	@Override
	protected int getTtl() {
		return 1800000;
	}

	@Override
	protected Configuration load() throws DataManagerException {
		return Rpc.call(new GetConfigurationRequest());
	}

	@Override
	public void onConnectedOrDisconnected() {
	}

	@Override
	public void onMessage(ChatMessage message) {
		// Every USER_UPDATED event invalidates, whichever user it names.
		if (message.getType() == EventType.USER_UPDATED) {
			invalidate();
		}
	}
}
