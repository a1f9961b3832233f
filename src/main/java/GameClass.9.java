import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {

    static SorrowMIDlet theApp;
    static AI ai;
    static Map map;
    static byte areaNumber = 0;
    static byte stageNumber = 0;
    static short levelNumber = 0;
    static byte forceNewArea = -1;
    static byte forceNewStage = -1;
    /*------------------------------------------------------------
    Constants
    ------------------------------------------------------------*/
    final static String loadingStrings[] = {"Loading"};
   
    
    char eventStrings[];
    short eventStringIndexes[];
   
    /*------------------------------------------------------------
    Input Varaibles
    ------------------------------------------------------------*/
    boolean gameInterupted;
    /*------------------------------------------------------------
    Control Variables
    ------------------------------------------------------------*/
    boolean gameLoading;//we are loading the area
    byte musicVolume;//volume
    boolean drawFullScreen;//does the next paint need to be a full redraw
    int roomCounter;
    int currentState, nextState;
    int debounceKeyMap;
    String eventStr[];
    int currentMenu;
    /*------------------------------------------------------------
    Temporary Spaace master
    ------------------------------------------------------------*/
    static Image loadedSprite;
    /*------------------------------------------------------------
    Virtual Coord changeable
    ------------------------------------------------------------*/
    static int virtualBorder;
    Graphics canvasGraphics;
    Graphics currentDrawGraphics;
    int B_W, B_H;//Canvas width and height
    static int V_H;
    int RL_ScreenOffCount;
    /*------------------------------------------------------------
    Frame buffer varables
    ------------------------------------------------------------*/
    int R_CellScrW, R_CellScrH;
    int R_ClipL, R_ClipR, R_ClipT, R_ClipB;
    int R_XOff, R_YOff;
    Image RFIimage[];
    int renderFrame;
    String clearScreenImmediateString;
    /*------------------------------------------------------------
    Game Control variables
    ------------------------------------------------------------*/
    static int gameState;
    static byte currentEvent;
    static byte eventPages;
    static byte eventStringIndex;
    static byte eventScreen;
    static byte draculaDead;
    static int currentGameControlState, //game play state
            nextGameControlState; //game play state we will change to
    static long gameStartTime, gameTime;
    static int gameTimeSeconds;
    /*------------------------------------------------------------
    HUD variables
    ------------------------------------------------------------*/
    int hudSprite;
    int hudXVirtual, hudYVirtual, hudY;
    String Hud_TextBoxString, Hud_SoulTextBoxString;
    int Hud_TextBoxTimer;
    int textBoxLeftSprite, textBoxRightSprite, textBoxMidSprite;
    int playerHpDrawn, playerMpDrawn;
    int largeTextBoxHeight;

    static final byte eventStringData[];
    /*----------------------------------------------------------------------------------
     | GameControl_Close
     | Cleans up game, frees resources
     ----------------------------------------------------------------------------------*/
    boolean GameControl_Close() {
        // Both subsystems are closed before their static references are dropped.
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
        // The paused path also leaves gameInterupted set.
        if (theApp.paused == true) {
            return false;
        }

        // This runs once per state change: the screen goes off and the player is reset before the
        // new state's first update.
        if (nextGameControlState != currentGameControlState) {
            Renderer_SetScreenOff();
            currentGameControlState = nextGameControlState;
            ai.Player_Reset(false);
        }

        int state = currentGameControlState;
        switch (state) {
            case 0: //playing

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
                gameTime = System.currentTimeMillis() - gameStartTime;
                gameTimeSeconds = (int) (gameTime / 1000);

                if (Hud_SoulTextBoxString == null || gameInterupted) {
                    Hud_SoulTextBoxString = null;
                    largeTextBoxHeight = 0;

                    // Once nonzero, this counts updates. When it passes 15, event text 10 starts
                    // and the counter returns to 0, so the byte never overflows.
                    if (draculaDead != 0) {
                        draculaDead++;
                        if (draculaDead > 15) {
                            GameControl_StartEventText(10, 0);
                            draculaDead = 0;
                        }
                    }
                    if (forceNewArea != -1) {
                        if (stageNumber != forceNewStage) {
                        }
                        Renderer_SetScreenOff();
                        areaNumber = forceNewArea;
                        stageNumber = forceNewStage;
                        // Stage and area must be assigned before they are converted to a level
                        // number. Renderer_Close runs before the new area opens.
                        levelNumber = (short) map.Map_ConvertStageAndAreaToLevel(stageNumber, areaNumber);
                        System.out.println("new area=" + forceNewArea);
                        System.out.println("new stage=" + forceNewStage);
                        Renderer_Close();
                        GameControl_OpenArea();
                        Renderer_SetScreenOff();
                    }

                    // Mask 0x60 covers both key bits 0x20 and 0x40. Either key, or an interrupt,
                    // leaves play for a menu unless playerState is 128. Menu 16 opens only for
                    // 0x40 without an interrupt. The break skips this frame's map, AI and player
                    // updates.
                    if ((debounceKeyMap & 0x60) != 0 || gameInterupted) {
                        //check if player is dead

                        if (ai.playerState != 128) {

                            theApp.Audio_Close();
                            Renderer_SetScreenOff();
                            if ((debounceKeyMap & 0x20) == 0 && !gameInterupted) {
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

                    // The tune starts only if this update requested no state change. The modulo
                    // gives five names, "00" to "04". For example, stage 7 plays "02".
                    if (nextGameControlState == state) {
                        theApp.startTune("0" + stageNumber % 5, false);
                    }
                    theApp.Tune_SetVolume(musicVolume);

                    // This returns before gameInterupted is cleared, so an interrupt seen while
                    // hidden is still handled on the next update.
                    if (isShown() == false) {
                        return false;
                    }
                } else {
                    // While the soul text box is showing, only 0x40 dismisses it.
                    // largeTextBoxHeight returns to 0 so the next box is measured again.
                    drawFullScreen = true;
                    if ((debounceKeyMap & 0x40) != 0) {
                        nextGameControlState = 0;
                        Hud_SoulTextBoxString = null;
                        largeTextBoxHeight = 0;
                    }
                }

                break;
            case 3: //event text
                drawFullScreen = true;
                if (eventStr == null) {
                    // Each event owns six bytes of eventStringData. Byte 0 is the first string
                    // index, and byte 1+k is the string count of screen k. The start of screen k
                    // is byte 0 plus the counts of the earlier screens. For example, event 2 on
                    // screen 1 starts at data[12]+data[13] and shows data[14] strings. Screens 0
                    // to 4 stay inside the event's own six bytes.
                    int dataIndex = currentEvent * 6, strIndex;
                    strIndex = eventStringData[dataIndex++];
                    for (int i = 0; i < eventScreen; i++) {
                        strIndex += eventStringData[dataIndex++];
                    }
                    int dataCnt = eventStringData[dataIndex];
                    if (dataCnt != 0) {
                        eventStr = new String[dataCnt];
                        for (int i = 0; i < dataCnt; i++) {
                            String g = Game_GetStringFromCharBuffer(eventStrings, eventStringIndexes, strIndex++);
                            if (g != null) {
                                eventStr[i] = g;
                            } else {
                                eventStr[i] = " ";
                                strIndex++;
                            }
                        }
                    }
                }
                // The event ends when the screen has no strings, or when 0x40 is pressed while
                // eventPages is greater than eventScreen. Event 10 switches to game state 6. Every
                // other event returns to play.
                if (eventStr == null || ((debounceKeyMap & 0x40) != 0 && eventPages > eventScreen)) {
                    Renderer_SetScreenOff();
                    eventStr = null;
                    if (currentEvent == 10) {
                        Game_SetState(6);
                    } else {
                        Menu_UnloadBackground();
                        eventScreen = 0;
                        nextGameControlState = 0;
                    }
                }
                // Clearing eventStr makes the next update rebuild the strings for the new screen.
                if ((debounceKeyMap & 0x20) != 0) {
                    eventScreen++;
                    Renderer_SetScreenOff();
                    eventStr = null;
                }
                break;
        }

        if (state == 1 || state == 6) {
            drawFullScreen = true;
            // While a menu is open, the start time is moved forward so the play clock does not
            // advance. Only whole seconds survive. For example, with gameTimeSeconds 125 the start
            // becomes now minus 125000 ms, and any fraction is dropped.
            gameStartTime = System.currentTimeMillis() - gameTimeSeconds * 1000;
            if (Menu_Update() == false) {
                nextGameControlState = 0;
            }
        }

        gameInterupted = false;
        return true;

    }

    /*---------------------------------------------------------------------------------
     | GameControl_Render
     | Renders a frame of the timestamp
     ----------------------------------------------------------------------------------*/
    boolean GameControl_Render() {
        if (currentGameControlState == 0) {
            int LSave = R_ClipL;
            int TSave = R_ClipT;
            // The clip is offset by the map scroll only while the map, AI and player draw. It is
            // set back to R_XOff and R_YOff below.
            R_ClipL += map.mapPixelXOffset;
            R_ClipT += map.mapPixelYOffset;
            Renderer_FillRect(0, 0, B_W, B_H / 2, 0);

            if (map.layer0CharHeight <= 32) {
                // This must stay paired with the -13 translate below, or all later drawing is
                // shifted.
                currentDrawGraphics.translate(0, 13);
            }
            map.Map_Render();
            ai.AI_Render(0);
            ai.Player_Render(false);
            if (map.layer0CharHeight <= 32) {
                currentDrawGraphics.translate(0, -13);
            }

            R_ClipL = R_XOff;
            R_ClipT = R_YOff;
            Renderer_SetClipFullScreen();

            if (map.layer0GBAHeight <= 1) {
                if (map.layerHeight[0] < B_H) {
                    currentDrawGraphics.setColor(0);
                    currentDrawGraphics.fillRect(0, 6 << 4, B_W, hudY - (6 << 4));
                }
            }


            int x = convertXToBuild(0);
            int y = convertYToBuild(0);
            int w = map.mapPixelXOffset;
            int h = map.mapPixelHeightVisible;
            // Black bars of width mapPixelXOffset cover the left and right edges of the visible
            // map height.
            Renderer_FillRect(x, y, w, h, 0);
            Renderer_FillRect(x + B_W - w, y, w, h, 0);
            Hud_Render();

        } else if (currentGameControlState == 3) { //event text string
            Renderer_ClearScreen();
            Menu_RenderBackground();
            Menu_RenderEvent(eventPages > eventScreen);
        } else {
            Menu_Render();
        }

        return true;
    }

    void GameControl_UnloadArea() {
        ai.AI_UnloadArea();
        map.Map_UnloadArea();
        theApp.garbageCollect();
    }

    void drawHealthBars(int x, int y1, int y2, int dx, int dy) {
        Renderer_SetClipFullScreen();
        // Bar length is dx*hp/max, multiplied before dividing so the integer result keeps
        // precision. For example, hp 50 of 100 with dx 38181 gives 19090. Three overlapping fills
        // give heights dy, dy-dy/3 and dy-dy*2/3. With dy 2000 these are 2000, 1334 and 667.
        Renderer_FillRectVirtual(x, y1, dx * ai.playerhp / ai.playermaxhp, dy, 0xB60000);
        Renderer_FillRectVirtual(x, y1, dx * ai.playerhp / ai.playermaxhp, dy - dy / 3, 0xFF0000);
        Renderer_FillRectVirtual(x, y1, dx * ai.playerhp / ai.playermaxhp, dy - dy * 2 / 3, 0xFF7F7F);

        Renderer_DrawRectVirtual(x, y1, dx, dy, 0xAF8356);

        Renderer_FillRectVirtual(x, y2, dx * ai.playermp / ai.playermaxmp, dy, 0x00B600);
        Renderer_FillRectVirtual(x, y2, dx * ai.playermp / ai.playermaxmp, dy - dy / 3, 0x00FF00);
        Renderer_FillRectVirtual(x, y2, dx * ai.playermp / ai.playermaxmp, dy - dy * 2 / 3, 0x7FFF7F);

        Renderer_DrawRectVirtual(x, y2, dx, dy, 0xAF8356);

    }

    void SetGameOver() {
        Menu_SetMenu(25);
        nextGameControlState = 6;
    }

    void GameControl_OpenArea() {
        // The whole area is reloaded until one pass finishes without an interrupt. If any pass was
        // interrupted, the flag is restored afterwards so the next update still reacts to it.
        boolean interuptedDuringLoading = gameInterupted;
        // This is cleared first, so the switch in GameControl_Update runs only once per request.
        forceNewArea = -1;
        ai.startLoadingScreen(3);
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
        gameInterupted = interuptedDuringLoading;
        ai.stopLoadingScreen();
    }

    void GameControl_InitInGameMenu(int menuNumber) {
        // Asking for the menu that is already open does nothing.
        if (currentGameControlState == 1) {
            if (currentMenu == menuNumber) {
                return;
            }
        }

        Menu_Open();
        Menu_SetMenu(menuNumber);
        nextGameControlState = 1;
        Renderer_Close();
    }

    void Hud_OpenGame() {
        theApp.addResourceDirectory("");
        hudSprite = RFM_ILoad("hu", 0, "a");
        hudXVirtual = 200;
        textBoxLeftSprite = RFM_ILoad("hu", 0, "barl");
        textBoxMidSprite = RFM_ILoad("hu", 0, "barmid");
        textBoxRightSprite = RFM_ILoad("hu", 0, "barr");
    }

    void Hud_OpenArea() {
        Hud_TextBoxTimer = 0;
        Hud_TextBoxString = null;
        Hud_SoulTextBoxString = null;
    }

    void Hud_Render() {
        // The full virtual width is 16 << 12 = 65536. texty sits two lines of font 1 above the
        // bottom.
        int texty = V_H - (Renderer_GetFontHeightVirtual(1) << 1);
        if (drawFullScreen) {
            Renderer_FillRectVirtual(0, texty - 5000, 16 << 12, V_H - texty + 5000, 0);
            if (Hud_SoulTextBoxString != null) {

                Renderer_DrawTextVirtual(
                        Menu_GetResourceString(42), 0, 2, 0xffffff,
                        0, texty);

            } else {

                Renderer_DrawTextVirtual(
                        Menu_GetResourceString(45), 0, 0, 0xffffff,
                        virtualBorder, texty);
                Renderer_DrawTextVirtual(
                        Menu_GetResourceString(14), 0, 2, 0xffffff,
                        0, texty);
            }
        }

        if (ai.playerhp != playerHpDrawn || ai.playermp != playerMpDrawn || drawFullScreen) {
            Renderer_FillRectVirtual(0, hudYVirtual, 16 << 12, V_H - hudYVirtual - texty, 0);
            Renderer_DrawBmpVirtual(hudSprite, hudXVirtual, hudYVirtual + 4500 + 2500);

            drawHealthBars(hudXVirtual + 19090, hudYVirtual + 6100 + 2500, hudYVirtual + 9500 + 2500, 38181, 2000);

            Renderer_DrawTextVirtual(
                    "" + ai.playerhp, 0, 0, 0xffffff, hudXVirtual + 6000, hudYVirtual + 6300 + 2500);

            playerMpDrawn = ai.playermp;
            playerHpDrawn = ai.playerhp;
        }


        // On a save level, the save message is shown again each time the timer runs out.
        if (Hud_TextBoxTimer <= 0) {
            if (map.Map_IsLevelSave(levelNumber)) {
                Hud_InitTextBox(
                        Menu_GetResourceString(54));
            }
        }
        if (Hud_TextBoxTimer > 0) {
            if (Hud_SoulTextBoxString == null) {
                // The timer is held while the soul text box is showing.
                Hud_TextBoxTimer--;
            }
            int sprheight = Renderer_GetSpriteHeightVirtual(textBoxMidSprite);
            int textlen = Renderer_GetStringWidthVirtual(Hud_TextBoxString, 0);
            int textheight = Renderer_GetFontHeightVirtual(0) - 1000;
            int currentx = (65536 - textlen) >> 1;
            int dx = Renderer_GetSpriteWidthVirtual(textBoxLeftSprite);
            Renderer_DrawBmpVirtual(textBoxLeftSprite, currentx - dx, 1000);
            dx = Renderer_GetSpriteWidthVirtual(textBoxMidSprite);
            int startx = currentx;
            // Middle tiles are added while more than one tile width of text remains. For example,
            // textlen 10000 with dx 4000 draws two tiles. The text is then centred on the tiled
            // span.
            for (int currentlen = textlen; currentlen > dx; currentlen -= dx) {
                Renderer_DrawBmpVirtual(textBoxMidSprite, currentx, 1000);
                currentx += dx;
            }
            Renderer_DrawBmpVirtual(textBoxRightSprite, currentx, 1000);

            int textx = (currentx - startx) >> 1;
            textx += startx;
            textx -= (textlen >> 1);

            Renderer_DrawTextVirtual(
                    Hud_TextBoxString, 0, 0,
                    0xFFFFFF, textx, 1000 + ((sprheight - textheight) >> 1));

        }

        if (Hud_SoulTextBoxString != null) {
            // 0 means not yet measured. The height is measured once per box, with one extra font
            // line added.
            if (largeTextBoxHeight == 0) {
                largeTextBoxHeight = Renderer_GetTextHeightMultipleVirtual(Hud_SoulTextBoxString, 0, 0);
                largeTextBoxHeight += Renderer_GetFontHeightVirtual(0);
            }
            Hud_DrawLargeTextBox(Hud_SoulTextBoxString);
        }

    }

    void Hud_DrawLargeTextBox(String str) {
        Renderer_FillRectVirtual(0, 10000, 16 << 12, largeTextBoxHeight, 0);

        Renderer_DrawRectVirtual(0, 10000, (16 << 12) - (500), largeTextBoxHeight, 0xFFFFFF);
        Renderer_DrawTextMultipleVirtual(str, 0, 1,
                0xFFFFFF, -1, 10000 + (Renderer_GetFontHeightVirtual(0) * 3) / 4, 0);
    }

    void Hud_Update() {
    }

    void Hud_InitTextBox(String str) {
        // Strings of length 0 or 1 are ignored, and any box already showing stays.
        if (str != null && str.length() > 1) {
            Hud_TextBoxString = str;
            Hud_TextBoxTimer = 60;
        }
    }

    void Hud_InitSoulTextBox(String str) {
        if (str != null && str.length() > 1) {
            Hud_SoulTextBoxString = str;
        }



    }

    void GameControl_StartEventText(int eventText, int pages) {
        currentEvent = (byte) eventText;
        int dataIndex = currentEvent * 6;
        eventStringIndex = eventStringData[dataIndex];
        eventPages = (byte) pages;
        nextGameControlState = 3;
        eventScreen = 0;
        Menu_LoadBackground(3);
        if (eventText == 7) {
            // Event 7 sets bit 0 of gameState.
            gameState |= 1;
        }
    }

    //****************************************************************************************************************************
    //RENDERING
    //****************************************************************************************************************************
    int RedrawRequested;
    int temp, dotcount;

    /**
     * This blocks until paint() has run a full frame. paint only draws while the value is 1, holds
     * 2 while drawing, and sets 0 when done.
     */
    void Renderer_RepaintNow() {
        RedrawRequested = 1;
        repaint();
        serviceRepaints();
        while (RedrawRequested != 0) {
        }
    }

    void Game_Render() {
        Renderer_RepaintNow();
    }

    protected void paint(Graphics g) {
        canvasGraphics = g;

        if (forceNewArea != -1) {
            temp++;
        }

        if (RedrawRequested == 1) {
            currentDrawGraphics = canvasGraphics;
            RedrawRequested = 2;

            if (clearScreenImmediateString != null) {
                Game_ClearScreenImmediate1(g);
                clearScreenImmediateString = null;
            } else {
                // Loading types 0 and 1 draw the normal frame. Higher types show the animated
                // loading text.
                if (theApp.loadingType <= 1) {
                    Game_RenderCurrentState(g);
                    renderFrame++;
                    Game_RenderBorder(g);
                    Renderer_SetTextWidth(B_W);
                    RedrawRequested = 0;
                    return;
                }

                if (ai != null) {
                    currentDrawGraphics.setClip(-10, -10, 500, 500);
                    Renderer_FillRect(-10, -10, 500, 500, 0);
                    String str = loadingStrings[0];
                    int width = Renderer_GetStringWidthVirtual(str + "....", 0);
                    dotcount = ++dotcount & 3;
                    for (int i = 0; i < dotcount; i++) {
                        str += ".";
                    }
                    // Minus binds tighter than the shift, so this is (65536 - width) / 2. The
                    // width is measured with four dots, so the text does not shift as the dot
                    // count cycles 1, 2, 3, 0.
                    Renderer_DrawTextVirtual(str, 0, 0, 0xffffff, 65536 - width >> 1, V_H - 10000);
                    ai.Player_Render(true);
                }
            }
            RedrawRequested = 0;
        }
    }

    void Game_RenderCurrentState(Graphics g) {
        // While the screen is off or a state change is pending, the whole cell area is filled with
        // the current colour instead.
        if (RL_ScreenOffCount <= 0 && currentState == nextState) {
            int state = currentState;
            switch (state) {
                case 1:
                case 6:
                    Intro_Render();
                    break;
            }

            switch (state) {
                case 3:
                    if (nextGameControlState == currentGameControlState) {
                        GameControl_Render();
                        if (drawFullScreen) {
                            // drawFullScreen clears only after a frame is drawn with the screen
                            // on.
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
                case 2:
                case 5:
                    Menu_Render();
                    break;
            }

        } else {
            g.fillRect(0, 0, R_CellScrW, R_CellScrH);
        }

    }

    /**
     * Everything outside the R_Clip rectangle is filled black.
     */
    void Game_RenderBorder(Graphics g) {
        g.setClip(0, 0, R_CellScrW, R_CellScrH);
        g.setColor(0);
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

    void createMetablockFromRawData(int width, int height, int blockSize, byte idata[], byte pal[], int imageBase,
            int lastPixelToUse, int imgStart, int palStart, boolean backGround, int isUsed, int bitsForFiller) {

        byte lastpixel = -1;

        // The static loadedSprite is replaced on every call.
        loadedSprite = Image.createImage(width, height);
        Graphics g = loadedSprite.getGraphics();
        int i = imgStart, x, y, colourindex, colour;
        byte pixel;
        //so we need a background image nad then draw the sprite on top of it
        g.setColor(4210792);
        g.fillRect(0, 0, width, height);
        if (map.insideArea) {
            g.drawImage(RFIimage[map.backBlockImage], 0, 0, 0);


        }

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                // A zero low nibble leaves the background visible. The full byte still selects the
                // palette entry. For example, pixel 0x12 with palStart 16 reads palette bytes 102
                // to 104.
                pixel = idata[i++];
                if ((pixel & 0xf) != 0) {
                    // setColor is skipped while consecutive drawn pixels share a value.
                    if (lastpixel != pixel) {

                        colourindex = ((pixel & 0xff) + palStart);
                        colourindex += (colourindex << 1);//multiply by 3 (shift and add)

                        // The first palette byte lands in the lowest 8 bits of the setColor value
                        // and the third in bits 16 to 23.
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
        KeyMan_Open();
        theApp.garbageCollect();
    }
}
