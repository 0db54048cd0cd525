/*
 * Plays orders out on a new level 1 game through Host. A tank moves round the ridge, then guards,
 * chases, attacks and is removed. A harvester carries ore to a refinery for money. Seekers and the
 * player's units fire at each other. Time is moved on with advance and advanceUntil, and the tests
 * read unit fields such as phase, target and moving after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OrdersTest {

    /**
     * Finds a shot by this unit by searching both effect lists for an ImageEffect whose parent is
     * the shooter. Parents are compared by identity.
     */
    private static boolean firedBy(Host host, Unit shooter) {
        for (Object o : host.game.missiles) if (((ImageEffect) o).parent == shooter) return true;
        for (Object o : host.game.projectiles) if (((ImageEffect) o).parent == shooter) return true;
        return false;
    }

    @Test
    public void aTankMovesRoundTheRidgeGuardsAttacksAndIsRemovedOnceConfirmed() throws Exception {
        Host host = Host.newGame();
        Building tank = host.sendTankPastTheRidge();
        assertTrue(tank.targetX > 300);
        // Advances 20 at a time, up to 30000, until the tank covers its target point and has
        // stopped. At every step canPlace must accept the tank where it stands, so no frame of the
        // route may overlap the ridge.
        for (int t = 0; t < 30000 && !(tank.containsPoint(tank.targetX, tank.targetY) && !tank.moving); t += 20) {
            host.advance(20);
            assertTrue("on the ridge at " + tank.posX + "," + tank.posY,
                    host.game.map.canPlace(tank, 0, 0, false));
        }
        assertTrue(tank.containsPoint(tank.targetX, tank.targetY));

        // guard: fires at what comes in range
        SeekingUnit seeker = (SeekingUnit) host.unit(host.game.enemyUnits, 100);
        // KEY_STAR, a tap on the tank, choose(51) and fire set the command that getCommand must
        // read back as 51.
        host.press(Canvas.KEY_STAR);
        host.tapOn(tank);
        host.choose(51);
        host.fire();
        assertEquals(51, tank.getCommand());
        // The seeker is placed 30 to the tank's right on the same row, so that it is within range.
        seeker.posX = tank.posX + 30;
        seeker.posY = tank.posY;
        host.advanceUntil("tank fires", () -> firedBy(host, tank), 3000);
        assertSame(seeker, tank.target);
        // a shot gone without a hit sends the tank back from its target
        ImageEffect spent = new ImageEffect(host.game, tank, 0, tank.posX, tank.posY, 2);
        spent.visible = false;
        host.game.missiles.add(spent);
        host.advance(20);
        assertTrue(tank.escaping);
        // The seeker stands to the right, so backing away means the new targetX falls left of the
        // tank.
        assertTrue("away from the seeker: " + tank.targetX, tank.targetX < tank.posX);
        // a target that leaves the range along one axis is chased
        host.fire();
        host.advanceUntil("guarding again", () -> tank.target == seeker, 3000);
        // Moving the seeker 150 to the right takes it out of range along x only. The tank must
        // then retarget to within 30 of the seeker while targetInRange stays false.
        seeker.posX = tank.posX + 150;
        host.advanceUntil("tank chases", () -> Math.abs(tank.targetX - seeker.posX) < 30, 1000);
        assertFalse(tank.targetInRange);
        seeker.posX = 450;
        seeker.posY = 300;
        // The seeker is parked far off and old projectiles are cleared, so that the next firedBy
        // check sees only shots at the turret.
        host.game.projectiles.clear();

        // attack: the enemy under the cursor
        Infantry turret = (Infantry) host.unit(host.game.enemyStructures, 7);
        // The turret is put 15 to the left and 75 below the tank, which is close enough for the
        // attack order to end in a shot.
        turret.posX = tank.posX - 15;
        turret.posY = tank.posY + 75;
        host.press(Canvas.KEY_STAR);
        host.tapOn(tank);
        host.choose(52);
        host.tapOn(turret);
        assertSame(turret, tank.target);
        assertTrue(turret.selectable);
        host.game.missiles.clear();
        host.advanceUntil("tank fires at the turret", () -> firedBy(host, tank), 5000);

        // remove, after a yes
        host.choose(54);
        host.fire();
        // The confirmation is painted, but the tank stays in units until key code -7 answers it.
        assertTrue(host.paint().contains("Are you sure?"));
        assertTrue(host.game.units.contains(tank));
        host.press(-7);
        assertFalse(host.game.units.contains(tank));
    }

    @Test
    public void aHarvesterBringsOreToTheRefineryForMoneyAndGoesBack() throws Exception {
        Host host = Host.newGame();
        Building harvester = (Building) host.unit(host.game.units, 104);
        Infantry ore = (Infantry) host.unit(host.game.oreFields, 5);
        host.tapOn(harvester);
        host.choose(53);
        host.tapOn(ore);
        assertSame(ore, harvester.target);
        // The phases are expected in the order 2 (at the ore), 3 (loaded), 4 (at the refinery),
        // then 1 (unloaded), and then 2 again.
        host.advanceUntil("at the ore", () -> harvester.phase == 2, 20000);
        host.advanceUntil("loaded", () -> harvester.phase == 3, 10000);
        // One load is 50. The ore field's health drops to 250 and money later rises by exactly
        // that 50.
        assertEquals(50, harvester.load);
        assertEquals(250, ore.health);
        int money = host.game.money;
        host.advanceUntil("at the refinery", () -> harvester.phase == 4, 20000);
        // The drop-off is expected to be the second structure in the list, the refinery the game
        // starts with.
        assertSame(host.unit(host.game.structures, 1), harvester.dropOff);
        host.advanceUntil("unloaded", () -> harvester.phase == 1, 10000);
        assertEquals(money + 50, host.game.money);
        assertEquals(0, harvester.load);
        host.advanceUntil("back at the ore", () -> harvester.phase == 2, 20000);
    }

    @Test
    public void aHarvesterTakesItsOreToTheNearerRefinery() throws Exception {
        Host host = Host.newGame();
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        // Two structures are built with BuildTest.build. After loading, the harvester must pick
        // the second one as its drop-off.
        BuildTest.build(host, leader, 1, 30, 75);
        Infantry nearer = BuildTest.build(host, leader, 0, 0, 90);
        Building harvester = (Building) host.unit(host.game.units, 104);
        host.tapOn(harvester);
        host.choose(53);
        host.tapOn(host.unit(host.game.oreFields, 5));
        host.advanceUntil("loaded", () -> harvester.phase == 3, 30000);
        assertSame(nearer, harvester.dropOff);
    }

    @Test
    public void seekersWanderFindThePlayerAndFireAndThePlayerFiresBack() throws Exception {
        Host host = Host.newGame();
        SeekingUnit seeker = (SeekingUnit) host.unit(host.game.enemyUnits, 100);
        int x = seeker.posX, y = seeker.posY;
        host.advanceUntil("the seeker wanders", () -> seeker.posX != x || seeker.posY != y, 10000);
        // The enemy factory must add a unit on its own, so enemyUnits grows past the one seeker.
        host.advanceUntil("the enemy factory builds a seeker", () -> host.game.enemyUnits.size() > 1, 20000);

        // the leader builds a turret beside the tank
        Infantry leader = (Infantry) host.unit(host.game.structures, 0);
        Building tank = (Building) host.unit(host.game.units, 101);
        host.tapOn(leader);
        host.choose(3);
        host.tap(135, 75);
        // The structure just placed is the last one in the list, and it is expected to be of kind
        // 7.
        Infantry turret = (Infantry) host.game.structures.lastElement();
        assertEquals(7, turret.kind);
        host.advanceUntil("turret built", () -> turret.complete, 15000);

        seeker.posX = tank.posX + 45;
        seeker.posY = tank.posY;
        host.advanceUntil("the seeker hits the tank", () -> tank.health < tank.maxHealth, 10000);
        assertSame(tank, seeker.target);
        assertTrue(tank.damageShown);
        // The paint must show a black 15 by 3 fill at the tank's screen position, found by
        // subtracting the view offset from its map position, 4 pixels above it.
        tank.dirty = true;
        assertTrue(host.paint().contains(String.format("fill 000000 %d,%d 15x3",
                tank.posX - host.game.map.viewX, tank.posY - host.game.map.viewY - 4)));
        // out of range along one axis: the seeker stops firing and follows
        seeker.posX = tank.posX;
        // Placing the seeker 90 below the tank puts it out of range along y only. It must stop
        // firing and either move or wait for a path.
        seeker.posY = tank.posY + 90;
        host.advanceUntil("the seeker stops firing", () -> !seeker.targetInRange, 1000);
        assertTrue(seeker.moving || seeker.pathPending);
        seeker.posX = tank.posX + 45;
        seeker.posY = tank.posY;
        host.advanceUntil("the tank fires back", () -> firedBy(host, tank), 5000);
        host.advanceUntil("the turret fires", () -> firedBy(host, turret), 5000);
        host.advanceUntil("the seeker is hit", () -> seeker.health < seeker.maxHealth, 20000);
        // Health is cut to 1 so that the next hit destroys the seeker within the time limit.
        seeker.health = 1;
        host.advanceUntil("the seeker is destroyed", () -> !host.game.enemyUnits.contains(seeker), 20000);
        assertFalse(host.game.explosions.isEmpty());
    }
}
