/*
 * Sets a photo's comment via "photo.edit" by sending the photo id and a map of the changed fields,
 * logs an analytics event, and returns the server's Boolean.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class EditPhotoRequest extends Request<Boolean> {

	private long photoId;
	
	private String comment;

	public EditPhotoRequest(long photoId, String comment) {
		this.photoId = photoId;
		this.comment = comment;
	}
	
	@Override
	public String getMethodName() {
		return "photo.edit";
	}

	@Override
	public Object[] getMethodParams() {
		// Built fresh on each call; "comment" is always put, even when it is null.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("comment", comment);
		return new Object[] {photoId, data};
	}

	@Override
	public Boolean buildResponse(Context c, AnucStructWrapper data) throws DataManagerException
	{
		Utils.logEvent("kometarFoto");

		// Null when "data" is missing or null.
		Boolean result = data.getBoolean("data");
		
		return result;
		
	}

}
