/*
 * Reads the profile photo feed through profile.photo.feed and turns each photo entry into the
 * posting user's profile, with that one photo as its gallery. The optional lastPhotoId is sent
 * first, ahead of the limit. The result is a UserProfileList carrying the exists_more flag and the
 * load time.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserProfileList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetFavouritesRequest extends Request<UserProfileList> {

	private int limit;
	private Long lastPhotoId;
	
	public GetFavouritesRequest(int limit) {
		// Passes a null lastPhotoId, which is still sent as the first argument.
		this(limit, null);
	}
	
	public GetFavouritesRequest(int limit, Long lastPhotoId) {
		this.limit = limit;
		this.lastPhotoId = lastPhotoId;
	}
	
	@Override
	public String getMethodName() {
		return "profile.photo.feed";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { lastPhotoId, limit };
	}
	
	@Override
	public UserProfileList buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper frpcStruct = data.getFrpcStruct("data");
		AnucArrayWrapper photoArray = frpcStruct.getFrpcArray("photos");
		List<UserProfile> favourites = new ArrayList<UserProfile>(photoArray.getLength());
		
		int l = photoArray.getLength();
		for (int i = 0; i < l; i++) {
			final AnucStructWrapper photoData = photoArray.getFrpcStruct(i);
			// The photo and its user come from the same entry; the user sits in the nested user
			// struct.
			Photo lastPhoto = Parser.parsePhoto(photoData);
			UserProfile userProfile = parser.parseUserProfile(photoData.getFrpcStruct("user"), configuration());
			// Each profile gets a one-photo gallery keyed by its own id, so a user with two photos
			// in the feed appears as two separate profiles.
			userProfile.setPhotoGallery(new PhotoGallery(Arrays.asList(lastPhoto), false, userProfile.getId()));
			favourites.add(userProfile);
		}

		// A missing exists_more reads as false.
		UserProfileList profileList = new UserProfileList(frpcStruct.getBoolean("exists_more", false), favourites);
		profileList.setLoadedTime(System.currentTimeMillis());
		
		return profileList;
	}
}
