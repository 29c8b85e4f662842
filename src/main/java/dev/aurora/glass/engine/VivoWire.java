/*
 * Turns Frame objects into length-prefixed bytes and reads them back from a stream, with two
 * header layouts chosen by header size. encode and read must be given the same header value on
 * both ends, since the size alone decides how the bytes are laid out and parsed.
 */
package dev.aurora.glass.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class VivoWire {

    private VivoWire() {}

    public static final class Frame {
        public final long timestamp;
        public final int id;
        public final byte[] body;

        public Frame(long timestamp, int id, byte[] body) {
            this.timestamp = timestamp;
            this.id = id;
            this.body = body;
        }
    }

    /** Build a frame: 8-byte header = u16be length | 2 zero bytes | u32be id;
     *  12-byte header = u32be length | u32be timestamp | u32be id; then the body. */
    public static byte[] encode(int header, Frame frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.body.length + header);
        if (header == VivoProtocol.CMD_HEADER) {
            // Only the low 16 bits of the length are written; e.g. a 300-byte body with id 10920
            // gives 01 2C 00 00 00 00 2A A8.
            out.write((frame.body.length >>> 8) & 0xFF);
            out.write(frame.body.length & 0xFF);
            out.write(0);
            out.write(0);
        } else {
            out.write((frame.body.length >>> 24) & 0xFF);
            out.write((frame.body.length >>> 16) & 0xFF);
            out.write((frame.body.length >>> 8) & 0xFF);
            out.write(frame.body.length & 0xFF);
            // Only the low 32 bits of the timestamp go on the wire.
            int t = (int) frame.timestamp;
            out.write((t >>> 24) & 0xFF);
            out.write((t >>> 16) & 0xFF);
            out.write((t >>> 8) & 0xFF);
            out.write(t & 0xFF);
        }
        out.write((frame.id >>> 24) & 0xFF);
        out.write((frame.id >>> 16) & 0xFF);
        out.write((frame.id >>> 8) & 0xFF);
        out.write(frame.id & 0xFF);
        out.write(frame.body, 0, frame.body.length);
        return out.toByteArray();
    }

    /** Read one frame off a stream (blocking), or null on clean EOF. */
    public static Frame read(InputStream in, int header, int maxBody) throws IOException {
        byte[] head = new byte[header];
        // The first byte is read alone so that EOF before any header byte returns null, while EOF
        // later in the frame throws from readFully.
        int b = in.read();
        if (b < 0) return null;
        head[0] = (byte) b;
        readFully(in, head, 1, header - 1);
        long timestamp = 0;
        int id;
        long length;
        if (header == VivoProtocol.CMD_HEADER) {
            length = ((head[0] & 0xFFL) << 8) | (head[1] & 0xFF);
            id = readU32(head, 4);
        } else {
            // Masked to unsigned so a length of 0xFFFFFFFF becomes 4294967295 and fails the limit
            // check instead of turning negative; the timestamp likewise stays unsigned.
            length = readU32(head, 0) & 0xFFFFFFFFL;
            timestamp = readU32(head, 4) & 0xFFFFFFFFL;
            id = readU32(head, 8);
        }
        // The limit is checked before the body array is allocated.
        if (length > maxBody) throw new IOException("frame exceeds limit: " + length + " > " + maxBody);
        byte[] body = new byte[(int) length];
        readFully(in, body, 0, body.length);
        return new Frame(timestamp, id, body);
    }

    private static int readU32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16)
                | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int got = 0;
        // InputStream.read may return fewer bytes than asked, so the loop continues until len
        // bytes arrive.
        while (got < len) {
            int n = in.read(buf, off + got, len - got);
            if (n < 0) throw new IOException("eof"); // stream closed mid-frame
            got += n;
        }
    }
}
