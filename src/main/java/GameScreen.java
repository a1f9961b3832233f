import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game. update() does one logic tick and paint() draws the
 * result. States: 1 and 6 are splash screens, 2 is the title menu, 3 is play, 5 is the first-run
 * language menu, and 14 returns to 2. Menu layout uses 16.16 fractions of the game width, where
 * 65536 is the full width.
 */
final class GameScreen extends FullCn {

    static SorrowMIDlet midlet;
    static PlayerStats player;
    static MapRenderer map;
    private int effectType;
    private int effectValue;
    private boolean saveExists;
    boolean resumeSave;
    int maxTileCount;

    static byte area = 0;
    static byte stage = 0;
    static short mapCode = 0;
    static byte mapNumber = 0;
    static byte mapSection = 0;

    /**
     * -1 means no room change is pending.
     */
    static byte nextArea = -1;
    static byte nextWorld = -1;
    static byte entrySide;
    static boolean warpPending;

    /**
     * Indexed by langIndex in language menu order: English, French, Italian, German, Spanish,
     * Portuguese.
     */
    private static String[] loadingTexts = { "Loading", "Patientez", "Attendere", "Bitte warten", "Espere",
        "Aguarde" };
    /**
     * File prefixes per language: langIndex 0 reads e.txt and ev.txt.
     */
    private static String[] resourcePrefixes = { "e", "f", "i", "g", "s", "p" };

    char[] textChars;
    private char[] encounterChars;

    short[] textOffsets;
    private short[] encounterOffsets;

    private int langIndex;
    private int previewLang;

    private boolean numpadMode;

    boolean suspended;
    byte volumePercent;
    byte sfxMode;

    boolean fullRedraw;
    int frameCount;
    int tickCount;

    int state;
    private int nextState;
    private int stateTimer;

    private int keysCurrent;
    private int keysPrevious;
    int keysPressed;
    int keysHeld = 0;
    private int lastKey;
    private int lastKeyPrevious;
    private int newKey;

    private int splashPhase;
    private int splashImageId;
    private String splashImageName;

    private static short[] statusFrameScript = { 0, 11264, 6, 50, 0, 174, 81, 0, 32767, 8, 50, 0, 174, 81, 4, 9, 58,
        62, 4, 82, 138, 63, 4, 82, 146, 64, 4, 82, 154, 65, 5, 5, 83,
        166, 83, 5, 4, 84, 4, 155, 5, 5, 156, 76, 156, 5, 77, 155, 77,
        136, 5, 78, 135, 166, 135, 5, 167, 134, 167, 84, 3, 4, 0, 46,
        56, 186, 0, 3, 4, 69, 22, 11, 164, 0, 3, 11, 89, 14, 16, 145,
        16, 3, 92, 114, 20, 15, 159, 16, 3, 6, 168, 164, 16, 0, 0 };

    private static short[] listFrameScript = { 0, 11264, 6, 4, 81, 167,
        138, 0, 32767, 8, 4, 81, 167, 138, 3, 4, 3, 43, 16, 31, 16, 3,
        46, 3, 36, 16, 63, 16, 3, 81, 3, 53, 16, 92, 16, };

    private static short[] textFrameScript = { 3, 24, 0, 36, 3, 127, 53, 3,
        60, 0, 36, 3, 127, 53, 3, 96, 0, 36, 3, 127, 53, 3, 132, 0, 36,
        3, 127, 53, 3, 24, 190, 36, 3, 127, 53, 3, 60, 190, 36, 3, 127,
        53, 3, 96, 190, 36, 3, 127, 53, 3, 132, 190, 36, 3, 127, 53, 3,
        1, 24, 3, 36, 183, 20, 3, 1, 60, 3, 36, 183, 20, 3, 1, 96, 3,
        36, 183, 20, 3, 1, 132, 3, 36, 183, 20, 3, 1, 135, 3, 36, 183,
        20, 3, 171, 24, 3, 36, 183, 20, 3, 171, 60, 3, 36, 183, 20, 3,
        171, 96, 3, 36, 183, 20, 3, 171, 132, 3, 36, 183, 20, 3, 171,
        135, 3, 36, 183, 20, 3, 0, 0, 24, 24, 31, 32, 3, 151, 0, 24, 24,
        55, 32, 3, 0, 169, 24, 24, 79, 32, 3, 151, 169, 24, 24, 103,
        32, };

    private static short[] soulsFrameScript = { 3, 123, 20, 45, 56, 232, 0, };

    private boolean hasScrollUp;
    private boolean hasScrollDown;
    private String[] wrappedLines;
    private int textLeft;
    private int textRight;
    private int textTop;

    private int menuFirst;
    private int menuLast;
    private int menuFirstAlt;
    private int menuLastAlt;
    private int menuColumnMode;
    private int menuSelected;
    private int menuSelectedAlt;
    private int scrollOffset;
    private short[] menuItems;

    private boolean backRequested = false;
    private int pickedItem;
    private int pickedCost;
    private int pickedType;
    private short[] previewStats = new short[6];

    /**
     * Per-slot menu layout for 33 slots. Slot 28 is the value line, 29 the header, 30 the
     * description, and 31 and 32 the soft labels. 31 and 32 lie outside the selectable range 0 to
     * 30.
     */
    private int[] slotImageId = new int[33];
    private int[] slotX = new int[33];
    private int[] slotY = new int[33];
    private int[] slotWidth = new int[33];
    private int[] slotHeight = new int[33];
    private int[] slotFlags = new int[33];
    private byte[] slotStyle = new byte[33];
    private String[] slotText = new String[33];
    private short[] slotValue = new short[33];

    /**
     * Parent menu for each menu id from 0 to 36, or -1 when there is none; used by back.
     */
    private int[] parentMenuIds = new int[37];
    private boolean menuChanged;
    private int menuId;
    private int nextMenuId;
    private int previousMenuId;
    private int cursorImage;
    private int layoutMode;
    private boolean cursorVisible;

    private String[] warpHints = { "PRESS 5/OK TO WARP",
        "T\u00c9L\u00c9PORTE AVEC 5", "5: TELETRASP.", "5 = WARP",
        "5 PARA DESPLAZ", "5 PARA TRANSP." };
    private String[] expLabels = { "EXP", "EXP", "Esp", "Erp", "Exp",
        "Exp" };
    private String[] nextLabels = { "NEXT", "SUIV.", "Succ.", "N\u00e4chst",
        "Sig.", "Sig." };
    private String[] trialTitles = { "FREE TRIAL", "D\u00c9MO GRATUITE",
        "POVA GRATUITA", "FREIE TESTVERSION", "DEMO GRATIS",
        "DEMO GR\u00c1TIS" };
    private String[] moreGamesLabels = { "GET MORE GAMES",
        "PLUS DE JEUX", "ALTRI GIOCHI", "WEITERE SPIELE", "M\u00c1S JUEGOS",
        "MAIS JOGOS" };
    private String[] buyLabels = { "GET THE GAME", "ACHETEZ CE JEU",
        "COMPRA IL GIOCO", "HOL' DIR DAS SPIEL", "COMPRA EL JUEGO",
        "COMPRA O JOGO" };
    private String[] startTrialLabels = { "START TRIAL",
        "LANCEZ LA D\u00c9MO", "INIZIA PROVA", "TEST STARTEN",
        "INICIAR LA DEMO", "COME\u00c7AR PROVA" };
    private String[] trialOverLabels = { "TRIAL OVER", "D\u00c9MO TERMIN\u00c9E",
        "PROVA FINITA", "TESTZEIT VORBEI", "DEMO TERMINADA",
        "FIM DA DEMO" };
    private String[] downloadLabels = { "DOWNLOAD THE FULL GAME NOW",
        "T\u00c9L\u00c9CHARGEZ LE JEU COMPLET", "SCARICA IL GIOCO COMPLETO",
        "LADE DIR DIE VOLLVERSION HERUNTER",
        "DESCARAGA EL JUEGO COMPLETO", "FAZ O DOWNLOAD DO JOGO COMPLETO" };

    private String[] fullVersionMessages = {
        "Get the full version from your operators' game service now!",
        "Vous pouvez obtenir maintenant la version compl\u00e8te aupr\u00e8s de votre op\u00e9rateur de jeux! ",
        "Scarica la versione completa del gioco dal tuo operatore ora! ",
        "Sie k\u00f6nnen sich jetzt die Vollversion aus dem Spieleangebot Ihres Netzbetreibers holen! ",
        "Puedes descargar la versi\u00f3n completa mediante el servicio de juegos de tu operador.",
        "Obt\u00e9m a vers\u00e3o completa a partir do servi\u00e7o de jogos do teu operador!" };

    private String[] homePageMessages = {
        "Just click on the home page icon in your phone's main menu or use your phone browser and enter the address.",
        "Il vous suffit de cliquer sur l'ic\u00f4ne page d'accueil du menu principal de votre t\u00e9l\u00e9phone ou d'utiliser l'explorateur de votre t\u00e9l\u00e9phone et d'entrer l'adresse.",
        "Fai clic sull'icona della homepage nel menu principale del tuo telefono o usa il browser del tuo telefono e inserisci l'indirizzo!",
        "Klicken Sie einfach auf das Homepage-Icon im Hauptmen\u00fc Ihres Mobiltelefons oder verwenden Sie Ihren Telefonbrowser und geben die Adresse ein.",
        "Haz clic en el icono de inicio del men\u00fa principal de tu tel\u00e9fono, o utiliza el navegador del tel\u00e9fono y escribe la deirecci\u00f3n del portal.",
        "Basta clicares no \u00edcone que encontras na p\u00e1gina inicial do menu principal do teu telem\u00f3vel ou inserires o endere\u00e7o no browser do teu equipamento!" };

    private String[] moreGamesMessages = {
        "To get more great Northwind games, visit your operator's WAP portal.",
        "Pour t\u00e9l\u00e9charger d'autres super jeux Northwind, visite le portail WAP de ton op\u00e9rateur.",
        "Per scaricare altri fantastici giochi Northwind, visita il portale WAP del tuo operatore.",
        "Besuche das WAP-Portal deines Betreibers, f\u00fcr weitere tolle Northwind Spiele.",
        "Visita el portal de tu operador para conseguir m\u00e1s juegos de Northwind.",
        "Para obteres mais jogos fant\u00e1sticos da Northwind, visita o portal WAP do teu operador." };

    private String[] homepageHints = {
        "Just click on the homepage icon in your phone's main menu, or use your phone browser and enter the address!",
        "Il vous suffit de cliquer sur l'ic\u00f4ne page d'accueil ou d'utiliser l'explorateur de votre t\u00e9l\u00e9phone et d'entrer l'adresse.",
        "Fai clic sull'icona delle homepage nel menu principale del tuo telefono o usa il browser del tuo telefono e inserisci l'indirizzo!",
        "Klicken Sie einfach auf das Homepage-Icon im Hauptmen\u00fc Ihres Mobiltelefons oder verwenden Sie Ihren Telefonbrowser und geben die Adresse ein!",
        "Haz clic en el icono de inicio del men\u00fa principal de tu tel\u00e9fono o utiliza el navegador del tel\u00e9fono y escribe la direcci\u00f3n del portal.",
        "Basta clicares no \u00edcone na p\u00e1gina inicial do menu principal do teu telem\u00f3vel ou utilizares o navegador do equipamento e inserires o endere\u00e7o!" };

    private String[] secondsRemainingLabels = { "seconds remaining",
        "seconde(s) restante(s)", "secondi rimasti", "Sekunden \u00fcbrig",
        "segundos", "segundos" };

    private boolean saveBeforeQuit;

    /**
     * Trial play time left in ms; 90000 matches the 90 shown on menu 19.
     */
    private int demoMillisLeft = 90000;
    private boolean demoRunning;
    private long demoStartMillis;
    /**
     * Nine soft key labels per language, indexed by label + langIndex * 9.
     */
    private static String[] buttonLabels = { "", "OK", "NEXT", "SELECT",
        "BACK", "START", "EXIT", "GET IT", "MENU", "", "OK", "SUIVANT",
        "CHOISIR", "RETOUR", "COMMENCER", "QUITTER", "TELECHARGER", "MENU",
        "", "OK", "SUCC.", "SELEZIONA", "INDIETRO", "AVVIA", "ESCI",
        "SCARICA", "MENU", "", "OK", "WEITER", "W\u00c4HLEN", "ZUR\u00dcCK",
        "BEGINNEN", "VERLASSEN", "HOL'S DIR", "MENU", "", "OK", "SIGUIENTE",
        "ELEGIR", "VOLVER", "EMPEZAR", "SALIR", "DESCARGAR", "MENU", "",
        "OK", "SEGUINTE", "SELECCIONAR", "VOLTAR", "COME\u00c7AR", "SAIR",
        "COMPRAR", "MENU" };

    boolean cheatMenuEnabled;
    private String[] valueLabels = { "VALUE: ", "VALEUR: ", "VALORE: ",
        "WERT: ", "VALOR: ", "VALOR: " };
    private static StringBuffer textBuilder = new StringBuffer();

    private short[] ownedItems;
    private static byte[] charTable = { 65, 96, 65, 97, 65, 98, 65, 99,
        65, 100, 65, 0, 65, 0, 67, 101, 69, 96, 69, 97, 69, 98, 69, 100,
        73, 96, 73, 97, 73, 98, 73, 100, 73, 0, 78, 99, 79, 96, 79, 97,
        79, 98, 79, 99, 79, 100, 73, 0, 73, 0, 85, 96, 85, 97, 85, 98,
        85, 100, 73, 0, 73, 0, 83, 83, 97, 96, 97, 97, 97, 98, 97, 99,
        97, 100, 97, 0, 97, 0, 99, 101, 101, 96, 101, 97, 101, 98, 101,
        100, 105, 96, 105, 97, 105, 98, 105, 100, 105, 0, 110, 99, 111,
        96, 111, 97, 111, 98, 111, 99, 111, 100, 111, 0, 111, 0, 117, 96,
        117, 97, 117, 98, 117, 100, 117, 0, 117, 0, 117, 0, };

    private static byte[] glyphWidths = { 3, 3, 6, 6, 8, 8, 8, 3, 6, 6, 6,
        6, 3, 6, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 8, 8, 8, 8, 8,
        8, 8, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 8, 5, 8, 5, 6, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 3,
        8, 7, 7, 7, 7, 5, 7, 5, 7, 7, 8, 7, 7, 7, 6, 3, 6, 8, 0, 3, 2, 6,
        6, 6, 6, 6, 3, 4, 4, 6, 6, 2, 5, 2, 6, 5, 3, 5, 5, 6, 6, 6, 5, 6,
        6, 2, 2, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 3, 5, 6, 6, 6, 5, 5, 5,
        5, 5, 5, 5, 2, 4, 4, 3, 6, 5, 5, 5, 5, 5, 5, 4, 5, 6, 6, 6, 6, 5,
        3, 2, 3, 6, 0, };
    /**
     * Image slot per font and colour index; only some colours are loaded.
     */
    private static byte[][] fontImageIds = new byte[2][7];
    private static byte[] fontLineHeights = { 8, 7 };
    private static byte[] fontCellWidths = { 8, 6 };
    private static Image bufferImage;
    private static String[] lineBuffer = new String[30];
    private static int edgeMargin;

    Graphics screenGraphics;
    Graphics drawGraphics;
    int logicalWidth;
    private int logicalHeight;
    static int fixedHeight;
    private boolean uppercaseMode;
    int pauseTimer;
    int canvasWidth;
    int canvasHeight;
    private int gameLeft;
    private int gameRight;
    private int gameTop;
    private int gameBottom;
    private int savedBottom;
    private int gameWidth;
    private int gameHeight;
    private int centeredLeft;
    private int centeredTop;

    /**
     * Image slots; slot 0 is never filled, so an id of 0 means no image.
     */
    private Image[] images = new Image[256];
    int paintCount;
    private String loadingCaption;

    static int saveFlagsWord;
    static int eventFlags;
    static int bossFlags;

    private static byte encounterId = 0;
    private static byte encounterLimit = 0;
    private static byte encounterPage = 0;

    static byte bossCleared;
    static boolean specialRoomActive;
    static boolean atSavePoint;
    static boolean warpRequested = false;
    static boolean atWarpPoint;
    static int spawnY;
    static int spawnX;
    /**
     * Play scene: 0 is the world, 1, 4 and 6 are menus, 3 is text. sceneRequest replaces it at the
     * start of the next play tick.
     */
    static int sceneMode;
    private static int sceneRequest;
    private static long startTimeMillis;
    private static long elapsedMillis;
    private static int elapsedSeconds;

    private int barCapId;
    private int barX;
    int panelY;
    int viewBottom;

    private String hintText = null;
    String bannerText = null;
    private int hintTimer;
    private int barLeftId;
    private int barRightId;
    private int barMidId;
    private int lastShownHp;
    private int lastShownMp;
    private int bannerHeight;

    // Per encounter: first text index, then line counts of up to five pages.
    private static byte[] textIndexTable = { 0, 2, 2, 2, 3, 0, 9, 2, 0, 0,
        0, 0, 11, 2, 0, 0, 0, 0, 13, 2, 0, 0, 0, 0, 15, 2, 0, 0, 0, 0,
        17, 2, 0, 0, 0, 0, 19, 2, 0, 0, 0, 0, 21, 1, 0, 0, 0, 0, 22, 2,
        0, 0, 0, 0, 24, 1, 0, 0, 0, 0, 25, 3, 0, 0, 0, 0, };

    private int repaintState = 0;
    private int transitionCount;
    private int dotsAnimation;

    static void setMidlet(SorrowMIDlet owner) {
        midlet = owner;
    }

    /**
     * Loads English text and fonts, then reads only the volume from the save. If no record can be
     * read, writes one holding the volume. Play begins in state 5.
     */
    final boolean initialize() {
        langIndex = 0;
        loadStrings();
        loadFonts();
        layoutScreen();
        setLoadingCaption(null);
        nextState = 0;
        clearKeys();
        nextState = 5;
        if (!loadSave(true)) {
            syncSave(1);
        }
        return true;
    }

    final boolean exitGame() {
        // Stores the volume before releasing the state.
        syncSave(1);
        exitState();
        midlet.stopMusic();
        return true;
    }

    /**
     * One tick: samples the keys, runs a pending state change, then runs the handler of the
     * current state. stateTimer grows by 58 per tick, so the 2000 splash delay takes 35 ticks.
     */
    final boolean update() {
        frameCount++;
        tickCount++;
        // While bossCleared runs during play, input is dropped, so nothing can be done before
        // encounter 10 starts.
        if (bossCleared != 0 && sceneMode == 0) {
            keysCurrent = 0;
        } else {
            keysCurrent = keysHeld;
        }
        // Edge detection: a key held down reports only on its first tick.
        keysPressed = keysCurrent & ~keysPrevious;
        keysPrevious = keysCurrent;
        // newKey holds lastKey for only the one tick after lastKey changes, and 0 otherwise.
        // The splash screens treat it as any key press, including keys with no mask bit.
        if (lastKeyPrevious != lastKey) {
            if (newKey != lastKey) {
                newKey = lastKey;
            } else {
                newKey = 0;
            }
        } else {
            newKey = 0;
        }
        lastKeyPrevious = lastKey;
        if (keysHeld == 0) {
            midlet.randomByte();
        }
        // The new state's setup runs only after exitState has dropped the old state's objects and
        // image slots. Both states share the same 256 slots.
        if (state != nextState) {
            numpadMode = true;
            exitState();
            midlet.resetPath();
            stateTimer = 0;
            state = nextState;
            int newState = state;
            loadFonts();
            layoutScreen();
            // State 6 starts at phase 0, which waits for a key. State 1 starts at phase 1, which
            // advances on the timer.
            if (newState == 1 || newState == 6) {
                boolean skipLogo = state == 6;
                midlet.setResourceDir("");
                splashPhase = 1;
                if (skipLogo) {
                    splashPhase = 0;
                }
                stateTimer = 0;
                splashImageId = 0;
                splashImageName = "";
            }
            // player and map must exist before loadSave(false) fills their fields and arrays.
            // The images loaded here take slots freed by exitState.
            if (newState == 3) {
                loadFonts();
                layoutScreen();
                saveFlagsWord = 0;
                eventFlags = 0;
                bossFlags = 0;
                suspended = false;
                map = new MapRenderer();
                player = new PlayerStats();
                player.bind(this);
                player.setLoadPhase(2);
                player.loadResources();
                map.attach(this);
                map.loadWorlds();
                midlet.setResourceDir("");
                barCapId = loadImage(null, "a");
                barX = 2300;
                barLeftId = loadImage(null, "barl");
                barMidId = loadImage(null, "barmid");
                barRightId = loadImage(null, "barr");
                player.initGame();
                if (resumeSave) {
                    if (!loadSave(false)) {
                        resumeSave = false;
                    }
                    // Back-dates the start time so the play clock continues from the saved
                    // elapsedSeconds.
                    startTimeMillis = System.currentTimeMillis() - elapsedSeconds * 1000;
                } else {
                    area = 0;
                    stage = 0;
                    startTimeMillis = System.currentTimeMillis();
                }
                mapCode = (short) MapRenderer.flatIndex(stage, area);
                loadStage();
                sceneMode = 0;
                // A game in room 0/0 opens with text encounter 0 (limit 3). A resumed game clears
                // that request below, so it starts straight in play.
                if (area == 0 && stage == 0) {
                    startEncounter(0, 3);
                }
                if (resumeSave) {
                    sceneRequest = 0;
                }
                sceneMode = sceneRequest;
            }
            if (newState == 2 || newState == 5) {
                boolean trialOver = false;
                // This must be read before openMenu resets nextMenuId to -1. A trial sent to the
                // title with menu 20 queued then lands on the buy screen (20), or on the buy info
                // screen (23) when there is no buy URL.
                if (SorrowMIDlet.isTrial && newState == 2 && nextMenuId == 20) {
                    trialOver = true;
                }
                openMenu();
                if (trialOver) {
                    if (SorrowMIDlet.hasBuyUrl) {
                        nextMenuId = 20;
                    } else {
                        nextMenuId = 23;
                    }
                } else if (newState == 2) {
                    nextMenuId = 1;
                } else {
                    nextMenuId = 17;
                }
            }
            midlet.clearCache();
        }
        stateTimer += 58;
        int current;
        if ((current = state) != 3) {
            if (SorrowMIDlet.isTrial) {
                demoRunning = false;
            }
        }
        if (current == 1 || current == 6) {
            boolean skipped = false;
            // Phases 1 and 2 advance only on the timer; phases 0 and 3 wait for a key. A skip adds
            // 2000 to force the timeout and sets every keysPressed bit for this tick.
            if (newKey != 0 && splashPhase != 1 && splashPhase != 2) {
                stateTimer += 2000;
                skipped = true;
                keysPressed = -1;
            }
            if (stateTimer > 2000) {
                if (splashPhase < 3 && splashPhase > 0 || skipped) {
                    splashPhase++;
                    flipLoadingScreen();
                    releaseImage(splashImageId, true);
                }
                stateTimer = 0;
                if (splashPhase >= 4) {
                    nextState = 2;
                }
            }
            String imageName;
            if (splashPhase != 0 && splashPhase != 3) {
                if (splashPhase == 1) {
                    imageName = "k";
                } else {
                    imageName = "c";
                }
            } else {
                imageName = "t";
            }
            // The splash image is reloaded only when the phase needs a different name. If loading
            // fails, that phase is skipped.
            if (imageName.compareTo(splashImageName) != 0) {
                splashImageId = loadImage(null, imageName);
                if (splashImageId == 0) {
                    splashPhase++;
                } else {
                    splashImageName = imageName;
                }
            }
        }
        if (current == 3) {
            // The trial countdown starts in room 0/0 once the opening text (scene 3) has closed.
            if (area == 0 && stage == 0 && encounterId == 0 && sceneMode != 3 && !demoRunning) {
                if (SorrowMIDlet.isTrial) {
                    demoRunning = true;
                    demoStartMillis = System.currentTimeMillis();
                }
            }
            boolean proceed;
            // proceed false makes update return early. This happens while the midlet is paused or
            // the canvas is not shown.
            sceneBlock: {
                if (midlet.paused) {
                    proceed = false;
                } else {
                    if (sceneRequest != sceneMode) {
                        flipLoadingScreen();
                        sceneMode = sceneRequest;
                        player.resetPlayer(false);
                    }
                    int scene;
                    if ((scene = sceneMode) == 0) {
                        // Reloads whatever a menu released (sprites, effects, map) before the
                        // world runs again.
                        if (!suspended) {
                            midlet.playSound(new StringBuffer().append("0").append(stage % 5).toString(), false);
                            if (player.deadId == 0) {
                                player.setLoadPhase(2);
                                player.loadPlayerSprites();
                            }
                            if (!player.entriesLoaded) {
                                player.setLoadPhase(2);
                                player.loadEntries();
                            }
                            if (!map.mapReady) {
                                player.setLoadPhase(2);
                                map.loadRoomData();
                                map.scanEdges();
                            }
                            player.stopLoading();
                        }
                        // The play clock advances only in scene 0. Menu scenes rebase
                        // startTimeMillis so that time spent in menus is not counted.
                        elapsedSeconds = (int) ((elapsedMillis = System.currentTimeMillis() - startTimeMillis) / 1000L);
                        // A banner holds play until the right soft key (0x40) clears it.
                        if (bannerText != null && !suspended) {
                            fullRedraw = true;
                            if ((keysPressed & 0x40) != 0) {
                                sceneRequest = 0;
                                bannerText = null;
                                bannerHeight = 0;
                            }
                        } else {
                            bannerText = null;
                            bannerHeight = 0;
                            // bossCleared counts up only after something sets it to 1. Counting
                            // from 1, it takes 15 more ticks to pass 15 and start encounter 10.
                            if (bossCleared != 0 && ++bossCleared > 15) {
                                startEncounter(10, 0);
                                bossCleared = 0;
                            }
                            // Room change requested through nextArea. loadStage sets nextArea back
                            // to -1, and the frame is blanked around the load.
                            if (nextArea != -1) {
                                flipLoadingScreen();
                                area = nextArea;
                                mapCode = (short) MapRenderer.flatIndex(stage = nextWorld, area);
                                System.out.println(new StringBuffer().append("new area=").append(nextArea).toString());
                                System.out.println(new StringBuffer().append("new stage=").append(nextWorld).toString());
                                loadStage();
                                flipLoadingScreen();
                            }
                            // Play continues unless a soft key was pressed or the game is
                            // suspended. The dead hero's state 128 keeps play running even then.
                            if ((keysPressed & 0x60) == 0 && !suspended || player.state == 128) {
                                if (warpRequested) {
                                    // warpRequested opens the warp menu 27, centred on the current
                                    // room.
                                    openMenu();
                                    nextMenuId = 27;
                                    map.selectWarp(mapCode);
                                    sceneRequest = 4;
                                }
                                map.updateCamera();
                                player.updateEntities();
                                player.updatePlayer();
                                if (sceneRequest == scene) {
                                    midlet.playSound(new StringBuffer().append("0").append(stage % 5).toString(), false);
                                }
                                midlet.setVolume(volumePercent);
                                if (!isShown()) {
                                    proceed = false;
                                    break sceneBlock;
                                }
                            } else {
                                midlet.stopMusic();
                                player.releaseRoomImages();
                                map.freeTileImages();
                                flipLoadingScreen();
                                // The right soft key opens menu 16, whose frame calls
                                // map.drawMap. The left soft key, or a suspend, opens menu
                                // 10.
                                if ((keysPressed & 0x20) == 0 && !suspended) {
                                    changeMenu(16);
                                } else {
                                    changeMenu(10);
                                }
                            }
                        }
                    }
                    if (scene == 1 || scene == 6 || scene == 4) {
                        fullRedraw = true;
                        // Keeps the play clock still while a menu is open: the start time moves so
                        // that elapsed time stays at its last play value.
                        startTimeMillis = System.currentTimeMillis() - elapsedSeconds * 1000;
                        warpRequested = false;
                        if (scene == 4) {
                            fullRedraw = true;
                            if (!handleInput()) {
                                sceneRequest = 0;
                                warpRequested = false;
                            }
                        } else if (!handleInput()) {
                            sceneRequest = 0;
                        }
                    }
                    if (scene == 3) {
                        fullRedraw = true;
                        // Each encounter has a six-byte row holding a first text index and then
                        // per-page line counts. With a row starting {9, 2, 3, 0}, page 1 starts at
                        // text 11 with 3 lines. A page count of 0 leaves wrappedLines null.
                        if (wrappedLines == null) {
                            int index = encounterId * 6;
                            int textIndex = textIndexTable[index++];
                            for (int page = 0; page < encounterPage; page++) {
                                textIndex += textIndexTable[index++];
                            }
                            byte lineCount;
                            if ((lineCount = textIndexTable[index]) != 0) {
                                wrappedLines = new String[lineCount];
                                for (int line = 0; line < lineCount; line++) {
                                    String text;
                                    // Encounter text comes from the "v" string table
                                    // (encounterChars), not from textChars.
                                    if ((text = readString(encounterChars, encounterOffsets, textIndex++)) != null) {
                                        wrappedLines[line] = text;
                                    } else {
                                        wrappedLines[line] = " ";
                                    }
                                }
                            }
                        }
                        // Ends the encounter when no page is left, or on the right soft key while
                        // pages remain below the limit. Encounter 10 leads to state 6 instead of
                        // back to play.
                        if (wrappedLines == null || (keysPressed & 0x40) != 0 && encounterLimit > encounterPage) {
                            flipLoadingScreen();
                            wrappedLines = null;
                            if (encounterId == 10) {
                                nextState = 6;
                            } else {
                                releaseCursor();
                                encounterPage = 0;
                                sceneRequest = 0;
                            }
                        }
                        // The left soft key turns the page; the next tick rebuilds wrappedLines
                        // for the new page.
                        if ((keysPressed & 0x20) != 0) {
                            encounterPage++;
                            flipLoadingScreen();
                            wrappedLines = null;
                        }
                    }
                    suspended = false;
                    proceed = true;
                }
            }
            if (!proceed) {
                return true;
            }
        }
        if (current == 2 && !handleInput()) {
            return true;
        }
        if (current == 5) {
            handleInput();
        }
        if (current == 14) {
            nextState = 2;
        }
        if (state != nextState) {
            flipLoadingScreen();
        }
        return false;
    }

    /**
     * Releases what the current state owns and empties every image slot. Setting state to 0 lets
     * update's change block assign nextState afterwards.
     */
    private boolean exitState() {
        int current;
        if ((current = state) == 1 || current == 6) {
            midlet.stopMusic();
        }
        if (current == 3) {
            midlet.stopMusic();
            map.releaseWorlds();
            player.freeSpecs();
            map = null;
            player = null;
        }
        if (current == 2 || current == 5) {
            closeMenu();
        }
        state = 0;
        int slot = 256;
        while (slot-- != 0) {
            if (images[slot] != null) {
                images[slot] = null;
            }
        }
        clearImages();
        SorrowMIDlet.collectGarbage();
        return true;
    }

    final void clearKeys() {
        keysPrevious = 0;
        keysCurrent = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    // Key bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20/0x40 soft keys, digits from bit 7.
    private int keyToMask(int keyCode) {
        // Several codes map to each direction and soft key so that both signs of a code work.
        int mask = 0;
        if (keyCode == -21 || keyCode == 21) {
            mask = 32;
        }
        if (keyCode == -22 || keyCode == 22) {
            mask |= 0x40;
        }
        // Codes ±10 give 0x40000. Together with fire (0x10) and the left soft key (0x20) it forms
        // the 0x40030 confirm mask used by the menus.
        if (keyCode == -10 || keyCode == 10) {
            mask |= 0x40000;
        }
        if (keyCode == -2 || keyCode == 2) {
            mask |= 4;
        }
        if (keyCode == -5 || keyCode == 5) {
            mask |= 8;
        }
        if (keyCode == -1 || keyCode == 1) {
            mask |= 1;
        }
        if (keyCode == -6 || keyCode == 6) {
            mask |= 2;
        }
        if (keyCode == 53 || keyCode == -20 || keyCode == 20) {
            mask |= 0x10;
        }
        if (numpadMode) {
            if (keyCode == 52) {
                mask |= 4;
            }
            if (keyCode == 54) {
                mask |= 8;
            }
            if (keyCode == 50) {
                mask |= 1;
            }
            if (keyCode == 56) {
                mask |= 2;
            }
        }
        // Each digit also sets one bit from 0x80 upwards: '0' gives 0x80 and '9' gives 0x10000.
        // Key 5 is also fire, and in numpadMode 2, 4, 6 and 8 also set directions.
        if (keyCode >= 48 && keyCode <= 57) {
            mask |= 128 << keyCode - 48;
        }
        return mask;
    }

    public final void KEYPRESSED(int keyCode) {
        if (keyCode == -11) {
            midlet.endKeyPressed = true;
        }
        lastKey = keyCode;
        int mask = keyToMask(keyCode);
        keysHeld |= mask;
    }

    /**
     * lastKey is cleared only when the key released is the last one pressed, so releasing an older
     * key keeps the newer one.
     */
    public final void KEYRELEASED(int keyCode) {
        if (lastKey == keyCode) {
            lastKey = 0;
        }
        int mask = ~keyToMask(keyCode);
        keysHeld &= mask;
    }

    /**
     * Big-endian; returns the offset after the four bytes. For example, 0x01020304 is stored as 1,
     * 2, 3, 4.
     */
    private static int writeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) (value >>> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) value;
        return offset;
    }

    /**
     * Inverse of writeInt; the offset is taken modulo 65536.
     */
    private static int readInt(byte[] data, int offset) {
        int position = offset & 0xffff;
        return ((data[position++] & 0xff) << 24) + ((data[position++] & 0xff) << 16)
                + ((data[position++] & 0xff) << 8) + (data[position] & 0xff);
    }

    // Record layout: [0] save marker (127), [1] volume, ints from offset 4, then item lists and map data.
    final boolean syncSave(int mode) {
        // mode 0 writes the whole game. mode 1 rewrites only the volume byte over the stored
        // record. mode 2 also clears the save marker, so no continue is offered. The record is
        // read first so that modes 1 and 2 keep the rest.
        byte[] data = new byte[960];
        midlet.readRecord(data);
        data[1] = volumePercent;
        if (mode != 0) {
            if (mode == 2) {
                data[0] = 0;
                saveExists = false;
            }
        } else {
            data[0] = 127;
            // These 21 ints fill offsets 4 to 87. loadSave reads them at fixed offsets and starts
            // the short lists at 88, so the order here and in loadSave must stay in step.
            int offset = writeInt(saveFlagsWord, data, 4);
            offset = writeInt(eventFlags, data, offset);
            offset = writeInt(bossFlags, data, offset);
            offset = writeInt(PlayerStats.posX, data, offset);
            offset = writeInt(PlayerStats.posY, data, offset);
            offset = writeInt(player.experience, data, offset);
            offset = writeInt(player.weaponSlot, data, offset);
            offset = writeInt(player.armorSlot, data, offset);
            offset = writeInt(player.accessorySlot, data, offset);
            offset = writeInt(player.soulSlot1, data, offset);
            offset = writeInt(player.soulSlot2, data, offset);
            offset = writeInt(player.soulSlot3, data, offset);
            offset = writeInt(player.health, data, offset);
            offset = writeInt(player.energy, data, offset);
            offset = writeInt(player.shieldTimer, data, offset);
            offset = writeInt(player.speedTimer, data, offset);
            offset = writeInt(player.flyTimer, data, offset);
            offset = writeInt(player.gold, data, offset);
            offset = writeInt(area, data, offset);
            offset = writeInt(stage, data, offset);
            offset = writeInt(elapsedSeconds, data, offset);
            offset = writeShorts(player.soulList1, data, offset);
            offset = writeShorts(player.soulList2, data, offset);
            offset = writeShorts(player.soulList3, data, offset);
            offset = writeShorts(player.relicList, data, offset);
            offset = writeShorts(player.equipList1, data, offset);
            offset = writeShorts(player.equipList2, data, offset);
            offset = writeShorts(player.equipList3, data, offset);
            offset = writeShorts(player.itemList, data, offset);
            // Rooms are stored big-endian like writeInt. All lists, rooms and flags together must
            // fit in the 960-byte record.
            int[] rooms = map.visitedBits;
            for (int i = 0; i < rooms.length; i++) {
                data[offset++] = (byte) (rooms[i] >>> 24);
                data[offset++] = (byte) (rooms[i] >> 16);
                data[offset++] = (byte) (rooms[i] >> 8);
                data[offset++] = (byte) rooms[i];
            }
            for (int i = 0; i < map.pickedItems.length; i++) {
                data[offset++] = map.pickedItems[i];
            }
            saveExists = true;
        }
        boolean saved;
        // Rewrites until the record reads back, up to 10 times. The read goes to a buffer of its
        // own, so a rewrite writes the game again. The result is that of the last write.
        byte[] readBack = new byte[data.length];
        int tries = 0;
        do {
            saved = midlet.saveData(data);
            SorrowMIDlet.clearBytes(readBack);
        } while (!midlet.readRecord(readBack) && ++tries < 10);
        return saved;
    }

    private boolean loadSave(boolean volumeOnly) {
        // Up to 10 read attempts; returns false if all fail. volumeOnly restores only byte 1, as
        // used at start-up before player and map exist.
        int tries = 0;
        byte[] data = new byte[960];
        for (; !midlet.readRecord(data) && tries < 10; tries++) {
        }
        if (tries == 10) {
            return false;
        }
        if (data[0] == 127) {
            saveExists = true;
        }
        if (volumeOnly) {
            volumePercent = data[1];
        } else {
            data[0] = 127;
            saveFlagsWord = readInt(data, 4);
            eventFlags = readInt(data, 8);
            bossFlags = readInt(data, 12);
            // Positions are saved as whole pixels. fixedX and fixedY keep 8 fraction bits, so 100
            // becomes 25600.
            PlayerStats.playerX = (PlayerStats.posX = readInt(data, 16)) << 8;
            PlayerStats.playerY = (PlayerStats.posY = readInt(data, 20)) << 8;
            player.experience = readInt(data, 24);
            player.weaponSlot = readInt(data, 28);
            player.armorSlot = readInt(data, 32);
            player.accessorySlot = readInt(data, 36);
            player.soulSlot1 = readInt(data, 40);
            player.soulSlot2 = readInt(data, 44);
            player.soulSlot3 = readInt(data, 48);
            player.health = readInt(data, 52);
            player.energy = readInt(data, 56);
            player.shieldTimer = readInt(data, 60);
            player.speedTimer = readInt(data, 64);
            player.flyTimer = readInt(data, 68);
            player.gold = readInt(data, 72);
            area = (byte) readInt(data, 76);
            stage = (byte) readInt(data, 80);
            elapsedSeconds = readInt(data, 84);
            int offset = readShorts(player.soulList1, data, 88);
            offset = readShorts(player.soulList2, data, offset);
            offset = readShorts(player.soulList3, data, offset);
            offset = readShorts(player.relicList, data, offset);
            offset = readShorts(player.equipList1, data, offset);
            offset = readShorts(player.equipList2, data, offset);
            offset = readShorts(player.equipList3, data, offset);
            offset = readShorts(player.itemList, data, offset);
            int[] rooms = map.visitedBits;
            // Room and flag data follow the eight short lists, at the offset returned by the last
            // readShorts.
            int position = offset & 0xffff;
            for (int i = 0; i < rooms.length; i++) {
                rooms[i] = (data[position++] & 0xff) << 24;
                rooms[i] += (data[position++] & 0xff) << 16;
                rooms[i] += (data[position++] & 0xff) << 8;
                rooms[i] += data[position++] & 0xff;
            }
            int flagPosition = position & 0xffff;
            for (int i = 0; i < map.pickedItems.length; i++) {
                map.pickedItems[i] = data[flagPosition++];
            }
        }
        return true;
    }

    /**
     * Two big-endian bytes per entry. The length is not stored, so each list must keep the same
     * size between save and load.
     */
    private static int writeShorts(short[] values, byte[] data, int offset) {
        for (int i = 0; i < values.length; i++) {
            data[offset++] = (byte) (values[i] >> 8);
            data[offset++] = (byte) values[i];
        }
        return offset;
    }

    /**
     * Reads lists written by writeShorts and returns the offset after them.
     */
    private static int readShorts(short[] values, byte[] data, int offset) {
        int position = offset & 0xffff;
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((data[position++] & 0xff) << 8);
            values[i] += (short) (data[position++] & 0xff);
        }
        return position;
    }

    /**
     * Frees the old tables before allocating the new ones, then reads each file twice: once to
     * size the arrays, once to fill them. langIndex 1 reads f.txt and fv.txt.
     */
    private void loadStrings() {
        String prefix = resourcePrefixes[langIndex];
        textChars = null;
        encounterChars = null;
        SorrowMIDlet.collectGarbage();
        int info;
        int length = (info = readStringTable(prefix, null, null, true)) >> 16;
        // One extra offset lets readString use offsets[index + 1] as the end of the last line.
        textOffsets = new short[(info & 0xffff) + 1];
        textChars = new char[length];
        readStringTable(prefix, textOffsets, textChars, false);
        int encounterInfo;
        int encounterLength = (encounterInfo = readStringTable(new StringBuffer().append(prefix).append("v").toString(), null,
                null, true)) >> 16;
        encounterOffsets = new short[(encounterInfo & 0xffff) + 1];
        encounterChars = new char[encounterLength];
        readStringTable(new StringBuffer().append(prefix).append("v").toString(), encounterOffsets, encounterChars, false);
    }

    // Returns the line count in the low half and the file size in the high half.
    final int readStringTable(String name, short[] offsets, char[] chars, boolean countOnly) {
        // Lines end at CR (13); skipToText jumps over any blank or control bytes to the next
        // line's text.
        byte[] buffer = SorrowMIDlet.buffer;
        int lineCount = 0;
        int position = 0;
        midlet.setResourceDir("");
        String fileName = new StringBuffer().append(name).append(".txt").toString();
        int size = midlet.loadResource(null, fileName, buffer, false, 0, 0);
        // The count is at least 1, even when the first hop finds nothing.
        do {
            lineCount++;
        } while ((position = skipToText(buffer, position)) != -1);
        if (!countOnly) {
            int lineStart = 0;
            int charCount = 0;
            int line;
            for (line = 0; line < lineCount; line++) {
                // Offsets are shorts, so a table must hold fewer than 32768 characters.
                offsets[line] = (short) charCount;
                int lineEnd;
                if ((lineEnd = findLineEnd(buffer, lineStart)) == -1) {
                    break;
                }
                for (int i = lineStart; i <= lineEnd; i++) {
                    chars[charCount++] = (char) buffer[i];
                }
                lineStart = skipToText(buffer, lineStart);
            }
            offsets[line] = (short) charCount;
        }
        SorrowMIDlet.collectGarbage();
        return lineCount + (size << 16);
    }

    /**
     * Moves past the line end and over bytes up to space (and 255) to the first byte of the next
     * text. Returns -1 when none is left.
     */
    private int skipToText(byte[] data, int position) {
        int length = data.length;
        int end;
        if ((end = findLineEnd(data, position)) == -1) {
            return end;
        }
        end++;
        while (end < length) {
            int value;
            if ((value = data[end++] & 0xff) > 32 && value != 255) {
                return end - 1;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last character before the next CR, or -1 when no CR comes before
     * the buffer ends. For "AB\r" read from 0 it returns 1, so a final line needs its CR.
     */
    private static int findLineEnd(byte[] data, int position) {
        int length = data.length;
        int value;
        do {
            value = data[position++] & 0xff;
        } while (position < length && value != 13);
        if (position >= length) {
            return -1;
        }
        return position - 2;
    }

    static void attachMidlet(SorrowMIDlet owner) {
        midlet = owner;
    }

    /**
     * A parentMenuIds entry of -1 means no parent, so back from that menu closes the menu stack.
     */
    private boolean openMenu() {
        menuId = -1;
        nextMenuId = -1;
        for (int i = 0; i < 37; i++) {
            parentMenuIds[i] = -1;
        }
        clearSlots();
        midlet.setResourceDir("");
        layoutMode = 5;
        clearKeys();
        return true;
    }

    private boolean closeMenu() {
        backRequested = false;
        layoutMode = 5;
        flipLoadingScreen();
        releaseCursor();
        menuId = -1;
        nextMenuId = -1;
        ownedItems = null;
        return true;
    }

    /**
     * One menu tick: back navigation, cursor movement, the handler for menuId, then the build of
     * the next menu when nextMenuId differs. Returns false only when back leaves a menu that has
     * no parent.
     */
    private boolean handleInput() {
        boolean fromBack = false;
        // Back works only while the right soft label (slot 32) is non-empty, and not on the tick
        // after menuChanged was set. backRequested triggers the same path from code.
        if (((keysPressed & 0x40) != 0 && !menuChanged || backRequested) && slotText[32] != null
                && slotText[32].compareTo("") != 0) {
            backRequested = false;
            if (parentMenuIds[menuId] == -1) {
                closeMenu();
                return false;
            }
            // Pops to the remembered parent and clears that entry. fromBack stops the parent from
            // recording this menu as its own parent.
            nextMenuId = parentMenuIds[menuId];
            parentMenuIds[menuId] = -1;
            fromBack = true;
        }
        menuChanged = false;
        int step = 0;
        int visible = 0;
        boolean clamped = false;
        int first = menuFirst;
        int last = menuLast;
        int selected = menuSelected;
        hasScrollDown = false;
        hasScrollUp = false;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i] != 255) {
                    visible++;
                }
            }
            // Three rows show at a time; the down arrow appears when more than three entries are
            // filled.
            if (visible > 3) {
                hasScrollDown = true;
            }
            if (scrollOffset > 0) {
                hasScrollUp = true;
            }
        }
        if (menuColumnMode != 0) {
            first = menuFirstAlt;
            last = menuLastAlt;
            selected = menuSelectedAlt;
        }
        if (last >= 0) {
            if ((keysPressed & 2) != 0) {
                stateTimer = 0;
                step = 1;
            }
            if ((keysPressed & 1) != 0) {
                stateTimer = 0;
                step = -1;
            }
            int target = selected + step;
            // Item lists clamp the cursor and scroll instead of moving it. Other menus wrap from
            // the last row to the first and back.
            if (menuItems != null && menuColumnMode == 1) {
                if (target > last) {
                    target = last;
                    clamped = true;
                }
                if (target < first) {
                    target = first;
                    clamped = true;
                }
                int lastItem;
                for (lastItem = menuItems.length - 1; menuItems[lastItem] == 255 && lastItem > 0; lastItem--) {
                }
                int maxScroll;
                // Keeps the last filled entry on the bottom row. Last entry 9 with alternate slots
                // 5 to 7 gives a maxScroll of 9 - 2 = 7.
                if ((maxScroll = lastItem - (menuLastAlt - menuFirstAlt)) < 0) {
                    maxScroll = 0;
                }
                if (clamped) {
                    scrollOffset += step;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                } else if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            } else {
                if (target > last) {
                    target = first;
                }
                if (target < first) {
                    target = last;
                }
            }
            if (menuColumnMode == 0) {
                menuSelected = target;
            } else {
                menuSelectedAlt = target;
                if (scrollOffset + 3 >= visible) {
                    hasScrollDown = false;
                }
            }
        }
        if (menuId == 0 || menuId == 1) {
            if (SorrowMIDlet.isTrial) {
                // The trial gets a fresh 90000 ms whenever the main menu is showing.
                demoMillisLeft = 90000;
            }
            int item = menuFirst;
            int chosen = menuSelected;
            menuChanged = true;
            // Item positions here must follow the label order written when menu 0/1 opens. That
            // order shifts with the trial and more-games flags.
            if ((keysPressed & 0x40030) != 0) {
                if (SorrowMIDlet.isTrial) {
                    if (item == chosen) {
                        if (SorrowMIDlet.hasBuyUrl) {
                            try {
                                midlet.platformRequest(SorrowMIDlet.buyUrl);
                            } catch (Exception e) {
                            }
                            midlet.exitRequested = true;
                        } else {
                            nextMenuId = 23;
                        }
                    }
                    if (++item == chosen) {
                        nextMenuId = 19;
                    }
                    item++;
                    if (SorrowMIDlet.upsellMode) {
                        if (item == chosen) {
                            if (SorrowMIDlet.upsellDirect) {
                                try {
                                    midlet.platformRequest(SorrowMIDlet.moreGamesUrl);
                                } catch (Exception e) {
                                }
                                midlet.exitRequested = true;
                            } else {
                                nextMenuId = 21;
                            }
                        }
                        item++;
                    }
                } else {
                    if (item == chosen) {
                        nextMenuId = 18;
                    }
                    item++;
                    if (SorrowMIDlet.upsellMode) {
                        if (item == chosen) {
                            if (SorrowMIDlet.upsellDirect) {
                                try {
                                    midlet.platformRequest(SorrowMIDlet.moreGamesUrl);
                                } catch (Exception e) {
                                }
                                midlet.exitRequested = true;
                            } else {
                                nextMenuId = 21;
                            }
                        }
                        item++;
                    }
                }
                if (item == chosen) {
                    nextMenuId = 11;
                }
                if (++item == chosen) {
                    nextMenuId = 32;
                }
                if (++item == chosen) {
                    nextMenuId = 7;
                }
                if (++item == chosen) {
                    nextMenuId = 4;
                }
            }
        }
        if (menuId == 4) {
            int item = menuFirst;
            int chosen = menuSelected;
            if ((keysPressed & 0x40030) != 0) {
                if (item == chosen) {
                    backRequested = true;
                }
                if (++item == chosen) {
                    midlet.exitRequested = true;
                }
            }
        }
        if (menuId == 17) {
            int chosen = menuSelected;
            previewLang = chosen;
            if (state == 5) {
                // The sign bit shows the soft labels in the highlighted language, not the current
                // one.
                setButtonLabels(-2147287040);
            } else {
                setButtonLabels(-2147287036);
            }
            if ((keysPressed & 0x40030) != 0) {
                // Confirming reloads all text. In state 5 the flow goes on to sound menu 9;
                // otherwise it goes back to the parent.
                langIndex = chosen;
                setLoadingCaption(new StringBuffer().append(loadingTexts[langIndex]).append("....").toString());
                loadStrings();
                if (state == 5) {
                    nextMenuId = 9;
                } else {
                    backRequested = true;
                }
                flipLoadingScreen();
            }
        }
        if (menuId == 18) {
            int item = menuFirst;
            int chosen;
            // When a save exists, highlighting the first item shows text 49 below the list.
            if ((chosen = menuSelected) == 0 && saveExists) {
                slotText[2] = getText(49);
                slotFlags[2] = 2359297;
                layoutPanel(2, 1, 4);
                slotY[2] = (fixedHeight << 1) / 3;
            } else {
                slotText[2] = "";
            }
            if ((keysPressed & 0x40030) != 0) {
                if (item == chosen) {
                    nextState = 3;
                    nextMenuId = 18;
                    resumeSave = false;
                    // Starting a new game clears the save marker immediately.
                    syncSave(2);
                }
                if (++item == chosen) {
                    nextState = 3;
                    nextMenuId = 18;
                    resumeSave = true;
                }
            }
        }
        if (menuId == 19) {
            if ((keysPressed & 0x40) != 0) {
                midlet.exitRequested = true;
            } else if ((keysPressed & 0x40030) != 0) {
                nextState = 3;
                nextMenuId = 18;
                resumeSave = false;
                syncSave(2);
            }
        }
        if (menuId == 20) {
            if ((keysPressed & 0x40030) != 0) {
                if (SorrowMIDlet.hasBuyUrl) {
                    try {
                        midlet.platformRequest(SorrowMIDlet.buyUrl);
                    } catch (Exception e) {
                    }
                    midlet.exitRequested = true;
                } else {
                    nextMenuId = 23;
                }
            }
        }
        if (menuId == 21) {
            setupUpgradeNext();
        }
        if (menuId == 22) {
            setupUpgradeNext();
        }
        if (menuId == 23) {
            setupBuyNext();
        }
        if (menuId == 24) {
            setupBuyNext();
        }
        if (menuId == 9) {
            int chosen = menuSelected;
            if ((keysPressed & 0x40030) != 0) {
                if (chosen == 1) {
                    volumePercent = 0;
                } else {
                    // Turning sound on never leaves the volume at 0: a muted volume becomes 50.
                    if (volumePercent == 0) {
                        volumePercent = 50;
                    }
                    sfxMode = 0;
                }
                nextState = 1;
            }
        }
        if (menuId == 25) {
            if ((keysPressed & 0x40030) != 0) {
                nextState = 1;
            }
        }
        if (menuId == 5 || menuId == 28) {
            int item = menuFirst;
            int chosen = menuSelected;
            if ((keysPressed & 0x40030) != 0) {
                if (item == chosen) {
                    backRequested = true;
                }
                if (++item == chosen) {
                    // Coming from menu 10, saveBeforeQuit (set by that menu's save item) saves the
                    // game and restarts the splash. Otherwise the title menu is shown, using menu
                    // 20 in a trial. From any other menu this item exits.
                    if (previousMenuId == 10) {
                        if (saveBeforeQuit) {
                            syncSave(0);
                            saveBeforeQuit = false;
                            nextState = 1;
                        } else {
                            nextState = 2;
                            if (SorrowMIDlet.isTrial) {
                                nextMenuId = 20;
                            } else {
                                nextMenuId = 1;
                            }
                        }
                    } else {
                        midlet.exitRequested = true;
                    }
                }
            }
        }
        if (menuId == 10) {
            int item = menuFirst;
            int chosen = menuSelected;
            if (images[cursorImage] == null) {
                openMenuScreen(0);
            }
            if ((keysPressed & 0x40030) != 0) {
                if (item == chosen) {
                    nextMenuId = 12;
                }
                if (++item == chosen) {
                    nextMenuId = 13;
                }
                if (++item == chosen) {
                    nextMenuId = 14;
                }
                if (++item == chosen) {
                    nextMenuId = 15;
                }
                item++;
                // Cleared on every confirm, so only the save item leaves it set.
                saveBeforeQuit = false;
                if (item == chosen) {
                    saveBeforeQuit = true;
                    nextMenuId = 5;
                }
                if (++item == chosen) {
                    nextMenuId = 11;
                }
                if (++item == chosen) {
                    nextMenuId = 28;
                }
            }
        }
        if (menuId == 7 || menuId == 29 || menuId == 30 || menuId == 31) {
            if ((keysPressed & 0x40030) != 0) {
                if (menuId == 7) {
                    nextMenuId = 29;
                } else {
                    nextMenuId = 1;
                }
            }
        }
        // Menus 32 to 35 chain to the next page. Menu 36 ends the chain and backs out to menu 1 on
        // the title or to menu 11 in game.
        if (menuId >= 32) {
            if ((keysPressed & 0x40030) != 0) {
                if (menuId == 36) {
                    if (state == 2) {
                        parentMenuIds[menuId] = 1;
                    } else {
                        parentMenuIds[menuId] = 11;
                    }
                    backRequested = true;
                } else {
                    nextMenuId = menuId + 1;
                }
            }
        }
        if (menuId == 11) {
            int item = menuFirst;
            int chosen = menuSelected;
            if ((keysPressed & 0x40030) != 0) {
                if (item == chosen) {
                    // Cycles through 0, 25, 50, 75, 100 and back to 0; 125 still fits in the byte
                    // before it wraps to 0.
                    volumePercent += 25;
                    if (volumePercent > 100) {
                        volumePercent = 0;
                    }
                    if (volumePercent != 0) {
                        midlet.playSound("select", true);
                    }
                }
                // The second item depends on the state: menu 32 in game, the language menu 17 on
                // the title.
                if (state != 2) {
                    if (++item == chosen) {
                        nextMenuId = 32;
                    }
                } else if (++item == chosen) {
                    nextMenuId = 17;
                }
                // The cheat toggles exist only while a game is loaded.
                if (player != null) {
                    if (++item == chosen) {
                        player.cheatFly ^= 1;
                    }
                    if (++item == chosen) {
                        player.cheatNoDie ^= 1;
                    }
                }
                updateSettingLabels();
                midlet.setVolume(volumePercent);
            }
        }
        if (menuId == 16 || menuId == 27) {
            if (menuId == 27) {
                slotText[29] = warpHints[langIndex];
                slotY[29] = 1000;
                if ((keysPressed & 0x20) != 0) {
                    map.nextWarp();
                }
                if ((keysPressed & 0x10) != 0) {
                    int room;
                    // splitIndex packs area into the low 16 bits and stage into the high 16. The
                    // warp itself runs on the next play tick through nextArea.
                    nextArea = (byte) ((room = MapRenderer.splitIndex(map.warpRooms[map.warpIndex])) & 0xffff);
                    nextWorld = (byte) (room >> 16 & 0xffff);
                    warpPending = true;
                    backRequested = true;
                }
            } else {
                slotFlags[0] = 262148;
                slotY[0] = 4400;
                slotY[29] = 1000;
                slotX[0] = 0;
                slotText[29] = new StringBuffer().append(getText(53)).append(": ").append(map.percentWhole).append(".")
                        .append(map.percentFraction).append("%").toString();
                // Left adds 16 and right subtracts 16, moving the map view against the key.
                if ((keysPressed & 4) != 0) {
                    map.mapScroll += 16;
                }
                if ((keysPressed & 8) != 0) {
                    map.mapScroll -= 16;
                }
            }
        }
        if (menuId == 12) {
            int row = menuSelected - menuFirst;
            slotText[1] = player.itemName(player.soulSlot1, 4).toString();
            slotText[2] = player.itemName(player.soulSlot2, 3);
            slotText[3] = player.itemName(player.soulSlot3, 2);
            if (menuColumnMode == 0) {
                setButtonLabels(196612);
                scrollOffset = 0;
                if (row == 0) {
                    menuItems = player.soulList1;
                }
                if (row == 1) {
                    menuItems = player.soulList2;
                }
                if (row == 2) {
                    menuItems = player.soulList3;
                }
            } else if (pickedItem == 255) {
                setButtonLabels(4);
            } else {
                setButtonLabels(196612);
            }
            // Putting a different soul in slot 2 resets its state and timer; assigning the same
            // soul keeps them.
            if (isSelectMode() && pickedItem != 255) {
                if (menuSelected == 1) {
                    player.soulSlot1 = pickedItem;
                } else if (menuSelected == 2) {
                    if (player.soulSlot2 != pickedItem) {
                        player.resetSoul();
                        player.actionState = 0;
                    }
                    player.soulSlot2 = pickedItem;
                } else {
                    player.soulSlot3 = pickedItem;
                }
            }
        }
        if (menuId == 13) {
            setupEquipMenu();
        }
        if (menuId == 26) {
            setupShopMenu();
        }
        if (menuId == 14) {
            setupItemMenu();
        }
        if (menuId == 15) {
            setupAbilityMenu();
        }
        if (menuId != -1) {
            fillItemSlots(true);
            fillItemSlots(false);
        }
        if (menuId != nextMenuId) {
            flipLoadingScreen();
            hasScrollDown = false;
            hasScrollUp = false;
            cursorVisible = true;
            previousMenuId = menuId;
            backRequested = false;
            menuItems = null;
            scrollOffset = 0;
            // Records the parent for back navigation, except when arriving by back.
            if (!fromBack) {
                parentMenuIds[nextMenuId] = menuId;
            }
            menuId = nextMenuId;
            releaseCursor();
            menuSelected = -1;
            menuSelectedAlt = -1;
            if (menuId == 0 || menuId == 1) {
                // count sets only the vertical centring, so it must match the number of labels
                // written below.
                int count = 5;
                if (SorrowMIDlet.isTrial && SorrowMIDlet.hasBuyUrl) {
                    count++;
                }
                if (SorrowMIDlet.upsellMode) {
                    count++;
                }
                layoutSlotRow(2, count);
                int offset = 0;
                if (SorrowMIDlet.isTrial) {
                    slotText[0] = buyLabels[langIndex];
                    offset++;
                }
                if (SorrowMIDlet.isTrial) {
                    slotText[offset + 0] = startTrialLabels[langIndex];
                } else {
                    slotText[offset + 0] = getText(47);
                }
                if (SorrowMIDlet.upsellMode) {
                    offset++;
                    slotText[offset + 0] = moreGamesLabels[langIndex];
                }
                slotText[offset + 1] = getText(2);
                slotText[offset + 2] = getText(50);
                slotText[offset + 3] = getText(18);
                slotText[offset + 4] = getText(3);
                if (SorrowMIDlet.isTrial) {
                    setHeaderText(trialTitles[langIndex]);
                } else {
                    setHeaderText(getText(46));
                }
                setButtonLabels(196608);
                menuChanged = true;
            }
            if (menuId == 4) {
                layoutSlotRow(2, 2);
                setHeaderText(getText(3));
                slotText[1] = getText(5);
                slotText[2] = getText(4);
            }
            if (menuId == 17) {
                layoutSlotRow(2, 6);
                slotText[0] = "ENGLISH";
                slotText[1] = "FRAN\u00c7AIS";
                slotText[2] = "ITALIANO";
                slotText[3] = "DEUTSCH";
                slotText[4] = "ESPA\u00d1OL";
                slotText[5] = "PORTUGU\u00caS";
                setHeaderText("");
            }
            if (menuId == 18) {
                area = 0;
                stage = 0;
                layoutSlotRow(2, 2);
                slotText[0] = getText(1);
                if (saveExists) {
                    slotText[1] = getText(48);
                    menuSelected = 1;
                }
                setHeaderText(getText(47));
                if (SorrowMIDlet.isTrial) {
                    // In a trial, back from this menu returns to menu 1.
                    parentMenuIds[menuId] = 1;
                }
            }
            if (menuId == 19) {
                area = 0;
                stage = 0;
                layoutSlotRow(2, 8);
                setHeaderText(" ");
                // wrapLines breaks at ':', so "::::" leaves blank lines between parts.
                slotText[0] = new StringBuffer().append("Castlevania:Aria of Sorrow::::").append(trialTitles[langIndex])
                        .append("::::90::").append(secondsRemainingLabels[langIndex]).toString();
                setFlags(2359556);
                setButtonLabels(327686);
                cursorVisible = false;
            }
            if (menuId == 20) {
                layoutSlotRow(2, 8);
                setHeaderText(" ");
                slotText[0] = new StringBuffer().append("Castlevania:Aria of Sorrow::").append(trialOverLabels[langIndex])
                        .append("::").append(buyLabels[langIndex]).append("::").append(downloadLabels[langIndex])
                        .toString();
                setFlags(2359556);
                setButtonLabels(458760);
                cursorVisible = false;
                if (SorrowMIDlet.isTrial) {
                    parentMenuIds[menuId] = 1;
                }
            }
            if (menuId == 21) {
                setupHomepageMenu();
            }
            if (menuId == 22) {
                setupHomepageMenu();
            }
            if (menuId == 23) {
                setupBuyMenu();
            }
            if (menuId == 24) {
                setupBuyMenu();
            }
            if (menuId == 9) {
                layoutSlotRow(2, 2);
                slotText[0] = getText(4);
                slotText[1] = getText(5);
                setHeaderText(getText(39));
            }
            if (menuId == 25) {
                layoutSlotRow(2, 2);
                slotText[0] = getText(61);
                setButtonLabels(65536);
                cursorVisible = false;
            }
            if (menuId == 5 || menuId == 28) {
                layoutSlotRow(2, 2);
                slotText[0] = getText(5);
                slotText[1] = getText(4);
                setHeaderText(getText(6));
                if (menuId == 28) {
                    slotText[2] = getText(33);
                    slotFlags[2] = 2359297;
                    layoutPanel(2, 1, 4);
                    slotY[2] = (fixedHeight << 1) / 3;
                }
            }
            if (menuId == 10) {
                setupStatusMenu();
            }
            if (menuId == 7 || menuId == 29 || menuId == 30 || menuId == 31) {
                setupCreditsMenu();
            }
            if (menuId >= 32) {
                layoutSlotRow(2, 8);
                int textId;
                if (menuId == 32) {
                    textId = 60;
                } else if (menuId == 36) {
                    textId = 51;
                } else {
                    // Menus 33 to 35 show texts 34 to 36.
                    textId = 34 + menuId - 33;
                }
                slotText[0] = getText(textId);
                slotFlags[0] = 2359556;
                // Centres the wrapped text on mid-height, but never places it above y 4000.
                int top = SorrowMIDlet.clamp((fixedHeight >> 1) - measureWrappedHeight(slotText[0], 0, 65536) * 3 / 4,
                        4000, Integer.MAX_VALUE);
                slotY[0] = top;
                setButtonLabels(131076);
                if (menuId == 36) {
                    setButtonLabels(65540);
                }
                cursorVisible = false;
            }
            if (menuId == 11) {
                layoutSlotRow(2, 5);
                updateSettingLabels();
                setHeaderText(getText(2));
            }
            if (menuId == 16 || menuId == 27) {
                map.mapScroll = 0;
                clearSlots();
                setHeaderText("");
                if (menuId == 16) {
                    setButtonLabels(4);
                } else {
                    setButtonLabels(131076);
                }
                // In water the player's fixed y moves up by 4000, which is about 15.6 pixels
                // at 8 fraction bits.
                if (player.inWater) {
                    PlayerStats.playerY -= 4000;
                }
            }
            if (menuId == 12) {
                clearSlots();
                openMenuScreen(4);
                setFlags(260);
                fillText("", 0, 7);
                slotText[0] = getText(8);
                slotY[0] = 2863;
                slotX[0] = 9200;
                slotFlags[0] = 266500;
                setFlagRange(4353, 1, 3);
                setXRange(8000, 1, 3);
                setYSequence(9000, 7500, 1, 3);
                initDescriptionSlot();
                setFlagRange(524545, 5, 7);
                setXRange(-1, 5, 7);
                setYSequence(34840, fontHeightScaled(0) * 450 >> 8, 5, 7);
                slotFlags[4] = 262144;
                setButtonLabels(196612);
            }
            if (menuId == 13) {
                clearSlots();
                openMenuScreen(1);
                setFlags(257);
                fillText("", 0, 7);
                slotText[0] = getText(9);
                slotY[0] = 2863;
                slotX[0] = 9200;
                slotFlags[0] = 266500;
                setFlagRange(4353, 1, 3);
                setXRange(8000, 1, 3);
                setYSequence(9000, 6400, 1, 3);
                initDescriptionSlot();
                setFlagRange(524545, 5, 7);
                setXRange(-1, 5, 7);
                setYSequence(34840, fontHeightScaled(0) * 450 >> 8, 5, 7);
                slotFlags[4] = 262144;
            }
            if (menuId == 26) {
                clearSlots();
                player.shopOpened = true;
                ownedItems = new short[100];
                SorrowMIDlet.fill(ownedItems, (short) 255);
                // The stock is re-rolled at most once every 10 seconds.
                if (System.currentTimeMillis() - player.lastRestockMillis > 10000L) {
                    rollShopItems();
                }
                // ownedItems lists what can be sold: consumables, then the three equipment lists,
                // leaving out 255 and 254 entries.
                int count = copyItemIds(player.itemList, 0);
                count = copyItemIds(player.equipList1, count);
                count = copyItemIds(player.equipList2, count);
                copyItemIds(player.equipList3, count);
                openMenuScreen(1);
                setFlags(257);
                fillText("", 0, 7);
                slotText[0] = getText(70);
                slotY[0] = 2863;
                slotX[0] = 9200;
                slotFlags[0] = 266500;
                setFlagRange(4353, 1, 2);
                setXRange(7000, 1, 2);
                setYSequence(8590, fontHeightScaled(0), 1, 2);
                initDescriptionSlot();
                setFlagRange(524545, 5, 7);
                setXRange(-1, 5, 7);
                setYSequence(34840, fontHeightScaled(0) * 450 >> 8, 5, 7);
                slotText[28] = "";
                slotY[28] = 67494;
                slotFlags[28] = 262404;
                slotText[3] = "";
                slotY[3] = 26500;
                slotFlags[3] = 262404;
                setButtonLabels(196612);
                slotFlags[4] = 262144;
            }
            if (menuId == 14) {
                showItemsHeader(getText(10));
            }
            if (menuId == 15) {
                showItemsHeader(getText(11));
                setButtonLabels(4);
            }
            // A new menu starts in row mode, with the cursor on its first selectable slot unless a
            // handler above preset menuSelected.
            menuColumnMode = 0;
            computeRange();
            if (menuSelected < 0) {
                menuSelected = menuFirst;
            }
            if (menuSelectedAlt < 0) {
                menuSelectedAlt = menuFirstAlt;
            }
        }
        return true;
    }

    private void setupHomepageMenu() {
        layoutSlotRow(2, 4);
        setFlags(2359556);
        if (menuId == 21) {
            slotText[0] = moreGamesMessages[langIndex];
            setButtonLabels(131076);
        } else {
            slotText[0] = homepageHints[langIndex];
            setButtonLabels(65540);
        }
        setHeaderText(moreGamesLabels[langIndex]);
        cursorVisible = false;
    }

    private void setupBuyMenu() {
        layoutSlotRow(2, 4);
        setFlags(2359556);
        if (menuId == 23) {
            slotText[0] = fullVersionMessages[langIndex];
            setButtonLabels(131080);
        } else {
            slotText[0] = homePageMessages[langIndex];
            setButtonLabels(65540);
        }
        setHeaderText(buyLabels[langIndex]);
        cursorVisible = false;
        parentMenuIds[menuId] = 1;
    }

    /**
     * Confirm on 21 goes to 22; confirm on 22 returns to menu 1.
     */
    private void setupUpgradeNext() {
        if ((keysPressed & 0x40030) == 0) {
            return;
        }
        if (menuId == 21) {
            nextMenuId = 22;
            return;
        }
        nextMenuId = 1;
    }

    /**
     * Back from 23 goes to 1 and from 24 to 23. Confirm goes from 23 to 24 and from 24 to 1.
     */
    private void setupBuyNext() {
        if ((keysPressed & 0x40) != 0) {
            if (menuId == 23) {
                nextMenuId = 1;
                return;
            }
            nextMenuId = 23;
            return;
        }
        if ((keysPressed & 0x40030) == 0) {
            return;
        }
        if (menuId == 23) {
            nextMenuId = 24;
            return;
        }
        nextMenuId = 1;
    }

    /**
     * Menu 20 in state 2 becomes the buy screen for a trial when update changes state.
     */
    final void openTitleMenu() {
        nextState = 2;
        nextMenuId = 20;
    }

    /**
     * Counts down only while demoRunning, subtracting the time since the last call or since
     * showNotify. Returns true once, on the call that reaches zero.
     */
    final boolean demoExpired() {
        if (!SorrowMIDlet.isTrial) {
            return false;
        }
        if (demoRunning && demoMillisLeft > 0) {
            long now = System.currentTimeMillis();
            demoMillisLeft -= (int) (now - demoStartMillis);
            demoStartMillis = now;
            if (demoMillisLeft <= 0) {
                demoRunning = false;
                return true;
            }
        }
        return false;
    }

    private void clearSlots() {
        for (int i = 0; i < 33; i++) {
            slotImageId[i] = 0;
            slotX[i] = 0;
            slotY[i] = 0;
            slotWidth[i] = 0;
            slotHeight[i] = 0;
            slotStyle[i] = 0;
            // 0x40000 keeps cleared slots out of the cursor range until a menu sets other flags.
            slotFlags[i] = 262144;
            slotValue[i] = 0;
            slotText[i] = null;
        }
    }

    /**
     * Packs width into the high half and height into the low half. Wrapped text takes the full
     * width, 65535 as the most the half holds, and an empty slot measures 0 by 0.
     */
    private void measureSlot(int slot) {
        int font = 0;
        if (slotImageId[slot] == 0 && slotText[slot] == null) {
            slotHeight[slot] = 0;
            slotWidth[slot] = 0;
            return;
        }
        if ((slotFlags[slot] & 4) != 0) {
            font = 0;
        }
        if ((slotFlags[slot] & 1) != 0) {
            font = 1;
        }
        int size;
        if ((slotFlags[slot] & 0x20000) != 0) {
            scaledImageWidth(slotImageId[slot]);
            size = scaledImageHeight(slotImageId[slot]);
        } else {
            String text = slotText[slot];
            int fontIndex = font & 0xf;
            int lineHeight = fontLineHeight(fontIndex);
            int lines;
            int height;
            int width;
            if ((lines = wrapLines(text, lineBuffer, font, 0)) > 1) {
                height = lineHeight * lines;
                width = 65535;
            } else {
                height = lineHeight;
                width = toFixedUnits(rawTextWidth(text, fontIndex));
            }
            size = width << 16 & ~0xffff | height & 0xffff;
        }
        slotHeight[slot] = size & 0xffff;
        slotWidth[slot] = size >> 16 & 0xffff;
    }

    /**
     * Mode bits: 0x40 sits above the soft key row, 0x10 on the bottom edge, 0x20 centred
     * vertically. 1 is left, 2 right, 4 centred, and 0x80 centres on the current x.
     * setButtonLabels uses 65 (0x40|1) and 66 (0x40|2).
     */
    private void layoutPanel(int slot, int count, int mode) {
        int y = 0;
        int fullWidth = 65536;
        if ((mode & 0x40) != 0) {
            y = fixedHeight - (fontHeightScaled(0) << 2) / 3;
            for (int i = 0; i < 1; i++) {
                y -= slotHeight[slot];
            }
        }
        if ((mode & 0x10) != 0) {
            y = fixedHeight;
            for (int i = 0; i < 1; i++) {
                y -= slotHeight[slot];
            }
        }
        if ((mode & 0x20) != 0) {
            for (int i = 0; i < 1; i++) {
                y = 0 + slotHeight[slot];
            }
            y = gameHeight - fontHeightScaled(0) - y >> 1;
        }
        for (int i = 0; i < 1; i++) {
            if ((mode & 1) != 0) {
                slotX[slot] = edgeMargin;
            }
            if ((mode & 2) != 0) {
                slotX[slot] = fullWidth - slotWidth[slot] - edgeMargin;
            }
            if ((mode & 4) != 0) {
                slotX[slot] = fullWidth - slotWidth[slot] >> 1;
            }
            if ((mode & 0x80) != 0) {
                slotX[slot] = slotX[slot] - slotWidth[slot] >> 1;
            }
            slotY[slot] = y;
        }
    }

    private void setFlags(int flags) {
        for (int i = 0; i < 33; i++) {
            slotFlags[i] = flags;
        }
    }

    private void setFlagRange(int flags, int from, int to) {
        for (int i = from; i <= to; i++) {
            slotFlags[i] = flags;
        }
    }

    // High half selects the left soft key label, low half the right one; the sign bit uses the previewed language.
    private void setButtonLabels(int labels) {
        int lang = langIndex;
        if (menuId != 19 && (labels & 0x80000000) != 0) {
            labels &= 0x7fffffff;
            lang = previewLang;
        }
        // Nine labels per language. 196612 is 0x30004, giving SELECT on the left and BACK on the
        // right in English. Label 0 is empty, and an empty right label also disables back.
        int left = (labels >> 16) % 9;
        slotText[31] = buttonLabels[left + lang * 9];
        slotFlags[31] = 4356;
        measureSlot(31);
        layoutPanel(31, 1, 65);
        int right = (labels & 0xffff) % 9;
        slotText[32] = buttonLabels[right + lang * 9];
        slotFlags[32] = 4356;
        measureSlot(32);
        layoutPanel(32, 1, 66);
    }

    private void setXRange(int x, int from, int to) {
        for (int i = from; i <= to; i++) {
            slotX[i] = x;
        }
    }

    private void setYSequence(int y, int step, int from, int to) {
        for (int i = from; i <= to; i++) {
            slotY[i] = y;
            y += step;
            // A slot flagged 0x100000 gets an extra half step below it.
            if ((slotFlags[i] & 0x100000) != 0) {
                y += step >> 1;
            }
        }
    }

    private void openMenuScreen(int mode) {
        releaseCursor();
        midlet.setResourceDir("");
        layoutMode = mode;
        cursorImage = loadImage(null, "m");
    }

    private void releaseCursor() {
        releaseImage(cursorImage, true);
        cursorImage = 0;
    }

    /**
     * Selectable slots are 0 to 30 with content and without flag 0x40000; flag 0x80000 puts a slot
     * in the second column. With none found, first stays MAX_VALUE and last MIN_VALUE, so cursor
     * moves are skipped.
     */
    private void computeRange() {
        menuFirst = Integer.MAX_VALUE;
        menuFirstAlt = Integer.MAX_VALUE;
        menuLast = Integer.MIN_VALUE;
        menuLastAlt = Integer.MIN_VALUE;
        for (int i = 0; i < 31; i++) {
            if ((slotFlags[i] & 0x40000) == 0 && (slotText[i] != null || slotImageId[i] != 0)) {
                if ((slotFlags[i] & 0x80000) == 0) {
                    if (i > menuLast) {
                        menuLast = i;
                    }
                    if (i < menuFirst) {
                        menuFirst = i;
                    }
                } else {
                    if (i > menuLastAlt) {
                        menuLastAlt = i;
                    }
                    if (i < menuFirstAlt) {
                        menuFirstAlt = i;
                    }
                }
            }
        }
    }

    private void updateSettingLabels() {
        slotText[0] = new StringBuffer().append(getText(15)).append(" ").append(volumePercent).append("%").toString();
        if (state != 2) {
            slotText[1] = getText(50);
            if (player != null && cheatMenuEnabled) {
                slotText[2] = new StringBuffer().append("CHEAT FLY ").append(player.cheatFly == 1).toString();
                slotText[3] = new StringBuffer().append("CHEAT NO DIE ").append(player.cheatNoDie == 1).toString();
                return;
            }
        } else {
            slotText[1] = getText(32);
            if (player != null && cheatMenuEnabled) {
                slotText[2] = new StringBuffer().append("CHEAT FLY ").append(player.cheatFly == 1).toString();
                slotText[3] = new StringBuffer().append("CHEAT NO DIE ").append(player.cheatNoDie == 1).toString();
            }
        }
    }

    private void fillText(String text, int from, int to) {
        for (int i = 0; i <= to; i++) {
            slotText[i] = text;
        }
    }

    /**
     * Entries hold the id in the low byte and a count in the high byte: 0x0305 shows "3 " plus the
     * name of item 5, and id 255 shows ___. true fills the visible rows; false fills the
     * description and sets pickedItem.
     */
    private void fillItemSlots(boolean listText) {
        int index = scrollOffset;
        int last = menuLastAlt;
        int slot = menuFirstAlt;
        if (menuItems == null) {
            return;
        }
        int nameType = 1;
        int row = menuSelected - menuFirst;
        if (menuId == 12) {
            if (row == 0) {
                nameType = 4;
            }
            if (row == 1) {
                nameType = 3;
            }
            if (row == 2) {
                nameType = 2;
            }
        }
        if (menuId == 13) {
            if (row == 0) {
                nameType = 6;
            }
            if (row == 1) {
                nameType = 7;
            }
            if (row == 2) {
                nameType = 8;
            }
        }
        if (menuId == 14) {
            nameType = 5;
        }
        if (listText) {
            for (; slot <= last; slot++) {
                int id = menuItems[index] & 0xff;
                int count = menuItems[index++] >> 8 & 0xff;
                if (menuId == 26) {
                    nameType = PlayerStats.mapCategory(2, id);
                }
                if (id != 255) {
                    if (count > 1) {
                        slotText[slot] = new StringBuffer().append(count).append(" ").append(player.itemName(id, nameType))
                                .toString();
                    } else {
                        slotText[slot] = player.itemName(id, nameType).toString();
                    }
                } else {
                    slotText[slot] = "___";
                }
            }
        } else {
            if (menuColumnMode == 0) {
                if (menuId == 26) {
                    slotText[30] = "";
                    slotText[28] = "";
                }
                return;
            }
            int position = menuSelectedAlt - menuFirstAlt + scrollOffset;
            int id = menuItems[position] & 0xff;
            pickedItem = id;
            if (menuId == 26) {
                nameType = PlayerStats.mapCategory(2, id);
            }
            if (id != 255) {
                slotText[30] = player.getDescription(id, nameType);
                if (menuId == 26) {
                    int cost = pickedCost;
                    slotText[28] = new StringBuffer().append(valueLabels[langIndex]).append(cost).toString();
                    return;
                }
            } else {
                slotText[30] = "";
                slotText[28] = "";
            }
        }
    }

    /**
     * The first confirm enters column mode with the cursor on the first entry; the next confirm
     * returns true. In column mode, back returns to row mode, and menuChanged stops the same press
     * from leaving the menu. Menus 14 and 15 stay in column mode, so back leaves them.
     */
    private boolean isSelectMode() {
        if (menuColumnMode == 1 && menuId != 14 && menuId != 15) {
            menuChanged = true;
            if ((keysPressed & 0x40) != 0) {
                menuColumnMode = 0;
            }
        }
        if ((keysPressed & 0x40030) != 0) {
            if (menuColumnMode != 0) {
                return true;
            }
            menuColumnMode = 1;
            menuSelectedAlt = menuFirstAlt;
        }
        return false;
    }

    /**
     * previewStats start at the current stats. While choosing, they add the difference between the
     * highlighted item and the equipped one, so fillStatLabels can show the outcome.
     */
    private void setupEquipMenu() {
        int row = menuSelected;
        player.updateStats(false);
        slotText[1] = player.itemName(player.weaponSlot, 6);
        slotText[2] = player.itemName(player.armorSlot, 7);
        slotText[3] = player.itemName(player.accessorySlot, 8);
        for (int i = 0; i < 6; i++) {
            previewStats[i] = PlayerStats.stats[i];
        }
        setButtonLabels(196612);
        if (menuColumnMode == 0) {
            scrollOffset = 0;
            if (row == 1) {
                menuItems = player.equipList1;
            }
            if (row == 2) {
                menuItems = player.equipList2;
            }
            if (row == 3) {
                menuItems = player.equipList3;
            }
        } else {
            if (pickedItem == 255) {
                setButtonLabels(4);
            }
            if (pickedItem != 255) {
                int type;
                int equipped;
                if (menuSelected == 1) {
                    type = 6;
                    equipped = player.weaponSlot;
                } else if (menuSelected == 2) {
                    type = 7;
                    equipped = player.armorSlot;
                } else {
                    type = 8;
                    equipped = player.accessorySlot;
                }
                applyStatDelta(equipped, type);
            }
        }
        fillStatLabels(true);
        if (isSelectMode() && pickedItem != 255) {
            if (menuSelected == 1) {
                player.weaponSlot = pickedItem;
                return;
            }
            if (menuSelected == 2) {
                player.armorSlot = pickedItem;
                return;
            }
            player.accessorySlot = pickedItem;
        }
    }

    private void applyStatDelta(int equipped, int type) {
        for (int i = 2; i <= 5; i++) {
            // Stats 2 to 5 come from item attributes 4 to 7; stats 0 and 1 come from attributes 2
            // and 3.
            previewStats[i] += player.lookupSpec(pickedItem, i + 4 - 2, type) - player.lookupSpec(equipped, i + 4 - 2, type);
        }
        previewStats[0] += player.lookupSpec(pickedItem, 2, type) - player.lookupSpec(equipped, 2, type);
        previewStats[1] += player.lookupSpec(pickedItem, 3, type) - player.lookupSpec(equipped, 3, type);
    }

    private void fillStatLabels(boolean withDeltas) {
        int lineHeight = fontHeightScaled(1);
        setFlagRange(4353, 8, 13);
        setXRange(42952, 8, 13);
        setYSequence(9000, lineHeight, 8, 13);
        for (int i = 0; i < 6; i++) {
            slotText[i + 8] = new StringBuffer().append(getText(i + 21)).append(" ").append(PlayerStats.stats[i]).toString();
        }
        if (withDeltas) {
            setFlagRange(4353, 14, 19);
            setXRange(59380, 14, 19);
            setYSequence(9000, lineHeight, 14, 19);
            for (int i = 0; i < 6; i++) {
                int style = 0;
                // Style 1 marks a loss and style 4 a gain. The style is used as a font colour
                // index.
                if (previewStats[i] < PlayerStats.stats[i]) {
                    style = 1;
                } else if (previewStats[i] > PlayerStats.stats[i]) {
                    style = 4;
                }
                slotText[i + 14] = new StringBuffer().append("").append(previewStats[i]).toString();
                slotStyle[i + 14] = (byte) style;
            }
        }
    }

    private void setupItemMenu() {
        player.updateStats(false);
        for (int i = 0; i < 6; i++) {
            previewStats[i] = PlayerStats.stats[i];
        }
        menuItems = player.itemList;
        if (menuColumnMode == 0) {
            menuColumnMode = 1;
            scrollOffset = 0;
        }
        setFlagRange(266500, 20, 21);
        slotText[20] = new StringBuffer().append("HP: ").append(player.health).append("/").append(player.maxHealth).toString();
        slotX[20] = 2000;
        slotY[20] = 13000;
        slotText[21] = new StringBuffer().append("MP: ").append(player.energy).append("/").append(player.maxEnergy).toString();
        slotX[21] = 2000;
        slotY[21] = 17680;
        // pickedItem was set by fillItemSlots on the previous tick, since this handler runs
        // before it.
        effectType = player.lookupSpec(pickedItem, 1, 5);
        effectValue = player.lookupSpec(pickedItem, 2, 5);
        if (pickedItem != 255 && pickedItem != 254 && effectType != 0) {
            setButtonLabels(196612);
        } else {
            setButtonLabels(4);
        }
        if (isSelectMode()) {
            if (effectType == 1 || effectType == 4) {
                if (effectType == 4) {
                    effectValue = -effectValue;
                }
                // Type 1 heals half the value and never leaves HP below 1; type 4 negates the
                // value first. A value of 100 heals 50.
                player.health = SorrowMIDlet.clamp(player.health + (effectValue >> 1), 1, player.maxHealth);
            }
            if (effectType == 2) {
                // MP restores a percentage of the maximum: value 50 with maxMp 80 adds 40.
                player.energy = SorrowMIDlet.clamp(player.energy + effectValue * player.maxEnergy / 100, 0, player.maxEnergy);
            }
            if (effectType == 3) {
                if (pickedItem == 9) {
                    effectValue = 128;
                }
                player.clearBonus(effectValue);
            }
            if (effectType != 0) {
                player.removeItem(pickedItem, 5);
            }
        }
    }

    private void showItemsHeader(String title) {
        clearSlots();
        openMenuScreen(1);
        fillText("", 0, 10);
        setFlags(257);
        slotText[0] = title;
        slotY[0] = 2863;
        slotX[0] = 9200;
        slotFlags[0] = 266500;
        initDescriptionSlot();
        setFlagRange(524545, 5, 7);
        setXRange(-1, 5, 7);
        setYSequence(34840, fontHeightScaled(0) * 450 >> 8, 5, 7);
        setButtonLabels(196612);
        slotFlags[4] = 262144;
    }

    private void setupAbilityMenu() {
        player.updateStats(false);
        for (int i = 0; i < 6; i++) {
            previewStats[i] = PlayerStats.stats[i];
        }
        menuItems = player.relicList;
        if (menuColumnMode == 0) {
            menuColumnMode = 1;
            scrollOffset = 0;
        }
        fillStatLabels(false);
        isSelectMode();
    }

    private void initDescriptionSlot() {
        slotText[30] = "";
        slotY[30] = 53454;
        slotFlags[30] = 2359553;
    }

    private boolean drawFrame() {
        drawBackdrop();
        drawLayoutScript();
        // Draws a menu: backdrop script, scroll arrows, every filled slot, then the cursor and
        // bars. Slot flags: 0x1000, 0x2000 and 0x4000 set alignment, 0x8000 uppercase, 1 the small
        // font, 0x200 blinking, 0x20000 an image, 0x200000 wrapped text.
        int centerX = screenX(32768);
        int bob = SorrowMIDlet.sin(frameCount << 28) * 500 >> 12;
        int arrow = toPixels(1000);
        if (hasScrollUp) {
            int arrowY = screenY(bob + 32040);
            drawLineAt(centerX - arrow, arrowY + arrow, centerX, arrowY, 16777215);
            drawLineAt(centerX + arrow, arrowY + arrow, centerX, arrowY, 16777215);
        }
        if (hasScrollDown) {
            int arrowY = screenY(50040 - bob);
            drawLineAt(centerX - arrow, arrowY - arrow, centerX, arrowY, 16777215);
            drawLineAt(centerX + arrow, arrowY - arrow, centerX, arrowY, 16777215);
        }
        if (menuId == 8) {
            return true;
        }
        if (menuId == 16 || menuId == 27) {
            cursorVisible = false;
            map.drawMap(menuId == 27);
        }
        boolean blinkOn = true;
        // Blinks every 250 units of stateTimer, about every 4 to 5 ticks at 58 per tick.
        if (stateTimer / 250 % 2 == 0) {
            blinkOn = false;
        }
        for (int slot = 0; slot < 33; slot++) {
            if (slotImageId[slot] != 0 || slotText[slot] != null) {
                int align = 1;
                if ((slotFlags[slot] & 0x1000) != 0) {
                    align = 0;
                }
                if ((slotFlags[slot] & 0x2000) != 0) {
                    align = 2;
                }
                if ((slotFlags[slot] & 0x4000) != 0) {
                    align = 64;
                }
                if ((slotFlags[slot] & 0x8000) != 0) {
                    align |= 0x80;
                }
                int font = 0;
                if ((slotFlags[slot] & 4) != 0) {
                    font = 0;
                }
                if ((slotFlags[slot] & 1) != 0) {
                    font = 1;
                }
                if ((slotFlags[slot] & 0x200) == 0 || blinkOn) {
                    if ((slotFlags[slot] & 0x20000) != 0) {
                        drawImageScaled(0, 0, 0);
                    } else if ((slotFlags[slot] & 0x200000) == 0) {
                        drawTextAt(slotText[slot], font, align, slotStyle[slot], slotX[slot], slotY[slot]);
                    } else {
                        drawWrappedText(slotText[slot], font, align, slotStyle[slot], slotX[slot], slotY[slot],
                                textRight - textLeft);
                    }
                }
            }
        }
        int cursorSlot = menuSelected;
        if (menuColumnMode != 0) {
            cursorSlot = menuSelectedAlt;
        }
        if (cursorVisible) {
            int cursorWidth = 19;
            int cursorHeight = 12;
            int slotLeft;
            int cursorX;
            // slotX -1 means centred text, so the cursor goes left of where the centred text
            // starts.
            if ((slotLeft = slotX[cursorSlot]) == -1) {
                int font = 0;
                if ((slotFlags[cursorSlot] & 1) != 0) {
                    font = 1;
                }
                cursorX = gameLeft + (logicalWidth - rawTextWidth(slotText[cursorSlot], font) >> 1);
            } else {
                cursorX = screenX(slotLeft);
            }
            int cursorY = screenY(slotY[cursorSlot] - 1000);
            drawSprite(cursorImage, cursorX - cursorWidth, cursorY, cursorWidth, cursorHeight, 0, 23);
        }
        if (menuId == 10) {
            drawStatBars(40000, 32740, 37420, 20000, 2000);
        }
        if (menuId == 14) {
            drawStatBars(37000, 13000, 17880, 25000, 2000);
        }
        return true;
    }

    /**
     * layoutMode picks the backdrop script. Modes 2 and 3 also set 11 px text margins (4096 fixed
     * units), leaving textRight at 61440.
     */
    private void drawLayoutScript() {
        int mode;
        if ((mode = layoutMode) == 0) {
            drawScriptFor(cursorImage, statusFrameScript);
        }
        if (mode == 1) {
            drawScriptFor(cursorImage, listFrameScript);
        }
        if (mode == 4) {
            drawScriptFor(cursorImage, listFrameScript);
            drawScriptFor(cursorImage, soulsFrameScript);
        }
        if (mode == 2 || mode == 3) {
            drawScriptFor(cursorImage, textFrameScript);
            textLeft = toFixedUnits(11);
            textRight = 65536 - textLeft;
            textTop = toFixedUnits(11);
        }
    }

    /**
     * An empty line, or one starting with '!', reads as null. Builds in the shared textBuilder and
     * returns a new String each call.
     */
    static String readString(char[] chars, short[] offsets, int index) {
        short start = offsets[index];
        short end = offsets[index + 1];
        if (start != end && chars[start] != '!') {
            textBuilder.delete(0, 1000);
            for (int i = start; i < end; i++) {
                char ch = chars[i];
                textBuilder.append(ch);
            }
            return textBuilder.toString();
        }
        return null;
    }

    final String getText(int index) {
        return readString(textChars, textOffsets, index);
    }

    /**
     * Centres count rows vertically with a spacing of 450/256 of a font 0 line. That spacing is
     * 5234 units, and 2 rows start at (77451 - 10469) / 2 = 33491.
     */
    private void layoutSlotRow(int slot, int count) {
        clearSlots();
        openMenuScreen(2);
        setFlags(260);
        setXRange(-1, 0, 30);
        int total = count * (fontHeightScaled(0) * 450) >> 8;
        setYSequence(fixedHeight - total >> 1, fontHeightScaled(0) * 450 >> 8, 0, 30);
        setButtonLabels(196612);
    }

    /**
     * Draws the current page. With more pages the soft labels are texts 52 and 28; otherwise only
     * text 27 shows, on the right.
     */
    private void drawEncounterPage(boolean hasMore) {
        int y = textTop + 600;
        int x = textLeft + 600;
        if (wrappedLines != null) {
            int count = wrappedLines.length;
            for (int i = 0; i < count; i++) {
                y = drawWrappedText(wrappedLines[i], 0, 0, 16777215, x, y, textRight - textLeft) + (fontHeightScaled(0) >> 1);
            }
            String leftLabel;
            String rightLabel;
            if (hasMore) {
                leftLabel = getText(52);
                rightLabel = getText(28);
            } else {
                leftLabel = "";
                rightLabel = getText(27);
            }
            drawTextAt(leftLabel, 0, 10, 16777215, 0, 0);
            drawTextAt(rightLabel, 0, 8, 16777215, 1000, 0);
        }
    }

    /**
     * Slot 29 holds the title, two lines below textTop and outside the cursor range.
     */
    private void setHeaderText(String text) {
        slotText[29] = text;
        layoutPanel(29, 1, 4);
        slotY[29] = textTop + (fontHeightScaled(0) << 1);
        slotFlags[29] = 262144;
    }

    private void setupCreditsMenu() {
        layoutSlotRow(2, 8);
        if (menuId == 7) {
            slotText[0] = getText(56);
            slotText[1] = midlet.getProperty("MIDlet-Vendor");
            slotText[2] = getText(57);
            slotText[3] = midlet.getProperty("MIDlet-Name");
            slotText[4] = getText(58);
            slotText[5] = midlet.getProperty("MIDlet-Version");
            slotText[5] = new StringBuffer().append(slotText[5]).append(" SVN r180").toString();
            slotText[6] = getText(59);
            slotText[7] = "BLUEBIRD STUDIO";
            setFlags(262404);
            for (int i = 1; i < 8; i += 2) {
                slotFlags[i] = 262401;
            }
            setButtonLabels(131076);
        } else {
            slotText[0] = "(c) 2008 Northwind Games. All rights reserved. Developed by Bluebird Studio. Published by Northwind Games Europe.  CASTELVANIA ARIA OF SORROW is a trade mark of Northwind Holdings. Distributed in EMEA & Oceania by Harbor Mobile. Terms of Use at www.harbor-mobile.example.";
            setFlags(2359553);
            setButtonLabels(65540);
        }
        setHeaderText(getText(18));
        cursorVisible = false;
    }

    /**
     * Menu 26: row 1 buys from shopStock, row 2 sells from ownedItems.
     */
    private void setupShopMenu() {
        int row = menuSelected;
        player.updateStats(false);
        slotText[1] = getText(71);
        slotText[2] = getText(72);
        for (int i = 0; i < 6; i++) {
            previewStats[i] = PlayerStats.stats[i];
        }
        slotText[3] = new StringBuffer().append(getText(65)).append(player.gold).toString();
        if (menuColumnMode == 0) {
            scrollOffset = 0;
            if (row == 1) {
                menuItems = player.shopStock;
            }
            if (row == 2) {
                menuItems = ownedItems;
            }
        } else {
            int position = menuSelectedAlt - menuFirstAlt + scrollOffset;
            pickedItem = menuItems[position] & 0xff;
            pickedType = PlayerStats.mapCategory(2, pickedItem);
            pickedCost = player.itemPrice(pickedItem, pickedType);
            if (menuItems == ownedItems) {
                // Selling pays a quarter of the price, so an item priced 400 sells for 100.
                pickedCost /= 4;
            }
            if (menuSelected == 1) {
                int equipped = 255;
                int type;
                if ((type = pickedType) == 6) {
                    equipped = player.weaponSlot;
                } else if (type == 7) {
                    equipped = player.armorSlot;
                } else if (type == 8) {
                    equipped = player.accessorySlot;
                }
                if (equipped != 255) {
                    applyStatDelta(equipped, type);
                }
            }
        }
        fillStatLabels(true);
        // A zero-cost entry cannot be confirmed.
        if (pickedCost == 0 && menuColumnMode != 0) {
            setButtonLabels(4);
        } else {
            setButtonLabels(196612);
        }
        if (isSelectMode()) {
            int position = menuSelectedAlt - menuFirstAlt + scrollOffset;
            if (menuSelected == 1) {
                // Buying needs enough gold; otherwise nothing changes.
                if (player.gold >= pickedCost) {
                    player.decrementEntry(menuItems, position);
                    player.gold -= pickedCost;
                    player.addItem(ownedItems, pickedItem);
                }
            } else if (menuSelected == 2 && pickedCost != 0) {
                player.decrementEntry(menuItems, position);
                player.gold += pickedCost;
                player.addItem(player.shopStock, pickedItem);
            }
        }
        // The inventory is rebuilt from ownedItems every tick, so bought and sold items show at
        // once.
        player.clearTables();
        for (int i = 0; i < ownedItems.length; i++) {
            int type = PlayerStats.mapCategory(2, ownedItems[i] & 0xff);
            player.addToTable(ownedItems[i], type);
        }
        player.validateEquipment();
    }

    private int copyItemIds(short[] source, int count) {
        int length = source.length;
        for (int i = 0; i < length; i++) {
            if (source[i] != 255 && (source[i] & 0xff) != 254) {
                ownedItems[count++] = source[i];
            }
        }
        return count;
    }

    private static void rollShopItems() {
        // The budget is the gold held, but at least 20000. Random picks are kept only when priced
        // above 0 and below the budget; the fixed ids are always stocked.
        int budget = player.gold;
        player.lastRestockMillis = System.currentTimeMillis();
        if (budget < 20000) {
            budget = 20000;
        }
        SorrowMIDlet.fill(player.shopStock, (short) 255);
        player.addItem(player.shopStock, 0);
        player.addItem(player.shopStock, 1);
        player.addItem(player.shopStock, 2);
        player.addItem(player.shopStock, 5);
        player.addItem(player.shopStock, 6);
        player.addItem(player.shopStock, 7);
        for (int i = 0; i < 10; i++) {
            int id = midlet.random(25);
            int price;
            if ((price = player.itemPrice(id, 5)) > 0 && price < budget) {
                player.addItem(player.shopStock, id);
            }
        }
        player.addItem(player.shopStock, 130);
        for (int i = 0; i < 10; i++) {
            int id = midlet.random(59) + 25;
            int price;
            if ((price = player.itemPrice(id, 6)) > 0 && price < budget) {
                player.addItem(player.shopStock, id);
            }
        }
        player.addItem(player.shopStock, 46);
        player.addItem(player.shopStock, 56);
        player.addItem(player.shopStock, 60);
        for (int i = 0; i < 10; i++) {
            int id = midlet.random(25) + 84;
            int price;
            if ((price = player.itemPrice(id, 7)) > 0 && price < budget) {
                player.addItem(player.shopStock, id);
            }
        }
        player.addItem(player.shopStock, 91);
        player.addItem(player.shopStock, 96);
        player.addItem(player.shopStock, 104);
        for (int i = 0; i < 10; i++) {
            int id = midlet.random(20) + 109;
            int price;
            if ((price = player.itemPrice(id, 8)) > 0 && price < budget) {
                player.addItem(player.shopStock, id);
            }
        }
        player.addItem(player.shopStock, 111);
        player.addItem(player.shopStock, 118);
    }

    /**
     * Script coordinates are authored for 176 pixels. scaleY also divides by the width, so both
     * axes share one scale.
     */
    private int scaleX(int value) {
        return value * logicalWidth / 176 + gameLeft;
    }

    private int scaleY(int value) {
        return value * logicalWidth / 176 + gameTop;
    }

    static int scaleValue(int value) {
        return value;
    }

    // Opcodes: 0 color, 1 font, 2 image, 3 sprite, 4 text, 5 line, 6 filled rect, 7 rect, 8 rounded frame.
    private void drawScriptFor(int image, short[] script) {
        int color = 0;
        int x = 0;
        int y = 0;
        short font = 0;
        int position = 0;
        // Without an image, nothing is drawn, including shape-only ops.
        if ((image == 0) | (script == null)) {
            return;
        }
        int length = script.length;
        while (position < length) {
            short op;
            // Every op above 1 starts with x and y.
            if ((op = script[position++]) > 1) {
                x = scaleX(script[position++]);
                y = scaleY(script[position++]);
            }
            if (op == 2) {
                drawImage(image, x, y);
                continue;
            }
            if (op == 3) {
                // Sprite arguments follow as width, height, source x and source y.
                drawSprite(image, x, y, script[position++], script[position++], script[position++], script[position++]);
                continue;
            }
            if (op == 4) {
                drawText(getText(script[position++]), font, 0, color, x, y);
                continue;
            }
            if (op == 5) {
                drawLineAt(x, y, scaleX(script[position++]), scaleY(script[position++]), color);
                continue;
            }
            if (op == 6) {
                fillRectangle(x, y, scaleX(script[position++]) - x, scaleY(script[position++]) - y, color);
                continue;
            }
            if (op == 7) {
                drawRectOutline(x, y, scaleX(script[position++]) - x, scaleY(script[position++]) - y, color);
                continue;
            }
            if (op == 8) {
                int right = scaleX(script[position++]);
                int bottom = scaleY(script[position++]);
                drawLineAt(x + 1, y, right - 1, y, color);
                drawLineAt(x + 1, bottom, right - 1, bottom, color);
                drawLineAt(x, y + 1, x, bottom - 1, color);
                drawLineAt(right, y + 1, right, bottom - 1, color);
                continue;
            }
            if (op == 0) {
                short rgb;
                // Expands 5-5-5 RGB to 24 bits: 32767 becomes 0xF8F8F8.
                color = (((rgb = script[position++]) & 0x1f) << 3) + ((rgb & 0x3e0) << 6) + ((rgb & 0x7c00) << 9);
                continue;
            }
            if (op == 1) {
                font = script[position++];
            }
        }
    }

    private void setupStatusMenu() {
        player.updateStats(false);
        clearSlots();
        openMenuScreen(0);
        setFlags(266500);
        setXRange(15000, 0, 32);
        slotText[0] = new StringBuffer().append(" ").append(player.health).append("/").append(player.maxHealth).toString();
        slotY[0] = 32740;
        slotText[1] = new StringBuffer().append(" ").append(player.energy).append("/").append(player.maxEnergy).toString();
        slotY[1] = 32740 + 4680;
        int top = 42740;
        setYSequence(top, 3159, 2, 6);
        setYSequence(top, 3159, 22, 25);
        setXRange(2500, 2, 7);
        setXRange(20000, 22, 25);
        for (int i = 2; i < 6; i++) {
            slotText[i + 2 - 2] = getText(i + 23 - 2);
            slotText[i + 22 - 2] = new StringBuffer().append("").append(PlayerStats.stats[i]).toString();
        }
        slotText[7] = new StringBuffer().append("").append(PlayerStats.stats[0]).toString();
        slotX[7] = 50000;
        slotY[7] = 42740;
        slotText[8] = new StringBuffer().append("").append(PlayerStats.stats[1]).toString();
        slotX[8] = 50000;
        slotY[8] = 42740 + 3159;
        setXRange(44000, 9, 11);
        setYSequence(51545, 3159, 9, 11);
        // Formats the play time: 3723000 ms gives "01:02:03".
        long hours = elapsedMillis / 3600000L;
        long minutes = elapsedMillis % 3600000L / 60000L;
        long seconds = elapsedMillis % 60000L / 1000L;
        slotText[9] = "";
        if (hours < 10L) {
            slotText[9] = new StringBuffer().append(slotText[9]).append("0").toString();
        }
        slotText[9] = new StringBuffer().append(slotText[9]).append(hours).append(":").toString();
        if (minutes < 10L) {
            slotText[9] = new StringBuffer().append(slotText[9]).append("0").toString();
        }
        slotText[9] = new StringBuffer().append(slotText[9]).append(minutes).append(":").toString();
        if (seconds < 10L) {
            slotText[9] = new StringBuffer().append(slotText[9]).append("0").toString();
        }
        slotText[9] = new StringBuffer().append(slotText[9]).append(seconds).toString();
        slotText[10] = new StringBuffer().append("").append(map.percentWhole).append(".")
                .append(map.percentFraction).append("%").toString();
        slotText[11] = new StringBuffer().append("").append(player.gold).toString();
        setXRange(40000, 12, 13);
        setYSequence(62500, 3159, 12, 13);
        slotText[12] = new StringBuffer().append("").append(player.experience).toString();
        long toNext;
        // Shows 0 rather than a negative value once experience passes nextLevelExp.
        if ((toNext = PlayerStats.nextLevelExp - player.experience) < 0L) {
            toNext = 0L;
        }
        slotText[13] = new StringBuffer().append("").append(toNext).toString();
        setFlagRange(266497, 12, 13);
        setXRange(20000, 26, 27);
        setYSequence(62500, 3159, 26, 27);
        slotText[26] = expLabels[langIndex];
        slotText[27] = nextLabels[langIndex];
        setFlagRange(266497, 26, 27);
        slotText[14] = new StringBuffer().append("").append(PlayerStats.playerLevel).toString();
        slotX[14] = 11800;
        slotY[14] = 26800;
        slotFlags[14] = 266500;
        setFlagRange(4356, 15, 21);
        setXRange(26000, 15, 21);
        setYSequence(2000, toFixedUnits(fontLineHeight(0) + 3), 15, 21);
        for (int i = 0; i < 6; i++) {
            slotText[i + 15] = getText(i + 8);
        }
        slotText[21] = getText(46);
        setButtonLabels(196612);
    }

    final void startWith(SorrowMIDlet owner) {
        midlet = owner;
        setFullScreen();
        drawGraphics = screenGraphics;
        // Must follow setFullScreen, which sets the logical size. For 176×208 this is 13631488 /
        // 176 = 77451, the y value of the bottom edge.
        fixedHeight = (logicalHeight << 16) / logicalWidth;
    }

    final void setFullScreen() {
        setFullScreenMode(true);
        logicalWidth = 176;
        logicalHeight = 208;
    }

    final void pushClipBottom(int bottom) {
        savedBottom = gameBottom;
        gameBottom = bottom;
    }

    final void popClipBottom() {
        gameBottom = savedBottom;
    }

    /**
     * Centres the 176×208 game area in the canvas, so a 240×320 canvas puts it at (32, 56). On an
     * axis where the canvas is smaller, the game area spans the whole canvas from 0.
     */
    private void layoutScreen() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        centeredLeft = (canvasWidth - logicalWidth) / 2;
        centeredTop = (canvasHeight - logicalHeight) / 2;
        gameLeft = centeredLeft;
        gameRight = gameLeft + logicalWidth;
        if (gameLeft < 0) {
            gameLeft = 0;
            gameRight = canvasWidth;
        }
        gameTop = centeredTop;
        gameBottom = gameTop + logicalHeight;
        if (gameTop < 0) {
            gameTop = 0;
            gameBottom = canvasHeight;
        }
        gameWidth = gameRight - gameLeft;
        gameHeight = gameBottom - gameTop;
        // Two pixels in fixed units: 131072 / 176 = 744.
        edgeMargin = toFixedUnits(2);
    }

    /**
     * Clips to the frame so only the source region at (sourceX, sourceY) shows, cuts the bottom at
     * gameBottom, and restores the game clip. Frames fully outside the game area are skipped.
     */
    final void drawSprite(int image, int x, int y, int width, int height, int sourceX, int sourceY) {
        if (image == 0) {
            return;
        }
        if (images[image] == null) {
            return;
        }
        if (x + width >= gameLeft && x < gameRight && y + height >= gameTop && y < gameBottom) {
            if (y + height >= gameBottom) {
                height = gameBottom - y;
            }
            drawGraphics.setClip(x, y, width, height);
            drawGraphics.drawImage(images[image], x - sourceX, y - sourceY, 0);
            drawGraphics.setClip(gameLeft, gameTop, gameWidth, gameHeight);
        }
    }

    final void drawImage(int image, int x, int y) {
        if (images[image] != null) {
            drawGraphics.drawImage(images[image], x, y, 0);
        }
    }

    final void drawImageScaled(int image, int x, int y) {
        if (images[image] != null) {
            drawGraphics.drawImage(images[image], screenX(x), screenY(y), 0);
        }
    }

    /**
     * x and y are canvas pixels. align 1 centres (x becomes -1), 2 right-aligns 2 px from the
     * edge, 0x40 centres on x, and 4, 8 and 0x10 override y. 0x80 draws lowercase as uppercase.
     */
    private void drawText(String text, int font, int align, int color, int x, int y) {
        int fontIndex = font & 0xf;
        rawTextWidth(text, fontIndex);
        if ((align & 2) != 0) {
            int width = rawTextWidth(text, fontIndex);
            x = logicalWidth - width + gameLeft - 2;
        }
        if ((align & 0x40) != 0) {
            x = x - (rawTextWidth(text, fontIndex) >> 1) + gameLeft;
        }
        if ((align & 1) != 0) {
            x = -1;
        }
        if ((align & 4) != 0) {
            y = (logicalHeight - y >> 1) + gameTop;
        }
        if ((align & 8) != 0) {
            y = logicalHeight - fontLineHeight(fontIndex) * 3 / 2 + gameTop;
        }
        if ((align & 0x10) != 0) {
            y = logicalHeight - (fontLineHeight(fontIndex) << 1) + gameTop;
        }
        if ((align & 0x80) != 0) {
            uppercaseMode = true;
        } else {
            uppercaseMode = false;
        }
        Graphics graphics = drawGraphics;
        int colorIndex = color;
        int length = text.length();
        // Only colour indexes 0 to 7 exist, so callers passing 16777215 get colour 0.
        if (colorIndex > 7 || colorIndex < 0) {
            colorIndex = 0;
        }
        // Font flag 0x20 makes the text blink.
        if ((font & 0x20) == 0 || (frameCount & 8) != 0) {
            if (x == -1) {
                x = gameLeft + (logicalWidth - rawTextWidth(text, font) >> 1);
            }
            for (int i = 0; i < length; i++) {
                char ch = (char) (text.charAt(i) & 0xff);
                int startX = x;
                int glyphX = x;
                int glyphY = y;
                int accent = 0;
                int glyphFont = font & 0xf;
                int code = ch & 0xff;
                // Font 1 has only uppercase glyphs: a to z and codes above 223 shift down by 32.
                if (glyphFont == 1) {
                    if (code > 96 && code < 123) {
                        code -= 32;
                    } else if (code > 223) {
                        code -= 32;
                    }
                }
                int advance;
                glyph: {
                    // Space and '@' only advance the pen.
                    if (code != 32 && code != 64) {
                        if (code < 32) {
                            advance = 0;
                        } else {
                            // Codes from 192 map through charTable to a base letter plus an accent
                            // glyph. 156 and 191 map to fixed glyphs; other codes from 128 to 191
                            // are skipped with no width.
                            if (code > 127) {
                                if (code >= 192) {
                                    accent = charTable[(code - 192 << 1) + 1];
                                    code = charTable[code - 192 << 1];
                                } else if (code == 156) {
                                    if (!uppercaseMode && glyphFont != 1) {
                                        code = 92;
                                    } else {
                                        code = 135;
                                    }
                                } else {
                                    if (code != 191) {
                                        advance = 0;
                                        break glyph;
                                    }
                                    code = 134;
                                }
                            }
                            if (uppercaseMode && code > 96 && code < 123) {
                                code -= 32;
                            }
                            code -= 32;
                            int width = charAdvance(code + 32, glyphFont);
                            byte cellHeight = fontLineHeights[glyphFont];
                            // The sheet holds 32 glyphs per row. In font 0, 'A' (65) is glyph 33,
                            // read from source (8, 8).
                            int sourceX = code % 32 * fontCellWidths[glyphFont];
                            int sourceY = code / 32 * cellHeight;
                            graphics.setClip(glyphX, glyphY, width, cellHeight);
                            graphics.drawImage(images[fontImageIds[glyphFont][colorIndex]], glyphX - sourceX,
                                    glyphY - sourceY, 0);
                            // Most accents are drawn one line height + 1 above the letter (2 less
                            // for lowercase); accent 101 is drawn one pixel lower. Accent 83 is
                            // drawn beside the letter, and the advance doubles.
                            if (accent != 0) {
                                if (accent == 83) {
                                    accent -= 32;
                                    glyphX += width;
                                } else if (accent != 101) {
                                    code += 32;
                                    glyphY -= fontLineHeight(glyphFont) + 1;
                                    if (code >= 96) {
                                        glyphY += 2;
                                    }
                                } else {
                                    glyphY++;
                                }
                                int accentX = accent % 32 * fontCellWidths[glyphFont];
                                int accentY = accent / 32 * cellHeight;
                                graphics.setClip(glyphX, glyphY, width, cellHeight);
                                graphics.drawImage(images[fontImageIds[glyphFont][colorIndex]], glyphX - accentX,
                                        glyphY - accentY, 0);
                            }
                            if (code == 60) {
                                width++;
                            }
                            if (accent == 51) {
                                width <<= 1;
                            }
                            advance = width;
                        }
                    } else {
                        advance = charAdvance(32, glyphFont);
                    }
                }
                x = startX + advance;
            }
            graphics.setClip(gameLeft, gameTop, gameWidth, gameHeight);
        }
        fontLineHeight(font);
    }

    final void drawTextAt(String text, int font, int align, int color, int x, int y) {
        drawText(text, font, align, color, screenX(x), screenY(y));
    }

    final int scaledImageWidth(int image) {
        return toFixedUnits(images[image].getWidth());
    }

    final int scaledImageHeight(int image) {
        return toFixedUnits(images[image].getHeight());
    }

    final int rawImageWidth(int image) {
        return images[image].getWidth();
    }

    final int rawImageHeight(int image) {
        return images[image].getHeight();
    }

    /**
     * Runs right after clearImages, so the fonts take the low slots that fit the byte table. Font
     * 1 gets colours 0, 1 and 4; font 0 gets only colour 0.
     */
    private void loadFonts() {
        clearImages();
        midlet.setResourceDir("");
        fontImageIds[0][0] = (byte) loadImage(null, "font");
        fontImageIds[1][0] = (byte) loadImage(null, "litfontw");
        fontImageIds[1][1] = (byte) loadImage(null, "litfontr");
        fontImageIds[1][4] = (byte) loadImage(null, "litfontc");
    }

    /**
     * Returns the image slot, or 0 when the resource is missing or empty. Slot 0 is never handed
     * out, so 0 means no image.
     */
    final int loadImage(String folder, String name) {
        String fileName = new StringBuffer().append(name).append(".png").toString();
        int size;
        Image image;
        if ((size = midlet.loadResource(folder, fileName, null, true, 0, 0)) == 0) {
            image = null;
        } else {
            byte[] data = new byte[size];
            midlet.loadResource(folder, fileName, data, false, 0, 0);
            image = Image.createImage(data, 0, data.length);
        }
        if (image == null) {
            return 0;
        }
        int slot = findFreeImageSlot();
        images[slot] = image;
        return slot;
    }

    // Builds an image of the given width from palette indexed pixel data (3 bytes per palette entry).
    final int buildTileImage(int width, int height, int frame, byte[] pixels, byte[] palette, int paletteStart,
            int stride, int pixelOffset, int pixelCount, boolean mirrored, int layer) {
        // Pixels with low nibble 0 are transparent and keep the backdrop. Palette entries are
        // three bytes with blue first, so pixel value 5 reads bytes 15 to 17.
        int paletteBase = 0;
        byte lastValue = -1;
        Graphics graphics = (bufferImage = Image.createImage(width, height)).getGraphics();
        int position = pixelOffset;
        graphics.setColor(4210792);
        graphics.fillRect(0, 0, width, height);
        if (map.hasBackdrop) {
            graphics.drawImage(images[map.backdropImage], 0, 0, 0);
        }
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                byte value;
                if (((value = pixels[position++]) & 0xf) != 0) {
                    // The colour is set only when the value differs from the last pixel drawn.
                    if (lastValue != value) {
                        int entry;
                        int index = (entry = (value & 0xff) + paletteBase) + (entry << 1);
                        graphics.setColor((palette[index++] & 0xff) + ((palette[index++] & 0xff) << 8)
                                + ((palette[index] & 0xff) << 16));
                    }
                    graphics.fillRect(column, row, 1, 1);
                    lastValue = value;
                }
            }
        }
        int slot = findFreeImageSlot();
        images[slot] = bufferImage;
        bufferImage = null;
        return slot;
    }

    /**
     * Slot 0 is ignored, so releasing "no image" is harmless.
     */
    final void releaseImage(int image, boolean collect) {
        if (image == 0) {
            return;
        }
        images[image] = null;
        if (collect) {
            SorrowMIDlet.collectGarbage();
        }
    }

    private int findFreeImageSlot() {
        for (int i = 1; i < 256; i++) {
            if (images[i] == null) {
                return i;
            }
        }
        return 65535;
    }

    private void clearImages() {
        for (int i = 0; i < 256; i++) {
            images[i] = null;
        }
    }

    /**
     * Maps a fraction of the game width to a canvas pixel, rounded to nearest. With gameWidth 176,
     * 32768 gives 88 and 200 gives 1, because 35200 has bit 15 set.
     */
    final int screenX(int value) {
        int scaled;
        if (((scaled = value * gameWidth) & 0x8000) != 0) {
            scaled += 65536;
        }
        return (scaled >> 16) + gameLeft;
    }

    /**
     * Scales by the width, not the height, so one unit of y equals one unit of x. With a 176-wide
     * game area the bottom edge is fixedHeight, 77451.
     */
    final int screenY(int value) {
        int scaled;
        if (((scaled = value * gameWidth) & 0x8000) != 0) {
            scaled += 65536;
        }
        return (scaled >> 16) + gameTop;
    }

    final int toPixels(int value) {
        int scaled;
        if (((scaled = value * gameWidth) & 0x8000) != 0) {
            scaled += 65536;
        }
        return scaled >> 16;
    }

    protected final void hideNotify() {
    }

    /**
     * Restarting the reference time means time spent hidden is not charged to the trial.
     */
    protected final void showNotify() {
        demoStartMillis = System.currentTimeMillis();
    }

    final void setLoadingCaption(String text) {
        loadingCaption = text;
        requestRepaint();
    }

    final int toLogicalX(int x) {
        return toFixedUnits(x - gameLeft);
    }

    /**
     * Converts pixels to a fraction of the logical width. For example, 11 px gives 720896 / 176 =
     * 4096.
     */
    final int toFixedUnits(int pixels) {
        return (pixels << 16) / logicalWidth;
    }

    final int toLogicalY(int y) {
        return toFixedUnits(y - gameTop);
    }

    /**
     * Blanks the next frame through an empty banner and sets pauseTimer to 5.
     */
    final void flipLoadingScreen() {
        pauseTimer = 5;
        setLoadingCaption("");
    }

    private void drawBackdrop() {
        Graphics graphics;
        (graphics = drawGraphics).setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    final void drawScaledRegion(int image, int x, int y, int width, int height, int sourceX, int sourceY) {
        drawSprite(image, screenX(x), screenY(y), toPixels(width), toPixels(height),
                toPixels(sourceX), toPixels(sourceY));
    }

    final void fillRectangle(int x, int y, int width, int height, int color) {
        Graphics graphics;
        (graphics = drawGraphics).setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private void drawLineAt(int x1, int y1, int x2, int y2, int color) {
        Graphics graphics;
        (graphics = drawGraphics).setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    final void drawRectOutline(int x, int y, int width, int height, int color) {
        Graphics graphics;
        (graphics = drawGraphics).setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    final void fillRectScaled(int x, int y, int width, int height, int color) {
        fillRectangle(screenX(x), screenY(y), toPixels(width), toPixels(height), color);
    }

    private void drawRectScaled(int x, int y, int width, int height, int color) {
        drawRectOutline(screenX(x), screenY(y), toPixels(width), toPixels(height), color);
    }

    final int textWidthScaled(String text, int font) {
        return toFixedUnits(rawTextWidth(text, font & 0xf));
    }

    private int fontHeightScaled(int font) {
        return toFixedUnits(fontLineHeight(font));
    }

    private static int fontLineHeight(int font) {
        return fontLineHeights[font & 0xf];
    }

    /**
     * Stops at the first control character, so a width measured on raw text ends at the CR.
     */
    private int rawTextWidth(String text, int font) {
        int index = 0;
        int width = 0;
        int length = text.length();
        while (index < length) {
            int code;
            if ((code = text.charAt(index++) & 0xff) < 32) {
                return width;
            }
            if ((font & 0xf) == 1 && code > 96 && code < 123) {
                code -= 32;
            }
            width += charAdvance(code, font & 0xf);
        }
        return width;
    }

    /**
     * Widths are stored as 96 per font, starting at code 32; codes above 127 use entry 31 plus 1.
     * The result is clamped to the cell width: 8 for font 0, 6 for font 1.
     */
    private int charAdvance(int ch, int font) {
        int base = font * 96;
        int code = ch & 0xff;
        if (code >= 192) {
            code = charTable[code - 192 << 1];
        }
        if (uppercaseMode && code > 96 && code < 123) {
            code -= 32;
        }
        int width;
        if (code > 127) {
            width = glyphWidths[31] + 1;
        } else {
            width = glyphWidths[code - 32 + base];
        }
        int maxWidth;
        if (font == 0) {
            maxWidth = 8;
        } else {
            maxWidth = 6;
        }
        return SorrowMIDlet.clamp(width, 0, maxWidth);
    }

    final void restoreClip() {
        drawGraphics.setClip(gameLeft, gameTop, gameWidth, gameHeight);
    }

    /**
     * Returns the y below the last line in fixed units, for stacking blocks. Line pitch is font
     * height + 2, one less in language 0. It drops one more for language 3 with more than three
     * font 0 lines outside state 2. Empty lines take half a pitch.
     */
    private int drawWrappedText(String text, int font, int align, int color, int x, int y, int width) {
        int left = screenX(x);
        int lineY = screenY(y);
        int maxWidth = toPixels(width);
        String[] lines = new String[40];
        int lineHeight = fontLineHeight(font) + 2;
        if (langIndex == 0) {
            lineHeight--;
        }
        if ((align & 0x80) != 0) {
            uppercaseMode = true;
        } else {
            uppercaseMode = false;
        }
        int count = wrapLines(text, lines, font, maxWidth);
        if (langIndex == 3 && count > 3 && font == 0 && state != 2) {
            lineHeight--;
        }
        for (int i = 0; i < count; i++) {
            drawText(lines[i], font, align, color, left, lineY);
            if (lines[i].compareTo("") == 0) {
                lineY += lineHeight >> 1;
            } else {
                lineY += lineHeight;
            }
        }
        return toLogicalY(lineY);
    }

    /**
     * Uses font 0 metrics and the same pitch as drawWrappedText; returns fixed units.
     */
    private int measureWrappedHeight(String text, int font, int width) {
        int maxWidth = toPixels(width);
        int lineFont = 0;
        int total = 0;
        String[] lines = new String[20];
        int lineHeight = fontLineHeight(lineFont) + 2;
        if (langIndex == 0) {
            lineHeight--;
        }
        int count = wrapLines(text, lines, lineFont, maxWidth);
        for (int i = 0; i < count; i++) {
            total += lineHeight;
        }
        return toLogicalY(total);
    }

    // Splits text at spaces to fit maxWidth; ':' forces a line break.
    private int wrapLines(String text, String[] lines, int font, int maxWidth) {
        // maxWidth 0 means the whole game width. Each pass takes characters until the line is too
        // wide or a ':' appears, then cuts at the last space or ':' and drops that character.
        // "AB:CD" gives "AB" and "CD".
        int fontIndex = font & 0xf;
        boolean done = false;
        int count = 0;
        if (maxWidth == 0) {
            maxWidth = gameWidth;
        }
        int length = lines.length;
        while (length-- != 0) {
            lines[length] = null;
        }
        while (!done) {
            String line = "";
            int breakAt = 0;
            int index = 0;
            boolean forced = false;
            for (; rawTextWidth(line, fontIndex) < maxWidth && index < text.length() && !forced; index++) {
                char ch = text.charAt(index);
                line = new StringBuffer().append(line).append(ch).toString();
                if (ch == ' ' || ch == ':') {
                    breakAt = index;
                }
                if (ch == ':') {
                    forced = true;
                }
            }
            if (breakAt == 0) {
                index = 0;
                boolean found = false;
                for (; index < line.length() && !found; index++) {
                    if (line.charAt(index) == ':') {
                        breakAt = index;
                        found = true;
                    }
                }
            }
            if (rawTextWidth(line, fontIndex) <= maxWidth && index >= text.length()) {
                breakAt = text.length();
                done = true;
            }
            String part = line.substring(0, breakAt);
            if (!done) {
                text = text.substring(breakAt + 1, text.length());
            }
            lines[count++] = part;
        }
        return count;
    }

    /**
     * Three fills of decreasing height shade each bar, with length scaled by value over maximum.
     * Width 20000 at 30 of 60 HP fills 10000.
     */
    private void drawStatBars(int x, int hpY, int mpY, int width, int thickness) {
        restoreClip();
        fillRectScaled(x, hpY, width * player.health / player.maxHealth, 2000, 11927552);
        fillRectScaled(x, hpY, width * player.health / player.maxHealth, 1334, 16711680);
        fillRectScaled(x, hpY, width * player.health / player.maxHealth, 667, 16744319);
        drawRectScaled(x, hpY, width, 2000, 11502422);
        fillRectScaled(x, mpY, width * player.energy / player.maxEnergy, 2000, 46592);
        fillRectScaled(x, mpY, width * player.energy / player.maxEnergy, 1334, 65280);
        fillRectScaled(x, mpY, width * player.energy / player.maxEnergy, 667, 8388479);
        drawRectScaled(x, mpY, width, 2000, 11502422);
    }

    final void showGameOver() {
        nextMenuId = 25;
        sceneRequest = 6;
    }

    /**
     * Rebuilds the room until a pass completes without setting suspended. A suspend seen on any
     * pass is kept afterwards.
     */
    private void loadStage() {
        boolean wasSuspended = suspended;
        warpRequested = false;
        nextArea = -1;
        player.setLoadPhase(3);
        do {
            player.unloadLevel();
            map.freeTileImages();
            SorrowMIDlet.collectGarbage();
            midlet.playSound(new StringBuffer().append("0").append(stage % 5).toString(), false);
            suspended = false;
            tickCount = 0;
            map.loadLevel();
            player.startLevel();
            player.placePlayer();
            hintTimer = 0;
            hintText = null;
            bannerText = null;
            bossCleared = 0;
            if (suspended) {
                wasSuspended = true;
            }
        } while (suspended);
        suspended = wasSuspended;
        player.stopLoading();
    }

    /**
     * Asking again for the menu already open is ignored.
     */
    final void changeMenu(int target) {
        if (sceneMode == 1 && menuId == target) {
            return;
        }
        openMenu();
        nextMenuId = target;
        sceneRequest = 1;
    }

    /**
     * Ignores null and one-character text. hintTimer counts down one per painted play frame while
     * no banner shows.
     */
    final void setHintText(String text) {
        if (text != null && text.length() > 1) {
            hintText = text;
            hintTimer = 60;
        }
    }

    final void setBannerText(String text) {
        if (text != null && text.length() > 1) {
            bannerText = text;
        }
    }

    /**
     * Switches to text scene 3 on the next play tick. Encounter 7 also sets bit 0 of
     * saveFlagsWord.
     */
    final void startEncounter(int id, int limit) {
        encounterId = (byte) id;
        encounterLimit = (byte) limit;
        sceneRequest = 3;
        encounterPage = 0;
        openMenuScreen(3);
        if (id == 7) {
            saveFlagsWord |= 1;
        }
    }

    final void requestRepaint() {
        repaintState = 1;
        repaint();
    }

    final void refresh() {
        requestRepaint();
    }

    /**
     * Draws only after requestRepaint: repaintState is 1 when requested, 2 while drawing and 0
     * when done. A pending loading caption replaces the whole frame, so setLoadingCaption("")
     * just blanks it.
     */
    protected final void paint(Graphics graphics) {
        screenGraphics = graphics;
        if (nextArea != -1) {
            transitionCount++;
        }
        if (repaintState != 1) {
            return;
        }
        drawGraphics = screenGraphics;
        repaintState = 2;
        if (loadingCaption != null) {
            if (graphics != null) {
                graphics.setColor(0);
                graphics.fillRect(gameLeft, gameTop, gameWidth, gameHeight);
                drawTextAt(loadingCaption, 0, 5, 16777215, 0, 0);
            }
            loadingCaption = null;
        } else {
            if (midlet.loadingState <= 1) {
                // Frames are blanked while pauseTimer is positive or a state change is pending.
                if (pauseTimer <= 0 && state == nextState) {
                    int current;
                    if ((current = state) == 1 || current == 6) {
                        if (splashPhase < 4) {
                            int imageY = (fixedHeight >> 1) - (scaledImageHeight(splashImageId) >> 1);
                            int background;
                            if (splashPhase == 1) {
                                background = 16777215;
                            } else {
                                background = 0;
                            }
                            if (splashPhase == 3) {
                                imageY -= 9000;
                            }
                            fillRectScaled(0, 0, 65536, fixedHeight, background);
                            drawImageScaled(splashImageId, 32768 - (scaledImageWidth(splashImageId) >> 1), imageY);
                            if (splashPhase == 3) {
                                if (SorrowMIDlet.isTrial) {
                                    drawTextAt(trialTitles[langIndex], 0, 2, 16777215, 0, fontHeightScaled(0) >> 1);
                                }
                                drawWrappedText("(c)2008 Northwind Games.", 1, 1, 16777215, 0,
                                        fixedHeight - fontHeightScaled(1) * 3, 0);
                                drawTextAt(getText(31), 32, 1, 16777215, 0, 62000);
                            } else if (splashPhase == 0) {
                                drawTextAt(getText(0), 0, 1, 16777215, 0, 7000);
                                drawTextAt(getText(31), 33, 9, 16777215, 0, 0);
                            }
                        }
                    }
                    if (current == 3) {
                        if (sceneRequest == sceneMode) {
                            if (sceneMode == 0) {
                                // The world is drawn shifted right by the border. gameLeft and
                                // gameTop are restored before the HUD.
                                gameLeft += map.viewOffsetX;
                                map.renderFrame();
                                player.drawEntities(0);
                                player.drawPlayer(false);
                                gameLeft = centeredLeft;
                                gameTop = centeredTop;
                                restoreClip();
                                if (map.mapRows <= 1) {
                                    fillRectScaled(0, 0, 65536, map.viewOffsetY, 0);
                                }
                                int left = screenX(0);
                                int top = screenY(0);
                                int borderWidth = map.viewOffsetX;
                                int borderHeight = map.maxViewY;
                                fillRectangle(left, top, borderWidth, borderHeight, 0);
                                fillRectangle(left + logicalWidth - borderWidth, top, borderWidth, borderHeight, 0);
                                int bottomY = fixedHeight - (fontHeightScaled(1) << 1);
                                if (fullRedraw) {
                                    fillRectScaled(0, bottomY - 5000, 65536, fixedHeight - bottomY + 5000, 0);
                                    if (bannerText != null) {
                                        drawTextAt(getText(42), 0, 2, 16777215, 0, bottomY);
                                    } else {
                                        drawTextAt(getText(45), 0, 0, 16777215, edgeMargin, bottomY);
                                        drawTextAt(getText(14), 0, 2, 16777215, 0, bottomY);
                                    }
                                }
                                // The HP/MP panel is redrawn only when a value changed or a
                                // message frame forces it.
                                if (player.health != lastShownHp || player.energy != lastShownMp || fullRedraw) {
                                    fillRectScaled(0, panelY, 65536, fixedHeight - panelY - bottomY, 0);
                                    drawImageScaled(barCapId, barX, panelY + 2500);
                                    drawStatBars(barX + 19090, panelY + 2000 + 2500, panelY + 5000 + 2500, 36272, 2000);
                                    drawTextAt(new StringBuffer().append("").append(player.health).toString(), 0, 0,
                                            16777215, barX + 2000, panelY + 2300 + 2500);
                                    lastShownMp = player.energy;
                                    lastShownHp = player.health;
                                }
                                if (hintTimer <= 0) {
                                    if (map.isWarpRoom(mapCode) && map.warpCount > 1) {
                                        setHintText(getText(55));
                                    }
                                    if (map.isSaveRoom(mapCode)) {
                                        setHintText(getText(54));
                                    }
                                }
                                if (hintTimer > 0) {
                                    if (bannerText == null) {
                                        hintTimer--;
                                    }
                                    int barHeight = scaledImageHeight(barMidId);
                                    int textWidth = textWidthScaled(hintText, 0);
                                    int lineHeight = fontHeightScaled(0);
                                    int barLeft = 65536 - textWidth >> 1;
                                    int leftWidth = scaledImageWidth(barLeftId);
                                    drawImageScaled(barLeftId, barLeft - leftWidth, 1000);
                                    int midWidth = scaledImageWidth(barMidId);
                                    int barStart = barLeft;
                                    // Middle tiles repeat while more than one tile width of text
                                    // remains; the right cap closes the bar.
                                    for (int remaining = textWidth; remaining > midWidth; remaining -= midWidth) {
                                        drawImageScaled(barMidId, barLeft, 1000);
                                        barLeft += midWidth;
                                    }
                                    drawImageScaled(barRightId, barLeft, 1000);
                                    int center = (barLeft - barStart >> 1) + barStart;
                                    int textX = center - (textWidth >> 1);
                                    drawTextAt(hintText, 0, 0, 16777215, textX, 1000 + (barHeight - lineHeight >> 1));
                                }
                                if (bannerText != null) {
                                    // bannerHeight holds the box height, cached until the banner
                                    // clears: the text height plus one line above and one below.
                                    if (bannerHeight == 0) {
                                        bannerHeight = measureWrappedHeight(bannerText, 0, 0);
                                        bannerHeight += fontHeightScaled(0);
                                        bannerHeight += fontHeightScaled(0);
                                    }
                                    String text = bannerText;
                                    fillRectScaled(0, 10000, 65536, bannerHeight, 0);
                                    drawRectScaled(0, 10000, 65036, bannerHeight, 16777215);
                                    drawWrappedText(text, 0, 1, 16777215, -1, 10000 + fontHeightScaled(0) * 3 / 4, 0);
                                }
                            } else if (sceneMode == 3) {
                                drawBackdrop();
                                drawLayoutScript();
                                drawEncounterPage(encounterLimit > encounterPage);
                            } else {
                                drawFrame();
                            }
                            if (fullRedraw && pauseTimer <= 0) {
                                fullRedraw = false;
                            }
                        } else {
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        }
                    }
                    if (current == 2 || current == 5) {
                        drawFrame();
                    }
                } else {
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                paintCount++;
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0);
                // Paints the letterbox outside the game area black after the frame.
                if (gameRight < canvasWidth) {
                    graphics.fillRect(gameRight, 0, canvasWidth - gameRight, canvasHeight);
                }
                if (gameBottom < canvasHeight) {
                    graphics.fillRect(0, gameBottom, canvasWidth, canvasHeight - gameBottom);
                }
                if (gameLeft > 0) {
                    graphics.fillRect(0, 0, gameLeft, canvasHeight);
                }
                if (gameTop > 0) {
                    graphics.fillRect(0, 0, canvasWidth, gameTop);
                }
                repaintState = 0;
                return;
            }
            if (player != null) {
                drawGraphics.setClip(-10, -10, 500, 500);
                fillRectangle(-10, -10, 500, 500, 0);
                String text = loadingTexts[langIndex];
                // Width is measured with four dots, so the text stays still as the dots cycle from
                // 0 to 3.
                int width = textWidthScaled(new StringBuffer().append(text).append("....").toString(), 0);
                dotsAnimation = dotsAnimation + 1 & 3;
                for (int i = 0; i < dotsAnimation; i++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                drawTextAt(text, 0, 0, 16777215, 65536 - width >> 1, fixedHeight - 10000);
                player.drawPlayer(true);
            }
        }
        repaintState = 0;
    }

    final void resetScreen() {
        clearKeys();
        SorrowMIDlet.collectGarbage();
    }
}
