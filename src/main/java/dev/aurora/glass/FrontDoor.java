/*
 * HTTPS and WSS on one port. GET / serves the viewer page, GET /debug the engine's state, and a
 * WebSocket carries the car's video, audio and state out to every viewer, and each viewer's
 * touches, keys, microphone and keyframe requests in to the Listener. The certificate is made for
 * VivoProtocol.MDNS_HOST at first start and kept in the app's files.
 */
package dev.aurora.glass;

import android.content.Context;

import dev.aurora.glass.engine.AuroraEngine;
import dev.aurora.glass.engine.VivoProtocol;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

/** The viewer's door: one per process. */
public final class FrontDoor {

    /**
     * Port the hub's app uses and shows in its address line; tests start the door on a free port
     * instead.
     */
    public static final int PORT = 8787;
    /** Binary message kinds; each binary message starts kind, flag, u64 timestamp (ms). */
    public static final int KIND_VIDEO = 1, KIND_AUDIO = 2;
    /**
     * Guards both the PKCS12 file and the key entry inside it, so loading, storing and kmf.init
     * all have to use this same value.
     */
    private static final char[] STORE_PASS = "aurora-glass".toCharArray();

    /** What viewers ask of the car. */
    public interface Listener {
        void onTouch(String type, float x, float y, int pid);
        void onKey(int keyCode);
        void onSound(String b64);
        void onKeyframeRequest();
        void onClientsChanged(int clients);
    }

    /**
     * Created eagerly with the class, so get() needs no locking and every caller shares one viewer
     * list and one listener.
     */
    private static final FrontDoor INSTANCE = new FrontDoor();

    public static FrontDoor get() { return INSTANCE; }

    /**
     * Copy-on-write because broadcasts iterate from media threads while each viewer's socket
     * thread adds or removes itself; an iteration sees a snapshot and never throws on a concurrent
     * change.
     */
    private final List<Viewer> viewers = new CopyOnWriteArrayList<>();
    /**
     * Volatile and read into a local once per use, so a concurrent setListener cannot turn it null
     * between the check and the call.
     */
    private volatile Listener listener;
    /**
     * Written only inside the synchronized start.
     */
    private Server server;

    private FrontDoor() { }

    public void setListener(Listener l) { listener = l; }

    /** Serves on the port, replacing an earlier server; the certificate lives in c's files. */
    public synchronized void start(Context c, int port) {
        // The old server is stopped and the field cleared before the new bind, so if the new one
        // fails to start, no server is left running.
        if (server != null) server.stop();
        server = null;
        try {
            Server s = new Server(port);
            s.makeSecure(tls(c.getFilesDir()), null);
            // In NanoHTTPD's start(timeout, daemon), 0 means no socket read timeout and true makes
            // the server threads daemons, so they do not keep the process alive.
            s.start(0, true);
            server = s;
            AuroraEngine.get().logLine("front door: https on :" + port);
        } catch (Throwable t) {
            AuroraEngine.get().logLine("front door failed: " + t);
        }
    }

    /**
     * Loads the saved key store if the file exists; otherwise it makes a 2048-bit RSA key and a
     * self-signed certificate, and saves both so later starts reuse the same certificate.
     */
    private static SSLServerSocketFactory tls(File dir) throws Exception {
        File f = new File(dir, "frontdoor.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) { ks.load(in, STORE_PASS); }
        } else {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            X500Name name = new X500Name("CN=" + VivoProtocol.MDNS_HOST);
            long now = System.currentTimeMillis();
            // Issuer and subject are the same name, so the certificate is self-signed. The serial
            // is the current time in ms, and validity runs from one day back (86_400_000 ms) to
            // 3650 days ahead, which keeps a device clock that is slightly behind from rejecting
            // it.
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L), name, kp.getPublic());
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, VivoProtocol.MDNS_HOST)));
            Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            // load(null, null) initialises an empty store; setKeyEntry would throw on an unloaded
            // KeyStore.
            ks.load(null, null);
            ks.setKeyEntry("frontdoor", kp.getPrivate(), STORE_PASS, new Certificate[] { cert });
            // The files directory may not exist yet on a first start, and FileOutputStream will
            // not create it.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(f)) { ks.store(out, STORE_PASS); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory();
    }

    /**
     * Builds the JSON text by concatenation, e.g. codec avc1.42c00d at 160x90 gives
     * {"type":"config","codec":"avc1.42c00d","width":160,"height":90}.
     */
    public void broadcastConfig(String codec, int width, int height) {
        broadcastText("{\"type\":\"config\",\"codec\":\"" + codec + "\",\"width\":" + width
                + ",\"height\":" + height + "}");
    }

    /**
     * The flag byte is 1 for a keyframe and 0 otherwise; the caller's timestamp passes through
     * unchanged.
     */
    public void broadcastVideo(byte[] annexB, boolean key, long ts) {
        broadcast(binary(KIND_VIDEO, key ? 1 : 0, ts, annexB));
    }

    /**
     * For audio, the flag byte carries the audio type, and the timestamp is the time of sending,
     * not a source timestamp.
     */
    public void broadcastAudio(int type, byte[] pcm) {
        broadcast(binary(KIND_AUDIO, type, System.currentTimeMillis(), pcm));
    }

    public void broadcastText(String json) {
        broadcast(new WebSocketFrame(WebSocketFrame.OpCode.Text, true, json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Example: a 5-byte unit gives a 15-byte message made of kind, flag, eight timestamp bytes,
     * then the five data bytes.
     */
    private static WebSocketFrame binary(int kind, int flag, long ts, byte[] data) {
        byte[] b = ByteBuffer.allocate(10 + data.length).put((byte) kind).put((byte) flag)
                .putLong(ts).put(data).array();
        return new WebSocketFrame(WebSocketFrame.OpCode.Binary, true, b);
    }

    /**
     * The same frame object goes to every viewer in turn; only IOException is swallowed per
     * viewer.
     */
    private void broadcast(WebSocketFrame f) {
        for (Viewer v : viewers) {
            try {
                v.sendFrame(f);
            } catch (IOException gone) {
                // the viewer's own reader sees the closed socket and removes it
            }
        }
    }

    /**
     * Reports the count after the add or remove that called it.
     */
    private void clientsChanged() {
        Listener l = listener;
        if (l != null) l.onClientsChanged(viewers.size());
    }

    /** A viewer's message: touch, key, sound or keyframe. A malformed one is dropped. */
    private void handle(String text) {
        Listener l = listener;
        if (l == null) return;
        try {
            JSONObject o = new JSONObject(text);
            switch (o.getString("type")) {
                case "touch":
                    l.onTouch(o.getString("action"), (float) o.getDouble("x"), (float) o.getDouble("y"),
                            o.optInt("id"));
                    break;
                case "key": l.onKey(o.getInt("code")); break;
                case "sound": l.onSound(o.getString("data")); break;
                case "keyframe": l.onKeyframeRequest(); break;
                default: break;
            }
        } catch (Throwable malformed) {
            AuroraEngine.get().logLine("viewer message dropped: " + malformed.getMessage());
        }
    }

    /**
     * Read from the class's resources on every request, so edits to viewer.html need no restart
     * logic.
     */
    private static String page() throws IOException {
        try (InputStream in = FrontDoor.class.getResourceAsStream("viewer.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * NanoWSD hands WebSocket upgrade requests to openWebSocket and every other request to
     * serveHttp.
     */
    private final class Server extends NanoWSD {
        Server(int port) { super(port); }

        @Override protected WebSocket openWebSocket(IHTTPSession handshake) { return new Viewer(handshake); }

        @Override protected Response serveHttp(IHTTPSession s) {
            try {
                // Exact URI match, so "/?x" or "/index.html" get 404.
                if ("/".equals(s.getUri())) return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page());
                if ("/debug".equals(s.getUri())) return newFixedLengthResponse(Response.Status.OK, "application/json", AuroraEngine.get().debugJson());
                return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
            } catch (IOException e) {
                // Only an IOException from page() reaches here; the text of the exception becomes
                // the 500 body.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
            }
        }
    }

    /**
     * One instance per WebSocket connection; it joins the broadcast list only once the handshake
     * has completed.
     */
    private final class Viewer extends NanoWSD.WebSocket {
        Viewer(NanoHTTPD.IHTTPSession handshake) { super(handshake); }

        @Override protected void onOpen() {
            viewers.add(this);
            clientsChanged();
        }

        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
            // remove returns true only the first time, so a close reported twice still changes the
            // count once.
            if (viewers.remove(this)) clientsChanged();
        }

        /**
         * The payload is parsed as text whatever the frame type, so a binary frame that is not
         * JSON ends up dropped and logged in handle.
         */
        @Override protected void onMessage(WebSocketFrame m) { handle(m.getTextPayload()); }

        @Override protected void onPong(WebSocketFrame pong) { }

        @Override protected void onException(IOException e) { }
    }
}
