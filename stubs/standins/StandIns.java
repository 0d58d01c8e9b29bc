/*
 * Stand-in program for the servers the app talks to (they can't be had here): the backend (FRPC at /RPC2),
 * its WebSocket push channel, its media server, the login server, the killswitch server and the web-analytics hit
 * endpoint. All listen on 127.0.0.1; the first four share one in-memory Store, seeded at start.
 */
package standins;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {
    public static final String HOST = "127.0.0.1";

    public final Store store;
    public final BackendServer backend;
    public final PushServer push;
    public final MediaServer media;
    public final LoginServer login;
    public final KillswitchServer killswitch;
    public final HitServer hit;

    private StandIns(int[] ports) throws IOException, InterruptedException {
        store = new Store();
        push = new PushServer(store, port(ports, 1));
        media = new MediaServer(store, port(ports, 2));
        login = new LoginServer(store, port(ports, 3));
        backend = new BackendServer(store, port(ports, 0), push, media, loginUrl());
        killswitch = new KillswitchServer(port(ports, 4));
        hit = new HitServer(port(ports, 5));
    }

    /**
     * Ports in the order backend, push, media, login, killswitch, hit (then any later servers); missing or 0 means a
     * free port.
     */
    public static StandIns start(int... ports) {
        try {
            return new StandIns(ports);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    private static int port(int[] ports, int i) {
        return i < ports.length ? ports[i] : 0;
    }

    /** The value for the setting lide.rpc.url. */
    public String rpcUrl() {
        return "http://" + HOST + ":" + backend.port() + "/RPC2";
    }

    /** The value for the setting lide.login.url (the login base URL; the app appends "sessions"). */
    public String loginUrl() {
        return "http://" + HOST + ":" + login.port() + "/api/v1/";
    }

    /** The settings (system properties) that point the app at these servers; later servers add theirs here. */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("lide.rpc.url", rpcUrl());
        p.put("lide.login.url", loginUrl());
        p.put("lide.killswitch.url", killswitch.url());
        p.put("lide.hit.url", hit.url());
        return p;
    }

    public void stop() {
        backend.shutdown();
        login.shutdown();
        media.shutdown();
        push.shutdown();
        killswitch.shutdown();
        hit.shutdown();
    }

    public static void main(String[] args) {
        String killswitchAnswer = args.length > 0 && args[args.length - 1].startsWith("{") ? args[args.length - 1] : null;
        int[] ports = new int[killswitchAnswer == null ? args.length : args.length - 1];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        StandIns s = start(ports);
        if (killswitchAnswer != null) {
            s.killswitch.answer(killswitchAnswer);
        }
        for (Map.Entry<String, String> e : s.properties().entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
        System.out.println("push " + s.push.url() + ", media " + s.media.url());
    }
}
