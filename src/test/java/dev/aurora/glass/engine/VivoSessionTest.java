package dev.aurora.glass.engine;

import carlink.PhoneCarLink;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VivoSessionTest {

    private PhoneCarLink phone;
    private VivoSession session;
    /**
     * A copy-on-write list lets await iterate a snapshot while callbacks keep adding, without
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The null checks cover the wire tests, which never call link, and any test that failed
        // before both fields were set.
        if (session != null) session.stop();
        if (phone != null) phone.stop();
    }

    private void link(PhoneCarLink p) throws Exception {
        phone = p;
        phone.start();
        // The phone is started first because its start binds the ports that this session then
        // reaches on 127.0.0.1.
        session = new VivoSession("127.0.0.1");
        session.start(new VivoLink.Events() {
            @Override public void onConfig(String codec, int w, int h) { events.add("config " + codec + " " + w + "x" + h); }
            @Override public void onLive(boolean live) { events.add("live " + live); }
            @Override public void onState(String msg) { events.add("state " + msg); }
            @Override public void onAudioConfig(int type, int rate, int ch, int bits) {
                events.add("audio-config " + type + " " + rate + " " + ch + " " + bits);
            }
            @Override public void onVideo(byte[] data, boolean key, long pts) { events.add("video " + key); }
            @Override public void onAudio(int type, byte[] data) { events.add("audio " + type + " " + data.length); }
        });
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = VivoSessionTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The first event so far that starts with prefix, waiting up to 20 s for one. */
    private static String await(List<String> seen, String prefix) throws InterruptedException {
        // Every pass rescans the whole list, so it finds an event that arrived before the call,
        // and the same event can be awaited again; it polls every 20 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String s : seen) if (s.startsWith(prefix)) return s;
        }
        fail("never saw " + prefix);
        // This line is never reached, because fail throws; it satisfies the compiler.
        return null;
    }

    /**
     * Unlike the list version, this consumes lines: each one polled, matching or not, is removed,
     * so later awaits see only later lines.
     */
    private static String await(BlockingQueue<String> q, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (String s; (s = q.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (s.startsWith(prefix)) return s;
        }
        fail("never saw " + prefix);
        return null;
    }

    @Test
    public void streamsTheCarAndSendsTheViewersInput() throws Exception {
        link(new PhoneCarLink(resource("clip.h264"), resource("tone.wav"), 30));
        await(events, "state linked");
        assertEquals("live true", await(events, "live"));
        assertTrue(await(events, "config").matches("config avc1\\.[0-9a-f]{6} 160x90"));
        await(events, "video true");
        await(events, "video false");
        assertEquals("audio-config 1 8000 1 16", await(events, "audio-config"));
        // 320 bytes is one 20 ms chunk of the phone's tone: 8000 Hz × 1 channel × 16 bits / 8 / 50
        // = 320.
        assertEquals("audio 1 320", await(events, "audio 1"));
        await(events, "state streaming");

        // The expected phone line shows the coordinates arrive rounded to the nearest integer:
        // 10.4 becomes 10 and 20.6 becomes 21.
        session.touch("down", 10.4f, 20.6f);
        assertEquals("touch down 10 21", await(phone.heard, "touch"));
        session.key(4);
        assertEquals("key 4", await(phone.heard, "key"));
        // 640 zero bytes go in as Base64, and the phone reports 640 bytes after decrypting them.
        session.sound(Base64.getEncoder().encodeToString(new byte[640]));
        assertEquals("mic 640 bytes", await(phone.heard, "mic"));
        session.requestKeyframe();
        await(phone.heard, "keyframe request");
    }

    @Test
    public void refusesAPhoneWithAWrongProof() throws Exception {
        link(new PhoneCarLink(resource("clip.h264"), resource("tone.wav"), 30) {
            // A 32-character hex string, the shape of an MD5 proof, that does not match the proof
            // the session expects.
            @Override protected String proof(String input) { return "0123456789abcdef0123456789abcdef"; }
        });
        assertEquals("state failed: peer proof mismatch", await(events, "state failed"));
    }

    @Test
    public void refusesAnIllegalSeed() throws Exception {
        link(new PhoneCarLink(resource("clip.h264"), resource("tone.wav"), 30) {
            // Upper-case letters fall outside the phone's own seed alphabet of lower-case hex and
            // '-'.
            @Override protected String seed() { return "0123456789ABCDEF"; }
        });
        assertEquals("state failed: seed shape mismatch", await(events, "state failed"));
    }

    @Test
    public void wireRefusesOversizedAndTruncatedFrames() throws Exception {
        // A 101-byte body read with a limit of 100 must be refused; the header size of 12 is the
        // same on both sides.
        byte[] big = VivoWire.encode(12, new VivoWire.Frame(5, 1, new byte[101]));
        try {
            VivoWire.read(new ByteArrayInputStream(big), 12, 100);
            fail("over the limit");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("exceeds limit"));
        }
        byte[] cut = VivoWire.encode(8, new VivoWire.Frame(0, 10920, new byte[30]));
        try {
            // Dropping the final byte ends the stream mid-body, and read reports it as "eof".
            VivoWire.read(new ByteArrayInputStream(cut, 0, cut.length - 1), 8, 32767);
            fail("truncated");
        } catch (IOException expected) {
            assertEquals("eof", expected.getMessage());
        }
    }

    @Test
    public void wireReadsTimestampsWithTheTopBitSet() throws Exception {
        // 0x80000001 has bit 31 set, so a signed 32-bit read would turn it negative; the check
        // expects it back as an unsigned long.
        byte[] late = VivoWire.encode(12, new VivoWire.Frame(0x80000001L, 1, new byte[3]));
        assertEquals(0x80000001L, VivoWire.read(new ByteArrayInputStream(late), 12, 100).timestamp);
    }
}
