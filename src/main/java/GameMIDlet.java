import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the program: creates the battle canvas once, shows it and runs its game loop.
 */
public class GameMIDlet extends MIDlet {
	private BattleCanvas canvas;

	protected void startApp() {
		// startApp runs again after each pause, so the canvas is built only once.
		if (canvas == null) {
			canvas = new BattleCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	/** Hiding the MIDlet (a minimised MicroEmulator window) pauses a battle, as hideNotify does. */
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopMusic();
		canvas.stopThread();
	}

	/** Ends the MIDlet; the main menu's last entry calls it. */
	public void quit() {
		// notifyDestroyed does not call destroyApp, so quit stops the music and thread itself.
		destroyApp(true);
		notifyDestroyed();
	}
}
