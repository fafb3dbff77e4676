import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

/** Issue 6: pause (right soft key, 0 key, phone interruption), the pause menu, quit saving, continue and restart. */
public class PauseTest {
	private static final int BAND = 0x2A120B, KEY_NUM0 = 48; // the pause overlay's band colour; the 0 key
	private Emulator e;
	private Class<?> d;

	@After
	public void close() throws Exception {
		if (e != null) {
			e.close();
			assertTrue(e.errors.toString(), e.errors.isEmpty());
		}
	}

	private void start() throws Exception {
		e = e == null ? new Emulator("Destructor", 240, 320, "src/main/jad/Destructor.jad") : e.restart();
		d = e.type("Destructor");
		assertTrue(screenIs(31));
		key(Emulator.SOFT_LEFT);
		assertTrue(screenIs(32));
	}

	private Object get(String name) throws Exception {
		return Emulator.get(d, name);
	}

	private int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** Waits for screen id with its loader done (keys are ignored while it runs). */
	private boolean screenIs(final int id) throws Exception {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return num("screenId") == id && !(Boolean) get("loaderBusy")
					&& !(Boolean) get("transitionPending"); }
		}, 10000);
	}

	/** A key as the user presses it; waits until the game took it (menus take it on their next tick). */
	private void key(int k) throws Exception {
		e.key(k);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return num("pendingKey") == 888; }
		}, 2000));
	}

	/** Moves the highlight of the current list to row n. */
	private void row(int n) throws Exception {
		for (int i = 0; i < 10 && num("selectedIndex") != n; i++)
			key(num("selectedIndex") > n ? Emulator.UP : Emulator.DOWN);
		assertEquals(n, num("selectedIndex"));
	}

	/** Main menu: New game, then mode 0 (Campaign) or 1 (Challenge); the next screen is 48 or 101. */
	private void newGame(int mode) throws Exception {
		row(0);
		key(Emulator.FIRE);
		assertTrue(screenIs(47));
		row(mode);
		key(Emulator.FIRE);
	}

	/** From 102 (level text) through the map preview and countdown to play (105). */
	private void play() throws Exception {
		assertTrue(screenIs(102));
		key(Emulator.FIRE);
		if (num("gameMode") == 0) {
			assertTrue(screenIs(103));
			key(Emulator.FIRE);
		}
		assertTrue(screenIs(105));
	}

	private boolean overlay(final boolean shown) throws Exception {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return ((e.screen().getRGB(5, 160) & 0xFFFFFF) == BAND) == shown; }
		}, 2000);
	}

	private byte[] record(int id) throws Exception {
		return (byte[]) Emulator.call(d, "readRecord", id);
	}

	private static byte[] save(int... values) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (int v : values)
			out.writeInt(v);
		return b.toByteArray();
	}

	private static int[] ints(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int[] v = new int[data.length / 4];
		for (int i = 0; i < v.length; i++)
			v[i] = in.readInt();
		return v;
	}

	/** Quit through the pause menu: row 5 (Quit to menu), then OK on the question (51). */
	private void quit() throws Exception {
		key(Emulator.SOFT_RIGHT);
		assertTrue(screenIs(50));
		row(5);
		key(Emulator.FIRE);
		assertTrue(screenIs(51));
		key(Emulator.SOFT_LEFT);
		assertTrue(screenIs(32));
	}

	@Test
	public void rightSoftKeyPausesResumeKeepsTheScreenAndZeroKeyTogglesTheOverlay() throws Exception {
		start();
		newGame(0);
		assertTrue(screenIs(101));
		key(Emulator.FIRE);
		assertTrue(screenIs(102));
		key(Emulator.FIRE);
		assertTrue(screenIs(103));
		Object preview = get("levelPositions");
		key(Emulator.SOFT_RIGHT);
		assertTrue(screenIs(50));
		assertEquals(103, num("previousScreen"));
		key(Emulator.SOFT_RIGHT); // Back = resume (29)
		assertTrue(screenIs(103));
		assertSame("103's setup ran again", preview, get("levelPositions"));
		assertFalse((Boolean) get("suppressEnter"));
		key(Emulator.FIRE);
		assertTrue(screenIs(105));
		key(KEY_NUM0);
		assertTrue((Boolean) get("paused"));
		assertTrue(overlay(true));
		int clock = num("elapsedTime");
		Emulator.sleep(300);
		assertEquals(clock, num("elapsedTime"));
		key(KEY_NUM0);
		assertFalse((Boolean) get("paused"));
		assertTrue(overlay(false));
	}

	@Test
	public void phoneInterruptionPausesTheGameAndItComesBackPaused() throws Exception {
		start();
		newGame(0);
		assertTrue(screenIs(101));
		key(Emulator.FIRE);
		play();
		Object canvas = get("canvas");
		Emulator.call(e.midlet(), "pauseApp");
		Emulator.call(canvas, "hideNotify");
		assertTrue((Boolean) get("paused"));
		Emulator.call(e.midlet(), "startApp");
		Emulator.call(canvas, "showNotify");
		e.flush();
		assertTrue((Boolean) get("paused"));
		assertEquals(105, num("screenId"));
		assertTrue(overlay(true));
		key(KEY_NUM0);
		assertFalse((Boolean) get("paused"));
	}

	@Test
	public void pauseMenuOptionsHelpAndScores() throws Exception {
		start();
		newGame(0);
		assertTrue(screenIs(101));
		key(Emulator.FIRE);
		play();
		key(Emulator.SOFT_RIGHT);
		assertTrue(screenIs(50));
		byte[] options = ((byte[]) get("saveData")).clone();
		row(1);
		key(Emulator.FIRE);
		assertTrue(screenIs(61));
		key(Emulator.RIGHT); // the sound row changes
		assertFalse(options[2] == ((byte[]) get("saveData"))[2]);
		key(Emulator.SOFT_RIGHT); // Back (33) undoes it
		assertTrue(screenIs(50));
		assertArrayEquals(options, (byte[]) get("saveData"));
		assertArrayEquals(options, record(1));
		row(1);
		key(Emulator.FIRE);
		assertTrue(screenIs(61));
		key(Emulator.RIGHT);
		byte[] changed = ((byte[]) get("saveData")).clone();
		key(Emulator.SOFT_LEFT); // OK (32) saves it
		assertTrue(screenIs(50));
		assertArrayEquals(changed, record(1));
		for (int[] r : new int[][] { { 2, 53 }, { 3, 62 } }) { // help, best scores; Back returns to 50
			row(r[0]);
			key(Emulator.FIRE);
			assertTrue(screenIs(r[1]));
			key(Emulator.SOFT_RIGHT);
			assertTrue(screenIs(50));
		}
		key(Emulator.SOFT_RIGHT);
		assertTrue(screenIs(105));
	}

	@Test
	public void quitSavesTheGameAndContinueRestoresIt() throws Exception {
		start();
		// an earlier session cleared level 3: level 4 (group 3), vehicle 2, health 77, start score 12345, 2 lives,
		// time bank 0, minimap on, next extra life at 100000
		int[] saved = { 3, 2, 77, 12345, 2, 0, 1, 100000 };
		Emulator.call(d, "writeRecord", 3, save(saved));
		newGame(0);
		assertTrue(screenIs(48));
		row(0);
		key(Emulator.FIRE); // Continue (26)
		play();
		assertEquals(3, num("levelGroup"));
		assertEquals(2, num("selectedUnit"));
		assertEquals(12345, num("score"));
		assertEquals(2, num("lives"));
		assertEquals(100000, num("lifeThreshold"));
		assertEquals(77, num("health"));
		key('*'); // minimap off
		assertFalse((Boolean) get("showMinimap"));
		quit();
		saved[6] = 0;
		assertArrayEquals(saved, ints(record(3)));
		start(); // the phone is turned off and on
		newGame(0);
		assertTrue(screenIs(48));
		row(0);
		key(Emulator.FIRE);
		assertTrue(screenIs(102));
		assertFalse((Boolean) get("showMinimap"));
		assertEquals(3, num("levelGroup"));
		assertArrayEquals(saved, ints(record(3)));
	}

	@Test
	public void restartClearsTheSlotAndQuitOnTheFirstLevelKeepsNoGame() throws Exception {
		start();
		Emulator.call(d, "writeRecord", 4, save(33, 0, 50, 900, 1, 4000, 1, 0));
		newGame(1);
		assertTrue(screenIs(48));
		row(1);
		key(Emulator.FIRE); // Start again (27)
		assertTrue(screenIs(101));
		assertArrayEquals(new byte[] { -1, -1 }, record(4));
		assertEquals(30, num("levelGroup"));
		assertEquals(3, num("lives"));
		key(Emulator.FIRE);
		play();
		quit();
		assertArrayEquals(new byte[] { -1, -1 }, record(4));
		newGame(1);
		assertTrue(screenIs(101));
	}
}
