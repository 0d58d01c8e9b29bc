package cz.obrirel.anuc;

import static cz.obrirel.anuc.AnucTesting.*;
import static org.junit.Assert.*;
import static testsupport.AppDriver.waitUntil;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.Frpc;
import cz.obrirel.anuc.frpc.FrpcCallHandler;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.plaintext.PlainTextResponseData;
import cz.obrirel.anuc.plaintext.PlainTextUnmarshaller;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Asynchronous calls with a callback, and cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncCallTest {

    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = serve(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                arrived.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                reply(exchange, 200, "text/plain", "late".getBytes());
            } else {
                reply(exchange, 200, "application/x-frpc", echo(body));
            }
        });
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void callsAsyncAndGetsResultOnMainThread() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "Jan");
        Frpc.callAsync(new FrpcCallHandler<String>() {
            @Override
            protected void handleAnucException(CallRequest request, AnucException e) {
                events.add(e.toString());
            }

            @Override
            protected String handleResult(CallRequest request, CallResponse<FrpcResponseData> data) {
                return data.data.data.getStruct("greet").getString("name");
            }

            @Override
            protected void onPostExecute(CallRequest request, String result) {
                events.add((Looper.myLooper() == Looper.getMainLooper()) + " " + request.method + " " + result);
            }
        }, url(server, "/RPC2"), "greet", params);
        waitUntil(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("true POST Jan"), events);
    }

    @Test
    public void cancelSkipsResult() throws Exception {
        CallRequest request = new AnucRequestBuilder().setDataUnmarschaller(new PlainTextUnmarshaller())
                .setCallHandler(new CallHandler<PlainTextResponseData, String>() {
                    @Override
                    protected void handleAnucException(CallRequest request, AnucException e) {
                        events.add("error");
                    }

                    @Override
                    protected String handleResult(CallRequest request, CallResponse<PlainTextResponseData> data) {
                        events.add("result");
                        return data.data.data;
                    }

                    @Override
                    protected void onPostExecute(CallRequest request, String result) {
                        events.add("post");
                    }

                    @Override
                    protected void onCancelled(CallRequest request, String result) {
                        events.add("cancelled " + result);
                    }
                }).get(url(server, "/slow"));
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        request.cancel();
        release.countDown();
        waitUntil(() -> !events.isEmpty());
        assertTrue(request.isCancelled());
        assertEquals(Collections.singletonList("cancelled null"), events);
    }
}
