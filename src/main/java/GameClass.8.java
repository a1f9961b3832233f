import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameClass extends Canvas {
    static SorrowMIDlet theApp;

    boolean areWeLoadingGame;
    static byte areaNumber = 0;
    static byte stageNumber = 0;
    static short levelNumber = 0;
    int language;

    static AI ai;
    static Map map;

    boolean gameInterupted;
    boolean gameLoading;

    int frameCounter;

    int currentState;

    static byte[] tgaData;

    static byte[][] fontSprites = new byte[2][7];
    static final byte[] fontHeights = {7, 5};

    static final byte[] fontWidths = {6, 5};

    static Image loadedSprite;
    static Image whiteLoadedSprite;
    Graphics currentDrawGraphics;
    int B_W;
    boolean forceUppercase;
    int R_ClipL;
    int R_ClipT;
    int R_ClipW;
    int R_ClipH;
    Image[] RFIimage;

    static boolean createExtraWhiteTGA = false;

    static int[] crc_table;
    static int pngDataPtr;
    static int paletteDataPtr;
    static int pngPixelsOffset;
    static int pngTransparencyOffset;
    static int crcfrom;
    static int pngsize;
    static byte[] pngArray;
    static int compsize;
    static int adler1 = 1;
    static int adler2 = 0;
    static int adlerstart;
    static final byte[] PNG_End
            = {0, 0, 0, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
                (byte) 0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82
            };

    static int gameState;
    static int eventsComplete;
    static int bossDead;

    static int currentGameControlState;
    static int nextGameControlState;
    static long gameStartTime;
    static int gameTimeSeconds;

    static void createPaletteForPNG(int paletteColours, byte[] palData, int palIndex, int palRGB, boolean white) {
        paletteDataPtr = pngDataPtr;
        writeIntToPNG(paletteColours * 3);	//length
        // The PNG CRC covers the chunk type and data but not the length, so the CRC start is
        // marked after the length is written.
        crcfrom = pngDataPtr;
        writeIntToPNG(0x504c5445);			//chunk type 'PLTE'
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
                for (int i = palIndex; i < t; i = i + 2) {
                    // 2 bytes per entry, big endian: xRRRRRGG GGGBBBBB (RGB555)
                    int colValue = ((palData[0 + i] & 0xff) << 8) + (palData[1 + i] & 0xff);
                    pngArray[pngDataPtr++] = (byte) ((colValue >> 7) & 0xf8);
                    pngArray[pngDataPtr++] = (byte) ((colValue >> 2) & 0xf8);
                    pngArray[pngDataPtr++] = (byte) ((colValue << 3) & 0xf8);
                }
            }
        }
        writeIntToPNG(calc_crc(pngArray, crcfrom, pngDataPtr - crcfrom));
        pngTransparencyOffset = pngDataPtr;
    }

    /**
     * Palette entries 0, transparentPixel, 2 * transparentPixel, and so on below 255 get alpha 0,
     * and all others are opaque. For example, 16 makes indices 0, 16, 32, ... 240 transparent. A
     * value of 0 writes no tRNS chunk at all.
     */
    static void createTransparencyForPNG(int transparentPixel) {
        int transPixel = 0;
        if (transparentPixel != 0) {
            writeIntToPNG(255);			//Length
            crcfrom = pngDataPtr;
            writeIntToPNG(0x74524e53);	//chunk type 'tRNS'
            for (int i = 0; i < 255; i++) {
                if (i == transPixel) {
                    pngArray[pngDataPtr++] = (byte) 0x00;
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
     * Builds a zlib stream holding one stored, uncompressed deflate block. The 11 extra bytes in
     * the chunk length are the 2-byte zlib header, the 5-byte block header and the 4-byte Adler-32
     * that createIDATFooterForPNG writes. Only the low 16 bits of uncompressedSize are written, so
     * the pixel data must stay at or below 65535 bytes.
     */
    static void createIDATHeaderForPNG(int uncompressedSize) {
        writeIntToPNG(uncompressedSize + 11);		// length
        crcfrom = pngDataPtr;
        writeIntToPNG(0x49444154);					//chunk type 'IDAT'
        pngArray[pngDataPtr++] = (byte) 0x78;		//zlib CMF: deflate, 32K window
        pngArray[pngDataPtr++] = (byte) 0xda;		//zlib FLG
        pngArray[pngDataPtr++] = (byte) 0x01;		//final stored (uncompressed) block
        pngArray[pngDataPtr++] = (byte) uncompressedSize;		//length as a LE word
        pngArray[pngDataPtr++] = (byte) (uncompressedSize >>> 8);	//length hi
        pngArray[pngDataPtr] = (byte) ~pngArray[pngDataPtr - 2];	//not length lo
        pngDataPtr++;
        pngArray[pngDataPtr] = (byte) ~pngArray[pngDataPtr - 2];	//not length hi
        pngDataPtr++;
    }

    static void createImageFromRawData(int width, int height, int paletteColours, byte[] pixelData, byte[] palData, int transparentPixel, int tgaType, int startOfImageData, int startOfPaletteData, boolean quadDuplicate, int mirror, int palRGB) {
        // Mirror mode 1 stores the sprite twice, one copy below the other, with the second copy
        // flipped left to right. The doubled height sizes the buffer, the header and the IDAT
        // length, and is halved again before copying.
        if (mirror == 1) {
            height = height << 1;
        }
        if (quadDuplicate) {
            tgaType = tgaType ^ 2;
        }
        // pngArray is cleared after every image, so in practice a fresh buffer is sized for each
        // call.
        if (pngArray == null) {
            allocatePNG(width, height, paletteColours, transparentPixel, mirror);
        }
        createHeaderForPNG(width, height);
        createPaletteForPNG(paletteColours, palData, startOfPaletteData, palRGB, false);
        createTransparencyForPNG(transparentPixel);
        // Each PNG row starts with a filter-type byte, so the row stride is width + 1. For
        // example, 16 x 8 pixels give 17 * 8 = 136 bytes.
        compsize = (width + 1) * height;
        createIDATHeaderForPNG(compsize);
        // The Adler state is reset once per image. With mirror mode 1, both copies continue the
        // same running sums, since they form one zlib stream.
        adlerstart = pngDataPtr;
        adler1 = 1;
        adler2 = 0;
        if (mirror == 1) {
            height = height >> 1;
        }
        if (mirror == 2) {
            tgaType = tgaType ^ 1;
        }
        copyPixelData(width, height, startOfImageData, pixelData, tgaType);
        if (mirror == 1) {
            copyPixelData(width, height, startOfImageData, pixelData, tgaType ^ 1);
        }
        createIDATFooterForPNG();
        createFooterForPNG();
        int pngFileLength = pngDataPtr;
        // We're done. Create the Image Object from our table.
        loadedSprite = Image.createImage(pngArray, 0, pngFileLength);
        if (createExtraWhiteTGA) {
            // The white palette has the same length as the normal one, so rewriting it in place
            // keeps every later offset and pngFileLength valid. Its CRC is recomputed, and the
            // IDAT CRC only covers its own chunk, so it is unchanged.
            pngDataPtr = paletteDataPtr;
            createPaletteForPNG(paletteColours, palData, startOfPaletteData, palRGB, true);
            whiteLoadedSprite = Image.createImage(pngArray, 0, pngFileLength);
        }
        pngArray = null;
        pixelData = null;
        palData = null;
        tgaData = null;
        theApp.garbageCollect();
    }

    static void copyPixelData(int width, int height, int startOfImageData, byte[] pixelData, int tgaType) {
        int i;
        int lineadd = width;
        int x;
        int y;
        int localAdler1 = adler1;
        int localAdler2 = adler2;
        byte[] localPngArray = pngArray;
        int localPngDataPtr = pngDataPtr;
        // Adler-32 sums are reduced modulo 65521 only every adlerChunkLines rows, about 5000
        // bytes, so the int accumulators stay small between reductions. Width must be nonzero. A
        // width above 5000 gives 0 here, which reduces after every row.
        int adlerChunkLines = 5000 / width;
        int done = 0;
        // Bit 2 of tgaType reads rows bottom-up, starting at the last row and stepping back one
        // width per row. Bit 1 reads each row right to left.
        if ((tgaType & 2) != 0) {
            lineadd = -width;
            startOfImageData += ((height - 1) * width);
        }
        if ((tgaType & 1) == 0) {
            for (y = 0; y < height; y++) {
                localPngArray[localPngDataPtr++] = 0;
                i = startOfImageData;
                startOfImageData += lineadd;
                // The filter byte is 0, so it adds nothing to adler1, but it still counts as one
                // byte of the stream, so adler2 must take adler1 once for it.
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
        // zlib stores the checksum big-endian, with the sum of sums in the high half.
        writeIntToPNG(adler2 << 16 | adler1);	//Adler checksum
        writeIntToPNG(calc_crc(pngArray, crcfrom, pngDataPtr - crcfrom));
    }

    static void createFooterForPNG() {
        for (int i = 0; i < PNG_End.length; i++) {
            pngArray[pngDataPtr++] = PNG_End[i];
        }
    }

    static void writeIntToPNG(int v) {
        pngArray[pngDataPtr++] = (byte) (v >>> 24);
        pngArray[pngDataPtr++] = (byte) (v >>> 16);
        pngArray[pngDataPtr++] = (byte) (v >>> 8);
        pngArray[pngDataPtr++] = (byte) (v);
    }

    /**
     * This is a standard CRC-32: it starts from all ones and inverts the result. It depends on
     * crc_table being filled before the first image is built.
     */
    static int calc_crc(byte[] buf, int i, int len) {
        int c;
        c = -1;
        while (--len >= 0) {
            c = crc_table[(c ^ buf[i++]) & 255] ^ (c >>> 8);
        }
        return ~c;
    }

    static void allocatePNG(int width, int height, int paletteColours, int transparentPixel, int mirror) {
        // The 267 extra bytes are the tRNS chunk: 4 length bytes, 4 type bytes, 255 alpha bytes
        // and a 4-byte CRC.
        pngsize = paletteColours * 3 + (width + 1) * height + 80;
        if (transparentPixel != 0) {
            pngsize = pngsize + 267;
        }
        pngArray = new byte[pngsize];
    }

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

    void Renderer_DrawLineVitual(int x, int y, int x1, int y1, int colour, Graphics g) {
        Renderer_DrawLine(convertXToBuild(x), convertYToBuild(y), convertXToBuild(x1), convertYToBuild(y1), colour);
    }

    void Renderer_DrawRect(int x, int y, int w, int h, int colour) {
        Graphics g = currentDrawGraphics;
        g.setColor(colour);
        g.drawRect(x, y, w, h);
    }

    void Renderer_FillRectVirtual(int x, int y, int w, int h, int colour) {
        Renderer_FillRect(convertXToBuild(x), convertYToBuild(y), convertCoordToBuild(w), convertCoordToBuild(h), colour);
    }

    void Renderer_DrawRectVirtual(int x, int y, int w, int h, int colour) {
        Renderer_DrawRect(convertXToBuild(x), convertYToBuild(y), convertCoordToBuild(w), convertCoordToBuild(h), colour);
    }

    int Renderer_GetStringWidthVirtual(String string, int f) {
        int font = f & 15;
        int len = Renderer_GetStringWidth(string, font);
        len = convertCoordToVirtual(len);
        return len;
    }

    int Renderer_GetFontHeightVirtual(int f) {
        return convertCoordToVirtual(Renderer_GetFontHeight(f));
    }

    int Renderer_GetFontHeight(int f) {
        int font = f & 15;
        return fontHeights[font];
    }

    void Renderer_FontOpen() {
        theApp.addResourceDirectory("");
        fontSprites[0][0] = (byte) RFM_ILoadTGA("me", 0, "font", 0);
        fontSprites[1][0] = (byte) RFM_ILoadTGA("me", 0, "litfontw", 0);
        // Colours 1 and 4 of the small font reuse colour 0
        fontSprites[1][1] = fontSprites[1][0];
        fontSprites[1][4] = fontSprites[1][0];
    }

    /**
     * Measuring stops at the first control character, which is also where drawing renders nothing.
     */
    int Renderer_GetStringWidth(String pStr, int font) {
        int i = 0;
        int w = 0;
        int len = pStr.length();
        int chr;
        while (i < len) {
            chr = (int) (pStr.charAt(i++) & 0xff);
            if (chr < 32) {
                return w;
            }
            if ((font & 0xf) == 1) {
                if (chr > 96 && chr < 123) {
                    chr = chr - 32;
                }
            }
            w += Renderer_GetCharWidth(chr, font & 0xf);
        }
        return w;
    }

    int Renderer_DrawChar(int x, int y, int font, int chr, int colour, Graphics g) {
        int remapchar = 0;
        font = font & 15;
        chr = chr & 255;
        if (font == 1) {
            if (chr > 96 && chr < 123) {
                chr = chr - 32;
            } else if (chr > 223) {
                chr -= 32;
            }
        }
        // Chars 32 and 64 are drawn as blank space with the width of a space.
        if (chr == 32 || chr == 64) {
            return Renderer_GetCharWidth(32, font);
        }
        if (chr < 32) {
            return 0;
        }                                 //Invalid character draw nothing
        if (chr > 127) {
            if (chr >= 192) {
                // remaps holds two bytes per char from 192 upward: the base glyph, then an extra
                // glyph index, or 0 for none.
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
                // A blinking style, bit 32 of f, draws nothing while bit 3 of frameCounter is
                // clear, so the text shows for 8 frames and hides for 8.
                chr = chr - 32;
            }
        }
        chr = chr - 32;
        int w = Renderer_GetCharWidth(chr + 32, font);
        int h = fontHeights[font];
        // Glyph sheets have 32 characters per row, starting at the space character. For example,
        // char 65 is index 33: column 1, row 1.
        int offx = chr % 32 * fontWidths[font];
        int offy = chr / 32 * h;
        g.setClip(x, y, w, h);
        g.drawImage(RFIimage[fontSprites[font][colour]], x - offx, y - offy, 0);
        if (remapchar != 0) {
            // This case draws a second glyph beside the first. Its width is later doubled, because
            // remapchar is then 51.
            if (remapchar == 83) {
                remapchar = remapchar - 32;
                x = x + w;
            } else if (remapchar == 101) {
                y = y + 1;
            } else {
                chr += 32;
                // The extra glyph goes one font height higher, two pixels less for lowercase
                // bases.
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

    int drawStringWithOutline(String text, int x, int y, Graphics g, int f, int mcolour, int c) {
        drawString(text, x, y, g, f, mcolour);
        return Renderer_GetFontHeight(f);
    }

    int drawString(String text, int x, int y, Graphics g, int f, int c) {
        int i = 0;
        int len = text.length();
        if (c > 7 || c < 0) {
            c = 0;
        }
        char chr;
        if ((f & 32) != 0) {
            if ((frameCounter & 8) == 0) {
                return 0;
            }
        }
        if (x == -1) {
            // x == -1 centres the text: R_ClipL + (B_W - width) / 2. For example, B_W 176 and
            // width 60 give R_ClipL + 58.
            x = R_ClipL + (B_W - Renderer_GetStringWidth(text, f) >> 1);
        }
        while (i < len) {
            chr = (char) (text.charAt(i++) & 0xff);
            x += Renderer_DrawChar(x, y, f, chr, c, g);
        }
        // Each Renderer_DrawChar leaves the clip set to one glyph, so the clip area has to be
        // restored here.
        g.setClip(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
        return x;
    }

    int Renderer_GetCharWidth(int chr, int font) {
        int i = font * 96;
        chr = chr & 255;
        int w;
        if (chr < 32) {
            w = 0;
        }
        if (chr > 192) {
            chr = remaps[chr - 192 << 1];
        }
        if (forceUppercase) {
            if (chr > 96 && chr < 123) {
                chr -= 32;
            }
        }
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
        // Widths are clamped to the cell width of the font, 6 or 5.
        w = theApp.limit(w, 0, mx);
        return w;
    }

    void Renderer_SetClipFullScreen() {
        // We need to undo any clipping here...
        currentDrawGraphics.setClip(R_ClipL, R_ClipT, R_ClipW, R_ClipH);
    }

    int Renderer_DrawTextMultipleVirtual(String pStr, int Font, int Align, int colour, int X, int Y, int maxWidth) {
        Y = Renderer_DrawTextMultiple(pStr, Font, Align, colour, convertXToBuild(X), convertYToBuild(Y), convertCoordToBuild(maxWidth));
        return convertYToVirtual(Y);
    }

    int Renderer_GetTextHeightMultipleVirtual(String pStr, int Font, int maxWidth) {
        int Y = Renderer_GetTextHeightMultiple(pStr, Font, convertCoordToBuild(maxWidth));
        return convertYToVirtual(Y);
    }

    int Renderer_DrawTextMultiple(String pStr, int Font, int Align, int colour, int X, int Y, int maxWidth) {
        // The line count is bounded by this array. createSplitStrings writes past 40 lines into
        // it, which would throw.
        String[] strings = new String[40];
        int fontHeight = Renderer_GetFontHeight(Font) + 2;
        if (language == 0) {
            fontHeight--;
        }
        if (Font == 1) {
            fontHeight++;
        }

        // forceUppercase is a field, so this setting stays in force for drawing that comes after
        // this call.
        if ((Align & 128) != 0) {
            forceUppercase = true;
        } else {
            forceUppercase = false;
        }

        int numStrings = createSplitStrings(pStr, strings, Font, maxWidth);
        // Tighter line spacing for long texts in language 3, except in state 2
        if (language == 3) {
            if (numStrings > 3 && Font == 0) {
                if (currentState != 2) {
                    fontHeight--;
                }
            }
        }

        int i;
        for (i = 0; i < numStrings; i++) {
            Renderer_DrawText(strings[i], Font, Align, colour, X, Y);
            if (strings[i].compareTo("") == 0) {
                // An empty line advances only half a line height.
                Y += fontHeight >> 1;
            } else {
                Y += fontHeight;
            }
        }
        strings = null;
        return Y;
    }

    int Renderer_GetTextHeightMultiple(String pStr, int Font, int maxWidth) {
        // This array holds at most 20 lines, fewer than the drawing version allows.
        String[] strings = new String[20];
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

        // A maxWidth of 0 means the full clip width.
        if (maxWidth == 0) {
            maxWidth = R_ClipW;
        }
        // Clean out any previous text
        index = output.length;
        while (index-- != 0) {
            output[index] = null;
        }
        while (endoftext == false) {
            tempString = "";
            lastSpacePosition = 0;
            index = 0;
            endofline = false;
            while (Renderer_GetStringWidth(tempString, fontIndex) < maxWidth && index < text.length() && endofline == false) {
                currentChar = text.charAt(index);
                tempString = tempString + currentChar;
                // Found space, wrap before this word
                if (currentChar == ' ' || currentChar == ':') {
                    lastSpacePosition = index;
                }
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

            if (Renderer_GetStringWidth(tempString, fontIndex) <= maxWidth && index >= text.length()) {
                lastSpacePosition = text.length();
                endoftext = true;
            }

            tempString = tempString.substring(0, lastSpacePosition);
            if (endoftext == false) {
                text = text.substring(lastSpacePosition + 1, text.length());
            }

            output[numStrings++] = tempString;
        }
        return numStrings;
    }

    void GameControl_InitClass(SorrowMIDlet app) {
        theApp = app;
    }

    boolean GameControl_OpenGame() {
        RFM_Open();
        Renderer_Open();
        gameState = 0;

        eventsComplete = 0;
        bossDead = 0;

        gameInterupted = false;
        gameLoading = true;

        // Map and AI must exist before Player_initClass and the OpenGame calls, which run in this
        // order.
        map = new Map();
        GameClass.ai = new AI();
        ai.Player_initClass(this);
        ai.startLoadingScreen(2);
        ai.Player_OpenGame();
        map.Map_initClass(this);
        map.Map_OpenGame();
        Hud_OpenGame();
        ai.AI_OpenGame();

        if (areWeLoadingGame) {
            if (gameLoad(false) == false) {
                areWeLoadingGame = false;
            }
            // The start time is moved back by the saved play time, so elapsed time continues from
            // the save.
            gameStartTime = System.currentTimeMillis() - (long) (gameTimeSeconds * 1000);
        } else {
            areaNumber = 0;
            stageNumber = 0;
            gameStartTime = System.currentTimeMillis();
        }
        levelNumber = (short) map.Map_ConvertStageAndAreaToLevel(stageNumber, areaNumber);
        GameControl_OpenArea();
        currentGameControlState = 0;
        // startEvent 0 is the intro text - always plays on start of 1st area
        if (areaNumber == 0 && stageNumber == 0) {
            GameControl_StartEventText(0, 3);
        }
        // A loaded game always resumes in control state 0, whatever state the intro event
        // requested.
        if (areWeLoadingGame) {
            nextGameControlState = 0;
        }
        currentGameControlState = nextGameControlState;
        return true;
    }
}
