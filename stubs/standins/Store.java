/*
 * The stand-in servers' in-memory store (stands in for the backend's database): users with their login
 * passwords, sessions, photos. Seeded at start; every server of StandIns shares it. Access it under its lock.
 */
package standins;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    public static final class User {
        public final int id;
        public final String login, password;
        public String nickname;
        public boolean blocked;

        User(int id, String login, String password, String nickname) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.nickname = nickname;
        }
    }

    public final List<User> users = new ArrayList<>();
    /** session (cookie ds) -> user id */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();

    Store() {
        user("jana", "jana123", "Jana");
        user("petr", "petr123", "Petr");
        user("blokovany", "blok123", "Blokovaný").blocked = true;
    }

    private User user(String login, String password, String nickname) {
        User u = new User(1001 + users.size(), login, password, nickname);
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

    public synchronized User user(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** A new login session for the user; the backend takes it as cookie ds. */
    public String newSession(User u) {
        String s = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s, u.id);
        return s;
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
