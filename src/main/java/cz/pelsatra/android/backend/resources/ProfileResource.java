/*
 * Loads one user's profile from the backend by id through SimpleBackendResource. The value is kept
 * for 300000 ms, five minutes, before a later connect triggers a reload.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetUserProfileRequest;
import cz.pelsatra.android.domain.UserProfile;

public class ProfileResource extends SimpleBackendResource<UserProfile> {
    
    private final String userId;

    public ProfileResource(String userId) {
        this.userId = userId;
    }
    
    @Override
	protected int getTtl() {
		return 300000;
	}
    
    @Override
    protected UserProfile load() throws DataManagerException {
        return Rpc.call(new GetUserProfileRequest(userId));
    }
}
