/*
 * Lets an object expose and replace its region and district ids.
 */
package cz.pelsatra.android.domain;

public interface HasLocalityId {

    long getRegionId();

    void setRegionId(long regionId);

    long getDistrictId();

    void setDistrictId(long districtId);

}
