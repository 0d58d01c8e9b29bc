/*
 * Lists favourite discussions via discussion.favourite.list, sending a page size, the ids to skip
 * and a constant 1. It returns them as Discussions with the exists_more flag and the load time.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Discussions;

import java.util.Collections;
import java.util.List;

public class GetFavouritesDiscussionRequest extends Request<Discussions> {

	private final int limit;
	private final List<Long> excludeDiscussionIds;

	public GetFavouritesDiscussionRequest(final int limit, final List<Long> excludeDiscussionIds){
		this.limit = limit;
		// A null exclusion list is replaced by an empty one, so the second argument is always a
		// list.
		this.excludeDiscussionIds = excludeDiscussionIds == null ? Collections.<Long>emptyList() : excludeDiscussionIds;
	}

	@Override
	public String getMethodName() {
		return "discussion.favourite.list";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[]{limit, excludeDiscussionIds, 1};
	}

	@Override
	public Discussions buildResponse(final Context context, final AnucStructWrapper data) throws DataManagerException {
		final AnucStructWrapper dataStruct = data.getFrpcStruct("data");
		final Discussions toReturn = new Discussions();

		// A missing exists_more reads as false.
		toReturn.setExistsMore(dataStruct.getBoolean("exists_more", false));

		final AnucArrayWrapper discussionsArray = dataStruct.getFrpcArray("discussions");
		final int l = discussionsArray.getLength();
		// Whatever the parser returns is added, with no validity filter or per-entry error
		// handling as in the other discussion lists.
		for(int i = 0; i < l; i++)
			toReturn.add(parser.parseDiscussion(discussionsArray.getFrpcStruct(i), configuration()));

		toReturn.setLoadedTime(System.currentTimeMillis());
		return toReturn;
	}
	
}
