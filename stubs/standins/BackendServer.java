/*
 * Stand-in for the app's backend server: FastRPC over HTTP POST at /RPC2, answering every method the app's
 * request classes call from the in-memory Store, in the envelope {status, statusMessage, csrf_token, push_token,
 * data}. Every method but configuration.get needs the X-Csrf-Token that an answer gave; the logged-in user comes
 * from the cookie ds that the LoginServer hands out.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standins.Store.Contribution;
import standins.Store.Discussion;
import standins.Store.Event;
import standins.Store.Photo;
import standins.Store.User;

public final class BackendServer {
    /** Methods that answer without a logged-in user. */
    private static final Set<String> PUBLIC = Set.of("configuration.get", "profile.get", "profile.filter", "profile.get.photos",
            "discussion.list", "discussion.search", "discussion.hpList", "discussion.listContributions",
            "discussion.listCategories", "license.get");
    private static final int THREADS_PER_PAGE = 10, GALLERY_IN_PROFILE = 5;

    /** An answer with a status other than 200. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Store store;
    private final PushServer push;
    private final MediaServer media;
    private final HttpServer server;
    private final String loginUrl;

    BackendServer(Store store, int port, PushServer push, MediaServer media, String loginUrl) throws IOException {
        this.store = store;
        this.push = push;
        this.media = media;
        this.loginUrl = loginUrl;
        server = HttpServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        server.createContext("/RPC2", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void shutdown() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String csrf = ex.getRequestHeaders().getFirst("X-Csrf-Token");
        Map<String, Object> env = new LinkedHashMap<>();
        synchronized (store) {
            User me = sessionUser(ex.getRequestHeaders().get("Cookie"));
            boolean csrfOk = csrf != null && store.csrfTokens.contains(csrf);
            Object data = null;
            int status = 200;
            String message = "OK";
            try {
                Frpc.Call call = Frpc.decodeCall(body);
                if (!csrfOk && !call.method.equals("configuration.get")) {
                    throw new Status(403, "invalid-csrf-token");
                } else if (me == null && !PUBLIC.contains(call.method)) {
                    throw new Status(403, "login-required");
                } else if (me != null && me.deleted && !Set.of("configuration.get", "user.delete", "user.log.out",
                        "license.get").contains(call.method)) {
                    throw new Status(305, "deleting-user");
                }
                data = call(call.method, call.params, me, session(ex.getRequestHeaders().get("Cookie")));
            } catch (Status s) {
                status = s.code;
                message = s.getMessage();
            } catch (RuntimeException e) {
                status = 500;
                message = String.valueOf(e);
            }
            if (!csrfOk) {
                csrf = Store.token();
                store.csrfTokens.add(csrf);
            }
            env.put("status", status);
            env.put("statusMessage", message);
            env.put("csrf_token", csrf);
            if (me != null) {
                env.put("push_token", pushToken(me));
            }
            env.put("data", data);
        }
        byte[] out = Frpc.encodeResponse(env);
        ex.getResponseHeaders().set("Content-Type", "application/x-frpc");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String session(List<String> cookieHeaders) {
        for (String header : cookieHeaders == null ? List.<String>of() : cookieHeaders) {
            for (String kv : header.split(";")) {
                if (kv.trim().startsWith("ds=")) {
                    return kv.trim().substring(3);
                }
            }
        }
        return null;
    }

    private User sessionUser(List<String> cookieHeaders) {
        Integer id = store.sessions.get(session(cookieHeaders));
        return id == null ? null : store.user(String.valueOf(id));
    }

    private String pushToken(User me) {
        for (Map.Entry<String, Integer> e : store.pushTokens.entrySet()) {
            if (e.getValue() == me.id) {
                return e.getKey();
            }
        }
        String t = Store.token();
        store.pushTokens.put(t, me.id);
        return t;
    }

    private Object call(String method, List<Object> p, User me, String session) {
        switch (method) {
            case "configuration.get": return configuration(me);
            case "license.get": return map("head", store.licenseHead, "body", store.licenseBody);
            case "profile.get": {
                User u = activeUser(str(p, 0));
                Map<String, Object> profile = profile(u, me);
                List<Photo> gallery = photosOf(u, null);
                profile.put("gallery", list(gallery.subList(0, Math.min(GALLERY_IN_PROFILE, gallery.size())), this::photo));
                profile.put("exists_more", gallery.size() > GALLERY_IN_PROFILE);
                return map("profile", profile, "my_relation", relation(me, u), "his_relation", relation(u, me));
            }
            case "profile.filter": {
                long sex = num(p, 0), region = num(p, 1), district = num(p, 2), age = num(p, 3);
                List<?> exclude = (List<?>) p.get(4);
                List<User> found = filter(store.users, u -> (me == null || u.id != me.id) && listed(u) && !u.admin && u.photo != null
                        && (sex == 0 || u.sexId == sex) && (region == 0 || u.regionId == region)
                        && (district == 0 || u.districtId == district) && (age == 0 || u.ageId == age)
                        && !exclude.contains(String.valueOf(u.id)) && (me == null || !store.trashed.contains(me.id + ":" + u.id)));
                return page("profiles", found, (int) num(p, 5), u -> profile(u, me));
            }
            case "profile.photo.feed": {
                Long last = (Long) p.get(0);
                List<Photo> feed = filter(store.photos, ph -> store.favourites.contains(me.id + ":" + ph.userId)
                        && listed(store.user(String.valueOf(ph.userId))) && (last == null || ph.id < last));
                feed.sort(Comparator.comparingInt((Photo ph) -> ph.id).reversed());
                return page("photos", feed, (int) num(p, 1), ph -> {
                    Map<String, Object> m = photo(ph);
                    m.put("user", profile(store.user(String.valueOf(ph.userId)), me));
                    return m;
                });
            }
            case "profile.get.photos": {
                // Only profile.get tells that a user is inactive; the gallery of one is empty.
                User u = store.user(str(p, 0));
                if (u == null) {
                    throw new Status(404, "user-not-found");
                }
                return page("gallery", listed(u) ? photosOf(u, (Long) p.get(1)) : List.<Photo>of(), (int) num(p, 2), this::photo);
            }
            case "profile.edit": return map("user", editProfile(me, (Map<?, ?>) p.get(0)));
            case "profile.report": activeUser(str(p, 0)).reportedBy.put(me.id, str(p, 1)); return true;
            case "photo.upload": {
                Photo ph = store.addPhoto(me.id, (byte[]) p.get(1), p.size() > 2 ? (String) p.get(2) : null);
                if ("photo-profile".equals(p.get(0))) {
                    me.photo = ph;
                }
                updated(me);
                return photo(ph);
            }
            case "photo.edit": ownPhoto(me, num(p, 0)).comment = (String) ((Map<?, ?>) p.get(1)).get("comment"); return true;
            case "photo.delete": {
                Photo ph = ownPhoto(me, num(p, 0));
                store.photos.remove(ph);
                if (me.photo == ph) {
                    me.photo = null;
                }
                updated(me);
                return true;
            }
            case "relation.pair.request": {
                User u = activeUser(str(p, 0));
                if (store.pair(me.id, u.id) != null || u.admin) {
                    throw new Status(400, "already-requested");
                }
                store.request(me.id, u.id, (String) p.get(1), System.currentTimeMillis());
                push.sendBoth(last());
                return true;
            }
            case "relation.pair.accept": {
                User u = activeUser(str(p, 0));
                Store.Pair pair = store.pair(me.id, u.id);
                if (pair == null || pair.accepted || pair.requester != u.id) {
                    throw new Status(404, "no-request");
                }
                Event e = store.accept(pair, System.currentTimeMillis());
                push.sendBoth(e);
                return e.id;
            }
            case "relation.favourite.add": case "relation.favourite.remove": case "relation.trash.add": case "relation.trash.remove": {
                User u = activeUser(str(p, 0));
                boolean add = method.endsWith(".add");
                Set<String> set = method.contains("favourite") ? store.favourites : store.trashed;
                if (add ? set.add(me.id + ":" + u.id) : set.remove(me.id + ":" + u.id)) {
                    String type = (method.contains("favourite") ? "favourite_" : "trash_") + (add ? "added" : "removed");
                    push.send(me.id, type.startsWith("trash")
                            ? store.addEvent(me.id, u.id, type, null, System.currentTimeMillis()) : transientEvent(me, u.id, type));
                }
                return true;
            }
            case "relation.trash.empty": {
                for (String key : filter(store.trashed, k -> k.startsWith(me.id + ":"))) {
                    store.trashed.remove(key);
                    int target = Integer.parseInt(key.substring(key.indexOf(':') + 1));
                    push.send(me.id, store.addEvent(me.id, target, "trash_removed", null, System.currentTimeMillis()));
                }
                return true;
            }
            case "chat.getContacts": {
                long blocked = num(p, 0);
                List<?> exclude = (List<?>) p.get(2), pairs = p.size() > 3 ? (List<?>) p.get(3) : List.of();
                List<User> found = filter(store.users, u -> u.id != me.id && !u.deleted && !exclude.contains(String.valueOf(u.id))
                        && (blocked == 1 ? store.trashed.contains(me.id + ":" + u.id)
                        : !store.trashed.contains(me.id + ":" + u.id) && pairs.contains(store.pairState(me.id, u.id))));
                found.sort(Comparator.comparingLong((User u) -> {
                    List<Event> c = conversation(me, u, null);
                    return c.isEmpty() ? 0 : c.get(0).created.getTime();
                }).reversed());
                return page("contacts", found, (int) num(p, 1), u -> contact(u, me));
            }
            case "chat.getContact": return map("contact", contact(activeUser(str(p, 0)), me));
            case "chat.history": {
                List<Event> c = conversation(me, activeUser(str(p, 0)), p.size() > 2 ? num(p, 2) : null);
                int limit = (int) num(p, 1);
                return map("last_events", list(c.subList(0, Math.min(limit, c.size())), this::event), "next_history", c.size() > limit);
            }
            case "chat.message.send": {
                User u = activeUser(str(p, 0));
                String text = (String) p.get(1);
                if (text == null || text.trim().isEmpty()) {
                    throw new Status(400, "empty-message");
                } else if (store.trashed.contains(u.id + ":" + me.id) || store.trashed.contains(me.id + ":" + u.id)) {
                    throw new Status(403, "user-trashed");
                }
                // Kept as the app shows it: line breaks as <br />, trimmed (the sender's echo is matched on that).
                Event e = store.addEvent(me.id, u.id, "message_sent", text.replace("\n", "<br />").trim(), System.currentTimeMillis());
                push.sendBoth(e);
                return e.id;
            }
            case "chat.conversation.read": {
                User u = activeUser(str(p, 0));
                for (Event e : store.events) {
                    if (e.from == u.id && e.to == me.id) {
                        e.read = true;
                    }
                }
                push.send(me.id, transientEvent(me, u.id, "conversation_read"));
                return true;
            }
            case "chat.heartbeat": me.online = true; return true;
            case "event.getNewItems": {
                List<Object> rel = new ArrayList<>();
                for (User u : store.users) {
                    if (store.events.stream().anyMatch(e -> e.from == u.id && e.to == me.id && !e.read && !e.type.startsWith("trash"))) {
                        Map<String, Object> m = map("user_id", String.valueOf(u.id), "trashed", store.trashed.contains(me.id + ":" + u.id));
                        if (store.pairState(me.id, u.id) != null) {
                            m.put("pair", store.pairState(me.id, u.id));
                        }
                        rel.add(m);
                    }
                }
                return map("conversation_relations", rel);
            }
            case "discussion.listCategories": return map("discussion_categories", list(store.categories, this::category));
            case "discussion.list": {
                long cat = num(p, 0);
                List<?> omit = (List<?>) p.get(2);
                return page("discussions", discussions(d -> (cat <= 0 || d.categoryId == cat) && !omit.contains((long) d.id)),
                        (int) num(p, 1), d -> discussion(d, me));
            }
            case "discussion.search": {
                String q = str(p, 0).toLowerCase();
                Object cat = ((Map<?, ?>) p.get(1)).get("category_id");
                List<Discussion> found = discussions(d -> (cat == null || d.categoryId == (Long) cat)
                        && (d.name.toLowerCase().contains(q) || d.description.toLowerCase().contains(q)));
                int skip = (int) Math.min(num(p, 3), found.size());
                return page("discussions", found.subList(skip, found.size()), (int) num(p, 2), d -> discussion(d, me));
            }
            case "discussion.hpList": return page("discussions", discussions(d -> true), (int) num(p, 0), d -> discussion(d, me));
            case "discussion.favourite.list": {
                List<?> exclude = (List<?>) p.get(1);
                return page("discussions", discussions(d -> d.fans.contains(me.id) && !exclude.contains((long) d.id)),
                        (int) num(p, 0), d -> discussion(d, me));
            }
            case "discussion.listContributions": case "discussion.listUsersContributions": {
                Discussion d = discussion(num(p, 0));
                long before = p.size() > 1 ? num(p, 1) : 0;
                boolean mine = method.equals("discussion.listUsersContributions");
                List<Contribution> all = filter(store.contributions, c -> c.discussionId == d.id && c.parentId == -1
                        && (!mine || store.contributions.stream().anyMatch(r -> r.threadId == c.threadId && r.userId == me.id)));
                List<Contribution> threads = filter(all, c -> before <= 0 || c.threadId < before);
                threads.sort(Comparator.comparingInt((Contribution c) -> c.id).reversed());
                List<Contribution> shown = mine ? threads : threads.subList(0, Math.min(THREADS_PER_PAGE, threads.size()));
                Map<String, Object> users = new LinkedHashMap<>();
                for (Contribution c : store.contributions) {
                    if (shown.stream().anyMatch(t -> t.threadId == c.threadId)) {
                        users.put(String.valueOf(c.userId), discussionUser(store.user(String.valueOf(c.userId))));
                    }
                }
                return map("contributions", list(shown, this::contribution), "discussion", discussion(d, me),
                        "contributing_users", users, "contribution_count", (int) store.contributions.stream()
                        .filter(c -> all.stream().anyMatch(t -> t.threadId == c.threadId)).count());
            }
            case "discussion.createContribution": {
                Discussion d = discussion(num(p, 0));
                String content = str(p, 2);
                Contribution parent = null;
                if (p.size() > 3) {
                    parent = filter(store.contributions, c -> c.id == num(p, 3) && c.discussionId == d.id).stream().findFirst()
                            .orElseThrow(() -> new Status(404, "contribution-not-found"));
                }
                if (content.trim().isEmpty()) {
                    throw new Status(400, "empty-content");
                }
                Contribution c = store.addContribution(d, parent, me.id, content, System.currentTimeMillis());
                return map("contributions", List.of(contribution(c)), "contributing_users",
                        map(String.valueOf(me.id), discussionUser(me)));
            }
            case "discussion.deleteContribution": case "discussion.reportContribution": {
                Discussion d = discussion(num(p, 0));
                Contribution c = filter(store.contributions, x -> x.id == num(p, 1) && x.discussionId == d.id).stream().findFirst()
                        .orElseThrow(() -> new Status(404, "contribution-not-found"));
                if (method.equals("discussion.reportContribution")) {
                    c.reportedBy.add(me.id);
                } else if (c.userId != me.id) {
                    throw new Status(403, "not-owner");
                } else {
                    c.deleted = true;
                }
                return true;
            }
            case "discussion.favourite.add": case "discussion.favourite.remove": {
                Discussion d = discussion(num(p, 0));
                boolean add = method.endsWith(".add");
                if (add ? d.fans.add(me.id) : d.fans.remove(me.id)) {
                    push.send(me.id, transientEvent(me, me.id, "favourite_discussion_" + (add ? "added" : "removed")));
                }
                return true;
            }
            case "discussion.create": {
                long cat = num(p, 0);
                String name = str(p, 1);
                if (store.categories.stream().noneMatch(c -> c.id == cat)) {
                    throw new Status(404, "category-not-found");
                } else if (name.trim().isEmpty() || name.length() > 32) {
                    throw new Status(400, "bad-name");
                }
                return map("id", store.addDiscussion((int) cat, me.id, name, str(p, 2)).id);
            }
            case "user.accept.terms": me.acceptedTerms = (Boolean) p.get(0); return true;
            case "user.delete": {
                me.deleted = (Boolean) p.get(0);
                me.deletedTime = me.deleted ? new Date() : null;
                updated(me);
                return true;
            }
            case "user.log.out": {
                store.sessions.remove(session);
                push.send(me.id, transientEvent(me, me.id, "user_logged_out"));
                return true;
            }
            case "mobile.token.register": store.deviceTokens.put(str(p, 1), me.id); return true;
            case "mobile.token.unregister": store.deviceTokens.remove(str(p, 1)); return true;
            default: throw new Status(501, "unknown-method");
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> configuration(User me) {
        Map<String, Object> c = map("login_url", loginUrl, "register_url", loginUrl + "register", "self_url",
                "http://" + StandIns.HOST + ":" + port() + "/", "media_server", media.url(), "push_server", push.url(),
                "cookie_domain", StandIns.HOST, "debug", false, "push_token_heartbeat", 300000, "max_comment_length", 1000,
                "max_message_length", 1000, "max_motto_length", 300, "max_report_length", 200, "max_discussion_name_length", 32);
        c.put("filter_sex", map("1", map("id", Store.MAN, "url", "muzi", "title", "Muži", "nominativ", "muž", "nextpage", "Další muži"),
                "2", map("id", Store.WOMAN, "url", "zeny", "title", "Ženy", "nominativ", "žena", "nextpage", "Další ženy", "default", true),
                "3", map("id", Store.LESBIAN, "url", "lesbicky", "title", "Lesbičky", "nominativ", "lesbička", "nextpage", "Další lesbičky"),
                "4", map("id", Store.GAY, "url", "gayove", "title", "Gayové", "nominativ", "gay", "nextpage", "Další gayové")));
        Map<String, Object> ages = new LinkedHashMap<>();
        String[][] a = {{"18", "18–25"}, {"26", "26–35"}, {"36", "36–45"}, {"46", "46 a více"}};
        for (int i = 0; i < a.length; i++) {
            ages.put(String.valueOf(i + 1), map("id", i + 1, "url", a[i][0], "title", a[i][1], "show_in_filter", true, "default", i == 0));
        }
        c.put("filter_age", ages);
        c.put("filter_location_root", map("region_id", 0, "url", "cela-cr", "name", "Celá ČR", "genitiv", "celé ČR"));
        List<Object> regions = new ArrayList<>();
        for (Object[] l : Store.LOCALITIES) {
            if ((Integer) l[1] == 0) {
                regions.add(map("region_id", l[0], "url", l[2], "name", l[3], "genitiv", l[4], "districts", new ArrayList<>()));
            } else {
                ((List<Object>) ((Map<String, Object>) regions.get(regions.size() - 1)).get("districts"))
                        .add(map("district_id", l[1], "url", l[2], "name", l[3], "genitiv", l[4]));
            }
        }
        c.put("filter_location", regions);
        c.put("statuses", map("1", map("id", 1, "name", "Hledám vztah", "filter_name", "hledají vztah", "show_in_filter", true, "show_in_profile", true),
                "2", map("id", 2, "name", "Hledám přátele", "filter_name", "hledají přátele", "show_in_filter", true, "show_in_profile", true)));
        c.put("discussion_categories", list(store.categories, this::category));
        if (me != null) {
            Map<String, Object> user = profile(me, me);
            user.put("email", me.email);
            if (me.deletedTime != null) {
                user.put("deleted_time", me.deletedTime);
            }
            c.put("user", user);
        }
        return c;
    }

    private Map<String, Object> profile(User u, User viewer) {
        Map<String, Object> m = map("id", String.valueOf(u.id), "nickname", u.nickname, "motto", u.motto, "sex_id", u.sexId,
                "age_id", u.ageId, "status_id", u.statusId, "locality", locality(u), "online", u.online, "valid", true,
                "banned", false, "deleted", u.deleted, "accepted_terms", u.acceptedTerms,
                "profile_photo_verification_status", u.photoStatus, "photo", u.photo == null ? map() : photo(u.photo),
                "reported_by_user", viewer != null && u.reportedBy.containsKey(viewer.id));
        if (viewer != null && viewer != u) {
            m.put("my_relation", relation(viewer, u));
            m.put("his_relation", relation(u, viewer));
        }
        return m;
    }

    private Map<String, Object> contact(User u, User me) {
        Map<String, Object> m = profile(u, me);
        List<Event> c = conversation(me, u, null);
        m.put("new_messages", (int) c.stream().filter(e -> e.from == u.id && !e.read).count());
        if (!c.isEmpty()) {
            m.put("last_message", event(c.get(0)));
        }
        return m;
    }

    /** What user a set on b: always the trashed and favourite flags, and pair when there is one. */
    private Map<String, Object> relation(User a, User b) {
        if (a == null || b == null || a == b) {
            return map();
        }
        Map<String, Object> m = map("trashed", store.trashed.contains(a.id + ":" + b.id), "favourite",
                store.favourites.contains(a.id + ":" + b.id));
        if (store.pairState(a.id, b.id) != null) {
            m.put("pair", store.pairState(a.id, b.id));
        }
        return m;
    }

    private Map<String, Object> photo(Photo p) {
        int side = Math.min(p.width, p.height);
        return map("id", p.id, "width", p.width, "height", p.height, "trim", "0,0," + side + "," + side, "trim_x", 0, "trim_y", 0,
                "trim_w", side, "trim_h", side, "upload_hash", Store.md5(p.id + "photo"), "secure_hash", Store.md5(p.id + "secure"),
                "comment", p.comment, "approval_status", "approved", "url", media.photoUrl(p));
    }

    private Map<String, Object> event(Event e) {
        return map("id", e.id, "created", e.created, "user_id", String.valueOf(e.from), "target_user_id", String.valueOf(e.to),
                "message", e.text, "event_type", e.type, "status", e.read ? "read" : "new");
    }

    private Map<String, Object> discussionUser(User u) {
        return map("id", String.valueOf(u.id), "sex_id", u.sexId, "photo", u.photo == null ? map() : photo(u.photo), "online",
                u.online, "nickname", u.nickname);
    }

    private Map<String, Object> category(Store.Category c) {
        return map("id", c.id, "name", c.name, "description", c.description);
    }

    private Map<String, Object> discussion(Discussion d, User viewer) {
        Map<String, Object> m = map("id", d.id, "name", d.name, "description", d.description, "contribution_count",
                (int) store.contributions.stream().filter(c -> c.discussionId == d.id && !c.deleted).count(), "state", "active",
                "category_id", d.categoryId, "user", discussionUser(store.user(String.valueOf(d.userId))));
        if (viewer != null) {
            m.put("favourite", d.fans.contains(viewer.id));
        }
        return m;
    }

    /** A contribution; a thread's first one carries its replies, oldest first, when it has any. */
    private Map<String, Object> contribution(Contribution c) {
        Map<String, Object> m = map("id", c.id, "title", c.title, "content", c.deleted ? "" : c.content, "create_date", c.created,
                "thread_id", c.threadId, "user_id", String.valueOf(c.userId), "deleted", c.deleted);
        List<Contribution> replies = filter(store.contributions, r -> r.threadId == c.threadId && r.parentId != -1);
        if (c.parentId != -1) {
            m.put("parent_id", c.parentId);
            m.put("parent_user_id", c.parentUserId);
        } else if (!replies.isEmpty()) {
            m.put("contributions", list(replies, this::contribution));
        }
        return m;
    }

    private Map<String, Object> editProfile(User me, Map<?, ?> e) {
        if (e.containsKey("nickname")) {
            String nick = ((String) e.get("nickname")).trim();
            if (nick.length() < 2 || nick.length() > 20 || !nick.matches("[\\p{L}\\p{N} ._-]+")
                    || store.users.stream().anyMatch(u -> u != me && u.nickname.equalsIgnoreCase(nick))) {
                throw new Status(403, "bad-nickname");
            }
            me.nickname = nick;
        }
        if (e.containsKey("motto")) {
            me.motto = (String) e.get("motto");
        }
        me.sexId = field(e, "sex_id", me.sexId);
        me.ageId = field(e, "age_id", me.ageId);
        me.statusId = field(e, "status_id", me.statusId);
        me.regionId = field(e, "region_id", me.regionId);
        me.districtId = field(e, "district_id", me.districtId);
        updated(me);
        return profile(me, me);
    }

    private static int field(Map<?, ?> e, String key, int old) {
        return e.get(key) instanceof Long ? (int) (long) (Long) e.get(key) : old;
    }

    private void updated(User me) {
        push.send(me.id, transientEvent(me, me.id, "user_updated"));
    }

    /** An event that goes out on the push channel but isn't kept (it has no id). */
    private static Event transientEvent(User me, int target, String type) {
        return new Event(0, me.id, target, type, null, new Date());
    }

    private Event last() {
        return store.events.get(store.events.size() - 1);
    }

    /** The events between me and u that me may see, newest first, older than id before when given. */
    private List<Event> conversation(User me, User u, Long before) {
        List<Event> c = filter(store.events, e -> (e.from == me.id && e.to == u.id || e.from == u.id && e.to == me.id)
                && (before == null || e.id < before) && !(e.type.startsWith("trash") && e.from != me.id));
        c.sort(Comparator.comparingInt((Event e) -> e.id).reversed());
        return c;
    }

    private List<Photo> photosOf(User u, Long before) {
        List<Photo> list = filter(store.photos, ph -> ph.userId == u.id && (before == null || ph.id < before));
        list.sort(Comparator.comparingInt((Photo ph) -> ph.id).reversed());
        return list;
    }

    private List<Discussion> discussions(Predicate<Discussion> which) {
        List<Discussion> list = filter(store.discussions, which);
        list.sort(Comparator.comparingLong((Discussion d) -> d.lastActivity).thenComparingInt(d -> d.id).reversed());
        return list;
    }

    private Discussion discussion(long id) {
        return filter(store.discussions, d -> d.id == id).stream().findFirst().orElseThrow(() -> new Status(404, "discussion-not-found"));
    }

    private Photo ownPhoto(User me, long id) {
        Photo ph = store.photo(id);
        if (ph == null || ph.userId != me.id) {
            throw new Status(404, "photo-not-found");
        }
        return ph;
    }

    private User activeUser(String id) {
        User u = store.user(id);
        if (u == null || !listed(u)) {
            throw new Status(404, u == null ? "user-not-found" : "user-not-active");
        }
        return u;
    }

    private static boolean listed(User u) {
        return !u.deleted && !u.blocked;
    }

    private static <T> Map<String, Object> page(String key, List<T> items, int count, Function<T, Object> f) {
        return map(key, list(items.subList(0, Math.min(Math.max(count, 0), items.size())), f), "exists_more", items.size() > count);
    }

    private static <T> List<T> filter(Collection<T> items, Predicate<T> which) {
        return items.stream().filter(which).collect(Collectors.toCollection(ArrayList::new));
    }

    private static <T> List<Object> list(List<T> items, Function<T, Object> f) {
        return items.stream().map(f).collect(Collectors.toCollection(ArrayList::new));
    }

    private static String str(List<Object> p, int i) {
        return i < p.size() && p.get(i) != null ? String.valueOf(p.get(i)) : "";
    }

    private static long num(List<Object> p, int i) {
        return i < p.size() && p.get(i) instanceof Long ? (Long) p.get(i) : 0;
    }

    private static String locality(User u) {
        for (Object[] l : Store.LOCALITIES) {
            if ((Integer) l[0] == u.regionId && (Integer) l[1] == u.districtId) {
                return (String) l[2];
            }
        }
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
