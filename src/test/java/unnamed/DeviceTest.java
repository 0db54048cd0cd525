/*
 * Checks the parts of the game that reach the handset: which sound back end is picked from the
 * APIs a device offers, how each back end loads and plays its six clips, and how explosions,
 * backlight, pause and destroy reach the device APIs. Sound back ends are driven directly after
 * init, their private slot arrays read through Host.get, while the gameplay tests run a MIDlet
 * from Host.start, swap in the recording sound player and step the game in made-up time.
 * DeviceControl's static vibraDuration and lightsLevel are reset before each check, so a later
 * value shows what the game set.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.sound.midi.Sequence;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import calravik.CalraVikMIDlet;

public class DeviceTest {

    /** the clip each of the six slots plays */
    private static final String[] CLIPS = {"bang2", "bang3", "bang2", "bang3", "bang1", "intro"};
    /**
     * The MIDI resolution each slot's loaded sequence reports, index by index with CLIPS; the same
     * clip in slots 0 and 2, and in 1 and 3, gives the same value.
     */
    private static final int[] DIVISIONS = {120, 144, 120, 144, 96, 192};

    /** AudioPlayer.create as the game calls it, twice, on a device where the named classes do not load. */
    private static String[] createPlayerWithout(final String... missing) throws Exception {
        // A fresh loader per call defines the game's own classes anew, so AudioPlayer's static
        // state starts over and the game classes resolve their references through this loader,
        // where the named classes fail to load.
        ClassLoader device = new ClassLoader(DeviceTest.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Missing names are refused before any delegation, so even library classes the
                // parent could supply stay absent for the game classes.
                if (Arrays.asList(missing).contains(name)) throw new ClassNotFoundException(name);
                // Classes outside the game's package come from the parent as usual.
                if (!name.startsWith("unnamed.")) return super.loadClass(name, resolve);
                Class<?> c = findLoadedClass(name);
                // A class already defined here is returned, since defining the same name twice in
                // one loader throws a LinkageError.
                if (c != null) return c;
                // The bytes come from the parent's class path, but the class is defined by this
                // loader, not the parent.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Class<?> audio = device.loadClass("unnamed.AudioPlayer");
        // create is called twice on the same class, so the second result shows whether a later
        // call still yields a player.
        Object first = audio.getMethod("create").invoke(null);
        Object second = audio.getMethod("create").invoke(null);
        return new String[] {first.getClass().getName(), second == null ? null : second.getClass().getName()};
    }

    @Test
    public void theFirstSoundApiThatLoadsPicksThePlayerAndOnlyTheFirstCallGetsOne() throws Exception {
        // With every API present the media player is chosen; each removal falls through to the
        // next, Nokia, then Siemens, then the bare AudioPlayer, and the second create is null each
        // time.
        assertArrayEquals(new String[] {"unnamed.MidiSoundPlayer", null}, createPlayerWithout());
        assertArrayEquals(new String[] {"unnamed.NokiaSoundPlayer", null}, createPlayerWithout("javax.microedition.media.Player"));
        assertArrayEquals(new String[] {"unnamed.SiemensSoundPlayer", null},
                createPlayerWithout("javax.microedition.media.Player", "com.nokia.mid.sound.Sound"));
        assertArrayEquals(new String[] {"unnamed.AudioPlayer", null}, createPlayerWithout(
                "javax.microedition.media.Player", "com.nokia.mid.sound.Sound", "com.siemens.mp.media.Player"));
    }

    private static Sequence sequence(Object mediaPlayer) {
        // The Sequence sits in a private field of the host's player object.
        return (Sequence) Host.get(mediaPlayer, "sequence");
    }

    @Test
    public void theMediaApiPlayerPlaysItsSixClipsThroughTheHost() throws Exception {
        // A MIDlet is running in the host before the slots are made; init reads the clips as
        // resources beside CalraVikMIDlet's class.
        Host.start();
        MidiSoundPlayer player = new MidiSoundPlayer();
        player.init(CalraVikMIDlet.class);
        javax.microedition.media.Player[] slots = (javax.microedition.media.Player[]) Host.get(player, "players");
        for (int i = 0; i < 6; i++) {
            // The message names the clip; matching resolutions show each slot holds the sequence
            // of its own clip.
            assertEquals(CLIPS[i], DIVISIONS[i], sequence(slots[i]).getResolution());
        }
        // Slots 0 and 2 load the same clip yet hold distinct players, so each can be played and
        // stopped on its own.
        assertNotEquals(slots[0], slots[2]);

        player.play(5);
        assertEquals(javax.microedition.media.Player.STARTED, slots[5].getState());
        player.stop(5);
        // Stopping a started media player returns it to PREFETCHED, as the media API defines, so
        // the clip stays loaded for the next play.
        assertEquals(javax.microedition.media.Player.PREFETCHED, slots[5].getState());
        player.play(0);
        player.play(1);
        // The check is only that no slot is left STARTED after stopAll.
        player.stopAll();
        assertNotEquals(javax.microedition.media.Player.STARTED, slots[0].getState());
        assertNotEquals(javax.microedition.media.Player.STARTED, slots[1].getState());

        // no clips beside this class: every slot stays empty, and stopping them all is no error
        MidiSoundPlayer silent = new MidiSoundPlayer();
        silent.init(DeviceTest.class);
        silent.stopAll();
    }

    @Test
    public void theSiemensPlayerPlaysItsSixClipsThroughTheHost() throws Exception {
        Host.start();
        SiemensSoundPlayer player = new SiemensSoundPlayer();
        player.init(CalraVikMIDlet.class);
        // Each Siemens slot wraps another player in its field player, whose sequence is read for
        // the resolution check.
        com.siemens.mp.media.Player[] slots = (com.siemens.mp.media.Player[]) Host.get(player, "players");
        for (int i = 0; i < 6; i++) {
            assertEquals(CLIPS[i], DIVISIONS[i], sequence(Host.get(slots[i], "player")).getResolution());
        }
        player.play(5);
        assertEquals(com.siemens.mp.media.Player.STARTED, slots[5].getState());
        player.stop(5);
        // A stopped Siemens slot is only required to leave STARTED, not to reach an exact state.
        assertNotEquals(com.siemens.mp.media.Player.STARTED, slots[5].getState());
        player.play(3);
        player.stopAll();
        assertNotEquals(com.siemens.mp.media.Player.STARTED, slots[3].getState());

        SiemensSoundPlayer silent = new SiemensSoundPlayer();
        silent.init(DeviceTest.class);
        silent.stopAll();
    }

    @Test
    public void theNokiaPlayerLoadsItsTunesIntoTheToneDevice() throws Exception {
        // GameUtil.init with the same class lets readResource below read the same .ott files the
        // player loads; the host is not started in this test.
        GameUtil.init(CalraVikMIDlet.class);
        NokiaSoundPlayer player = new NokiaSoundPlayer();
        player.init(CalraVikMIDlet.class);
        Sound[] slots = (Sound[]) Host.get(player, "clips");
        for (int i = 0; i < 6; i++) {
            // Each Sound holds exactly the bytes of its .ott resource, compared array to array.
            assertArrayEquals(CLIPS[i], GameUtil.readResource(CLIPS[i] + ".ott"), (byte[]) Host.get(slots[i], "data"));
        }
        assertNotEquals(slots[0], slots[2]);
        player.play(5);
        assertEquals(Sound.SOUND_PLAYING, slots[5].getState());
        player.stop(5);
        assertEquals(Sound.SOUND_STOPPED, slots[5].getState());
        player.play(1);
        player.play(2);
        // Two slots play at once before stopAll, which must stop both.
        player.stopAll();
        assertEquals(Sound.SOUND_STOPPED, slots[1].getState());
        assertEquals(Sound.SOUND_STOPPED, slots[2].getState());
    }

    /** Lets a shot hit in the next step and returns the sounds the game asked for. */
    private static List<String> hit(Host host, Vector<Object> shots, ImageEffect shot) throws Exception {
        // Cleared first, so the returned list holds only what this one step asked for.
        host.sounds.clear();
        shots.add(shot);
        // 20 ms is one game step, the step in which the shot, placed at its target, hits.
        host.advance(20);
        // A copy is returned, so later clears of host.sounds leave it unchanged.
        return new Vector<String>(host.sounds);
    }

    @Test
    public void explosionsAskForTheSoundOfTheirKindAndVibrateUnlessTurnedOff() throws Exception {
        Host host = Host.start();
        // The recording player is put in before the menu key, so the requests made while starting
        // a game are captured too.
        host.recordSound();
        host.press(Canvas.KEY_NUM5);
        host.fire();
        // The key and FIRE that start a new game ask for slot 5, the intro clip, and then stop it.
        assertEquals(Arrays.asList("play 5", "stop 5"), host.sounds);
        host.stopLoop();
        host.advanceUntil("briefing", () -> Host.get(host.game, "dialog") != null, 5000);
        host.fire();

        // Reset so the value read after the hit is the one the game set.
        DeviceControl.vibraDuration = 0;
        Unit tank = host.unit(host.game.units, 101);
        Unit seeker = host.unit(host.game.enemyUnits, 100);
        Unit leader = host.unit(host.game.structures, 0);
        Unit refinery = host.unit(host.game.structures, 1);
        seeker.health = 1;
        // The shot is placed 5 pixels inside the target's corner; the tank's missile destroying
        // the seeker of health 1 asks for slot 0 and sets a vibration of 100.
        assertEquals(Arrays.asList("play 0"),
                hit(host, host.game.missiles, new ImageEffect(host.game, tank, 0, seeker.posX + 5, seeker.posY + 5, 0)));
        assertFalse(host.game.enemyUnits.contains(seeker));
        assertEquals(100, DeviceControl.vibraDuration);
        // a shot that only damages explodes itself
        assertEquals(Arrays.asList("play 4"),
                hit(host, host.game.projectiles, new ImageEffect(host.game, seeker, 0, tank.posX + 5, tank.posY + 5, 0)));
        assertTrue(host.game.units.contains(tank));
        // A structure at health 1 destroyed by a projectile asks for slot 3, and the player's tank
        // destroyed the same way asks for slot 2.
        refinery.health = 1;
        assertEquals(Arrays.asList("play 3"), hit(host, host.game.projectiles,
                new ImageEffect(host.game, seeker, 1, refinery.posX + 5, refinery.posY + 5, 0)));
        assertFalse(host.game.structures.contains(refinery));
        tank.health = 1;
        assertEquals(Arrays.asList("play 2"),
                hit(host, host.game.projectiles, new ImageEffect(host.game, seeker, 0, tank.posX + 5, tank.posY + 5, 0)));
        assertFalse(host.game.units.contains(tank));

        // with sound and vibration turned off nothing is asked for
        host.press(Canvas.KEY_POUND);
        for (String option : new String[] {"Sound", "Vibration"}) {
            host.select(option);
            host.action(Canvas.LEFT);
        }
        host.select("Back to game");
        host.fire();
        DeviceControl.vibraDuration = 0;
        // A full-health leader is only damaged, the case that otherwise asks for slot 4; with both
        // options off the list is empty and vibraDuration stays 0.
        assertTrue(hit(host, host.game.projectiles,
                new ImageEffect(host.game, seeker, 0, leader.posX + 5, leader.posY + 5, 0)).isEmpty());
        assertEquals(0, DeviceControl.vibraDuration);
    }

    @Test
    public void playSetsTheBacklightEverySecondAsTheLightsOptionSays() throws Exception {
        Host host = Host.start();
        // At the start menu, LEFT on Lights turns the option off before the game begins.
        host.press(Canvas.KEY_NUM5);
        host.select("Lights");
        host.action(Canvas.LEFT);
        host.select("New game");
        host.fire();
        host.stopLoop();
        // -1 marks that nothing has been written yet, so 0 afterwards shows the game set it.
        DeviceControl.lightsLevel = -1;
        // 1100 ms covers a full second, so the once-a-second backlight update has run at least
        // once.
        host.advance(1100);
        assertEquals(0, DeviceControl.lightsLevel);

        host.press(Canvas.KEY_POUND);
        host.select("Lights");
        // RIGHT turns Lights back on from the game menu; the next second sets level 100.
        host.action(Canvas.RIGHT);
        host.select("Back to game");
        host.fire();
        // Mode 2 is play; the check makes sure the menu has closed before time is advanced.
        assertEquals(2, host.mode());
        host.advance(1100);
        assertEquals(100, DeviceControl.lightsLevel);
    }

    @Test
    public void pauseHoldsTheGameAndDestroyEndsItsLoop() throws Exception {
        Host host = Host.start();
        MIDletAccess access = MIDletBridge.getMIDletAccess(host.midlet);
        // The loop thread is read before pausing so it can be compared with the one running after
        // resume.
        Thread loop = (Thread) Host.get(host.game, "thread");
        access.pauseApp();
        // While paused, the key that would open the start menu is ignored, so menu stays null.
        host.press(Canvas.KEY_NUM5);
        assertNull(host.game.menu);

        // Resuming returns to the start screen, mode 5, and starts a new loop; the old thread must
        // end within 2 s, so the two loops do not run together.
        access.startApp();
        host.waitFor("start screen", () -> host.mode() == 5);
        loop.join(2000);
        assertFalse("one loop at a time", loop.isAlive());
        Thread resumed = (Thread) Host.get(host.game, "thread");
        assertTrue(resumed.isAlive());
        // The MIDlet keeps the same canvas across pause and resume.
        assertSame(host.canvas, host.midlet.canvas);

        // destroyApp ends the resumed loop thread within 2 s.
        access.destroyApp(true);
        resumed.join(2000);
        assertFalse(resumed.isAlive());
    }
}
