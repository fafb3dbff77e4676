import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Issue 4: the menu screens below 100 (screen table, navigation, stack) and their commands, driven by keys. */
public class MenuTest {
	private static final String JAD = "src/main/jad/Destructor.jad";
	private Emulator e;
	private Class<?> d;

	@After
	public void close() throws Exception {
		if (e != null)
			e.close();
	}

	/** Starts the game, answers the sound question with yes and waits for the main menu. */
	private void menu(int w, int h, String jad, String... props) throws Exception {
		e = new Emulator("Destructor", w, h, jad, props);
		d = e.type("Destructor");
		ready(31);
		key(Emulator.SOFT_LEFT, 32);
	}

	private Object get(String name) throws Exception {
		return Emulator.get(d, name);
	}

	private int screen() throws Exception {
		return (Integer) get("screenId");
	}

	private int selected() throws Exception {
		return (Integer) get("selectedIndex");
	}

	private String text(int id) throws Exception {
		String s = ((String[]) get("stringTable"))[id]; // as getString (once reflection inflates, calls into the MIDlet fail)
		return s == null ? "" : s;
	}

	/**
	 * Waits until the game tick has acted on the last key (it ends by dropping the pending key, so a key pressed
	 * before then is lost: after command 42 that tick also starts the jingle, which takes a while here).
	 */
	private void settle() throws Exception {
		assertTrue("key handled", Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return (Integer) get("pendingKey") == 888; }
		}, Emulator.TIMEOUT));
		Emulator.sleep(100);
	}

	/** Waits for screen id built, with no loader running (keys are ignored meanwhile). */
	private void ready(final int id) throws Exception {
		assertTrue("screen " + id + ", at " + screen(), Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return screen() == id && !(Boolean) get("loaderBusy") && (Boolean) get("listActive");
			}
		}, Emulator.TIMEOUT));
		settle();
	}

	/** Presses key and waits for screen id. */
	private void key(int key, int id) throws Exception {
		e.key(key);
		ready(id);
	}

	/** Presses key and waits until the selection is row. */
	private void move(int key, final int row) throws Exception {
		e.key(key);
		assertTrue("row " + row + ", at " + selected() + ", last key " + get("lastKey"), Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return selected() == row; }
		}, 2000));
		settle();
	}

	/** Moves the selection down to row and runs it with select. */
	private void open(int row, int id) throws Exception {
		while (selected() < row)
			move(Emulator.DOWN, selected() + 1);
		key(Emulator.FIRE, id);
	}

	/** Strings of a menu vector (indices into stringPool): itemList = title and rows, altListItems = title and lines. */
	private List<String> texts(String vector) throws Exception {
		Vector<?> items = (Vector<?>) get(vector), pool = (Vector<?>) get("stringPool");
		List<String> s = new ArrayList<String>();
		for (Object i : items)
			s.add((String) pool.elementAt((Integer) i));
		return s;
	}

	private byte option(int group) throws Exception {
		return ((byte[]) get("saveData"))[group];
	}

	/** Waits until saveData[group] is value (options act on the game tick). */
	private void option(int key, final int group, final int value) throws Exception {
		e.key(key);
		assertTrue("option " + group + " = " + value + ", is " + option(group), Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return option(group) == value; }
		}, 2000));
		settle();
	}

	@Test
	public void navigationPushesScreensAndBackPopsThem() throws Exception {
		menu(240, 320, null);
		assertEquals(Arrays.asList(text(81), text(82), text(83), text(84), text(85), text(86), text(196), text(87)),
				texts("itemList"));
		move(Emulator.DOWN, 1);
		move(56, 2);
		move(Emulator.UP, 1);
		move(50, 0);
		open(2, 35); // Help, a pushed row
		assertEquals(Arrays.asList(text(84), text(75), text(73), text(67), text(69), text(65), text(71), text(77)),
				texts("itemList"));
		move(Emulator.DOWN, 1);
		key(53, 40); // key 5 selects too: Controls page
		assertEquals(Arrays.asList(text(73)), texts("altListItems").subList(0, 1));
		key(Emulator.SOFT_RIGHT, 35); // back to the list, its selection kept
		assertEquals(1, selected());
		key(Emulator.SOFT_RIGHT, 32);
		assertEquals(2, selected());
		assertEquals(0, ((Vector<?>) get("eventQueue")).size());
	}

	@Test
	public void longTextScrollsWithinItsLines() throws Exception {
		menu(128, 160, null);
		open(2, 35);
		open(1, 40);
		int lines = (Integer) get("itemCount"), page = (Integer) get("pageCount");
		assertTrue(lines + " lines on a page of " + page, lines > page);
		// a text scrolls on every tick while its key is held: a press moves one line or more
		for (int n = 0; n < 20 && selected() < lines - page; n++) {
			e.key(n % 2 == 0 ? Emulator.DOWN : 56);
			settle();
		}
		assertEquals(lines - page, get("scrollOffset"));
		e.key(Emulator.DOWN);
		settle();
		assertEquals("stops at the last page", lines - page, selected());
		e.key(50);
		settle();
		assertTrue(selected() < lines - page);
		assertEquals(selected(), get("scrollOffset"));
	}

	@Test
	public void aboutShowsVersionFromJad() throws Exception {
		String version = null;
		BufferedReader jad = new BufferedReader(new FileReader(JAD));
		for (String line; (line = jad.readLine()) != null;)
			if (line.startsWith("MIDlet-Version:"))
				version = line.substring(15).trim();
		jad.close();
		menu(240, 320, JAD);
		open(4, 36);
		List<String> lines = texts("altListItems");
		assertEquals(text(86), lines.get(0));
		assertEquals("v." + version, lines.get(lines.size() - 1));
		key(Emulator.SOFT_RIGHT, 32);
	}

	@Test
	public void bestScoresShowRecordAndResetZeroesIt() throws Exception {
		menu(240, 320, null);
		// as a finished game leaves it: header bytes, best score 300, best total 77
		Emulator.call(d, "writeRecord", 2, new byte[] { 0, 1, 0, 0, 0, 1, 44, 0, 0, 0, 77 });
		open(3, 33);
		assertEquals(Arrays.asList(text(85), text(78), "300", text(79), "77"), texts("altListItems"));
		key(Emulator.SOFT_LEFT, 33);
		assertEquals(Arrays.asList(text(85), text(78), "0", text(79), "0"), texts("altListItems"));
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) Emulator.call(d, "readRecord", 2));
		key(Emulator.SOFT_RIGHT, 32);
	}

	@Test
	public void optionsCycleAndUndoRestoresThem() throws Exception {
		menu(240, 320, null);
		assertEquals(2, option(2));
		assertEquals(1, option(3));
		open(1, 34); // Options (no push: its soft keys save or undo)
		assertEquals(Arrays.asList(text(83), text(88), text(92)), texts("itemList"));
		option(Emulator.FIRE, 2, 0); // sound: 3 choices, select wraps 2 -> 0
		option(53, 2, 1);
		option(Emulator.LEFT, 2, 0);
		option(Emulator.LEFT, 2, 2); // left wraps 0 -> 2
		option(Emulator.RIGHT, 2, 0);
		move(Emulator.DOWN, 1);
		option(Emulator.RIGHT, 3, 0); // hints: 2 choices
		option(Emulator.RIGHT, 3, 1);
		option(Emulator.LEFT, 3, 0);
		key(Emulator.SOFT_RIGHT, 32); // undo
		assertEquals(2, option(2));
		assertEquals(1, option(3));
		assertArrayEquals((byte[]) get("saveData"), (byte[]) Emulator.call(d, "readRecord", 1));
	}

	@Test
	public void optionsSavedSurviveRestart() throws Exception {
		menu(240, 320, null);
		open(1, 34);
		option(Emulator.FIRE, 2, 0);
		move(Emulator.DOWN, 1);
		option(Emulator.FIRE, 3, 0);
		key(Emulator.SOFT_LEFT, 32);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) Emulator.call(d, "readRecord", 1));
		e = e.restart();
		d = e.type("Destructor");
		ready(31);
		assertEquals(0, option(2));
		assertEquals(0, option(3));
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		menu(240, 320, null);
		open(6, 49); // Exit row
		assertEquals(Arrays.asList(text(87), text(60)), texts("altListItems"));
		key(Emulator.SOFT_RIGHT, 32); // no
		assertEquals(6, selected());
		key(Emulator.SOFT_RIGHT, 49); // the right soft key asks too
		e.key(Emulator.SOFT_LEFT);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() { return e.destroyed(); }
		}, 2000));
	}

	@Test
	public void jadMenuLinkRowOpensItsLink() throws Exception {
		menu(240, 320, null, "menu-item-0-name", "195", "menu-item-0-link", "http://localhost/link", "menu-item-0-prio", "1");
		assertEquals(text(195), texts("itemList").get(7));
		open(6, 32);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() { return e.requests.size() == 1; }
		}, 2000));
		assertEquals("http://localhost/link", e.requests.get(0));
		assertFalse("the request was refused: the game goes on", e.destroyed());
		// a platform that must close the MIDlet to open the link: it exits
		e.requestResult = true;
		e.key(Emulator.FIRE);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() { return e.destroyed(); }
		}, 2000));
	}

	@Test
	public void jadLinkRowHiddenWithoutLinkAndShownWithoutNumericPrio() throws Exception {
		menu(240, 320, null);
		assertFalse(texts("itemList").contains(text(195)));
		open(6, 49); // the row below More games is Exit
		e.close();
		menu(240, 320, null, "menu-item-0-name", "Link", "menu-item-0-link", "http://localhost/x", "menu-item-1-name",
				"Other", "menu-item-1-link", "http://localhost/y", "menu-item-1-prio", "first");
		assertEquals(text(195), texts("itemList").get(7));
		open(6, 32);
		// the row opens the last item's link
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() { return e.requests.contains("http://localhost/y"); }
		}, 2000));
	}

	@Test
	public void newGameModeChoiceFindsSavedGame() throws Exception {
		menu(240, 320, null);
		Emulator.call(d, "writeRecord", 4, new byte[] { 0, 0, 0, 0 }); // a saved challenge game
		open(0, 47);
		assertEquals(Arrays.asList(text(97), text(98), text(99)), texts("itemList"));
		move(Emulator.DOWN, 1);
		key(Emulator.SOFT_LEFT, 48); // the left soft key selects too
		assertEquals(Arrays.asList(text(101), text(100), text(102)), texts("itemList"));
		key(Emulator.SOFT_RIGHT, 32);
	}

	@Test
	public void pauseMenuRowsOpenTheirScreens() throws Exception {
		menu(240, 320, null);
		open(0, 47);
		key(Emulator.FIRE, 101); // Campaign, no saved game: the vehicle choice
		key(Emulator.SOFT_RIGHT, 50);
		assertEquals(Arrays.asList(text(94), text(95), text(83), text(84), text(85), text(86), text(96)),
				texts("itemList"));
		open(1, 61);
		key(Emulator.SOFT_LEFT, 50);
		open(2, 53);
		open(6, 60);
		key(Emulator.SOFT_RIGHT, 53);
		key(Emulator.SOFT_RIGHT, 50);
		open(5, 51);
		key(Emulator.SOFT_RIGHT, 50);
		open(5, 51);
		key(Emulator.SOFT_LEFT, 32); // yes: quit to the main menu
	}
}
