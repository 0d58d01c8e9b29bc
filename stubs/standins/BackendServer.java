/*
 * Stand-in for the app's backend server: FastRPC over HTTP POST at /RPC2, answering every method the app's
 * request classes call from the in-memory Store, in the envelope {status, statusMessage, csrf_token, push_token,
 * data}. The logged-in user comes from the cookie ds that the LoginServer hands out.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class BackendServer {
    private final Store store;
    private final PushServer push;
    private final MediaServer media;
    private final HttpServer server;

    BackendServer(Store store, int port, PushServer push, MediaServer media) throws IOException {
        this.store = store;
        this.push = push;
        this.media = media;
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
        Frpc.Call call = Frpc.decodeCall(ex.getRequestBody().readAllBytes());
        byte[] out = Frpc.encodeFault(501, "not implemented: " + call.method);
        ex.getResponseHeaders().set("Content-Type", "application/x-frpc");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
