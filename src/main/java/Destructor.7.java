/*
 * Loads and paints the game's screens, which are chosen by the number in screenId. enterState runs
 * the setup for a screen as it is entered: it loads a loading image, copies the save data, or
 * queues text lines through addText. paintScreen2 paints the in-game screens: the unit viewer, a
 * dialog, the map with its HUD, the level result and the busy overlay. paintMenu paints list menus
 * from Vectors of Integer indices into strings. Both painters share static state (selection,
 * scroll offset, the layoutData table, saveData and the font array) that other code sets up before
 * painting.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Destructor extends MIDlet implements CommandListener {

  private static long timerStart = -1L;
  public static int screenId;   // id of current visible screen
  /**
   * When true, paintScreen2 skips the normal screen and paints the busy overlay instead; busyDrawn
   * then limits that overlay to one paint.
   */
  public static boolean busy;
  public static boolean busyDrawn = false;
  public static Font[] fonts;
  /**
   * Read by row rather than by row + 1 (unlike menuItems); bits 14 to 21 of each Integer give the
   * option number that indexes saveData and optionTable.
   */
  private static Vector itemValues;
  /**
   * Each Integer shifted right by 14 gives the icon id passed to Painter.drawSoftKeys for the left
   * or right soft key.
   */
  private static Vector commandValues;
  /**
   * Entry 0 is the menu title and entries 1 onward are the rows, so row r is read from index r +
   * 1.
   */
  private static Vector menuItems;
  private static Vector textLines;
  private static Vector strings;
  private static Vector optionNames;
  private static Random rand;
  private static Image loadingImage;
  private static int leftCommand;
  private static int rightCommand;
  private static int visibleRows;
  /**
   * Row index without the title entry, so the last row is size() - 2 of menuItems.
   */
  private static int selectedIndex;
  /**
   * First row drawn; paintMenu starts its loop at scrollOffset - 1 and increments before use.
   */
  private static int scrollOffset;
  private static int menuType;
  private static boolean menuReady;
  private static boolean hardestDifficulty;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  private static Vector pendingLines;
  /**
   * Indexed by option number; the shown code treats byte 2 as the difficulty, where nonzero
   * enables a sound and 2 is the hardest setting.
   */
  public static byte[] saveData;
  public static byte[] previousSaveData;
  /**
   * One row per option: element 0 equal to 0 marks a choice option, and elements 1 onward are
   * indices into optionNames, selected by 1 + saveData[option].
   */
  public static byte[][] optionTable;
  /**
   * Shared table read by drawLayer; entries hold image indices, such as 36, 300 and 444 used with
   * images[], and positions, such as 448 and 449 written just before drawLayer(g, 37, ...).
   */
  public static int[] layoutData = null;
  public static Image[] images = null;
  public static int levelIndex;
  public static int multiplier;
  public static int levelCash;
  public static int bonusOrbs;
  public static int orbs;
  public static byte[] unitUnlocked;
  public static int gameMode;
  public static int selectedUnit;
  public static String[] unitTexts;
  public static String[] dialogTexts;
  private static String dialogTitle;
  public static Destructor instance;
  private static int resultKind;
  private static int resultDelay;
  private static int earnedCash;
  private static int earnedMultiplier;
  public static boolean menuOpened;
  private static long loadStartTime;
  private static boolean showFirstNotice;
  private static boolean showSecondNotice;
  static int menuClipHeight = 0;
  static EventHandler eventListener = null;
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
        loadStartTime = System.currentTimeMillis(); // Save time of when the loading started
        if (loadingImage == null) {
          try {
            // The file name comes from the screen id, so screen 3 loads "/65003.png"; the image is
            // kept and not reloaded while loadingImage is non-null.
            loadingImage = Image.createImage("/" + (65000 + screenId) + ".png");
          } catch (Exception e) {
            if (loadingImage == null) {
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
        loadingImage = null;
        menuOpened = true;
        if (pendingLines != null) {
          pendingLines.removeAllElements();
        }

        if (eventListener != null) {
          eventListener.openPanel();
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
        // hardestDifficulty records whether byte 2 is set to 2.
        if (previousSaveData == null) {
          previousSaveData = new byte[8];
        }
        System.arraycopy(saveData, 0, previousSaveData, 0, saveData.length); // Save the previous game choices
        hardestDifficulty = saveData[2] == 2;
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
  private static final void paintScreen2(Graphics g) {
    g.setFont(fonts[2]);
    if (!busy) {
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
            drawBackground(g, 1);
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
            if (unit != null && unitTexts != null) {
              drawTextBox(g, unit, fonts[2], screenWidth / 2, screenHeight * 8 / 100, 17, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);

              // A locked unit is drawn as layer 25 when its image exists, and as a "?" otherwise.
              // The lock test always reads selectedUnit, even on screens 107 and 108.
              if (unitUnlocked[selectedUnit] == 0) {
                if (images[layoutData[300]] != null) {
                  drawLayer(g, 25, -1, -1, -1, -1);
                } else {
                  drawOutlinedText(g, "?", fonts[2], screenWidth / 2, screenHeight / 2, 3, 16760832, 16750336, 16740608, 0, new int[]{0, 0, screenWidth, screenHeight});
                }
              } else {
                // Draw the selected unit
                Painter.drawUnit(g, unitId);
                Painter.updateEffects(g);
              }

              try {
                drawMenu(g);
                Painter.drawBanner(g, -17);

                // Only screen 101 passes true as the first soft-key flag to drawSoftKeys.
                if (screenId == 101) {
                  Painter.drawSoftKeys(g, true, false, 1, 2, -1, -1);
                } else {
                  Painter.drawSoftKeys(g, false, false, 1, 2, -1, -1);
                }
              } catch (Exception e) {
              }
            } else {
              Painter.drawLoadingScreen(g);
            }
            break;
          }
        case 102:
          // Shows the loading screen until both the dialog title and the dialog texts are set.
          if (dialogTexts != null && dialogTitle != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(2757131);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTextBox(g, new String[]{dialogTitle}, fonts[2], screenWidth / 2, screenHeight * 8 / 100 + 0, 3, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);
            Painter.drawScrollingText(g, 16777215, 40, -26, screenHeight - 40 - 26);
          } else {
            Painter.drawLoadingScreen(g);
          }
          break;
        case 103:
        case 104:
        case 105:
        case 110:
          Painter.drawMap(g);
          Painter.drawBanner(g, 0);
          Painter.drawHud(g);
          drawMenu(g);
          break;
        case 106:
          Painter.drawMap(g);
          Painter.drawBanner(g, 0);
          Painter.drawHud(g);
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
            if (multiplier >= 0) {
              // The cash is placed a quarter of the box height above the centre, and the
              // multiplier the same distance below it. With a height of 320 that gives 120 and
              // 200. Negative earnings are shown as 0.
              drawText(g, "$" + (earnedCash > 0 ? earnedCash : 0), fonts[2], screenWidth / 2,
                  screenHeight / 2 - (screenHeight - 2 * (screenHeight / 4)) / 4, 3, 16777215);
              // Layer 37 takes its position from layoutData 448 and 449, so both must be written
              // before the call.
              layoutData[448] = screenWidth / 2;
              layoutData[449] = screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4;
              drawLayer(g, 37, -1, -1, -1, -1);
              drawText(g, "x" + earnedMultiplier, fonts[2], screenWidth / 2,
                  screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4, 6, 16777215);
            } else {
              drawText(g, "$" + (earnedCash > 0 ? earnedCash : 0), fonts[2], screenWidth / 2, screenHeight / 2, 3, 16777215);
            }
          } else {
            drawText(g, "o" + (earnedCash > 0 ? earnedCash : 0), fonts[2], screenWidth / 2, screenHeight / 2, 3, 16777215);
          }
          // A notice box above the result is shown only once resultDelay has reached 0 and
          // resultKind is 2; showFirstNotice takes priority over showSecondNotice.
          if (resultDelay == 0 && resultKind == 2) {
            if (showFirstNotice) {
              drawTextBox(g, new String[]{getString(168)}, fonts[2], screenWidth / 2, screenHeight / 4 / 2, 3, 6898986, 0, 16777215, 16760832, 16750336, 16740608, 0, 1);
            } else if (showSecondNotice) {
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
          Painter.drawScrollingText(g, 0xffffff, screenHeight / 4 + 7, screenHeight / 4 + 7, screenHeight - 2 * (screenHeight / 4) - 7 - 7);
          break;
        default:
          break;
      }
    }

    if (busy) {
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
        drawTextBox(g, wrapText(getString(175) + "\n" + getString(103) + " " + ((gameMode == 0 ? levelIndex : levelIndex - 30) + 1), fonts[2], screenWidth - 14), fonts[2], screenWidth / 2, screenHeight / 4 / 2, 3, 2757131, 0, 16777215, 16760832, 16750336, 16740608, 0, 0);
        // The second text is centred between the bottom of the band and 10 pixels above the screen
        // bottom. With a height of 320 that is (320 - 80 + 3 + 310) / 2 = 276.
        drawTextBox(g, wrapText(getString(197), fonts[2], screenWidth - 14), fonts[2], screenWidth / 2, (screenHeight - screenHeight / 4 + 3 + (screenHeight - 10)) / 2, 3, 2757131, 0, 16777215, 16760832, 16750336, 16740608, 0, 0);

        // Level award
        if (gameMode == 0) {
          if (multiplier >= 0) {
            drawText(g, "$" + levelCash, fonts[2], screenWidth / 2, screenHeight / 2 - (screenHeight - 2 * (screenHeight / 4)) / 4, 3, 0xffffff); // Level cash
            // When the layer-37 image is missing, layer 29 is drawn with temporary values in 349
            // to 354. Afterwards 349 and 354 are set to 1 and 20, so later draws of layer 29 see
            // those values.
            if (images[layoutData[444]] != null) {
              layoutData[448] = screenWidth / 2;
              layoutData[449] = screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4;
              drawLayer(g, 37, -1, -1, -1, -1);
            } else {
              layoutData[354] = 10;
              layoutData[349] = 0;
              layoutData[351] = 11;
              layoutData[352] = screenWidth / 2;
              layoutData[353] = screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4;
              drawLayer(g, 29, -1, -1, -1, -1);
              layoutData[349] = 1;
              layoutData[354] = 20;
            }
            drawText(g, "x" + multiplier, fonts[2], screenWidth / 2, screenHeight / 2 + (screenHeight - 2 * (screenHeight / 4)) / 4, 6, 0xffffff);  // Multiplier
          } else {
            drawText(g, "$" + levelCash, fonts[2], screenWidth / 2, screenHeight / 2, 3, 0xffffff);
          }
        } else {
          // During play the overlay shows orbs plus bonusOrbs, while the result screen shows
          // earnedCash.
          drawText(g, "o" + (orbs + bonusOrbs), fonts[2], screenWidth / 2, screenHeight / 2, 3, 0xffffff);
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
      drawBackground(g, 0);
      if (images[layoutData[36]] != null) {
        drawHeaderImage(g);
      }
      // Entries of the menu vectors are indices into strings; entry 0 is the title
      switch (menuType & 0xf) {
        case 1:
          // Nothing is listed until menuReady is set, so a half-filled Vector is not painted.
          if (menuReady && textLines != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, screenHeight / 4 - 3, screenWidth, screenHeight - 2 * (screenHeight / 4) + 6);
            g.setColor(6898986);
            g.fillRect(0, screenHeight / 4, screenWidth, screenHeight - 2 * (screenHeight / 4));
            drawTextBox(g,
                new String[]{textLines != null && 0 < textLines.size()
                    ? (String) strings.elementAt(((Integer) textLines.elementAt(0)).intValue())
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
              if (row + 1 >= textLines.size() || drawn >= visibleRows) {
                break;
              }
              // On screens 33 and 62, lines that parse as integers are shifted right by one space
              // width to set the numbers apart from their captions.
              if (screenId != 33 && screenId != 62) {
                g.drawString(textLines != null && row + 1 < textLines.size()
                    ? (String) strings.elementAt(((Integer) textLines.elementAt(row + 1)).intValue())
                    : "null", 10, y, 20);
              } else {
                String line = textLines != null && row + 1 < textLines.size()
                    ? (String) strings.elementAt(((Integer) textLines.elementAt(row + 1)).intValue())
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
            if (row < textLines.size() - 1) {
              showDownArrow = true;
            }
            if (selectedIndex > 0) {
              showUpArrow = true;
            }
          }
          break;
        case 2:
          if (menuReady && menuItems != null) {
            int y = 75;
            // Items are clipped to the region from y 75 downward, of height menuClipHeight, so
            // scrolled rows do not spill over the title.
            g.setClip(0, 75, screenWidth, menuClipHeight);
            // The main menu screens 32 and 50 draw layer 0 in place of the text title.
            if (screenId != 32 && screenId != 50) {
              drawTextBox(g,
                  new String[]{menuItems != null && 0 < menuItems.size()
                      ? (String) strings.elementAt(((Integer) menuItems.elementAt(0)).intValue())
                      : "null"}, fonts[0], 10, (screenHeight / 4 - 3) / 2, 6, 6898986, 0, 16777215, 16760832, 16750336,
                  16740608, 0, 0);
            } else {
              drawLayer(g, 0, -1, -1, -1, -1);
            }
            int row = scrollOffset - 1;
            if (menuItems == null) {
              return;
            }
            for (int drawn = 0; drawn < visibleRows; drawn++) {
              row++;
              if (row + 1 >= menuItems.size()) {
                break;
              }
              // The selected item has a wider frame with a 15% inset against 20% for the others.
              // On a 240-pixel screen that means x 39 and width 162, against x 51 and width 138.
              if (row == selectedIndex) {
                drawItemFrame(g, y, true);
                drawMenuItem(g,
                    new String[]{menuItems != null && row + 1 < menuItems.size()
                        ? (String) strings.elementAt(((Integer) menuItems.elementAt(row + 1)).intValue())
                        : "null"}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 13762382, 16121678, 16772942, 0, screenWidth * 15 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 15 / 100) - 6, 24, true, 2, 1, 0, 0);
              } else {
                drawItemFrame(g, y, false);
                drawMenuItem(g,
                    new String[]{menuItems != null && row + 1 < menuItems.size()
                        ? (String) strings.elementAt(((Integer) menuItems.elementAt(row + 1)).intValue())
                        : "null"}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 16760832, 16750336, 16740608, 0, screenWidth * 20 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24, false, 2, 1, 0, 0);
              }
              // On screen 32, when showMenuIcon is set, the item whose text equals string 195 gets
              // an icon just left of its centred text.
              if (screenId == 32 && showMenuIcon && (menuItems != null && row + 1 < menuItems.size()
                  ? (String) strings.elementAt(((Integer) menuItems.elementAt(row + 1)).intValue())
                  : "null").equals(getString(195))) {
                Image image = Images.getImage(195);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (image != null) {
                  int width = measureText(menuItems != null && row + 1 < menuItems.size()
                      ? (String) strings.elementAt(((Integer) menuItems.elementAt(row + 1)).intValue())
                      : "null", fonts[1]);
                  g.drawImage(image, screenWidth / 2 - width / 2 - 2, y + 12 + 0, 10);
                }
              }
              y += 28;
            }
            // Since the last row is size() - 2, the down arrow shows while any row remains below
            // the selection.
            if (selectedIndex < menuItems.size() - 2) {
              showDownArrow = true;
            }
            if (selectedIndex > 0) {
              showUpArrow = true;
            }
          }
          break;
        case 5:
          if (menuReady && menuItems != null && optionNames != null) {
            drawTextBox(g,
                new String[]{menuItems != null && 0 < menuItems.size()
                    ? (String) strings.elementAt(((Integer) menuItems.elementAt(0)).intValue())
                    : "null"}, fonts[0], 10, (screenHeight / 4 - 3) / 2, 6, 6898986, 0, 16777215, 16760832, 16750336,
                16740608, 0, 0);
            int y = 75;
            int row = scrollOffset - 1;
            int drawn = 0;
            while (true) {
              row++;
              if (row + 1 >= menuItems.size() || drawn >= visibleRows) {
                break;
              }
              // Extracts bits 14 to 21, so a value of 0x14000 gives option 5.
              int option = ((Integer) itemValues.elementAt(row)).intValue() >> 14 & 0xff;
              String label = menuItems != null && row + 1 < menuItems.size()
                  ? (String) strings.elementAt(((Integer) menuItems.elementAt(row + 1)).intValue())
                  : "null";
              measureText(label, fonts[1]);
              if (row == selectedIndex) {
                drawMenuItem(g, new String[]{label}, fonts[1], screenWidth * 20 / 100 + 3, y - 1, 20, 16777215, 13762382,
                    16121678, 16772942, 0, screenWidth * 20 / 100 + 3, y, screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24,
                    row == selectedIndex, 1, 1, 0, 0);
              } else {
                drawMenuItem(g, new String[]{label}, fonts[1], screenWidth * 20 / 100 + 3, y - 1, 20, 16777215, 16760832,
                    16750336, 16740608, 0, screenWidth * 20 / 100 + 3, y, screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24,
                    row == selectedIndex, 1, 1, 0, 0);
              }
              // The label occupies a line of font height plus 9; a choice option then adds a
              // 28-pixel frame below it for its value.
              y += fonts[1].getHeight() + 0 + 9;
              drawn++;
              if (row == selectedIndex) {
                if (optionTable[option][0] == 0) {
                  drawItemFrame(g, y, true);
                }
              } else if (optionTable[option][0] == 0) {
                drawItemFrame(g, y, false);
              }
              // Only choice options whose saved value has a matching table entry get a value line;
              // any others show just their label.
              if (saveData[option] + 1 >= optionTable[option].length || optionTable[option][0] != 0) {
                continue;
              }
              // Current value of the option
              String value = "<" + (String) optionNames.elementAt(optionTable[option][1 + saveData[option]]) + ">";
              measureText(value, fonts[1]);
              if (row == selectedIndex) {
                drawMenuItem(g, new String[]{value}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 13762382, 16121678, 16772942, 0, screenWidth * 15 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 15 / 100) - 6, 24, true, 2, 1, 0, 0);
              } else {
                drawMenuItem(g, new String[]{value}, fonts[1], screenWidth / 2, y + (24 - (fonts[1].getHeight() + 0)) / 2 - 1,
                    17, 16777215, 16760832, 16750336, 16740608, 0, screenWidth * 20 / 100 + 3, y,
                    screenWidth - 2 * (screenWidth * 20 / 100) - 6, 24, false, 2, 1, 0, 0);
              }
              y += 28;
            }
            if (selectedIndex < menuItems.size() - 2) {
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
      Painter.drawSoftKeys(g, showUpArrow, showDownArrow, -1, -1,
          leftCommand > -1 ? screenId == 32 && selectedIndex == menuItems.size() - 2 ? 4 : ((Integer) commandValues.elementAt(leftCommand)).intValue() >> 14 : -1,
          rightCommand > -1 ? screenId == 32 && selectedIndex == menuItems.size() - 2 ? 4 : ((Integer) commandValues.elementAt(rightCommand)).intValue() >> 14 : -1);
    } catch (Exception e) {
    }
  }
}
