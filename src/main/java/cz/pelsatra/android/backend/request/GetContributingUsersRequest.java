/*
 * Asks discussion.listContributions for one discussion and page, and hands back the whole reply
 * struct unparsed for the caller to read.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class GetContributingUsersRequest extends Request<AnucStructWrapper> {
	private Long discussionID;
	private Long count = Long.valueOf(0L);
	private Long page = Long.valueOf(0L);

	public GetContributingUsersRequest(final Long discussionID, final Long page, final Long count) {
		this.discussionID = discussionID;
		this.count = count;
		this.page = page;
	}

	@Override
	public String getMethodName() {
		return "discussion.listContributions";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[]{this.discussionID, this.page};
	}
	
	@Override
	public AnucStructWrapper buildResponse(final Context context, final AnucStructWrapper data) throws DataManagerException {
		// The full reply is returned with its outer wrapper, so callers must open the data struct
		// themselves.
		return data;
	}
	
}
