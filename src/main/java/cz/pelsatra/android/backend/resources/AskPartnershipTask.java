/*
 * Sends a partnership request with a message to one user. On success it marks the cached profile's
 * relation as REQUESTED. The message arrives as the task parameter and the user id from the
 * constructor.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.exception.WrongStatusException;
import cz.pelsatra.android.backend.request.AskPartnershipRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.PartnershipState;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;

public class AskPartnershipTask extends Task<Boolean, String> {
	private final String userId;

	public AskPartnershipTask(String userId) {
		this.userId = userId;
	}

	@Override
	protected Boolean doInBackground(String message) throws DataManagerException {
		Boolean result;
		try {
			Request<Boolean> request = new AskPartnershipRequest(userId, message);
			result = Rpc.call(request);
		} catch (WrongStatusException e) {
			// A 400 status counts as success, so the cached state still moves to REQUESTED; any
			// other status propagates as an error.
			if (e.getStatusCode() != 400) {
				throw e;
			}
			result = true;
		}
		return result;
	}

	@Override
	protected void doOnSuccess(Boolean result, String message) {
		if (result) {
			ProfileResource resource = Backend.profileResource(userId);
			UserProfile profile = resource.getData();
			if (profile != null) {
				UserRelation myRelation = profile.getMyRelation();
				// A profile without a relation gets a new one before the state is set.
				if (myRelation == null) {
					myRelation = new UserRelation();
					profile.setMyRelation(myRelation);
				}
				myRelation.setPartnershipState(PartnershipState.REQUESTED);
				resource.setData(profile);
			}
		}
	}

	@Override
	protected void doOnError(DataManagerException exception) {
	}
}
