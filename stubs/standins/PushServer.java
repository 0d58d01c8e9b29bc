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

    PushServer(int port) throws InterruptedException {
        super(new InetSocketAddress(StandIns.HOST, port));
        start();
        started.await();
    }

    public String url() {
        return "ws://" + StandIns.HOST + ":" + getPort();
    }

    /** Sends one event to every socket open on the user's channel. */
    public void send(String userId, String eventJson) {
        for (Map.Entry<WebSocket, String> e : channels.entrySet()) {
            if (e.getValue().equals("user_" + userId) && e.getKey().isOpen()) {
                e.getKey().send("{\"event\":" + eventJson + "}");
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String d = handshake.getResourceDescriptor();
        int i = d.indexOf("channel=");
        channels.put(conn, i < 0 ? "" : d.substring(i + 8).split("&")[0]);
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
