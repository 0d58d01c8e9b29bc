/*
 * Holds a loaded page of contributions for one discussion, with metadata: the load time, a user
 * map, a position for loading more and the server's total count. Merging another page through
 * either addAll overload appends its items and takes over that page's metadata. The newest merged
 * page therefore sets the total that hasMoreContribs compares against.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Advanced data set for contributions in discussion
 *
 */
public class DiscussionContribs extends ArrayList<DiscussionContrib> implements Serializable {

	/* Discussion that all contributions belong */
	private Discussion mDiscussion;

	/*load time for cache*/
	private long mLoadedTime = 0;
	/*expired*/
	private boolean mExpired = false;

	/*Internal Position*/
	private int mInternalPosition;

	/* users */
	private DiscussionUsers mUsers = new DiscussionUsers();

	private int mAvailableContribsCount;


	public DiscussionContribs() {
	}

	/**
	 * This overload is chosen only when the argument's static type is DiscussionContribs; a plain
	 * Collection reaches ArrayList.addAll and copies no metadata.
	 */
	public void addAll(DiscussionContribs contributions){
		super.addAll(contributions);
		copy(contributions);
	}

	public void addAll(int index, DiscussionContribs contributions) {
		super.addAll(index, contributions);
		copy(contributions);
	}

	/**
	 * Overwrites the load time, discussion and available count, and merges users, so entries from
	 * the argument win on equal keys. mExpired and mInternalPosition are kept.
	 */
	private void copy(DiscussionContribs contribs) {
		this.mLoadedTime = contribs.mLoadedTime;
		this.mDiscussion = contribs.mDiscussion;
		this.mUsers.putAll(contribs.getUsers());
		this.mAvailableContribsCount = contribs.mAvailableContribsCount;
	}

	public long getLoadedTime() {
		return mLoadedTime;
	}

	public DiscussionContribs setLoadedTime(long loadedTime) {
		this.mLoadedTime = loadedTime;
		return this;
	}

	public Discussion getDiscussion() {
		return mDiscussion;
	}

	public DiscussionContribs setDiscussion(Discussion discussion) {
		this.mDiscussion = discussion;
		return this;
	}

	/**
	 * @return discussionId, or -1 without a discussion
	 */
	public long getId(){
		return mDiscussion == null ? -1 : mDiscussion.getId();
	}


	/**
	 * Used for defining position in list to load more data
	 */
	public int getInternalPosition() {
		return mInternalPosition;
	}

	public DiscussionContribs setInternalPosition(int internalPosition) {
		this.mInternalPosition = internalPosition;
		return this;
	}

	public DiscussionUsers getUsers() {
		return mUsers;
	}

	public DiscussionContribs setUsers(DiscussionUsers users) {
		this.mUsers = users;
		return this;
	}

	public DiscussionContribs setAvailableContributions(int contribsCount) {
		mAvailableContribsCount = contribsCount;
		return this;
	}

	public boolean hasMoreContribs() {
		// Counts top-level items plus their direct replies. For example, three items with 2, 0 and
		// 1 replies make 6, so with 8 available it returns true and with 6 it returns false. With
		// the default count of 0 it is always false.
		int sumOfLoadedContribs = size();
		for (DiscussionContrib contrib : this) {
			sumOfLoadedContribs += contrib.getRepliesCount();
		}
		return sumOfLoadedContribs < mAvailableContribsCount;
	}
}
