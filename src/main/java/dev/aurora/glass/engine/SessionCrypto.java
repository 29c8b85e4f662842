/*
 * Holds one session's AES key and the steps that set it up. publicKey creates an RSA key pair on
 * first use and returns the encoded public key. acceptSeed decrypts the peer's seed with the
 * private key, checks it, keeps it as the AES key and drops the pair. enable then switches inbound
 * and outbound from pass-through to AES, so the calls must come in the order publicKey,
 * acceptSeed, enable, and clear resets everything.
 */
package dev.aurora.glass.engine;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * All-or-nothing AES/ECB/PKCS5. The 16-byte seed arrives RSA/PKCS1-encrypted
 * under a freshly generated key pair and must consist of seed-legal characters.
 */
public final class SessionCrypto {

    private KeyPair rsa;
    private byte[] key;
    private boolean enabled;

    public String publicKey() throws Exception {
        if (rsa == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, new SecureRandom());
            rsa = g.generateKeyPair();
        }
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    public void acceptSeed(String encryptedB64) throws Exception {
        // Refuses a seed before a key pair exists or after one was already accepted, so the key is
        // set once per session.
        if (rsa == null || key != null) throw new Exception("unexpected seed");
        byte[] enc = Base64.getDecoder().decode(encryptedB64);
        // A 2048-bit RSA key always yields a 256-byte ciphertext.
        if (enc.length != 256) throw new Exception("RSA seed length mismatch");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] seed = c.doFinal(enc);
        if (seed.length != 16) throw new Exception("seed must be exactly 16 ASCII bytes");
        for (byte b : seed) {
            // Only 0-9, a-f and '-' are accepted.
            boolean legal = (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || b == '-';
            if (!legal) throw new Exception("seed shape mismatch");
        }
        key = seed;
        rsa = null;
    }

    public void enable() throws Exception {
        if (key == null) throw new Exception("no negotiated AES seed");
        enabled = true;
    }

    public boolean enabled() { return enabled; }

    public byte[] inbound(byte[] frame) throws Exception {
        // Null and empty frames pass through unchanged even when encryption is on.
        if (frame == null || frame.length == 0) return frame;
        return enabled ? crypt(frame, Cipher.DECRYPT_MODE) : frame;
    }

    public byte[] outbound(byte[] payload) throws Exception {
        if (payload == null || payload.length == 0) return payload;
        return enabled ? crypt(payload, Cipher.ENCRYPT_MODE) : payload;
    }

    private byte[] crypt(byte[] b, int mode) throws Exception {
        // A fresh Cipher is created for each call, so no cipher state is shared between calls.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(b);
    }

    public void clear() {
        enabled = false;
        rsa = null;
        // Best-effort wipe of the session key.
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null;
    }
}
