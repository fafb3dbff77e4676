import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 8: pointer presses, drags and releases on the menus and in the game. */
public class TouchTest {
	/** Keys for the vehicle's directions (facing 0 up, 1 right, 2 down, 3 left) and tap offsets toward them. */
	private static final int[] KEY = { -1, -4, -2, -3 }, DX = { 0, 50, 0, -50 }, DY = { -50, 0, 50, 0 };

	private Emulator e;
	private Class<?> d;

	@After
	public void close() throws Exception {
		if (e != null)
			e.close();
	}

	private void start(int w, int h) throws Exception {
		e = new Emulator("Destructor", w, h, null);
		d = e.type("Destructor");
		assertTrue("sound question", screenIs(31));
	}

	private int get(String name) throws Exception {
		return (Integer) Emulator.get(d, name);
	}

	/** Waits for screen id with its loader done, then a little more: a tap comes later than the screen. */
	private boolean screenIs(int id) throws Exception {
		boolean at = screenIs(id, 5000);
		if (!at)
			System.err.println("screen " + get("screenId") + " key " + get("pendingKey") + " last " + get("lastKey"));
		Emulator.sleep(200);
		return at;
	}

	private boolean screenIs(final int id, long ms) throws Exception {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() throws Exception { return get("screenId") == id && !(Boolean) Emulator.get(d, "loaderBusy")
					&& !(Boolean) Emulator.get(d, "transitionPending"); }
		}, ms);
	}

	private boolean holds(Emulator.Condition c) throws Exception {
		return Emulator.waitUntil(c, 3000);
	}

	/** Taps through the menus into a level (240 x 320): the soft-key corners and the rows. */
	private void toGame() throws Exception {
		start(240, 320);
		e.tap(230, 315);
		assertTrue("right soft key", screenIs(32));
		e.tap(120, 85);
		assertTrue("new game", screenIs(47));
		e.tap(120, 85);
		assertTrue("vehicle choice", screenIs(101));
		e.tap(10, 315);
		assertTrue("left soft key", screenIs(102));
		e.tap(10, 315);
		assertTrue(screenIs(103));
		// the flyover (103) and the countdown (104) go on with a tap, or by themselves
		for (int i = 0; i < 10 && !screenIs(105, 500); i++)
			e.tap(120, 160);
		assertTrue("in game", screenIs(105));
	}

	/** The vehicle on the screen, as hitTestUnit places it. */
	private int[] vehicle() throws Exception {
		int[] layout = (int[]) Emulator.get(d, "layoutData"), config = (int[]) Emulator.get(d, "configParams");
		int sprite = config[get("selectedUnit") * 44 + 9];
		return new int[] { layout[sprite * 12 + 4] - get("worldCameraX") + get("viewX"),
				layout[sprite * 12 + 5] - get("worldCameraY") + get("viewY") };
	}

	private boolean faces(final int frame) throws Exception {
		return holds(new Emulator.Condition() {
			public boolean holds() throws Exception { return get("facing") == frame; }
		});
	}

	@Test
	public void tapOnMainMenuRowRunsIt() throws Exception {
		start(240, 320);
		e.tap(10, 315);
		assertTrue("left soft key", screenIs(32));
		e.tap(120, 145);
		assertEquals("first tap selects Help", 2, get("selectedIndex"));
		assertEquals(32, get("screenId"));
		e.tap(120, 145);
		assertTrue("second tap runs it", screenIs(35));
		e.tap(230, 315);
		assertTrue("back", screenIs(32));
		// a press on one row released on another runs nothing
		e.pointerPress(120, 85);
		e.pointerDrag(120, 115);
		e.pointerRelease(120, 115);
		Emulator.sleep(300);
		assertEquals(32, get("screenId"));
	}

	/** Taps through to the Controls help page, which is longer than a 128 x 200 screen. */
	private void controlsPage() throws Exception {
		start(128, 200);
		e.tap(120, 195);
		assertTrue(screenIs(32));
		e.tap(64, 145);
		e.tap(64, 145);
		assertTrue("help", screenIs(35));
		e.tap(64, 117);
		e.tap(64, 117);
		assertTrue("Controls", screenIs(40));
		assertTrue(get("itemCount") > get("pageCount"));
	}

	@Test
	public void dragScrollsHelpPage() throws Exception {
		controlsPage();
		e.pointerPress(64, 158);
		for (int y = 154; y >= 62; y -= 4)
			e.pointerDrag(64, y);
		e.pointerRelease(64, 62);
		assertEquals("dragged up to the last page", get("itemCount") - get("pageCount"), get("scrollOffset"));
		e.pointerPress(64, 62);
		for (int y = 66; y <= 158; y += 4)
			e.pointerDrag(64, y);
		e.pointerRelease(64, 158);
		assertEquals("back to the top", 0, get("scrollOffset"));
	}

	@Test
	public void slowDragStepsByTheLinesDragged() throws Exception {
		controlsPage();
		e.pointerPress(64, 158);
		int line = get("tipHeight"), y = 158;
		// two lines up, 2 px a move
		for (; y > 158 - 2 * line; y -= 2)
			e.pointerDrag(64, y);
		e.pointerRelease(64, y);
		assertTrue("moved " + get("scrollOffset"), get("scrollOffset") >= 1 && get("scrollOffset") <= 2);
	}

	@Test
	public void tapInGameTurnsVehicle() throws Exception {
		toGame();
		int frame = get("facing"), back = (frame + 2) % 4;
		int[] v = vehicle();
		// a touch holds the direction key until its release, as a held key does: hold it a few game ticks
		e.pointerPress(v[0] + DX[back], v[1] + DY[back]);
		assertEquals(KEY[back], get("lastKey"));
		Emulator.sleep(300);
		e.pointerRelease(v[0] + DX[back], v[1] + DY[back]);
		assertTrue("turned round", faces(back));
		v = vehicle();
		e.pointerPress(v[0] + DX[back], v[1] + DY[back]);
		assertTrue("holding on its side speeds it up", holds(new Emulator.Condition() {
			public boolean holds() throws Exception { return get("speed") > 0; }
		}));
		e.pointerRelease(v[0] + DX[back], v[1] + DY[back]);
	}

	@Test
	public void pressOnVehicleActsDragSteersCornerPauses() throws Exception {
		toGame();
		int frame = get("facing"), back = (frame + 2) % 4;
		int[] v = vehicle();
		e.pointerPress(v[0], v[1]);
		assertEquals("press on the vehicle", -5, get("lastKey"));
		for (int i = 1; i <= 10; i++) {
			e.pointerDrag(v[0] + DX[back] * i / 10, v[1] + DY[back] * i / 10);
			Emulator.sleep(100); // the drag adds up on the game ticks
		}
		e.pointerRelease(v[0] + DX[back], v[1] + DY[back]);
		assertEquals(KEY[back], get("lastKey"));
		assertTrue("a drag steers", faces(back));
		e.tap(235, 5);
		assertTrue("corner button pauses", (Boolean) Emulator.get(d, "paused"));
		e.tap(120, 160);
		assertFalse("any tap resumes", (Boolean) Emulator.get(d, "paused"));
	}

	@Test
	public void tapBeforeFirstGameKeepsInput() throws Exception {
		start(240, 320);
		// a tap on the loading screen (or a splash screen) went to default regions that only a new game built,
		// and its exception ended the event thread
		Emulator.set(d, "screenId", 20);
		e.tap(120, 160);
		Emulator.set(d, "screenId", 31);
		e.tap(230, 315);
		assertTrue("input still works", screenIs(32));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
