/*
 * Builds the expected proof input from three text fields of a protobuf MD_INFO message plus a
 * nonce of 32 lowercase hex characters, and the constructor rejects missing, oversized or
 * malformed parts. verify compares the MD5 hex digest of that input with the given string.
 */
package dev.aurora.glass.engine;

import java.security.MessageDigest;
import java.util.Map;

/**
 * Checks an MD5 proof over the MD_INFO text fields and a nonce.
 */
public final class PeerProof {

    private final String input;

    public PeerProof(byte[] mdInfoRaw, String nonceHex) throws Exception {
        Map<Integer, Object> md = Proto.parse(mdInfoRaw);
        String dev = textOrEmpty(md, 4);
        String pub = textOrEmpty(md, 14);
        String brand = textOrEmpty(md, 20);
        if (dev.isEmpty() || pub.isEmpty() || brand.isEmpty())
            throw new Exception("MD_INFO missing fields");
        if (dev.length() > 128 || pub.length() > 256 || brand.length() > 32)
            throw new Exception("MD_INFO too long");
        if (nonceHex == null || !nonceHex.matches("[0-9a-f]{32}"))
            throw new Exception("bad nonce");
        // Appends the parts after a fixed prefix, with no separators between them.
        input = "CARLIFE" + dev + pub + brand + nonceHex;
    }

    private static String textOrEmpty(Map<Integer, Object> m, int f) {
        String s = Proto.getText(m, f);
        return s == null ? "" : s;
    }

    public boolean verify(String md5Hex) {
        // Only lowercase hex can match, because the computed digest is formatted with %02x.
        if (md5Hex == null || !md5Hex.matches("[0-9a-f]{32}")) return false;
        try {
            byte[] got = MessageDigest.getInstance("MD5")
                    .digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : got) sb.append(String.format("%02x", b & 0xff));
            return sb.toString().equals(md5Hex);
        } catch (Throwable t) {
            return false;
        }
    }
}
