package cz.obrirel.anuc;

import static cz.obrirel.anuc.AnucTesting.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import cz.obrirel.anuc.frpc.Frpc;
import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An FRPC call through AnucClient and through Frpc.call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrpcCallTest {

    private final List<String> cookies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = serve(exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean frpc = "application/x-frpc".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
            reply(exchange, frpc ? 200 : 415, "application/x-frpc", echo(exchange.getRequestBody().readAllBytes()));
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void callsMethodAndReadsStruct() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "Příliš žluťoučký");
        params.put("ids", Arrays.asList(3, 1L << 33));
        AnucClient client = new AnucClient(new FrpcConnectionWrapper("user.get", params), new FrpcUnmarschaller());
        client.addRequestCookie("ds", "old");
        client.clearRequestCookies();
        CallResponse<FrpcResponseData> response = client.post(url(server, "/RPC2"));

        assertEquals(200, response.status);
        AnucStruct user = response.data.data.getStruct("user.get");
        assertEquals("Příliš žluťoučký", user.getString("name"));
        assertEquals(1L << 33, user.getArray("ids").getLong(1));
        assertNull(cookies.get(0));
        client.addRequestCookie("ds", "new");
        client.post(url(server, "/RPC2"));
        assertEquals("ds=new;", cookies.get(1));
        client.setRequestCookies(null); // no cookies now: neither a crash nor the old header
        client.post(url(server, "/RPC2"));
        assertNull(cookies.get(2));

        assertEquals(3, Frpc.call(url(server, "/RPC2"), "user.get", params).data.getStruct("user.get")
                .getArray("ids").getInt(0));
        ByteBuffer photo = ByteBuffer.wrap(new byte[] {9, 1, 2, 3, 9}, 1, 3); // binary goes as its remaining bytes
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), Frpc.call(url(server, "/RPC2"), "photo.set", photo).data
                .getByteBuffer("photo.set"));
        assertEquals(1, photo.position());
    }
}
