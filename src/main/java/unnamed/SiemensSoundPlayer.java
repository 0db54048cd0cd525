package unnamed;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;

import java.io.IOException;

/**
 * Holds six MIDI players addressed by slot index 0 to 5; play and stop take that index directly.
 */
public class SiemensSoundPlayer extends AudioPlayer {

    private Player[] players = null;

    public SiemensSoundPlayer() {
        GameUtil.soundSupported = true;
    }

    public void init(Class sound) {
        try {
            // Slots 0 and 2 share one clip and slots 1 and 3 another, so each clip can be played
            // from two independent players.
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
            // On a missing resource or bad format this returns null and the slot stays null; play
            // prints the failure and stop skips the slot.
            player = Manager.createPlayer(sound.getResourceAsStream(s), "audio/x-mid");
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
            // Prefetch before start; any failure, including a null slot or an out-of-range index,
            // is printed and not rethrown.
            players[n].prefetch();
            players[n].start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop(int n) {
        // Only a player in the STARTED state is stopped; a slot that failed to load has nothing to
        // stop.
        if (players[n] == null) return;
        int state = players[n].getState();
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
