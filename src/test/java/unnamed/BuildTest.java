/*
 * Drives the construction commands of a new level-one game through Host, with the same key and
 * pointer events a player uses, and checks price, placement and build time. Each test starts from
 * Host.newGame, whose loop is stopped, so the game only moves inside advance or advanceUntil, in
 * 20 ms steps of made-up time. The helper build chains a whole construction: select the leader,
 * choose a command, tap the spot, wait for the work to end, then deselect. Private game state such
 * as the selection, cursor and hint is read by reflection through Host.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BuildTest {

    /**
     * Reads the game's private selection and returns the building queued on it; the tests use it
     * both for the preview that follows the cursor and for the placed building, which the first
     * test shows is the same object as the last entry in structures.
     */
    private static Infantry preview(Host host) {
        return (Infantry) ((Infantry) Host.get(host.game, "selection")).queuedBuilding;
    }

    /** The leader builds what the code names at a free, revealed spot; returns the new building. */
    static Infantry build(Host host, Infantry leader, int code, int x, int y) throws Exception {
        host.tapOn(leader);
        host.choose(code);
        host.tap(x, y);
        // The new building is appended to structures as soon as it is placed, before it is
        // finished, so the last element is taken right after the tap.
        Infantry building = (Infantry) host.game.structures.lastElement();
        // The leader's working flag drops when construction ends; 15000 ms of made-up time covers
        // the refinery, which the first test finds takes between 9 and 15 seconds.
        host.advanceUntil("built", () -> !leader.working, 15000);
        assertTrue(building.complete);
        // The star key clears the selection and the toolbar, so callers go on with nothing
        // selected.
        host.press(Canvas.KEY_STAR);
        return building;
    }

    @Test
    public void theLeaderPlacesWhatItBuildsAtTheCursorForItsCostAndItCompletesInTime() throws Exception {
        Host host = Host.newGame();
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        // FIRE selects the leader under the cursor, and its first command, code 0, is chosen.
        host.fire();
        assertEquals(0, host.game.toolbar.selectedCode());
        // the preview follows the cursor: red on the leader, white on free ground
        assertTrue(host.paint().contains("rect FF0000 30,30 29x29"));
        int down = host.canvas.getKeyCode(Canvas.DOWN);
        host.keyDown(down);
        // Holding the key moves the cursor over simulated steps; the loop ends once lastY reaches
        // 90 or more, within 2 s.
        host.advanceUntil("cursor below the leader", () -> (Integer) Host.get(host.game, "lastY") >= 90, 2000);
        host.keyUp(down);
        int y = preview(host).posY;
        // The preview snaps to a 15-pixel grid: a cursor at y 97 gives 97 / 15 = 6, times 15 = 90.
        assertEquals((Integer) Host.get(host.game, "lastY") / 15 * 15, y);
        assertTrue(host.paint().contains("rect FFFFFF 30," + y + " 29x29"));

        host.fire();
        Infantry refinery = preview(host);
        // The price is paid when the building is placed: 1500 at start minus 400 leaves 1100.
        assertEquals(1100, host.game.money);
        assertTrue(leader.working);
        assertFalse(refinery.complete);
        assertSame(refinery, host.game.structures.lastElement());
        // Still unfinished after 9 s but done before 15 s in all, which pins the build time
        // between the two.
        host.advance(9000);
        assertFalse(refinery.complete);
        host.advanceUntil("refinery complete", () -> refinery.complete, 6000);
        assertFalse(leader.working);

        // too little money: a hint, and nothing is taken or placed
        host.game.money = 600;
        // The leader is free again, so the tap selects it and choose(1) picks the factory, which
        // the last test shows costs 700, more than the 600 set here.
        host.tapOn(leader);
        host.choose(1);
        int count = host.game.structures.size();
        host.tap(30, 140);
        assertEquals("Not enough money", Host.get(host.game, "hintText"));
        assertEquals(600, host.game.money);
        assertEquals(count, host.game.structures.size());
    }

    @Test
    public void aConfirmedCancelRefundsOnlyWhatWasPaidAndKeepsTheChosenPoint() throws Exception {
        Host host = Host.newGame();
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        host.tapOn(leader);
        host.choose(0);
        host.tap(30, 90);
        assertEquals(1100, host.game.money);
        // while it builds, the leader offers Cancel alone, and the empty slots take no tap
        host.tap(40, 210);
        assertEquals(10, host.game.toolbar.selectedCode());
        assertTrue(host.paint().contains("Cancel"));

        // yes by a tap on the button: the refund, and the next preview at the point chosen first
        host.tap(100, 150);
        // The yes button is drawn where the hint is, so the tap lands 5 pixels inside the corner
        // read from hintX and hintY.
        host.tap((Integer) Host.get(host.game, "hintX") + 5, (Integer) Host.get(host.game, "hintY") + 5);
        // All 400 paid comes back: 1100 + 400 = 1500.
        assertEquals(1500, host.game.money);
        assertFalse(leader.working);
        assertEquals(100, ((Integer) Host.get(host.game, "lastX")).intValue());
        // The cancelling tap at 100,150 set the point; on the 15-pixel grid 100 gives 90 and 150
        // stays 150.
        assertEquals(90, preview(host).posX);
        assertEquals(150, preview(host).posY);

        // a yes that comes after the build is done refunds nothing
        host.tap(30, 90);
        Infantry refinery = preview(host);
        host.tap(100, 150);
        host.advanceUntil("built", () -> refinery.complete, 15000);
        // 3 answers yes, but only after completion, so money stays at 1100 and the refinery stays.
        host.press(Canvas.KEY_NUM3);
        assertEquals(1100, host.game.money);
        assertTrue(host.game.structures.contains(refinery));
    }

    @Test
    public void wallsSideBySideJoinAndRemoveAsksFirst() throws Exception {
        Host host = Host.newGame();
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        host.fire();
        host.choose(2);
        // Three taps 15 pixels apart on y 75 place walls at x 75, 90 and 105; each costs 50, as
        // 1500 - 1350 = 150 shows.
        for (int x = 0; x < 45; x += 15) host.tap(75 + x, 75);
        assertEquals(1350, host.game.money);
        int[] frames = new int[3];
        for (Object o : host.game.structures) {
            Infantry wall = (Infantry) o;
            // Kind 6 marks the walls; they are complete without any advance, and each one's index
            // is (posX - 75) / 15, so x 105 gives 2.
            if (wall.kind == 6) {
                assertTrue(wall.complete);
                frames[(wall.posX - 75) / 15] = wall.frame;
            }
        }
        // The two ends and the middle wall show different frames, so a wall's frame follows from
        // the walls beside it.
        assertEquals("6 0 7", frames[0] + " " + frames[1] + " " + frames[2]);

        host.tapOn(leader);
        // Code 4 is the remove command; the tap only asks, and the leader stays until 3 answers
        // yes.
        host.choose(4);
        host.tap(100, 150);
        assertTrue(host.paint().contains("Are you sure?"));
        assertTrue(host.game.structures.contains(leader));
        host.press(Canvas.KEY_NUM3);
        assertFalse(host.game.structures.contains(leader));
    }

    @Test
    public void theFactoryBuildsUnitsOnceConfirmed() throws Exception {
        Host host = Host.newGame();
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        Infantry factory = build(host, leader, 1, 30, 90);
        // The factory costs 700: money falls from 1500 to 800.
        assertEquals(800, host.game.money);
        int units = host.game.units.size();

        host.tapOn(factory);
        // Selecting the factory chooses code 6, the first of the three production commands used
        // below.
        assertEquals(6, host.game.toolbar.selectedCode());
        // no: the left soft key, 1, or a tap beside the yes button
        for (int no : new int[] {-6, Canvas.KEY_NUM1, 0}) {
            // Each round taps a spot to raise the question and then declines; afterwards the hint
            // is gone, nothing is paid and the factory stays idle.
            host.tap(100, 150);
            assertTrue(host.paint().contains("Are you sure?"));
            if (no == 0) host.tap(5, 5); else host.press(no);
            assertFalse((Boolean) Host.get(host.game, "hint"));
            assertEquals(800, host.game.money);
            assertFalse(factory.working);
        }
        // yes: the right soft key, 3, or a tap on the yes button; the factory stays selected
        int[][] orders = {{6, -7, 104, 150}, {7, Canvas.KEY_NUM3, 101, 100}, {8, 0, 102, 150}};
        for (int[] order : orders) {
            host.choose(order[0]);
            int money = host.game.money;
            host.tap(100, 150);
            if (order[1] == 0) {
                host.tap((Integer) Host.get(host.game, "hintX") + 5, (Integer) Host.get(host.game, "hintY") + 5);
            } else {
                host.press(order[1]);
            }
            // The price is taken when yes is given, before the unit is built.
            assertEquals(money - order[3], host.game.money);
            assertTrue(factory.working);
            host.advanceUntil("unit built", () -> !factory.working, 15000);
            Building unit = (Building) host.game.units.lastElement();
            assertEquals(order[2], unit.kind);
            assertTrue(Math.abs(unit.posX - factory.posX) <= 45 && Math.abs(unit.posY - factory.posY) <= 45);
        }
        assertEquals(units + 3, host.game.units.size());
    }
}
