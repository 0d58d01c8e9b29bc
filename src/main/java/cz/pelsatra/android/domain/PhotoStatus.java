/*
 * Three-state photo verdict with a lookup by name.
 */
package cz.pelsatra.android.domain;

public enum PhotoStatus {
	/**
	 * Fotografie nebyla posouzena
	 */
	NOT_PROCESSED,

	/**
	 * Fotografie odpovida
	 */
	VERIFIED,

	/**
	 * Fotografie neodpovida
	 */
	REJECTED;

	/**
	 * Matches names ignoring case, so "verified" yields VERIFIED; unknown or null input returns
	 * null.
	 */
	public static PhotoStatus valueOfExtId(final String value) {
		for (PhotoStatus status : values()) {
			if (status.toString().equalsIgnoreCase(value)) {
				return status;
			}
		}
		return null;
	}
}
