/*
 * Keeps the static state and drawing helpers of a MIDlet. It scrolls text through a fixed pool of
 * ten slots, loads images and draws sprite frames from packed int tables, draws outlined text,
 * digit strings and a bordered text box, and detects suspend from gaps between paints or ticks. It
 * also handles keys for menu screens and keeps a small packed key/value store. Every
 * drawScrollingText call takes the next slot through scrollSlotIndex, so slots match texts by call
 * order within a pass. resetScrollSlots clears slots at or above scrollResetLevel, which setScreen
 * and key handling raise. Sprites point into imageInfo, images and animations by stride offsets.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Destructor extends MIDlet implements CommandListener {

    static boolean started = false;
    // Each slot: [0] used, [1] start delay, [2] step delay, [3] offset, [4] text extent,
    // [5] level, [6] direction, [7] wrap, [8] vertical
    public static int[][] scrollSlots;
    /**
     * Next slot drawScrollingText will use. Each call increments it, and once it reaches 10
     * further calls draw nothing.
     */
    public static int scrollSlotIndex;
    /**
     * resetScrollSlots clears slots whose stored level is at least this value; -1 means nothing
     * pending. setScreen sets 0, which clears all slots, and list navigation sets 2 or 1.
     */
    public static int scrollResetLevel;

    static {
        // Ten slots of nine ints, all zero, so every slot starts unused and is set up on its first
        // draw.
        scrollSlots = new int[10][9];
        scrollSlotIndex = 0;
        scrollResetLevel = 0;
    }

    /**
     * -1 means no paint seen yet, and checkPaintGap replaces it with the current time on its first
     * call.
     */
    private static long lastPaintTime = -1L;
    private static long lastTickTime = -1L;
    /**
     * Set when a gap of over five seconds is seen and cleared by the next normal gap, so onResume
     * only follows a detected suspend.
     */
    private static boolean suspended = false;
    public static int screen;
    /**
     * Counted before any loading starts, so imagesLoaded / imagesToLoad gives progress during
     * loadImages.
     */
    public static int imagesToLoad;
    public static int imagesLoaded;
    /**
     * While set, animateSprite stops advancing sprites, but only on screens above 100.
     */
    public static boolean paused;
    public static Font[] fonts;
    private static Vector menuItems;
    private static Vector softKeys;
    private static Vector textLines;
    // Packed entries: key in bits 0-9, value in bits 10-17, extra from bit 18
    private static Vector packedValues;
    /**
     * Pool of distinct strings; textLines holds indices into it rather than the strings.
     */
    private static Vector strings;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int itemCount;
    private static int visibleCount;
    /**
     * Highlighted item. In list menus handleKey keeps scrollTop <= selection < scrollTop +
     * visibleCount.
     */
    private static int selection;
    private static int scrollTop;
    /**
     * The low four bits pick the key handling in handleKey: 1 scrolls text, 2 is a command list
     * and 5 is an option list.
     */
    private static int menuType;
    private static int pendingScreen;
    private static boolean transitionPending;
    private static int keyCode;
    private static boolean fullRedraw;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Current choice per option row. Rows whose options[n][0] is 0 cycle through options[n].length
     * - 1 choices.
     */
    public static byte[] optionIndex;
    public static byte[][] options;
    // 12 ints per sprite
    public static int[] sprites = null;
    // 6 ints per image
    public static int[] imageInfo = null;
    public static Image[] images = null;
    /**
     * Each row holds [0] the loop limit, or -1 for endless, then one frame offset per step from
     * [1] on.
     */
    public static int[][] animations = (int[][]) null;
    /**
     * World position shown at viewX, viewY. World sprites are shifted by viewX - cameraX and viewY
     * - cameraY.
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    public static Destructor instance;
    /**
     * Counts key 42 presses on screen 50; reaching exactly 10 switches to screen 64.
     */
    public static short secretCount = 0;

    /**
     * Draws one text through the next scroll slot, advancing that slot's animation once before
     * drawing. Vertical 0 draws lines[0] in one row and slides it sideways when it is wider than
     * the clip. Otherwise all lines are stacked and scroll upward when there are more than three.
     * Style 1 draws with drawOutlinedText in the three band colours; any other style draws plain
     * text in color. The level is kept in the slot for resetScrollSlots.
     */
    public static void drawScrollingText(Graphics graphics, String[] lines, Font font, int x, int y, int anchor,
                                         int color, int topColor, int midColor, int bottomColor, int outlineColor,
                                         int clipX, int clipY, int clipWidth, int clipHeight, boolean scroll,
                                         int level, int style, int wrap, int vertical) {
        // Past the tenth call in a pass nothing is animated or drawn.
        if (scrollSlotIndex < 10) {
            // A used slot is animated. An unused one is set up below and drawn at offset 0 on this
            // call.
            if (scrollSlots[scrollSlotIndex][0] == 1) {
                if (scrollSlots[scrollSlotIndex][8] == 0) {
                    // Only text wider than the clip moves. Field 1 counts a pause and field 2
                    // counts steps: the offset moves 4 pixels every third call, and each end of
                    // travel waits five calls.
                    if (scroll && scrollSlots[scrollSlotIndex][4] > clipWidth) {
                        if (scrollSlots[scrollSlotIndex][1] == 0) {
                            if (scrollSlots[scrollSlotIndex][2] == 0) {
                                // Direction 0 moves forward. Without wrap the text stops once its
                                // right edge reaches the clip edge; extent 150 and clip 100 stop
                                // at offset 52 after 13 steps, then reverse. With wrap it
                                // re-enters from the right at -clipWidth once it has passed fully.
                                if (scrollSlots[scrollSlotIndex][6] == 0) {
                                    scrollSlots[scrollSlotIndex][3] += 4;
                                    if (scrollSlots[scrollSlotIndex][7] == 0) {
                                        if (scrollSlots[scrollSlotIndex][3] >= scrollSlots[scrollSlotIndex][4] - clipWidth) {
                                            scrollSlots[scrollSlotIndex][6] = 1;
                                            scrollSlots[scrollSlotIndex][1] = 5;
                                        }
                                    } else if (scrollSlots[scrollSlotIndex][3] >= scrollSlots[scrollSlotIndex][4]) {
                                        scrollSlots[scrollSlotIndex][3] = -clipWidth;
                                    }
                                } else {
                                    // Backward travel ends at offset 0, and after the pause the
                                    // text moves forward again.
                                    scrollSlots[scrollSlotIndex][3] -= 4;
                                    if (scrollSlots[scrollSlotIndex][3] <= 0) {
                                        scrollSlots[scrollSlotIndex][6] = 0;
                                        scrollSlots[scrollSlotIndex][1] = 5;
                                    }
                                }
                                scrollSlots[scrollSlotIndex][2] = 2;
                            } else {
                                scrollSlots[scrollSlotIndex][2]--;
                            }
                        } else {
                            scrollSlots[scrollSlotIndex][1]--;
                        }
                    }
                } else if (scroll && lines.length > 3) {
                    if (scrollSlots[scrollSlotIndex][1] == 0) {
                        if (scrollSlots[scrollSlotIndex][2] == 0) {
                            scrollSlots[scrollSlotIndex][3] += 5;
                            if (scrollSlots[scrollSlotIndex][3] >= scrollSlots[scrollSlotIndex][4]) {
                                // After the block has passed fully it restarts below the visible
                                // area at four line heights plus 3; font height 12 gives -51.
                                scrollSlots[scrollSlotIndex][3] = -(4 * (font.getHeight() + 0) + 3);
                            }
                            scrollSlots[scrollSlotIndex][2] = 2;
                        } else {
                            scrollSlots[scrollSlotIndex][2]--;
                        }
                    } else {
                        scrollSlots[scrollSlotIndex][1]--;
                    }
                }
            } else if (vertical == 0) {
                scrollSlots[scrollSlotIndex][0] = 1;
                scrollSlots[scrollSlotIndex][1] = 5;
                scrollSlots[scrollSlotIndex][3] = 0;
                scrollSlots[scrollSlotIndex][4] = textWidth(lines[0], font);
                scrollSlots[scrollSlotIndex][5] = level;
                scrollSlots[scrollSlotIndex][6] = 0;
                scrollSlots[scrollSlotIndex][7] = wrap;
                scrollSlots[scrollSlotIndex][8] = 0;
            } else {
                scrollSlots[scrollSlotIndex][0] = 1;
                scrollSlots[scrollSlotIndex][1] = 5;
                scrollSlots[scrollSlotIndex][3] = 0;
                // The extent covers one extra line plus 1-pixel gaps; 5 lines of height 12 give
                // 6*12+5 = 77. Three lines or fewer give 0, and the block stays still.
                scrollSlots[scrollSlotIndex][4] = lines.length > 3 ? (lines.length + 1) * (font.getHeight() + 0) + lines.length * 1 : 0;
                scrollSlots[scrollSlotIndex][5] = level;
                scrollSlots[scrollSlotIndex][6] = 2;
                scrollSlots[scrollSlotIndex][7] = wrap;
                scrollSlots[scrollSlotIndex][8] = 1;
            }
            // Turns the anchor into a top-left point with the Graphics bits (1 horizontal centre,
            // 8 right, 2 vertical centre, 32 bottom), then draws with 20, which is top and left.
            if (scrollSlots[scrollSlotIndex][8] == 0) {
                if ((anchor & 1) != 0) {
                    x -= textWidth(lines[0], font) / 2;
                }
                if ((anchor & 8) != 0) {
                    x -= textWidth(lines[0], font);
                }
                if ((anchor & 2) != 0) {
                    y -= (font.getHeight() + 0) / 2;
                }
                if ((anchor & 0x20) != 0) {
                    y -= font.getHeight() + 0;
                }
                // Centred or right-aligned text wider than the clip would start left of the clip,
                // so it starts at the clip edge and the offset moves it.
                if (scrollSlots[scrollSlotIndex][4] > clipWidth && ((anchor & 1) != 0 || (anchor & 8) != 0)) {
                    x = clipX;
                }
                if (style == 1) {
                    // The clip array is built new for each call because drawOutlinedText widens it
                    // in place.
                    drawOutlinedText(graphics, lines[0], font, x - scrollSlots[scrollSlotIndex][3] + 2, y, 20,
                            topColor, midColor, bottomColor, outlineColor, new int[]{
                            clipX - 1, clipY, clipWidth + 2, clipHeight});
                } else {
                    graphics.setFont(font);
                    graphics.setColor(color);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.drawString(lines[0], x - scrollSlots[scrollSlotIndex][3], y, 20);
                }
            } else {
                // Moves up by one pitch for each visible line beyond the first, with at most three
                // lines counted, and by the scroll offset. Three lines with a fonts[2] height of
                // 12 start at y - 26.
                int lineY = y - ((lines.length > 3 ? 3 : lines.length) - 1) * (fonts[2].getHeight() + 0 + 1) - scrollSlots[scrollSlotIndex][3];
                for (int line = 0; line < lines.length; line++) {
                    if (style == 1) {
                        drawOutlinedText(graphics, lines[line], font, x, lineY, anchor, topColor, midColor,
                                bottomColor, outlineColor, new int[]{
                                clipX - 1, clipY - 1, clipWidth + 2, clipHeight + 2 + 0});
                    } else {
                        graphics.setFont(font);
                        graphics.setColor(color);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight + 0);
                        graphics.drawString(lines[line], x, lineY - scrollSlots[scrollSlotIndex][3], anchor);
                    }
                    // The line pitch is fonts[2] height plus 1, whatever font is passed in.
                    lineY += fonts[2].getHeight() + 0 + 1;
                }
            }
            // The next text drawn in this pass takes the next slot.
            scrollSlotIndex++;
        }
    }

    /**
     * Clears every slot whose level is at or above scrollResetLevel, so those texts restart at
     * offset 0 with a fresh pause, then sets -1. Level 0 clears all slots, since unused slots hold
     * level 0 as well. Each clearing pass first sleeps 50 ms.
     */
    private static void resetScrollSlots() {
        if (scrollResetLevel != -1) {
            try {
                Thread.sleep(50L);
            } catch (Exception _ex) {
            }
            for (int i = 0; i < scrollSlots.length; i++) {
                if (scrollSlots[i][5] >= scrollResetLevel) {
                    scrollSlots[i] = new int[9];
                }
            }
            scrollResetLevel = -1;
        }
    }

    /**
     * Loads each image not yet loaded whose level bit is set in its mask. Levels below 100 test
     * bit 0, and level 100+n tests bit n, so level 103 tests bit 3. The first pass counts into
     * imagesToLoad and the second loads. A failed load leaves the image null but still counts
     * toward imagesLoaded.
     */
    private static final void loadImages(int level) {
        imagesToLoad = 0;
        imagesLoaded = 0;
        for (int index = 0; index < imageInfo.length / 6; index++) {
            if (1 == (1 & imageInfo[index * 6 + 0] >> (level < 100 ? 0 : level - 100)) && images[index] == null) {
                imagesToLoad++;
            }
        }
        // Asks for a collection before the new images are decoded.
        System.gc();
        for (int index = 0; index < imageInfo.length / 6; index++) {
            if (1 == (1 & imageInfo[index * 6 + 0] >> (level < 100 ? 0 : level - 100)) && images[index] == null) {
                try {
                    // The name is /i plus the resource number padded to two digits, so 7 gives
                    // /i07.png.
                    images[index] = Image.createImage(new StringBuffer().append("/i").append(imageInfo[index * 6 + 3] < 10 ? "0" : "")
                            .append(imageInfo[index * 6 + 3]).append(".png").toString());
                    // Derives the frame size from the sheet: 96x32 with 4 columns and 2 rows gives
                    // 24x16 frames.
                    if (imageInfo[index * 6 + 4] == -1) {
                        imageInfo[index * 6 + 4] = images[index].getWidth() / imageInfo[index * 6 + 1];
                        imageInfo[index * 6 + 5] = images[index].getHeight() / imageInfo[index * 6 + 2];
                    }
                } catch (Exception _ex) {
                }
                imagesLoaded++;
            }
        }
    }

    /**
     * Draws one frame by clipping to a frame-sized rectangle and shifting the whole sheet so the
     * wanted cell falls inside it. Nothing is drawn if the image is not loaded or the frame lies
     * fully off screen. A clipX of -1 clips to the full screen instead of the given rectangle.
     */
    public static void drawSprite(Graphics graphics, int sprite, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (images[sprites[sprite * 12 + 0]] != null) {
            int x = sprites[sprite * 12 + 4];
            int y = sprites[sprite * 12 + 5];
            int frameWidth = imageInfo[sprites[sprite * 12 + 0] * 6 + 4];
            int frameHeight = imageInfo[sprites[sprite * 12 + 0] * 6 + 5];
            int anchor = sprites[sprite * 12 + 6];
            int frame = sprites[sprite * 12 + 3];
            int columns = imageInfo[sprites[sprite * 12 + 0] * 6 + 1];
            // Animated sprites add the current step's offset. Others that have an animation add
            // its first offset only.
            if (1 == sprites[sprite * 12 + 2]) {
                frame += animations[sprites[sprite * 12 + 7]][sprites[sprite * 12 + 8] + 1];
            } else if (sprites[sprite * 12 + 7] != -1) {
                frame += animations[sprites[sprite * 12 + 7]][1];
            }
            // sprite positioned in world coordinates
            if (1 == sprites[sprite * 12 + 1]) {
                x = x - cameraX + viewX;
                y = y - cameraY + viewY;
            }
            if ((anchor & 2) != 0) {
                y -= frameHeight / 2;
            }
            if ((anchor & 0x20) != 0) {
                y -= frameHeight;
            }
            if ((anchor & 1) != 0) {
                x -= frameWidth / 2;
            }
            if ((anchor & 8) != 0) {
                x -= frameWidth;
            }
            // Skips frames lying entirely outside the screen.
            if (x > screenWidth || y > screenHeight || x + frameWidth < 0 || y + frameHeight < 0) {
                return;
            }
            if (clipX == -1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            graphics.clipRect(x, y, frameWidth, frameHeight);
            // The sheet shifts left by column times width and up by row times height; frame 5 with
            // 4 columns of 16x16 draws at x-16, y-16. Sprite 5 uses images[23] for frames above
            // 63.
            graphics.drawImage(sprite == 5 && frame > 63 ? images[23] : images[sprites[sprite * 12 + 0]],
                    x - frame % columns * frameWidth, y - frame / columns * frameHeight, 20);
        }
    }

    /**
     * Advances a sprite's animation by one tick. Field 10 counts up to field 9 scaled by 100/80,
     * so 8 gives 10 and a step lasts 11 calls; then the step index moves on. At the last step it
     * wraps to 0 and counts a loop while the count is below the limit minus 1. A limit of 3
     * therefore plays three times and then holds the last step, and -1 loops forever.
     */
    public static void animateSprite(int sprite) {
        if (!paused || screen <= 100) {
            if (sprites[sprite * 12 + 10] < sprites[sprite * 12 + 9] * 100 / 80) {
                sprites[sprite * 12 + 10]++;
            } else {
                sprites[sprite * 12 + 10] = 0;
                if (sprites[sprite * 12 + 8] < animations[sprites[sprite * 12 + 7]].length - 1 - 1) {
                    sprites[sprite * 12 + 8]++;
                } else if (animations[sprites[sprite * 12 + 7]][0] == -1
                        || sprites[sprite * 12 + 11] < animations[sprites[sprite * 12 + 7]][0] - 1) {
                    sprites[sprite * 12 + 8] = 0;
                    sprites[sprite * 12 + 11]++;
                }
            }
        }
    }

    /**
     * Draws a one-pixel outline, then redraws the text under three clips so each horizontal band
     * takes its own colour. The clip array is widened in place, one pixel left and up and three in
     * size, so callers pass a fresh array.
     */
    private static void drawOutlinedText(Graphics graphics, String s, Font font, int x, int y, int anchor,
                                         int topColor, int midColor, int bottomColor, int outlineColor, int[] clip) {
        int width = textWidth(s, font);
        int height = font.getHeight() + 0;
        clip[0]--;
        clip[1]--;
        clip[2] += 3;
        clip[3] += 3;
        if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        if ((anchor & 0x20) != 0) {
            y -= height;
        }
        if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        if ((anchor & 8) != 0) {
            x -= width;
        }
        graphics.setFont(font);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        graphics.setColor(outlineColor);
        // Four offset copies in the outline colour form the border behind the fill.
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x, y + 1, 20);
        // three horizontal bands, each in its own colour
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        graphics.setColor(topColor);
        // With height 12 the top band spans y-5 to y+4 and the middle band y+4 to y+8.
        graphics.clipRect(x, y - 5, width, 5 + height / 3);
        graphics.drawString(s, x, y, 20);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        graphics.setColor(midColor);
        graphics.clipRect(x, y + height / 3, width, height / 3);
        graphics.drawString(s, x, y, 20);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        graphics.setColor(bottomColor);
        // The bottom band starts at 2*((height-1)/3), which is 6 for height 12, so it overlaps the
        // middle band and runs 5 pixels past the text.
        graphics.clipRect(x, y + 2 * ((height - 1) / 3), width, height / 3 + 5);
        graphics.drawString(s, x, y, 20);
    }

    /**
     * Draws a number string from the digit sheet when images[5] is loaded, otherwise as plain text
     * in color. Sprite 4's fields (sprites[48] to [59]) are rewritten for each character, with the
     * frame set to the glyph: digits 0-9, 'x' 10, '$' 11, 'o' 12. Spaces advance x without
     * drawing, and any other character makes Integer.parseInt throw.
     */
    private static void drawDigits(Graphics graphics, String s, Font font, int x, int y, int anchor, int color) {
        if (images[5] != null) {
            if ((anchor & 1) != 0) {
                // Centring uses the cell width: 4 characters of 8 pixels move x left by 16.
                x -= s.length() * imageInfo[sprites[48] * 6 + 4] / 2;
            }
            if ((anchor & 8) != 0) {
                x -= s.length() * imageInfo[sprites[48] * 6 + 4];
            }
            if ((anchor & 2) != 0) {
                y -= imageInfo[sprites[48] * 6 + 5] / 2;
            }
            if ((anchor & 0x20) != 0) {
                y -= imageInfo[sprites[48] * 6 + 5];
            }
            for (int index = 0; index < s.length(); index++) {
                if (s.charAt(index) != ' ') {
                    int digit;
                    if (s.charAt(index) == 'x') {
                        digit = 10;
                    } else if (s.charAt(index) == '$') {
                        digit = 11;
                    } else if (s.charAt(index) == 'o') {
                        digit = 12;
                    } else {
                        digit = Integer.parseInt(s.substring(index, index + 1));
                    }
                    sprites[51] = digit;
                    sprites[52] = x;
                    sprites[53] = y;
                    drawSprite(graphics, 4, -1, -1, -1, -1);
                }
                x += imageInfo[sprites[48] * 6 + 4];
            }
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(color);
            if ((anchor & 1) != 0) {
                x -= textWidth(s, font) / 2;
            }
            if ((anchor & 8) != 0) {
                x -= textWidth(s, font);
            }
            if ((anchor & 2) != 0) {
                y -= (font.getHeight() + 0) / 2;
            }
            if ((anchor & 0x20) != 0) {
                y -= font.getHeight() + 0;
            }
            graphics.drawString(s, x, y, 20);
        }
    }

    /**
     * Draws a filled, bordered box sized to the widest line, then each line centred through
     * drawScrollingText in outlined style. Each line therefore takes one scroll slot, and lines
     * wider than the box scroll, except on screen 101.
     */
    private static void drawTextBox(Graphics graphics, String[] lines, Font font, int x, int y, int anchor,
                                    int backColor, int borderColor, int textColor, int topColor, int midColor,
                                    int bottomColor, int outlineColor, int level) {
        int maxWidth = 0;
        for (int line = 0; line < lines.length; line++) {
            if (textWidth(lines[line], font) > maxWidth) {
                maxWidth = textWidth(lines[line], font);
            }
        }
        maxWidth += 2;
        int lineHeight = font.getHeight() + 0;
        // Adds 7 pixels of margin per side, capped at the screen width minus 14; a 200-pixel line
        // on a 176-pixel screen gives 162.
        int boxWidth = maxWidth + 14;
        if (boxWidth > screenWidth - 14) {
            boxWidth = screenWidth - 14;
        }
        // 3 pixels above and below plus lines with 1-pixel gaps; 2 lines of 12 give 31.
        int boxHeight = lineHeight * lines.length + 6 + (lines.length - 1) * 1;
        if ((anchor & 1) != 0) {
            x -= boxWidth / 2;
        }
        if ((anchor & 8) != 0) {
            x -= boxWidth;
        }
        if ((anchor & 2) != 0) {
            y -= boxHeight / 2;
        }
        if ((anchor & 0x20) != 0) {
            y -= boxHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(backColor);
        graphics.fillRect(x, y, boxWidth, boxHeight + 0);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, boxWidth, boxHeight + 0);
        for (int line = 0; line < lines.length; line++) {
            drawScrollingText(graphics, new String[]{lines[line]}, font, x + boxWidth / 2,
                    y + 3 + line * (1 + lineHeight), 17, textColor, topColor, midColor, bottomColor, outlineColor,
                    x + 7, y, boxWidth - 14, boxHeight + 0, screen != 101, level, 1, 0, 0);
        }
    }

    /**
     * More than five seconds since the last paint sets suspended and calls onSuspend; the next
     * call with a short gap calls onResume once. The first call only records the time.
     */
    private static void checkPaintGap() {
        if (lastPaintTime == -1L) {
            lastPaintTime = System.currentTimeMillis();
        }
        if (lastPaintTime < System.currentTimeMillis() - 5000L) {
            suspended = true;
            onSuspend();
        } else if (suspended) {
            suspended = false;
            onResume();
        }
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Same check timed from ticks. It shares the suspended flag with checkPaintGap, so whichever
     * sees a short gap first calls onResume.
     */
    private static void checkTickGap() {
        if (lastTickTime == -1L) {
            lastTickTime = System.currentTimeMillis();
        }
        if (lastTickTime < System.currentTimeMillis() - 5000L) {
            suspended = true;
            onSuspend();
        } else if (suspended) {
            suspended = false;
            onResume();
        }
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Handles keyCode. On screens below 30 any key skips ahead with a transition: 0-4 go to 31 and
     * 6 goes to 32. Other screens first map the soft keys to their commands, then navigate by
     * menuType. fullRedraw starts true and is cleared only when text scrolling moves.
     */
    private static final void handleKey() {
        fullRedraw = true;
        if (screen < 30) {
            switch (screen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    if (screen != 6) {
                        setScreen(31, true);
                        break;
                    }
                    setScreen(32, true);
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case -7:
                    if (rightSoftKey > -1 && softKeys != null) {
                        // The low 14 bits of a stored entry are the command id.
                        runCommand(((Integer) softKeys.elementAt(rightSoftKey)).intValue() & 0x3fff, false);
                        return;
                    }
                    break;
                case -6:
                    if (leftSoftKey > -1 && softKeys != null) {
                        runCommand(((Integer) softKeys.elementAt(leftSoftKey)).intValue() & 0x3fff, false);
                        return;
                    }
                    break;
                case 42:
                    if (screen == 50 && ++secretCount == 10) {
                        setScreen(64, false);
                    }
                    break;
                default:
                    break;
            }
            switch (menuType & 0xf) {
                // Text view: selection and scrollTop move together and stop once the last
                // visibleCount items are shown.
                case 1:
                    switch (keyCode) {
                        case -2:
                        case 56:
                            if (selection < itemCount - visibleCount) {
                                selection++;
                                scrollTop = selection;
                                fullRedraw = false;
                            }
                            break;
                        case -1:
                        case 50:
                            if (selection > 0) {
                                selection--;
                                scrollTop = selection;
                                fullRedraw = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Command list: select runs the highlighted command, and moving restarts scrolling
                // of slots at level 2 or above.
                case 2:
                    switch (keyCode) {
                        case -5:
                        case 53:
                            if (menuItems != null) {
                                runCommand(((Integer) menuItems.elementAt(selection)).intValue() & 0x3fff, false);
                            }
                            break;
                        case -2:
                        case 56:
                            if (selection < itemCount - 1) {
                                selection++;
                                scrollResetLevel = 2;
                                if (selection - scrollTop >= visibleCount) {
                                    // Keeps the highlight on the bottom row; visibleCount 4,
                                    // scrollTop 0 and a move to 4 give scrollTop 1.
                                    scrollTop = selection - visibleCount + 1;
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            if (selection > 0) {
                                selection--;
                                scrollResetLevel = 2;
                                if (selection < scrollTop) {
                                    scrollTop = selection;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Option list: bits 14-21 of the item choose an options row. Select and right
                // cycle forward, left cycles backward, only for rows whose [0] is 0.
                case 5:
                    switch (keyCode) {
                        case -5:
                        case -4:
                        case 53:
                        case 54:
                            {
                                int option = ((Integer) menuItems.elementAt(selection)).intValue() >> 14 & 0xff;
                                if (options != null && option < options.length && options[option] != null) {
                                    scrollResetLevel = 2;
                                    if (options[option][0] == 0) {
                                        // Wraps at options[option].length - 1 choices, so length 4
                                        // cycles 0, 1, 2, 0.
                                        if (optionIndex[option] + 1 + 1 >= options[option].length) {
                                            optionIndex[option] = 0;
                                        } else {
                                            optionIndex[option]++;
                                        }
                                    }
                                }
                                break;
                            }
                        case -3:
                        case 52:
                            {
                                int option = ((Integer) menuItems.elementAt(selection)).intValue() >> 14 & 0xff;
                                if (options != null && option < options.length && options[option] != null) {
                                    scrollResetLevel = 2;
                                    if (options[option][0] == 0) {
                                        if (optionIndex[option] - 1 < 0) {
                                            // Stepping back from 0 goes to the last choice.
                                            optionIndex[option] = (byte) (options[option].length - 1 - 1);
                                        } else {
                                            optionIndex[option]--;
                                        }
                                    }
                                }
                                break;
                            }
                        case -2:
                        case 56:
                            if (selection < itemCount - 1) {
                                // Level 1 also restarts the level-1 slots.
                                scrollResetLevel = 1;
                                selection++;
                                if (selection - scrollTop >= visibleCount) {
                                    scrollTop = selection - visibleCount + 1;
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            if (selection > 0) {
                                scrollResetLevel = 1;
                                selection--;
                                if (selection < scrollTop) {
                                    scrollTop = selection;
                                }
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
    }

    /**
     * Linear search on the low 10 bits; returns the first match or -1.
     */
    private static final int findPacked(int key) {
        for (int index = 0; index < packedValues.size(); index++) {
            if ((((Integer) packedValues.elementAt(index)).intValue() & 0x3ff) == key) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Replaces the entry for key or appends a new one. The key must fit 10 bits and the value 8,
     * or they spill into the next field; key 3, value 5, extra 1 pack to 3 + 5120 + 262144 =
     * 267267.
     */
    private static final void storePacked(int key, int value, int extra) {
        int packed = key | value << 10 | extra << 18;
        int index = findPacked(key);
        if (index == -1) {
            packedValues.addElement(new Integer(packed));
        } else {
            packedValues.setElementAt(new Integer(packed), index);
        }
    }

    /**
     * A missing key reads as 0.
     */
    private static final int packedValue(int key) {
        int index = findPacked(key);
        if (index == -1) {
            return 0;
        }
        return ((Integer) packedValues.elementAt(index)).intValue() >> 10 & 0xff;
    }

    private static final int packedExtra(int key) {
        int index = findPacked(key);
        if (index == -1) {
            return 0;
        }
        // An arithmetic shift, so a negative extra comes back negative.
        return ((Integer) packedValues.elementAt(index)).intValue() >> 18;
    }

    /**
     * leaveScreen runs while screen still holds the old id, then enterScreen runs with the new
     * one. With transition set, the target is also kept in pendingScreen and Fader.start is called
     * with GameCanvas.current. A scrollResetLevel of 0 clears every scroll slot at the next reset.
     */
    public static final void setScreen(int screenId, boolean transition) {
        leaveScreen();
        if (transition) {
            Destructor.transitionPending = transition;
            Destructor.pendingScreen = screenId;
            Fader.start(GameCanvas.current);
        }
        screen = screenId;
        enterScreen();
        scrollResetLevel = 0;
    }

    /**
     * Wraps s to the screen width minus 20 with fonts[4] and stores each line as its index in
     * strings, adding one to itemCount per line. A negative i appends, otherwise lines are
     * inserted at i. Does nothing while textLines is null.
     */
    private static final void addText(String s, int i) {
        if (textLines == null) {
            return;
        }
        int j = -1;
        String[] lines = wrapText(s, fonts[4], screenWidth - 10
                - 0 - 10 - 0 - 0);
        if (i < 0) {
            for (; ++j < lines.length; itemCount++) {
                textLines.addElement(new Integer(indexOfString(lines[j], strings)));
            }

        } else {
            for (; ++j < lines.length; itemCount++) {

                textLines.insertElementAt(new Integer(indexOfString(lines[j], strings)), i);
            }

        }
    }

    /**
     * Reads five fonts from the resource; a failed read leaves the remaining entries null, and the
     * stream is always closed.
     */
    private static final void loadFonts() {
        InputStream stream = null;
        fonts = new Font[5];
        try {
            stream = instance.getClass().getResourceAsStream("/f");
            // three bytes per font: face, style, size; 255,255,255 means the default font
            for (int i = 0; i < fonts.length; i++) {
                // At end of stream read returns -1, which & 0xff turns into 255, so a short file
                // gives default fonts.
                int face = stream.read() & 0xff;
                int style = stream.read() & 0xff;
                int size = stream.read() & 0xff;
                if (face == 255 && style == 255 && size == 255) {
                    fonts[i] = Font.getDefaultFont();
                } else {
                    fonts[i] = Font.getFont(face, style, size);
                }
            }
        } catch (Exception _ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception _ex) {
                }
            }
        }
    }

    /**
     * Returns the index of s in the vector, appending s when it is absent, so equal strings share
     * one index.
     */
    private static final int indexOfString(String s, Vector vector) {
        if (vector == null) {
            vector = new Vector<>();
        }
        int i = 0;
        do {
            i = vector.indexOf(s, i);
            if (i == -1) {
                vector.addElement(s);
                i = vector.size() - 1;
                return i;
            }
        } while (((String) vector.elementAt(i)).length() != s.length());
        return i;
    }
}
