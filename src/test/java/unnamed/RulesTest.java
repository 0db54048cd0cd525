/*
 * Checks the rules on the level 1 map directly, with no player input, except in the toolbar and
 * menu test. It covers move costs and blocking in quadrant coordinates, Scheduler path searches
 * and their cancelling, toolbar taps and scrolling, menu ends, and the text helpers in GameUtil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules that the jobs rest on, on the level 1 map: terrain, path search, the toolbar and the menu. */
public class RulesTest {

    /** Runs a path search on the map from one quadrant to another, as the game loop pumps it. */
    private static PathEntry search(GameMap map, int fromX, int fromY, int toX, int toY) {
        // Each search gets its own Scheduler. A fresh Object serves as the traveller, and
        // completed entries are collected under that key.
        Scheduler scheduler = new Scheduler(map);
        PathNode to = new PathNode(null, null, 0, toX, toY);
        Object traveller = new Object();
        scheduler.enqueue(new PathEntry(traveller, new PathNode(null, to, 0, fromX, fromY), to));
        PathEntry done = null;
        // Pumps with a budget of 6 per call, at most 10000 times, and returns null if the search
        // never completes.
        for (int i = 0; i < 10000 && done == null; i++) {
            scheduler.pump(6);
            done = scheduler.takeCompleted(traveller);
        }
        return done;
    }

    @Test
    public void terrainCostsAndBlocks() throws Exception {
        GameMap map = Host.newGame().game.map;
        // quadrants: the ridge fills tile column 9, rows 2 to 10
        assertEquals(10, map.moveCost(16, 8, true, false));
        assertEquals(14, map.moveCost(16, 8, true, true));
        // Quadrant 18,8 lies in tile 9,4, which is inside the ridge. Quadrant -1,0 is off the map
        // and is also blocked.
        assertEquals(-1, map.moveCost(18, 8, true, false));
        assertEquals(-1, map.moveCost(-1, 0, true, false));
        // the leader stands on tile 1,1 and takes its quadrants
        assertEquals(-1, map.moveCost(2, 2, true, false));
        assertEquals(-1, map.moveCost(3, 3, false, false));
        assertFalse(map.isFree(285, 100, false));
        assertTrue(map.isFree(315, 100, true));
    }

    @Test
    public void pathSearchGoesRoundTheRidgeOrFailsWhenNothingLeadsThere() throws Exception {
        GameMap map = Host.newGame().game.map;
        PathEntry found = search(map, 16, 8, 22, 8);
        // A flag of 0 marks a found path. Each node must be passable, and consecutive nodes must
        // differ by exactly one step in x or y, with no diagonals.
        assertEquals(0, found.flag);
        PathNode last = null;
        for (Object o : found.path) {
            PathNode node = (PathNode) o;
            assertTrue("free at " + node.x + "," + node.y, map.moveCost(node.x, node.y, true, false) != -1);
            // Row 8 crosses the ridge at quadrant 18, so a path made only of passable nodes must
            // go round it.
            if (last != null) assertEquals(1, Math.abs(node.x - last.x) + Math.abs(node.y - last.y));
            last = node;
        }
        assertEquals(22, last.x);
        assertTrue(found.path.size() > 6);

        // Asking for the blocked quadrant 18,8 must give up with a flag of 1.
        assertEquals(1, search(map, 16, 8, 18, 8).flag);
    }

    @Test
    public void aNewRequestCancelsTheRunningSearchOfTheSameUnitAndGetsItsOwnPath() throws Exception {
        GameMap map = Host.newGame().game.map;
        Scheduler scheduler = new Scheduler(map);
        Object traveller = new Object();
        PathNode to = new PathNode(null, null, 0, 30, 24);
        PathEntry first = new PathEntry(traveller, new PathNode(null, to, 0, 2, 24), to);
        scheduler.enqueue(first);
        // Two pumps let the first search start before it is replaced.
        scheduler.pump(6);
        scheduler.pump(6);
        // the new search runs back past where the cancelled one began
        PathNode to2 = new PathNode(null, null, 0, 4, 24);
        scheduler.enqueue(new PathEntry(traveller, new PathNode(null, to2, 0, 28, 24), to2));
        PathEntry done = null;
        for (int i = 0; i < 10000 && done == null; i++) {
            scheduler.pump(6);
            done = scheduler.takeCompleted(traveller);
        }
        assertTrue(done != first);
        PathNode start = (PathNode) done.path.firstElement();
        assertEquals("28,24", start.x + "," + start.y);
        // The path runs straight along row 24 from 28 to 4, which is 28 - 4 + 1 = 25 nodes with
        // both ends counted.
        assertEquals(25, done.path.size());
        // The cancelled search leaves no second completed entry behind for this traveller.
        assertNull(scheduler.takeCompleted(traveller));
    }

    @Test
    public void aTapOnTheToolbarChoosesACommandAndTheMenuStopsAtItsEnds() throws Exception {
        Host host = Host.newGame();
        host.fire();
        assertEquals(0, host.game.toolbar.selectedCode());
        host.tap(20, 210);
        assertEquals(1, host.game.toolbar.selectedCode());
        assertTrue(host.paint().contains("Build factory"));
        // past the three slots the toolbar takes no tap
        host.tap(60, 210);
        assertEquals(1, host.game.toolbar.selectedCode());
        // the fifth command scrolls into the three slots
        for (int i = 0; i < 4; i++) host.press(Canvas.KEY_NUM9);
        assertEquals(4, host.game.toolbar.selectedCode());
        assertEquals(2, Host.get(host.game.toolbar, "scroll"));

        host.press(Canvas.KEY_POUND);
        Menu menu = host.game.menu;
        // Pressing two more times than there are items must stop at each end, so the selection
        // does not wrap.
        for (int i = 0; i < menu.items.length + 2; i++) host.action(Canvas.DOWN);
        assertEquals(menu.items.length - 1, menu.selectedIndex);
        assertEquals("Exit", menu.items[menu.selectedIndex].label);
        for (int i = 0; i < menu.items.length + 2; i++) host.action(Canvas.UP);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void textsDecodeOneByteACharacter() {
        // mapChar leaves 65 as 'A' but maps 200 to a character outside one byte. toUnsigned reads
        // the byte -1 as 255.
        assertEquals('\u010C', GameUtil.mapChar(200));
        assertEquals('A', GameUtil.mapChar(65));
        assertEquals(255, GameUtil.toUnsigned((byte) -1));
        assertEquals("042", GameUtil.padNumber(42, 3));
        // padNumber adds leading zeros up to the width, and keeps only the lowest digits when the
        // number is longer: 123456 at width 5 gives "23456".
        assertEquals("23456", GameUtil.padNumber(123456, 5));
    }
}
