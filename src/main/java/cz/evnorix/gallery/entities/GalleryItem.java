package cz.evnorix.gallery.entities;

/**
 * One page of the gallery: an image, a video (its url gives the thumbnail) or the page shown while
 * more items load.
 */
public class GalleryItem {

    public enum ItemType {
        Image,
        Video,
        Loader
    }

    private final String url;
    private final String description;
    private final String videoUrl;
    private final ItemType itemType;

    public GalleryItem(String url, String description, String videoUrl, ItemType itemType) {
        this.url = url;
        this.description = description;
        this.videoUrl = videoUrl;
        this.itemType = itemType;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public ItemType getItemType() {
        return itemType;
    }
}
