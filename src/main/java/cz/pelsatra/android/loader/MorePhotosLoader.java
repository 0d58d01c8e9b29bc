/*
 * Fetches the next batch of a user's gallery photos from the backend, BATCH_SIZE at a time, and
 * can merge them into a gallery the caller already holds. The bundle from one of the static
 * factories chooses the request: a user id alone, a user id with the last photo id seen, a user id
 * with a photo that must end up loaded, or a whole existing gallery. When a requested photo id is
 * given, loadInBackground keeps fetching pages until that photo appears or the server reports no
 * more.
 */
package cz.pelsatra.android.loader;

import android.content.Context;
import android.os.Bundle;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.FetchMorePhotosRequest;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.util.LogExt;

import java.util.HashSet;
import java.util.Set;

public class MorePhotosLoader extends AsyncLoader<PhotoGallery> {

	public static final int BATCH_SIZE = 10;

	private static final String LOG_TAG = App.LOG_TAG_PREFIX + MorePhotosLoader.class.getSimpleName();

	private static final String ARG_LAST_PHOTO_ID = "lastPhotoId";
	private static final String ARG_REQUESTED_PHOTO_ID = "requestedPhotoId";
	private static final String ARG_USER_ID = "userId";
	private static final String ARG_PHOTO_GALLERY = "photoGallery";

	private final Bundle args;

	public MorePhotosLoader(Context context, Bundle args) {
		super(context);
		this.args = args;
	}

	@Override
	public Bundle getArgs() {
		return args;
	}

	@Override
	public Result<PhotoGallery> loadInBackground() {
		try {
			Long requestedPhotoId = null;
			String userId = args.getString(ARG_USER_ID);
			Long lastPhotoId = null;
			if (args.containsKey(ARG_LAST_PHOTO_ID)) {
				lastPhotoId = args.getLong(ARG_LAST_PHOTO_ID);
			}
			if(args.containsKey(ARG_REQUESTED_PHOTO_ID))
				requestedPhotoId = args.getLong(ARG_REQUESTED_PHOTO_ID);
			
			PhotoGallery oldPhotoGallery = null;
			
			// A passed gallery overrides the user id and last photo id read from the bundle, so
			// paging continues from the gallery's end; createArgs(PhotoGallery) stores no user id
			// key at all.
			if (args.containsKey(ARG_PHOTO_GALLERY)) {
				oldPhotoGallery = (PhotoGallery) args.getSerializable(ARG_PHOTO_GALLERY);
				if (oldPhotoGallery != null) {
					userId = oldPhotoGallery.getUserId();
					lastPhotoId = oldPhotoGallery.getLastPhotoId();
				}
			}
			
			PhotoGallery photoGallery = Rpc.call(new FetchMorePhotosRequest(userId, lastPhotoId, BATCH_SIZE));
			// The new page is merged into the old gallery, and that merged gallery becomes the
			// result.
			if (oldPhotoGallery != null) {
				oldPhotoGallery.append(photoGallery);
				photoGallery = oldPhotoGallery;
			}
			
			// Example: with requestedPhotoId 42, if the first page of 10 lacks it and hasMore is
			// true, another page after the current last id is fetched, its ids are added, and the
			// check repeats. If hasMore is already false, the loop never runs even when 42 was not
			// found.
			if(requestedPhotoId != null && photoGallery != null) {
				Set<Long> photoIds = new HashSet<Long>(photoGallery.size());
				appendIds(photoGallery, photoIds);
				
				while (photoGallery.isHasMore()) {
					
					if(photoIds.contains(requestedPhotoId) ) {
						break;
					}
					
					LogExt.i(LOG_TAG, "fetched photos don't contain requested one - fetching more photos");
					
					PhotoGallery pg = Rpc.call(new FetchMorePhotosRequest(userId, photoGallery.getLastPhotoId(), BATCH_SIZE));
					// An empty or null page clears hasMore, so the returned gallery reads as
					// exhausted.
					if (pg == null || pg.size() == 0) {
						photoGallery.setHasMore(false);
						break;
					}
					// When append returns false, the page's ids are not collected and the search
					// stops.
					if(photoGallery.append(pg)) {
						appendIds(pg, photoIds);
					} else {
						break;
					}
					
				}
				
			}

			return Result.ok(photoGallery);
		} catch (DataManagerException e) {
			return Result.error(e, "retrieving more photos failed");
		}

	}
	
	private void appendIds(PhotoGallery photoGallery, Set<Long> photoIds) {
		for(Photo photo : photoGallery.getPhotos()) {
			photoIds.add(photo.getId());
		}
	}

	/** Arguments for refreshing constructor */
	public static Bundle createArgs(String userId, long lastPhotoId) {
		Bundle args = createArgs(userId);
		args.putLong(ARG_LAST_PHOTO_ID, lastPhotoId);
		return args;
	}
	
	public static Bundle createRequestedPhotoArgs(String userId, long requestedPhotoId) {
		Bundle args = createArgs(userId);
		args.putLong(ARG_REQUESTED_PHOTO_ID, requestedPhotoId);
		return args;
	}

	/** Arguments for one time loading constructor */
	public static Bundle createArgs(String userId) {
		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, userId);
		return args;
	}

	/** Arguments for updating existing gallery constructor */
	public static Bundle createArgs(PhotoGallery photoGallery) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_PHOTO_GALLERY, photoGallery);
		return args;
	}
}
