/*
 * The head unit's side of the vivo link. start connects to the phone's car-link service, one TCP
 * socket per channel, and runs the handshake on CMD: an invite with a nonce and the RSA public key,
 * answered by MD_INFO, a proof and the encrypted seed. Once the proof holds and the seed is taken,
 * every frame body is encrypted, and the media channels stream video and audio to the Events.
 */
package dev.aurora.glass.engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import static dev.aurora.glass.engine.VivoProtocol.*;

/** A {@link VivoLink} over TCP to the phone at a given host. */
public final class VivoSession implements VivoLink {

    /**
     * Each of these gets its own pump thread once linked. TOUCH is opened but only written to, and
     * CMD is pumped on the run thread itself.
     */
    private static final VivoChannels[] MEDIA = {
            VivoChannels.VIDEO, VivoChannels.MEDIA, VivoChannels.TTS, VivoChannels.VR };

    private final String host;
    /**
     * Shared by every thread: outbound in send, inbound in each pump, and cleared in close.
     */
    private final SessionCrypto crypto = new SessionCrypto();
    /**
     * Guarded by synchronizing on the map itself, because pumps, senders and close touch it from
     * different threads.
     */
    private final Map<VivoChannels, Socket> sockets = new EnumMap<>(VivoChannels.class);
    private volatile Events events;
    private volatile boolean running;
    /**
     * Flips once, so "streaming" is reported on the first video unit only.
     */
    private volatile boolean streaming;
    /**
     * Touched only from the VIDEO pump thread.
     */
    private byte[] lastSps;

    public VivoSession(String host) { this.host = host; }

    /**
     * Returns at once; the connection and handshake run on a daemon thread.
     */
    @Override public void start(Events e) {
        events = e;
        running = true;
        Thread t = new Thread(this::run, "vivo-link");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The invite is sent and the answer read before crypto.enable. The answer is parsed from
     * f.body with no inbound call, and media channels open only after the seed is taken. Any
     * exception along the way, including a connect timeout on a media channel, ends in fail.
     */
    private void run() {
        try {
            state("connecting to " + host);
            open(VivoChannels.CMD);
            byte[] n = new byte[16];
            new SecureRandom().nextBytes(n);
            StringBuilder nonce = new StringBuilder();
            // 16 random bytes become 32 lowercase hex characters; the same string is sent in the
            // invite and used by PeerProof to check the answer.
            for (byte b : n) nonce.append(String.format("%02x", b & 0xff));
            send(VivoChannels.CMD, EC_INVITE, Proto.join(Proto.text(F_NONCE, nonce.toString()),
                    Proto.text(F_PUBLIC_KEY, crypto.publicKey())));
            VivoWire.Frame f = read(VivoChannels.CMD);
            // A null frame means CMD ended before any answer came.
            if (f == null || f.id != EC_BUSINESS) throw new IOException("no business answer");
            Map<Integer, Object> m = Proto.parse(f.body);
            Object md = m.get(F_MD_INFO);
            // A missing or non-byte MD_INFO field becomes an empty array, so the proof check still
            // runs on the phone's proof.
            if (!new PeerProof(md instanceof byte[] ? (byte[]) md : new byte[0], nonce.toString())
                    .verify(Proto.getText(m, F_PROOF))) {
                throw new Exception("peer proof mismatch");
            }
            crypto.acceptSeed(Proto.getText(m, F_SEED));
            crypto.enable();
            state("linked");
            for (VivoChannels c : MEDIA) open(c);
            open(VivoChannels.TOUCH);
            for (VivoChannels c : MEDIA) {
                Thread t = new Thread(() -> pump(c), "vivo-" + c);
                t.setDaemon(true);
                t.start();
            }
            // Runs on this thread, so run returns only once CMD ends or fails.
            pump(VivoChannels.CMD);
        } catch (Throwable t) {
            fail(t.getMessage() == null ? String.valueOf(t) : t.getMessage());
        }
    }

    private void open(VivoChannels c) throws IOException {
        Socket s = new Socket();
        // Waits up to 5000 ms per connect; no-delay keeps small input frames from waiting to be
        // batched.
        s.connect(new InetSocketAddress(host, c.port), 5000);
        s.setTcpNoDelay(true);
        synchronized (sockets) { sockets.put(c, s); }
    }

    private VivoWire.Frame read(VivoChannels c) throws IOException {
        Socket s;
        synchronized (sockets) { s = sockets.get(c); }
        // A channel never opened, or already cleared by close, surfaces as an IOException in the
        // caller.
        if (s == null) throw new IOException(c + " closed");
        return VivoWire.read(s.getInputStream(), c.header, c.limit);
    }

    /** Reads one channel until it ends, handing each decrypted body on. */
    private void pump(VivoChannels c) {
        try {
            VivoWire.Frame f;
            while ((f = read(c)) != null) handle(c, f, crypto.inbound(f.body));
            fail(c + " closed by the phone");
        } catch (Throwable t) {
            fail(c + ": " + t.getMessage());
        }
    }

    private void handle(VivoChannels c, VivoWire.Frame f, byte[] body) throws IOException {
        Events e = events;
        if (c == VivoChannels.CMD) {
            if (f.id == EC_CONTROL) {
                // A missing live field defaults to 1, so it counts as live.
                boolean live = Proto.getLong(Proto.parse(body), F_LIVE, 1) != 0;
                AuroraEngine.get().logLine("car " + (live ? "live" : "paused"));
                e.onLive(live);
            }
        } else if (c == VivoChannels.VIDEO) {
            if (f.id == MEDIA_DATA) video(e, body, f.timestamp);
        } else {
            // Only MEDIA, TTS and VR reach this branch, because CMD and VIDEO are handled above;
            // anything that is neither MEDIA nor TTS is treated as VR.
            int type = c == VivoChannels.MEDIA ? AUDIO_MEDIA : c == VivoChannels.TTS ? AUDIO_TTS : AUDIO_VR;
            if (f.id == MEDIA_CONFIG) {
                Map<Integer, Object> m = Proto.parse(body);
                // Missing rate, channel or bit fields are passed on as 0.
                int rate = (int) Proto.getLong(m, F_RATE, 0), ch = (int) Proto.getLong(m, F_CHANNELS, 0);
                int bits = (int) Proto.getLong(m, F_BITS, 0);
                AuroraEngine.get().logLine("audio " + c + ": " + rate + " Hz, " + ch + " ch, " + bits + " bit");
                e.onAudioConfig(type, rate, ch, bits);
            } else if (f.id == MEDIA_DATA) {
                e.onAudio(type, body);
            }
        }
    }

    /**
     * onConfig fires only when an SPS (NAL type 7) differs from the last one taken and its size
     * parses. A repeated SPS causes no new config, and an unparseable one leaves lastSps unchanged
     * so the next SPS is tried again.
     */
    private void video(Events e, byte[] unit, long ts) {
        byte[] sps = H264.firstNalOfType(unit, 7);
        if (sps != null && !Arrays.equals(sps, lastSps)) {
            int[] size = H264.parseSpsSize(sps);
            if (size != null) {
                lastSps = sps;
                String codec = H264.codecString(sps);
                AuroraEngine.get().logLine("video " + codec + " " + size[0] + "x" + size[1]);
                e.onConfig(codec, size[0], size[1]);
            }
        }
        if (!streaming) {
            streaming = true;
            state("streaming");
        }
        // Every unit is passed on, whether or not it carried an SPS.
        e.onVideo(unit, H264.isKey(unit), ts);
    }

    private void send(VivoChannels c, int id, byte[] body) throws Exception {
        Socket s;
        synchronized (sockets) { s = sockets.get(c); }
        // Before a channel opens, or after close, a send is skipped without error.
        if (s == null) return;
        byte[] wire = VivoWire.encode(c.header, new VivoWire.Frame(System.currentTimeMillis(), id,
                crypto.outbound(body)));
        // Writes hold the socket's own lock, so touch, key and mic frames sent from different
        // threads never interleave on the wire.
        synchronized (s) { s.getOutputStream().write(wire); }
    }

    /** Sends to the car; a failure is logged, and the channel's reader ends the link. */
    private void sendQuietly(VivoChannels c, int id, byte[] body) {
        try {
            send(c, id, body);
        } catch (Throwable t) {
            AuroraEngine.get().logLine("send " + c + " failed: " + t);
        }
    }

    private void state(String s) {
        AuroraEngine.get().logLine("link: " + s);
        Events e = events;
        if (e != null) e.onState(s);
    }

    /**
     * Only the first failure closes the link and reports; later calls return once running is
     * false.
     */
    private void fail(String why) {
        if (!running) return;
        running = false;
        close();
        state("failed: " + why);
    }

    /**
     * Clearing the map makes later sends skip and later reads throw.
     */
    private void close() {
        synchronized (sockets) {
            for (Socket s : sockets.values()) {
                try { s.close(); } catch (IOException ignored) { }
            }
            sockets.clear();
        }
        crypto.clear();
    }

    @Override public void stop() {
        // running is cleared before close, so pumps that end because their sockets closed do not
        // report a failure.
        running = false;
        close();
        state("stopped");
    }

    @Override public void touch(String action, float x, float y) {
        // Any action other than down, move or up maps to 0 and sends nothing. Coordinates are
        // rounded, e.g. 10.4 gives 10 and 10.5 gives 11.
        int id = "down".equals(action) ? ACT_DOWN : "move".equals(action) ? ACT_MOVE
                : "up".equals(action) ? ACT_UP : 0;
        if (id != 0) sendQuietly(VivoChannels.TOUCH, id, Proto.fields(F_X, Math.round(x), F_Y, Math.round(y)));
    }

    @Override public void key(int keyCode) {
        sendQuietly(VivoChannels.TOUCH, ACT_KEY, Proto.fields(F_KEY, keyCode));
    }

    @Override public void sound(String b64) {
        try {
            // The decoded bytes go out as one MEDIA_DATA frame on the VR channel.
            sendQuietly(VivoChannels.VR, MEDIA_DATA, Base64.getDecoder().decode(b64));
        } catch (IllegalArgumentException bad) {
            AuroraEngine.get().logLine("mic chunk is not base64");
        }
    }

    @Override public void requestKeyframe() {
        // EC_VIDEO with an empty body on CMD.
        sendQuietly(VivoChannels.CMD, EC_VIDEO, new byte[0]);
    }
}
