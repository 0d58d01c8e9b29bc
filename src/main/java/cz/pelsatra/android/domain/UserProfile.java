/*
 * Mutable, serializable profile of a user covering identity, appearance, location, photos,
 * relations, bans, chat state and moderation flags, mostly set field by field from outside.
 * Locality resolves to the district when present and otherwise the region. Derived checks combine
 * these fields: a display name fallback built from sex and locality, listing and validity checks,
 * and whether to show profile editing or terms acceptance. Equality and hashing use only the
 * string id.
 */
package cz.pelsatra.android.domain;

import cz.pelsatra.android.util.ValueUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserProfile implements HasLocality, Serializable {

	private static final long serialVersionUID = 8743151499339652628L;

	private String email;
	private String id;
	private long internalId;
	private Age age;
	private Sex sex;
	private Region region;
	private District district;
	private Photo photo;
	private boolean online;
	private PhotoGallery photoGallery;

	private ArrayList<Ban> activeBans;

	private Boolean banned;

	private boolean fullProfile;
	private String motto;

	private Status status;

	private String nickName;

	private Boolean valid;

	private UserRelation myRelation;

	private UserRelation hisRelation;

	private long loadedTime;

	private Boolean termAccepted;

	private PhotoStatus profilePhotoStatus;

	private Date deletedTime;

	public PhotoStatus getProfilePhotoStatus() {
		return profilePhotoStatus;
	}

	public void setProfilePhotoStatus(final PhotoStatus profilePhotoStatus) {
		this.profilePhotoStatus = profilePhotoStatus;
	}

	public Boolean getTermAccepted() {
		return termAccepted;
	}

	/**
	 * Requires myRelation to be set; a null relation throws NullPointerException.
	 */
	public boolean isAdmin () {
		return myRelation.getPartnershipState() == PartnershipState.ADMIN;
	}

	public boolean shouldShowTermAcceptation() {
		// True when terms are not explicitly accepted (null or false) and the profile photo status
		// is VERIFIED.
		return !Boolean.TRUE.equals(termAccepted) && profilePhotoStatus == PhotoStatus.VERIFIED;
	}

	public void setTermAccepted(final Boolean termAccepted) {
		this.termAccepted = termAccepted;
	}

	private Boolean deleted;

	@Override
	public Region getRegion() {
		return region;
	}

	@Override
	public void setRegion(final Region region) {
		this.region = region;
	}

	@Override
	public District getDistrict() {
		return district;
	}

	@Override
	public void setDistrict(final District district) {
		this.district = district;
	}

	public Age getAge() {
		return age;
	}

	public void setAge(final Age age) {
		this.age = age;
	}

	public Sex getSex() {
		return sex;
	}

	public void setSex(final Sex sex) {
		this.sex = sex;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(final boolean online) {
		this.online = online;
	}

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(final Photo photo) {
		this.photo = photo;
	}

	/**
	 * Profiles are equal when their string ids match, with null matching null; every other field
	 * is ignored.
	 */
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		final UserProfile that = (UserProfile) obj;

		if (id != null ? !id.equals(that.id) : that.id != null) return false;

		return true;
	}

	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	public String toString() {
		return "UserProfile{" + "id='" + id + '\'' + ", fullProfile=" + fullProfile + '}';
	}

	public PhotoGallery getPhotoGallery() {
		return photoGallery;
	}

	public void setPhotoGallery(final PhotoGallery photoGallery) {
		this.photoGallery = photoGallery;
	}

	public List<Ban> getActiveBans() {
		return activeBans;
	}

	public void setActiveBans(final List<Ban> activeBans) {
		// Copies the list so later changes to the caller's list do not reach this profile; null
		// stays null.
		this.activeBans = activeBans == null ? null : new ArrayList<Ban>(activeBans);
	}

	public Boolean getBanned() {
		return banned;
	}

	public void setBanned(final Boolean banned) {
		this.banned = banned;
	}

	public boolean isFullProfile() {
		return fullProfile;
	}

	public void setFullProfile(final boolean fullProfile) {
		this.fullProfile = fullProfile;
	}

	public long getInternalId() {
		return internalId;
	}

	public void setInternalId(final long internalId) {
		this.internalId = internalId;
	}

	public void setMotto(final String motto) {
		this.motto = motto;
	}

	public String getMotto() {
		// Never returns null; a missing motto reads as an empty string.
		return motto == null ? "" : motto;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public void setNickName(final String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}

	/**
	 * Falls back only when the stored nickname is empty and a sex is set. Sex and locality are
	 * looked up again in the configuration by sex id and urlId. With both found the result is the
	 * singular title, a space and the locality's genitive name; with only the sex found it is the
	 * singular title. If the sex lookup fails, the stored value is returned unchanged.
	 */
	public String getNickName(Configuration configuration) {
		String nickName = this.nickName;
		if (ValueUtils.isEmpty(nickName) && getSex() != null) {
			final Sex sex = configuration.getSex(getSex().getId());
			Locality locality = getLocality();
			if (locality != null) {
				locality = configuration.findLocality(getLocality().getUrlId());
			}
			if (sex != null && locality != null) {
				nickName = sex.getTitleSingular() + " " + locality.getNameGenitive();
			} else if (sex != null) {
				nickName = sex.getTitleSingular();
			}
		}
		return nickName;
	}

	public void setValid(final Boolean valid) {
		this.valid = valid;
	}

	public Boolean getValid() {
		return valid;
	}

	public UserRelation getMyRelation() {
		return myRelation;
	}

	public void setMyRelation(final UserRelation myRelation) {
		this.myRelation = myRelation;
	}

	public UserRelation getHisRelation() {
		return hisRelation;
	}

	public void setHisRelation(final UserRelation hisRelation) {
		this.hisRelation = hisRelation;
	}

	public long getLoadedTime() {
		return loadedTime;
	}

	public void setLoadedTime(final long loadedTime) {
		this.loadedTime = loadedTime;
	}

	/**
	 * Listing needs only the presence of a photo.
	 */
	public boolean isValidForListing() {
		return photo != null;
	}

	public Locality getLocality() {
		// District wins over region; the result is null only when both are null.
		return district == null ? region : district;
	}

	private ChatMessage lastMessage;

	public ChatMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(final ChatMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	private Integer newMessagesCount;

	public Integer getNewMessagesCount() {
		return newMessagesCount;
	}

	public void setNewMessagesCount(final Integer newMessagesCount) {
		this.newMessagesCount = newMessagesCount;
	}

	public boolean hasNewMessages() {
		// A null count counts as no new messages.
		return newMessagesCount != null && newMessagesCount > 0;
	}

	private Boolean reportedByUser;

	public Boolean getReportedByUser() {
		return reportedByUser;
	}

	public void setReportedByUser(Boolean reportedByUser) {
		this.reportedByUser = reportedByUser;
	}

	/**
	 * Joins locality name and age title with ", ", so name "A" and title "B" give "A, B". Either
	 * part alone is added without a separator, and with neither the result is empty.
	 */
	public String getInfo() {
		final StringBuilder info = new StringBuilder();
		final Locality locality = getLocality();
		if (locality != null) {
			info.append(locality.getName());
		}
		if (age != null) {
			if (info.length() > 0) {
				info.append(", ");
			}
			info.append(age.getTitle());
		}
		return info.toString();
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(final Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Computes validity once: false if photo, stored nickname (not the Configuration fallback),
	 * locality or age is missing, otherwise true. Once set, here or by setValid, it is not
	 * recomputed.
	 */
	public void computeValidityIfNeeded() {
		if (valid == null) {
			valid = (getPhoto() == null || ValueUtils.isEmpty(getNickName()) || getLocality() == null || getAge() == null) ? false : true;
		}
	}

	public boolean shouldShowEditProfile () {
		boolean showEdit;
		if (valid == null) {
			// Without a stored validity this applies its own check, which also needs a sex, a
			// photo id other than 0 and a region specifically, and ignores district.
			showEdit = !(age != null && sex != null && !ValueUtils.isEmpty(nickName) && photo != null && photo.getId() != 0 && region != null);
		} else {
			// A stored validity decides directly: valid hides editing, invalid shows it.
			showEdit = valid ? false : true;
		}
		return showEdit;
	}

	public Date getDeletedTime() {
		return deletedTime;
	}

	public void setDeletedTime(final Date deletedTime) {
		this.deletedTime = deletedTime;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
