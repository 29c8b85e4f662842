/*
 * Extracts facts from H.264 Annex-B byte streams. nalUnits cuts a stream at its start codes into
 * NAL payloads, which firstNalOfType and isKey then scan by the low five header bits. codecString
 * formats the three bytes after the SPS header as hex. parseSpsSize strips any start code and
 * removes emulation-prevention bytes, then walks the SPS with an Exp-Golomb bit reader up to the
 * cropping values to compute the displayed width and height.
 */
package dev.aurora.glass.engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small H.264 helpers: Annex-B NAL splitting, keyframe detection, codec string
 * and SPS size parsing. The SPS parser returns null on bad input.
 */
public final class H264 {

    private H264() { }

    /** Split an Annex-B stream into bare NAL units. */
    public static List<byte[]> nalUnits(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        // Below four bytes there is no room for a start code plus a payload, so an empty list is
        // returned.
        if (data == null || data.length < 4) return out;
        int i = 0;
        while (i + 2 < data.length) {
            int start = findStartCode(data, i);
            if (start < 0) break;
            // findStartCode returns the index of the first zero, so the byte at start+2 tells the
            // forms apart: 1 means 00 00 01, and 0 means 00 00 00 01.
            int codeLen = (data[start + 2] == 1) ? 3 : 4;
            int begin = start + codeLen;
            int next = findStartCode(data, begin);
            int end = (next < 0) ? data.length : next;
            // Trim trailing zero bytes that belong to the next start code.
            while (end > begin && data[end - 1] == 0) end--;
            // Empty units, such as two adjacent start codes, are skipped rather than added.
            if (end > begin) {
                byte[] nal = new byte[end - begin];
                System.arraycopy(data, begin, nal, 0, nal.length);
                out.add(nal);
            }
            // Scanning resumes at the next start code, and when none remains the loop ends after
            // this unit.
            i = (next < 0) ? data.length : next;
        }
        return out;
    }

    /** Index of the next 00 00 01 / 00 00 00 01 at or after from, else -1. */
    public static int findStartCode(byte[] d, int from) {
        int i = Math.max(from, 0);
        while (i + 2 < d.length) {
            // For 00 00 00 01 65, the scan at index 0 sees 00 00 00 and then 01, so it returns 0
            // rather than 1.
            if (d[i] == 0 && d[i + 1] == 0) {
                if (d[i + 2] == 1) return i;
                if (i + 3 < d.length && d[i + 2] == 0 && d[i + 3] == 1) return i;
            }
            i++;
        }
        return -1;
    }

    /** The first NAL of the wanted type, or null. */
    public static byte[] firstNalOfType(byte[] annexB, int nalType) {
        for (byte[] nal : nalUnits(annexB)) {
            // The type is the low five bits of the header byte: 0x67 & 0x1f = 7, and 0x65 & 0x1f =
            // 5.
            if (nal.length > 0 && (nal[0] & 0x1f) == nalType) return nal;
        }
        return null;
    }

    /** True if the access unit carries an IDR slice. */
    public static boolean isKey(byte[] annexB) {
        for (byte[] nal : nalUnits(annexB)) {
            if (nal.length > 0 && (nal[0] & 0x1f) == 5) return true;
        }
        return false;
    }

    /** codecs string read from the SPS (profile, compat, level). */
    public static String codecString(byte[] sps) {
        // A missing or too-short SPS falls back to a fixed codec string.
        if (sps == null || sps.length < 4) return "avc1.42c01e";
        // Bytes 1 to 3 follow the NAL header byte, so 67 64 00 1f gives avc1.64001f.
        return "avc1." + hex(sps[1]) + hex(sps[2]) + hex(sps[3]);
    }

    private static String hex(byte b) {
        String s = Integer.toHexString(b & 0xff);
        // Pads to two digits, so 0x0a becomes "0a".
        return s.length() < 2 ? "0" + s : s;
    }

    /**
     * Decode the SPS far enough to learn the cropped frame size, or null.
     */
    public static int[] parseSpsSize(byte[] sps) {
        if (sps == null) return null;
        try {
            // Strip an Annex-B start code if present.
            if (sps.length > 4 && sps[0] == 0 && sps[1] == 0
                    && (sps[2] == 1 || sps[2] == 0)) {
                // The check above also lets a 00 00 00 prefix through, and findStartCode confirms
                // which form it is and where it ends.
                int sc = findStartCode(sps, 0);
                if (sc >= 0) {
                    int code = (sps[sc + 2] == 1) ? 3 : 4;
                    sps = java.util.Arrays.copyOfRange(sps, sc + code, sps.length);
                }
            }
            if (sps.length < 4) return null;
            // Drop the NAL header byte, then the RBSP can be read bit by bit.
            byte[] rbsp = unescape(sps, 1);
            BitReader b = new BitReader(rbsp);
            // Keeps profile_idc, then skips the constraint-flag byte, the level byte and the SPS
            // id.
            int profile = b.u8();
            b.u8();
            b.u8();
            b.ue();
            int chroma = 1;
            // Only these profiles carry chroma format, bit depths and scaling lists in the SPS;
            // all others keep chroma at 1, which is 4:2:0.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244
                    || profile == 44 || profile == 83 || profile == 86 || profile == 118
                    || profile == 128 || profile == 138 || profile == 139 || profile == 134
                    || profile == 135) {
                chroma = b.ue();
                if (chroma == 3) b.u(1);
                b.ue();
                b.ue();
                b.u(1);
                if (b.u(1) == 1) {
                    for (int i = 0, n = (chroma != 3) ? 8 : 12; i < n; i++) {
                        if (b.u(1) == 1) {
                            // Scaling lists are read only to move the reader forward and their
                            // values are discarded; the first six lists hold 16 entries and the
                            // rest hold 64.
                            int size = i < 6 ? 16 : 64, last = 8, next = 8;
                            for (int j = 0; j < size; j++) {
                                if (next != 0) next = (last + b.se() + 256) % 256;
                                last = (next == 0) ? last : next;
                            }
                        }
                    }
                }
            }
            // Skips log2_max_frame_num, after which the picture order count type decides which
            // fields follow.
            b.ue();
            int pocType = b.ue();
            if (pocType == 0) b.ue();
            else if (pocType == 1) {
                b.u(1);
                b.se();
                b.se();
                int n = b.ue();
                for (int i = 0; i < n; i++) b.se();
            }
            // Reads max_num_ref_frames; the single bit after it is the gaps-allowed flag.
            if (b.ue() < 0) return null;
            b.u(1);
            int widthMb = b.ue() + 1;
            int heightMb = b.ue() + 1;
            // When frame_mbs_only is 0, the height counts field map units, so it is doubled below
            // and an adaptive-frame flag follows.
            int frameMbsOnly = b.u(1);
            if (frameMbsOnly == 0) b.u(1);
            // Skips the direct_8x8_inference flag.
            b.u(1);
            int cropL = 0, cropR = 0, cropT = 0, cropB = 0;
            if (b.u(1) == 1) {
                cropL = b.ue();
                cropR = b.ue();
                cropT = b.ue();
                cropB = b.ue();
            }
            int subX = 1, subY = 1;
            if (chroma == 1) {
                subX = 2;
                subY = 2;
            } else if (chroma == 2) {
                subX = 2;
                subY = 1;
            }
            // Crop offsets are in chroma-sample units. For 4:2:0 at 1920x1080, there are 120 by 68
            // macroblocks (1920x1088) with cropB 4, so h = 1088 - 4*2 = 1080.
            int w = widthMb * 16 - (cropL + cropR) * (chroma == 0 ? 1 : subX);
            int h = (2 - frameMbsOnly) * heightMb * 16
                    - (cropT + cropB) * (chroma == 0 ? (2 - frameMbsOnly) : (2 - frameMbsOnly) * subY);
            if (w <= 0 || h <= 0) return null;
            return new int[] { w, h };
        } catch (Throwable t) {
            // Reading past the end, or an Exp-Golomb value with more than 31 leading zeros,
            // throws, and either ends here as null.
            return null;
        }
    }

    /** Remove emulation-prevention bytes (00 00 03 -> 00 00) from an RBSP. */
    private static byte[] unescape(byte[] d, int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = from;
        while (i < d.length) {
            if (i + 2 < d.length && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 3) {
                out.write(0);
                out.write(0);
                i += 3;
            } else {
                out.write(d[i]);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** MSB-first bit reader with Exp-Golomb, over a byte array. */
    private static final class BitReader {
        private final byte[] d;
        private int bit;

        BitReader(byte[] d) {
            this.d = d;
        }

        /**
         * Reads n bits, most significant first; bit is the absolute bit offset, and reading past
         * the data throws.
         */
        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                if (bit >= d.length * 8) throw new IllegalStateException("eof");
                int b = (d[bit >> 3] >> (7 - (bit & 7))) & 1;
                v = (v << 1) | b;
                bit++;
            }
            return v;
        }

        int u8() {
            return u(8);
        }

        /**
         * Counts leading zeros, then reads that many bits: for 00111 the count is 2 and the suffix
         * 3, giving 4 - 1 + 3 = 6.
         */
        int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                if (++zeros > 31) throw new IllegalStateException("bad ue");
            }
            if (zeros == 0) return 0;
            return (int) ((1L << zeros) - 1L + u(zeros));
        }

        int se() {
            int k = ue();
            // Maps 1, 2, 3, 4 to 1, -1, 2, -2: k=3 is odd and gives (3+1)>>1 = 2, while k=4 is
            // even and gives -2.
            return (k & 1) == 0 ? -(k >> 1) : (k + 1) >> 1;
        }
    }
}
