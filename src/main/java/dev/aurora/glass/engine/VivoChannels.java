/*
 * Lists the channels, each with a port, a header size and a frame limit. byPort finds a channel by
 * its port number and returns null for an unknown port.
 */
package dev.aurora.glass.engine;

/** Channel ports with their header sizes and frame limits. */
public enum VivoChannels {
    CMD     (7240, 8, 32767),
    VIDEO   (8240, 12, 2097152),
    MEDIA   (9240, 12, 2097152),
    TTS     (9241, 12, 2097152),
    VR      (9242, 12, 2097152),
    TOUCH   (9340, 8, 32767),
    DATA    (9440, 8, 32767);

    public final int port, header, limit;

    VivoChannels(int p, int h, int l) { port = p; header = h; limit = l; }

    public static VivoChannels byPort(int p) {
        for (VivoChannels c : values()) if (c.port == p) return c;
        return null;
    }
}
