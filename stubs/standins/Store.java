/*
 * The stand-in servers' in-memory store (stands in for the backend's database): users with their login passwords,
 * sessions, photos, relations (favourite, pair, trash), chat events, discussions with categories and contributions,
 * the licence text and push tokens. Seeded at start; every server of StandIns shares it. Hold its lock
 * (synchronized (store)) to read or change it from outside.
 */
package standins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class Store {
    public static final int MAN = 1, WOMAN = 2, LESBIAN = 3, GAY = 4;
    /** Localities: region id, district id (0 = the region itself), url, name, genitive. */
    static final Object[][] LOCALITIES = {
            {1, 0, "praha", "Praha", "Prahy"}, {1, 11, "praha-1", "Praha 1", "Prahy 1"}, {1, 12, "praha-2", "Praha 2", "Prahy 2"},
            {2, 0, "jihomoravsky", "Jihomoravský kraj", "Jihomoravského kraje"}, {2, 21, "brno", "Brno", "Brna"}};

    public static final class User {
        public final int id;
        public final String login, password;
        public String nickname, motto = "", email;
        public int sexId, ageId = 1, statusId = 1, regionId = 1, districtId = 11;
        public boolean online, blocked, deleted, admin, acceptedTerms = true;
        public String photoStatus = "verified";
        public Date deletedTime;
        public Photo photo;
        /** Who reported this user, with the comment given. */
        public final Map<Integer, String> reportedBy = new HashMap<>();

        User(int id, String login, String password, String nickname, int sexId) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.nickname = nickname;
            this.sexId = sexId;
            email = login + "@mail.example";
        }
    }

    public static final class Photo {
        public final int id, userId, width, height;
        public final byte[] jpeg;
        public String comment;

        Photo(int id, int userId, byte[] jpeg, int width, int height, String comment) {
            this.id = id;
            this.userId = userId;
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.comment = comment;
        }
    }

    /** A partnership between two users: requested by one, accepted or not yet. */
    public static final class Pair {
        public final int requester, target;
        public boolean accepted;

        Pair(int requester, int target) {
            this.requester = requester;
            this.target = target;
        }
    }

    /** A chat event (message_sent, pair_requested, pair_accepted, admin_message_sent, ...) from a user to another. */
    public static final class Event {
        public final int id, from, to;
        public final String type, text;
        public final Date created;
        public boolean read;

        Event(int id, int from, int to, String type, String text, Date created) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.type = type;
            this.text = text;
            this.created = created;
        }
    }

    public static final class Category {
        public final int id;
        public final String name, description;

        Category(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    public static final class Discussion {
        public final int id, categoryId, userId;
        public final String name, description;
        public final Set<Integer> fans = new HashSet<>();
        public long lastActivity;

        Discussion(int id, int categoryId, int userId, String name, String description) {
            this.id = id;
            this.categoryId = categoryId;
            this.userId = userId;
            this.name = name;
            this.description = description;
        }
    }

    public static final class Contribution {
        public final int id, discussionId, threadId, parentId, userId;
        public final String title, content, parentUserId;
        public final long created;
        public boolean deleted;
        public final Set<Integer> reportedBy = new HashSet<>();

        Contribution(int id, int discussionId, int threadId, int parentId, String parentUserId, int userId, String title,
                String content, long created) {
            this.id = id;
            this.discussionId = discussionId;
            this.threadId = threadId;
            this.parentId = parentId;
            this.parentUserId = parentUserId;
            this.userId = userId;
            this.title = title;
            this.content = content;
            this.created = created;
        }
    }

    public final List<User> users = new ArrayList<>();
    public final List<Photo> photos = new ArrayList<>();
    public final List<Pair> pairs = new ArrayList<>();
    /** "from:to" for a favourite, or a trash (block), that the first user set on the second. */
    public final Set<String> favourites = new HashSet<>(), trashed = new HashSet<>();
    public final List<Event> events = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Discussion> discussions = new ArrayList<>();
    public final List<Contribution> contributions = new ArrayList<>();
    /** session (cookie ds) -> user id; push token -> user id; push-notification token -> user id */
    public final Map<String, Integer> sessions = new HashMap<>(), pushTokens = new HashMap<>(), deviceTokens = new HashMap<>();
    public final Set<String> csrfTokens = new HashSet<>();
    public String licenseHead = "Podmínky služby Lidé", licenseBody = "<p>Používáním služby souhlasíte s jejími podmínkami.</p>";
    private int nextId = 1;

    Store() {
        User jana = user("jana", "jana123", "Jana", WOMAN), petr = user("petr", "petr123", "Petr", MAN);
        User eva = user("eva", "eva123", "Eva", WOMAN), tomas = user("tomas", "tomas123", "Tomáš", MAN);
        User marie = user("marie", "marie123", "Marie", WOMAN), karel = user("karel", "karel123", "Karel", MAN);
        User tym = user("lide", "lide123", "Tým Lidé", MAN);
        tym.admin = true;
        user("novak", "novak123", "Novák", MAN).acceptedTerms = false;
        User gone = user("smazany", "smazany123", "Smazaný", MAN);
        gone.deleted = true;
        gone.deletedTime = new Date();
        user("blokovany", "blok123", "Blokovaný", MAN).blocked = true;
        user("lucie", "lucie123", "Lucie", LESBIAN);
        user("klara", "klara123", "Klára", LESBIAN);
        user("ondrej", "ondrej123", "Ondřej", GAY);
        user("filip", "filip123", "Filip", GAY);
        eva.regionId = marie.regionId = tomas.regionId = 2;
        eva.districtId = marie.districtId = tomas.districtId = 21;
        petr.ageId = tomas.ageId = 2;
        marie.ageId = 3;
        jana.motto = "Ráda chodím po horách.";
        petr.motto = "Hledám parťáka na kolo.";
        petr.online = eva.online = tym.online = true;
        for (User u : users) {
            u.photo = addPhoto(u.id, generateJpeg(u.id, 0), "Profilová fotka");
            addPhoto(u.id, generateJpeg(u.id, 1), "Na výletě");
            addPhoto(u.id, generateJpeg(u.id, 2), null);
        }
        long t = System.currentTimeMillis() - 86_400_000L;
        accept(request(jana.id, petr.id, "Ahoj, dáme řeč?", t), t += 60_000);
        addEvent(petr.id, jana.id, "message_sent", "Ahoj Jano!", t += 60_000).read = true;
        addEvent(jana.id, petr.id, "message_sent", "Ahoj Petře, jak se máš?", t += 60_000).read = true;
        addEvent(petr.id, jana.id, "message_sent", "Dobře, jdeš v sobotu na kolo?", t += 60_000);
        accept(request(tomas.id, jana.id, null, t += 60_000), t += 60_000);
        addEvent(tomas.id, jana.id, "message_sent", "Díky za přijetí.", t += 60_000);
        request(eva.id, jana.id, "Ahoj, líbí se mi tvoje fotky.", t += 60_000);
        request(jana.id, marie.id, null, t += 60_000);
        request(petr.id, eva.id, "Ahoj Evo!", t += 60_000);
        addEvent(tym.id, jana.id, "admin_message_sent", "Vítejte ve službě Lidé!", t += 60_000);
        addEvent(tym.id, petr.id, "admin_message_sent", "Vítejte ve službě Lidé!", t += 60_000);
        trashed.add(jana.id + ":" + karel.id);
        for (User u : new User[] {petr, eva, marie}) {
            favourites.add(jana.id + ":" + u.id);
        }
        favourites.add(petr.id + ":" + jana.id);
        favourites.add(petr.id + ":" + eva.id);
        seedDiscussions(new int[] {jana.id, petr.id, eva.id, tomas.id, marie.id}, t);
    }

    private void seedDiscussions(int[] authors, long t) {
        String[][] cats = {{"Vztahy", "O lásce a vztazích"}, {"Volný čas", "Sport, výlety, koníčky"}, {"Pokec", "O všem možném"}};
        for (String[] c : cats) {
            Category cat = new Category(nextId++, c[0], c[1]);
            categories.add(cat);
            for (int d = 0; d < 2; d++) {
                Discussion disc = addDiscussion(cat.id, authors[(cat.id + d) % authors.length],
                        cat.name + ": téma " + (d + 1), "Povídání na téma " + cat.name.toLowerCase() + " č. " + (d + 1));
                for (int th = 0; th < 3; th++) {
                    Contribution top = addContribution(disc, null, authors[(th + d) % authors.length], "Příspěvek " + (th + 1), t += 60_000);
                    addContribution(disc, top, authors[(th + d + 1) % authors.length], "Odpověď na příspěvek " + (th + 1), t += 60_000);
                }
            }
        }
        discussions.get(0).fans.add(authors[0]);
        discussions.get(2).fans.add(authors[0]);
    }

    public synchronized User user(String login, String password, String nickname, int sexId) {
        User u = new User(1001 + users.size(), login, password, nickname, sexId);
        users.add(u);
        return u;
    }

    public synchronized User userByLogin(String login) {
        for (User u : users) {
            if (u.login.equalsIgnoreCase(login)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User user(String id) {
        for (User u : users) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** A new login session for the user; the backend takes it as cookie ds. */
    public synchronized String newSession(User u) {
        String s = token();
        sessions.put(s, u.id);
        return s;
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public synchronized Photo addPhoto(int userId, byte[] jpeg, String comment) {
        int w = 0, h = 0;
        try {
            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
            w = img == null ? 0 : img.getWidth();
            h = img == null ? 0 : img.getHeight();
        } catch (IOException e) {
            // not an image: kept with no size
        }
        Photo p = new Photo(nextId++, userId, jpeg, w, h, comment);
        photos.add(p);
        return p;
    }

    public synchronized Photo photo(long id) {
        for (Photo p : photos) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    public synchronized Pair pair(int a, int b) {
        for (Pair p : pairs) {
            if (p.requester == a && p.target == b || p.requester == b && p.target == a) {
                return p;
            }
        }
        return null;
    }

    /** The partnership state as user a sees it with b: request, incoming_request, paired, admin, or null. */
    public synchronized String pairState(int a, int b) {
        User ua = user(String.valueOf(a)), ub = user(String.valueOf(b));
        if (ua != null && ua.admin || ub != null && ub.admin) {
            return "admin";
        }
        Pair p = pair(a, b);
        return p == null ? null : p.accepted ? "paired" : p.requester == a ? "request" : "incoming_request";
    }

    public synchronized Pair request(int from, int to, String message, long time) {
        Pair p = new Pair(from, to);
        pairs.add(p);
        addEvent(from, to, "pair_requested", message, time);
        return p;
    }

    public synchronized Event accept(Pair p, long time) {
        p.accepted = true;
        return addEvent(p.target, p.requester, "pair_accepted", null, time);
    }

    public synchronized Event addEvent(int from, int to, String type, String text, long time) {
        Event e = new Event(nextId++, from, to, type, text, new Date(time));
        events.add(e);
        return e;
    }

    public synchronized Discussion addDiscussion(int categoryId, int userId, String name, String description) {
        Discussion d = new Discussion(nextId++, categoryId, userId, name, description);
        d.lastActivity = System.currentTimeMillis();
        discussions.add(d);
        return d;
    }

    public synchronized Contribution addContribution(Discussion d, Contribution parent, int userId, String content, long time) {
        int id = nextId++;
        Contribution c = new Contribution(id, d.id, parent == null ? id : parent.threadId, parent == null ? -1 : parent.id,
                parent == null ? null : String.valueOf(parent.userId), userId, "Default title", content, time / 1000);
        contributions.add(c);
        d.lastActivity = Math.max(d.lastActivity, time);
        return c;
    }

    /** A small solid-colour JPEG with a lighter disc, one colour per user and photo. */
    static byte[] generateJpeg(int userId, int n) {
        int size = 320, rgb = java.awt.Color.HSBtoRGB((userId * 0.13f + n * 0.31f) % 1f, 0.6f, 0.8f);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2, dy = y - size / 2;
                img.setRGB(x, y, dx * dx + dy * dy < size * size / 9 ? rgb | 0x606060 : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
