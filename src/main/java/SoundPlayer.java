import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 声音播放器
 */
class SoundPlayer {

	/**
	 * One shared instance holding at most one Player; play replaces whatever was loaded before.
	 */
	static SoundPlayer instance = null;
 
	static final String[][] MEDIA_TYPES = {
		{ ".mid", "audio/midi" },
		{ ".wav", "audio/x-wav" },
	};
	
	public Player player = null;

// Helper --------------------------------------------------------------------

	public static SoundPlayer getInstance() {

		if(instance == null) {
			
			instance = new SoundPlayer();
		}			

		return instance;
	}

// Public --------------------------------------------------------------------

	public void play(String resourcePath) {

		InputStream is = null;

		// Closing first means only one player exists at a time.
		close();
		
		try {
			
			is = getClass().getResourceAsStream(resourcePath);
			
			// The media type comes from the file extension. A path matching neither leaves player
			// null, and start then throws NullPointerException.
			for(int i = 0; i < MEDIA_TYPES.length; i++) {
				
				if(resourcePath.endsWith(MEDIA_TYPES[i][0])) {
					player = Manager.createPlayer(is, MEDIA_TYPES[i][1]);
		
					if(player != null) {
						// Realize and prefetch happen here, so start only has to begin playback. A
						// loop count of -1 repeats the media indefinitely.
						player.realize();
						player.prefetch();
						player.setLoopCount(-1);
					}
					
					break;
				}
			}
			
		} catch(IOException ioE) {
			
			ioE.printStackTrace();
			
		} catch(MediaException mE) {

			mE.printStackTrace();
			
		} finally {
			
			// The stream is closed on every path, including after IO or media errors, which are
			// only printed.
			try {
				
				if(is != null)
					is.close();
				
			} catch(IOException finE) {

				is = null;
				System.gc();
			}
		}
	}
	
	/**
	 * Starts the player.
	 * 
	 * @throws MediaException
	 *             Thrown if the player cannot be started.
	 * @throws NullPointerException
	 *             If the player object hasn't been initialized.
	 */
	public void start() throws MediaException {
		if (player != null) {
			// A player that is already started is left alone, so repeated calls do not restart it.
			if (player.getState() != Player.STARTED) {
				player.start();
			}
		} else
			throw new NullPointerException();
	}
	
	/**
	 * Stops the player and retains the current media time position.
	 * 
	 * @throws MediaException
	 *             Thrown if the player cannot be stopped.
	 */
	public void stop() throws MediaException {
		// A null or closed player is ignored here instead of raising an error.
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			player.stop();
		}
	}

	/**
	 * Closes the player.
	 */
	public void close() {		
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			player.close();
			// Once the player is cleared, start throws NullPointerException until play loads new
			// media.
			player = null;
			System.gc();
		}
	}
}
