/*
 * Stand-in for the backend's media server (media_server of configuration.get): GET /photos/<id>.jpg serves the
 * bytes of a photo in the Store (uploaded, or generated at start); query parameters (crop/resize) are ignored.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class MediaServer {
    private final Store store;
    private final HttpServer server;

    MediaServer(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + StandIns.HOST + ":" + port();
    }

    /** The protocol-relative URL the backend gives for a photo. */
    String photoUrl(Store.Photo p) {
        return "//" + StandIns.HOST + ":" + port() + "/photos/" + p.id + ".jpg";
    }

    void shutdown() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] jpeg = null;
        if (path.matches("/photos/\\d+\\.jpg")) {
            synchronized (store) {
                Store.Photo p = store.photo(Long.parseLong(path.substring(8, path.length() - 4)));
                jpeg = p == null ? null : p.jpeg;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(jpeg == null ? 404 : 200, jpeg == null ? -1 : jpeg.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (jpeg != null) {
                os.write(jpeg);
            }
        }
    }
}
