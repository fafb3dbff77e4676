/*
 * Holds the game's shared state in static fields, builds random level grids and tile maps, applies
 * digit codes found in a text buffer, and turns touch input into key codes, hover changes and list
 * scrolling. A press goes through findRegion to onRegionPress. A drag adds up deltas, calls
 * onRegionEnter when the region under the pointer changes, and steps lists through clampScroll. A
 * release first checks the corner and softkey rectangles, then goes to onRegionRelease, which
 * dispatches by region type and resets all gesture state. Regions are triples of ints, each
 * packing two 16-bit halves, and activeRegions points at either menuRegions or defaultRegions.
 */
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game MIDlet: game state, level generation, cheat codes and touch input handling.
 */
public final class Destructor extends MIDlet implements CommandListener {

    static boolean active = false;
    static boolean exiting = false;
    public static int menuState = 0;
    private static long lastTime = -1L;
    public static int screenId;
    public static boolean busy2;
    public static Font[] fonts;
    private static Vector itemList;
    private static int itemCount;
    private static int pageCount;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int listFlags;
    private static int delayTicks;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Read as sprite records of 12 ints (offset 0 is an image index, offsets 4 and 5 are x and y),
     * so sprite record 1 starts at index 12 and record 38 starts at index 456.
     */
    public static int[] layoutData = null;
    /**
     * Read as records of six ints per image, where offsets 4 and 5 are always used as the image's
     * width and height.
     */
    public static int[] imageInfo = null;
    public static Image[] images = null;
    public static int cameraX;
    public static int cameraY;
    public static int ammoCount;
    public static int levelGroup;
    public static int combo;
    public static int baseFrame;
    public static int bonusPoints;
    public static int bonusTotal;
    public static int offsetX;
    public static int offsetY;
    public static int currencyType;
    public static int selectedIndex2;
    public static int messageTimer;
    public static int gameMode;
    public static String[] menuLabels;
    /**
     * Read in records of 41 ints per levelGroup.
     */
    public static int[] levelParams;
    /**
     * Read in records of 44 ints per selectedIndex2: offset 2 supplies an ammo value and offset 9
     * a sprite record index.
     */
    public static int[] configParams;
    public static int attackCooldown;
    public static int bonusB;
    public static int bonusC;
    /**
     * Filled by generateGrid, where 0 marks an empty cell and 1 or 2 a placed one.
     */
    public static byte[] grid;
    public static int selectedLevel;
    public static boolean sessionValid;
    public static boolean sessionLocked;
    /**
     * processInput searches this for code substrings and puts this filler back after every match,
     * so a code has to be entered again before it acts again.
     */
    private static String inputBuffer = "XXXXXXXXXX";

    // === Level data methods ===
    /**
     * Allocates the screen-sized grid and marks about 20% of its cells with a random value of 1 or 2.
     * Does nothing if the first image is not loaded.
     */
    private static final void generateGrid() {
        // Returns with grid unchanged when image 0 is missing.
        if (images[0] == null) return;
        // Cell count is (columns + 3) × (rows + 1), with the tile size taken from the image that
        // layoutData[36] names. For example, a 240×320 screen with 24×32 tiles gives (10 + 3) ×
        // (10 + 1) = 143 cells.
        grid = new byte[(screenWidth / imageInfo[layoutData[36] * 6 + 4] + 3) * (screenHeight / imageInfo[layoutData[36] * 6 + 5] + 1)];
        int loadedCount = 0;
        int attempts = 0;

        // The target is 20% of the cells (143 × 20 / 100 = 28). attempts counts only consecutive
        // hits on occupied cells and drops back to 0 after each placement, so the loop can stop
        // short of the target after 50 misses in a row.
        while (attempts < 50 && loadedCount < (grid.length * 20) / 100) {
            int idx = randomBetween(0, grid.length - 1);
            if (grid[idx] == 0) {
                // Every placed cell gets 1 or 2, so 0 keeps meaning empty.
                grid[idx] = (byte) randomBetween(1, 2);
                loadedCount++;
                attempts = 0;
            } else {
                attempts++;
            }
        }
    }

    /**
     * Builds a screen-sized tile map. The lower band is filled with random tiles, topped by an edge row;
     * the rows above use repeating tile patterns.
     *
     * @param layerType 1 makes the lower band 80% of the screen height and skips the two top rows; otherwise 45%
     * @return the tile map, or null if the tile images are not loaded
     */
    private static final int[] buildTileMap(int layerType) {
        // Returns null and allocates nothing when either image is missing, so callers must allow
        // for a null map.
        if (images[22] == null || images[23] == null) return null;

        // Four 32-px columns per 128 px of width plus eight spare columns. A 240×320 screen gives
        // cols = 4 × (1 + 2) = 12 and rows = 320 / 32 + 1 = 11.
        int[] layer = new int[4 * (screenWidth / 128 + 2) * (screenHeight / 32 + 1)];
        int tileId = 0;
        // Band height in rows. At 320 px high, layerType 1 gives 256 / 32 = 8 rows and any other
        // value gives 144 / 32 = 4 rows.
        int height = (screenHeight * (layerType == 1 ? 80 : 45) / 100) / 32;
        int cols = 4 * (screenWidth / 128 + 2);
        int rows = screenHeight / 32 + 1;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // The bottom `height` rows are random. Each of the ten special ids comes from one
                // of 31 draws, and the other 21 draws pick a plain tile from 0 to 3.
                if (y >= rows - height) {
                    switch (randomBetween(0, 30)) {
                        case 0: tileId = 7; break;
                        case 1: tileId = 13; break;
                        case 2: tileId = 12; break;
                        case 3: tileId = 8; break;
                        case 4: tileId = 11; break;
                        case 5: tileId = 10; break;
                        case 6: tileId = 9; break;
                        case 7: tileId = 6; break;
                        case 8: tileId = 5; break;
                        case 9: tileId = 4; break;
                        default: tileId = randomBetween(0, 3); break;
                    }
                } else if (y == rows - height - 1) {
                    switch (x % 4) {
                        case 0: tileId = 63; break;
                        case 1: tileId = 64; break;
                        case 2: tileId = 65; break;
                        case 3: tileId = 66; break;
                        default: break;
                    }
                } else if (y == 0 && layerType != 1) {
                    switch (x % 4) {
                        case 0: tileId = 27; break;
                        case 1: tileId = 20; break;
                        case 2: tileId = 28; break;
                        case 3: tileId = 30; break;
                        default: break;
                    }
                } else if (y == 1 && layerType != 1) {
                    switch (x % 4) {
                        case 0: tileId = 39; break;
                        case 1: tileId = 40; break;
                        case 2: tileId = 41; break;
                        case 3: tileId = 42; break;
                        default: break;
                    }
                } else if (y % 2 == 0) {
                    switch (x % 4) {
                        case 0: tileId = 55; break;
                        case 1: tileId = 56; break;
                        case 2: tileId = 57; break;
                        case 3: tileId = 58; break;
                        default: break;
                    }
                } else {
                    switch (x % 4) {
                        case 0: tileId = 47; break;
                        case 1: tileId = 48; break;
                        case 2: tileId = 49; break;
                        case 3: tileId = 50; break;
                        default: break;
                    }
                }
                // Stored row-major, so the tile at (x, y) is at y × cols + x.
                layer[y * cols + x] = tileId;
            }
        }
        return layer;
    }

    /**
     * Applies the cheat codes found in the input buffer. Each matching code clears the buffer
     * and changes the game state.
     *
     * @param key the level number used by the level-jump code
     */
    private static final void processInput(int key) {
        // The switch has only a default, so every key runs the same checks, and key matters only
        // to the level jump.
        switch (key) {
            default: {
                // Level jump
                int statsId = key;
                // Every match puts the filler back, and the filler holds no digits, so later
                // checks in this method cannot match. At most one code acts per call, and an
                // earlier check wins. The level jump clears the buffer even when key is out of
                // range.
                if (inputBuffer.indexOf("927786") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // Valid levels are 1 to 30 for currencyType 0 and 1 to 15 otherwise. With
                    // currencyType 1 they are moved up by 30, so key 5 gives statsId 35 and
                    // selectedLevel 34.
                    int maxChapterScore = (currencyType == 0 ? 30 : 15);
                    if (statsId > 0 && statsId <= maxChapterScore) {
                        statsId = statsId + (currencyType == 1 ? 30 : 0);
                        menuState = 0;
                        clearPendingSlots();
                        selectedLevel = statsId - 1;
                        gameMode = 2;
                        setScreen(110, false);
                    }
                }

                if (inputBuffer.indexOf("52287686") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    baseFrame += 100000;
                }

                if (inputBuffer.indexOf("529633") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    ammoCount = 0;
                    combo = 0;
                    menuState = 0;
                    clearPendingSlots();
                }

                if (inputBuffer.indexOf("946637") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    menuState = 0;
                    clearPendingSlots();
                    gameMode = 2;
                    setScreen(110, false);
                    setActiveRegions(false);
                }

                if (inputBuffer.indexOf("223836737") != -1) {
                    sessionValid = !sessionValid;
                    inputBuffer = "XXXXXXXXXX";
                }

                // Sets the ammo count from offset 2 of the selected config record and shows a
                // message for 20 ticks. Text is wrapped to screenWidth minus 40% minus 5 px, which
                // is 139 px on a 240 px screen.
                if (inputBuffer.indexOf("7693727") != -1) {
                    ammoCount = configParams[selectedIndex2 * 44 + 2];
                    messageTimer = 20;
                    menuLabels = wrapText(getString(124), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    menuState = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("84635377") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    sessionLocked = !sessionLocked;
                }

                if (inputBuffer.indexOf("7842433") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    ammoCount = 0;
                    menuState = 0;
                    clearPendingSlots();
                }

                if (inputBuffer.indexOf("465879") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    ammoCount = 1;
                }

                if (inputBuffer.indexOf("364882623") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    baseFrame += 500000;
                }

                if (inputBuffer.indexOf("6824") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // Takes away 10, with a floor of 0: 25 becomes 15 and 7 becomes 0.
                    ammoCount = ammoCount > 10 ? ammoCount - 10 : 0;
                }

                // This code and the next two each set exactly one of attackCooldown, bonusC and
                // bonusB to a nonzero value and zero the other two. The code at the end of this
                // group zeros all three.
                if (inputBuffer.indexOf("48249") != -1) {
                    bonusB = 0;
                    attackCooldown = 400;
                    bonusC = 0;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(122), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    menuState = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("744353") != -1) {
                    bonusB = 0;
                    attackCooldown = 0;
                    bonusC = 400;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(126), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    menuState = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("5697433") != -1) {
                    bonusB = 200;
                    attackCooldown = 0;
                    bonusC = 0;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(123), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    menuState = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("2867429") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    baseFrame += 2000;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(121), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    menuState = 0;
                    clearPendingSlots();
                }

                if (inputBuffer.indexOf("68378463") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // With currencyType 0, bonusPoints loses 500 with a floor of 0. Otherwise any
                    // shortfall comes out of bonusTotal. For example, bonusPoints 200 and
                    // bonusTotal 1000 end as 0 and 700, and bonusTotal never goes below 0.
                    if (currencyType == 0) {
                        bonusPoints = bonusPoints - 500 > 0 ? bonusPoints - 500 : 0;
                    } else if (bonusPoints < 500) {
                        bonusTotal -= 500 - bonusPoints;
                        bonusPoints = 0;
                        bonusTotal = bonusTotal > 0 ? bonusTotal : 0;
                    } else {
                        bonusPoints = bonusPoints - 500;
                    }
                    messageTimer = 20;
                    menuLabels = wrapText(getString(125), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    menuState = 0;
                    clearPendingSlots();
                }

                if (inputBuffer.indexOf("26843683") != -1) {
                    bonusB = 0;
                    attackCooldown = 0;
                    bonusC = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("8463688") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // Resets bonusPoints to offset 0 of the current levelGroup's record.
                    bonusPoints = levelParams[levelGroup * 41 + 0];
                    menuState = 0;
                    clearPendingSlots();
                }
            }
        }
    }

    /**
     * Called when a pointer (touch or mouse) is pressed on the screen.
     * Stores the coordinates and routes the press through region-based hit testing.
     *
     * @param x touch X coordinate
     * @param y touch Y coordinate
     */
    protected void onPointerPressed(int x, int y) {
        // While exiting, any press ends the MIDlet through destroyApp(false) instead of being
        // handled.
        if (exiting) {
            destroyApp(false);
            return;
        }
        if (active) return;
        // On screen 50 the top-left 30×30 px corner acts as key 42 and skips region handling.
        if (screenId == 50 && x <= 30 && y <= 30) {
            handleKey(42);
            return;
        }
        // Screen 111 sends its releases to nothing that clears drag state, so that state is reset
        // here at each press.
        if (screenId == 111) {
            dragX = 0;
            dragY = 0;
            dragDeltaX = 0;
            dragDeltaY = 0;
            dragged = false;
        }
        pointerX = x;
        pointerY = y;
        
        if (!busy2 && !active && !exiting) {
            // Screen 111 forwards touches to its panel.
            if (screenId == 111 && eventListener != null && screenId > 30) {
                eventListener.handlePointer(x, y);
            } else if (!gestureAborted) {
                // Sync default region states outside the list screens
                if (screenId < 30 || screenId >= 100) {
                    updateRegionStates();
                }
                // findRegion may return -1. onRegionPress still records it as the hovered region,
                // then returns.
                onRegionPress(findRegion(x, y), x, y);
            }
        }
    }

    /**
     * Called when the pointer is released after being pressed.
     * Handles the corner buttons and softkeys, then routes the release to the region handler.
     *
     * @param x final X coordinate of pointer
     * @param y final Y coordinate of pointer
     */
    protected void onPointerReleased(int x, int y) {
        if (active || exiting) return;

        // The corner button and softkeys react only to taps. After a drag the release goes
        // straight to region handling.
        if (!dragged) {
            // Top-right corner button
            int menuW = Math.max(32, imageInfo[layoutData[456] * 6 + 4]);
            int menuH = Math.max(32, imageInfo[layoutData[456] * 6 + 5]);
            // A release in the top-right box is always used up here. On screens 102 and 111
            // nothing happens.
            if (x > screenWidth - menuW && x < screenWidth && y > 0 && y < menuH) {
                if (screenId != 102 && screenId != 111) {
                    handleKey(48);
                }
                return;
            }

            int softkeyW = Math.max(32, imageInfo[layoutData[12] * 6 + 4]);
            int softkeyH = Math.max(32, imageInfo[layoutData[12] * 6 + 5]);
            // bottomPad lets the right softkey zone reach 10 px higher on screens 103 to 106 and
            // 110. List screens and all other screens keep 0.
            int bottomPad = 0;
            if (screenId >= 30 && screenId < 100) {
                bottomPad = 0;
            } else if (screenId == 106 || screenId == 103 || screenId == 104 || screenId == 105 || screenId == 110) {
                bottomPad = 10;
            }

            // Bottom-left left softkey.
            if (x > 10 - softkeyW / 2 && x < 10 + softkeyW + softkeyW / 2 + 0 && y > screenHeight - softkeyH && y < screenHeight) {
                if (screenId != 105) {
                    handleKey(-6);
                    return;
                }
            } else if (x > screenWidth - 10 - softkeyW - 0 && x < screenWidth && y > screenHeight - softkeyH - bottomPad && y < screenHeight && !busy2) {
                // Bottom-right right softkey.
                handleKey(-7);
                return;
            }
        }

        pointerX = x;
        pointerY = y;
        dragDeltaX = 0;
        dragDeltaY = 0;

        // While busy2 is set, any other release acts as key 48 in place of region handling.
        if (busy2 && !active && !exiting) {
            handleKey(48);
        } else {
            onRegionRelease(findRegion(x, y), x, y);
        }
    }

    /**
     * Called on pointer drag (touch move while held).
     * Accumulates the drag distance and updates hover, scroll and drag-step state.
     *
     * @param x current X coordinate
     * @param y current Y coordinate
     */
    protected void onPointerDragged(int x, int y) {
        if (active || exiting) return;

        // Any drag movement clears the scroll-zone value, even when busy2 then blocks the rest of
        // the handling.
        if (scrollLock != 0) {
            scrollLock = 0;
        }

        if (busy2) return;

        // Deltas add up across events until checkDragThreshold, a region change, setActiveRegions
        // or a release sets them back to zero.
        dragDeltaX += x - pointerX;
        dragDeltaY += y - pointerY;
        pointerX = x;
        pointerY = y;

        // A positive tipHeight means the press began inside a list area, so vertical movement
        // feeds the dragY that clampScroll steps on.
        if (tipHeight > 0) {
            dragY += dragDeltaY;
        }

        // After an abort the rest of the gesture is ignored until the release resets
        // gestureAborted.
        if (gestureAborted) {
            dragDeltaX = 0;
            dragDeltaY = 0;
            return;
        }

        int regionIdx = findRegion(x, y);
        // A change of region is handled by onRegionEnter only, and this event does no scrolling.
        if (hoveredRegion != regionIdx) {
            onRegionEnter(regionIdx, hoveredRegion, y);
            return;
        }

        if (screenId >= 30 && screenId < 100) {
            // Computes the step height here if the press did not set it.
            if (tipHeight < 0) {
                updateTipHeight(y);
            }
            // Does nothing while tipHeight is still -1, which happens outside the list area.
            clampScroll(tipHeight);
        } else if (dragged) {
            if (screenId == 102) {
                // Every 10 px of vertical drag acts as one key press
                if (dragY > 10) {
                    handleKey(-1);
                    dragY -= 10;
                } else if (dragY < -10) {
                    handleKey(-2);
                    dragY += 10;
                }
            } else if (screenId == 105) {
                applyAccumulatedDrag(x, y);
            }
        }
    }

    // === Scrollable List Region Management ===
    /** Array of defined touch/click interaction regions (hit-test targets) */
    static int[][] menuRegions = (int[][]) null;

    /** Default/fallback region array (used when menu regions are off) */
    static int[][] defaultRegions = (int[][]) null;

    /** Currently active region array (either menuRegions or defaultRegions) */
    static int[][] activeRegions = (int[][]) null;

    /** Number of regions added to menuRegions */
    static int regionCount = 0;

    /** Index of currently hovered region (-1 = none) */
    static int hoveredRegion = -1;

    /** Whether currently using custom menu regions vs default */
    static boolean useMenuRegions = false;

    /** Set when a drag leaves a scroll zone into a plain area; the rest of the drag is ignored */
    static boolean gestureAborted = false;

    /** Set when a drag moves from a plain area into a scroll zone */
    static boolean dragPerformed = false;

    /** Drag threshold exceeded (moved >= 5px in either axis) */
    static boolean dragged = false;

    /** Latest pointer X coordinate */
    static int pointerX = 0;

    /** Latest pointer Y coordinate */
    static int pointerY = 0;

    /** Delta X since last pointer event */
    static int dragDeltaX = 0;

    /** Delta Y since last pointer event */
    static int dragDeltaY = 0;

    /** Accumulated drag distance X */
    static int dragX = 0;

    /** Accumulated drag distance Y */
    static int dragY = 0;

    /** Packed value of the scroll zone under the pointer (0 = none) */
    static int scrollLock = 0;

    /** Drag distance per list step in pixels (-1 = not set) */
    static int tipHeight = -1;

    /** Height of the list content being scrolled */
    static int listHeight = 0;

    /** Height of the clipping viewport (visible area) */
    static int clipHeight = 0;

    /** Y coordinate where the list area starts */
    static int listStart = 0;

    /** Height of one list row in pixels */
    static int rowHeight = 0;

    /** Panel that takes pointer input on screen 111 (null = not active) */
    static MoreGamesPanel eventListener = null;

    // === Touch Region and Scroll State Methods ===

    /**
     * Allocates a fresh region array for menu-defined interaction regions.
     * Each region is stored as 3 ints: packed x/y (lower/upper 16 bits), packed w/h, packed type/parameter.
     * Syncs menuRegions and activeRegions if custom menu regions are in use.
     *
     * @param count number of regions to allocate
     */
    static void allocateRegions(int count) {
        // The array is reused when the count matches, and clearRegions then marks every slot
        // unused either way.
        if (menuRegions == null || menuRegions.length != count) {
            menuRegions = new int[count][3];
            // Keeps activeRegions in step with the new array. Without this, findRegion would go on
            // testing the old array.
            if (useMenuRegions) {
                activeRegions = menuRegions;
            }
        }
        clearRegions();
    }

    /**
     * Initializes default fallback regions for general UI (full-screen area + bottom-centered button).
     * Sets activeRegions to defaultRegions if not using menu regions.
     */
    static void initDefaultRegions() {
        // With no images the default regions stay unset, and findRegion gets nothing from them.
        if (images == null) return;
        if (defaultRegions == null) {
            defaultRegions = new int[2][3];
        }
        // Region 0 covers the whole screen from (0, 0) with type 2 and parameter 0.
        defaultRegions[0][0] = 0;
        // The height goes in the upper 16 bits and the width in the lower 16 bits. The short casts
        // mean sizes must fit in a signed 16-bit value.
        defaultRegions[0][1] = (((short) screenHeight) << 16) & 0xFFFF0000 | ((short) screenWidth) & 0xFFFF;
        defaultRegions[0][2] = 2;
        int btnW = Math.max(32, imageInfo[layoutData[12] * 6 + 4]);
        int btnH = Math.max(32, imageInfo[layoutData[12] * 6 + 5]);
        // A button centred at the bottom edge, sized like the softkey image with a minimum of 32
        // px. On a 240×320 screen with a 32×32 image it sits at (104, 288).
        defaultRegions[1][0] = (((short) screenHeight - btnH) << 16) & 0xFFFF0000 | (((short) screenWidth / 2) - btnW / 2) & 0xFFFF;
        defaultRegions[1][1] = (((short) btnH) << 16) & 0xFFFF0000 | ((short) btnW) & 0xFFFF;
        // -65535 is 0xFFFF0001 in 32 bits: type 1 in the low half and parameter -1 in the high
        // half.
        defaultRegions[1][2] = -65535;
        if (!useMenuRegions) {
            activeRegions = defaultRegions;
        }
    }

    /**
     * Resets all regions to inactive state and clears drag deltas.
     */
    static void clearRegions() {
        if (menuRegions != null) {
            int i = menuRegions.length;
            while (--i >= 0) {
                // Packs -1 into both halves. A negative type makes findRegion skip the slot until
                // addRegion writes over it.
                menuRegions[i][2] = (((short) -1) << 16) & 0xFFFF0000 | (short) -1 & 0xFFFF;
            }
        }
        // Filling starts again from slot 0, so addRegion must be called again for every region
        // that is still wanted.
        regionCount = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
    }

    /**
     * Registers a new interactive region.
     * If allocated space is exhausted, silently ignores the call.
     *
     * @param x left edge
     * @param y top edge
     * @param w width
     * @param h height
     * @param type region type (stored in the low 16 bits)
     * @param param value passed with the region (stored in the high 16 bits)
     * @return true if region was added successfully
     */
    static boolean addRegion(int x, int y, int w, int h, int type, int param) {
        int id = type;
        // Once the array is full, the call stores nothing and returns false.
        if (menuRegions == null || menuRegions.length <= regionCount) {
            return false;
        }
        // y goes in the high half and x in the low half, each cut to 16 bits, so coordinates must
        // fit in −32768 to 32767.
        menuRegions[regionCount][0] = (((short) y) << 16) & 0xFFFF0000 | ((short) x) & 0xFFFF;
        menuRegions[regionCount][1] = (((short) h) << 16) & 0xFFFF0000 | ((short) w) & 0xFFFF;
        // Only the low 16 bits of param survive the shift. A negative type makes the region
        // invisible to findRegion.
        menuRegions[regionCount][2] = (param << 16) & 0xFFFF0000 | (short) id & 0xFFFF;
        regionCount++;
        return true;
    }

    /**
     * Accumulates dragDeltaX/Y into dragX/Y and sets 'dragged' once a 5px threshold is exceeded.
     * On list screens only vertical drag is accumulated, and only when the list is taller than the viewport.
     */
    static void checkDragThreshold() {
        if (screenId >= 30 && screenId < 100) {
            // List screens add only vertical movement, and only when the content is taller than
            // the viewport. They never set dragged.
            if (dragDeltaY != 0 && listHeight > clipHeight) {
                dragY += dragDeltaY;
            }
        } else {
            if (screenId == 102) {
                dragY += dragDeltaY;
            } else if (screenId == 105) {
                dragX += dragDeltaX;
                dragY += dragDeltaY;
            }
            // The current deltas count as well, so one fast move sets dragged. On screen 102,
            // dragDeltaX 6 is not added to dragX but still passes the check.
            if (Math.abs(dragX) >= 5 || Math.abs(dragY) >= 5 || Math.abs(dragDeltaX) >= 5 || Math.abs(dragDeltaY) >= 5) {
                dragged = true;
            }
        }
        // Clearing the deltas means each movement is added only once.
        dragDeltaX = 0;
        dragDeltaY = 0;
    }

    /**
     * Called when pointer enters a new region (drag across regions).
     * Manages hover state, list scrolling, scroll-zone state and gesture abort detection.
     *
     * @param newRegion newly entered region index
     * @param oldRegion previously hovered region index
     * @param y pointer Y coordinate
     */
    void onRegionEnter(int newRegion, int oldRegion, int y) {
        hoveredRegion = newRegion;
        short newAction = -1;
        short oldAction = -1;

        if (newRegion >= 0) {
            newAction = (short) (activeRegions[newRegion][2] & 0xFFFF);
            // The parameter is sign-extended from the high half, so negative values come through
            // intact.
            short param = (short) ((activeRegions[newRegion][2] & 0xFFFF0000) >> 16);
            switch (newAction) {
                case 0: // list item
                    // The selection follows the pointer, but hoveredRegion goes back to the old
                    // region. As a result every later move calls this method again, and a release
                    // over the item never matches hoveredRegion, so it cannot confirm the item.
                    selectedIndex = param;
                    hoveredRegion = oldRegion;
                    // No scrolling while the pointer is in the list area and the region index is
                    // below pageCount.
                    if (y >= listStart && newRegion < pageCount) {
                        break;
                    }
                    // The window moves by one row toward the region. The lower clamp runs last, so
                    // a list shorter than a page stays at 0. With 10 items and 4 per page the
                    // offset stays between 0 and 6.
                    if (newRegion < scrollOffset) {
                        scrollOffset--;
                    }
                    if (newRegion >= pageCount) {
                        scrollOffset++;
                    }
                    if (scrollOffset > itemCount - pageCount) {
                        scrollOffset = itemCount - pageCount;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    break;
                case 3:
                    // Type 3 puts its parameter in the low half of scrollLock and type 4 puts it
                    // in the high half, with the other half zero.
                    scrollLock = (((short) 0) << 16) & 0xFFFF0000 | ((short) param) & 0xFFFF;
                    break;
                case 4:
                    scrollLock = (((short) param) << 16) & 0xFFFF0000 | ((short) 0) & 0xFFFF;
                    break;
            }
        }

        // Leaving a scroll zone clears the value it set. This runs after the new region's own
        // update.
        if (oldRegion >= 0) {
            oldAction = (short) (activeRegions[oldRegion][2] & 0xFFFF);
            switch (oldAction) {
                case 3:
                case 4:
                    scrollLock = 0;
                    break;
            }
        }

        // A drag from a plain area (type 2) into a scroll zone is recorded as a deliberate drag.
        if (newAction == 3 || newAction == 4) {
            if (oldAction == 2) {
                dragPerformed = true;
            }
        }

        // A drag that starts in a scroll zone and moves out into a plain area, with no earlier
        // deliberate drag, is aborted for the rest of the gesture.
        if (!dragPerformed && (oldAction == 3 || oldAction == 4)) {
            if (newAction == 2) {
                gestureAborted = true;
                dragDeltaX = 0;
                dragDeltaY = 0;
            }
        }
    }

    /**
     * Moves the list selection by one step per threshold of vertical drag and
     * clamps scroll offset and selection index to the list bounds.
     *
     * @param threshold drag distance per step; negative disables stepping
     */
    void clampScroll(int threshold) {
        // Callers pass -1 for "not set", and that makes the method do nothing.
        if (threshold < 0) {
            return;
        }
        // Each call steps at most once, however many thresholds dragY covers, and any remainder is
        // discarded. A positive dragY, meaning movement down the screen, moves the selection
        // toward the top.
        if (dragY > threshold) {
            scrollOffset--;
            selectedIndex--;
            dragY = 0;
        }
        if (dragY < -threshold) {
            scrollOffset++;
            selectedIndex++;
            dragY = 0;
        }
        // selectedIndex stays between 0 and itemCount − 1. The lower clamp runs last, so an empty
        // list leaves it at 0.
        if (selectedIndex > itemCount - 1) {
            selectedIndex = itemCount - 1;
            dragY = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
            dragY = 0;
        }
        // The scroll window is clamped to 0 to itemCount − pageCount in the same way.
        if (scrollOffset > itemCount - pageCount) {
            scrollOffset = itemCount - pageCount;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Called when pointer presses a region.
     * Sets scroll-zone state, or on screen 105 hits or aims at the target.
     *
     * @param regionId region under pointer
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     */
    void onRegionPress(int regionId, int x, int y) {
        hoveredRegion = regionId;
        // On list screens the press position decides whether later vertical drags step the list.
        if (screenId >= 30 && screenId < 100) {
            updateTipHeight(y);
        }
        if (regionId == -1) {
            return;
        }
        short action = (short) (activeRegions[regionId][2] & 0xFFFF);
        short param = (short) ((activeRegions[regionId][2] & 0xFFFF0000) >> 16);
        switch (action) {
            // Type 2 acts only on screen 105. A press on the selected unit sends -5, and a press
            // anywhere else aims at that point.
            case 2:
                if (screenId != 105) {
                    break;
                }
                if (hitTestUnit(x, y)) {
                    handleKey(-5);
                    break;
                }
                aimAtTarget(x, y);
                break;
            case 3:
                scrollLock = (((short) 0) << 16) & 0xFFFF0000 | ((short) param) & 0xFFFF;
                break;
            case 4:
                scrollLock = (((short) param) << 16) & 0xFFFF0000 | ((short) 0) & 0xFFFF;
                break;
        }
    }

    /**
     * Called when pointer is released (completing tap or drag gesture).
     * Dispatches the tap for the released region and resets all drag state.
     *
     * @param regionId final region under pointer (or -1)
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     */
    void onRegionRelease(int regionId, int x, int y) {
        // Screen 111 returns before the reset below, which is why onPointerPressed clears its drag
        // state.
        if (screenId == 111) {
            return;
        }
        // True on list screens and on every screen except 102, 103, 104, 106 and 110. Those five
        // go to handleInput instead.
        if (screenId >= 30 && screenId < 100 || screenId != 102 && screenId != 110 && screenId != 106 && screenId != 103 && screenId != 104) {
            // Acts only when the release lands on the region that was hovered and the gesture was
            // not aborted.
            if (regionId >= 0 && hoveredRegion == regionId && !gestureAborted) {
                short action = (short) (activeRegions[regionId][2] & 0xFFFF);
                short param = (short) ((activeRegions[regionId][2] & 0xFFFF0000) >> 16);
                switch (action) {
                    case 0: // list item
                        // Items in the bottom 21 px (16 + 5) are ignored. On a 320 px screen that
                        // is y ≥ 299.
                        if (y >= screenHeight - 16 - 5) {
                            break;
                        }
                        // The first tap selects an item, and a second tap on the same item
                        // confirms it with -5.
                        if (selectedIndex == param) {
                            handleKey(-5);
                        } else {
                            selectedIndex = param;
                        }
                        break;
                    case 1: // key press (if no drag)
                        if (dragged) {
                            break;
                        }
                        // A type-1 region sends its parameter only when it sits at index 1, such
                        // as the default bottom button, which sends -1.
                        if (regionId == 1) {
                            handleKey(param);
                        }
                        break;
                    case 2: // tap
                        delayTicks = 888;
                        break;
                    case 7: // direct key
                        handleKey(param);
                        break;
                    case 3:
                    case 4: // scroll zones
                        scrollLock = 0;
                        break;
                }
            }
        } else {
            handleInput(regionId, x, y);
        }
        // Every gesture field is reset, and tipHeight goes back to -1 so the next press works it
        // out again.
        hoveredRegion = -1;
        gestureAborted = false;
        dragPerformed = false;
        dragged = false;
        dragDeltaX = 0;
        dragDeltaY = 0;
        dragX = 0;
        dragY = 0;
        tipHeight = -1;
    }

    /**
     * Returns the current scroll offset in pixels for touch regions.
     * For list screens (screenId 30-99), returns rowHeight * scrollOffset;
     * screens 34 and 61 use double the row height.
     *
     * @return scroll offset in pixels
     */
    static int getScrollPixels() {
        // Example: scrollOffset 3 with rowHeight 20 gives 60 px, or 120 px on screens 34 and 61.
        if (screenId >= 30 && screenId < 100) {
            if (screenId == 34 || screenId == 61) {
                return scrollOffset * (rowHeight * 2);
            }
            return scrollOffset * rowHeight;
        }
        return 0;
    }

    /**
     * Hit-test for a pointer position against all active regions, searching from the last one.
     * Applies the scroll offset to list item regions (type 0) before hit testing.
     *
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     * @return region index, or -1 for no hit
     */
    static int findRegion(int x, int y) {
        if (activeRegions == null) {
            return -1;
        }
        // Searches from last to first, so later regions win where they overlap. The default button
        // at index 1 beats the full-screen region at index 0.
        int i = activeRegions.length;
        while (--i >= 0) {
            // Regions with a negative type are cleared or turned off and are skipped.
            if ((short) (activeRegions[i][2] & 0xFFFF) >= 0) {
                short regionX = (short) (activeRegions[i][0] & 0xFFFF);
                int regionY = (short) ((activeRegions[i][0] & 0xFFFF0000) >> 16);
                short regionW = (short) (activeRegions[i][1] & 0xFFFF);
                short regionH = (short) ((activeRegions[i][1] & 0xFFFF0000) >> 16);
                // List items are stored at list positions and moved up by the scroll. An item at y
                // = 100 with 60 px of scroll is tested at y = 40.
                if ((short) (activeRegions[i][2] & 0xFFFF) == 0) {
                    regionY -= getScrollPixels();
                }
                // Hit test
                if (x >= regionX && x <= regionX + regionW && y >= regionY && y <= regionY + regionH) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Switches between using custom menu regions or default fallback regions.
     *
     * @param enabled true to use menu regions, false for defaults
     */
    static void setActiveRegions(boolean enabled) {
        if (enabled) {
            activeRegions = menuRegions;
            useMenuRegions = true;
        } else {
            activeRegions = defaultRegions;
            useMenuRegions = false;
        }
        // Hover, abort, deltas and scroll-zone state are dropped so that a gesture does not carry
        // them into the other region set. dragged and the accumulated drag are left as they are.
        gestureAborted = false;
        hoveredRegion = -1;
        dragDeltaX = 0;
        dragDeltaY = 0;
        scrollLock = 0;
    }

    /**
     * Draws the bottom-right softkey sprite (except on screen 101) and the top-right menu button sprite.
     *
     * @param graphics rendering target graphics context
     */
    static void drawMenu(Graphics graphics) {
        if (screenId != 101) {
            // Fills sprite record 1. Offsets 4 and 5 place the softkey 10 px in from the right and
            // bottom edges, and offsets 3 and 6 get fixed values before drawSprite reads the
            // record.
            layoutData[15] = 2;
            layoutData[18] = 20;
            layoutData[16] = screenWidth - imageInfo[layoutData[12] * 6 + 4] - 10;
            layoutData[17] = screenHeight - 10 - imageInfo[layoutData[12] * 6 + 5];
            drawSprite(graphics, 1, -1, -1, -1, -1);
        }
        // Sprite record 38 sits flush in the top-right corner, the same box that onPointerReleased
        // treats as the corner button.
        layoutData[459] = 0;
        layoutData[462] = 20;
        layoutData[460] = screenWidth - imageInfo[layoutData[456] * 6 + 4];
        layoutData[461] = 0;
        drawSprite(graphics, 38, -1, -1, -1, -1);
    }

    /**
     * Handles a pointer release on screens 102, 103, 104, 105, 106 and 110.
     *
     * @param regionId region under pointer (unused)
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     * @return always false
     */
    public boolean handleInput(int regionId, int x, int y) {
        if (screenId > 30) {
            switch (screenId) {
                case 102:
                    delayTicks = 888;
                    break;
                case 103:
                case 104:
                case 106:
                case 110:
                    // On these screens any release confirms with -5, whatever region lies under
                    // it.
                    handleKey(-5);
                    break;
                case 105:
                    // On screen 105 only a release inside the selected unit confirms.
                    if (hitTestUnit(x, y)) {
                        handleKey(-5);
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Sets the types of the default regions for the current screen.
     */
    void updateRegionStates() {
        // Only screen 101 turns on the bottom button (type 1, parameter -1). Everywhere else it
        // gets type -1, which findRegion skips, so only the full-screen region answers.
        switch (screenId) {
            case 101:
                defaultRegions[0][2] = 2;
                defaultRegions[1][2] = -65535;
                break;
            default:
                defaultRegions[1][2] = -1;
                break;
        }
    }

    /**
     * Sets the drag distance per list step: one font line when the pointer is inside
     * the list area of a list screen, otherwise -1.
     *
     * @param y pointer Y coordinate
     */
    void updateTipHeight(int y) {
        int height = -1;
        // Only list mode 1, taken from the low four bits of listFlags, gives a step height. Every
        // other mode leaves -1.
        switch (listFlags & 0xf) {
            case 1:
                // The list area is strictly between 7 + H/4 and that value plus H − 2·(H/4) + 6.
                // For H = 320 that is y from 88 to 252.
                if (screenId >= 30 && screenId < 100 && y > 7 + screenHeight / 4 && y < 7 + screenHeight / 4 + (screenHeight - 2 * (screenHeight / 4)) + 6) {
                    // One line of fonts[4] plus 1 px of drag moves the list by one row.
                    height = 1 + (fonts[4].getHeight() + 0);
                }
                break;
            default:
                break;
        }
        tipHeight = height;
    }

    /**
     * Checks whether a point lies within the sprite of the currently selected object,
     * taking the camera and view offsets into account.
     *
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     * @return true if the point is inside the sprite
     */
    boolean hitTestUnit(int x, int y) {
        // Offset 9 of the selected config record names the sprite record. Its world position is
        // turned into screen coordinates by subtracting the camera and adding the view offset.
        int spriteIndex = configParams[selectedIndex2 * 44 + 9];
        int spriteX = layoutData[spriteIndex * 12 + 4];
        int spriteY = layoutData[spriteIndex * 12 + 5];
        int width = imageInfo[layoutData[spriteIndex * 12 + 0] * 6 + 4];
        int height = imageInfo[layoutData[spriteIndex * 12 + 0] * 6 + 5];
        boolean hit = false;
        int centerX = spriteX - cameraX + offsetX;
        int centerY = spriteY - cameraY + offsetY;
        // The box is centred and the test is strict. A 40×40 sprite at (200, 150) with the camera
        // at (100, 50) and zero offsets takes x from 81 to 119 and y from 81 to 119.
        if (x > centerX - width / 2 && x < centerX + width / 2 && y > centerY - height / 2 && y < centerY + height / 2) {
            hit = true;
        }
        return hit;
    }
}
