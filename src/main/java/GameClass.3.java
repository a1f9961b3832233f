import javax.microedition.lcdui.Canvas;

class GameClass extends Canvas
{
    static SorrowMIDlet theApp;
    static AI ai;
    static Map map;
    boolean gameSaved;
    boolean areWeLoadingGame;

    void Menu_initClass(SorrowMIDlet app)
    {
        theApp = app;
    }

    // localised labels for the EXP and NEXT captions
    String exptext[] = {"EXP","EXP" ,"Esp" ,"Erp","Exp","Exp"};
    String nexttext[] = {"NEXT","SUIV.","Succ.","Nächst","Sig.","Sig."};

    // this fragment deals with the main menu for free trial demo versions
    //  of the game.
    //
    final String demoMainMenuTitle = "FREE TRIAL";
    final String demoGetMoreGamesString = "GET MORE GAMES";
    final String demoGetTheGameString = "GET THE GAME";
    final String demoStartTrialString = "START TRIAL";
    final String demoTrialOverString = "TRIAL OVER";
    final String demoDownloadFullGameNowString = "DOWNLOAD THE FULL GAME NOW";
    final String demoGetGameInfoString1 = "Just click on the home page icon in your phone's main menu or use your phone browser and enter the address.";
    final String demoGetGameInfoString2 = "Just click on the homepage icon in your phone's main menu, or use your phone browser and enter the address!";
    final String demoGetMoreGamesInfoString1 = 
        "To get more great Nimbus games, visit your operator's WAP portal.";
    final String demoGetMoreGamesInfoString2 = 
        "Just click on the homepage icon in your phone's main menu, or use your phone browser and enter the address!";
    final String demoSecondsRemainingString = "seconds remaining";

    boolean Menu_Open()
    {
        // Both -1 values make the first Menu_Update treat whatever menu is set as a change, so its
        // setup runs.
        currentMenu = -1;
        nextMenu = -1;

        int i = 0;
        // 37 must match the length of prevMenu.
        for (i = 0; i < 37; i++)
        {
            prevMenu[i] = -1;
        }

        FE_ResetMenu();

        currentItem = 0;

        theApp.addResourceDirectory("");

        menuBackground = MENU_BACKGROUND_NULL;
        KeyMan_Open();
        return true;
    }

    //use to set a new menu, will not activate until the Menu_Update method is called
    //(you should use this method to set the new menu if you want the previous menu to come back when the user presses back
    void Menu_SetMenu(int menu)
    {
        nextMenu = menu;
    }

    //When finished call this method
    //
    boolean Menu_Close()
    {
        // Clearing both menu ids leaves Menu_Update with nothing to dispatch until a new menu is
        // set after the next Menu_Open.
        forceGoBack = false;
        menuBackground = MENU_BACKGROUND_NULL;
        Renderer_SetScreenOff();
        Menu_UnloadBackground();
        currentMenu = -1;
        nextMenu = -1;

        return true;
    }

    static byte areaNumber = 0;
    static byte stageNumber = 0;

    int debounceKeyMap;
    boolean drawUpArrow;
    boolean drawDownArrow;

    int menuTop;
    static int V_H;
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

    final static int eMenu_Price = 28;
    final static int eMenu_Title = 29;
    final static int eMenu_Description = 30;
    final static int eMenu_SoftKeyLeft = 31;
    final static int eMenu_SoftKeyRight = 32;

    final static int eMenu_Max = 33;

    final static int MENU_WEAPON_INDEX = 1;
    final static int MENU_EQUIP_INDEX = 2;

    final static int BUY_LIST_INDEX = 1;
    final static int SELL_LIST_INDEX = 2;
    final static int MENU_ACCESSORY_INDEX = 3;

    int menuSpriteX, menuSpriteY;
    int minMenuGroup1, maxMenuGroup1;
    int minMenuGroup2, maxMenuGroup2;
    int currentMenuGroup;
    int menuPositionGroup1, menuPositionGroup2;
    int menuListPosition;
    short[] menuListPointer;

    final static int MenuFontSize = 4;
    final static int SoftKeyFontSize = 4;

    boolean forceGoBack = false;

    int objectNumberSelected;
    int objectSelectedPrice;
    int objectSelectedType;
    short[] potentialTotal = new short[6];

    int[] Menu_ResID = new int [eMenu_Max];
    int[] Menu_x = new int [eMenu_Max];
    int[] Menu_y = new int [eMenu_Max];
    int[] Menu_width = new int [eMenu_Max];
    int[] Menu_height = new int[eMenu_Max];
    int[] Menu_flags = new int [eMenu_Max];
    byte[] Menu_colours = new byte[eMenu_Max];
    String[] Menu_Strings = new String[eMenu_Max];
    short[] Menu_ObjectOrEnemyNumbers = new short[eMenu_Max];

    int[] prevMenu = new int[37];
    boolean disableBack;
    int currentMenu, nextMenu, previousMenu, currentItem;
    int HelpAboutPage, HelpAboutStatus;
    boolean QuitReturnTo;

    int menuImage, menuBackground;
    final static int MENU_BACKGROUND_STATS = 0;
    final static int MENU_BACKGROUND_ITEM  = 1;
    final static int MENU_BACKGROUND_OPTIONS = 2;
    final static int MENU_BACKGROUND_EVENT = 3;
    final static int MENU_BACKGROUND_SOUL = 4;
    final static int MENU_BACKGROUND_NULL = 5;

    boolean pointerOn;

    boolean Menu_Update()
    {
        boolean previousMenuSet = false;

        if(ai != null)
        {
            ai = ai;
        }

        if(map != null)
        {
            map = map;
        }

        debounceKeyMap = debounceKeyMap;

        // Bit 0x40 is the back request. It is ignored while disableBack is set, but a forceGoBack
        // from a handler still goes back.
        if(((debounceKeyMap & 0x40) != 0 && !disableBack)
            || forceGoBack)
        {
            // Back is honoured only while the right soft key has a non-empty label, so menus
            // without that label cannot be left this way.
            if(Menu_Strings[eMenu_SoftKeyRight] != null
                && Menu_Strings[eMenu_SoftKeyRight].compareTo("") != 0)
            {
                forceGoBack = false;
                // A menu with no recorded parent closes the whole menu system and reports false to
                // the caller.
                if(prevMenu[currentMenu] == -1)
                {
                    Menu_Close();
                    return false;
                }
                else
                {
                    nextMenu = prevMenu[currentMenu];
                    prevMenu[currentMenu] = -1;
                    previousMenuSet = true;
                }
            }
        }
        // disableBack lasts a single frame, so a menu that must block back has to set it again in
        // every update, as the main menu does.
        disableBack = false;
    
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

    // Every id from 32 up is treated as a help page. Ids must stay below 37 because of the size of
    // prevMenu.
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

    if(currentMenu != -1)
    {
        Menu_CopyNamesOrDescriptionToMenu(true);
        Menu_CopyNamesOrDescriptionToMenu(false);
    }

    // Update handlers above ran for the old menu. The new menu is set up here in the same call,
    // but its update handler first runs on the next call.
    if(currentMenu != nextMenu)//setup if the menu has changed
    {
        Renderer_SetScreenOff();
        theApp.startSFX(0);

        drawDownArrow = false;
        drawUpArrow = false;

        pointerOn = true;

        previousMenu =  currentMenu;

        forceGoBack = false;

        menuListPointer = null;
        menuListPosition = 0x00000000;


        // When the move came from a back press, the parent link was already consumed, so the old
        // menu is not recorded as the parent of the one being returned to. Otherwise back would
        // bounce between the two menus forever.
        if(!previousMenuSet)
            prevMenu[nextMenu] = currentMenu;

        currentMenu = nextMenu;

        Menu_UnloadBackground();

        // -1 lets a setup routine preselect an entry, as the start game menu does when a save
        // exists. Any menu that leaves it unset starts on the first entry of its group.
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

        currentMenuGroup = 0;
        Menu_GetGroups();

        if(menuPositionGroup1 < 0)
            menuPositionGroup1 = minMenuGroup1;
        if(menuPositionGroup2 < 0)
            menuPositionGroup2 = minMenuGroup2;
        }
        return true;
    }

    void Menu_SetupMainMenu()
    {
        // The five fixed entries are start or trial and resources 2, 50, 18 and 3. Each enabled
        // optional entry adds one more.
        int extraElements = 5;

        if(SorrowMIDlet.gluDemoEnabled && SorrowMIDlet.gluDemoBrowser)
        {
            extraElements++;
        }

        if(SorrowMIDlet.gluUpsellEnabled)
        {
            extraElements++;
        }

        Menu_SetupGenericMenu(2, extraElements);

        //
        // set up menu strings
        //
        int myindex = 0;
        if(SorrowMIDlet.gluDemoEnabled )
        {
            Menu_Strings[myindex++] = demoGetTheGameString ; //get the game
        }
        if(SorrowMIDlet.gluDemoEnabled )
        {
            Menu_Strings[myindex] = demoStartTrialString; //start trial
        }
        else Menu_Strings[myindex] = Menu_GetResourceString(47);

        myindex++;
        if(SorrowMIDlet.gluUpsellEnabled)
        {
            Menu_Strings[myindex++] = demoGetMoreGamesString; //get more games
        }
        Menu_Strings[myindex++] = Menu_GetResourceString(2);
        Menu_Strings[myindex++] = Menu_GetResourceString(50);
        Menu_Strings[myindex++] = Menu_GetResourceString(18);
        Menu_Strings[myindex++] = Menu_GetResourceString(3);

        if(SorrowMIDlet.gluDemoEnabled )
        {
           Menu_SetupTitle(demoMainMenuTitle); //free trial
        }
        else Menu_SetupTitle(Menu_GetResourceString(46));

        Menu_SetupSoftKeys(196608);
        disableBack = true;//the player should not press back from the main menu
    }

    void Menu_SetupQuitMenu()
    {
        Menu_SetupGenericMenu(2, 2);
        
        Menu_SetupTitle(Menu_GetResourceString(3));
        Menu_Strings[1] = Menu_GetResourceString(5);
        Menu_Strings[2] = Menu_GetResourceString(4);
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
     * The value is in milliseconds.
     */
    final int TRIAL_TIMER_MAX = 90000; // 90 seconds
    int trialTimerTime;
    boolean trialTimerActive;
    long trialTimerLastUpdateTime;

    void Menu_SetupStartGameMenu()
    {
        areaNumber = 0;
        stageNumber = 0;
        Menu_SetupGenericMenu(2,2);
        Menu_Strings[0] = Menu_GetResourceString(1);
        if(gameSaved)
        {
            // When a save exists, a second entry is added and the cursor starts on it rather than
            // on the first entry.
            Menu_Strings[1] = Menu_GetResourceString(48);
            menuPositionGroup1 = 1;
        }
        Menu_SetupTitle(Menu_GetResourceString(47));

        if(SorrowMIDlet.gluDemoEnabled)
        {
            // Setup runs after Menu_Update records the parent, so this overrides it and back from
            // here always lands on menu 1.
            prevMenu[currentMenu] = 1;
        }
    }

    void Menu_SetupStartTrialMenu()
    {
        areaNumber = 0;
        stageNumber = 0;
        Menu_SetupGenericMenu(2,8);
        Menu_SetupTitle(" ");
        // The 90 in this text is written by hand. It matches TRIAL_TIMER_MAX only while that stays
        // at 90000 ms, since 90000 / 1000 = 90.
        Menu_Strings[0] = "Castlevania:Aria of Sorrow::::"+demoMainMenuTitle + "::::90::"+demoSecondsRemainingString;

        Menu_SetAllFlagsInMenu(2359556);

        Menu_SetupSoftKeys(327686);

        pointerOn = false;
    }

    void Menu_SetupTrialOverMenu()
    {
        Menu_SetupGenericMenu(2,8);
        Menu_SetupTitle(" ");
        Menu_Strings[0] = "Castlevania:Aria of Sorrow::"+demoTrialOverString + "::"+demoGetTheGameString +"::"+demoDownloadFullGameNowString;

        Menu_SetAllFlagsInMenu(2359556);

        Menu_SetupSoftKeys(458760);

        pointerOn = false;

        //ensure back button returns to main menu.
        if(SorrowMIDlet.gluDemoEnabled)
        {
           prevMenu[currentMenu] = 1;
        }
    }

    void Menu_SetupGetMoreGamesMenu()
    {
        Menu_SetupGenericMenu(2,4);

        Menu_SetAllFlagsInMenu(2359556);

        if (currentMenu == eMenu_21)
        {
             Menu_Strings[0] = demoGetMoreGamesInfoString1;
             Menu_SetupSoftKeys(131076);

        }else
        {
            Menu_Strings[0] = demoGetMoreGamesInfoString2;
            Menu_SetupSoftKeys(65540);
        }
        // Places the text two and a half font lines below the menu top. With a font height of 10,
        // 10*5/2 = 25.
        Menu_y[0] = menuTop+((Renderer_GetFontHeightVirtual(0)*5)/2);

        Menu_SetupTitle(demoGetMoreGamesString); //GET MORE GAMES

        pointerOn = false;
    }

    void Menu_SetupGetGameMenu()
    {
        Menu_SetupGenericMenu(2,4);

        Menu_SetAllFlagsInMenu(2359556);

        if (currentMenu == eMenu_23)
        {
            Menu_Strings[0] =  "Get the full version from your operators' game service now!";
            Menu_SetupSoftKeys(131080);

        }else
        {
            Menu_Strings[0] = demoGetGameInfoString1;
            Menu_SetupSoftKeys(65540);
        }
        Menu_SetupTitle(demoGetTheGameString);

        Menu_y[0] = menuTop+((Renderer_GetFontHeightVirtual(0)*5)/2);

        pointerOn = false;

        // Same override as in the start game menu: back always returns to menu 1, whichever menu
        // opened this one.
        prevMenu[currentMenu] = 1;

    }

    void Menu_SetupSoundMenu()
    {
        Menu_SetupGenericMenu(2, 2);
        Menu_Strings[0] = Menu_GetResourceString(4);
        Menu_Strings[1] = Menu_GetResourceString(5);
        Menu_SetupTitle(Menu_GetResourceString(39));
        Menu_SetupSoftKeys(196608);
    }

    void Menu_SetupGOMenu()
    {
        
        Menu_SetupGenericMenu(2,2);
        Menu_Strings[0] = Menu_GetResourceString(61);
        Menu_SetupSoftKeys(65536);

        pointerOn = false;
    }
    

    // Implementation of Are you sure menu for game:
    void Menu_SetupRUSureMenu()
    {
        Menu_SetupGenericMenu(2, 2);
        
        Menu_Strings[0] = Menu_GetResourceString(5);
        Menu_Strings[1] = Menu_GetResourceString(4);
        Menu_SetupTitle(Menu_GetResourceString(6));
  
        // Menu 28 reuses this dialog and adds a centred third line two thirds of the way down the
        // screen.
        if(currentMenu == 28) 
        {
            Menu_Strings[2] = Menu_GetResourceString(33);


            Menu_flags[2] = 2359297;
            FE_AlignMenu(2,1,4);
            // The multiply comes before the divide to keep integer precision. With V_H = 300 the
            // line sits at y = 200.
            Menu_y[2] = V_H*2/3;
        }
    }

    void Menu_UpdateMainMenu()
    {
        // Returning to the main menu restarts the trial timer every frame it is shown.
        trialTimerRestart();
        // i walks the entries in the same order the setup wrote them. With demo and upsell both
        // enabled and the first entry at m, m is get the game, m+1 is trial, m+2 is more games,
        // and m+3 to m+6 lead to menus 11, 32, 7 and 4.
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        disableBack = true;

        // Any bit in 0x40030 counts as a selection. Bit 0x40 is included, but disableBack above
        // blocks its back behaviour here.
        if((debounceKeyMap & 0x40030) == 0)
            return;

        if(SorrowMIDlet.gluDemoEnabled)
        {
            if(i == pos) //get the game
            {
                if(SorrowMIDlet.gluDemoBrowser)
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
                    nextMenu = eMenu_23;
                }
            }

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

        if(i == pos)
            nextMenu = 11;

        if(++i == pos)
            nextMenu = 32;

        if(++i == pos)
            nextMenu = 7;

        if(++i == pos)
            nextMenu = 4;
    }

    void Menu_UpdateQuitMenu()
    {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        if((debounceKeyMap & 0x40030) == 0)
            return;

        // The first entry backs out through the normal back path, so the user returns to the
        // recorded parent menu.
        if(i == pos)
            forceGoBack = true;

        if(++i == pos)
            theApp.exit = true;
    }

    void Menu_UpdateStartTrialMenu()
    {
        // Back is checked before the selection mask because 0x40 is part of 0x40030. Reversing the
        // order would start the trial on back.
        if((debounceKeyMap & 0x40) != 0)
        {
            theApp.exit = true;
            return;
        } 
        
        if((debounceKeyMap & 0x40030) == 0)
            return;

        // Starting a trial follows the same path as a new game from the start game menu.
        Game_SetState(3);
        nextMenu = eMenu_18;
        areWeLoadingGame = false;
        gameSave(2);
    }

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

    void Menu_UpdateGetGameMenu()
    {
        // Back steps through the pair: menu 23 returns to menu 1, and menu 24 returns to menu 23.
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

        // Selecting on menu 23 moves to menu 24, and selecting on menu 24 returns to menu 1.
        if (currentMenu == eMenu_23)
        {
             nextMenu = 24;
        }
       else nextMenu = 1;
    }

    void Menu_UpdateStartGameMenu()
    {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        // The hint in slot 2 shows only while the cursor is on the first entry and a save exists.
        // Otherwise it is blanked every frame, so it never lingers after the cursor moves.
        if(pos == 0 && gameSaved)
        {
            Menu_Strings[2] = Menu_GetResourceString(49);
            Menu_flags[2] = 2359297;
            FE_AlignMenu(2,1,4);
            Menu_y[2] = V_H*2/3;
        }else Menu_Strings[2] ="";

        if((debounceKeyMap & 0x40030) == 0)
            return;


        if(i == pos)
        {
            Game_SetState(3);
            nextMenu = eMenu_18;
            // The first entry starts fresh: areWeLoadingGame is false and a save is made. The
            // second entry sets the loading flag instead and does not save.
            areWeLoadingGame = false;
            gameSave(2);
        }

        if(++i == pos)
        {
            Game_SetState(3);
            nextMenu = eMenu_18;
            areWeLoadingGame = true;
        }
    }

    }
