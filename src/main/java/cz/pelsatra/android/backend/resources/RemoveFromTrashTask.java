/*
 * Asks the backend to take a user out of the trash. When it answers true, the trashed flag on the
 * profile cached by the chat contact resource is cleared. setData then hands the changed profile
 * to that resource's listeners.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.RemoveFromTrashRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.UserProfile;

public class RemoveFromTrashTask extends Task<Boolean, Void> {

    private final String userId;
    
    public RemoveFromTrashTask(String userId) {
        this.userId = userId;
    }
    
    @Override
    protected Boolean doInBackground(Void unused) throws DataManagerException {
        Request<Boolean> r = new RemoveFromTrashRequest(userId);
        return Rpc.call(r);
    }

    @Override
    protected void doOnSuccess(Boolean success, Void unused) {
        if (success) {
            ChatContactResource chatContactResource = Backend.chatContactResource(userId);
            UserProfile profile = chatContactResource.getData();
            if (profile != null) {
            	profile.getMyRelation().setTrashed(false);
                chatContactResource.setData(profile);
            }
        }
    }

    @Override
    protected void doOnError(DataManagerException e) {
    }
}
