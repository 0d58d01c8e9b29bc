/*
 * Keeps one WebSocket connection to the push server alive from onSomeActivityResumed until 30 s
 * after the last onSomeActivityPaused, while a configuration with a user is set, and relays parsed
 * chat messages to registered listeners. The lifecycle calls and setConfiguration decide when
 * start and stop run. start opens a Client, schedules a 15 s reconnect check on the main looper
 * and starts a fixed-rate heartbeat RPC on a single background thread. Client callbacks arrive on
 * the socket's own thread and are posted to the main looper, where listeners are called.
 */
package cz.pelsatra.android.backend;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.ChatHeartbeatRequest;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.util.Lg;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketManager {
    private static final int CONNECT_TIMEOUT_MILLIS = 10 * 1000;
    private static final int CHECK_INTERVAL_MILLIS = 15 * 1000;
    private static final int APP_LEFT_MILLIS = 30 * 1000;

    /**
     * Single shared instance; the constructor is private.
     */
    public static final WebSocketManager instance = new WebSocketManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable appLeftRunnable = new AppLeftRunnable();
    private final Runnable reconnectIfNeededRunnable = new ReconnectIfNeeded();
    /**
     * One thread, so heartbeat runs never overlap; the executor is reused across every start and
     * stop cycle.
     */
    private final ScheduledExecutorService heartbeatExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Set by start and cancelled by stop.
     */
    private ScheduledFuture<?> heartbeatFuture;

    /**
     * appOpen tracks whether the app counts as in use; started tracks whether start has run
     * without a matching stop, and start and stop each assert the opposite value.
     */
    private boolean appOpen = false;
    private boolean started = false;

    private Configuration configuration = null;
    private WebSocketClient client = null;
    private Set<Listener> listeners = new HashSet<Listener>();

    private WebSocketManager() {
    }

    /**
     * Acts only while appOpen: a configuration without a user stops a running manager, and a
     * usable one starts a stopped one. A new usable configuration while already started is stored
     * but the open connection is kept, so it takes effect on the next reconnect or start.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        if (appOpen) {
            if (!isConfigurationOk(configuration)) {
                if (started) {
                    stop();
                }
            } else if (!started) {
                start();
            }
        }
    }

    /**
     * Precondition: not started and isConfigurationOk(configuration), since createUri reads the
     * user id and the heartbeat reads its period. A null client (SSL socket setup failed) is left
     * for the periodic check to replace.
     */
    private void start() {
        if (started) {
            throw new AssertionError();
        }
        started = true;
        client = Client.create(configuration, CONNECT_TIMEOUT_MILLIS, this);
        if (client != null) {
            client.connect();
        }
        handler.postDelayed(
                reconnectIfNeededRunnable, CHECK_INTERVAL_MILLIS);
        // Initial delay 0, so the first heartbeat is sent at once; a period of zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        heartbeatFuture = heartbeatExecutor.scheduleAtFixedRate(
                new HeartbeatRunnable(), 0, configuration.getPushTokenHeartbeat(), TimeUnit.MILLISECONDS);
        Lg.websocket.i("Manager started");
    }

    private void stop() {
        if (!started) {
            throw new AssertionError();
        }
        started = false;
        if (client != null) {
            client.close();
        }
        client = null;
        // Removing the pending check ends the self-reposting loop in ReconnectIfNeeded.
        handler.removeCallbacks(reconnectIfNeededRunnable);
        // cancel(false) lets a heartbeat already running finish but prevents later runs.
        heartbeatFuture.cancel(false);
        Lg.websocket.i("Manager stopped");
    }

    /**
     * Backed by a HashSet, so adding the same listener twice registers it once, and call order is
     * unspecified.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Cancels a pending app-left stop first, so moving between activities within 30 s keeps the
     * connection; only the first resume after leaving starts the manager.
     */
    public void onSomeActivityResumed() {
        handler.removeCallbacks(appLeftRunnable);
        if (!appOpen) {
            appOpen = true;
            if (isConfigurationOk(configuration)) {
                start();
            }
        }
    }

    /**
     * Restarts the 30 s countdown: a pause at 0 s with no resume stops the manager at 30 s, while
     * a resume at 10 s cancels the stop.
     */
    public void onSomeActivityPaused() {
        handler.removeCallbacks(appLeftRunnable);
        handler.postDelayed(appLeftRunnable, APP_LEFT_MILLIS);
    }

    /**
     * NOT_YET_CONNECTED, CONNECTING and CLOSING all count as not connected.
     */
    public boolean isConnected() {
        return started &&
                client != null &&
                client.getReadyState() == WebSocket.READYSTATE.OPEN;
    }

    /**
     * Replaces the client only when it is missing, closing or closed; a connect still in progress
     * is left alone so two sockets are not opened. The started check makes reconnects posted by an
     * old client's onClose do nothing after stop.
     */
    private void reconnectIfNeeded() {
        if (started) {
            if (client == null ||
                    client.getReadyState() == WebSocket.READYSTATE.CLOSING ||
                    client.getReadyState() == WebSocket.READYSTATE.CLOSED) {
                Lg.websocket.i("Trying to reconnect");
                client = Client.create(configuration, CONNECT_TIMEOUT_MILLIS, this);
                if (client != null) {
                    client.connect();
                }
            }
        }
    }

    /**
     * Messages from a client that is no longer open, such as one closed by stop before the posted
     * runnable ran, are dropped.
     */
    private void onMessage(ChatMessage message, Client client) {
        if (client.getReadyState() == WebSocket.READYSTATE.OPEN) {
            for (Listener listener : listeners) {
                listener.onMessage(message);
            }
        }
    }

    private void onConnectedOrDisconnected() {
        for (Listener listener : listeners) {
            listener.onConnectedOrDisconnected();
        }
    }

    /**
     * A user is required because createUri builds the channel from its id.
     */
    private static boolean isConfigurationOk(Configuration configuration) {
        return configuration != null && configuration.getUser() != null;
    }

    public interface Listener {
        void onMessage(ChatMessage message);

        void onConnectedOrDisconnected();
    }

    /**
     * Each library callback hands its work to the main looper through this client's own handler.
     */
    private static class Client extends WebSocketClient {
        /**
         * Set once the handshake succeeds; lets onClose tell a dropped connection from a failed
         * attempt.
         */
        private boolean onOpenCalled = false;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final WebSocketManager manager;

        public Client(URI serverUri, int connectTimeoutMillis, WebSocketManager manager) {
            super(serverUri, new Draft_17(), new HashMap<String, String>(), connectTimeoutMillis);
            this.manager = manager;
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            Lg.websocket.i("Client opened");
            onOpenCalled = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.onConnectedOrDisconnected();
                }
            });
        }

        @Override
        public void onMessage(String s) {
            Lg.websocket.i("Message received: " + s);

            ChatMessage chatMessage;
            // Unparseable text is logged and dropped, so listeners only ever get parsed
            // ChatMessage objects.
            try {
                chatMessage = new ChatMessage(s);
            } catch (ChatMessage.ParseException e) {
                Lg.websocket.w("Message could not be parsed", e);
                return;
            }

            final ChatMessage chatMessageCopy = chatMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.onMessage(chatMessageCopy, Client.this);
                }
            });
        }

        @Override
        public void onClose(int i, String s, boolean b) {
            Lg.websocket.i("Client closed");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.onConnectedOrDisconnected();
                }
            });
            // Only a connection that had opened triggers an immediate reconnect; a failed attempt
            // waits for the next 15 s check.
            if (onOpenCalled) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        manager.reconnectIfNeeded();
                    }
                });
            }
        }

        @Override
        public void onError(Exception e) {
            Lg.websocket.w("Client error", e);
        }

        /**
         * Returns null when the SSL socket cannot be created; callers check for null and leave the
         * retry to reconnectIfNeeded.
         */
        public static Client create(Configuration configuration, int connectTimeoutMillis, WebSocketManager manager) {
            URI uri = createUri(configuration);
            Client client = new Client(uri, connectTimeoutMillis, manager);
            // Only wss gets a socket from the default SSLSocketFactory; other schemes leave the
            // socket unset here.
            if (uri.getScheme().equals("wss")) {
                try {
                    client.setSocket(SSLSocketFactory.getDefault().createSocket());
                } catch (IOException e) {
                    Lg.websocket.w("Failed to initialize client", e);
                    client = null;
                }
            }
            return client;
        }

        private static URI createUri(Configuration configuration) {
            Uri configurationUri = configuration.getPushServer();
            Uri.Builder builder = configurationUri.buildUpon();
            builder.appendPath("websocket");
            builder.appendQueryParameter("channel", "user_" + configuration.getUser().getId());
            builder.appendQueryParameter("csrf_token", Rpc.getLastCsrfToken());
            builder.appendQueryParameter("push_token", Rpc.getLastPushToken());
            // getPort is -1 when no port is given; a missing port or 443 forces wss, and any other
            // port keeps the configured scheme, e.g. http on 8080.
            if (configurationUri.getPort() < 0 || configurationUri.getPort() == 443) {
                builder.scheme("wss");
            }
            return URI.create(builder.build().toString());
        }
    }

    /**
     * Runs the check and re-posts itself every 15 s until stop removes the pending callback.
     */
    private class ReconnectIfNeeded implements Runnable {
        @Override
        public void run() {
            reconnectIfNeeded();
            handler.postDelayed(reconnectIfNeededRunnable, CHECK_INTERVAL_MILLIS);
        }
    }

    /**
     * Fires 30 s after the last pause with no resume in between.
     */
    private class AppLeftRunnable implements Runnable {
        @Override
        public void run() {
            appOpen = false;
            if (started) {
                stop();
            }
        }
    }

    /**
     * Runs on the executor thread. An exception thrown from a fixed-rate task ends all later runs,
     * so DataManagerException and AssertionError are caught and logged.
     */
    private class HeartbeatRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Rpc.call(new ChatHeartbeatRequest());
                Lg.websocket.i("Heartbeat request sent successfully");
            } catch (DataManagerException | AssertionError e) {
                Lg.websocket.w("Heartbeat request failed", e);
            }
        }
    }
}
