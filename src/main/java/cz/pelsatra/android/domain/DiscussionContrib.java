/*
 * Represents one contribution in a discussion: its own id and its parent's id, author ids,
 * timestamp, title, content, deleted and own-post flags, and any replies as a nested
 * DiscussionContribs. The setters return this so they can be chained, and
 * DiscussionContribs.hasMoreContribs reads getRepliesCount to count loaded items.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;

/**
 * Discussion contribution
 *
 */
public class DiscussionContrib implements Serializable {

	private long mId;
	/**
	 * Id of the contribution this one answers; mParentUserId holds that contribution's author.
	 */
	private long mParentId;
	private long mThreadId;
	private String mUserId;
	private String mParentUserId;
	private long mCreatedDate;
	private String mContent;
	private String mTitle;
	/**
	 * Replies are a full DiscussionContribs, so they carry their own users and counters.
	 */
	private DiscussionContribs mReplies;
	private boolean mDeleted;

	/**
	 * Set from outside through setMyContrib; this class never compares user ids itself.
	 */
	private boolean mMyContrib;

	public boolean isValidForListing() {
		return true;
	}

	@Override
	public String toString(){
		// Returns the title, which may be null.
		return mTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public DiscussionContrib setTitle(String title) {
		this.mTitle = title;
		return this;
	}

	public long getId(){
		return mId;
	}

	public DiscussionContrib setId(long id) {
		this.mId = id;
		return this;
	}

	public long getThreadId() {
		return mThreadId;
	}

	public DiscussionContrib setThreadId(long threadId) {
		this.mThreadId = threadId;
		return this;
	}

	public long getCreateDate() {
		return mCreatedDate;
	}

	public DiscussionContrib setCreateDate(long createDate) {
		this.mCreatedDate = createDate;
		return this;
	}

	public String getContent(){
		return mContent;
	}

	public DiscussionContrib setContent(String content) {
		this.mContent = content;
		return this;
	}

	public String getUserId(){
		return mUserId;
	}

	public DiscussionContrib setUserId(String userId) {
		this.mUserId = userId;
		return this;
	}

	public int getRepliesCount(){
		// Counts only direct replies, and gives 0 when none were set; replies nested inside them
		// are not added.
		return mReplies == null ? 0 : mReplies.size();
	}

	public DiscussionContribs getReplies(){
		return mReplies;
	}

	public DiscussionContrib setReplies(final DiscussionContribs mReplies) {
		this.mReplies = mReplies;
		return this;
	}

	public boolean isMyContrib() {
		return mMyContrib;
	}

	public DiscussionContrib setMyContrib(boolean myContrib) {
		this.mMyContrib = myContrib;
		return this;
	}

	public long getParentId() {
		return mParentId;
	}

	public DiscussionContrib setParentId(long parentId) {
		this.mParentId = parentId;
		return this;
	}

	public String getParentUserId() {
		return mParentUserId;
	}

	public DiscussionContrib setParentUserId(String parentUserId) {
		this.mParentUserId = parentUserId;
		return this;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public DiscussionContrib setDeleted(boolean deleted) {
		this.mDeleted = deleted;
		return this;
	}
}
