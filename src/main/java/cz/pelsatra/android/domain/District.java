/*
 * Describes a district as an immutable Locality tied to its Region, with equality based on its URL
 * id. The constructor runs the id and urlId checks through Preconditions before storing any field.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.ValueUtils;

public class District implements Locality {
    private static final long serialVersionUID = -7057255071175807986L;

    private long id;
    private final String urlId;
    private final String name;
    private final String nameGenitive;
    private final Region region;
    private final boolean defaultDistrict;

	public District(Long id, String urlId, String name, String nameGenitive, Region region, boolean defaultDistrict) {
		// The checked Long is unboxed into the primitive id field.
		Long checkedId = Preconditions.checkNotNull(id, "id must be set");
		Preconditions.checkArgument(!ValueUtils.isEmpty(urlId), "urlId must be set");
		this.id = checkedId;
        this.urlId = urlId;
        this.name = name;
        this.nameGenitive = nameGenitive;
		this.region = region;
		this.defaultDistrict = defaultDistrict;
	}

	public Region getRegion() {
        return region;
    }

    @Override
	public boolean isDefault() {
		return defaultDistrict;
	}

    @Override
	public long getId() {
        return id;
    }

    @Override
	public String getUrlId() {
        return urlId;
    }

    @Override
	public String getName() {
        return name;
    }

    @Override
	public String getNameGenitive() {
		return nameGenitive;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        District district = (District) o;

        // Only urlId decides equality. Two districts with the same urlId but different ids or
        // names are equal, and hashCode agrees with this.
        return urlId.equals(district.urlId);
    }

    @Override
    public int hashCode() {
        return urlId.hashCode();
    }

    @Override
    public String toString() {
        // Prints only urlId and name, for example District{urlId='a', name='b'}.
        return "District{" +
                "urlId='" + urlId + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
