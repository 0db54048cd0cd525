package com.siemens.mp.media;

/**
 * Stand-in for the Siemens media API's Player, which no registry serves: hands each call on to
 * the media API player that MicroEmulator serves.
 */
public class Player {
    public static final int STARTED = javax.microedition.media.Player.STARTED;

    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void prefetch() throws MediaException {
        try {
            player.prefetch();
        } catch (javax.microedition.media.MediaException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public void start() throws MediaException {
        try {
            player.start();
        } catch (javax.microedition.media.MediaException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public void stop() throws MediaException {
        try {
            player.stop();
        } catch (javax.microedition.media.MediaException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public int getState() {
        return player.getState();
    }
}
