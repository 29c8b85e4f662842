/*
 * Holds the numeric constants shared by the link code and VivoWire: per-channel ports, header
 * sizes, control event ids and input action codes.
 */
package dev.aurora.glass.engine;

/**
 * vivo car-mirror protocol constants: ports, header sizes, event ids and input actions.
 */
public final class VivoProtocol {

    private VivoProtocol() {}

    // Media ports.
    public static final int VIDEO_PORT = 8240;
    public static final int MEDIA_PORT = 9240;
    public static final int TOUCH_PORT = 9340;
    public static final int TTS_PORT   = 9241;
    public static final int VR_PORT    = 9242;
    public static final int DATA_PORT  = 9440;

    public static final int CMD_PORT = 7240;  // control port (8-byte header frames)
    public static final String MDNS_HOST = "aurora.local";

    /**
     * VivoWire uses the 8-byte layout for any header value equal to CMD_HEADER, so TOUCH_HEADER
     * and DATA_HEADER, also 8, get the same short layout, and all the 12s get the long one.
     */
    public static final int VIDEO_HEADER = 12;
    public static final int TOUCH_HEADER = 8;
    public static final int MEDIA_HEADER = 12;
    public static final int TTS_HEADER   = 12;
    public static final int VR_HEADER    = 12;
    public static final int CMD_HEADER   = 8;
    public static final int DATA_HEADER  = 8;

    // Control event ids.
    public static final int EC_VIDEO    = 10920;
    public static final int EC_CONTROL  = 10921;
    public static final int EC_BUSINESS = 10922;
    public static final int EC_INVITE   = 10930;

    /** Key-event input action. */
    public static final int ACT_KEY = 0x68008;
    /** Touch input actions. */
    public static final int ACT_DOWN = 0x68002;
    public static final int ACT_MOVE = 0x68004;
    public static final int ACT_UP   = 0x68003;

    /** Frame ids on the media channels (VIDEO, MEDIA, TTS, VR): data, or an audio format. */
    public static final int MEDIA_DATA   = 1;
    public static final int MEDIA_CONFIG = 2;
    /** Audio stream types, as handed to onAudioConfig and onAudio. */
    public static final int AUDIO_MEDIA = 1, AUDIO_TTS = 2, AUDIO_VR = 3;

    /** Field numbers. EC_INVITE: nonce, public key. EC_BUSINESS: MD_INFO, proof, RSA-encrypted seed. */
    public static final int F_NONCE = 1, F_PUBLIC_KEY = 2;
    public static final int F_MD_INFO = 1, F_PROOF = 2, F_SEED = 3;
    /** EC_CONTROL: live (1) or paused (0). Touch: x, y. Key: code. MEDIA_CONFIG: rate, channels, bits. */
    public static final int F_LIVE = 1, F_X = 1, F_Y = 2, F_KEY = 1;
    public static final int F_RATE = 1, F_CHANNELS = 2, F_BITS = 3;
}
