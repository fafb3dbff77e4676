/*
 * Drives a touch-and-key game from one MIDlet whose state lives entirely in static fields shared
 * by every method and by the GameCanvas and SoundManager helpers. Touch positions and drags become
 * the same negative key codes that handleKey receives. Each frame, updateGameTick advances timers,
 * spawns and end-of-level tallies, choosing its work by screenId. enterScreenState runs once when
 * a screen is entered: it resets that screen's fields, picks wrapped message text, and on the
 * result screen settles score and lives and writes best results into record 2. The tally in
 * updateGameTick relies on the values enterScreenState prepared for screen 110.
 */
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all methods read and write one shared game state no matter which
 * instance is running.
 */
public final class Destructor extends MIDlet implements CommandListener {
    /**
     * Set to 1 by enterScreenState whenever a result message has been chosen for screen 110.
     */
    public static int menuState = 0;
    private static long lastTickTime = -1L;
    /**
     * Selects the branch taken in both updateGameTick and enterScreenState; the values handled
     * here are 101 to 110.
     */
    public static int screenId;
    public static boolean busy2;
    public static Font[] fonts;
    private static Vector commandQueue;
    /**
     * Read by applyLevelKey to pick which digit string to load.
     */
    private static int selectedIndex;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Element 2 gates sound: value 1 allows most effects, 2 restarts the random track on screen
     * 101, and any nonzero value allows sound 4 on screen 102.
     */
    public static byte[] saveData;
    /**
     * Rows of 12 ints where entries 4 and 5 give a world position; element 396 indexes images to
     * test whether a combo image exists.
     */
    public static int[] layoutData = null;
    public static Image[] images = null;
    public static int cameraX;
    public static int cameraY;
    /**
     * Cycles 2, 1, 0, 2 and so on, one step per tick, a period of three ticks.
     */
    public static int blinkTimer;
    public static int levelTimer;
    public static int animFrame;
    public static int ammoCount;
    public static int selectedIndex3;
    public static int levelGroup;
    public static int lives;
    public static int cooldownTimer;
    public static boolean animating;
    public static int animTarget;
    public static int baseFrame;
    public static int fallbackStart;
    public static int baseScore;
    public static int flashTimer;
    public static int offsetMode;
    public static int bonusPoints;
    public static int bonusTotal;
    public static int centerX;
    public static int centerY;
    /**
     * Copied into the first three bytes of every record-2 write.
     */
    public static byte[] headerBytes;
    public static int mapPixelWidth;
    public static int mapHeight;
    public static int baseCameraX;
    public static int baseCameraY;
    public static int currencyType;
    public static int selectedIndex2;
    public static int scrollPos;
    public static int contentHeight;
    public static int animState;
    public static int animCounter;
    public static int energy;
    public static int messageTimer;
    public static int hitTimer;
    public static int shieldTimer;
    public static int bonus2;
    /**
     * Set to 10 on entering screen 110 and counted down to 0 each gameplay tick.
     */
    private static int tickLimit;
    public static int comboMeter;
    public static int heatLevel;
    public static int combo2;
    public static int gameMode;
    public static int dragAmount;
    public static String[] menuLabels;
    public static String[] dialogLines;
    private static String headerText;
    public static int[] levelPositions;
    public static int cursorPos;
    public static int cursorSpeed;
    public static int selectedIdx;
    public static int altX;
    public static int altY;
    /**
     * Rows of 41 ints per levelGroup: slot 0 is the bonus target, slot 1 the number of enemy rows,
     * slot 19 sizes levelPositions, and slot 40 equal to 1 marks a special level.
     */
    public static int[] levelParams;
    /**
     * Rows of 44 ints per selectedIndex2: slot 0 feeds bullet spawning, slot 2 is full ammo, and
     * slot 9 is a row index into layoutData.
     */
    public static int[] configParams;
    /**
     * Rows of 14 ints per enemy; slots 10 and 11 are a position and slot 12 equal to 1 marks the
     * rows copied into levelPositions.
     */
    public static int[] enemyData;
    public static int[] hitHolderArray;
    public static int bobOffset;
    private static int bobDirection;
    public static int attackCooldown;
    public static int bonusB;
    public static int bonusC;
    public static int levelThreshold;
    public static int[] animCacheB;
    /**
     * Tally stage of the result screen: 0 counts the base score, 1 counts rewardA and drains ammo,
     * 2 counts rewardB and the bonus.
     */
    private static int tallyPhase;
    /**
     * Steps left in the current tally stage, counted down from 10 and used as the interpolation
     * weight.
     */
    private static int phaseTicks;
    /**
     * Ticks to pause before a tally stage starts; while it is positive the tally does not advance.
     */
    private static int actionTimer;
    /**
     * Running value shown during the tally; it reaches the settled score when the last stage ends.
     */
    private static int gold;
    private static int savedAmmo;
    private static int bonusRate;
    private static int penaltyRate;
    private static int rewardA;
    private static int rewardB;
    /**
     * Lives shown during the tally; it starts from the lives before the bonus-life loop and
     * catches up as gold passes each 100000 step.
     */
    private static int gems;
    private static int pageCounter;
    /**
     * Bonus lives earned on this result screen; a positive count makes the final tally stage play
     * sound 7.
     */
    private static int cycleCount;
    /**
     * Set when the score from this run beat the best stored in record 2.
     */
    private static boolean exitFlag;
    /**
     * Set when the currencyType 1 total beat the stored value in record 2, or when none was
     * stored.
     */
    private static boolean lost;
    private static boolean hasDialog;
    private static boolean confirmFlag;
    /**
     * Holds the digit string that applyLevelKey loads before calling processInput(888).
     */
    private static String inputBuffer = "XXXXXXXXXX";
    /**
     * Drag distance accumulated by the input code; applyAccumulatedDrag turns it into one key
     * press and resets it.
     */
    static int dragX = 0;
    static int dragY = 0;

    /**
     * Turns a tap at (x, y) into one direction key. The reference point is the selected unit's
     * layout position, found through configParams slot 9, shifted by the camera into screen space.
     * Keys follow the same axes as applyAccumulatedDrag: -3 for negative x, -4 for positive x, -1
     * for negative y, -2 for positive y.
     */
    void aimAtTarget(int x, int y) {
        int a = layoutData[(configParams[(selectedIndex2 * 44) + 9] * 12) + 4];
        int b = layoutData[(configParams[(selectedIndex2 * 44) + 9] * 12) + 5];
        x -= (a - cameraX) + baseCameraX;
        y -= (b - cameraY) + baseCameraY;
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
        int c = selectedIndex;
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
        return c;
    }

    /**
     * Advances one frame for the current screen. The gameplay branch is long, but most of it is
     * independent countdowns; the order matters only where a later step reads what an earlier one
     * set, such as the heat, combo and tally logic.
     */
    private static final void updateGameTick() {
        switch (screenId) {
            // Screens 101, 107 and 108 keep firing bullets with argument 5, using the selected
            // config on 101 and fixed rows 0 or 2 on the others, and fill bonus2 up to 5.
            case 101:
            case 107:
            case 108:
                blinkTimer = blinkTimer > 0 ? blinkTimer - 1 : 2;
                if (screenId == 101) {
                    GameCanvas.spawnBullets(5, selectedIndex2);
                } else if (screenId == 107) {
                    GameCanvas.spawnBullets(5, 0);
                } else {
                    GameCanvas.spawnBullets(5, 2);
                }
                bonus2 = bonus2 < 5 ? bonus2 + 1 : 5;
                GameCanvas.scrollBuffer(animCacheB);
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
                GameCanvas.updateTileActions();
                GameCanvas.updateTileBounds();
                GameCanvas.updateEntities();
                GameCanvas.updateFlags();
                if (screenId == 103) {
                    GameCanvas.updateCamera();
                }
                if (screenId == 104) {
                    GameCanvas.updateCountdown();
                }
                // In gameMode 0 on screens 106 and 110, the first 40 ticks counted by levelTimer
                // emit smoke, and the first 10 also emit a particle at the centre. levelTimer only
                // counts up here and stops at 40.
                if ((screenId == 110 || screenId == 106) && gameMode == 0 && levelTimer < 40) {
                    if (levelTimer < 10) {
                        GameCanvas.pushParticleEntry(centerX, centerY, randomBetween(14, 18), 1, 0, false);
                    }
                    GameCanvas.spawnSmoke();
                    levelTimer++;
                }
                // Bullets keep spawning while any ammo is left, except on the result screen 106.
                if (ammoCount > 0 && screenId != 106) {
                    GameCanvas.spawnBullets(configParams[(selectedIndex2 * 44) + 0] - offsetMode, selectedIndex2);
                }
                // Below three quarters of full ammo the craft smokes. Example: full ammo 200 gives
                // a threshold of 150*, so smoke starts at 149.
                if (levelTimer == 0 && ammoCount < (configParams[(selectedIndex2 * 44) + 2] * 75) / 100 && screenId != 106) {
                    GameCanvas.spawnSmoke();
                }
                // Screen 103 clamps the camera to the roaming point altX and altY; all other
                // gameplay screens clamp it to the centre.
                if (screenId == 103) {
                    GameCanvas.clampCamera(altX, altY);
                } else {
                    GameCanvas.clampCamera(centerX, centerY);
                }
                // These countdowns all stop at 0, so a value of 0 means inactive.
                bonusB = bonusB > 0 ? bonusB - 1 : 0;
                attackCooldown = attackCooldown > 0 ? attackCooldown - 1 : 0;
                bonusC = bonusC > 0 ? bonusC - 1 : 0;
                // On screen 105 of a level flagged in slot 40, bonusC is pinned at 400 every tick,
                // which keeps the heat logic below in its rising branch.
                if (screenId == 105 && levelParams[(levelGroup * 41) + 40] == 1) {
                    bonusC = 400;
                }
                cooldownTimer = cooldownTimer > 0 ? cooldownTimer - 1 : 0;
                blinkTimer = blinkTimer > 0 ? blinkTimer - 1 : 2;
                combo2 = combo2 > 0 ? combo2 - 1 : 0;
                flashTimer = flashTimer > 0 ? flashTimer - 1 : 0;
                hitTimer = hitTimer > 0 ? hitTimer - 1 : 0;
                shieldTimer = shieldTimer > 0 ? shieldTimer - 1 : 0;
                tickLimit = tickLimit > 0 ? tickLimit - 1 : 0;
                // Heat climbs by one per tick up to 8 while any of the three timers runs. Only at
                // full heat does comboMeter start climbing, and only if the combo image is loaded.
                // When idle, comboMeter drains first and heat falls only once the meter is empty,
                // so a full meter keeps heat at 8.
                if (bonusB + attackCooldown + bonusC > 0) {
                    heatLevel = heatLevel < 8 ? heatLevel + 1 : 8;
                    if (heatLevel == 8 && images[layoutData[396]] != null) {
                        comboMeter = comboMeter < 8 ? comboMeter + 1 : 8;
                    }
                } else {
                    if (images[layoutData[396]] != null) {
                        comboMeter = comboMeter > 0 ? comboMeter - 1 : 0;
                    }
                    if (comboMeter == 0) {
                        heatLevel = heatLevel > 0 ? heatLevel - 1 : 0;
                    }
                }
                // bonus2 drains on screens 105 and 106 while no message is shown, and otherwise
                // fills back to 5.
                if (menuLabels == null && (screenId == 105 || screenId == 106)) {
                    bonus2 = bonus2 > 0 ? bonus2 - 1 : 0;
                } else {
                    bonus2 = bonus2 < 5 ? bonus2 + 1 : 5;
                }
                // Energy refills up to 10 except on screens 104 and 105, where it drains to 0.
                if (screenId != 105 && screenId != 104) {
                    energy = energy < 10 ? energy + 1 : 10;
                } else {
                    energy = energy > 0 ? energy - 1 : 0;
                }
                if (animating) {
                    // animFrame wraps through 0 to 3 and stops on the first tick it equals
                    // animTarget.
                    animFrame = animFrame == 3 ? 0 : animFrame + 1;
                    if (animFrame == animTarget) {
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
                    GameCanvas.updateGameState();
                }
                if (screenId == 106) {
                    // The break leaves the whole screen switch, so during the pause no tally stage
                    // advances.
                    if (actionTimer > 0) {
                        actionTimer--;
                        break;
                    }
                    // count the end-of-level rewards up step by step
                    if (phaseTicks > 0) {
                        phaseTicks--;
                        switch (tallyPhase) {
                            case 0:
                                if (currencyType == 0) {
                                    gold = baseFrame - rewardB - rewardA - penaltyRate * phaseTicks / 10;
                                    break;
                                }
                                gold = bonusTotal - rewardB - penaltyRate * phaseTicks / 10;
                                break;
                            case 1:
                                if (gameMode == 2) {
                                    gold = baseFrame - rewardB - rewardA * phaseTicks / 10;
                                    ammoCount = savedAmmo * phaseTicks / 10;
                                }
                                break;
                            case 2:
                                if (currencyType == 0) {
                                    if (gameMode == 2) {
                                        gold = baseFrame - rewardB * phaseTicks / 10;
                                        bonusPoints = levelParams[(levelGroup * 41) + 0] - bonusRate * phaseTicks / 10;
                                    }
                                    break;
                                }
                                gold = bonusTotal - rewardB * phaseTicks / 10;
                                dragAmount = bonusRate * phaseTicks / 10;
                                break;
                            default:
                                break;
                        }
                        // every 100000 points shows one more life
                        if (currencyType == 0 && lives >= 0) {
                            // The while loop credits several 100000 steps in one tick if gold
                            // jumps past more than one.
                            while (gold >= pageCounter + 100000) {
                                gems++;
                                pageCounter += 100000;
                            }
                        }
                        // Stage 0 moves to stage 1 only when rewardA is positive, and otherwise to
                        // stage 2. A stage with nothing to add gets one step and no pause, so it
                        // lands straight on the final values. After stage 2, phaseTicks stays 0
                        // and the tally stops.
                        if (phaseTicks == 0) {
                            switch (tallyPhase) {
                                case 0:
                                    actionTimer = 5;
                                    phaseTicks = 10;
                                    if (rewardA > 0) {
                                        tallyPhase = 1;
                                        break;
                                    }
                                    tallyPhase = 2;
                                    if (rewardB <= 0) {
                                        actionTimer = 0;
                                        phaseTicks = 1;
                                    }
                                    break;
                                case 1:
                                    tallyPhase = 2;
                                    if (rewardB > 0) {
                                        actionTimer = 5;
                                        phaseTicks = 10;
                                        break;
                                    }
                                    actionTimer = 0;
                                    phaseTicks = 1;
                                    break;
                                case 2:
                                    // Because && binds tighter than ||, sound 7 plays once only
                                    // when saveData[2] is 1 and a record was beaten or a life was
                                    // earned.
                                    if (!exitFlag && !lost && cycleCount <= 0 || saveData[2] != 1) {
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
                busy2 = false;
                // A pending dialog jumps straight to screen 102 and returns, so none of the 101
                // setup below runs.
                if (hasDialog) {
                    hasDialog = false;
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
                bonus2 = 0;
                menuLabels = null;
                baseCameraY = 0;
                baseCameraX = 0;
                cameraY = 0;
                cameraX = 0;
                // Resets the view to the screen centre with no camera offset, and refills ammo
                // from configParams slot 2.
                centerX = screenWidth / 2;
                centerY = (screenHeight / 2) + 0;
                animFrame = 1;
                ammoCount = configParams[(selectedIndex2 * 44) + 2];
                offsetMode = 1;
                selectedIndex3 = 0;
                // A fresh 25-entry array replaces any hit data from earlier rounds.
                hitHolderArray = new int[25];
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
                // Builds the level header with a 1-based number. currencyType 1 groups start at
                // 30, so group 31 displays as 2. The suffix depends on whether the group is among
                // the first ones, is flagged in slot 40, or is neither.
                initLevel();
                String s = null;
                headerText = new StringBuffer().append(getString(103)).append(" ").append((currencyType == 0 ? levelGroup : levelGroup - 30) + 1).append(" - ").toString();
                if ((currencyType == 0 && levelGroup < 4) || (currencyType == 1 && (levelGroup - 30 < 3))) {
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
                confirmFlag = false;
                cursorPos = 0;
                cursorSpeed = 5;
                altX = centerX;
                altY = centerY;
                selectedIdx = randomBetween(0, 5);
                // Positions are stored as x,y pairs at index i*2 of enemy row i. This requires
                // slot 19 to be at least slot 1 minus 1 for the level. Rows not flagged in slot 12
                // leave zeros.
                levelPositions = new int[(levelParams[(levelGroup * 41) + 19] * 2) + 2];
                for (int i = 0; i < levelParams[(levelGroup * 41) + 1]; i++) {
                    if (enemyData[(i * 14) + 12] == 1) {
                        levelPositions[i * 2] = enemyData[(i * 14) + 10];
                        levelPositions[(i * 2) + 1] = enemyData[(i * 14) + 11];
                    }
                }
                // If the map fits on screen at two thirds of its size, only enemy row 0's position
                // is kept. Example: a 300x400 map on a 240x320 screen gives 200 and 266, which
                // fit.
                if ((mapPixelWidth * 2) / 3 <= screenWidth && (mapHeight * 2) / 3 <= screenHeight) {
                    levelPositions = new int[4];
                    levelPositions[0] = enemyData[10];
                    levelPositions[1] = enemyData[11];
                }
                break;
            case 104:
                // confirmFlag chooses the starting point of the countdown animation: state 1 from
                // 0, or state 3 from 7.
                if (confirmFlag) {
                    animState = 1;
                    animCounter = 0;
                } else {
                    animState = 3;
                    animCounter = 7;
                }
                if (saveData[2] == 1) {
                    SoundManager.play(19);
                }
                break;
            case 106:
                menuLabels = null;
                actionTimer = 5;
                phaseTicks = 10;
                // Snapshots the ammo so tally stage 1 can count ammoCount down from it to 0.
                savedAmmo = ammoCount;
                if (currencyType == 1) {
                    gems = lives;
                }
                break;
            case 109: {
                // The text area height is screenHeight minus two quarters minus 14, and shorter
                // text is centred in it the same way as on screen 102.
                dialogLines = wrapText(currencyType == 0 ? getString(58) : getString(59), fonts[2], screenWidth - 30);
                contentHeight = dialogLines.length * (fonts[2].getHeight() + 0 + 1) - 1;
                scrollPos = contentHeight > screenHeight - 2 * (screenHeight / 4) - 7 - 7 ? 0 : -(screenHeight - 2 * (screenHeight / 4) - 7 - 7 - contentHeight) / 2;
                byte[] dat = {-1, -1};
                // Overwrites save slot 3 or 4, depending on currencyType, with the two bytes -1,
                // -1.
                writeRecord(currencyType == 0 ? 3 : 4, dat);
                break;
            }
            case 110:
                // Settles the finished level and prepares every value the tally in updateGameTick
                // interpolates. gameMode 2 is treated as a cleared level: it costs no life, earns
                // rewards and advances the saved group.
                if (gameMode != 2) {
                    fallbackStart = configParams[(selectedIndex2 * 44) + 2];
                } else {
                    fallbackStart = ammoCount;
                }
                attackCooldown = 0;
                bonusB = 0;
                bonusC = 0;
                tickLimit = 10;
                messageTimer = 0;
                if (currencyType == 0 && gameMode != 2) {
                    lives--;
                }
                // gold starts at the previously banked score, and penaltyRate is the score earned
                // this level before rewards. baseFrame then absorbs the rewards and becomes the
                // new baseScore.
                if (currencyType == 0) {
                    tallyPhase = 0;
                    gold = baseScore;
                    bonusRate = levelParams[(levelGroup * 41) + 0] - bonusPoints;
                    gems = lives;
                    pageCounter = levelThreshold;
                    penaltyRate = baseFrame - baseScore;
                    if (gameMode == 2) {
                        // rewardA is 20 points per percent of ammo left. Example: 150 of 200 ammo
                        // is 75%, which gives 1500. rewardB is 2 points per unit of the bonus
                        // still missing from the level's target.
                        rewardA = 20 * (ammoCount * 100 / configParams[(selectedIndex2 * 44) + 2]);
                        rewardB = 2 * (levelParams[(levelGroup * 41) + 0] - bonusPoints);
                    } else {
                        rewardA = 0;
                        rewardB = 0;
                    }
                    baseFrame += rewardA;
                    baseFrame += rewardB;
                    baseScore = baseFrame;
                    // every 100000 points earns an extra life
                    while (baseFrame >= levelThreshold + 100000 && lives >= 0) {
                        levelThreshold += 100000;
                        lives++;
                        cycleCount++;
                    }
                    // Record 2 holds three header bytes, the best score as a big-endian int in
                    // bytes 3 to 6, and a second big-endian int in bytes 7 to 10. It is updated
                    // after clearing group 29 or on game over.
                    if ((gameMode == 2 && levelGroup == 29) || (gameMode != 2 && lives < 0)) {
                        byte[] rec = readRecord(2);
                        if (baseFrame > ((rec[3] & 0xff) << 24 | (rec[4] & 0xff) << 16 | (rec[5] & 0xff) << 8 | rec[6] & 0xff)) {
                            exitFlag = true;
                            writeRecord(2, new byte[]{headerBytes[0], headerBytes[1], headerBytes[2], (byte) (baseFrame >> 24 & 0xff), (byte) (baseFrame >> 16 & 0xff),
                                    (byte) (baseFrame >> 8 & 0xff), (byte) (baseFrame >> 0 & 0xff), rec[7], rec[8], rec[9], rec[10]});
                        }
                        GameCanvas.checkUnlocks();
                    }
                } else {
                    // In currencyType 1, gold starts from the previous total. rewardB is 80 points
                    // per unit of dragAmount, and the new total adds bonusPoints and rewardB.
                    gold = bonusTotal;
                    tallyPhase = 0;
                    penaltyRate = bonusPoints;
                    rewardB = dragAmount * 80;
                    bonusRate = dragAmount;
                    rewardA = 0;
                    bonusTotal += bonusPoints;
                    bonusTotal += rewardB;
                    if (gameMode == 2 && levelGroup == 44) {
                        byte[] rec = readRecord(2);
                        // For this mode a lower total beats the stored one, and a stored 0 counts
                        // as no record, so the first finish is always written.
                        if (bonusTotal < ((rec[7] & 0xff) << 24 | (rec[8] & 0xff) << 16 | (rec[9] & 0xff) << 8 | rec[10] & 0xff)
                                || ((rec[7] & 0xff) << 24 | (rec[8] & 0xff) << 16 | (rec[9] & 0xff) << 8 | rec[10] & 0xff) == 0) {
                            lost = true;
                            writeRecord(2, new byte[]{headerBytes[0], headerBytes[1], headerBytes[2], rec[3], rec[4], rec[5], rec[6], (byte) (bonusTotal >> 24 & 0xff),
                                    (byte) (bonusTotal >> 16 & 0xff), (byte) (bonusTotal >> 8 & 0xff), (byte) (bonusTotal >> 0 & 0xff)});
                        }
                    }
                }
                // A cleared level shows the special-level text when slot 40 is 1, and otherwise
                // one of the texts covered by the switch.
                if (gameMode == 2) {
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
                    menuState = 1;
                } else {
                    // On game over the save slot for this currency is cleared and baseScore, which
                    // already equals the settled score, is compared with record 2.
                    if (lives < 0) {
                        byte[] dat = {-1, -1};
                        writeRecord(currencyType == 0 ? 3 : 4, dat);
                        byte[] rec = readRecord(2);
                        if (baseScore > ((rec[3] & 0xff) << 24 | (rec[4] & 0xff) << 16 | (rec[5] & 0xff) << 8 | rec[6] & 0xff)) {
                            exitFlag = true;
                            writeRecord(2, new byte[]{headerBytes[0], headerBytes[1], headerBytes[2], (byte) (baseScore >> 24 & 0xff), (byte) (baseScore >> 16 & 0xff),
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
                        menuState = 1;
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
                        menuState = 1;
                    } else {
                        switch (gameMode) {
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
                                menuState = 1;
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
                                menuState = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // In gameMode 0 the loss is shown as a burst of sprite, particle, marker and
                    // debris entries at the centre, with sound 16.
                    if (gameMode == 0) {
                        offsetMode = 0;
                        GameCanvas.pushSpriteEntry(centerX, centerY, 0, false);
                        GameCanvas.pushParticleEntry(centerX, centerY, randomBetween(15, 22), 1, 15, false);
                        GameCanvas.pushParticleEntry(centerX, centerY, randomBetween(15, 22), 1, 35, false);
                        GameCanvas.pushParticleEntry(centerX, centerY, randomBetween(15, 22), 2, 50, false);
                        GameCanvas.pushMarkerEntry(centerX, centerY, 0, 3, false);
                        GameCanvas.pushDebrisEntries(centerX, centerY, 2, 15, false);
                        GameCanvas.pushDebrisEntries(centerX, centerY, 1, 30, false);
                        GameCanvas.pushDebrisEntries(centerX, centerY, 1, 45, false);
                        if (saveData[2] == 1) {
                            SoundManager.play(16);
                        }
                    } else if (saveData[2] == 1) {
                        SoundManager.play(8);
                    }
                }
                // Cleared levels save the next group, except after groups 29 and 44. Otherwise the
                // current group is saved while lives remain, except for the first groups 0 and 30.
                if (gameMode == 2) {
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
}
