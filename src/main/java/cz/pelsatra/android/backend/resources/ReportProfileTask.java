/*
 * Reports a user's profile to the backend, with the reason passed as the start parameter. When the
 * backend confirms, any profile cached for that user by the profile resource is flagged as
 * reported in place. No setData call follows, so that resource's listeners get no new delivery
 * from this.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.ReportProfileRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.UserProfile;

public class ReportProfileTask extends Task<Boolean, String> {

    private final String userId;
    
    public ReportProfileTask(String userId) {
        this.userId = userId;
    }
    
    @Override
    protected Boolean doInBackground(String reason) throws DataManagerException {
        Request<Boolean> r = new ReportProfileRequest(userId, reason);
        return Rpc.call(r);
    }

    @Override
    protected void doOnSuccess(Boolean success, String param) {
        if (success) {
            UserProfile profile = Backend.profileResource(userId).getData();
            if (profile != null) {
                profile.setReportedByUser(true);
            }
        }
    }

    @Override
    protected void doOnError(DataManagerException e) {
    }
}
