/*
 * Deletes one contribution from a discussion via "discussion.deleteContribution" and returns a
 * Bundle holding whether it was deleted and the list position given at construction.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;
import android.os.Bundle;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class DeleteDiscussionContribRequest extends Request<Bundle> {

	private long mDiscussionId, mContribId;
	
	private int mPosition;

	public DeleteDiscussionContribRequest(long discId, long contribId, int position)
	{
		mDiscussionId = discId;
		mContribId = contribId;
		mPosition = position;
	}

	@Override
	public String getMethodName()
	{
		return "discussion.deleteContribution";
	}

	@Override
	public Object[] getMethodParams()
	{
		return new Object[]{mDiscussionId, mContribId};
	}

	@Override
	public Bundle buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		Bundle b = null;
		if (data != null)
		{
			b = new Bundle();
			// Boolean.TRUE.equals maps a missing, null or false "data" to false without risking an
			// unboxing exception.
			b.putBoolean("deleted", Boolean.TRUE.equals(data.getBoolean("data")));
			b.putInt("position", mPosition);
		}
		
		// Null only when the response itself is null.
		return b;
	}
}
