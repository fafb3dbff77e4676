/*
 * Plays the game's music through MIDP media players, one slot per row of trackTable, with each
 * row's columns choosing its file, format, looping and priority. The constructor sets the listener
 * and allocates the slots, and checkResources then marks which tracks have files and creates the
 * players needed at start. playTrack stops every track of equal or lower priority and starts the
 * chosen one. playerUpdate hears only tracks 0 to 3: at end of media it picks the next track, and
 * on stop it saves the position so startPlayer can resume that same track.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {
	private static SoundManager instance;

	private static Destructor game;

	/**
	 * -1 matches no track, so the first random pick is never redrawn.
	 */
	private static int lastRandom = -1;

	/**
	 * Rows are indexed by track number; checkResources rewrites column 6 at runtime, so only the
	 * array reference is fixed.
	 */
	private static final byte[][] trackTable = new byte[][] {
	{ 0, 0, 1, 1, 6, 0, 0, 0,11 },
	{ 1, 1, 1, 1, 6, 0, 0, 0, 0 },
	{ 2, 2, 1, 1, 6, 0, 0, 0, 0 },
	{ 3, 3, 1, 1, 6, 0, 0, 0, 0 },
	{ 4, 4, 0, 0, 6, 0, 0, 0,12 },
	{ 5, 5, 0, 0, 6, 0, 0, 0, 9 },
	{ 6, 6, 0, 0, 6, 0, 0, 0,10 },
	{ 7, 7, 0, 0, 6, 0, 0, 0,11 },
	{ 8, 8, 0, 0, 6, 0, 0, 0, 9 },
	{ 9,10, 0, 0,10, 0, 0, 0, 5 },
	{10,11, 0, 0,10, 0, 0, 0, 7 },
	{11,12, 0, 0,10, 0, 0, 0, 7 },
	{12,13, 0, 0,10, 0, 0, 0, 0 },
	{13,14, 0, 0,10, 0, 0, 0, 0 },
	{14,15, 0, 0,10, 0, 0, 0, 0 },
	{15,16, 0, 0,10, 0, 0, 0, 1 },
	{16,17, 0, 0,10, 0, 0, 0, 9 },
	{17,18, 0, 0,10, 0, 0, 0, 8 },
	{18,19, 0, 0,10, 0, 0, 0, 0 },
	{19,20, 0, 0,10, 0, 0, 0, 1 },
	};

	/* 0 - table index
	 * 1 - resource file number
	 * 2 - create player at start
	 * 3 - keep player after start (0 drops it)
	 * 4 - player type (6 midi, 7 imelody, 10 amr)
	 * 5 - extra repeats (negative loops endlessly)
	 * 6 - 1 if a resource file exists, -1 if not
	 * 7 - 1 to start the track in a separate thread
	 * 8 - priority: playing a track stops all tracks with the same or lower value
	 */

	public static Object[] players;
	/**
	 * Set by playTrack before its checks and read by PlayTrackThread, so it must hold the track to
	 * start when that thread runs.
	 */
	public static int currentTrack;
	/**
	 * The last track startPlayer started; it begins at 0, so the first start checks row 0's
	 * player.
	 */
	private static int playingTrack;
	public static long savedMediaTime = 0;
	// the track whose position savedMediaTime keeps
	private static int savedTrack = -1;

	/**
	 * instance must be set and players allocated before checkResources, because createPlayer
	 * stores into players and registers instance as listener.
	 */
	public SoundManager(Destructor ref) {
		instance = this;
		game = ref;
		players = new Object[trackTable.length];
		checkResources();
	}

	public static final void checkResources() {
		String[] types = new String[] { ".amr", ".mid", ".ott", ".mmf" };
		String path = null;
		InputStream resource;

		for (int i = 0; i < trackTable.length; i++) {
			for (int j = 0; j < types.length; j++) {
				// Builds a two-digit name: resource 5 with .amr gives /s05.amr, and resource 12
				// gives /s12.amr.
				path = new StringBuffer().append("/").append(
						trackTable[i][1] < 10 ? "s0" : "s").append(
						trackTable[i][1]).append(types[j]).toString();
				resource = "".getClass().getResourceAsStream(path);
				if (resource != null) {
					try {
						resource.close();
					} catch (Exception e) {
					}
					// The first extension found marks the track 1 and ends the search, so -1
					// remains only when no extension matched.
					trackTable[i][6] = 1;
					break;
				} else {
					trackTable[i][6] = -1;
				}
			}

		}
		// Only rows with column 2 set (tracks 0 to 3) get players now; playTrack creates the rest
		// on demand.
		for (int i = 0; i < trackTable.length; i++) {
			if (trackTable[i][2] == 1 && players[i] == null) {
				createPlayer(i);
			}
		}
	}

	public static final void playTrack(int index) {
		currentTrack = index;
		// A track with no resource file is skipped.
		if (trackTable[currentTrack][6] == -1) {
			return;
		}
		if (currentTrack < 0) {
			return;
		}
		// Only tracks 0 to 3 are ever played from here.
		if (index > 3) {
			return;
		}

		// Example: track 1 has priority 0, so it stops tracks 1, 2, 3, 12, 13, 14 and 18; track 0
		// (priority 11) stops every track except 4. The chosen track is always stopped too.
		for (int i = 0; i < players.length; i++) {
			if (trackTable[i][8] <= trackTable[currentTrack][8]) {
				stopTrack(i);
			}
		}
		// Players created at start only need starting; others are created first, and startPlayer
		// drops them again when column 3 is 0.
		if (trackTable[currentTrack][7] == 1) {
			new PlayTrackThread().start();
		} else if (trackTable[currentTrack][2] == 1) {
			startPlayer(currentTrack);
		} else {
			createPlayer(currentTrack);
			startPlayer(currentTrack);
		}
	}

	public static final void stopTrack(int index) {
		if (index < 0) {
			return;
		}
		stopPlayer(index);
	}

	public static final void stopAll() {
		int k = trackTable.length;
		while (--k >= 0) {
			stopPlayer(k);
		}
	}

	private static void stopPlayer(int index) {
		// Only MIDI, iMelody and AMR rows hold a Player. Stopping a started one raises STOPPED,
		// which playerUpdate uses to record its position.
		switch (trackTable[index][4]) {
		case 6:
		case 7:
		case 10:
			if (players[index] != null) {
				Player player = (Player) players[index];
				try {
					player.stop();
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
	}

	private static void createPlayer(int index) {
		// An existing player is reused, so repeated calls create at most one per track.
		if (players[index] != null) {
			return;
		}
		String extension = null;
		String contentType = null;
		InputStream resourceStream;

		// find filetype
		switch (trackTable[index][4]) {
		case 6:
			extension = ".mid";
			contentType = "audio/midi";
			break;
		case 7:
			extension = ".iml";
			contentType = "audio/imelody";
			break;
		case 10:
			extension = ".amr";
			contentType = "audio/amr";
			break;
		default:
			break;
		}
		// trying to create player
		while (players[index] == null) {
			if (extension == null) {
				break;
			}
			if (contentType == null) {
				break;
			}
			resourceStream = "".getClass()
					.getResourceAsStream(
							new StringBuffer().append("/").append(
									trackTable[index][1] < 10 ? "s0" : "s")
									.append(trackTable[index][1]).append(
											extension).toString());
			try {
				players[index] = Manager.createPlayer(resourceStream,
						contentType);
				if (players[index] != null) {
					((Player) players[index]).prefetch();
					// Only tracks 0 to 3 report events, so only they drive playerUpdate's position
					// saving and next-track choice.
					if (index >= 0 && index <= 3) {
						((Player) players[index])
								.addPlayerListener(instance);
					}
				}
			} catch (Exception ex) {
				// On failure the slot stays null, so startPlayer later does nothing for this
				// track.
				try {
					resourceStream.close();
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	private static void startPlayer(int index) {
		switch (trackTable[index][4]) {
		case 6:
		case 7:
		case 10:
			if (players[index] != null) {
				Player player = (Player) players[index];
				// prefetched, and no other track is currently started
				if (player.getState() == Player.PREFETCHED
						&& (players[playingTrack] == null
								|| ((Player) players[playingTrack])
										.getState() != Player.STARTED)) {
					try {
						// set loop count
						if (trackTable[index][5] < 0) {
							player.setLoopCount(-1);
						} else {
							player.setLoopCount(trackTable[index][5] + 1);
						}

						// set volume
						VolumeControl control = (VolumeControl) player
								.getControl("VolumeControl");
						// MIDI tracks play at half volume and other formats at full level.
						if ("audio/midi".equals(player.getContentType())) {
							control.setLevel(50);
						} else {
							control.setLevel(100);
						}

						try {
							// Tracks 0 to 17 resume at the position saved for them, which is used up
							// once; others start from 0.
							if(index>=0&&index<=17){
								// Comparing with savedTrack stops a track from resuming at another
								// track's position; the saved time is cleared either way.
								player.setMediaTime(index == savedTrack ? savedMediaTime : 0);
								savedMediaTime = 0;
							}else{
								player.setMediaTime(0);
							}
						} catch (Exception ex) {
						}
						// start the player
						player.start();
						// This is recorded only when start() did not throw.
						playingTrack = index;
					} catch (Exception e) {
					}
					// autoClose condition
					if (trackTable[index][3] == 0) {
						players[index] = null;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called for the players registered in createPlayer, which are tracks 0 to 3.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {

		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			try {
				player.stop();
				// A finished track must restart from the beginning, not from a stale saved
				// position.
				savedMediaTime =0;
				
				// Once progress reaches 100, an unpaused game with setting 2 on continues with
				// randomRange(2, 3), redrawn up to 50 times while it equals the last pick; before
				// that, setting 2 alone replays track 1.
				if (Destructor.progress >= 100) {
					int i = 0;
					if (Destructor.paused == false && Destructor.settings[2] == 1) {
						int track;
						do{
							track = Destructor.randomRange(2, 3);
						}while(++i < 50 && track == lastRandom);
						lastRandom = track;
						SoundManager.playTrack(track);
					}
				} else {
					if (Destructor.settings[2] == 1) {
						SoundManager.playTrack(1);
					}
				}
			} catch (Exception e) {
			}
			return;
		}
		if (event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.ERROR)) {
			try {
				// Saving the position lets the next start of the same track resume there.
				savedMediaTime = player.getMediaTime();
				savedTrack = -1;
				// savedTrack stays -1 for a player not in the array, so no track resumes from this
				// time.
				for (int i = 0; i < players.length; i++) {
					if (players[i] == player) {
						savedTrack = i;
					}
				}
				player.stop();
			} catch (Exception e) {
			}
			return;
		}
	}

	/**
	 * Uses the same selection as at end of media, but without checking progress, pause or
	 * settings.
	 */
	public static final void playRandomTrack() {
		int i = 0;
		int track;
		do{
			track = Destructor.randomRange(2, 3);
		}while(++i < 50 && track == lastRandom);
		lastRandom = track;
		SoundManager.playTrack(track);
	}

	/**
	 * Returns the live array rather than a copy, so callers see column 6 as checkResources set it.
	 */
	public static byte[][] getTrackTable() {
		return trackTable;
	}

	/**
	 * startTrack and preloadTrack let PlayTrackThread reach the private start and create steps.
	 */
	public static void startTrack(int i) {
		startPlayer(i);
	}
	public static void preloadTrack(int i) {
		createPlayer(i);
	}
}
