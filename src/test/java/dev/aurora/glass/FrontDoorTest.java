/*
 * Starts the real FrontDoor on a free local port under Robolectric and drives it with the JDK
 * HttpClient over HTTPS and WSS. A fake link, Car, is handed to the engine so the test can push
 * config, video and audio through the engine's events and watch them reach viewer sockets. Car
 * also records each viewer request the engine passes on as a string in a queue. Every queue is
 * polled with a ten-second limit, and "nothing" marks a timeout, so a missing message shows up in
 * the failed assertion.
 */
package dev.aurora.glass;

import dev.aurora.glass.engine.AuroraEngine;
import dev.aurora.glass.engine.VivoLink;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrontDoorTest {

    /**
     * Set by start() and used by the URIs in get() and open().
     */
    private static int port;
    private static HttpClient client;

    /** The link's side, as the engine drives it. */
    static final class Car implements VivoLink {
        volatile Events events;
        /**
         * Each input call becomes one string, e.g. a touch down at 10, 20 is "touch down 10.0
         * 20.0".
         */
        final BlockingQueue<String> asked = new LinkedBlockingQueue<>();
        @Override public void start(Events e) { events = e; }
        @Override public void stop() { }
        @Override public void touch(String action, float x, float y) { asked.add("touch " + action + " " + x + " " + y); }
        @Override public void key(int keyCode) { asked.add("key " + keyCode); }
        @Override public void sound(String b64) { asked.add("sound " + b64); }
        @Override public void requestKeyframe() { asked.add("keyframe"); }
    }

    /** A viewer: every text message, and each binary message's kind and flag. */
    static final class Viewer implements WebSocket.Listener {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        /**
         * request(1) asks for the next message; the JDK WebSocket delivers only as many messages
         * as have been requested.
         */
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            got.add(data.toString());
            ws.request(1);
            return null;
        }
        @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // Absolute get(0) and get(1) read the kind and flag bytes without moving the position,
            // so remaining minus the 10-byte header is the payload length, e.g. "binary 1 1 5".
            got.add("binary " + data.get(0) + " " + data.get(1) + " " + (data.remaining() - 10));
            ws.request(1);
            return null;
        }
    }

    @BeforeClass
    public static void trustTheSelfSignedCertificate() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // Accepts any certificate chain, so the self-signed certificate FrontDoor makes passes the
        // handshake.
        tls.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { }
            @Override public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { }
            @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        client = HttpClient.newBuilder().sslContext(tls).build();
    }

    private void start() throws Exception {
        // Binds port 0 to learn a free port, then closes it so FrontDoor can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // FrontDoor replaces any earlier server, so each test runs against its own port.
        FrontDoor.get().start(RuntimeEnvironment.getApplication(), port);
    }

    private HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private WebSocket open(Viewer v) throws Exception {
        return client.newWebSocketBuilder().buildAsync(URI.create("wss://127.0.0.1:" + port + "/"), v)
                .get(10, TimeUnit.SECONDS);
    }

    private static String next(BlockingQueue<String> q) throws InterruptedException {
        String s = q.poll(10, TimeUnit.SECONDS);
        // A timeout becomes "nothing" instead of null, so assertEquals shows what was expected
        // next to a readable actual value.
        return s == null ? "nothing" : s;
    }

    @Test
    public void servesThePageTheStateAndNothingElse() throws Exception {
        start();
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<html"));
        HttpResponse<String> debug = get("/debug");
        assertEquals(200, debug.statusCode());
        // The line start() logs appears in the debug JSON, which shows the engine's log is part of
        // /debug.
        assertTrue(debug.body().contains("front door: https on :" + port));
        assertEquals(404, get("/nope").statusCode());
    }

    @Test
    public void carriesTheCarToViewersAndTheirInputBack() throws Exception {
        start();
        Car car = new Car();
        AuroraEngine.get().attach();
        // The test relies on setLink having called car.start, so car.events is set by the time the
        // first event is pushed.
        AuroraEngine.get().setLink(car);

        Viewer first = new Viewer();
        WebSocket ws = open(first);
        car.events.onConfig("avc1.42c00d", 160, 90);
        assertEquals("{\"type\":\"config\",\"codec\":\"avc1.42c00d\",\"width\":160,\"height\":90}", next(first.got));
        // A 5-byte keyframe unit gives kind 1, flag 1 and 5 payload bytes.
        car.events.onVideo(new byte[] { 0, 0, 0, 1, 0x65 }, true, 7);
        assertEquals("binary 1 1 5", next(first.got));
        car.events.onAudio(1, new byte[320]);
        // Audio type 1 shows up as the flag byte, with kind 2 and 320 payload bytes.
        assertEquals("binary 2 1 320", next(first.got));

        Viewer late = new Viewer();
        open(late);
        // A viewer that joins after the config was sent still gets a config as its first message.
        assertTrue(next(late.got).contains("\"type\":\"config\""));

        // Integer JSON coordinates come through getDouble as 10.0 and 20.0; the id is read but
        // Car's touch has no place for it.
        ws.sendText("{\"type\":\"touch\",\"action\":\"down\",\"x\":10,\"y\":20,\"id\":0}", true).join();
        assertEquals("touch down 10.0 20.0", next(car.asked));
        // Neither malformed message reaches the link, so the next entry in asked is "key 4".
        ws.sendText("not json", true).join();
        ws.sendText("{\"type\":\"key\"}", true).join();
        ws.sendText("{\"type\":\"key\",\"code\":4}", true).join();
        assertEquals("key 4", next(car.asked));
        ws.sendText("{\"type\":\"sound\",\"data\":\"AAAA\"}", true).join();
        assertEquals("sound AAAA", next(car.asked));
        ws.sendText("{\"type\":\"keyframe\"}", true).join();
        assertEquals("keyframe", next(car.asked));
        // Both dropped messages were logged into the engine's debug output.
        assertTrue(AuroraEngine.get().debugJson().contains("viewer message dropped"));
    }
}
