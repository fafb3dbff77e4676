import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sound through MMAPI in MicroEmulator: the players of SoundManager are created, prefetched and started by the
 * emulator's MIDI player (Java Sound). Needs an audio line: on a machine without a sound card, ALSA's null device
 * (ALSA_CONFIG_PATH=src/test/resources/asound-null.conf), else the placeholder tracks never end.
 */
public class SoundTest {
	private Emulator e;
	private Class<?> game, sound;

	@Before
	public void start() throws Exception {
		e = new Emulator("Destructor", 240, 320, null);
		game = e.type("Destructor");
		sound = e.type("SoundManager");
		assertTrue("sound question", Emulator.waitUntil(() -> screen() == 31, Emulator.TIMEOUT));
	}

	@After
	public void close() throws Exception {
		if (e != null)
			e.close();
	}

	private int screen() throws Exception {
		return (Integer) Emulator.get(game, "screenId");
	}

	/** Presses key until screen to is shown (a new screen ignores keys for a few ticks). */
	private void go(int key, int to) throws Exception {
		for (int i = 0; i < 20 && screen() != to; i++) {
			e.key(key);
			Emulator.waitUntil(() -> screen() == to, 500);
		}
		assertEquals(to, screen());
	}

	/** The index of the SoundManager player in state STARTED, or -1. */
	private int started() throws Exception {
		Object[] players = (Object[]) Emulator.get(sound, "players");
		for (int i = 0; i < players.length; i++) {
			Object p = players[i];
			if (p != null && ((Player) p).getState() == Player.STARTED)
				return i;
		}
		return -1;
	}

	private boolean starts(int track, long ms) throws Exception {
		return Emulator.waitUntil(() -> started() == track, ms);
	}

	/** Answers the sound question yes and starts a game up to the level header. */
	private void soundOnToLevelHeader() throws Exception {
		go(Emulator.SOFT_LEFT, 32);
		assertEquals(2, ((byte[]) Emulator.get(game, "saveData"))[2]);
		assertTrue("jingle", starts(0, 3000));
		// the jingle's END_OF_MEDIA chains the menu music: only a real sequencer gets there
		assertTrue("menu music after the jingle (no audio line?)", starts(1, 5000));
		go(Emulator.SOFT_LEFT, 47);
		go(Emulator.SOFT_LEFT, 101);
		assertTrue("game music", Emulator.waitUntil(() -> started() == 2 || started() == 3, 3000));
		go(Emulator.SOFT_LEFT, 102);
	}

	@Test
	public void soundOnPlaysMenuMusicAndGameEffect() throws Exception {
		soundOnToLevelHeader();
		assertTrue("level header effect", starts(4, 3000));
	}

	@Test
	public void soundOffStartsNoPlayer() throws Exception {
		go(Emulator.SOFT_RIGHT, 32);
		assertEquals(0, ((byte[]) Emulator.get(game, "saveData"))[2]);
		go(Emulator.SOFT_LEFT, 47);
		go(Emulator.SOFT_LEFT, 101);
		go(Emulator.SOFT_LEFT, 102);
		go(Emulator.SOFT_LEFT, 103);
		assertTrue("silent", !Emulator.waitUntil(() -> started() >= 0, 1500));
	}

	@Test
	public void gameMusicChainsAtEndOfMediaAndStopsOnPause() throws Exception {
		soundOnToLevelHeader();
		go(Emulator.SOFT_LEFT, 103);
		assertTrue("game music", Emulator.waitUntil(() -> started() == 2 || started() == 3, 3000));
		int first = started();
		assertTrue("next track at END_OF_MEDIA", starts(5 - first, 5000));
		e.key('0');
		assertTrue((Boolean) Emulator.get(game, "paused"));
		assertTrue("silent while paused", !Emulator.waitUntil(() -> started() >= 0, 2000));
		e.key('0');
		assertTrue("music on resume", Emulator.waitUntil(() -> started() == 2 || started() == 3, 3000));
	}
}
