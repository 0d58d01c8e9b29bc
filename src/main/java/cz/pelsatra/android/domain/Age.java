/*
 * Holds one age-filter option read from a server struct. It carries a numeric id, a URL id, a
 * title and flags for filter visibility and default choice. Equality and hash use only the id,
 * while sorting uses the URL id.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.backend.request.AnucStructWrapper;

import java.io.Serializable;

public class Age implements Comparable<Age>, Serializable {

    private static final long serialVersionUID = -1381795457595747784L;

	private final int id;
	private final String urlId;
	private final boolean showInFilter;
	private final boolean defaultAge;
	private final String title;

	public Age(AnucStructWrapper data) {
		id = data.getInt("id");
		urlId = data.getString("url");
		// Missing keys default to being shown in the filter and not being the default age.
		showInFilter = data.getBoolean("show_in_filter", true);
		defaultAge = data.getBoolean("default", false);
		title = data.getString("title");
	}

	/** @return the title */
	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return urlId + ": " + title;
	}

	@Override
	public int compareTo(Age filterAge) {

		int ret;
		try {
			// Numeric URL ids compare as numbers, so "18" sorts before "100". If either id is not
			// numeric, both compare as strings.
			ret = Integer.parseInt(urlId) - Integer.parseInt(filterAge.urlId);
		} catch (NumberFormatException nfe) {
			ret = urlId.compareTo(filterAge.urlId);
		}
		return ret;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Age age = (Age) o;

		// Two ages are equal whenever their ids match, whatever their titles or URL ids.
		if (id != age.id)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/** @return the id */
	public int getId() {
		return id;
	}

	/** @return the urlId */
	public String getUrlId() {
		return urlId;
	}

	/** @return the showInFilter */
	public boolean isShowInFilter() {
		return showInFilter;
	}

	/** @return the defaultAge */
	public boolean isDefaultAge() {
		return defaultAge;
	}

    /**
     * Throws NumberFormatException when the URL id is not a decimal integer.
     */
    public int getAgeAsYears() {
        return Integer.parseInt(urlId);
    }
}
