import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	private static long timer = 0L;

	// Pushes new entries into the effect ring (7 ints each), dropping the oldest ones.
	public static final void addEffect(int x, int y, int flag, int count, int size, int type) {
		if (Destructor.images[Destructor.imageIds[276]] == null || Destructor.images[Destructor.imageIds[324]] == null) {
			return;
		}
		// No effect when one of the tiles below is covered on the upper layers.
		if (y + 1 < Destructor.mapRows && (Destructor.mapLayers[2][y + 1][x] >>> 0 & 3) == 1) {
			return;
		}
		if (y + 2 < Destructor.mapRows && (Destructor.mapLayers[3][y + 2][x] >>> 0 & 3) == 1) {
			return;
		}
		if (y + 3 < Destructor.mapRows && (Destructor.mapLayers[4][y + 3][x] >>> 0 & 3) == 1) {
			return;
		}
		// Each new record shifts every record down one slot, so slot 0 is lost and the last slot
		// takes the new one. When count exceeds the capacity, earlier records from the same call
		// are pushed out too.
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < Destructor.effects.length / 7 - 1; j++) {
				Destructor.effects[j * 7 + 0] = Destructor.effects[(j + 1) * 7 + 0];
				Destructor.effects[j * 7 + 1] = Destructor.effects[(j + 1) * 7 + 1];
				Destructor.effects[j * 7 + 2] = Destructor.effects[(j + 1) * 7 + 2];
				Destructor.effects[j * 7 + 3] = Destructor.effects[(j + 1) * 7 + 3];
				Destructor.effects[j * 7 + 4] = Destructor.effects[(j + 1) * 7 + 4];
				Destructor.effects[j * 7 + 5] = Destructor.effects[(j + 1) * 7 + 5];
				Destructor.effects[j * 7 + 6] = Destructor.effects[(j + 1) * 7 + 6];
			}
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 0] = 1;
			// 32-pixel tiles: tile 3 is centred at 3 * 32 + 16 = 112 before the jitter.
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 1] = x * 32 + 16 + Destructor.randomInt(-4, 4);
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 2] = y * 32 + 16 + Destructor.randomInt(-4, 4);
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 3] = Destructor.randomInt(0, 3);
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 4] = flag;
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 5] = size;
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 6] = type;
		}
	}

	/**
	 * Queues one flash at the centre of tile (x, y) in a ring of 6-int records. It uses the same
	 * shift-down scheme as addEffect, and field 4 always starts at 16.
	 */
	public static final void addFlash(int x, int y, int flag, int size) {
		for (int j = 0; j < Destructor.flashes.length / 6 - 1; j++) {
			Destructor.flashes[j * 6 + 0] = Destructor.flashes[(j + 1) * 6 + 0];
			Destructor.flashes[j * 6 + 1] = Destructor.flashes[(j + 1) * 6 + 1];
			Destructor.flashes[j * 6 + 2] = Destructor.flashes[(j + 1) * 6 + 2];
			Destructor.flashes[j * 6 + 3] = Destructor.flashes[(j + 1) * 6 + 3];
			Destructor.flashes[j * 6 + 4] = Destructor.flashes[(j + 1) * 6 + 4];
			Destructor.flashes[j * 6 + 5] = Destructor.flashes[(j + 1) * 6 + 5];
		}
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 0] = 1;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 1] = x * 32 + 16;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 2] = y * 32 + 16;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 3] = flag;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 4] = 16;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 5] = size;
	}

	public static final void spawnBullets(int count, int id) {
		if (Destructor.images[Destructor.imageIds[336]] == null) {
			return;
		}
		// With count 3, the first three calls only raise shotTimer to 3 and the fourth fires, so a
		// volley comes once every count + 1 calls.
		if (Destructor.shotTimer < count) {
			Destructor.shotTimer++;
			return;
		}
		int sx1 = 0;
		int sy1 = 0;
		int sx2 = 0;
		int sy2 = 0;
		// Unit 0 has one barrel, the others two.
		int n = (id != 0) ? 2 : 1;
		// Barrel offsets sit in the unit's 44-int record. The first barrel is at 14 + 8 *
		// direction and the second two ints after it. Any direction outside 0 to 3 leaves the
		// spawn point at 0, 0.
		switch (Destructor.direction) {
			case 0: {
				sx1 = Destructor.playerX + Destructor.unitData[id * 44 + 14];
				sy1 = Destructor.playerY + Destructor.unitData[id * 44 + 15];
				break;
			}
			case 1: {
				sx1 = Destructor.playerX + Destructor.unitData[id * 44 + 22];
				sy1 = Destructor.playerY + Destructor.unitData[id * 44 + 23];
				break;
			}
			case 2: {
				sx1 = Destructor.playerX + Destructor.unitData[id * 44 + 30];
				sy1 = Destructor.playerY + Destructor.unitData[id * 44 + 31];
				break;
			}
			case 3: {
				sx1 = Destructor.playerX + Destructor.unitData[id * 44 + 38];
				sy1 = Destructor.playerY + Destructor.unitData[id * 44 + 39];
				break;
			}
		}
		if (n == 2) {
			switch (Destructor.direction) {
			case 0: {
				sx2 = Destructor.playerX + Destructor.unitData[id * 44 + 16];
				sy2 = Destructor.playerY + Destructor.unitData[id * 44 + 17];
				break;
			}
		case 1: {
				sx2 = Destructor.playerX + Destructor.unitData[id * 44 + 24];
				sy2 = Destructor.playerY + Destructor.unitData[id * 44 + 25];
				break;
			}
		case 2: {
				sx2 = Destructor.playerX + Destructor.unitData[id * 44 + 32];
				sy2 = Destructor.playerY + Destructor.unitData[id * 44 + 33];
				break;
			}
		case 3: {
				sx2 = Destructor.playerX + Destructor.unitData[id * 44 + 40];
				sy2 = Destructor.playerY + Destructor.unitData[id * 44 + 41];
				break;
			}
			}
		}
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < Destructor.shotParticles.length / 5 - 1; j++) {
				Destructor.shotParticles[j * 5 + 0] = Destructor.shotParticles[(j + 1) * 5 + 0];
				Destructor.shotParticles[j * 5 + 1] = Destructor.shotParticles[(j + 1) * 5 + 1];
				Destructor.shotParticles[j * 5 + 2] = Destructor.shotParticles[(j + 1) * 5 + 2];
				Destructor.shotParticles[j * 5 + 3] = Destructor.shotParticles[(j + 1) * 5 + 3];
				Destructor.shotParticles[j * 5 + 4] = Destructor.shotParticles[(j + 1) * 5 + 4];
			}
			Destructor.shotParticles[(Destructor.shotParticles.length / 5 - 1) * 5 + 0] = 1;
		Destructor.shotParticles[(Destructor.shotParticles.length / 5 - 1) * 5 + 1] = (i == 0) ? sx1 : sx2;
		Destructor.shotParticles[(Destructor.shotParticles.length / 5 - 1) * 5 + 2] = (i == 0) ? sy1 : sy2;
		Destructor.shotParticles[(Destructor.shotParticles.length / 5 - 1) * 5 + 3] = 6;
		Destructor.shotParticles[(Destructor.shotParticles.length / 5 - 1) * 5 + 4] = Destructor.randomInt(8, 11);
		}
		Destructor.shotTimer = 0;
	}

	public static final void spawnSmoke() {
		if (Destructor.images[Destructor.imageIds[372]] == null) {
			return;
		}
		// Smoke is added only on every fifth call. The four calls before it just count smokeTimer
		// from 0 up to 4.
		if (Destructor.smokeTimer < 4) {
			Destructor.smokeTimer++;
			return;
		}
		int sx1 = 0;
		int sy1 = 0;
		int sx2 = 0;
		int sy2 = 0;
		// More smoke the lower the health is against 75% of the unit's maximum.
		int n = 1 + (1 * ((Destructor.unitData[Destructor.unitType * 44 + 2] * 75 / 100) - (Destructor.health * 1)) / (Destructor.unitData[Destructor.unitType * 44 + 2] * 75 / 100));
		// Directions 1 and 3 use one smoke source. Directions 0 and 2 use two, and only those two
		// have a position for the second source.
		int l = (Destructor.direction == 3 || Destructor.direction == 1) ? 1 : 2;
		for (int i = 0; i < l; i++) {
			for (int j = 0; j < n; j++) {
				if (i == 0) {
					switch (Destructor.direction) {
						case 0: {
							sx1 = Destructor.playerX - 25 + Destructor.randomInt(0, 5);
							sy1 = Destructor.playerY - 8 + Destructor.randomInt(0, 30);
							break;
		}
		case 1: {
							sx1 = Destructor.playerX - 20 + Destructor.randomInt(0, 43);
							sy1 = Destructor.playerY + 17 + Destructor.randomInt(0, 5);
							break;
		}
		case 2: {
							sx1 = Destructor.playerX - 25 + Destructor.randomInt(0, 5);
							sy1 = Destructor.playerY - 13 + Destructor.randomInt(0, 27);
							break;
		}
		case 3: {
							sx1 = Destructor.playerX - 20 + Destructor.randomInt(0, 44);
							sy1 = Destructor.playerY + 12 + Destructor.randomInt(0, 5);
							break;
		}
					}
		} else {
					switch (Destructor.direction) {
			case 0: {
							sx2 = Destructor.playerX + 23 + Destructor.randomInt(0, 5);
							sy2 = Destructor.playerY - 8 + Destructor.randomInt(0, 30);
							break;
		}
		case 2: {
							sx2 = Destructor.playerX + 20 + Destructor.randomInt(0, 5);
							sy2 = Destructor.playerY - 13 + Destructor.randomInt(0, 27);
							break;
		}
					}
				}
	for (int k = 0; k < Destructor.smokeParticles.length / 5 - 1; k++) {
					Destructor.smokeParticles[k * 5 + 0] = Destructor.smokeParticles[(k + 1) * 5 + 0];
					Destructor.smokeParticles[k * 5 + 1] = Destructor.smokeParticles[(k + 1) * 5 + 1];
					Destructor.smokeParticles[k * 5 + 2] = Destructor.smokeParticles[(k + 1) * 5 + 2];
					Destructor.smokeParticles[k * 5 + 3] = Destructor.smokeParticles[(k + 1) * 5 + 3];
					Destructor.smokeParticles[k * 5 + 4] = Destructor.smokeParticles[(k + 1) * 5 + 4];
				}
				Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 0] = 1;
				Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 1] = (i == 0) ? sx1 : sx2;
				Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 2] = (i == 0) ? sy1 : sy2;
				Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 3] = Destructor.randomInt(4, 10);
				// The bands are thirds of the same threshold, divided left to right. With a
				// threshold of 150, health above 100 gives field 4 a value from randomInt(8, 11),
				// above 50 from randomInt(4, 7), otherwise from randomInt(0, 3).
				if (Destructor.health > Destructor.unitData[Destructor.unitType * 44 + 2] * 75 / 100 * 2 / 3) {
					Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 4] = Destructor.randomInt(8, 11);
				} else if (Destructor.health > Destructor.unitData[Destructor.unitType * 44 + 2] * 75 / 100 / 3) {
					Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 4] = Destructor.randomInt(4, 7);
				} else {
					Destructor.smokeParticles[(Destructor.smokeParticles.length / 5 - 1) * 5 + 4] = Destructor.randomInt(0, 3);
	}
			}
		}
		Destructor.smokeTimer = 0;
	}

	/**
	 * Calls handleTurn for every object in state 1 or 3 whose pixel position falls inside the
	 * tile, from x * 32 to x * 32 + 31 on each axis. It calls it for all matching objects, not
	 * just the first.
	 */
	private static final void processCell(int x, int y) {
		for (int i = 0; i < Destructor.objects.length / 8; i++) {
			if ((Destructor.objects[i * 8 + 0] == 1 || Destructor.objects[i * 8 + 0] == 3) && Destructor.objects[i * 8 + 1] >= x * 32 && Destructor.objects[i * 8 + 1] <= (x + 1) * 32 - 1
				&& Destructor.objects[i * 8 + 2] >= y * 32 && Destructor.objects[i * 8 + 2] <= (y + 1) * 32 - 1) {
				handleTurn(i, x, y);
			}
		}
	}

	/**
	 * Flags every marker on this tile, so duplicates are all marked.
	 */
	private static final void markVisited(int x, int y) {
		for (int i = 0; i < Destructor.markers.length / 4; i++) {
			if (Destructor.markers[i * 4 + 1] == x && Destructor.markers[i * 4 + 2] == y) {
				Destructor.markers[i * 4 + 0] = 1;
			}
		}
	}

	/**
	 * loadGame reads these eight ints back in this order, taking the first one as level and the
	 * fourth as startScore, so changing the order or count here changes the save format. Profile 0
	 * uses record 3 and any other profile uses record 4.
	 */
	public static final void saveGame(int saveSlot) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(out);
		try {
			os.writeInt(saveSlot);
			os.writeInt(Destructor.unitType);
			os.writeInt(Destructor.score);
			os.writeInt(Destructor.totalScore);
			os.writeInt(Destructor.kills);
			os.writeInt(Destructor.money);
			os.writeInt(Destructor.upgraded ? 1 : 0);
			os.writeInt(Destructor.stage);
			if (Destructor.profile == 0) {
				Destructor.saveRecord(3, out.toByteArray());
			} else {
				Destructor.saveRecord(4, out.toByteArray());
			}
		} catch (Exception ex) {
		} finally {
			try {
				os.close();
				out.close();
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * A record shorter than eight ints ends in an EOFException that is swallowed: the fields read
	 * before it keep their new values and the rest keep their old ones. Afterwards the record is
	 * written again straight away, with nextLevel as its first int.
	 */
	public static final void loadGame() {
		byte[] data;
		if (Destructor.profile == 0) {
			data = Destructor.loadRecord(3);
		} else {
			data = Destructor.loadRecord(4);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(in);
		try {
			Destructor.level = is.readInt();
			Destructor.unitType = is.readInt();
			Destructor.score = is.readInt();
			Destructor.startScore = is.readInt();
			Destructor.kills = is.readInt();
			Destructor.money = is.readInt();
			Destructor.upgraded = (is.readInt() == 0) ? false : true;
			Destructor.stage = is.readInt();
		} catch (Exception ex) {
		} finally {
			try {
				is.close();
				in.close();
			} catch (Exception ex1) {
		}
		}
		Destructor.messageShown = 0;
		saveGame(Destructor.nextLevel);
	}

	public static final void updateCamera() {
		String msg;
		// Ends the camera run once every path point is used, or when the last int of the level's
		// 41-int record is 1.
		if (Destructor.pathIndex >= Destructor.pathPoints.length / 2 || Destructor.levelData[Destructor.level * 41 + 40] == 1) {
			Destructor.changeState(104, false);
			return;
		}
		// The last point of the path is the player himself.
		if (Destructor.pathIndex == Destructor.pathPoints.length / 2 - 1) {
			Destructor.cameraTargetX = Destructor.playerX;
			Destructor.cameraTargetY = Destructor.playerY;
		} else {
			Destructor.cameraTargetX = Destructor.pathPoints[Destructor.pathIndex * 2] * 32 + 16;
			Destructor.cameraTargetY = Destructor.pathPoints[Destructor.pathIndex * 2 + 1] * 32 + 16;
		}
		// Clamps the target so the view stays inside the map. For example, a 240-pixel-wide screen
		// limits the target x to between 120 and mapWidth - 120.
		if (Destructor.cameraTargetX < Destructor.screenWidth / 2) {
			Destructor.cameraTargetX = Destructor.screenWidth / 2;
		} else if (Destructor.cameraTargetX > Destructor.mapWidth - Destructor.screenWidth / 2) {
			Destructor.cameraTargetX = Destructor.mapWidth - Destructor.screenWidth / 2;
		}
		if (Destructor.cameraTargetY < Destructor.screenHeight / 2) {
			Destructor.cameraTargetY = Destructor.screenHeight / 2;
		} else if (Destructor.cameraTargetY > Destructor.mapHeight - Destructor.screenHeight / 2) {
			Destructor.cameraTargetY = Destructor.mapHeight - Destructor.screenHeight / 2;
		}
		// The path only advances when the camera sits exactly on its target. The easing below
		// never overshoots, because each move is at most a sixth of the gap and at least 1, so the
		// camera always lands on the target exactly.
		if (Destructor.cameraX == Destructor.cameraTargetX && Destructor.cameraY == Destructor.cameraTargetY) {
			Destructor.pathIndex++;
			Destructor.message = null;
			Destructor.messageShown = 0;
			// The camera holds for 5 calls before easing towards the last point, and no hint is
			// shown during that hold.
			if (Destructor.pathIndex >= Destructor.pathPoints.length / 2 - 1) {
				Destructor.cameraDelay = 5;
			}
			if (Destructor.options[2] == 1) {
				SoundManager.play(18);
			}
		}
		if (Destructor.message == null) {
			if (Destructor.pathIndex >= Destructor.pathPoints.length / 2 - 1 || Destructor.cameraDelay > 0) {
				Destructor.message = null;
			} else {
				// Hints cycle through texts 109 to 114. hintIndex persists between calls and wraps
				// to 0 after 5.
				switch (Destructor.hintIndex) {
					case 0: {
						msg = Destructor.text(109);
						// The wrap width is the screen width minus 40% minus 5, so a 240-pixel
						// screen gives 139.
						Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 1: {
						msg = Destructor.text(110);
						Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 2: {
						msg = Destructor.text(111);
						Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 3: {
						msg = Destructor.text(112);
						Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 4: {
						msg = Destructor.text(113);
						Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 5: {
						msg = Destructor.text(114);
						Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
				}
				Destructor.messageShown = 1;
				Destructor.hintIndex++;
				if (Destructor.hintIndex > 5) {
					Destructor.hintIndex = 0;
				}
			}
		}
		if (Destructor.cameraDelay > 0) {
			Destructor.cameraDelay--;
		} else {
			// Ease towards the target, at least 1 and at most a fifth of the screen per step.
			int step;
		if (Destructor.cameraX < Destructor.cameraTargetX) {
				// For example, a gap of 100 with a 240-pixel screen closes by 16, then 14, then
				// 11. Below 6 pixels the gap closes by 1 per call.
				step = (Destructor.cameraTargetX - Destructor.cameraX) / 6;
				Destructor.cameraX += (step > 0) ? ((step < Destructor.screenWidth / 5) ? step : (Destructor.screenWidth / 5)) : 1;
			} else if (Destructor.cameraX > Destructor.cameraTargetX) {
				step = (Destructor.cameraX - Destructor.cameraTargetX) / 6;
				Destructor.cameraX -= (step > 0) ? ((step < Destructor.screenWidth / 5) ? step : (Destructor.screenWidth / 5)) : 1;
			}
			if (Destructor.cameraY < Destructor.cameraTargetY) {
				step = (Destructor.cameraTargetY - Destructor.cameraY) / 6;
				Destructor.cameraY += (step > 0) ? ((step < Destructor.screenHeight / 5) ? step : (Destructor.screenHeight / 5)) : 1;
			} else if (Destructor.cameraY > Destructor.cameraTargetY) {
				step = (Destructor.cameraY - Destructor.cameraTargetY) / 6;
				Destructor.cameraY -= (step > 0) ? ((step < Destructor.screenHeight / 5) ? step : (Destructor.screenHeight / 5)) : 1;
			}
		}
	}

	public static final void updateCountdown() {
		String msg;
		if (Destructor.countdown == 0) {
			Destructor.pendingState = 7;
			Destructor.changeState(105, false);
			return;
		}
		// Each number stays up for 8 calls: 7 tick-downs, then the call that resets the ticks and
		// lowers the count.
		if (Destructor.countdownTicks > 0) {
			Destructor.countdownTicks--;
		} else {
			Destructor.countdownTicks = 7;
			Destructor.countdown--;
		}
		if (Destructor.countdown > 0) {
			Destructor.message = Destructor.wrapText(String.valueOf(new StringBuffer().append(Destructor.countdown).append("...")), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
			Destructor.messageShown = 1;
		} else {
			// The call that reaches 0 shows one of texts 133 to 137. The next call switches state
			// with pendingState 7.
			switch (Destructor.randomInt(0, 4)) {
				case 0: {
					msg = Destructor.text(133);
					Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 1: {
					msg = Destructor.text(134);
					Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 2: {
					msg = Destructor.text(135);
					Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 3: {
					msg = Destructor.text(136);
					Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 4: {
					msg = Destructor.text(137);
					Destructor.message = Destructor.wrapText(msg, Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
			}
			Destructor.messageShown = 1;
		}
	}

}
