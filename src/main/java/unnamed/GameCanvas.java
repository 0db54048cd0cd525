/*
 * Picks the canvas implementation for the device and forwards paint, key and pointer events to the
 * GameScreen given through setController. Every handler calls the controller without a null check,
 * so setController must run before the canvas is shown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas-derived wrapper that delegates events to the game controller.
 */
public class GameCanvas extends Canvas implements ControllerAware {
    private GameScreen controller;

    /**
     * When the Nokia FullCanvas class exists, NokiaCanvas is created by name, so this class never
     * links against the Nokia API. Any failure falls back to a full-screen GameCanvas.
     */
    public static Canvas createCanvas() {
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return (Canvas) Class.forName("unnamed.NokiaCanvas").newInstance();
        } catch (Exception e) {
        }
        Canvas c = new GameCanvas();
        c.setFullScreenMode(true);
        return c;
    }

    public void paint(Graphics g) {
        controller.paint(g);
    }

    public void keyPressed(int keyCode) {
        controller.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        controller.keyReleased(keyCode);
    }

    public void pointerPressed(int x, int y) {
        controller.pointerPressed(x, y);
    }

    public void pointerReleased(int x, int y) {
        controller.pointerReleased(x, y);
    }

    public void setController(GameScreen c) {
        controller = c;
    }
}
