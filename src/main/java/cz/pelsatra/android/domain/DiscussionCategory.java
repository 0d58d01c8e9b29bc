/*
 * Holds a discussion category's id, name, description and photo, with setters that return this for
 * chaining.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;

/**
 * Discussion category wrapper class
 */
public class DiscussionCategory implements Serializable {

    private long mId;
    private String mName;
    private String mDescription;
    private Photo mPhoto;

    /**
     * Leaves id at 0 and every reference null; Discussions.getCategory returns such an instance
     * when no category is set.
     */
    public DiscussionCategory() {}

    public DiscussionCategory(long mId, String mName, String mDescription, Photo mPhoto) {
        this.mId = mId;
        this.mName = mName;
        this.mDescription = mDescription;
        this.mPhoto = mPhoto;
    }

    /**
     * Always true, so DiscussionCategories keeps every non-null parsed category.
     */
    public boolean isValidForListing() {
        return true;
    }

    /**
     * The class has no equals override, so Discussions.setCategory treats two instances with the
     * same id as different categories.
     */
    public long getId() {
        return mId;
    }

    public DiscussionCategory setId(long id) {
        this.mId = id;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public DiscussionCategory setDescription(String description) {
        this.mDescription = description;
        return this;
    }

    public String getName() {
        return mName;
    }

    public DiscussionCategory setName(String name) {
        this.mName = name;
        return this;
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    public DiscussionCategory setPhoto(Photo photo) {
        this.mPhoto = photo;
        return this;
    }

    @Override
    public String toString() {
        // May return null when no name was set.
        return mName;
    }
}
