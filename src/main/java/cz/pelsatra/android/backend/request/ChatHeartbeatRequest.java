/*
 * Sends a "chat.heartbeat" call with no parameters and returns the server's Boolean, which is null
 * when "data" is missing or null.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class ChatHeartbeatRequest extends Request<Boolean> {


	@Override
	public String getMethodName() {
		return "chat.heartbeat";
	}

	@Override
	public Object[] getMethodParams() {
		// An empty array, not null, when the method takes no arguments.
		return new Object[] {  };
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		return data.getBoolean("data");
	}

}
