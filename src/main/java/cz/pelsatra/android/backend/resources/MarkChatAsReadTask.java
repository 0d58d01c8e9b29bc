/*
 * Sends a mark-as-read request for one user's chat on an AsyncTask background thread. Any
 * exception is logged and swallowed and nothing is returned, so callers get no success or failure
 * signal.
 */
package cz.pelsatra.android.backend.resources;

import android.os.AsyncTask;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.request.MarkChatAsReadRequest;
import cz.pelsatra.android.util.LogExt;

public class MarkChatAsReadTask extends AsyncTask<Void, Void, Void> {

	private static final String LOG_TAG = App.LOG_TAG_PREFIX + MarkChatAsReadTask.class.getSimpleName();
	
	private String userId;
	
	public MarkChatAsReadTask(String userId) {
		this.userId = userId;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			Rpc.call(new MarkChatAsReadRequest(userId));
		} catch (Exception e) {
			LogExt.e(LOG_TAG, "marking chat as read failed", e);
		}
		return null;
	}
}
