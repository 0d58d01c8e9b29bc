/*
 * Sex option read from a keyed server structure, with an enum that maps the external url value to
 * one of four identities. Equality, hashing and toString all go through that enum value, not the
 * numeric id.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.backend.request.AnucStructWrapper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Sex implements Serializable {

    private static final long serialVersionUID = 7717160537768659873L;

	private final long idNumeric;
	private final Id id;
	private final String titlePlural;
	private final String titleSingular;
	private final String nextPageLabel;
	private final boolean defaultSex;

	/**
	 * The "url" entry goes through Id.valueOfExtId, so an unknown value throws
	 * IllegalStateException here, while a missing one leaves id null; "default" falls back to
	 * false.
	 */
	public Sex(AnucStructWrapper data) {
		idNumeric = data.getLong("id");
		id = Id.valueOfExtId(data.getString("url"));
		titlePlural = data.getString("title");
		titleSingular = data.getString("nominativ");
		nextPageLabel = data.getString("nextpage");
		defaultSex = data.getBoolean("default", false);
	}

	public Id getId() {
		return id;
	}

	public long getIdNumeric() {
		return idNumeric;
	}

	public String getTitlePlural() {
		return titlePlural;
	}

	public String getTitleSingular() {
		return titleSingular;
	}

	public String getNextPageLabel() {
		return nextPageLabel;
	}

	public boolean isDefaultSex() {
		return defaultSex;
	}

    public boolean equals(final Object obj) {

        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final Sex filterSex = (Sex) obj;
        return id.equals(filterSex.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

	@Override public String toString() {
		return id.toString();
	}

	/**
	 * Each constant holds a set of external ids; MAN and WOMAN accept two strings each, the others
	 * one.
	 */
	public static enum Id {

        MAN("kluci","muzi"),
        WOMAN("holky", "zeny"),
        LESBIAN("lesbicky"),
        GAY("gayove");

		private final Set<String> extIds;

		Id(final String... extIds) {
			this.extIds = new HashSet<String>(Arrays.asList(extIds));
		}

		/**
		 * Null input returns null and a known string returns its constant; any other string throws
		 * instead of returning null.
		 */
		public static Id valueOfExtId(final String extId) {
			if (extId != null) {
				for (Id id : values()) {
					if (id.extIds.contains(extId)) {
						return id;
					}
				}
				throw new IllegalStateException("unknwon sex " + extId);
			}
			return null;
		}

	}
}
