/*
 * Fetches one chat contact by user id through chat.getContact and parses data.contact into a
 * UserProfile, using the shared parser and the current configuration.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.UserProfile;

public class GetChatContactRequest extends Request<UserProfile> {

	private String userId;
	
	public GetChatContactRequest(String userId) {
		this.userId = userId;
	}
	
	@Override
	public String getMethodName() {
		return "chat.getContact";
	}

	@Override
	public Object[] getMethodParams() {
		// The user id is the only positional argument.
		return new Object[] { userId };
	}

	@Override
	public UserProfile buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		return parser.parseUserProfile(data.getFrpcStruct("data").getFrpcStruct("contact"), configuration());
	}


}
