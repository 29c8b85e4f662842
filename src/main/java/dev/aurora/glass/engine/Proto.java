/*
 * Writes and reads the protobuf wire format by hand. varint and fields build varint-typed fields,
 * message and text build length-delimited ones, and join concatenates encoded pieces. parse turns
 * bytes into a map from field number to value, which getLong and getText read. parse stores
 * varints as Long and length-delimited bodies as byte[], which is what the getters test with
 * instanceof.
 */
package dev.aurora.glass.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Minimal protobuf wire-format encoding and parsing. */
public final class Proto {

    private Proto() { }

    /**
     * idx is a one-element cursor advanced in place, so the caller continues from where this call
     * stopped. Each byte adds 7 low bits, so AC 02 gives 0x2C + (2<<7) = 300.
     */
    public static long readVarint(byte[] d, int[] idx) throws IOException {
        long r = 0;
        int s = 0;
        while (true) {
            if (idx[0] >= d.length) throw new IOException("varint truncated");
            int b = d[idx[0]++] & 0xff;
            r |= (long) (b & 0x7f) << s;
            if ((b & 0x80) == 0) return r;
            s += 7;
            // Stops after ten bytes, so a run of continuation bytes cannot loop forever or shift
            // past 64 bits.
            if (s > 63) throw new IOException("varint too long");
        }
    }

    public static void varint(ByteArrayOutputStream out, long v) {
        while (true) {
            int b = (int) (v & 0x7f);
            // The unsigned shift lets negative values terminate, and they encode as ten bytes.
            v >>>= 7;
            out.write(v != 0 ? (b | 0x80) : b);
            if (v == 0) return;
        }
    }

    /** Encodes field/value pairs as varint fields. */
    public static byte[] fields(long... nums) {
        if ((nums.length & 1) != 0) throw new IllegalArgumentException("field/value pairs");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < nums.length; i += 2) {
            // Shifting the field number left by 3 leaves wire type 0 in the low bits, so fields(1,
            // 150) gives 08 96 01.
            varint(out, nums[i] << 3); // wire 0
            varint(out, nums[i + 1]);
        }
        return out.toByteArray();
    }

    public static byte[] message(int field, byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + 8);
        varint(out, ((long) field << 3) | 2);
        varint(out, raw.length);
        out.write(raw, 0, raw.length);
        return out.toByteArray();
    }

    public static byte[] text(int field, String s) {
        return message(field, s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] join(byte[]... parts) {
        int n = 0;
        // Null parts are skipped in both the sizing pass and the copy pass.
        for (byte[] p : parts) if (p != null) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            if (p == null) continue;
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    /** Last occurrence wins; fixed-width fields are skipped. */
    public static Map<Integer, Object> parse(byte[] d) throws IOException {
        Map<Integer, Object> out = new LinkedHashMap<>();
        int[] i = { 0 };
        while (i[0] < d.length) {
            long tag = readVarint(d, i);
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            // Rejects field 0, as well as negative or oversized numbers left by the int cast.
            if (field < 1 || field > 0x1FFFFFFF)
                throw new IOException("invalid field tag");
            if (wire == 0) {
                out.put(field, readVarint(d, i));
            } else if (wire == 2) {
                long len = readVarint(d, i);
                // Comparing against the remaining bytes makes a bad length fail before copyOfRange
                // runs.
                if (len < 0 || len > d.length - i[0])
                    throw new IOException("field truncated");
                int n = (int) len;
                out.put(field, Arrays.copyOfRange(d, i[0], i[0] + n));
                i[0] += n;
            } else if (wire == 1) {
                // Fixed64 and fixed32 values are skipped without being stored.
                if ((i[0] += 8) > d.length) throw new IOException("fixed field truncated");
            } else if (wire == 5) {
                if ((i[0] += 4) > d.length) throw new IOException("fixed field truncated");
            } else {
                throw new IOException("unsupported wire type " + wire);
            }
        }
        return out;
    }

    public static long getLong(Map<Integer, Object> m, int field, long def) {
        Object v = m.get(field);
        // A missing field and a byte[] value both yield def.
        return v instanceof Long ? (Long) v : def;
    }

    public static String getText(Map<Integer, Object> m, int field) {
        Object v = m.get(field);
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : null;
    }
}
