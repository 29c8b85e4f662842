/*
 * Stand-in for a vivo phone's car-link service, which runs only on the phone. It listens on the
 * channel ports on this machine's loopback, answers the head unit's invite with an MD_INFO, the
 * proof over it and the nonce, and a random legal seed encrypted with the head unit's public key;
 * then, encrypted with that seed, it streams an H.264 Annex-B file as access units (in a loop, at
 * the given frame rate) and a WAV file's PCM with its audio config, and prints each touch, key,
 * mic chunk and keyframe request it receives. One head unit at a time; it waits for the next.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=carlink.PhoneCarLink
 *        -Dexec.args="src/test/resources/clip.h264 src/test/resources/tone.wav [fps]"
 */
package carlink;

import dev.aurora.glass.engine.H264;
import dev.aurora.glass.engine.Proto;
import dev.aurora.glass.engine.VivoChannels;
import dev.aurora.glass.engine.VivoWire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static dev.aurora.glass.engine.VivoProtocol.*;

public class PhoneCarLink {

    private static final VivoChannels[] AFTER_HANDSHAKE = {
            VivoChannels.VIDEO, VivoChannels.MEDIA, VivoChannels.TTS, VivoChannels.VR, VivoChannels.TOUCH };

    /** Every line it prints, for whoever drives it. */
    public final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final List<byte[]> units = new ArrayList<>();
    private final byte[] wav;
    private final int fps;
    private final Map<VivoChannels, ServerSocket> servers = new EnumMap<>(VivoChannels.class);
    private final Map<VivoChannels, Socket> peer = new EnumMap<>(VivoChannels.class);
    private final SecureRandom random = new SecureRandom();
    private volatile byte[] seed;
    private Thread serving;

    public PhoneCarLink(byte[] annexB, byte[] wav, int fps) {
        this.wav = wav;
        this.fps = fps;
        // An access unit ends with its slice: parameter sets and SEI go with the next slice.
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        for (byte[] nal : H264.nalUnits(annexB)) {
            unit.write(0); unit.write(0); unit.write(0); unit.write(1);
            unit.write(nal, 0, nal.length);
            int type = nal[0] & 0x1f;
            if (type == 1 || type == 5) {
                units.add(unit.toByteArray());
                unit.reset();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PhoneCarLink phone = new PhoneCarLink(Files.readAllBytes(Paths.get(args[0])),
                Files.readAllBytes(Paths.get(args[1])), args.length > 2 ? Integer.parseInt(args[2]) : 10);
        phone.start();
        Thread.currentThread().join();
    }

    /** Binds every channel port on loopback and serves head units, one after another. */
    public void start() throws IOException {
        for (VivoChannels c : VivoChannels.values()) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), c.port));
            servers.put(c, s);
        }
        say("phone: listening on " + InetAddress.getLoopbackAddress().getHostAddress());
        Thread t = serving = new Thread(() -> {
            while (!servers.get(VivoChannels.CMD).isClosed()) {
                try {
                    serve();
                } catch (Exception e) {
                    say("phone: session ended: " + e.getMessage());
                }
                closePeer();
            }
        }, "phone");
        t.setDaemon(true);
        t.start();
    }

    /** Closes every port, and returns once the serving thread has let go of them. */
    public void stop() throws Exception {
        for (ServerSocket s : servers.values()) s.close();
        closePeer();
        if (serving != null) serving.join(5000);
    }

    private synchronized void closePeer() {
        for (Socket s : peer.values()) {
            try { s.close(); } catch (IOException ignored) { }
        }
        peer.clear();
        seed = null;
    }

    private void serve() throws Exception {
        Socket cmd = servers.get(VivoChannels.CMD).accept();
        synchronized (this) { peer.put(VivoChannels.CMD, cmd); }
        VivoWire.Frame invite = VivoWire.read(cmd.getInputStream(), VivoChannels.CMD.header, VivoChannels.CMD.limit);
        if (invite == null || invite.id != EC_INVITE) throw new IOException("no invite");
        Map<Integer, Object> m = Proto.parse(invite.body);
        String nonce = Proto.getText(m, F_NONCE);
        say("phone: invite, nonce " + nonce);

        String dev = "stand-in-phone", pub = "carlink-" + Integer.toHexString(random.nextInt()), brand = "vivo";
        byte[] mdInfo = Proto.join(Proto.text(4, dev), Proto.text(14, pub), Proto.text(20, brand));
        String legal = seed();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(Proto.getText(m, F_PUBLIC_KEY)))));
        String sealed = Base64.getEncoder().encodeToString(rsa.doFinal(legal.getBytes("US-ASCII")));
        send(VivoChannels.CMD, EC_BUSINESS, Proto.join(Proto.message(F_MD_INFO, mdInfo),
                Proto.text(F_PROOF, proof("CARLIFE" + dev + pub + brand + nonce)), Proto.text(F_SEED, sealed)));
        seed = legal.getBytes("US-ASCII");

        for (VivoChannels c : AFTER_HANDSHAKE) {
            Socket s = servers.get(c).accept();
            synchronized (this) { peer.put(c, s); }
        }
        say("phone: linked");
        send(VivoChannels.CMD, EC_CONTROL, Proto.fields(F_LIVE, 1));
        for (VivoChannels c : new VivoChannels[] { VivoChannels.TOUCH, VivoChannels.VR }) {
            Thread t = new Thread(() -> listen(c), "phone-" + c);
            t.setDaemon(true);
            t.start();
        }
        Thread audio = new Thread(this::streamAudio, "phone-audio");
        audio.setDaemon(true);
        audio.start();
        Thread video = new Thread(this::streamVideo, "phone-video");
        video.setDaemon(true);
        video.start();
        listen(VivoChannels.CMD);
    }

    /** A random 16-character seed of the legal characters. */
    protected String seed() {
        String legal = "0123456789abcdef-";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(legal.charAt(random.nextInt(legal.length())));
        return sb.toString();
    }

    /** The MD5 proof, in lower-case hex, over the proof input. */
    protected String proof(String input) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private byte[] crypt(int mode, byte[] body) throws Exception {
        if (body.length == 0) return body;
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(seed, "AES"));
        return aes.doFinal(body);
    }

    private void send(VivoChannels c, int id, byte[] body) throws Exception {
        Socket s;
        synchronized (this) { s = peer.get(c); }
        if (s == null) throw new IOException(c + " closed");
        byte[] out = seed == null ? body : crypt(Cipher.ENCRYPT_MODE, body);
        synchronized (s) {
            s.getOutputStream().write(VivoWire.encode(c.header, new VivoWire.Frame(System.currentTimeMillis(), id, out)));
        }
    }

    private void listen(VivoChannels c) {
        try {
            Socket s;
            synchronized (this) { s = peer.get(c); }
            VivoWire.Frame f;
            while (s != null && (f = VivoWire.read(s.getInputStream(), c.header, c.limit)) != null) {
                byte[] body = crypt(Cipher.DECRYPT_MODE, f.body);
                if (c == VivoChannels.CMD && f.id == EC_VIDEO) say("keyframe request");
                else if (c == VivoChannels.VR && f.id == MEDIA_DATA) say("mic " + body.length + " bytes");
                else if (c == VivoChannels.TOUCH) {
                    Map<Integer, Object> m = Proto.parse(body);
                    if (f.id == ACT_KEY) {
                        say("key " + Proto.getLong(m, F_KEY, -1));
                    } else {
                        String action = f.id == ACT_DOWN ? "down" : f.id == ACT_MOVE ? "move" : f.id == ACT_UP ? "up" : "?";
                        say("touch " + action + " " + Proto.getLong(m, F_X, -1) + " " + Proto.getLong(m, F_Y, -1));
                    }
                }
            }
        } catch (Exception e) {
            say("phone: " + c + " ended: " + e.getMessage());
        }
        closePeer();
    }

    private void streamVideo() {
        try {
            for (long n = 0; ; n++) {
                send(VivoChannels.VIDEO, MEDIA_DATA, units.get((int) (n % units.size())));
                Thread.sleep(1000 / fps);
            }
        } catch (Exception ended) {
            // the session closed
        }
    }

    /** Sends the WAV's format, then its PCM in 20 ms chunks, in a loop. */
    private void streamAudio() {
        try {
            ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 0, rate = 0, bits = 0, at = 12, dataAt = -1, dataLen = 0;
            while (at + 8 <= wav.length) {
                String id = new String(wav, at, 4, "US-ASCII");
                int len = b.getInt(at + 4);
                if (id.equals("fmt ")) {
                    channels = b.getShort(at + 10);
                    rate = b.getInt(at + 12);
                    bits = b.getShort(at + 22);
                } else if (id.equals("data")) {
                    dataAt = at + 8;
                    dataLen = Math.min(len, wav.length - dataAt);
                }
                at += 8 + len + (len & 1);
            }
            if (dataAt < 0 || rate == 0) throw new IOException("not a PCM WAV file");
            send(VivoChannels.MEDIA, MEDIA_CONFIG, Proto.fields(F_RATE, rate, F_CHANNELS, channels, F_BITS, bits));
            int chunk = Math.max(channels * bits / 8, rate * channels * bits / 8 / 50);
            for (int off = 0; ; off = (off + chunk) % dataLen) {
                byte[] pcm = java.util.Arrays.copyOfRange(wav, dataAt + off, dataAt + Math.min(off + chunk, dataLen));
                send(VivoChannels.MEDIA, MEDIA_DATA, pcm);
                Thread.sleep(20);
            }
        } catch (Exception ended) {
            // the session closed
        }
    }

    private void say(String line) {
        System.out.println(line);
        heard.add(line);
    }
}
