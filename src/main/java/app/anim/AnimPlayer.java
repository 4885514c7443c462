/*
 * Plays one sequence at a time from the shared tables of an AnimData and keeps all playback state
 * in a ten-slot int array. startSequence must run before advance, updateMotion or render, because
 * it fills the slots they read. On each tick, advance counts toward the current frame's delay,
 * then steps or loops. updateMotion applies the frame's offset once, when the frame is freshly
 * shown, and render draws the frame's sub-images at the stored position.
 */
package app.anim;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimPlayer {
	private short[]	pairs;
	private short[]	ranges;
	private short[]	frameData;
	private Image[]	images;
	private short[]	index;
	/**
	 * Slots: 0 sequence, 1 frame within it, 2 frame count, 3 ticks shown, 4 delay, 5 x, 6 y, 7 and
	 * 8 the frame's range in frameData, 9 finished flag.
	 */
	private int[]	state	= new int[10];
	private short[]	meta;

	public AnimPlayer() {}

	public AnimPlayer( AnimData animdata ) {
		index = animdata.index;
		pairs = animdata.pairs;
		ranges = animdata.ranges;
		frameData = animdata.frameData;
		meta = animdata.meta;
		images = animdata.images;
	}

	public final void setPosition( int x, int y ) {
		state[5] = x;
		setY( y );
	}

	public final void startSequence( int seq ) {
		state[0] = seq;
		short f = pairs[seq << 1];
		// Bounds are inclusive, so a sequence from frame 3 to 5 has 5 - 3 + 1 = 3 frames.
		int frameCount = pairs[( seq << 1 ) + 1] - f + 1;
		state[2] = frameCount;
		setFinished( false );
		showFrame( 0 );
	}

	public final void showFrame( int frame ) {

		// A negative frame, such as a loop frame of -1 passed to advance, marks the sequence
		// finished and keeps the last frame on screen.
		if (frame < 0) {
			setFinished( true );

			return;
		}

		state[1] = frame;
		state[3] = 0;
		// Frame numbers are relative to the sequence, so the sequence's first global frame is
		// added before the range lookup.
		int s = pairs[state[0] << 1];
		short start = ranges[( s + frame ) << 1];
		short end = ranges[( ( s + frame ) << 1 ) + 1];
		state[7] = start;
		state[8] = end;
		// Offset 2 of the frame header holds the delay in ticks.
		state[4] = frameData[state[7] + 2];
	}

	public final void advance( int loopframe ) {
		try {
			++state[3];

			// With a delay of 3, the frame stays for ticks 1 and 2 and changes on tick 3; a delay
			// of 0 or 1 changes the frame every tick.
			if (state[3] < state[4]) {
				return;
			}

			int next = state[1] + 1;

			if (next >= state[2]) {
				next = loopframe;
			}

			showFrame( next );
		} catch (Exception e0) {
			System.out.println( "ANU: ERROR IN UPDATE" + e0 );
		}
	}

	public final void updateMotion( boolean gravity, boolean collision ) {
		// The tick counter is zero only right after showFrame, so each frame's offset is added
		// once rather than on every tick.
		if (state[3] != 0) {
			return;
		}

		short dx = frameData[state[7]];
		short dy = frameData[state[7] + 1];
		state[5] = state[5] + dx;
		setY( state[6] + dy );
	}

	public final void render( Graphics g, int panelX, int panelY, boolean noAtlas ) {
		// Skips the seven header shorts to reach the first sub-image record.
		int frame = state[7] + 7;
		// when set, every tile has its own image instead of a region of the atlas
		boolean tileImages = meta[1] == 1;

		try {
			// state[8] is the last short of the last record, so the loop ends after reading that
			// record; a frame with no sub-images draws nothing.
			while (frame < state[8]) {

				// SETUP FRAME
				short imgIndex = frameData[frame++];
				short flip = frameData[frame++];
				int regionX = index[imgIndex << 2];
				int regionY = index[( imgIndex << 2 ) + 1];
				int regionW = index[( imgIndex << 2 ) + 2];
				int regionH = index[( imgIndex << 2 ) + 3];

				// RENDER
				int x = state[5] + frameData[frame++];
				int y = state[6] + frameData[frame++];

				// Per-tile images are drawn whole from their origin; in atlas mode, the tile's
				// region of images[0] is cut out and the clip is narrowed to where it is drawn.
				if (tileImages) {
					regionX = 0;
					regionY = 0;
				} else {
					g.setClip( x, y, regionW, regionH );
					imgIndex = 0;
				}

				if (flip == 1) {
					g.drawRegion( images[imgIndex], regionX, regionY, regionW, regionH, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT );
				} else {
					g.drawRegion( images[imgIndex], regionX, regionY, regionW, regionH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
				}
			}
		} catch (Exception e0) {
			System.out.println( "ANU: ERROR IN RENDERING" + e0 );
		}
	}

	private void setY( int y ) {
		state[6] = y;
	}

	private void setFinished( boolean flag ) {
		state[9] = flag ? 1 : 0;
	}

	public final boolean isFinished() {
		return state[9] == 1;
	}

	public final int getSequence() {
		return state[0];
	}
}
