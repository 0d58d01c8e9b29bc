/*
 * Fetches the home-page discussion list via discussion.hpList, sending only the requested count.
 * It keeps discussions that parse and are valid for listing, in server order, along with the
 * exists_more flag and the load time.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.Discussions;

public class GetHPDiscussionListRequest extends Request<Discussions> {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = App.LOG_TAG_PREFIX + GetHPDiscussionListRequest.class.getSimpleName();

	private int count = 0;
	private Long category_id;

	public GetHPDiscussionListRequest(final int count) {
		this.count = count;
	}
	
	@Override
	public String getMethodName() {
		return "discussion.hpList";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] {count};
	}
		
	@Override
	public Discussions buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		Discussions discussions = new Discussions();

		AnucStructWrapper dataStruct = data.getFrpcStruct("data");
		AnucArrayWrapper discussionsArray = dataStruct.getFrpcArray("discussions");
		// A missing array gives an empty list rather than an error.
		if (discussionsArray != null) {
			for (int i = 0; i < discussionsArray.getLength(); i++) {
				// Each entry is guarded on its own, so a parse failure prints its stack trace and
				// the loop goes on.
				try {
					Discussion discussionItem = parser.parseDiscussion(discussionsArray.getFrpcStruct(i), configuration());
					if (discussionItem != null) {
						if (discussionItem.isValidForListing()) {
							discussions.add(discussionItem);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// exists_more is read here without a default value, unlike the favourites requests.
		discussions.setExistsMore(dataStruct.getBoolean("exists_more")).setLoadedTime(System.currentTimeMillis());
		
		return discussions;
	}
	
}
