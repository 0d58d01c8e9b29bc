/*
 * Adds or removes a user from favourites on the backend, with the Boolean start parameter choosing
 * the request. On success the change is mirrored into the cached profile, if there is one: its
 * relation object is created when absent, updated, and set back on the profile resource so its
 * listeners get the new data. A FAVORITES_CHANGED message is posted after any successful call,
 * whether or not the profile was cached.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AddFavouriteRequest;
import cz.pelsatra.android.backend.request.RemoveFavouriteRequest;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;
import cz.pelsatra.android.util.Messages;
import cz.pelsatra.android.util.Messenger;

public class SetFavouriteTask extends Task<Boolean, Boolean> {

    private final String userId;
    
    public SetFavouriteTask(String userId) {
        this.userId = userId;
    }
    
    @Override
    protected Boolean doInBackground(Boolean setFavourite) throws DataManagerException {
        return Rpc.call(setFavourite.booleanValue() ? 
                new AddFavouriteRequest(userId) : 
                new RemoveFavouriteRequest(userId));
    }

    @Override
    protected void doOnSuccess(Boolean success, Boolean setFavourite) {
        if (success) {
            ProfileResource profileResource = Backend.profileResource(userId);
            UserProfile profile = profileResource.getData();
            if (profile != null) {
                UserRelation relation = profile.getMyRelation();
                // A profile without relation data gets an empty one, so the favourite flag has
                // somewhere to live.
                if (relation == null) {
                    relation = new UserRelation();
                    profile.setMyRelation(relation);
                }
                relation.setFavourite(setFavourite);
                profileResource.setData(profile);
            }
            Messenger.getInstance().postMessage(Messages.FAVORITES_CHANGED);
        }
    }

    @Override
    protected void doOnError(DataManagerException e) {
    }
}
