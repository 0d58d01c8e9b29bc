/*
 * Loads the contributions of one discussion, either a page of all contributions or only the
 * current user's. It builds a DiscussionContribs with the discussion itself, its contributing
 * users and the total count. The mMyContribs flag picks both the RPC method and its parameters,
 * and mMyUserId is passed to the contribution parser. buildResponse returns null when the reply,
 * its data struct or its contributions array is absent; otherwise it fills the result in one chain
 * at the end.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.DiscussionContrib;
import cz.pelsatra.android.domain.DiscussionContribs;
import cz.pelsatra.android.domain.DiscussionUsers;

import java.util.Set;

public class GetDiscussionContribsRequest extends Request<DiscussionContribs> {

	private static final String LOG_TAG = App.LOG_TAG_PREFIX + GetDiscussionContribsRequest.class.getSimpleName();

	/**
	 * Thread id sent as the paging cursor for the full listing; it is not sent when listing the
	 * user's own contributions.
	 */
	private long mLastThreadId = 0;
	private boolean mMyContribs = false;
	private String mMyUserId = null;
	
	private long mDiscussionId;

	public GetDiscussionContribsRequest(final long discussionId, final long threadId, final String myUserId, final boolean myContribs) {
		this.mDiscussionId = discussionId;
		this.mLastThreadId = threadId;
		this.mMyUserId = myUserId;
		this.mMyContribs = myContribs;
	}

	@Override
	public String getMethodName() {
		return this.mMyContribs ? "discussion.listUsersContributions" : "discussion.listContributions";
	}

	@Override
	public Object[] getMethodParams() {
		// Own contributions send only the discussion id; the full list sends {discussionId,
		// lastThreadId}.
		return this.mMyContribs ? new Object[] {this.mDiscussionId} : new Object[] {this.mDiscussionId, this.mLastThreadId};
	}

	@Override
	public DiscussionContribs buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		if (data == null) { return null; }

		AnucStructWrapper data_ = data.getFrpcStruct("data");
		if (data_ == null) { return null; }

		AnucArrayWrapper array = data_.getFrpcArray("contributions");
		if (array == null) { return null; }

		DiscussionContribs contribs = new DiscussionContribs();
		for (int i = 0; i < array.getLength(); i++) {
			// A failing entry has its stack trace printed and is skipped; null contributions and
			// those not valid for listing are dropped as well.
			try {
				DiscussionContrib contrib = parser.parseDiscussionContrib(array.getFrpcStruct(i), this.mMyUserId);
				if (contrib != null) {
					if (contrib.isValidForListing()) {
						// Inserting at index 0 reverses server order: entries a, b, c end up as c,
						// b, a.
						contribs.add(0, contrib);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The discussion is parsed from data.discussion with the same configuration used for
		// users.
		Discussion discussion = parser.parseDiscussion(data_.getFrpcStruct("discussion"), this.configuration());

		DiscussionUsers discussionUsers = new DiscussionUsers();

		{
			AnucStructWrapper users = data_.getFrpcStruct("contributing_users");
			Set<String> keys = users.getKeys();
			for (String key: keys) {
				AnucStructWrapper user = users.getFrpcStruct(key);
				// The entry under the key byvalydiskuter is not added; every other key maps to its
				// parsed user.
				if (!"byvalydiskuter".equals(key)) {
					discussionUsers.put(key, Parser.parseDiscussionUser(user, this.configuration()));
				}
			}
		}

		// contribution_count is stored as the available total, separate from the number of entries
		// parsed here.
		contribs.setAvailableContributions(data_.getInt("contribution_count")).setDiscussion(discussion).setUsers(discussionUsers).setLoadedTime(System.currentTimeMillis());
		return contribs;
	}
	
}
