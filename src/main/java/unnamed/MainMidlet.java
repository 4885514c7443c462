package unnamed;

import app.Launcher;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static Display			display;
	private boolean					launched;

	private static GameCanvas		game;
	public static String			version;

	private boolean					initialized;
	public void initGame() {
		display = Display.getDisplay( this );
		game = new GameCanvas( this );
	}

	/**
	 * Initializes the game once, then starts the launcher;
	 * quits if the launch fails.
	 */
	public void startLauncher() {
		// Guards against a second Display lookup and canvas creation when the app is started
		// again.
		if (!initialized) {
			initialized = true;

			initGame();
		}
		// The launcher starts once; after a failure this is tried again on the next call.
		if (!launched) {
			try {
				DemoInfo.setInfo( getAppProperty( "DemoVersion" ), getAppProperty( "DemoText" ), getAppProperty( "DemoURL" ) );
				version = getAppProperty( "MIDlet-Version" );
				Launcher.start( display, game );
				launched = true;
			} catch (Exception e) {

				// force quit with error on failed launch
				quit( true );
			}
		}
	}

	public void pauseApp() {}

	public void destroyApp( boolean unconditional ) {
		GameCanvas.saveSettings( true );
		GameCanvas.saveProfile( GameCanvas.selectedProfile, true );
		Launcher.release();
	}

	/**
	 * Called upon error on launching the Midlet
	 */
	public final void quit( boolean forced ) {
		// Saves settings and the selected profile before release.
		destroyApp( true );
		Launcher.release();
	}

	public void startApp() {
		Launcher.instance.resume();
	}

	public MainMidlet() {
		Launcher.midlet = this;
	}
}
