import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas
implements Runnable {

	//--------------------------------------------------
	// cell erosion & neighbour generation
	public static final void updateCells() {
		for (int ccy = 0; ccy < Destructor.mapHeight; ccy++) {
			for (int ccx = 0; ccx < Destructor.mapWidth; ccx++) {
				// cell is not empty
				if (((Destructor.cellLayers[1][ccy][ccx] >>> 24) & 0x3F) != 63) {
					int activeTimer = (Destructor.cellLayers[2][ccy][ccx] >>> 20) & 0xF;
					// active cell
					if (activeTimer > 0) {
						switch ((Destructor.cellLayers[1][ccy][ccx] >>> 0) & 3) { // cell type
							case 2:
								if (((Destructor.cellLayers[2][ccy][ccx] >>> 2) & 0x7F) > 0) {
									// Types 2 and 3 never decrement the active timer. They stay
									// active until this countdown in bits 2-8 runs out.
									Destructor.cellLayers[2][ccy][ccx] = ((Destructor.cellLayers[2][ccy][ccx] & ~(0x7F << 2)) | (((Destructor.cellLayers[2][ccy][ccx] >>> 2) & 0x7F) - 1) << 2);
								} else {
									drawMinimapDot(ccx, ccy, 0x05, true);
									pushParticleEntry(ccx, ccy, Destructor.randomRange(16, 20), 1, 29, true);
									pushParticleEntry(ccx, ccy, Destructor.randomRange(16, 20), 1, 25, true);
									pushParticleEntry(ccx, ccy, Destructor.randomRange(16, 20), 2,  31, true);
									pushMarkerEntry(ccx, ccy, 0x04, 3, true);
									pushDebrisEntries(ccx, ccy, 2, 6, true);
									pushDebrisEntries(ccx, ccy, 1, 12, true);
									pushDebrisEntries(ccx, ccy, 1, 18, true);

									applyAreaEffect(ccx, ccy, 3, 1);
									
									Destructor.cellLayers[0][ccy][ccx] = (Destructor.cellLayers[0][ccy][ccx] & ~(0x7F << 12)) | (Destructor.randomRange(0, 3) << 12);
									
									// Clearing the type sends the cell to the default branch on
									// later passes. The active timer is still above zero, so it
									// counts down there and then sets the destruct flag.
									Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~3) | 0;
									Destructor.cellLayers[2][ccy][ccx] = (Destructor.cellLayers[2][ccy][ccx] & ~3) | 0;
									
									processCell(ccx, ccy);
									
									// The clip is reset before drawing, and each cell covers 2x2
									// minimap pixels. Cell (5,3) fills x 10..11 and y 6..7.
									Destructor.minimapGraphics.setClip(0, 0, Destructor.minimapWidth, Destructor.minimapHeight);
									Destructor.minimapGraphics.setColor(0);
									Destructor.minimapGraphics.fillRect(ccx * 2, ccy * 2, 2, 2);
									
									if (Destructor.state == 105 && Destructor.options[2] == 1) {
										SoundManager.play(11);
									}
								}
								break;
							case 3:
								if (((Destructor.cellLayers[1][ccy][ccx] >>> 2) & 0x7F) > 0) {
									Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(0x7F << 2)) | (((Destructor.cellLayers[1][ccy][ccx] >>> 2) & 0x7F) - 1) << 2);
								} else {
									drawMinimapDot(ccx, ccy, 0x05, true);
									pushParticleEntry(ccx, ccy, Destructor.randomRange(14, 18), 1, 18, true);
									pushParticleEntry(ccx, ccy, Destructor.randomRange(14, 18), 1, 24, true);
									pushParticleEntry(ccx, ccy, Destructor.randomRange(14, 18), 2,  30, true);
									pushMarkerEntry(ccx, ccy, 0x04, 3, true);
									pushDebrisEntries(ccx, ccy, 1, 6, true);
									pushDebrisEntries(ccx, ccy, 1, 12, true);
									pushDebrisEntries(ccx, ccy, 2, 18, true);

									applyAreaEffect(ccx, ccy, 3, 2);

									Destructor.cellLayers[0][ccy][ccx] = (Destructor.cellLayers[0][ccy][ccx] & ~(0x7F << 12)) | (Destructor.randomRange(0, 3) << 12);
									
									Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~3) | 0;
									Destructor.cellLayers[2][ccy][ccx] = (Destructor.cellLayers[2][ccy][ccx] & ~3) | 0;
									
									processCell(ccx, ccy);
									
									Destructor.minimapGraphics.setClip(0, 0, Destructor.minimapWidth, Destructor.minimapHeight);
									Destructor.minimapGraphics.setColor(0);
									Destructor.minimapGraphics.fillRect(ccx * 2, ccy * 2, 2, 2);
									
									if (Destructor.state == 105 && Destructor.options[2] == 1) {
										SoundManager.play(11);
									}
								}
								break;
							default:
								activeTimer--;
								
								Destructor.cellLayers[2][ccy][ccx] = (Destructor.cellLayers[2][ccy][ccx] & ~(0xF << 20) | (activeTimer << 20));
									
								if (activeTimer == 0) {
									Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~0x80000) | 0x80000;
								}
								break;
						}
					}
					
					// destruct flag (bit 19 of layer 1)
					if ((((Destructor.cellLayers[1][ccy][ccx] >>> 19) & 1) == 1)) {
						int timer = (Destructor.cellLayers[1][ccy][ccx] >>> 9) & 7;
						if (timer == 0) {
							if (((Destructor.cellLayers[1][ccy][ccx] >>> 0) & 3) == 1) { // cell type
								Destructor.cellLayers[0][ccy][ccx] = (Destructor.cellLayers[0][ccy][ccx] & ~(0x7F << 12)) | (pickTileSprite(ccx, ccy) << 12);

								pushParticleEntry(ccx, ccy, Destructor.randomRange(6, 12), 1, 4, true);
								
								spawnShot(ccx, ccy, 1, 3, 3);
								spawnShot(ccx, ccy, 1, 1, 3);
								
								if (Destructor.randomRange(0, 1) == 0) {
									addEffect(ccx, ccy, Destructor.randomRange(8, 15), Destructor.randomRange(5, 10), 1, 10);
								}
								
								// Blast sounds play at most once per 250 ms, however many cells
								// blow up in one pass.
								if (Destructor.state == 105 && Destructor.options[2] == 1 && Destructor.lastBlastSoundTime < System.currentTimeMillis() - 250) {
									SoundManager.play(14);
									Destructor.lastBlastSoundTime = System.currentTimeMillis();
								}
								
								redrawTile(ccx, ccy);
							}
							
							Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~3) | 0;

							// Layers shift down only when the cell is no longer active. Otherwise
							// the flag is just dropped.
							if (((Destructor.cellLayers[2][ccy][ccx] >>> 20) & 0xF) == 0) { // if non active cell
								updateNeighbours(ccx, ccy);
	
								if (((Destructor.cellLayers[1][ccy][ccx] >>> 0) & 3) == 1) {
									// A new type 1 top layer inside the view is destroyed at once
									// with a fresh 3-pass timer. Outside the view it is only armed
									// and handled through the timer branch below.
									if (ccx >= Destructor.viewLeft && ccx <= Destructor.viewRight && ccy >= Destructor.viewTop && ccy <= Destructor.viewBottom) {
										Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(0x80000)) | 0x80000);

										Destructor.cellLayers[0][ccy][ccx] = (Destructor.cellLayers[0][ccy][ccx] & ~(0x7F << 12)) | (pickTileSprite(ccx, ccy) << 12);
										
										Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(3)) | 0);
										// A timer of 3 fires after three more passes through the
										// decrement branch.
										Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~(0x7 << 9) | (0x03 << 9));
										
										applyAreaEffect(ccx, ccy, 2, 0);
										if (Destructor.scoreMode == 0) scoreTileHit(ccx, ccy);
										applyDamage(Destructor.levelParams[Destructor.levelIndex * 41 + 34]);
										
										processCell(ccx, ccy);
									} else {
										Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(0x80000)) | 0x80000);
										Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~(0x7 << 9) | (0x03 << 9));
									}
								}
							} else Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(0x80000)) | 0);
						} else {
							timer--;
							
							Destructor.cellLayers[1][ccy][ccx] = (Destructor.cellLayers[1][ccy][ccx] & ~(0x7 << 9) | (timer << 9));
							
							if (timer == 0 && ((Destructor.cellLayers[1][ccy][ccx] >>> 0) & 3) == 1) {
								// Survival roll with levelParams[+10] as a percent threshold. With
								// 30, a roll of 31..100 survives, a 70% chance. Only a layer 2 of
								// type 1 without bit 30 can survive. It keeps its layer, loses the
								// destruct flag and keeps half its life.
								if (Destructor.randomRange(1, 100) > Destructor.levelParams[Destructor.levelIndex * 41 + 10] && ((Destructor.cellLayers[2][ccy][ccx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[2][ccy][ccx] >>> 30) & 1) != 1) {
									Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(0x80000)) | 0);
									// Integer halving rounds down: 7 becomes 3, and 1 becomes 0.
									Destructor.cellLayers[1][ccy][ccx] = ((Destructor.cellLayers[1][ccy][ccx] & ~(0x7F << 2)) | ((((Destructor.cellLayers[1][ccy][ccx] >>> 2) & 0x7F) * 50) / 100) << 2); // halve life counter
								} else {
									if (Destructor.scoreMode == 0) scoreTileHit(ccx, ccy);
									
									if (((Destructor.cellLayers[1][ccy][ccx] >>> 30) & 1) == 1) applyAreaEffect(ccx, ccy, 2, 0);

									// erase cell from minimap buffer
									if (((Destructor.cellLayers[2][ccy][ccx] >>> 0) & 3) == 0 && ((Destructor.cellLayers[0][ccy][ccx] >>> 12) & 0x7F) < 117) {
										// Only cells with an empty layer 2 and a non-rubble sprite
										// (below 117) are blanked on the minimap.
										Destructor.minimapGraphics.setClip(0, 0, Destructor.minimapWidth, Destructor.minimapHeight);
										Destructor.minimapGraphics.setColor(0);
										Destructor.minimapGraphics.fillRect(ccx * 2, ccy * 2, 2, 2);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	// apply area effect r - radius
	private static final void applyAreaEffect(int ccx, int ccy, int r, int type) {
		// The effect hits a cross: pass 0 walks the row, pass 1 the column. Both are clamped to
		// the map and skip the centre, so no cell is hit twice. With r=3, ccx=1 and mapWidth 10,
		// the row covers x = 0..4 without 1.
		for (int a = 0; a < 2; a++) {
			int hBegin = 0;
			int hEnd = 0;

			if (a == 0) {
				hBegin = ccx - r >= 0 ? ccx - r : 0;
				hEnd = ccx + r < Destructor.mapWidth ? ccx + r : Destructor.mapWidth - 1;
			} else {
				hBegin = ccy - r >= 0 ? ccy - r : 0;
				hEnd = ccy + r < Destructor.mapHeight ? ccy + r : Destructor.mapHeight - 1;
			}
			
			for (int h = hBegin; h <= hEnd; h++) {
				int cx = 0;
				int cy = 0;

				if (a == 0) {
					cx = h; cy = ccy; if (cx == ccx) continue;
				} else {
					cx = ccx; cy = h; if (cy == ccy) continue;
				}
				
				switch ((Destructor.cellLayers[1][cy][cx] >>> 0) & 3) { // cell type
					case 0:
						// Damage is applied only for cells inside the inclusive view rectangle,
						// but processCell and the sprite changes run for every cell in range.
						if (cx >= Destructor.viewLeft && cx <= Destructor.viewRight && cy >= Destructor.viewTop && cy <= Destructor.viewBottom) {
							// damage
							switch (type) {
								case 1: applyDamage(Destructor.levelParams[Destructor.levelIndex * 41 + 36]);  break;
								case 2: applyDamage(Destructor.levelParams[Destructor.levelIndex * 41 + 37]);  break;
							}
						}
						
						processCell(cx, cy);
						
						if (type == 1 || type == 2) markVisited(cx, cy);
						
						switch (type) {
							case 0:
								Destructor.cellLayers[0][cy][cx] = (Destructor.cellLayers[0][cy][cx] & ~(0x7F << 12)) | (pickTileSprite(ccx, ccy) << 12); // sprite picked from the centre cell

								redrawTile(cx, cy);
								break;
							case 1:
							case 2:
								if (((Destructor.cellLayers[0][cy][cx] >>> 12) & 0x7F) >= 117) eraseCell(cx, cy);
								
								break;
						}
						break;
					case 1:
						switch (type) {
							case 0: applyCellEffect(cx, cy, Destructor.levelParams[Destructor.levelIndex * 41 + 17] - Destructor.randomRange(0, Destructor.levelParams[Destructor.levelIndex * 41 + 18]), 1); break;
							case 1:
								// Bit 30 marks these layers. Later, a marked layer 2 can never
								// pass the survival roll in updateCells. Once shifted into layer
								// 1, the mark makes its destruction trigger another area effect.
								applyCellEffect(cx, cy, (Destructor.cellLayers[1][cy][cx] >>> 2) & 0x7F, 0);
								
								// set bit 30 on layers 2-4
								Destructor.cellLayers[2][cy][cx] = (Destructor.cellLayers[2][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.cellLayers[3][cy][cx] = (Destructor.cellLayers[3][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.cellLayers[4][cy][cx] = (Destructor.cellLayers[4][cy][cx] & 0xBFFFFFFF | (1 << 30));
								break;
							case 2:
								applyCellEffect(cx, cy, (Destructor.cellLayers[1][cy][cx] >>> 2) & 0x7F, 0);
								
								// set bit 30 on layers 2-4
								Destructor.cellLayers[2][cy][cx] = (Destructor.cellLayers[2][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.cellLayers[3][cy][cx] = (Destructor.cellLayers[3][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.cellLayers[4][cy][cx] = (Destructor.cellLayers[4][cy][cx] & 0xBFFFFFFF | (1 << 30));
								break;
						}
						break;
					// Arming a type 2 or 3 neighbour with active timer 1 and a zero countdown
					// makes it explode on its next visit. Cells are scanned row by row, so a
					// neighbour to the right or below blows up in the same updateCells pass, and
					// one above or to the left waits for the next. Type 2 keeps its countdown in
					// layer 2 and type 3 in layer 1, matching updateCells.
					case 2: Destructor.cellLayers[2][cy][cx] = (Destructor.cellLayers[2][cy][cx] & ~(0xF << 20) | (0x01 << 20)); Destructor.cellLayers[2][cy][cx] = (Destructor.cellLayers[2][cy][cx] & ~(0x7F << 2) | (0)); break;
					case 3: Destructor.cellLayers[2][cy][cx] = (Destructor.cellLayers[2][cy][cx] & ~(0xF << 20) | (0x01 << 20)); Destructor.cellLayers[1][cy][cx] = (Destructor.cellLayers[1][cy][cx] & ~(0x7F << 2) | (0)); break;
				}

				switch (type) {
					case 0: pushParticleEntry(cx, cy, Destructor.randomRange(4, 8), 1, 0, true); break;
					case 1:
					case 2: addEffect(cx, cy, Destructor.randomRange(25, 45), Destructor.randomRange(20, 35), 1, 3); break;
				}
			}
		}
	}

	//--------------------------------------------------
	private static final void updateNeighbours(int ccx, int ccy) {
		// ln ends as the highest layer whose type was 1 before the shift, read before that layer
		// is overwritten. Layer 1 was already cleared by the caller. If no layer qualifies, ln
		// stays 0 and the neighbours' layer 0 is rewritten.
		int ln = 0;
		int ct = (Destructor.cellLayers[1][ccy][ccx] >>> 24) & 0x3F; // get type of core
		
		for (int z = 1; z < 5; z++) {
			// remember the last layer of type 1
			if (((Destructor.cellLayers[z][ccy][ccx] >>> 0) & 3) == 1) ln = z;

			// An empty upper layer clears this one and keeps only the core type, so a layer above
			// a gap moves down on the next iteration.
			if (z != 4 && ((Destructor.cellLayers[z + 1][ccy][ccx] >>> 0) & 3) != 0) {
				Destructor.cellLayers[z][ccy][ccx] = Destructor.cellLayers[z + 1][ccy][ccx]; // shift the next layer down
			} else {
				Destructor.cellLayers[z][ccy][ccx] = 0; Destructor.cellLayers[z][ccy][ccx] = (Destructor.cellLayers[z][ccy][ccx] & ~(0x3F << 24) | (ct << 24)); // clear layer, keep core type
			}
		}

		// top
		if (ccy > 0 && ccy > Destructor.coreData[ct * 14 + 1]) {
			if (Destructor.coreData[((Destructor.cellLayers[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 9] == 2) {
				switch ((Destructor.cellLayers[ln][ccy - 1][ccx] >>> 12) & 0x7F) {
					case 0x14:
					case 0x1C:
					case 0x1D:
					case 0x6C:
					case 0x6D:
					case 0x6E:
						// coreData uses 14 ints per core type. Column [0] and column [0]+[2]-1
						// count as the edge columns: with [0]=4 and [2]=3 these are 4 and 6. This
						// branch reads the neighbour's core type, while case 0x60 below uses this
						// cell's ct.
						if (ccx == Destructor.coreData[((Destructor.cellLayers[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 0]) {
							Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x72 << 12));
						} else if (ccx == Destructor.coreData[((Destructor.cellLayers[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 0] + Destructor.coreData[((Destructor.cellLayers[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 2] - 1) {
							Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x73 << 12));
						} else Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x28 << 12));
						break;
				}
			} else {
				switch ((Destructor.cellLayers[ln][ccy - 1][ccx] >>> 12) & 0x7F) {
					case 0x14:
					case 0x1C: Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x28 << 12)); break;
					case 0x15:
					case 0x1D: Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x29 << 12)); break;
					case 0x1B: Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x27 << 12)); break;
					case 0x1E: Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x2A << 12)); break;
					case 0x60:
						if (ccx == Destructor.coreData[ct * 14 + 0]) {
							Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x57 << 12));
						} else if (ccx == Destructor.coreData[ct * 14 + 0] + Destructor.coreData[ct * 14 + 2] - 1) {
							Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x5A << 12));
						} else {
							switch (Destructor.randomRange(0, 1)) {
								case 0: Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x58 << 12)); break;
								case 1: Destructor.cellLayers[ln][ccy - 1][ccx] = (Destructor.cellLayers[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x59 << 12)); break;
							}
						}
						break;
				}
			}
		}

		// bottom
		if (ccy < Destructor.mapHeight - 1 && ccy < Destructor.coreData[ct * 14 + 1] + Destructor.coreData[ct * 14 + 3] - 1) {
			switch ((Destructor.cellLayers[ln][ccy + 1][ccx] >>> 12) & 0x7F) {
				case 0x14:
				case 0x15:
				case 0x1C:
				case 0x1D: Destructor.cellLayers[ln][ccy + 1][ccx] = (Destructor.cellLayers[ln][ccy + 1][ccx] & ~(0x7F << 12) | (0x17 << 12)); break;
				case 0x1B: Destructor.cellLayers[ln][ccy + 1][ccx] = (Destructor.cellLayers[ln][ccy + 1][ccx] & ~(0x7F << 12) | (0x19 << 12)); break;
				case 0x1E: Destructor.cellLayers[ln][ccy + 1][ccx] = (Destructor.cellLayers[ln][ccy + 1][ccx] & ~(0x7F << 12) | (0x62 << 12)); break;
			}
		}
	}
	
	// pick tile level sprite
	private static final int pickTileSprite(int ccx, int ccy) {
		int r = 0;
		
		int ct = (Destructor.cellLayers[1][ccy][ccx] >>> 24) & 0x3F; 
		
		// 63 is the all-ones value of the 6-bit core type field and marks a cell without a core.
		// Every sprite returned here lies in 0x75..0x7F (117..127), which is why other code tests
		// "sprite >= 117" to recognise rubble left by this method. A coreData category other than
		// 0, 1 or 2 returns 0.
		if (ct == 63) r = 0x75;
		else {
			switch (Destructor.coreData[ct * 14 + 9]) {
				case 0: switch (Destructor.randomRange(0, 2)) { case 0: r = 0x78; break; case 1: r = 0x79; break; case 2: r = 0x7A; break; } break;
				case 1: switch (Destructor.randomRange(0, 3)) { case 0: r = 0x7B; break; case 1: r = 0x7C; break; case 2: r = 0x7D; break; case 3: r = 0x7E; break; } break;
				case 2: switch (Destructor.randomRange(0, 2)) { case 0: r = 0x76; break; case 1: r = 0x77; break; case 2: r = 0x7F; break; } break;
			}
		}
		
		return r;
	}
	
	//--------------------------------------------------
	public static final void updateFlags() {
		int f = 0;
		
		for (int z = 0; z < 5; z++) {
			for (int cy = 0; cy < Destructor.mapHeight; cy++) {
				for (int cx = 0; cx < Destructor.mapWidth; cx++) {
					// The flag starts set and is cleared when a type 1 layer z+k in row cy+k is
					// not flagged for destruction and shows a non-solid sprite. For layer 2 the
					// active timer must also be zero. Empty layers above 0 always get 0.
					f = 1;
					
					if (z > 0 && ((Destructor.cellLayers[z][cy][cx] >>> 0) & 3) == 0) {
						f = 0;
					} else {
						switch (z) {
							case 0:
								if (((Destructor.cellLayers[1][cy][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy, 1)) {
									f = 0;
								}
								// falls through to the checks of the cells below
							case 1:
								// Row bounds are checked before indexing, so cells near the bottom
								// edge skip the checks that would fall outside the map.
								if (cy + 1 < Destructor.mapHeight && ((Destructor.cellLayers[2][cy + 1][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy + 1][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 1, 2) && ((Destructor.cellLayers[2][cy + 1][cx] >>> 20) & 0xF) == 0) {
									f = 0;
								}
								if (cy + 2 < Destructor.mapHeight && ((Destructor.cellLayers[3][cy + 2][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy + 2][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 2, 3)) {
									f = 0;
								}
								if (cy + 3 < Destructor.mapHeight && ((Destructor.cellLayers[4][cy + 3][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy + 3][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 3, 4)) {
									f = 0;
								}
								break;
							case 2:
								if (cy + 1 < Destructor.mapHeight && ((Destructor.cellLayers[3][cy + 1][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy + 1][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 1, 3)) {
									f = 0;
								}
								if (cy + 2 < Destructor.mapHeight && ((Destructor.cellLayers[4][cy + 2][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy + 2][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 2, 4)) {
									f = 0;
								}
								break;
							case 3:
								if (cy + 1 < Destructor.mapHeight && ((Destructor.cellLayers[4][cy + 1][cx] >>> 0) & 3) == 1 && ((Destructor.cellLayers[1][cy + 1][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 1, 4)) {
									f = 0;
								}
								break;
						}
					}
					
					// Bit 31 is the sign bit, so reading this flag needs >>> or a mask rather than
					// a signed comparison.
					Destructor.cellLayers[z][cy][cx] = (Destructor.cellLayers[z][cy][cx] & ~(1 << 31)) | (f != 0 ? 1 << 31 : 0);
				}
			}
		}
	}

	private static boolean isSolidTile(int cx, int cy, int z) {
		boolean f = false;
		
		// Only the listed sprite indices count as solid. Any other index returns false.
		switch ((Destructor.cellLayers[z][cy][cx] >>> 12) & 0x7F) {
			case 0x13:
			case 0x16:	case 0x17:	case 0x19:
			case 0x4B:	case 0x4C:	case 0x4D:
			case 0x4E:	case 0x4F:	case 0x51:
			case 0x5F:
			case 0x62:
				f = true;
				break;
		}
		
		return f;
	}

}
