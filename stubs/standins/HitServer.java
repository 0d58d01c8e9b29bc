/*
 * Stand-in for the web-analytics hit endpoint (an analytics service; not rebuilt): POST /app/hit takes a gzipped
 * JSON batch, prints it and keeps it in batches, and answers 200 with the sid cookie that the request carried,
 * or with a new one.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class HitServer {
    private final HttpServer server;
    /** The batches received, as JSON text, oldest first. */
    public final List<String> batches = new CopyOnWriteArrayList<>();

    public HitServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/hit", exchange -> {
            String batch;
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                batch = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            System.out.println("hit " + batch);
            batches.add(batch);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid(exchange.getRequestHeaders().getFirst("Cookie")) + "; Path=/");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    private static String sid(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            if (cookie.trim().startsWith("sid=")) {
                return cookie.trim().substring(4);
            }
        }
        return UUID.randomUUID().toString();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the setting lide.hit.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/app/hit";
    }

    public void stop() {
        server.stop(0);
    }
}
