import javax.microedition.lcdui.Canvas;

/**
 * The shown methods are static and work on Destructor's shared arrays. Each array packs fixed-size
 * records flat, so record i starts at i times the stride.
 */
public final class GameCanvas extends Canvas implements Runnable {

    //Marks rooms the player is standing in as visited and turns nearby enemies towards the player
    public static final void revealVisibleArea() {
        // The scanned area is the view widened by two cells on each side and clamped to the map.
        // For example, view columns 0 to 7 on a 20-wide map scan columns 0 to 9.
        int minCol = Destructor.viewMinCol - 2 < 0 ? 0 : Destructor.viewMinCol - 2;
        int maxCol = Destructor.viewMaxCol + 2 > Destructor.mapWidth - 1 ? Destructor.mapWidth - 1 : Destructor.viewMaxCol + 2;
        int minRow = Destructor.viewMinRow - 2 < 0 ? 0 : Destructor.viewMinRow - 2;
        int maxRow = Destructor.viewMaxRow + 2 > Destructor.mapHeight - 1 ? Destructor.mapHeight - 1 : Destructor.viewMaxRow + 2;
        if (Destructor.gameState == 105 && Destructor.options[2] == 1) {
            SoundPlayer.play(9);
        }
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                // The room id sits in bits 24 to 29 of layer 1, and 63 means the cell belongs to
                // no room.
                int room = Destructor.mapLayers[1][row][col] >>> 24 & 0x3f;
                // The cell must lie inside the room's rectangle (fields 0 and 1 as left and top, 2
                // and 3 as width and height). Field 8 makes this fire once per room.
                if (room != 63 && Destructor.rooms[room * 14 + 8] == 0 && Destructor.rooms[room * 14 + 0] <= col
                        && Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2] - 1 >= col
                        && Destructor.rooms[room * 14 + 1] <= row
                        && Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3] - 1 >= row) {
                    Destructor.rooms[room * 14 + 8] = 1;
                    // Field 7 gets levelData field 20 minus a random amount up to levelData field
                    // 21.
                    Destructor.rooms[room * 14 + 7] = Destructor.levelData[Destructor.currentLevel * 41 + 20]
                            - Destructor.randomRange(0, Destructor.levelData[Destructor.currentLevel * 41 + 21]);
                }
            }
        }
        for (int npc = 0; npc < Destructor.npcs.length / 8; npc++) {
            // Only npc types 1 and 3 turn, and only when their pixel position divided by 32 falls
            // inside the scanned cells.
            if ((Destructor.npcs[npc * 8 + 0] == 1 || Destructor.npcs[npc * 8 + 0] == 3)
                    && Destructor.npcs[npc * 8 + 1] / 32 >= minCol && Destructor.npcs[npc * 8 + 1] / 32 <= maxCol
                    && Destructor.npcs[npc * 8 + 2] / 32 >= minRow && Destructor.npcs[npc * 8 + 2] / 32 <= maxRow) {
                int isLeft = 0;
                int isRight = 0;
                int isAbove = 0;
                int isBelow = 0;
                if (Destructor.npcs[npc * 8 + 1] < Destructor.playerX) {
                    isLeft = 1;
                }
                if (Destructor.npcs[npc * 8 + 1] > Destructor.playerX) {
                    isRight = 1;
                }
                if (Destructor.npcs[npc * 8 + 2] < Destructor.playerY) {
                    isAbove = 1;
                }
                if (Destructor.npcs[npc * 8 + 2] > Destructor.playerY) {
                    isBelow = 1;
                }
                //Face towards the player
                if (isLeft != 0 && isAbove != 0) {
                    Destructor.npcs[npc * 8 + 3] = 6;
                } else if (isLeft != 0 && isBelow != 0) {
                    Destructor.npcs[npc * 8 + 3] = 7;
                } else if (isLeft != 0) {
                    Destructor.npcs[npc * 8 + 3] = 3;
                } else if (isRight != 0 && isAbove != 0) {
                    Destructor.npcs[npc * 8 + 3] = 4;
                } else if (isRight != 0 && isBelow != 0) {
                    Destructor.npcs[npc * 8 + 3] = 5;
                } else if (isRight != 0) {
                    Destructor.npcs[npc * 8 + 3] = 1;
                } else if (isAbove != 0) {
                    Destructor.npcs[npc * 8 + 3] = 0;
                } else if (isBelow != 0) {
                    Destructor.npcs[npc * 8 + 3] = 2;
                }
                // Type 3 also gets field 6 reset to 30 to 60 each time it is in range.
                if (Destructor.npcs[npc * 8 + 0] == 3) {
                    Destructor.npcs[npc * 8 + 6] = Destructor.randomRange(30, 60);
                }
            }
        }
    }

    //Counts turns, checks for death, and marks rooms as cleared once nothing is left in them
    public static final void checkLevelProgress() {
        int targetCleared = 0;
        // The limit is checked before turnCount is incremented, so the level ends on the call
        // after the counter reaches levelData field 0, and only while busyState is 0. Field 40
        // picks the result: 2 when it is 1, otherwise 1.
        if (Destructor.busyState == 0 && Destructor.turnCount >= Destructor.levelData[Destructor.currentLevel * 41 + 0]) {
            if (Destructor.levelData[Destructor.currentLevel * 41 + 40] == 1) {
                Destructor.levelResult = 2;
                Destructor.setState(110, false);
            } else {
                Destructor.levelResult = 1;
                Destructor.setState(110, false);
            }
        } else {
            // While clockPaused, turnCount stays put, which also holds back the time limit.
            if (!Destructor.clockPaused) {
                Destructor.turnCount++;
            }
            if (Destructor.playerHealth <= 0) {
                Destructor.levelResult = 0;
                Destructor.setState(110, false);
            } else if (Destructor.levelData[Destructor.currentLevel * 41 + 40] == 0) {
                String message = "";
                int clearedCount = 0;
                // Rooms already flagged cleared (field 13) count only if they are also targets
                // (field 12). Targets cleared in this call are counted where they are cleared, so
                // one call can count several rooms, and the message of the last one stays.
                for (int room = 0; room < Destructor.rooms.length / 14; room++) {
                    if (Destructor.rooms[room * 14 + 13] == 1 && Destructor.rooms[room * 14 + 12] == 1) {
                        clearedCount++;
                    } else if (Destructor.rooms[room * 14 + 13] == 0) {
                        int isEmpty = 1;
                        int left = Destructor.rooms[room * 14 + 0];
                        int right = left + Destructor.rooms[room * 14 + 2] - 1;
                        int top = Destructor.rooms[room * 14 + 1];
                        int bottom = top + Destructor.rooms[room * 14 + 3] - 1;
                        int col = left;
                        // The labelled block is a scan with an early exit. "break scan" leaves the
                        // column loop with isEmpty at 0. Running out of columns falls through with
                        // isEmpty still 1. The break at the bottom always ends the while after one
                        // pass.
                        while (true) {
                            scan: {
                                if (col <= right) {
                                    for (int row = top; row <= bottom; row++) {
                                        // A cell keeps the room occupied if its layer-1 low two
                                        // bits equal 1 or its layer-0 bits 12 to 18 are 117 or
                                        // more.
                                        if ((Destructor.mapLayers[1][row][col] >>> 0 & 3) == 1
                                                || (Destructor.mapLayers[0][row][col] >>> 12 & 0x7f) >= 117) {
                                            isEmpty = 0;
                                            break scan;
                                        }
                                    }
                                    col++;
                                    continue;
                                }
                            }
                            if (isEmpty != 0) {
                                Destructor.rooms[room * 14 + 13] = 1;
                                if (Destructor.rooms[room * 14 + 12] == 1) {
                                    //Clear the border flags around the room
                                    Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] - 1][Destructor.rooms[room * 14 + 0] - 1] = ~1
                                            & Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] - 1][Destructor.rooms[room * 14 + 0]
                                            - 1] | 0;
                                    Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room
                                            * 14 + 0] - 1] = ~2 & Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1]
                                            + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room * 14 + 0] - 1] | 0;
                                    Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] - 1][Destructor.rooms[room * 14 + 0]
                                            + Destructor.rooms[room * 14 + 2]] = ~4 & Destructor.mapLayers[0][Destructor.rooms[room * 14
                                            + 1] - 1][Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2]] | 0;
                                    Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room
                                            * 14 + 0] + Destructor.rooms[room * 14 + 2]] = ~8
                                            & Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room
                                            * 14 + 0] + Destructor.rooms[room * 14 + 2]] | 0;
                                    for (int x = Destructor.rooms[room * 14 + 0]; x
                                            < Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2]; x++) {
                                        Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] - 1][x] = ~0x40
                                                & Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] - 1][x] | 0;
                                        Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][x] = ~0x80
                                                & Destructor.mapLayers[0][Destructor.rooms[room * 14 + 1]
                                                + Destructor.rooms[room * 14 + 3]][x] | 0;
                                    }
                                    for (int y = Destructor.rooms[room * 14 + 1]; y
                                            < Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]; y++) {
                                        Destructor.mapLayers[0][y][Destructor.rooms[room * 14 + 0] - 1] = ~0x10
                                                & Destructor.mapLayers[0][y][Destructor.rooms[room * 14 + 0] - 1] | 0;
                                        Destructor.mapLayers[0][y][Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2]] = ~0x20
                                                & Destructor.mapLayers[0][y][Destructor.rooms[room * 14 + 0]
                                                + Destructor.rooms[room * 14 + 2]] | 0;
                                    }
                                    switch (Destructor.randomRange(0, 5)) {
                                        case 0:
                                            message = Destructor.getText(148);
                                            break;
                                        case 1:
                                            message = Destructor.getText(149);
                                            break;
                                        case 2:
                                            message = Destructor.getText(150);
                                            break;
                                        case 3:
                                            message = Destructor.getText(151);
                                            break;
                                        case 4:
                                            message = Destructor.getText(152);
                                            break;
                                        case 5:
                                            message = Destructor.getText(153);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Destructor.options[3] == 1) {
                                        Destructor.messageTimer = 20;
                                        // Text wraps to 60% of the screen width minus 5; a
                                        // 240-pixel screen gives 139.
                                        Destructor.messageLines = Destructor.wrapText(message, Destructor.fonts[2],
                                                Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
                                        Destructor.messageVisible = 1;
                                    }
                                    clearedCount++;
                                    targetCleared = 1;
                                    // This break leaves the while loop, so a target room gets only
                                    // the cleared message and skips the message below, which only
                                    // non-target rooms reach.
                                    break;
                                }
                                switch (Destructor.randomRange(0, 5)) {
                                    case 0:
                                        message = Destructor.getText(154);
                                        break;
                                    case 1:
                                        message = Destructor.getText(155);
                                        break;
                                    case 2:
                                        message = Destructor.getText(156);
                                        break;
                                    case 3:
                                        message = Destructor.getText(157);
                                        break;
                                    case 4:
                                        message = Destructor.getText(158);
                                        break;
                                    case 5:
                                        message = Destructor.getText(159);
                                        break;
                                    default:
                                        break;
                                }
                                if (Destructor.options[3] == 1) {
                                    Destructor.messageTimer = 20;
                                    Destructor.messageLines = Destructor.wrapText(message, Destructor.fonts[2],
                                            Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
                                    Destructor.messageVisible = 1;
                                }
                            }
                            break;
                        }
                    }
                }
                // Reaching levelData field 19 cleared targets wins the level. The clear sound
                // plays only when this call cleared a target without winning.
                if (clearedCount >= Destructor.levelData[Destructor.currentLevel * 41 + 19]) {
                    Destructor.levelResult = 2;
                    Destructor.setState(110, false);
                } else if (targetCleared != 0 && Destructor.gameState == 105 && Destructor.options[2] == 1) {
                    SoundPlayer.play(5);
                }
            }
        }
    }

    private static final void damagePlayer(int amount) {
        // Damage is ignored while invulnerable, outside state 105, or while an overlay is shown.
        if (!Destructor.invulnerable && Destructor.gameState == 105 && Destructor.overlayState == 0) {
            // Health is clamped at 0. One blood drop is spawned per point of damage, in pixel
            // coordinates.
            Destructor.playerHealth = Destructor.playerHealth - amount > 0 ? Destructor.playerHealth - amount : 0;
            spawnBlood(Destructor.playerX, Destructor.playerY, amount, 0, false);
            Destructor.damageFlash = 8;
            //Limit the hurt sound to one every 250 ms
            if (Destructor.options[2] == 1 && Destructor.lastHurtSoundTime < System.currentTimeMillis() - 250L) {
                SoundPlayer.play(15);
                // The timestamp is only updated when the sound actually plays.
                Destructor.lastHurtSoundTime = System.currentTimeMillis();
            }
        }
    }

    private static final void scoreDestruction(int col, int row) {
        // Only levels whose field 40 is 0 score destruction.
        if (Destructor.gameState == 105 && Destructor.levelData[Destructor.currentLevel * 41 + 40] == 0) {
            int room = Destructor.mapLayers[1][row][col] >>> 24 & 0x3f;
            if (room != 63) {
                // In a target room, a cell scores 25 while field 6 is above 0 and 100 otherwise.
                // In any other room it costs 500 or 250.
                if (Destructor.rooms[room * 14 + 12] == 1) {
                    if (Destructor.rooms[room * 14 + 6] > 0) {
                        Destructor.score += 25;
                        showScoreEffect(col, row, 0, 0);
                    } else {
                        Destructor.score += 100;
                        showScoreEffect(col, row, 1, 0);
                    }
                } else if (Destructor.rooms[room * 14 + 6] > 0) {
                    Destructor.score -= 500;
                    showScoreEffect(col, row, 4, 0);
                } else {
                    Destructor.score -= 250;
                    showScoreEffect(col, row, 3, 0);
                }
            }
            // Cells with no room leave the score unchanged, and the total never goes below 0.
            Destructor.score = Destructor.score < 0 ? 0 : Destructor.score;
        }
    }

    //Pushes new sparks into the ring buffer; inTiles means x and y are cell coordinates
    public static final void spawnSparks(int x, int y, int type, int count, int extra, boolean inTiles) {
        for (int n = 0; n < count; n++) {
            // Every record moves down one slot, dropping slot 0, and the new spark goes in the
            // last slot. Spawning more than the buffer holds pushes out sparks from this same
            // call.
            for (int slot = 0; slot < Destructor.sparks.length / 5 - 1; slot++) {
                Destructor.sparks[slot * 5 + 0] = Destructor.sparks[(slot + 1) * 5 + 0];
                Destructor.sparks[slot * 5 + 1] = Destructor.sparks[(slot + 1) * 5 + 1];
                Destructor.sparks[slot * 5 + 2] = Destructor.sparks[(slot + 1) * 5 + 2];
                Destructor.sparks[slot * 5 + 3] = Destructor.sparks[(slot + 1) * 5 + 3];
                Destructor.sparks[slot * 5 + 4] = Destructor.sparks[(slot + 1) * 5 + 4];
            }
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 0] = 1;
            // With inTiles a cell maps to the centre of its 32-pixel square, so column 3 gives
            // 112, plus or minus up to 4. The spark starts 1 to 9 pixels above the point.
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 1] = x * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    + Destructor.randomRange(-4, 4);
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 2] = y * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    - Destructor.randomRange(1, 9);
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 3] = type;
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 4] = extra;
        }
    }

    public static final void addMarker(int x, int y, int value, boolean inTiles) {
        // Same shift as the other buffers: the oldest marker in slot 0 is lost and the newest
        // always sits in the last slot.
        for (int slot = 0; slot < Destructor.markers.length / 5 - 1; slot++) {
            Destructor.markers[slot * 5 + 0] = Destructor.markers[(slot + 1) * 5 + 0];
            Destructor.markers[slot * 5 + 1] = Destructor.markers[(slot + 1) * 5 + 1];
            Destructor.markers[slot * 5 + 2] = Destructor.markers[(slot + 1) * 5 + 2];
            Destructor.markers[slot * 5 + 3] = Destructor.markers[(slot + 1) * 5 + 3];
            Destructor.markers[slot * 5 + 4] = Destructor.markers[(slot + 1) * 5 + 4];
        }
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 0] = 1;
        // Cell positions land near the bottom of the cell: (2, 3) gives 76, 135. Pixel positions
        // only get y + 16.
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 1] = inTiles ? x * 32 + 12 : x;
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 2] = inTiles ? (y + 1) * 32 + 7 : y + 16;
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 3] = 13;
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 4] = value;
    }

    public static final void addShockwave(int x, int y, int value, int size, boolean inTiles) {
        // Records here are 6 ints wide, unlike the 5-int buffers.
        for (int slot = 0; slot < Destructor.shockwaves.length / 6 - 1; slot++) {
            Destructor.shockwaves[slot * 6 + 0] = Destructor.shockwaves[(slot + 1) * 6 + 0];
            Destructor.shockwaves[slot * 6 + 1] = Destructor.shockwaves[(slot + 1) * 6 + 1];
            Destructor.shockwaves[slot * 6 + 2] = Destructor.shockwaves[(slot + 1) * 6 + 2];
            Destructor.shockwaves[slot * 6 + 3] = Destructor.shockwaves[(slot + 1) * 6 + 3];
            Destructor.shockwaves[slot * 6 + 4] = Destructor.shockwaves[(slot + 1) * 6 + 4];
            Destructor.shockwaves[slot * 6 + 5] = Destructor.shockwaves[(slot + 1) * 6 + 5];
        }
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 0] = 1;
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 1] = inTiles ? x * 32 + 16 : x;
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 2] = inTiles ? y * 32 + 16 : y;
        // Field 3 holds four times the size, and field 4 starts at 16.
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 3] = size * 4;
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 4] = 16;
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 5] = value;
    }

    public static final void spawnBlood(int x, int y, int count, int extra, boolean inTiles) {
        for (int n = 0; n < count; n++) {
            for (int slot = 0; slot < Destructor.bloodDrops.length / 5 - 1; slot++) {
                Destructor.bloodDrops[slot * 5 + 0] = Destructor.bloodDrops[(slot + 1) * 5 + 0];
                Destructor.bloodDrops[slot * 5 + 1] = Destructor.bloodDrops[(slot + 1) * 5 + 1];
                Destructor.bloodDrops[slot * 5 + 2] = Destructor.bloodDrops[(slot + 1) * 5 + 2];
                Destructor.bloodDrops[slot * 5 + 3] = Destructor.bloodDrops[(slot + 1) * 5 + 3];
                Destructor.bloodDrops[slot * 5 + 4] = Destructor.bloodDrops[(slot + 1) * 5 + 4];
            }
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 0] = 1;
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 1] = x * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    + Destructor.randomRange(-16, 16);
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 2] = y * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    + Destructor.randomRange(-8, 8);
            // Every drop gets the fixed value 44 in field 3, and the position jitters 16 pixels
            // sideways and 8 vertically.
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 3] = 44;
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 4] = extra;
        }
    }

    //Throws debris pieces; direction 9 picks one from the player's facing
    public static final void spawnDebris(int x, int y, int count, int direction, int material) {
        for (int n = 0; n < count; n++) {
            // Once resolved, direction is no longer 9, so every piece in this call shares the
            // first choice. Facing 0 or 2 picks 1 or 3 at random, facing 3 gives 1, and any other
            // facing gives 3.
            if (direction == 9) {
                if (Destructor.playerFacing != 0 && Destructor.playerFacing != 2) {
                    direction = Destructor.playerFacing == 3 ? 1 : 3;
                } else {
                    direction = Destructor.randomRange(0, 1) == 0 ? 3 : 1;
                }
            }
            for (int slot = 0; slot < Destructor.debris.length / 7 - 1; slot++) {
                Destructor.debris[slot * 7 + 0] = Destructor.debris[(slot + 1) * 7 + 0];
                Destructor.debris[slot * 7 + 1] = Destructor.debris[(slot + 1) * 7 + 1];
                Destructor.debris[slot * 7 + 2] = Destructor.debris[(slot + 1) * 7 + 2];
                Destructor.debris[slot * 7 + 3] = Destructor.debris[(slot + 1) * 7 + 3];
                Destructor.debris[slot * 7 + 4] = Destructor.debris[(slot + 1) * 7 + 4];
                Destructor.debris[slot * 7 + 5] = Destructor.debris[(slot + 1) * 7 + 5];
                Destructor.debris[slot * 7 + 6] = Destructor.debris[(slot + 1) * 7 + 6];
            }
            // Materials 0 to 2 pick the first value of their range half the time, so it appears
            // more often than the rest.
            switch (material) {
                case 0:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomRange(0, 1) == 0 ? 0
                            : Destructor.randomRange(0, 5);
                    break;
                case 1:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomRange(0, 1) == 0 ? 12
                            : Destructor.randomRange(12, 17);
                    break;
                case 2:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomRange(0, 1) == 0 ? 6
                            : Destructor.randomRange(6, 11);
                    break;
                case 3:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomRange(18, 23);
                    break;
                default:
                    break;
            }
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 0] = 1;
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 3] = direction;
            // Speed is 40 to 60. The angle is 225 to 260 for direction 1 and 280 to 315 for any
            // other direction.
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 5] = Destructor.randomRange(40, 60);
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 6] = direction == 1 ? Destructor.randomRange(225, 260)
                    : Destructor.randomRange(280, 315);
            // Field 6 must be written before this line because the start position reads it. For
            // direction 2, x and y are pixel coordinates used as given. Otherwise they are cells,
            // and the start is the cell centre moved back along the angle by speed / 1000, plus up
            // to 16 pixels of jitter. sin(90 + angle) supplies the horizontal part and sin(angle)
            // the vertical part.
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 1] = direction == 2 ? x
                    : x * 32 + 16 - Destructor.sin(90 + Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 6])
                    * Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 5] / 1000 + Destructor.randomRange(-16, 16);
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 2] = direction == 2 ? y
                    : y * 32 + 16 - Destructor.sin(Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 6])
                    * Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 5] / 1000 + Destructor.randomRange(-16, 16);
        }
    }
}
