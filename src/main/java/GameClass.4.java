import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {
    static SorrowMIDlet theApp;
    static AI ai;

    int language, templanguage;
    byte musicVolume, vibrate;
    boolean soundMenuRun = false;

    int currentState;
    int time;
    int debounceKeyMap;
    boolean drawUpArrow, drawDownArrow;

    int menuLeft, menuRight, menuSpriteX, menuSpriteY;

    int minMenuGroup1, maxMenuGroup1, minMenuGroup2, maxMenuGroup2, currentMenuGroup;
    int menuPositionGroup1, menuPositionGroup2;
    int menuListPosition;
    short[] menuListPointer;    // entries of a scrolling multiline list
    boolean forceGoBack = false;

    int Menu_ResID[] = new int[33], Menu_x[] = new int[33], Menu_y[] = new int[33], Menu_width[] = new int[33],
            Menu_height[] = new int[33], Menu_flags[] = new int[33];

    byte Menu_colours[] = new byte[33];
    String Menu_Strings[] = new String[33];
    short Menu_ObjectOrEnemyNumbers[] = new short[33];

    int currentMenu, nextMenu, previousMenu;
    int menuImage;
    int menuBackground;
    boolean pointerOn, playerSleeping;

    int trialTimerTime;
    boolean trialTimerActive;
    long trialTimerLastUpdateTime;  // system time [ms] of the last update

    static int virtualBorder; // virtual margin on the left and right
    int B_W;
    static int V_H;

    int R_ClipL, R_ClipH;
    Image[] RFIimage;

    void Menu_UpdateSoundMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        if ((debounceKeyMap & 0x40030) == 0) return;
        // Position 1 mutes. Any other choice restores 50 only when muted and keeps a nonzero
        // volume.
        if (pos == 1) musicVolume = 0;
        else if (musicVolume == 0) musicVolume = 50;
        Game_SetState(1);
        soundMenuRun = true;
    }

    void Menu_UpdateGOMenu() {
        if ((debounceKeyMap & 0x40030) == 0) return;

        Game_SetState(1);
    }

    void Menu_UpdateRUSureMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if ((debounceKeyMap & 0x40030) == 0) return;
        // The first item only requests going back; the second item confirms.
        if (pos == i) forceGoBack = true;
        if (++i == pos) {
            // From menu 10, a sleeping player is saved and resumed; otherwise play stops for the
            // menu.
            if (previousMenu == 10) {
                if (playerSleeping) {
                    gameSave(0);
                    playerSleeping = false;
                    Game_SetState(1);
                } else {
                    Game_SetState(2);
                    if (SorrowMIDlet.gluDemoEnabled) Menu_SetMenu(20);
                    else Menu_SetMenu(1);
                }
            } else {
                theApp.exit = true;
            }
        }
    }

    void trialTimerGotoTrialOver() {
        Game_SetState(2);
        nextMenu = 20;
    }

    // returns if time expired
    boolean trialTimerUpdate() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return false;
        }
        if (trialTimerActive && trialTimerTime > 0) {
            long currentTime = System.currentTimeMillis();
            // Counts down by the milliseconds since the last update. This returns true only on the
            // update that crosses zero, since it then deactivates.
            trialTimerTime -= (int) (currentTime - trialTimerLastUpdateTime);
            trialTimerLastUpdateTime = currentTime;

            if (trialTimerTime <= 0) {
                trialTimerActive = false;
                return true;
            }
        }
        return false;
    }

    void trialTimerStart() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return;
        }
        trialTimerActive = true;
        // Restarting the reference time keeps a pause from being charged to the trial.
        trialTimerLastUpdateTime = System.currentTimeMillis();
    }

    void trialTimerPause() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return;
        }
        trialTimerActive = false;
    }

    void trialTimerRestart() {
        if (!SorrowMIDlet.gluDemoEnabled) {
            return;
        }
        // 90000 ms is 90 seconds. This does not start the timer.
        trialTimerTime = 90000;
    }

    //Front End code

    void FE_ResetMenu() { // clears every menu element
        for (int i = 0; i < 33; i++) {
            Menu_ResID[i] = 0;
            Menu_x[i] = 0;
            Menu_y[i] = 0;
            Menu_width[i] = 0;
            Menu_height[i] = 0;
            Menu_colours[i] = 0;
            Menu_flags[i] = 1 << 18;
            Menu_ObjectOrEnemyNumbers[i] = 0;
            Menu_Strings[i] = null;
        }

    }

    void FE_SetAllDimensions() {
        for (int i = 0; i < 33; i++) FE_SetDimensions(i);
    }

    void FE_SetDimensions(int i)
    {
        int WH, Font = 0;
        if (Menu_ResID[i] == 0 && Menu_Strings[i] == null) {
            Menu_height[i] = 0;
            Menu_width[i] = 0;
            return;
        } // Must be a white space
        if ((Menu_flags[i] & 4) != 0) Font = 0;
        if ((Menu_flags[i] & 1) != 0) Font = 1;
        if ((Menu_flags[i] & 0x20000) != 0) // It's a BMP object.
        {
            WH = Renderer_GetSpriteWidthVirtual(Menu_ResID[i]);
            // Width goes in the high 16 bits and height in the low 16, so both must fit in 16 bits
            // or the height spills into the width; width 40, height 12 gives 0x0028000C.
            WH <<= 16;
            WH |= Renderer_GetSpriteHeightVirtual(Menu_ResID[i]);
        } else {
            WH = Renderer_CalcTextWH(Menu_Strings[i], Font);
        } // It's a TXT object
        // width in the high 16 bits, height in the low 16 bits
        Menu_height[i] = WH & 0xFFFF;
        Menu_width[i] = (WH >> 16) & 0xFFFF;
    }

    void FE_AlignMenu(int i, int Entrys, int Align) {
        int Temp = 0, Index, screen_width;
        screen_width = 65536;
        // Vertical bits are tested in order and the last one set wins: 0x40 bottom with a margin,
        // 0x10 flush bottom, 0x20 centred in the clip height. With none set, the entries stack
        // from y = 0.
        if ((Align & 0x40) != 0) {
            Temp = V_H - ((Renderer_GetFontHeightVirtual(0) * 4) / 3);
            for (Index = 0; Index < Entrys; Index++) Temp -= Menu_height[i + Index];
        }
        if ((Align & 0x10) != 0) {
            Temp = V_H;
            for (Index = 0; Index < Entrys; Index++) Temp -= Menu_height[i + Index];
        }
        if ((Align & 0x20) != 0) {
            Temp = 0;
            for (Index = 0; Index < Entrys; Index++) Temp += Menu_height[i + Index];
            Temp = (R_ClipH - (Renderer_GetFontHeightVirtual(0))) - Temp;
            Temp >>= 1;
        }
        // Entries stack downward from Temp. Width 20000 centred in the 65536-wide virtual screen
        // gets x = 22768.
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

    void Menu_SetAllFlagsInMenu(int flags) {
        for (int i = 0; i < 33; i++) Menu_flags[i] = flags;
    }

    void Menu_SetFlagsInMenu(int flags, int start, int end) {
        for (int i = start; i <= end; i++) Menu_flags[i] = flags;
    }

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

    String[] valuetext;

    // Layout holds the left soft key index in the high 16 bits and the right one in the low 16 bits
    void Menu_SetupSoftKeys(int Layout) {
        int index, lang = 0;
        // Bit 31 asks for the templanguage strings and is cleared before the shift; menu 19
        // ignores it.
        if (currentMenu != 19 && (Layout & 0x80000000) != 0)
        {
            Layout &= 0x7FFFFFFF;
            lang = templanguage;
        }

        // Each language takes 9 consecutive SoftKeys entries. Layout (3 << 16) | 4 gives SELECT on
        // the left and BACK on the right.
        index = (Layout >> 16) % 9;
        Menu_Strings[31] = SoftKeys[index + lang * 9];
        Menu_flags[31] = 4356;
        FE_SetDimensions(31);
        // Align 65 is 0x40 | 1: left edge, one 4/3 font height above the bottom. The right key
        // below uses 66, which is right-aligned.
        FE_AlignMenu(31, 1, 65);
        index = (Layout & 0xFFFF) % 9; // Mask for LOW 16 bits
        Menu_Strings[32] = SoftKeys[index + lang * 9];
        Menu_flags[32] = 4356;
        FE_SetDimensions(32);
        FE_AlignMenu(32, 1, 66);
    }

    void Render_Menu() {
        int max, pos, TextAlign, Index, Font, x, y;
        boolean bFlash = true;

        // Flashing slots (0x200) show only in the second quarter-second of each half second.
        // Moving the selection resets time to 0, so they restart hidden.
        if (((time / 250) % 2) == 0) bFlash = false;

        for (Index = 0; Index < 33; Index++) {
            if ((Menu_ResID[Index] == 0) && (Menu_Strings[Index] == null)) continue; // Must be invisible

            TextAlign = 1;
            // Later flags override earlier ones (default 1, 0x1000 gives 0, 0x2000 gives 2, 0x4000
            // gives 64); 0x8000 adds 0x80 on top.
            if ((Menu_flags[Index] & 0x1000) != 0) TextAlign = 0;
            if ((Menu_flags[Index] & 0x2000) != 0) TextAlign = 2;
            if ((Menu_flags[Index] & 0x4000) != 0) TextAlign = 64;
            if ((Menu_flags[Index] & 0x8000) != 0) TextAlign |= 0x80;

            Font = 0;
            if ((Menu_flags[Index] & 4) != 0) Font = 0;
            if ((Menu_flags[Index] & 1) != 0) Font = 1;
            if ((Menu_flags[Index] & 0x200) != 0) // It must flash
            {
                if (bFlash != true) continue;
            }

            if ((Menu_flags[Index] & 0x20000) != 0) // It's a BMP object.
            {
                Renderer_DrawBmpVirtual(0, 0, 0);
            } else {
                if ((Menu_flags[Index] & 0x200000) == 0)
                    Renderer_DrawTextVirtual(Menu_Strings[Index], Font, TextAlign, Menu_colours[Index], Menu_x[Index], Menu_y[Index]);
                else
                    Renderer_DrawTextMultipleVirtual(Menu_Strings[Index], Font, TextAlign, Menu_colours[Index], Menu_x[Index], Menu_y[Index], menuRight - menuLeft);
            }


        }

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

            // Menu_SetXCoords(-1, ...) relies on this: the pointer is centred on the string inside
            // B_W, in build coordinates.
            if (x == -1) // This value means centre this...
            {
                Font = 0;
                if ((Menu_flags[pos] & 1) != 0) Font = 1;
                x = R_ClipL + ((B_W - Renderer_GetStringWidth(Menu_Strings[pos], Font)) >> 1);
            } else
                x = convertXToBuild(x);

            y = convertYToBuild(Menu_y[pos] - 1000); // to align it

            Renderer_DrawClippedIndexedBmp(menuImage, x - 13, y, 13, 8, 0, 0);
        }

        if (currentMenu == 14) {
            drawHealthBars(39000, 10000, 14880, 25000, 2000);
        }
    }

    void Menu_SetXCoords(int value, int start, int end) {
        for (int i = start; i <= end; i++) Menu_x[i] = value;
    }

    void Menu_SetYCoords(int value, int dy, int start, int end) {
        for (int i = start; i <= end; i++) {
            Menu_y[i] = value;
            value += dy;
            // Flag 0x100000 adds half a step after that slot. From 6500 with step 5000, flagging
            // slot 1 moves slot 2 from 11500 to 14000.
            if ((Menu_flags[i] & 0x100000) != 0) {
                value += (dy >> 1);
            }
        }
    }

    void Menu_LoadBackground(int state) {
        Menu_UnloadBackground();
        theApp.addResourceDirectory("");
        menuBackground = state;
        menuImage = RFM_ILoad("me", 0, "m");
    }

    void Menu_UnloadBackground() {
        RFM_IUnload(menuImage, true);
        menuImage = 0;
    }

    void Menu_GetGroups() {
        // Sentinels: a group with no slot keeps max at Integer.MIN_VALUE, which
        // Menu_SelectCurrentItem treats as "no items" and answers 0.
        minMenuGroup1 = Integer.MAX_VALUE;
        minMenuGroup2 = Integer.MAX_VALUE;
        maxMenuGroup1 = Integer.MIN_VALUE;
        maxMenuGroup2 = Integer.MIN_VALUE;

        // Slots 31 and 32 hold the soft keys, so they never join a selectable group.
        for (int i = 0; i < 31; i++)    // the soft key elements are left out
        if ((Menu_flags[i] & 0x40000) == 0) {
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
        if (menuListPointer != null) {
            for (; i < menuListPointer.length; i++) {
                // Entries equal to 255 are unused; more than three used entries means the list can
                // scroll down.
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
        if (max < 0) return 0;

        if ((debounceKeyMap & 2) != 0) {
            time = 0;
            Dir = +1;
            theApp.startSFX(4);
        }
        // If both keys are down, up wins because it is tested last.
        if ((debounceKeyMap & 1) != 0) {
            time = 0;
            Dir = -1;
            theApp.startSFX(4);
        }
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

            int menuListPositionMax = menuListPointer.length - 1;
            // Trailing 255 entries are dropped to find the last used index, which is never below
            // 0.
            while (menuListPointer[menuListPositionMax] == 255 && menuListPositionMax > 0)
                menuListPositionMax--;

            // the list cannot scroll past this value
            max = (maxMenuGroup2 - minMenuGroup2);
            // The list stops when its last used entry reaches the last visible row. With the last
            // used index at 7 and group 2 on slots 5 to 7, scrolling stops at 5.
            max = menuListPositionMax - max;
            if (max < 0)
                max = 0;

            // The list scrolls only when the cursor is pushed past an end of the visible rows.
            if (toporbottom)
                menuListPosition += Dir;
            if (menuListPosition < 0)
                menuListPosition = 0;
            else if (menuListPosition > max)
                menuListPosition = max;
        } else {
            if (pos > max) pos = min;
            if (pos < min) pos = max;
        }

        if (currentMenuGroup == 0) {
            menuPositionGroup1 = pos;
        } else {
            menuPositionGroup2 = pos;
            // The down arrow hides once the three visible rows reach the last used entry.
            if (menuListPosition + 3 >= items)
                drawDownArrow = false;
        }
        return pos;
    }


    // SORROW CONFIG
    void Menu_SetupConfigMenu() {
        Menu_SetupGenericMenu(2, 5);
        Menu_SetupConfigStrings();
        Menu_SetupTitle(Menu_GetResourceString(2));
    }

    void Menu_UpdateStatsMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        // Reloads the background when its image slot has been emptied.
        if (RFIimage[menuImage] == null)
        {
            Menu_LoadBackground(0);
        }
        if ((debounceKeyMap & 0x40030) == 0) return;
        if (i == pos) nextMenu = 12;
        if (++i == pos) nextMenu = 13;
        if (++i == pos) nextMenu = 14;
        if (++i == pos) nextMenu = 15;
        i++;
        playerSleeping = false;
        // Only the fifth item sets playerSleeping; any other confirm clears it.
        if (i == pos) {
            playerSleeping = true;
            nextMenu = 5;
        }

        if (++i == pos) nextMenu = 11;

        if (++i == pos) nextMenu = 28;
    }

    void Menu_UpdateConfigMenu() {
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if ((debounceKeyMap & 0x40030) == 0) return;
        if (i == pos) // Music Volume
        {
            // Cycles 0, 25, 50, 75, 100, then 0. A volume of 50 set elsewhere stays on this cycle,
            // and the byte never passes 125.
            musicVolume += 25;
            if (musicVolume > 100) musicVolume = 0;
        }

        if (++i == pos) // Vibration
        {
            // vibrate stays 0 or 1, since it picks resource string 67 or 68.
            vibrate = (byte) (vibrate ^ 1);
            theApp.startVibration(400);
        }

        // The positions of the later debug items shift, depending on whether this item is shown.
        if (currentState != 2) {
            if (++i == pos) nextMenu = 32;
        }

        if (ai != null) {
            if (++i == pos) ai.debugCamera ^= 1;
            if (++i == pos) ai.nodie ^= 1;
        }

        // Rebuilt after every change; the slot order must match the checks above.
        Menu_SetupConfigStrings();
        theApp.Tune_SetVolume(musicVolume);
    }

    void Menu_SetupConfigStrings() {
        int menuNumber = 0;

        String vibstr = " " + Menu_GetResourceString(67 + vibrate);
        Menu_Strings[menuNumber++] = new StringBuffer().append(Menu_GetResourceString(15)) .
                append(" ") .append(musicVolume) .append("%") .toString();
        Menu_Strings[menuNumber++] = vibstr;

        if (currentState != 2) {
            Menu_Strings[menuNumber++] = Menu_GetResourceString(50);
        }
    }

    // SPELLS
    void Menu_SetupSoulMenu() {
        FE_ResetMenu(); // Resets menu back to scratch
        Menu_LoadBackground(4);
        menuSpriteX = 47000;
        menuSpriteY = 7800;
        Menu_SetAllFlagsInMenu(260);

        // Empty strings make slots 0 to 7 count as present in Menu_GetGroups and Render_Menu.
        Menu_SetStrings("", 0, 7);

        Menu_Strings[0] = Menu_GetResourceString(8);
        Menu_y[0] = 1000;
        // 0x40104 includes 0x40000, so the title is never selectable.
        Menu_flags[0] = 262404;
        Menu_SetFlagsInMenu(4353, 1, 3);
        Menu_SetXCoords(8000, 1, 3);
        Menu_SetYCoords(6500, 5000, 1, 3);

        Menu_SetupDescription();

        // 0x80101 puts these slots in group 2; x = -1 centres them.
        Menu_SetFlagsInMenu(524545, 5, 7);
        Menu_SetXCoords(-1, 5, 7);
        Menu_SetYCoords(23500, 4680, 5, 7);

        // This overwrites any earlier flags on slot 4, leaving it out of both groups.
        Menu_flags[4] = 262144;

        Menu_SetupSoftKeys((3 << 16) | 4); // SELECT / BACK
    }

    void Menu_SetStrings(String str, int start, int end) {
        for (int i = start; i <= end; i++) {
            Menu_Strings[i] = str;
        }
    }

    // EQUIP
    void Menu_SetupEquipMenu() {
        FE_ResetMenu(); // Resets menu back to scratch
        Menu_LoadBackground(1);

        Menu_SetAllFlagsInMenu(257);

        Menu_SetStrings("", 0, 7);

        Menu_Strings[0] = Menu_GetResourceString(9);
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
}
