/*
 * Describes one discussion thread, with setters that return this for chaining, and fetches its
 * contributing users through Rpc. getContributingUsers wraps the protected RPC call and turns any
 * failure into a null result, so callers must check for null. The page size set through
 * setContributionsCountPerPage is the value sent in that request and shown by toString.
 */
package cz.pelsatra.android.domain;

import android.content.Context;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AnucStructWrapper;
import cz.pelsatra.android.backend.request.GetContributingUsersRequest;
import cz.pelsatra.android.backend.request.SendContributionRequest;

import java.io.Serializable;

/**
 * Discussion wrapper class
 */
public class Discussion implements Serializable {

	public final static String STATE_ACTIVE = "active";

	private long mId;
	private String mState;
	private Integer mPostsCount;
	private String mName;
	private String mDescription;
	private UserProfile mUserProfile;
	/**
	 * Default page size of 10, sent as the last argument of the contributing-users request.
	 */
	private long mPostsPerPage = 10;
	/**
	 * Stays -1 until set, so Discussions.shouldRemove drops such a discussion from any list whose
	 * category id is not -1.
	 */
	private long mCategoryId = -1;
	private long mLoadId = 0;

	private boolean mFavourite = false;

	/**
	 * Starts the count at 0 so getPostsCount can unbox it without a null check.
	 */
	public Discussion() {
		mPostsCount = 0;
	}

	public long getId() {
		return mId;
	}

	public Discussion setId(long id) {
		this.mId = id;
		return this;
	}

	public String getState() {
		return mState;
	}

	public Discussion setState(String state) {
		this.mState = state;
		return this;
	}

	public long getPostsCount() {
		return mPostsCount;
	}

	public Discussion setPostsCount(int postsCount) {
		this.mPostsCount = postsCount;
		return this;
	}

	public String getName() {
		return mName;
	}

	public Discussion setName(String name) {
		this.mName = name;
		return this;
	}

	public String getDescription() {
		return mDescription;
	}

	public Discussion setDescription(String description) {
		this.mDescription = description;
		return this;
	}

	public boolean isActive() {
		// Case-sensitive exact match against "active"; a null state counts as inactive.
		return mState != null && mState.contentEquals(STATE_ACTIVE);
	}

	public boolean isValidForListing() {
		return isActive();
	}

	public Long getPostsCountPerPage(){
		return mPostsPerPage;
	}

	public Discussion setContributionsCountPerPage(long postsCountPerPage) {
		this.mPostsPerPage = postsCountPerPage;
		return this;
	}

	public AnucStructWrapper getContributingUsers() {
		AnucStructWrapper contribsWrapper;
		try {
			contribsWrapper = getContributingUsersDataFromRPC();
		} catch (Exception e) {
			e.printStackTrace();
			contribsWrapper = null;
		}
		return contribsWrapper;
	}

	public UserProfile getUserProfile() {
		return mUserProfile;
	}

	public Discussion setUserProfile(UserProfile userProfile) {
		this.mUserProfile = userProfile;
		return this;
	}

	public long getLoadId() {
		return mLoadId;
	}

	public Discussion setLoadId(long id) {
		this.mLoadId = id;
		return this;
	}

	protected AnucStructWrapper getContributingUsersDataFromRPC() throws DataManagerException {
		// Sends the discussion id, a 0L argument and mPostsPerPage in a single request.
		return Rpc.call(new GetContributingUsersRequest(mId, 0L, mPostsPerPage));
	}

	protected Void sendContributionRPC(Context context, String title, String content) throws DataManagerException {
		return Rpc.call(new SendContributionRequest(mId, title, content, 0L, 0L));
	}

	protected Photo getDiscussionPhotoRPC() throws DataManagerException {
		return null;
	}

	@Override
	public String toString() {
		// For example, the name "Cats" with the default page size gives "Cats(10)".
		return String.format("%s(%s)", mName, mPostsPerPage);
	}

	public long getCategoryId() {
		return mCategoryId;
	}

	public Discussion setCategoryId(long categoryId) {
		this.mCategoryId = categoryId;
		return this;
	}

	public boolean isFavourite() {
		return mFavourite;
	}

	/**
	 * Sets the same flag that isFavourite reads and switchFavourite flips.
	 */
	public Discussion setWatched(boolean watched) {
		this.mFavourite = watched;
		return this;
	}

	public void switchFavourite() {
		this.mFavourite = !this.mFavourite;
	}
}
