/*
 * Stand-in for the handset's audio device (not the game's code): MicroEmulator's own Manager gives
 * no player for audio/amr. Each player keeps its state and volume level, plays nothing, and tells
 * its listeners endOfMedia as soon as it is started. Runs and tests put it ahead of MicroEmulator
 * on the class path; it never goes into the game jar.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

	public static Player createPlayer( InputStream stream, String type ) throws MediaException {
		if (stream == null) {
			throw new MediaException( "no stream for " + type );
		}
		return new SilentPlayer( type );
	}

	private static final class SilentPlayer implements Player, VolumeControl {
		private final String	type;
		private final Vector	listeners	= new Vector();
		private int				state		= UNREALIZED;
		private int				level		= 100;
		private boolean			muted;

		SilentPlayer( String type ) {
			this.type = type;
		}

		public void realize() {
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public void prefetch() {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public void start() {
			prefetch();
			state = STARTED;
			// Nothing to play: the clip ends at once.
			state = PREFETCHED;
			for (int i = 0; i < listeners.size(); i++) {
				( (PlayerListener) listeners.elementAt( i ) ).playerUpdate( this, PlayerListener.END_OF_MEDIA, new Long( 0 ) );
			}
		}

		public void stop() {
			if (state == STARTED) {
				state = PREFETCHED;
			}
		}

		public void deallocate() {
			if (state == PREFETCHED || state == STARTED) {
				state = REALIZED;
			}
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime( long now ) {
			return 0;
		}

		public long getMediaTime() {
			return 0;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return 0;
		}

		public String getContentType() {
			return type;
		}

		public void setLoopCount( int count ) {}

		public void addPlayerListener( PlayerListener listener ) {
			listeners.addElement( listener );
		}

		public void removePlayerListener( PlayerListener listener ) {
			listeners.removeElement( listener );
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl( String name ) {
			return name.endsWith( "VolumeControl" ) ? this : null;
		}

		public void setMute( boolean mute ) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel( int newLevel ) {
			level = newLevel < 0 ? 0 : newLevel > 100 ? 100 : newLevel;
			return level;
		}

		public int getLevel() {
			return level;
		}
	}
}
