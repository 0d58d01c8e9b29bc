/*
 * Logs the current user out through "user.log.out", sending no parameters and returning the
 * boolean stored under the reply's data key.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class LogoutRequest extends Request<Boolean> {

    @Override
    public String getMethodName() {
        return "user.log.out";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[0];
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        return data.getBoolean(DATA);
    }

}
