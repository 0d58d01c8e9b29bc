/*
 * Asks the server to accept a pending partnership from the given user via "relation.pair.accept",
 * logs an analytics event, and turns the integer in the response into a Boolean success flag.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.util.Utils;

public class AcceptPartnershipRequest extends Request<Boolean> {

	private String userIdToAccept;

	public AcceptPartnershipRequest(String userIdToAccept) {
		this.userIdToAccept = userIdToAccept;
	}

	@Override
	public String getMethodName() {
		return "relation.pair.accept";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { userIdToAccept };
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		Utils.logEvent("prijetiZadost");
		// Integer.MIN_VALUE stands for a missing or null "data" entry, so any returned integer
		// counts as success; e.g. data 7 gives true, an absent key gives false.
		return data.getInt("data", Integer.MIN_VALUE) != Integer.MIN_VALUE;
	}

}
