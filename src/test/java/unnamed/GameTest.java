/*
 * Plays the first levels of the game through Host, checking the loading screen and briefing,
 * cursor and view movement, selection and the toolbar, fog of war, and how a level is won or lost.
 * Most tests start from Host.newGame with the game loop stopped, so time passes only through
 * advance and advanceUntil, in steps of 20 ms of made-up time. What is drawn is checked through
 * Host.paint, which records texts and rectangles with their colour, while private fields such as
 * lastX, mode and dialog are read through Host.get. Units are looked up by kind: 0 for the leader,
 * 101 for the tank, 100 for the enemy seeker and 4 for the enemy base.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

    /**
     * A pixel counts as revealed when the high four bits of its tile's occupancy byte are set; the
     * tile is found by dividing by the tile size, row index first.
     */
    private static boolean revealed(GameMap map, int x, int y) {
        byte[][] occupancy = (byte[][]) Host.get(map, "occupancy");
        return (occupancy[y / GameUtil.tileHeight][x / GameUtil.tileWidth] & 0xF0) != 0;
    }

    @Test
    public void newGameLoadsLevelOneWithItsNameThenItsBriefing() throws Exception {
        Host host = Host.newGameLoading();
        // Mode 2 holds from the moment level 1 loads, while the mission name is shown and before
        // any briefing.
        assertEquals(2, host.mode());
        assertTrue(host.paint().contains("Mission 1: First base"));
        assertNull(Host.get(host.game, "dialog"));
        // The briefing dialog follows the loading screen within 5 s of made-up time.
        host.advanceUntil("briefing", () -> Host.get(host.game, "dialog") != null, 5000);
        TextPanel briefing = (TextPanel) Host.get(host.game, "dialog");
        assertEquals("Mission 1: First base", briefing.title);
        host.fire();
        assertNull(Host.get(host.game, "dialog"));

        // Marking the toolbar dirty makes this paint draw it, so the money shows, padded to five
        // digits as 01500.
        host.game.toolbar.dirty = true;
        assertTrue(host.paint().contains("01500"));
        assertEquals(1500, host.game.money);
        assertEquals(2, host.game.structures.size());
        assertEquals(1, host.game.oreFields.size());
        assertEquals(2, host.game.units.size());
        assertEquals(3, host.game.enemyStructures.size());
        assertEquals(1, host.game.enemyUnits.size());
        Unit leader = host.unit(host.game.structures, 0);
        // The cursor starts on the leader, and the view at the left edge of the map.
        assertEquals(leader.posX, ((Integer) Host.get(host.game, "lastX")).intValue());
        assertEquals(0, host.game.map.viewX);
    }

    @Test
    public void arrowsMoveTheCursorFasterTheLongerTheyAreHeldAndTheViewFollows() throws Exception {
        Host host = Host.newGame();
        int right = host.canvas.getKeyCode(Canvas.RIGHT);
        // The cursor's x is the private lastX; each difference below measures the movement in one
        // 200 ms span.
        int start = (Integer) Host.get(host.game, "lastX");
        host.keyDown(right);
        host.advance(200);
        int first = (Integer) Host.get(host.game, "lastX") - start;
        host.advance(200);
        int second = (Integer) Host.get(host.game, "lastX") - start - first;
        assertTrue(first > 0);
        // Moving further in the second 200 ms than in the first shows the cursor speeds up while
        // the key is held.
        assertTrue("speeds up: " + first + " then " + second, second > first);
        host.advance(600);
        int x = (Integer) Host.get(host.game, "lastX");
        assertTrue(host.game.map.viewX > 0);
        // After a second in all the view has scrolled, keeping the cursor at least 15 pixels
        // inside its right edge.
        assertTrue(x - host.game.map.viewX <= host.game.map.viewWidth - 15);
        // the leader is off screen now: not drawn, but still alive
        Unit leader = host.unit(host.game.structures, 0);
        assertFalse(leader.inSight);
        assertTrue(leader.visible);
        host.keyUp(right);
        // Once the key is released, 100 ms more leaves the cursor where it was.
        host.advance(100);
        assertEquals(x, ((Integer) Host.get(host.game, "lastX")).intValue());

        // a tap near the left border scrolls the view back
        int viewX = host.game.map.viewX;
        // The pointer is held for 300 ms rather than tapped, giving the scroll time to run.
        host.pointerDown(5, 100);
        host.advance(300);
        host.pointerUp(5, 100);
        assertTrue(host.game.map.viewX < viewX);

        // 0 shows the filled panel at 0,125 of size 176x95, and a second 0 removes it.
        host.press(Canvas.KEY_NUM0);
        assertTrue(host.paint().contains("fill 980000 0,125 176x95"));
        host.press(Canvas.KEY_NUM0);
        assertFalse(host.paint().contains("fill 980000 0,125 176x95"));
    }

    @Test
    public void fireSelectsAUnitAndTheToolbarShowsItsCommands() throws Exception {
        Host host = Host.newGame();
        Unit leader = host.unit(host.game.structures, 0);
        host.fire();
        // FIRE selects the unit under the cursor, which starts on the leader.
        assertSame(leader, Host.get(host.game, "selection"));
        assertTrue(leader.selectable);
        assertEquals(0, host.game.toolbar.selectedCode());
        assertTrue(host.paint().contains("Build refinery"));
        // the refinery's preview stands at the cursor, red where it does not fit
        assertTrue(host.paint().contains("rect FF0000 30,30 29x29"));

        // 9 moves to the next command; 7 moves back, and a second 7 at code 0 leaves it there.
        host.press(Canvas.KEY_NUM9);
        assertEquals(1, host.game.toolbar.selectedCode());
        assertTrue(host.paint().contains("Build factory"));
        host.press(Canvas.KEY_NUM7);
        host.press(Canvas.KEY_NUM7);
        assertEquals(0, host.game.toolbar.selectedCode());

        // The star key clears the selection, the unit's selectable flag and the toolbar, whose
        // code is -1 with nothing chosen.
        host.press(Canvas.KEY_STAR);
        assertNull(Host.get(host.game, "selection"));
        assertFalse(leader.selectable);
        assertEquals(-1, host.game.toolbar.selectedCode());

        // a tap selects too, and a tank offers its orders
        Unit tank = host.unit(host.game.units, 101);
        host.tapOn(tank);
        assertSame(tank, Host.get(host.game, "selection"));
        // A tank's first command is code 50, labelled Move.
        assertEquals(50, host.game.toolbar.selectedCode());
        assertTrue(host.paint().contains("Move"));
    }

    @Test
    public void fogLiftsAroundThePlayersUnitsAsTheyStandAndMove() throws Exception {
        Host host = Host.newGame();
        GameMap map = host.game.map;
        Unit leader = host.unit(host.game.structures, 0);
        Unit base = host.unit(host.game.enemyStructures, 4);
        // At the start only tiles near the player's units are revealed; the enemy base and the
        // point 140,180 are not.
        assertTrue(revealed(map, leader.posX, leader.posY));
        assertFalse(revealed(map, base.posX, base.posY));
        assertFalse(revealed(map, 140, 180));
        // Fog is drawn as a black fill over each hidden tile, here the 30x30 square at 120,180
        // that holds the point.
        assertTrue(host.paint().contains("fill 000000 120,180 30x30"));

        Unit tank = host.unit(host.game.units, 101);
        host.tapOn(tank);
        // With the tank selected, tapping the point orders it there; 8 s gives it time to arrive.
        host.tap(140, 180);
        host.advance(8000);
        // containsPoint on the tank's target shows it has arrived before the fog is checked.
        assertTrue(tank.containsPoint(((Building) tank).targetX, ((Building) tank).targetY));
        assertTrue(revealed(map, 140, 180));
        assertFalse(host.paint().contains("fill 000000 120,180 30x30"));
        // The base stays hidden, so the fog lifts only around the tank's way, not across the map.
        assertFalse(revealed(map, base.posX, base.posY));
    }

    @Test
    public void destroyingTheEnemyBaseWinsTheLevelAndTheLastLevelEndsTheCampaign() throws Exception {
        Host host = Host.newGame();
        Unit tank = host.unit(host.game.units, 101);
        for (int level = 1; level <= 2; level++) {
            Unit base = host.unit(host.game.enemyStructures, 4);
            // A base at health 1 is destroyed within 100 ms by one missile placed 10 pixels inside
            // it.
            base.health = 1;
            host.game.missiles.add(new ImageEffect(host.game, tank, 0, base.posX + 10, base.posY + 10, 0));
            host.advanceUntil("base destroyed", () -> !host.game.enemyStructures.contains(base), 100);
            assertEquals("Mission complete", Host.get(host.game, "hintText"));
            if (level == 1) {
                // Winning level 1 leads within 5 s to level 2 in play, mode 2, with its mission
                // name as the hint.
                host.advanceUntil("level 2", () -> (Integer) Host.get(host.game, "level") == 2 && host.mode() == 2, 5000);
                assertEquals("Mission 2: Last stand", Host.get(host.game, "hintText"));
                host.advanceUntil("briefing", () -> Host.get(host.game, "dialog") != null, 5000);
                assertEquals("Mission 2: Last stand", ((TextPanel) Host.get(host.game, "dialog")).title);
                host.fire();
                // The shooter for level 2 is the kind 0 unit in its structures instead of the
                // level 1 tank.
                tank = host.unit(host.game.structures, 0);
            }
        }
        // After the last level the start menu appears with the Victory dialog, and play mode has
        // ended.
        host.advanceUntil("start menu", () -> host.game.menu != null, 5000);
        assertEquals("Victory", ((TextPanel) Host.get(host.game, "dialog")).title);
        assertEquals("New game", host.game.menu.items[0].label);
        assertNotEquals(2, host.mode());
    }

    @Test
    public void losingTheLeaderLosesAndTheNextKeyReturnsToTheStartMenu() throws Exception {
        Host host = Host.newGame();
        // Vibration is turned off first, to check at the end that the option survives a lost game.
        host.turnOffInTheGameMenu("Vibration");
        host.select("Back to game");
        host.fire();
        Unit leader = host.unit(host.game.structures, 0);
        Unit seeker = host.unit(host.game.enemyUnits, 100);
        leader.health = 1;
        // A projectile from the seeker destroys the leader of health 1, and the game turns to mode
        // 4 within 5 s.
        host.game.projectiles.add(new ImageEffect(host.game, seeker, 0, leader.posX + 10, leader.posY + 10, 0));
        host.advanceUntil("leader destroyed", () -> !host.game.structures.contains(leader), 100);
        host.advanceUntil("lost", () -> host.mode() == 4, 5000);
        assertTrue(host.paint().contains("Mission failed"));

        // The next key shows the start menu in mode -1, with Vibration still unchecked.
        host.press(Canvas.KEY_NUM5);
        assertEquals("New game", host.game.menu.items[0].label);
        assertEquals(-1, host.mode());
        assertFalse(host.game.menu.findItem("Vibration").checked);
    }
}
