/*
 * Asks the server in the background to trash one user. On a true result it flags that user's
 * cached chat contact as trashed and stores it back in its resource.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AddToTrashRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.UserProfile;

public class AddToTrashTask extends Task<Boolean, Void> {
	private final String userId;

	public AddToTrashTask(String userId) {
		this.userId = userId;
	}

	@Override
	protected Boolean doInBackground(Void param) throws DataManagerException {
		Request<Boolean> request = new AddToTrashRequest(userId);
		return Rpc.call(request);
	}

	@Override
	protected void doOnSuccess(Boolean result, Void param) {
		if (result) {
			ChatContactResource resource = Backend.chatContactResource(userId);
			UserProfile profile = resource.getData();
			// Skipped when no chat contact has been loaded for this user yet.
			if (profile != null) {
				profile.getMyRelation().setTrashed(true);
				resource.setData(profile);
			}
		}
	}

	@Override
	protected void doOnError(DataManagerException exception) {
	}
}
