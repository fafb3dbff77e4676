/*
 * Boots the game as a MIDlet and holds its shared state in static fields that every method here
 * reads and writes. The constructor loads resources and save records, builds the lookup tables,
 * creates the full-screen canvas, starts its thread and then reads two integer tables from the
 * resource "d". After that, update runs once per tick and sends the pending key and the game logic
 * to the game (screenId below 100) or menu (100 and up) paths. paint picks a renderer by the same
 * screenId ranges. handleKey and releaseKey share lastKey, delayTicks, keyProcessed and keyHeld so
 * that a tap is handled once and a held key repeats. applyScreenChange and loadScreenResources
 * build and tear down screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static; the single instance is stored in both instance and instance2, and it
 * serves as the MIDlet for the display, as the command listener and as the class used for resource
 * lookups.
 */
public final class Destructor
        extends MIDlet implements CommandListener {
    static boolean active = false;
    static boolean exiting = false;
    public static int drawCounter = 0;
    public static int idleTicks = 0;
    private static long lastTickTime = -1L;
    public static int screenId;
    public static boolean paused;
    public static boolean pauseOptionSelected = false;
    private static Destructor instance2;
    private static GameCanvas canvas;
    private static Vector commandQueue;
    private static Vector elementIds;
    private static Vector itemList;
    private static Vector altListItems;
    private static Vector entityList;
    private static Vector choiceTexts;
    public static Random random;
    private static Image background;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int flags;
    private static boolean screenChanged;
    private static boolean hardMode;
    private static boolean needsReload;
    private static boolean keyLocked;
    // 888 means that no key is pending
    private static int delayTicks;
    /**
     * The key that set the pending code. releaseKey ignores releases of any other key, so
     * releasing a different key never cancels the pending one.
     */
    private static int lastKey;
    /**
     * Cleared by handleKey and set once update has handled the pending key. If the key is released
     * before any tick, delayTicks survives, so a quick tap is still handled once on the next tick.
     */
    private static boolean keyProcessed;
    /**
     * True from press to release. While it stays true, update keeps delayTicks and handles the
     * same key again every tick.
     */
    private static boolean keyHeld;
    /**
     * When set, update clears keyHeld after each handling, so a held key acts only once.
     */
    private static boolean repeatDisabled;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private static Vector eventQueue;
    public static byte[] saveData;
    public static byte[][] choiceLinks;
    /**
     * Read and written by fixed index. drawButtonBar writes indices 435 to 438 and reads 432,
     * which are 36*12 plus 0 and 3 to 6, matching the element 36 it passes to drawSprite.
     */
    public static int[] layoutData = null;
    // six ints per image entry
    public static int[] imageInfo = null;
    public static Image[] images = null;
    public static int[][] animSequences = null;
    public static byte[] headerBytes;
    public static Destructor instance;
    public static int[] levelParams;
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
    public static Graphics offscreenGraphics;
    public static Image offscreenImage;
    public static int scrollPhaseX;
    public static int scrollPhaseY;
    /**
     * Tile numbers for drawTiles, one byte per cell with a row stride of mapW. generateGrid fills
     * it on the first draw.
     */
    public static byte[] grid;
    /**
     * Tile maps for drawLayer, built once by buildTileMap on first use and then reused.
     */
    public static int[] animCacheA;
    public static int[] animCacheB;
    private static int previousScreen;
    private static boolean suppressEnter;
    public static short keyCounter = 0;
    /**
     * Reset to ten X characters each time the menu is paused.
     */
    private static String inputBuffer = "XXXXXXXXXX";
    static MoreGamesPanel eventListener = null;
    /**
     * Copied from eventListener.enabled; when it is false the panel reference is dropped again.
     */
    static boolean hasCheckpoint = false;
    static boolean checkResult = false;
    static int[] colorPalette;

    /**
     * Fills the screen with tiles from images[0] and scrolls them horizontally. For tile number n
     * the code takes sheet column n % numCols and row n / numCols, and shifts the whole sheet so
     * that this cell lands in the clipped square. Example: with numCols 3, tileW 16 and tile 5,
     * the cell is at column 2, row 1, so the sheet is drawn 32 pixels left and tileH up. Anchor 20
     * is Graphics.TOP | Graphics.LEFT.
     */
    public static final void drawTiles(Graphics graphics) {
        if (images[0] != null) {
            int tileW = imageInfo[4 + (layoutData[36] * 6)];
            int tileH = imageInfo[5 + (layoutData[36] * 6)];
            int numCols = imageInfo[1 + (layoutData[36] * 6)];
            // The grid row stride is the number of whole tiles across plus three. The inner loop
            // runs x up to screenWidth + tileW inclusive, which is two columns beyond the whole
            // tiles. Example: width 176 and tileW 16 give a stride of 14, and the loop draws
            // columns 0 to 12.
            int mapW = (screenWidth / imageInfo[4 + (layoutData[36] * 6)]) + 3;

            if (grid == null)
                generateGrid();

            for (int y = 0; y < screenHeight; y += tileH) {
                for (int x = 0; x <= (screenWidth + tileW); x += tileW) {
                    // scrollPhaseX moves the columns left in twelfths of a tile; with tileW 16 a
                    // phase of 6 shifts them 8 pixels.
                    int drawX = x - (tileW * scrollPhaseX / 12);

                    if (drawX <= screenWidth && drawX + 32 >= 0
                            && y <= screenHeight && y + 32 >= 0) {
                        // The clip keeps only the chosen cell of the sheet visible, because
                        // drawImage paints the whole sheet.
                        graphics.setClip(drawX, y, tileW, tileH);
                        graphics.drawImage(images[0], drawX
                                           - (grid[((y / tileH) * mapW) + (x / tileW)] % numCols
                                              * tileW),
                                           y
                        - (grid[((y / tileH) * mapW)
                                + (x / tileW)] / numCols * tileH), 20);
                    }
                }
            }
        }
    }

    /**
     * Draws a second scrolling layer of 32-pixel tiles taken from two sheets. index 1 uses
     * animCacheB and index 0 uses animCacheA, and each map is built the first time it is needed.
     * The columns are shifted left by 32 * scrollPhaseY / 20 pixels, so a phase of 10 moves them
     * 16 pixels.
     */
    public static final void drawLayer(Graphics graphics, int index) {
        if (images[22] != null && images[23] != null) {
            int numCols = imageInfo[1 + (layoutData[60] * 6)];
            // The row stride is four 32-pixel tiles per 128 pixels of width, plus two spare
            // blocks. A width of 240 gives 4 * (1 + 2) = 12 entries per row, while the loop visits
            // 9 columns.
            int mapW = 4 * ((screenWidth / 128) + 2);
            int[] layer = index == 1 ? animCacheB : animCacheA;

            if (layer == null)
                layer = index == 0 ? (animCacheA = buildTileMap(0))
                                   : (animCacheB = buildTileMap(1));

            int y = 0;

            for (int drawY = 0; drawY < screenHeight; drawY += 32) {
                int x = 0;

                for (int drawX = 0;
                        drawX <= (screenWidth + 32);
                        drawX += 32) {
                    int screenX = drawX - (32 * scrollPhaseY / 20);

                    if (screenX <= screenWidth && screenX + 32 >= 0
                            && drawY <= screenHeight && drawY + 32 >= 0) {
                        int tile = layer[(y * mapW) + x];
                        // tiles above 63 come from the second sheet
                        Image image = tile > 63 ? images[23] : images[22];
                        // Rebases numbers from the second sheet to zero, so tile 70 becomes cell 6
                        // of images[23].
                        int index2 = tile > 63 ? tile - 64 : tile;
                        graphics.setClip(screenX, drawY, 32, 32);
                        graphics
                        .drawImage(image,
                                   screenX - ((index2 % numCols) * 32),
                                   drawY - ((index2 / numCols) * 32), 20);
                    }

                    // x and y count map cells separately from pixel positions. They advance even
                    // for cells skipped by the visibility test, so the map index stays aligned.
                    ++x;
                }

                ++y;
            }
        }
    }

    /**
     * Draws a framed bar 24 pixels tall at y. It paints a black outline, a filled body and a
     * two-tone strip along the top and left edges, then draws the two end caps through element 36
     * with frames 0 and 1. With cursorVisible the side margins are 15% of the width instead of
     * 20%; at width 240 that gives barX 36 and barW 168, against 48 and 144.
     */
    private static final void drawButtonBar(Graphics graphics, int y, boolean cursorVisible) {
        int barX = cursorVisible ? screenWidth * 15 / 100 : screenWidth * 20 / 100;
        int barW = cursorVisible
                   ? screenWidth - 2 * (screenWidth * 15 / 100)
                   : screenWidth - 2 * (screenWidth * 20 / 100);
        // The tile renderers leave a small clip behind, so the full screen is restored before the
        // bar is drawn.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(0);
        graphics.fillRect(barX - 3, y, barW + 6, 24);

        graphics.setColor(cursorVisible ? 16768281 : 6898986);
        graphics.fillRect(barX, y + 3, barW, 18);

        graphics.setColor(cursorVisible ? 12230400 : 5189394);
        graphics.fillRect(barX, y + 3, barW, 2);
        graphics.fillRect(barX, y + 3 + 2, 3, 16);

        // The caps are drawn only when the image that element 36 refers to is loaded; otherwise
        // the bar has plain ends.
        if (images[layoutData[432]] != null) {
            layoutData[435] = 0;
            layoutData[438] = 24;
            layoutData[436] = barX;
            layoutData[437] = y;
            drawSprite(graphics, 36, -1, -1, -1, -1);

            layoutData[435] = 1;
            layoutData[438] = 20;
            layoutData[436] = barX + barW;
            layoutData[437] = y;
            drawSprite(graphics, 36, -1, -1, -1, -1);
        }
    }

    /**
     * Opens a resource through the class of instance, so instance must be set first. Both a
     * missing resource and any failure while opening surface as NullPointerException, which
     * callers catch.
     */
    public static DataInputStream openResource(String path)
            throws NullPointerException {
        DataInputStream dis = null;

        try {
            InputStream is = instance.getClass().getResourceAsStream(path);
            if (is != null)
                dis = new DataInputStream(is);

        } catch (Exception e) {
        }

        if (dis == null)
            throw new NullPointerException();
        return dis;
    }

    /**
     * Reads resource "c" as a big-endian int count followed by that many ints. It returns null if
     * opening fails or the count is negative. If the stream ends early, the array comes back with
     * only part of its values filled, because it is allocated before the loop.
     */
    public static int[] readIntArray() {
        int[] result = (int[]) (null);

        try {
            DataInputStream dis = new DataInputStream(openResource("c"));
            int length = dis.readInt();
            result = new int[length];

            for (int i = 0; i < length; ++i)
                result[i] = dis.readInt();

        } catch (Exception e) {
        }

        return result;
    }

    public Destructor() {
        instance2 = this;
        screenId = -1;

        eventQueue = new Vector();
        entityList = new Vector();

        // No key is pending at start.
        delayTicks = 888;

        // Must be set before any resource loading, because openResource resolves resources through
        // instance.
        instance = this;

        random = new Random();
        random.setSeed(System.currentTimeMillis());

        exitIfFailed(loadHeader());

        // The locale is upper-cased, so "en-US" becomes "EN-US"; a null locale is passed on as
        // null.
        String lang = System.getProperty("microedition.locale");

        if (lang != null)
            lang = lang.toUpperCase();

        exitIfFailed(loadLanguage(lang));

        loadFonts();

        reset();

        // A nonzero result from loadSaveData creates the default eight-byte settings and writes
        // them back. The sound paths in this file run only when saveData[2] is 2, which is the
        // value byte 2 ends up with here.
        if (loadSaveData() != 0) {
            saveData = new byte[8];
            choiceLinks = new byte[8][];
            saveData[0] = 0;
            saveData[1] = 0;
            saveData[2] = 1;
            saveData[2] = 2;
            saveData[3] = 1;
            saveData[4] = 0;
            saveData[5] = 0;
            saveData[6] = 0;
            saveData[7] = 0;
            saveSaveData();
        }

        // Record 2 starts as eleven bytes when absent. Its first three bytes are then copied into
        // headerBytes.
        if (!recordStoreExists(2))
            writeRecord(2, new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});

        byte[] temp = readRecord(2);

        headerBytes = new byte[] {temp[0], temp[1], temp[2]};

        // Records 3 and 4 are created with two -1 bytes when absent.
        if (!recordStoreExists(3))
            writeRecord(3, new byte[] {-1, -1});

        if (!recordStoreExists(4))
            writeRecord(4, new byte[] {-1, -1});

        new SoundManager(this);
        canvas = new GameCanvas(this);

        ((Canvas) (canvas)).setFullScreenMode(true);
        screenWidth = ((Displayable) (canvas)).getWidth();
        screenHeight = ((Displayable) (canvas)).getHeight();

        images = new Image[50];
        // Twelve ints per element. Several positions are computed from the screen size, so the
        // table must be built after the size is read.
        layoutData = new int[] {1, 0, 0, 0, screenWidth / 2, 3, 17, -1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, -1, 0, 0,
                             0, 0, 3, 0, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 5, 0,
                             0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 22, 1, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 7, 1, 0, 0, 0,
                             0, 3, -1, 0, 0, 0, 0, 8, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 9, 1, 1, 0, 0, 0, 3, 1, 0,
                             0, 0, 0, 10, 1, 1, 0, 0, 0, 3, 1, 0, 0, 0, 0, 11, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0,
                             12, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 13, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 14, 1, 1,
                             0, 0, 0, 3, 1, 0, 0, 0, 0, 6, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 15, 1, 0, 0, 0, 0, 3,
                             -1, 0, 0, 0, 0, 16, 1, 0, 0, 0, 0, 3, -1, 0, 2, 0, 0, 31, 1, 1, 18, 0, 0, 20, 0, 0, 2,
                             0, 0, 17, 1, 0, 0, 0, 0, 33, -1, 0, 0, 0, 0, 18, 1, 0, 0, 0, 0, 33, -1, 0, 0, 0, 0,
                             19, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 20, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 21, 1, 0,
                             0, 0, 0, 3, -1, 0, 0, 0, 0, 24, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 25, 1, 0, 0, 0, 0,
                             33, -1, 0, 0, 0, 0, 26, 0, 0, 0, screenWidth / 2, screenHeight / 2 + 0, 3, -1, 0, 0,
                             0, 0, 27, 1, 0, 0, 0, 0, 33, -1, 0, 0, 0, 0, 28, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 30,
                             1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 31, 1, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 32, 0, 0, 0,
                             0, 0, 36, -1, 0, 0, 0, 0, 33, 1, 0, 0, 0, 0, 3, -1, 0, 0, 0, 0, 34, 0, 0, 0, 0, 0, 24,
                             -1, 0, 0, 0, 0, 35, 0, 0, 0, screenWidth - 7, 0, 24, -1, 0, 0, 0, 0, 36, 1, 0, 0, 0,
                             0, 33, -1, 0, 0, 0, 0, 37, 0, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0, 29, 0, 0, 0, 0, 0, 20,
                             -1, 0, 0, 0, 0, 4, 0, 0, 0, screenWidth / 2,
                             screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4, 10, -1, 0, 0, 0, 0,
                             38, 0, 0, 0, 0, 0, 20, -1, 0, 0, 0, 0};
        // Six ints per entry. Offsets 4 and 5 start at -1 in every entry.
        imageInfo = new int[] {16777215, 3, 1, 0, -1, -1, 1, 1, 1, 1, -1, -1, 16777215, 5, 1, 2, -1, -1,
                            16777215, 1, 2, 3, -1, -1, 16777214, 1, 1, 4, -1, -1, 16777214, 13, 1, 6, -1, -1,
                            16777214, 1, 4, 7, -1, -1, 16777214, 1, 4, 8, -1, -1, 16777214, 1, 4, 9, -1, -1,
                            16777214, 3, 4, 10, -1, -1, 16777214, 3, 4, 11, -1, -1, 16777214, 1, 4, 12, -1, -1,
                            16777214, 1, 4, 13, -1, -1, 16777214, 1, 4, 14, -1, -1, 16777214, 3, 4, 15, -1, -1,
                            16777214, 6, 3, 37, -1, -1, 16777214, 2, 4, 18, -1, -1, 16777214, 3, 1, 19, -1, -1,
                            16777214, 3, 2, 20, -1, -1, 16777214, 1, 4, 21, -1, -1, 16777214, 1, 4, 22, -1, -1,
                            16777214, 6, 4, 23, -1, -1, 16777215, 8, 8, 16, -1, -1, 16777215, 8, 8, 17, -1, -1,
                            16777214, 2, 4, 24, -1, -1, 16777214, 1, 5, 25, -1, -1, 16777214, 1, 1, 26, -1, -1,
                            16777214, 5, 1, 27, -1, -1, 16777214, 2, 4, 28, -1, -1, 1, 2, 1, 29, -1, -1,
                            16777214, 4, 3, 30, -1, -1, 16777214, 7, 3, 31, -1, -1, 16777214, 1, 1, 32, -1, -1,
                            16777214, 4, 3, 33, -1, -1, 16777214, 1, 1, 34, -1, -1, 16777214, 1, 1, 35, -1, -1,
                            16777214, 1, 1, 36, -1, -1, 16777214, 2, 1, 5, -1, -1, 16777214, 1, 1, 38, -1, -1};
        animSequences = new int[][]{{-1, 0, 1, 2, 1}, {-1, 0, 1, 2}, {-1, 0, 1, 2, 3, 2, 1}, {-1, 0, 1, 2, 3}, {-1, 0, 3, 2, 1}};

        // When exiting is already set, the constructor stops here, before any screen is shown or
        // the thread is started.
        if (exiting)
            return;

        setScreen(0, false);

        ((Displayable) (canvas)).setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);

        // The thread starts only after the canvas is current and screen 0 has been set.
        GameCanvas.gameThread = new Thread(canvas);
        GameCanvas.gameThread.start();

        // The two tables are read after the thread is running. A failure leaves levelParams or
        // configParams null or only partly filled.
        InputStream inputStream = instance.getClass().getResourceAsStream("d");

        // two tables, each a big-endian count followed by that many big-endian ints
        try {
            byte[] temp2 = new byte[4];
            readFully(inputStream, temp2, temp2.length);
            // The four count bytes are masked with 255 to stop sign extension, so the bytes 00 00
            // 01 02 give 258.
            levelParams = new int[((temp2[0] & 255) << 24)
                                  | ((temp2[1] & 255) << 16)
                                  | ((temp2[2] & 255) << 8)
                                  | (temp2[3] & 255)];
            byte[] bytes = new byte[levelParams.length * 4];
            readFully(inputStream, bytes, bytes.length);

            for (int i = 0; i < bytes.length; i += 4) {
                levelParams[i / 4] = ((bytes[i] & 255) << 24)
                                     | ((bytes[i + 1] & 255) << 16)
                                     | ((bytes[i + 2] & 255) << 8)
                                     | (bytes[i + 3] & 255);
            }

            temp2 = new byte[4];
            readFully(inputStream, temp2, temp2.length);
            configParams = new int[((temp2[0] & 0xFF) << 24)
                                   | ((temp2[1] & 0xFF) << 16)
                                   | ((temp2[2] & 0xFF) << 8)
                                   | (temp2[3] & 0xFF)];
            bytes = new byte[configParams.length * 4];
            readFully(inputStream, bytes, bytes.length);

            for (int i = 0; i < bytes.length; i += 4) {
                configParams[i / 4] = ((bytes[i] & 0xFF) << 24)
                                      | ((bytes[i + 1] & 0xFF) << 16)
                                      | ((bytes[i + 2] & 0xFF) << 8)
                                      | (bytes[i + 3] & 0xFF);
            }
        } catch (Exception ex) {
        }

        // The off-screen buffer is a fixed 290 by 290 pixels, whatever the display size.
        offscreenImage = Image.createImage(290, 290);
        offscreenGraphics = offscreenImage.getGraphics();

        clampRecords();

        // Fixed-capacity tables; their sizes bound how many cells, sprites, enemies, bullets and
        // effects can exist at once.
        cellBuffer = new int[160];
        spriteX = new int[25];
        spriteY = new int[25];
        cellStates = new int[30];
        spriteFrames = new int[25];
        enemyTable = new int[35];
        bulletTable = new int[140];
        effectTable = new int[60];
        hitTimers = new int[25];
        itemSlots = new int[25];

        colorPalette = readIntArray();

        instance2.showMessage(GameCanvas.canvasWidth, GameCanvas.canvasHeight, true);

        // The panel is created last and is kept only when it reports itself enabled, in which case
        // it is opened at once.
        eventListener = new MoreGamesPanel(this);
        hasCheckpoint = eventListener.enabled;

        if (hasCheckpoint)
            eventListener.openPanel();
        else
            eventListener = null;
    }

    /**
     * Applies the screenId that is already set. With needsReload, a LoaderThread is prepared and
     * screen 20 is shown instead, and keys are ignored there (see handleKey). Otherwise, for the
     * listed screens screen 20 is painted once before the target is built. Screens below 100 are
     * built and entered with enterState, and the others with enterScreenState, unless
     * suppressEnter is set. Finally the screen size is refreshed and the remembered list position
     * for the screen is restored.
     */
    private static final void applyScreenChange() {
        Thread thread = null;

        if (needsReload) {
            thread = new LoaderThread();
            Destructor.screenId = 20;
        } else {
            switch (Destructor.screenId) {
            case 36:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 101:
            case 102:
            case 107:
            case 108:
            case 109: {
                // show screen 20 for one frame while the new screen is built
                drawCounter = 0;
                idleTicks = 0;
                int savedScreen = Destructor.screenId;
                Destructor.screenId = 20;
                ((Canvas) (canvas)).repaint();

                // serviceRepaints blocks until the paint of screen 20 is done, so screenId can be
                // switched back safely. Without it, the paint could run after the restore and show
                // the half-built target.
                try {
                    ((Canvas) (canvas)).serviceRepaints();
                } catch (Exception e) {
                }

                Destructor.screenId = savedScreen;
                break;
            }

            default:
                break;
            }

            // checkResult is refreshed from Platform.check before every game screen is built.
            if (Destructor.screenId < 100) {
                checkResult = Platform.check();
                buildScreen(Destructor.screenId);
            }
        }

        if (!suppressEnter) {
            if (Destructor.screenId < 100)
                enterState();
            else
                enterScreenState();
        }

        if (canvas != null) {
            screenWidth = ((Displayable) (canvas)).getWidth();
            screenHeight = ((Displayable) (canvas)).getHeight();
            selectedIndex = loadSelectedIndex(Destructor.screenId);
            scrollOffset = loadScrollOffset(Destructor.screenId);
        }

        // The loader starts only after the selection and scroll state are in place.
        if (thread != null)
            thread.start();

        screenChanged = true;
        idleTicks = 0;
    }

    /**
     * Runs screen-specific teardown and loading for the current screenId, then drops list data
     * according to flags.
     */
    private static final void loadScreenResources() {
        switch (screenId) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            try {
                background = null;
                // Screens 0 to 4 load "/6500N.png" with N = screenId + 1, so screen 2 loads
                // "/65003.png". background is nulled first so the old image can be freed before
                // the new one is decoded; a failure leaves it null.
                background = Image.createImage("/" + (65000
                                                      + (screenId + 1))
                                               + ".png");
            } catch (Exception ex) {
            }

            break;

        // Screens 34 and 61 stop all sound when saveData[2] is 0 or 1. When it is 2, sound 1 is
        // restarted unless hardMode is set.
        case 34:
        case 61:
            if (saveData[2] == 0 || saveData[2] == 1) {
                SoundManager.stopAll();
                break;
            }

            if (saveData[2] == 2) {
                if (!hardMode) {
                    if (saveData[2] == 2) {
                        SoundManager.stopAll();
                        SoundManager.play(1);
                    }
                }

                break;
            }

            break;
        }

        if (screenId < 100) {
            // The low four bits of flags choose which list vectors to release. Cases 2 and 5 first
            // store selectedIndex and scrollOffset under the screen id with putEntry.
            switch (flags & 15) {
            case 1:
                altListItems = null;
                break;

            case 2:
                putEntry(screenId, selectedIndex, scrollOffset);
                commandQueue = null;
                itemList = null;
                break;

            case 5:
                putEntry(screenId, selectedIndex, scrollOffset);
                itemList = null;
                choiceTexts = null;
                commandQueue = null;
                break;
            }

            elementIds = null;
        }
    }

    /**
     * Runs one tick: timers, events, any pending key, then the game or menu logic. On menu screens
     * while paused, only events are processed, and idleTicks is held at zero and sound is stopped
     * on every tick.
     */
    public static final void update() {
        updateTimers();

        if (screenId < 100) {
            processEvents();

            if (delayTicks != 888) {
                handleGameKey();
                keyProcessed = true;
            }

            // A key is dropped after one handling when repeat is off or the key is already up;
            // while it is held, it is handled again on the next tick.
            if (repeatDisabled)
                keyHeld = false;

            if (!keyHeld)
                delayTicks = 888;

            updateGame();
        } else {
            processEvents();

            if (paused) {
                idleTicks = 0;
                SoundManager.stopAll();
            } else {
                if (delayTicks != 888) {
                    handleMenuKey();
                    keyProcessed = true;
                }

                if (repeatDisabled)
                    keyHeld = false;

                if (!keyHeld)
                    delayTicks = 888;

                updateMenu();
            }
        }
    }

    /**
     * Screens below 30 use paintScreen, 30 to 99 use paintScreen2, 111 is painted by the panel,
     * and all other screens from 100 up draw a menu list.
     */
    public static final void paint(Graphics graphics) {
        beginPaint();
        drawCounter = 0;
        updateAnimations();

        if (screenId < 30)
            paintScreen(graphics);
        else if (screenId < 100)
            paintScreen2(graphics);
        else if (screenId == 111)
            eventListener.paint(graphics);
        else
            paintMenuList(graphics);
    }

    /**
     * On screen 111 every key except 48 (Canvas.KEY_NUM0) goes to the panel unless the game is
     * paused; while paused, only 48 gets through. Keys are ignored while keyLocked is set or on
     * screen 20. Game screens just record the pending key. On menu screens, -7 switches to screen
     * 50 unless paused, 48 toggles pause, and other keys become pending or, when paused on screen
     * 105, go to processInput.
     */
    public static final void handleKey(int keyCode) {
        if (screenId == 111) {
            if (!paused && keyCode != 48) {
                eventListener.keyPressed(keyCode);
                return;
            }

            if (keyCode != 48)
                return;
        }

        if (!keyLocked && screenId != 20) {
            if (screenId < 100) {
                lastKey = keyCode;
                delayTicks = keyCode;
                keyProcessed = false;
                keyHeld = true;
            } else {
                switch (keyCode) {
                case -7:
                    if (paused) {
                        delayTicks = 888;
                        return;
                    }

                    if (saveData[2] == 2) {
                        SoundManager.stopAll();
                        SoundManager.play(1);
                    }

                    idleTicks = 0;
                    delayTicks = 888;
                    // The current menu screen is remembered before the switch to screen 50.
                    previousScreen = screenId;
                    setScreen(50, true);
                    keyCounter = 0;
                    setActiveRegions(true);

                    if (!paused)
                        return;

                    break;

                case 48:
                    break;

                default:
                    if (!paused) {
                        lastKey = keyCode;
                        delayTicks = keyCode;
                        keyProcessed = false;
                        keyHeld = true;
                        return;
                    }

                    if (screenId == 105)
                        processInput(keyCode);

                    return;
                }

                // toggle the pause state
                if (!paused) {
                    SoundManager.stopAll();
                    inputBuffer = "XXXXXXXXXX";
                } else if (screenId != 102 && saveData[2] == 2) {
                    SoundManager.stopAll();
                    SoundManager.resume();
                }

                paused = !paused;
                pauseOptionSelected = false;
                idleTicks = 0;
                delayTicks = 888;
            }
        }
    }

    /**
     * A release cancels the pending key only if update has already handled it; otherwise the key
     * is kept so a quick tap still counts once.
     */
    public static final void releaseKey(int key) {
        if (lastKey == key) {
            if (keyProcessed)
                delayTicks = 888;

            keyHeld = false;
        }
    }

    /**
     * Only game screens take keys through this path; menu screens ignore it.
     */
    public void onKey(int key) {
        if (screenId < 100)
            handleKey(key);
    }
}
