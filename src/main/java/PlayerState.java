/**
 * Runs the hero and a pool of twenty world sprites for one stage. It loads the script bytes and
 * map table once, then for each stage reads a spawn list of 8-byte entries, preloads the images
 * those entries need, and spawns each entry once when its position scrolls into view. Every sprite
 * is a 35-int record in one shared array: spawnSprite fills a record, runScript runs a small byte
 * script that sets its motion, animation and triggers, and updateWorld moves, animates and
 * triggers all records each frame. attackNearby is the single collision pass for both the hero's
 * weapon and the hero's body, and it applies damage, pickups, score and gold. updateHero drives a
 * state machine over numeric state codes using tile probes, while drawHero and render draw, and
 * drawHero also sets the weapon box that the next updateHero tests. attach must come first,
 * loadLevelData before startLevel, and startLevel before updateWorld or render; a separate thread
 * animates the loading screen while menuState is above 1.
 */
final class PlayerState
  implements Runnable{
    static
    {
        byte[] levelSteps = {5, 5, 6, 8, 10, 11, 12, 12, 13, 13, 13, 14, 15, 16, 16, 16, 17, 18, 19, 20};
    }

  /**
   * Frees record by zeroing its type word and its kind word (offset 12), the pair spawnSprite
   * tests to find a free slot; the other words stay until spawnSprite clears them on reuse. A type
   * 7 sprite removed while GameScreen.area is 4 and stage is 9 also sets GameScreen.respawnTimer
   * to 1.
   */
  private void removeSprite(int record) {
    System.out.println("id="+sprites[record]);
    if(sprites[record]==7 && GameScreen.area==4 && GameScreen.stage==9) GameScreen.respawnTimer=1;
    sprites[record] = 0;
    sprites[12 + record] = 0;
  }

  /**
   * Writes value to that word of the record at index record (a multiple of 35) and returns the
   * stored value.
   */
  private int setSpriteField(int record, int value, int word)
  {
    sprites[record + word] = value;
    return sprites[record + word];
  }

  // shows a damage number above the given position
  private void spawnDamage(int x, int y, int height, int amount)
  {
    // Type 11 with flags 128 means kind 0, with the free-slot search running from the last record
    // backward; y is raised by half of the height.
    int record = spawnSprite(11, x, y - (height >> 1), 128);
    // Word 2 holds the value that render draws digit by digit for a type 11 record that has no
    // sheet.
    setSpriteField(record, amount, 2);
  }

  // fills the area of a destroyed sprite with flame sprites
  private void spawnFlames(int type, int x, int y)
  {
    // The flame width from slot 12 serves as the grid size, giving one flame per flame-sized cell
    // of the destroyed sprite. For example, a 48 by 32 sprite with 16-wide flames gives 3 times 2
    // = 6 flames, and there is always at least one.
    int flameWidth = slotWidths[12];
    int width = slotWidths[type];
    int height = slotHeights[type];
    int flameHeight = slotHeights[12];
    int count;
    if((count = width / flameWidth * (height / flameWidth)) < 1)
      count = 1;
    // The random ranges are the sprite size less one flame width, clamped so they never fall below
    // 1.
    int rangeX = SorrowMIDlet.clamp(width - flameWidth, 1, 0x7fffffff);
    int rangeY = SorrowMIDlet.clamp(height - flameWidth, 1, 0x7fffffff);
    while(count > 0)
    {
      // Flags 141 are 128 plus kind 13: search from the end and take the scripted path; render
      // frees kind 13 records once they are off screen. Adding flameHeight moves the
      // bottom-anchored flame down so it covers the area from y.
      spawnSprite(12, x + midlet.nextRandom(rangeX), y + midlet.nextRandom(rangeY) + flameHeight, 141);
      count--;
    }
  }

  /**
   * Returns 1 when the box centred on x, with width, bottom edge y and height, lies wholly
   * outside the camera rectangle (cameraX, cameraY, scrollRangeX, scrollRangeY), and 0 otherwise.
   * Partial overlap counts as on screen.
   */
  private int isOffscreen(int x, int y, int width, int height)
  {
    int viewWidth = map.scrollRangeX;
    int viewHeight = map.scrollRangeY;
    int camX = map.cameraX;
    int camY = map.cameraY;
    int left = x - (width >> 1);
    int top = y - height;
    if(left + width < camX)
      return 1;
    if(left > camX + viewWidth)
      return 1;
    if(top + height < camY)
      return 1;
    return top > camY + viewHeight ? 1 : 0;
  }

    /**
     * Loads the data shared by all stages. Each resource is read in two passes: the first call,
     * with a null buffer and true, returns the size, and the second fills an array of that size.
     * This must run before startLevel and spawnSprite, which read animData through sectionStarts.
     */
    final void loadLevelData(){
        int i = 0;
        GameScreen.midlet.setBasePath("");
        String s = "aimoves.bin";
        animData = new byte[midlet.loadResource("arc", s, null, true, 0, 0)];
        midlet.loadResource("arc", s, animData, false, 0, 0);
        GameScreen.midlet.setBasePath("");

        s = "eremaps.bin";
        mapData = new byte[midlet.loadResource("arc", s, null, true, 0, 0)];
        midlet.loadResource("arc", s, mapData, false, 0, 0);

        // Slot 12 is loaded with 32768, which sets bit 0x8000 in slotFlags; startLevel and
        // resetLevel keep such slots loaded between stages, and spawnFlames relies on this slot's
        // size.
        loadSpriteImage(0, 12, 32768);
        // The remaining calls fill the per-kind image tables from spriteFiles; on that path the
        // third argument is not read.
        loadSpriteImage(9, 0, 32768);
        loadSpriteImage(6, 0, 32768);
        loadSpriteImage(7, 0, 32768);
        loadSpriteImage(8, 0, 32768);
        loadSpriteImage(5, 0, 32768);
        loadSpriteImage(1, 0, 32768);

        // Kinds 2 to 4 reuse kind 1's handle and size instead of loading the same sheet again.
        for(int j = 2; j <= 4; j++) {
            imageWidths[j] = imageWidths[1];
            imageHeights[j] = imageHeights[1];
            imageIds[j] = imageIds[1];
        }

        litnumImage = context.loadImage("arc", "litnum");
        // The digit strip holds ten equal cells, so one digit is a tenth of the raw width; render
        // picks a digit at (digit * digitWidth).
        digitWidth = context.getRawImageWidth(litnumImage) / 10;
        digitHeight = context.getRawImageHeight(litnumImage);

        // index the start of each script section
        for(int k = 0; k < 13; k++) {
            sectionStarts[k] = i;
            while(animData[i] != 127 || animData[i + 1] != 127) i++;
            // Each of the 13 sections ends with the byte pair 127,127, so stepping past that pair
            // makes i the start of the next section.
            i += 2;
        }

    }

    /**
     * Prepares a stage. It drops the non-persistent images, loads eset<stage>.bin as the spawn
     * list, finds this area's part of it, and scans it to preload images and size entrySpawned.
     * Always returns true.
     */
    final boolean startLevel()
    {
        levelLoaded = false;
        GameScreen.midlet.setBasePath("");
        // respawnDelay paces the periodic type 2 respawn in updateWorld; respawnType is cleared
        // below and is set again by scanLevel only if the list holds a type 2 entry.
        respawnDelay = 30;
        // Zeroing a width is what makes loadSpriteImage treat that slot as unloaded; slots with
        // bit 0x8000 keep their width and stay loaded.
        for(int i = 0; i < 17; i++)
            if((slotFlags[i] & 0x8000) == 0)
                slotWidths[i] = 0;

        SorrowMIDlet.clearInts(sprites);
        GameScreen.midlet.setBasePath("");
        String s = new StringBuffer().append("eset").append(GameScreen.stage).append(".bin").toString();
        // The first pass returns the file size. Eight more bytes are added and all set to 127, so
        // the walk always meets a 127,127 pair and the 8-byte lookahead in readSpriteEntry stays
        // inside the array.
        pathLength = midlet.loadResource("es", s, pathData, true, 0, 0);
        pathLength += 8;
        pathData = new byte[pathLength];
        midlet.loadResource("es", s, pathData, false, 0, 0);
        for(int i = 1; i < 9; i++)
            pathData[pathLength - i] = 127;

        // The header starts with a big-endian 16-bit base offset, followed by one 16-bit offset
        // per area at byte (area*2)+2; area 3, for example, reads bytes 8 and 9. When
        // GameScreen.flagByte is 18, entry 18 is used instead.
        pathStart = ((pathData[0] & 0xff) << 8) + (pathData[1] & 0xff);
        int j = (GameScreen.area << 1) + 2;
        if(GameScreen.flagByte == 18)
            j = (GameScreen.flagByte << 1) + 2;
        int k = ((pathData[j] & 0xff) << 8) + (pathData[j + 1] & 0xff);
        pathStart += k;
        // startOffset keeps the first entry's offset, while scanLevel and updateWorld both walk
        // from pathStart.
        startOffset = pathStart;
        entryCount = 0;
        respawnType = 0;
        // scanLevel counts the entries into entryCount, so entrySpawned has one byte per entry,
        // indexed in the same walk order that updateWorld uses.
        scanLevel();
        entrySpawned = new byte[entryCount];
        SorrowMIDlet.clearBytes(entrySpawned);
        map.updateEdges();
        SorrowMIDlet.collectGarbage();
        return true;
    }

  /**
   * Scans from i for a 127 byte followed by the label word0 and returns the index just past that
   * pair, where the label's first opcode sits. Returns -1 if the 127,127 pair that closes the
   * section comes first.
   */
  private static int findSection(byte data[], short label, int pos)
  {
    while(data[pos + 1] != 127 || data[pos] != 127)
    {
      if(data[pos + 1] == label && data[pos] == 127)
        return pos + 2;
      pos++;
    }
    return -1;
  }

  /**
   * Reads one stat. With kind 0 it indexes unitStats as three values per type: column 0 is spawn
   * health, 1 is contact damage and 2 is kill score; type 2, column 1 reads unitStats[7]. Kinds 6,
   * 7 and 8 compute a value from the given level, but only for the columns tested, and return 0
   * otherwise; kind 6, column 2 at level 3 gives 32. Kind 5 searches itemTable in rows of three keyed by
   * the first short, and returns -1 at the 32767 marker.
   */
  final int lookupStat(int id, int column, int kind)
  {
    int row = 0;
    int stride = 0;
    short table[] = null;
    if(kind == 0)
      return unitStats[id * 3 + column];
    if(kind == 6)
    {
      if(column == 2)
        return 2 + comboLevel * 10;
      else
        return 0;
    }
    if(kind == 7)
    {
      if(column == 3)
        return 1 + rageLevel * 5;
      else
        return 0;
    }
    if(kind == 8)
    {
      if(column == 3)
        return 1 + fireLevel * 5;
      if(column == 2)
        return 1 + fireLevel * 5;
      else
        return 0;
    }
    if(kind == 5)
    {
      table = itemTable;
      stride = 3;
    }
    for(row = 0; table[row] != id; row += stride)
      if(table[row] == 32767)
        return -1;

    return table[row + column];
  }

  /**
   * Chooses a base index in the context string table from the kind and decodes the string at base
   * plus id. For kind 5 the id is first replaced by its row number in itemTable: id 2 sits in row
   * 3, so string 367+3 is read. Kinds 2 to 4 use base 0. Returns null when a kind 5 id is missing
   * or the string table is absent.
   */
  private String getSpriteName(int i, int j)
  {
    int k = 0;
    int l = 0;
    int i1 = 0;
    short aword0[] = null;
    int i2 = 0;
    char ac[] = null;
    if(j == 0)
      i2 = 130;
    if(j == 6)
      i2 = 399;
    if(j == 7)
      i2 = 252;
    if(j == 8)
      i2 = 73;
    if(j == 1)
      i2 = 278;
    if(j == 5)
    {
      i2 = 367;
      aword0 = itemTable;
      l = 3;
    }
    if(j == 9)
      i2 = 243;
    ac = context.stringChars;
    if(aword0 != null)
    {
      while(aword0[k] != i)
      {
        if(aword0[k] == 32767)
          return null;
        if((k += l) >= aword0.length)
          return null;
        i1++;
      }

      return GameScreen.decodeString(context.stringChars, context.stringOffsets, i1 + i2);
    }
    if(ac != null)
      return GameScreen.decodeString(context.stringChars, context.stringOffsets, i + i2);
    else
      return null;
  }

  /**
   * Returns the part of the name before the first ':' or tab, which getSpriteText treats as the
   * separator. Ids 254 and 255 get fixed results (texts 37 or 38, or underscores), and id 0 also
   * gets text 37 for kinds 1 to 4. Because the name is fetched first, a missing name returns null
   * even for those ids; updateWorld relies on that null for kinds 1 to 4.
   */
  final String getSpriteLabel(int i, int j)
  {
    int k = 0;
    String s;
    if((s = getSpriteName(i, j)) == null)
      return null;
    if(j >= 1 && j <= 4)
    {
      if(i == 254 || i == 0)
        return context.getText(37);
      if(i == 255)
        return "___";
    } else
    if(j >= 5 && j <= 9)
    {
      if(i == 254)
        return context.getText(38);
      if(i == 255)
        return "___";
    }
    if(s.toString().compareTo("") == 0)
      return s;
    int l = s.length();
    while(k < l) 
    {
      if(s.charAt(k) == ':' || s.charAt(k) == '\t')
        return s.substring(0, k);
      k++;
    }
    return s;
  }

  /**
   * Returns the text after the first ':' or tab, or an empty string when the name is missing,
   * empty or has no separator.
   */
  final String getSpriteText(int i, int j)
  {
    int k = 0;
    String s;
    if((s = getSpriteName(i, j)) == null || s.toString().compareTo("") == 0)
      return "";
    while(s.charAt(k) != ':' && s.charAt(k) != '\t') 
    {
      if(++k >= s.length())
        return "";
    }
    return s.substring(k + 1);
  }

  /**
   * Tears down a stage by emptying every record and dropping entrySpawned and effectTimers. If a
   * stage was scanned (levelLoaded), it also releases each loaded slot without bit 0x8000 and
   * zeroes its size so the next stage reloads it, and clears levelLoaded so render draws nothing
   * until the next scan.
   */
  final void resetLevel()
  {
    PlayerState state = this;
    SorrowMIDlet.clearInts(sprites);
    state.entrySpawned = null;
    state = this;
    if(state.levelLoaded)
    {
      for(int i = 0; i < 17; i++)
        if((state.slotFlags[i] & 0x7fff) != 0 && (state.slotFlags[i] & 0x8000) == 0)
        {
          state.context.releaseImageSlot(state.slotFlags[i], false);
          state.slotFlags[i] = 0;
          state.slotWidths[i] = 0;
          state.slotHeights[i] = 0;
        }

      state.levelLoaded = false;
      SorrowMIDlet.collectGarbage();
    }
    state.effectTimers = null;
  }

  /**
   * Runs the script of type j from label k for the record at l. The trigger word 13 is cleared
   * first, so a script that arms none leaves the sprite without one. Opcodes are read unsigned and
   * most carry inline operands; any byte of 112 or more, including the 127 section end, stops the
   * run. Speeds are scaled as byte * cellSize / 128.
   */
  private void runScript(int j, int k, int l)
  {
    byte abyte0[] = animData;
    int i1 = sectionStarts[spriteTypeIndex[j]];
    int j1 = findSection(abyte0, (short)k, i1);
    setSpriteField(l, 0, 13);
    int k1;
    do
    {
      // Opcode 65, which has no operand, spawns the type stored in word 16 at this sprite's
      // position raised by half its height. The child gets this type's unitStats contact damage,
      // and its horizontal speed is turned to the sign of this sprite's word 20.
      if((k1 = abyte0[j1++] & 0xff) == 65)
      {
        int l2 = sprites[l];
        int l1 = sprites[l + 16];
        int i3 = SorrowMIDlet.signum(sprites[l + 20]);
        int m1;
        if((m1 = spawnSprite(l1, sprites[l + 4], sprites[l + 5] - (slotHeights[l2] >> 1), 0)) != -1)
        {
          setSpriteField(m1, lookupStat(l2, 1, 0), 22);
          if(SorrowMIDlet.signum(sprites[m1 + 6]) != i3)
            setSpriteField(m1, -sprites[m1 + 6], 6);
        }
      }
      // Opcode 81 frees the record, but the loop keeps reading the script.
      if(k1 == 81)
        removeSprite(l);
      // Opcode 60 jumps to the label named by the next byte, within the same section.
      if(k1 == 60)
        j1 = findSection(abyte0, abyte0[j1], i1);
      else
      if(k1 == 1)
      {
        // Opcode 1 sets the motion mode in word 9, which updateWorld reads; some modes read
        // further operands.
        byte byte0;
        setSpriteField(l, byte0 = abyte0[j1++], 9);
        // Modes 3 and 5 keep the current speed but point it at the hero: vx -512 with the hero to
        // the right becomes 512.
        if(byte0 == 3 || byte0 == 5)
        {
          int k2 = heroX - sprites[l + 4];
          int k3 = sprites[l + 6];
          setSpriteField(l, SorrowMIDlet.signum(k2) * SorrowMIDlet.abs(k3), 6);
        }
        // Mode 8 reads a speed and sends vx at the hero with it, and sends vy toward the hero's
        // height with a random value bounded by half that speed. Byte 64 with cellSize 4096 gives
        // 2048 horizontally.
        if(byte0 == 8)
        {
          int l3 = (abyte0[j1++] * map.cellSize) >> 7;
          setSpriteField(l, SorrowMIDlet.signum(heroX - sprites[l + 4]) * l3, 6);
          int i2 = midlet.nextRandom(l3 >> 1);
          setSpriteField(l, SorrowMIDlet.signum(heroY - sprites[l + 5]) * i2, 7);
        }
        // Mode 7 reads a divisor, a radius in cells and a label. It picks a point around the
        // hero's head for the homing step, stores it in words 25 and 26, and arms a countdown
        // trigger of divisor frames that runs the label.
        if(byte0 == 7)
        {
          byte byte3 = abyte0[j1++];
          byte byte2 = abyte0[j1++];
          byte byte1 = abyte0[j1++];
          int j3 = k1;
          int i4 = byte2 * map.cellSize;
          // An even index selects a pair of sinTable entries, and both are multiplied by the
          // radius and shifted right by 8. Radius 12288 with the pair 128, 221 gives offsets 6144
          // and 10608, each of which is then negated at random.
          int j4 = midlet.nextRandomByte() % sinTable.length;
          int k5 = sinTable[j4 & ~1];
          int i5 = sinTable[(j4 & ~1) + 1];
          int j5 = (k5 * i4) >> 8;
          int l5 = (i5 * i4) >> 8;
          sprites[l + 23] = byte3;
          if(midlet.nextRandomByte() < 128)
            j5 = -j5;
          if(midlet.nextRandomByte() < 128)
            l5 = -l5;
          if(j3 == 7 && l5 > 0)
            l5 = -l5;
          int k6 = heroX + j5;
          int l6 = (heroY - heroHeight) + l5;
          sprites[l + 25] = k6;
          sprites[l + 26] = l6;
          sprites[l + 13] = 56;
          sprites[l + 14] = byte3;
          sprites[l + 15] = byte1;
        }
      }
      // Opcode 32 sets the horizontal speed magnitude and keeps the current direction, so a sprite
      // at rest stays at rest.
      if(k1 == 32)
      {
        int j6 = (abyte0[j1++] * map.cellSize) >> 7;
        setSpriteField(l, j6 * SorrowMIDlet.signum(sprites[l + 6]), 6);
      }
      if(k1 == 33)
        setSpriteField(l, (abyte0[j1++] * map.cellSize) >> 7, 7);
      // Opcodes 34 and 35 set a speed only when that axis is at rest, with 34 aiming at the hero.
      // Otherwise the operand is skipped so the read position stays in step.
      if(k1 == 34)
      {
        if(sprites[l + 6] == 0)
        {
          int k5 = (abyte0[j1++] * map.cellSize) >> 7;
          if(heroX < sprites[l + 4])
            k5 = -k5;
          setSpriteField(l, k5, 6);
        } else
        {
          j1++;
        }
      }
      if(k1 == 35)
      {
        if(sprites[l + 7] == 0)
        {
          int l5 = (abyte0[j1++] * map.cellSize) >> 7;
          setSpriteField(l, l5, 7);
        } else
        {
          j1++;
        }
      }
      // Opcode 48 sets the animation as a first frame, a frame count and a shift, and updateWorld
      // computes frame = first + (counter >> shift) % count.
      if(k1 == 48)
      {
        setSpriteField(l, abyte0[j1++], 17);
        setSpriteField(l, abyte0[j1++], 18);
        setSpriteField(l, abyte0[j1++], 19);
      }
      // Opcode 52 arms removal: updateWorld frees the sprite once word 1 marks it off screen.
      if(k1 == 52) 
        setSpriteField(l, k1, 13);
      // Opcode 56 arms a countdown of the operand times 17/4 frames (8 gives 34), after which the
      // label in word 15 runs.
      if(k1 == 56)
      {
        setSpriteField(l, 56, 13);
        setSpriteField(l, (abyte0[j1++] * 17) >> 2, 14);
        setSpriteField(l, abyte0[j1++], 15);
      }
      // Opcode 54 sets a delay in word 21 on the same 17/4 scale; while the delay is above 0,
      // updateWorld checks no triggers.
      if(k1 == 54)
        setSpriteField(l, (abyte0[j1++] * 17) >> 2, 21);
      // Opcode 57 arms a trigger on distance to the hero, and opcode 55 one on horizontal distance
      // with the hero ahead of the facing. Each reads a range and a label.
      if(k1 == 57 || k1 == 55)
      {
        setSpriteField(l, k1, 13);
        setSpriteField(l, abyte0[j1++], 14);
        setSpriteField(l, abyte0[j1++], 15);
      }
      // Opcode 59 arms a trigger that fires when the animation completes a loop.
      if(k1 == 59)
      {
        setSpriteField(l, 59, 13);
        setSpriteField(l, abyte0[j1++], 15);
      }
      // Opcode 66 skips one byte and stores the next byte, unsigned, as the type that opcode 65
      // spawns; scanLevel looks for this 66,66 pair to preload that image.
      if(k1 == 66)
      {
        j1++;
        setSpriteField(l, abyte0[j1++] & 0xff, 16);
      }
    } while(k1 < 112);
  }

    /**
     * Claims a free record and sets up a sprite of type i at (j, k), with the kind in the low
     * nibble of l. Kinds other than 0, 12 and 13 use the per-kind images and only fall; the rest
     * use per-type slot images and a script. Returns the record's base index, or -1 when all
     * twenty records are in use.
     */
    private int spawnSprite(int i, int j, int k, int l) {
        int j1 = l & 0x20;    // shift y by half the sprite height
        int k1 = l & 0x40;    // keep y instead of dropping to the ground
        int l1, i2, i3;
        if((l & 0x80) != 0) { // search free slots from the end
            // There are twenty records of 35 ints. The forward scan visits 0, 35, ... 665 and
            // stops at 700; the backward scan visits 665 down to 0 and stops at -35.
            l1 = 665;
            i2 = -35;
            i3 = -35;
        } else {
            i3 = 700;
            i2 = 35;
            l1 = 0;
        }
        int j2 = -1;
        for(int k2 = l1; k2 != i3; k2 += i2)
            if(sprites[k2] == 0 && sprites[k2 + 12] == 0) { // free sprite
                j2 = k2;
                break;
            }
        if(j2 == -1) return j2;

        int kind = l & 0xf;
        for(int k2 = 0; k2 < 35; k2++) sprites[j2 + k2] = 0; // clear the slot
        sprites[j2] = i;
        setSpriteField(j2, kind, 12);
        // Word 24 holds the pickup flag bit, and -1 means none, so attackNearby sets no room flag.
        setSpriteField(j2, -1, 24);
        if(j1 != 0) k += slotHeights[i] >> 1;

        // For item kinds, the stored x is the centre minus half the image width, and y drops to
        // the ground unless 0x40 is set. Kind 5 keeps its id in word 10, capped at 27 for ids
        // above 25.
        if(kind != 12 && kind != 0 && kind != 13){
            int p = 0;
            if(kind == 5) {
                p = i;
                if(i > 25) p = 27;
            }

            int x = j - (imageWidths[kind] >> 1);
            if(k1 == 0) k = map.findFloor(x, k);
            setSpriteField(j2, x, 4);
            setSpriteField(j2, k, 5);
            setSpriteField(j2, p, 10);
            setSpriteField(j2, imageWidths[kind], 32);
            setSpriteField(j2, imageHeights[kind], 33);
        } else {
            // For scripted kinds, a section whose second byte is 80 carries a placement mode in
            // its third byte.
            int k2 = k;
            int k3 = j;
            int i4 = sectionStarts[spriteTypeIndex[i]];
            if(animData[i4 + 1] == 80) {
                int j3;
                // Mode 0 drops the sprite onto the ground found from one margin above k and shifts
                // x left by half the slot width.
                if((j3 = animData[i4 + 2]) == 0)
                {
                    k2 = map.findFloor(k3, k2 - map.margin);
                    k3 -= slotWidths[i] >> 1;
                } else
                {
                    // Mode 1 climbs in margin steps until the tile one margin to the left has bit
                    // 2, then hangs the sprite under it. Its top goes half a margin below a tile
                    // with bit 0x40, or a full margin below other tiles, less an eighth of a
                    // margin.
                    if(j3 == 1)
                    {
                        for(; (map.tileAtUnits(k3 - map.margin, k2) & 2) == 0 && k2 > 0; k2 -= map.margin);
                        int l4;
                        if((map.tileAtUnits(k3 - map.margin, k2) & 0x40) != 0)
                            l4 = k2 + (map.margin >> 1);
                        else
                            l4 = k2 + map.margin;
                        k2 = (l4 - (map.margin >> 3)) + slotHeights[i];
                        k3 -= slotWidths[i] >> 1;
                    } else
                    {
                        // Other modes pack two offsets in eighths of a cell: the high nibble moves
                        // x left and the low nibble moves y down. For example, 0x24 moves 2/8 of a
                        // cell left and 4/8 down.
                        k3 -= ((map.cellSize * (j3 >> 4 & 0xf)) >> 3);
                        k2 += ((map.cellSize * (j3 & 0xf)) >> 3);
                    }
                }
            }
            setSpriteField(j2, k3, 4);
            setSpriteField(j2, k2, 5);
            // Words 27 and 28 keep the spawn position.
            setSpriteField(j2, k3, 27);
            setSpriteField(j2, k2, 28);
            // Types up to 7 get health (word 3) and contact damage (word 22) from unitStats. Other
            // types start at 0, so the hero's hits in attackNearby skip them.
            if(i <= 7){
                setSpriteField(j2, lookupStat(i, 0, 0), 3);
                setSpriteField(j2, lookupStat(i, 1, 0), 22);
            }
            // Label 112 is the setup entry of every script and runs once here.
            runScript(i, 112, j2);
            int halfWidth;
            int hitHalf;
            // When half the width exceeds a margin, the hit box is two thirds of the half width on
            // each side and the rest becomes the inset in word 30. Width 60 with margin 16 gives
            // half 30, hit half 20, inset 10 and hit width 40.
            if((halfWidth = slotWidths[i] >> 1) > map.margin)
                hitHalf = (halfWidth << 1) / 3;
            else
                hitHalf = halfWidth;
            setSpriteField(j2, halfWidth - hitHalf, 30);
            setSpriteField(j2, hitHalf << 1, 32);
            setSpriteField(j2, slotHeights[i], 33);
        }
        return j2;
  }

  /**
   * Runs one world frame: the periodic respawn, spawning of list entries that came into view, then
   * movement, animation and triggers for every record. Always returns true.
   */
  final boolean updateWorld()
  {
    int i = 0;
    int j = 0;
    int ai[] = new int[4];
    spawn:
    {
      // respawnType is 2 only when scanLevel found a type 2 entry. In that case, one type 2
      // sprite is tried every 31 frames at a random column in view, one cell above the map bottom.
      if(respawnType != 0)
      {
        respawnDelay--;
        if(respawnDelay < 0)
        {
          if(respawnType == 2)
          {
            respawnDelay = 30;
            j = map.pixelHeight - map.cellSize;
            int l = map.findFloor(map.pixelWidth >> 1, j);
            i = midlet.nextRandom(map.viewWidth) * map.cellSize + (map.cellSize >> 1) + map.cameraX;
            // The try is dropped when the ground at that column differs from the ground at the map
            // centre, or when it lies within two cells of the hero. break spawn leaves the whole
            // block, so on that frame no list entries spawn either.
            if(map.findFloor(i, j) != l || SorrowMIDlet.abs(i - heroX) < (map.cellSize << 1))
              break spawn;
          }
          spawnSprite(respawnType, i, j, 0);
        }
      }
      int i2 = 0;
      // readSpriteEntry fills ai with x, y, type and kind and returns the next offset. i2 counts
      // entries in the order scanLevel counted them, so entrySpawned[i2] belongs to this entry.
      int j1 = readSpriteEntry(pathStart, ai);
      while(j1 != -1)
      {
        int i1;
        int j2 = i1 = map.cellSize;
        int k2 = ai[2];
        int j3 = ai[3];
        // Scripted entries use the slot size for the view test, and an entry whose image is not
        // loaded is skipped; other kinds use one cell.
        if(k2 != -1 && ai[3] == 0)
          if((j2 = slotWidths[k2]) != 0)
            i1 = slotHeights[k2];
          else
            k2 = -1;
        if(k2 != -1 && entrySpawned[i2] == 0)
        {
          // Entry coordinates are in half cells, with x placed in the middle of its half cell. For
          // example, x 6 with cellSize 4096 gives 12288 + 2048 = 14336.
          int l2 = ai[0] << 4;
          int k3 = ai[1] << 4;
          int i4 = ((l2 * map.cellSize) >> 5) + (map.cellSize >> 1);
          int l4 = (k3 * map.cellSize) >> 5;
          if(isOffscreen(i4, l4, j2, i1) == 0)
          {
            // A kind 1 to 4 entry without a name ends the scan for this frame, since break leaves
            // only the while loop; later entries wait for another frame.
            if(j3 >= 1 && j3 <= 4 && getSpriteLabel(k2, j3) == null)
              break;
            int i5;
            if((i5 = spawnSprite(k2, i4, l4, j3)) != -1)
            {
              switch(k2)
              {
              case 7:
                {
                  // Type 7 owns the effect cycle: word 1 of effectTimers counts down from 60, word
                  // 2 holds the type 15 record and words 3 to 7 the type 16 records. The type 7
                  // record has no contact damage, and its hit box is half its width with an inset
                  // of a quarter.
                  int k5 = slotWidths[7];
                  effectTimers = new int[9];
                  SorrowMIDlet.clearInts(effectTimers);
                  effectTimers[1] = 60;
                  setSpriteField(i5, 0, 22);
                  setSpriteField(i5, k5 >> 1, 32);
                  setSpriteField(i5, k5 >> 2, 30);
                  break;
                }
              default:
                break;
              }
              // Marking the entry spent means it spawns only once per stage, even after its sprite
              // is gone.
              entrySpawned[i2] = 1;
              // Kind 12 moves down in margin steps while the tile three margins above it and one
              // margin to the left is not empty.
              if(j3 == 12)
              {
                setSpriteField(i5, 0, 27);
                int l5;
                for(l5 = sprites[i5 + 5]; map.tileAtUnits(i4 - map.margin, l5 - map.margin * 3) != 0 && l5 < 0x7fffff; l5 += map.margin);
                setSpriteField(i5, l5, 5);
              }
              // A kind 1 to 4 entry whose id the matching slot table already holds is removed at
              // once.
              if(j3 >= 1 && j3 <= 4 && hasSlot(k2, j3) != 0)
                removeSprite(i5);
              // Kinds 5 to 9 read the sequence number that scanLevel wrote at byte 6 of this
              // returned offset. If that bit is set in the room's pickupFlags the pickup is removed;
              // otherwise the number goes to word 24.
              if(j3 >= 5 && j3 <= 9)
              {
                byte byte0 = pathData[j1 + 6];
                if(GameScreen.roomId == 25)
                  setSpriteField(i5, sprites[i5 + 5] + (map.cellSize << 1), 5);
                if((map.pickupFlags[GameScreen.roomId] & (1 << byte0)) == 0)
                  setSpriteField(i5, byte0, 24);
                else
                  removeSprite(i5);
              }
            }
          }
        }
        j1 = readSpriteEntry(j1, ai);
        i2++;
      }
    }

    for(int j2 = 0; j2 <= 665; j2 += 35)
    {
      int i3 = sprites[j2];
      int k3 = sprites[j2 + 12];
      if(i3 == 0 && k3 == 0)
        continue;
      // Item kinds only fall: their speed grows by 352 each frame and y stops at the ground. From
      // rest, the first frame moves 352 and the second 704.
      if(k3 != 0 && k3 != 13 && k3 != 12)
      {
        // items fall until they reach the ground
        int ground = map.findFloor(sprites[j2 + 4], sprites[j2 + 5]);
        int fallY = sprites[j2 + 5];
        int fallSpeed = sprites[j2 + 7];
        fallSpeed += 352;
        int newY = fallY + fallSpeed;
        if(ground < newY)
          newY = ground;
        setSpriteField(j2, fallSpeed, 7);
        setSpriteField(j2, newY, 5);
        continue;
      }
      if(i3 == 0)
        continue;
      // Word 1 is the off-screen flag read by triggers, render and attackNearby; type 2 sprites
      // are freed as soon as they leave the view.
      int off = isOffscreen(sprites[j2 + 4], sprites[j2 + 5], slotWidths[i3], slotHeights[i3]);
      setSpriteField(j2, off, 1);
      if(off != 0 && k3 == 0 && i3 == 2){
        removeSprite(j2);
      }
      sprites[j2 + 8]++; // count frames
      int l3 = sprites[j2 + 21];
      if(--l3 >= 0)
        setSpriteField(j2, l3, 21);
      // Type 7 is pinned at the map's horizontal middle, three quarters down, and drawn doubled
      // (word 29). The count is decremented before it is tested, so the type 15 sprite appears at
      // frame 30, the type 16 stack at frame 45, and everything is removed after frame 61, when
      // the count restarts at 60.
      if(i3 == 7)
      {
        int l4 = 1;
        int l5 = map.pixelWidth >> 1;
        int j6 = (map.pixelHeight * 3) / 4;
        effectTimers[0]--;
        setSpriteField(j2, l5, 4);
        setSpriteField(j2, j6, 5);
        setSpriteField(j2, 1, 29);
        effectTimers[1]--;
        if(effectTimers[1] == 30)
        {
          int k6;
          // The type 15 sprite spawns at the hero's x, two cells below the map top; a returned
          // record of 0 is treated like a failure.
          if((k6 = spawnSprite(15, heroX, map.cellSize << 1, 0)) > 0)
          {
            effectTimers[2] = k6;
            setSpriteField(effectTimers[2], 200, 22);
          }
        } else
        if(effectTimers[1] == 15)
        {
          int l6 = map.findFloor(l5, j6);
          // Five type 16 sprites are stacked upward from the ground, each placed its height less
          // 1000 above the previous one, so neighbours overlap by 1000.
          int i6 = slotHeights[16] - 1000;
          for(int i7 = 0; i7 < 5; i7++)
          {
            int k7;
            if((k7 = spawnSprite(16, sprites[effectTimers[2] + 4], l6, 0)) > 0)
            {
              effectTimers[i7 + 3] = k7;
              setSpriteField(effectTimers[i7 + 3], 200, 22);
            }
            l6 -= i6;
          }

        } else
        if(effectTimers[1] < 0)
        {
          effectTimers[1] = 60;
          removeSprite(effectTimers[2]);
          for(int i7 = 0; i7 < 5; i7++)
            removeSprite(effectTimers[i7 + 3]);

        }
        // Word 20 of the effect sprites flips sign every frame, which switches the row that
        // drawSpriteFrame uses.
        if((context.frameCount & 1) != 0)
          l4 = -1;
        if(effectTimers[2] != 0)
          setSpriteField(effectTimers[2], l4, 20);
        if(effectTimers[3] != 0)
          for(int i8 = 0; i8 < 5; i8++)
            setSpriteField(effectTimers[i8 + 3], l4, 20);

      }
      // The position is advanced first and then adjusted by the stun and the motion mode.
      int l6 = sprites[j2 + 4];
      int j7 = sprites[j2 + 6];
      int j6 = sprites[j2 + 5];
      int k7 = sprites[j2 + 7];
      int l7 = l6;
      int i8 = j6;
      int j8 = map.pixelWidth - (map.margin >> 1);
      int k8 = sprites[j2 + 9];
      int i9 = 0;
      l6 += j7;
      j6 += k7;
      if(sprites[j2 + 34] != 0) // slowed down after a hit
      {
        sprites[j2 + 34]--;
        // During the 7 stun frames set by attackNearby, the sprite moves at a quarter of its
        // speed.
        l6 = (l7 + (j7 >> 2));
        j6 = (i8 + (k7 >> 2));
      }
      // Mode 10 holds the sprite still but keeps its speed.
      if(k8 == 10){
        l6 = l7;
        j6 = i8;
      }
      // Mode 9 adds gravity to the speed, which takes effect next frame because the position has
      // already moved.
      if(k8 == 9)
        k7 += 352;
      // Modes 3, 4 and 5 walk on the ground. When the ground under the new x, probed from one
      // margin above, is not at the new height, or x leaves the map, the speed reverses and the
      // sprite is pushed back four steps. If there is still no ground there, the record is freed.
      if(k8 == 3 || k8 == 5 || k8 == 4) {
        i9 = 1;
        if(map.findFloor(l6, j6 - map.margin) != j6 || l6 < 0 || l6 > j8) {
          j7 = -j7;
          l6 += (j7 << 2);
        }
        if(map.findFloor(l6, j6 - map.margin) != j6)
          removeSprite(j2);

      }

      // Mode 7 homes on words 25 and 26: the speed is the remaining distance divided by word 23,
      // clamped to one margin, or a sixteenth of a margin in the first 30 ticks. For example, 8000
      // away with divisor 4 gives 2000.
      if(k8 == 7)
      {
        int i10 = sprites[j2 + 25];
        int k10 = sprites[j2 + 26];
        i10 -= l6;
        k10 -= j6;
        int j10 = sprites[j2 + 23];
        i10 /= j10;
        k10 /= j10;
        int l8 = map.margin;
        if(context.tickCount < 30)
          l8 >>= 4;
        j7 = SorrowMIDlet.clamp(i10, -l8, l8);
        k7 = SorrowMIDlet.clamp(k10, -l8, l8);
      }
      // A stunned walker turns its speed toward the hero.
      if(i9 != 0 && sprites[j2 + 34] != 0 && SorrowMIDlet.signum(heroX - l6) != SorrowMIDlet.signum(j7))
        j7 = -j7;
      sprites[j2 + 4] = l6;
      sprites[j2 + 5] = j6;
      sprites[j2 + 6] = j7;
      sprites[j2 + 7] = k7;
      // Word 20 keeps the last non-zero horizontal speed, which is the facing read by
      // drawSpriteFrame and opcode 65.
      if(j7 != 0)
        sprites[j2 + 20] = j7;

      int l10 = sprites[j2 + 8];
      int k11 = sprites[j2 + 11];
      int j9 = sprites[j2 + 17];
      int i11 = sprites[j2 + 18];
      int j11 = sprites[j2 + 19];
      atLoop = false;
      int l11;
      if(i11 == 0)
      {
        l11 = j9;
      } else
      {
        l11 = j9 + (l10 >> j11) % i11;
      }
      // atLoop is true on the last tick of the last frame. With shift 2 the mask is 3, so for
      // first frame 2 and count 4, counter 15 gives frame 5 and 15 & 3 = 3. With shift 0 the mask
      // is 0, so every tick on the last frame counts.
      if(l11 == j9 + i11 - 1)
      {
        int mask = 0xff >> 8 - j11;
        if((l10 & mask) == mask)
          atLoop = true;
      }
      // Only the low byte of word 11 is the frame; the higher bits are kept.
      sprites[j2 + 11] = (k11 & ~0xff) | l11;

      int type = sprites[j2];
      int k12 = sprites[j2 + 13];
      // No trigger is checked while the opcode 54 delay runs. A trigger that fires runs the label
      // in word 15 and restarts the frame counter.
      if(sprites[j2 + 21] <= 0)
      {
        if(k12 == 56)
        {
          sprites[j2 + 14]--;
          if(sprites[j2 + 14] <= 0)
          {
            runScript(type, sprites[j2 + 15], j2);
            sprites[j2 + 8] = 0;
          }
        }
        // Distances are counted in whole margins, so the circle test compares squared counts: 3
        // and 4 margins away gives 25, which is inside radius 6 (36).
        if(k12 == 57)
        {
          int i14;
          int l12 = (i14 = sprites[j2 + 14]) * i14;
          int k13 = (sprites[j2 + 4] - heroX) / map.margin;
          int j14 = (sprites[j2 + 5] - heroY) / map.margin;
          if(k13 * k13 + j14 * j14 < l12)
          {
            runScript(type, sprites[j2 + 15], j2);
            sprites[j2 + 8] = 0;
          }
        }
        // Fires when the hero is within range horizontally and x minus heroX has the opposite sign
        // to word 20, meaning the hero is on the side the sprite faces.
        if(k12 == 55)
        {
          int i13 = sprites[j2 + 14] * map.margin;
          int k14;
          if(SorrowMIDlet.abs(k14 = sprites[j2 + 4] - heroX) < i13 && SorrowMIDlet.signum(k14) != SorrowMIDlet.signum(sprites[j2 + 20]))
          {
            runScript(type, sprites[j2 + 15], j2);
            sprites[j2 + 8] = 0;
          }
        }
        if(k12 == 52 && sprites[j2 + 1] != 0)
          removeSprite(j2);
        if(k12 == 59 && atLoop)
        {
          runScript(type, sprites[j2 + 15], j2);
          sprites[j2 + 8] = 0;
        }
      }
    }

    return true;
  }

  /**
   * Decodes the 8-byte entry at i into ai as x, y (signed bytes), type (-1 means skip) and kind,
   * and returns the next offset. Returns -1 when the next offset plus 8 reaches the end, and
   * callers then stop without using ai. At the 127,127 marker it can append one stageSpawn entry,
   * returning -2 so the following call ends the list.
   */
  private int readSpriteEntry(int i, int ai[])
  {
    if(i == -2)
      return -1;
    if(pathData[i] == 127 && pathData[i + 1] == 127)
    {
      // stageSpawn rows are six bytes: area, stage, x, y, kind and type.
      for(int k = 0; k < stageSpawn.length; k += 6)
      {
        if(GameScreen.area != stageSpawn[k] || GameScreen.stage != stageSpawn[k + 1])
          continue;
        ai[0] = stageSpawn[k + 2] & 0xff;
        ai[1] = stageSpawn[k + 3] & 0xff;
        ai[3] = stageSpawn[k + 4] & 0xff;
        ai[2] = stageSpawn[k + 5] & 0xff;
        return -2;
      }

      return -1;
    }
    int i1 = -1;
    int j1 = 0;
    // Bytes 4 and 5 form a big-endian id and byte 7 a second id; byte 6 is not read here and holds
    // scanLevel's sequence numbers.
    int l1 = ((pathData[i + 4] & 0xff) << 8) + (pathData[i + 5] & 0xff);
    int k = pathData[i + 7] & 0xff;
    ai[0] = pathData[i];
    ai[1] = pathData[i + 1];
    byte byte0;
    // Byte 2 picks the decoding. Values 0 and 2 skip the entry, 1 takes a scripted type from
    // mapData indexed by byte 3, and 3 makes a kind 12 object of type 8; any other value takes its
    // kind from byte 3.
    if((byte0 = pathData[i + 2]) != 0)
    {
      if(byte0 == 2)
      {
        i1 = -1;
      } else
      if(byte0 == 1)
      {
        byte byte1 = pathData[i + 3];
        i1 = mapData[byte1];
      } else
      {
        int j = pathData[i + 3] & 0xff;
        i1 = l1;
        if(byte0 == 3)
        {
          j1 = 12;
          i1 = 8;
        } else
        {
          // Byte 3 equal to 1 takes the id from byte 7, and ids 5 to 7 become 2.
          if(j == 1)
            i1 = k;
          if(i1 >= 5 && i1 <= 7)
            i1 = 2;
          int i2 = i1;
          int l = j;
          // Byte 3 values 0 and 1 map to kind 9. Values 2 to 4 choose the kind by id range, so id
          // 90 gives 7 and ids above 128 fall back to 5. Values 5 to 8 map to 4, 3, 2 and 1, and
          // any other value is used as the kind.
          if(j == 0 || l == 1)
            l = 9;
          if(l >= 2 && l <= 4)
            if(i2 <= 24)
              j1 = 5;
            else
            if(i2 <= 83)
              j1 = 6;
            else
            if(i2 <= 108)
              j1 = 7;
            else
            if(i2 <= 128)
              j1 = 8;
            else
              j1 = 5;
          else
          if(l == 6)
            j1 = 3;
          else
          if(l == 7)
            j1 = 2;
          else
          if(l == 5)
            j1 = 4;
          else
          if(l == 8)
            j1 = 1;
          else
            j1 = l;
          // Kinds 1 to 4 take byte 7 as the id, and kinds 3 and 4 are then skipped.
          if(j1 >= 1 && j1 <= 4)
            i1 = k;
          if(j1 == 3)
            i1 = -1;
          if(j1 == 4)
            i1 = -1;
          // spawnRules rows are four bytes: area, stage, kind and id. Every row that matches the
          // current stage overrides the result, so the last match wins.
          for(int k1 = 0; k1 < spawnRules.length; k1 += 4)
          {
            if(GameScreen.area != spawnRules[k1] || GameScreen.stage != spawnRules[k1 + 1])
              continue;
            j1 = spawnRules[k1 + 2];
            i1 = spawnRules[k1 + 3] & 0xff;
          }

        }
      }
    }
    ai[2] = i1;
    ai[3] = j1;
    i += 8;
    if(i + 8 >= pathLength)
      return -1;
    else
      return i;
  }

  /**
   * Walks the spawn list once, in updateWorld's order, to count entries into entryCount and preload
   * the images they need. Setting levelLoaded at the end enables render and makes resetLevel
   * release these images.
   */
  final void scanLevel()
  {
    int i = 0;
    int k = 0;
    int ai[] = new int[4];
    GameScreen.midlet.setBasePath("");
    i = readSpriteEntry(pathStart, ai);
    while(i != -1) 
    {
      int j;
      if((j = ai[2]) != -1)
      {
        int j1;
        // Kind 0 preloads the type's slot image and kind 12 its slot through the kind 12 path.
        // Kinds 5 to 9 get a running number at byte 6 of the returned offset, which updateWorld
        // reads back as the flag bit.
        if((j1 = ai[3]) == 0)
        {
          loadSpriteImage(0, j, 0);
          // Type 7 also needs the images of types 15 and 16, which its effect cycle spawns.
          if(j == 7)
          {
            loadSpriteImage(0, 15, 0);
            loadSpriteImage(0, 16, 0);
          }
          // A type 2 entry turns on the periodic respawn in updateWorld.
          if(j == 2)
            respawnType = j;
          byte abyte0[] = animData;
          byte byte0 = spriteTypeIndex[j];
          int l2 = 0;
          int l = sectionStarts[byte0];
          // Searches the type's section for the 66,66 pair of opcode 66 and preloads the type in
          // the byte after it, which is the type opcode 65 spawns; a zero type loads nothing.
          do
          {
            if(abyte0[l + 1] == 127 && abyte0[l] == 127)
              break;
            if((abyte0[l] & 0xff) == 66 && (abyte0[l + 1] & 0xff) == 66)
            {
              l2 = abyte0[l + 2] & 0xff;
              break;
            }
            l++;
          } while(true);
          if(l2 != 0)
            loadSpriteImage(0, l2, 0);
        } else
        if(j1 == 12)
          loadSpriteImage(12, j, 0);
        else
        if(j1 >= 5 && j1 <= 9)
          pathData[i + 6] = (byte)k++;
      }
      i = readSpriteEntry(i, ai);
      // Every returned entry is counted, including skipped ones, so entrySpawned indices match
      // updateWorld's walk.
      entryCount++;
    }
    levelLoaded = true;
  }

  /**
   * Loads an image once. Kinds 0, 12 and 13 fill per-type slot j from spriteNames, with the frame
   * count in the low nibble of typeFrames; other kinds fill per-kind entry i from spriteFiles,
   * with the count at kindFrames[i*2]. A non-zero width means the image is already loaded, a count
   * of 0 loads nothing, and bit 0x8000 of k marks the slot persistent.
   */
  private void loadSpriteImage(int i, int j, int k)
  {
    midlet.yieldThread();
    String s;
    int j2;
    if(i == 0 || i == 12 || i == 13){
        if(slotWidths[j] != 0) // already loaded
                return;
        if(j >= typeFrames.length)
            return;
        s = spriteNames[j];
        j2 = typeFrames[j] & 0xf;
        GameScreen.midlet.setBasePath("");
    }else {
        if(slotWidths[i] != 0) // already loaded
                return;
        s = spriteFiles[i].toString();
        j2 = kindFrames[i << 1];
        GameScreen.midlet.setBasePath("");
        if(s == null)
            return;
    }
    if(j2 == 0)
        return;
    int k1 = context.loadImage("arc", s);
    // A sheet holds its frames side by side, so a frame's width is the sheet width divided by the
    // count: 140 wide with 4 frames gives 35.
    int l1 = SorrowMIDlet.divide(context.getImageWidth(k1), j2);
    int i2 = context.getImageHeight(k1);
    if(i != 0 && i != 12 && i != 13) {
        imageIds[i] = (short)k1;
        imageWidths[i] = l1;
        imageHeights[i] = i2;
        return;
    }
    // slotFlags packs the handle in the low 15 bits with the persistence bit above it; render and
    // resetLevel test the two parts separately.
    slotFlags[j] = (short)((k1 & 0x7fff) + (k & 0x8000));
    slotWidths[j] = l1;
    slotHeights[j] = i2;
  }

  /**
   * Draws the current frame of record j from type i1's sheet with its bottom edge at l. A high
   * nibble of 1 in typeFrames means the sheet has no second row.
   */
  private void drawSpriteFrame(int j, int k, int l, int i1, int j1)
  {
    int k1 = sprites[j + 11];

    int l1 = slotWidths[i1];
    int i2 = slotHeights[i1];
    int j2 = (k1 & 0xff) * l1;
    int k2 = 0;
    int l2 = typeFrames[i1] & 0xf;
    int i3 = (typeFrames[i1] >> 4) & 0xf;
    // Facing right (word 20 above 0) uses the second row, where frames are counted from the right
    // end. With 4 frames 20 wide, frame 1 is taken from x = 80 - 20 - 20 = 40.
    if(sprites[j + 20] > 0 && i3 != 1)
    {
      k2 = slotHeights[i1];
      j2 = (l2 * l1) - j2 - l1;
    }
    if(l2 == 1)
      j2 = 0;
    if(i3 == 1)
      k2 = 0;
    int j3 = slotFlags[i1] & 0x7fff;
    // With j1 set, used by the type 7 effect, two copies are drawn side by side meeting at k: the
    // left one from the chosen row and the right one from the other row.
    if(j1 != 0)
    {
      context.drawImageTransformed(j3, k - l1, l - i2, l1, i2, j2, k2);

      int k3;
      if(k2 == 0)
        k3 = k2 + i2;
      else
        k3 = 0;
      context.drawImageTransformed(j3, k, l - i2, l1, i2, j2, k3);
    } else
    {
      context.drawImageTransformed(j3, k - (l1 >> 1), l - i2, l1, i2, j2, k2);

      return;
    }
  }

    /**
     * Draws all records relative to the camera, kind 12 first so everything else appears over
     * them. Does nothing until scanLevel has set levelLoaded.
     */
    final void render(int i){
        if(!levelLoaded) return;
        context.pushBottom(context.viewTop);
        context.resetClip();
        int k;
        int l;
        for(k = 0; k <= 665; k += 35){
            if(sprites[k + 12] == 12){
                l = sprites[k + 4] - map.cameraX;
                int k1 = sprites[k + 5] - map.cameraY;
                // Kind 12 records all use slot 8's sheet whatever their type, and are drawn only
                // while on screen.
                if(sprites[k + 1] == 0)drawSpriteFrame(k, l, k1, 8, 0);
            }
        }

        for(k = 0; k <= 665; k += 35){
            int l1 = sprites[k];
            int i2;
            if((i2 = sprites[k + 12]) == 12)
                continue;
            l = sprites[k + 4] - map.cameraX;
            int k2 = sprites[k + 5] - map.cameraY;
            // Item kinds are drawn from the per-kind tables through the context's scaling, centred
            // and bottom-aligned.
            if(i2 != 0 && i2 != 13){
                int i3 = context.scaleToPixels(imageWidths[i2]);
                int l3 = context.scaleToPixels(imageHeights[i2]);
                int sx = context.toScreenX(l);
                int sy = context.toScreenY(k2);
                context.drawImageClipped(imageIds[i2], sx - (i3 >> 1), sy - l3, i3, l3, 0, 0);
            }else{
                if(l1 == 0)
                    continue;
                // Scripted records are drawn only while on screen, and a type 11 record without a
                // sheet draws its number. Off-screen kind 13 records, the flames from spawnFlames,
                // are freed here.
                if(sprites[k + 1] == 0)
                {
                    if((slotFlags[l1] & 0x7fff) != 0)
                        drawSpriteFrame(k, l, k2, l1, sprites[k + 29]);
                    else
                    if(l1 == 11)
                    {
                        int j1 = sprites[k + 2];
                        int sx = context.toScreenX(l);
                        int sy = context.toScreenY(k2);
                        // digits are drawn from right to left
                        while(j1 > 0)
                        {
                            // Each step moves left by one digit less a pixel, so 305 draws 5, then
                            // 0, then 3; a value of 0 draws nothing.
                            context.drawImageClipped(litnumImage, sx, sy, digitWidth, digitHeight, (j1 % 10) * digitWidth, 0);
                            j1 /= 10;
                            sx -= digitWidth - 1;
                        }

                    }
                } else
                if(i2 == 13)
                    removeSprite(k);
            }
        }
        context.popBottom();
    }

  /**
   * Makes one pass over the records against the box (x, y, width, height), with y as its top. With
   * damage above 0 it hits every overlapping living record. With damage 0 it tests the hero's body
   * and returns the first touching enemy's contact damage, or collects the first touching item. It
   * also sets minDistance to the signed gap from x to the nearest living scripted enemy that
   * overlaps vertically.
   */
  private int attackNearby(int x, int y, int width, int height, int damage)
  {
    minDistance = 0x7fffffff;
    for(int i = 0; i <= 665; i += 35)
    {
      int k1 = sprites[i + 12];
      int i2 = sprites[i];
      if(k1 == 13 || (i2 == 0 && k1 == 0))
        continue;
      int j1 = sprites[i + 4];
      int k2 = sprites[i + 5];
      int w;
      int h;
      // Item kinds use their image size, and scripted kinds use the hit size in words 32 and 33.
      if(k1 != 0 && k1 != 12)
      {
        w = imageWidths[k1];
        h = imageHeights[k1];
      } else
      {
        w = sprites[i + 32];
        h = sprites[i + 33];
      }
      if(w == 0)
        continue;
      int j3 = sprites[i + 3];
      // Stunned records are ignored, and a record is treated as spanning from y minus h down to y.
      if(sprites[i + 34] != 0 || k2 - h > y + height || y > k2)
        continue;
      if(k1 == 0 && j3 > 0)
      {
        int half = w >> 1;
        // The gap is 0 when x lies inside the record and negative when the record is left of x.
        // For example, centre 10000, half width 2000 and x 15000 give -3000.
        int dist = j1 - half > x ? j1 - half - x : j1 + half < x ? j1 + half - x : 0;
        if(SorrowMIDlet.abs(dist) < SorrowMIDlet.abs(minDistance))
          minDistance = dist;
      }
      if(j1 + (w >> 1) < x || x + width < j1 - (w >> 1))
        continue;
      if(damage > 0)
      {
        if(j3 > 0)
        {
          // A hit stuns for 7 frames, shows the number and the name, and records the damage for
          // updateStatBonuses.
          setSpriteField(i, 7, 34);
          spawnDamage(j1, k2, h, damage);
          context.showToast(getSpriteLabel(i2, k1));
          int l2 = j3 - damage;
          lastDamage = damage;
          // A kill burns the area, adds the type's score, drops a reward for scripted enemies on
          // one frame in eight, and frees the record. The loop goes on, so one swing can hit
          // several records.
          if(l2 <= 0)
          {
            spawnFlames(i2, j1 - (w >> 1), k2 - h);
            score += lookupStat(i2, 2, 0);
            if(k1 == 0 && (context.frameCount & 7) == 0)
              spawnCoin(j1, k2 - 3000);
            removeSprite(i);
          } else
          {
            setSpriteField(i, l2, 3);
          }
        } else
        if(k1 == 12){
          spawnFlames(i2, j1, k2 - h);
          removeSprite(i);
          spawnCoin(j1 + 3000, k2);
        }
      } else
      if(k1 != 12)
        if(k1 == 0){
          // An enemy with contact damage returns it, but an off-screen one returns 0 at once and
          // ends the scan.
          if(sprites[i + 22] != 0)
          {
            if(sprites[i + 1] != 0){
              return 0;
            }
            return sprites[i + 22];
          }
        }else
        if(damage == 0)
        {
          // Collecting a kind 5 to 9 item plays a sound and sets its bit in the room's pickupFlags,
          // so the entry will not spawn again.
          if(k1 >= 5 && k1 <= 9)
          {
            midlet.playSound(5);
            int k4;
            if((k4 = sprites[i + 24]) >= 0) // pickup flag bit
              map.pickupFlags[GameScreen.roomId] |= 1 << k4;
          }
          removeSprite(i);
          // i2 becomes the id to show and store. Unknown kind 5 ids become 0, kinds 6 to 8 raise
          // their level (capped at 8, 4 and 4) and use the new level, and kind 9 subtracts 135 to
          // index coinValues.
          if(k1 == 5 && lookupStat(i2, 1, 5) == -1)
            i2 = 0;
          if(k1 == 6)
          {
            comboLevel = SorrowMIDlet.clamp(comboLevel + 1, 0, 8);
            i2 = comboLevel;
          }
          if(k1 == 7)
          {
            rageLevel = SorrowMIDlet.clamp(rageLevel + 1, 0, 4);
            i2 = rageLevel;
          }
          if(k1 == 8)
          {
            fireLevel = SorrowMIDlet.clamp(fireLevel + 1, 0, 4);
            i2 = fireLevel;
          }
          if(k1 == 9)
            i2 -= 135;
          // Stats are rebuilt before the toast, so a new level applies at once.
          updateStats(false);
          context.showToast(getSpriteLabel(i2, k1));
          if(k1 == 9)
          {
            gold += coinValues[i2 % 5] & 0xff;
            return 0;
          }
          // Only kind 5 has a slot table among these kinds, so this adds nothing for kinds 6 to 8.
          updateSlot(i2, k1);
          return 0;
        }
    }

    return 0;
  }

  /**
   * Spawns a kill reward whose type grows with hero level: 135 below level 5, 136 below 10, and
   * 138 after that. Flags 73 make it kind 9 and keep the given y. On pickup, subtracting 135 maps
   * these types to rows 0, 1 and 3 of coinValues.
   */
  private void spawnCoin(int x, int y)
  {
    int k;
    if(level < 5)
      k = 135;
    else
    if(level < 10)
      k = 136;
    else
      k = 138;
    if(fireLevel == 127)
      k += 2;
    spawnSprite(k, x, y, 73);
  }

  /**
   * Must be called before any other method, because it stores the screen, MIDlet and map used
   * everywhere.
   */
  final void attach(GameScreen gamescreen)
  {
    context = gamescreen;
    midlet = GameScreen.midlet;
    map = GameScreen.map;
  }

  /**
   * Starts a new game. Both slot tables are filled with 255, the empty marker, and item id 0 is
   * added with count 1, while the calls for kinds 6 to 8 find no table. The hero starts at level 1
   * with score 0 and full energy at the cap of 200. Always returns true.
   */
  final boolean initGame()
  {
    abilitySlots = new short[7];
    itemSlots = new short[25];
    SorrowMIDlet.fillShorts(abilitySlots, (short)255);
    SorrowMIDlet.fillShorts(itemSlots, (short)255);
    updateSlot(254, 6);
    updateSlot(254, 7);
    updateSlot(254, 8);
    updateSlot(0, 5);
    comboLevel = 0;
    rageLevel = 0;
    fireLevel = 0;
    energyCap = 200;
    statLimit[2] = 10;
    statLimit[3] = 12;
    statLimit[4] = 11;
    statLimit[5] = 9;
    level = 1;
    score = scoreForLevel(0);
    checkLevelUp();
    energy = energyCap;
    loadHeroImages();
    state = 0x1001;
    checkLevelUp();
    return true;
  }

  /**
   * Sheet p1 has four frame columns, so a frame is a quarter of its width.
   */
  final void loadHeroImages()
  {
    new StringBuffer();
    midlet.setBasePath("");
    heroImages[0] = context.loadImage("arc", "p1");
    heroImages[1] = context.loadImage("arc", "p2");
    heroWidth = SorrowMIDlet.divide(context.getImageWidth(heroImages[0]), 4);
    heroHeight = context.getImageHeight(heroImages[0]);
    deadImage = context.loadImage("arc", "dead");
    weaponImage = context.loadImage("arc", "weap");
    deadWidth = context.getImageWidth(deadImage);
    deadHeight = context.getImageHeight(deadImage);
    weaponWidth = context.getImageWidth(weaponImage);
    weaponHeight = context.getImageHeight(weaponImage);
  }

  /**
   * Places the hero when a map is entered. The first call puts it at the map centre (unless
   * paused) and drops it onto the ground. Later calls start from GameScreen.lastKeyX and lastKeyY,
   * one cell lower for pendingStage 1 on an 8-row map, or at the right edge less two margins for
   * pendingStage 2. Always returns true.
   */
  final boolean updateCamera()
  {
    if(firstFrame)
    {
      firstFrame = false;
      if(!context.paused)
      {
        heroX = (map.mapWidth * map.cellSize) >> 1;
        heroY = (map.mapHeight * map.cellSize) >> 1;
      }
            
      heroY = map.findFloor(heroX, heroY);
      state = 0x1001;
    } else
    {
      int i = map.margin << 1;
      heroX = GameScreen.lastKeyX;
      heroY = GameScreen.lastKeyY;
      if(GameScreen.pendingStage == 1 && map.mapHeight == 8)
        heroY += map.cellSize;
      if(GameScreen.pendingStage == 2)
        heroX = map.pixelWidth - i;
      GameScreen.pausedFlag = false;
    }
    tileX = heroX >> 8;
    tileY = heroY >> 8;
    prevHeroY = heroY;
    // With pendingStage 1, the current state and speed carry over.
    resetView(GameScreen.pendingStage != 1);
    SorrowMIDlet.collectGarbage();
    return true;
  }

  /**
   * Runs one hero frame: level-up check, input, tile probes, the state machine, contact damage and
   * the state change. Each state block tests the state as it was at the start (l5) and writes
   * nextState, which is applied at the end. Codes with bit 0x10 are attacks, bit 8 marks the low
   * states, and 128 is dying.
   */
  final void updateHero()
  {
    int i = context.keyMask;
    int j = context.keysJustPressed;
    prevHeroY = heroY;
    // The dodge needs ability slot id 1.
    hasDodge = hasSlot(1, 1) == 1;
    lastDamage = 0;
    lastHit = 0;
    if(checkLevelUp())
    {
      updateStats(false);
      context.showToast(context.getText(40));
    } else
    {
      updateStats(true);
    }
    if(facing == 0)
      facing = 1;
    nextState = state;
    map.setTargetPosition(heroX - 32768, heroY - 32768);
    screenX = heroX - map.cameraX;
    screenY = heroY - map.cameraY;
    // Mode 1 moves 4000 per frame for each held direction bit, with no collisions or gravity. A
    // just-pressed 0x20000 picks the next TileMap entry as the next area and stage.
    if(mode == 1)
    {
      // free movement without collisions
      if((j & 0x20000) != 0){
        int entry = TileMap.entryIndex(GameScreen.stage, GameScreen.area) + 1;
        int i2 = TileMap.decodeIndex(entry);
        GameScreen.nextArea = (byte)(i2 & 0xffff);
        GameScreen.nextStage = (byte)((i2 >> 16) & 0xffff);
      }
      if((i & 4) != 0)
        heroX -= 4000;
      if((i & 8) != 0)
        heroX += 4000;
      if((i & 2) != 0)
        heroY += 4000;
      if((i & 1) != 0)
        heroY -= 4000;
      stateTimer--;
      if(stateTimer <= 0)
          stateTimer = 25;
    } else
    {
      int o1 = heroX;
      int p1 = heroY;
      int j3 = map.margin;
      // k3 is half of seven eighths of the hero width, the reach of the side probes: width 16000
      // gives 7000.
      int k3 = heroWidth * 7 / 8 >> 1;
      collisionFlags[0] = map.tileAtUnits(o1, p1 - heroHeight);
                                     // top
      collisionFlags[9] = map.tileAtUnits(o1, p1 - heroHeight + map.margin);
                                     // one tile below the top
      int k4;
      // Area 16, stage 0 raises the middle probes to three quarters of the hero height.
      if(GameScreen.area == 16 && GameScreen.stage == 0)
        k4 = heroHeight * 3 / 4;
      else
        k4 = heroHeight >> 1;
      collisionFlags[1] = map.tileAtUnits(o1 - k3, p1 - k4);
                                      // left, middle
      collisionFlags[2] = map.tileAtUnits(o1 + k3, p1 - k4);
                                      // right, middle
      collisionFlags[4] = map.tileAtUnits(o1 - k3, p1 - j3);
                                      // left, one tile above the feet
      collisionFlags[3] = map.tileAtUnits(o1 + k3, p1 - j3);
                                      // right, one tile above the feet
      collisionFlags[6] = map.tileAtUnits(o1, p1 - 50);
                                      // 50 over bottom
      collisionFlags[5] = map.tileAtUnits(o1, p1 + 50);
                                      // 50 below bottom
      collisionFlags[7] = map.tileAtUnits(o1, p1 + 50 + map.margin);
                                      // 1 tile + 50 below bottom
      collisionFlags[8] = map.tileAtUnits(o1, p1 - (heroHeight >> 1) - map.margin);
                                      // one tile above the middle
      onGround = true;
      int l5;
      // While dying, input is ignored, the hero falls with gravity 88 until it reaches the ground,
      // and a transition is queued once stateTimer runs out.
      if((l5 = state) == 128)
      {
        context.resetInput();
        frame = 1;
        int i6 = map.findFloor(heroX, heroY);
        if(heroY < i6)
        {
          frame = 0;
          heroX += velocityX;
          heroY += velocityY;
          velocityY += 88;
          if((context.frameCount & 3) == 0) {}
        } else
        {
          heroY = i6;
        }
        heroX = SorrowMIDlet.clamp(heroX, 0, map.pixelWidth - map.margin);
        if(stateTimer <= 0)
          context.queueTransition();
      }
            
      if(l5 == 0x1001){
        if(GameScreen.pendingStage == 1)
        {
          tileX = heroX >> 8;
          tileY = heroY >> 8;
        }
        GameScreen.pendingStage = 0;
        int dir = 0;
        int j4 = context.keyMask;
        boolean dodged;
        // step back from a close enemy
        if(hasDodge && minDistance != 0 && SorrowMIDlet.abs(minDistance) < 16000)
        {
          // Only when facing the enemy and pressing away. With the enemy on the left (minDistance
          // below 0), facing left and pressing right gives a hop right at 3072, which then decays
          // in state 0x1101.
          if(minDistance < 0 && (j4 & 8) != 0 && facing == -1)
            dir = 1;
          if(minDistance > 0 && (j4 & 4) != 0 && facing == 1)
            dir = -1;
          if(dir != 0)
          {
            nextState = 0x1101;
            velocityX = dir * 3072;
            dodged = true;
          } else
          {
            dodged = false;
          }
        } else
        {
          dodged = false;
        }
        if(!dodged)
        {
          // On the ground the jump counter restarts; any vertical speed left after gravity means
          // the hero left the ground.
          jumpCount = 0;
          tryJump(0);
          updateFacing(false);
          applyVelocity();
          if((context.keysJustPressed & 2) != 0)
          {
            nextState = 9;
            animTick = 0;
          }
          applyGravity();
          if(velocityY != 0)
            nextState = 0x1002;
          else
          if((i & 0x10) != 0 && fDelay > 2)
            nextState = 0x1011;
          if(fireLevel == 126 && velocityX != 0)
            score++;
        }
      }
      // The slide keeps three quarters of its speed each frame (3015, 2261, 1695, and so on) and
      // returns to state 9 at 215 or less.
      if(l5 == 0x2009)
      {
        applyVelocity();
        applyGravity();
        velocityX = (velocityX * 3) / 4;
        if(SorrowMIDlet.abs(velocityX) <= 215)
          nextState = 9;
      }
      // State 4 acts like the ground state but attacks into state 20, which comes back to 4.
      if(l5 == 4)
      {
        GameScreen.pendingStage = 0;
        onGround = false;
        jumpCount = 0;
        updateFacing(false);
        tryJump(0);
        applyVelocity();
        applyGravity();
        if(velocityY != 0)
          nextState = 0x1002;
        if((i & 0x10) != 0 && fDelay > 2)
          nextState = 20;
      }
      // The dodge hop decays like the slide and returns to the ground state below 1000.
      if(l5 == 0x1101)
      {
        applyVelocity();
        applyGravity();
        velocityX = (velocityX * 3) / 4;
        if(SorrowMIDlet.abs(velocityX) < 1000)
          nextState = 0x1001;
      }
      // In state 9 there is no horizontal movement. Holding bit 2 after 10 frames drops through
      // when the tile one cell below has neither bit 2 nor bit 8. A just-pressed bit of 0x503
      // stands up, unless a solid tile is a cell above the middle.
      if(l5 == 9)
      {
        updateFacing(false);
        applyGravity();
        velocityX = 0;
        if((i & 2) != 0 && (collisionFlags[7] & 0xa) == 0 && animTick > 9)
          nextState = 0x202;
        if(nextState != 0x202 && (collisionFlags[8] & 2) == 0 && (j & 0x503) != 0)
        {
          nextState = 0x1001;
          tryJump(0);
        }
        
        // A just-pressed bit 4 or 8 slides if ability slot id 2 is owned, and otherwise stands up.
        if((j & 0xc) != 0)
          if(hasSlot(2, 1) == 1)
          {
            velocityX = 3015 * facing;
            nextState = 0x2009;
          } else
          {
            nextState = 0x1001;
          }
        if((i & 0x10) != 0 && fDelay > 2)
          nextState = 25;
      }
      // In the air, jumpCount above 1 with slot id 5 gives a double-strength jump; otherwise,
      // below 2 with slot id 3 gives a stronger one. Entering this state already counts one jump.
      if(l5 == 0x1002)
      {
        onGround = false;
        if(jumpCount > 1 && hasSlot(5, 1) == 1)
        {
          if(tryJump(2))
          {
            doubleJump = true;
            jumpCount++;
          }
        } else
        if(jumpCount < 2 && hasSlot(3, 1) == 1 && tryJump(1)){
          jumpCount++;
        }
        updateFacing(true);
        applyVelocity();
        // applyGravity returns true on landing.
        if(applyGravity())
          nextState = 0x1001;
        if((i & 0x10) != 0 && fDelay > 2)
          nextState = 0x1012;
      }
      // Dropping through moves like the air state, but applyGravity ignores the ground until
      // jDelay passes 5.
      if(l5 == 0x202)
      {
        onGround = false;
        updateFacing(true);
        applyVelocity();
        if(applyGravity())
          nextState = 0x1001;
      }
      // Attacks reset fDelay, so the next attack needs three more frames. 0x1012 keeps air
      // physics, 20 has no gravity, and the others apply gravity only. After animSpeed frames the
      // attack returns to its base state.
      if(l5 == 0x1011 || l5 == 25 || l5 == 0x1012 || l5 == 20)
      {
        fDelay = 0;
        if(state == 0x1012)
        {
          onGround = false;
          updateFacing(true);
          applyVelocity();
          if(applyGravity())
            nextState = 0x1001;
        } else if(state != 20)
        {
          applyGravity();
        }
        if(dashState == 1)
          curDash = animTick;
        if(animTick > 1 * animSpeed)
        {
          if(state == 0x1011)
            nextState = 0x1001;
          else
          if(state == 25)
            nextState = 9;
          else
          if(state == 0x1012)
            nextState = 0x1002;
          else
            nextState = 4;
        }
        if(curDash >= 4)
          curDash = 3;
        if(animTick > 1 && !turnLock)
        {
          // Weapon damage is statBonus[0] plus statBonus[2], and the box used is the one drawHero
          // set when it last drew.
          int k6 = statBonus[0] + statBonus[2];
          if(GameScreen.stage == 0 && GameScreen.area == 10)
            atkWidth = (atkWidth * 3) / 2;
          if(attackNearby(atkX, atkY, atkWidth, atkHeight, k6) > 0)
            turnLock = true;
          if(nextState != state)
            nextAtk = false;
        }
      }
      stateTimer--;
      if(state != 128)
      {
        int l7;
        // A tile value of exactly 4 at the probe 50 above the feet, or one cell above the middle
        // in 0x1000 states, counts as a hit of 100.
        if(collisionFlags[6] != 4 && (collisionFlags[8] != 4 || (state & 0x1000) == 0))
        {
          // The body box is two thirds of the hero width, centred, and seven eighths of its
          // height, halved in low states and cut to three quarters while moving vertically.
          int w = (heroWidth << 1) / 3;
          int x = heroX - (w >> 1);
          int h = heroHeight * 7 / 8;
          int y;
          if((state & 8) != 0)
          {
            h >>= 1;
            y = heroY - h;
          } else
          {
            y = heroY - h;
            if(velocityY != 0)
              h = (h * 3) / 4;
          }
          l7 = attackNearby(x, y, w, h, 0);
        } else
        {
          l7 = 100;
        }
        // Damage lands only once stateTimer has run out and, without the type 7 effect, only away
        // from the map edges. Defence is subtracted with a floor of 1, so a hit of 30 against
        // defence 12 does 18, and 25 immune frames follow.
        if(stateTimer <= 0 && l7 > 0 && (effectTimers != null || heroX > map.margin && heroX < map.pixelWidth - map.margin))
        {
          lastHit = l7;
          int dmg;
          if((dmg = l7 - statBonus[1]) < 1)
            dmg = 1;
          energy -= dmg;
          stateTimer = 25;
          // Reaching 0 without autoPlay clamps energy and leads to dying below; otherwise the hero
          // stops and the number is shown.
          if(energy <= 0 && autoPlay == 0)
          {
            energy = 0;
          } else
          {
            velocityX = 0;
            stateTimer = 25;
            spawnDamage(heroX, heroY, heroHeight, dmg);
          }
        }
                
        updateStatBonuses(true);
      }
      // Dying starts with a push against the facing direction, an upward speed, and a lift of a
      // quarter of the height.
      if(state != 128 && energy <= 0)
      {
        nextState = 128;
        velocityX = -343 * facing;
        velocityY = -550;
        heroY -= heroHeight >> 2;
      }
      fDelay++;
      animTick++;
      jDelay++;
      turnTimer--;
      // A change restarts animTick. Entering the air counts a jump, dropping through restarts
      // jDelay, and an attack sets its length and clears turnLock.
      if(nextState != state)
      {
        state = nextState;
        animTick = 0;
        int t1;
        if((t1 = state) == 0x1002)
          jumpCount++;
        if(t1 == 0x202)
          jDelay = 0;
        if((t1 & 0x10) != 0)
        {
          if(dashState != 1)
          {
            animSpeed = 1;
            curDash = 3;
          } else
          {
            curDash = 0;
            animSpeed = 4;
          }
          turnLock = false;
        }
      }
    }
    map.checkRegionHit();
    heroX = SorrowMIDlet.clamp(heroX, minX, maxX);
    heroY = SorrowMIDlet.clamp(heroY, minY, maxY);
    // After the first 5 ticks, a horizontal move that lowers the hero by more than half its height
    // in one frame is undone; with height 12000 the limit is 6000.
    if(context.tickCount > 5 && velocityX != 0 && heroY - prevHeroY > heroHeight >> 1)
        heroY = prevHeroY;
    updateStats(true);
  }

  /**
   * Sets walking from held keys: bit 4 goes left and bit 8 right at 1507, and in the air bits
   * 0x100 and 0x400 also count. With no key the hero stops, except in state 9, and when airborne is
   * set only if bit 2 is held. Always returns true.
   */
  private boolean updateFacing(boolean airborne)
  {
    int i = context.keyMask;
    int j = facing;
    int k = velocityX;
    int l = 4;
    int i1 = 8;
    if(state == 0x1002)
    {
      l += 256;
      i1 += 1024;
    }
    if(GameScreen.pendingStage == 1 && doubleJump == false && (velocityX != 0))
      return true;
    if((i & l) != 0)
    {
      velocityX = -1507;
      facing = -1;
    } else
    if((i & i1) != 0) {
      velocityX = 1507;
      facing = 1;
    } else
    if(state != 9 && (!airborne || (i & 2) != 0)) {
      velocityX = 0;
      animTick = 0;
    }
    // Turning from standstill sets turnTimer to 2, and while it runs with no vertical speed the
    // horizontal speed is held at 0, so the hero turns in place.
    if((facing != j) && (k == 0)) {
      turnTimer = 2;
      turnFrom = j;
    }
    if((turnTimer > 0) && (facing != turnFrom) && (velocityY == 0))
    {
      velocityX = 0;
    }
    return true;
  }

  /**
   * Jumps on a just-pressed bit of 0x501, or on a held one when jumpLevel is not 0 and the hero is
   * falling. Refused while a state change is pending or when solid tiles block the head at rest.
   * The base speed is -3093: jumpLevel 2 doubles it to -6186, and 1 gives -3534 and then -4712.
   */
  private boolean tryJump(int jumpLevel)
  {
    if(state != nextState)
      return false;
    if((collisionFlags[0] & 2) != 0 && velocityY == 0)
      return false;
    if((collisionFlags[9] & 2) != 0  && velocityY == 0)
      return false;
    int j = context.keysJustPressed;
    if(jumpLevel != 0 && velocityY > 0)
      j = context.keyMask;
    if((j & 0x501) != 0)
    {
      velocityY = -3093;
      if(jumpLevel == 2)
        velocityY <<= 1;
      if(jumpLevel == 1)
        velocityY = (velocityY << 3) / 7;
      if(jumpLevel == 1)
        velocityY = (velocityY << 2) / 3;
      if((j & 0x100) != 0)
      {
        velocityX = -1507;
        facing = -1;
      } else
      if((j & 0x400) != 0)
      {
        velocityX = 1507;
        facing = 1;
      } else
      {
        velocityX = 0;
      }
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Moves the hero unless the side probe ahead has bit 2: the middle probe normally, the low one
   * while sliding, and both in the air. A probe with bit 0x40 does not block on the ground. Always
   * returns false.
   */
  private boolean applyVelocity()
  {
    int i = 1;
    int j = 4;
    if(velocityX != 0)
    {
      if(velocityX > 0)
      {
        i = 2;
        j = 3;
      }
      if(state == 0x2009)
        i = j;
      if((collisionFlags[i] & 0x40) == 0 || state == 0x1002)
        if((collisionFlags[i] & 2) != 0)
          velocityX = 0;
      if(state == 0x1002 && (collisionFlags[j] & 2) != 0)
        velocityX = 0;
    }
    heroX += velocityX;
    return false;
  }

  /**
   * Gives the total score for level i as i(i+1)(8+3i): level 1 needs 22, level 2 needs 84 and
   * level 3 needs 204.
   */
  private static int scoreForLevel(int i)
  {
    return i * (i + 1) * (8 + (i << 1) + i);
  }

  /**
   * Raises the level while the score reaches the next threshold, up to 99, adding 12 to the energy
   * cap and growing the limits from tables indexed by level/5. Returns whether any level was
   * gained. For example, level 1 with score 90 goes to 2, and nextLevelScore becomes 204.
   */
  private boolean checkLevelUp()
  {
    boolean flag = false;
    if(level >= 99)
      return false;
    while(scoreForLevel(level + 1) <= score) 
    {
      flag = true;
      energyCap += 12;
      statLimit[2] += limitStepC[level / 5];
      statLimit[3] += limitStepD[level / 5];
      // statLimit[4] uses its table except on levels divisible by 4, which add 1.
      if((level & 3) != 0)
        statLimit[4] += limitStepE[level / 5];
      else
        statLimit[4]++;
      statLimit[5]++;
      if(++level >= 99)
        return true;
    }
    nextLevelScore = scoreForLevel(level + 1);
    return flag;
  }

  /**
   * With flag false it rebuilds the bonuses from the pickup levels. In every case it clamps the
   * cap to 999 and energy to the cap, and autoPlay keeps energy full.
   */
  final void updateStats(boolean flag)
  {
    if(!flag)
    {
      updateStatBonuses(false);
      // lookupStat returns values only for columns 2 and 3, so the columns 4 to 7 passed here add
      // 0.
      for(int i = 2; i < 6; i++)
      {
        statBase[i] = (short)lookupStat(comboLevel, i + 4 - 2, 6);
        statBase[i] += (short)lookupStat(rageLevel, i + 4 - 2, 7);
        statBase[i] += (short)lookupStat(fireLevel, i + 4 - 2, 8);
      }

      // Attack base is 2 + 10 per combo level plus 1 + 5 per fire level; defence base is 1 + 5 per
      // rage level plus 1 + 5 per fire level. Combo 1 alone gives 13 and 2.
      statBase[0] = (short)lookupStat(comboLevel, 2, 6);
      statBase[0] += (short)lookupStat(rageLevel, 2, 7);
      statBase[0] += (short)lookupStat(fireLevel, 2, 8);
      statBase[1] = (short)lookupStat(comboLevel, 3, 6);
      statBase[1] += (short)lookupStat(rageLevel, 3, 7);
      statBase[1] += (short)lookupStat(fireLevel, 3, 8);
      dashState = lookupStat(comboLevel, 1, 6);
      // Each bonus is the base plus the level limit plus statExtra.
      for(int l = 0; l < 6; l++)
        statBonus[l] = (short)(statBase[l] + statLimit[l] + statExtra[l]);
    }
    energyCap = SorrowMIDlet.clamp(energyCap, 0, 999);
    energy = SorrowMIDlet.clamp(energy, 0, energyCap);
    if(autoPlay != 0)
      energy = energyCap;
  }

  /**
   * Adds a count of j >> 8 (1 when that is 0) of id j & 0xff, either to the matching entry or to
   * the first empty (255) one. When there is neither, it compacts and adds nothing. For example,
   * 0x0203 adds 2 of id 3.
   */
  private void updateSlot(int j, int k)
  {
    short aword0[];
    if((aword0 = getSlotTable(k)) == null)
      return;
    int i;
    if((i = j >> 8) == 0)
      i = 1;
    int id = j & 0xff;
    int l = aword0.length;
    int i1 = 0;
    while(true)
    {
      if(i1 >= l)
      {
        compactSlots(aword0);
        return;
      }
      if(aword0[i1] == 0xff)
      {
        aword0[i1] = (short)(id + i * 0x100);
        return;
      }
      if((aword0[i1] & 0xff) == id)
        break;
      i1++;
    }
    // the high byte holds the count, at most 8
    if((aword0[i1] & 0xff00) < 2048)
      aword0[i1] += i * 0x100;
  }

  /**
   * Removes each 255 gap by shifting the rest of the table left, which leaves 255 at the end.
   */
  private static void compactSlots(short aword0[])
  {
    int j = aword0.length;
    for(int i = 0; i < j - 1; i++)
    {
      if(aword0[i] != 0xff)
        continue;
      for(int k = i + 1; k < j; k++)
      {
        aword0[k - 1] = aword0[k];
        aword0[k] = 0xff;
      }

    }

  }

  /**
   * Returns 1 when the kind's table holds id; an empty 255 entry matches id 255.
   */
  private int hasSlot(int id, int k)
  {
    short table[];
    if((table = getSlotTable(k)) == null)
      return 0;
    k = table.length;
    for(int l = 0; l < k; l++)
      if((table[l] & 0xff) == id)
        return 1;

    return 0;
  }

  /**
   * Draws the hero and, in attack states, the weapon, and sets the attack box that updateHero
   * tests next. Nothing is drawn before the images load. While stateTimer runs it draws only on
   * odd paintCount unless flag is set, so the hero blinks and the box is not updated on skipped
   * frames.
   */
  final void drawHero(boolean flag)
  {
    int i = 1;
    if(deadImage == 0)
      return;
    context.pushBottom(context.viewTop);
    context.resetClip();
    // During the loading screen (menuState above 1), the walk cycle of sheet 0 plays.
    if(midlet.menuState > 1)
    {
      frame = 0 + animTick / 4 % 4;
      i = 0;
    } else
    {
      if(state == 0x2009)
        frame = 2;
      if(state == 0x1001)
        if(velocityX == 0)
        {
          frame = 1;
        } else
        {
          frame = 0 + animTick / 4 % 4;
          i = 0;
          if(!flag)
          {
            if(frame == 0)
              midlet.playSound(1);
            if(frame == 4)
              midlet.playSound(1);
          }
        }
      if(state == 0x1101)
        frame = 1;
      if(state == 0x1011)
        frame = 1;
      if(state == 25)
        frame = 2;
      if(state == 9)
        frame = 2;
      if(state == 0x1012)
        frame = 0;
      if(state == 0x1002)
      {
        frame = 0;
      }
      if(state == 0x202)
        frame = 0;
    }
    int k = frame;
    if(stateTimer <= 0 || (context.paintCount & 1) != 0 || flag)
    {
      // The weapon sits 9000 above the feet, 5000 in low states, or 11500 plus the vertical speed
      // in the air, where it is also 2000 ahead instead of 500. Facing left moves the box back by
      // the weapon width and uses the lower weapon row.
      if(midlet.menuState <= 1 && (state & 0x10) != 0)
      {
        int l = 9000;
        int j1 = 500;
        if((state & 8) != 0)
          l = 5000;
        if((state & 2) != 0)
        {
          j1 = 2000;
          l = 11500 + velocityY;
        }
        int i2 = 0;
        atkX = heroX + facing * j1;
        if(facing < 0)
        {
          atkX -= weaponWidth;
          i2 = weaponHeight;
        }
        atkY = heroY - l;
        atkWidth = weaponWidth;
        atkHeight = weaponHeight;
        context.drawImageTransformed(weaponImage, atkX - map.cameraX, atkY - map.cameraY, weaponWidth, weaponHeight, 0, i2);
      }
      int l1 = 4;
      if(i == 1)
        l1 = 3;
      // The column is frame % columns and the row is frame / columns; facing left mirrors the
      // column and uses the image's lower half. For example, three columns, frame 2, facing left
      // gives column 0.
      srcX = k % l1;
      srcY = k / l1 * heroHeight;
      if(facing < 0)
      {
        srcX = l1 - srcX - 1;
        srcY += context.getImageHeight(heroImages[i]) >> 1;
      }
      srcX *= heroWidth;
      if(state != 128)
        context.drawImageTransformed(heroImages[i], screenX - (heroWidth >> 1), screenY - heroHeight, heroWidth, heroHeight, srcX, srcY);
      else
      {
        // The dying sheet uses row 0 facing right and row 1 facing left, where frame ^ 1 swaps the
        // two frames.
        if(facing < 0)
        {
          srcY = deadHeight;
          srcX = deadWidth * (frame ^ 1);
        } else
        {
          srcY = 0;
          srcX = deadWidth * frame;
        }
        context.drawImageTransformed(deadImage, screenX - (deadWidth >> 1), screenY - deadHeight, deadWidth, deadHeight, srcX, srcY);
      }
    }
    context.popBottom();
  }

  /**
   * On the ground, a floor up to two margins below is snapped to, reporting a landing. Otherwise
   * speed grows by 352 up to 2346, so a -3093 jump rises 2741 in its first frame. Rising into the
   * ceiling stops there, and falling onto the ground lands and clears doubleJump.
   */
  private boolean applyGravity()
  {
    int ground = map.findFloor(heroX, heroY);
    int ceiling = map.findCeiling(heroX, heroY - (heroHeight >> 2));
    int drop;
    if(onGround && (drop = ground - heroY) > 0 && drop < map.margin << 1)
    {
      heroY = ground;
      return true;
    }
    velocityY += 352;
    if(velocityY > 2346)
      velocityY = 2346;
    heroY += velocityY;
    if(velocityY < 0 && heroY - heroHeight <= ceiling)
    {
      heroY = ceiling + heroHeight;
      velocityY = 0;
      return false;
    }
    if(velocityY > 0 && (state != 0x202 || jDelay > 5) && heroY >= ground)
    {
      heroY = ground;
      velocityY = 0;
      doubleJump = false;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Clears statExtra and applies behavior effects, where lastDamage is what the hero dealt and
   * lastHit what it took. With afterHit set, behavior 3 restores the hit taken while airborne, 4 adds
   * seven eighths of the damage dealt, 7 adds twice that, and 17 adds it to gold.
   */
  private void updateStatBonuses(boolean afterHit)
  {
    int i = lastDamage;
    int j = lastHit;
    for(int i2 = 0; i2 < 6; i2++)
      statExtra[i2] = 0;

    if(afterHit)
    {
      int l;
      if((l = behavior) == 3 && velocityY != 0 && j > 0)
        energy += j;
      if(l == 4)
        energy = (energy + i) - (i >> 3);
      if(l == 7 && i > 0)
        energy += i << 1;
      if(l == 17)
      {
        gold += i;
        return;
      }
    } else
    {
      int j1;
      if((j1 = behavior - 22) >= 0)
      {
        // behavior - 22 holds the stat index in its upper bits (value >> 2, plus 2) and the size
        // in its low bits ((value & 3) + 1, times 4). For example, 27 puts 8 on statExtra[3], and
        // indices above 5 add nothing.
        int k1 = (j1 & 3) + 1 << 2;
        int l1 = j1 >> 2;
        l1 += 2;
        for(int i2 = 2; i2 < 6; i2++)
          if(i2 == l1)
            statExtra[i2] = (short)k1;
          else
            statExtra[i2] = 0;

      }
    }
  }

  /**
   * Takes one of id j from the item table, lowering the count in the high byte, then compacts the
   * table. 0x0203 becomes 0x0103, and 0x0103 becomes empty.
   */
  final void releaseSlot(int j, int k)
  {
    short aword0[];
    if((aword0 = getSlotTable(5)) == null)
      return;
    k = aword0.length;
    for(int i = 0; i < k; i++)
    {
      if((aword0[i] & 0xff) != j)
        continue;
      if(aword0[i] >= 256)
      {
        aword0[i] -= 256;
        if(aword0[i] < 256)
          aword0[i] = 255;
      } else
      {
        aword0[i] = 255;
      }
      compactSlots(aword0);
    }

  }

  /**
   * Kind 1 uses abilitySlots and kind 5 uses itemSlots; other kinds get null.
   */
  private short[] getSlotTable(int i)
  {
    if(i == 1)
      return abilitySlots;
    if(i == 5)
      return itemSlots;
    else
      return null;
  }

  /**
   * Sets the bounds to one sixteenth of a cell beyond each map edge, applies level-ups and
   * rebuilds stats; resetState also resets the hero to the ground state at rest.
   */
  final void resetView(boolean resetState)
  {
    curDash = 0;
    int i = map.cellSize >> 4;
    maxX = map.mapWidth * map.cellSize + i;
    maxY = map.mapHeight * map.cellSize + i;
    minX = -i;
    minY = -i;
    checkLevelUp();
    updateStats(false);
    if(resetState)
    {
      state = 0x1001;
      velocityX = 0;
      velocityY = 0;
    }
  }

  /**
   * Starts the loading thread only if none runs and menuState is 0. loadingState must be above 1 for
   * run to animate, and the 200 ms sleep lets the thread begin drawing.
   */
  final void startThread(int loadingState)
  {
    if(thread == null && midlet.menuState == 0)
    {
      context.setPendingMessage((String)null);
      midlet.menuState = loadingState;
      thread = new Thread(this);
      thread.setPriority(5);
      thread.start();
      try{
        Thread.sleep(200L);
      }
      catch(Exception _ex) { }
      midlet.yieldThread();
    }
  }

  /**
   * Setting menuState to 1 ends the loop in run, which then sets it to 0.
   */
  final void pauseThread()
  {
    if(thread != null && midlet.menuState != 0)
      midlet.menuState = 1;
  }

  /**
   * Repaints the loading frame every 80 ms while menuState is above 1, then clears thread and
   * menuState so startThread can run again.
   */
  public final void run()
  {
    context.resetLoadingScreen();
    while(midlet.menuState > 1) 
    {
      animTick++;
      screenX = 65536 >> 1;
      screenY = GameScreen.viewScale >> 1;
      context.paintLoadingFrame();
      try{
        Thread.sleep(80L);
      }
      catch(Exception _ex) { }
      Thread.yield();
    }
    context.resetLoadingScreen();
    thread = null;
    midlet.menuState = 0;
  }

  private GameScreen context;
  private TileMap map;
  SorrowMIDlet midlet;
  private Thread thread;
  private int litnumImage;
  private int digitWidth;
  private int digitHeight;
  /**
   * Rows of three shorts keyed by id; a row's position also gives the string index, and 32767 ends
   * the search.
   */
  private static short itemTable[] = {
    -1, 0, 0, 0, 1, 100, 1, 1, 400, 2, 1, 5000, 4, 1, 290, 5,
    2, 20, 6, 2, 50, 7, 2, 100, 0, 0, 0, 0, 0, 0, 32767
  };
  /**
   * Gold per kind 9 pickup, indexed by id minus 135 modulo 5 and read unsigned.
   */
  private static byte coinValues[] = {
    1, 5, 10, 50, 100, -56, 1, 5
  };
  /**
   * Rows of four bytes (area, stage, kind, id) that override decoded entries.
   */
  private static byte spawnRules[] = {
    2, 9, 5, -123, 0, 0, 5, -124
  };
  /**
   * Rows of six bytes (area, stage, x, y, kind, type) that are appended after the list's end
   * marker.
   */
  private static byte stageSpawn[] = {
    35, 0, 8, 28, 1, 3, 1, 9, 
    8, 24, 5, -122
  };
  /**
   * The signed gap to the nearest enemy found by the last attackNearby call, or 0x7fffffff when
   * there is none.
   */
  private int minDistance;
  /**
   * Twenty records of 35 ints, with these words: 0 type, 1 off screen, 2 number, 3 health, 4 and 5
   * position, 6 and 7 speed, 8 counter, 9 mode, 11 frame, 12 kind, 13 to 15 trigger, 16 spawn
   * type, 17 to 19 animation, 20 facing, 21 delay, 22 contact damage, 24 flag bit, 25 and 26
   * target, 29 doubled, 32 and 33 hit size, 34 stun.
   */
  private int sprites[] = new int[700];
  boolean levelLoaded = false;
  /**
   * True for the current record when its animation just finished a loop.
   */
  private boolean atLoop;
  /**
   * Three values per type: health, contact damage and kill score.
   */
  private static short unitStats[] = {
    0, 0, 0, 50, 22, 100, 18, 9, 10, 20, 
    12, 20, 150, 22, 200, 10, 6, 5, 200, 35, 
    400, 5000, 30, 1000, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0
  };
  private byte mapData[];
  private static String spriteNames[] = {
    null, "siren", "zombi", "skel", "zomoff", "bat", "bombarm", "g", "candle1", "bone", 
    "bomb", "litnum", "flame", "bloodsplat", "breath", "g3", "g2"
  };
  private static String spriteFiles[] = {
    null, "s", "s", "s", "s", "chest", "w", "e", "chest", "p"
  };
  private int sectionStarts[] = new int[13];
  /**
   * The script section used by each type.
   */
  private static byte spriteTypeIndex[] = {
    0, 0, 1, 2, 3, 4, 5, 10, 6, 8, 
    8, 7, 9, 12, 9, 11, 11
  };
  private byte animData[];
  private static byte kindFrames[] = {
    0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1
  };
  /**
   * Low nibble is the frame count; a high nibble of 1 means no second row.
   */
  private static byte typeFrames[] = {
    0, 34, 36, 35, 35, 35, 35, 33, 18, 17, 
    17, 26, 19, 19, 19, 33, 33
  };
  /**
   * One byte per list entry, set once the entry has spawned.
   */
  private byte entrySpawned[];
  private int entryCount;
  private byte pathData[];
  private int pathLength;
  private int pathStart;
  private int startOffset;
  private int respawnType;
  private int respawnDelay;
  /**
   * Per-type slots: the handle plus persistence bit, the frame width and the height; width 0 means
   * unloaded.
   */
  private short slotFlags[] = new short[17];
  private int slotHeights[] = new int[17];
  private int slotWidths[] = new int[17];
  private short imageIds[] = new short[10];
  private int imageHeights[] = new int[10];
  private int imageWidths[] = new int[10];
  private static int sinTable[] = {
    0, 256, 66, 247, 128, 221, 181, 181, 221, 128, 
    247, 66, 256, 0
  };
  /**
   * State of the type 7 effect cycle, null when there is none.
   */
  private int effectTimers[];
  private boolean firstFrame = true;
  int mode = 0;
  int autoPlay = 0;
  private boolean onGround = false;
  /**
   * Each short holds a count in its high byte and an id in its low byte, with 255 marking an empty
   * entry.
   */
  short abilitySlots[];
  private boolean hasDodge;
  short itemSlots[];
  int score;
  int comboLevel;
  int rageLevel;
  int fireLevel;
  int extraLevel;
  int behavior;
  int energy;
  int energyCap;
  private int lastDamage;
  private int lastHit;
  int gold;
  private boolean nextAtk;
  private int animSpeed;
  private int weaponWidth;
  private int weaponHeight;
  private int curDash;
  private int atkX;
  private int atkY;
  private int atkWidth;
  private int atkHeight;
  private int weaponImage;
  private int dashState;
  /**
   * Final stats: 0 is attack and 1 is defence.
   */
  static short statBonus[] = new short[6];
  private static short statBase[] = new short[6];
  private static short statExtra[] = new short[6];
  private static short statLimit[] = new short[6];
  static int nextLevelScore;
  static short level;
  private byte jumpCount;
  private boolean doubleJump;
  static int tileX;
  static int tileY;
  /**
   * Hero position in map units; tileX and tileY are these values shifted right by 8.
   */
  static int heroX;
  static int heroY;
  private static int prevHeroY;
  private static int maxX;
  private static int maxY;
  private static int minX;
  private static int minY;
  private static int heroWidth;
  private static int heroHeight;
  private static int srcX;
  private static int srcY;
  private static int frame;
  private static int animTick;
  private static int fDelay;
  private static int turnTimer;
  private static int turnFrom;
  private int jDelay;
  int velocityY;
  int velocityX;
  private int facing;
  private int screenX;
  private int screenY;
  private int heroImages[] = new int[2];
  int deadImage;
  private int deadWidth;
  private int deadHeight;
  int state;
  private int nextState;
  private boolean turnLock;
  /**
   * Counts down every frame; damage sets it to 25 for immunity and blinking, and while dying it
   * delays the transition.
   */
  private int stateTimer;
  /**
   * Tile probes: 0 is the head and 9 a cell below it, 1 and 2 the middle sides, 3 and 4 the low
   * sides, 6 and 5 just above and below the feet, 7 a cell further down, and 8 a cell above the
   * middle.
   */
  private byte collisionFlags[] = new byte[10];
  /**
   * Growth of statLimit[2] per five levels; the next two tables serve [3] and [4].
   */
  private static byte limitStepC[] = {
    1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 
    3, 3, 2, 2, 1, 1, 1, 1, 1, 1
  };
  private static byte limitStepD[] = {
    1, 1, 1, 2, 2, 2, 2, 3, 3, 2, 
    2, 2, 2, 1, 1, 1, 1, 1, 1, 1
  };
  private static byte limitStepE[] = {
    1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 
    3, 2, 2, 2, 1, 1, 1, 1, 1, 1
  };
}
