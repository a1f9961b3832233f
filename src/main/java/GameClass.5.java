import javax.microedition.lcdui.Canvas;

class GameClass extends Canvas {
    // ======================================

    static SorrowMIDlet theApp;
    static AI ai;                    // The main AI class that is the core of the game
    static Map map;        // The main map class
    int useItemAlter;
    int useItemAmount;
    int frameCounter;
    int debounceKeyMap;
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
    boolean drawDownArrow;// Are we showing the small down arrow in the menu class
    int menuLeft;
    int menuRight;
    int menuTop;
    int menuBottom;

    int minMenuGroup1;                            // The minimum groups in the menu with options
    int minMenuGroup2;
    int maxMenuGroup2;

    int currentMenuGroup;                        // The current group being pushed, either Group1 or 2, 0=main menu being controlled

    int menuPositionGroup1;
    int menuPositionGroup2;
    int menuListPosition;
    short menuListPointer[];
    int objectNumberSelected;
    short potentialTotal[] = new short[6]; // The player's attribute totals after the pending change

    int Menu_x[] = new int[33];
    int Menu_y[] = new int[33];
    int Menu_flags[] = new int[33];
    String Menu_Strings[] = new String[33];
    boolean disableBack;                        // Disable accidental press of back key

    int currentMenu;
    int menuImage;                            // A resource id used to set background for menu
    int menuBackground;                    // Type of background we're drawing
    boolean pointerOn;


    int R_ClipW;
    int R_ClipH;

    // =======================================
// Summary
// Update soul menu stuff
    void Menu_UpdateSoulMenu() {
        int tmpV = menuPositionGroup1 - minMenuGroup1;

        // Set the right strings
        Menu_Strings[1] = ai.AI_GetName(ai.playerBulletSoul, 4).toString();
        Menu_Strings[2] = ai.AI_GetName(ai.playerGuardianSoul, 3);
        Menu_Strings[3] = ai.AI_GetName(ai.playerEnchantedSoul, 2);

        // Setup the options for the menu
        if (currentMenuGroup == 0) {
            Menu_SetupSoftKeys(196612);
            menuListPosition = 0;
            if (tmpV == 0)
                menuListPointer = ai.Player_BulletSoulObjectNumbers;// Return a pointer to a soul ID
            if (tmpV == 1)
                menuListPointer = ai.Player_GuardianSoulObjectNumbers;// Return a pointer to a soul ID
            if (tmpV == 2)
                menuListPointer = ai.Player_EnchantedSoulObjectNumbers;// Return a pointer to a soul ID
        } else {
            if (objectNumberSelected == 255)
                Menu_SetupSoftKeys(4);    // Nothing chosen, so just allow back key
            else
                Menu_SetupSoftKeys(196612);
        }

        // Do we want to exit the menu?
        if (Menu_SelectLogicForListMenus() == true) {
            if (objectNumberSelected != 255) {
                // This branch tests menuPositionGroup1 as 1..3, while the list choice above uses
                // it relative to minMenuGroup1.
                if (menuPositionGroup1 == 1)
                    ai.playerBulletSoul = objectNumberSelected;
                else if (menuPositionGroup1 == 2) {
                    // The bat state is cleared only when the guardian soul actually changes.
                    // Reselecting the current one leaves it running.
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
        int x;
        int renderUnits = 0;
        if (menuListPointer == null)
            return;

        renderUnits = 1;

        int tmpV = menuPositionGroup1 - minMenuGroup1;
        // renderUnits picks the object nature for names and descriptions. The soul rows use 4, 3,
        // 2, the equip rows 6, 7, 8, and the item menu 5, matching the natures used in the update
        // methods.
        if (currentMenu == 12) {
            // Get the right type of object for the description, based on the menu chosen
            if (tmpV == 0)
                renderUnits = 4;
            if (tmpV == 1)
                renderUnits = 3;
            if (tmpV == 2)
                renderUnits = 2;
        }
        if (currentMenu == 13) {
            // Get the right type of object for the description, based on the menu chosen
            if (tmpV == 0)
                renderUnits = 6;
            if (tmpV == 1)
                renderUnits = 7;
            if (tmpV == 2)
                renderUnits = 8;
        }
        if (currentMenu == 14)
            renderUnits = 5;

        if (returnNames == true) {
            // Lets load the strings
            x = menuListPosition;
            // Fills menu slots minMenuGroup2..maxMenuGroup2 from the list, starting at
            // menuListPosition, so the visible rows are a window that scrolls with that position.
            for (int t = minMenuGroup2; t <= maxMenuGroup2; t++) {
                // Each list entry packs the object number in the low byte and a stack count in the
                // high byte. For example, 0x0305 shows as "3 " plus the name of object 5. The
                // object number 255 marks an empty slot and shows as "___".
                int obj = menuListPointer[x] & 0xFF;
                int numSouls = (menuListPointer[x++] & 0xFF00) >> 8;
                if (obj != 255) {
                    if (numSouls > 1)
                        Menu_Strings[t] = new StringBuffer().append(numSouls).append(" ")
                                .append(ai.AI_GetName(obj, renderUnits)).toString();
                    else
                        Menu_Strings[t] = ai.AI_GetName(obj, renderUnits).toString();
                } else
                    Menu_Strings[t] = "___";
            }
        } else {
            // A description is only loaded while the cursor is inside the list.
            if (currentMenuGroup == 0)
                return;

            // Lets load up a description
            x = (menuPositionGroup2 - minMenuGroup2) + menuListPosition;    // Find out what we're over
            objectNumberSelected = (int) (menuListPointer[x] & 0xFF);
            if (objectNumberSelected != 255) {
                Menu_Strings[30] = ai.AI_GetDescription(objectNumberSelected, renderUnits);
            } else {
                // An empty slot blanks both description lines, 30 and 28.
                Menu_Strings[30] = "";
                Menu_Strings[28] = "";
            }
        }
    }

    // Summary
// Generic logic for controling list menus
// Returns true if we exit the menu, false if other wise
    boolean Menu_SelectLogicForListMenus() {
        // Menus 14 and 15 never drop back to group 0 here, because they open straight into the
        // list.
        if ((currentMenuGroup == 1) && (currentMenu != 14) && (currentMenu != 15)) {
            disableBack = true;
            if ((debounceKeyMap & 0x40) != 0) // Back key
                currentMenuGroup = 0;
        }
        // From group 0 a press only enters the list, with the cursor on its first row. A second
        // press inside the list reports an exit to the caller, who commits the choice.
        if ((debounceKeyMap & 0x40030) != 0) {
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
        int tmpV = menuPositionGroup1;                // Save the position

        // Prepare the list
        ai.Player_CalcAttributes(false);        // Re-calc player attributes
        Menu_Strings[1] = ai.AI_GetName(ai.playerWeapon, 6);
        Menu_Strings[2] = ai.AI_GetName(ai.playerEquip, 7);
        Menu_Strings[3] = ai.AI_GetName(ai.playerAccessory, 8);
        for (int t = 0; t < 6; t++)
            potentialTotal[t] = AI.playerTotalAttr[t];

        Menu_SetupSoftKeys(196612);
        if (currentMenuGroup == 0) {
            menuListPosition = 0;
            if (tmpV == 1)
                menuListPointer = ai.Player_WeaponItemNumbers;
            if (tmpV == 2)
                menuListPointer = ai.Player_EquipItemNumbers;
            if (tmpV == 3)
                menuListPointer = ai.Player_AccessoryItemNumbers;
        } else {
            // This overrides the soft keys set just above, leaving only back while the cursor is
            // on an empty slot.
            if (objectNumberSelected == 255)
                Menu_SetupSoftKeys(4);    // Nothing chosen, so just allow back key
            if (objectNumberSelected != 255) {
                int renderUnits = 0;
                int objNumber = 0;
                if (menuPositionGroup1 == 1) {
                    renderUnits = 6;
                    objNumber = ai.playerWeapon;
                } else if (menuPositionGroup1 == 2) {
                    renderUnits = 7;
                    objNumber = ai.playerEquip;
                } else {
                    renderUnits = 8;
                    objNumber = ai.playerAccessory;
                }
                Menu_SetupCurrentAndUpdatedAttributes(objNumber, renderUnits);
            }
        }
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

    void Menu_SetupCurrentAndUpdatedAttributes(int argCurObjectNumber, int objectNature) {
        // potentialTotal becomes the current total plus (selected spec - worn spec). Attributes
        // 2..5 read spec 4..7, and 0 and 1 read specs 2 and 3. For example, a total of 50 with
        // worn 10 and selected 14 gives 54.
        for (int t = 2; t <= 5; t++)
            potentialTotal[t] += ai.AI_GetSpec(objectNumberSelected, 4 + t - 2, objectNature) - ai.AI_GetSpec(argCurObjectNumber, 4 + t - 2, objectNature);
        potentialTotal[0] += ai.AI_GetSpec(objectNumberSelected, 2, objectNature) - ai.AI_GetSpec(argCurObjectNumber, 2, objectNature);
        potentialTotal[1] += ai.AI_GetSpec(objectNumberSelected, 3, objectNature) - ai.AI_GetSpec(argCurObjectNumber, 3, objectNature);
    }

    void Menu_DrawCurrentAndUpdatedAttributes(boolean forEquipMenu) {
        int counter = 0;
        String tmpString = "";

        Menu_SetFlagsInMenu(257, 8, 8);
        Menu_y[8] = 38000;
        // At most three changed attributes are listed, each as name then " +N " or " -N ".
        // Attribute names are resource strings 21..26.
        for (int t = 0; t < 6; t++) {
            if (potentialTotal[t] < AI.playerTotalAttr[t]) {
                tmpString = new StringBuffer().append(tmpString)
                        .append(Menu_GetResourceString((21 + t))).append(" -")
                        .append((AI.playerTotalAttr[t] - potentialTotal[t])).append(" ").toString();
                counter++;
            } else if (potentialTotal[t] > AI.playerTotalAttr[t]) {
                tmpString = new StringBuffer().append(tmpString)
                        .append(Menu_GetResourceString((21 + t))).append(" +")
                        .append((potentialTotal[t] - AI.playerTotalAttr[t])).append(" ").toString();
                counter++;
            }
            if (counter > 2)
                break;
        }
        Menu_Strings[8] = tmpString;
    }

    // =======================================
// Summary
// Update item menu
    void Menu_UpdateItemMenu() {
        ai.Player_CalcAttributes(false);        // Re-calc player attributes
        for (int t = 0; t < 6; t++)
            // Show what will be an update
            potentialTotal[t] = AI.playerTotalAttr[t];

        //
        // Initialise
        menuListPointer = ai.Player_UseItemNumbers;
        // The item menu skips group 0 and opens straight into the list.
        if (currentMenuGroup == 0) {
            currentMenuGroup = 1;
            menuListPosition = 0;
        }
        Menu_SetFlagsInMenu(266500, 20, 21);
        Menu_Strings[20] = new StringBuffer().append("HP: ").append(ai.playerhp).append("/")
                .append(ai.playermaxhp).toString();
        Menu_x[20] = 1200;
        Menu_y[20] = 10000;
        Menu_Strings[21] = new StringBuffer().append("MP: ").append(ai.playermp).append("/")
                .append(ai.playermaxmp).toString();
        Menu_x[21] = 1200;
        Menu_y[21] = 14680;

        useItemAlter = ai.AI_GetSpec(objectNumberSelected, 1, 5);    // Gets what we'll heal
        useItemAmount = ai.AI_GetSpec(objectNumberSelected, 2, 5);  // Gets the amount we'll heal

        // 255 is an empty slot and 254 the exit entry. Neither can be used.
        if ((objectNumberSelected == 255) || (objectNumberSelected == 254)) {
            // Empty slot or exit entry, so only the back key is allowed
            Menu_SetupSoftKeys(4);
        } else {
            // Items whose effect kind is 0 cannot be used.
            if (useItemAlter != 0)
                Menu_SetupSoftKeys(196612);
            else
                Menu_SetupSoftKeys(4);
        }
        if (Menu_SelectLogicForListMenus() == true) {
            // Do we want to use the item?
            if ((useItemAlter == 1) || (useItemAlter == 4)) {
                // Are we getting damaged?
                if (useItemAlter == 4) // Do we need to invert the amount?
                    useItemAmount = -useItemAmount;
                // HP changes by half the amount and is clamped to 1..max, so an item never drops
                // HP to 0. For example, an amount of 40 heals 20, or takes away 20 when the effect
                // kind is 4.
                ai.playerhp = theApp.limit(ai.playerhp + (useItemAmount >> 1), 1, ai.playermaxhp);
            }

            // Do we heal the players MP here?
            if (useItemAlter == 2)
                ai.playermp = theApp.limit(ai.playermp + (useItemAmount * ai.playermaxmp / 100),
                        0, ai.playermaxmp);
            if (useItemAlter == 3) {
                if (objectNumberSelected == 9)
                    useItemAmount = 128;            // This item uses a fixed amount
                ai.Player_ClearHealth(useItemAmount);
            }
            // The item is consumed only when it had an effect.
            if (useItemAlter != 0)
                ai.Player_RemoveItem(objectNumberSelected, 5);
        }
    }

    void Menu_SetupItemMenu() {
        Menu_SetupAbilityOrItemMenu(Menu_GetResourceString(10), true);
    }

    void Menu_SetupAbilityMenu() {
        Menu_SetupAbilityOrItemMenu(Menu_GetResourceString(11), false);
        // Must follow the shared setup, which sets the wider soft key set.
        Menu_SetupSoftKeys(4);
    }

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
        // The ability menu takes no action when the list is exited.
        if (Menu_SelectLogicForListMenus() == true) {

        }
    }

    void Menu_SetupDescription() {
        Menu_Strings[30] = "";
        Menu_y[30] = 43680;
        Menu_flags[30] = 2359553;
    }

    //=============================
// Summary
// Render the current menu, its background and the scroll arrows
    boolean Menu_Render() {
        int position;
        Renderer_ClearScreen();
        Menu_RenderBackground();
        // Arrows are centred on the map's width. Without a map they sit at x 0.
        if (map != null)
            position = convertXToBuild(65536 - (map.blockVirtualWidth >> 1));
        else
            position = 0;

        // The shift keeps only the low four bits of frameCounter, so the arrow bob repeats every
        // 16 frames.
        int tmpM = theApp.cmSin(frameCounter << 28);
        tmpM = (tmpM * 500) >> 12;

        int tmpV = convertCoordToBuild(1000);
        if (drawUpArrow) {
            // The up arrow's apex is on top and the down arrow's at the bottom, with tmpM applied
            // in opposite directions so they bob apart and together.
            int h = convertYToBuild((25300 + tmpM));
            Renderer_DrawLine(position - tmpV, h + tmpV, position, h, 0x00FFFFFF);
            Renderer_DrawLine(position + tmpV, h + tmpV, position, h, 0x00FFFFFF);
        }
        if (drawDownArrow) {
            int h = convertYToBuild((34500 - tmpM));
            Renderer_DrawLine(position - tmpV, h - tmpV, position, h, 0x00FFFFFF);
            Renderer_DrawLine(position + tmpV, h - tmpV, position, h, 0x00FFFFFF);
        }

        // Menu 8 shows only the background and arrows, without menu items.
        if (currentMenu == 8)
            return true;

        // Menu 16 draws the map beneath the menu items, so map must be set for it.
        if (currentMenu == 16) {
            pointerOn = false;
            map.Map_RenderMap(false);
        }
        Render_Menu();
        return true;
    }

    void Menu_RenderBackground() {
        // Menu broken into seperate functions for the different backgrounds
        int f = menuBackground;

        if (f == 0)                // Stats background
            Renderer_DrawSequence(menuImage, statsDrawList);

        if (f == 1)            // Equipment menu/update menu
            Renderer_DrawSequence(menuImage, equipDrawList);

        // Order matters: the soul list is drawn over the equipment background.
        if (f == 4) {
            Renderer_DrawSequence(menuImage, equipDrawList);
            Renderer_DrawSequence(menuImage, soulDrawList);// Soul menu drawn over the equipment background
        }

        if ((f == 2) || (f == 3)) {
            // ARMS menu, lets build the Quad
            menuRight = convertXToVirtual(R_ClipW - 3);
            menuLeft = convertXToVirtual(2);

            // Vertical coordinates
            menuTop = convertYToVirtual(2);
            menuBottom = convertYToVirtual(R_ClipH - 4);
            Renderer_DrawRectVirtual(0, 0, convertXToVirtual(R_ClipW - 1), convertXToVirtual(R_ClipH - 1), 0x00FFFFFF);
        }
    }

    void Menu_SetupMapMenu() {
        // The map view always opens unscrolled.
        map.mapScroll = 0;
        FE_ResetMenu();
        Menu_SetupTitle("");
        if (currentMenu == 16)
            Menu_SetupSoftKeys(4);
        else
            Menu_SetupSoftKeys(131076);
        // The 4000 is subtracted from the shared player map Y each time this runs while the player
        // is in water.
        if (ai.playerInWater == true)
            AI.playerMapY -= 4000;
    }
}
