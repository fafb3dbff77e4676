/*
 * Drives the game in an emulator with key presses and with fields read, written and methods called
 * by name on the Destructor and GameCanvas classes. The tests cover the new-game path, winning,
 * losing, game over with unlock, hidden-screen rows, record clamping, level building, tile damage
 * and pickups. Each test builds a fresh emulator through newGame, which sets e, d and gc, and
 * close releases it afterwards. Screens are built asynchronously, so helpers poll conditions with
 * timeouts instead of trusting one key press. pauseKey brackets every direct field change so that
 * the world stands still while it is edited.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Issue 5: new game, vehicle choice, a level to its end, next level, unlocks, cheat codes; the rules beneath. */
public class PlayTest {
	/**
	 * Null until newGame runs, so close has to check it.
	 */
	private Emulator e;
	/**
	 * The game's classes as loaded inside the emulator, used as targets of the reflective get, set
	 * and call.
	 */
	private Class<?> d, gc;

	@After
	public void close() throws Exception {
		if (e != null)
			e.close();
	}

	private Object get(String name) throws Exception {
		return Emulator.get(d, name);
	}

	private int num(String name) throws Exception {
		// Unboxes, so it works only for fields holding an Integer.
		return (Integer) get(name);
	}

	private void set(String name, Object value) throws Exception {
		Emulator.set(d, name, value);
	}

	private String text(int id) throws Exception {
		return (String) Emulator.call(d, "getString", id);
	}

	/** Waits for screen id with its loader done (keys are ignored while it runs; the id stands a moment before it starts). */
	private boolean screenIs(final int id) throws Exception {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return num("screenId") == id && !(Boolean) get("loaderBusy")
					&& !(Boolean) get("transitionPending"); }
		}, 10000);
	}

	/** Presses key until the screen is id (a key pressed while a screen is being built is dropped). */
	private void keyTo(int key, final int id) throws Exception {
		// Up to ten presses, each followed by a wait of up to a second, stopping once the id
		// shows. The final check uses screenIs, so the loader must also have finished.
		for (int i = 0; i < 10 && num("screenId") != id; i++) {
			e.key(key);
			Emulator.waitUntil(new Emulator.Condition() {
				public boolean holds() throws Exception { return num("screenId") == id; }
			}, 1000);
		}
		assertTrue("screen " + id + ", not " + num("screenId"), screenIs(id));
	}

	/** Main menu, New game, the mode's row: the vehicle choice. */
	private void newGame(int mode) throws Exception {
		e = new Emulator("Destructor", 240, 320, null);
		d = e.type("Destructor");
		gc = e.type("GameCanvas");
		// Screen 31 comes first; the left soft key leads to 32, then fire to 47, where the mode's
		// row is chosen.
		assertTrue(screenIs(31));
		keyTo(Emulator.SOFT_LEFT, 32);
		keyTo(Emulator.FIRE, 47);
		// Mode 1 is one row below the row selected by default.
		if (mode == 1)
			e.key(Emulator.DOWN);
		keyTo(Emulator.FIRE, 101);
	}

	/** From the vehicle choice through the intro (and the flyover and countdown) to play. */
	private void play() throws Exception {
		keyTo(Emulator.FIRE, 102);
		// Mode 0 goes through screen 103 before the countdown at 104, while other modes go
		// straight to 104.
		keyTo(Emulator.FIRE, num("gameMode") == 0 ? 103 : 104);
		assertTrue(screenIs(105));
	}

	/** Key 0 on a game screen pauses and resumes the world. */
	private void pauseKey() throws Exception {
		e.key('0');
		// The sleep gives the game loop time to act on the toggle before the test reads or writes
		// fields.
		e.flush();
		Emulator.sleep(200);
	}

	private int field(int f) throws Exception {
		// levelParams holds 41 ints per level group; for example, group 1 field 0 sits at index
		// 41.
		return ((int[]) get("levelParams"))[num("levelGroup") * 41 + f];
	}

	private int[][][] tiles() throws Exception {
		return (int[][][]) get("tileMap");
	}

	/** Right soft key on play (pause menu 50), then '*' ten times opens the hidden screen 64; select row. */
	private void hiddenRow(int row) throws Exception {
		keyTo(Emulator.SOFT_RIGHT, 50);
		for (int i = 0; i < 9; i++)
			e.key('*');
		// Nine presses must still leave the pause menu, so this proves the tenth press is the one
		// that opens 64.
		assertEquals(50, num("screenId"));
		e.key('*');
		assertTrue(screenIs(64));
		for (int i = 0; i < row; i++)
			e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
	}

	private void waitTally() throws Exception {
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			// The tally is finished once phaseTicks is back at 0 in tallyPhase 2.
			public boolean holds() throws Exception { return num("phaseTicks") == 0 && num("tallyPhase") == 2; }
		}, 10000));
	}

	private String labels() throws Exception {
		return joined("menuLabels");
	}

	/** Wrapped lines joined again. */
	private String joined(String name) throws Exception {
		String[] l = (String[]) get(name);
		StringBuilder s = new StringBuilder();
		// A null array joins to an empty string.
		for (int i = 0; l != null && i < l.length; i++)
			s.append(i > 0 ? " " : "").append(l[i]);
		return s.toString();
	}

	private boolean labelsAmong(int first, int last) throws Exception {
		// Holds the ids first through last inclusive; for example, 142..147 gives 6 texts.
		String[] texts = new String[last - first + 1];
		for (int id = first; id <= last; id++)
			texts[id - first] = text(id);
		// a result screen's id is set before it is built
		return Emulator.waitUntil(() -> Arrays.asList(texts).contains(labels()), 2000);
	}

	@Test
	public void newGameChoosesVehicleAndDrives() throws Exception {
		newGame(0);
		// Unit 1 is selected by default and DOWN moves to unit 0, whose FIRE leaves the screen at
		// 101 while it is locked.
		assertEquals(1, num("selectedUnit"));
		e.key(Emulator.DOWN);
		assertEquals(0, num("selectedUnit"));
		e.key(Emulator.FIRE);
		Emulator.sleep(300);
		assertEquals("vehicle 0 is locked", 101, num("screenId"));
		e.key(Emulator.UP);
		keyTo(Emulator.FIRE, 102);
		assertEquals(text(103) + " 1 - " + text(188), get("headerText"));
		assertEquals(text(7), joined("dialogLines"));
		// rooms holds 14 ints per building, for field(1) buildings.
		assertEquals(field(1) * 14, ((int[]) get("rooms")).length);
		keyTo(Emulator.FIRE, 103);
		// the flyover shows the target, then the countdown runs to play
		assertEquals(((int[]) get("rooms"))[10], ((int[]) get("levelPositions"))[0]);
		assertTrue(screenIs(104));
		assertTrue(screenIs(105));
		int x = num("centerX"), y = num("centerY"), time = num("elapsedTime");
		e.press(Emulator.LEFT);
		Emulator.sleep(600);
		e.release(Emulator.LEFT);
		e.press(Emulator.UP);
		Emulator.sleep(600);
		e.release(Emulator.UP);
		pauseKey();
		assertTrue("it moved", num("centerX") < x || num("centerY") < y);
		assertTrue("the clock runs", num("elapsedTime") > time);
		// The camera centres the vehicle in the 320-pixel height, clamped to 0..mapHeight-320; for
		// example, centerY 100 gives -60, so the camera sits at 0.
		int camera = num("centerY") - 160, maxCamera = num("mapHeight") - 320;
		assertEquals("the screen follows", camera < 0 ? 0 : camera > maxCamera ? maxCamera : camera, num("worldCameraY"));
	}

	@Test
	public void winningLevelTalliesBonusAndGoesOn() throws Exception {
		newGame(0);
		play();
		pauseKey();
		// configParams holds 44 ints per unit; the test uses unit 1's field 2 as its full health
		// and sets health to 75 percent of it.
		int max = ((int[]) get("configParams"))[1 * 44 + 2];
		set("health", max * 3 / 4);
		// the targets' tiles gone (rubble too): the game finds every target destroyed
		int[] rooms = (int[]) get("rooms");
		int[][][] t = tiles();
		// The first field(19) rooms are the targets. For each of their cells, the low two bits are
		// cleared on layers 1 to 4 and bits 12 to 18 are cleared on layer 0.
		for (int r = 0; r < field(19); r++)
			for (int y = rooms[r * 14 + 1]; y < rooms[r * 14 + 1] + rooms[r * 14 + 3]; y++)
				for (int x = rooms[r * 14]; x < rooms[r * 14] + rooms[r * 14 + 2]; x++) {
					for (int z = 1; z < 5; z++)
						t[z][y][x] &= ~3;
					t[0][y][x] &= ~0x7f000;
				}
		pauseKey();
		assertTrue(screenIs(110));
		// levelResult is 2 for a win, 1 when time runs out and 0 when health runs out.
		assertEquals(2, num("levelResult"));
		assertTrue(labels(), labelsAmong(142, 147));
		// Health at 75 percent gives 20 × 75 = 1500.
		assertEquals("20 a percent of health", 20 * 75, num("healthBonus"));
		assertEquals("2 a tick of time left", 2 * (field(0) - num("elapsedTime")), num("timeBonus"));
		int score = num("score");
		assertEquals(score, num("baseScore"));
		keyTo(Emulator.FIRE, 106);
		waitTally();
		assertEquals(score, num("tallyAmount"));
		keyTo(Emulator.FIRE, 102);
		assertEquals(1, num("levelGroup"));
		assertEquals("health carried over", max * 3 / 4, num("health"));
		// A won level keeps all three lives.
		assertEquals(3, num("lives"));
	}

	@Test
	public void losingLevelCostsLifeAndReplays() throws Exception {
		newGame(0);
		play();
		// time runs out
		set("elapsedTime", field(0) - 5);
		assertTrue(screenIs(110));
		assertEquals(1, num("levelResult"));
		// The lost level takes one of the three lives.
		assertEquals(2, num("lives"));
		assertTrue(labels(), labelsAmong(160, 165));
		keyTo(Emulator.FIRE, 106);
		waitTally();
		keyTo(Emulator.FIRE, 102);
		assertEquals("the same level again", 0, num("levelGroup"));
		keyTo(Emulator.FIRE, 103);
		assertTrue(screenIs(105));
		// health runs out
		pauseKey();
		set("health", 3);
		Emulator.call(gc, "damagePlayer", 5);
		// Five damage on 3 health leaves 0, not -2.
		assertEquals(0, num("health"));
		pauseKey();
		assertTrue(screenIs(110));
		assertEquals(0, num("levelResult"));
		assertEquals(1, num("lives"));
		assertTrue(labels(), labelsAmong(115, 120));
	}

	@Test
	public void gameOverWithHighScoreUnlocksVehicle() throws Exception {
		newGame(0);
		play();
		hiddenRow(0);
		assertTrue(screenIs(105));
		// Row 0 of the hidden screen sets the score to 500000.
		assertEquals(500000, num("score"));
		set("lives", 0);
		set("elapsedTime", field(0));
		assertTrue(screenIs(110));
		assertEquals(-1, num("lives"));
		assertTrue(labels(), labelsAmong(127, 132));
		keyTo(Emulator.FIRE, 106);
		waitTally();
		keyTo(Emulator.FIRE, 107);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return labels().equals(text(191)); }
		}, 2000));
		keyTo(Emulator.FIRE, 32);
		byte[] record = (byte[]) Emulator.call(d, "readRecord", 2);
		assertEquals(1, record[0]);
		// Bytes 3 to 6 of record 2 hold the best score, high byte first; the & 255 masks stop
		// negative bytes from sign-extending.
		assertEquals("best score", 500000, (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255);
		keyTo(Emulator.FIRE, 47);
		keyTo(Emulator.FIRE, 101);
		// With unit 0 unlocked (record[0] is 1), DOWN from the default unit 1 now leads on to the
		// level header.
		e.key(Emulator.DOWN);
		keyTo(Emulator.FIRE, 102);
		assertEquals(0, num("selectedUnit"));
		// A game started with unit 0 begins with that unit's field 2 as its health.
		assertEquals(((int[]) get("configParams"))[2], num("health"));
	}

	@Test
	public void hiddenScreenCodeStopsTheClock() throws Exception {
		newGame(0);
		play();
		hiddenRow(3);
		assertTrue(screenIs(105));
		// Row 3 sets clockPaused, so elapsedTime stays the same over half a second.
		assertTrue((Boolean) get("clockPaused"));
		int time = num("elapsedTime");
		Emulator.sleep(500);
		assertEquals(time, num("elapsedTime"));
	}

	@Test
	public void clampRecordsKeepsFieldsInRange() throws Exception {
		newGame(0);
		// the shipped levels are in range: clamping at start changed nothing
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d"));
		int[] shipped = new int[in.readInt()];
		for (int i = 0; i < shipped.length; i++)
			shipped[i] = in.readInt();
		assertArrayEquals(shipped, (int[]) get("levelParams"));
		int[] r = new int[41];
		Arrays.fill(r, 500);
		r[2] = 20; // width 15 caps field 5 at 12
		r[4] = 1;
		r[8] = 0;
		r[9] = 7;
		set("levelParams", r.clone());
		Emulator.call(d, "clampRecords");
		int[] c = (int[]) get("levelParams");
		int[] expected = { 500, 48, 15, 15, 2, 12, 13, 0, 1, 0, 100, 15, 15, 5, 5, 20, 19, 100, 100, 48, 20, 19, 100, 500,
				500, 500, 100, 100, 99, 500, 100, 500, 100, 100, 500, 500, 500, 500, 500, 500, 500 };
		// Values above a field's range drop to its cap, and fields with no rule keep 500.
		assertArrayEquals(expected, c);
		Arrays.fill(r, -5);
		set("levelParams", r);
		Emulator.call(d, "clampRecords");
		// With every field at -5, fields 0, 39 and 40 stay untouched while the rest rise to their
		// minimum.
		expected = new int[] { -5, 1, 3, 2, 2, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1,
				0, 1, 1, 0, 0, 0, 0, 0, -5, -5 };
		assertArrayEquals(expected, r);
	}

	@Test
	public void levelHasRecordsBuildingsAndTargets() throws Exception {
		newGame(0);
		int[] p = (int[]) get("levelParams");
		// The edits land in the live array before FIRE builds the level: 7 buildings, of which the
		// first 3 are targets.
		p[1] = 7;
		p[19] = 3;
		keyTo(Emulator.FIRE, 102);
		int[] rooms = (int[]) get("rooms");
		assertEquals(7, rooms.length / 14);
		// 8 cells (7 buildings and the start) need a 3 x 3 grid
		assertEquals(3 * p[2] + 4 * p[13], num("mapCols"));
		assertEquals(3 * p[3] + 4 * p[14], num("mapRows"));
		int[][][] t = tiles();
		for (int r = 0; r < 7; r++) {
			assertEquals("the first 3 are targets", r < 3 ? 1 : 0, rooms[r * 14 + 12]);
			// A building's width lies between p[2] - p[5] and p[2].
			assertTrue(rooms[r * 14 + 2] <= p[2] && rooms[r * 14 + 2] >= p[2] - p[5]);
			for (int y = rooms[r * 14 + 1]; y < rooms[r * 14 + 1] + rooms[r * 14 + 3]; y++)
				for (int x = rooms[r * 14]; x < rooms[r * 14] + rooms[r * 14 + 2]; x++)
					for (int z = 1; z < rooms[r * 14 + 4]; z++) {
						// In a storey tile, bits 0 to 1 are the state (1 means standing), bits 2
						// to 8 the hit points and bits 24 to 29 the building index. Layers 1 up to
						// rooms[r*14+4]-1 are the storeys.
						assertEquals(1, t[z][y][x] & 3);
						assertEquals(r, t[z][y][x] >>> 24 & 63);
						assertEquals(rooms[r * 14 + 5], t[z][y][x] >>> 2 & 127);
					}
		}
	}

	@Test
	public void damagedTileBreaksAndBuildingCollapses() throws Exception {
		newGame(0);
		play();
		pauseKey();
		int[] rooms = (int[]) get("rooms");
		int x = rooms[0], y = rooms[1], hp = rooms[5], score = num("score");
		int[][][] t = tiles();
		// The third argument is the damage, so hit points drop by 1 and then by the remaining hp -
		// 1.
		Emulator.call(gc, "damageTile", x, y, 1, 1);
		assertEquals(hp - 1, t[1][y][x] >>> 2 & 127);
		assertEquals(1, t[1][y][x] & 3);
		Emulator.call(gc, "damageTile", x, y, hp - 1, 1);
		assertEquals("broken", 0, t[1][y][x] & 3);
		// Bit 19 marks a tile that is coming down.
		assertEquals("collapsing", 1, t[1][y][x] >>> 19 & 1);
		// The expected gain is 25 or 100 points depending on whether rooms[6] is positive.
		assertEquals("a target tile scores", score + (rooms[6] > 0 ? 25 : 100), num("score"));
		assertEquals(1, rooms[8]);
		// no storey survives its fall: the storeys above come down one by one
		((int[]) get("levelParams"))[10] = 100;
		pauseKey();
		final int cx = x, cy = y;
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception {
				int[][][] t = tiles();
				return (t[1][cy][cx] & 3) == 0 && (t[2][cy][cx] & 3) == 0 && (t[1][cy][cx] >>> 19 & 1) == 0;
			}
		}, 5000));
	}

	@Test
	public void pickupsTakeEffect() throws Exception {
		newGame(0);
		play();
		int max = ((int[]) get("configParams"))[1 * 44 + 2];
		// Each pair holds a pickup type and the id of the text it shows.
		int[][] cases = { { 11, 124 }, { 12, 123 }, { 13, 122 }, { 14, 125 }, { 15, 126 }, { 16, 121 } };
		for (int[] k : cases) {
			pauseKey();
			set("boostTimer", 0);
			set("smashTimer", 0);
			set("shieldTimer", 0);
			set("health", 50);
			set("elapsedTime", 700);
			int score = num("score");
			set("pickups", new int[] { 0, num("minExcludeX"), num("minExcludeY"), k[0] });
			pauseKey();
			assertTrue(Emulator.waitUntil(new Emulator.Condition() {
				public boolean holds() throws Exception { return ((int[]) get("pickups"))[0] == 1; }
			}, 2000));
			pauseKey();
			assertEquals(text(k[1]), labels());
			// Only type 11 refills health to the unit's full amount; the others leave it at 50.
			assertEquals(k[0] == 11 ? max : 50, num("health"));
			if (k[0] == 12)
				assertTrue(num("boostTimer") > 190);
			if (k[0] == 13)
				assertTrue(num("smashTimer") > 390);
			if (k[0] == 15)
				assertTrue(num("shieldTimer") > 390);
			// Type 14 cuts elapsed time from 700 to below 250, while the others leave the clock at
			// 700 or above.
			assertTrue(k[0] == 14 ? num("elapsedTime") < 250 : num("elapsedTime") >= 700);
			// Type 16 adds 2000 points.
			assertEquals(score + (k[0] == 16 ? 2000 : 0), num("score"));
			pauseKey();
		}
	}
}
