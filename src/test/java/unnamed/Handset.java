package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the packaged game from a JAD in MicroEmulator's headless host and plays it as a handset
 * would: keys go through the host's display to the canvas, and each frame is one paint. The game's
 * own timer thread is stopped, so frames advance only when a test asks.
 */
final class Handset {
	static final int	UP	= -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/** How near the next track cell the autopilot starts turning toward its heading, in pixels. */
	private static final int	LOOKAHEAD	= 16;
	final Canvas		canvas;
	private final Image	screen;

	private Handset( Canvas canvas ) {
		this.canvas = canvas;
		screen = Image.createImage( 176, 208 );
	}

	/** The game as shipped, with its own timer. */
	static Handset startRunning() throws Exception {
		Headless.main( new String[] { "target/rally.jad" } );
		return new Handset( awaitGame() );
	}

	/** The game as shipped, one frame a call to frames(). */
	static Handset start() throws Exception {
		return startWithDemo( null );
	}

	/** The game from a JAD whose DemoVersion (and other lines) differ from the shipped one's. */
	static Handset startWithDemo( String demoVersion, String... extraLines ) throws Exception {
		String jad = "target/rally.jad";
		if (demoVersion != null) {
			File file = File.createTempFile( "rally", ".jad", new File( "target" ) );
			file.deleteOnExit();
			FileWriter out = new FileWriter( file );
			out.write( "MIDlet-1: Rally, , unnamed.MainMidlet\nMIDlet-Name: Rally\nMIDlet-Vendor: Rally\nMIDlet-Version: 1.0.0\n"
					+ "MIDlet-Jar-URL: " + new File( "target/rally-1.0.0.jar" ).toURI() + "\nDemoVersion: " + demoVersion + "\n" );
			for (String line : extraLines) {
				out.write( line + "\n" );
			}
			out.close();
			jad = file.getPath();
		}
		Headless.main( new String[] { jad } );
		return stepped( awaitGame() );
	}

	/** After the game has ended, starts it again from the host's launcher, as a player would. */
	Handset restart() throws Exception {
		for (int i = 0; i < 250 && !( ended() && display().getCurrent() instanceof List ); i++) {
			Thread.sleep( 20 );
		}
		DisplayAccess launcher = display();
		launcher.commandAction( (Command) get( null, Launcher.class, "CMD_LAUNCH" ), launcher.getCurrent() );
		return stepped( awaitGame() );
	}

	/** True once the MIDlet has ended and the host's launcher is back. */
	static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	private static Handset stepped( Canvas canvas ) throws InterruptedException {
		try {
			Field thread = canvas.getClass().getDeclaredField( "gameThread" );
			thread.setAccessible( true );
			thread.set( canvas, null );
		} catch (ReflectiveOperationException e) {
			throw new AssertionError( e );
		}
		Thread.sleep( 150 );
		return new Handset( canvas );
	}

	/** The game's canvas once the host shows it. */
	static Canvas awaitGame() throws InterruptedException {
		Object shown = null;
		for (int i = 0; i < 250; i++, Thread.sleep( 20 )) {
			shown = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
			if (shown != null && shown.getClass().getName().equals( "unnamed.GameCanvas" )) {
				return (Canvas) shown;
			}
		}
		throw new AssertionError( "the game canvas is not shown: " + shown );
	}

	/** One record of the game's record store, as text. */
	static String record( String store, int id ) throws Exception {
		RecordStore records = RecordStore.openRecordStore( store, false );
		try {
			return new String( records.getRecord( id ) );
		} finally {
			records.closeRecordStore();
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void frames( int count ) {
		for (int i = 0; i < count; i++) {
			display().paint( screen.getGraphics() );
		}
	}

	void press( int key ) {
		hold( key, 1 );
	}

	void hold( int key, int count ) {
		send( key, true );
		frames( count );
		send( key, false );
		frames( 1 );
	}

	/** Posts a key event to the host and waits until the canvas has taken it. */
	void send( int key, boolean down ) {
		String mask = down ? "keyDownMask" : "keyUpMask";
		if (down) {
			display().keyPressed( key );
		} else {
			display().keyReleased( key );
		}
		for (int i = 0; i < 500 && ( (Number) get( mask ) ).intValue() == 0; i++) {
			Thread.yield();
			try {
				Thread.sleep( 1 );
			} catch (InterruptedException e) {
				throw new AssertionError( e );
			}
		}
	}

	void type( String keys ) {
		for (int i = 0; i < keys.length(); i++) {
			press( keys.charAt( i ) );
		}
	}

	/**
	 * Races for up to the given frames or until the race screen is left: the player's car is
	 * turned toward the heading of the track cell it is in, as a player would steer.
	 */
	void drive( int count ) {
		int held = 0;
		for (int i = 0; i < count && state() == 17; i++) {
			int[][] cells = (int[][]) get( "trackCells" );
			int[] next = cells[car( 0, "nextCheckpoint" )];
			int x = car( 0, "posX" ) - number( "mapOffsetX" );
			int y = car( 0, "posY" ) - number( "mapOffsetY" );
			boolean near = x > next[1] - LOOKAHEAD && x < next[1] + next[3] + LOOKAHEAD && y > next[2] - LOOKAHEAD && y < next[2] + next[4] + LOOKAHEAD;
			int target = ( near ? next : cells[car( 0, "checkpoint" )] )[0] & 0xFF;
			int turn = ( target - car( 0, "direction" ) + 16 ) % 16;
			int key = turn == 0 ? 0 : turn <= 8 ? RIGHT : LEFT;
			if (key != held) {
				if (held != 0) {
					send( held, false );
					frames( 1 );
				}
				if (key != 0) {
					send( key, true );
				}
				held = key;
			}
			frames( 1 );
		}
		if (held != 0) {
			send( held, false );
			frames( 1 );
		}
	}

	/** From the sound prompt through the title to the profiles. */
	void toProfiles( int soundKey ) {
		press( soundKey );
		until( 3 );
		press( FIRE );
		until( 4 );
	}

	/** From the sound prompt through the title and the first profile to the main menu. */
	void toMenu( int soundKey ) {
		toProfiles( soundKey );
		press( SOFT1 );
		until( 5 );
		press( SOFT1 );
		until( 6 );
	}

	/** Opens a main menu entry (0 World Tour .. 6 Exit) and waits for its screen. */
	void open( int entry ) {
		while (number( "menuIndex" ) != entry) {
			press( DOWN );
		}
		press( FIRE );
		until( entry < 2 ? 14 : 7 + entry );
	}

	/** Exit, Yes: the game saves and ends. */
	void exitGame() {
		open( 6 );
		send( SOFT1, true );
		frames( 1 );
	}

	/** Types a cheat code and waits until its banner has gone. */
	void cheat( String code ) {
		type( "*" + code + "*" );
		await( "cheatMessageTimer", 0 );
	}

	/** From race select through car select to the race. */
	void choose( int level, int car ) {
		while (number( "continentIndex" ) != level / 5) {
			press( number( "continentIndex" ) < level / 5 ? RIGHT : LEFT );
		}
		while (number( "menuIndex" ) != level % 5) {
			press( DOWN );
		}
		press( FIRE );
		until( 15 );
		while (number( "menuIndex" ) != car) {
			await( "carCardSize", 15 );
			press( RIGHT );
			await( "carCardMode", 0 );
		}
		press( FIRE );
		until( 17 );
	}

	/** Steps frames until the canvas field holds the value; fails after a bound. */
	void await( String name, int value ) {
		for (int i = 0; i < 5000 && number( name ) != value; i++) {
			frames( 1 );
		}
		if (number( name ) != value) {
			throw new AssertionError( name + " " + number( name ) + " where " + value + " was awaited" );
		}
	}

	int number( String name ) {
		return ( (Number) get( name ) ).intValue();
	}

	/** A field of a car in the race: 0 the player, 1 to 3 the computer cars. */
	int car( int racer, String name ) {
		Object car = ( (Object[]) get( "racers" ) )[racer];
		return ( (Number) get( car, car.getClass(), name ) ).intValue();
	}

	/** Steps frames until the game's state is the given one; fails after a bound. */
	void until( int state ) {
		await( "state", state );
	}

	int state() {
		return number( "state" );
	}

	int screenPixel( int x, int y ) {
		int[] rgb = new int[1];
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0] & 0xFFFFFF;
	}

	Object get( String name ) {
		return get( canvas, canvas.getClass(), name );
	}

	static Object get( Object owner, Class type, String name ) {
		try {
			Field field = type.getDeclaredField( name );
			field.setAccessible( true );
			return field.get( owner );
		} catch (Exception e) {
			throw new AssertionError( e );
		}
	}

}
