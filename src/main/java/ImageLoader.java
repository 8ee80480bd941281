import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static loading services: PNG images, the music player and random numbers.
 *
 * Image sets live in folders: image i of set "n" is /n/i.png. Music track t is the MIDI file
 * /sound/t.mid.
 */
public class ImageLoader {

	/** Music is played only while this is set; playTrack still records the track when not. */
	public static boolean musicEnabled;

	/** The track last asked for; saved with the game. */
	public static int currentTrack;

	/** The loop count currentTrack was asked for (-1 forever), used when it is played again. */
	public static int currentLoopCount;

	/** The player of the running track, null when none runs. */
	private static Player player;

	/** Images read by loadImage, by path, until clearCache. */
	private static Hashtable cache = new Hashtable();

	/** The one random number source. */
	private static Random rng = new Random();

	/**
	 * The PNG image at path, read once and then taken from the cache, or null when the file is
	 * missing or cannot be read.
	 */
	public static Image loadImage(String path) {
		Image image = (Image) cache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				cache.put(path, image);
			} catch (IOException ex) {
				return null;
			}
		}
		return image;
	}

	/** Sets images[id] to /folder/id.png for each id (null for a missing file). */
	public static void loadImages(Image[] images, int[] ids, String folder) {
		for (int i = 0; i < ids.length; i++) {
			images[ids[i]] = loadImage("/" + folder + "/" + ids[i] + ".png");
		}
	}

	/** Empties images[id] for each id. */
	public static void unloadImages(Image[] images, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			images[ids[i]] = null;
		}
	}

	/** Drops every cached image, so only the arrays that still hold one keep it. */
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Stops the running track and makes track the current one, to be played loop times (-1
	 * forever). It is started only when musicEnabled is set.
	 */
	public static void playTrack(int track, int loop) {
		stopTrack();
		currentTrack = track;
		currentLoopCount = loop;
		if (!musicEnabled) {
			return;
		}
		try {
			player = Manager.createPlayer(ImageLoader.class.getResourceAsStream("/sound/" + track + ".mid"),
					"audio/midi");
			player.setLoopCount(loop);
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (player != null) {
				player.close();
				player = null;
			}
		}
	}

	/** Stops and frees the running track; currentTrack stays. */
	public static void stopTrack() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			player.close();
			player = null;
		}
	}

	/** A random number from 0 to n - 1. */
	public static int random(int n) {
		return rng.nextInt(n);
	}

	/** A random number from lo to hi, both included. */
	public static int between(int lo, int hi) {
		return lo + rng.nextInt(hi - lo + 1);
	}

	/** The numbers 1 to n in random order. */
	public static int[] permutation(int n) {
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i + 1;
		}
		for (int i = n - 1; i > 0; i--) {
			int j = rng.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		return order;
	}
}
