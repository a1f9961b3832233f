/**
 * Runs the game world: a pool of 30 actors kept as 40-int records in one array, a level spawn
 * script that places them, an interpreter for their byte-coded move scripts, and the hero's state
 * machine with stats, inventory tables and drawing. bind must come first. loadResources then fills
 * the shared tables and the move-script index, before startLevel reads the world's spawn script
 * and loadLevelScript preloads its sprites. Each frame, updateActors spawns and moves actors and
 * tick moves the hero and resolves hits through the shared box test; drawActors and draw render
 * them, and draw also leaves the swing box that the next tick tests. A separate thread runs only
 * while the loading screen is animated.
 */
final class GameWorld implements Runnable {

  private GameHost gameHost;
  private LevelMap level;
  SorrowMIDlet midlet;
  private Thread thread;
  /**
   * Image index of the digit strip used for damage numbers; digitWidth is one tenth of its width,
   * and drawActors picks a digit's cell as digit × digitWidth.
   */
  private int digitFont;
  private int digitWidth;
  private int digitHeight;
  /**
   * Index of the active event marker's levelPlan entry. It is set by parseOp's op-2 case 32 or
   * forced to 30 by auto spawn; zero means none, and startLevel clears it.
   */
  private byte eventEntry;
  /**
   * Two bytes per event index, read by the kind-14 update. In the first byte, the low nibble minus
   * one is the marker's frame and the high nibble is the event passed to triggerEvent. The second
   * byte says what happens to the marker afterwards: 1 frees it, 2 also spawns type 61 as kind 6.
   */
  private static byte[] levelPlan;
  private short[] userSpec;
  private short[] weaponSpec;
  private short[] questSpec;
  private short[] accessorySpec;
  private short[] propSpec;
  /**
   * Four-byte override records (level, world, kind, type) that parseOp applies to default-op
   * records when the level and world match.
   */
  private static byte[] typeOverrides;
  /**
   * Six-byte records (level, world, cell x, cell y, kind, type); parseOp emits one as an extra
   * spawn when it reaches the terminator of a matching level.
   */
  private static byte[] spawnRules;
  /**
   * Set when the hero first touches type 155, so that sound 26 plays once. It is cleared again
   * when that actor is more than 17000 units away horizontally.
   */
  boolean alarmPlayed;
  /**
   * Signed horizontal gap from the centre of the most recently tested box to the closest living
   * kind-0 actor that overlaps it vertically. It is negative when the actor lies to the left, zero
   * on overlap, and Integer.MAX_VALUE when there is none; tick reads it for the dash.
   */
  private int nearestDist;
  // 30 actor records of 40 ints each
  private int[] actorSlots = new int[1200];
  /**
   * Set once loadLevelScript has loaded a level's sprites. drawActors draws nothing while it is
   * false, and releaseUnused frees level sprites only when it is set, then clears it.
   */
  boolean dirty = false;
  /**
   * Recomputed per actor in updateActors. It is true on the final tick of the last frame of the
   * actor's animation cycle, which is what fires trigger 59.
   */
  private boolean isLastFrame;
  private short[] enemySpec;
  private static short[] charCodes;
  /**
   * Maps an actor type to its sprite sheet number, which is both the sheet's name entry in
   * textChars and the index of its layout record at spriteFlags[sheet × 4]. Zero means the type
   * has no sprite.
   */
  private static int[] spriteSlot;
  /**
   * Maps an actor type to the value whose position in charCodes selects its display name.
   * testBox also uses it as the record id for chest drops.
   */
  private static byte[] nameIndex;
  /**
   * Remaps the type byte of op-1 script records; -1 keeps the byte unchanged.
   */
  private static byte[] sheetIndex;
  private char[] textChars;
  private short[] textOffsets;
  private static String[] resourceKeys;
  /**
   * Start offset in moveData of each of the 71 move scripts, filled by loadResources.
   */
  private int[] frameOffsets = new int[71];
  /**
   * Move-script number for each actor type, used as an index into frameOffsets.
   */
  private static byte[] animIndex;
  private byte[] moveData;
  private static byte[] spriteSize;
  /**
   * Four bytes per sprite sheet; the first byte holds the rows in its high nibble and the columns
   * in its low nibble.
   */
  private byte[] spriteFlags;
  private static byte[] typeCodes;
  /**
   * One byte per record of the current level, set once that record has spawned so updateActors
   * never spawns it twice. It is sized from recordCount.
   */
  private byte[] visitFlags;
  private int recordCount;
  /**
   * Spawn script of the current world, padded at the end with eight 127 bytes. Byte 6 of pickup
   * records is rewritten by loadLevelScript with pickup numbers.
   */
  private byte[] levelScript;
  private int scriptLength;
  private int scriptPos;
  private int scriptStart;
  /**
   * Type of the timed spawner found in the level (16 or 44), or 0. updateActors spawns one each
   * time spawnCountdown runs below zero.
   */
  private int timedSpawnType;
  private int spawnCountdown;
  /**
   * Per actor type: image index in the low 15 bits, plus bit 0x8000 when the sprite was loaded as
   * permanent, which makes startLevel and releaseUnused keep it. Zero means not loaded.
   */
  private short[] actorFlags = new short[167];
  /**
   * Image used while an actor's +38 hurt counter equals 7. It is set only for types whose enemy
   * spec field 3 is non-zero.
   */
  private short[] actorAltSprite = new short[167];
  /**
   * Frame size per type, zero until loaded. A zero width is what loadSprite takes to mean the type
   * still has to be loaded.
   */
  private int[] actorHeight = new int[167];
  private int[] actorWidth = new int[167];
  /**
   * Image and frame size per item kind, filled by loadSprite's non-actor path.
   */
  private short[] itemSprite = new short[10];
  private int[] itemHeight = new int[10];
  private int[] itemWidth = new int[10];
  private static int[] dirX;
  private static int[] sinTable;
  /**
   * Extra state for the multi-part actors 47 and 83, allocated when they spawn and dropped by
   * resetScene. For 47, entries 0 to 2 are part slots, 3 is the swing angle, 4 a wait counter and
   * 5 the angular speed.
   */
  private int[] bossParts;
  private boolean firstFrame = true;
  private static short[] spellTable;
  int viewMode = 0;
  int reviveCount = 0;
  private boolean stickToFloor = false;
  /**
   * Set to 30 by the strongest air jump. While non-zero, it is passed as the damage of the hero's
   * body box, so actors the hero touches are hurt. draw clears it once the hero starts falling.
   */
  private int bodyDamage;
  /**
   * The eight mark tables are inventory lists chosen by statusArray. Each short packs an item id
   * in its low byte and a count in its high byte, and 255 marks a free entry.
   */
  short[] attackMarks;
  short[] burnMarks;
  int mode;
  int nextMode;
  short[] stunMarks;
  short[] slowMarks;
  private boolean canDash;
  short[] poisonMarks;
  short[] freezeMarks;
  short[] curseMarks;
  short[] sleepMarks;
  int score;
  int weaponId;
  int torsoId;
  int feetId;
  int skillIndex;
  int stateKind;
  int energy;
  int maxEnergy;
  private int lastHit;
  private int lastDamage;
  int mana;
  int maxMana;
  int shieldTimer;
  int rageTimer;
  int stunTimer;
  int xpGain;
  private boolean spellLock;
  private int maxFrames;
  private int weaponSheetW;
  private int weaponSheetH;
  private int attackPhase;
  private int hitLeft;
  private int hitTop;
  private int hitW;
  private int hitH;
  private int drawX;
  private int drawY;
  private int spriteLeft;
  private int spriteTop;
  private int offsetX;
  private int offsetY;
  private int spriteW;
  private int spriteH;
  private int bodyX;
  private int bodyY;
  private int bodyLeft;
  private int bodyTop;
  private int bodyOffX;
  private int bodyOffY;
  private int handX;
  private int handY;
  private int bodyW;
  private int bodyH;
  private int bobX;
  private int bobY;
  private int weaponSpriteId;
  /**
   * Six shorts per sprite rectangle: source x, source y, width, height, draw offset x and draw
   * offset y. draw reads weapon rows from rangeIndex × 24 and body rows from offset 192, each plus
   * phase × 6.
   */
  private short[] spriteRects = { 0, 0, 4, 3, 0, 1, 0, 0, 4, 3, 0, 1, 0, 0, 4, 3, 0, 1, 0, 0, 4, 3, 0, 1, 4, 0, 31, 3, 0, 1, 4,
      0, 31, 3, 0, 1, 4, 0, 31, 3, 0, 1, 4, 0, 31, 3, 0, 1, 123, 0, 20, 8, 0, 4, 123, 0, 20, 8, 0, 4, 123, 0, 20,
      8, 0, 4, 123, 0, 20, 8, 0, 4, 87, 0, 14, 14, 14, 14, 101, 0, 7, 20, 4, 20, 109, 0, 14, 14, 0, 14, 123, 0,
      20, 8, 0, 4, 0, 11, 17, 17, 17, 17, 17, 11, 8, 25, 4, 25, 0, 28, 17, 17, 0, 17, 32, 22, 25, 8, 0, 4, 35, 0,
      22, 22, 22, 22, 57, 0, 8, 31, 4, 31, 65, 0, 22, 22, 0, 22, 0, 3, 31, 8, 0, 4, 127, 20, 17, 21, 20, 17, 144,
      20, 13, 26, 4, 26, 151, 0, 21, 17, 0, 17, 157, 17, 26, 13, 0, 4, 77, 23, 18, 18, 18, 18, 95, 20, 12, 24, 6,
      24, 108, 14, 19, 19, 0, 19, 127, 8, 24, 12, 0, 6, 25, 30, 10, 12, 10, 12, 37, 30, 6, 14, 3, 14, 44, 31, 10,
      12, 0, 12, 56, 31, 12, 5, 0, 3 };
  /**
   * One (x, y) hand offset per attackPhase. draw scales it with GameHost.scale and negates x when
   * the hero faces left.
   */
  private static short[] handOffsets;
  private int attackStyle;
  private int rangeIndex;
  /**
   * Total stats after updateStats: equipment bonus plus level growth plus skill bonus. Entries 0
   * and 2 added together give attack power; entry 1 is subtracted from damage taken.
   */
  static short[] totalStats = new short[6];
  private static short[] statBonus;
  private static short[] skillBonus;
  private static short[] statGrowth;
  /**
   * Score needed for the next level, which is triangularCost(currentLevel + 1); advanceLevel
   * refreshes it.
   */
  static int nextLevelXp;
  static short currentLevel;
  /**
   * Jumps counted since the hero left the ground states. It limits the extra jumps available in
   * state 4098.
   */
  private byte comboCount;
  private boolean landed;
  boolean onGround;
  private boolean wasOnGround;
  /**
   * Hero position shifted right by 8, set when the camera is placed and on transition 1.
   */
  static int camTileX;
  static int camTileY;
  static int heroX;
  static int heroY;
  /**
   * Hero position at the start of the tick. restorePosition returns to it, and tick uses lastY to
   * undo sudden drops.
   */
  private static int lastY;
  private static int lastX;
  /**
   * Hero bounds set by initBounds from spawn tile 0 and applied at the end of every tick.
   */
  private static int clampMaxX;
  private static int clampMaxY;
  private static int clampMinX;
  private static int clampMinY;
  private static int spriteSpan;
  private static int spriteHeight;
  private static int srcX;
  private static int srcY;
  private static int frameIdx;
  private static int stateTimer;
  private static int airTime;
  /**
   * Ticks left in the turn-around pause started by applyInput; tick decrements it every tick.
   */
  private static int turnTimer;
  private static int lastDir;
  private int castHeightA;
  private int castHeightB;
  private int idleTimer;
  int velY;
  int velX;
  /**
   * Either +1 or -1; tick turns a zero into +1.
   */
  private int facing;
  private int screenX;
  private int screenY;
  private int bobOffset;
  /**
   * Image indices of the hero sprites "pa" to "px" set by loadHeroImages. draw uses entries 0 and 1
   * as whole sheets and entries up to 23 as single frames.
   */
  private int[] animSpriteKeys = new int[28];
  int deadSprite;
  private int deadW;
  private int deadH;
  /**
   * Hero state code. tick dispatches on its exact value, and bits 0x1000, 0x10, 8 and 4 are also
   * tested on their own.
   */
  int state;
  private int nextState;
  /**
   * Set once a swing has struck, so each swing hits at most once; it is cleared whenever an attack
   * state is entered.
   */
  private boolean hitThisFrame;
  /**
   * Ticks of invulnerability after the hero is hurt (25). While it is positive, the hero blinks
   * and body hits are ignored.
   */
  private int hurtCooldown;
  /**
   * Tile bits sampled around the hero each tick. Index 0 is above the head and 9 one step lower; 1
   * and 2 are left and right at side height; 4 and 3 are left and right one step above the feet; 6
   * and 5 are just above and below the feet; 7 is one step further down; 8 is above mid-body.
   */
  private byte[] tileSamples = new byte[10];
  private static byte[] growthStr;
  private static byte[] growthAgi;
  private static byte[] growthVit;
  private static byte[] manaGain;
  private boolean introShown;
  long lastTick;
  short[] tileFlags;

  /**
   * Drops the spec tables. lookupSpec reads them, so it must not run after this.
   */
  final boolean releaseSpecs() {
    userSpec = null;
    weaponSpec = null;
    questSpec = null;
    accessorySpec = null;
    propSpec = null;
    enemySpec = null;
    tileFlags = null;
    return true;
  }

  /**
   * A slot counts as free when both its type (+0) and its kind (+12) are zero, and only those two
   * fields are cleared here; spawnActor zeroes the rest on reuse. Freeing a type-83 actor also
   * sets GameHost.endFlag.
   */
  private void freeSlot(int slot) {
    if (actorSlots[slot] == 83) {
      GameHost.endFlag = 1;
    }

    actorSlots[slot] = 0;
    actorSlots[slot + 12] = 0;
  }

  /**
   * Writes one field of the record that starts at slot and returns the stored value.
   */
  private int setSlot(int slot, int value, int offset) {
    actorSlots[slot + offset] = value;
    return actorSlots[slot + offset];
  }

  /**
   * Spawns the floating damage number, type 131 with flags 128 (kind 0, searched from the last
   * slot), a quarter of height above y, with amount in +2. It then spawns a second effect another
   * quarter higher: 138 plus a drifting 139 when bleed is set, otherwise 140. If no slot is free
   * for the number, nothing is spawned.
   */
  private void spawnEffect(int x, int y, int height, int amount, boolean bleed) {
    int top = y - (height >> 2);
    int number;
    if ((number = spawnActor(131, x, top, 128)) < 0) {
      return;
    }

    setSlot(number, amount, 2);
    int middle = top - (height >> 2);
    int effect;
    if (bleed) {
      addRandomDrift(x, middle);
      effect = 138;
    } else {
      effect = 140;
    }

    spawnActor(effect, x, middle, 141);
  }

  /**
   * Spawns type 139 as a kind-13 particle. If random(n) yields 0 to n-1, its vertical speed +7
   * lies between -1000 and -1999 and its horizontal speed between -1700 and 1699.
   */
  private void addRandomDrift(int x, int y) {
    int slot;
    if ((slot = spawnActor(139, x, y, 13)) >= 0) {
      setSlot(slot, -midlet.random(1000) - 1000, 7);
      setSlot(slot, midlet.random(3400) - 1700, 6);
    }
  }

  /**
   * Fills the type's frame area with type-132 pieces, one per piece-sized cell; the count divides
   * both sides by the piece width. Example: a 4000 × 6000 frame with 1000-wide pieces gives 4 × 6
   * = 24 pieces at random points. Both ranges are clamped to at least 1, so random never receives
   * zero.
   */
  private void scatterSpawn(int type, int x, int y) {
    int pieceWidth = actorWidth[132];
    int width = actorWidth[type];
    int height = actorHeight[type];
    int pieceHeight = actorHeight[132];
    int count = width / pieceWidth * (height / pieceWidth);
    int rangeX = SorrowMIDlet.clamp(width - pieceWidth, 1, Integer.MAX_VALUE);
    int rangeY = SorrowMIDlet.clamp(height - pieceWidth, 1, Integer.MAX_VALUE);
    for (; count > 0; count--) {
      spawnActor(132, x + midlet.random(rangeX), y + midlet.random(rangeY) + pieceHeight, 141);
    }
  }

  /**
   * Treats (x, y) as the bottom centre of a width × height box. It returns 1 only when the box
   * lies wholly past one edge of the view; a box touching an edge counts as inside and gives 0.
   */
  private int isOutsideView(int x, int y, int width, int height) {
    int viewW = level.viewW;
    int viewH = level.viewH;
    int viewX = level.viewX;
    int viewY = level.viewY;
    int left = x - (width >> 1);
    int top = y - height;
    if (left + width < viewX) {
      return 1;
    }
    if (left > viewX + viewW) {
      return 1;
    }
    if (top + height < viewY) {
      return 1;
    }
    if (top > viewY + viewH) {
      return 1;
    }
    return 0;
  }

  /**
   * Loads the data shared by all levels: names, move scripts, sheet layouts, spec tables and
   * permanent sprites, then indexes the move scripts. It must run before startLevel, whose script
   * pass reads frameOffsets and moveData.
   */
  final void loadResources() {
    int pos = 0;
    tileFlags = new short[60];
    SorrowMIDlet.fill(tileFlags, (short) 255);
    lastTick = -2000000L;
    int packed;
    // Called with null buffers and true, loadNames only measures: the result packs the character
    // count in its high 16 bits and the entry count in its low 16. The second call fills the
    // arrays.
    int charCount = (packed = gameHost.loadNames("monnames", (short[]) null, (char[]) null, true)) >> 16;
    textOffsets = new short[(packed & 0xffff) + 1];
    textChars = new char[charCount];
    gameHost.loadNames("monnames", textOffsets, textChars, false);
    GameHost.midlet.setStatus("");
    String name = "aimoves.bin";
    // Each file is read twice: first with a null buffer and true to get its byte size, then into
    // an array allocated from that size.
    moveData = new byte[midlet.loadFile((String) null, name, (byte[]) null, true, 0, 0)];
    midlet.loadFile(null, name, moveData, false, 0, 0);
    name = "aisprsize.bin";
    spriteFlags = new byte[midlet.loadFile((String) null, name, (byte[]) null, true, 0, 0)];
    midlet.loadFile(null, name, spriteFlags, false, 0, 0);
    GameHost.midlet.setStatus("");
    name = "espec.bin";
    enemySpec = new short[midlet.loadFile("sp", name, (byte[]) null, true, 0, 0)];
    midlet.loadShorts("sp", name, enemySpec, false, 0, 0);
    name = "uspec.bin";
    // Short tables get half the byte size, at two bytes per entry.
    userSpec = new short[midlet.loadFile("sp", name, (byte[]) null, true, 0, 0) >> 1];
    midlet.loadShorts("sp", name, userSpec, false, 0, 0);
    name = "wspec.bin";
    weaponSpec = new short[midlet.loadFile("sp", name, (byte[]) null, true, 0, 0) >> 1];
    midlet.loadShorts("sp", name, weaponSpec, false, 0, 0);
    name = "qspec.bin";
    questSpec = new short[midlet.loadFile("sp", name, (byte[]) null, true, 0, 0) >> 1];
    midlet.loadShorts("sp", name, questSpec, false, 0, 0);
    name = "aspec.bin";
    accessorySpec = new short[midlet.loadFile("sp", name, (byte[]) null, true, 0, 0) >> 1];
    midlet.loadShorts("sp", name, accessorySpec, false, 0, 0);
    name = "pspec.bin";
    propSpec = new short[midlet.loadFile("sp", name, (byte[]) null, true, 0, 0) >> 1];
    midlet.loadShorts("sp", name, propSpec, false, 0, 0);

    try {
      // Flag 32768 puts bit 0x8000 into actorFlags for actor types, marking them permanent across
      // levels; the item-slot loads ignore it.
      loadSprite(9, 0, 32768);
      loadSprite(7, 0, 32768);
      loadSprite(8, 0, 32768);
      loadSprite(5, 0, 32768);
      loadSprite(1, 0, 32768);
      loadSprite(6, 0, 32768);

      // Kinds 2 to 4 share kind 1's sheet and frame size.
      for (int kind = 2; kind <= 4; kind++) {
        itemWidth[kind] = itemWidth[1];
        itemHeight[kind] = itemHeight[1];
        itemSprite[kind] = itemSprite[1];
      }

      loadSprite(0, 147, 32768);
      loadSprite(0, 132, 32768);
      loadSprite(13, 138, 32768);
      loadSprite(13, 158, 32768);
      loadSprite(0, 142, 32768);
      loadSprite(0, 140, 32768);
      loadSprite(13, 139, 32768);
      loadSprite(0, 141, 32768);
    } catch (Throwable error) {
      // A failed load is printed, and the remaining loads in the block are skipped, so those
      // sprites keep a zero size.
      error.printStackTrace();
    }

    GameHost.midlet.setStatus("");
    digitFont = gameHost.lookupIndex(null, "litnum");
    digitWidth = gameHost.imageWidth(digitFont) / 10;
    digitHeight = gameHost.imageHeight(digitFont);

    // each move script ends with a 127,127 marker
    for (int move = 0; move < 71; move++) {
      // pos ends just past each script's end marker, which is where the next script starts.
      frameOffsets[move] = pos;
      for (; moveData[pos] != 127 || moveData[pos + 1] != 127; pos++) {
      }
      pos += 2;
    }
  }

  /**
   * Resets per-level state and loads the current world's spawn script. Types without the permanent
   * bit lose their width here, so loadSprite loads them again. Always returns true.
   */
  final boolean startLevel() {
    dirty = false;
    eventEntry = 0;
    alarmPlayed = false;
    introShown = false;
    GameHost.midlet.setStatus("");
    spawnCountdown = 30;

    for (int type = 0; type < 167; type++) {
      if ((actorFlags[type] & 0x8000) == 0) {
        actorWidth[type] = 0;
      }
    }

    SorrowMIDlet.clearInts(actorSlots);
    GameHost.midlet.setStatus("");
    String name = "eset" + GameHost.worldId + ".bin";
    // The first call only measures. Eight is added so the tail can be padded with 127 bytes, which
    // keeps parseOp's two-byte terminator test and eight-byte record reads inside the array.
    scriptLength = midlet.loadFile("es", name, levelScript, true, 0, 0);
    scriptLength += 8;
    levelScript = new byte[scriptLength];
    midlet.loadFile("es", name, levelScript, false, 0, 0);

    for (int back = 1; back < 9; back++) {
      levelScript[scriptLength - back] = 127;
    }

    // Header layout: two big-endian bytes give a base offset, followed by one two-byte offset per
    // level from byte 2. Example: levelId 3 reads bytes 8 and 9, and scriptPos becomes the base
    // plus that offset.
    scriptPos = ((levelScript[0] & 0xff) << 8) + (levelScript[1] & 0xff);
    int entry = (GameHost.levelId << 1) + 2;
    int offset = ((levelScript[entry] & 0xff) << 8) + (levelScript[entry + 1] & 0xff);
    scriptPos += offset;
    scriptStart = scriptPos;
    recordCount = 0;
    timedSpawnType = 0;
    // loadLevelScript counts the records into recordCount, which then sizes visitFlags.
    loadLevelScript();
    visitFlags = new byte[recordCount];
    SorrowMIDlet.clearBytes(visitFlags);
    level.rebuild();
    SorrowMIDlet.commit();
    return true;
  }

  /**
   * Scans from pos for the pair 127, label and returns the index just after it, or -1 on reaching
   * the 127,127 end marker. The end test runs first, so label 127 can never be found. Example:
   * bytes 5, 127, 3 searched for label 3 from 0 return 3.
   */
  private static int findMarker(byte[] data, short marker, int pos) {
    for (; data[pos + 1] != 127 || data[pos] != 127; pos++) {
      if (data[pos + 1] == marker && data[pos] == 127) {
        return pos + 2;
      }
    }

    return -1;
  }

  /**
   * Steps through the table one stride at a time until a record's first short equals id, and
   * returns the short at field. It returns 0 when the 32767 end mark comes first. Strides are 15
   * for table 0, 5 for table 5, 13 for tables 6 to 8 and 4 for table 9; any other table leaves
   * spec null. Table 6, field 2 for id 64 always answers 70 without a lookup.
   */
  final int lookupSpec(int id, int field, int table) {
    int pos = 0;
    int stride = 0;
    short[] spec = null;
    if (table == 0) {
      spec = enemySpec;
      stride = 15;
    }

    if (table == 5) {
      spec = userSpec;
      stride = 5;
    }

    if (table == 6) {
      if (field == 2 && id == 64) {
        return 70;
      }

      spec = weaponSpec;
      stride = 13;
    }

    if (table == 7) {
      spec = questSpec;
      stride = 13;
    }

    if (table == 8) {
      spec = accessorySpec;
      stride = 13;
    }

    if (table == 9) {
      spec = propSpec;
      stride = 4;
    }

    for (; spec[pos] != id; pos += stride) {
      if (spec[pos] == 32767) {
        return 0;
      }
    }

    return spec[pos + field];
  }

  /**
   * Turns an id into an index into the host's text table. For kinds 5 to 9 the index is base plus
   * the record's ordinal in its spec table, so the third weapon record (ordinal 2) gives text 401.
   * Kind 0 maps the type through nameIndex and uses that value's position in charCodes from base
   * 130. Kinds 1 to 4 use id plus base directly. Returns null when the id is not found or no text
   * is loaded.
   */
  private String buildLabel(int id, int kind) {
    int pos = 0;
    int stride = 0;
    int index = 0;
    short[] spec = null;
    int base = 0;
    if (kind == 0) {
      spec = charCodes;
      stride = 1;
      base = 130;
      id = nameIndex[id];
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
      spec = userSpec;
      stride = 5;
    }

    if (kind == 6) {
      spec = weaponSpec;
      base = 399;
      stride = 13;
    }

    if (kind == 7) {
      base = 252;
      spec = questSpec;
      stride = 13;
    }

    if (kind == 8) {
      base = 73;
      spec = accessorySpec;
      stride = 13;
    }

    if (kind == 9) {
      base = 243;
      spec = propSpec;
      stride = 4;
    }

    char[] chars = gameHost.textChars;
    if (spec != null) {
      while (spec[pos] != id) {
        if (spec[pos] == 32767) {
          return null;
        }

        if ((pos += stride) >= spec.length) {
          return null;
        }

        index++;
      }

      return GameHost.buildString(gameHost.textChars, gameHost.textOffsets, index + base);
    }

    if (chars != null) {
      return GameHost.buildString(gameHost.textChars, gameHost.textOffsets, id + base);
    }

    return null;
  }

  /**
   * Returns the part of the label before the first ':' or tab. Ids 254 and 255 are placeholders:
   * 254 (and 0 for kinds 1 to 4) returns host string 37 or 38, and 255 returns "___". These rules
   * apply only after buildLabel has found a label.
   */
  final String getName(int id, int kind) {
    String label;
    if ((label = buildLabel(id, kind)) == null) {
      return null;
    }

    if (kind >= 1 && kind <= 4) {
      if (id == 254 || id == 0) {
        return gameHost.getString(37);
      }

      if (id == 255) {
        return "___";
      }
    } else if (kind >= 5 && kind <= 9) {
      if (id == 254) {
        return gameHost.getString(38);
      }

      if (id == 255) {
        return "___";
      }
    }

    if (label.compareTo("") == 0) {
      return label;
    }

    int length = label.length();
    for (int i = 0; i < length; i++) {
      if (label.charAt(i) == ':' || label.charAt(i) == '\t') {
        return label.substring(0, i);
      }
    }

    return label;
  }

  /**
   * Returns the label text after the first ':' or tab, or "" when there is no label or no
   * separator. Example: "Axe:Heavy blade" gives "Heavy blade".
   */
  final String getDescription(int id, int kind) {
    int pos = 0;
    String label;
    if ((label = buildLabel(id, kind)) != null && label.compareTo("") != 0) {
      while (label.charAt(pos) != ':' && label.charAt(pos) != '\t') {
        pos++;
        if (pos >= label.length()) {
          return "";
        }
      }

      return label.substring(pos + 1);
    }

    return "";
  }

  /**
   * Maps a record's size key to the kind used for spawning. Keys 0 and 1 act as 9. Keys 2 to 4
   * choose by type range: 5 up to 24, 6 up to 83, 7 up to 108, 8 up to 128, and 5 above that. Keys
   * 5 to 8 map to 4, 3, 2 and 1, and any other key passes through. Example: key 3 with type 50
   * gives 6.
   */
  static int sizeClass(int sizeKey, int type) {
    if (sizeKey == 0 || sizeKey == 1) {
      sizeKey = 9;
    }

    if (sizeKey >= 2 && sizeKey <= 4) {
      if (type <= 24) {
        return 5;
      }
      if (type <= 83) {
        return 6;
      }
      if (type <= 108) {
        return 7;
      }
      if (type <= 128) {
        return 8;
      }
      return 5;
    }
    if (sizeKey == 6) {
      return 3;
    }
    if (sizeKey == 7) {
      return 2;
    }
    if (sizeKey == 5) {
      return 4;
    }
    if (sizeKey == 8) {
      return 1;
    }
    return sizeKey;
  }

  /**
   * Empties every actor slot and drops visitFlags and bossParts. releaseUnused frees level sprites
   * only if a level was loaded since the last release.
   */
  final void resetScene() {
    SorrowMIDlet.clearInts(actorSlots);
    visitFlags = null;
    releaseUnused();
    bossParts = null;
  }

  /**
   * For each loaded type without bit 0x8000, frees its main and alt images and zeroes its size so
   * it loads again later; permanent types keep theirs.
   */
  final void releaseUnused() {
    if (dirty) {
      for (int type = 0; type < 167; type++) {
        if ((actorFlags[type] & 0x7fff) != 0 && (actorFlags[type] & 0x8000) == 0) {
          gameHost.releaseSprite(actorFlags[type], false);
          gameHost.releaseSprite(actorAltSprite[type], false);
          actorFlags[type] = 0;
          actorWidth[type] = 0;
          actorHeight[type] = 0;
        }
      }

      dirty = false;
      SorrowMIDlet.commit();
    }
  }

  /**
   * Spawns the projectile whose type sits in the shooter's +16. Type 118 fires eight at once from
   * the body centre along the dirX pairs, at 2000 per axis. Other shots start at an offset chosen
   * by the shot or shooter type, spawn as kind 10, and have vx negated if its sign differs from
   * the shooter's facing. Each shot takes enemy spec field 7 as its damage in +23.
   */
  private void fireShot(int slot) {
    int type = actorSlots[slot];
    int shot = actorSlots[slot + 16];
    int width = actorWidth[type];
    int dir = SorrowMIDlet.sign(actorSlots[slot + 21]);
    if (shot == 118) {
      int x = actorSlots[slot + 4];
      int y = actorSlots[slot + 5] - (actorHeight[type] >> 1);

      for (int d = 0; d < 16; d += 2) {
        int child;
        if ((child = spawnActor(shot, x, y, 10)) != -1) {
          setSlot(child, dirX[d] * 2000, 6);
          setSlot(child, dirX[d + 1] * 2000, 7);
          setSlot(child, lookupSpec(type, 7, 0), 23);
        }
      }

      return;
    }

    int x;
    int y;
    if (shot == -90) {
      x = actorSlots[slot + 4] + width * dir;
      y = actorSlots[slot + 5] - actorHeight[type] * 3 / 4;
      actorHeight[-90] = level.stepSize;
      actorWidth[-90] = level.stepSize << 1;
    } else if (shot == 128) {
      x = actorSlots[slot + 4] + width * dir * 5 / 6;
      y = actorSlots[slot + 5] - (actorHeight[type] << 1) / 3 + 1000;
    } else if (shot == 165) {
      x = actorSlots[slot + 4] + (width >> 1) * dir;
      y = actorSlots[slot + 5] - actorHeight[type] / 4;
    } else if (type == 47) {
      x = actorSlots[slot + 4] - (width >> 1);
      y = actorSlots[slot + 5] - (actorHeight[type] << 1) / 5;
      dir = -1;
    } else {
      x = actorSlots[slot + 4] + (width >> 2) * dir;
      y = actorSlots[slot + 5] - (actorHeight[type] >> 1);
    }

    int child;
    if ((child = spawnActor(shot, x, y, 10)) != -1) {
      setSlot(child, lookupSpec(type, 7, 0), 23);
      if (SorrowMIDlet.sign(actorSlots[child + 6]) != dir) {
        setSlot(child, -actorSlots[child + 6], 6);
      }

      setSlot(child, lookupSpec(type, 7, 0), 23);
    }
  }

  // interprets the move script of an actor from the given label up to an opcode >= 112
  private void runScript(int type, int label, int slot) {
    // Execution starts after the label's marker in the type's script and stops after the first
    // opcode of 112 or more, so the 127 of the next marker also ends it. Trigger +13 is cleared
    // first, so only a trigger op inside this label can arm one.
    byte[] moves = moveData;
    int start = frameOffsets[animIndex[type]];
    int pos = findMarker(moves, (short) label, start);
    actorSlots[slot + 13] = 0;
    int op;
    do {
      // Opcodes are read unsigned, and operands signed unless masked. Each case must consume
      // exactly its own operands to keep pos aligned with the stream.
      switch (op = moves[pos++] & 0xff) {
        case 1: {
          // Op 1 sets the motion mode in +9; some modes read further operands here, and the
          // movement code in updateActors then uses them every tick.
          byte motion = moves[pos++];
          actorSlots[slot + 9] = motion;
          // Modes 1, 3 and 5 keep the current speed but point it toward the hero.
          if (motion == 1 || motion == 3 || motion == 5) {
            int dx = heroX - actorSlots[slot + 4];
            int speed = actorSlots[slot + 6];
            actorSlots[slot + 6] = SorrowMIDlet.sign(dx) * SorrowMIDlet.abs(speed);
          }

          if (motion == 8) {
            // Speeds here are operand × tileSize / 128. Example: an operand of 32 with tileSize
            // 4096 gives 1024 per tick.
            int speed = moves[pos++] * level.tileSize >> 7;
            int dx = heroX - actorSlots[slot + 4];
            actorSlots[slot + 6] = SorrowMIDlet.sign(dx) * speed;
            int lift = midlet.random(speed >> 1);
            int dy = heroY - actorSlots[slot + 5];
            actorSlots[slot + 7] = SorrowMIDlet.sign(dy) * lift;
          }

          if (motion == 6 || motion == 7 || motion == 15) {
            byte steps = moves[pos++];
            byte radius = moves[pos++];
            byte next = moves[pos++];
            int distance = radius * level.tileSize;
            // Picks an even index, so sinTable[angle] and sinTable[angle + 1] form an (x, y) pair
            // scaled by 256. Each sign then flips on a random test, and mode 7 always puts the
            // target above the hero.
            int angle = (midlet.randomBits() % sinTable.length) & ~1;
            int targetOffsetX = sinTable[angle] * distance >> 8;
            int targetOffsetY = sinTable[angle + 1] * distance >> 8;
            actorSlots[slot + 24] = steps;
            if (midlet.randomBits() < 128) {
              targetOffsetX = -targetOffsetX;
            }

            if (midlet.randomBits() < 128) {
              targetOffsetY = -targetOffsetY;
            }

            if (motion == 7 && targetOffsetY > 0) {
              targetOffsetY = -targetOffsetY;
            }

            int targetX = heroX + targetOffsetX;
            int targetY = heroY - spriteHeight + targetOffsetY;
            actorSlots[slot + 25] = targetX;
            // Mode 15 keeps the actor's own spawn height as its target y.
            if (motion == 15) {
              actorSlots[slot + 26] = actorSlots[slot + 28];
            } else {
              actorSlots[slot + 26] = targetY;
            }

            // Arms trigger 56, so the script resumes at label next after steps ticks.
            actorSlots[slot + 13] = 56;
            actorSlots[slot + 14] = steps;
            actorSlots[slot + 15] = next;
          }

          if (motion == 11) {
            byte divisor = moves[pos++];
            int dx = (heroX - actorSlots[slot + 4]) / divisor;
            int dy = (heroY - midlet.random(spriteHeight) - actorSlots[slot + 5]) / divisor;
            // scale the aim vector up to a minimum speed
            for (int length = dx * dx + dy * dy; length > 0 && length < 1000000; length <<= 1) {
              dx <<= 1;
              dy <<= 1;
            }

            // Example of the doubling loop: dx 300 and dy 400 give 250000; one doubling makes 600,
            // 800 and 1000000, which ends the loop. A zero vector stays zero.
            actorSlots[slot + 6] = dx;
            actorSlots[slot + 7] = dy;
          }

          // Mode 17 stores the bob amplitude in whole tiles and the phase shift that updateActors
          // applies to the tick counter.
          if (motion == 17) {
            actorSlots[slot + 25] = moves[pos++] * level.tileSize;
            actorSlots[slot + 26] = moves[pos++];
          }

          // Mode 21 orbits: vx becomes the angle step, vy × 16 the radius growth, +25 a random
          // start angle, and +24 the radius, starting from 0.
          if (motion == 21) {
            actorSlots[slot + 6] = moves[pos++];
            actorSlots[slot + 7] = moves[pos++] << 4;
            actorSlots[slot + 25] = midlet.randomBits();
            actorSlots[slot + 24] = 0;
          }

          if (motion == 19) {
            actorSlots[slot + 30] = moves[pos++];
          }

          if (motion == 18) {
            actorSlots[slot + 25] = moves[pos++] << 4;
          }
          break;
        }
        case 32: {
          int speed = moves[pos++] * level.tileSize >> 7;
          actorSlots[slot + 6] = speed * SorrowMIDlet.sign(actorSlots[slot + 6]);
          break;
        }
        case 33:
          actorSlots[slot + 7] = moves[pos++] * level.tileSize >> 7;
          break;
        case 34:
          // Sets horizontal speed only when the actor is stopped. For kind 11 the sign follows the
          // hero's facing; otherwise it points at the hero. When the actor is already moving, the
          // operand is skipped so the stream stays aligned.
          if (actorSlots[slot + 6] == 0) {
            int speed = moves[pos++] * level.tileSize >> 7;
            if (actorSlots[slot + 12] == 11) {
              if (facing < 0) {
                speed = -speed;
              }
            } else if (heroX < actorSlots[slot + 4]) {
              speed = -speed;
            }

            actorSlots[slot + 6] = speed;
            break;
          }

          pos++;
          break;
        case 35:
          if (actorSlots[slot + 7] == 0) {
            actorSlots[slot + 7] = moves[pos++] * level.tileSize >> 7;
            break;
          }

          pos++;
          break;
        case 36:
          if (actorSlots[slot + 6] == 0) {
            int speed = moves[pos++] * level.tileSize >> 7;
            // A random horizontal speed between -speed and speed, applied only when stopped.
            actorSlots[slot + 6] = midlet.random(speed << 1) - speed;
            break;
          }

          pos++;
          break;
        case 37:
          // Stores +30, the offset in steps beside the hero that motion 19 turns around.
          actorSlots[slot + 30] = moves[pos++];
          break;
        case 38:
          actorSlots[slot + 31] = 1;
          break;
        case 39:
          actorSlots[slot + 37] = 1;
          break;
        case 47:
          // A non-zero +29 makes drawActors draw a 12-link trail, using its low nibble as the
          // frame.
          actorSlots[slot + 29] = moves[pos++];
          break;
        case 48:
          // Animation settings: first frame, frame count and shift, so each frame lasts 2^shift
          // ticks.
          actorSlots[slot + 18] = moves[pos++];
          actorSlots[slot + 19] = moves[pos++];
          actorSlots[slot + 20] = moves[pos++];
          break;
        case 51:
          // Arms trigger 51, which fires once the actor is lower than the hero, together with the
          // label to run.
          actorSlots[slot + 13] = 51;
          actorSlots[slot + 15] = moves[pos++];
          break;
        case 52:
          actorSlots[slot + 13] = op;
          break;
        case 53:
          // Random branch: if the low 7 random bits exceed the threshold operand, execution jumps
          // to the label in the next byte; otherwise that byte is skipped. Example: a threshold of
          // 96 jumps on 31 of the 128 values.
          if ((midlet.randomBits() & 0x7f) > moves[pos++]) {
            pos = findMarker(moves, (short) moves[pos], start);
            break;
          }

          pos++;
          break;
        case 54:
          // Delay in +22 of operand × 17 / 4 ticks, so 20 gives 85. Triggers wait until it reaches
          // 0.
          actorSlots[slot + 22] = moves[pos++] * 17 >> 2;
          break;
        case 55:
        case 57:
        case 61:
        case 62:
          // Arms a range trigger: +14 is the range in steps and +15 the label to run.
          actorSlots[slot + 13] = op;
          actorSlots[slot + 14] = moves[pos++];
          actorSlots[slot + 15] = moves[pos++];
          break;
        case 56:
          actorSlots[slot + 13] = 56;
          // Timer trigger: +14 counts down operand × 17 / 4 ticks.
          actorSlots[slot + 14] = moves[pos++] * 17 >> 2;
          actorSlots[slot + 15] = moves[pos++];
          break;
        case 58:
          actorSlots[slot + 13] = 58;
          actorSlots[slot + 15] = moves[pos++];
          break;
        case 59:
          actorSlots[slot + 13] = 59;
          actorSlots[slot + 15] = moves[pos++];
          break;
        case 60:
          // Unconditional jump to another label in the same script.
          pos = findMarker(moves, (short) moves[pos], start);
          break;
        case 63:
          actorSlots[slot + 13] = op;
          actorSlots[slot + 15] = moves[pos++];
          break;
        case 65:
          fireShot(slot);
          break;
        case 66:
          // Skips the second 66 of the 66,66 pair that loadLevelScript scans for, then reads the
          // shot type unsigned.
          pos++;
          actorSlots[slot + 16] = moves[pos++] & 0xff;
          break;
        case 67:
          // Fires a type-166 shot at once.
          actorSlots[slot + 16] = 166;
          fireShot(slot);
          break;
        case 81:
          // Frees the actor and returns straight away, so no later op writes into the freed slot.
          freeSlot(slot);
          return;
        case 82:
          // Spawns a kind-0 child at the actor's position, at most three per actor, counted in
          // +39. The child-type operand is skipped either way.
          if (actorSlots[slot + 39] < 3) {
            actorSlots[slot + 39]++;
            spawnActor(moves[pos] & 0xff, actorSlots[slot + 4], actorSlots[slot + 5], 0);
          }
          pos++;
          break;
        default:
          break;
      }
    } while (op < 112);
  }

  /**
   * Claims the first free slot, resets all 40 fields and places a new actor. Returns the slot's
   * base index, or -1 when all 30 slots are taken. In flags, the low nibble is the kind; 0x20 adds
   * half the type height to y; 0x40 keeps y instead of snapping to the floor (item kinds only);
   * 0x80 searches from the last slot down. Example: 141 = 0x8D is kind 13 searched from the end,
   * and 73 = 0x49 is kind 9 with y kept.
   */
  private int spawnActor(int type, int x, int y, int flags) {
    int frame = 0;
    int centered = flags & 0x20;
    int keepY = flags & 0x40;
    int first;
    int step;
    int end;
    if ((flags & 0x80) != 0) {
      first = 1160;
      step = -40;
      end = -40;
    } else {
      end = 1200;
      step = 40;
      first = 0;
    }

    int slot = -1;
    for (int index = first; index != end; index += step) {
      if (actorSlots[index] == 0 && actorSlots[index + 12] == 0) {
        slot = index;
        break;
      }
    }

    if (slot == -1) {
      return slot;
    }

    int kind = flags & 0xf;
    for (int field = 0; field < 40; field++) {
      actorSlots[slot + field] = 0;
    }

    actorSlots[slot] = type;
    setSlot(slot, kind, 12);
    // +24 starts at -1, the value testBox treats as having no pickup index.
    setSlot(slot, -1, 24);
    if (centered != 0) {
      y += actorHeight[type] >> 1;
    }

    // Kinds 1 to 9 are items. They use their kind's item frame size, put a value from their spec
    // table into +10 (drawn as their sheet frame), and snap to the floor under their left edge
    // unless flag 0x40 is set.
    if (kind != 12 && kind != 0 && kind != 10 && kind != 11 && kind != 13 && kind != 14) {
      if (kind == 5) {
        frame = lookupSpec(type, 4, 5);
      }

      if (kind == 6) {
        frame = lookupSpec(type, 11, 6);
      }

      if (kind == 7) {
        frame = lookupSpec(type, 11, 7);
      }

      if (kind == 8) {
        frame = lookupSpec(type, 11, 8);
      }

      if (kind == 9) {
        frame = lookupSpec(type, 3, 9);
      }

      int left = x - (itemWidth[kind] >> 1);
      if (keepY == 0) {
        y = level.findFloor(left, y, false);
      }

      setSlot(slot, left, 4);
      setSlot(slot, y, 5);
      setSlot(slot, frame, 10);
      setSlot(slot, itemWidth[kind], 35);
      setSlot(slot, itemHeight[kind], 36);
    } else {
      int posY = y;
      int posX = x;
      int script = frameOffsets[animIndex[type]];
      // a leading 80 in the move script gives the placement rule
      if (moveData[script + 1] == 80) {
        byte anchor;
        // Anchor 0 snaps to the floor found from one step higher. Type 77 is excluded and falls
        // through to the nibble branch with zero offsets.
        if ((anchor = moveData[script + 2]) == 0 && type != 77) {
          posY = level.findFloor(posX, posY - level.stepSize, false);
          posX -= actorWidth[type] >> 1;
        } else if (anchor == 1) {
          // Anchor 1 climbs a step at a time until a solid tile (bit 2) is found, or y reaches 0,
          // and then hangs the actor under it. A tile with bit 0x40 adds only half a step to the
          // base instead of a full step.
          for (; (level.tileAt(posX - level.stepSize, posY) & 2) == 0 && posY > 0; posY -= level.stepSize) {
          }

          int base;
          if ((level.tileAt(posX - level.stepSize, posY) & 0x40) != 0) {
            base = posY + (level.stepSize >> 1);
          } else {
            base = posY + level.stepSize;
          }

          posY = base - (level.stepSize >> 3) + actorHeight[type];
          posX -= actorWidth[type] >> 1;
        } else {
          // Other anchors are offsets in eighths of a tile: the high nibble moves left and the low
          // nibble moves down. Example: 0x24 moves 2/8 of a tile left and 4/8 down.
          posX -= level.tileSize * (anchor >> 4 & 0xf) >> 3;
          posY += level.tileSize * (anchor & 0xf) >> 3;
        }
      }

      setSlot(slot, posX, 4);
      setSlot(slot, posY, 5);
      // +27 and +28 keep the spawn point as the origin used by trails, orbits and bobbing.
      setSlot(slot, posX, 27);
      setSlot(slot, posY, 28);
      if (type <= 113) {
        setSlot(slot, lookupSpec(type, 3, 0), 3);
        setSlot(slot, lookupSpec(type, 7, 0), 23);
      } else if (type == 129 && kind == 10) {
        setSlot(slot, 1, 3);
      }

      // Label 112 is each script's entry point, where motion, animation and triggers are first
      // set.
      runScript(type, 112, slot);
      int half;
      int hitWidth;
      // When half the width exceeds one step, the hit box covers only the middle two thirds.
      // Example: width 6000 with step 1000 gives half 3000, hitWidth 2000, an inset +33 of 1000
      // and a box width of 4000.
      if ((half = actorWidth[type] >> 1) > level.stepSize) {
        hitWidth = (half << 1) / 3;
      } else {
        hitWidth = half;
      }

      setSlot(slot, half - hitWidth, 33);
      setSlot(slot, hitWidth << 1, 35);
      int hitHeight = actorHeight[type];
      if (type == 89 || type == 111) {
        hitHeight = (hitHeight << 1) / 3;
      }

      setSlot(slot, hitHeight, 36);
    }

    return slot;
  }

  /**
   * Runs once per frame: first spawns due records from the level script, then advances every
   * occupied slot. Always returns true.
   */
  final boolean updateActors() {
    int spawnX = 0;
    int spawnY = 0;
    int[] entry = new int[4];
    // Leaving this block early with break scan skips all spawning for the frame, but the per-slot
    // update below still runs.
    scan: {
      if (timedSpawnType != 0) {
        spawnCountdown--;
        if (spawnCountdown < 0) {
          switch (timedSpawnType) {
            // Type 16 tries a random column inside the view. It spawns only when that column's
            // floor matches the centre column's floor and the point is at least two tiles from the
            // hero; otherwise the whole spawn pass is skipped this frame.
            case 16: {
              spawnCountdown = 30;
              spawnY = level.mapHeight - level.tileSize;
              int centerFloor = level.findFloor(level.mapWidth >> 1, spawnY, false);
              spawnX = midlet.random(level.jumpRange) * level.tileSize + (level.tileSize >> 1) + level.viewX;
              if (level.findFloor(spawnX, spawnY, false) == centerFloor
                  && SorrowMIDlet.abs(spawnX - heroX) >= level.tileSize << 1) {
                break;
              }
              break scan;
            }
            case 44:
              // Type 44 comes every 60 ticks at a random height, entering at the left of the view,
              // or 65536 units further right when the hero is in the left half of the map.
              spawnCountdown = 60;
              spawnY = level.viewY + midlet.random(GameHost.hudHeight);
              spawnX = level.viewX + level.stepSize;
              if (heroX < level.mapWidth >> 1) {
                spawnX = level.viewX - level.stepSize + 65536;
              }
              break;
            default:
              break;
          }

          spawnActor(timedSpawnType, spawnX, spawnY, 0);
        }
      }

      int scriptIndex = 0;
      int pos = parseOp(scriptPos, entry);
      // scriptIndex counts records in the same order loadLevelScript did, so
      // visitFlags[scriptIndex] always refers to the same record.
      while (pos != -1) {
        int width;
        int height = width = level.tileSize;
        int type = entry[2];
        int kind = entry[3];
        if (type != -1) {
          // Kind-0 records wait until their sprite is loaded, and use its frame size for the view
          // test.
          if (entry[3] == 0) {
            if ((width = actorWidth[type]) != 0) {
              height = actorHeight[type];
            } else {
              type = -1;
            }
          }

          int typeIndex;
          // Types listed in typeCodes stay gone once their bit is set in GameHost.unlocked; the
          // bit is set when such an actor is killed.
          if ((typeIndex = findTypeIndex(type)) >= 0 && (GameHost.unlocked & 1 << typeIndex) != 0) {
            type = -1;
          }
        }

        if (type != -1 && visitFlags[scriptIndex] == 0) {
          int x;
          int y;
          if (type == 156) {
            x = level.mapWidth >> 1;
            int middleY = level.mapHeight >> 1;
            y = level.findFloor(x, middleY, false);
          } else if (type == 148 && GameHost.worldId != 5) {
            x = level.mapWidth >> 1;
            y = level.mapHeight >> 1;
          } else {
            int cellX = entry[0] << 4;
            int cellY = entry[1] << 4;
            if (GameHost.worldId == 7 && GameHost.levelId == 35) {
              cellX += 8;
            }

            // Cell coordinates are in half tiles, and x is centred in its cell. Example: cell (3,
            // 5) with tileSize 4000 gives x = 48 × 4000 / 32 + 2000 = 8000 and y = 10000.
            x = (cellX * level.tileSize >> 5) + (level.tileSize >> 1);
            y = cellY * level.tileSize >> 5;
          }

          // A record spawns only once its box reaches the view; type 148 spawns regardless.
          if (isOutsideView(x, y, width, height) == 0 || type == 148) {
            if (kind >= 1 && kind <= 4 && getName(type, kind) == null) {
              // A kind 1 to 4 item without a name ends the record scan for this frame.
              break;
            }

            int slot;
            if ((slot = spawnActor(type, x, y, kind)) != -1) {
              switch (type) {
                case 47:
                  // Type 47 keeps its three part slots in bossParts 0 to 2; the main actor's
                  // update moves them every tick.
                  bossParts = new int[12];
                  SorrowMIDlet.clearInts(bossParts);
                  bossParts[0] = spawnActor(134, 0, 0, 0);
                  bossParts[1] = spawnActor(135, 0, 0, 0);
                  bossParts[2] = spawnActor(136, 0, 0, 0);
                  break;
                case 83: {
                  int bossWidth = actorWidth[83];
                  // Type 83 starts its part cycle at 60, deals no contact damage, and uses a box
                  // half its width wide, inset by a quarter.
                  bossParts = new int[9];
                  SorrowMIDlet.clearInts(bossParts);
                  bossParts[1] = 60;
                  setSlot(slot, 0, 23);
                  setSlot(slot, bossWidth >> 1, 35);
                  setSlot(slot, bossWidth >> 2, 33);
                  break;
                }
                default:
                  break;
              }

              visitFlags[scriptIndex] = 1;
              if (kind == 12) {
                actorSlots[slot + 27] = 0;
                int floorY;
                // Kind-12 actors move down one step at a time while the tile three steps above
                // them stays solid.
                for (floorY = actorSlots[slot + 5]; (level.tileAt(x - level.stepSize, floorY - level.stepSize * 3) & 2) != 0
                    && floorY < 8388607; floorY += level.stepSize) {
                }

                if (GameHost.levelId == 47 && GameHost.worldId == 7) {
                  for (; (level.tileAt(x - level.stepSize, floorY + level.stepSize) & 2) != 0 && floorY > 0; floorY -= level.stepSize) {
                  }
                }

                actorSlots[slot + 5] = floorY;
              }

              // Kind 1 to 4 items the hero already holds are removed at once.
              if (kind >= 1 && kind <= 4 && hasStatus(type, kind) != 0) {
                freeSlot(slot);
              }

              if (kind >= 5 && kind <= 9) {
                // Reads byte 6 at the position parseOp returned, where loadLevelScript wrote the
                // pickup number. Pickups already collected in this room, recorded as bits of
                // level.spawnedMask, are removed; others keep their number in +24 until collected.
                byte pickup = levelScript[pos + 6];
                if (GameHost.roomIndex == 25) {
                  actorSlots[slot + 5] = actorSlots[slot + 5] + (level.tileSize << 1);
                }

                if ((level.spawnedMask[GameHost.roomIndex] & 1 << pickup) == 0) {
                  actorSlots[slot + 24] = pickup;
                } else {
                  freeSlot(slot);
                }
              }
            }
          }
        }

        pos = parseOp(pos, entry);
        scriptIndex++;
      }

      // With auto spawn on and flag bit 30 clear, a type-156 event marker (kind 14) is placed on
      // the central floor, and eventEntry 30 selects its levelPlan entry.
      if (eventEntry == 0) {
        if (GameHost.autoSpawn && (GameHost.flags & 0x40000000) == 0) {
          eventEntry = 30;
        }

        if (eventEntry != 0) {
          int centerX = level.mapWidth >> 1;
          spawnActor(156, centerX, level.findFloor(centerX, level.mapHeight >> 1, false), 14);
        }
      }

      if (eventEntry != 0 && actorWidth[156] == 0) {
        loadSprite(14, 156, 0);
      }
    }

    for (int slot = 0; slot <= 1160; slot += 40) {
      int type = actorSlots[slot];
      int kind = actorSlots[slot + 12];
      // A slot is live when its type or its kind is non-zero.
      if (type != 0 || kind != 0) {
        switch (kind) {
          case 0:
          case 10:
          case 11:
          case 12:
          case 13: {
            if (type != 0) {
              int outside = isOutsideView(actorSlots[slot + 4], actorSlots[slot + 5], actorWidth[type], actorHeight[type]);
              actorSlots[slot + 1] = outside;
              // Off-screen actors skip their update for this frame. Only types 16, 164, 131 and 44
              // and kinds 10 and 11 are freed instead; kind 13 and type 148 go on updating.
              if (outside != 0 && (kind == 0 || kind == 12 || kind == 11 || kind == 10) && type != 148) {
                if (type != 16 && type != 164 && kind != 11 && kind != 10 && type != 131 && type != 44) {
                  break;
                }

                freeSlot(slot);
                break;
              }

              if (type == 155 && SorrowMIDlet.abs(actorSlots[slot + 4] - heroX) > 17000) {
                alarmPlayed = false;
              }

              // +8 counts ticks for animation and timers, and +22 counts down to 0 and stays
              // there.
              actorSlots[slot + 8]++;
              int delay = actorSlots[slot + 22];
              if (--delay >= 0) {
                actorSlots[slot + 22] = delay;
              }

              // Type 47 repositions its parts every tick. The head sits on the body; the arm
              // swings around a point a quarter height up by the angle in bossParts[3]; the hand
              // sits at the arm's end and stores that pivot as its origin. The arm shares the
              // body's damage.
              if (type == 47) {
                int bossX = actorSlots[slot + 4];
                int bossY = actorSlots[slot + 5];
                int damage = actorSlots[slot + 23];
                int head = bossParts[0];
                setSlot(head, bossX, 4);
                setSlot(head, bossY, 5);
                int armY = bossY - (actorHeight[47] >> 2);
                int arm = bossParts[1];
                int angle = bossParts[3];
                int armOffsetX = (-(SorrowMIDlet.cos(angle) * 10000) >> 12) - (actorWidth[135] >> 1);
                int armOffsetY = -(midlet.sin(angle) * 10000) >> 12;
                setSlot(arm, bossX + armOffsetX, 4);
                setSlot(arm, armY + armOffsetY, 5);
                setSlot(arm, damage, 23);
                int hand = bossParts[2];
                setSlot(hand, bossX + armOffsetX + (actorWidth[135] >> 1), 4);
                setSlot(hand, armY + armOffsetY - (actorHeight[135] >> 1), 5);
                setSlot(hand, bossX, 27);
                setSlot(hand, armY, 28);
                setSlot(hand, 16, 29);
                // Swing cycle: the angle rises by bossParts[5] until it passes 1342177280, then
                // falls at -33554432 and shakes the screen. Below 0 it rests, and after 40 ticks
                // it rises again at 268435456.
                bossParts[3] += bossParts[5];
                if (bossParts[5] > 0) {
                  if (bossParts[3] > 1342177280) {
                    bossParts[5] = -33554432;
                    level.shakeTimer = 25;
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
                // Type 83 stays at y 0 until flag bit 30 is set; after that it sits at the map
                // centre, three quarters of the way down.
                if (type == 83) {
                  int dir = 1;
                  int centerX = level.mapWidth >> 1;
                  if ((GameHost.flags & 0x40000000) == 0) {
                    setSlot(slot, 0, 5);
                  } else {
                    int baseY = level.mapHeight * 3 / 4;
                    // Every 46 ticks it drops a type-152 projectile with damage 200.
                    bossParts[0]--;
                    if (bossParts[0] < 0) {
                      bossParts[0] = 45;
                      int drop;
                      if ((drop = spawnActor(152, centerX, baseY - 14000, 10)) >= 0) {
                        setSlot(drop, 200, 23);
                      }
                    }

                    setSlot(slot, centerX, 4);
                    setSlot(slot, baseY, 5);
                    setSlot(slot, 1, 32);
                    // bossParts[1] counts down from 60. At 30, a type-153 part appears at the
                    // hero's x, two tiles from the top. At 15, five type-154 parts stack upward
                    // from the floor beneath it. Below 0, all of them are freed and the cycle
                    // restarts.
                    bossParts[1]--;
                    if (bossParts[1] == 30) {
                      int part;
                      if ((part = spawnActor(153, heroX, level.tileSize << 1, 0)) > 0) {
                        bossParts[2] = part;
                        setSlot(bossParts[2], 200, 23);
                      }
                    } else if (bossParts[1] == 15) {
                      int partY = level.findFloor(centerX, baseY, false);
                      int spacing = actorHeight[154] - 1000;
                      for (int part = 0; part < 5; part++) {
                        int child;
                        if ((child = spawnActor(154, actorSlots[bossParts[2] + 4], partY, 0)) > 0) {
                          bossParts[part + 3] = child;
                          setSlot(bossParts[part + 3], 200, 23);
                        }

                        partY -= spacing;
                      }
                    } else if (bossParts[1] < 0) {
                      bossParts[1] = 60;
                      freeSlot(bossParts[2]);
                      for (int part = 0; part < 5; part++) {
                        freeSlot(bossParts[part + 3]);
                      }
                    }
                  }

                  // The parts' facing follows the parity of the host seed.
                  if ((gameHost.seed & 1) != 0) {
                    dir = -1;
                  }

                  if (bossParts[2] != 0) {
                    setSlot(bossParts[2], dir, 21);
                  }

                  if (bossParts[3] != 0) {
                    for (int part = 0; part < 5; part++) {
                      setSlot(bossParts[part + 3], dir, 21);
                    }
                  }
                } else if (type == 16 && actorSlots[slot + 8] % 10 == 0) {
                  // Type 16 emits a kind-13 type-137 effect every 10 ticks.
                  spawnActor(137, actorSlots[slot + 4], actorSlots[slot + 5], 13);
                }
              }

              int x = actorSlots[slot + 4];
              int vx = actorSlots[slot + 6];
              int y = actorSlots[slot + 5];
              int vy = actorSlots[slot + 7];
              int oldX = x;
              int oldY = y;
              int rightEdge = level.mapWidth - (level.stepSize >> 1);
              int motion = actorSlots[slot + 9];
              boolean walker = false;
              int newX = x + vx;
              int newY = y + vy;
              // While the hurt counter +38 runs, the actor moves at a quarter of its speed.
              if (actorSlots[slot + 38] != 0) {
                actorSlots[slot + 38]--;
                newX = oldX + (vx >> 2);
                newY = oldY + (vy >> 2);
              }

              // Type 77 falls with gravity 96 until it reaches the floor.
              if (actorSlots[slot] == 77) {
                int floor = level.findFloor(newX, newY, false);
                if (newY < floor) {
                  vy += 96;
                } else {
                  vy = 0;
                  newY = floor;
                }
              }

              // Motion 21 orbits the origin (+27, +28): each tick vx turns the angle and vy grows
              // the radius, and the sin and cos results are scaled back with >> 12.
              if (motion == 21) {
                int angle = actorSlots[slot + 25] + vx;
                actorSlots[slot + 25] = angle;
                int radius = actorSlots[slot + 24] + vy;
                actorSlots[slot + 24] = radius;
                int cos = SorrowMIDlet.cos(angle << 24);
                int sin = midlet.sin(angle << 24);
                newX = (cos * radius >> 12) + actorSlots[slot + 27];
                newY = (sin * radius >> 12) + actorSlots[slot + 28];
              }

              // Motion 20 reverses its vertical speed on a solid tile two steps below it or
              // sixteen steps above it.
              if (motion == 20) {
                byte below = level.tileAt(newX, newY + (level.stepSize << 1));
                byte above = level.tileAt(newX, newY - (level.stepSize << 4));
                if ((below & 2) != 0 || (above & 2) != 0) {
                  vy = -vy;
                  newY += vy;
                }
              }

              // Motion 17 bobs around the origin's height, with amplitude +25 and phase equal to
              // the tick counter shifted left by +26.
              if (motion == 17) {
                newY = actorSlots[slot + 28]
                    + (SorrowMIDlet.cos(actorSlots[slot + 8] << actorSlots[slot + 26]) * actorSlots[slot + 25] >> 12);
              }

              // Motion 19 turns back whenever it moves away from the point +30 steps beside the
              // hero.
              if (motion == 19 && SorrowMIDlet.sign(actorSlots[slot + 4] - heroX
                  - actorSlots[slot + 30] * level.stepSize) == SorrowMIDlet.sign(vx)) {
                vx = -vx;
              }

              // Motion 18 accelerates by +25 on both axes toward the hero's mid-body.
              if (motion == 18) {
                vy += SorrowMIDlet.sign(heroY - (spriteHeight >> 1) - newY) * actorSlots[slot + 25];
                vx += SorrowMIDlet.sign(heroX - newX) * actorSlots[slot + 25];
              }

              // Motion 16 reflects off solid tiles: vertically when both side neighbours are also
              // solid, otherwise horizontally. It then moves back by twice its velocity to leave
              // the tile.
              if (motion == 16 && (level.tileAt(newX, newY) & 2) != 0) {
                if ((level.tileAt(newX - level.stepSize, newY) & 2) != 0
                    && (level.tileAt(newX + level.stepSize, newY) & 2) != 0) {
                  vy = -vy;
                  newY += vy << 1;
                } else {
                  vx = -vx;
                  newX += vx << 1;
                }
              }

              if (motion == 10) {
                newX = oldX;
                newY = oldY;
              }

              // Motion 9 falls with gravity 384 per tick.
              if (motion == 9) {
                vy += 384;
              }

              // Motion 1 sticks to the floor found from one step above, and stops when that floor
              // lies above its current height.
              if (motion == 1) {
                int floor;
                if ((floor = level.findFloor(newX, newY - level.stepSize, false)) < newY) {
                  vx = 0;
                }

                newY = floor;
              }

              // Motion 12 walks the floor. It steps up onto floors at most a tile higher, turns
              // back at anything higher or where no floor is found, and falls at 48 per tick while
              // above the floor.
              if (motion == 12) {
                int floor = level.findFloor(newX, newY, false);
                if (newY - floor <= level.tileSize && floor != Integer.MAX_VALUE) {
                  if (newY - floor > level.stepSize) {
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

              // Motion 13 turns when the tile one width ahead is solid.
              if (motion == 13) {
                int reach = actorWidth[actorSlots[slot]];
                int probeX = newX + reach;
                if (vx < 0) {
                  probeX = newX - reach;
                }

                if ((level.tileAt(probeX, newY) & 2) != 0) {
                  vx = -vx;
                  newX += vx << 1;
                }
              }

              // Breaking out of move skips the write-back when a walker has just been freed.
              move: {
                // Motion 2 follows floors within a tile of its height inside the map. Otherwise it
                // turns and moves back four times its speed, and it is freed if that still finds
                // no floor.
                if (motion == 2) {
                  walker = true;
                  int floor = level.findFloor(newX, newY, false);
                  if (SorrowMIDlet.abs(newY - floor) <= level.tileSize && newX >= 0 && newX <= rightEdge) {
                    newY = floor;
                  } else {
                    vx = -vx;
                    newX += vx << 2;
                    if (SorrowMIDlet.abs(newY - level.findFloor(newX, newY, false)) > level.tileSize) {
                      freeSlot(slot);
                      break move;
                    }
                  }
                }

                // Motions 3 to 5 need the floor at exactly their height, probed a quarter width
                // ahead for type 29 and in world 9. They turn at edges, and are freed when even
                // the turned probe fails.
                if (motion == 3 || motion == 5 || motion == 4) {
                  walker = true;
                  int lookAhead;
                  if (actorSlots[slot] == 29) {
                    lookAhead = (actorWidth[actorSlots[slot]] >> 2) * SorrowMIDlet.sign(vx);
                  } else if (GameHost.worldId == 9) {
                    lookAhead = (actorWidth[actorSlots[slot]] >> 2) * SorrowMIDlet.sign(vx);
                  } else {
                    lookAhead = 0;
                  }

                  if (level.findFloor(newX + lookAhead, newY - level.stepSize, false) != newY || newX < 0
                      || newX > rightEdge) {
                    vx = -vx;
                    newX += vx << 2;
                    lookAhead = -lookAhead;
                  }

                  if (level.findFloor(newX + lookAhead, newY - level.stepSize, false) != newY) {
                    freeSlot(slot);
                  }
                }

                if (motion == 14) {
                  int towardHero;
                  if (heroX > newX) {
                    towardHero = 1;
                  } else {
                    towardHero = -1;
                  }

                  actorSlots[slot + 21] = towardHero;
                  vx = 0;
                }

                if (motion == 15 || motion == 7 || motion == 6) {
                  if (motion == 15) {
                    actorSlots[slot + 26] = actorSlots[slot + 28];
                  }

                  int targetX = actorSlots[slot + 25];
                  int targetY = actorSlots[slot + 26];
                  int steps = actorSlots[slot + 24];
                  // Motions 6, 7 and 15 cover 1/steps of the remaining distance each tick, clamped
                  // to one step, or to a sixteenth of a step below 30 fps. Example: 8000 away with
                  // steps 4 gives 2000, clamped to a 1000 step.
                  int stepX = (targetX - newX) / steps;
                  int stepY = (targetY - newY) / steps;
                  int maxStep = level.stepSize;
                  if (gameHost.frameRate < 30) {
                    maxStep >>= 4;
                  }

                  vx = SorrowMIDlet.clamp(stepX, -maxStep, maxStep);
                  vy = SorrowMIDlet.clamp(stepY, -maxStep, maxStep);
                }

                // A hurt walker turns toward the hero.
                if (walker && actorSlots[slot + 38] != 0 && SorrowMIDlet.sign(heroX - newX) != SorrowMIDlet.sign(vx)) {
                  vx = -vx;
                }

                actorSlots[slot + 4] = newX;
                actorSlots[slot + 5] = newY;
                actorSlots[slot + 6] = vx;
                actorSlots[slot + 7] = vy;
                // Facing in +21 changes only while the actor moves, so a stopped actor keeps its
                // last direction.
                if (vx != 0) {
                  actorSlots[slot + 21] = vx;
                }
              }

              int ticks = actorSlots[slot + 8];
              int frameWord = actorSlots[slot + 11];
              int startFrame = actorSlots[slot + 18];
              int frameCount = actorSlots[slot + 19];
              int frameShift = actorSlots[slot + 20];
              isLastFrame = false;
              int frame;
              if (frameCount == 0) {
                frame = startFrame;
              } else {
                // Example: start 2, count 4 and shift 1 at tick 9 give 2 + (9 >> 1) % 4 = 2.
                frame = startFrame + (ticks >> frameShift) % frameCount;
              }

              if (frame == startFrame + frameCount - 1) {
                // 255 >> (8 - shift) masks the low shift bits, and all ones marks the last tick of
                // a frame. Example: shift 2 gives mask 3.
                int mask = 255 >> 8 - frameShift;
                if ((ticks & mask) == mask) {
                  isLastFrame = true;
                }
              }

              // Only the low byte of +11 holds the frame.
              actorSlots[slot + 11] = frameWord & ~0xff | frame;
              int current = actorSlots[slot];
              int trigger = actorSlots[slot + 13];
              // Triggers wait for the delay in +22. Each one that fires runs label +15 and
              // restarts the tick counter, so the new animation begins at its first frame.
              if (actorSlots[slot + 22] <= 0) {
                if (trigger == 56) {
                  actorSlots[slot + 14]--;
                  if (actorSlots[slot + 14] <= 0) {
                    runScript(current, actorSlots[slot + 15], slot);
                    actorSlots[slot + 8] = 0;
                  }
                }

                if (trigger == 57) {
                  int range = actorSlots[slot + 14];
                  int rangeSquared = range * range;
                  // Trigger 57 compares squared distance in steps. Example: range 5 fires at 3
                  // steps on each axis (18 < 25) but not at 4 and 3 (25).
                  int dx = (actorSlots[slot + 4] - heroX) / level.stepSize;
                  int dy = (actorSlots[slot + 5] - heroY) / level.stepSize;
                  if (dx * dx + dy * dy < rangeSquared) {
                    runScript(current, actorSlots[slot + 15], slot);
                    actorSlots[slot + 8] = 0;
                  }
                }

                // Trigger 61 fires within +14 steps vertically; 62 fires within +14 steps
                // horizontally.
                if (trigger == 61) {
                  int range = actorSlots[slot + 14] * level.stepSize;
                  if (SorrowMIDlet.abs(actorSlots[slot + 5] - heroY) < range) {
                    runScript(current, actorSlots[slot + 15], slot);
                    actorSlots[slot + 8] = 0;
                  }
                }

                if (trigger == 62) {
                  int range = actorSlots[slot + 14] * level.stepSize;
                  if (SorrowMIDlet.abs(actorSlots[slot + 4] - heroX) < range) {
                    runScript(current, actorSlots[slot + 15], slot);
                    actorSlots[slot + 8] = 0;
                  }
                }

                // Trigger 55 fires when the hero is within range on the side the actor faces.
                if (trigger == 55) {
                  int range = actorSlots[slot + 14] * level.stepSize;
                  int dx = actorSlots[slot + 4] - heroX;
                  if (SorrowMIDlet.abs(dx) < range && SorrowMIDlet.sign(dx) != SorrowMIDlet.sign(actorSlots[slot + 21])) {
                    runScript(current, actorSlots[slot + 15], slot);
                    actorSlots[slot + 8] = 0;
                  }
                }

                // Trigger 51 fires once the actor is lower than the hero; 63 fires once it is
                // below the floor found a tile and a step above groundY.
                if (trigger == 51 && actorSlots[slot + 5] > heroY) {
                  runScript(current, actorSlots[slot + 15], slot);
                  actorSlots[slot + 8] = 0;
                }

                if (trigger == 63) {
                  int actorX = actorSlots[slot + 4];
                  if (actorSlots[slot + 5] > level.findFloor(actorX, level.groundY - level.tileSize - level.stepSize, false)) {
                    runScript(current, actorSlots[slot + 15], slot);
                    actorSlots[slot + 8] = 0;
                  }
                }

                // Trigger 52 frees the actor once it leaves the view; 59 fires at the end of the
                // animation cycle.
                if (trigger == 52 && actorSlots[slot + 1] != 0) {
                  freeSlot(slot);
                }

                if (trigger == 59 && isLastFrame) {
                  runScript(current, actorSlots[slot + 15], slot);
                  actorSlots[slot + 8] = 0;
                }
              }

              // Kind-11 shots test their box with the damage in +23 and are freed when the test
              // returns a positive value.
              if (kind == 11) {
                int boxWidth = actorSlots[slot + 35];
                int boxHeight = actorSlots[slot + 36];
                if (testBox(actorSlots[slot + 4] - (boxWidth >> 1), actorSlots[slot + 5] - boxHeight, boxWidth,
                    boxHeight, actorSlots[slot + 23]) > 0) {
                  freeSlot(slot);
                }
              }
            }
            break;
          }
          // Kind-14 event markers show their levelPlan frame. The first time the hero comes within
          // 15000 horizontally, the event's flag bit is set, the event runs, and the marker may be
          // removed or replaced by a type-61 kind-6 item.
          case 14: {
            setSlot(slot, (levelPlan[eventEntry << 1] & 0xf) - 1, 11);
            if ((GameHost.flags & 1 << eventEntry) == 0 && SorrowMIDlet.abs(actorSlots[slot + 4] - heroX) < 15000) {
              GameHost.flags |= 1 << eventEntry;
              gameHost.triggerEvent((byte) (levelPlan[eventEntry << 1] >> 4 & 0xf), 0);
              switch (levelPlan[(eventEntry << 1) + 1]) {
                case 1:
                  freeSlot(slot);
                  break;
                case 2:
                  spawnActor(61, actorSlots[slot + 4] + 2000, actorSlots[slot + 5], 6);
                  freeSlot(slot);
                  break;
                default:
                  break;
              }
            }
            break;
          }
          // Items fall with gravity 384 per tick and are held at the floor.
          default: {
            int floor = level.findFloor(actorSlots[slot + 4], actorSlots[slot + 5], false);
            int y = actorSlots[slot + 5];
            int vy = actorSlots[slot + 7];
            vy += 384;
            int newY = y + vy;
            if (floor < newY) {
              newY = floor;
            }

            actorSlots[slot + 7] = vy;
            actorSlots[slot + 5] = newY;
            break;
          }
        }
      }
    }

    return true;
  }

  // reads one 8-byte spawn record; entry gets cell x, cell y, type and kind
  private int parseOp(int pos, int[] entry) {
    // -2 is returned after a spawnRules record, so the following call ends the walk.
    if (pos == -2) {
      return -1;
    }

    // At the 127,127 terminator, one extra record from spawnRules may be emitted for the current
    // level and world; otherwise the walk ends.
    if (levelScript[pos] == 127 && levelScript[pos + 1] == 127) {
      for (int rule = 0; rule < spawnRules.length; rule += 6) {
        if (GameHost.levelId == spawnRules[rule] && GameHost.worldId == spawnRules[rule + 1]) {
          entry[0] = spawnRules[rule + 2] & 0xff;
          entry[1] = spawnRules[rule + 3] & 0xff;
          entry[3] = spawnRules[rule + 4] & 0xff;
          entry[2] = spawnRules[rule + 5] & 0xff;
          return -2;
        }
      }

      return -1;
    }

    int kind = 0;
    // Record layout: byte 0 is cell x, 1 cell y, 2 the op, 3 a type or size key, 4 and 5 a
    // big-endian value, 6 the pickup number written by loadLevelScript, and 7 an extra byte.
    int value = ((levelScript[pos + 4] & 0xff) << 8) + (levelScript[pos + 5] & 0xff);
    int extra = levelScript[pos + 7] & 0xff;
    entry[0] = levelScript[pos];
    entry[1] = levelScript[pos + 1];
    int type = -1;
    byte op;
    switch (op = levelScript[pos + 2]) {
      case 0:
        break;
      case 1:
        // Op 1 holds a type byte remapped through sheetIndex, followed by fixed adjustments of
        // type or cell for particular worlds and levels.
        type = levelScript[pos + 3];
        if (sheetIndex[type] != -1) {
          type = sheetIndex[type];
        }

        if (GameHost.worldId == 9 && GameHost.levelId == 23 && type != 8) {
          type = 8;
        }

        if (type == 67 && GameHost.worldId == 7 && GameHost.levelId == 0) {
          entry[1] += 6;
        }

        if (type == 92 && GameHost.worldId == 6 && (GameHost.levelId == 28 || GameHost.levelId == 26)) {
          entry[0] -= 2;
        }

        if (type == 7 && GameHost.worldId == 1 && GameHost.levelId == 10) {
          entry[0] += 2;
        }

        if (type == 75 && GameHost.worldId == 5 && GameHost.levelId == 3) {
          entry[0]--;
        }

        if (type == 42 && GameHost.worldId == 4 && GameHost.levelId == 17 && entry[1] == 29) {
          entry[0]++;
        }

        if (GameHost.worldId == 4 && GameHost.levelId == 1) {
          if (type == 73) {
            entry[0]--;
          } else {
            entry[0]++;
          }
        }

        if (type == 72 && GameHost.worldId == 3 && GameHost.levelId == 7) {
          entry[1] += 2;
        }

        if (type == 53 && GameHost.worldId == 7 && GameHost.levelId == 37) {
          entry[1] += 12;
        }

        if (GameHost.worldId == 0 && GameHost.levelId == 39) {
          type = 34;
        }

        if (GameHost.worldId == 7 && (GameHost.levelId == 54 || GameHost.levelId == 16 || GameHost.levelId == 55)) {
          type = -1;
        }
        break;
      case 2:
        // Op 2 special records: code 10 spawns type value only once bit extra of GameHost.unlocked
        // is set; 23 places type 148; 32 places an event marker for levelPlan entry value while
        // its flag bit is clear. Other codes spawn nothing.
        switch (type = levelScript[pos + 3]) {
          case 10:
            type = -1;
            if ((GameHost.unlocked & 1 << extra) != 0) {
              type = value;
              kind = 0;
            }
            break;
          case 23:
            type = 148;
            break;
          case 32:
            if ((GameHost.flags & 1 << value) == 0 && levelPlan[value << 1] != 0) {
              // Side effect: the marker's entry index becomes eventEntry.
              eventEntry = (byte) value;
              type = 156;
              kind = 14;
            }
            break;
          default:
            type = -1;
            break;
        }
        break;
      default: {
        if (GameHost.worldId == 2 && GameHost.levelId == 5) {
          entry[0]++;
        }

        // Other ops take value as the type. Op 3 makes a kind-12 type 114. Otherwise sizeClass
        // gives the kind, the extra byte becomes the type for size key 1 and for item kinds 1 to
        // 4, and typeOverrides may override both.
        int sizeKey = levelScript[pos + 3] & 0xff;
        type = value;
        if (op != 3) {
          if (sizeKey == 1) {
            type = extra;
          }

          if ((kind = sizeClass(sizeKey, type)) >= 1 && kind <= 4) {
            type = extra;
          }

          for (int rule = 0; rule < typeOverrides.length; rule += 4) {
            if (GameHost.levelId == typeOverrides[rule] && GameHost.worldId == typeOverrides[rule + 1]) {
              kind = typeOverrides[rule + 2];
              type = typeOverrides[rule + 3];
            }
          }
          break;
        }

        kind = 12;
        type = 114;
        if (GameHost.worldId == 7 && (GameHost.levelId == 16 || GameHost.levelId == 55)) {
          entry[1]--;
        }
        break;
      }
    }

    entry[2] = type;
    entry[3] = kind;
    pos += 8;
    if (GameHost.levelId == 2 && GameHost.worldId == 5 && type == 75) {
      entry[0]--;
    }

    // A record whose end would reach the padded tail ends the walk, and callers then ignore this
    // entry.
    if (pos + 8 >= scriptLength) {
      return -1;
    }

    return pos;
  }

  /**
   * Walks the records once at level start. It loads sprites for types that will spawn, remembers a
   * timed spawner, preloads multi-part and shot sprites, numbers the pickups, and counts records
   * into recordCount. It needs scriptPos set by startLevel.
   */
  final void loadLevelScript() {
    short room = GameHost.roomIndex;
    int pickupIndex = 0;
    int[] entry = new int[4];
    GameHost.midlet.setStatus("");
    int pos = parseOp(scriptPos, entry);

    while (pos != -1) {
      int type;
      if ((type = entry[2]) != -1) {
        int kind;
        switch (kind = entry[3]) {
          case 0:
          case 14: {
            loadSprite(0, type, 0);
            switch (type) {
              case 16:
                loadSprite(13, 137, 0);
                // falls through: type 16 is also a timed spawner
              case 44:
                // Only one timed spawner is kept; a later one replaces an earlier one.
                timedSpawnType = type;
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

            // Searches the type's move script for a 66,66,type sequence to preload the shot it
            // fires; reaching 127,127 first means there is none.
            int script = frameOffsets[animIndex[type]];
            int child;
            while (true) {
              if (moveData[script + 1] == 127 && moveData[script] == 127) {
                child = 0;
                break;
              }

              if ((moveData[script] & 0xff) == 66 && (moveData[script + 1] & 0xff) == 66) {
                child = moveData[script + 2] & 0xff;
                break;
              }

              script++;
            }

            if (child != 0) {
              loadSprite(0, child, 0);
            }
            break;
          }
          case 12:
            // Kind-12 sprites go through the actor path too, via slot 12.
            loadSprite(12, type, 0);
            break;
          default:
            if (kind >= 5 && kind <= 9) {
              // Pickups get consecutive numbers in byte 6 at the returned position, where
              // updateActors reads them back.
              levelScript[pos + 6] = (byte) pickupIndex++;
            }
            break;
        }
      }

      pos = parseOp(pos, entry);
      recordCount++;
    }

    // In room 0 with bit 0 of GameHost.mana set, type 155 is loaded and spawned once per
    // startLevel, guarded by introShown.
    if (room == 0 && (GameHost.mana & 1) != 0) {
      loadSprite(0, 155, 0);
      if (!introShown) {
        introShown = true;
        spawnActor(155, level.mapWidth >> 1, level.mapHeight - level.tileSize, 0);
      }
    }

    // Marks level sprites as loaded for drawActors and releaseUnused.
    dirty = true;
  }

  /**
   * Table 5 returns field 3 unchanged; other tables return field 10 × 50, and id 76 divides that
   * by 10. Example: field 10 of 4 gives 200, or 20 for id 76.
   */
  final int itemPrice(int id, int table) {
    int scale = 1;
    int field;
    if (table == 5) {
      field = 3;
    } else {
      field = 10;
      scale = 50;
    }

    int count = lookupSpec(id, field, table) * scale;
    if (id == 76) {
      count /= 10;
    }

    return count;
  }

  /**
   * Position of type in typeCodes, which is its bit in GameHost.unlocked, or -1.
   */
  private static int findTypeIndex(int type) {
    for (int i = 0; i < typeCodes.length; i++) {
      if (typeCodes[i] == type) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Loads an image once and records its frame size. Slots 0 and 11 to 14 load actor sprites:
   * spriteSlot gives the sheet, whose name is text entry sheet and whose layout is
   * spriteFlags[sheet × 4]. Other slots load item sheets named by resourceKeys, with the grid from
   * spriteSize. Nothing happens when the sprite is already loaded or the type has no sheet.
   */
  private void loadSprite(int slot, int type, int flags) {
    int hasAlt = 0;
    midlet.waitFrame();
    String name;
    int rows;
    int columns;
    if (slot != 0 && slot != 11 && slot != 12 && slot != 13 && slot != 14) {
      if (itemWidth[slot] != 0) {
        return;
      }

      name = resourceKeys[slot].toString();
      columns = spriteSize[slot << 1];
      rows = spriteSize[(slot << 1) + 1];
      GameHost.midlet.setStatus("");
      if (name == null) {
        return;
      }
    } else {
      if (actorWidth[type] != 0) {
        return;
      }

      int sheet;
      if ((sheet = spriteSlot[type]) == 0) {
        return;
      }

      if (sheet << 2 >= spriteFlags.length) {
        return;
      }

      name = GameHost.buildString(textChars, textOffsets, sheet);
      byte layout;
      // High nibble is rows and low nibble columns, and the frame size is the image size divided
      // by them. Example: 0x24 gives 2 rows and 4 columns, so a 400 × 200 image has 100 × 100
      // frames.
      rows = (layout = spriteFlags[sheet << 2]) >> 4 & 0xf;
      columns = layout & 0xf;
      GameHost.midlet.setStatus("");
      if (lookupSpec(type, 3, 0) != 0) {
        hasAlt = 1;
      }
    }

    // A sheet with zero columns is never loaded.
    if (columns != 0) {
      int image = gameHost.lookupIndex(null, name);
      int frameWidth = SorrowMIDlet.divide(gameHost.widthOf(image), columns);
      int frameHeight = SorrowMIDlet.divide(gameHost.heightOf(image), rows);
      if (slot != 0 && slot != 11 && slot != 12 && slot != 13 && slot != 14) {
        itemSprite[slot] = (short) image;
        itemWidth[slot] = frameWidth;
        itemHeight[slot] = frameHeight;
        return;
      }

      // Bit 0x8000 of flags is stored with the image index to mark permanent sprites.
      actorFlags[type] = (short) ((image & 0x7fff) + (flags & 0x8000));
      actorWidth[type] = frameWidth;
      actorHeight[type] = frameHeight;
      if (hasAlt != 0) {
        actorAltSprite[type] = (short) ((image & 0x7fff) + (flags & 0x8000));
        return;
      }
    }
  }

  /**
   * Draws the actor's current frame with its bottom centre at screen point (x, y). Facing right
   * (+21 > 0) on two-row sheets uses the second row, whose columns run in reverse. Example: 4
   * columns, frame 1 and width 100 give source x 400 - 100 - 100 = 200.
   */
  private void drawSprite(int slot, int x, int y, int type, int mirrored) {
    int frameWord = actorSlots[slot + 11];
    boolean alt = actorSlots[slot + 38] == 7;
    int sheet = spriteSlot[type];
    int width = actorWidth[type];
    int height = actorHeight[type];
    int frameX = (frameWord & 0xff) * width;
    int frameY = 0;
    int columns = spriteFlags[sheet << 2] & 0xf;
    int rows = spriteFlags[sheet << 2] >> 4 & 0xf;
    if (actorSlots[slot + 21] > 0 && rows != 1) {
      frameY = actorHeight[type];
      frameX = width * columns - frameX - width;
    }

    if (columns == 1) {
      frameX = 0;
    }

    if (rows == 1) {
      frameY = 0;
    }

    int image;
    if (alt) {
      image = actorAltSprite[type] & 0x7fff;
    } else {
      image = actorFlags[type] & 0x7fff;
    }

    // mirrored draws two frames side by side, the left one at x - width and the right one at x,
    // with the right one taken from the other row.
    if (mirrored != 0) {
      gameHost.drawSection(image, x - width, y - height, width, height, frameX, frameY);
      int mirrorY;
      if (frameY == 0) {
        mirrorY = frameY + height;
      } else {
        mirrorY = 0;
      }

      gameHost.drawSection(image, x, y - height, width, height, frameX, mirrorY);
      return;
    }

    gameHost.drawSection(image, x - (width >> 1), y - height, width, height, frameX, frameY);
  }

  /**
   * Draws all actors offset by the view, once a level is loaded. Pass 0 first draws kind-12 actors
   * with type 114's sprite, so everything else appears over them.
   */
  final void drawActors(int pass) {
    if (!dirty) {
      return;
    }

    gameHost.selectLayer(gameHost.worldLayer);
    gameHost.beginDraw();
    if (pass == 0) {
      for (int slot = 0; slot <= 1160; slot += 40) {
        if (actorSlots[slot + 12] == 12) {
          int x = actorSlots[slot + 4] - level.viewX;
          int y = actorSlots[slot + 5] - level.viewY;
          if (actorSlots[slot + 1] == 0) {
            drawSprite(slot, x, y, 114, 0);
          }
        }
      }
    }

    for (int slot = 0; slot <= 1160; slot += 40) {
      int type = actorSlots[slot];
      int kind;
      if ((kind = actorSlots[slot + 12]) != 12 && type != 164) {
        int x = actorSlots[slot + 4] - level.viewX;
        int y = actorSlots[slot + 5] - level.viewY;
        // Items are drawn from their kind's sheet, with frame +10 laid out row by row over
        // spriteSize columns.
        if (kind != 0 && kind != 10 && kind != 11 && kind != 13 && kind != 14) {
          int frame = actorSlots[slot + 10];
          int column = 0;
          int row = 0;
          int width = gameHost.scaleSize(itemWidth[kind]);
          int height = gameHost.scaleSize(itemHeight[kind]);
          int drawLeft = gameHost.toScreenX(x);
          int drawBottom = gameHost.toScreenY(y);
          byte columns;
          if ((columns = spriteSize[kind << 1]) != 1) {
            column = frame % columns;
            row = frame / columns;
          }

          gameHost.drawRegion(itemSprite[kind], drawLeft - (width >> 1), drawBottom - height, width, height,
              column * width, row * height);
        } else if (type != 0) {
          if (actorSlots[slot + 1] == 0) {
            if ((actorFlags[type] & 0x7fff) != 0) {
              int mirrored = actorSlots[slot + 32];
              int baseX = x;
              int baseY = y;
              int trail;
              // Trail: 12 copies stepping from the actor toward its origin, each drawn with frame
              // trail & 0xf; the real frame is restored afterwards.
              if ((trail = actorSlots[slot + 29]) != 0) {
                int savedFrame = actorSlots[slot + 11];
                actorSlots[slot + 11] = trail & 0xf;
                int stepX = (actorSlots[slot + 27] - actorSlots[slot + 4]) / 12;
                int stepY = (actorSlots[slot + 28] - actorSlots[slot + 5]) / 12;
                for (int link = 0; link < 12; link++) {
                  x += stepX;
                  y += stepY;
                  drawSprite(slot, x, y, type, mirrored);
                }

                actorSlots[slot + 11] = savedFrame;
              }

              drawSprite(slot, baseX, baseY, type, mirrored);
            } else if (type == 131) {
              // Damage numbers without a sprite are drawn digit by digit from the right, each one
              // pixel closer than a full digit width. A value of 0 draws nothing.
              int number = actorSlots[slot + 2];
              int digitX = gameHost.toScreenX(x);
              int digitY = gameHost.toScreenY(y);
              while (number > 0) {
                gameHost.drawRegion(digitFont, digitX, digitY, digitWidth, digitHeight, number % 10 * digitWidth, 0);
                number /= 10;
                digitX -= digitWidth - 1;
              }
            }
          } else if (kind == 13) {
            freeSlot(slot);
          }
        }
      }
    }

    gameHost.endDraw();
  }

  // tests the box against all actors; damage > 0 hurts them, otherwise returns the damage they deal
  private int testBox(int left, int top, int width, int height, int damage) {
    // Kinds 11, 13 and 14 are skipped. Items use their kind's frame size as the box and actors
    // their hit box in +35 and +36; type 142 reaches 65536 down from under the HUD, and kind 12
    // counts double width. Actors whose hurt counter +38 runs are ignored.
    int drop = -1;
    nearestDist = Integer.MAX_VALUE;
    for (int slot = 0; slot <= 1160; slot += 40) {
      int kind;
      int type;
      if ((kind = actorSlots[slot + 12]) != 11 && kind != 13 && kind != 14 && ((type = actorSlots[slot]) != 0 || kind != 0)) {
        int x = actorSlots[slot + 4];
        int y = actorSlots[slot + 5];
        int boxWidth;
        int boxHeight;
        if (kind != 0 && kind != 12 && kind != 10) {
          boxWidth = itemWidth[kind];
          boxHeight = itemHeight[kind];
        } else {
          boxWidth = actorSlots[slot + 35];
          boxHeight = actorSlots[slot + 36];
        }

        if (boxWidth != 0) {
          int life = actorSlots[slot + 3];
          int reachHeight;
          int reachWidth;
          if (type == 142) {
            y = level.viewY + GameHost.hudHeight;
            reachHeight = 65536;
            reachWidth = boxWidth;
          } else if (kind == 12) {
            reachWidth = boxWidth << 1;
            reachHeight = boxHeight;
          } else {
            reachWidth = boxWidth;
            reachHeight = boxHeight;
          }

          if (actorSlots[slot + 38] == 0 && y - reachHeight <= top + height && top <= y) {
            if (kind == 0 && life > 0) {
              // Example of the gap: a box centre of 5000 and an actor at 9000 with half reach 1000
              // give 8000 - 5000 = 3000, with the actor to the right.
              int center = left + (width >> 1);
              int half = reachWidth >> 1;
              int gap = x - half > center ? x - half - center : x + half < center ? x + half - center : 0;
              if (SorrowMIDlet.abs(gap) < SorrowMIDlet.abs(nearestDist)) {
                nearestDist = gap;
              }
            }

            if (x + (reachWidth >> 1) >= left && left + width >= x - (reachWidth >> 1)) {
              // Only actors in view take damage here. An overlapping actor whose outside flag +1
              // is set goes through the contact branch below instead.
              if (damage > 0 && actorSlots[slot + 1] == 0) {
                if (life > 0) {
                  // A hit sets +38 to 7, starting the hurt cooldown and the alt sprite. The damage
                  // number bleeds when enemy spec field 14 has bit 0x4000.
                  actorSlots[slot + 38] = 7;
                  spawnEffect(x, y, boxHeight, damage, (lookupSpec(type, 14, 0) & 0x4000) != 0);
                  gameHost.showText(getName(type, kind));
                  int remaining = life - damage;
                  lastHit = damage;
                  midlet.vibrate(400);
                  // A kill spawns pieces, adds score from field 5, sets the unlock bit, frees type
                  // 47's parts, and then makes one drop roll.
                  if (remaining <= 0) {
                    scatterSpawn(type, x - (boxWidth >> 1), y - boxHeight);
                    score += lookupSpec(type, 5, 0);
                    int typeIndex;
                    if ((typeIndex = findTypeIndex(type)) >= 0) {
                      GameHost.unlocked |= 1 << typeIndex;
                    }

                    switch (type) {
                      case 47:
                        freeSlot(bossParts[0]);
                        freeSlot(bossParts[1]);
                        freeSlot(bossParts[2]);
                        break;
                      default:
                        break;
                    }

                    if (kind == 0) {
                      // Drop rolls, in order: random(2 × field 10) below 2 gives a chest (type
                      // 142) holding the name record's item from fields 11 and 12, if that item is
                      // named and not yet owned. Otherwise random(field 9) below 2 drops field 1,
                      // then random(field 10) below 2 drops field 2, and otherwise one seed in
                      // eight gives a burst.
                      if (midlet.random(lookupSpec(type, 10, 0) << 1) < 2) {
                        byte nameId = nameIndex[type];
                        int itemKind = lookupSpec(nameId, 11, 0);
                        int itemId = lookupSpec(nameId, 12, 0);
                        int chest;
                        if (hasStatus(itemId, itemKind) == 0 && getName(itemId, itemKind) != null && type != 76
                            && (chest = spawnActor(142, x + (boxWidth >> 1), y - boxHeight, 0)) >= 0) {
                          setSlot(chest, itemKind, 27);
                          setSlot(chest, itemId, 28);
                        }
                      } else if (midlet.random(lookupSpec(type, 9, 0)) < 2) {
                        drop = lookupSpec(type, 1, 0);
                      } else if (midlet.random(lookupSpec(type, 10, 0)) < 2) {
                        drop = lookupSpec(type, 2, 0);
                      } else if ((gameHost.seed & 7) == 0) {
                        drop = Integer.MAX_VALUE;
                      }
                    }

                    freeSlot(slot);
                    if (drop != -1) {
                      if (drop == Integer.MAX_VALUE) {
                        spawnBurst(x, y - 3000);
                      } else {
                        // Drops use the spawn kind from sizeClass and keep the killed actor's y
                        // (+64).
                        spawnActor(drop, x + (boxWidth >> 1), y, sizeClass(2, drop) + 64);
                      }
                    }
                  } else {
                    actorSlots[slot + 3] = remaining;
                  }
                } else if (kind == 12) {
                  // Hitting a kind-12 actor breaks it. It yields item 5 when +27 is 0 and mana is
                  // below the maximum, otherwise a burst.
                  scatterSpawn(type, x, y - boxHeight);
                  int opened = actorSlots[slot + 27];
                  freeSlot(slot);
                  if (opened == 0 && mana < maxMana) {
                    spawnActor(5, x + 3000, y, 73);
                  } else {
                    spawnBurst(x + 3000, y);
                  }
                }
              } else {
                // The contact branch runs when nothing is being hurt, and reacts to what was
                // touched.
                if (type == 155) {
                  if (!alarmPlayed) {
                    gameHost.playSound(26);
                  }

                  alarmPlayed = true;
                }

                // Touching a chest grants its item and ends the scan.
                if (type == 142) {
                  int itemId = actorSlots[slot + 28];
                  int itemKind = actorSlots[slot + 27];
                  gameHost.showText(getName(itemId, itemKind));
                  gameHost.showDescription(getDescription(itemId, itemKind));
                  registerStatus(itemId, itemKind);
                  freeSlot(slot);
                  return 0;
                }

                if (kind != 12) {
                  if (kind == 0) {
                    // Harmful kind-0 actors return their damage; types 44, 98, 46, 99 and 50 also
                    // start a timer.
                    if (actorSlots[slot + 23] != 0) {
                      if (type == 44) {
                        triggerTimer(256);
                      } else if (type == 98) {
                        triggerTimer(64);
                      } else if (type == 46 || type == 99 || type == 50) {
                        triggerTimer(128);
                      }

                      // A harmful actor flagged outside the view returns 0 instead.
                      if (actorSlots[slot + 1] != 0) {
                        return 0;
                      }

                      return actorSlots[slot + 23];
                    }
                  } else {
                    // Kind-10 shots always return their damage; types 165 and 128 also start the
                    // stun.
                    if (kind == 10) {
                      if (type == 165 || type == 128) {
                        triggerTimer(256);
                      }

                      return actorSlots[slot + 23];
                    }

                    // Items are collected only when the caller passes zero damage.
                    if (damage == 0) {
                      int pickup;
                      if (kind >= 5 && kind <= 9 && (pickup = actorSlots[slot + 24]) >= 0) {
                        level.spawnedMask[GameHost.roomIndex] |= 1 << pickup;
                      }

                      freeSlot(slot);
                      gameHost.showText(getName(type, kind));
                      if (kind >= 1 && kind <= 4) {
                        gameHost.showDescription(getDescription(type, kind));
                      }

                      // Kind 9 adds spec field 2 to xpGain for types from 135 upward, and to mana
                      // for lower types.
                      if (kind == 9) {
                        int amount = lookupSpec(type, 2, 9);
                        if (type >= 135) {
                          xpGain += amount;
                        } else {
                          mana += amount;
                        }

                        return 0;
                      }

                      registerStatus(type, kind);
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
   * Spawns a kind-9 item (flags 73, y kept) whose type grows with the hero's level: 135 below
   * level 5, 136 below 10, otherwise 138. Feet item 127 adds 2 to the type.
   */
  private void spawnBurst(int x, int y) {
    int type;
    if (currentLevel < 5) {
      type = 135;
    } else if (currentLevel < 10) {
      type = 136;
    } else {
      type = 138;
    }

    if (feetId == 127) {
      type += 2;
    }

    spawnActor(type, x, y, 73);
  }

  /**
   * Must run first, because every other method reaches the level and the midlet through these
   * fields.
   */
  final void bind(GameHost host) {
    this.gameHost = host;
    midlet = GameHost.midlet;
    level = GameHost.level;
  }

  /**
   * Sets up a new hero: inventory tables, starting equipment, base stats at level 1 with score 0,
   * full energy and mana, the hero images, and the rectangle table scaled to the screen. Always
   * returns true.
   */
  final boolean initHero() {
    attackMarks = new short[56];
    burnMarks = new short[25];
    stunMarks = new short[36];
    slowMarks = new short[7];
    poisonMarks = new short[59];
    freezeMarks = new short[25];
    curseMarks = new short[20];
    sleepMarks = new short[25];
    SorrowMIDlet.fill(attackMarks, (short) 255);
    // Index 0 of these three tables is seeded with id 0 and count 0.
    attackMarks[0] = 0;
    SorrowMIDlet.fill(burnMarks, (short) 255);
    burnMarks[0] = 0;
    SorrowMIDlet.fill(stunMarks, (short) 255);
    stunMarks[0] = 0;
    SorrowMIDlet.fill(slowMarks, (short) 255);
    clearStatusTables();
    registerStatus(25, 6);
    registerStatus(84, 7);
    registerStatus(0, 5);
    weaponId = 25;
    torsoId = 84;
    feetId = 254;
    maxEnergy = 200;
    maxMana = 80;
    statGrowth[2] = 10;
    statGrowth[3] = 12;
    statGrowth[4] = 11;
    statGrowth[5] = 9;
    currentLevel = 1;
    // triangularCost(0) is 0, so the hero starts with no score.
    score = triangularCost(0);
    advanceLevel();
    energy = maxEnergy;
    mana = maxMana;
    // loadHeroImages sets weaponSheetW, which the scaling below reads.
    loadHeroImages();

    for (int i = 0; i < spriteRects.length; i++) {
      // The table is scaled in place, so each call of this method scales the values again.
      spriteRects[i] = (short) (spriteRects[i] * weaponSheetW / 183);
    }

    mode = 0;
    state = 4097;
    advanceLevel();
    return true;
  }

  /**
   * Looks up the hero images, takes the hero's size from the first one, sets the two cast heights
   * at 180/256 and 80/256 of that height, and takes weaponSheetW/H from the weapon image.
   */
  final void loadHeroImages() {
    StringBuffer buffer = new StringBuffer();
    midlet.setStatus("");

    for (int i = 0; i < 24; i++) {
      buffer.delete(0, 100);
      buffer.append("p");
      // Example: i = 2 gives "pc".
      buffer.append((char) (i + 97));
      animSpriteKeys[i] = gameHost.lookupIndex(null, buffer.toString());
    }

    spriteSpan = gameHost.widthOf(animSpriteKeys[0]);
    spriteHeight = gameHost.heightOf(animSpriteKeys[0]);
    deadSprite = gameHost.lookupIndex(null, "dead");
    weaponSpriteId = gameHost.lookupIndex(null, "weap");
    deadW = gameHost.widthOf(deadSprite) >> 1;
    deadH = gameHost.heightOf(deadSprite) >> 1;
    castHeightA = spriteHeight * 180 >> 8;
    castHeightB = spriteHeight * 80 >> 8;
    weaponSheetW = gameHost.imageWidth(weaponSpriteId);
    weaponSheetH = gameHost.imageHeight(weaponSpriteId);
  }

  /**
   * Places the hero on entering a room. On the first frame it uses spawn tile 0, unless a loaded
   * save is still valid for this room. Later entries use the host's spawn point, adjusted by
   * transition type, and initBounds then resets bounds and stats. Always returns true.
   */
  final boolean placeHero() {
    if (firstFrame) {
      firstFrame = false;
      if (!gameHost.loaded || level.isCleared(GameHost.roomIndex)) {
        // Spawn tiles are counted in half tiles. Example: tile (10, 6) with tileSize 4000 gives
        // (20000, 12000).
        heroX = level.spawnTileX[0] * level.tileSize >> 1;
        heroY = level.spawnTileY[0] * level.tileSize >> 1;
      }

      heroY = level.findFloor(heroX, heroY, stateKind == 1);
      state = 4097;
    } else {
      int margin = level.stepSize << 1;
      if (!GameHost.dirty) {
        heroX = GameHost.spawnX;
        heroY = GameHost.spawnY;
        if (GameHost.transition == 1) {
          if (mode != 2 && level.spawnTileY[0] == 8) {
            heroY += level.tileSize;
          }

          if (GameHost.worldId == 1 && GameHost.levelId == 3) {
            heroY += level.tileSize;
          }
        }

        if (GameHost.transition == 2) {
          heroX = level.mapWidth - margin;
        }
      } else {
        heroX = level.spawnTileX[0] * level.tileSize >> 1;
        heroY = level.spawnTileY[0] * level.tileSize >> 1;
      }

      GameHost.dirty = false;
    }

    // camTile is the position >> 8. lastX and lastY start here, so restorePosition has a valid
    // point to return to.
    camTileX = heroX >> 8;
    camTileY = heroY >> 8;
    lastY = heroY;
    lastX = heroX;
    // Transition 1 keeps the current state and velocity.
    initBounds(GameHost.transition != 1);
    onGround = false;
    SorrowMIDlet.commit();
    return true;
  }

  /**
   * Advances the hero one frame: mode effects, levelling, scrolling, then either the free camera
   * (viewMode 1) or tile sampling with the state machine, damage, timers and bounds. hitLeft and
   * the rest of the swing box come from the previous draw, so draw must run between ticks for
   * attacks to land.
   */
  final void tick() {
    int keys = gameHost.keysPressed;
    int triggers = gameHost.keysDown;
    lastY = heroY;
    lastX = heroX;
    canDash = hasStatus(1, 1) == 1;
    // Key 0x4000 toggles the mode. Entering takes nextMode if mana remains; leaving, which is also
    // forced at zero mana, drops out of state 32.
    if ((gameHost.keysDown & 0x4000) != 0 || mana <= 0) {
      if (mode == 0) {
        if (mana > 0) {
          mode = nextMode;
          updateStats(false);
        }
      } else {
        if (state == 32) {
          resetToIdle();
        }

        mode = 0;
      }
    }

    if (mode != 0) {
      // A mode costs one mana every other tick.
      if ((gameHost.seed & 1) == 0) {
        mana--;
      }

      switch (mode) {
        case 2:
          state = 32;
          break;
        case 4:
          // Modes 4 and 6 spawn a pair of opposite particles around the hero every other tick:
          // mode 4 on a circle, mode 6 on two vertical arcs.
          if ((gameHost.seed & 1) == 0) {
            int radius = spriteHeight * 3 / 4;
            int angle = gameHost.seed << 27;
            int orbitX = SorrowMIDlet.cos(angle) * radius >> 12;
            int orbitY = midlet.sin(angle) * radius >> 12;
            spawnHeroShot(132, heroX + orbitX, heroY - (spriteHeight >> 1) + orbitY, 10);
            spawnHeroShot(132, heroX - orbitX, heroY - (spriteHeight >> 1) - orbitY, 10);
          }
          break;
        case 6:
          if ((gameHost.seed & 1) == 0) {
            int radius = spriteHeight * 3 / 4;
            int angle = gameHost.seed << 28;
            int orbitY = midlet.sin(angle) * radius >> 12;
            int orbitX = spriteHeight * 3 / 4;
            spawnHeroShot(132, heroX + orbitX, heroY - (spriteHeight >> 1) + orbitY, 10);
            spawnHeroShot(132, heroX - orbitX, heroY - (spriteHeight >> 1) - orbitY, 10);
          }
          break;
        case 9:
        case 10:
          if ((gameHost.seed & 1) == 0) {
            // Example: seed 20, facing right, places the spark 20 % 13 × 2000 = 14000 ahead.
            int offset = gameHost.seed % 13 * 2000 * facing;
            int type;
            if (mode == 10) {
              type = 132;
            } else {
              type = 147;
            }

            spawnHeroShot(type, heroX + offset, heroY, 2);
          }
          break;
        case 17:
          energy++;
          break;
        default:
          break;
      }
    }

    lastHit = 0;
    lastDamage = 0;
    // A level-up rebuilds equipment stats and shows text 40; otherwise stats are only clamped.
    if (advanceLevel()) {
      updateStats(false);
      gameHost.showText(gameHost.getString(40));
    } else {
      updateStats(true);
    }

    if (facing == 0) {
      facing = 1;
    }

    nextState = state;
    // The view's top-left is set so the hero sits 32768 right of its left edge and 49152 below its
    // top (32768 in viewMode 1).
    if (viewMode == 1) {
      level.scrollTo(heroX - 32768, heroY - 32768);
    } else {
      level.scrollTo(heroX - 32768, heroY - 49152);
    }

    screenX = heroX - level.viewX;
    screenY = heroY - level.viewY;
    bobOffset = SorrowMIDlet.cos(gameHost.seed << 27) * 700 >> 12;
    bobOffset = 0;
    if (onGround) {
      screenY += bobOffset;
    }

    // viewMode 1 moves the hero 4000 per key with no collision; trigger 0x20000 stores the next
    // room as the save room.
    if (viewMode == 1) {
      if ((triggers & 0x20000) != 0) {
        int packed = LevelMap.roomPacked(LevelMap.roomIndexOf(GameHost.worldId, GameHost.levelId) + 1);
        GameHost.saveLo = (byte) (packed & 0xffff);
        GameHost.saveHi = (byte) (packed >> 16 & 0xffff);
      }

      if ((keys & 4) != 0) {
        heroX -= 4000;
      }

      if ((keys & 8) != 0) {
        heroX += 4000;
      }

      if ((keys & 2) != 0) {
        heroY += 4000;
      }

      if ((keys & 1) != 0) {
        heroY -= 4000;
      }

      hurtCooldown--;
      if (hurtCooldown <= 0) {
        hurtCooldown = 25;
      }
    } else {
      int x = heroX;
      int y = heroY;
      int step = level.stepSize;
      int halfWidth = spriteSpan * 7 / 8 >> 1;
      // Tile probes for this tick; the indices are listed at tileSamples.
      tileSamples[0] = level.tileAt(x, y - spriteHeight);
      tileSamples[9] = level.tileAt(x, y - spriteHeight + level.stepSize);
      int sideY;
      if (GameHost.levelId == 16 && GameHost.worldId == 0) {
        sideY = spriteHeight * 3 / 4;
      } else {
        sideY = spriteHeight >> 1;
      }

      tileSamples[1] = level.tileAt(x - halfWidth, y - sideY);
      tileSamples[2] = level.tileAt(x + halfWidth, y - sideY);
      tileSamples[4] = level.tileAt(x - halfWidth, y - step);
      tileSamples[3] = level.tileAt(x + halfWidth, y - step);
      tileSamples[6] = level.tileAt(x, y - 50);
      tileSamples[5] = level.tileAt(x, y + 50);
      tileSamples[7] = level.tileAt(x, y + 50 + level.stepSize);
      tileSamples[8] = level.tileAt(x, y - (spriteHeight >> 1) - level.stepSize);
      stickToFloor = true;
      int current;
      // State 128 is knocked back with gravity 96 until landing, spawning blood on every fourth
      // seed. frameIdx is 0 in the air and 1 on the ground, which picks the dead frame.
      if ((current = state) == 128) {
        gameHost.resetAim();
        frameIdx = 1;
        int floor = level.findFloor(heroX, heroY, false);
        if (heroY < floor) {
          frameIdx = 0;
          heroX += velX;
          heroY += velY;
          velY += 96;
          if ((gameHost.seed & 3) == 0) {
            spawnActor(138, heroX, heroY, 141);
            addRandomDrift(heroX, heroY);
          }
        } else {
          heroY = floor;
        }

        heroX = SorrowMIDlet.clamp(heroX, 0, level.mapWidth - level.stepSize);
        if (hurtCooldown <= 0) {
          gameHost.flashScreen();
        }
      }

      // State 32 moves 2000 per key wherever the probe is clear, and returns to idle once the hero
      // is below the surface.
      if (current == 32) {
        int surface = level.findSurface(heroX, heroY);
        stickToFloor = false;
        onGround = false;
        if ((keys & 4) != 0 && (tileSamples[1] & 2) == 0) {
          heroX -= 2000;
          facing = -1;
        }

        if ((keys & 8) != 0 && (tileSamples[2] & 2) == 0) {
          heroX += 2000;
          facing = 1;
        }

        if ((keys & 2) != 0 && (tileSamples[5] & 2) == 0 && (tileSamples[6] & 2) == 0) {
          heroY += 2000;
        }

        if ((keys & 1) != 0 && (tileSamples[0] & 2) == 0) {
          heroY -= 2000;
        }

        if (heroY > surface) {
          resetToIdle();
        }
      }

      // State 2049 stands still; pressing left or right cuts the stun by 5 ticks.
      if (current == 2049) {
        velX = 0;
        applyVelocity();
        resolveFall();
        if ((triggers & 0xc) != 0) {
          stunTimer -= 5;
          maybeSpawnBonus();
        }
      }

      if (current == 4097) {
        if (GameHost.transition == 1) {
          camTileX = heroX >> 8;
          camTileY = heroY >> 8;
        }

        GameHost.transition = 0;
        int dashDir = 0;
        int held = gameHost.keysPressed;
        boolean dashing;
        // Dash: with status (1,1), an enemy within 16000 on the side the hero faces, and the
        // opposite direction held, the hero dashes away at 3072 into state 4353.
        if (canDash && nearestDist != 0 && SorrowMIDlet.abs(nearestDist) < 16000) {
          if (nearestDist < 0 && (held & 8) != 0 && facing == -1) {
            dashDir = 1;
          }

          if (nearestDist > 0 && (held & 4) != 0 && facing == 1) {
            dashDir = -1;
          }

          if (dashDir != 0) {
            nextState = 4353;
            velX = dashDir * 3072;
            dashing = true;
          } else {
            dashing = false;
          }
        } else {
          dashing = false;
        }

        if (!dashing) {
          comboCount = 0;
          tryJump(0);
          applyInput(false);
          applyVelocity();
          // A new press of down crouches into state 9.
          if ((gameHost.keysDown & 2) != 0) {
            nextState = 9;
            stateTimer = 0;
          }

          resolveFall();
          // Vertical speed left after the fall check means airborne (4098). Attack with airTime
          // above 4 starts 4113; attack states reset airTime.
          if (velY != 0) {
            nextState = 4098;
          } else if ((keys & 0x10) != 0 && airTime > 4) {
            nextState = 4113;
          }

          castSpell();
          // Moving with feet item 126 adds one point of score per tick.
          if (feetId == 126 && velX != 0) {
            score++;
          }
        }
      }

      if (current == 8201) {
        applyVelocity();
        resolveFall();
        if ((gameHost.seed & 3) == 0) {
          maybeSpawnBonus();
        }

        // State 8201 slides, multiplying speed by 3/4 each tick until it is 235 or less. Example:
        // 3290 gets there after ten ticks, and the hero then crouches.
        velX = velX * 3 / 4;
        if (SorrowMIDlet.abs(velX) <= 235) {
          nextState = 9;
        }
      }

      // State 4, set by resolveFall while the hero floats at a surface, moves like the ground
      // state; attacking from it starts 20.
      if (current == 4) {
        GameHost.transition = 0;
        stickToFloor = false;
        comboCount = 0;
        applyInput(false);
        tryJump(0);
        applyVelocity();
        resolveFall();
        if (velY != 0) {
          nextState = 4098;
        }

        if ((keys & 0x10) != 0 && airTime > 4) {
          nextState = 20;
        }

        castSpell();
      }

      if (current == 4353) {
        applyVelocity();
        resolveFall();
        // The dash decays by 3/4 per tick; from 3072 it drops under 1000 after four ticks.
        velX = velX * 3 / 4;
        if (SorrowMIDlet.abs(velX) < 1000) {
          nextState = 4097;
        }
      }

      if (current == 9) {
        applyInput(false);
        resolveFall();
        velX = 0;
        // Holding down for more than 9 ticks with no tile carrying bit 2 or 8 below leads to state
        // 514.
        if ((keys & 2) != 0 && (tileSamples[7] & 0xa) == 0 && stateTimer > 9) {
          nextState = 514;
        }

        // Jump keys stand up and jump when the head probe is clear.
        if (nextState != 514 && (tileSamples[8] & 2) == 0 && (triggers & 0x503) != 0) {
          nextState = 4097;
          tryJump(0);
        }

        if ((triggers & 0xc) != 0) {
          // Left or right slides with status (2,1), otherwise just stands up.
          if (hasStatus(2, 1) == 1) {
            velX = 3290 * facing;
            nextState = 8201;
          } else {
            nextState = 4097;
          }
        }

        if ((keys & 0x10) != 0 && airTime > 4) {
          nextState = 25;
        }

        castSpell();
      }

      if (current == 4098) {
        stickToFloor = false;
        // Air jumps: while comboCount is below 2, status (3,1) allows a jump 8/7 as strong. From
        // the third jump on, status (5,1) allows a double-strength jump.
        if (comboCount > 1 && hasStatus(5, 1) == 1) {
          if (tryJump(2)) {
            landed = true;
            comboCount++;
          }
        } else if (comboCount < 2 && hasStatus(3, 1) == 1 && tryJump(1)) {
          comboCount++;
        }

        applyInput(true);
        applyVelocity();
        if (resolveFall()) {
          nextState = 4097;
        }

        if ((keys & 0x10) != 0 && airTime > 4) {
          nextState = 4114;
        }

        castSpell();
      }

      // State 514 drops through the floor; resolveFall ignores floors during its first five ticks.
      if (current == 514) {
        stickToFloor = false;
        applyInput(true);
        applyVelocity();
        if (resolveFall()) {
          nextState = 4097;
        }
      }

      // Attack states are entered by adding 0x10 to 4097, 9, 4098 or 4. Each runs for up to
      // maxFrames ticks and then returns to its base state.
      if (current == 4113 || current == 25 || current == 4114 || current == 20) {
        airTime = 0;
        if (state == 4114) {
          stickToFloor = false;
          applyInput(true);
          applyVelocity();
          if (resolveFall()) {
            nextState = 4097;
          }
        } else if (state != 20) {
          resolveFall();
        }

        // attackStyle 1 animates through phases 0 to 3 with the state timer; others show
        // phase 3 only.
        if (attackStyle == 1 && !spellLock) {
          attackPhase = stateTimer;
        }

        if (stateTimer > maxFrames) {
          if (attackStyle == 4) {
            int castHeight = castHeightA;
            if (state == 25) {
              castHeight = castHeightB;
            }

            // Weapons with attackStyle 4 fire a type-163 shot from hand height at the end of the
            // swing.
            spawnHeroShot(163, heroX + (spriteSpan * facing >> 1), heroY - castHeight, 10);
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

        if (attackPhase >= 4) {
          attackPhase = 3;
        }

        // The swing box from draw is tested once per swing, with power equal to stats 0 plus 2,
        // halved during rage.
        if (stateTimer > 1 && !hitThisFrame) {
          if (!spellLock) {
            int power = totalStats[0] + totalStats[2];
            if (rageTimer != 0) {
              power >>= 1;
            }

            if (GameHost.worldId == 0 && GameHost.levelId == 10) {
              hitW = hitW * 3 / 2;
            }

            if (testBox(hitLeft, hitTop, hitW, hitH, power) > 0) {
              hitThisFrame = true;
            }
          }

          if (nextState != state) {
            spellLock = false;
          }
        }
      }

      // State 4160 is the knockback used in one level: speed × 11/12 per tick for four ticks.
      if (current == 4160) {
        resolveFall();
        applyVelocity();
        if (stateTimer > 4) {
          nextState = 4097;
        }

        velX = velX * 11 / 12;
        heroX = SorrowMIDlet.clamp(heroX, 0, level.mapWidth);
      }

      hurtCooldown--;
      if (state != 128) {
        int damage;
        // A tile value of 4 at the feet probe, or at the mid-body probe in states with bit 0x1000,
        // deals 100. Otherwise a body box two thirds as wide and 7/8 as high is tested with
        // bodyDamage as damage; it is halved in height when crouching and cut to 3/4 in the air.
        if (tileSamples[6] != 4 && (tileSamples[8] != 4 || (state & 0x1000) == 0)) {
          int boxWidth = (spriteSpan << 1) / 3;
          int boxLeft = heroX - (boxWidth >> 1);
          int boxHeight = spriteHeight * 7 / 8;
          int boxTop;
          if ((state & 8) != 0) {
            boxHeight >>= 1;
            boxTop = heroY - boxHeight;
          } else {
            boxTop = heroY - boxHeight;
            if (velY != 0) {
              boxHeight = boxHeight * 3 / 4;
            }
          }

          damage = testBox(boxLeft, boxTop, boxWidth, boxHeight, bodyDamage);
        } else {
          damage = 100;
        }

        if (damage > 0 && GameHost.levelId == 10 && GameHost.worldId == 0) {
          facing = 1;
          nextState = 4160;
          if (SorrowMIDlet.abs(velX) < 1000) {
            velX = -facing * 2000;
          }
        }

        // Damage counts only once the cooldown is over. Outside fights that set bossParts, the
        // hero must also be more than a step from both map edges.
        // Loss is damage minus stat 1, at least 1. Example: 30 against 12 loses 18; against 40 it
        // loses 1.
        if (hurtCooldown <= 0 && damage > 0
            && (bossParts != null || heroX > level.stepSize && heroX < level.mapWidth - level.stepSize)) {
          lastDamage = damage;
          int loss;
          if ((loss = damage - totalStats[1]) < 1) {
            loss = 1;
          }

          energy -= loss;
          hurtCooldown = 25;
          midlet.vibrate(400);
          // At zero energy with no revive the mode ends, and the check below starts the knockback
          // state.
          if (energy <= 0 && reviveCount == 0) {
            energy = 0;
            mode = 0;
          } else {
            velX = 0;
            hurtCooldown = 25;
            spawnEffect(heroX, heroY, spriteHeight, loss, true);
          }
        }

        applyClassBonus(true);
      }

      // On death the hero is thrown up and backward, away from the facing direction.
      if (state != 128 && energy <= 0) {
        nextState = 128;
        velX = -375 * facing;
        velY = -1125;
        heroY -= spriteHeight >> 2;
      }

      if (shieldTimer > 0) {
        shieldTimer--;
        int drain;
        // The shield costs maxMana / 128 per tick, at least 1. Example: a maxMana of 300 costs 2.
        if ((drain = maxMana >> 7) == 0) {
          drain = 1;
        }

        mana -= drain;
      }

      if (rageTimer > 0) {
        rageTimer--;
      }

      airTime++;
      stateTimer++;
      idleTimer++;
      turnTimer--;
      // A stun holds state 2049 and ends the mode until the timer runs out.
      if (stunTimer != 0) {
        nextState = 2049;
        mode = 0;
        stunTimer--;
        if (stunTimer <= 0) {
          stunTimer = 0;
          nextState = 4097;
        }
      }

      // Any state change restarts stateTimer. Entering 4098 counts a jump, and entering 514
      // restarts idleTimer.
      if (nextState != state) {
        state = nextState;
        stateTimer = 0;
        int entered;
        if ((entered = state) == 4098) {
          comboCount++;
        }

        if (entered == 514) {
          idleTimer = 0;
        }

        // bit 0x10 marks the attack states
        if ((entered & 0x10) != 0) {
          if (attackStyle == 1 && !spellLock) {
            attackPhase = 0;
            maxFrames = 4;
          } else {
            maxFrames = 1;
            attackPhase = 3;
          }

          // Per-state hand offsets for the attack sprite.
          if (state == 4113) {
            bobX = 0;
            bobY = -25;
          }

          if (state == 25) {
            bobX = 0;
            bobY = -12;
          }

          if (state == 20) {
            bobX = 4 * facing;
            bobY = -31;
          }

          if (state == 4114) {
            bobX = 1;
            bobY = -25;
          }

          hitThisFrame = false;
        }
      }
    }

    level.updateTiles();
    // Bounds come from initBounds. Then, above 5 fps, a drop of more than half the hero's height
    // in one moving tick is undone.
    heroX = SorrowMIDlet.clamp(heroX, clampMinX, clampMaxX);
    heroY = SorrowMIDlet.clamp(heroY, clampMinY, clampMaxY);
    if (gameHost.frameRate > 5 && velX != 0 && heroY - lastY > spriteHeight >> 1) {
      heroY = lastY;
    }

    updateStats(true);
  }

  /**
   * Sets horizontal speed from held keys, 1645 either way; in state 4098 the jump-direction bits
   * 256 and 1024 also count. With no key, the hero stops on the ground, but in the air stops only
   * while down is held; crouching never stops here. Always returns true.
   */
  private boolean applyInput(boolean airborne) {
    int keys = gameHost.keysPressed;
    int oldFacing = facing;
    int oldVelX = velX;
    int leftMask = 4;
    int rightMask = 8;
    if (state == 4098) {
      leftMask += 256;
      rightMask += 1024;
    }

    // During an entrance transition, the entry speed is kept until landing.
    if (GameHost.transition == 1 && !landed && velX != 0) {
      return true;
    }

    if ((keys & leftMask) != 0) {
      velX = -1645;
      facing = -1;
    } else if ((keys & rightMask) != 0) {
      velX = 1645;
      facing = 1;
    } else if (state != 9 && (!airborne || (keys & 2) != 0)) {
      velX = 0;
      stateTimer = 0;
    }

    // Turning from a standstill starts a two-tick pause in which the hero does not move on the
    // ground.
    if (facing != oldFacing && oldVelX == 0) {
      turnTimer = 2;
      lastDir = oldFacing;
    }

    if (turnTimer > 0 && facing != lastDir && velY == 0) {
      velX = 0;
    }

    return true;
  }

  /**
   * Puts the hero back where this tick began and stops all motion.
   */
  final void restorePosition() {
    heroX = lastX;
    heroY = lastY;
    velY = 0;
    velX = 0;
  }

  /**
   * Starts a jump on a jump key and returns true. Nothing happens if the state already changed
   * this tick, or if a solid tile sits above the head while grounded. kind 1 jumps 8/7 as hard
   * (-3375 becomes -3857); kind 2 jumps twice as hard and sets bodyDamage to 30.
   */
  private boolean tryJump(int kind) {
    if (state != nextState) {
      return false;
    }

    if ((tileSamples[0] & 2) != 0 && velY == 0) {
      return false;
    }

    if ((tileSamples[9] & 2) != 0 && velY == 0) {
      return false;
    }

    // Ground jumps need a new press; air jumps while falling also accept a held key.
    int keys = gameHost.keysDown;
    if (kind != 0 && velY > 0) {
      keys = gameHost.keysPressed;
    }

    // Key 0x80 at level.exitY refills energy and mana when refillAll is set, or requests the exit
    // when it is open and switchCount exceeds 1.
    if ((keys & 0x80) != 0 && heroY == level.exitY) {
      if (GameHost.refillAll) {
        mana = maxMana;
        energy = maxEnergy;
        if (gameHost.checkHint(0)) {
          gameHost.showText(gameHost.getString(44));
        }

        return false;
      }

      if (GameHost.exitOpen && level.switchCount > 1) {
        GameHost.exitRequested = true;
        return false;
      }
    }

    if ((keys & 0x501) != 0) {
      velY = -3375;
      if (kind == 2) {
        velY <<= 1;
        bodyDamage = 30;
      }

      if (kind == 1) {
        velY = (velY << 3) / 7;
      }

      // Direction bits 0x100 and 0x400 jump left or right at 1645; otherwise the jump goes
      // straight up.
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
   * Moves the hero by velX unless the probe on the side of travel is solid: moving left uses
   * probes 1 and 4, moving right 2 and 3, and the slide uses the lower one. Tiles with bit 0x40 do
   * not block except in state 4098, where the lower probe also blocks. Always returns false.
   */
  private boolean applyVelocity() {
    int side = 1;
    int lower = 4;
    if (velX != 0) {
      if (velX > 0) {
        side = 2;
        lower = 3;
      }

      if (state == 8201) {
        side = lower;
      }

      if (((tileSamples[side] & 0x40) == 0 || state == 4098) && (tileSamples[side] & 2) != 0) {
        velX = 0;
      }

      if (state == 4098 && (tileSamples[lower] & 2) != 0) {
        velX = 0;
      }
    }

    heroX += velX;
    return false;
  }

  /**
   * Score needed to reach a level: n(n+1)(3n+8). Examples: level 1 needs 22, level 2 needs 84,
   * level 3 needs 204.
   */
  private static int triangularCost(int level) {
    return level * (level + 1) * (8 + (level << 1) + level);
  }

  /**
   * Raises currentLevel as many times as the score allows, up to 99, adding per-level gains from
   * the growth tables indexed by level / 5. Example: level 1 with score 100 passes 84 and reaches
   * level 2, but stops short of 204. Returns true when any level was gained.
   */
  private boolean advanceLevel() {
    boolean leveled = false;
    if (currentLevel >= 99) {
      return false;
    }

    while (triangularCost(currentLevel + 1) <= score) {
      leveled = true;
      maxEnergy += 12;
      maxMana += manaGain[currentLevel / 5];
      statGrowth[2] += growthStr[currentLevel / 5];
      statGrowth[3] += growthAgi[currentLevel / 5];
      // Stat 4 grows by its table except on every fourth level, where it grows by 1.
      if ((currentLevel & 3) != 0) {
        statGrowth[4] += growthVit[currentLevel / 5];
      } else {
        statGrowth[4]++;
      }

      statGrowth[5]++;
      if (++currentLevel >= 99) {
        return true;
      }
    }

    nextLevelXp = triangularCost(currentLevel + 1);
    return leveled;
  }

  /**
   * With keepBonus false, rebuilds equipment bonuses from weapon (table 6), torso (7) and feet (8):
   * stats 2 to 5 from fields 4 to 7, stat 0 from field 2 and stat 1 from field 3. It also takes
   * attack style and weapon row from the weapon record and totals everything into totalStats. It
   * always clamps energy and mana to their maxima, 999 at most, adds a mana point every 32 seeds
   * while GameHost.cheat is 0, and keeps both full when reviveCount is set.
   */
  final void updateStats(boolean keepBonus) {
    if (!keepBonus) {
      applyClassBonus(false);

      for (int stat = 2; stat < 6; stat++) {
        statBonus[stat] = (short) lookupSpec(weaponId, stat + 4 - 2, 6);
        statBonus[stat] += (short) lookupSpec(torsoId, stat + 4 - 2, 7);
        statBonus[stat] += (short) lookupSpec(feetId, stat + 4 - 2, 8);
      }

      statBonus[0] = (short) lookupSpec(weaponId, 2, 6);
      statBonus[0] += (short) lookupSpec(torsoId, 2, 7);
      statBonus[0] += (short) lookupSpec(feetId, 2, 8);
      statBonus[1] = (short) lookupSpec(weaponId, 3, 6);
      statBonus[1] += (short) lookupSpec(torsoId, 3, 7);
      statBonus[1] += (short) lookupSpec(feetId, 3, 8);
      attackStyle = lookupSpec(weaponId, 1, 6);
      rangeIndex = lookupSpec(weaponId, 12, 6);

      for (int stat = 0; stat < 6; stat++) {
        totalStats[stat] = (short) (statBonus[stat] + statGrowth[stat] + skillBonus[stat]);
      }
    }

    maxEnergy = SorrowMIDlet.clamp(maxEnergy, 0, 999);
    energy = SorrowMIDlet.clamp(energy, 0, maxEnergy);
    maxMana = SorrowMIDlet.clamp(maxMana, 0, 999);
    if ((gameHost.seed & 0x1f) == 0 && 0 == GameHost.cheat) {
      mana++;
    }

    mana = SorrowMIDlet.clamp(mana, 0, maxMana);
    if (reviveCount != 0) {
      mana = maxMana;
      energy = maxEnergy;
    }
  }

  /**
   * Adds one of id to the table for table; unknown tables are ignored.
   */
  final void registerStatus(int id, int table) {
    short[] marks;
    if ((marks = statusArray(table)) == null) {
      return;
    }

    addStatus(marks, id);
  }

  // low byte holds the id, high byte the count; 255 marks a free entry
  final boolean addStatus(short[] marks, int packed) {
    // Adds count (the high byte, or 1 when it is zero) to an existing entry for id, but only while
    // that entry's count is below 8; otherwise it fills the first free entry. Returns true only
    // when the id was already present. Example: 0x0305 plus one gives 0x0405. A full table without
    // the id is compacted and nothing is added.
    int count;
    if ((count = packed >> 8) == 0) {
      count = 1;
    }

    int id = packed & 0xff;
    int length = marks.length;

    for (int i = 0; i < length; i++) {
      if (marks[i] == 255) {
        marks[i] = (short) (id + count * 256);
        return false;
      }

      if ((marks[i] & 0xff) == id) {
        if ((marks[i] & 0xff00) < 2048) {
          marks[i] += count * 256;
        }

        return true;
      }
    }

    compactStatus(marks);
    return false;
  }

  /**
   * Shifts later entries left over each free entry, so that free entries gather at the end.
   */
  private static void compactStatus(short[] marks) {
    int length = marks.length;

    for (int i = 0; i < length - 1; i++) {
      if (marks[i] == 255) {
        for (int j = i + 1; j < length; j++) {
          marks[j - 1] = marks[j];
          marks[j] = 255;
        }
      }
    }
  }

  /**
   * Starts a 120-tick shield (128), rage (64) or stun (256) timer, only above 5 fps and only if
   * that timer is not already running.
   */
  private void triggerTimer(int effect) {
    if (gameHost.frameRate > 5) {
      if (effect == 128 && shieldTimer == 0) {
        shieldTimer = 120;
      }

      if (effect == 64 && rageTimer == 0) {
        rageTimer = 120;
      }

      if (effect == 256 && stunTimer == 0) {
        stunTimer = 120;
      }
    }
  }

  /**
   * Stops one of those timers at once.
   */
  final void clearTimer(int effect) {
    if (effect == 128) {
      shieldTimer = 0;
    }

    if (effect == 64) {
      rageTimer = 0;
    }

    if (effect == 256) {
      stunTimer = 0;
    }
  }

  /**
   * Returns 1 when any entry in the table holds id in its low byte, whatever its count; returns 0
   * for unknown tables.
   */
  final int hasStatus(int id, int table) {
    short[] marks;
    if ((marks = statusArray(table)) == null) {
      return 0;
    }

    for (int i = 0; i < marks.length; i++) {
      if ((marks[i] & 0xff) == id) {
        return 1;
      }
    }

    return 0;
  }

  /**
   * Draws the hero for the current state: a running cycle while gameState is above 1, otherwise a
   * frame picked per state. While invulnerable it draws only every other frame unless overlay is
   * set. In attack states it also draws the weapon and arm rectangles from spriteRects, and stores
   * the weapon rectangle in world units for tick's hit test.
   */
  final void draw(boolean overlay) {
    String label = null;
    int sheet = 1;
    if (deadSprite == 0) {
      return;
    }

    gameHost.selectLayer(gameHost.worldLayer);
    gameHost.beginDraw();
    if (midlet.gameState > 1) {
      frameIdx = 0 + stateTimer / 2 % 4;
      sheet = 0;
    } else {
      if (state == 32) {
        frameIdx = 10 + gameHost.seed / 2 % 2;
      }

      if (state == 1025) {
        frameIdx = 6;
      }

      if (state == 2049) {
        frameIdx = 6;
      }

      if (state == 8201) {
        frameIdx = 8;
      }

      if (state == 4097) {
        if (velX == 0) {
          frameIdx = 6;
        } else {
          frameIdx = 0 + stateTimer / 2 % 4;
          sheet = 0;
        }
      }

      if (state == 4353) {
        frameIdx = 7;
      }

      if (state == 4113) {
        frameIdx = 7;
      }

      if (state == 25) {
        frameIdx = 8;
      }

      if (state == 9) {
        frameIdx = 8;
      }

      if (state == 4160) {
        frameIdx = 7;
      }

      if (state == 4114) {
        frameIdx = 9;
      }

      if (state == 4098) {
        if (velY < 0) {
          if (bodyDamage != 0) {
            frameIdx = 4;
          } else {
            frameIdx = 4;
          }
        } else {
          frameIdx = 5;
          bodyDamage = 0;
        }
      }

      if (state == 514) {
        frameIdx = 5;
      }

      if (onGround) {
        frameIdx = 4;
      }
    }

    int frame = frameIdx;
    if (hurtCooldown <= 0 || (gameHost.drawCounter & 1) != 0 || overlay) {
      if (midlet.gameState <= 1 && (state & 0x10) != 0) {
        // Body rows start at 192 and weapon rows at rangeIndex × 24, with six shorts per phase.
        int row = 192 + attackPhase * 6;
        bodyX = spriteRects[row];
        bodyY = spriteRects[row + 1];
        bodyW = spriteRects[row + 2];
        bodyH = spriteRects[row + 3];
        bodyOffX = -spriteRects[row + 4];
        bodyOffY = -spriteRects[row + 5];
        int corner = attackPhase << 1;
        handX = GameHost.scale(handOffsets[corner]);
        handY = GameHost.scale(handOffsets[corner + 1]);
        int weaponRow = rangeIndex * 24 + attackPhase * 6;
        drawX = spriteRects[weaponRow];
        drawY = spriteRects[weaponRow + 1];
        spriteW = spriteRects[weaponRow + 2];
        spriteH = spriteRects[weaponRow + 3];
        offsetX = -spriteRects[weaponRow + 4];
        offsetY = -spriteRects[weaponRow + 5];
        // Facing left mirrors each rectangle within the sheet width and uses the lower half of the
        // sheet.
        if (facing < 0) {
          bodyX = weaponSheetW - bodyX - bodyW;
          bodyY += weaponSheetH >> 1;
          bodyOffX = -bodyOffX - bodyW;
          drawX = weaponSheetW - drawX - spriteW;
          drawY += weaponSheetH >> 1;
          offsetX = -offsetX - spriteW;
          handX = -handX;
        }

        int baseX = gameHost.toScreenX(screenX) + bobX * 20 / 24;
        int baseY = gameHost.toScreenY(screenY) + bobY * 20 / 24;
        if (onGround) {
          baseY += gameHost.toScreenY(bobOffset) * 3 / 5;
        }

        spriteLeft = baseX + (offsetX + handX);
        spriteTop = baseY + (offsetY + handY);
        bodyLeft = baseX + bodyOffX;
        bodyTop = baseY + bodyOffY;
        // The weapon rectangle, converted back to world units, is the swing box that tick tests.
        hitLeft = gameHost.fromScreenX(spriteLeft) + level.viewX;
        hitTop = gameHost.fromScreenY(spriteTop) + level.viewY;
        hitW = gameHost.fromScreenSize(spriteW);
        hitH = gameHost.fromScreenSize(spriteH);
        if (!spellLock) {
          gameHost.drawRegion(weaponSpriteId, spriteLeft, spriteTop, spriteW, spriteH, drawX, drawY);
        }

        gameHost.drawRegion(weaponSpriteId, bodyLeft, bodyTop, bodyW, bodyH, bodyX, bodyY);
      }

      // The hero sheet has four columns. Facing left mirrors the column and uses the lower half,
      // and the single-frame images from index 12 hold the left-facing frames.
      srcX = frame % 4;
      srcY = frame / 4 * spriteHeight;
      if (facing < 0) {
        srcX = 4 - srcX - 1;
        srcY += gameHost.heightOf(animSpriteKeys[sheet]) >> 1;
      }

      srcX *= spriteSpan;
      if (state != 128) {
        if (facing < 0) {
          frame += 12;
        }

        // Below the clip line, only the part of the frame above it is drawn, taken from the sheet.
        if (screenY > gameHost.clipBottom) {
          int visible = gameHost.clipBottom - (screenY - spriteHeight);
          screenY = gameHost.clipBottom;
          gameHost.drawSection(animSpriteKeys[sheet], screenX - (spriteSpan >> 1), screenY - visible, spriteSpan, visible,
              srcX, srcY);
        } else {
          gameHost.drawFrame(animSpriteKeys[frame], screenX - (spriteSpan >> 1), screenY - spriteHeight);
        }

        if (rageTimer != 0) {
          label = gameHost.getString(20);
        } else if (shieldTimer != 0) {
          label = gameHost.getString(41);
        }

        if (label != null && !overlay) {
          gameHost.drawText(label, 1, 0, 16711680, screenX - (gameHost.textWidth(label, 1) >> 1),
              screenY - spriteHeight - 1000);
        }
      } else {
        // State 128 draws the dead sprite; frameIdx ^ 1 swaps its two frames when facing left.
        if (facing < 0) {
          srcY = deadH;
          srcX = deadW * (frameIdx ^ 1);
        } else {
          srcY = 0;
          srcX = deadW * frameIdx;
        }

        gameHost.drawSection(deadSprite, screenX - (deadW >> 1), screenY - deadH, deadW, deadH, srcX, srcY);
      }
    }

    gameHost.endDraw();
  }

  /**
   * Applies gravity and collisions for one tick, and returns true on landing or on a small step
   * down.
   */
  private boolean resolveFall() {
    int floor = level.findFloor(heroX, heroY, stateKind == 1);
    int ceiling = level.findCeiling(heroX, heroY - (spriteHeight >> 2));
    int surface = level.findSurface(heroX, heroY);
    if (GameHost.levelId == 35 && GameHost.worldId == 0) {
      surface = Integer.MAX_VALUE;
    }

    wasOnGround = onGround;
    onGround = false;
    // Floating applies when the hero rises no faster than 600 over a surface and stateKind is not
    // 2. Below the float line, 20/29 of the height under the surface, the hero snaps to it when
    // within 1200 and otherwise rises 600 per tick. A splash spawns on entry while falling, and
    // floating sets state 4.
    if (velY >= -600 && surface != Integer.MAX_VALUE && stateKind != 2) {
      int floatLine = surface + spriteHeight * 20 / 29;
      if (heroY >= floatLine) {
        if (!wasOnGround && velY > 0) {
          spawnActor(141, heroX, surface, 0);
        }

        if (heroY - floatLine < 1200) {
          heroY = floatLine;
          velY = 0;
        } else {
          velY = -600;
          heroY += velY;
        }

        onGround = true;
        if ((state & 4) == 0) {
          nextState = 4;
        }
      }
    }

    if (!onGround && state == 4) {
      nextState = 4097;
    }

    int drop;
    // While stickToFloor, a floor less than two steps below is snapped to, so walking downhill does
    // not turn into falling.
    if (stickToFloor && (drop = floor - heroY) > 0 && drop < level.stepSize << 1) {
      heroY = floor;
      return true;
    }

    if (!onGround) {
      // Gravity is 384 per tick, doubled on tiles with bit 0x10, and capped at 2560; from rest the
      // cap is reached on the seventh tick. Mode 1 caps the fall at 525.
      velY += 384;
      if ((tileSamples[6] & 0x10) != 0) {
        velY += 384;
      }

      if (velY > 2560) {
        velY = 2560;
      }
    }

    if (mode == 1 && velY > 525) {
      velY = 525;
    }

    heroY += velY;
    if (velY < 0 && heroY - spriteHeight <= ceiling) {
      heroY = ceiling + spriteHeight;
      velY = 0;
      return false;
    }

    // Landing; state 514 ignores floors until idleTimer passes 5.
    if (velY > 0 && (state != 514 || idleTimer > 5) && heroY >= floor) {
      heroY = floor;
      velY = 0;
      landed = false;
      return true;
    }

    return false;
  }

  /**
   * Clears skillBonus, then applies the stateKind effect. After a hit, it converts damage dealt
   * (lastHit) or taken (lastDamage) into energy, mana or xp, or clears a timer. Otherwise a
   * stateKind of 22 or more boosts one stat: k = stateKind - 22 gives ((k & 3) + 1) × 4 on stat (k
   * >> 2) + 2. Example: 27 gives 8 on stat 3.
   */
  private void applyClassBonus(boolean afterHit) {
    int hit = lastHit;
    int taken = lastDamage;

    for (int stat = 0; stat < 6; stat++) {
      skillBonus[stat] = 0;
    }

    if (afterHit) {
      int kind;
      if ((kind = stateKind) == 3 && velY != 0 && taken > 0) {
        energy += taken;
      }

      if (kind == 4) {
        // Kind 4 heals 7/8 of the damage dealt, so a hit of 40 heals 35.
        energy = energy + hit - (hit >> 3);
      }

      if (kind == 7 && hit > 0) {
        energy += hit << 1;
      }

      if (kind == 11) {
        mana += 31;
      }

      if (kind == 17) {
        xpGain += hit;
      }

      if (kind == 18) {
        mana += hit;
      }

      if (kind == 12 && rageTimer != 0) {
        energy = energy + hit - (hit >> 3);
      }

      if (kind == 19) {
        rageTimer = 0;
      }

      if (kind == 20) {
        shieldTimer = 0;
      }

      if (kind == 21) {
        stunTimer = 0;
        if (state == 2049) {
          nextState = 4097;
          return;
        }
      }
    } else {
      int bonusKind;
      if ((bonusKind = stateKind - 22) >= 0) {
        int amount = (bonusKind & 3) + 1 << 2;
        int target = (bonusKind >> 2) + 2;

        for (int stat = 2; stat < 6; stat++) {
          if (stat == target) {
            skillBonus[stat] = (short) amount;
          } else {
            skillBonus[stat] = 0;
          }
        }
      }

      // Mode 8 sets the stat 2 bonus to 5/4 of its growth.
      if (mode == 8) {
        skillBonus[2] = (short) (statGrowth[2] * 5 / 4);
      }
    }
  }

  /**
   * Spawns a hero shot as kind 11, centred (flags 107), with damage plus twice the level and the
   * hero's facing. Returns the slot, or -1 when none is free.
   */
  private int spawnHeroShot(int type, int x, int y, int damage) {
    int slot;
    if ((slot = spawnActor(type, x, y, 107)) >= 0) {
      setSlot(slot, damage + (currentLevel << 1), 23);
      setSlot(slot, facing, 21);
    }

    return slot;
  }

  /**
   * Removes one from each entry of id in table 5.
   */
  final void consumeItem(int id, int amount) {
    short[] marks;
    if ((marks = statusArray(5)) == null) {
      return;
    }

    int length = marks.length;

    for (int i = 0; i < length; i++) {
      if ((marks[i] & 0xff) == id) {
        decrementStatus(marks, i);
      }
    }
  }

  /**
   * Lowers the count by one. An entry that reaches count 0, or one already at count 0, becomes
   * free, and the table is compacted. Example: 0x0205 becomes 0x0105, and 0x0105 becomes free.
   */
  final void decrementStatus(short[] marks, int index) {
    if (marks[index] >= 256) {
      marks[index] -= 256;
      if (marks[index] < 256) {
        marks[index] = 255;
      }
    } else {
      marks[index] = 255;
    }

    compactStatus(marks);
  }

  /**
   * Empties tables 5 to 8 and puts id 254, the id validateIds falls back to, into tables 6 to 8.
   */
  final void clearStatusTables() {
    SorrowMIDlet.fill(sleepMarks, (short) 255);
    SorrowMIDlet.fill(poisonMarks, (short) 255);
    SorrowMIDlet.fill(curseMarks, (short) 255);
    SorrowMIDlet.fill(freezeMarks, (short) 255);
    registerStatus(254, 6);
    registerStatus(254, 7);
    registerStatus(254, 8);
  }

  /**
   * Resets an equipped id to 254 when its table lacks it: weapon in table 6, feet in table
   * 8, torso in table 7.
   */
  final void validateIds() {
    if (!containsId(poisonMarks, weaponId)) {
      weaponId = 254;
    }

    if (!containsId(curseMarks, feetId)) {
      feetId = 254;
    }

    if (!containsId(freezeMarks, torsoId)) {
      torsoId = 254;
    }
  }

  private static boolean containsId(short[] marks, int id) {
    for (int i = 0; i < marks.length; i++) {
      if (id == (marks[i] & 0xff)) {
        return true;
      }
    }

    return false;
  }

  /**
   * On a tile with bit 1 below the feet, spawns a type-147 kind-11 effect within the hero's width.
   */
  private void maybeSpawnBonus() {
    if ((tileSamples[5] & 1) != 0) {
      spawnActor(147, heroX + midlet.randomSpan(spriteSpan), heroY, 11);
    }
  }

  /**
   * Maps table numbers 1 to 8 to the mark tables; any other number gives null.
   */
  private short[] statusArray(int table) {
    if (table == 4) {
      return attackMarks;
    }
    if (table == 3) {
      return burnMarks;
    }
    if (table == 2) {
      return stunMarks;
    }
    if (table == 1) {
      return slowMarks;
    }
    if (table == 6) {
      return poisonMarks;
    }
    if (table == 7) {
      return freezeMarks;
    }
    if (table == 8) {
      return curseMarks;
    }
    if (table == 5) {
      return sleepMarks;
    }
    return null;
  }

  /**
   * Each short in spellTable packs the cost in its low byte and the shot type in its high byte; for
   * example, 0x1E14 would mean type 30 at cost 20. The shot sprite is requested on every call, and
   * loadSprite returns at once once it is loaded. On key 0x10000 with enough mana, the state gains
   * bit 0x10, spellLock hides the weapon, and the shot plus a type-158 flash are spawned.
   */
  private void castSpell() {
    int castHeight = castHeightA;
    short skill;
    int cost = (skill = spellTable[skillIndex]) & 0xff;
    int type;
    if ((type = skill >> 8 & 0xff) != 0) {
      loadSprite(11, type, 0);
    }

    if ((gameHost.keysDown & 0x10000) != 0) {
      if (cost == 0) {
        return;
      }

      if (mana < cost) {
        return;
      }

      nextState = state | 0x10;
      spellLock = true;
      if (state == 9) {
        castHeight = castHeightB;
      }

      int shot = spawnHeroShot(type, heroX + (spriteSpan * facing >> 1), heroY - castHeight, cost);
      int shift = (actorWidth[type] >> 1) * facing;
      if (shot >= 0) {
        // The shot's hit box is its whole frame, and it starts half a width further ahead.
        setSlot(shot, actorWidth[type], 35);
        setSlot(shot, actorHeight[type], 36);
        setSlot(shot, 0, 33);
        setSlot(shot, 0, 34);
        setSlot(shot, actorSlots[shot + 4] + shift, 4);
      }
      spawnActor(158, heroX + spriteSpan * facing, heroY - castHeight, 45);
      mana -= cost;
    }
  }

  /**
   * Sets the hero bounds from spawn tile 0, with a sixteenth-of-a-tile margin on each side, and
   * refreshes level and stats. When resetState is true, it also returns the hero to standing
   * still.
   */
  final void initBounds(boolean resetState) {
    attackPhase = 0;
    int margin = level.tileSize >> 4;
    clampMaxX = level.spawnTileX[0] * level.tileSize + margin;
    clampMaxY = level.spawnTileY[0] * level.tileSize + margin;
    clampMinX = -margin;
    clampMinY = -margin;
    advanceLevel();
    updateStats(false);
    if (resetState) {
      state = 4097;
      velX = 0;
      velY = 0;
    }

    bodyDamage = 0;
  }

  /**
   * Starts the loading thread only when none is running and gameState is 0. gameState becomes
   * loadingMode, and the caller waits 200 ms and one frame so the thread can start rendering.
   */
  final void startGame(int loadingMode) {
    if (thread == null && midlet.gameState == 0) {
      gameHost.setLoadingText((String) null);
      midlet.gameState = loadingMode;
      thread = new Thread(this);
      thread.setPriority(5);
      thread.start();

      try {
        Thread.sleep(200L);
      } catch (Exception ignored) {
      }

      midlet.waitFrame();
    }
  }

  /**
   * Setting gameState to 1 ends run's loop.
   */
  final void stopThread() {
    if (thread != null && midlet.gameState != 0) {
      midlet.gameState = 1;
    }
  }

  /**
   * Draws the loading screen every 80 ms while gameState is above 1, and stateTimer drives draw's
   * running cycle meanwhile. On exit it clears thread and gameState, so startGame can run again.
   */
  public final void run() {
    gameHost.syncState();

    while (midlet.gameState > 1) {
      stateTimer++;
      screenX = 65536 >> 1;
      screenY = GameHost.hudHeight >> 1;
      gameHost.renderLoading();

      try {
        Thread.sleep(80L);
      } catch (Exception ignored) {
      }

      Thread.yield();
    }

    gameHost.syncState();
    thread = null;
    midlet.gameState = 0;
  }

  /**
   * Leaves state 32 for standing still with no motion and mode 0; other states are untouched.
   */
  final void resetToIdle() {
    if (state == 32) {
      state = 4097;
      nextState = 4097;
      velY = 0;
      velX = 0;
      mode = 0;
    }
  }

  static {
    levelPlan = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 19, 1, 37, 0, 50, 0, 67, 1, 0, 0, 86, 0, 98, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 116, 0, 0, 0, 0, 0, 0, 0, -96, 0, -109, 1, 0, 0};
    typeOverrides = new byte[]{13, 0, 2, 2, 44, 0, 1, 2};
    spawnRules = new byte[]{34, 0, 8, 8, 5, -123, 7, 0, 8, 8, 2, 1, 8, 7, 8, 8, 3, 2, 30, 0, 8, 8, 6, 29, 24, 9, 8, 8, 5, 18, 27, 0, 8, 8, 6, 33, 7, 38, 8, 8, 5, 6};
    charCodes = new short[]{62, 16, 67, 4, 90, 88, 27, 3, 94, 74, 78, 11, 41, 34, 30, 10, 69, 43, 93, 19, 8, 89, 103, 15, 64, 110, 12, 50, 29, 66, 87, 72, 40, 47, 22, 58, 17, 46, 71, 54, 96, 1, 104, 42, 63, 75, 107, 97, 36, 68, 2, 28, 91, 20, 6, 60, 9, 44, 92, 73, 31, 7, 84, 77, 105, 101, 102, 26, 113, 61, 86, 85, 38, 99, 65, 13, 70, 18, 51, 81, 23, 59, 35, 112, 14, 106, 5, 25, 111, 76, 80, 98, 48, 55, 79, 45, 49, 52, 57, 100, 108, 21, 39, 32, 37, 33, 24, 109, 53, 95, 82, 83, 56};
    spriteSlot = new int[]{0, 1, 2, 3, 0, 0, 4, 5, 6, 7, 7, 0, 0, 2, 2, 8, 9, 10, 11, 12, 13, 13, 13, 13, 0, 14, 11, 15, 16, 16, 17, 18, 0, 19, 20, 20, 21, 21, 22, 22, 23, 24, 25, 25, 26, 27, 27, 28, 29, 30, 31, 32, 29, 29, 0, 33, 0, 1, 0, 0, 14, 13, 34, 35, 0, 36, 0, 37, 38, 38, 32, 0, 39, 39, 35, 35, 20, 40, 41, 41, 0, 37, 0, 42, 37, 37, 43, 37, 44, 29, 19, 18, 18, 18, 45, 46, 0, 33, 47, 47, 47, 45, 33, 48, 48, 49, 0, 50, 50, 0, 36, 29, 37, 0, 51, 52, 53, 54, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 0, 65, 0, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 83, 84, 85, 86, 87, 87, 88, 89, 90, 91, 92, 40, 93, 94, 80};
    nameIndex = new byte[]{0, 1, 2, 3, 0, 0, 6, 7, 8, 9, 10, 0, 0, 2, 2, 15, 16, 17, 26, 19, 20, 20, 20, 20, 0, 25, 26, 27, 28, 29, 30, 92, 0, 90, 34, 34, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 89, 49, 50, 70, 89, 89, 0, 55, 0, 57, 0, 0, 25, 20, 62, 63, 0, 65, 0, 67, 68, 69, 70, 0, 72, 72, 74, 63, 34, 77, 78, 79, 0, 67, 0, 83, 67, 67, 86, 67, 88, 89, 90, 92, 92, 92, 94, 95, 0, 97, 98, 99, 100, 94, 102, 103, 104, 105, 0, 107, 108, 0, 110, 89, 67, 0};
    sheetIndex = new byte[]{-1, 8, -1, -1, -1, -1, 29, -1, -1, 8, 8, -1, -1, -1, -1, -1, -1, 2, -1, 30, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, 29, 36, 36, 36, 36, -1, 40, -1, -1, -1, -1, -1, -1, -1, 30, 30, 30, -1, -1, -1, 29, -1, 8, -1, -1, 8, -1, -1, -1, -1, 90, -1, -1, -1, -1, 30, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 26, -1, -1, -1, -1, -1, -1, -1, 88, -1, -1, 29, -1, -1, -1, 77, 29, -1, -1, 77, -1, -1, -1, -1, 90, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // Image names for item slots 1 to 9, read by loadSprite's non-actor path; slot 0 has no name.
    resourceKeys = new String[]{null, "s", "s", "s", "s", "u", "w", "e", "access", "p"};
    animIndex = new byte[]{43, 16, 26, 31, 43, 43, 30, 42, 13, 11, 11, 19, 19, 26, 26, 23, 33, 27, 24, 10, 4, 4, 4, 4, 43, 13, 24, 8, 35, 35, 10, 28, 43, 39, 20, 20, 18, 18, 18, 18, 20, 20, 25, 25, 61, 15, 15, 40, 21, 7, 10, 12, 21, 21, 43, 37, 43, 16, 43, 43, 13, 4, 53, 54, 43, 22, 43, 3, 9, 9, 12, 43, 6, 6, 54, 54, 20, 43, 5, 5, 43, 3, 43, 43, 3, 3, 29, 3, 32, 21, 39, 28, 28, 28, 41, 43, 43, 37, 17, 17, 17, 41, 37, 11, 11, 14, 43, 38, 38, 43, 22, 21, 3, 43, 47, 55, 60, 65, 66, 60, 55, 64, 59, 68, 56, 55, 65, 65, 63, 51, 55, 52, 48, 0, 43, 43, 43, 34, 58, 57, 58, 49, 50, 43, 56, 60, 55, 48, 1, 43, 43, 43, 0, 45, 45, 44, 43, 2, 58, 68, 67, 69, 55, 60, 62, 70, 67};
    spriteSize = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 8, 4, 8, 8, 8, 3, 20, 1, 9, 1};
    typeCodes = new byte[]{83, 109, 82, 95, 56, 47, 105};
    // Eight (x, y) directions, used in pairs by shot type 118.
    dirX = new int[]{-1, -1, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0};
    // Seven (x, y) pairs scaled by 256, read at even indices by motion modes 6, 7 and 15.
    sinTable = new int[]{0, 256, 66, 247, 128, 221, 181, 181, 221, 128, 247, 66, 256, 0};
    // Indexed by skillIndex; entries with zero cost make castSpell do nothing on the cast key.
    spellTable = new short[]{0, -28652, -24822, 29455, 0, 29716, 30474, 0, 0, 30730, 0, 0, 0, -28391, -28140, 0, 31503, 0, 31754, 0, 0, 0, -32738, 0, 31774, 0, -24024, 0, 0, 30991, 0, 0, 31252, 0, 31764, -24566, -24556, 0, 0, 0, 0, 0, 0, 0, 31026, -24290, -28391, 30745, 29736, 0, -24476, 0, 0, 0, 0, 0, 0, -24546};
    handOffsets = new short[]{-8, -9, 0, -11, 8, -9, 8, 0};
    statBonus = new short[6];
    skillBonus = new short[6];
    statGrowth = new short[6];
    // One entry per five levels, indexed by currentLevel / 5, at most 98 / 5 = 19.
    growthStr = new byte[]{1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1, 1, 1};
    growthAgi = new byte[]{1, 1, 1, 2, 2, 2, 2, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1};
    growthVit = new byte[]{1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1};
    manaGain = new byte[]{5, 5, 6, 8, 10, 11, 12, 12, 13, 13, 13, 14, 15, 16, 16, 16, 17, 18, 19, 20};
  }
}
