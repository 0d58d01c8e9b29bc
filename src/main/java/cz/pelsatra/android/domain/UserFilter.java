/*
 * Mutable search filter of four numeric ids: sex, region, district and age. setLocality keeps
 * region and district consistent with a chosen region or district, and equals and hashCode cover
 * all four ids. toLogEventParams turns the ids into readable names through a Configuration for
 * event logging.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.LogExt;

import java.io.Serializable;

public class UserFilter implements Serializable, HasLocalityId {
	private static final long serialVersionUID = -8115244384610434965L;
    private static final String LOG_TAG = UserFilter.class.getSimpleName();
	private long sexId ;
	private long regionId;
	private long districtId;
	private long ageId;

	public UserFilter() {
	}

	public UserFilter(long sexId, long regionId, long districtId, long ageId) {
		this.sexId = sexId;
		this.regionId = regionId;
		this.districtId = districtId;
		this.ageId = ageId;
	}

	public UserFilter(UserFilter old) {
		this (old.sexId, old.regionId, old.districtId, old.ageId);
	}

	public long getSexId() {
		return sexId;
	}

	public void setSexId(long sexId) {
		this.sexId = sexId;
	}

	public long getRegionId() {
		return regionId;
	}

	public void setRegionId(long regionId) {
		this.regionId = regionId;
	}

	public long getDistrictId() {
		return districtId;
	}

	public void setDistrictId(long districtId) {
		this.districtId = districtId;
	}

	public long getAgeId() {
		return ageId;
	}

	public void setAgeId(long ageId) {
		this.ageId = ageId;
	}

	public boolean equals(final Object obj) {

		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		final UserFilter that = (UserFilter) obj;

		if (ageId != that.ageId) return false;
		if (districtId != that.districtId) return false;
		if (regionId != that.regionId) return false;
		if (sexId != that.sexId) return false;

		return true;
	}

	public int hashCode() {
		// Each long is folded to an int by XOR with its upper 32 bits, then combined with the 31
		// multiplier; for example sexId 1 and the other three 0 give 31·31·31 = 29791.
		int result = (int) (sexId ^ (sexId >>> 32));
		result = 31 * result + (int) (regionId ^ (regionId >>> 32));
		result = 31 * result + (int) (districtId ^ (districtId >>> 32));
		result = 31 * result + (int) (ageId ^ (ageId >>> 32));
		return result;
	}

	public String toString() {
		return "UserFilter{" +
				"sexId=" + sexId +
				", regionId=" + regionId +
				", districtId=" + districtId +
				", ageId=" + ageId +
				'}';
	}

	/**
	 * A null locality clears both ids; a region sets regionId and clears districtId; a district
	 * sets both from itself and its region. Any other Locality type leaves the ids unchanged.
	 */
	public void setLocality(final Locality locality) {
		if (locality == null) {
			districtId = 0;
			regionId = 0;
		} else if (locality instanceof Region) {
			districtId = 0;
			regionId = locality.getId();
		} else if (locality instanceof District) {
			regionId = ((District) locality).getRegion().getId();
			districtId = locality.getId();
		}
	}

    /**
     * Produces three alternating key and value pairs, six strings in all; a lookup that returns
     * null gives an empty value. Any exception, including one from the lookups, is logged and
     * yields an empty array, so callers must accept zero length.
     */
    public String[] toLogEventParams(final Configuration configuration) {
        String[] params;
        try {
            // ageId is narrowed to int for the lookup, so values beyond the int range wrap.
            final Age age = configuration.findAgeById((int) ageId);
            final Sex sex = configuration.getSex(Long.valueOf(sexId));
            final Locality locality = configuration.findLocality(regionId, districtId);
            params = new String[]{
                    "vek", age == null ? "" : age.getTitle(),
                    "pohlavi", sex == null ? "" : sex.getTitleSingular(),
                    "lokace", locality == null ? "" : locality.getName()
            };
        } catch (Exception e) {
            LogExt.e(LOG_TAG, "event params creation failed", e);
            params = new String[]{};
        }
        return params;
    }
}
