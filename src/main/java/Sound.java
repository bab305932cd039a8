import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A MIDI clip read from a resource. Every failure of the device's player is ignored, so a phone
 * without sound still runs the game silently.
 */
public class Sound implements PlayerListener {
	public boolean playing;

	private final String path;

	private Player player;

	private boolean loop;

	public Sound(String path) {
		this.path = path;
	}

	/** Realizes and prefetches the player; called on every track change, so safe to repeat. */
	public void prepare() {
		try {
			if (player == null) {
				InputStream in = getClass().getResourceAsStream(path);
				player = Manager.createPlayer(in, "audio/midi");
				player.addPlayerListener(this);
			}
			player.realize();
			player.prefetch();
		} catch (Exception ex) {
			// A failed setup leaves player null, so the next play calls prepare again.
			player = null;
		}
	}

	public void play(boolean loop) {
		if (player == null) {
			prepare();
		}
		try {
			this.loop = loop;
			// If player is still null this throws and is caught as not playing; -1 loops
			// endlessly.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			playing = true;
		} catch (Exception ex) {
			playing = false;
		}
	}

	public void stop() {
		playing = false;
		if (player == null) {
			return;
		}
		try {
			player.stop();
			// Rewinds, so the next start plays from the top.
			player.setMediaTime(0);
		} catch (Exception ex) {
		}
	}

	public void playerUpdate(Player p, String event, Object data) {
		// A looping clip goes on past its end, so only a one-shot clip clears playing.
		if (PlayerListener.END_OF_MEDIA.equals(event) && !loop) {
			playing = false;
		}
	}
}
