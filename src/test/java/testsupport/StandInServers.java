package testsupport;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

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
            try { // photos come from the media stand-in over HTTPS
                HttpsURLConnection.setDefaultSSLSocketFactory(standIns.media.trustingContext().getSocketFactory());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return standIns;
    }
}
