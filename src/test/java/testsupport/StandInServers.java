package testsupport;

import java.security.Provider;
import java.security.Security;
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
            Provider conscrypt = Security.getProvider("Conscrypt");
            try { // photos come from the media stand-in over HTTPS
                HttpsURLConnection.setDefaultSSLSocketFactory(standIns.media.trustingContext().getSocketFactory());
                // The JDK's TLS reads EC curves from the first provider, which Robolectric makes Conscrypt, whose binary
                // curves it can't read: its classes are set up, once for the JVM, without Conscrypt.
                Security.removeProvider("Conscrypt");
                standIns.media.trustingContext().createSSLEngine();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                if (conscrypt != null) {
                    Security.insertProviderAt(conscrypt, 1);
                }
            }
        }
        return standIns;
    }
}
