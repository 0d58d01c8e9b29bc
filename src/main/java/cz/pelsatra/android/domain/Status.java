/*
 * Status option built from a keyed server structure, with flags saying whether it appears in a
 * filter and in a profile.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.backend.request.AnucStructWrapper;

import java.io.Serializable;

public class Status implements Serializable {

	private final boolean showInFilter;

	private final boolean showInProfile;

	private final long id;

	private final String filterName;

	private final String name;

	/**
	 * Reads the five entries by fixed keys once; all fields are final afterwards.
	 */
	public Status(AnucStructWrapper struct) {
		showInFilter = struct.getBoolean("show_in_filter");
		showInProfile = struct.getBoolean("show_in_profile");
		id = struct.getLong("id");
		filterName = struct.getString("filter_name");
		name = struct.getString("name");
	}

	public long getId() {
		return id;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getName() {
		return name;
	}

	public boolean isShowInFilter() {
		return showInFilter;
	}

	public boolean isShowInProfile() {
		return showInProfile;
	}
}
