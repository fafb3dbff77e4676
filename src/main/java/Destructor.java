/*
 * Keeps the static state and drawing helpers of a MIDlet. It scrolls text through a fixed pool of
 * ten slots, loads images and draws sprite frames from packed int tables, draws outlined text,
 * digit strings and a bordered text box, and detects suspend from gaps between paints or ticks. It
 * also handles keys for menu screens and keeps a small packed key/value store. Every
 * drawScrollingText call takes the next slot through scrollSlotIndex, so slots match texts by call
 * order within a pass. resetScrollSlots clears slots at or above scrollResetLevel, which setScreen
 * and key handling raise. Sprites point into imageInfo, images and animations by stride offsets.
 */

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    public static int screenId;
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
    private static Vector commandQueue;
    private static Vector elementIds;
    private static Vector altListItems;
    // Packed entries: key in bits 0-9, value in bits 10-17, extra from bit 18
    private static Vector packedValues;
    /**
     * Pool of distinct strings; textLines holds indices into it rather than the strings.
     */
    private static Vector stringPool;
    private static int prevLinkIndex;
    private static int bottomIndex;
    private static int itemCount;
    private static int pageCount;
    /**
     * Highlighted item. In list menus handleKey keeps scrollTop <= selection < scrollTop +
     * visibleCount.
     */
    private static int selectedIndex;
    private static int scrollOffset;
    /**
     * The low four bits pick the key handling in handleKey: 1 scrolls text, 2 is a command list
     * and 5 is an option list.
     */
    private static int flags;
    private static int targetScreen;
    private static boolean transitionPending;
    private static int pendingKey;
    private static boolean consumed;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Current choice per option row. Rows whose options[n][0] is 0 cycle through options[n].length
     * - 1 choices.
     */
    public static byte[] saveData;
    public static byte[][] choiceLinks;
    // 12 ints per sprite
    public static int[] layoutData = null;
    // 6 ints per image
    public static int[] imageInfo = null;
    public static Image[] images = null;
    /**
     * Each row holds [0] the loop limit, or -1 for endless, then one frame offset per step from
     * [1] on.
     */
    public static int[][] animSequences = null;
    /**
     * World position shown at viewX, viewY. World sprites are shifted by viewX - cameraX and viewY
     * - cameraY.
     */
    public static int worldCameraX;
    public static int worldCameraY;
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
                        graphics.drawString(lines[line], x, lineY, anchor);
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
        if (images[layoutData[sprite * 12 + 0]] != null) {
            int x = layoutData[sprite * 12 + 4];
            int y = layoutData[sprite * 12 + 5];
            int frameWidth = imageInfo[layoutData[sprite * 12 + 0] * 6 + 4];
            int frameHeight = imageInfo[layoutData[sprite * 12 + 0] * 6 + 5];
            int anchor = layoutData[sprite * 12 + 6];
            int frame = layoutData[sprite * 12 + 3];
            int columns = imageInfo[layoutData[sprite * 12 + 0] * 6 + 1];
            // Animated sprites add the current step's offset. Others that have an animation add
            // its first offset only.
            if (1 == layoutData[sprite * 12 + 2]) {
                frame += animSequences[layoutData[sprite * 12 + 7]][layoutData[sprite * 12 + 8] + 1];
            } else if (layoutData[sprite * 12 + 7] != -1) {
                frame += animSequences[layoutData[sprite * 12 + 7]][1];
            }
            // sprite positioned in world coordinates
            if (1 == layoutData[sprite * 12 + 1]) {
                x = x - worldCameraX + viewX;
                y = y - worldCameraY + viewY;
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
            graphics.drawImage(sprite == 5 && frame > 63 ? images[23] : images[layoutData[sprite * 12 + 0]],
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
        if (!paused || screenId <= 100) {
            if (layoutData[sprite * 12 + 10] < layoutData[sprite * 12 + 9] * 100 / 80) {
                layoutData[sprite * 12 + 10]++;
            } else {
                layoutData[sprite * 12 + 10] = 0;
                if (layoutData[sprite * 12 + 8] < animSequences[layoutData[sprite * 12 + 7]].length - 1 - 1) {
                    layoutData[sprite * 12 + 8]++;
                } else if (animSequences[layoutData[sprite * 12 + 7]][0] == -1
                        || layoutData[sprite * 12 + 11] < animSequences[layoutData[sprite * 12 + 7]][0] - 1) {
                    layoutData[sprite * 12 + 8] = 0;
                    layoutData[sprite * 12 + 11]++;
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
                x -= s.length() * imageInfo[layoutData[48] * 6 + 4] / 2;
            }
            if ((anchor & 8) != 0) {
                x -= s.length() * imageInfo[layoutData[48] * 6 + 4];
            }
            if ((anchor & 2) != 0) {
                y -= imageInfo[layoutData[48] * 6 + 5] / 2;
            }
            if ((anchor & 0x20) != 0) {
                y -= imageInfo[layoutData[48] * 6 + 5];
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
                    layoutData[51] = digit;
                    layoutData[52] = x;
                    layoutData[53] = y;
                    drawSprite(graphics, 4, -1, -1, -1, -1);
                }
                x += imageInfo[layoutData[48] * 6 + 4];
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
                    x + 7, y, boxWidth - 14, boxHeight + 0, screenId != 101, level, 1, 0, 0);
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
            finishTurn();
        } else if (suspended) {
            suspended = false;
            advanceState();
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
            finishTurn();
        } else if (suspended) {
            suspended = false;
            advanceState();
        }
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Handles keyCode. On screens below 30 any key skips ahead with a transition: 0-4 go to 31 and
     * 6 goes to 32. Other screens first map the soft keys to their commands, then navigate by
     * menuType. fullRedraw starts true and is cleared only when text scrolling moves.
     */
    private static final void handleKey() {
        consumed = true;
        if (screenId < 30) {
            switch (screenId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    if (screenId != 6) {
                        setScreen(31, true);
                        break;
                    }
                    setScreen(32, true);
                    break;
                default:
                    break;
            }
        } else {
            switch (pendingKey) {
                case -7:
                    if (bottomIndex > -1 && elementIds != null) {
                        // The low 14 bits of a stored entry are the command id.
                        handleCommand(((Integer) elementIds.elementAt(bottomIndex)).intValue() & 0x3fff, false);
                        return;
                    }
                    break;
                case -6:
                    if (prevLinkIndex > -1 && elementIds != null) {
                        handleCommand(((Integer) elementIds.elementAt(prevLinkIndex)).intValue() & 0x3fff, false);
                        return;
                    }
                    break;
                case 42:
                    if (screenId == 50 && ++secretCount == 10) {
                        setScreen(64, false);
                    }
                    break;
                default:
                    break;
            }
            switch (flags & 0xf) {
                // Text view: selection and scrollTop move together and stop once the last
                // visibleCount items are shown.
                case 1:
                    switch (pendingKey) {
                        case -2:
                        case 56:
                            if (selectedIndex < itemCount - pageCount) {
                                selectedIndex++;
                                scrollOffset = selectedIndex;
                                consumed = false;
                            }
                            break;
                        case -1:
                        case 50:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                scrollOffset = selectedIndex;
                                consumed = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Command list: select runs the highlighted command, and moving restarts scrolling
                // of slots at level 2 or above.
                case 2:
                    switch (pendingKey) {
                        case -5:
                        case 53:
                            if (commandQueue != null) {
                                handleCommand(((Integer) commandQueue.elementAt(selectedIndex)).intValue() & 0x3fff, false);
                            }
                            break;
                        case -2:
                        case 56:
                            if (selectedIndex < itemCount - 1) {
                                selectedIndex++;
                                scrollResetLevel = 2;
                                if (selectedIndex - scrollOffset >= pageCount) {
                                    // Keeps the highlight on the bottom row; visibleCount 4,
                                    // scrollTop 0 and a move to 4 give scrollTop 1.
                                    scrollOffset = selectedIndex - pageCount + 1;
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                scrollResetLevel = 2;
                                if (selectedIndex < scrollOffset) {
                                    scrollOffset = selectedIndex;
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
                    switch (pendingKey) {
                        case -5:
                        case -4:
                        case 53:
                        case 54:
                            {
                                int option = ((Integer) commandQueue.elementAt(selectedIndex)).intValue() >> 14 & 0xff;
                                if (choiceLinks != null && option < choiceLinks.length && choiceLinks[option] != null) {
                                    scrollResetLevel = 2;
                                    if (choiceLinks[option][0] == 0) {
                                        // Wraps at options[option].length - 1 choices, so length 4
                                        // cycles 0, 1, 2, 0.
                                        if (saveData[option] + 1 + 1 >= choiceLinks[option].length) {
                                            saveData[option] = 0;
                                        } else {
                                            saveData[option]++;
                                        }
                                    }
                                }
                                break;
                            }
                        case -3:
                        case 52:
                            {
                                int option = ((Integer) commandQueue.elementAt(selectedIndex)).intValue() >> 14 & 0xff;
                                if (choiceLinks != null && option < choiceLinks.length && choiceLinks[option] != null) {
                                    scrollResetLevel = 2;
                                    if (choiceLinks[option][0] == 0) {
                                        if (saveData[option] - 1 < 0) {
                                            // Stepping back from 0 goes to the last choice.
                                            saveData[option] = (byte) (choiceLinks[option].length - 1 - 1);
                                        } else {
                                            saveData[option]--;
                                        }
                                    }
                                }
                                break;
                            }
                        case -2:
                        case 56:
                            if (selectedIndex < itemCount - 1) {
                                // Level 1 also restarts the level-1 slots.
                                scrollResetLevel = 1;
                                selectedIndex++;
                                if (selectedIndex - scrollOffset >= pageCount) {
                                    scrollOffset = selectedIndex - pageCount + 1;
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            if (selectedIndex > 0) {
                                scrollResetLevel = 1;
                                selectedIndex--;
                                if (selectedIndex < scrollOffset) {
                                    scrollOffset = selectedIndex;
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
     * one. With transition set, the target is also kept in targetScreen and MenuConfig.initialize is called
     * with GameCanvas.game. A scrollResetLevel of 0 clears every scroll slot at the next reset.
     */
    public static final void setScreen(int screenId, boolean transition) {
        loadScreenResources();
        if (transition) {
            Destructor.transitionPending = transition;
            Destructor.targetScreen = screenId;
            MenuConfig.initialize(GameCanvas.game);
        }
        Destructor.screenId = screenId;
        applyScreenChange();
        scrollResetLevel = 0;
    }

    /**
     * Wraps s to the screen width minus 20 with fonts[4] and stores each line as its index in
     * strings, adding one to itemCount per line. A negative i appends, otherwise lines are
     * inserted at i. Does nothing while textLines is null.
     */
    private static final void addText(String s, int i) {
        if (altListItems == null) {
            return;
        }
        int j = -1;
        String[] lines = wrapText(s, fonts[4], screenWidth - 10
                - 0 - 10 - 0 - 0);
        if (i < 0) {
            for (; ++j < lines.length; itemCount++) {
                altListItems.addElement(new Integer(indexOfString(lines[j], stringPool)));
            }

        } else {
            for (; ++j < lines.length; itemCount++) {

                altListItems.insertElementAt(new Integer(indexOfString(lines[j], stringPool)), i + j);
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

    /*
     * Keeps the game's whole state in static fields of the MIDlet and drives screen building, timed
     * screen changes, painting, input handling and level setup from that shared state. buildScreen
     * scans the packed dataTable for the entries of one screen id and fills the string pool, the item
     * and command lists, the choice links and the touch regions. autoAdvance is the per-tick step that
     * moves splash screens on and scrolls the map on game screens. handleInput acts on the code held
     * in pendingKey according to screenId, and it usually moves between screens through setScreen.
     * resetSession sets up the per-game values that initLevel then reads when it prepares a level.
     */

    /**
     * All state is static, so every method here reads and writes the same fields, and nothing is tied
     * to an instance.
     */

	private static Vector itemList;
	private static Vector choiceTexts;
	private static Random random;
	private static Image background;
	private static boolean listActive;
	public static int blinkTimer;
	public static int wreckTimer;
	public static int facing;
	public static int health;
	public static int levelGroup;
	public static int lives;
	public static int cooldown;
	public static int halfWidth;
	public static int halfHeight;
	public static int crossTimer;
	public static int crossX;
	public static int crossY;
	public static boolean accelerating;
	public static boolean animating;
	public static int animTarget;
	public static int score;
	public static int startHealth;
	public static int baseScore;
	public static int flashTimer;
	public static int speed;
	public static int elapsedTime;
	public static int bonusTotal;
	public static int centerX;
	public static int centerY;
	public static byte[] unitUnlocked;
	public static boolean hasPendingDialog;
	public static boolean hasPendingNote;
	public static int gameMode;
	public static int selectedUnit;
	public static int scrollPos;
	public static int contentHeight;
	public static int countdown;
	public static int countdownTicks;
	public static int hudSlide;
	public static int hitTimer;
	public static int barFlash;
	public static int bannerSlide;
	private static int resultDelay;
	public static int powerPanelOpen;
	public static int powerPanelDrop;
	public static int bumpTimer;
	public static int levelResult;
	public static int runOverCount;
	public static String[] menuLabels;
	public static String[] dialogLines;
	public static int[] levelPositions;
	public static int pathIndex;
	/**
	 * Read in records of 41 ints per levelGroup.
	 */
	public static int[] levelParams;
	/**
	 * Read in records of 44 ints per selectedUnit: offset 2 is the starting health, and offsets 5
	 * and 6 are the two extents whose halves become offsetX and offsetY.
	 */
	public static int[] configParams;
	public static int[] creatures;
	public static int[] sparks;
	public static int[] markers;
	public static int[] shockwaves;
	public static int[] bloodDrops;
	public static int[] debris;
	public static int[] effects;
	public static int[] flashes;
	public static int[] bullets;
	public static int[] smokePuffs;
	public static boolean showMinimap;
	public static Graphics offscreenGraphics;
	public static int bobOffset;
	private static int bobDirection;
	public static int smashTimer;
	public static int boostTimer;
	public static int shieldTimer;
	public static int lifeThreshold;
	public static int[] menuTileMap;
	private static int tallyPhase;
	private static int phaseTicks;
	private static int tallyPause;
	private static int tallyAmount;
	private static int livesEarned;
	private static long lastUpdate;
	private static boolean newBestScore;
	private static boolean newBestTotal;
	private static boolean shortCountdown;
	public static boolean invulnerable;
	public static boolean clockPaused;

	/**
	 * Scroll extents written at the end of buildScreen: the total list height at 28 pixels per
	 * row, the visible height, the top of the list and the row step.
	 */
	static int listHeight = 0;
	static int clipHeight = 0;
	static int listStart = 0;
	static int rowHeight = 0;
	static boolean moreGamesEnabled = false;
	static boolean menuLinksAvailable = false;
	/**
	 * paintScreen reads indices 0 to 5 of this palette, so it needs at least six entries.
	 */
	static int[] colorPalette;

	// Builds the list/text layout of a screen from the packed screen data table
	private static final Displayable buildScreen(int screen) {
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
			if (screen == (entryLink & 1023)) {
				switch (entry & 15) {
				case 0:
					flags = entry;
					break;
				case 1:
					altListItems = new Vector();
					altListItems.insertElementAt(
							new Integer(indexOfString(getString(entry >> 4 & 1023), stringPool)), 0);
					flags = entry;
					break;
				case 2:
					itemList = new Vector();
					itemList.insertElementAt(
							new Integer(indexOfString(getString(entry >> 4 & 1023), stringPool)), 0);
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
					// An entry whose text matches string 195 is hidden unless menuLinksAvailable is set,
					// and one matching string 196 is hidden unless moreGamesEnabled is set.
					if (getString(entry >> 4 & 1023).equals(getString(195)) && !menuLinksAvailable
							|| getString(entry >> 4 & 1023).equals(getString(196)) && !moreGamesEnabled) {
						break;
					}

					if (altListItems != null) {
						addText(getString(entry >> 4 & 1023), -1);
					}

					if (itemList != null) {
						group = entry >> 24 & 255;
						int textId = entry >> 4 & 1023;
						// The command word is built like an element word, but with the group byte
						// in place of the text id. For example, bits 14 to 23 equal to 5, link
						// bits equal to 0x0800 and group 2 give 5 | 2048 | 32768 = 34821.
						int command = entry >> 14 & 1023 | entryLink & 15360 | group << 14;
						if (screenId != 65 && screenId != 66) {
							itemList.addElement(new Integer(indexOfString(getString(textId), stringPool)));
							commandQueue.addElement(new Integer(command));
							itemCount++;
						} else {
							// these screens number their entries
							String suffix = " " + (group + 1);
							itemList.addElement(new Integer(indexOfString(getString(textId) + suffix, stringPool)));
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
							new Integer(indexOfString(getString(entry >> 4 & 1023), stringPool)), 0);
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
							grown[grown.length - 1] = (byte) indexOfString(getString(entry >> 7 & 1023),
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
		case 5:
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
			GameCanvas.scrollMapColumns();
			GameCanvas.scrollBuffer(menuTileMap);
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
			GameCanvas.drawLoadingScreen(g);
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
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				// Leaving this screen is allowed only when the unlock flag for the highlighted
				// choice is 1.
				if (unitUnlocked[selectedUnit] == 1) {
					menuLabels = null;
					dialogLines = null;
					SoundManager.stopAll();
					setScreen(102, false);
				}
				break;
			case -2:
			case 56:
				// The choice cycles through 0 to 2 with wrap-around. Each change clears bullets
				// and sets menuState to 1.
				selectedUnit = selectedUnit - 1 < 0 ? 2 : selectedUnit - 1;
				bullets = new int[25];
				scrollResetLevel = 1;
				break;
			case -1:
			case 50:
				selectedUnit = selectedUnit + 1 > 2 ? 0 : selectedUnit + 1;
				bullets = new int[25];
				scrollResetLevel = 1;
				break;
			default:
				break;
			}
			break;

		case 102:
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				if (saveData[2] == 2) {
					SoundManager.stopAll();
					SoundManager.playRandom();
				}
				if (gameMode == 0) {
					setScreen(103, false);
				} else {
					shortCountdown = false;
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
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				// levelPositions holds pairs, so confirming works only while pathIndex is below
				// the last pair.
				if (pathIndex < levelPositions.length / 2 - 1) {
					menuLabels = null;
					shortCountdown = true;
					scrollResetLevel = 1;
					setScreen(104, false);
				}
				break;
			default:
				break;
			}
			break;

		case 104:
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				menuLabels = null;
				countdown = 1;
				countdownTicks = 0;
				scrollResetLevel = 1;
				break;
			default:
				break;
			}
			break;

		case 105:
			if (animating) {
				consumed = false;
				break;
			}
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				// A new action starts only when crossTimer is 0. It then sets the timer to 6
				// and saves the centre before the visibility update.
				if (crossTimer == 0) {
					crossTimer = 6;
					crossX = Destructor.centerX;
					crossY = Destructor.centerY;
					GameCanvas.alarmNearbyArea();
				}
				break;
			case -4:
			case 54:
				// facing takes values 0 to 3. A code that matches the current facing sets
				// accelerating, and the opposite code ends the run with its own endType. A code at
				// right angles tries to turn.
				switch (facing) {
				case 0:
				case 2: {
					// try to turn; restore the previous offsets and centre if blocked
					halfWidth = configParams[selectedUnit * 44 + 6] / 2;
					halfHeight = configParams[selectedUnit * 44 + 5] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (GameCanvas.canMoveAlongAxis(0)) {
						facing = 1;
						speed = 0;
					} else {
						halfWidth = configParams[selectedUnit * 44 + 5] / 2;
						halfHeight = configParams[selectedUnit * 44 + 6] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 1:
					accelerating = true;
					break;
				case 3:
					animating = true;
					animTarget = 1;
					speed = 0;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			case -3:
			case 52:
				switch (facing) {
				case 0:
				case 2: {
					halfWidth = configParams[selectedUnit * 44 + 6] / 2;
					halfHeight = configParams[selectedUnit * 44 + 5] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (GameCanvas.canMoveAlongAxis(0)) {
						facing = 3;
						speed = 0;
					} else {
						halfWidth = configParams[selectedUnit * 44 + 5] / 2;
						halfHeight = configParams[selectedUnit * 44 + 6] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 1:
					animating = true;
					animTarget = 3;
					speed = 0;
					break;
				case 3:
					accelerating = true;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			case -2:
			case 56:
				switch (facing) {
				case 0:
					animating = true;
					animTarget = 2;
					speed = 0;
					break;
				case 1:
				case 3: {
					halfWidth = configParams[selectedUnit * 44 + 5] / 2;
					halfHeight = configParams[selectedUnit * 44 + 6] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (GameCanvas.canMoveAlongAxis(1)) {
						facing = 2;
						speed = 0;
					} else {
						halfWidth = configParams[selectedUnit * 44 + 6] / 2;
						halfHeight = configParams[selectedUnit * 44 + 5] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 2:
					accelerating = true;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			case -1:
			case 50:
				switch (facing) {
				case 0:
					accelerating = true;
					break;
				case 1:
				case 3: {
					halfWidth = configParams[selectedUnit * 44 + 5] / 2;
					halfHeight = configParams[selectedUnit * 44 + 6] / 2;
					int tempX = Destructor.centerX;
					int tempY = Destructor.centerY;
					if (GameCanvas.canMoveAlongAxis(1)) {
						facing = 0;
						speed = 0;
					} else {
						halfWidth = configParams[selectedUnit * 44 + 6] / 2;
						halfHeight = configParams[selectedUnit * 44 + 5] / 2;
						Destructor.centerX = tempX;
						Destructor.centerY = tempY;
					}
					break;
				}
				case 2:
					animating = true;
					animTarget = 0;
					speed = 0;
					break;
				default:
					break;
				}
				consumed = false;
				break;
			// This code toggles the minimap. Unlike the movement codes, it stays consumed.
			case 42:
				showMinimap = !showMinimap;
				break;
			default:
				break;
			}
			break;

		case 106:
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				// The first press starts the phase and records score. A later press routes
				// onward only once phaseTicks is 0 again while tallyPhase is still 2: to screen
				// 107 if a dialog is pending, else to screen 108 if a note is pending, else to the
				// next stage.
				if (phaseTicks == 0 && tallyPhase == 2) {
					if (hasPendingDialog) {
						hasPendingDialog = false;
						setScreen(107, false);
					} else {
						if (hasPendingNote) {
							hasPendingNote = false;
							setScreen(108, false);
						} else {
							GameCanvas.nextLevel();
						}
					}
				} else {
					tallyPause = 0;
					phaseTicks = 1;
					tallyAmount = score;
					tallyPhase = 2;
					// When gameMode is 0 and levelResult is 2, the phase also clears health and
					// takes elapsedTime from the first value of the current levelGroup record.
					if (gameMode == 0) {
						if (levelResult == 2) {
							health = 0;
							elapsedTime = levelParams[levelGroup * 41 + 0];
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
			switch (pendingKey) {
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
					GameCanvas.nextLevel();
				}
				break;
			default:
				break;
			}
			break;

		case 109:
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				if (saveData[2] == 2) {
					SoundManager.stopAll();
					SoundManager.play(1);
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
			switch (pendingKey) {
			case -6:
			case -5:
			case 53:
				// Moving on to screen 106 is allowed only when resultDelay is 0.
				if (resultDelay == 0) {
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
		// to decide whether a carried-over health value may be used.
		levelGroup = gameMode == 0 ? 0 : 30;
		selectedUnit = 1;
		score = 0;
		lives = 3;
		bonusTotal = 0;
		showMinimap = true;
		invulnerable = false;
		clockPaused = false;
		hasPendingDialog = false;
		hasPendingNote = false;
		lifeThreshold = 0;
	}

	private static final void initLevel() {
		// These arrays are created before generateLevel and drawMinimap run, and each call starts
		// a level with new zeroed arrays.
		creatures = new int[160];
		Destructor.sparks = new int[25];
		Destructor.markers = new int[25];
		Destructor.shockwaves = new int[30];
		Destructor.bloodDrops = new int[25];
		Destructor.debris = new int[35];
		Destructor.effects = new int[140];
		Destructor.flashes = new int[60];
		Destructor.bullets = new int[25];
		Destructor.smokePuffs = new int[25];

		speed = 0;
		blinkTimer = 0;
		accelerating = false;
		crossTimer = 0;
		elapsedTime = 0;
		flashTimer = 0;
		wreckTimer = 0;
		cooldown = 0;
		// a carried-over value is only used outside the first level of each set
		health = startHealth > 0 && levelGroup != 0 && levelGroup != 30 ? startHealth
				: configParams[selectedUnit * 44 + 2];
		// This records score as it stood when the level began.
		baseScore = score;
		bobOffset = 0;
		bobDirection = 0;
		smashTimer = 0;
		boostTimer = 0;
		shieldTimer = 0;

		generateLevel();

		// The minimap is drawn into offscreenGraphics right after generation, so that field has to
		// be set before this call.
		GameCanvas.drawMinimap(Destructor.offscreenGraphics);

		menuLabels = null;
		runOverCount = 0;
		hitTimer = 0;
		barFlash = 0;
		powerPanelOpen = 0;
		powerPanelDrop = 0;
		bannerSlide = 0;
		bumpTimer = 0;
		phaseTicks = 0;
		hudSlide = 10;
		resultDelay = 0;
		tallyPause = 0;
		livesEarned = 0;
		newBestScore = false;
		newBestTotal = false;
	}

    /*
     * Rewrites a flat int array of level records in place so that every field lies in a fixed range or
     * under a limit taken from another field of the same record. clampRecords walks levelParams in
     * strides of 41, using the shared static levelGroup as its record cursor. Base fields are clamped
     * before the fields capped by them, and each such dependent field gets its zero floor only after
     * its cap. levelParams must be assigned before the call, since a null array throws
     * NullPointerException at the length read.
     */

    // Clamps every 41-value record in levelParams to its allowed ranges.
    private static final void clampRecords()
    {
        // Integer division ignores a trailing partial record: a length of 90 gives two records,
        // and the last 8 ints are never touched. levelGroup is a public static field rather than a
        // local, so after the loop it equals the record count, and other code that reads it sees
        // that value.
        for (levelGroup = 0; levelGroup < levelParams.length / 41; ++levelGroup)
        {
            levelParams[41 * levelGroup + 0] = levelParams[41 * levelGroup + 0] * 100 / 100;
            // Field 1 ends in 1..48 and later serves as the upper limit for field 19.
            if (levelParams[41 * levelGroup + 1] < 1)
                levelParams[41 * levelGroup + 1] = 1;
            if (levelParams[41 * levelGroup + 1] > 48)
                levelParams[41 * levelGroup + 1] = 48;
            // Fields 2, 3 and 4 get their lower bounds here and their upper bounds below, giving
            // 3..15, 2..15 and 2..4. They must be settled before fields 5 to 7 are capped against
            // them.
            if (levelParams[41 * levelGroup + 2] < 3)
                levelParams[41 * levelGroup + 2] = 3;
            if (levelParams[41 * levelGroup + 3] < 2)
                levelParams[41 * levelGroup + 3] = 2;
            if (levelParams[41 * levelGroup + 4] < 2)
                levelParams[41 * levelGroup + 4] = 2;
            if (levelParams[41 * levelGroup + 2] > 15)
                levelParams[41 * levelGroup + 2] = 15;
            if (levelParams[41 * levelGroup + 3] > 15)
                levelParams[41 * levelGroup + 3] = 15;
            if (levelParams[41 * levelGroup + 4] > 4)
                levelParams[41 * levelGroup + 4] = 4;
            // Fields 5, 6 and 7 are capped relative to fields 2, 3 and 4, so their ranges are
            // 0..12, 0..13 and 0..2. For example, field 2 = 20 becomes 15, and then field 5 = 14
            // becomes 12.
            if (levelParams[41 * levelGroup + 5] > levelParams[41 * levelGroup + 2] - 3)
                levelParams[41 * levelGroup + 5] = levelParams[41 * levelGroup + 2] - 3;
            if (levelParams[41 * levelGroup + 6] > levelParams[41 * levelGroup + 3] - 2)
                levelParams[41 * levelGroup + 6] = levelParams[41 * levelGroup + 3] - 2;
            if (levelParams[41 * levelGroup + 7] > levelParams[41 * levelGroup + 4] - 2)
                levelParams[41 * levelGroup + 7] = levelParams[41 * levelGroup + 4] - 2;
            // The zero floors come after the relative caps, so a negative input such as field 5 =
            // -4 ends at 0 and not below. Moving these lines above the caps would not change the
            // result, because each cap is at least 0 once its base field is clamped.
            if (levelParams[41 * levelGroup + 5] < 0)
                levelParams[41 * levelGroup + 5] = 0;
            if (levelParams[41 * levelGroup + 6] < 0)
                levelParams[41 * levelGroup + 6] = 0;
            if (levelParams[41 * levelGroup + 7] < 0)
                levelParams[41 * levelGroup + 7] = 0;
            if (levelParams[41 * levelGroup + 8] < 1)
                levelParams[41 * levelGroup + 8] = 1;
            if (levelParams[41 * levelGroup + 8] > 100)
                levelParams[41 * levelGroup + 8] = 100;
            // Field 9 must stay strictly below field 8, which is already in 1..100, so field 9
            // ends in 0..99. If field 8 = 1, field 9 is forced to 0.
            if (levelParams[41 * levelGroup + 9] > levelParams[41 * levelGroup + 8] - 1)
                levelParams[41 * levelGroup + 9] = levelParams[41 * levelGroup + 8] - 1;
            if (levelParams[41 * levelGroup + 9] < 0)
                levelParams[41 * levelGroup + 9] = 0;
            if (levelParams[41 * levelGroup + 10] < 0)
                levelParams[41 * levelGroup + 10] = 0;
            if (levelParams[41 * levelGroup + 10] > 100)
                levelParams[41 * levelGroup + 10] = 100;
            if (levelParams[41 * levelGroup + 11] > 15)
                levelParams[41 * levelGroup + 11] = 15;
            if (levelParams[41 * levelGroup + 11] < 0)
                levelParams[41 * levelGroup + 11] = 0;
            // The "- 0" makes field 12 at most equal to field 11 rather than strictly below it, so
            // field 12 ends in 0..15. Fields 18 and 19 use the same inclusive limit against fields
            // 17 and 1.
            if (levelParams[41 * levelGroup + 12] > levelParams[41 * levelGroup + 11] - 0)
                levelParams[41 * levelGroup + 12] = levelParams[41 * levelGroup + 11] - 0;
            if (levelParams[41 * levelGroup + 12] < 0)
                levelParams[41 * levelGroup + 12] = 0;
            if (levelParams[41 * levelGroup + 13] < 1)
                levelParams[41 * levelGroup + 13] = 1;
            if (levelParams[41 * levelGroup + 13] > 5)
                levelParams[41 * levelGroup + 13] = 5;
            if (levelParams[41 * levelGroup + 14] < 1)
                levelParams[41 * levelGroup + 14] = 1;
            if (levelParams[41 * levelGroup + 14] > 5)
                levelParams[41 * levelGroup + 14] = 5;
            if (levelParams[41 * levelGroup + 15] < 1)
                levelParams[41 * levelGroup + 15] = 1;
            if (levelParams[41 * levelGroup + 15] > 20)
                levelParams[41 * levelGroup + 15] = 20;
            // Field 16 stays strictly below field 15 (1..20), so its range is 0..19. Fields 21 and
            // 28 follow the same pattern against fields 20 and 27.
            if (levelParams[41 * levelGroup + 16] > levelParams[41 * levelGroup + 15] - 1)
                levelParams[41 * levelGroup + 16] = levelParams[41 * levelGroup + 15] - 1;
            if (levelParams[41 * levelGroup + 16] < 0)
                levelParams[41 * levelGroup + 16] = 0;
            if (levelParams[41 * levelGroup + 17] < 0)
                levelParams[41 * levelGroup + 17] = 0;
            if (levelParams[41 * levelGroup + 17] > 100)
                levelParams[41 * levelGroup + 17] = 100;
            if (levelParams[41 * levelGroup + 18] > levelParams[41 * levelGroup + 17] - 0)
                levelParams[41 * levelGroup + 18] = levelParams[41 * levelGroup + 17] - 0;
            if (levelParams[41 * levelGroup + 18] < 0)
                levelParams[41 * levelGroup + 18] = 0;
            // Field 19 is limited by field 1, which was clamped at the start of the record, so
            // field 19 ends in 0..48.
            if (levelParams[41 * levelGroup + 19] > levelParams[41 * levelGroup + 1])
                levelParams[41 * levelGroup + 19] = levelParams[41 * levelGroup + 1];
            if (levelParams[41 * levelGroup + 19] < 0)
                levelParams[41 * levelGroup + 19] = 0;
            if (levelParams[41 * levelGroup + 20] < 1)
                levelParams[41 * levelGroup + 20] = 1;
            if (levelParams[41 * levelGroup + 20] > 20)
                levelParams[41 * levelGroup + 20] = 20;
            if (levelParams[41 * levelGroup + 21] > levelParams[41 * levelGroup + 20] - 1)
                levelParams[41 * levelGroup + 21] = levelParams[41 * levelGroup + 20] - 1;
            if (levelParams[41 * levelGroup + 21] < 0)
                levelParams[41 * levelGroup + 21] = 0;
            if (levelParams[41 * levelGroup + 22] < 0)
                levelParams[41 * levelGroup + 22] = 0;
            if (levelParams[41 * levelGroup + 22] > 100)
                levelParams[41 * levelGroup + 22] = 100;
            // Fields 23, 24, 25, 29, 31 and 34 to 38 only get a zero floor and keep any positive
            // value.
            if (levelParams[41 * levelGroup + 23] < 0)
                levelParams[41 * levelGroup + 23] = 0;
            if (levelParams[41 * levelGroup + 24] < 0)
                levelParams[41 * levelGroup + 24] = 0;
            if (levelParams[41 * levelGroup + 25] < 0)
                levelParams[41 * levelGroup + 25] = 0;
            if (levelParams[41 * levelGroup + 26] < 0)
                levelParams[41 * levelGroup + 26] = 0;
            if (levelParams[41 * levelGroup + 26] > 100)
                levelParams[41 * levelGroup + 26] = 100;
            if (levelParams[41 * levelGroup + 27] < 1)
                levelParams[41 * levelGroup + 27] = 1;
            if (levelParams[41 * levelGroup + 27] > 100)
                levelParams[41 * levelGroup + 27] = 100;
            if (levelParams[41 * levelGroup + 28] > levelParams[41 * levelGroup + 27] - 1)
                levelParams[41 * levelGroup + 28] = levelParams[41 * levelGroup + 27] - 1;
            if (levelParams[41 * levelGroup + 28] < 0)
                levelParams[41 * levelGroup + 28] = 0;
            if (levelParams[41 * levelGroup + 29] < 0)
                levelParams[41 * levelGroup + 29] = 0;
            // Fields 30 and 32 are tested upper bound first, but their bounds 1..100 do not
            // overlap, so the order does not change the result.
            if (levelParams[41 * levelGroup + 30] > 100)
                levelParams[41 * levelGroup + 30] = 100;
            if (levelParams[41 * levelGroup + 30] < 1)
                levelParams[41 * levelGroup + 30] = 1;
            if (levelParams[41 * levelGroup + 31] < 0)
                levelParams[41 * levelGroup + 31] = 0;
            if (levelParams[41 * levelGroup + 32] > 100)
                levelParams[41 * levelGroup + 32] = 100;
            if (levelParams[41 * levelGroup + 32] < 1)
                levelParams[41 * levelGroup + 32] = 1;
            if (levelParams[41 * levelGroup + 33] < 1)
                levelParams[41 * levelGroup + 33] = 1;
            if (levelParams[41 * levelGroup + 33] > 100)
                levelParams[41 * levelGroup + 33] = 100;
            if (levelParams[41 * levelGroup + 34] < 0)
                levelParams[41 * levelGroup + 34] = 0;
            if (levelParams[41 * levelGroup + 35] < 0)
                levelParams[41 * levelGroup + 35] = 0;
            if (levelParams[41 * levelGroup + 36] < 0)
                levelParams[41 * levelGroup + 36] = 0;
            if (levelParams[41 * levelGroup + 37] < 0)
                levelParams[41 * levelGroup + 37] = 0;
            // Field 38 is the last field checked. Fields 39 and 40 of each record, and field 0 for
            // any value whose product with 100 stays within int range, keep their input values.
            if (levelParams[41 * levelGroup + 38] < 0)
                levelParams[41 * levelGroup + 38] = 0;
        }
    } // Flat array of 41-int parameter records

    /*
     * Generates a random level into shared static fields, using one 41-int block of levelParams and
     * one 44-int block of configParams. generateLevel sizes a square grid of cells from the room count
     * and puts a start point in one random cell and a rectangular room in each other chosen cell. It
     * then paints floor tiles into layer 0 of tileMap and room tiles into layers 1 and up, packing
     * several bit fields into each int. Next it scatters two-cell obstacles, single items and
     * decorations onto free layer-1 cells, fills the pickups table and queues pickup tiles through
     * GameCanvas. Each step relies on earlier writes: room fills mark layer-1 cells as taken, and
     * every random placement skips the rectangle in the minExclude/maxExclude fields, read after
     * GameCanvas.updateTileBounds runs.
     */

    /**
     * All level state lives in public static fields, so generateLevel's results are read directly by
     * other classes and are replaced wholesale on each call.
     */

    /**
     * Tile-coordinate rectangle, bounds inclusive, that every random placement loop avoids;
     * nothing in this class assigns it, so it must be current before the placement loops run.
     */
    public static int minExcludeX;
    public static int maxExcludeX;
    public static int minExcludeY;
    public static int maxExcludeY;
    /**
     * Indexed [layer][row][col] with 5 layers. Bits 0-1 hold a kind (1, 2 or 3 written here), bits
     * 2-8 a value, bits 12-18 a tile number and bits 24-29 a room index; layer 0 instead uses bits
     * 0-7 as border flags and bits 12-18 for its floor tile.
     */
    public static int[][][] tileMap;
    public static int mapCols;
    public static int mapRows;
    /**
     * mapPixelWidth and mapHeight are both pixel sizes, columns or rows times 32.
     */
    public static int mapPixelWidth;
    public static int mapHeight;
    /**
     * Starts at level field 23 and grows by field 6 of every room record.
     */
    public static int pickupCount;
    /**
     * Room records of 14 ints: 0-1 top-left cell, 2-3 width and height, 4 one past the last layer
     * filled, 5 the value stored in bits 2-8, 6 a count added to pickupCount, 8 a flag set when 6
     * is zero, 9 a style 0-2, 10-11 a special cell, 12 a border flag.
     */
    public static int[] rooms;
    /**
     * Records of 4 ints: 0 is 1 for an unused slot and 0 for a placed one, 1-2 the cell (or -1), 3
     * a type number.
     */
    public static int[] pickups;

    // Builds the tile layers, rooms, obstacles and pickups of the current level.
    private static final void generateLevel() {
        // Number of filled entity slots so far, and therefore the index of the next slot to fill.
        int placedCount = 0;
        int tileValue = 0;
        // One more than level field 1: one cell holds the start point and the rest hold one room
        // each, so field 1 of 4 gives 5 cells in use.
        int roomCount = levelParams[levelGroup * 41 + 1] + 1;

        int gridSize;
        // Smallest n with n * n at least roomCount, capped at 7; a roomCount of 5 gives 3, a 3 x 3
        // grid of 9 cells.
        if (roomCount <= 4) {
            gridSize = 2;
        } else if (roomCount <= 9) {
            gridSize = 3;
        } else if (roomCount <= 16) {
            gridSize = 4;
        } else if (roomCount <= 25) {
            gridSize = 5;
        } else if (roomCount <= 36) {
            gridSize = 6;
        } else {
            gridSize = 7;
        }

        // Each of gridSize columns is as wide as the largest room (field 2) and each gap,
        // including both outer edges, is field 13 wide; gridSize 3, width 6 and gap 2 give 3*6 +
        // 4*2 = 26 columns, 832 pixels.
        mapCols = gridSize * levelParams[levelGroup * 41 + 2] + (gridSize + 1) * levelParams[levelGroup * 41 + 13];
        mapRows = gridSize * levelParams[levelGroup * 41 + 3] + (gridSize + 1) * levelParams[levelGroup * 41 + 14];
        mapPixelWidth = mapCols * 32;
        mapHeight = mapRows * 32;
        // Centres a small map: a 200-pixel-wide map on a 240-pixel screen gets cameraX = (240 -
        // 200) / 2 = 20.
        viewX = mapPixelWidth < screenWidth ? (screenWidth - mapPixelWidth) / 2 : 0;
        viewY = mapHeight < screenHeight ? (screenHeight - mapHeight) / 2 : 0;
        // A fresh array per call, so all layers start at zero and every bit field below is written
        // onto empty ints.
        tileMap = new int[5][mapRows][mapCols];

        int cellCount = gridSize * gridSize;
        // Cell pitch without the leading gap; with 26 columns, gap 2 and gridSize 3 it is (26 - 2)
        // / 3 = 8, one room width plus one gap.
        int cellWidth = (mapCols - levelParams[levelGroup * 41 + 13]) / gridSize;
        int cellHeight = (mapRows - levelParams[levelGroup * 41 + 14]) / gridSize;
        boolean[] occupied = new boolean[cellCount];

        // Holds only the roomCount - 1 rooms, not the start cell; later loops recover the room
        // count as rooms.length / 14.
        rooms = new int[(roomCount - 1) * 14];
        facing = 1;
        halfWidth = configParams[selectedUnit * 44 + 6] / 2;
        halfHeight = configParams[selectedUnit * 44 + 5] / 2;

        // The start cell is taken first and marked occupied, so no room can be placed in it.
        int startCell = randomBetween(0, cellCount - 1);
        // Pixel x is the cell's left edge plus offsetX plus a random slack of at most the
        // room-width area minus both margins; startCell 4 with gridSize 3, cellWidth 8 and gap 2
        // gives column 1 and a left edge of (8 + 2) * 32 = 320.
        centerX = (startCell % gridSize * cellWidth + levelParams[levelGroup * 41 + 13]) * 32 + halfWidth
                + randomBetween(0, levelParams[levelGroup * 41 + 2] * 32 - 2 * halfWidth);
        centerY = (startCell / gridSize * cellHeight + levelParams[levelGroup * 41 + 14]) * 32 + halfHeight
                + randomBetween(0, levelParams[levelGroup * 41 + 3] * 32 - 2 * halfHeight);
        // Runs once centerX and centerY hold the start point, before any placement loop reads the
        // exclusion rectangle.
        GameCanvas.updateTileBounds();
        occupied[startCell] = true;

        // Gives each room its own unused cell, so rooms never share a grid cell.
        for (int roomIndex = 0; roomIndex < roomCount - 1; roomIndex++) {
            int cellIndex;
            // Redraws until a free cell comes up; a free cell remains only while roomCount is no
            // larger than cellCount.
            do {
                cellIndex = randomBetween(0, cellCount - 1);
            } while (occupied[cellIndex]);

            // Width and height shrink from the level maxima by random amounts bounded by fields 5
            // and 6, so rooms never exceed the cell area the grid reserved for them.
            rooms[roomIndex * 14 + 2] = levelParams[levelGroup * 41 + 2] - randomBetween(0, levelParams[levelGroup * 41 + 5]);
            rooms[roomIndex * 14 + 3] = levelParams[levelGroup * 41 + 3] - randomBetween(0, levelParams[levelGroup * 41 + 6]);
            // One past the last layer filled; field 4 of 3 with no reduction gives 4, filling
            // layers 1, 2 and 3. With 5 layers in tileMap this value must not exceed 5.
            rooms[roomIndex * 14 + 4] = levelParams[levelGroup * 41 + 4] - randomBetween(0, levelParams[levelGroup * 41 + 7]) + 1;
            rooms[roomIndex * 14 + 5] = levelParams[levelGroup * 41 + 8] - randomBetween(0, levelParams[levelGroup * 41 + 9]);

            // Field 22 is a percentage: with 30, rolls above 30 give the room a count of 0 and set
            // field 8, lower rolls give a count from fields 15 and 16.
            if (randomBetween(1, 100) > levelParams[levelGroup * 41 + 22]) {
                rooms[roomIndex * 14 + 6] = 0;
                rooms[roomIndex * 14 + 8] = 1;
            } else {
                rooms[roomIndex * 14 + 6] = levelParams[levelGroup * 41 + 15] - randomBetween(0, levelParams[levelGroup * 41 + 16]);
            }

            // Cell column times pitch plus the gap, plus slack of at most maxWidth - width, keeps
            // the room inside its cell; column 2, pitch 8, gap 2 and width 6 of a maximum 6 puts
            // the left edge at 18 and the right end at 23.
            rooms[roomIndex * 14 + 0] = cellIndex % gridSize * cellWidth + levelParams[levelGroup * 41 + 13]
                    + randomBetween(0, levelParams[levelGroup * 41 + 2] - rooms[roomIndex * 14 + 2]);
            rooms[roomIndex * 14 + 1] = cellIndex / gridSize * cellHeight + levelParams[levelGroup * 41 + 14]
                    + randomBetween(0, levelParams[levelGroup * 41 + 3] - rooms[roomIndex * 14 + 3]);
            // Style picks which of the three tile sets the fill loop below uses for this room.
            rooms[roomIndex * 14 + 9] = randomBetween(0, 2);
            // Special cell sits at an odd offset from the left edge on the bottom row: width 7
            // gives (7 - 3) / 2 = 2, and r of 0, 1 or 2 gives offsets 1, 3 or 5, never the right
            // edge; width 2 gives (2 - 3) / 2 = 0 in integer division, so offset 1.
            rooms[roomIndex * 14 + 10] = rooms[roomIndex * 14 + 0] + 1
                    + 2 * randomBetween(0, (rooms[roomIndex * 14 + 2] - 3) / 2);
            rooms[roomIndex * 14 + 11] = rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3] - 1;
            // Only the first field-19 rooms get the border flags written into layer 0 further
            // down.
            rooms[roomIndex * 14 + 12] = roomIndex < levelParams[levelGroup * 41 + 19] ? 1 : 0;
            occupied[cellIndex] = true;
        }

        // The room counts must be summed here, after every room record exists.
        pickupCount = levelParams[levelGroup * 41 + 23];
        for (int i = 0; i < roomCount - 1; i++) {
            pickupCount += rooms[i * 14 + 6];
        }

        // Every layer-0 cell gets a floor tile: ten of the 31 outcomes of randomBetween(0, 30) map
        // to fixed tiles and the rest pick one of tiles 0 to 3.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                switch (randomBetween(0, 30)) {
                    case 0:
                        tileValue = 7;
                        break;
                    case 1:
                        tileValue = 13;
                        break;
                    case 2:
                        tileValue = 12;
                        break;
                    case 3:
                        tileValue = 8;
                        break;
                    case 4:
                        tileValue = 11;
                        break;
                    case 5:
                        tileValue = 10;
                        break;
                    case 6:
                        tileValue = 9;
                        break;
                    case 7:
                        tileValue = 6;
                        break;
                    case 8:
                        tileValue = 5;
                        break;
                    case 9:
                        tileValue = 4;
                        break;
                    default:
                        tileValue = randomBetween(0, 3);
                }
                // Clears bits 12-18 and stores the tile there, leaving the other bits of the cell
                // untouched.
                tileMap[0][row][col] = tileMap[0][row][col] & ~0x7f000 | tileValue << 12;
            }
        }

        // Fills every room cell on layers 1 up to field 4 minus 1; setting kind 1 here is what
        // later placement loops see as an occupied cell.
        for (int roomIndex = 0; roomIndex < rooms.length / 14; roomIndex++) {
            for (int layer = 1; layer < rooms[roomIndex * 14 + 4]; layer++) {
                for (int y = rooms[roomIndex * 14 + 1]; y < rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]; y++) {
                    for (int x = rooms[roomIndex * 14 + 0]; x < rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]; x++) {
                        // Kind goes in bits 0-1, the room's field-5 value in bits 2-8 (~508 clears
                        // exactly those seven bits).
                        tileMap[layer][y][x] = tileMap[layer][y][x] & ~3 | 1;
                        tileMap[layer][y][x] = tileMap[layer][y][x] & ~508 | rooms[roomIndex * 14 + 5] << 2;
                        // Clears bits 24-29 and stores the room index, so each cell can be traced
                        // back to its room record; the index is not masked, so it must fit in six
                        // bits.
                        tileMap[layer][y][x] = tileMap[layer][y][x] & 0xc0ffffff | roomIndex << 24;
                        // Position flags relative to the room rectangle and the layer range; when
                        // field 4 is 2 only layer 1 is filled, and it is both first and last.
                        int isBottomEdge = y == rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3] - 1 ? 1 : 0;
                        int isTopEdge = y == rooms[roomIndex * 14 + 1] ? 1 : 0;
                        int isLeftEdge = x == rooms[roomIndex * 14 + 0] ? 1 : 0;
                        int isRightEdge = x == rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2] - 1 ? 1 : 0;
                        int isFirstLayer = layer == 1 ? 1 : 0;
                        int isLastLayer = layer == rooms[roomIndex * 14 + 4] - 1 ? 1 : 0;
                        int isLayerTwo = layer == 2 ? 1 : 0;
                        // Parity is taken from the room's own left and top edges, so the
                        // alternating tiles line up with the special cell's odd column.
                        int isOddX = (x - rooms[roomIndex * 14 + 0]) % 2 == 1 ? 1 : 0;
                        int isOddY = (y - rooms[roomIndex * 14 + 1]) % 2 == 1 ? 1 : 0;

                        // In styles 0 and 1 the first-layer branch is tested before the last-layer
                        // branch, so a single-layer room uses first-layer tiles; middle layers
                        // exist only when field 4 is 5, leaving layers 2 and 3 as middles.
                        switch (rooms[roomIndex * 14 + 9]) {
                            case 0:
                                // The special cell is drawn only on layer 1; higher layers above
                                // it fall through to the normal edge rules.
                                if (x == rooms[roomIndex * 14 + 10] && y == rooms[roomIndex * 14 + 11] && layer == 1) {
                                    tileValue = 111;
                                } else if (isFirstLayer != 0) {
                                    if (isLeftEdge != 0) {
                                        tileValue = isBottomEdge != 0 ? 51 : 63;
                                    } else if (isRightEdge != 0) {
                                        tileValue = isBottomEdge != 0 ? 54 : 66;
                                    } else if (isOddX != 0) {
                                        tileValue = isBottomEdge != 0 ? 52 : 64;
                                    } else {
                                        tileValue = isBottomEdge != 0 ? 53 : 65;
                                    }
                                } else if (isLastLayer != 0) {
                                    if (isTopEdge != 0) {
                                        if (x == rooms[roomIndex * 14 + 0]) {
                                            tileValue = 19;
                                        } else if (isRightEdge != 0) {
                                            tileValue = 22;
                                        } else if (isOddX != 0) {
                                            tileValue = 21;
                                        } else {
                                            tileValue = 20;
                                        }
                                    } else if (isBottomEdge != 0) {
                                        if (isLeftEdge != 0) {
                                            tileValue = 35;
                                        } else if (isRightEdge != 0) {
                                            tileValue = 38;
                                        } else if (isOddX != 0) {
                                            tileValue = 36;
                                        } else {
                                            tileValue = 37;
                                        }
                                    } else if (isLeftEdge != 0) {
                                        tileValue = 27;
                                    } else if (isRightEdge != 0) {
                                        tileValue = 30;
                                    } else if (isOddX != 0) {
                                        tileValue = 29;
                                    } else {
                                        tileValue = isOddY != 0 ? 28 : 20;
                                    }
                                } else if (isLeftEdge != 0) {
                                    // Middle layers: layer 2 and layer 3 each have their own tile
                                    // pair, picked by whether the cell is on the bottom row.
                                    if (isLayerTwo != 0) {
                                        tileValue = isBottomEdge != 0 ? 43 : 47;
                                    } else {
                                        tileValue = isBottomEdge != 0 ? 51 : 55;
                                    }
                                } else if (isRightEdge != 0) {
                                    if (isLayerTwo != 0) {
                                        tileValue = isBottomEdge != 0 ? 46 : 50;
                                    } else {
                                        tileValue = isBottomEdge != 0 ? 54 : 58;
                                    }
                                } else if (isOddX != 0) {
                                    if (isLayerTwo != 0) {
                                        // Odd interior columns on the bottom row of layer 2 get
                                        // one fixed tile; other odd columns of layer 2 pick one of
                                        // four tiles at random.
                                        if (isBottomEdge != 0) {
                                            tileValue = 44;
                                        } else
                                            switch (randomBetween(0, 3)) {
                                                case 0:
                                                    tileValue = 48;
                                                    break;
                                                case 1:
                                                    tileValue = 49;
                                                    break;
                                                case 2:
                                                    tileValue = 33;
                                                    break;
                                                case 3:
                                                    tileValue = 34;
                                            }
                                    } else if (isBottomEdge != 0) {
                                        switch (randomBetween(0, 3)) {
                                            case 0:
                                                tileValue = 52;
                                                break;
                                            case 1:
                                                tileValue = 26;
                                                break;
                                            case 2:
                                                tileValue = 31;
                                                break;
                                            case 3:
                                                tileValue = 32;
                                        }
                                    } else {
                                        tileValue = 56;
                                    }
                                } else if (isLayerTwo != 0) {
                                    tileValue = isBottomEdge != 0 ? 45 : 14;
                                } else {
                                    tileValue = isBottomEdge != 0 ? 53 : 57;
                                }
                                break;
                            // Same layout rules as style 0 with a different tile set, but the last
                            // layer only distinguishes top, bottom and other rows.
                            case 1:
                                if (x == rooms[roomIndex * 14 + 10] && y == rooms[roomIndex * 14 + 11] && layer == 1) {
                                    tileValue = 112;
                                } else {
                                    if (isFirstLayer != 0) {
                                        if (isLeftEdge != 0) {
                                            tileValue = isBottomEdge != 0 ? 67 : 82;
                                        } else if (isRightEdge != 0) {
                                            tileValue = isBottomEdge != 0 ? 73 : 94;
                                        } else if (isBottomEdge != 0) {
                                            if (isOddX != 0) {
                                                switch (randomBetween(0, 2)) {
                                                    case 0:
                                                        tileValue = 71;
                                                        break;
                                                    case 1:
                                                        tileValue = 68;
                                                        break;
                                                    case 2:
                                                        tileValue = 70;
                                                }
                                            } else {
                                                tileValue = 69;
                                            }
                                        } else if (isOddX != 0) {
                                            switch (randomBetween(0, 1)) {
                                                case 0:
                                                    tileValue = 92;
                                                    break;
                                                case 1:
                                                    tileValue = 93;
                                            }
                                        } else {
                                            tileValue = 91;
                                        }
                                    } else if (isLastLayer != 0) {
                                        // Nested conditional: the top row wins over the bottom
                                        // row, so a one-row layer gets the top tile.
                                        tileValue = isTopEdge != 0 ? 95 : (isBottomEdge != 0 ? 97 : 96);
                                    } else if (isLeftEdge != 0) {
                                        tileValue = isBottomEdge != 0 ? 67 : 74;
                                    } else if (isRightEdge != 0) {
                                        tileValue = isBottomEdge != 0 ? 73 : 86;
                                    } else if (isBottomEdge != 0) {
                                        if (isOddX != 0) {
                                            switch (randomBetween(0, 3)) {
                                                case 0:
                                                    tileValue = 71;
                                                    break;
                                                case 1:
                                                    tileValue = 68;
                                                    break;
                                                case 2:
                                                    tileValue = 70;
                                                    break;
                                                case 3:
                                                    tileValue = 72;
                                            }
                                        } else {
                                            tileValue = 69;
                                        }
                                    } else if (isOddX != 0) {
                                        switch (randomBetween(0, 1)) {
                                            case 0:
                                                tileValue = 84;
                                                break;
                                            case 1:
                                                tileValue = 85;
                                        }
                                    } else {
                                        tileValue = 83;
                                    }
                                }
                                break;
                            // Style 2 has no first-layer branch: layer 1 is handled by the
                            // bottom-row and edge rules unless it is also the last layer.
                            case 2:
                                if (x == rooms[roomIndex * 14 + 10] && y == rooms[roomIndex * 14 + 11] && layer == 1) {
                                    tileValue = 113;
                                } else if (isLastLayer != 0) {
                                    if (isTopEdge != 0) {
                                        tileValue = 29;
                                    } else {
                                        if (isBottomEdge != 0) {
                                            if (isLeftEdge != 0) {
                                                tileValue = 108;
                                            } else if (isRightEdge != 0) {
                                                tileValue = 110;
                                            } else {
                                                tileValue = 109;
                                            }
                                        } else {
                                            if (isOddY != 0) {
                                                // On odd rows the right-edge column is excluded from
                                                // the odd-column tile, so the wall ends with the
                                                // even-column tile.
                                                if (isOddX != 0 && isRightEdge == 0) {
                                                    tileValue = 20;
                                                } else {
                                                    tileValue = 28;
                                                }
                                            } else if (isOddX != 0) {
                                                tileValue = 29;
                                            } else {
                                                tileValue = 28;
                                            }
                                        }
                                    }
                                } else if (isBottomEdge != 0) {
                                    // Bottom-row cells pick randomly, with two of the four
                                    // outcomes of randomBetween(0, 3) going to the default tile.
                                    if (isOddX != 0) {
                                        switch (randomBetween(0, 3)) {
                                            case 0:
                                                tileValue = 107;
                                                break;
                                            case 1:
                                                tileValue = 106;
                                                break;
                                            default:
                                                tileValue = 100;
                                                break;
                                        }
                                    } else {
                                        switch (randomBetween(0, 3)) {
                                            case 0:
                                                tileValue = 107;
                                                break;
                                            case 1:
                                                tileValue = 106;
                                                break;
                                            default:
                                                tileValue = 99;
                                                break;
                                        }
                                    }
                                } else if (isLeftEdge != 0) {
                                    tileValue = 102;
                                } else if (isRightEdge != 0) {
                                    tileValue = 104;
                                } else {
                                    tileValue = 103;
                                }
                        }

                        // Writes the chosen tile into bits 12-18 of the current layer cell, after
                        // the kind, value and room index were set above.
                        tileMap[layer][y][x] = tileMap[layer][y][x] & ~0x7f000 | tileValue << 12;
                    }
                }
            }

            // Border flags go on the layer-0 ring one cell outside the room, so the room must be
            // at least one cell from every map edge, which holds when field 13 is at least 1.
            if (rooms[roomIndex * 14 + 12] == 1) {
                // Corners get flags 1, 2, 4 and 8: top-left, bottom-left, top-right and
                // bottom-right. Each write ORs in its bit, so flags from adjacent rooms accumulate
                // in the same cell.
                tileMap[0][rooms[roomIndex * 14 + 1] - 1][rooms[roomIndex * 14 + 0] - 1] = tileMap[0][rooms[roomIndex * 14 + 1] - 1][rooms[roomIndex * 14 + 0] - 1] & ~1 | 1;
                tileMap[0][rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]][rooms[roomIndex * 14 + 0] - 1] = tileMap[0][rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]][rooms[roomIndex * 14 + 0] - 1] & ~2 | 2;
                tileMap[0][rooms[roomIndex * 14 + 1] - 1][rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]] = tileMap[0][rooms[roomIndex * 14 + 1] - 1][rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]] & ~4 | 4;
                tileMap[0][rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]][rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]] = tileMap[0][rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]][rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]] & ~8 | 8;

                // The row above the room gets flag 64 and the row below gets 128 across the room's
                // full width.
                for (int x = rooms[roomIndex * 14 + 0]; x < rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]; x++) {
                    tileMap[0][rooms[roomIndex * 14 + 1] - 1][x] = tileMap[0][rooms[roomIndex * 14 + 1] - 1][x] & ~64 | 64;
                    tileMap[0][rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]][x] = tileMap[0][rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]][x] & ~128 | 128;
                }

                // The column left of the room gets flag 16 and the column right of it gets 32
                // across the room's full height.
                for (int y = rooms[roomIndex * 14 + 1]; y < rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3]; y++) {
                    tileMap[0][y][rooms[roomIndex * 14 + 0] - 1] = tileMap[0][y][rooms[roomIndex * 14 + 0] - 1] & ~16 | 16;
                    tileMap[0][y][rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]] = tileMap[0][y][rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2]] & ~32 | 32;
                }
            }
        }

        // Places up to field-29 two-cell obstacles; attempts counts consecutive failures and
        // resets on each success, so 50 misses in a row end the loop early.
        int attempts = 0;
        int placed = 0;
        while (attempts < 50 && placed < levelParams[levelGroup * 41 + 29]) {
            // Candidates stop one short of the last column and row so the second cell of either
            // orientation stays inside the map.
            int candidateX = randomBetween(0, mapCols - 2);
            int candidateY = randomBetween(0, mapRows - 2);

            // Coin flip between a horizontal pair (x and x + 1) and a vertical pair (y and y + 1).
            if (randomBetween(0, 1) == 0) {
                boolean isFree = true;
                // Rejects a pair that would cover the cell directly below any room's special cell,
                // which lies just outside the room.
                for (int k = 0; k < rooms.length / 14; k++) {
                    if ((rooms[k * 14 + 10] == candidateX && rooms[k * 14 + 11] + 1 == candidateY) ||
                            (rooms[k * 14 + 10] == candidateX + 1 && rooms[k * 14 + 11] + 1 == candidateY)) {
                        isFree = false;
                        break;
                    }
                }
                // Either cell already having a nonzero kind on layer 1, lying in the exclusion
                // rectangle, or blocking a special cell counts as one failed attempt.
                if ((tileMap[1][candidateY][candidateX] >>> 0 & 3) != 0 || (tileMap[1][candidateY][candidateX + 1] >>> 0 & 3) != 0 ||
                        candidateX >= minExcludeX && candidateX <= maxExcludeX && candidateY >= minExcludeY && candidateY <= maxExcludeY ||
                        candidateX + 1 >= minExcludeX && candidateX + 1 <= maxExcludeX && candidateY >= minExcludeY && candidateY <= maxExcludeY ||
                        !isFree) {
                    attempts++;
                } else {
                    // Both cells get kind 2 and the field-33 value, so they block later placements
                    // as a unit.
                    tileMap[1][candidateY][candidateX] = tileMap[1][candidateY][candidateX] & ~3 | 2;
                    tileMap[1][candidateY][candidateX + 1] = tileMap[1][candidateY][candidateX + 1] & ~3 | 2;
                    tileMap[1][candidateY][candidateX] = tileMap[1][candidateY][candidateX] & ~508 | levelParams[levelGroup * 41 + 33] << 2;
                    tileMap[1][candidateY][candidateX + 1] = tileMap[1][candidateY][candidateX + 1] & ~508 | levelParams[levelGroup * 41 + 33] << 2;
                    // 61440 and 65536 are tiles 15 and 16 shifted into bits 12-18, giving the left
                    // and right halves different tiles.
                    tileMap[1][candidateY][candidateX] = tileMap[1][candidateY][candidateX] & ~520192 | 61440;
                    tileMap[1][candidateY][candidateX + 1] = tileMap[1][candidateY][candidateX + 1] & ~520192 | 65536;
                    placed++;
                    attempts = 0;
                }
            } else {
                // Same checks and writes as the horizontal case, applied to the cell below instead
                // of the cell to the right.
                boolean isFree = true;
                for (int k = 0; k < rooms.length / 14; k++) {
                    if ((rooms[k * 14 + 10] == candidateX && rooms[k * 14 + 11] + 1 == candidateY) ||
                            (rooms[k * 14 + 10] == candidateX && rooms[k * 14 + 11] + 1 == candidateY + 1)) {
                        isFree = false;
                        break;
                    }
                }
                if ((tileMap[1][candidateY][candidateX] >>> 0 & 3) != 0 || (tileMap[1][candidateY + 1][candidateX] >>> 0 & 3) != 0 ||
                        candidateX >= minExcludeX && candidateX <= maxExcludeX && candidateY >= minExcludeY && candidateY <= maxExcludeY ||
                        candidateX >= minExcludeX && candidateX <= maxExcludeX && candidateY + 1 >= minExcludeY && candidateY + 1 <= maxExcludeY ||
                        !isFree) {
                    attempts++;
                } else {
                    tileMap[1][candidateY][candidateX] = tileMap[1][candidateY][candidateX] & ~3 | 2;
                    tileMap[1][candidateY + 1][candidateX] = tileMap[1][candidateY + 1][candidateX] & ~3 | 2;
                    tileMap[1][candidateY][candidateX] = tileMap[1][candidateY][candidateX] & ~508 | levelParams[levelGroup * 41 + 33] << 2;
                    tileMap[1][candidateY + 1][candidateX] = tileMap[1][candidateY + 1][candidateX] & ~508 | levelParams[levelGroup * 41 + 33] << 2;
                    // 69632 and 73728 are tiles 17 and 18 shifted into bits 12-18, for the top and
                    // bottom halves.
                    tileMap[1][candidateY][candidateX] = tileMap[1][candidateY][candidateX] & ~520192 | 69632;
                    tileMap[1][candidateY + 1][candidateX] = tileMap[1][candidateY + 1][candidateX] & ~520192 | 73728;
                    placed++;
                    attempts = 0;
                }
            }
        }

        // Places up to field-31 single kind-3 cells with the same 50-consecutive-failure limit.
        attempts = 0;
        placed = 0;
        while (attempts < 50 && placed < levelParams[levelGroup * 41 + 31]) {
            // Keeps candidates at least 3 cells from every map edge, so this loop needs maps
            // larger than 6 cells in each direction.
            int x = randomBetween(3, mapCols - 1 - 3);
            int y = randomBetween(3, mapRows - 1 - 3);
            boolean isFree = true;

            for (int k = 0; k < rooms.length / 14; k++) {
                if (rooms[k * 14 + 10] == x && rooms[k * 14 + 11] + 1 == y) {
                    isFree = false;
                    break;
                }
            }

            // A cell is used only if layer 1 is still empty there, it lies outside the exclusion
            // rectangle and it is not just below a special cell.
            if ((tileMap[1][y][x] >>> 0 & 3) == 0 &&
                    (x < minExcludeX || x > maxExcludeX || y < minExcludeY || y > maxExcludeY) &&
                    isFree) {
                tileMap[1][y][x] = tileMap[1][y][x] & ~3 | 3;
                tileMap[1][y][x] = tileMap[1][y][x] & ~508 | levelParams[levelGroup * 41 + 32] << 2;
                // 430080 is tile 105 shifted into bits 12-18.
                tileMap[1][y][x] = tileMap[1][y][x] & ~520192 | 430080;
                placed++;
                attempts = 0;
            } else {
                attempts++;
            }
        }

        // Places up to field-38 kind-1 cells, drawn from the whole map with the same free-cell
        // tests as above.
        attempts = 0;
        placed = 0;
        // Random starting point for a round-robin over six tiles, so successive decorations cycle
        // through the set.
        int styleIndex = randomBetween(0, 5);
        while (attempts < 50 && placed < levelParams[levelGroup * 41 + 38]) {
            int x = randomBetween(0, mapCols - 1);
            int y = randomBetween(0, mapRows - 1);
            boolean isFree = true;

            for (int k = 0; k < rooms.length / 14; k++) {
                if (rooms[k * 14 + 10] == x && rooms[k * 14 + 11] + 1 == y) {
                    isFree = false;
                    break;
                }
            }

            if ((tileMap[1][y][x] >>> 0 & 3) == 0 &&
                    (x < minExcludeX || x > maxExcludeX || y < minExcludeY || y > maxExcludeY) &&
                    isFree) {
                tileMap[1][y][x] = tileMap[1][y][x] & ~3 | 1;
                // Additive binds tighter than shift, so the value is (field 27 minus a random
                // amount up to field 28) shifted into bits 2-8.
                tileMap[1][y][x] = tileMap[1][y][x] & ~508 | levelParams[levelGroup * 41 + 27] - randomBetween(0, levelParams[levelGroup * 41 + 28]) << 2;
                // 1056964608 is 63 shifted into bits 24-29, the all-ones value of the room-index
                // field.
                tileMap[1][y][x] = tileMap[1][y][x] & 0xc0ffffff | 1056964608;

                tileValue = 0;
                // styleIndex 0 to 5 maps to tiles 75 to 79 and then 81.
                switch (styleIndex) {
                    case 0:
                        tileValue = 75;
                        break;
                    case 1:
                        tileValue = 76;
                        break;
                    case 2:
                        tileValue = 77;
                        break;
                    case 3:
                        tileValue = 78;
                        break;
                    case 4:
                        tileValue = 79;
                        break;
                    case 5:
                        tileValue = 81;
                }

                tileMap[1][y][x] = tileMap[1][y][x] & ~520192 | tileValue << 12;
                // Advancing only after a successful placement keeps consecutive decorations on
                // consecutive tiles of the cycle.
                styleIndex++;
                if (styleIndex >= 6) {
                    styleIndex = 0;
                }

                placed++;
                attempts = 0;
            } else {
                attempts++;
            }
        }

        // One slot per room plus field 25 extra; every slot starts as unused and only the filled
        // ones are later marked 0.
        pickups = new int[(roomCount - 1 + levelParams[levelGroup * 41 + 25]) * 4];

        // Field 3 is left at zero here and is set only for slots that end up placed.
        for (int k = 0; k < pickups.length / 4; k++) {
            pickups[k * 4 + 0] = 1;
            pickups[k * 4 + 1] = -1;
            pickups[k * 4 + 2] = -1;
        }

        // Each room has a field-26 percent chance of one entity on a random cell inside its
        // rectangle.
        for (int roomIndex = 0; roomIndex < roomCount - 1; roomIndex++) {
            if (randomBetween(1, 100) <= levelParams[levelGroup * 41 + 26]) {
                pickups[placedCount * 4 + 0] = 0;
                pickups[placedCount * 4 + 1] = randomBetween(rooms[roomIndex * 14 + 0], rooms[roomIndex * 14 + 0] + rooms[roomIndex * 14 + 2] - 1);
                pickups[placedCount * 4 + 2] = randomBetween(rooms[roomIndex * 14 + 1], rooms[roomIndex * 14 + 1] + rooms[roomIndex * 14 + 3] - 1);
                placedCount++;
            }
        }

        // Adds up to field 25 more pickups on free cells outside rooms; since room cells have
        // kind 1 on layer 1, those candidates are rejected, and total slots used never exceed the
        // array.
        attempts = 0;
        int entityStart = placedCount;
        while (attempts < 50 && placedCount < entityStart + levelParams[levelGroup * 41 + 25]) {
            int x = randomBetween(0, mapCols - 1);
            int y = randomBetween(0, mapRows - 1);
            boolean occupied2 = false;

            // Scans every slot, including unused ones, whose -1 coordinates never match a map
            // cell.
            for (int k = 0; k < pickups.length / 4; k++) {
                if (pickups[k * 4 + 1] == x && pickups[k * 4 + 2] == y) {
                    occupied2 = true;
                }
            }

            // Unlike the obstacle loops, this test ignores the special cells and only checks layer
            // 1, the exclusion rectangle and existing pickups.
            if ((tileMap[1][y][x] >>> 0 & 3) == 0 &&
                    (x < minExcludeX || x > maxExcludeX || y < minExcludeY || y > maxExcludeY) &&
                    !occupied2) {
                pickups[placedCount * 4 + 0] = 0;
                pickups[placedCount * 4 + 1] = x;
                pickups[placedCount * 4 + 2] = y;
                placedCount++;
                attempts = 0;
            } else {
                attempts++;
            }
        }

        // Gives each placed entity a type chosen by level field 39: 0 always gives 16, 1 to 5 draw
        // from growing pools that start with 16, 6 to 10 from growing pools without it, and any
        // other value leaves the type at 0.
        for (int k = 0; k < pickups.length / 4; k++) {
            if (pickups[k * 4 + 0] == 0) {
                // Each case draws uniformly over its pool, so case 3 gives types 16, 11, 13 and 12
                // each from one of four outcomes.
                switch (levelParams[levelGroup * 41 + 39]) {
                    case 0:
                        pickups[k * 4 + 3] = 16;
                        break;
                    case 1:
                        switch (randomBetween(0, 1)) {
                            case 0:
                                pickups[k * 4 + 3] = 16;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                        }
                        break;
                    case 2:
                        switch (randomBetween(0, 2)) {
                            case 0:
                                pickups[k * 4 + 3] = 16;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 13;
                        }
                        break;
                    case 3:
                        switch (randomBetween(0, 3)) {
                            case 0:
                                pickups[k * 4 + 3] = 16;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 3:
                                pickups[k * 4 + 3] = 12;
                        }
                        break;
                    case 4:
                        switch (randomBetween(0, 4)) {
                            case 0:
                                pickups[k * 4 + 3] = 16;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 3:
                                pickups[k * 4 + 3] = 12;
                                break;
                            case 4:
                                pickups[k * 4 + 3] = 14;
                        }
                        break;
                    case 5:
                        switch (randomBetween(0, 5)) {
                            case 0:
                                pickups[k * 4 + 3] = 16;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 3:
                                pickups[k * 4 + 3] = 12;
                                break;
                            case 4:
                                pickups[k * 4 + 3] = 14;
                                break;
                            case 5:
                                pickups[k * 4 + 3] = 15;
                        }
                        break;
                    case 6:
                        // Case 6 is the only single-type pool besides case 0.
                        pickups[k * 4 + 3] = 11;
                        break;
                    case 7:
                        switch (randomBetween(0, 1)) {
                            case 0:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                        }
                        break;
                    case 8:
                        switch (randomBetween(0, 2)) {
                            case 0:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 12;
                        }
                        break;
                    case 9:
                        switch (randomBetween(0, 3)) {
                            case 0:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 12;
                                break;
                            case 3:
                                pickups[k * 4 + 3] = 14;
                        }
                        break;
                    case 10:
                        switch (randomBetween(0, 4)) {
                            case 0:
                                pickups[k * 4 + 3] = 13;
                                break;
                            case 1:
                                pickups[k * 4 + 3] = 11;
                                break;
                            case 2:
                                pickups[k * 4 + 3] = 12;
                                break;
                            case 3:
                                pickups[k * 4 + 3] = 14;
                                break;
                            case 4:
                                pickups[k * 4 + 3] = 15;
                        }
                }
            }
        }

        // Queues field-23 pickups, the same count that seeded pickupCount; failures stop after 50
        // in a row, so fewer may be queued than counted.
        attempts = 0;
        placed = 0;
        while (attempts < 50 && placed < levelParams[levelGroup * 41 + 23]) {
            int x = randomBetween(0, mapCols - 1);
            int y = randomBetween(0, mapRows - 1);
            // Only the layer-1 kind and the exclusion rectangle are tested; earlier pickups are
            // not recorded in tileMap, so a cell may be picked twice.
            if ((tileMap[1][y][x] >>> 0 & 3) == 0 &&
                    (x < minExcludeX || x > maxExcludeX || y < minExcludeY || y > maxExcludeY)) {
                GameCanvas.spawnCreature(x, y, 3);
                placed++;
                attempts = 0;
            } else {
                attempts++;
            }
        }
    }

    /*
     * Holds the game's shared state in static fields, builds random level grids and tile maps, applies
     * digit codes found in a text buffer, and turns touch input into key codes, hover changes and list
     * scrolling. A press goes through findRegion to onRegionPress. A drag adds up deltas, calls
     * onRegionEnter when the region under the pointer changes, and steps lists through clampScroll. A
     * release first checks the corner and softkey rectangles, then goes to onRegionRelease, which
     * dispatches by region type and resets all gesture state. Regions are triples of ints, each
     * packing two 16-bit halves, and activeRegions points at either menuRegions or defaultRegions.
     */

    /**
     * Main game MIDlet: game state, level generation, cheat codes and touch input handling.
     */


    static boolean appPaused = false;
    static boolean exiting = false;
    public static int messageTimer;
    /**
     * Filled by generateGrid, where 0 marks an empty cell and 1 or 2 a placed one.
     */
    public static byte[] grid;
    public static int selectedLevel;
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
                    // Valid levels are 1 to 30 for gameMode 0 and 1 to 15 otherwise. With
                    // gameMode 1 they are moved up by 30, so key 5 gives statsId 35 and
                    // selectedLevel 34.
                    int maxChapterScore = (gameMode == 0 ? 30 : 15);
                    if (statsId > 0 && statsId <= maxChapterScore) {
                        statsId = statsId + (gameMode == 1 ? 30 : 0);
                        scrollResetLevel = 0;
                        resetScrollSlots();
                        selectedLevel = statsId - 1;
                        levelResult = 2;
                        setScreen(110, false);
                    }
                }

                if (inputBuffer.indexOf("52287686") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    score += 100000;
                }

                if (inputBuffer.indexOf("529633") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    health = 0;
                    lives = 0;
                    scrollResetLevel = 0;
                    resetScrollSlots();
                }

                if (inputBuffer.indexOf("946637") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    scrollResetLevel = 0;
                    resetScrollSlots();
                    levelResult = 2;
                    setScreen(110, false);
                    setActiveRegions(false);
                }

                if (inputBuffer.indexOf("223836737") != -1) {
                    invulnerable = !invulnerable;
                    inputBuffer = "XXXXXXXXXX";
                }

                // Sets the health from offset 2 of the selected config record and shows a
                // message for 20 ticks. Text is wrapped to screenWidth minus 40% minus 5 px, which
                // is 139 px on a 240 px screen.
                if (inputBuffer.indexOf("7693727") != -1) {
                    health = configParams[selectedUnit * 44 + 2];
                    messageTimer = 20;
                    menuLabels = wrapText(getString(124), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    scrollResetLevel = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("84635377") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    clockPaused = !clockPaused;
                }

                if (inputBuffer.indexOf("7842433") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    health = 0;
                    scrollResetLevel = 0;
                    resetScrollSlots();
                }

                if (inputBuffer.indexOf("465879") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    health = 1;
                }

                if (inputBuffer.indexOf("364882623") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    score += 500000;
                }

                if (inputBuffer.indexOf("6824") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // Takes away 10, with a floor of 0: 25 becomes 15 and 7 becomes 0.
                    health = health > 10 ? health - 10 : 0;
                }

                // This code and the next two each set exactly one of smashTimer, shieldTimer and
                // boostTimer to a nonzero value and zero the other two. The code at the end of this
                // group zeros all three.
                if (inputBuffer.indexOf("48249") != -1) {
                    boostTimer = 0;
                    smashTimer = 400;
                    shieldTimer = 0;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(122), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    scrollResetLevel = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("744353") != -1) {
                    boostTimer = 0;
                    smashTimer = 0;
                    shieldTimer = 400;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(126), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    scrollResetLevel = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("5697433") != -1) {
                    boostTimer = 200;
                    smashTimer = 0;
                    shieldTimer = 0;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(123), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    scrollResetLevel = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("2867429") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    score += 2000;
                    messageTimer = 20;
                    menuLabels = wrapText(getString(121), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    scrollResetLevel = 0;
                    resetScrollSlots();
                }

                if (inputBuffer.indexOf("68378463") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // With gameMode 0, elapsedTime loses 500 with a floor of 0. Otherwise any
                    // shortfall comes out of bonusTotal. For example, elapsedTime 200 and
                    // bonusTotal 1000 end as 0 and 700, and bonusTotal never goes below 0.
                    if (gameMode == 0) {
                        elapsedTime = elapsedTime - 500 > 0 ? elapsedTime - 500 : 0;
                    } else if (elapsedTime < 500) {
                        bonusTotal -= 500 - elapsedTime;
                        elapsedTime = 0;
                        bonusTotal = bonusTotal > 0 ? bonusTotal : 0;
                    } else {
                        elapsedTime = elapsedTime - 500;
                    }
                    messageTimer = 20;
                    menuLabels = wrapText(getString(125), fonts[2], screenWidth - (screenWidth * 40) / 100 - 5);
                    scrollResetLevel = 0;
                    resetScrollSlots();
                }

                if (inputBuffer.indexOf("26843683") != -1) {
                    boostTimer = 0;
                    smashTimer = 0;
                    shieldTimer = 0;
                    inputBuffer = "XXXXXXXXXX";
                }

                if (inputBuffer.indexOf("8463688") != -1) {
                    inputBuffer = "XXXXXXXXXX";
                    // Resets elapsedTime to offset 0 of the current levelGroup's record.
                    elapsedTime = levelParams[levelGroup * 41 + 0];
                    scrollResetLevel = 0;
                    resetScrollSlots();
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
        if (appPaused) return;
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
        
        if (!paused && !appPaused && !exiting) {
            // Screen 111 forwards touches to its panel.
            if (screenId == 111 && moreGamesPanel != null && screenId > 30) {
                moreGamesPanel.handlePointer(x, y);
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
        if (appPaused || exiting) return;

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
            } else if (x > screenWidth - 10 - softkeyW - 0 && x < screenWidth && y > screenHeight - softkeyH - bottomPad && y < screenHeight && !paused) {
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
        if (paused && !appPaused && !exiting) {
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
        if (appPaused || exiting) return;

        // Any drag movement clears the scroll-zone value, even when busy2 then blocks the rest of
        // the handling.
        if (scrollLock != 0) {
            scrollLock = 0;
        }

        if (paused) return;

        // Deltas add up across events until checkDragThreshold, a region change, setActiveRegions
        // or a release sets them back to zero.
        dragDeltaX += x - pointerX;
        dragDeltaY += y - pointerY;

        // A positive tipHeight means the press began inside a list area, so this event's vertical
        // movement feeds the dragY that clampScroll steps on.
        if (tipHeight > 0) {
            dragY += y - pointerY;
        }
        pointerX = x;
        pointerY = y;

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
    static int[][] menuRegions = null;

    /** Default/fallback region array (used when menu regions are off) */
    static int[][] defaultRegions = null;

    /** Currently active region array (either menuRegions or defaultRegions) */
    static int[][] activeRegions = null;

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

    /** Panel that takes pointer input on screen 111 (null = not active) */
    static MoreGamesPanel moreGamesPanel = null;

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

        // Leaving a scroll zone clears the value it set, unless the new region is a scroll zone
        // that has just set its own.
        if (oldRegion >= 0) {
            oldAction = (short) (activeRegions[oldRegion][2] & 0xFFFF);
            switch (oldAction) {
                case 3:
                case 4:
                    if (newAction != 3 && newAction != 4) {
                        scrollLock = 0;
                    }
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
                        pendingKey = NO_KEY;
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
                    pendingKey = NO_KEY;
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
        switch (flags & 0xf) {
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
        int spriteIndex = configParams[selectedUnit * 44 + 9];
        int spriteX = layoutData[spriteIndex * 12 + 4];
        int spriteY = layoutData[spriteIndex * 12 + 5];
        int width = imageInfo[layoutData[spriteIndex * 12 + 0] * 6 + 4];
        int height = imageInfo[layoutData[spriteIndex * 12 + 0] * 6 + 5];
        boolean hit = false;
        int centerX = spriteX - worldCameraX + viewX;
        int centerY = spriteY - worldCameraY + viewY;
        // The box is centred and the test is strict. A 40×40 sprite at (200, 150) with the camera
        // at (100, 50) and zero offsets takes x from 81 to 119 and y from 81 to 119.
        if (x > centerX - width / 2 && x < centerX + width / 2 && y > centerY - height / 2 && y < centerY + height / 2) {
            hit = true;
        }
        return hit;
    }

    /*
     * Drives a touch-and-key game from one MIDlet whose state lives entirely in static fields shared
     * by every method and by the GameCanvas and SoundManager helpers. Touch positions and drags become
     * the same negative key codes that handleKey receives. Each frame, updateGameTick advances timers,
     * spawns and end-of-level tallies, choosing its work by screenId. enterScreenState runs once when
     * a screen is entered: it resets that screen's fields, picks wrapped message text, and on the
     * result screen settles score and lives and writes best results into record 2. The tally in
     * updateGameTick relies on the values enterScreenState prepared for screen 110.
     */

    /**
     * Every field is static, so all methods read and write one shared game state no matter which
     * instance is running.
     */

    public static int shotTimer;
    private static String headerText;
    public static int cameraHold;
    public static int hintIndex;
    public static int pathCameraX;
    public static int pathCameraY;
    public static int[] unitTileMap;
    private static int savedHealth;
    private static int bonusUnits;
    private static int levelEarnings;
    private static int healthBonus;
    private static int timeBonus;
    /**
     * Lives shown during the tally; it starts from the lives before the bonus-life loop and
     * catches up as tallyAmount passes each 100000 step.
     */
    private static int tallyLives;
    private static int tallyThreshold;
    private static boolean gameLoaded;

    /**
     * Turns a tap at (x, y) into one direction key. The reference point is the selected unit's
     * layout position, found through configParams slot 9, shifted by the camera into screen space.
     * Keys follow the same axes as applyAccumulatedDrag: -3 for negative x, -4 for positive x, -1
     * for negative y, -2 for positive y.
     */
    void aimAtTarget(int x, int y) {
        int unitX = layoutData[(configParams[(selectedUnit * 44) + 9] * 12) + 4];
        int unitY = layoutData[(configParams[(selectedUnit * 44) + 9] * 12) + 5];
        x -= (unitX - worldCameraX) + viewX;
        y -= (unitY - worldCameraY) + viewY;
        // Forces a nonzero divisor for the ratio test below. A tap level with the unit is then
        // treated as slightly below it.
        if (y == 0) {
            y = 1;
        }
        if (x < 0) {
            // Integer division makes |x/y| > 0 exactly when |x| >= |y|, so ties count as
            // horizontal. Example: x=-30, y=20 gives -1, so key -3 is sent. x=-10, y=20 gives 0,
            // and because y is positive, key -2 is sent.
            if (Math.abs(x / y) > 0) {
                handleKey(-3);
            } else if (y < 0) {
                handleKey(-1);
            } else {
                handleKey(-2);
            }
        } else if (x >= 0) {
            if (Math.abs(x / y) > 0) {
                handleKey(-4);
            } else if (y < 0) {
                handleKey(-1);
            } else {
                handleKey(-2);
            }
        }
    }

    /**
     * Sends one direction key once either accumulated drag component exceeds 30 pixels. The axis
     * with the larger magnitude wins, and equal magnitudes go vertical because a difference of 0
     * is not positive. Example: dragX=40, dragY=-35 gives 40-35=5 > 0, so key -4 is sent.
     */
    void applyAccumulatedDrag(int x, int y) {
        if (Math.abs(dragX) > 30 || Math.abs(dragY) > 30) {
            if (Math.abs(dragX) - Math.abs(dragY) > 0) {
                if (dragX > 0) {
                    handleKey(-4);
                } else {
                    handleKey(-3);
                }
            } else if (dragY > 0) {
                handleKey(-2);
            } else {
                handleKey(-1);
            }
            // Resetting after each key makes the next gesture start from zero; otherwise every
            // later call would fire the same key again.
            dragX = 0;
            dragY = 0;
        }
    }

    /**
     * Loads a fixed digit string for selectedIndex values 0, 1 and 3 to 7 and passes it through
     * processInput(888). Index 2 and any other value leave inputBuffer unchanged. Returns
     * selectedIndex as it was on entry.
     */
    static int applyLevelKey() {
        int previous = selectedIndex;
        switch (selectedIndex) {
            case 0:
                inputBuffer = "364882623";
                processInput(888);
                break;
            case 1:
                inputBuffer = "223836737";
                processInput(888);
                break;
            case 3:
                inputBuffer = "84635377";
                processInput(888);
                break;
            case 4:
                inputBuffer = "5697433";
                processInput(888);
                break;
            case 5:
                inputBuffer = "48249";
                processInput(888);
                break;
            case 6:
                inputBuffer = "744353";
                processInput(888);
                break;
            case 7:
                inputBuffer = "946637";
                processInput(888);
                break;
            default:
                break;
        }
        return previous;
    }

    /**
     * Advances one frame for the current screen. The gameplay branch is long, but most of it is
     * independent countdowns; the order matters only where a later step reads what an earlier one
     * set, such as the power panel and tally logic.
     */
    private static final void updateGameTick() {
        switch (screenId) {
            // Screens 101, 107 and 108 keep firing bullets with argument 5, using the selected
            // config on 101 and fixed rows 0 or 2 on the others, and fill bannerSlide up to 5.
            case 101:
            case 107:
            case 108:
                blinkTimer = blinkTimer > 0 ? blinkTimer - 1 : 2;
                if (screenId == 101) {
                    GameCanvas.spawnBullets(5, selectedUnit);
                } else if (screenId == 107) {
                    GameCanvas.spawnBullets(5, 0);
                } else {
                    GameCanvas.spawnBullets(5, 2);
                }
                bannerSlide = bannerSlide < 5 ? bannerSlide + 1 : 5;
                GameCanvas.scrollBuffer(unitTileMap);
                break;
            case 103:
            case 104:
            case 105:
            case 106:
            case 110:
                // Gameplay screens 103 to 106 and 110 run the full world update in this fixed
                // sequence before the screen-specific extras.
                GameCanvas.updateCells();
                GameCanvas.applyMomentum();
                GameCanvas.updateTileBounds();
                GameCanvas.moveAndCollide();
                GameCanvas.updateTileBounds();
                GameCanvas.updateWildlife();
                GameCanvas.updateFlags();
                if (screenId == 103) {
                    GameCanvas.updateCamera();
                }
                if (screenId == 104) {
                    GameCanvas.updateCountdown();
                }
                // In levelResult 0 on screens 106 and 110, the first 40 ticks counted by wreckTimer
                // emit smoke, and the first 10 also emit a particle at the centre. wreckTimer only
                // counts up here and stops at 40.
                if ((screenId == 110 || screenId == 106) && levelResult == 0 && wreckTimer < 40) {
                    if (wreckTimer < 10) {
                        GameCanvas.spawnSparks(centerX, centerY, randomBetween(14, 18), 1, 0, false);
                    }
                    GameCanvas.spawnSmoke();
                    wreckTimer++;
                }
                // Bullets keep spawning while any health is left, except on the result screen 106.
                if (health > 0 && screenId != 106) {
                    GameCanvas.spawnBullets(configParams[(selectedUnit * 44) + 0] - speed, selectedUnit);
                }
                // Below three quarters of full health the craft smokes. Example: full health 200 gives
                // a threshold of 150*, so smoke starts at 149.
                if (wreckTimer == 0 && health < (configParams[(selectedUnit * 44) + 2] * 75) / 100 && screenId != 106) {
                    GameCanvas.spawnSmoke();
                }
                // Screen 103 clamps the camera to the roaming point pathCameraX and pathCameraY; all other
                // gameplay screens clamp it to the centre.
                if (screenId == 103) {
                    GameCanvas.clampCamera(pathCameraX, pathCameraY);
                } else {
                    GameCanvas.clampCamera(centerX, centerY);
                }
                // These countdowns all stop at 0, so a value of 0 means inactive.
                boostTimer = boostTimer > 0 ? boostTimer - 1 : 0;
                smashTimer = smashTimer > 0 ? smashTimer - 1 : 0;
                shieldTimer = shieldTimer > 0 ? shieldTimer - 1 : 0;
                // On screen 105 of a level flagged in slot 40, shieldTimer is pinned at 400 every tick,
                // which keeps the power panel logic below in its rising branch.
                if (screenId == 105 && levelParams[(levelGroup * 41) + 40] == 1) {
                    shieldTimer = 400;
                }
                crossTimer = crossTimer > 0 ? crossTimer - 1 : 0;
                blinkTimer = blinkTimer > 0 ? blinkTimer - 1 : 2;
                bumpTimer = bumpTimer > 0 ? bumpTimer - 1 : 0;
                flashTimer = flashTimer > 0 ? flashTimer - 1 : 0;
                hitTimer = hitTimer > 0 ? hitTimer - 1 : 0;
                barFlash = barFlash > 0 ? barFlash - 1 : 0;
                resultDelay = resultDelay > 0 ? resultDelay - 1 : 0;
                // powerPanelDrop climbs by one per tick up to 8 while any of the three timers runs. Only at
                // the full drop does powerPanelOpen start climbing, and only if its cover image is loaded.
                // When idle, powerPanelOpen drains first and the panel rises only once it is closed,
                // so an open panel keeps powerPanelDrop at 8.
                if (boostTimer + smashTimer + shieldTimer > 0) {
                    powerPanelDrop = powerPanelDrop < 8 ? powerPanelDrop + 1 : 8;
                    if (powerPanelDrop == 8 && images[layoutData[396]] != null) {
                        powerPanelOpen = powerPanelOpen < 8 ? powerPanelOpen + 1 : 8;
                    }
                } else {
                    if (images[layoutData[396]] != null) {
                        powerPanelOpen = powerPanelOpen > 0 ? powerPanelOpen - 1 : 0;
                    }
                    if (powerPanelOpen == 0) {
                        powerPanelDrop = powerPanelDrop > 0 ? powerPanelDrop - 1 : 0;
                    }
                }
                // bannerSlide drains on screens 105 and 106 while no message is shown, and otherwise
                // fills back to 5.
                if (menuLabels == null && (screenId == 105 || screenId == 106)) {
                    bannerSlide = bannerSlide > 0 ? bannerSlide - 1 : 0;
                } else {
                    bannerSlide = bannerSlide < 5 ? bannerSlide + 1 : 5;
                }
                // hudSlide rises to 10 except on screens 104 and 105, where it drains to 0.
                if (screenId != 105 && screenId != 104) {
                    hudSlide = hudSlide < 10 ? hudSlide + 1 : 10;
                } else {
                    hudSlide = hudSlide > 0 ? hudSlide - 1 : 0;
                }
                if (animating) {
                    // facing wraps through 0 to 3 and stops on the first tick it equals
                    // animTarget.
                    facing = facing == 3 ? 0 : facing + 1;
                    if (facing == animTarget) {
                        animating = false;
                    }
                }
                // bob the offset back and forth between -8 and 8
                if (bobDirection == 0) {
                    if (bobOffset < 8) {
                        bobOffset++;
                    } else {
                        bobDirection = 1;
                    }
                } else if (bobOffset > -8) {
                    bobOffset--;
                } else {
                    bobDirection = 0;
                }
                // A messageTimer of 0 means the message has no timeout; reaching 0 from a positive
                // value clears menuLabels.
                if (messageTimer > 0) {
                    messageTimer += -1;
                    if (messageTimer == 0) {
                        menuLabels = null;
                    }
                }
                if (screenId == 105) {
                    GameCanvas.checkLevelProgress();
                }
                if (screenId == 106) {
                    // The break leaves the whole screen switch, so during the pause no tally stage
                    // advances.
                    if (tallyPause > 0) {
                        tallyPause--;
                        break;
                    }
                    // count the end-of-level rewards up step by step
                    if (phaseTicks > 0) {
                        phaseTicks--;
                        switch (tallyPhase) {
                            case 0:
                                if (gameMode == 0) {
                                    tallyAmount = score - timeBonus - healthBonus - levelEarnings * phaseTicks / 10;
                                    break;
                                }
                                tallyAmount = bonusTotal - timeBonus - levelEarnings * phaseTicks / 10;
                                break;
                            case 1:
                                if (levelResult == 2) {
                                    tallyAmount = score - timeBonus - healthBonus * phaseTicks / 10;
                                    health = savedHealth * phaseTicks / 10;
                                }
                                break;
                            case 2:
                                if (gameMode == 0) {
                                    if (levelResult == 2) {
                                        tallyAmount = score - timeBonus * phaseTicks / 10;
                                        elapsedTime = levelParams[(levelGroup * 41) + 0] - bonusUnits * phaseTicks / 10;
                                    }
                                    break;
                                }
                                tallyAmount = bonusTotal - timeBonus * phaseTicks / 10;
                                runOverCount = bonusUnits * phaseTicks / 10;
                                break;
                            default:
                                break;
                        }
                        // every 100000 points shows one more life
                        if (gameMode == 0 && lives >= 0) {
                            // The while loop credits several 100000 steps in one tick if tallyAmount
                            // jumps past more than one.
                            while (tallyAmount >= tallyThreshold + 100000) {
                                tallyLives++;
                                tallyThreshold += 100000;
                            }
                        }
                        // Stage 0 moves to stage 1 only when healthBonus is positive, and otherwise to
                        // stage 2. A stage with nothing to add gets one step and no pause, so it
                        // lands straight on the final values. After stage 2, phaseTicks stays 0
                        // and the tally stops.
                        if (phaseTicks == 0) {
                            switch (tallyPhase) {
                                case 0:
                                    tallyPause = 5;
                                    phaseTicks = 10;
                                    if (healthBonus > 0) {
                                        tallyPhase = 1;
                                        break;
                                    }
                                    tallyPhase = 2;
                                    if (timeBonus <= 0) {
                                        tallyPause = 0;
                                        phaseTicks = 1;
                                    }
                                    break;
                                case 1:
                                    tallyPhase = 2;
                                    if (timeBonus > 0) {
                                        tallyPause = 5;
                                        phaseTicks = 10;
                                        break;
                                    }
                                    tallyPause = 0;
                                    phaseTicks = 1;
                                    break;
                                case 2:
                                    // Because && binds tighter than ||, sound 7 plays once only
                                    // when saveData[2] is 1 and a record was beaten or a life was
                                    // earned.
                                    if (!newBestScore && !newBestTotal && livesEarned <= 0 || saveData[2] != 1) {
                                        break;
                                    }
                                    SoundManager.play(7);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the fields for the screen just entered. It must run once per screen change, before
     * updateGameTick sees the new screenId.
     */
    private static final void enterScreenState() {
        switch (screenId) {
            case 101:
                paused = false;
                // A loaded game jumps straight to screen 102 and returns, so none of the 101
                // setup below runs.
                if (gameLoaded) {
                    gameLoaded = false;
                    dialogLines = null;
                    SoundManager.stopAll();
                    setScreen(102, false);
                    return;
                }
                if (saveData[2] == 2) {
                    SoundManager.stopAll();
                    SoundManager.playRandom();
                }
                // falls through
            case 107:
            case 108:
                bannerSlide = 0;
                menuLabels = null;
                viewY = 0;
                viewX = 0;
                worldCameraY = 0;
                worldCameraX = 0;
                // Resets the view to the screen centre with no camera offset, and refills health
                // from configParams slot 2.
                centerX = screenWidth / 2;
                centerY = (screenHeight / 2) + 0;
                facing = 1;
                health = configParams[(selectedUnit * 44) + 2];
                speed = 1;
                shotTimer = 0;
                // A fresh 25-entry array replaces any hit data from earlier rounds.
                bullets = new int[25];
                if (screenId == 107) {
                    // Message text wraps to 60% of the screen width minus 5. Example: a 240-pixel
                    // screen gives 240-96-5 = 139 pixels.
                    menuLabels = wrapText(getString(191), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                    if (saveData[2] == 1) {
                        SoundManager.play(7);
                    }
                } else if (screenId == 108) {
                    menuLabels = wrapText(getString(190), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                    if (saveData[2] == 1) {
                        SoundManager.play(7);
                    }
                } else {
                    menuLabels = wrapText(getString(183), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                }
                break;
            case 102: {
                // Builds the level header with a 1-based number. gameMode 1 groups start at
                // 30, so group 31 displays as 2. The suffix depends on whether the group is among
                // the first ones, is flagged in slot 40, or is neither.
                initLevel();
                String s = null;
                headerText = new StringBuffer().append(getString(103)).append(" ").append((gameMode == 0 ? levelGroup : levelGroup - 30) + 1).append(" - ").toString();
                if ((gameMode == 0 && levelGroup < 4) || (gameMode == 1 && (levelGroup - 30 < 3))) {
                    headerText = new StringBuffer().append(headerText).append(getString(188)).toString();
                } else if (levelParams[(levelGroup * 41) + 40] == 1) {
                    headerText = new StringBuffer().append(headerText).append(getString(104)).toString();
                } else {
                    headerText = new StringBuffer().append(headerText).append(getString(6)).toString();
                }
                // Groups 0 to 3 and 30 to 32 have fixed intro texts and flagged levels share one
                // text. The rest pick one of the 13 texts covered by the inner switch.
                switch (levelGroup) {
                    case 0:
                        s = getString(7);
                        break;
                    case 1:
                        s = getString(8);
                        break;
                    case 2:
                        s = getString(9);
                        break;
                    case 3:
                        s = getString(10);
                        break;
                    case 30:
                        s = getString(26);
                        break;
                    case 31:
                        s = getString(27);
                        break;
                    case 32:
                        s = getString(28);
                        break;
                    default:
                        if (levelParams[(levelGroup * 41) + 40] == 1) {
                            s = getString(11);
                            break;
                        }
                        switch (randomBetween(0, 12)) {
                            case 0:
                                s = getString(12);
                                break;
                            case 1:
                                s = getString(17);
                                break;
                            case 2:
                                s = getString(18);
                                break;
                            case 3:
                                s = getString(19);
                                break;
                            case 4:
                                s = getString(20);
                                break;
                            case 5:
                                s = getString(21);
                                break;
                            case 6:
                                s = getString(22);
                                break;
                            case 7:
                                s = getString(23);
                                break;
                            case 8:
                                s = getString(24);
                                break;
                            case 9:
                                s = getString(13);
                                break;
                            case 10:
                                s = getString(14);
                                break;
                            case 11:
                                s = getString(15);
                                break;
                            case 12:
                                s = getString(16);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                dialogLines = wrapText(s, fonts[2], screenWidth - 30);
                // Each line takes the font height plus 1 pixel, minus the trailing gap. Example: 5
                // lines of a 12-pixel font give 64. Text that fits in screenHeight-66 is centred
                // with a negative scrollPos: on a 320-pixel screen that is -(254-64)/2 = -95.
                // Longer text starts at 0.
                contentHeight = dialogLines.length * (fonts[2].getHeight() + 0 + 1) - 1;
                scrollPos = contentHeight > (screenHeight - 40) - 26 ? 0 : -(((screenHeight - 40) - 26) - contentHeight) / 2;
                if (saveData[2] != 0) {
                    SoundManager.play(4);
                }
                break;
            }
            case 103:
                shortCountdown = false;
                pathIndex = 0;
                cameraHold = 5;
                pathCameraX = centerX;
                pathCameraY = centerY;
                hintIndex = randomBetween(0, 5);
                // Positions are stored as x,y pairs at index i*2 of enemy row i. This requires
                // slot 19 to be at least slot 1 minus 1 for the level. Rows not flagged in slot 12
                // leave zeros.
                levelPositions = new int[(levelParams[(levelGroup * 41) + 19] * 2) + 2];
                for (int i = 0; i < levelParams[(levelGroup * 41) + 1]; i++) {
                    if (rooms[(i * 14) + 12] == 1) {
                        levelPositions[i * 2] = rooms[(i * 14) + 10];
                        levelPositions[(i * 2) + 1] = rooms[(i * 14) + 11];
                    }
                }
                // If the map fits on screen at two thirds of its size, only enemy row 0's position
                // is kept. Example: a 300x400 map on a 240x320 screen gives 200 and 266, which
                // fit.
                if ((mapPixelWidth * 2) / 3 <= screenWidth && (mapHeight * 2) / 3 <= screenHeight) {
                    levelPositions = new int[4];
                    levelPositions[0] = rooms[10];
                    levelPositions[1] = rooms[11];
                }
                break;
            case 104:
                // shortCountdown chooses the starting point of the countdown animation: state 1 from
                // 0, or state 3 from 7.
                if (shortCountdown) {
                    countdown = 1;
                    countdownTicks = 0;
                } else {
                    countdown = 3;
                    countdownTicks = 7;
                }
                if (saveData[2] == 1) {
                    SoundManager.play(19);
                }
                break;
            case 106:
                menuLabels = null;
                tallyPause = 5;
                phaseTicks = 10;
                // Snapshots the health so tally stage 1 can count health down from it to 0.
                savedHealth = health;
                if (gameMode == 1) {
                    tallyLives = lives;
                }
                break;
            case 109: {
                // The text area height is screenHeight minus two quarters minus 14, and shorter
                // text is centred in it the same way as on screen 102.
                dialogLines = wrapText(gameMode == 0 ? getString(58) : getString(59), fonts[2], screenWidth - 30);
                contentHeight = dialogLines.length * (fonts[2].getHeight() + 0 + 1) - 1;
                scrollPos = contentHeight > screenHeight - 2 * (screenHeight / 4) - 7 - 7 ? 0 : -(screenHeight - 2 * (screenHeight / 4) - 7 - 7 - contentHeight) / 2;
                byte[] dat = {-1, -1};
                // Overwrites save slot 3 or 4, depending on gameMode, with the two bytes -1,
                // -1.
                writeRecord(gameMode == 0 ? 3 : 4, dat);
                break;
            }
            case 110:
                // Settles the finished level and prepares every value the tally in updateGameTick
                // interpolates. levelResult 2 is treated as a cleared level: it costs no life, earns
                // rewards and advances the saved group.
                if (levelResult != 2) {
                    startHealth = configParams[(selectedUnit * 44) + 2];
                } else {
                    startHealth = health;
                }
                smashTimer = 0;
                boostTimer = 0;
                shieldTimer = 0;
                livesEarned = 0;
                newBestScore = false;
                newBestTotal = false;
                resultDelay = 10;
                messageTimer = 0;
                if (gameMode == 0 && levelResult != 2) {
                    lives--;
                }
                // tallyAmount starts at the previously banked score, and levelEarnings is the score earned
                // this level before rewards. score then absorbs the rewards and becomes the
                // new baseScore.
                if (gameMode == 0) {
                    tallyPhase = 0;
                    tallyAmount = baseScore;
                    bonusUnits = levelParams[(levelGroup * 41) + 0] - elapsedTime;
                    tallyLives = lives;
                    tallyThreshold = lifeThreshold;
                    levelEarnings = score - baseScore;
                    if (levelResult == 2) {
                        // healthBonus is 20 points per percent of health left. Example: 150 of 200 health
                        // is 75%, which gives 1500. timeBonus is 2 points per tick of the level's
                        // time limit still left.
                        healthBonus = 20 * (health * 100 / configParams[(selectedUnit * 44) + 2]);
                        timeBonus = 2 * (levelParams[(levelGroup * 41) + 0] - elapsedTime);
                    } else {
                        healthBonus = 0;
                        timeBonus = 0;
                    }
                    score += healthBonus;
                    score += timeBonus;
                    baseScore = score;
                    // every 100000 points earns an extra life
                    while (score >= lifeThreshold + 100000 && lives >= 0) {
                        lifeThreshold += 100000;
                        lives++;
                        livesEarned++;
                    }
                    // Record 2 holds three unit unlock flags, the best score as a big-endian int in
                    // bytes 3 to 6, and a second big-endian int in bytes 7 to 10. It is updated
                    // after clearing group 29 or on game over.
                    if ((levelResult == 2 && levelGroup == 29) || (levelResult != 2 && lives < 0)) {
                        byte[] rec = readRecord(2);
                        if (score > ((rec[3] & 0xff) << 24 | (rec[4] & 0xff) << 16 | (rec[5] & 0xff) << 8 | rec[6] & 0xff)) {
                            newBestScore = true;
                            writeRecord(2, new byte[]{unitUnlocked[0], unitUnlocked[1], unitUnlocked[2], (byte) (score >> 24 & 0xff), (byte) (score >> 16 & 0xff),
                                    (byte) (score >> 8 & 0xff), (byte) (score >> 0 & 0xff), rec[7], rec[8], rec[9], rec[10]});
                        }
                        GameCanvas.checkUnlocks();
                    }
                } else {
                    // In gameMode 1, tallyAmount starts from the previous total. timeBonus is 80 points
                    // per unit of runOverCount, and the new total adds elapsedTime and timeBonus.
                    tallyAmount = bonusTotal;
                    tallyPhase = 0;
                    levelEarnings = elapsedTime;
                    timeBonus = runOverCount * 80;
                    bonusUnits = runOverCount;
                    healthBonus = 0;
                    bonusTotal += elapsedTime;
                    bonusTotal += timeBonus;
                    if (levelResult == 2 && levelGroup == 44) {
                        byte[] rec = readRecord(2);
                        // For this mode a lower total beats the stored one, and a stored 0 counts
                        // as no record, so the first finish is always written.
                        if (bonusTotal < ((rec[7] & 0xff) << 24 | (rec[8] & 0xff) << 16 | (rec[9] & 0xff) << 8 | rec[10] & 0xff)
                                || ((rec[7] & 0xff) << 24 | (rec[8] & 0xff) << 16 | (rec[9] & 0xff) << 8 | rec[10] & 0xff) == 0) {
                            newBestTotal = true;
                            writeRecord(2, new byte[]{unitUnlocked[0], unitUnlocked[1], unitUnlocked[2], rec[3], rec[4], rec[5], rec[6], (byte) (bonusTotal >> 24 & 0xff),
                                    (byte) (bonusTotal >> 16 & 0xff), (byte) (bonusTotal >> 8 & 0xff), (byte) (bonusTotal >> 0 & 0xff)});
                        }
                    }
                }
                // A cleared level shows the special-level text when slot 40 is 1, and otherwise
                // one of the texts covered by the switch.
                if (levelResult == 2) {
                    if (levelParams[(levelGroup * 41) + 40] == 1) {
                        menuLabels = wrapText(getString(108), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                    } else {
                        switch (randomBetween(0, 5)) {
                            case 0:
                                menuLabels = wrapText(getString(142), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 1:
                                menuLabels = wrapText(getString(143), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 2:
                                menuLabels = wrapText(getString(144), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 3:
                                menuLabels = wrapText(getString(145), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 4:
                                menuLabels = wrapText(getString(146), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 5:
                                menuLabels = wrapText(getString(147), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            default:
                                break;
                        }
                    }
                    scrollResetLevel = 1;
                } else {
                    // On game over the save slot for this mode is cleared and baseScore, which
                    // already equals the settled score, is compared with record 2.
                    if (lives < 0) {
                        byte[] dat = {-1, -1};
                        writeRecord(gameMode == 0 ? 3 : 4, dat);
                        byte[] rec = readRecord(2);
                        if (baseScore > ((rec[3] & 0xff) << 24 | (rec[4] & 0xff) << 16 | (rec[5] & 0xff) << 8 | rec[6] & 0xff)) {
                            newBestScore = true;
                            writeRecord(2, new byte[]{unitUnlocked[0], unitUnlocked[1], unitUnlocked[2], (byte) (baseScore >> 24 & 0xff), (byte) (baseScore >> 16 & 0xff),
                                    (byte) (baseScore >> 8 & 0xff), (byte) (baseScore >> 0 & 0xff), rec[7], rec[8], rec[9], rec[10]});
                        }
                        GameCanvas.checkUnlocks();
                        switch (randomBetween(0, 5)) {
                            case 0:
                                menuLabels = wrapText(getString(127), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 1:
                                menuLabels = wrapText(getString(128), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 2:
                                menuLabels = wrapText(getString(129), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 3:
                                menuLabels = wrapText(getString(130), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 4:
                                menuLabels = wrapText(getString(131), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 5:
                                menuLabels = wrapText(getString(132), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            default:
                                break;
                        }
                        scrollResetLevel = 1;
                    } else if (lives == 0) {
                        switch (randomBetween(0, 3)) {
                            case 0:
                                menuLabels = wrapText(getString(138), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 1:
                                menuLabels = wrapText(getString(139), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 2:
                                menuLabels = wrapText(getString(140), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            case 3:
                                menuLabels = wrapText(getString(141), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                break;
                            default:
                                break;
                        }
                        scrollResetLevel = 1;
                    } else {
                        switch (levelResult) {
                            case 0:
                                switch (randomBetween(0, 5)) {
                                    case 0:
                                        menuLabels = wrapText(getString(115), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 1:
                                        menuLabels = wrapText(getString(116), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 2:
                                        menuLabels = wrapText(getString(117), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 3:
                                        menuLabels = wrapText(getString(118), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 4:
                                        menuLabels = wrapText(getString(119), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 5:
                                        menuLabels = wrapText(getString(120), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    default:
                                        break;
                                }
                                scrollResetLevel = 1;
                                break;
                            case 1:
                                switch (randomBetween(0, 5)) {
                                    case 0:
                                        menuLabels = wrapText(getString(160), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 1:
                                        menuLabels = wrapText(getString(161), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 2:
                                        menuLabels = wrapText(getString(162), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 3:
                                        menuLabels = wrapText(getString(163), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 4:
                                        menuLabels = wrapText(getString(164), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    case 5:
                                        menuLabels = wrapText(getString(165), fonts[2], (screenWidth - ((screenWidth * 40) / 100)) - 5);
                                        break;
                                    default:
                                        break;
                                }
                                scrollResetLevel = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // In levelResult 0 the loss is shown as a burst of sprite, particle, marker and
                    // debris entries at the centre, with sound 16.
                    if (levelResult == 0) {
                        speed = 0;
                        GameCanvas.addMarker(centerX, centerY, 0, false);
                        GameCanvas.spawnSparks(centerX, centerY, randomBetween(15, 22), 1, 15, false);
                        GameCanvas.spawnSparks(centerX, centerY, randomBetween(15, 22), 1, 35, false);
                        GameCanvas.spawnSparks(centerX, centerY, randomBetween(15, 22), 2, 50, false);
                        GameCanvas.addShockwave(centerX, centerY, 0, 3, false);
                        GameCanvas.spawnBlood(centerX, centerY, 2, 15, false);
                        GameCanvas.spawnBlood(centerX, centerY, 1, 30, false);
                        GameCanvas.spawnBlood(centerX, centerY, 1, 45, false);
                        if (saveData[2] == 1) {
                            SoundManager.play(16);
                        }
                    } else if (saveData[2] == 1) {
                        SoundManager.play(8);
                    }
                }
                // Cleared levels save the next group, except after groups 29 and 44. Otherwise the
                // current group is saved while lives remain, except for the first groups 0 and 30.
                if (levelResult == 2) {
                    if (levelGroup != 29 && levelGroup != 44) {
                        GameCanvas.saveGame(levelGroup + 1);
                    }
                    if (saveData[2] == 1) {
                        SoundManager.play(6);
                    }
                    break;
                }
                if (lives >= 0 && levelGroup != 0 && levelGroup != 30) {
                    GameCanvas.saveGame(levelGroup);
                }
                break;
            default:
                break;
        }
    }

    /*
     * Loads and paints the game's screens, which are chosen by the number in screenId. enterState runs
     * the setup for a screen as it is entered: it loads a loading image, copies the save data, or
     * queues text lines through addText. paintGameScreen paints the in-game screens: the unit viewer, a
     * dialog, the map with its HUD, the level result and the busy overlay. paintMenu paints list menus
     * from Vectors of Integer indices into strings. Both painters share static state (selection,
     * scroll offset, the layoutData table, saveData and the font array) that other code sets up before
     * painting.
     */

  public static boolean busyDrawn = false;
  private static boolean musicWasOn;
  private static Vector eventQueue;
  public static byte[] previousSaveData;
  public static boolean menuOpened;
  static boolean showMenuIcon = false;

  /**
   * Runs the one-time setup for the screen now in screenId; the screens that only show text queue
   * lines through addText with the width argument -1.
   */
  private static final void enterState() {
    switch (screenId) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        // The time at which loading started, kept in loadStartTime.
        lastUpdate = System.currentTimeMillis(); // Save time of when the loading started
        if (background == null) {
          try {
            // The file name comes from the screen id, so screen 3 loads "/65003.png"; the image is
            // kept and not reloaded while loadingImage is non-null.
            background = Image.createImage("/" + (65000 + screenId) + ".png");
          } catch (Exception e) {
            if (background == null) {
              // If the image cannot be created, the loading screens 0 to 4 are replaced by screen
              // 6.
              if (screenId <= 4) {
                screenId = 6;
              }
            }
          }
        }
        if (screenId == 5) {
          if (saveData[2] != 0) {
            SoundManager.play(0);
          }
        }
        break;
      case 31:
        addText(getString(55), -1);
        break;
      case 32:
        // Drops the loading image so that it can be reclaimed once the main menu is open, and
        // clears lines left queued from the previous screen.
        background = null;
        menuOpened = true;
        if (eventQueue != null) {
          eventQueue.removeAllElements();
        }

        if (moreGamesPanel != null) {
          moreGamesPanel.openPanel();
        }

        break;
      case 33:
      case 62:
        {
          byte[] buf = readRecord(2);
          // Bytes 3 to 6 and 7 to 10 of record 2 are read as big-endian ints; the bytes 00 00 01
          // 2C give 300. Each number is listed under its caption string.
          int region1 = (buf[3] & 0xFF) << 24 | (buf[4] & 0xFF) << 16 | (buf[5] & 0xFF) << 8 | (buf[6] & 0xFF);
          int region2 = (buf[7] & 0xFF) << 24 | (buf[8] & 0xFF) << 16 | (buf[9] & 0xFF) << 8 | (buf[10] & 0xFF);
          addText(getString(78) + "\n", -1);
          addText("" + region1, -1);
          addText(getString(79) + "\n", -1);
          addText("" + region2, -1);
          break;
        }
      case 34:
      case 61:
        // Copies the current settings so that they can be compared with or restored later;
        // musicWasOn records whether byte 2, the sound option, is set to 2 (music).
        if (previousSaveData == null) {
          previousSaveData = new byte[8];
        }
        System.arraycopy(saveData, 0, previousSaveData, 0, saveData.length); // Save the previous game choices
        musicWasOn = saveData[2] == 2;
        break;
      case 36:
      case 52:
        {
          char[] tempDate = new String("07-10-2011").toCharArray();
          addText("\u00a9 20" + tempDate[8] + tempDate[9] + ", \n" + getString(192), -1);
          addText(getString(3), -1);
          // The version is read at run time from the MIDlet-Version application property.
          addText("v." + instance.getAppProperty("MIDlet-Version"), -1); // Version Number
          break;
        }
      case 39:
      case 54:
        addText(getString(76), -1);
        break;
      case 40:
      case 55:
        addText(getString(74), -1);
        break;
      case 41:
      case 56:
        addText(getString(68), -1);
        break;
      case 42:
      case 57:
        addText(getString(70), -1);
        break;
      case 43:
      case 58:
        addText(getString(66), -1);
        break;
      case 44:
      case 59:
        addText(getString(72), -1);
        break;
      case 45:
      case 60:
        addText(getString(198), -1);
        break;
      case 49:
        addText(getString(60), -1);
        break;
      case 51:
        addText(getString(180), -1);
        break;
      default:
        break;
    }
  }


  /**
   * Paints the in-game screens 101 to 110 and the busy overlay. The normal paint runs only while
   * busy is false, and the overlay is painted at most once per busy period because of busyDrawn.
   */
  private static final void paintGameScreen(Graphics g) {
    g.setFont(fonts[2]);
    if (!paused) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      switch (screenId) {
        case 101:
        case 107:
        case 108:
          {
            String[] unit = null;
            int unitId = -1;
            drawLayer(g, 1);
            // Screen 101 shows the unit in selectedUnit, while 107 and 108 always show units 0 and
            // 2 with an extra heading line.
            switch (screenId) {
              case 101:
                unitId = selectedUnit;
                switch (selectedUnit) {
                  case 0:
                    unit = new String[]{getString(53)};
                    break;
                  case 1:
                    unit = new String[]{getString(52)};
                    break;
                  case 2:
                    unit = new String[]{getString(51)};
                    break;
                  default:
                    break;
                }
                break;
              case 107:
                unitId = 0;
                unit = new String[]{getString(189), getString(53)};
                break;
              case 108:
                unitId = 2;
                unit = new String[]{getString(189), getString(51)};
                break;
              default:
                break;
            }

            // Until unitTexts has been loaded, the loading screen is shown in place of the unit.
            if (unit != null && menuLabels != null) {
              drawTextBox(g, unit, fonts[2], screenWidth / 2, screenHeight * 8 / 100, 17, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);

              // A locked unit is drawn as layer 25 when its image exists, and as a "?" otherwise.
              // The lock test always reads selectedUnit, even on screens 107 and 108.
              if (unitUnlocked[selectedUnit] == 0) {
                if (images[layoutData[300]] != null) {
                  drawSprite(g, 25, -1, -1, -1, -1);
                } else {
                  drawOutlinedText(g, "?", fonts[2], screenWidth / 2, screenHeight / 2, 3, 16760832, 16750336, 16740608, 0, new int[]{0, 0, screenWidth, screenHeight});
                }
              } else {
                // Draw the selected unit
                GameCanvas.drawUnit(g, unitId);
                GameCanvas.updateEffects(g);
              }

              try {
                drawMenu(g);
                GameCanvas.drawBanner(g, -17);

                // Only screen 101 passes true as the first soft-key flag to drawSoftKeys.
                if (screenId == 101) {
                  GameCanvas.drawSoftKeys(g, true, false, 1, 2, -1, -1);
                } else {
                  GameCanvas.drawSoftKeys(g, false, false, 1, 2, -1, -1);
                }
              } catch (Exception e) {
              }
            } else {
              GameCanvas.drawLoadingScreen(g);
            }
            break;
          }
        case 102:
          // Shows the loading screen until both the dialog title and the dialog texts are set.
          if (dialogLines != null && headerText != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(2757131);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTextBox(g, new String[]{headerText}, fonts[2], screenWidth / 2, screenHeight * 8 / 100 + 0, 3, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);
            GameCanvas.drawScrollingText(g, 16777215, 40, -26, screenHeight - 40 - 26);
          } else {
            GameCanvas.drawLoadingScreen(g);
          }
          break;
        case 103:
        case 104:
        case 105:
        case 110:
          GameCanvas.drawMap(g);
          GameCanvas.drawBanner(g, 0);
          GameCanvas.drawHud(g);
          drawMenu(g);
          break;
        case 106:
          GameCanvas.drawMap(g);
          GameCanvas.drawBanner(g, 0);
          GameCanvas.drawHud(g);
          drawMenu(g);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor(0x000000);
          // A black band with a coloured inner box 3 pixels smaller on each edge. With
          // screenHeight 320 the band spans 77 to 243 and the box spans 80 to 240.
          g.fillRect(0, screenHeight / 4 - 3, screenWidth, screenHeight - 2 * (screenHeight / 4) + 6);
          g.setColor(6898986);
          g.fillRect(0, screenHeight / 4, screenWidth, screenHeight - 2 * (screenHeight / 4));
          // Mode 0 shows cash, with a multiplier when multiplier >= 0; the other modes show orbs
          // with an "o" prefix.
          if (gameMode == 0) {
            if (lives >= 0) {
              // The cash is placed a quarter of the box height above the centre, and the
              // multiplier the same distance below it. With a height of 320 that gives 120 and
              // 200. Negative earnings are shown as 0.
              drawDigits(g, "$" + (tallyAmount > 0 ? tallyAmount : 0), fonts[2], screenWidth / 2,
                  screenHeight / 2 - (screenHeight - 2 * (screenHeight / 4)) / 4, 3, 16777215);
              // Layer 37 takes its position from layoutData 448 and 449, so both must be written
              // before the call.
              layoutData[448] = screenWidth / 2;
              layoutData[449] = screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4;
              drawSprite(g, 37, -1, -1, -1, -1);
              drawDigits(g, "x" + tallyLives, fonts[2], screenWidth / 2,
                  screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4, 6, 16777215);
            } else {
              drawDigits(g, "$" + (tallyAmount > 0 ? tallyAmount : 0), fonts[2], screenWidth / 2, screenHeight / 2, 3, 16777215);
            }
          } else {
            drawDigits(g, "o" + (tallyAmount > 0 ? tallyAmount : 0), fonts[2], screenWidth / 2, screenHeight / 2, 3, 16777215);
          }
          // A notice box above the result is shown only once phaseTicks has reached 0 and
          // tallyPhase is 2; newBestScore takes priority over newBestTotal.
          if (phaseTicks == 0 && tallyPhase == 2) {
            if (newBestScore) {
              drawTextBox(g, new String[]{getString(168)}, fonts[2], screenWidth / 2, screenHeight / 4 / 2, 3, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);
            } else if (newBestTotal) {
              drawTextBox(g, new String[]{getString(169)}, fonts[2], screenWidth / 2, screenHeight / 4 / 2, 3, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);
            }
          }
          break;
        case 109:
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor(2757131);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(0x000000);
          g.fillRect(0, screenHeight / 4 - 3, screenWidth, screenHeight - 2 * (screenHeight / 4) + 6);
          g.setColor(6898986);
          g.fillRect(0, screenHeight / 4, screenWidth, screenHeight - 2 * (screenHeight / 4));
          // The text scrolls inside the inner box, 7 pixels in from its top and bottom edges.
          GameCanvas.drawScrollingText(g, 0xffffff, screenHeight / 4 + 7, screenHeight / 4 + 7, screenHeight - 2 * (screenHeight / 4) - 7 - 7);
          break;
        default:
          break;
      }
    }

    if (paused) {
      // Once the overlay has been painted, later repaints return early and leave it on screen.
      if (busyDrawn) {
        return;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x0);
      g.fillRect(0, 0, screenWidth, screenHeight);

      // Screen foreground
      g.setColor(0x0);
      g.fillRect(0, screenHeight / 4 - 3, screenWidth, screenHeight - 2 * (screenHeight / 4) + 6);
      g.setColor(2757131);
      g.fillRect(0, screenHeight / 4, screenWidth, screenHeight - 2 * (screenHeight / 4));

      // Map screens 103 to 105 show the level and award details; every other screen shows only the
      // generic busy text.
      if (screenId != 105 && screenId != 104 && screenId != 103) {
        drawTextBox(g, wrapText(getString(175) + "\n" + getString(197), fonts[2], screenWidth - 14), fonts[2], screenWidth / 2, screenHeight / 2, 3, 2757131, 2757131, 16777215, 16760832, 16750336, 16740608, 0, 0);
      } else {
        // The level number is 1-based. Modes other than 0 subtract 30, so a levelIndex of 32 shows
        // as 3.
        drawTextBox(g, wrapText(getString(175) + "\n" + getString(103) + " " + ((gameMode == 0 ? levelGroup : levelGroup - 30) + 1), fonts[2], screenWidth - 14), fonts[2], screenWidth / 2, screenHeight / 4 / 2, 3, 2757131, 0, 16777215, 16760832, 16750336, 16740608, 0, 0);
        // The second text is centred between the bottom of the band and 10 pixels above the screen
        // bottom. With a height of 320 that is (320 - 80 + 3 + 310) / 2 = 276.
        drawTextBox(g, wrapText(getString(197), fonts[2], screenWidth - 14), fonts[2], screenWidth / 2, (screenHeight - screenHeight / 4 + 3 + (screenHeight - 10)) / 2, 3, 2757131, 0, 16777215, 16760832, 16750336, 16740608, 0, 0);

        // Level award
        if (gameMode == 0) {
          if (lives >= 0) {
            drawDigits(g, "$" + score, fonts[2], screenWidth / 2, screenHeight / 2 - (screenHeight - 2 * (screenHeight / 4)) / 4, 3, 0xffffff); // Level cash
            // When the layer-37 image is missing, layer 29 is drawn with temporary values in 349
            // to 354. Afterwards 349 and 354 are set to 1 and 20, so later draws of layer 29 see
            // those values.
            if (images[layoutData[444]] != null) {
              layoutData[448] = screenWidth / 2;
              layoutData[449] = screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4;
              drawSprite(g, 37, -1, -1, -1, -1);
            } else {
              layoutData[354] = 10;
              layoutData[349] = 0;
              layoutData[351] = 11;
              layoutData[352] = screenWidth / 2;
              layoutData[353] = screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4;
              drawSprite(g, 29, -1, -1, -1, -1);
              layoutData[349] = 1;
              layoutData[354] = 20;
            }
            drawDigits(g, "x" + lives, fonts[2], screenWidth / 2, screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4, 6, 0xffffff);  // Multiplier
          } else {
            drawDigits(g, "$" + score, fonts[2], screenWidth / 2, screenHeight / 2, 3, 0xffffff);
          }
        } else {
          // During play the overlay shows orbs plus bonusOrbs, while the result screen shows
          // earnedCash.
          drawDigits(g, "o" + (bonusTotal + elapsedTime), fonts[2], screenWidth / 2, screenHeight / 2, 3, 0xffffff);
        }
      }

      // Marks the overlay as painted; the shown code never clears the flag.
      if (!busyDrawn) {
        busyDrawn = true;
      }
    }
  }

  /**
   * Paints the menu whose layout is chosen by the low four bits of menuType. Case 1 is scrolling
   * text, 2 is a selectable list and 5 is an options list with values. Each case sets the arrow
   * flags that are passed to drawSoftKeys at the end.
   */
  private static final void paintMenu(Graphics g) {
    try {
      boolean showUpArrow = false;
      boolean showDownArrow = false;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(2757131);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawLayer(g, 0);
      if (images[layoutData[36]] != null) {
        drawTiles(g);
      }
      // Entries of the menu vectors are indices into strings; entry 0 is the title
      switch (flags & 0xf) {
        case 1:
          // Nothing is listed until menuReady is set, so a half-filled Vector is not painted.
          if (listActive && altListItems != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, screenHeight / 4 - 3, screenWidth, screenHeight - 2 * (screenHeight / 4) + 6);
            g.setColor(6898986);
            g.fillRect(0, screenHeight / 4, screenWidth, screenHeight - 2 * (screenHeight / 4));
            drawTextBox(g,
                new String[]{altListItems != null && 0 < altListItems.size()
                    ? (String) stringPool.elementAt(((Integer) altListItems.elementAt(0)).intValue())
                    : "null"}, fonts[0], 10, (screenHeight / 4 - 3) / 2, 6, 6898986, 0, 16777215, 16760832, 16750336,
                16740608, 0, 0);
            // Text starts 7 pixels inside the box, and each line advances by the font height plus
            // 1.
            int y = 7 + screenHeight / 4;
            g.setFont(fonts[4]);
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            int row = scrollOffset - 1;
            int drawn = 0;
            while (true) {
              row++;
              // Stops at the last line or after visibleRows lines. Rows are read at row + 1
              // because entry 0 is the title drawn above.
              if (row + 1 >= altListItems.size() || drawn >= pageCount) {
                break;
              }
              // On screens 33 and 62, lines that parse as integers are shifted right by one space
              // width to set the numbers apart from their captions.
              if (screenId != 33 && screenId != 62) {
                g.drawString(altListItems != null && row + 1 < altListItems.size()
                    ? (String) stringPool.elementAt(((Integer) altListItems.elementAt(row + 1)).intValue())
                    : "null", 10, y, 20);
              } else {
                String line = altListItems != null && row + 1 < altListItems.size()
                    ? (String) stringPool.elementAt(((Integer) altListItems.elementAt(row + 1)).intValue())
                    : "null";
                // Numeric lines are indented by one space
                try {
                  Integer.parseInt(line);
                  g.drawString(line, 10 + fonts[2].stringWidth(" "), y, 20);
                } catch (Exception e) {
                  g.drawString(line, 10, y, 20);
                }
              }
              y += 1 + (fonts[4].getHeight() + 0);
              drawn++;
            }
            // The down arrow shows when the loop stopped before the last line; the up arrow is
            // driven by selectedIndex.
            if (row < altListItems.size() - 1) {
              showDownArrow = true;
            }
            if (selectedIndex > 0) {
              showUpArrow = true;
            }
          }
          break;
        case 2:
          if (listActive && itemList != null) {
            int y = 75;
            // Items are clipped to the region from y 75 downward, of height menuClipHeight, so
            // scrolled rows do not spill over the title.
            g.setClip(0, 75, screenWidth, clipHeight);
            // The main menu screens 32 and 50 draw layer 0 in place of the text title.
            if (screenId != 32 && screenId != 50) {
              drawTextBox(g,
                  new String[]{itemList != null && 0 < itemList.size()
                      ? (String) stringPool.elementAt(((Integer) itemList.elementAt(0)).intValue())
                      : "null"}, fonts[0], 10, (screenHeight / 4 - 3) / 2, 6, 6898986, 0, 16777215, 16760832, 16750336,
                  16740608, 0, 0);
            } else {
              drawSprite(g, 0, -1, -1, -1, -1);
            }
            int row = scrollOffset - 1;
            if (itemList == null) {
              return;
            }
            for (int drawn = 0; drawn < pageCount; drawn++) {
              row++;
              if (row + 1 >= itemList.size()) {
                break;
              }
              // The selected item has a wider frame with a 15% inset against 20% for the others.
              // On a 240-pixel screen that means x 39 and width 162, against x 51 and width 138.
              if (row == selectedIndex) {
                drawButtonBar(g, y, true);
                drawScrollingText(g,
                    new String[]{itemList != null && row + 1 < itemList.size()
                        ? (String) stringPool.elementAt(((Integer) itemList.elementAt(row + 1)).intValue())
                        : "null"}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 13762382, 16121678, 16772942, 0, screenWidth * 15 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 15 / 100) - 6, 24, true, 2, 1, 0, 0);
              } else {
                drawButtonBar(g, y, false);
                drawScrollingText(g,
                    new String[]{itemList != null && row + 1 < itemList.size()
                        ? (String) stringPool.elementAt(((Integer) itemList.elementAt(row + 1)).intValue())
                        : "null"}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 16760832, 16750336, 16740608, 0, screenWidth * 20 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24, false, 2, 1, 0, 0);
              }
              // On screen 32, when showMenuIcon is set, the item whose text equals string 195 gets
              // an icon just left of its centred text.
              if (screenId == 32 && showMenuIcon && (itemList != null && row + 1 < itemList.size()
                  ? (String) stringPool.elementAt(((Integer) itemList.elementAt(row + 1)).intValue())
                  : "null").equals(getString(195))) {
                Image image = MenuConfig.getItemIcon(195);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (image != null) {
                  int width = textWidth(itemList != null && row + 1 < itemList.size()
                      ? (String) stringPool.elementAt(((Integer) itemList.elementAt(row + 1)).intValue())
                      : "null", fonts[1]);
                  g.drawImage(image, screenWidth / 2 - width / 2 - 2, y + 12 + 0, 10);
                }
              }
              y += 28;
            }
            // Since the last row is size() - 2, the down arrow shows while any row remains below
            // the selection.
            if (selectedIndex < itemList.size() - 2) {
              showDownArrow = true;
            }
            if (selectedIndex > 0) {
              showUpArrow = true;
            }
          }
          break;
        case 5:
          if (listActive && itemList != null && choiceTexts != null) {
            drawTextBox(g,
                new String[]{itemList != null && 0 < itemList.size()
                    ? (String) stringPool.elementAt(((Integer) itemList.elementAt(0)).intValue())
                    : "null"}, fonts[0], 10, (screenHeight / 4 - 3) / 2, 6, 6898986, 0, 16777215, 16760832, 16750336,
                16740608, 0, 0);
            int y = 75;
            int row = scrollOffset - 1;
            int drawn = 0;
            while (true) {
              row++;
              if (row + 1 >= itemList.size() || drawn >= pageCount) {
                break;
              }
              // Extracts bits 14 to 21, so a value of 0x14000 gives option 5.
              int option = ((Integer) commandQueue.elementAt(row)).intValue() >> 14 & 0xff;
              String label = itemList != null && row + 1 < itemList.size()
                  ? (String) stringPool.elementAt(((Integer) itemList.elementAt(row + 1)).intValue())
                  : "null";
              textWidth(label, fonts[1]);
              if (row == selectedIndex) {
                drawScrollingText(g, new String[]{label}, fonts[1], screenWidth * 20 / 100 + 3, y - 1, 20, 16777215, 13762382,
                    16121678, 16772942, 0, screenWidth * 20 / 100 + 3, y, screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24,
                    row == selectedIndex, 1, 1, 0, 0);
              } else {
                drawScrollingText(g, new String[]{label}, fonts[1], screenWidth * 20 / 100 + 3, y - 1, 20, 16777215, 16760832,
                    16750336, 16740608, 0, screenWidth * 20 / 100 + 3, y, screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24,
                    row == selectedIndex, 1, 1, 0, 0);
              }
              // The label occupies a line of font height plus 9; a choice option then adds a
              // 28-pixel frame below it for its value.
              y += fonts[1].getHeight() + 0 + 9;
              drawn++;
              if (row == selectedIndex) {
                if (choiceLinks[option][0] == 0) {
                  drawButtonBar(g, y, true);
                }
              } else if (choiceLinks[option][0] == 0) {
                drawButtonBar(g, y, false);
              }
              // Only choice options whose saved value has a matching table entry get a value line;
              // any others show just their label.
              if (saveData[option] + 1 >= choiceLinks[option].length || choiceLinks[option][0] != 0) {
                continue;
              }
              // Current value of the option
              String value = "<" + choiceTexts.elementAt(choiceLinks[option][1 + saveData[option]]) + ">";
              textWidth(value, fonts[1]);
              if (row == selectedIndex) {
                drawScrollingText(g, new String[]{value}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 13762382, 16121678, 16772942, 0, screenWidth * 15 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 15 / 100) - 6, 24, true, 2, 1, 0, 0);
              } else {
                drawScrollingText(g, new String[]{value}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 16760832, 16750336, 16740608, 0, screenWidth * 20 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24, false, 2, 1, 0, 0);
              }
              y += 28;
            }
            if (selectedIndex < itemList.size() - 2) {
              showDownArrow = true;
            }
            if (selectedIndex > 0) {
              showUpArrow = true;
            }
          }
          break;
        default:
          break;
      }
      // On screen 32, the soft-key icon becomes 4 when the last row is selected; otherwise the
      // icon comes from the command's value shifted right by 14, and -1 means no command.
      GameCanvas.drawSoftKeys(g, showUpArrow, showDownArrow, -1, -1,
          prevLinkIndex > -1 ? screenId == 32 && selectedIndex == itemList.size() - 2 ? 4 : ((Integer) elementIds.elementAt(prevLinkIndex)).intValue() >> 14 : -1,
          bottomIndex > -1 ? screenId == 32 && selectedIndex == itemList.size() - 2 ? 4 : ((Integer) elementIds.elementAt(bottomIndex)).intValue() >> 14 : -1);
    } catch (Exception e) {
    }
  }

    /*
     * Boots the game as a MIDlet and holds its shared state in static fields that every method here
     * reads and writes. The constructor loads resources and save records, builds the lookup tables,
     * creates the full-screen canvas, starts its thread and then reads two integer tables from the
     * resource "d". After that, update runs once per tick and sends the pending key and the game logic
     * to the game (screenId below 100) or menu (100 and up) paths. paint picks a renderer by the same
     * screenId ranges. handleKey and releaseKey share lastKey, pendingKey, keyProcessed and keyHeld so
     * that a tap is handled once and a held key repeats. applyScreenChange and loadScreenResources
     * build and tear down screens.
     */


    /**
     * All game state is static; the single instance is stored in instance, and it serves as the
     * MIDlet for the display, as the command listener and as the class used for resource lookups.
     */

    private static GameCanvas canvas;
    private static boolean loaderBusy;
    /**
     * The key that set the pending code. releaseKey ignores releases of any other key, so
     * releasing a different key never cancels the pending one.
     */
    private static int lastKey;
    /**
     * Cleared by handleKey and set once update has handled the pending key. If the key is released
     * before any tick, pendingKey survives, so a quick tap is still handled once on the next tick.
     */
    private static boolean keyProcessed;
    /**
     * True from press to release. While it stays true, update keeps pendingKey and handles the
     * same key again every tick.
     */
    private static boolean keyHeld;
    public static Image offscreenImage;
    public static int scrollPhaseX;
    public static int scrollPhaseY;
    private static int previousScreen;
    private static boolean suppressEnter;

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
     * unitTileMap and index 0 uses menuTileMap, and each map is built the first time it is needed.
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
            int[] layer = index == 1 ? unitTileMap : menuTileMap;

            if (layer == null)
                layer = index == 0 ? (menuTileMap = buildTileMap(0))
                                   : (unitTileMap = buildTileMap(1));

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
        int[] result = null;
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(openResource("c"));
            int length = dis.readInt();
            result = new int[length];

            for (int i = 0; i < length; ++i)
                result[i] = dis.readInt();

        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public Destructor() {
        screenId = -1;

        eventQueue = new Vector();
        packedValues = new Vector();

        // No key is pending at start.
        pendingKey = NO_KEY;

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
        // them back. Byte 2 is the sound option (0 off, 1 effects, 2 music; the message and jingle
        // play at 1 and 2); it ends up 2 here.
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
        // unitUnlocked.
        if (!recordStoreExists(2))
            writeRecord(2, new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});

        byte[] rec = readRecord(2);

        unitUnlocked = new byte[] {rec[0], rec[1], rec[2]};

        // Records 3 and 4 are created with two -1 bytes when absent.
        if (!recordStoreExists(3))
            writeRecord(3, new byte[] {-1, -1});

        if (!recordStoreExists(4))
            writeRecord(4, new byte[] {-1, -1});

        new SoundManager(this);
        canvas = new GameCanvas(this);

        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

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

        // a press before the first game reaches updateRegionStates, which needs the default regions
        initDefaultRegions();
        setScreen(0, false);

        canvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);

        // startApp starts the thread, once the canvas is current and this constructor has run.
        GameCanvas.gameThread = new Thread(canvas);

        // A failure leaves levelParams or configParams null or only partly filled.
        InputStream inputStream = instance.getClass().getResourceAsStream("d");

        // two tables, each a big-endian count followed by that many big-endian ints
        try {
            byte[] countBytes = new byte[4];
            readFully(inputStream, countBytes, countBytes.length);
            // The four count bytes are masked with 255 to stop sign extension, so the bytes 00 00
            // 01 02 give 258.
            levelParams = new int[((countBytes[0] & 255) << 24)
                                  | ((countBytes[1] & 255) << 16)
                                  | ((countBytes[2] & 255) << 8)
                                  | (countBytes[3] & 255)];
            byte[] bytes = new byte[levelParams.length * 4];
            readFully(inputStream, bytes, bytes.length);

            for (int i = 0; i < bytes.length; i += 4) {
                levelParams[i / 4] = ((bytes[i] & 255) << 24)
                                     | ((bytes[i + 1] & 255) << 16)
                                     | ((bytes[i + 2] & 255) << 8)
                                     | (bytes[i + 3] & 255);
            }

            countBytes = new byte[4];
            readFully(inputStream, countBytes, countBytes.length);
            configParams = new int[((countBytes[0] & 0xFF) << 24)
                                   | ((countBytes[1] & 0xFF) << 16)
                                   | ((countBytes[2] & 0xFF) << 8)
                                   | (countBytes[3] & 0xFF)];
            bytes = new byte[configParams.length * 4];
            readFully(inputStream, bytes, bytes.length);

            for (int i = 0; i < bytes.length; i += 4) {
                configParams[i / 4] = ((bytes[i] & 0xFF) << 24)
                                      | ((bytes[i + 1] & 0xFF) << 16)
                                      | ((bytes[i + 2] & 0xFF) << 8)
                                      | (bytes[i + 3] & 0xFF);
            }
        } catch (Exception ex) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }

        // The off-screen buffer is a fixed 290 by 290 pixels, whatever the display size.
        offscreenImage = Image.createImage(290, 290);
        offscreenGraphics = offscreenImage.getGraphics();

        clampRecords();

        // Fixed-capacity tables; their sizes bound how many cells, sprites, enemies, bullets and
        // effects can exist at once.
        creatures = new int[160];
        sparks = new int[25];
        markers = new int[25];
        shockwaves = new int[30];
        bloodDrops = new int[25];
        debris = new int[35];
        effects = new int[140];
        flashes = new int[60];
        bullets = new int[25];
        smokePuffs = new int[25];

        colorPalette = readIntArray();

        instance.showMessage(GameCanvas.screenWidth, GameCanvas.screenHeight, true);

        // The panel is created last and is kept only when it reports itself enabled, in which case
        // it is opened at once.
        moreGamesPanel = new MoreGamesPanel(this);
        moreGamesEnabled = moreGamesPanel.enabled;

        if (moreGamesEnabled)
            moreGamesPanel.openPanel();
        else
            moreGamesPanel = null;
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

        if (transitionPending) {
            thread = new StartupThread();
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
                scrollSlotIndex = 0;
                scrollResetLevel = 0;
                int savedScreen = Destructor.screenId;
                Destructor.screenId = 20;
                canvas.repaint();

                // serviceRepaints blocks until the paint of screen 20 is done, so screenId can be
                // switched back safely. Without it, the paint could run after the restore and show
                // the half-built target.
                try {
                    canvas.serviceRepaints();
                } catch (Exception e) {
                }

                Destructor.screenId = savedScreen;
                break;
            }

            default:
                break;
            }

            // menuLinksAvailable is refreshed from MenuConfig.hasItems before every menu screen is built.
            if (Destructor.screenId < 100) {
                menuLinksAvailable = MenuConfig.hasItems();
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
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            selectedIndex = packedValue(Destructor.screenId);
            scrollOffset = packedExtra(Destructor.screenId);
        }

        // The loader starts only after the selection and scroll state are in place.
        if (thread != null)
            thread.start();

        listActive = true;
        scrollResetLevel = 0;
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
        // restarted unless musicWasOn is set.
        case 34:
        case 61:
            if (saveData[2] == 0 || saveData[2] == 1) {
                SoundManager.stopAll();
                break;
            }

            if (saveData[2] == 2) {
                if (!musicWasOn) {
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
                storePacked(screenId, selectedIndex, scrollOffset);
                commandQueue = null;
                itemList = null;
                break;

            case 5:
                storePacked(screenId, selectedIndex, scrollOffset);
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
        checkTickGap();

        if (screenId < 100) {
            checkDragThreshold();

            if (pendingKey != NO_KEY) {
                handleKey();
                keyProcessed = true;
            }

            // A key is dropped after one handling when repeat is off or the key is already up;
            // while it is held, it is handled again on the next tick.
            if (consumed)
                keyHeld = false;

            if (!keyHeld)
                pendingKey = NO_KEY;

            autoAdvance();
        } else {
            checkDragThreshold();

            if (paused) {
                scrollResetLevel = 0;
                SoundManager.stopAll();
            } else {
                if (pendingKey != NO_KEY) {
                    handleInput();
                    keyProcessed = true;
                }

                if (consumed)
                    keyHeld = false;

                if (!keyHeld)
                    pendingKey = NO_KEY;

                updateGameTick();
            }
        }
    }

    /**
     * Screens below 30 use paintScreen, 30 to 99 use paintMenu, 111 is painted by the panel,
     * and all other screens from 100 up use paintGameScreen.
     */
    public static final void paint(Graphics graphics) {
        checkPaintGap();
        scrollSlotIndex = 0;
        resetScrollSlots();

        if (screenId < 30)
            paintScreen(graphics);
        else if (screenId < 100)
            paintMenu(graphics);
        else if (screenId == 111)
            moreGamesPanel.paint(graphics);
        else
            paintGameScreen(graphics);
    }

    /**
     * On screen 111 every key except 48 (Canvas.KEY_NUM0) goes to the panel unless the game is
     * paused; while paused, only 48 gets through. Keys are ignored while loaderBusy is set or on
     * screen 20. Game screens just record the pending key. On menu screens, -7 switches to screen
     * 50 unless paused, 48 toggles pause, and other keys become pending or, when paused on screen
     * 105, go to processInput.
     */
    public static final void handleKey(int keyCode) {
        if (screenId == 111) {
            if (!paused && keyCode != 48) {
                moreGamesPanel.handleKey(keyCode);
                return;
            }

            if (keyCode != 48)
                return;
        }

        if (!loaderBusy && screenId != 20) {
            if (screenId < 100) {
                lastKey = keyCode;
                pendingKey = keyCode;
                keyProcessed = false;
                keyHeld = true;
            } else {
                switch (keyCode) {
                case -7:
                    if (paused) {
                        pendingKey = NO_KEY;
                        return;
                    }

                    if (saveData[2] == 2) {
                        SoundManager.stopAll();
                        SoundManager.play(1);
                    }

                    scrollResetLevel = 0;
                    pendingKey = NO_KEY;
                    // The current menu screen is remembered before the switch to screen 50.
                    previousScreen = screenId;
                    setScreen(50, true);
                    secretCount = 0;
                    setActiveRegions(true);

                    if (!paused)
                        return;

                    break;

                case 48:
                    break;

                default:
                    if (!paused) {
                        lastKey = keyCode;
                        pendingKey = keyCode;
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
                busyDrawn = false;
                scrollResetLevel = 0;
                pendingKey = NO_KEY;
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
                pendingKey = NO_KEY;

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

    /*
     * Routes menu commands to screen changes, save-record writes and sound control, and keeps the
     * session state in static fields shared with GameCanvas and SoundManager. commandAction masks a
     * command's priority into a code and passes it to handleCommand. handleCommand handles three kinds
     * of code: a 0x400 push-and-jump flag, code 4 to go back, and a switch of single actions.
     * initLayout rebuilds the layout table and camera from the canvas size. Each transition resets
     * pendingKey to NO_KEY and clears commandWaiting.
     */


	/**
	 * Wrapped once and then cached, so later showMessage calls reuse it.
	 */
	static String[] noticeLines = null;

	private static final int NO_KEY = 888;

	/**
	 * Bit 0x400 pushes the current screen and jumps to the low ten bits. For example, 0x421 pushes
	 * screenId and then calls setScreen(33). Code 4 pops that stored screen back.
	 */
	public static final void handleCommand(int code, boolean flag) {
		if ((code & 0x400) != 0) {
			pushValue(screenId);
			setScreen((code & 0x3FF), false);
			return;
		}
		// Code 4 returns to the previously stored screen
		if ((code & 0x3FF) == 4) {
			// Clears the entry for the screen being left and bits 4–7 of flags before popping the
			// destination stored by the 0x400 path.
			storePacked(screenId, 0, 0);
			flags &= ~0xF0;
			int dest = popValue();
			setScreen(dest, false);
			return;
		}

		switch (code & 0x3FF) {

		case 0:
			Destructor.instance.destroyApp(true);
			return;

		case 5:
			// Record 2 gets the three unit unlock flags followed by eight zeros.
			writeRecord(2, new byte[]{ unitUnlocked[0], unitUnlocked[1], unitUnlocked[2], 0, 0, 0, 0, 0, 0, 0, 0 });
			setScreen(33, false);
			break;

		case 10:
			// Case 10 copies the defaults over saveData and falls into case 9, so 10 resets and
			// saves while 9 only saves. defaultSave must be at least as long as saveData.
			System.arraycopy(previousSaveData, 0, saveData, 0, saveData.length);
			// fall through
		case 9:
			saveSaveData();
			setScreen(32, false);
			break;

		case 14:
			setScreen(34, false);
			break;

		case 16: {
			gameMode = 0;
			byte[] save0 = readRecord(3);
			// A slot whose first two bytes are -1 is the empty marker written by case 27. An empty
			// slot starts a fresh session on screen 101 with no dialog; a used slot goes to screen
			// 48. Record 3 serves gameMode 0 and record 4 serves 1.
			if (save0[0] == -1 && save0[1] == -1) {
				resetSession();
				gameLoaded = false;
				setScreen(101, true);
				initDefaultRegions();
				setActiveRegions(false);
				break;
			}
			setScreen(48, false);
			break;
		}

		case 17: {
			gameMode = 1;
			byte[] save1 = readRecord(4);
			if (save1[0] == -1 && save1[1] == -1) {
				resetSession();
				gameLoaded = false;
				setScreen(101, true);
				initDefaultRegions();
				setActiveRegions(false);
				break;
			}
			setScreen(48, false);
			break;
		}

		case 24:
			if (commandQueue != null && commandQueue.size() > 0) {
				// Runs the selected menu entry's command, masked to 14 bits, by recursion.
				// selectedIndex must lie within menuCommands.
				int cmd = ((Integer) commandQueue.elementAt(selectedIndex)).intValue() & 0x3FFF;
				handleCommand(cmd, false);
			}
			break;

		case 26:
			SoundManager.stopAll();
			GameCanvas.loadGame();
			// Unlike a fresh session, a loaded game enters screen 101 with gameLoaded set.
			gameLoaded = true;
			setScreen(101, true);
			initDefaultRegions();
			setActiveRegions(false);
			break;

		case 27: {
			// Mark the current save slot as empty
			byte[] fresh = new byte[]{ -1, -1 };
			if (gameMode == 0) {
				writeRecord(3, fresh);
			} else {
				writeRecord(4, fresh);
			}
			resetSession();
			gameLoaded = false;
			setScreen(101, true);
			initDefaultRegions();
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
			if (paused || previousScreen == 102) {
				SoundManager.stopAll();
			} else if (saveData[2] == 2) {
				SoundManager.stopAll();
				SoundManager.playRandom();
			}

			setActiveRegions(false);
			suppressEnter = true;
			pendingKey = NO_KEY;
			scrollResetLevel = 0;
			resetScrollSlots();
			setScreen(previousScreen, true);
			scrollResetLevel = 0;
			break;

		case 30:
			// Saves only when the target is none of the listed screens and levelGroup is neither 0
			// nor 30.
			if (previousScreen != 101 && previousScreen != 106 && previousScreen != 109 && previousScreen != 107
					&& previousScreen != 108 && previousScreen != 110 && levelGroup != 0 && levelGroup != 30) {
				GameCanvas.saveGame(levelGroup);
			}
			pendingKey = NO_KEY;

			setScreen(32, false);
			break;

		case 31:
			setScreen(61, false);
			break;

		case 33:
			System.arraycopy(previousSaveData, 0, saveData, 0, saveData.length);
			// fall through
		case 32:
			saveSaveData();
			setScreen(50, false);
			break;

		case 34:
			writeRecord(2, new byte[]{ unitUnlocked[0], unitUnlocked[1], unitUnlocked[2], 0, 0, 0, 0, 0, 0, 0, 0 });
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
			if (applyLevelKey() != 7) {
				setActiveRegions(false);
				suppressEnter = true;
				pendingKey = NO_KEY;
				scrollResetLevel = 0;
				resetScrollSlots();
				setScreen(previousScreen, true);
				scrollResetLevel = 0;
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
			if (gameMode == 0) {
				setScreen(65, false);
			} else {
				setScreen(66, false);
			}
			break;

		case 39: {
			// Keeps the last non-null name among indices 0–4 and selects it only if one was found.
			String link = "";
			for (int index = 0; index < 5; index++) {
				if (MenuConfig.getItemLink(index) != null) {
					link = MenuConfig.getItemLink(index);
				}
			}
			if (link != "") {
				MenuConfig.openLink(link);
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
			paused = true;
			busyDrawn = false;
		}
		pendingKey = NO_KEY;
		keyHeld = false;
	}

	public static void advanceState() {
		// Plays sound 1 only on screens 32–99 when saveData[2] is 2.
		if (screenId >= 32 && screenId < 100 && saveData[2] == 2) {
			SoundManager.stopAll();
			SoundManager.play(1);
		}
		pendingKey = NO_KEY;
		keyHeld = false;
	}

	protected void startApp() {
		// not in the constructor: MicroEmulator ties threads to this MIDlet only from startApp on, and logs an
		// error for each loader thread that a thread started earlier creates
		if (GameCanvas.gameThread != null && !GameCanvas.gameThread.isAlive())
			GameCanvas.gameThread.start();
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
				// the exit notice 200 replaces a pause notice 199 already wrapped
				if (!exiting) {
					noticeLines = null;
				}
				exiting = true;
			} else if (!exiting) {
				appPaused = true;
			}

			if (noticeLines == null) {
				String text = exiting ? getString(200) : getString(199);
				if (!text.equals("")) {
					noticeLines = wrapText(text, fonts[1], screenWidth - 10);
				}
			}

			if (noticeLines != null && !exiting) {
				instance.pauseApp();
			}
		} else if (!exiting) {
			appPaused = false;
		}
	}

	/**
	 * Runs only once the instance and canvas exist and screenId is positive, and holds the
	 * instance lock so the size and table are updated together.
	 */
	public static final void initLayout(int width, int height) {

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

				// Screen 103 clamps the camera to pathCameraX/pathCameraY; all other screens use
				// centerX/centerY.
				if (screenId == 103) {
					GameCanvas.clampCamera(pathCameraX, pathCameraY);
				} else {
					GameCanvas.clampCamera(centerX, centerY);
				}

				// Screen 101 puts both cameras at the origin and the centre at the middle of the
				// screen.
				if (screenId == 101) {
					worldCameraY = viewY = 0;
					worldCameraX = viewX = 0;
					centerX = screenWidth / 2;
					centerY = screenHeight / 2 + 0;
					facing = 1;
				}
				// The value at index 36 selects an image, and the grid is built only if that image
				// is loaded.
				if (images[layoutData[36]] != null) {
					generateGrid();
				}

				// The tile caches are rebuilt only when they already exist.
				if (menuTileMap != null) {
					menuTileMap = buildTileMap(0);
				}

				if (unitTileMap != null) {
					unitTileMap = buildTileMap(1);
				}
				// Screens above 100 set busy2; lower screens are entered again so they pick up the
				// new layout.
				if (screenId > 100) {
					paused = true;
					busyDrawn = false;
				} else {
					setScreen(screenId, false);
				}
			}
		}
	}

	/**
	 * This setter and the others below return the value they assign.
	 */
	static boolean setBusy(boolean busy) {
		return loaderBusy = busy;
	}

	static boolean setTransitionPending(boolean pending) {
		return transitionPending = pending;
	}

	static int getTargetScreen() {
		return targetScreen;
	}

	static void loadScreenImages(int screen) {
		loadImages(screen);
	}

	static Destructor getInstance() {
		return instance;
	}

	static boolean setSuppressEnter(boolean flag) {
		return suppressEnter = flag;
	}

    /**
     * Screen table read by loadHeader: pairs of entry and link words that buildScreen scans.
     */
    static int[] dataTable;
    /**
     * Quarter-wave sine table for lookupSine: curveTable[d] is 1000 * sin(d degrees), d = 0 to 90.
     */
    static int[] curveTable;
    /**
     * Language table filled by loadLanguage; index = string id (10 bits, as in the screen table).
     */
    static String[] stringTable = new String[1024];

    /**
     * Returns the text of id in the loaded language; an unknown or empty id gives "", never null.
     */
    public static String getString(int id) {
        if (id < 0 || id >= stringTable.length || stringTable[id] == null) {
            return "";
        }
        return stringTable[id];
    }

    public static int textWidth(String s, Font font) {
        return font.stringWidth(s);
    }

    /**
     * Splits text at each '\n' and then between words so that no line is wider than maxWidth; a
     * word wider than maxWidth alone is cut between characters. A trailing '\n' adds no empty
     * line, and "" gives one empty line.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        do {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int wordEnd = text.indexOf(' ', pos);
                if (wordEnd == -1 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(pos, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (textWidth(joined, font) <= maxWidth) {
                    line = joined;
                    pos = wordEnd + 1;
                } else if (line.length() > 0) {
                    lines.addElement(line);
                    line = "";
                } else {
                    int cut = word.length();
                    while (cut > 1 && textWidth(word.substring(0, cut), font) > maxWidth) {
                        cut--;
                    }
                    line = word.substring(0, cut);
                    pos += cut;
                }
            }
            lines.addElement(line);
            start = end + 1;
        } while (start < text.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Each id is a record store named by the id, holding one record (record 1). Returns that
     * record, or an empty array when the store is missing or empty.
     */
    public static byte[] readRecord(int id) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("" + id, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return data == null ? new byte[0] : data;
    }

    /**
     * Creates record store id with data as record 1, or overwrites record 1. Failures are
     * swallowed.
     */
    public static void writeRecord(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("" + id, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    static boolean recordStoreExists(int id) {
        return readRecord(id).length > 0;
    }

    /**
     * The eight settings bytes live in record store 1. Returns 0 when they were read, -1 when the
     * record is missing or not eight bytes long.
     */
    static int loadSaveData() {
        saveData = readRecord(1);
        return saveData.length == 8 ? 0 : -1;
    }

    static void saveSaveData() {
        writeRecord(1, saveData);
    }

    /**
     * Reads the screen table "/h": a big-endian int count, then that many big-endian ints.
     * Returns 0 on success and -1 when the resource is missing or short.
     */
    static int loadHeader() {
        try {
            DataInputStream stream = openResource("/h");
            dataTable = new int[stream.readInt()];
            for (int i = 0; i < dataTable.length; i++) {
                dataTable[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Reads "/l" plus the first two letters of lang ("EN-US" reads "/lEN"), or "/lEN" when lang
     * is null or has no file. The file is UTF-8 text with one "id=text" line per string. Returns
     * 0 on success and -1 on failure.
     */
    static int loadLanguage(String lang) {
        InputStream stream = null;
        if (lang != null && lang.length() >= 2) {
            stream = instance.getClass().getResourceAsStream("/l" + lang.substring(0, 2));
        }
        if (stream == null) {
            stream = instance.getClass().getResourceAsStream("/lEN");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                int separator = text.indexOf('=', start);
                // Lines without '=' (blank lines) are skipped.
                if (separator > start && separator < end) {
                    stringTable[Integer.parseInt(text.substring(start, separator))] = text.substring(separator + 1, end);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * A nonzero status from a start-up load sets exiting, so the constructor stops before any
     * screen is shown.
     */
    static void exitIfFailed(int status) {
        if (status != 0) {
            exiting = true;
        }
    }

    /**
     * Reads exactly length bytes into buffer, or throws when the stream ends first.
     */
    static void readFully(InputStream stream, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int count = stream.read(buffer, offset, length - offset);
            if (count == -1) {
                throw new EOFException();
            }
            offset += count;
        }
    }

    /**
     * Builds curveTable, rounding 1000 * sin to the nearest int.
     */
    static void reset() {
        curveTable = new int[91];
        for (int degree = 0; degree <= 90; degree++) {
            curveTable[degree] = (int) (Math.sin(Math.toRadians(degree)) * 1000 + 0.5);
        }
    }

    /**
     * Screen stack of the 0x400 commands (push) and command 4 (pop); the main menu empties it.
     */
    static void pushValue(int value) {
        eventQueue.addElement(new Integer(value));
    }

    static int popValue() {
        int value = ((Integer) eventQueue.lastElement()).intValue();
        eventQueue.removeElementAt(eventQueue.size() - 1);
        return value;
    }
}
