/*
 * Forwards paint, key and pointer events from a full-screen Nokia FullCanvas to the GameScreen
 * given through setController, which must be set before events arrive.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/** FullCanvas-derived wrapper that delegates events to the game controller. */
public class NokiaCanvas extends FullCanvas implements ControllerAware {
    private GameScreen controller;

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
