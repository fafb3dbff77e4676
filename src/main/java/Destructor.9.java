/*
 * Routes menu commands to screen changes, save-record writes and sound control, and keeps the
 * session state in static fields shared with GameCanvas and SoundManager. commandAction masks a
 * command's priority into a code and passes it to handleCommand. handleCommand handles three kinds
 * of code: a 0x400 push-and-jump flag, code 4 to go back, and a switch of single actions.
 * initLayout rebuilds the layout table and camera from the canvas size. Each transition resets
 * delayTicks to TRANSITION_DELAY_TICKS and clears commandWaiting.
 */
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Destructor extends MIDlet implements CommandListener {

	/**
	 * Set by showMessage. Once showMessage sets alert, it never clears it, and a set alert stops
	 * showMessage from changing appPaused.
	 */
	static boolean appPaused = false;
	static boolean alert = false;

	/**
	 * Wrapped once and then cached, so later showMessage calls reuse it.
	 */
	static String[] messageLines = null;

	/**
	 * Cases 29 and 36 set this to zero both before and after reloading and switching screen.
	 */
	public static int menuState = 0;
	public static int screenId;
	public static boolean busy2;
	public static boolean pendingFinish = false;
	public static Font[] fonts;

	private static Destructor instance2;
	private static GameCanvas canvas;
	private static Vector menuCommands;

	private static int selectedIndex;
	private static int flags;
	private static int lastValue;
	private static boolean keyLocked;
	private static boolean busy;
	private static int delayTicks;
	private static boolean commandWaiting;

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static byte[] saveData;
	public static byte[] defaultSave;

	public static int[] layoutData = null;
	public static Image[] images = null;

	public static int baseCameraX;
	public static int baseCameraY;
	public static int animFrame;

	public static int levelGroup;

	public static int centerX;
	public static int centerY;
	public static byte[] headerBytes;

	public static int cameraX;
	public static int cameraY;
	public static int currencyType;

	public static Destructor instance;
	public static int altX;
	public static int altY;

	public static int[] animCacheA;
	public static int[] animCacheB;
	/**
	 * Target screen for cases 29 and 36; case 30 also checks it to decide whether to save.
	 */
	private static int pendingScreen;
	private static boolean hasDialog;
	private static boolean needsReload;

	private static String inputBuffer = "XXXXXXXXXX";

	private static final int TRANSITION_DELAY_TICKS = 888;

	/**
	 * Bit 0x400 pushes the current screen and jumps to the low ten bits. For example, 0x421 pushes
	 * screenId and then calls setScreen(33). Code 4 pops that stored screen back.
	 */
	public static final void handleCommand(int i, boolean flag) {
		if ((i & 0x400) != 0) {
			pushValue(screenId);
			setScreen((i & 0x3FF), false);
			return;
		}
		// Code 4 returns to the previously stored screen
		if ((i & 0x3FF) == 4) {
			// Clears the entry for the screen being left and bits 4–7 of flags before popping the
			// destination stored by the 0x400 path.
			putEntry(screenId, 0, 0);
			flags &= ~0xF0;
			int dest = popValue();
			setScreen(dest, false);
			return;
		}

		switch (i & 0x3FF) {

		case 0:
			Destructor.instance.destroyApp(true);
			return;

		case 5:
			// Record 2 gets the first three header bytes followed by eight zeros.
			writeRecord(2, new byte[]{ headerBytes[0], headerBytes[1], headerBytes[2], 0, 0, 0, 0, 0, 0, 0, 0 });
			setScreen(33, false);
			break;

		case 10:
			// Case 10 copies the defaults over saveData and falls into case 9, so 10 resets and
			// saves while 9 only saves. defaultSave must be at least as long as saveData.
			System.arraycopy(defaultSave, 0, saveData, 0, saveData.length);
			// fall through
		case 9:
			saveSaveData();
			setScreen(32, false);
			break;

		case 14:
			setScreen(34, false);
			break;

		case 16: {
			currencyType = 0;
			byte[] save0 = readRecord(3);
			// A slot whose first two bytes are -1 is the empty marker written by case 27. An empty
			// slot starts a fresh session on screen 101 with no dialog; a used slot goes to screen
			// 48. Record 3 serves currencyType 0 and record 4 serves 1.
			if (save0[0] == -1 && save0[1] == -1) {
				resetSession();
				hasDialog = false;
				setScreen(101, true);
				prepareScreen();
				setActiveRegions(false);
				break;
			}
			setScreen(48, false);
			break;
		}

		case 17: {
			currencyType = 1;
			byte[] save1 = readRecord(4);
			if (save1[0] == -1 && save1[1] == -1) {
				resetSession();
				hasDialog = false;
				setScreen(101, true);
				prepareScreen();
				setActiveRegions(false);
				break;
			}
			setScreen(48, false);
			break;
		}

		case 24:
			if (menuCommands != null && menuCommands.size() > 0) {
				// Runs the selected menu entry's command, masked to 14 bits, by recursion.
				// selectedIndex must lie within menuCommands.
				int cmd = ((Integer) menuCommands.elementAt(selectedIndex)).intValue() & 0x3FFF;
				handleCommand(cmd, false);
			}
			break;

		case 26:
			SoundManager.stopAll();
			GameCanvas.loadGame();
			// Unlike a fresh session, a loaded game enters screen 101 with hasDialog set.
			hasDialog = true;
			setScreen(101, true);
			prepareScreen();
			setActiveRegions(false);
			break;

		case 27: {
			// Mark the current save slot as empty
			byte[] fresh = new byte[]{ -1, -1 };
			if (currencyType == 0) {
				writeRecord(3, fresh);
			} else {
				writeRecord(4, fresh);
			}
			resetSession();
			hasDialog = false;
			setScreen(101, true);
			prepareScreen();
			setActiveRegions(false);
			break;
		}

		case 28:
			// Case 42 sets saveData[2] to 2, and cases 29 and advanceState play sound only when it
			// equals 2.
			saveData[2] = 0;
			saveSaveData();
			setScreen(32, true);
			break;

		case 29:
			// Music stops when busy2 is set or the target is screen 102. Otherwise, with
			// saveData[2] at 2, a random track starts instead.
			if (busy2 || pendingScreen == 102) {
				SoundManager.stopAll();
			} else if (saveData[2] == 2) {
				SoundManager.stopAll();
				SoundManager.playRandom();
			}

			setActiveRegions(false);
			needsReload = true;
			delayTicks = TRANSITION_DELAY_TICKS;
			menuState = 0;
			reloadScreen();
			setScreen(pendingScreen, true);
			menuState = 0;
			break;

		case 30:
			// Saves only when the target is none of the listed screens and levelGroup is neither 0
			// nor 30.
			if (pendingScreen != 101 && pendingScreen != 106 && pendingScreen != 109 && pendingScreen != 107
					&& pendingScreen != 108 && pendingScreen != 110 && levelGroup != 0 && levelGroup != 30) {
				GameCanvas.saveGame(levelGroup);
			}
			delayTicks = TRANSITION_DELAY_TICKS;

			setScreen(32, false);
			break;

		case 31:
			setScreen(61, false);
			break;

		case 33:
			System.arraycopy(defaultSave, 0, saveData, 0, saveData.length);
			// fall through
		case 32:
			saveSaveData();
			setScreen(50, false);
			break;

		case 34:
			writeRecord(2, new byte[]{ headerBytes[0], headerBytes[1], headerBytes[2], 0, 0, 0, 0, 0, 0, 0, 0 });
			setScreen(62, false);
			break;

		case 35:
			// Flips saveData[3]; any value other than 1 becomes 1. The change is not written to
			// storage here.
			if (saveData[3] == 1) {
				saveData[3] = 0;
			} else {
				saveData[3] = 1;
			}
			break;

		case 36:
			// Does the same reload as case 29 without touching sound, and does nothing while
			// getMode() returns 7.
			if (getMode() != 7) {
				setActiveRegions(false);
				needsReload = true;
				delayTicks = TRANSITION_DELAY_TICKS;
				menuState = 0;
				reloadScreen();
				setScreen(pendingScreen, true);
				menuState = 0;
			}
			break;

		case 37: {
			// processInput receives the entry after the current selection, with inputBuffer
			// replaced first.
			int nextIndex = selectedIndex + 1;
			inputBuffer = "927786";
			processInput(nextIndex);
			setActiveRegions(false);
			break;
		}

		case 38:
			if (currencyType == 0) {
				setScreen(65, false);
			} else {
				setScreen(66, false);
			}
			break;

		case 39: {
			// Keeps the last non-null name among indices 0–4 and selects it only if one was found.
			String ep = "";
			for (int i2 = 0; i2 < 5; i2++) {
				if (Images.getName(i2) != null) {
					ep = Images.getName(i2);
				}
			}
			if (ep != "") {
				Images.select(ep);
			}
			break;
		}

		case 42:
			// Stores 2, saves, then starts sound 0 after switching to screen 32.
			saveData[2] = 2;
			saveSaveData();
			setScreen(32, true);
			if (saveData[2] != 0) {
				SoundManager.play(0);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * On screens above 100 it sets busy2 and clears pendingFinish; on all screens it stops sound
	 * and resets the delay.
	 */
	public static void finishTurn() {
		SoundManager.stopAll();

		if (screenId > 100) {
			busy2 = true;
			pendingFinish = false;
		}
		delayTicks = TRANSITION_DELAY_TICKS;
		commandWaiting = false;
	}

	public static void advanceState() {
		// Plays sound 1 only on screens 32–99 when saveData[2] is 2.
		if (screenId >= 32 && screenId < 100 && saveData[2] == 2) {
			SoundManager.stopAll();
			SoundManager.play(1);
		}
		delayTicks = TRANSITION_DELAY_TICKS;
		commandWaiting = false;
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	public void commandAction(Command command, Displayable displayable) {
		// The low 14 bits of the priority are the command code. The flag is true for type 2,
		// Command.BACK.
		handleCommand(command.getPriority() & 0x3FFF, command.getCommandType() == 2);
	}

	/**
	 * Clears the canvas and stops GameCanvas.running before notifying the platform.
	 */
	protected final void destroyApp(boolean flag) {
		SoundManager.stopAll();
		canvas = null;
		GameCanvas.running = false;
		notifyDestroyed();
	}

	/**
	 * When lineCount exceeds limit, exit sets alert, which uses text 200; otherwise it sets
	 * appPaused, which uses text 199. For example, lineCount 5, limit 3 and exit false set
	 * appPaused, wrap text 199 to screenWidth−10 with fonts[1], and call pauseApp. Empty text
	 * leaves messageLines null, so a later call tries again.
	 */
	void showMessage(int lineCount, int limit, boolean exit) {
		if (lineCount > limit) {
			if (exit) {
				alert = true;
			} else if (!alert) {
				appPaused = true;
			}

			if (messageLines == null) {
				String text = alert ? getString(200) : getString(199);
				if (!text.equals("")) {
					messageLines = wrapText(text, fonts[1], screenWidth - 10);
				}
			}

			if (messageLines != null && !alert) {
				instance2.pauseApp();
			}
		} else if (!alert) {
			appPaused = false;
		}
	}

	/**
	 * Runs only once the instance and canvas exist and screenId is positive, and holds the
	 * instance lock so the size and table are updated together.
	 */
	public static final void initLayout(int expectedScreen, int t) {

		if (Destructor.instance != null && canvas != null && screenId > 0) {
			synchronized (Destructor.instance) {
				screenWidth = canvas.getWidth();
				screenHeight = canvas.getHeight();

				// The table is rebuilt on every call because several entries depend on the current
				// screen width and height.
				layoutData = new int[]{  1, 0, 0, 0, screenWidth / 2, 3, 17, -1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3,
						-1, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 5, 0,
						0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 22, 1, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 7, 1, 0, 0, 0, 0, 3, -1,
						0, 0, 0, 0, 8, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 9, 1, 1, 0, 0, 0, 3, 1, 0, 0, 0, 0, 10, 1, 1, 0,
						0, 0, 3, 1, 0, 0, 0, 0, 11, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 12, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0,
						0, 13, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 14, 1, 1, 0, 0, 0, 3, 1, 0, 0, 0, 0, 6, 1, 0, 0, 0, 0, 3,
						-1, 0, 0, 0, 0, 15, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 16, 1, 0, 0, 0, 0, 3, -1, 0, 2, 0, 0, 31, 1,
						1, 18, 0, 0, 20, 0, 0, 2, 0, 0, 17, 1, 0, 0, 0, 0, 33, -1, 0, 0, 0, 0, 18, 1, 0, 0, 0, 0, 33, -1, 0,
						0, 0, 0, 19, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 20, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 21, 1, 0, 0, 0,
						0, 3, -1, 0, 0, 0, 0, 24, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 25, 1, 0, 0, 0, 0, 33, -1, 0, 0, 0, 0,
						26, 0, 0, 0, screenWidth / 2, screenHeight / 2 + 0, 3, -1, 0, 0, 0, 0, 27, 1, 0, 0, 0, 0, 33, -1, 0,
						0, 0, 0, 28, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 30, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 31, 1, 0, 0,
						0, 0, 20, -1, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0, 36, -1, 0, 0, 0, 0, 33, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0,
						0, 34, 0, 0, 0, 0, 0, 24, -1, 0, 0, 0, 0, 35, 0, 0, 0, screenWidth - 7, 0, 24, -1, 0, 0, 0, 0, 36,
						1, 0, 0, 0, 0, 33, -1, 0, 0, 0, 0, 37, 0, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 29, 0, 0, 0, 0, 0, 20,
						-1, 0, 0, 0, 0, 4, 0, 0, 0, screenWidth / 2,
						screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4, 10, -1, 0, 0, 0, 0, 38, 0, 0, 0, 0, 0,
						20, -1, 0, 0, 0, 0 };

				// Screen 103 clamps the camera to altX/altY; all other screens use
				// centerX/centerY.
				if (screenId == 103) {
					GameCanvas.clampCamera(altX, altY);
				} else {
					GameCanvas.clampCamera(centerX, centerY);
				}

				// Screen 101 puts both cameras at the origin and the centre at the middle of the
				// screen.
				if (screenId == 101) {
					baseCameraY = cameraY = 0;
					baseCameraX = cameraX = 0;
					centerX = screenWidth / 2;
					centerY = screenHeight / 2 + 0;
					animFrame = 1;
				}
				// The value at index 36 selects an image, and the grid is built only if that image
				// is loaded.
				if (images[layoutData[36]] != null) {
					generateGrid();
				}

				// The tile caches are rebuilt only when they already exist.
				if (animCacheA != null) {
					animCacheA = buildTileMap(0);
				}

				if (animCacheB != null) {
					animCacheB = buildTileMap(1);
				}
				// Screens above 100 set busy2; lower screens are entered again so they pick up the
				// new layout.
				if (screenId > 100) {
					busy2 = true;
					pendingFinish = false;
				} else {
					setScreen(screenId, false);
				}
			}
		}
	}

	/**
	 * This setter and the others below return the value they assign.
	 */
	static boolean setBusy(boolean z) {
		return busy = z;
	}

	static boolean setKeyLocked(boolean z) {
		return keyLocked = z;
	}

	static int getLastValue() {
		return lastValue;
	}

	static void redrawScreen(int size) {
		loadImages(size);
	}

	static Destructor getInstance() {
		return instance2;
	}

	static boolean setReloadFlag(boolean flag) {
		return needsReload = flag;
	}
}
