/*
 * Entry point: startApp builds the game canvas once, reusing it after a pause, shows it and starts
 * its loop; pauseApp and destroyApp hand pause and exit to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RanMinMIDlet extends MIDlet {
	private RanMinCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			canvas = new RanMinCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startLoop();
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.pauseGame();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.exitRequested = true;
		}
	}
}
