/*
 * Sends the account deletion flag via "user.delete" and returns the server's Boolean, which is
 * null when "data" is missing or null.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Configuration;

public class DeleteUserRequest extends Request<Boolean> {

	private boolean delete;
	
	private String userId;
	
	public DeleteUserRequest(boolean delete) {
		this.delete = delete;
        Configuration configuration = Backend.configurationResource().getData();
        // When the configuration or its user is not loaded, userId stays null instead of throwing.
        if (configuration != null && configuration.getUser() != null)
        {
        	this.userId = configuration.getUser().getId();
        }
	}
	
	@Override
	public String getMethodName() {
		return "user.delete";
	}

	@Override
	public Object[] getMethodParams() {
		// The flag is the only parameter.
		return new Object[] {delete};
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		Boolean result = data.getBoolean("data");
		return result;
	}

}
