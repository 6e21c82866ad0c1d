import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {
    
    // Shared graphics context used by the drawing helpers
    public static Graphics graphics;
    
    // Display instance
    public static Display display;
    
    // Image slots and their flags
    public static Image[] images;
    public static short[] imageFlags;
    
    // GameScreen instance
    private static GameScreen gameScreen;
    
    // Variables for handling the font glyphs
    public static int glyphCount;
    public static Image[] glyphImages;
    public static short[] glyphFlags;
    
    // Character ranges of the current alphabet
    private static int upperFirst = 'A';
    private static int upperLast = 'Z';
    private static int lowerFirst = 'a';
    private static int lowerLast = 'z';
    private static int upperRange = upperLast - upperFirst;
    private static int lowerRange = lowerLast - lowerFirst;
    private static int letterRange = upperRange + lowerRange;
    
    // Tables used for mapping alternate characters to other characters
    private static String altChars;
    private static String altCharsReplacement;
    private static byte[] altFlags;
    
    // Cached glyph parameters
    private static String[] glyphNames;
    private static byte[] glyphAdvance;
    private static byte[] glyphLineHeight;
    private static byte[] glyphClipHeight;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static byte[] glyphBaseline;
    private static byte[][] glyphKerning;
    private static boolean[] glyphAltSet;
    private static boolean[] glyphBold;
    private static byte[] glyphSpaceWidth;
    private static byte[] glyphSpacing;
    
    // String conversion character buffer
    private static char[] charBuffer = new char[64];

    
    // Start the game
    public final void startApp() throws MIDletStateChangeException {
        
        // Start the game only once
        if (display == null) {
            
            // Get the display instance
            display = Display.getDisplay(this);
            
            // Create a new game and initialize it
            gameScreen = new GameScreen(this);
            // startApp runs again on every resume. The null check on display keeps a second
            // GameScreen from being created.
            display.setCurrent(gameScreen);
            gameScreen.begin();
        }
    }
    
    
    // Pause the game
    public final void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }
    
    
    // Release the game
    public final void destroyApp(boolean unconditional) {
        release();
    }
    
    
    // Release the game
    public final void release() {
        Engine.shutdown();
        gameScreen.exitState = -1;
    }
    
    
    ////////////////////////////////////////////////////////////
    // Image handling
    ////////////////////////////////////////////////////////////
    
    public static final void initImages(int count) {
        images = new Image[count];
        imageFlags = new short[images.length];
    }
    
    
    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }
    
    
    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }
    
    
    /**
     * Reads one image record: a flags byte (bit 2 marks an animated image, bit 4 a flipped twin),
     * a short data size, that many bytes of image data, then for animated images a short frame
     * count and one change record per frame after frame 0. With animFrame below 0 every frame is
     * decoded into consecutive slots; otherwise only frame animFrame is decoded and the other
     * records are skipped, leaving the stream at the next record.
     */
    public static final void readImageFrames(DataInputStream stream, Image[] images, short[] imageFlags, int index, int animFrame, boolean hasFlipped) throws IOException {
        short flags = 0;
        int frameCount;
        byte[] imageData = null;
        
        // Read the file header
        byte infoFlags = stream.readByte();
        short imageSize = stream.readShort();
        
        // Set the animation frame to zero if the image is not animated
        if ((infoFlags & 2) == 0) {
            frameCount = 1;
            animFrame = 0;
        } else {
            frameCount = 0;
        }
        
        // Variable frameCount is now 0 for animated images, 1 for static
        
        // Do nothing if the image size is zero
        if (imageSize == 0) {
            // An empty image returns before the frame count and flags are read or written, so
            // imageFlags keeps its old value for this slot.
            return;
        }
        
        // Read the image data
        imageData = new byte[imageSize];
        stream.readFully(imageData);

        // Get the number of animation frames if an animated image
        if (frameCount == 0) {
            frameCount = stream.readShort();
        }
        
        // Load all animation frames
        if (animFrame < 0) {
            
            // Remember the start index
            int thisIndex = index;
            
            // Create a copy of the image data array that can be modified for each frame
            byte[] thisImageData = new byte[imageSize];
            
            // Load all frames one after another
            for (int i = 0; i < frameCount; i++) {
                
                // Set the bit of this frame in the flags
                flags |= 1 << (8 + i);
                
                // Copy the main image data for this frame
                System.arraycopy(imageData, 0, thisImageData, 0, imageData.length);
                
                // Read in any pixel modification data, if any
                if (i > 0) {
                    
                    // Find out how many changes there are; a zero count means the count follows as a short
                    int changes = stream.readByte() & 0xFF;
                    if (changes == 0) {
                        changes = stream.readShort();
                    }
                    
                    // Read in pixel modification data as index/value pairs
                    for (int k = 0; k < changes; k++) {
                        // Each change record is a count byte (0 means a short count follows), then
                        // that many short index and byte value pairs. They are applied to a fresh
                        // copy of frame 0, so every frame's changes are relative to the base
                        // image, not to the previous frame.
                        thisImageData[stream.readShort()] = stream.readByte();
                    }
                }
                
                // Create the image, if this slot hasn't been filled yet
                if (images[thisIndex] == null) {
                    images[thisIndex] = Image.createImage(thisImageData, 0, thisImageData.length);
                    try {
                        // Every decoded frame costs a 50 ms pause, so loading 10 frames takes at
                        // least half a second.
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {}
                }
                
                // Move on to the next animation index
                thisIndex++;
                
                // If this animation frame has a flipped version, then skip over the flipped index
                if (((infoFlags & 4) != 0) || (imageFlags[index] == -1)) {
                    // With flipped versions stored, frames take every other slot, so the twin slot
                    // is stepped over.
                    if (hasFlipped) {
                        thisIndex++;
                    }
                }
            }
        }
        
        // Load only one frame from a sequential set
        else {
            
            // Skip the pixel changes of the frames before the desired one
            int i = 0;
            // Frame 0 has no change record, so records 1 to animFrame-1 are skipped and record
            // animFrame is applied. The loop further down then skips the records after it. With 4
            // frames and animFrame 2: skip record 1, apply record 2, skip record 3.
            if (animFrame > 0) {
                while (++i < animFrame) {
                    int changes = stream.readByte() & 0xFF;
                    if (changes == 0) {
                        changes = stream.readShort();
                    }
                    // Each change entry is 3 bytes: a short index plus a byte value.
                    stream.skipBytes(changes * 3);
                }

                // Read in the target frame's extra pixel data
                int changes = stream.readByte() & 0xFF;
                if (changes == 0) {
                    changes = stream.readShort();
                }
                for (int k = 0; k < changes; k++) {
                    imageData[stream.readShort()] = stream.readByte();
                }
            }
            
            // Set the bit of this frame in the flags
            flags |= 1 << (8 + animFrame);

            // Create the image if it hasn't been created yet
            if ((hasFlipped && images[index + (animFrame * 2)] == null) || (!hasFlipped && images[index] == null)) {
                // When flipped versions are interleaved, frame n sits at index + 2n, e.g. frame 2
                // at index + 4.
                Image newImage = Image.createImage(imageData, 0, imageData.length);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {}
                if (hasFlipped) {
                    images[index + (animFrame * 2)] = newImage;
                } else {
                    images[index] = newImage;
                }
            }
            
            // Skip over the remaining frames
            while (++i < frameCount) {
                int changes = stream.readByte() & 0xFF;
                if (changes == 0) {
                    changes = stream.readShort();
                }
                stream.skipBytes(changes * 3);
            }
        }
        
        // Save the frame count and flags
        imageFlags[index] = (short)frameCount;
        imageFlags[index] |= flags;
        if ((infoFlags & 4) != 0) {
            imageFlags[index] |= 0x80;
            // The next slot is marked -1 as the flipped twin of this one; a later call on that
            // slot sees -1 and steps over twin slots.
            imageFlags[index + 1] = -1;
        }
    }
    
    
    public static final Image readImage(DataInputStream stream, int index) throws IOException {
        Image newImage = null;
        
        // Free the existing image at this index
        if (index >= 0) {
            // The slot is cleared first, so an empty record leaves it null. A negative index only
            // returns the image without storing it.
            images[index] = null;
        }
        
        // Read the file header
        stream.readByte();
        // The flags byte is read and ignored, so animation data is not handled here.
        short imageSize = stream.readShort();
        
        // Create a new image
        if (imageSize > 0) {
            byte[] imageData = new byte[imageSize];
            stream.readFully(imageData, 0, imageSize);
            newImage = Image.createImage(imageData, 0, imageSize);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {}
            if (index >= 0) {
                images[index] = newImage;
            }
        }
        
        // Return the new image
        return newImage;
    }
    
    
    public static final void drawImage(Image image, int dstX, int dstY, int anchor) {
        graphics.drawImage(image, dstX, dstY, anchor);
    }
    
    
    public static final void drawImageIndex(int index, int dstX, int dstY, int anchor) {
        if (images[index] != null) {
            graphics.drawImage(images[index], dstX, dstY, anchor);
        }
    }
    
    
    public static final void drawImageCellIndex(int index, int dstX, int dstY, int cellsX, int cellsY, int cellX, int cellY) {
        drawImageCell(images[index], dstX, dstY, cellsX, cellsY, cellX, cellY);
    }
    
    
    public static final void drawImageCell(Image image, int dstX, int dstY, int cellsX, int cellsY, int cellX, int cellY) {
        
        // Get the cell size
        int cellW = image.getWidth() / cellsX;
        // Integer division drops any remainder: a 100 px image in 3 cells gives 33 px cells.
        int cellH = image.getHeight() / cellsY;
        
        // Draw the cell with clipping
        graphics.setClip(dstX, dstY, cellW, cellH);
        // The image is shifted so the chosen cell lands at dstX, dstY. The clip is not restored
        // afterwards.
        graphics.drawImage(image, dstX - (cellX * cellW), dstY - (cellY * cellH), Graphics.LEFT | Graphics.TOP);
    }
    
    
    // Draw a number at the specified offset (numbers based on cell size) and return the new starting X position
    public static final int drawNumber(int imageIndex, int number, int length, int dstX, int dstY, int flags, int cellCount, boolean forceZeros) {
        
        // Get the number cell size and starting position
        int cellW = getImageWidth(imageIndex) / cellCount;
        // Digits are drawn right to left, ending at dstX.
        dstX -= cellW;
        
        // Draw the number
        for (int i = 0; i < length; i++) {
            // Cell 10 is drawn for positions beyond the number's digits, so the image needs at
            // least 11 cells. A zero still shows one 0 in the rightmost position. Negative numbers
            // draw cell 10 in every position.
            int index = 10;
            if (number > 0) {
                index = number % 10;
            } else if ((number == 0) && (forceZeros || (i == 0))) {
                index = 0;
            }
            drawImageCellIndex(imageIndex, dstX, dstY, cellCount, 1, index, 0);
            // The 1 px gap between digits is included. The value returned is one pixel left of the
            // leftmost drawn cell. Example: dstX 100, 8 px cells, length 2 draws at 92 and 83 and
            // returns 82.
            dstX -= cellW + 1;
            number /= 10;
        }
        
        // Return the new starting position, in case the number is right-justified
        return dstX + cellW;
    }
    
    
    public static final String[] readStrings(DataInputStream stream) throws IOException {
        int count = stream.readShort();
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = stream.readUTF();
        }
        return strings;
    }
    
    
    ////////////////////////////////////////////////////////////
    // Font handling
    ////////////////////////////////////////////////////////////
    
    
    // Load fonts
    public static final void loadFont(DataInputStream stream) throws IOException {
        int glyphNameLength;
        int glyph;
        
        // Set the character ranges based on the selected language
        String locale = GameScreen.localeNames[GameScreen.localeIndex].toLowerCase();
        if (locale.equals("el")) {
            
            // Greek
            upperFirst = 0x391;
            upperLast = 0x3A9;
            lowerFirst = 0x3B1;
            lowerLast = 0x3C9;
            
        } else if (locale.equals("ru")) {
            
            // Russian
            upperFirst = 0x410;
            upperLast = 0x42F;
            lowerFirst = 0x430;
            lowerLast = 0x44F;
            
        } else {
            
            // Use default ranges for other languages
            upperFirst = 'A';
            upperLast = 'Z';
            lowerFirst = 'a';
            lowerLast = 'z';
        }
        
        // Ranges are last minus first, one less than the letter count. Latin gives 25 + 25 = 50,
        // Greek 24 + 24 = 48, and Russian 31 + 31 = 62.
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        letterRange = upperRange + lowerRange;
        
        // Get the number of glyphs in the font
        glyphCount = stream.readShort();
        glyphImages = new Image[glyphCount];
        glyphFlags = new short[glyphCount];
        
        // Read the glyphs
        for (glyph = 0; glyph < glyphCount; glyph += glyphFlags[glyph] & 0x7F) {
            // The loop advances by the frame count that readImageFrames stores in the low bits, so
            // an animated glyph set fills several consecutive slots. A record that leaves a count
            // of 0 makes the next record load into the same slot.
            readImageFrames(stream, glyphImages, glyphFlags, glyph, -1, false);
        }
        
        // Load alternate character table and associated flags
        altChars = stream.readUTF();
        altCharsReplacement = stream.readUTF();
        altFlags = new byte[stream.readShort()];
        stream.readFully(altFlags, 0, altFlags.length);
        
        // Skip an unused value
        stream.readShort();
        
        // Allocate the per-glyph metrics
        glyphNames = new String[glyphCount];
        glyphLineHeight = new byte[glyphCount];
        glyphAdvance = new byte[glyphCount];
        glyphClipHeight = new byte[glyphCount];
        glyphOffsetX = new byte[glyphCount];
        glyphOffsetY = new byte[glyphCount];
        glyphBaseline = new byte[glyphCount];
        glyphAltSet = new boolean[glyphCount];
        glyphBold = new boolean[glyphCount];
        glyphKerning = new byte[glyphCount][];
        glyphSpacing = new byte[glyphCount];
        glyphSpaceWidth = new byte[glyphCount];
        
        // Skip an unused value
        stream.readShort();
        for (glyph = 0; glyph < glyphCount; glyph++) {
            int animFrames = glyphFlags[glyph] & 0x7F;
            
            // Read the character set name for this glyph
            glyphNames[glyph] = stream.readUTF();
            
            // The stream holds one name and property record per glyph set, not per animation
            // frame. The copy loop below fills the other frames.
            glyphNameLength = glyphNames[glyph].length();
            
            // Set the line height and the clip height to the image height
            glyphLineHeight[glyph] = glyphClipHeight[glyph] = (byte)glyphImages[glyph].getHeight();
            
            // Add spacing between lines
            glyphLineHeight[glyph] += glyphLineHeight[glyph] >> 2;
            
            // Initialize other properties
            glyphAltSet[glyph] = false;
            // The two -1 returns mark unloaded fonts. Here, glyphAdvance of -1 marks a
            // proportional set, whose cell widths come from glyphKerning.
            glyphKerning[glyph] = null;
            glyphSpacing[glyph] = 0;
            
            // Read font properties
            int properties = stream.readShort();
            // Properties are tag byte and value pairs. Tags 0 to 8 each read their own value. Any
            // other tag reads nothing more, so its bytes are taken as the next tag.
            while (--properties >= 0) {
                switch (stream.readByte()) {
                    case 0:
                        glyphAltSet[glyph] = stream.readBoolean();
                        break;
                    case 1:
                        int kerningSize = stream.readShort();
                        glyphKerning[glyph] = new byte[kerningSize];
                        stream.readFully(glyphKerning[glyph]);
                        break;
                    case 2:
                        glyphSpacing[glyph] = stream.readByte();
                        break;
                    case 3:
                        glyphBaseline[glyph] = stream.readByte();
                        break;
                    case 4:
                        glyphLineHeight[glyph] = stream.readByte();
                        break;
                    case 5:
                        glyphOffsetX[glyph] = stream.readByte();
                        break;
                    case 6:
                        glyphOffsetY[glyph] = stream.readByte();
                        break;
                    case 7:
                        glyphBold[glyph] = stream.readByte() != 0;
                        break;
                    case 8:
                        glyphSpaceWidth[glyph] = stream.readByte();
                        break;
                }
            }
            
            // Save the character widths for this glyph
            if (glyphKerning[glyph] != null) {
                // Without an explicit space width, the width of the first kerned cell is used.
                glyphAdvance[glyph] = -1;
                if (glyphSpaceWidth[glyph] <= 0) {
                    glyphSpaceWidth[glyph] = glyphKerning[glyph][0];
                }
            } else {
                // A fixed-width image is split into equal cells. Alternate sets hold only
                // uppercase letters before the named characters. Example: a Latin image 620 px
                // wide with 10 named characters gives 620 / (52 + 10) = 10 px per cell.
                int cellCount = ((glyphAltSet[glyph]) ? (letterRange - lowerRange + 1 + glyphNameLength) : (letterRange + 2 + glyphNameLength));
                glyphAdvance[glyph] = (byte)(glyphImages[glyph].getWidth() / cellCount);
            }
            
            // Copy the metrics to the remaining animation frames of this glyph
            while (animFrames > 1) {
                animFrames--;
                glyph++;
                glyphNames[glyph] = glyphNames[glyph - 1];
                glyphLineHeight[glyph] = glyphLineHeight[glyph - 1];
                glyphAdvance[glyph] = glyphAdvance[glyph - 1];
                glyphClipHeight[glyph] = glyphClipHeight[glyph - 1];
                glyphAltSet[glyph] = glyphAltSet[glyph - 1];
                glyphKerning[glyph] = glyphKerning[glyph - 1];
                glyphSpacing[glyph] = glyphSpacing[glyph - 1];
                glyphSpaceWidth[glyph] = glyphSpaceWidth[glyph - 1];
                glyphOffsetX[glyph] = glyphOffsetX[glyph - 1];
                glyphOffsetY[glyph] = glyphOffsetY[glyph - 1];
                glyphBaseline[glyph] = glyphBaseline[glyph - 1];
                glyphBold[glyph] = glyphBold[glyph - 1];
            }
        }
    }
    
    
    // Draw characters at the specified offset
    public static final void drawChars(int glyph, char[] chars, int start, int length, int dstX, int dstY, int anchor) {
        int charIndex;
        int srcX;
        
        // Get the glyph parameters
        Image image = glyphImages[glyph];
        byte curGlyphOffsetX = glyphOffsetX[glyph];
        byte curGlyphOffsetY = glyphOffsetY[glyph];
        byte curGlyphBaseline = glyphBaseline[glyph];
        boolean curGlyphAltSet = glyphAltSet[glyph];
        
        // Account for horizontal anchor settings
        if ((anchor & Graphics.RIGHT) != 0) {
            // Anchor widths are measured from index 0 of chars for length characters.
            dstX -= charsWidth(glyph, chars, length);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            dstX -= charsWidth(glyph, chars, length) >> 1;
        }
        
        // Account for vertical anchor settings
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM and VCENTER use the line height, which includes the added line spacing, not
            // the image height.
            dstY -= glyphLineHeight[glyph];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            dstY -= glyphLineHeight[glyph] >> 1;
        }
        
        // Prepare to draw the string
        byte spaceWidth;
        // For proportional sets this is only the space width. Each letter's advance is replaced
        // from the kerning table below.
        byte advance = spaceWidth = (glyphAdvance[glyph] != -1) ? glyphAdvance[glyph] : glyphSpaceWidth[glyph];
        byte clipH = glyphClipHeight[glyph];
        int accentSrcY = 0;
        charIndex = 0;
        byte curGlyphSpacing = glyphSpacing[glyph];
        int kerningSize = (glyphAdvance[glyph] != -1) ? 0 : glyphKerning[glyph].length;
        // Named characters follow the letter cells. In a normal set they follow both cases, at
        // letterRange + 2 (52 for Latin). In an alternate set they follow the uppercase letters
        // only, at lowerRange + 1 (26 for Latin).
        int startChar = letterRange + 2;
        if (curGlyphAltSet) {
            startChar = lowerRange + 1;
        }
        
        // Draw each character in the string
        int end = start + length;
        for (int pos = start; pos < end; pos++) {
            char thisChar = chars[pos];
            
            // Alternate glyph sets draw every letter in uppercase
            if (curGlyphAltSet && (((thisChar >= upperFirst) && (thisChar <= upperLast)) || ((thisChar >= lowerFirst) && (thisChar <= lowerLast)) || ((lowerFirst != 'a') && ((thisChar >= 'a') && (thisChar <= 'z'))))) {
                thisChar = mapChar(thisChar);
            } else if ((lowerFirst != 'a') && ((thisChar >= 'a') && (thisChar <= 'z'))) {
                
                // Latin lowercase letters are drawn in uppercase with non-Latin alphabets
                thisChar = mapChar(thisChar);
            }
            
            boolean smallLetter = false;
            byte accent = 0;
            
            // If this is an uppercase letter, use the uppercase characters
            boolean upperCase = (thisChar >= upperFirst) && (thisChar <= upperLast);
            boolean lowerCase = false;
            if (!upperCase && !curGlyphAltSet) {
                lowerCase = (thisChar >= lowerFirst) && (thisChar <= lowerLast);
            }
            
            // Check for alternate characters
            if (!upperCase && !lowerCase) {
                
                // Check if this is an alternate character
                int altCharCount = altChars.length();
                for (int i = 0; i < altCharCount; i++) {
                    if (altChars.charAt(i) == thisChar) {
                        
                        // Use the drawn character instead, together with its accent flag
                        thisChar = altCharsReplacement.charAt(i);
                        accent = altFlags[i];
                        
                        // Alternate glyph sets draw every letter in uppercase
                        if (curGlyphAltSet) {
                            thisChar = mapChar(thisChar);
                        }
                        
                        break;
                    }
                }
                upperCase = (thisChar >= upperFirst) && (thisChar <= upperLast);
                lowerCase = false;
                if (!upperCase && !curGlyphAltSet) {
                    lowerCase = (thisChar >= lowerFirst) && (thisChar <= lowerLast);
                }
            }
            
            // Find the character's cell in the glyph image
            if (upperCase) {
                charIndex = thisChar - upperFirst;
                if (curGlyphAltSet) {
                    smallLetter = true;
                }
            } else if (!lowerCase) {
                if (thisChar == ' ') {
                    dstX += spaceWidth + curGlyphSpacing;
                    continue;
                }
                int charCount = glyphNames[glyph].length();
                char altChar = thisChar;
                // These octal escapes are c-cedilla and C-cedilla. In an alternate set, the
                // lowercase form also matches the uppercase entry in the name list.
                if (curGlyphAltSet && thisChar == '\347') {
                    altChar = '\307';
                }
                for (int i = 0; i < charCount; i++) {
                    char c = glyphNames[glyph].charAt(i);
                    if (c == thisChar || curGlyphAltSet && c == altChar) {
                        charIndex = i + startChar;
                        break;
                    }
                }
            } else {
                smallLetter = true;
                // Lowercase cells follow the uppercase ones, so Latin 'a' is cell 26.
                charIndex = ((thisChar - lowerFirst) + upperRange) + 1;
            }
            
            if (glyphAdvance[glyph] == -1)
            {
                // Proportional sets find the cell's x by summing the widths of the cells before
                // it. For example, widths {5, 6, 4} and charIndex 2 give srcX 11 and advance 4.
                srcX = 0;
                int i = 0;
                for (; charIndex > i && charIndex < kerningSize; i++)
                    srcX += glyphKerning[glyph][i];

                advance = glyphKerning[glyph][i];
            } else
            {
                srcX = charIndex * advance;
            }
            // The clip is left set to the last drawn cell. Callers must reset it before unrelated
            // drawing.
            graphics.setClip(dstX, dstY, advance, clipH);
            graphics.drawImage(image, dstX - srcX, dstY, Graphics.LEFT | Graphics.TOP);
            
            // Draw the accent mark, taken from the cells at the end of the glyph image
            if (accent > 0)
            {
                int halfX = advance >> 1;
                // The accent code selects a cell counted back from the image's right edge. Codes 1
                // to 3 take the 4th cell from the end, 4 and 5 the 3rd, 6 and 7 the 2nd, and 8 and
                // above the last.
                int cellsFromEnd = 4;
                if (accent == 4 || accent == 5)
                    cellsFromEnd = 3;
                else
                if (accent == 6 || accent == 7)
                    cellsFromEnd = 2;
                else
                if (accent > 7)
                    cellsFromEnd = 1;
                byte accentW;
                int accentSrcX;
                if (glyphAdvance[glyph] == -1)
                {
                    accentW = glyphKerning[glyph][kerningSize - cellsFromEnd];
                    accentSrcX = image.getWidth();
                    for (int i = cellsFromEnd; i > 0; i--)
                        accentSrcX -= glyphKerning[glyph][kerningSize - i];

                } else
                {
                    accentW = advance;
                    // Example: a 300 px image with 10 px cells and cellsFromEnd 4 puts the accent
                    // cell at x 260.
                    accentSrcX = image.getWidth() - accentW * cellsFromEnd;
                }
                // Odd codes 3, 5, 7 and 9 draw the lower half of the accent cell. Other codes draw
                // the upper half.
                if (accent == 3 || accent == 5 || accent == 7 || accent == 9)
                    accentSrcY = clipH >> 1;
                if (accent == 2)
                    halfX += accentW >> 1;
                else
                if (accent == 8)
                    halfX -= accentW;
                // Centres the accent over the character. Code 2 shifts it right by half its width,
                // and code 8 shifts it left by a full width.
                int newX = halfX + curGlyphOffsetX;
                int newY = curGlyphBaseline - 1;
                // Uppercase letters in a normal set place the accent from the baseline. Lowercase
                // letters and all letters in an alternate set use the Y offset.
                if (smallLetter || curGlyphAltSet)
                    newY = curGlyphOffsetY - 1;
                newX -= accentW >> 1;
                graphics.setClip(dstX + newX, dstY + newY - (clipH >> 1), accentW, clipH >> 1);
                graphics.drawImage(image, dstX + newX - accentSrcX, (dstY + newY - accentSrcY) - (clipH >> 1), Graphics.LEFT | Graphics.TOP);
                // Reset so the half selection does not carry over to the next accented character.
                accentSrcY = 0;
            }
            dstX += advance + curGlyphSpacing;
        }

    }
    
    
    // Copy a String to the character buffer for conversion to a char[] array
    private static int copyToCharBuffer(String str) {
        int length = str.length();
        
        // Grow the cached character buffer if it isn't large enough
        if (charBuffer.length < length) {
            // The buffer only grows. Characters past the returned length are left over from
            // earlier strings.
            charBuffer = new char[length];
        }
        
        // Copy the string contents to the character buffer
        str.getChars(0, length, charBuffer, 0);
        return length;
    }
    
    
    // Draw a string at the specified offset
    public static final void drawString(int glyphSet, String str, int dstX, int dstY, int anchor) {
        
        // Draw the string
        int length = copyToCharBuffer(str);
        // The shared buffer is overwritten by the next call.
        drawChars(glyphSet, charBuffer, 0, length, dstX, dstY, anchor);
    }
    
    
    // Return the width of a string
    public static final int stringWidth(int glyph, String str) {
        int width = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            width += charWidth(glyph, str.charAt(i));
        }
        return width;
    }
    
    
    // Return the width of some characters
    public static final int charsWidth(int glyph, char[] chars, int length) {
        int width = 0;
        for (int i = 0; i < length; i++) {
            width += charWidth(glyph, chars[i]);
        }
        // Drops the spacing after the last character. stringWidth keeps it.
        return width - glyphSpacing[glyph];
    }
    
    
    // Return the width of a character
    public static final int charWidth(int glyph, char thisChar) {
        // Returns -1 before loadFont and for a set index past the end.
        if (glyphKerning == null) {
            return -1;
        }
        if (glyph >= glyphKerning.length) {
            return -1;
        }
        
        int charIndex = 0;
        boolean curGlyphAltSet = glyphAltSet[glyph];
        
        // Fixed-width glyph sets use the same advance for every character
        int advanceX = glyphAdvance[glyph];
        if (advanceX == -1) {
            // Any character but an uppercase letter may be an alternate character
            if ((thisChar < upperFirst) || (thisChar > upperLast)) {
                int altCharCount = altChars.length();
                for (int i = 0; i < altCharCount; i++) {
                    if (altChars.charAt(i) == thisChar) {
                        thisChar = altCharsReplacement.charAt(i);
                        break;
                    }
                }
            }
            
            // Alternate glyph sets draw every letter in uppercase
            if (glyphAltSet[glyph] && (((thisChar >= upperFirst) && (thisChar <= upperLast)) || ((thisChar >= lowerFirst) && (thisChar <= lowerLast)) || ((lowerFirst != 'a') && ((thisChar >= 'a') && (thisChar <= 'z'))))) {
                thisChar = mapChar(thisChar);
            } else if ((lowerFirst != 'a') && ((thisChar >= 'a') && (thisChar <= 'z'))) {
                
                // Latin lowercase letters are drawn in uppercase with non-Latin alphabets
                thisChar = mapChar(thisChar);
            }
            
            // Find the character index in the set
            if ((thisChar >= upperFirst) && (thisChar <= upperLast)) {
                charIndex = thisChar - upperFirst;
            } else if ((thisChar >= lowerFirst) && (thisChar <= lowerLast)) {
                charIndex = (thisChar - lowerFirst) + upperRange + 1;
                if (curGlyphAltSet) {
                    // In alternate sets, lowercase letters use the uppercase cells.
                    charIndex -= upperRange + 1;
                }
            } else if (thisChar == ' ') {
                return glyphSpaceWidth[glyph] + glyphSpacing[glyph];
            } else {
                int charCount = glyphNames[glyph].length();
                for (int i = 0; i < charCount; i++) {
                    
                    // Check against the glyph name
                    if (glyphNames[glyph].charAt(i) == thisChar) {
                        if (curGlyphAltSet) {
                            // Same cell numbering as drawChars: i + 26 for Latin alternate sets
                            // and i + 52 for normal sets.
                            charIndex = (i + letterRange) - lowerRange + 1;
                        } else {
                            charIndex = i + letterRange + 2;
                        }
                        break;
                    }
                }
            }
            
            advanceX = glyphKerning[glyph][charIndex];
        }
        
        // Return the character width, with the spacing that drawChars adds after it
        return advanceX + glyphSpacing[glyph];
    }
    
    
    // Return the uppercase character that should be drawn for the specified character
    public static final char mapChar(char c) {
        
        // Check if this is already an uppercase character
        if ((c >= upperFirst) && (c <= upperLast)) {
            
            // No adjustment needed
            return c;
        }
        
        // Greek final sigma maps to capital sigma
        if (c == 962) {
            // All three alphabets place lowercase 32 code points above uppercase. The shift below
            // is therefore always -32, which also turns Latin a-z into A-Z under Greek or Russian.
            // Final sigma would shift to 930, which is not a capital letter. Characters that are
            // not letters are shifted too, so callers pass only letters.
            return (char)931;
        }
        
        // Shift the character by the distance between the uppercase and lowercase ranges
        return (char)(c + (upperFirst - lowerFirst));
    }
    
    
    // Return the line height of the specified glyph set
    public static final int getGlyphHeight(int glyph) {
        // Returns -1 before loadFont or for a set index past the end.
        if (glyphLineHeight == null) {
            return -1;
        }
        if (glyph >= glyphLineHeight.length) {
            return -1;
        }
        return glyphLineHeight[glyph];
    }
}
