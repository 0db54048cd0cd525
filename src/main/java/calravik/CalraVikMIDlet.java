/*
 * Connects the game canvas to its GameScreen controller and maps the MIDlet lifecycle onto it:
 * start shows the canvas and initializes the game, pause pauses it, and destroy stops the
 * controller's thread. The canvas must implement ControllerAware, because the constructor casts
 * it.
 */
package calravik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ControllerAware;
import unnamed.GameCanvas;
import unnamed.GameScreen;

/**
 * MIDlet implementation for the game
 */
public class CalraVikMIDlet extends MIDlet {
    private Display display;
    public Canvas canvas = GameCanvas.createCanvas();
    private GameScreen controller = new GameScreen(this);


	 
	public CalraVikMIDlet() {
	    ((ControllerAware)canvas).setController(controller);
	}
	
	public void startApp() throws MIDletStateChangeException {
		// The Display is fetched once and reused, since startApp runs again when the MIDlet
		// resumes.
		if (display == null) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(canvas);
		controller.initGame();
	}

	public void destroyApp(boolean parm1) throws MIDletStateChangeException {
        controller.stopThread();
	}

	public void pauseApp() {
		controller.pause();
	}

}
