/*
 * Lets an object expose and replace its Region and District objects.
 */
package cz.pelsatra.android.domain;

public interface HasLocality {

    Region getRegion();

    void setRegion(Region region);

    District getDistrict();

    void setDistrict(District district);

}
