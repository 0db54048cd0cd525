/*
 * Checks the start menu through Host, which starts the MIDlet, sends keys and taps and records
 * sound calls. The tests cover how the menu opens, how its options set the game's flags, the About
 * and Help panels, and Exit. Private game fields are read by name through Host.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * Copies each item's label in menu order, so that whole menus can be compared as lists.
     */
    private static String[] labels(Menu menu) {
        String[] labels = new String[menu.items.length];
        for (int i = 0; i < labels.length; i++) labels[i] = menu.items[i].label;
        return labels;
    }

    @Test
    public void startScreenOpensTheStartMenuAndAsksForTheIntro() throws Exception {
        Host host = Host.start();
        // Right after start, loadProgress is expected to be 12, and no menu exists until a key is
        // pressed.
        assertEquals(12, GameUtil.loadProgress);
        assertNull(host.game.menu);
        // Recording starts here, so the single expected entry comes from the key press that opens
        // the menu.
        host.recordSound();

        host.press(Canvas.KEY_NUM5);

        assertEquals(Arrays.asList("New game", "Sound", "Lights", "Vibration", "About", "Help", "Exit"),
                Arrays.asList(labels(host.game.menu)));
        assertEquals(0, host.game.menu.selectedIndex);
        assertEquals(Arrays.asList("play 5"), host.sounds);
    }

    @Test
    public void aTapOpensTheStartMenuToo() throws Exception {
        Host host = Host.start();
        host.tap(80, 100);
        assertEquals("New game", host.game.menu.items[0].label);
    }

    @Test
    public void optionsTurnOffAndOnAndTheGameFollows() throws Exception {
        Host host = Host.start();
        host.press(Canvas.KEY_NUM5);
        host.recordSound();
        host.action(Canvas.DOWN);
        assertEquals(1, host.game.menu.selectedIndex);
        host.action(Canvas.UP);
        assertEquals(0, host.game.menu.selectedIndex);

        host.select("Sound");
        // LEFT clears the selected option: both the item's checked flag and the game's soundOn
        // field turn false, and the only recorded sound call is "stop all".
        host.action(Canvas.LEFT);
        assertFalse(host.game.menu.findItem("Sound").checked);
        assertEquals(false, Host.get(host.game, "soundOn"));
        assertEquals(Arrays.asList("stop all"), host.sounds);

        host.action(Canvas.RIGHT);
        assertTrue(host.game.menu.findItem("Sound").checked);
        assertEquals(true, Host.get(host.game, "soundOn"));

        host.select("Vibration");
        host.action(Canvas.LEFT);
        assertEquals(false, Host.get(host.game, "vibrationOn"));
        // Turning vibration off must leave lightsOn alone, because each option drives its own
        // field.
        assertEquals(true, Host.get(host.game, "lightsOn"));
        // labels are not options: left on New game changes nothing
        host.select("New game");
        host.action(Canvas.LEFT);
        assertEquals(true, Host.get(host.game, "soundOn"));
    }

    @Test
    public void aboutAndHelpOpenAScrollingPanelThatFireCloses() throws Exception {
        Host host = Host.start();
        host.press(Canvas.KEY_NUM5);
        for (String label : new String[] {"About", "Help"}) {
            host.select(label);
            host.fire();
            TextPanel panel = (TextPanel) Host.get(host.game, "dialog");
            assertNotNull(panel);
            assertEquals(label, panel.title);

            // Keys are held down rather than pressed, so the panel keeps scrolling until waitFor
            // sees the offset change.
            int down = host.canvas.getKeyCode(Canvas.DOWN);
            host.keyDown(down);
            // Only the Help text is required to scroll past an offset of 10. For both panels,
            // holding UP must bring the offset back to 0.
            if (label.equals("Help")) {
                host.waitFor("scrolled down", () -> (Integer) Host.get(panel, "scrollOffset") > 10);
            }
            host.keyUp(down);
            int up = host.canvas.getKeyCode(Canvas.UP);
            host.keyDown(up);
            host.waitFor("scrolled up", () -> (Integer) Host.get(panel, "scrollOffset") == 0);
            host.keyUp(up);

            host.fire();
            assertNull(Host.get(host.game, "dialog"));
            assertEquals(label, host.game.menu.items[host.game.menu.selectedIndex].label);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host host = Host.start();
        host.press(Canvas.KEY_NUM5);
        host.select("Exit");
        host.fire();
        // Exit counts as done once the emulator no longer reports this test's MIDlet as the
        // current one.
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
