/*
 * Fetches one user's complete profile by id through "profile.get". The "profile" struct is parsed
 * first, then the sibling "my_relation" and "his_relation" structs are parsed and attached to it.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.UserProfile;

public class GetUserProfileRequest extends Request<UserProfile> {

    private String id;

    public GetUserProfileRequest(String id) {
        this.id = id;
    }

    @Override
    public String getMethodName() {
        return "profile.get";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                id
        };
    }

    @Override
    public UserProfile buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        AnucStructWrapper dataData = data.getFrpcStruct(DATA);
        UserProfile profile = parser.parseUserProfile(dataData.getFrpcStruct("profile"), configuration());
        // These replace any relations parseUserProfile read inside "profile"; an empty struct
        // gives null.
        profile.setMyRelation(parser.parseUserRelation(dataData.getFrpcStruct("my_relation")));
        profile.setHisRelation(parser.parseUserRelation(dataData.getFrpcStruct("his_relation")));
        // Flags the result as complete; the list request never sets this.
        profile.setFullProfile(true);
        return profile;
    }
}
