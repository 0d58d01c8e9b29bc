/*
 * Sends an accept-partnership request for one user in the background. When the server returns
 * true, it marks that user as PAIRED in both the cached profile resource and the cached chat
 * contact resource. The user id comes from the constructor, and the task parameter is unused Void.
 * A false result or an error leaves both caches as they are.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AcceptPartnershipRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.PartnershipState;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;

public class AcceptPartnershipTask extends Task<Boolean, Void> {
	private final String userId;

	public AcceptPartnershipTask(String userId) {
		this.userId = userId;
	}

	@Override
	protected Boolean doInBackground(Void param) throws DataManagerException {
		Request<Boolean> request = new AcceptPartnershipRequest(userId);
		return Rpc.call(request);
	}

	@Override
	protected void doOnSuccess(Boolean result, Void param) {
		if (result) {
			updateProfileResource();
			updateChatContactResource();
		}
	}

	@Override
	protected void doOnError(DataManagerException exception) {
	}

	/**
	 * Edits the cached profile in place. When nothing is cached yet there is nothing to patch, and
	 * a profile without a relation gets a new one so the state can be set.
	 */
	private void updateProfileResource() {
		ProfileResource resource = Backend.profileResource(userId);
		UserProfile profile = resource.getData();
		if (profile != null) {
			UserRelation myRelation = profile.getMyRelation();
			if (myRelation == null) {
				myRelation = new UserRelation();
				profile.setMyRelation(myRelation);
			}
			myRelation.setPartnershipState(PartnershipState.PAIRED);
			resource.setData(profile);
		}
	}

	private void updateChatContactResource() {
		ChatContactResource resource = Backend.chatContactResource(userId);
		UserProfile profile = resource.getData();
		if (profile != null) {
			UserRelation myRelation = profile.getMyRelation();
			if (myRelation == null) {
				myRelation = new UserRelation();
				profile.setMyRelation(myRelation);
			}
			myRelation.setPartnershipState(PartnershipState.PAIRED);
			resource.setData(profile);
		}
	}
}
