/*
 * Stand-in for the backend's media server (media_server of configuration.get): GET /photos/<id>.jpg serves the
 * bytes of a photo in the Store (uploaded, or generated at start); query parameters (crop/resize) are ignored.
 * It speaks HTTPS, as the app asks for photos ("https:" before the protocol-relative URL), with a self-signed
 * certificate for 127.0.0.1 that the JDK's keytool makes at start; trustingContext() trusts it.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MediaServer {
    private final Store store;
    private static final char[] PASSWORD = "standins".toCharArray();
    private final HttpsServer server;
    private final KeyStore keys;

    MediaServer(Store store, int port) throws IOException {
        this.store = store;
        server = HttpsServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        try {
            keys = selfSignedKey();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    private static KeyStore selfSignedKey() throws IOException, GeneralSecurityException {
        Path file = Files.createTempDirectory("media").resolve("media.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "media", "-keyalg", "RSA", "-dname", "CN=" + StandIns.HOST, "-ext", "san=ip:" + StandIns.HOST,
                "-validity", "3650").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /** A client context that trusts this server's certificate (and no other). */
    public SSLContext trustingContext() throws GeneralSecurityException, IOException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("media", keys.getCertificate("media"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "https://" + StandIns.HOST + ":" + port();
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
