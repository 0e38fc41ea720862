/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. These machines have no phone
 * speaker, so nothing is heard; the object keeps the state the game asks of it.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }

    /**
     * The loop count is ignored and the state stays PLAYING until stop(). A Nokia Sound goes back
     * to stopped when its tune ends.
     */
    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }
}
