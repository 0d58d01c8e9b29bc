/*
 * Stand-in for the login (session) server: POST <base>/sessions with {"username":"name@domain","password":md5,
 * "password_type":"md5","service":..}; checks the name and md5 password against the Store's users and answers
 * {"uid":..,"session":..} (the session the BackendServer accepts as cookie ds), 401 for a bad login, 405 when blocked.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoginServer {
    private final Store store;
    private final HttpServer server;

    LoginServer(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void shutdown() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        String json;
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/sessions")) {
            code = 404;
            json = "{\"status\":404,\"message\":\"Not found\"}";
        } else {
            String name = field(body, "username");
            Store.User u = store.userByLogin(name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
            if (u == null || !Store.md5(u.password).equalsIgnoreCase(field(body, "password"))) {
                code = 401;
                json = "{\"status\":401,\"message\":\"Bad login\"}";
            } else if (u.blocked) {
                code = 405;
                json = "{\"status\":405,\"message\":\"Blocked\"}";
            } else {
                code = 200;
                json = "{\"uid\":" + u.id + ",\"session\":\"" + store.newSession(u) + "\"}";
            }
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A string member of the flat JSON object the auth code sends. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\\", "\\") : "";
    }
}
