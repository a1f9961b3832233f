/*
 * Runs a MIDP game on one Canvas. Game_Update is called once per frame: it turns the key bitmask
 * built by keyPressed and keyReleased into held and newly pressed keys, switches between intro,
 * front-end and gameplay states through nextState and currentState, and updates the active state.
 * paint, reached through Renderer_RepaintNow, then draws that state. Layout is mostly in virtual
 * units, where 65536 spans the backbuffer width, converted to pixels inside the clip rectangle
 * that Renderer_SetVars centres on the canvas. A table-driven menu system keeps 33 elements in
 * parallel arrays and records a back link per menu in prevMenu. Images live in the 256-slot
 * RFIimage table, some built from raw palette data by writing a PNG in memory, and settings plus
 * one saved game share a 960-byte record read and written through theApp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {
  
  // Trial Mode
  
  //Trial Mode Related Variables
  // this fragment deals with the main menu for free trial demo versions
  //  of the game.
  //
  final String demoMainMenuTitle = "FREE TRIAL";
  /**
   * Demo-only labels; Menu_SetupMainMenu, the trial menus and the get-game menus copy them
   * straight into Menu_Strings instead of reading the language files.
   */
  final String demoGetMoreGamesString = "GET MORE GAMES";
  final String demoGetTheGameString = "GET THE GAME";
  final String demoStartTrialString = "START TRIAL";
  final String demoTrialOverString = "TRIAL OVER";
  final String demoDownloadFullGameNowString = "DOWNLOAD THE FULL GAME NOW";
  final String demoGetGameInfoString1 = "Get the full version from your operators' game service now!";
  final String demoGetGameInfoString2 = "Just click on the home page icon in your phone's main menu or use your phone browser and enter the address.";
  final String demoGetMoreGamesInfoString1 = "To get more great Konami games, visit your operator's WAP portal.";
  final String demoGetMoreGamesInfoString2 = "Just click on the homepage icon in your phone's main menu, or use your phone browser and enter the address!";
  /**
   * Appended after the literal 90 in the start-trial text, so it only matches a TRIAL_TIMER_MAX of
   * 90000 ms.
   */
  final String demoSecondsRemainingString = "seconds remaining";
  
  final int TRIAL_TIMER_MAX = 90000; //1.5 minutes in milliseconds
  /**
   * Remaining trial time in milliseconds. trialTimerUpdate subtracts wall-clock time from it, and
   * trialTimerRestart puts it back to 90000 each frame the main menu is updated.
   */
  int trialTimerTime = TRIAL_TIMER_MAX;
  /**
   * True only between trialTimerStart and trialTimerPause, or until trialTimerUpdate sees the time
   * run out; Game_Update checks it so the start call is not repeated every frame.
   */
  boolean trialTimerActive;
  
  // end Trial Mode vars

  String[] valuetext = new String[] {"VALUE: ", "VALEUR: ", "VALORE: ", "WERT: ", "VALOR: ", "VALOR: "};
  /** Image data */
  Image[] RFIimage = new Image[256];

  /**
   * Event number; GameControl_StartEventText sets it and the event state reads six bytes of
   * eventStringData from currentEvent * 6. Game_Update only starts the trial timer while it is 0.
   */
  static byte currentEvent;
  /**
   * Zero when inactive. Once something makes it nonzero, GameControl_Update adds one per frame and
   * starts event 10 after it passes 15, and KeyMan_UpdateBufferedKeys drops all keys while it is
   * nonzero in the normal control state.
   */
  static byte draculaDead;
  /**
   * Short banner text for the HUD, shown while Hud_TextBoxTimer is above zero.
   */
  String Hud_TextBoxString = null;
  /**
   * Large in-game text box; while it is non-null GameControl_Update skips the game update and only
   * the right soft key clears it.
   */
  String Hud_SoulTextBoxString = null;
  int REDRAW_CLEAR_SCREEN = 3;
  /**
   * Handshake between Renderer_RepaintNow and paint: 1 asks for a frame, 2 means paint is drawing,
   * 0 means done. volatile because Renderer_RepaintNow spins on it while paint writes it.
   */
  volatile int RedrawRequested = 0;
  /**
   * Static so the static PNG builder can call theApp.garbageCollect; each *_InitClass method
   * stores the same MIDlet here again.
   */
  static SorrowMIDlet theApp;
  
  /**
   * Output of convertByteArrayToString, which returns the next read index instead of the string.
   */
  String fileString;
  
  /**
   * Byte positions in the save record; gameSave and gameLoad use the literal values 0, 1 and 3,
   * and the game data starts at SAVE_HEADER_SIZE (4).
   */
  static final int GAME_SAVED_OFFSET = 0;
  static final int MUSIC_VOLUME_OFFSET = 1;
  static final int SFX_VOLUME_OFFSET = 2;
  static final int VIBRATION_OFFSET = 3;
  static final int SAVE_HEADER_SIZE = 4;
  
  /**
   * Value stored at byte 0 when a full game has been saved; gameLoad sets gameSaved only when it
   * reads exactly this value.
   */
  static final byte GAME_SAVED = 127;
  /**
   * Length of the buffer exchanged with theApp.fileSave and theApp.fileLoad; gameSave and gameLoad
   * allocate 960 bytes directly.
   */
  static final int SAVE_GAME_SIZE = 960;
  
  /**
   * Language indexes into languageStrings, exptext and nexttext; GERMAN also tightens line spacing
   * in Renderer_DrawTextMultiple.
   */
  static final int ENGLISH = 0;
  static final int FRENCH = 1;
  static final int ITALIAN = 2;
  static final int GERMAN = 3;
  static final int SPANISH = 4;
  static final int PORT = 5;
  static final int NUM_LANGUAGES = 6;
  
  /**
   * Effect kind and amount of the selected use-item, read from the item specs by
   * Menu_UpdateItemMenu before the player commits.
   */
  int useItemAlter;
  int useItemAmount;
  /**
   * Set when a full save exists (loaded flag 127 or a successful full save) and cleared by
   * gameSave(2); the start-game menu offers Load Game only while it is true.
   */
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
  /**
   * Language index applied in Game_Open before the string files load; 0 selects the "e" files.
   */
  final static int LANGUAGE = 0;
  final static int DEBUG_SPEED = 4000;

  int maxmetablocks;
  int maxmetablockarea;
  int maxmetablockstage;
  
  
  // warp flags
  static byte areaNumber = 0;
  /**
   * stageNumber and areaNumber are written to the save record as ints and read back truncated to
   * bytes.
   */
  static byte stageNumber = 0;
  /**
   * Derived from stage and area by map.Map_ConvertStageAndAreaToLevel whenever either changes;
   * Hud_Render uses it to show the save prompt.
   */
  static short levelNumber = 0;
  static byte remapAreaNumber = 0;
  static byte remapStageNumber = 0;
  /**
   * -1 means no pending area change. Any other value makes GameControl_Update switch to
   * forceNewArea and forceNewStage, and GameControl_OpenArea resets it to -1.
   */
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

/**
 * Only entry is drawn by paint's loading screen followed by one to three dots.
 */
static final String[] loadingStrings = {"Loading"};
  // language file suffixes
  static final String[] languageStrings = {"e", "f", "i", "g", "s", "p"};
  /**
   * All strings of the current language concatenated; gameStringIndexes[n] is where string n
   * starts and gameStringIndexes[n + 1] where it ends.
   */
  char[] gameStrings;
  char[] eventStrings;
  /**
   * One more entry than there are event strings, so the last string also has an end index.
   */
  short[] eventStringIndexes;

  /**
   * Each block starts where the previous one ends: ACCESSORY 73, BODYSOUL 94, ENEMY 130, PICKUP
   * 243, EQUIPMENT 252, SKILLSOUL 278, SPECIALSOUL 285, SUBSOUL 310, USE 367, WEAPON 399.
   */
  static final int INGAME_STRING_OFFSET     = 0; 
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
  /**
   * Selects a second row of SoftKeys in Menu_SetupSoftKeys when bit 31 of the layout is set.
   */
  int templanguage;

  // when set, the number keys 2, 4, 6 and 8 also act as the directional keys

  boolean mapKeyboardToJoystick;

  // item icon standard defines

  final static int II_FLASH_DELAY  = 250;						// flash delay

  /**
   * Bit flags for Menu_flags. Render_Menu and FE_SetDimensions test them, so 260 (0x104) is a
   * white medium-font item and 257 (0x101) a white small-font one.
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
   * Alignment bits read by FE_AlignMenu: 1, 2 and 4 place horizontally, 16, 32 and 64 place
   * vertically, and 128 centres on an existing x.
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
   * Integer division gives 58 ms per frame; Game_Update adds it to time, so 2000 ms of intro is
   * about 35 frames.
   */
  final static int    DELTA_TIME		= 1000 / FRAMES_PER_SECOND;

  // Game engine constants 

  // Key defines

  final static int    KEY_UP  		= 1 << 0;
  /**
   * One bit per logical key so several held keys can sit in one int; translateKey builds these
   * masks.
   */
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
  /**
   * Flag values above bit 27; KEY_EXIT at bit 31 makes that mask a negative int.
   */
  final static int    KMF_EMPTY       = 0;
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

  /**
   * GameControl_Update treats it like a left soft key press and clears it at the end of each
   * update; GameControl_OpenArea reloads the area while it gets set during loading.
   */
  boolean gameInterupted,        /** is the game interupted? */
  gameLoading;           /** is the game loading */
  /**
   * 0 or 1; Menu_UpdateConfigMenu flips bit 0 and the value is saved at byte 3 of the record.
   */
  byte vibrate;

  /**
   * Set once the player has answered the enable-sound menu.
   */
  boolean soundMenuRun = false;

  final static int MAX_PLAYING_SFX = 1;

  /**
   * The Intro_, Menu_ and GameControl_ init methods store the same MIDlet reference.
   */
  void Game_InitClass(SorrowMIDlet app) {
    theApp = app;
  }
  
  /**
   * Incremented once per Game_Update. drawString uses bit 3 for flashing text and Menu_Render uses
   * it for the arrow bob.
   */
  int frameCounter;
  /**
   * Frames since the current area was opened; GameControl_OpenArea zeroes it.
   */
  int roomCounter;
  /**
   * currentState is the running state and nextState the requested one; Game_Update closes and
   * opens states when they differ, so Game_SetState only takes effect on the next frame.
   */
  int currentState;
  int nextState;
  int prevState;
  /**
   * Milliseconds in the current state, advanced by DELTA_TIME per frame. Intro_Update times
   * screens with it, Render_Menu flashes with it, and a cursor move zeroes it.
   */
  int time;
  /**
   * newKeyMap is this frame's held keys, keyMap the previous frame's, and debounceKeyMap the keys
   * that went down this frame.
   */
  int newKeyMap;  
  int newKeyMapUnBuffered;
  int keyMap;
  int debounceKeyMap;
  /**
   * Written by keyPressed and keyReleased and sampled once per frame, so a key pressed and
   * released between two frames never appears in newKeyMap.
   */
  int currentKeyMap = 0;
  int storedKeyCodesIndex;
  /**
   * Last raw key code pressed; debounceRawKey is that code only on the frame it changes, otherwise
   * 0.
   */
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


  /**
   * Loads strings and fonts first so the init menu can show text. Then queues eGameState_Init,
   * which Game_Update opens on the first frame with the sound menu.
   */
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
    
    // A failed options read (no record yet) is followed by an options save, which creates the
    // record from a zeroed buffer plus the current volume and vibration.
    if (!gameLoad(true)) {
      gameSave(SAVE_OPTIONS);
    }
    return true;
  }

  /**
   * Saves the options before closing the state so volume and vibration survive even if the game
   * data is not saved.
   */
  boolean Game_Close() {
    gameSave(SAVE_OPTIONS);
    Game_CloseCurrentState();
    theApp.Audio_Close();
    return true;
  }

  /**
   * Runs one frame and returns true when a state could not be closed or opened or a sub-update
   * reported an exit (Intro_Update, GameControl_Update or Menu_Update returning false), otherwise
   * false.
   */
  boolean Game_Update( )  {
    frameCounter++;
    roomCounter++;
    KeyMan_UpdateBufferedKeys();
    if ( currentKeyMap == 0 ) {
      theApp.randomNumber256();
    }
    // State changes happen here, before the new state's update runs, so the opened state gets its
    // first update in the same frame.
    if( currentState != nextState ) {
      // Re-enabled on every state change so 2, 4, 6 and 8 act as directions again.
      mapKeyboardToJoystick = true;
      if( !Game_CloseCurrentState() ) {
        return true;
      }
      
      if( !Game_OpenNextState() ) {
        return true;
      }
    }
    // Advanced after a state switch, because Game_OpenNextState sets time to 0; the first frame of
    // a state therefore sees 58.
    time += DELTA_TIME;  
    int State = currentState;
    
    // Any state other than gameplay stops the trial countdown, so time spent in menus and intros
    // is not charged.
    if (State != eGameState_GameControl) {
      trialTimerPause();
    }
    if( (State == eGameState_Intro || State == eGameState_EndGame) && !Intro_Update() ){
      return true;
    }
    if( State == eGameState_GameControl ) {
      
      // Trial Mode - start the timer in area 0, stage 0, outside events, when not in game control state 3
      
      if ((areaNumber == 0) && (stageNumber == 0) && (currentEvent == 0) && (currentGameControlState != 3) && (trialTimerActive == false)) {
        // The trialTimerActive test above matters: calling trialTimerStart every frame would reset
        // trialTimerLastUpdateTime, and trialTimerUpdate would then see almost no elapsed time.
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
    // The init state only shows the sound menu; its Menu_Update result is ignored, so back cannot
    // close it.
    if( State == eGameState_Init ) {
      Menu_Update();
    }    
    // Quit returns to the front end instead of ending the program.
    if( State == eGameState_Quit ) {// going to menu after quitting
      Game_SetState( eGameState_Frontend );            
    }
    // Blanks the screen now so the frame between the request and the switch is not drawn with the
    // outgoing state.
    if( currentState != nextState ) {
      Renderer_SetScreenOff();
    }
    return false;
  }

  /**
   * Only records the request; Game_Update performs the close and open at the start of the next
   * frame.
   */
  void Game_SetState( int state ) {
    nextState = state;
  }
    
  /**
   * Loads resources for currentState after Game_CloseCurrentState has released the old ones, so
   * the RFM and renderer tables are reset before the new state's open routine runs.
   */
  boolean Game_OpenNextState( ) {
    //reset resource directories for the new state
    GameClass.theApp.resetResourceDirectories();
    // Restarts the per-state clock; Intro_Update and the menu flash count from here.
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
      // Read before Menu_Open, because Menu_Open resets nextMenu to -1 and would lose the request
      // left by trialTimerGotoTrialOver.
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
        // Restored after Menu_Open cleared it; without a browser the get-game info menu 23 is used
        // instead of the trial-over menu.
        nextMenu = 20;
        if (SorrowMIDlet.gluDemoBrowser) {
          Menu_SetMenu(20);
        } else {
          nextMenu = 23;
          Menu_SetMenu(23);
        }
      }
      else if (state == eGameState_Frontend) {
        // A normal front-end entry opens the main menu; the init state opens menu 9, the
        // enable-sound question.
        Menu_SetMenu(1);
      } else {
        Menu_SetMenu(9);
      } // else
      
      // end Trial Mode
      
    } // end if
    // Runs for every state after its resources are loaded.
    GameClass.theApp.UnloadArchive();
    return true;
  }

  /**
   * Releases per-state resources, then clears the image table and sets currentState to
   * eGameState_Null, so Game_OpenNextState always starts from empty tables.
   */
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
    // Keeps the outgoing state in prevState before currentState is cleared.
    prevState = currentState;
    currentState = eGameState_Null;
    RFM_Close();
    Renderer_Close();
    // Requests collection after all image references were dropped in RFM_Close.
    theApp.garbageCollect();
    return true;
  }
  
  //-------------------------------------
  //
  // KeyMan Calls
  //
  //-------------------------------------
  
  void KeyMan_Open() {
    // Clears all four key masks so a key held during a menu or state change does not register as a
    // new press.
    keyMap = KMF_EMPTY;
    newKeyMap = KMF_EMPTY;
    debounceKeyMap = KMF_EMPTY;
    currentKeyMap = KMF_EMPTY;
  }
  
  /**
   * Called once per frame. It samples the held keys, derives the newly pressed ones, and tracks
   * raw codes for screens that accept any key.
   */
  void KeyMan_UpdateBufferedKeys() {
    // While draculaDead counts up in normal play all keys read as released, so the player cannot
    // act before the ending event.
    if (draculaDead != 0 && currentGameControlState == eGameControlState_Normal) {
      newKeyMap = KMF_EMPTY;
    } else {
      newKeyMap = retrieveKey();
    }
    // Keeps only bits that were up last frame: holding SELECT for three frames gives
    // debounceKeyMap 0x10 on the first frame and 0 on the next two.
    debounceKeyMap = newKeyMap & (~keyMap);
    keyMap = newKeyMap;
    // debounceRawKey is the raw code only on the frame it changes and 0 while the same key stays
    // down; Intro_Update uses it to accept keys that have no mapped bit.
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
  
  /**
   * Returns the live mask that keyPressed and keyReleased maintain; the result is not buffered
   * further.
   */
  int retrieveKey() {
    return currentKeyMap;
  }
  
  // convert key press to map value
  int translateKey(int keyCode) {
    
    // Builds a KEY_* bitmask from one raw code. Fixed negative codes give the soft keys,
    // directions and select, the number keys give KEY_0 to KEY_9, and 2, 4, 6 and 8 also give
    // directions while mapKeyboardToJoystick is set.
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
      // Both the 5 key and raw code -20 count as select.
      code |= KEY_SELECT;
    }
    
    
    // number keys as directions
    if( mapKeyboardToJoystick ) {
      // KEY_LEFT
      if(	keyCode == Canvas.KEY_NUM4 ) {
        // These bits are added to the digit bit set below, so pressing 4 yields KEY_LEFT | KEY_4
        // and screens testing either one react.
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
    
    if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ) {
      // Canvas.KEY_NUM0 is the character '0', so '7' shifts KEY_0 (bit 7) by 7 to bit 14, which is
      // KEY_7.
      code |= KEY_0 << (keyCode - Canvas.KEY_NUM0);
    }
    return code;
  }
  
  /**
   * Canvas key callback. It ORs the key's bits into currentKeyMap, so several held keys combine,
   * and remembers the raw code.
   */
  public void keyPressed(int keyCode) {
    // Raw code -11 has no mapped bit; it only sets theApp.redKeyPressed.
    if (keyCode == -11) {
      theApp.redKeyPressed = true;
    }
    rawKey = keyCode;
    keyCode = translateKey(keyCode);     
    // Bits stay set until keyReleased clears them; two keys mapping to the same bit (5 and -20)
    // share that bit.
    currentKeyMap |= keyCode;
  }
  
  public void keyReleased(int keyCode) {
    // rawKey is cleared only when the key being released is the last one pressed, so releasing an
    // earlier key leaves the newer code in place.
    if (rawKey == keyCode) {
      rawKey = 0;
    }
    keyCode = translateKey(keyCode);     
    // Clears every bit this code maps to; if 4 and the left key are both held, releasing either
    // clears KEY_LEFT.
    currentKeyMap &= ~keyCode;
  }
  
  /**
   * Reads a one-byte length followed by that many bytes, stores the string in fileString and
   * returns the index just past it.
   */
  int convertByteArrayToString( byte buffer[], int index )
  {
    int length = buffer[index++];				
    byte bytes[] = new byte[length];
    
    for ( int i = 0; i < length; i++) {
      bytes[i] = buffer[index++];
    }
    
    fileString = new String( bytes );
    return index;
  }
  
  /**
   * Writes value big-endian and returns index + 4: 300 becomes 00 00 01 2C.
   */
  int convertIntToByteArray( int value, byte buffer[], int index ) {
    buffer[index++] = (byte) ((value >> 24) & 0xff);
    buffer[index++] = (byte) ((value >> 16) & 0xff);
    buffer[index++] = (byte) ((value >> 8) & 0xff);
    buffer[index++] = (byte) ((value >> 0) & 0xff);
    return index;
  }
  
  /**
   * Reads four big-endian bytes, masking each to 0..255 so sign extension does not leak into
   * higher bytes: 00 00 01 2C gives 300.
   */
  int convertByteArrayToInt( byte[] buffer, int index ) {
    // Keeps only the low 16 bits of the start index.
    index &= 0xffff;
    int value = buffer[index++];
    value &= 0xff;
    value = value << 24;
    value += (buffer[index++] & 0xff) << 16;
    value += (buffer[index++] & 0xff) << 8;
    value += (buffer[index++] & 0xff) << 0;
    return value;
  }

	/**
	 * Intro screen number: 0 the end screen, 1 and 2 timed screens, 3 the title, 4 or more leaves
	 * for the front end.
	 */
	int CurrentImage;
	int introSprite;
	String currentintrostr;

	/**
	 * Virtual screen height, set by Renderer_initClass to B_H * 65536 / B_W, which is 75776 for a
	 * 128 by 148 backbuffer.
	 */
	static int V_H;
	/**
	 * Progress values written to the save record in this order; gameTimeSeconds is refreshed every
	 * normal frame from gameTime.
	 */
	static int gameState;
	static int eventsComplete;
	static int bossDead;
	static int gameTimeSeconds;

	/**
	 * Builds the 960-byte record and writes it. It reads the stored record first, so an options
	 * save keeps the saved game bytes and a full save keeps byte 2. Returns the last fileSave
	 * result, or false when the record could not be read back after ten tries.
	 */
	boolean gameSave(int justoptions)
	{
		int index = 0;
		int count = 0;
		byte[] array = new byte[960];
		// The read result is ignored; on failure the buffer stays zero, so only the fields written
		// below are meaningful.
		theApp.fileLoad(array);
		// The music volume is written on every save kind.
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
			array[index + 0] = 127;
			// Game data starts after the four header bytes; the 21 ints below fill offsets 4 to
			// 87, so the short arrays start at 88.
			index += 4;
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
			// Area and stage are widened to full ints here and cut back to bytes by gameLoad.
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
			// areasVisited takes four bytes per entry; pickupItems follows one byte each, so the
			// record layout depends on the array lengths in AI and Map.
			index = convertIntArrayToByteArray(map.areasVisited, array, index);
			for (int i = 0; i < map.pickupItems.length; i++)
			{
				array[index++] = map.pickupItems[i];
			}
			gameSaved = true;
		}
		boolean error;
		// The read-back goes to its own buffer, so a retry saves the game again.
		byte[] readBack = new byte[SAVE_GAME_SIZE];
		//save, then read back to verify, up to 10 attempts
		do
		{
			error = theApp.fileSave(array);
			// Clears the read-back buffer on each pass so a failed read cannot leave bytes from
			// the previous attempt.
			theApp.zeroByteArray(readBack);
		} while (!theApp.fileLoad(readBack) && ++count < 10);
		// Ten failed read-backs mark the game as unsaved even if a full save was requested.
		if (count >= 10)
		{
			gameSaved = false;
			return false;
		}
		array = null;
		// The verified read-back contents are not compared with array; only the read result
		// decides success.
		return error;
	}

	/**
	 * Reads the record with up to eleven attempts. It returns false if none succeed; otherwise it
	 * sets gameSaved from byte 0 and restores either just the options or the full game, using the
	 * same field order as gameSave.
	 */
	boolean gameLoad(boolean justoptions)
	{
		int index = 0;
		int count = 0;
		byte[] array = new byte[960];
		// count reaches 10 after ten failures; the loop test then makes one more read, and count
		// == 10 is treated as failure even if that read worked.
		while (!theApp.fileLoad(array) && count < 10)
		{
			count++;
		}
		if (count == 10)
		{
			return false;
		}
		// Only flag value 127 sets gameSaved; any other value leaves it unchanged.
		if (array[index + 0] == 127)
		{
			gameSaved = true;
		}
		// The options load used at start-up reads only bytes 1 and 3, leaving game data untouched.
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
			index += 4;
			eventsComplete = convertByteArrayToInt(array, index);
			index += 4;
			bossDead = convertByteArrayToInt(array, index);
			index += 4;
			AI.playerMapStartX = convertByteArrayToInt(array, index);
			// The saved start cell is also the current position, shifted left 8 bits into
			// playerMapX's units.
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
			// The cast keeps the low 8 bits of the saved int.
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
			// Keeps the running index within 16 bits before the per-pickup byte loop.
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
	 * Two bytes per element, high byte first; returns the index after the last element written.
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
	 * Four bytes per element, high byte first, as convertIntToByteArray does.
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
		
	/**
	 * The inverse of convertShortArrayToByteArray; the array length, not the record, decides how
	 * many bytes are read.
	 */
	int convertByteArrayToShortArray(short[] dest, byte[] source, int index)
	{
		int i;
		index &= 0xffff;
		for (i=0; i<dest.length; i++)
		{
			dest[i] = (short) ((source[index++] & 255) << 8);
			// Adds the low byte to the high byte already stored; both are masked to 0..255 so 0x01
			// 0xFF gives 511.
			dest[i] += (short) (source[index++] & 255);
		}		
		return index;
	}
	/**
	 * Rebuilds each int from four masked big-endian bytes, the inverse of
	 * convertIntArrayToByteArray.
	 */
	int convertByteArrayToIntArray(int[] dest, byte[] source, int index)
	{
		int i;
		index &= 0xffff;
		for (i=0; i<dest.length; i++)
		{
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
	 * The intro starts on screen 1 and the ending on screen 0, which adds the end screen before
	 * the same sequence.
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
		// Empty name forces Intro_Update to load the first screen on its first call.
		currentintrostr = "";
		return true;
	}

	boolean Intro_Close ()
	{
		theApp.Audio_Close ();
		return true;
	}

	/**
	 * Moves through the intro screens. Screens 1 and 2 advance by themselves after 2000 ms.
	 * Screens 0 and 3 wait for a key, and reaching screen 4 requests the front end.
	 */
	boolean Intro_Update ()
	{
		String introstr;
		boolean forcecontinue = false;
		//images 1 and 2 cannot be skipped
		if ((debounceRawKey != 0) && (CurrentImage != 1) && (CurrentImage != 2))
		{
			// Pushing time over 2000 makes the block below advance in this same frame.
			time += 2000;	//stop it showing any more
			theApp.startSFX(0);
			forcecontinue = true;
			// Sets every bit of the pressed-key mask for the rest of this frame.
			debounceKeyMap = -1;
		}

		// time grows by 58 per frame, so each timed screen lasts about 35 frames.
		if (time > 2000)
		{
			// Screens 0 and 3 only advance when a key forced it; their timer still resets every
			// 2000 ms.
			if (((CurrentImage < 3) && (CurrentImage > 0)) || (forcecontinue))
			{
				CurrentImage++;
				Renderer_SetScreenOff();
				// Unloads the old screen before the next one is loaded below; the blank screen
				// from Renderer_SetScreenOff covers the gap.
				RFM_IUnload(introSprite, true);
			}

			time = 0;
			if (CurrentImage >= 4)
			{
				Game_SetState(eGameState_Frontend);
			}
		}

		// Screens 0 and 3 use image "t", screen 1 "k", screen 2 "c".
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

		// Loads only when the image name changes, so moving from screen 1 to 2 loads once and
		// staying on a screen loads nothing.
		if (introstr.compareTo(currentintrostr) != 0)
		{
			introSprite = Intro_LoadScreen(introstr);
			// A missing image skips to the next screen, and the next frame tries that one.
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
	/**
	 * Draws the current intro screen in virtual units: a full-screen fill, the image centred
	 * horizontally, and extra text on screens 0 and 3.
	 */
	boolean Intro_Render ()
	{
		int col, y;
		if (CurrentImage < 4)
		{
			// Centres the image vertically: with V_H 75776 and an image 20000 units tall, y is
			// 37888 - 10000 = 27888.
			y = (V_H >> 1) - (Renderer_GetSpriteHeightVirtual (introSprite) >> 1);
			if (CurrentImage == 1)
			{
				// Screen 1 has a white background, all others black.
				col = 0xffffff;
			}
			else
			{
				col = 0;
			}
			if (CurrentImage == 3)
			{
				// The title image is drawn from the top so the text below fits under it.
				y = 0;
			}

			Renderer_FillRectVirtual(0, 0, 65536, V_H, col);

			// 32768 is half of the 65536-unit width, so subtracting half the sprite width centres
			// it.
			Renderer_DrawBmpVirtual (introSprite, 32768 - (Renderer_GetSpriteWidthVirtual (introSprite) >> 1), y);
			if (CurrentImage == 3)
			{
				if (SorrowMIDlet.gluDemoEnabled)
				{
					Renderer_DrawTextVirtual("FREE TRIAL", 0, 2, 0xffffff, 0, Renderer_GetFontHeightVirtual(0) >> 1);
				}
				Renderer_DrawTextMultipleVirtual("(c)2008 Example Studio", 0, 1, 0xffffff, 0, V_H - Renderer_GetFontHeightVirtual(0)*3, 0);
				// Near the bottom of the 75776-unit height; FLASH_FONT makes drawString show it
				// only on alternate groups of eight frames.
				Renderer_DrawTextVirtual(Menu_GetResourceString(TEXT_PRESS_ANY_BUTTON), FLASH_FONT, RTA_XC, 0xffffff, 0, 59000);
			}	
			else if (CurrentImage == 0)
			{
				// RTA_XC centres horizontally; the second line adds RTA_YB, which ignores the
				// given y and sits the text near the bottom.
				Renderer_DrawTextVirtual(Menu_GetResourceString(TEXT_THE_END), MEDIUM_FONT, RTA_XC, 0xffffff, 0, 7000);
				Renderer_DrawTextVirtual(Menu_GetResourceString(TEXT_PRESS_ANY_BUTTON), FLASH_FONT + SMALL_FONT, RTA_XC + RTA_YB, 0xffffff, 0, 0);
			}
	 
		}
		return true;
	}

	/**
	 * Loads screen str from the "in" archive; the returned slot is 0 when the image is missing.
	 */
	int Intro_LoadScreen (String str)
	{
		return RFM_ILoad ("in", 0, str);
	}

	/**
	 * Loads the game strings from "<suffix>.txt" and the event strings from "<suffix>v.txt", each
	 * in two passes: count, allocate, then fill. French loads "f.txt" and "fv.txt".
	 */
	void Game_LoadLanguage(){
		String lang = languageStrings[language];
		
		int numStrings, numChars;
		// Drops the old buffers and collects before allocating new ones, so two languages never
		// sit in memory at once.
		gameStrings = null;
		eventStrings = null;	
		theApp.garbageCollect ();
		
		numStrings = Game_LoadStringArray(lang, null, null, true);
		// Game_LoadStringArray packs the file size into the high 16 bits and the string count into
		// the low 16, and the file size is used as the character capacity.
		numChars = numStrings >> 16;
		numStrings &= 0xFFFF;
		// One extra index holds the end of the last string.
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
	 * Loads filename.txt from the "te" archive into the shared SorrowMIDlet.loadBuffer and counts
	 * CR-separated strings. Unless justGetNumber, it also copies the characters into str and fills
	 * indexes with start offsets. Returns count + (file size << 16).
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
			// Counts the first string plus one for each later string that Game_FindNextWord finds.
			++numStrings;
			index = Game_FindNextWord(data, index);
		} while (index != -1);
		if (!justGetNumber) {
			int i, j, end, ix;
			index = 0; ix = 0;
			// Second pass: each string is copied from its first byte up to the byte before its CR,
			// and its start offset in str is recorded.
			for (i = 0; i < numStrings; ++i){
				indexes[i] = (short)ix;
				end = Game_FindEndOfCurrentWord(data, index);
				// A last string with no CR after it stops the copy; its start and end index are
				// then equal, so Game_GetStringFromCharBuffer returns null for it.
				if (end == -1)
					break;
				for (j = index; j <= end; ++j)
					str[ix++] = (char)data[j];
					
				index = Game_FindNextWord(data, index);
			}
			// End sentinel: the index after the last copied character.
			indexes[i] = (short)ix;
		}
		theApp.garbageCollect ();
		// Packs the byte count above the string count; a file of 5000 bytes with 120 strings
		// returns 5000 * 65536 + 120.
		return (numStrings + (size << 16));
	}

	/**
	 * Returns the index of the first byte of the next string, or -1. It skips the current string's
	 * CR and then any bytes at or below space and bytes equal to 255, so LF and blank lines are
	 * passed over.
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
			// Printable bytes above space start the next string.
			if (val > ' ' && val != 255)
				return index - 1;
		}
		return -1;
	}

	/**
	 * Returns the index of the last byte before the next CR, or -1 if no CR remains. For "AB" then
	 * CR at offset 0, the loop stops with index 3 and returns 1, the offset of B.
	 */
	int Game_FindEndOfCurrentWord(byte[] data, int index) {
		int val = 0;		
		int len = data.length;
		do {
			val = data[index++]&0xFF;			
		} while(index < len && val != 0x0d);
		// Reaching the buffer end also returns -1 when the CR is the final byte.
		if (index >= len)
			return -1;
		return index - 2;
	}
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

	/**
	 * Attribute indexes shared with AI.playerTotalAttr, potentialTotal and TEXT_ATT + n; STR to
	 * LCK map to item spec columns 4 to 7 in Menu_SetupCurrentAndUpdatedAttributes.
	 */
	static final int ATT = 0,
		DEF = 1,
		STR = 2,
		CON = 3,
		INT = 4,
		LCK = 5,
		MAX_ATTR = 6;

	/**
	 * Lines of the current event screen; null makes GameControl_Update rebuild them from
	 * eventStringData on its next frame.
	 */
	String[] eventStr;
	/**
	 * Virtual edges of the framed menu area; Menu_RenderBackground sets them for backgrounds 2 and
	 * 3, and setup code reads whatever values the last such render left.
	 */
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
	 * Higher flag bits used by the menu logic: IIF_IMAGE draws Menu_ResID as a bitmap,
	 * NONSELECTABLE and GROUP2 decide cursor groups in Menu_GetGroups, LEAVEAGAP adds half a step
	 * in Menu_SetYCoords, MULTIPLE wraps text.
	 */
	static final int IIF_IMAGE				= 1<<17;
	static final int IIF_NONSELECTABLE		= 1<<18;
	static final int IIF_GROUP2				= 1<<19;
	static final int IIF_LEAVEAGAP			= 1<<20;
	static final int IIF_MULTIPLE			= 1<<21;

	/**
	 * Menu numbers index prevMenu, so every value stays below Menu_Max (37).
	 */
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
	/**
	 * Help pages are menus 32 to 35; Menu_UpdateHelpMenu treats 35 as the last one.
	 */
	static final int lastHelpMenu				= Menu_Help3;

	//menu-specific enumerations:
	static final int eMenu_0					= 0;
	/**
	 * The same numbers as the Menu_ constants, used by the demo code: eMenu_18 is Menu_StartGame
	 * and eMenu_20 Menu_TrialOver.
	 */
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

    void Menu_initClass(SorrowMIDlet app)
    {
        theApp = app;
    }

    // localised labels for the EXP and NEXT captions
    String exptext[] = {"EXP","EXP" ,"Esp" ,"Erp","Exp","Exp"};
    /**
     * Indexed by language, so each needs NUM_LANGUAGES entries.
     */
    String nexttext[] = {"NEXT","SUIV.","Succ.","Nächst","Sig.","Sig."};

    /**
     * Resets the menu system before showing any menu: no current or next menu, no back links, all
     * elements cleared and keys reset. The first menu is chosen afterwards with Menu_SetMenu.
     */
    boolean Menu_Open()
    {
        currentMenu = -1;
        nextMenu = -1;

        int i = 0;
        for (i = 0; i < Menu_Max; i++)
        {
            // -1 in prevMenu means no back link, so back from such a menu closes the menu system.
            prevMenu[i] = -1;
        }

        FE_ResetMenu();

        currentItem = 0;

        theApp.addResourceDirectory("");

        // Marks that no background is drawn until a setup method loads one.
        menuBackground = MENU_BACKGROUND_NULL;
        // Clears the key masks so the key that opened the menu is not taken as a selection.
        KeyMan_Open();
        return true;
    }

    //use to set a new menu, will not activate until the Menu_Update method is called
    //(you should use this method to set the new menu if you want the previous menu to come back when the user presses back
    void Menu_SetMenu(int menu)
    {
        // Menu_Update copies the value into currentMenu at the end of its next call and records
        // the old menu as the back link.
        nextMenu = menu;
    }

    //When finished call this method
    //
    boolean Menu_Close()
    {
        // Leaves currentMenu and nextMenu at -1, the same as after Menu_Open, so the next
        // Menu_Update sees no change until a menu is set.
        forceGoBack = false;
        menuBackground = MENU_BACKGROUND_NULL;
        Renderer_SetScreenOff();
        Menu_UnloadBackground();
        currentMenu = -1;
        nextMenu = -1;

        return true;
    }
    final static int eMenu_18 = 18;
    final static int eMenu_19 = 19;
    final static int eMenu_20 = 20;
    final static int eMenu_21 = 21;
    final static int eMenu_22 = 22;
    final static int eMenu_23 = 23;
    final static int eMenu_24 = 24;
    final static int eMenu_25 = 25;
    final static int eMenu_26 = 26;
    final static int eMenu_27 = 27;

    /**
     * Elements 28 to 32 are fixed slots: price, title, description and the two soft-key labels;
     * Menu_GetGroups skips 31 and 32.
     */
    final static int eMenu_Price = 28;
    final static int eMenu_Title = 29;
    final static int eMenu_Description = 30;
    final static int eMenu_SoftKeyLeft = 31;
    final static int eMenu_SoftKeyRight = 32;

    /**
     * Size of every Menu_* element array.
     */
    final static int eMenu_Max = 33;

    final static int MENU_WEAPON_INDEX = 1;
    final static int MENU_EQUIP_INDEX = 2;

    final static int BUY_LIST_INDEX = 1;
    final static int SELL_LIST_INDEX = 2;
    final static int MENU_ACCESSORY_INDEX = 3;

    int menuSpriteX, menuSpriteY;
    // The minimum groups in the menu with options
    int minMenuGroup1, maxMenuGroup1;
    /**
     * Smallest and largest selectable element in each cursor group as found by Menu_GetGroups;
     * Integer.MAX_VALUE and MIN_VALUE mean the group is empty.
     */
    int minMenuGroup2, maxMenuGroup2;
    /**
     * Element index the cursor is on in each group; Menu_Update sets them to -1 before setup so a
     * setup method can preselect a row.
     */
    int menuPositionGroup1, menuPositionGroup2;
    /**
     * Scroll offset into menuListPointer for the first visible list row.
     */
    int menuListPosition;

    final static int MenuFontSize = 4;
    final static int SoftKeyFontSize = 4;

    /**
     * Object number under the list cursor, set each frame by Menu_CopyNamesOrDescriptionToMenu;
     * 255 means an empty slot.
     */
    int objectNumberSelected;
    int objectSelectedPrice;
    int objectSelectedType;

    /**
     * Parallel per-element arrays: element i is drawn from Menu_Strings[i] or Menu_ResID[i] at
     * (Menu_x[i], Menu_y[i]) with Menu_flags[i]; a null string and zero resource hide it.
     */
    int[] Menu_ResID = new int [eMenu_Max];
    int[] Menu_x = new int [eMenu_Max];
    int[] Menu_y = new int [eMenu_Max];
    int[] Menu_width = new int [eMenu_Max];
    int[] Menu_height = new int[eMenu_Max];
    int[] Menu_flags = new int [eMenu_Max];
    byte[] Menu_colours = new byte[eMenu_Max];
    String[] Menu_Strings = new String[eMenu_Max];
    short[] Menu_ObjectOrEnemyNumbers = new short[eMenu_Max];
    // current menu we're on
    // next menu to be processed - update takes you here
    int currentMenu, nextMenu, previousMenu, currentItem;
    /**
     * Variables not read by the shown menu code.
     */
    int HelpAboutPage, HelpAboutStatus;
    boolean QuitReturnTo;
    /**
     * Values for menuBackground, matching the branches in Menu_RenderBackground.
     */
    final static int MENU_BACKGROUND_STATS = 0;
    final static int MENU_BACKGROUND_ITEM  = 1;
    final static int MENU_BACKGROUND_OPTIONS = 2;
    final static int MENU_BACKGROUND_EVENT = 3;
    final static int MENU_BACKGROUND_SOUL = 4;
    final static int MENU_BACKGROUND_NULL = 5;

    /**
     * Draws the cursor image beside the selected element; info screens turn it off.
     */
    boolean pointerOn;

    /**
     * Runs one frame of the current menu: back handling, cursor movement, the menu's own update,
     * list text refresh, and setup of a newly chosen menu. Returns false only when back is pressed
     * on a menu with no back link.
     */
    boolean Menu_Update()
    {
        boolean previousMenuSet = false;

        // disableBack holds the value set during the previous frame, so a method that sets it
        // keeps back off from the next frame on.
        if(((debounceKeyMap & KEY_SOFT2) != 0 && !disableBack)
            || forceGoBack)
        {
            // Back only works when the right soft key shows a label; the main menu passes layout
            // 196608, whose right label is empty, so back does nothing there.
            if(Menu_Strings[eMenu_SoftKeyRight] != null
                && Menu_Strings[eMenu_SoftKeyRight].compareTo("") != 0)
            {
                forceGoBack = false;
                // No back link, so the whole menu system closes and the caller returns to play or
                // ends the state.
                if(prevMenu[currentMenu] == -1)
                {
                    Menu_Close();
                    return false;
                }
                else
                {
                    // The link is consumed; previousMenuSet stops the change block below from
                    // recording the menu being left as the new back link.
                    nextMenu = prevMenu[currentMenu];
                    prevMenu[currentMenu] = -1;
                    previousMenuSet = true;
                }
            }
        }
        // Reset after the check so only methods running later in this frame can turn it on for the
        // next one.
        disableBack = false;
    
    // Moves the cursor before the menu's own update, so selection tests see the new position.
    Menu_SelectCurrentItem();

    if(currentMenu == 0
        || currentMenu == 1)
        Menu_UpdateMainMenu();

    if(currentMenu == 4)
        Menu_UpdateQuitMenu();


    //
    // demo updates fragment:
    //

    if ( currentMenu == eMenu_18 ) {
        Menu_UpdateStartGameMenu();
    }
    if ( currentMenu == eMenu_19) {
        Menu_UpdateStartTrialMenu();
    }
    if ( currentMenu == eMenu_20 ) {
        Menu_UpdateTrialOverMenu();
    }
    if ( currentMenu == eMenu_21 ) {
        Menu_UpdateGetMoreGamesMenu();
    }
    if ( currentMenu == eMenu_22 ) {
        Menu_UpdateGetMoreGamesMenu();
    }
    if ( currentMenu == eMenu_23 ) {
        Menu_UpdateGetGameMenu();
    }
    if ( currentMenu == eMenu_24 ) {
        Menu_UpdateGetGameMenu();
    }
    //end of demo updates fragment
    //

    if(currentMenu == 9)
        Menu_UpdateSoundMenu();

    if (currentMenu == eMenu_25)
        Menu_UpdateGOMenu();

    if(currentMenu == 5
        || currentMenu == 28)
        Menu_UpdateRUSureMenu();

    if(currentMenu == 10)
        Menu_UpdateStatsMenu();

    if(currentMenu == 7
        || currentMenu == 29
        || currentMenu == 30
        || currentMenu == 31)
        Menu_UpdateAboutMenu();

    // Covers all help pages 32 to 36.
    if(currentMenu >= 32)
        Menu_UpdateHelpMenu();

    if(currentMenu == 11)
        Menu_UpdateConfigMenu();

    if(currentMenu == 16)
        Menu_UpdateMapMenu();

    if(currentMenu == 12)
        Menu_UpdateSoulMenu();

    if(currentMenu == 13)
        Menu_UpdateEquipMenu();

    if(currentMenu == 14)
        Menu_UpdateItemMenu();

    if(currentMenu == 15)
        Menu_UpdateAbilityMenu();

    // Refreshes list names and the selected entry's description each frame; both return at once
    // when no list is active.
    if(currentMenu != -1)
    {
        Menu_CopyNamesOrDescriptionToMenu(true);
        Menu_CopyNamesOrDescriptionToMenu(false);
    }

    // A menu change takes effect in the same call as the selection that requested it, so the new
    // menu's first update runs next frame.
    if(currentMenu != nextMenu)//setup if the menu has changed
    {
        Renderer_SetScreenOff();
        theApp.startSFX(0);

        // Clears per-menu state that the old menu may have left: arrows, cursor, scroll position
        // and list source.
        drawDownArrow = false;
        drawUpArrow = false;

        pointerOn = true;

        previousMenu =  currentMenu;

        forceGoBack = false;

        menuListPointer = null;
        menuListPosition = 0x00000000;


        // Records where back should return; setup methods below may overwrite it, such as the
        // start-game menu pointing back to menu 1.
        if(!previousMenuSet)
            prevMenu[nextMenu] = currentMenu;

        currentMenu = nextMenu;

        // Each setup loads its own background, so the old one is freed first.
        Menu_UnloadBackground();

        menuPositionGroup1 = -1;
        menuPositionGroup2 = -1;

        if(currentMenu == 0
            || currentMenu == 1)
            Menu_SetupMainMenu();

        if(currentMenu == 4)
            Menu_SetupQuitMenu();

        //
        // demo menu setups fragment:
        //

        if ( currentMenu == eMenu_18 ) {
            Menu_SetupStartGameMenu();
        }
        if ( currentMenu == eMenu_19) {
            Menu_SetupStartTrialMenu();
        }
        if ( currentMenu == eMenu_20 ) {
            Menu_SetupTrialOverMenu();
        }
        if ( currentMenu == eMenu_21 ) {
            Menu_SetupGetMoreGamesMenu();
        }
        if ( currentMenu == eMenu_22 ) {
            Menu_SetupGetMoreGamesMenu();
        }
        if ( currentMenu == eMenu_23 ) {
            Menu_SetupGetGameMenu();
        }
        if ( currentMenu == eMenu_24 ) {
            Menu_SetupGetGameMenu();
        }
        //
        // end of demo menu setups fragment.


        if(currentMenu == 9)
            Menu_SetupSoundMenu();

        if (currentMenu == eMenu_25)
        Menu_SetupGOMenu();

        if(currentMenu == 5
            || currentMenu == 28)
            Menu_SetupRUSureMenu();

        if(currentMenu == 10)
            Menu_SetupStatsMenu();

        if(currentMenu == 7
            || currentMenu == 29
            || currentMenu == 30
            || currentMenu == 31)
            Menu_SetupAboutMenu();

        if(currentMenu >= 32)
            Menu_SetupHelpMenu();

        if(currentMenu == 11)
            Menu_SetupConfigMenu();

        if(currentMenu == 16)
            Menu_SetupMapMenu();

        if(currentMenu == 12)
        {
           Menu_SetupSoulMenu();
        }

        if(currentMenu == 13)
        {
             Menu_SetupEquipMenu();
        }

        if(currentMenu == 14)
        {
            Menu_SetupItemMenu();
        }

        if(currentMenu == 15)
        {
            Menu_SetupAbilityMenu();
        }

        // New menus start with the cursor in group 1, not inside a list.
        currentMenuGroup = 0;
        // Group limits must be found after setup has filled the elements and flags.
        Menu_GetGroups();

        // Rows not preselected by setup start on the first selectable element of their group.
        if(menuPositionGroup1 < 0)
            menuPositionGroup1 = minMenuGroup1;
        if(menuPositionGroup2 < 0)
            menuPositionGroup2 = minMenuGroup2;
        }
        return true;
    }

    /**
     * Fills the main menu rows in the order Menu_UpdateMainMenu walks them: get the game (demo),
     * start trial or start game, get more games (upsell), options, help, about, quit.
     */
    void Menu_SetupMainMenu()
    {
        // Five rows always present: start, options, help, about and quit.
        int extraElements = 5;

        if(SorrowMIDlet.gluDemoEnabled && SorrowMIDlet.gluDemoBrowser)
        {
            extraElements++;
        }

        if(SorrowMIDlet.gluUpsellEnabled)
        {
            extraElements++;
        }

        // Background 2 is the framed options style; the length only sets the vertical start.
        Menu_SetupGenericMenu(2, extraElements);

        //
        // set up menu strings
        //
        int myindex = 0;
        // In the demo the first row is get the game, so start trial becomes row 1.
        if(SorrowMIDlet.gluDemoEnabled )
        {
            Menu_Strings[myindex++] = demoGetTheGameString ; //get the game
        }
        if(SorrowMIDlet.gluDemoEnabled )
        {
            Menu_Strings[myindex] = demoStartTrialString; //start trial
        }
        else Menu_Strings[myindex] = Menu_GetResourceString(TEXT_START_GAME);

        myindex++;
        if(SorrowMIDlet.gluUpsellEnabled)
        {
            Menu_Strings[myindex++] = demoGetMoreGamesString; //get more games
        }
        Menu_Strings[myindex++] = Menu_GetResourceString(TEXT_OPTIONS);
        Menu_Strings[myindex++] = Menu_GetResourceString(TEXT_HELP);
        Menu_Strings[myindex++] = Menu_GetResourceString(TEXT_ABOUT);
        Menu_Strings[myindex++] = Menu_GetResourceString(TEXT_QUIT_GAME);

        if(SorrowMIDlet.gluDemoEnabled )
        {
           Menu_SetupTitle(demoMainMenuTitle); //free trial
        }
        else Menu_SetupTitle(Menu_GetResourceString(TEXT_MAIN_MENU));

        // 196608 is 3 << 16: left soft key SELECT, right label empty.
        Menu_SetupSoftKeys(196608);
        disableBack = true;//the player should not press back from the main menu
    }

    /**
     * Row 1 is No and row 2 Yes; Menu_UpdateQuitMenu treats the lowest selectable row as No.
     */
    void Menu_SetupQuitMenu()
    {
        Menu_SetupGenericMenu(2, 2);
        
        Menu_SetupTitle(Menu_GetResourceString(TEXT_QUIT_GAME));
        Menu_Strings[1] = Menu_GetResourceString(TEXT_NO);
        Menu_Strings[2] = Menu_GetResourceString(TEXT_YES);
    }

    // ------------------------------------------------------------
    //
    // demo menu handler fragment:
    //
    // deals with all of the new menu screens used in the demo
    //  version, and all associated demo features.
    //

    boolean playerSleeping;

    /**
     * Offers New Game and, when a save exists, Load Game with the cursor already on it. It resets
     * area and stage so a new game starts at area 0, stage 0.
     */
    void Menu_SetupStartGameMenu()
    {
        areaNumber = 0;
        stageNumber = 0;
        Menu_SetupGenericMenu(2,2);
        Menu_Strings[0] = Menu_GetResourceString(TEXT_NEW_GAME);
        if(gameSaved)
        {
            Menu_Strings[1] = Menu_GetResourceString(TEXT_LOAD_GAME);
            // Preselects Load Game; Menu_Update keeps it because the position is no longer -1.
            menuPositionGroup1 = 1;
        }
        Menu_SetupTitle(Menu_GetResourceString(TEXT_START_GAME));

        if(SorrowMIDlet.gluDemoEnabled)
        {
            // Demo builds send back to the main menu instead of wherever the menu was opened from.
            prevMenu[currentMenu] = 1;
        }
    }

    /**
     * Single wrapped text block for the trial start screen; colons in the string force line breaks
     * in createSplitStrings, and each "::" leaves an empty half-height line.
     */
    void Menu_SetupStartTrialMenu()
    {
        areaNumber = 0;
        stageNumber = 0;
        Menu_SetupGenericMenu(2,8);
        Menu_SetupTitle(" ");
        Menu_Strings[0] = "Castlevania:Aria of Sorrow::::"+demoMainMenuTitle + "::::90::"+demoSecondsRemainingString;

        // 2359556 is 0x240104: wrapped text, not selectable, white, medium font, so the screen has
        // no cursor rows.
        Menu_SetAllFlagsInMenu(2359556);

        // 327686 is (5 << 16) | 6: left START, right EXIT.
        Menu_SetupSoftKeys(327686);

        pointerOn = false;
    }

    /**
     * Trial-over screen. Its left key opens the full-game link or info screen, and back always
     * leads to the main menu.
     */
    void Menu_SetupTrialOverMenu()
    {
        Menu_SetupGenericMenu(2,8);
        Menu_SetupTitle(" ");
        Menu_Strings[0] = "Castlevania:Aria of Sorrow::"+demoTrialOverString + "::"+demoGetTheGameString +"::"+demoDownloadFullGameNowString;

        Menu_SetAllFlagsInMenu(2359556);

        // 458760 is (7 << 16) | 8: left GET IT, right MENU.
        Menu_SetupSoftKeys(458760);

        pointerOn = false;

        //ensure back button returns to main menu.
        if(SorrowMIDlet.gluDemoEnabled)
        {
           prevMenu[currentMenu] = 1;
        }
    }

    /**
     * Two-page info screen shared by menus 21 and 22; the menu number picks the text and soft
     * keys.
     */
    void Menu_SetupGetMoreGamesMenu()
    {
        Menu_SetupGenericMenu(2,4);

        Menu_SetAllFlagsInMenu(2359556);

        if (currentMenu == eMenu_21)
        {
             Menu_Strings[0] = demoGetMoreGamesInfoString1;
             // 131076 is (2 << 16) | 4: NEXT and BACK on the first page; the second page uses
             // 65540, OK and BACK.
             Menu_SetupSoftKeys(131076);

        }else
        {
            Menu_Strings[0] = demoGetMoreGamesInfoString2;
            Menu_SetupSoftKeys(65540);
        }
        // Starts the text two and a half medium lines below menuTop, the top edge from the last
        // framed background render.
        Menu_y[0] = menuTop+((Renderer_GetFontHeightVirtual(0)*5)/2);

        Menu_SetupTitle(demoGetMoreGamesString); //GET MORE GAMES

        pointerOn = false;
    }

    /**
     * Two-page info screen for menus 23 and 24. Back from either leads to the main menu because
     * the back link is forced to 1.
     */
    void Menu_SetupGetGameMenu()
    {
        Menu_SetupGenericMenu(2,4);

        Menu_SetAllFlagsInMenu(2359556);

        if (currentMenu == eMenu_23)
        {
            Menu_Strings[0] =  "Get the full version from your operators' game service now!";
            // 131080 is (2 << 16) | 8: NEXT and MENU.
            Menu_SetupSoftKeys(131080);

        }else
        {
            Menu_Strings[0] = demoGetGameInfoString1;
            Menu_SetupSoftKeys(65540);
        }
        Menu_SetupTitle(demoGetTheGameString);

        Menu_y[0] = menuTop+((Renderer_GetFontHeightVirtual(0)*5)/2);

        pointerOn = false;

        prevMenu[currentMenu] = 1;

    }

    /**
     * Yes is row 0 and No row 1; Menu_UpdateSoundMenu tests only for row 1.
     */
    void Menu_SetupSoundMenu()
    {
        Menu_SetupGenericMenu(2, 2);
        Menu_Strings[0] = Menu_GetResourceString(TEXT_YES);
        Menu_Strings[1] = Menu_GetResourceString(TEXT_NO);
        Menu_SetupTitle(Menu_GetResourceString(TEXT_ENABLE_SOUND));
        // Only SELECT is labelled, so back is ignored here.
        Menu_SetupSoftKeys(196608);
    }

    void Menu_SetupGOMenu()
    {
        
        Menu_SetupGenericMenu(2,2);
        Menu_Strings[0] = Menu_GetResourceString(TEXT_GAMEOVER);
        // 65536 is 1 << 16: OK on the left, no right label, so back is ignored.
        Menu_SetupSoftKeys(65536);

        pointerOn = false;
    }
    

    // Implementation of Are you sure menu for game:
    void Menu_SetupRUSureMenu()
    {
        // No on row 0 and Yes on row 1, so the default position is the harmless answer.
        Menu_SetupGenericMenu(2, 2);
        
        Menu_Strings[0] = Menu_GetResourceString(TEXT_NO);
        Menu_Strings[1] = Menu_GetResourceString(TEXT_YES);
        Menu_SetupTitle(Menu_GetResourceString(TEXT_ARE_YOU_SURE));
  
        if(currentMenu == 28) 
        {
            Menu_Strings[2] = Menu_GetResourceString(TEXT_UNSAVED_WARN);


            // 2359297 (0x240001) makes the warning wrapped and not selectable, so it never becomes
            // a cursor row.
            Menu_flags[2] = 2359297;
            FE_AlignMenu(2,1,4);
            // Two thirds down the virtual height, 50517 for V_H 75776.
            Menu_y[2] = V_H*2/3;
        }
    }

    /**
     * Acts on a selection from the main menu. It walks row numbers in the same order
     * Menu_SetupMainMenu filled them, so each branch adds one to i whether or not its row exists.
     */
    void Menu_UpdateMainMenu()
    {
        // The trial countdown returns to its full 90 seconds whenever the main menu is on screen.
        trialTimerRestart();
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        disableBack = true;

        // Select, the left soft key or the green key counts as a selection. The back key
        // (KEY_SOFT2) is not in the mask, and disableBack above blocks its back behaviour here.
        if((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0)
            return;

        // Demo rows: 0 get the game, 1 start trial, 2 get more games if upsell is enabled; options
        // follow after those.
        if(SorrowMIDlet.gluDemoEnabled)
        {
            if(i == pos) //get the game
            {
                if(SorrowMIDlet.gluDemoBrowser)
                {
                    try
                    {
                        // MIDlet.platformRequest may throw when the link cannot be handled; any
                        // failure is ignored and the program still sets exit.
                        theApp.platformRequest(SorrowMIDlet.gluDemoUrl);
                    }
                    catch (Exception e) {}

                    theApp.exit = true;
                }
                else
                {
                    nextMenu = eMenu_23;
                }
            }

            // i always advances past the start-trial row, even when the get-the-game row was
            // chosen.
            if(++i == pos) //start trial
                nextMenu = eMenu_19;
            i++;

            if(SorrowMIDlet.gluUpsellEnabled)
            {
                if(i == pos) //get more games
                {
                    if(SorrowMIDlet.gluUpsellBrowser)
                    {
                        try
                        {
                            theApp.platformRequest(SorrowMIDlet.gluUpsellUrl);
                        }
                        catch (Exception e) {}

                        theApp.exit = true;
                    }
                    else
                    {
                        nextMenu = eMenu_21;
                    }
                }
                i++;
            }
        }
        else
        {
            if(i == pos) //start game
                nextMenu = eMenu_18;
            i++;

            if(SorrowMIDlet.gluUpsellEnabled)
            {
                if(i == pos) //get more games
                {
                    if(SorrowMIDlet.gluUpsellBrowser)
                    {
                        try
                        {
                            theApp.platformRequest(SorrowMIDlet.gluUpsellUrl);
                        }
                        catch (Exception e) {}

                        theApp.exit = true;
                    }
                    else
                    {
                        nextMenu = eMenu_21;
                    }
                }
                i++;
            }
        }

        // Reached with i on the options row in both branches, so options, help, about and quit
        // keep the same offsets after the optional rows.
        if(i == pos)
            nextMenu = 11;

        if(++i == pos)
            nextMenu = 32;

        if(++i == pos)
            nextMenu = 7;

        if(++i == pos)
            nextMenu = 4;
    }

    /**
     * Row 0 (No) returns through the back link; row 1 (Yes) asks the program to exit.
     */
    void Menu_UpdateQuitMenu()
    {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        if((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0)
            return;

        if(i == pos)
            forceGoBack = true;

        if(++i == pos)
            theApp.exit = true;
    }

    /**
     * Right soft key exits; SELECT, left soft key or green starts a new game in gameplay state 3.
     */
    void Menu_UpdateStartTrialMenu()
    {
        // 0x40 is KEY_SOFT2.
        if((debounceKeyMap & 0x40) != 0)
        {
            theApp.exit = true;
            return;
        } 
        
        // 0x40030 is KEY_GREEN | KEY_SOFT1 | KEY_SELECT.
        if((debounceKeyMap & 0x40030) == 0)
            return;

        // State 3 is eGameState_GameControl; nextMenu 18 is left set for the next front-end visit.
        Game_SetState(3);
        nextMenu = eMenu_18;
        areWeLoadingGame = false;
        // Starting the trial clears the saved-game flag, the same as a new game from the
        // start-game menu.
        gameSave(2);
    }

    /**
     * With a browser the full-game link is opened and the program exits; without one the info
     * screen 23 is shown.
     */
    void Menu_UpdateTrialOverMenu()
    {

        if((debounceKeyMap & 0x40030) == 0)
            return;

        if(SorrowMIDlet.gluDemoBrowser) //get the game for demo version
        {
            try
            {
                theApp.platformRequest(SorrowMIDlet.gluDemoUrl);
            }
            catch (Exception e) {}

            theApp.exit = true;

        }
        else
        {
            nextMenu = eMenu_23;  //get game info screen
        }
    }

    /**
     * Page 21 goes to page 22 and page 22 to the main menu.
     */
    void Menu_UpdateGetMoreGamesMenu()
    {
        if((debounceKeyMap & 0x40030) == 0)
            return;

        if (currentMenu == eMenu_21)
        {
             nextMenu = eMenu_22;
        }
       else
       {
           nextMenu = 1;
       }

    }

    /**
     * Back from 23 leads to the main menu and from 24 back to 23; selection moves 23 to 24 and 24
     * to the main menu.
     */
    void Menu_UpdateGetGameMenu()
    {
        // 0x40 is KEY_SOFT2.
        if((debounceKeyMap & 0x40) != 0)
        {
            if(currentMenu == eMenu_23)
            {
                 nextMenu = 1;
            } else nextMenu = eMenu_23;
                return;
        } 

        if((debounceKeyMap & 0x40030) == 0)
            return;

        if (currentMenu == eMenu_23)
        {
             nextMenu = 24;
        }
       else nextMenu = 1;
    }

    /**
     * Shows the overwrite warning while New Game is highlighted and a save exists. Selection opens
     * gameplay, either fresh or loading the record.
     */
    void Menu_UpdateStartGameMenu()
    {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        // Row 0 is New Game, because Menu_SetupStartGameMenu always puts it in element 0.
        if(pos == 0 && gameSaved)
        {
            Menu_Strings[2] = Menu_GetResourceString(TEXT_LOAD_WARNING);
            Menu_flags[2] = 2359297;
            FE_AlignMenu(2,1,4);
            Menu_y[2] = V_H*2/3;
        }else Menu_Strings[2] ="";

        if((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0)
            return;


        // A new game clears the saved-game flag at once, so the old save can no longer be loaded.
        if(i == pos)
        {
            Game_SetState(eGameState_GameControl);
            nextMenu = eMenu_18;
            areWeLoadingGame = false;
            gameSave(2);
        }

        // Load Game only sets areWeLoadingGame; GameControl_OpenGame reads the record after the
        // world is created.
        if(++i == pos)
        {
            Game_SetState(eGameState_GameControl);
            nextMenu = eMenu_18;
            areWeLoadingGame = true;
        }
    }

    /**
     * Each entry holds an object number in the low byte and a count in the high byte; 255 marks an
     * empty slot.
     */
    short[] menuListPointer;    // entries of a scrolling multiline list
    long trialTimerLastUpdateTime;  // system time [ms] of the last update

    /** Border width in virtual coordinates */
    static int virtualBorder; // virtual margin on the left and right

    /**
     * Yes keeps a nonzero volume or sets 50 when it was 0; No sets 0. Either answer moves on to
     * the intro.
     */
    void Menu_UpdateSoundMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0) return;
        // Row 1 is No, because Menu_SetupSoundMenu puts Yes in element 0.
        if (pos == 1) musicVolume = 0;
        else if (musicVolume == 0) musicVolume = 50;
        Game_SetState(eGameState_Intro);
        soundMenuRun = true;
    }

    /**
     * Any selection on the game-over screen restarts the intro.
     */
    void Menu_UpdateGOMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0) return;

        Game_SetState(eGameState_Intro);
    }

    /**
     * Confirmation used by the sleep entry of the stats menu, its quit entry (menu 28) and menu 5
     * from elsewhere. Yes from the stats menu saves and returns to the intro when sleeping,
     * otherwise leaves for the front end, and from anywhere else exits.
     */
    void Menu_UpdateRUSureMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0) return;
        // No returns through the back link.
        if (pos == i) forceGoBack = true;
        if (++i == pos) {
            // previousMenu is the menu shown before this one, set when the change happened.
            if (previousMenu == 10) {
                if (playerSleeping) {
                    gameSave(0);
                    playerSleeping = false;
                    Game_SetState(eGameState_Intro);
                } else {
                    Game_SetState(eGameState_Frontend);
                    if (SorrowMIDlet.gluDemoEnabled) Menu_SetMenu(20);
                    else Menu_SetMenu(1);
                }
            } else {
                theApp.exit = true;
            }
        }
    }

    /**
     * Leaves gameplay for the front end (state 2) with menu 20 pending; Game_OpenNextState sees
     * that and opens the trial-over or get-game screen.
     */
    void trialTimerGotoTrialOver() {
        Game_SetState(2);
        nextMenu = 20;
    }

    // returns if time expired
    boolean trialTimerUpdate() {
        // Returns true only on the call where the remaining time first drops to zero or below;
        // later calls return false because the timer is then inactive.
        if (!SorrowMIDlet.gluDemoEnabled) {
            return false;
        }
        if (trialTimerActive && trialTimerTime > 0) {
            long currentTime = System.currentTimeMillis();
            // Subtracts wall time since the last call: with 30000 left and 1200 ms elapsed, 28800
            // remains.
            trialTimerTime -= (int) (currentTime - trialTimerLastUpdateTime);
            trialTimerLastUpdateTime = currentTime;

            if (trialTimerTime <= 0) {
                trialTimerActive = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Records the current time so the first update subtracts only time that passes after this
     * call.
     */
    void trialTimerStart() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return;
        }
        trialTimerActive = true;
        trialTimerLastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Stops counting without touching trialTimerTime, so play resumes with the time that was left.
     */
    void trialTimerPause() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return;
        }
        trialTimerActive = false;
    }

    /**
     * Puts the full 90 seconds back; it does not start or stop the countdown.
     */
    void trialTimerRestart() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return;
        }
        trialTimerTime = 90000;
    }

    //Front End code

    void FE_ResetMenu() { // clears every menu element
        for (int i = 0; i < eMenu_Max; i++) {
            Menu_ResID[i] = 0;
            Menu_x[i] = 0;
            Menu_y[i] = 0;
            Menu_width[i] = 0;
            Menu_height[i] = 0;
            Menu_colours[i] = 0;
            // Bit 18 is IIF_NONSELECTABLE, so cleared elements never become cursor rows.
            Menu_flags[i] = 1 << 18;
            Menu_ObjectOrEnemyNumbers[i] = 0;
            Menu_Strings[i] = null;
        }

    }

    /**
     * Recomputes Menu_width and Menu_height for every element.
     */
    void FE_SetAllDimensions() {
        for (int i = 0; i < eMenu_Max; i++) FE_SetDimensions(i);
    }

    /**
     * Sets Menu_width and Menu_height of element i in virtual units from its bitmap or text; empty
     * elements get 0 by 0.
     */
    void FE_SetDimensions(int i)
    {
        int WH, Font = 0;
        // An element with neither an image nor a string takes no space.
        if (Menu_ResID[i] == 0 && Menu_Strings[i] == null) {
            Menu_height[i] = 0;
            Menu_width[i] = 0;
            return;
        } // Must be a white space
        // Flag 1 (small font) overrides flag 4 because it is tested second.
        if ((Menu_flags[i] & 4) != 0) Font = 0;
        if ((Menu_flags[i] & 1) != 0) Font = 1;
        if ((Menu_flags[i] & 0x20000) != 0) // It's a BMP object.
        {
            // Packs width into the high 16 bits and height into the low bits, the same form
            // Renderer_CalcTextWH returns.
            WH = Renderer_GetSpriteWidthVirtual(Menu_ResID[i]);
            WH <<= 16;
            WH |= Renderer_GetSpriteHeightVirtual(Menu_ResID[i]);
        } else {
            WH = Renderer_CalcTextWH(Menu_Strings[i], Font);
        } // It's a TXT object
        // width in the high 16 bits, height in the low 16 bits
        Menu_height[i] = WH & 0xFFFF;
        Menu_width[i] = (WH >> 16) & 0xFFFF;
    }

    /**
     * Positions Entrys elements starting at i. Vertical bits pick the start y (0 when none is set)
     * and the elements are stacked downward by their heights; horizontal bits set x. Menu_y is
     * always overwritten, so callers wanting another y set it afterwards.
     */
    void FE_AlignMenu(int i, int Entrys, int Align) {
        int Temp = 0, Index, screen_width;
        screen_width = 65536;
        // Above the soft-key line: for one medium-font element 3584 high, y is 75776 - 4778 - 3584
        // = 67414.
        if ((Align & 0x40) != 0) {
            Temp = V_H - ((Renderer_GetFontHeightVirtual(0) * 4) / 3);
            for (Index = 0; Index < Entrys; Index++) Temp -= Menu_height[i + Index];
        }
        // Bottom-aligned: the heights are subtracted from V_H.
        if ((Align & 0x10) != 0) {
            Temp = V_H;
            for (Index = 0; Index < Entrys; Index++) Temp -= Menu_height[i + Index];
        }
        // Vertically centred within R_ClipH minus one font height.
        if ((Align & 0x20) != 0) {
            Temp = 0;
            for (Index = 0; Index < Entrys; Index++) Temp += Menu_height[i + Index];
            Temp = (R_ClipH - (Renderer_GetFontHeightVirtual(0))) - Temp;
            Temp >>= 1;
        }
        // Horizontal choices: 1 sits virtualBorder from the left, 2 the same distance from the
        // right, 4 centres, and 128 halves the difference between x and width.
        for (Index = 0; Index < Entrys; Index++) {
            if ((Align & 1) != 0) Menu_x[i + Index] = virtualBorder;
            if ((Align & 2) != 0) Menu_x[i + Index] = (screen_width - Menu_width[i + Index]) - virtualBorder;
            if ((Align & 4) != 0) Menu_x[i + Index] = (screen_width - Menu_width[i + Index]) >> 1;
            if ((Align & 128) != 0)
                Menu_x[i + Index] = (Menu_x[i + Index] - Menu_width[i + Index]) >> 1;
            Menu_y[i + Index] = Temp;
            Temp += Menu_height[i + Index];
        }
    }

    /**
     * Overwrites the flags of all 33 elements, soft-key slots included.
     */
    void Menu_SetAllFlagsInMenu(int flags) {
        for (int i = 0; i < eMenu_Max; i++) Menu_flags[i] = flags;
    }

    /**
     * Inclusive range: start 1, end 3 sets elements 1, 2 and 3.
     */
    void Menu_SetFlagsInMenu(int flags, int start, int end) {
        for (int i = start; i <= end; i++) Menu_flags[i] = flags;
    }

    /**
     * Soft-key labels. Menu_SetupSoftKeys picks one by index 0 to 8 for each side, and index 0 is
     * empty, which also disables back in Menu_Update.
     */
    static final String[] SoftKeys =
            {"",
                    "OK",
                    "NEXT",
                    "SELECT",
                    "BACK",
                    "START",
                    "EXIT",
                    "GET IT",
                    "MENU",
            };

    boolean enableOptionsCheats;

    // Layout holds the left soft key index in the high 16 bits and the right one in the low 16 bits
    void Menu_SetupSoftKeys(int Layout) {
        // Layout holds the left label index in the high 16 bits and the right one in the low 16:
        // 196612 is (3 << 16) | 4, SELECT and BACK.
        int index, lang = 0;
        if (currentMenu != 19 && (Layout & 0x80000000) != 0)
        {
            Layout &= 0x7FFFFFFF;
            lang = templanguage;
        }

        // Each index is reduced modulo 9, so it always falls within one row of nine labels.
        index = (Layout >> 16) % 9;
        Menu_Strings[31] = SoftKeys[index + lang * 9];
        Menu_flags[31] = 4356;
        FE_SetDimensions(31);
        // 65 places the left label above the bottom edge at the left border; 66 places the right
        // label at the right border.
        FE_AlignMenu(31, 1, 65);
        index = (Layout & 0xFFFF) % 9; // Mask for LOW 16 bits
        Menu_Strings[32] = SoftKeys[index + lang * 9];
        Menu_flags[32] = 4356;
        FE_SetDimensions(32);
        FE_AlignMenu(32, 1, 66);
    }

    /**
     * Draws every visible element, the cursor image beside the selected one, and the health bars
     * on the item menu.
     */
    void Render_Menu() {
        int max, pos, TextAlign, Index, Font, x, y;
        boolean bFlash = true;

        // Flash phase changes every 250 ms of state time: off from 0 to 249, on from 250 to 499.
        if (((time / 250) % 2) == 0) bFlash = false;

        for (Index = 0; Index < eMenu_Max; Index++) {
            if ((Menu_ResID[Index] == 0) && (Menu_Strings[Index] == null)) continue; // Must be invisible

            // Text is centred by default (RTA_XC); the text-left, text-right and centre-around-x
            // flags replace that, and force-uppercase is added on top.
            TextAlign = 1;
            if ((Menu_flags[Index] & 0x1000) != 0) TextAlign = 0;
            if ((Menu_flags[Index] & 0x2000) != 0) TextAlign = 2;
            if ((Menu_flags[Index] & 0x4000) != 0) TextAlign = 64;
            if ((Menu_flags[Index] & 0x8000) != 0) TextAlign |= 0x80;

            Font = 0;
            if ((Menu_flags[Index] & 4) != 0) Font = 0;
            if ((Menu_flags[Index] & 1) != 0) Font = 1;
            if ((Menu_flags[Index] & 0x200) != 0) // It must flash
            {
                // Flashing elements are skipped in the off phase.
                if (bFlash != true) continue;
            }

            if ((Menu_flags[Index] & 0x20000) != 0) // It's a BMP object.
            {
                Renderer_DrawBmpVirtual(Menu_ResID[Index], Menu_x[Index], Menu_y[Index]);
            } else {
                // Wrapped text uses the frame width menuRight - menuLeft as its line width.
                if ((Menu_flags[Index] & 0x200000) == 0)
                    Renderer_DrawTextVirtual(Menu_Strings[Index], Font, TextAlign, Menu_colours[Index], Menu_x[Index], Menu_y[Index]);
                else
                    Renderer_DrawTextMultipleVirtual(Menu_Strings[Index], Font, TextAlign, Menu_colours[Index], Menu_x[Index], Menu_y[Index], menuRight - menuLeft);
            }


        }

        // The cursor follows whichever group is active.
        max = maxMenuGroup1;
        pos = menuPositionGroup1;
        if (currentMenuGroup != 0) {
            max = maxMenuGroup2;
            pos = menuPositionGroup2;
        }

        if (pointerOn) {
            Menu_Convert176Coord(12);
            Menu_Convert176Coord(8);

            x = Menu_x[pos];

            // -1 is the centring marker set by Menu_SetXCoords; the cursor then sits left of the
            // centred text.
            if (x == -1) // This value means centre this...
            {
                Font = 0;
                if ((Menu_flags[pos] & 1) != 0) Font = 1;
                x = R_ClipL + ((B_W - Renderer_GetStringWidth(Menu_Strings[pos], Font)) >> 1);
            } else
                x = convertXToBuild(x);

            // Raised 1000 virtual units to line up with the text.
            y = convertYToBuild(Menu_y[pos] - 1000); // to align it

            // Draws the 13 by 8 pixel cursor from the top-left of the background sheet, 13 pixels
            // left of the element.
            Renderer_DrawClippedIndexedBmp(menuImage, x - 13, y, 13, 8, 0, 0);
        }

        // Item menu adds live HP and MP bars beside the list.
        if (currentMenu == 14) {
            drawHealthBars(39000, 10000, 14880, 25000, 2000);
        }
    }

    /**
     * Inclusive range; -1 makes Render_Menu centre the cursor.
     */
    void Menu_SetXCoords(int value, int start, int end) {
        for (int i = start; i <= end; i++) Menu_x[i] = value;
    }

    /**
     * Sets y from value in steps of dy, inclusive. An element with IIF_LEAVEAGAP adds half a step
     * after it: start 1000, step 4000, gap on element 1 gives 1000, 5000, 11000.
     */
    void Menu_SetYCoords(int value, int dy, int start, int end) {
        for (int i = start; i <= end; i++) {
            Menu_y[i] = value;
            value += dy;
            if ((Menu_flags[i] & 0x100000) != 0) {
                value += (dy >> 1);
            }
        }
    }

    /**
     * Loads the shared menu image "m" from "me" whatever state is passed; state only picks what
     * Menu_RenderBackground draws from it.
     */
    void Menu_LoadBackground(int state) {
        Menu_UnloadBackground();
        theApp.addResourceDirectory("");
        menuBackground = state;
        menuImage = RFM_ILoad("me", 0, "m");
    }

    /**
     * menuImage is set to 0 so Menu_RenderBackground and the stats check see no image.
     */
    void Menu_UnloadBackground() {
        RFM_IUnload(menuImage, true);
        menuImage = 0;
    }

    /**
     * Finds the lowest and highest selectable element of each group. An element counts when it is
     * not flagged nonselectable and has a string or image; GROUP2 puts it in group 2.
     */
    void Menu_GetGroups() {
        minMenuGroup1 = Integer.MAX_VALUE;
        minMenuGroup2 = Integer.MAX_VALUE;
        maxMenuGroup1 = Integer.MIN_VALUE;
        maxMenuGroup2 = Integer.MIN_VALUE;

        for (int i = 0; i < 31; i++)    // the soft key elements are left out
        if ((Menu_flags[i] & 0x40000) == 0) {
            // An empty string still counts, so Menu_SetStrings("") makes rows selectable.
            if ((Menu_Strings[i] != null) || (Menu_ResID[i] != 0)) {
                if ((Menu_flags[i] & 0x80000) == 0) {
                    if (i > maxMenuGroup1) maxMenuGroup1 = i;
                    if (i < minMenuGroup1) minMenuGroup1 = i;
                } else {
                    if (i > maxMenuGroup2) maxMenuGroup2 = i;
                    if (i < minMenuGroup2) minMenuGroup2 = i;
                }
            }
        }
    }

    /**
     * Applies up and down to the active group and returns the new position. Group 1 wraps from
     * last to first; a list in group 2 clamps and scrolls menuListPosition instead. It also
     * decides whether the list arrows show.
     */
    int Menu_SelectCurrentItem() {
        int Dir = 0;
        int items = 0, i = 0;
        boolean toporbottom = false;
        int min, max, pos;

        min = minMenuGroup1;
        max = maxMenuGroup1;
        pos = menuPositionGroup1;
        drawDownArrow = false;
        drawUpArrow = false;
        // Counts entries not equal to 255; more than three means the list does not fit the three
        // visible rows.
        if (menuListPointer != null) {
            for (; i < menuListPointer.length; i++) {
                if (menuListPointer[i] != 255) {
                    items++;
                }
            }
            if (items > 3)
                drawDownArrow = true;
            if (menuListPosition > 0)
                drawUpArrow = true;
        }
        if (currentMenuGroup != 0) {
            min = minMenuGroup2;
            max = maxMenuGroup2;
            pos = menuPositionGroup2;
        }
        // No selectable element: the cursor cannot move.
        if (max < 0) return 0;

        // Down and up both pressed in one frame leave Dir at -1, since up is tested last.
        if ((debounceKeyMap & KEY_DOWN) != 0) {
            time = 0;
            Dir = +1;
            theApp.startSFX(4);
        }
        if ((debounceKeyMap & KEY_UP) != 0) {
            time = 0;
            Dir = -1;
            theApp.startSFX(4);
        }
        // Group 1 example: rows 1 to 3, cursor on 3, down gives 4 and wraps to 1.
        pos += Dir;

        // a multiline list scrolls instead of wrapping around
        if (menuListPointer != null && currentMenuGroup == 1)
        {
            if (pos > max) {
                pos = max;
                toporbottom = true;
            }
            if (pos < min) {
                pos = min;
                toporbottom = true;
            }

            // Scroll limit: the last non-empty entry minus the visible row span. With entries 0 to
            // 6 filled and rows 5 to 7 shown, max is 6 - 2 = 4.
            int menuListPositionMax = menuListPointer.length - 1;
            while (menuListPointer[menuListPositionMax] == 255 && menuListPositionMax > 0)
                menuListPositionMax--;

            // the list cannot scroll past this value
            max = (maxMenuGroup2 - minMenuGroup2);
            // A list shorter than the window gives a negative value, raised to 0 below.
            max = menuListPositionMax - max;
            if (max < 0)
                max = 0;

            // Scrolling only happens when the cursor pushes past the top or bottom row.
            if (toporbottom)
                menuListPosition += Dir;
            if (menuListPosition < 0)
                menuListPosition = 0;
            else if (menuListPosition > max)
                menuListPosition = max;
        } else {
            // Wrapping only happens outside lists.
            if (pos > max) pos = min;
            if (pos < min) pos = max;
        }

        if (currentMenuGroup == 0) {
            menuPositionGroup1 = pos;
        } else {
            menuPositionGroup2 = pos;
            // Hides the down arrow once the last entry is in view: with 5 items and scroll 2, 2 +
            // 3 >= 5.
            if (menuListPosition + 3 >= items)
                drawDownArrow = false;
        }
        return pos;
    }


    // SORROW CONFIG
    void Menu_SetupConfigMenu() {
        // Five rows are reserved for centring although the strings fill at most three.
        Menu_SetupGenericMenu(2, 5);
        Menu_SetupConfigStrings();
        Menu_SetupTitle(Menu_GetResourceString(TEXT_OPTIONS));
    }

    /**
     * Runs the stats menu entries. Rows, in element order from Menu_SetupStatsMenu: souls, equip,
     * item use, ability, sleep, config, main menu.
     */
    void Menu_UpdateStatsMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        // RFIimage[0] is never filled, so menuImage 0 also triggers the reload of the stats
        // background.
        if (RFIimage[menuImage] == null)
        {
            Menu_LoadBackground(0);
        }
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0) return;
        // Rows map to menus 12 souls, 13 equip, 14 items, 15 abilities; then sleep, config and
        // quit follow.
        if (i == pos) nextMenu = 12;
        if (++i == pos) nextMenu = 13;
        if (++i == pos) nextMenu = 14;
        if (++i == pos) nextMenu = 15;
        // playerSleeping is cleared on every selection so only the sleep row leaves it set for the
        // confirmation menu.
        i++;
        playerSleeping = false;
        if (i == pos) {
            playerSleeping = true;
            nextMenu = 5;
        }

        if (++i == pos) nextMenu = 11;

        // Menu 28 is the quit confirmation with the unsaved-progress warning.
        if (++i == pos) nextMenu = 28;
    }

    /**
     * Handles a selection on the options rows: music volume, vibration, then help in game, then
     * two toggles on ai when a game exists. Strings and volume are refreshed afterwards.
     */
    void Menu_UpdateConfigMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0) return;
        if (i == pos) // Music Volume
        {
            // Cycles in 25% steps: 0, 25, 50, 75, 100, then back to 0.
            musicVolume += 25;
            if (musicVolume > 100) musicVolume = 0;
        }

        if (++i == pos) // Vibration
        {
            // Toggling vibration gives a 400 ms vibration straight away.
            vibrate = (byte) (vibrate ^ 1);
            theApp.startVibration(400);
        }

        // Help appears only in game, so the rows after it shift by one in the front end.
        if (currentState != eGameState_Frontend) {
            if (++i == pos) nextMenu = 32;
        }

        // ai is non-null only while a game is open.
        if (ai != null) {
            if (++i == pos) ai.debugCamera ^= 1;
            if (++i == pos) ai.nodie ^= 1;
        }

        // Rebuilt after each change so the labels show the new values.
        Menu_SetupConfigStrings();
        theApp.Tune_SetVolume(musicVolume);
    }

    /**
     * Builds the music volume and vibration labels, and the help row when not in the front end.
     */
    void Menu_SetupConfigStrings() {
        int menuNumber = 0;

        // vibrate is 0 or 1, selecting TEXT_VIBRATION_OFF (67) or TEXT_VIBRATION_ON (68).
        String vibstr = " " + Menu_GetResourceString(TEXT_VIBRATION_OFF + vibrate);
        Menu_Strings[menuNumber++] = new StringBuffer().append(Menu_GetResourceString(TEXT_MUSIC_VOLUME)) .
                append(" ") .append(musicVolume) .append("%") .toString();
        Menu_Strings[menuNumber++] = vibstr;

        if (currentState != eGameState_Frontend) {
            Menu_Strings[menuNumber++] = Menu_GetResourceString(TEXT_HELP);
        }
    }

    // SPELLS
    void Menu_SetupSoulMenu() {
        // Soul menu layout: title in 0, the three equipped souls in group 1 rows 1 to 3, a
        // three-row list in group 2 rows 5 to 7, description in 30.
        FE_ResetMenu(); // Resets menu back to scratch
        Menu_LoadBackground(4);
        menuSpriteX = 47000;
        menuSpriteY = 7800;
        // 260 is white medium font; the explicit flags below override it for the used rows.
        Menu_SetAllFlagsInMenu(260);

        Menu_SetStrings("", 0, 7);

        Menu_Strings[0] = Menu_GetResourceString(TEXT_SOULSET);
        Menu_y[0] = 1000;
        // 262404 is 0x40104: title, not selectable.
        Menu_flags[0] = 262404;
        // 4353 is 0x1101: left-aligned, white, small font.
        Menu_SetFlagsInMenu(4353, 1, 3);
        Menu_SetXCoords(8000, 1, 3);
        Menu_SetYCoords(6500, 5000, 1, 3);

        Menu_SetupDescription();

        // 524545 is 0x80101: group 2, white, small font.
        Menu_SetFlagsInMenu(524545, 5, 7);
        Menu_SetXCoords(-1, 5, 7);
        Menu_SetYCoords(23500, 4680, 5, 7);

        // Element 4 is a nonselectable spacer between the two groups.
        Menu_flags[4] = 262144;

        Menu_SetupSoftKeys((3 << 16) | 4); // SELECT / BACK
    }

    /**
     * Inclusive range; the strings make empty rows count as selectable in Menu_GetGroups.
     */
    void Menu_SetStrings(String str, int start, int end) {
        for (int i = start; i <= end; i++) {
            Menu_Strings[i] = str;
        }
    }

    // EQUIP
    void Menu_SetupEquipMenu() {
        // Same row layout as the soul menu: title, three slots (weapon, armour, accessory) and a
        // three-row list.
        FE_ResetMenu(); // Resets menu back to scratch
        Menu_LoadBackground(1);

        Menu_SetAllFlagsInMenu(257);

        Menu_SetStrings("", 0, 7);

        Menu_Strings[0] = Menu_GetResourceString(TEXT_EQUIP);
        Menu_y[0] = 1000;
        Menu_flags[0] = 262404;
        Menu_SetFlagsInMenu(4353, 1, 3);
        Menu_SetXCoords(8000, 1, 3);
        Menu_SetYCoords(6500, 5000, 1, 3);

        Menu_SetupDescription();

        Menu_SetFlagsInMenu(524545, 5, 7);
        Menu_SetXCoords(-1, 5, 7);
        Menu_SetYCoords(23500, 4680, 5, 7);

        Menu_flags[4] = 262144;
    }

    // ======================================
    static AI ai;                    // The main AI class that is the core of the game
    /**
     * Static so other classes can reach the current map; GameControl_Close sets both map and ai to
     * null.
     */
    static Map map;        // The main map class
    // ======================================

    // ======================================
    // Stats menu background sequence
    static final short statsDrawList[] = {0, 11264, 6, 0, 0, 128, 92, 0, 32767, 8, 0, 0, 128, 92, 8, 128, 0, 175, 92, 8,
            0, 92, 175, 159};

    // Equipment menu sequence
    static final short equipDrawList[] = {0, 11264, 6, 0, 59, 175, 100, 0, 32767, 8, 0, 59, 175, 100, 0, 11264, 6, 0, 0,
            175, 13, 0, 32767, 8, 0, 0, 175, 13};

    // Souls select menu sequence
    static final short soulDrawList[] = {3, 123, 20, 45, 56, 232, 0};

    // ======================================
    // Menu option coordinates, used for the small grey grid system as well as list style selects
    boolean drawUpArrow; // Are we showing the small up arrow in the menu class
    /**
     * Set each frame by Menu_SelectCurrentItem and drawn by Menu_Render.
     */
    boolean drawDownArrow;// Are we showing the small down arrow in the menu class

    /**
     * 0 moves the cursor in group 1, 1 moves it in the group 2 list.
     */
    int currentMenuGroup;                        // The current group being pushed, either Group1 or 2, 0=main menu being controlled
    /**
     * Player attributes if the highlighted item replaced the worn one; compared with
     * AI.playerTotalAttr to build the change text.
     */
    short potentialTotal[] = new short[6]; // The player's attribute totals after the pending change
    boolean disableBack;                        // Disable accidental press of back key
    /**
     * RFIimage slot of the menu sheet; 0 means none is loaded.
     */
    int menuImage;                            // A resource id used to set background for menu
    /**
     * One of the MENU_BACKGROUND_* values, chosen when the background is loaded.
     */
    int menuBackground;                    // Type of background we're drawing

    // =======================================
// Summary
// Update soul menu stuff
    void Menu_UpdateSoulMenu() {
        // 0 for bullet, 1 for guardian, 2 for enchanted, given that the slots occupy elements 1 to
        // 3.
        int row = menuPositionGroup1 - minMenuGroup1;

        // Set the right strings
        Menu_Strings[1] = ai.AI_GetName(ai.playerBulletSoul, 4).toString();
        Menu_Strings[2] = ai.AI_GetName(ai.playerGuardianSoul, 3);
        Menu_Strings[3] = ai.AI_GetName(ai.playerEnchantedSoul, 2);

        // Setup the options for the menu
        if (currentMenuGroup == 0) {
            // 196612 is SELECT on the left and BACK on the right.
            Menu_SetupSoftKeys(196612);
            menuListPosition = 0;
            // The list shown depends on which slot is highlighted before entering the list.
            if (row == 0)
                menuListPointer = ai.Player_BulletSoulObjectNumbers;// Return a pointer to a soul ID
            if (row == 1)
                menuListPointer = ai.Player_GuardianSoulObjectNumbers;// Return a pointer to a soul ID
            if (row == 2)
                menuListPointer = ai.Player_EnchantedSoulObjectNumbers;// Return a pointer to a soul ID
        } else {
            // On an empty slot only BACK is labelled.
            if (objectNumberSelected == 255)
                Menu_SetupSoftKeys(4);    // Nothing chosen, so just allow back key
            else
                Menu_SetupSoftKeys(196612);
        }

        // Do we want to exit the menu?
        if (Menu_SelectLogicForListMenus() == true) {
            // Selecting an empty slot (255) leaves the soul unchanged.
            if (objectNumberSelected != 255) {
                if (menuPositionGroup1 == 1)
                    ai.playerBulletSoul = objectNumberSelected;
                else if (menuPositionGroup1 == 2) {
                    // Changing the guardian soul ends the current bat state and deactivates the
                    // guardian soul before the new one is stored.
                    if (ai.playerGuardianSoul != objectNumberSelected) {
                        ai.Player_KillBatState();
                        ai.guardianSoulActive=0;
                    }
                    ai.playerGuardianSoul = objectNumberSelected;
                } else
                    ai.playerEnchantedSoul = objectNumberSelected;
            }
        }
    }

    // =======================================
// Summary
// Copy the list names into the menu, or the description of the selected entry
    void Menu_CopyNamesOrDescriptionToMenu(boolean returnNames) {
        // With returnNames true fills the visible list rows from menuListPointer starting at the
        // scroll offset. With false, and the list active, it puts the highlighted entry's
        // description in element 30 and updates objectNumberSelected.
        int x;
        int objectNature = 0;
        if (menuListPointer == null)
            return;

        // Nature 1 is the default when the menu is not one of 12, 13 or 14.
        objectNature = 1;

        // Highlighted slot in group 1; it picks the nature on the soul and equip menus.
        int row = menuPositionGroup1 - minMenuGroup1;
        // objectNature is the nature used for names and descriptions. The soul rows use 4, 3,
        // 2, the equip rows 6, 7, 8, and the item menu 5, matching the natures used in the update
        // methods.
        if (currentMenu == 12) {
            // Get the right type of object for the description, based on the menu chosen
            if (row == 0)
                objectNature = 4;
            if (row == 1)
                objectNature = 3;
            if (row == 2)
                objectNature = 2;
        }
        if (currentMenu == 13) {
            // Get the right type of object for the description, based on the menu chosen
            if (row == 0)
                objectNature = 6;
            if (row == 1)
                objectNature = 7;
            if (row == 2)
                objectNature = 8;
        }
        if (currentMenu == 14)
            objectNature = 5;

        if (returnNames == true) {
            // Lets load the strings
            x = menuListPosition;
            for (int t = minMenuGroup2; t <= maxMenuGroup2; t++) {
                // Low byte is the object number: entry 0x0305 is object 5 with count 3.
                int objectNumber = menuListPointer[x] & 0xFF;
                // Counts above one are shown before the name, so 0x0305 reads as "3 " followed by
                // the name of object 5.
                int numSouls = (menuListPointer[x++] & 0xFF00) >> 8;
                if (objectNumber != 255) {
                    if (numSouls > 1)
                        Menu_Strings[t] = new StringBuffer().append(numSouls).append(" ")
                                .append(ai.AI_GetName(objectNumber, objectNature)).toString();
                    else
                        Menu_Strings[t] = ai.AI_GetName(objectNumber, objectNature).toString();
                } else
                    Menu_Strings[t] = "___";
            }
        } else {
            // No description while the cursor is still in the slot group.
            if (currentMenuGroup == 0)
                return;

            // Lets load up a description
            x = (menuPositionGroup2 - minMenuGroup2) + menuListPosition;    // Find out what we're over
            // Highlighted row offset plus scroll: rows 5 to 7 with the cursor on 6 and scroll 2
            // read entry 3.
            objectNumberSelected = menuListPointer[x] & 0xFF;
            if (objectNumberSelected != 255) {
                Menu_Strings[30] = ai.AI_GetDescription(objectNumberSelected, objectNature);
            } else {
                Menu_Strings[30] = "";
                Menu_Strings[28] = "";
            }
        }
    }

    // Summary
// Generic logic for controling list menus
// Returns true if we exit the menu, false if other wise
    boolean Menu_SelectLogicForListMenus() {
        // On lists entered from a slot group, back leaves the list; the item and ability menus
        // have only the list, so back there is left to Menu_Update.
        if ((currentMenuGroup == 1) && (currentMenu != 14) && (currentMenu != 15)) {
            disableBack = true;
            if ((debounceKeyMap & KEY_SOFT2) != 0) // Back key
                currentMenuGroup = 0;
        }
        // First selection enters the list at its first row; a selection inside the list returns
        // true so the caller applies the choice.
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) != 0) {
            // If we aren't in the sub menu then move into it
            if (currentMenuGroup == 0) {
                currentMenuGroup = 1;
                menuPositionGroup2 = minMenuGroup2;
            } else
                return true;           // Otherwise we exit the menu
        }
        return false;
    }


    // =======================================
// Summary
// Update the equip menu
    void Menu_UpdateEquipMenu() {
        // Rebuilds the equip screen each frame: slot names, the list for the highlighted slot, and
        // the attribute changes the highlighted item would make. A selection in the list equips
        // it.
        int position = menuPositionGroup1;                // Save the position

        // Prepare the list
        ai.Player_CalcAttributes(false);        // Re-calc player attributes
        // Natures 6, 7 and 8 are weapon, armour and accessory, the same mapping as
        // Menu_CopyNamesOrDescriptionToMenu.
        Menu_Strings[1] = ai.AI_GetName(ai.playerWeapon, 6);
        Menu_Strings[2] = ai.AI_GetName(ai.playerEquip, 7);
        Menu_Strings[3] = ai.AI_GetName(ai.playerAccessory, 8);
        // Start from the current totals; the diff below is added only when an item is highlighted.
        for (int t = 0; t < 6; t++)
            potentialTotal[t] = AI.playerTotalAttr[t];

        Menu_SetupSoftKeys(196612);
        // menuListPosition is reset while choosing a slot so entering a list starts at its top.
        if (currentMenuGroup == 0) {
            menuListPosition = 0;
            if (position == 1)
                menuListPointer = ai.Player_WeaponItemNumbers;
            if (position == 2)
                menuListPointer = ai.Player_EquipItemNumbers;
            if (position == 3)
                menuListPointer = ai.Player_AccessoryItemNumbers;
        } else {
            if (objectNumberSelected == 255)
                Menu_SetupSoftKeys(4);    // Nothing chosen, so just allow back key
            if (objectNumberSelected != 255) {
                int objectNature = 0;
                int wornObjectNumber = 0;
                if (menuPositionGroup1 == 1) {
                    objectNature = 6;
                    wornObjectNumber = ai.playerWeapon;
                } else if (menuPositionGroup1 == 2) {
                    objectNature = 7;
                    wornObjectNumber = ai.playerEquip;
                } else {
                    objectNature = 8;
                    wornObjectNumber = ai.playerAccessory;
                }
                // objectNumberSelected is the entry under the cursor as left by the previous
                // frame's description pass.
                Menu_SetupCurrentAndUpdatedAttributes(wornObjectNumber, objectNature);
            }
        }
        // Draws the change text every frame, showing nothing when potentialTotal equals the
        // current totals.
        Menu_DrawCurrentAndUpdatedAttributes(true);

        //
        // Do we want to exit the menu?
        if (Menu_SelectLogicForListMenus() == true) {
            if (objectNumberSelected != 255) {
                if (menuPositionGroup1 == 1)
                    ai.playerWeapon = objectNumberSelected;
                else if (menuPositionGroup1 == 2)
                    ai.playerEquip = objectNumberSelected;
                else
                    ai.playerAccessory = objectNumberSelected;
            }
        }
    }

    /**
     * Adds the difference between the highlighted and worn items to potentialTotal. Attributes 2
     * to 5 come from spec columns 4 to 7, attack from column 2 and defence from column 3.
     */
    void Menu_SetupCurrentAndUpdatedAttributes(int argCurObjectNumber, int objectNature) {
        // Example: worn STR 3, highlighted STR 7, total 20 gives potentialTotal[2] = 24.
        for (int t = 2; t <= 5; t++)
            potentialTotal[t] += ai.AI_GetSpec(objectNumberSelected, 4 + t - 2, objectNature) - ai.AI_GetSpec(argCurObjectNumber, 4 + t - 2, objectNature);
        potentialTotal[0] += ai.AI_GetSpec(objectNumberSelected, 2, objectNature) - ai.AI_GetSpec(argCurObjectNumber, 2, objectNature);
        potentialTotal[1] += ai.AI_GetSpec(objectNumberSelected, 3, objectNature) - ai.AI_GetSpec(argCurObjectNumber, 3, objectNature);
    }

    /**
     * Lists at most three changed attributes in element 8, such as "ATT +5 DEF -2 "; unchanged
     * ones are left out.
     */
    void Menu_DrawCurrentAndUpdatedAttributes(boolean forEquipMenu) {
        int counter = 0;
        String tmpString = "";

        // 257 is white small font and not flagged nonselectable.
        Menu_SetFlagsInMenu(257, 8, 8);
        Menu_y[8] = 38000;
        for (int t = 0; t < 6; t++) {
            if (potentialTotal[t] < AI.playerTotalAttr[t]) {
                tmpString = new StringBuffer().append(tmpString)
                        .append(Menu_GetResourceString((TEXT_ATT + t))).append(" -")
                        .append((AI.playerTotalAttr[t] - potentialTotal[t])).append(" ").toString();
                counter++;
            } else if (potentialTotal[t] > AI.playerTotalAttr[t]) {
                tmpString = new StringBuffer().append(tmpString)
                        .append(Menu_GetResourceString((TEXT_ATT + t))).append(" +")
                        .append((potentialTotal[t] - AI.playerTotalAttr[t])).append(" ").toString();
                counter++;
            }
            // Stops after the third change, so a fourth changed attribute is not listed.
            if (counter > 2)
                break;
        }
        Menu_Strings[8] = tmpString;
    }

    // =======================================
// Summary
// Update item menu
    void Menu_UpdateItemMenu() {
        // Applies the highlighted use-item on selection. Effect 1 heals HP by half the amount, 4
        // damages by half, 2 restores a percentage of max MP, and 3 calls Player_ClearHealth; any
        // nonzero effect removes one item.
        ai.Player_CalcAttributes(false);        // Re-calc player attributes
        for (int t = 0; t < 6; t++)
            // Show what will be an update
            potentialTotal[t] = AI.playerTotalAttr[t];

        //
        // Initialise
        menuListPointer = ai.Player_UseItemNumbers;
        // The item list has no slot group, so the menu enters the list on its first frame.
        if (currentMenuGroup == 0) {
            currentMenuGroup = 1;
            menuListPosition = 0;
        }
        // 266500 is 0x41104: not selectable, left-aligned, white, medium font.
        Menu_SetFlagsInMenu(266500, 20, 21);
        Menu_Strings[20] = new StringBuffer().append("HP: ").append(ai.playerhp).append("/")
                .append(ai.playermaxhp).toString();
        Menu_x[20] = 1200;
        Menu_y[20] = 10000;
        Menu_Strings[21] = new StringBuffer().append("MP: ").append(ai.playermp).append("/")
                .append(ai.playermaxmp).toString();
        Menu_x[21] = 1200;
        Menu_y[21] = 14680;

        // Uses objectNumberSelected from the previous frame's description pass, so the effect
        // matches the row shown.
        useItemAlter = ai.AI_GetSpec(objectNumberSelected, 1, 5);    // Gets what we'll heal
        useItemAmount = ai.AI_GetSpec(objectNumberSelected, 2, 5);  // Gets the amount we'll heal

        // 254 and 255 are non-items here, so only BACK is shown.
        if ((objectNumberSelected == 255) || (objectNumberSelected == 254)) {
            // Empty slot or exit entry, so only the back key is allowed
            Menu_SetupSoftKeys(4);
        } else {
            if (useItemAlter != 0)
                Menu_SetupSoftKeys(196612);
            else
                Menu_SetupSoftKeys(4);
        }
        // A selection inside the list applies useItemAlter and useItemAmount as read above.
        if (Menu_SelectLogicForListMenus() == true) {
            // Do we want to use the item?
            if ((useItemAlter == 1) || (useItemAlter == 4)) {
                // Are we getting damaged?
                if (useItemAlter == 4) // Do we need to invert the amount?
                    useItemAmount = -useItemAmount;
                // HP never drops below 1 from an item: amount 40 adds 20, and effect 4 with amount
                // 40 subtracts 20 down to at least 1.
                ai.playerhp = theApp.limit(ai.playerhp + (useItemAmount >> 1), 1, ai.playermaxhp);
            }

            // Do we heal the players MP here?
            if (useItemAlter == 2)
                ai.playermp = theApp.limit(ai.playermp + (useItemAmount * ai.playermaxmp / 100),
                        0, ai.playermaxmp);
            // Object 9 always passes 128 regardless of its spec.
            if (useItemAlter == 3) {
                if (objectNumberSelected == 9)
                    useItemAmount = 128;            // This item uses a fixed amount
                ai.Player_ClearHealth(useItemAmount);
            }
            // Items with effect 0 are not consumed.
            if (useItemAlter != 0)
                ai.Player_RemoveItem(objectNumberSelected, 5);
        }
    }

    /**
     * Item and ability menus share one layout; the flag is not read in the shown setup.
     */
    void Menu_SetupItemMenu() {
        Menu_SetupAbilityOrItemMenu(Menu_GetResourceString(TEXT_ITEMUSE), true);
    }

    /**
     * The ability list is view-only, so only BACK is labelled.
     */
    void Menu_SetupAbilityMenu() {
        Menu_SetupAbilityOrItemMenu(Menu_GetResourceString(TEXT_ABILITY), false);
        Menu_SetupSoftKeys(4);
    }

    /**
     * Layout shared by the item and ability menus: title in 0, description in 30 and a three-row
     * group 2 list at rows 5 to 7.
     */
    void Menu_SetupAbilityOrItemMenu(String argTitle, boolean forItemMenu) {
        FE_ResetMenu();
        Menu_LoadBackground(1);
        Menu_SetStrings("", 0, 10);        // Clear the first strings
        Menu_SetAllFlagsInMenu(257);
        Menu_Strings[0] = argTitle;
        Menu_y[0] = 1000;
        Menu_flags[0] = 262404;

        Menu_SetupDescription();

        Menu_SetFlagsInMenu(524545, 5, 7);
        Menu_SetXCoords(-1, 5, 7);
        Menu_SetYCoords(23500, 4680, 5, 7);
        Menu_SetupSoftKeys(196612);
        Menu_flags[4] = 262144;

    }

    /**
     * Shows the skill soul list. The list is entered automatically, and a selection does nothing.
     */
    void Menu_UpdateAbilityMenu() {
        ai.Player_CalcAttributes(false);            // Re-calc player attributes
        int t;
        for (t = 0; t < 6; t++)
            // Show what will be an update
            potentialTotal[t] = AI.playerTotalAttr[t];

        // Get ability numbers
        menuListPointer = ai.Player_SkillSoulObjectNumbers;

        //Lets automatically go into the ability list
        if (currentMenuGroup == 0) {
            currentMenuGroup = 1;
            menuListPosition = 0;
        }

        //
        // Do we exit the list?
        Menu_DrawCurrentAndUpdatedAttributes(false);
        // The result is ignored, so selecting an ability changes nothing.
        if (Menu_SelectLogicForListMenus() == true) {

        }
    }

    /**
     * Description slot: wrapped white small text at y 43680, below the list.
     */
    void Menu_SetupDescription() {
        Menu_Strings[30] = "";
        Menu_y[30] = 43680;
        Menu_flags[30] = 2359553;
    }

    //=============================
// Summary
// Render the current menu, its background and the scroll arrows
    boolean Menu_Render() {
        // Draws background, list arrows and elements; the name entry menu (8) stops after the
        // arrows, and the map menu also draws the map.
        int position;
        Renderer_ClearScreen();
        Menu_RenderBackground();
        if (map != null)
            position = convertXToBuild(65536 - (map.blockVirtualWidth >> 1));
        else
            position = 0;

        // frameCounter shifted by ARROW_SIN_SPEED feeds theApp.cmSin; the result is scaled by
        // ARROW_SIN_AMOUNT and shifted down 12 bits to give the bob offset.
        int arrowBob = theApp.cmSin(frameCounter << ARROW_SIN_SPEED);
        arrowBob = (arrowBob * ARROW_SIN_AMOUNT) >> 12;

        // The arrow half-width in pixels, from 1000 virtual units.
        int arrowSize = convertCoordToBuild(ARROW_WIDTH);
        if (drawUpArrow) {
            // The up arrow's apex is on top and the down arrow's at the bottom, with arrowBob applied
            // in opposite directions so they bob apart and together.
            int h = convertYToBuild((ARROW_UP_Y + arrowBob));
            Renderer_DrawLine(position - arrowSize, h + arrowSize, position, h, 0x00FFFFFF);
            Renderer_DrawLine(position + arrowSize, h + arrowSize, position, h, 0x00FFFFFF);
        }
        if (drawDownArrow) {
            int h = convertYToBuild((ARROW_DOWN_Y - arrowBob));
            Renderer_DrawLine(position - arrowSize, h - arrowSize, position, h, 0x00FFFFFF);
            Renderer_DrawLine(position + arrowSize, h - arrowSize, position, h, 0x00FFFFFF);
        }

        // Nothing besides background and arrows is drawn for menu 8.
        if (currentMenu == 8)
            return true;

        // The map draws its own content, so the cursor is turned off.
        if (currentMenu == 16) {
            pointerOn = false;
            map.Map_RenderMap(false);
        }
        Render_Menu();
        return true;
    }

    /**
     * Draws the background chosen by menuBackground. Backgrounds 2 and 3 also set the frame edges
     * menuLeft, menuRight, menuTop and menuBottom that event and help text read.
     */
    void Menu_RenderBackground() {
        // Menu broken into seperate functions for the different backgrounds
        int f = menuBackground;

        if (f == 0)                // Stats background
            Renderer_DrawSequence(menuImage, statsDrawList);

        if (f == 1)            // Equipment menu/update menu
            Renderer_DrawSequence(menuImage, equipDrawList);

        if (f == 4) {
            Renderer_DrawSequence(menuImage, equipDrawList);
            Renderer_DrawSequence(menuImage, soulDrawList);// Soul menu drawn over the equipment background
        }

        // A white frame around the clip area; the edges are kept in virtual units.
        if ((f == 2) || (f == 3)) {
            // ARMS menu, lets build the Quad
            menuRight = convertXToVirtual(R_ClipW - 3);
            menuLeft = convertXToVirtual(2);

            // Vertical coordinates
            menuTop = convertYToVirtual(2);
            menuBottom = convertYToVirtual(R_ClipH - 4);
            Renderer_DrawRectVirtual(0, 0, convertXToVirtual(R_ClipW - 1), convertYToVirtual(R_ClipH - 1), 0x00FFFFFF);
        }
    }

    /**
     * Resets map scrolling and shows only BACK on menu 16.
     */
    void Menu_SetupMapMenu() {
        map.mapScroll = 0;
        FE_ResetMenu();
        Menu_SetupTitle("");
        if (currentMenu == 16)
            Menu_SetupSoftKeys(4);
        else
            Menu_SetupSoftKeys(131076);
        if (ai.playerInWater == true)
            AI.playerMapY -= 4000;
    }

	short[] gameStringIndexes;

	/**
	 * Checked at the top of Menu_Update together with the back key.
	 */
	boolean forceGoBack = false;	// If true, the system will go back to the previous screen no matter what
	// previous menu list
	int[] prevMenu = new int[Menu_Max];

	// Total play time, in milliseconds
	static long gameTime;

	/**
	 * Updates the completion label and scrolls the map 16 units per left or right press.
	 */
	void Menu_UpdateMapMenu()
	{
	    Menu_flags[0] = 262148;
	    Menu_y[0] = 400;
	    Menu_x[0] = 0;
	    // Completion comes from map.percenthi and map.percentlo, joined with a dot.
	    Menu_Strings[0] = Menu_GetResourceString(TEXT_PERCENT_COMPLETE) + ": " + map.percenthi + "." + map.percentlo + "%";

	    // Left adds and right subtracts, moving the view the opposite way to the key.
	    if((debounceKeyMap & KEY_LEFT) != 0)
	        map.mapScroll += 16;
	    if((debounceKeyMap & KEY_RIGHT) != 0)
	        map.mapScroll -= 16;
	}

	/**
	 * About page 7 leads to the legal page 29; any other about page leads to the main menu.
	 */
	void Menu_UpdateAboutMenu()
	{
	    if((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0)
	        return;

	    if(currentMenu == 7)
	        nextMenu = 29;
	    else
	        nextMenu = 1;
	}

	/**
	 * Advances one help page per selection; on the last page (35) it sets the back link and forces
	 * back.
	 */
	void Menu_UpdateHelpMenu()
	{
	    if((debounceKeyMap & (KEY_SELECT | KEY_SOFT1 | KEY_GREEN)) == 0)
	        return;

	    if(currentMenu == 35)
	    {
	        // Last help page: return to the menu matching the current state
	        if(currentState == eGameState_Frontend)
	            prevMenu[currentMenu] = 1;
	        else
	            prevMenu[currentMenu] = 11;
	        // Menu_Update acts on it in the next frame, returning to menu 1 in the front end or 11
	        // in game.
	        forceGoBack = true;
	    }
	    else
	    {
	        // Pages 32 to 34 go to the next page.
	        nextMenu = currentMenu + 1;
	    }
	}

	/**
	 * Shared across calls, so a string from Game_GetStringFromCharBuffer must be taken with
	 * toString before the next call reuses the buffer.
	 */
	static StringBuffer tempStringBuffer = new StringBuffer();
	/**
	 * Font sheets hold 32 glyphs per row; Renderer_DrawChar uses this count as a literal.
	 */
	static final int CHARS_ACROSS_FONT_IMAGE = 32;

	/**
	 * Whole TGA file from loadTGA; createImageFromRawData sets it to null after the image is
	 * built.
	 */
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

	/**
	 * Builds string ID from a shared char buffer between charBufferIndexes[ID] and [ID + 1]. An
	 * empty string or one starting with '!' returns null, so callers treat '!' as a missing entry.
	 */
	String Game_GetStringFromCharBuffer(char[] charBuffer, short[] charBufferIndexes, int ID)
	{
	    String returnStr;
	    int Start, End;

	    Start = charBufferIndexes[ID];
	    End = charBufferIndexes[ID+1];
	    // Strings starting with '!' or empty ones count as missing
	    if((Start==End)||(charBuffer[Start]=='!')) return(null);
	    // Clears up to 1000 characters left from the previous call.
	    tempStringBuffer.delete(0, 1000);

	    char ch = 0;
	    for(int i=Start; i<End; i++)
	    {
	        ch=charBuffer[i];
	        // Keeps the low 8 bits, since the buffer holds file bytes widened to char.
	        ch&=0xff;
	        tempStringBuffer.append(ch);
	    }
	    returnStr = tempStringBuffer.toString();
	    return(returnStr);
	}

	/**
	 * Strings come from the language loaded by Game_LoadLanguage; the TEXT_* constants are indexes
	 * into it.
	 */
	String Menu_GetResourceString(int ID)
	{
		return Game_GetStringFromCharBuffer(gameStrings, gameStringIndexes, ID);
	}

	/**
	 * Common setup for centred menus: clears elements, loads the background, makes all elements
	 * white medium and centred, spaces 31 rows evenly so MenuLength rows sit centred, and sets
	 * SELECT and BACK.
	 */
	void Menu_SetupGenericMenu(int BackgroundIndex, int MenuLength)
	{
	    FE_ResetMenu();

	    Menu_LoadBackground(BackgroundIndex);

	    Menu_SetAllFlagsInMenu(260);

	    Menu_SetXCoords(-1, 0, 30);

	    // Overwritten below; the centred start is computed from the menu height.
	    int startYCoord = V_H >> 1;
	    int menuHeight;

	    // Row step is the font height times 450/256: 3584 * 450 >> 8 = 6300, so five rows take
	    // 31500.
	    menuHeight = MenuLength * (Renderer_GetFontHeightVirtual(0) * 450) >> 8;
	    // Subtraction binds before the shift: (75776 - 31500) >> 1 = 22138.
	    startYCoord = V_H - menuHeight>>1;

	    // Every element from 0 to 30 gets a row position, even those left empty.
	    Menu_SetYCoords(startYCoord, (Renderer_GetFontHeightVirtual(0) * 450) >> 8, 0, 30);
	    // Default keys; many setup methods call Menu_SetupSoftKeys again afterwards.
	    Menu_SetupSoftKeys(196612);
	}

	/**
	 * Draws the current event page: wrapped white lines from the top-left of the frame, then SKIP
	 * and NEXT when more pages may follow, or only OK otherwise.
	 */
	void Menu_RenderEvent(boolean displayFastForwardMessage)
	{
	    int X,Y;
	    int textColor=0xFFFFFF;
	    int counter;
	    String fastForwardMessage;
	    String bottomMessage;

	    int font = SMALL_FONT;
	    // Text starts 1000 units inside the frame edges set by Menu_RenderBackground.
	    Y=menuTop + 1000;
	    X=menuLeft + 600;

	    if(eventStr!=null)
	    {
	        for(counter=0;counter<eventStr.length;counter++)
	        {
	            // Each call returns the y below the last line drawn, so lines stack down the page.
	            Y=Renderer_DrawTextMultipleVirtual(eventStr[counter], font, RTA_X, textColor, X,Y,menuRight-menuLeft);
	        }

	        if(displayFastForwardMessage)
	        {
	            fastForwardMessage = Menu_GetResourceString(TEXT_SKIP);
	            bottomMessage = Menu_GetResourceString(TEXT_NEXT);
	        }
	        else
	        {
	            fastForwardMessage = "";
	            bottomMessage = Menu_GetResourceString(TEXT_OK);
	        }
	        // RTA_XR + RTA_YB puts the skip text at the bottom right; x and y are ignored.
	        Renderer_DrawTextVirtual(fastForwardMessage, MEDIUM_FONT, RTA_XR + RTA_YB, textColor, 0, 0);
	        Renderer_DrawTextVirtual(bottomMessage, MEDIUM_FONT, RTA_YB, textColor, 1000, 0);
	    }
	}

	/**
	 * Puts the title in element 29, centred, one font height below menuTop and not selectable.
	 */
	void Menu_SetupTitle(String Title)
	{

	    Menu_Strings[29] = Title;
	    FE_AlignMenu(29, 1, 4);
	    // Set after FE_AlignMenu because that call always overwrites Menu_y.
	    Menu_y[29] = menuTop + Renderer_GetFontHeightVirtual(0);
	    Menu_flags[29] = 262144;
	}

	/**
	 * Menu 7 shows label and value pairs; pages 29 to 31 show one wrapped block.
	 */
	void Menu_SetupAboutMenu()
	{
	    Menu_SetupGenericMenu(2, 7);

	    if(currentMenu == 7)
	    {
	        // About Screen
	        Menu_Strings[0] = Menu_GetResourceString(TEXT_VENDOR);
	        // Values come from the application properties through theApp.getProperty.
	        Menu_Strings[1] = theApp.getProperty("MIDlet-Vendor");
	        Menu_Strings[2] = Menu_GetResourceString(TEXT_APPLICATION_NAME) ;
	        Menu_Strings[3] = theApp.getProperty("MIDlet-Name");
	        Menu_Strings[4] = Menu_GetResourceString(TEXT_VERSION_NUMBER) ;
	        Menu_Strings[5] = theApp.getProperty("MIDlet-Version");
	        Menu_Strings[6] = Menu_GetResourceString(TEXT_DEVELOPER) ;
	        Menu_Strings[7] = "EXAMPLE STUDIO";

	        Menu_SetAllFlagsInMenu(262404);
	        // Odd elements hold values and use the small font (262401); the even labels keep the
	        // medium font (262404).
	        for(int i=1; i < 8; i += 2)
	            Menu_flags[i] = 262401;
	        Menu_SetupSoftKeys(131076);
	        }
	    else
	    {
	        // Legal Screen
	        Menu_Strings[0] = "(c) 2008 Example Publisher. All rights reserved. Developed by Example Studio. Published by Example Publisher.  CASTELVANIA ARIA OF SORROW is a trade mark of Example Publisher. Distributed in EMEA & Oceania by Example Distributor. Terms of Use at www.distributor.example." ;

	        // 2359553 is wrapped, not selectable, white, small font.
	        Menu_SetAllFlagsInMenu(2359553);
	        Menu_SetupSoftKeys(65540);
	    }

	    Menu_SetupTitle(Menu_GetResourceString(TEXT_ABOUT));
	    pointerOn = false;
	}

	/**
	 * One help page per menu: 32 shows TEXT_HELP1, 33 and 34 show TEXT_HELP2 and TEXT_HELP3, 35
	 * shows TEXT_HELP5.
	 */
	void Menu_SetupHelpMenu()
	{

	    Menu_SetupGenericMenu(2, 8);

	    int stringIndex;

	    // Pages between 32 and 35 are offset from TEXT_HELP2: menu 34 shows TEXT_HELP2 + 1.
	    if(currentMenu==32)
	        stringIndex=TEXT_HELP1;
	    else if(currentMenu==35)
	        stringIndex=TEXT_HELP5;
	    else
	        stringIndex=TEXT_HELP2+currentMenu-33;

	    Menu_Strings[0] = Menu_GetResourceString(stringIndex);

	    // Set flags
	    Menu_flags[0] = 2359553;
	    Menu_y[0] = menuTop + 1000;

	    // NEXT and BACK on every page, replaced by OK and BACK on the last one.
	    Menu_SetupSoftKeys(131076);
	    if(currentMenu==35)
	    {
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
		// Example with B_W 128 and R_ClipL 24: 88 becomes 88 * 128 / 176 + 24 = 88.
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
		// Scales by the width ratio, not the height, so both axes keep the same scale.
		vy = vy * B_W / 176 + R_ClipT;
		return vy;
	}

	/**
	 * Scales a size from the 176 layout to 128 pixels without adding an offset: 45 becomes 32.
	 */
	int Menu_Convert176Coord(int val)
	{
		return val * 128 / 176;
	}

	/**
	 * Draw a sequence of bitmaps, text, lines and rects described by an array of
	 * commands: 0 colour, 1 font, 2 bitmap, 3 clipped bitmap, 4 text, 5 line,
	 * 6 filled rect, 7 rect, 8 rect with open corners.
	 */
	void Renderer_DrawSequence(int sprite, short[] array)
	{
		// Walks the command array, keeping the current colour and font between commands. Types
		// above 1 read an x,y pair first, types 3 and 5 to 8 read more values, and types 0 and 1
		// read one value.
		int colour = 0;
		int x = 0;
		int y = 0;
		int font = 0;
		int i = 0;

		// Nothing is drawn when no sprite is loaded.
		if(sprite == 0 || array == null)
			return;

		int len = array.length;
		while(i < len)
		{
			// A type outside 0 to 8 reads its x,y pair and draws nothing.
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
				// Sizes and source offsets are scaled but not shifted: the soul list entry 45, 56,
				// 232, 0 becomes 32 by 40 from x 168.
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
				// Types 6 to 8 give a second corner; width and height are the difference between
				// the two corners.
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
				// Four lines that stop one pixel short of each corner, so the corners stay open.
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
				// 11264 (0x2C00) gives 0x580000 and 32767 gives 0xF8F8F8; each 5-bit field lands
				// in the top bits of its byte.
				colour = ((colour & 0x1f) << 3) + ((colour & 0x3e0) << 6) + ((colour & 0x7c00) << 9);
				continue;
			}
			if(type == 1)
			{
				font = array[i++];
			}
		}
	}

	/**
	 * Builds the stats screen: HP and MP, time, completion and gold at the left, attributes in a
	 * right column, level and experience at the top right, and the selectable entries 15 to 21
	 * that Menu_UpdateStatsMenu reads.
	 */
	void Menu_SetupStatsMenu()
	{
	    // Row step in virtual units, about one medium line plus a gap.
	    int h = 4095;
	    ai.Player_CalcAttributes(false);
	    FE_ResetMenu();
	    Menu_LoadBackground(0);
	    Menu_SetAllFlagsInMenu(266500);
	    // Sets a default x for elements 0 to 32, soft-key slots included; Menu_SetupSoftKeys below
	    // repositions those.
	    Menu_SetXCoords(2500, 0, 32);

	    Menu_Strings[0] = "HP: " + ai.playerhp + "/" + ai.playermaxhp;
	    int y = 37000;
	    Menu_y[0] = y;
	    y += h;
	    Menu_Strings[1] = "MP: " + ai.playermp + "/" + ai.playermaxmp;
	    Menu_y[1] = y;

	    Menu_SetXCoords(2500, 22, 24);
	    // Time, completion and gold continue the HP and MP column two rows lower.
	    Menu_SetYCoords(37000 + (h << 1), h, 22, 24);
	    // gameTime is in milliseconds; 3725000 gives 1, 2 and 5, shown as 1:2:5 since no padding
	    // is added.
	    long hours = gameTime / 3600000L;
	    long mins = gameTime % 3600000L / 60000L;
	    long secs = gameTime % 60000L / 1000L;
	    Menu_Strings[22] = Menu_GetResourceString(TEXT_TIME) + " " + hours + ":" + mins + ":" + secs;
	    Menu_Strings[23] = Menu_GetResourceString(TEXT_RATE) + " " + map.percenthi + "." + map.percentlo + "%";
	    Menu_Strings[24] = Menu_GetResourceString(TEXT_GOLD) + " " + ai.playerGold;

	    Menu_Strings[7] = Menu_GetResourceString(TEXT_ATT) + AI.playerTotalAttr[0];
	    Menu_x[7] = 42000;
	    Menu_y[7] = 35000;
	    Menu_Strings[8] = Menu_GetResourceString(TEXT_DEF) + AI.playerTotalAttr[1];
	    Menu_x[8] = 42000;
	    Menu_y[8] = 35000 + h;

	    // Attributes 2 to 5 follow attack and defence in the same right column.
	    Menu_SetYCoords(35000 + (h << 1), h, 2, 6);
	    Menu_SetXCoords(42000, 2, 7);
	    int i;
	    for(i = 2; i < 6; i++)
	        Menu_Strings[i] = Menu_GetResourceString(TEXT_STR + i - 2) + AI.playerTotalAttr[i];

	    Menu_SetXCoords(57000, 9, 14);
	    Menu_SetYCoords(4000, h, 9, 14);
	    // 278788 is 0x44104: centred around x, not selectable, white, medium; the value rows
	    // switch to small font below.
	    Menu_SetFlagsInMenu(278788, 9, 14);
	    Menu_Strings[9] = "LV";
	    Menu_Strings[10] = "" + AI.playerLevel;
	    Menu_Strings[11] = exptext[language];
	    Menu_Strings[12] = "" + ai.playerExperience;
	    Menu_Strings[13] = nexttext[language];
	    Menu_Strings[14] = "" + (AI.playerNextExperience - ai.playerExperience);
	    Menu_flags[10] = 278785;
	    Menu_flags[12] = 278785;
	    Menu_flags[14] = 278785;

	    // 4356 makes these rows selectable, left-aligned, white and medium.
	    Menu_SetFlagsInMenu(4356, 15, 21);
	    Menu_SetXCoords(7000, 15, 21);
	    h = 3159;
	    // Step 3159 * 6 / 4 = 4738.
	    Menu_SetYCoords(2000, h * 6 / 4, 15, 21);
	    for(i = 0; i < 6; i++)
	        Menu_Strings[15 + i] = Menu_GetResourceString(TEXT_SOULSET + i);
	    Menu_Strings[21] = Menu_GetResourceString(TEXT_MAIN_MENU);
	    Menu_SetupSoftKeys(196612);
	}

    /**
     * Two bytes per character code from 192 upward: the glyph drawn first, and a second glyph
     * placed relative to it or 0 for none. Renderer_DrawChar and Renderer_GetCharWidth read it at
     * (code - 192) * 2.
     */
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

	/**
	 * Font cell sizes in pixels; glyph positions in the sheets are multiples of these.
	 */
	static final int MEDIUM_FONT_WIDTH = 6;
	static final int MEDIUM_FONT_HEIGHT = 7;
	static final int SMALL_FONT_WIDTH = 5;
	static final int SMALL_FONT_HEIGHT = 5;

	/**
	 * 96 widths per font, the medium font first; Renderer_GetCharWidth reads font * 96 + code -
	 * 32.
	 */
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
	/**
	 * Colour indexes into fontSprites; drawString turns any value outside 0 to 6 into 0.
	 */
	static final int RED = 1;
	static final int BLUE = 2;
	static final int GREEN = 3;
	static final int CYAN = 4;
	static final int MAGENTA = 5;
	static final int YELLOW = 6;
	static final int NUM_COLOURS = 7;

	/**
	 * RFIimage slot of each font sheet per colour index, filled by Renderer_FontOpen.
	 */
	static byte[][] fontSprites = new byte[NUM_FONTS][NUM_COLOURS];

	/**
	 * Indexed by font number: medium 0, small 1.
	 */
	static final byte[] fontHeights = {MEDIUM_FONT_HEIGHT, SMALL_FONT_HEIGHT};
	static final byte[] fontWidths = {MEDIUM_FONT_WIDTH, SMALL_FONT_WIDTH};

	// The sprite that's currently loaded
	static Image loadedSprite;
	/**
	 * Output of createImageFromRawData; the RFM loaders move them into RFIimage and set them to
	 * null.
	 */
	static Image whiteLoadedSprite;

	static final int BORDER = 2;

	Graphics canvasGraphics;
	Graphics currentDrawGraphics;

	Image pImage;

	/**
	 * Virtual width is 1 << 16, so virtual x 32768 is the centre whatever the pixel width.
	 */
	static final int V_W = 65536;
	static final int V_SHIFT = 16;
	/**
	 * One pixel in virtual units: 65536 / 128 = 512.
	 */
	int virtualPixelWidth;

	// Force all text to be uppercase, regardless of original string
	boolean forceUppercase;

	int physicalScreenWidth;

	/**
	 * Alignment bits for Renderer_DrawText; RTA_XC asks drawString to centre the line.
	 */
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

	int textWidth;
	int renderFrame;

	static final int TGA_MIRROR_NONE = 0;
	static final int TGA_MIRROR_BELOW = 1;
	static final int TGA_MIRROR = 2;

	/**
	 * When set before a TGA load, a second all-white copy of the image is made and stored in its
	 * own slot.
	 */
	static boolean createExtraWhiteTGA;

    /**
     * Text for the next clear-screen frame; paint draws it once and sets it back to null.
     */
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

    /**
     * State shared by the static PNG builder: the write position, chunk starts for CRCs, and the
     * running Adler sums.
     */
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

    /**
     * Must run before anything converts virtual coordinates, because V_H depends on B_W and B_H.
     */
    void Renderer_initClass(SorrowMIDlet app)
    {
		theApp = app;
		setDisplay();
		currentDrawGraphics = canvasGraphics;
		// 148 * 65536 / 128 = 75776.
		V_H = B_H*V_W/B_W;
    }

    /**
     * Fixes the backbuffer at 128 by 148 pixels; Renderer_SetVars centres it in the canvas.
     */
    void setDisplay()
    {
    	setFullScreenMode(true);
		B_W = 128;
		B_H = 148;
    }

	/**
	 * Saves the current bottom so Renderer_Reset_R_ClipB can restore it.
	 */
	void Renderer_Set_R_ClipB(int newClipBottom)
	{
	    // Bank normal clip region...
	    Normal_R_ClipB = R_ClipB;

	    // set up new one
	    R_ClipB = newClipBottom;
	}

	/** Lines produced by createSplitStrings */
	static String[] outputStrings = new String[30];

	/** Virtual screen Width */
	// The width of the backbuffer, in pixels.
	//Canvas width and height
	int B_W;

	/** Virtual screen Height */
	// The height of the backbuffer, in pixels.
	int B_H;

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

	/**
	 * CRC-32 lookup table for the reflected polynomial 0xEDB88320, which calc_crc uses for PNG
	 * chunk checksums.
	 */
	static int[] crc_table = new int[256];

	static {
		// Each entry is byte n passed through eight shift-and-xor steps.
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

	/**
	 * Restores the bottom saved by Renderer_Set_R_ClipB.
	 */
	void Renderer_Reset_R_ClipB()
		{
		R_ClipB = Normal_R_ClipB;
		}

	/**
	 * Called on every state change so the clip rectangle follows the current canvas size.
	 */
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
		// Centres the backbuffer: a 176 by 208 canvas gives offsets 24 and 30, clip left 24, right
		// 152, top 30, bottom 178.
		R_XOff = (R_CellScrW - B_W) / 2;
		R_YOff = (R_CellScrH - B_H) / 2;

		R_ClipL = R_XOff;
		R_ClipR = R_ClipL + B_W;
		// On a canvas narrower than B_W the full canvas width is used; the vertical test below
		// does the same for height.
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
		// Derived from B_W: 512 for one pixel and a 1024 border for two.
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
		// Slot 0 never holds an image, so it works as no sprite.
		if (spr == 0)
			{
			return;
			}

		Graphics g;
		if (RFIimage[spr] == null)
			{
			return;
			}

		// Draws one rectangle of a sprite sheet. The clip limits output to the destination, and
		// the whole image is offset so source point (ImageIX, ImageIY) lands at (ImageL, ImageT).
		g = currentDrawGraphics;
		int ImageR, ImageB;
		// Parts wholly outside the clip area are skipped; the height is cut at the clip bottom.
		ImageR = ImageL + ImageW;
		ImageB = ImageT + ImageH;

		/** If it is out of Draw range, do not perform Draw process */
		if (ImageR >= R_ClipL && ImageL < R_ClipR
				&& ImageB >= R_ClipT && ImageT < R_ClipB)
			{
			/** Screen end H pixel calculation */
			if (ImageT + ImageH >= R_ClipB)
				{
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
		// A missing image draws nothing.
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
		// Coordinates are converted from virtual units to pixels inside the clip area before
		// drawing.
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
		// Converts a virtual width to pixels: 32768 gives 64 when B_W is 128.
		if (width != -1)
			{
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
		// Only the low four bits select the glyph set; bit 32 (flash) stays in Font for
		// drawString.
		int Fontdrawn = Font & 0x0f;

		// Repeated per branch below, so the width is always from the same font.
		stringWidth = Renderer_GetStringWidth(pStr, Fontdrawn);

		//right alignment
		if ((Align & 2) != 0)
			{
			stringWidth = Renderer_GetStringWidth(pStr, Fontdrawn);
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
			// -1 makes drawString centre the text across B_W.
			X = -1;
			}

		//vertical center alignment
		if ((Align & 4) != 0)
			{
			// Centres vertically within B_H, measured from the given y.
			Y = ((B_H - Y) >> 1) + R_ClipT;
			}

		//vertical bottom alignment
		if ((Align & 8) != 0)
			{
			// One and a half font heights above the bottom: 148 - 10 = 138 plus R_ClipT for the
			// medium font.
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
			forceUppercase = true;
			}
		else
			{
			forceUppercase = false;
			}

		// The RGB value passes as drawString's colour index, so any value outside 0 to 6, such as
		// 0xffffff, selects colour 0.
		drawStringWithOutline(pStr, X, Y, currentDrawGraphics, Font, colour, Font);
		}

	/**
	 * x and y are virtual; alignment bits can still replace them in Renderer_DrawText.
	 */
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

		// maxWidth 0 wraps at the clip width.
		splittedlines = createSplitStrings(pStr, outputStrings, Font, 0);

		// Wrapped text reports the full width so layout code treats it as spanning the screen.
		if (splittedlines > 1)
			{
			H = FontH * splittedlines;
			W = 65535;
			}
		else
			{
			H = FontH;
			W = convertCoordToVirtual(Renderer_GetStringWidth(pStr, Fontdrawn));
			}

		// Width and height each have to fit in 16 bits, so full width is given as 65535.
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
		// Pixel width converted to virtual units: 32 pixels give 16384.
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

	/**
	 * Empties the image table and reloads the font sheets, so fonts take the first free slots
	 * after each reset.
	 */
	void RFM_Open()
		{
		/** Initialization of table that manages images of print data, etc. */
		RFM_IEmptyLib();

		Renderer_FontOpen();
		}

	void RFM_Close()
		{
		// Clears the table from the top down and then once more through RFM_IEmptyLib.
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
		// Drops the reference; memory is freed only when collection runs.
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
		Image image;
		int Index;
		// load the image from arhive
		image = loadImage(archive, pFileName);

		// A missing file gives 0, which the draw methods treat as no image.
		if (image == null)
			{
			return 0;
			}

		// Takes the lowest free slot, starting at 1.
		Index = RFM_IFindSlot();

		RFIimage[Index] = image;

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
		// Mutable image: only images from this method can become a draw target through
		// Renderer_SetDrawTarget.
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
		// MIDP throws IllegalStateException from getGraphics on immutable images, so DrawLoc must
		// name an image made by RFM_ICreate; 0 selects the canvas.
		if (DrawLoc != 0)
			{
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
		int slot, whiteSlot = 0;
		// Reads the TGA into tgaData and its size and offsets into the tga fields.
		loadTGA(archive, pFileName);

		// Index 256 marks no real colour index transparent except 0, as createTransparencyForPNG
		// clears every multiple of this step.
		Renderer_CreateImageTGAarray(tgaData, 256, mirror);
		slot = RFM_IFindSlot();

		RFIimage[slot] = loadedSprite;
		// The white copy gets the next free slot, which the caller finds in the high 16 bits of
		// the result.
		if (createExtraWhiteTGA)
			{
			whiteSlot = RFM_IFindSlot();
			RFIimage[whiteSlot] = whiteLoadedSprite;
			}


		loadedSprite = null;
		whiteLoadedSprite = null;
		createExtraWhiteTGA = false;

		// Exceptions from the sleep are ignored.
		try {
			System.gc();
			Thread.sleep(50);
			}
		catch (Exception ex) {
			}
		// Slot 5 with white copy 6 returns 5 + (6 << 16) = 393221.
		return slot + (whiteSlot << 16);
		}

	/**
	 * Builds a sprite from raw palette data with a 24-bit palette. Metablocks are drawn pixel by
	 * pixel over a background; everything else goes through the PNG builder.
	 */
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
		// Stores the built image in the next free slot.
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
	 * @param collectGarbage Run garbage collection afterwards ..... (I)
	 */
	void RFM_IUnload(int sprite, boolean collectGarbage)
		{
		/** Drawing on the bitmap itself is prohibited */
		if (sprite == 0)
			return;

		// Slot 0 is never cleared, since it holds no image.
		RFIimage[sprite] = null;
		if (collectGarbage == true)
			theApp.garbageCollect();
		}

	/**
	 * Find a field in the image management table
	 *
	 * @return returns the image site number
	 */
	int RFM_IFindSlot()
		{
		// Starts at 1 so 0 can mean no image.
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

		// 0xffff is returned when slots 1 to 255 are all taken.
		return 0xffff;
		}

	/**
	 * Initialize the vacant seats in the image management table
	 */
	void RFM_IEmptyLib()
		{
		// Clears all 256 entries, slot 0 included.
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
		// Maps 0..65536 onto the clip width with rounding: 32768 * 128 = 4194304, which shifts
		// down to 64, plus R_ClipL.
		int intPart;
		intPart = n;

		intPart = (intPart * R_ClipW);
		// Bit 15 of the product is the first fraction bit, so halves round up.
		if ((intPart & 32768) != 0) // Round function
			{
			intPart = intPart + 65536;
			}
		return ((intPart >> 16) + R_ClipL);
		}

	/**
	 * Uses R_ClipW, not the height, because virtual units are based on the width: V_H 75776 maps
	 * to 148 pixels.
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
	 * Converts a length, without adding a clip offset.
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
		// Busy-waits until the deadline, blocking the calling thread for the whole time.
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
		// Loads resName.png from the archive and decodes it; a zero size means missing and returns
		// null.
		Image image = null;

		resName = resName + ".png";

		// The call with a null buffer and true only returns the file size.
		int size = theApp.fileLoad(archive, resName, null, true, 0, 0); // to get the file size

		if (size == 0)
			return null;

		// read the data of the file
		byte[] data = new byte[size];
		theApp.fileLoad(archive, resName, data, false, 0, 0);

		// create an image
		image = Image.createImage(data, 0, data.length);
		// Drops the file bytes once the image is decoded.
		data = null;

		return image;
		}

	protected void hideNotify()
		{
		// Canvas calls this when the screen is hidden; pausing is left to theApp.
		theApp.pauseApp();
		}

	protected void showNotify()
		{
		// Resets the trial reference time so the time the canvas was hidden is not taken off the
		// trial.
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
		// The text is drawn on the next paint; a null string only forces a repaint.
		clearScreenImmediateString = str;
		Renderer_RepaintNow();
		}

	/**
	 * Actual processing of screen clearing (halting)
	 */
	void Game_ClearScreenImmediate1(Graphics g)
		{
		// Called from paint with the canvas Graphics.
		if (g == null)
			{
			return;
			}
		// Black background
		g.setColor(0);
		// Fills only the clip area; Game_RenderBorder is not called on this path.
		g.fillRect(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
		// Align 5 is RTA_XC | RTA_YC, centring the text.
		Renderer_DrawTextVirtual(clearScreenImmediateString, 0, 5, 0xffffff, 0, 0);
		}

	void garbageCollect()
		{
		System.gc();
		}

	/**
	 * Inverse of convertXToBuild: 64 pixels right of R_ClipL gives 32768 when B_W is 128.
	 */
	int convertXToVirtual(int x)
		{
		x -= R_ClipL;
		return convertCoordToVirtual(x);
		}

	/**
	 * One pixel is 65536 / B_W units: 2 pixels give 1024.
	 */
	int convertCoordToVirtual(int n)
		{
		return (n << 16) / B_W;
		}

	/**
	 * Rounds up when the fraction reaches one half: 384 * 128 = 49152, bit 15 set, so the result
	 * is 1.
	 */
	int convertVirtualToCoord(int n)
		{
		int intPart;
		intPart = n * B_W;
		int fraction = intPart & 0xffff;
		if (fraction > 32767)
			{
			intPart += 65536;
			}
		return (intPart >> 16);
		}

	/**
	 * Uses B_W for y too, matching convertYToBuild.
	 */
	int convertYToVirtual(int y)
		{
		y -= R_ClipT;
		return convertCoordToVirtual(y);
		}

	/**
	 * Sets the screen-off count to 5 and repaints a black screen with empty text at once.
	 */
	void Renderer_SetScreenOff()
		{
		// Game_RenderCurrentState draws black instead of the state while this is above 0.
		RL_ScreenOffCount = 5;
		Game_ClearScreenImmediate("");
		}


	/**
	 * Fills the whole canvas, not just the clip area.
	 */
	void Renderer_ClearScreen()
		{
		Graphics g = currentDrawGraphics;
		// Black background
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		}

	/**
	 * TGA rows are passed as upside down, so the image builder reads them from the last row up.
	 */
	void Renderer_CreateImageTGAarray(byte[] data, int transparentPixel, int mirror)
		{
		//call generic function
		int dx = tgaWidth;
		int dy = tgaHeight;
		createImageFromRawData(dx, dy, 256, data, data, transparentPixel, 0, tgaPixelDataOffset, tgaPaletteOffset, true, mirror, 24);
		}

	/**
	 * TCM layout: width at 0 and height at 2 (little-endian), colour count at 4, then a
	 * 2-byte-per-colour palette and the pixels.
	 */
	void Renderer_CreateImageTCMarray(byte[] data, int transparentPixel, int mirror)
		{
		// readShortFromByteArray is little-endian.
		int dx = readShortFromByteArray(data, 0);
		int dy = readShortFromByteArray(data, 2);
		int colours = data[4] & 0xff;
		if (colours == 0)
			colours = 256;
		// 0 colours means 256; 16 colours put the pixels at 5 + 32 = 37.
		int pixels = 5 + colours * 2;

		//call generic function
		createImageFromRawData(dx, dy, colours, data, data, transparentPixel, 0, pixels, 5, false, mirror, 16);
		}

	/**
	 * Little-endian: bytes 2C 01 00 00 give 300.
	 */
	int readIntFromByteArray(byte[] newArray, int offset)
		{
		int numberToRead;
		numberToRead = newArray[offset + 0] & 0xff;
		numberToRead += (newArray[offset + 1] & 0xff) << 8;
		numberToRead += (newArray[offset + 2] & 0xff) << 16;
		numberToRead += (newArray[offset + 3] & 0xff) << 24;
		return numberToRead;
		}

	/**
	 * Little-endian: bytes 80 00 give 128.
	 */
	short readShortFromByteArray(byte[] newArray, int offset)
		{
		short numberToRead;
		numberToRead = (short) (newArray[offset + 0] & 0xff);
		numberToRead += (newArray[offset + 1] & 0xff) << 8;
		// The result is a short, so 32768 and up come out negative.
		return numberToRead;
		}


	/**
	 * Reads the whole file into tgaData and records width, height and the palette and pixel
	 * offsets for Renderer_CreateImageTGAarray.
	 */
	void loadTGA(String archive, String thisFileName)
		{
		thisFileName = thisFileName + ".tga";
		// The first call with true returns only the file size.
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
		// Assumes a 256-entry 3-byte palette right after the header and ID field.
		tgaPixelDataOffset = tgaPaletteOffset + 256 * 3;
		}

	/**
	 * Looks up the palette colour of pixel (x, y) in the loaded TGA and returns it as 0xRRGGBB.
	 */
	int Renderer_GetTGAPixel(int x, int y)
		{
		// Rows are tgaWidth bytes long, one byte per pixel.
		int colourindex = tgaPixelDataOffset + x + y * tgaWidth;
		colourindex = tgaData[colourindex] & 0xff;
		// there are 3 bytes per colour in the palette so multiply by 3
		colourindex += colourindex << 1;

		colourindex += tgaPaletteOffset;

		// mask out the bytes, Java bytes are signed
		int colour = tgaData[colourindex++] & 0xff;
		// Palette entries are stored blue first, so green moves to bits 8 to 15 and red to bits 16
		// to 23.
		colour += (tgaData[colourindex++] & 0xff) << 8;
		colour += (tgaData[colourindex++] & 0xff) << 16;
		return colour;
		}

	/**
	 * Like loadTCM but for the TCM layout; thisFileName is changed in place by the extension
	 * append.
	 */
	void loadTCM(String archive, StringBuffer thisFileName, int mirror)
		{
		byte[] data = null;
		thisFileName.append(".tcm");

		// The first call returns the size used to allocate the buffer.
		int readAmount = theApp.fileLoad(archive, thisFileName.toString(), data, true, 0, 0);
		data = new byte[readAmount];
		theApp.fileLoad(archive, thisFileName.toString(), data, false, 0, 0);

		Renderer_CreateImageTCMarray(data, 256, mirror);
		data = null;
		theApp.garbageCollect();
		}

	/**
	 * Running Adler-32 sums of the uncompressed data, kept between the two copyPixelData calls of
	 * a mirrored image.
	 */
	static int adler1 = 1, adler2 = 0;

	/**
	 * Template copied by createHeaderForPNG; width and height are patched into it.
	 */
	static final byte[] PNG_header = {
		(byte) 0x89, (byte) 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52,
		0, 0, 0, 0, 0, 0, 0, 0, 0x08, 0x03, 0, 0, 0};

	/**
	 * Appended by createFooterForPNG to end the file.
	 */
	static final byte[] PNG_End = {
		0, 0, 0, 0,
		0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

	/**
	 * Bit values combined in copyPixelData's flips argument.
	 */
	static final int FLIP_PNG_NONE = 0,
			FLIP_PNG_X = 1,
			FLIP_PNG_Y = 2;

	static final int NUMBER_OF_TUNES = 5;

	/**
	 * Values of currentGameControlState; 1 and 6 run Menu_Update, 3 runs the event text.
	 */
	static final int eGameControlState_Normal = 0;
	static final int eGameControlState_Menu = 1;
	static final int eGameControlState_Event = 3;
	static final int eGameControlState_GameOver = 6;

	static final int SHOP_ACTIVE_FLAG = 1;

	static final byte FORCED_NOWHERE = 0;
	static final byte FORCED_OFF_TOP = 1;
	static final byte FORCED_OFF_LEFT = 2;
	static final byte FORCED_OFF_RIGHT = 3;
	static final byte FORCED_OFF_BOTTOM = 4;
	/**
	 * Event page state: eventPages is how many screens can be skipped with the right soft key and
	 * eventScreen is the one shown.
	 */
	static byte eventPages = 0;
	static byte eventStringIndex = 0;
	static byte eventScreen = 0;
	static final byte DRACULA_DEAD_TIMER = 15;
	static boolean draculaLevel;
	static boolean isSave;

	/**
	 * Not read by the shown code.
	 */
	static int newLevelPlayerScreenY;
	static int newLevelPlayerScreenX;
	static int newLevelScreenY;
	static int newLevelScreenX;
	static int oldLevelXAdjust;
	static int oldLevelYAdjust;

	static final int STATS_PLAYER_STATS = 0;
	static final int STATS_SOULS = 1;
	static final int NUM_STAT_SCREENS = 2;
	static long gameStartTime;
	static int percentCompleted;

	/**
	 * HUD sprite slots and position; the text box uses left, middle and right pieces.
	 */
	int hudSprite;
	int hudXVirtual;
	int hudYVirtual;
	int hudY;
	int Hud_TextBoxTimer;
	int textBoxLeftSprite;
	int textBoxRightSprite;
	int textBoxMidSprite;
	int playerHpDrawn;
	int playerMpDrawn;

	/**
	 * HUD layout in virtual units.
	 */
	static final int TEXT_BOX_Y = 1000;
	static final int LARGE_TEXT_BOX_Y = 10000;
	static final int LARGE_TEXT_BOX_HEIGHT_ADD = 2500;
	static final int TEXT_BOX_BORDER = 500;
	static final int TEXT_BOX_BACK_COLOUR = 0x008080;
	static final int TEXT_BOX_COLOUR = 0xffffff;
	/**
	 * Frames the short banner stays up, about 3.5 seconds at 17 frames per second.
	 */
	static final int TEXT_BOX_ON_TIME = 60;
	int largeTextBoxHeight;
	static final int HUD_OFFSET = 2500;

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

	/**
	 * Values of RedrawRequested.
	 */
	static final int REDRAW_NONE = 0;
	static final int REDRAW_REQUESTED = 1;
	static final int REDRAW_IN_PROGRESS = 2;
	int temp;
	int dotcount;
	public static boolean paintT = false;

	/**
	 * Writes the PNG header for a dx by dy image into pngArray and leaves pngDataPtr after its
	 * CRC.
	 */
	static void createHeaderForPNG(int dx, int dy)
		{
		for (int loop = 0; loop < PNG_header.length; loop++)
			{
			pngArray[loop] = PNG_header[loop];
			}
		// Only the low 16 bits of each dimension are written; the template holds zeros above them.
		pngArray[18] = (byte) (dx >> 8 & 0xFF);
		pngArray[19] = (byte) (dx & 0x000000FF);

		pngArray[22] = (byte) (dy >> 8 & 0xFF);
		pngArray[23] = (byte) (dy & 0x000000FF);
		// The CRC follows the 29 header bytes.
		pngDataPtr = 29;
		// The CRC covers the 17 bytes from offset 12, the chunk type and its data.
		writeIntToPNG(calc_crc(pngArray, 12, 17));
		pngPaletteOffset = pngDataPtr;
		}

    /**
     * Writes the palette chunk at pngDataPtr from either a 3-byte blue-first or a 2-byte 15-bit
     * source; white fills every entry with 0xff. paletteDataPtr keeps the chunk start so the white
     * copy can rewrite it.
     */
    static void createPaletteForPNG(int paletteColours, byte[] palData, int palIndex, int palRGB, boolean white) {
        paletteDataPtr = pngDataPtr;
        // Chunk length is 3 bytes per colour.
        writeIntToPNG(paletteColours * 3);	//length
        crcfrom = pngDataPtr;
        writeIntToPNG(0x504c5445);			//chunk type 'PLTE'
        // End of the source palette for the 3-byte formats.
        int t = paletteColours * 3 + palIndex;
        if (white == true) {
            for (int i = palIndex; i < t; i++) {
                pngArray[pngDataPtr++] = (byte) 0xff;
            }
        } else {
            if (palRGB == 24) {
                for (int i = palIndex; i < t; i += 3) {	//3 bytes per entry, stored as BGR
                    pngArray[pngDataPtr++] = palData[2 + i];
                    pngArray[pngDataPtr++] = palData[1 + i];
                    pngArray[pngDataPtr++] = palData[0 + i];
                }
            } else {
                for (int i = palIndex; i < palIndex + paletteColours * 2; i = i + 2) {
                    // 2 bytes per entry, big endian: xRRRRRGG GGGBBBBB (RGB555)
                    int colValue = ((palData[0 + i] & 0xff) << 8) + (palData[1 + i] & 0xff);
                    // 0x7FFF gives 0xF8 in each channel; the lowest three bits of every output
                    // byte stay 0.
                    pngArray[pngDataPtr++] = (byte) ((colValue >> 7) & 0xf8);
                    pngArray[pngDataPtr++] = (byte) ((colValue >> 2) & 0xf8);
                    pngArray[pngDataPtr++] = (byte) ((colValue << 3) & 0xf8);
                }
            }
        }
        // The CRC covers the chunk type and data.
        writeIntToPNG(calc_crc(pngArray, crcfrom, pngDataPtr - crcfrom));
        pngTransparencyOffset = pngDataPtr;
    }

    /**
     * Writes a 255-entry transparency chunk in which indexes 0, step, 2 * step and so on are
     * clear, with step transparentPixel. 0 writes no chunk.
     */
    static void createTransparencyForPNG(int transparentPixel) {
        int transPixel = 0;
        if (transparentPixel != 0) {
            // 255 alpha entries; palette indexes beyond them stay opaque.
            writeIntToPNG(255);			//Length
            crcfrom = pngDataPtr;
            writeIntToPNG(0x74524e53);	//chunk type 'tRNS'
            for (int i = 0; i < 255; i++) {
                if (i == transPixel) {
                    pngArray[pngDataPtr++] = (byte) 0x00;
                    // With 256 only index 0 is clear, because the next multiple is past the loop.
                    transPixel += transparentPixel;
                } else {
                    pngArray[pngDataPtr++] = (byte) 0xff;
                }
            }
            writeIntToPNG(calc_crc(pngArray, crcfrom, pngDataPtr - crcfrom));
        }
        pngPixelsOffset = pngDataPtr;
    }

    /**
     * Starts the IDAT chunk: one stored deflate block of uncompressedSize bytes. Because the
     * length field is 16 bits, (width + 1) * height must fit in 65535.
     */
    static void createIDATHeaderForPNG(int uncompressedSize) {
        // 11 bytes around the data: 2 zlib header, 5 block header, 4 Adler sum.
        writeIntToPNG(uncompressedSize + 11);		// length
        crcfrom = pngDataPtr;
        writeIntToPNG(0x49444154);					//chunk type 'IDAT'
        pngArray[pngDataPtr++] = (byte) 0x78;		//zlib CMF: deflate, 32K window
        pngArray[pngDataPtr++] = (byte) 0xda;		//zlib FLG
        pngArray[pngDataPtr++] = (byte) 0x01;		//final stored (uncompressed) block
        pngArray[pngDataPtr++] = (byte) uncompressedSize;		//length as a LE word
        pngArray[pngDataPtr++] = (byte) (uncompressedSize >>> 8);	//length hi
        // The block's length check is the bitwise complement of the two length bytes.
        pngArray[pngDataPtr] = (byte) ~pngArray[pngDataPtr - 2];	//not length lo
        pngDataPtr++;
        pngArray[pngDataPtr] = (byte) ~pngArray[pngDataPtr - 2];	//not length hi
        pngDataPtr++;
    }

    /**
     * Builds an indexed PNG in pngArray from raw pixels and a palette, then decodes it into
     * loadedSprite, plus whiteLoadedSprite when requested. TGA_MIRROR_BELOW doubles the height and
     * puts a flipped copy under the original.
     */
    static void createImageFromRawData(int width, int height, int paletteColours, byte[] pixelData, byte[] palData, int transparentPixel, int flips, int startOfImageData, int startOfPaletteData, boolean upsideDown, int mirror, int palRGB) {
        // Height is doubled for the header and buffer size, then halved again before the rows are
        // copied.
        if (mirror == TGA_MIRROR_BELOW) {
            height = height << 1;
        }
        if (upsideDown) {
            flips = flips ^ FLIP_PNG_Y;
        }
        // pngArray is set to null at the end, so a new buffer sized for this image is allocated on
        // each call.
        if (pngArray == null) {
            allocatePNG(width, height, paletteColours, transparentPixel, mirror);
        }
        createHeaderForPNG(width, height);
        createPaletteForPNG(paletteColours, palData, startOfPaletteData, palRGB, false);
        createTransparencyForPNG(transparentPixel);
        // Each row gets a filter byte: a 16 by 16 image stores 17 * 16 = 272 bytes.
        compsize = (width + 1) * height;
        createIDATHeaderForPNG(compsize);
        // Adler-32 starts with sums 1 and 0.
        adlerstart = pngDataPtr;
        adler1 = 1;
        adler2 = 0;
        // Back to the source height so each copy reads the source rows once.
        if (mirror == TGA_MIRROR_BELOW) {
            height = height >> 1;
        }
        if (mirror == TGA_MIRROR) {
            flips = flips ^ FLIP_PNG_X;
        }
        // Rows are written in order, so the mirrored copy ends up below the first.
        copyPixelData(width, height, startOfImageData, pixelData, flips);
        if (mirror == TGA_MIRROR_BELOW) {
            // The lower copy flips the X setting of the first.
            copyPixelData(width, height, startOfImageData, pixelData, flips ^ FLIP_PNG_X);
        }
        createIDATFooterForPNG();
        createFooterForPNG();
        int pngFileLength = pngDataPtr;
        // We're done. Create the Image Object from our table.
        loadedSprite = Image.createImage(pngArray, 0, pngFileLength);
        // Rewrites the palette in place with the same length; everything after it stays valid, so
        // the same byte count decodes to a white silhouette.
        if (createExtraWhiteTGA) {
            // The palette chunk start recorded by createPaletteForPNG.
            pngDataPtr = paletteDataPtr;
            createPaletteForPNG(paletteColours, palData, startOfPaletteData, palRGB, true);
            whiteLoadedSprite = Image.createImage(pngArray, 0, pngFileLength);
        }
        // Frees the builder buffer and the TGA data.
        pngArray = null;
        pixelData = null;
        palData = null;
        tgaData = null;
        theApp.garbageCollect();
    }

    /**
     * Appends height rows to pngArray, each a 0 filter byte and then width pixels, reading
     * bottom-up for FLIP_PNG_Y and right to left for FLIP_PNG_X. It updates the Adler sums as it
     * goes and keeps them in locals during the loop.
     */
    static void copyPixelData(int width, int height, int startOfImageData, byte[] pixelData, int flips) {
        int i;
        int lineadd = width;
        int x;
        int y;
        int localAdler1 = adler1;
        int localAdler2 = adler2;
        byte[] localPngArray = pngArray;
        int localPngDataPtr = pngDataPtr;
        // Adler-32 sums are reduced modulo 65521 only every adlerChunkLines rows, at most 3800
        // bytes with the filter bytes, so the signed int sum of sums stays below 2^31 between
        // reductions. A width of 3800 or more gives 0 here, which reduces after every row.
        int adlerChunkLines = 3800 / (width + 1);
        int done = 0;
        // FLIP_PNG_Y reads rows bottom-up, starting at the last row and stepping back one width
        // per row. FLIP_PNG_X reads each row right to left.
        if ((flips & FLIP_PNG_Y) != 0) {
            // Bottom-up read: start at the last row and step back one row each time.
            lineadd = -width;
            startOfImageData += ((height - 1) * width);
        }
        if ((flips & FLIP_PNG_X) == 0) {
            for (y = 0; y < height; y++) {
                // Filter byte 0 adds nothing to the first sum, but the second still takes the
                // first once, which is what the next line does.
                localPngArray[localPngDataPtr++] = 0;
                i = startOfImageData;
                startOfImageData += lineadd;
                // Second sum for the filter byte.
                localAdler2 += localAdler1;
                for (x = 0; x < width; x++) {
                    localPngArray[localPngDataPtr] = (pixelData[i++]);
                    localAdler1 += localPngArray[localPngDataPtr++] & 255;
                    localAdler2 += localAdler1;
                }
                if (++done >= adlerChunkLines) {
                    localAdler1 = localAdler1 % 65521;
                    localAdler2 = localAdler2 % 65521;
                    done = 0;
                }
            }
            localAdler1 = localAdler1 % 65521;
            localAdler2 = localAdler2 % 65521;
        } else {
            for (y = 0; y < height; y++) {
                localPngArray[localPngDataPtr++] = 0;
                // Starts at the last pixel of the row and reads backwards.
                i = (startOfImageData + width) - 1;
                startOfImageData += lineadd;
                localAdler2 += localAdler1;
                for (x = 0; x < width; x++) {
                    localPngArray[localPngDataPtr] = (pixelData[i--]);
                    localAdler1 += localPngArray[localPngDataPtr++] & 255;
                    localAdler2 += localAdler1;
                }
                if (++done >= adlerChunkLines) {
                    localAdler1 = localAdler1 % 65521;
                    localAdler2 = localAdler2 % 65521;
                    done = 0;
                }
                localAdler1 = localAdler1 % 65521;
                localAdler2 = localAdler2 % 65521;
            }
        }
        adler1 = localAdler1;
        adler2 = localAdler2;
        pngDataPtr = localPngDataPtr;
    }

    static void createIDATFooterForPNG() {
        // Adler-32 packs the second sum above the first.
        writeIntToPNG(adler2 << 16 | adler1);	//Adler checksum
        // The IDAT CRC runs from the chunk type to the end of the Adler sum.
        writeIntToPNG(calc_crc(pngArray, crcfrom, pngDataPtr - crcfrom));
    }

    /**
     * Appends the fixed closing bytes.
     */
    static void createFooterForPNG() {
        for (int i = 0; i < PNG_End.length; i++) {
            pngArray[pngDataPtr++] = PNG_End[i];
        }
    }

    /**
     * Big-endian, as PNG lengths, types and CRCs require.
     */
    static void writeIntToPNG(int v) {
        pngArray[pngDataPtr++] = (byte) (v >>> 24);
        pngArray[pngDataPtr++] = (byte) (v >>> 16);
        pngArray[pngDataPtr++] = (byte) (v >>> 8);
        pngArray[pngDataPtr++] = (byte) (v);
    }

    /**
     * Standard CRC-32: starts from all ones, one table lookup per byte, result inverted.
     */
    static int calc_crc(byte[] buf, int i, int len) {
        int c;
        c = -1;
        while (--len >= 0) {
            // The byte is sign-extended before the xor, and & 255 keeps only the low 8 bits of the
            // index.
            c = crc_table[(c ^ buf[i++]) & 255] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * Size for one image: palette, pixel rows with filter bytes, 80 bytes of fixed chunk data, and
     * 267 more when a transparency chunk is written.
     */
    static void allocatePNG(int width, int height, int paletteColours, int transparentPixel, int mirror) {
        // Example: 256 colours, 16 by 16 with transparency: 768 + 272 + 80 + 267 = 1387 bytes.
        pngsize = paletteColours * 3 + (width + 1) * height + 80;
        if (transparentPixel != 0) {
            pngsize = pngsize + 267;
        }
        pngArray = new byte[pngsize];
    }

    /**
     * Converts all position and size arguments from virtual units before clipping.
     */
    void Renderer_DrawClippedIndexedBmpVirtual(int sprite, int ImageL, int ImageT, int ImageW, int ImageH, int ImageIX, int ImageIY) {
        Renderer_DrawClippedIndexedBmp(sprite, convertXToBuild(ImageL), convertYToBuild(ImageT), convertCoordToBuild(ImageW), convertCoordToBuild(ImageH), convertCoordToBuild(ImageIX), convertCoordToBuild(ImageIY));
    }

    void Renderer_FillRect(int x, int y, int w, int h, int colour) {
        Graphics g = currentDrawGraphics;
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    void Renderer_DrawLine(int x, int y, int x1, int y1, int colour) {
        Graphics g = currentDrawGraphics;
        g.setColor(colour);
        g.drawLine(x, y, x1, y1);
    }

    /**
     * The g argument is not used; drawing goes to currentDrawGraphics.
     */
    void Renderer_DrawLineVitual(int x, int y, int x1, int y1, int colour, Graphics g) {
        Renderer_DrawLine(convertXToBuild(x), convertYToBuild(y), convertXToBuild(x1), convertYToBuild(y1), colour);
    }

    void Renderer_DrawRect(int x, int y, int w, int h, int colour) {
        Graphics g = currentDrawGraphics;
        g.setColor(colour);
        g.drawRect(x, y, w, h);
    }

    /**
     * Width and height are converted as lengths, without the clip offset.
     */
    void Renderer_FillRectVirtual(int x, int y, int w, int h, int colour) {
        Renderer_FillRect(convertXToBuild(x), convertYToBuild(y), convertCoordToBuild(w), convertCoordToBuild(h), colour);
    }

    void Renderer_DrawRectVirtual(int x, int y, int w, int h, int colour) {
        Renderer_DrawRect(convertXToBuild(x), convertYToBuild(y), convertCoordToBuild(w), convertCoordToBuild(h), colour);
    }

    /**
     * Pixel width of the string, converted to virtual units.
     */
    int Renderer_GetStringWidthVirtual(String string, int f) {
        int font = f & 15;
        int len = Renderer_GetStringWidth(string, font);
        len = convertCoordToVirtual(len);
        return len;
    }

    /**
     * Medium font 7 pixels gives 3584; small font 5 gives 2560.
     */
    int Renderer_GetFontHeightVirtual(int f) {
        return convertCoordToVirtual(Renderer_GetFontHeight(f));
    }

    int Renderer_GetFontHeight(int f) {
        int font = f & 15;
        return fontHeights[font];
    }

    /**
     * Loads the medium font "font" and the small font "litfontw" as TGAs; the slot is cast to a
     * byte to fit fontSprites.
     */
    void Renderer_FontOpen() {
        theApp.addResourceDirectory("");
        // Takes only the low 16 bits of the combined return, since no white copy is requested.
        fontSprites[0][0] = (byte) RFM_ILoadTGA("me", 0, "font", 0);
        fontSprites[1][0] = (byte) RFM_ILoadTGA("me", 0, "litfontw", 0);
        // Colours 1 and 4 of the small font reuse colour 0
        fontSprites[1][1] = fontSprites[1][0];
        fontSprites[1][4] = fontSprites[1][0];
    }

    /**
     * Sums glyph widths until the first control character below 32, which ends the count.
     */
    int Renderer_GetStringWidth(String pStr, int font) {
        int i = 0;
        int w = 0;
        int len = pStr.length();
        int chr;
        while (i < len) {
            chr = pStr.charAt(i++) & 0xff;
            // The width stops at the first character below 32.
            if (chr < 32) {
                return w;
            }
            // The small font has only capitals, so lowercase letters are measured as their
            // capitals.
            if ((font & 0xf) == 1) {
                if (chr > 96 && chr < 123) {
                    chr = chr - 32;
                }
            }
            w += Renderer_GetCharWidth(chr, font & 0xf);
        }
        return w;
    }

    /**
     * Draws one glyph from the font sheet and returns its advance. Small-font lowercase maps to
     * capitals, space and '@' advance without drawing, codes from 192 come from the remaps table
     * with a second glyph, and other high codes draw nothing.
     */
    int Renderer_DrawChar(int x, int y, int font, int chr, int colour, Graphics g) {
        int remapchar = 0;
        font = font & 15;
        chr = chr & 255;
        // Codes above 223 move down 32 to their capital forms.
        if (font == 1) {
            if (chr > 96 && chr < 123) {
                chr = chr - 32;
            } else if (chr > 223) {
                chr -= 32;
            }
        }
        // '@' is treated like a space.
        if (chr == 32 || chr == 64) {
            return Renderer_GetCharWidth(32, font);
        }
        if (chr < 32) {
            return 0;
        }                                 //Invalid character draw nothing
        // Besides the remapped range, only two codes (156 and 191) have glyphs; others advance by
        // 0.
        if (chr > 127) {
            if (chr >= 192) {
                remapchar = remaps[(chr - 192 << 1) + 1];
                chr = remaps[chr - 192 << 1];
            } else if (chr == 156) {
                if (forceUppercase || font == 1) {
                    chr = 135;
                } else {
                    chr = 92;
                }
            } else if (chr == 191) {
                chr = 134;
            } else {
                return 0;
            }
        }
        if (forceUppercase) {
            if (chr > 96 && chr < 123) {
                chr = chr - 32;
            }
        }
        // Sheets start at code 32, so glyph n is at column n % 32 and row n / 32: 'A' (65) becomes
        // 33, column 1, row 1, offset 6,7 in the medium font.
        chr = chr - 32;
        int w = Renderer_GetCharWidth(chr + 32, font);
        int h = fontHeights[font];
        // Source offsets are multiples of the cell size.
        int offx = chr % 32 * fontWidths[font];
        int offy = chr / 32 * h;
        // The clip limits drawing to one cell of the sheet.
        g.setClip(x, y, w, h);
        g.drawImage(RFIimage[fontSprites[font][colour]], x - offx, y - offy, 0);
        // Draws the second glyph from the remaps table next to or above the first.
        if (remapchar != 0) {
            // A second glyph equal to ASCII_S is drawn one advance to the right, and the width is
            // doubled below.
            if (remapchar == 83) {
                remapchar = remapchar - 32;
                x = x + w;
            } else if (remapchar == 101) {
                // A second glyph equal to ASCII_e sits one pixel lower at the same x.
                y = y + 1;
            } else {
                chr += 32;
                // Any other second glyph is drawn above the first, one font height up, or one less
                // for codes 96 and above.
                y = y - (Renderer_GetFontHeight(font) + 1) + 1;
                if (chr >= 96) {
                    y += 2;
                }
            }
            offx = remapchar % 32 * fontWidths[font];
            offy = remapchar / 32 * h;
            g.setClip(x, y, w, h);
            g.drawImage(RFIimage[fontSprites[font][colour]], x - offx, y - offy, 0);
        }
        if (chr == 60) {
            w++;
        }
        if (remapchar == 51) {
            w = w << 1;
        }
        if (font == 1) {
            chr += 32;
            if (chr == 77 || chr == 87) {
                w++;
            }
        }
        return w;
    }

    /**
     * Draws the text once through drawString and returns the font height; the two colour arguments
     * are not combined.
     */
    int drawStringWithOutline(String text, int x, int y, Graphics g, int f, int mcolour, int c) {
        drawString(text, x, y, g, f, mcolour);
        return Renderer_GetFontHeight(f);
    }

    /**
     * Draws text left to right from x and returns the x after the last glyph. x == -1 centres
     * across B_W, and any colour outside 0 to 6 becomes 0.
     */
    int drawString(String text, int x, int y, Graphics g, int f, int c) {
        int i = 0;
        int len = text.length();
        if (c >= NUM_COLOURS || c < 0) {
            c = 0;
        }
        char chr;
        // Flashing text shows only while bit 3 of frameCounter is set: 8 frames on, 8 off.
        if ((f & 32) != 0) {
            if ((frameCounter & 8) == 0) {
                return 0;
            }
        }
        // Centring: a 40-pixel string in a 128-wide buffer starts at R_ClipL + 44.
        if (x == -1) {
            x = R_ClipL + (B_W - Renderer_GetStringWidth(text, f) >> 1);
        }
        while (i < len) {
            chr = (char) (text.charAt(i++) & 0xff);
            x += Renderer_DrawChar(x, y, f, chr, c, g);
        }
        // Restores the clip that Renderer_DrawChar narrowed to each cell.
        g.setClip(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
        return x;
    }

    /**
     * Returns a glyph width from charWidths, clamped to 6 for the medium font and 5 for the small
     * one. Remapped codes take the width of their first glyph.
     */
    int Renderer_GetCharWidth(int chr, int font) {
        // Each font has 96 entries, starting at code 32.
        int i = font * 96;
        chr = chr & 255;
        int w;
        if (chr < 32) {
            w = 0;
        }
        // Codes from 192 are measured as the first glyph in remaps.
        if (chr >= 192) {
            chr = remaps[chr - 192 << 1];
        }
        if (forceUppercase) {
            if (chr > 96 && chr < 123) {
                chr -= 32;
            }
        }
        // Codes above 127 that were not remapped take entry 31 plus one.
        if (chr > 127) {
            w = charWidths[31] + 1;
        } else {
            w = charWidths[chr - 32 + i];
        }
        int mx;
        if (font == 0) {
            mx = 6;
        } else {
            mx = 5;
        }
        // Limits the result to the font's cell width.
        w = theApp.limit(w, 0, mx);
        return w;
    }

    void Renderer_SetClipFullScreen() {
        // We need to undo any clipping here...
        currentDrawGraphics.setClip(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
    }

    /**
     * x, y and width are virtual; the returned y below the text is converted back to virtual.
     */
    int Renderer_DrawTextMultipleVirtual(String pStr, int Font, int Align, int colour, int X, int Y, int maxWidth) {
        Y = Renderer_DrawTextMultiple(pStr, Font, Align, colour, convertXToBuild(X), convertYToBuild(Y), convertCoordToBuild(maxWidth));
        return convertYToVirtual(Y);
    }

    int Renderer_GetTextHeightMultipleVirtual(String pStr, int Font, int maxWidth) {
        int Y = Renderer_GetTextHeightMultiple(pStr, Font, convertCoordToBuild(maxWidth));
        return convertYToVirtual(Y);
    }

    /**
     * Wraps pStr to maxWidth pixels, draws each line with Renderer_DrawText and returns the y
     * below the last line. Empty lines advance half a line.
     */
    int Renderer_DrawTextMultiple(String pStr, int Font, int Align, int colour, int X, int Y, int maxWidth) {
        String[] strings = new String[40];
        // Line step is font height + 2, one less in English and one more in the small font:
        // English medium steps 8 pixels.
        int fontHeight = Renderer_GetFontHeight(Font) + 2;
        if (language == 0) {
            fontHeight--;
        }
        if (Font == 1) {
            fontHeight++;
        }

        if ((Align & 128) != 0) {
            forceUppercase = true;
        } else {
            forceUppercase = false;
        }

        // Splits into at most 40 lines.
        int numStrings = createSplitStrings(pStr, strings, Font, maxWidth);
        // Tighter line spacing for long texts in language 3, except in state 2
        if (language == 3) {
            if (numStrings > 3 && Font == 0) {
                if (currentState != eGameState_Frontend) {
                    fontHeight--;
                }
            }
        }

        int i;
        for (i = 0; i < numStrings; i++) {
            Renderer_DrawText(strings[i], Font, Align, colour, X, Y);
            // Empty lines from "::" in the source text advance half a line.
            if (strings[i].compareTo("") == 0) {
                Y += fontHeight >> 1;
            } else {
                Y += fontHeight;
            }
        }
        strings = null;
        return Y;
    }

    int Renderer_GetTextHeightMultiple(String pStr, int Font, int maxWidth) {
        // This array holds at most 40 lines, as many as the drawing version allows.
        String[] strings = new String[40];
        int fontHeight = Renderer_GetFontHeight(Font) + 2;
        if (language == 0) {
            fontHeight--;
        }
        if (Font == 1) {
            fontHeight++;
        }

        int numStrings = createSplitStrings(pStr, strings, Font, maxWidth);

        int i, y = 0;
        for (i = 0; i < numStrings; i++) {
            y += fontHeight;
        }
        strings = null;
        return y;
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, breaking after a space or colon. A
     * colon always ends a line, so "A::B" gives "A", "", "B". Returns the line count.
     */
    int createSplitStrings(String text, String[] output, int f, int maxWidth) {
        String tempString;
        int index;
        int numStrings;
        int lastSpacePosition;
        char currentChar;
        boolean endofline, endoftext;
        int fontIndex = f & 15;
        currentChar = 0;
        endoftext = false;
        numStrings = 0;

        // maxWidth 0 means the clip width.
        if (maxWidth == 0) {
            maxWidth = R_ClipW;
        }
        // Clean out any previous text
        index = output.length;
        // Clears stale lines so callers see only this call's lines.
        while (index-- != 0) {
            output[index] = null;
        }
        while (endoftext == false) {
            tempString = "";
            lastSpacePosition = 0;
            index = 0;
            endofline = false;
            // Width is checked before each character is added, so a line can exceed maxWidth by
            // one character before the break point is used.
            while (Renderer_GetStringWidth(tempString, fontIndex) < maxWidth && index < text.length() && endofline == false) {
                currentChar = text.charAt(index);
                tempString = tempString + currentChar;
                // Found space, wrap before this word
                if (currentChar == ' ' || currentChar == ':') {
                    lastSpacePosition = index;
                }
                // A colon ends the line at once.
                if (currentChar == ':') {
                    endofline = true;
                }
                index++;
            }
            // Wrap the word that is too long
            if (lastSpacePosition == 0) {
                index = 0;
                endofline = false;
                while (index < tempString.length() && endofline == false) {
                    currentChar = tempString.charAt(index);
                    if (currentChar == ':') {
                        lastSpacePosition = index;
                        endofline = true;
                    }
                    index++;
                }
            }

            // The rest of the text fits, so it is output whole and the loop ends.
            if (Renderer_GetStringWidth(tempString, fontIndex) <= maxWidth && index >= text.length()) {
                lastSpacePosition = text.length();
                endoftext = true;
            }

            // Cuts at the break point; the space or colon there is dropped from both lines.
            tempString = tempString.substring(0, lastSpacePosition);
            if (endoftext == false) {
                // The remainder starts after the break character.
                text = text.substring(lastSpacePosition + 1, text.length());
            }

            output[numStrings++] = tempString;
        }
        return numStrings;
    }

    void GameControl_InitClass(SorrowMIDlet app) {
        theApp = app;
    }

    /**
     * Creates the map and AI, loads the HUD, optionally restores the saved record, opens the
     * starting area, and plays the opening event at area 0, stage 0 unless a save was loaded.
     */
    boolean GameControl_OpenGame() {
        RFM_Open();
        Renderer_Open();
        gameState = 0;

        eventsComplete = 0;
        bossDead = 0;

        gameInterupted = false;
        // Kept true until GameControl_OpenArea finishes loading.
        gameLoading = true;

        // Map and AI are created anew for each game, so nothing carries over from a previous one.
        map = new Map();
        GameClass.ai = new AI();
        ai.Player_initClass(this);
        ai.startLoadingScreen(2);
        ai.Player_OpenGame();
        map.Map_initClass(this);
        map.Map_OpenGame();
        Hud_OpenGame();
        ai.AI_OpenGame();

        // Loading happens after the open routines, so saved values overwrite their defaults.
        if (areWeLoadingGame) {
            if (gameLoad(false) == false) {
                areWeLoadingGame = false;
            }
            // Moves the start time back by the saved seconds so gameTime continues from the saved
            // total.
            gameStartTime = System.currentTimeMillis() - gameTimeSeconds * 1000;
        } else {
            areaNumber = 0;
            stageNumber = 0;
            gameStartTime = System.currentTimeMillis();
        }
        // The level number must be derived before the area opens.
        levelNumber = (short) map.Map_ConvertStageAndAreaToLevel(stageNumber, areaNumber);
        GameControl_OpenArea();
        currentGameControlState = eGameControlState_Normal;
        // startEvent 0 is the intro text - always plays on start of 1st area
        if (areaNumber == 0 && stageNumber == 0) {
            GameControl_StartEventText(0, 3);
        }
        // A loaded game skips the opening event that GameControl_StartEventText just requested.
        if (areWeLoadingGame) {
            nextGameControlState = eGameControlState_Normal;
        }
        // Applied directly, so the first update does not pass through the state-change branch and
        // Player_Reset.
        currentGameControlState = nextGameControlState;
        return true;
    }

    /*------------------------------------------------------------
    Control Variables
    ------------------------------------------------------------*/
    byte musicVolume;//volume
    /**
     * Makes the next frame redraw the whole screen, HUD labels included; cleared after a render
     * that is not screen-off.
     */
    boolean drawFullScreen;//does the next paint need to be a full redraw

    /*------------------------------------------------------------
    Game Control variables
    ------------------------------------------------------------*/
    static int currentGameControlState, //game play state
            nextGameControlState; //game play state we will change to
    /*----------------------------------------------------------------------------------
     | GameControl_Close
     | Cleans up game, frees resources
     ----------------------------------------------------------------------------------*/
    boolean GameControl_Close() {
        // Closes map and AI, then drops both references.
        map.Map_Close();
        ai.AI_CloseGame();
        map = null;
        ai = null;
        return true;
    }

    /*---------------------------------------------------------------------------------
     | GameControl_Update
     | Updates game for one timestamp
     ----------------------------------------------------------------------------------*/
    boolean GameControl_Update() {
        // Returning false while paused makes Game_Update return true for this frame.
        if (theApp.paused == true) {
            return false;
        }

        // A control-state change blanks the screen and resets the player before the new state
        // runs.
        if (nextGameControlState != currentGameControlState) {
            Renderer_SetScreenOff();
            currentGameControlState = nextGameControlState;
            ai.Player_Reset(false);
        }

        int state = currentGameControlState;
        switch (state) {
            case eGameControlState_Normal: //playing

                // Loads graphics left unloaded by an area change or a menu; skipped on frames
                // where the game was interrupted.
                if (!gameInterupted) {
                    if (ai.playerDeadSprite == 0) {
                        ai.Player_LoadGraphics();
                    }
                    if (!ai.AI_GraphicsLoaded) {
                        ai.startLoadingScreen(2);
                        ai.AI_LoadAreaGraphics();
                    }
                    if (!map.Map_GraphicsLoaded) {
                        ai.startLoadingScreen(2);
                        map.Map_LoadArea();
                        map.Map_BlockExits();
                    }
                    ai.stopLoadingScreen();
                }
                // Play time is measured from gameStartTime, which menu frames keep moving forward.
                gameTime = System.currentTimeMillis() - gameStartTime;
                gameTimeSeconds = (int) (gameTime / 1000);

                // With a large text box open the world is frozen and only the right soft key
                // closes it.
                if (Hud_SoulTextBoxString == null || gameInterupted) {
                    Hud_SoulTextBoxString = null;
                    largeTextBoxHeight = 0;

                    // The ending countdown: on the 16th frame after draculaDead was set, event 10
                    // starts.
                    if (draculaDead != 0) {
                        draculaDead++;
                        if (draculaDead > 15) {
                            GameControl_StartEventText(10, 0);
                            draculaDead = 0;
                        }
                    }
                    // A pending area change loads the new area before this frame's update.
                    if (forceNewArea != -1) {
                        if (stageNumber != forceNewStage) {
                        }
                        Renderer_SetScreenOff();
                        areaNumber = forceNewArea;
                        stageNumber = forceNewStage;
                        levelNumber = (short) map.Map_ConvertStageAndAreaToLevel(stageNumber, areaNumber);
                        System.out.println("new area=" + forceNewArea);
                        System.out.println("new stage=" + forceNewStage);
                        Renderer_Close();
                        GameControl_OpenArea();
                        Renderer_SetScreenOff();
                    }

                    // Either soft key, or an interruption, opens a menu unless playerState is 128.
                    if ((debounceKeyMap & (KEY_SOFT1 | KEY_SOFT2)) != 0 || gameInterupted) {
                        //check if player is dead

                        if (ai.playerState != 128) {

                            theApp.Audio_Close();
                            Renderer_SetScreenOff();
                            // The right soft key alone opens the map (menu 16); the left soft key
                            // or an interruption opens the stats menu (10).
                            if ((debounceKeyMap & KEY_SOFT1) == 0 && !gameInterupted) {
                                GameControl_InitInGameMenu(16);
                            } else {
                                GameControl_InitInGameMenu(10);
                            }
                            break;

                        }
                    }
                    //do update
                    map.Map_Update();
                    Hud_Update();
                    ai.AI_Update();
                    ai.Player_Update();

                    // Music starts only when no state change is pending; stage 7 picks tune "02".
                    if (nextGameControlState == state) {
                        theApp.startTune("0" + stageNumber % 5, false);
                    }
                    theApp.Tune_SetVolume(musicVolume);

                    // Returning false when the canvas is hidden makes Game_Update return true.
                    if (isShown() == false) {
                        return false;
                    }
                } else {
                    // The text box is drawn over a full redraw each frame while it is open.
                    drawFullScreen = true;
                    if ((debounceKeyMap & KEY_SOFT2) != 0) {
                        nextGameControlState = eGameControlState_Normal;
                        Hud_SoulTextBoxString = null;
                        largeTextBoxHeight = 0;
                    }
                }

                break;
            case eGameControlState_Event: //event text
                drawFullScreen = true;
                // Builds the lines of the current event screen from eventStringData once per
                // screen.
                if (eventStr == null) {
                    // Six bytes per event; event 10 starts at byte 60.
                    int dataIndex = currentEvent * 6, strIndex;
                    strIndex = eventStringData[dataIndex++];
                    for (int i = 0; i < eventScreen; i++) {
                        strIndex += eventStringData[dataIndex++];
                    }
                    // Line count of the current screen; 0 leaves eventStr null and ends the event
                    // below.
                    int dataCnt = eventStringData[dataIndex];
                    if (dataCnt != 0) {
                        eventStr = new String[dataCnt];
                        for (int i = 0; i < dataCnt; i++) {
                            // Event strings come from the language's "v" file.
                            String str = Game_GetStringFromCharBuffer(eventStrings, eventStringIndexes, strIndex++);
                            if (str != null) {
                                eventStr[i] = str;
                            } else {
                                // A missing string shows as a blank line and moves the string
                                // index on by one more.
                                eventStr[i] = " ";
                                strIndex++;
                            }
                        }
                    }
                }
                // Ends the event when there are no lines, or when the right soft key is pressed
                // and skipping is still allowed.
                if (eventStr == null || ((debounceKeyMap & KEY_SOFT2) != 0 && eventPages > eventScreen)) {
                    Renderer_SetScreenOff();
                    eventStr = null;
                    // Event 10 is the ending, which switches to the end-game intro.
                    if (currentEvent == 10) {
                        Game_SetState(eGameState_EndGame);
                    } else {
                        Menu_UnloadBackground();
                        eventScreen = 0;
                        nextGameControlState = eGameControlState_Normal;
                    }
                }
                // The left soft key moves to the next screen; its lines are built next frame.
                if ((debounceKeyMap & KEY_SOFT1) != 0) {
                    eventScreen++;
                    Renderer_SetScreenOff();
                    eventStr = null;
                }
                break;
        }

        // Menus and game over freeze the clock by recomputing the start time from whole saved
        // seconds each frame.
        if (state == eGameControlState_Menu || state == eGameControlState_GameOver) {
            drawFullScreen = true;
            gameStartTime = System.currentTimeMillis() - gameTimeSeconds * 1000;
            if (Menu_Update() == false) {
                nextGameControlState = eGameControlState_Normal;
            }
        }

        // An interruption is handled once and then cleared.
        gameInterupted = false;
        return true;

    }

    /*---------------------------------------------------------------------------------
     | GameControl_Render
     | Renders a frame of the timestamp
     ----------------------------------------------------------------------------------*/
    boolean GameControl_Render() {
        // Draws the world with the clip origin shifted by the map offset, then the side bars and
        // HUD; event and menu states draw their own screens.
        if (currentGameControlState == eGameControlState_Normal) {
            // Saves the clip origin so it can be restored after the shifted world draw.
            int LSave = R_ClipL;
            int TSave = R_ClipT;
            R_ClipL += map.mapPixelXOffset;
            R_ClipT += map.mapPixelYOffset;
            // Pixel coordinates: blacks the top half of the backbuffer area before the map.
            Renderer_FillRect(0, 0, B_W, B_H / 2, 0);

            // Maps whose layer0CharHeight is at most 32 are drawn 13 pixels lower.
            if (map.layer0CharHeight <= 32) {
                currentDrawGraphics.translate(0, 13);
            }
            map.Map_Render();
            ai.AI_Render(0);
            ai.Player_Render(false);
            if (map.layer0CharHeight <= 32) {
                currentDrawGraphics.translate(0, -13);
            }

            // Restores the clip origin from the fixed offsets rather than the saved values.
            R_ClipL = R_XOff;
            R_ClipT = R_YOff;
            Renderer_SetClipFullScreen();

            // Blacks the area between 96 pixels and the HUD when the map is shorter than the
            // buffer.
            if (map.layer0GBAHeight <= 1) {
                if (map.layerHeight[0] < B_H) {
                    currentDrawGraphics.setColor(0);
                    currentDrawGraphics.fillRect(0, 6 << 4, B_W, hudY - (6 << 4));
                }
            }


            // Black bars the width of the map offset at both sides, in pixels.
            int x = convertXToBuild(0);
            int y = convertYToBuild(0);
            int w = map.mapPixelXOffset;
            int h = map.mapPixelHeightVisible;
            Renderer_FillRect(x, y, w, h, 0);
            Renderer_FillRect(x + B_W - w, y, w, h, 0);
            Hud_Render();

        } else if (currentGameControlState == eGameControlState_Event) { //event text string
            Renderer_ClearScreen();
            Menu_RenderBackground();
            Menu_RenderEvent(eventPages > eventScreen);
        } else {
            Menu_Render();
        }

        return true;
    }

    /**
     * Frees AI before map resources and collects.
     */
    void GameControl_UnloadArea() {
        ai.AI_UnloadArea();
        map.Map_UnloadArea();
        theApp.garbageCollect();
    }

    /**
     * Draws HP and MP bars in three bands each: full height dark, two thirds mid, one third light.
     * Example dy 2000 gives 2000, 1334 and 667, and hp 50 of 100 over dx 38181 gives a 19090-wide
     * fill.
     */
    void drawHealthBars(int x, int y1, int y2, int dx, int dy) {
        Renderer_SetClipFullScreen();
        // Width is proportional to hp / playermaxhp.
        Renderer_FillRectVirtual(x, y1, dx * ai.playerhp / ai.playermaxhp, dy, 0xB60000);
        Renderer_FillRectVirtual(x, y1, dx * ai.playerhp / ai.playermaxhp, dy - dy / 3, 0xFF0000);
        Renderer_FillRectVirtual(x, y1, dx * ai.playerhp / ai.playermaxhp, dy - dy * 2 / 3, 0xFF7F7F);

        Renderer_DrawRectVirtual(x, y1, dx, dy, 0xAF8356);

        Renderer_FillRectVirtual(x, y2, dx * ai.playermp / ai.playermaxmp, dy, 0x00B600);
        Renderer_FillRectVirtual(x, y2, dx * ai.playermp / ai.playermaxmp, dy - dy / 3, 0x00FF00);
        Renderer_FillRectVirtual(x, y2, dx * ai.playermp / ai.playermaxmp, dy - dy * 2 / 3, 0x7FFF7F);

        Renderer_DrawRectVirtual(x, y2, dx, dy, 0xAF8356);

    }

    /**
     * Shows the game-over menu through the menu control state.
     */
    void SetGameOver() {
        Menu_SetMenu(25);
        nextGameControlState = eGameControlState_GameOver;
    }

    /**
     * Opens the current area, repeating the whole load while gameInterupted gets set during it. An
     * interruption during loading stays recorded afterwards so the next update opens the stats
     * menu.
     */
    void GameControl_OpenArea() {
        boolean interuptedDuringLoading = gameInterupted;
        forceNewArea = -1;
        ai.startLoadingScreen(3);
        // Each pass unloads first, so a repeated load starts from clean tables.
        do {
            GameControl_UnloadArea();
            gameInterupted = false;
            gameLoading = true;
            roomCounter = 0;
            map.Map_OpenArea();
            ai.AI_OpenArea();
            ai.Player_OpenArea();
            Hud_OpenArea();
            draculaDead = 0;
            gameLoading = false;
            if (gameInterupted) {
                interuptedDuringLoading = true;
            }
        } while (gameInterupted);
        // Restored so an interruption seen during loading is handled by GameControl_Update.
        gameInterupted = interuptedDuringLoading;
        ai.stopLoadingScreen();
    }

    /**
     * Opens menu menuNumber through the menu control state unless it is already showing.
     */
    void GameControl_InitInGameMenu(int menuNumber) {
        if (currentGameControlState == eGameControlState_Menu) {
            if (currentMenu == menuNumber) {
                return;
            }
        }

        Menu_Open();
        Menu_SetMenu(menuNumber);
        nextGameControlState = eGameControlState_Menu;
        Renderer_Close();
    }

    /**
     * Loads the HUD frame and the three text-box pieces from the "hu" archive.
     */
    void Hud_OpenGame() {
        theApp.addResourceDirectory("");
        hudSprite = RFM_ILoad("hu", 0, "a");
        // HUD x in virtual units; the bars and HP text are offset from it.
        hudXVirtual = 200;
        textBoxLeftSprite = RFM_ILoad("hu", 0, "barl");
        textBoxMidSprite = RFM_ILoad("hu", 0, "barmid");
        textBoxRightSprite = RFM_ILoad("hu", 0, "barr");
    }

    /**
     * Clears both text boxes when entering an area.
     */
    void Hud_OpenArea() {
        Hud_TextBoxTimer = 0;
        Hud_TextBoxString = null;
        Hud_SoulTextBoxString = null;
    }

    /**
     * Draws the soft-key labels, the HP and MP panel, the short banner and the large text box. The
     * labels and panel are redrawn only on a full redraw or when HP or MP changed.
     */
    void Hud_Render() {
        // Two small-font heights above the bottom: 75776 - 5120 = 70656.
        int texty = V_H - (Renderer_GetFontHeightVirtual(1) << 1);
        // Soft-key labels change with the large text box: CONTINUE alone, or MENU and MAP.
        if (drawFullScreen) {
            Renderer_FillRectVirtual(0, texty - 5000, 16 << 12, V_H - texty + 5000, 0);
            if (Hud_SoulTextBoxString != null) {

                Renderer_DrawTextVirtual(
                        Menu_GetResourceString(TEXT_CONTINUE), MEDIUM_FONT, RTA_XR, 0xffffff,
                        0, texty);

            } else {

                Renderer_DrawTextVirtual(
                        Menu_GetResourceString(TEXT_MENU), MEDIUM_FONT, RTA_X, 0xffffff,
                        virtualBorder, texty);
                Renderer_DrawTextVirtual(
                        Menu_GetResourceString(TEXT_MAP), MEDIUM_FONT, RTA_XR, 0xffffff,
                        0, texty);
            }
        }

        // Caches the values drawn so unchanged frames skip the panel.
        if (ai.playerhp != playerHpDrawn || ai.playermp != playerMpDrawn || drawFullScreen) {
            Renderer_FillRectVirtual(0, hudYVirtual, 16 << 12, V_H - hudYVirtual - texty, 0);
            Renderer_DrawBmpVirtual(hudSprite, hudXVirtual, hudYVirtual + 4500 + 2500);

            drawHealthBars(hudXVirtual + 19090, hudYVirtual + 6100 + 2500, hudYVirtual + 9500 + 2500, 38181, 2000);

            Renderer_DrawTextVirtual(
                    "" + ai.playerhp, 0, 0, 0xffffff, hudXVirtual + 6000, hudYVirtual + 6300 + 2500);

            playerMpDrawn = ai.playermp;
            playerHpDrawn = ai.playerhp;
        }


        // On a save level the save prompt is shown again each time the banner runs out.
        if (Hud_TextBoxTimer <= 0) {
            if (map.Map_IsLevelSave(levelNumber)) {
                Hud_InitTextBox(
                        Menu_GetResourceString(TEXT_TO_SAVE));
            }
        }
        // The banner timer does not count down while the large text box is open.
        if (Hud_TextBoxTimer > 0) {
            if (Hud_SoulTextBoxString == null) {
                Hud_TextBoxTimer--;
            }
            // Sizes in virtual units; the text is centred both in the box and across the screen.
            int sprheight = Renderer_GetSpriteHeightVirtual(textBoxMidSprite);
            int textlen = Renderer_GetStringWidthVirtual(Hud_TextBoxString, 0);
            int textheight = Renderer_GetFontHeightVirtual(0) - 1000;
            int currentx = (65536 - textlen) >> 1;
            int dx = Renderer_GetSpriteWidthVirtual(textBoxLeftSprite);
            Renderer_DrawBmpVirtual(textBoxLeftSprite, currentx - dx, 1000);
            dx = Renderer_GetSpriteWidthVirtual(textBoxMidSprite);
            int startx = currentx;
            // Middle tiles while more than one tile width of text remains: 20000 wide with
            // 4000-wide tiles draws 4 tiles.
            for (int currentlen = textlen; currentlen > dx; currentlen -= dx) {
                Renderer_DrawBmpVirtual(textBoxMidSprite, currentx, 1000);
                currentx += dx;
            }
            Renderer_DrawBmpVirtual(textBoxRightSprite, currentx, 1000);

            // Centres the text on the tiled span: with the tiles covering 16000 and text 20000,
            // textx is startx - 2000.
            int textx = (currentx - startx) >> 1;
            textx += startx;
            textx -= (textlen >> 1);

            Renderer_DrawTextVirtual(
                    Hud_TextBoxString, 0, 0,
                    0xFFFFFF, textx, 1000 + ((sprheight - textheight) >> 1));

        }

        // Height is measured once per box and reset to 0 when the box closes.
        if (Hud_SoulTextBoxString != null) {
            // One extra font height of padding below the wrapped text.
            if (largeTextBoxHeight == 0) {
                largeTextBoxHeight = Renderer_GetTextHeightMultipleVirtual(Hud_SoulTextBoxString, 0, 0);
                largeTextBoxHeight += Renderer_GetFontHeightVirtual(0);
            }
            Hud_DrawLargeTextBox(Hud_SoulTextBoxString);
        }

    }

    /**
     * Large box at y 10000 across the screen width, black with a white outline, text wrapped and
     * centred.
     */
    void Hud_DrawLargeTextBox(String str) {
        Renderer_FillRectVirtual(0, 10000, 16 << 12, largeTextBoxHeight, 0);

        // The outline is 500 units narrower than the fill so its right edge stays on screen.
        Renderer_DrawRectVirtual(0, 10000, (16 << 12) - (500), largeTextBoxHeight, 0xFFFFFF);
        Renderer_DrawTextMultipleVirtual(str, 0, 1,
                0xFFFFFF, -1, 10000 + (Renderer_GetFontHeightVirtual(0) * 3) / 4, 0);
    }

    void Hud_Update() {
    }

    /**
     * Strings of length 0 or 1 are ignored; otherwise the banner shows for 60 frames.
     */
    void Hud_InitTextBox(String str) {
        if (str != null && str.length() > 1) {
            Hud_TextBoxString = str;
            Hud_TextBoxTimer = 60;
        }
    }

    /**
     * Strings of length 0 or 1 are ignored.
     */
    void Hud_InitSoulTextBox(String str) {
        if (str != null && str.length() > 1) {
            Hud_SoulTextBoxString = str;
        }



    }

    /**
     * Queues event eventText with pages skippable screens, starting at screen 0 on the event
     * background.
     */
    void GameControl_StartEventText(int eventText, int pages) {
        currentEvent = (byte) eventText;
        int dataIndex = currentEvent * 6;
        // First string index of the event from eventStringData.
        eventStringIndex = eventStringData[dataIndex];
        eventPages = (byte) pages;
        nextGameControlState = eGameControlState_Event;
        eventScreen = 0;
        Menu_LoadBackground(3);
        // Event 7 also sets bit 0 of gameState.
        if (eventText == 7) {
            gameState |= 1;
        }
    }

    //****************************************************************************************************************************
    //RENDERING
    //****************************************************************************************************************************

    /**
     * This blocks until paint() has run a full frame. paint only draws while the value is 1, holds
     * 2 while drawing, and sets 0 when done. serviceRepaints returns once paint has run, so the
     * wait ends once paint has started, even if it throws, or when the canvas is not shown.
     */
    void Renderer_RepaintNow() {
        // paint only draws while the value is 1, so it is set before the repaint request.
        RedrawRequested = 1;
        repaint();
        serviceRepaints();
        while (RedrawRequested == 1 && isShown()) {
        }
    }

    /**
     * Each frame is drawn synchronously through paint.
     */
    void Game_Render() {
        Renderer_RepaintNow();
    }

    /**
     * Draws only when Renderer_RepaintNow asked for a frame. It then shows the pending
     * clear-screen text, the current state plus border, or the loading screen when
     * theApp.loadingType is above 1.
     */
    protected void paint(Graphics g) {
        canvasGraphics = g;

        if (forceNewArea != -1) {
            temp++;
        }

        // Repaints the system asks for on its own leave the screen untouched.
        if (RedrawRequested == 1) {
            currentDrawGraphics = canvasGraphics;
            RedrawRequested = 2;

            // A clear-screen request replaces the normal frame once.
            if (clearScreenImmediateString != null) {
                Game_ClearScreenImmediate1(g);
                clearScreenImmediateString = null;
            } else {
                // Normal frame: state, border, text width reset.
                if (theApp.loadingType <= 1) {
                    Game_RenderCurrentState(g);
                    renderFrame++;
                    Game_RenderBorder(g);
                    Renderer_SetTextWidth(B_W);
                    // The normal path clears the request itself before returning.
                    RedrawRequested = 0;
                    return;
                }

                // The loading screen needs the AI, which draws the player on it.
                if (ai != null) {
                    currentDrawGraphics.setClip(-10, -10, 500, 500);
                    Renderer_FillRect(-10, -10, 500, 500, 0);
                    String str = loadingStrings[0];
                    // Measured with four dots so the text keeps its position as dots are added.
                    int width = Renderer_GetStringWidthVirtual(str + "....", 0);
                    // Cycles 1, 2, 3, 0, one step per loading frame.
                    dotcount = ++dotcount & 3;
                    for (int i = 0; i < dotcount; i++) {
                        str += ".";
                    }
                    Renderer_DrawTextVirtual(str, 0, 0, 0xffffff, 65536 - width >> 1, V_H - 10000);
                    ai.Player_Render(true);
                }
            }
            RedrawRequested = 0;
        }
    }

    /**
     * Draws the current state, or a black screen while the screen-off count is above 0 or a state
     * change is pending.
     */
    void Game_RenderCurrentState(Graphics g) {
        if (RL_ScreenOffCount <= 0 && currentState == nextState) {
            int state = currentState;
            switch (state) {
                case eGameState_Intro:
                case eGameState_EndGame:
                    Intro_Render();
                    break;
            }

            switch (state) {
                case eGameState_GameControl:
                    // A pending control-state change shows black instead of a mismatched frame.
                    if (nextGameControlState == currentGameControlState) {
                        GameControl_Render();
                        if (drawFullScreen) {
                            if (RL_ScreenOffCount <= 0) {
                                drawFullScreen = false;
                            }
                        }
                    } else {
                        g.fillRect(0, 0, R_CellScrW, R_CellScrH);
                    }
                    break;
            }

            switch (state) {
                case eGameState_Frontend:
                case eGameState_Init:
                    Menu_Render();
                    break;
            }

        } else {
            g.fillRect(0, 0, R_CellScrW, R_CellScrH);
        }

    }

    /**
     * Blacks out the canvas outside the clip area on each side the backbuffer does not cover.
     */
    void Game_RenderBorder(Graphics g) {
        g.setClip(0, 0, R_CellScrW, R_CellScrH);
        g.setColor(0);
        // The full canvas clip is set first so the bars can be drawn outside the game area.
        if (R_ClipR < R_CellScrW) {

            g.fillRect(R_ClipR, 0, R_CellScrW - R_ClipR, R_CellScrH);
        }
        if (R_ClipB < R_CellScrH) {
            g.fillRect(0, R_ClipB, R_CellScrW, R_CellScrH - R_ClipB);

        }
        if (R_ClipL > 0) {
            g.fillRect(0, 0, R_ClipL, R_CellScrH);
        }
        if (R_ClipT > 0) {
            g.fillRect(0, 0, R_CellScrW, R_ClipT);
        }
    }

    /**
     * Builds a mutable tile image. It fills a grey-blue background and, inside areas, draws
     * map.backBlockImage, then sets one pixel per source byte whose low four bits are nonzero.
     */
    void createMetablockFromRawData(int width, int height, int paletteColours, byte idata[], byte pal[], int transparentPixel,
            int flips, int imgStart, int palStart, boolean upsideDown, int mirror, int palRGB) {

        // 256 matches no pixel byte, so the first drawn pixel always sets the colour.
        int lastpixel = 256;

        // Drawing pixel by pixel needs a mutable image, unlike the PNG path.
        loadedSprite = Image.createImage(width, height);
        Graphics g = loadedSprite.getGraphics();
        int i = imgStart, x, y, colourindex, colour;
        byte pixel;
        //so we need a background image nad then draw the sprite on top of it
        g.setColor(4210792);
        // 4210792 is 0x404068.
        g.fillRect(0, 0, width, height);
        // Inside areas the back block shows through the zero pixels instead of the flat colour.
        if (map.insideArea) {
            g.drawImage(RFIimage[map.backBlockImage], 0, 0, 0);


        }

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                pixel = idata[i++];
                // Pixels with low nibble 0 are left as background.
                if ((pixel & 0xf) != 0) {
                    // setColor is skipped while consecutive pixels have the same value.
                    if (lastpixel != pixel) {

                        // palStart counts palette entries, not bytes: entry 5 with palStart 16
                        // reads bytes 63 to 65.
                        colourindex = ((pixel & 0xff) + palStart);
                        colourindex += (colourindex << 1);//multiply by 3 (shift and add)

                        colour = pal[colourindex++] & 0xff;
                        colour += ((pal[colourindex++] & 0xff) << 8);
                        colour += ((pal[colourindex++] & 0xff) << 16);

                        g.setColor(colour);
                    }
                    g.fillRect(x, y, 1, 1);
                    lastpixel = pixel;
                }
            }
        }
    }

    /*----------------------------------------------------------------------------------
     | Game_ClearResources
     | Be ready for a big clear up coming
     ----------------------------------------------------------------------------------*/
    void Game_ClearResources() {
        // Clears the key state and collects.
        KeyMan_Open();
        theApp.garbageCollect();
    }
}
