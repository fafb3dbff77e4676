/*
 * Renders and simulates a tile-based driving and demolition game on a MIDP Canvas. drawMap paints
 * a five-layer tile map, the player vehicle, creatures and several particle pools, while
 * updateCells, moveAndCollide, applyAreaEffect and updateWildlife change that same map and those
 * pools. Nearly all state lives in static fields of Destructor: each tileMap cell packs type,
 * life, countdown, graphic, timer and zone index into bit fields, and the pools are flat arrays of
 * fixed-size records. Spawn methods drop the oldest record and append the new one at the end,
 * while drawMap draws and ages the records and compacts those that have finished. The Canvas
 * instance runs the 80 ms loop of Destructor.update and repaint, and forwards key, pointer, size
 * and visibility events to Destructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	/** Thread instance. */
	public static Thread gameThread = null;
	/** Game instance. */
	public static Destructor game = null;
	/**
	 * run loops while this is true; clearing it ends the loop after the frame in progress,
	 * including that frame's sleep.
	 */
	public static boolean running = true;

	/**
	 * Milliseconds from lastT to the end of the latest serviceRepaints, as computed in run.
	 */
	private static long	dt				= 0;
	/**
	 * Time stamp taken in run after each sleep, so the next frame's dt is measured from the start
	 * of its update.
	 */
	private static long	lastT			= 0;

	/**
	 * Canvas size captured by the constructor and by sizeChanged. Drawing code reads
	 * Destructor.screenWidth and screenHeight instead, which the constructor fills from these.
	 */
	static int screenWidth = 0, screenHeight = 0;

	static boolean needsRedraw = false;

	/** Loop positions shared by drawMap and drawMinimap. */
	static int layer, row, col, tileX, tileY, firstCol, lastCol, firstRow, lastRow, startX, startY;
	/** When the last throttled sound effect played; these play at most once per 250 ms. */
	static long lastSoundTime = 0;
	/** Type (11 to 16) of the last pickup taken; drawMap shows its icon while flashTimer runs. */
	static int pickupType = 0;
	/** Point the intro camera of updateCamera eases towards. */
	static int cameraTargetX = 0, cameraTargetY = 0;
	/** Counts the spawnSmoke calls between two puffs. */
	static int smokeTimer = 0;

	/**
	 * Paints the loading screen: a full-screen fill, the menu backdrop once menuOpened, a bordered
	 * band over the middle half of the height, a progress bar and caption string 177. The bar
	 * length comes from imagesLoaded over imagesToLoad, so the method keeps no state of its own
	 * and can be called again at any point while images load.
	 */
	public static final void drawLoadingScreen( final Graphics g )
	{
		g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
		g.setColor( 0x2A120B );
		g.fillRect(0, 0, Destructor.screenWidth, Destructor.screenHeight);

		// The backdrop is drawn only after the menu has first opened; drawTiles is also skipped
		// while the image named by layoutData slot 36 is still null.
		if (Destructor.menuOpened)
		{
			Destructor.drawLayer(g, 0);
			if (Destructor.images[Destructor.layoutData[36]] != null)
			{
				Destructor.drawTiles(g);
			}
		}

		// The clip is set back to the whole screen so the band is not cut by whatever clip the
		// backdrop calls left behind.
		g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);

		g.setColor( 0x000000 );
		// The outer band is 3 px taller than the inner band at top and bottom, leaving a thin
		// border: with screenHeight 320 the outer band starts at y 77 and is 166 px high, the
		// inner one starts at y 80 and is 160 px high.
		g.fillRect( 0, (Destructor.screenHeight / 4) - 3, Destructor.screenWidth, Destructor.screenHeight - 2 * (Destructor.screenHeight / 4) + 6 );
		
		g.setColor( 0x69452A );
		g.fillRect( 0, (Destructor.screenHeight / 4), Destructor.screenWidth, Destructor.screenHeight - 2 * (Destructor.screenHeight / 4) );
		
		// Progress bar frame, background and fill
		g.setColor( 0xffffff );
		// The bar is centred in half the screen width. With screenWidth 240 the frame starts at x
		// 59 and is 122 by 12 px, the black well starts at x 60 and is 120 by 10, and the fill
		// starts at x 61 with room for 118 by 8.
		g.fillRect(((Destructor.screenWidth - (Destructor.screenWidth / 2)) / 2) - 1, ((Destructor.screenHeight / 2) + 10) - 1, (Destructor.screenWidth / 2) + 2, 12 );
		g.setColor( 0x000000 );
		g.fillRect(((Destructor.screenWidth - (Destructor.screenWidth / 2)) / 2) - 0, ((Destructor.screenHeight / 2) + 10) - 0, (Destructor.screenWidth / 2) + 0, 10 );
		
		g.setColor( 0xFED801 );
		// Fill width is (half width - 2) * imagesLoaded / imagesToLoad, so 10 of 20 images on a
		// 240 px screen gives 59 px. When imagesToLoad is 0 the bar is drawn full, and nothing is
		// divided by zero.
		g.fillRect(((Destructor.screenWidth - (Destructor.screenWidth / 2)) / 2) + 1, ((Destructor.screenHeight / 2) + 10) + 1, (((Destructor.imagesToLoad > 0) ? (((Destructor.screenWidth / 2) - 2) * Destructor.imagesLoaded) / Destructor.imagesToLoad : (Destructor.screenWidth / 2) - 2)), 8 );

		// The caption is anchored by its bottom centre 10 px above the middle of the screen, just
		// above the bar.
		Destructor.drawScrollingText(g, new String[] { Destructor.getString( 177 ) }, Destructor.fonts[2], Destructor.screenWidth / 2, (Destructor.screenHeight / 2) - 10, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0xFFC000, 0xFF9700, 0xFF7100, 0, 7, 0, Destructor.screenWidth - 1 - 13, Destructor.screenHeight, true, 0, 1, 0, 0);		
	}

	/**
	 * Draws one frame of the level and ages the effect pools. Layers 0 to 4 are drawn back to
	 * front, and within a layer row by row from the top, so later rows overlap earlier ones. On
	 * layer 1, at the row holding the player's bottom edge (maxExcludeY), the effects, the
	 * creatures at or above that row, the vehicle, its bullets and its smoke are drawn; lower
	 * creatures follow after layer 1's rows. Pickups, run-over creatures, the pickup icon, the
	 * cross pieces and the particle pools come last, over all layers. Most pool counters stop
	 * while Destructor.paused, but drawing goes on.
	 */
	public static final void drawMap( final Graphics g )
	{
		// Columns per row of the tile sheet, read from slot 1 of the six-int imageInfo record for
		// the image that layoutData slot 60 names. It turns a tile index into a sheet column and
		// row below.
		int blockCols = Destructor.imageInfo[ (Destructor.layoutData[60] * 6) + 1 ];
		// The same count for the overlay sheet named by layoutData slot 348, used with images[31]
		// for the overlay tiles on layer 1.
		int passCols = Destructor.imageInfo[ (Destructor.layoutData[348] * 6) + 1 ];

		// Visible columns come from the camera, with viewX as a margin taken off both sides. With
		// worldCameraX 100, screenWidth 240 and viewX 0, firstCol is 3 and lastCol is (100 + 239)
		// / 32 = 10.
		firstCol = ( Destructor.worldCameraX / 32 );
		lastCol = ( Destructor.worldCameraX + Destructor.screenWidth - 1 - Destructor.viewX * 2 ) / 32;

		// Screen x of firstCol's left edge. In the example above it is -100 + 96 = -4, so the
		// first column starts 4 px off screen.
		startX = -Destructor.worldCameraX + ( firstCol * 32 ) + Destructor.viewX;
		// Turns lastCol into an exclusive bound that still includes the partly visible last
		// column. Once lastCol equals mapCols it is already the right bound, and one more would
		// step past the map.
		if ( lastCol < Destructor.mapCols )
		{
			lastCol++;
		}

		// Rows are computed the same way as columns, with viewY as the vertical margin.
		firstRow = ( Destructor.worldCameraY / 32 );
		lastRow = ( Destructor.worldCameraY + Destructor.screenHeight - 1 - ( Destructor.viewY * 2 ) ) / 32;

		startY = -Destructor.worldCameraY + ( firstRow * 32 ) + Destructor.viewY;
		
		if ( lastRow < Destructor.mapRows )
		{
			lastRow++;
		}		

		for ( layer = 0; layer < 5; layer++ )
		{
			// A tile on layer z at row r is drawn where row r - (z - 1) would be, because tileY
			// restarts at startY while firstRow moves one row further down per layer from layer 2
			// on. Layer 2 is thus shifted up one row, layer 3 two rows and layer 4 three. lastRow
			// grows by one per layer, capped at mapRows, so the bottom of the screen stays
			// covered. updateFlags and addEffect test the rows below a cell with the same offsets.
			if ( layer > 1 )
			{
				firstRow++;
				if ( lastRow + 1 <= Destructor.mapRows )
				{
					lastRow++;
				}
			}

			for ( row = firstRow, tileY = startY; row < lastRow; row++ )
			{
				for ( col = firstCol, tileX = startX; col < lastCol; col++ )
				{
					// Bit 31 is the draw flag that updateFlags computes; a cell hidden behind a
					// covering block of a higher layer is skipped.
					if ((((Destructor.tileMap[ layer ][ row ][ col ] >>> 31) & 0x1) == 1))
					{
						int drawX = tileX;
						// A cell with a nonzero type in its low two bits is drawn raised by 8 px
						// per unit of the three-bit countdown in layer 1 bits 9..11. updateCells
						// lowers that countdown by one per call, so a countdown of 3 draws the
						// tile 24 px higher and it sinks back as the count runs out.
						int drawY = tileY - (((Destructor.tileMap[ layer ][ row ][ col ] >>> 0) & 0x3) != 0 ? ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 9) & 0x7) * 8 : 0);

						// Bits 12..18 hold the graphic index, 0 to 127.
						int imgCoord = ((Destructor.tileMap[ layer ][ row ][ col ] >>> 12) & 0x7F);

						// A layer-2 block of type 1 whose timer (bits 20..23) is running shakes up
						// to 3 px on both axes. A cell whose layer-1 collapse flag (bit 19) is set
						// and whose layer-1 type is 1 jitters sideways by -3 to 1 px instead.
						// Neither happens while paused, so a paused frame is drawn still.
						if ( layer == 2 && ((Destructor.tileMap[ 2 ][ row ][ col ] >>> 20) & 0xF) > 0 && ((Destructor.tileMap[ 2 ][ row ][ col ] >>> 0) & 0x3) == 1 && !Destructor.paused)
						{
							drawX += Destructor.randomBetween( -3, 3 );
							drawY += Destructor.randomBetween( -3, 3 );
						}
						else if ( layer > 0 && ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 19) & 0x1) == 1 && ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 0) & 0x3) == 1 && !Destructor.paused )
						{
							drawX += Destructor.randomBetween( -3, 1 );
						}

						// Tiles 64 and above come from the second tile sheet
						int section = (imgCoord > 63 ? 23 : 22);
						
						// Indices 64..127 map onto the second sheet's 0..63.
						imgCoord = (imgCoord > 63 ? imgCoord - 64 : imgCoord);

						// The clip is the 32x32 cell and the whole sheet is drawn offset so the
						// wanted tile lands in it; with blockCols 8 and tile 19 (column 3, row 2)
						// the sheet is drawn at drawX-96, drawY-64.
						g.setClip(drawX, drawY, 32, 32);
						g.drawImage( Destructor.images[ section ], drawX - (imgCoord % blockCols * 32) , drawY - (imgCoord / blockCols * 32), Graphics.TOP  | Graphics.LEFT );

						
						// Layer-1 blocks of type 1 that are not collapsing and belong to a zone
						// (bits 24..29 not 63) get overlay tile 8, 9 or 10 from images[31], picked
						// by (col + row) % 3, which makes a diagonal pattern; cell (4, 2) gives 0
						// and so overlay 8. The 32x32 clip set for the base tile still applies.
						if ( layer == 1 && ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 0) & 0x3) == 1 && (((Destructor.tileMap[ 1 ][ row ][ col ] >>> 19) & 0x1)) == 0 && ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 24) & 0x3F) != 63 )
						{
							switch ( (col + row) % 3 )
							{
								case 0:
								{
									imgCoord = 8;
									break;
								}
								case 1:
								{
									imgCoord = 9;
									break;
								}
								case 2:
								{
									imgCoord = 10;
									break;
								}
							}

							// The overlay tile is cut out of its sheet the same way as the base
							// tile, with passCols columns per sheet row.
							g.drawImage( Destructor.images[ 31 ], drawX - (imgCoord % passCols * 32) , drawY - (imgCoord / passCols * 32), Graphics.TOP | Graphics.LEFT );
						}

						// Extra drawing for layer-1 cells whose layer-2 timer is running. A
						// pushable block (type 3) shows its remaining life from bits 2..8 as a
						// number once that life is below field 32 of the level (levelParams holds
						// 41 ints per levelGroup). A type-2 cell adds one spark with a life of 8
						// to 12 per unpaused frame until updateCells detonates it.
						if ( layer == 1 && ((Destructor.tileMap[ 2 ][ row ][ col ] >>> 20) & 0xF) > 0 )
						{							
							if ( ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 0) & 0x3) == 3 && (((Destructor.tileMap[ 1 ][ row ][ col ] >>> 2) & 0x7F) < Destructor.levelParams[ 32 + Destructor.levelGroup * 41 ])  )
							{
								// The clip is widened because the cell clip above may be shifted
								// by the lift and jitter, while the number is placed at the cell's
								// unshifted position, centred on the cell.
								g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
								g.setColor( 0xffffff );
								g.drawString( ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 2) & 0x7F) + "", (col * 32) - Destructor.worldCameraX + Destructor.viewX + 16 - Destructor.textWidth( (((Destructor.tileMap[ 1 ][ row ][ col ] >>> 2) & 0x7F) + ""), Destructor.fonts[2] ) / 2, (row * 32) - Destructor.worldCameraY + Destructor.viewY + 16 - ((Destructor.fonts[2].getHeight() + 0) / 2), Graphics.LEFT | Graphics.TOP );
							}
							else if ( ((Destructor.tileMap[ 1 ][ row ][ col ] >>> 0) & 0x3) == 2 && !Destructor.paused )
							{
								spawnSparks( col, row, Destructor.randomBetween( 8, 12 ), 1, 0, true );
							}
						}
					}

					// Layer 0's low eight bits are frame pieces around a zone, the bits
					// checkLevelProgress clears once a zone is emptied: bit 0 top-left corner, bit
					// 1 bottom-left, bit 2 top-right, bit 3 bottom-right, bit 4 left edge, bit 5
					// right edge, bit 6 top edge, bit 7 bottom edge. Each set bit draws sprite 29
					// with its own frame at the cell's pixel origin.
					if ( layer == 0 && (Destructor.tileMap[ 0 ][ row ][ col ] & 0xFF) != 0 )
					{
						// Slots 352 and 353 are sprite 29's position and 351 its frame; each set
						// bit rewrites 351 before drawing, so a corner cell with several bits
						// shows several pieces.
						Destructor.layoutData[ 352 ] = col * 32;						
						Destructor.layoutData[ 353 ] = row * 32;						
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 3) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 2;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 1) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 3;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 2) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 6;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 0) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 7;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 7) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 1;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 6) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 5;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 5) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 0;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.tileMap[ 0 ][ row ][ col ] >>> 4) & 0x1) != 0 )
						{							
							Destructor.layoutData[ 351 ] = 4;
							Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
						}
					}

					tileX += 32;
				}

				// This block sits inside the row loop, so when the player's bottom row is outside
				// firstRow..lastRow none of what follows is drawn and those pools are not aged
				// this frame.
				if ( layer == 1 && row == Destructor.maxExcludeY )
				{
					// Effect records are 7 ints: active flag, x, y, variant 0..3, first-phase
					// count, second-phase count and start delay. A record waits out its delay,
					// then shows sprite 23 while the first count runs down, then sprite 27 while
					// the second runs down, and is removed once all three are zero.
					for ( int i = 0; i < Destructor.effects.length / 7; i++ )
					{
						if ( Destructor.effects[ (i * 7) + 0 ] == 1 )
						{
							if ( Destructor.effects[ (i * 7) + 6 ] > 0 )
							{
								if ( !Destructor.paused )
								{
									Destructor.effects[ (i * 7) + 6 ]--;
								}
							}
							else if ( Destructor.effects[ (i * 7) + 4 ] > 0 )
							{
								if ( !Destructor.paused )
								{
									Destructor.effects[ (i * 7) + 4 ]--;
								}

								Destructor.layoutData[ 280 ] = Destructor.effects[ ( i * 7 ) + 1 ];
								Destructor.layoutData[ 281 ] = Destructor.effects[ ( i * 7 ) + 2 ];
								// Frame = variant * 2 + count % 2, so each variant flips between
								// two frames: variant 2 with 7 left gives frame 5, then frame 4.
								Destructor.layoutData[ 279 ] = (Destructor.effects[ ( i * 7 ) + 3 ] * 2) + (Destructor.effects[ ( i * 7 ) + 4 ] % 2);
								
								Destructor.drawSprite( g, 23, -1, -1, -1, -1 );
							}
							else if ( Destructor.effects[ ( i * 7 ) + 5 ] > 0 )
							{
								if ( !Destructor.paused )
								{
									Destructor.effects[ ( i * 7 ) + 5 ]--;
								}

								Destructor.layoutData[ 328 ] =  Destructor.effects[ ( i * 7 ) + 1 ];
								Destructor.layoutData[ 329 ] =  Destructor.effects[ ( i * 7 ) + 2 ];
								Destructor.layoutData[ 327 ] = (Destructor.effects[ ( i * 7 ) + 3 ] * 2) + (Destructor.effects[ ( i * 7 ) + 5 ] % 2);			

								Destructor.drawSprite( g, 27, -1, -1, -1, -1 );
							}
							else
							{
								// Finished: shift the following entries down over this one
								for ( int j = i; j < (Destructor.effects.length / 7) - 1; j++ )
								{
									Destructor.effects[ ( j * 7 ) + 0 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 0 ];
									Destructor.effects[ ( j * 7 ) + 1 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 1 ];
									Destructor.effects[ ( j * 7 ) + 2 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 2 ];
									Destructor.effects[ ( j * 7 ) + 3 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 3 ];
									Destructor.effects[ ( j * 7 ) + 4 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 4 ];
									Destructor.effects[ ( j * 7 ) + 5 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 5 ];
									Destructor.effects[ ( j * 7 ) + 6 ] = Destructor.effects[ ( ( j + 1 ) * 7 ) + 6 ];
								}
								// The last slot keeps a copy of its old record, so only its active
								// flag is cleared; i-- makes the loop look at index i again, which
								// now holds the record that followed. Each pool drawn below is
								// compacted the same way.
								Destructor.effects[ ( ( Destructor.effects.length / 7 ) - 1 ) * 7 + 0 ] = 0;											
								i--;
							}
						}
					}

					// Creature records are 8 ints: state (1 and 3 are wandering kinds, 2 is being
					// run over), x and y in map pixels, direction 0..7, base frame, walk toggle or
					// counter, step timer, and a variant that adds 6 frames per step. State-3
					// creatures are kept inside the map by half the sprite's size, read from slots
					// 4 and 5 of the imageInfo record for layoutData slot 180.
					for ( int i = 0; i < Destructor.creatures.length / 8; i++ )
					{
						if ( Destructor.creatures[ ( i * 8 ) + 0 ] == 3 )
						{
							if ( Destructor.creatures[ ( i * 8 ) + 1 ] < Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 4 ] / 2 )
							{
								Destructor.creatures[ ( i * 8 ) + 1 ] = Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 4 ] / 2;
							}
							else if ( Destructor.creatures[ ( i * 8 ) + 1 ] > Destructor.mapPixelWidth - (Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 4 ] / 2) )
							{
								Destructor.creatures[ ( i * 8 ) + 1 ] = Destructor.mapPixelWidth - (Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 4 ] / 2);
							}

							if ( Destructor.creatures[ ( i * 8 ) + 2 ] < Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 5 ] / 2 )
							{
								Destructor.creatures[ ( i * 8 ) + 2 ] = Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 5 ] / 2;
							}
							else if ( Destructor.creatures[ ( i * 8 ) + 2 ] > Destructor.mapHeight - (Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 5 ] / 2) )
							{
								Destructor.creatures[ ( i * 8 ) + 2 ] = Destructor.mapHeight - (Destructor.imageInfo[ ( Destructor.layoutData[ 180 ] * 6) + 5 ] / 2);
							}
						}

						// Creatures whose tile row is at or above the player's bottom row are
						// drawn before the vehicle, so the vehicle overlaps them; the rest are
						// drawn after layer 1's rows.
						if ( (Destructor.creatures[ ( i * 8 ) + 2 ] / 32 <= Destructor.maxExcludeY && (Destructor.creatures[ ( i * 8 ) + 0 ] == 1 || Destructor.creatures[ ( i * 8 ) + 0 ] == 3 )) )
						{
							Destructor.layoutData[ 184 ] = Destructor.creatures[ ( i * 8 ) + 1 ];
							Destructor.layoutData[ 185 ] = Destructor.creatures[ ( i * 8 ) + 2 ];
							// Frame = base frame + walk toggle + variant * 6, and a state-3
							// creature with no steps left shows its resting frame without the
							// toggle. Base 1, toggle 1 and variant 2 give frame 14.
							Destructor.layoutData[ 183 ] = Destructor.creatures[ ( i * 8 ) + 4 ] + ((Destructor.creatures[ ( i * 8 ) + 0 ] == 3 && Destructor.creatures[ ( i * 8 ) + 6 ] == 0 ? 0 : Destructor.creatures[ ( i * 8 ) + 5 ])) + (Destructor.creatures[ ( i * 8 ) + 7 ] * 6);

							// Unlike the other sprites here, creatures pass the world-to-screen
							// offset and the map size to drawSprite explicitly.
							Destructor.drawSprite( g, 15, Destructor.viewX - Destructor.worldCameraX, Destructor.viewY - Destructor.worldCameraY, Destructor.mapPixelWidth, Destructor.mapHeight );
						}
					}

					// The vehicle first, then its bullets and then its smoke, so both appear over
					// the body.
					drawUnit( g, Destructor.selectedUnit );
					
					updateEffects( g );

					// Smoke records are 5 ints: active flag, x, y, remaining life and frame. A
					// puff is dropped when its life reaches 0; otherwise each unpaused frame it
					// rises 2 to 8 px and loses one life.
					for ( int i = 0; i < Destructor.smokePuffs.length / 5; i++ )
					{
						if ( Destructor.smokePuffs [ i * 5 + 0 ] == 1 )
						{
							if ( Destructor.smokePuffs[ i * 5 + 3 ] == 0 )
							{
								for ( int j = i; j < (Destructor.smokePuffs.length / 5) - 1; j++ )
								{
									Destructor.smokePuffs[ ( j * 5 ) + 0 ] = Destructor.smokePuffs[ ( ( j + 1 ) * 5 ) + 0 ];
									Destructor.smokePuffs[ ( j * 5 ) + 1 ] = Destructor.smokePuffs[ ( ( j + 1 ) * 5 ) + 1 ];
									Destructor.smokePuffs[ ( j * 5 ) + 2 ] = Destructor.smokePuffs[ ( ( j + 1 ) * 5 ) + 2 ];
									Destructor.smokePuffs[ ( j * 5 ) + 3 ] = Destructor.smokePuffs[ ( ( j + 1 ) * 5 ) + 3 ];
									Destructor.smokePuffs[ ( j * 5 ) + 4 ] = Destructor.smokePuffs[ ( ( j + 1 ) * 5 ) + 4 ];
								}
								Destructor.smokePuffs[ ( ( Destructor.smokePuffs.length / 5 ) - 1 ) * 5 + 0 ] = 0;											
								i--;
							}
							else
							{
								Destructor.layoutData[ 376 ] = Destructor.smokePuffs[ i * 5 + 1 ];
								Destructor.layoutData[ 377 ] = Destructor.smokePuffs[ i * 5 + 2 ];
								Destructor.layoutData[ 375 ] = Destructor.smokePuffs[ i * 5 + 4 ];

								Destructor.drawSprite( g, 31, -1, -1, -1, -1 );

								if ( !Destructor.paused )
								{
									Destructor.smokePuffs[ i * 5 + 2 ] -= Destructor.randomBetween( 2, 8 );
									Destructor.smokePuffs[ i * 5 + 3 ]--;
									
									// Smoke frame range depends on the remaining health
									if ( Destructor.health > Destructor.configParams[ (Destructor.selectedUnit * 44) + 2 ] * 75 / 100 * 2 / 3 )
									{
										// Slot 2 of the unit record is its maximum health. With
										// 300 there, 75% is 225, so health above 150 picks frames
										// 8..11, above 75 frames 4..7, and otherwise 0..3;
										// spawnSmoke uses the same thresholds.
										Destructor.smokePuffs[ i * 5 + 4 ] = Destructor.randomBetween( 8, 11 );
									}
									else if ( Destructor.health > Destructor.configParams[ (Destructor.selectedUnit * 44) + 2 ] * 75 / 100 / 3 )
									{
										Destructor.smokePuffs[ i * 5 + 4 ] = Destructor.randomBetween( 4, 7 );
									}
									else
									{
										Destructor.smokePuffs[ i * 5 + 4 ] = Destructor.randomBetween( 0, 3 );
									}
								}
							}
						}
					}
				}

				tileY += 32;
			}
			
			// Creatures below the player's bottom row are drawn after all of layer 1's rows, over
			// the vehicle and before the raised layers 2..4.
			if ( layer == 1 )
			{
				for ( int i = 0; i < Destructor.creatures.length / 8; i++ )
				{
					if ( (Destructor.creatures[ ( i * 8 ) + 2 ] / 32 > Destructor.maxExcludeY && (Destructor.creatures[ ( i * 8 ) + 0 ] == 1 || Destructor.creatures[ ( i * 8 ) + 0 ] == 3 )) )
					{
						Destructor.layoutData[ 184 ] = Destructor.creatures[ ( i * 8 ) + 1 ];
						Destructor.layoutData[ 185 ] = Destructor.creatures[ ( i * 8 ) + 2 ];
						Destructor.layoutData[ 183 ] = Destructor.creatures[ ( i * 8 ) + 4 ] + ((Destructor.creatures[ ( i * 8 ) + 0 ] == 3 && Destructor.creatures[ ( i * 8 ) + 6 ] == 0 ? 0 : Destructor.creatures[ ( i * 8 ) + 5 ])) + (Destructor.creatures[ ( i * 8 ) + 7 ] * 6);

						Destructor.drawSprite( g, 15, Destructor.viewX - Destructor.worldCameraX, Destructor.viewY - Destructor.worldCameraY, Destructor.mapPixelWidth, Destructor.mapHeight );
					}
				}
			}
		}

		// Pickup records are 4 ints: taken flag (0 while still lying), column, row and type
		// 11..16. A lying pickup is drawn only while its layer-1 cell is free (type 0) and the
		// layer-2 timer there is 0, so a block on top hides it.
		for ( int i = 0; i < (Destructor.pickups.length / 4); i++ )
		{
			if ( Destructor.pickups[ ( i * 4 ) + 0 ] == 0 )
			{
				if ( (((Destructor.tileMap[ 1 ][ Destructor.pickups[ (i * 4) + 2 ] ][ Destructor.pickups[ (i * 4) + 1 ] ] >>> 0) & 0x3) == 0) && ((Destructor.tileMap[ 2 ][ Destructor.pickups[ (i * 4) + 2 ] ][ Destructor.pickups[ (i * 4) + 1 ] ] >>> 20) & 0xF) == 0 )
				{
					Destructor.layoutData[ 208 ] = Destructor.pickups[ (i * 4) + 1 ] * 32;
					Destructor.layoutData[ 209 ] = Destructor.pickups[ (i * 4) + 2 ] * 32;
					// Sprite 17 is drawn at the cell first and the type's icon from sprite 29 over
					// it, bobbing: with bobOffset 4 the icon sits 4 px right of and 4 px above the
					// cell origin.
					Destructor.drawSprite( g, 17, -1, -1, -1, -1 );
					Destructor.layoutData[ 351 ] = Destructor.pickups[ (i * 4) + 3 ];
					Destructor.layoutData[ 352 ] = Destructor.pickups[ (i * 4) + 1 ] * 32 + Destructor.bobOffset;
					Destructor.layoutData[ 353 ] = (Destructor.pickups[ (i * 4) + 2 ] * 32) - ((Destructor.bobOffset * Destructor.bobOffset / 4) );

					Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
				}
			}
		}

		// Advanced once per frame after all pickups are drawn, so every pickup shows the same
		// frame.
		Destructor.animateSprite( 17 );

		// Run-over creatures (state 2) are drawn last among creatures, with sprite 26. In phases 1
		// and 3 the counter in slot 5 swings between -8 and 8, and x is offset by lookupSine(180 +
		// 5 * counter) * 40 / 1000, at most 40 px; lookupSine values are divided by 1000
		// throughout this class.
		for ( int i = 0; i < Destructor.creatures.length / 8; i++ )
		{
			if ( Destructor.creatures[ ( i * 8 ) + 0 ] == 2 )
			{
				if ( Destructor.creatures[ ( i * 8 ) + 3 ] != 3 && Destructor.creatures[ ( i * 8 ) + 3 ] != 1 )
				{
					Destructor.layoutData[ 316 ] = Destructor.creatures[ ( i * 8 ) + 1 ];
					Destructor.layoutData[ 317 ] = Destructor.creatures[ ( i * 8 ) + 2 ];
				}
				else
				{
					Destructor.layoutData[ 316 ] = Destructor.creatures[ ( i * 8 ) + 1 ] + Destructor.lookupSine( 180 + 5 * Destructor.creatures[ ( i * 8 ) + 5 ] ) * 40 / 1000;
					Destructor.layoutData[ 317 ] = Destructor.creatures[ ( i * 8 ) + 2 ];
				}
				Destructor.layoutData[ 315 ] = Destructor.creatures[ ( i * 8 ) + 4 ];
				Destructor.drawSprite( g, 26, -1, -1, -1, -1 );
			}
		}

		// moveAndCollide sets flashTimer to 15 when a pickup is taken. While it runs, the taken
		// type's icon is drawn bottom-centred on the top of the vehicle, and the anchor slot is
		// put back to top-left for the other users of sprite 29.
		if ( Destructor.flashTimer > 0 )
		{
			Destructor.layoutData[ 351 ] = pickupType;
			Destructor.layoutData[ 352 ] = Destructor.centerX;
			Destructor.layoutData[ 353 ] = Destructor.centerY - Destructor.halfHeight;
			Destructor.layoutData[ 354 ] = Graphics.BOTTOM | Graphics.HCENTER;
			Destructor.drawSprite( g, 29, -1, -1, -1, -1 );
			Destructor.layoutData[ 354 ] = Graphics.TOP | Graphics.LEFT;
		}

		// Four pieces moving apart from the centre, one per direction
		if ( Destructor.crossTimer > 0 )
		{
			Destructor.layoutData[ 198 ] = 33;
			Destructor.layoutData[ 196 ] = Destructor.crossX;
			// Each piece starts 16 px from the cross centre and moves out 16 px per step as
			// crossTimer falls from 6: at 6 the offset is 16, at 1 it is 96. Each piece has two
			// frames and switches to the second once crossTimer is 3 or less.
			Destructor.layoutData[ 197 ] = Destructor.crossY - 16 - (6 - Destructor.crossTimer) * 16;
			Destructor.layoutData[ 195 ] = 0 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawSprite( g, 16, -1, -1, -1, -1 );
			Destructor.layoutData[ 198 ] = 6;
			Destructor.layoutData[ 196 ] = Destructor.crossX + 16 + (6 - Destructor.crossTimer) * 16;
			Destructor.layoutData[ 197 ] = Destructor.crossY;
			Destructor.layoutData[ 195 ] = 2 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawSprite( g, 16, -1, -1, -1, -1 );
			Destructor.layoutData[ 198 ] = 17;
			Destructor.layoutData[ 196 ] = Destructor.crossX;
			Destructor.layoutData[ 197 ] = Destructor.crossY + 16 + (6 - Destructor.crossTimer) * 16;
			Destructor.layoutData[ 195 ] = 4 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawSprite( g, 16, -1, -1, -1, -1 );
			Destructor.layoutData[ 198 ] = 10;
			Destructor.layoutData[ 196 ] = Destructor.crossX - 16 - (6 - Destructor.crossTimer) * 16;
			Destructor.layoutData[ 197 ] = Destructor.crossY;
			Destructor.layoutData[ 195 ] = 6 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawSprite( g, 16, -1, -1, -1, -1 );
		}

		// Spark records are 5 ints: active flag, x, y, life and delay. After the delay, each
		// unpaused frame moves a spark up 1 to 9 px and sideways up to 4 px, and its frame cycles
		// with life % 3.
		for (int i = 0; i < Destructor.sparks.length / 5; i++)
		{
			if (Destructor.sparks[(i * 5) + 0] == 1)
			{
				if (Destructor.sparks[(i * 5) + 4] > 0)
				{
					if (!Destructor.paused)
					{
						Destructor.sparks[(i * 5) + 4]--;
					}
				}
				else if (Destructor.sparks[(i * 5) + 3] > 0)
				{
					if (!Destructor.paused)
					{
						Destructor.sparks[(i * 5) + 3]--;
						Destructor.sparks[(i * 5) + 1] += Destructor.randomBetween(-4, 4);
						Destructor.sparks[(i * 5) + 2] -= Destructor.randomBetween(1, 9);
					}

					Destructor.layoutData[220] = Destructor.sparks[(i * 5) + 1];
					Destructor.layoutData[221] = Destructor.sparks[(i * 5) + 2];
					Destructor.layoutData[219] = Destructor.sparks[(i * 5) + 3] % 3;

					Destructor.drawSprite(g, 18, -1, -1, -1, -1);
				}
				else
				{
					for (int j = i; j < (Destructor.sparks.length / 5) - 1; j++)
					{
						Destructor.sparks[(j * 5) + 0] = Destructor.sparks[((j + 1) * 5) + 0];
						Destructor.sparks[(j * 5) + 1] = Destructor.sparks[((j + 1) * 5) + 1];
						Destructor.sparks[(j * 5) + 2] = Destructor.sparks[((j + 1) * 5) + 2];
						Destructor.sparks[(j * 5) + 3] = Destructor.sparks[((j + 1) * 5) + 3];
						Destructor.sparks[(j * 5) + 4] = Destructor.sparks[((j + 1) * 5) + 4];
					}

					Destructor.sparks[((Destructor.sparks.length / 5) - 1) * 5 + 0] = 0;
					i--;
				}
			}
		}

		// Blood records have the same layout as sparks. Life starts at 44 (spawnBlood) and falls
		// by 1 to 3 per unpaused frame, so frame = 8 - life / 5 goes from 0 at 44 to 8 near the
		// end.
		for ( int i = 0; i < Destructor.bloodDrops.length / 5; i++ )
		{
			if ( Destructor.bloodDrops[ ( i * 5 ) + 0 ] == 1 )
			{
				if ( Destructor.bloodDrops[ ( i * 5 ) + 4 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.bloodDrops[ ( i * 5 ) + 4 ]--;
					}
				}
				else if ( Destructor.bloodDrops[ ( i * 5 ) + 3 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.bloodDrops[ ( i * 5 ) + 3 ] -= Destructor.randomBetween( 1, 3 );
						Destructor.bloodDrops[ ( i * 5 ) + 1 ] += Destructor.randomBetween( -2, 2 );
						Destructor.bloodDrops[ ( i * 5 ) + 2 ] -= Destructor.randomBetween( 1, 2 );
					}

					Destructor.layoutData[ 256 ] = Destructor.bloodDrops[ ( i * 5) + 1 ];
					Destructor.layoutData[ 257 ] = Destructor.bloodDrops[ ( i * 5) + 2 ];
					Destructor.layoutData[ 255 ] = 8 - (Destructor.bloodDrops[ ( i * 5) + 3 ] / 5);

					Destructor.drawSprite( g, 21, -1, -1, -1, -1 );
				}
				else
				{
					for ( int j = i; j < (Destructor.bloodDrops.length / 5) - 1; j++ )
					{
						Destructor.bloodDrops[ ( j * 5 ) + 0 ] = Destructor.bloodDrops[ ( ( j + 1 ) * 5 ) + 0 ];
						Destructor.bloodDrops[ ( j * 5 ) + 1 ] = Destructor.bloodDrops[ ( ( j + 1 ) * 5 ) + 1 ];
						Destructor.bloodDrops[ ( j * 5 ) + 2 ] = Destructor.bloodDrops[ ( ( j + 1 ) * 5 ) + 2 ];
						Destructor.bloodDrops[ ( j * 5 ) + 3 ] = Destructor.bloodDrops[ ( ( j + 1 ) * 5 ) + 3 ];
						Destructor.bloodDrops[ ( j * 5 ) + 4 ] = Destructor.bloodDrops[ ( ( j + 1 ) * 5 ) + 4 ];
					}
					
					Destructor.bloodDrops[ ( ( Destructor.bloodDrops.length / 5 ) - 1 ) * 5 + 0 ] = 0;											
					i--;
				}
			}
		}

		// Shockwave records are 6 ints: active flag, centre x and y, steps left (size * 4), radius
		// (starting at 16) and delay. The radius grows 8 px per unpaused step, so size 3 runs 12
		// steps and ends at 112 px.
		for ( int i = 0; i < Destructor.shockwaves.length / 6; i++ )
		{
			if ( Destructor.shockwaves[ ( i * 6 ) + 0 ] == 1 )
			{
				if ( Destructor.shockwaves[ ( i * 6 ) + 5 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.shockwaves[ ( i * 6 ) + 5 ]--;
					}
				}
				else if ( Destructor.shockwaves[ ( i * 6 ) + 3 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.shockwaves[ ( i * 6 ) + 3 ]--;
						Destructor.shockwaves[ ( i * 6 ) + 4 ] += 8;
					}

					// One piece per quarter turn, moving out by the current radius
					int frame = 0;
					// Angles 270, 360, 450 and 540 degrees put frames 0, 1, 2 and 3 above, right
					// of, below and left of the centre, since x uses the sine of 90 + angle and y
					// the sine of the angle.
					for ( int angle = 270; angle <= 540; angle += 90 )
					{
						Destructor.layoutData[ 244 ] = Destructor.shockwaves[ ( i * 6 ) + 1 ] + Destructor.lookupSine( 90 + angle ) * Destructor.shockwaves[ ( i * 6 ) + 4 ] / 1000;
						Destructor.layoutData[ 245 ] = Destructor.shockwaves[ ( i * 6 ) + 2 ] + Destructor.lookupSine( angle ) * Destructor.shockwaves[ ( i * 6 ) + 4 ] / 1000;
						Destructor.layoutData[ 243 ] = frame;
						Destructor.drawSprite( g, 20, -1, -1, -1, -1 );
						frame++;
					}
				}
				else
				{
					for ( int j = i; j < (Destructor.shockwaves.length / 6) - 1; j++ )
					{
						Destructor.shockwaves[ ( j * 6 ) + 0 ] = Destructor.shockwaves[ ( ( j + 1 ) * 6 ) + 0 ];
						Destructor.shockwaves[ ( j * 6 ) + 1 ] = Destructor.shockwaves[ ( ( j + 1 ) * 6 ) + 1 ];
						Destructor.shockwaves[ ( j * 6 ) + 2 ] = Destructor.shockwaves[ ( ( j + 1 ) * 6 ) + 2 ];
						Destructor.shockwaves[ ( j * 6 ) + 4 ] = Destructor.shockwaves[ ( ( j + 1 ) * 6 ) + 4 ];
						Destructor.shockwaves[ ( j * 6 ) + 3 ] = Destructor.shockwaves[ ( ( j + 1 ) * 6 ) + 3 ];
						Destructor.shockwaves[ ( j * 6 ) + 5 ] = Destructor.shockwaves[ ( ( j + 1 ) * 6 ) + 5 ];
					}

					Destructor.shockwaves[ ( ( Destructor.shockwaves.length / 6 ) - 1 ) * 6 + 0 ] = 0;
					i--;
				}
			}
		}

		// Marker records are 5 ints: active flag, x, y, life (13 from addMarker) and delay. Here
		// the delay is counted down even while paused. Frame = 6 - life / 2 runs from 0 at life 13
		// to 6 at the last steps.
		for ( int i = 0; i < Destructor.markers.length / 5; i++ )
		{
			if ( Destructor.markers[ (i * 5) + 0 ] == 1 )
			{
				if ( Destructor.markers[ (i * 5) + 4 ] > 0 )
				{
					Destructor.markers[ (i * 5) + 4 ]--;
				}
				else if ( Destructor.markers[ (i * 5) + 3 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.markers[ (i * 5) + 3 ]--;
					}

					Destructor.layoutData[ 232 ] = Destructor.markers[ ( i * 5) + 1 ];
					Destructor.layoutData[ 233 ] = Destructor.markers[ ( i * 5) + 2 ];
					Destructor.layoutData[ 231 ] = 6 - (Destructor.markers[ ( i * 5) + 3 ] / 2);

					Destructor.drawSprite( g, 19, -1, -1, -1, -1 );
				}
				else
				{
					for ( int j = i; j < (Destructor.markers.length / 5) - 1; j++ )
					{
						Destructor.markers[ (j * 5) + 0 ] = Destructor.markers[ ( ( j + 1 ) * 5 ) + 0 ];
						Destructor.markers[ (j * 5) + 1 ] = Destructor.markers[ ( ( j + 1 ) * 5 ) + 1 ];
						Destructor.markers[ (j * 5) + 2 ] = Destructor.markers[ ( ( j + 1 ) * 5 ) + 2 ];
						Destructor.markers[ (j * 5) + 3 ] = Destructor.markers[ ( ( j + 1 ) * 5 ) + 3 ];
						Destructor.markers[ (j * 5) + 4 ] = Destructor.markers[ ( ( j + 1 ) * 5 ) + 4 ];
					}
					
					Destructor.markers[ ( ( Destructor.markers.length / 5 ) - 1 ) * 5 + 0 ] = 0;											
					i--;
				}
			}
		}

		for ( int i = 0; i < Destructor.debris.length / 7; i++ )
		{
			if ( Destructor.debris[ (i * 7) + 0 ] == 1 )
			{
				// Debris records are 7 ints: active flag, origin x and y, direction, frame, radius
				// (40..60) and angle. A piece moves along a circle around its origin. Direction 1
				// raises the angle from 225..260 until it reaches 370; direction 3 lowers it from
				// 280..315 until it reaches 170; each unpaused frame moves 8 to 15 degrees. The
				// piece is then removed, and any other direction value removes it at once.
				if (
					( Destructor.debris[ ( i * 7 ) + 3 ] == 1 && Destructor.debris[ ( i * 7 ) + 6 ] < 370 ) ||
					( Destructor.debris[ ( i * 7 ) + 3 ] == 3 && Destructor.debris[ ( i * 7 ) + 6 ] > 170 )
				)
				{						
					if ( !Destructor.paused )
					{
						Destructor.debris[ ( i * 7 ) + 6 ] += Destructor.randomBetween( 8, 15 ) * ((Destructor.debris[ ( i * 7 ) + 3 ] == 3 ? -1 : 1));
					}
					
					Destructor.layoutData[ 268 ] = Destructor.debris[ ( i * 7 ) + 1 ] + Destructor.lookupSine( 90 + Destructor.debris[ ( i * 7 ) + 6 ] ) * Destructor.debris[ ( i * 7 ) + 5 ] / 1000;
					Destructor.layoutData[ 269 ] = Destructor.debris[ ( i * 7 ) + 2 ] + Destructor.lookupSine( Destructor.debris[ ( i * 7 ) + 6 ] ) * Destructor.debris[ ( i * 7 ) + 5 ] / 1000;							
					Destructor.layoutData[ 267 ] = Destructor.debris[ ( i * 7 ) + 4 ];
					
					Destructor.drawSprite( g, 22, -1, -1, -1, -1 );
				
					if ( !Destructor.paused )
					{
						Destructor.debris[ ( i * 7 ) + 4 ]++;

						// Loop the frame within its group
						switch ( Destructor.debris[ ( i * 7 ) + 4 ] )
						{
							// Frames come in groups of six (0..5, 6..11, 12..17, 18..23), one
							// group per material in spawnDebris. Stepping past a group's end jumps
							// back to its third frame, so 12, 13 ... 17 is followed by 14..17
							// repeating.
							case 6:
							{
								Destructor.debris[ ( i * 7 ) + 4 ] = 2;
								break;
							}
							
							case 12:
							{
								Destructor.debris[ ( i * 7 ) + 4 ] = 8;
								break;
							}
							
							case 18:
							{
								Destructor.debris[ ( i * 7 ) + 4 ] = 14;
								break;
							}
							
							case 24:
							{
								Destructor.debris[ ( i * 7 ) + 4 ] = 20;
								break;
							}
						}
					}
				}
				else
				{
					for ( int j = i; j < (Destructor.debris.length / 7) - 1; j++ )
					{
						Destructor.debris[ ( j * 7 ) + 0 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 0 ];
						Destructor.debris[ ( j * 7 ) + 1 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 1 ];
						Destructor.debris[ ( j * 7 ) + 2 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 2 ];
						Destructor.debris[ ( j * 7 ) + 3 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 3 ];
						Destructor.debris[ ( j * 7 ) + 4 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 4 ];
						Destructor.debris[ ( j * 7 ) + 5 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 5 ];
						Destructor.debris[ ( j * 7 ) + 6 ] = Destructor.debris[ ( ( j + 1 ) * 7 ) + 6 ];
					}

					Destructor.debris[ ( ( Destructor.debris.length / 7 ) - 1 ) * 7 + 0 ] = 0;											
					i--;
				}
			}
		}

		// Flash records are 6 ints: active flag, x, y, kind, life (16) and delay. A flash rises 5
		// px per spent life step, (16 - life) * 5, so with 10 left it is 30 px above its start.
		// Kind 5 uses sprite 34; other kinds are frames of sprite 24.
		for ( int i = 0; i < Destructor.flashes.length / 6; i++ )
		{
			if ( Destructor.flashes[ ( i * 6 ) + 0 ] == 1 )
			{
				if ( Destructor.flashes[ ( i * 6 ) + 5 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.flashes[ ( i * 6 ) + 5 ]--;
					}
				}
				else if ( Destructor.flashes[ ( i * 6 ) + 4 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.flashes[ ( i * 6 ) + 4 ]--;
					}

					if ( Destructor.flashes[ ( i * 6 ) + 3 ] == 5 )
					{
						Destructor.layoutData[ 412 ] = Destructor.flashes[ ( i * 6 ) + 1 ];
						Destructor.layoutData[ 413 ] = Destructor.flashes[ ( i * 6 ) + 2 ] - (( 16 - Destructor.flashes[ ( i * 6 ) + 4 ] ) * 5);					

						Destructor.drawSprite( g, 34, -1, -1, -1, -1 );
					}
					else
					{
						Destructor.layoutData[ 292 ] = Destructor.flashes[ ( i * 6 ) + 1 ];
						Destructor.layoutData[ 293 ] = Destructor.flashes[ ( i * 6 ) + 2 ] - (( 16 - Destructor.flashes[ ( i * 6 ) + 4 ] ) * 5);
						Destructor.layoutData[ 291 ] = Destructor.flashes[ ( i * 6 ) + 3 ];

						Destructor.drawSprite( g, 24, -1, -1, -1, -1 );
					}
				}
				else
				{
					for ( int j = i; j < (Destructor.flashes.length / 6) - 1; j++ )
					{
						Destructor.flashes[ ( j * 6 ) + 0 ] = Destructor.flashes[ ( ( j + 1 ) * 6 ) + 0 ];
						Destructor.flashes[ ( j * 6 ) + 1 ] = Destructor.flashes[ ( ( j + 1 ) * 6 ) + 1 ];
						Destructor.flashes[ ( j * 6 ) + 2 ] = Destructor.flashes[ ( ( j + 1 ) * 6 ) + 2 ];
						Destructor.flashes[ ( j * 6 ) + 3 ] = Destructor.flashes[ ( ( j + 1 ) * 6 ) + 3 ];
						Destructor.flashes[ ( j * 6 ) + 4 ] = Destructor.flashes[ ( ( j + 1 ) * 6 ) + 4 ];
						Destructor.flashes[ ( j * 6 ) + 5 ] = Destructor.flashes[ ( ( j + 1 ) * 6 ) + 5 ];
					}

					Destructor.flashes[ ( ( Destructor.flashes.length / 6 ) - 1 ) * 6 + 0 ] = 0;						
					i--;
				}
			}
		}
	}

    /**
     * Rebuilds the whole minimap into the given Graphics as 2x2 px per cell on black. A cell gets
     * a dot when it has a type-1 block on layers 1..3, or a layer-0 graphic of 117 or more (the
     * range of pickTileSprite's nonzero results), and lies inside some zone. It reuses the static
     * loop fields layer, tileX and tileY, so it must not run inside drawMap's loops.
     */
    public static final void drawMinimap(Graphics graphics) {
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Destructor.mapCols * 2, Destructor.mapRows * 2);
        tileY = 0;
        while (tileY < Destructor.mapRows) {
            tileX = 0;
            while (tileX < Destructor.mapCols) {
                boolean isOpen = false;
                layer = 1;
                // A tile is marked once any of its layers qualifies and it lies inside some zone
                layers: while (layer < 4) {
                    // The layer-0 test (bits 12..18 at least 117) ignores layer, so it
                    // gives the same answer on every pass. The low-two-bits test reads layers 1..3
                    // only.
                    if (((Destructor.tileMap[layer][tileY][tileX] >>> 0) & 3) == 1
                            || ((Destructor.tileMap[0][tileY][tileX] >>> 12) & 0x7F) >= 117) {
                        for (int minimapZi = 0; minimapZi < Destructor.rooms.length / 14; minimapZi++) {
                            if (Destructor.rooms[minimapZi * 14 + 0] <= tileX
                                    && Destructor.rooms[minimapZi * 14 + 1] <= tileY
                                    && (Destructor.rooms[minimapZi * 14 + 0] + Destructor.rooms[minimapZi * 14 + 2]) - 1 >= tileX
                                    && (Destructor.rooms[minimapZi * 14 + 1] + Destructor.rooms[minimapZi * 14 + 3]) - 1 >= tileY) {
                                isOpen = true;
                                break layers;
                            }
                        }
                    }
                    layer++;
                }
                if (isOpen) {
                    // The colour comes from the zone stored in layer 1's bits 24..29, which need
                    // not be the zone matched in the loop above.
                    int zone = (Destructor.tileMap[1][tileY][tileX] >>> 24) & 0x3F;
                    if (Destructor.rooms[zone * 14 + 12] == 1) {
                        graphics.setColor(0x51EF69);
                    } else {
                        graphics.setColor(0xDD0012);
                    }
                    graphics.fillRect(tileX * 2, tileY * 2, 2, 2);
                }
                tileX++;
            }
            tileY++;
        }
    }

    /**
     * Draws the vehicle as three sprites whose indices are the unit's configParams slots 7, 8 and
     * 9 (44 ints per unit). layoutData keeps 12 ints per sprite, with slot 3 the frame and slots 4
     * and 5 the position; the slot-8 sprite uses frame 3 * facing and the other two use frame
     * facing (0 up, 1 right, 2 down, 3 left). Each facing has an 8-int block in the unit record
     * from slot 10 + 8 * facing: offsets of the slot-7 sprite (dx, dy), of the slot-9 sprite (bx,
     * by), then the two barrel offsets spawnBullets reads.
     */
    public static void drawUnit(Graphics graphics, int unit) {
        int dx = 0;
        int dy = 0;
        int bx = 0;
        int by = 0;
        Destructor.layoutData[Destructor.configParams[unit*44+8]*12+3] = 3 * Destructor.facing;
        Destructor.layoutData[Destructor.configParams[unit*44+9]*12+3] = Destructor.facing;
        Destructor.layoutData[Destructor.configParams[unit*44+7]*12+3] = Destructor.facing;
        switch (Destructor.facing) {
            case 0:
                dx = Destructor.configParams[unit*44+10];
                dy = Destructor.configParams[unit*44+11];
                bx = Destructor.configParams[unit*44+12];
                by = Destructor.configParams[unit*44+13];
                break;
            case 1:
                dx = Destructor.configParams[unit*44+18];
                dy = Destructor.configParams[unit*44+19];
                bx = Destructor.configParams[unit*44+20];
                by = Destructor.configParams[unit*44+21];
                break;
            case 2:
                dx = Destructor.configParams[unit*44+26];
                dy = Destructor.configParams[unit*44+27];
                bx = Destructor.configParams[unit*44+28];
                by = Destructor.configParams[unit*44+29];
                break;
            case 3:
                dx = Destructor.configParams[unit*44+34];
                dy = Destructor.configParams[unit*44+35];
                bx = Destructor.configParams[unit*44+36];
                by = Destructor.configParams[unit*44+37];
                break;
        }
        // While alive, below 25% of the maximum health in slot 2 the parts shake with a random
        // pattern each unpaused frame; otherwise blinkTimer picks the pattern. Pattern 0 lowers
        // both parts 1 px, pattern 1 lowers the slot-9 part 2 px, and pattern 2 leaves them.
        if (Destructor.health > 0) {
            int anim;
            if (Destructor.health < (Destructor.configParams[unit*44+2]*25)/100 && !Destructor.paused) anim = Destructor.randomBetween(0, 2);
            else anim = Destructor.blinkTimer;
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
            by += (Destructor.configParams[unit*44+42] * (Destructor.wreckTimer >= 20 ? 20 : Destructor.wreckTimer)) / 20;
            // When destroyed, the parts sink by the unit's slots 42 and 43 scaled by wreckTimer /
            // 20, capped at 20: slot 42 of 10 with wreckTimer 5 moves the slot-9 part 2 px.
            dy += (Destructor.configParams[unit*44+43] * (Destructor.wreckTimer >= 20 ? 20 : Destructor.wreckTimer)) / 20;
        }
        // moveAndCollide sets bumpTimer to 3 on impact. While it runs, the slot-9 part shifts by
        // (bumpTimer - 1) * 2 along the facing axis (down for facing 0, right for 1, up for 2,
        // left for 3), and the slot-7 part lifts by bumpTimer * 4; at 3 that is 4 px and 12 px.
        if (Destructor.bumpTimer > 0 && !Destructor.paused) {
            switch (Destructor.facing) {
                case 0:
                    by += (Destructor.bumpTimer - 1)*2;
                    break;
                case 1:
                    bx += (Destructor.bumpTimer - 1)*2;
                    break;
                case 2:
                    by -= (Destructor.bumpTimer - 1)*2;
                    break;
                case 3:
                    bx -= (Destructor.bumpTimer - 1)*2;
                    break;
            }
            dy += Destructor.bumpTimer * -4;
        }
        Destructor.layoutData[Destructor.configParams[unit*44+8]*12+4] = Destructor.centerX;
        Destructor.layoutData[Destructor.configParams[unit*44+8]*12+5] = Destructor.centerY;
        Destructor.layoutData[Destructor.configParams[unit*44+9]*12+4] = Destructor.centerX + bx;
        Destructor.layoutData[Destructor.configParams[unit*44+9]*12+5] = Destructor.centerY + by;
        Destructor.layoutData[Destructor.configParams[unit*44+7]*12+4] = Destructor.centerX + dx;
        Destructor.layoutData[Destructor.configParams[unit*44+7]*12+5] = Destructor.centerY + dy;
        // Later draws cover earlier ones. Facing up draws slots 7, 8, 9; unit 2 facing sideways
        // draws 9, 7, 8; other cases draw 8, 9, 7.
        if (Destructor.facing == 0) {
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+7], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+8], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+9], -1, -1, -1, -1);
        } else if (unit == 2 && (Destructor.facing == 1 || Destructor.facing == 3)) {
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+9], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+7], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+8], -1, -1, -1, -1);
        } else {
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+8], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+9], -1, -1, -1, -1);
            Destructor.drawSprite(graphics, Destructor.configParams[unit*44+7], -1, -1, -1, -1);
        }
        // The slot-8 sprite only advances its animation while the vehicle moves.
        if (Destructor.speed > 0) Destructor.animateSprite(Destructor.configParams[unit*44+8]);
    }

    /**
     * Draws the in-game HUD: the minimap panel at top left, the power-up panel at top centre, the
     * health bar at bottom left and the time or progress bar at bottom right. hudSlide from 0 to
     * 10 slides the top panel up and, on most screens, the bottom bars down. barW and barH are
     * slots 4 and 5 of the imageInfo record for layoutData slot 420, used as the bar sprite's
     * width and height.
     */
    public static void drawHud(Graphics graphics) {
        int hudW = Destructor.mapCols * 2;
        int hudH = Destructor.mapRows * 2;
        int barW = Destructor.imageInfo[Destructor.layoutData[420]*6+4];
        int barH = Destructor.imageInfo[Destructor.layoutData[420]*6+5];
        int slide = 0;
        int extend = 0;
        if (Destructor.hudSlide > 0) {
            // The panel slides up by the larger of its own height plus 8 and the banner sprite's
            // height, in tenths of hudSlide. Example: hudH 40, banner 30, hudSlide 5 gives
            // 48*5/10 = 24. At 10 it is fully hidden and is no longer drawn.
            slide = ((hudH + 4 + 4 > Destructor.imageInfo[Destructor.layoutData[384]*6+5] ? hudH + 4 + 4 : Destructor.imageInfo[Destructor.layoutData[384]*6+5]) * Destructor.hudSlide) / 10;
            if (Destructor.screenId != 110 && Destructor.screenId != 106) {
                // Equals hudSlide and pushes the bottom bars down. Screens 110 and 106 keep them
                // in place.
                extend = (10 * Destructor.hudSlide) / 10;
            }
        }
        if (Destructor.showMinimap && Destructor.hudSlide < 10) {
            graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            graphics.setColor(0x202020);
            // The panel is built from overlapping fills: a shadow frame, a raised face, a dark
            // inner edge on the top and left and a light one on the bottom and right, around a
            // hudW x hudH well at (6, 6).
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
            // The clip is narrowed to the well so offscreenImage, which holds the 2x2-per-cell
            // minimap, shows no more than the map area; 20 is Graphics.TOP | LEFT.
            graphics.clipRect(6, 6 - slide, hudW, hudH);
            graphics.drawImage(Destructor.offscreenImage, 6, 6 - slide, 20);
            graphics.setColor(0xFFFFFF);
            // White 4x4 marker at the player's top-left cell, moved up with the panel by slide.
            graphics.fillRect(6 + Destructor.minExcludeX * 2, 6 + Destructor.minExcludeY * 2 - slide, 4, 4);
        }
        // powerPanelDrop from 0 to 8 lowers the panel by an eighth of its sprite height per unit:
        // with height 40 and drop 4 its y is -20 - slide.
        if (Destructor.powerPanelDrop > 0) {
            Destructor.layoutData[390] = 17;
            Destructor.layoutData[388] = Destructor.screenWidth / 2;
            Destructor.layoutData[389] = -Destructor.imageInfo[Destructor.layoutData[384]*6+5] - slide
                    + (Destructor.imageInfo[Destructor.layoutData[384]*6+5] * Destructor.powerPanelDrop) / 8;
            Destructor.drawSprite(graphics, 32, -1, -1, -1, -1);
            // The icon shows the running power-up as a pickup type, checked in the order smash
            // (13), boost (12), shield (15), matching the types moveAndCollide collects.
            if (Destructor.smashTimer > 0 || Destructor.boostTimer > 0 || Destructor.shieldTimer > 0) {
                Destructor.layoutData[349] = 0;
                Destructor.layoutData[351] = Destructor.smashTimer > 0 ? 13
                        : (Destructor.boostTimer > 0 ? 12 : 15);
                Destructor.layoutData[352] = (Destructor.screenWidth - Destructor.imageInfo[Destructor.layoutData[348]*6+4]) / 2 - 2;
                Destructor.layoutData[353] = 4 - Destructor.imageInfo[Destructor.layoutData[384]*6+5]
                        + (Destructor.imageInfo[Destructor.layoutData[384]*6+5] * Destructor.powerPanelDrop) / 8;
                Destructor.drawSprite(graphics, 29, -1, -1, -1, -1);
                Destructor.layoutData[349] = 1;
                // The timer column fill is 1 + 30 * timer / start value, with the start values
                // 400, 200 and 400 that moveAndCollide sets; a boost at 100 gives 16 of 30 px,
                // filled from the bottom.
                int timerFill = 1 + (30 * (Destructor.smashTimer > 0 ? Destructor.smashTimer
                        : (Destructor.boostTimer > 0 ? Destructor.boostTimer : Destructor.shieldTimer)))
                        / (Destructor.smashTimer > 0 ? 400 : (Destructor.boostTimer > 0 ? 200 : 400));
                int timerX = Destructor.screenWidth / 2 + Destructor.imageInfo[Destructor.layoutData[348]*6+4] / 2;
                graphics.setClip(timerX, 4 - Destructor.imageInfo[Destructor.layoutData[384]*6+5]
                        + (Destructor.imageInfo[Destructor.layoutData[384]*6+5] * Destructor.powerPanelDrop) / 8, 3, 30);
                graphics.setColor(0x00A8FF);
                graphics.fillRect(timerX, 4 - Destructor.imageInfo[Destructor.layoutData[384]*6+5]
                        + (30 - timerFill)
                        + (Destructor.imageInfo[Destructor.layoutData[384]*6+5] * Destructor.powerPanelDrop) / 8, 3, timerFill);
            }
            // powerPanelOpen from 0 to 8 slides sprite 33 up by an eighth of its height per unit;
            // at 8 it is no longer drawn.
            if (Destructor.powerPanelOpen < 8 && Destructor.images[Destructor.layoutData[396]] != null) {
                Destructor.layoutData[400] = (Destructor.screenWidth + Destructor.imageInfo[Destructor.layoutData[396]*6+4]) / 2;
                Destructor.layoutData[401] = -(Destructor.imageInfo[Destructor.layoutData[396]*6+5] * Destructor.powerPanelOpen / 8) - slide
                        - Destructor.imageInfo[Destructor.layoutData[384]*6+5]
                        + (Destructor.imageInfo[Destructor.layoutData[384]*6+5] * Destructor.powerPanelDrop) / 8;
                Destructor.drawSprite(graphics, 33, -1, -1, -1, -1);
            }
        }
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0x313330);
        // Left half: a 10 px strip and sprite 35 frame 0 anchored bottom-left (36 is
        // Graphics.BOTTOM | LEFT); extend pushes all of it down.
        graphics.fillRect(0, Destructor.screenHeight - 10 + extend + 0, Destructor.screenWidth / 2, 10);
        Destructor.layoutData[424] = 0;
        Destructor.layoutData[425] = Destructor.screenHeight + extend + 0;
        Destructor.layoutData[426] = 36;
        Destructor.layoutData[423] = 0;
        Destructor.drawSprite(graphics, 35, -1, -1, -1, -1);
        // Scales the free width (half screen minus barW minus 4) by health over the unit's slot
        // 2, which must be nonzero. Example: width 176, barW 20, health at half gives 64/2 = 32
        // pixels.
        int healthBar = ((Destructor.screenWidth / 2 - 1 - 1 - barW - 2) * Destructor.health) / Destructor.configParams[Destructor.selectedUnit*44+2];
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        // Black well from x barW + 1 to just short of half the screen, barH high; the health fill
        // sits inside it with a 1 px margin.
        graphics.fillRect(barW + 1, Destructor.screenHeight - barH + extend + 0, Destructor.screenWidth / 2 - 1 - 1 - barW, barH);
        // Drawn only on even frames, so the health bar blinks.
        if (Destructor.hitTimer % 2 == 0) {
            graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            graphics.setColor(0xFF0000);
            graphics.fillRect(barW + 1 + 1, Destructor.screenHeight - barH + 1 + extend + 0, healthBar, barH - 2);
            graphics.setColor(0xFF3C68);
            // A second stripe half the inner height is centred in the fill: barH 12 gives a 5 px
            // stripe starting 2 px below the fill's top.
            graphics.fillRect(barW + 1 + 1, Destructor.screenHeight - barH + 1 + (barH - 2 - ((barH - 2) * 50) / 100) / 2 + extend + 0, healthBar, ((barH - 2) * 50) / 100);
        }
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0x313330);
        // The right half mirrors the left, with sprite 35 frame 1 anchored bottom-right (40 is
        // BOTTOM | RIGHT).
        graphics.fillRect(Destructor.screenWidth / 2, Destructor.screenHeight - 10 + extend + 0, Destructor.screenWidth / 2, 10);
        Destructor.layoutData[424] = Destructor.screenWidth;
        Destructor.layoutData[425] = Destructor.screenHeight + extend + 0;
        Destructor.layoutData[426] = 40;
        Destructor.layoutData[423] = 1;
        Destructor.drawSprite(graphics, 35, -1, -1, -1, -1);
        int wBar;
        // Mode 0 shows the time left: the full width minus its share of elapsedTime over level
        // field 0, so 300 of 1200 on a 64 px bar leaves 48. Other modes show runOverCount over
        // pickupCount, 3 of 12 giving 16, and 0 when pickupCount is 0.
        if (Destructor.gameMode == 0) {
            wBar = Destructor.screenWidth / 2 - barW - 1 - 1 - 2
                    - (Destructor.screenWidth / 2 - 1 - 1 - barW - 2) * Destructor.elapsedTime / Destructor.levelParams[Destructor.levelGroup*41+0];
        } else if (Destructor.pickupCount > 0) {
            wBar = ((Destructor.screenWidth / 2 - 1 - 1 - barW - 2) * Destructor.runOverCount) / Destructor.pickupCount;
        } else {
            wBar = 0;
        }
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(Destructor.screenWidth - barW - 1 - (Destructor.screenWidth / 2 - 1 - 1 - barW), Destructor.screenHeight - barH + extend + 0, Destructor.screenWidth / 2 - 1 - 1 - barW, barH);
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        // While barFlash is nonzero (runOverCreature sets it to 6) the bar alternates between two
        // colour pairs by parity; otherwise the pair depends on gameMode.
        graphics.setColor(Destructor.barFlash == 0 ? (Destructor.gameMode == 0 ? 0x86FB00 : 0xFFE400) : (Destructor.barFlash % 2 == 0 ? 0x9F1200 : 0xFF3E00));
        // The x expression reduces to screenWidth - barW - 2 - wBar, so the fill is right-aligned
        // and grows leftwards from a fixed right end.
        graphics.fillRect(Destructor.screenWidth - 1 - barW - (Destructor.screenWidth / 2 - 1 - 1 - barW) + (Destructor.screenWidth / 2 - barW - 1 - 1) - wBar - 1, Destructor.screenHeight - barH + 1 + extend + 0, wBar, barH - 2);
        graphics.setColor(Destructor.barFlash == 0 ? (Destructor.gameMode == 0 ? 0xFFFF23 : 0xF7FF20 ) : (Destructor.barFlash % 2 == 0 ? 0xF61D00 : 0xFF7700));
        graphics.fillRect(Destructor.screenWidth - 1 - barW - (Destructor.screenWidth / 2 - 1 - 1 - barW) + (Destructor.screenWidth / 2 - barW - 1 - 1) - wBar - 1, Destructor.screenHeight - barH + 1 + (barH - 2 - ((barH - 2) * 50) / 100) / 2 + extend + 0, wBar, ((barH - 2) * 50) / 100);
    }

    /**
     * Draws banner sprite 30 and the message text along the bottom. bannerSlide from 1 to 5 slides
     * the sprite in from the left by fifths of its width: width 100 at slide 2 puts it at x -60,
     * and slide 5 at x 0. offset moves the banner's y, which is measured from the bottom of the
     * screen.
     */
    public static void drawBanner(Graphics graphics, int offset) {
        if (Destructor.bannerSlide > 0 && Destructor.images[Destructor.layoutData[360]] != null) {
            Destructor.layoutData[364] = 0 - (5 - Destructor.bannerSlide) * (Destructor.imageInfo[Destructor.layoutData[360]*6+4] / 5);
            Destructor.layoutData[365] = Destructor.screenHeight + offset;
            Destructor.drawSprite(graphics, 30, -1, -1, -1, -1);
        }
        int textOffset = Destructor.imageInfo[Destructor.layoutData[12]*6+5];
        // menuLabels holds the wrapped lines set by pickups, zone clears, hints and the countdown.
        // They are drawn right-aligned (40 is BOTTOM | RIGHT) 5 px from the right edge, in a
        // three-line window that ends 18 px plus the height of layoutData slot 12's image above
        // the bottom.
        if (Destructor.menuLabels != null) {
            Destructor.drawScrollingText(graphics, Destructor.menuLabels, Destructor.fonts[2]
                    , Destructor.screenWidth - 5, Destructor.screenHeight - 18 - textOffset, 40, 0xFFFFFF, 0xFFC000
                    , 0xFF9700, 0xFF7100, 0, 0, Destructor.screenHeight - 18 - 3 * (Destructor.fonts[2].getHeight() + 0 + 1)
                    - textOffset, Destructor.screenWidth, 3 * (Destructor.fonts[2].getHeight() + 0 + 1), true, 1, 1, 1, 1);
        }
    }

    // Paints the minimap dot of a tile in the colour of the first active zone containing it
    public static final void drawMinimapDot(int mx, int my) {
        // Walks the zones in order and paints the dot in the colour of the first zone that is not
        // yet cleared (slot 13 zero) and contains the cell; a cell in no such zone is left as it
        // was. Callers use it after changing one cell's graphic, refreshing that dot without
        // rebuilding the minimap.
        int minimapZi = 0;
        while (minimapZi < Destructor.rooms.length / 14) {
            // Zones with a nonzero slot 13 are skipped. Drawing goes to Destructor.offscreenGraphics, not to a
            // passed Graphics.
            if (Destructor.rooms[minimapZi * 14 + 13] != 0
                    || Destructor.rooms[minimapZi * 14 + 0] > mx
                    || Destructor.rooms[minimapZi * 14 + 1] > my
                    || (Destructor.rooms[minimapZi * 14 + 0] + Destructor.rooms[minimapZi * 14 + 2]) - 1 < mx
                    || (Destructor.rooms[minimapZi * 14 + 1] + Destructor.rooms[minimapZi * 14 + 3]) - 1 < my) {
                minimapZi++;
                continue;
            }
            // Slot 12 of 1 gets one colour and any other value the second, the same choice
            // drawMinimap makes.
            if (Destructor.rooms[minimapZi * 14 + 12] == 1) {
                Destructor.offscreenGraphics.setColor(0x51EF69);
            } else {
                Destructor.offscreenGraphics.setColor(0xDD0012);
            }
            Destructor.offscreenGraphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
            Destructor.offscreenGraphics.fillRect(mx * 2, my * 2, 2, 2);
            break;
        }
    }

    /**
     * Draws and advances the bullet pool; drawMap calls it right after the vehicle. Records are 5
     * ints: active flag, x, y, life (6 when fired) and frame. Each unpaused frame moves a bullet
     * up 8 to 16 px and spends one life, and the frame range narrows with the remaining life. A
     * bullet with no life left is removed by shifting the later records down.
     */
    public static final void updateEffects(Graphics graphics) {
        for (int i = 0; i < Destructor.bullets.length / 5; i++) {
            if (Destructor.bullets[i*5+0] == 1) {
                if (Destructor.bullets[i*5+3] == 0) {
                    for (int j = i; j < Destructor.bullets.length / 5 - 1; j++) {
                        Destructor.bullets[j*5+0] = Destructor.bullets[(j+1)*5+0];
                        Destructor.bullets[j*5+1] = Destructor.bullets[(j+1)*5+1];
                        Destructor.bullets[j*5+2] = Destructor.bullets[(j+1)*5+2];
                        Destructor.bullets[j*5+3] = Destructor.bullets[(j+1)*5+3];
                        Destructor.bullets[j*5+4] = Destructor.bullets[(j+1)*5+4];
                    }
                    Destructor.bullets[(Destructor.bullets.length / 5 - 1)*5+0] = 0;
                    i--;
                } else {
                    Destructor.layoutData[340] = Destructor.bullets[i*5+1];
                    Destructor.layoutData[341] = Destructor.bullets[i*5+2];
                    Destructor.layoutData[339] = Destructor.bullets[i*5+4];
                    Destructor.drawSprite(graphics, 28, -1, -1, -1, -1);
                    if (!Destructor.paused) {
                        Destructor.bullets[i*5+2] = Destructor.bullets[i*5+2] - Destructor.randomBetween(8, 16);
                        // On screens 101, 107 and 108 bullets past their first step also drift
                        // left 2 to 6 px.
                        if ((Destructor.screenId == 101 || Destructor.screenId == 107 || Destructor.screenId == 108)
                                && Destructor.bullets[i*5+3] < 6) {
                            Destructor.bullets[i*5+1] = Destructor.bullets[i*5+1] - Destructor.randomBetween(2, 6);
                        }
                        Destructor.bullets[i*5+3] = Destructor.bullets[i*5+3] - 1;
                        // Life above 4 picks frames 8..11, above 2 frames 4..7, otherwise 0..3.
                        if (Destructor.bullets[i*5+3] > 4) {
                            Destructor.bullets[i*5+4] = Destructor.randomBetween(8, 11);
                        } else if (Destructor.bullets[i*5+3] > 2) {
                            Destructor.bullets[i*5+4] = Destructor.randomBetween(4, 7);
                        } else {
                            Destructor.bullets[i*5+4] = Destructor.randomBetween(0, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws dialogLines centred, starting scrollPos px above top with one line per font height
     * plus 1, inside a clip from x 15 to screenWidth - 15 and viewHeight tall. Lines wholly above
     * top or starting below screenHeight + bottom are skipped. With a 14 px font the step is 15
     * px, so scrollPos 30 hides the first line and places the third at top. The up arrow shows
     * while scrollPos is above 0, the down arrow while more than viewHeight of contentHeight
     * remains.
     */
    public static final void drawScrollingText(Graphics graphics, int color, int top, int bottom, int viewHeight) {
        int y = top - Destructor.scrollPos;
        boolean canUp = false;
        boolean canDown = false;
        graphics.setColor(color);
        graphics.setClip(15, top, Destructor.screenWidth - 30, viewHeight + 0);
        for (int i = 0; i < Destructor.dialogLines.length; i++) {
            if (y + (Destructor.fonts[2].getHeight() + 0) >= top
                    && y < Destructor.screenHeight + bottom) {
                graphics.drawString(Destructor.dialogLines[i], Destructor.screenWidth / 2, y, 17);
            }
            y += (1 + (Destructor.fonts[2].getHeight() + 0));
        }
        if (Destructor.scrollPos > 0) {
            canUp = true;
        }
        if (Destructor.scrollPos < (Destructor.contentHeight - viewHeight)) {
            canDown = true;
        }
        drawSoftKeys(graphics, canUp, canDown, 1, 2, -1, -1);
    }

    /**
     * Draws the 16 px soft-key bar at the bottom with a 1 px line above it, the two labels and the
     * scroll arrows. A label of -1 keeps the fallback, and a final -1 hides that side. Labels are
     * frames of sprite 1 placed 10 px from each edge, anchored VCENTER | LEFT (6) and VCENTER |
     * RIGHT (10).
     */
    public static final void drawSoftKeys(Graphics graphics, boolean upArrow, boolean downArrow, int fallbackLeft, int fallbackRight, int labelLeft, int labelRight) {
        graphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, Destructor.screenHeight - 16, Destructor.screenWidth, 16);
        graphics.setColor(0x4D4D4D);
        graphics.fillRect(0, Destructor.screenHeight - 16 - 1, Destructor.screenWidth, 1);
        if (labelLeft != -1) fallbackLeft = labelLeft;
        if (labelRight != -1) fallbackRight = labelRight;
        if (fallbackLeft != -1) {
            Destructor.layoutData[16] = 10;
            Destructor.layoutData[17] = Destructor.screenHeight - 8;
            Destructor.layoutData[18] = 6;
            Destructor.layoutData[15] = fallbackLeft;
            Destructor.drawSprite(graphics, 1, -1, -1, -1, -1);
        }
        if (fallbackRight != -1) {
            Destructor.layoutData[16] = Destructor.screenWidth - 10;
            Destructor.layoutData[17] = Destructor.screenHeight - 8;
            Destructor.layoutData[18] = 10;
            Destructor.layoutData[15] = fallbackRight;
            Destructor.drawSprite(graphics, 1, -1, -1, -1, -1);
        }
        // Arrows are frames 0 (up) and 1 (down) of sprite 2. On screen 101 only the up arrow
        // appears, centred. Elsewhere the up arrow is left-anchored at (screenWidth + 10) / 2 and
        // the down arrow right-anchored at (screenWidth - 10) / 2, leaving a 10 px gap at the
        // centre: 125 and 115 on a 240 px screen.
        if (upArrow) {
            if (Destructor.screenId == 101) {
                Destructor.layoutData[27] = 0;
                Destructor.layoutData[30] = 3;
                Destructor.layoutData[28] = Destructor.screenWidth / 2;
                Destructor.layoutData[29] = Destructor.screenHeight - 8;
                Destructor.drawSprite(graphics, 2, -1, -1, -1, -1);
            } else {
                Destructor.layoutData[27] = 0;
                Destructor.layoutData[30] = 6;
                Destructor.layoutData[28] = (Destructor.screenWidth + 10) / 2;
                Destructor.layoutData[29] = Destructor.screenHeight - 8;
                Destructor.drawSprite(graphics, 2, -1, -1, -1, -1);
            }
        }
        if (downArrow && Destructor.screenId != 101) {
            Destructor.layoutData[27] = 1;
            Destructor.layoutData[30] = 10;
            Destructor.layoutData[28] = (Destructor.screenWidth - 10) / 2;
            Destructor.layoutData[29] = Destructor.screenHeight - 8;
            Destructor.drawSprite(graphics, 2, -1, -1, -1, -1);
        }
    }

    /**
     * Centres the camera on (ux, uy) in map pixels and clamps it into the map. A positive viewX or
     * viewY forces that axis to 0; drawMap adds that margin to the screen position. With
     * screenWidth 240, mapPixelWidth 640 and ux 600, the value 480 is clamped to 400.
     */
    public static final void clampCamera(int ux, int uy) {
        Destructor.worldCameraX = ux - Destructor.screenWidth / 2;
        Destructor.worldCameraY = uy - Destructor.screenHeight / 2;
        if (Destructor.worldCameraX < 0 || Destructor.viewX > 0) {
            Destructor.worldCameraX = 0;
        } else if (Destructor.worldCameraX > Destructor.mapPixelWidth - Destructor.screenWidth) {
            Destructor.worldCameraX = Destructor.mapPixelWidth - Destructor.screenWidth;
        }
        if (Destructor.worldCameraY < 0 || Destructor.viewY > 0) {
            Destructor.worldCameraY = 0;
        } else if (Destructor.worldCameraY > Destructor.mapHeight - Destructor.screenHeight) {
            Destructor.worldCameraY = Destructor.mapHeight - Destructor.screenHeight;
        }
    }



    // ------------------------------------------------------------------
    // Tile bounds, movement and player actions
    // ------------------------------------------------------------------

    public static final void updateTileBounds() {
        // Inclusive range of cells the player's box covers. The max side subtracts 1 so a box
        // ending exactly on a cell border does not claim the next cell: centerX 100 with halfWidth
        // 20 covers columns 80 / 32 = 2 to 119 / 32 = 3.
        Destructor.minExcludeX = (Destructor.centerX - Destructor.halfWidth) / 32;
        Destructor.minExcludeY = (Destructor.centerY - Destructor.halfHeight) / 32;
        Destructor.maxExcludeX = (Destructor.centerX + Destructor.halfWidth - 1) / 32;
        Destructor.maxExcludeY = (Destructor.centerY + Destructor.halfHeight - 1) / 32;
    }

    /**
     * Keeps the player's box inside the map and out of blocking cells on one axis (0 for x, else
     * y) and tells whether it still fits. It clamps to the map edges, recomputes the covered cells
     * because the centre may have moved, then checks the first and last column or row of the box
     * on layer 1 and pushes the box out of any blocking cell. Returns false only when both sides
     * of the same axis were blocked, so the box is squeezed.
     */
    public static final boolean canMoveAlongAxis(int axis) {
        boolean xBlocked = false;
        boolean yBlocked = false;
        boolean maxXBlocked = false;
        boolean maxYBlocked = false;

        updateTileBounds();

        if (axis == 0) {
            if (Destructor.centerX - Destructor.halfWidth < 0) {
                Destructor.centerX = Destructor.halfWidth;
                xBlocked = true;
            }
            if (Destructor.centerX + Destructor.halfWidth > Destructor.mapPixelWidth) {
                Destructor.centerX = Destructor.mapPixelWidth - Destructor.halfWidth;
                maxXBlocked = true;
            }
        } else {
            if (Destructor.centerY - Destructor.halfHeight < 0) {
                Destructor.centerY = Destructor.halfHeight;
                yBlocked = true;
            }
            if (Destructor.centerY + Destructor.halfHeight > Destructor.mapHeight) {
                Destructor.centerY = Destructor.mapHeight - Destructor.halfHeight;
                maxYBlocked = true;
            }
        }

        updateTileBounds();

        // Tiles of type 0 and 2 on layer 1 can be driven over; anything else blocks.
        if (axis == 0) {
            for (int tile = Destructor.minExcludeY; tile <= Destructor.maxExcludeY; tile++) {
                if ((Destructor.tileMap[1][tile][Destructor.minExcludeX] >>> 0 & 3) != 0
                        && (Destructor.tileMap[1][tile][Destructor.minExcludeX] >>> 0 & 3) != 2) {
                    // Pushes the box right so its left edge sits on the next cell border:
                    // minExcludeX 2 and halfWidth 20 give centerX 116, left edge 96. The loop does
                    // not stop at the first hit; later hits write the same value.
                    Destructor.centerX = Destructor.minExcludeX * 32 + Destructor.halfWidth + 32;
                    xBlocked = true;
                }
            }
            for (int tile = Destructor.minExcludeY; tile <= Destructor.maxExcludeY; tile++) {
                if ((Destructor.tileMap[1][tile][Destructor.maxExcludeX] >>> 0 & 3) != 0
                        && (Destructor.tileMap[1][tile][Destructor.maxExcludeX] >>> 0 & 3) != 2) {
                    // Pushes the box left so its right edge ends on the blocking column's left
                    // border: maxExcludeX 5 and halfWidth 20 give centerX 140, right edge 160.
                    Destructor.centerX = Destructor.maxExcludeX * 32 - Destructor.halfWidth;
                    maxXBlocked = true;
                }
            }
        } else {
            for (int tile = Destructor.minExcludeX; tile <= Destructor.maxExcludeX; tile++) {
                if ((Destructor.tileMap[1][Destructor.minExcludeY][tile] >>> 0 & 3) != 0
                        && (Destructor.tileMap[1][Destructor.minExcludeY][tile] >>> 0 & 3) != 2) {
                    Destructor.centerY = Destructor.minExcludeY * 32 + Destructor.halfHeight + 32;
                    yBlocked = true;
                }
            }
            for (int tile = Destructor.minExcludeX; tile <= Destructor.maxExcludeX; tile++) {
                if ((Destructor.tileMap[1][Destructor.maxExcludeY][tile] >>> 0 & 3) != 0
                        && (Destructor.tileMap[1][Destructor.maxExcludeY][tile] >>> 0 & 3) != 2) {
                    Destructor.centerY = Destructor.maxExcludeY * 32 - Destructor.halfHeight;
                    maxYBlocked = true;
                }
            }
        }

        return (!yBlocked || !maxYBlocked) && (!xBlocked || !maxXBlocked);
    }

    /**
     * Updates speed, then moves the centre 2 px per speed unit in the facing direction (0 up, 1
     * right, 2 down, 3 left). accelerating is a one-tick request: while it is set and speed is
     * below the unit's top speed (slot 0, plus 4 during a boost), speed rises by slot 1, and the
     * flag is cleared. Without it, speed falls by slot 1 while above 0. The cap is checked before
     * adding, so top speed 10 with step 3 goes from 9 to 12.
     */
    public static final void applyMomentum() {
        if (Destructor.accelerating) {
            if (Destructor.speed < Destructor.configParams[Destructor.selectedUnit * 44 + 0]
                    + (Destructor.boostTimer > 0 ? 4 : 0)) {
                Destructor.speed = Destructor.speed + Destructor.configParams[Destructor.selectedUnit * 44 + 1];
            }
            Destructor.accelerating = false;
        } else if (Destructor.speed > 0) {
            Destructor.speed = Destructor.speed - Destructor.configParams[Destructor.selectedUnit * 44 + 1];
        }

        switch (Destructor.facing) {
            case 0:
                Destructor.centerY = Destructor.centerY - Destructor.speed * 2;
                break;
            case 1:
                Destructor.centerX = Destructor.centerX + Destructor.speed * 2;
                break;
            case 2:
                Destructor.centerY = Destructor.centerY + Destructor.speed * 2;
                break;
            case 3:
                Destructor.centerX = Destructor.centerX - Destructor.speed * 2;
                break;
        }
    }

    // Handles what the player runs into on the leading edge: floor triggers, blocks,
    // pushable blocks and pickups.
    public static final void moveAndCollide() {
        // rangeStart..rangeEnd runs along the leading edge, and fixedColumn or fixedRow pins the
        // other coordinate; rangeEnd -1 leaves the loop empty. snapX or snapY is where the centre
        // goes if a block stops the player.
        int rangeStart = 0;
        int rangeEnd = -1;
        int fixedColumn = -1;
        int fixedRow = -1;
        int speedLoss = 0;
        int snapX = -1;
        int snapY = -1;
        int blocked = 0;
        switch (Destructor.facing) {
            case 0:
                // At the map edge the player stops: all speed is lost, the box is clamped inside,
                // and no cell or pickup is checked this step.
                if (Destructor.centerY - Destructor.halfHeight < 0) {
                    speedLoss = Destructor.speed;
                    Destructor.centerY = Destructor.halfHeight;
                    break;
                }
                rangeStart = Destructor.minExcludeX;
                rangeEnd = Destructor.maxExcludeX;
                fixedRow = Destructor.minExcludeY;
                // Snap positions put the box flush against the blocking cell: facing up with
                // minExcludeY 4 and halfHeight 20 gives centerY 180, top edge 160.
                snapY = (Destructor.minExcludeY + 1) * 32 + Destructor.halfHeight;
                break;
            case 1:
                if (Destructor.centerX + Destructor.halfWidth > Destructor.mapPixelWidth) {
                    speedLoss = Destructor.speed;
                    Destructor.centerX = Destructor.mapPixelWidth - Destructor.halfWidth;
                    break;
                }
                rangeStart = Destructor.minExcludeY;
                rangeEnd = Destructor.maxExcludeY;
                fixedColumn = Destructor.maxExcludeX;
                snapX = Destructor.maxExcludeX * 32 - Destructor.halfWidth;
                break;
            case 2:
                if (Destructor.centerY + Destructor.halfHeight > Destructor.mapHeight) {
                    speedLoss = Destructor.speed;
                    Destructor.centerY = Destructor.mapHeight - Destructor.halfHeight;
                    break;
                }
                rangeStart = Destructor.minExcludeX;
                rangeEnd = Destructor.maxExcludeX;
                fixedRow = Destructor.maxExcludeY;
                snapY = Destructor.maxExcludeY * 32 - Destructor.halfHeight;
                break;
            case 3:
                if (Destructor.centerX - Destructor.halfWidth < 0) {
                    speedLoss = Destructor.speed;
                    Destructor.centerX = Destructor.halfWidth;
                    break;
                }
                rangeStart = Destructor.minExcludeY;
                rangeEnd = Destructor.maxExcludeY;
                fixedColumn = Destructor.minExcludeX;
                snapX = (Destructor.minExcludeX + 1) * 32 + Destructor.halfWidth;
                break;
            default:
                break;
        }
        for (int index = rangeStart; index <= rangeEnd; index++) {
            int column = fixedColumn == -1 ? index : fixedColumn;
            int row = fixedRow == -1 ? index : fixedRow;
            // Layer 1's low two bits give the cell type: 0 free, 1 block, 2 a block that
            // damageTile arms with a countdown, 3 a pushable block.
            switch (Destructor.tileMap[1][row][column] >>> 0 & 3) {
                case 0:
                    // Driving over a free cell flattens it when layer 2 is empty and its ground
                    // graphic is 117 or more: resetTile swaps in a plain ground graphic and clears
                    // its minimap dot.
                    if ((Destructor.tileMap[2][row][column] >>> 0 & 3) == 0
                            && (Destructor.tileMap[0][row][column] >>> 12 & 0x7f) >= 117) {
                        resetTile(column, row);
                    }
                    break;
                case 1:
                case 2:
                    // A type-2 cell already counting down on layer 2 is driven through.
                    if ((Destructor.tileMap[1][row][column] >>> 0 & 3) == 2
                            && (Destructor.tileMap[2][row][column] >>> 20 & 0xf) > 0) {
                        break;
                    }
                    // Too slow to smash through: the block only takes damage and stops the player.
                    if (Destructor.speed < 7 && Destructor.boostTimer <= 0 || Destructor.smashTimer != 0) {
                        // With smashTimer running the damage equals the tile's full remaining
                        // life, so damageTile's life test fails and the tile is destroyed, yet the
                        // player still stops. Otherwise damage is speed * 7 * unit slot 4 / 100:
                        // speed 5 with slot 4 of 120 gives 42. A tile already collapsing (bit 19)
                        // takes no further damage.
                        speedLoss = Destructor.speed;
                        blocked = 1;
                        if ((Destructor.tileMap[1][row][column] >>> 19 & 1) == 0) {
                            damageTile(column, row,
                                    Destructor.smashTimer > 0 ? Destructor.tileMap[1][row][column] >>> 2 & 0x7f
                                    : Destructor.speed * 7 * Destructor.configParams[Destructor.selectedUnit * 44 + 4] / 100, 1);
                            spawnSparks(column, row, Destructor.randomBetween(6, 12), 1, 0, true);
                        }
                        // bumpTimer 3 starts the knock drawUnit shows, and it is not restarted
                        // until it has run out; sounds go through lastSoundTime, at most one per
                        // 250 ms.
                        if (Destructor.bumpTimer == 0) {
                            Destructor.bumpTimer = 3;
                            if (Destructor.screenId == 105 && Destructor.saveData[2] == 1
                                    && lastSoundTime < System.currentTimeMillis() - 250L) {
                                SoundManager.play(12);
                                lastSoundTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    }
                    // Fast enough: the block is smashed outright. Debris uses the zone's material
                    // from slot 9, or material 3 outside zones and for type 2.
                    if ((Destructor.tileMap[1][row][column] >>> 0 & 3) == 1) {
                        int objectIndex = Destructor.tileMap[1][row][column] >>> 24 & 0x3f;
                        if (objectIndex == 63) {
                            spawnDebris(column, row, 1, 9, 3);
                        } else {
                            spawnDebris(column, row, 1, 9, Destructor.rooms[objectIndex * 14 + 9]);
                        }
                    } else {
                        spawnDebris(column, row, 1, 9, 3);
                    }
                    // Each smashed block costs unit slot 3 of speed unless boosting, and several
                    // blocks along the edge add up.
                    if (Destructor.boostTimer == 0) {
                        speedLoss += Destructor.configParams[Destructor.selectedUnit * 44 + 3];
                    }
                    // damage 0 with checkHealth 0 skips the life test, so the tile is destroyed
                    // whatever its life.
                    damageTile(column, row, 0, 0);
                    if (Destructor.screenId == 105 && Destructor.saveData[2] == 1
                            && lastSoundTime < System.currentTimeMillis() - 250L) {
                        SoundManager.play(13);
                        lastSoundTime = System.currentTimeMillis();
                    }
                    break;
                case 3:
                    {
                        // Pushable block: moves one tile ahead if that tile is free and holds no pickup.
                        if ((Destructor.tileMap[2][row][column] >>> 20 & 0xf) == 0) {
                            // Touching marks it active with layer-2 timer 1. updateCells then
                            // counts its life down to an explosion, and drawMap shows that life
                            // once it falls below level field 32.
                            Destructor.tileMap[2][row][column] = ~0xf00000 & Destructor.tileMap[2][row][column] | 0x100000;
                        }
                        int canPush = 0;
                        switch (Destructor.facing) {
                            case 0:
                                // The cell ahead must be inside the map, free on layer 1 and
                                // without a lying pickup.
                                if (row > 0 && (Destructor.tileMap[1][row - 1][column] >>> 0 & 3) == 0) {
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
                                    // Moving the block: the target gets a fixed graphic, type 3,
                                    // timer 1 and the source's life, and the source becomes free
                                    // with timer 0 and life 0. The life is copied before the
                                    // source's life bits are cleared. The player is not stopped
                                    // and keeps going.
                                    Destructor.tileMap[1][row - 1][column] = ~0x7f000 & Destructor.tileMap[1][row - 1][column] | 0x69000;
                                    Destructor.tileMap[1][row - 1][column] = ~3 & Destructor.tileMap[1][row - 1][column] | 3;
                                    Destructor.tileMap[1][row][column] = ~3 & Destructor.tileMap[1][row][column] | 0;
                                    Destructor.tileMap[2][row - 1][column] = ~0xf00000 & Destructor.tileMap[2][row - 1][column] | 0x100000;
                                    Destructor.tileMap[2][row][column] = ~0xf00000 & Destructor.tileMap[2][row][column] | 0;
                                    Destructor.tileMap[1][row - 1][column] = ~0x1fc & Destructor.tileMap[1][row - 1][column]
                                            | (Destructor.tileMap[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tileMap[1][row][column] = ~0x1fc & Destructor.tileMap[1][row][column] | 0;
                                    break;
                                }
                                // Nothing can move the block: the player stops and is snapped
                                // against it.
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            case 1:
                                if (column < Destructor.mapCols - 1 && (Destructor.tileMap[1][row][column + 1] >>> 0 & 3) == 0) {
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
                                    Destructor.tileMap[1][row][column + 1] = ~0x7f000 & Destructor.tileMap[1][row][column + 1] | 0x69000;
                                    Destructor.tileMap[1][row][column + 1] = ~3 & Destructor.tileMap[1][row][column + 1] | 3;
                                    Destructor.tileMap[1][row][column] = ~3 & Destructor.tileMap[1][row][column] | 0;
                                    Destructor.tileMap[2][row][column + 1] = ~0xf00000 & Destructor.tileMap[2][row][column + 1] | 0x100000;
                                    Destructor.tileMap[2][row][column] = ~0xf00000 & Destructor.tileMap[2][row][column] | 0;
                                    Destructor.tileMap[1][row][column + 1] = ~0x1fc & Destructor.tileMap[1][row][column + 1]
                                            | (Destructor.tileMap[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tileMap[1][row][column] = ~0x1fc & Destructor.tileMap[1][row][column] | 0;
                                    break;
                                }
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            case 2:
                                if (row < Destructor.mapRows - 1 && (Destructor.tileMap[1][row + 1][column] >>> 0 & 3) == 0) {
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
                                    Destructor.tileMap[1][row + 1][column] = ~0x7f000 & Destructor.tileMap[1][row + 1][column] | 0x69000;
                                    Destructor.tileMap[1][row + 1][column] = ~3 & Destructor.tileMap[1][row + 1][column] | 3;
                                    Destructor.tileMap[1][row][column] = ~3 & Destructor.tileMap[1][row][column] | 0;
                                    Destructor.tileMap[2][row + 1][column] = ~0xf00000 & Destructor.tileMap[2][row + 1][column] | 0x100000;
                                    Destructor.tileMap[2][row][column] = ~0xf00000 & Destructor.tileMap[2][row][column] | 0;
                                    Destructor.tileMap[1][row + 1][column] = ~0x1fc & Destructor.tileMap[1][row + 1][column]
                                            | (Destructor.tileMap[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tileMap[1][row][column] = ~0x1fc & Destructor.tileMap[1][row][column] | 0;
                                    break;
                                }
                                speedLoss = Destructor.speed;
                                blocked = 1;
                                break;
                            case 3:
                                if (column > 0 && (Destructor.tileMap[1][row][column - 1] >>> 0 & 3) == 0) {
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
                                    Destructor.tileMap[1][row][column - 1] = ~0x7f000 & Destructor.tileMap[1][row][column - 1] | 0x69000;
                                    Destructor.tileMap[1][row][column - 1] = ~3 & Destructor.tileMap[1][row][column - 1] | 3;
                                    Destructor.tileMap[1][row][column] = ~3 & Destructor.tileMap[1][row][column] | 0;
                                    Destructor.tileMap[2][row][column - 1] = ~0xf00000 & Destructor.tileMap[2][row][column - 1] | 0x100000;
                                    Destructor.tileMap[2][row][column] = ~0xf00000 & Destructor.tileMap[2][row][column] | 0;
                                    Destructor.tileMap[1][row][column - 1] = ~0x1fc & Destructor.tileMap[1][row][column - 1]
                                            | (Destructor.tileMap[1][row][column] >>> 2 & 0x7f) << 2;
                                    Destructor.tileMap[1][row][column] = ~0x1fc & Destructor.tileMap[1][row][column] | 0;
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
                if (Destructor.minExcludeX <= Destructor.pickups[pickup * 4 + 1] && Destructor.minExcludeY <= Destructor.pickups[pickup * 4 + 2]
                        && Destructor.maxExcludeX >= Destructor.pickups[pickup * 4 + 1] && Destructor.maxExcludeY >= Destructor.pickups[pickup * 4 + 2]
                        && Destructor.pickups[pickup * 4 + 0] == 0
                        && (Destructor.tileMap[1][Destructor.pickups[pickup * 4 + 2]][Destructor.pickups[pickup * 4 + 1]] >>> 0 & 3) != 1
                        && (Destructor.tileMap[2][Destructor.pickups[pickup * 4 + 2]][Destructor.pickups[pickup * 4 + 1]] >>> 20 & 0xf) == 0
                        && (Destructor.pickups[pickup * 4 + 3] != 12 && Destructor.pickups[pickup * 4 + 3] != 13
                        && Destructor.pickups[pickup * 4 + 3] != 15
                        || Destructor.boostTimer + Destructor.smashTimer + Destructor.shieldTimer <= 0)
                        && (Destructor.pickups[pickup * 4 + 3] != 11
                        || Destructor.health != Destructor.configParams[Destructor.selectedUnit * 44 + 2])
                        && Destructor.screenId == 105) {
                    // Pickups are taken when they lie in a cell the box covers, are not under a
                    // type-1 block or an active layer-2 cell, and the screen is 105. Power-ups 12,
                    // 13 and 15 need all three power timers at zero, and health (11) needs the
                    // player below full health. This check runs once per leading-edge cell; the
                    // taken flag keeps a pickup from being collected twice.
                    Destructor.pickups[pickup * 4 + 0] = 1;
                    if (Destructor.saveData[2] == 1) {
                        SoundManager.play(10);
                    }
                    Destructor.flashTimer = 15;
                    pickupType = Destructor.pickups[pickup * 4 + 3];
                    String s = null;
                    switch (pickupType) {
                        case 11:
                            Destructor.health = Destructor.configParams[Destructor.selectedUnit * 44 + 2];
                            s = Destructor.getString(124);
                            break;
                        case 12:
                            Destructor.boostTimer = 200;
                            s = Destructor.getString(123);
                            break;
                        case 13:
                            Destructor.smashTimer = 400;
                            s = Destructor.getString(122);
                            break;
                        case 14:
                            // Type 14 winds the clock back 500 ticks. In mode 0 elapsedTime stops
                            // at 0. Otherwise any shortfall comes off bonusTotal, so elapsedTime
                            // 300 lowers bonusTotal by 200 and sets elapsedTime to 0, with
                            // bonusTotal floored at 0.
                            if (Destructor.gameMode == 0) {
                                Destructor.elapsedTime = Destructor.elapsedTime - 500 > 0 ? Destructor.elapsedTime - 500 : 0;
                            } else if (Destructor.elapsedTime < 500) {
                                Destructor.bonusTotal -= 500 - Destructor.elapsedTime;
                                Destructor.elapsedTime = 0;
                                Destructor.bonusTotal = Destructor.bonusTotal > 0 ? Destructor.bonusTotal : 0;
                            } else {
                                Destructor.elapsedTime -= 500;
                            }
                            s = Destructor.getString(125);
                            break;
                        case 15:
                            Destructor.shieldTimer = 400;
                            s = Destructor.getString(126);
                            break;
                        case 16:
                            if (Destructor.screenId == 105) {
                                Destructor.score += 2000;
                                addFlash(Destructor.pickups[pickup * 4 + 1], Destructor.pickups[pickup * 4 + 2], 2, 0);
                            }
                            if (Destructor.levelParams[Destructor.levelGroup * 41 + 40] == 0) {
                                s = Destructor.getString(121);
                            }
                            break;
                        default:
                            break;
                    }
                    // Messages need saveData[3] set; the text is wrapped to 60% of the width minus
                    // 5, which is 139 px on a 240 px screen.
                    if (Destructor.saveData[3] == 1 && s != null) {
                        Destructor.messageTimer = 20;
                        Destructor.menuLabels = Destructor.wrapText(s, Destructor.fonts[2],
                                Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
                        Destructor.scrollResetLevel = 1;
                    }
                }
            }
        }
        // Only a blocked collision snaps the centre; pushing a block or smashing a tile leaves the
        // player where applyMomentum put it.
        if (blocked != 0) {
            if (snapX != -1) {
                Destructor.centerX = snapX;
            } else if (snapY != -1) {
                Destructor.centerY = snapY;
            }
        }
        // Speed loss is capped at the current speed, so speed 8 with a loss of 3 drops to 5 and a
        // loss of 12 drops to 0.
        Destructor.speed -= speedLoss >= Destructor.speed ? Destructor.speed : speedLoss;
    }

    // Damages the tile at the given position; with checkHealth set, a tile with more
    // health than the damage survives, otherwise it is destroyed.
    private static final void damageTile(int tileX, int tileY, int damage, int checkHealth) {
        // Layer-1 cell word: bits 0..1 type, 2..8 life, 9..11 collapse countdown, 12..18 graphic,
        // 19 collapse flag, 24..29 zone index (63 for none), 30 a blast mark and 31 the draw flag.
        int tileType = Destructor.tileMap[1][tileY][tileX] >>> 0 & 3;
        int objectIndex = Destructor.tileMap[1][tileY][tileX] >>> 24 & 0x3f;
        // Hitting a type-1 block of a zone alarms that zone if it was not already: slot 8 set and
        // the spawn timer in slot 7 drawn from level fields 20 and 21, as alarmNearbyArea does.
        if (tileType == 1 && objectIndex != 63 && Destructor.rooms[objectIndex * 14 + 8] == 0) {
            Destructor.rooms[objectIndex * 14 + 8] = 1;
            Destructor.rooms[objectIndex * 14 + 7] = Destructor.levelParams[Destructor.levelGroup * 41 + 20]
                    - Destructor.randomBetween(0, Destructor.levelParams[Destructor.levelGroup * 41 + 21]);
        }
        // Partial damage: the subtraction binds before the shift, so life 50 and damage 42 leave
        // 8.
        if (checkHealth != 0 && damage < (Destructor.tileMap[1][tileY][tileX] >>> 2 & 0x7f)) {
            Destructor.tileMap[1][tileY][tileX] = ~0x1fc & Destructor.tileMap[1][tileY][tileX]
                    | (Destructor.tileMap[1][tileY][tileX] >>> 2 & 0x7f) - damage << 2;
        } else {
            switch (tileType) {
                case 2:
                    // Graphics 15..18 of a type-2 cell change to 59..62 when it is hit. Layer 2 is
                    // armed with timer 1 and a fuse from level field 30, which updateCells counts
                    // down before detonating the cell.
                    switch (Destructor.tileMap[1][tileY][tileX] >>> 12 & 0x7f) {
                        case 15:
                            Destructor.tileMap[1][tileY][tileX] = ~0x7f000 & Destructor.tileMap[1][tileY][tileX] | 0x3b000;
                            break;
                        case 16:
                            Destructor.tileMap[1][tileY][tileX] = ~0x7f000 & Destructor.tileMap[1][tileY][tileX] | 0x3c000;
                            break;
                        case 17:
                            Destructor.tileMap[1][tileY][tileX] = ~0x7f000 & Destructor.tileMap[1][tileY][tileX] | 0x3d000;
                            break;
                        case 18:
                            Destructor.tileMap[1][tileY][tileX] = ~0x7f000 & Destructor.tileMap[1][tileY][tileX] | 0x3e000;
                            break;
                        default:
                            break;
                    }
                    Destructor.tileMap[2][tileY][tileX] = ~0xf00000 & Destructor.tileMap[2][tileY][tileX] | 0x100000;
                    Destructor.tileMap[2][tileY][tileX] = ~0x1fc & Destructor.tileMap[2][tileY][tileX]
                            | Destructor.levelParams[Destructor.levelGroup * 41 + 30] << 2;
                    break;
                case 3:
                    break;
                default:
                    // Destroying a free or type-1 cell; in mode 0 it is scored first.
                    if (Destructor.gameMode == 0) {
                        scoreDestruction(tileX, tileY);
                    }
                    // A cell already collapsing becomes rubble and free at once. If it lies under
                    // the player it hurts by level field 35 and fires a radius-2 area blast, and
                    // creatures on it are run over.
                    if ((Destructor.tileMap[1][tileY][tileX] >>> 19 & 1) == 1) {
                        Destructor.tileMap[0][tileY][tileX] = ~0x7f000 & Destructor.tileMap[0][tileY][tileX] | pickTileSprite(tileX, tileY) << 12;
                        Destructor.tileMap[1][tileY][tileX] = ~3 & Destructor.tileMap[1][tileY][tileX] | 0;
                        if (tileX >= Destructor.minExcludeX && tileX <= Destructor.maxExcludeX
                                && tileY >= Destructor.minExcludeY && tileY <= Destructor.maxExcludeY) {
                            damagePlayer(Destructor.levelParams[Destructor.levelGroup * 41 + 35]);
                            applyAreaEffect(tileX, tileY, 2, 0);
                        }
                        runOverCreaturesAt(tileX, tileY);
                        break;
                    }
                    // Otherwise the cell gets the collapse flag when it belongs to a zone, a
                    // rubble graphic from pickTileSprite and a refreshed minimap dot, and is made
                    // free. With checkHealth 0 and a type-1 block on layer 2 above it, that layer
                    // gets a countdown from level fields 11 and 12 and bit 30.
                    if ((Destructor.tileMap[1][tileY][tileX] >>> 24 & 0x3f) != 63) {
                        Destructor.tileMap[1][tileY][tileX] = ~0x80000 & Destructor.tileMap[1][tileY][tileX] | 0x80000;
                    }
                    Destructor.tileMap[0][tileY][tileX] = ~0x7f000 & Destructor.tileMap[0][tileY][tileX] | pickTileSprite(tileX, tileY) << 12;
                    drawMinimapDot(tileX, tileY);
                    Destructor.tileMap[1][tileY][tileX] = ~3 & Destructor.tileMap[1][tileY][tileX] | 0;
                    if (checkHealth == 0 && (Destructor.tileMap[2][tileY][tileX] >>> 0 & 3) == 1) {
                        Destructor.tileMap[2][tileY][tileX] = ~0xf00000 & Destructor.tileMap[2][tileY][tileX]
                                | Destructor.levelParams[Destructor.levelGroup * 41 + 11]
                                - Destructor.randomBetween(0, Destructor.levelParams[Destructor.levelGroup * 41 + 12]) << 20;
                        Destructor.tileMap[2][tileY][tileX] = 0xbfffffff & Destructor.tileMap[2][tileY][tileX] | 0x40000000;
                    }
                    break;
            }
            // Clear the tile's dot on the minimap.
            if ((Destructor.tileMap[2][tileY][tileX] >>> 0 & 3) == 0 && (Destructor.tileMap[0][tileY][tileX] >>> 12 & 0x7f) < 117) {
                // The dot is cleared only when layer 2 is empty and the ground graphic is below
                // 117, so fresh rubble keeps its dot.
                Destructor.offscreenGraphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
                Destructor.offscreenGraphics.setColor(0);
                Destructor.offscreenGraphics.fillRect(tileX * 2, tileY * 2, 2, 2);
            }
        }
    }


	//--------------------------------------------------
	// cell erosion & neighbour generation
	public static final void updateCells() {
		// Runs once over every cell that belongs to a zone. An active cell (layer-2 timer above 0)
		// of type 2 or 3 counts its fuse down and explodes at 0; other active cells count the
		// timer down and then set the collapse flag. A cell with the collapse flag counts its
		// three-bit countdown down; at 0 it is destroyed and the layers above drop one level
		// through updateNeighbours.
		for (int ccy = 0; ccy < Destructor.mapRows; ccy++) {
			for (int ccx = 0; ccx < Destructor.mapCols; ccx++) {
				// cell is not empty
				if (((Destructor.tileMap[1][ccy][ccx] >>> 24) & 0x3F) != 63) {
					int activeTimer = (Destructor.tileMap[2][ccy][ccx] >>> 20) & 0xF;
					// active cell
					if (activeTimer > 0) {
						switch ((Destructor.tileMap[1][ccy][ccx] >>> 0) & 3) { // cell type
							case 2:
								// Type 2 keeps its fuse in layer 2's life bits, set by damageTile
								// from level field 30 or zeroed by applyAreaEffect.
								if (((Destructor.tileMap[2][ccy][ccx] >>> 2) & 0x7F) > 0) {
									Destructor.tileMap[2][ccy][ccx] = ((Destructor.tileMap[2][ccy][ccx] & ~(0x7F << 2)) | (((Destructor.tileMap[2][ccy][ccx] >>> 2) & 0x7F) - 1) << 2);
								} else {
									// Explosion: a marker, three spark bursts, a shockwave, blood,
									// a radius-3 area effect of kind 1, then a plain ground
									// graphic, type 0 on layers 1 and 2, run-over creatures and a
									// cleared minimap dot.
									addMarker(ccx, ccy, 0x05, true);
									spawnSparks(ccx, ccy, Destructor.randomBetween(16, 20), 1, 29, true);
									spawnSparks(ccx, ccy, Destructor.randomBetween(16, 20), 1, 25, true);
									spawnSparks(ccx, ccy, Destructor.randomBetween(16, 20), 2,  31, true);
									addShockwave(ccx, ccy, 0x04, 3, true);
									spawnBlood(ccx, ccy, 2, 6, true);
									spawnBlood(ccx, ccy, 1, 12, true);
									spawnBlood(ccx, ccy, 1, 18, true);

									applyAreaEffect(ccx, ccy, 3, 1);
									
									Destructor.tileMap[0][ccy][ccx] = (Destructor.tileMap[0][ccy][ccx] & ~(0x7F << 12)) | (Destructor.randomBetween(0, 3) << 12);
									
									Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~3) | 0;
									Destructor.tileMap[2][ccy][ccx] = (Destructor.tileMap[2][ccy][ccx] & ~3) | 0;
									
									runOverCreaturesAt(ccx, ccy);
									
									Destructor.offscreenGraphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
									Destructor.offscreenGraphics.setColor(0);
									Destructor.offscreenGraphics.fillRect(ccx * 2, ccy * 2, 2, 2);
									
									if (Destructor.screenId == 105 && Destructor.saveData[2] == 1) {
										SoundManager.play(11);
									}
								}
								break;
							case 3:
								// Type 3, a pushed block, keeps its fuse in layer 1's life bits
								// instead and explodes with area kind 2.
								if (((Destructor.tileMap[1][ccy][ccx] >>> 2) & 0x7F) > 0) {
									Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(0x7F << 2)) | (((Destructor.tileMap[1][ccy][ccx] >>> 2) & 0x7F) - 1) << 2);
								} else {
									addMarker(ccx, ccy, 0x05, true);
									spawnSparks(ccx, ccy, Destructor.randomBetween(14, 18), 1, 18, true);
									spawnSparks(ccx, ccy, Destructor.randomBetween(14, 18), 1, 24, true);
									spawnSparks(ccx, ccy, Destructor.randomBetween(14, 18), 2,  30, true);
									addShockwave(ccx, ccy, 0x04, 3, true);
									spawnBlood(ccx, ccy, 1, 6, true);
									spawnBlood(ccx, ccy, 1, 12, true);
									spawnBlood(ccx, ccy, 2, 18, true);

									applyAreaEffect(ccx, ccy, 3, 2);

									Destructor.tileMap[0][ccy][ccx] = (Destructor.tileMap[0][ccy][ccx] & ~(0x7F << 12)) | (Destructor.randomBetween(0, 3) << 12);
									
									Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~3) | 0;
									Destructor.tileMap[2][ccy][ccx] = (Destructor.tileMap[2][ccy][ccx] & ~3) | 0;
									
									runOverCreaturesAt(ccx, ccy);
									
									Destructor.offscreenGraphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
									Destructor.offscreenGraphics.setColor(0);
									Destructor.offscreenGraphics.fillRect(ccx * 2, ccy * 2, 2, 2);
									
									if (Destructor.screenId == 105 && Destructor.saveData[2] == 1) {
										SoundManager.play(11);
									}
								}
								break;
							default:
								// Other active cells just count the timer down; at 0 they set the
								// collapse flag, which the next block of code resolves.
								activeTimer--;
								
								Destructor.tileMap[2][ccy][ccx] = (Destructor.tileMap[2][ccy][ccx] & ~(0xF << 20) | (activeTimer << 20));
									
								if (activeTimer == 0) {
									Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~0x80000) | 0x80000;
								}
								break;
						}
					}
					
					// destruct flag (bit 19 of layer 1)
					if ((((Destructor.tileMap[1][ccy][ccx] >>> 19) & 1) == 1)) {
						// timer is the three-bit countdown drawMap also uses to lift the tile 8 px
						// per unit.
						int timer = (Destructor.tileMap[1][ccy][ccx] >>> 9) & 7;
						if (timer == 0) {
							// Only a type-1 block turns into rubble with effects; any cell is made
							// free afterwards.
							if (((Destructor.tileMap[1][ccy][ccx] >>> 0) & 3) == 1) { // cell type
								Destructor.tileMap[0][ccy][ccx] = (Destructor.tileMap[0][ccy][ccx] & ~(0x7F << 12)) | (pickTileSprite(ccx, ccy) << 12);

								spawnSparks(ccx, ccy, Destructor.randomBetween(6, 12), 1, 4, true);
								
								spawnDebris(ccx, ccy, 1, 3, 3);
								spawnDebris(ccx, ccy, 1, 1, 3);
								
								if (Destructor.randomBetween(0, 1) == 0) {
									addEffect(ccx, ccy, Destructor.randomBetween(8, 15), Destructor.randomBetween(5, 10), 1, 10);
								}
								
								if (Destructor.screenId == 105 && Destructor.saveData[2] == 1 && lastSoundTime < System.currentTimeMillis() - 250) {
									SoundManager.play(14);
									lastSoundTime = System.currentTimeMillis();
								}
								
								drawMinimapDot(ccx, ccy);
							}
							
							Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~3) | 0;

							// With layer 2 idle the stack drops: updateNeighbours shifts layers
							// 2..4 down into 1..3. If the new layer 1 is a block, it gets the
							// collapse flag and countdown 3, so it is drawn 24 px up and falls 8
							// px per call. If it lands in the player's box it also becomes rubble
							// at once, hurts by level field 34 and fires a radius-2 area blast.
							if (((Destructor.tileMap[2][ccy][ccx] >>> 20) & 0xF) == 0) { // if non active cell
								updateNeighbours(ccx, ccy);
	
								if (((Destructor.tileMap[1][ccy][ccx] >>> 0) & 3) == 1) {
									if (ccx >= Destructor.minExcludeX && ccx <= Destructor.maxExcludeX && ccy >= Destructor.minExcludeY && ccy <= Destructor.maxExcludeY) {
										Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(0x80000)) | 0x80000);

										Destructor.tileMap[0][ccy][ccx] = (Destructor.tileMap[0][ccy][ccx] & ~(0x7F << 12)) | (pickTileSprite(ccx, ccy) << 12);
										
										Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(3)) | 0);
										Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~(0x7 << 9) | (0x03 << 9));
										
										applyAreaEffect(ccx, ccy, 2, 0);
										if (Destructor.gameMode == 0) scoreDestruction(ccx, ccy);
										damagePlayer(Destructor.levelParams[Destructor.levelGroup * 41 + 34]);
										
										runOverCreaturesAt(ccx, ccy);
									} else {
										Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(0x80000)) | 0x80000);
										Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~(0x7 << 9) | (0x03 << 9));
									}
								}
							} else Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(0x80000)) | 0);
						} else {
							timer--;
							
							Destructor.tileMap[1][ccy][ccx] = (Destructor.tileMap[1][ccy][ccx] & ~(0x7 << 9) | (timer << 9));
							
							// When the countdown reaches 0 on a block, a roll of 1..100 above
							// level field 10 lets it survive with half its life, provided layer 2
							// holds a block without bit 30; field 10 at 70 gives a 30% chance.
							// Otherwise the block is scored and, with bit 30 set, fires a radius-2
							// blast; the next call finds the countdown at 0 and destroys it.
							if (timer == 0 && ((Destructor.tileMap[1][ccy][ccx] >>> 0) & 3) == 1) {
								if (Destructor.randomBetween(1, 100) > Destructor.levelParams[Destructor.levelGroup * 41 + 10] && ((Destructor.tileMap[2][ccy][ccx] >>> 0) & 3) == 1 && ((Destructor.tileMap[2][ccy][ccx] >>> 30) & 1) != 1) {
									Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(0x80000)) | 0);
									Destructor.tileMap[1][ccy][ccx] = ((Destructor.tileMap[1][ccy][ccx] & ~(0x7F << 2)) | ((((Destructor.tileMap[1][ccy][ccx] >>> 2) & 0x7F) * 50) / 100) << 2); // halve life counter
								} else {
									if (Destructor.gameMode == 0) scoreDestruction(ccx, ccy);
									
									if (((Destructor.tileMap[1][ccy][ccx] >>> 30) & 1) == 1) applyAreaEffect(ccx, ccy, 2, 0);

									// erase cell from minimap buffer
									if (((Destructor.tileMap[2][ccy][ccx] >>> 0) & 3) == 0 && ((Destructor.tileMap[0][ccy][ccx] >>> 12) & 0x7F) < 117) {
										Destructor.offscreenGraphics.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
										Destructor.offscreenGraphics.setColor(0);
										Destructor.offscreenGraphics.fillRect(ccx * 2, ccy * 2, 2, 2);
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
		// Hits a plus shape of radius r around (ccx, ccy): first the row, then the column, clipped
		// to the map and skipping the centre, which the caller handles. Radius 2 at (5, 5) touches
		// columns 3, 4, 6, 7 of row 5 and rows 3, 4, 6, 7 of column 5. type 0 is the collapse
		// blast; 1 and 2 come from exploding type-2 and type-3 cells.
		for (int a = 0; a < 2; a++) {
			int hBegin = 0;
			int hEnd = 0;

			if (a == 0) {
				hBegin = ccx - r >= 0 ? ccx - r : 0;
				hEnd = ccx + r < Destructor.mapCols ? ccx + r : Destructor.mapCols - 1;
			} else {
				hBegin = ccy - r >= 0 ? ccy - r : 0;
				hEnd = ccy + r < Destructor.mapRows ? ccy + r : Destructor.mapRows - 1;
			}
			
			for (int h = hBegin; h <= hEnd; h++) {
				int cx = 0;
				int cy = 0;

				if (a == 0) {
					cx = h; cy = ccy; if (cx == ccx) continue;
				} else {
					cx = ccx; cy = h; if (cy == ccy) continue;
				}
				
				switch ((Destructor.tileMap[1][cy][cx] >>> 0) & 3) { // cell type
					case 0:
						// Damage is applied only for cells inside the inclusive view rectangle,
						// but runOverCreaturesAt and the sprite changes run for every cell in range.
						if (cx >= Destructor.minExcludeX && cx <= Destructor.maxExcludeX && cy >= Destructor.minExcludeY && cy <= Destructor.maxExcludeY) {
							// damage
							switch (type) {
								case 1: damagePlayer(Destructor.levelParams[Destructor.levelGroup * 41 + 36]);  break;
								case 2: damagePlayer(Destructor.levelParams[Destructor.levelGroup * 41 + 37]);  break;
							}
						}
						
						// Free cells: creatures there are run over and explosions also remove
						// pickups. The collapse blast spreads rubble picked by the centre cell's
						// zone, and explosions turn rubble back into plain ground.
						runOverCreaturesAt(cx, cy);
						
						if (type == 1 || type == 2) removePickupsAt(cx, cy);
						
						switch (type) {
							case 0:
								Destructor.tileMap[0][cy][cx] = (Destructor.tileMap[0][cy][cx] & ~(0x7F << 12)) | (pickTileSprite(ccx, ccy) << 12); // sprite picked from the centre cell

								drawMinimapDot(cx, cy);
								break;
							case 1:
							case 2:
								if (((Destructor.tileMap[0][cy][cx] >>> 12) & 0x7F) >= 117) resetTile(cx, cy);
								
								break;
						}
						break;
					case 1:
						switch (type) {
							// Blocks: the collapse blast deals level field 17 minus up to field 18
							// with the life test. Explosions destroy them outright and set bit 30
							// on layers 2..4, which updateNeighbours carries down to layer 1,
							// where updateCells reads it.
							case 0: damageTile(cx, cy, Destructor.levelParams[Destructor.levelGroup * 41 + 17] - Destructor.randomBetween(0, Destructor.levelParams[Destructor.levelGroup * 41 + 18]), 1); break;
							case 1:
								damageTile(cx, cy, (Destructor.tileMap[1][cy][cx] >>> 2) & 0x7F, 0);
								
								// set bit 30 on layers 2-4
								Destructor.tileMap[2][cy][cx] = (Destructor.tileMap[2][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.tileMap[3][cy][cx] = (Destructor.tileMap[3][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.tileMap[4][cy][cx] = (Destructor.tileMap[4][cy][cx] & 0xBFFFFFFF | (1 << 30));
								break;
							case 2:
								damageTile(cx, cy, (Destructor.tileMap[1][cy][cx] >>> 2) & 0x7F, 0);
								
								// set bit 30 on layers 2-4
								Destructor.tileMap[2][cy][cx] = (Destructor.tileMap[2][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.tileMap[3][cy][cx] = (Destructor.tileMap[3][cy][cx] & 0xBFFFFFFF | (1 << 30));
								Destructor.tileMap[4][cy][cx] = (Destructor.tileMap[4][cy][cx] & 0xBFFFFFFF | (1 << 30));
								break;
						}
						break;
					// Type-2 and type-3 cells get timer 1 and a zero fuse, so they explode on the
					// next updateCells call; explosions chain across neighbouring charges.
					case 2: Destructor.tileMap[2][cy][cx] = (Destructor.tileMap[2][cy][cx] & ~(0xF << 20) | (0x01 << 20)); Destructor.tileMap[2][cy][cx] = (Destructor.tileMap[2][cy][cx] & ~(0x7F << 2) | (0)); break;
					case 3: Destructor.tileMap[2][cy][cx] = (Destructor.tileMap[2][cy][cx] & ~(0xF << 20) | (0x01 << 20)); Destructor.tileMap[1][cy][cx] = (Destructor.tileMap[1][cy][cx] & ~(0x7F << 2) | (0)); break;
				}

				// Visuals for each touched cell: sparks for the collapse blast, a long effect for
				// explosions.
				switch (type) {
					case 0: spawnSparks(cx, cy, Destructor.randomBetween(4, 8), 1, 0, true); break;
					case 1:
					case 2: addEffect(cx, cy, Destructor.randomBetween(25, 45), Destructor.randomBetween(20, 35), 1, 3); break;
				}
			}
		}
	}

	//--------------------------------------------------
	private static final void updateNeighbours(int ccx, int ccy) {
		// Drops the stack at (ccx, ccy) one level and fixes the edge graphics of the cells above
		// and below. For z from 1 to 4, layer z takes layer z + 1 when that is not free; otherwise
		// it is cleared except for the zone index ct, and layer 4 is cleared that way. ln ends as
		// the highest layer that was type 1 before the shift, or 0 if none, and picks the layer
		// whose neighbours are rewritten.
		int ln = 0;
		int ct = (Destructor.tileMap[1][ccy][ccx] >>> 24) & 0x3F; // get type of core
		
		for (int z = 1; z < 5; z++) {
			// remember the last layer of type 1
			if (((Destructor.tileMap[z][ccy][ccx] >>> 0) & 3) == 1) ln = z;

			if (z != 4 && ((Destructor.tileMap[z + 1][ccy][ccx] >>> 0) & 3) != 0) {
				Destructor.tileMap[z][ccy][ccx] = Destructor.tileMap[z + 1][ccy][ccx]; // shift the next layer down
			} else {
				Destructor.tileMap[z][ccy][ccx] = 0; Destructor.tileMap[z][ccy][ccx] = (Destructor.tileMap[z][ccy][ccx] & ~(0x3F << 24) | (ct << 24)); // clear layer, keep core type
			}
		}

		// top
		if (ccy > 0 && ccy > Destructor.rooms[ct * 14 + 1]) {
			// The cell above is fixed only below the zone's top row. Its edge graphic is replaced
			// according to the neighbour's zone slot 9 and, for some graphics, whether ccx is the
			// zone's first or last column; other graphics stay.
			if (Destructor.rooms[((Destructor.tileMap[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 9] == 2) {
				switch ((Destructor.tileMap[ln][ccy - 1][ccx] >>> 12) & 0x7F) {
					case 0x14:
					case 0x1C:
					case 0x1D:
					case 0x6C:
					case 0x6D:
					case 0x6E:
						if (ccx == Destructor.rooms[((Destructor.tileMap[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 0]) {
							Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x72 << 12));
						} else if (ccx == Destructor.rooms[((Destructor.tileMap[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 0] + Destructor.rooms[((Destructor.tileMap[ln][ccy - 1][ccx] >>> 24) & 0x3F) * 14 + 2] - 1) {
							Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x73 << 12));
						} else Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x28 << 12));
						break;
				}
			} else {
				switch ((Destructor.tileMap[ln][ccy - 1][ccx] >>> 12) & 0x7F) {
					case 0x14:
					case 0x1C: Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x28 << 12)); break;
					case 0x15:
					case 0x1D: Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x29 << 12)); break;
					case 0x1B: Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x27 << 12)); break;
					case 0x1E: Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x2A << 12)); break;
					case 0x60:
						if (ccx == Destructor.rooms[ct * 14 + 0]) {
							Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x57 << 12));
						} else if (ccx == Destructor.rooms[ct * 14 + 0] + Destructor.rooms[ct * 14 + 2] - 1) {
							Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x5A << 12));
						} else {
							switch (Destructor.randomBetween(0, 1)) {
								case 0: Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x58 << 12)); break;
								case 1: Destructor.tileMap[ln][ccy - 1][ccx] = (Destructor.tileMap[ln][ccy - 1][ccx] & ~(0x7F << 12) | (0x59 << 12)); break;
							}
						}
						break;
				}
			}
		}

		// bottom
		if (ccy < Destructor.mapRows - 1 && ccy < Destructor.rooms[ct * 14 + 1] + Destructor.rooms[ct * 14 + 3] - 1) {
			// The cell below is fixed only above the zone's bottom row.
			switch ((Destructor.tileMap[ln][ccy + 1][ccx] >>> 12) & 0x7F) {
				case 0x14:
				case 0x15:
				case 0x1C:
				case 0x1D: Destructor.tileMap[ln][ccy + 1][ccx] = (Destructor.tileMap[ln][ccy + 1][ccx] & ~(0x7F << 12) | (0x17 << 12)); break;
				case 0x1B: Destructor.tileMap[ln][ccy + 1][ccx] = (Destructor.tileMap[ln][ccy + 1][ccx] & ~(0x7F << 12) | (0x19 << 12)); break;
				case 0x1E: Destructor.tileMap[ln][ccy + 1][ccx] = (Destructor.tileMap[ln][ccy + 1][ccx] & ~(0x7F << 12) | (0x62 << 12)); break;
			}
		}
	}
	
	// pick tile level sprite
	private static final int pickTileSprite(int ccx, int ccy) {
		// Returns a rubble graphic for the cell's zone: 117 outside zones, else a random one from
		// a set chosen by zone slot 9 (0 gives 120..122, 1 gives 123..126, 2 gives 118, 119 or
		// 127), and 0 for any other slot-9 value. Tests for 117 and above elsewhere recognise
		// these results.
		int r = 0;
		
		int ct = (Destructor.tileMap[1][ccy][ccx] >>> 24) & 0x3F; 
		
		if (ct == 63) r = 0x75;
		else {
			switch (Destructor.rooms[ct * 14 + 9]) {
				case 0: switch (Destructor.randomBetween(0, 2)) { case 0: r = 0x78; break; case 1: r = 0x79; break; case 2: r = 0x7A; break; } break;
				case 1: switch (Destructor.randomBetween(0, 3)) { case 0: r = 0x7B; break; case 1: r = 0x7C; break; case 2: r = 0x7D; break; case 3: r = 0x7E; break; } break;
				case 2: switch (Destructor.randomBetween(0, 2)) { case 0: r = 0x76; break; case 1: r = 0x77; break; case 2: r = 0x7F; break; } break;
			}
		}
		
		return r;
	}
	
	//--------------------------------------------------
	public static final void updateFlags() {
		// Recomputes bit 31, the draw flag drawMap tests, for every cell of all five layers. A
		// free cell on layers 1..4 is not drawn. Any other cell is hidden when a block of a higher
		// layer is drawn over the same screen cell (layer 1 in the same row, layer z + 1 one more
		// row down per layer, matching drawMap's offsets), unless layer 1 there has the collapse
		// flag or the block's graphic is in isSolidTile's set. A covering layer-2 block must also
		// be idle.
		int f = 0;
		
		for (int z = 0; z < 5; z++) {
			for (int cy = 0; cy < Destructor.mapRows; cy++) {
				for (int cx = 0; cx < Destructor.mapCols; cx++) {
					f = 1;
					
					if (z > 0 && ((Destructor.tileMap[z][cy][cx] >>> 0) & 3) == 0) {
						f = 0;
					} else {
						switch (z) {
							case 0:
								// Layer 0 is hidden by the layer-1 block in the same cell and then
								// falls through to layer 1's checks.
								if (((Destructor.tileMap[1][cy][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy, 1)) {
									f = 0;
								}
								// falls through to the checks of the cells below
							case 1:
								if (cy + 1 < Destructor.mapRows && ((Destructor.tileMap[2][cy + 1][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy + 1][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 1, 2) && ((Destructor.tileMap[2][cy + 1][cx] >>> 20) & 0xF) == 0) {
									f = 0;
								}
								if (cy + 2 < Destructor.mapRows && ((Destructor.tileMap[3][cy + 2][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy + 2][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 2, 3)) {
									f = 0;
								}
								if (cy + 3 < Destructor.mapRows && ((Destructor.tileMap[4][cy + 3][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy + 3][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 3, 4)) {
									f = 0;
								}
								break;
							case 2:
								if (cy + 1 < Destructor.mapRows && ((Destructor.tileMap[3][cy + 1][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy + 1][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 1, 3)) {
									f = 0;
								}
								if (cy + 2 < Destructor.mapRows && ((Destructor.tileMap[4][cy + 2][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy + 2][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 2, 4)) {
									f = 0;
								}
								break;
							case 3:
								if (cy + 1 < Destructor.mapRows && ((Destructor.tileMap[4][cy + 1][cx] >>> 0) & 3) == 1 && ((Destructor.tileMap[1][cy + 1][cx] >>> 19) & 1) == 0 && !isSolidTile(cx, cy + 1, 4)) {
									f = 0;
								}
								break;
						}
					}
					
					Destructor.tileMap[z][cy][cx] = (Destructor.tileMap[z][cy][cx] & ~(1 << 31)) | (f != 0 ? 1 << 31 : 0);
				}
			}
		}
	}

	/**
	 * True for twelve fixed graphic indices; updateFlags does not let a block with one of these
	 * graphics hide what lies behind it.
	 */
	private static boolean isSolidTile(int cx, int cy, int z) {
		boolean f = false;
		
		switch ((Destructor.tileMap[z][cy][cx] >>> 12) & 0x7F) {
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


    // Spawner entries take 14 ints each, critter entries 8 ints each.
    public static final void updateWildlife() {
        int i;
        int tileX;
        int tileY;
        int attempts;
        int blocked;
        int nextCol;
        int nextRow;
        int nextX;
        int nextY;

        // Spawners: a zone that is alarmed (slot 8) with creatures left (slot 6) spawns from its
        // cell (column slot 10, row slot 11) while that cell is not collapsing and layer 2 there
        // is idle. Slot 7 counts down; at 0 a state-1 creature is added, slot 6 drops, and slot 7
        // is reset from level fields 20 and 21, so fields of 30 and 10 space spawns about 20 to 30
        // calls apart. Only graphics 24, 80, 101 and 111..113 spawn.
        for (i = 0; i < Destructor.rooms.length / 14; i++) {
            if (Destructor.rooms[i * 14 + 8] == 1 &&
                    Destructor.rooms[i * 14 + 6] > 0 &&
                    (Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] >>> 19 & 0x1) == 0 &&
                    (Destructor.tileMap[2][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] >>> 20 & 0xf) == 0) {
                switch (Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] >>> 12 & 0x7f) {
                    case 24:
                    case 80:
                        if (Destructor.rooms[i * 14 + 7] > 0) {
                            Destructor.rooms[i * 14 + 7]--;
                        } else {
                            Destructor.rooms[i * 14 + 6]--;
                            Destructor.rooms[i * 14 + 7] = Destructor.levelParams[41 * Destructor.levelGroup + 20] - Destructor.randomBetween(0, Destructor.levelParams[41 * Destructor.levelGroup + 21]);
                            GameCanvas.spawnCreature(Destructor.rooms[i * 14 + 10], Destructor.rooms[i * 14 + 11], 1);
                        }
                        break;
                    case 101:
                        if (Destructor.rooms[i * 14 + 7] > 0) {
                            Destructor.rooms[i * 14 + 7]--;
                        } else {
                            Destructor.rooms[i * 14 + 6]--;
                            Destructor.rooms[i * 14 + 7] = Destructor.levelParams[41 * Destructor.levelGroup + 20] - Destructor.randomBetween(0, Destructor.levelParams[41 * Destructor.levelGroup + 21]);
                            GameCanvas.spawnCreature(Destructor.rooms[i * 14 + 10], Destructor.rooms[i * 14 + 11], 1);
                        }
                        break;
                    // Tiles 111, 112 and 113 turn back into tiles 24, 80 and 101
                    case 111:
                        if (Destructor.rooms[i * 14 + 7] > 0) {
                            Destructor.rooms[i * 14 + 7]--;
                        } else {
                            Destructor.rooms[i * 14 + 6]--;
                            Destructor.rooms[i * 14 + 7] = Destructor.levelParams[41 * Destructor.levelGroup + 20] - Destructor.randomBetween(0, Destructor.levelParams[41 * Destructor.levelGroup + 21]);
                            Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] = ~0x7f000 & Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] | 24 << 12;
                            GameCanvas.spawnCreature(Destructor.rooms[i * 14 + 10], Destructor.rooms[i * 14 + 11], 1);
                        }
                        break;
                    case 112:
                        if (Destructor.rooms[i * 14 + 7] > 0) {
                            Destructor.rooms[i * 14 + 7]--;
                        } else {
                            Destructor.rooms[i * 14 + 6]--;
                            Destructor.rooms[i * 14 + 7] = Destructor.levelParams[41 * Destructor.levelGroup + 20] - Destructor.randomBetween(0, Destructor.levelParams[41 * Destructor.levelGroup + 21]);
                            Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] = ~0x7f000 & Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] | 80 << 12;
                            GameCanvas.spawnCreature(Destructor.rooms[i * 14 + 10], Destructor.rooms[i * 14 + 11], 1);
                        }
                        break;
                    case 113:
                        if (Destructor.rooms[i * 14 + 7] > 0) {
                            Destructor.rooms[i * 14 + 7]--;
                        } else {
                            Destructor.rooms[i * 14 + 6]--;
                            Destructor.rooms[i * 14 + 7] = Destructor.levelParams[41 * Destructor.levelGroup + 20] - Destructor.randomBetween(0, Destructor.levelParams[41 * Destructor.levelGroup + 21]);
                            Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] = ~0x7f000 & Destructor.tileMap[1][Destructor.rooms[i * 14 + 11]][Destructor.rooms[i * 14 + 10]] | 101 << 12;
                            GameCanvas.spawnCreature(Destructor.rooms[i * 14 + 10], Destructor.rooms[i * 14 + 11], 1);
                        }
                        break;
                }
            }
        }

        // The creature's cell is clamped to the map for the lookups below.
        for (i = 0; i < Destructor.creatures.length / 8; i++) {
            if (Destructor.creatures[i * 8 + 0] != 0) {
                tileX = Destructor.creatures[i * 8 + 1] / 32;
                tileY = Destructor.creatures[i * 8 + 2] / 32;
                if (tileX < 0) tileX = 0;
                if (tileY < 0) tileY = 0;
                if (tileX > Destructor.mapCols - 1) tileX = Destructor.mapCols - 1;
                if (tileY > Destructor.mapRows - 1) tileY = Destructor.mapRows - 1;
                switch (Destructor.creatures[i * 8 + 0]) {
                    case 1:
                    case 3:
                        // State-1 creatures that have left the map entirely are removed with the
                        // shift-and-recheck compaction used by the pools.
                        if (Destructor.creatures[i * 8 + 0] == 1 &&
                            (Destructor.creatures[i * 8 + 1] + Destructor.imageInfo[Destructor.layoutData[180] * 6 + 4] / 2 < 0 ||
                            Destructor.creatures[i * 8 + 1] - Destructor.imageInfo[Destructor.layoutData[180] * 6 + 4] / 2 >= Destructor.mapPixelWidth ||
                            Destructor.creatures[i * 8 + 2] + Destructor.imageInfo[Destructor.layoutData[180] * 6 + 5] / 2 < 0 ||
                            Destructor.creatures[i * 8 + 2] - Destructor.imageInfo[Destructor.layoutData[180] * 6 + 5] / 2 >= Destructor.mapHeight)) {
                            // Off the map: remove the entry and shift the rest down
                            for (int j = i; j < Destructor.creatures.length / 8 - 1; j++) {
                                Destructor.creatures[j * 8 + 0] = Destructor.creatures[(j + 1) * 8 + 0];
                                Destructor.creatures[j * 8 + 1] = Destructor.creatures[(j + 1) * 8 + 1];
                                Destructor.creatures[j * 8 + 2] = Destructor.creatures[(j + 1) * 8 + 2];
                                Destructor.creatures[j * 8 + 3] = Destructor.creatures[(j + 1) * 8 + 3];
                                Destructor.creatures[j * 8 + 4] = Destructor.creatures[(j + 1) * 8 + 4];
                                Destructor.creatures[j * 8 + 5] = Destructor.creatures[(j + 1) * 8 + 5];
                                Destructor.creatures[j * 8 + 6] = Destructor.creatures[(j + 1) * 8 + 6];
                                Destructor.creatures[j * 8 + 7] = Destructor.creatures[(j + 1) * 8 + 7];
                            }

                            Destructor.creatures[(Destructor.creatures.length / 8 - 1) * 8 + 0] = 0;
                            i--;
                        } else {
                            // A creature whose centre lies in the player's box is run over and
                            // skips movement this call.
                            if (Destructor.creatures[i * 8 + 1] >= Destructor.centerX - Destructor.halfWidth && Destructor.creatures[i * 8 + 1] <= Destructor.centerX + Destructor.halfWidth &&
                                    Destructor.creatures[i * 8 + 2] >= Destructor.centerY - Destructor.halfHeight && Destructor.creatures[i * 8 + 2] <= Destructor.centerY + Destructor.halfHeight) {
                                GameCanvas.runOverCreature(i, tileX, tileY);
                                break;
                            }

                            // The walk toggle flips each call. A resting state-3 creature starts a
                            // walk of 3 to 8 steps in a random direction with a chance of 1 in
                            // level field 24 plus one.
                            Destructor.creatures[i * 8 + 5] = Destructor.creatures[i * 8 + 5] == 0 ? 1 : 0;
                            if (Destructor.creatures[i * 8 + 0] == 3 && Destructor.creatures[i * 8 + 6] == 0 && Destructor.randomBetween(0, Destructor.levelParams[41 * Destructor.levelGroup + 24]) == 0) {
                                Destructor.creatures[i * 8 + 6] = Destructor.randomBetween(3, 8);
                                Destructor.creatures[i * 8 + 3] = Destructor.randomBetween(0, 7);
                            }

                            // Directions: 0 up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right,
                            // 6 up-left, 7 down-left. Up to 8 tries turn the creature to one of
                            // two neighbouring directions while the next cell on layer 1 is not
                            // free or the position 4 px on lies in the player's box.
                            if (Destructor.creatures[i * 8 + 0] == 1 || Destructor.creatures[i * 8 + 6] > 0) {
                                // Pick a new direction while the next step is blocked or runs into the player
                                attempts = 0;
                                do {
                                    blocked = 0;
                                    switch (Destructor.creatures[i * 8 + 3]) {
                                        case 0:
                                            nextRow = tileY - 1 < 0 ? 0 : tileY - 1;
                                            nextX = Destructor.creatures[i * 8 + 1];
                                            nextY = Destructor.creatures[i * 8 + 2] - 4;
                                            if ((Destructor.tileMap[1][nextRow][tileX] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 4;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 6;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 1:
                                            nextCol = tileX + 1 < Destructor.mapCols ? tileX + 1 : Destructor.mapCols - 1;
                                            nextX = Destructor.creatures[i * 8 + 1] + 4;
                                            nextY = Destructor.creatures[i * 8 + 2];
                                            if ((Destructor.tileMap[1][tileY][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 5;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 4;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 2:
                                            nextRow = tileY + 1 < Destructor.mapRows ? tileY + 1 : Destructor.mapRows - 1;
                                            nextX = Destructor.creatures[i * 8 + 1];
                                            nextY = Destructor.creatures[i * 8 + 2] + 4;
                                            if ((Destructor.tileMap[1][nextRow][tileX] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 5;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 7;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 3:
                                            nextCol = tileX - 1 < 0 ? 0 : tileX - 1;
                                            nextX = Destructor.creatures[i * 8 + 1] - 4;
                                            nextY = Destructor.creatures[i * 8 + 2];
                                            if ((Destructor.tileMap[1][tileY][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 7;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 6;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 4:
                                            nextCol = tileX + 1 < Destructor.mapCols ? tileX + 1 : Destructor.mapCols - 1;
                                            nextRow = tileY - 1 < 0 ? 0 : tileY - 1;
                                            nextX = Destructor.creatures[i * 8 + 1] + 4;
                                            nextY = Destructor.creatures[i * 8 + 2] - 4;
                                            if ((Destructor.tileMap[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 0;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 1;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 5:
                                            nextCol = tileX + 1 < Destructor.mapCols ? tileX + 1 : Destructor.mapCols - 1;
                                            nextRow = tileY + 1 < Destructor.mapRows ? tileY + 1 : Destructor.mapRows - 1;
                                            nextX = Destructor.creatures[i * 8 + 1] + 4;
                                            nextY = Destructor.creatures[i * 8 + 2] + 4;
                                            if ((Destructor.tileMap[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 1;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 2;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 6:
                                            nextCol = tileX - 1 < 0 ? 0 : tileX - 1;
                                            nextRow = tileY - 1 < 0 ? 0 : tileY - 1;
                                            nextX = Destructor.creatures[i * 8 + 1] - 4;
                                            nextY = Destructor.creatures[i * 8 + 2] - 4;
                                            if ((Destructor.tileMap[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 0;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 3;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                        case 7:
                                            nextCol = tileX - 1 < 0 ? 0 : tileX - 1;
                                            nextRow = tileY + 1 < Destructor.mapRows ? tileY + 1 : Destructor.mapRows - 1;
                                            nextX = Destructor.creatures[i * 8 + 1] - 4;
                                            nextY = Destructor.creatures[i * 8 + 2] + 4;
                                            if ((Destructor.tileMap[1][nextRow][nextCol] >>> 0 & 0x3) != 0 || nextX >= Destructor.centerX - Destructor.halfWidth && nextX <= Destructor.centerX + Destructor.halfWidth && nextY >= Destructor.centerY - Destructor.halfHeight && nextY <= Destructor.centerY + Destructor.halfHeight) {
                                                if (Destructor.randomBetween(0, 1) == 0) {
                                                    Destructor.creatures[i * 8 + 3] = 3;
                                                } else {
                                                    Destructor.creatures[i * 8 + 3] = 2;
                                                }

                                                blocked = 1;
                                            }
                                            break;
                                    }

                                    attempts++;
                                } while (blocked != 0 && attempts < 8);

                                // Still blocked after 8 tries: a random direction is set and the
                                // creature stays put this call.
                                if (blocked != 0) {
                                    Destructor.creatures[i * 8 + 3] = Destructor.randomBetween(0, 7);
                                } else {
                                    // Free: move 4 px on each axis the direction includes; state 3
                                    // spends one step.
                                    if (Destructor.creatures[i * 8 + 3] == 0 || Destructor.creatures[i * 8 + 3] == 6 || Destructor.creatures[i * 8 + 3] == 4) {
                                        Destructor.creatures[i * 8 + 2] -= 4;
                                    } else if (Destructor.creatures[i * 8 + 3] == 2 || Destructor.creatures[i * 8 + 3] == 7 || Destructor.creatures[i * 8 + 3] == 5) {
                                        Destructor.creatures[i * 8 + 2] += 4;
                                    }

                                    if (Destructor.creatures[i * 8 + 3] == 3 || Destructor.creatures[i * 8 + 3] == 6 || Destructor.creatures[i * 8 + 3] == 7) {
                                        Destructor.creatures[i * 8 + 1] -= 4;
                                    } else if (Destructor.creatures[i * 8 + 3] == 1 || Destructor.creatures[i * 8 + 3] == 4 || Destructor.creatures[i * 8 + 3] == 5) {
                                        Destructor.creatures[i * 8 + 1] += 4;
                                    }

                                    if (Destructor.creatures[i * 8 + 0] == 3) {
                                        Destructor.creatures[i * 8 + 6]--;
                                    }
                                }

                                // The base frame follows the horizontal heading: right-going 1,
                                // left-going 4, or 0 and 3 for a resting state-3 creature.
                                // Straight up or down keeps the side, and only a resting state-3
                                // creature is switched to its resting frame there.
                                switch (Destructor.creatures[i * 8 + 3]) {
                                    case 1:
                                    case 4:
                                    case 5:
                                        if (Destructor.creatures[i * 8 + 0] == 3 && Destructor.creatures[i * 8 + 6] == 0) {
                                            Destructor.creatures[i * 8 + 4] = 0;
                                        } else {
                                            Destructor.creatures[i * 8 + 4] = 1;
                                        }
                                        break;
                                    case 3:
                                    case 6:
                                    case 7:
                                        if (Destructor.creatures[i * 8 + 0] == 3 && Destructor.creatures[i * 8 + 6] == 0) {
                                            Destructor.creatures[i * 8 + 4] = 3;
                                        } else {
                                            Destructor.creatures[i * 8 + 4] = 4;
                                        }
                                        break;
                                    default:
                                        if (Destructor.creatures[i * 8 + 0] == 3 && Destructor.creatures[i * 8 + 6] == 0) {
                                            if (Destructor.creatures[i * 8 + 4] == 4) {
                                                Destructor.creatures[i * 8 + 4] = 3;
                                            } else {
                                                Destructor.creatures[i * 8 + 4] = 0;
                                            }
                                        }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Run-over creatures (state 2) are removed when phase 2 has counted slot 5
                        // to 0 or when they rise above the top of the map.
                        if (Destructor.creatures[i * 8 + 3] == 2 && Destructor.creatures[i * 8 + 5] == 0 || Destructor.creatures[i * 8 + 2] < 0) {
                            for (int j = i; j < Destructor.creatures.length / 8 - 1; j++) {
                                Destructor.creatures[j * 8 + 0] = Destructor.creatures[(j + 1) * 8 + 0];
                                Destructor.creatures[j * 8 + 1] = Destructor.creatures[(j + 1) * 8 + 1];
                                Destructor.creatures[j * 8 + 2] = Destructor.creatures[(j + 1) * 8 + 2];
                                Destructor.creatures[j * 8 + 3] = Destructor.creatures[(j + 1) * 8 + 3];
                                Destructor.creatures[j * 8 + 4] = Destructor.creatures[(j + 1) * 8 + 4];
                                Destructor.creatures[j * 8 + 5] = Destructor.creatures[(j + 1) * 8 + 5];
                                Destructor.creatures[j * 8 + 6] = Destructor.creatures[(j + 1) * 8 + 6];
                                Destructor.creatures[j * 8 + 7] = Destructor.creatures[(j + 1) * 8 + 7];
                            }

                            Destructor.creatures[(Destructor.creatures.length / 8 - 1) * 8 + 0] = 0;
                            i--;
                        } else {
                            // Phase 0 runs two calls after runOverCreature (frame 4, then 3) and
                            // picks phase 1 or 3 with frame 1. Phases 1 and 3 swing slot 5 towards
                            // 8 or -8 and back for the 30..50 calls in slot 6, with frames 0, 1,
                            // 2, 1 by slot 6 % 4. Phase 2 counts slot 5 down from 4 with frames 3
                            // then 4. Each call the creature rises 4 px.
                            switch (Destructor.creatures[i * 8 + 3]) {
                                case 0:
                                    Destructor.creatures[i * 8 + 5]--;
                                    if (Destructor.creatures[i * 8 + 5] > 0) {
                                        if (Destructor.creatures[i * 8 + 5] > 2) {
                                            Destructor.creatures[i * 8 + 4] = 4;
                                        } else {
                                            Destructor.creatures[i * 8 + 4] = 3;
                                        }
                                    } else {
                                        if (Destructor.randomBetween(0, 1) == 0) {
                                            Destructor.creatures[i * 8 + 3] = 3;
                                        } else {
                                            Destructor.creatures[i * 8 + 3] = 1;
                                        }

                                        Destructor.creatures[i * 8 + 4] = 1;
                                    }
                                    break;
                                case 1:
                                    Destructor.creatures[i * 8 + 6]--;
                                    if (Destructor.creatures[i * 8 + 6] > 0) {
                                        Destructor.creatures[i * 8 + 5]++;
                                        if (Destructor.creatures[i * 8 + 5] == 8) {
                                            Destructor.creatures[i * 8 + 3] = 3;
                                        }

                                        switch (Destructor.creatures[i * 8 + 6] % 4) {
                                            case 0:
                                                Destructor.creatures[i * 8 + 4] = 0;
                                                break;
                                            case 1:
                                            case 3:
                                                Destructor.creatures[i * 8 + 4] = 1;
                                                break;
                                            case 2:
                                                Destructor.creatures[i * 8 + 4] = 2;
                                        }
                                    } else {
                                        Destructor.creatures[i * 8 + 3] = 2;
                                        Destructor.creatures[i * 8 + 5] = 4;
                                        Destructor.creatures[i * 8 + 4] = 3;
                                    }
                                    break;
                                case 2:
                                    Destructor.creatures[i * 8 + 5]--;
                                    if (Destructor.creatures[i * 8 + 5] > 2) {
                                        Destructor.creatures[i * 8 + 4] = 3;
                                    } else {
                                        Destructor.creatures[i * 8 + 4] = 4;
                                    }
                                    break;
                                case 3:
                                    Destructor.creatures[i * 8 + 6]--;
                                    if (Destructor.creatures[i * 8 + 6] > 0) {
                                        Destructor.creatures[i * 8 + 5]--;
                                        if (Destructor.creatures[i * 8 + 5] == -8) {
                                            Destructor.creatures[i * 8 + 3] = 1;
                                        }

                                        switch (Destructor.creatures[i * 8 + 6] % 4) {
                                            case 0:
                                                Destructor.creatures[i * 8 + 4] = 0;
                                                break;
                                            case 1:
                                            case 3:
                                                Destructor.creatures[i * 8 + 4] = 1;
                                                break;
                                            case 2:
                                                Destructor.creatures[i * 8 + 4] = 2;
                                        }
                                    } else {
                                        Destructor.creatures[i * 8 + 3] = 2;
                                        Destructor.creatures[i * 8 + 5] = 4;
                                        Destructor.creatures[i * 8 + 4] = 3;
                                    }
                            }

                            Destructor.creatures[i * 8 + 2] -= 4;
                        }
                }
            }
        }

    }

    //Marks rooms the player is standing in as visited and turns nearby enemies towards the player
    public static final void alarmNearbyArea() {
        // The area is the player's cells widened by 2 on each side and clamped to the map.
        int minCol = Destructor.minExcludeX - 2 < 0 ? 0 : Destructor.minExcludeX - 2;
        int maxCol = Destructor.maxExcludeX + 2 > Destructor.mapCols - 1 ? Destructor.mapCols - 1 : Destructor.maxExcludeX + 2;
        int minRow = Destructor.minExcludeY - 2 < 0 ? 0 : Destructor.minExcludeY - 2;
        int maxRow = Destructor.maxExcludeY + 2 > Destructor.mapRows - 1 ? Destructor.mapRows - 1 : Destructor.maxExcludeY + 2;
        if (Destructor.screenId == 105 && Destructor.saveData[2] == 1) {
            SoundManager.play(9);
        }
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                int room = Destructor.tileMap[1][row][col] >>> 24 & 0x3f;
                // A zone is alarmed once: slot 8 is set and the spawn timer drawn from level
                // fields 20 and 21; the cell must lie inside the zone's rectangle.
                if (room != 63 && Destructor.rooms[room * 14 + 8] == 0 && Destructor.rooms[room * 14 + 0] <= col
                        && Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2] - 1 >= col
                        && Destructor.rooms[room * 14 + 1] <= row
                        && Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3] - 1 >= row) {
                    Destructor.rooms[room * 14 + 8] = 1;
                    Destructor.rooms[room * 14 + 7] = Destructor.levelParams[Destructor.levelGroup * 41 + 20]
                            - Destructor.randomBetween(0, Destructor.levelParams[Destructor.levelGroup * 41 + 21]);
                }
            }
        }
        // Wandering creatures (states 1 and 3) in the area turn to face the player; one exactly on
        // the player's centre keeps its direction, and state 3 gets 30 to 60 steps to walk.
        for (int npc = 0; npc < Destructor.creatures.length / 8; npc++) {
            if ((Destructor.creatures[npc * 8 + 0] == 1 || Destructor.creatures[npc * 8 + 0] == 3)
                    && Destructor.creatures[npc * 8 + 1] / 32 >= minCol && Destructor.creatures[npc * 8 + 1] / 32 <= maxCol
                    && Destructor.creatures[npc * 8 + 2] / 32 >= minRow && Destructor.creatures[npc * 8 + 2] / 32 <= maxRow) {
                int isLeft = 0;
                int isRight = 0;
                int isAbove = 0;
                int isBelow = 0;
                if (Destructor.creatures[npc * 8 + 1] < Destructor.centerX) {
                    isLeft = 1;
                }
                if (Destructor.creatures[npc * 8 + 1] > Destructor.centerX) {
                    isRight = 1;
                }
                if (Destructor.creatures[npc * 8 + 2] < Destructor.centerY) {
                    isAbove = 1;
                }
                if (Destructor.creatures[npc * 8 + 2] > Destructor.centerY) {
                    isBelow = 1;
                }
                //Face towards the player
                if (isLeft != 0 && isAbove != 0) {
                    Destructor.creatures[npc * 8 + 3] = 6;
                } else if (isLeft != 0 && isBelow != 0) {
                    Destructor.creatures[npc * 8 + 3] = 7;
                } else if (isLeft != 0) {
                    Destructor.creatures[npc * 8 + 3] = 3;
                } else if (isRight != 0 && isAbove != 0) {
                    Destructor.creatures[npc * 8 + 3] = 4;
                } else if (isRight != 0 && isBelow != 0) {
                    Destructor.creatures[npc * 8 + 3] = 5;
                } else if (isRight != 0) {
                    Destructor.creatures[npc * 8 + 3] = 1;
                } else if (isAbove != 0) {
                    Destructor.creatures[npc * 8 + 3] = 0;
                } else if (isBelow != 0) {
                    Destructor.creatures[npc * 8 + 3] = 2;
                }
                if (Destructor.creatures[npc * 8 + 0] == 3) {
                    Destructor.creatures[npc * 8 + 6] = Destructor.randomBetween(30, 60);
                }
            }
        }
    }

    //Counts turns, checks for death, and marks rooms as cleared once nothing is left in them
    public static final void checkLevelProgress() {
        // Set when a zone with slot 12 of 1 is cleared in this call, to play the clear sound
        // below.
        int targetCleared = 0;
        // The limit is checked before elapsedTime is incremented, so the level ends on the call
        // after the counter reaches levelData field 0, and only while busyState is 0. Field 40
        // picks the result: 2 when it is 1, otherwise 1.
        if (Destructor.gameMode == 0 && Destructor.elapsedTime >= Destructor.levelParams[Destructor.levelGroup * 41 + 0]) {
            if (Destructor.levelParams[Destructor.levelGroup * 41 + 40] == 1) {
                Destructor.levelResult = 2;
                Destructor.setScreen(110, false);
            } else {
                Destructor.levelResult = 1;
                Destructor.setScreen(110, false);
            }
        } else {
            // While clockPaused, elapsedTime stays put, which also holds back the time limit.
            if (!Destructor.clockPaused) {
                Destructor.elapsedTime++;
            }
            if (Destructor.health <= 0) {
                Destructor.levelResult = 0;
                Destructor.setScreen(110, false);
            } else if (Destructor.levelParams[Destructor.levelGroup * 41 + 40] == 0) {
                String message = "";
                int clearedCount = 0;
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
                        while (true) {
                            scan: {
                                if (col <= right) {
                                    for (int row = top; row <= bottom; row++) {
                                        if ((Destructor.tileMap[1][row][col] >>> 0 & 3) == 1
                                                || (Destructor.tileMap[0][row][col] >>> 12 & 0x7f) >= 117) {
                                            isEmpty = 0;
                                            break scan;
                                        }
                                    }
                                    col++;
                                    continue;
                                }
                            }
                            // An empty zone is marked cleared. For a slot-12 zone, the frame
                            // pieces around it that drawMap draws are removed, one of messages
                            // 148..153 is shown, and it counts as cleared; these writes reach one
                            // cell outside the zone on every side, so such a zone needs a ring of
                            // cells inside the map. Other zones get one of messages 154..159 and
                            // do not count.
                            if (isEmpty != 0) {
                                Destructor.rooms[room * 14 + 13] = 1;
                                if (Destructor.rooms[room * 14 + 12] == 1) {
                                    //Clear the border flags around the room
                                    Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] - 1][Destructor.rooms[room * 14 + 0] - 1] = ~1
                                            & Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] - 1][Destructor.rooms[room * 14 + 0]
                                            - 1] | 0;
                                    Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room
                                            * 14 + 0] - 1] = ~2 & Destructor.tileMap[0][Destructor.rooms[room * 14 + 1]
                                            + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room * 14 + 0] - 1] | 0;
                                    Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] - 1][Destructor.rooms[room * 14 + 0]
                                            + Destructor.rooms[room * 14 + 2]] = ~4 & Destructor.tileMap[0][Destructor.rooms[room * 14
                                            + 1] - 1][Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2]] | 0;
                                    Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room
                                            * 14 + 0] + Destructor.rooms[room * 14 + 2]] = ~8
                                            & Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][Destructor.rooms[room
                                            * 14 + 0] + Destructor.rooms[room * 14 + 2]] | 0;
                                    for (int x = Destructor.rooms[room * 14 + 0]; x
                                            < Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2]; x++) {
                                        Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] - 1][x] = ~0x40
                                                & Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] - 1][x] | 0;
                                        Destructor.tileMap[0][Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]][x] = ~0x80
                                                & Destructor.tileMap[0][Destructor.rooms[room * 14 + 1]
                                                + Destructor.rooms[room * 14 + 3]][x] | 0;
                                    }
                                    for (int y = Destructor.rooms[room * 14 + 1]; y
                                            < Destructor.rooms[room * 14 + 1] + Destructor.rooms[room * 14 + 3]; y++) {
                                        Destructor.tileMap[0][y][Destructor.rooms[room * 14 + 0] - 1] = ~0x10
                                                & Destructor.tileMap[0][y][Destructor.rooms[room * 14 + 0] - 1] | 0;
                                        Destructor.tileMap[0][y][Destructor.rooms[room * 14 + 0] + Destructor.rooms[room * 14 + 2]] = ~0x20
                                                & Destructor.tileMap[0][y][Destructor.rooms[room * 14 + 0]
                                                + Destructor.rooms[room * 14 + 2]] | 0;
                                    }
                                    switch (Destructor.randomBetween(0, 5)) {
                                        case 0:
                                            message = Destructor.getString(148);
                                            break;
                                        case 1:
                                            message = Destructor.getString(149);
                                            break;
                                        case 2:
                                            message = Destructor.getString(150);
                                            break;
                                        case 3:
                                            message = Destructor.getString(151);
                                            break;
                                        case 4:
                                            message = Destructor.getString(152);
                                            break;
                                        case 5:
                                            message = Destructor.getString(153);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Destructor.saveData[3] == 1) {
                                        Destructor.messageTimer = 20;
                                        Destructor.menuLabels = Destructor.wrapText(message, Destructor.fonts[2],
                                                Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
                                        Destructor.scrollResetLevel = 1;
                                    }
                                    clearedCount++;
                                    targetCleared = 1;
                                    // Leaves the while loop, not the zone loop.
                                    break;
                                }
                                switch (Destructor.randomBetween(0, 5)) {
                                    case 0:
                                        message = Destructor.getString(154);
                                        break;
                                    case 1:
                                        message = Destructor.getString(155);
                                        break;
                                    case 2:
                                        message = Destructor.getString(156);
                                        break;
                                    case 3:
                                        message = Destructor.getString(157);
                                        break;
                                    case 4:
                                        message = Destructor.getString(158);
                                        break;
                                    case 5:
                                        message = Destructor.getString(159);
                                        break;
                                    default:
                                        break;
                                }
                                if (Destructor.saveData[3] == 1) {
                                    Destructor.messageTimer = 20;
                                    Destructor.menuLabels = Destructor.wrapText(message, Destructor.fonts[2],
                                            Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
                                    Destructor.scrollResetLevel = 1;
                                }
                            }
                            break;
                        }
                    }
                }
                // The level is won once at least level field 19 counted zones are cleared;
                // otherwise a newly cleared one plays sound 5.
                if (clearedCount >= Destructor.levelParams[Destructor.levelGroup * 41 + 19]) {
                    Destructor.levelResult = 2;
                    Destructor.setScreen(110, false);
                } else if (targetCleared != 0 && Destructor.screenId == 105 && Destructor.saveData[2] == 1) {
                    SoundManager.play(5);
                }
            }
        }
    }

    /**
     * Ignored while invulnerable, off screen 105 or shielded. Health floors at 0, one blood drop
     * per point of damage is spawned at the player's pixel position, and hitTimer 8 makes drawHud
     * blink the health bar.
     */
    private static final void damagePlayer(int amount) {
        if (!Destructor.invulnerable && Destructor.screenId == 105 && Destructor.shieldTimer == 0) {
            Destructor.health = Destructor.health - amount > 0 ? Destructor.health - amount : 0;
            spawnBlood(Destructor.centerX, Destructor.centerY, amount, 0, false);
            Destructor.hitTimer = 8;
            //Limit the hurt sound to one every 250 ms
            if (Destructor.saveData[2] == 1 && lastSoundTime < System.currentTimeMillis() - 250L) {
                SoundManager.play(15);
                lastSoundTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Only on screen 105 with level field 40 at 0. Destroying part of a slot-12 zone scores 25
     * while it still has creatures to spawn and 100 once it has none; any other zone costs 500 or
     * 250 the same way. The cases show flash kinds 0, 1, 4 and 3, and the score never drops below
     * 0.
     */
    private static final void scoreDestruction(int col, int row) {
        if (Destructor.screenId == 105 && Destructor.levelParams[Destructor.levelGroup * 41 + 40] == 0) {
            int room = Destructor.tileMap[1][row][col] >>> 24 & 0x3f;
            if (room != 63) {
                if (Destructor.rooms[room * 14 + 12] == 1) {
                    if (Destructor.rooms[room * 14 + 6] > 0) {
                        Destructor.score += 25;
                        addFlash(col, row, 0, 0);
                    } else {
                        Destructor.score += 100;
                        addFlash(col, row, 1, 0);
                    }
                } else if (Destructor.rooms[room * 14 + 6] > 0) {
                    Destructor.score -= 500;
                    addFlash(col, row, 4, 0);
                } else {
                    Destructor.score -= 250;
                    addFlash(col, row, 3, 0);
                }
            }
            Destructor.score = Destructor.score < 0 ? 0 : Destructor.score;
        }
    }

    //Pushes new sparks into the ring buffer; inTiles means x and y are cell coordinates
    public static final void spawnSparks(int x, int y, int life, int count, int delay, boolean inTiles) {
        // Each new spark drops the record in slot 0, active or not, and is written into the last
        // slot. With inTiles, tile (3, 2) gives x 112 ± 4 and y 80 minus 1..9.
        for (int n = 0; n < count; n++) {
            for (int slot = 0; slot < Destructor.sparks.length / 5 - 1; slot++) {
                Destructor.sparks[slot * 5 + 0] = Destructor.sparks[(slot + 1) * 5 + 0];
                Destructor.sparks[slot * 5 + 1] = Destructor.sparks[(slot + 1) * 5 + 1];
                Destructor.sparks[slot * 5 + 2] = Destructor.sparks[(slot + 1) * 5 + 2];
                Destructor.sparks[slot * 5 + 3] = Destructor.sparks[(slot + 1) * 5 + 3];
                Destructor.sparks[slot * 5 + 4] = Destructor.sparks[(slot + 1) * 5 + 4];
            }
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 0] = 1;
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 1] = x * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    + Destructor.randomBetween(-4, 4);
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 2] = y * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    - Destructor.randomBetween(1, 9);
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 3] = life;
            Destructor.sparks[(Destructor.sparks.length / 5 - 1) * 5 + 4] = delay;
        }
    }

    public static final void addMarker(int x, int y, int delay, boolean inTiles) {
        for (int slot = 0; slot < Destructor.markers.length / 5 - 1; slot++) {
            Destructor.markers[slot * 5 + 0] = Destructor.markers[(slot + 1) * 5 + 0];
            Destructor.markers[slot * 5 + 1] = Destructor.markers[(slot + 1) * 5 + 1];
            Destructor.markers[slot * 5 + 2] = Destructor.markers[(slot + 1) * 5 + 2];
            Destructor.markers[slot * 5 + 3] = Destructor.markers[(slot + 1) * 5 + 3];
            Destructor.markers[slot * 5 + 4] = Destructor.markers[(slot + 1) * 5 + 4];
        }
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 0] = 1;
        // In tiles the marker sits 12 px in from the cell's left and 7 px below its bottom edge;
        // in pixels y is moved 16 px down.
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 1] = inTiles ? x * 32 + 12 : x;
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 2] = inTiles ? (y + 1) * 32 + 7 : y + 16;
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 3] = 13;
        Destructor.markers[(Destructor.markers.length / 5 - 1) * 5 + 4] = delay;
    }

    public static final void addShockwave(int x, int y, int delay, int size, boolean inTiles) {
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
        // Runs size * 4 steps with the radius starting at 16 px.
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 3] = size * 4;
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 4] = 16;
        Destructor.shockwaves[(Destructor.shockwaves.length / 6 - 1) * 6 + 5] = delay;
    }

    public static final void spawnBlood(int x, int y, int count, int delay, boolean inTiles) {
        for (int n = 0; n < count; n++) {
            for (int slot = 0; slot < Destructor.bloodDrops.length / 5 - 1; slot++) {
                Destructor.bloodDrops[slot * 5 + 0] = Destructor.bloodDrops[(slot + 1) * 5 + 0];
                Destructor.bloodDrops[slot * 5 + 1] = Destructor.bloodDrops[(slot + 1) * 5 + 1];
                Destructor.bloodDrops[slot * 5 + 2] = Destructor.bloodDrops[(slot + 1) * 5 + 2];
                Destructor.bloodDrops[slot * 5 + 3] = Destructor.bloodDrops[(slot + 1) * 5 + 3];
                Destructor.bloodDrops[slot * 5 + 4] = Destructor.bloodDrops[(slot + 1) * 5 + 4];
            }
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 0] = 1;
            // Drops scatter up to 16 px sideways and 8 px vertically around the point and start
            // with life 44.
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 1] = x * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    + Destructor.randomBetween(-16, 16);
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 2] = y * (inTiles ? 32 : 1) + (inTiles ? 16 : 0)
                    + Destructor.randomBetween(-8, 8);
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 3] = 44;
            Destructor.bloodDrops[(Destructor.bloodDrops.length / 5 - 1) * 5 + 4] = delay;
        }
    }

    //Throws debris pieces; direction 9 picks one from the player's facing
    public static final void spawnDebris(int x, int y, int count, int direction, int material) {
        for (int n = 0; n < count; n++) {
            // Direction 9 is resolved once and kept for all count pieces: facing right throws
            // direction 3, facing left direction 1, and facing up or down picks one at random.
            if (direction == 9) {
                if (Destructor.facing != 0 && Destructor.facing != 2) {
                    direction = Destructor.facing == 3 ? 1 : 3;
                } else {
                    direction = Destructor.randomBetween(0, 1) == 0 ? 3 : 1;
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
            // material picks the frame group drawMap loops in: 0 frames 0..5, 1 frames 12..17, 2
            // frames 6..11, 3 frames 18..23. Materials 0..2 start on the group's first frame half
            // the time.
            switch (material) {
                case 0:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomBetween(0, 1) == 0 ? 0
                            : Destructor.randomBetween(0, 5);
                    break;
                case 1:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomBetween(0, 1) == 0 ? 12
                            : Destructor.randomBetween(12, 17);
                    break;
                case 2:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomBetween(0, 1) == 0 ? 6
                            : Destructor.randomBetween(6, 11);
                    break;
                case 3:
                    Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 4] = Destructor.randomBetween(18, 23);
                    break;
                default:
                    break;
            }
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 0] = 1;
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 3] = direction;
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 5] = Destructor.randomBetween(40, 60);
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 6] = direction == 1 ? Destructor.randomBetween(225, 260)
                    : Destructor.randomBetween(280, 315);
            // The origin is set so that at the starting angle the piece sits at the tile centre ±
            // 16 px, since drawMap adds radius times the sines of 90 + angle and angle, over 1000,
            // back. Direction 2 takes x and y as the origin in pixels.
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 1] = direction == 2 ? x
                    : x * 32 + 16 - Destructor.lookupSine(90 + Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 6])
                    * Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 5] / 1000 + Destructor.randomBetween(-16, 16);
            Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 2] = direction == 2 ? y
                    : y * 32 + 16 - Destructor.lookupSine(Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 6])
                    * Destructor.debris[(Destructor.debris.length / 7 - 1) * 7 + 5] / 1000 + Destructor.randomBetween(-16, 16);
        }
    }
	private static long timer = 0L;

	// Pushes new entries into the effect ring (7 ints each), dropping the oldest ones.
	public static final void addEffect(int x, int y, int firstPhase, int count, int secondPhase, int delay) {
		// Nothing is added until both effect sprites are loaded.
		if (Destructor.images[Destructor.layoutData[276]] == null || Destructor.images[Destructor.layoutData[324]] == null) {
			return;
		}
		// No effect when one of the tiles below is covered on the upper layers.
		if (y + 1 < Destructor.mapRows && (Destructor.tileMap[2][y + 1][x] >>> 0 & 3) == 1) {
			return;
		}
		if (y + 2 < Destructor.mapRows && (Destructor.tileMap[3][y + 2][x] >>> 0 & 3) == 1) {
			return;
		}
		if (y + 3 < Destructor.mapRows && (Destructor.tileMap[4][y + 3][x] >>> 0 & 3) == 1) {
			return;
		}
		// Each of the count entries replaces the oldest record and gets its own variant 0..3 and a
		// ± 4 px offset from the tile centre.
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
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 1] = x * 32 + 16 + Destructor.randomBetween(-4, 4);
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 2] = y * 32 + 16 + Destructor.randomBetween(-4, 4);
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 3] = Destructor.randomBetween(0, 3);
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 4] = firstPhase;
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 5] = secondPhase;
			Destructor.effects[(Destructor.effects.length / 7 - 1) * 7 + 6] = delay;
		}
	}

	public static final void addFlash(int x, int y, int kind, int delay) {
		for (int j = 0; j < Destructor.flashes.length / 6 - 1; j++) {
			Destructor.flashes[j * 6 + 0] = Destructor.flashes[(j + 1) * 6 + 0];
			Destructor.flashes[j * 6 + 1] = Destructor.flashes[(j + 1) * 6 + 1];
			Destructor.flashes[j * 6 + 2] = Destructor.flashes[(j + 1) * 6 + 2];
			Destructor.flashes[j * 6 + 3] = Destructor.flashes[(j + 1) * 6 + 3];
			Destructor.flashes[j * 6 + 4] = Destructor.flashes[(j + 1) * 6 + 4];
			Destructor.flashes[j * 6 + 5] = Destructor.flashes[(j + 1) * 6 + 5];
		}
		// A flash rises from the tile centre for 16 steps after its delay.
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 0] = 1;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 1] = x * 32 + 16;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 2] = y * 32 + 16;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 3] = kind;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 4] = 16;
		Destructor.flashes[(Destructor.flashes.length / 6 - 1) * 6 + 5] = delay;
	}

	public static final void spawnBullets(int interval, int unit) {
		// Nothing is fired until the bullet sprite is loaded.
		if (Destructor.images[Destructor.layoutData[336]] == null) {
			return;
		}
		// With interval 3, the first three calls only raise shotTimer to 3 and the fourth fires, so a
		// volley comes once every interval + 1 calls.
		if (Destructor.shotTimer < interval) {
			Destructor.shotTimer++;
			return;
		}
		int sx1 = 0;
		int sy1 = 0;
		int sx2 = 0;
		int sy2 = 0;
		// Unit 0 has one barrel, the others two.
		int n = (unit != 0) ? 2 : 1;
		// Barrel offsets come from the facing's block in the unit record: slots 14 and 15, then 16
		// and 17 for facing 0, and 8 more per facing.
		switch (Destructor.facing) {
			case 0: {
				sx1 = Destructor.centerX + Destructor.configParams[unit * 44 + 14];
				sy1 = Destructor.centerY + Destructor.configParams[unit * 44 + 15];
				break;
			}
			case 1: {
				sx1 = Destructor.centerX + Destructor.configParams[unit * 44 + 22];
				sy1 = Destructor.centerY + Destructor.configParams[unit * 44 + 23];
				break;
			}
			case 2: {
				sx1 = Destructor.centerX + Destructor.configParams[unit * 44 + 30];
				sy1 = Destructor.centerY + Destructor.configParams[unit * 44 + 31];
				break;
			}
			case 3: {
				sx1 = Destructor.centerX + Destructor.configParams[unit * 44 + 38];
				sy1 = Destructor.centerY + Destructor.configParams[unit * 44 + 39];
				break;
			}
		}
		if (n == 2) {
			switch (Destructor.facing) {
			case 0: {
				sx2 = Destructor.centerX + Destructor.configParams[unit * 44 + 16];
				sy2 = Destructor.centerY + Destructor.configParams[unit * 44 + 17];
				break;
			}
		case 1: {
				sx2 = Destructor.centerX + Destructor.configParams[unit * 44 + 24];
				sy2 = Destructor.centerY + Destructor.configParams[unit * 44 + 25];
				break;
			}
		case 2: {
				sx2 = Destructor.centerX + Destructor.configParams[unit * 44 + 32];
				sy2 = Destructor.centerY + Destructor.configParams[unit * 44 + 33];
				break;
			}
		case 3: {
				sx2 = Destructor.centerX + Destructor.configParams[unit * 44 + 40];
				sy2 = Destructor.centerY + Destructor.configParams[unit * 44 + 41];
				break;
			}
			}
		}
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < Destructor.bullets.length / 5 - 1; j++) {
				Destructor.bullets[j * 5 + 0] = Destructor.bullets[(j + 1) * 5 + 0];
				Destructor.bullets[j * 5 + 1] = Destructor.bullets[(j + 1) * 5 + 1];
				Destructor.bullets[j * 5 + 2] = Destructor.bullets[(j + 1) * 5 + 2];
				Destructor.bullets[j * 5 + 3] = Destructor.bullets[(j + 1) * 5 + 3];
				Destructor.bullets[j * 5 + 4] = Destructor.bullets[(j + 1) * 5 + 4];
			}
			// Each bullet starts with life 6 and a frame from 8..11, the top range updateEffects
			// uses.
			Destructor.bullets[(Destructor.bullets.length / 5 - 1) * 5 + 0] = 1;
		Destructor.bullets[(Destructor.bullets.length / 5 - 1) * 5 + 1] = (i == 0) ? sx1 : sx2;
		Destructor.bullets[(Destructor.bullets.length / 5 - 1) * 5 + 2] = (i == 0) ? sy1 : sy2;
		Destructor.bullets[(Destructor.bullets.length / 5 - 1) * 5 + 3] = 6;
		Destructor.bullets[(Destructor.bullets.length / 5 - 1) * 5 + 4] = Destructor.randomBetween(8, 11);
		}
		// Resetting shotTimer starts the next interval.
		Destructor.shotTimer = 0;
	}

	public static final void spawnSmoke() {
		// Nothing is emitted until the smoke sprite is loaded. Puffs come on every fifth call:
		// smokeTimer climbs from 0 to 4 without emitting, and the call that finds 4 emits and
		// resets it.
		if (Destructor.images[Destructor.layoutData[372]] == null) {
			return;
		}
		if (smokeTimer < 4) {
			smokeTimer++;
			return;
		}
		int sx1 = 0;
		int sy1 = 0;
		int sx2 = 0;
		int sy2 = 0;
		// More smoke the lower the health is against 75% of the unit's maximum.
		int n = 1 + (1 * ((Destructor.configParams[Destructor.selectedUnit * 44 + 2] * 75 / 100) - (Destructor.health * 1)) / (Destructor.configParams[Destructor.selectedUnit * 44 + 2] * 75 / 100));
		// With a maximum health of 300 (75% is 225), health 100 gives 1 + 125 / 225 = 1 puff per
		// source and health 0 gives 2; health above 225 up to full gives 1, as the negative
		// quotient truncates to 0. Facing up or down emits from two sides, facing sideways from
		// one.
		int sources = (Destructor.facing == 3 || Destructor.facing == 1) ? 1 : 2;
		for (int i = 0; i < sources; i++) {
			for (int j = 0; j < n; j++) {
				if (i == 0) {
					switch (Destructor.facing) {
						case 0: {
							sx1 = Destructor.centerX - 25 + Destructor.randomBetween(0, 5);
							sy1 = Destructor.centerY - 8 + Destructor.randomBetween(0, 30);
							break;
		}
		case 1: {
							sx1 = Destructor.centerX - 20 + Destructor.randomBetween(0, 43);
							sy1 = Destructor.centerY + 17 + Destructor.randomBetween(0, 5);
							break;
		}
		case 2: {
							sx1 = Destructor.centerX - 25 + Destructor.randomBetween(0, 5);
							sy1 = Destructor.centerY - 13 + Destructor.randomBetween(0, 27);
							break;
		}
		case 3: {
							sx1 = Destructor.centerX - 20 + Destructor.randomBetween(0, 44);
							sy1 = Destructor.centerY + 12 + Destructor.randomBetween(0, 5);
							break;
		}
					}
		} else {
					switch (Destructor.facing) {
			case 0: {
							sx2 = Destructor.centerX + 23 + Destructor.randomBetween(0, 5);
							sy2 = Destructor.centerY - 8 + Destructor.randomBetween(0, 30);
							break;
		}
		case 2: {
							sx2 = Destructor.centerX + 20 + Destructor.randomBetween(0, 5);
							sy2 = Destructor.centerY - 13 + Destructor.randomBetween(0, 27);
							break;
		}
					}
				}
	for (int k = 0; k < Destructor.smokePuffs.length / 5 - 1; k++) {
					Destructor.smokePuffs[k * 5 + 0] = Destructor.smokePuffs[(k + 1) * 5 + 0];
					Destructor.smokePuffs[k * 5 + 1] = Destructor.smokePuffs[(k + 1) * 5 + 1];
					Destructor.smokePuffs[k * 5 + 2] = Destructor.smokePuffs[(k + 1) * 5 + 2];
					Destructor.smokePuffs[k * 5 + 3] = Destructor.smokePuffs[(k + 1) * 5 + 3];
					Destructor.smokePuffs[k * 5 + 4] = Destructor.smokePuffs[(k + 1) * 5 + 4];
				}
				Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 0] = 1;
				Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 1] = (i == 0) ? sx1 : sx2;
				Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 2] = (i == 0) ? sy1 : sy2;
				// Puffs live 4 to 10 frames and start in the frame range for the current health.
				Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 3] = Destructor.randomBetween(4, 10);
				if (Destructor.health > Destructor.configParams[Destructor.selectedUnit * 44 + 2] * 75 / 100 * 2 / 3) {
					Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 4] = Destructor.randomBetween(8, 11);
				} else if (Destructor.health > Destructor.configParams[Destructor.selectedUnit * 44 + 2] * 75 / 100 / 3) {
					Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 4] = Destructor.randomBetween(4, 7);
				} else {
					Destructor.smokePuffs[(Destructor.smokePuffs.length / 5 - 1) * 5 + 4] = Destructor.randomBetween(0, 3);
	}
			}
		}
		smokeTimer = 0;
	}

	/**
	 * Calls runOverCreature for every object in state 1 or 3 whose pixel position falls inside the
	 * tile, from x * 32 to x * 32 + 31 on each axis. It calls it for all matching objects, not
	 * just the first.
	 */
	private static final void runOverCreaturesAt(int x, int y) {
		for (int i = 0; i < Destructor.creatures.length / 8; i++) {
			if ((Destructor.creatures[i * 8 + 0] == 1 || Destructor.creatures[i * 8 + 0] == 3) && Destructor.creatures[i * 8 + 1] >= x * 32 && Destructor.creatures[i * 8 + 1] <= (x + 1) * 32 - 1
				&& Destructor.creatures[i * 8 + 2] >= y * 32 && Destructor.creatures[i * 8 + 2] <= (y + 1) * 32 - 1) {
				runOverCreature(i, x, y);
			}
		}
	}

	/**
	 * Marks every pickup at the cell as taken, so it is neither drawn nor collected.
	 */
	private static final void removePickupsAt(int x, int y) {
		for (int i = 0; i < Destructor.pickups.length / 4; i++) {
			if (Destructor.pickups[i * 4 + 1] == x && Destructor.pickups[i * 4 + 2] == y) {
				Destructor.pickups[i * 4 + 0] = 1;
			}
		}
	}

	/**
	 * Writes eight ints in the order loadGame reads them, to record 3 in mode 0 and record 4
	 * otherwise. Any exception is swallowed, and the streams are closed either way.
	 */
	public static final void saveGame(int level) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(out);
		try {
			os.writeInt(level);
			os.writeInt(Destructor.selectedUnit);
			os.writeInt(Destructor.startHealth);
			os.writeInt(Destructor.baseScore);
			os.writeInt(Destructor.lives);
			os.writeInt(Destructor.bonusTotal);
			os.writeInt(Destructor.showMinimap ? 1 : 0);
			os.writeInt(Destructor.lifeThreshold);
			if (Destructor.gameMode == 0) {
				Destructor.writeRecord(3, out.toByteArray());
			} else {
				Destructor.writeRecord(4, out.toByteArray());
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
	 * written again straight away, with levelGroup as its first int.
	 */
	public static final void loadGame() {
		byte[] data;
		if (Destructor.gameMode == 0) {
			data = Destructor.readRecord(3);
		} else {
			data = Destructor.readRecord(4);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(in);
		try {
			Destructor.levelGroup = is.readInt();
			Destructor.selectedUnit = is.readInt();
			Destructor.startHealth = is.readInt();
			// also the start score, which the re-save below writes before initLevel sets it
			Destructor.baseScore = Destructor.score = is.readInt();
			Destructor.lives = is.readInt();
			Destructor.bonusTotal = is.readInt();
			Destructor.showMinimap = (is.readInt() == 0) ? false : true;
			Destructor.lifeThreshold = is.readInt();
		} catch (Exception ex) {
		} finally {
			try {
				is.close();
				in.close();
			} catch (Exception ex1) {
		}
		}
		Destructor.scrollResetLevel = 0;
		saveGame(Destructor.levelGroup);
	}

	public static final void updateCamera() {
		// Steps the level's camera tour through levelPositions, read as column and row pairs. The
		// tour ends with screen 104 once past the last point and is skipped when level field 40 is
		// 1.
		if (Destructor.pathIndex >= Destructor.levelPositions.length / 2 || Destructor.levelParams[Destructor.levelGroup * 41 + 40] == 1) {
			Destructor.setScreen(104, false);
			return;
		}
		// The last point of the path is the player himself.
		if (Destructor.pathIndex == Destructor.levelPositions.length / 2 - 1) {
			cameraTargetX = Destructor.centerX;
			cameraTargetY = Destructor.centerY;
		} else {
			cameraTargetX = Destructor.levelPositions[Destructor.pathIndex * 2] * 32 + 16;
			cameraTargetY = Destructor.levelPositions[Destructor.pathIndex * 2 + 1] * 32 + 16;
		}
		// Targets are clamped so a view centred on them stays inside the map.
		if (cameraTargetX < Destructor.screenWidth / 2) {
			cameraTargetX = Destructor.screenWidth / 2;
		} else if (cameraTargetX > Destructor.mapPixelWidth - Destructor.screenWidth / 2) {
			cameraTargetX = Destructor.mapPixelWidth - Destructor.screenWidth / 2;
		}
		if (cameraTargetY < Destructor.screenHeight / 2) {
			cameraTargetY = Destructor.screenHeight / 2;
		} else if (cameraTargetY > Destructor.mapHeight - Destructor.screenHeight / 2) {
			cameraTargetY = Destructor.mapHeight - Destructor.screenHeight / 2;
		}
		// On arrival the next point is taken, the text is cleared and a sound plays; from the last
		// point on, cameraHold keeps the camera still for 5 calls.
		if (Destructor.pathCameraX == cameraTargetX && Destructor.pathCameraY == cameraTargetY) {
			Destructor.pathIndex++;
			Destructor.menuLabels = null;
			Destructor.scrollResetLevel = 0;
			if (Destructor.pathIndex >= Destructor.levelPositions.length / 2 - 1) {
				Destructor.cameraHold = 5;
			}
			if (Destructor.saveData[2] == 1) {
				SoundManager.play(18);
			}
		}
		// While no text is showing, the next of hints 109..114 is set, cycling back to the first;
		// no hint is set at the last point or during a hold.
		if (Destructor.menuLabels == null) {
			if (Destructor.pathIndex >= Destructor.levelPositions.length / 2 - 1 || Destructor.cameraHold > 0) {
				Destructor.menuLabels = null;
			} else {
				switch (Destructor.hintIndex) {
					case 0: {
						Destructor.menuLabels = Destructor.wrapText(Destructor.getString(109), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 1: {
						Destructor.menuLabels = Destructor.wrapText(Destructor.getString(110), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 2: {
						Destructor.menuLabels = Destructor.wrapText(Destructor.getString(111), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 3: {
						Destructor.menuLabels = Destructor.wrapText(Destructor.getString(112), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 4: {
						Destructor.menuLabels = Destructor.wrapText(Destructor.getString(113), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
					case 5: {
						Destructor.menuLabels = Destructor.wrapText(Destructor.getString(114), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
						break;
					}
				}
				Destructor.scrollResetLevel = 1;
				Destructor.hintIndex++;
				if (Destructor.hintIndex > 5) {
					Destructor.hintIndex = 0;
				}
			}
		}
		if (Destructor.cameraHold > 0) {
			Destructor.cameraHold--;
		} else {
			// Ease towards the target, at least 1 and at most a fifth of the screen per step.
			int step;
		// With 300 px to go on a 240 px wide screen the step is 50, capped at 48; with 5 px to go
		// it is 0, so the camera creeps 1 px.
		if (Destructor.pathCameraX < cameraTargetX) {
				step = (cameraTargetX - Destructor.pathCameraX) / 6;
				Destructor.pathCameraX += (step > 0) ? ((step < Destructor.screenWidth / 5) ? step : (Destructor.screenWidth / 5)) : 1;
			} else if (Destructor.pathCameraX > cameraTargetX) {
				step = (Destructor.pathCameraX - cameraTargetX) / 6;
				Destructor.pathCameraX -= (step > 0) ? ((step < Destructor.screenWidth / 5) ? step : (Destructor.screenWidth / 5)) : 1;
			}
			if (Destructor.pathCameraY < cameraTargetY) {
				step = (cameraTargetY - Destructor.pathCameraY) / 6;
				Destructor.pathCameraY += (step > 0) ? ((step < Destructor.screenHeight / 5) ? step : (Destructor.screenHeight / 5)) : 1;
			} else if (Destructor.pathCameraY > cameraTargetY) {
				step = (Destructor.pathCameraY - cameraTargetY) / 6;
				Destructor.pathCameraY -= (step > 0) ? ((step < Destructor.screenHeight / 5) ? step : (Destructor.screenHeight / 5)) : 1;
			}
		}
	}

	public static final void updateCountdown() {
		// Each count shows for 8 calls: countdownTicks runs 7 down to 0, then countdown drops and
		// the ticks restart. When it reaches 0, one of messages 133..137 shows, and the next call
		// switches to screen 105 with messageTimer 7.
		if (Destructor.countdown == 0) {
			Destructor.messageTimer = 7;
			Destructor.setScreen(105, false);
			return;
		}
		if (Destructor.countdownTicks > 0) {
			Destructor.countdownTicks--;
		} else {
			Destructor.countdownTicks = 7;
			Destructor.countdown--;
		}
		if (Destructor.countdown > 0) {
			Destructor.menuLabels = Destructor.wrapText(String.valueOf(new StringBuffer().append(Destructor.countdown).append("...")), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
			Destructor.scrollResetLevel = 1;
		} else {
			switch (Destructor.randomBetween(0, 4)) {
				case 0: {
					Destructor.menuLabels = Destructor.wrapText(Destructor.getString(133), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 1: {
					Destructor.menuLabels = Destructor.wrapText(Destructor.getString(134), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 2: {
					Destructor.menuLabels = Destructor.wrapText(Destructor.getString(135), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 3: {
					Destructor.menuLabels = Destructor.wrapText(Destructor.getString(136), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
				case 4: {
					Destructor.menuLabels = Destructor.wrapText(Destructor.getString(137), Destructor.fonts[2], Destructor.screenWidth - Destructor.screenWidth * 40 / 100 - 5);
					break;
				}
			}
			Destructor.scrollResetLevel = 1;
		}
	}

	/**
	 * Drops the oldest creature and adds a new one at the centre of the given tile.
	 */
	public static final void spawnCreature(int tx, int ty, int type)
	{
		for (int j = 0; j < Destructor.creatures.length / 8 - 1; j++) 
		{
			Destructor.creatures[j << 3] = Destructor.creatures[(j + 1) << 3];
			Destructor.creatures[(j << 3) + 1] = Destructor.creatures[((j + 1) << 3) + 1];
			Destructor.creatures[(j << 3) + 2] = Destructor.creatures[((j + 1) << 3) + 2];
			Destructor.creatures[(j << 3) + 3] = Destructor.creatures[((j + 1) << 3) + 3];
			Destructor.creatures[(j << 3) + 4] = Destructor.creatures[((j + 1) << 3) + 4];
			Destructor.creatures[(j << 3) + 5] = Destructor.creatures[((j + 1) << 3) + 5];
			Destructor.creatures[(j << 3) + 6] = Destructor.creatures[((j + 1) << 3) + 6];
			Destructor.creatures[(j << 3) + 7] = Destructor.creatures[((j + 1) << 3) + 7];
		}
		
		// This is the centre of the tile in pixels; for example, tile 3 gives 112.
		Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 1] = (tx << 5) + 16;
		Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 2] = (ty << 5) + 16;
		Destructor.creatures[(Destructor.creatures.length / 8 - 1) << 3] = type;
		// Slot 7 is a variant 0..2, which drawMap turns into an offset of 6 frames per step.
		Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 7] = Destructor.randomBetween(0, 2);
		
		// New creatures head down, down-left or down-right with a frame facing that side: state 3
		// gets the resting frames 0 or 3, other states 1 or 4.
		switch (Destructor.randomBetween(0, 2)) 
		{
			case 0:
				Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 3] = 2;
				if (type == 3) 
				{
					Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 4] = Destructor.randomBetween(0, 1) == 0 ? 0 : 3;
					return;
				}
				Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 4] = Destructor.randomBetween(0, 1) == 0 ? 1 : 4;
				return;
				
			case 1:
				Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 3] = 7;
				if (type == 3) 
				{
					Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 4] = 3;
					return;
				}
				Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 4] = 4;
				return;
				
			case 2:
				Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 3] = 5;
				if (type == 3) 
				{
					Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 4] = 0;
					return;
				}
				Destructor.creatures[((Destructor.creatures.length / 8 - 1) << 3) + 4] = 1;
				break;
		}
	}

	/**
	 * The vehicle ran over the creature at the given index.
	 */
	private static final void runOverCreature(int index, int tx, int ty)
	{
		// State 2 makes updateWildlife play the run-over animation and then remove the entry.
		Destructor.creatures[index << 3] = 2;
		// Frame 4 and slot 5 at 2 drive phase 0; slot 6 is the length of the sway that follows.
		Destructor.creatures[(index << 3) + 4] = 4;
		Destructor.creatures[(index << 3) + 5] = 2;
		Destructor.creatures[(index << 3) + 6] = Destructor.randomBetween(30, 50);
		Destructor.creatures[(index << 3) + 3] = 0;
		
		if (Destructor.screenId == 105) 
		{
			// In mode 0 each run-over costs 80 ticks of the time bar; in other modes it fills the
			// progress bar. barFlash 6 makes drawHud flash the bar.
			if (Destructor.gameMode == 0) 
			{
				Destructor.elapsedTime += 80;
			} 
			else 
			{
				Destructor.runOverCount++;
			}
			
			Destructor.barFlash = 6;
			if (Destructor.saveData[2] == 1 && lastSoundTime < (System.currentTimeMillis() - (250))) 
			{
				SoundManager.play(17); lastSoundTime = System.currentTimeMillis();
			}
		}
	}

	private static final void resetTile(int x,int y) 
    {
		// Sets a plain ground graphic (0..3) and a black 2x2 minimap dot.
		Destructor.tileMap[0][y][x] = (Destructor.tileMap[0][y][x] & 0xFFF80FFF) | (Destructor.randomBetween(0,3) << 12);
        Destructor.offscreenGraphics.setClip(0,0,Destructor.screenWidth,Destructor.screenHeight);
        Destructor.offscreenGraphics.setColor(0x000000);
        Destructor.offscreenGraphics.fillRect(x*2,y*2,2,2);
    }

	public static final void checkUnlocks()
	{
		// Unlocks unit 0 at a score of 500000 and unit 2 at 800000, raising a dialog or a note
		// flag, then writes all three unlock bytes into the start of record 2 and keeps its other
		// bytes.
		boolean changed = false;
		
		if (Destructor.unitUnlocked[0] == 0 && Destructor.score >= 500000) 
		{
			Destructor.unitUnlocked[0] = 1;
			Destructor.hasPendingDialog = true;
			changed = true;
		}
		
		if (Destructor.unitUnlocked[2] == 0 && Destructor.score >= 800000) 
		{
			Destructor.unitUnlocked[2] = 1;
			Destructor.hasPendingNote = true;
			changed = true;
		}
		
		if (changed) 
		{
			byte[] data = Destructor.readRecord(2);
			data[0] = Destructor.unitUnlocked[0];
			data[1] = Destructor.unitUnlocked[1];
			data[2] = Destructor.unitUnlocked[2];
			Destructor.writeRecord(2, data);
		}
	}

	public static final void nextLevel()
	{
		// Out of lives (below 0) goes to screen 32. Otherwise levelResult as checkLevelProgress
		// set it decides: 0 (destroyed) and 1 (time up) restart the same level group through
		// screen 102, and 2 (won) moves to the next group, or to screen 109 after group 29 in mode
		// 0 or group 44 in mode 1.
		if (Destructor.lives < 0) 
		{
			Destructor.setScreen(32, true);
			return;
		}
		
		switch (Destructor.levelResult) 
		{
			case 0:
			case 1:
				Destructor.dialogLines = null;
				SoundManager.stopAll();
				Destructor.setScreen(102, false);
				return;
				
			case 2:
				if (Destructor.gameMode == 0 && Destructor.levelGroup == 29 || Destructor.gameMode == 1 && Destructor.levelGroup == 44) 
				{
					Destructor.setScreen(109, false);
					return;
				}
				
				Destructor.levelGroup++;
				Destructor.dialogLines = null;
				SoundManager.stopAll();
				Destructor.setScreen(102, false);
				break;
		}
	}

	public GameCanvas(Destructor owner) 
	{
		game = owner;
		// The canvas size is read here and on sizeChanged; the rest of the code uses
		// Destructor.screenWidth and screenHeight.
		screenWidth  = getWidth();
		screenHeight = getHeight();
		Destructor.screenWidth = screenWidth;
		Destructor.screenHeight = screenHeight;
	}

	public final void paint(Graphics g) 
	{
	    // While interrupted or with exit pending, a black screen shows noticeLines centred. For
	    // example, screenHeight 320 with 3 lines of 14 px starts at y 139.
	    if (Destructor.appPaused || Destructor.exiting) 
	    {
	    	g.setClip(0,0,Destructor.screenWidth,Destructor.screenHeight);
	        g.setColor(0x000000);
	        g.fillRect(0,0,Destructor.screenWidth,Destructor.screenHeight);
	        
	    	g.setColor(0xFFFFFF);
	        g.setFont(Destructor.fonts[1]);
	
	        if (Destructor.noticeLines != null) 
	        {
	            final int length = Destructor.noticeLines.length;
	            final int lineHeight = Destructor.fonts[1].getHeight() + 2;
	            int yOffset = (Destructor.screenHeight >> 1) - ((length * lineHeight) >> 1);
	
	            for (int line = 0; line < length; line++) 
	            {
	                g.drawString(Destructor.noticeLines[line], Destructor.screenWidth >> 1, yOffset, Graphics.TOP | Graphics.HCENTER);
	                
	                yOffset += lineHeight;
	            }
	        } 
	        else 
	        {
	        	// With no lines yet, they are built from string 200 when exiting or 199 otherwise,
	        	// and pauseApp is called unless exiting. This paint stays black and a later one
	        	// shows the lines. Any exception on the way is ignored.
	        	try 
	        	{
		        	String notice;
		        	if (Destructor.exiting) {
		                notice = Destructor.getString(200);
		            } 
		            else 
		            {
		                notice = Destructor.getString(199);
		            }
		        	
		            if (!notice.equals("")) 
		            {
		                Destructor.noticeLines = Destructor.wrapText(notice, Destructor.fonts[1], Destructor.screenWidth - 10);
		                
		                if (!Destructor.exiting) {
		                    game.pauseApp();
		                }
		            }
	        	} 
	        	catch (Exception e) {}
	        }
	    }
	    else 
	    {
	    	Destructor.paint(g);
	    }
	}

	protected final void keyPressed(int keyCode) 
	{
	    // Keys are ignored while paused; with an exit pending, any key destroys the app.
	    if (Destructor.appPaused) return;
	    if (Destructor.exiting) 
	    {
	        game.destroyApp(false);
	    } 
	    else 
	    	Destructor.handleKey(keyCode);
	}

	protected final void keyReleased(int keyCode) 
	{
		Destructor.releaseKey(keyCode);
	}

	protected final void keyRepeated(int keyCode)
	{
		// Repeats go to the MIDlet's onKey rather than to handleKey.
		game.onKey(keyCode);
	}

	public final void hideNotify() 
	{
		Destructor.finishTurn();
	}

	public final void showNotify() 
	{
		Destructor.advanceState();
	}
	
	/** Game loop: one tick and repaint about every 80 ms. */
	public final void run() 
	{
		while (running) 
		{
			Destructor.update();

			repaint();
			
			// Exceptions from serviceRepaints are ignored so the loop keeps running.
			try {serviceRepaints();} catch(Exception e) {}
			
			// serviceRepaints waits for the paint, so dt covers both tick and paint: 30 ms
			// of work leads to a 50 ms sleep, and slower frames don't sleep at all. lastT
			// starts at 0, so the first frame never sleeps.
			dt = System.currentTimeMillis() - lastT;
	        if (dt < 80) 
	        {
	        	try {Thread.sleep(80-dt);} catch (Exception e) {}
	        }
			lastT = System.currentTimeMillis();
		}
	}

	/** Touch input goes unfiltered to the MIDlet, which does its own gating. */
	protected final void pointerPressed(int x, int y)
	{
		game.onPointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		game.onPointerReleased(x, y);
	}

	protected final void pointerDragged(int x, int y)
	{
		game.onPointerDragged(x, y);
	}

	/**
	 * A wider than tall canvas pauses with notice 199 until it is upright again (showMessage),
	 * and the layout is rebuilt for the new size (initLayout). Until the main menu first opens it
	 * is the start's notice 200 instead, and any key exits: an emulator may tell the real size
	 * only here, after the constructor's check.
	 */
	protected final void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		game.showMessage(w, h, !Destructor.menuOpened);
		Destructor.initLayout(w, h);
	}

	/**
	 * Scrolls a drawLayer tile map: scrollPhaseY moves its columns left in twentieths of a tile,
	 * and after a whole tile every row of the map turns one column to the left.
	 */
	public static final void scrollBuffer(int[] map)
	{
		Destructor.scrollPhaseY++;
		if (Destructor.scrollPhaseY < 20)
		{
			return;
		}
		Destructor.scrollPhaseY = 0;
		if (map == null)
		{
			return;
		}
		// Row width in ints is 4 per 128 px of screen plus 8, so 240 px gives 12. Each row rotates
		// one place left, with the first value moving to the end; a trailing part shorter than a
		// row is left alone. A null map still resets the phase.
		int mapW = 4 * ((Destructor.screenWidth / 128) + 2);
		for (int start = 0; start + mapW <= map.length; start += mapW)
		{
			int first = map[start];
			for (int i = 0; i < mapW - 1; i++)
			{
				map[start + i] = map[start + i + 1];
			}
			map[start + mapW - 1] = first;
		}
	}

	/**
	 * Scrolls the drawTiles grid: scrollPhaseX moves its columns left in twelfths of a tile, and
	 * after a whole tile every row of grid moves one cell to the left; the freed last cell is
	 * filled as generateGrid fills cells (1 or 2 for about 20% of them, else 0).
	 */
	public static final void scrollMapColumns()
	{
		Destructor.scrollPhaseX++;
		if (Destructor.scrollPhaseX < 12)
		{
			return;
		}
		Destructor.scrollPhaseX = 0;
		if (Destructor.grid == null)
		{
			return;
		}
		// Row width is the number of cells of the image's width (imageInfo slot 4 of layoutData
		// slot 36's image) across the screen plus 3, so 240 px with 32 px cells gives 10.
		int mapW = (Destructor.screenWidth / Destructor.imageInfo[4 + (Destructor.layoutData[36] * 6)]) + 3;
		for (int start = 0; start + mapW <= Destructor.grid.length; start += mapW)
		{
			for (int i = 0; i < mapW - 1; i++)
			{
				Destructor.grid[start + i] = Destructor.grid[start + i + 1];
			}
			Destructor.grid[start + mapW - 1] = (byte) (Destructor.randomBetween(1, 100) <= 20 ? Destructor.randomBetween(1, 2) : 0);
		}
	}
}
