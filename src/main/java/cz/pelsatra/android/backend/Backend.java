/*
 * Keeps one process-wide registry of backend resource and task objects, creating each lazily and
 * returning the same instance afterwards. Every factory builds a string key from a canonical class
 * name plus its arguments, so callers passing equal arguments share one object and its state.
 * disconnect and invalidate fan out over every registered entry. The shown methods never remove an
 * entry, so the map grows with each distinct key.
 */
package cz.pelsatra.android.backend;

import android.content.Context;

import cz.pelsatra.android.backend.resources.AcceptPartnershipTask;
import cz.pelsatra.android.backend.resources.AddToTrashTask;
import cz.pelsatra.android.backend.resources.AskPartnershipTask;
import cz.pelsatra.android.backend.resources.BackendResource;
import cz.pelsatra.android.backend.resources.ChatContactResource;
import cz.pelsatra.android.backend.resources.ChatMessagesResource;
import cz.pelsatra.android.backend.resources.ConfigurationResource;
import cz.pelsatra.android.backend.resources.ContactListResource;
import cz.pelsatra.android.backend.resources.EmptyTrashTask;
import cz.pelsatra.android.backend.resources.GalleryResource;
import cz.pelsatra.android.backend.resources.NewEventsResource;
import cz.pelsatra.android.backend.resources.ProfileResource;
import cz.pelsatra.android.backend.resources.RemoveFromTrashTask;
import cz.pelsatra.android.backend.resources.ReportProfileTask;
import cz.pelsatra.android.backend.resources.SetFavouriteTask;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.backend.resources.UserListResource;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.domain.UserFilter;

import java.util.HashMap;
import java.util.Map;

public class Backend {
    /**
     * Keys are a canonical class name, optionally followed by ':' and the identifying arguments;
     * values are the shared instances returned by the factories.
     */
    private static final Map<String, BackendResource> resources = new HashMap<String, BackendResource>();

    /**
     * Passes the UI identifier to every registered entry, tasks and simple resources alike, so
     * each can drop what it holds for that UI.
     */
    public static void disconnect(Object uiIdentifier) {
        for (String key : resources.keySet()) {
            resources.get(key).disconnect(uiIdentifier);
        }
    }

    /**
     * Only SimpleBackendResource entries are invalidated; task entries fail the instanceof check
     * and are left as they are.
     */
    public static void invalidate() {
        for (BackendResource resource : resources.values()) {
            if (resource instanceof SimpleBackendResource) {
                ((SimpleBackendResource) resource).invalidate();
            }
        }
    }

    // Task resources
    public static AcceptPartnershipTask acceptPartnershipTask(String userId) {
        // For user id 42 the key is the AcceptPartnershipTask canonical name followed by ':42', so
        // each user gets its own task instance. A null userId becomes the text 'null' and is
        // shared like any other id.
        String key = AcceptPartnershipTask.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new AcceptPartnershipTask(userId));
        }
        return (AcceptPartnershipTask) resources.get(key);
    }

    public static AddToTrashTask addToTrashTask(String userId) {
        String key = AddToTrashTask.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new AddToTrashTask(userId));
        }
        return (AddToTrashTask) resources.get(key);
    }

    public static AskPartnershipTask askPartnershipTask(String userId) {
        String key = AskPartnershipTask.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new AskPartnershipTask(userId));
        }
        return (AskPartnershipTask) resources.get(key);
    }

    /**
     * The key has no suffix, so the context passed on the first call is the one kept; contexts
     * passed on later calls are ignored.
     */
    public static EmptyTrashTask emptyTrashTask(Context ctx) {
        String key = EmptyTrashTask.class.getCanonicalName();
        if (!resources.containsKey(key)) {
            resources.put(key, new EmptyTrashTask(ctx));
        }
        return (EmptyTrashTask) resources.get(key);
    }

    public static RemoveFromTrashTask removeFromTrashTask(String userId) {
        String key = RemoveFromTrashTask.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new RemoveFromTrashTask(userId));
        }
        return (RemoveFromTrashTask) resources.get(key);
    }

    public static ReportProfileTask reportProfileTask(String userId) {
        String key = ReportProfileTask.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new ReportProfileTask(userId));
        }
        return (ReportProfileTask) resources.get(key);
    }

    public static SetFavouriteTask setFavouriteTask(String userId) {
        String key = SetFavouriteTask.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new SetFavouriteTask(userId));
        }
        return (SetFavouriteTask) resources.get(key);
    }

    // Simple resources
    public static ChatContactResource chatContactResource(String userId) {
        String key = ChatContactResource.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new ChatContactResource(userId));
        }
        return (ChatContactResource) resources.get(key);
    }

    public static ChatMessagesResource chatMessagesResource(String userId1, String userId2) {
        // Argument order is part of the key: (a, b) and (b, a) produce two keys and therefore two
        // separate resources.
        String key = ChatMessagesResource.class.getCanonicalName() + ":" + userId1 + ":" + userId2;
        if (!resources.containsKey(key)) {
            resources.put(key, new ChatMessagesResource(userId1, userId2));
        }
        return (ChatMessagesResource) resources.get(key);
    }

    /**
     * Single shared instance; Rpc also reaches it through this factory to load the configuration
     * that supplies the CSRF token.
     */
    public static ConfigurationResource configurationResource() {
        String key = ConfigurationResource.class.getCanonicalName();
        if (!resources.containsKey(key)) {
            resources.put(key, new ConfigurationResource());
        }
        return (ConfigurationResource) resources.get(key);
    }

    public static ContactListResource contactListResource(ChatContactsMode mode, Context ctx) {
        // One instance per mode; only the first caller's context reaches the constructor. A null
        // mode throws on toString before the map is touched.
        String key = ContactListResource.class.getCanonicalName() + ":" + mode.toString();
        if (!resources.containsKey(key)) {
            resources.put(key, new ContactListResource(mode, ctx));
        }
        return (ContactListResource) resources.get(key);
    }

    /**
     * Keyed by user only, so a later call with a different context gets the instance built with
     * the first one.
     */
    public static GalleryResource galleryResource(String userId, Context ctx) {
        String key = GalleryResource.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new GalleryResource(userId, ctx));
        }
        return (GalleryResource) resources.get(key);
    }

    public static NewEventsResource newEventsResource() {
        String key = NewEventsResource.class.getCanonicalName();
        if (!resources.containsKey(key)) {
            resources.put(key, new NewEventsResource());
        }
        return (NewEventsResource) resources.get(key);
    }

    public static ProfileResource profileResource(String userId) {
        String key = ProfileResource.class.getCanonicalName() + ":" + userId;
        if (!resources.containsKey(key)) {
            resources.put(key, new ProfileResource(userId));
        }
        return (ProfileResource) resources.get(key);
    }

    public static UserListResource userListResource(UserFilter filter, Context context) {
        // The key uses only the filter's sex, region, district and age ids. Filters equal in these
        // four share one list, and the filter and context from the first call are the ones kept.
        String key = ProfileResource.class.getCanonicalName() + ":" + filter.getSexId() + ":" + filter.getRegionId() + ":" + filter.getDistrictId() + ":" + filter.getAgeId();
        if (!resources.containsKey(key)) {
            resources.put(key, new UserListResource(filter, context));
        }
        return (UserListResource) resources.get(key);
    }
}
