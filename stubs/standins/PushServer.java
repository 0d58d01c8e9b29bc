/*
 * Stand-in for the backend's WebSocket push channel (the push_server of configuration.get): clients connect at
 * /websocket?channel=user_<id>&csrf_token=..&push_token=.., and get the JSON events {"event":{...}} sent to their user.
 */
package standins;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class PushServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<WebSocket, String> channels = new ConcurrentHashMap<>();

    private final Store store;

    PushServer(Store store, int port) throws InterruptedException {
        super(new InetSocketAddress(StandIns.HOST, port));
        this.store = store;
        start();
        started.await();
    }

    public String url() {
        return "ws://" + StandIns.HOST + ":" + getPort();
    }

    /** Sends the event, as {"event":{...}}, to every socket open on the channel of user to. */
    public void send(int to, Store.Event e) {
        String json = "{\"event\":{\"event_type\":" + quote(e.type) + ",\"created\":" + e.created.getTime() / 1000
                + ",\"id\":" + (e.id == 0 ? "null" : e.id) + ",\"user_id\":\"" + e.from + "\",\"target_user_id\":\"" + e.to
                + "\",\"message\":" + quote(e.text) + "}}";
        for (Map.Entry<WebSocket, String> c : channels.entrySet()) {
            if (c.getValue().equals("user_" + to) && c.getKey().isOpen()) {
                c.getKey().send(json);
            }
        }
    }

    /** Sends a new event to both users of it. */
    void sendBoth(Store.Event e) {
        send(e.from, e);
        if (e.to != e.from) {
            send(e.to, e);
        }
    }

    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The channel is user_<id>; the push token that configuration.get gave must belong to that user.
        String channel = query(handshake.getResourceDescriptor(), "channel");
        Integer owner;
        synchronized (store) {
            owner = store.pushTokens.get(query(handshake.getResourceDescriptor(), "push_token"));
        }
        if (owner == null || !channel.equals("user_" + owner)) {
            conn.close(1008, "bad push token");
        } else {
            channels.put(conn, channel);
        }
    }

    private static String query(String uri, String name) {
        for (String kv : uri.substring(uri.indexOf('?') + 1).split("&")) {
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return "";
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
