/*
 * Asks the backend method "profile.filter" for a page of profiles matching a filter and returns
 * them as a Profiles result. The four filter ids, the excluded user ids and the wanted count are
 * sent by position. Each entry of the reply's "profiles" array goes through the shared Parser, and
 * only profiles valid for listing are kept, together with the reply's "exists_more" flag.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Profiles;
import cz.pelsatra.android.domain.UserFilter;
import cz.pelsatra.android.domain.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class GetUserProfileListRequest extends Request<Profiles> {

    private UserFilter filter;
    private int count;
    /**
     * Users the server should leave out; the two-argument constructor passes an empty list.
     */
    private List<String> excludeUserIds;

    public GetUserProfileListRequest(UserFilter filter, int count) {
        this(filter, count, new ArrayList<String>());
    }

    public GetUserProfileListRequest(UserFilter filter, int count, List<String> excludeUserIds) {
        this.filter = filter;
        this.count = count;
        this.excludeUserIds = excludeUserIds;
    }

    @Override
    public String getMethodName() {
        return "profile.filter";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                filter.getSexId(),
                filter.getRegionId(),
                filter.getDistrictId(),
                filter.getAgeId(),
                excludeUserIds,
                count
        };
    }

    @Override
    public Profiles buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        AnucStructWrapper dataData = data.getFrpcStruct(DATA);
        AnucArrayWrapper profilesArray = dataData.getFrpcArray("profiles");
        List<UserProfile> profiles = new ArrayList<UserProfile>();

        // A missing "profiles" array gives an empty list, and "exists_more" is still read.
        if (profilesArray != null) {
            for (int i = 0; i < profilesArray.getLength(); i++) {
                UserProfile profileProfile = parser.parseUserProfile(profilesArray.getFrpcStruct(i),
                        configuration());
                // Entries failing this check are dropped, so 10 entries with 2 invalid give 8
                // profiles.
                if (profileProfile.isValidForListing()) {
                    profiles.add(profileProfile);
                }
            }
        }
        return new Profiles(profiles, dataData.getBoolean("exists_more"));
    }

}
