/*
 * Generates a random level into shared static fields, using one 41-int block of levelParams and
 * one 44-int block of configParams. generateLevel sizes a square grid of cells from the room count
 * and puts a start point in one random cell and a rectangular room in each other chosen cell. It
 * then paints floor tiles into layer 0 of tileMap and room tiles into layers 1 and up, packing
 * several bit fields into each int. Next it scatters two-cell obstacles, single items and
 * decorations onto free layer-1 cells, fills the entities table and queues pickup tiles through
 * GameCanvas. Each step relies on earlier writes: room fills mark layer-1 cells as taken, and
 * every random placement skips the rectangle in the minExclude/maxExclude fields, read after
 * GameCanvas.updateTileBounds runs.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * All level state lives in public static fields, so generateLevel's results are read directly by
 * other classes and are replaced wholesale on each call.
 */
public final class Destructor extends MIDlet implements CommandListener {
    /**
     * Screen size in pixels; a map smaller than the screen is centred by the camera offsets
     * computed from these.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Tile-coordinate rectangle, bounds inclusive, that every random placement loop avoids;
     * nothing in this class assigns it, so it must be current before the placement loops run.
     */
    public static int minExcludeX;
    public static int maxExcludeX;
    public static int minExcludeY;
    public static int maxExcludeY;
    public static int animFrame;
    /**
     * Selects a 41-int block of levelParams; every level setting is read at levelGroup * 41 +
     * field.
     */
    public static int levelGroup;
    /**
     * Half of a configParams size value in pixels, used as a margin so the start point keeps that
     * far from the edges of its room-sized area.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Start point in map pixels, chosen inside the one grid cell that gets no room.
     */
    public static int centerX;
    public static int centerY;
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
     * Pixel offset that centres the map when it is narrower or shorter than the screen, otherwise
     * 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Selects a 44-int block of configParams.
     */
    public static int selectedIndex2;
    /**
     * Starts at level field 23 and grows by field 6 of every room record.
     */
    public static int pickupCount;
    /**
     * Flat table of 41 ints per level group; only fields up to 39 are read here.
     */
    public static int[] levelParams;
    public static int[] configParams;
    /**
     * Room records of 14 ints: 0-1 top-left cell, 2-3 width and height, 4 one past the last layer
     * filled, 5 the value stored in bits 2-8, 6 a count added to pickupCount, 8 a flag set when 6
     * is zero, 9 a style 0-2, 10-11 a special cell, 12 a border flag.
     */
    public static int[] enemyData;
    /**
     * Records of 4 ints: 0 is 1 for an unused slot and 0 for a placed one, 1-2 the cell (or -1), 3
     * a type number.
     */
    public static int[] entities;

    // Builds the tile layers, rooms, obstacles and entities of the current level.
    private static final void generateLevel() {
        // Number of filled entity slots so far, and therefore the index of the next slot to fill.
        int enemyCount = 0;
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
        cameraX = mapPixelWidth < screenWidth ? (screenWidth - mapPixelWidth) / 2 : 0;
        cameraY = mapHeight < screenHeight ? (screenHeight - mapHeight) / 2 : 0;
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
        // count as enemyData.length / 14.
        enemyData = new int[(roomCount - 1) * 14];
        animFrame = 1;
        offsetX = configParams[selectedIndex2 * 44 + 6] / 2;
        offsetY = configParams[selectedIndex2 * 44 + 5] / 2;

        // The start cell is taken first and marked occupied, so no room can be placed in it.
        int startCell = randomBetween(0, cellCount - 1);
        // Pixel x is the cell's left edge plus offsetX plus a random slack of at most the
        // room-width area minus both margins; startCell 4 with gridSize 3, cellWidth 8 and gap 2
        // gives column 1 and a left edge of (8 + 2) * 32 = 320.
        centerX = (startCell % gridSize * cellWidth + levelParams[levelGroup * 41 + 13]) * 32 + offsetX
                + randomBetween(0, levelParams[levelGroup * 41 + 2] * 32 - 2 * offsetX);
        centerY = (startCell / gridSize * cellHeight + levelParams[levelGroup * 41 + 14]) * 32 + offsetY
                + randomBetween(0, levelParams[levelGroup * 41 + 3] * 32 - 2 * offsetY);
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
            enemyData[roomIndex * 14 + 2] = levelParams[levelGroup * 41 + 2] - randomBetween(0, levelParams[levelGroup * 41 + 5]);
            enemyData[roomIndex * 14 + 3] = levelParams[levelGroup * 41 + 3] - randomBetween(0, levelParams[levelGroup * 41 + 6]);
            // One past the last layer filled; field 4 of 3 with no reduction gives 4, filling
            // layers 1, 2 and 3. With 5 layers in tileMap this value must not exceed 5.
            enemyData[roomIndex * 14 + 4] = levelParams[levelGroup * 41 + 4] - randomBetween(0, levelParams[levelGroup * 41 + 7]) + 1;
            enemyData[roomIndex * 14 + 5] = levelParams[levelGroup * 41 + 8] - randomBetween(0, levelParams[levelGroup * 41 + 9]);

            // Field 22 is a percentage: with 30, rolls above 30 give the room a count of 0 and set
            // field 8, lower rolls give a count from fields 15 and 16.
            if (randomBetween(1, 100) > levelParams[levelGroup * 41 + 22]) {
                enemyData[roomIndex * 14 + 6] = 0;
                enemyData[roomIndex * 14 + 8] = 1;
            } else {
                enemyData[roomIndex * 14 + 6] = levelParams[levelGroup * 41 + 15] - randomBetween(0, levelParams[levelGroup * 41 + 16]);
            }

            // Cell column times pitch plus the gap, plus slack of at most maxWidth - width, keeps
            // the room inside its cell; column 2, pitch 8, gap 2 and width 6 of a maximum 6 puts
            // the left edge at 18 and the right end at 23.
            enemyData[roomIndex * 14 + 0] = cellIndex % gridSize * cellWidth + levelParams[levelGroup * 41 + 13]
                    + randomBetween(0, levelParams[levelGroup * 41 + 2] - enemyData[roomIndex * 14 + 2]);
            enemyData[roomIndex * 14 + 1] = cellIndex / gridSize * cellHeight + levelParams[levelGroup * 41 + 14]
                    + randomBetween(0, levelParams[levelGroup * 41 + 3] - enemyData[roomIndex * 14 + 3]);
            // Style picks which of the three tile sets the fill loop below uses for this room.
            enemyData[roomIndex * 14 + 9] = randomBetween(0, 2);
            // Special cell sits at an odd offset from the left edge on the bottom row: width 7
            // gives (7 - 3) / 2 = 2, and r of 0, 1 or 2 gives offsets 1, 3 or 5, never the right
            // edge; width 2 gives (2 - 3) / 2 = 0 in integer division, so offset 1.
            enemyData[roomIndex * 14 + 10] = enemyData[roomIndex * 14 + 0] + 1
                    + 2 * randomBetween(0, (enemyData[roomIndex * 14 + 2] - 3) / 2);
            enemyData[roomIndex * 14 + 11] = enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3] - 1;
            // Only the first field-19 rooms get the border flags written into layer 0 further
            // down.
            enemyData[roomIndex * 14 + 12] = roomIndex < levelParams[levelGroup * 41 + 19] ? 1 : 0;
            occupied[cellIndex] = true;
        }

        // The room counts must be summed here, after every room record exists.
        pickupCount = levelParams[levelGroup * 41 + 23];
        for (int i = 0; i < roomCount - 1; i++) {
            pickupCount += enemyData[i * 14 + 6];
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
        for (int roomIndex = 0; roomIndex < enemyData.length / 14; roomIndex++) {
            for (int layer = 1; layer < enemyData[roomIndex * 14 + 4]; layer++) {
                for (int y = enemyData[roomIndex * 14 + 1]; y < enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]; y++) {
                    for (int x = enemyData[roomIndex * 14 + 0]; x < enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]; x++) {
                        // Kind goes in bits 0-1, the room's field-5 value in bits 2-8 (~508 clears
                        // exactly those seven bits).
                        tileMap[layer][y][x] = tileMap[layer][y][x] & ~3 | 1;
                        tileMap[layer][y][x] = tileMap[layer][y][x] & ~508 | enemyData[roomIndex * 14 + 5] << 2;
                        // Clears bits 24-29 and stores the room index, so each cell can be traced
                        // back to its room record; the index is not masked, so it must fit in six
                        // bits.
                        tileMap[layer][y][x] = tileMap[layer][y][x] & 0xc0ffffff | roomIndex << 24;
                        // Position flags relative to the room rectangle and the layer range; when
                        // field 4 is 2 only layer 1 is filled, and it is both first and last.
                        int isBottomEdge = y == enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3] - 1 ? 1 : 0;
                        int isTopEdge = y == enemyData[roomIndex * 14 + 1] ? 1 : 0;
                        int isLeftEdge = x == enemyData[roomIndex * 14 + 0] ? 1 : 0;
                        int isRightEdge = x == enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2] - 1 ? 1 : 0;
                        int isFirstLayer = layer == 1 ? 1 : 0;
                        int isLastLayer = layer == enemyData[roomIndex * 14 + 4] - 1 ? 1 : 0;
                        int isLayerTwo = layer == 2 ? 1 : 0;
                        // Parity is taken from the room's own left and top edges, so the
                        // alternating tiles line up with the special cell's odd column.
                        int isOddX = (x - enemyData[roomIndex * 14 + 0]) % 2 == 1 ? 1 : 0;
                        int isOddY = (y - enemyData[roomIndex * 14 + 1]) % 2 == 1 ? 1 : 0;

                        // In styles 0 and 1 the first-layer branch is tested before the last-layer
                        // branch, so a single-layer room uses first-layer tiles; middle layers
                        // exist only when field 4 is 5, leaving layers 2 and 3 as middles.
                        switch (enemyData[roomIndex * 14 + 9]) {
                            case 0:
                                // The special cell is drawn only on layer 1; higher layers above
                                // it fall through to the normal edge rules.
                                if (x == enemyData[roomIndex * 14 + 10] && y == enemyData[roomIndex * 14 + 11] && layer == 1) {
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
                                        if (x == enemyData[roomIndex * 14 + 0]) {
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
                                if (x == enemyData[roomIndex * 14 + 10] && y == enemyData[roomIndex * 14 + 11] && layer == 1) {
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
                                if (x == enemyData[roomIndex * 14 + 10] && y == enemyData[roomIndex * 14 + 11] && layer == 1) {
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
            if (enemyData[roomIndex * 14 + 12] == 1) {
                // Corners get flags 1, 2, 4 and 8: top-left, bottom-left, top-right and
                // bottom-right. Each write ORs in its bit, so flags from adjacent rooms accumulate
                // in the same cell.
                tileMap[0][enemyData[roomIndex * 14 + 1] - 1][enemyData[roomIndex * 14 + 0] - 1] = tileMap[0][enemyData[roomIndex * 14 + 1] - 1][enemyData[roomIndex * 14 + 0] - 1] & ~1 | 1;
                tileMap[0][enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]][enemyData[roomIndex * 14 + 0] - 1] = tileMap[0][enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]][enemyData[roomIndex * 14 + 0] - 1] & ~2 | 2;
                tileMap[0][enemyData[roomIndex * 14 + 1] - 1][enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]] = tileMap[0][enemyData[roomIndex * 14 + 1] - 1][enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]] & ~4 | 4;
                tileMap[0][enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]][enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]] = tileMap[0][enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]][enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]] & ~8 | 8;

                // The row above the room gets flag 64 and the row below gets 128 across the room's
                // full width.
                for (int x = enemyData[roomIndex * 14 + 0]; x < enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]; x++) {
                    tileMap[0][enemyData[roomIndex * 14 + 1] - 1][x] = tileMap[0][enemyData[roomIndex * 14 + 1] - 1][x] & ~64 | 64;
                    tileMap[0][enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]][x] = tileMap[0][enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]][x] & ~128 | 128;
                }

                // The column left of the room gets flag 16 and the column right of it gets 32
                // across the room's full height.
                for (int y = enemyData[roomIndex * 14 + 1]; y < enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3]; y++) {
                    tileMap[0][y][enemyData[roomIndex * 14 + 0] - 1] = tileMap[0][y][enemyData[roomIndex * 14 + 0] - 1] & ~16 | 16;
                    tileMap[0][y][enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]] = tileMap[0][y][enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2]] & ~32 | 32;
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
                for (int k = 0; k < enemyData.length / 14; k++) {
                    if ((enemyData[k * 14 + 10] == candidateX && enemyData[k * 14 + 11] + 1 == candidateY) ||
                            (enemyData[k * 14 + 10] == candidateX + 1 && enemyData[k * 14 + 11] + 1 == candidateY)) {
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
                for (int k = 0; k < enemyData.length / 14; k++) {
                    if ((enemyData[k * 14 + 10] == candidateX && enemyData[k * 14 + 11] + 1 == candidateY) ||
                            (enemyData[k * 14 + 10] == candidateX && enemyData[k * 14 + 11] + 1 == candidateY + 1)) {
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

            for (int k = 0; k < enemyData.length / 14; k++) {
                if (enemyData[k * 14 + 10] == x && enemyData[k * 14 + 11] + 1 == y) {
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

            for (int k = 0; k < enemyData.length / 14; k++) {
                if (enemyData[k * 14 + 10] == x && enemyData[k * 14 + 11] + 1 == y) {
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
        entities = new int[(roomCount - 1 + levelParams[levelGroup * 41 + 25]) * 4];

        // Field 3 is left at zero here and is set only for slots that end up placed.
        for (int k = 0; k < entities.length / 4; k++) {
            entities[k * 4 + 0] = 1;
            entities[k * 4 + 1] = -1;
            entities[k * 4 + 2] = -1;
        }

        // Each room has a field-26 percent chance of one entity on a random cell inside its
        // rectangle.
        for (int roomIndex = 0; roomIndex < roomCount - 1; roomIndex++) {
            if (randomBetween(1, 100) <= levelParams[levelGroup * 41 + 26]) {
                entities[enemyCount * 4 + 0] = 0;
                entities[enemyCount * 4 + 1] = randomBetween(enemyData[roomIndex * 14 + 0], enemyData[roomIndex * 14 + 0] + enemyData[roomIndex * 14 + 2] - 1);
                entities[enemyCount * 4 + 2] = randomBetween(enemyData[roomIndex * 14 + 1], enemyData[roomIndex * 14 + 1] + enemyData[roomIndex * 14 + 3] - 1);
                enemyCount++;
            }
        }

        // Adds up to field 25 more entities on free cells outside rooms; since room cells have
        // kind 1 on layer 1, those candidates are rejected, and total slots used never exceed the
        // array.
        attempts = 0;
        int entityStart = enemyCount;
        while (attempts < 50 && enemyCount < entityStart + levelParams[levelGroup * 41 + 25]) {
            int x = randomBetween(0, mapCols - 1);
            int y = randomBetween(0, mapRows - 1);
            boolean occupied2 = false;

            // Scans every slot, including unused ones, whose -1 coordinates never match a map
            // cell.
            for (int k = 0; k < entities.length / 4; k++) {
                if (entities[k * 4 + 1] == x && entities[k * 4 + 2] == y) {
                    occupied2 = true;
                }
            }

            // Unlike the obstacle loops, this test ignores the special cells and only checks layer
            // 1, the exclusion rectangle and existing entities.
            if ((tileMap[1][y][x] >>> 0 & 3) == 0 &&
                    (x < minExcludeX || x > maxExcludeX || y < minExcludeY || y > maxExcludeY) &&
                    !occupied2) {
                entities[enemyCount * 4 + 0] = 0;
                entities[enemyCount * 4 + 1] = x;
                entities[enemyCount * 4 + 2] = y;
                enemyCount++;
                attempts = 0;
            } else {
                attempts++;
            }
        }

        // Gives each placed entity a type chosen by level field 39: 0 always gives 16, 1 to 5 draw
        // from growing pools that start with 16, 6 to 10 from growing pools without it, and any
        // other value leaves the type at 0.
        for (int k = 0; k < entities.length / 4; k++) {
            if (entities[k * 4 + 0] == 0) {
                // Each case draws uniformly over its pool, so case 3 gives types 16, 11, 13 and 12
                // each from one of four outcomes.
                switch (levelParams[levelGroup * 41 + 39]) {
                    case 0:
                        entities[k * 4 + 3] = 16;
                        break;
                    case 1:
                        switch (randomBetween(0, 1)) {
                            case 0:
                                entities[k * 4 + 3] = 16;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                        }
                        break;
                    case 2:
                        switch (randomBetween(0, 2)) {
                            case 0:
                                entities[k * 4 + 3] = 16;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 13;
                        }
                        break;
                    case 3:
                        switch (randomBetween(0, 3)) {
                            case 0:
                                entities[k * 4 + 3] = 16;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 3:
                                entities[k * 4 + 3] = 12;
                        }
                        break;
                    case 4:
                        switch (randomBetween(0, 4)) {
                            case 0:
                                entities[k * 4 + 3] = 16;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 3:
                                entities[k * 4 + 3] = 12;
                                break;
                            case 4:
                                entities[k * 4 + 3] = 14;
                        }
                        break;
                    case 5:
                        switch (randomBetween(0, 5)) {
                            case 0:
                                entities[k * 4 + 3] = 16;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 3:
                                entities[k * 4 + 3] = 12;
                                break;
                            case 4:
                                entities[k * 4 + 3] = 14;
                                break;
                            case 5:
                                entities[k * 4 + 3] = 15;
                        }
                        break;
                    case 6:
                        // Case 6 is the only single-type pool besides case 0.
                        entities[k * 4 + 3] = 11;
                        break;
                    case 7:
                        switch (randomBetween(0, 1)) {
                            case 0:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                        }
                        break;
                    case 8:
                        switch (randomBetween(0, 2)) {
                            case 0:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 12;
                        }
                        break;
                    case 9:
                        switch (randomBetween(0, 3)) {
                            case 0:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 12;
                                break;
                            case 3:
                                entities[k * 4 + 3] = 14;
                        }
                        break;
                    case 10:
                        switch (randomBetween(0, 4)) {
                            case 0:
                                entities[k * 4 + 3] = 13;
                                break;
                            case 1:
                                entities[k * 4 + 3] = 11;
                                break;
                            case 2:
                                entities[k * 4 + 3] = 12;
                                break;
                            case 3:
                                entities[k * 4 + 3] = 14;
                                break;
                            case 4:
                                entities[k * 4 + 3] = 15;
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
                GameCanvas.enqueueTile(x, y, 3);
                placed++;
                attempts = 0;
            } else {
                attempts++;
            }
        }
    }
}
