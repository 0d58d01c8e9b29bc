/*
 * Sends a partnership request, with a message, to the given user via "relation.pair.request" and
 * returns the server's Boolean, which is null when "data" is missing or null.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class AskPartnershipRequest extends Request<Boolean> {
	
	/**
	 * A public constant that holds the same method name getMethodName returns.
	 */
	public static final String METHOD_NAME = "relation.pair.request";
	private String userIdToAsk;
	private String requestMessage;

	public AskPartnershipRequest(String userIdToAsk, String requestMessage) {
		this.userIdToAsk = userIdToAsk;
		this.requestMessage = requestMessage;
	}

	@Override
	public String getMethodName() {
		return "relation.pair.request";
	}

	@Override
	public Object[] getMethodParams() {
		// The order matters: the target user id comes first, then the message.
		return new Object[] { userIdToAsk, requestMessage };
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		return data.getBoolean("data");
	}

}
