package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.MainMidlet;

/**
 * Start glue between the MIDlet and the game: the host's startApp resumes it, which brings the
 * game up through the MIDlet once; release ends the MIDlet.
 */
public final class Launcher {

	public static MainMidlet		midlet;
	public static final Launcher	instance	= new Launcher();

	public void resume() {
		midlet.startLauncher();
	}

	public static void start( Display display, Displayable game ) {
		display.setCurrent( game );
	}

	/**
	 * Ends the MIDlet once, though both destroyApp and quit call this.
	 */
	public static void release() {
		MainMidlet ending = midlet;
		midlet = null;
		if (ending != null) {
			ending.notifyDestroyed();
		}
	}
}
