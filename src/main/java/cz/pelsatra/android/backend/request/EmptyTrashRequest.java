/*
 * Empties the current user's trash list via "relation.trash.empty", a call with no parameters, and
 * returns the server's Boolean, which is null when "data" is missing or null.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class EmptyTrashRequest extends Request<Boolean> {

	@Override
	public String getMethodName() {
		return "relation.trash.empty";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { };
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		return data.getBoolean("data");
	}

}
