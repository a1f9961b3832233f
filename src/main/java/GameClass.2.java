import javax.microedition.lcdui.Canvas;

class GameClass extends Canvas {

	static SorrowMIDlet theApp;
	static AI ai;
	static Map map;
	boolean gameSaved;
	static byte areaNumber = 0, stageNumber = 0;

	static final String[] languageStrings = { "e", "f","i","g","s","p"};
	char[] gameStrings;
	char[] eventStrings;
	short[] gameStringIndexes;
	short[] eventStringIndexes;
	int language;
	byte musicVolume;
	byte vibrate;
	int time;

	int debounceKeyMap;
	int debounceRawKey;
	int CurrentImage;
	int introSprite;
	String currentintrostr;

	static int V_H;
	static int gameState;
	static int eventsComplete;
	static int bossDead;
	static int gameTimeSeconds;

	/**
	 * Writes the 960-byte save record. The file is read first so bytes this call leaves alone keep
	 * their stored values. justoptions 0 stores the full game; any other value stores only the
	 * options, and 2 also clears the saved-game flag.
	 */
	boolean gameSave(int justoptions)
	{
		int index = 0;
		int count = 0;
		// Everything written below must fit in 960 bytes: 88 bytes of ints, two bytes per element
		// of each short array, four per areasVisited entry, then one per pickup item. Overrunning
		// it throws ArrayIndexOutOfBoundsException.
		byte[] array = new byte[960];
		theApp.fileLoad(array);
		array[index + 1] = musicVolume;
		if (justoptions != 0)
		{
			array[index + 3] = vibrate;
			if (justoptions == 2)
			{
				//clear the saved game flag
				array[index + 0] = 0;
				gameSaved = false;
			}
		}
		else
		{
			// Byte 0 holds 127 when a game is saved, byte 1 the music volume and byte 3 vibrate.
			// Game data starts at offset 4.
			array[index + 0] = 127;
			index += 4;
			// No lengths are stored, so this order and every array length must match gameLoad
			// exactly. 21 ints of 4 bytes from offset 4 put the short arrays at offset 88.
			index = convertIntToByteArray(gameState, array, index);
			index = convertIntToByteArray(eventsComplete, array, index);
			index = convertIntToByteArray(bossDead, array, index);
			index = convertIntToByteArray(AI.playerMapStartX, array, index);
			index = convertIntToByteArray(AI.playerMapStartY, array, index);
			index = convertIntToByteArray(ai.playerExperience, array, index);
			index = convertIntToByteArray(ai.playerWeapon, array, index);
			index = convertIntToByteArray(ai.playerEquip, array, index);
			index = convertIntToByteArray(ai.playerAccessory, array, index);
			index = convertIntToByteArray(ai.playerBulletSoul, array, index);
			index = convertIntToByteArray(ai.playerGuardianSoul, array, index);
			index = convertIntToByteArray(ai.playerEnchantedSoul, array, index);
			index = convertIntToByteArray(ai.playerhp, array, index);
			index = convertIntToByteArray(ai.playermp, array, index);
			index = convertIntToByteArray(ai.playerCurse, array, index);
			index = convertIntToByteArray(ai.playerPoison, array, index);
			index = convertIntToByteArray(ai.playerStone, array, index);
			index = convertIntToByteArray(ai.playerGold, array, index);
			index = convertIntToByteArray(areaNumber, array, index);
			index = convertIntToByteArray(stageNumber, array, index);
			index = convertIntToByteArray(gameTimeSeconds, array, index);
			index = convertShortArrayToByteArray(ai.Player_BulletSoulObjectNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_GuardianSoulObjectNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_EnchantedSoulObjectNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_SkillSoulObjectNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_WeaponItemNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_EquipItemNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_AccessoryItemNumbers, array, index);
			index = convertShortArrayToByteArray(ai.Player_UseItemNumbers, array, index);
			index = convertIntArrayToByteArray(map.areasVisited, array, index);
			for (int i = 0; i < map.pickupItems.length; i++)
			{
				array[index++] = map.pickupItems[i];
			}
			gameSaved = true;
		}
		boolean error;
		//save, then read back to verify, up to 10 attempts
		do
		{
			error = theApp.fileSave(array);
			theApp.zeroByteArray(array);
		} while (!theApp.fileLoad(array) && ++count < 10);
		// count reaches 10 only when the tenth read also fails. A read that succeeds on the ninth
		// retry still counts as saved.
		if (count >= 10)
		{
			gameSaved = false;
			return false;
		}
		array = null;
		return error;
	}

	/**
	 * With justoptions only bytes 1 and 3 are read. Otherwise the fields are read back in the
	 * order gameSave wrote them.
	 */
	boolean gameLoad(boolean justoptions)
	{
		int index = 0;
		int count = 0;
		byte[] array = new byte[960];
		// At most 10 tries. count stays below 10 on the first successful read.
		while (!theApp.fileLoad(array) && count < 10)
		{
			count++;
		}
		if (count == 10)
		{
			return false;
		}
		// Only sets the flag, never clears it. A record without 127 leaves gameSaved as it was.
		if (array[index + 0] == 127)
		{
			gameSaved = true;
		}
		if (justoptions)
		{
			musicVolume = array[index + 1];
			vibrate = array[index + 3];
		}
		else
		{
			array[index + 0] = 127;
			index += 4;
			gameState = convertByteArrayToInt(array, index);
			// A fixed step of 4 matches gameSave only while convertIntToByteArray advances the
			// index by exactly four bytes.
			index += 4;
			eventsComplete = convertByteArrayToInt(array, index);
			index += 4;
			bossDead = convertByteArrayToInt(array, index);
			index += 4;
			AI.playerMapStartX = convertByteArrayToInt(array, index);
			// Map positions carry 8 fraction bits, e.g. start tile 5 gives 1280.
			AI.playerMapX = AI.playerMapStartX << 8;
			index += 4;
			AI.playerMapStartY = convertByteArrayToInt(array, index);
			AI.playerMapY = AI.playerMapStartY << 8;
			index += 4;
			ai.playerExperience = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerWeapon = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerEquip = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerAccessory = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerBulletSoul = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerGuardianSoul = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerEnchantedSoul = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerhp = convertByteArrayToInt(array, index);
			index += 4;
			ai.playermp = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerCurse = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerPoison = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerStone = convertByteArrayToInt(array, index);
			index += 4;
			ai.playerGold = convertByteArrayToInt(array, index);
			index += 4;
			// Stored as int but truncated to byte, so values above 127 come back negative.
			areaNumber = (byte) convertByteArrayToInt(array, index);
			index += 4;
			stageNumber = (byte) convertByteArrayToInt(array, index);
			index += 4;
			gameTimeSeconds = convertByteArrayToInt(array, index);
			index += 4;
			index = convertByteArrayToShortArray(ai.Player_BulletSoulObjectNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_GuardianSoulObjectNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_EnchantedSoulObjectNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_SkillSoulObjectNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_WeaponItemNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_EquipItemNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_AccessoryItemNumbers, array, index);
			index = convertByteArrayToShortArray(ai.Player_UseItemNumbers, array, index);
			index = convertByteArrayToIntArray(map.areasVisited, array, index);
			index &= 0xffff;
			for (int i = 0; i < map.pickupItems.length; i++)
			{
				map.pickupItems[i] = array[index++];
			}
		}
		array = null;
		return true;
	}

	/**
	 * Big-endian, high byte first: 0x1234 becomes 0x12, 0x34. Returns the index after the last
	 * byte written.
	 */
	int convertShortArrayToByteArray(short[] source, byte[] dest, int index)
	{
		int i;
		for (i=0; i<source.length; i++)
		{
			dest[index++] = (byte) ((source[i] >> 8) & 0xff);
			dest[index++] = (byte) (source[i] & 0xff);
				
		}
		return index;
	}
	/**
	 * Big-endian, 4 bytes per element. Returns the index after the last byte written.
	 */
	int convertIntArrayToByteArray(int[] source, byte[] dest, int index){
		int i;
		for (i=0; i<source.length; i++)
		{
			dest[index++] = (byte) ((source[i] >> 24) & 0xff);
			dest[index++] = (byte) ((source[i] >> 16) & 0xff);
			dest[index++] = (byte) ((source[i] >> 8) & 0xff);
			dest[index++] = (byte) (source[i] & 0xff);
				
		}
		return index;
	}
		
	int convertByteArrayToShortArray(short[] dest, byte[] source, int index)
	{
		int i;
		index &= 0xffff;
		for (i=0; i<dest.length; i++)
		{
			// The & 255 masks stop sign extension. Bytes 0x12, 0xF0 give 0x12F0, not a negative
			// low part. A high byte of 0x80 or more yields a negative short, so negative values
			// round-trip.
			dest[i] = (short) ((source[index++] & 255) << 8);
			dest[i] += (short) (source[index++] & 255);
		}		
		return index;
	}
	int convertByteArrayToIntArray(int[] dest, byte[] source, int index)
	{
		int i;
		index &= 0xffff;
		for (i=0; i<dest.length; i++)
		{
			// Same masking as the short version. A top byte of 0x80 or more sets the sign bit, so
			// negative ints survive.
			dest[i] = ((source[index++] & 255) << 24);
			dest[i] += ((source[index++] & 255) << 16);
			dest[i] += ((source[index++] & 255) << 8);
			dest[i] += (source[index++] & 255);
		}		
		return index;
	}

	void Intro_InitClass (SorrowMIDlet app)
	{
		theApp = app;
	}

	/**
	 * The normal intro starts at image 1. The endgame sequence starts at image 0.
	 */
	boolean Intro_Open (boolean endgame)
	{
		theApp.addResourceDirectory("");
		CurrentImage = 1;
		if (endgame)
		{
			CurrentImage = 0;
		}

		time = 0;
		introSprite = 0;
		currentintrostr = "";
		return true;
	}

	boolean Intro_Close ()
	{
		theApp.Audio_Close ();
		return true;
	}

	boolean Intro_Update ()
	{
		String introstr;
		boolean forcecontinue = false;
		//images 1 and 2 cannot be skipped
		if ((debounceRawKey != 0) && (CurrentImage != 1) && (CurrentImage != 2))
		{
			time += 2000;	//stop it showing any more
			theApp.startSFX(0);
			forcecontinue = true;
			debounceKeyMap = -1;
		}

		if (time > 2000)
		{
			// Images 1 and 2 advance on time alone. Images 0 and 3 wait for a key.
			if (((CurrentImage < 3) && (CurrentImage > 0)) || (forcecontinue))
			{
				CurrentImage++;
				Renderer_SetScreenOff();
				RFM_IUnload(introSprite, true);
			}

			time = 0;
			// Past image 3 the intro ends and state 2 takes over.
			if (CurrentImage >= 4)
			{
				Game_SetState(2);
			}
		}

		if ((CurrentImage == 0) || (CurrentImage == 3))
		{
			introstr = "t";
		}
		else if (CurrentImage == 1)
		{
			introstr = "k";
		}
		else
		{
		   introstr = "c";
		}

		// Images 0 and 3 share "t". The name check reloads a sprite only when the name changes.
		if (introstr.compareTo(currentintrostr) != 0)
		{
			introSprite = Intro_LoadScreen(introstr);
			// A sprite id of 0 means the load failed. currentintrostr stays unchanged, so the next
			// image's name is tried on the following update.
			if (introSprite == 0)
			{
				//skip it, as load failed
				CurrentImage++;
			}
			else
			{
				currentintrostr = introstr;
			}
		}
		return true;
	}
	boolean Intro_Render ()
	{
		int col, y;
		if (CurrentImage < 4)
		{
			// Virtual coordinates run 0..65536 across, so 32768 is the centre. Image 3 is drawn at
			// the top instead.
			y = (V_H >> 1) - (Renderer_GetSpriteHeightVirtual (introSprite) >> 1);
			if (CurrentImage == 1)
			{
				// Image 1 gets a white background. All others get black.
				col = 0xffffff;
			}
			else
			{
				col = 0;
			}
			if (CurrentImage == 3)
			{
				y = 0;
			}

			Renderer_FillRectVirtual(0, 0, 65536, V_H, col);

			Renderer_DrawBmpVirtual (introSprite, 32768 - (Renderer_GetSpriteWidthVirtual (introSprite) >> 1), y);
			if (CurrentImage == 3)
			{
				if (SorrowMIDlet.gluDemoEnabled)
				{
					Renderer_DrawTextVirtual("FREE TRIAL", 0, 2, 0xffffff, 0, Renderer_GetFontHeightVirtual(0) >> 1);
				}
				Renderer_DrawTextMultipleVirtual("(c)2008 Example Studio", 0, 1, 0xffffff, 0, V_H - Renderer_GetFontHeightVirtual(0)*3, 0);
				Renderer_DrawTextVirtual(Menu_GetResourceString(31), 32, 1, 0xffffff, 0, 59000);
			}	
			else if (CurrentImage == 0)
			{
				Renderer_DrawTextVirtual(Menu_GetResourceString(0), 0, 1, 0xffffff, 0, 7000);
				Renderer_DrawTextVirtual(Menu_GetResourceString(31), 33, 9, 0xffffff, 0, 0);
			}
	 
		}
		return true;
	}

	int Intro_LoadScreen (String str)
	{
		return RFM_ILoad ("in", 0, str);
	}

	/**
	 * language must be 0..5 to index languageStrings.
	 */
	void Game_LoadLanguage(){
		String lang = languageStrings[language];
		
		int numStrings, numChars;
		// The old arrays are dropped and collected before the new ones are allocated, so both sets
		// are never held at once.
		gameStrings = null;
		eventStrings = null;	
		theApp.garbageCollect ();
		
		numStrings = Game_LoadStringArray(lang, null, null, true);
		// The counting pass packs the file size in the high 16 bits and the string count in the
		// low 16. For example, (12000 << 16) + 300 gives 12000 chars and 300 strings.
		numChars = numStrings >> 16;
		numStrings &= 0xFFFF;
		// One extra entry holds the end offset, so string k spans indexes[k] up to indexes[k+1].
		gameStringIndexes = new short[numStrings + 1];
		gameStrings = new char[numChars];
		Game_LoadStringArray(lang, gameStringIndexes, gameStrings, false);

	
		numStrings = Game_LoadStringArray(lang+"v", null, null, true);
		numChars = numStrings >> 16;
		numStrings &= 0xFFFF;
		eventStringIndexes = new short[numStrings + 1];
		eventStrings = new char[numChars];
		Game_LoadStringArray(lang+"v", eventStringIndexes, eventStrings, false);
	}
	/**
	 * Reads into the shared SorrowMIDlet.loadBuffer, so a caller's earlier contents there are
	 * overwritten. Strings end at a carriage return. The file size must stay under 32768 and the
	 * count under 65536 for the packed return value to split back correctly.
	 */
	int Game_LoadStringArray(String filename, short[] indexes, char[] str, boolean justGetNumber) {
		byte[] data;
		int numStrings, size;
		int index;
		numStrings = 0;
		index = 0;
		data = SorrowMIDlet.loadBuffer;
		theApp.addResourceDirectory("");
		filename = filename + ".txt";
		size = theApp.fileLoad("te", filename, data, false, 0, 0); 	
		//count number of strings
		// strings are separated by carriage returns
		do {
			++numStrings;
			index = Game_FindNextWord(data, index);
		} while (index != -1);
		if (!justGetNumber) {
			int i, j, end, ix;
			index = 0; ix = 0;
			for (i = 0; i < numStrings; ++i){
				// Offsets are stored as short, so text past 32767 chars wraps negative.
				indexes[i] = (short)ix;
				end = Game_FindEndOfCurrentWord(data, index);
				if (end == -1)
					break;
				for (j = index; j <= end; ++j)
					str[ix++] = (char)data[j];
					
				index = Game_FindNextWord(data, index);
			}
			indexes[i] = (short)ix;
		}
		theApp.garbageCollect ();
		return (numStrings + (size << 16));
	}

	/**
	 * Returns the start of the string after the current one, skipping the carriage return and any
	 * following bytes up to space, or 255. This drops leading blanks and empty lines. Returns -1
	 * when no more text exists before the buffer's end.
	 */
	int Game_FindNextWord(byte[] data, int index) {
		int val = 0;
		int len = data.length;
		index =  Game_FindEndOfCurrentWord(data, index); 
		if (index == -1)
			return index;
		index++; 
		while(index < len) {
			val = data[index++]&0xFF;
			if (val > ' ' && val != 255)
				return index - 1;
		}
		return -1;
	}

	/**
	 * Returns the index of the last byte before the carriage return. For "AB\r" at 0 it returns 1;
	 * for an empty line it returns index - 1, so nothing is copied. Returns -1 when the scan
	 * reaches the buffer's end.
	 */
	int Game_FindEndOfCurrentWord(byte[] data, int index) {
		int val = 0;		
		int len = data.length;
		do {
			val = data[index++]&0xFF;			
		} while(index < len && val != 0x0d);
		if (index >= len)
			return -1;
		return index - 2;
	}

	static final short[] statsDrawList = 
	{
		0, 11264, 6, 0, 0, 128, 92, 0, 32767, 8, 0, 0, 128, 92, 8, 128, 0, 175, 92, 8, 0, 92, 175, 159
	};
	static final short[] equipDrawList = 
	{
		0, 11264, 6, 0, 59, 175, 100, 0, 32767, 8, 0, 59, 175, 100, 0, 11264, 6, 0, 0, 175, 13, 0, 32767, 8, 0, 0, 175, 13
	};
	static final short[] soulDrawList = 
	{
		3, 123, 20, 45, 56, 232, 0
	};
	static final int MENU_SURROUND_IX = 19;
	static final int MENU_SURROUND_IY = 22;
	static final int MENU_SURROUND_W = 8;
	static final int MENU_SURROUND_H = 8;
	
	static final int MENU_Y = 28636;
	static final int MENU_SPACING = 450;

	static final int MINIMUM_GOLD = 20000;
	static final int SHOP_PLAYERGOLD_X = 1000;
	static final int SHOP_PLAYERGOLD_Y = 10000;
	static final int SELL_DIVIDER = 4;

	boolean drawUpArrow, drawDownArrow;

	static final int ATT = 0,
		DEF = 1,
		STR = 2,
		CON = 3,
		INT = 4,
		LCK = 5,
		MAX_ATTR = 6;

	String[] eventStr;
	int menuLeft, menuRight, menuTop, menuBottom;

	static final int EQUIP_X = 7000;
	static final int EQUIP_Y = 8590;
	static final int ATTR_X = 42952;
	static final int STR_Y = 42954;
	static final int EQUIP_DY = 5000;
	static final int GROUP1_DY = 5000;
	static final int ITEM_HP_X = 1200;
	static final int ITEM_HP_Y = 10000;

	static final int STAT_X = 7000;
	static final int HP_X = 2500;
	static final int HP_Y = 37000;
	static final int ATT_Y = 35000;
	static final int STANDARD_MENU_DY = 4680;
	static final int STAT_TIME_Y = 44020;
	static final int EXP_X = 2500;
	static final int EXP_Y = 56000;
	static final int TITLE_Y = 1000;
	static final int GROUP1_X = 8000;
	static final int GROUP1_Y = 6500;
	static final int GROUP1_DX = 4680;
	static final int GROUP2_Y = 23500;
	static final int ATTR_Y = 38000;

	static final int DESCRIPTION_Y = 43680;
	static final int STAT_LEVEL_Y = 24818;
	static final int STATS_X1 = 42000;
	static final int PRICE_Y = 53040;
	static final int STATS_X2 = 45000;
	static final int TIME_X = 49000;
	static final int STAT_Y = 2000;
	static final int STAT_LEVEL_X = 11800;
	static final int SMALL_MENU_DY = 2300;

	static final int ARROW_WIDTH = 1000;
	static final int ARROW_UP_Y = 25300;
	static final int ARROW_DOWN_Y = 34500;
	static final int ARROW_SIN_SPEED = 28;
	static final int ARROW_SIN_AMOUNT = 500;

	//Menu - item flags
	static final int IIF_FONT_SMALL			= 1;
	static final int IIF_FONT_MEDIUM		= 4;
	/**
	 * Item flags sit at bit 17 and up, clear of the font values in the low bits, so they can be
	 * OR-ed with them.
	 */
	static final int IIF_IMAGE				= 1<<17;
	static final int IIF_NONSELECTABLE		= 1<<18;
	static final int IIF_GROUP2				= 1<<19;
	static final int IIF_LEAVEAGAP			= 1<<20;
	static final int IIF_MULTIPLE			= 1<<21;

	static final int Menu_Null					= -1;
	static final int Menu_Title					= 0;
	static final int Menu_Main					= 1;

	static final int Menu_Options				= 2;
	static final int Menu_HighScores			= 3;
	static final int Menu_Quit					= 4;
	static final int Menu_RUSure				= 5;
	static final int Menu_About					= 7;
	static final int Menu_NameEntry				= 8;
	static final int Menu_Sound					= 9;
	static final int Menu_Stats					= 10;
	static final int Menu_Config				= 11;
	static final int Menu_Soul					= 12;
	static final int Menu_Equip					= 13;
	static final int Menu_Item					= 14;
	static final int Menu_Ability				= 15;
	static final int Menu_Map					= 16;
	static final int Menu_StartGame				= 18;
	static final int Menu_StartTrial			= 19;
	static final int Menu_TrialOver				= 20;
	static final int Menu_GetMoreGames1			= 21;
	static final int Menu_GetMoreGames2			= 22;
	static final int Menu_GetGame1				= 23;
	static final int Menu_GetGame2				= 24;
	static final int Menu_GameOver				= 25;
	static final int Menu_BackToMainMenu		= 28;
	static final int Menu_About1				= 29;
	static final int Menu_About2				= 30;
	static final int Menu_About3				= 31;
	static final int Menu_Help					= 32;
	static final int Menu_Help1					= 33;
	static final int Menu_Help2					= 34;
	static final int Menu_Help3					= 35;
	static final int Menu_Help4					= 36;
	static final int Menu_Max					= 37;
	static final int lastHelpMenu				= Menu_Help3;

	//menu-specific enumerations:
	static final int eMenu_0					= 0;
	static final int eMenu_1					= 1;
	static final int eMenu_2					= 2;
	static final int eMenu_3					= 3;
	static final int eMenu_4					= 4;
	static final int eMenu_5					= 5;
	static final int eMenu_6					= 6;
	static final int eMenu_7					= 7;
	static final int eMenu_8					= 8;
	static final int eMenu_9					= 9;
	static final int eMenu_10					= 10;
	static final int eMenu_11					= 11;
	static final int eMenu_12					= 12;
	static final int eMenu_13					= 13;
	static final int eMenu_14					= 14;
	static final int eMenu_15					= 15;
	static final int eMenu_16					= 16;
	static final int eMenu_17					= 17;

}
