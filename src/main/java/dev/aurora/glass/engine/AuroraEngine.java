/*
 * Bridges a VivoLink and the FrontDoor in both directions. Video, audio, config and live-state
 * events from the link are rebroadcast through FrontDoor. Touch, key, sound and keyframe requests
 * arriving at FrontDoor go to whichever link is current. attach() must run before any input
 * callbacks arrive, and setLink starts the link with an events sink. The last stream config is
 * cached so that viewers who join later can be sent it again.
 */
package dev.aurora.glass.engine;

import dev.aurora.glass.FrontDoor;

import org.json.JSONObject;

/** Wires a {@link VivoLink} to the {@link FrontDoor}. */
public final class AuroraEngine implements FrontDoor.Listener {

    private static final AuroraEngine INSTANCE = new AuroraEngine();

    public static AuroraEngine get() { return INSTANCE; }

    private volatile VivoLink link;
    private volatile String state = "not-attached";
    private volatile String lastCodec;
    private volatile int lastWidth, lastHeight;
    private volatile boolean haveConfig;
    private final StringBuilder log = new StringBuilder();

    private AuroraEngine() { }

    /**
     * Appends one line, and once the buffer passes 6000 chars it is cut back to its newest 4000;
     * at 6010 chars, for example, the first 2010 are dropped. Being synchronized together with
     * debugJson means a read never sees a half-trimmed buffer.
     */
    public synchronized void logLine(String s) {
        log.append(s).append('\n');
        if (log.length() > 6000) log.delete(0, log.length() - 4000);
    }

    /** State and recent log lines as JSON. */
    public synchronized String debugJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("log", log.toString());
            return o.toString();
        } catch (Throwable t) {
            // The fallback keeps the same JSON shape even if building the object fails.
            return "{\"state\":\"\",\"log\":\"\"}";
        }
    }

    /** Registers this engine as the front-door listener. */
    public void attach() {
        FrontDoor.get().setListener(this);
    }

    /**
     * A null argument only detaches, so later input callbacks find no link and do nothing.
     */
    public void setLink(final VivoLink l) {
        link = l;
        if (l != null) {
            try {
                l.start(new VivoLink.Events() {
                    @Override public void onState(String s) { state = s == null ? "" : s; }
                    // Codec and size are cached before broadcasting so that onClientsChanged can
                    // send them again.
                    @Override public void onConfig(String c, int w, int h) {
                        lastCodec = c; lastWidth = w; lastHeight = h;
                        haveConfig = true;
                        FrontDoor.get().broadcastConfig(c, w, h);
                    }
                    @Override public void onVideo(byte[] data, boolean key, long ts) {
                        FrontDoor.get().broadcastVideo(data, key, ts);
                    }
                    @Override public void onAudio(int type, byte[] pcm) {
                        FrontDoor.get().broadcastAudio(type, pcm);
                    }
                    @Override public void onAudioConfig(int type, int rate, int channels, int bits) {
                        // Audio config goes out as hand-built JSON text, with the audio type under
                        // the key "z".
                        FrontDoor.get().broadcastText("{\"type\":\"audio-config\",\"z\":" + type +
                                ",\"rate\":" + rate + ",\"channels\":" + channels + ",\"bits\":" + bits + "}");
                    }
                    @Override public void onLive(boolean live) {
                        FrontDoor.get().broadcastText("{\"type\":\"source\",\"live\":" + live + "}");
                    }
                });
            } catch (Throwable t) {
                // A failed start is reported through state(), while the link stays set.
                state = "link-start-failed: " + t;
            }
        }
    }

    public VivoLink link() { return link; }
    public String state() { return state; }

    // --- front-door callbacks ---

    @Override public void onTouch(String type, float x, float y, int pid) {
        // The volatile field is read once so that the null check and the call use the same link.
        VivoLink l = link;
        if (l != null && type != null) l.touch(type, x, y);
    }

    @Override public void onKey(int keyCode) {
        VivoLink l = link;
        // Key codes of zero or below are dropped.
        if (l != null && keyCode > 0) l.key(keyCode);
    }

    @Override public void onSound(String s) {
        VivoLink l = link;
        if (l != null) l.sound(s);
    }

    @Override public void onKeyframeRequest() {
        VivoLink l = link;
        if (l != null) l.requestKeyframe();
    }

    @Override public void onClientsChanged(int clients) {
        // Re-prime any viewer that connected since the config went out.
        if (clients > 0 && haveConfig) {
            try { FrontDoor.get().broadcastConfig(lastCodec, lastWidth, lastHeight); }
            catch (Throwable ignore) { }
        }
    }
}
