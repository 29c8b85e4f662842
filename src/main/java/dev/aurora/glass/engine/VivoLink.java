/*
 * Defines the contract between a car-mirroring link and its consumer: commands go in through
 * start, stop, touch, key, sound and requestKeyframe, and results come back through the Events
 * callbacks.
 */
package dev.aurora.glass.engine;

/** High-level vivo car-mirroring link: an implementation runs the handshake and streams
 *  video, audio and state to an {@link Events} receiver. */
public interface VivoLink {

    /** Receiver for link events. */
    interface Events {
        /** The video format: the decoder's codec string and the frame size in pixels. */
        void onConfig(String codec, int width, int height);
        void onLive(boolean live);
        void onState(String msg);
        /** Audio stream configuration: which stream, then its PCM format. */
        void onAudioConfig(int type, int sampleRate, int channels, int bitsPerSample);
        /** One video frame; key is true for a key frame. */
        void onVideo(byte[] data, boolean key, long pts);
        /** One audio packet. */
        void onAudio(int type, byte[] data);
    }

    /**
     * The Events object given here is the receiver for the link's callbacks; the interface sets no
     * thread for them.
     */
    void start(Events events);
    void stop();
    void touch(String action, float x, float y);
    void key(int keyCode);
    /** Send mic audio (base64). */
    void sound(String b64);
    /** Ask the car for a keyframe. */
    void requestKeyframe();
}
