/*
 * Maps String keys to UserProfile objects for users who appear in discussion contributions, with a
 * settable load time.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class to hold user data in discussions
 *
 */
public class DiscussionUsers extends HashMap<String, UserProfile> implements Serializable {

	private long mLoadedTime;

	public DiscussionUsers() {
		super();
	}

	public DiscussionUsers setLoadedTime(long loadedTime) {
		this.mLoadedTime = loadedTime;
		return this;
	}
}
