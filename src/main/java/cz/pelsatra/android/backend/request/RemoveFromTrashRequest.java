/*
 * Takes one user out of the trash through "relation.trash.remove", sending the user id alone and
 * returning the boolean under the reply's data key.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class RemoveFromTrashRequest extends Request<Boolean> {

    private String userIdToRemove;

    public RemoveFromTrashRequest(String userIdToRemove) {
        this.userIdToRemove = userIdToRemove;
    }

    @Override
    public String getMethodName() {
        return "relation.trash.remove";
    }

    @Override
    public Object[] getMethodParams() {
        // Java allows the trailing comma here; it adds no element, so exactly one parameter is
        // sent.
        return new Object[]{
                userIdToRemove,
        };
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        return data.getBoolean(DATA);
    }
}
