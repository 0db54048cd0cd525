package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import calravik.CalraVikMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless host (memory record store) and drives it as the
 * host does, through the canvas's key and pointer handlers.
 */
class Host {
    final CalraVikMIDlet midlet;
    final NokiaCanvas canvas;
    final GameScreen game;
    /** the host's display: it queues key and pointer events and hands them to the canvas on its own thread */
    private final DisplayAccess display;
    /** what the game asked of its sound player, when {@link #recordSound} replaced it */
    final Vector<String> sounds = new Vector<String>();

    private Host() throws Exception {
        // With the system class loader the MIDlet uses the test's classes, so the casts below
        // succeed.
        Headless.main(new String[] {"--usesystemclassloader", "calravik.CalraVikMIDlet"});
        midlet = (CalraVikMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (NokiaCanvas) midlet.canvas;
        game = (GameScreen) get(midlet, "controller");
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * The newest host, whose game loop is stopped before another MIDlet starts, so two loops never
     * run at once.
     */
    private static Host last;

    /** A fresh MIDlet at its start screen; the game loop of the one before is ended. */
    static Host start() throws Exception {
        if (last != null) last.game.stopThread();
        Host host = last = new Host();
        // Mode 5 is the start screen.
        host.waitFor("start screen", () -> host.mode() == 5);
        return host;
    }

    /**
     * From the start screen, a key opens the start menu and FIRE on its first item starts level 1;
     * the game's loop is then stopped.
     */
    static Host newGameLoading() throws Exception {
        Host host = start();
        host.press(Canvas.KEY_NUM5);
        host.fire();
        // Stopped right after FIRE, so the level loads only as advance moves the clock.
        host.stopLoop();
        return host;
    }

    /** A new game at level 1, its loop stopped and its briefing closed. */
    static Host newGame() throws Exception {
        Host host = newGameLoading();
        host.advanceUntil("briefing", () -> get(host.game, "dialog") != null, 5000);
        host.fire();
        return host;
    }

    /** The first unit of the list with the given kind. */
    Unit unit(Vector<?> list, int kind) {
        for (Object o : list) {
            if (((Unit) o).kind == kind) return (Unit) o;
        }
        // Throws rather than returning null, so a failed lookup names the missing kind.
        throw new AssertionError("no unit of kind " + kind);
    }

    /** Selects the level 1 tank, moves the cursor right past the ridge and orders the tank selection with FIRE. */
    Building sendTankPastTheRidge() throws Exception {
        Building tank = (Building) unit(game.units, 101);
        tapOn(tank);
        int right = canvas.getKeyCode(Canvas.RIGHT);
        keyDown(right);
        // Waits for lastX beyond 330, since held keys speed up and a fixed count would vary.
        advanceUntil("cursor past the ridge", () -> (Integer) get(game, "lastX") > 330, 5000);
        keyUp(right);
        fire();
        return tank;
    }

    /** Taps the middle of a unit on the screen. */
    void tapOn(Unit unit) {
        // Map coordinates become screen coordinates by taking away the view offset: posX 30, width
        // 30 and viewX 0 tap x 45.
        tap(unit.posX + unit.width / 2 - game.map.viewX, unit.posY + unit.height / 2 - game.map.viewY);
    }

    /** the made-up clock that {@link #advance} drives the game by once its own loop is stopped */
    long clock;

    /** Ends the game's own loop, so that the test drives it with {@link #advance}. */
    void stopLoop() throws InterruptedException {
        // The thread is read before stopThread and then joined, so no step of the real loop
        // overlaps the test's.
        Thread loop = (Thread) get(game, "thread");
        game.stopThread();
        loop.join(5000);
        // The made-up clock starts at wall time, so step times continue from the real loop's.
        clock = System.currentTimeMillis();
    }

    /** Runs the game for ms of made-up time as its loop does: path searches, then a step every 20 ms. */
    void advance(long ms) throws Exception {
        // step is private, so reflection calls it directly.
        Method step = GameScreen.class.getDeclaredMethod("step", long.class);
        step.setAccessible(true);
        // The clock moves in 20 ms steps, so a length that is not a multiple of 20 rounds up:
        // advance(30) runs two steps.
        for (long end = clock + ms; clock < end; ) {
            clock += 20;
            // Ten rounds of pumping, 2 for the enemy and 6 for the player each, and only while the
            // game is playing.
            for (int i = 0; i < 10 && mode() == 2; i++) {
                if (game.enemyPathfinder != null) game.enemyPathfinder.pump(2);
                if (game.pathfinder != null) game.pathfinder.pump(6);
            }
            step.invoke(game, clock);
        }
    }

    /** Runs the game in steps of made-up time until the condition holds. */
    void advanceUntil(String what, BooleanSupplier condition, long maxMs) throws Exception {
        // The condition is checked before each step, so one already true costs no step, and maxMs
        // 100 allows five steps.
        for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
            assertTrue("timed out waiting for " + what, waited < maxMs);
            advance(20);
        }
    }

    /** Paints the game as the host does and returns what it drew: texts, and rectangles with their colour. */
    Vector<String> paint() {
        final Vector<String> drawn = new Vector<String>();
        // An off-screen image the size of the canvas, so colour, font and clip behave as on the
        // host.
        final Graphics screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        game.paint(new Graphics() {
            public void setColor(int rgb) { screen.setColor(rgb); }
            public int getColor() { return screen.getColor(); }
            public void setFont(Font font) { screen.setFont(font); }
            public Font getFont() { return screen.getFont(); }
            public void setClip(int x, int y, int w, int h) { screen.setClip(x, y, w, h); }
            public void drawImage(Image image, int x, int y, int anchor) { screen.drawImage(image, x, y, anchor); }
            public void drawLine(int x1, int y1, int x2, int y2) { screen.drawLine(x1, y1, x2, y2); }
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { screen.fillRoundRect(x, y, w, h, aw, ah); }
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { screen.drawRoundRect(x, y, w, h, aw, ah); }
            // Only text, outlines and fills are recorded; the other calls draw without a trace.
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
                screen.drawString(text, x, y, anchor);
            }
            public void drawRect(int x, int y, int w, int h) {
                // An example entry is "rect FF0000 30,30 29x29", with the colour as six hex
                // digits.
                drawn.add(String.format("rect %06X %d,%d %dx%d", getColor(), x, y, w, h));
                screen.drawRect(x, y, w, h);
            }
            public void fillRect(int x, int y, int w, int h) {
                drawn.add(String.format("fill %06X %d,%d %dx%d", getColor(), x, y, w, h));
                screen.fillRect(x, y, w, h);
            }
        });
        return drawn;
    }

    /** Replaces the game's sound player with one that writes down every request. */
    void recordSound() throws Exception {
        set(game, "sound", new AudioPlayer() {
            public void play(int i) { sounds.add("play " + i); }
            public void stop(int i) { sounds.add("stop " + i); }
            public void stopAll() { sounds.add("stop all"); }
        });
    }

    int mode() {
        return (Integer) get(game, "mode");
    }


    /** Waits until the host has handed on every event queued so far, or has ended the MIDlet. */
    private void sync() {
        // A MIDlet that has ended runs nothing serially, so waiting would only time out.
        if (MIDletBridge.getCurrentMIDlet() != midlet) return;
        CountDownLatch done = new CountDownLatch(1);
        // The runnable is queued behind the events sent so far, so its countdown means they have
        // been handled.
        display.getDisplay().callSerially(done::countDown);
        // Also stops waiting if the MIDlet ends meanwhile, for instance on destroyApp.
        waitFor("host events handled", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    void keyDown(int keyCode) {
        display.keyPressed(keyCode);
        // Each event is handled before the method returns, so the next assertion sees its effect.
        sync();
    }

    void keyUp(int keyCode) {
        display.keyReleased(keyCode);
        sync();
    }

    void press(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    void fire() {
        action(Canvas.FIRE);
    }

    void pointerDown(int x, int y) {
        display.pointerPressed(x, y);
        sync();
    }

    void pointerUp(int x, int y) {
        display.pointerReleased(x, y);
        sync();
    }

    void tap(int x, int y) {
        pointerDown(x, y);
        pointerUp(x, y);
    }

    /** Chooses the toolbar command with the given code, with 7 and 9. */
    void choose(int code) {
        // Up to six presses of 9, then six of 7, reach any command within six steps either way;
        // otherwise the assertion fails.
        for (int i = 0; i < 6 && game.toolbar.selectedCode() != code; i++) press(Canvas.KEY_NUM9);
        for (int i = 0; i < 6 && game.toolbar.selectedCode() != code; i++) press(Canvas.KEY_NUM7);
        assertEquals(code, game.toolbar.selectedCode());
    }

    /** Opens the game menu with the left soft key and turns the given option off. */
    void turnOffInTheGameMenu(String option) {
        press(-6);
        select(option);
        action(Canvas.LEFT);
    }

    /** Moves the menu selection to the item with the given label. */
    void select(String label) {
        Menu menu = game.menu;
        for (int i = 0; i < menu.items.length; i++) {
            if (menu.items[i].label.equals(label)) {
                while (menu.selectedIndex < i) action(Canvas.DOWN);
                while (menu.selectedIndex > i) action(Canvas.UP);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Ten seconds of wall time, polled every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object target, String name) {
        try {
            // Works on private fields, including ones declared in a superclass.
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Searches from the runtime class upward, so the nearest declaration wins when a name is
        // shadowed.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
