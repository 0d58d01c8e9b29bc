/*
 * Builds either a category listing or a full-text search of discussions and parses the reply into
 * Discussions. The constructor chooses between them once, by whether a non-empty search string was
 * given. Each kept discussion gets a sequential load id counting up from the caller's starting
 * value. getMethodParams normalizes the omitted-id array and the count before sending.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.Discussions;

import java.util.HashMap;
import java.util.Map;

public class GetDiscussionListRequest extends Request<Discussions> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = App.LOG_TAG_PREFIX + GetDiscussionListRequest.class.getSimpleName();
	
	private int mCount = 0;
	private long mCategoryId = 0;
	private long mOmmitIds[] = null;
	private long mLoadingId = 0;

	private final String mSearch;
	private boolean isSearchRequest;

	public GetDiscussionListRequest(final int count, final long catId, final long omm[], final long lId, final String search) {
		this.mCount = count;
		this.mCategoryId = catId;
		this.mOmmitIds = omm;
		this.mLoadingId = lId;
		// An empty search string is treated like null, so it selects discussion.list rather than a
		// search.
		this.mSearch = ("".equals(search) ? null : search);
		this.isSearchRequest = mSearch != null;
	}

	@Override
	public String getMethodName() {
		return isSearchRequest ? "discussion.search" : "discussion.list";
	}

	@Override
	public Object[] getMethodParams() {
		// Normalization writes back to the fields: a missing omit list becomes an empty array, and
		// a count below 1 becomes 15, so a count of 0 sends 15.
		mOmmitIds = mOmmitIds == null ? new long[] {} : mOmmitIds;
		mCount = (mCount < 1 ? 15 : mCount);
		
		if (isSearchRequest) {

			Map<String, Object> params = new HashMap<>();
			// A category id of -1 leaves the category_id key out of the search options map.
			if (mCategoryId != -1L) {
				params.put("category_id", mCategoryId);
			}

			// Searches send only how many ids are omitted, not the ids themselves; with three
			// omitted ids the fourth argument is 3.
			return new Object[] { mSearch, params, mCount, mOmmitIds == null ? 0 : mOmmitIds.length };

		} else {

			// Category listing sends the omitted ids themselves plus a constant 1.
			return new Object[] { mCategoryId, mCount, mOmmitIds, 1 };
		}
	}
		
	@Override
	public Discussions buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper data_ = data.getFrpcStruct("data");
		AnucArrayWrapper array = data_.getFrpcArray("discussions");
		if (array == null) { return null; }
		Discussions discussions = new Discussions();

		for (int i = 0; i < array.getLength(); i++) {
			AnucStructWrapper wrapper = array.getFrpcStruct(i);
			Discussion discussion = parser.parseDiscussion(wrapper, this.configuration());
			// Search results with a null state are kept even when not valid for listing; plain
			// listings keep only valid ones.
			if ((discussion != null) && (discussion.isValidForListing() || (isSearchRequest && (discussion.getState() == null)))) {
				discussions.add(discussion.setLoadId(mLoadingId));
				// The load id advances only for kept items, so with a start of 30 the kept items
				// get 30, 31, 32.
				mLoadingId++;
			}
		}

		discussions.setExistsMore(data_.getBoolean("exists_more")).setLoadedTime(System.currentTimeMillis());
		return discussions;
	}
	
}
