package cz.obrirel.anuc;

import static cz.obrirel.anuc.AnucTesting.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.connectionwrapper.StringDataUploadConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucHttpStatusException;
import cz.obrirel.anuc.file.FileResponseData;
import cz.obrirel.anuc.file.FileSaveUnmarschaller;
import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;
import cz.obrirel.anuc.json.JsonConnectionWrapper;
import cz.obrirel.anuc.json.JsonResponseData;
import cz.obrirel.anuc.json.JsonUnmarschaller;
import cz.obrirel.anuc.plaintext.PlainTextResponseData;
import cz.obrirel.anuc.plaintext.PlainTextUnmarshaller;
import cz.obrirel.anuc.xml.XmlResponseData;
import cz.obrirel.anuc.xml.XmlUnmarschaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/** JSON fetch and upload, XML, plain text and file download, and the client's rejections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AtomicInteger hits = new AtomicInteger();
    private final byte[] file = new byte[250_000];
    private HttpServer server;

    @Before
    public void start() throws Exception {
        Arrays.fill(file, 100_000, 250_000, (byte) 7);
        server = serve(exchange -> {
            hits.incrementAndGet();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            switch (exchange.getRequestURI().getPath()) {
                case "/echo":
                    reply(exchange, 200, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                case "/query.json":
                    reply(exchange, 200, "application/json", ("{\"query\":\"" + query + "\",\"n\":[1,null]}").getBytes());
                    break;
                case "/greeting.xml":
                    reply(exchange, 200, "text/xml; charset=UTF-8", ("<greeting to=\"" + query + "\">Ahoj</greeting>").getBytes());
                    break;
                case "/text":
                    reply(exchange, 200, "text/plain", ("hello " + query).getBytes());
                    break;
                case "/cut": // the connection drops in the middle of the body
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write("hel".getBytes());
                    exchange.getResponseBody().flush();
                    throw new IOException("dropped");
                case "/file.bin":
                    reply(exchange, 200, "application/octet-stream", file);
                    break;
                default:
                    reply(exchange, 503, "text/plain", new byte[0]);
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void fetchesAndUploadsJson() throws Exception {
        CallResponse<JsonResponseData> fetched = new AnucClient(new BasicHttpConnectionWrapper(), new JsonUnmarschaller())
                .get(url(server, "/query.json"), new AnucPair("a", 1), new AnucPair("b", "x y"));
        AnucStruct struct = (AnucStruct) fetched.data.data;
        assertEquals("a=1&b=x+y", struct.getString("query"));
        assertEquals(5, struct.getArray("n").getInt(1, 5));

        JSONObject sent = new JSONObject().put("name", "Jan").put("age", 30);
        AnucStruct echoed = (AnucStruct) ((JsonResponseData) new AnucClient(new JsonConnectionWrapper(sent),
                new JsonUnmarschaller()).post(url(server, "/echo")).data).data;
        assertEquals(30, echoed.getInt("age"));
        PlainTextResponseData text = (PlainTextResponseData) new AnucClient(new StringDataUploadConnectionWrapper(
                "some text", "text/plain"), new PlainTextUnmarshaller()).put(url(server, "/echo")).data;
        assertEquals("some text", text.data);
    }

    @Test
    public void fetchesXmlTextAndFile() throws Exception {
        XmlResponseData xml = (XmlResponseData) new AnucClient(new BasicHttpConnectionWrapper(), new XmlUnmarschaller())
                .get(url(server, "/greeting.xml"), new AnucPair("who", "Eva")).data;
        Element root = xml.document.getDocumentElement();
        assertEquals("who=Eva", root.getAttribute("to"));
        assertEquals("Ahoj", root.getTextContent());

        PlainTextResponseData text = (PlainTextResponseData) new AnucClient(new BasicHttpConnectionWrapper(),
                new PlainTextUnmarshaller()).get(url(server, "/text"), new AnucPair("q", "1")).data;
        assertEquals("hello q=1", text.data);

        String directory = new File(folder.getRoot(), "downloads/new").getPath();
        FileResponseData saved = (FileResponseData) new AnucClient(new BasicHttpConnectionWrapper(),
                new FileSaveUnmarschaller(directory, "file.bin")).get(url(server, "/file.bin")).data;
        assertEquals(file.length, saved.downloadedBytes);
        assertArrayEquals(file, Files.readAllBytes(new File(saved.absolutePath).toPath()));
    }

    /** A status the wrapper rejects ends the call at once; a body the unmarschaller rejects or that is cut short is tried again. */
    @Test
    public void rejectedResponses() throws Exception {
        try {
            new AnucClient(new FrpcConnectionWrapper("m"), new FrpcUnmarschaller()).post(url(server, "/down"));
            fail();
        } catch (AnucHttpStatusException e) {
            assertEquals(503, e.getHttpStatus());
        }
        assertEquals(1, hits.getAndSet(0));

        try {
            new AnucClient(new BasicHttpConnectionWrapper(), new JsonUnmarschaller()).get(url(server, "/text"));
            fail();
        } catch (AnucHttpStatusException e) {
            assertEquals("text/plain", e.getHttpContentType());
        }
        assertEquals(3, hits.getAndSet(0));

        try {
            new AnucClient(new BasicHttpConnectionWrapper(), new PlainTextUnmarshaller()).get(url(server, "/cut"));
            fail();
        } catch (AnucConnectionException e) {
            assertEquals(3, hits.get());
        }
    }
}
