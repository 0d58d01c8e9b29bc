/*
 * Puts the given user in the trash list via "relation.trash.add", logs an analytics event, and
 * returns the server's Boolean result.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.util.Utils;

public class AddToTrashRequest extends Request<Boolean> {

	private String userIdToAdd;

	public AddToTrashRequest(String userIdToAdd) {
		this.userIdToAdd = userIdToAdd;
	}

	@Override
	public String getMethodName() {
		return "relation.trash.add";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { userIdToAdd };
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		Utils.logEvent("zamitnutiZadost");
		// Returns null rather than false when "data" is missing or null.
		return data.getBoolean("data");
	}

}
