/*
 * Converts backend reply structs into domain objects: user profiles, relations, bans, photos,
 * galleries, chat messages, discussions, contributions and discussion users. One instance, created
 * when the class loads, is handed out by getInstance and held by Request subclasses; the static
 * methods need no instance. parseUserProfile is the hub: it calls parsePhoto, parseChatMessage,
 * parseUserRelation, parseBan and parsePhotoGallery, and looks up sex, age, status and locality in
 * the Configuration passed in. Optional keys are checked with containsKey, so when a key is absent
 * its setter is never called.
 */
package cz.pelsatra.android.backend.request;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Ban;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.ChatMessageStatus;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Discussion;
import cz.pelsatra.android.domain.DiscussionCategory;
import cz.pelsatra.android.domain.DiscussionContrib;
import cz.pelsatra.android.domain.DiscussionContribs;
import cz.pelsatra.android.domain.EventType;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.domain.PhotoGallery;
import cz.pelsatra.android.domain.PhotoStatus;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.domain.Status;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.domain.UserRelation;
import cz.pelsatra.android.util.LogExt;
import cz.pelsatra.android.util.Preconditions;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Parser {

    private static final String LOG_TAG = Parser.class.getSimpleName();

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static Parser instance = new Parser();

    public static Parser getInstance() {
        return instance;
    }

    private Parser() {
        // Exists only to defeat instantiation.
    }

    /**
     * The "id" key is required and checked through Preconditions.checkNotNull; every other field
     * may be absent.
     */
    public UserProfile parseUserProfile(AnucStructWrapper profile, Configuration configuration)
            throws DataManagerException {
        UserProfile result = new UserProfile();

        result.setId(Preconditions.checkNotNull(profile.getString("id"), "id can't be null"));
        // The configuration resolves the locality string and writes the result straight into the
        // profile instead of returning it.
        if (profile.containsKey("locality")) {
            configuration.resolveLocality(profile.getString("locality"), result);
        }
        result.setEmail(profile.getString("email"));
        // Sex comes either as an id or as a struct with an url
        if (profile.containsKey("sex_id")) {
            result.setSex(configuration.findSexById(profile.getInt("sex_id")));
        } else {
            // Without "sex_id", a missing "sex" struct leaves sex null; otherwise its "url" string
            // is mapped through Sex.Id.valueOfExtId to the configured Sex.
            AnucStructWrapper sexWrapper = profile.getFrpcStruct("sex");
            result.setSex(sexWrapper == null ? null : configuration.getSex(Sex.Id
                    .valueOfExtId(sexWrapper.getString("url"))));
        }
        result.setPhoto(parsePhoto(profile.getFrpcStruct("photo")));
        // "online" is always read, while "banned" below is set only when the key exists.
        result.setOnline(profile.getBoolean("online"));
        if (profile.containsKey("banned")) {
            result.setBanned(profile.getBoolean("banned"));
        }
        result.setMotto(profile.getString("motto"));
        result.setNickName(profile.getString("nickname"));
        if (profile.containsKey("status_id")) {
            Status status = configuration.findStatusById(profile.getInt("status_id"));
            result.setStatus(status);
        }
        // Age has two forms like sex, but both are optional: "age_id" is tried first, then the
        // "id" inside an "age" struct, and -1 is passed when the number is missing. With neither
        // key, age is left unset.
        if (profile.containsKey("age_id")) {
            result.setAge(configuration.findAgeById(profile.getInt("age_id", -1)));
        } else if (profile.containsKey("age")) {
            AnucStructWrapper ageWrapper = profile.getFrpcStruct("age");
            result.setAge(ageWrapper == null ? null : configuration.findAgeById(ageWrapper.getInt(
                    "id", -1)));
        }
        if (profile.containsKey("last_message")) {
            result.setLastMessage(parseChatMessage(profile.getFrpcStruct("last_message")));
        }
        if (profile.containsKey("my_relation")) {
            result.setMyRelation(parseUserRelation(profile.getFrpcStruct("my_relation")));
        }
        if (profile.containsKey("his_relation")) {
            result.setHisRelation(parseUserRelation(profile.getFrpcStruct("his_relation")));
        }
        // An unread count whose key exists but holds no number becomes 0.
        if (profile.containsKey("new_messages")) {
            result.setNewMessagesCount(profile.getInt("new_messages", 0));
        }
        result.setValid(profile.getBoolean("valid"));
        result.setDeleted(profile.getBoolean("deleted"));
        GregorianCalendar deletedTime = profile.getDateTime("deleted_time");
        // Converted to a Date, or null when the reply has no deletion time.
        result.setDeletedTime(deletedTime != null ? deletedTime.getTime() : null);
        result.setReportedByUser(profile.getBoolean("reported_by_user"));
        result.setTermAccepted(profile.getBoolean("accepted_terms"));
        result.setProfilePhotoStatus(PhotoStatus.valueOfExtId(profile
                .getString("profile_photo_verification_status")));

        // Active bans
        AnucArrayWrapper activeBans = profile.getFrpcArray("active_bans");
        // Bans are set only when the array exists, and each entry is added exactly as parseBan
        // returns it; parseBans, by contrast, skips nulls.
        if (activeBans != null) {
            List<Ban> bans = new ArrayList<Ban>();
            for (int i = 0; i < activeBans.getLength(); i++) {
                bans.add(parseBan(activeBans.getFrpcStruct(i)));
            }
            result.setActiveBans(bans);
        }

        // Parse user gallery
        result.setPhotoGallery(parsePhotoGallery(profile, result.getId()));

        return result;
    }

    /**
     * A null or empty struct means no relation; "trashed" and "favourite" default to false.
     */
    public UserRelation parseUserRelation(AnucStructWrapper relation) {
        if (relation == null || relation.getKeys().isEmpty()) {
            return null;
        }

        return new UserRelation(relation.getString("pair"),
                relation.getBoolean("trashed", false),
                relation.getBoolean("favourite", false));
    }

    /**
     * A missing "expires" gives a ban whose expiry date is null.
     */
    public static Ban parseBan(AnucStructWrapper wrapper) {
        if (wrapper == null) {
            return null;
        }

        GregorianCalendar dateTime = wrapper.getDateTime("expires");
        return new Ban(wrapper.getString("ban_type"), wrapper.getString("reason"),
                dateTime != null ? dateTime.getTime() : null);
    }

    /**
     * An empty struct counts as no photo, the same as null.
     */
    public static Photo parsePhoto(AnucStructWrapper wrapper) {
        if (wrapper == null || wrapper.getKeys().isEmpty()) {
            return null;
        }

        Photo photo = new Photo();
        photo.setId(wrapper.getLong("id"));
        photo.setTrim(wrapper.getString("trim"));
        photo.setUploadHash(wrapper.getString("upload_hash"));
        photo.setSecureHash(wrapper.getString("secure_hash"));
        photo.setComment(wrapper.getString("comment"));
        photo.setWidth(wrapper.getInt("width"));
        photo.setHeight(wrapper.getInt("height"));
        photo.setTrimX(wrapper.getInt("trim_x"));
        photo.setTrimY(wrapper.getInt("trim_y"));
        photo.setTrimW(wrapper.getInt("trim_w"));
        photo.setTrimH(wrapper.getInt("trim_h"));
        photo.setApprovalStatus(wrapper.getString("approval_status"));
        photo.setUrl("https:" + wrapper.getString("url"));
        return photo;
    }

    /**
     * Reads "gallery" and "exists_more" from the profile struct itself and returns null when there
     * is no "gallery" key. Each entry goes through parsePhoto, so empty entries become null items,
     * and "exists_more" defaults to false. parseUserProfile passes the profile id it has already
     * set.
     */
    public PhotoGallery parsePhotoGallery(AnucStructWrapper wrapper, String userId) {
        if (!wrapper.containsKey("gallery")) {
            return null;
        }

        AnucArrayWrapper photoGalleryArray = wrapper.getFrpcArray("gallery");
        List<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < photoGalleryArray.getLength(); i++) {
            photos.add(parsePhoto(photoGalleryArray.getFrpcStruct(i)));
        }
        return new PhotoGallery(photos, wrapper.getBoolean("exists_more", false), userId);
    }

    /**
     * A null struct or a missing message id is logged as an error and yields null. Otherwise
     * "created" becomes epoch milliseconds, and the event type and status are mapped from their
     * string ids.
     */
    public ChatMessage parseChatMessage(AnucStructWrapper message) {
        if (message == null) {
            LogExt.e(LOG_TAG, "FRPC struct is null");
            return null;
        }

        Integer id = message.getInt("id");
        if (id == null) {
            LogExt.e(LOG_TAG, "message ID is null, data: " + message);
            return null;
        }

        long created = message.getDateTime("created").getTimeInMillis();
        String userId = message.getString("user_id");
        String targetUserId = message.getString("target_user_id");
        String text = message.getString("message");
        EventType eventType = EventType.fromId(message.getString("event_type"));
        ChatMessageStatus status = ChatMessageStatus.valueOfExtId(message.getString("status"));

        return new ChatMessage(id, created, userId, targetUserId, text, eventType, status);
    }

    /**
     * The author and the watched flag, which is read from "favourite", are set only when their
     * keys exist.
     */
    public Discussion parseDiscussion(AnucStructWrapper data, Configuration configuration) {
        if (data == null) {
            return null;
        }

        Discussion d = new Discussion()
                .setId(data.getLong("id"))
                .setDescription(data.getString("description"))
                .setName(data.getString("name"))
                .setPostsCount(data.getInt("contribution_count"))
                .setState(data.getString("state"))
                .setCategoryId(data.getLong("category_id"));
        if (data.containsKey("user")) {
            d.setUserProfile(parseDiscussionUser(data.getFrpcStruct("user"), configuration));
        }
        if (data.containsKey("favourite")) {
            d.setWatched(data.getBoolean("favourite"));
        }
        return d;
    }

    /**
     * Null in, null out; only id, description and name are read.
     */
    public static DiscussionCategory parseDiscussionCategory(AnucStructWrapper data) {
        return data == null ? null : new DiscussionCategory()
                .setId(data.getLong("id"))
                .setDescription(data.getString("description"))
                .setName(data.getString("name"));
    }

    /**
     * Parses a contribution and, recursively, its "contributions" replies, passing activeUserId
     * down so every level can mark the user's own posts.
     */
    public DiscussionContrib parseDiscussionContrib(AnucStructWrapper data, String activeUserId) {
        if (data == null) {
            return null;
        }
        // A missing parent id is stored as -1, and a missing deleted flag as false. The
        // contribution counts as the user's own only when activeUserId is non-null and equals
        // "user_id", so a null active user marks nothing as their own.
        DiscussionContrib d =
                new DiscussionContrib()
                        .setId(data.getLong("id"))
                        .setContent(data.getString("content"))
                        .setTitle(data.getString("title"))
                        .setCreateDate(data.getLong("create_date"))
                        .setThreadId(data.getLong("thread_id"))
                        .setUserId(data.getString("user_id"))
                        .setParentId(data.getLong("parent_id", -1L))
                        .setParentUserId(data.getString("parent_user_id"))
                        .setDeleted(data.getBoolean("deleted", false))
                        .setMyContrib(!(activeUserId == null || !activeUserId
                                .equals(data.getString("user_id"))));
        AnucArrayWrapper tmp = data.getFrpcArray("contributions");
        // Replies are set only when the array exists; an empty array gives an empty reply list.
        if (tmp != null) {
            DiscussionContribs replies = new DiscussionContribs();
            int size = tmp.getLength();
            for (int i = 0; i < size; i++) {
                replies.add(this.parseDiscussionContrib(tmp.getFrpcStruct(i), activeUserId));
            }
            d.setReplies(replies);
        }

        return d;
    }

    /**
     * Reads the shorter user struct found in discussions: the required id, sex in the same two
     * forms as full profiles, the photo, the online state and the nickname.
     */
    public static UserProfile parseDiscussionUser(AnucStructWrapper data, Configuration configuration) {
        if (data == null) {
            return null;
        }
        UserProfile u = new UserProfile();
        u.setId(Preconditions.checkNotNull(data.getString("id"), "id can't be null"));
        if (data.containsKey("sex_id")) {
            u.setSex(configuration.findSexById(data.getInt("sex_id")));
        } else {
            AnucStructWrapper sexWrapper = data.getFrpcStruct("sex");
            u.setSex(sexWrapper == null ? null : configuration.getSex(Sex.Id
                    .valueOfExtId(sexWrapper.getString("url"))));
        }
        u.setPhoto(parsePhoto(data.getFrpcStruct("photo")));
        u.setOnline(data.getBoolean("online"));
        u.setNickName(data.getString("nickname"));
        return u;
    }

    /**
     * Always returns a list, empty for a null array, and leaves out any null ban.
     */
    public static List<Ban> parseBans(AnucArrayWrapper frpcArray) {
        List<Ban> ret = new ArrayList<Ban>();
        if (frpcArray != null) {
            int c = frpcArray.getLength();
            for (int i = 0; i < c; i++) {
                Ban b = Parser.parseBan(frpcArray.getFrpcStruct(i));
                if (b != null) {
                    ret.add(b);
                }
            }
        }
        return ret;
    }

}
