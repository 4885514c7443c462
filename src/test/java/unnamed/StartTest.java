/*
 * Starts the handset, checks its state stays 0 until SOFT2 is pressed and released, then expects
 * state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsFromItsJadAndTheSoundPromptMovesOnWithASoftKey() throws Exception {
		Handset handset = Handset.startRunning();
		assertEquals( 0, handset.state() );
		Thread.sleep( 300 );
		assertEquals( "the prompt waits for a key", 0, handset.state() );
		Handset.display().keyPressed( Handset.SOFT2 );
		Handset.display().keyReleased( Handset.SOFT2 );
		// Polls at most 100 times, 20 ms apart (about two seconds), for the state to leave 0.
		for (int i = 0; i < 100 && handset.state() == 0; i++) {
			Thread.sleep( 20 );
		}
		assertEquals( "loading", 1, handset.state() );
	}
}
