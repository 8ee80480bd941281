import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the device starts: it shows the one MainCanvas that runs the game.
 */
public class GameMidlet extends MIDlet {

	public static GameMidlet instance;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (MainCanvas.instance == null) {
			new MainCanvas();
		}
		// Set again on a resume, the current canvas would be hidden after it is shown.
		if (Display.getDisplay(this).getCurrent() != MainCanvas.instance) {
			Display.getDisplay(this).setCurrent(MainCanvas.instance);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
