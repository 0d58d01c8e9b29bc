/*
 * Mutable, serializable record of one photo: ids and hashes, an optional comment, a moderation
 * status, pixel size and a trim rectangle. Fields are public but also have setters, and some
 * setters take boxed values and turn null into 0. The copy constructor lets holders such as a
 * gallery duplicate photos field by field. Equality and hashing look only at the trim and upload
 * hash.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;

public class Photo implements Serializable {

	private static final long serialVersionUID = 6203667785787050624L;

	public long id;
	public String secureHash;
	public String trim;
	public String comment;
	public String uploadHash;// upload hash
	public String approvalStatus;
	public int width;
	public int height;
	public int trimX;
	public int trimY;
	public int trimW;
	public int trimH;
	public String url;

	public Photo() {
		super();
	}

	/**
	 * Copies every field; strings are shared references, which is enough because String is
	 * immutable.
	 */
	public Photo(Photo old) {
		id = old.id;
		trim = old.trim;
		uploadHash = old.uploadHash;
		secureHash = old.secureHash;
		comment = old.comment;
		approvalStatus = old.approvalStatus;
		width = old.width;
		height = old.height;
		trimX = old.trimX;
		trimY = old.trimY;
		trimW = old.trimW;
		trimH = old.trimH;
		url = old.url;
	}

	public long getId() {
		return id;
	}

	/**
	 * A null id from boxed input becomes 0, the same value a fresh instance holds.
	 */
	public void setId(final Long id) {
		this.id = id == null ? 0 : id;
	}

	public String getTrim() {
		return trim;
	}

	public void setTrim(final String trim) {
		this.trim = trim;
	}

	public String getUploadHash() {
		return uploadHash;
	}

	public void setUploadHash(final String uploadHash) {
		this.uploadHash = uploadHash;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * Two photos are equal when trim and upload hash both match, with null matching only null; id,
	 * status and dimensions are ignored.
	 */
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		final Photo photo = (Photo) obj;

		if (trim != null ? !trim.equals(photo.trim) : photo.trim != null) return false;
		if (uploadHash != null ? !uploadHash.equals(photo.uploadHash) : photo.uploadHash != null) return false;

		return true;
	}

	/**
	 * Mixes the same two fields as equals with the usual 31 multiplier, so equal photos hash
	 * alike.
	 */
	public int hashCode() {
		int result = trim != null ? trim.hashCode() : 0;
		result = 31 * result + (uploadHash != null ? uploadHash.hashCode() : 0);
		return result;
	}

	public void setApprovalStatus(final String approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public String getApprovalStatus() {
		return approvalStatus;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(final Integer width) {
		this.width = width == null ? 0 : width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(final Integer height) {
		this.height = height == null ? 0 : height;
	}

	public void setTrimW(final int trimW) {
		this.trimW = trimW;
	}

	public void setTrimH(final int trimH) {
		this.trimH = trimH;
	}

	public void setTrimX(final int trimX) {
		this.trimX = trimX;
	}

	public void setTrimY(final int trimY) {
		this.trimY = trimY;
	}

	/**
	 * Float division, so 800 by 600 gives about 1.333; with height 0 the result is Infinity, or
	 * NaN if width is also 0, instead of an exception.
	 */
	public float getAspectRatio() {
		return ((float) width) / ((float) height);
	}

	public String getSecureHash() {
		return secureHash;
	}

	public void setSecureHash(final String secureHash) {
		this.secureHash = secureHash;
	}

	/**
	 * A null status counts as approved, as do "approved" and "modified"; any other string,
	 * including "rejected" and "waiting", does not.
	 */
	public boolean isApproved() {
		return approvalStatus == null ||
				"approved".equals(approvalStatus) || 
				"modified".equals(approvalStatus);
	}

	public boolean isRejected () {
		return "rejected".equals(approvalStatus);
	}

	public boolean isWaitingForApproval() {
		return "waiting".equals(approvalStatus);
	}
}
