/*
 * Adds a discussion to the user's followed discussions via "discussion.favourite.add", logs an
 * analytics event, and returns the server's Boolean.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.util.Utils;

public class AddDiscussionFavouriteRequest extends Request<Boolean> {

	private long mDiscussionId;

	public AddDiscussionFavouriteRequest(long discussionId)
	{
		mDiscussionId = discussionId;
	}

	@Override
	public String getMethodName()
	{
		return "discussion.favourite.add";
	}

	@Override
	public Object[] getMethodParams()
	{
		return new Object[]{mDiscussionId};
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		Utils.logEvent("pridaniSledovaniDiskuze");
		// There are three outcomes: a null response gives null, a response without "data" gives
		// FALSE, and otherwise the stored Boolean is returned, which is itself null if the value
		// is null.
		return data == null ? null : data.containsKey("data") ? data.getBoolean("data") : Boolean.FALSE;
	}

}
