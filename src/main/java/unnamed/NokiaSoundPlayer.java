/*
 * Plays sound clips through the Nokia sound API. Tone-format resources are loaded into six slots,
 * and play and stop take a slot index. Creating this player sets GameUtil.soundSupported. init
 * must run before play, stop or stopAll, because clips stays null until then. A clip that fails to
 * load leaves its slot null, and play and stop silently ignore that slot.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public class NokiaSoundPlayer extends AudioPlayer {
    private Sound[] clips = null;

    public NokiaSoundPlayer() {
        GameUtil.soundSupported = true;
    }


    public void init(Class mainMidlet) {
        clips = new Sound[6];
        clips[2] = loadSound("bang2.ott");
        clips[3] = loadSound("bang3.ott");
        clips[0] =  loadSound("bang2.ott");
        clips[1] =  loadSound("bang3.ott");
        clips[4] =  loadSound("bang1.ott");
        clips[5] =  loadSound("intro.ott");
    }

    /**
     * Returns null when loading fails; play and stop swallow the resulting exception.
     */
    private Sound loadSound(String fileName) {
        Sound clip = null;
        try {
            byte data[] = GameUtil.readResource(fileName);
            clip = new Sound(data, Sound.FORMAT_TONE);
            clip.init(data, Sound.FORMAT_TONE);
        } catch (Exception e) {
            System.out.println("Sound " + fileName + " not found!");
        }
        return clip;
    }


    public void play(int i) {
        try {
            // The argument is the loop count, so each clip plays once. A null slot or an
            // out-of-range index is swallowed by the catch.
            clips[i].play(1);
        } catch(Exception e) {}
    }

    public void stop(int i) {
        try {
            // A clip is stopped only while it is playing.
            if(clips[i].getState() == Sound.SOUND_PLAYING)
                clips[i].stop();
        } catch(Exception e) {}
    }

    public void stopAll() {
        // Counts down from the last slot; stop tolerates null slots.
        for(int i = clips.length; --i >= 0; ) stop(i);
    }

}
