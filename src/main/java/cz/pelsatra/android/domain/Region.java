/*
 * Locality for a region, holding its ids, names and districts and whether it is the default. The
 * constructor rejects an empty urlId. Equality and hashing rely only on that urlId, so two regions
 * with the same urlId but different numeric ids or names compare equal.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.ValueUtils;

import java.util.ArrayList;
import java.util.List;

public class Region implements Locality {

	private static final long serialVersionUID = 1068912563705494256L;

	private final long id;
	private final String urlId;
	private final String name;
	private final String nameGenitive;
	private final ArrayList<District> districts;
	private final boolean defaultRegion;

	public Region(long id, String urlId, String name, String nameGenitive, ArrayList<District> districts, boolean defaultRegion) {

		// Checked here because equals and hashCode call methods on urlId and would fail on null.
		Preconditions.checkArgument(!ValueUtils.isEmpty(urlId), "urlId must be set");

		this.id = id;
		this.urlId = urlId;
		this.name = name;
		this.nameGenitive = nameGenitive;
		this.districts = districts;
		this.defaultRegion = defaultRegion;
	}

	public String getUrlId() {
		return urlId;
	}

	public String getName() {
		return name;
	}

	public String getNameGenitive() {
		return nameGenitive;
	}

	@Override public long getId() {
		return id;
	}

	@Override public boolean isDefault() {
		return defaultRegion;
	}

	/**
	 * Returns the stored list itself, so changes made by callers show up in this region.
	 */
	public List<District> getDistricts() {
		return districts;
	}

	public boolean equals(final Object obj) {

		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		final Region region = (Region) obj;
		return urlId.equals(region.urlId);
	}

	public int hashCode() {
		return urlId.hashCode();
	}

	public String toString() {
		return "Region{" + "urlId='" + urlId + '\'' + ", name='" + name + '\'' + '}';
	}
}
