import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {

	static SorrowMIDlet theApp;
	static AI ai;
	static Map map;

	char[] gameStrings;
	/**
	 * String ID spans gameStrings[idx[ID]] up to, but not including, gameStrings[idx[ID+1]], so
	 * the index table needs one more entry than there are strings.
	 */
	short[] gameStringIndexes;
	int language;
	int currentState;
	int debounceKeyMap;
	String[] eventStr;

	int menuLeft;
	int menuRight;
	int menuTop;

	boolean forceGoBack = false;	// If true, the system will go back to the previous screen no matter what

	int[] Menu_x = new int[33];
	int[] Menu_y = new int[33];
	int[] Menu_flags = new int[33];
	String[] Menu_Strings = new String[33];
	// previous menu list
	int[] prevMenu = new int[37];
	// current menu we're on
	int currentMenu;
	// next menu to be processed - update takes you here
	int nextMenu;

	boolean pointerOn;

	String[] exptext = {"EXP",
        "EXP",
        "Esp",
        "Erp",
        "Exp",
        "Exp"};

	String[] nexttext = {"NEXT",
        "SUIV.",
        "Succ.",
        "N\u00e4chst",
        "Sig.",
        "Sig."};

	// Total play time, in milliseconds
	static long gameTime;

	void Menu_UpdateMapMenu()
	{
	    Menu_flags[0] = 262148;
	    Menu_y[0] = 400;
	    Menu_x[0] = 0;
	    Menu_Strings[0] = Menu_GetResourceString(53) + ": " + map.percenthi + "." + map.percentlo + "%";

	    // Each update with the key bit set moves the map scroll by 16.
	    if((debounceKeyMap & 4) != 0)
	        map.mapScroll += 16;
	    if((debounceKeyMap & 8) != 0)
	        map.mapScroll -= 16;
	}

	void Menu_UpdateAboutMenu()
	{
	    // Does nothing until a key in this mask is pressed.
	    if((debounceKeyMap & 0x40030) == 0)
	        return;

	    // The About page continues to menu 29. Every other page handled here returns to menu 1.
	    if(currentMenu == 7)
	        nextMenu = 29;
	    else
	        nextMenu = 1;
	}

	void Menu_UpdateHelpMenu()
	{
	    if((debounceKeyMap & 0x40030) == 0)
	        return;

	    // Help pages step through currentMenu + 1 until page 35. That page leaves through prevMenu
	    // instead of nextMenu.
	    if(currentMenu == 35)
	    {
	        // Last help page: return to the menu matching the current state
	        if(currentState == 2)
	            prevMenu[currentMenu] = 1;
	        else
	            prevMenu[currentMenu] = 11;
	        // Set after the prevMenu entry above, which names where the forced back-step lands.
	        forceGoBack = true;
	    }
	    else
	    {
	        nextMenu = currentMenu + 1;
	    }
	}

	static StringBuffer tempStringBuffer = new StringBuffer();
	static final int CHARS_ACROSS_FONT_IMAGE = 32;

	static byte[] tgaData;
	int tgaWidth;
	int tgaHeight;
	int tgaPaletteOffset;
	int tgaPixelDataOffset;

	static final int NUM_CHARS_IN_FONT = 96;
	static final byte GRAVE = 96;
	static final byte ACUTE = 97;
	static final byte CIRCUM = 98;
	static final byte TILDE = 99;
	static final byte UMLAUT = 100;
	static final byte CEDILLA = 101;
	static final byte UPSIDEDOWN_QUESTION_MARK = 102;
	static final int ASCII_A = 65;
	static final int ASCII_QUESTIONMARK = 63;
	static final int ASCII_C = 67;
	static final int ASCII_E = 69;
	static final int ASCII_U = 85;
	static final int ASCII_O = 79;
	static final int ASCII_N = 78;
	static final int ASCII_I = 73;
	static final int ASCII_S = 83;
	static final int ASCII_a = 97;
	static final int ASCII_b = 98;
	static final int ASCII_c = 99;
	static final int ASCII_e = 101;
	static final int ASCII_i = 105;
	static final int ASCII_n = 110;
	static final int ASCII_o = 111;
	static final int ASCII_u = 117;
	static final int ASCII_UPSIDEDOWN_QUESTION_MARK = 191;

	String Game_GetStringFromCharBuffer(char[] charBuffer, short[] charBufferIndexes, int ID)
	{
	    String returnStr;
	    int Start, End;

	    Start = charBufferIndexes[ID];
	    End = charBufferIndexes[ID+1];
	    // Strings starting with '!' or empty ones count as missing
	    if((charBuffer[Start]=='!')||(Start==End)) return(null);
	    // Shared static buffer, so calls must not overlap. delete() clamps the end to the current
	    // length, so this empties any buffer up to 1000 chars.
	    tempStringBuffer.delete(0, 1000);

	    char charCount = 0;
	    for(int i=Start; i<End; i++)
	    {
	        charCount=charBuffer[i];
	        // Only the low byte of each char is kept, so every character comes out in the range
	        // 0-255.
	        charCount&=0xff;
	        tempStringBuffer.append(charCount);
	    }
	    returnStr = tempStringBuffer.toString();
	    return(returnStr);
	}

	String Menu_GetResourceString(int ID)
	{
		String returnStr=Game_GetStringFromCharBuffer(gameStrings, gameStringIndexes, ID);
		return returnStr;
	}

	void Menu_SetupGenericMenu(int BackgroundIndex, int MenuLength)
	{
	    FE_ResetMenu();

	    Menu_LoadBackground(BackgroundIndex);

	    Menu_SetAllFlagsInMenu(260);

	    Menu_SetXCoords(-1, 0, 30);

	    int startYCoord = V_H >> 1;
	    int menuHeight;

	    // Multiplication binds tighter than >>, so this is (MenuLength * fontHeight * 450) >> 8, a
	    // row pitch of about 1.76 font heights per item.
	    menuHeight = MenuLength * (Renderer_GetFontHeightVirtual(0) * 450) >> 8;
	    // Subtraction binds tighter than >>, so this is (V_H - menuHeight) / 2, which centres the
	    // item block vertically.
	    startYCoord = V_H - menuHeight>>1;

	    Menu_SetYCoords(startYCoord, (Renderer_GetFontHeightVirtual(0) * 450) >> 8, 0, 30);
	    Menu_SetupSoftKeys(196612);
	}

	void Menu_RenderEvent(boolean displayFastForwardMessage)
	{
	    int X,Y;
	    int textColor=0xFFFFFF;
	    int counter;
	    String fastForwardMessage;
	    String bottomMessage;

	    int font = SMALL_FONT;
	    Y=menuTop + 1000;
	    X=menuLeft + 600;

	    if(eventStr!=null)
	    {
	        for(counter=0;counter<eventStr.length;counter++)
	        {
	            // Each call returns the Y below the text it drew, so the event strings stack
	            // downward.
	            Y=Renderer_DrawTextMultipleVirtual(eventStr[counter], font, RTA_X, textColor, X,Y,menuRight-menuLeft);
	        }

	        if(displayFastForwardMessage)
	        {
	            fastForwardMessage = Menu_GetResourceString(52);
	            bottomMessage = Menu_GetResourceString(28);
	        }
	        else
	        {
	            // An empty string leaves the corner blank when fast-forward is off.
	            fastForwardMessage = "";
	            bottomMessage = Menu_GetResourceString(27);
	        }
	        Renderer_DrawTextVirtual(fastForwardMessage, MEDIUM_FONT, RTA_XR + RTA_YB, textColor, 0, 0);
	        Renderer_DrawTextVirtual(bottomMessage, MEDIUM_FONT, RTA_YB, textColor, 1000, 0);
	    }
	}

	void Menu_SetupTitle(String Title)
	{

	    Menu_Strings[29] = Title;
	    FE_AlignMenu(29, 1, 4);
	    // The title sits one font height below menuTop.
	    Menu_y[29] = menuTop + Renderer_GetFontHeightVirtual(0);
	    Menu_flags[29] = 262144;
	}

	void Menu_SetupAboutMenu()
	{
	    Menu_SetupGenericMenu(2, 7);

	    if(currentMenu == 7)
	    {
	        // About Screen
	        Menu_Strings[0] = Menu_GetResourceString(56);
	        // getProperty returns null when the descriptor lacks the attribute.
	        Menu_Strings[1] = theApp.getProperty("MIDlet-Vendor");
	        Menu_Strings[2] = Menu_GetResourceString(57) ;
	        Menu_Strings[3] = theApp.getProperty("MIDlet-Name");
	        Menu_Strings[4] = Menu_GetResourceString(58) ;
	        Menu_Strings[5] = theApp.getProperty("MIDlet-Version");
	        Menu_Strings[6] = Menu_GetResourceString(59) ;
	        Menu_Strings[7] = "EXAMPLE STUDIO";

	        Menu_SetAllFlagsInMenu(262404);
	        // Odd items 1, 3, 5 and 7 hold the values and get their own flags. This must come
	        // after the blanket flag set above.
	        for(int temCount=1; temCount < 8; temCount += 2)
	            Menu_flags[temCount] = 262401;
	        Menu_SetupSoftKeys(131076);
	        }
	    else
	    {
	        // Legal Screen
	        Menu_Strings[0] = "(c) 2008 Example Publisher. All rights reserved. Developed by Example Studio. Published by Example Publisher.  CASTELVANIA ARIA OF SORROW is a trade mark of Example Publisher. Distributed in EMEA & Oceania by Example Distributor. Terms of Use at www.distributor.example." ;

	        Menu_SetAllFlagsInMenu(2359553);
	        Menu_SetupSoftKeys(65540);
	    }

	    Menu_SetupTitle(Menu_GetResourceString(18));
	    pointerOn = false;
	}

	void Menu_SetupHelpMenu()
	{

	    Menu_SetupGenericMenu(2, 8);

	    int stringIndex;

	    // Page 32 uses string 60 and page 35 uses string 51. Otherwise page 33 gives 34 and page
	    // 34 gives 35.
	    if(currentMenu==32)
	        stringIndex=60;
	    else if(currentMenu==35)
	        stringIndex=51;
	    else
	        stringIndex=34+currentMenu-33;

	    Menu_Strings[0] = Menu_GetResourceString(stringIndex);

	    // Set flags
	    Menu_flags[0] = 2359553;
	    Menu_y[0] = menuTop + 1000;

	    Menu_SetupSoftKeys(131076);
	    if(currentMenu==35)
	    {
	        // Must follow the call above so the last page's soft keys replace the default ones.
	        Menu_SetupSoftKeys(65540);
	    }
	    pointerOn = false;
	}

	/**
	 * Convert the X coordinate from the 176-wide layout to the backbuffer width
	 * and add on the clip region left co-ordinate.
	 *
	 * @param vx The x coordinate to convert
	 * @return The converted x coordinate
	 */
	int Renderer_ConvertX176Coord(int vx)
	{
		// Example: with B_W 128, vx 176 maps to 128 + R_ClipL and vx 88 to 64 + R_ClipL.
		vx = vx * B_W / 176 + R_ClipL;
		return vx;
	}

	/**
	 * Convert the Y coordinate from the 176-wide layout using the backbuffer width
	 * and add on the clip region top co-ordinate.
	 *
	 * @param vy The y coordinate to convert
	 * @return The converted y coordinate
	 */
	int Renderer_ConvertY176Coord(int vy)
	{
		// Y is scaled by the width as well, so both axes share one factor. With B_W 128, vy 88
		// maps to 64 + R_ClipT.
		vy = vy * B_W / 176 + R_ClipT;
		return vy;
	}

	int Menu_Convert176Coord(int val)
	{
		// Scales to a fixed 128, matching the B_W set in setDisplay(). Example: 176 becomes 128.
		return val * 128 / 176;
	}

	/**
	 * Draw a sequence of bitmaps, text, lines and rects described by an array of
	 * commands: 0 colour, 1 font, 2 bitmap, 3 clipped bitmap, 4 text, 5 line,
	 * 6 filled rect, 7 rect, 8 rect with open corners.
	 */
	void Renderer_DrawSequence(int sprite, short[] array)
	{
		int colour = 0;
		int x = 0;
		int y = 0;
		int font = 0;
		int i = 0;

		// A sprite of 0 or a null array draws nothing.
		if(sprite == 0 || array == null)
			return;

		int len = array.length;
		while(i < len)
		{
			// Each record is a type code followed by operands. Types 0 and 1 take one value, and
			// types 2 to 8 start with an x,y pair. A truncated array throws
			// ArrayIndexOutOfBoundsException.
			int type = array[i++];
			if(type > 1)
			{
				x = Renderer_ConvertX176Coord(array[i++]);
				y = Renderer_ConvertY176Coord(array[i++]);
			}
			if(type == 2)
			{
				Renderer_DrawBmp(sprite, x, y);
				continue;
			}
			if(type == 3)
			{
				// Size and source offsets are scaled to a fixed 128 width and get no clip offset,
				// unlike x and y.
				int w = Menu_Convert176Coord(array[i++]);
				int h = Menu_Convert176Coord(array[i++]);
				int ix = Menu_Convert176Coord(array[i++]);
				int iy = Menu_Convert176Coord(array[i++]);
				Renderer_DrawClippedIndexedBmp(sprite, x, y, w, h, ix, iy);
				continue;
			}
			if(type == 4)
			{
				int str = array[i++];
				Renderer_DrawText(Menu_GetResourceString(str), font, 0, colour, x, y);
				continue;
			}
			if(type == 5)
			{
				int w = Renderer_ConvertX176Coord(array[i++]);
				int h = Renderer_ConvertY176Coord(array[i++]);
				Renderer_DrawLine(x, y, w, h, colour);
				continue;
			}
			if(type == 6)
			{
				int w = Renderer_ConvertX176Coord(array[i++]);
				int h = Renderer_ConvertY176Coord(array[i++]);
				// The second pair is the opposite corner, not a size, so width and height are its
				// distance from x,y.
				Renderer_FillRect(x, y, w - x, h - y, colour);
				continue;
			}
			if(type == 7)
			{
				int w = Renderer_ConvertX176Coord(array[i++]);
				int h = Renderer_ConvertY176Coord(array[i++]);
				Renderer_DrawRect(x, y, w - x, h - y, colour);
				continue;
			}
			if(type == 8)
			{
				int w = Renderer_ConvertX176Coord(array[i++]);
				int h = Renderer_ConvertY176Coord(array[i++]);
				// Each edge is shortened by one pixel at both ends, so the four corner pixels stay
				// undrawn.
				Renderer_DrawLine(x + 1, y, w - 1, y, colour);
				Renderer_DrawLine(x + 1, h, w - 1, h, colour);
				Renderer_DrawLine(x, y + 1, x, h - 1, colour);
				Renderer_DrawLine(w, y + 1, w, h - 1, colour);
				continue;
			}
			if(type == 0)
			{
				// Expand a 15-bit colour to 24 bits, swapping red and blue
				colour = array[i++];
				// Each 5-bit field lands in the top of its output byte and the low three bits stay
				// zero, so 0x7FFF gives 0xF8F8F8, not 0xFFFFFF, and 0x001F gives 0x0000F8.
				colour = ((colour & 0x1f) << 3) + ((colour & 0x3e0) << 6) + ((colour & 0x7c00) << 9);
				continue;
			}
			if(type == 1)
			{
				font = array[i++];
			}
		}
	}

	void Menu_SetupStatsMenu()
	{
	    int h = 4095;
	    ai.Player_CalcAttributes(false);
	    FE_ResetMenu();
	    Menu_LoadBackground(0);
	    Menu_SetAllFlagsInMenu(266500);
	    Menu_SetXCoords(2500, 0, 32);

	    Menu_Strings[0] = "HP: " + ai.playerhp + "/" + ai.playermaxhp;
	    int y = 37000;
	    Menu_y[0] = y;
	    y += h;
	    Menu_Strings[1] = "MP: " + ai.playermp + "/" + ai.playermaxmp;
	    Menu_y[1] = y;

	    Menu_SetXCoords(2500, 22, 24);
	    // 37000 + 2 * 4095 = 45190, the row after HP and MP.
	    Menu_SetYCoords(37000 + (h << 1), h, 22, 24);
	    // Example: 3725000 ms gives 1 h, 2 min and 5 s, shown as "1:2:5" with no zero padding.
	    long hours = gameTime / 3600000L;
	    long mins = gameTime % 3600000L / 60000L;
	    long secs = gameTime % 60000L / 1000L;
	    Menu_Strings[22] = Menu_GetResourceString(63) + " " + hours + ":" + mins + ":" + secs;
	    Menu_Strings[23] = Menu_GetResourceString(64) + " " + map.percenthi + "." + map.percentlo + "%";
	    Menu_Strings[24] = Menu_GetResourceString(65) + " " + ai.playerGold;

	    Menu_Strings[7] = Menu_GetResourceString(21) + AI.playerTotalAttr[0];
	    Menu_x[7] = 42000;
	    Menu_y[7] = 35000;
	    Menu_Strings[8] = Menu_GetResourceString(22) + AI.playerTotalAttr[1];
	    Menu_x[8] = 42000;
	    Menu_y[8] = 35000 + h;

	    Menu_SetYCoords(35000 + (h << 1), h, 2, 6);
	    Menu_SetXCoords(42000, 2, 7);
	    int i;
	    // Rows 2 to 5 pair resource strings 23 to 26 with attributes 2 to 5.
	    for(i = 2; i < 6; i++)
	        Menu_Strings[i] = Menu_GetResourceString(23 + i - 2) + AI.playerTotalAttr[i];

	    Menu_SetXCoords(57000, 9, 14);
	    Menu_SetYCoords(4000, h, 9, 14);
	    Menu_SetFlagsInMenu(278788, 9, 14);
	    Menu_Strings[9] = "LV";
	    Menu_Strings[10] = "" + AI.playerLevel;
	    // exptext and nexttext have six entries each, so language must be 0 to 5.
	    Menu_Strings[11] = exptext[language];
	    Menu_Strings[12] = "" + ai.playerExperience;
	    Menu_Strings[13] = nexttext[language];
	    // Shows the experience still needed for the next level, not the total.
	    Menu_Strings[14] = "" + (AI.playerNextExperience - ai.playerExperience);
	    Menu_flags[10] = 278785;
	    Menu_flags[12] = 278785;
	    Menu_flags[14] = 278785;

	    Menu_SetFlagsInMenu(4356, 15, 21);
	    Menu_SetXCoords(7000, 15, 21);
	    h = 3159;
	    // Row pitch is 3159 * 6 / 4 = 4738 after integer truncation.
	    Menu_SetYCoords(2000, h * 6 / 4, 15, 21);
	    for(i = 0; i < 6; i++)
	        Menu_Strings[15 + i] = Menu_GetResourceString(8 + i);
	    Menu_Strings[21] = Menu_GetResourceString(46);
	    Menu_SetupSoftKeys(196612);
	}

    static final byte[] remaps =
    {
        'A', '`', 'A', 'a', 'A', 'b', 'A', 'c', 'A', 'd', 'A', 0, 'A', 0, 'C', 'e',
        'E', '`', 'E', 'a', 'E', 'b', 'E', 'd', 'I', '`', 'I', 'a', 'I', 'b', 'I', 'd', 'I', 0, 'N', 'c',
        'O', '`', 'O', 'a', 'O', 'b', 'O', 'c', 'O', 'd', 'I', 0, 'I', 0, 'U', '`',
        'U', 'a', 'U', 'b', 'U', 'd', 'I', 0, 'I', 0, 'S', 'S',
        'a', '`', 'a', 'a', 'a', 'b', 'a', 'c', 'a', 'd', 'a', 0, 'a', 0, 'c', 'e',
        'e', '`', 'e', 'a', 'e', 'b', 'e', 'd', 'i', '`', 'i', 'a', 'i', 'b', 'i', 'd', 'i', 0, 'n', 'c',
        'o', '`', 'o', 'a', 'o', 'b', 'o', 'c', 'o', 'd', 'o', 0, 'o', 0, 'u', '`', 'u', 'a', 'u', 'b', 'u', 'd', 'u', 0, 'u', 0,
        'u', 0
    };

	static final int MEDIUM_FONT_WIDTH = 6;
	static final int MEDIUM_FONT_HEIGHT = 7;
	static final int SMALL_FONT_WIDTH = 5;
	static final int SMALL_FONT_HEIGHT = 5;

	static final byte[] charWidths = {2, 2, 6, 6, 6, 6, 6, 3, 4, 4, 6, 6, 2, 5, 2, 6, 5, 3, 5, 5, 6, 6, 6, 5, 6, 6, 2,
            2, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 3, 5,
            6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 2, 4, 4, 3, 6, 5, 5, 5, 5, 5, 5, 4, 5, 6, 6, 6, 6, 5, 3, 2, 3, 6, 0, 2, 2, 5,
            5, 5, 5, 5, 3, 4, 4, 5, 5, 2, 5, 2, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 2, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 4, 5, 4, 5, 5, 4, 4, 3, 4, 3, 5, 5, 4, 6, 5, 5, 5, 5, 5, 5, 5, 2, 4,
            4, 3, 6, 5, 5, 5, 5, 5, 5, 4, 5, 6, 6, 6, 6, 5, 3, 2, 3, 6, 0};

	static final int MEDIUM_FONT = 0;
	static final int SMALL_FONT = 1;
	static final int FLASH_FONT = 32;
	static final int NUM_FONTS = 2;

	// Define the available colours.
	static final int WHITE = 0;
	static final int RED = 1;
	static final int BLUE = 2;
	static final int GREEN = 3;
	static final int CYAN = 4;
	static final int MAGENTA = 5;
	static final int YELLOW = 6;
	static final int NUM_COLOURS = 7;

	static byte[][] fontSprites = new byte[NUM_FONTS][NUM_COLOURS];

	static final byte[] fontHeights = {MEDIUM_FONT_HEIGHT, SMALL_FONT_HEIGHT};
	static final byte[] fontWidths = {MEDIUM_FONT_WIDTH, SMALL_FONT_WIDTH};

	// The sprite that's currently loaded
	static Image loadedSprite;
	static Image whiteLoadedSprite;

	static String[] outputStrings = new String[30];

	static final int BORDER = 2;
	static int virtualBorder;

	Graphics canvasGraphics;
	Graphics currentDrawGraphics;

	Image pImage;

	// The width of the backbuffer, in pixels.
	int B_W;

	// The height of the backbuffer, in pixels.
	int B_H;

	static final int V_W = 65536;
	static final int V_SHIFT = 16;
	static int V_H;
	int virtualPixelWidth;

	// Force all text to be uppercase, regardless of original string
	boolean forceUppercase;
	int RL_ScreenOffCount;

	int physicalScreenWidth;

	static final int RTA_X = 0;
	static final int RTA_XC = 1;
	static final int RTA_XR = 2;
	static final int RTA_Y = 0;
	static final int RTA_YC = 4;
	static final int RTA_YB = 8;
	static final int RTA_YSB = 16;
	static final int RTA_ADDLINE = 32;
	static final int RTA_CENTRE_AROUND_X = 64;
	static final int RTA_FORCE_UPPERCASE = 128;

	static final int RF_IIMAGE = 0;
	static final int RF_RESID = 1;
	static final int RF_IMAX = 256;

	int R_CellScrW;
	int R_CellScrH;
	int R_ClipL;
	int R_ClipR;
	int R_ClipT;
	int R_ClipB;
	int Normal_R_ClipB;
	int R_ClipW;
	int R_ClipH;
	int R_XOff;
	int R_YOff;

	int textWidth;

	Image[] RFIimage;
	int renderFrame;

	static final int TGA_MIRROR_NONE = 0;
	static final int TGA_MIRROR_BELOW = 1;
	static final int TGA_MIRROR = 2;

	static boolean createExtraWhiteTGA;

    String clearScreenImmediateString;

	static final int TGA_ID_LENGTH_OFFSET = 0;
	static final int TGA_COLOUR_MAP_ENTRY_SIZE_OFFSET = 7;
	static final int TGA_COLOUR_MAP_LENGTH_OFFSET = 5;
	static final int TGA_WIDTH_OFFSET = 12;
	static final int TGA_HEIGHT_OFFSET = 14;
	static final int TGA_HEADER_SIZE = 18;
	static final int TGA_PALETTE_SIZE = 768;
	static final int TCM_WIDTH_OFFSET = 0;
	static final int TCM_HEIGHT_OFFSET = 2;
	static final int TCM_COLOURS_OFFSET = 4;
	static final int TCM_PALETTE_OFFSET = 5;

    static int[] crc_table;

    static int pngDataPtr;
    static int paletteDataPtr;
    static int pngPaletteOffset;
    static int pngPixelsOffset;
    static int pngTransparencyOffset;
    static int crcfrom;
    static int pngsize;
    static byte[] pngArray;
    static int compsize;
    static int adlerstart;

    void Renderer_initClass(SorrowMIDlet app)
    {
		theApp = app;
		setDisplay();
		currentDrawGraphics = canvasGraphics;
		// Must run after setDisplay() because it divides by B_W. With 128x148 this gives 148 *
		// 65536 / 128 = 75776 virtual units of height.
		V_H = B_H*V_W/B_W;
    }

    void setDisplay()
    {
    	setFullScreenMode(true);
		B_W = 128;
		B_H = 148;
    }

	void Renderer_Set_R_ClipB(int newClipBottom)
	{
	    // Bank normal clip region...
	    Normal_R_ClipB = R_ClipB;

	    // set up new one
	    R_ClipB = newClipBottom;
	}
}
