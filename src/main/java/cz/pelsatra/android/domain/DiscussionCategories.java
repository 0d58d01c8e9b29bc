/*
 * Lists discussion categories built from a parsed RPC array, with a load time a caller can use for
 * caching.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.backend.request.AnucArrayWrapper;
import cz.pelsatra.android.backend.request.Parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Discussion category list wrapper class, contains also some additional information, like loadedTime
 */
public class DiscussionCategories extends ArrayList<DiscussionCategory> implements Serializable {

	private long mLoadedTime;

	public DiscussionCategories() {
		super();
	}

	public DiscussionCategories(Collection<? extends DiscussionCategory> collection) {
		super(collection);
	}

	/**
	 * A null wrapper yields an empty list. Elements that parse to null or fail isValidForListing
	 * are skipped.
	 */
	public DiscussionCategories(AnucArrayWrapper discsCategs) {
		if (discsCategs != null) {
			for (int i = 0; i < discsCategs.getLength(); i++) {
				try {
					DiscussionCategory category = Parser.parseDiscussionCategory(discsCategs.getFrpcStruct(i));
					if (category != null && category.isValidForListing()) {
						add(category);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public long getLoadedTime() {
		return mLoadedTime;
	}

	public DiscussionCategories setLoadedTime(long loadedTime) {
		this.mLoadedTime = loadedTime;
		return this;
	}
}
