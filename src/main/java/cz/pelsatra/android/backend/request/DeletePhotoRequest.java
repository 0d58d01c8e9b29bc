/*
 * Deletes a photo by id via "photo.delete" and returns the server's Boolean, which is null when
 * "data" is missing or null.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class DeletePhotoRequest extends Request<Boolean> {

	private long photoId;
	
	private String uploadHash;

	public DeletePhotoRequest(long photoId, String uploadHash) {
		this.photoId = photoId;
		this.uploadHash = uploadHash;
	}
	
	@Override
	public String getMethodName() {
		return "photo.delete";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] {photoId};
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		Boolean result = data.getBoolean("data");
		return result;
		
	}

}
