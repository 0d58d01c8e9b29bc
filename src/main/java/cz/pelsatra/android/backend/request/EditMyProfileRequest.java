/*
 * Edits the current user's profile via "profile.edit" by sending a single map that holds only the
 * fields the caller supplied, then parses the updated profile from the response. Null arguments
 * are left out of the map, so a call that passes only a nickname sends only "nickname".
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.District;
import cz.pelsatra.android.domain.Locality;
import cz.pelsatra.android.domain.Region;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.domain.UserProfile;

import java.util.HashMap;

public class EditMyProfileRequest extends Request<UserProfile> {

	/**
	 * Filled once in the constructor; getMethodParams sends this same map on every call.
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();
	
	private Configuration configuration;

	public EditMyProfileRequest(Configuration configuration, String nickname, Sex sex, Locality loc, Integer age, Long statusId, String motto) {
		this.configuration = configuration;
		if (nickname != null) {
			data.put("nickname", nickname);
		}
		if (motto != null) {
			data.put("motto", motto);
		}
		if (sex != null) {
			data.put("sex_id", sex.getIdNumeric());
		}
		// A District sends both ids, with the region taken from its parent. A Region sends its id
		// and district 0. Any other Locality, or null, sends neither.
		if (loc instanceof District) {
			District d = (District) loc;
			data.put("district_id", d.getId());
			data.put("region_id", d.getRegion().getId());
		} else if (loc instanceof Region) {
			data.put("region_id", loc.getId());
			data.put("district_id", 0);
		}
		if (age != null) {
			data.put("age_id", age);
		}
		if (statusId != null) {
			data.put("status_id", statusId);
		}
	}
	
	@Override
	public String getMethodName() {
		return "profile.edit";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { data };
	}

	@Override
	public UserProfile buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		// Expects a "user" struct inside "data"; the configuration captured by the constructor is
		// handed to the parser.
		return parser.parseUserProfile(data.getFrpcStruct("data").getFrpcStruct("user"), configuration);
	}
}
