import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Draws one 2x2 pixel dot per tile over a black rectangle of mapWidth*2 by mapHeight*2. This
     * leaves the shared tileX, tileY and layer fields set to their end values.
     */
    public static final void drawMinimap(Graphics graphics) {
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Destructor.mapWidth * 2, Destructor.mapHeight * 2);
        Destructor.tileY = 0;
        while (Destructor.tileY < Destructor.mapHeight) {
            Destructor.tileX = 0;
            while (Destructor.tileX < Destructor.mapWidth) {
                boolean isOpen = false;
                Destructor.layer = 1;
                // A tile is marked once any of its layers qualifies and it lies inside some zone
                layers: while (Destructor.layer < 4) {
                    // The layer-0 test (bits 12..18 at least 117) ignores Destructor.layer, so it
                    // gives the same answer on every pass. The low-two-bits test reads layers 1..3
                    // only.
                    if (((Destructor.tileLayers[Destructor.layer][Destructor.tileY][Destructor.tileX] >>> 0) & 3) == 1
                            || ((Destructor.tileLayers[0][Destructor.tileY][Destructor.tileX] >>> 12) & 0x7F) >= 117) {
                        for (int minimapZi = 0; minimapZi < Destructor.zones.length / 14; minimapZi++) {
                            // Zone bounds are inclusive. A zone with x 3 and width 4 covers
                            // columns 3..6.
                            if (Destructor.zones[minimapZi * 14 + 0] <= Destructor.tileX
                                    && Destructor.zones[minimapZi * 14 + 1] <= Destructor.tileY
                                    && (Destructor.zones[minimapZi * 14 + 0] + Destructor.zones[minimapZi * 14 + 2]) - 1 >= Destructor.tileX
                                    && (Destructor.zones[minimapZi * 14 + 1] + Destructor.zones[minimapZi * 14 + 3]) - 1 >= Destructor.tileY) {
                                isOpen = true;
                                break layers;
                            }
                        }
                    }
                    Destructor.layer++;
                }
                if (isOpen) {
                    // The colour comes from the zone whose index is stored in bits 24..29 of layer
                    // 1 (0..63), not from the zone the loop above matched. That index times 14
                    // must stay inside zones.
                    int tileIdx = (Destructor.tileLayers[1][Destructor.tileY][Destructor.tileX] >>> 24) & 0x3F;
                    if (Destructor.zones[tileIdx * 14 + 12] == 1) {
                        graphics.setColor(0x51EF69);
                    } else {
                        graphics.setColor(0xDD0012);
                    }
                    graphics.fillRect(Destructor.tileX * 2, Destructor.tileY * 2, 2, 2);
                }
                Destructor.tileX++;
            }
            Destructor.tileY++;
        }
    }

    public static void drawUnit(Graphics graphics, int unit) {
        int delta = 0;
        int dy = 0;
        int bx = 0;
        int by = 0;
        // Units are 44 ints with sprite ids in slots 7, 8 and 9. Sprite records are 12 ints, with
        // slot 3 a frame value and slots 4 and 5 the position. Slot 8 gets three times the facing.
        Destructor.vars[Destructor.units[unit*44+8]*12+3] = 3 * Destructor.facing;
        Destructor.vars[Destructor.units[unit*44+9]*12+3] = Destructor.facing;
        Destructor.vars[Destructor.units[unit*44+7]*12+3] = Destructor.facing;
        // Facing f reads offsets from slots 10 + 8f through 13 + 8f. A facing outside 0..3 leaves
        // all offsets at 0.
        switch (Destructor.facing) {
            case 0:
                delta = Destructor.units[unit*44+10];
                dy = Destructor.units[unit*44+11];
                bx = Destructor.units[unit*44+12];
                by = Destructor.units[unit*44+13];
                break;
            case 1:
                delta = Destructor.units[unit*44+18];
                dy = Destructor.units[unit*44+19];
                bx = Destructor.units[unit*44+20];
                by = Destructor.units[unit*44+21];
                break;
            case 2:
                delta = Destructor.units[unit*44+26];
                dy = Destructor.units[unit*44+27];
                bx = Destructor.units[unit*44+28];
                by = Destructor.units[unit*44+29];
                break;
            case 3:
                delta = Destructor.units[unit*44+34];
                dy = Destructor.units[unit*44+35];
                bx = Destructor.units[unit*44+36];
                by = Destructor.units[unit*44+37];
                break;
        }
        if (Destructor.cooldown > 0) {
            int anim;
            // Below a quarter of slot 2 (200 gives 50), the jitter case is random unless paused.
            // Otherwise mode picks it. With cooldown 0, slots 42 and 43 are scaled by power capped
            // at 20: power 10 with slot 42 at 6 adds 3.
            if (Destructor.cooldown < (Destructor.units[unit*44+2]*25)/100 && !Destructor.paused) anim = Destructor.randomRange(0, 2);
            else anim = Destructor.mode;
            switch (anim) {
                case 0:
                    by++;
                    dy++;
                    break;
                case 1:
                    by += 2;
                    dy += 0;
                    break;
                case 2:
                    by += 0;
                    dy += 0;
                    break;
            }
        } else {
            by += (Destructor.units[unit*44+42] * (Destructor.power >= 20 ? 20 : Destructor.power)) / 20;
            dy += (Destructor.units[unit*44+43] * (Destructor.power >= 20 ? 20 : Destructor.power)) / 20;
        }
        // Pushes sprite 9 along the facing by (bonus - 1)*2 and lifts sprite 7 by 4 per bonus
        // step.
        if (Destructor.bonus > 0 && !Destructor.paused) {
            switch (Destructor.facing) {
                case 0:
                    by += (Destructor.bonus - 1)*2;
                    break;
                case 1:
                    bx += (Destructor.bonus - 1)*2;
                    break;
                case 2:
                    by -= (Destructor.bonus - 1)*2;
                    break;
                case 3:
                    bx -= (Destructor.bonus - 1)*2;
                    break;
            }
            dy += Destructor.bonus * -4;
        }
        Destructor.vars[Destructor.units[unit*44+8]*12+4] = Destructor.baseX;
        Destructor.vars[Destructor.units[unit*44+8]*12+5] = Destructor.baseY;
        Destructor.vars[Destructor.units[unit*44+9]*12+4] = Destructor.baseX + bx;
        Destructor.vars[Destructor.units[unit*44+9]*12+5] = Destructor.baseY + by;
        Destructor.vars[Destructor.units[unit*44+7]*12+4] = Destructor.baseX + delta;
        Destructor.vars[Destructor.units[unit*44+7]*12+5] = Destructor.baseY + dy;
        // Later draws land on top. Facing 0 puts sprite 9 on top. Unit 2 facing sideways puts
        // sprite 8 on top. Other cases put sprite 7 on top.
        if (Destructor.facing == 0) {
            Destructor.drawSprite(graphics, Destructor.units[unit*44+7], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.units[unit*44+8], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.units[unit*44+9], -1, -1, -1, -1);
        } else if (unit == 2 && (Destructor.facing == 1 || Destructor.facing == 3)) {
            Destructor.drawSprite(graphics, Destructor.units[unit*44+9], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.units[unit*44+7], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.units[unit*44+8], -1, -1, -1, -1);
        } else {
            Destructor.drawSprite(graphics, Destructor.units[unit*44+8], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.units[unit*44+9], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.units[unit*44+7], -1, -1, -1, -1);
        }
        if (Destructor.healthVisible > 0) Destructor.showUnitBar(Destructor.units[unit*44+8]);
    }

    public static void drawHud(Graphics graphics) {
        int hudW = Destructor.mapWidth * 2;
        int hudH = Destructor.mapHeight * 2;
        int barW = Destructor.spriteSizes[Destructor.vars[420]*6+4];
        int barH = Destructor.spriteSizes[Destructor.vars[420]*6+5];
        int slide = 0;
        int extend = 0;
        if (Destructor.bannerAnim > 0) {
            // The panel slides up by the larger of its own height plus 8 and the banner sprite's
            // height, in tenths of bannerAnim. Example: hudH 40, banner 30, bannerAnim 5 gives
            // 48*5/10 = 24. At 10 it is fully hidden and is no longer drawn.
            slide = ((hudH + 4 + 4 > Destructor.spriteSizes[Destructor.vars[384]*6+5] ? hudH + 4 + 4 : Destructor.spriteSizes[Destructor.vars[384]*6+5]) * Destructor.bannerAnim) / 10;
            if (Destructor.screenId != 110 && Destructor.screenId != 106) {
                // Equals bannerAnim and pushes the bottom bars down. Screens 110 and 106 keep them
                // in place.
                extend = (10 * Destructor.bannerAnim) / 10;
            }
        }
        if (Destructor.showBar && Destructor.bannerAnim < 10) {
            graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            graphics.setColor(0x202020);
            graphics.fillRect(2, -slide, 8 + hudW, hudH + 4 + 8);
            graphics.fillRect(0, 2 - slide, 12 + hudW, hudH + 4 + 4);
            graphics.setColor(0x3F3D3E);
            graphics.fillRect(2, 2 - slide, 8 + hudW, hudH + 4 + 4);
            graphics.setColor(0x202020);
            graphics.fillRect(4, 4 - slide, 4 + hudW, 2);
            graphics.fillRect(4, 4 - slide, 2, 4 + hudH);
            graphics.setColor(0x5C5C5C);
            graphics.fillRect(6, 6 + hudH - slide, hudW + 2, 2);
            graphics.fillRect(6 + hudW, 6 - slide, 2, hudH);
            graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            graphics.clipRect(6, 6 - slide, hudW, hudH);
            // Anchor 20 is TOP|LEFT. The clip above limits the image to the panel's inner area.
            graphics.drawImage(Destructor.mapImage, 6, 6 - slide, 20);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(6 + Destructor.playerX * 2, 6 + Destructor.playerY * 2 - slide, 4, 4);
        }
        if (Destructor.bannerPhase > 0) {
            Destructor.vars[390] = 17;
            Destructor.vars[388] = Destructor.screenWidth / 2;
            // The banner drops in over 8 phases, from fully above the screen (phase 0) to its full
            // height (phase 8).
            Destructor.vars[389] = -Destructor.spriteSizes[Destructor.vars[384]*6+5] - slide
                    + (Destructor.spriteSizes[Destructor.vars[384]*6+5] * Destructor.bannerPhase) / 8;
            Destructor.drawSprite(graphics, 32, -1, -1, -1, -1);
            if (Destructor.timerA > 0 || Destructor.timerB > 0 || Destructor.timerC > 0) {
                Destructor.vars[349] = 0;
                Destructor.vars[351] = Destructor.timerA > 0 ? 13
                        : (Destructor.timerB > 0 ? 12 : 15);
                Destructor.vars[352] = (Destructor.screenWidth - Destructor.spriteSizes[Destructor.vars[348]*6+4]) / 2 - 2;
                Destructor.vars[353] = 4 - Destructor.spriteSizes[Destructor.vars[384]*6+5]
                        + (Destructor.spriteSizes[Destructor.vars[384]*6+5] * Destructor.bannerPhase) / 8;
                Destructor.drawSprite(graphics, 29, -1, -1, -1, -1);
                Destructor.vars[349] = 1;
                // Uses the first running timer among A, B and C, with full scales of 400, 200 and
                // 400. Example: timerB 100 gives 1 + 3000/200 = 16 pixels, filled upward from the
                // bottom of a 30-pixel column. The clip set below trims the 31 pixels that a full
                // timer gives.
                int timerFill = 1 + (30 * (Destructor.timerA > 0 ? Destructor.timerA
                        : (Destructor.timerB > 0 ? Destructor.timerB : Destructor.timerC)))
                        / (Destructor.timerA > 0 ? 400 : (Destructor.timerB > 0 ? 200 : 400));
                int timerX = Destructor.screenWidth / 2 + Destructor.spriteSizes[Destructor.vars[348]*6+4] / 2;
                graphics.setClip(timerX, 4 - Destructor.spriteSizes[Destructor.vars[384]*6+5]
                        + (Destructor.spriteSizes[Destructor.vars[384]*6+5] * Destructor.bannerPhase) / 8, 3, 30);
                graphics.setColor(0x00A8FF);
                graphics.fillRect(timerX, 4 - Destructor.spriteSizes[Destructor.vars[384]*6+5]
                        + (30 - timerFill)
                        + (Destructor.spriteSizes[Destructor.vars[384]*6+5] * Destructor.bannerPhase) / 8, 3, timerFill);
            }
            if (Destructor.iconFrame < 8 && Destructor.images[Destructor.vars[396]] != null) {
                Destructor.vars[400] = (Destructor.screenWidth + Destructor.spriteSizes[Destructor.vars[396]*6+4]) / 2;
                Destructor.vars[401] = -(Destructor.spriteSizes[Destructor.vars[396]*6+5] * Destructor.iconFrame / 8) - slide
                        - Destructor.spriteSizes[Destructor.vars[384]*6+5]
                        + (Destructor.spriteSizes[Destructor.vars[384]*6+5] * Destructor.bannerPhase) / 8;
                Destructor.drawSprite(graphics, 33, -1, -1, -1, -1);
            }
        }
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0x313330);
        graphics.fillRect(0, Destructor.screenHeight - 10 + extend + 0, Destructor.screenWidth / 2, 10);
        Destructor.vars[424] = 0;
        Destructor.vars[425] = Destructor.screenHeight + extend + 0;
        Destructor.vars[426] = 36;
        Destructor.vars[423] = 0;
        Destructor.drawSprite(graphics, 35, -1, -1, -1, -1);
        // Scales the free width (half screen minus barW minus 4) by cooldown over the unit's slot
        // 2, which must be nonzero. Example: width 176, barW 20, cooldown at half gives 64/2 = 32
        // pixels.
        int cooldownBar = ((Destructor.screenWidth / 2 - 1 - 1 - barW - 2) * Destructor.cooldown) / Destructor.units[Destructor.unitIndex*44+2];
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(barW + 1, Destructor.screenHeight - barH + extend + 0, Destructor.screenWidth / 2 - 1 - 1 - barW, barH);
        // Drawn only on even frames, so the cooldown bar blinks.
        if (Destructor.frame % 2 == 0) {
            graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            graphics.setColor(0xFF0000);
            graphics.fillRect(barW + 1 + 1, Destructor.screenHeight - barH + 1 + extend + 0, cooldownBar, barH - 2);
            graphics.setColor(0xFF3C68);
            // The lighter stripe is half the inner height, centred. Example: barH 10 gives an
            // inner 8, a stripe 4, and an offset of 2.
            graphics.fillRect(barW + 1 + 1, Destructor.screenHeight - barH + 1 + (barH - 2 - ((barH - 2) * 50) / 100) / 2 + extend + 0, cooldownBar, ((barH - 2) * 50) / 100);
        }
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0x313330);
        graphics.fillRect(Destructor.screenWidth / 2, Destructor.screenHeight - 10 + extend + 0, Destructor.screenWidth / 2, 10);
        Destructor.vars[424] = Destructor.screenWidth;
        Destructor.vars[425] = Destructor.screenHeight + extend + 0;
        Destructor.vars[426] = 40;
        Destructor.vars[423] = 1;
        Destructor.drawSprite(graphics, 35, -1, -1, -1, -1);
        int wBar;
        // In mode 0 the bar shows full width minus the ammo share, so ammo 0 gives a full bar.
        // weaponTable's first slot for the weapon must be nonzero. Other modes scale weaponAmt by
        // maxWeapon, and nothing is drawn when maxWeapon is 0.
        if (Destructor.weaponMode == 0) {
            wBar = Destructor.screenWidth / 2 - barW - 1 - 1 - 2
                    - (Destructor.screenWidth / 2 - 1 - 1 - barW - 2) * Destructor.ammo / Destructor.weaponTable[Destructor.weaponIndex*41+0];
        } else if (Destructor.maxWeapon > 0) {
            wBar = ((Destructor.screenWidth / 2 - 1 - 1 - barW - 2) * Destructor.weaponAmt) / Destructor.maxWeapon;
        } else {
            wBar = 0;
        }
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(Destructor.screenWidth - barW - 1 - (Destructor.screenWidth / 2 - 1 - 1 - barW), Destructor.screenHeight - barH + extend + 0, Destructor.screenWidth / 2 - 1 - 1 - barW, barH);
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        // A nonzero state alternates two reds by parity, which makes the weapon bar flash.
        graphics.setColor(Destructor.state == 0 ? (Destructor.weaponMode == 0 ? 0x86FB00 : 0xFFE400) : (Destructor.state % 2 == 0 ? 0x9F1200 : 0xFF3E00));
        // This x simplifies to screenWidth - barW - 2 - wBar, so the right bar grows leftward from
        // a fixed right edge.
        graphics.fillRect(Destructor.screenWidth - 1 - barW - (Destructor.screenWidth / 2 - 1 - 1 - barW) + (Destructor.screenWidth / 2 - barW - 1 - 1) - wBar - 1, Destructor.screenHeight - barH + 1 + extend + 0, wBar, barH - 2);
        graphics.setColor(Destructor.state == 0 ? (Destructor.weaponMode == 0 ? 0xFFFF23 : 0xF7FF20 ) : (Destructor.state % 2 == 0 ? 0xF61D00 : 0xFF7700));
        graphics.fillRect(Destructor.screenWidth - 1 - barW - (Destructor.screenWidth / 2 - 1 - 1 - barW) + (Destructor.screenWidth / 2 - barW - 1 - 1) - wBar - 1, Destructor.screenHeight - barH + 1 + (barH - 2 - ((barH - 2) * 50) / 100) / 2 + extend + 0, wBar, ((barH - 2) * 50) / 100);
    }

    public static void drawBanner(Graphics graphics, int offset) {
        if (Destructor.hintTimer > 0 && Destructor.images[Destructor.vars[360]] != null) {
            // hintTimer 5 places the hint at x 0. Each step lower shifts it left by a fifth of its
            // width.
            Destructor.vars[364] = 0 - (5 - Destructor.hintTimer) * (Destructor.spriteSizes[Destructor.vars[360]*6+4] / 5);
            Destructor.vars[365] = Destructor.screenHeight + offset;
            Destructor.drawSprite(graphics, 30, -1, -1, -1, -1);
        }
        int textOffset = Destructor.spriteSizes[Destructor.vars[12]*6+5];
        if (Destructor.textBlock != null) {
            Destructor.drawTextBlock(graphics, Destructor.textBlock, Destructor.fonts[2]
                    , Destructor.screenWidth - 5, Destructor.screenHeight - 18 - textOffset, 40, 0xFFFFFF, 0xFFC000
                    , 0xFF9700, 0xFF7100, 0, 0, Destructor.screenHeight - 18 - 3 * (Destructor.fonts[2].getHeight() + 0 + 1)
                    - textOffset, Destructor.screenWidth, 3 * (Destructor.fonts[2].getHeight() + 0 + 1), true, 1, 1, 1, 1);
        }
    }

    // Paints the minimap dot of a tile in the colour of the first active zone containing it
    public static final void clampMinimapDot(int mx, int my) {
        int minimapZi = 0;
        while (minimapZi < Destructor.zones.length / 14) {
            // Zones with a nonzero slot 13 are skipped. Drawing goes to Destructor.gfx, not to a
            // passed Graphics.
            if (Destructor.zones[minimapZi * 14 + 13] != 0
                    || Destructor.zones[minimapZi * 14 + 0] > mx
                    || Destructor.zones[minimapZi * 14 + 1] > my
                    || (Destructor.zones[minimapZi * 14 + 0] + Destructor.zones[minimapZi * 14 + 2]) - 1 < mx
                    || (Destructor.zones[minimapZi * 14 + 1] + Destructor.zones[minimapZi * 14 + 3]) - 1 < my) {
                minimapZi++;
                continue;
            }
            if (Destructor.zones[minimapZi * 14 + 12] == 1) {
                Destructor.gfx.setColor(0x51EF69);
            } else {
                Destructor.gfx.setColor(0xDD0012);
            }
            Destructor.gfx.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            Destructor.gfx.fillRect(mx * 2, my * 2, 2, 2);
            break;
        }
    }

    public static final void updateEffects(Graphics graphics) {
        // Each particle is 5 ints: active flag, x, y, remaining life, frame. A particle whose life
        // reaches 0 is still drawn that frame and removed on the next call.
        for (int i = 0; i < Destructor.particles.length / 5; i++) {
            if (Destructor.particles[i*5+0] == 1) {
                if (Destructor.particles[i*5+3] == 0) {
                    // Removes a spent particle by shifting every later 5-int record down one slot
                    // and clearing the active flag of the last slot, so active records stay packed
                    // at the front.
                    for (int j = i; j < Destructor.particles.length / 5 - 1; j++) {
                        Destructor.particles[j*5+0] = Destructor.particles[(j+1)*5+0];
                        Destructor.particles[j*5+1] = Destructor.particles[(j+1)*5+1];
                        Destructor.particles[j*5+2] = Destructor.particles[(j+1)*5+2];
                        Destructor.particles[j*5+3] = Destructor.particles[(j+1)*5+3];
                        Destructor.particles[j*5+4] = Destructor.particles[(j+1)*5+4];
                    }
                    Destructor.particles[(Destructor.particles.length / 5 - 1)*5+0] = 0;
                    // Steps back so the record just shifted into slot i is handled in this same
                    // pass.
                    i--;
                } else {
                    Destructor.vars[340] = Destructor.particles[i*5+1];
                    Destructor.vars[341] = Destructor.particles[i*5+2];
                    Destructor.vars[339] = Destructor.particles[i*5+4];
                    Destructor.drawSprite(graphics, 28, -1, -1, -1, -1);
                    // While paused, particles are drawn but never move, age or pick a new frame.
                    if (!Destructor.paused) {
                        Destructor.particles[i*5+2] = Destructor.particles[i*5+2] - Destructor.randomRange(8, 16);
                        if ((Destructor.screenId == 101 || Destructor.screenId == 107 || Destructor.screenId == 108)
                                && Destructor.particles[i*5+3] < 6) {
                            Destructor.particles[i*5+1] = Destructor.particles[i*5+1] - Destructor.randomRange(2, 6);
                        }
                        Destructor.particles[i*5+3] = Destructor.particles[i*5+3] - 1;
                        // The frame band follows the life left: above 4 uses 8..11, 3..4 uses
                        // 4..7, and 2 or less uses 0..3.
                        if (Destructor.particles[i*5+3] > 4) {
                            Destructor.particles[i*5+4] = Destructor.randomRange(8, 11);
                        } else if (Destructor.particles[i*5+3] > 2) {
                            Destructor.particles[i*5+4] = Destructor.randomRange(4, 7);
                        } else {
                            Destructor.particles[i*5+4] = Destructor.randomRange(0, 3);
                        }
                    }
                }
            }
        }
    }

    public static final void drawScrollingText(Graphics graphics, int c, int top, int bottom, int viewHeight) {
        int y = top - Destructor.scrollPos;
        boolean canUp = false;
        boolean canDown = false;
        graphics.setColor(c);
        graphics.setClip(15, top, Destructor.screenWidth - 30, viewHeight + 0);
        for (int i = 0; i < Destructor.lines.length; i++) {
            // Skips lines that lie wholly above top or start at or below screenHeight + bottom.
            // Each line advances by font height + 1.
            if (y + (Destructor.fonts[2].getHeight() + 0) >= top
                    && y < Destructor.screenHeight + bottom) {
                // Anchor 17 is HCENTER|TOP.
                graphics.drawString(Destructor.lines[i], Destructor.screenWidth / 2, y, 17);
            }
            y += (1 + (Destructor.fonts[2].getHeight() + 0));
        }
        if (Destructor.scrollPos > 0) {
            canUp = true;
        }
        if (Destructor.scrollPos < (Destructor.scrollHeight - viewHeight)) {
            canDown = true;
        }
        drawSoftKeys(graphics, canUp, canDown, 1, 2, -1, -1);
    }

    public static final void drawSoftKeys(Graphics graphics, boolean upArrow, boolean downArrow, int fallbackLef, int fallbackRig, int labelLef, int labelRig) {
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, Destructor.screenHeight - 16, Destructor.screenWidth, 16);
        graphics.setColor(0x4D4D4D);
        graphics.fillRect(0, Destructor.screenHeight - 16 - 1, Destructor.screenWidth, 1);
        // A label other than -1 overrides the fallback. -1 on both leaves that key empty.
        if (labelLef != -1) fallbackLef = labelLef;
        if (labelRig != -1) fallbackRig = labelRig;
        if (fallbackLef != -1) {
            Destructor.vars[16] = 10;
            Destructor.vars[17] = Destructor.screenHeight - 8;
            Destructor.vars[18] = 6;
            Destructor.vars[15] = fallbackLef;
            Destructor.drawSprite(graphics, 1, -1, -1, -1, -1);
        }
        if (fallbackRig != -1) {
            Destructor.vars[16] = Destructor.screenWidth - 10;
            Destructor.vars[17] = Destructor.screenHeight - 8;
            Destructor.vars[18] = 10;
            Destructor.vars[15] = fallbackRig;
            Destructor.drawSprite(graphics, 1, -1, -1, -1, -1);
        }
        if (upArrow) {
            // Screen 101 shows only a centred up arrow. Elsewhere the up and down arrows sit 5
            // pixels right and left of centre.
            if (Destructor.screenId == 101) {
                Destructor.vars[27] = 0;
                Destructor.vars[30] = 3;
                Destructor.vars[28] = Destructor.screenWidth / 2;
                Destructor.vars[29] = Destructor.screenHeight - 8;
                Destructor.drawSprite(graphics, 2, -1, -1, -1, -1);
            } else {
                Destructor.vars[27] = 0;
                Destructor.vars[30] = 6;
                Destructor.vars[28] = (Destructor.screenWidth + 10) / 2;
                Destructor.vars[29] = Destructor.screenHeight - 8;
                Destructor.drawSprite(graphics, 2, -1, -1, -1, -1);
            }
        }
        if (downArrow && Destructor.screenId != 101) {
            Destructor.vars[27] = 1;
            Destructor.vars[30] = 10;
            Destructor.vars[28] = (Destructor.screenWidth - 10) / 2;
            Destructor.vars[29] = Destructor.screenHeight - 8;
            Destructor.drawSprite(graphics, 2, -1, -1, -1, -1);
        }
    }

    public static final void clampCamera(int ux, int uy) {
        Destructor.cameraX = ux - Destructor.screenWidth / 2;
        Destructor.cameraY = uy - Destructor.screenHeight / 2;
        // Clamps to 0..world - screen. A lock forces 0. If the world is narrower than the screen,
        // a non-negative start is clamped to a negative limit. Example: screen 176, world 400, ux
        // 390 gives 302, clamped to 224.
        if (Destructor.cameraX < 0 || Destructor.lockX > 0) {
            Destructor.cameraX = 0;
        } else if (Destructor.cameraX > Destructor.worldWidth - Destructor.screenWidth) {
            Destructor.cameraX = Destructor.worldWidth - Destructor.screenWidth;
        }
        if (Destructor.cameraY < 0 || Destructor.lockY > 0) {
            Destructor.cameraY = 0;
        } else if (Destructor.cameraY > Destructor.worldHeight - Destructor.screenHeight) {
            Destructor.cameraY = Destructor.worldHeight - Destructor.screenHeight;
        }
    }

}
