import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;

/** Issue 3: the start path to the main menu, and the size change (landscape notices). */
public class StartTest {
	private Emulator e;
	private Class<?> d;

	@After
	public void close() throws Exception {
		if (e != null)
			e.close();
	}

	private void start(int w, int h, String... props) throws Exception {
		e = new Emulator("Destructor", w, h, "src/main/jad/Destructor.jad", props);
		d = e.type("Destructor");
	}

	private Object get(String name) throws Exception {
		return Emulator.get(d, name);
	}

	/** Waits for screen id with its loader done (keys are ignored while it runs). */
	private boolean screenIs(final int id) throws Exception {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return ((Integer) get("screenId")) == id && !(Boolean) get("loaderBusy")
					&& !(Boolean) get("transitionPending"); }
		}, 5000);
	}

	private String text(int id) throws Exception {
		return (String) Emulator.call(d, "getString", id);
	}

	/** The notice as one line (its wrapped lines joined). */
	private String notice() throws Exception {
		String[] lines = (String[]) get("noticeLines");
		StringBuilder s = new StringBuilder();
		for (int i = 0; lines != null && i < lines.length; i++)
			s.append(i > 0 ? " " : "").append(lines[i]);
		return s.toString();
	}

	/** The title and row labels of the current list screen. */
	private List<String> rows() throws Exception {
		Vector<?> items = (Vector<?>) get("itemList"), pool = (Vector<?>) get("stringPool");
		List<String> rows = new ArrayList<String>();
		for (Object i : items)
			rows.add((String) pool.elementAt((Integer) i));
		return rows;
	}

	@Test
	public void startReachesSoundQuestionThenMainMenu() throws Exception {
		// a JAD menu link shows its row (string 195) only once MenuConfig is initialized at start
		start(240, 320, "menu-item-0-name", "195", "menu-item-0-link", "http://localhost/", "menu-item-0-prio", "195");
		assertTrue("sound question", screenIs(31));
		e.key(Emulator.SOFT_LEFT);
		assertTrue("main menu", screenIs(32));
		assertEquals(Arrays.asList(text(81), text(82), text(83), text(84), text(85), text(86), text(196), text(195),
				text(87)), rows());
		assertFalse(e.destroyed());
	}

	@Test
	public void lastSplashScreenLeadsOnToMainMenu() throws Exception {
		start(240, 320);
		assertTrue(screenIs(31));
		// splash screen 4 with its time up, as when all five splash images exist: it moves on through 5
		Emulator.set(d, "lastUpdate", 0L);
		Emulator.set(d, "screenId", 4);
		assertTrue("screen 5 is no dead end: " + get("screenId"), screenIs(32));
	}

	@Test
	public void landscapeStartShowsNoticeAndAnyKeyExits() throws Exception {
		start(320, 240);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return get("noticeLines") != null && (Boolean) get("exiting"); }
		}, 5000));
		assertEquals(text(200), notice());
		// not e.key: that waits for the event queue of the MIDlet this key destroys
		((DisplayAccess) Emulator.call(e, "display")).keyPressed(Emulator.FIRE);
		assertTrue("MIDlet destroyed", Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() { return e.destroyed(); }
		}, 2000));
	}

	@Test
	public void laterLandscapePausesAndPortraitResumes() throws Exception {
		start(240, 320);
		assertTrue(screenIs(31));
		e.key(Emulator.SOFT_RIGHT);
		assertTrue(screenIs(32));
		e.resize(320, 240);
		assertTrue((Boolean) get("appPaused"));
		assertEquals(text(199), notice());
		e.key(Emulator.DOWN);
		assertEquals("keys ignored while paused", 0, get("selectedIndex"));
		e.resize(240, 320);
		assertFalse((Boolean) get("appPaused"));
		assertEquals(240, get("screenWidth"));
		e.key(Emulator.DOWN);
		assertEquals(1, get("selectedIndex"));
		assertFalse(e.destroyed());
	}
}
