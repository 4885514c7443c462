/*
 * Loads five AMR clips from the JAR into MIDP media players and plays them by index at a shared
 * volume. loadSounds must run before playSound, which starts a clip only when it is not already
 * playing and applies the stored volume each time, so setVolume affects only later starts. The
 * class listens to its own players and deallocates each one when its clip reaches the end.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    
    /**
     * Paths and MIME types are matched by index, and a sound's index in playSound is its position
     * here.
     */
    private static String[] trackPaths = { "/splash.amr", "/start.amr", "/countdown.amr", "/countgo.amr", "/applause.amr" };
    private static String[] mimeTypes = { "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr" };
    
    private static int soundCount = SoundPlayer.trackPaths.length;
    
    /**
     * One player and one stream per clip, at the same index as trackPaths.
     */
    private Player[] players = new Player[SoundPlayer.soundCount];
    private InputStream[] streams = new InputStream[SoundPlayer.soundCount];
    
    private int currentIndex;
    /**
     * Level passed to VolumeControl.setLevel, whose scale is 0 to 100.
     */
    private int volume = 0;
  
    public final void playerUpdate(final Player player, final String message, final Object eventData) {
        // Compares by reference; this works since players pass the END_OF_MEDIA constant.
        if (message == PlayerListener.END_OF_MEDIA) {
            // Frees the player that sent the event, which need not be the one last started.
            player.deallocate();
        }
    }
    
    /**
     * A clip that fails to load only logs the error; its slot stays null, and playSound on it is
     * caught and logged.
     */
    public final void loadSounds() {
        for (int index = 0; index < SoundPlayer.soundCount; ++index) {
            try {
                this.streams[index] = new Object().getClass().getResourceAsStream(SoundPlayer.trackPaths[index]); // Open a stream to the sound file inside the .JAR
                (this.players[index] = Manager.createPlayer(this.streams[index], SoundPlayer.mimeTypes[index])).addPlayerListener(this);
            }
            catch (Exception ex) {
                System.out.println("SoundPlayer.InitialiseSounds() error = " + ex);
            }
        }
    }
    
    public final void playSound(final int index) {
        try {
            this.currentIndex = index;
            // A clip already playing is not restarted.
            if (this.players[index].getState() != Player.STARTED) {
                // realize and prefetch run on every start, reacquiring what playerUpdate
                // deallocated at the end of the previous play.
                this.players[index].realize();
                this.players[index].prefetch();
                ((VolumeControl)this.players[index].getControl("VolumeControl")).setLevel(this.volume);
                this.players[index].start();
            }
        }
        catch (Exception ex) {
            System.out.println("SoundPlayer.playSound(int i) error = " + ex);
        }
    }
    
    public final void setVolume(final int volume) {
        this.volume = volume;
    }
}
