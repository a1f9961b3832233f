// Enemies, pickups and the player: spawning, scripted movement, collisions, stats and drawing.
// Each entity occupies 40 consecutive ints in slots; field offsets are added to the slot base.
final class PlayerStats implements Runnable {
    /**
     * Drawing, key state, text and image loading all go through this screen. bind sets it together
     * with midlet and level, so bind must run before any other method here.
     */
    private GameScreen screen;
    /**
     * Room geometry and queries: view rectangle, tile sizes, floorAt, findCeiling, waterAt,
     * tileFlags and the per-room pickedItems bit masks.
     */
    private MapRenderer level;
    SorrowMIDlet midlet;
    /**
     * Loading-screen thread. setLoadPhase creates it only while it is null, and run sets it back
     * to null when it ends, so at most one runs at a time.
     */
    private Thread worker;
    /**
     * Image of ten equal digit cells side by side. litCharWidth is one tenth of its width, and
     * drawEntities picks a cell with number % 10 to draw the numbers carried by type 131.
     */
    private int litId;
    private int litCharWidth;
    private int litLineHeight;
    /**
     * Index of the event pair in eventTable that is armed for this room. readEntry sets it from a
     * type 32 special entry, updateEntities may set 30, and startLevel clears it. While it is
     * nonzero the type 156 sprite is kept loaded for the kind 14 marker.
     */
    private byte pendingEvent;
    /**
     * Read in pairs at pendingEvent * 2. The low nibble of the first byte minus one is the
     * marker's frame, and its high nibble goes to showEvent. The second byte picks the follow-up:
     * 1 removes the marker, 2 also spawns a type 61 kind 6 pickup. readEntry never arms an event
     * whose first byte is zero.
     */
    private static byte[] eventTable = {0, 0, 0, 0, 0, 0, 0, 0, 19, 1, 37, 0, 50, 0, 67, 1, 0, 0, 86, 0, 98, 2, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 116, 0, 0, 0, 0, 0, 0, 0, -96, 0, -109,
            1, 0, 0};
    /**
     * uSpec through pSpec are filled in loadResources and searched by lookupSpec and lookupText
     * with row lengths 5, 13, 13, 13 and 4. freeSpecs drops them.
     */
    private short[] uSpec;
    private short[] wSpec;
    private short[] qSpec;
    private short[] aSpec;
    private short[] pSpec;
    /**
     * Groups of four: room, area, then the kind and type that replace what readEntry decoded for
     * item entries in that room.
     */
    private static byte[] kindOverrides = {13, 0, 2, 2, 44, 0, 1, 2};
    /**
     * Groups of six: room, area, x cell, y cell, kind and type. When readEntry reaches the
     * terminator of a room listed here, it reports this one extra entry before the scan stops.
     */
    private static byte[] extraEntries = {34, 0, 8, 8, 5, -123, 7, 0, 8, 8, 2, 1, 8, 7, 8, 8, 3, 2, 30, 0, 8, 8, 6, 29,
            24, 9, 8, 8, 5, 18, 27, 0, 8, 8, 6, 33, 7, 38, 8, 8, 5, 6};
    /**
     * Set while the player touches a type 155 entity, and the message shows only on the update it
     * turns on. updateEntities turns it off once that entity is more than 17000 units away
     * horizontally.
     */
    boolean shopOpened;
    /**
     * Rewritten by every checkHits call: the signed horizontal gap from the tested box's centre to
     * the closest living kind 0 enemy that overlaps it vertically. It is 0 when the centre is
     * inside that enemy and Integer.MAX_VALUE when there is none. The player's body test leaves
     * the value that the dash check uses in the next update.
     */
    private int nearestDist;
    /**
     * Thirty entity records, and every slot number passed around is a record's base index, a
     * multiple of 40 from 0 to 1160. Offsets used below: 0 type, 1 outside-view flag, 3 hit
     * points, 4/5 position, 6/7 velocity, 8 frame timer, 9 movement mode, 11 frame, 12 kind, 13-15
     * script trigger, 21 direction, 22 delay, 23 damage, 27/28 anchor, 35/36 hit box, 38 hit
     * counter.
     */
    private int[] slots = new int[1200];
    /**
     * Set by loadEntries once a room's sprites are in place. drawEntities draws nothing while it
     * is false, and releaseRoomImages releases room images only while it is true.
     */
    boolean entriesLoaded = false;
    /**
     * Set during an entity's update when its animation is on the last frame and on the last timer
     * tick of that frame. Trigger 59 uses it to run a script when an animation completes.
     */
    private boolean animationEnded;
    /**
     * Rows of 15 shorts keyed by entity type. Columns read here: 1 and 2 (drop ids), 3 (hit
     * points), 5 (experience gained), 7 (damage), 9 and 10 (bounds for the drop rolls), and 14
     * (bit 0x4000 chooses the bleeding splash). Columns 11 and 12, read through textIndex, give
     * the kind and id of a special drop.
     */
    private short[] eSpec;
    /**
     * lookupText kind 0 searches this array for the value that textIndex gives the entity type.
     * The position where it is found, plus 130, is the string number.
     */
    private static short[] charIndex = {62, 16, 67, 4, 90, 88, 27, 3, 94, 74, 78, 11, 41, 34, 30, 10, 69, 43, 93, 19, 8,
            89, 103, 15, 64, 110, 12, 50, 29, 66, 87, 72, 40, 47, 22, 58, 17, 46, 71, 54, 96, 1, 104, 42, 63, 75, 107,
            97, 36, 68, 2, 28, 91, 20, 6, 60, 9, 44, 92, 73, 31, 7, 84, 77, 105, 101, 102, 26, 113, 61, 86, 85, 38, 99,
            65, 13, 70, 18, 51, 81, 23, 59, 35, 112, 14, 106, 5, 25, 111, 76, 80, 98, 48, 55, 79, 45, 49, 52, 57, 100,
            108, 21, 39, 32, 37, 33, 24, 109, 53, 95, 82, 83, 56};
    /**
     * Per entity type: the number of its image name in the textChars table, and of its four-byte
     * record in spriteData. 0 means the type has no sprite, and loadSprite skips it.
     */
    private static int[] spriteIndex = {0, 1, 2, 3, 0, 0, 4, 5, 6, 7, 7, 0, 0, 2, 2, 8, 9, 10, 11, 12, 13, 13, 13, 13, 0,
            14, 11, 15, 16, 16, 17, 18, 0, 19, 20, 20, 21, 21, 22, 22, 23, 24, 25, 25, 26, 27, 27, 28, 29, 30, 31, 32,
            29, 29, 0, 33, 0, 1, 0, 0, 14, 13, 34, 35, 0, 36, 0, 37, 38, 38, 32, 0, 39, 39, 35, 35, 20, 40, 41, 41, 0,
            37, 0, 42, 37, 37, 43, 37, 44, 29, 19, 18, 18, 18, 45, 46, 0, 33, 47, 47, 47, 45, 33, 48, 48, 49, 0, 50, 50,
            0, 36, 29, 37, 0, 51, 52, 53, 54, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 0, 65, 0, 67, 68, 69,
            70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 83, 84, 85, 86, 87, 87, 88, 89, 90, 91, 92, 40, 93,
            94, 80};
    /**
     * Maps an entity type to the value searched for in charIndex, and in checkHits to the eSpec
     * row that names the type's special drop.
     */
    private static byte[] textIndex = {0, 1, 2, 3, 0, 0, 6, 7, 8, 9, 10, 0, 0, 2, 2, 15, 16, 17, 26, 19, 20, 20, 20, 20,
            0, 25, 26, 27, 28, 29, 30, 92, 0, 90, 34, 34, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 89, 49, 50, 70,
            89, 89, 0, 55, 0, 57, 0, 0, 25, 20, 62, 63, 0, 65, 0, 67, 68, 69, 70, 0, 72, 72, 74, 63, 34, 77, 78, 79, 0,
            67, 0, 83, 67, 67, 86, 67, 88, 89, 90, 92, 92, 92, 94, 95, 0, 97, 98, 99, 100, 94, 102, 103, 104, 105, 0,
            107, 108, 0, 110, 89, 67, 0};
    /**
     * Indexed by the type byte of an enemy entry: -1 keeps that type, and any other value replaces
     * it.
     */
    private static byte[] typeRemap = {-1, 8, -1, -1, -1, -1, 29, -1, -1, 8, 8, -1, -1, -1, -1, -1, -1, 2, -1, 30, -1,
            -1, -1, -1, -1, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, 29, 36, 36, 36, 36, -1, 40, -1, -1, -1, -1, -1, -1,
            -1, 30, 30, 30, -1, -1, -1, 29, -1, 8, -1, -1, 8, -1, -1, -1, -1, 90, -1, -1, -1, -1, 30, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 26, -1, -1, -1, -1, -1, -1, -1, 88, -1, -1, 29, -1, -1, -1, 77,
            29, -1, -1, 77, -1, -1, -1, -1, 90, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Text table loaded in loadResources. extractText with these offsets yields the image names
     * that loadSprite loads for entity types.
     */
    private char[] textChars;
    private short[] textOffsets;
    /**
     * Image names for the HUD-style kinds 1 to 9. Several kinds share a name, and kind 0 has none.
     */
    private static String[] spriteNames = {null, "s", "s", "s", "s", "u", "w", "e", "access", "p"};
    /**
     * Start index in scriptData of each of the 71 scripts, filled by the scan at the end of
     * loadResources.
     */
    private int[] scriptOffsets = new int[71];
    /**
     * Maps an entity type to its script number; several types share one script.
     */
    private static byte[] scriptIndex = {43, 16, 26, 31, 43, 43, 30, 42, 13, 11, 11, 19, 19, 26, 26, 23, 33, 27, 24, 10,
            4, 4, 4, 4, 43, 13, 24, 8, 35, 35, 10, 28, 43, 39, 20, 20, 18, 18, 18, 18, 20, 20, 25, 25, 61, 15, 15, 40,
            21, 7, 10, 12, 21, 21, 43, 37, 43, 16, 43, 43, 13, 4, 53, 54, 43, 22, 43, 3, 9, 9, 12, 43, 6, 6, 54, 54, 20,
            43, 5, 5, 43, 3, 43, 43, 3, 3, 29, 3, 32, 21, 39, 28, 28, 28, 41, 43, 43, 37, 17, 17, 17, 41, 37, 11, 11,
            14, 43, 38, 38, 43, 22, 21, 3, 43, 47, 55, 60, 65, 66, 60, 55, 64, 59, 68, 56, 55, 65, 65, 63, 51, 55, 52,
            48, 0, 43, 43, 43, 34, 58, 57, 58, 49, 50, 43, 56, 60, 55, 48, 1, 43, 43, 43, 0, 45, 45, 44, 43, 2, 58, 68,
            67, 69, 55, 60, 62, 70, 67};
    private byte[] scriptData;
    /**
     * Two bytes per HUD kind: the column count at kind * 2 and the row count at kind * 2 + 1 of
     * that kind's sheet.
     */
    private static byte[] spriteSize = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 8, 4, 8, 8, 8, 3, 20, 1, 9, 1};
    /**
     * Four bytes per sprite number. The first byte holds the rows in its high nibble and the
     * columns in its low nibble.
     */
    private byte[] spriteData;
    /**
     * Entity types whose defeat is remembered. The position of a type here is its bit in
     * GameScreen.bossFlags.
     */
    private static byte[] bossTypes = {83, 109, 82, 95, 56, 47, 105};
    /**
     * One byte per level entry of the current room, in scan order. updateEntities sets it to 1
     * once the entry has spawned, so it is not spawned again until startLevel rebuilds the array.
     */
    private byte[] spawnedFlags;
    private int entryCount;
    /**
     * Room entry file plus eight padding bytes of 127; dataLength counts the padding.
     */
    private byte[] levelData;
    private int dataLength;
    /**
     * Position of the current room's first entry record; scanBase holds the same value.
     */
    private int scanStart;
    private int scanBase;
    /**
     * Entity type (16 or 44) that updateEntities respawns on a timer. loadEntries sets it when the
     * room lists such an enemy, and 0 turns the respawn off.
     */
    private int respawnType;
    private int respawnTimer;
    /**
     * Per entity type: the image id, with bit 0x8000 marking an image kept across rooms, the
     * alternate image, and the frame size. A width of 0 means not loaded, which is what loadSprite
     * and the spawn scan test.
     */
    private short[] spawnIds = new short[167];
    private short[] spawnIdsAlt = new short[167];
    private int[] slotHeight = new int[167];
    private int[] slotWidth = new int[167];
    /**
     * The same image id and frame size per HUD kind 1 to 9, used to draw pickups and to size their
     * boxes.
     */
    private short[] hudIds = new short[10];
    private int[] hudHeight = new int[10];
    private int[] hudWidth = new int[10];
    /**
     * Eight (dx, dy) pairs going once round the compass, used to fan a type 118 volley in eight
     * directions.
     */
    private static int[] dirVectors = {-1, -1, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0};
    /**
     * Seven (x, y) component pairs on a 256 scale, from (0, 256) to (256, 0). An even index always
     * selects a whole pair.
     */
    private static int[] angleTable = {0, 256, 66, 247, 128, 221, 181, 181, 221, 128, 247, 66, 256, 0};
    /**
     * Extra state for the two multi-part enemies. For type 47: the three part slots in 0..2, then
     * swing angle, rest counter and angular speed in 3..5. For type 83: spawn countdown, attack
     * cycle counter, the type 153 slot and five type 154 slots.
     */
    private int[] bossParts;
    /**
     * True only until the first placePlayer call, which places the player from the save or the
     * room centre instead of from a door.
     */
    private boolean firstFrame = true;
    /**
     * Indexed by soulSlot1 and decoded in useSubWeapon. An entry of 0 has no cost and no
     * projectile, so nothing can be cast with it.
     */
    private static short[] subWeaponCodes = {0, -28652, -24822, 29455, 0, 29716, 30474, 0, 0, 30730, 0, 0, 0, -28391,
            -28140, 0, 31503, 0, 31754, 0, 0, 0, -32738, 0, 31774, 0, -24024, 0, 0, 30991, 0, 0, 31252, 0, 31764,
            -24566, -24556, 0, 0, 0, 0, 0, 0, 0, 31026, -24290, -28391, 30745, 29736, 0, -24476, 0, 0, 0, 0, 0, 0,
            -24546};
    /**
     * 1 switches updatePlayer to a free camera with no collisions and a different vertical camera
     * offset; 0 is normal play.
     */
    int cheatFly = 0;
    /**
     * While nonzero, updateStats refills health and energy every update, and a fatal hit does not
     * set health to 0.
     */
    int cheatNoDie = 0;
    /**
     * Cleared by airborne and free-flying states each update. While true, landPlayer snaps the
     * player onto a floor less than two small tiles below, so walking down a step does not start a
     * fall.
     */
    private boolean stickToFloor = false;
    /**
     * Set to 30 by the highest jump and passed as damage when checkHits tests the player's body,
     * so the body hurts enemies until drawPlayer clears it once the player starts falling.
     */
    private int jumpDamage;
    /**
     * Inventory tables reached through tableFor(1..8). Each entry has the id in its low byte and a
     * count in its high byte, and 255 marks a free cell.
     */
    short[] soulList1;
    short[] soulList2;
    int actionState;
    int soulSlot2;
    short[] soulList3;
    short[] relicList;
    private boolean canDash;
    short[] equipList1;
    short[] equipList2;
    short[] equipList3;
    short[] itemList;
    int experience;
    /**
     * Equipped ids looked up in wSpec, qSpec and aSpec; 254 stands for nothing equipped.
     */
    int weaponSlot;
    int armorSlot;
    int accessorySlot;
    int soulSlot1;
    /**
     * Selects cases in applyAbilities and is also tested by landPlayer and placePlayer. Values
     * from 22 up encode a stat bonus.
     */
    int soulSlot3;
    int health;
    int maxHealth;
    /**
     * Damage dealt and taken by the player in this update. updatePlayer zeroes both before
     * collisions, and applyAbilities reads them afterwards.
     */
    private int damageDealt;
    private int damageTaken;
    int energy;
    int maxEnergy;
    /**
     * Bonus timers counting frames. activateBonus starts each at 120 only while it is idle.
     */
    int shieldTimer;
    int speedTimer;
    int flyTimer;
    int gold;
    private boolean castingSpell;
    /**
     * Number of stateTimer ticks an attack lasts: 4 for animated swings, 1 otherwise.
     */
    private int attackLength;
    /**
     * Row 0..3 into the arm and weapon pose data of poseTable.
     */
    private int poseIndex;
    /**
     * Attack box in level units. drawPlayer works it out from the drawn weapon, and updatePlayer
     * tests it in the next update.
     */
    private int attackX;
    private int attackY;
    private int attackW;
    private int attackH;
    private int weaponSrcX;
    private int weaponSrcY;
    private int weaponDrawX;
    private int weaponDrawY;
    private int weaponOffX;
    private int weaponOffY;
    private int weaponW;
    private int weaponH;
    private int armSrcX;
    private int armSrcY;
    private int armDrawX;
    private int armDrawY;
    private int armOffX;
    private int armOffY;
    private int poseShiftX;
    private int poseShiftY;
    private int armW;
    private int armH;
    private int spriteOffX;
    private int spriteOffY;
    private int weaponId;
    /**
     * Rows of six: source x, source y, width, height, and the negated x and y draw offsets. Each
     * weapon style has four rows starting at style * 24, and the arm rows start at 192. initGame
     * rescales every entry by weaponSheetW / 183.
     */
    private short[] poseTable = {0, 0, 4, 3, 0, 1, 0, 0, 4, 3, 0, 1, 0, 0, 4, 3, 0, 1, 0, 0, 4, 3, 0, 1, 4, 0, 31, 3, 0,
            1, 4, 0, 31, 3, 0, 1, 4, 0, 31, 3, 0, 1, 4, 0, 31, 3, 0, 1, 123, 0, 20, 8, 0, 4, 123, 0, 20, 8, 0, 4, 123, 0,
            20, 8, 0, 4, 123, 0, 20, 8, 0, 4, 87, 0, 14, 14, 14, 14, 101, 0, 7, 20, 4, 20, 109, 0, 14, 14, 0, 14, 123, 0,
            20, 8, 0, 4, 0, 11, 17, 17, 17, 17, 17, 11, 8, 25, 4, 25, 0, 28, 17, 17, 0, 17, 32, 22, 25, 8, 0, 4, 35, 0,
            22, 22, 22, 22, 57, 0, 8, 31, 4, 31, 65, 0, 22, 22, 0, 22, 0, 3, 31, 8, 0, 4, 127, 20, 17, 21, 20, 17, 144,
            20, 13, 26, 4, 26, 151, 0, 21, 17, 0, 17, 157, 17, 26, 13, 0, 4, 77, 23, 18, 18, 18, 18, 95, 20, 12, 24, 6,
            24, 108, 14, 19, 19, 0, 19, 127, 8, 24, 12, 0, 6, 25, 30, 10, 12, 10, 12, 37, 30, 6, 14, 3, 14, 44, 31, 10,
            12, 0, 12, 56, 31, 12, 5, 0, 3};
    /**
     * Four (x, y) shifts, one per pose, scaled with GameScreen.scaleValue and mirrored when facing
     * left.
     */
    private static short[] offsetTable = {-8, -9, 0, -11, 8, -9, 8, 0};
    /**
     * Weapon spec column 1. A value of 1 makes the pose follow stateTimer, and 4 throws a type 163
     * shot when the attack ends.
     */
    private int weaponMode;
    private int weaponStyle;
    /**
     * Per stat, stats = statBonus + statBase + statExtra, rebuilt by updateStats(false).
     * Index 1 is subtracted from damage taken, and indices 0 and 2 add up to attack power.
     */
    static short[] stats = new short[6];
    private static short[] statBonus = new short[6];
    private static short[] statExtra = new short[6];
    private static short[] statBase = new short[6];
    /**
     * Experience total needed for the next level, refreshed by advanceLevel.
     */
    static int nextLevelExp;
    static short playerLevel;
    /**
     * Counts jumps in the current airborne spell. Entering state 4098 adds one, so after the
     * ground jump it is 1, and a second jump is allowed while it is below 2.
     */
    private byte airJumps;
    private boolean highJumped;
    /**
     * Set by landPlayer only while the player floats on a water surface; drawPlayer then shows
     * frame 4.
     */
    boolean inWater;
    private boolean wasInWater;
    /**
     * Player position shifted right by 8.
     */
    static int posX;
    static int posY;
    /**
     * Position of the player's feet in level units, kept static and readable from other code.
     */
    static int playerX;
    static int playerY;
    /**
     * Position at the start of the update. restorePosition and the large-drop check return to it.
     */
    private static int lastY;
    private static int lastX;
    /**
     * Room bounds set by resetPlayer; updatePlayer clamps the position to them every update.
     */
    private static int maxX;
    private static int maxY;
    private static int minX;
    private static int minY;
    private static int spriteW;
    private static int spriteH;
    /**
     * Source rectangle of the current body frame, in pixels after the multiplication by spriteW.
     */
    private static int frameSrcX;
    private static int frameSrcY;
    private static int animFrame;
    /**
     * Frames since the last state change. It also drives the running animation and the
     * loading-screen animation.
     */
    private static int stateTimer;
    /**
     * Frames since the last attack; a new attack starts only once it exceeds 4.
     */
    private static int attackTimer;
    /**
     * Turning from a standstill blocks ground movement for two frames, unless the player turns
     * back to turnDir.
     */
    private static int turnCooldown;
    private static int turnDir;
    /**
     * Heights above the feet at which shots leave: 180/256 and 80/256 of the sprite height, the
     * lower one for crouching.
     */
    private int throwOffsetA;
    private int throwOffsetB;
    /**
     * Frames since drop-through state 514 began; landPlayer ignores the floor for the first five.
     */
    private int airTime;
    int velY;
    int velX;
    /**
     * -1 or 1; a value of 0 is replaced with 1 every update.
     */
    private int facing;
    private int drawX;
    private int drawY;
    /**
     * Added to drawY while in water, and drawPlayer adds 3/5 of it to the arm and weapon.
     */
    private int shakeY;
    /**
     * Body frames loaded by loadPlayerSprites: 0..11 face right and 12..23 face left. Entries 0 and 1
     * also serve as whole sheets for clipped drawing.
     */
    private int[] spriteIds = new int[28];
    /**
     * Death image laid out as 2 x 2 frames; deadW and deadH are the size of one frame.
     */
    int deadId;
    private int deadW;
    private int deadH;
    /**
     * Player state code. Bits the code tests: 0x10 marks attack states, 8 crouching states (halved
     * body box), 4 the water states, and 0x1000 the standing and airborne family.
     */
    int state;
    /**
     * Built during each update and copied into state at its end. tryJump refuses to act while it
     * differs from state.
     */
    private int nextState;
    /**
     * Set once a swing has hit, so one attack damages at most once.
     */
    private boolean hitLanded;
    /**
     * Frames of protection after a hit. While it is positive the player blinks and takes no
     * damage.
     */
    private int invincibleTimer;
    /**
     * Tile flags sampled around the player each update. Every test treats bit 2 as solid.
     */
    private byte[] sensors = new byte[10];
    /**
     * Growth per level, indexed by playerLevel / 5, so each value covers five levels.
     */
    private static byte[] statGainA = {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1, 1, 1};
    private static byte[] statGainB = {1, 1, 1, 2, 2, 2, 2, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1};
    private static byte[] statGainC = {1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1};
    private static byte[] energyGrowth = {5, 5, 6, 8, 10, 11, 12, 12, 13, 13, 13, 14, 15, 16, 16, 16, 17, 18, 19, 20};
    /**
     * Keeps the type 155 entity from being spawned twice in room 0.
     */
    private boolean shopSpawned;
    long lastRestockMillis;
    /**
     * Sixty entries set to 255 by loadResources and dropped by freeSpecs.
     */
    short[] shopStock;

    /**
     * Lets the spec tables go. lookupSpec, lookupText for kinds 5 to 9, and anything that spawns
     * or names entities need loadResources to run again first. Always returns true.
     */
    final boolean freeSpecs() {
        uSpec = null;
        wSpec = null;
        qSpec = null;
        aSpec = null;
        pSpec = null;
        eSpec = null;
        shopStock = null;
        return true;
    }

    /**
     * A slot counts as free only when both type (field 0) and kind (field 12) are zero, so zeroing
     * these two frees it. spawnEntity wipes the other 38 fields when it reuses the slot. Removing
     * a type 83 entity by any path sets GameScreen.bossCleared.
     */
    private void clearSlot(int slot) {
        if (slots[slot] == 83) {
            GameScreen.bossCleared = 1;
        }
        slots[slot] = 0;
        slots[slot + 12] = 0;
    }

    /**
     * Writes field offset of the record at slot and returns the stored value; the callers here use
     * it only for the write.
     */
    private int setSlotField(int slot, int value, int offset) {
        slots[slot + offset] = value;
        return slots[slot + offset];
    }

    /**
     * Shows a damage number a quarter of the hit height above y, then a splash a further quarter
     * up. With height 4000 and y 10000 the number sits at 9000 and the splash at 8000. Flag 128
     * fills effects from the end of the slot array, and if no slot is free nothing is shown.
     */
    private void spawnDamage(int x, int y, int height, int amount, boolean bleed) {
        int top = y - (height >> 2);
        int number;
        if ((number = spawnEntity(131, x, top, 128)) < 0) {
            return;
        }
        // Field 2 holds the number that drawEntities draws digit by digit.
        setSlotField(number, amount, 2);
        int splashY = top - (height >> 2);
        int splashType;
        // Bleeding adds debris and splash type 138; otherwise the splash is type 140. Flags 141
        // make both kind 13 effects placed from the top slot down.
        if (bleed) {
            spawnDebris(x, splashY);
            splashType = 138;
        } else {
            splashType = 140;
        }
        spawnEntity(splashType, x, splashY, 141);
    }

    /**
     * Spawns a kind 13 debris piece thrown upward, with a random horizontal speed on either side
     * of zero. Nothing happens when no slot is free.
     */
    private void spawnDebris(int x, int y) {
        int debris;
        if ((debris = spawnEntity(139, x, y, 13)) >= 0) {
            setSlotField(debris, -midlet.random(1000) - 1000, 7);
            setSlotField(debris, midlet.random(3400) - 1700, 6);
        }
    }

    /**
     * Breaks an entity of the given type into type 132 pieces. The count is how many piece-sized
     * squares fit, so a 6000 x 4000 frame with 1000-wide pieces gives 6 * 4 = 24. Each piece lands
     * at a random spot inside the frame.
     */
    private void spawnBurst(int type, int x, int y) {
        int pieceWidth = slotWidth[132];
        int width = slotWidth[type];
        int height = slotHeight[type];
        int pieceHeight = slotHeight[132];
        int count = width / pieceWidth * (height / pieceWidth);
        // Clamped to at least 1 so random always gets a positive bound, even for frames narrower
        // than a piece.
        int rangeX = SorrowMIDlet.clamp(width - pieceWidth, 1, Integer.MAX_VALUE);
        int rangeY = SorrowMIDlet.clamp(height - pieceWidth, 1, Integer.MAX_VALUE);
        for (; count > 0; count--) {
            spawnEntity(132, x + midlet.random(rangeX), y + midlet.random(rangeY) + pieceHeight, 141);
        }
    }

    /**
     * Treats x as the horizontal centre and y as the bottom of a width x height box. Returns 1
     * only when the box is wholly outside the view; a box touching an edge still counts as inside
     * and returns 0.
     */
    private int isOutsideView(int x, int y, int width, int height) {
        int viewWidth = level.viewWidth;
        int viewHeight = level.viewHeight;
        int viewX = level.cameraX;
        int viewY = level.cameraY;
        int left = x - (width >> 1);
        int top = y - height;
        if (left + width < viewX) {
            return 1;
        }
        if (left > viewX + viewWidth) {
            return 1;
        }
        if (top + height < viewY) {
            return 1;
        }
        if (top > viewY + viewHeight) {
            return 1;
        }
        return 0;
    }

    /**
     * Loads the data kept for the whole game. Each binary is read with a size query (null buffer,
     * true) followed by the real read into an array of that size. HUD kinds and shared effect
     * sprites are loaded with 0x8000 so room changes keep them. The script index can only be built
     * once scriptData is in memory, so it comes last.
     */
    final void loadResources() {
        int offset = 0;
        shopStock = new short[60];
        SorrowMIDlet.fill(shopStock, (short) 255);
        lastRestockMillis = -2000000L;
        int info;
        // The size query returns the character count in the high 16 bits and the string count in
        // the low 16; the offsets array gets one extra cell.
        int charCount = (info = screen.readStringTable("monnames", null, null, true)) >> 16;
        textOffsets = new short[(info & 0xffff) + 1];
        textChars = new char[charCount];
        screen.readStringTable("monnames", textOffsets, textChars, false);
        GameScreen.midlet.setResourceDir("");
        String movesName = "aimoves.bin";
        scriptData = new byte[midlet.loadResource(null, movesName, null, true, 0, 0)];
        midlet.loadResource(null, movesName, scriptData, false, 0, 0);
        String sizeName = "aisprsize.bin";
        spriteData = new byte[midlet.loadResource(null, sizeName, null, true, 0, 0)];
        midlet.loadResource(null, sizeName, spriteData, false, 0, 0);
        GameScreen.midlet.setResourceDir("");
        String eName = "espec.bin";
        eSpec = new short[midlet.loadResource("sp", eName, null, true, 0, 0)];
        midlet.loadShortResource("sp", eName, eSpec, false, 0, 0);
        String uName = "uspec.bin";
        // Byte lengths are halved to give the number of shorts.
        uSpec = new short[midlet.loadResource("sp", uName, null, true, 0, 0) >> 1];
        midlet.loadShortResource("sp", uName, uSpec, false, 0, 0);
        String wName = "wspec.bin";
        wSpec = new short[midlet.loadResource("sp", wName, null, true, 0, 0) >> 1];
        midlet.loadShortResource("sp", wName, wSpec, false, 0, 0);
        String qName = "qspec.bin";
        qSpec = new short[midlet.loadResource("sp", qName, null, true, 0, 0) >> 1];
        midlet.loadShortResource("sp", qName, qSpec, false, 0, 0);
        String aName = "aspec.bin";
        aSpec = new short[midlet.loadResource("sp", aName, null, true, 0, 0) >> 1];
        midlet.loadShortResource("sp", aName, aSpec, false, 0, 0);
        String pName = "pspec.bin";
        pSpec = new short[midlet.loadResource("sp", pName, null, true, 0, 0) >> 1];
        midlet.loadShortResource("sp", pName, pSpec, false, 0, 0);
        loadSprite(9, 0, 32768);
        loadSprite(7, 0, 32768);
        loadSprite(8, 0, 32768);
        loadSprite(5, 0, 32768);
        loadSprite(1, 0, 32768);
        loadSprite(6, 0, 32768);
        // Kinds 2 to 4 have no image of their own and reuse kind 1's image and frame size.
        for (int i = 2; i <= 4; i++) {
            hudWidth[i] = hudWidth[1];
            hudHeight[i] = hudHeight[1];
            hudIds[i] = hudIds[1];
        }
        // Shared effect types. Flag 32768 sets bit 0x8000 in spawnIds, so startLevel and
        // releaseRoomImages leave them loaded.
        loadSprite(0, 147, 32768);
        loadSprite(0, 132, 32768);
        loadSprite(13, 138, 32768);
        loadSprite(13, 158, 32768);
        loadSprite(0, 142, 32768);
        loadSprite(0, 140, 32768);
        loadSprite(13, 139, 32768);
        loadSprite(0, 141, 32768);
        GameScreen.midlet.setResourceDir("");
        litId = screen.loadImage(null, "litnum");
        litCharWidth = screen.rawImageWidth(litId) / 10;
        litLineHeight = screen.rawImageHeight(litId);
        // Index the start of every script; scripts end with a 127,127 marker.
        for (int i = 0; i < 71; i++) {
            scriptOffsets[i] = offset;
            // The inner loop stops on the first 127 of the terminating pair, and adding 2 moves
            // past it. scriptData must hold at least 71 terminated scripts.
            for (; scriptData[offset] != 127 || scriptData[offset + 1] != 127; offset++) {}
            offset += 2;
        }
    }

    /**
     * Prepares a room. It resets room state, forgets non-persistent entity images and reads the
     * area's entry file, then finds the room's first record. It then runs loadEntries to preload
     * sprites and count entries, and that count sizes slotFlags. Always returns true.
     */
    final boolean startLevel() {
        entriesLoaded = false;
        pendingEvent = 0;
        shopOpened = false;
        shopSpawned = false;
        GameScreen.midlet.setResourceDir("");
        respawnTimer = 30;
        // Types loaded without bit 0x8000 get width 0, so loadSprite reloads them and the spawn
        // scan ignores them until then.
        for (int i = 0; i < 167; i++) {
            if ((spawnIds[i] & 0x8000) == 0) {
                slotWidth[i] = 0;
            }
        }
        SorrowMIDlet.clearInts(slots);
        GameScreen.midlet.setResourceDir("");
        // The file name is eset followed by the area number, e.g. eset3.bin for area 3.
        String name = new StringBuffer().append("eset").append(GameScreen.stage).append(".bin").toString();
        // Size query; eight bytes are added for padding before the buffer is allocated.
        dataLength = midlet.loadResource("es", name, levelData, true, 0, 0);
        dataLength += 8;
        levelData = new byte[dataLength];
        midlet.loadResource("es", name, levelData, false, 0, 0);
        // The last eight bytes become 127, so every scan meets a 127,127 terminator at the end
        // even if the file lacks one.
        for (int i = 1; i < 9; i++) {
            levelData[dataLength - i] = 127;
        }
        // Header: a big-endian base offset in bytes 0-1, then a big-endian offset per room at 2 +
        // room * 2, so room 3 reads bytes 8 and 9. The room's records start at the sum of the two.
        scanStart = ((levelData[0] & 0xff) << 8) + (levelData[1] & 0xff);
        int roomOffset = (GameScreen.area << 1) + 2;
        int roomStart = ((levelData[roomOffset] & 0xff) << 8) + (levelData[roomOffset + 1] & 0xff);
        scanStart += roomStart;
        scanBase = scanStart;
        entryCount = 0;
        respawnType = 0;
        loadEntries();
        spawnedFlags = new byte[entryCount];
        SorrowMIDlet.clearBytes(spawnedFlags);
        level.scanEdges();
        SorrowMIDlet.collectGarbage();
        return true;
    }

    /**
     * Returns the index just past the first 127,code pair at or after pos, or -1 on reaching
     * 127,127. With bytes 127,5,9 at pos and code 5 it returns pos + 2, the index of the 9. code
     * is compared with the signed byte.
     */
    private static int findMarker(byte[] data, short code, int pos) {
        for (; data[pos + 1] != 127 || data[pos] != 127; pos++) {
            if (data[pos + 1] == code && data[pos] == 127) {
                return pos + 2;
            }
        }
        return -1;
    }

    /**
     * Finds the row whose first short is id in the table chosen by kind, stepping by the row
     * length, and returns the short at column within that row. A row starting with 32767 ends the
     * table and yields 0, so ids that are not listed read as zero. kind must be 0 or 5 to 9, and
     * kind 6, column 2 of id 64, always gives 70.
     */
    final int lookupSpec(int id, int column, int kind) {
        int row = 0;
        int stride = 0;
        short[] table = null;
        if (kind == 0) {
            table = eSpec;
            stride = 15;
        }
        if (kind == 5) {
            table = uSpec;
            stride = 5;
        }
        if (kind == 6) {
            if (column == 2 && id == 64) {
                return 70;
            }
            table = wSpec;
            stride = 13;
        }
        if (kind == 7) {
            table = qSpec;
            stride = 13;
        }
        if (kind == 8) {
            table = aSpec;
            stride = 13;
        }
        if (kind == 9) {
            table = pSpec;
            stride = 4;
        }
        for (; table[row] != id; row += stride) {
            if (table[row] == 32767) {
                return 0;
            }
        }
        return table[row + column];
    }

    /**
     * Turns an id into a string number in the screen's text table. Each kind has a base, and for
     * kinds with a table the row position of id is added, so row index 2 of uSpec for kind 5 gives
     * string 367 + 2 = 369. Kinds 1 to 4 add id to the base directly. Returns null when the id is
     * missing or the search runs past the table.
     */
    private String lookupText(int id, int kind) {
        int pos = 0;
        int stride = 0;
        int index = 0;
        short[] table = null;
        int base = 0;
        if (kind == 0) {
            table = charIndex;
            stride = 1;
            base = 130;
            // Kind 0 first maps the entity type through textIndex, then finds that value's
            // position in charIndex.
            id = textIndex[id];
        }
        if (kind == 1) {
            base = 278;
        }
        if (kind == 2) {
            base = 94;
        }
        if (kind == 3) {
            base = 285;
        }
        if (kind == 4) {
            base = 310;
        }
        if (kind == 5) {
            base = 367;
            table = uSpec;
            stride = 5;
        }
        if (kind == 6) {
            table = wSpec;
            base = 399;
            stride = 13;
        }
        if (kind == 7) {
            base = 252;
            table = qSpec;
            stride = 13;
        }
        if (kind == 8) {
            base = 73;
            table = aSpec;
            stride = 13;
        }
        if (kind == 9) {
            base = 243;
            table = pSpec;
            stride = 4;
        }
        char[] chars = screen.textChars;
        if (table != null) {
            while (table[pos] != id) {
                if (table[pos] == 32767) {
                    return null;
                }
                if ((pos += stride) >= table.length) {
                    return null;
                }
                index++;
            }
            // index counts the rows skipped, so it is the row number of id.
            return GameScreen.readString(screen.textChars, screen.textOffsets, index + base);
        }
        // Kinds without a table need the screen's text to be loaded.
        if (chars != null) {
            return GameScreen.readString(screen.textChars, screen.textOffsets, id + base);
        }
        return null;
    }

    /**
     * The stored text is a name and a description joined by ':' or a tab. This returns the part
     * before the first separator, or the whole text when there is none. Special ids are checked
     * only after lookupText has found text: 254 (and 0 for kinds 1 to 4) give a fixed screen text,
     * and 255 gives a placeholder.
     */
    final String itemName(int id, int kind) {
        int i = 0;
        String text;
        if ((text = lookupText(id, kind)) == null) {
            return null;
        }
        if (kind >= 1 && kind <= 4) {
            if (id == 254 || id == 0) {
                return screen.getText(37);
            }
            if (id == 255) {
                return "___";
            }
        } else if (kind >= 5 && kind <= 9) {
            if (id == 254) {
                return screen.getText(38);
            }
            if (id == 255) {
                return "___";
            }
        }
        if (text.toString().compareTo("") == 0) {
            return text;
        }
        int length = text.length();
        for (; i < length; i++) {
            if (text.charAt(i) == ':' || text.charAt(i) == '\t') {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /**
     * Returns the text after the first ':' or tab. It gives an empty string when there is no
     * separator, no text, or an empty text; the empty check keeps charAt from running on an empty
     * string.
     */
    final String getDescription(int id, int kind) {
        int i = 0;
        String text;
        if ((text = lookupText(id, kind)) != null && text.toString().compareTo("") != 0) {
            while (text.charAt(i) != ':' && text.charAt(i) != '\t') {
                i++;
                if (i >= text.length()) {
                    return "";
                }
            }
            return text.substring(i + 1);
        }
        return "";
    }

    /**
     * Maps a level-data category to a slot kind. Categories 0 and 1 become 9, and 2 to 4 split by
     * id range, so category 3 gives 7 for id 90 and 5 for id 200. Categories 5 to 8 map to 4, 3, 2
     * and 1, and any other value passes through unchanged.
     */
    static int mapCategory(int category, int id) {
        if (category == 0 || category == 1) {
            category = 9;
        }
        if (category >= 2 && category <= 4) {
            if (id <= 24) {
                return 5;
            }
            if (id <= 83) {
                return 6;
            }
            if (id <= 108) {
                return 7;
            }
            if (id <= 128) {
                return 8;
            }
            return 5;
        }
        if (category == 6) {
            return 3;
        }
        if (category == 7) {
            return 2;
        }
        if (category == 5) {
            return 4;
        }
        if (category == 8) {
            return 1;
        }
        return category;
    }

    /**
     * Drops all entities and the per-entry spawn flags, releases room images if a room was loaded,
     * and forgets multi-part enemy state.
     */
    final void unloadLevel() {
        SorrowMIDlet.clearInts(slots);
        spawnedFlags = null;
        releaseRoomImages();
        bossParts = null;
    }

    /**
     * Releases both images of every loaded type without the 0x8000 bit and zeroes its id and size,
     * so loadSprite loads it again later. Runs only after a room's sprites were loaded, then
     * clears that flag.
     */
    final void releaseRoomImages() {
        if (entriesLoaded) {
            for (int i = 0; i < 167; i++) {
                if ((spawnIds[i] & 0x7fff) != 0 && (spawnIds[i] & 0x8000) == 0) {
                    screen.releaseImage(spawnIds[i], false);
                    screen.releaseImage(spawnIdsAlt[i], false);
                    spawnIds[i] = 0;
                    slotWidth[i] = 0;
                    slotHeight[i] = 0;
                }
            }
            entriesLoaded = false;
            SorrowMIDlet.collectGarbage();
        }
    }

    /**
     * Fires the projectile type stored in field 16 from the entity at slot, and the spawn point
     * depends on the projectile. In the default case a 4000-wide entity facing -1 fires from 1000
     * left of its x, half its height up. The shot takes its damage from spec column 7 of the
     * shooter, and its horizontal speed is turned to match the shooter's direction.
     */
    private void fireShot(int slot) {
        int type = slots[slot];
        int shot = slots[slot + 16];
        int width = slotWidth[type];
        // Field 21 holds the last nonzero horizontal speed, so its sign is the facing.
        int dir = SorrowMIDlet.sign(slots[slot + 21]);
        // Type 118 fires eight shots at once, one along each dirVectors pair at 2000 per axis,
        // instead of a single shot.
        if (shot == 118) {
            int x = slots[slot + 4];
            int y = slots[slot + 5] - (slotHeight[type] >> 1);
            for (int i = 0; i < 16; i += 2) {
                int spawned;
                if ((spawned = spawnEntity(shot, x, y, 10)) != -1) {
                    setSlotField(spawned, dirVectors[i] * 2000, 6);
                    setSlotField(spawned, dirVectors[i + 1] * 2000, 7);
                    setSlotField(spawned, lookupSpec(type, 7, 0), 23);
                }
            }
            return;
        }
        int x;
        int y;
        if (shot == 166) {
            x = slots[slot + 4] + width * dir;
            y = slots[slot + 5] - slotHeight[type] * 3 / 4;
            // Type 166 has its frame size forced to one small tile high and two wide each time it
            // is fired.
            slotHeight[166] = level.smallTile;
            slotWidth[166] = level.smallTile << 1;
        } else if (shot == 128) {
            x = slots[slot + 4] + width * dir * 5 / 6;
            y = slots[slot + 5] - (slotHeight[type] << 1) / 3 + 1000;
        } else if (shot == 165) {
            x = slots[slot + 4] + (width >> 1) * dir;
            y = slots[slot + 5] - slotHeight[type] / 4;
        } else if (type == 47) {
            x = slots[slot + 4] - (width >> 1);
            y = slots[slot + 5] - (slotHeight[type] << 1) / 5;
            dir = -1;
        } else {
            x = slots[slot + 4] + (width >> 2) * dir;
            y = slots[slot + 5] - (slotHeight[type] >> 1);
        }
        int spawned;
        if ((spawned = spawnEntity(shot, x, y, 10)) != -1) {
            setSlotField(spawned, lookupSpec(type, 7, 0), 23);
            // The shot's own script sets its speed; only the sign is changed so it flies the
            // shooter's way.
            if (SorrowMIDlet.sign(slots[spawned + 6]) != dir) {
                setSlotField(spawned, -slots[spawned + 6], 6);
            }
            setSlotField(spawned, lookupSpec(type, 7, 0), 23);
        }
    }

    // Runs the AI script block of an entity starting at the given marker until an opcode >= 112.
    private void runScript(int type, int code, int slot) {
        byte[] data = scriptData;
        // Markers are searched from the start of this type's script only, so each script has its
        // own marker codes.
        int start = scriptOffsets[scriptIndex[type]];
        int pos = findMarker(data, (short) code, start);
        // Field 13 is the pending trigger. Clearing it means the entity waits for nothing unless
        // this block sets a new trigger.
        slots[slot + 13] = 0;
        int op;
        do {
            // Opcodes are read unsigned, and operands are signed unless masked. A 127 byte, such
            // as the start of the next marker, is at least 112 and ends the block.
            switch (op = data[pos++] & 0xff) {
                case 1:
                    {
                        // Opcode 1 sets the movement mode (field 9) and reads extra operands for
                        // some modes; updateEntities applies the mode every frame.
                        byte mode = data[pos++];
                        slots[slot + 9] = mode;
                        // Modes 1, 3 and 5 keep the current speed but turn it toward the player.
                        if (mode == 1 || mode == 3 || mode == 5) {
                            int dx = playerX - slots[slot + 4];
                            int speed = slots[slot + 6];
                            slots[slot + 6] = SorrowMIDlet.sign(dx) * SorrowMIDlet.abs(speed);
                        }
                        if (mode == 8) {
                            // Script speeds are in 1/128 of a tile per frame: with tileSize 8192
                            // an operand of 32 gives 2048.
                            int speed = data[pos++] * level.scale >> 7;
                            int dx = playerX - slots[slot + 4];
                            slots[slot + 6] = SorrowMIDlet.sign(dx) * speed;
                            int climb = midlet.random(speed >> 1);
                            int dy = playerY - slots[slot + 5];
                            slots[slot + 7] = SorrowMIDlet.sign(dy) * climb;
                        }
                        // Modes 6, 7 and 15 fly toward a random point the given number of tiles
                        // from the player, over the given number of steps, after which trigger 56
                        // runs marker next. Mode 7 keeps the point above the player, and mode 15
                        // keeps the anchor height.
                        if (mode == 6 || mode == 7 || mode == 15) {
                            byte steps = data[pos++];
                            byte distance = data[pos++];
                            byte next = data[pos++];
                            int reach = distance * level.scale;
                            // % keeps the index inside angleTable, and & ~1 makes it even, so it
                            // points at an x component with its y next to it.
                            int angle = (midlet.randomByte() % angleTable.length) & ~1;
                            int offsetX = angleTable[angle] * reach >> 8;
                            int offsetY = angleTable[angle + 1] * reach >> 8;
                            slots[slot + 24] = steps;
                            if (midlet.randomByte() < 128) {
                                offsetX = -offsetX;
                            }
                            if (midlet.randomByte() < 128) {
                                offsetY = -offsetY;
                            }
                            if (mode == 7 && offsetY > 0) {
                                offsetY = -offsetY;
                            }
                            int targetX = playerX + offsetX;
                            int targetY = playerY - spriteH + offsetY;
                            slots[slot + 25] = targetX;
                            if (mode == 15) {
                                slots[slot + 26] = slots[slot + 28];
                            } else {
                                slots[slot + 26] = targetY;
                            }
                            slots[slot + 13] = 56;
                            slots[slot + 14] = steps;
                            slots[slot + 15] = next;
                        }
                        // Mode 11 aims straight at a random height on the player. The vector is
                        // doubled until the tracked value reaches 1000000; dist doubles per pass
                        // while the true squared length quadruples. From (300, 400), dist goes
                        // 250000, 500000, 1000000, ending at (1200, 1600). A zero vector is left
                        // as it is.
                        if (mode == 11) {
                            byte divisor = data[pos++];
                            int dx = (playerX - slots[slot + 4]) / divisor;
                            int dy = (playerY - midlet.random(spriteH) - slots[slot + 5]) / divisor;
                            for (int dist = dx * dx + dy * dy; dist > 0 && dist < 1000000; dist <<= 1) {
                                dx <<= 1;
                                dy <<= 1;
                            }
                            slots[slot + 6] = dx;
                            slots[slot + 7] = dy;
                        }
                        // Mode 17 bobs around the anchor height. Field 25 is the amplitude in
                        // level units, and field 26 the shift applied to the frame timer.
                        if (mode == 17) {
                            slots[slot + 25] = data[pos++] * level.scale;
                            slots[slot + 26] = data[pos++];
                        }
                        // Mode 21 orbits the anchor. Field 6 becomes the angular speed, field 7
                        // the radial speed, field 25 a random start angle, and field 24 the
                        // radius, starting at 0.
                        if (mode == 21) {
                            slots[slot + 6] = data[pos++];
                            slots[slot + 7] = data[pos++] << 4;
                            slots[slot + 25] = midlet.randomByte();
                            slots[slot + 24] = 0;
                        }
                        // Mode 19 turns the entity around once it heads away from a point field 30
                        // small tiles from the player.
                        if (mode == 19) {
                            slots[slot + 30] = data[pos++];
                        }
                        // Mode 18 homes on the player, adding this acceleration on each axis every
                        // frame.
                        if (mode == 18) {
                            slots[slot + 25] = data[pos++] << 4;
                        }
                        break;
                    }
                case 32:
                    {
                        // Opcode 32 sets the horizontal speed magnitude and keeps its sign; opcode
                        // 33 sets the vertical speed.
                        int speed = data[pos++] * level.scale >> 7;
                        int velocity = speed * SorrowMIDlet.sign(slots[slot + 6]);
                        slots[slot + 6] = velocity;
                        break;
                    }
                case 33:
                    slots[slot + 7] = data[pos++] * level.scale >> 7;
                    break;
                // Opcodes 34 to 36 set a speed only when it is zero, and otherwise skip their
                // operand. Opcode 34 heads toward the player, or for kind 11 shots the player's
                // facing, and opcode 36 picks a random speed in either direction.
                case 34:
                    if (slots[slot + 6] == 0) {
                        int speed = data[pos++] * level.scale >> 7;
                        if (slots[slot + 12] == 11) {
                            if (facing < 0) {
                                speed = -speed;
                            }
                        } else if (playerX < slots[slot + 4]) {
                            speed = -speed;
                        }
                        slots[slot + 6] = speed;
                        break;
                    }
                    pos++;
                    break;
                case 35:
                    if (slots[slot + 7] == 0) {
                        slots[slot + 7] = data[pos++] * level.scale >> 7;
                        break;
                    }
                    pos++;
                    break;
                case 36:
                    if (slots[slot + 6] == 0) {
                        int speed = data[pos++] * level.scale >> 7;
                        int velocity = midlet.random(speed << 1) - speed;
                        slots[slot + 6] = velocity;
                        break;
                    }
                    pos++;
                    break;
                case 37:
                    slots[slot + 30] = data[pos++];
                    break;
                case 38:
                    slots[slot + 31] = 1;
                    break;
                case 39:
                    slots[slot + 37] = 1;
                    break;
                // Opcode 47 sets field 29, which makes drawEntities draw a trail toward the
                // anchor. Opcode 48 sets the first frame, frame count and timer shift of the
                // animation.
                case 47:
                    slots[slot + 29] = data[pos++];
                    break;
                case 48:
                    slots[slot + 18] = data[pos++];
                    slots[slot + 19] = data[pos++];
                    slots[slot + 20] = data[pos++];
                    break;
                // Opcodes 51 to 63 arm a trigger in field 13, with the marker to run in field 15.
                // updateEntities tests the trigger each frame once the delay in field 22 is spent.
                case 51:
                    slots[slot + 13] = 51;
                    slots[slot + 15] = data[pos++];
                    break;
                case 52:
                    slots[slot + 13] = op;
                    break;
                // Opcode 53 jumps to the marker in its second operand when a random value in
                // 0..127 exceeds the first operand. Otherwise execution continues past both
                // operands.
                case 53:
                    if ((midlet.randomByte() & 0x7f) > data[pos++]) {
                        pos = findMarker(data, (short) data[pos], start);
                        break;
                    }
                    pos++;
                    break;
                // Opcode 54 sets a delay of operand * 17 / 4 frames during which triggers wait; an
                // operand of 8 gives 34.
                case 54:
                    slots[slot + 22] = data[pos++] * 17 >> 2;
                    break;
                case 55:
                case 57:
                case 61:
                case 62:
                    slots[slot + 13] = op;
                    slots[slot + 14] = data[pos++];
                    slots[slot + 15] = data[pos++];
                    break;
                // Trigger 56 counts down operand * 17 / 4 frames and then runs the marker; an
                // operand of 4 gives 17 frames.
                case 56:
                    slots[slot + 13] = 56;
                    slots[slot + 14] = data[pos++] * 17 >> 2;
                    slots[slot + 15] = data[pos++];
                    break;
                case 58:
                    slots[slot + 13] = 58;
                    slots[slot + 15] = data[pos++];
                    break;
                case 59:
                    slots[slot + 13] = 59;
                    slots[slot + 15] = data[pos++];
                    break;
                // Opcode 60 jumps to a marker unconditionally.
                case 60:
                    pos = findMarker(data, (short) data[pos], start);
                    break;
                case 63:
                    slots[slot + 13] = op;
                    slots[slot + 15] = data[pos++];
                    break;
                case 65:
                    fireShot(slot);
                    break;
                // Opcode 66 skips its first operand and stores the unsigned second as the
                // projectile type. loadEntries looks for the same 66,66 pair to preload that
                // sprite.
                case 66:
                    pos++;
                    slots[slot + 16] = data[pos++] & 0xff;
                    break;
                case 67:
                    slots[slot + 16] = 166;
                    fireShot(slot);
                    break;
                // Opcode 81 removes the entity and stops the script at once.
                case 81:
                    clearSlot(slot);
                    return;
                // Opcode 82 spawns a kind 0 child at the entity's position, at most three over its
                // lifetime, counted in field 39. The child-type operand is skipped either way.
                case 82:
                    if (slots[slot + 39] < 3) {
                        slots[slot + 39]++;
                        spawnEntity(data[pos] & 0xff, slots[slot + 4], slots[slot + 5], 0);
                    }
                    pos++;
                    break;
                default:
                    break;
            }
        } while (op < 112);
    }

    // Finds a free slot and initialises an entity; flags hold the kind in the low nibble.
    private int spawnEntity(int type, int x, int y, int flags) {
        int value = 0;
        // Flag 0x20 lowers y by half the type's frame height. Flag 0x40 keeps y as given for
        // pickup kinds instead of dropping it to the floor. For example, 141 is 0x80 | 13 and 73
        // is 0x40 | 9.
        int centered = flags & 0x20;
        int keepY = flags & 0x40;
        int start;
        int step;
        int end;
        // Flag 0x80 searches from the last slot down; otherwise the search runs from slot 0 up. -1
        // is returned when every slot is in use.
        if ((flags & 0x80) != 0) {
            start = 1160;
            step = -40;
            end = -40;
        } else {
            end = 1200;
            step = 40;
            start = 0;
        }
        int slot = -1;
        for (int i = start; i != end; i += step) {
            if (slots[i] == 0 && slots[i + 12] == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return slot;
        }
        int kind = flags & 0xf;
        for (int i = 0; i < 40; i++) {
            slots[slot + i] = 0;
        }
        slots[slot] = type;
        setSlotField(slot, kind, 12);
        // Field 24 starts at -1, meaning no pickup bit, for every kind.
        setSlotField(slot, -1, 24);
        if (centered != 0) {
            y += slotHeight[type] >> 1;
        }
        // Kinds 1 to 9 are pickups drawn with the HUD kind images; the other kinds run scripts.
        if (kind != 12 && kind != 0 && kind != 10 && kind != 11 && kind != 13 && kind != 14) {
            // Field 10 gets a spec value that drawEntities uses as the pickup's frame number.
            if (kind == 5) {
                value = lookupSpec(type, 4, 5);
            }
            if (kind == 6) {
                value = lookupSpec(type, 11, 6);
            }
            if (kind == 7) {
                value = lookupSpec(type, 11, 7);
            }
            if (kind == 8) {
                value = lookupSpec(type, 11, 8);
            }
            if (kind == 9) {
                value = lookupSpec(type, 3, 9);
            }
            // Field 4 stores x moved left by half the kind's frame width.
            int left = x - (hudWidth[kind] >> 1);
            if (keepY == 0) {
                y = level.floorAt(left, y, false);
            }
            setSlotField(slot, left, 4);
            setSlotField(slot, y, 5);
            setSlotField(slot, value, 10);
            setSlotField(slot, hudWidth[kind], 35);
            setSlotField(slot, hudHeight[kind], 36);
        } else {
            int posY = y;
            int posX = x;
            byte[] data = scriptData;
            int scriptStart = scriptOffsets[scriptIndex[type]];
            // A script whose second byte is 80 carries a placement byte. A value of 0 drops to the
            // floor and centres (except type 77), and 1 hangs from the ceiling. Any other value
            // moves by its nibbles in eighths of a tile, so 0x21 shifts left a quarter tile and
            // down an eighth.
            if (data[scriptStart + 1] == 80) {
                byte placement;
                if ((placement = data[scriptStart + 2]) == 0 && type != 77) {
                    posY = level.floorAt(posX, posY - level.smallTile, false);
                    posX -= slotWidth[type] >> 1;
                } else if (placement == 1) {
                    // Hang from the ceiling above the spawn point.
                    for (; (level.tileFlags(posX - level.smallTile, posY) & 2) == 0 && posY > 0; posY -= level.smallTile) {}
                    int top;
                    // A tile with flag 0x40 counts as only half a small tile deep. The feet end up
                    // one frame height below the ceiling, less an eighth of a small tile.
                    if ((level.tileFlags(posX - level.smallTile, posY) & 0x40) != 0) {
                        top = posY + (level.smallTile >> 1);
                    } else {
                        top = posY + level.smallTile;
                    }
                    posY = top - (level.smallTile >> 3) + slotHeight[type];
                    posX -= slotWidth[type] >> 1;
                } else {
                    posX -= level.scale * (placement >> 4 & 0xf) >> 3;
                    posY += level.scale * (placement & 0xf) >> 3;
                }
            }
            setSlotField(slot, posX, 4);
            setSlotField(slot, posY, 5);
            // The spawn point is kept as the anchor in fields 27 and 28 for orbiting, bobbing,
            // steering and trails.
            setSlotField(slot, posX, 27);
            setSlotField(slot, posY, 28);
            // Types up to 113 take hit points and damage from eSpec, and type 129 fired as kind 10
            // gets 1 hit point.
            if (type <= 113) {
                setSlotField(slot, lookupSpec(type, 3, 0), 3);
                setSlotField(slot, lookupSpec(type, 7, 0), 23);
            } else if (type == 129 && kind == 10) {
                setSlotField(slot, 1, 3);
            }
            // Marker 112 is the initialisation block of every script. It runs before the hit box
            // is set, so it cannot change fields 33, 35 and 36.
            runScript(type, 112, slot);
            int halfWidth;
            int hitWidth;
            // Entities wider than two small tiles get a narrower hit box. With width 6000 and
            // smallTile 2000, half is 3000 and hitWidth 2000, giving a box 4000 wide offset by
            // 1000.
            if ((halfWidth = slotWidth[type] >> 1) > level.smallTile) {
                hitWidth = (halfWidth << 1) / 3;
            } else {
                hitWidth = halfWidth;
            }
            setSlotField(slot, halfWidth - hitWidth, 33);
            setSlotField(slot, hitWidth << 1, 35);
            int hitHeight = slotHeight[type];
            // Types 89 and 111 use two thirds of their frame height as hit height.
            if (type == 89 || type == 111) {
                hitHeight = (hitHeight << 1) / 3;
            }
            setSlotField(slot, hitHeight, 36);
        }
        return slot;
    }

    /**
     * Runs one frame of the entity world. In order: a timed respawn, spawning of room entries that
     * come into view, arming of the event marker, then movement, scripts, animation and shot hits
     * for every slot. Always returns true.
     */
    final boolean updateEntities() {
        int spawnX = 0;
        int spawnY = 0;
        int[] entry = new int[4];
        // Leaving this block with break spawning skips the entry scan and event setup for this
        // frame, but every slot is still updated.
        spawning: {
            if (respawnType != 0) {
                respawnTimer--;
                if (respawnTimer < 0) {
                    switch (respawnType) {
                        // Type 16 picks a random column of the view every 30 frames. It accepts
                        // the column only if its floor matches the floor under the map centre and
                        // it is at least two tiles from the player; otherwise this frame's
                        // spawning ends without a spawn.
                        case 16:
                            {
                                respawnTimer = 30;
                                spawnY = level.mapHeight - level.scale;
                                int centerFloor = level.floorAt(level.mapWidth >> 1, spawnY, false);
                                int offset;
                                spawnX = (offset = midlet.random(level.viewCols) * level.scale + (level.scale >> 1))
                                        + level.cameraX;
                                if (level.floorAt(spawnX, spawnY, false) == centerFloor
                                        && SorrowMIDlet.abs(spawnX - playerX) >= level.scale << 1) {
                                    break;
                                }
                                break spawning;
                            }
                        // Type 44 comes every 60 frames at a random height. It appears just inside
                        // the left of the view, or 65536 units further right less a small tile
                        // when the player is in the left half of the map.
                        case 44:
                            respawnTimer = 60;
                            spawnY = level.cameraY + midlet.random(GameScreen.fixedHeight);
                            spawnX = level.cameraX + level.smallTile;
                            if (playerX < level.mapWidth >> 1) {
                                spawnX = level.cameraX - level.smallTile + 65536;
                            }
                            break;
                        default:
                            break;
                    }
                    // Spawned as kind 0, so its script decides where it is placed.
                    spawnEntity(respawnType, spawnX, spawnY, 0);
                }
            }
            // index follows the entry order used by loadEntries, so slotFlags[index] belongs to
            // this entry.
            int index = 0;
            int pos = readEntry(scanStart, entry);
            while (pos != -1) {
                int width;
                int height = width = level.scale;
                int type = entry[2];
                int kind = entry[3];
                if (type != -1) {
                    // Kind 0 entries whose sprite is not loaded are skipped, and their frame size
                    // is used for the view test.
                    if (entry[3] == 0) {
                        if ((width = slotWidth[type]) != 0) {
                            height = slotHeight[type];
                        } else {
                            type = -1;
                        }
                    }
                    int boss;
                    // Enemies whose bit is already set in bossFlags are not spawned again.
                    if ((boss = bossIndex(type)) >= 0 && (GameScreen.bossFlags & 1 << boss) != 0) {
                        type = -1;
                    }
                }
                if (type != -1 && spawnedFlags[index] == 0) {
                    int x;
                    int y;
                    if (type == 156) {
                        x = level.mapWidth >> 1;
                        int midY = level.mapHeight >> 1;
                        y = level.floorAt(x, midY, false);
                    } else if (type == 148 && GameScreen.stage != 5) {
                        x = level.mapWidth >> 1;
                        y = level.mapHeight >> 1;
                    } else {
                        // Entry cells are half tiles, so x = cell * tileSize / 2 plus half a tile.
                        // With cell x 3 and tileSize 8000, 48 * 8000 >> 5 = 12000, so x becomes
                        // 16000. y = cell * tileSize / 2 with no offset.
                        int cellX = entry[0] << 4;
                        int cellY = entry[1] << 4;
                        if (GameScreen.stage == 7 && GameScreen.area == 35) {
                            cellX += 8;
                        }
                        x = (cellX * level.scale >> 5) + (level.scale >> 1);
                        y = cellY * level.scale >> 5;
                    }
                    // Entries spawn only when their box touches the view, except type 148, which
                    // spawns anywhere.
                    if (isOutsideView(x, y, width, height) == 0 || type == 148) {
                        if (kind >= 1 && kind <= 4 && itemName(type, kind) == null) {
                            // A kind 1 to 4 entry without a name ends the scan for this frame, so
                            // later entries wait for the next frame.
                            break;
                        }
                        int slot;
                        if ((slot = spawnEntity(type, x, y, kind)) != -1) {
                            switch (type) {
                                // Type 47 brings three part entities whose positions
                                // updateEntities drives from its swing state.
                                case 47:
                                    {
                                        bossParts = new int[12];
                                        SorrowMIDlet.clearInts(bossParts);
                                        bossParts[0] = spawnEntity(134, 0, 0, 0);
                                        bossParts[1] = spawnEntity(135, 0, 0, 0);
                                        bossParts[2] = spawnEntity(136, 0, 0, 0);
                                        break;
                                    }
                                // Type 83 starts its attack cycle at 60, does no contact damage,
                                // and gets a hit box half its frame width, offset by a quarter.
                                case 83:
                                    {
                                        int bossWidth = slotWidth[83];
                                        bossParts = new int[9];
                                        SorrowMIDlet.clearInts(bossParts);
                                        bossParts[1] = 60;
                                        setSlotField(slot, 0, 23);
                                        setSlotField(slot, bossWidth >> 1, 35);
                                        setSlotField(slot, bossWidth >> 2, 33);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Marked even if a check below removes the entity at once, so
                            // collected items do not come back.
                            spawnedFlags[index] = 1;
                            // Breakables (kind 12) clear field 27 and are pushed down while the
                            // tile three small tiles above them is solid. In area 7 room 47 they
                            // are then lifted back while the tile below is solid.
                            if (kind == 12) {
                                slots[slot + 27] = 0;
                                int groundY;
                                for (groundY = slots[slot + 5]; (level.tileFlags(x - level.smallTile, groundY - level.smallTile * 3) & 2) != 0
                                        && groundY < 8388607; groundY += level.smallTile) {}
                                if (GameScreen.area == 47 && GameScreen.stage == 7) {
                                    for (; (level.tileFlags(x - level.smallTile, groundY + level.smallTile) & 2) != 0 && groundY > 0; groundY -= level.smallTile) {}
                                }
                                slots[slot + 5] = groundY;
                            }
                            // Kind 1 to 4 items already present in their table are removed at
                            // once.
                            if (kind >= 1 && kind <= 4 && containsEntry(type, kind) != 0) {
                                clearSlot(slot);
                            }
                            if (kind >= 5 && kind <= 9) {
                                // Byte 6 past the returned position is the same byte loadEntries
                                // numbered for this pickup, and it names the pickup's bit in
                                // pickedItems for this room. A set bit means already taken, so the
                                // pickup is removed; otherwise field 24 keeps the bit for
                                // checkHits.
                                byte pickupBit = levelData[pos + 6];
                                if (GameScreen.mapCode == 25) {
                                    slots[slot + 5] = slots[slot + 5] + (level.scale << 1);
                                }
                                if ((level.pickedItems[GameScreen.mapCode] & 1 << pickupBit) == 0) {
                                    slots[slot + 24] = pickupBit;
                                } else {
                                    clearSlot(slot);
                                }
                            }
                        }
                    }
                }
                pos = readEntry(pos, entry);
                index++;
            }
            // With events enabled and bit 0x40000000 of eventFlags clear, event 30 is armed and
            // its kind 14 marker is placed on the floor at the map centre. An event armed by
            // readEntry keeps pendingEvent nonzero, so this step is then skipped.
            if (pendingEvent == 0) {
                if (GameScreen.specialRoomActive && (GameScreen.eventFlags & 0x40000000) == 0) {
                    pendingEvent = 30;
                }
                if (pendingEvent != 0) {
                    int centerX = level.mapWidth >> 1;
                    spawnEntity(156, centerX, level.floorAt(centerX, level.mapHeight >> 1, false), 14);
                }
            }
            // The marker sprite is loaded on demand whenever an event is armed.
            if (pendingEvent != 0 && slotWidth[156] == 0) {
                loadSprite(14, 156, 0);
            }
        }
        // Slots with type 0 but a nonzero kind are still visited; only type 0 together with kind 0
        // is empty.
        for (int slot = 0; slot <= 1160; slot += 40) {
            int type = slots[slot];
            int kind = slots[slot + 12];
            if (type != 0 || kind != 0) {
                switch (kind) {
                    case 0:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        if (type != 0) {
                            int outside = isOutsideView(slots[slot + 4], slots[slot + 5], slotWidth[type], slotHeight[type]);
                            slots[slot + 1] = outside;
                            // Out of view, types 16, 164, 131 and 44 and all kind 10 and 11 shots
                            // are removed. Other enemies and breakables skip this frame and stay
                            // frozen where they are. Type 148 keeps running.
                            if (outside != 0 && (kind == 0 || kind == 12 || kind == 11 || kind == 10) && type != 148) {
                                if (type != 16 && type != 164 && kind != 11 && kind != 10 && type != 131 && type != 44) {
                                    break;
                                }
                                clearSlot(slot);
                                break;
                            }
                            if (type == 155 && SorrowMIDlet.abs(slots[slot + 4] - playerX) > 17000) {
                                shopOpened = false;
                            }
                            // Field 8 counts frames for animation and trigger 56. Field 22 counts
                            // down to 0 and stays there.
                            slots[slot + 8]++;
                            int delay = slots[slot + 22];
                            if (--delay >= 0) {
                                slots[slot + 22] = delay;
                            }
                            // Type 47 positions its parts. The body sits on the enemy. The arm
                            // moves at radius 10000 around a pivot a quarter of the frame height
                            // up and deals the enemy's damage. The chain runs from the pivot, as
                            // its anchor, to the arm and draws a trail.
                            if (type == 47) {
                                int x = slots[slot + 4];
                                int y = slots[slot + 5];
                                int damage = slots[slot + 23];
                                int body = bossParts[0];
                                setSlotField(body, x, 4);
                                setSlotField(body, y, 5);
                                int pivotY = y - (slotHeight[47] >> 2);
                                int arm = bossParts[1];
                                int angle;
                                int swingX;
                                int armX = (swingX = -(SorrowMIDlet.cos(angle = bossParts[3]) * 10000) >> 12)
                                        - (slotWidth[135] >> 1);
                                int armY = -(midlet.sin(angle) * 10000) >> 12;
                                setSlotField(arm, x + armX, 4);
                                setSlotField(arm, pivotY + armY, 5);
                                setSlotField(arm, damage, 23);
                                int chain = bossParts[2];
                                setSlotField(chain, x + armX + (slotWidth[135] >> 1), 4);
                                setSlotField(chain, pivotY + armY - (slotHeight[135] >> 1), 5);
                                setSlotField(chain, x, 27);
                                setSlotField(chain, pivotY, 28);
                                setSlotField(chain, 16, 29);
                                // Swing cycle: while the speed is positive the angle grows until
                                // it passes 1342177280, then the speed turns negative and the
                                // screen shakes. Once the angle is below 0 the enemy rests, and
                                // field 4 counts to 40 before speed 268435456 starts the next
                                // swing. At that speed the limit is passed on the sixth frame
                                // (1610612736), and the return at -33554432 per frame takes 49
                                // frames to go below 0.
                                bossParts[3] += bossParts[5];
                                if (bossParts[5] > 0) {
                                    if (bossParts[3] > 1342177280) {
                                        bossParts[5] = -33554432;
                                        level.shakeTime = 25;
                                    }
                                } else if (bossParts[5] < 0) {
                                    if (bossParts[3] < 0) {
                                        bossParts[5] = 0;
                                        bossParts[4] = 0;
                                    }
                                } else {
                                    bossParts[4]++;
                                    if (bossParts[4] > 40) {
                                        bossParts[5] = 268435456;
                                    }
                                }
                            } else if (type != 95) {
                                // Type 83 stays at y 0 until eventFlags has bit 0x40000000. After
                                // that it sits at the map centre at three quarters of the map
                                // height and is drawn doubled.
                                if (type == 83) {
                                    int dir = 1;
                                    int centerX = level.mapWidth >> 1;
                                    if ((GameScreen.eventFlags & 0x40000000) == 0) {
                                        setSlotField(slot, 0, 5);
                                    } else {
                                        int bossY = level.mapHeight * 3 / 4;
                                        // Every 46 frames a type 152 shot with damage 200 drops
                                        // from 14000 above it.
                                        bossParts[0]--;
                                        if (bossParts[0] < 0) {
                                            bossParts[0] = 45;
                                            int spawned;
                                            if ((spawned = spawnEntity(152, centerX, bossY - 14000, 10)) >= 0) {
                                                setSlotField(spawned, 200, 23);
                                            }
                                        }
                                        setSlotField(slot, centerX, 4);
                                        setSlotField(slot, bossY, 5);
                                        setSlotField(slot, 1, 32);
                                        // Attack cycle counting down from 60. At 30 a type 153
                                        // enemy appears above the player. At 15 five type 154
                                        // pillars stack up from the floor at its x, each one frame
                                        // height less 1000 above the last. Below 0 all of them are
                                        // removed and the cycle restarts.
                                        bossParts[1]--;
                                        if (bossParts[1] == 30) {
                                            int spawned;
                                            if ((spawned = spawnEntity(153, playerX, level.scale << 1, 0)) > 0) {
                                                bossParts[2] = spawned;
                                                setSlotField(bossParts[2], 200, 23);
                                            }
                                        } else if (bossParts[1] == 15) {
                                            int pillarY = level.floorAt(centerX, bossY, false);
                                            int pillarStep = slotHeight[154] - 1000;
                                            for (int i = 0; i < 5; i++) {
                                                int spawned;
                                                if ((spawned = spawnEntity(154, slots[bossParts[2] + 4], pillarY, 0)) > 0) {
                                                    bossParts[i + 3] = spawned;
                                                    setSlotField(bossParts[i + 3], 200, 23);
                                                }
                                                pillarY -= pillarStep;
                                            }
                                        } else if (bossParts[1] < 0) {
                                            bossParts[1] = 60;
                                            clearSlot(bossParts[2]);
                                            for (int i = 0; i < 5; i++) {
                                                clearSlot(bossParts[i + 3]);
                                            }
                                        }
                                    }
                                    // The parts alternate direction every frame, which flips their
                                    // sprite row each time they are drawn.
                                    if ((screen.frameCount & 1) != 0) {
                                        dir = -1;
                                    }
                                    if (bossParts[2] != 0) {
                                        setSlotField(bossParts[2], dir, 21);
                                    }
                                    if (bossParts[3] != 0) {
                                        for (int i = 0; i < 5; i++) {
                                            setSlotField(bossParts[i + 3], dir, 21);
                                        }
                                    }
                                } else if (type == 16 && slots[slot + 8] % 10 == 0) {
                                    spawnEntity(137, slots[slot + 4], slots[slot + 5], 13);
                                }
                            }
                            int oldX = slots[slot + 4];
                            int vx = slots[slot + 6];
                            int oldY = slots[slot + 5];
                            int vy = slots[slot + 7];
                            int maxPosX = level.mapWidth - (level.smallTile >> 1);
                            int mode = slots[slot + 9];
                            int walker = 0;
                            int newX = oldX + vx;
                            int newY = oldY + vy;
                            // While field 38, set to 7 by a hit, counts down, the entity moves at
                            // a quarter of its speed.
                            if (slots[slot + 38] != 0) {
                                slots[slot + 38]--;
                                newX = oldX + (vx >> 2);
                                newY = oldY + (vy >> 2);
                            }
                            // Type 77 falls with gravity 96 until it meets the floor.
                            if (slots[slot] == 77) {
                                int floor = level.floorAt(newX, newY, false);
                                if (newY < floor) {
                                    vy += 96;
                                } else {
                                    vy = 0;
                                    newY = floor;
                                }
                            }
                            // Mode 21 advances angle and radius by the two speeds and places the
                            // entity around the anchor; the angle is shifted left 24 before the
                            // trig lookup.
                            if (mode == 21) {
                                int angle = slots[slot + 25] + vx;
                                slots[slot + 25] = angle;
                                int radius = slots[slot + 24] + vy;
                                slots[slot + 24] = radius;
                                int cos = SorrowMIDlet.cos(angle << 24);
                                int sin = midlet.sin(angle << 24);
                                int offsetX = cos * radius >> 12;
                                int offsetY = sin * radius >> 12;
                                newX = offsetX + slots[slot + 27];
                                newY = offsetY + slots[slot + 28];
                            }
                            // Mode 20 reverses vertical speed when the tile two small tiles below,
                            // or sixteen above, is solid.
                            if (mode == 20) {
                                byte below = level.tileFlags(newX, newY + (level.smallTile << 1));
                                byte above = level.tileFlags(newX, newY - (level.smallTile << 4));
                                if ((below & 2) != 0 || (above & 2) != 0) {
                                    vy = -vy;
                                    newY += vy;
                                }
                            }
                            // Mode 17 sets y to the anchor height plus the amplitude times the
                            // cosine of the shifted timer, with the product shifted down 12.
                            if (mode == 17) {
                                int baseY;
                                newY = (baseY = slots[slot + 28])
                                        + (SorrowMIDlet.cos(slots[slot + 8] << slots[slot + 26]) * slots[slot + 25] >> 12);
                            }
                            // Mode 19 reverses when travel points away from the point field 30
                            // small tiles from the player; with field 30 zero it heads for the
                            // player.
                            if (mode == 19 && SorrowMIDlet.sign(slots[slot + 4] - playerX - slots[slot + 30] * level.smallTile)
                                    == SorrowMIDlet.sign(vx)) {
                                vx = -vx;
                            }
                            if (mode == 18) {
                                vy += SorrowMIDlet.sign(playerY - (spriteH >> 1) - newY) * slots[slot + 25];
                                vx += SorrowMIDlet.sign(playerX - newX) * slots[slot + 25];
                            }
                            // Mode 16 bounces inside solid tiles. With solid on both sides it has
                            // met a floor or ceiling and reverses vertically; otherwise it
                            // reverses horizontally. Either way it moves twice the new speed to
                            // get clear.
                            if (mode == 16 && (level.tileFlags(newX, newY) & 2) != 0) {
                                if ((level.tileFlags(newX - level.smallTile, newY) & 2) != 0
                                        && (level.tileFlags(newX + level.smallTile, newY) & 2) != 0) {
                                    vy = -vy;
                                    newY += vy << 1;
                                } else {
                                    vx = -vx;
                                    newX += vx << 1;
                                }
                            }
                            // Mode 10 holds position, and mode 9 adds gravity 384.
                            if (mode == 10) {
                                newX = oldX;
                                newY = oldY;
                            }
                            if (mode == 9) {
                                vy += 384;
                            }
                            // Mode 1 rests on the floor found a small tile above its feet. A floor
                            // higher than the feet is a step it cannot climb, so its horizontal
                            // speed stops.
                            if (mode == 1) {
                                int floor;
                                if ((floor = level.floorAt(newX, newY - level.smallTile, false)) < newY) {
                                    vx = 0;
                                }
                                newY = floor;
                            }
                            // Mode 12 walks with gravity 48. It climbs floors up to a tile higher
                            // and lands on floors below. It turns around where the floor is more
                            // than a tile higher or missing.
                            if (mode == 12) {
                                int floor = level.floorAt(newX, newY, false);
                                if (newY - floor <= level.scale && floor != Integer.MAX_VALUE) {
                                    if (newY - floor > level.smallTile) {
                                        newY = floor;
                                    } else if (floor < newY) {
                                        newY = floor;
                                        vy = 0;
                                    }
                                } else {
                                    vx = -vx;
                                    newX += vx << 1;
                                }
                                if (floor > newY) {
                                    vy += 48;
                                }
                            }
                            // Mode 13 reverses when the tile a full frame width ahead is solid.
                            if (mode == 13) {
                                int entityWidth = slotWidth[slots[slot]];
                                int probeX = newX + entityWidth;
                                if (vx < 0) {
                                    probeX = newX - entityWidth;
                                }
                                if ((level.tileFlags(probeX, newY) & 2) != 0) {
                                    vx = -vx;
                                    newX += vx << 1;
                                }
                            }
                            // break movement skips the write-back for an entity removed inside
                            // this block.
                            movement: {
                                // Mode 2 follows the floor within a tile and stays inside the map.
                                // Otherwise it turns and steps back four times its speed, and it
                                // is removed if there is still no floor within a tile.
                                if (mode == 2) {
                                    walker = 1;
                                    int floor = level.floorAt(newX, newY, false);
                                    if (SorrowMIDlet.abs(newY - floor) <= level.scale && newX >= 0 && newX <= maxPosX) {
                                        newY = floor;
                                    } else {
                                        vx = -vx;
                                        newX += vx << 2;
                                        if (SorrowMIDlet.abs(newY - level.floorAt(newX, newY, false)) > level.scale) {
                                            clearSlot(slot);
                                            break movement;
                                        }
                                    }
                                }
                                // Modes 3 to 5 patrol a flat floor, turning around when the floor
                                // height changes under the leading point or the map ends. The lead
                                // is a quarter width ahead for type 29 and in area 9, else the
                                // centre. An entity that still finds a different floor height
                                // after turning is removed.
                                if (mode == 3 || mode == 5 || mode == 4) {
                                    walker = 1;
                                    int lead;
                                    if (slots[slot] == 29) {
                                        lead = (slotWidth[slots[slot]] >> 2) * SorrowMIDlet.sign(vx);
                                    } else if (GameScreen.stage == 9) {
                                        lead = (slotWidth[slots[slot]] >> 2) * SorrowMIDlet.sign(vx);
                                    } else {
                                        lead = 0;
                                    }
                                    if (level.floorAt(newX + lead, newY - level.smallTile, false) != newY || newX < 0
                                            || newX > maxPosX) {
                                        vx = -vx;
                                        newX += vx << 2;
                                        lead = -lead;
                                    }
                                    if (level.floorAt(newX + lead, newY - level.smallTile, false) != newY) {
                                        clearSlot(slot);
                                    }
                                }
                                // Mode 14 stands still facing the player.
                                if (mode == 14) {
                                    int dir;
                                    if (playerX > newX) {
                                        dir = 1;
                                    } else {
                                        dir = -1;
                                    }
                                    slots[slot + 21] = dir;
                                    vx = 0;
                                }
                                // Modes 6, 7 and 15 steer toward the target in fields 25 and 26 by
                                // dividing the remaining distance by the step count. The result is
                                // clamped to a small tile per frame, or 1/16 of that in the first
                                // 30 ticks. With dx 12000, 4 steps and smallTile 2000 the step is
                                // 3000, clamped to 2000.
                                if (mode == 15 || mode == 7 || mode == 6) {
                                    if (mode == 15) {
                                        slots[slot + 26] = slots[slot + 28];
                                    }
                                    int targetX = slots[slot + 25];
                                    int targetY = slots[slot + 26];
                                    int dx = targetX - newX;
                                    int dy = targetY - newY;
                                    int steps = slots[slot + 24];
                                    int stepX = dx / steps;
                                    int stepY = dy / steps;
                                    int limit = level.smallTile;
                                    if (screen.tickCount < 30) {
                                        limit >>= 4;
                                    }
                                    vx = SorrowMIDlet.clamp(stepX, -limit, limit);
                                    vy = SorrowMIDlet.clamp(stepY, -limit, limit);
                                }
                                // A hurt walker that is not heading toward the player turns to
                                // face it.
                                if (walker != 0 && slots[slot + 38] != 0 && SorrowMIDlet.sign(playerX - newX) != SorrowMIDlet.sign(vx)) {
                                    vx = -vx;
                                }
                                slots[slot + 4] = newX;
                                slots[slot + 5] = newY;
                                slots[slot + 6] = vx;
                                slots[slot + 7] = vy;
                                // Field 21 keeps the last nonzero speed, so a stopped entity keeps
                                // its facing.
                                if (vx != 0) {
                                    slots[slot + 21] = vx;
                                }
                            }
                            int timer = slots[slot + 8];
                            int frameBits = slots[slot + 11];
                            int firstFrameIndex = slots[slot + 18];
                            int frameCount = slots[slot + 19];
                            int shift = slots[slot + 20];
                            animationEnded = false;
                            int frame;
                            // Frame = first + (timer >> shift) % count. With first 2, count 3,
                            // shift 2 and timer 23: 23 >> 2 = 5, 5 % 3 = 2, so the frame is 4, the
                            // last.
                            if (frameCount == 0) {
                                frame = firstFrameIndex;
                            } else {
                                frame = firstFrameIndex + (timer >> shift) % frameCount;
                            }
                            // mask holds the low shift bits, and all of them set means the last
                            // tick of the last frame. Timer 23 with shift 2 gives mask 3 and 23 &
                            // 3 = 3, so it is flagged.
                            if (frame == firstFrameIndex + frameCount - 1) {
                                int mask = 255 >> 8 - shift;
                                if ((timer & mask) == mask) {
                                    animationEnded = true;
                                }
                            }
                            int highBits;
                            // Only the low byte of field 11 holds the frame; the higher bits are
                            // kept.
                            int packed = (highBits = frameBits & ~0xff) | frame;
                            slots[slot + 11] = packed;
                            int current = slots[slot];
                            int trigger = slots[slot + 13];
                            // Triggers are tested only once the delay has run out. A trigger that
                            // fires runs its marker and restarts the frame timer, which also
                            // restarts the animation.
                            if (slots[slot + 22] <= 0) {
                                if (trigger == 56) {
                                    slots[slot + 14]--;
                                    if (slots[slot + 14] <= 0) {
                                        runScript(current, slots[slot + 15], slot);
                                        slots[slot + 8] = 0;
                                    }
                                }
                                // Trigger 57 fires with the player within field 14 small tiles,
                                // compared as a squared distance in small-tile units.
                                if (trigger == 57) {
                                    int range;
                                    int rangeSq = (range = slots[slot + 14]) * range;
                                    int dx = (slots[slot + 4] - playerX) / level.smallTile;
                                    int dy = (slots[slot + 5] - playerY) / level.smallTile;
                                    if (dx * dx + dy * dy < rangeSq) {
                                        runScript(current, slots[slot + 15], slot);
                                        slots[slot + 8] = 0;
                                    }
                                }
                                // Triggers 61 and 62 test vertical and horizontal distance in
                                // small tiles. Trigger 55 needs horizontal range with the player
                                // on the side the entity faces.
                                if (trigger == 61) {
                                    int range = slots[slot + 14] * level.smallTile;
                                    if (SorrowMIDlet.abs(slots[slot + 5] - playerY) < range) {
                                        runScript(current, slots[slot + 15], slot);
                                        slots[slot + 8] = 0;
                                    }
                                }
                                if (trigger == 62) {
                                    int range = slots[slot + 14] * level.smallTile;
                                    if (SorrowMIDlet.abs(slots[slot + 4] - playerX) < range) {
                                        runScript(current, slots[slot + 15], slot);
                                        slots[slot + 8] = 0;
                                    }
                                }
                                if (trigger == 55) {
                                    int range = slots[slot + 14] * level.smallTile;
                                    int dx;
                                    if (SorrowMIDlet.abs(dx = slots[slot + 4] - playerX) < range
                                            && SorrowMIDlet.sign(dx) != SorrowMIDlet.sign(slots[slot + 21])) {
                                        runScript(current, slots[slot + 15], slot);
                                        slots[slot + 8] = 0;
                                    }
                                }
                                // Trigger 51 fires while the entity is below the player, and 63
                                // once it sinks below the floor near the bottom of the level.
                                // Trigger 52 removes the entity once it is out of view, and 59
                                // fires when an animation completes.
                                if (trigger == 51 && slots[slot + 5] > playerY) {
                                    runScript(current, slots[slot + 15], slot);
                                    slots[slot + 8] = 0;
                                }
                                if (trigger == 63) {
                                    int x = slots[slot + 4];
                                    if (slots[slot + 5] > level.floorAt(x, level.rawMapHeight - level.scale - level.smallTile, false)) {
                                        runScript(current, slots[slot + 15], slot);
                                        slots[slot + 8] = 0;
                                    }
                                }
                                if (trigger == 52 && slots[slot + 1] != 0) {
                                    clearSlot(slot);
                                }
                                if (trigger == 59 && animationEnded) {
                                    runScript(current, slots[slot + 15], slot);
                                    slots[slot + 8] = 0;
                                }
                            }
                            // Kind 11 shots damage whatever they touch and vanish after their
                            // first hit.
                            if (kind == 11) {
                                int hitW = slots[slot + 35];
                                int hitH = slots[slot + 36];
                                if (checkHits(slots[slot + 4] - (hitW >> 1), slots[slot + 5] - hitH, hitW, hitH, slots[slot + 23])
                                        > 0) {
                                    clearSlot(slot);
                                }
                            }
                        }
                        break;
                    // Kind 14 is the event marker, and its frame comes from eventTable. The first
                    // time the player comes within 15000 horizontally, the event bit is set, the
                    // event is shown and the follow-up runs.
                    case 14:
                        {
                            setSlotField(slot, (eventTable[pendingEvent << 1] & 0xf) - 1, 11);
                            if ((GameScreen.eventFlags & 1 << pendingEvent) == 0
                                    && SorrowMIDlet.abs(slots[slot + 4] - playerX) < 15000) {
                                GameScreen.eventFlags |= 1 << pendingEvent;
                                screen.startEncounter((byte) (eventTable[pendingEvent << 1] >> 4 & 0xf), 0);
                                switch (eventTable[(pendingEvent << 1) + 1]) {
                                    case 1:
                                        clearSlot(slot);
                                        break;
                                    case 2:
                                        {
                                            spawnEntity(61, slots[slot + 4] + 2000, slots[slot + 5], 6);
                                            clearSlot(slot);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    default:
                        {
                            // Pickups fall until they reach the floor.
                            int x = slots[slot + 4];
                            int y = slots[slot + 5];
                            int floor = level.floorAt(x, y, false);
                            int oldY = slots[slot + 5];
                            int vy = slots[slot + 7];
                            // Gravity adds 384 per frame, and the position is clamped to the
                            // floor.
                            vy += 384;
                            int newY = oldY + vy;
                            if (floor < newY) {
                                newY = floor;
                            }
                            slots[slot + 7] = vy;
                            slots[slot + 5] = newY;
                            break;
                        }
                }
            }
        }
        return true;
    }

    // Decodes the level entry at pos into entry (x, y, type, kind) and returns the next position.
    private int readEntry(int pos, int[] entry) {
        // -2 means the extraEntries extra entry was the last one returned.
        if (pos == -2) {
            return -1;
        }
        // At the room's 127,127 terminator, a matching extraEntries row supplies one more entry;
        // otherwise the scan ends.
        if (levelData[pos] == 127 && levelData[pos + 1] == 127) {
            for (int i = 0; i < extraEntries.length; i += 6) {
                if (GameScreen.area == extraEntries[i] && GameScreen.stage == extraEntries[i + 1]) {
                    entry[0] = extraEntries[i + 2] & 0xff;
                    entry[1] = extraEntries[i + 3] & 0xff;
                    entry[3] = extraEntries[i + 4] & 0xff;
                    entry[2] = extraEntries[i + 5] & 0xff;
                    return -2;
                }
            }
            return -1;
        }
        // Records are eight bytes: cell x, cell y, entry type, subtype, a big-endian value, the
        // pickup index written by loadEntries, and a parameter.
        int kind = 0;
        int value = ((levelData[pos + 4] & 0xff) << 8) + (levelData[pos + 5] & 0xff);
        int param = levelData[pos + 7] & 0xff;
        entry[0] = levelData[pos];
        entry[1] = levelData[pos + 1];
        int type = -1;
        byte entryType;
        switch (entryType = levelData[pos + 2]) {
            case 0:
                break;
            // Type 1 entries are enemies. The subtype is the entity type, remapped through
            // typeRemap, then moved or replaced for particular rooms.
            case 1:
                type = levelData[pos + 3];
                if (typeRemap[type] != -1) {
                    type = typeRemap[type];
                }
                if (GameScreen.stage == 9 && GameScreen.area == 23 && type != 8) {
                    type = 8;
                }
                if (type == 67 && GameScreen.stage == 7 && GameScreen.area == 0) {
                    entry[1] += 6;
                }
                if (type == 92 && GameScreen.stage == 6 && (GameScreen.area == 28 || GameScreen.area == 26)) {
                    entry[0] -= 2;
                }
                if (type == 7 && GameScreen.stage == 1 && GameScreen.area == 10) {
                    entry[0] += 2;
                }
                if (type == 75 && GameScreen.stage == 5 && GameScreen.area == 3) {
                    entry[0]--;
                }
                if (type == 42 && GameScreen.stage == 4 && GameScreen.area == 17 && entry[1] == 29) {
                    entry[0]++;
                }
                if (GameScreen.stage == 4 && GameScreen.area == 1) {
                    if (type == 73) {
                        entry[0]--;
                    } else {
                        entry[0]++;
                    }
                }
                if (type == 72 && GameScreen.stage == 3 && GameScreen.area == 7) {
                    entry[1] += 2;
                }
                if (type == 53 && GameScreen.stage == 7 && GameScreen.area == 37) {
                    entry[1] += 12;
                }
                if (GameScreen.stage == 0 && GameScreen.area == 39) {
                    type = 34;
                }
                // Rooms 54, 16 and 55 of area 7 spawn no enemies from type 1 entries.
                if (GameScreen.stage == 7 && (GameScreen.area == 54 || GameScreen.area == 16 || GameScreen.area == 55)) {
                    type = -1;
                }
                break;
            // Type 2 entries are special. Subtype 10 spawns the enemy named by value only once the
            // bossFlags bit named by the parameter is set. Subtype 23 becomes type 148. Subtype 32
            // arms the event named by value if it has not happened yet and has a table entry.
            case 2:
                switch (type = levelData[pos + 3]) {
                    case 10:
                        type = -1;
                        if ((GameScreen.bossFlags & 1 << param) != 0) {
                            type = value;
                            kind = 0;
                        }
                        break;
                    case 23:
                        type = 148;
                        break;
                    case 32:
                        if ((GameScreen.eventFlags & 1 << value) == 0 && eventTable[value << 1] != 0) {
                            pendingEvent = (byte) value;
                            type = 156;
                            kind = 14;
                        }
                        break;
                    default:
                        type = -1;
                        break;
                }
                break;
            // Any other entry type is an item or a breakable. Type 3 gives a kind 12 breakable of
            // type 114. The rest take their kind from mapCategory, with the parameter as type for
            // category 1 and for kinds 1 to 4, and kindOverrides overriding both in listed rooms.
            default:
                {
                    if (GameScreen.stage == 2 && GameScreen.area == 5) {
                        entry[0]++;
                    }
                    int category = levelData[pos + 3] & 0xff;
                    type = value;
                    if (entryType != 3) {
                        if (category == 1) {
                            type = param;
                        }
                        if ((kind = mapCategory(category, type)) >= 1 && kind <= 4) {
                            type = param;
                        }
                        for (int i = 0; i < kindOverrides.length; i += 4) {
                            if (GameScreen.area == kindOverrides[i] && GameScreen.stage == kindOverrides[i + 1]) {
                                kind = kindOverrides[i + 2];
                                type = kindOverrides[i + 3];
                            }
                        }
                        break;
                    }
                    kind = 12;
                    type = 114;
                    if (GameScreen.stage == 7 && (GameScreen.area == 16 || GameScreen.area == 55)) {
                        entry[1]--;
                    }
                    break;
                }
        }
        entry[2] = type;
        entry[3] = kind;
        pos += 8;
        if (GameScreen.area == 2 && GameScreen.stage == 5 && type == 75) {
            entry[0]--;
        }
        // Returns -1 when the next record would start inside the padding, so no record is ever
        // read from it.
        if (pos + 8 >= dataLength) {
            return -1;
        }
        return pos;
    }

    /**
     * First pass over the room's entries. It loads the sprites that enemies, effects and
     * breakables need, including each enemy's projectile, picks the timed spawner, and numbers the
     * pickups. It counts entries into entryCount, which startLevel zeroes beforehand and then uses
     * to size slotFlags.
     */
    final void loadEntries() {
        short roomId = GameScreen.mapCode;
        int pickupIndex = 0;
        int[] entry = new int[4];
        GameScreen.midlet.setResourceDir("");
        int pos = readEntry(scanStart, entry);
        while (pos != -1) {
            int type;
            if ((type = entry[2]) != -1) {
                int kind;
                switch (kind = entry[3]) {
                    case 0:
                    case 14:
                        {
                            // Enemies and event markers load their own sprite, and some types also
                            // load parts or effects.
                            loadSprite(0, type, 0);
                            switch (type) {
                                case 16:
                                    loadSprite(13, 137, 0);
                                    // falls through
                                case 44:
                                    // Types 16 and 44 are respawned on a timer by updateEntities.
                                    respawnType = type;
                                    break;
                                case 47:
                                    loadSprite(0, 135, 0);
                                    loadSprite(0, 134, 0);
                                    loadSprite(0, 136, 0);
                                    break;
                                case 83:
                                    loadSprite(0, 152, 0);
                                    loadSprite(0, 153, 0);
                                    loadSprite(0, 154, 0);
                                    break;
                                case 95:
                                    loadSprite(0, 149, 0);
                                    loadSprite(0, 150, 0);
                                    loadSprite(0, 151, 1);
                                    break;
                                default:
                                    break;
                            }
                            // Preload the projectile named by a 66,66 marker in the entity's script.
                            byte[] data = scriptData;
                            byte scriptNumber = scriptIndex[type];
                            int scan = scriptOffsets[scriptNumber];
                            int extra;
                            // The scan stops at the script's 127,127 end, where extra 0 means no
                            // projectile.
                            while (true) {
                                if (data[scan + 1] == 127 && data[scan] == 127) {
                                    extra = 0;
                                    break;
                                }
                                if ((data[scan] & 0xff) == 66 && (data[scan + 1] & 0xff) == 66) {
                                    extra = data[scan + 2] & 0xff;
                                    break;
                                }
                                scan++;
                            }
                            int extraType = extra;
                            if (extra != 0) {
                                loadSprite(0, extraType, 0);
                            }
                            break;
                        }
                    // Breakables use kind 12, which loads the sprite by type.
                    case 12:
                        loadSprite(12, type, 0);
                        break;
                    default:
                        // Pickups are numbered 0, 1, 2 and so on in order. The number is written
                        // into the entry data so updateEntities can find the pickup's bit in
                        // pickedItems.
                        if (kind >= 5 && kind <= 9) {
                            levelData[pos + 6] = (byte) pickupIndex++;
                        }
                        break;
                }
            }
            pos = readEntry(pos, entry);
            entryCount++;
        }
        // In room 0, once bit 1 of progressFlags is set, type 155 is loaded and placed one tile
        // above the bottom at the map centre, and only once.
        if (roomId == 0 && (GameScreen.saveFlagsWord & 1) != 0) {
            loadSprite(0, 155, 0);
            if (!shopSpawned) {
                shopSpawned = true;
                spawnEntity(155, level.mapWidth >> 1, level.mapHeight - level.scale, 0);
            }
        }
        // Marks room images as loaded, so drawEntities draws and releaseRoomImages may release them.
        entriesLoaded = true;
    }

    /**
     * Value of an item. Kind 5 reads uSpec column 3 as it is. Other kinds read column 10 times 50,
     * so a column value of 4 gives 200. Id 76 is divided by 10.
     */
    final int itemPrice(int id, int kind) {
        int multiplier = 1;
        int column;
        if (kind == 5) {
            column = 3;
        } else {
            column = 10;
            multiplier = 50;
        }
        int value = lookupSpec(id, column, kind) * multiplier;
        if (id == 76) {
            value /= 10;
        }
        return value;
    }

    /**
     * Returns the position of type in bossTypes, which is its bit in bossFlags, or -1 when it is
     * not listed.
     */
    private static int bossIndex(int type) {
        for (int i = 0; i < bossTypes.length; i++) {
            if (bossTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads one sprite sheet and records its frame size. HUD kinds use their own named image,
     * while kinds 0 and 11 to 14 load the image for type. A nonzero width means already loaded and
     * returns at once, so repeated calls do no work. Only bit 0x8000 of flags is used, to mark the
     * image as persistent.
     */
    private void loadSprite(int kind, int type, int flags) {
        int hasAlt = 0;
        // Lets the platform process pending events during long loads.
        midlet.yieldThread();
        String name;
        int rows;
        int columns;
        if (kind != 0 && kind != 11 && kind != 12 && kind != 13 && kind != 14) {
            if (hudWidth[kind] != 0) {
                return;
            }
            name = spriteNames[kind].toString();
            columns = spriteSize[kind << 1];
            rows = spriteSize[(kind << 1) + 1];
            GameScreen.midlet.setResourceDir("");
            if (name == null) {
                return;
            }
        } else {
            if (slotWidth[type] != 0) {
                return;
            }
            int sprite;
            if ((sprite = spriteIndex[type]) == 0) {
                return;
            }
            if (sprite << 2 >= spriteData.length) {
                return;
            }
            name = GameScreen.readString(textChars, textOffsets, sprite);
            byte layout;
            // Rows come from the high nibble and columns from the low nibble. Layout 0x23 with a
            // 300 x 200 image gives 2 rows, 3 columns and 100 x 100 frames.
            rows = (layout = spriteData[sprite << 2]) >> 4 & 0xf;
            columns = layout & 0xf;
            GameScreen.midlet.setResourceDir("");
            // A nonzero eSpec column 3 makes the alternate image id be recorded.
            if (lookupSpec(type, 3, 0) != 0) {
                hasAlt = 1;
            }
        }
        // A sheet with no columns is not loaded at all.
        if (columns != 0) {
            int image;
            int altImage = image = screen.loadImage(null, name);
            int frameWidth = SorrowMIDlet.ceilDiv(screen.scaledImageWidth(image), columns);
            int frameHeight = SorrowMIDlet.ceilDiv(screen.scaledImageHeight(image), rows);
            if (kind != 0 && kind != 11 && kind != 12 && kind != 13 && kind != 14) {
                hudIds[kind] = (short) image;
                hudWidth[kind] = frameWidth;
                hudHeight[kind] = frameHeight;
                return;
            }
            // Bit 0x8000 of flags is copied into the stored id, and the low 15 bits are the image
            // id.
            spawnIds[type] = (short) ((image & 0x7fff) + (flags & 0x8000));
            slotWidth[type] = frameWidth;
            slotHeight[type] = frameHeight;
            if (hasAlt != 0) {
                spawnIdsAlt[type] = (short) ((altImage & 0x7fff) + (flags & 0x8000));
                return;
            }
        }
    }

    /**
     * Draws one entity frame with x as the horizontal centre and y as the bottom, and the low byte
     * of field 11 picks the column. When field 21 is positive and the sheet has more than one row,
     * the second row is used with columns counted from the right. Frame 1 of a 4-column, 100-wide
     * sheet then reads from x 200 instead of 100. With doubled, the frame and its other row are
     * drawn side by side, left and right of x.
     */
    private void drawEntity(int slot, int x, int y, int type, int doubled) {
        int frameBits = slots[slot + 11];
        // Field 38 equals 7 right after checkHits hits the entity, which selects the alternate
        // image.
        int useAlt = slots[slot + 38] == 7 ? 1 : 0;
        int sprite = spriteIndex[type];
        int width = slotWidth[type];
        int height = slotHeight[type];
        int srcX = (frameBits & 0xff) * width;
        int srcY = 0;
        int columns = spriteData[sprite << 2] & 0xf;
        int rows = spriteData[sprite << 2] >> 4 & 0xf;
        if (slots[slot + 21] > 0 && rows != 1) {
            srcY = slotHeight[type];
            int rowWidth;
            srcX = (rowWidth = width * columns) - srcX - width;
        }
        if (columns == 1) {
            srcX = 0;
        }
        if (rows == 1) {
            srcY = 0;
        }
        int image;
        if (useAlt != 0) {
            image = spawnIdsAlt[type] & 0x7fff;
        } else {
            image = spawnIds[type] & 0x7fff;
        }
        if (doubled != 0) {
            screen.drawScaledRegion(image, x - width, y - height, width, height, srcX, srcY);
            int mirrorY;
            if (srcY == 0) {
                mirrorY = srcY + height;
            } else {
                mirrorY = 0;
            }
            screen.drawScaledRegion(image, x, y - height, width, height, srcX, mirrorY);
            return;
        }
        screen.drawScaledRegion(image, x - (width >> 1), y - height, width, height, srcX, srcY);
    }

    /**
     * Draws all entities for a layer. Breakables are drawn only in layer 0, with the type 114
     * sprite; every layer then draws every other kind except type 164. Nothing is drawn before
     * loadEntries has run. Kind 13 effects that have left the view are removed here rather than in
     * updateEntities.
     */
    final void drawEntities(int layer) {
        if (!entriesLoaded) {
            return;
        }
        screen.pushClipBottom(screen.viewBottom);
        screen.restoreClip();
        if (layer == 0) {
            for (int slot = 0; slot <= 1160; slot += 40) {
                if (slots[slot + 12] == 12) {
                    int x = slots[slot + 4] - level.cameraX;
                    int y = slots[slot + 5] - level.cameraY;
                    if (slots[slot + 1] == 0) {
                        drawEntity(slot, x, y, 114, 0);
                    }
                }
            }
        }
        for (int slot = 0; slot <= 1160; slot += 40) {
            int type = slots[slot];
            int kind;
            if ((kind = slots[slot + 12]) != 12 && type != 164) {
                int x = slots[slot + 4] - level.cameraX;
                int y = slots[slot + 5] - level.cameraY;
                // Pickups draw from their HUD kind sheet, with field 10 as a frame number laid out
                // row by row; frame 5 on a 4-column sheet is column 1, row 1.
                if (kind != 0 && kind != 10 && kind != 11 && kind != 13 && kind != 14) {
                    int frame = slots[slot + 10];
                    int column = 0;
                    int row = 0;
                    int width = screen.toPixels(hudWidth[kind]);
                    int height = screen.toPixels(hudHeight[kind]);
                    int screenX = screen.screenX(x);
                    int screenY = screen.screenY(y);
                    byte columns;
                    if ((columns = spriteSize[kind << 1]) != 1) {
                        column = frame % columns;
                        row = frame / columns;
                    }
                    screen.drawSprite(hudIds[kind], screenX - (width >> 1), screenY - height, width, height, column * width, row * height);
                } else if (type != 0) {
                    if (slots[slot + 1] == 0) {
                        if ((spawnIds[type] & 0x7fff) != 0) {
                            int doubled = slots[slot + 32];
                            int baseX = x;
                            int baseY = y;
                            int trail;
                            if ((trail = slots[slot + 29]) != 0) {
                                // Draw a trail of copies back towards the anchor point.
                                int savedFrame = slots[slot + 11];
                                slots[slot + 11] = trail & 0xf;
                                // Copies are spaced a twelfth of the way from the entity to its
                                // anchor, the last landing on the anchor, all drawn with frame
                                // trail & 0xf. Field 11 is restored afterwards.
                                int stepX = (slots[slot + 27] - slots[slot + 4]) / 12;
                                int stepY = (slots[slot + 28] - slots[slot + 5]) / 12;
                                for (int i = 0; i < 12; i++) {
                                    x += stepX;
                                    y += stepY;
                                    drawEntity(slot, x, y, type, doubled);
                                }
                                slots[slot + 11] = savedFrame;
                            }
                            drawEntity(slot, baseX, baseY, type, doubled);
                        } else if (type == 131) {
                            int number = slots[slot + 2];
                            int screenX = screen.screenX(x);
                            int screenY = screen.screenY(y);
                            while (number > 0) {
                                screen.drawSprite(litId, screenX, screenY, litCharWidth, litLineHeight, number % 10 * litCharWidth, 0);
                                number /= 10;
                                screenX -= litCharWidth - 1;
                            }
                        }
                    } else if (kind == 13) {
                        clearSlot(slot);
                    }
                }
            }
        }
        screen.popClipBottom();
    }

    // Tests a box against all entities; damages them when damage > 0, otherwise collects
    // pickups. Returns the contact damage of a touched enemy.
    private int checkHits(int x, int y, int width, int height, int damage) {
        int drop = -1;
        nearestDist = Integer.MAX_VALUE;
        for (int slot = 0; slot <= 1160; slot += 40) {
            int kind;
            int type;
            // Player shots (11), effects (13) and event markers (14) are never tested.
            if ((kind = slots[slot + 12]) != 11 && kind != 13 && kind != 14 && ((type = slots[slot]) != 0 || kind != 0)) {
                int entityX = slots[slot + 4];
                int entityY = slots[slot + 5];
                int boxW;
                int boxH;
                // Pickups use their HUD frame size as their box; enemies and breakables use their
                // hit box fields.
                if (kind != 0 && kind != 12 && kind != 10) {
                    boxW = hudWidth[kind];
                    boxH = hudHeight[kind];
                } else {
                    boxW = slots[slot + 35];
                    boxH = slots[slot + 36];
                }
                if (boxW != 0) {
                    int hp = slots[slot + 3];
                    int reachH;
                    int reachW;
                    // The type 142 drop counts as standing at the bottom of the view and 65536
                    // tall, so it only needs horizontal contact to be collected.
                    if (type == 142) {
                        entityY = level.cameraY + GameScreen.fixedHeight;
                        reachH = 65536;
                        reachW = boxW;
                    } else if (kind == 12) {
                        reachW = boxW << 1;
                        reachH = boxH;
                    } else {
                        reachW = boxW;
                        reachH = boxH;
                    }
                    // Entities still counting down field 38 after a hit are ignored, so one swing
                    // cannot hit again until the counter is back to zero.
                    if (slots[slot + 38] == 0 && entityY - reachH <= y + height && y <= entityY) {
                        // gap runs from the box centre to the nearer edge of a living enemy. A
                        // centre at 10000 against an enemy at 14000 with half width 1000 gives
                        // 13000 - 10000 = 3000, and a centre between the edges gives 0.
                        if (kind == 0 && hp > 0) {
                            int center = x + (width >> 1);
                            int half = reachW >> 1;
                            int gap;
                            if (SorrowMIDlet.abs(gap = entityX - half > center ? entityX - half - center
                                    : entityX + half < center ? entityX + half - center : 0) < SorrowMIDlet.abs(nearestDist)) {
                                nearestDist = gap;
                            }
                        }
                        if (entityX + (reachW >> 1) >= x && x + width >= entityX - (reachW >> 1)) {
                            // Damage goes only to entities inside the view.
                            if (damage > 0 && slots[slot + 1] == 0) {
                                if (hp > 0) {
                                    slots[slot + 38] = 7;
                                    spawnDamage(entityX, entityY, boxH, damage, (lookupSpec(type, 14, 0) & 0x4000) != 0);
                                    screen.setHintText(itemName(type, kind));
                                    int remaining = hp - damage;
                                    damageDealt = damage;
                                    midlet.vibrate(400);
                                    // On a kill the entity bursts into pieces and gives experience
                                    // from spec column 5. Its boss bit is set, type 47's parts are
                                    // removed, and for kind 0 a drop is rolled.
                                    if (remaining <= 0) {
                                        spawnBurst(type, entityX - (boxW >> 1), entityY - boxH);
                                        experience += lookupSpec(type, 5, 0);
                                        int boss;
                                        if ((boss = bossIndex(type)) >= 0) {
                                            GameScreen.bossFlags |= 1 << boss;
                                        }
                                        switch (type) {
                                            case 47:
                                                clearSlot(bossParts[0]);
                                                clearSlot(bossParts[1]);
                                                clearSlot(bossParts[2]);
                                                break;
                                            default:
                                                break;
                                        }
                                        if (kind == 0) {
                                            // Rolls in turn. The first roll, using column 10,
                                            // gives the drop named through textIndex, but only if
                                            // it is not already owned, has a name, and the enemy
                                            // is not type 76. Then come the drops in columns 1 and
                                            // 2 with bounds from columns 9 and 10, and finally a
                                            // coin on every eighth frame count.
                                            if (midlet.random(lookupSpec(type, 10, 0) << 1) < 2) {
                                                byte textType = textIndex[type];
                                                int soulKind = lookupSpec(textType, 11, 0);
                                                int soulId = lookupSpec(textType, 12, 0);
                                                int soul;
                                                if (containsEntry(soulId, soulKind) == 0 && itemName(soulId, soulKind) != null && type != 76
                                                        && (soul = spawnEntity(142, entityX + (boxW >> 1), entityY - boxH, 0)) >= 0) {
                                                    setSlotField(soul, soulKind, 27);
                                                    setSlotField(soul, soulId, 28);
                                                }
                                            } else if (midlet.random(lookupSpec(type, 9, 0)) < 2) {
                                                drop = lookupSpec(type, 1, 0);
                                            } else if (midlet.random(lookupSpec(type, 10, 0)) < 2) {
                                                drop = lookupSpec(type, 2, 0);
                                            } else if ((screen.frameCount & 7) == 0) {
                                                drop = Integer.MAX_VALUE;
                                            }
                                        }
                                        clearSlot(slot);
                                        if (drop != -1) {
                                            if (drop == Integer.MAX_VALUE) {
                                                spawnCoin(entityX, entityY - 3000);
                                            } else {
                                                // Dropped items spawn with flag 64, keeping the
                                                // given y, and with the kind that mapCategory gives
                                                // their id.
                                                spawnEntity(drop, entityX + (boxW >> 1), entityY, mapCategory(2, drop) + 64);
                                            }
                                        }
                                    } else {
                                        slots[slot + 3] = remaining;
                                    }
                                } else if (kind == 12) {
                                    spawnBurst(type, entityX, entityY - boxH);
                                    int opened = slots[slot + 27];
                                    clearSlot(slot);
                                    if (opened == 0 && energy < maxEnergy) {
                                        spawnEntity(5, entityX + 3000, entityY, 73);
                                    } else {
                                        spawnCoin(entityX + 3000, entityY);
                                    }
                                }
                            } else {
                                // Contact without damage. Touching type 155 raises the alarm, and
                                // the type 142 drop is added to the table named by its fields 27
                                // and 28.
                                if (type == 155) {
                                    if (!shopOpened) {
                                        screen.changeMenu(26);
                                    }
                                    shopOpened = true;
                                }
                                if (type == 142) {
                                    int soulId = slots[slot + 28];
                                    int soulKind = slots[slot + 27];
                                    screen.setHintText(itemName(soulId, soulKind));
                                    screen.setBannerText(getDescription(soulId, soulKind));
                                    addToTable(soulId, soulKind);
                                    clearSlot(slot);
                                    return 0;
                                }
                                if (kind != 12) {
                                    // An enemy with contact damage returns that damage, after
                                    // starting a bonus for types 44, 98, 46, 99 and 50. One out of
                                    // view returns 0.
                                    if (kind == 0) {
                                        if (slots[slot + 23] != 0) {
                                            if (type == 44) {
                                                activateBonus(256);
                                            } else if (type == 98) {
                                                activateBonus(64);
                                            } else if (type == 46 || type == 99 || type == 50) {
                                                activateBonus(128);
                                            }
                                            if (slots[slot + 1] != 0) {
                                                return 0;
                                            }
                                            return slots[slot + 23];
                                        }
                                    } else {
                                        // Enemy shots return their damage, and types 165 and 128
                                        // also start the flying bonus.
                                        if (kind == 10) {
                                            if (type == 165 || type == 128) {
                                                activateBonus(256);
                                            }
                                            return slots[slot + 23];
                                        }
                                        // Pickups are collected only by a zero-damage test, so the
                                        // body test during jumpDamage does not collect.
                                        if (damage == 0) {
                                            int bit;
                                            if (kind >= 5 && kind <= 9 && (bit = slots[slot + 24]) >= 0) {
                                                level.pickedItems[GameScreen.mapCode] |= 1 << bit;
                                            }
                                            clearSlot(slot);
                                            screen.setHintText(itemName(type, kind));
                                            if (kind >= 1 && kind <= 4) {
                                                screen.setBannerText(getDescription(type, kind));
                                            }
                                            // Kind 9 pickups add spec column 2 to gold for types
                                            // 135 and up, and to energy otherwise.
                                            if (kind == 9) {
                                                int amount = lookupSpec(type, 2, 9);
                                                if (type >= 135) {
                                                    gold += amount;
                                                } else {
                                                    energy += amount;
                                                }
                                                return 0;
                                            }
                                            addToTable(type, kind);
                                            return 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Coin drop whose type rises with the player's level, and two types higher with accessory 127:
     * level 7 with that accessory gives 138. Flags 73 make it a kind 9 pickup at the given y.
     */
    private void spawnCoin(int x, int y) {
        int type;
        if (playerLevel < 5) {
            type = 135;
        } else if (playerLevel < 10) {
            type = 136;
        } else {
            type = 138;
        }
        if (accessorySlot == 127) {
            type += 2;
        }
        spawnEntity(type, x, y, 73);
    }

    /**
     * Must run before anything else here; everything else reaches the screen, midlet and level
     * through these fields.
     */
    final void bind(GameScreen screen) {
        this.screen = screen;
        midlet = GameScreen.midlet;
        level = GameScreen.map;
    }

    /**
     * Sets up a new game with empty tables, id 254 as the empty choice in the weapon, armour and
     * accessory tables, starting equipment, base stats and level 1. loadPlayerSprites must come before
     * the pose scaling because it sets weaponSheetW. Always returns true.
     */
    final boolean initGame() {
        soulList1 = new short[56];
        soulList2 = new short[25];
        soulList3 = new short[36];
        relicList = new short[7];
        equipList1 = new short[59];
        equipList2 = new short[25];
        equipList3 = new short[20];
        itemList = new short[25];
        // Tables 4, 3 and 2 start with id 0, count 0, in their first cell, while table 1 starts
        // fully free.
        SorrowMIDlet.fill(soulList1, (short) 255);
        soulList1[0] = 0;
        SorrowMIDlet.fill(soulList2, (short) 255);
        soulList2[0] = 0;
        SorrowMIDlet.fill(soulList3, (short) 255);
        soulList3[0] = 0;
        SorrowMIDlet.fill(relicList, (short) 255);
        clearTables();
        addToTable(25, 6);
        addToTable(84, 7);
        addToTable(0, 5);
        weaponSlot = 25;
        armorSlot = 84;
        accessorySlot = 254;
        maxHealth = 200;
        maxEnergy = 80;
        statBase[2] = 10;
        statBase[3] = 12;
        statBase[4] = 11;
        statBase[5] = 9;
        playerLevel = 1;
        // expForLevel(0) is 0, so experience starts at zero.
        experience = expForLevel(0);
        advanceLevel();
        health = maxHealth;
        energy = maxEnergy;
        loadPlayerSprites();
        for (int i = 0; i < poseTable.length; i++) {
            // Pose data are scaled from a 183-wide reference to the loaded weapon image; with
            // weaponSheetW 366 every value doubles.
            poseTable[i] = (short) (poseTable[i] * weaponSheetW / 183);
        }
        actionState = 0;
        state = 4097;
        advanceLevel();
        return true;
    }

    private int weaponSheetW;
    private int weaponSheetH;

    /**
     * Loads the player's images: 24 body frames named p followed by a letter from a to x, the
     * death and weapon sheets, and the sizes derived from them.
     */
    final void loadPlayerSprites() {
        StringBuffer buffer = new StringBuffer();
        midlet.setResourceDir("");
        for (int i = 0; i < 24; i++) {
            buffer.delete(0, 100);
            buffer.append("p");
            buffer.append((char) (i + 97));
            spriteIds[i] = screen.loadImage(null, buffer.toString());
        }
        spriteW = screen.scaledImageWidth(spriteIds[0]);
        spriteH = screen.scaledImageHeight(spriteIds[0]);
        deadId = screen.loadImage(null, "dead");
        weaponId = screen.loadImage(null, "weap");
        // The death sheet holds four frames in two rows, so one frame is half its width and half
        // its height.
        deadW = screen.scaledImageWidth(deadId) >> 1;
        deadH = screen.scaledImageHeight(deadId) >> 1;
        throwOffsetA = spriteH * 180 >> 8;
        throwOffsetB = spriteH * 80 >> 8;
        // Raw size of the weapon sheet. drawPlayer mirrors source rectangles across this width and
        // finds left-facing poses in its lower half.
        weaponSheetW = screen.rawImageWidth(weaponId);
        weaponSheetH = screen.rawImageHeight(weaponId);
    }

    /**
     * Places the player on entering a room. The first call keeps the saved position when resuming
     * in the same room, otherwise uses the room centre, then drops to the floor. Later calls use
     * the door position from GameScreen, or the room centre after a warp. Always returns true.
     */
    final boolean placePlayer() {
        if (firstFrame) {
            firstFrame = false;
            if (!screen.resumeSave || level.isSaveRoom(GameScreen.mapCode)) {
                playerX = level.layerWidths[0] * level.scale >> 1;
                playerY = level.layerHeights[0] * level.scale >> 1;
            }
            playerY = level.floorAt(playerX, playerY, soulSlot3 == 1);
            state = 4097;
        } else {
            int margin = level.smallTile << 1;
            if (!GameScreen.warpPending) {
                playerX = GameScreen.spawnX;
                playerY = GameScreen.spawnY;
                // Entering from side 1 starts a tile lower in rooms 8 tiles high (outside action
                // 2) and in area 1 room 3. Side 2 starts two small tiles from the right edge.
                if (GameScreen.entrySide == 1) {
                    if (actionState != 2 && level.layerHeights[0] == 8) {
                        playerY += level.scale;
                    }
                    if (GameScreen.stage == 1 && GameScreen.area == 3) {
                        playerY += level.scale;
                    }
                }
                if (GameScreen.entrySide == 2) {
                    playerX = level.mapWidth - margin;
                }
            } else {
                playerX = level.layerWidths[0] * level.scale >> 1;
                playerY = level.layerHeights[0] * level.scale >> 1;
            }
            GameScreen.warpPending = false;
        }
        posX = playerX >> 8;
        posY = playerY >> 8;
        lastY = playerY;
        lastX = playerX;
        // State and velocity are kept only when entering from side 1.
        resetPlayer(GameScreen.entrySide != 1);
        inWater = false;
        SorrowMIDlet.collectGarbage();
        return true;
    }

    /**
     * One player update. In order: the action key and its effects, levels and stats, camera, tile
     * sensors, the state machine, damage taken, timers and the state change. The attack box used
     * here comes from the previous drawPlayer call.
     */
    final void updatePlayer() {
        int held = screen.keysHeld;
        int pressed = screen.keysPressed;
        lastY = playerY;
        lastX = playerX;
        // The dash needs id 1 in table 1; ids 2, 3 and 5 gate sliding, the double jump and the
        // high jump the same way.
        canDash = containsEntry(1, 1) == 1;
        // Key 0x4000 switches the selected action on, but only with energy, or off. Running out of
        // energy also switches it off.
        if ((screen.keysPressed & 0x4000) != 0 || energy <= 0) {
            if (actionState == 0) {
                if (energy > 0) {
                    actionState = soulSlot2;
                    updateStats(false);
                }
            } else {
                if (state == 32) {
                    resetSoul();
                }
                actionState = 0;
            }
        }
        // An active action costs one energy every second frame.
        if (actionState != 0) {
            if ((screen.frameCount & 1) == 0) {
                energy--;
            }
            switch (actionState) {
                case 2:
                    state = 32;
                    break;
                // Action 4 places two shots every second frame on a circle, three quarters of the
                // sprite height in radius, around the body's middle, mirrored through it. Action 6
                // keeps them at that distance to each side, moving up and down.
                case 4:
                    if ((screen.frameCount & 1) == 0) {
                        int radius = spriteH * 3 / 4;
                        int angle;
                        int offsetX = SorrowMIDlet.cos(angle = screen.frameCount << 27) * radius >> 12;
                        int offsetY = midlet.sin(angle) * radius >> 12;
                        spawnShot(132, playerX + offsetX, playerY - (spriteH >> 1) + offsetY, 10);
                        spawnShot(132, playerX - offsetX, playerY - (spriteH >> 1) - offsetY, 10);
                    }
                    break;
                case 6:
                    if ((screen.frameCount & 1) == 0) {
                        int radius = spriteH * 3 / 4;
                        int angle = screen.frameCount << 28;
                        int offsetY = midlet.sin(angle) * radius >> 12;
                        int offsetX = spriteH * 3 / 4;
                        spawnShot(132, playerX + offsetX, playerY - (spriteH >> 1) + offsetY, 10);
                        spawnShot(132, playerX - offsetX, playerY - (spriteH >> 1) - offsetY, 10);
                    }
                    break;
                // Actions 9 and 10 lay shots along the ground ahead, 0 to 24000 in front in steps
                // of 2000, as frameCount runs through 13 values.
                case 9:
                case 10:
                    if ((screen.frameCount & 1) == 0) {
                        int offset = screen.frameCount % 13 * 2000 * facing;
                        int shotType;
                        if (actionState == 10) {
                            shotType = 132;
                        } else {
                            shotType = 147;
                        }
                        spawnShot(shotType, playerX + offset, playerY, 2);
                    }
                    break;
                case 17:
                    health++;
                    break;
                default:
                    break;
            }
        }
        damageDealt = 0;
        damageTaken = 0;
        // A gained level forces a full stat rebuild and shows a hint; otherwise only clamping and
        // regeneration run.
        if (advanceLevel()) {
            updateStats(false);
            screen.setHintText(screen.getText(40));
        } else {
            updateStats(true);
        }
        if (facing == 0) {
            facing = 1;
        }
        nextState = state;
        // The camera aims 32768 left of and 32768 above the player in free camera, and 49152 above
        // in normal play.
        if (cheatFly == 1) {
            level.setTarget(playerX - 32768, playerY - 32768);
        } else {
            level.setTarget(playerX - 32768, playerY - 49152);
        }
        drawX = playerX - level.cameraX;
        drawY = playerY - level.cameraY;
        shakeY = SorrowMIDlet.cos(screen.frameCount << 27) * 700 >> 12;
        shakeY = 0;
        if (inWater) {
            drawY += shakeY;
        }
        if (cheatFly == 1) {
            // Free camera: move without collisions, key 0x20000 jumps to the next room.
            if ((pressed & 0x20000) != 0) {
                int index;
                int target;
                // Key 0x20000 in free camera sets the warp target to the room after the current
                // one.
                GameScreen.nextArea = (byte) ((target = MapRenderer.splitIndex(index = MapRenderer.flatIndex(GameScreen.stage, GameScreen.area) + 1)) & 0xffff);
                GameScreen.nextWorld = (byte) (target >> 16 & 0xffff);
            }
            if ((held & 4) != 0) {
                playerX -= 4000;
            }
            if ((held & 8) != 0) {
                playerX += 4000;
            }
            if ((held & 2) != 0) {
                playerY += 4000;
            }
            if ((held & 1) != 0) {
                playerY -= 4000;
            }
            // The protection timer keeps cycling from 25, so the player keeps blinking.
            invincibleTimer--;
            if (invincibleTimer <= 0) {
                invincibleTimer = 25;
            }
        } else {
            int x = playerX;
            int y = playerY;
            // side is 7/16 of the sprite width: for spriteW 3200, 3200 * 7 / 8 = 2800, halved to
            // 1400.
            int step = level.smallTile;
            int side = spriteW * 7 / 8 >> 1;
            // Sensor points: 0 at the head and 9 a small tile lower; 1 and 2 left and right at
            // middle height; 4 and 3 left and right a small tile above the feet; 6 and 5 just
            // above and below the feet; 7 a small tile further below; 8 a small tile above the
            // middle.
            sensors[0] = level.tileFlags(x, y - spriteH);
            sensors[9] = level.tileFlags(x, y - spriteH + level.smallTile);
            int midOffset;
            if (GameScreen.area == 16 && GameScreen.stage == 0) {
                midOffset = spriteH * 3 / 4;
            } else {
                midOffset = spriteH >> 1;
            }
            sensors[1] = level.tileFlags(x - side, y - midOffset);
            sensors[2] = level.tileFlags(x + side, y - midOffset);
            sensors[4] = level.tileFlags(x - side, y - step);
            sensors[3] = level.tileFlags(x + side, y - step);
            sensors[6] = level.tileFlags(x, y - 50);
            sensors[5] = level.tileFlags(x, y + 50);
            sensors[7] = level.tileFlags(x, y + 50 + level.smallTile);
            sensors[8] = level.tileFlags(x, y - (spriteH >> 1) - level.smallTile);
            // True by default; airborne and free-flying states clear it each update.
            stickToFloor = true;
            int current;
            // State 128 is dying. Keys are ignored, and the body arcs under gravity 96, bleeding
            // every fourth frame, until it lands. Game over comes once the protection from the
            // fatal hit has run out.
            if ((current = state) == 128) {
                screen.clearKeys();
                animFrame = 1;
                int floor = level.floorAt(playerX, playerY, false);
                if (playerY < floor) {
                    animFrame = 0;
                    playerX += velX;
                    playerY += velY;
                    velY += 96;
                    if ((screen.frameCount & 3) == 0) {
                        spawnEntity(138, playerX, playerY, 141);
                        spawnDebris(playerX, playerY);
                    }
                } else {
                    playerY = floor;
                }
                playerX = SorrowMIDlet.clamp(playerX, 0, level.mapWidth - level.smallTile);
                if (invincibleTimer <= 0) {
                    screen.showGameOver();
                }
            }
            // State 32 is the free flight of action 2: 2000 per frame in each held direction the
            // sensors allow. Being below the water level ends it.
            if (current == 32) {
                int water = level.waterAt(playerX, playerY);
                stickToFloor = false;
                inWater = false;
                if ((held & 4) != 0 && (sensors[1] & 2) == 0) {
                    playerX -= 2000;
                    facing = -1;
                }
                if ((held & 8) != 0 && (sensors[2] & 2) == 0) {
                    playerX += 2000;
                    facing = 1;
                }
                if ((held & 2) != 0 && (sensors[5] & 2) == 0 && (sensors[6] & 2) == 0) {
                    playerY += 2000;
                }
                if ((held & 1) != 0 && (sensors[0] & 2) == 0) {
                    playerY -= 2000;
                }
                if (playerY > water) {
                    resetSoul();
                }
            }
            // State 2049 is the flying bonus. There is no sideways speed, and each left or right
            // press spends 5 frames of flyTimer and leaves a trail.
            if (current == 2049) {
                velX = 0;
                applyVelocity();
                landPlayer();
                if ((pressed & 0xc) != 0) {
                    flyTimer -= 5;
                    spawnTrail();
                }
            }
            // State 4097 stands or runs. Entering from side 1 sets the camera on the player once.
            if (current == 4097) {
                if (GameScreen.entrySide == 1) {
                    posX = playerX >> 8;
                    posY = playerY >> 8;
                }
                GameScreen.entrySide = 0;
                int dashDir = 0;
                int keys = screen.keysHeld;
                int dashed;
                // With dash owned and an enemy less than 16000 away, pressing away from the enemy
                // while still facing it dashes. For example, an enemy on the left (negative gap),
                // facing left with right held, gives dashDir 1 and speed 3072.
                if (canDash && nearestDist != 0 && SorrowMIDlet.abs(nearestDist) < 16000) {
                    if (nearestDist < 0 && (keys & 8) != 0 && facing == -1) {
                        dashDir = 1;
                    }
                    if (nearestDist > 0 && (keys & 4) != 0 && facing == 1) {
                        dashDir = -1;
                    }
                    if (dashDir != 0) {
                        nextState = 4353;
                        velX = dashDir * 3072;
                        dashed = 1;
                    } else {
                        dashed = 0;
                    }
                } else {
                    dashed = 0;
                }
                // Normal ground movement: jump, steer, move, crouch on pressing down, land, fall
                // once vertical speed appears, attack with key 0x10 once attackTimer passes 4, and
                // use the sub-weapon.
                if (dashed == 0) {
                    airJumps = 0;
                    tryJump(0);
                    applySteer(false);
                    applyVelocity();
                    if ((screen.keysPressed & 2) != 0) {
                        nextState = 9;
                        stateTimer = 0;
                    }
                    landPlayer();
                    if (velY != 0) {
                        nextState = 4098;
                    } else if ((held & 0x10) != 0 && attackTimer > 4) {
                        nextState = 4113;
                    }
                    useSubWeapon();
                    // Accessory 126 gives one experience for each frame spent moving.
                    if (accessorySlot == 126 && velX != 0) {
                        experience++;
                    }
                }
            }
            // State 8201 slides, losing a quarter of its speed each frame until it is at most 235,
            // then crouches. A slide at 3290 takes ten frames and ends at 184.
            if (current == 8201) {
                applyVelocity();
                landPlayer();
                if ((screen.frameCount & 3) == 0) {
                    spawnTrail();
                }
                velX = velX * 3 / 4;
                if (SorrowMIDlet.abs(velX) <= 235) {
                    nextState = 9;
                }
            }
            // State 4 stands in water and works like the ground state without dashing; attacks
            // here become state 20.
            if (current == 4) {
                GameScreen.entrySide = 0;
                stickToFloor = false;
                airJumps = 0;
                applySteer(false);
                tryJump(0);
                applyVelocity();
                landPlayer();
                if (velY != 0) {
                    nextState = 4098;
                }
                if ((held & 0x10) != 0 && attackTimer > 4) {
                    nextState = 20;
                }
                useSubWeapon();
            }
            // State 4353 is the dash, losing a quarter of its speed per frame until it is below
            // 1000.
            if (current == 4353) {
                applyVelocity();
                landPlayer();
                velX = velX * 3 / 4;
                if (SorrowMIDlet.abs(velX) < 1000) {
                    nextState = 4097;
                }
            }
            // State 9 crouches. Holding down for more than 9 frames over a floor without flags 0xa
            // drops through (514). A jump key with headroom stands and jumps. Left or right slides
            // if owned, else stands, and attacking gives state 25.
            if (current == 9) {
                applySteer(false);
                landPlayer();
                velX = 0;
                if ((held & 2) != 0 && (sensors[7] & 0xa) == 0 && stateTimer > 9) {
                    nextState = 514;
                }
                if (nextState != 514 && (sensors[8] & 2) == 0 && (pressed & 0x503) != 0) {
                    nextState = 4097;
                    tryJump(0);
                }
                if ((pressed & 0xc) != 0) {
                    if (containsEntry(2, 1) == 1) {
                        velX = 3290 * facing;
                        nextState = 8201;
                    } else {
                        nextState = 4097;
                    }
                }
                if ((held & 0x10) != 0 && attackTimer > 4) {
                    nextState = 25;
                }
                useSubWeapon();
            }
            // State 4098 is airborne. airJumps is already 1 after the ground jump, so the double
            // jump is allowed at 1 and the high jump once it is above 1.
            if (current == 4098) {
                stickToFloor = false;
                if (airJumps > 1 && containsEntry(5, 1) == 1) {
                    if (tryJump(2)) {
                        highJumped = true;
                        airJumps++;
                    }
                } else if (airJumps < 2 && containsEntry(3, 1) == 1 && tryJump(1)) {
                    airJumps++;
                }
                applySteer(true);
                applyVelocity();
                if (landPlayer()) {
                    nextState = 4097;
                }
                if ((held & 0x10) != 0 && attackTimer > 4) {
                    nextState = 4114;
                }
                useSubWeapon();
            }
            // State 514 drops through the floor; landPlayer ignores the floor for its first five
            // frames.
            if (current == 514) {
                stickToFloor = false;
                applySteer(true);
                applyVelocity();
                if (landPlayer()) {
                    nextState = 4097;
                }
            }
            // Attack states 4113 (standing), 25 (crouching), 4114 (air) and 20 (water) last
            // attackLength frames. They then return to 4097, 9, 4098 or 4, and with weaponMode 4 they
            // throw a type 163 shot.
            if (current == 4113 || current == 25 || current == 4114 || current == 20) {
                attackTimer = 0;
                if (state == 4114) {
                    stickToFloor = false;
                    applySteer(true);
                    applyVelocity();
                    if (landPlayer()) {
                        nextState = 4097;
                    }
                } else if (state != 20) {
                    landPlayer();
                }
                if (weaponMode == 1 && !castingSpell) {
                    poseIndex = stateTimer;
                }
                if (stateTimer > 1 * attackLength) {
                    if (weaponMode == 4) {
                        int throwY = throwOffsetA;
                        if (state == 25) {
                            throwY = throwOffsetB;
                        }
                        spawnShot(163, playerX + (spriteW * facing >> 1), playerY - throwY, 10);
                    }
                    if (state == 4113) {
                        nextState = 4097;
                    } else if (state == 25) {
                        nextState = 9;
                    } else if (state == 4114) {
                        nextState = 4098;
                    } else {
                        nextState = 4;
                    }
                }
                if (poseIndex >= 4) {
                    poseIndex = 3;
                }
                // From the second frame the swing hits at most once per attack, with power
                // stats[0] + stats[2], halved while speedTimer runs. A cast
                // (castingSpell) does no melee hit.
                if (stateTimer > 1 && !hitLanded) {
                    if (!castingSpell) {
                        int power = stats[0] + stats[2];
                        if (speedTimer != 0) {
                            power >>= 1;
                        }
                        if (GameScreen.stage == 0 && GameScreen.area == 10) {
                            attackW = attackW * 3 / 2;
                        }
                        if (checkHits(attackX, attackY, attackW, attackH, power) > 0) {
                            hitLanded = true;
                        }
                    }
                    if (nextState != state) {
                        castingSpell = false;
                    }
                }
            }
            // State 4160 is a knockback lasting five frames, with speed shrinking by a twelfth
            // each frame.
            if (current == 4160) {
                landPlayer();
                applyVelocity();
                if (stateTimer > 4) {
                    nextState = 4097;
                }
                velX = velX * 11 / 12;
                playerX = SorrowMIDlet.clamp(playerX, 0, level.mapWidth);
            }
            invincibleTimer--;
            if (state != 128) {
                int hit;
                // Tile flag value 4 at the feet, or above the middle in the 0x1000 states, counts
                // as a hit of 100.
                if (sensors[6] != 4 && (sensors[8] != 4 || (state & 0x1000) == 0)) {
                    // Body box: two thirds of the sprite width and 7/8 of its height. It is halved
                    // in crouching states and cut to 3/4 while moving vertically.
                    int boxW = (spriteW << 1) / 3;
                    int boxX = playerX - (boxW >> 1);
                    int boxH = spriteH * 7 / 8;
                    int boxY;
                    if ((state & 8) != 0) {
                        boxH >>= 1;
                        boxY = playerY - boxH;
                    } else {
                        boxY = playerY - boxH;
                        if (velY != 0) {
                            boxH = boxH * 3 / 4;
                        }
                    }
                    hit = checkHits(boxX, boxY, boxW, boxH, jumpDamage);
                } else {
                    hit = 100;
                }
                // In area 0 room 10 any hit knocks the player back.
                if (hit > 0 && GameScreen.area == 10 && GameScreen.stage == 0) {
                    facing = 1;
                    nextState = 4160;
                    if (SorrowMIDlet.abs(velX) < 1000) {
                        velX = -facing * 2000;
                    }
                }
                // Damage applies only once protection has run out, and only while a multi-part
                // enemy exists, or while playerX is more than a small tile in from both map edges.
                if (invincibleTimer <= 0 && hit > 0 && (bossParts != null || playerX > level.smallTile && playerX < level.mapWidth - level.smallTile)) {
                    damageTaken = hit;
                    int loss;
                    // The loss is the hit minus stats[1], at least 1: a hit of 30 takes 18
                    // against 12 and 1 against 40.
                    if ((loss = hit - stats[1]) < 1) {
                        loss = 1;
                    }
                    health -= loss;
                    invincibleTimer = 25;
                    midlet.vibrate(400);
                    // Without cheatNoDie, a fatal hit sets health to 0 and ends the action. Otherwise
                    // the player stops, a damage number shows, and the 25-frame protection starts.
                    if (health <= 0 && cheatNoDie == 0) {
                        health = 0;
                        actionState = 0;
                    } else {
                        velX = 0;
                        invincibleTimer = 25;
                        spawnDamage(playerX, playerY, spriteH, loss, true);
                    }
                }
                // Runs on every update, not only on hits, so per-frame ability effects apply
                // continuously.
                applyAbilities(true);
            }
            // Death starts with a hop backwards: speed -375 * facing and -1125 upward.
            if (state != 128 && health <= 0) {
                nextState = 128;
                velX = -375 * facing;
                velY = -1125;
                playerY -= spriteH >> 2;
            }
            if (shieldTimer > 0) {
                shieldTimer--;
                int drain;
                // The shield drains maxEnergy / 128 per frame, at least 1, so a maximum of 300
                // drains 2.
                if ((drain = maxEnergy >> 7) == 0) {
                    drain = 1;
                }
                energy -= drain;
            }
            if (speedTimer > 0) {
                speedTimer--;
            }
            attackTimer++;
            stateTimer++;
            airTime++;
            turnCooldown--;
            // A running flyTimer forces state 2049 and ends any action; when it reaches 0 the
            // player stands.
            if (flyTimer != 0) {
                nextState = 2049;
                actionState = 0;
                flyTimer--;
                if (flyTimer <= 0) {
                    flyTimer = 0;
                    nextState = 4097;
                }
            }
            // On a state change the state timer restarts. Entering 4098 counts a jump and entering
            // 514 restarts airTime. Entering an attack sets the pose, duration and draw offset,
            // and re-arms the hit.
            if (nextState != state) {
                state = nextState;
                stateTimer = 0;
                int newState;
                if ((newState = state) == 4098) {
                    airJumps++;
                }
                if (newState == 514) {
                    airTime = 0;
                }
                if ((newState & 0x10) != 0) {
                    if (weaponMode == 1 && !castingSpell) {
                        poseIndex = 0;
                        attackLength = 4;
                    } else {
                        attackLength = 1;
                        poseIndex = 3;
                    }
                    if (state == 4113) {
                        spriteOffX = 0;
                        spriteOffY = -25;
                    }
                    if (state == 25) {
                        spriteOffX = 0;
                        spriteOffY = -12;
                    }
                    if (state == 20) {
                        spriteOffX = 4 * facing;
                        spriteOffY = -31;
                    }
                    if (state == 4114) {
                        spriteOffX = 1;
                        spriteOffY = -25;
                    }
                    hitLanded = false;
                }
            }
        }
        level.checkExits();
        // The position is clamped to the room bounds after the camera has scrolled.
        playerX = SorrowMIDlet.clamp(playerX, minX, maxX);
        playerY = SorrowMIDlet.clamp(playerY, minY, maxY);
        // After the first 5 ticks, a drop of more than half the sprite height in one update while
        // moving sideways is undone.
        if (screen.tickCount > 5 && velX != 0 && playerY - lastY > spriteH >> 1) {
            playerY = lastY;
        }
        updateStats(true);
    }

    /**
     * Sets horizontal speed from held keys, 1645 left or right; in state 4098 keys 0x100 and 0x400
     * also steer. With no direction key it stops, except when crouching, or in the air unless down
     * is held. Always returns true.
     */
    private boolean applySteer(boolean airborne) {
        int held = screen.keysHeld;
        int oldFacing = facing;
        int oldVelX = velX;
        int leftMask = 4;
        int rightMask = 8;
        if (state == 4098) {
            leftMask += 256;
            rightMask += 1024;
        }
        // Just after entering from side 1, the existing speed is kept until a double jump.
        if (GameScreen.entrySide == 1 && !highJumped && velX != 0) {
            return true;
        }
        if ((held & leftMask) != 0) {
            velX = -1645;
            facing = -1;
        } else if ((held & rightMask) != 0) {
            velX = 1645;
            facing = 1;
        } else if (state != 9 && (!airborne || (held & 2) != 0)) {
            velX = 0;
            stateTimer = 0;
        }
        // Turning from a standstill starts a two-frame cooldown. During it the player does not
        // move on the ground unless turning back.
        if (facing != oldFacing && oldVelX == 0) {
            turnCooldown = 2;
            turnDir = oldFacing;
        }
        if (turnCooldown > 0 && facing != turnDir && velY == 0) {
            velX = 0;
        }
        return true;
    }

    /**
     * Returns to the position from the start of the update and stops all motion.
     */
    final void restorePosition() {
        playerX = lastX;
        playerY = lastY;
        velY = 0;
        velX = 0;
    }

    /**
     * Starts a jump when a key in the 0x501 mask is pressed: jumpLevel 0 is the ground jump, 1 the
     * double jump and 2 the high jump. Key 0x80 at the save point height saves or warps instead.
     * Returns true only when a jump started.
     */
    private boolean tryJump(int jumpLevel) {
        // No jump while a state change has already been decided in this update.
        if (state != nextState) {
            return false;
        }
        // A solid tile at the head, or a small tile below it, blocks a jump from rest.
        if ((sensors[0] & 2) != 0 && velY == 0) {
            return false;
        }
        if ((sensors[9] & 2) != 0 && velY == 0) {
            return false;
        }
        int keys = screen.keysPressed;
        // For mid-air jumps while falling, a held key is enough; otherwise the key must be newly
        // pressed.
        if (jumpLevel != 0 && velY > 0) {
            keys = screen.keysHeld;
        }
        if ((keys & 0x80) != 0 && playerY == level.savePointY) {
            // At a save point the player is fully healed and the game is saved, with a hint on
            // success.
            if (GameScreen.atSavePoint) {
                energy = maxEnergy;
                health = maxHealth;
                if (screen.syncSave(0)) {
                    screen.setHintText(screen.getText(44));
                }
                return false;
            }
            if (GameScreen.atWarpPoint && level.warpCount > 1) {
                GameScreen.warpRequested = true;
                return false;
            }
        }
        // The ground jump speed is -3375. The high jump doubles it to -6750 and sets jumpDamage 30,
        // and the double jump takes 8/7 of it, (-3375 * 8) / 7 = -3857. Keys 0x100 and 0x400 jump
        // sideways.
        if ((keys & 0x501) != 0) {
            velY = -3375;
            if (jumpLevel == 2) {
                velY <<= 1;
                jumpDamage = 30;
            }
            if (jumpLevel == 1) {
                velY = (velY << 3) / 7;
            }
            if ((keys & 0x100) != 0) {
                velX = -1645;
                facing = -1;
            } else if ((keys & 0x400) != 0) {
                velX = 1645;
                facing = 1;
            } else {
                velX = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the player horizontally unless the sensor ahead is solid. Moving right uses sensors 2
     * and 3, left uses 1 and 4, and sliding uses only the lower one. Flag 0x40 on the front tile
     * lets the player pass, except in the air, where the lower sensor also blocks. Always returns
     * false.
     */
    private boolean applyVelocity() {
        int front = 1;
        int lower = 4;
        if (velX != 0) {
            if (velX > 0) {
                front = 2;
                lower = 3;
            }
            if (state == 8201) {
                front = lower;
            }
            if (((sensors[front] & 0x40) == 0 || state == 4098) && (sensors[front] & 2) != 0) {
                velX = 0;
            }
            if (state == 4098 && (sensors[lower] & 2) != 0) {
                velX = 0;
            }
        }
        playerX += velX;
        return false;
    }

    /**
     * Total experience for level n is n(n+1)(3n+8): n = 1 gives 22 and n = 2 gives 2 * 3 * 14 =
     * 84.
     */
    private static int expForLevel(int value) {
        return value * (value + 1) * (8 + (value << 1) + value);
    }

    /**
     * Raises playerLevel while experience reaches the next threshold, possibly several levels at
     * once. Each level adds 12 maximum health, energy from energyGrowth and stat base gains,
     * indexed by level / 5, and levels stop at 99. Returns true when a level was gained.
     */
    private boolean advanceLevel() {
        boolean changed = false;
        if (playerLevel >= 99) {
            return false;
        }
        while (expForLevel(playerLevel + 1) <= experience) {
            changed = true;
            maxHealth += 12;
            maxEnergy += energyGrowth[playerLevel / 5];
            statBase[2] += statGainA[playerLevel / 5];
            statBase[3] += statGainB[playerLevel / 5];
            // On levels divisible by four, this stat gains exactly 1.
            if ((playerLevel & 3) != 0) {
                statBase[4] += statGainC[playerLevel / 5];
            } else {
                statBase[4]++;
            }
            statBase[5]++;
            // Reaching 99 returns without updating nextLevelExp.
            if (++playerLevel >= 99) {
                return true;
            }
        }
        nextLevelExp = expForLevel(playerLevel + 1);
        return changed;
    }

    /**
     * With quick false, rebuilds equipment bonuses and totals. Weapon, armour and accessory
     * columns 4 to 7 give stats 2 to 5 (stat 3 reads column 5), column 2 gives stat 0 and column 3
     * stat 1. Weapon columns 1 and 12 set weaponMode and weaponStyle. Either way it clamps health
     * and energy, regenerates 1 energy every 32 frames outside scenes, and refills both while
     * cheatNoDie is set.
     */
    final void updateStats(boolean quick) {
        if (!quick) {
            applyAbilities(false);
            for (int i = 2; i < 6; i++) {
                statBonus[i] = (short) lookupSpec(weaponSlot, i + 4 - 2, 6);
                statBonus[i] += (short) lookupSpec(armorSlot, i + 4 - 2, 7);
                statBonus[i] += (short) lookupSpec(accessorySlot, i + 4 - 2, 8);
            }
            statBonus[0] = (short) lookupSpec(weaponSlot, 2, 6);
            statBonus[0] += (short) lookupSpec(armorSlot, 2, 7);
            statBonus[0] += (short) lookupSpec(accessorySlot, 2, 8);
            statBonus[1] = (short) lookupSpec(weaponSlot, 3, 6);
            statBonus[1] += (short) lookupSpec(armorSlot, 3, 7);
            statBonus[1] += (short) lookupSpec(accessorySlot, 3, 8);
            weaponMode = lookupSpec(weaponSlot, 1, 6);
            weaponStyle = lookupSpec(weaponSlot, 12, 6);
            for (int i = 0; i < 6; i++) {
                stats[i] = (short) (statBonus[i] + statBase[i] + statExtra[i]);
            }
        }
        maxHealth = SorrowMIDlet.clamp(maxHealth, 0, 999);
        health = SorrowMIDlet.clamp(health, 0, maxHealth);
        maxEnergy = SorrowMIDlet.clamp(maxEnergy, 0, 999);
        if ((screen.frameCount & 0x1f) == 0 && 0 == GameScreen.sceneMode) {
            energy++;
        }
        energy = SorrowMIDlet.clamp(energy, 0, maxEnergy);
        if (cheatNoDie != 0) {
            energy = maxEnergy;
            health = maxHealth;
        }
    }

    /**
     * Adds value to the table for tableKind; unknown kinds are ignored.
     */
    final void addToTable(int value, int tableKind) {
        short[] table;
        if ((table = tableFor(tableKind)) == null) {
            return;
        }
        addItem(table, value);
    }

    // Low byte is the id, high byte the count; 255 marks a free entry.
    final boolean addItem(short[] table, int value) {
        // A value with no count byte counts as one, and an existing id grows by count only while
        // its count is below 8: 0x0305 plus id 5 becomes 0x0405. Otherwise the first free cell
        // takes the value. Returns true only when the id was already present. With no free cell
        // the table is compacted and the value is not stored.
        int count;
        if ((count = value >> 8) == 0) {
            count = 1;
        }
        int id = value & 0xff;
        int length = table.length;
        for (int i = 0; i < length; i++) {
            if (table[i] == 255) {
                table[i] = (short) (id + count * 256);
                return false;
            }
            if ((table[i] & 0xff) == id) {
                if ((table[i] & 0xff00) < 2048) {
                    table[i] += count * 256;
                }
                return true;
            }
        }
        compact(table);
        return false;
    }

    /**
     * For each free cell, shifts the rest of the table one place left and frees the last cell,
     * keeping used entries in order.
     */
    private static void compact(short[] table) {
        int length = table.length;
        for (int i = 0; i < length - 1; i++) {
            if (table[i] == 255) {
                for (int j = i + 1; j < length; j++) {
                    table[j - 1] = table[j];
                    table[j] = 255;
                }
            }
        }
    }

    /**
     * Starts a 120-frame bonus of the given kind, only if it is not already running and more than
     * 5 ticks have passed.
     */
    private void activateBonus(int bonus) {
        if (screen.tickCount > 5) {
            if (bonus == 128 && shieldTimer == 0) {
                shieldTimer = 120;
            }
            if (bonus == 64 && speedTimer == 0) {
                speedTimer = 120;
            }
            if (bonus == 256 && flyTimer == 0) {
                flyTimer = 120;
            }
        }
    }

    final void clearBonus(int bonus) {
        if (bonus == 128) {
            shieldTimer = 0;
        }
        if (bonus == 64) {
            speedTimer = 0;
        }
        if (bonus == 256) {
            flyTimer = 0;
        }
    }

    /**
     * Returns 1 if any entry of the table has id in its low byte, whatever its count, else 0; an
     * unknown table kind gives 0.
     */
    final int containsEntry(int id, int tableKind) {
        short[] table;
        if ((table = tableFor(tableKind)) == null) {
            return 0;
        }
        for (short value : table) {
            if ((value & 0xff) == id) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws the player. While loadingState is above 1 it shows the running animation for the
     * loading screen. Otherwise the frame follows the state, and attack states also draw arm and
     * weapon and set the attack box that the next updatePlayer tests. While protected after a hit
     * the body is drawn only on odd blink counts, unless overlay is set.
     */
    final void drawPlayer(boolean overlay) {
        String text = null;
        int sheet = 1;
        if (deadId == 0) {
            return;
        }
        screen.pushClipBottom(screen.viewBottom);
        screen.restoreClip();
        if (midlet.loadingState > 1) {
            // Running frames cycle from 0 to 3, changing every two state frames.
            animFrame = 0 + stateTimer / 2 % 4;
            sheet = 0;
        } else {
            if (state == 32) {
                animFrame = 10 + screen.frameCount / 2 % 2;
            }
            if (state == 1025) {
                animFrame = 6;
            }
            if (state == 2049) {
                animFrame = 6;
            }
            if (state == 8201) {
                animFrame = 8;
            }
            if (state == 4097) {
                if (velX == 0) {
                    animFrame = 6;
                } else {
                    animFrame = 0 + stateTimer / 2 % 4;
                    sheet = 0;
                }
            }
            if (state == 4353) {
                animFrame = 7;
            }
            if (state == 4113) {
                animFrame = 7;
            }
            if (state == 25) {
                animFrame = 8;
            }
            if (state == 9) {
                animFrame = 8;
            }
            if (state == 4160) {
                animFrame = 7;
            }
            if (state == 4114) {
                animFrame = 9;
            }
            if (state == 4098) {
                if (velY < 0) {
                    if (jumpDamage != 0) {
                        animFrame = 4;
                    } else {
                        animFrame = 4;
                    }
                } else {
                    animFrame = 5;
                    jumpDamage = 0;
                }
            }
            if (state == 514) {
                animFrame = 5;
            }
            if (inWater) {
                animFrame = 4;
            }
        }
        int frame = animFrame;
        if (invincibleTimer <= 0 || (screen.paintCount & 1) != 0 || overlay) {
            if (midlet.loadingState <= 1 && (state & 0x10) != 0) {
                // Arm and weapon overlay for attack poses.
                int armIndex = 192 + poseIndex * 6;
                armSrcX = poseTable[armIndex];
                armSrcY = poseTable[armIndex + 1];
                armW = poseTable[armIndex + 2];
                armH = poseTable[armIndex + 3];
                armOffX = -poseTable[armIndex + 4];
                armOffY = -poseTable[armIndex + 5];
                int shiftIndex = poseIndex << 1;
                poseShiftX = GameScreen.scaleValue(offsetTable[shiftIndex]);
                poseShiftY = GameScreen.scaleValue(offsetTable[shiftIndex + 1]);
                int styleBase;
                int weaponIndex = (styleBase = weaponStyle * 24) + poseIndex * 6;
                weaponSrcX = poseTable[weaponIndex];
                weaponSrcY = poseTable[weaponIndex + 1];
                weaponW = poseTable[weaponIndex + 2];
                weaponH = poseTable[weaponIndex + 3];
                weaponOffX = -poseTable[weaponIndex + 4];
                weaponOffY = -poseTable[weaponIndex + 5];
                // Facing left mirrors source x across weaponSheetW, reads from the lower half of the
                // sheet and flips the offsets.
                if (facing < 0) {
                    armSrcX = weaponSheetW - armSrcX - armW;
                    armSrcY += weaponSheetH >> 1;
                    armOffX = -armOffX - armW;
                    weaponSrcX = weaponSheetW - weaponSrcX - weaponW;
                    weaponSrcY += weaponSheetH >> 1;
                    weaponOffX = -weaponOffX - weaponW;
                    poseShiftX = -poseShiftX;
                }
                // spriteOffX and spriteOffY, set on entering the attack, are scaled by 20/24.
                int baseX = screen.screenX(drawX) + spriteOffX * 20 / 24;
                int baseY = screen.screenY(drawY) + spriteOffY * 20 / 24;
                if (inWater) {
                    baseY += screen.screenY(shakeY) * 3 / 5;
                }
                weaponDrawX = baseX + (weaponOffX + poseShiftX);
                weaponDrawY = baseY + (weaponOffY + poseShiftY);
                armDrawX = baseX + armOffX;
                armDrawY = baseY + armOffY;
                // The drawn weapon rectangle, converted back to level units, becomes the attack
                // box.
                attackX = screen.toLogicalX(weaponDrawX) + level.cameraX;
                attackY = screen.toLogicalY(weaponDrawY) + level.cameraY;
                attackW = screen.toFixedUnits(weaponW);
                attackH = screen.toFixedUnits(weaponH);
                if (!castingSpell) {
                    screen.drawSprite(weaponId, weaponDrawX, weaponDrawY, weaponW, weaponH, weaponSrcX, weaponSrcY);
                }
                screen.drawSprite(weaponId, armDrawX, armDrawY, armW, armH, armSrcX, armSrcY);
            }
            // Source rectangle in a 4-column sheet: frame 6 is column 2, row 1. Facing left counts
            // columns from the right and uses the sheet's lower half.
            frameSrcX = frame % 4;
            frameSrcY = frame / 4 * spriteH;
            if (facing < 0) {
                frameSrcX = 4 - frameSrcX - 1;
                frameSrcY += screen.scaledImageHeight(spriteIds[sheet]) >> 1;
            }
            frameSrcX *= spriteW;
            if (state != 128) {
                if (facing < 0) {
                    frame += 12;
                }
                // Below the view bottom, only the visible part of the frame is drawn from the
                // sheet; otherwise the single frame image is drawn.
                if (drawY > screen.panelY) {
                    int visible = screen.panelY - (drawY - spriteH);
                    drawY = screen.panelY;
                    screen.drawScaledRegion(spriteIds[sheet], drawX - (spriteW >> 1), drawY - visible, spriteW, visible, frameSrcX, frameSrcY);
                } else {
                    screen.drawImageScaled(spriteIds[frame], drawX - (spriteW >> 1), drawY - spriteH);
                }
                // A red label appears above the head during the speed or shield bonus.
                if (speedTimer != 0) {
                    text = screen.getText(20);
                } else if (shieldTimer != 0) {
                    text = screen.getText(41);
                }
                if (text != null && !overlay) {
                    screen.drawTextAt(text, 1, 0, 16711680, drawX - (screen.textWidthScaled(text, 1) >> 1), drawY - spriteH - 1000);
                }
            } else {
                // Dying uses the death sheet: the top row faces right, and the bottom row faces
                // left with its two frames swapped.
                if (facing < 0) {
                    frameSrcY = deadH;
                    frameSrcX = deadW * (animFrame ^ 1);
                } else {
                    frameSrcY = 0;
                    frameSrcX = deadW * animFrame;
                }
                screen.drawScaledRegion(deadId, drawX - (deadW >> 1), drawY - deadH, deadW, deadH, frameSrcX, frameSrcY);
            }
        }
        screen.popClipBottom();
    }

    /**
     * Handles vertical motion and reports landing. In water the player floats at a surface 20/29
     * of the sprite height below the water level; otherwise gravity, ceiling and floor apply.
     * Returns true when the player stands on the floor in this update.
     */
    private boolean landPlayer() {
        int floor = level.floorAt(playerX, playerY, soulSlot3 == 1);
        int ceiling = level.findCeiling(playerX, playerY - (spriteH >> 2));
        int water = level.waterAt(playerX, playerY);
        if (GameScreen.area == 35 && GameScreen.stage == 0) {
            water = Integer.MAX_VALUE;
        }
        wasInWater = inWater;
        inWater = false;
        // Floating needs water here, ability 2 not held and no fast rise. Within 1200 of the
        // surface the player snaps to it; deeper down the player rises 600 per frame. Falling in
        // from above makes a splash.
        if (velY >= -600 && water != Integer.MAX_VALUE && soulSlot3 != 2) {
            int surface = water + spriteH * 20 / 29;
            if (playerY >= surface) {
                if (!wasInWater && velY > 0) {
                    spawnEntity(141, playerX, water, 0);
                }
                if (playerY - surface < 1200) {
                    playerY = surface;
                    velY = 0;
                } else {
                    velY = -600;
                    playerY += velY;
                }
                inWater = true;
                if ((state & 4) == 0) {
                    nextState = 4;
                }
            }
        }
        // Leaving the water from state 4 returns to standing.
        if (!inWater && state == 4) {
            nextState = 4097;
        }
        int gap;
        // Step-down: with stickToFloor set, a floor less than two small tiles below is snapped to.
        if (stickToFloor && (gap = floor - playerY) > 0 && gap < level.smallTile << 1) {
            playerY = floor;
            return true;
        }
        // Gravity is 384 per frame, doubled on tiles with flag 0x10 at the feet and capped at
        // 2560. From rest the cap is reached on the seventh frame (6 * 384 = 2304, then 2688,
        // capped).
        if (!inWater) {
            velY += 384;
            if ((sensors[6] & 0x10) != 0) {
                velY += 384;
            }
            if (velY > 2560) {
                velY = 2560;
            }
        }
        // Action 1 limits falling speed to 525.
        if (actionState == 1 && velY > 525) {
            velY = 525;
        }
        playerY += velY;
        if (velY < 0 && playerY - spriteH <= ceiling) {
            playerY = ceiling + spriteH;
            velY = 0;
            return false;
        }
        // The floor is ignored during the first five frames of drop-through.
        if (velY > 0 && (state != 514 || airTime > 5) && playerY >= floor) {
            playerY = floor;
            velY = 0;
            highJumped = false;
            return true;
        }
        return false;
    }

    /**
     * Recomputes statExtra. With afterHit, it applies per-update ability effects from this
     * update's damage dealt and taken, and ability 21 also ends flying. Without it, abilities from
     * 22 up give one stat a bonus, and action 8 boosts stat 2.
     */
    private void applyAbilities(boolean afterHit) {
        int dealt = damageDealt;
        int taken = damageTaken;
        for (int i = 0; i < 6; i++) {
            statExtra[i] = 0;
        }
        if (afterHit) {
            int ability;
            if ((ability = soulSlot3) == 3 && velY != 0 && taken > 0) {
                health += taken;
            }
            if (ability == 4) {
                // Ability 4 heals 7/8 of the damage dealt: 40 dealt gives 35.
                health = health + dealt - (dealt >> 3);
            }
            if (ability == 7 && dealt > 0) {
                health += dealt << 1;
            }
            if (ability == 11) {
                energy += 31;
            }
            if (ability == 17) {
                gold += dealt;
            }
            if (ability == 18) {
                energy += dealt;
            }
            if (ability == 12 && speedTimer != 0) {
                health = health + dealt - (dealt >> 3);
            }
            if (ability == 19) {
                speedTimer = 0;
            }
            if (ability == 20) {
                shieldTimer = 0;
            }
            if (ability == 21) {
                flyTimer = 0;
                if (state == 2049) {
                    nextState = 4097;
                    return;
                }
            }
        } else {
            int bonus;
            // bonus & 3 picks the amount, (n + 1) * 4, and bonus >> 2 picks the stat counting from
            // 2. Ability 27 gives bonus 5, so stat 3 gets an amount of 8.
            if ((bonus = soulSlot3 - 22) >= 0) {
                int amount = (bonus & 3) + 1 << 2;
                int stat = bonus >> 2;
                stat += 2;
                for (int i = 2; i < 6; i++) {
                    if (i == stat) {
                        statExtra[i] = (short) amount;
                    } else {
                        statExtra[i] = 0;
                    }
                }
            }
            // Action 8 sets stat 2's extra to 5/4 of its base.
            if (actionState == 8) {
                statExtra[2] = (short) (statBase[2] * 5 / 4);
            }
        }
    }

    /**
     * Spawns a player shot as kind 11, centred on y (flags 107), with damage raised by twice the
     * level (10 at level 10 gives 30) and the player's facing. Returns the slot, or -1.
     */
    private int spawnShot(int type, int x, int y, int damage) {
        int slot;
        if ((slot = spawnEntity(type, x, y, 107)) >= 0) {
            setSlotField(slot, damage + (playerLevel << 1), 23);
            setSlotField(slot, facing, 21);
        }
        return slot;
    }

    /**
     * Takes one from every table 5 entry with this id.
     */
    final void removeItem(int id, int tableKind) {
        short[] table;
        if ((table = tableFor(5)) == null) {
            return;
        }
        int length = table.length;
        for (int i = 0; i < length; i++) {
            if ((table[i] & 0xff) == id) {
                decrementEntry(table, i);
            }
        }
    }

    /**
     * Takes one from the count in the high byte. When the count drops below one, or there was
     * none, the cell is freed and the table compacted. 0x0205 becomes 0x0105, then 0x0005, which
     * is below 256 and so freed.
     */
    final void decrementEntry(short[] table, int index) {
        if (table[index] >= 256) {
            table[index] -= 256;
            if (table[index] < 256) {
                table[index] = 255;
            }
        } else {
            table[index] = 255;
        }
        compact(table);
    }

    /**
     * Empties tables 5 to 8 and puts id 254, the empty choice, in the weapon, armour and accessory
     * tables.
     */
    final void clearTables() {
        SorrowMIDlet.fill(itemList, (short) 255);
        SorrowMIDlet.fill(equipList1, (short) 255);
        SorrowMIDlet.fill(equipList3, (short) 255);
        SorrowMIDlet.fill(equipList2, (short) 255);
        addToTable(254, 6);
        addToTable(254, 7);
        addToTable(254, 8);
    }

    /**
     * Unequips (254) anything no longer held in its table.
     */
    final void validateEquipment() {
        if (!containsValue(equipList1, weaponSlot)) {
            weaponSlot = 254;
        }
        if (!containsValue(equipList3, accessorySlot)) {
            accessorySlot = 254;
        }
        if (!containsValue(equipList2, armorSlot)) {
            armorSlot = 254;
        }
    }

    private static boolean containsValue(short[] table, int value) {
        for (int i = 0; i < table.length; i++) {
            if (value == (table[i] & 0xff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves a kind 11 type 147 trail near the feet, only when the tile below has flag bit 1.
     */
    private void spawnTrail() {
        if ((sensors[5] & 1) != 0) {
            spawnEntity(147, playerX + midlet.randomSigned(spriteW), playerY, 11);
        }
    }

    /**
     * Table kinds 1 to 8 map to the groupNIds table with the same number; other kinds give null.
     */
    private short[] tableFor(int tableKind) {
        if (tableKind == 4) {
            return soulList1;
        }
        if (tableKind == 3) {
            return soulList2;
        }
        if (tableKind == 2) {
            return soulList3;
        }
        if (tableKind == 1) {
            return relicList;
        }
        if (tableKind == 6) {
            return equipList1;
        }
        if (tableKind == 7) {
            return equipList2;
        }
        if (tableKind == 8) {
            return equipList3;
        }
        if (tableKind == 5) {
            return itemList;
        }
        return null;
    }

    // Low byte of the sub-weapon entry is the energy cost, high byte the projectile type.
    private void useSubWeapon() {
        int castHeight = throwOffsetA;
        short entry;
        int cost = (entry = subWeaponCodes[soulSlot1]) & 0xff;
        int shotType;
        // The projectile sprite is requested on every call; loadSprite returns at once after the
        // first load.
        if ((shotType = entry >> 8 & 0xff) != 0) {
            loadSprite(11, shotType, 0);
        }
        // Key 0x10000 casts when the entry has a cost and energy covers it. The attack bit 0x10 is
        // added to the current state so the pose follows.
        if ((screen.keysPressed & 0x10000) != 0) {
            if (cost == 0) {
                return;
            }
            if (energy < cost) {
                return;
            }
            nextState = state | 0x10;
            castingSpell = true;
            if (state == 9) {
                castHeight = throwOffsetB;
            }
            // The shot's hit box is its full frame, and it is moved forward by half its width.
            int shot = spawnShot(shotType, playerX + (spriteW * facing >> 1), playerY - castHeight, cost);
            int offset = (slotWidth[shotType] >> 1) * facing;
            if (shot >= 0) {
                setSlotField(shot, slotWidth[shotType], 35);
                setSlotField(shot, slotHeight[shotType], 36);
                setSlotField(shot, 0, 33);
                setSlotField(shot, 0, 34);
                setSlotField(shot, slots[shot + 4] + offset, 4);
            }
            // A type 158 effect, centred at the cast height, accompanies the cast.
            spawnEntity(158, playerX + spriteW * facing, playerY - castHeight, 45);
            energy -= cost;
        }
    }

    /**
     * Sets room bounds a sixteenth of a tile beyond each side and rebuilds stats. With reset, the
     * player stands still in state 4097.
     */
    final void resetPlayer(boolean reset) {
        poseIndex = 0;
        int margin = level.scale >> 4;
        maxX = level.layerWidths[0] * level.scale + margin;
        maxY = level.layerHeights[0] * level.scale + margin;
        minX = -margin;
        minY = -margin;
        advanceLevel();
        updateStats(false);
        if (reset) {
            state = 4097;
            velX = 0;
            velY = 0;
        }
        jumpDamage = 0;
    }

    /**
     * Starts the loading thread when none is running, then sleeps 200 ms so the loading screen can
     * appear before loading continues on the caller's thread.
     */
    final void setLoadPhase(int loadingState) {
        if (worker == null && midlet.loadingState == 0) {
            screen.setLoadingCaption(null);
            midlet.loadingState = loadingState;
            worker = new Thread(this);
            worker.setPriority(5);
            worker.start();
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            midlet.yieldThread();
        }
    }

    /**
     * Setting loadingState to 1 makes run leave its loop, and run then sets it to 0.
     */
    final void stopLoading() {
        if (worker != null && midlet.loadingState != 0) {
            midlet.loadingState = 1;
        }
    }

    /**
     * Redraws the loading screen about every 80 ms while loadingState is above 1, advancing
     * stateTimer, which drawPlayer uses for its running frames while loading. On exit it clears
     * worker and sets loadingState to 0 so setLoadPhase may run again.
     */
    public final void run() {
        screen.flipLoadingScreen();
        while (midlet.loadingState > 1) {
            stateTimer++;
            drawX = 65536 >> 1;
            drawY = GameScreen.fixedHeight >> 1;
            screen.requestRepaint();
            try {
                Thread.sleep(80L);
            } catch (Exception e) {}
            Thread.yield();
        }
        screen.flipLoadingScreen();
        worker = null;
        midlet.loadingState = 0;
    }

    /**
     * Leaves the free flight of state 32 for standing, stopping all motion and the action; other
     * states are left untouched.
     */
    final void resetSoul() {
        if (state == 32) {
            state = 4097;
            nextState = 4097;
            velY = 0;
            velX = 0;
            actionState = 0;
        }
    }
}
