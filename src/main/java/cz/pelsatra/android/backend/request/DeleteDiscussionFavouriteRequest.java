/*
 * Removes a discussion from the followed list via "discussion.favourite.remove" and returns the
 * server's Boolean.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class DeleteDiscussionFavouriteRequest extends Request<Boolean> {

	private long mDiscussionId;

	public DeleteDiscussionFavouriteRequest(long discussionId)
	{
		mDiscussionId = discussionId;
	}

	@Override
	public String getMethodName()
	{
		return "discussion.favourite.remove";
	}

	@Override
	public Object[] getMethodParams()
	{
		return new Object[]{mDiscussionId};
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		// A null response gives null, a response without "data" gives FALSE, and otherwise the
		// stored value is returned, which may itself be null.
		return data == null ? null : data.containsKey("data") ? data.getBoolean("data") : Boolean.FALSE;
	}

}
