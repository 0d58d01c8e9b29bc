/*
 * Removes one user from the current user's favourites through "relation.favourite.remove", sending
 * that user's id as the only parameter and returning the reply's boolean data value.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class RemoveFavouriteRequest extends Request<Boolean> {

    private String userIdToRemove;

    public RemoveFavouriteRequest(String userIdToRemove) {
        this.userIdToRemove = userIdToRemove;
    }

    @Override
    public String getMethodName() {
        return "relation.favourite.remove";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                userIdToRemove
        };
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        return data.getBoolean(DATA);
    }
}
