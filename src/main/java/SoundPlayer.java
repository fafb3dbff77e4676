import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the numbered sound tracks through MIDP Players; the instance registered in the constructor
 * receives END_OF_MEDIA events for tracks 0 to 3 and starts the next music track.
 */
public class SoundPlayer implements PlayerListener {

	private static final byte tracks[][] = { 
		// 0: resource index | 1: file index | 2: storePlayer | 3: keepPlayer | 4: type | 5: loops | 6: exists | 7: thread | 8: priority
		{ 0, 0, 0, 1, 6, 0, 0, 0, 11 }, 
		{ 1, 1, 0, 1, 6, 0, 0, 0, 0 },
		{ 2, 2, 0, 1, 6, 0, 0, 0, 0 }, 
		{ 3, 3, 0, 1, 6, 0, 0, 0, 0 }, 
		{ 4, 4, 0, 1, 6, 0, 0, 0, 12 },
		{ 5, 5, 0, 1, 6, 0, 0, 0, 9 }, 
		{ 6, 6, 0, 1, 6, 0, 0, 0, 10 }, 
		{ 7, 7, 0, 1, 6, 0, 0, 0, 11 }, 
		{ 8, 8, 0, 1, 6, 0, 0, 0, 9 }, 
		{ 9, 10, 0, 1, 6, 0, 0, 0, 5 },
		{ 10, 11, 0, 1, 6, 0, 0, 0, 7 }, 
		{ 11, 12, 0, 1, 6, 0, 0, 0, 7 }, 
		{ 12, 13, 0, 1, 6, 0, 0, 0, 0 }, 
		{ 13, 14, 0, 1, 6, 0, 0, 0, 0 }, 
		{ 14, 15, 0, 1, 6, 0, 0, 0, 0 },
		{ 15, 16, 0, 1, 6, 0, 0, 0, 1 }, 
		{ 16, 17, 0, 1, 6, 0, 0, 0, 9 }, 
		{ 17, 18, 0, 1, 6, 0, 0, 0, 8 }, 
		{ 18, 19, 0, 1, 6, 0, 0, 0, 0 }, 
		{ 19, 20, 0, 1, 6, 0, 0, 0, 1 } };

	/* TRACKS EXPLANATION */
	/*
	 * field 0: resource index -- identifies the track
	 * 
	 * field 1: file index -- the sound file is named "s" followed by this index as two digits and the extension (e.g. s05.mid)
	 * 
	 * field 2: storePlayer -- 1 means the track's Player is created and prefetched by scanResources(),
	 * 0 means it is created when the track is played
	 * 
	 * field 3: keepPlayer -- 0 means the Player reference is dropped once the track has been started
	 * 
	 * field 4: type -- 6 = MIDI, 7 = iMelody, 10 = AMR
	 * 
	 * field 5: loops -- how many times the track repeats after playing once (0 = only play the track once, -1 = always loop)
	 * 
	 * field 6: exists -- internal use, filled in by scanResources(): 1 if a sound file was found, -1 otherwise
	 * 
	 * field 7: thread -- if set to 1, play() starts the track through a PlaybackThread
	 * 
	 * field 8: priority -- playing a track stops every track whose priority value is lower or equal
	 */
	
	// players, one per track
	static Object players[];
	public static int current = 0;

	public SoundPlayer(Destructor owner) {
		instance = this;
		SoundPlayer.owner = owner;

		// ----- create players -----
		players = new Object[tracks.length];
		// ----- /create players -----

		// scan resources
		scanResources();

	}

	public static final void scanResources() {
		String types[] = { ".amr", ".mid", ".ott", ".mmf" };
		for (int i = 0; i < tracks.length; ++i) {
			for (int t = 0; t < types.length; ++t) {
				// The first extension that resolves marks the track as present; the else branch
				// sets -1 after each failed extension, so a later match overwrites it with 1.
				InputStream resource = ("".getClass()).getResourceAsStream("/" + (tracks[i][1] < 10 ? "s0" : "s") + tracks[i][1] + types[t]);
				if (resource != null) {
					// file exists
					try {
						resource.close();
					} catch (Exception ex) {
					}
					tracks[i][6] = 1;
					break;
				} else {
					tracks[i][6] = -1;
				}
			}
		}

		// force creation of the stored players
		for (int i = 0; i < tracks.length; ++i) {
			// Only runs if players was already allocated by the constructor; calling this before
			// construction throws on the null array.
			if ((tracks[i][2] == 1) && (players[i] == null)) {
				createPlayer(i);
			}
		}

	}

	public final static void play(int index) {
		// current is set before the range checks, so an index out of range still becomes current,
		// and a negative index throws on the tracks lookup before the < 0 check is reached.
		current = index;
		// skip if file does not exist
		if (tracks[current][6] == -1) {
			return;
		}

		// skip if track < 0
		if (current < 0) {
			return;
		}
		// skip if track > 3
		if (index > 3) {
			// Only tracks 0 to 3 are ever played by this method; higher indices return after
			// current has been updated.
			return;
		}
		// stop all tracks with priority lower or equal to this
		// track
		for (int i = 0; i < players.length; ++i) {
			// Equal priority also stops, so a track stops itself and any other track with the same
			// priority before replaying.
			if (tracks[i][8] <= tracks[current][8]) {
				stopTrack(i);
			}
		}

		// stop any sound playbacks / do not play track while another
		// sound track is still playing
		for (int i = 0; i < players.length; ++i) {
			// A player still in STARTED after the priority stop belongs to a higher-priority
			// track, and this new track is then not played at all.
			if ((players[i] != null) && (((Player) players[i]).getState() == Player.STARTED)) {
				return;
			} else {
				stopTrack(i);
			}

			// close the redundant players
			if (players[i] != null) {
				((Player) players[i]).close();
				// Every earlier player is closed and cleared, so stored players from
				// scanResources() are released here and rebuilt on demand by createPlayer().
				players[i] = null;
			}
		}

		// No track in the table sets the thread field, so the PlaybackThread branch is not reached
		// with the current data.
		if (tracks[current][7] == 1) {
			// create a thread and play the sound
			new PlaybackThread().start();
		} else if (tracks[current][2] == 1) {
			// the player was already loaded when the application started
			startPlayer(current);
		} else {
			// load the player now
			createPlayer(current);
			startPlayer(current);
		}
	}

	public final static void stopTrack(int index) {
		// ignore negative indices
		if (index < 0) {
			return;
		}
		stopPlayer(index);
	}

	public final static void stopAll() {
		// Counts down from tracks.length - 1 to 0.
		for (int i = tracks.length; --i >= 0;) {
			stopPlayer(i);
		}
	}

	private static void stopPlayer(int i) {
		// Only types 6, 7 and 10 have Players; any other type is left untouched.
		switch (tracks[i][4]) {
		case 6: // MIDI
		case 7: // iMelody
		case 10: // AMR
			if (players[i] != null) {
				Player p = (Player) players[i]; 
				try {
					// Failures from stop() are ignored so one broken player cannot stop the rest
					// of a stop loop.
					p.stop();
				} catch (Exception e) {

				}
			}
			break;

		default:
			break;
		}
	}

	private static void createPlayer(int i) {

		// already created
		if (players[i] != null) {
			return;
		}

		String extension = null;
		String type = null;
		InputStream ins = null;
		switch (tracks[i][4]) {
		case 6: // MIDI
			extension = ".mid";
			type = "audio/midi";
			break;
		case 7: // iMelody
			extension = ".iml";
			type = "audio/imelody";
			break;
		case 10: // AMR
			extension = ".amr";
			type = "audio/amr";
			break;

		default:
			break;
		} // end switch

		// extension and type stay null for an unknown type, which leaves the slot empty and makes later
		// starts a no-op.
		if ((players[i] != null) || (extension == null) || (type == null)) {
			return;
		}

		// load sound file
		ins = ("".getClass()).getResourceAsStream("/" + (tracks[i][1] < 10 ? "s0" : "s") + tracks[i][1] + extension);

		try {
			players[i] = Manager.createPlayer(ins, type);

			// prefetch the player and listen to the music tracks
			if (players[i] != null) {
				((Player) players[i]).prefetch();
				// Only the music tracks 0 to 3 get the listener, so only they trigger
				// playerUpdate() at end of media.
				if ((i >= 0) && (i <= 3)) {
					((Player) players[i]).addPlayerListener(instance);
				}
			}
		} catch (Exception ex) {
			try {
				ins.close();
			} catch (Exception e) {
			}
		}
	}

	// set loop count and play a prefetched player
	private static void startPlayer(int i) {

		switch (tracks[i][4]) {
		case 6: // MIDI
		case 7: // iMelody
		case 10: // AMR

			if (players[i] != null) {
				// start this one
				Player p = (Player) players[i];

				// play only if there is no already playing other track (the
				// following check is to prevent 'overloading' of equipment and
				// cpu)
				if ((p.getState() == Player.PREFETCHED) && ((players[playingIndex] == null) || (((Player) players[playingIndex]).getState() != Player.STARTED))) {
					try {
						// set loop count for the track
						if (tracks[i][5] < 0) {
							p.setLoopCount(-1);
						} else {
							// Player counts total plays, so loops 0 becomes 1 and loops 2 becomes
							// 3 plays; a negative value means endless looping.
							p.setLoopCount(tracks[i][5] + 1);
						}
						p.start();
						playingIndex = i;
					} catch (Exception ex) {
					}

					// drop the player if it is not kept
					if (tracks[i][3] == 0) {
						// The reference is cleared only after start(), so the running player keeps
						// playing but can no longer be stopped through players.
						players[i] = null;
					}
				}
			}
			break;

		default:
			break;
		}// switch i
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			try {
				// stop this player
				player.stop();

				// start next track if necessary and play only if music is enabled
				if (Destructor.gameState >= 100) {
					if (!Destructor.limitedMode && Destructor.settings[2] == 1) {
						// find a new index
						int n = 0;
						int track;
						do {
							track = Destructor.randomInt(2, 3);
							n++;
							// Caps the retries at 50 so a random source that keeps returning
							// lastTrack cannot spin forever; after the cap the same track may
							// repeat.
							if (n >= 50) {
								break;
							}
						} while (track == lastTrack);
						lastTrack = track;
						play(track);
					}
				} else if (Destructor.settings[2] == 1) {
					// replay the title track
					play(1);
				}

			} catch (Exception ex) {
			}
		} else if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)) {
			try {
				// Exceptions from these calls are swallowed; the event is only acknowledged.
				player.getMediaTime();
				player.stop();
			} catch (Exception ex) {
				// non-fatal
			}
		}
	}

	// >> BGM MUSIC PLAYLIST
	private static int lastTrack = -1;
	private static SoundPlayer instance;
	private static Destructor owner;
	static private int playingIndex;

	public final static void playRandom() {
		// start the music playing
		int n = 0;
		int track;
		do {
			// Same selection as in playerUpdate(): a track from randomInt(2, 3) that differs from
			// lastTrack when possible.
			track = Destructor.randomInt(2, 3);
			n++;
			if (n >= 50) {
				break;
			}
		} while (track == lastTrack);
		lastTrack = track;
		play(track);
	}

	// ----- Static Accessors -----
	static byte[][] getTracks() {
		return tracks;
	}

	static void startTrack(int i) {
		startPlayer(i);
	}

	static void loadTrack(int i) {
		createPlayer(i);
	}

}
