/*
 * A list of user profiles that also records whether more can be fetched; the constructor copies
 * the given entries.
 */
package cz.pelsatra.android.domain;

import java.util.ArrayList;
import java.util.List;

public class Profiles extends ArrayList<UserProfile> {
	private final boolean hasMore;

	public Profiles(final List<UserProfile> profiles, final boolean hasMore) {
		this.hasMore = hasMore;
		addAll(profiles);
	}

	public boolean hasMore() {
		return hasMore;
	}

}
