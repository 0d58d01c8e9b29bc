/*
 * Pages through one user's photo gallery five photos at a time, keying each next page by the last
 * photo id already loaded. New pages are appended into the existing gallery object, which is
 * returned as the merged result.
 */
package cz.pelsatra.android.backend.resources;

import android.content.Context;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.FetchMorePhotosRequest;
import cz.pelsatra.android.domain.PhotoGallery;

public class GalleryResource extends ListResource<PhotoGallery, Long> {
	private static final int BATCH_SIZE = 5;
	
	private final String userId;

	public GalleryResource(String userId, Context context) {
		super(context);
		this.userId = userId;
	}

	@Override
	protected boolean canLoadMore(PhotoGallery data) {
		return data.isHasMore();
	}

	@Override
	protected PhotoGallery append(PhotoGallery currentData, PhotoGallery newData) {
		currentData.append(newData);
		return currentData;
	}

	@Override
	protected int getTtl() {
		return 600000;
	}

	@Override
	protected PhotoGallery loadInBackground() throws DataManagerException {
		FetchMorePhotosRequest request = new FetchMorePhotosRequest(userId, null, BATCH_SIZE);
		return Rpc.call(request);
	}

	@Override
	protected PhotoGallery loadMoreInBackground(Long prevPhotoId) throws DataManagerException {
		FetchMorePhotosRequest request = new FetchMorePhotosRequest(userId, prevPhotoId, BATCH_SIZE);
		PhotoGallery result = Rpc.call(request);
		// Records on the new page the photo id it was fetched after; the first load passes null
		// instead.
		result.setPrevPhotoId(prevPhotoId);
		return result;
	}

	@Override
	protected Long paramForLoadMore(PhotoGallery data) {
		return data.getLastPhotoId();
	}
}
