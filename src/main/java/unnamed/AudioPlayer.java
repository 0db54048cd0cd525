/*
 * Chooses a sound back end at runtime by checking which platform sound classes exist, then loading
 * the matching subclass by name. The base class is the silent fallback, and all of its methods do
 * nothing. Only the first call to create returns a player; later calls return null.
 */
package unnamed;

/**
 * Parent class for target-specific audio players
 */
public class AudioPlayer {
    private static int created = 0;

    public static AudioPlayer create() {
        if (created != 0) return null;
        // The counter goes up before any check, so a first call that ends in the silent fallback
        // still uses up the single instance.
        created++;

        // The checks run MMAPI, then Nokia, then Siemens. Any exception, such as a missing class
        // or a failed instantiation, moves on to the next check.
        try {
            // MMAPI player
            Class.forName("javax.microedition.media.Player");
            return (AudioPlayer) Class.forName("unnamed.MidiSoundPlayer").newInstance();
        } catch (Exception e) {
            try {
                // Nokia sound API
                Class.forName("com.nokia.mid.sound.Sound");
                return (AudioPlayer) Class.forName("unnamed.NokiaSoundPlayer").newInstance();
            } catch (Exception e2) {
                try {
                    // Siemens media API
                    Class.forName("com.siemens.mp.media.Player");
                    return (AudioPlayer) Class.forName("unnamed.SiemensSoundPlayer").newInstance();
                } catch (Exception e3) {
                    return new AudioPlayer();
                }

            }
        }

    }

    public void init(Class mainMidlet) {
    }

    public void play(int i) {
    }

    public void stop(int i) {
    }

    public void stopAll() {
    }

}
