/*
 * Stand-in for the killswitch server (a server that tells the app to run or stop; not rebuilt): GET / answers
 * the rule that is set, as JSON: by default {"state":"run","ttl":3600}; answer(json) sets another one (info or
 * kill with title, message and actions), from StandIns' command line or from a test.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class KillswitchServer {
    private final HttpServer server;
    private volatile String answer = "{\"state\":\"run\",\"ttl\":3600}";

    KillswitchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            System.out.println("killswitch " + exchange.getRequestURI() + " -> " + answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Sets the JSON object that the server answers from now on. */
    public void answer(String json) {
        answer = json;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the setting lide.killswitch.url. */
    public String url() {
        return "http://" + StandIns.HOST + ":" + port();
    }

    void shutdown() {
        server.stop(0);
    }
}
