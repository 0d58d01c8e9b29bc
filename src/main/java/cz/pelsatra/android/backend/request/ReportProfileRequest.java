/*
 * Reports a user profile together with a message through "profile.report"; the user id is sent
 * first and the message second.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class ReportProfileRequest extends Request<Boolean> {

    private String userId;
    private String message;

    public ReportProfileRequest(String userId, String message) {
        this.userId = userId;
        this.message = message;
    }

    @Override
    public String getMethodName() {
        return "profile.report";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                userId,
                message
        };
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        // Returns true whatever the reply holds, so true here only means the reply reached this
        // method.
        return true;
    }

}
