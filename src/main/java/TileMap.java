import javax.microedition.lcdui.Graphics;

final class TileMap {

	/**
	 * Reference to game screen
	 */
	private GameScreen state;

	/**
	 * Reference to midlet
	 */
	private SorrowMIDlet midlet;

	/**
	 * Reference to player
	 */
	private PlayerState player;

	/**
	 * Flag whether tilemap is prepared for use
	 */
	boolean ready;

	/**
	 * Room types (in stages 0 and 9, +64 when status is 9) drawn without the block backdrop
	 */
	private static byte[] noBackdropTypes = {0, 2, 9, 12, 15, 64, 65, 82, 87};

	/**
	 * Image slot of the block backdrop
	 */
	private int blockResource;

	/**
	 * Target areas whose exits are cut off in the current stage;
	 * bit 0x40 selects target stage 9 instead of 0
	 */
	private static byte[] closedTargets = {1, 2, 4, 8, 11, 14, 16, 17, 19, 22, 23, 24, 26, 27, 28, 30, 31, 33, 36, 41, 43, 44, 82, 86, 88, 89};

	/**
	 * Direction of scrolling during last camera update
	 * - 0x01 = moved left
	 * - 0x02 = moved right
	 * - 0x04 = moved up
	 * - 0x08 = moved down
	 */
	private int moveFlags;

	/**
	 * Bit mask of stages whose area data is not loaded
	 */
	private short hiddenMask;

	/**
	 * One byte per area
	 */
	byte[] pickupFlags;

	/**
	 * Number of areas counted for the explored percentage
	 */
	private int totalCount;

	/**
	 * Offset of the current area's entry in its stage data
	 */
	private int entryOffset = 0;

	/**
	 * Stage whose data holds the current area's entry
	 */
	private int mapIndex = 0;

	/**
	 * Bitsets of seen areas (0-289)
	 */
	int[] seenBits;

	/**
	 * Exits of the current area, four ints each: x, y, target stage, target area
	 */
	private int[] hitRegions;

	/**
	 * Amount of exits in current area
	 */
	private int hitRegionCount;

	/**
	 * Number of areas in each stage
	 */
	private static byte[] entryCounts = {45, 17, 22, 29, 22, 15, 35, 56, 23, 26, 11};

	/**
	 * Explored percentage: whole percent and tenths
	 */
	byte percentTens;
	byte percentOnes;

	/**
	 * Room info per area (stage 9 starts at index 45):
	 * - bits 10-15 - block id
	 * - bits 6-9 - status byte
	 * - bits 0-5 - room type
	 */
	private static short[] tileInfo = {0, 16385, 2, 3, 16388, 5, 3, 16388, 21, 9, 3, 41, 12, 13, 16398, 15, 16, 17, 18, 19,
			20, 21, 18, 25, 18, 25, 18, 16388, 16388, 16388, 16388, 16398, 16388, 33, 16388, 35, 16398, 18, 38, 40, 40,
			41, 16, 5, 44, 9792, 9793, 9794, 9795, 9796, 9797, 9798, 9799, 9800, 9801, 9806, 9803, 9804, 9805, 9806,
			9807, 9808, 9808, 9810, 9811, 9812, 9812, 16398, 9815, 16388, 16385};

	/**
	 * Area data of each stage
	 */
	private byte[][] mapData;

	/**
	 * Size of one minimap cell in units (8 tiles)
	 */
	private int blockSize;

	/**
	 * Shake animation frames left
	 */
	private int jitterFrames;

	/**
	 * Size of a 16px tile in units
	 */
	int cellSize;

	/**
	 * Size of margin around tiles  (cellSize/4)
	 */
	int margin;

	/**
	 * Map dimensions in tiles
	 */
	int mapWidth;
	int mapHeight;

	/**
	 * Tile count of map (mapWidth * mapHeight)
	 */
	private int tileCount;

	private int scrollY;

	/**
	 * Tile indices for current area
	 */
	private byte[] tileIndices;

	/**
	 * Tile keys (each unique tile in tile map is given an id for tile lookup)
	 */
	private byte[] tileKeys;

	/**
	 * Image slots of tiles, by key
	 */
	private static byte[] tileImageIds = new byte[32];

	/**
	 * Width of current area in minimap cells
	 */
	private int gridWidth;

	/**
	 * Height of current area in minimap cells
	 */
	int gridHeight;

	/**
	 * Dimensions of current area in units
	 */
	int pixelWidth;
	int pixelHeight;

	/**
	 * Dimensions of visible area in tiles
	 */
	int viewWidth;
	private int viewHeight;

	/**
	 * Visible width in pixels minus one tile
	 */
	private int viewSpanX;

	/**
	 * Visible height in pixels minus one tile
	 */
	int viewSpanY;

	/**
	 * X offset of the viewport
	 */
	int viewOriginX;

	/**
	 * Visible size in units minus one tile
	 */
	int scrollRangeX;
	int scrollRangeY;


	/**
	 * Hit flags of each tile, 16 bytes per tile
	 */
	private byte[] hitData;

	/**
	 * Viewport height in units
	 */
	private int viewHeightPx;

	/**
	 * Camera position
	 */
	int cameraX;
	int cameraY;

	/**
	 * Previous camera position
	 */
	private int prevX;
	private int prevY;

	/**
	 * Target camera position (the camera moves toward it)
	 */
	private int targetX;
	private int targetY;

	/**
	 * Camera scroll bounds
	 */
	private int maxX;
	private int maxY;
	private int minY;

	/**
	 * Set on load; the next setTargetPosition snaps the camera.
	 */
	private boolean firstFrame;

	/**
	 * Temp values relevant for minimap
	 */
	private int minimapScrollMin = 0;
	private int minimapScrollMax = 0;
	int minimapScroll = 0;

	/**
	 * False for the room types listed in noBackdropTypes.
	 */
	private boolean useBackdrop;

	/**
	 * Associates this tilemap with the parent game state and MIDlet references.
	 */
	final void attachState(GameScreen owner) {
		state = owner;
		midlet = GameScreen.midlet;
		player = GameScreen.player;
	}

	/**
	 * Loads the current area, marks it seen, cuts off exits,
	 * reads the area's exits and computes the explored percentage.
	 *
	 * Returns success flag
	 */
	final boolean loadArea() {
		int i;
		firstFrame = true;
		cameraX = targetX = cameraY = targetY = 0;

		// setup map board and tile graphics
		loadLevel();
		markSeen(GameScreen.stage, GameScreen.area);
		closeExits(2, 13, 2);
		closeExits(0, 1, 0);
		closeExits(9, 25, 9);

		for (i = 0; i < closedTargets.length; i++) {
			closeExits(GameScreen.stage, closedTargets[i] & 63, (closedTargets[i] & 64) != 0 ? 9 : 0);
		}

		// read the exits of the current area
		{
			int stage = GameScreen.stage;
			int j = entryOffset + 4;
			int entries = mapData[stage][j] >> 4 & 15;
			int n = 0;
			hitRegionCount = entries;
			for (j++; n < entries; j += 7) {
				byte value = mapData[stage][j];
				int exitY = value & 15;
				int exitX = value >> 4 & 15;
				if (exitX == 15) {
					exitX = -1;
				}
				if (exitY == 15) {
					exitY = -1;
				}
				value = mapData[stage][j + 1];
				// A target stage of 10 or more gets unreachable coordinates here.
				if (value >= 10) {
					exitY = 0x7fffffff;
					exitX = 0x7fffffff;
				}
				// hitRegions holds 32 ints, so at most 8 exits per area fit.
				hitRegions[n << 2] = exitX;
				hitRegions[(n << 2) + 1] = exitY;
				hitRegions[(n << 2) + 2] = value;
				hitRegions[(n << 2) + 3] = mapData[stage][j + 2];
				n++;
			}
		}
		// count seen areas
		int n = 0;
		// 290 is the area count of stages 0-9 (45 + ... + 26). Stage 10's 11 areas are outside
		// this range.
		for (i = 0; i < 290; i++) {
			if ((seenBits[i >> 5] & 1 << (i & 31)) != 0) {
				n++;
			}
		}
		// The value is in tenths of a percent. For example, 13 seen of 40 gives 325, stored as 32
		// and 5.
		n = SorrowMIDlet.clamp(n * 1000 / totalCount, 0, 1000);
		percentTens = (byte) (n / 10);
		percentOnes = (byte) (n % 10);
		SorrowMIDlet.collectGarbage();
		state.restartPending = true;
		return true;
	}

	final boolean loadResources() {
		viewWidth = 9;
		viewHeight = 7;
		seenBits = new int[10];
		pickupFlags = new byte[290];

		hitRegions = new int[32];

		byte i;
		cellSize = state.toUnits(128);
		// One 16px tile is an eighth of 128px, rounded up.
		cellSize = SorrowMIDlet.ceilDiv(cellSize, 8);
		// The status line sits 5.5 tiles down.
		state.statusY = cellSize * viewHeight - cellSize * 3 / 2;
		state.displayScale = state.toScreenY(state.statusY);

		markSeen(0, 0);
		// 0x5fe sets bits 1-8 and 10, so only the data of stages 0 and 9 is loaded.
		hiddenMask = 0x5fe;
		mapData = new byte[10][];
		for (i = 0, totalCount = 0; i < entryCounts.length; i++) {
			if ((hiddenMask & 1 << i) != 0) {
				continue;
			}
			totalCount += entryCounts[i];
			if (i == 5) {
				totalCount -= 3;
			}
			GameScreen.midlet.setBasePath("");
			StringBuffer name = new StringBuffer("o").append(i).append(".bin");
			// The first call's result sizes the array and the second fills it.
			mapData[i] = new byte[midlet.loadResource("om", name.toString(), null, true, 0, 0)];
			midlet.loadResource("om", name.toString(), mapData[i], false, 0, 0);
		}

		totalCount--;
		totalCount = 40;

		closeExitsInto(10);
		closeExitsInto(8);
		closeExitsInto(7);
		closeExitsInto(6);
		closeExitsInto(5);
		closeExitsInto(4);
		closeExitsInto(3);
		closeExitsInto(2);
		closeExitsInto(1);

		GameScreen.midlet.setBasePath("");
		hitData = new byte[midlet.loadResource("map", "hit_lib_v1.hit", null, true, 0, 0)];
		midlet.loadResource("map", "hit_lib_v1.hit", hitData, false, 0, 0);

		return true;
	}

	final boolean releaseTables() {
		mapData = null;
		hitData = null;
		return true;
	}

	final void setTargetPosition(int x, int y) {
		targetX = SorrowMIDlet.clamp(x, 0, maxX);
		targetY = SorrowMIDlet.clamp(y, 0, maxY);

		// The first target after a load snaps the camera instead of easing toward it.
		if (firstFrame) {
			state.restartPending = true;
			cameraX = targetX;
			cameraY = targetY;
			firstFrame = false;
		}
	}

	/**
	 * Converts x/y coordinates to cell index
	 * - x, y = coordinates
	 * - w, h = size in cells
	 */
	private int cellIndex(int x, int y, int w, int h) {
		// Out-of-range coordinates map to the nearest edge cell.
		x = SorrowMIDlet.clamp(x / cellSize, 0, w - 1);
		y = SorrowMIDlet.clamp(y / cellSize, 0, h - 1);
		return y * w + x;
	}

	/**
	 * Returns the y of the nearest surface (hit bit 0) at or below x, y,
	 * or Integer.MAX_VALUE if there is none
	 */
	final int findFloor(int x, int y) {
		boolean recentlyChecked = false;
		// Top of the last 4px row of the map.
		int maxY = (mapHeight << 4);
		maxY -= 4;
		x = state.scaleToPixels(x);
		// y is aligned down to a 4px row.
		y = state.scaleToPixels(y);
		int rowInMap = y / 4;
		y = rowInMap * 4;
		byte tileType;

		// move down until a cell with bit 0 is found
		while (((tileType = tileAt(x, y)) & 1) == 0) {
			recentlyChecked = true;
			if ((y += 4) < -16) y = -16;
			if (y > maxY) {                 // check if hit bottom
				if (GameScreen.statusByte == 6 && GameScreen.flagByte == 26 && GameScreen.area != 29) {
					return pixelHeight - cellSize - (margin << 1);
				}
				return 0x7fffffff;
			}
		}
		// started inside a solid cell: move up to its top
		if (!recentlyChecked) {
			while (((tileType = tileAt(x, y)) & 1) != 0) {
				if ((y -= 4) < 0) return 0x7fffffff;
			}
			y += 4;
		}
		// Bits 6 or 7 mark a partly filled cell whose surface is decoded. Otherwise the cell top
		// is used.
		if (((tileType = tileAt(x, y)) & ~0x3F) != 0) {
			return decodeTileValue(x, y, tileType);
		}
		int row = y / 4;
		return state.toUnits(row << 2);
	}

	/**
	 * Returns the y of the nearest floor (hit bit 1) at or above x, y,
	 * -40000 if there is none, or 0 below the map
	 */
	final int findCeiling(int x, int y) {
		// This compares units before conversion to pixels.
		if (y > this.pixelHeight) return 0;
		byte tileType;
		x = state.scaleToPixels(x);
		y = state.scaleToPixels(y);
		while (((tileType = tileAt(x, y)) & 2) == 0) {
			if ((y -= 4) < 0) {    // move up
				return -40000;
			}
		}
		if (((tileType = tileAt(x, y)) & 0x40) != 0) {
			return decodeTileValue(x, y, tileType);
		}
		int row = y / 4;
		return state.toUnits(row << 2);
	}

	final void unload() {
		if (ready) {
			tileIndices = null;
			for (int i = 0; i < tileImageIds.length; i++) {
				// free tile images
				state.releaseImageSlot(tileImageIds[i], false);
			}

			// free block image
			state.releaseImageSlot(blockResource, false);
			SorrowMIDlet.collectGarbage();
			ready = false;
			SorrowMIDlet.collectGarbage();
		}
	}

	/**
	 * Returns the surface y inside a 4px hit cell from the slope bits of its flags
	 */
	private int decodeTileValue(int x, int y, byte tileType) {
		// base is the bottom of the 4px hit cell. For example, y = 13 gives base 16. On a slope at
		// x = 6 the surface is 16 + 2 - 4 = 14, and with bit 2 set, x = 5 gives 16 + 3 - 4 = 15.
		int localY = y / 4;
		localY++;
		int base = localY << 2;
		if ((tileType & 0x80) != 0) {
			int x1;
			if ((tileType & 64) != 0) {
				x1 = (tileType & 0x30) >> 4;
				return state.toUnits(base + x1 - 4);
			}

			x1 = ((tileType & 0x20) >> 5) << 1;
			return state.toUnits(base + x1 - 4);
		}

		// sloped cell: height follows x
		int x1 = x % 4;
		if ((tileType & 4) != 0) x1 = 4 - x1;

		return state.toUnits(base + x1 - 4);
	}

	/**
	 * Returns hit flags of the 4px cell at pixel x, y, or 0 outside the map
	 */
	private byte tileAt(int x, int y) {
		// A tile is 16px and holds 4x4 hit cells of 4px, stored row by row. For example, x = 37, y
		// = 22 reads tile (2, 1) at byte tile*16 + 1 + 4.
		int mapX = x >> 4;
		int mapY = y >> 4;
		int blockX = (x & 0xF) >> 2;
		int blockY = (y & 0xF) >> 2;
		if (mapX < 0 || mapX >= mapWidth || mapY < 0 || mapY >= mapHeight || blockX < 0 || blockY < 0) {
			return 0;
		}
		int mapId = mapY * mapWidth + mapX;
		int whichTile = tileIndices[mapId] & 0xFF;
		int byteIndex = whichTile << 4;
		byteIndex += blockX + (blockY << 2);
		return hitData[byteIndex];
	}

	/**
	 * Return hit flags for given coordinates in units
	 */
	final byte tileAtUnits(int x, int y) {
		x = state.scaleToPixels(x);
		y = state.scaleToPixels(y);
		return tileAt(x, y);
	}

	/**
	 * Moves the camera toward its target, keeps it in bounds
	 * and records the scroll direction.
	 */
	final void updateCamera() {
		// store previous coords
		prevX = cameraX;
		prevY = cameraY;

		// step toward target
		cameraX = SorrowMIDlet.halfwayFrom(targetX, cameraX, 1);
		cameraY = SorrowMIDlet.halfwayFrom(targetY, cameraY, 1);

		// clamp to map bounds
		cameraX = SorrowMIDlet.clamp(cameraX, 0, maxX);
		cameraY = SorrowMIDlet.clamp(cameraY, minY, maxY);

		// apply shake
		if (jitterFrames != 0) {
			// Shake is added after clamping, so the camera may leave its bounds by up to 500
			// units.
			cameraX += midlet.nextRandom(1000) - 500;
			cameraY += midlet.nextRandom(1000) - 500;
			jitterFrames--;
		}

		// track movement direction
		moveFlags = 0;
		// Flags are computed after the shake, so jitter counts as movement. The fixed heights set
		// below are not reflected in them.
		if (cameraX > prevX) {
			moveFlags |= 2;
		} else if (cameraX < prevX) {
			moveFlags |= 1;
		}
		if (cameraY > prevY) {
			moveFlags |= 8;
		} else if (cameraY < prevY) {
			moveFlags |= 4;
		}

		// fixed camera height in stage 7 area 12
		if (GameScreen.area == 12 && GameScreen.stage == 7) {
			cameraY = -margin;
		}

		// freeze vertically for short rooms
		if (mapHeight <= 8) {
			cameraY = cellSize;
		}
	}

	/**
	 * Checks if player has reached an exit and sets up the transition
	 */
	final boolean checkRegionHit() {
		int gridW = gridWidth;
		int gridH = gridHeight;
		if (GameScreen.respawnTimer != 0) return false;
		int playerX = PlayerState.posX;
		int playerY = PlayerState.posY;
		// near the top while moving up: look above the map
		if (playerY <= cellSize + margin && player.velocityY < 0) {
			playerY -= cellSize << 2;
		}
		// Negative positions map to -1, matching exits stored as 15.
		int regionX = playerX < 0 ? -1 : playerX / blockSize;
		int regionY = playerY < 0 ? -1 : playerY / blockSize;
		int byteIndex = entryOffset + 5;
		for (int n = 0; n < hitRegionCount; n++) {
			int px = hitRegions[n << 2];
			int py = hitRegions[(n << 2) + 1];
			// These two areas compare against the exits' raw stored coordinates.
			if ((GameScreen.stage != 9 || GameScreen.area != 1) && (GameScreen.stage != 5 || GameScreen.area != 5)) {
				if (px >= 0 && px < gridW && py >= 0 && py < gridH) {
					if (px >= 0 && px < gridW) {
						px = gridW;
					} else {
						py = gridH;
					}
				}
				if (px > gridW) px = gridW;
				if (py > gridH) py = gridH;
			}
			if (px == regionX && py == regionY) {
				GameScreen.nextStage = (byte) hitRegions[(n << 2) + 2];
				// In-grid exit coordinates are moved to gridW and larger ones capped at gridW, so
				// exits stored with 0x7fffffff can still match here; their target stage of 10 or
				// more is rejected at this point.
				if (GameScreen.nextStage >= 10) {
					GameScreen.nextStage = -1;
					return false;
				}
				// pendingStage is 3 when leaving right, 2 left, 1 top and 4 otherwise.
				if (regionX == gridWidth) {
					GameScreen.pendingStage = 3;
				} else if (regionX < 0) {
					GameScreen.pendingStage = 2;
				} else if (regionY < 0) {
					GameScreen.pendingStage = 1;
				} else {
					GameScreen.pendingStage = 4;
				}
				GameScreen.nextArea = (byte) hitRegions[(n << 2) + 3];
				int offsetX;
				if (playerX < 0) {
					offsetX = playerX + blockSize;
				} else {
					offsetX = playerX % blockSize;
				}
				int offsetY;
				if (playerY < 0) {
					offsetY = playerY + blockSize - (margin << 1);
				} else {
					offsetY = playerY % blockSize;
					if (GameScreen.pendingStage == 4) offsetY += cellSize;
				}
				// The byte is signed, and shifting left 5 then right 8 equals an arithmetic shift
				// right by 3. For example, 24 gives cell 3 and -8 gives -1.
				int cellX = (mapData[mapIndex][byteIndex + 5] << 5) >> 8;
				int cellY = (mapData[mapIndex][byteIndex + 6] << 5) >> 8;
				GameScreen.spareCounter2 = offsetX + cellX * blockSize;
				GameScreen.spareCounter = offsetY + cellY * blockSize;
				// Marks the target seen before the transition starts.
				markSeen(GameScreen.nextStage, GameScreen.nextArea);
				return true;
			}
			byteIndex += 7;
		}

		// Without an exit, the player is held below the top margin.
		if (PlayerState.posY < margin) {
			PlayerState.posY = margin;
			player.velocityX = 0;
			player.velocityY = 0;
		}
		return false;
	}

	/**
	 * Renders visible portion of tilemap to screen
	 */
	final void drawTiles() {
		if (!ready) {
			return;
		}

		// clear top portion (status area)
		state.fillRectUnits(0, 0, viewWidth * cellSize, state.statusY, 0);

		int count = tileCount;
		int width = this.mapWidth;
		int height = this.mapHeight;
		int bottom = this.state.displayScale;
		int cx = this.cameraX;
		int cy = this.cameraY;

		// keep small maps in place
		if (height <= 8) {
			cy = SorrowMIDlet.clamp(cy, 0, cellSize);
		}
		if (width == 8) {
			cx = SorrowMIDlet.clamp(cx, 0, cellSize);
		}

		int rowStart;
		if ((rowStart = cellIndex(cx, cy, width, height)) > count) {
			// camera outside map
			return;
		}

		// compute offsets
		int offx = -(cx % cellSize);
		int offy = -(cy % cellSize);
		int left = state.toScreenX(offx);
		int drawY = state.toScreenY(offy);

		// draw only visible tiles
		for (int row = 0; row < viewHeight; row++) {
			int drawX = left;
			if (rowStart < 0) {
				rowStart = 0;
			}
			int index = rowStart;

			int visible = 16;
			// bottom is the status line in screen pixels; the row crossing it is clipped to what
			// fits above.
			if (drawY + 16 > bottom) {
				visible = bottom - drawY;
			}

			if (visible > 0) {
				// draw row
				for (int col = 0; col < viewWidth; col++) {
					byte key = tileKeys[index];
					if (visible == 16) {        // full-height tile
						state.drawImageAt(tileImageIds[key], drawX, drawY);
					} else {                    // partial tile (clipped)
						state.drawImageClipped(tileImageIds[key], drawX, drawY, 16, visible, 0, 0);
					}
					drawX += 16;
					index++;
				}
			}
			drawY += 16;
			rowStart += width;
		}
	}

	private void markSeen(int stage, int area) {
		int k = entryIndex(stage, area);
		seenBits[k >> 5] |= 1 << (k & 31);
	}

	/**
	 * Returns a compact index combining stage and area.
	 */
	static int entryIndex(int stage, int area) {
		int k = 0;
		for (int l = 0; l < stage; l++) {
			k += entryCounts[l];
		}

		return k + area;
	}

	/**
	 * Decodes a combined index to stage (high 16 bits) and area (low 16 bits)
	 */
	static int decodeIndex(int index) {
		int j = 0;
		int k = 0;
		// For example, index 65 passes the starts 0, 45 and 62 and stops at 84, giving stage 2,
		// area 3, which is the inverse of entryIndex(2, 3).
		for (int l = 0; l <= index; l += entryCounts[j++]) {
			k = l;
		}
		j--;
		return index - k + (j << 16);
	}

	/**
	 * Renders the minimap of seen areas around the screen center.
	 */
	final void drawMinimap() {
		short room = GameScreen.roomId;
		int centerX = state.screenWidth >> 1;
		int centerY = state.screenHeight >> 1;
		int decoded = decodeIndex(room);
		int roomStage = decoded >> 16 & 0xFFFF;
		int roomArea = decoded & 0xFFFF;
		int origin = findEntry(0, 0);
		byte originX = mapData[0][origin + 1];
		byte originY = mapData[0][origin + 2];
		int current = findEntry(roomStage, roomArea);
		byte currentX = mapData[roomStage][current + 1];
		minimapScrollMax = currentX - originX;
		// minimapScroll stays within 48 minimap cells left of the current room's offset from the
		// origin room.
		minimapScrollMin = minimapScrollMax - 48;
		minimapScroll = SorrowMIDlet.clamp(minimapScroll, minimapScrollMin, minimapScrollMax);
		for (int index = 0; index < 290; index++) {
			decoded = decodeIndex(index);
			int stage = decoded >> 16 & 0xFFFF;
			int area = decoded & 0xFFFF;
			int bit = 1 << (index & 0x1f);
			// Hidden stages and the listed areas are never drawn. Others are drawn once seen, and
			// the current room is always drawn (gray if unseen).
			if ((stage != 2 || area != 13) && (hiddenMask & 1 << stage) == 0
					&& (stage != 5 || area != 6 && area != 7 && area != 14)
					&& ((seenBits[index >> 5] & bit) != 0 || area == GameScreen.area && stage == GameScreen.stage)) {
				int entry = findEntry(stage, area);
				int exits = mapData[stage][entry + 4] >> 4 & 0xF;
				byte posX = mapData[stage][entry + 1];
				byte posY = mapData[stage][entry + 2];
				if (posX != -1 || posY != -1) {
					byte size = mapData[stage][entry];
					int width = (size >> 4 & 0xF) * 3;
					int height = (size & 0xF) * 3;
					int x = (posX - currentX + minimapScroll) * 3 + centerX;
					int y = (posY - originY) * 3 + centerY;
					int color;
					if ((seenBits[index >> 5] & bit) != 0) {
						color = 0xff;
					} else {
						color = 0x7f7f7f;
					}
					state.fillRectScaled(x, y, width, height, color);

					// blinking marker for the player's room
					if (index == room && (state.frameCount & 4) != 0) {
						int markX = PlayerState.posX / blockSize * 3;
						int markY = PlayerState.posY / blockSize * 3;
						// Keeps the 3px marker inside the room rectangle.
						if (markX > width - 3) markX = width - 3;
						if (markY > height - 3) markY = height - 3;
						state.fillRectScaled(x + markX, y + markY, 3, 3, 0xff00);
					}

					// draw frame outline
					state.drawRectScaled(x, y, width, height, 0xffffff);

					// draw exits as gaps in the outline
					entry += 5;
					for (int n = 0; n < exits; n++) {
						// Exits to stage 10 and the first exit of stage 5 area 5 stay closed.
						if ((stage != 5 || area != 5 || n != 0) && mapData[stage][entry + 1] != 10) {
							byte exit = mapData[stage][entry];
							int exitX = (exit >> 4) * 3;
							// The low nibble is sign-extended, so 15 becomes -1 (top edge). exit
							// >> 4 on the signed byte likewise gives -1 for a high nibble of 15.
							int exitY = (((exit & 0xF) << 28) >> 28) * 3;
							if (exitX < width && exitX >= 0) {
								if (exitY < 0) exitY = 0;
								state.drawRectScaled(exitX + x + 1, exitY + y, 1, 0, 0);
							} else {
								if (exitX < 0) exitX = 0;
								state.drawRectScaled(exitX + x, exitY + y + 1, 0, 1, 0);
							}
						}
						entry += 7;
					}
				}
			}
		}
	}

	/**
	 * Finds the offset of an area's entry in its stage data
	 */
	private int findEntry(int stage, int area) {
		int k = 0;
		if (mapData[stage] == null) return 0;
		do {
			// An entry is 5 header bytes plus 7 per exit; byte 3 is the area and the low nibble of
			// byte 4 the stage. The walk has no bound, so the area must exist in the stage data;
			// an unloaded stage returns 0.
			if (mapData[stage][k + 3] != area || (mapData[stage][k + 4] & 0xF) != stage) {
				int entries = (mapData[stage][k + 4] >> 4) & 15;
				k += 5 + entries * 7;
			} else return k;
		} while (true);
	}

	/**
	 * Fills empty cells along the left and right map edges that have no exit
	 */
	final void updateEdges() {
		int leftFound = 0;
		int rightFound = 0;
		int leftX = margin >> 1;
		int rightX = pixelWidth - (margin * 3);
		int y = (margin >> 1) + cellSize;

		while (y < pixelHeight - cellSize) {
			// left side fix
			if (countSolidRows(leftX, y) == 0) {
				// (y >> 3) / cellSize is the minimap cell row. Gaps are filled only after a solid
				// tile has appeared higher on that side.
				if (!hasRegionAt(-1, (y >> 3) / cellSize) && leftFound != 0) {
					copyTile(leftX, y);
				}
			} else {
				leftFound = 1;
			}

			// right side fix
			if (countSolidRows(rightX, y) == 0) {
				if (!hasRegionAt(1, (y >> 3) / cellSize) && rightFound != 0) {
					copyTile(rightX, y);
				}
			} else {
				rightFound = 1;
			}

			y += cellSize;
		}
	}

	/**
	 * Copy tile from row below to current row (for continuous terrain)
	 */
	private void copyTile(int x, int y) {
		// The caller keeps y at least one tile from the top and one from the bottom, so the rows
		// above and below exist.
		int k = cellIndex(x, y, mapWidth, mapHeight);
		byte index = tileIndices[k + mapWidth];
		byte key = tileKeys[k + mapWidth];
		tileIndices[k] = index;
		tileKeys[k] = key;
		// The tile above is also overwritten unless all four of its rows are solid.
		if (countSolidRows(x, y - cellSize) != 4) {
			tileIndices[k - mapWidth] = index;
			tileKeys[k - mapWidth] = key;
		}
	}

	/**
	 * Counts how many rows of a tile contain solid cells
	 */
	private int countSolidRows(int x, int y) {
		int count = 0;

		// Samples 4x4 points a quarter tile apart and counts rows with bit 0 or 1 set, giving 0-4.
		for (int dy = 0; dy < margin << 2; dy += margin) {
			boolean flag = false;
			for (int dx = 0; dx < margin << 2; dx += margin) {
				if ((tileAtUnits(x + dx, y + dy) & 3) != 0) {
					flag = true;
				}
			}

			if (flag) count++;
		}

		return count;
	}

	/**
	 * Checks if an exit exists in the given row on the left (-1) or right (1) side
	 */
	private boolean hasRegionAt(int side, int row) {
		for (int k = 0; k < hitRegionCount; k++) {
			int l = hitRegions[k << 2];
			// Side 1 matches every exit whose x is not -1, including top and bottom exits.
			if (hitRegions[(k << 2) + 1] == row && (side == 1 && l != -1 || side == -1 && l == -1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the position byte of exits in the given stage leading to targetStage
	 * and targetArea (any area when -1) to 127
	 */
	private void closeExits(int stage, int targetArea, int targetStage) {
		byte areaCount = entryCounts[stage];
		if ((hiddenMask & 1 << stage) != 0) return;
		for (int l = 0; l < areaCount; l++) {
			int index = findEntry(stage, l);
			int count = (mapData[stage][index + 4] >> 4) & 15;
			index += 5;
			for (int n = 0; n < count; n++) {
				byte destStage = mapData[stage][index + 1];
				byte destArea = mapData[stage][index + 2];

				if (targetStage == destStage && (targetArea == destArea || targetArea == -1)) {
					// 127 decodes as column 7, row -1 when the exits are read.
					mapData[stage][index] = 127;
				}

				index += 7;
			}

		}

	}

	/**
	 * Applies closeExits for targetStage to every loaded stage, once per area index
	 */
	private void closeExitsInto(int targetStage) {
		for (int j = 0; j < 290; j++) {
			int decode = decodeIndex(j);
			int index = decode >> 16 & 0xFFFF;
			if ((hiddenMask & 1 << index) != 0) continue;
			closeExits(index, -1, targetStage);
		}
	}


	/**
	 * Loads the tile map of the current stage and area and builds the tile images.
	 */
	final void loadLevel() {
		String filename;
		byte[] buf = SorrowMIDlet.buffer;
		int[] keyLookup = new int[128];
		int k = GameScreen.area;
		// Stage 9 rows begin at index 45 of tileInfo.
		if (GameScreen.stage == 9) k += 45;
		short infoShort = tileInfo[k];
		// For example, 16385 (0x4001) gives block 16, status 0, type 1, and 9792 gives block 9,
		// status 9, type 0.
		int blockId = infoShort >> 10 & 63;
		int roomType = infoShort & 63;
		int status;
		GameScreen.statusByte = (byte) (status = infoShort >> 6 & 15);
		GameScreen.flagByte = (byte) roomType;
		useBackdrop = true;
		int backdropKey = GameScreen.flagByte;
		if (GameScreen.stage == 0 || GameScreen.stage == 9) {
			// Status 9 rooms are looked up as type + 64.
			if (GameScreen.statusByte == 9) backdropKey += 64;
			for (int i = 0; i < noBackdropTypes.length; i++) {
				if (noBackdropTypes[i] == backdropKey) {
					useBackdrop = false;
				}
			}
		}
		GameScreen.midlet.setBasePath("");
		// Block 16 loads the image named block0.
		if (blockId == 16) {
			filename = "block0";
		} else {
			filename = new StringBuffer("block").append(blockId).toString();
		}
		blockResource = state.loadImage("map", filename);

		// Reset here so loadLevel alone also makes the next target snap.
		firstFrame = true;
		cameraX = targetX = cameraY = targetY = 0;
		cellSize = state.toUnits(128);
		cellSize = SorrowMIDlet.ceilDiv(cellSize, 8);
		margin = cellSize >> 2;
		// The hit file name uses two digits, so block 9 gives "09_hitv2.srn".
		filename = new StringBuffer("").append(blockId / 10).append(blockId % 10).append("_hitv2.srn").toString();
		midlet.loadResource("map", filename, buf, false, 0, 0);

		// find the map of this room in the file
		int pos = -4;
		int entryType;
		int entryStatus;
		tileCount = 0;
		do {
			// Each record is a 4-byte header followed by two bytes per tile. pos starts at -4 so
			// the first pass reads offset 0. With width byte 2 and height byte 1, the map is 16x8
			// tiles and the next record starts at 4 + 256 = 260. The loop has no other exit, so
			// the file must hold a record for this room type and status.
			pos += (tileCount << 1) + 4;
			entryType = buf[pos + 1] & 127;
			entryStatus = buf[pos];
			mapWidth = buf[pos + 2] << 3;
			mapHeight = buf[pos + 3] << 3;
			gridWidth = mapWidth >> 3;
			gridHeight = mapHeight >> 3;
			tileCount = mapWidth * mapHeight;
		} while (entryType != roomType || entryStatus != status);
		pos += 4;
		tileIndices = null;
		tileIndices = new byte[tileCount];
		tileKeys = new byte[tileCount];
		pixelWidth = mapWidth * cellSize;
		pixelHeight = mapHeight * cellSize;
		scrollY = 0;
		// -1 marks ids not used by this map; used ids get consecutive keys below.
		SorrowMIDlet.fillWithMinusOne(keyLookup, -1);

		for (int i = 0; i < tileCount; i++) {
			// Entries are two bytes, high byte first; the cast keeps the low 8 bits.
			tileIndices[i] = (byte) ((buf[pos + (i << 1) + 1] & 0xff) + ((buf[pos + (i << 1)] & 0xff) << 8));
			keyLookup[tileIndices[i] & 0xff] = 0;
		}

		// collect unique tile keys
		int keyCount = 0;
		for (int i = 0; i < keyLookup.length; i++) {
			if (keyLookup[i] != -1) {
				keyLookup[i] = keyCount++;
			}
		}

		for (int i = 0; i < tileKeys.length; i++) {
			tileKeys[i] = (byte) keyLookup[tileIndices[i] & 0xff];
		}

		// Selects front0 to front3 from type bit 0, plus 2 for status 9.
		int front = roomType & 1;
		if (status == 9) front += 2;
		state.loadTga("map", new StringBuffer("front").append(front).toString());

		// draw tile images
		for (int key = 0; key < keyCount; key++) {
			// tileImageIds has 32 slots, so a map may use at most 32 distinct tiles.
			tileImageIds[key] = (byte) state.createBlankImage(16, 16);
			Graphics g = state.selectGraphics(tileImageIds[key]);
			g.setColor(0x404068);
			g.fillRect(0, 0, 16, 16);

			if (useBackdrop) {
				g.drawImage(state.images[blockResource], 0, 0, 0);
			}

			// find tile index matching key
			int tile;
			// This finds the first tile id with this key. Tile 0 keeps only the base fill and
			// backdrop.
			for (tile = 0; key != keyLookup[tile]; tile++) {
			}
			if (tile == 0) continue;

			// paint the front texture over every cell with hit flags
			int hitIndex = tile << 4;
			for (int h = 0; h < 16; h += 4) {
				for (int w = 0; w < 16; w += 4) {
					byte flags;
					if ((flags = hitData[hitIndex++]) != 0) {
						int shape;
						if ((flags & 0x40) != 0) {
							if ((flags & 0x80) != 0) {
								shape = -1;
							} else {
								shape = 3;
								if ((flags & 0x2) != 0) shape += 10;
								if ((flags & 0x4) != 0) shape += 5;
							}
						} else if ((flags & 0x2) != 0) {
							shape = 0;
						} else {
							shape = 1;
						}

						int startX = 0, endX = 4, stepX = 1;
						int startY = 0, endY = 4, stepY = 1;
						int growX = 0;

						// flip vertically
						if (shape >= 10) {
							startY = 3;
							endY = -1;
							stepY = -1;
							shape -= 10;

							// A vertical flip also toggles the horizontal one, so with 0x40 set,
							// 0x2 alone flips both ways, 0x2 with 0x4 flips only vertically, and
							// 0x4 alone flips only horizontally.
							if (shape >= 5)
								shape -= 5;
							else shape += 5;
						}
						// flip horizontally
						if (shape >= 5) {
							startX = 3;
							endX = -1;
							stepX = -1;
							shape -= 5;
						}

						// triangle: row width grows by one each line
						if (shape == 3) {
							endX = startX + stepX;
							growX = stepX;
						}

						// Each pixel takes the front texture color at the same position.
						for (int dy = startY; dy != endY; dy += stepY) {
							for (int dx = startX; dx != endX; dx += stepX) {
								g.setColor(state.readTgaPixel(w + dx, h + dy));
								g.fillRect(w + dx, h + dy, 1, 1);
							}
							endX += growX;
						}
					}
				}
			}
		}

		viewHeight = 7;
		viewWidth = 9;
		// Shift binds looser than minus: (9 - 1) << 4 = 128px, and viewOriginX centers that span
		// on screen.
		viewSpanX = viewWidth - 1 << 4;
		scrollRangeX = (viewWidth - 1) * cellSize;
		viewOriginX = state.viewWidth - viewSpanX >> 1;
		viewSpanY = viewHeight - 1 << 4;
		scrollRangeY = (viewHeight - 1) * cellSize;
		viewHeightPx = viewHeight * cellSize;
		// For example, a 16-tile-wide map allows 16 - 8 - 0.5 = 7.5 cells of horizontal scroll.
		maxX = mapWidth * cellSize - scrollRangeX - (cellSize >> 1);
		maxY = mapHeight * cellSize - viewHeightPx;
		if (maxY < 0) maxY = 0;
		if (maxX < 0) maxX = 0;
		// Rooms taller than one minimap cell keep the top tile row above the view.
		if (gridHeight > 1) {
			minY = cellSize;
		} else {
			minY = 0;
		}
		blockSize = cellSize << 3;
		entryOffset = findEntry(GameScreen.stage, GameScreen.area);
		mapIndex = GameScreen.stage;
		state.selectGraphics(0);
		ready = true;
	}
}
