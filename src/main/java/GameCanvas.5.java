import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    // Spawner entries take 14 ints each, critter entries 8 ints each.
    public static final void updateWildlife() {
        // One tick updates all tile spawners (14 ints each), then all critters (8 ints each),
        // directly in the Destructor arrays.
        int i;
        int tileX;
        int tileY;
        int attempts;
        int blocked;
        int nextCol;
        int nextRow;
        int nextX;
        int nextY;

        // Field 6 is the remaining spawn count and field 7 the frame timer, as the countdowns
        // below use them.
        for (i = 0; i < Destructor.tileSpawners.length / 14; i++) {
            // A spawner runs only while field 8 is 1, field 6 still has count left, bit 19 of its
            // layer 1 cell is clear and bits 20 to 23 of its layer 2 cell are clear. Field 11 is
            // the row and field 10 the column of that cell.
            if (Destructor.tileSpawners[i * 14 + 8] == 1 &&
                    Destructor.tileSpawners[i * 14 + 6] > 0 &&
                    (Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] >>> 19 & 0x1) == 0 &&
                    (Destructor.mapLayers[2][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] >>> 20 & 0xf) == 0) {
                // The tile id sits in bits 12 to 18 of the layer 1 cell. For ids not listed here,
                // the spawner's timer does not run at all.
                switch (Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] >>> 12 & 0x7f) {
                    case 24:
                    case 80:
                        if (Destructor.tileSpawners[i * 14 + 7] > 0) {
                            Destructor.tileSpawners[i * 14 + 7]--;
                        } else {
                            Destructor.tileSpawners[i * 14 + 6]--;
                            // The next delay is levelData[41 * level + 20] minus random(0,
                            // levelData[41 * level + 21]); for example, a base of 60 and a roll of
                            // 15 give 45 frames. If the roll exceeds the base, the delay is zero
                            // or negative, and the next tick fires on the following frame because
                            // only positive values are counted down.
                            Destructor.tileSpawners[i * 14 + 7] = Destructor.levelData[41 * Destructor.level + 20] - Destructor.random(0, Destructor.levelData[41 * Destructor.level + 21]);
                            // The cell is redrawn on layer 1 after each tick. Ids 24, 80 and 101
                            // keep their id; only the count and timer change.
                            GameCanvas.redrawTile(Destructor.tileSpawners[i * 14 + 10], Destructor.tileSpawners[i * 14 + 11], 1);
                        }
                        break;
                    case 101:
                        if (Destructor.tileSpawners[i * 14 + 7] > 0) {
                            Destructor.tileSpawners[i * 14 + 7]--;
                        } else {
                            Destructor.tileSpawners[i * 14 + 6]--;
                            Destructor.tileSpawners[i * 14 + 7] = Destructor.levelData[41 * Destructor.level + 20] - Destructor.random(0, Destructor.levelData[41 * Destructor.level + 21]);
                            GameCanvas.redrawTile(Destructor.tileSpawners[i * 14 + 10], Destructor.tileSpawners[i * 14 + 11], 1);
                        }
                        break;
                    // Tiles 111, 112 and 113 turn back into tiles 24, 80 and 101
                    case 111:
                        if (Destructor.tileSpawners[i * 14 + 7] > 0) {
                            Destructor.tileSpawners[i * 14 + 7]--;
                        } else {
                            Destructor.tileSpawners[i * 14 + 6]--;
                            Destructor.tileSpawners[i * 14 + 7] = Destructor.levelData[41 * Destructor.level + 20] - Destructor.random(0, Destructor.levelData[41 * Destructor.level + 21]);
                            // Masking with ~0x7f000 clears only bits 12 to 18 before the new id is
                            // OR-ed in, so the other bits of the cell survive; an id of 111
                            // becomes 24.
                            Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] = ~0x7f000 & Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] | 24 << 12;
                            GameCanvas.redrawTile(Destructor.tileSpawners[i * 14 + 10], Destructor.tileSpawners[i * 14 + 11], 1);
                        }
                        break;
                    case 112:
                        if (Destructor.tileSpawners[i * 14 + 7] > 0) {
                            Destructor.tileSpawners[i * 14 + 7]--;
                        } else {
                            Destructor.tileSpawners[i * 14 + 6]--;
                            Destructor.tileSpawners[i * 14 + 7] = Destructor.levelData[41 * Destructor.level + 20] - Destructor.random(0, Destructor.levelData[41 * Destructor.level + 21]);
                            Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] = ~0x7f000 & Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] | 80 << 12;
                            GameCanvas.redrawTile(Destructor.tileSpawners[i * 14 + 10], Destructor.tileSpawners[i * 14 + 11], 1);
                        }
                        break;
                    case 113:
                        if (Destructor.tileSpawners[i * 14 + 7] > 0) {
                            Destructor.tileSpawners[i * 14 + 7]--;
                        } else {
                            Destructor.tileSpawners[i * 14 + 6]--;
                            Destructor.tileSpawners[i * 14 + 7] = Destructor.levelData[41 * Destructor.level + 20] - Destructor.random(0, Destructor.levelData[41 * Destructor.level + 21]);
                            Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] = ~0x7f000 & Destructor.mapLayers[1][Destructor.tileSpawners[i * 14 + 11]][Destructor.tileSpawners[i * 14 + 10]] | 101 << 12;
                            GameCanvas.redrawTile(Destructor.tileSpawners[i * 14 + 10], Destructor.tileSpawners[i * 14 + 11], 1);
                        }
                        break;
                }
            }
        }

        // The loop bound is the array's slot count, not the live count. Removals shift entries
        // down and leave free slots at the end, which the type check below skips.
        for (i = 0; i < Destructor.critters.length / 8; i++) {
            // A type of 0 marks a free slot. Fields 1 and 2 are pixel x and y, and field 3 is the
            // direction or state.
            if (Destructor.critters[i * 8 + 0] != 0) {
                // Pixels to tiles at 32 pixels per tile; for example, x = 70 gives column 2.
                // Integer division rounds toward zero, so -31 through 31 all give 0. The clamps
                // below keep positions further off the map inside the array bounds.
                tileX = Destructor.critters[i * 8 + 1] / 32;
                tileY = Destructor.critters[i * 8 + 2] / 32;
                if (tileX < 0) tileX = 0;
                if (tileY < 0) tileY = 0;
                if (tileX > Destructor.mapColumns - 1) tileX = Destructor.mapColumns - 1;
                if (tileY > Destructor.mapRows - 1) tileY = Destructor.mapRows - 1;
                switch (Destructor.critters[i * 8 + 0]) {
                    case 1:
                    case 3:
                        // Only type 1 is dropped for leaving the map, and only once its whole box
                        // is outside. The box is half of the values at offsets 4 and 5 of
                        // frameRects for spriteIds[180], with 6 ints per frameRects entry.
                        if (Destructor.critters[i * 8 + 0] == 1 &&
                            (Destructor.critters[i * 8 + 1] + Destructor.frameRects[Destructor.spriteIds[180] * 6 + 4] / 2 < 0 ||
                            Destructor.critters[i * 8 + 1] - Destructor.frameRects[Destructor.spriteIds[180] * 6 + 4] / 2 >= Destructor.mapPixelWidth ||
                            Destructor.critters[i * 8 + 2] + Destructor.frameRects[Destructor.spriteIds[180] * 6 + 5] / 2 < 0 ||
                            Destructor.critters[i * 8 + 2] - Destructor.frameRects[Destructor.spriteIds[180] * 6 + 5] / 2 >= Destructor.mapPixelHeight)) {
                            // Off the map: remove the entry and shift the rest down
                            for (int j = i; j < Destructor.critters.length / 8 - 1; j++) {
                                // Each later entry moves down one slot in order, so the remaining
                                // entries keep their order.
                                Destructor.critters[j * 8 + 0] = Destructor.critters[(j + 1) * 8 + 0];
                                Destructor.critters[j * 8 + 1] = Destructor.critters[(j + 1) * 8 + 1];
                                Destructor.critters[j * 8 + 2] = Destructor.critters[(j + 1) * 8 + 2];
                                Destructor.critters[j * 8 + 3] = Destructor.critters[(j + 1) * 8 + 3];
                                Destructor.critters[j * 8 + 4] = Destructor.critters[(j + 1) * 8 + 4];
                                Destructor.critters[j * 8 + 5] = Destructor.critters[(j + 1) * 8 + 5];
                                Destructor.critters[j * 8 + 6] = Destructor.critters[(j + 1) * 8 + 6];
                                Destructor.critters[j * 8 + 7] = Destructor.critters[(j + 1) * 8 + 7];
                            }

                            Destructor.critters[(Destructor.critters.length / 8 - 1) * 8 + 0] = 0;
                            // Stepping i back gives the entry that was just shifted into slot i
                            // its update in this same pass. Without it, that critter would skip a
                            // frame. Only field 0 of the last slot is cleared, so its other fields
                            // keep stale values, and a zero type alone marks a slot as free.
                            i--;
                        } else {
                            if (Destructor.critters[i * 8 + 1] >= Destructor.playerX - Destructor.playerHalfWidth && Destructor.critters[i * 8 + 1] <= Destructor.playerX + Destructor.playerHalfWidth &&
                                    Destructor.critters[i * 8 + 2] >= Destructor.playerY - Destructor.playerHalfHeight && Destructor.critters[i * 8 + 2] <= Destructor.playerY + Destructor.playerHalfHeight) {
                                GameCanvas.touchCritter(i, tileX, tileY);
                                // This break leaves only the type switch. A touched critter
                                // neither moves nor has field 5 or field 4 changed this frame, and
                                // the for loop goes on with the next entry.
                                break;
                            }

                            // For types 1 and 3, field 5 flips between 0 and 1 every frame they
                            // are not touching the player.
                            Destructor.critters[i * 8 + 5] = Destructor.critters[i * 8 + 5] == 0 ? 1 : 0;
                            // A type 3 critter with no steps left starts a walk of random(3, 8)
                            // steps in a random direction only when random(0, levelData[41 * level
                            // + 24]) comes up zero. A larger level value therefore means longer
                            // pauses.
                            if (Destructor.critters[i * 8 + 0] == 3 && Destructor.critters[i * 8 + 6] == 0 && Destructor.random(0, Destructor.levelData[41 * Destructor.level + 24]) == 0) {
                                Destructor.critters[i * 8 + 6] = Destructor.random(3, 8);
                                Destructor.critters[i * 8 + 3] = Destructor.random(0, 7);
                            }

                            // Type 1 always moves; type 3 moves only while field 6 has steps left.
                            if (Destructor.critters[i * 8 + 0] == 1 || Destructor.critters[i * 8 + 6] > 0) {
                                // Pick a new direction while the next step is blocked or runs into the player
                                attempts = 0;
                                do {
                                    blocked = 0;
                                    switch (Destructor.critters[i * 8 + 3]) {
                                        case 0:
                                            nextRow = tileY - 1 < 0 ? 0 : tileY - 1;
                                            nextX = Destructor.critters[i * 8 + 1];
                                            nextY = Destructor.critters[i * 8 + 2] - 4;
                                            // The test checks the whole neighbouring tile in the
                                            // step direction, not the tile the new point lands in.
                                            // A critter never steps toward a solid neighbour, even
                                            // while still inside its own tile. At the map edge the
                                            // clamped index points back at its own row or column.
                                            // A step into the player box also counts as blocked.
                                            if ((Destructor.mapLayers[1][nextRow][tileX] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 4;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 6;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 1:
                                            nextCol = tileX + 1 < Destructor.mapColumns ? tileX + 1 : Destructor.mapColumns - 1;
                                            nextX = Destructor.critters[i * 8 + 1] + 4;
                                            nextY = Destructor.critters[i * 8 + 2];
                                            if ((Destructor.mapLayers[1][tileY][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 5;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 4;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 2:
                                            nextRow = tileY + 1 < Destructor.mapRows ? tileY + 1 : Destructor.mapRows - 1;
                                            nextX = Destructor.critters[i * 8 + 1];
                                            nextY = Destructor.critters[i * 8 + 2] + 4;
                                            if ((Destructor.mapLayers[1][nextRow][tileX] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 5;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 7;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 3:
                                            nextCol = tileX - 1 < 0 ? 0 : tileX - 1;
                                            nextX = Destructor.critters[i * 8 + 1] - 4;
                                            nextY = Destructor.critters[i * 8 + 2];
                                            if ((Destructor.mapLayers[1][tileY][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 7;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 6;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 4:
                                            nextCol = tileX + 1 < Destructor.mapColumns ? tileX + 1 : Destructor.mapColumns - 1;
                                            nextRow = tileY - 1 < 0 ? 0 : tileY - 1;
                                            nextX = Destructor.critters[i * 8 + 1] + 4;
                                            nextY = Destructor.critters[i * 8 + 2] - 4;
                                            if ((Destructor.mapLayers[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 0;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 1;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 5:
                                            nextCol = tileX + 1 < Destructor.mapColumns ? tileX + 1 : Destructor.mapColumns - 1;
                                            nextRow = tileY + 1 < Destructor.mapRows ? tileY + 1 : Destructor.mapRows - 1;
                                            nextX = Destructor.critters[i * 8 + 1] + 4;
                                            nextY = Destructor.critters[i * 8 + 2] + 4;
                                            if ((Destructor.mapLayers[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 1;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 2;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 6:
                                            nextCol = tileX - 1 < 0 ? 0 : tileX - 1;
                                            nextRow = tileY - 1 < 0 ? 0 : tileY - 1;
                                            nextX = Destructor.critters[i * 8 + 1] - 4;
                                            nextY = Destructor.critters[i * 8 + 2] - 4;
                                            if ((Destructor.mapLayers[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 0;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 3;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 7:
                                            nextCol = tileX - 1 < 0 ? 0 : tileX - 1;
                                            nextRow = tileY + 1 < Destructor.mapRows ? tileY + 1 : Destructor.mapRows - 1;
                                            nextX = Destructor.critters[i * 8 + 1] - 4;
                                            nextY = Destructor.critters[i * 8 + 2] + 4;
                                            if ((Destructor.mapLayers[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.playerX - Destructor.playerHalfWidth && nextX <= Destructor.playerX + Destructor.playerHalfWidth && nextY >= Destructor.playerY - Destructor.playerHalfHeight && nextY <= Destructor.playerY + Destructor.playerHalfHeight) {
                                                if (Destructor.random(0, 1) == 0) {
                                                    Destructor.critters[i * 8 + 3] = 3;
                                                } else {
                                                    Destructor.critters[i * 8 + 3] = 2;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                    }

                                    attempts++;
                                } while (blocked != 0 && attempts < 8);

                                // After 8 failed turns the critter does not move this frame and
                                // tries a random direction 0 to 7 next frame. A type 3 critter
                                // spends no step from field 6 on such a frame.
                                if (blocked != 0) {
                                    Destructor.critters[i * 8 + 3] = Destructor.random(0, 7);
                                } else {
                                    if (Destructor.critters[i * 8 + 3] == 0 || Destructor.critters[i * 8 + 3] == 6 || Destructor.critters[i * 8 + 3] == 4) {
                                        Destructor.critters[i * 8 + 2] -= 4;
                                    } else if (Destructor.critters[i * 8 + 3] == 2 || Destructor.critters[i * 8 + 3] == 7 || Destructor.critters[i * 8 + 3] == 5) {
                                        Destructor.critters[i * 8 + 2] += 4;
                                    }

                                    if (Destructor.critters[i * 8 + 3] == 3 || Destructor.critters[i * 8 + 3] == 6 || Destructor.critters[i * 8 + 3] == 7) {
                                        Destructor.critters[i * 8 + 1] -= 4;
                                    } else if (Destructor.critters[i * 8 + 3] == 1 || Destructor.critters[i * 8 + 3] == 4 || Destructor.critters[i * 8 + 3] == 5) {
                                        Destructor.critters[i * 8 + 1] += 4;
                                    }

                                    // Only a step actually taken uses up one of type 3's steps.
                                    if (Destructor.critters[i * 8 + 0] == 3) {
                                        Destructor.critters[i * 8 + 6]--;
                                    }
                                }

                                switch (Destructor.critters[i * 8 + 3]) {
                                    case 1:
                                    case 4:
                                    case 5:
                                        // A type 3 critter gets the idle value (0 here, 3 below)
                                        // on the step that brings field 6 to zero. It keeps that
                                        // value while idle, because the movement block above is
                                        // skipped until a new walk starts.
                                        if (Destructor.critters[i * 8 + 0] == 3 && Destructor.critters[i * 8 + 6] == 0) {
                                            Destructor.critters[i * 8 + 4] = 0;
                                        } else {
                                            Destructor.critters[i * 8 + 4] = 1;
                                        }
                                        break;
                                    case 3:
                                    case 6:
                                    case 7:
                                        if (Destructor.critters[i * 8 + 0] == 3 && Destructor.critters[i * 8 + 6] == 0) {
                                            Destructor.critters[i * 8 + 4] = 3;
                                        } else {
                                            Destructor.critters[i * 8 + 4] = 4;
                                        }
                                        break;
                                    default:
                                        // On up and down moves an idle type 3 maps 4 to 3 and
                                        // anything else to 0. Type 1 and a walking type 3 keep
                                        // their field 4 value on vertical moves.
                                        if (Destructor.critters[i * 8 + 0] == 3 && Destructor.critters[i * 8 + 6] == 0) {
                                            if (Destructor.critters[i * 8 + 4] == 4) {
                                                Destructor.critters[i * 8 + 4] = 3;
                                            } else {
                                                Destructor.critters[i * 8 + 4] = 0;
                                            }
                                        }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Type 2 is dropped in state 2 once field 5 is zero, or once y has gone
                        // above the top of the map.
                        if (Destructor.critters[i * 8 + 3] == 2 && Destructor.critters[i * 8 + 5] == 0 || Destructor.critters[i * 8 + 2] < 0) {
                            for (int j = i; j < Destructor.critters.length / 8 - 1; j++) {
                                Destructor.critters[j * 8 + 0] = Destructor.critters[(j + 1) * 8 + 0];
                                Destructor.critters[j * 8 + 1] = Destructor.critters[(j + 1) * 8 + 1];
                                Destructor.critters[j * 8 + 2] = Destructor.critters[(j + 1) * 8 + 2];
                                Destructor.critters[j * 8 + 3] = Destructor.critters[(j + 1) * 8 + 3];
                                Destructor.critters[j * 8 + 4] = Destructor.critters[(j + 1) * 8 + 4];
                                Destructor.critters[j * 8 + 5] = Destructor.critters[(j + 1) * 8 + 5];
                                Destructor.critters[j * 8 + 6] = Destructor.critters[(j + 1) * 8 + 6];
                                Destructor.critters[j * 8 + 7] = Destructor.critters[(j + 1) * 8 + 7];
                            }

                            Destructor.critters[(Destructor.critters.length / 8 - 1) * 8 + 0] = 0;
                            i--;
                        } else {
                            // For type 2, field 3 is a state. State 0 counts field 5 down and then
                            // turns to 1 or 3. States 1 and 3 spend field 6 while moving field 5
                            // between 8 and -8. State 2 counts field 5 down to removal.
                            switch (Destructor.critters[i * 8 + 3]) {
                                case 0:
                                    // Above 2, field 4 is 4; at 2 or 1 it is 3. At zero the entry
                                    // picks state 3 or 1 at random and sets field 4 to 1.
                                    Destructor.critters[i * 8 + 5]--;
                                    if (Destructor.critters[i * 8 + 5] > 0) {
                                        if (Destructor.critters[i * 8 + 5] > 2) {
                                            Destructor.critters[i * 8 + 4] = 4;
                                        } else {
                                            Destructor.critters[i * 8 + 4] = 3;
                                        }
                                    } else {
                                        if (Destructor.random(0, 1) == 0) {
                                            Destructor.critters[i * 8 + 3] = 3;
                                        } else {
                                            Destructor.critters[i * 8 + 3] = 1;
                                        }

                                        Destructor.critters[i * 8 + 4] = 1;
                                    }
                                    break;
                                case 1:
                                    Destructor.critters[i * 8 + 6]--;
                                    if (Destructor.critters[i * 8 + 6] > 0) {
                                        Destructor.critters[i * 8 + 5]++;
                                        // Reaching 8 hands over to state 3, which counts field 5
                                        // down to -8 and then returns to state 1. Field 6 is one
                                        // budget shared by both states.
                                        if (Destructor.critters[i * 8 + 5] == 8) {
                                            Destructor.critters[i * 8 + 3] = 3;
                                        }

                                        // As field 6 counts down, its remainder by 4 makes field 4
                                        // repeat 1, 2, 1, 0. Field 6 is positive here, so the
                                        // remainder is never negative.
                                        switch (Destructor.critters[i * 8 + 6] % 4) {
                                            case 0:
                                                Destructor.critters[i * 8 + 4] = 0;
                                                break;
                                            case 1:
                                            case 3:
                                                Destructor.critters[i * 8 + 4] = 1;
                                                break;
                                            case 2:
                                                Destructor.critters[i * 8 + 4] = 2;
                                        }
                                    } else {
                                        // Once the budget is spent, state 2 starts at 4. On the
                                        // next four frames field 5 drops to 3, 2, 1 and 0, with
                                        // field 4 at 3 and then 4. The entry is removed on the
                                        // frame after that.
                                        Destructor.critters[i * 8 + 3] = 2;
                                        Destructor.critters[i * 8 + 5] = 4;
                                        Destructor.critters[i * 8 + 4] = 3;
                                    }
                                    break;
                                case 2:
                                    Destructor.critters[i * 8 + 5]--;
                                    if (Destructor.critters[i * 8 + 5] > 2) {
                                        Destructor.critters[i * 8 + 4] = 3;
                                    } else {
                                        Destructor.critters[i * 8 + 4] = 4;
                                    }
                                    break;
                                case 3:
                                    Destructor.critters[i * 8 + 6]--;
                                    if (Destructor.critters[i * 8 + 6] > 0) {
                                        Destructor.critters[i * 8 + 5]--;
                                        if (Destructor.critters[i * 8 + 5] == -8) {
                                            Destructor.critters[i * 8 + 3] = 1;
                                        }

                                        switch (Destructor.critters[i * 8 + 6] % 4) {
                                            case 0:
                                                Destructor.critters[i * 8 + 4] = 0;
                                                break;
                                            case 1:
                                            case 3:
                                                Destructor.critters[i * 8 + 4] = 1;
                                                break;
                                            case 2:
                                                Destructor.critters[i * 8 + 4] = 2;
                                        }
                                    } else {
                                        Destructor.critters[i * 8 + 3] = 2;
                                        Destructor.critters[i * 8 + 5] = 4;
                                        Destructor.critters[i * 8 + 4] = 3;
                                    }
                            }

                            // Every type 2 entry that survives the frame moves up 4 pixels,
                            // whatever its state, so it always leaves through y < 0 in the end.
                            Destructor.critters[i * 8 + 2] -= 4;
                        }
                }
            }
        }

    }
}
