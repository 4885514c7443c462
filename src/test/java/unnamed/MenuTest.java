/*
 * Plays the screens outside the race through MicroEmulator's headless host, each test from a fresh
 * game stepped frame by frame. Screens are told apart by the canvas's state field, cursors by
 * menuIndex and continentIndex, and saved data by reading the game's record stores back as text.
 * The demo tests start from altered JADs and check whether the first frame lands on DEMO_OVER.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.DOWN;
import static unnamed.Handset.FIRE;
import static unnamed.Handset.LEFT;
import static unnamed.Handset.RIGHT;
import static unnamed.Handset.SOFT1;
import static unnamed.Handset.SOFT2;
import static unnamed.Handset.UP;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** The screens outside the race, played through the MIDlet as the host starts it. */
public class MenuTest {
	/**
	 * Values of the canvas's state field; Handset.open waits for 7 + entry past the first two
	 * entries, so entry 2 gives TIMES (9) and entry 6 gives EXIT (13), while entries 0 and 1 both
	 * give RACE_SELECT.
	 */
	static final int	TITLE	= 3, PROFILES = 4, PROFILE = 5, MENU = 6, RACE_SELECT = 14, TIMES = 9, CONTROLS = 10, OPTIONS = 11,
			ABOUT = 12, EXIT = 13, CREDITS = 100, DEMO_OVER = 127;

	/**
	 * Reads the Player array inside the canvas's sound object by reflection; index 0 is the clip
	 * the title plays.
	 */
	static Player clip( Handset handset, int index ) {
		Object sound = handset.get( "sound" );
		return ( (Player[]) Handset.get( sound, sound.getClass(), "players" ) )[index];
	}

	/**
	 * SOFT1 at the sound prompt picks volume level 3 and vibrate on, which the title clip shows as
	 * VolumeControl level 99, where the options test sees level 2 as 66.
	 */
	@Test
	public void soundOnSetsTheHighVolumeAndVibrateTheTitleClipPlaysAtItAndAClipThatEndsIsFreed() throws Exception {
		Handset handset = Handset.start();
		handset.press( SOFT1 );
		assertEquals( 3, handset.number( "volumeLevel" ) );
		assertEquals( 1, handset.number( "vibrateOn" ) );
		assertEquals( "loading", 1, handset.state() );
		handset.until( 2 );
		handset.until( TITLE );
		Player title = clip( handset, 0 );
		assertEquals( 99, ( (VolumeControl) title.getControl( "VolumeControl" ) ).getLevel() );
		assertEquals( "played to its end and freed", Player.REALIZED, title.getState() );
		assertEquals( "not played yet", Player.UNREALIZED, clip( handset, 4 ).getState() );
		Object sound = handset.get( "sound" );
		// Both clips are prefetched so each holds resources; END_OF_MEDIA then names only the
		// title clip, so only that player may drop back to REALIZED.
		sound.getClass().getMethod( "playSound", int.class ).invoke( sound, 1 );
		clip( handset, 1 ).prefetch(); // still playing when the title clip ends
		title.prefetch();
		( (PlayerListener) sound ).playerUpdate( title, PlayerListener.END_OF_MEDIA, null );
		assertEquals( "the clip that ended is freed", Player.REALIZED, title.getState() );
		assertEquals( "the newer clip plays on", Player.PREFETCHED, clip( handset, 1 ).getState() );
	}

	/**
	 * UP and DOWN step the letter under the cursor (P to O, Q to R), RIGHT moves the cursor and
	 * '0' blanks a place; nine RIGHTs from the third place stop at index 7, so the name has eight
	 * places and becomes "OR     A".
	 */
	@Test
	public void profilesCycleAndTheEditedNameIsSavedWithTheProfile() throws Exception {
		Handset handset = Handset.start();
		handset.toProfiles( SOFT2 );
		handset.press( UP );
		assertEquals( "up wraps to the last profile", 2, handset.number( "menuIndex" ) );
		handset.press( DOWN );
		handset.press( DOWN );
		assertEquals( 1, handset.number( "menuIndex" ) );
		handset.press( SOFT1 );
		handset.until( PROFILE );
		assertEquals( 1, handset.number( "selectedProfile" ) );
		handset.press( SOFT2 ); // Edit: "PQR", cursor on P
		handset.press( UP ); // O
		handset.press( RIGHT );
		handset.press( DOWN ); // R
		handset.press( RIGHT );
		handset.press( '0' ); // blank
		for (int i = 0; i < 9; i++) {
			handset.press( RIGHT );
		}
		assertEquals( "the cursor stops at the eighth place", 7, handset.number( "menuIndex" ) );
		handset.press( DOWN ); // A at the end
		handset.press( SOFT1 ); // Update
		assertEquals( "OR     A", ( (Object[]) handset.get( "profileNames" ) )[1].toString() );
		handset.press( SOFT2 ); // Edit again, then Cancel
		handset.press( UP );
		handset.press( SOFT2 );
		assertFalse( (Boolean) handset.get( "editingName" ) );
		handset.press( SOFT1 ); // Ok
		handset.until( MENU );
		// Record 1 of a profile's store is its name and record 2 its level, still "0" here;
		// profile 0 keeps its default "ABC".
		assertEquals( "Cancel drops the edit", "OR     A", Handset.record( "recProfData1", 1 ) );
		assertEquals( "0", Handset.record( "recProfData1", 2 ) );
		assertEquals( "ABC", Handset.record( "recProfData0", 1 ) );
	}

	@Test
	public void theMainMenuWrapsAndOpensEachEntry() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT2 );
		handset.press( UP );
		assertEquals( "up wraps to Exit", 6, handset.number( "menuIndex" ) );
		handset.press( DOWN );
		assertEquals( 0, handset.number( "menuIndex" ) );
		int[] screens = { RACE_SELECT, RACE_SELECT, TIMES, CONTROLS, OPTIONS, ABOUT, EXIT };
		for (int entry = 0; entry < screens.length; entry++) {
			handset.open( entry );
			assertEquals( screens[entry], handset.state() );
			if (entry < 2) {
				assertEquals( "World Tour, then Quick Race", entry + 1, handset.number( "raceMode" ) );
			}
			handset.frames( 20 );
			handset.press( SOFT2 );
			handset.until( MENU );
		}
	}

	/**
	 * LEFT on the first continent stays at 0 and three RIGHTs stop at 2, so this screen does not
	 * wrap. bestTimes is indexed by continent, then event, and an unraced event holds 3599999 and
	 * distance 0.
	 */
	@Test
	public void bestTimesSwitchContinentWithinTheThree() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT2 );
		handset.open( 2 );
		handset.press( LEFT );
		assertEquals( 0, handset.number( "continentIndex" ) );
		for (int i = 0; i < 3; i++) {
			handset.press( RIGHT );
		}
		assertEquals( 2, handset.number( "continentIndex" ) );
		handset.press( LEFT );
		assertEquals( 1, handset.number( "continentIndex" ) );
		int[][] bestTimes = (int[][]) handset.get( "bestTimes" );
		assertEquals( "no time yet shows the longest", 3599999, bestTimes[1][0] );
		assertEquals( "no distance yet", 0, bestTimes[1][3] );
	}

	/**
	 * The key is held across a frame with send, since press would release it before the pixel is
	 * read.
	 */
	@Test
	public void controlsMoveTheArrowOfTheHeldKey() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT2 );
		handset.open( 3 );
		handset.frames( 20 );
		int idle = handset.screenPixel( 43, 140 );
		handset.send( LEFT, true );
		handset.frames( 1 );
		assertNotEquals( "the left arrow moves out while held", idle, handset.screenPixel( 43, 140 ) );
		handset.send( LEFT, false );
		handset.frames( 1 );
		assertEquals( idle, handset.screenPixel( 43, 140 ) );
	}

	/**
	 * SOFT1 steps the highlighted setting: volume goes 3, 0, 1, DOWN moves to vibrate and toggles
	 * it off, and UP returns to volume, which reaches 2 (MED). Race select then plays clip 1 at
	 * 66.
	 */
	@Test
	public void optionsCycleTheVolumeAndToggleVibrate() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT1 );
		handset.open( 4 );
		handset.press( SOFT1 );
		assertEquals( "HI wraps to OFF", 0, handset.number( "volumeLevel" ) );
		handset.press( SOFT1 );
		assertEquals( 1, handset.number( "volumeLevel" ) );
		handset.press( DOWN );
		handset.press( SOFT1 );
		assertEquals( 0, handset.number( "vibrateOn" ) );
		handset.press( UP );
		handset.press( SOFT1 );
		assertEquals( 2, handset.number( "volumeLevel" ) );
		handset.press( SOFT2 );
		handset.until( MENU );
		handset.press( FIRE );
		handset.until( RACE_SELECT );
		assertEquals( "a clip now plays at MED", 66, ( (VolumeControl) clip( handset, 1 ).getControl( "VolumeControl" ) ).getLevel() );
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT2 );
		handset.open( 5 );
		Vector lines = (Vector) handset.get( "messageLines" );
		assertTrue( lines.size() > 1 );
		assertTrue( lines.elementAt( 0 ).toString().endsWith( "v1.0.0 " ) );
	}

	/**
	 * SOFT2 at the exit prompt answers No; exitGame answers Yes, after which gameData records 2
	 * and 3 hold the volume and vibrate that the sound prompt's SOFT1 chose.
	 */
	@Test
	public void exitNoReturnsAndYesSavesAndEndsTheGame() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT1 );
		handset.open( 6 );
		handset.press( SOFT2 );
		handset.until( MENU );
		handset.exitGame();
		assertTrue( Handset.ended() );
		assertEquals( "volume", "3", Handset.record( "gameData", 2 ) );
		assertEquals( "vibrate", "1", Handset.record( "gameData", 3 ) );
	}

	/**
	 * Handset.choose addresses an event as continent level / 5 and event level % 5, so
	 * highestLevel 14 is the last of 15 events. While cheatMessageTimer is above zero, DOWN leaves
	 * menuIndex at 0.
	 */
	@Test
	public void cheatCodesUnlockShowTheBannerAndFreezeInput() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT2 );
		handset.type( "*1379*" );
		assertEquals( 14, handset.number( "highestLevel" ) );
		assertTrue( handset.number( "cheatMessageTimer" ) > 0 );
		handset.press( DOWN );
		assertEquals( "input is frozen while the banner blinks", 0, handset.number( "menuIndex" ) );
		handset.await( "cheatMessageTimer", 0 );
		handset.type( "*3791*" );
		assertEquals( 2, handset.number( "unlockedCars" ) );
		handset.type( "*7913*" );
		assertTrue( (Boolean) handset.get( "cheatAlwaysWin" ) );
		handset.await( "cheatMessageTimer", 0 );
		handset.type( "*1111*" );
		assertEquals( "an unknown code does nothing", 0, handset.number( "cheatMessageTimer" ) );
		assertEquals( MENU, handset.state() );
		handset.type( "*9999*" );
		assertEquals( CREDITS, handset.state() );
		handset.press( FIRE );
		assertEquals( MENU, handset.state() );
	}

	/**
	 * '0' blanks the first place of "ABC" and the update trims the result to "BC". restart
	 * relaunches the MIDlet from the host's launcher, so the values read on the new canvas come
	 * from what the exit saved.
	 */
	@Test
	public void settingsAndProfilesAreReadBackAtTheNextStart() throws Exception {
		Handset handset = Handset.start();
		handset.toProfiles( SOFT1 );
		handset.press( SOFT1 );
		handset.until( PROFILE );
		handset.press( SOFT2 );
		handset.press( '0' );
		handset.press( SOFT1 ); // " BC" trimmed to "BC"
		handset.press( SOFT1 );
		handset.until( MENU );
		handset.open( 4 );
		handset.press( SOFT1 ); // volume OFF
		handset.press( SOFT2 );
		handset.until( MENU );
		handset.exitGame();

		handset = handset.restart();
		assertEquals( "BC", ( (Object[]) handset.get( "profileNames" ) )[0].toString() );
		assertEquals( 0, handset.number( "volumeLevel" ) );
		assertEquals( 1, handset.number( "vibrateOn" ) );
		handset.toProfiles( SOFT2 );
		handset.press( SOFT2 ); // Reset the shown profile
		assertEquals( "ABC", Handset.record( "recProfData0", 1 ) );
	}

	/**
	 * With every event unlocked, DOWN and FIRE open Quick Race, and the shipped JAD sends it to
	 * DEMO_OVER; there SOFT1's key-down alone ends the MIDlet.
	 */
	@Test
	public void theShippedDemoEndsPastTheFirstContinentAndItsExitEndsTheGame() throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( SOFT2 );
		handset.type( "*1379*" );
		handset.await( "cheatMessageTimer", 0 );
		handset.press( DOWN );
		handset.press( FIRE );
		handset.frames( 30 );
		assertEquals( "the furthest race, in Asia, is past the demo", DEMO_OVER, handset.state() );
		handset.send( SOFT1, true );
		handset.frames( 1 );
		assertTrue( Handset.ended() );
	}

	/**
	 * The two JADs differ only in DemoVersion's third field; the first is over by its first frame,
	 * the second starts on state 0.
	 */
	@Test
	public void aTimeLimitedDemoOfNoMinutesIsOverAtOnce() throws Exception {
		Handset handset = Handset.startWithDemo( "2.0.0.0.0" );
		handset.frames( 1 );
		assertEquals( DEMO_OVER, handset.state() );
		handset = Handset.startWithDemo( "2.0.30.0.0" );
		handset.frames( 1 );
		assertEquals( 0, handset.state() );
	}

	/**
	 * Each launch plays to the menu and exits, so the restart counts as a new launch.
	 */
	@Test
	public void aLaunchCountDemoOfTwoPlaysTwoLaunches() throws Exception {
		Handset handset = Handset.startWithDemo( "3.0.0.2.0" );
		for (int launch = 1; launch <= 2; launch++) {
			handset.frames( 1 );
			assertEquals( "launch " + launch + " plays", 0, handset.state() );
			handset.toMenu( SOFT2 );
			handset.exitGame();
			handset = handset.restart();
		}
		handset.frames( 1 );
		assertEquals( "the third launch is over", DEMO_OVER, handset.state() );
	}

	/**
	 * TrialThread keeps Integer.MAX_VALUE unless the server answers HTTP_OK with a number, so a
	 * refusing server and a stopped one both leave playCount past the limit. The second call asks
	 * the same port after the server has stopped.
	 */
	@Test
	public void thePlayCountDemoIsOverWhenTheTrialServerRefusesOrIsNotThere() throws Exception {
		com.sun.net.httpserver.HttpServer server = trial.TrialServer.start( 0 );
		int port = server.getAddress().getPort();
		try {
			assertEquals( DEMO_OVER, playCountDemoState( port ) );
		} finally {
			server.stop( 0 );
		}
		assertEquals( DEMO_OVER, playCountDemoState( port ) );
	}

	/**
	 * The loop waits up to 250 sleeps of 20 ms for TrialThread to store playCount; only then does
	 * a frame let the game act on it.
	 */
	static int playCountDemoState( int port ) throws Exception {
		Handset handset = Handset.startWithDemo( "4.0.0.0.3", "DemoURL: http://127.0.0.1:" + port + "/trial" );
		for (int i = 0; i < 250 && trialThreadAlive(); i++) {
			Thread.sleep( 20 );
		}
		assertFalse( "the trial server was asked", trialThreadAlive() );
		handset.frames( 1 );
		return handset.state();
	}

	static boolean trialThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals( "unnamed.TrialThread" ) && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
