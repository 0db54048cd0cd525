package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Same slot layout and behaviour as the Siemens player, built on the standard media API with the
 * "audio/midi" type.
 */
public class MidiSoundPlayer extends AudioPlayer {

    private Player[] players = null;

    public MidiSoundPlayer() {
        GameUtil.soundSupported = true;
    }

    public void init(Class sound) {
        try {
            players = new Player[6];
            players[2] = loadPlayer(sound, "bang2.mid");
            players[3] = loadPlayer(sound, "bang3.mid");
            players[0] = loadPlayer(sound, "bang2.mid");
            players[1] = loadPlayer(sound, "bang3.mid");
            players[4] = loadPlayer(sound, "bang1.mid");
            players[5] = loadPlayer(sound, "intro.mid");
        } catch (Exception ioe) {
        }
    }

    private Player loadPlayer(Class sound, String s) {
        Player player = null;
        try {
            // A missing resource or bad format leaves the slot null; play prints the failure and
            // stop skips the slot.
            player = Manager.createPlayer(sound.getResourceAsStream(s), "audio/midi");
        } catch (IOException ioe) {
            System.out.println("Sound " + s + " not found!");
        } catch (MediaException me) {
            System.out.println("Invalid format of media!");
        } catch (RuntimeException re) {
            // the host throws an unchecked error for a missing resource (a null stream)
            System.out.println("Sound " + s + " not found!");
        }
        return player;
    }

    public void play(int n) {
        try {
            players[n].prefetch();
            players[n].start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop(int n) {
        // A slot that failed to load has nothing to stop.
        if (players[n] == null) return;
        int state = players[n].getState();
        // Only a started player is stopped.
        if (state == Player.STARTED) {
            try {
                players[n].stop();
            } catch (Exception e) {
            }
        }
    }

    public void stopAll() {
        for (int i = players.length - 1; i >= 0; i--) {
            stop(i);
        }
    }
}
