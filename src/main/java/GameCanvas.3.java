import javax.microedition.lcdui.Canvas;

// Game canvas.

public final class GameCanvas extends Canvas implements Runnable {


    // ------------------------------------------------------------------
    // Tile bounds, movement and player actions
    // ------------------------------------------------------------------

    public static final void updateTileBounds() {
        // Tiles are 32 px square. The right and bottom edges subtract 1 so a box ending exactly on
        // a tile boundary does not claim the next tile. For x 64 and halfWidth 16 the box covers
        // pixels 48..79, which is tiles 1 to 2.
        Destructor.tileLeft = (Destructor.playerX - Destructor.halfWidth) / 32;
        Destructor.tileTop = (Destructor.playerY - Destructor.halfHeight) / 32;
        Destructor.tileRight = (Destructor.playerX + Destructor.halfWidth - 1) / 32;
        Destructor.tileBottom = (Destructor.playerY + Destructor.halfHeight - 1) / 32;
    }

    /**
     * Axis 0 is x; any other value is y. The player is clamped to the map, then pushed out of
     * blocking layer-1 tiles on that axis. Returns false only when both opposite sides of the axis
     * were blocked.
     */
    public static final boolean canMoveAlongAxis(int axis) {
        boolean xBlocked = false;
        boolean yBlocked = false;
        boolean maxXBlocked = false;
        boolean maxYBlocked = false;

        updateTileBounds();

        if (axis == 0) {
            if (Destructor.playerX - Destructor.halfWidth < 0) {
                Destructor.playerX = Destructor.halfWidth;
                xBlocked = true;
            }
            if (Destructor.playerX + Destructor.halfWidth > Destructor.mapPixelWidth) {
                Destructor.playerX = Destructor.mapPixelWidth - Destructor.halfWidth;
                maxXBlocked = true;
            }
        } else {
            if (Destructor.playerY - Destructor.halfHeight < 0) {
                Destructor.playerY = Destructor.halfHeight;
                yBlocked = true;
            }
            if (Destructor.playerY + Destructor.halfHeight > Destructor.mapPixelHeight) {
                Destructor.playerY = Destructor.mapPixelHeight - Destructor.halfHeight;
                maxYBlocked = true;
            }
        }

        // Clamping may have moved the player, so the tile bounds are recomputed before the tile
        // checks index the map.
        updateTileBounds();

        // Tiles of type 0 and 2 on layer 1 can be driven over; anything else blocks.
        if (axis == 0) {
            for (int tile = Destructor.tileTop; tile <= Destructor.tileBottom; tile++) {
                if ((Destructor.tiles[1][tile][Destructor.tileLeft] >>> 0 & 3) != 0
                        && (Destructor.tiles[1][tile][Destructor.tileLeft] >>> 0 & 3) != 2) {
                    // This puts the player's left edge on the right edge of the blocking tile.
                    // tileLeft 3 and halfWidth 12 give x = 96 + 12 + 32 = 140, a left edge of 128.
                    Destructor.playerX = Destructor.tileLeft * 32 + Destructor.halfWidth + 32;
                    xBlocked = true;
                }
            }
            for (int tile = Destructor.tileTop; tile <= Destructor.tileBottom; tile++) {
                if ((Destructor.tiles[1][tile][Destructor.tileRight] >>> 0 & 3) != 0
                        && (Destructor.tiles[1][tile][Destructor.tileRight] >>> 0 & 3) != 2) {
                    Destructor.playerX = Destructor.tileRight * 32 - Destructor.halfWidth;
                    maxXBlocked = true;
                }
            }
        } else {
            for (int tile = Destructor.tileLeft; tile <= Destructor.tileRight; tile++) {
                if ((Destructor.tiles[1][Destructor.tileTop][tile] >>> 0 & 3) != 0
                        && (Destructor.tiles[1][Destructor.tileTop][tile] >>> 0 & 3) != 2) {
                    Destructor.playerY = Destructor.tileTop * 32 + Destructor.halfHeight + 32;
                    yBlocked = true;
                }
            }
            for (int tile = Destructor.tileLeft; tile <= Destructor.tileRight; tile++) {
                if ((Destructor.tiles[1][Destructor.tileBottom][tile] >>> 0 & 3) != 0
                        && (Destructor.tiles[1][Destructor.tileBottom][tile] >>> 0 & 3) != 2) {
                    Destructor.playerY = Destructor.tileBottom * 32 - Destructor.halfHeight;
                    maxYBlocked = true;
                }
            }
        }

        return (!yBlocked || !maxYBlocked) && (!xBlocked || !maxXBlocked);
    }

    public static final void applyMomentum() {
        if (Destructor.accelerating) {
            // The cap is compared before adding, so speed can end up to one step above it: cap 10,
            // speed 9 and step 3 give 12. A running speed boost raises the cap by 4.
            if (Destructor.speed < Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 0]
                    + (Destructor.speedBoostTimer > 0 ? 4 : 0)) {
                Destructor.speed = Destructor.speed + Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 1];
            }
            // The flag is cleared every tick, so acceleration continues only while something sets
            // it again each tick.
            Destructor.accelerating = false;
        } else if (Destructor.speed > 0) {
            Destructor.speed = Destructor.speed - Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 1];
        }

        // Directions are 0 up, 1 right, 2 down, 3 left, with y growing downward. Each unit of
        // speed moves the player 2 px.
        switch (Destructor.direction) {
            case 0:
                Destructor.playerY = Destructor.playerY - Destructor.speed * 2;
                break;
            case 1:
                Destructor.playerX = Destructor.playerX + Destructor.speed * 2;
                break;
            case 2:
                Destructor.playerY = Destructor.playerY + Destructor.speed * 2;
                break;
            case 3:
                Destructor.playerX = Destructor.playerX - Destructor.speed * 2;
                break;
        }
    }

    // Handles what the player runs into on the leading edge: floor triggers, blocks,
    // pushable blocks and pickups.
    public static final void moveAndCollide() {
        // rangeStart..rangeEnd walk along the leading edge. Whichever of fixedColumn and fixedRow
        // is not -1 pins the other coordinate.
        int rangeStart = 0;
        int rangeEnd = -1;
        int fixedColumn = -1;
        int fixedRow = -1;
        int speedLoss = 0;
        int snapX = -1;
        int snapY = -1;
        int blocked = 0;
        switch (Destructor.direction) {
            case 0:
                // Already past the map edge: the player is clamped back and loses all speed.
                if (Destructor.playerY - Destructor.halfHeight < 0) {
                    speedLoss = Destructor.speed;
                    Destructor.playerY = Destructor.halfHeight;
                    break;
                }
                rangeStart = Destructor.tileLeft;
                rangeEnd = Destructor.tileRight;
                fixedRow = Destructor.tileTop;
                // This is the stop position flush below the blocking row: tileTop 2 and halfHeight
                // 12 give 96 + 12 = 108.
                snapY = (Destructor.tileTop + 1) * 32 + Destructor.halfHeight;
                break;
            case 1:
                if (Destructor.playerX + Destructor.halfWidth > Destructor.mapPixelWidth) {
                    speedLoss = Destructor.speed;
                    Destructor.playerX = Destructor.mapPixelWidth - Destructor.halfWidth;
                    break;
                }
                rangeStart = Destructor.tileTop;
                rangeEnd = Destructor.tileBottom;
                fixedColumn = Destructor.tileRight;
                snapX = Destructor.tileRight * 32 - Destructor.halfWidth;
                break;
            case 2:
                if (Destructor.playerY + Destructor.halfHeight > Destructor.mapPixelHeight) {
                    speedLoss = Destructor.speed;
                    Destructor.playerY = Destructor.mapPixelHeight - Destructor.halfHeight;
                    break;
                }
                rangeStart = Destructor.tileLeft;
                rangeEnd = Destructor.tileRight;
                fixedRow = Destructor.tileBottom;
                snapY = Destructor.tileBottom * 32 - Destructor.halfHeight;
                break;
            case 3:
                if (Destructor.playerX - Destructor.halfWidth < 0) {
                    speedLoss = Destructor.speed;
                    Destructor.playerX = Destructor.halfWidth;
                    break;
                }
                rangeStart = Destructor.tileTop;
                rangeEnd = Destructor.tileBottom;
                fixedColumn = Destructor.tileLeft;
                snapX = (Destructor.tileLeft + 1) * 32 + Destructor.halfWidth;
                break;
            default:
                break;
        }
        // If the player was already past the map edge, the range stays 0..-1. Neither tile effects
        // nor pickups are then handled this frame.
        for (int index = rangeStart; index <= rangeEnd; index++) {
            int column = fixedColumn == -1 ? index : fixedColumn;
            int row = fixedRow == -1 ? index : fixedRow;
            switch (Destructor.tiles[1][row][column] >>> 0 & 3) {
                case 0:
                    // Floor tiles with graphic 117 or higher fire only when layer 2 at that spot
                    // is type 0.
                    if ((Destructor.tiles[2][row][column] >>> 0 & 3) == 0
                            && (Destructor.tiles[0][row][column] >>> 12 & 0x7f) >= 117) {
                        triggerFloorTile(column, row);
                    }
                    break;
                case 1:
                case 2:
                    // A type-2 tile whose layer-2 count is above zero has already been knocked
                    // down by damageTile, and is driven over.
                    if ((Destructor.tiles[1][row][column] >>> 0 & 3) == 2
                            && (Destructor.tiles[2][row][column] >>> 20 & 0xf) > 0) {
                        break;
                    }
                    // Too slow to smash through: the block only takes damage and stops the player.
                    if (Destructor.speed < 7 && Destructor.speedBoostTimer <= 0 || Destructor.smashTimer != 0) {
                        speedLoss = Destructor.speed;
                        blocked = 1;
                        if ((Destructor.tiles[1][row][column] >>> 19 & 1) == 0) {
                            // While smashTimer runs, the damage passed equals the tile's current
                            // health. That is not below the health, so damageTile destroys the
                            // tile even though the player still stops here.
                            damageTile(column, row,
                                    Destructor.smashTimer > 0 ? Destructor.tiles[1][row][column] >>> 2 & 0x7f
                                    : Destructor.speed * 7 * Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 4] / 100, 1);
                            pushParticleEntry(column, row, Destructor.random(6, 12), 1, 0, true);
                        }
                        // bumpCooldown spaces out repeated bumps. The sound also waits at least
                        // 250 ms since the last hit sound.
                        if (Destructor.bumpCooldown == 0) {
                            Destructor.bumpCooldown = 3;
                            if (Destructor.gameState == 105 && Destructor.settings[2] == 1
                                    && Destructor.lastHitSoundTime < System.currentTimeMillis() - 250L) {
                                Sound.play(12);
                                Destructor.lastHitSoundTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    }
                    if ((Destructor.tiles[1][row][column] >>> 0 & 3) == 1) {
                        // Object index 63 means the tile has no object record. Debris then uses
                        // the default 3 instead of objectData field 9.
                        int objectIndex = Destructor.tiles[1][row][column] >>> 24 & 0x3f;
                        if (objectIndex == 63) {
                            spawnDebris(column, row, 1, 9, 3);
                        } else {
                            spawnDebris(column, row, 1, 9, Destructor.objectData[objectIndex * 14 + 9]);
                        }
                    } else {
                        spawnDebris(column, row, 1, 9, 3);
                    }
                    // While a speed boost runs, smashing through costs no speed.
                    if (Destructor.speedBoostTimer == 0) {
                        speedLoss += Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 3];
                    }
                    damageTile(column, row, 0, 0);
                    if (Destructor.gameState == 105 && Destructor.settings[2] == 1
                            && Destructor.lastHitSoundTime < System.currentTimeMillis() - 250L) {
                        Sound.play(13);
                        Destructor.lastHitSoundTime = System.currentTimeMillis();
                    }
                    break;
                case 3:
                    {
                        // Pushable block: moves one tile ahead if that tile is free and holds no pickup.
                        if ((Destructor.tiles[2][row][column] >>> 20 & 0xf) == 0) {
                            Destructor.tiles[2][row][column] = ~0xf00000 & Destructor.tiles[2][row][column] | 0x100000;
                        }
                        int canPush = 0;
                        // Each direction repeats the same push steps, each against its own
                        // neighbour.
                        switch (Destructor.direction) {
                            case 0:
                                // A block is pushed only into an in-map, type-0 neighbour that
                                // holds no uncollected pickup. Otherwise it acts as a wall and the
                                // player stops.
                                if (row > 0 && (Destructor.tiles[1][row - 1][column] >>> 0 & 3) == 0) {
                                    canPush = 1;
                                    for (int pickup = 0; pickup < Destructor.pickups.length / 4; pickup++) {
                                        if (Destructor.pickups[pickup * 4 + 0] == 0 && Destructor.pickups[pickup * 4 + 1] == column
                                                && Destructor.pickups[pickup * 4 + 2] == row - 1) {
                                            canPush = 0;
                                            break;
                                        }
                                    }
                                }
                                if (canPush != 0) {
                                    // The destination gets graphic index 0x69 and type 3. Then the
                                    // layer-2 count and the health move across, leaving the old
                                    // tile as type 0 with zero health.
                                    Destructor.tiles[1][row - 1][column] = ~0x7f000 & Destructor.tiles[1][row - 1][column] | 0x69000;
                                    Destructor.tiles[1][row - 1][column] = ~3 & Destructor.tiles[1][row - 1][column] | 3;
                                    Destructor.tiles[1][row][column] = ~3 & Destructor.tiles[1][row][column] | 0;
                                    Destructor.tiles[2][row - 1][column] = ~0xf00000 & Destructor.tiles[2][row - 1][column] | 0x100000;
                                    Destructor.tiles[2][row][column] = ~0xf00000 & Destructor.tiles[2][row][column] | 0;
                                    // The health bits have to be copied from the old tile before
                                    // the next line zeroes them. The old tile's type is already
                                    // cleared, but its health bits are still intact at this point.
                                    Destructor.tiles[1][row - 1][column] = ~0x1fc & Destructor.tiles[1][row - 1][column]
                                            | (Destructor.tiles[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tiles[1][row][column] = ~0x1fc & Destructor.tiles[1][row][column] | 0;
                                    break;
                                }
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            case 1:
                                if (column < Destructor.mapTileWidth - 1 && (Destructor.tiles[1][row][column + 1] >>> 0 & 3) == 0) {
                                    canPush = 1;
                                    for (int pickup = 0; pickup < Destructor.pickups.length / 4; pickup++) {
                                        if (Destructor.pickups[pickup * 4 + 0] == 0 && Destructor.pickups[pickup * 4 + 1] == column + 1
                                                && Destructor.pickups[pickup * 4 + 2] == row) {
                                            canPush = 0;
                                            break;
                                        }
                                    }
                                }
                                if (canPush != 0) {
                                    Destructor.tiles[1][row][column + 1] = ~0x7f000 & Destructor.tiles[1][row][column + 1] | 0x69000;
                                    Destructor.tiles[1][row][column + 1] = ~3 & Destructor.tiles[1][row][column + 1] | 3;
                                    Destructor.tiles[1][row][column] = ~3 & Destructor.tiles[1][row][column] | 0;
                                    Destructor.tiles[2][row][column + 1] = ~0xf00000 & Destructor.tiles[2][row][column + 1] | 0x100000;
                                    Destructor.tiles[2][row][column] = ~0xf00000 & Destructor.tiles[2][row][column] | 0;
                                    Destructor.tiles[1][row][column + 1] = ~0x1fc & Destructor.tiles[1][row][column + 1]
                                            | (Destructor.tiles[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tiles[1][row][column] = ~0x1fc & Destructor.tiles[1][row][column] | 0;
                                    break;
                                }
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            case 2:
                                if (row < Destructor.mapTileHeight - 1 && (Destructor.tiles[1][row + 1][column] >>> 0 & 3) == 0) {
                                    canPush = 1;
                                    for (int pickup = 0; pickup < Destructor.pickups.length / 4; pickup++) {
                                        if (Destructor.pickups[pickup * 4 + 0] == 0 && Destructor.pickups[pickup * 4 + 1] == column
                                                && Destructor.pickups[pickup * 4 + 2] == row + 1) {
                                            canPush = 0;
                                            break;
                                        }
                                    }
                                }
                                if (canPush != 0) {
                                    Destructor.tiles[1][row + 1][column] = ~0x7f000 & Destructor.tiles[1][row + 1][column] | 0x69000;
                                    Destructor.tiles[1][row + 1][column] = ~3 & Destructor.tiles[1][row + 1][column] | 3;
                                    Destructor.tiles[1][row][column] = ~3 & Destructor.tiles[1][row][column] | 0;
                                    Destructor.tiles[2][row + 1][column] = ~0xf00000 & Destructor.tiles[2][row + 1][column] | 0x100000;
                                    Destructor.tiles[2][row][column] = ~0xf00000 & Destructor.tiles[2][row][column] | 0;
                                    Destructor.tiles[1][row + 1][column] = ~0x1fc & Destructor.tiles[1][row + 1][column]
                                            | (Destructor.tiles[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tiles[1][row][column] = ~0x1fc & Destructor.tiles[1][row][column] | 0;
                                    break;
                                }
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            case 3:
                                if (column > 0 && (Destructor.tiles[1][row][column - 1] >>> 0 & 3) == 0) {
                                    canPush = 1;
                                    for (int pickup = 0; pickup < Destructor.pickups.length / 4; pickup++) {
                                        if (Destructor.pickups[pickup * 4 + 0] == 0 && Destructor.pickups[pickup * 4 + 1] == column - 1
                                                && Destructor.pickups[pickup * 4 + 2] == row) {
                                            canPush = 0;
                                            break;
                                        }
                                    }
                                }
                                if (canPush != 0) {
                                    Destructor.tiles[1][row][column - 1] = ~0x7f000 & Destructor.tiles[1][row][column - 1] | 0x69000;
                                    Destructor.tiles[1][row][column - 1] = ~3 & Destructor.tiles[1][row][column - 1] | 3;
                                    Destructor.tiles[1][row][column] = ~3 & Destructor.tiles[1][row][column] | 0;
                                    Destructor.tiles[2][row][column - 1] = ~0xf00000 & Destructor.tiles[2][row][column - 1] | 0x100000;
                                    Destructor.tiles[2][row][column] = ~0xf00000 & Destructor.tiles[2][row][column] | 0;
                                    Destructor.tiles[1][row][column - 1] = ~0x1fc & Destructor.tiles[1][row][column - 1]
                                            | (Destructor.tiles[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tiles[1][row][column] = ~0x1fc & Destructor.tiles[1][row][column] | 0;
                                    break;
                                }
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Collect pickups lying under the player.
            for (int pickup = 0; pickup < Destructor.pickups.length / 4; pickup++) {
                // Pickup records are four ints: state (0 means still lying), tile column, tile
                // row, type. Types 12, 13 and 15 are taken only while no boost, smash or shield
                // timer is running. Type 11 is taken only while energy differs from the vehicle's
                // maximum.
                if (Destructor.tileLeft <= Destructor.pickups[pickup * 4 + 1] && Destructor.tileTop <= Destructor.pickups[pickup * 4 + 2]
                        && Destructor.tileRight >= Destructor.pickups[pickup * 4 + 1] && Destructor.tileBottom >= Destructor.pickups[pickup * 4 + 2]
                        && Destructor.pickups[pickup * 4 + 0] == 0
                        && (Destructor.tiles[1][Destructor.pickups[pickup * 4 + 2]][Destructor.pickups[pickup * 4 + 1]] >>> 0 & 3) != 1
                        && (Destructor.tiles[2][Destructor.pickups[pickup * 4 + 2]][Destructor.pickups[pickup * 4 + 1]] >>> 20 & 0xf) == 0
                        && (Destructor.pickups[pickup * 4 + 3] != 12 && Destructor.pickups[pickup * 4 + 3] != 13
                        && Destructor.pickups[pickup * 4 + 3] != 15
                        || Destructor.speedBoostTimer + Destructor.smashTimer + Destructor.shieldTimer <= 0)
                        && (Destructor.pickups[pickup * 4 + 3] != 11
                        || Destructor.energy != Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 2])
                        && Destructor.gameState == 105) {
                    Destructor.pickups[pickup * 4 + 0] = 1;
                    if (Destructor.settings[2] == 1) {
                        Sound.play(10);
                    }
                    Destructor.pickupFlash = 15;
                    Destructor.lastPickupType = Destructor.pickups[pickup * 4 + 3];
                    String s = null;
                    switch (Destructor.lastPickupType) {
                        case 11:
                            Destructor.energy = Destructor.vehicleStats[Destructor.vehicleIndex * 44 + 2];
                            s = Destructor.getText(124);
                            break;
                        case 12:
                            Destructor.speedBoostTimer = 200;
                            s = Destructor.getText(123);
                            break;
                        case 13:
                            Destructor.smashTimer = 400;
                            s = Destructor.getText(122);
                            break;
                        case 14:
                            if (Destructor.gameMode == 0) {
                                // In mode 0 the counter just drops by 500, floored at 0. In other
                                // modes any shortfall comes out of reserveCounter: timeCounter 300
                                // and reserveCounter 1000 become 0 and 800.
                                Destructor.timeCounter = Destructor.timeCounter - 500 > 0 ? Destructor.timeCounter - 500 : 0;
                            } else if (Destructor.timeCounter < 500) {
                                Destructor.reserveCounter -= 500 - Destructor.timeCounter;
                                Destructor.timeCounter = 0;
                                Destructor.reserveCounter = Destructor.reserveCounter > 0 ? Destructor.reserveCounter : 0;
                            } else {
                                Destructor.timeCounter -= 500;
                            }
                            s = Destructor.getText(125);
                            break;
                        case 15:
                            Destructor.shieldTimer = 400;
                            s = Destructor.getText(126);
                            break;
                        case 16:
                            if (Destructor.gameState == 105) {
                                Destructor.score += 2000;
                                addPickupEffect(Destructor.pickups[pickup * 4 + 1], Destructor.pickups[pickup * 4 + 2], 2, 0);
                            }
                            if (Destructor.levelData[Destructor.levelIndex * 41 + 40] == 0) {
                                s = Destructor.getText(121);
                            }
                            break;
                        default:
                            break;
                    }
                    if (Destructor.settings[3] == 1 && s != null) {
                        Destructor.messageTimer = 20;
                        Destructor.messageLines = Destructor.wrapText(s, Destructor.fonts[2],
                                Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
                        Destructor.messageState = 1;
                    }
                }
            }
        }
        // Only a full stop snaps the player flush against the edge tile. Smashing through or
        // pushing a block leaves the position as it is. Each direction sets only one of snapX and
        // snapY.
        if (blocked != 0) {
            if (snapX != -1) {
                Destructor.playerX = snapX;
            } else if (snapY != -1) {
                Destructor.playerY = snapY;
            }
        }
        // The loss is capped at the current speed, so this step never drives speed below zero.
        // Speed 6 with a loss of 9 ends at 0.
        Destructor.speed -= speedLoss >= Destructor.speed ? Destructor.speed : speedLoss;
    }

    // Damages the tile at the given position; with checkHealth set, a tile with more
    // health than the damage survives, otherwise it is destroyed.
    private static final void damageTile(int tileX, int tileY, int damage, int checkHealth) {
        int tileType = Destructor.tiles[1][tileY][tileX] >>> 0 & 3;
        int objectIndex = Destructor.tiles[1][tileY][tileX] >>> 24 & 0x3f;
        // The first hit on an object tile flags objectData field 8 and sets field 7 from levelData
        // fields 20 and 21. Later hits leave both alone.
        if (tileType == 1 && objectIndex != 63 && Destructor.objectData[objectIndex * 14 + 8] == 0) {
            Destructor.objectData[objectIndex * 14 + 8] = 1;
            Destructor.objectData[objectIndex * 14 + 7] = Destructor.levelData[Destructor.levelIndex * 41 + 20]
                    - Destructor.random(0, Destructor.levelData[Destructor.levelIndex * 41 + 21]);
        }
        if (checkHealth != 0 && damage < (Destructor.tiles[1][tileY][tileX] >>> 2 & 0x7f)) {
            // Shift binds looser than minus, so this stores (health - damage) << 2 back into bits
            // 2 to 8. For health 40 and damage 28 the tile keeps 12.
            Destructor.tiles[1][tileY][tileX] = ~0x1fc & Destructor.tiles[1][tileY][tileX]
                    | (Destructor.tiles[1][tileY][tileX] >>> 2 & 0x7f) - damage << 2;
        } else {
            // Reached when checkHealth is 0 or the damage is at least the tile's health.
            switch (tileType) {
                case 2:
                    switch (Destructor.tiles[1][tileY][tileX] >>> 12 & 0x7f) {
                        case 15:
                            // Type-2 tiles stay type 2. Graphic indices 15 to 18 become 0x3b to
                            // 0x3e, and the layer-2 count is set to 1, which lets moveAndCollide
                            // drive over them.
                            Destructor.tiles[1][tileY][tileX] = ~0x7f000 & Destructor.tiles[1][tileY][tileX] | 0x3b000;
                            break;
                        case 16:
                            Destructor.tiles[1][tileY][tileX] = ~0x7f000 & Destructor.tiles[1][tileY][tileX] | 0x3c000;
                            break;
                        case 17:
                            Destructor.tiles[1][tileY][tileX] = ~0x7f000 & Destructor.tiles[1][tileY][tileX] | 0x3d000;
                            break;
                        case 18:
                            Destructor.tiles[1][tileY][tileX] = ~0x7f000 & Destructor.tiles[1][tileY][tileX] | 0x3e000;
                            break;
                        default:
                            break;
                    }
                    Destructor.tiles[2][tileY][tileX] = ~0xf00000 & Destructor.tiles[2][tileY][tileX] | 0x100000;
                    Destructor.tiles[2][tileY][tileX] = ~0x1fc & Destructor.tiles[2][tileY][tileX]
                            | Destructor.levelData[Destructor.levelIndex * 41 + 30] << 2;
                    break;
                // Pushable blocks are never destroyed here.
                case 3:
                    break;
                default:
                    if (Destructor.gameMode == 0) {
                        countDestroyedBlock(tileX, tileY);
                    }
                    // Tiles with bit 19 set leave no rubble. Instead the floor graphic is
                    // restored, the tile is cleared and the neighbours go to explodeNeighbours.
                    // Shake and explosion play only when the tile lies within the player's tile
                    // bounds.
                    if ((Destructor.tiles[1][tileY][tileX] >>> 19 & 1) == 1) {
                        Destructor.tiles[0][tileY][tileX] = ~0x7f000 & Destructor.tiles[0][tileY][tileX] | floorTileAt(tileX, tileY) << 12;
                        Destructor.tiles[1][tileY][tileX] = ~3 & Destructor.tiles[1][tileY][tileX] | 0;
                        if (tileX >= Destructor.tileLeft && tileX <= Destructor.tileRight
                                && tileY >= Destructor.tileTop && tileY <= Destructor.tileBottom) {
                            startShake(Destructor.levelData[Destructor.levelIndex * 41 + 35]);
                            addExplosion(tileX, tileY, 2, 0);
                        }
                        explodeNeighbours(tileX, tileY);
                        break;
                    }
                    // Bit 19 is set only on tiles that carry an object record.
                    if ((Destructor.tiles[1][tileY][tileX] >>> 24 & 0x3f) != 63) {
                        Destructor.tiles[1][tileY][tileX] = ~0x80000 & Destructor.tiles[1][tileY][tileX] | 0x80000;
                    }
                    Destructor.tiles[0][tileY][tileX] = ~0x7f000 & Destructor.tiles[0][tileY][tileX] | floorTileAt(tileX, tileY) << 12;
                    leaveRubble(tileX, tileY);
                    Destructor.tiles[1][tileY][tileX] = ~3 & Destructor.tiles[1][tileY][tileX] | 0;
                    // Only a forced destruction (checkHealth 0) of a tile whose layer-2 type is 1
                    // refills the layer-2 count from levelData fields 11 and 12 and sets bit 30.
                    // The subtraction happens before the shift by 20.
                    if (checkHealth == 0 && (Destructor.tiles[2][tileY][tileX] >>> 0 & 3) == 1) {
                        Destructor.tiles[2][tileY][tileX] = ~0xf00000 & Destructor.tiles[2][tileY][tileX]
                                | Destructor.levelData[Destructor.levelIndex * 41 + 11]
                                - Destructor.random(0, Destructor.levelData[Destructor.levelIndex * 41 + 12]) << 20;
                        Destructor.tiles[2][tileY][tileX] = 0xbfffffff & Destructor.tiles[2][tileY][tileX] | 0x40000000;
                    }
                    break;
            }
            // Clear the tile's dot on the minimap.
            if ((Destructor.tiles[2][tileY][tileX] >>> 0 & 3) == 0 && (Destructor.tiles[0][tileY][tileX] >>> 12 & 0x7f) < 117) {
                // The clip is reset first so a clip left on this Graphics by earlier drawing
                // cannot cut the dot off.
                Destructor.minimapGraphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
                Destructor.minimapGraphics.setColor(0);
                Destructor.minimapGraphics.fillRect(tileX * 2, tileY * 2, 2, 2);
            }
        }
    }

}
