/*
 * Creates a discussion in the given category, with a name and description, via "discussion.create"
 * and returns the new discussion's id.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class AddDiscussionRequest extends Request<Integer> {

	private long mCategoryId;
	
	private String mName, mDescription;

	public AddDiscussionRequest(long catId, String name, String desc)
	{
		mCategoryId = catId;
		mName = name;
		mDescription = desc;
	}

	@Override
	public String getMethodName()
	{
		return "discussion.create";
	}

	@Override
	public Object[] getMethodParams()
	{
		return new Object[]{mCategoryId, mName, mDescription};
	}

	@Override
	public Integer buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		// The id is read from the nested "data" struct; null is returned when the response or its
		// "data" key is missing, and also when "id" is absent inside it.
		return (data == null || !data.containsKey("data")) ? null : data.getFrpcStruct("data").getInt("id");
	}

}
