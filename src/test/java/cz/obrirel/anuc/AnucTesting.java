package cz.obrirel.anuc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/** A JDK HTTP server on a free port of 127.0.0.1 for the anuc tests, and FRPC bytes for it. */
final class AnucTesting {

    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The body that FrpcConnectionWrapper sends for method(param). */
    static byte[] encode(String method, Object param) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FrpcConnectionWrapper(method, param).flush(out);
        return out.toByteArray();
    }

    /** Answers an FRPC call method(param) with the response struct {method: param}. */
    static byte[] echo(byte[] call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(call, 0, 4);
        out.write(0x70);
        out.write(0x50);
        out.write(1);
        out.write(call, 5, call.length - 5);
        return out.toByteArray();
    }
}
