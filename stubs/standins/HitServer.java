/*
 * Stand-in for the web-analytics hit endpoint (an analytics service; not rebuilt): POST /app/hit takes a gzipped
 * JSON batch, prints it and keeps it in batches, and answers 200 with the sid cookie that the request carried, or
 * with a new one. Plain sockets, because the JDK's HttpServer sends header names as "Set-cookie".
 */
package standins;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class HitServer {
    private final ServerSocket server;
    /** The batches received, as JSON text, oldest first. */
    public final List<String> batches = new CopyOnWriteArrayList<>();

    HitServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(StandIns.HOST));
        Thread thread = new Thread(this::serve, "HitServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String answer = handle(new DataInputStream(socket.getInputStream()));
                socket.getOutputStream().write((answer + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("deprecation") // DataInputStream.readLine reads the ASCII request head
    private String handle(DataInputStream in) throws IOException {
        boolean hit = in.readLine().startsWith("POST /app/hit ");
        int length = 0;
        String cookie = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            } else if (name.equals("cookie")) {
                cookie = value;
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        if (!hit) {
            return "HTTP/1.1 404 Not Found\r\n";
        }
        String batch;
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body))) {
            batch = new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "HTTP/1.1 400 Bad Request\r\n";
        }
        System.out.println("hit " + batch);
        batches.add(batch);
        return "HTTP/1.1 200 OK\r\nSet-Cookie: sid=" + sid(cookie) + "; Path=/\r\n";
    }

    private static String sid(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            if (cookie.trim().startsWith("sid=")) {
                return cookie.trim().substring(4);
            }
        }
        return UUID.randomUUID().toString();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The value for the setting lide.hit.url. */
    public String url() {
        return "http://" + StandIns.HOST + ":" + port() + "/app/hit";
    }

    void shutdown() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
