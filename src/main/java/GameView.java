/*
 * Draws and updates a tile-map game whose map, vehicle, creatures, items and counters are static
 * fields of Destructor. The update methods move the vehicle, resolve what it runs into, burn,
 * collapse and explode tiles, move creatures and decide the level. Each cell they change is
 * painted at once into minimapGraphics. The draw methods read the same fields, and drawMap skips
 * cells whose bit 31 is clear, so updateTileFlags has to run after tiles change. Records are flat
 * int tables: 14 ints per building, 8 per creature, 4 per item, 44 per vehicle type, 41 per level
 * and 12 per sprite.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static. Each tile int packs, from the low end: a kind in bits 0-1 (on
 * layer 1, kinds 1 and 3 block the vehicle in scrollView), hit points or a countdown in bits 2-8,
 * a collapse countdown in bits 9-11, a graphic index in bits 12-18, a collapse flag in bit 19, a
 * counter in bits 20-23 read on layer 2, a building id in bits 24-29 with 63 for none, a flag in
 * bit 30 set by explosions, and visibility in bit 31. Layer 0 also uses its low eight bits as
 * frame markers.
 */
public final class GameView extends Canvas implements Runnable
{
	private static Destructor midlet = null;
	
	public static Thread gameThread = null;
	
	public static boolean running = true;
	
	private static long frameTime = 0, lastFrameTime = 0;
	
	static int screenWidth = 0, screenHeight = 0;
	
	/**
	 * Paints the loading screen from scratch: a dark fill over the whole canvas, a lighter band
	 * across the middle half of the height, a progress bar half the canvas wide, and text 177 in a
	 * box above the bar. Nothing is read from the map, so it can run before any level data exists.
	 */
	public static final void drawProgressBar(Graphics g) 
	{
		// The clip is reset first because a previous frame may have left a small cell clip from
		// drawMap, which would crop the background fill.
		g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
		g.setColor(0x2A120B);
		g.fillRect(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
		
		g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
		g.setColor(0x000000);
		// The black strip is 2 px taller than the band on each side, which leaves a dark edge.
		// With canvasHeight 320 the strip runs from y 78 with height 164, and the brown band from
		// y 80 with height 160.
		g.fillRect(0,Destructor.canvasHeight / 4 - 2, Destructor.canvasWidth, Destructor.canvasHeight - 2 * (Destructor.canvasHeight / 4) + 4);
		g.setColor(0x69452A);
		g.fillRect(0,Destructor.canvasHeight / 4, Destructor.canvasWidth, Destructor.canvasHeight - 2 * (Destructor.canvasHeight / 4));
		
		g.setColor(0xFFFFFF);
		// Three nested rectangles make the bar: white 1 px outside, black as the track, and yellow
		// 1 px inside the black. With canvasWidth 240 the black track starts at x (240 - 120) / 2
		// = 60 and is 120 wide, so the white one starts at 59 and the fill at 61.
		g.fillRect((Destructor.canvasWidth - Destructor.canvasWidth / 2) / 2 - 1, Destructor.canvasHeight / 2 + 6 - 1, Destructor.canvasWidth / 2 + 2, 12);
		g.setColor(0x000000);
		g.fillRect((Destructor.canvasWidth - Destructor.canvasWidth / 2) / 2, Destructor.canvasHeight / 2 + 6, Destructor.canvasWidth / 2, 10);
		g.setColor(0xFED801);
		// The fill width is (canvasWidth / 2 - 2) * loadCount / loadTotal. With canvasWidth 240,
		// loadCount 3 and loadTotal 12 that is 118 * 3 / 12 = 29 px. A loadTotal of 0 shows the
		// bar full instead of dividing by zero.
		g.fillRect((Destructor.canvasWidth - Destructor.canvasWidth / 2) / 2 + 1, Destructor.canvasHeight / 2 + 6 + 1, Destructor.loadTotal > 0 ? (Destructor.canvasWidth / 2 - 2) * Destructor.loadCount / Destructor.loadTotal : Destructor.canvasWidth / 2 - 2, 8);
		
		// The text box is centred at half the width and 6 px above the middle, which places it
		// just above the bar that starts 6 px below the middle.
		Destructor.drawTextBox(g,new String[] { Destructor.getText(177) }, Destructor.fonts[2], Destructor.canvasWidth / 2, Destructor.canvasHeight / 2 - 6, 33, 0xFFFFFF, 0xFFC000, 0xFF9700, 0xFF7100, 0, 3, 0, Destructor.canvasWidth - 6, Destructor.canvasHeight, true, 0, 1, 0, 0);
	}
	
	/**
	 * Draws the visible part of the map layer by layer, with creatures, the vehicle and items.
	 */
	public static final void drawMap(Graphics g) 
	{
		// Number of tile columns in the sheet image of sprite 5's entry. It is used to cut single
		// tiles out of both images 22 and 23, so both sheets need this same column count.
		final int sheetCols = Destructor.imageInfo[Destructor.spriteParams[60] * 6 + 1];
		// Column count of the image entry named by spriteParams[348]. It is used to cut overlay
		// frames 8, 9 and 10 out of images[31].
		final int overlayCols = Destructor.imageInfo[Destructor.spriteParams[348] * 6 + 1];
		// tw is reused three times: as the graphic index of a cell, as the overlay index, and as
		// the creature loop counter in the layer-1 creature passes.
		int bx = 0, by = 0, tw = 0;
		
		// The visible columns come from the camera. lastCol is an exclusive bound. With cameraX
		// 40, canvasWidth 176 and mapOffsetX 0, firstCol is 2, lastCol is (40 + 175) / 16 = 13,
		// and startX is -40 + 32 = -8, so column 2 starts 8 px off the left edge.
		Destructor.firstCol = Destructor.cameraX / 16;
		Destructor.lastCol = (Destructor.cameraX + Destructor.canvasWidth - 1 - 2 * Destructor.mapOffsetX) / 16;
		Destructor.startX = -Destructor.cameraX + (Destructor.firstCol << 4) + Destructor.mapOffsetX;
		
		// The extra column covers the partly shown cell at the right edge. It is added only while
		// lastCol is below mapCols, so col never indexes past the last column. In the example
		// above lastCol becomes 14 and columns 2 to 13 fill screen x -8 to 183.
		if (Destructor.lastCol < Destructor.mapCols) Destructor.lastCol++;
			
		// Rows use the same arithmetic as columns, measured from cameraY, canvasHeight and
		// mapOffsetY.
		Destructor.firstRow = Destructor.cameraY / 16;
		Destructor.lastRow = (Destructor.cameraY + Destructor.canvasHeight - 1 - 2 * Destructor.mapOffsetY) / 16;
		Destructor.startY = -Destructor.cameraY + (Destructor.firstRow << 4) + Destructor.mapOffsetY;
		
		// As with columns, one partly shown row is added at the bottom while lastRow stays within
		// mapRows.
		if (Destructor.lastRow < Destructor.mapRows) Destructor.lastRow++;
		
		// Layers are painted from 0 to 4 so each higher layer covers the ones below it on the same
		// screen cell.
		for (Destructor.layer = 0; Destructor.layer < 5; Destructor.layer++)
		{
			// On layers 2, 3 and 4, firstRow grows by one more each time while drawY still starts
			// at startY. A tile of layer n is therefore drawn n-1 rows higher than its map row,
			// and one more row is taken in at the bottom so tall stacks just below the screen
			// still show. The shift accumulates, so after the loop firstRow is three more than the
			// value computed above.
			if (Destructor.layer > 1) 
			{
				Destructor.firstRow++; 
		        if (Destructor.lastRow + 1 <= Destructor.mapRows) Destructor.lastRow++;
			}
			
			// row and drawY advance together, 16 px per map row. drawY starts at startY on every
			// layer, and that start is what produces the per-layer upward offset.
			for (Destructor.row = Destructor.firstRow,Destructor.drawY = Destructor.startY; Destructor.row < Destructor.lastRow; Destructor.row++,Destructor.drawY += 16) 
			{
		        for (Destructor.col = Destructor.firstCol,Destructor.drawX = Destructor.startX; Destructor.col < Destructor.lastCol; Destructor.col++,Destructor.drawX += 16) 
		        {
	        		// Bit 31 is the visibility flag written by updateTileFlags. A hidden cell is
	        		// skipped completely, including its overlay, its number and, on layer 0, its
	        		// frame markers.
	        		if ((Destructor.tiles[Destructor.layer][Destructor.row][Destructor.col] >>> 31 & 1) == 1) 
	        		{
	        			bx = Destructor.drawX;
	        			by = Destructor.drawY - (((Destructor.tiles[Destructor.layer][Destructor.row][Destructor.col] & 0x3) != 0) ? (Destructor.tiles[1][Destructor.row][Destructor.col] >>> 9 & 7) << 2 : 0);
	        			// Graphic index from bits 12-18; values 0 to 127 are possible.
	        			tw = Destructor.tiles[Destructor.layer][Destructor.row][Destructor.col] >>> 12 & 0x7F;
	        			
	        			// burning or collapsing tiles shake
		        		if (Destructor.layer == 2 && (Destructor.tiles[2][Destructor.row][Destructor.col] >>> 20 & 0xF) > 0 && ((Destructor.tiles[2][Destructor.row][Destructor.col] & 0x3) == 1) && !Destructor.paused) 
		                {
		            		// The first test wins, so a cell that matches both conditions only
		            		// gets this two-way shake of up to 3 px. The shake stops while paused,
		            		// so a paused frame stays still.
		            		bx += Destructor.random(-3,3); by += Destructor.random(-3,3);
		                }
		            	else if (Destructor.layer > 0 && (Destructor.tiles[1][Destructor.row][Destructor.col] >>> 19 & 1) == 1 && ((Destructor.tiles[1][Destructor.row][Destructor.col] & 0x3) == 1) && !Destructor.paused)
		                {
		        			// This test reads the layer-1 flags whatever layer is being drawn, so
		        			// every upper layer of a collapsing stack jitters by the same
		        			// horizontal range of -3 to 1 px. Only the x position changes here.
		        			bx += Destructor.random(-3,1);
		                }

		        		// The clip limits drawing to this 16x16 cell, and the whole sheet is drawn
		        		// shifted so the wanted tile lands in it. For example, sheetCols 8 and tw 19
		        		// select sheet column 3, row 2, so the sheet is drawn at bx-48, by-32.
		        		g.setClip(bx, by, 16, 16);
		        			        		
		        		// Graphic indexes above 63 come from images[23] with 64 subtracted, and
		        		// the rest from images[22]. For example, tw 70 with sheetCols 8 selects
		        		// column 6, row 0 of images[23].
		        		g.drawImage(Destructor.images[tw > 63 ? 23 : 22], bx - ((tw > 63 ? tw - 64 : tw) % sheetCols << 4), by - ((tw > 63 ? tw - 64 : tw) / sheetCols << 4), Graphics.TOP | Graphics.LEFT);
		        		
		        		// A standing kind-1 tile on layer 1 that has a building id and is not
		        		// collapsing gets an extra overlay drawn inside the same cell clip.
		        		if (Destructor.layer == 1 && (Destructor.tiles[1][Destructor.row][Destructor.col] & 0x3) == 1 && ((Destructor.tiles[1][Destructor.row][Destructor.col] >>> 19 & 1) == 0) && ((Destructor.tiles[1][Destructor.row][Destructor.col] >>> 24 & 0x3F) != 63)) 
		                {
		            		// (col + row) % 3 picks overlay 8, 9 or 10, so neighbouring cells
		            		// differ. Column 4, row 7 gives 11 % 3 = 2, which is overlay 10.
		            		tw = (Destructor.col + Destructor.row) % 3;
		            
		            		switch (tw) 
		            		{
		            			case 0:
		            				tw = 8; break;
		            			
		            			case 1:
		            				tw = 9; break;
		            			
		            			case 2:
		            				tw = 10; break;	
		            		}	            		
		            
				    		// Uses the same clip-and-shift method as the tile itself, with
				    		// overlayCols as the column count of the overlay sheet.
				    		g.drawImage(Destructor.images[31], bx - (tw % overlayCols << 4), by - (tw / overlayCols << 4), Graphics.TOP | Graphics.LEFT);
		                }
		                
		            	// A kind-3 tile on layer 1 that has a running layer-2 counter shows its
		            	// hit points while they are below the level's entry 32. updateTiles counts
		            	// those points down by one per call.
		            	if (Destructor.layer == 1 && (Destructor.tiles[2][Destructor.row][Destructor.col] >>> 20 & 0xF) > 0 && (Destructor.tiles[1][Destructor.row][Destructor.col] & 0x3) == 0x3 && ((Destructor.tiles[1][Destructor.row][Destructor.col] >>> 2 & 0x7F) < Destructor.levelData[(Destructor.level * 41) + 32])) 
		                {
				        	// The cell clip is lifted so the number is not cut at the 16x16 cell
				        	// border.
				        	g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
				            g.setColor(0xFFFFFF);
				            // The position is worked out from col, row and the camera rather than
				            // from bx and by, so the number ignores the shake and the layer lift.
				            // The text is centred on the cell: a value 6 px wide starts at cell
				            // left + 8 - 3.
				            g.drawString((Destructor.tiles[1][Destructor.row][Destructor.col] >>> 2 & 0x7F) + "", (Destructor.col << 4) - Destructor.cameraX + Destructor.mapOffsetX + 8 - Destructor.stringWidth((Destructor.tiles[1][Destructor.row][Destructor.col] >>> 2 & 0x7F) + "", Destructor.fonts[2]) / 2, (Destructor.row << 4) - Destructor.cameraY + Destructor.mapOffsetY + 8 - Destructor.fonts[2].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		                }
		            }
	        		
	            	// The low eight bits of a ground tile mark a frame around a building. Bits 3,
	            	// 1, 2 and 0 draw 3-px squares in the top-left, top-right, bottom-left and
	            	// bottom-right corners. Bits 7 and 6 draw strips along the top and bottom
	            	// edges, and bits 5 and 4 along the left and right edges. checkLevelState
	            	// clears these bits.
	            	if (Destructor.layer == 0 && (Destructor.tiles[0][Destructor.row][Destructor.col] & 0xFF) != 0)
	            	{
				        // Without this reset the cell clip set for the tile would still apply. The
				        // markers are placed from col and row, not from the shaken bx and by.
				        g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
				        g.setColor(0xFFFF00);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 3) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4), Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4), 3, 3);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 1) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4) + 16 - 3, Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4), 3, 3);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 2) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4), Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4) + 16 - 3, 3, 3);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 0) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4) + 16 - 3, Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4) + 16 - 3, 3, 3);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 7) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4), Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4), 16, 3);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 6) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4), Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4) + 16 - 3, 16, 3);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 5) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4), Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4), 3, 16);
				        if (((Destructor.tiles[0][Destructor.row][Destructor.col] >> 4) & 1) != 0) g.fillRect(Destructor.mapOffsetX - Destructor.cameraX + (Destructor.col << 4) + 16 - 3, Destructor.mapOffsetY - Destructor.cameraY + (Destructor.row << 4), 3, 16);
	            	}
		        }
		        
		        // creatures above the vehicle's row, then the vehicle itself
		        if (Destructor.layer == 1 && Destructor.row == Destructor.playerBottomRow) 
		        {
		            // The vehicle and the creatures at or above its bottom row are drawn right
		            // after the layer-1 row that holds playerBottomRow. Rows drawn later can
		            // therefore cover them. If that row is outside the drawn range, this block
		            // does not run in this frame.
		            for (tw = 0; tw < Destructor.creatures.length / 8; tw++) 
		            {
		                // Drawing also corrects data: a creature of type 3 is pushed back inside
		                // the map by half the size of sprite 15's image. With an image 12 px wide,
		                // its x is kept within 6 to mapWidth - 6.
		                if (Destructor.creatures[(tw << 3)] == ((byte) 3)) 
		                {
		                    if (Destructor.creatures[(tw << 3) + 1] < Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 4] / 2) 
		                    {
		                        Destructor.creatures[(tw << 3) + 1] = Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 4] / 2;
		                    } 
		                    else if (Destructor.creatures[(tw << 3) + 1] > Destructor.mapWidth - Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 4] / 2) 
		                    {
		                        Destructor.creatures[(tw << 3) + 1] = Destructor.mapWidth - Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 4] / 2;
		                    }
		                    
		                    if (Destructor.creatures[(tw << 3) + 2] < Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 5] / 2) 
		                    {
		                        Destructor.creatures[(tw << 3) + 2] = Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 5] / 2;
		                    } 
		                    else if (Destructor.creatures[(tw << 3) + 2] > Destructor.mapHeight - Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 5] / 2) 
		                    {
		                        Destructor.creatures[(tw << 3) + 2] = Destructor.mapHeight - Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 5] / 2;
		                    }
		                }
    			
		                // Creature positions are in pixels, so y / 16 is the creature's map row.
		                // Only types 1 and 3 are drawn.
		                if ((Destructor.creatures[(tw << 3) + 2] / 16) <= Destructor.playerBottomRow && (Destructor.creatures[(tw << 3)] == ((byte) 1) || Destructor.creatures[(tw << 3)] == ((byte) 3))) 
		                {
			            	// Offsets 3, 4 and 5 of sprite 15 are set to frame, x and y. The frame
			            	// is entry 4, plus the 0/1 toggle in entry 5 unless the creature is an
			            	// idle type 3, plus six frames for each step of entry 7. Entries 4 =
			            	// 1, 5 = 1 and 7 = 2 give frame 14.
			            	Destructor.spriteParams[184] = Destructor.creatures[(tw << 3) + 1];
				            Destructor.spriteParams[185] = Destructor.creatures[(tw << 3) + 2];
				            Destructor.spriteParams[183] = Destructor.creatures[(tw << 3) + 4] + ((Destructor.creatures[(tw << 3)] == ((byte) 3) && Destructor.creatures[(tw << 3) + 6] == ((byte) 0)) ? 0 : Destructor.creatures[(tw << 3) + 5]) + Destructor.creatures[(tw << 3) + 7] * 6;
				            Destructor.drawSprite(g, 15, Destructor.mapOffsetX - Destructor.cameraX, Destructor.mapOffsetY - Destructor.cameraY, Destructor.mapWidth, Destructor.mapHeight);
		                }
		            }
		            
		            // The vehicle is drawn after the creatures above it, so it covers them.
		            drawUnit(g,Destructor.vehicle);
		        }
		    }
			
			// creatures below the vehicle's row
			if (Destructor.layer == 1) 
			{
		        // Creatures whose row is below the vehicle's bottom row are drawn after the whole
		        // layer-1 grid. They appear over every layer-1 tile and under layers 2 to 4.
		        for (tw = 0; tw < Destructor.creatures.length / 8; tw++) 
		        {
		            if (Destructor.creatures[(tw << 3) + 2] / 16 > Destructor.playerBottomRow && (Destructor.creatures[(tw << 3)] == ((byte) 1) || Destructor.creatures[(tw << 3)] == ((byte) 3))) 
		            {
		        		Destructor.spriteParams[184] = Destructor.creatures[(tw << 3) + 1];
			            Destructor.spriteParams[185] = Destructor.creatures[(tw << 3) + 2];
			            Destructor.spriteParams[183] = Destructor.creatures[(tw << 3) + 4] + ((Destructor.creatures[(tw << 3)] == ((byte) 3) && Destructor.creatures[(tw << 3) + 6] == ((byte) 0)) ? 0 : Destructor.creatures[(tw << 3) + 5]) + Destructor.creatures[(tw << 3) + 7] * 6;
			            Destructor.drawSprite(g, 15, Destructor.mapOffsetX - Destructor.cameraX, Destructor.mapOffsetY - Destructor.cameraY, Destructor.mapWidth, Destructor.mapHeight);
		            }
		        }
		    }
		}
		
		// An item is drawn only when it is still present (entry 0 equal to 0), its cell has no
		// layer-1 tile, and its layer-2 counter is zero. Items under a tile or in a burning cell
		// stay hidden.
		for (int item = 0; item < Destructor.items.length / 4; item++) 
	    {
	        if (Destructor.items[item << 2] == ((byte) 0) && (Destructor.tiles[1][Destructor.items[(item << 2) + 2]][Destructor.items[(item << 2) + 1]] & 0x3) == 0 && (Destructor.tiles[2][Destructor.items[(item << 2) + 2]][Destructor.items[(item << 2) + 1]] >>> 20 & 0xF) == 0 ) 
	        {
				// Sprite 17 is drawn at the item cell's top-left pixel, and sprite 29 is drawn
				// with the item type as its frame.
				Destructor.spriteParams[208] = Destructor.items[(item << 2) + 1] << 4; Destructor.spriteParams[209] = Destructor.items[(item << 2) + 2] << 4;
				Destructor.drawSprite(g, 17, -1, -1, -1, -1);
		            
		        // The icon moves along a small curve: x + itemBob and y - itemBob * itemBob / 4.
		        // With itemBob 4 the icon sits 4 px right of and 4 px above the cell corner.
		        Destructor.spriteParams[351] = Destructor.items[(item << 2) + 3];
		        Destructor.spriteParams[352] = (Destructor.items[(item << 2) + 1] << 4) + Destructor.itemBob;
		        Destructor.spriteParams[353] = ((Destructor.items[(item << 2) + 2] << 4) - Destructor.itemBob * Destructor.itemBob / 4);
		        Destructor.drawSprite(g, 29, -1, -1, -1, -1);
	        }
	    }
	    
	    // Sprite 17 is advanced once per frame after the loop, so all item markers share one
	    // animation frame.
	    Destructor.advanceSprite(17);
	    
	    // pickupTimer is set to 9 in updateUnits when an item is taken. While it is positive, the
	    // icon of the taken type floats at the top centre of the vehicle.
	    if (Destructor.pickupTimer > 0)
	    {
		    Destructor.spriteParams[351] = Destructor.pickupType;
		    Destructor.spriteParams[352] = Destructor.playerX;
		    Destructor.spriteParams[353] = (Destructor.playerY - Destructor.playerHalfHeight);
		    // Offset 6 of sprite 29 is set to 33 only for this draw and put back to 20, so the
		    // item loop in the next frame runs with 20 again.
		    Destructor.spriteParams[354] = 33;
		    Destructor.drawSprite(g, 29, -1, -1, -1, -1);
		    Destructor.spriteParams[354] = 20;
	    }
	    
	    // blast parts flying out in four directions
	    if (Destructor.blastTimer > 0) 
	    {
		    // Each of the four parts sits 8 + (4 - blastTimer) * 8 px from the blast centre.
		    // blastTimer 4 gives 8 px and blastTimer 1 gives 32 px. The parts go up, right, down
		    // and left.
		    Destructor.spriteParams[198] = 33;
		    Destructor.spriteParams[196] = Destructor.blastX;
		    Destructor.spriteParams[197] = Destructor.blastY - 8 - ((4 - Destructor.blastTimer) << 3);
		    // Each direction has two frames, starting at 0, 2, 4 and 6. The second frame is used
		    // once blastTimer is 2 or less.
		    Destructor.spriteParams[195] = 0 + ((Destructor.blastTimer <= 2) ? 1 : 0);
		    Destructor.drawSprite(g, 16, -1, -1, -1, -1);
				
		    Destructor.spriteParams[198] = 6;
		    Destructor.spriteParams[196] = Destructor.blastX + 8 + ((4 - Destructor.blastTimer) << 3);
		    Destructor.spriteParams[197] = Destructor.blastY;
		    Destructor.spriteParams[195] = 2 + ((Destructor.blastTimer <= 2) ? 1 : 0);
		    Destructor.drawSprite(g, 16, -1, -1, -1, -1);
				
		    Destructor.spriteParams[198] = 17;
		    Destructor.spriteParams[196] = Destructor.blastX;
		    Destructor.spriteParams[197] = Destructor.blastY + 8 + ((4 - Destructor.blastTimer) << 3);
		    Destructor.spriteParams[195] = 4 + ((Destructor.blastTimer <= 2) ? 1 : 0);
		    Destructor.drawSprite(g, 16, -1, -1, -1, -1);
				
		    Destructor.spriteParams[198] = 10;
		    Destructor.spriteParams[196] = Destructor.blastX - 8 - ((4 - Destructor.blastTimer) << 3);
		    Destructor.spriteParams[197] = Destructor.blastY;
		    Destructor.spriteParams[195] = 6 + ((Destructor.blastTimer <= 2) ? 1 : 0);
		    Destructor.drawSprite(g, 16, -1, -1, -1, -1);
	    }
	}
	
	/** 
	 * Renders one pixel per tile for every tile that belongs to a standing building.
	 */
	public static final void drawMinimap(Graphics g)
	{
		// The target is one pixel per tile at the image origin. loadGame passes minimapGraphics,
		// so this rebuilds the whole minimap image from the tile grid.
		g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
	    g.setColor(0x000000);
	    g.fillRect(0,0,Destructor.mapCols,Destructor.mapRows);
	    
	    // marked becomes true once the cell has been found inside some building's rectangle.
	    boolean marked;
	    
	    for (Destructor.row = 0; Destructor.row < Destructor.mapRows; Destructor.row++) 
	    {
	    	for (Destructor.col = 0; Destructor.col < Destructor.mapCols; Destructor.col++) 
	    	{
	        	marked = false;
	            // Layers 1 to 3 are tried. The ground test with graphic 117 or more does not
	            // depend on the layer, so it gives the same answer on each pass.
	            for (Destructor.layer = 1; Destructor.layer < 4; Destructor.layer++) 
	            {
	        		if ((Destructor.tiles[Destructor.layer][Destructor.row][Destructor.col] & 0x3) == 1 || ((Destructor.tiles[0][Destructor.row][Destructor.col] >>> 12 & 0x7F) >= 117))
	        		{
		                // A building covers columns x to x + width - 1 and rows y to y + height -
		                // 1, read from entries 0 to 3 of its 14-int record.
		                for (int b = 0; b < Destructor.buildings.length / 14; b++) 
		                {
		                    if (Destructor.buildings[b * 14] <= Destructor.col && Destructor.buildings[(b * 14) + 1] <= Destructor.row && Destructor.buildings[(b * 14)] + Destructor.buildings[(b * 14) + 2] - 1 >= Destructor.col && Destructor.buildings[(b * 14) + 1] + Destructor.buildings[(b * 14) + 3] - 1 >= Destructor.row) 
		                    {
		                        marked = true;
		                        break;
		                    }
		                }
		                
		                // A single match settles the cell, so no further layers are scanned.
		                if (marked) break;
	        		}
	            }
	            
	            if (marked) 
	            {
	            	// The colour is read from the building id in bits 24-29 of the layer-1 tile.
	            	// If entry 12 of that building is 1 the pixel is green 0x51EF69; otherwise it
	            	// is red 0xDD0012.
	            	int building = (Destructor.tiles[1][Destructor.row][Destructor.col] >>> 24 & 0x3F);
	            	g.setColor(Destructor.buildings[(building * 14) + 12] == 1 ? 0x51EF69 : 0xDD0012);
	                g.fillRect(Destructor.col,Destructor.row,1,1);
	            }
	        }
	    }
	}
	
	/**
	 * Places and draws the three parts of the vehicle of the given type at playerX, playerY. The
	 * sprite ids are entry 7 (front part), entry 8 (body) and entry 9 (rear part) of the 44-int
	 * vehicle record, and their offsets come from per-direction slots in the same record.
	 */
	public static void drawUnit(Graphics g,int type) 
	{
		// These are pixel offsets of the front and rear parts from the body position. They stay 0
		// if direction is outside 0 to 3.
		int frontX = 0, frontY = 0, rearX = 0, rearY = 0;
				
		// The body gets three frames per direction, which advanceSprite steps through while
		// moving. The other two parts have one frame per direction. With direction 2 the body
		// starts at frame 6 and the others use frame 2.
		Destructor.spriteParams[Destructor.vehicleData[type * 44 + 8] * 12 + 3] = Destructor.direction * 3;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 9] * 12 + 3] = Destructor.direction;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 7] * 12 + 3] = Destructor.direction;
        
        // Each direction's four offsets lie 8 entries after the previous one, starting at entry
        // 10: direction 0 uses 10-13, 1 uses 18-21, 2 uses 26-29 and 3 uses 34-37. Direction 0
        // moves up, 1 right, 2 down and 3 left.
        switch (Destructor.direction) 
        {
	        case 0:
	        	frontX = Destructor.vehicleData[type * 44 + 10];
	        	frontY = Destructor.vehicleData[type * 44 + 11];
	        	rearX = Destructor.vehicleData[type * 44 + 12];
	        	rearY = Destructor.vehicleData[type * 44 + 13];
	            break;
				
	        case 1:
	        	frontX = Destructor.vehicleData[type * 44 + 18];
	        	frontY = Destructor.vehicleData[type * 44 + 19];
	        	rearX = Destructor.vehicleData[type * 44 + 20];
	        	rearY = Destructor.vehicleData[type * 44 + 21];
	            break;
				
	        case 2:
	        	frontX = Destructor.vehicleData[type * 44 + 26];
	        	frontY = Destructor.vehicleData[type * 44 + 27];
	        	rearX = Destructor.vehicleData[type * 44 + 28];
	        	rearY = Destructor.vehicleData[type * 44 + 29];
	            break;
	            
	        case 3:
	        	frontX = Destructor.vehicleData[type * 44 + 34];
	        	frontY = Destructor.vehicleData[type * 44 + 35];
	        	rearX = Destructor.vehicleData[type * 44 + 36];
	        	rearY = Destructor.vehicleData[type * 44 + 37];
	            break;
        }
        
        // A vehicle with health shakes slightly. A wrecked one sinks instead, controlled by
        // wreckTimer.
        if (Destructor.health > 0) 
        {
        	// a badly damaged vehicle rattles at random
        	int wobble = Destructor.health < (Destructor.vehicleData[type * 44 + 2] * 25 / 100) && !Destructor.paused ? Destructor.random(0, 2) : Destructor.wobble;

        	// Below 25% of the maximum health ([+2]), for example under 50 of 200, wobble is random.
        	// Case 0 lowers both parts by 1 px, case 1 lowers the rear by 2 px, and any other
        	// value changes nothing.
        	switch (wobble) 
        	{
        		case 0:
        			rearY++; frontY++; break;
        			
        		case 1:
        			rearY += 2; break;
        	}
        }
        else 
        {
	        // Once health is 0, the rear and front sink by entries 42 and 43 in proportion to
	        // wreckTimer, up to 12 steps. With entry 42 at 6 and wreckTimer 4, the rear drops 6 *
	        // 4 / 12 = 2 px; from 12 onward it stays at the full 6 px.
	        rearY = rearY + (Destructor.vehicleData[type * 44 + 42] * (Destructor.wreckTimer >= 12 ? 12 : Destructor.wreckTimer) / 12);
	        frontY = frontY + (Destructor.vehicleData[type * 44 + 43] * (Destructor.wreckTimer >= 12 ? 12 : Destructor.wreckTimer) / 12);
        }

        // bumpTimer is set to 3 in updateUnits when the vehicle is stopped by a tile. The rear
        // part moves by bumpTimer - 1 px along the driving axis, in the sign chosen per direction
        // below.
        if (Destructor.bumpTimer > 0 && !Destructor.paused)
        {
        	switch (Destructor.direction)
            {
	            case 0:
	            	rearY += Destructor.bumpTimer - 1; break;
		            
	            case 1:
	            	rearX += Destructor.bumpTimer - 1; break;
		            
	            case 2:
	            	rearY -= Destructor.bumpTimer - 1; break;
		            
	            case 3:
	            	rearX -= Destructor.bumpTimer - 1; break;
            }
        	// The front part rises by 2 px per bumpTimer step: 6 px right after a bump, then 4 and
        	// 2.
        	frontY += Destructor.bumpTimer * -2;
        }
        
        // Offsets 4 and 5 of each part's sprite block are its x and y. The body sits at the
        // vehicle centre and the other two parts at their offsets.
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 8] * 12 + 4] = Destructor.playerX;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 8] * 12 + 5] = Destructor.playerY;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 9] * 12 + 4] = Destructor.playerX + rearX;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 9] * 12 + 5] = Destructor.playerY + rearY;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 7] * 12 + 4] = Destructor.playerX + frontX;
        Destructor.spriteParams[Destructor.vehicleData[type * 44 + 7] * 12 + 5] = Destructor.playerY + frontY;
        
        // drawing order of the parts depends on the direction
        if (Destructor.direction == 0) 
        {
            // The part drawn last ends up on top. Facing up (direction 0), the front is drawn
            // first and the rear covers the body.
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 7], -1, -1, -1, -1);
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 8], -1, -1, -1, -1);
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 9], -1, -1, -1, -1);
        }
        else if (type == 2 && (Destructor.direction == 1 || Destructor.direction == 3)) 
        {
            // Vehicle type 2 facing right or left draws the rear, then the front, then the body on
            // top.
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 9], -1, -1, -1, -1);
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 7], -1, -1, -1, -1);
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 8], -1, -1, -1, -1);
        } 
        else 
        {
            // Every other case draws the body first, then the rear, and the front on top.
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 8], -1, -1, -1, -1);
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 9], -1, -1, -1, -1);
            Destructor.drawSprite(g, Destructor.vehicleData[type * 44 + 7], -1, -1, -1, -1);
        }        
        
        // The body animation advances only while speed is positive, so a stopped vehicle holds its
        // frame.
        if (Destructor.speed > 0) Destructor.advanceSprite(Destructor.vehicleData[type * 44 + 8]);
    }
	
	/**
	 * Draws the in-game overlay from the current counters without changing any game state.
	 * hudSlide from 0 to 8 moves the top part up by the full top height, and outside states 110
	 * and 106 it also moves the bottom bars down by up to 9 px, their full height.
	 */
	public static void drawHud(Graphics g)
	{
		// The top of the HUD holds the minimap and a sliding panel. The bottom holds the health
		// bar on the left half and the time or target bar on the right half. hr and barh are the
		// size of the image of spriteParams[420], and barWidth is each bar's width; for example,
		// canvasWidth 240 and hr 20 give 98.
		final int rx = Destructor.mapCols;
	    final int ry = Destructor.mapRows;
	    // The width and height of the image used by sprite 35, which is drawn at both bottom
	    // corners. The bars leave room for it.
	    final int hr = Destructor.imageInfo[Destructor.spriteParams[420] * 6 + 4];
	    final int barh = Destructor.imageInfo[Destructor.spriteParams[420] * 6 + 5];
	    final int barWidth = Destructor.canvasWidth / 2 - 1 - 1 - hr;
	    
		// yo is how far the top part has been pushed up, and bottomy how far the bottom bars have
		// been pushed down; both are 0 when the HUD is fully shown.
		int yo = 0;
		int bottomy = 0;
		int gaugeHeight = 0;
		int tx;
		
		if (Destructor.hudSlide > 0) 
		{
			// The top height is the larger of the minimap frame (mapRows + 4) and the panel image
			// height. With 40 rows and a 30-px panel it is 44, and hudSlide 4 gives yo = 44 * 4 /
			// 8 = 22.
			final int topHeight = (ry + 2 + 2 > Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5]) ? ry + 2 + 2 : Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5];
		    yo = topHeight * Destructor.hudSlide / 8;
		    if (Destructor.state != 110 && Destructor.state != 106) 
		    	bottomy = 9 * Destructor.hudSlide / 8;
		}
		
		// At hudSlide 8 the top part is fully out of view, so the minimap is not drawn at all.
		if (Destructor.showMinimap && Destructor.hudSlide < 8) 
		{
		    g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
		    g.setColor(0x202020);
		    // These rectangles make a framed box around the rx by ry image at (3, 3): a dark
		    // outline, a mid-grey body, a dark inner line on the top and left, and a light line on
		    // the bottom and right, which gives a sunken look.
		    g.fillRect(1, -yo, rx + 4, ry + 2 + 4);
		    g.fillRect(0, 1 - yo, rx + 6, ry + 2 + 2);
		    g.setColor(0x3F3D3E);
		    g.fillRect(1, 1 - yo, rx + 4, ry + 2 + 2);
		    g.setColor(0x202020);
		    g.fillRect(2, 2 - yo, rx + 2, 1);
		    g.fillRect(2, 2 - yo, 1, ry + 2);
		    g.setColor(0x5C5C5C);
		    g.fillRect(3, ry + 3 - yo, rx + 1, 1);
		    g.fillRect(rx + 3, 3 - yo, 1, ry);
		    
		    g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
		    // clipRect intersects with the full-canvas clip, so the image cannot draw outside its
		    // frame.
		    g.clipRect(3, 3 - yo, rx, ry);
		    g.drawImage(Destructor.minimapImage, 3, 3 - yo, Graphics.TOP | Graphics.LEFT);
		    g.setColor(0xFFFFFF);
		    // Because the minimap has one pixel per tile, the vehicle's top-left tile is also its
		    // pixel position. The vehicle is marked by a 2x2 white dot.
		    g.fillRect(3 + Destructor.playerLeftCol, 3 + Destructor.playerTopRow - yo, 2, 2);
		}
		
		// panelSlide from 0 to 6 lowers the panel from fully above the screen to its resting
		// place. With a 30-px panel and panelSlide 3, its y is -30 - yo + 15.
		if (Destructor.panelSlide > 0) 
		{
		    Destructor.spriteParams[388] = Destructor.canvasWidth;
		    Destructor.spriteParams[389] = (-Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] - yo + Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] * Destructor.panelSlide / 6);
		    Destructor.drawSprite(g, 32, -1, -1, -1, -1);
		    // Only one power-up is shown, chosen in the order power, turbo, shield. Its icon is
		    // the sprite-29 frame equal to the item type that set the timer: 13, 12 or 15.
		    if (Destructor.powerTimer > 0 || Destructor.turboTimer > 0 || Destructor.shieldTimer > 0) 
		    {
		        // icon and remaining time of the active power-up
		        Destructor.spriteParams[349] = 0;
		        Destructor.spriteParams[351] = Destructor.powerTimer > 0 ? 13 : Destructor.turboTimer > 0 ? 12 : 15;
		        Destructor.spriteParams[352] = Destructor.canvasWidth - 20;
		        Destructor.spriteParams[353] = (2 - Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] + Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] * Destructor.panelSlide / 6);
		        Destructor.drawSprite(g, 29, -1, -1, -1, -1);
		        Destructor.spriteParams[349] = 1;
		        // The gauge is 1 + 15 * timer / start value, where the start value is 200 for
		        // turbo and 400 for the others, matching updateUnits. A shield timer of 200 gives
		        // 1 + 7 = 8 px. A full timer gives 16 px, which the 15-px clip below cuts to 15.
		        gaugeHeight = 1 + (15 * (Destructor.powerTimer > 0 ? Destructor.powerTimer : Destructor.turboTimer > 0 ? Destructor.turboTimer : Destructor.shieldTimer) / ((Destructor.powerTimer <= 0 && Destructor.turboTimer > 0) ? 200 : 400));
		        tx = Destructor.canvasWidth - 3;
		        // The clip is the 2x15 slot at the right edge of the panel. The fill is aligned to
		        // the bottom of the slot, so it shrinks downward.
		        g.setClip(tx, 2 - Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] + Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] * Destructor.panelSlide / 6, 2, 15);
		        g.setColor(0x00A8FF);
		        g.fillRect(tx, 2 - Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] + (15 - gaugeHeight) + Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] * Destructor.panelSlide / 6, 2, gaugeHeight);
		    }
		    // The portrait is drawn only while it has not slid out (portraitSlide below 6) and its
		    // image is loaded.
		    if (Destructor.portraitSlide < 6 && Destructor.images[Destructor.spriteParams[396]] != null)
		    {
		        // The portrait moves up by its own height * portraitSlide / 6, starting from the
		        // panel's current position.
		        Destructor.spriteParams[401] = -(Destructor.imageInfo[Destructor.spriteParams[396] * 6 + 5] * Destructor.portraitSlide / 6) - yo - Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] + Destructor.imageInfo[Destructor.spriteParams[384] * 6 + 5] * Destructor.panelSlide / 6;
		        Destructor.drawSprite(g, 33, -1, -1, -1, -1);
		    }
		}
		
		// health bar
		g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
		// The left half of the bottom edge holds a 9-px dark strip for the health bar. Sprite 35
		// frame 0 is drawn at the bottom-left corner.
		g.setColor(0x313330);
		g.fillRect(0, Destructor.canvasHeight - 9 + bottomy, Destructor.canvasWidth / 2, 9);
		// Offsets 4, 5 and 3 of sprite 35 are its x, y and frame; offset 6 is set to 36 here and
		// to 40 for the right side.
		Destructor.spriteParams[424] = 0;
		Destructor.spriteParams[425] = Destructor.canvasHeight + bottomy;
		Destructor.spriteParams[426] = 36;
		Destructor.spriteParams[423] = 0;
		Destructor.drawSprite(g, 35, -1, -1, -1, -1);
		
		// The red fill length is (barWidth - 2) * health / maximum health, so the maximum must be
		// nonzero. For example, barWidth 98 and health 50 of 200 give 24 px.
		int healthWidth = (barWidth - 2) * Destructor.health / Destructor.vehicleData[Destructor.vehicle * 44 + 2];
		// A black track the full bar width sits beside the corner image, barh high, flush with the
		// bottom edge.
		g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
		g.setColor(0);
		g.fillRect(hr + 1, Destructor.canvasHeight - barh + bottomy, barWidth, barh);
		
		// applyDamage sets hurtFlash to 6, and the fill is drawn only on even values. If hurtFlash
		// changes by one per step, the bar blinks.
		if (Destructor.hurtFlash % 2 == 0) 
		{
			g.setClip(0, 0, Destructor.canvasWidth, Destructor.canvasHeight);
			g.setColor(0xFF0000);
			// The red fill leaves a 1-px black border. A lighter stripe, half the inner height, is
			// centred over it. With barh 10 the inner height is 8, and the stripe is 4 px tall and
			// starts 2 px down.
			g.fillRect(hr + 1 + 1, Destructor.canvasHeight - barh + 1 + bottomy, healthWidth, barh - 2);
			g.setColor(0xFF3C68);
			g.fillRect(hr + 1 + 1, Destructor.canvasHeight - barh + 1 + ((barh - 2 - (barh - 2) * 50 / 100) / 2) + bottomy, healthWidth, (barh - 2) * 50 / 100);
		}
		
		// time or target bar
		g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
		// The right half mirrors the left: a dark strip and sprite 35 frame 1 at the bottom-right
		// corner.
		g.setColor(0x313330);
		g.fillRect(Destructor.canvasWidth / 2, Destructor.canvasHeight - 9 + bottomy, Destructor.canvasWidth / 2, 9);
		Destructor.spriteParams[424] = Destructor.canvasWidth;
		Destructor.spriteParams[425] = Destructor.canvasHeight + bottomy;
		Destructor.spriteParams[426] = 40;
		Destructor.spriteParams[423] = 1;
		Destructor.drawSprite(g, 35, -1, -1, -1, -1);
		
		// In gameMode 0 the bar shows remaining time; in other modes it shows target progress.
		if (Destructor.gameMode == 0) 
		{
		    // inner = canvasWidth / 2 - hr - 4, and the fill is inner - inner * timer / limit.
		    // With canvasWidth 240 and hr 20, inner is 96; timer 300 of a 1200 limit gives 96 - 24
		    // = 72 px. The level's entry 0 must not be 0.
		    tx = Destructor.canvasWidth / 2 - hr - 1 - 1 - 2 - ((Destructor.canvasWidth / 2 - 1 - 1 - hr - 2) * Destructor.timer / Destructor.levelData[(Destructor.level * 41)]);
		} 
		else 
		{ 
		    // The fill is inner * targetCount / targetTotal, or 0 when targetTotal is 0, so a
		    // level with no targets shows an empty bar.
		    tx = Destructor.targetTotal > 0 ? (Destructor.canvasWidth / 2 - 1 - 1 - hr - 2) * Destructor.targetCount / Destructor.targetTotal : 0;
		}
		
		g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
		g.setColor(0);
		// The black track spans canvasWidth - hr - 1 - barWidth for barWidth pixels. With
		// canvasWidth 240 and hr 20 that is x 121 to 218.
		g.fillRect(Destructor.canvasWidth - hr - 1 - ((Destructor.canvasWidth / 2 - 1 - 1 - hr)), Destructor.canvasHeight - barh + bottomy, Destructor.canvasWidth / 2 - 1 - 1 - hr, barh);
		g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
		
		// The colours are green in time mode and yellow otherwise. While gainFlash is nonzero,
		// dark and bright red-orange alternate by its parity.
		g.setColor(Destructor.gainFlash == 0 ? (Destructor.gameMode == 0 ? 0x86FB00 : 0xFFE400) : ((Destructor.gainFlash % 2 == 0) ? 0x9F1200 : 0xFF3E00));
		// The start simplifies to canvasWidth - hr - 2 - tx, so the fill is right-aligned 1 px
		// inside the track and shrinks toward the right. With tx 72 it covers x 146 to 217.
		g.fillRect(Destructor.canvasWidth - 1 - hr - (Destructor.canvasWidth / 2 - 1 - 1 - hr) + (Destructor.canvasWidth / 2 - hr - 1 - 1) - tx - 1, Destructor.canvasHeight - barh + 1 + bottomy, tx, barh - 2);
		g.setColor(Destructor.gainFlash == 0 ? (Destructor.gameMode == 0 ? 0xFFFF23 : 0xF7FF20) : ((Destructor.gainFlash % 2 == 0) ? 0xF61D00 : 0xFF7700));
		g.fillRect(Destructor.canvasWidth - 1 - hr - (Destructor.canvasWidth / 2 - 1 - 1 - hr) + (Destructor.canvasWidth / 2 - hr - 1 - 1) - tx - 1, Destructor.canvasHeight - barh + 1 + ((barh - 2 - (barh - 2) * 50 / 100) / 2) + bottomy, tx, (barh - 2) * 50 / 100);
	}
	
	/**
	 * Shows the current message, if any, in a box three lines tall just above the 18-px bottom
	 * area.
	 */
	public static void drawMessage(Graphics g)
	{
		// A null messageLines means no message, and then nothing is drawn.
		if (Destructor.messageLines != null) 
		{
		    // The box height is three text lines of font height + 2. With a 12-px font the box is
		    // 42 px tall and starts at canvasHeight - 60.
		    Destructor.drawTextBox(g, Destructor.messageLines, Destructor.fonts[2], Destructor.canvasWidth - 5, Destructor.canvasHeight - 18, 40, 0XFFFFFF, 0XFFC000, 0XFF9700, 0XFF7100, 0, 0, Destructor.canvasHeight - 18 - 3 * (Destructor.fonts[2].getHeight() + 2), Destructor.canvasWidth, 3 * (Destructor.fonts[2].getHeight() + 2), true, 1, 1, 1, 1);
		}
	    
	}
	
	/**
	 * Marks a tile on the minimap in the colour of the standing building that covers it.
	 */
	private static void drawMinimapDot(int x,int y) 
	{
		// Buildings already flagged in entry 13 are skipped, as are buildings whose rectangle does
		// not contain (x, y). The first match sets the pixel and returns. When nothing matches, no
		// pixel is drawn and the minimap keeps its previous colour.
		for (int b = 0; b < Destructor.buildings.length / 14; b++) 
        {
            if (Destructor.buildings[(b * 14) + 13] != 0 || Destructor.buildings[(b * 14)] > x || Destructor.buildings[(b * 14) + 1] > y || Destructor.buildings[(b * 14)] + Destructor.buildings[(b * 14) + 2] - 1 < x || Destructor.buildings[(b * 14) + 1] + Destructor.buildings[(b * 14) + 3] - 1 < y) 
            {
                continue;
            }
            
            // Entry 12 equal to 1 paints green and anything else red, the same rule drawMinimap
            // uses.
            if (Destructor.buildings[(b * 14) + 12] == 1) 
            {
                Destructor.minimapGraphics.setColor(0x51EF69);
            }
            else 
            {
                Destructor.minimapGraphics.setColor(0xDD0012);
            }
            
            // The clip is reset because minimapGraphics is shared and may still hold a clip set
            // elsewhere.
            Destructor.minimapGraphics.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
            Destructor.minimapGraphics.fillRect(x,y,1,1);
            return;
        }
	}
	
	/**
	 * Draws textLines centred, one below the other, shifted up by scrollOffset and clipped to a
	 * band from x 8 to canvasWidth - 8 and from top for height pixels. Soft keys 1 and 2 and any
	 * scroll arrows are drawn below.
	 */
	public static final void drawTextList(Graphics g,int mode,int top,int bottomMargin,int height) 
	{
		// Each line takes font height + 2 px. scrollOffset moves the whole list up, so an offset
		// of 28 with a 12-px font starts two lines higher.
		int yway = top - Destructor.scrollOffset;
		boolean upArrow = false, downArrow = false;

		g.setColor(0xFFFFFF);
		g.setClip(8, top, Destructor.canvasWidth - 16, height);

		// The loop walks every line so yway stays correct; only the drawing step is skipped for
		// lines out of range.
		for (int line = 0; line < Destructor.textLines.length; line++) 
		{
	        // A line is drawn if its bottom reaches top and its top lies above canvasHeight +
	        // bottomMargin. The clip trims anything partly outside.
	        if (yway + Destructor.fonts[2].getHeight() >= top && yway < Destructor.canvasHeight + bottomMargin) 
	        {
	            g.drawString(Destructor.textLines[line], Destructor.canvasWidth / 2, yway, Graphics.HCENTER | Graphics.TOP);
	        }
	        
	        yway += Destructor.fonts[2].getHeight() + 2;
	    }
		
		// The up arrow shows while anything has been scrolled away at the top.
		if (Destructor.scrollOffset > 0) upArrow = true;
		// The down arrow shows until the offset reaches textHeight - height. With textHeight 300
		// and height 200 it disappears at an offset of 100.
		if (Destructor.scrollOffset < Destructor.textHeight - height) downArrow = true;
		
		drawSoftKeys(g, upArrow, downArrow, 1, 2, -1, -1);
	}
	
	public static final void drawSoftKeys(Graphics g, boolean upArrow, boolean downArrow, int left, int right, int leftOverride, int rightOverride) 
    {
        // Draws a 16 px bottom bar with a grey line above it. An override of -1 keeps the given
        // left or right value, and a final value of -1 hides that soft key. upArrow and downArrow show the up
        // and down arrows.
        g.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
        g.setColor(0x000000);
        g.fillRect(0,Destructor.canvasHeight - 16,Destructor.canvasWidth,16);
        g.setColor(0x4D4D4D);
        g.fillRect(0,Destructor.canvasHeight - 16 - 1,Destructor.canvasWidth,1);
        
        // An override of -1 keeps the value passed in. A final value of -1 suppresses that key, as
        // the tests below check.
        if (leftOverride != -1) left = leftOverride;
        if (rightOverride != -1) right = rightOverride;

        // The value given is the frame of sprite 1, so each key's label is a frame number.
        if (left != -1) 
        {
            // The left key is drawn 10 px from the left edge and 8 px above the bottom; the right
            // key mirrors it 10 px from the right edge.
            Destructor.spriteParams[16] = 10; Destructor.spriteParams[17] = Destructor.canvasHeight - 8;
            Destructor.spriteParams[18] = 6; Destructor.spriteParams[15] = left;
            Destructor.drawSprite(g, 1, -1, -1, -1, -1);
        }
        
        if (right != -1) 
        {
            Destructor.spriteParams[16] = Destructor.canvasWidth - 10; Destructor.spriteParams[17] = Destructor.canvasHeight - 8;
            Destructor.spriteParams[18] = 10; Destructor.spriteParams[15] = right;
            Destructor.drawSprite(g, 1, -1, -1, -1, -1);
        }
        
        // Sprite 2 frame 0 is the up arrow and frame 1 the down arrow.
        if (upArrow) 
        {
            Destructor.spriteParams[27] = 0; Destructor.spriteParams[30] = 6;
            // The arrows sit 5 px each side of the centre: with canvasWidth 240, up is at x 125
            // and down at x 115.
            Destructor.spriteParams[28] = (Destructor.canvasWidth + 10) / 2; Destructor.spriteParams[29] = Destructor.canvasHeight - 8;
            Destructor.drawSprite(g, 2, -1, -1, -1, -1);
        }
        
        if (downArrow) 
        {
            Destructor.spriteParams[27] = 1; Destructor.spriteParams[30] = 10;
            Destructor.spriteParams[28] = (Destructor.canvasWidth - 10) / 2; Destructor.spriteParams[29] = Destructor.canvasHeight - 8;
            Destructor.drawSprite(g, 2, -1, -1, -1, -1);
        }
    }
	
	/**
	 * Puts (x, y) in the middle of the view, then clamps the camera to the map. A positive map
	 * offset on an axis pins the camera to 0 on that axis.
	 */
	public static final void centerCamera(int x, int y) 
	{
        // With x 50 and canvasWidth 176 this gives -38, which the test below raises to 0.
        Destructor.cameraX = x - Destructor.canvasWidth / 2;
        Destructor.cameraY = y - Destructor.canvasHeight / 2;

        // The lower clamp is tested first, so when the map is narrower than the canvas and
        // mapOffsetX is 0, the upper clamp can still give a negative value.
        if (Destructor.cameraX < 0 || Destructor.mapOffsetX > 0) 
        {
            Destructor.cameraX = 0;
        } 
        else if (Destructor.cameraX > Destructor.mapWidth - Destructor.canvasWidth) 
        {
            // This keeps the right edge of the view on the map edge. With mapWidth 512 and
            // canvasWidth 176 the camera stops at 336.
            Destructor.cameraX = Destructor.mapWidth - Destructor.canvasWidth;
        }

        // The vertical axis uses the same rules with mapOffsetY, canvasHeight and mapHeight.
        if (Destructor.cameraY < 0 || Destructor.mapOffsetY > 0) 
        {
            Destructor.cameraY = 0;
        } 
        else if (Destructor.cameraY > Destructor.mapHeight - Destructor.canvasHeight) 
        {
            Destructor.cameraY = Destructor.mapHeight - Destructor.canvasHeight;
        }
    }
	
    /**
     * Turns the vehicle's pixel box into an inclusive range of tile columns and rows. Collision,
     * pickups, blasts and drawing all use these four values, so they must be refreshed after any
     * change to playerX or playerY.
     */
    public static final void updateViewBounds() 
    {
        // Java integer division rounds toward zero, so an edge up to 15 px to the left of 0 still
        // maps to column 0.
        Destructor.playerLeftCol = (Destructor.playerX - Destructor.playerHalfWidth) / 16;
        Destructor.playerTopRow = (Destructor.playerY - Destructor.playerHalfHeight) / 16;
        // The - 1 keeps an edge lying exactly on a tile border out of the next tile. With playerX
        // 40 and playerHalfWidth 8, both left and right column are 2; with playerX 41 the right
        // column becomes 3.
        Destructor.playerRightCol = (Destructor.playerX + Destructor.playerHalfWidth - 1) / 16;
        Destructor.playerBottomRow = (Destructor.playerY + Destructor.playerHalfHeight - 1) / 16;
    }
	
    /**
     * Pushes the vehicle out of the map edges and solid tiles along one axis (0 horizontal).
     * Returns false when it is squeezed from both sides.
     */
    public static final boolean scrollView(int axis) 
    {
        // fits turns false only when the vehicle was pushed from both sides on the same axis.
        boolean fits = true, blockedLeft = false, blockedTop = false, blockedRight = false, blockedBottom = false;

        // The first pass gives current tile bounds. They are recomputed after the map-edge clamp,
        // so the tile tests use the clamped position.
        updateViewBounds();

        // Only one axis is corrected per call, so a movement step needs the call for its own axis.
        if (axis == 0) 
        {
            // An edge past the map is pulled back so the box touches the border, and it counts as
            // a block on that side.
            if (Destructor.playerX - Destructor.playerHalfWidth < 0) 
            {
                Destructor.playerX = Destructor.playerHalfWidth;
                blockedLeft = true;
            }
            if (Destructor.playerX + Destructor.playerHalfWidth > Destructor.mapWidth) 
            {
                Destructor.playerX = Destructor.mapWidth - Destructor.playerHalfWidth;
                blockedRight = true;
            }
        } 
        else 
        {
            if (Destructor.playerY - Destructor.playerHalfHeight < 0) 
            {
                Destructor.playerY = Destructor.playerHalfHeight;
                blockedTop = true;
            }
            
            if (Destructor.playerY + Destructor.playerHalfHeight > Destructor.mapHeight) 
            {
                Destructor.playerY = Destructor.mapHeight - Destructor.playerHalfHeight;
                blockedBottom = true;
            }
        }

        // The tile tests below read the bounds from this call only. Pushing out of a left tile
        // does not update them before the right-side test.
        updateViewBounds();

        // Only layer-1 kinds 1 and 3 block. Kinds 0 and 2 can be driven over here.
        if (axis == 0)
        {
            for (int k = Destructor.playerTopRow; k <= Destructor.playerBottomRow; k++) 
            {
                // A solid tile in the leftmost occupied column moves the vehicle right until its
                // left edge meets that tile's right edge. With column 4 solid and playerHalfWidth
                // 8, playerX becomes 80 + 8 = 88.
                if ((Destructor.tiles[1][k][Destructor.playerLeftCol] & 0x3) != 0 && (Destructor.tiles[1][k][Destructor.playerLeftCol] & 0x3) != 2) 
                {
                    Destructor.playerX = (Destructor.playerLeftCol + 1) << 4;
                    Destructor.playerX += Destructor.playerHalfWidth;
                    blockedLeft = true;
                }
            }
            
            // A solid tile in the rightmost column moves the left edge of the box back to that
            // column's left border. If the box spans a single solid column, both loops fire, this
            // one sets the final position, and the method returns false.
            for (int k = Destructor.playerTopRow; k <= Destructor.playerBottomRow; k++) 
            {
                if ((Destructor.tiles[1][k][Destructor.playerRightCol] & 0x3) != 0 && (Destructor.tiles[1][k][Destructor.playerRightCol] & 0x3) != 2) 
                {
                    Destructor.playerX = Destructor.playerRightCol << 4;
                    Destructor.playerX -= Destructor.playerHalfWidth;
                    blockedRight = true;
                }
            }
        } 
        else 
        {
            // The vertical case repeats the same tests along the top and bottom rows over the
            // occupied columns.
            for (int k = Destructor.playerLeftCol; k <= Destructor.playerRightCol; k++) 
            {
                if ((Destructor.tiles[1][Destructor.playerTopRow][k] & 0x3) != 0 && (Destructor.tiles[1][Destructor.playerTopRow][k] & 0x3) != 2) 
                {
                    Destructor.playerY = (Destructor.playerTopRow + 1) << 4;
                    Destructor.playerY += Destructor.playerHalfHeight;
                    blockedTop = true;
                }
            }
            for (int k = Destructor.playerLeftCol; k <= Destructor.playerRightCol; k++) 
            {
                if ((Destructor.tiles[1][Destructor.playerBottomRow][k] & 0x3) != 0 && (Destructor.tiles[1][Destructor.playerBottomRow][k] & 0x3) != 2) 
                {
                    Destructor.playerY = Destructor.playerBottomRow << 4;
                    Destructor.playerY -= Destructor.playerHalfHeight;
                    blockedBottom = true;
                }
            }
        }

        // A push from both sides on either axis means there is no free place along that axis.
        if ((blockedTop && blockedBottom) || (blockedLeft && blockedRight)) 
        {
        	fits = false;
        }
        
        return fits;
    }
    
    /**
     * Changes speed for one step, then moves the vehicle that many pixels in its direction without
     * any collision test. scrollView and updateUnits handle collisions.
     */
    public static final void updateUnitMovement() 
    {
        // accelerating is cleared as soon as it is used, so speed keeps rising only while it is
        // set again before every step.
        if (Destructor.accelerating) 
        {
            // The cap is vehicle entry 0, plus 4 while turbo runs. The test is made before adding
            // entry 1, so the last step can pass the cap by up to one step.
            if (Destructor.speed < Destructor.vehicleData[Destructor.vehicle * 44] + ((Destructor.turboTimer > 0) ? 4 : 0)) 
            	Destructor.speed += Destructor.vehicleData[Destructor.vehicle * 44 + 1];
            // Clearing the flag here is what makes the vehicle coast and slow down when input
            // stops.
            Destructor.accelerating = false;
        } 
        else if (Destructor.speed > 0) 
            Destructor.speed -= Destructor.vehicleData[Destructor.vehicle * 44 + 1];

        // Direction 0 moves up, 1 right, 2 down and 3 left, matching the offsets in drawUnit.
        switch (Destructor.direction) 
        {
            case 0:
                Destructor.playerY -= 1 * Destructor.speed;
                break;
            
            case 1:
                Destructor.playerX += 1 * Destructor.speed;
                break;
            
            case 2:
                Destructor.playerY += 1 * Destructor.speed;
                break;
            
            case 3:
                Destructor.playerX -= 1 * Destructor.speed;
                break;
        }
    }    
	
	/**
	 * Handles what the vehicle runs into in its driving direction: damages tiles, pushes
	 * movable blocks and collects items.
	 */
	public static final void updateUnits()
	{
		// start and end give the range of tiles along the leading edge. fixedCol or fixedRow fixes
		// that edge, with -1 meaning unused. newX or newY is the position that puts the vehicle
		// flush against the leading tile. With end -1 the tile loop does nothing.
		int start = 0, end = -1, fixedCol = -1, fixedRow = -1, speedLoss = 0, newX = -1, newY = -1;
        // blocked marks a stop against a tile; only then is the flush position applied.
        boolean blocked = false;

        // Only the leading edge in the driving direction is checked, using the bounds from the
        // last updateViewBounds call.
        switch (Destructor.direction) 
        {
            case 0:
                // Past the map edge the vehicle loses all its speed, is placed on the border, and
                // no tiles or items are checked in this call.
                if (Destructor.playerY - Destructor.playerHalfHeight < 0) 
                {
                    // speedLoss equal to the whole speed brings speed to 0 at the end of the
                    // method.
                    speedLoss = Destructor.speed;
                    Destructor.playerY = Destructor.playerHalfHeight;
                }
                else 
                {
                    start = Destructor.playerLeftCol;
                    end = Destructor.playerRightCol;
                    fixedRow = Destructor.playerTopRow;
                    // Driving up, the vehicle would sit just below the top row. With playerTopRow
                    // 5 and playerHalfHeight 10, newY is 96 + 10 = 106.
                    newY = (Destructor.playerTopRow + 1) << 4;
                    newY += Destructor.playerHalfHeight;
                }
                break;
            
            case 1:
                if (Destructor.playerX + Destructor.playerHalfWidth > Destructor.mapWidth) 
                {
                    speedLoss = Destructor.speed;
                    Destructor.playerX = Destructor.mapWidth - Destructor.playerHalfWidth;
                } 
                else 
                {
                	start = Destructor.playerTopRow;
                	end = Destructor.playerBottomRow;
                	fixedCol = Destructor.playerRightCol;
                	newX = Destructor.playerRightCol << 4;
                	newX -= Destructor.playerHalfWidth;
                }
                break;
            
            case 2:
                if (Destructor.playerY + Destructor.playerHalfHeight > Destructor.mapHeight) 
                {
                    speedLoss = Destructor.speed;
                    Destructor.playerY = Destructor.mapHeight - Destructor.playerHalfHeight;
                } 
                else 
                {
                	start = Destructor.playerLeftCol;
                	end = Destructor.playerRightCol;
                	fixedRow = Destructor.playerBottomRow;
                    newY = Destructor.playerBottomRow << 4;
                    newY -= Destructor.playerHalfHeight;
                }
                break;
            
            case 3:
                if (Destructor.playerX - Destructor.playerHalfWidth < 0) 
                {
                	speedLoss = Destructor.speed;
                	Destructor.playerX = Destructor.playerHalfWidth;
                } 
                else 
                {
                	start = Destructor.playerTopRow;
                	end = Destructor.playerBottomRow;
                	fixedCol = Destructor.playerLeftCol;
                    newX = (Destructor.playerLeftCol + 1) << 4;
                    newX += Destructor.playerHalfWidth;
                }
                break;
        }

        // k walks columns when the edge is a row (fixedRow set) and rows when it is a column
        // (fixedCol set).
        for (int k = start; k <= end; k++) 
        {
        	// The -1 markers choose which index follows k.
        	int tx = fixedCol == -1 ? k : fixedCol;
        	int ty = fixedRow == -1 ? k : fixedRow;

            // The behaviour depends on the layer-1 kind of each leading tile.
            switch ((Destructor.tiles[1][ty][tx] & 0x3)) 
            {
                // An empty cell whose ground graphic is 117 or more and whose layer 2 is empty is
                // handed to resetTile.
                case 0:
                    if ((Destructor.tiles[2][ty][tx] & 0x3) == 0 && ((Destructor.tiles[0][ty][tx] >>> 12 & 0x7F) >= 117)) resetTile(tx,ty);
                    break;
                
                case 1:
                case 2:
                    // A kind-2 tile whose layer-2 counter is already running is passed without any
                    // effect.
                    if ((Destructor.tiles[1][ty][tx] & 0x3) == 2 && (Destructor.tiles[2][ty][tx] >>> 20 & 0xF) > 0) break;
                    // A slow vehicle (speed below 7 without turbo), or any nonzero powerTimer,
                    // stops at the tile. Kinds 1 and 2 both take this path.
                    if ((Destructor.speed < 7 && Destructor.turboTimer <= 0) || Destructor.powerTimer != 0) 
                    {
                    	// The tile takes damage unless it is already collapsing. With power it
                    	// takes damage equal to its full hit points, which reaches the destroying
                    	// branch of updateTile. Otherwise damage is speed * 7 * entry 4 / 100, so
                    	// speed 5 with entry 4 at 40 gives 14.
                    	speedLoss = Destructor.speed; blocked = true; if ((Destructor.tiles[1][ty][tx] >>> 19 & 1) == 0) 
                    	updateTile(tx,ty,Destructor.powerTimer > 0 ? Destructor.tiles[1][ty][tx] >>> 2 & 0x7F : ((Destructor.speed * 7) * Destructor.vehicleData[Destructor.vehicle * 44 + 4]) / 100,1);
        				// A bump starts only when no bump is running, so holding against a wall
        				// does not restart it each step.
        				if (Destructor.bumpTimer == 0) 
        				{
                            Destructor.bumpTimer = 3;
                            // Sounds are limited to one per 250 ms through lastSoundTime, which
                            // applyDamage and updateTiles share, so a recent sound of theirs also
                            // mutes this one.
                            if (Destructor.state == 105 && Destructor.settings[2] == 1 && Destructor.lastSoundTime < (System.currentTimeMillis() - (250))) 
                            {
        						SoundManager.play(12); Destructor.lastSoundTime = System.currentTimeMillis();
        					}
        				}
                    }
                    else 
                    {
                        // fast enough to smash straight through
                        if (Destructor.turboTimer == 0) 
                    		speedLoss += Destructor.vehicleData[Destructor.vehicle * 44 + 3];
                        // Damage 0 with partial 0 reaches the destroying branch of updateTile at
                        // once. Each smashed tile adds entry 3 to speedLoss unless turbo runs, so
                        // smashing several tiles in one step slows the vehicle more.
                        updateTile(tx,ty,0, 0);
                        if (Destructor.state == 105 && Destructor.settings[2] == 1 && Destructor.lastSoundTime < (System.currentTimeMillis() - (250))) 
                        {
                            SoundManager.play(13); Destructor.lastSoundTime = System.currentTimeMillis();
                        }
                    }
                    break;
                
                // A kind-3 tile is pushed one cell in the driving direction, and its layer-2
                // counter is started so updateTiles begins counting down its hit points.
                case 3:
                {
                	// movable block: set it burning and push it one tile on if the way is free
                	if ((Destructor.tiles[2][ty][tx] >>> 20 & 0xF) == 0) Destructor.tiles[2][ty][tx] = (Destructor.tiles[2][ty][tx] & 0xFF0FFFFF) | (1 << 20);
                	boolean canMove = false;
                	
                    switch (Destructor.direction) 
                    {
                        // Each direction tests the next cell: it must be inside the map, have an
                        // empty layer 1, and hold no present item. Cases 1 to 3 repeat case 0 with
                        // the target to the right, below or to the left.
                        case 0:
                            if (ty > 0 && ((Destructor.tiles[1][ty - 1][tx] & 0x3) == 0)) 
                            {
                            	canMove = true;
                                // Any present item in the target cell blocks the push, even though
                                // the cell itself is empty.
                                for (int item = 0; item < Destructor.items.length / 4; item++) 
                                {
                                    if (Destructor.items[item << 2] == 0 && Destructor.items[(item << 2) + 1] == tx && Destructor.items[(item << 2) + 2] == ty - 1) 
                                    {
                                        canMove = false;
                                        break;
                                    }
                                }
                            }
                                
                            // When the push fails, the vehicle stops as if it had hit a wall.
                            if (canMove) 
                            {
                            	// The target gets graphic 105 and kind 3. The source loses its
                            	// kind and its counter, while the target's counter is set to 1.
                            	Destructor.tiles[1][ty - 1][tx] = (Destructor.tiles[1][ty - 1][tx] & 0xFFF80FFF) | (105 << 12);
				                Destructor.tiles[1][ty - 1][tx] = (Destructor.tiles[1][ty - 1][tx] & 0xFFFFFFFC) | 0x3;
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFFFC;
				                Destructor.tiles[2][ty - 1][tx] = (Destructor.tiles[2][ty - 1][tx] & 0xFF0FFFFF) | (1 << 20);
				                Destructor.tiles[2][ty][tx] = Destructor.tiles[2][ty][tx] & 0xFF0FFFFF;
				                // The hit points are copied before the source's are cleared on the
				                // next line. Swapping these two lines would move 0 instead of the
				                // remaining value.
				                Destructor.tiles[1][ty - 1][tx] = (Destructor.tiles[1][ty - 1][tx] & 0xFFFFFE03) | ((Destructor.tiles[1][ty][tx] >>> 2 & 0x7f) << 2);
				                // The source keeps its graphic and building id; with kind 0 it no
				                // longer blocks.
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFE03;
                            } 
                            else 
                            { 
                            	// A blocked push costs the whole speed and snaps the vehicle flush
                            	// with the block.
                            	speedLoss = Destructor.speed; blocked = true; 
                            }
                            break;
                        
                        // Pushing right is allowed only while the target column is inside the map
                        // (below mapCols - 1).
                        case 1:
                            if (tx < Destructor.mapCols - 1 && ((Destructor.tiles[1][ty][tx + 1] & 0x3) == 0)) 
                            {
                            	canMove = true;
                                for (int item = 0; item < Destructor.items.length / 4; item++) 
                                {
                                    if (Destructor.items[item << 2] == 0 && Destructor.items[(item << 2) + 1] == tx + 1 && Destructor.items[(item << 2) + 2] == ty) 
                                    {
                                        canMove = false;
                                        break;
                                    }
                                }
                            }
                                
                            if (canMove) 
                            {
                            	Destructor.tiles[1][ty][tx + 1] = (Destructor.tiles[1][ty][tx + 1] & 0xFFF80FFF) | (105 << 12);
				                Destructor.tiles[1][ty][tx + 1] = (Destructor.tiles[1][ty][tx + 1] & 0xFFFFFFFC) | 0x3;
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFFFC;
				                Destructor.tiles[2][ty][tx + 1] = (Destructor.tiles[2][ty][tx + 1] & 0xFF0FFFFF) | (1 << 20);
				                Destructor.tiles[2][ty][tx] = Destructor.tiles[2][ty][tx] & 0xFF0FFFFF;
				                Destructor.tiles[1][ty][tx + 1] = (Destructor.tiles[1][ty][tx + 1] & 0xFFFFFE03) | ((Destructor.tiles[1][ty][tx] >>> 2 & 0x7f) << 2);
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFE03;
                            } 
                            else 
                            { 
                            	speedLoss = Destructor.speed; blocked = true; 
                            }
                            break;
                        
                        // Pushing down is allowed only while the target row is below mapRows - 1.
                        case 2:
                            if (ty < Destructor.mapRows - 1 && ((Destructor.tiles[1][ty + 1][tx] & 0x3) == 0)) 
                            {
                            	canMove = true;
                                for (int item = 0; item < Destructor.items.length / 4; item++) 
                                {
                                    if (Destructor.items[item << 2] == 0 && Destructor.items[(item << 2) + 1] == tx && Destructor.items[(item << 2) + 2] == ty + 1) 
                                    {
                                        canMove = false;
                                        break;
                                    }
                                }
                            }
                                
                            if (canMove) 
                            {
                            	Destructor.tiles[1][ty + 1][tx] = (Destructor.tiles[1][ty + 1][tx] & 0xFFF80FFF) | (105 << 12);
				                Destructor.tiles[1][ty + 1][tx] = (Destructor.tiles[1][ty + 1][tx] & 0xFFFFFFFC) | 0x3;
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFFFC;
				                Destructor.tiles[2][ty + 1][tx] = (Destructor.tiles[2][ty + 1][tx] & 0xFF0FFFFF) | (1 << 20);
				                Destructor.tiles[2][ty][tx] = Destructor.tiles[2][ty][tx] & 0xFF0FFFFF;
				                Destructor.tiles[1][ty + 1][tx] = (Destructor.tiles[1][ty + 1][tx] & 0xFFFFFE03) | ((Destructor.tiles[1][ty][tx] >>> 2 & 0x7f) << 2);
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFE03;
                            } 
                            else 
                            { 
                            	speedLoss = Destructor.speed; blocked = true; 
                            }
                            break;
                        
                        // Pushing left is allowed only while the target column is above 0.
                        case 3:
                            if (tx > 0 && ((Destructor.tiles[1][ty][tx - 1] & 0x3) == 0)) 
                            {
                            	canMove = true;
                                for (int item = 0; item < Destructor.items.length / 4; item++) 
                                {
                                    if (Destructor.items[item << 2] == 0 && Destructor.items[(item << 2) + 1] == tx - 1 && Destructor.items[(item << 2) + 2] == ty) 
                                    {
                                        canMove = false;
                                        break;
                                    }
                                }
                            }
                                
                            if (canMove) 
                            {
                            	Destructor.tiles[1][ty][tx - 1] = (Destructor.tiles[1][ty][tx - 1] & 0xFFF80FFF) | (105 << 12);
				                Destructor.tiles[1][ty][tx - 1] = (Destructor.tiles[1][ty][tx - 1] & 0xFFFFFFFC) | 0x3;
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFFFC;
				                Destructor.tiles[2][ty][tx - 1] = (Destructor.tiles[2][ty][tx - 1] & 0xFF0FFFFF) | (1 << 20);
				                Destructor.tiles[2][ty][tx] = Destructor.tiles[2][ty][tx] & 0xFF0FFFFF;
				                Destructor.tiles[1][ty][tx - 1] = (Destructor.tiles[1][ty][tx - 1] & 0xFFFFFE03) | ((Destructor.tiles[1][ty][tx] >>> 2 & 0x7f) << 2);
				                Destructor.tiles[1][ty][tx] = Destructor.tiles[1][ty][tx] & 0xFFFFFE03;
                            } 
                            else 
                            { 
                            	speedLoss = Destructor.speed; blocked = true; 
                            }
                            break;
                    }
                    break;
                }
            }

            // The pickup scan sits inside the tile loop, so it runs once for every leading tile.
            // It does not depend on k, and each item is taken at most once because it is marked at
            // once. It does not run at all when the map edge empties the tile loop.
            for (int item = 0; item < Destructor.items.length / 4; item++) 
            {
                // An item is taken when its cell lies inside the vehicle's tile box, it is
                // present, its cell has no kind-1 tile and no running layer-2 counter, and the
                // state is 105. Types 12, 13 and 15 are refused while any of the three timers
                // runs, and type 11 while health is full.
                if (Destructor.playerLeftCol <= Destructor.items[(item << 2) + 1] && Destructor.playerTopRow <= Destructor.items[(item << 2) + 2] && Destructor.playerRightCol >= Destructor.items[(item << 2) + 1] && Destructor.playerBottomRow >= Destructor.items[(item << 2) + 2] && Destructor.items[(item << 2)] == ((byte) 0) && ((Destructor.tiles[1][Destructor.items[(item << 2) + 2]][Destructor.items[(item << 2) + 1]] & 0x3) != 1) && (Destructor.tiles[2][Destructor.items[(item << 2) + 2]][Destructor.items[(item << 2) + 1]] >>> 20 & 0xF) == 0 && (Destructor.items[(item << 2) + 3] != 12 && Destructor.items[(item << 2) + 3] != 13 && Destructor.items[(item << 2) + 3] != 15 || Destructor.turboTimer + Destructor.powerTimer + Destructor.shieldTimer <= 0) && (Destructor.items[(item << 2) + 3] != 11 || Destructor.health != Destructor.vehicleData[Destructor.vehicle * 44 + 2]) && Destructor.state == 105) 
                {
                    // Marking the item as 1 hides it in drawMap and blocks a second pickup.
                    Destructor.items[item << 2] = ((byte) 1); 
                    if (Destructor.settings[2] == 1) SoundManager.play(10);
                    // Starts the floating-icon display in drawMap, which shows the icon of
                    // pickupType.
                    Destructor.pickupTimer = 9;
                    Destructor.pickupType = Destructor.items[(item << 2) + 3];
                    String string = null;
                    
                    switch (Destructor.pickupType) 
                    {
                        // Type 11 restores health to the vehicle's maximum in entry 2.
                        case 11:
                            Destructor.health = Destructor.vehicleData[Destructor.vehicle * 44 + 2];
                            string = Destructor.getText(124);
                            break;
                        
                        case 12:
                            // 200 is the turbo start value that drawHud divides by for the gauge.
                            Destructor.turboTimer = 200;
                            string = Destructor.getText(123);
                            break;
                        
                        case 13:
                            // Power and shield both start at 400, the value drawHud divides by for
                            // them.
                            Destructor.powerTimer = 400;
                            string = Destructor.getText(122);
                            break;
                        
                        case 14:
                            // In gameMode 0, checkLevelState ends the level when timer reaches the
                            // limit, so taking 500 off timer (not below 0) gives more time.
                            if (Destructor.gameMode == 0) 
                            {
                                // timer 300 becomes 0, and timer 800 becomes 300.
                                Destructor.timer = (Destructor.timer - 500) > 0 ? Destructor.timer - 500 : 0;
                            } 
                            else 
                            {
                            	// In other modes, whatever part of 500 the timer cannot cover is
                            	// taken from timeBank. With timer 300, timeBank loses 200 and
                            	// timer becomes 0.
                            	if (Destructor.timer < 500) 
                            	{
                                    // timeBank is clamped to 0 on the next lines, so it never
                                    // stays negative.
                                    Destructor.timeBank -= 500 - Destructor.timer;
                                    Destructor.timer = 0;
                                    Destructor.timeBank = Destructor.timeBank > 0 ? Destructor.timeBank : 0;
                                } 
                            	else 
                    			{
                                    Destructor.timer -= 500;
                                }
                            }
                            string = Destructor.getText(125);
                            break;
                        
                        case 15:
                            // Any power-up type not listed in the switch changes no state and
                            // leaves string null, so no message appears.
                            Destructor.shieldTimer = 400;
                            string = Destructor.getText(126);
                            break;
                        
                        case 16:
                            // Type 16 adds 2000 points, and shows text 121 only on levels whose
                            // entry 40 is 0.
                            if (Destructor.state == 105) Destructor.score += 2000;
                            if (Destructor.levelData[Destructor.level * 41 + 40] == 0) string = Destructor.getText(121); 
                            break;
                    }

                    // Messages appear only when settings[3] is 1. A later pickup in the same step
                    // replaces the earlier text.
                    if (Destructor.settings[3] == 1 && string != null) 
                    {
                    	Destructor.messageTimer = 17;
                        // Text is wrapped to 70% of the width minus 5 px: 240 - 72 - 5 = 163 px on
                        // a 240-px canvas.
                        Destructor.messageLines = Destructor.wrapText(string, Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
                    	Destructor.messageChanged = 1;
                    }
                }
            }
        }

        // The flush position is applied only after a stop. Each direction sets just one of newX
        // and newY, so only one of these branches can apply.
        if (blocked && newX != -1) 
        {
        	Destructor.playerX = newX;
        } 
        else if (blocked && newY != -1) 
        {
        	Destructor.playerY = newY;
        }

        // Speed drops by speedLoss but not below 0. Speed 9 with two smashes of 5 loses 10, which
        // is capped to 9.
        Destructor.speed -= speedLoss >= Destructor.speed ? Destructor.speed : speedLoss;
    }

	/**
	 * Damages the tile at x, y; with partial set only its hit points drop while they last.
	 */
	private static final void updateTile(int x,int y,int damage,int partial) 
	{
		// kind is read once before any change, so the switch below acts on the tile as it was on
		// entry.
		int kind = Destructor.tiles[1][y][x] & 0x3;
		// Building id 63 means the tile belongs to no building.
		int eid = (Destructor.tiles[1][y][x] >>> 24 & 0x3F);
		
		// The first hit on a kind-1 building tile alarms its building (entry 8 set to 1). Its
		// release delay in entry 7 is drawn from the level's entries 20 and 21, and updateEntities
		// counts it down.
		if (kind == 1 && eid != 63 && Destructor.buildings[eid * 14 + 8] == 0) 
        {
        	Destructor.buildings[eid * 14 + 8] = 1;
        	// The delay is entry 20 minus random(0, entry 21); with 30 and 10 it lies between 20
        	// and 30.
        	Destructor.buildings[eid * 14 + 7] = Destructor.levelData[(Destructor.level * 41) + 20] - (Destructor.random(0,Destructor.levelData[(Destructor.level * 41) + 21]));
        }
		
        // With partial set and damage below the current hit points, only the hit points fall. With
        // hit points 30 and damage 14, 16 remain. Damage equal to or above the hit points, or
        // partial 0, destroys the tile.
        if (partial != 0 && damage < (Destructor.tiles[1][y][x] >>> 2 & 0x7F)) 
        {
            // The new value fits bits 2-8 because it is smaller than the old one and not below 1.
            Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFFFFE03) | (((Destructor.tiles[1][y][x] >>> 2 & 0x7F) - damage) << 2);
        }
        else 
        {
        	switch (kind) 
            {
                // A kind-2 tile stays kind 2. Graphics 15 to 18 switch to 59 to 62, and its
                // layer-2 counter starts, which updateTiles turns into an explosion.
                case 2:
                    // Any other graphic keeps its index.
                    switch (Destructor.tiles[1][y][x] >>> 12 & 0x7F) 
                    {
                        case 15:
                        	Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFF80FFF) | (59 << 12);
                        break;
                        
                        case 16:
                            Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFF80FFF) | (60 << 12);
                        break;
                        
                        case 17:
                            Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFF80FFF) | (61 << 12);
                        break;
                        
                        case 18:
                            Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFF80FFF) | (62 << 12);
                        break;
                    }
                    
                    // The counter value 1 only marks the tile as active; the length of the delay
                    // is stored in bits 2-8 of layer 2.
                    Destructor.tiles[2][y][x] = (Destructor.tiles[2][y][x] & 0xFF0FFFFF) | (1 << 20);
                    // Level entry 30 is the number of updateTiles calls before the blast and must
                    // fit in seven bits (0 to 127).
                    Destructor.tiles[2][y][x] = (Destructor.tiles[2][y][x] & 0xFFFFFE03) | (Destructor.levelData[(Destructor.level * 41) + 30] << 2);
                break;
                
                // Kind 3 is never destroyed here; it only loses hit points through the partial
                // path.
                case 3:
                break;
                
                default:
                	// Kinds 0 and 1 score in gameMode 0, even when the tile was already
                	// collapsing.
                	if (Destructor.gameMode == 0) updateScore(x,y);

                	// A tile that was already collapsing is cleared at once. If it lies under the
                	// vehicle, it also hurts the vehicle by level entry 35 and sets off a blast of
                	// radius 2.
                	if ((Destructor.tiles[1][y][x] >>> 19 & 0x1) == 1)
                	{
                		// The ground gets a random graphic from 117 to 127. Other methods treat a
                		// ground graphic of 117 or more as a special state, such as resetTile in
                		// updateUnits and spreadBlast and the building test in checkLevelState.
                		Destructor.tiles[0][y][x] = (Destructor.tiles[0][y][x] & 0xFFF80FFF) | (Destructor.random(117,127) << 12);
                    	Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFFFFFFC);
                    	// The vehicle's tile box is used, so any overlap with the cell counts.
                    	if (x >= Destructor.playerLeftCol && x <= Destructor.playerRightCol && y >= Destructor.playerTopRow && y <= Destructor.playerBottomRow) 
                    	{
    		            	applyDamage(Destructor.levelData[(Destructor.level * 41) + 35]);
    		            	spreadBlast(x,y,2,0);
                    	}
                    	// Creatures standing in this cell are handed to updateUnitAt.
                    	refreshUnitsAt(x,y);
                    	break;
                	}
                	
            		// Only building tiles start to collapse; a tile with id 63 is just cleared.
            		if ((Destructor.tiles[1][y][x] >>> 24 & 0x3F) != 63) 
                    {
            			Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFF7FFFF) | (1 << 19);
                    }
            		
                	// The minimap pixel is repainted with the building colour while the building
                	// is not yet cleared, through drawMinimapDot.
                	Destructor.tiles[0][y][x] = (Destructor.tiles[0][y][x] & 0xFFF80FFF) | (Destructor.random(117,127) << 12);
                	drawMinimapDot(x,y);
                	Destructor.tiles[1][y][x] = (Destructor.tiles[1][y][x] & 0xFFFFFFFC);
                	
            		// A full destroy of a cell with a kind-1 layer-2 tile starts that layer's
            		// counter. updateTiles counts the counter down and starts the collapse when it
            		// reaches 0.
            		if (partial == 0 && (Destructor.tiles[2][y][x] & 0x3) == 1) 
                    {
	                	// The counter is entry 11 minus random(0, entry 12). The field holds four
	                	// bits, so the result has to stay between 0 and 15 to leave the building
	                	// id in bits 24-29 intact.
	                	Destructor.tiles[2][y][x] = (Destructor.tiles[2][y][x] & 0xFF0FFFFF) | (Destructor.levelData[(Destructor.level * 41) + 11] - (Destructor.random(0,Destructor.levelData[(Destructor.level * 41) + 12]))) << 20;
	                	// Bit 30 on layer 2 later rules out the chance that the tile survives at
	                	// the end of the collapse countdown in updateTiles.
	                	Destructor.tiles[2][y][x] = (Destructor.tiles[2][y][x] & 0xBFFFFFFF) | (1) << 30;
                    }
                break;
            }
            
            // A cell left with nothing on layer 2 and an ordinary ground graphic shows black on
            // the minimap.
            if ((Destructor.tiles[2][y][x] & 0x3) == 0 && (Destructor.tiles[0][y][x] >>> 12 & 0x7F) < 117) 
            {
    	        Destructor.minimapGraphics.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
    	        Destructor.minimapGraphics.setColor(0x000000);
    	        Destructor.minimapGraphics.fillRect(x,y,1,1);
            }
        }
	}
	
	/**
	 * Advances fires, burning blocks and collapsing buildings on the whole map.
	 */
	public static final void updateTiles()
	{
		// Scans every cell once, in row order, so changes to cells further right or lower are seen
		// in the same pass.
		int tx,ty;
		
		for (ty = 0; ty < Destructor.mapRows; ty++) 
		{
            for (tx = 0; tx < Destructor.mapCols; tx++) 
            {
            	// Cells with no building id are skipped entirely, so they never burn down or
            	// collapse here.
            	if ((Destructor.tiles[1][ty][tx] >>> 24 & 0x3F) == 63) continue;

            	// st is the layer-2 counter. Its meaning depends on the layer-1 kind below.
            	int st = Destructor.tiles[2][ty][tx] >>> 20 & 0xF;
                if (st > 0) 
                {
                	switch (Destructor.tiles[1][ty][tx] & 0x3) 
                    {
                        // For kind 2 the counter only marks the tile as active. The real countdown
                        // is in bits 2-8 of layer 2: entry 30 of 20 means 20 calls of counting
                        // down, then a blast on the 21st.
                        case 2:
	                        // Counting down by one each call; the blast starts when the value is
	                        // 0.
	                        if ((Destructor.tiles[2][ty][tx] >>> 2 & 0x7F) > 0) 
	                        {
	                            Destructor.tiles[2][ty][tx] = (Destructor.tiles[2][ty][tx] & 0xFFFFFE03) | (((Destructor.tiles[2][ty][tx] >>> 2 & 0x7F) - 1) << 2);
	                        } 
	                        else 
	                        {
	                        	// Radius 3 of type 1, then the cell is emptied: ground graphic 0
	                        	// to 3, and no kind on layers 1 and 2.
	                        	spreadBlast(tx,ty,3,1);
	                            // Ground graphics 0 to 3 are below 117, so this cell no longer
	                            // counts as standing in checkLevelState.
	                            Destructor.tiles[0][ty][tx] = (Destructor.tiles[0][ty][tx] & 0xFFF80FFF) | (Destructor.random(0,3) << 12);
	                        	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFFFFC);
	                            Destructor.tiles[2][ty][tx] = (Destructor.tiles[2][ty][tx] & 0xFFFFFFFC);
	                            refreshUnitsAt(tx,ty);
	                            Destructor.minimapGraphics.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
	                            Destructor.minimapGraphics.setColor(0x000000);
	                            Destructor.minimapGraphics.fillRect(tx,ty,1,1);
	                            if (Destructor.state == 105 && Destructor.settings[2] == 1) SoundManager.play(11);
	                        }
                        break;
                        
	                    // For kind 3 the countdown is the tile's own hit points on layer 1, the
	                    // same field that a push moves to the next cell.
	                    case 3:
	                        // A block that has been pushed keeps counting from the value moved
	                        // with it.
	                        if ((Destructor.tiles[1][ty][tx] >>> 2 & 0x7F) > 0) 
	                        {
	                           Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFFE03) | (((Destructor.tiles[1][ty][tx] >>> 2 & 0x7F) - 1) << 2);
	                        }
	                        else
	                        {
	                        	// A kind-3 blast uses type 2, which hurts the vehicle by level
	                        	// entry 37 instead of 36.
	                        	spreadBlast(tx,ty,3,2);
	                            Destructor.tiles[0][ty][tx] = (Destructor.tiles[0][ty][tx] & 0xFFF80FFF) | (Destructor.random(0,3) << 12);
	                    	    Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFFFFC);
	                    	    Destructor.tiles[2][ty][tx] = (Destructor.tiles[2][ty][tx] & 0xFFFFFFFC);
	                    	    
	                            refreshUnitsAt(tx,ty);
	                            Destructor.minimapGraphics.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
	                            Destructor.minimapGraphics.setColor(0x000000);
	                            Destructor.minimapGraphics.fillRect(tx,ty,1,1);
	                            if (Destructor.state == 105 && Destructor.settings[2] == 1) SoundManager.play(11);
	                        }
                        break; 
                        
	                    // For kinds 0 and 1 the counter itself counts down, one per call. From 5,
	                    // the collapse flag is set 5 calls later.
	                    default:
	                        st--;
	                        Destructor.tiles[2][ty][tx] = (Destructor.tiles[2][ty][tx] & 0xFF0FFFFF) | (st << 20);
	
	                        // Reaching 0 sets bit 19, and the collapse branch below starts in the
	                        // same call.
	                        if (st == 0) 
	                        {
	                            Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFF7FFFF) | (1 << 19);
	                        }
	                    break;
                    }
                }
                
                // collapsing tile
                if ((Destructor.tiles[1][ty][tx] >>> 19 & 0x1) == 1)
                {
	                // The 3-bit countdown in bits 9-11 delays each sink step. drawMap also uses it
	                // to lift the stack.
	                st = Destructor.tiles[1][ty][tx] >>> 9 & 0x7;
		                
	                // With the countdown at 0 the bottom layer is removed and the stack sinks by
	                // one layer.
	                if (st == 0) 
	                {
	                    // Only a tile that still has kind 1 changes the ground graphic, plays
	                    // sound 14 and repaints the minimap dot.
	                    if (((Destructor.tiles[1][ty][tx]) & 0x3) == 1) 
	                    {
	                    	Destructor.tiles[0][ty][tx] = (Destructor.tiles[0][ty][tx] & 0xFFF80FFF) | (Destructor.random(117,127) << 12);
	                    	
	                    	if (Destructor.state == 105 && Destructor.settings[2] == 1 && Destructor.lastSoundTime < (System.currentTimeMillis() - (250))) 
	                    	{
	            				SoundManager.play(14); Destructor.lastSoundTime = System.currentTimeMillis();
	            			}
	                        drawMinimapDot(tx,ty);
	                    }
	                    
	                    // The layer-1 kind is cleared before the sink, so the test below sees only
	                    // what the upper layers bring down.
	                    Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFFFFC);
	
		                // A cell whose layer-2 counter is still running does not sink. Its
		                // collapse flag is cleared instead, and the counter branch above sets it
		                // again once the counter runs out.
		                if ((Destructor.tiles[2][ty][tx] >>> 20 & 0xF) == 0) 
		                {
		            		// the upper layers of the building sink down by one
		            		int cpi = 0;
		            		// The building id is kept on emptied layers so later tests still know
		            		// which building the cell belonged to.
		            		int eid = Destructor.tiles[1][ty][tx] >>> 24 & 0x3F;
		            		
		            		// cpi ends as the highest layer from 2 to 4 that held a kind-1 tile
		            		// before the move, or 0 if none did. Each layer takes the one above if
		            		// it is not empty, and layer 4 becomes empty. With kind-1 tiles on
		            		// layers 2 and 3, layers 1 and 2 take them and cpi is 3.
		            		for (int layer = 1; layer < 5; layer++) 
		            		{
		            			// cpi is read before the layer is overwritten, so it reflects the
		            			// stack as it was before the sink.
		            			if ((Destructor.tiles[layer][ty][tx] & 0x3) == 1) cpi = layer;
		                		
		                		// An empty layer is not copied down, so a gap between layers stays
		                		// where it is.
		                		if (layer != 4 && (Destructor.tiles[layer + 1][ty][tx] & 0x3) != 0) Destructor.tiles[layer][ty][tx] = Destructor.tiles[layer + 1][ty][tx];
		                		else
		                		{
		                			// The whole int is set to 0 first, so only the building id
		                			// survives on the emptied layer.
		                			Destructor.tiles[layer][ty][tx] = 0; Destructor.tiles[layer][ty][tx] = (Destructor.tiles[layer][ty][tx] & 0xC0FFFFFF) | (eid << 24);
		                		}
		            		}
		            		
		            		// The tile one row above, on layer cpi, is given a new graphic only
		            		// while this row is below the building's top row (entry 1).
		            		if (ty > 0 && ty > Destructor.buildings[eid * 14 + 1]) 
		            		{
		            			// For a building whose entry 9 is 2, graphics 20, 28, 29 and 108
		            			// to 110 become 114 at the building's left column, 115 at its
		            			// right column, and 40 elsewhere.
		            			if (Destructor.buildings[((Destructor.tiles[cpi][ty - 1][tx] >>> 24 & 0x3F) * 14) + 9] == 2) 
		            			{
	            					// Any graphic not listed keeps its index.
	            					switch ((Destructor.tiles[cpi][ty - 1][tx] >>> 12 & 0x7F)) 
	                                {
	            						case 20: case 28: case 29: case 108: case 109: case 110:
	            							if (tx == Destructor.buildings[((Destructor.tiles[cpi][ty - 1][tx] >>> 24 & 0x3F) * 14)]) 
	            							{
	                                            Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (114 << 12);
	                                        }
	            							else if (tx == Destructor.buildings[((Destructor.tiles[cpi][ty - 1][tx] >>> 24 & 0x3F) * 14)] + Destructor.buildings[(((Destructor.tiles[cpi][ty - 1][tx] >>> 24 & 0x3F) * 14) + 2)] - 1) 
	            							{
	                                            Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (115 << 12);
	                                        }
	            							else
	            							{
		            							Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (40 << 12);
	            							}
	                                    break;
	            					}
		            			}
		            			else
		            			{
		            				// For other buildings each listed graphic has a fixed
		            				// replacement: 20 and 28 become 40, 21 and 29 become 41, 27
		            				// becomes 39 and 30 becomes 42.
		            				switch ((Destructor.tiles[cpi][ty - 1][tx] >>> 12 & 0x7F)) 
				                    {
		            					case 20: case 28:
		                                    Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (40 << 12);
		                                break;
		            					
		            					case 21: case 29:                                
		                                    Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (41 << 12);
		                                break;
		            					
		            					case 27:
		                                    Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (39 << 12);
		                                break;
		            					            					
		            					case 30:                                
		                                    Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (42 << 12);
		                                break;            				
		            					
		            					case 96:
		            						// Graphic 96 takes 87 at the left column and 90 at the
		            						// right column. Between them it takes 88 or 89 at
		            						// random.
		            						if (tx == Destructor.buildings[eid * 14]) 
		            						{
		                                        Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (87 << 12);
		                                    } 
		            						else if (tx == Destructor.buildings[eid * 14] + Destructor.buildings[(eid * 14) + 2] - 1) 
		            						{
		                                        Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (90 << 12);
		                                    } 
		            						else 
		                                    {
		                                        // The random choice is drawn fresh each time, so
		                                        // inner cells of one row can differ.
		                                        switch (Destructor.random(0,1)) 
			                                    {
		                                        	case 0:
		                                        		Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (88 << 12);
		                                            break;
		                                        
		                                        	case 1:
		                                        		Destructor.tiles[cpi][ty - 1][tx] = (Destructor.tiles[cpi][ty - 1][tx] & 0xFFF80FFF) | (89 << 12);
		                                            break;
			                                    }                                        
		                                    }
		                                break;
				                    }
		            			}
		                    }
		            		
		                    // The tile one row below on layer cpi changes too, while this row is
		                    // above the building's bottom row: 20, 21, 28 and 29 become 23, 27
		                    // becomes 25, and 30 becomes 98.
		                    if (ty < Destructor.mapRows - 1 && ty < Destructor.buildings[(eid * 14) + 1] + Destructor.buildings[eid * 14 + 3] - 1) 
		                    {
		            			// Other graphics below are left alone.
		            			switch (Destructor.tiles[cpi][ty + 1][tx] >>> 12 & 0x7F) 
			                    {
			            			case 20: case 21: case 28: case 29:
			                            Destructor.tiles[cpi][ty + 1][tx] = (Destructor.tiles[cpi][ty + 1][tx] & 0xFFF80FFF) | (23 << 12);
			                        break;
			                        
			                        case 27:
			                            Destructor.tiles[cpi][ty + 1][tx] = (Destructor.tiles[cpi][ty + 1][tx] & 0xFFF80FFF) | (25 << 12);
			                        break;
			                        
			                        case 30:
			                            Destructor.tiles[cpi][ty + 1][tx] = (Destructor.tiles[cpi][ty + 1][tx] & 0xFFF80FFF) | (98 << 12);
			                        break;
			                    }
		                    }
		                    
		                    // If a kind-1 tile has come down into layer 1, it starts a new
		                    // collapse. Each further layer comes down four calls later: three
		                    // steps of the countdown, then the sink.
		                    if (((Destructor.tiles[1][ty][tx]) & 0x3) == 1) 
                            {
                                // If the fallen tile lands on the vehicle, it is removed at once
                                // instead of waiting.
                                if (tx >= Destructor.playerLeftCol && tx <= Destructor.playerRightCol && ty >= Destructor.playerTopRow && ty <= Destructor.playerBottomRow) 
                                {
                                	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFF7FFFF) | (1 << 19);                                                
                                	Destructor.tiles[0][ty][tx] = (Destructor.tiles[0][ty][tx] & 0xFFF80FFF) | (Destructor.random(117,127) << 12);
                                                
                                	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFFFFC);
                                	// The countdown of 3 also makes drawMap lift the stack 12 px
                                	// at first.
                                	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFF1FF) | (3 << 9);
                                    spreadBlast(tx,ty,2,0);
		                            if (Destructor.gameMode == 0) 
		                            {
		                            	updateScore(tx,ty);
		                            }
		                            // The vehicle takes level entry 34 as damage, on top of any
		                            // blast damage from the line above.
		                            applyDamage(Destructor.levelData[(Destructor.level * 41) + 34]);
		                            refreshUnitsAt(tx,ty);
		                        } 
                                else 
                                {                                            
                                	// A tile away from the vehicle is only marked, so it sinks on
                                	// a later call.
                                	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFF7FFFF) | (1 << 19);
                                	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFF1FF) | (3 << 9);
                                }
                            }
		                }
		                else Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFF7FFFF);
	                }
	                else
	                {
	                	st--;
	                	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFF1FF) | (st << 9);
	                		
		                // The end of the countdown on a kind-1 tile decides whether it survives or
		                // is lost.
		                if (st == 0 && (Destructor.tiles[1][ty][tx] & 0x3) == 1) 
	                    {
		                	// by chance a tile that can still burn survives with half its hit points
		                    if (Destructor.random(1, 100) > Destructor.levelData[(Destructor.level * 41) + 10] && (Destructor.tiles[2][ty][tx] & 0x3) == 1 && (Destructor.tiles[2][ty][tx] >>> 30 & 0x1) != 1) 
		                    {
		                    	// Clearing bit 19 stops the collapse. With entry 10 at 70, a draw
		                    	// of 71 to 100 survives. The tile's hit points are halved, so 30
		                    	// becomes 15.
		                    	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFF7FFFF);

		                    	// The halved value always fits back in bits 2-8.
		                    	Destructor.tiles[1][ty][tx] = (Destructor.tiles[1][ty][tx] & 0xFFFFFE03) | (((((Destructor.tiles[1][ty][tx] >>> 2 & 0x7F) * 50) / 100)) << 2);
		                	} 
		                    else 
	                        {
		                		// A lost tile scores, and may blast, but it still has kind 1 and
		                		// bit 19 set. The sink happens on the next call when st is 0.
		                		if (Destructor.gameMode == 0) 
					            {
					            	updateScore(tx,ty);
	                            }
	                            // spreadBlast sets bit 30 on layers 2 to 4. After those layers
	                            // sink, the bit reaches layer 1, and here it sets off a further
	                            // blast of radius 2.
	                            if ((Destructor.tiles[1][ty][tx] >>> 30 & 1) == 1)
	            				{ 
		                            spreadBlast(tx,ty,2,0);
	            				} 
	                            
	                            // The minimap pixel goes black only when nothing is left on layer
	                            // 2 and the ground graphic is below 117.
	                            if ((Destructor.tiles[2][ty][tx] & 0x3) == 0 && (Destructor.tiles[0][ty][tx] >>> 12 & 0x7F) < 117) 
	                            {
	            		            Destructor.minimapGraphics.setClip(0,0,Destructor.canvasWidth,Destructor.canvasHeight);
	            		            Destructor.minimapGraphics.setColor(0x000000);
	            		            Destructor.minimapGraphics.fillRect(tx,ty,1,1);
	                            }                
	                        }
	                	}
	                }
                }
            }
        }
	}
	
	/**
	 * Spreads a blast from x, y along the row and the column over the given radius.
	 * Kind 0 is a collapse, kinds 1 and 2 are explosions.
	 */
	private static final void spreadBlast(int tx,int ty,int radius,int kind)
	{
        // axis 0 walks the row and axis 1 the column, each clamped to the map, so the blast is a plus
        // shape. For example, tx 1 with radius 3 covers columns 0..4 of the row.
        int from,to,axis;
            
        // Axis 0 walks the row and axis 1 the column, so the blast forms a plus shape.
        for (axis = 0; axis < 2; axis++) 
        {
            if (axis == 0) 
            {
            	// Each range is clamped to the map: tx 1 with radius 3 covers columns 0 to 4.
            	from = tx - radius >= 0 ? tx - radius : 0;
            	to = tx + radius < Destructor.mapCols ? tx + radius : Destructor.mapCols - 1;
            } 
            else 
            {
            	from = ty - radius >= 0 ? ty - radius : 0;
            	to = ty + radius < Destructor.mapRows ? ty + radius : Destructor.mapRows - 1;
            }
            
            for (int i = from; i <= to; i++) 
            {
            	int dx,dy;
            	// The centre cell is skipped on both axes; the caller has already dealt with it.
            	if (axis == 0) { dx = i; dy = ty; if (dx == tx) continue; }
                else { dx = tx; dy = i; if (i == ty) continue; } 

        		// The effect on each cell depends on its layer-1 kind.
        		switch ((Destructor.tiles[1][dy][dx] & 0x3)) 
        		{
                    // An empty cell hurts the vehicle if the cell lies in its tile box. Type 1
                    // uses level entry 36, type 2 uses entry 37, and type 0 does no damage.
                    case 0:
	            		// The test uses the tile bounds from the last updateViewBounds call.
	            		if (dx >= Destructor.playerLeftCol && dx <= Destructor.playerRightCol && dy >= Destructor.playerTopRow && dy <= Destructor.playerBottomRow) 
	                    {
	                        switch (kind) 
	                        {
	                            case 1:
	                            	applyDamage(Destructor.levelData[(Destructor.level * 41) + 36]);
	                            break;
	                            
	                            case 2:
	                            	applyDamage(Destructor.levelData[(Destructor.level * 41) + 37]);
	                            break;
	                        }
	                    }
	        			// Creatures in the cell are handed to updateUnitAt for every blast type.
	        			refreshUnitsAt(dx,dy);	
	        			
	        			// explosions destroy items lying there
	        			if (kind == 1 || kind == 2) 
	        			{
	        				// Explosions mark every item in the cell as gone. Items that were
	        				// already gone are marked again.
	        				for (int j = 0; j < Destructor.items.length / 4; j++) 
	        				{
	                            if (Destructor.items[(j << 2) + 1] == dx && Destructor.items[(j << 2) + 2] == dy) Destructor.items[j << 2] = 1;
	                        }
	        			}
	        			
                    	// A collapse turns the ground into graphic 117 to 127. An explosion resets
                    	// a cell that already has such a graphic.
                    	switch (kind) 
                    	{
                            case 0:
                            	// The minimap dot follows the building under this cell, if any.
                            	Destructor.tiles[0][dy][dx] = (Destructor.tiles[0][dy][dx] & 0xFFF80FFF) | (Destructor.random(117,127) << 12);
                            	drawMinimapDot(dx,dy);
                            break;
                            
                            case 1:
                            case 2:
                            	// resetTile is called only for ground graphics of 117 or more, as
                            	// in updateUnits.
                            	if ((Destructor.tiles[0][dy][dx] >>> 12 & 0x7F) >= 117) resetTile(dx,dy);
                            break;
                        }
                    break;
                    
                    // Standing tiles take partial damage from a collapse and are destroyed
                    // outright by an explosion.
                    case 1:
                    	switch (kind) 
                    	{
                            case 0:
                            	// The damage is entry 17 minus random(0, entry 18). Because
                            	// partial is 1, a tile with more hit points only loses some of
                            	// them.
                            	updateTile(dx, dy, Destructor.levelData[(Destructor.level * 41) + 17] - (Destructor.random(0,Destructor.levelData[(Destructor.level * 41) + 18])),1);
                            break;
                            
                            case 1:
                            case 2:
                            		// Damage equal to the tile's hit points with partial 0
                            		// destroys it in updateTile.
                            		updateTile(dx, dy, Destructor.tiles[1][dy][dx] >>> 2 & 0x7F, 0);
                            		// Bit 30 is set on layers 2 to 4, and updateTiles reads it
                            		// when those layers later reach layer 1.
                            		Destructor.tiles[2][dy][dx] = (Destructor.tiles[2][dy][dx] & 0xBFFFFFFF) | (1) << 30;
                            		Destructor.tiles[3][dy][dx] = (Destructor.tiles[3][dy][dx] & 0xBFFFFFFF) | (1) << 30;
                            		Destructor.tiles[4][dy][dx] = (Destructor.tiles[4][dy][dx] & 0xBFFFFFFF) | (1) << 30;
                            break;
                        }
                    break;
                    
                    // A kind-2 neighbour has its counter started and its delay set to 0, so it
                    // explodes the next time updateTiles reaches it. When called from updateTiles,
                    // a neighbour to the right or below explodes within the same pass.
                    case 2:
                        // This overwrites any counter already running, so a neighbour part way
                        // through its delay also explodes at once.
                        Destructor.tiles[2][dy][dx] = (Destructor.tiles[2][dy][dx] & 0xFF0FFFFF) | (1 << 20);
                        Destructor.tiles[2][dy][dx] = (Destructor.tiles[2][dy][dx] & 0xFFFFFE03);
                    break;
                    
                    // A kind-3 neighbour loses all its hit points and gets a running counter, so
                    // it blasts the next time it is visited.
                    case 3:
                        Destructor.tiles[2][dy][dx] = (Destructor.tiles[2][dy][dx] & 0xFF0FFFFF) | (1 << 20);
                        Destructor.tiles[1][dy][dx] = (Destructor.tiles[1][dy][dx] & 0xFFFFFE03);
                    break;
                }
            }
        }
	}
	
	/**
	 * Recomputes the visibility bit (bit 31) of every tile; tiles hidden behind standing
	 * walls of the rows below are not drawn.
	 */
	public static final void updateTileFlags()
	{
        // Runs over all five layers and every cell. Its result is what drawMap uses to skip cells.
        int layer,tx,ty;
        boolean visible;
        
        // Each layer is processed on its own; no cell is changed except for bit 31.
        for (layer = 0; layer < 5; layer++) 
        {
            for (ty = 0; ty < Destructor.mapRows; ty++) 
            {
                for (tx = 0; tx < Destructor.mapCols; tx++) 
                {
                	// A cell counts as visible unless one of the tests below hides it.
                	visible = true;

                    // Empty cells on layers 1 to 4 are marked hidden. A layer-0 cell is always
                    // tested, even if its kind bits are 0.
                    if (layer > 0 && (Destructor.tiles[layer][ty][tx] & 0x3) == 0) 
                    	visible = false;
                    else 
                    {
                        // Layer 4 has no case, so any layer-4 tile that is not empty stays
                        // visible.
                        switch (layer) 
                        {
                            case 0:
                            	// The ground is hidden by a standing kind-1 tile on layer 1 of the
                            	// same cell, unless isSeeThroughTile lists that tile's graphic. The
                            	// code then falls through to the layer-1 tests.
                            	if ((Destructor.tiles[1][ty][tx] & 0x3) == 1 && (Destructor.tiles[1][ty][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty, 1)) visible = false;
                            	// fall through
                            case 1:                                    
                                // Layer n is drawn n-1 rows higher, so a tile on layer 2, 3 or 4
                                // in the row 1, 2 or 3 below covers this cell. Only standing
                                // kind-1 tiles whose graphic isn't listed in isSeeThroughTile count.
                                // A layer-2 tile also counts only while it is not burning.
                                if (ty + 1 < Destructor.mapRows && (Destructor.tiles[2][ty + 1][tx] & 0x3) == 1 && (Destructor.tiles[1][ty + 1][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty + 1, 2) && (Destructor.tiles[2][ty + 1][tx] >>> 20 & 0xF) == 0) visible = false;                                    
                                // The tests for covering layers 3 and 4 do not check a layer-2
                                // counter, so burning does not uncover what is behind them.
                                if (ty + 2 < Destructor.mapRows && (Destructor.tiles[3][ty + 2][tx] & 0x3) == 1 && (Destructor.tiles[1][ty + 2][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty + 2, 3)) visible = false;
                                if (ty + 3 < Destructor.mapRows && (Destructor.tiles[4][ty + 3][tx] & 0x3) == 1 && (Destructor.tiles[1][ty + 3][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty + 3, 4)) visible = false;
                            break;
                            
                            // A layer-2 tile is covered by layer 3 one row below or by layer 4 two
                            // rows below, under the same standing and see-through rules.
                            case 2:
                            	if (ty + 1 < Destructor.mapRows && (Destructor.tiles[3][ty + 1][tx] & 0x3) == 1 && (Destructor.tiles[1][ty + 1][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty + 1, 3)) visible = false;
                            	if (ty + 2 < Destructor.mapRows && (Destructor.tiles[4][ty + 2][tx] & 0x3) == 1 && (Destructor.tiles[1][ty + 2][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty + 2, 4)) visible = false;
                            break;
                            
                            // A layer-3 tile can only be covered by layer 4 one row below.
                            case 3:
                            	if (ty + 1 < Destructor.mapRows && (Destructor.tiles[4][ty + 1][tx] & 0x3) == 1 && (Destructor.tiles[1][ty + 1][tx] >>> 19 & 1) == 0 && !isSeeThroughTile(tx, ty + 1, 4)) visible = false;
                            break;
                        }
                    }
                    
                    // Only bit 31 is rewritten; the other 31 bits keep their values.
                    Destructor.tiles[layer][ty][tx] = (Destructor.tiles[layer][ty][tx] & 0x7FFFFFFF) | ((visible ? 1 : 0) << 31);
                }
            }
        }
	}

	/**
	 * Returns true for the twelve graphic indexes listed. The test does not look at the tile's
	 * kind.
	 */
	private static boolean isSeeThroughTile(int tx, int ty, int layer)
	{
	    boolean seeThrough = false;
	    
	    // The index comes from bits 12-18 of the tile on the given layer.
	    switch ((Destructor.tiles[layer][ty][tx] >>> 12) & 0x7F) 
	    {
	        case 25:
	        case 23:
	        case 19:
	        case 22:
	        case 78:
	        case 81:
	        case 76:
	        case 77:
	        case 79:
	        case 75:
	        case 98:
	        case 95:
	            seeThrough = true;
	        break;
	    }
	
	    return seeThrough;
	}

	/**
	 * Lets alarmed buildings release creatures and moves the creatures around.
	 */
	public static final void updateEntities()
	{
        // A building releases creatures only when it is alarmed (entry 8), has creatures left
        // (entry 6), and its release tile at column entry 10, row entry 11 is neither collapsing
        // nor burning.
        for (int b = 0; b < Destructor.buildings.length / 14; b++) 
        {
            // The release tile is read from layer 1 and layer 2 at the same cell.
            if (Destructor.buildings[(b * 14) + 8] == 1 && Destructor.buildings[(b * 14) + 6] > 0 && (Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] >>> 19 & 0x1) == 0 && (Destructor.tiles[2][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] >>> 20 & 0xF) == 0) 
            {
                // Only the six release graphics listed count. A building whose release tile shows
                // any other graphic does nothing.
                switch ((Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] >>> 12 & 0x7F)) 
                {
                    case 24:
                    case 80:
                    case 101:
                    case 111:
                    case 112:
                    case 113:
                        // Entry 7 counts down one per call. A delay of 10 gives one creature every
                        // 11 calls.
                        if (Destructor.buildings[(b * 14) + 7] > 0) 
                        {
                            Destructor.buildings[(b * 14) + 7]--;
                        } 
                        else 
                        {
                            // One creature is used up and the delay is drawn again from level
                            // entries 20 and 21.
                            Destructor.buildings[(b * 14) + 6]--;
                            
                            Destructor.buildings[(b * 14) + 7] = Destructor.levelData[(Destructor.level * 41) + 20] - (Destructor.random(0,Destructor.levelData[(Destructor.level * 41) + 21]));
                            // Graphics 111, 112 and 113 change to 24, 80 and 101 on the first
                            // release. Later releases find the new graphic and leave it as it is.
                            switch ((Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] >>> 12 & 0x7F)) 
                            {
                                case 111:
                                    Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] = (Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] & 0xFFF80FFF) | (24 << 12);
                                break;
                                
                                case 112:
                                    Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] = (Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] & 0xFFF80FFF) | (80 << 12);
                                break;
                                
                                case 113:
                                    Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] = (Destructor.tiles[1][Destructor.buildings[(b * 14) + 11]][Destructor.buildings[(b * 14) + 10]] & 0xFFF80FFF) | (101 << 12);
                                break;
                            }
                            
                            // The new creature appears at the release tile with type 1.
                            spawnCreature(Destructor.buildings[(b * 14) + 10], Destructor.buildings[(b * 14) + 11],1);
                        }
                    break;
                }
            }
        }
        
		// Entries are removed by shifting the rest down, so creature is decremented to visit the entry
		// that moved into this slot.
		for (int creature = 0; creature < Destructor.creatures.length / 8; creature++) 
		{
            // Slot state 0 is an empty slot.
            if (Destructor.creatures[(creature << 3)] == ((byte) 0)) continue;

            // The cell below the creature is clamped into the map, so the neighbour tests below
            // never index outside tiles.
            int col = Destructor.creatures[(creature << 3) + 1] / 16;
            int row = Destructor.creatures[(creature << 3) + 2] / 16;
                        
            if (col < 0) col = 0;
            if (row < 0) row = 0;
            if (col > Destructor.mapCols - 1) col = Destructor.mapCols - 1;
            if (row > Destructor.mapRows - 1) row = Destructor.mapRows - 1;
                        
            // Types 1 and 3 move; type 2 is removed this call.
            switch (Destructor.creatures[(creature << 3)]) 
            {
	            case 1:
	            case 3:
	            {
	                // Only type 1 is removed when it has left the map by more than half its sprite
	                // size. Type 3 is kept inside the map by drawMap instead.
	                if (Destructor.creatures[(creature << 3)] == ((byte) 1) && (Destructor.creatures[(creature << 3) + 1] + Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 4] / 2 < 0 || (Destructor.creatures[(creature << 3) + 1] - Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 4] / 2) >= Destructor.mapWidth || (Destructor.creatures[(creature << 3) + 2] + Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 5] / 2) < 0 || (Destructor.creatures[(creature << 3) + 2] - Destructor.imageInfo[Destructor.spriteParams[180] * 6 + 5] / 2) >= Destructor.mapHeight)) 
	                {
	                    // left the map: remove
	                    for (int j = creature; j < Destructor.creatures.length / 8 - 1; j++) 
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
	                    
	                    // After the shift the last slot is marked empty; its other entries keep
	                    // old values, which state 0 makes irrelevant.
	                    Destructor.creatures[(Destructor.creatures.length / 8 - 1) << 3] = 0;
	                    // The decrement makes the loop visit the slot again, since it now holds
	                    // the next creature.
	                    creature--;
	                    break;
	                } 

	                // A creature whose point lies inside the vehicle's pixel box goes to
	                // updateUnitAt and does not move this call.
	                if (Destructor.creatures[(creature << 3) + 1] >= Destructor.playerX - Destructor.playerHalfWidth && Destructor.creatures[(creature << 3) + 1] <= Destructor.playerX + Destructor.playerHalfWidth && Destructor.creatures[(creature << 3) + 2] >= Destructor.playerY - Destructor.playerHalfHeight && Destructor.creatures[(creature << 3) + 2] <= Destructor.playerY + Destructor.playerHalfHeight) 
	                {
	                    // The creature is handed over as a slot index, so updateUnitAt works on
	                    // this same entry.
	                    updateUnitAt(creature);
	                    break;
	                }
	                
	                // Entry 5 flips between 0 and 1 every call; drawMap adds it to the frame for a
	                // two-frame walk.
	                Destructor.creatures[(creature << 3) + 5] = (byte) (Destructor.creatures[(creature << 3) + 5] == 0 ? 1 : 0);
	                // An idle type 3 starts a walk when random(0, level entry 24) returns 0. The
	                // walk lasts 3 to 8 steps in a random direction from 0 to 7.
	                if (Destructor.creatures[(creature << 3)] == ((byte) 3) && Destructor.creatures[(creature << 3) + 6] == 0 && Destructor.random(0, Destructor.levelData[(Destructor.level * 41) + 24]) == 0) 
	                {
	                	Destructor.creatures[(creature << 3) + 6] = (byte)Destructor.random(3,8); Destructor.creatures[(creature << 3) + 3] = (byte)Destructor.random(0,7);
	                } 
	                
	                // Type 3 with no steps left stands still, but entry 5 keeps flipping. Type 1
	                // always tries to move.
	                if (Destructor.creatures[(creature << 3)] != ((byte) 1) && Destructor.creatures[(creature << 3) + 6] <= 0) 
	                	break;
	                
	                // Up to 8 attempts: each direction that is blocked turns 45 degrees to one
	                // side, chosen at random, and is tested again.
	                int tries = 0;
	                boolean blocked;
	                
	                // turn while the way ahead is blocked or leads into the vehicle
	                do 
	                {
	                    // blocked is reset each pass, so it ends true only if the last direction
	                    // tried was blocked.
	                    blocked = false;
	                    
	                    // Direction 0 is up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right, 6
	                    // up-left and 7 down-left, matching the movement switches below.
	                    switch (Destructor.creatures[(creature << 3) + 3]) 
	                    {
	                        // The way is open when the next tile in that direction has an empty
	                        // layer 1 and the point 2 px ahead lies outside the vehicle's box.
	                        case 0:
	                        {
	                        	// The row above is clamped to 0, so at the top edge the creature
	                        	// tests its own row.
	                        	int ty = row - 1 < 0 ? 0 : row - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1];
	                        	int py = Destructor.creatures[(creature << 3) + 2] - 2;
	                            // The neighbour tile is tested even where it is the creature's own
	                            // cell because of that clamp.
	                            if ((Destructor.tiles[1][ty][col] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            // Blocked going up turns to up-right (4) or up-left (6).
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 4 : 6;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        case 1:
	                        {
	                        	int tx = col + 1 < Destructor.mapCols ? col + 1 : Destructor.mapCols - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1] + 2;
	                        	int py = Destructor.creatures[(creature << 3) + 2];
	                            if ((Destructor.tiles[1][row][tx] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 5 : 4;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        case 2:
	                        {
	                        	int ty = row + 1 < Destructor.mapRows ? row + 1 : Destructor.mapRows - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1];
	                        	int py = Destructor.creatures[(creature << 3) + 2] + 2;
	                            if ((Destructor.tiles[1][ty][col] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 5 : 7;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        case 3:
	                        {
	                        	int tx = col - 1 < 0 ? 0 : col - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1] - 2;
	                        	int py = Destructor.creatures[(creature << 3) + 2];
	                            if ((Destructor.tiles[1][row][tx] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 7 : 6;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        // The diagonals turn back to one of their two straight parts: 4 to 0
	                        // or 1, 5 to 1 or 2, 6 to 0 or 3, and 7 to 3 or 2.
	                        case 4:
	                        {
	                        	int tx = col + 1 < Destructor.mapCols ? col + 1 : Destructor.mapCols - 1;
	                        	int ty = row - 1 < 0 ? 0 : row - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1] + 2;
	                        	int py = Destructor.creatures[(creature << 3) + 2] - 2;
	                            if ((Destructor.tiles[1][ty][tx] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 0 : 1;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        case 5:
	                        {
	                        	int tx = col + 1 < Destructor.mapCols ? col + 1 : Destructor.mapCols - 1;
	                        	int ty = row + 1 < Destructor.mapRows ? row + 1 : Destructor.mapRows - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1] + 2;
	                        	int py = Destructor.creatures[(creature << 3) + 2] + 2;
	                            if ((Destructor.tiles[1][ty][tx] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 1 : 2;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        case 6:
	                        {
	                        	int tx = col - 1 < 0 ? 0 : col - 1;
	                        	int ty = row - 1 < 0 ? 0 : row - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1] - 2;
	                        	int py = Destructor.creatures[(creature << 3) + 2] - 2;
	                            if ((Destructor.tiles[1][ty][tx] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 0 : 3;
	                            blocked = true;
	                            break;
	                        }
	                        
	                        case 7:
	                        {
	                        	int tx = col - 1 < 0 ? 0 : col - 1;
	                        	int ty = row + 1 < Destructor.mapRows ? row + 1 : Destructor.mapRows - 1;
	                        	int px = Destructor.creatures[(creature << 3) + 1] - 2;
	                        	int py = Destructor.creatures[(creature << 3) + 2] + 2;
	                            if ((Destructor.tiles[1][ty][tx] & 0x3) == 0 && (px < Destructor.playerX - Destructor.playerHalfWidth || px > Destructor.playerX + Destructor.playerHalfWidth || py < Destructor.playerY - Destructor.playerHalfHeight || py > Destructor.playerY + Destructor.playerHalfHeight)) break;
	                            Destructor.creatures[(creature << 3) + 3] = Destructor.random(0, 1) == 0 ? 3 : 2;
	                            blocked = true;
	                            break;
	                        }
	                    }
	                    
	                    // tries counts every pass, including the first test of the current
	                    // direction.
	                    tries++;
	                } while (blocked && tries < 8);
	                
	                // After 8 failed tests the creature takes a random direction and stays in
	                // place for this call.
	                if (blocked) 
	                {
	                	// This direction is not tested now; it is tested on the next call.
	                	Destructor.creatures[(creature << 3) + 3] = (byte)Destructor.random(0,7);
	                }
	                else 
	                {
	                    // An open way moves the creature 2 px vertically for directions with an up
	                    // or down part.
	                    switch (Destructor.creatures[(creature << 3) + 3]) 
	                    {
	                        case 0:
	                        case 6:
	                        case 4:
	                        	Destructor.creatures[(creature << 3) + 2] -= 2;
	                        break;
	                        
	                        case 2:
	                        case 7:
	                        case 5:
	                        	Destructor.creatures[(creature << 3) + 2] += 2;
	                        break;
	                    }
	                    
	                    // Then 2 px horizontally for directions with a left or right part, so a
	                    // diagonal move is 2 px on each axis.
	                    switch (Destructor.creatures[(creature << 3) + 3]) 
	                    {
	                        case 3:
	                        case 6:
	                        case 7:
	                        	Destructor.creatures[(creature << 3) + 1] -= 2;
	                        break;
	                            
	                        case 1:
	                        case 4:
	                        case 5:
	                        	Destructor.creatures[(creature << 3) + 1] += 2;
	                        break;
	                    }
	                    
	                    // Only type 3 uses up steps; entry 6 falls by one per move.
	                    if (Destructor.creatures[(creature << 3)] == ((byte) 3)) 
	                    {
	                        Destructor.creatures[(creature << 3) + 6]--;
	                    }
	                }
	                
	                // Entry 4 is the base frame. Moving right gives 1 and moving left gives 4, so
	                // with the toggle a walker shows frames 1-2 or 4-5. An idle type 3 uses 0 or
	                // 3, and drawMap adds no toggle to it.
	                switch (Destructor.creatures[(creature << 3) + 3]) 
	                {
	                    case 1:
	                    case 4:
	                    case 5:
	                        if (Destructor.creatures[(creature << 3)] == ((byte) 3) && Destructor.creatures[(creature << 3) + 6] == 0) 
	                        	Destructor.creatures[(creature << 3) + 4] = 0;
	                        else 
	                        	Destructor.creatures[(creature << 3) + 4] = 1;
	                        break;
	                        
	                    case 3:
	                    case 6:
	                    case 7:
	                        if (Destructor.creatures[(creature << 3)] == ((byte) 3) && Destructor.creatures[(creature << 3) + 6] == 0) 
	                        	Destructor.creatures[(creature << 3) + 4] = 3;
	                        else 
	                        	Destructor.creatures[(creature << 3) + 4] = 4;
	                        break;
	                        
	                    // Straight up or down keeps the walking base. An idle type 3 turns a left
	                    // base of 4 into 3 and anything else into 0.
	                    default:
	                        if (Destructor.creatures[(creature << 3)] == ((byte) 3) && Destructor.creatures[(creature << 3) + 6] == 0) 
	                        {
	                            if (Destructor.creatures[(creature << 3) + 4] == 4) 
	                            {
	                                Destructor.creatures[(creature << 3) + 4] = 3;
	                            }
	                            else 
	                            {
	                            	Destructor.creatures[(creature << 3) + 4] = 0;
	                            }
	                        }
	                        break;
	                }
	                break;
	            }
	            
	            // Type 2 is removed by the same shift as above, and the slot is visited again.
	            case 2:
	                for (int j = creature; j < Destructor.creatures.length / 8 - 1; j++) 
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
	                
	                // The last slot is marked empty after the shift, as in the leaving-the-map
	                // case.
	                Destructor.creatures[(Destructor.creatures.length / 8 - 1) << 3] = 0;
	                creature--;
	            break;
	        }
	    }
	}

	/**
	 * Alarms the buildings around the vehicle and makes nearby creatures run away from it.
	 */
	public static final void updateVisibility()
	{
        // The area covers the vehicle's tile box plus 2 tiles on each side.
        int minCol,maxCol,minRow,maxRow;
        boolean left,right,above,below;

        // Each bound is clamped to the map; with playerLeftCol 1, minCol is 0.
        minCol = Destructor.playerLeftCol - 2 < 0 ? 0 : Destructor.playerLeftCol - 2;
        maxCol = Destructor.playerRightCol + 2 > Destructor.mapCols - 1 ? Destructor.mapCols - 1 : Destructor.playerRightCol + 2;
        minRow = Destructor.playerTopRow - 2 < 0 ? 0 : Destructor.playerTopRow - 2;
        maxRow = Destructor.playerBottomRow + 2 > Destructor.mapRows - 1 ? Destructor.mapRows - 1 : Destructor.playerBottomRow + 2;
            
        // Sound 9 plays on every call in state 105 when settings[2] is 1, without the 250-ms
        // limit.
        if (Destructor.state == 105 && Destructor.settings[2] == 1) 
        	SoundManager.play(9);
        
        // Every cell in the area is checked for a building that has not been alarmed yet.
        for (int ty = minRow; ty <= maxRow; ty++) 
        {
            for (int tx = minCol; tx <= maxCol; tx++) 
            {
            	// i is the building id from bits 24-29 of the layer-1 tile; 63 means none.
            	int i = Destructor.tiles[1][ty][tx] >>> 24 & 0x3F;
                // The cell must also lie inside that building's rectangle. A building is alarmed
                // once, and the alarm gives it the same kind of delay as in updateTile.
                if (i != 63 && Destructor.buildings[(i * 14) + 8] == 0 && (Destructor.buildings[(i * 14)] <= tx && Destructor.buildings[(i * 14)] + Destructor.buildings[(i * 14) + 2] - 1 >= tx && Destructor.buildings[(i * 14) + 1] <= ty && Destructor.buildings[(i * 14) + 1] + Destructor.buildings[(i * 14) + 3] - 1 >= ty)) 
                {
                    Destructor.buildings[(i * 14) + 8] = 1;
                    Destructor.buildings[(i * 14) + 7] = Destructor.levelData[(Destructor.level * 41) + 20] - (Destructor.random(0,Destructor.levelData[(Destructor.level * 41) + 21]));
                }
            }
        }

        // Only creatures of type 1 or 3 whose tile lies in the area are turned.
        for (int creature = 0; creature < Destructor.creatures.length / 8; creature++) 
        {
            // The creature's tile is its pixel position divided by 16.
            if ((Destructor.creatures[(creature << 3)] != ((byte) 1) && Destructor.creatures[(creature << 3)] != ((byte) 3)) || Destructor.creatures[(creature << 3) + 1] / 16 < minCol || Destructor.creatures[(creature << 3) + 1] / 16 > maxCol || Destructor.creatures[(creature << 3) + 2] / 16 < minRow || Destructor.creatures[(creature << 3) + 2] / 16 > maxRow) continue;
                                    
            left = false;
            right = false;
            above = false;
            below = false;
            
            // The flags compare the creature with the vehicle centre. A creature exactly on the
            // centre sets no flag and keeps its direction.
            if (Destructor.creatures[(creature << 3) + 1] < Destructor.playerX) left = true; 
            if (Destructor.creatures[(creature << 3) + 1] > Destructor.playerX) right = true; 
            if (Destructor.creatures[(creature << 3) + 2] < Destructor.playerY) above = true; 
            if (Destructor.creatures[(creature << 3) + 2] > Destructor.playerY) below = true;
            // The chosen direction points away from the vehicle. A creature up and to the left of
            // it runs up-left (6).
            if (left && above) Destructor.creatures[(creature << 3) + 3] = ((byte) 6); 
            else if (left && below) Destructor.creatures[(creature << 3) + 3] = ((byte) 7); 
            else if (left) Destructor.creatures[(creature << 3) + 3] = ((byte) 3); 
            else if (right && above) Destructor.creatures[(creature << 3) + 3] = ((byte) 4); 
            else if (right && below) Destructor.creatures[(creature << 3) + 3] = ((byte) 5); 
            else if (right) Destructor.creatures[(creature << 3) + 3] = ((byte) 1); 
            else if (above) Destructor.creatures[(creature << 3) + 3] = ((byte) 0); 
            else if (below) Destructor.creatures[(creature << 3) + 3] = ((byte) 2);
            
            // A type 3 also gets 25 to 40 steps, which overrides any shorter walk it had.
            if (Destructor.creatures[(creature << 3)] == ((byte) 3)) 
            	Destructor.creatures[(creature << 3) + 6] = (byte)Destructor.random(25, 40);
        }
	}

	/**
	 * Checks time, health and destroyed buildings and ends the level when it is decided.
	 */
	public static final void checkLevelState()
	{
        // freed records that a building with entry 12 equal to 1 was cleared in this call, which
        // triggers sound 5.
        boolean freed = false;

        // In gameMode 0 the time limit (level entry 0) ends the level. The result is 2 on levels
        // whose entry 40 is 1, otherwise 1.
        if ((Destructor.gameMode == 0) && (Destructor.timer >= Destructor.levelData[(Destructor.level * 41)])) 
        {
            // The level's entry 40 decides which result reaching the time limit gives.
            if (Destructor.levelData[(Destructor.level * 41) + 40] == 1) 
            {
                Destructor.levelResult = 2;
            } 
            else 
            {
                Destructor.levelResult = 1;
            } 
            // The method returns before timer advances, so the timer stops at the limit.
            Destructor.setState(110, false);
            return;
        }

        // timer advances one per call in every mode, even in modes that do not use a limit.
        Destructor.timer++;

        // Zero health ends the level with result 0. In gameMode 0 the time limit is checked first,
        // so a time-out wins over a wreck in the same call.
        if (Destructor.health <= 0) 
        {
            Destructor.levelResult = 0;
            Destructor.setState(110, false);
            return;
        }

        // Levels whose entry 40 is nonzero skip the building check, so they end only through time
        // or health.
        if (Destructor.levelData[(Destructor.level * 41) + 40] != 0) 
        	return;
        
        // s holds the chosen message, and count the buildings that count toward the goal.
        String s = "";
        // count is rebuilt from scratch every call.
        int count = 0;

        // Each building is either already cleared (entry 13) or checked now.
        for (int b = 0; b < Destructor.buildings.length / 14; b++) 
        {
            // A building cleared earlier counts only if its entry 12 is 1.
            if (Destructor.buildings[(b * 14) + 13] == 1 && Destructor.buildings[(b * 14) + 12] == 1) 
            {
            	count++;
            } 
            else if (Destructor.buildings[(b * 14) + 13] == 0) 
            {
                // A building counts as cleared when no cell of its rectangle has a kind-1 layer-1
                // tile or a ground graphic of 117 or more.
                boolean cleared = true;

                // tx to dx and ty to dy are the inclusive column and row ranges of the building.
                int tx = Destructor.buildings[(b * 14)];
                int dx = tx + Destructor.buildings[(b * 14) + 2] - 1;

                int ty = Destructor.buildings[(b * 14) + 1];
                int dy = ty + Destructor.buildings[(b * 14) + 3] - 1;

                // The labelled break leaves both loops at the first cell that still stands.
                scan:
                for (int i = tx; i <= dx; i++) 
                {
                    for (int j = ty; j <= dy; j++) 
                    {
                        // Kind-2 and kind-3 tiles do not keep a building from being cleared.
                        if ((Destructor.tiles[1][j][i] & 0x3) == 1 || (Destructor.tiles[0][j][i] >>> 12 & 0x7F) >= 117) 
                        {
		                    cleared = false;
		                    break scan;
                        }
                    }
                }
                
                // Entry 13 is set for every building that is cleared, so each is reported once.
                if (cleared) 
                {
                	// drawMinimapDot skips buildings with entry 13 set from now on.
                	Destructor.buildings[(b * 14) + 13] = 1;

                    // For a building with entry 12 equal to 1, the frame marker bits are cleared
                    // from the ring of ground cells just outside its rectangle: the corner bits
                    // first, then the bottom edge of the row above, the top edge of the row below,
                    // and the side edges of the columns beside it. The ring needs at least one map
                    // cell on every side of the building.
                    if (Destructor.buildings[(b * 14) + 12] == 1) 
                    {
	                    // remove the marker frame around the building
	                    Destructor.tiles[0][Destructor.buildings[(b * 14) + 1] - 1][Destructor.buildings[(b * 14)] - 1] &= 0xFFFFFFFE;
	                    Destructor.tiles[0][Destructor.buildings[(b * 14) + 1] + Destructor.buildings[(b * 14) + 3]][Destructor.buildings[(b * 14)] - 1] &= 0xFFFFFFFD;
	                    Destructor.tiles[0][Destructor.buildings[(b * 14) + 1] - 1][Destructor.buildings[(b * 14)] + Destructor.buildings[(b * 14) + 2]] &= 0xFFFFFFFB;
	                    Destructor.tiles[0][Destructor.buildings[(b * 14) + 1] + Destructor.buildings[(b * 14) + 3]][Destructor.buildings[(b * 14)] + Destructor.buildings[(b * 14) + 2]] &= 0xFFFFFFF7;
	
	                    // Columns x to x + width - 1 in the rows above and below lose their edge
	                    // bits 6 and 7.
	                    for (int i = Destructor.buildings[(b * 14)]; i < Destructor.buildings[(b * 14)] + Destructor.buildings[(b * 14) + 2]; i++) 
	                    {
	                        Destructor.tiles[0][Destructor.buildings[(b * 14) + 1] - 1][i] &= 0xFFFFFFBF;
	                        Destructor.tiles[0][Destructor.buildings[(b * 14) + 1] + Destructor.buildings[(b * 14) + 3]][i] &= 0xFFFFFF7F;
	                    }
	
	                    // Rows y to y + height - 1 in the columns to the left and right lose their
	                    // edge bits 4 and 5.
	                    for (int i = Destructor.buildings[(b * 14) + 1]; i < Destructor.buildings[(b * 14) + 1] + Destructor.buildings[(b * 14) + 3]; i++) 
	                    {
	                        Destructor.tiles[0][i][Destructor.buildings[(b * 14)] - 1] &= 0xFFFFFFEF;
	                        Destructor.tiles[0][i][Destructor.buildings[(b * 14)] + Destructor.buildings[(b * 14) + 2]] &= 0xFFFFFFDF;
	                    }
	
	                    // One of texts 148 to 153 is chosen at random.
	                    switch (Destructor.random(0, 5)) 
	                    {
	                        case 0:
	                        	s = Destructor.getText(148);
	                        	break;
	                        case 1:
	                        	s = Destructor.getText(149);
	                        	break;
	                        case 2:
	                        	s = Destructor.getText(150);
	                        	break;
	                        case 3:
	                        	s = Destructor.getText(151);
	                        	break;
	                        case 4:
	                        	s = Destructor.getText(152);
	                        	break;
	                        case 5:
	                        	s = Destructor.getText(153);
	                        	break;
	                    }
	                    
	                    // When several buildings clear in the same call, only the last message
	                    // remains.
	                    if (Destructor.settings[3] == 1)
	                    {
	                    	Destructor.messageTimer = 17;
	                        Destructor.messageLines = Destructor.wrapText(s, Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
	                    	Destructor.messageChanged = 1;
	                    }
	                    
	                    // A building cleared in this call counts at once, before the goal test
	                    // below.
	                    count++;
	                    freed = true;
	                } 
	                else 
	                {
	                    // A building whose entry 12 is not 1 gets one of texts 154 to 159 and does
	                    // not count.
	                    switch (Destructor.random(0, 5)) 
	                    {
	                        case 0:
	                        	s = Destructor.getText(154);
	                        	break;
	                        case 1:
	                        	s = Destructor.getText(155);
	                        	break;
	                        case 2:
	                        	s = Destructor.getText(156);
	                        	break;
	                        case 3:
	                        	s = Destructor.getText(157);
	                        	break;
	                        case 4:
	                        	s = Destructor.getText(158);
	                        	break;
	                        case 5:
	                        	s = Destructor.getText(159);
	                        	break;
	                    }
	                    
	                    if (Destructor.settings[3] == 1)
	                    {
	                    	Destructor.messageTimer = 17;
	                        Destructor.messageLines = Destructor.wrapText(s, Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
	                    	Destructor.messageChanged = 1;
	                    }
	                }
                }
            }
        }

        // The level is won (result 2) when count reaches level entry 19. With entry 19 at 3, two
        // earlier buildings plus one cleared now end it.
        if (count >= Destructor.levelData[(Destructor.level * 41) + 19]) 
        {
            Destructor.levelResult = 2;
            
            Destructor.setState(110, false);
        } 
        else 
        {
            // Sound 5 plays only when the level goes on.
            if (freed && Destructor.state == 105 && Destructor.settings[2] == 1) 
            	SoundManager.play(5);
        }
	}

	/**
	 * Lowers health by amount outside of shield time, flags the bar to flash, and plays sound 15
	 * at most once per 250 ms.
	 */
	private static final void applyDamage(int amount) 
	{
	    // Damage applies only in state 105 and with shieldTimer at 0. A negative shieldTimer also
	    // blocks damage.
	    if (Destructor.state == 105 && Destructor.shieldTimer == 0) 
	    {
		    // Health is floored at 0, which checkLevelState treats as a wreck.
		    Destructor.health = Destructor.health - amount > 0 ? Destructor.health - amount : 0;
		    
		    // drawHud draws the health fill only on even hurtFlash values, starting with 6.
		    Destructor.hurtFlash = 6;
		    // The 250-ms limit shares lastSoundTime with the other sounds in this class.
		    if (Destructor.settings[2] == 1 && Destructor.lastSoundTime < (System.currentTimeMillis() - (250)))
		    {
		    	SoundManager.play(15); Destructor.lastSoundTime = System.currentTimeMillis();
		    }
	    }
	}

	/**
	 * Changes the score for destroying the tile at (x, y), based on the building it belongs to.
	 */
	private static final void updateScore(int x,int y) 
	{
	    // Only state 105 and levels whose entry 40 is 0 score.
	    if (Destructor.state == 105 && Destructor.levelData[(Destructor.level * 41) + 40] == 0) 
	    {
        	// The building id comes from bits 24-29 of the layer-1 tile.
        	int building = (Destructor.tiles[1][y][x] >>> 24 & 0x3F);

	        // A tile with id 63 changes nothing, apart from the floor at 0 below.
	        if (building != 63) 
	        {
	            // A building with entry 12 equal to 1 gives 25 points while it still has creatures
	            // to release (entry 6) and 100 after.
	            if (Destructor.buildings[(building * 14) + 12] == 1) 
	            {
	                if (Destructor.buildings[(building * 14) + 6] > 0) 
	                	Destructor.score += 25;
	                else 
	            		Destructor.score += 100;
	            } 
	            else 
	            {
	                // Other buildings take 500 points while creatures remain and 250 after.
	                if (Destructor.buildings[(building * 14) + 6] > 0) 
	                	Destructor.score -= 500;
	                else 
	                	Destructor.score -= 250;
	            }
	        }

            // The score never goes below 0: 300 - 500 gives 0.
            Destructor.score = Destructor.score < 0 ? 0 : Destructor.score;
	    }
	}

	/**
	 * Passes to updateUnitAt every creature of type 1 or 3 whose pixel position lies inside the
	 * cell (tx, ty).
	 */
	private static final void refreshUnitsAt(int tx,int ty) 
    {
        // The loop runs over every slot, including empty ones, which the type test filters out.
        for (int i = 0; i < Destructor.creatures.length / 8; i++) 
        {
            // The cell spans pixels tx * 16 to tx * 16 + 15; for tx 3 that is x 48 to 63.
            if ((Destructor.creatures[(i << 3)] == ((byte) 3) || Destructor.creatures[(i << 3)] == ((byte) 1)) 
            		&& Destructor.creatures[(i << 3) + 1] >= (tx << 4) && Destructor.creatures[(i << 3) + 1] <= ((tx + 1) << 4) - 1 && Destructor.creatures[(i << 3) + 2] >= (ty << 4) && Destructor.creatures[(i << 3) + 2] <= ((ty + 1) << 4) - 1) 
            {
            	// The creature is passed by its slot index.
            	updateUnitAt(i);
            }
        }
    }

	/**
	 * Stores eight ints of progress in record 3 for gameMode 0 and in record 4 otherwise. loadGame
	 * reads them back in the same order.
	 */
	public static final void saveGame(int level)
	{
		// The whole record is built in memory before saveRecord is called.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		
		try 
		{
			// The level written is the parameter, not Destructor.level, so the caller chooses
			// which level a resume starts at.
			out.writeInt(level);
			out.writeInt(Destructor.vehicle);
			out.writeInt(Destructor.stageScore);
			out.writeInt(Destructor.startScore);
			out.writeInt(Destructor.lives);
			out.writeInt(Destructor.timeBank);
			// The boolean is stored as 1 or 0 to keep every field a four-byte int.
			out.writeInt(Destructor.showMinimap ? 1 : 0);
			out.writeInt(Destructor.bonusState);
			
			// Each game mode keeps its own save, so saving in one mode never overwrites the other.
			if (Destructor.gameMode == 0) 
			{
				// An exception anywhere in the try ends the save silently, and then saveRecord is
				// not reached.
				Destructor.saveRecord(3, stream.toByteArray());
			} 
			else 
			{
				Destructor.saveRecord(4, stream.toByteArray());
			}
		} 
		catch (Exception e) {}
		finally 
		{
			// Closing an in-memory stream releases nothing outside the process; any error there is
			// ignored as well.
			try 
			{
				out.close();
				stream.close();
			} 
			catch (Exception e) {}
		}
	}

	/**
	 * Reads back the eight ints written by saveGame from the record of the current gameMode. It
	 * then clears the message flag and redraws the minimap from the current tiles.
	 */
	public static final void loadGame()
	{
		byte[] data;
		// The record number must match the one saveGame used for this mode.
		if (Destructor.gameMode == 0) 
		{
			data = Destructor.loadRecord(3);
		} 
		else 
		{
			data = Destructor.loadRecord(4);
		}
		
		// loadRecord's result is wrapped directly, so the record has to exist.
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(stream);
		
		// If the data ends early, the fields read so far take the new values and the rest keep
		// their old ones.
		try 
		{
			Destructor.level = in.readInt();
			Destructor.vehicle = in.readInt();
			Destructor.stageScore = in.readInt();
			// The fourth value, written from startScore, is read back into score.
			Destructor.score = in.readInt();
			Destructor.lives = in.readInt();
			Destructor.timeBank = in.readInt();
			// Any nonzero value turns the minimap on.
			Destructor.showMinimap = in.readInt() != 0;
			Destructor.bonusState = in.readInt();
		} 
		catch (Exception e) {}
		finally 
		{
			try 
			{
				in.close();
				stream.close();
			} 
			catch (Exception e) {}
		}
		
		// messageChanged is cleared here and drawMinimap repaints the minimap image at once. Both
		// happen whether the read succeeded or not.
		Destructor.messageChanged = 0;
		// The minimap is repainted from the tile grid as it is at this moment.
		drawMinimap(Destructor.minimapGraphics);
	}

	/**
	 * Counts down before play starts: countdown falls by one every five calls and its number is
	 * shown as the message. One call after it reaches 0, the state switches to 105.
	 */
	public static final void updateCountdown()
	{
		// This is the call after the countdown has ended: messageTimer is set to 4 and play
		// starts, and no new message is built.
		if (Destructor.countdown == 0) 
		{
			Destructor.messageTimer = 4;
			Destructor.setState(105, false);
			return;
		}
		
		// countdownTicks runs from 4 to 0, so with ticks at 4 a number stays on screen for five
		// calls.
		if (Destructor.countdownTicks > 0) 
		{
			Destructor.countdownTicks--;
		} 
		else 
		{
			// Ticks reset and the count drops, so 3 becomes 2 on this call.
			Destructor.countdownTicks = 4;
			Destructor.countdown--;
		}
		
		// While the count is positive the message is the number followed by three dots.
		if (Destructor.countdown > 0) 
		{
			// The message uses the same 70% width wrap as the other in-game messages.
			Destructor.messageLines = Destructor.wrapText(Destructor.countdown + "...", Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
		} 
		else 
		{
			// On the call where the count reaches 0, one of texts 133 to 137 replaces the number
			// for that call.
			switch (Destructor.random(0, 4)) 
			{
				case 0:
					Destructor.messageLines = Destructor.wrapText(Destructor.getText(133), Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
					break;
				case 1:
					Destructor.messageLines = Destructor.wrapText(Destructor.getText(134), Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
					break;
				case 2:
					Destructor.messageLines = Destructor.wrapText(Destructor.getText(135), Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
					break;
				case 3:
					Destructor.messageLines = Destructor.wrapText(Destructor.getText(136), Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
					break;
				case 4:
					Destructor.messageLines = Destructor.wrapText(Destructor.getText(137), Destructor.fonts[2], Destructor.canvasWidth - ((Destructor.canvasWidth * 30) / 100) - 5);
					break;
			}
		}
		
		// messageChanged is set on every call that builds a message, so the new text is picked up
		// each time.
		Destructor.messageChanged = 1;
	}
}
