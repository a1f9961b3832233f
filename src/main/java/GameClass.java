import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {
  int nextMenu;
  
  // Trial Mode
  
  //Trial Mode Related Variables
  final String demoMainMenuTitle = "FREE TRIAL";
  final String demoGetMoreGamesString = "GET MORE GAMES";
  final String demoGetTheGameString = "GET THE GAME";
  final String demoStartTrialString = "START TRIAL";
  final String demoTrialOverString = "TRIAL OVER";
  final String demoDownloadFullGameNowString = "DOWNLOAD THE FULL GAME NOW";
  final String demoGetGameInfoString1 = "Get the full version from your operators' game service now!";
  final String demoGetGameInfoString2 = "Just click on the home page icon in your phone's main menu or use your phone browser and enter the address.";
  final String demoGetMoreGamesInfoString1 = "To get more great Konami games, visit your operator's WAP portal.";
  final String demoGetMoreGamesInfoString2 = "Just click on the homepage icon in your phone's main menu, or use your phone browser and enter the address!";
  final String demoSecondsRemainingString = "seconds remaining";
  
  /**
   * 90000 ms is 1.5 minutes.
   */
  final int TRIAL_TIMER_MAX = 90000; //1.5 minutes in milliseconds
  int trialTimerTime = TRIAL_TIMER_MAX;
  boolean trialTimerActive;
  
  // end Trial Mode vars

  String[] valuetext = new String[] {"VALUE: ", "VALEUR: ", "VALORE: ", "WERT: ", "VALOR: ", "VALOR: "};
  Image[] RFIimage = new Image[256];

  static byte currentEvent;
  static byte draculaDead;
  static int currentGameControlState;
  String Hud_TextBoxString = null;
  String Hud_SoulTextBoxString = null;
  int REDRAW_CLEAR_SCREEN = 3;
  int RedrawRequested = 0;
  static SorrowMIDlet theApp;
  static AI ai;
  static Map map;
  
  String fileString;
  
  /**
   * The save header is bytes 0..3, so data after it starts at SAVE_HEADER_SIZE.
   */
  static final int GAME_SAVED_OFFSET = 0;
  static final int MUSIC_VOLUME_OFFSET = 1;
  static final int SFX_VOLUME_OFFSET = 2;
  static final int VIBRATION_OFFSET = 3;
  static final int SAVE_HEADER_SIZE = 4;
  
  static final byte GAME_SAVED = 127;
  static final int SAVE_GAME_SIZE = 960;
  
  /**
   * These indices select entries in languageStrings and valuetext, which must stay in the same
   * order and have NUM_LANGUAGES entries.
   */
  static final int ENGLISH = 0;
  static final int FRENCH = 1;
  static final int ITALIAN = 2;
  static final int GERMAN = 3;
  static final int SPANISH = 4;
  static final int PORT = 5;
  static final int NUM_LANGUAGES = 6;
  
  int useItemAlter;
  int useItemAmount;
  boolean gameSaved;
  
  /**
   * Are we loading a game?
   */
  boolean areWeLoadingGame;

  static final int RENDER_LOOPS = 1;

  //-----------------------------------------------------------------------------------------------------------------------------------
// DEBUG AND TESTING FLAGS
//-----------------------------------------------------------------------------------------------------------------------------------

    final static boolean DESTROY_APP = false;
  final static boolean REMOVE_FRONT_END = false;
  final static boolean REMOVE_EVENTS = false;

  // Level testing flags

    final static boolean TEST_LEVELS = false;

  // General debug flags

  final static boolean DEBUG_CAMERA = false;

    final static boolean SHOP_ACTIVE = false;

    final static boolean GOT_ALL_MAPS = false;

  final static boolean NO_DEATH = false;

  final static boolean THREE_BOOKS = false;
  final static boolean WEAPON_CHEAT = false;
  final static boolean DRACULA_DEAD = false;

  final static boolean BAT_CHEAT = false;

  // general program flow flags
  final static boolean thread = true;
  final static int LANGUAGE = 0;
  final static int DEBUG_SPEED = 4000;

  int maxmetablocks;
  int maxmetablockarea;
  int maxmetablockstage;
  
  
  // warp flags
  static byte areaNumber = 0;
  static byte stageNumber = 0;
  static short levelNumber = 0;
  static byte remapAreaNumber = 0;
  static byte remapStageNumber = 0;
  static byte forceNewArea = -1;
  static byte forceNewStage = -1;
  static byte forcedDirection;
  static boolean forceWarpEntry;

  // gametext enums
  static final int
  TEXT_THE_END = 0,
  TEXT_NEW_GAME = 1,
  TEXT_OPTIONS = 2,
  TEXT_QUIT_GAME = 3,
  TEXT_YES = 4,
  TEXT_NO = 5,
  TEXT_ARE_YOU_SURE = 6,
  TEXT_GOOD = 7,
  TEXT_SOULSET = 8,
  TEXT_EQUIP = 9,
  TEXT_ITEMUSE = 10,
  TEXT_ABILITY = 11,
  TEXT_SLEEP = 12,
  TEXT_CONFIG = 13,
  TEXT_MAP = 14,
  TEXT_MUSIC_VOLUME = 15,
  TEXT_SFX_VOLUME = 16,
  TEXT_CREDITS = 17,
  TEXT_ABOUT = 18,
  TEXT_LOADING1 = 19,
  TEXT_POISON = 20,
  TEXT_ATT = 21,
  TEXT_DEF = 22,
  TEXT_STR = 23,
  TEXT_CON = 24,
  TEXT_INT = 25,
  TEXT_LCK = 26,
  TEXT_OK = 27,
  TEXT_NEXT = 28,
  TEXT_SELECT = 29,
  TEXT_BACK = 30,
  TEXT_PRESS_ANY_BUTTON = 31,
  TEXT_LANGUAGE = 32,
  TEXT_UNSAVED_WARN = 33,
  TEXT_HELP2=34,
  TEXT_HELP3=35,
  TEXT_HELP4=36,
  TEXT_NO_SOUL=37,
  TEXT_NO_ITEM=38,
  TEXT_ENABLE_SOUND=39,
  TEXT_LEVEL_UP = 40,
  TEXT_CURSE = 41,
  TEXT_CONTINUE = 42,
  TEXT_MORE = 43,
  TEXT_GAMESAVED = 44,
  TEXT_MENU = 45,
  TEXT_MAIN_MENU = 46,
  TEXT_START_GAME = 47,
  TEXT_LOAD_GAME = 48,
  TEXT_LOAD_WARNING = 49,
  TEXT_HELP=50,
  TEXT_HELP5=51,
  TEXT_SKIP = 52,
  TEXT_PERCENT_COMPLETE=53,
  TEXT_TO_SAVE=54,
  TEXT_TO_WARP=55,
  TEXT_VENDOR=56,
  TEXT_APPLICATION_NAME=57, 
  TEXT_VERSION_NUMBER=58, 
  TEXT_DEVELOPER=59, 
  TEXT_HELP1 = 60,
  TEXT_GAMEOVER = 61,
  TEXT_SOMA = 62,
  TEXT_TIME = 63,
  TEXT_RATE = 64,
  TEXT_GOLD = 65,
  TEXT_STATUS = 66,
  TEXT_VIBRATION_OFF = 67,
  TEXT_VIBRATION_ON = 68,
  TEXT_THRONE_ROOM = 69,
  TEXT_SHOP = 70,
  TEXT_BUY = 71,
  TEXT_SELL = 72;

static final String[] loadingStrings = {"Loading"};
  // language file suffixes
  static final String[] languageStrings = {"e", "f", "i", "g", "s", "p"};
  char[] gameStrings;
  char[] eventStrings;
  short[] gameStringIndexes;
  short[] eventStringIndexes;

  static final int INGAME_STRING_OFFSET     = 0; 
  /**
   * Each offset is the previous offset plus the size of the previous group. 73 is the number of
   * TEXT_ entries (0..72), so later offsets are 94, 130, 243, 252, 278, 285, 310, 367 and 399.
   * Resizing one group shifts every offset after it.
   */
  static final int ACCESSORY_STRING_OFFSET  = INGAME_STRING_OFFSET + 73;
  static final int BODYSOUL_STRING_OFFSET   = ACCESSORY_STRING_OFFSET + 21;
  static final int ENEMY_STRING_OFFSET      = BODYSOUL_STRING_OFFSET + 36;
  static final int PICKUP_STRING_OFFSET     = ENEMY_STRING_OFFSET + 113;
  static final int EQUIPMENT_STRING_OFFSET = PICKUP_STRING_OFFSET + 9;
  static final int SKILLSOUL_STRING_OFFSET = EQUIPMENT_STRING_OFFSET + 26;
  static final int SPECIALSOUL_STRING_OFFSET = SKILLSOUL_STRING_OFFSET + 7;
  static final int SUBSOUL_STRING_OFFSET = SPECIALSOUL_STRING_OFFSET + 25;
  static final int USE_STRING_OFFSET = SUBSOUL_STRING_OFFSET + 57;
  static final int WEAPON_STRING_OFFSET = USE_STRING_OFFSET + 32;

  // gametext enums

  int language;
  int templanguage;

  // when set, the number keys 2, 4, 6 and 8 also act as the directional keys

  boolean mapKeyboardToJoystick;

  // item icon standard defines

  final static int II_FLASH_DELAY  = 250;						// flash delay

  /**
   * These are single bits meant to be OR-ed together.
   */
  final static int
  IIF_FONT_NORMAL         = 0x0001,       // is it using the small font?
  IIF_FONT_BOLD           = 0x0002,       // is it using the boldfont
  IIF_FONT_LARGE          = 0x0004,       // is it using the large font?
  IIF_FONT_oNORMAL        = 0x0008,       // is it using the alternative small font?
  IIF_FONT_oBOLD          = 0x0010,
  IIF_FONT_oLARGE         = 0x0020,
  IIF_FONT_RED            = 0x0040,       // is it red?
  IIF_FONT_BLACK          = 0x0080,       // is it black?
  IIF_FONT_WHITE          = 0x0100,       // is it white?

  IIF_FLASH               = 0x0200,       // is it currently flashing?
  IIF_HIDE                = 0x0400,
  IIF_PLACK               = 0x0800,       // is it a black plack? 
  IIF_TEXT_LEFT           = 0x1000,       // text on left
  IIF_TEXT_RIGHT          = 0x2000,       // text on right
  IIF_TEXT_CENTRE_AROUND_X= 0x4000,
  IIF_FORCE_UPPERCASE     = 0x8000;

  /**
   * Alignment values are single bits and can be combined, for example IIA_LEFT | IIA_TOP.
   */
  final static int
  IIA_LEFT = 1,
  IIA_RIGHT = 2,
  IIA_CENTER_HORZ = 4,
  IIA_TOP = 8,
  IIA_BOTTOM = 16,
  IIA_CENTER_VERT = 32,
  IIA_SOFT_BOTTOM = 64,
  IIA_CENTER_X = 128;  

  // item icon standard defines

  // Game engine constants 

  final static int    FRAMES_PER_SECOND	= 17;
  /**
   * 1000 / 17 truncates to 58.
   */
  final static int    DELTA_TIME		= 1000 / FRAMES_PER_SECOND;

  // Game engine constants 

  // Key defines

  final static int    KEY_UP  		= 1 << 0;
  final static int    KEY_DOWN 		= 1 << 1;
  final static int    KEY_LEFT    		= 1 << 2;
  final static int    KEY_RIGHT    	= 1 << 3;
  final static int    KEY_SELECT 		= 1 << 4;
  final static int    KEY_SOFT1		= 1 << 5;
  final static int    KEY_SOFT2		= 1 << 6;
  final static int    KEY_0           = 1 << 7;
  final static int    KEY_1           = 1 << 8;
  final static int    KEY_2           = 1 << 9;
  final static int    KEY_3           = 1 << 10;
  final static int    KEY_4           = 1 << 11;
  final static int    KEY_5           = 1 << 12;
  final static int    KEY_6           = 1 << 13;
  final static int    KEY_7           = 1 << 14;
  final static int    KEY_8           = 1 << 15;
  final static int    KEY_9           = 1 << 16;
  final static int    KEY_CLR         = 1 << 17;
  final static int    KEY_GREEN       = 1 << 18;
  final static int    KMF_EMPTY       = 0;
  /**
   * Flag bits sit above the key bits (0..18) so both can share one int. KEY_EXIT is the sign bit,
   * which makes it negative.
   */
  final static int    KMF_FLUSH       = 1 << 28;
  final static int    KMF_KEY_PRESS   = 1 << 29;
  final static int    KMF_KEY_RELEASE = 1 << 30;
  final static int    KEY_EXIT        = 1 << 31;

  // Key defines

  final static int   
  eGameState_Null         = 0,
  eGameState_Intro        = 1,
  eGameState_Frontend     = 2,
  eGameState_GameControl  = 3,
  eGameState_Init         = 5,
  eGameState_EndGame      = 6,            
  eGameState_NameEntry    = 10,
  eGameState_Max          = 12,
  eGameState_Paused       = 13,
  eGameState_Quit         = 14;

  boolean gameInterupted,        /** is the game interupted? */
  gameLoading;           /** is the game loading */

  byte musicVolume;
  byte vibrate;

  boolean soundMenuRun = false;
  boolean drawFullScreen;

  final static int MAX_PLAYING_SFX = 1;

  void Game_InitClass(SorrowMIDlet app) {
    theApp = app;
  }
  
  int frameCounter;
  int roomCounter;
  int currentState;
  int nextState;
  int prevState;
  int time;
  int newKeyMap;  
  int newKeyMapUnBuffered;
  int keyMap;
  int debounceKeyMap;
  int currentKeyMap = 0;
  int storedKeyCodesIndex;
  int rawKey;
  int lastRawKey;
  int debounceRawKey;

  final static int MAX_NUM_STORED_KEYS = 50;

  final static int LOAD_RETRY = 10;

  // SAVE IDENTIFIERS         
  final static int
  SAVE_FULL_GAME = 0,
  SAVE_OPTIONS = 1,
  SAVE_DELETE_GAME = 2;


  boolean Game_Open() {
    language = LANGUAGE;
    Game_LoadLanguage();
    RFM_Open();
    Renderer_Open();
    Game_ClearScreenImmediate(null);
    nextState = 0;
    prevState = 0;
    KeyMan_Open();
    Game_SetState(eGameState_Init);
    
    // If loading reports failure, the current options are saved at once.
    if (!gameLoad(true)) {
      gameSave(SAVE_OPTIONS);
    }
    return true;
  }

  boolean Game_Close() {
    // Options are saved before the running state is torn down.
    gameSave(SAVE_OPTIONS);
    Game_CloseCurrentState();
    theApp.Audio_Close();
    return true;
  }

  boolean Game_Update( )  {
    frameCounter++;
    roomCounter++;
    KeyMan_UpdateBufferedKeys();
    // The generator advances only on updates with no key held, so its sequence depends on how long
    // the player idles.
    if ( currentKeyMap == 0 ) {
      theApp.randomNumber256();
    }
    // The old state is always closed before the new one is opened. If either step fails, the
    // update ends without advancing time.
    if( currentState != nextState ) {
      // This is re-enabled on every state change.
      mapKeyboardToJoystick = true;
      if( !Game_CloseCurrentState() ) {
        return true;
      }
      
      if( !Game_OpenNextState() ) {
        return true;
      }
    }
    // This is integer milliseconds. DELTA_TIME is 58, so 17 updates add 986, not 1000.
    time += DELTA_TIME;  
    int State = currentState;
    
    // The trial timer runs only in game control and is paused in every other state.
    if (State != eGameState_GameControl) {
      trialTimerPause();
    }
    if( (State == eGameState_Intro || State == eGameState_EndGame) && !Intro_Update() ){
      return true;
    }
    if( State == eGameState_GameControl ) {
      
      // Trial Mode - start the timer in area 0, stage 0, outside events, when not in game control state 3
      
      if ((areaNumber == 0) && (stageNumber == 0) && (currentEvent == 0) && (currentGameControlState != 3) && (trialTimerActive == false)) {
        trialTimerStart();
      }
      
      // end Trial Mode
      
      if( !GameControl_Update() ) {
        return true;
      } // end if
    } // end if
    if( State == eGameState_Frontend ) {
      if( ! Menu_Update() ) {
        return true;
      }
    }
    if( State == eGameState_Init ) {
      Menu_Update();
    }    
    // Quit lasts one update and is turned into a front-end change on the next.
    if( State == eGameState_Quit ) {// going to menu after quitting
      Game_SetState( eGameState_Frontend );            
    }
    // The state changed during this update, so the screen is switched off before the next update
    // opens the new state.
    if( currentState != nextState ) {
      Renderer_SetScreenOff();
    }
    return false;
  }

  void Game_SetState( int state ) {
    nextState = state;
  }
    
  boolean Game_OpenNextState( ) {
    //reset resource directories for the new state
    GameClass.theApp.resetResourceDirectories();
    time = 0;
    currentState = nextState;
    int state = currentState;
    RFM_Open();
    Renderer_Open();
    
    if( state == eGameState_Intro || state == eGameState_EndGame ) {
      Intro_InitClass(GameClass.theApp);      
      Intro_Open(currentState == eGameState_EndGame);
    }
    if( state == eGameState_GameControl ) {
      GameControl_InitClass(GameClass.theApp);            
      GameControl_OpenGame();
    }
    if( state == eGameState_Frontend || state == eGameState_Init) {

      // Trial Mode
      
      // when entering the front end with menu 20 pending, open the trial sub-menu
      boolean gotoTrial = false;
      // nextMenu is tested before Menu_Open and written again after it, so the menu chosen here is
      // what Menu_Open leaves behind.
      if (SorrowMIDlet.gluDemoEnabled) {
        if ((state == eGameState_Frontend) && (nextMenu == 20)) {
          gotoTrial = true;
        }
      }

      // Trial Mode
      
      Menu_Open();

      // Trial Mode
      
      // pick the trial sub-menu depending on whether a browser is available
      if (gotoTrial == true) {
        nextMenu = 20;
        if (SorrowMIDlet.gluDemoBrowser) {
          Menu_SetMenu(20);
        } else {
          // Without a browser, menu 23 is used in place of 20, and nextMenu is kept in step.
          nextMenu = 23;
          Menu_SetMenu(23);
        }
      }
      else if (state == eGameState_Frontend) {
        Menu_SetMenu(1);
      } else {
        Menu_SetMenu(9);
      } // else
      
      // end Trial Mode
      
    } // end if
    GameClass.theApp.UnloadArchive();
    return true;
  }

  boolean Game_CloseCurrentState() {
    int state = currentState;
    if( state == eGameState_Intro || state == eGameState_EndGame ) {
      Intro_Close();
    }
    if( state == eGameState_GameControl ) {
      theApp.Audio_Close();
      GameControl_Close();
    }
    if( state == eGameState_Frontend || state == eGameState_Init ) {
      Menu_Close();
    }
    // Between close and open, currentState is eGameState_Null and prevState names the state just
    // closed.
    prevState = currentState;
    currentState = eGameState_Null;
    RFM_Close();
    Renderer_Close();
    theApp.garbageCollect();
    return true;
  }
  
  //-------------------------------------
  //
  // KeyMan Calls
  //
  //-------------------------------------
  
  void KeyMan_Open() {
    keyMap = KMF_EMPTY;
    newKeyMap = KMF_EMPTY;
    debounceKeyMap = KMF_EMPTY;
    currentKeyMap = KMF_EMPTY;
  }
  
  void KeyMan_UpdateBufferedKeys() {
    // Input is dropped in this state, which also leaves debounceKeyMap empty.
    if (draculaDead != 0 && currentGameControlState == 0) {
      newKeyMap = KMF_EMPTY;
    } else {
      newKeyMap = retrieveKey();
    }
    // Bits set this update but not the last one, so each key press shows up for exactly one
    // update. This must be computed before keyMap is overwritten below.
    debounceKeyMap = newKeyMap & (~keyMap);
    keyMap = newKeyMap;
    // debounceRawKey holds a new raw code only on the update where rawKey changes, and is 0
    // otherwise.
    if (lastRawKey != rawKey) {
      if (debounceRawKey != rawKey) {
        debounceRawKey = rawKey;
      } else {
        debounceRawKey = 0;
      }
    } else {
      debounceRawKey = 0;
    }
    lastRawKey = rawKey;
  }
  
  int retrieveKey() {
    int keyMap = currentKeyMap;
    return keyMap;
  }
  
  // convert key press to map value
  int translateKey(int keyCode) {
    
    int code = 0;
    
    // KEY_SOFT1
	  if(	keyCode == -21 ) {
      code |= KEY_SOFT1;
    }
    
    // KEY_SOFT2
    if(	keyCode == -22 ) {
      code |= KEY_SOFT2;
    }
    
	  // KEY_LEFT
	  if(	keyCode == -2 ) {
      code |= KEY_LEFT;
    }
    
	  // KEY_RIGHT
	  if(	keyCode == -5 ) {
      code |= KEY_RIGHT;
    }
    
	  // KEY_UP
    if(	keyCode == -1 ) {
      code |= KEY_UP;
    }
    
	  // KEY_DOWN
	  if(	keyCode == -6 ) {
      code |= KEY_DOWN;
    }
    
	  // KEY_SELECT
    if(	keyCode == Canvas.KEY_NUM5 ||
        keyCode == -20) {
      code |= KEY_SELECT;
    }
    
    
    // number keys as directions
    if( mapKeyboardToJoystick ) {
      // KEY_LEFT
      if(	keyCode == Canvas.KEY_NUM4 ) {
        code |= KEY_LEFT;
      }
      
      // KEY_RIGHT
      if(	keyCode == Canvas.KEY_NUM6 ) {
        code |= KEY_RIGHT;
      }
      
      // KEY_UP
      if(	keyCode == Canvas.KEY_NUM2 ) {
        code |= KEY_UP;
      }
      
      // KEY_DOWN
      if(	keyCode == Canvas.KEY_NUM8 ) {
        code |= KEY_DOWN;
      }
    }
    
    // This relies on KEY_0..KEY_9 being consecutive bits and KEY_NUM0..KEY_NUM9 being consecutive
    // codes. For example, KEY_NUM7 is 7 past KEY_NUM0, so KEY_0 << 7 == 1 << 14 == KEY_7. Key 5
    // therefore sets both KEY_SELECT and KEY_5, and when mapping is on, 2/4/6/8 set a direction
    // and their digit bit.
    if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ) {
      code |= KEY_0 << (keyCode - Canvas.KEY_NUM0);
    }
    return code;
  }
  
  public void keyPressed(int keyCode) {
    // Code -11 only raises redKeyPressed and is then translated like any other key.
    if (keyCode == -11) {
      theApp.redKeyPressed = true;
    }
    rawKey = keyCode;
    keyCode = translateKey(keyCode);     
    // Presses accumulate, and each bit stays set until its key's release clears it.
    currentKeyMap |= keyCode;
  }
  
  public void keyReleased(int keyCode) {
    // Only the release of the last pressed key clears rawKey. Releasing any other key leaves it
    // set.
    if (rawKey == keyCode) {
      rawKey = 0;
    }
    keyCode = translateKey(keyCode);     
    // Every bit the released code maps to is cleared, even if another held key shares it. For
    // example, releasing 4 while the left key (-2) is still held clears KEY_LEFT.
    currentKeyMap &= ~keyCode;
  }
  
  /**
   * The format is one signed length byte followed by that many bytes, so the length must be
   * 0..127. The text goes into fileString using the platform default encoding, and the returned
   * index points just past the string.
   */
  int convertByteArrayToString( byte tempBuffer[], int index )
  {
    int length = tempBuffer[index++];				
    byte temp[] = new byte[length];
    
    for ( int i = 0; i < length; i++) {
      temp[i] = tempBuffer[index++];
    }
    
    String temp3 = new String( temp );
    fileString = temp3;
    return index;
  }
  
  /**
   * Writes 4 bytes big-endian and returns index + 4. For example, 0x12345678 becomes 12 34 56 78.
   */
  int convertIntToByteArray( int value, byte tempBuffer[], int index ) {
    tempBuffer[index++] = (byte) ((value >> 24) & 0xff);
    tempBuffer[index++] = (byte) ((value >> 16) & 0xff);
    tempBuffer[index++] = (byte) ((value >> 8) & 0xff);
    tempBuffer[index++] = (byte) ((value >> 0) & 0xff);
    return index;
  }
  
  int convertByteArrayToInt( byte[] temp, int index ) {
    // Only the low 16 bits of index are used. For example, 0x10005 reads from 5.
    index &= 0xffff;
    // Each byte is masked to 0..255, so no sign bits leak into the sum. Bytes 12 34 56 78 give
    // 0x12345678.
    int value = (int) temp[index++];
    value &= 0xff;
    value = value << 24;
    int temp2 = (int) (temp[index++] & 0xff) << 16;
    value += temp2;
    temp2 = (int) (temp[index++] & 0xff) << 8;
    value += temp2;
    temp2 = (int) (temp[index++] & 0xff) << 0;
    value += temp2;
    return value;
  }
}
