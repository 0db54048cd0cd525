/*
 * Checks the in-game menu, saving and loading, and the cheat key sequences on a new level 1 game.
 * The state helper turns the game into a list of comparable strings: position fields, money, the
 * view, then each unit list sorted. Equal snapshots before and after a save round trip mean every
 * listed field came back. The tests go through the menus with select and fire, as a player would.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {

    /**
     * These are private GameScreen fields, read by name through Host.get.
     */
    private static final String[] POSITION = {"world", "level", "levels", "lastX", "lastY", "mapX", "mapY"};

    /** What a saved game must bring back: every unit's own state, list by list, and the game's. */
    private static Vector<String> state(Host host) {
        GameScreen game = host.game;
        Vector<String> state = new Vector<String>();
        for (String name : POSITION) state.add(name + " " + Host.get(game, name));
        state.add("money " + game.money + " view " + game.map.viewX + "," + game.map.viewY);
        // The lists always come in this fixed order, but the units inside each list are sorted, so
        // only their order within a list may change.
        Vector<?>[] lists = {game.structures, game.enemyStructures, game.oreFields, game.enemyUnits, game.units};
        for (Vector<?> list : lists) {
            Vector<String> units = new Vector<String>();
            for (Object o : list) {
                Unit u = (Unit) o;
                String s = u.kind + " at " + u.posX + "," + u.posY + " health " + u.health + "/" + u.maxHealth
                        + " selected " + u.selectable;
                if (u instanceof Infantry) {
                    Infantry i = (Infantry) u;
                    s += " enemy " + i.enemy + " complete " + i.complete + " working " + i.working
                            + " frame " + i.frame + " building " + (i.queuedBuilding == null ? "-" : i.queuedBuilding.kind);
                } else {
                    Building b = (Building) u;
                    s += " facing " + b.facing + " order " + b.getCommand() + " to " + b.targetX + "," + b.targetY
                            + " moving " + b.moving + " load " + b.load + " phase " + b.phase
                            + " target " + (b.target == null ? "-" : b.target.kind + "@" + b.target.posX + "," + b.target.posY);
                }
                units.add(s);
            }
            Collections.sort(units);
            state.add(units.toString());
        }
        return state;
    }

    private static void menu(Host host, String item) {
        host.select(item);
        host.fire();
    }

    @Test
    public void theGameMenuOpensOverPlayAndReturnsToItOrEndsIt() throws Exception {
        Host host = Host.newGame();
        Vector<String> before = state(host);
        host.press(Canvas.KEY_POUND);
        // KEY_POUND opens the game menu and Host.mode becomes 3. Going back to the game gives mode
        // 2, and the snapshot must be unchanged.
        assertEquals(3, host.mode());
        assertEquals("Back to game", host.game.menu.items[0].label);
        assertNotNull(GameUtil.introTop);
        menu(host, "Back to game");
        assertEquals(2, host.mode());
        assertEquals(before, state(host));

        // Key code -6 must open the same game menu.
        host.press(-6);
        assertEquals("Back to game", host.game.menu.items[0].label);
        menu(host, "End game");
        assertEquals("New game", host.game.menu.items[0].label);
        assertTrue(host.game.units.isEmpty());
        assertTrue(host.game.structures.isEmpty());
    }

    @Test
    public void theStartMenuAfterEndGameShowsTheOptionsAsTheyAreAndNoHint() throws Exception {
        Host host = Host.newGame();
        // Sound is turned off in the game menu before saving, to check that the start menu shows
        // the option as it now stands.
        host.turnOffInTheGameMenu("Sound");
        menu(host, "Save game");
        menu(host, "End game");
        assertFalse(host.game.menu.findItem("Sound").checked);
        assertEquals(false, Host.get(host.game, "soundOn"));
        assertFalse(host.paint().contains("Game saved"));
    }

    @Test
    public void aSavedGameLoadsBackAsItWasAndPlayGoesOn() throws Exception {
        Host host = Host.newGame();
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        Building harvester = (Building) host.unit(host.game.units, 104);
        Unit ore = host.unit(host.game.oreFields, 5);

        // the harvester sets off for the ore
        host.tapOn(harvester);
        host.press(Canvas.KEY_NUM9);
        // One KEY_NUM9 press after selecting the harvester moves the toolbar to command 53, the
        // one used to send it to ore.
        assertEquals(53, host.game.toolbar.selectedCode());
        host.tapOn(ore);
        // the leader starts a refinery below itself
        host.tapOn(leader);
        host.tap(leader.posX, leader.posY + 60);
        assertTrue(leader.working);
        // Money is checked right after the refinery is started, so the save must keep this figure.
        assertEquals(1100, host.game.money);
        host.advance(2000);
        assertEquals(1, harvester.phase);
        assertTrue(harvester.moving);
        // the view and cursor move away from the start
        int right = host.canvas.getKeyCode(Canvas.RIGHT);
        host.keyDown(right);
        host.advance(800);
        host.keyUp(right);
        assertTrue(host.game.map.viewX > 0);
        // The fog grid is taken before saving and compared by content after loading.
        byte[][] fog = (byte[][]) Host.get(host.game.map, "occupancy");

        host.press(Canvas.KEY_POUND);
        menu(host, "Save game");
        assertTrue(host.paint().contains("Game saved"));
        // The snapshot is taken after saving, once the "Game saved" hint is painted.
        Vector<String> saved = state(host);
        menu(host, "End game");
        assertTrue(host.game.units.isEmpty());
        menu(host, "Load game");

        assertEquals(2, host.mode());
        assertEquals(saved, state(host));
        assertArrayEquals(fog, (byte[][]) Host.get(host.game.map, "occupancy"));
        // After loading, the selection must be the first structure in the list.
        assertSame(host.unit(host.game.structures, 0), Host.get(host.game, "selection"));

        // play goes on: the refinery is finished, and the harvester reaches the ore and loads
        Infantry loadedLeader = (Infantry) host.unit(host.game.structures, 0);
        Building loadedHarvester = (Building) host.unit(host.game.units, 104);
        host.advanceUntil("refinery built", () -> !loadedLeader.working, 20000);
        assertEquals(3, host.game.structures.size());
        host.advanceUntil("ore loaded", () -> loadedHarvester.load > 0, 20000);
    }

    @Test
    public void aTankSavedHalfWayAlongItsPathGoesOnToItsTargetAfterLoading() throws Exception {
        Host host = Host.newGame();
        Building tank = host.sendTankPastTheRidge();
        host.advanceUntil("on its way past the ridge", () -> tank.posX > 240, 20000);
        // The tank is saved while in path mode, which is part way along its route.
        assertTrue(tank.pathMode);
        host.press(Canvas.KEY_POUND);
        menu(host, "Save game");
        menu(host, "End game");
        menu(host, "Load game");

        Building loaded = (Building) host.unit(host.game.units, 101);
        // Position and targetX are compared as one string, so a failure shows both sides.
        assertEquals(tank.posX + "," + tank.posY + " to " + tank.targetX, loaded.posX + "," + loaded.posY + " to " + loaded.targetX);
        host.advanceUntil("at the target", () -> loaded.containsPoint(loaded.targetX, loaded.targetY) && !loaded.moving, 20000);
    }

    @Test
    public void cheatCodesRevealTheMapAddMoneyRepairAndWinTheLevel() throws Exception {
        Host host = Host.newGame();
        int[] code = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM9, Canvas.KEY_NUM8};

        // Each cheat is the four-key sequence followed by a fifth key, which picks the effect.
        for (int key : code) host.press(key);
        host.press(Canvas.KEY_STAR);
        for (byte[] row : (byte[][]) Host.get(host.game.map, "occupancy")) {
            // After this cheat, every cell of the fog grid has its top four bits set.
            for (byte cell : row) assertEquals(0xF0, cell & 0xF0);
        }

        for (int key : code) host.press(key);
        host.press(Canvas.KEY_NUM6);
        assertEquals(2500, host.game.money);
        // a sixth key alone adds nothing more
        host.press(Canvas.KEY_NUM6);
        assertEquals(2500, host.game.money);

        Unit tank = host.unit(host.game.units, 101);
        host.tapOn(tank);
        tank.health = 10;
        for (int key : code) host.press(key);
        // The repair acts on the tank selected by the tap before it, bringing its health from 10
        // back to maxHealth.
        host.press(Canvas.KEY_NUM9);
        assertEquals(tank.maxHealth, tank.health);

        for (int key : code) host.press(key);
        host.press(Canvas.KEY_POUND);
        // With the sequence entered first, KEY_POUND must not open the game menu. Instead it shows
        // the hint text, and the level moves on to 2.
        assertFalse(host.game.menu != null);
        assertEquals("Mission complete", Host.get(host.game, "hintText"));
        host.advanceUntil("level 2", () -> (Integer) Host.get(host.game, "level") == 2, 5000);
    }
}
