/*
 * Drives races through the shipped MIDlet: each test opens race select on a new game, picks an
 * event and car with Handset.choose, then steers with Handset.drive or holds keys frame by frame.
 * Results come from the canvas's fields, from each racer's car fields, from pixels of the painted
 * frame and from the record stores after exit. Locked events are opened with the *1379* cheat and
 * sure wins with *7913*, both typed on the menu before choosing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.DOWN;
import static unnamed.Handset.FIRE;
import static unnamed.Handset.LEFT;
import static unnamed.Handset.RIGHT;
import static unnamed.Handset.SOFT1;
import static unnamed.Handset.SOFT2;
import static unnamed.Handset.UP;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Race select to results, with the shipped race data, played through the MIDlet. */
public class RaceTest {
	/**
	 * The canvas's state values from the menu through loading, racing and results.
	 */
	static final int	MENU	= 6, RACE_SELECT = 14, CAR_SELECT = 15, LOADING = 16, RACE = 17, RESULTS = 18, CONGRATS = 19,
			DEMO_OVER = 127;
	/**
	 * 24-bit RGB colours as screenPixel returns them: the lock icon, a filled star and the
	 * final-lap sign.
	 */
	static final int	LOCK	= 0x969696, YELLOW = 0xF0DC28, ORANGE = 0xF08C14;

	/** The menu of a new game, with race select open at World Tour (0) or Quick Race (1). */
	static Handset raceSelect( int entry, int soundKey ) throws Exception {
		Handset handset = Handset.start();
		handset.toMenu( soundKey );
		handset.open( entry );
		return handset;
	}

	/**
	 * The countdown is over once messageTimer reaches 0; in the countdown test it stands at 60 one
	 * frame before the first beep.
	 */
	static void countdown( Handset handset ) {
		handset.await( "messageTimer", 0 );
	}

	/**
	 * A new game has only event 0 open: the lock shows on the second event row but not the first,
	 * and FIRE on Europe's first event or on the 3 Lap Dash leaves race select in place. UP from
	 * the first event wraps to the fifth.
	 */
	@Test
	public void raceSelectBrowsesContinentsAndEventsAndLockedEventsCannotBeChosen() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.frames( 20 );
		assertEquals( "a locked event shows the lock", LOCK, handset.screenPixel( 22, 125 ) );
		assertNotEquals( LOCK, handset.screenPixel( 22, 105 ) );
		for (int i = 0; i < 3; i++) {
			handset.press( RIGHT );
		}
		assertEquals( 2, handset.number( "continentIndex" ) );
		handset.press( LEFT );
		assertEquals( 1, handset.number( "continentIndex" ) );
		handset.press( UP );
		assertEquals( "up wraps to The Finale", 4, handset.number( "menuIndex" ) );
		handset.press( DOWN );
		handset.press( FIRE );
		handset.frames( 20 );
		assertEquals( "Europe is locked", RACE_SELECT, handset.state() );
		handset.press( LEFT );
		handset.press( DOWN );
		handset.press( FIRE );
		handset.frames( 20 );
		assertEquals( "the 3 Lap Dash is locked", RACE_SELECT, handset.state() );
		handset.press( SOFT2 );
		handset.until( MENU );
	}

	/**
	 * Stars lie along y 135: the first car's acceleration reaches x 120 but not 135, the third
	 * car's reaches 165. RIGHT stops at car 2, which is locked, so two LEFTs return to car 0,
	 * which is then chosen through the loading screen.
	 */
	@Test
	public void carSelectBrowsesTheCarsWithTheirStatsAndLockedCarsCannotBeChosen() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.press( FIRE );
		handset.until( CAR_SELECT );
		handset.await( "carCardSize", 15 );
		assertEquals( "two stars of acceleration", YELLOW, handset.screenPixel( 120, 135 ) );
		assertNotEquals( YELLOW, handset.screenPixel( 135, 135 ) );
		handset.press( RIGHT );
		handset.await( "carCardSize", 15 );
		handset.press( RIGHT );
		handset.await( "carCardSize", 15 );
		assertEquals( 2, handset.number( "menuIndex" ) );
		assertEquals( "five stars of acceleration", YELLOW, handset.screenPixel( 165, 135 ) );
		handset.press( RIGHT );
		handset.await( "carCardSize", 15 );
		assertEquals( "the last car", 2, handset.number( "menuIndex" ) );
		handset.press( FIRE );
		handset.frames( 20 );
		assertEquals( "a locked car", CAR_SELECT, handset.state() );
		handset.press( LEFT );
		handset.await( "carCardSize", 15 );
		handset.press( LEFT );
		handset.await( "carCardSize", 15 );
		handset.press( SOFT2 );
		handset.until( RACE_SELECT );
		handset.press( FIRE );
		handset.until( CAR_SELECT );
		handset.press( FIRE );
		handset.until( LOADING );
		handset.frames( 3 );
		assertEquals( "the loading bar grows", 0xFFFFFF, handset.screenPixel( 88, 198 ) );
		handset.until( RACE );
		assertEquals( 0, handset.number( "selectedCarSlot" ) );
	}

	/**
	 * Level 0 has no computer cars, and a lap within qualifyTime, 37800, wins. The win stores the
	 * lap in bestTimes[0][0], goes through CONGRATS to the next event and saves highestLevel 1 as
	 * record 2 of profile 0, with record 5 beginning with the lap time and a '*'.
	 */
	@Test
	public void aTimeTrialLapWithinTheQualifyTimeWinsIsRecordedAndWorldTourUnlocksTheNextEvent() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.choose( 0, 0 );
		assertNull( "no computer cars", ( (Object[]) handset.get( "racers" ) )[1] );
		countdown( handset );
		handset.drive( 100 );
		assertTrue( "the race clock runs", handset.number( "raceTimer" ) > 3000 );
		handset.drive( 2000 );
		handset.until( RESULTS );
		int time = handset.car( 0, "score" );
		assertEquals( 37800, handset.number( "qualifyTime" ) );
		assertTrue( "lap time " + time, time > 0 && time <= 37800 );
		assertTrue( (Boolean) handset.get( "raceWon" ) );
		assertEquals( "New Record!", handset.get( "recordMessage" ) );
		assertEquals( time, ( (int[][]) handset.get( "bestTimes" ) )[0][0] );
		handset.frames( 20 );
		handset.press( SOFT1 ); // Next
		handset.until( CONGRATS );
		assertEquals( 1, handset.number( "highestLevel" ) );
		handset.press( FIRE );
		handset.until( RACE_SELECT );
		assertEquals( "race select opens on the next event", 1, handset.number( "menuIndex" ) );
		handset.press( SOFT2 );
		handset.until( MENU );
		handset.exitGame();
		assertEquals( "the unlocked level is saved with the profile", "1", Handset.record( "recProfData0", 2 ) );
		assertTrue( Handset.record( "recProfData0", 5 ).startsWith( time + "*" ) );
	}

	/**
	 * Driving one frame at a time lets the loop sample every frame: whether the player ever ran
	 * below first, the highest lapFlashTimer, and whether the third lap's flash painted orange at
	 * (88, 55).
	 */
	@Test
	public void inTheThreeLapDashTheComputerCarsLapThePlacesChangeAndThePlayerWinsByComingFirst() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.cheat( "1379" );
		handset.choose( 1, 0 );
		countdown( handset );
		boolean overtaken = false, finalLapShown = false;
		int lapFlash = 0;
		while (handset.state() == RACE && handset.number( "raceFinished" ) == 0) {
			handset.drive( 1 );
			overtaken |= handset.car( 0, "place" ) > 1;
			lapFlash = Math.max( lapFlash, handset.number( "lapFlashTimer" ) );
			finalLapShown |= handset.car( 0, "laps" ) == 3 && handset.number( "lapFlashTimer" ) > 0 && handset.screenPixel( 88, 55 ) == ORANGE;
		}
		assertTrue( "a computer car was ahead for a while", overtaken );
		assertTrue( "the lap flash", lapFlash > 0 );
		assertTrue( "the final-lap sign", finalLapShown );
		for (int racer = 1; racer < 4; racer++) {
			assertTrue( "computer car " + racer + " laps", handset.car( racer, "laps" ) >= 3 );
		}
		handset.until( RESULTS );
		assertEquals( 1, handset.car( 0, "place" ) );
		assertTrue( (Boolean) handset.get( "raceWon" ) );
	}

	/**
	 * Holding LEFT for 60 frames pins the car on a wall while the others get away, so the player
	 * finishes behind; the place read before the results must stay in them. Try again reloads
	 * level 2, and SOFT1 in the race quits to the menu.
	 */
	@Test
	public void aPlayerWhoFinishesBehindLosesKeepsThePlaceAndGoesBackToTheMenu() throws Exception {
		Handset handset = raceSelect( 1, SOFT2 );
		handset.cheat( "1379" );
		handset.choose( 2, 0 );
		countdown( handset );
		handset.hold( LEFT, 60 ); // against the wall while the others get away
		handset.drive( 60 );
		int speed = handset.car( 0, "speed" );
		handset.press( DOWN );
		handset.frames( 1 );
		assertTrue( "down brakes with the others away", handset.car( 0, "speed" ) < speed );
		handset.drive( 3000 );
		int place = handset.car( 0, "place" );
		handset.until( RESULTS );
		assertTrue( "place " + place, place > 1 );
		assertEquals( "the place at the finish stays", place, handset.car( 0, "place" ) );
		assertFalse( (Boolean) handset.get( "raceWon" ) );
		handset.frames( 20 );
		handset.press( SOFT2 ); // Try again
		handset.until( LOADING );
		handset.until( RACE );
		assertEquals( 2, handset.number( "selectedLevel" ) );
		countdown( handset );
		handset.press( SOFT1 ); // quit
		handset.until( MENU );
	}

	/**
	 * The device proxy counts vibrate calls and forwards every other call to the host's device.
	 * Beep clip 2 is UNREALIZED at messageTimer 60 and REALIZED one frame later, played and freed;
	 * GO is clip 3. Between the two SOFT2 presses raceTimer stands still.
	 */
	@Test
	public void theCountdownBeepsThenKeysDrivePauseHoldsWallsVibrateAndQuitLeaves() throws Exception {
		final int[] vibrations = { 0 };
		Handset handset = raceSelect( 0, SOFT1 );
		final Device host = DeviceFactory.getDevice();
		DeviceFactory.setDevice( (Device) Proxy.newProxyInstance( Device.class.getClassLoader(), new Class[] { Device.class }, new InvocationHandler() {
			public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
				if (method.getName().equals( "vibrate" )) {
					vibrations[0]++;
				}
				// The host's device is set up already.
				return method.getName().equals( "init" ) ? null : method.invoke( host, args );
			}
		} ) );
		handset.choose( 0, 0 );
		handset.await( "messageTimer", 60 );
		assertEquals( Player.UNREALIZED, MenuTest.clip( handset, 2 ).getState() );
		handset.frames( 1 );
		assertEquals( "the first beep", Player.REALIZED, MenuTest.clip( handset, 2 ).getState() );
		countdown( handset );
		assertEquals( "GO", Player.REALIZED, MenuTest.clip( handset, 3 ).getState() );
		handset.hold( UP, 10 );
		int speed = handset.car( 0, "speed" );
		assertTrue( speed > 0 );
		handset.press( DOWN );
		handset.frames( 1 );
		assertTrue( "down brakes", handset.car( 0, "speed" ) < speed );
		handset.press( SOFT2 );
		int timer = handset.number( "raceTimer" );
		handset.frames( 10 );
		assertEquals( "paused", timer, handset.number( "raceTimer" ) );
		handset.press( SOFT2 );
		handset.hold( LEFT, 8 ); // to the wall above
		assertEquals( "turned up", 0, handset.car( 0, "direction" ) );
		handset.frames( 40 );
		assertTrue( "a wall bump vibrates", vibrations[0] > 0 );
		handset.press( SOFT1 );
		handset.until( MENU );
	}

	/**
	 * RIGHT held 16 frames leaves the car facing against the track, and the warning timer passes
	 * 20 within 25 frames.
	 */
	@Test
	public void turningRoundShowsTheWrongWayWarning() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.choose( 0, 0 );
		countdown( handset );
		handset.hold( RIGHT, 16 ); // heading 12, against the track
		handset.frames( 25 );
		assertTrue( handset.number( "wrongWayTimer" ) > 20 );
	}

	/**
	 * Level 3 starts with turboLevel 20, drawn as the white bar at (155, 190), and a 540 jump
	 * beats qualifyDistance 400 and goes to bestTimes[0][3]. On the retry the turned car hits the
	 * start wall until turboLevel reaches 0 and the race ends with distance 0.
	 */
	@Test
	public void jumpTheRampJumpsQualifiesAndATopSpeedWornToNothingLoses() throws Exception {
		Handset handset = raceSelect( 1, SOFT2 );
		handset.cheat( "1379" );
		handset.choose( 3, 0 );
		countdown( handset );
		assertEquals( "the Top Speed bar", 20, handset.car( 0, "turboLevel" ) );
		assertEquals( 0xFFFFFF, handset.screenPixel( 155, 190 ) );
		handset.drive( 2000 );
		handset.until( RESULTS );
		assertEquals( 540, handset.number( "driveDistance" ) );
		assertEquals( 400, handset.number( "qualifyDistance" ) );
		assertTrue( (Boolean) handset.get( "raceWon" ) );
		assertEquals( 540, ( (int[][]) handset.get( "bestTimes" ) )[0][3] );
		handset.frames( 20 );
		handset.press( SOFT2 ); // Try again
		handset.until( RACE );
		countdown( handset );
		handset.hold( LEFT, 16 ); // turned round, into the wall at the start, again and again
		int bumped = 20;
		for (int i = 0; i < 5000 && handset.state() == RACE; i++) {
			handset.frames( 1 );
			bumped = Math.min( bumped, handset.car( 0, "turboLevel" ) );
		}
		assertEquals( "the results come", RESULTS, handset.state() );
		assertEquals( 0, bumped );
		assertEquals( "the last jump does not count", 0, handset.number( "driveDistance" ) );
		assertFalse( (Boolean) handset.get( "raceWon" ) );
		handset.frames( 20 );
		handset.press( SOFT1 ); // Menu
		handset.until( MENU );
	}

	/**
	 * After a Quick Race win, Next returns to RACE_SELECT rather than CONGRATS, and the following
	 * level 0 race must have no computer cars left from the 3 Lap Dash.
	 */
	@Test
	public void aQuickRaceWinGoesBackToRaceSelectAndTheNextTimeTrialHasNoComputerCars() throws Exception {
		Handset handset = raceSelect( 1, SOFT2 );
		handset.cheat( "1379" );
		handset.cheat( "7913" );
		handset.choose( 1, 0 );
		countdown( handset );
		handset.drive( 3000 );
		handset.until( RESULTS );
		handset.frames( 20 );
		handset.press( SOFT1 ); // Next
		handset.until( RACE_SELECT );
		handset.choose( 0, 0 );
		assertNull( "no computer cars are left over", ( (Object[]) handset.get( "racers" ) )[1] );
		countdown( handset );
		handset.drive( 3000 );
		assertEquals( RESULTS, handset.state() );
		assertEquals( "nothing slowed the lap", 0, handset.number( "wrongWayTimer" ) );
	}

	/**
	 * drive runs while the state is RACE, so the countdown passes inside it. Next after the fifth
	 * race's win goes to DEMO_OVER, where SOFT1's key-down ends the MIDlet.
	 */
	@Test
	public void winningTheFifthWorldTourRaceEndsTheShippedDemo() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.cheat( "1379" );
		handset.cheat( "7913" );
		handset.choose( 4, 0 );
		handset.drive( 3000 );
		handset.until( RESULTS );
		assertTrue( (Boolean) handset.get( "raceWon" ) );
		handset.frames( 20 );
		handset.press( SOFT1 );
		handset.until( DEMO_OVER );
		handset.send( SOFT1, true );
		handset.frames( 1 );
		assertTrue( Handset.ended() );
	}

	/**
	 * Two frames of LEFT, then two of RIGHT, bring the car to the top edge of the first cell and
	 * along it; over eight frames its speed must fall to between 1 and 5, and it still reaches
	 * checkpoint 1.
	 */
	@Test
	public void drivingAlongTheEdgeOfAStraightSlowsTheCarWithoutStoppingIt() throws Exception {
		Handset handset = raceSelect( 0, SOFT2 );
		handset.choose( 0, 0 );
		countdown( handset );
		handset.frames( 10 );
		handset.hold( LEFT, 2 ); // up and right, toward the top edge
		handset.frames( 15 );
		handset.hold( RIGHT, 2 ); // along it
		assertTrue( "at the edge of the first cell", 104 - handset.number( "mapOffsetY" ) - 11 <= 128 && handset.car( 0, "checkpoint" ) == 0 );
		int slowest = 99;
		for (int i = 0; i < 8; i++) {
			handset.frames( 1 );
			slowest = Math.min( slowest, handset.car( 0, "speed" ) );
		}
		assertTrue( "slowed to " + slowest, slowest > 0 && slowest <= 5 );
		handset.frames( 10 );
		assertEquals( "it drives on into the next cell", 1, handset.car( 0, "checkpoint" ) );
	}
}
