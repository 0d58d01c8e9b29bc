package cz.pelsatra.android.domain;

/**
 * Holds a region and a district, nothing else.
 */
public class SimpleLocality implements HasLocality {

    private Region region;
    private District district;

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public District getDistrict() {
        return district;
    }

    @Override
    public void setDistrict(District district) {
        this.district = district;
    }
}
