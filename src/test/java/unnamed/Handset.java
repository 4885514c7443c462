package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged game from a JAD in MicroEmulator's headless host and plays it as a handset
 * would: keys go through the host's display to the canvas, and each frame is one paint. The game's
 * own timer thread is stopped, so frames advance only when a test asks.
 */
final class Handset {
	static final int	UP	= -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	final Canvas		canvas;
	private final Image	screen;

	private Handset( String jad, String... options ) throws Exception {
		String[] args = new String[options.length + 1];
		System.arraycopy( options, 0, args, 0, options.length );
		args[options.length] = jad;
		Headless.main( args );
		screen = Image.createImage( 176, 208 );
		canvas = (Canvas) display().getCurrent();
		if (canvas == null || !canvas.getClass().getName().equals( "unnamed.GameCanvas" )) {
			throw new AssertionError( "the game canvas is not shown: " + canvas );
		}
	}

	/** The game as shipped, with its own timer. */
	static Handset startRunning( String... options ) throws Exception {
		return new Handset( "target/rally.jad", options );
	}

	/** The game as shipped, one frame a call to frames(). */
	static Handset start() throws Exception {
		return startWithDemo( null );
	}

	/** The game from a JAD whose DemoVersion (and DemoURL) differ from the shipped one's. */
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
		Handset handset = new Handset( jad );
		handset.set( "gameThread", null );
		Thread.sleep( 150 );
		return handset;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void frames( int count ) {
		for (int i = 0; i < count; i++) {
			canvas.serviceRepaints();
			invoke( "paint", screen.getGraphics() );
		}
	}

	void press( int key ) {
		display().keyPressed( key );
		frames( 1 );
		display().keyReleased( key );
		frames( 1 );
	}

	void hold( int key, int count ) {
		display().keyPressed( key );
		frames( count );
		display().keyReleased( key );
		frames( 1 );
	}

	void type( String keys ) {
		for (int i = 0; i < keys.length(); i++) {
			press( keys.charAt( i ) );
		}
	}

	/** Steps frames until the game's state is the given one; fails after a bound. */
	void until( int state ) {
		for (int i = 0; i < 5000 && state() != state; i++) {
			frames( 1 );
		}
		if (state() != state) {
			throw new AssertionError( "state " + state() + " where " + state + " was awaited" );
		}
	}

	int state() {
		return ( (Number) get( "state" ) ).intValue();
	}

	int screenPixel( int x, int y ) {
		int[] rgb = new int[1];
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0] & 0xFFFFFF;
	}

	Object get( String name ) {
		return get( canvas, canvas.getClass(), name );
	}

	Object get( String className, String name ) {
		return get( null, load( className ), name );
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

	void set( String name, Object value ) {
		try {
			Field field = canvas.getClass().getDeclaredField( name );
			field.setAccessible( true );
			field.set( canvas, value );
		} catch (Exception e) {
			throw new AssertionError( e );
		}
	}

	Class load( String className ) {
		try {
			return canvas.getClass().getClassLoader().loadClass( className );
		} catch (ClassNotFoundException e) {
			throw new AssertionError( e );
		}
	}

	private void invoke( String name, Object argument ) {
		try {
			canvas.getClass().getMethod( name, javax.microedition.lcdui.Graphics.class ).invoke( canvas, argument );
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError( e.getCause() );
		} catch (Exception e) {
			throw new AssertionError( e );
		}
	}
}
