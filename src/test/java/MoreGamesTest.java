/*
 * Drives the Destructor MIDlet through the Emulator harness to the main menu before each test,
 * then checks the "More games" row and the panel it opens. setUp waits for screen 31, answers it
 * with the left soft key, waits for screen 32, and reads moreGamesPanel once by reflection. Tests
 * then read the panel's selected and linkUrl fields and compare screen images. Links land in
 * e.requests instead of being opened, and the visit tests expect the MIDlet to end, seen through
 * destroyed().
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu's "More games" row, the panel (screen 111) and its keys and taps. */
public class MoreGamesTest {
	private Emulator e;
	private Class<?> d;
	private Object panel;

	@Before
	public void setUp() throws Exception {
		e = new Emulator("Destructor", 240, 320, null);
		d = e.type("Destructor");
		assertTrue(shown(31));
		e.key(Emulator.SOFT_LEFT);
		assertTrue(shown(32));
		panel = Emulator.get(d, "moreGamesPanel");
	}

	@After
	public void tearDown() throws Exception {
		if (e != null)
			e.close();
	}

	private int screen() throws Exception {
		return (Integer) Emulator.get(d, "screenId");
	}

	/** Waits for screen id, built and done loading (keys are ignored while loading). */
	private boolean shown(int id) throws Exception {
		// All three must hold: the screen id can match while its loader still runs or a transition
		// is pending, and keys sent then are dropped.
		return Emulator.waitUntil(() -> screen() == id && !(Boolean) Emulator.get(d, "loaderBusy")
				&& !(Boolean) Emulator.get(d, "transitionPending"), Emulator.TIMEOUT);
	}

	/** Row of the main menu whose text is string 196, or -1 (itemList starts with the title). */
	private int moreGamesRow() throws Exception {
		Vector<?> rows = (Vector<?>) Emulator.get(d, "itemList");
		Vector<?> pool = (Vector<?>) Emulator.get(d, "stringPool");
		// Compares against getString's result; the returned row subtracts 1 because element 0 of
		// itemList is the title, so a match at element 7 gives row 6.
		Object text = Emulator.call(d, "getString", 196);
		for (int i = 1; i < rows.size(); i++)
			if (pool.elementAt((Integer) rows.elementAt(i)).equals(text))
				return i - 1;
		return -1;
	}

	private void openPanel() throws Exception {
		int row = moreGamesRow();
		// Starts at the current selection, so nothing moves when it is already at or past the row,
		// or when the row is -1.
		for (int i = (Integer) Emulator.get(d, "selectedIndex"); i < row; i++) {
			final int next = i + 1;
			e.key(Emulator.DOWN);
			// menu keys act on the game tick
			assertTrue(Emulator.waitUntil(() -> (Integer) Emulator.get(d, "selectedIndex") == next, Emulator.TIMEOUT));
		}
		e.key(Emulator.FIRE);
		assertTrue(shown(111));
		// Gives the panel time to paint before a test reads the screen image.
		Emulator.sleep(300);
	}

	/**
	 * True on the first pixel whose RGB, with alpha masked off, is not black; an all-black image
	 * counts as not drawn.
	 */
	private static boolean drawn(BufferedImage img) {
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) != 0)
					return true;
		return false;
	}

	/**
	 * Compares full ARGB values and walks a's size, so b must be at least as large as a.
	 */
	private static boolean same(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	@Test
	public void moreGamesRowShowsAndOpensThePanel() throws Exception {
		assertTrue("the panel read mi", (Boolean) Emulator.get(d, "moreGamesEnabled"));
		assertTrue("row with string 196", moreGamesRow() >= 0);
		assertTrue("opening at start left the game", e.requests.isEmpty() && !e.destroyed());
		openPanel();
		assertTrue("the panel draws the game", drawn(e.screen()));
	}

	@Test
	public void leftAndRightPageTheGamesByKeyAndTap() throws Exception {
		openPanel();
		BufferedImage first = e.screen();
		e.key(Emulator.RIGHT);
		Emulator.sleep(300);
		assertEquals(1, Emulator.get(panel, "selected"));
		assertEquals("http://localhost/game2.jad", Emulator.get(panel, "linkUrl"));
		assertFalse("page 2 looks like page 1", same(first, e.screen()));
		e.key(Emulator.RIGHT);
		assertEquals("wraps after the last", 0, Emulator.get(panel, "selected"));
		e.key(Emulator.LEFT);
		assertEquals("wraps before the first", 1, Emulator.get(panel, "selected"));
		// On the 240-wide screen, x 5 and x 235 hit the left and right edge strips, and y 160 is
		// mid-height.
		e.tap(5, 160);
		assertEquals("tap on the left arrow strip", 0, Emulator.get(panel, "selected"));
		e.tap(235, 160);
		assertEquals("tap on the right arrow strip", 1, Emulator.get(panel, "selected"));
		assertTrue(e.requests.isEmpty());
	}

	@Test
	public void visitRequestsTheShownGamesLinkAndEnds() throws Exception {
		openPanel();
		e.key(Emulator.RIGHT);
		e.key(Emulator.SOFT_LEFT);
		assertTrue(Emulator.waitUntil(() -> e.destroyed(), Emulator.TIMEOUT));
		assertEquals("[http://localhost/game2.jad]", e.requests.toString());
	}

	@Test
	public void visitTapRequestsOnce() throws Exception {
		openPanel();
		// Near the bottom edge the left corner visits the shown game; the right corner, tapped in
		// the back test, goes back.
		e.tap(5, 315);
		assertTrue(Emulator.waitUntil(() -> e.destroyed(), Emulator.TIMEOUT));
		assertEquals("[http://localhost/game1.jad]", e.requests.toString());
	}

	@Test
	public void backKeyAndBackTapReturnToTheMainMenu() throws Exception {
		openPanel();
		e.key(Emulator.SOFT_RIGHT);
		assertTrue(shown(32));
		openPanel();
		e.tap(235, 315);
		Emulator.sleep(300);
		assertEquals("tap on back", 32, screen());
		assertTrue(e.requests.isEmpty() && !e.destroyed());
	}
}
