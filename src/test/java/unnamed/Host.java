package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import calravik.CalraVikMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless host (memory record store) and drives it as the
 * host does, through the canvas's key and pointer handlers.
 */
class Host {
    final CalraVikMIDlet midlet;
    final h canvas;
    final GameScreen game;
    /** what the game asked of its sound player, when {@link #recordSound} replaced it */
    final Vector<String> sounds = new Vector<String>();

    private Host() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "calravik.CalraVikMIDlet"});
        midlet = (CalraVikMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (h) midlet.canvas;
        game = (GameScreen) get(midlet, "controller");
    }

    /** A fresh MIDlet at its start screen. */
    static Host start() throws Exception {
        Host host = new Host();
        host.waitFor("start screen", () -> host.mode() == 5);
        return host;
    }

    /** From the start screen, a key opens the start menu and FIRE on its first item starts level 1. */
    static Host newGame() throws Exception {
        Host host = start();
        host.press(Canvas.KEY_NUM5);
        host.fire();
        host.waitFor("briefing", () -> host.get(host.game, "dialog") != null);
        host.fire();
        return host;
    }

    /** Replaces the game's sound player with one that writes down every request. */
    void recordSound() throws Exception {
        set(game, "sound", new AudioPlayer() {
            public void play2(int i) { sounds.add("play " + i); }
            public void stop2(int i) { sounds.add("stop " + i); }
            public void stopAll() { sounds.add("stop all"); }
        });
    }

    int mode() {
        return (Integer) get(game, "mode");
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    void fire() {
        action(Canvas.FIRE);
    }

    void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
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
