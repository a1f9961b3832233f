/*
 * Draws one room of a game world built from up to three scrolling tile layers, and answers
 * collision, water and exit queries against it. loadWorlds runs once: it loads the world record
 * files, sizes the view and disables exits into worlds it does not load. loadLevel then calls
 * loadRoomData, which finds the room's record in a screen file, decodes its layers and collision
 * map, builds tile images from palette, pixel and block files, and sets the camera limits. Each
 * frame, setTarget and updateCamera move the camera, and renderFrame works out the scroll of each
 * layer and draws layers 2, 1 and 0; the first non-empty one is kept in a wrapping back buffer
 * that blitLayer copies out in four parts. floorAt, findCeiling and waterAt walk 8-pixel collision
 * cells through tileAt, checkExits matches the player's grid cell against the exit list, and
 * visitedBits, filled by loadLevel and checkExits, feeds the completion figure and drawMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ========================================================================
// MapRenderer.java -- 3-layer world map tile renderer
// Handles room loading, tile map, camera scrolling, and tile drawing.
// ========================================================================
final class MapRenderer {

    /**
     * Set by attach. Supplies the unit conversions (toPixels, toFixedUnits, screenX, screenY), the
     * drawing calls and the redraw flags that almost every method here uses.
     */
    private GameScreen gameState;
    private SorrowMIDlet midlet;
    private PlayerStats player;

    /**
     * Set true only at the end of loadRoomData and cleared by freeTileImages; renderFrame draws
     * nothing while it is false, because layerTiles and tileBlocks may be gone.
     */
    boolean mapReady;
    // No backdrop image is loaded for this map's tiles.
    boolean hasBackdrop;
    int backdropImage;
    /**
     * Rebuilt from zero on each updateCamera call by comparing the camera with its previous
     * position. drawLayer reads it to redraw only the rows and columns the move uncovered.
     */
    private int moveFlags; // bits: 1=left, 2=right, 4=up, 8=down

    // worlds whose bit is set are not loaded
    private short excludedWorlds;

    /**
     * One byte per room of worlds 0 to 9; allocated in loadWorlds.
     */
    byte[] pickedItems;

    // number of rooms counted for completion
    private int totalWeight;
    // offset of the current room record in worldData
    private int dataOffset = 0;
    // world whose worldData holds the current room record
    private int recordWorld = 0;

    // ===== world tables =====

    // one bit per visited room
    int[] visitedBits;

    // room exits, 4 ints each: cell x, cell y, target world, target room
    private int[] entries;
    /**
     * Number of four-int groups in entries that are valid for the current room, taken from the
     * high nibble of record byte 4. entries holds 32 ints, so it has room for 8 exits.
     */
    private int entryCount;

    // rooms per world
    private static byte[] worldSizes;

    // per screen file: packed (map number, section) key and record offset
    private int[] recordIndex = new int[114];
    /**
     * Starts at -1, so the first loadRoomData always indexes a screen file. Later rooms that use
     * the same tileset reuse recordIndex without reading the whole file again.
     */
    private int loadedTileset = -1;

    // current playthrough completion
    byte percentWhole;
    /**
     * percentWhole and percentFraction split a per-mille value: 543 becomes 54 and 3, read as 54.3
     * percent.
     */
    byte percentFraction;

    // packed tileset, section and map number per room
    private static short[] tileTable;

    /**
     * Flat room indices as produced by flatIndex. nextWarp stops at index 0 even when that room is
     * unvisited, and loadLevel counts it as visited, so cycling always has a destination.
     */
    short[] warpRooms = {1, 57, 101, 134, 166, 225, 263, 289};
    /**
     * Set by loadLevel to the number of warp rooms visited, including the first entry.
     */
    int warpCount;
    /**
     * Position in warpRooms. selectWarp sets it, nextWarp advances it, and drawMap highlights
     * warpRooms[warpIndex] when asked to.
     */
    int warpIndex;

    /**
     * Flat room indices tested by isSaveRoom. A room counts as a save room if its index appears
     * anywhere in the array.
     */
    private short[] saveRoomIds = {14, 31, 36, 59, 74, 105, 106, 133, 146, 147, 165, 181, 224, 226, 233, 262, 233,
            262, 286, 303, 320, 332};
    /**
     * Set at the end of loadRoomData to the floor height found under the room's horizontal centre,
     * or Integer.MAX_VALUE if none is found.
     */
    int savePointY;

    // ===== active layer data =====

    private byte[][] worldData;
    /**
     * One collision tile number per tile of layer 0, stored row by row. tileAt multiplies it by 16
     * to reach the tile's 4x4 block of flag bytes in hitData.
     */
    private short[] tileMap;
    /**
     * scale << 3, the world size of one room grid cell (8 tiles). checkExits and drawMap divide
     * player positions by it to get grid cells.
     */
    private int blockSize;

    // screen shake frames left (0 = none)
    int shakeTime;

    // tile cell size
    int scale;

    // quarter scale
    int smallTile;

    // ===== rendered layer data =====
    int[] layerWidths = new int[3];
    /**
     * Layer width in 8-tile grid cells, that is layerWidths >> 3.
     */
    private int[] layerWidthCells = new int[3];
    /**
     * Layer heights in tiles; always a multiple of 8, since loadRoomData builds them from 3-bit
     * counts shifted left by 3.
     */
    int[] layerHeights = new int[3];
    private int[] layerHeightCells = new int[3];
    /**
     * Width times height in tiles, or 0 for a layer the room record leaves out; every drawing and
     * decoding loop skips zero-count layers.
     */
    private int[] layerTileCounts = new int[3];
    /**
     * Right-most column holding a non-zero tile, minus 5 and clamped to 0. renderFrame uses it as
     * the horizontal parallax range, and layerBoundsY does the same vertically. Example: a far
     * tile at column 12 stores 7.
     */
    private int[] layerBounds = new int[3];
    private int[] layerBoundsY = new int[3];
    // parallax mode per layer
    int[] layerScroll = new int[3];
    /**
     * After loadRoomData, each entry is a slot number, not a raw tile id. slot / 8 picks the image
     * in tileBlocks and (slot % 8) * 32 gives the source x inside it.
     */
    private short[][] layerTiles = new short[3][];

    // per-layer scroll position
    private int[] scrollX = new int[3];
    /**
     * scrollX and scrollY are written by renderFrame for every layer, in world units, and read by
     * drawLayer and blitLayer in the same frame.
     */
    private int[] scrollY = new int[3];

    /**
     * Count of layers with a non-zero size byte in the current room record.
     */
    private int layerCount;
    /**
     * Layer-0 width in grid cells. checkExits treats column mapColumns, one past the last, as the
     * right-hand exit column.
     */
    private int mapColumns;
    /**
     * Layer-0 height in grid cells. Rooms more than one cell high get minCameraY of one tile.
     */
    int mapRows;

    /**
     * mapWidth and mapHeight are layer 0's size in world units (tiles times scale).
     */
    int mapWidth;
    int mapHeight;
    private int unusedCounter = 0;

    /**
     * Tile columns in the back buffer. loadWorlds sets 9 and loadRoomData picks 9 or 10 per room.
     * drawRow, drawColumn and the direct draw path all draw exactly this many tiles per row.
     */
    int viewCols;
    /**
     * Tile rows in the back buffer, and the number of rows each layer draw covers.
     */
    private int viewRows;

    /**
     * Pixel width of all but the last buffer column; it sets viewOffsetX and the blit split point.
     */
    private int maxViewX;
    int maxViewY;

    /**
     * Horizontal pixel margin that centres the view inside logicalWidth.
     */
    int viewOffsetX;
    int viewOffsetY;
    // maximum scroll
    int viewWidth;
    /**
     * viewWidth and viewHeight are the buffer size minus one tile, in world units; maxCameraX
     * subtracts viewWidth so the camera stops at the right edge.
     */
    int viewHeight;
    /**
     * Back buffer of viewCols x viewRows tiles of 32 pixels. It is used as a ring: tile (c, r) of
     * the layer lives at buffer cell (c mod columns, r mod rows), so one tile of scroll needs only
     * one new row or column.
     */
    private Image mapImage;
    private Graphics mapGraphics;
    /**
     * Cleared before each frame's layer pass. drawLayer sets it on the first non-empty layer so
     * that only that layer goes into the back buffer.
     */
    private boolean layerDrawn;
    // collision flags, 16 per tile
    private byte[] hitData;
    /**
     * viewRows tiles in world units; maxCameraY subtracts it from the map height.
     */
    private int bufferHeight;

    // camera
    int cameraX;
    int cameraY;
    /**
     * prevCameraX and prevCameraY hold the position from before the last updateCamera step, so
     * moveFlags can be derived from the difference.
     */
    private int prevCameraX;
    private int prevCameraY;

    /**
     * clampedX and clampedY are the camera target stored by setTarget, already inside the camera
     * limits.
     */
    private int clampedX;
    private int clampedY;

    /**
     * Set by loadLevel so that the first setTarget after a room load places the camera on the
     * target at once instead of easing toward it.
     */
    private boolean firstFrame;
    // camera limits
    private int maxCameraX;
    private int maxCameraY;
    /**
     * One tile in rooms taller than one grid cell, otherwise 0. It keeps the top tile row out of
     * view only in those rooms.
     */
    private int minCameraY;
    // map height
    int rawMapHeight;

    // image handles of the tile blocks
    private int[] tileBlocks = new int[64];

    /**
     * Horizontal offset of the map screen in room columns. drawMap clamps it on each call, so
     * callers may move it freely.
     */
    int mapScroll = 0;
    private int minMapScroll = 0;
    private int maxMapScroll = 0;

    /**
     * Set by loadRoomData for three specific tileTable entries. renderFrame then paints the screen
     * black from pixel row 192 down to viewBottom.
     */
    private boolean fillBottom = false;

    static {
        // Rooms per world. Worlds 0 to 9 total 290 rooms and all eleven total 301, the bounds that
        // the 290-room loops and splitIndex depend on.
        worldSizes = new byte[]{45, 17, 22, 29, 22, 15, 35, 56, 23, 26, 11};
        // Indexed by flatIndex. loadRoomData unpacks each entry as tileset = bits 10-15, section =
        // bits 6-9 and map number = bits 0-5, so (2 << 10) + (3 << 6) + 5 gives tileset 2, section
        // 3, map 5.
        tileTable = new short[]{0, 16385, 2, 3, 16388, 5, 3, 16388, 21, 9, 3, 41, 12, 13, 16398, 15, 16, 17, 18, 19,
                20, 21, 18, 25, 18, 25, 18, 16388, 16388, 16388, 16388, 16398, 16388, 33, 16388, 35, 16398, 18, 38, 40,
                40, 41, 16, 5, 44, 1088, 1089, 1090, 1091, 1092, 1093, 1094, 1095, 1096, 1097, 1090, 1099, 16385,
                16388, 16398, 1103, 1090, 2176, 2177, 2178, 2179, 2183, 2176, 2182, 2183, 2193, 2185, 2186, 2187,
                16398, 16388, 2190, 2195, 2192, 2193, 2194, 2195, 2196, 2197, 3264, 3265, 3266, 3265, 3268, 3269,
                3270, 3271, 3272, 3273, 3274, 3283, 3276, 3277, 3278, 3279, 3280, 16385, 3278, 3283, 3284, 16398,
                16398, 16388, 3288, 3289, 3283, 3291, 3292, 4352, 4353, 4354, 4355, 4356, 4357, 4358, 4359, 4360,
                4359, 4362, 4363, 4365, 4365, 4366, 16388, 4368, 4369, 4370, 4371, 16398, 16385, 5440, 5441, 5442,
                5443, 5444, 5445, 16388, 16388, 5448, 5448, 5448, 16398, 16398, 5448, 16388, 6528, 6529, 6532, 6529,
                6532, 6533, 6534, 6535, 6536, 6537, 6532, 6528, 6540, 6533, 6534, 16398, 16385, 6529, 6546, 6547,
                6548, 6534, 6550, 6532, 6534, 6553, 6554, 6529, 6554, 6554, 6554, 16398, 6560, 6554, 16388, 7616,
                7617, 7618, 7619, 7620, 7621, 7625, 7623, 7631, 7625, 7626, 7627, 7628, 7636, 7630, 7631, 7632, 7633,
                7634, 7635, 7636, 7637, 7638, 7639, 7640, 7641, 7660, 7623, 7644, 7645, 7646, 7647, 7647, 7649, 7632,
                7651, 7652, 7653, 16388, 16398, 16385, 16398, 7658, 7659, 7660, 7661, 7623, 7636, 16398, 7665, 7666,
                7667, 7652, 7651, 7632, 7632, 8704, 8705, 8706, 8707, 8708, 8709, 8711, 8711, 8712, 8713, 8713, 8713,
                8716, 8717, 8718, 8719, 8719, 8719, 8719, 8723, 8724, 16398, 16385, 9792, 9793, 9794, 9795, 9796,
                9797, 9798, 9799, 9800, 9801, 9806, 9803, 9804, 9805, 9806, 9807, 9808, 9808, 9810, 9811, 9812, 9812,
                16398, 9815, 16388, 16385};
    }

    // ==================================================================
    // Initialization
    // ==================================================================

    final void attach(GameScreen ctx) {
        // Must run before any other method, since nearly all of them call through gameState,
        // midlet or player.
        gameState = ctx;
        midlet = GameScreen.midlet;
        player = GameScreen.player;
    }

    // ==================================================================
    // Level and Layer Management
    // ==================================================================

    // Loads the current room and reads its exit list from worldData
    final boolean loadLevel() {
        // Loads the current room, marks it visited, reads its exits into entries and updates
        // completion. loadWorlds must have run first, since it allocates visitedBits and entries.
        int count = 0;
        // firstFrame makes the next setTarget snap the camera. The zeroed camera and target cover
        // any drawing before that call.
        firstFrame = true;
        cameraX = 0;
        cameraY = 0;
        clampedX = 0;
        clampedY = 0;

        // Must come before the exit parse: it sets dataOffset and recordWorld, which point at this
        // room's record.
        loadRoomData();

        // Marks the room before progress is counted, so the room being entered is included.
        markVisited(GameScreen.stage, GameScreen.area);

        // Count how many warp rooms are visited
        warpCount = 1;
        // The count starts at 1 because warpRooms[0] counts as visited without a check.
        for (int i = 1; i < warpRooms.length; i++) {
            if (isVisited(warpRooms[i])) {
                warpCount++;
            }
        }

        // This rewrites the position byte of matching exits to 0x7F. The parse below then reads x
        // 7 and y -1 for those exits.
        clearEntries(2, 13, 2);

        // Parse current world's exit list from worldData
        byte worldId = GameScreen.stage;
        // A room record holds size (byte 0), map position (bytes 1-2), room number (byte 3), and
        // world plus exit count (byte 4), followed by 7-byte exits.
        int pos = dataOffset;
        entryCount = (worldData[worldId][pos + 4] >> 4) & 0xF;
        pos = pos + 5;

        for (int i = 0; i < entryCount; i++) {
            // The high nibble is the exit's grid column and the low nibble its grid row; 15 stands
            // for -1, one cell past the left or top edge.
            byte packedDir = worldData[worldId][pos];
            int srcTile = packedDir & 0xF;
            int destTile = (packedDir >> 4) & 0xF;

            if (destTile == 15) destTile = -1;
            if (srcTile == 15) srcTile = -1;

            byte targetWorld = worldData[worldId][pos + 1];
            // Targets of 10 and up get Integer.MAX_VALUE coordinates; checkExits also rejects
            // them by world.
            if (targetWorld >= 10) {
                destTile = Integer.MAX_VALUE;
                srcTile = Integer.MAX_VALUE;
            }

            entries[(i << 2)] = destTile;
            entries[(i << 2) + 1] = srcTile;
            entries[(i << 2) + 2] = targetWorld;
            // Exit byte 2 is the target room. Bytes 5 and 6 of the same exit hold the spawn block
            // that checkExits reads.
            entries[(i << 2) + 3] = worldData[worldId][pos + 2];

            pos = pos + 7;
        }

        // Calculate total progress
        for (int i = 0; i < 290; i++) {
            // 290 is the number of rooms in worlds 0-9, the sum of their worldSizes.
            if (((visitedBits[(i >> 5)] & (1 << (i & 0x1F))) != 0)) {
                count++;
            }
        }

        // Per-mille completion. Example: 150 of 165 counted rooms gives 150000 / 165 = 909, so
        // percentWhole 90 and percentFraction 9. The clamp caps it at 100.0 percent.
        int percent = SorrowMIDlet.clamp((count * 1000) / totalWeight, 0, 1000);
        percentWhole = (byte) (percent / 10);
        percentFraction = (byte) (percent % 10);

        SorrowMIDlet.collectGarbage();
        // The whole view must be rebuilt for the new room, so the back buffer's incremental edge
        // updates are bypassed.
        gameState.fullRedraw = true;
        return true;
    }

    // Loads the world data files and creates the back buffer
    final boolean loadWorlds() {
        // Only the last pair of assignments takes effect, so the view is 9 x 7 tiles and the
        // buffer created below is 288 x 224 pixels.
        viewRows = 9;
        viewCols = 8;
        viewRows = 7;
        viewCols = 9;

        // 10 ints give 320 bits, enough for the 301 flat indices.
        visitedBits = new int[10];
        pickedItems = new byte[290];
        entries = new int[32];

        // scale is the world size of 256 pixels divided by 8, rounded up, so one 32-pixel tile in
        // world units.
        scale = gameState.toFixedUnits(256);
        scale = SorrowMIDlet.ceilDiv(scale, 8);
        // panelY sits five and a half tiles down (seven rows minus one and a half). viewBottom is
        // that line in screen coordinates, and drawing is clipped to it.
        gameState.panelY = scale * viewRows - scale * 3 / 2;
        gameState.viewBottom = gameState.screenY(gameState.panelY);

        // The first room is counted as visited from the start.
        markVisited(0, 0);

        // Each set bit excludes a world. 1400 sets bits 3, 4, 5, 6, 8 and 10, the worlds passed to
        // clearExitsInto below.
        excludedWorlds = 1400;
        worldData = new byte[10][];
        totalWeight = 0;

        for (int i = 0; i < worldSizes.length; i++) {
            if ((excludedWorlds & (1 << i)) == 0) {
                totalWeight += worldSizes[i];
                if (i == 5) {
                    totalWeight -= 3;
                }

                GameScreen.midlet.setResourceDir("");
                String fileName = new StringBuffer().append("o").append(i).append(".bin").toString();
                // The first loadResource call, with a null buffer, is used for its return value as
                // the array size; the second call fills the array.
                worldData[i] = new byte[midlet.loadResource("om", fileName, null, true, 0, 0)];
                midlet.loadResource("om", fileName, worldData[i], false, 0, 0);
            }
        }

        // The total is one lower than the summed room counts.
        totalWeight--;
        // Each call disables every exit in the loaded worlds that leads into the named world; this
        // list matches the set bits of excludedWorlds.
        clearExitsInto(10);
        clearExitsInto(8);
        clearExitsInto(6);
        clearExitsInto(5);
        clearExitsInto(4);
        clearExitsInto(3);
        // The 300 x 300 fill covers the whole 288 x 224 buffer, so it starts black.
        mapImage = Image.createImage(viewCols << 5, viewRows << 5);
        mapGraphics = mapImage.getGraphics();
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, 300, 300);
        return true;
    }

    /**
     * After this, loadRoomData, drawMap and the exit code need loadWorlds again, since they read
     * worldData and the back buffer.
     */
    final boolean releaseWorlds() {
        worldData = null;
        for (int i = 0; i < 3; i++) {
            mapGraphics = null;
            mapImage = null;
            SorrowMIDlet.collectGarbage();
        }
        return true;
    }

    // ==================================================================
    // Camera and Collision
    // ==================================================================

    final void setTarget(int x, int y) {
        // Rooms whose layer 0 has scroll mode 0 may scroll up to y 0; other rooms stop at
        // minCameraY.
        if (layerScroll[0] == 0) {
            clampedX = SorrowMIDlet.clamp(x, 0, maxCameraX);
            clampedY = SorrowMIDlet.clamp(y, 0, maxCameraY);
        } else {
            clampedX = SorrowMIDlet.clamp(x, 0, maxCameraX);
            clampedY = SorrowMIDlet.clamp(y, minCameraY, maxCameraY);
        }

        if (firstFrame) {
            gameState.fullRedraw = true;
            cameraX = clampedX;
            cameraY = clampedY;
            firstFrame = false;
        }
    }

    // linear index for a tile position
    private int cellIndex(int x, int y, int columns, int rows) {
        // Both axes are clamped, so positions outside the map map to edge cells: x = -5 gives
        // column 0, and y past the bottom gives the last row.
        return (SorrowMIDlet.clamp(y / scale, 0, rows - 1) * columns)
                + SorrowMIDlet.clamp(x / scale, 0, columns - 1);
    }

    // floor collision: returns Y of the ground below the point
    final int floorAt(int x, int y, boolean probeDirection) {
        int pixelX;
        int pixelY;
        int probeY;
        int probeMask;
        int probeStart;
        boolean aboveMap;

        aboveMap = false;
        probeMask = 1;
        // The last 8-pixel row of layer 0, in pixels (each tile is 32 pixels high).
        probeStart = (layerHeights[0] << 5) - 8;
        pixelX = gameState.toPixels(x);
        pixelY = gameState.toPixels(y);
        // Rounds down to an 8-pixel collision row: pixel y 101 gives 96.
        probeY = (pixelY / 8) << 3;

        if (probeDirection == true) {
            // With probeDirection, flag bit 8 also counts as floor; waterAt treats that bit as
            // water.
            probeMask += 8;
        }

        // Scan downward until we find solid ground
        for (byte tile = tileAt(pixelX, probeY);
                (tile & probeMask) == 0;
                tile = tileAt(pixelX, probeY)) {
            // Once a step is taken, the start point was in open space and the loop exits on the
            // first solid row below it.
            aboveMap = true;
            probeY += 8;

            if (probeY < -32) {
                probeY = -32;
            }

            if (probeY > probeStart) {
                // In that one map, a fall past the bottom lands on a fixed floor two quarter-tiles
                // above the last tile row instead of finding none.
                if (GameScreen.mapSection == 6 && GameScreen.mapNumber == 26 && GameScreen.area != 29) {
                    return (mapHeight - scale) - (smallTile << 1);
                }
                return Integer.MAX_VALUE;
            }
        }

        // Started inside ground: scan upward to find the surface
        if (!aboveMap) {
            // The start point was inside solid ground. The loop climbs until it leaves the ground,
            // and the +8 steps back onto the top solid row.
            while ((tileAt(pixelX, probeY) & probeMask) != 0) {
                probeY -= 8;
                if (probeY < 0) {
                    return Integer.MAX_VALUE;
                }
            }
            probeY += 8;
        }

        // Snap to tile surface
        byte surfaceTile = tileAt(pixelX, probeY);
        // Any flag above bit 5 marks a shaped cell whose surface is not the cell's top edge.
        if ((surfaceTile & 0xFFFFFFC0) != 0) {
            return snapToTileEdge(pixelX, probeY, surfaceTile);
        }

        // A flat cell's surface is its top edge. Example: probeY 96 gives 96 pixels in world
        // units.
        int tileBase = (probeY / 8) << 3;
        return gameState.toFixedUnits(tileBase);
    }

    // ceiling collision: returns Y of ceiling
    final int findCeiling(int worldX, int worldY) {
        // Below the map -> no ceiling
        if (worldY > mapHeight) {
            // A point below the map reports a ceiling at 0.
            return 0;
        }

        int x = gameState.toPixels(worldX);
        int y = gameState.toPixels(worldY);

        // Scan upward until reaching the ceiling surface
        while ((tileAt(x, y) & 2) == 0) {
            y -= 8;
            if (y < 0) {
                return -40000;
            }
        }

        // Snap to ceiling edge
        byte row = tileAt(x, y);
        // Flag 64 marks a shaped ceiling cell, handled by snapToTileEdge.
        if ((row & 64) != 0) {
            return snapToTileEdge(x, y, row);
        }

        int tileBase = (y / 8) << 3;
        return gameState.toFixedUnits(tileBase);
    }

    // returns the Y of the water surface
    final int waterAt(int worldX, int worldY) {

        if (worldY > mapHeight) {
            return Integer.MAX_VALUE;
        }

        int x = gameState.toPixels(worldX);
        int y = gameState.toPixels(worldY);
        // The scan starts one collision row above the point, then skips empty rows upward.
        y -= 8;

        while (tileAt(x, y) == 0) {
            y -= 8;
            if (y < 0) {
                return Integer.MAX_VALUE;
            }
        }

        byte row = tileAt(x, y);
        // The first non-empty row above must carry the water flag 8; any other kind of row means
        // the point is not under water.
        if ((row & 8) == 0) {
            return Integer.MAX_VALUE;
        }

        // Climbs through water and ceiling rows (flags 8 or 2). -32 is returned when they reach
        // the top of the map.
        while ((tileAt(x, y) & 10) != 0) {
            y -= 8;
            if (y < 0) {
                return -32;
            }
        }

        // The surface is the bottom of the first row above the water. Example: y stops at 40,
        // giving (40 / 8 + 1) * 8 = 48 pixels.
        int tileBase = (y / 8) + 1;
        tileBase = tileBase << 3;
        return gameState.toFixedUnits(tileBase);
    }

    // Releases tile block images and collision hitData to free memory
    final void freeTileImages() {
        // Releases all 64 tileBlocks handles and drops the per-room tile and collision arrays.
        // mapReady turns false, so renderFrame stops drawing until loadRoomData runs again.
        if (mapReady) {
            layerTiles = null;
            for (int i = 0; i < 64; i++) {
                gameState.releaseImage(tileBlocks[i], false);
            }
            hitData = null;
            mapReady = false;
            SorrowMIDlet.collectGarbage();
        }
    }

    // Y of the surface inside a shaped collision cell
    private int snapToTileEdge(int pixelX, int tileY, byte tileId) {
        // pixelX carries the pixel x and tileY the pixel y. The result is the top of the
        // 8-pixel cell plus an offset, in world units.
        tileY = tileY / 8;
        // surfaceBase is the bottom of the 8-pixel cell, so surfaceBase - 8 below is its top.
        tileY++;
        int surfaceBase = tileY << 3;

        // Flag 128 (a negative byte) marks stepped cells. With flag 64, bits 4-5 give a step of 0,
        // 2, 4 or 6 pixels; without it, bit 5 gives 0 or 4. Example: bits 4-5 equal to 2 give (2
        // << 3) >> 2 = 4 pixels below the cell top.
        if ((tileId & 0xFFFFFF80) != 0) {
            if ((tileId & 64) != 0) {
                int slopeHeight = (tileId & 0x30) >> 4;
                int slopeOffset = (slopeHeight << 3) >> 2;
                return gameState.toFixedUnits(surfaceBase + slopeOffset - 8);
            }
            int slopeHeight = (tileId & 0x20) >> 5;
            int slopeOffset = (slopeHeight << 3) >> 1;
            return gameState.toFixedUnits(surfaceBase + slopeOffset - 8);
        }

        // Height follows the x position inside the cell
        int subPos = pixelX % 8;
        int tileMask = subPos;

        if ((tileId & 4) != 0) {
            tileMask = 8 - tileMask;
        }

        return gameState.toFixedUnits(surfaceBase + tileMask - 8);
    }

    // collision flags at a pixel position
    private byte tileAt(int x, int y) {
        int layerW = layerWidths[0];
        int layerH = layerHeights[0];

        // Each 32-pixel tile splits into 4x4 collision cells of 8 pixels. Example: x 75 gives tile
        // column 2 and sub-column (75 & 31) >> 3 = 1.
        int cellX = x >> 5;
        int cellY = y >> 5;
        int subX = (x & 0x1F) >> 3;
        int subY = (y & 0x1F) >> 3;

        // Points above or below layer 0 have no collision (0).
        if (cellY < 0 || cellY >= layerH || subY < 0) {
            return 0;
        }

        // Points left or right of the map reuse the edge column's outer sub-cells, so walls at the
        // edges extend outward.
        if (cellX < 0) {
            cellX = 0;
            subX = 0;
        } else if (cellX >= layerW) {
            cellX = layerW - 1;
            subX = 3;
        } else if (subX < 0) {
            subX = 0;
        }

        short tileIndex = tileMap[(cellY * layerW) + cellX];
        // hitData holds 16 flag bytes per collision tile, row by row: byte 4 * subY + subX.
        int base = tileIndex << 4;
        int offset = (subY << 2) + subX;
        return hitData[base + offset];
    }

    final byte tileFlags(int x, int y) {
        // Same as tileAt, but takes world units instead of pixels.
        return tileAt(gameState.toPixels(x), gameState.toPixels(y));
    }

    final void updateCamera() {
        prevCameraX = cameraX;
        prevCameraY = cameraY;

        // The camera moves toward the target stored by setTarget, then is clamped to the room's
        // limits.
        cameraX = SorrowMIDlet.approach(clampedX, cameraX, 1);
        cameraY = SorrowMIDlet.approach(clampedY, cameraY, 1);

        cameraX = SorrowMIDlet.clamp(cameraX, 0, maxCameraX);
        cameraY = SorrowMIDlet.clamp(cameraY, minCameraY, maxCameraY);

        if (shakeTime != 0) {
            // A shake adds up to 500 world units each way. moveFlags is computed after it, so
            // shake frames also trigger edge redraws.
            cameraX += midlet.random(1000) - 500;
            cameraY += midlet.random(1000) - 500;
            shakeTime--;
        }

        // Two rooms of world 7 shift the camera up by a fixed 1000 units after clamping.
        if ((GameScreen.area == 31 || GameScreen.area == 32) && GameScreen.stage == 7) {
            cameraY -= 1000;
        }

        moveFlags = 0;

        // Right is checked before left and down before up. At most one flag per axis is set, and
        // none if that axis did not move.
        if (cameraX > prevCameraX) {
            moveFlags |= 2;
        } else if (cameraX < prevCameraX) {
            moveFlags |= 1;
        }

        if (cameraY > prevCameraY) {
            moveFlags |= 8;
        } else if (cameraY < prevCameraY) {
            moveFlags |= 4;
        }
    }

    // Checks whether the player stands on a room exit and prepares the transition if so
    final boolean checkExits() {
        // The room's size in grid cells. Column cx and row cy are one past the edge and hold the
        // right and bottom exits.
        int cx = mapColumns;
        int cy = mapRows;

        // No exit is checked while bossCleared counts toward the ending.
        if (GameScreen.bossCleared != 0) {
            return false;
        }

        int playerX = PlayerStats.playerX;
        int playerY = PlayerStats.playerY;

        // In world 8 room 3, the tested position drops one extra tile below the bottom edge, which
        // lets the bottom exit row match.
        if (GameScreen.area == 3 && GameScreen.stage == 8 && player.state != 32
                && playerY > mapHeight - scale) {
            playerY += scale;
            player.velX = 0;
        }

        // Rising near the top shifts the tested y four tiles up. The position goes negative, so it
        // maps to grid row -1, where top exits lie.
        if (playerY <= scale + smallTile && player.velY < 0) {
            playerY -= scale << 2;
        }

        int cellX;
        // Negative positions are set to -1 directly, because integer division would round -5 /
        // blockSize to 0.
        if (playerX < 0) {
            cellX = -1;
        } else {
            cellX = playerX / blockSize;
        }

        int cellY;
        if (playerY < 0) {
            cellY = -1;
        } else {
            cellY = playerY / blockSize;
        }

        // entry walks the raw 7-byte exit records of this room in step with entries, so the spawn
        // bytes of a matching exit can be read.
        int entry = dataOffset + 5;

        for (int i = 0; i < entryCount; i++) {
            int entryX = entries[(i << 2)];
            int entryY = entries[(i << 2) + 1];

            // Except in two rooms, an exit lying inside the room is moved to column cx, and
            // coordinates past the right or bottom are clamped to cx and cy. Example: x 7 in a
            // 5-cell room becomes 5.
            if ((GameScreen.stage != 9 || GameScreen.area != 1)
                    && (GameScreen.stage != 5 || GameScreen.area != 5)) {
                if (entryX >= 0 && entryX < cx && entryY >= 0 && entryY < cy) {
                    if (entryX >= 0 && entryX < cx) {
                        entryX = cx;
                    } else {
                        entryY = cy;
                    }
                }

                if (entryX > cx) {
                    entryX = cx;
                }
                if (entryY > cy) {
                    entryY = cy;
                }
            }

            // A match needs the player's grid cell to equal the exit cell on both axes.
            if (entryX == cellX && entryY == cellY) {
                GameScreen.nextWorld = (byte) entries[(i << 2) + 2];

                // Invalid entry
                if (GameScreen.nextWorld >= 10) {
                    GameScreen.nextWorld = -1;
                    return false;
                }

                // Determine entry direction
                if (cellX == mapColumns) {
                    GameScreen.entrySide = 3;
                } else if (cellX < 0) {
                    GameScreen.entrySide = 2;
                } else if (cellY < 0) {
                    GameScreen.entrySide = 1;
                } else {
                    GameScreen.entrySide = 4;
                }

                GameScreen.nextArea = (byte) entries[(i << 2) + 3];

                // Entering world 9 room 4 needs items 132, 133 and 134. Without them, the exit is
                // cancelled, a message is shown and the player is put back.
                if (GameScreen.nextWorld == 9 && GameScreen.nextArea == 4) {
                    if (player.containsEntry(132, 5) == 0
                            || player.containsEntry(133, 5) == 0
                            || player.containsEntry(134, 5) == 0) {
                        gameState.setBannerText(gameState.getText(69));
                        GameScreen.nextWorld = -1;
                        GameScreen.nextArea = -1;
                        player.restorePosition();
                        return false;
                    }
                }

                // The offset inside the current grid cell carries over, so the player appears at
                // the same relative spot in the target cell. A negative x adds one blockSize.
                int subX;
                if (playerX < 0) {
                    subX = playerX + blockSize;
                } else {
                    subX = playerX % blockSize;
                }

                int subY;
                if (playerY < 0) {
                    // When leaving through the top, the offset wraps to the bottom of a cell and
                    // is raised half a tile.
                    playerY += blockSize;
                    subY = playerY - (smallTile << 1);
                } else {
                    subY = playerY % blockSize;
                    // When entering from below, the spawn is one tile lower.
                    if (GameScreen.entrySide == 4) {
                        subY += scale;
                    }
                }

                // Exit bytes 5 and 6 hold the spawn cell scaled by 8. Example: 16 << 5 >> 8 = 2,
                // so grid cell 2.
                int scaledX = worldData[recordWorld][entry + 5] << 5;
                int scaledY = worldData[recordWorld][entry + 6] << 5;

                int blockX = scaledX >> 8;
                int blockY = scaledY >> 8;

                int offX = blockX * blockSize;
                int offY = blockY * blockSize;

                GameScreen.spawnX = subX + offX;
                GameScreen.spawnY = subY + offY;

                // The target room is marked visited here, before it loads.
                markVisited(GameScreen.nextWorld, GameScreen.nextArea);
                return true;
            }

            entry = entry + 7;
        }

        // Without an exit, the player cannot rise above smallTile (0 in state 32), and movement
        // stops when this limit is hit.
        int threshold = smallTile;

        if (player.state == 32) {
            threshold = 0;
        }

        if (PlayerStats.playerY < threshold) {
            PlayerStats.playerY = smallTile;
            player.velY = 0;
            player.velX = 0;
        }

        return false;
    }

    final void renderFrame() {
        if (!mapReady) {
            return;
        }

        // The play area is cleared to black first, so uncovered areas stay black.
        int clipWidth = viewCols * scale;
        int gameHeight = gameState.panelY;
        gameState.fillRectScaled(0, 0, clipWidth, gameHeight, 0);


        for (int idx = 0; idx < 3; idx++) {
            int tc = layerTileCounts[idx];
            int so = layerScroll[idx];
            int lw = layerWidths[idx];
            int lh = layerHeights[idx];
            // lb and lbY are the layer's tile range used by the proportional modes.
            int lb = layerBounds[idx] - 1;
            int lbY = layerBoundsY[idx];

            int updateColumns = 0;
            int updateRows = 0;

            if (tc != 0) {
                updateColumns = cameraX;
                updateRows = cameraY;

                // Apply parallax scrolling mode
                switch (so) {
                    case 2:
                        // half speed horizontal
                        updateColumns >>= 1;
                        break;
                    case 3:
                        // horizontal scroll proportional to layer 0
                        updateColumns = (updateColumns * lb) / layerBounds[0];
                        break;
                    case 4:
                        // vertical scroll proportional
                        updateRows = (updateRows * lbY) / layerBoundsY[0];
                        break;
                    case 5:
                        // both axes proportional
                        updateColumns = (updateColumns * lb) / layerBounds[0];
                        updateRows = (updateRows * lbY) / layerBoundsY[0];
                        break;
                    case 0:
                    case 6:
                        // keep the farthest layer fixed in some rooms
                        if (idx == 2 && !GameScreen.atSavePoint && !GameScreen.atWarpPoint) {
                            if (layerScroll[0] != 0) {
                                updateColumns = 0;
                                updateRows = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Layers exactly one view high do not scroll vertically
                if (lh == 8 && viewRows == 8) {
                    updateRows = 0;
                    if (GameScreen.area == 12 && GameScreen.stage == 7) {
                        updateRows = -smallTile;
                    }
                }

                // Layers one grid cell wide scroll horizontally by at most one tile.
                if (lw == 8) {
                    int clampedX = updateColumns;
                    int maxClamp = scale;
                    updateColumns = SorrowMIDlet.clamp(clampedX, 0, maxClamp);
                }
            }

            // Layers with no tiles keep scroll 0.
            scrollX[idx] = updateColumns;
            scrollY[idx] = updateRows;
        }

        // The first drawn layer refreshes the back buffer
        layerDrawn = false;

        // Draw each layer: 2 (farthest) -> 1 -> 0 (closest)
        if (drawLayer(2)) {
            blitLayer(2);
        }

        if (drawLayer(1)) {
            blitLayer(1);
        }

        if (drawLayer(0)) {
            blitLayer(0);
        }

        // Black out the area below the playfield in some rooms
        if (fillBottom) {
            gameState.drawGraphics.setColor(0);
            gameState.drawGraphics.fillRect(0, 192, gameState.logicalWidth, gameState.viewBottom - 192);
        }
    }

    // ==================================================================
    // Level Properties Lookup
    // ==================================================================

    // Mark a flat index as visited in bitmask
    private void markVisited(int world, int level) {
        int index = MapRenderer.flatIndex(world, level);
        // Example: index 70 sets bit 6 of word 2.
        visitedBits[(index >> 5)] |= (1 << (index & 0x1F));
    }

    // flat index
    static int flatIndex(int world, int level) {
        // Example: world 2 level 5 gives 45 + 17 + 5 = 67. A level past its world's size runs into
        // the next world's indices.
        int offset = 0;
        for (int i = 0; i < world; i++) {
            offset += worldSizes[i];
        }
        return level + offset;
    }

    // flat index to (world << 16) + level
    static int splitIndex(int value) {
        // The inverse of flatIndex: 67 gives (2 << 16) + 5. value must be below 301, the total of
        // worldSizes.
        int world = 0;
        int start = 0;
        int i = 0;

        // step through the worlds until passing value
        while (i <= value) {
            // start keeps the first index of the world just passed. The loop ends one world too
            // far, hence the decrement below.
            start = i;
            i = i + worldSizes[world];
            world++;
        }

        world--;
        value = value - start;

        return (world << 16) + value;
    }

    final boolean isWarpRoom(int index) {
        return contains(warpRooms, index);
    }

    final boolean isSaveRoom(int index) {
        return contains(saveRoomIds, index);
    }

    // linear search check
    private static boolean contains(short[] array, int value) {
        // Values are compared as ints, so any short stored in the array can match.
        for (short b : array) {
            if (value == b) {
                return true;
            }
        }
        return false;
    }

    // ==================================================================
    // Map Screen Drawing
    // ==================================================================

    final void drawMap(boolean highlightCurrent) {
        // By default the highlighted room is the one in mapCode; with highlightCurrent it is the
        // selected warp room.
        short curIndex = GameScreen.mapCode;

        // The map is drawn around the canvas centre, with rows starting 10 pixels below it.
        int mw = gameState.canvasWidth >> 1;
        int mh = gameState.canvasHeight >> 1;

        if (highlightCurrent) {
            curIndex = warpRooms[warpIndex];
        }

        // whole areas are revealed when the matching items are owned
        int showP = player.containsEntry(129, 5) == 1 ? 1 : 0;
        int showF = player.containsEntry(130, 5) == 1 ? 1 : 0;
        int showL = player.containsEntry(131, 5) == 1 ? 1 : 0;

        int split = MapRenderer.splitIndex(curIndex);
        int curWorld = split >> 16 & 0xffff;
        int curRoom = split & 0xffff;
        // Rows are placed relative to room 0 of world 0, and columns relative to the current room
        // plus mapScroll.
        int originOffset = findRoomOffset(0, 0);
        byte originX = worldData[0][originOffset + 1];
        byte originY = worldData[0][originOffset + 2];
        int curOffset = findRoomOffset(curWorld, curRoom);
        byte curX = worldData[curWorld][curOffset + 1];
        maxMapScroll = curX - originX;
        minMapScroll = maxMapScroll - 48;
        // mapScroll stays within the 48 columns ending at maxMapScroll. At maxMapScroll, the origin
        // room sits in the centre column.
        mapScroll = SorrowMIDlet.clamp(mapScroll, minMapScroll, maxMapScroll);

        // iterate through all 290 rooms and draw their outlines
        for (int id = 0; id < 290; id++) {
            int roomSplit = MapRenderer.splitIndex(id);
            int world = roomSplit >> 16 & 0xffff;
            int room = roomSplit & 0xffff;
            // id is a flat index, so bit and id >> 5 address its visitedBits word as markVisited
            // does.
            int bit = 1 << (id & 31);

            // Skip hidden rooms; draw the rest once visited, current, or revealed by an item
            if ((world != 2 || room != 13)
                    && (excludedWorlds & (1 << world)) == 0
                    && (world != 5 || room != 6 && room != 7 && room != 14)
                    && ((visitedBits[(id >> 5)] & bit) != 0
                    || room == GameScreen.area && world == GameScreen.stage
                    || showP != 0 && world < 2
                    || showF != 0 && world >= 2 && world <= 7
                    || showL != 0 && world > 7
                    || highlightCurrent && id == warpRooms[0])) {

                int offset = findRoomOffset(world, room);
                int exitCount = (worldData[world][offset + 4] >> 4) & 15;
                byte roomX = worldData[world][offset + 1];
                byte roomY = worldData[world][offset + 2];

                // A map position of (-1, -1) means the room has no place on the map.
                if (roomX != -1 || roomY != -1) {
                    int column = roomX - curX + mapScroll;
                    int row = roomY - originY;
                    // Byte 0 holds the width in grid cells in its high nibble and the height in
                    // its low nibble. Each cell is 6 pixels, so 0x32 gives an 18 x 12 box.
                    byte size = worldData[world][offset];
                    int roomH = size & 15;
                    int roomW = (size >> 4) & 15;
                    int boxW = roomW * 6;
                    int boxH = roomH * 6;
                    int left = column * 6 + mw;
                    int top = row * 6 + (mh + 10);

                    // visited rooms: yellow, red or blue; unvisited rooms: gray
                    int color;
                    if ((visitedBits[(id >> 5)] & bit) != 0) {
                        if (isWarpRoom(id)) {
                            color = 16776960;
                        } else if (isSaveRoom(id)) {
                            color = 16711680;
                        } else {
                            color = 255;
                        }
                    } else {
                        color = 8355711;
                    }

                    gameState.fillRectangle(left, top, boxW, boxH, color);

                    // blinking green dot at the player's position in the current room
                    if (id == curIndex && (gameState.frameCount & 4) != 0) {
                        // The player's grid cell, scaled to 6 pixels and kept inside the box for
                        // exits past the edge.
                        int markX = PlayerStats.playerX / blockSize * 6;
                        int markY = PlayerStats.playerY / blockSize * 6;

                        if (markX > boxW - 6) {
                            markX = boxW - 6;
                        }

                        if (markY > boxH - 6) {
                            markY = boxH - 6;
                        }

                        gameState.fillRectangle(left + markX, top + markY, 6, 6, 65280);
                    }

                    // White border
                    gameState.drawRectOutline(left, top, boxW, boxH, 16777215);

                    // gaps in the border for the room's exits
                    int exitPos = offset + 5;

                    for (int exit = 0; exit < exitCount; exit++) {
                        // Exits into world 10 and the first exit of world 5 room 5 get no gap.
                        if ((world != 5 || room != 5 || exit != 0) && worldData[world][exitPos + 1] != 10) {
                            byte packed = worldData[world][exitPos];
                            int low = packed & 15;
                            // The high nibble (sign-extended) is the column and the low nibble,
                            // sign-extended by the shifts, the row. Example: 0x2F gives x 12 and y
                            // -6, clamped to 0, so a gap in the top edge.
                            int exitX = (packed >> 4) * 6;
                            int exitY = ((low << 28) >> 28) * 6;

                            if (exitX < boxW && exitX >= 0) {
                                if (exitY < 0) {
                                    exitY = 0;
                                }

                                // An exit inside the box width cuts a 4-pixel black gap in the top
                                // or bottom edge. Others cut a vertical gap in the left or right
                                // edge.
                                gameState.drawRectOutline(exitX + left + 1, exitY + top, 4, 0, 0);
                            } else {
                                if (exitX < 0) {
                                    exitX = 0;
                                }

                                gameState.drawRectOutline(exitX + left, exitY + top + 1, 0, 4, 0);
                            }
                        }

                        exitPos = exitPos + 7;
                    }
                }
            }
        }
    }

    // ==================================================================
    // Map layout reader
    // ==================================================================

    // Offset of a room's record inside its world data
    private int findRoomOffset(int world, int level) {
        int offset = 0;

        // An unloaded world gives offset 0.
        if (worldData[world] == null) {
            return 0;
        }

        // Records vary in length (5 bytes plus 7 per exit), so the walk must step through each
        // one. A record matches on room number in byte 3 and world in the low nibble of byte 4.
        while (worldData[world][offset + 3] != level
                || (worldData[world][offset + 4] & 15) != world) {
            int count = worldData[world][offset + 4] >> 4 & 15;
            offset = offset + (count * 7) + 5;
        }

        return offset;
    }

    // loads one tile map layer; returns (farX - 5) << 16 + (farY - 5), clamped
    private int loadLayerTiles(int layer, byte[] data, int offset) {
        short[] tiles = layerTiles[layer];

        int w = layerWidths[layer];
        int h = layerHeights[layer];

        int farX = 0;
        int farY = 0;

        int i = 0;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Tile ids are big-endian 16-bit values stored row by row from offset.
                tiles[i] = (short) (((data[(offset + (i << 1))] & 255) << 8)
                        + (data[(offset + (i << 1)) + 1] & 255));

                if (tiles[i] != 0) {
                    if (x > farX) {
                        farX = x;
                    }
                    if (y > farY) {
                        farY = y;
                    }
                }
                i++;
            }
        }

        // Packs both ranges in one int. Example: farthest tiles at x 12 and y 9 give (7 << 16) +
        // 4, which loadRoomData splits apart.
        return (SorrowMIDlet.clamp(farX - 5, 0, w) << 16) + SorrowMIDlet.clamp(farY - 5, 0, h);
    }

    // Checks if a flat index has been visited
    private boolean isVisited(int index) {
        if ((visitedBits[(index >> 5)] & (1 << (index & 0x1F))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    // ==================================================================
    // Level Navigation Menus
    // ==================================================================

    // Sets warpIndex by searching for a matching room ID in warpRooms[]
    final void selectWarp(int room) {
        // room must be in warpRooms, since there is no end check.
        int index = 0;
        while (true) {
            if (room == warpRooms[index]) {
                warpIndex = index;
                return;
            }
            index++;
        }
    }

    // skip unvisited levels
    final void nextWarp() {
        // The index wraps with the array length. The loop stops on a visited warp room or back at
        // index 0, so it always ends.
        do {
            warpIndex++;
            warpIndex %= warpRooms.length;
        } while (!isVisited(warpRooms[warpIndex]) && warpIndex != 0);
    }

    // Fills open cells along the left and right map edges below solid ground
    final void scanEdges() {
        int x = 0;
        boolean foundLeft = false;
        boolean foundRight = false;
        // Probes run one half quarter-tile in from the left edge and three quarter-tiles in from
        // the right, row by row, from one tile down to the last full tile.
        x = smallTile >> 1;
        int xEnd = mapWidth - (smallTile * 3);
        for (int y = (smallTile >> 1) + scale; y < mapHeight - scale; y += scale) {
            int count = countSolidRows(x, y);
            if (count != 0) {
                foundLeft = true;
            } else if (!hasExitAt(-1, ((y >> 3) / scale)) && foundLeft) {
                copyTile(x, y);
            }
            count = countSolidRows(xEnd, y);
            if (count != 0) {
                foundRight = true;
            } else if (!hasExitAt(1, ((y >> 3) / scale))
                    && foundRight) {
                copyTile(xEnd, y);
            }
        }
    }

    private void copyTile(int x, int y) {
        int tileIdx = cellIndex(x, y, layerWidths[0], layerHeights[0]);
        // The tile and collision tile of the row below are copied into this cell.
        short src = layerTiles[0][tileIdx + layerWidths[0]];
        short hazard = tileMap[tileIdx + layerWidths[0]];
        layerTiles[0][tileIdx] = src;
        tileMap[tileIdx] = hazard;
        int count = countSolidRows(x, y - scale);
        // The row above also gets the copy unless all four of its probe rows are already solid.
        if (count != 4) {
            layerTiles[0][tileIdx - layerWidths[0]] = src;
            tileMap[tileIdx - layerWidths[0]] = hazard;
        }
    }

    // number of probe rows (out of 4) that hit solid collision
    private int countSolidRows(int x, int y) {
        boolean solid = false;
        int rows = 0;
        // Probes a 4x4 grid spaced smallTile apart. A row counts when any probe has flag 1 or 2.
        for (int dy = 0; dy < smallTile << 2; dy += smallTile) {
            solid = false;
            for (int dx = 0; dx < smallTile << 2; dx += smallTile) {
                int flags = tileFlags(x + dx, y + dy);
                if ((flags & 3) != 0) {
                    solid = true;
                }
            }
            if (solid) {
                rows++;
            }
        }
        return rows;
    }

    // true if an exit on the given side (-1 left, 1 right) lies on the row
    private boolean hasExitAt(int side, int row) {
        for (int i = 0; i < entryCount; i++) {
            int x = entries[i << 2];
            int y = entries[(i << 2) + 1];
            if (y == row) {
                // Side -1 matches only exits at column -1; side 1 matches any exit on the row
                // whose column is not -1.
                if ((side != 1 || x == -1) && (side != -1 || x != -1)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    // disables the exits of a world that lead to the given target
    private void clearEntries(int world, int targetRoom, int targetWorld) {
        // targetWorld is the target world, and targetRoom the target room or -1 for any. A
        // matching exit gets 0x7F in its position byte. Only loaded worlds are changed.
        int count = worldSizes[world];

        int myMask = 1 << world;

        if ((excludedWorlds & myMask) == 0) {

            // Every room of the world is visited through findRoomOffset, and each exit is checked
            // against the target.
            for (int i = 0; i < count; i++) {
                int id = findRoomOffset(world, i);

                int size = (worldData[world][id + 4] >> 4) & 15;

                id = id + 5;

                for (int j = 0; j < size; j++) {

                    if (targetWorld == worldData[world][id + 1]
                            && (targetRoom == worldData[world][id + 2] || targetRoom == -1)) {
                        worldData[world][id] = 0x7F;
                    }

                    id = id + 7;
                }
            }
        }
    }

    // disables every exit leading to the given world
    private void clearExitsInto(int world) {
        int sourceWorld;
        for (int i = 0; i < 290; i++) {
            // clearEntries runs once per flat index, so each loaded world is passed as many times
            // as it has rooms. The rewrite gives the same result on every pass.
            sourceWorld = ((splitIndex(i) >> 16) & '\uffff');
            if ((excludedWorlds & (1 << sourceWorld)) == 0) {
                clearEntries(sourceWorld, -1, world);
            }
        }
    }

    // ==================================================================
    // Tileset image generation
    // ==================================================================

    private void loadTileset(short[] tileIds, int count, int tileset, int variant) {

        // 256 colours of three bytes each.
        byte[] palette = new byte[768];
        int palPos = 0;

        // master palette file
        GameScreen.midlet.setResourceDir("");
        byte[] palData = new byte[midlet.loadResource(null, "pal_lib_v1.col", null, true, 0, 0)];
        midlet.loadResource(null, "pal_lib_v1.col", palData, false, 0, 0);
        // The first two bytes are the big-endian offset of the colour data, at 32 bytes per
        // palette.
        int palOffset = ((palData[0] & 255) << 8) + (palData[1] & 255);

        // 8x8 pixel data of the tileset
        String prefix = Integer.toString(tileset / 10) + Integer.toString(tileset % 10);
        String pixelFile = new StringBuffer().append(prefix).append("_8x8.csr").toString();
        byte[] pixels = new byte[midlet.loadResource(null, pixelFile, null, true, 0, 0)];
        midlet.loadResource(null, pixelFile, pixels, false, 0, 0);

        // Tileset 16 keeps its own pixel file but looks up the palette set listed for tileset 0.
        if (tileset == 16) {
            tileset = 0;
        }

        // find the palette set for this tileset and variant
        int pos = 4;
        int setSize = 0;
        int setVariant;
        int setTileset;

        do {
            pos += setSize;
            setVariant = palData[pos++] & 255;
            setTileset = palData[pos] & 15;
            setSize = (palData[pos++] >> 4) & 15;
        } while (setVariant != variant || setTileset != tileset);

        // expand 15-bit colors to RGB bytes, 16 colors per palette
        for (int p = 0; p < setSize; p++) {
            int paletteNo = palData[pos++] & 255;
            // Palette number 255 leaves its 16 colours (48 bytes) at zero.
            if (paletteNo != 255) {
                int src = (paletteNo << 5) + palOffset;
                for (int c = 0; c < 16; c++) {
                    int color = ((palData[src++] & 255) << 8) + (palData[src++] & 255);
                    // Each 15-bit colour is split into three 5-bit fields, shifted to 8 bits:
                    // 0x001F gives 248, 0, 0.
                    palette[palPos++] = (byte) ((color << 3) & 248);
                    palette[palPos++] = (byte) ((color >> 2) & 248);
                    palette[palPos++] = (byte) ((color >> 7) & 248);
                }
            } else {
                palPos = palPos + 48;
            }
        }

        SorrowMIDlet.collectGarbage();

        // 4x4 block layouts referencing the 8x8 pixel data
        String blockFile = new StringBuffer().append(prefix).append("_b2.mod").toString();
        byte[] blocks = new byte[midlet.loadResource(null, blockFile, null, true, 0, 0)];
        midlet.loadResource(null, blockFile, blocks, false, 0, 0);
        // 1024 bytes (32 x 32 pixels) per tile, laid out 256 pixels wide, so 8 tiles per row of
        // tiles.
        byte[] image = new byte[count << 10];

        for (int t = 0; t < count; t++) {
            if (tileIds[t] != -1) {
                midlet.yieldThread();
                // The low 14 bits pick the block layout and the top two bits carry the flip flags.
                decodeTile(blocks, tileIds[t] & 16383, pixels, image, t, tileIds[t] & 49152);
            }
        }

        SorrowMIDlet.collectGarbage();
        int slot = 0;
        // count is a multiple of 8, so this loop makes one image per row of 8 tiles and the final
        // call builds the last row. Example: 24 slots give slots 0 and 1 here and slot 2 after.
        // slot << 8 << 5 is that row's byte offset.
        for (; count > 8; count -= 8) {
            // one image per row of 8 tiles
            tileBlocks[slot] = gameState.buildTileImage(256, 32, 256, image, palette, 16, 0,
                    slot << 8 << 5, 0, false, 0);
            slot++;
        }
        tileBlocks[slot] = gameState.buildTileImage(256, (count / 8) << 5, 256, image, palette, 16, 0,
                slot << 8 << 5, 0, false, 0);
        SorrowMIDlet.collectGarbage();
    }

    // ==================================================================
    // Tile decoding (block layout to flat pixel buffer)
    // ==================================================================

    private void decodeTile(byte[] src, int tileIndex, byte[] attrTable,
            byte[] dest, int destSlot, int attributes) {
        int srcOffset = 4;

        // Tile 0 stays all zero.
        if (tileIndex == 0) {
            return;
        }

        int flipFlag = attributes >> 14 & 3;
        int startCol;
        int startRow;

        // Flip bit 2 walks each row of cells right to left. Flip bit 1 starts at the bottom row
        // and steps up by 4 cells.
        if ((flipFlag & 2) != 0) {
            startRow = 3;
            startCol = -1;
        } else {
            startRow = 0;
            startCol = 1;
        }

        if ((flipFlag & 1) != 0) {
            startRow = startRow + 12;
            srcOffset = -4;
        }

        // Example: slot 10 gives x 64 and a row offset of 1 * 32 * 256 = 8192.
        int slotX = (destSlot & 7) << 5;
        int slotY = (destSlot >> 3) << 5 << 8;
        // Each layout has 16 cells of 2 bytes, 32 bytes per tile after a 4-byte header.
        int srcTileStart = 4 + (tileIndex << 5);

        for (int y = 0; y < 4; y++) {
            int srcWalker = startRow;

            for (int x = 0; x < 4; x++) {
                // Cell byte 0 holds the cell's own flip bits (6-7, XORed with the tile flip), a
                // palette number (bits 2-5, times 16 colours) and the top two bits of a 10-bit
                // pixel block index.
                int cellFlip = src[srcTileStart] >> 6 ^ flipFlag;
                int paletteBase = ((src[srcTileStart] >> 2) & 15) << 4;
                int pixelIndex = ((src[srcTileStart++] & 3) << 8) + (src[srcTileStart++] & 255);
                int pixelPos = pixelIndex << 5;

                // destination of this 8x8 cell inside the 32x32 tile
                int cellX = srcWalker % 4 << 3;
                // srcWalker counts 0 to 15 across the 4x4 cells; % 4 and / 4 turn it into the
                // cell's pixel position.
                int cellY = (srcWalker / 4) << 3;
                int col = slotX + slotY + (cellX + (cellY << 8));

                int rowStep;
                if ((cellFlip & 1) != 0) {
                    // A vertical flip starts at the cell's last row (7 * 256 = 1792) and moves up
                    // a row at a time.
                    rowStep = -256;
                    col += 1792;
                } else {
                    rowStep = 256;
                }

                if ((cellFlip & 2) != 0) {
                    for (int row = 0; row < 8; row++) {
                        // Each pixel block is 32 bytes, two 4-bit pixels per byte. A horizontal
                        // flip writes each pair in reverse order.
                        byte packed = attrTable[pixelPos++];
                        dest[col + 7] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 6] = (byte) ((packed & 15) + paletteBase);
                        packed = attrTable[pixelPos++];
                        dest[col + 5] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 4] = (byte) ((packed & 15) + paletteBase);
                        packed = attrTable[pixelPos++];
                        dest[col + 3] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 2] = (byte) ((packed & 15) + paletteBase);
                        packed = attrTable[pixelPos++];
                        dest[col + 1] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col] = (byte) ((packed & 15) + paletteBase);
                        col = col + rowStep;
                    }
                } else {
                    for (int row = 0; row < 8; row++) {
                        byte packed = attrTable[pixelPos++];
                        dest[col] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 1] = (byte) ((packed & 15) + paletteBase);
                        packed = attrTable[pixelPos++];
                        dest[col + 2] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 3] = (byte) ((packed & 15) + paletteBase);
                        packed = attrTable[pixelPos++];
                        dest[col + 4] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 5] = (byte) ((packed & 15) + paletteBase);
                        packed = attrTable[pixelPos++];
                        dest[col + 6] = (byte) ((packed >> 4 & 15) + paletteBase);
                        dest[col + 7] = (byte) ((packed & 15) + paletteBase);
                        col = col + rowStep;
                    }
                }

                srcWalker += startCol;
            }

            startRow += srcOffset;
        }

    }

    // ==================================================================
    // Room loading and configuration
    // ==================================================================
    final void loadRoomData() {

        // Loads the current room. It picks the screen file and record, reads the three tile layers
        // and the collision map, builds the tile images and sets the camera limits. scale must
        // already be set by loadWorlds.
        layerCount = 0;

        byte room = GameScreen.area;
        byte world = GameScreen.stage;

        // specialRoomActive is true only in world 9 room 4.
        if (room == 4 && world == 9) {
            GameScreen.specialRoomActive = true;
        } else {
            GameScreen.specialRoomActive = false;
        }

        int flat = flatIndex(world, room);
        short packed = tileTable[flat];
        if (packed != 3 && packed != 4352 && packed != 9792) {
            fillBottom = false;
        } else {
            fillBottom = true;
        }

        int tileset = packed >> 10 & 63;
        int mapNumber = packed & 63;
        int section = packed >> 6 & 15;
        GameScreen.mapSection = (byte) section;
        GameScreen.mapNumber = (byte) mapNumber;
        int flat2 = flatIndex(world, room);
        GameScreen.atSavePoint = isSaveRoom(flat2);
        GameScreen.atWarpPoint = isWarpRoom(flat2);
        // A quarter tile in world units; scale is set by loadWorlds.
        smallTile = scale >> 2;
        GameScreen.midlet.setResourceDir("");

        // Screen file named from the two-digit tileset.
        String fileName = new StringBuffer().append("").append(tileset / 10).append(tileset % 10).append("_v1.srn").toString();

        if (tileset != loadedTileset) {
            // index the records of the screen file
            byte[] data = new byte[midlet.loadResource(null, fileName, null, true, 0, 0)];
            midlet.loadResource(null, fileName, data, false, 0, 0);

            for (int k = 0; k < 3; k++) {
                layerTileCounts[k] = 0;
            }

            int n = 0;
            // Layer counts are zeroed above, so the walk starts at 0. Each record is 8 header
            // bytes, then a collision map and layer-0 tiles (2 bytes each per layer-0 tile), then
            // the layer-1 and layer-2 tiles, so the step is 4 * c0 + 2 * c1 + 2 * c2 + 8.
            for (int pos = -8 + ((layerTileCounts[0] << 2) + (layerTileCounts[1] << 1) + (layerTileCounts[2] << 1) + 8); pos < data.length; pos += (layerTileCounts[0] << 2) + (layerTileCounts[1] << 1) + (layerTileCounts[2] << 1) + 8) {
                int high = data[pos + 1] & 127;
                byte low = data[pos];
                // Byte 1 (7 bits) goes into the high half as the map number and byte 0 into the
                // low half as the section. Each record's file offset follows its key.
                recordIndex[n++] = (low & 65535) + ((high & 65535) << 16);
                recordIndex[n++] = pos;

                for (int k = 0; k < 3; k++) {
                    byte size = data[pos + 2 + (k << 1)];
                    if (size != 0) {
                        // Size byte: bits 3-6 give width and bits 0-2 height, in 8-tile units.
                        // Example: 0x1A gives 24 x 16 = 384 tiles.
                        layerTileCounts[k] = (((size >> 3) & 15) << 3) * ((size & 7) << 3);
                    } else {
                        layerTileCounts[k] = 0;
                    }
                }
            }

            // The file length stands as the offset after the last record, so that record's length
            // can be computed like the others. 114 ints hold 56 records plus this end marker.
            recordIndex[n + 1] = data.length;
            SorrowMIDlet.collectGarbage();
            loadedTileset = tileset;
        }

        int idx = 0;
        int key;
        int sub;
        // The search needs the record to exist. idx ends two past the matched key, so idx - 1 is
        // its offset and idx + 1 the next record's offset.
        do {
            int entry = recordIndex[idx];
            key = entry >> 16 & 65535;
            sub = entry & 65535;
            idx += 2;
        } while (key != mapNumber || sub != section);

        int start = recordIndex[idx - 1];
        int length = recordIndex[idx + 1] - recordIndex[idx - 1];
        byte[] data = new byte[length];
        // Only this record's bytes are read, using the length and start offset.
        midlet.loadResource(null, fileName, data, false, length, start);

        for (int k = 0; k < 3; k++) {
            byte size = data[(2 + (k << 1))];
            if (size != 0) {
                layerWidths[k] = (size >> 3 & 15) << 3;
                layerHeights[k] = (size & 7) << 3;
                if (k == 0) {
                    mapColumns = layerWidths[k] >> 3;
                    mapRows = layerHeights[k] >> 3;
                }

                layerWidthCells[k] = layerWidths[k] >> 3;
                layerHeightCells[k] = layerHeights[k] >> 3;
                layerTileCounts[k] = layerWidths[k] * layerHeights[k];
                layerCount++;
            } else {
                layerTileCounts[k] = 0;
            }
        }

        // Rooms wider than one grid cell get a 10-column buffer, except three rooms of world 1.
        // Every room gets a new buffer.
        if (layerWidthCells[0] > 1 && (GameScreen.area != 7 || GameScreen.stage != 1)
                && (GameScreen.area != 3 || GameScreen.stage != 1) && (GameScreen.area != 8 || GameScreen.stage != 1)) {
            if (layerWidthCells[0] > 1) {
                viewCols = 10;
                mapImage = Image.createImage(viewCols << 5, viewRows << 5);
                mapGraphics = mapImage.getGraphics();
            }
        } else {
            viewCols = 9;
            mapImage = Image.createImage(viewCols << 5, viewRows << 5);
            mapGraphics = mapImage.getGraphics();
        }

        layerTiles = null;
        layerTiles = new short[3][];

        for (int k = 0; k < 3; k++) {
            layerTiles[k] = null;
            if (layerTileCounts[k] != 0) {
                layerTiles[k] = new short[layerTileCounts[k]];
                if (k == 0) {
                    mapWidth = layerWidths[0] * scale;
                    mapHeight = layerHeights[0] * scale;
                }

                // Low 5 bits of header bytes 3, 5 and 7 give each layer's scroll mode, used in
                // renderFrame.
                layerScroll[k] = data[(3 + (k << 1))] & 31;
            }
        }

        tileMap = new short[layerTileCounts[0]];
        for (int j = 0; j < layerTileCounts[0] << 1; j += 2) {
            // The collision map starts at byte 8, in the same big-endian 16-bit form as the tiles.
            tileMap[j >> 1] = (short) (((data[j + 8] & 255) << 8) + (data[j + 9] & 255));
        }

        // Layer tiles follow the collision map in layer order; absent layers take no bytes.
        int pos = 8 + (layerTileCounts[0] << 1);
        for (int k = 0; k < 3; k++) {
            if (layerTileCounts[k] != 0) {
                layerBounds[k] = loadLayerTiles(k, data, pos);
                layerBoundsY[k] = layerBounds[k] & 65535;
                layerBounds[k] = layerBounds[k] >> 16;
                pos = pos + (layerTileCounts[k] << 1);
            }
        }

        SorrowMIDlet.collectGarbage();
        int total = 0;
        for (int k = 0; k < 3; k++) {
            total = total + layerTileCounts[k];
        }

        // collect the distinct tiles of all layers
        short[] unique = new short[total];
        // Slot 0 is kept for tile 0, which is never drawn. Slots left at -1 are skipped by
        // loadTileset.
        SorrowMIDlet.fill(unique, (short) -1);
        unique[0] = 0;

        int uniqueCount = 1;
        for (int k = 0; k < 3; k++) {
            short[] tiles = layerTiles[k];

            for (int t = 0; t < layerTileCounts[k]; t++) {
                int u;
                for (u = 0; unique[u] != tiles[t] && u < uniqueCount; u++) {
                }

                if (u == uniqueCount) {
                    unique[uniqueCount++] = tiles[t];
                }
            }
        }

        // Rounded up to whole rows of 8 tiles: 21 distinct tiles give 24 slots.
        int slotCount = (uniqueCount + 7) / 8 << 3;
        if (slotCount > gameState.maxTileCount) {
            gameState.maxTileCount = slotCount;
        }

        loadTileset(unique, slotCount, tileset, mapNumber);

        // replace tile ids by their slot numbers
        for (int k = 0; k < 3; k++) {
            short[] tiles = layerTiles[k];

            for (int t = 0; t < layerTileCounts[k]; t++) {
                int u = 0;
                short tile = tiles[t];
                // Each id is replaced by its slot. The search always ends, because every id was
                // added above.
                for (; unique[u] != tile; u++) {
                }

                tiles[t] = (short) u;
            }
        }

        SorrowMIDlet.collectGarbage();
        maxViewX = viewCols - 1 << 5;
        viewWidth = (viewCols - 1) * scale;
        viewOffsetX = gameState.logicalWidth - maxViewX >> 1;
        viewOffsetY = 0;
        maxViewY = viewRows - 1 << 5;
        viewHeight = (viewRows - 1) * scale;
        bufferHeight = viewRows * scale;
        // Example: with 24 tiles across and viewCols 10, maxCameraX is 24 * scale - 9 * scale -
        // scale / 2 = 14.5 tiles.
        maxCameraX = layerWidths[0] * scale - viewWidth - (scale >> 1);
        rawMapHeight = layerHeights[0] * scale;
        // Rooms smaller than the buffer clamp both limits to 0 below.
        maxCameraY = layerHeights[0] * scale - bufferHeight;

        if (maxCameraY < 0) {
            maxCameraY = 0;
        }

        if (maxCameraX < 0) {
            maxCameraX = 0;
        }

        if (mapRows > 1) {
            minCameraY = scale;
        } else {
            minCameraY = 0;
        }

        // blockSize must be set before checkExits runs, since it divides by it.
        blockSize = scale << 3;
        // This records where the room's record lies, so checkExits can read spawn bytes from
        // it.
        dataOffset = findRoomOffset(GameScreen.stage, GameScreen.area);
        recordWorld = GameScreen.stage;
        GameScreen.midlet.setResourceDir("");
        // floorAt below reads hitData, so it must be loaded first.
        hitData = new byte[midlet.loadResource(null, "hit_lib_v1.hit", null, true, 0, 0)];
        midlet.loadResource(null, "hit_lib_v1.hit", hitData, false, 0, 0);
        // savePointY is the floor under the map centre, probed from two tiles above the bottom. It
        // is Integer.MAX_VALUE if no floor exists.
        savePointY = floorAt(mapWidth >> 1, mapHeight - (scale << 1), false);
        mapReady = true;
    }

    // ==================================================================
    // Layer Drawing
    // ==================================================================

    // First call per frame updates the back buffer and returns true;
    // later calls draw their layer directly and return false
    private boolean drawLayer(int layer) {
        int count = layerTileCounts[layer];
        int columns = layerWidths[layer];
        short[] tiles = layerTiles[layer];
        // The buffer size decides the wrap points of the ring.
        int bufWidth = mapImage.getWidth();
        int bufHeight = mapImage.getHeight();
        int rows = layerHeights[layer];
        int gameHeight = gameState.viewBottom;

        if (count == 0) {
            return false;
        }

        // render into the wrapped back buffer
        if (!layerDrawn) {
            layerDrawn = true;
            gameState.drawGraphics = mapGraphics;

            int mapX = scrollX[layer];
            int mapY = scrollY[layer];

            int tx = gameState.toPixels(mapX);
            int ty = gameState.toPixels(mapY);

            // The top-left visible tile of the layer. If it lies beyond the tile count, nothing is
            // drawn, but true is still returned so the old buffer is blitted.
            int cell = (tx / 32) + ((ty / 32) * columns);

            if (cell > count) {
                gameState.drawGraphics = gameState.screenGraphics;
                return true;
            }

            // Buffer position of that tile: the pixel offset taken modulo the buffer size, then
            // rounded down to a tile.
            int subX = tx % bufWidth;
            int subY = ty % bufHeight;

            int subCol = subX / 32;
            int subRow = subY / 32;

            int pxX = subCol << 5;
            int pxY = subRow << 5;

            int startX = pxX;

            if (GameScreen.area == 37 && GameScreen.stage == 7) {
                gameState.fullRedraw = true;
            }

            // A full redraw clears the buffer and draws viewRows rows, wrapping rows that run past
            // the layer's end back to its start.
            if (gameState.fullRedraw) {
                mapGraphics.setColor(0);
                mapGraphics.setClip(0, 0, 500, 500);
                mapGraphics.fillRect(0, 0, 500, 500);

                for (int row = 0; row < viewRows; row++) {
                    int rowX = startX;

                    // wrap cell index for looping layers
                    if (cell + viewCols > count) {
                        cell -= count;
                    }
                    if (cell < 0) {
                        cell = 0;
                    }

                    drawRow(rowX, pxY, cell, tiles, bufWidth, count, false);

                    pxY += 32;
                    if (pxY >= bufHeight) {
                        pxY -= bufHeight;
                    }

                    cell += columns;
                }
            } else {
                // only redraw the edges uncovered by the camera move
                if ((moveFlags & 4) != 0) {
                    drawRow(pxX, pxY, cell, tiles, bufWidth, count, true);
                }

                if ((moveFlags & 8) != 0) {
                    // Example: pxY 160 in a 224-pixel buffer gives (160 + 6 * 32) % 224 = 128.
                    int bottomRowY = pxY + ((viewRows - 1) << 5);
                    bottomRowY = bottomRowY % bufHeight;
                    int bottomRowCell = cell + (columns * (viewRows - 1));
                    drawRow(startX, bottomRowY, bottomRowCell, tiles, bufWidth, count, true);
                }

                if ((moveFlags & 1) != 0) {
                    drawColumn(pxX, pxY, cell, tiles, bufHeight, columns, count, true);
                }

                if ((moveFlags & 2) != 0) {
                    pxX += ((viewCols - 1) << 5);
                    pxX = pxX % bufWidth;
                    cell = cell + viewCols - 1;
                    drawColumn(pxX, pxY, cell, tiles, bufHeight, columns, count, true);
                }
            }

            gameState.drawGraphics = gameState.screenGraphics;
            return true;
        }

        // Later layers are drawn straight to the screen, shifted by the part of the scroll smaller
        // than a tile.
        int mapX = scrollX[layer];
        int mapY = scrollY[layer];

        int cell = cellIndex(mapX, mapY, columns, rows);

        if (cell > count) {
            return false;
        }

        int fracX = mapX % scale;
        int fracY = mapY % scale;

        int scrollColPx = -fracX;
        int scrollRowPx = -fracY;

        int scrollCol = gameState.screenX(scrollColPx);
        int scrollRow = gameState.screenY(scrollRowPx);

        int offX = scrollCol;
        int offY = scrollRow;

        for (int row = 0; row < viewRows; row++) {
            int rowOffX = offX;

            // Rows past the end of layers 1 and 2 wrap to the start; layer 0 stops drawing at its
            // end.
            if (cell + viewCols > count) {
                // layer 0 does not wrap
                if (layer == 0) {
                    return false;
                }
                cell -= count;
            }

            if (cell < 0) {
                cell = 0;
            }

            int rowCell = cell;

            int drawH = 32;
            // Rows reaching past viewBottom are cut short, and rows starting below it are skipped.
            if (offY + 32 > gameHeight) {
                drawH = gameHeight - offY;
            }

            if (drawH > 0) {
                for (int col = 0; col < viewCols; col++) {
                    short tileId = tiles[rowCell++];

                    if (tileId != 0) {
                        // slot & 7 picks the column in the tile image and slot / 8 the image.
                        int tileId1 = tileId & 7;

                        int tileIdx = tileId / 8;
                        int srcX = tileId1 << 5;
                        int srcY = 0 << 5;

                        gameState.drawSprite(tileBlocks[tileIdx], rowOffX, offY, 32, drawH, srcX, srcY);
                    }

                    rowOffX += 32;
                }
            }

            offY += 32;
            cell += columns;
        }

        return false;
    }

    private void drawRow(int startX, int startY, int cell, short[] tiles,
            int bufWidth, int count, boolean clearBlack) {

        int offX = startX;
        int rowCell = cell;

        for (int col = 0; col < viewCols; col++) {
            // The index wraps at the layer's tile count, and x wraps at the buffer width, so a row
            // can continue at the buffer's left side.
            rowCell = rowCell % count;
            short tileId = tiles[rowCell++];

            if (tileId != 0) {
                int tileId1 = tileId & 7;

                int tileIdx = tileId / 8;
                int srcX = tileId1 << 5;
                int srcY = 0 << 5;

                gameState.drawSprite(tileBlocks[tileIdx], offX, startY, 32, 32, srcX, srcY);
            } else if (clearBlack) {
                gameState.fillRectangle(offX, startY, 32, 32, 0);
            }

            offX += 32;
            if (offX >= bufWidth) {
                offX -= bufWidth;
            }
        }
    }

    private void drawColumn(int startX, int startY, int cell, short[] tiles,
            int bufHeight, int columns, int count, boolean clearBlack) {

        int offY = startY;
        int colCell = cell;

        for (int row = 0; row < viewRows; row++) {
            // Steps one layer row at a time, wrapping both the index and the y position. Empty
            // tiles are always painted black here.
            colCell = colCell % count;
            short tileId = tiles[colCell];

            if (tileId != 0) {
                int tileId1 = tileId & 7;

                int tileIdx = tileId / 8;
                int srcX = tileId1 << 5;
                int srcY = 0 << 5;

                gameState.drawSprite(tileBlocks[tileIdx], startX, offY, 32, 32, srcX, srcY);
            } else {
                gameState.fillRectangle(startX, offY, 32, 32, 0);
            }

            offY += 32;
            if (offY >= bufHeight) {
                offY -= bufHeight;
            }

            colCell += columns;
        }
    }

    // Draws the wrapped back buffer in four parts at the scrolled offset
    private void blitLayer(int layer) {
        int bufW = mapImage.getWidth();
        int bufH = mapImage.getHeight();

        int right = (viewCols - 1) << 5;
        int bottom = (viewRows - 1) << 5;

        int worldX = gameState.screenX(0);
        int worldY = gameState.screenY(0);

        int scrollPixX = gameState.toPixels(scrollX[layer]);
        int scrollPixY = gameState.toPixels(scrollY[layer]);

        // The wrap point inside the buffer. Example: bufW 320 and a scroll of 400 pixels give
        // mappedX 80, so buffer columns 80-319 land at screen x 0-239 and columns from 0 on land
        // from 240 onward.
        int mappedX = scrollPixX % bufW;
        int mappedY = scrollPixY % bufH;

        int rightWidth = bufW - mappedX;
        int bottomHeight = bufH - mappedY;

        int rightX = rightWidth;
        // With a 10-column buffer, right is 288, so in that example the right part is 288 - 240 =
        // 48 pixels wide.
        int rightW = right - rightWidth;
        int trH = bottomHeight;

        int brX = rightWidth;
        int brY = bottomHeight;
        int brW = rightW;
        int brH = bottom - bottomHeight;

        int blY = brY;
        int blW = rightWidth;
        int blH = brH;

        // Top-Left part
        if (worldY + 0 + bottomHeight > gameState.viewBottom) {
            bottomHeight = gameState.viewBottom - (worldY + 0);
            if (bottomHeight <= 0) return;
        }

        gameState.drawGraphics.setClip(worldX + 0, worldY + 0, rightWidth, bottomHeight);
        gameState.drawGraphics.drawImage(mapImage, -mappedX + worldX, -mappedY + worldY, 0);

        // Top-Right part
        if (worldY + 0 + trH > gameState.viewBottom) {
            trH = gameState.viewBottom - (worldY + 0);
            if (trH <= 0) return;
        }

        gameState.drawGraphics.setClip(rightX + worldX, worldY + 0, rightW, trH);
        gameState.drawGraphics.drawImage(mapImage, rightWidth + worldX, -mappedY + worldY, 0);

        // Bottom-Right part
        if (brY + worldY + brH > gameState.viewBottom) {
            brH = gameState.viewBottom - (brY + worldY);
            if (brH <= 0) return;
        }

        gameState.drawGraphics.setClip(brX + worldX, brY + worldY, brW, brH);
        gameState.drawGraphics.drawImage(mapImage, rightWidth + worldX, bottomHeight + worldY, 0);

        // Bottom-Left part
        if (blY + worldY + blH > gameState.viewBottom) {
            blH = gameState.viewBottom - (blY + worldY);
            if (blH <= 0) return;
        }

        gameState.drawGraphics.setClip(worldX + 0, blY + worldY, blW, blH);
        gameState.drawGraphics.drawImage(mapImage, -mappedX + worldX, bottomHeight + worldY, 0);

        // The clip set for the parts above stays active until this call.
        gameState.restoreClip();
    }
}
