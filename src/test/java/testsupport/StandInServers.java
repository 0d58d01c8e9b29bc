package testsupport;

import java.util.Map;

import standins.StandIns;

/** Starts all stand-in servers once (per test class loader) on free ports of 127.0.0.1 and points the app at them. */
public final class StandInServers {
    private static StandIns standIns;

    private StandInServers() {
    }

    public static synchronized StandIns get() {
        if (standIns == null) {
            standIns = StandIns.start();
            for (Map.Entry<String, String> e : standIns.properties().entrySet()) {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        return standIns;
    }
}
