/*
 * Loads a further page of a user's photos via "profile.get.photos" by sending the user id, the
 * prevPhotoId cursor and a page size, then parses the "data" struct into a PhotoGallery for that
 * user.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.PhotoGallery;

public class FetchMorePhotosRequest extends Request<PhotoGallery> {

	private Long prevPhotoId;
	
	private int count;
	
	private String userId;
	
	public FetchMorePhotosRequest(String userId, Long prevPhotoId, int count) {
		this.userId = userId;
		this.prevPhotoId = prevPhotoId;
		this.count = count;
	}
	
	@Override
	public String getMethodName() {
		return "profile.get.photos";
	}

	@Override
	public Object[] getMethodParams() {
		// prevPhotoId is a boxed Long and is sent as given, including null.
		return new Object[] { userId, prevPhotoId, count };
	}

	@Override
	public PhotoGallery buildResponse(Context c, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper data_ = data.getFrpcStruct("data");
		PhotoGallery result = parser.parsePhotoGallery(data_, userId);
		if (result != null)
		{
			// The cursor used for this request is stored on the result alongside the parsed
			// photos.
			result.setPrevPhotoId(prevPhotoId);
		}
		return result;
	}
}
