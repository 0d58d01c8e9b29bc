/*
 * Uploads a photo into the signed-in user's own gallery through UploadPhotoLoader, then
 * invalidates that gallery resource. createArgs fixes the photo type to GALLERY.
 */
package cz.pelsatra.android.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.request.UploadPhotoRequest;
import cz.pelsatra.android.backend.resources.GalleryResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Photo;

public class UploadMyGalleryPhotoLoader extends UploadPhotoLoader {

	private final GalleryResource galleryResource;

	public UploadMyGalleryPhotoLoader(Context context, Bundle args) {
		super(context, args);
		Configuration configuration = Backend.configurationResource().getData();
		// Without a loaded configuration or user there is no gallery to invalidate, so
		// galleryResource stays null and the later invalidation is skipped.
		if(configuration != null && configuration.getUser() != null)
		{
			String myUserId = Backend.configurationResource().getData().getUser().getId();
			galleryResource = Backend.galleryResource(myUserId, context);
		}
		else
			galleryResource = null;
	}

	@Override
	public Result<Photo> loadInBackground() {
		try {
			Result<Photo> result = super.loadInBackground();
			// The invalidation is posted to the main looper, so it runs on the UI thread instead
			// of the loader thread. It is posted whether the upload result is ok or an error.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
					@Override
					public void run() {
						if(galleryResource != null)
							galleryResource.invalidate();
					}
			});
			return result;
		} catch (Exception e) {
			return Result.error(e, "uploading photo failed");
		}
	}
	
	public static Bundle createArgs(Uri photoUri, String comment) {
		return UploadPhotoLoader.createArgs(UploadPhotoRequest.PhotoType.GALLERY, photoUri, comment);
	}
}
