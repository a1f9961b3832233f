import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {

	static SorrowMIDlet theApp;

	long trialTimerLastUpdateTime;


	static byte[] tgaData;
	int tgaWidth, tgaHeight, tgaPaletteOffset, tgaPixelDataOffset;
	static Image loadedSprite;
	static Image whiteLoadedSprite;

	/** Lines produced by createSplitStrings */
	static String[] outputStrings = new String[30];

	/** Border width in virtual coordinates */
	static int virtualBorder;

	Graphics canvasGraphics;
	Graphics currentDrawGraphics;

	/** Virtual screen Width */
	int B_W;

	/** Virtual screen Height */
	int B_H;

	int virtualPixelWidth;

	boolean forceUppercase;

	/** Screen-off redraw counter */
	int RL_ScreenOffCount;

	/** Canvas Width */
	int R_CellScrW;

	/** Canvas Height */
	int R_CellScrH;

	/** Draw left end offset */
	int R_ClipL;

	/** Draw right end offset */
	int R_ClipR;

	/** Draw top end offset */
	int R_ClipT;

	/** Draw bottom end offset */
	int R_ClipB;

	// restored into R_ClipB by Renderer_Reset_R_ClipB
	int Normal_R_ClipB;

	/** Draw width */
	int R_ClipW;

	/** Draw height */
	int R_ClipH;

	/** Cut X offset */
	int R_XOff;

	/** Cut Y offset */
	int R_YOff;
	int textWidth;

	/** Image data */
	Image RFIimage[];
	static boolean createExtraWhiteTGA;
	String clearScreenImmediateString;

	static int[] crc_table = new int[256];

	static {
		// Builds the standard CRC-32 lookup table (reflected polynomial 0xEDB88320), the checksum
		// PNG uses on every chunk. Each entry is the CRC of one byte value after eight shift
		// steps.
		for (int n = 0; n < 256; n++) {
			int c = n;
			int k = 8;
			while (--k >= 0) {
				if ((c & 1) != 0) {
					c = 0xedB88320 ^ (c >>> 1);
				}
				else {
					c = c >>> 1;
				}
			}
			crc_table[n] = c;
		}
	}

	static int pngDataPtr;
	static int pngPaletteOffset;

	static byte[] pngArray;

	void Renderer_Reset_R_ClipB()
		{
		R_ClipB = Normal_R_ClipB;
		}

	void Renderer_Open()
		{
		Renderer_SetVars();
		}

	/**
	 * Method of initializing offset values of Draw l/t/r/b, canvas Width and
	 * canvas Height
	 */
	void Renderer_SetVars()
		{
		/** Determine drawing end offset of canvas */
		R_CellScrW = getWidth();
		R_CellScrH = getHeight();
		// Centres the B_W x B_H virtual screen on the canvas. Example: canvas 240 wide, B_W 176
		// gives R_XOff 32 and a clip of 32..208. On a canvas narrower than B_W the offset goes
		// negative and the clip falls back to the whole canvas.
		R_XOff = (R_CellScrW - B_W) / 2;
		R_YOff = (R_CellScrH - B_H) / 2;

		R_ClipL = R_XOff;
		R_ClipR = R_ClipL + B_W;
		if (R_ClipL < 0)
			{
			R_ClipL = 0;
			R_ClipR = R_CellScrW;
			}

		R_ClipT = R_YOff;
		R_ClipB = R_ClipT + B_H;
		if (R_ClipT < 0)
			{
			R_ClipT = 0;
			R_ClipB = R_CellScrH;
			}

		R_ClipW = R_ClipR - R_ClipL;
		R_ClipH = R_ClipB - R_ClipT;

		/** Determination of drawing text screen Width (Canvas Width) */
		textWidth = B_W;
		// These depend on B_W, so B_W must be set before this runs.
		virtualPixelWidth = convertCoordToVirtual(1);
		virtualBorder = convertCoordToVirtual(2);
		}

	void Renderer_Close()
		{
		//nothing
		}

	/**
	 * Drawing method (Supports clipping)
	 *
	 * @param spr Sprite number ........................... (I)
	 * @param ImageL Drawing L coordinate (pixel) ......... (I)
	 * @param ImageT Drawing T coordinate (pixel) ......... (I)
	 * @param ImageW Drawn width (pixel) .................. (I)
	 * @param ImageH Drawn height (pixel) ................. (I)
	 * @param ImageIX X offset inside the image ........... (I)
	 * @param ImageIY Y offset inside the image ........... (I)
	 */
	void Renderer_DrawClippedIndexedBmp(int spr, int ImageL, int ImageT, int ImageW, int ImageH, int ImageIX, int ImageIY)
		{
		// Slot 0 means the screen target and never holds a sprite, so there is nothing to draw.
		if (spr == 0)
			{
			return;
			}

		Graphics g;
		if (RFIimage[spr] == null)
			{
			return;
			}

		g = currentDrawGraphics;
		int ImageR, ImageB;
		ImageR = ImageL + ImageW;
		ImageB = ImageT + ImageH;

		/** If it is out of Draw range, do not perform Draw process */
		if (ImageR >= R_ClipL && ImageL < R_ClipR
				&& ImageB >= R_ClipT && ImageT < R_ClipB)
			{
			/** Screen end H pixel calculation */
			if (ImageT + ImageH >= R_ClipB)
				{
				// Only the bottom edge is trimmed against R_ClipB. This keeps the image above a
				// lowered R_ClipB (see Renderer_Reset_R_ClipB).
				ImageH = R_ClipB - ImageT;
				}

			/** Set drawing range */
			currentDrawGraphics.setClip(ImageL, ImageT, ImageW, ImageH);

			/** Draw an image */
			currentDrawGraphics.drawImage(RFIimage[spr], ImageL - ImageIX, ImageT - ImageIY, 0);

			/** Change Draw range */
			currentDrawGraphics.setClip(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
			}
		}

	/**
	 * Drawing method (No clipping)
	 *
	 * @param sprite Sprite number of drawing target ................ (I)
	 * @param ImageL Drawing L coordinate (pixel) ...................... (I)
	 * @param ImageT Drawing T coordinate (pixel) ...................... (I)
	 */
	void Renderer_DrawBmp(int sprite, int ImageL, int ImageT)
		{
		if (RFIimage[sprite] != null)
			{
			currentDrawGraphics.drawImage(RFIimage[sprite], ImageL, ImageT,
					0);
			}
		}

	/**
	 * Drawing method (No clipping)
	 *
	 * @param sprite Sprite number of drawing target ................... (I)
	 * @param ImageL Drawing L coordinate (virtual coordinates) ........ (I)
	 * @param ImageT Drawing T coordinate (virtual coordinates) ........ (I)
	 */
	void Renderer_DrawBmpVirtual(int sprite, int ImageL, int ImageT)
		{
		if (RFIimage[sprite] == null)
			return;

		/**
		 * Conversion from screen coordinates to actual screen coordinates and
		 * actual drawing
		 */
		currentDrawGraphics.drawImage(RFIimage[sprite], convertXToBuild(ImageL), convertYToBuild(ImageT),
				0);
		}

	/**
	 * Text screen Width setting
	 *
	 * @param width Screen Width (virtual coordinates), -1 for full width ... (I)
	 */
	void Renderer_SetTextWidth(int width)
		{
		if (width != -1)
			{
			// width is in virtual units where 65536 = B_W. Example: 32768 with B_W 176 gives 88
			// pixels.
			textWidth = width * B_W / 65536;
			}
		else
			{
			textWidth = B_W;
			}
		}

	/**
	 * Text drawing method
	 *
	 * @param pStr Draw text character string ..................... (I)
	 * @param Font Specified font .................... (I)
	 * @param Align Alignment flags ..................... (I)
	 * @param colour Text colour ..................... (I)
	 * @param X Drawing X coordinate (pixel) ..................... (I)
	 * @param Y Drawing Y coordinate (pixel) ..................... (I)
	 */
	void Renderer_DrawText(String pStr, int Font, int Align, int colour, int X, int Y)
		{
		int stringWidth;
		// Only the low nibble selects the font. The full Font value, high bits included, is still
		// passed to drawStringWithOutline.
		int Fontdrawn = Font & 0x0f;

		stringWidth = Renderer_GetStringWidth(pStr, Fontdrawn);

		//right alignment
		if ((Align & 2) != 0)
			{
			stringWidth = Renderer_GetStringWidth(pStr, Fontdrawn);
			// Right alignment ignores the X passed in and leaves a 2 pixel margin from the right
			// edge of the virtual screen.
			X = B_W - stringWidth + R_ClipL - 2;
			}

		//center alignment
		if ((Align & 0x40) != 0)
			{
			stringWidth = Renderer_GetStringWidth(pStr, Fontdrawn);
			X = X - (stringWidth >> 1) + R_ClipL;
			}

		// X = -1 is passed on to drawStringWithOutline
		if ((Align & 1) != 0)
			{
			// The flags are applied in order, so flag 1 overrides any horizontal position set
			// above.
			X = -1;
			}

		//vertical center alignment
		if ((Align & 4) != 0)
			{
			Y = ((B_H - Y) >> 1) + R_ClipT;
			}

		//vertical bottom alignment
		if ((Align & 8) != 0)
			{
			// Puts the text one and a half font heights above the bottom of the virtual screen.
			Y = B_H - (Renderer_GetFontHeight(Fontdrawn) * 3 / 2) + R_ClipT;
			}

		//vertical bottom alignment
		if ((Align & 16) != 0)
			{
			Y = B_H - (Renderer_GetFontHeight(Fontdrawn) * 3 / 2) + R_ClipT;
			}

		//all caps
		if ((Align & 0x80) != 0)
			{
			// Set on every call, so the uppercase mode never carries over into the next text draw.
			forceUppercase = true;
			}
		else
			{
			forceUppercase = false;
			}

		drawStringWithOutline(pStr, X, Y, currentDrawGraphics, Font, colour, Font);
		}

	void Renderer_DrawTextVirtual(String pStr, int Font, int Align, int colour, int X, int Y)
		{
		Renderer_DrawText(pStr, Font, Align, colour, convertXToBuild(X),
				convertYToBuild(Y));
		}

	/**
	 * String drawing size of text drawing method
	 *
	 * @param pStr The drawn string .................... (I)
	 * @param Font Drawing font ..................... (I)
	 * @return Width (virtual) in the high 16 bits, height in the low 16 bits
	 */
	int Renderer_CalcTextWH(String pStr, int Font)
		{
		int W = 0;
		int H = 0;
		int FontH;
		int Fontdrawn = Font & 0x0f;
		FontH = Renderer_GetFontHeight(Fontdrawn);

		int splittedlines;

		// Splitting writes into the shared static outputStrings buffer.
		splittedlines = createSplitStrings(pStr, outputStrings, Font, 0);

		if (splittedlines > 1)
			{
			H = FontH * splittedlines;
			W = 65536;
			}
		else
			{
			H = FontH;
			W = convertCoordToVirtual(Renderer_GetStringWidth(pStr, Fontdrawn));
			}

		// Height has to fit in 16 bits, and only the low 16 bits of W survive the shift.
		return ((W << 16) & 0xffff0000) | ((H) & 0x0000ffff);
		}

	/**
	 * Method of getting the width of images registered in RFI
	 *
	 * @param ResID Index number of image .............................. (I)
	 * @return The width of the image
	 * @see #Renderer_GetSpriteWidth
	 */
	int Renderer_GetSpriteWidthVirtual(int ResID)
		{
		return (convertCoordToVirtual(RFIimage[ResID].getWidth()));
		}

	/**
	 * Method to get the height of an image registered in RFI
	 *
	 * @param ResID Index number of image .................................. (I)
	 * @return The height of the image
	 * @see #Renderer_GetSpriteHeight
	 */
	int Renderer_GetSpriteHeightVirtual(int ResID)
		{
		return (convertCoordToVirtual(RFIimage[ResID].getHeight()));
		}

	/**
	 * Method to get the width of images registered in RFI
	 *
	 * @param ResID image index number ................................ (I)
	 * @return Width of image (pixel)
	 * @see #Renderer_GetSpriteWidthVirtual
	 */
	int Renderer_GetSpriteWidth(int ResID)
		{
		return RFIimage[ResID].getWidth();
		}

	/**
	 * Method to get the height of an image registered in RFI
	 *
	 * @param ResID image index number ............................. (I)
	 * @return Image height (pixels)
	 * @see #Renderer_GetSpriteHeightVirtual
	 */
	int Renderer_GetSpriteHeight(int ResID)
		{
		return RFIimage[ResID].getHeight();
		}

	void RFM_Open()
		{
		/** Initialization of table that manages images of print data, etc. */
		RFM_IEmptyLib();

		Renderer_FontOpen();
		}

	void RFM_Close()
		{
		// Walks the slots from 255 down to 0.
		int Index = 256;
		while (Index-- != 0)
			{
			/** Deallocation of image */
			if (RFIimage[Index] != null)
				{
				RFIimage[Index] = null;
				}
			}

		/** Initialization of table that manages images of print data, etc. */
		RFM_IEmptyLib();
		}

	/**
	 * Remove an image from the image table
	 *
	 * @param Index sprite number
	 */
	void RFM_Remove(int Index)
		{
		RFIimage[Index] = null;
		}

	/***
	 * Load an image from the filename
	 *
	 * @param archive Archive name ........................ (I)
	 * @param Flags Load flags ............................ (I)
	 * @param pFileName File name .......................... (I)
	 * @return Sprite number. Return 0 if a failure occurs
	 */
	int RFM_ILoad(String archive, int Flags, String pFileName)
		{
		Image pBrewRes;
		int Index;
		// load the image from arhive
		pBrewRes = loadImage(archive, pFileName);

		if (pBrewRes == null)
			{
			return 0;
			}

		// Slot numbers start at 1. 0 is kept for the screen, which is why 0 can report a failed
		// load.
		Index = RFM_IFindSlot();

		RFIimage[Index] = pBrewRes;

		return Index;
		}

	/**
	 * Create image for drawing
	 *
	 * @param dx Image Width ................. (I)
	 * @param dy Image height .................. (I)
	 * @return Sprite number. Return 0 if a failure occurs
	 */
	int RFM_ICreate(int dx, int dy)
		{
		int Index;
		Image image = Image.createImage(dx, dy);
		if (image == null)
			return 0;

		Index = RFM_IFindSlot();

		RFIimage[Index] = image;
		return Index;
		}

	/**
	 * Drawing target setting
	 *
	 * @param DrawLoc Drawing target (screen or drawing target sprite number) ..... (I)
	 * @return Drawing Graphics
	 */
	Graphics Renderer_SetDrawTarget(int DrawLoc)
		{
		if (DrawLoc != 0)
			{
			// Draw target 0 is the canvas, and any other value is a sprite slot that must hold an
			// image. MIDP returns a new Graphics object for an image, so colour and clip do not
			// carry over from an earlier target.
			currentDrawGraphics = RFIimage[DrawLoc].getGraphics();
			}
		else
			{
			currentDrawGraphics = canvasGraphics;
			}
		return currentDrawGraphics;
		}

	/**
	 * Get the TGA file and load it
	 *
	 * @param archive Archive name ..................... (I)
	 * @param Flags Load flags .................. (I)
	 * @param pFileName File name ................. (I)
	 * @param mirror Mirror mode ..................... (I)
	 * @return Sprite number
	 */
	int RFM_ILoadTGA(String archive, int Flags, String pFileName, int mirror)
		{
		// low 16 bits: image slot, high 16 bits: extra white image slot (0 if none)
		int retval, lastretval = 0, index;
		loadTGA(archive, pFileName);

		Renderer_CreateImageTGAarray(tgaData, 256, mirror);
		// The second slot search has to come after this assignment. Otherwise both searches would
		// return the same free slot.
		retval = RFM_IFindSlot();

		RFIimage[retval] = loadedSprite;
		if (createExtraWhiteTGA)
			{
			lastretval = RFM_IFindSlot();
			RFIimage[lastretval] = loadedSprite;
			}


		// These statics are cleared so the decoded image is referenced only from RFIimage.
		// createExtraWhiteTGA is reset so it applies to this one load only.
		loadedSprite = null;
		whiteLoadedSprite = null;
		createExtraWhiteTGA = false;

		try {
			System.gc();
			// The pause gives the collector time to run. The catch swallows the
			// InterruptedException that sleep can throw.
			Thread.sleep(50);
			}
		catch (Exception ex) {
			}
		// Low 16 bits hold the main slot and the high 16 bits the extra slot, which is 0 when none
		// was made.
		index = retval + (lastretval << 16);
		return index;
		}

	int RFM_ILoadRAW(int width, int height, int palette, byte[] idata, byte[] pal, int trans, int flips, int imgStart, int palStart, boolean upsideDown, int mirror, boolean metablock)
		{
		if (metablock == true)
			{
			createMetablockFromRawData(width, height, palette, idata, pal, trans, flips, imgStart, palStart, upsideDown, mirror, 24);
			}
		else
			{
			createImageFromRawData(width, height, palette, idata, pal, trans, flips, imgStart, palStart, upsideDown, mirror, 24);
			}
		int index = RFM_IFindSlot();
		RFIimage[index] = loadedSprite;
		loadedSprite = null;
		whiteLoadedSprite = null;

		return index;
		}

	/**
	 * Sprite unload
	 *
	 * @param sprite Drawing sprite number .................... (I)
	 * @param unloadSpr Run garbage collection afterwards ..... (I)
	 */
	void RFM_IUnload(int sprite, boolean unloadSpr)
		{
		/** Drawing on the bitmap itself is prohibited */
		if (sprite == 0)
			return;

		RFIimage[sprite] = null;
		if (unloadSpr == true)
			theApp.garbageCollect();
		}

	/**
	 * Find a field in the image management table
	 *
	 * @return returns the image site number
	 */
	int RFM_IFindSlot()
		{
		int Index = 1;
		// a sprite index must be between 1 and 255
		while (Index < 256)
			{
			if (RFIimage[Index] == null)
				{
				return Index;
				}
			Index = Index + 1;
			}

		// 0xffff means all 255 sprite slots are in use.
		return 0xffff;
		}

	/**
	 * Initialize the vacant seats in the image management table
	 */
	void RFM_IEmptyLib()
		{
		int Index = 0;
		while (Index < 256)
			{
			RFIimage[Index] = null;
			Index++;
			}
		}

	/**
	 * Conversion from virtual screen coordinates to actual screen coordinates
	 *
	 * @param n virtual X coordinate
	 * @return screen X coordinate
	 */
	int convertXToBuild(int n)
		{
		int intPart;
		intPart = n;

		// Virtual coordinates are 16.16 fixed point, where 65536 spans the full drawing width. If
		// bit 15 of the product is set, adding 65536 before the shift rounds to nearest. Example:
		// n = 32768 (half) with R_ClipW = 176 gives 88 pixels, then R_ClipL is added.
		intPart = (intPart * R_ClipW);
		if ((intPart & 32768) != 0) // Round function
			{
			intPart = intPart + 65536;
			}
		return ((intPart >> 16) + R_ClipL);
		}

	/**
	 * Scales by R_ClipW, not R_ClipH, so one virtual unit is the same pixel length on both axes.
	 * Only the origin differs from convertXToBuild.
	 */
	int convertYToBuild(int n)
		{
		int intPart;
		intPart = n;
		intPart = (intPart * R_ClipW);
		if ((intPart & 32768) != 0) // Round function
			{
			intPart = intPart + 65536;
			}
		return ((intPart >> 16) + R_ClipT);
		}

	/**
	 * Same scaling and rounding as convertXToBuild, but with no R_ClipL offset, so it converts
	 * lengths rather than positions.
	 */
	int convertCoordToBuild(int n)
		{
		int intPart;
		intPart = n;
		intPart = (intPart * R_ClipW);
		if ((intPart & 32768) != 0) // Round function
			intPart = intPart + 65536;

		return (intPart >> 16);
		}

	/**
	 * A method that pauses a program for the specified number of seconds
	 *
	 * @param seconds Time to pause (sec) ......................... (I)
	 */
	void waitSeconds(long seconds)
		{
		// This turns seconds into an absolute deadline in milliseconds and busy-waits, blocking
		// the calling thread for the whole wait.
		seconds = seconds * 1000 + System.currentTimeMillis();
		while (seconds > System.currentTimeMillis())
			{
			}
		}


	/*-----------------------DATA LOADING BYTE ARRAYS & IMAGES---------------------------*/

	/***
	 * load an image from archive file by name and create an
	 * object Image out of it.
	 *
	 * @param archive archive name
	 * @param resName name of image
	 */
	Image loadImage(String archive, String resName)
		{
		Image pBRI = null;

		resName = resName + ".png";

		// The first pass gives no buffer and only reports the file size. A size of 0 means the
		// file is missing or empty, so no image is made.
		int size = theApp.fileLoad(archive, resName, null, true, 0, 0); // to get the file size

		if (size == 0)
			return null;

		// read the data of the file
		byte[] data = new byte[size];
		theApp.fileLoad(archive, resName, data, false, 0, 0);

		// create an image
		pBRI = Image.createImage(data, 0, data.length);
		data = null;

		return pBRI;
		}

	protected void hideNotify()
		{
		theApp.pauseApp();
		}

	protected void showNotify()
		{
		// The next elapsed-time measurement starts from the moment the canvas is shown again.
		trialTimerLastUpdateTime = System.currentTimeMillis();
		if (theApp != null)
			{
			theApp.paused = false;
			}
		}


	/**
	 * This method assigns the string to the global, clearScreenImmedateString, and then calls Renderer_RepaintNow to
	 * force a repaint of the screen.
	 *
	 * @param str String printed on the screen
	 */
	void Game_ClearScreenImmediate(String str)
		{
		Graphics g = canvasGraphics;
		clearScreenImmediateString = str;
		Renderer_RepaintNow();
		}

	/**
	 * Actual processing of screen clearing (halting)
	 */
	void Game_ClearScreenImmediate1(Graphics g)
		{
		if (g == null)
			{
			return;
			}
		// Black background
		g.setColor(0);
		g.fillRect(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
		// Align 5 combines flag 1 (X passed as -1) with flag 4 (vertical centring).
		Renderer_DrawTextVirtual(clearScreenImmediateString, 0, 5, 0xffffff, 0, 0);
		}

	void garbageCollect()
		{
		System.gc();
		}

	int convertXToVirtual(int x)
		{
		x -= R_ClipL;
		return convertCoordToVirtual(x);
		}

	/**
	 * Inverse of convertCoordToBuild, but it truncates instead of rounding and divides by B_W, not
	 * R_ClipW. Example: B_W = 176, n = 1 gives 372, the virtual width of one pixel. B_W must be
	 * nonzero.
	 */
	int convertCoordToVirtual(int n)
		{
		int i = (n << 16) / B_W;
		return i;
		}

	/**
	 * Rounds to nearest when the low 16 bits are past one half. n * B_W overflows once it goes
	 * past 2^31.
	 */
	int convertVirtualToCoord(int n)
		{
		int intPart;
		intPart = n * B_W;
		int wert = intPart & 0xffff;
		if (wert > 32767)
			{
			intPart += 65536;
			}
		return (intPart >> 16);
		}

	int convertYToVirtual(int y)
		{
		y -= R_ClipT;
		return convertCoordToVirtual(y);
		}

	void Renderer_SetScreenOff()
		{
		// Starts the screen-off redraw counter at 5 and blanks the screen by clearing it with an
		// empty string.
		RL_ScreenOffCount = 5;
		Game_ClearScreenImmediate("");
		}


	void Renderer_ClearScreen()
		{
		Graphics g = currentDrawGraphics;
		// Black background
		g.setColor(0);
		// Fills the whole canvas, border outside the R_Clip area included, within whatever clip
		// the target has.
		g.fillRect(0, 0, getWidth(), getHeight());
		}

	void Renderer_CreateImageTGAarray(byte[] data, int palsize, int nTransColor)
		{
		//call generic function
		int dx = tgaWidth;
		int dy = tgaHeight;
		// TGA rows are stored bottom-up by default, hence the upside-down flag.
		createImageFromRawData(dx, dy, 256, data, data, palsize, 0, tgaPixelDataOffset, tgaPaletteOffset, true, nTransColor, 24);
		}

	void Renderer_CreateImageTCMarray(byte[] data, int palsize, int nTransColor)
		{
		int dx = readShortFromByteArray(data, 0);
		int dy = readShortFromByteArray(data, 2);
		// TCM header: width (2 bytes), height (2 bytes), colour count (1 byte, where 0 means 256),
		// then 2 bytes per palette colour. Example: 16 colours puts pixel data at 5 + 32 = 37.
		int colours = data[4];
		if (colours == 0)
			colours = 256;
		int pixels = 5 + colours * 2;

		//call generic function
		createImageFromRawData(dx, dy, colours, data, data, palsize, 0, pixels, 5, false, nTransColor, 16);
		}

	int readIntFromByteArray(byte[] newArray, int offset)
		{
		int numberToRead;
		// Little-endian: the lowest byte comes first.
		numberToRead = newArray[offset + 0] & 0xff;
		numberToRead += (newArray[offset + 1] & 0xff) << 8;
		numberToRead += (newArray[offset + 2] & 0xff) << 16;
		numberToRead += (newArray[offset + 3] & 0xff) << 24;
		return numberToRead;
		}

	short readShortFromByteArray(byte[] newArray, int offset)
		{
		short numberToRead;
		// Little-endian. Values of 32768 and up come back negative once narrowed to short.
		numberToRead = (short) (newArray[offset + 0] & 0xff);
		numberToRead += (newArray[offset + 1] & 0xff) << 8;
		return numberToRead;
		}


	void loadTGA(String archive, String thisFileName)
		{
		thisFileName = thisFileName + ".tga";
		int readAmount = theApp.fileLoad(archive, thisFileName, tgaData, true, 0, 0);
		tgaData = new byte[readAmount];
		theApp.fileLoad(archive, thisFileName, tgaData, false, 0, 0);

		// Header size is 18 bytes.
		// At offset 12 there are 2 bytes with the width, and then the height.
		// Then comes another byte with the number of bits per pixel, and finally a byte with flipping data.

		tgaWidth = readShortFromByteArray(tgaData, 12);
		tgaHeight = readShortFromByteArray(tgaData, 14);

		// The first byte is the length of the image ID field - skip it
		tgaPaletteOffset = tgaData[0] + 18;
		// The palette is taken as 256 entries of 3 bytes. Example: ID length 0 puts the palette at
		// 18 and the pixels at 18 + 768 = 786.
		tgaPixelDataOffset = tgaPaletteOffset + 256 * 3;
		}

	int Renderer_GetTGAPixel(int x, int y)
		{
		int colourindex = tgaPixelDataOffset + x + y * tgaHeight;
		colourindex = tgaData[colourindex] & 0xff;
		// there are 3 bytes per colour in the palette so multiply by 3
		colourindex += colourindex << 1;

		// TGA palette entries are stored blue, green, red, so assembling them low byte first gives
		// 0xRRGGBB.
		colourindex += tgaPaletteOffset;

		// mask out the bytes, Java bytes are signed
		int colour = tgaData[colourindex++] & 0xff;
		colour += (tgaData[colourindex++] & 0xff) << 8;
		colour += (tgaData[colourindex++] & 0xff) << 16;
		return colour;
		}

	void loadTCM(String archive, StringBuffer thisFileName, int nTransColor)
		{
		byte[] data = null;
		// Appends to the caller's StringBuffer, so the caller's name gains ".tcm".
		thisFileName.append(".tcm");

		int readAmount = theApp.fileLoad(archive, thisFileName.toString(), data, true, 0, 0);
		data = new byte[readAmount];
		theApp.fileLoad(archive, thisFileName.toString(), data, false, 0, 0);

		Renderer_CreateImageTCMarray(data, 256, nTransColor);
		data = null;
		theApp.garbageCollect();
		}

	/**
	 * Adler-32 running sums start at 1 and 0.
	 */
	static int adler1 = 1, adler2 = 0;

	static final byte[] PNG_header = {
		(byte) 0x89, (byte) 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52,
		0, 0, 0, 0, 0, 0, 0, 0, 0x08, 0x03, 0, 0, 0};

	/**
	 * IEND chunk: zero length, type, then its fixed CRC.
	 */
	static final byte[] PNG_End = {
		0, 0, 0, 0,
		0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

	static final int FLIP_PNG_NONE = 0,
			FLIP_PNG_X = 1,
			FLIP_PNG_Y = 2;

	static final int NUMBER_OF_TUNES = 5;

	static final int eGameControlState_Normal = 0;
	static final int eGameControlState_Menu = 1;
	static final int eGameControlState_Event = 3;
	static final int eGameControlState_GameOver = 6;

	static int gameState;
	static int eventsComplete;
	static int bossDead;

	static final int SHOP_ACTIVE_FLAG = 1;

	static final byte FORCED_NOWHERE = 0;
	static final byte FORCED_OFF_TOP = 1;
	static final byte FORCED_OFF_LEFT = 2;
	static final byte FORCED_OFF_RIGHT = 3;
	static final byte FORCED_OFF_BOTTOM = 4;

	static byte currentEvent = 0;
	static byte eventPages = 0;
	static byte eventStringIndex = 0;
	static byte eventScreen = 0;
	static byte draculaDead;
	static final byte DRACULA_DEAD_TIMER = 15;
	static boolean draculaLevel;
	static boolean isSave;

	static int newLevelPlayerScreenY;
	static int newLevelPlayerScreenX;
	static int newLevelScreenY;
	static int newLevelScreenX;
	static int oldLevelXAdjust;
	static int oldLevelYAdjust;

	static final int STATS_PLAYER_STATS = 0;
	static final int STATS_SOULS = 1;
	static final int NUM_STAT_SCREENS = 2;

	static int currentGameControlState;
	static int nextGameControlState;
	static long gameStartTime;
	static long gameTime;
	static int gameTimeSeconds;
	static int percentCompleted;

	int hudSprite;
	int hudXVirtual;
	int hudYVirtual;
	int hudY;
	String Hud_TextBoxString;
	String Hud_SoulTextBoxString;
	int Hud_TextBoxTimer;
	int textBoxLeftSprite;
	int textBoxRightSprite;
	int textBoxMidSprite;
	int playerHpDrawn;
	int playerMpDrawn;

	static final int TEXT_BOX_Y = 1000;
	static final int LARGE_TEXT_BOX_Y = 10000;
	static final int LARGE_TEXT_BOX_HEIGHT_ADD = 2500;
	static final int TEXT_BOX_BORDER = 500;
	static final int TEXT_BOX_BACK_COLOUR = 0x008080;
	static final int TEXT_BOX_COLOUR = 0xffffff;
	static final int TEXT_BOX_ON_TIME = 60;
	int largeTextBoxHeight;
	static final int HUD_OFFSET = 2500;

	/**
	 * Rows of 6 bytes, one per event.
	 */
	static final byte[] eventStringData = {
		0, 2, 2, 2, 3, 0,
		9, 2, 0, 0, 0, 0,
		11, 2, 0, 0, 0, 0,
		13, 2, 0, 0, 0, 0,
		15, 2, 0, 0, 0, 0,
		17, 2, 0, 0, 0, 0,
		19, 2, 0, 0, 0, 0,
		21, 1, 0, 0, 0, 0,
		22, 2, 0, 0, 0, 0,
		24, 1, 0, 0, 0, 0,
		25, 3, 0, 0, 0, 0};

	static final int REDRAW_NONE = 0;
	static final int REDRAW_REQUESTED = 1;
	static final int REDRAW_IN_PROGRESS = 2;
	int REDRAW_CLEAR_SCREEN;
	int RedrawRequested;
	int temp;
	int dotcount;
	public static boolean paintT = false;

	/**
	 * Writes the PNG signature and an IHDR chunk with length 13, bit depth 8 and colour type 3
	 * (indexed). pngArray must already be allocated.
	 */
	static void createHeaderForPNG(int dx, int dy)
		{
		for (int loop = 0; loop < PNG_header.length; loop++)
			{
			pngArray[loop] = PNG_header[loop];
			}
		// Only the low 16 bits go into the big-endian 4-byte width and height fields, so both must
		// stay below 65536.
		pngArray[18] = (byte) (dx >> 8 & 0xFF);
		pngArray[19] = (byte) (dx & 0x000000FF);

		pngArray[22] = (byte) (dy >> 8 & 0xFF);
		pngArray[23] = (byte) (dy & 0x000000FF);
		// 8 signature bytes + 4 length bytes + 4 type bytes + 13 IHDR data bytes = 29.
		pngDataPtr = 29;
		// The CRC covers the 17 bytes from offset 12: the chunk type plus its 13 data bytes, but
		// not the length field.
		writeIntToPNG(calc_crc(pngArray, 12, 17));
		pngPaletteOffset = pngDataPtr;
		}
}
