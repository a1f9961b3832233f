import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Map
{
	GameClass game;
	
	SorrowMIDlet	theApp;
	
	AI				ai;
	
	int maxMetaBlocks = 0;
	int maxHitBlocks = 0;
	
	boolean Map_GraphicsLoaded;
	
	static final byte STAGE9_MASK = (byte)64;
	
	static final byte[]	outsideAreas = { 0x00,0x02,0x03,0x09,0x0c,0x00|STAGE9_MASK,0x01|STAGE9_MASK,0x12|STAGE9_MASK,0x17|STAGE9_MASK};
	
	// Block images (metablocks etc)
	
	int						backBlockImage;				// Background to apply to blocks
													
	static final int			BLOCKS_ACROSS_IMAGE 		= 1;
	static final int			BLOCKS_ACROSS_IMAGE_MASK 	= 0;
	static final int			BLOCKS_ACROSS_IMAGE_SHIFT = 0;
	
	static final int			BLOCKS_DOWN_IMAGE 			= 1;
	static final int			BLOCKS_DOWN_IMAGE_MASK		= 0;
	
	/**
	 * 0xaa is 170, equal to MAX_METABLOCKS and the length of blockSprites.
	 */
	static final int			MAX_BLOCK_TEXTURE_PAGES = 0xaa;
	
	static final byte SCROLLED_NOWHERE	= 0;
	static final byte SCROLLED_LEFT		= 1;
	static final byte SCROLLED_RIGHT	= 2;
	static final byte SCROLLED_UP		= 4;
	static final byte SCROLLED_DOWN		= 8;
	
	int mapScrolled;

	static final int PIXELS_ACROSS_METABLOCK = 16;

	static final int MAX_CHARFILE_SIZE	 	= 18 * 1024;
	static final int MAX_MODFILE_SIZE		= 12 * 1024;
	static final int MAX_SRNFILE_SIZE		= 56000;
	static final int MAX_PALETTEFILE_SIZE	= 12 * 1024;
	static final int MAX_HITFILE_SIZE 		= 8 * 1024;

	static final int	PIXELS_ACROSS_METABLOCK_IMAGE = 16; // Horizontal number of pixels in a metablock		
	
	// Flipped metablock images
	static final int	ROL_KIND_NOP								=	0;// no flipping
	static final int	ROL_KIND_NORMAL								=	1;// make normally flipped pattern data from normal pattern data
	static final int	ROL_KIND_HALF_LR							=	2;// left flip only & right flip only charactor
	static final int	ROL_KIND_OPTION_LR							=	3;// make only LR flipping data from normal data
	static final int	ROL_KIND_OPTION_UD							=	4;// make only UD flipping data from normal data
	static final int	ROL_KIND_OPTION_LRUD						=	5;// make only LR & UD flipping data from normal data

	// Collision special cases not used
	static final int	ROL_KIND_RASTER_00							=	6;// raster rolling
	static final int	ROL_KIND_RASTER_01							=	7;// raster rolling
	static final int	ROL_KIND_RASTER_02							=	8;// raster rolling

	// Collision
	static final int	ROL_KIND_SPECIAL_040A						=	9;// perfect round slope (leftup)
	static final int	ROL_KIND_SPECIAL_040B						=	10;	// perfect round slope (rightup)
	static final int	ROL_KIND_SPECIAL_0504						=	11;	// half block collision A
	static final int	ROL_KIND_SPECIAL_0507						=	12;	// half block collision B
	static final int	ROL_KIND_SPECIAL_0616						=	13;	// raster data type setting
	static final int	ROL_KIND_SPECIAL_0701						=	14;	// alternate perfect round slope (leftup)
	static final int	ROL_KIND_SPECIAL_0704						=	15;	// alternate perfect round slope (rightup)
	static final int	ROL_KIND_SPECIAL_0708						=	16;	// alternate perfect round slope with water (leftup)
	static final int	ROL_KIND_SPECIAL_0721						=	17;	// alternate perfect round slope with water (rightup)
	static final int	ROL_KIND_SPECIAL_0725						=	18;	// alternate perfect round slope with ground (rightup)
	static final int	ROL_KIND_SPECIAL_0900						=	19;	// waterfall (long way down)
	static final int	ROL_KIND_SPECIAL_0904						=	20;	// waterfall (moving)
	static final int	ROL_KIND_SPECIAL_0907						=	21;	// waterfall (end)
	static final int	ROL_KIND_SPECIAL_0a05						=	22;	// half block collision C
	static final int	ROL_KIND_SPECIAL_0B00						=	23;	// waterfall (long way up)
	static final int	ROL_KIND_SPECIAL_0B0B						=	24;	// waterfall (splash)
	static final int	ROL_NOT_DEFINED								=	28;	// not defined

	// Bit mask of stages left out of the game
	short stagesRemoved;
	
	byte pickupItems[];

	int pixelVirtualWidth;
	int blockVirtualWidth;
	int charVirtualWidth;
	int blockImageWidth;		// Number of pixels across block image

	// Virtual size of one original map screen
	int gbaVirtualScreenSize;

	// Begin layer data

	static final int			MAX_METABLOCKS				= 170;
	
	int[]						blockSprites=new int[MAX_METABLOCKS];			// Metablock sprites

	int					numberOfMetaBlocks;
	
	boolean				metaBlocksLoaded;
	
	static final int NUM_LAYERS = 3;			// Number of layers in the map
	static final int NUM_LAYERS_TO_DRAW = 1;			// Number of layers to draw in the map
	
	int[]				layerWidth	=new int[NUM_LAYERS];	// Width of this layer
	int[]				layerGBAWidth	=new int[NUM_LAYERS];	// Width of this layer
	int[]				layerHeight	=new int[NUM_LAYERS];	// Height of this layer
	int[]				layerGBAHeight	=new int[NUM_LAYERS];	// Height of this layer
	int[]				layerSize	=new int[NUM_LAYERS];	// Size of this layer (w*h)
	int[]				layerBlockRight	=new int[NUM_LAYERS];
	int[]				layerBlockBottom	=new int[NUM_LAYERS];
	int[]				layerScroll =new int[NUM_LAYERS];	// Scrolling for this layer
	
	short[][]			layers = new short[NUM_LAYERS][];			// Layer data

	int[]				layerX   =new int[NUM_LAYERS];	// Current x position in this layer
	int[]				layerY   =new int[NUM_LAYERS];	// Current y position in this layer

	int 				numberOfLayers;

	short[]				hitMetaBlocks;			// this is the main collision data

	static final int			CHARS_ACROSS_METABLOCK = 4;				// Horizontal number of characters used per metablock
	static final int			PIXELS_ACROSS_CHAR = 4;					// Horizontal number in pixels of a character

	static final int			PIXELS_PER_CHAR = PIXELS_ACROSS_CHAR * PIXELS_ACROSS_CHAR ;

	/**
	 * 4x4 characters of 4x4 pixels give 256 bytes per metablock.
	 */
	static final int			METABLOCK_PIXEL_SIZE = PIXELS_PER_CHAR * CHARS_ACROSS_METABLOCK * CHARS_ACROSS_METABLOCK ;

	static final int			PIXELS_DOWN_METABLOCK_IMAGE =  16;	// Vertical number of pixels in a metablock image
	
	static final int 			METABLOCKS_PER_SCREEN			= 1;	// Equivalent of original metablock size
	// End layer data

	// Begin map data
	
	int layer0GBAWidth;		// Layer 0 width in metablocks
	int layer0GBAHeight;	// Layer 0 height in metablocks

	int layer0VirtualWidth;		// Layer 0 width in pixels
	int layer0VirtualHeight;		// Layer 0 height in pixels
	
	int layer0CharWidth;
	int layer0CharHeight;
	
	int screenBlockT	= 0;					// Top block
	int screenBlockW;							// Number of blocks across the screen
	int screenBlockH; 							// Number of blocks down the screen
	int screenBlockB;							// Bottom block
	
	int mapPixelWidthVisible;					// Number of visible pixels across the screen
	int mapPixelHeightVisible;					// Number of visible pixels down the screen

	int mapPixelXOffset;						// X offset on screen of the map
	int mapPixelYOffset;						// Y offset on screen of the map

	int mapVirtualWidthVisible;					// Number of visible pixels across the screen
	int mapVirtualHeightVisible;					// Number of visible pixels down the screen

	Image backBuffer;
	Graphics backBufferGraphics;
	
	byte hitArray[];		// Used to avoid having to recalculate collision coords
	
	int screenVirtualWidth;
	int screenVirtualHeight;

	int mapX;
	int mapY;
	
	int lastMapX;
	int lastMapY;

	int mapTargetX;
	int mapTargetY;
	
	boolean mapSnap;
	
	static final int MAP_SMOOTH = 1;
	
	int mapMaxX;
	int mapMaxY;

	int mapMinY;
	
	int bottomOfMap;

	static final byte COLLISION_NONE			= 0x00;
	static final byte COLLISION_FOOT			= 0x01;
	static final byte COLLISION_HEAD			= 0x02;
	static final byte COLLISION_HEAD_OR_FOOT	= COLLISION_FOOT | COLLISION_HEAD;

	/**
	 * These share bit values with COLLISION_HEAD and COLLISION_DAMAGE; the meaning depends on the
	 * field read.
	 */
	static final byte COLLISION_V_FLIP		= 0x02;
	static final byte COLLISION_H_FLIP		= 0x04;
	
	static final byte COLLISION_DAMAGE		= 0x04;
	static final byte COLLISION_WATER		= 0x08;
	static final byte COLLISION_WATERFALL	= 0x10;
	
	//		defines for perfect slopes
	//		when bit is clear it is 0, when set, 1
	//		0101xx00 alshf slope type
	//	  	  |   |+--- FlipX
	//		  |   +---- Original FlipX
	//			+-------High Nibble
	//		for example:
	// 			0101 (slope type) 11 (variability) 10 (flip)
	//		xxxxyy if length == 4 then 15 else 4xx (+length) + yy (25,50 or 75%)
	//		                          <--5F-->       <--8F-->
	//                                <--0x3C-->     <--0x07-->
	static final byte COLLISION_45SLOPE			= (byte)0x40;	// 010000-- //5,6 nibble
	static final byte COLLISION_ODDSLOPE		= (byte)0x80;	// 1000---- //7,8 nibble

	// **** 2 BYTE COLLISION SHAPES
	//		defines for the collision types for different charactor types
	static final byte HEAD_CHAR						= 0;	// collision on head only
	static final byte FOOT_CHAR						= 1;	// collision on head & foot only
	static final byte SLOPE_CHAR					= 3;	// perfect slope
	static final byte SLOPE_WATER_CHAR				= 4;	// perfect slope with swimming module
	static final byte H_FLIP_CHAR					= 5;	// This is how we test to see if we are in our 5 special cases
	static final byte V_FLIP_CHAR					= 10;	// But this is a normal special case not handled specifically

	static final int NUM_COLLISION_IMAGES			= 5;

// Class 

	void Map_initClass(GameClass game)
	{
    	this.game = game;
    	
		this.theApp = game.theApp;
		this.ai = game.ai;
	}

	int areasVisited[];
	int exitList[];
	int numExits;
	
	static final int MAX_EXITS	= 8;
	
	static final int 	LEFT_EXIT=-1;
	static final int	RIGHT_EXIT=1;

	static final boolean BUILD_ORIGINAL_MAP	= false; // if we want to build a map
	
	static final int DRACULA_AREA	= 4;
	static final int DRACULA_STAGE = 9;
	
	static final byte numAreasInStage[] = {45, 17, 22, 29, 22, 15, 35, 56, 23, 26, 11};

	int numAreasInGame;
	
	static final int MAX_AREAS = 290;
	static final int MAX_STAGES = 10;
	
	// Layout of an area entry in the original map data
	static final int ORIGINAL_MAP_SIZE = 0;
	static final int ORIGINAL_MAP_WIDTH_SHIFT = 4;
	static final int ORIGINAL_MAP_WIDTH_MASK = 15;
	static final int ORIGINAL_MAP_HEIGHT_SHIFT = 0;
	static final int ORIGINAL_MAP_HEIGHT_MASK = 15;
	static final int ORIGINAL_MAP_X = 1;
	static final int ORIGINAL_MAP_Y = 2;
	static final int ORIGINAL_MAP_AREA = 3;
	static final int ORIGINAL_MAP_STAGE = 4;
	static final int ORIGINAL_MAP_STAGE_SHIFT = 0;
	static final int ORIGINAL_MAP_STAGE_MASK = 15;
	static final int ORIGINAL_MAP_NUMEXITS = 4;
	static final int ORIGINAL_MAP_NUMEXITS_SHIFT = 4;
	static final int ORIGINAL_MAP_NUMEXITS_MASK = 15;
	static final int ORIGINAL_MAP_EXITS = 5;
	
	// Layout of an exit entry in the original map data
	static final int ORIGINAL_MAP_EXIT_X = 0;
	static final int ORIGINAL_MAP_EXIT_X_SHIFT = 4;
	static final int ORIGINAL_MAP_EXIT_X_MASK = 15;
	static final int ORIGINAL_MAP_EXIT_Y = 0;
	static final int ORIGINAL_MAP_EXIT_Y_SHIFT = 0;
	static final int ORIGINAL_MAP_EXIT_Y_MASK = 15;
	static final int ORIGINAL_MAP_EXIT_STAGE = 1;
	static final int ORIGINAL_MAP_EXIT_AREA = 2;
	static final int ORIGINAL_MAP_EXIT_OFFSETX = 3;
	static final int ORIGINAL_MAP_EXIT_OFFSETY = 4;
	static final int ORIGINAL_MAP_EXIT_OFFSET_SHIFT = 1;
	static final int ORIGINAL_MAP_EXIT_NEWX = 5;
	static final int ORIGINAL_MAP_EXIT_NEWX_SHIFT = 5;
	static final int ORIGINAL_MAP_EXIT_NEWY = 6;
	static final int ORIGINAL_MAP_EXIT_LENGTH = 7;
	
	static final int MAP_NORMAL_ROOM_COLOUR = 0x0000ff;
	static final int MAP_SAVE_ROOM_COLOUR = 0xff0000;
	static final int MAP_UNVISITED_COLOUR = 0x7f7f7f;
	static final int MAP_CURRENT_ROOM_COLOUR = 0x00ff00;
	static final int MAP_ROOM_OUTLINE_COLOUR = 0xffffff;
	static final int MAP_EXIT_COLOUR = 0;
	
	static final int DRAW_MAP_MULTIPLIER = 3;
	static final int DRAW_MAP_X = 0;
	static final int DRAW_MAP_Y = 1;
	static final int DRAW_MAP_VAR_SIZE = 2;
	
	static final String SRN_FILE_EXTENSION = "_v1.srn";
	
	static final short END_OF_LINK_DATA = 127;
	static final short LINK_STAGE = 0;
	static final short LINK_AREA = 1;
	static final short LINK_CHECKX = 2;
	static final short LINK_CHECKY = 3;
	static final short LINK_OFFSETX = 4;
	static final short LINK_OFFSETY = 5;
	static final short LINK_NEWX = 6;
	static final short LINK_NEWY = 7;
	static final short LENGTH_OF_LINK_DATA = 8;
	
	int originalMapIndex=0;
	int originalMapStage=0;
	byte originalMap[][];
	int originalMapLength;
	
	// Levels that are save rooms
	short[] saveRooms = {14, 31, 36, 59, 74, 105, 106, 133, 146, 147, 165, 181, 224, 226, 233, 262, 233, 262, 286, 303,
			320, 332};
	
	boolean Map_OpenArea()
	{
		int count = 0;

		mapSnap				= true;
		
		mapX				= 0;
		mapY				= 0;
		
		mapTargetX			= 0;
		mapTargetY			= 0;

		// Map_LoadArea sets originalMapIndex, which Map_SetupExits reads, so it must run first.
		Map_LoadArea();
		
		// Set up the area
		Map_AddAreaVisited(game.stageNumber,game.areaNumber);
	
		// Exits are cut from the stage data before Map_SetupExits builds the list. A cut exit's
		// position byte becomes 127, which Map_SetupExits reads as x 7, y -1.
		Map_RemoveExits(0x02, 0x0d, 0x02);
		Map_RemoveExits(0x00, 0x01, 0x00);
		Map_RemoveExits(0x09, 0x19, 0x09);

		// Establish where the exits from the area are
		Map_SetupExits();
		
		for (int i=0; i<MAX_AREAS; i++)
		{
			// Visited flags are one bit per level, 32 per int: word i>>5, bit i&31.
			int mask = (1 << (i&0x1f));

			if ((areasVisited[i>>5] & mask) != 0)
			{
				count++;
			}
		}

		// The count is in tenths of a percent, clamped to 0..1000; e.g. 35 rooms of 69 gives 507,
		// so percenthi 50 and percentlo 7.
		count = theApp.limit((count*1000)/numAreasInGame,0,1000);
		
		percenthi = (byte)((count/10));
		percentlo = (byte)((count%10));
		
		theApp.garbageCollect();

		game.drawFullScreen = true;
		
		return true;
	}

   	boolean Map_OpenGame()
	{
		screenBlockH		= 8;
		screenBlockW		= 9;
		
		// 10 ints give 320 bits, enough for MAX_AREAS (290).
		areasVisited = new int[10];
		
		pickupItems = new byte[MAX_AREAS];
		
		// Four ints per exit: x, y, stage, area. The stage data must list no more than MAX_EXITS
		// (8) exits per area.
		exitList = new int[MAX_EXITS<<2];
		
		blockVirtualWidth = game.convertCoordToVirtual(16);
		
		blockVirtualWidth = theApp.divideWithRemainder(blockVirtualWidth,METABLOCKS_PER_SCREEN);
		// The HUD line sits 1.5 blocks above the bottom of an 8-row screen, at 6.5 blocks.
		game.hudYVirtual = (blockVirtualWidth*screenBlockH)-(blockVirtualWidth*3/2);
		game.hudY = game.convertYToBuild(game.hudYVirtual);
		
		Map_AddAreaVisited(0,0);

		// 0x05fe sets bits 1-8 and 10, so only stages 0 and 9 are loaded and counted.
		stagesRemoved		= 0x05fe;

		originalMap = new byte[MAX_STAGES][];

		numAreasInGame = 0;
		
		for (int stage = 0; stage < numAreasInStage.length; stage++)
		{
			if ((stagesRemoved & (1 << stage)) == 0)
			{
				numAreasInGame += numAreasInStage[stage];
				
				if (stage == 5)
					numAreasInGame -= 3;
					
				GameClass.theApp.addResourceDirectory("");
				
				String filename = "o" + stage + ".bin";
				
				// A call with a null buffer returns the file size; the second call fills the
				// array.
				originalMap[stage] = new byte[theApp.fileLoad("om",filename,null,true,0,0)];
				theApp.fileLoad("om",filename,originalMap[stage],false,0,0);
			}
		}
		numAreasInGame--;
		
		
		numAreasInGame = 69;
		
		// Each call cuts exits in the loaded stages that lead into the given stage, so the stage
		// files must be loaded first.
		Map_RemoveStage(10);
		Map_RemoveStage(8);
		Map_RemoveStage(7);
		Map_RemoveStage(6);
		Map_RemoveStage(5);
		Map_RemoveStage(4);
		Map_RemoveStage(3);
		Map_RemoveStage(2);
		Map_RemoveStage(1);

		backBuffer = Image.createImage(screenBlockW*16,screenBlockH*16);
		backBufferGraphics = backBuffer.getGraphics();
		backBufferGraphics.setColor(0);
		// 300x300 covers the whole 144x128 buffer.
		backBufferGraphics.fillRect(0,0,300,300);

        return true;
	}
	
	//
	// Closing a map releases the original map data and the back buffer
	//
	boolean Map_Close() 
	{
		originalMap = null;
		
		backBufferGraphics = null;
		backBuffer = null;
		
		theApp.garbageCollect();
		
		return true;
	}

	//
	// Set the map coordinates to draw the map at
	//
	
	void Map_setMapCoords(int x, int y)
	{
		// With layer scroll type 0 the view may reach y 0; otherwise it stops at mapMinY.
		if (layerScroll[0] == 0)
		{
			this.mapTargetX	= theApp.limit(x,0,mapMaxX);
			this.mapTargetY	= theApp.limit(y,0,mapMaxY);
		}
		else
		{
			this.mapTargetX	= theApp.limit(x,0,mapMaxX);
			this.mapTargetY	= theApp.limit(y,mapMinY,mapMaxY);
		}
		
		// A snap jumps straight to the target and forces a full redraw, because otherwise
		// Map_RenderLayer only redraws the edge rows scrolled into view.
		if (mapSnap)
		{
			game.drawFullScreen = true;
			this.mapX = this.mapTargetX;
			this.mapY = this.mapTargetY;
			mapSnap = false;
		}
	}
	
	//
	// Return the index for the screen coords in the given metablock coords
	//

	int Map_GetBlockIndex(int x, int y, int width, int height)
	{
		// Coordinates clamp into the layer; e.g. y of 2.5 blocks gives row 2, and a negative y
		// gives row 0.
		y /= blockVirtualWidth;
		
		y = theApp.limit(y,0,height-1);
		
		y = y * width;

		x /= blockVirtualWidth;
		
		x = theApp.limit(x,0,width-1);
		
		return y + x;
	}

	//
	// return the floor height for x,y position using collision data only
	//

	static final int FLIP_V			= 0x01;
	static final int FLIP_H			= 0x02;
	
	int Map_GetFloor(int x, int y, boolean water)
	{
		byte col;
		boolean gotblank=false;
		int test= COLLISION_FOOT;
		int maxy;
		
		// This is the top of the last 4-pixel row of layer 0, in build pixels.
		maxy = layerHeight[0]*16-4;
		
		x = game.convertCoordToBuild(x);
		y = game.convertCoordToBuild(y);

		// Get y to align to a 4 pixel boundary

		y /= 4;
		
		y *= 4;
		
		// With water set, water characters also count as floor.
		if (water)
			test += COLLISION_WATER;

		col = Map_GetCollision(x,y);
		
		while (((col & test) == 0))
		{
			gotblank = true;
			y += 4;
			
			if (y < -16)
				y = -16;
				
			if (y > maxy)
			{
				// In this one room a missing floor becomes a fixed floor two characters above the
				// last block row.
				if ((game.remapStageNumber == 0x6) && (game.remapAreaNumber == 0x1a) &&
					(game.areaNumber != 0x1d))
				{
					return (layer0VirtualHeight-blockVirtualWidth-(charVirtualWidth<<1));
				}
				
				// 0x7fffffff means no floor was found.
				return 0x7fffffff;	// No floor, put the player out of bounds
			}

			col = Map_GetCollision(x,y);
		}

		// If it started inside collision, find the next exposed collision point above

		if (!gotblank)
		{
			while (((Map_GetCollision(x,y) & test))!=0)
			{
				y -= 4;
			
				if (y < 0)
					return 0x7fffffff;
			}
			
			y += 4;
		}
	
		col = Map_GetCollision(x,y);

		// Characters with either of the top two bits set are slopes.
		if ((col & (COLLISION_45SLOPE | COLLISION_ODDSLOPE))!=0)
		{
			return Map_GetSlopeHeight(x,y,col);
		}
		
		y /= 4;
		
		y*=4;

		return game.convertCoordToVirtual(y);
	}

	//
	// return the roof height for x,y position using collision data only
	//

	int Map_GetCeiling(int x, int y)
	{
		byte col;
		
		// Below the map there is no ceiling and 0 is returned; -40000 means nothing solid above.
		if (y > layer0VirtualHeight)
			return 0;

		x = game.convertCoordToBuild(x);
		y = game.convertCoordToBuild(y);

		while (((Map_GetCollision(x,y)&COLLISION_HEAD))==0)
		{
			y -= 4;
			
			if (y < 0)
				return -40000;
		}
		
		col = Map_GetCollision(x,y);
		
		// Only the 45-degree bit is tested here.
		if ((col & COLLISION_45SLOPE)!=0)
		{
			return Map_GetSlopeHeight(x,y,col);
		}
		
		y /= 4;
		
		y*=4;
		return game.convertCoordToVirtual(y);
	}

	//
	// return the water level for x,y position using collision data only
	//

	int Map_GetWater(int x, int y)
	{
		if (y > layer0VirtualHeight)
			return 0x7fffffff;
		
		x = game.convertCoordToBuild(x);
		y = game.convertCoordToBuild(y);

		// The search starts one character row above the given point and skips empty rows.
		y -= 4;
		
		while (Map_GetCollision(x,y) == COLLISION_NONE)
		{
			y -= 4;
			
			if (y < 0)
				return 0x7fffffff;
		}
		
		byte col;
		
		col = Map_GetCollision(x, y);
		
		// The nearest non-empty character above must be water; otherwise 0x7fffffff means no
		// water.
		if ((col&COLLISION_WATER) == 0)
			return 0x7fffffff;

		while ((Map_GetCollision(x,y)&(COLLISION_HEAD|COLLISION_WATER))!=0)
		{
			y -= 4;
			
			if (y < 0)
				return -16;
		}

		// y is now the first row above the water; e.g. 20 is row 5, so the surface is row 6 at 24.
		y /= 4;
		
		y++;
		return game.convertCoordToVirtual(y*4);
	}
	
	//
	// Unload the area graphics and collision data
	//
	void Map_UnloadArea()
	{
		if (Map_GraphicsLoaded)
		{
			layers = null;

			for (int i = 0; i < MAX_BLOCK_TEXTURE_PAGES; i++)
				game.RFM_IUnload(blockSprites[i],false);
			game.RFM_IUnload(backBlockImage,false);
			
			theApp.garbageCollect();
			
			hitArray = null;
			
			Map_GraphicsLoaded = false;
			
			theApp.garbageCollect();
		}
	}

	//
	// Get the Slope height when a slope has been hit
	// Parameters: x,y collision information
	// Returns: Actual height (in virtual coords)
	//

	int Map_GetSlopeHeight(int x, int y, byte col)
	{
		int dy,basey;
		
		// basey is the bottom edge of the character holding y; e.g. 37 gives 40. Each return is
		// basey+dy-4, the character's top plus dy.
		basey=y/4;
		basey++;
		basey *= 4;

		//
		//		define for the odd slopes;
		//		when bit is clear it is 0, when set, 1
		//		1xxy yyVH - shLF slope type
		//	   	^||^^||      || modifiers
		//	  	 |||||+------ flip V or H
		//	 	 |||||        if bit is set we flip
		//  	 |||||        first bit is V, second is H
		// 	  	 |||||        if both are set then we flip
		//	  	 |||||        about both axis
		//	  	 |||+--------
		//		 ||+------- \
		//		 ++-------- slope width- 50% add another byte for 75%?
		//		x = 25% increments 	we'll define 3 types 25, 50 & 75%
		//		y = location mask 4x4 tiles ...
		//		so for example 11011010 would be shlf slope going up &
		//		leaning right at about a 75% height.
		//		10110001B
		//       |||||||+ \
		//       ||||||+-  \ flip bits
		//       |||||+--  /
		//       ||| +---- /
		//       ||+------ \ bit clear means bottom right exists
		//       ++------- /
		if ((col & COLLISION_ODDSLOPE) != 0)
		{
			if ((col & COLLISION_45SLOPE) != 0)		// 01
			{
				// 4 States
				x = (col & 0x30)>>4;	// 10110001B => 01b => 1
				dy = (x * 4) >> 2;
				return game.convertCoordToVirtual(basey + dy - 4);
			}
				
			// Identify V flip effects from the coords

			x = (col & 0x20)>>5;// 10110001B => 00b => 0 or 1

			dy = (x * 4) >> 1;
			return game.convertCoordToVirtual(basey+dy-4);
		}

		// 4 states (4x4 blocks)

		x %= 4;				// 10110001B => 001b => 1
		
		dy = x;
		
		// Identify H flip effects from the bytes
	
		if ((col & COLLISION_H_FLIP) != 0)
			dy = 4 - dy;

		return game.convertCoordToVirtual(basey + dy - 4);
	}

	byte Map_GetCollision(int x, int y)
	{
		int Width = layerWidth[0];
		int Height = layerHeight[0];

		// x and y are build pixels: 16 per metablock, 4 per character; e.g. x=37 gives block 2,
		// char column 1.
		int bx = x >> 4;
		int by = y >> 4;
		int charx = (x & 0xf) >> 2;
		int chary = (y & 0xf) >> 2;
		
		// Rows above or below the layer have no collision, while columns past either side clamp to
		// the edge character, so the outermost column repeats sideways.
		if ((by < 0) || (by >= Height) || (chary < 0))
			return 0;

		if (bx < 0)
		{
			bx = 0;
			charx = 0;
		}
		else if (bx >= Width)
		{
			bx = Width - 1;
			charx = 3;
		}
		else if (charx < 0)
		{
			charx = 0;
		}

		// Character referenced in this metablock
		
		int index = by*Width+bx;
		
		int blockNumber = hitMetaBlocks[index];
		
		// Character referenced in this block
		
		charx = (chary<<2)+(charx);
		// Each hit entry is 16 bytes, one per character of a 4x4 metablock, row by row; e.g. block
		// 3, char row 2, column 1 reads byte 48+9=57.
		return (byte)(hitArray[((blockNumber)<<4)+(charx)] & 0xff);
	}

	byte Map_GetCollisionVirtual(int x, int y)
	{
		x = game.convertCoordToBuild(x);
		y = game.convertCoordToBuild(y);
		
		return Map_GetCollision(x,y);
	}
	
	int shakeTimer;
	
	static final int SHAKE_AMOUNT = 500;
	
	void Map_Update()
	{
		lastMapX = mapX;
		lastMapY = mapY;
		
		mapX = theApp.moveTowards(mapTargetX,mapX,MAP_SMOOTH);
		mapY = theApp.moveTowards(mapTargetY,mapY,MAP_SMOOTH);
				
		// The clamp comes after the move, so a target outside the limits cannot take the view past
		// them.
		mapX = theApp.limit(mapX,0,mapMaxX);
		mapY = theApp.limit(mapY,mapMinY,mapMaxY);
		
		// The shake is added after the clamp and lasts while shakeTimer counts down, one step per
		// call.
		if (shakeTimer != 0)
		{
			mapX +=	theApp.randomNumberLimit(1000) - SHAKE_AMOUNT;
			mapY +=	theApp.randomNumberLimit(1000) - SHAKE_AMOUNT;
			
			shakeTimer--;
		}
		
		// Scroll flags are set after the shake, so shake moves also trigger edge redraws.
		mapScrolled = SCROLLED_NOWHERE;

		if (mapX > lastMapX)
			mapScrolled |= SCROLLED_RIGHT;
		else if (mapX < lastMapX)
			mapScrolled |= SCROLLED_LEFT;
		
		if (mapY > lastMapY)
			mapScrolled |= SCROLLED_DOWN;
		else if (mapY < lastMapY)
			mapScrolled |= SCROLLED_UP;
			
		// These forced positions are set after the flags, so they raise no scroll flag this frame.
		if ((game.areaNumber == 0xc) && (game.stageNumber == 0x7))
		{
			mapY = -charVirtualWidth;
		}				
		
		// Rooms 8 rows or fewer high stay one block down.
		if (layerHeight[0] <= 8) // Room is only one screen high
			mapY = blockVirtualWidth;
	}

	
	boolean Map_CheckExit()
	{
		int newLevelXAdjust;
		int newLevelYAdjust;

		int gbaW = layer0GBAWidth;
		int gbaH = layer0GBAHeight;
		
		int sx;
		int sy;
		
		int x, y;
		int x0, y0;
		
		// Once draculaDead is set, no exit is taken.
		if (game.draculaDead != 0)
			return (false);
		
		sx=ai.playerMapX;
		sy=ai.playerMapY;
		
		// Anticipate the player jumping (or ladder!) off the top of the screen
		
		if (sy <= blockVirtualWidth+charVirtualWidth && ai.playerDY < 0)
			sy -= blockVirtualWidth * 4;		// Arbitrary
		
			// Work out which block the player is currently on (which division of the level)
		
		if (sx < 0)
			x0 = -1;
		else
			x0 = sx/gbaVirtualScreenSize;
		
		if (sy < 0)
			y0 = -1;
		else
			y0 = sy/gbaVirtualScreenSize;

		// Work out which exit (if any) is at this level division
	
		int newAreaIndex = originalMapIndex;
		
		newAreaIndex += ORIGINAL_MAP_EXITS;
	
		for (int exit = 0; exit < numExits; exit++)
		{
			x = exitList[exit<<2];
			y = exitList[(exit<<2)+1];
		
			if (!((game.stageNumber == DRACULA_STAGE)&&(game.areaNumber == 1)) &&
				!((game.stageNumber == 5)&&(game.areaNumber == 5)))
			{
				// Except in the two rooms above, an exit recorded inside the room moves to column
				// gbaW, and exits past the edges clamp to gbaW or gbaH, one screen past the last.
				if (x >= 0 && x < gbaW && y >= 0 && y < gbaH)
				{
					if (x >= 0 && x < gbaW)
						x = gbaW;
					else
						y = gbaH;
				}
	
				if (x > gbaW)
					x = gbaW;
				
				if (y > gbaH)
					y = gbaH;
			}
			
			if (x == x0 && y == y0)
			{
				game.forceNewStage	= (byte)exitList[(exit<<2)+2];
				
				// Stages at or beyond MAX_STAGES are never entered.
				if (game.forceNewStage >= MAX_STAGES)
				{
					game.forceNewStage = -1;
					return (false);
				}

				// Move the player sprite relative to the new room
			
				if (x0 == layer0GBAWidth)
					game.forcedDirection			= GameClass.FORCED_OFF_RIGHT;
				else if (x0 < 0)
					game.forcedDirection			= GameClass.FORCED_OFF_LEFT;
				else if (y0 < 0)
					game.forcedDirection			= GameClass.FORCED_OFF_TOP;
				else
					game.forcedDirection			= GameClass.FORCED_OFF_BOTTOM;
				
				game.forceNewArea = (byte)exitList[(exit<<2)+3];
				
				if ((game.forceNewStage == DRACULA_STAGE) && (game.forceNewArea == DRACULA_AREA))
				{
					// All three items must be held; otherwise the player is sent back and the exit
					// is cancelled.
					if (ai.Player_CheckForItem(0x84,5) == 0 || ai.Player_CheckForItem(0x85,5) == 0 || ai.Player_CheckForItem(0x86,5) == 0)
					{
						game.Hud_InitSoulTextBox(game.Menu_GetResourceString(GameClass.TEXT_THRONE_ROOM));
						game.forceNewStage = -1;
						game.forceNewArea = -1;
						ai.Player_ResetToLastPosition();
						
						return false;
					}
				}
				

				// Work out where the player should be in the new level

				newLevelXAdjust = originalMap[originalMapStage][newAreaIndex+ORIGINAL_MAP_EXIT_OFFSETX]<<1;
				newLevelYAdjust = originalMap[originalMapStage][newAreaIndex+ORIGINAL_MAP_EXIT_OFFSETY]<<1;
				
				game.oldLevelXAdjust = newLevelXAdjust;
				game.oldLevelYAdjust = newLevelYAdjust;

				// The position is reduced to the current screen. Leaving left or top adds one
				// screen; top exits are lifted two characters, and exits with direction 4 are
				// moved down one block.
				if (sx < 0)
					sx += gbaVirtualScreenSize;
				else
					sx = sx % gbaVirtualScreenSize;
				
				if (sy < 0)
				{
					sy += gbaVirtualScreenSize;
					sy -= charVirtualWidth<<1;
				}
				else
				{
					sy = sy % gbaVirtualScreenSize;
					
					if (game.forcedDirection == GameClass.FORCED_OFF_BOTTOM)
						sy += blockVirtualWidth;
				}

				// Translate the source screen coordinate to the new level
			
				int mx = originalMap[originalMapStage][newAreaIndex+ORIGINAL_MAP_EXIT_NEWX]<<ORIGINAL_MAP_EXIT_NEWX_SHIFT;
				int my = originalMap[originalMapStage][newAreaIndex+ORIGINAL_MAP_EXIT_NEWY]<<ORIGINAL_MAP_EXIT_NEWX_SHIFT;
				
				mx = mx>>8;
				my = my>>8;

				mx *= gbaVirtualScreenSize;
				my *= gbaVirtualScreenSize;
					
				game.newLevelPlayerScreenX = sx+mx;
				game.newLevelPlayerScreenY = sy+my;

				Map_AddAreaVisited(game.forceNewStage,game.forceNewArea);

				return (true);
			}
	
			newAreaIndex += ORIGINAL_MAP_EXIT_LENGTH;
		}

		// When no exit is taken, the player is held at least one character below the top; state 32
		// may reach 0.
		int checky = charVirtualWidth;
		
		if (ai.playerState == 32)
			checky = 0;
		
		if (ai.playerMapY < checky)
		{
			ai.playerMapY = charVirtualWidth;
			ai.playerDY = 0;
			ai.playerDX = 0;
		}
			
		return (false);
	}

	void Map_Render()
	{
		if (!Map_GraphicsLoaded)
			return;
		
		Map_RenderBackground();
		Map_GetLayerXY();
		
		for (int layer = 0; layer < NUM_LAYERS_TO_DRAW; layer++)
		{
			Map_RenderLayer(layer);
			
			// AI layers 2 then 1 are drawn after layer 0 and before the back buffer is shown.
			if (layer == 0)
			{
				game.ai.AI_Render(2);
				game.ai.AI_Render(1);
			}
		}
		
		Map_DumpBackBuffer();
	}

	void Map_AddAreaVisited(int stage, int area)
	{
		int level = Map_ConvertStageAndAreaToLevel(stage, area);
		
		// e.g. level 48 sets bit 16 of word 1.
		int mask = (1 << (level&0x1f));
		
		areasVisited[level>>5] |= mask;
	}
	
	int Map_ConvertStageAndAreaToLevel(int stage, int area)
	{
		int level=0;
		
		// Calculate graph index from area/stage
				
		for (int i=0; i<stage; i++)
			level += numAreasInStage[i];
			
		// e.g. stage 1, area 3 gives 45+3=48.
		level += area;
		
		return level;
	}
	
	int Map_ConvertLevelToStageAndArea(int level)
	{
		int stage = 0;
		int oldLevelCount = 0;
		int levelCount = 0;
				
		// Calculate which room to draw on the graph:
		//
		
		while (levelCount <= level)
		{
			oldLevelCount = levelCount;
			levelCount += numAreasInStage[stage++];
		}
		
		stage--;
		
		level -= oldLevelCount;
		
		return level + (stage<<16);
	}

	boolean Map_IsLevelSave(int level)
	{
		return Map_IsLevelSaveOrWarp(saveRooms, level);
	}
	
	boolean Map_IsLevelSaveOrWarp(short[] array, int level)
	{
		int end = array.length;
		
		for (int i=0; i<end; i++)
		{
			if (level == array[i])
				return true;
		}
		
		return false;
	}
	
	int mapScroll = 0;
	int minMapScroll = 0;
	int maxMapScroll = 0;
	
	static final int MAP_SCROLL_WIDTH = 48;
	
	void Map_RenderMap(boolean warp)
	{
		int level=0;
		int i=0;
		int x=0;
		int y=0,w=0,h=0;
		int sx=0,sy=0;
		int color;
		int stage=0,area=0;
		int levelToHighlight;
		int startx=0;
		int starty=0;
		
		levelToHighlight = game.levelNumber;
	
		// The highlighted room is anchored at the centre across and two-thirds down.
		sx = game.R_CellScrW >> 1;
		sy = (game.R_CellScrH * 2) / 3;
		
		// **********************************************************************
		// Calculate which room is highlighted (start or current room)
		// **********************************************************************
		
		area = Map_ConvertLevelToStageAndArea(levelToHighlight);
		
		stage = (area>>16)&0xffff;
		area = area&0xffff;
		
		i = Map_FindAreaInOriginalMap(0, 0);
		
		startx = originalMap[0][i + ORIGINAL_MAP_X];
		starty = originalMap[0][i + ORIGINAL_MAP_Y];
		
		i = Map_FindAreaInOriginalMap(stage, area);
		
		int cx = originalMap[stage][i + ORIGINAL_MAP_X];
	
		// mapScroll is kept between cx-startx-48 and cx-startx.
		maxMapScroll = cx - startx;
		minMapScroll = maxMapScroll - MAP_SCROLL_WIDTH;

		mapScroll = theApp.limit(mapScroll, minMapScroll, maxMapScroll);
		
		for (level=0; level<MAX_AREAS; level++)
		{
			area = Map_ConvertLevelToStageAndArea(level);
			
			stage = (area>>16)&0xffff;
			area = area&0xffff;
			
			int mask = 1 << (level&0x1f);
			
			// These rooms and removed stages are never drawn.
			if ((stage == 02 && area == 0x0d) ||
				(stagesRemoved & (1 << stage)) != 0 ||			// Removed stages
				(stage == 5 && (area == 6 || area == 7 || area == 14)))
			{
				continue;
			}

			if (((areasVisited[level>>5] & mask) != 0) ||
				((area == game.areaNumber) && (stage == game.stageNumber)))
			{
				i = Map_FindAreaInOriginalMap(stage, area);
				
				int numExits = (originalMap[stage][i + ORIGINAL_MAP_NUMEXITS]>>ORIGINAL_MAP_NUMEXITS_SHIFT)&ORIGINAL_MAP_NUMEXITS_MASK;
				
				x = originalMap[stage][i + ORIGINAL_MAP_X];
				y = originalMap[stage][i + ORIGINAL_MAP_Y];
				
				// Entries at -1,-1 have no place on the map.
				if (x == -1 && y == -1)
					continue;
				
				x -= cx;
				y -= starty;
				
				x += mapScroll;
				
				// The size byte holds the width in the high nibble and the height in the low
				// nibble, in screens drawn 3 pixels each.
				w = originalMap[stage][i + ORIGINAL_MAP_SIZE] & 0xff;
				h = w&0xf;
				w = (w >> ORIGINAL_MAP_WIDTH_SHIFT)&0xf;
				
				x *= DRAW_MAP_MULTIPLIER;
				y *= DRAW_MAP_MULTIPLIER;
				
				w *= DRAW_MAP_MULTIPLIER;
				h *= DRAW_MAP_MULTIPLIER;
					
				x += sx;
				y += sy;
				
				if ((areasVisited[level>>5] & mask) != 0)
				{
					if (Map_IsLevelSave(level))
						color = MAP_SAVE_ROOM_COLOUR;
					else
						color = MAP_NORMAL_ROOM_COLOUR;
				}
				else
				{
					color = MAP_UNVISITED_COLOUR;
				}

				game.Renderer_FillRect(x,y,w,h,color);
				
				// Frame counter bit 2 blinks the marker 4 frames on, 4 off; the marker is clamped
				// inside the room outline.
				if ((level == levelToHighlight) && (game.frameCounter & 4) != 0)
				{
					int dx = ((ai.playerMapX/gbaVirtualScreenSize)*DRAW_MAP_MULTIPLIER);
					int dy = ((ai.playerMapY/gbaVirtualScreenSize)*DRAW_MAP_MULTIPLIER);
					
					if (dx > w - DRAW_MAP_MULTIPLIER)
						dx = w - DRAW_MAP_MULTIPLIER;
						
					if (dy > h - DRAW_MAP_MULTIPLIER)
						dy = h - DRAW_MAP_MULTIPLIER;
						
					game.Renderer_FillRect(x + dx,y + dy,DRAW_MAP_MULTIPLIER,DRAW_MAP_MULTIPLIER,MAP_CURRENT_ROOM_COLOUR);
				}

				game.Renderer_DrawRect(x,y,w,h,MAP_ROOM_OUTLINE_COLOUR);
					
				i += ORIGINAL_MAP_EXITS;

				for (int exit = 0; exit < numExits; exit++, i += ORIGINAL_MAP_EXIT_LENGTH)
				{
					// The first exit of stage 5 area 5 is not drawn.
					if (!((stage == 5) && (area == 5)) || (exit != 0))
					{
						int destinationStage=originalMap[stage][i + ORIGINAL_MAP_EXIT_STAGE];

						// Exits to stage 10 are not drawn.
						if (destinationStage == 0xa)
							continue;
						
						// This is a signed byte, so a high nibble of 15 shifts down to -1, the
						// same as desty below.
						int destx = originalMap[stage][i+0];
						int desty=destx & 0x0f;
						
						destx = (destx >> 4) * DRAW_MAP_MULTIPLIER;
						
						// This sign-extends the low nibble: 15 becomes -1, 3 stays 3.
						desty = (desty << 28) >> 28;
						desty = desty * DRAW_MAP_MULTIPLIER;
						
						// Inside the width, a flat mark goes on the top or bottom edge; otherwise
						// an upright mark goes on the left or right edge.
						if (destx < w && destx >= 0)
						{
							if (desty < 0)
								desty = 0;
							game.Renderer_DrawRect(destx+x+1,desty+y,1,0,0);
						}
						else
						{
							if (destx < 0)
								destx = 0;
							
							game.Renderer_DrawRect(destx+x,desty+y+1,0,1,0);
						}	
					}
				}
			}
		}
	}

	int Map_FindAreaInOriginalMap(int stage, int area)
	{
		int j = 0;
		
		// Stage data not loaded gives 0.
		if (originalMap[stage] == null)
			return 0;
			
		// There is no end check, so the area must exist in this stage's data.
		while ((originalMap[stage][j + ORIGINAL_MAP_AREA] != area) || 
			((originalMap[stage][j + ORIGINAL_MAP_STAGE] & ORIGINAL_MAP_STAGE_MASK) != stage))
		{
			int off = (originalMap[stage][j + ORIGINAL_MAP_NUMEXITS]>>ORIGINAL_MAP_NUMEXITS_SHIFT)&ORIGINAL_MAP_NUMEXITS_MASK;
			// A record is 5 bytes plus 7 per exit; e.g. 2 exits make 19 bytes. The stage shares
			// its byte with the exit count.
			off *= (ORIGINAL_MAP_EXITS+2);
			off += ORIGINAL_MAP_EXITS;
				
			j += off;
		}
		
		return j;
	}

	static final int SRN_HEADER_AREA_AND_STAGE = 0;
	static final int SRN_HEADER_FILE_POSITION = 1;
	
	static final int MAX_AREAS_PER_STAGE = 56;
	
	/**
	 * Holds one pair per area plus the end length; 56 areas use 112 slots with the end at 113.
	 */
	int srnHeader[] = new int[(MAX_AREAS_PER_STAGE*2)+2];	// Pairs of area/stage and offset in srn file
	
	int srnStage = -1;
	
	int Map_CopySRNData(int layerNumber, byte[] data, int Index)
	{
		short layer[] = layers[layerNumber];
		
		int Width = layerWidth[layerNumber];
		int Height = layerHeight[layerNumber];
		
		int maxx = 0, maxy = 0;
		
		int i = 0;
		
		for (int y=0; y < Height; y++)
		{
			for (int x=0; x < Width; x++)
			{
				// Values are big-endian shorts.
				layer[i] = (short)(((data[Index+(i<<1)] & 0xff)<<8) + (data[Index+(i<<1)+1] & 0xff));
				
				if (layer[i] != 0)
				{
					if (x > maxx)
						maxx = x;
					
					if (y > maxy)
						maxy = y;
				}
				
				i++;
			}
		}
		
		// This is the furthest non-empty block minus 5, clamped; e.g. 20,9 gives 15,4, returned as
		// 0xF0004. Map_GetLayerXY scales parallax by it.
		maxx = theApp.limit(maxx-5,0,Width);
		maxy = theApp.limit(maxy-5,0,Height);
		
		return (maxx<<16)+maxy;
	}
	
	byte percenthi,percentlo;

	boolean Map_IsAreaVisited(int level)
	{
		int mask = (1 << (level&0x1f));
		
		if ((areasVisited[level>>5] & mask) != 0)
			return true;
		else
			return false;
	}
	
	void Map_BlockExits()
	{
		boolean hitsolidleft = false;
		boolean hitsolidright = false;
		
		// Edge columns are probed half a character from the left and three characters from the
		// right.
		int x1 = charVirtualWidth>>1;
		int x2 = layer0VirtualWidth - charVirtualWidth*3;
		
		for (int y=(charVirtualWidth>>1)+blockVirtualWidth; y<layer0VirtualHeight-blockVirtualWidth; y+=blockVirtualWidth)
		{
			if (Map_IsBlockSolid(x1,y) == 0)
			{
				// (y>>3)/blockVirtualWidth is the screen row, the unit of exit y. Once solid
				// ground has been seen above, an open edge cell with no exit on that side is
				// filled from the block below.
				if (!Map_FindExit(LEFT_EXIT,(y>>3)/blockVirtualWidth) && hitsolidleft)
					Map_CopyMetablockBelow(x1,y);
			}
			else
			{
				hitsolidleft = true;
			}
			
			if (Map_IsBlockSolid(x2,y) == 0)
			{
				if (!Map_FindExit(RIGHT_EXIT,(y>>3)/blockVirtualWidth) && hitsolidright)
					Map_CopyMetablockBelow(x2,y);
			}
			else
			{
				hitsolidright = true;
			}
		}
	}
	
	void Map_CopyMetablockBelow(int x, int y)
	{
		// A row below must exist.
		int index = Map_GetBlockIndex(x,y,layerWidth[0],layerHeight[0]);
		
		short block = layers[0][index+layerWidth[0]];
		short col = hitMetaBlocks[index+layerWidth[0]];
		
		layers[0][index] = block;
		hitMetaBlocks[index] = col;
		
		// The block above is also filled unless it is fully solid (4 lines).
		if (Map_IsBlockSolid(x,y-blockVirtualWidth) != 4)
		{
			layers[0][index-layerWidth[0]] = block;
			hitMetaBlocks[index-layerWidth[0]] = col;
		}
	}
	
	// Count the character lines of a metablock that have any foot or head collision
	
	int Map_IsBlockSolid(int x, int y)
	{
		// The result runs from 0 to 4.
		int solidLines = 0;
		
		for (int iy=0; iy<charVirtualWidth<<2; iy+=charVirtualWidth)
		{
			boolean lineSolid = false;
			
			for (int ix=0; ix<charVirtualWidth<<2; ix+=charVirtualWidth)
			{
				if ((Map_GetCollisionVirtual(x+ix,y+iy) & COLLISION_HEAD_OR_FOOT) != 0)
					lineSolid = true;
			}
			
			if (lineSolid)
				solidLines++;
		}
		
		return solidLines;
	}
	
	boolean Map_FindExit(int x, int y)
	{
		for (int i=0; i<numExits; i++)
		{
			int x1 = exitList[i<<2];
			
			// LEFT_EXIT matches exits at x -1; RIGHT_EXIT matches any other x.
			if ((exitList[(i<<2)+1] == y) &&
				((x == RIGHT_EXIT && x1 != -1) || (x == LEFT_EXIT && x1 == -1)))
				return true;
		}
		
		return false;
	}
	
	void Map_SetupExits()
	{
		int currentStage = game.stageNumber;
		
		int i = originalMapIndex;
		
		numExits = (originalMap[currentStage][i + ORIGINAL_MAP_NUMEXITS]>>ORIGINAL_MAP_NUMEXITS_SHIFT)&ORIGINAL_MAP_NUMEXITS_MASK;
		
		i += ORIGINAL_MAP_EXITS;
		
		for (int exit=0; exit<numExits; exit++)
		{
			int x = originalMap[currentStage][i + ORIGINAL_MAP_EXIT_X];
			int y = x & ORIGINAL_MAP_EXIT_Y_MASK;
			
			x = (x >> ORIGINAL_MAP_EXIT_X_SHIFT) & ORIGINAL_MAP_EXIT_X_MASK;
			
			// Nibble 15 means one screen off the left or top, -1.
			if (x == 15)
				x = -1;
			
			if (y == 15)
				y = -1;
			
			int stage = originalMap[currentStage][i + ORIGINAL_MAP_EXIT_STAGE];
			
			// Exits to stages beyond the game can never be reached
			if (stage >= MAX_STAGES)
			{
				x = 0x7fffffff;
				y = 0x7fffffff;
			}
			
			exitList[exit<<2] = x;
			exitList[(exit<<2)+1] = y;
			exitList[(exit<<2)+2] = stage;
			exitList[(exit<<2)+3] = originalMap[currentStage][i + ORIGINAL_MAP_EXIT_AREA];
			
			i += ORIGINAL_MAP_EXIT_LENGTH;
		}
	}
	
	// Disable every exit of the stage that leads to the target area (-1 for any area) of the target stage
	
	void Map_RemoveExits(int stage, int targArea, int targStage)
	{
		int numAreas = numAreasInStage[stage];
		
		// Removed stages are skipped, since their data is not loaded.
		if ((stagesRemoved & (1 << stage)) == 0)
		{
			for (int area=0; area<numAreas; area++)
			{
				int i = Map_FindAreaInOriginalMap(stage, area);
				
				int numExits = (originalMap[stage][i + ORIGINAL_MAP_NUMEXITS]>>ORIGINAL_MAP_NUMEXITS_SHIFT)&ORIGINAL_MAP_NUMEXITS_MASK;
				
				i += ORIGINAL_MAP_EXITS;
				
				for (int exit=0; exit<numExits; exit++)
				{
					if ((targStage == originalMap[stage][i + ORIGINAL_MAP_EXIT_STAGE]) &&
						((targArea == originalMap[stage][i + ORIGINAL_MAP_EXIT_AREA]) || (targArea == -1)))
					{
						originalMap[stage][i + ORIGINAL_MAP_EXIT_X] = 127;
					}
					
					i += ORIGINAL_MAP_EXIT_LENGTH;
				}
			}
		}
	}
	
	void Map_RemoveStage(int stage)
	{
		for (int i=0; i<MAX_AREAS; i++)
		{
			int thisarea = Map_ConvertLevelToStageAndArea(i);
			int thisstage = (thisarea>>16)&0xffff;
			
			thisarea &= 0xffff;
			
			// Every level is scanned, so each kept stage is processed once per area; repeat calls
			// rewrite the same bytes.
			if ((stagesRemoved & (1 << thisstage)) == 0)
				Map_RemoveExits(thisstage, -1, stage);
		}
	}
	
	static final int REMAP_BLOCKSET_MASK = 0x3f;
	static final int REMAP_BLOCKSET_SHIFT = 10;
	
	static final int REMAP_STAGE_MASK = 0x0f;
	static final int REMAP_STAGE_SHIFT = 6;
	
	static final int REMAP_AREA_MASK = 0x3f;
	static final int REMAP_AREA_SHIFT = 0;
	
	// Per level: blockset, stage and area of the data to load
	static final short remaps[]={
		0, 16385, 2, 3, 16388, 5, 3, 16388, 21, 9, 3, 41, 12, 13, 16398, 15, 16, 17, 18, 19,
		20, 21, 18, 25, 18, 25, 18, 16388, 16388, 16388, 16388, 16398, 16388, 33, 16388, 35, 16398, 18, 38, 40, 40,
		41, 16, 5, 44, 9792, 9793, 9794, 9795, 9796, 9797, 9798, 9799, 9800, 9801, 9806, 9803, 9804, 9805, 9806,
		9807, 9808, 9808, 9810, 9811, 9812, 9812, 16398, 9815, 16388, 16385
	};
	
	static final int[] pngTransparentArray = {0};
	
	static final int	PALETTE_DATA_OFFSET				= 0;								// offset within the data that has the palette info
	static final int	PALETTE_NUMBER_OFFSET			= 2;								// offset of the number of palettes
	static final int	PALETTE_HEADER_SIZE				= 4;								// do not count palette data

	static final int	B3_CHAR_FLIP_SHIFT				= 4;								// How far to shift b3 to get flip value
	static final int	B2_CHAR_FLIP_SHIFT				= 6;								// How far to shift b2 to get flip value
	static final int	METABLOCK_FLIP_SHIFT			= 14;								// How far to shift b1 to get flip value	
	
	// Layout of an area header in the srn file
	static final int SRNM_STAGE = 0;
	static final int SRNM_AREA = 1;
	static final int SRNM_LAYER_X_SIZE = 2;
	static final int SRNM_LAYER_X_SCROLL = 3;
	static final int SRNM_LAYER_Y_SIZE = 4;
	static final int SRNM_LAYER_Y_SCROLL = 5;
	static final int SRNM_LAYER_Z_SIZE = 6;
	static final int SRNM_LAYER_Z_SCROLL = 7;
	static final int SRNM_HEADER_SIZE = 8;
	static final int SRNM_HEIGHT_SHIFT = 0;
	static final int SRNM_WIDTH_SHIFT = 3;
	static final int SRNM_ALPHA_SHIFT = 7;
	static final int SRNM_HEIGHT_MASK = 7;
	static final int SRNM_WIDTH_MASK = 15;
	static final int SRNM_ALPHA_MASK = 1;
	static final int SRNM_PRIORITY_SHIFT = 5;
	static final int SRNM_PRIORITY_MASK = 7;
	static final int SRNM_SCROLL_SHIFT = 0;
	static final int SRNM_SCROLL_MASK = 31;
	
	void Map_BuildMetaBlocks(short[] metablocks, int numMetablocks, int blockSet, int areaToLoad)
	{
		byte[] metablockpalette = new byte[256*3];
		int destPaletteIndex = 0;
		String filename1 = null;
		
		int sourcePaletteStart;
		
		GameClass.theApp.addResourceDirectory("");
		
		// Load all the data
		
		// Palette

		int sourcePaletteIndex, colour;

		byte[] palettes = new byte[theApp.fileLoad(null,"pal_lib_v1.col",null,true,0,0)];
		theApp.fileLoad(null,"pal_lib_v1.col",palettes,false,0,0);
		
		// The first two bytes are the big-endian offset of the colour data.
		sourcePaletteStart = ((palettes[PALETTE_DATA_OFFSET] & 0xff)<<8) + (palettes[PALETTE_DATA_OFFSET+1] & 0xff);
		
		// The blockset is always two digits; e.g. 7 gives "07".
		String filename = "" + (blockSet/10) + (blockSet%10);
		
		// SRC File

		filename1 = filename + "_4x4.csr";
		byte[] chars = new byte[theApp.fileLoad(null,filename1,null,true,0,0)];
		theApp.fileLoad(null,filename1,chars,false,0,0);

		////
		// First, build the palette
		
		// Calc offset into the palette of the palette we want
		
		if (blockSet == 16)	// metablock set16 is a generic/common set
			blockSet = 0;
			
		int area, stage, numPalettes;

		int headerIndex=PALETTE_HEADER_SIZE;
		
		numPalettes = 0;

		// Each header is an area byte, then a byte with the stage in its low nibble and the
		// palette count in its high nibble, then that many palette numbers. Adding the previous
		// count skips those numbers. There is no end check, so the area and blockset must be
		// present.
		do
		{
			headerIndex += numPalettes;
			
			area = (palettes[headerIndex++]&0xff);
			stage = (palettes[headerIndex]&0xf);
			numPalettes = ((palettes[headerIndex++]>>4)&0xf);
		}
		while((area != areaToLoad) || (stage != blockSet));

		// Now, build the palette from all the sub palettes

		int i;
		
		for (i = 0; i < numPalettes; i++)
		{
			sourcePaletteIndex = (palettes[headerIndex++]&0xff);
			
			if (sourcePaletteIndex != 0xff)
			{
				// Calc where the palette to copy from is
				
				sourcePaletteIndex = sourcePaletteIndex << 5;		// 32 times palette number
				sourcePaletteIndex += sourcePaletteStart;
				
				for (int j=0; j<16; j++)
				{
					colour = ((palettes[sourcePaletteIndex++]&0xff)<<8);
					colour += (palettes[sourcePaletteIndex++]&0xff);
					
					// Colours are 15-bit, with 5 bits per channel and red lowest, each scaled to 8
					// bits; e.g. 0x7FFF gives 248,248,248 and 0x001F gives red 248 only.
					metablockpalette[destPaletteIndex++] =	(byte)(((colour<<3)&0xf8));
					metablockpalette[destPaletteIndex++] =	(byte)(((colour>>2)&0xf8));
					metablockpalette[destPaletteIndex++] =	(byte)(((colour>>7)&0xf8));
				}
			}
			else
				destPaletteIndex += 3*16;
		}
		
		palettes = null;
		
		theApp.garbageCollect();
		
		// Source mod file
	
		filename1 = filename + "_b2.mod";
		byte[] mod = new byte[theApp.fileLoad(null,filename1,null,true,0,0)];
		theApp.fileLoad(null,filename1,mod,false,0,0);

		// Metablock texture information
		
		byte[] metablockPixels = new byte[numMetablocks*METABLOCK_PIXEL_SIZE];

		for(i=0; i<numMetablocks; i++)
		{
			int metablocknumber = metablocks[i];

			if (metablocknumber != -1)
			{
				theApp.Yield();
				// The low 14 bits are the module number and the top 2 bits the flip of the whole
				// metablock.
				Map_DrawMetablock(mod,metablocks[i]&0x3fff ,chars, metablockPixels, i, metablocks[i]&0xc000,true);
			}
		}
	
		mod = null;
		chars = null;
		
		theApp.garbageCollect();
		
		// Cut and linearly add metablock textures
		
		int block=0;
				
		// One 16x16 sprite is loaded per metablock, at pixel offset block*256. The last one is
		// loaded after the loop, where numMetablocks is 1, so its height is also 16.
		while (numMetablocks > 1)
		{
			blockSprites[block] = game.RFM_ILoadRAW(PIXELS_ACROSS_METABLOCK_IMAGE, 
				PIXELS_DOWN_METABLOCK_IMAGE, METABLOCK_PIXEL_SIZE, metablockPixels, metablockpalette, 16, 0, block*PIXELS_ACROSS_METABLOCK_IMAGE*PIXELS_ACROSS_METABLOCK_IMAGE, 0, false, 0, true);
			numMetablocks--;
			block++;
		}
		
		blockSprites[block] = game.RFM_ILoadRAW(PIXELS_ACROSS_METABLOCK_IMAGE, 
			numMetablocks*PIXELS_DOWN_METABLOCK_IMAGE, METABLOCK_PIXEL_SIZE, metablockPixels, metablockpalette, 16, 0, block*PIXELS_ACROSS_METABLOCK_IMAGE*PIXELS_ACROSS_METABLOCK_IMAGE, 0, false, 0, true);
		
		metablockPixels = null;
		metablockpalette = null;
		
		theApp.garbageCollect();
	}
	
	////
	// Builds a metablock from 16 character sprites
	//
	// PARAMETERS:
	// mod:				The array of modules to render from
	// modnumber:		The index into the above array to render
	// chars:			The characters to render into the above module
	// metablockpixels:	The pixel data the metablock is rendered into
	// metablocknumber:	The index of this metablock on the tile sheet
	// metaflip:		The flip flags to use on the module

	void Map_DrawMetablock(
		byte[] mod, int modnumber,
	 	byte[] chars,
	 	byte[] metablockpixels,
		int metablocknumber,
		int metaflip, boolean b)
	{
		int lineindex;	// Index used to store current line of chars to render
		int lineadd;	// Amount to add to lineindex while rendering lines
		int charindex;	// Index used to store current char to render
		int charadd;	// Amount to add to lineindex while rendering chars
	
		// Don't attempt to render a blank metablock
		
		if (modnumber == 0)
			return;
		
		metaflip >>= METABLOCK_FLIP_SHIFT;
		metaflip &= 3;
		
		if ((metaflip & FLIP_H) != 0)
		{
			lineindex = 3;
			charadd = -1;
		}
		else
		{
			lineindex = 0;
			charadd = 1;
		}
			
		lineadd = 4;

		if ((metaflip & FLIP_V) != 0)
		{
			lineindex += 3<<2;
			lineadd = -4;
		}

		// With the mask and shift both 0, each metablock is a 16x16 strip of 256 bytes stacked
		// vertically; metablock 2 starts at 512.
		int metablockindex = (PIXELS_ACROSS_METABLOCK_IMAGE * (metablocknumber & BLOCKS_ACROSS_IMAGE_MASK)) + 
			(PIXELS_ACROSS_METABLOCK_IMAGE * PIXELS_DOWN_METABLOCK_IMAGE * (metablocknumber >> BLOCKS_ACROSS_IMAGE_SHIFT));
		
		int flip;
		int palette;
		int charnumber;

		// A module is 16 character entries of 2 bytes (32 bytes) after a 4-byte lead, so modnumber
		// 3 starts at byte 100.
		int modindex = (CHARS_ACROSS_METABLOCK + modnumber*(CHARS_ACROSS_METABLOCK*
			CHARS_ACROSS_METABLOCK * 2));
		
		for (int y = 0; y < CHARS_ACROSS_METABLOCK; y++)
		{
			charindex = lineindex;

			for (int x = 0; x < CHARS_ACROSS_METABLOCK; x++)
			{
				// Get flip flags, palette offset and character number from modules data

				flip = mod[modindex]>>6;
				flip ^= metaflip;
				palette = (mod[modindex]>>2)&0xf;
				// The character number is 10 bits: the low 2 bits of the first byte over the
				// second byte; e.g. 0x01,0x20 gives 288.
				charnumber = (mod[modindex++] & 3)&0xff;
				charnumber <<= 8;
				charnumber += mod[modindex++] & 0xff;

				Map_DrawChar(chars, charnumber, metablockpixels,
					metablockindex, charindex, palette, flip);
					
				charindex += charadd;
			}

			lineindex += lineadd;
		}
	}
	
	////
	// Builds a character into the given metablock pixels from the character sprite provided
	//
	// PARAMETERS:
	// chars:			The character sprite sheet to render from
	// charnumber:		The index of this character in the character sprite sheet
	// metablockpixels:	The pixel data to render the character into
	// metablockindex:	The position of the metablock in the pixel data
	// metacharnumber:	The position of this character within the metablock
	// palette:			The palette index to use while rendering the module
	// flip:			The flip flags to use while rendering this character
	//
	
	void Map_DrawChar(
		byte[] chars, int charnumber,
		byte[] metablockpixels, int metablockindex,
		int metacharnumber, int palette, int flip)
	{
		// Each character is 8 bytes: 4 rows of 2 bytes, 2 pixels per byte, high nibble on the
		// left.
		int charindex = charnumber * 8;

		// This selects a 16-colour bank of the 256-entry palette; e.g. palette 3 and pixel value 5
		// give index 53.
		palette <<= 4;
		
		// e.g. metacharnumber 5 is column 1, row 1: offset 4 + 4*16 = 68 within the metablock.
		int charx = ((metacharnumber % CHARS_ACROSS_METABLOCK) * PIXELS_ACROSS_CHAR);
		int chary = ((metacharnumber / CHARS_ACROSS_METABLOCK) * PIXELS_ACROSS_CHAR);
		
		chary *= PIXELS_ACROSS_METABLOCK_IMAGE;
		
		metablockindex += charx+chary;
		int val;
		
		int add;
		// A vertical flip starts on the last pixel row and steps upward.
		if ((flip & FLIP_V)!= 0)
		{
			add = -PIXELS_ACROSS_METABLOCK_IMAGE;
			metablockindex += 3*PIXELS_ACROSS_METABLOCK_IMAGE;
		}
		else
		{
			add = PIXELS_ACROSS_METABLOCK_IMAGE;
		}
		
		if ((flip & FLIP_H)!= 0)
		{
			for (int y = 0; y < PIXELS_ACROSS_CHAR; y++)
			{
				val = chars[charindex++];

				metablockpixels[metablockindex+3] = (byte)(((val>>4)&0xf)+palette);
				metablockpixels[metablockindex+2] = (byte)((val&0xf)+palette);

				val=chars[charindex++];

				metablockpixels[metablockindex+1] = (byte)(((val>>4)&0xf)+palette);
				metablockpixels[metablockindex]   = (byte)((val&0xf)+palette);

				metablockindex += add;
			}
		}
		else
		{
			for (int y = 0; y < PIXELS_ACROSS_CHAR; y++)
			{
				val = chars[charindex++];
				
				metablockpixels[metablockindex+0] = (byte)(((val>>4)&0xf)+palette);
				metablockpixels[metablockindex+1] = (byte)((val&0xf)+palette);

				val = chars[charindex++];
				
				metablockpixels[metablockindex+2] = (byte)(((val>>4)&0xf)+palette);
				metablockpixels[metablockindex+3] = (byte)((val&0xf)+palette);

				metablockindex += add;
			}
		}
	}
	
	void Map_LoadArea()
	{
		int stageToLoad;
		int i;
		
		numberOfLayers = 0;
	
		int areaNumber = game.areaNumber;
		int stageNumber = game.stageNumber;
	
		if ((areaNumber == DRACULA_AREA) && (stageNumber == DRACULA_STAGE))
		{
			game.draculaLevel = true;
		}
		else
		{
			game.draculaLevel = false;
		}
		
		int level = Map_ConvertStageAndAreaToLevel(stageNumber, areaNumber);
		
		// remaps has 45 entries for the stage 0 levels, then one per stage 9 area. Any other stage
		// is looked up at numAreasInStage[0]+area, which lands in the stage 9 entries.
		if (stageNumber == 0)
			stageToLoad = remaps[level];
		else
			stageToLoad = remaps[numAreasInStage[0] + areaNumber];
				
		// Fields are blockset bits 10-15, stage bits 6-9, area bits 0-5; e.g. 16385 (0x4001) is
		// blockset 16, stage 0, area 1, and 9792 (0x2640) is blockset 9, stage 9, area 0.
		int blockSet = (stageToLoad >> REMAP_BLOCKSET_SHIFT) & REMAP_BLOCKSET_MASK;
		int areaToLoad = (stageToLoad >> REMAP_AREA_SHIFT) & REMAP_AREA_MASK;
		stageToLoad = (stageToLoad >> REMAP_STAGE_SHIFT) & REMAP_STAGE_MASK;
		
		game.remapStageNumber = (byte)stageToLoad;
		game.remapAreaNumber = (byte)areaToLoad;
		
		onlyOneLayer = true;
		
		insideArea	= true;
		
		int searchMask = game.remapAreaNumber;
		
		if (game.stageNumber == 0 || game.stageNumber == DRACULA_STAGE)
		{
			if (game.remapStageNumber == DRACULA_STAGE)
			{
				// STAGE9_MASK (64) tags stage 9 entries in outsideAreas so they differ from stage
				// 0 area numbers; e.g. stage 9 area 1 searches for 65.
				searchMask += STAGE9_MASK;
			}
			
			for (i=0; i<outsideAreas.length; i++)
			{
				if (outsideAreas[i] == searchMask)
				{
					insideArea		= false;
					break;
				}
			}
		}
		
		GameClass.theApp.addResourceDirectory("");
		
		String filename1;
		
		// Load the graphics for this metablock set
		
		if (blockSet == 16)
			filename1 = "block"+0;
		else
			filename1 = "block"+blockSet;

		backBlockImage = game.RFM_ILoad(null, 0, filename1);
		
		// Check to see if the map is in the save rooms table

		int val = Map_ConvertStageAndAreaToLevel(stageNumber, areaNumber);
		
		game.isSave = Map_IsLevelSave(val);
		// A character is a quarter of a block.
		charVirtualWidth = blockVirtualWidth >> 2;
		
		GameClass.theApp.addResourceDirectory("");
		
		filename1 = "" + (blockSet/10) + (blockSet%10) + SRN_FILE_EXTENSION;
		
		// The area index is rebuilt only when the blockset changes; srnStage holds the last one
		// (-1 for none).
		if (blockSet != srnStage)
		{
			byte[] srndata = new byte[theApp.fileLoad(null,filename1,null,true,0,0)];
			theApp.fileLoad(null,filename1,srndata,false,0,0);
	
			// Index the offsets of every area in the srn file
		
			for (i=0; i<NUM_LAYERS; i++)
				layerSize[i] = 0;
				
			int srnIndex = 0;
			
			i = 0;	// go through all the segments and read 'em in
			
			srnIndex -= SRNM_HEADER_SIZE;
			
			// layerSize was just zeroed, so this cancels the line above and the scan starts at
			// offset 0.
			srnIndex += ((layerSize[0]<<2))+((layerSize[1]<<1))+((layerSize[2]<<1)) + SRNM_HEADER_SIZE;
			
			while (srnIndex < srndata.length)
			{
				int thisArea = (srndata[srnIndex + SRNM_AREA]&0x7f);		// Clear bit 7
				int thisStage = (srndata[srnIndex + SRNM_STAGE]);

				srnHeader[i++] = (thisStage&0xffff) + ((thisArea&0xffff)<<16);
				srnHeader[i++] = srnIndex;
				
				for (int layerNumber=0; layerNumber<NUM_LAYERS; layerNumber++)
				{
					int w;
					int h;
					
					val = srndata[srnIndex+SRNM_LAYER_X_SIZE+(layerNumber<<1)];
	
					if (val != 0)
					{
						// The size byte holds the width in bits 3-6 and the height in bits 0-2,
						// both in units of 8 blocks; e.g. 0x19 gives 24 wide by 8 high. A zero
						// byte means the layer is absent.
						w = (val >> SRNM_WIDTH_SHIFT) & SRNM_WIDTH_MASK;
						w <<= 3;	// Multiply by sprite width
						
						h = (val >> SRNM_HEIGHT_SHIFT) & SRNM_HEIGHT_MASK;
						h <<= 3;	// Multiply by sprite height
						
						layerSize[layerNumber] = w * h;		// Total size of layer
					}
					else
					{
						layerSize[layerNumber] = 0;
					}
				}
			
				// A record is the 8-byte header, then layer 0 at 4 bytes per block (collision
				// short and tile short), then layers 1 and 2 at 2 bytes per block; e.g. a 24x8
				// layer 0 with no other layers adds 768 bytes.
				srnIndex += ((layerSize[0]<<2))+((layerSize[1]<<1))+((layerSize[2]<<1)) + SRNM_HEADER_SIZE;
			}
			
			// The end length goes two slots past the last offset, into the offset slot of the pair
			// that would follow. The lookup below reads srnHeader[i+1] as the end of the area it
			// found, so the last area gets the file length as its end.
			srnHeader[++i] = srndata.length;
			
			srndata = null;
			
			theApp.garbageCollect();
			
			srnStage = blockSet;
		}
		
		i = 0;
		
		int thisStage;
		int thisArea;
		
		do
		{
			thisStage = srnHeader[i];
			thisArea = (thisStage>>16)&0xffff;
			thisStage &= 0xffff;
			i += 2;
		}
		while ((thisArea != areaToLoad) || (thisStage != stageToLoad));
		
		int offset = srnHeader[i-1];	// Offset of this area/stage in srn file
		
		// After the search, i points at the pair after the match. srnHeader[i-1] is this area's
		// offset and srnHeader[i+1] is the next area's offset or the file length; e.g. offsets
		// 2400 and 4200 give a size of 1800.
		int size = srnHeader[i+1] - srnHeader[i-1];		// File length for this area
		byte[] srndata = new byte[size];
		theApp.fileLoad(null,filename1,srndata,false,size,offset);
		
		int srnIndex = 0;
		
		for (int layerNumber=0; layerNumber<NUM_LAYERS; layerNumber++)
		{
			int w;
			int h;
			
			val = srndata[srnIndex+SRNM_LAYER_X_SIZE+(layerNumber<<1)];

			if (val != 0)
			{
				w = (val >> SRNM_WIDTH_SHIFT) & SRNM_WIDTH_MASK;
				w <<= 3;	// Multiply by sprite width
				
				layerWidth[layerNumber] = w;
				
				h = (val >> SRNM_HEIGHT_SHIFT) & SRNM_HEIGHT_MASK;
				h <<= 3;	// Multiply by sprite height
				
				layerHeight[layerNumber] = h;
				
				if (layerNumber == 0)
				{
					layer0GBAWidth = layerWidth[layerNumber] >> 3;
					layer0GBAHeight = layerHeight[layerNumber] >> 3;
				}
				
				layerGBAWidth[layerNumber] = layerWidth[layerNumber] >> 3;
				layerGBAHeight[layerNumber] = layerHeight[layerNumber] >> 3;
				
				layerSize[layerNumber] = layerWidth[layerNumber] * layerHeight[layerNumber];		// Total size of layer
				
				numberOfLayers++;
			}
			else
			{
				layerSize[layerNumber] = 0;
			}
		}
		
		// Resize the back buffer
		
		if (layerGBAHeight[0] <= 1)
		{
			// Rooms one screen high get a 7-row back buffer, others 8; the buffer is recreated on
			// every load.
			screenBlockH		= 7;
	
			backBuffer = Image.createImage(screenBlockW*16,screenBlockH*16);
			backBufferGraphics = backBuffer.getGraphics();
		}
		else if (layerGBAHeight[0] > 1)
		{
			screenBlockH		= 8;
	
			backBuffer = Image.createImage(screenBlockW*16,screenBlockH*16);
			backBufferGraphics = backBuffer.getGraphics();
		}
		
		layers = null;
		
		// Only the drawn layers keep tile data; layerSize still holds the sizes of the others.
		layers = new short[NUM_LAYERS_TO_DRAW][];
		
		for (int layerNumber=0; layerNumber<NUM_LAYERS_TO_DRAW; layerNumber++)
		{
			layers[layerNumber] = null;

			if (layerSize[layerNumber] != 0)
			{
				layers[layerNumber] = new short[layerSize[layerNumber]];
				
				if (layerNumber == 0)
				{
					layer0VirtualWidth = layerWidth[0]*blockVirtualWidth;
					layer0VirtualHeight = layerHeight[0]*blockVirtualWidth;
					
					layer0CharWidth = layerWidth[0]<<2;
					layer0CharHeight = layerHeight[0]<<2;
				}

				layerScroll[layerNumber] = (srndata[srnIndex+SRNM_LAYER_X_SCROLL+(layerNumber<<1)]>>SRNM_SCROLL_SHIFT) & SRNM_SCROLL_MASK;
			}
		}
		
		srnIndex += SRNM_HEADER_SIZE;
		
		// Layer 0's collision shorts come before its tile shorts, so they are read first.
		hitMetaBlocks = new short[layerSize[0]];
	
		for (i=0; i<layerSize[0]<<1; i+=2)
			hitMetaBlocks[i>>1] = (short)(((srndata[srnIndex+i]&0xff)<<8) + (srndata[srnIndex+1+i]&0xff));
		
		srnIndex += layerSize[0]*2;
		
		for (int layerNumber=0; layerNumber<NUM_LAYERS_TO_DRAW; layerNumber++)
		{
			if (layerSize[layerNumber] != 0)
			{
				layerBlockRight[layerNumber] = Map_CopySRNData(layerNumber,srndata,srnIndex);
				layerBlockBottom[layerNumber] = layerBlockRight[layerNumber]&0xffff;
				
				layerBlockRight[layerNumber] >>= 16;
				
				srnIndex += layerSize[layerNumber]*2;
			}
		}

		srndata = null;
		
		theApp.garbageCollect();
				
		// Load the metablocks for this metablock set
		
		size = 0;
		
		for (i=0; i<NUM_LAYERS_TO_DRAW; i++)
			size += layerSize[i];
		
		short[] metablocks = new short[size];
		
		// -1 marks unused slots. Entry 0 is fixed to 0, so block value 0 always becomes sprite 0,
		// which Map_DrawMetablock leaves undrawn.
		theApp.fillShortArray(metablocks,(short)-1);
		
		metablocks[0] = 0;
		
		int index = 1;
		
		int j;
		
		for (int layerNumber=0; layerNumber<NUM_LAYERS_TO_DRAW; layerNumber++)
		{
			short layer[] = layers[layerNumber];
			
			for (i=0; i<layerSize[layerNumber]; i++)
			{
				// This is a linear search of the list built so far; only values not yet present
				// are appended.
				for (j=0; ((metablocks[j] != layer[i]) && (j < index)); j++)
				{
				}
				
				if (j == index)
				{
					metablocks[index++] = layer[i];
				}
			}
		}
		
		index /= METABLOCKS_PER_SCREEN;
		index *= METABLOCKS_PER_SCREEN;
		
		// Track the largest metablock count seen
		
		if (index > game.maxmetablocks)
		{
			game.maxmetablockarea  = game.areaNumber;
			game.maxmetablockstage  = game.stageNumber;
			game.maxmetablocks  = index;
		}
		
		Map_BuildMetaBlocks(metablocks,index,blockSet,areaToLoad);
		
		// Set corresponding metablock numbers in layers array
		
		for (int layerNumber=0; layerNumber<NUM_LAYERS_TO_DRAW; layerNumber++)
		{
			short layer[] = layers[layerNumber];
			
			for (i=0; i<layerSize[layerNumber]; i++)
			{
				j = 0;
				
				short blockValue = layer[i];
				
				// Every layer value was appended above, so this search always stops inside the
				// list.
				while (metablocks[j] != blockValue)
					j++;
					
				layer[i] = (short)j;
			}
		}

		metablocks = null;
		
		theApp.garbageCollect();

		mapPixelWidthVisible			= (screenBlockW-1)*PIXELS_ACROSS_METABLOCK;
		mapVirtualWidthVisible			= (screenBlockW-1)*blockVirtualWidth;
		mapPixelXOffset					= (game.B_W-mapPixelWidthVisible)>>1;
		mapPixelYOffset					= 0;
					
		mapPixelHeightVisible			= (screenBlockH-1)*PIXELS_ACROSS_METABLOCK;
		mapVirtualHeightVisible			= (screenBlockH-1)*blockVirtualWidth;
		
		screenVirtualHeight				= screenBlockH*blockVirtualWidth;
		screenVirtualWidth				= screenBlockW*blockVirtualWidth;
		
		// e.g. a 24-block-wide layer with 9 blocks across the screen allows 24 - 8 - 0.5 = 15.5
		// blocks of scroll.
		mapMaxX							= layerWidth[0]*blockVirtualWidth-mapVirtualWidthVisible-(blockVirtualWidth>>1);
		bottomOfMap						= layerHeight[0]*blockVirtualWidth;
		mapMaxY							= layerHeight[0]*blockVirtualWidth-screenVirtualHeight;

		if (mapMaxY < 0)
			mapMaxY						= 0;
		
		if (mapMaxX < 0)
			mapMaxX						= 0;
		
		// Rooms taller than one screen cannot scroll above the first block row.
		if (layer0GBAHeight > 1)
			mapMinY = blockVirtualWidth;
		else
			mapMinY = 0;
			
		// One screen is 8 blocks; exits and the area map count positions in these units.
		gbaVirtualScreenSize = blockVirtualWidth << 3;

		// Map_SetupExits and Map_CheckExit read the exits found from this index.
		originalMapIndex = Map_FindAreaInOriginalMap(game.stageNumber,game.areaNumber);

		originalMapStage = game.stageNumber;

		GameClass.theApp.addResourceDirectory("");
		filename1 = "hit_lib_v1.hit";
		hitArray = new byte[theApp.fileLoad(null,filename1,null,true,0,0)];
		theApp.fileLoad(null,filename1,hitArray,false,0,0);
		
		// Map_GetFloor needs hitMetaBlocks and hitArray, so this comes after both are loaded. It
		// samples the floor at the centre, two blocks above the bottom.
		Map_FloorInCentre = Map_GetFloor(layer0VirtualWidth>>1, layer0VirtualHeight - (blockVirtualWidth<<1), false);
	
		Map_GraphicsLoaded = true;
	}
	
	int Map_FloorInCentre;
	
	boolean onlyOneLayer;	// True if there is only 1 layer in the map
	boolean insideArea;		// True if inside a stage and an area
	
	// ----------------------------------------------------------------------
	//
	//	The renderLayer function renders a layer of the map to the back buffer
	//	
	// ----------------------------------------------------------------------
	
	void Map_RenderLayer(int layerNumber)
	{
		int Size = layerSize[layerNumber];
		int Width = layerWidth[layerNumber];
		int Height = layerHeight[layerNumber];
		short layer[] = layers[layerNumber];
			
		int 	x;
		int 	y;
		int 	w;
		int 	h;

		int		blockLineIndex;
		int		xstore;

		// The back buffer is a ring: map positions are taken modulo its size, so scrolling only
		// redraws rows and columns coming into view.
		w = backBuffer.getWidth();
		h = backBuffer.getHeight();
	
		game.currentDrawGraphics = backBufferGraphics;

		if (Size != 0)
		{
			x = mapX;
			y = mapY;
			
			if (Width == 8)
			{
				x = theApp.limit(x, 0, blockVirtualWidth);
			}
	
			// Calc which block to start at given x and y values and layer width
			
			x = game.convertCoordToBuild(x);
			y = game.convertCoordToBuild(y);
			
			// e.g. x 40, y 70 in a layer 24 wide gives block 2 + 4*24 = 98.
			blockLineIndex = x/16+y/16*Width;
			
			if (blockLineIndex > Size)
			{
				game.currentDrawGraphics = game.canvasGraphics;
				return;
			}
			
			x = x%w;
			y = y%h;
			
			x/=16;
			x*=16;
			
			y/=16;
			y*=16;

			xstore = x;
				
			if (game.drawFullScreen)
			{
				for (int dy=0; dy<screenBlockH; dy++)
				{
					x = xstore;
					
					// The index wraps past the end of the layer.
					if (blockLineIndex + screenBlockW > Size)
					{
						blockLineIndex -= Size;
					}
					
					if (blockLineIndex < 0)
						blockLineIndex = 0;
					
					Map_RenderLayerHorLine(x,y,blockLineIndex,layer,w,Size);
						
					y += PIXELS_ACROSS_METABLOCK;
					
					if (y >= h)
						y -= h;
						
					blockLineIndex += Width;
				}
			}
			else
			{
				// Only redraw the lines the screen has scrolled onto
				
				int tempy = y;
				int tempBlockLineIndex = blockLineIndex;
				
				if ((mapScrolled & SCROLLED_UP) != 0)
				{
					// Scrolling up draws the new top row; a move over a quarter block also draws
					// one more row per block crossed.
					Map_RenderLayerHorLine(x,y,blockLineIndex,layer,w,Size);
					
					if (theApp.abs(lastMapY-mapY) > blockVirtualWidth>>2)
					{
						for (int locLastMapY=lastMapY; locLastMapY >= mapY; locLastMapY-=blockVirtualWidth)
						{
							y += PIXELS_ACROSS_METABLOCK;
							
							if (y >= h)
								y -= h;
								
							blockLineIndex += Width;
							
							if (blockLineIndex + screenBlockW > Size)
							{
								blockLineIndex -= Size;
							}
							
							Map_RenderLayerHorLine(x,y,blockLineIndex,layer,w,Size);
						}
					}
				}
				
				if ((mapScrolled & SCROLLED_DOWN) != 0)
				{
					tempy = y;
					// The new bottom row is screenBlockH-1 rows down in the ring.
					y = (y+PIXELS_ACROSS_METABLOCK*(screenBlockH-1))%h;
					blockLineIndex += Width*(screenBlockH-1);
					
					Map_RenderLayerHorLine(xstore,y,blockLineIndex,layer,w,Size);
					
					if (theApp.abs(lastMapY-mapY) > blockVirtualWidth>>2)
					{
						for (int locLastMapY=lastMapY; locLastMapY <= mapY; locLastMapY+=blockVirtualWidth)
						{
							y -= PIXELS_ACROSS_METABLOCK;
							
							if (y < 0)
								y += h;
								
							blockLineIndex -= Width;
							
							if (blockLineIndex < 0)
								blockLineIndex = 0;
							
							Map_RenderLayerHorLine(x,y,blockLineIndex,layer,w,Size);
						}
					}
				}
				
				// Horizontal passes start again from the top row.
				y = tempy;
				blockLineIndex = tempBlockLineIndex;
				
				if ((mapScrolled & SCROLLED_LEFT) != 0)
				{
					Map_RenderLayerVertLine(x,y,blockLineIndex,layer,h,Width,Size);
	
					if (theApp.abs(lastMapX-mapX) > blockVirtualWidth>>2)
					{
						for (int locLastMapX=lastMapX; locLastMapX >= mapX; locLastMapX-=blockVirtualWidth)
						{
							x += PIXELS_ACROSS_METABLOCK;
							
							if (x >= w)
								x -= w;
								
							blockLineIndex++;
		
							Map_RenderLayerVertLine(x,y,blockLineIndex,layer,h,Width,Size);
						}
					}
				}
				
				if ((mapScrolled & SCROLLED_RIGHT) != 0)
				{
					x = (x+PIXELS_ACROSS_METABLOCK*(screenBlockW-1))%w;
					blockLineIndex += (screenBlockW - 1);

					Map_RenderLayerVertLine(x,y,blockLineIndex,layer,h,Width,Size);
					
					if (theApp.abs(lastMapX-mapX) > blockVirtualWidth>>2)
					{
						for (int locLastMapX=lastMapX; locLastMapX <= mapX; locLastMapX+=blockVirtualWidth)
						{
							x -= PIXELS_ACROSS_METABLOCK;
							
							if (x < 0)
								x += w;
								
							blockLineIndex--;
							
							if (blockLineIndex < 0)
								blockLineIndex = 0;
							
							Map_RenderLayerVertLine(x,y,blockLineIndex,layer,h,Width,Size);
						}
					}
				}
			}
			
			onlyOneLayer = false;
		}
		
		game.currentDrawGraphics = game.canvasGraphics;
	}

	// ----------------------------------------------------------------------
	//
	//	The renderMapHorLine() function renders a horizontal line of a screen 
	//	to a backbuffer.  The backbuffer isn't updated to the screen in this 
	//	routine!
	//	
	// ----------------------------------------------------------------------

	void Map_RenderLayerHorLine(int x, int y, int index, short[] layer, int w, int layerSize)
	{	
		for (int dx=0; dx<screenBlockW; dx++)
		{
			// The index wraps to the start of the layer.
			index %= layerSize;
				
			game.Renderer_DrawBmp(blockSprites[layer[index++]], x, y);
				
			x += PIXELS_ACROSS_METABLOCK;
			
			if (x >= w)
				x -= w;
		}
	}

	void Map_RenderLayerVertLine(int x, int y, int index, short[] layer, int h, int layerWidth, int layerSize)
	{
		for (int dy=0; dy<screenBlockH; dy++)
		{
			index %= layerSize;
			
			game.Renderer_DrawBmp(blockSprites[layer[index]], x, y);
			y += PIXELS_ACROSS_METABLOCK;
			
			if (y >= h)
				y -= h;
			index += layerWidth;
		}
	}

	// ----------------------------------------------------------------------
	//
	//	The dumpBackBuffer() function renders the local backbuffer
	//	to the screen.
	//	
	// ----------------------------------------------------------------------

	void Map_DumpBackBuffer()
	{
		int w = backBuffer.getWidth();
		int h = backBuffer.getHeight();
		
		int scrx = game.convertXToBuild(0);
		int scry = game.convertYToBuild(0);
		
		int w0, h0, w1, h1, w2, h2, w3, h3;	// Width and height of the 4 corners we're masking
		int x0, y0, x1, y1, x2, y2, x3, y3;
		
		int x = game.convertCoordToBuild(mapX);
		int y = game.convertCoordToBuild(mapY);
		
		int scrw = (screenBlockW-1)*PIXELS_ACROSS_METABLOCK;
		int scrh = (screenBlockH-1)*PIXELS_ACROSS_METABLOCK;
		
		// Masks needed to blit the structure to the screen in 4 parts
		
		x %= w;
		y %= h;
		
		x0 = 0;
		y0 = 0;
		w0 = w - x;
		h0 = h - y;

		x1 = w0;
		y1 = y0;
		w1 = scrw - w0;
		h1 = h0;

		x2 = w0;
		y2 = h0;
		w2 = w1;
		h2 = scrh - h0;

		x3 = 0;
		y3 = y2;
		w3 = w0;
		h3 = h2;

		// Blit the layer to the screen in 4 parts
		
		// TOP LEFT

		if (y0 + scry + h0 > game.hudY)
		{
			h0 = game.hudY - (y0 + scry);
			
			if (h0 <= 0)
				return;
		}
		
		game.currentDrawGraphics.setClip(x0 + scrx, y0 + scry, w0, h0);
		game.currentDrawGraphics.drawImage(backBuffer, -x + scrx, -y + scry, 0);

		// TOP RIGHT
			
		if (y1 + scry + h1 > game.hudY)
		{
			h1 = game.hudY - (y1 + scry);
			
			if (h1 <= 0)
				return;
		}
		game.currentDrawGraphics.setClip(x1 + scrx, y1 + scry, w1, h1);
		game.currentDrawGraphics.drawImage(backBuffer, w0 + scrx, -y + scry, 0);

		// BOTTOM RIGHT

		if (y2 + scry + h2 > game.hudY)
		{
			h2 = game.hudY - (y2 + scry);

			if (h2 <= 0)
				return;
		}
		game.currentDrawGraphics.setClip(x2 + scrx, y2 + scry, w2, h2);
		game.currentDrawGraphics.drawImage(backBuffer, w0 + scrx, h0 + scry, 0);

		// BOTTOM LEFT
			
		if (y3 + scry + h3 > game.hudY)
		{
			h3 = game.hudY - (y3 + scry);

			if (h3 <= 0)
				return;
		}
		game.currentDrawGraphics.setClip(x3 + scrx, y3 + scry, w3, h3);
		game.currentDrawGraphics.drawImage(backBuffer, -x + scrx, h0 + scry, 0);

		game.Renderer_SetClipFullScreen();
	}

	// ----------------------------------------------------------------------
	//
	//	Clear the area that we're drawing the screen to, down to the HUD.
	//
	// ----------------------------------------------------------------------

	void Map_RenderBackground()
	{
		game.Renderer_FillRectVirtual(0,0,screenBlockW*blockVirtualWidth,game.hudYVirtual,0);
	}
	
	// Figure out the X and Y for this layer given its scroll type
	
	void Map_GetLayerXY()
	{
		int Size;
		int Scroll;
		int Width;
		int Height;
		
		int grW;
		int grH;
		
		int 	x = 0;
		int 	y = 0;
		
		for (int layerNumber=0; layerNumber<NUM_LAYERS_TO_DRAW; layerNumber++)
		{
			Size = layerSize[layerNumber];
			Scroll = layerScroll[layerNumber];
			Width = layerWidth[layerNumber];
			Height = layerHeight[layerNumber];
				
			grW = layerBlockRight[layerNumber]-1;
			grH = layerBlockBottom[layerNumber];
			
			x = 0;
			y = 0;

			if (Size != 0)
			{
				x = mapX;
				y = mapY;
				
				// Types 0 and 6 follow the map, 2 moves x at half speed, and 3-5 scale by this
				// layer's extent against layer 0's; e.g. grW 9 against 18 halves x.
				switch (Scroll)
				{
					case 0:
					case 6:
						// Layer 2 stays at 0,0 unless the room is a save room.
						if (layerNumber == 2)
						{
							if (!game.isSave)
							{
								x = 0;
								y = 0;
							}
						}
						break;
				
					case 2:
						x >>= 1;
						break;
					
					case 3:
						x = (x * grW) / (layerBlockRight[0]);
						break;
			
					case 4:
						y = (y * grH) / (layerBlockBottom[0]);
						break;
					
					case 5:
						x = (x * grW) / (layerBlockRight[0]);
						y = (y * grH) / (layerBlockBottom[0]);
						break;
					
					default:
						break;
				}
		
				// Do stuff for non-scrolling dimension of layer
				
				if (Height <= 8)
				{
					y = theApp.limit(y, 0, blockVirtualWidth);
				}
				
				if (Width == 8)
				{
					x = theApp.limit(x, 0, blockVirtualWidth);
				}
			}
			
			layerX[layerNumber] = x;
			layerY[layerNumber] = y;
		}
	}
}
