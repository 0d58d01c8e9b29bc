/*
 * Removes a push token through "mobile.token.unregister" and returns the reply's boolean data
 * value.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class UnregisterGcmToken extends Request<Boolean> {

    private static final String TAG = "UnregisterGcmToken";

    public UnregisterGcmToken(String token) {
        // Stored in the token field inherited from Request, which getMethodParams reads.
        this.token = token;
    }

    @Override
    public String getMethodName() {
        return "mobile.token.unregister";
    }

    @Override
    public Object[] getMethodParams() {
        // PROVIDER, token, certName
        return new Object[]{PROVIDER, this.token, Request.CERTIFICATE_NAME};
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        return data.getBoolean(DATA);
    }

}
