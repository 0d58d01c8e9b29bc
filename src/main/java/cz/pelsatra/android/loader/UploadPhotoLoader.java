/*
 * Uploads one photo, given by content Uri with a photo type and an optional comment, to the
 * backend on a loader thread and returns the created Photo wrapped in a Result. The type, Uri and
 * comment travel in a bundle built by createArgs and are read back by the private getters when the
 * request is built.
 */
package cz.pelsatra.android.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.request.UploadPhotoRequest;
import cz.pelsatra.android.domain.Photo;

public class UploadPhotoLoader extends AsyncLoader<Photo> {

	private static final String ARG_PHOTO_TYPE = "photoType";
	private static final String ARG_PHOTO_URI = "photoFileUri";
	private static final String ARG_COMMENT = "comment";

	private Bundle args;

	public UploadPhotoLoader(Context context, Bundle args) {
		super(context);
		this.args = args;
	}

	@Override
	public Bundle getArgs() {
		return args;
	}

	@Override
	public Result<Photo> loadInBackground() {
		// Any exception from building or sending the request becomes an error result instead of
		// escaping the loader.
		try {
			Photo photo = Rpc.call(new UploadPhotoRequest(getContext(), getPhotoType(), getPhotoUri(), getComment()));
			return Result.ok(photo);
		} catch (Exception e) {
			return Result.error(e, "photo upload failed");
		}
	}
	
	private Uri getPhotoUri() {
		return args.getParcelable(ARG_PHOTO_URI);
	}
	
	private String getComment() {
		return args.getString(ARG_COMMENT);
	}
	
	private UploadPhotoRequest.PhotoType getPhotoType() {
		return (UploadPhotoRequest.PhotoType) args.getSerializable(ARG_PHOTO_TYPE);
	}

	public static Bundle createArgs(UploadPhotoRequest.PhotoType type, Uri photoUri, String comment) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_PHOTO_TYPE, type);
		args.putParcelable(ARG_PHOTO_URI, photoUri);
		args.putString(ARG_COMMENT, comment);
		return args;
	}

}
