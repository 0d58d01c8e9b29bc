/*
 * Holds one page of discussions for a single category, with cache metadata: the load time, an
 * expired flag and whether more pages exist. Merging pages through addAll copies that metadata.
 * setCategory empties the list whenever the category changes, so items from different categories
 * don't mix.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Discussion list wrapper class, contains also some additional information, like loadedTime
 */
public class Discussions extends ArrayList<Discussion> implements Serializable {

	private DiscussionCategory mCategory;

	/*load time for cache*/
	private long mLoadedTime = 0;
	/*expired*/
	private boolean mExpired = false;
	/*exist more list*/
	private boolean mExistsMore = false;

	public Discussions() {
	}

	public void addAll(Discussions discussions){
		super.addAll(discussions);
		copy(discussions);
	}

	public void addAll(int index, Discussions discussions) {
		// The items go before this page, which keeps its own exists-more flag.
		boolean existsMore = mExistsMore;
		super.addAll(index, discussions);
		copy(discussions);
		mExistsMore = existsMore;
	}

	private void copy(Discussions discussions) {
		this.mLoadedTime = discussions.mLoadedTime;
		this.mExpired = discussions.mExpired;
		this.mExistsMore = discussions.mExistsMore;
		this.mCategory = discussions.mCategory;
	}

	/**
	 * if discussions are expired
	 * @return true for expired
	 */
	public boolean isExpired() {
		return mExpired;
	}

	@Override
	public Discussion get(int index){
		// Returns null past the end instead of throwing; a negative index still reaches
		// ArrayList.get and throws.
		return super.size() > index ? super.get(index) : null;
	}

	public long getId(){
		// Gives 0 when no category is set.
		return mCategory != null ? mCategory.getId() : 0L;
	}

	public Discussions setLoadedTime(long loadedTime) {
		this.mLoadedTime = loadedTime;
		return this;
	}

	public long getLoadedTime() {
		return mLoadedTime;
	}

	public boolean existsMore() {
		return mExistsMore;
	}

	public Discussions setExistsMore(boolean existsMore) {
		this.mExistsMore = existsMore;
		return this;
	}

	public boolean shouldRemove(Discussion discussion){
		// True when the discussion belongs to another category. A discussion left at category id
		// -1 is removed unless this list's id is also -1.
		return getId() != discussion.getCategoryId();
	}

	public DiscussionCategory getCategory() {
		// Never null: without a category it returns a new, unstored category with id 0.
		return mCategory == null ? new DiscussionCategory() : mCategory;
	}

	public boolean setCategory(DiscussionCategory category) {
		// Only the same instance counts as unchanged. Any other instance clears the items but
		// keeps the load time and flags, then returns false.
		if(mCategory == null || !mCategory.equals(category)){
			this.clear();
			mCategory = category;
			return false;
		}
		return true;
	}

	public long[] getItemsIDs(){
		int size = size();
		long[] ret = new long[size];
		Discussion mItem;

		for(int i = 0; i < size; i++){
			// Uses the overridden get; the index stays below size, so it never returns null here.
			mItem = get(i);
			ret[i] = mItem.getId();
		}

		return ret;
	}
}
