/*
 * Keeps the game's whole state in static fields of the MIDlet and drives screen building, timed
 * screen changes, painting, input handling and level setup from that shared state. buildScreen
 * scans the packed dataTable for the entries of one screen id and fills the string pool, the item
 * and command lists, the choice links and the touch regions. autoAdvance is the per-tick step that
 * moves splash screens on and scrolls the map on game screens. handleInput acts on the code held
 * in delayTicks according to screenId, and it usually moves between screens through setScreen.
 * resetSession sets up the per-game values that initLevel then reads when it prepares a level.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every method here reads and writes the same fields, and nothing is tied
 * to an instance.
 */
public final class Destructor extends MIDlet implements CommandListener {

	public static int menuState = 0;
	public static int screenId;
	public static Font[] fonts;
	/**
	 * Parallel to itemList: the command for item i sits at commandQueue index i, while its text
	 * sits at itemList index i + 1, because itemList index 0 holds the title.
	 */
	private static Vector commandQueue;
	private static Vector elementIds;
	private static Vector itemList;
	private static Vector altListItems;
	private static Vector stringPool;
	private static Vector choiceTexts;
	private static Random random;
	private static Image background;
	private static int prevLinkIndex;
	private static int bottomIndex;
	private static int itemCount;
	private static int pageCount;
	private static int selectedIndex;
	private static int flags;
	private static boolean listActive;
	private static int delayTicks;
	private static boolean consumed;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static byte[] saveData;
	/**
	 * Up to 8 groups, indexed by the group byte of a list entry; in each array index 0 is 0 and
	 * the last slot holds a choiceTexts index.
	 */
	public static byte[][] choiceLinks;
	public static int blinkTimer;
	public static int levelTimer;
	public static int animFrame;
	public static int ammoCount;
	public static int levelGroup;
	public static int combo;
	public static int cooldown;
	public static int offsetX;
	public static int offsetY;
	public static int cooldownTimer;
	public static int savedX;
	public static int savedY;
	public static boolean finishFlag;
	public static boolean endFlag;
	public static int endType;
	public static int baseFrame;
	public static int fallbackStart;
	public static int baseScore;
	public static int flashTimer;
	public static int offsetRotation;
	public static int bonusPoints;
	public static int bonusTotal;
	public static int centerX;
	public static int centerY;
	public static byte[] headerBytes;
	public static boolean hasPendingDialog;
	public static boolean hasPendingNote;
	public static int currencyType;
	public static int selectedIndex2;
	public static int scrollPos;
	public static int contentHeight;
	public static int animState;
	public static int animCounter;
	public static int energy;
	public static int hitTimer;
	public static int shieldTimer;
	public static int bonus;
	private static int tickLimit;
	public static int comboMeter;
	public static int heatLevel;
	public static int combo2;
	public static int gameMode;
	public static int dragAmount;
	public static String[] menuLabels;
	public static String[] dialogLines;
	public static int[] levelPositions;
	public static int cursorPos;
	/**
	 * Read in records of 41 ints per levelGroup.
	 */
	public static int[] levelParams;
	/**
	 * Read in records of 44 ints per selectedIndex2: offset 2 is the starting ammo, and offsets 5
	 * and 6 are the two extents whose halves become offsetX and offsetY.
	 */
	public static int[] configParams;
	public static int[] cellBuffer;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] cellStates;
	public static int[] spriteFrames;
	public static int[] enemyTable;
	public static int[] bulletTable;
	public static int[] effectTable;
	public static int[] hitTimers;
	public static int[] itemSlots;
	public static boolean soundOn;
	public static Graphics offscreenGraphics;
	public static int bobOffset;
	private static int bobDirection;
	public static int attackCooldown;
	public static int bonusB;
	public static int bonusC;
	public static int pageCounter;
	public static int[] animCacheA;
	private static int menuState2;
	private static int phaseTicks;
	private static int actionTimer;
	private static int phaseStart;
	private static int cycleCount;
	private static long lastUpdate;
	private static boolean exitFlag;
	private static boolean lost;
	private static boolean confirmFlag;
	public static boolean sessionValid;
	public static boolean sessionLocked;

	/**
	 * Scroll extents written at the end of buildScreen: the total list height at 28 pixels per
	 * row, the visible height, the top of the list and the row step.
	 */
	static int listHeight = 0;
	static int clipHeight = 0;
	static int listStart = 0;
	static int rowHeight = 0;
	static boolean hasCheckpoint = false;
	static boolean checkResult = false;
	/**
	 * paintScreen reads indices 0 to 5 of this palette, so it needs at least six entries.
	 */
	static int[] colorPalette;

	// Builds the list/text layout of a screen from the packed screen data table
	private static final Displayable buildScreen(int screenIdParam) {
		// Every call starts from an empty pool and empty element list, and the link indices are
		// set to -1 until a type-3 entry sets them. group starts at 255, which is not below 8, so
		// type-6 entries are skipped until a type-4 entry sets a real group.
		listActive = false;
		stringPool = new Vector();
		selectedIndex = 0;
		itemCount = 0;
		prevLinkIndex = -1;
		bottomIndex = -1;
		elementIds = new Vector();
		int group = 0xFF;

		allocateRegions(31);
		setActiveRegions(true);

		// The list takes 70% of the width, centred: at a width of 240, marginX is 36 and listWidth
		// is 168.
		int marginX = screenWidth * 15 / 100;
		int listWidth = screenWidth - 2 * marginX;

		// entries are pairs: the element word and its link word
		for (int index = 0; index < dataTable.length; index += 2) {
			int entry = dataTable[index];
			int entryLink = dataTable[index + 1];
			// The low 10 bits of the link word select the screen, and the low 4 bits of the entry
			// select its type. The text id sits in entry bits 4 to 13.
			if (screenIdParam == (entryLink & 1023)) {
				switch (entry & 15) {
				case 0:
					flags = entry;
					break;
				case 1:
					altListItems = new Vector();
					altListItems.insertElementAt(
							new Integer(findOrAddString(getString(entry >> 4 & 1023), stringPool)), 0);
					flags = entry;
					break;
				case 2:
					itemList = new Vector();
					itemList.insertElementAt(
							new Integer(findOrAddString(getString(entry >> 4 & 1023), stringPool)), 0);
					commandQueue = new Vector();
					flags = entry;
					break;
				case 3:
					elementIds.addElement(
							new Integer(entry >> 14 & 1023 | entryLink & 15360 | (entry >> 4 & 1023) << 14));
					// Bit 24 decides which index is updated. When several entries share a kind,
					// only the last one is kept.
					if ((entry >> 24 & 1) == 0) {
						prevLinkIndex = elementIds.size() - 1;
					} else if ((entry >> 24 & 1) == 1) {
						bottomIndex = elementIds.size() - 1;
					}
					break;
				case 4:
					// An entry whose text matches string 195 is hidden unless checkResult is set,
					// and one matching string 196 is hidden unless hasCheckpoint is set.
					if (getString(entry >> 4 & 1023).equals(getString(195)) && !checkResult
							|| getString(entry >> 4 & 1023).equals(getString(196)) && !hasCheckpoint) {
						break;
					}

					if (altListItems != null) {
						addWrappedLine(getString(entry >> 4 & 1023), -1);
					}

					if (itemList != null) {
						group = entry >> 24 & 255;
						int textId = entry >> 4 & 1023;
						// The command word is built like an element word, but with the group byte
						// in place of the text id. For example, bits 14 to 23 equal to 5, link
						// bits equal to 0x0800 and group 2 give 5 | 2048 | 32768 = 34821.
						int command = entry >> 14 & 1023 | entryLink & 15360 | group << 14;
						if (screenId != 65 && screenId != 66) {
							itemList.addElement(new Integer(findOrAddString(getString(textId), stringPool)));
							commandQueue.addElement(new Integer(command));
							itemCount++;
						} else {
							// these screens number their entries
							String suffix = " " + (group + 1);
							itemList.addElement(new Integer(findOrAddString(getString(textId) + suffix, stringPool)));
							commandQueue.addElement(new Integer(command));
							itemCount++;
						}
					}
					break;
				case 5:
					choiceTexts = new Vector();
					itemList = new Vector();
					commandQueue = new Vector();
					choiceLinks = new byte[8][];
					flags = entry;
					itemList.insertElementAt(
							new Integer(findOrAddString(getString(entry >> 4 & 1023), stringPool)), 0);
					break;

				case 6:
					// The links are attached to the group of the most recent item entry, and only
					// after at least one item exists.
					if (itemCount > 0 && group < choiceLinks.length) {
						byte[] links = choiceLinks[group];
						byte[] grown;
						// A new group starts with two slots: slot 0 and the slot for the choice.
						// Each later entry grows the array by one slot and copies the old bytes in
						// first.
						if (links == null) {
							grown = new byte[2];
						} else {
							byte[] copy = new byte[links.length];
							System.arraycopy(links, 0, copy, 0, links.length);
							grown = new byte[links.length + 1];
							System.arraycopy(copy, 0, grown, 0, copy.length);
						}

						// The grown array is stored only when entry bits 4 to 6 are zero.
						// Otherwise it is dropped and the group keeps its old links.
						if ((entry >> 4 & 7) == 0) {
							grown[0] = 0;
							grown[grown.length - 1] = (byte) findOrAddString(getString(entry >> 7 & 1023),
									choiceTexts);
							choiceLinks[group] = grown;
						}
					}
					break;

				default:
					break;
				}
			}
		}

		// lay out the rows and count how many fit on one page
		pageCount = 0;
		int listTop = 0;
		switch (flags & 15) {
		case 1:
			if (altListItems != null) {
				// The rows begin a quarter of the screen down, plus 7 pixels, and each one is a
				// 28-pixel touch region spaced one font-4 line plus 1 pixel apart.
				int rowY = 7 + screenHeight / 4;

				for (int row = 0; row < itemCount; row++) {
					addRegion(marginX, rowY, listWidth, 28, 0, row);
					rowY += fonts[4].getHeight() + 1;
				}

				listTop = 7 + screenHeight / 4;

				// This counts how many rows fit above the matching bottom margin. For a height of
				// 320 and a font height of 16, rows start at 87, step by 17 and must end by 233,
				// so pageCount becomes 8.
				for (int y = listTop; y + fonts[4].getHeight() + 1 <= screenHeight - 7 - screenHeight / 4; pageCount++) {
					y += fonts[4].getHeight() + 1;
				}
			}
			break;
		case 2:
			if (itemList != null) {
				int rowY = 75;

				for (int row = 0; row < itemCount; row++) {
					addRegion(marginX, rowY, listWidth, 28, 0, row);
					rowY += 28;
				}

				listTop = 75;

				// The rows are 28 pixels apart from y = 75, and the last must end 21 pixels above
				// the bottom. At a height of 320, y can be at most 275, which gives a pageCount of
				// 8.
				for (int y = 75; y + 24 <= screenHeight - 16 - 5; pageCount++) {
					y += 28;
				}
			}
			break;
		case 5:
			if (itemList != null) {
				int rowY = 75;

				for (int row = 0; row < itemCount; row++) {
					// The row step is the font-1 height plus 37, rounded down to an even number by
					// halving and doubling. The page count, however, uses the step without
					// rounding.
					int halfRowHeight = (fonts[1].getHeight() + 9 + 24 + 4) / 2;
					addRegion(marginX, rowY, listWidth, 56, 0, row);
					rowY += halfRowHeight * 2;
				}

				listTop = 75;

				for (int y = 75; y + fonts[1].getHeight() + 9 + 24 <= screenHeight - 16 - 5; pageCount++) {
					y += fonts[1].getHeight() + 9 + 24 + 4;
				}
			}
			break;
		default:
			break;
		}

		listHeight = itemCount * 28;
		// The visible list height is whatever lies between listTop and 21 pixels above the bottom.
		// In layouts where no list was set up, listTop stays 0.
		clipHeight = screenHeight - listTop - 16 - 5;
		listStart = listTop;
		rowHeight = 28;
		return null;
	}

	// Moves splash screens on after their delay and updates the game screens
	private static final void autoAdvance() {
		// The splash screens wait until more than 3000 ms have passed since lastUpdate, then move
		// to the next screen id. Screen 6 moves to screen 31 without waiting.
		switch (screenId) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
			if (System.currentTimeMillis() > lastUpdate + 3000L
					|| screenId == 5 || screenId == 6) {
				switch (screenId) {
				case 5:
					setScreen(32, true);
					break;
				case 6:
					setScreen(31, true);
					break;
				default:
					if (screenId < 20) {
						setScreen(screenId + 1, false);
					}
					break;
				}
			}
			break;
		default:
			break;
		}

		// Screens 31 to 99 scroll the map columns and the animation buffer on every call.
		if (screenId > 30 && screenId < 100) {
			Game.scrollMapColumns();
			Game.scrollBuffer(animCacheA);
		}
	}

	/**
	 * Screens 0 to 4 fill with the palette colour matching their id and draw the background
	 * centred; anchor 3 is HCENTER|VCENTER. Screen -1 is a plain fill, and screen 20 hands drawing
	 * to Game.
	 */
	private static final void paintScreen(Graphics g) {
		switch (screenId) {
		case -1:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colorPalette[5]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			break;
		case 0:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colorPalette[0]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				g.drawImage(background, screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 1:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colorPalette[1]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				g.drawImage(background, screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 2:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colorPalette[2]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				g.drawImage(background, screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 3:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colorPalette[3]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				g.drawImage(background, screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 4:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colorPalette[4]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				g.drawImage(background, screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 20:
			Game.drawLoadingScreen(g);
			break;
		default:
			break;
		}
	}

	public static final int randomBetween(int min, int max) {
		// The absolute value of nextInt is reduced into the range from min to max inclusive. For
		// example, min 1 and max 6 give nex % 6 + 1, a value from 1 to 6.
		int nex = random.nextInt();
		if (nex < 0) {
			nex = -nex;
		}
		return nex % (max - min + 1) + min;
	}

	// Sine lookup in degrees from a quarter-wave table
	public static final int lookupSine(int index) {
		// The angle is first wrapped into the range 0 to 359: -30 becomes 330 and 725 becomes 5.
		for (; index < 0; index += 360) {
			;
		}
		for (; index >= 360; index -= 360) {
			;
		}

		// Only the first quadrant is stored, and the other quadrants mirror it: 135 reads entry
		// 45, and 200 reads minus entry 20. Angles 90 and 270 read entry 90, so the table needs at
		// least 91 values.
		if (index < 90) {
			return curveTable[index];
		} else if (index < 180) {
			return curveTable[180 - index];
		} else if (index < 270) {
			return -1 * curveTable[index - 180];
		} else {
			return -1 * curveTable[360 - index];
		}
	}

	private static final void handleInput() {
		// Input counts as consumed by default. Scrolling and movement clear the flag so the caller
		// can treat those codes differently.
		consumed = true;

		switch (screenId) {
		case 101:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				// Leaving this screen is allowed only when the header byte for the highlighted
				// choice is 1.
				if (headerBytes[selectedIndex2] == 1) {
					menuLabels = null;
					dialogLines = null;
					SoundPlayer.stopAll();
					setScreen(102, false);
				}
				break;
			case -2:
			case 56:
				// The choice cycles through 0 to 2 with wrap-around. Each change clears hitTimers
				// and sets menuState to 1.
				selectedIndex2 = selectedIndex2 - 1 < 0 ? 2 : selectedIndex2 - 1;
				hitTimers = new int[25];
				menuState = 1;
				break;
			case -1:
			case 50:
				selectedIndex2 = selectedIndex2 + 1 > 2 ? 0 : selectedIndex2 + 1;
				hitTimers = new int[25];
				menuState = 1;
				break;
			default:
				break;
			}
			break;

		case 102:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				if (saveData[2] == 2) {
					SoundPlayer.stopAll();
					SoundPlayer.playRandom();
				}
				if (currencyType == 0) {
					setScreen(103, false);
				} else {
					confirmFlag = false;
					setScreen(104, false);
				}
				break;
			case -2:
			case 56:
				// Scrolling works only when the content is taller than the view, which is the
				// screen height minus 66. At a height of 320 and a content height of 400,
				// scrollPos moves in steps of 10 between 0 and 146.
				if (contentHeight > screenHeight - 40 - 26) {
					scrollPos += 10;
					scrollPos = scrollPos > contentHeight - (screenHeight - 40 - 26)
							? contentHeight - (screenHeight - 40 - 26)
							: scrollPos;
					consumed = false;
				}
				break;
			case -1:
			case 50:
				if (contentHeight > screenHeight - 40 - 26) {
					scrollPos -= 10;
					scrollPos = scrollPos < 0 ? 0 : scrollPos;
					consumed = false;
				}
				break;
			default:
				break;
			}
			break;

		case 103:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				// levelPositions holds pairs, so confirming works only while cursorPos is below
				// the last pair.
				if (cursorPos < levelPositions.length / 2 - 1) {
					menuLabels = null;
					confirmFlag = true;
					menuState = 1;
					setScreen(104, false);
				}
				break;
			default:
				break;
			}
			break;

		case 104:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				menuLabels = null;
				animState = 1;
				animCounter = 0;
				menuState = 1;
				break;
			default:
				break;
			}
			break;

		case 105:
			if (endFlag) {
				consumed = false;
				break;
			}
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				// A new action starts only when cooldownTimer is 0. It then sets the timer to 6
				// and saves the centre before the visibility update.
				if (cooldownTimer == 0) {
					cooldownTimer = 6;
					savedX = Destructor.centerX;
					savedY = Destructor.centerY;
					Game.updateVisibility();
				}
				break;
			case -4:
			case 54:
				// animFrame takes values 0 to 3. A code that matches the current frame sets
				// finishFlag, and the opposite code ends the run with its own endType. A code at
				// right angles tries to turn.
				switch (animFrame) {
				case 0:
				case 2: {
					// try to turn; restore the previous offsets and centre if blocked
					offsetX = configParams[selectedIndex2 * 44 + 6] / 2;
					offsetY = configParams[selectedIndex2 * 44 + 5] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (Game.canMoveAlongAxis(0)) {
						animFrame = 1;
						offsetRotation = 0;
					} else {
						offsetX = configParams[selectedIndex2 * 44 + 5] / 2;
						offsetY = configParams[selectedIndex2 * 44 + 6] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 1:
					finishFlag = true;
					break;
				case 3:
					endFlag = true;
					endType = 1;
					offsetRotation = 0;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			case -3:
			case 52:
				switch (animFrame) {
				case 0:
				case 2: {
					offsetX = configParams[selectedIndex2 * 44 + 6] / 2;
					offsetY = configParams[selectedIndex2 * 44 + 5] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (Game.canMoveAlongAxis(0)) {
						animFrame = 3;
						offsetRotation = 0;
					} else {
						offsetX = configParams[selectedIndex2 * 44 + 5] / 2;
						offsetY = configParams[selectedIndex2 * 44 + 6] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 1:
					endFlag = true;
					endType = 3;
					offsetRotation = 0;
					break;
				case 3:
					finishFlag = true;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			case -2:
			case 56:
				switch (animFrame) {
				case 0:
					endFlag = true;
					endType = 2;
					offsetRotation = 0;
					break;
				case 1:
				case 3: {
					offsetX = configParams[selectedIndex2 * 44 + 5] / 2;
					offsetY = configParams[selectedIndex2 * 44 + 6] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (Game.canMoveAlongAxis(1)) {
						animFrame = 2;
						offsetRotation = 0;
					} else {
						offsetX = configParams[selectedIndex2 * 44 + 6] / 2;
						offsetY = configParams[selectedIndex2 * 44 + 5] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 2:
					finishFlag = true;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			case -1:
			case 50:
				switch (animFrame) {
				case 0:
					finishFlag = true;
					break;
				case 1:
				case 3: {
					offsetX = configParams[selectedIndex2 * 44 + 5] / 2;
					offsetY = configParams[selectedIndex2 * 44 + 6] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (Game.canMoveAlongAxis(1)) {
						animFrame = 0;
						offsetRotation = 0;
					} else {
						offsetX = configParams[selectedIndex2 * 44 + 6] / 2;
						offsetY = configParams[selectedIndex2 * 44 + 5] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 2:
					endFlag = true;
					endType = 0;
					offsetRotation = 0;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			// This code toggles sound. Unlike the movement codes, it stays consumed.
			case 42:
				soundOn = !soundOn;
				break;
			default:
				break;
			}
			break;

		case 106:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				// The first press starts the phase and records baseFrame. A later press routes
				// onward only once phaseTicks is 0 again while menuState2 is still 2: to screen
				// 107 if a dialog is pending, else to screen 108 if a note is pending, else to the
				// next stage.
				if (phaseTicks == 0 && menuState2 == 2) {
					if (hasPendingDialog) {
						hasPendingDialog = false;
						setScreen(107, false);
					} else {
						if (hasPendingNote) {
							hasPendingNote = false;
							setScreen(108, false);
						} else {
							Game.advanceStage();
						}
					}
				} else {
					actionTimer = 0;
					phaseTicks = 1;
					phaseStart = baseFrame;
					menuState2 = 2;
					// When currencyType is 0 and gameMode is 2, the phase also clears ammo and
					// takes bonusPoints from the first value of the current levelGroup record.
					if (currencyType == 0) {
						if (gameMode == 2) {
							ammoCount = 0;
							bonusPoints = levelParams[levelGroup * 41 + 0];
						}
					}
				}
				break;
			default:
				break;
			}
			break;

		case 107:
		case 108:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				menuLabels = null;
				// After screen 107, a pending note is still shown on screen 108 before the stage
				// advances.
				if (screenId == 107 && hasPendingNote) {
					hasPendingNote = false;
					setScreen(108, false);
				} else {
					Game.advanceStage();
				}
				break;
			default:
				break;
			}
			break;

		case 109:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				if (saveData[2] == 2) {
					SoundPlayer.stopAll();
					SoundPlayer.play(1);
				}
				setScreen(32, true);
				break;
			case -2:
			case 56:
				// Here the view is the screen minus a quarter at the top and at the bottom and 14
				// pixels more. At a height of 320 that is 146 pixels.
				if (contentHeight > screenHeight - 2 * (screenHeight / 4) - 7 - 7) {
					scrollPos += 10;
					scrollPos = scrollPos > contentHeight - (screenHeight - 2 * (screenHeight / 4) - 7 - 7)
							? contentHeight - (screenHeight - 2 * (screenHeight / 4) - 7 - 7)
							: scrollPos;
					consumed = false;
				}
				break;
			case -1:
			case 50:
				if (contentHeight > screenHeight - 2 * (screenHeight / 4) - 7 - 7) {
					scrollPos -= 10;
					scrollPos = scrollPos < 0 ? 0 : scrollPos;
					consumed = false;
				}
				break;
			default:
				break;
			}
			break;

		case 110:
			switch (delayTicks) {
			case -6:
			case -5:
			case 53:
				// Moving on to screen 106 is allowed only when tickLimit is 0.
				if (tickLimit == 0) {
					setScreen(106, false);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	private static final void resetSession() {
		// The two values 0 and 30 are the first levelGroup of each set. initLevel checks for them
		// to decide whether a carried-over ammo value may be used.
		levelGroup = currencyType == 0 ? 0 : 30;
		selectedIndex2 = 1;
		baseFrame = 0;
		combo = 3;
		bonusTotal = 0;
		soundOn = true;
		sessionValid = false;
		sessionLocked = false;
		hasPendingDialog = false;
		hasPendingNote = false;
		pageCounter = 0;
	}

	private static final void initLevel() {
		// These arrays are created before generateLevel and drawMinimap run, and each call starts
		// a level with new zeroed arrays.
		cellBuffer = new int[160];
		Destructor.spriteX = new int[25];
		Destructor.spriteY = new int[25];
		Destructor.cellStates = new int[30];
		Destructor.spriteFrames = new int[25];
		Destructor.enemyTable = new int[35];
		Destructor.bulletTable = new int[140];
		Destructor.effectTable = new int[60];
		Destructor.hitTimers = new int[25];
		Destructor.itemSlots = new int[25];

		offsetRotation = 0;
		blinkTimer = 0;
		finishFlag = false;
		cooldownTimer = 0;
		bonusPoints = 0;
		flashTimer = 0;
		levelTimer = 0;
		cooldown = 0;
		// a carried-over value is only used outside the first level of each set
		ammoCount = fallbackStart > 0 && levelGroup != 0 && levelGroup != 30 ? fallbackStart
				: configParams[selectedIndex2 * 44 + 2];
		// This records baseFrame as it stood when the level began.
		baseScore = baseFrame;
		bobOffset = 0;
		bobDirection = 0;
		attackCooldown = 0;
		bonusB = 0;
		bonusC = 0;

		generateLevel();

		// The minimap is drawn into offscreenGraphics right after generation, so that field has to
		// be set before this call.
		Game.drawMinimap(Destructor.offscreenGraphics);

		menuLabels = null;
		dragAmount = 0;
		hitTimer = 0;
		shieldTimer = 0;
		comboMeter = 0;
		heatLevel = 0;
		bonus = 0;
		combo2 = 0;
		phaseTicks = 0;
		energy = 10;
		tickLimit = 0;
		actionTimer = 0;
		cycleCount = 0;
		exitFlag = false;
		lost = false;
	}

}
