/*
 * Holds one page of photos plus a hasMore flag, an owner user id and the id of the photo this page
 * follows. append grows the list only when the next page names this gallery's last photo id as its
 * predecessor, so pages join in order. The copy constructor duplicates each Photo, so edits to the
 * copy leave the original untouched.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.ValueUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoGallery implements Serializable {

	private static final long serialVersionUID = -4240617413482184949L;

	private List<Photo> photos;
	private boolean hasMore;
	private String userId;
	private Long prevPhotoId;

	public PhotoGallery(List<Photo> photos, boolean hasMore) {
		this.photos = photos;
		this.hasMore = hasMore;
	}

	public PhotoGallery(List<Photo> photos, boolean hasMore, String userId) {
		this.photos = photos;
		this.hasMore = hasMore;
		this.userId = userId;
	}

	/**
	 * A null photo list stays null in the copy; otherwise each Photo is copied through its copy
	 * constructor.
	 */
	public PhotoGallery(PhotoGallery old) {

		if (old.photos != null) {
			photos = new ArrayList<Photo>(old.photos.size());
			for (Photo photo : old.photos) {
				photos.add(new Photo(photo));
			}
		}
		hasMore = old.hasMore;
		userId = old.userId;
		prevPhotoId = old.prevPhotoId;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(final boolean hasMore) {
		this.hasMore = hasMore;
	}

	public String toString() {
		return "PhotoGallery{" +
		       "photos=" + photos +
		       ", hasMore=" + hasMore +
		       '}';
	}

	public int size () {
		return photos == null ? 0 : photos.size();
	}

	public String getUserId() {
		return userId;
	}

	public void setPrevPhotoId(final Long prevPhotoId) {
		this.prevPhotoId = prevPhotoId;
	}

	public Long getPrevPhotoId() {
		return prevPhotoId;
	}

	public Long getLastPhotoId() {
		// Null for a null or empty list, otherwise the last photo's id boxed to Long.
		return ValueUtils.isEmpty(photos) ? null : photos.get(photos.size() - 1).getId();
	}

	/**
	 * Example: with photos ending at id 42, an extension whose prevPhotoId is 42 is appended and
	 * its hasMore replaces ours; prevPhotoId 41 or null returns false and changes nothing. An
	 * empty gallery never accepts, since its last id is null.
	 */
	public boolean append(final PhotoGallery photoGalleryExtend) {

		boolean result;
		if (photoGalleryExtend != null && photoGalleryExtend.getPrevPhotoId() != null &&
				photoGalleryExtend.getPrevPhotoId().equals(getLastPhotoId())) {
			photos.addAll(photoGalleryExtend.getPhotos());
			hasMore = photoGalleryExtend.hasMore;
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Linear scan returning the first position whose id matches, or -1; unlike size(), it expects
	 * a non-null list.
	 */
	public int findIndexById (final long photoId) {
		int idx = -1;
		for (Photo photo : photos) {
			idx++;
			if (photo.getId() == photoId) {
				return idx;
			}
		}

		return -1;
	}

	public void remove(final int photoIdx) {
		photos.remove(photoIdx);
	}
}
