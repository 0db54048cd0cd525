package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves. There is no tone device
 * here: it keeps the tune it was given and whether it was last told to play or to stop.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("empty tune");
        }
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        // Ignores loop and makes no sound, unlike Nokia.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
