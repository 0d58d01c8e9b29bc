/*
 * Creates a discussion contribution, either top-level or as a reply, via
 * "discussion.createContribution", then turns the reply into a DiscussionContribs list. The
 * response carries the contributions and a map of contributing users keyed by id. Both are parsed
 * and attached to the result, which is also stamped with the load time and the list position given
 * at construction.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.DiscussionContrib;
import cz.pelsatra.android.domain.DiscussionContribs;
import cz.pelsatra.android.domain.DiscussionUsers;

import java.util.Set;

public class AddDiscussionContribRequest extends Request<DiscussionContribs> {

	/**
	 * Sent as the title of every contribution, because the constructor takes no title.
	 */
	private static final String TITLE = "Default title";

	private long mDiscussionId;
	
	private String mContent, mParentUserId, mMyUserId;
	
	private long mParentId;
	
	private int mPosition;

	public AddDiscussionContribRequest(long discId, String content, long parentId, String parentUserId, String myUserId, int position)
	{
		mDiscussionId = discId;
		mContent = content;
		mParentId = parentId;
		mParentUserId = parentUserId;
		mMyUserId = myUserId;
		mPosition = position;
	}

	@Override
	public String getMethodName()
	{
		return "discussion.createContribution";
	}

	@Override
	public Object[] getMethodParams()
	{
		// A reply needs both a parent id and its author; if parentId is -1 or parentUserId is
		// null, the request goes out as a top-level contribution with three parameters instead of
		// five.
		return (mParentId == -1 || mParentUserId == null)
				? new Object[]{mDiscussionId, TITLE, mContent}
				: new Object[]{mDiscussionId, TITLE, mContent, mParentId, mParentUserId};
	}

	@Override
	public DiscussionContribs buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		// Stays null when the response, its "data" struct or its "contributions" array is missing.
		DiscussionContribs dc = null;
		if (data != null)
		{
			AnucStructWrapper struct = data.getFrpcStruct("data");
			if (struct != null)
			{
				AnucArrayWrapper contribs = struct.getFrpcArray("contributions");
				if (contribs != null) {
					dc = new DiscussionContribs();
					for (int i = 0; i < contribs.getLength(); i++)
					{
						// Each item is parsed inside its own try, so a malformed contribution is
						// logged and skipped without losing the rest; items that fail
						// isValidForListing are dropped as well.
						try
						{
							DiscussionContrib contrib = parser.parseDiscussionContrib(contribs.getFrpcStruct(i), mMyUserId);
							if (contrib != null && contrib.isValidForListing()) {
								dc.add(contrib);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					DiscussionUsers users = new DiscussionUsers();
					AnucStructWrapper usersData = struct.getFrpcStruct("contributing_users");
					// Each key of "contributing_users" names a sub-struct, which is parsed and
					// stored under the same key.
					Set<String> keys = usersData.getKeys();
					AnucStructWrapper userData;
					for (String key : keys)
					{
						userData = usersData.getFrpcStruct(key);
						users.put(key, Parser.parseDiscussionUser(userData, configuration()));
					}
					dc.setUsers(users);
					// The position given at construction is echoed back on the result.
					dc.setLoadedTime(System.currentTimeMillis()).setInternalPosition(mPosition);
				}
			}
		}
		
		return dc;
	}
}
