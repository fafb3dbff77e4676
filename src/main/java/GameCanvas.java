import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the game screens from static state held in Destructor; every method here reads
 * and writes that shared state rather than owning any.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/** Thread instance. */
	public static Thread thread = null;
	/** Game instance. */
	public static Destructor game = null;
	public static boolean running = true;

	private static long	dt				= 0;
	private static long	lastT			= 0;

	static int screenWidth = 0, screenHeight = 0;

	static boolean needsRedraw = false;

	/**
	 * Draws the loading screen: background, a dark band across the middle half, and a progress bar
	 * under a caption.
	 */
	public static final void drawLoadingScreen( final Graphics g )
	{
		g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
		g.setColor( 0x2A120B );
		g.fillRect(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);

		if (Destructor.showBackground)
		{
			Destructor.drawBackdrop(g, 0);
			if (Destructor.images[Destructor.animVars[36]] != null)
			{
				Destructor.drawOverlay(g);
			}
		}

		// Reset the clip after the backdrop so the bands and bar are not cut by any clip those
		// calls leave set.
		g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);

		g.setColor( 0x000000 );
		// The black band is 3 px taller at each edge than the brown band drawn next, so it shows
		// as a border; with a height of 320 the black band runs from y=77 for 166 px and the brown
		// one from y=80 for 160 px.
		g.fillRect( 0, (Destructor.canvasHeight / 4) - 3, Destructor.canvasWidth, Destructor.canvasHeight - 2 * (Destructor.canvasHeight / 4) + 6 );
		
		g.setColor( 0x69452A );
		g.fillRect( 0, (Destructor.canvasHeight / 4), Destructor.canvasWidth, Destructor.canvasHeight - 2 * (Destructor.canvasHeight / 4) );
		
		// Progress bar frame, background and fill
		g.setColor( 0xffffff );
		// The bar is half the canvas wide and centred; with a width of 240 the white frame starts
		// at x=59 and is 122 px wide, the black inside starts at 60 and is 120 px wide.
		g.fillRect(((Destructor.canvasWidth - (Destructor.canvasWidth / 2)) / 2) - 1, ((Destructor.canvasHeight / 2) + 10) - 1, (Destructor.canvasWidth / 2) + 2, 12 );
		g.setColor( 0x000000 );
		g.fillRect(((Destructor.canvasWidth - (Destructor.canvasWidth / 2)) / 2) - 0, ((Destructor.canvasHeight / 2) + 10) - 0, (Destructor.canvasWidth / 2) + 0, 10 );
		
		g.setColor( 0xFED801 );
		// Fill width is the inner width scaled by loadProgress/loadTotal, multiplied before
		// dividing to keep precision; 3 of 4 on a 240 px canvas gives 118*3/4 = 88 px. With
		// loadTotal 0 the bar is drawn full, so there is no division by zero.
		g.fillRect(((Destructor.canvasWidth - (Destructor.canvasWidth / 2)) / 2) + 1, ((Destructor.canvasHeight / 2) + 10) + 1, (((Destructor.loadTotal > 0) ? (((Destructor.canvasWidth / 2) - 2) * Destructor.loadProgress) / Destructor.loadTotal : (Destructor.canvasWidth / 2) - 2)), 8 );

		Destructor.drawText(g, new String[] { Destructor.getString( 177 ) }, Destructor.fonts[2], Destructor.canvasWidth / 2, (Destructor.canvasHeight / 2) - 10, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0xFFC000, 0xFF9700, 0xFF7100, 0, 7, 0, Destructor.canvasWidth - 1 - 13, Destructor.canvasHeight, true, 0, 1, 0, 0);		
	}

	/**
	 * Draws the map layer by layer in 32 px tiles, then the effect lists. The player, objects and
	 * some effects are drawn in the middle of layer 1, right after the player's row, so rows
	 * further down paint over them.
	 */
	public static final void drawMap( final Graphics g )
	{
		// imageInfo holds six ints per image; entry 1 is used as the number of tile columns in a
		// sheet.
		int blockCols = Destructor.imageInfo[ (Destructor.animVars[60] * 6) + 1 ];
		int passCols = Destructor.imageInfo[ (Destructor.animVars[348] * 6) + 1 ];

		Destructor.firstCol = ( Destructor.cameraX / 32 );
		// lastCol is an exclusive bound. With cameraX 40, width 240 and no view offset: firstCol
		// 1, lastCol 8, then 9 after the increment below; startX is -8, so the first tile is cut 8
		// px at the left edge.
		Destructor.lastCol = ( Destructor.cameraX + Destructor.canvasWidth - 1 - Destructor.viewOffsetX * 2 ) / 32;

		Destructor.startX = -Destructor.cameraX + ( Destructor.firstCol * 32 ) + Destructor.viewOffsetX;
		// One more column covers the partly visible tile, but only below mapCols so map indexing
		// stays in range.
		if ( Destructor.lastCol < Destructor.mapCols )
		{
			Destructor.lastCol++;
		}

		Destructor.firstRow = ( Destructor.cameraY / 32 );
		Destructor.lastRow = ( Destructor.cameraY + Destructor.canvasHeight - 1 - ( Destructor.viewOffsetY * 2 ) ) / 32;

		Destructor.startY = -Destructor.cameraY + ( Destructor.firstRow * 32 ) + Destructor.viewOffsetY;
		
		if ( Destructor.lastRow < Destructor.mapRows )
		{
			Destructor.lastRow++;
		}		

		// firstRow, lastRow, row, col, tileX and tileY are shared statics; they are recomputed at
		// the top of each call because this loop changes them.
		for ( Destructor.layer = 0; Destructor.layer < 5; Destructor.layer++ )
		{
			if ( Destructor.layer > 1 )
			{
				// Each layer above 1 starts one more row down while tileY still starts at startY,
				// so its tiles are drawn 32 px higher per level: layer 2 by 32 px, layer 4 by 96
				// px.
				Destructor.firstRow++;
				// Checked with +1 so lastRow never passes mapRows.
				if ( Destructor.lastRow + 1 <= Destructor.mapRows )
				{
					Destructor.lastRow++;
				}
			}

			for ( Destructor.row = Destructor.firstRow, Destructor.tileY = Destructor.startY; Destructor.row < Destructor.lastRow; Destructor.row++ )
			{
				for ( Destructor.col = Destructor.firstCol, Destructor.tileX = Destructor.startX; Destructor.col < Destructor.lastCol; Destructor.col++ )
				{
					// Bit 31 of a cell marks it as drawn; layer 0 marks below are handled even
					// when this bit is clear.
					if ((((Destructor.map[ Destructor.layer ][ Destructor.row ][ Destructor.col ] >>> 31) & 0x1) == 1))
					{
						int XB = Destructor.tileX;
						// When bits 0-1 are non-zero the tile is lifted by bits 9-11 of the layer
						// 1 cell times 8 px, up to 56 px.
						int YB = Destructor.tileY - (((Destructor.map[ Destructor.layer ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x3) != 0 ? ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 9) & 0x7) * 8 : 0);

						// Seven bits give tile indices 0..127.
						int imgCoord = ((Destructor.map[ Destructor.layer ][ Destructor.row ][ Destructor.col ] >>> 12) & 0x7F);

						if ( Destructor.layer == 2 && ((Destructor.map[ 2 ][ Destructor.row ][ Destructor.col ] >>> 20) & 0xF) > 0 && ((Destructor.map[ 2 ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x3) == 1 && !Destructor.paused)
						{
							// Jitter only while not paused, so a paused frame stays still.
							XB += Destructor.random( -3, 3 );
							YB += Destructor.random( -3, 3 );
						}
						else if ( Destructor.layer > 0 && ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 19) & 0x1) == 1 && ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x3) == 1 && !Destructor.paused )
						{
							XB += Destructor.random( -3, 1 );
						}

						// Tiles 64 and above come from the second tile sheet
						int section = (imgCoord > 63 ? 23 : 22);
						
						imgCoord = (imgCoord > 63 ? imgCoord - 64 : imgCoord);

						// The clip is the 32x32 cell and the whole sheet is drawn offset so the
						// wanted tile lands in it; with blockCols 8 and tile 19 (column 3, row 2)
						// the sheet is drawn at XB-96, YB-64.
						g.setClip(XB, YB, 32, 32);
						g.drawImage( Destructor.images[ section ], XB - (imgCoord % blockCols * 32) , YB - (imgCoord / blockCols * 32), Graphics.TOP  | Graphics.LEFT );

						
						if ( Destructor.layer == 1 && ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x3) == 1 && (((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 19) & 0x1)) == 0 && ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 24) & 0x3F) != 63 )
						{
							// The overlay tile, 8, 9 or 10, is picked from (col + row) % 3 so
							// neighbouring cells differ. It is drawn under the tile's clip, so it
							// stays in the cell.
							switch ( (Destructor.col + Destructor.row) % 3 )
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

							g.drawImage( Destructor.images[ 31 ], XB - (imgCoord % passCols * 32) , YB - (imgCoord / passCols * 32), Graphics.TOP | Graphics.LEFT );
						}

						if ( Destructor.layer == 1 && ((Destructor.map[ 2 ][ Destructor.row ][ Destructor.col ] >>> 20) & 0xF) > 0 )
						{							
							// typeData holds 41 ints per type; the number in bits 2-8 is shown
							// only while it is below entry 32 of the current type.
							if ( ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x3) == 3 && (((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 2) & 0x7F) < Destructor.typeData[ 32 + Destructor.typeIndex * 41 ])  )
							{
								// Widen the clip first, or the cell clip would cut the text.
								g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
								g.setColor( 0xffffff );
								// Centred in the cell: the x is the cell's screen left + 16 - half
								// the text width, and the y is its top + 16 - half the font
								// height.
								g.drawString( ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 2) & 0x7F) + "", (Destructor.col * 32) - Destructor.cameraX + Destructor.viewOffsetX + 16 - Destructor.stringWidth( (((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 2) & 0x7F) + ""), Destructor.fonts[2] ) / 2, (Destructor.row * 32) - Destructor.cameraY + Destructor.viewOffsetY + 16 - ((Destructor.fonts[2].getHeight() + 0) / 2), Graphics.LEFT | Graphics.TOP );
							}
							else if ( ((Destructor.map[ 1 ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x3) == 2 && !Destructor.paused )
							{
								// Called on every unpaused frame while this cell keeps that state.
								pushMarkerEntry( Destructor.col, Destructor.row, Destructor.random( 8, 12 ), 1, 0, true );
							}
						}
					}

					// Each set bit in the low byte draws one frame of animation 29 at the cell, so
					// several can show on one cell.
					if ( Destructor.layer == 0 && (Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] & 0xFF) != 0 )
					{
						Destructor.animVars[ 352 ] = Destructor.col * 32;						
						Destructor.animVars[ 353 ] = Destructor.row * 32;						
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 3) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 2;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 1) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 3;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 2) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 6;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 0) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 7;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 7) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 1;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 6) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 5;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 5) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 0;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
						if ( ((Destructor.map[ 0 ][ Destructor.row ][ Destructor.col ] >>> 4) & 0x1) != 0 )
						{							
							Destructor.animVars[ 351 ] = 4;
							Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
						}
					}

					Destructor.tileX += 32;
				}

				// Runs only when playerRow is among the rows drawn for layer 1; otherwise the
				// player, the objects above its row, the clamping and these effects are skipped
				// this frame.
				if ( Destructor.layer == 1 && Destructor.row == Destructor.playerRow )
				{
					for ( int i = 0; i < Destructor.burstFx.length / 7; i++ )
					{
						// burstFx has 7 ints per entry: the delay in [6] counts first, then phase
						// [4] with animation 23, then phase [5] with animation 27.
						if ( Destructor.burstFx[ (i * 7) + 0 ] == 1 )
						{
							if ( Destructor.burstFx[ (i * 7) + 6 ] > 0 )
							{
								if ( !Destructor.paused )
								{
									Destructor.burstFx[ (i * 7) + 6 ]--;
								}
							}
							else if ( Destructor.burstFx[ (i * 7) + 4 ] > 0 )
							{
								if ( !Destructor.paused )
								{
									Destructor.burstFx[ (i * 7) + 4 ]--;
								}

								Destructor.animVars[ 280 ] = Destructor.burstFx[ ( i * 7 ) + 1 ];
								Destructor.animVars[ 281 ] = Destructor.burstFx[ ( i * 7 ) + 2 ];
								// Two frames per kind alternate with the counter's parity; kind 2
								// uses frames 4 and 5.
								Destructor.animVars[ 279 ] = (Destructor.burstFx[ ( i * 7 ) + 3 ] * 2) + (Destructor.burstFx[ ( i * 7 ) + 4 ] % 2);
								
								Destructor.drawAnimation( g, 23, -1, -1, -1, -1 );
							}
							else if ( Destructor.burstFx[ ( i * 7 ) + 5 ] > 0 )
							{
								if ( !Destructor.paused )
								{
									Destructor.burstFx[ ( i * 7 ) + 5 ]--;
								}

								Destructor.animVars[ 328 ] =  Destructor.burstFx[ ( i * 7 ) + 1 ];
								Destructor.animVars[ 329 ] =  Destructor.burstFx[ ( i * 7 ) + 2 ];
								Destructor.animVars[ 327 ] = (Destructor.burstFx[ ( i * 7 ) + 3 ] * 2) + (Destructor.burstFx[ ( i * 7 ) + 5 ] % 2);			

								Destructor.drawAnimation( g, 27, -1, -1, -1, -1 );
							}
							else
							{
								// Finished: shift the following entries down over this one
								for ( int j = i; j < (Destructor.burstFx.length / 7) - 1; j++ )
								{
									Destructor.burstFx[ ( j * 7 ) + 0 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 0 ];
									Destructor.burstFx[ ( j * 7 ) + 1 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 1 ];
									Destructor.burstFx[ ( j * 7 ) + 2 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 2 ];
									Destructor.burstFx[ ( j * 7 ) + 3 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 3 ];
									Destructor.burstFx[ ( j * 7 ) + 4 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 4 ];
									Destructor.burstFx[ ( j * 7 ) + 5 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 5 ];
									Destructor.burstFx[ ( j * 7 ) + 6 ] = Destructor.burstFx[ ( ( j + 1 ) * 7 ) + 6 ];
								}
								Destructor.burstFx[ ( ( Destructor.burstFx.length / 7 ) - 1 ) * 7 + 0 ] = 0;											
								i--;
							}
						}
					}

					for ( int i = 0; i < Destructor.objects.length / 8; i++ )
					{
						if ( Destructor.objects[ ( i * 8 ) + 0 ] == 3 )
						{
							// Type 3 objects are kept inside the map by half the size of image
							// animVars[180] (imageInfo entries 4 and 5).
							if ( Destructor.objects[ ( i * 8 ) + 1 ] < Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 4 ] / 2 )
							{
								Destructor.objects[ ( i * 8 ) + 1 ] = Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 4 ] / 2;
							}
							else if ( Destructor.objects[ ( i * 8 ) + 1 ] > Destructor.mapPixelWidth - (Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 4 ] / 2) )
							{
								Destructor.objects[ ( i * 8 ) + 1 ] = Destructor.mapPixelWidth - (Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 4 ] / 2);
							}

							if ( Destructor.objects[ ( i * 8 ) + 2 ] < Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 5 ] / 2 )
							{
								Destructor.objects[ ( i * 8 ) + 2 ] = Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 5 ] / 2;
							}
							else if ( Destructor.objects[ ( i * 8 ) + 2 ] > Destructor.mapPixelHeight - (Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 5 ] / 2) )
							{
								Destructor.objects[ ( i * 8 ) + 2 ] = Destructor.mapPixelHeight - (Destructor.imageInfo[ ( Destructor.animVars[ 180 ] * 6) + 5 ] / 2);
							}
						}

						if ( (Destructor.objects[ ( i * 8 ) + 2 ] / 32 <= Destructor.playerRow && (Destructor.objects[ ( i * 8 ) + 0 ] == 1 || Destructor.objects[ ( i * 8 ) + 0 ] == 3 )) )
						{
							Destructor.animVars[ 184 ] = Destructor.objects[ ( i * 8 ) + 1 ];
							Destructor.animVars[ 185 ] = Destructor.objects[ ( i * 8 ) + 2 ];
							// Frame = [4] + [5] (dropped for type 3 when [6] is 0) + [7]*6, six
							// frames per [7] step; [4]=1, [5]=2, [7]=3 gives 21.
							Destructor.animVars[ 183 ] = Destructor.objects[ ( i * 8 ) + 4 ] + ((Destructor.objects[ ( i * 8 ) + 0 ] == 3 && Destructor.objects[ ( i * 8 ) + 6 ] == 0 ? 0 : Destructor.objects[ ( i * 8 ) + 5 ])) + (Destructor.objects[ ( i * 8 ) + 7 ] * 6);

							Destructor.drawAnimation( g, 15, Destructor.viewOffsetX - Destructor.cameraX, Destructor.viewOffsetY - Destructor.cameraY, Destructor.mapPixelWidth, Destructor.mapPixelHeight );
						}
					}

					drawUnit( g, Destructor.playerUnit );
					
					updateEffects( g );

					for ( int i = 0; i < Destructor.smokeFx.length / 5; i++ )
					{
						if ( Destructor.smokeFx [ i * 5 + 0 ] == 1 )
						{
							// Finished smoke is removed even while paused; only movement and the
							// frame pick wait for unpause.
							if ( Destructor.smokeFx[ i * 5 + 3 ] == 0 )
							{
								for ( int j = i; j < (Destructor.smokeFx.length / 5) - 1; j++ )
								{
									Destructor.smokeFx[ ( j * 5 ) + 0 ] = Destructor.smokeFx[ ( ( j + 1 ) * 5 ) + 0 ];
									Destructor.smokeFx[ ( j * 5 ) + 1 ] = Destructor.smokeFx[ ( ( j + 1 ) * 5 ) + 1 ];
									Destructor.smokeFx[ ( j * 5 ) + 2 ] = Destructor.smokeFx[ ( ( j + 1 ) * 5 ) + 2 ];
									Destructor.smokeFx[ ( j * 5 ) + 3 ] = Destructor.smokeFx[ ( ( j + 1 ) * 5 ) + 3 ];
									Destructor.smokeFx[ ( j * 5 ) + 4 ] = Destructor.smokeFx[ ( ( j + 1 ) * 5 ) + 4 ];
								}
								Destructor.smokeFx[ ( ( Destructor.smokeFx.length / 5 ) - 1 ) * 5 + 0 ] = 0;											
								i--;
							}
							else
							{
								Destructor.animVars[ 376 ] = Destructor.smokeFx[ i * 5 + 1 ];
								Destructor.animVars[ 377 ] = Destructor.smokeFx[ i * 5 + 2 ];
								Destructor.animVars[ 375 ] = Destructor.smokeFx[ i * 5 + 4 ];

								Destructor.drawAnimation( g, 31, -1, -1, -1, -1 );

								if ( !Destructor.paused )
								{
									Destructor.smokeFx[ i * 5 + 2 ] -= Destructor.random( 2, 8 );
									Destructor.smokeFx[ i * 5 + 3 ]--;
									
									// Smoke frame range depends on the remaining health
									if ( Destructor.health > Destructor.unitData[ (Destructor.playerUnit * 44) + 2 ] * 75 / 100 * 2 / 3 )
									{
										// The threshold is taken from 75% of entry 2 of the unit's
										// 44-int data block, in integer steps; with 120 that is
										// 90, so health above 60 uses frames 8-11, above 30 frames
										// 4-7, else 0-3.
										Destructor.smokeFx[ i * 5 + 4 ] = Destructor.random( 8, 11 );
									}
									else if ( Destructor.health > Destructor.unitData[ (Destructor.playerUnit * 44) + 2 ] * 75 / 100 / 3 )
									{
										Destructor.smokeFx[ i * 5 + 4 ] = Destructor.random( 4, 7 );
									}
									else
									{
										Destructor.smokeFx[ i * 5 + 4 ] = Destructor.random( 0, 3 );
									}
								}
							}
						}
					}
				}

				Destructor.tileY += 32;
			}
			
			if ( Destructor.layer == 1 )
			{
				for ( int i = 0; i < Destructor.objects.length / 8; i++ )
				{
					// Objects below the player's row are drawn after layer 1 so they cover the
					// player.
					if ( (Destructor.objects[ ( i * 8 ) + 2 ] / 32 > Destructor.playerRow && (Destructor.objects[ ( i * 8 ) + 0 ] == 1 || Destructor.objects[ ( i * 8 ) + 0 ] == 3 )) )
					{
						Destructor.animVars[ 184 ] = Destructor.objects[ ( i * 8 ) + 1 ];
						Destructor.animVars[ 185 ] = Destructor.objects[ ( i * 8 ) + 2 ];
						Destructor.animVars[ 183 ] = Destructor.objects[ ( i * 8 ) + 4 ] + ((Destructor.objects[ ( i * 8 ) + 0 ] == 3 && Destructor.objects[ ( i * 8 ) + 6 ] == 0 ? 0 : Destructor.objects[ ( i * 8 ) + 5 ])) + (Destructor.objects[ ( i * 8 ) + 7 ] * 6);

						Destructor.drawAnimation( g, 15, Destructor.viewOffsetX - Destructor.cameraX, Destructor.viewOffsetY - Destructor.cameraY, Destructor.mapPixelWidth, Destructor.mapPixelHeight );
					}
				}
			}
		}

		for ( int i = 0; i < (Destructor.exits.length / 4); i++ )
		{
			if ( Destructor.exits[ ( i * 4 ) + 0 ] == 0 )
			{
				// An exit is drawn only where layer 1 bits 0-1 and layer 2 bits 20-23 are all
				// zero.
				if ( (((Destructor.map[ 1 ][ Destructor.exits[ (i * 4) + 2 ] ][ Destructor.exits[ (i * 4) + 1 ] ] >>> 0) & 0x3) == 0) && ((Destructor.map[ 2 ][ Destructor.exits[ (i * 4) + 2 ] ][ Destructor.exits[ (i * 4) + 1 ] ] >>> 20) & 0xF) == 0 )
				{
					Destructor.animVars[ 208 ] = Destructor.exits[ (i * 4) + 1 ] * 32;
					Destructor.animVars[ 209 ] = Destructor.exits[ (i * 4) + 2 ] * 32;
					Destructor.drawAnimation( g, 17, -1, -1, -1, -1 );
					Destructor.animVars[ 351 ] = Destructor.exits[ (i * 4) + 3 ];
					Destructor.animVars[ 352 ] = Destructor.exits[ (i * 4) + 1 ] * 32 + Destructor.bounce;
					// The marker moves by bounce across and bounce²/4 up; a bounce of 6 gives 6 px
					// across and 9 px up.
					Destructor.animVars[ 353 ] = (Destructor.exits[ (i * 4) + 2 ] * 32) - ((Destructor.bounce * Destructor.bounce / 4) );

					Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
				}
			}
		}

		Destructor.endAnimation( 17 );

		for ( int i = 0; i < Destructor.objects.length / 8; i++ )
		{
			if ( Destructor.objects[ ( i * 8 ) + 0 ] == 2 )
			{
				if ( Destructor.objects[ ( i * 8 ) + 3 ] != 3 && Destructor.objects[ ( i * 8 ) + 3 ] != 1 )
				{
					Destructor.animVars[ 316 ] = Destructor.objects[ ( i * 8 ) + 1 ];
					Destructor.animVars[ 317 ] = Destructor.objects[ ( i * 8 ) + 2 ];
				}
				else
				{
					// Type 2 objects in states 1 and 3 sway sideways; sine is scaled by 1000, so
					// the offset stays within 40 px.
					Destructor.animVars[ 316 ] = Destructor.objects[ ( i * 8 ) + 1 ] + Destructor.sine( 180 + 5 * Destructor.objects[ ( i * 8 ) + 5 ] ) * 40 / 1000;
					Destructor.animVars[ 317 ] = Destructor.objects[ ( i * 8 ) + 2 ];
				}
				Destructor.animVars[ 315 ] = Destructor.objects[ ( i * 8 ) + 4 ];
				Destructor.drawAnimation( g, 26, -1, -1, -1, -1 );
			}
		}

		if ( Destructor.flashTimer > 0 )
		{
			Destructor.animVars[ 351 ] = Destructor.flashFrame;
			Destructor.animVars[ 352 ] = Destructor.flashX;
			Destructor.animVars[ 353 ] = Destructor.flashY - Destructor.flashLift;
			// The anchor changes for this draw only and is put back to TOP|LEFT so later draws of
			// animation 29 keep it.
			Destructor.animVars[ 354 ] = Graphics.BOTTOM | Graphics.HCENTER;
			Destructor.drawAnimation( g, 29, -1, -1, -1, -1 );
			Destructor.animVars[ 354 ] = Graphics.TOP | Graphics.LEFT;
		}

		// Four pieces moving apart from the centre, one per direction
		if ( Destructor.crossTimer > 0 )
		{
			Destructor.animVars[ 198 ] = 33;
			Destructor.animVars[ 196 ] = Destructor.crossX;
			// Each piece sits 16 px from the centre plus 16 px per tick gone: 16 px at crossTimer
			// 6, 96 px at 1. From 3 down, each piece uses the second frame of its pair.
			Destructor.animVars[ 197 ] = Destructor.crossY - 16 - (6 - Destructor.crossTimer) * 16;
			Destructor.animVars[ 195 ] = 0 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawAnimation( g, 16, -1, -1, -1, -1 );
			Destructor.animVars[ 198 ] = 6;
			Destructor.animVars[ 196 ] = Destructor.crossX + 16 + (6 - Destructor.crossTimer) * 16;
			Destructor.animVars[ 197 ] = Destructor.crossY;
			Destructor.animVars[ 195 ] = 2 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawAnimation( g, 16, -1, -1, -1, -1 );
			Destructor.animVars[ 198 ] = 17;
			Destructor.animVars[ 196 ] = Destructor.crossX;
			Destructor.animVars[ 197 ] = Destructor.crossY + 16 + (6 - Destructor.crossTimer) * 16;
			Destructor.animVars[ 195 ] = 4 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawAnimation( g, 16, -1, -1, -1, -1 );
			Destructor.animVars[ 198 ] = 10;
			Destructor.animVars[ 196 ] = Destructor.crossX - 16 - (6 - Destructor.crossTimer) * 16;
			Destructor.animVars[ 197 ] = Destructor.crossY;
			Destructor.animVars[ 195 ] = 6 + (Destructor.crossTimer <= 3 ? 1 : 0);
			Destructor.drawAnimation( g, 16, -1, -1, -1, -1 );
		}

		for (int i = 0; i < Destructor.flareFx.length / 5; i++)
		{
			if (Destructor.flareFx[(i * 5) + 0] == 1)
			{
				if (Destructor.flareFx[(i * 5) + 4] > 0)
				{
					if (!Destructor.paused)
					{
						Destructor.flareFx[(i * 5) + 4]--;
					}
				}
				else if (Destructor.flareFx[(i * 5) + 3] > 0)
				{
					if (!Destructor.paused)
					{
						Destructor.flareFx[(i * 5) + 3]--;
						// The flare drifts 4 px at most sideways and rises 1-9 px per tick; its
						// frame cycles through [3] % 3.
						Destructor.flareFx[(i * 5) + 1] += Destructor.random(-4, 4);
						Destructor.flareFx[(i * 5) + 2] -= Destructor.random(1, 9);
					}

					Destructor.animVars[220] = Destructor.flareFx[(i * 5) + 1];
					Destructor.animVars[221] = Destructor.flareFx[(i * 5) + 2];
					Destructor.animVars[219] = Destructor.flareFx[(i * 5) + 3] % 3;

					Destructor.drawAnimation(g, 18, -1, -1, -1, -1);
				}
				else
				{
					for (int j = i; j < (Destructor.flareFx.length / 5) - 1; j++)
					{
						Destructor.flareFx[(j * 5) + 0] = Destructor.flareFx[((j + 1) * 5) + 0];
						Destructor.flareFx[(j * 5) + 1] = Destructor.flareFx[((j + 1) * 5) + 1];
						Destructor.flareFx[(j * 5) + 2] = Destructor.flareFx[((j + 1) * 5) + 2];
						Destructor.flareFx[(j * 5) + 3] = Destructor.flareFx[((j + 1) * 5) + 3];
						Destructor.flareFx[(j * 5) + 4] = Destructor.flareFx[((j + 1) * 5) + 4];
					}

					Destructor.flareFx[((Destructor.flareFx.length / 5) - 1) * 5 + 0] = 0;
					i--;
				}
			}
		}

		for ( int i = 0; i < Destructor.flameFx.length / 5; i++ )
		{
			if ( Destructor.flameFx[ ( i * 5 ) + 0 ] == 1 )
			{
				if ( Destructor.flameFx[ ( i * 5 ) + 4 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.flameFx[ ( i * 5 ) + 4 ]--;
					}
				}
				else if ( Destructor.flameFx[ ( i * 5 ) + 3 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						// [3] may drop below zero; it then fails the > 0 test and the entry is
						// removed on the next pass.
						Destructor.flameFx[ ( i * 5 ) + 3 ] -= Destructor.random( 1, 3 );
						Destructor.flameFx[ ( i * 5 ) + 1 ] += Destructor.random( -2, 2 );
						Destructor.flameFx[ ( i * 5 ) + 2 ] -= Destructor.random( 1, 2 );
					}

					Destructor.animVars[ 256 ] = Destructor.flameFx[ ( i * 5) + 1 ];
					Destructor.animVars[ 257 ] = Destructor.flameFx[ ( i * 5) + 2 ];
					// The frame rises as [3] falls: 40 gives 0 and 4 gives 8.
					Destructor.animVars[ 255 ] = 8 - (Destructor.flameFx[ ( i * 5) + 3 ] / 5);

					Destructor.drawAnimation( g, 21, -1, -1, -1, -1 );
				}
				else
				{
					for ( int j = i; j < (Destructor.flameFx.length / 5) - 1; j++ )
					{
						Destructor.flameFx[ ( j * 5 ) + 0 ] = Destructor.flameFx[ ( ( j + 1 ) * 5 ) + 0 ];
						Destructor.flameFx[ ( j * 5 ) + 1 ] = Destructor.flameFx[ ( ( j + 1 ) * 5 ) + 1 ];
						Destructor.flameFx[ ( j * 5 ) + 2 ] = Destructor.flameFx[ ( ( j + 1 ) * 5 ) + 2 ];
						Destructor.flameFx[ ( j * 5 ) + 3 ] = Destructor.flameFx[ ( ( j + 1 ) * 5 ) + 3 ];
						Destructor.flameFx[ ( j * 5 ) + 4 ] = Destructor.flameFx[ ( ( j + 1 ) * 5 ) + 4 ];
					}
					
					Destructor.flameFx[ ( ( Destructor.flameFx.length / 5 ) - 1 ) * 5 + 0 ] = 0;											
					i--;
				}
			}
		}

		for ( int i = 0; i < Destructor.ringFx.length / 6; i++ )
		{
			if ( Destructor.ringFx[ ( i * 6 ) + 0 ] == 1 )
			{
				if ( Destructor.ringFx[ ( i * 6 ) + 5 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.ringFx[ ( i * 6 ) + 5 ]--;
					}
				}
				else if ( Destructor.ringFx[ ( i * 6 ) + 3 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.ringFx[ ( i * 6 ) + 3 ]--;
						// The radius grows by 8 px per unpaused tick.
						Destructor.ringFx[ ( i * 6 ) + 4 ] += 8;
					}

					// One piece per quarter turn, moving out by the current radius
					int frame = 0;
					// Angles 270, 360, 450 and 540 give four pieces; sine(90 + angle) is the
					// cosine, so x and y trace the circle.
					for ( int angle = 270; angle <= 540; angle += 90 )
					{
						Destructor.animVars[ 244 ] = Destructor.ringFx[ ( i * 6 ) + 1 ] + Destructor.sine( 90 + angle ) * Destructor.ringFx[ ( i * 6 ) + 4 ] / 1000;
						Destructor.animVars[ 245 ] = Destructor.ringFx[ ( i * 6 ) + 2 ] + Destructor.sine( angle ) * Destructor.ringFx[ ( i * 6 ) + 4 ] / 1000;
						Destructor.animVars[ 243 ] = frame;
						Destructor.drawAnimation( g, 20, -1, -1, -1, -1 );
						frame++;
					}
				}
				else
				{
					for ( int j = i; j < (Destructor.ringFx.length / 6) - 1; j++ )
					{
						Destructor.ringFx[ ( j * 6 ) + 0 ] = Destructor.ringFx[ ( ( j + 1 ) * 6 ) + 0 ];
						Destructor.ringFx[ ( j * 6 ) + 1 ] = Destructor.ringFx[ ( ( j + 1 ) * 6 ) + 1 ];
						Destructor.ringFx[ ( j * 6 ) + 2 ] = Destructor.ringFx[ ( ( j + 1 ) * 6 ) + 2 ];
						Destructor.ringFx[ ( j * 6 ) + 4 ] = Destructor.ringFx[ ( ( j + 1 ) * 6 ) + 4 ];
						Destructor.ringFx[ ( j * 6 ) + 3 ] = Destructor.ringFx[ ( ( j + 1 ) * 6 ) + 3 ];
						Destructor.ringFx[ ( j * 6 ) + 5 ] = Destructor.ringFx[ ( ( j + 1 ) * 6 ) + 5 ];
					}

					Destructor.ringFx[ ( ( Destructor.ringFx.length / 6 ) - 1 ) * 6 + 0 ] = 0;
					i--;
				}
			}
		}

		for ( int i = 0; i < Destructor.splashFx.length / 5; i++ )
		{
			if ( Destructor.splashFx[ (i * 5) + 0 ] == 1 )
			{
				if ( Destructor.splashFx[ (i * 5) + 4 ] > 0 )
				{
					// This delay counts down even while paused, unlike the others.
					Destructor.splashFx[ (i * 5) + 4 ]--;
				}
				else if ( Destructor.splashFx[ (i * 5) + 3 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.splashFx[ (i * 5) + 3 ]--;
					}

					Destructor.animVars[ 232 ] = Destructor.splashFx[ ( i * 5) + 1 ];
					Destructor.animVars[ 233 ] = Destructor.splashFx[ ( i * 5) + 2 ];
					// [3] of 12 gives frame 0 and 1 gives frame 6.
					Destructor.animVars[ 231 ] = 6 - (Destructor.splashFx[ ( i * 5) + 3 ] / 2);

					Destructor.drawAnimation( g, 19, -1, -1, -1, -1 );
				}
				else
				{
					for ( int j = i; j < (Destructor.splashFx.length / 5) - 1; j++ )
					{
						Destructor.splashFx[ (j * 5) + 0 ] = Destructor.splashFx[ ( ( j + 1 ) * 5 ) + 0 ];
						Destructor.splashFx[ (j * 5) + 1 ] = Destructor.splashFx[ ( ( j + 1 ) * 5 ) + 1 ];
						Destructor.splashFx[ (j * 5) + 2 ] = Destructor.splashFx[ ( ( j + 1 ) * 5 ) + 2 ];
						Destructor.splashFx[ (j * 5) + 3 ] = Destructor.splashFx[ ( ( j + 1 ) * 5 ) + 3 ];
						Destructor.splashFx[ (j * 5) + 4 ] = Destructor.splashFx[ ( ( j + 1 ) * 5 ) + 4 ];
					}
					
					Destructor.splashFx[ ( ( Destructor.splashFx.length / 5 ) - 1 ) * 5 + 0 ] = 0;											
					i--;
				}
			}
		}

		for ( int i = 0; i < Destructor.missileFx.length / 7; i++ )
		{
			if ( Destructor.missileFx[ (i * 7) + 0 ] == 1 )
			{
				// [6] is an angle in degrees: kind 1 turns up until 370, kind 3 down until 170.
				// Any other kind fails this test and is removed at once.
				if (
					( Destructor.missileFx[ ( i * 7 ) + 3 ] == 1 && Destructor.missileFx[ ( i * 7 ) + 6 ] < 370 ) ||
					( Destructor.missileFx[ ( i * 7 ) + 3 ] == 3 && Destructor.missileFx[ ( i * 7 ) + 6 ] > 170 )
				)
				{						
					if ( !Destructor.paused )
					{
						Destructor.missileFx[ ( i * 7 ) + 6 ] += Destructor.random( 8, 15 ) * ((Destructor.missileFx[ ( i * 7 ) + 3 ] == 3 ? -1 : 1));
					}
					
					// The position is the centre in [1],[2] plus radius [5] along the angle,
					// scaled back from sine's thousandths.
					Destructor.animVars[ 268 ] = Destructor.missileFx[ ( i * 7 ) + 1 ] + Destructor.sine( 90 + Destructor.missileFx[ ( i * 7 ) + 6 ] ) * Destructor.missileFx[ ( i * 7 ) + 5 ] / 1000;
					Destructor.animVars[ 269 ] = Destructor.missileFx[ ( i * 7 ) + 2 ] + Destructor.sine( Destructor.missileFx[ ( i * 7 ) + 6 ] ) * Destructor.missileFx[ ( i * 7 ) + 5 ] / 1000;							
					Destructor.animVars[ 267 ] = Destructor.missileFx[ ( i * 7 ) + 4 ];
					
					Destructor.drawAnimation( g, 22, -1, -1, -1, -1 );
				
					if ( !Destructor.paused )
					{
						Destructor.missileFx[ ( i * 7 ) + 4 ]++;

						// Loop the frame within its group
						switch ( Destructor.missileFx[ ( i * 7 ) + 4 ] )
						{
							case 6:
							{
								Destructor.missileFx[ ( i * 7 ) + 4 ] = 2;
								break;
							}
							
							case 12:
							{
								Destructor.missileFx[ ( i * 7 ) + 4 ] = 8;
								break;
							}
							
							case 18:
							{
								Destructor.missileFx[ ( i * 7 ) + 4 ] = 14;
								break;
							}
							
							case 24:
							{
								Destructor.missileFx[ ( i * 7 ) + 4 ] = 18;
								break;
							}
						}
					}
				}
				else
				{
					for ( int j = i; j < (Destructor.missileFx.length / 7) - 1; j++ )
					{
						Destructor.missileFx[ ( j * 7 ) + 0 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 0 ];
						Destructor.missileFx[ ( j * 7 ) + 1 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 1 ];
						Destructor.missileFx[ ( j * 7 ) + 2 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 2 ];
						Destructor.missileFx[ ( j * 7 ) + 3 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 3 ];
						Destructor.missileFx[ ( j * 7 ) + 4 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 4 ];
						Destructor.missileFx[ ( j * 7 ) + 5 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 5 ];
						Destructor.missileFx[ ( j * 7 ) + 6 ] = Destructor.missileFx[ ( ( j + 1 ) * 7 ) + 6 ];
					}

					Destructor.missileFx[ ( ( Destructor.missileFx.length / 7 ) - 1 ) * 7 + 0 ] = 0;											
					i--;
				}
			}
		}

		for ( int i = 0; i < Destructor.riseFx.length / 6; i++ )
		{
			if ( Destructor.riseFx[ ( i * 6 ) + 0 ] == 1 )
			{
				if ( Destructor.riseFx[ ( i * 6 ) + 5 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.riseFx[ ( i * 6 ) + 5 ]--;
					}
				}
				else if ( Destructor.riseFx[ ( i * 6 ) + 4 ] > 0 )
				{
					if ( !Destructor.paused )
					{
						Destructor.riseFx[ ( i * 6 ) + 4 ]--;
					}

					// Kind 5 uses animation 34; any other kind is drawn as a frame of animation
					// 24.
					if ( Destructor.riseFx[ ( i * 6 ) + 3 ] == 5 )
					{
						Destructor.animVars[ 412 ] = Destructor.riseFx[ ( i * 6 ) + 1 ];
						// The entry rises 5 px per tick: [4] of 16 gives no lift, [4] of 1 gives
						// 75 px.
						Destructor.animVars[ 413 ] = Destructor.riseFx[ ( i * 6 ) + 2 ] - (( 16 - Destructor.riseFx[ ( i * 6 ) + 4 ] ) * 5);					

						Destructor.drawAnimation( g, 34, -1, -1, -1, -1 );
					}
					else
					{
						Destructor.animVars[ 292 ] = Destructor.riseFx[ ( i * 6 ) + 1 ];
						Destructor.animVars[ 293 ] = Destructor.riseFx[ ( i * 6 ) + 2 ] - (( 16 - Destructor.riseFx[ ( i * 6 ) + 4 ] ) * 5);
						Destructor.animVars[ 291 ] = Destructor.riseFx[ ( i * 6 ) + 3 ];

						Destructor.drawAnimation( g, 24, -1, -1, -1, -1 );
					}
				}
				else
				{
					for ( int j = i; j < (Destructor.riseFx.length / 6) - 1; j++ )
					{
						Destructor.riseFx[ ( j * 6 ) + 0 ] = Destructor.riseFx[ ( ( j + 1 ) * 6 ) + 0 ];
						Destructor.riseFx[ ( j * 6 ) + 1 ] = Destructor.riseFx[ ( ( j + 1 ) * 6 ) + 1 ];
						Destructor.riseFx[ ( j * 6 ) + 2 ] = Destructor.riseFx[ ( ( j + 1 ) * 6 ) + 2 ];
						Destructor.riseFx[ ( j * 6 ) + 3 ] = Destructor.riseFx[ ( ( j + 1 ) * 6 ) + 3 ];
						Destructor.riseFx[ ( j * 6 ) + 4 ] = Destructor.riseFx[ ( ( j + 1 ) * 6 ) + 4 ];
						Destructor.riseFx[ ( j * 6 ) + 5 ] = Destructor.riseFx[ ( ( j + 1 ) * 6 ) + 5 ];
					}

					Destructor.riseFx[ ( ( Destructor.riseFx.length / 6 ) - 1 ) * 6 + 0 ] = 0;						
					i--;
				}
			}
		}
	}
}
