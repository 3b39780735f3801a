/*
 * Keeps one level's tile layers and sprite records, cuts their graphics out of sheet images one
 * step per call, draws the visible window and answers collision queries. Loading runs
 * loadSheetImage until loadedSheets reaches 2, then loadSpriteSheet until it reaches 4, with
 * computeSize giving the total step count. A level then needs loadLevel, loadTiles for layer 0
 * before layer 1, and prepareSprites. Drawing and collision read the scroll and offset fields and
 * the firstVisible..lastVisible record window that the trim and extend methods move. currentSheet,
 * currentMode and currentCollisionFlags are scratch fields that each method overwrites.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap {

	/**
	 * One shared instance, so every caller of getInstance sees the same level state; release drops
	 * images and maps but keeps the instance.
	 */
	private static TileMap instance = null;
	public static TileMap getInstance() {
		if(instance == null)
			instance = new TileMap();

		return instance;
	}
	
	/**
	 * Bit flags of the collision masks and of the results of collideTile and checkCollision. A
	 * result of just FLAG_EMPTY means nothing at that point; a floor carries the player, a block
	 * stops him, a pipe can be climbed, a ledge is walked in row 4, and a window ledge opens the
	 * window above it.
	 */
	static final int FLAG_EMPTY					= 0x0001;
	static final int FLAG_FLOOR_LEFT			= 0x0002;
	static final int FLAG_FLOOR_RIGHT			= 0x0004;
	static final int FLAG_FLOOR					= 0x0002 | 0x0004;
	static final int FLAG_BLOCK_LEFT			= 0x0008;
	static final int FLAG_BLOCK_RIGHT			= 0x0010;
	static final int FLAG_BLOCK					= 0x0010 | 0x0008;
	static final int FLAG_PIPE_TOP				= 0x0020;
	static final int FLAG_LEDGE_LEFT			= 0x0040;
	static final int FLAG_LEDGE_RIGHT			= 0x0080;
	static final int FLAG_PIPE_BOTTOM			= 0x0100;
	static final int FLAG_LEDGE					= 0x0040 | 0x0080;
	static final int FLAG_PIPE					= 0x0020 | 0x0100;
	static final int FLAG_WINDOW				= 0x0200;
	
	/**
	 * The visible window in cells is 11 x 14, which is 176 x 224 px; drawTiles may add one more
	 * column and row for a partly scrolled edge.
	 */
	static final int TILE_COLUMNS				= 11;
	static final int TILE_NONE					= 0;
	static final int TILE_ROWS					= 14;
	
	static final int FRAME_SIZE					= 4;
	static final byte BYTE_MARKER				= 0x10;
	static final byte HALF_TILE					= 0x8;
	
	/**
	 * Number of tiles cut from each tile sheet. The same value is the cell value drawTiles skips,
	 * one past the last image index.
	 */
	static final int[] TILE_IMAGE_COUNTS = {
		 
		46,
		24
		
	};
	
	/**
	 * Per tile sheet, one mask per tile index. Each row holds one entry more than the sheet's tile
	 * count (47 and 25), so the skipped value 46 or 24 also has a mask: FLAG_EMPTY alone.
	 */
	static final int[][] COLLISION_MASKS = {
		{

			0x0006, 0x0006, 0x0006, 0x0001, 0x0001, 0x0008, 0x0006, 0x0010, 0x0008, 0x0001, 
			0x0001, 0x0008, 0x0018, 0x0010, 0x0008, 0x0204, 0x0202, 0x0012, 0x0018, 0x0001, 
			0x0001, 0x0001, 0x0001, 0x0010, 0x0001, 0x0001, 0x0001, 0x0001, 0x0001, 0x0006, 
			0x0001, 0x0001, 0x0001, 0x0001, 0x0006, 0x0001, 0x0001, 0x0001, 0x0001, 0x0001, 
			0x0001, 0x0001, 0x0004, 0x0206, 0x0206, 0x0002, 0x0001

		},
		{

			0x01C0, 0x0001, 0x0060, 0x0120, 0x0040, 0x0160, 0x0180, 0x00C0, 0x00C0, 0x0140, 
			0x0080, 0x01A0, 0x0120, 0x00A0, 0x00C0, 0x0120, 0x0020, 0x00E0, 0x0120, 0x0020, 
			0x0001, 0x0001, 0x0100, 0x01E0, 0x0001

		}
	};
	
	/**
	 * Per sprite mode, {x, y, width, height} of each image cut from /s<mode>.png; checkCollision
	 * also uses the width at index 2.
	 */
	static final int[][][] SPRITE_RECTS = {

		{

			{0,    0, 52, 33}, {52,    0, 45, 29}, {0, 33, 57, 24}, {58, 30, 32, 31}, {0, 61, 16, 16}, {17,
			61, 16, 16}, {34, 61, 16, 16}, {51, 61, 16, 16}

		},
		{

			{0,    0, 34, 38}, {35,    0, 34, 38}, {70, 0, 48, 32}, {0, 39, 34, 38}, {35, 39, 34, 38}, {70,
			33, 24, 33}, {96, 33, 22, 37}, {0, 78, 17, 24}, {71, 71, 32, 36}

		}
	};

	/**
	 * Indexed by sheet mode and sprite type. checkCollision only reacts to FLAG_FLOOR (6), which it ORs
	 * into its result.
	 */
	static final int[][] SPRITE_KINDS = {{6, 6, 6, 6, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1}};
	/**
	 * Per level: {cell count, rows, columns}. The count is rows times columns (40 * 12 = 480) and
	 * sizes the buffer in loadTiles.
	 */
	static final int[][] MAP_SIZES = {{480, 40, 12}, {960, 40, 24}, {1360, 40, 34}, {1800, 40, 45}};
	/**
	 * Per level, the tile sheet that each layer draws from and collides against.
	 */
	static final int[][] SHEET_INDEX = {{0, 1}, {0, 1}, {0, 1}, {0, 1}};
	/**
	 * Per level, the sprite mode of each layer, which picks the record layout used by drawSprites
	 * and the window methods.
	 */
	static final int[][] SHEET_MODES = {{0, 1}, {0, 1}, {0, 1}, {0, 1}};
	static final int[] SHEET_OFFSETS = {6, 15, 17, 22};
	/**
	 * Sprite images laid over mode-0 type-3 records in turn, one per drawSprites call.
	 */
	static final int[] ANIM_FRAMES = {4, 5, 6, 7};
	/**
	 * Per mode-1 record type, the sprite image for animation steps 0 to 3.
	 */
	static final int[][] ANIM_SEQUENCES = {{0, 3, 4, 1}, {5, 6, 8, 2}};
	/**
	 * Countdown start for state 4, during which a mode-1 record is hidden.
	 */
	static final int ANIM_DELAY = 30;
	
	private byte currentLevel = 0;
	/**
	 * Sheets fully cut so far: 0 and 1 count tile sheets, 2 and 3 sprite sheets, so 4 means
	 * loading is done.
	 */
	private byte loadedSheets = 0;
	/**
	 * frameCounter value at which the current sheet's first step runs.
	 */
	private int loadStart = 0;
	private int frameCounter = 0;
	private int totalSize = 0;
	private int tilesPerRow = 0;
	private int currentSheet = 0;
	private int sheetCount = 0;
	/**
	 * Mask of the cell under test. collideTile sets it before each collideTileFlags call, which
	 * reads it.
	 */
	private int currentCollisionFlags = 0;
	private int currentMode = 0;
	private int layerCount = 0;
	private int currentSpriteType = 0;
	private int currentCode = 0;
	/**
	 * Per layer, records [type, x, y, step, state]; mode 1 stores x and y in cells, other modes in
	 * pixels. This is the array held in LevelData.sprites, so writes here change it.
	 */
	private int[][][] spriteData = null;
	private byte[] buffer = null;
	/**
	 * tileData[layer][row][column] holds tile indexes into that layer's sheet.
	 */
	private byte[][][] tileData = null;
	
	Image sheetImage = null;
	Image[][] tileImages = null;
	Image[][] spriteImages = null;	// 精灵Image
	
	private int scrollX = 0;
	private int offsetX = 0;
	private int scrollY = 0;
	private int offsetY = 0;
	
	/**
	 * Inclusive per-layer range of record indexes walked by drawSprites, checkCollision and the
	 * window search in collideTileFlags.
	 */
	private int[] firstVisible = null;
	private int[] lastVisible = null;
	
	/**
	 * Counts loading steps: each sheet takes a load step, one step per image and a finishing step,
	 * so 2*2 + 46 + 24 + 2*2 + 8 + 9 = 95.
	 */
	public void computeSize() {

		totalSize = 0;
		
		totalSize += TILE_IMAGE_COUNTS.length << 1;

		for(int i = 0; i < TILE_IMAGE_COUNTS.length; i++) {

			totalSize += TILE_IMAGE_COUNTS[i];
		}

		totalSize += SPRITE_RECTS.length << 1;
		
		for(int i = 0; i < SPRITE_RECTS.length; i++) {

			totalSize += SPRITE_RECTS[i].length;
		}
	}
	
	/**
	 * Scans layer 0 row by row for cells 3 and 31 and writes one layer-1 record for each, so
	 * records come out sorted by y as the trim methods expect. Needs loadLevel and loadTiles(0)
	 * first. It stops once spriteData[1] is full, and records left unused keep their old contents.
	 */
	public void prepareSprites(int posY) {
		int i = 0;

		for(int y = 0; y < MAP_SIZES[currentLevel][1]; y++) {

			for(int x = 0; x < MAP_SIZES[currentLevel][2]; x++) {

				if(tileData[0][y][x] == 3 || tileData[0][y][x] == 31) {

					if(tileData[0][y][x] == 3) {

						// Tile 3 gives type 1 and tile 31 type 0; both start at step 0 and state
						// 0, hidden until collideTileFlags sets state 1.
						spriteData[1][i][0] = 1;

					} else if(tileData[0][y][x] == 31) {

						spriteData[1][i][0] = 0;
					}

					spriteData[1][i][1] = x;
					spriteData[1][i][2] = y;
					spriteData[1][i][3] = 0;
					spriteData[1][i++][4] = 0;
				}

				if(i == spriteData[1].length)
					break;
			}

			if(i == spriteData[1].length)
				break;
		}

		// Both bounds start at the last record after loadLevel, so this pulls firstVisible back
		// toward records near posY.
		for(int j = 0; j < layerCount; j++)
			trimLeft(posY, j);
	}
	
	private TileMap() {
			
	}
	
	public void release() {
		
		tileImages = null;
		tileData = null;
		sheetImage = null;
		spriteImages = null;
		firstVisible = null;
		lastVisible = null;
		
		System.gc();
	}
	
	/**
	 * Every level has two layers. Both bounds start at each list's last index, and currentMode is
	 * left at the last layer's mode. Call this before loadTiles and prepareSprites, which read
	 * currentLevel and the bounds.
	 */
	public void loadLevel(byte level) {
		
		currentLevel = level;
		
		sheetCount = SHEET_INDEX[currentLevel].length;
		layerCount = SHEET_MODES[currentLevel].length;
		
		firstVisible = new int[layerCount];
		lastVisible = new int[layerCount];
		
		spriteData = LevelData.sprites[currentLevel];
		
		for(int i = 0; i < layerCount; i++) {
			
			firstVisible[i] = spriteData[i].length - 1;
			lastVisible[i] = spriteData[i].length - 1;
			
			currentMode = SHEET_MODES[currentLevel][i];
		}
	}
	
	public int getWidth() {
		
		// The x cell count, index 2, which is the length of each tileData row.
		return MAP_SIZES[currentLevel][2];
	}
	
	public int getHeight() {
		
		// The y cell count, index 1, which is the number of tileData rows.
		return MAP_SIZES[currentLevel][1];
	}
	
	public byte getLoadState() {
		
		return loadedSheets;
	}
	
	public int getFrameCounter() {
		
		return frameCounter;
	}
	
	/**
	 * Restarts the sheet loaders. A sheet's first step runs only when frameCounter equals
	 * loadStart, which is set to 0 here.
	 */
	public void resetLoad(int frameCounter) {

		this.frameCounter = frameCounter;
		loadedSheets = 0;
		loadStart = 0;
	}
	
	public int getTotalSize() {
		
		return totalSize;
	}
	
	public int getSheetCount() {
		
		return sheetCount;
	}
	
	public int getLayerCount() {
		
		return layerCount;
	}
	
	public int getScrollX() {
		
		return scrollX;
	}

	public void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}
	
	public int getOffsetX() {
		
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	
	public int getScrollY() {
		
		return scrollY;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}
	
	public int getOffsetY() {
		
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
	
	/**
	 * Reads /f<level>_<layer>.map as one byte per cell. Layer 0 must load first because it
	 * reallocates tileData. The read goes on until the layer is full; bytes that a missing or short
	 * resource or a failed read leave unfilled stay 0, so those cells become tile 0.
	 */
	public void loadTiles(int layerIndex) {
		
		currentSheet = SHEET_INDEX[currentLevel][layerIndex];
		
		try {

			buffer = null;
			buffer = new byte[MAP_SIZES[currentLevel][0]];
			
			// For example, level 2 layer 1 reads /f2_1.map.
			InputStream is = getClass().getResourceAsStream( "/f" + currentLevel + "_" + layerIndex + ".map");
			new DataInputStream( is).readFully( buffer);
			is.close();
		} catch( Exception e) {

		}

		// Only layer 0 allocates the outer array; loadTiles(1) relies on it already existing.
		if(layerIndex == 0) {
		
			tileData = null;
			tileData = new byte[sheetCount][][];
		}

		tileData[layerIndex] = new byte[MAP_SIZES[currentLevel][1]][MAP_SIZES[currentLevel][2]];			

		// Row j starts at byte j * columns; in level 0 (12 columns), row 2 is bytes 24 to 35.
		for(int j = 0; j < MAP_SIZES[currentLevel][1]; j++)
			System.arraycopy( buffer, j * MAP_SIZES[currentLevel][2], tileData[layerIndex][j], 0, MAP_SIZES[currentLevel][2]);

		buffer = null;
		System.gc();
	}
	
	/**
	 * One step per call, chosen by frameCounter - loadStart: 0 loads /f<loadedSheets>.png, 1 up to
	 * the count each cut one 16 x 16 tile, and the next finishes the sheet. A 46-tile sheet
	 * therefore takes 48 calls. loadedSheets must stay below 2 here.
	 */
	public void loadSheetImage() {

		if(frameCounter - loadStart == 0) {

			currentSheet = loadedSheets;

			try {
				
				sheetImage = null;
				sheetImage = Image.createImage("/f" + currentSheet + ".png");
				
			} catch (IOException e) {
				
				
			}

			// Sheet 0 allocates the outer array, so sheets load in order 0 then 1.
			if(currentSheet == 0) {
				
				tileImages = new Image[TILE_IMAGE_COUNTS.length][];
			}

			// Tiles are read row by row. A 160 px wide sheet gives 10 per row, and index 23 then
			// comes from x 48, y 32.
			tilesPerRow = sheetImage.getWidth() / 16;
			tileImages[currentSheet] = new Image[TILE_IMAGE_COUNTS[currentSheet]];

			frameCounter++;

		} else if(frameCounter - loadStart <= TILE_IMAGE_COUNTS[currentSheet]) {

			int index = frameCounter - loadStart - 1;
			tileImages[currentSheet][index] = Image.createImage(sheetImage, (index % tilesPerRow) * 16, (index / tilesPerRow) * 16, 16, 16, Sprite.TRANS_NONE);
			frameCounter++;

		} else {

			// Drops the sheet image once its tiles are cut, and moves loadStart so the next call
			// begins the next sheet.
			sheetImage = null;
			loadedSheets++;
			frameCounter++;
			loadStart = frameCounter;
			System.gc();
		}
	}
	
	/**
	 * Draws the 11 x 14 window whose top-left cell is (scrollX, scrollY), shifted up and left by
	 * offsetX and offsetY px; cells equal to the sheet's tile count stay empty. An extra column is
	 * drawn when offsetX > 0 and an extra row when offsetY > 4, so scrollX + 11 and scrollY + 14
	 * must then be inside the map.
	 */
	final void drawTiles(Graphics g, int layerIndex) {

		currentSheet = SHEET_INDEX[currentLevel][layerIndex];
		
		for(int i = 0; i < TILE_COLUMNS; i++) {

			for(int j = 0; j < TILE_ROWS; j++) {
				
				// For example, scrollX 3 with offsetX 5 puts map column 3 at screen x -5.
				if(tileData[layerIndex][scrollY + j][scrollX + i] != TILE_IMAGE_COUNTS[currentSheet])
					g.drawImage(tileImages[currentSheet][tileData[layerIndex][scrollY + j][scrollX + i]], (i * 16) - offsetX, (j * 16) - offsetY, Graphics.TOP | Graphics.LEFT);

				if(j == TILE_ROWS - 1 && offsetY > 4) {
					
					if(tileData[layerIndex][scrollY + j + 1][scrollX + i] != TILE_IMAGE_COUNTS[currentSheet])
						g.drawImage(tileImages[currentSheet][tileData[layerIndex][scrollY + j + 1][scrollX + i]], (i * 16) - offsetX, ((j + 1) * 16) - offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			if(i == TILE_COLUMNS - 1 && offsetX > 0) {
				
				for(int j = 0; j < TILE_ROWS; j++) {
					
					if(tileData[layerIndex][scrollY + j][scrollX + i + 1] != TILE_IMAGE_COUNTS[currentSheet])
						g.drawImage(tileImages[currentSheet][tileData[layerIndex][scrollY + j][scrollX + i + 1]], ((i + 1) * 16) - offsetX, (j * 16) - offsetY, Graphics.TOP | Graphics.LEFT);

					if(j == TILE_ROWS - 1 && offsetY > 4) {
						
						if(tileData[layerIndex][scrollY + j + 1][scrollX + i + 1] != TILE_IMAGE_COUNTS[currentSheet])
							g.drawImage(tileImages[currentSheet][tileData[layerIndex][scrollY + j + 1][scrollX + i + 1]], ((i + 1) * 16) - offsetX, ((j + 1) * 16) - offsetY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
	
	/**
	 * Tests the pixel point against its cell and, when x lies exactly on a cell boundary, also
	 * against the cell to its left. The result always has FLAG_EMPTY set, and a y outside the map
	 * gives just 1. Division truncates, so x from -15 to -1 maps to cell 0.
	 */
	final int collideTile(FrameAnimation spriteAnimation, int x, int y, int layerIndex) {

		// For example, x 32, y 40 gives cell (2, 2), and since 32 % 16 is 0, cell (1, 2) is tested
		// too.
		int i = x / 16;
		int j = y / 16;
		int flags = FLAG_EMPTY;

		currentSheet = SHEET_INDEX[currentLevel][layerIndex];

		if(j >= 0 && j < MAP_SIZES[currentLevel][1]) { 

			if(i >= 0 && i < MAP_SIZES[currentLevel][2]) {

				currentCollisionFlags = COLLISION_MASKS[currentSheet][tileData[layerIndex][j][i]];
				flags |= collideTileFlags(spriteAnimation, x, y, i, j);
			}

			if(x % 16 == 0) {

				// The i > 0 test keeps x = 0 from reaching column -1.
				if(i > 0 && i < MAP_SIZES[currentLevel][2]) {

					i--;
					currentCollisionFlags = COLLISION_MASKS[currentSheet][tileData[layerIndex][j][i]];
					flags |= collideTileFlags(spriteAnimation, x, y, i, j);
				}
			}
		}

		return flags;
	}

	/**
	 * Checks one cell's mask using dx = x - i*16 and dy = y - j*16. The horizontal reach widens
	 * with the sprite's width: for width 16 the left half spans dx in (-8, 16) and the right half
	 * dx in (0, 24).
	 */
	final int collideTileFlags(FrameAnimation spriteAnimation, int x, int y, int i, int j) {

		int flags = FLAG_EMPTY;

		// Pipe top matches only at the cell's centre (dx 8) with dy from 0 to 8, and it reports
		// both pipe bits.
		if((currentCollisionFlags & FLAG_PIPE_TOP) != 0) {

			if(y - j * 16 <= HALF_TILE && y - j * 16 >= 0) {

				if(x - i * 16 == HALF_TILE) {

					if((currentCollisionFlags & FLAG_PIPE_TOP) != 0)
						flags |= FLAG_PIPE;
				}
			}
		}

		// left half of the tile
		if(((currentCollisionFlags & FLAG_FLOOR_LEFT) != 0) || ((currentCollisionFlags & FLAG_BLOCK_LEFT) != 0) || ((currentCollisionFlags & FLAG_LEDGE_LEFT) != 0)) {

			if(x - i * 16 > -(spriteAnimation.width >> 1) && x - i * 16 < (16 + spriteAnimation.width) >> 1) {
			
				// At dy exactly 8, each half gives one flag: floor before block before ledge. Mask
				// 0x0012 gives floor on the left and block on the right.
				if(y - j * 16 == HALF_TILE) {
			
					if((currentCollisionFlags & FLAG_FLOOR_LEFT) != 0) {

						flags |= FLAG_FLOOR;

					} else if((currentCollisionFlags & FLAG_BLOCK_LEFT) != 0) {

						flags |= FLAG_BLOCK;

					} else if((currentCollisionFlags & FLAG_LEDGE_LEFT) != 0) {

						flags |= FLAG_LEDGE;
					}

				} else if(y - j * 16 <= 16 && y - j * 16 > HALF_TILE) {
					
					if((currentCollisionFlags & FLAG_FLOOR_LEFT) != 0 &&
						(currentCollisionFlags & FLAG_BLOCK_LEFT) != 0) 
							
						flags |= FLAG_BLOCK;

				} else if(y - j * 16 < HALF_TILE && y - j * 16 >= 0) {

					if((currentCollisionFlags & FLAG_BLOCK_LEFT) != 0)
						flags |= FLAG_BLOCK;
				}
			}
		}

		// right half of the tile
		if(((currentCollisionFlags & FLAG_FLOOR_RIGHT) != 0) || 
			((currentCollisionFlags & FLAG_BLOCK_RIGHT) != 0) || 
			((currentCollisionFlags & FLAG_LEDGE_RIGHT) != 0)) {

			if(x - i * 16 > ((16 - spriteAnimation.width) >> 1) && x - i * 16 < 16 + (spriteAnimation.width >> 1)) {

				if(y - j * 16 == HALF_TILE) {
					
					if((currentCollisionFlags & FLAG_FLOOR_RIGHT) != 0) {

						flags |= FLAG_FLOOR;

					} else if((currentCollisionFlags & FLAG_BLOCK_RIGHT) != 0) {

						flags |= FLAG_BLOCK;

					} else if((currentCollisionFlags & FLAG_LEDGE_RIGHT) != 0) {

						flags |= FLAG_LEDGE;
					}

				} else if(y - j * 16 <= 16 && y - j * 16 > HALF_TILE) {
					
					if((currentCollisionFlags & FLAG_FLOOR_RIGHT) != 0 &&
						(currentCollisionFlags & FLAG_BLOCK_RIGHT) != 0)

						flags |= FLAG_BLOCK;

				} else if(y - j * 16 < HALF_TILE && y - j * 16 >= 0) {

					if((currentCollisionFlags & FLAG_BLOCK_RIGHT) != 0)
						flags |= FLAG_BLOCK;
				}
			}
		}

		// Pipe bottom matches at dx 8 with dy from 8 to 16, so at dy 8 both pipe tests can match.
		if((currentCollisionFlags & FLAG_PIPE_BOTTOM) != 0) {

			if(y - j * 16 <= 16 && y - j * 16 >= HALF_TILE) {

				if(x - i * 16 == HALF_TILE) {

					if((currentCollisionFlags & FLAG_PIPE_BOTTOM) != 0)
						flags |= FLAG_PIPE;
				}
			}
		}

		if((currentCollisionFlags & FLAG_WINDOW) != 0) {
			
			// The window's reach spans both halves, (-w/2, 16 + w/2), which is (-8, 24) for width
			// 16.
			if(x - i * 16 > -(spriteAnimation.width >> 1) && x - i * 16 < 16 + (spriteAnimation.width >> 1)) {
				
				if(y - j * 16 == HALF_TILE) {
	
					flags |= FLAG_WINDOW;
	
					// Wakes the first visible layer-1 record still in state 0 whose x cell is i or
					// i - 1 and whose y cell is two rows up. A window ledge at (5, 10) matches x 4
					// or 5 with y 8. State 1 starts its animation in drawSprites.
					for(int k = firstVisible[1]; k <= lastVisible[1]; k++) {
						
						if(spriteData[1][k][4] == 0 && (spriteData[1][k][1] == i || spriteData[1][k][1] + 1 == i) && spriteData[1][k][2] == j - 2) {
							
							spriteData[1][k][4]++;
							
							break;
						}
					}
				}
			}
		}

		return flags;
	}

	/**
	 * Uses the same stepping as loadSheetImage, for /s<mode>.png with mode = loadedSheets - 2, so
	 * it runs after both tile sheets and must stop when loadedSheets reaches 4. Mode 0 takes 10
	 * calls and mode 1 takes 11.
	 */
	public void loadSpriteSheet() {
		
		if(frameCounter - loadStart == 0) {

			currentMode = loadedSheets - TILE_IMAGE_COUNTS.length;

			try {
				
				sheetImage = null;
				sheetImage = Image.createImage("/s" + currentMode + ".png");
				
			} catch (IOException ioException) {
				
				
			}

			if(currentMode == 0) {
				
				spriteImages = new Image[SPRITE_RECTS.length][];
			}
			
			spriteImages[currentMode] = new Image[SPRITE_RECTS[currentMode].length];

			frameCounter++;

		} else if(frameCounter - loadStart <= SPRITE_RECTS[currentMode].length) {

			int i = frameCounter - loadStart - 1;
			spriteImages[currentMode][i] = Image.createImage(sheetImage,
				SPRITE_RECTS[currentMode][i][0],
				SPRITE_RECTS[currentMode][i][1],
				SPRITE_RECTS[currentMode][i][2],
				SPRITE_RECTS[currentMode][i][3],
				Sprite.TRANS_NONE);

			frameCounter++;

		} else {

			sheetImage = null;
			loadedSheets++;
			frameCounter++;
			loadStart = frameCounter;
			System.gc();
		}
	}

	/**
	 * Moves firstVisible back while the previous record's y exceeds posY - 224 px (14 tiles), which
	 * assumes records are sorted by y. Mode 1 scales y from cells to pixels.
	 */
	final void trimLeft(int posY, int layerIndex) {

		currentMode = SHEET_MODES[currentLevel][layerIndex];

		// Only firstVisible moves here. For example, in mode 1 with posY 400, it steps back while
		// the previous y cell is 12 or more, since 12 * 16 > 176.
		while(firstVisible[layerIndex] > 0 && (currentMode == 1 ?
			posY - TileMap.TILE_ROWS * 16 < spriteData[layerIndex][firstVisible[layerIndex] - 1][2] * 16 :
			posY - TileMap.TILE_ROWS * 16 < spriteData[layerIndex][firstVisible[layerIndex] - 1][2])) {

			firstVisible[layerIndex]--;
		}
	}

	/**
	 * Acts only when screenY is 112. Moves both bounds toward the start of the list. firstVisible
	 * goes back while the previous y exceeds posY - 160 (mode 1) or posY - 144 (other modes).
	 * lastVisible goes back while it exceeds posY + 112.
	 */
	final void trimWindow(int posY, int screenY, int layerIndex) {

		if(screenY == 112) {

			currentMode = SHEET_MODES[currentLevel][layerIndex];

			if(currentMode == 1) {

				// For example, in mode 1 with posY 400, firstVisible steps back while the previous
				// y cell is 16 or more (over 240 px), and lastVisible while it is 33 or more (over
				// 512 px).
				while(firstVisible[layerIndex] > 0 && 
					posY - 160 < spriteData[layerIndex][firstVisible[layerIndex] - 1][2] * 16) {

					firstVisible[layerIndex]--;
				}

				while(lastVisible[layerIndex] > 0 && 
					posY + 112 < spriteData[layerIndex][lastVisible[layerIndex] - 1][2] * 16) {

					lastVisible[layerIndex]--;
				}

			} else {

				while(firstVisible[layerIndex] > 0 && 
					posY - 144 < spriteData[layerIndex][firstVisible[layerIndex] - 1][2]) {

					firstVisible[layerIndex]--;
				}

				while(lastVisible[layerIndex] > 0 && 
					posY + 112 < spriteData[layerIndex][lastVisible[layerIndex] - 1][2]) {

					lastVisible[layerIndex]--;
				}
			}
		}
	}

	/**
	 * Moves both bounds toward the end of the list. Its start limits, posY - 144 and posY - 128, lie
	 * 16 px above those in trimWindow.
	 */
	final void extendWindow(int posY, int screenY, int layerIndex) {

		if(screenY == 112) {

			currentMode = SHEET_MODES[currentLevel][layerIndex];

			if(currentMode == 1) {

				// For example, in mode 1 with posY 400, firstVisible advances while the next y
				// cell is below 16 (256 px), and lastVisible while it is below 32 (512 px), which
				// lines up with trimWindow's limits. Bounds stop at the last index.
				while(firstVisible[layerIndex] < spriteData[layerIndex].length - 1 && 
					spriteData[layerIndex][firstVisible[layerIndex] + 1][2] * 16 < posY - 144) {

					firstVisible[layerIndex]++;
				}

				while(lastVisible[layerIndex] < spriteData[layerIndex].length - 1 && 
					spriteData[layerIndex][lastVisible[layerIndex] + 1][2] * 16 < posY + 112) {

					lastVisible[layerIndex]++;
				}

			} else {

				while(firstVisible[layerIndex] < spriteData[layerIndex].length - 1 && 
					spriteData[layerIndex][firstVisible[layerIndex] + 1][2] < posY - 128) {

					firstVisible[layerIndex]++;
				}

				while(lastVisible[layerIndex] < spriteData[layerIndex].length - 1 && 
					spriteData[layerIndex][lastVisible[layerIndex] + 1][2] < posY + 112) {

					lastVisible[layerIndex]++;
				}
			}
		}
	}

	/**
	 * drawSprites moves states 1, 3 and 4 on by itself but never leaves state 2, so a record waits
	 * there for this call to reach state 3.
	 */
	final void incrementSpriteState(int i) {

		spriteData[1][i][4]++;
	}

	/**
	 * Mode-1 records run through states: 0 hidden, 1 steps forward through ANIM_SEQUENCES, 2
	 * holds, 3 steps back, 4 hidden while counting down. Each call draws first and then advances
	 * one step. Other modes draw at their stored pixel position.
	 */
	final void drawSprites(Graphics graphics, int layerIndex, FrameAnimation[] spriteAnimations) {

		currentMode = SHEET_MODES[currentLevel][layerIndex];

		for(int i = firstVisible[layerIndex]; i <= lastVisible[layerIndex]; i++) {

			currentSpriteType = spriteData[layerIndex][i][0];

			if(currentMode == 1) {

				if(spriteData[layerIndex][i][4] != 0) {

					if(spriteData[layerIndex][i][4] != 4) {

						// Centred at x (x + 1) * 16, with its top at y * 16 plus 8 for type 1.
						// Cell (4, 8) of type 1 lands at map pixel (80, 136) before scrolling.
						graphics.drawImage(spriteImages[layerIndex][ANIM_SEQUENCES[spriteData[layerIndex][i][0]][spriteData[layerIndex][i][3]]], 
														(((spriteData[layerIndex][i][1] + 1) * 16)) - (scrollX * 16) - offsetX,
														((spriteData[layerIndex][i][2] * 16) + (spriteData[layerIndex][i][0] * 8)) - (scrollY * 16) - offsetY, 
														Graphics.TOP | Graphics.HCENTER);
		
						
						// At steps 2 and 3 (length 4 minus 2), image 7 is added with its bottom at
						// (y + 2) * 16 + 8.
						if(spriteData[layerIndex][i][3] >= ANIM_SEQUENCES[spriteData[layerIndex][i][0]].length - 2) {

							graphics.drawImage(spriteImages[layerIndex][7], (((spriteData[layerIndex][i][1] + 1) * 16)) - (scrollX * 16) - offsetX,
												((spriteData[layerIndex][i][2] + 2) * 16) + 8 - (scrollY * 16) - offsetY, 
												Graphics.BOTTOM | Graphics.HCENTER);
						}
					}

					// State 1 reaches step 3 after three calls; the fourth moves to state 2 and
					// enables spriteAnimations[i], so that array must be indexed like this layer's
					// records.
					if(spriteData[layerIndex][i][4] == 1) {

						if(spriteData[layerIndex][i][3] < ANIM_SEQUENCES[spriteData[layerIndex][i][0]].length - 1) {

							spriteData[layerIndex][i][3]++;

						} else {

							spriteData[layerIndex][i][4]++;
							spriteAnimations[i].setEnabled(true);
						}

					} else if(spriteData[layerIndex][i][4] == 3) {

						if(spriteData[layerIndex][i][3] > 0) {

							spriteData[layerIndex][i][3]--;

						} else {

							// The step field is reused as a countdown: 30 decrements plus one more
							// call, 31 calls in state 4, after which state 0 lets a window ledge
							// wake the record again.
							spriteData[layerIndex][i][4] = 4;
							spriteData[layerIndex][i][3] = ANIM_DELAY;
						}

					} else if(spriteData[layerIndex][i][4] == 4) {

						if(spriteData[layerIndex][i][3] > 0) {

							spriteData[layerIndex][i][3]--;

						} else {

							spriteData[layerIndex][i][4] = 0;
						}
					}
				}
				
			} else {

				// Other modes store top-left pixel coordinates, so only scroll cells times 16 and
				// the offset are subtracted.
				graphics.drawImage(spriteImages[layerIndex][currentSpriteType], spriteData[layerIndex][i][1] - scrollX * 16 - offsetX, 
												spriteData[layerIndex][i][2] - scrollY * 16 - offsetY, Graphics.TOP | Graphics.LEFT);

				if(currentMode == 0) {

					// Type 3 gets an overlay at (+13, +9) that cycles through images 4, 5, 6, 7
					// and back to 4.
					if(currentSpriteType == 3) {

						graphics.drawImage(spriteImages[layerIndex][ANIM_FRAMES[spriteData[layerIndex][i][3]]], 
													spriteData[layerIndex][i][1] - scrollX * 16 - offsetX + 13,
													spriteData[layerIndex][i][2] - scrollY * 16 - offsetY + 9, 
													Graphics.TOP | Graphics.LEFT);
						
						if(spriteData[layerIndex][i][3] < ANIM_FRAMES.length - 1) {
							
							spriteData[layerIndex][i][3]++;
							
						} else {
							
							spriteData[layerIndex][i][3] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Only sprites whose code is FLAG_FLOOR count. A hit needs x strictly inside the rectangle's width and
	 * y exactly 8 px below its top, and gives FLAG_EMPTY | FLAG_FLOOR = 7. The tables are indexed by mode, not by
	 * layer.
	 */
	final int checkCollision(int x, int y, int layerIndex) {

		// For example, a mode-0 type-0 record at (100, 50) is 52 wide, so x from 101 to 151 with y
		// 58 returns 7.
		int flags = FLAG_EMPTY;

		currentMode = SHEET_MODES[currentLevel][layerIndex];

		for(int i = firstVisible[layerIndex]; i <= lastVisible[layerIndex]; i++) {

			currentSpriteType = spriteData[layerIndex][i][0];
			currentCode = SPRITE_KINDS[currentMode][currentSpriteType];
			
			// SPRITE_KINDS gives 6 only for mode 0, types 0 to 3.
			if(currentCode == FLAG_FLOOR) {

				if(x - spriteData[layerIndex][i][1] > 0 && x - spriteData[layerIndex][i][1] < SPRITE_RECTS[currentMode][currentSpriteType][2]) {

					if(y - spriteData[layerIndex][i][2] == HALF_TILE) {

						flags |= currentCode;
					}
				}
			}
		}

		return flags;
	}
}
