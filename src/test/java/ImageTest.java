/*
 * Checks GMIDlet's image loading and drawing against records that Phone writes in memory: whole
 * animated records, single frames, flipped twin slots, empty records, readImage with and without a
 * slot, a cell blit and right-aligned numbers. Phone's colours encode cell indices, so drawing an
 * image and reading a pixel back tells which frame or cell it holds. Most record tests end the
 * stream with the NEXT marker and read it back, showing the reader consumed the whole record,
 * frames it did not keep included.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Image records, cells and numbers
public class ImageTest {
    
    // A marker after the records, read back to see where the stream was left
    static final int NEXT = 0x5A;
    
    @BeforeClass
    public static void setUp() {
        Phone.setUp();
    }
    
    /**
     * Solid test images are one colour, so the single pixel drawn at 0, 0 names the frame.
     */
    static int colourOf(Image image) {
        Image screen = Phone.screen(1, 1);
        GMIDlet.drawImage(image, 0, 0, 0);
        return Phone.cellAt(screen, 0, 0);
    }
    
    // An animated record of four frames: 0, 1, 2 and 0 again, the last two counted with a short
    static DataInputStream animated(int flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] base = Phone.solid(0);
        Phone.record(out, flags, base);
        out.writeShort(4);
        Phone.changes(out, base, Phone.solid(1), false);
        Phone.changes(out, base, Phone.solid(2), true);
        // Frame 3 equals the base, so its change record is a count of zero with no pairs.
        Phone.changes(out, base, base, true);
        out.writeByte(NEXT);
        return Phone.stream(bytes);
    }
    
    @Test
    public void readImageFramesLoadsEachFrameFromFrameZeroPlusItsChanges() throws IOException {
        Image[] images = new Image[4];
        short[] flags = new short[4];
        DataInputStream stream = animated(2);
        GMIDlet.readImageFrames(stream, images, flags, 0, -1, false);
        assertEquals(0, colourOf(images[0]));
        assertEquals(1, colourOf(images[1]));
        assertEquals(2, colourOf(images[2]));
        assertEquals(0, colourOf(images[3]));
        // The low bits hold the frame count, 4, and one bit from 0x100 up is set per loaded frame,
        // 0xF00 for all four.
        assertEquals(4 | 0xF00, flags[0]);
        assertEquals(NEXT, stream.readByte());
    }
    
    @Test
    public void readImageFramesLoadsOneFrameAndSkipsTheRest() throws IOException {
        for (int frame = 0; frame < 4; frame++) {
            Image[] images = new Image[1];
            short[] flags = new short[1];
            DataInputStream stream = animated(2);
            GMIDlet.readImageFrames(stream, images, flags, 0, frame, false);
            // Frame 3 is the base again, so frame % 3 gives the expected colour for all four, each
            // landing in slot 0.
            assertEquals(frame % 3, colourOf(images[0]));
            assertEquals(4 | (0x100 << frame), flags[0]);
            assertEquals(NEXT, stream.readByte());
        }
    }
    
    @Test
    public void readImageFramesLeavesTheFlippedTwinSlots() throws IOException {
        Image[] images = new Image[8];
        short[] flags = new short[8];
        GMIDlet.readImageFrames(animated(2 | 4), images, flags, 0, -1, true);
        // With flipping, frames take the even slots 0, 2, 4 and 6, the flags gain 0x80, and the
        // odd slot after the record gets -1 and no image.
        assertEquals(4 | 0xF00 | 0x80, flags[0]);
        assertEquals(-1, flags[1]);
        assertEquals(1, colourOf(images[2]));
        assertEquals(0, colourOf(images[6]));
        assertNull(images[1]);
        assertNull(images[7]);
        
        // One frame of a flipped set lands at its own even slot
        images = new Image[8];
        GMIDlet.readImageFrames(animated(2 | 4), images, flags, 0, 2, true);
        assertEquals(2, colourOf(images[4]));
    }
    
    @Test
    public void emptyRecordsLeaveTheSlotEmpty() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Phone.record(out, 0, new byte[0]);
        Phone.record(out, 0, new byte[0]);
        out.writeByte(NEXT);
        DataInputStream stream = Phone.stream(bytes);
        Image[] images = new Image[1];
        // Flags start at 7 to show that an empty record leaves them untouched.
        short[] flags = {7};
        GMIDlet.readImageFrames(stream, images, flags, 0, -1, false);
        assertNull(images[0]);
        assertEquals(7, flags[0]);
        
        GMIDlet.initImages(1);
        GMIDlet.images[0] = Image.createImage(1, 1);
        // readImage on an empty record returns null and also clears the slot it was given.
        assertNull(GMIDlet.readImage(stream, 0));
        assertNull(GMIDlet.images[0]);
        assertEquals(NEXT, stream.readByte());
    }
    
    @Test
    public void readImageStoresItsImageOnlyAtAnIndex() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Phone.record(out, 0, Phone.solid(1));
        Phone.record(out, 0, Phone.solid(2));
        DataInputStream stream = Phone.stream(bytes);
        GMIDlet.initImages(2);
        Image image = GMIDlet.readImage(stream, 1);
        assertSame(image, GMIDlet.images[1]);
        assertEquals(1, colourOf(image));
        // Index -1 returns the image without storing it, so slot 1 keeps the first image and slot
        // 0 stays empty.
        assertEquals(2, colourOf(GMIDlet.readImage(stream, -1)));
        assertSame(image, GMIDlet.images[1]);
        assertNull(GMIDlet.images[0]);
    }
    
    @Test
    public void drawImageCellPutsTheChosenCellAtTheDestination() throws IOException {
        Image cells = Phone.image(Phone.cells(4, 3, 2));
        Image screen = Phone.screen(20, 20);
        // Cells are 3 x 2, so cells 2 and 3 cover x 10 to 15 on row 5; the probes at x 16, row 4
        // and x 9 show nothing was drawn around them.
        GMIDlet.drawImageCell(cells, 10, 5, 2, 2, 1, 1);
        assertEquals(2, Phone.cellAt(screen, 10, 5));
        assertEquals(3, Phone.cellAt(screen, 15, 5));
        assertEquals(-1, Phone.cellAt(screen, 16, 5));
        assertEquals(-1, Phone.cellAt(screen, 10, 4));
        assertEquals(-1, Phone.cellAt(screen, 9, 5));
    }
    
    // The digits drawn by drawNumber, left to right, at 4 px cells with a 1 px gap, ending at x 100
    static String digits(int number, int length, boolean forceZeros, int returnedX) throws IOException {
        GMIDlet.initImages(1);
        GMIDlet.images[0] = Phone.image(Phone.cells(11, 4, 3));
        Image screen = Phone.screen(101, 3);
        assertEquals(returnedX, GMIDlet.drawNumber(0, number, length, 100, 0, 0, 11, forceZeros));
        String drawn = "";
        // Each digit takes 5 px: its first pixel is the gap and must be blank, and the cell is
        // read 1 px to its right; cell 10 is the filler, written as _.
        for (int x = 100 - 5 * length; x < 100; x += 5) {
            assertEquals(-1, Phone.cellAt(screen, x, 1));
            int cell = Phone.cellAt(screen, x + 1, 1);
            drawn += (cell == 10) ? "_" : String.valueOf(cell);
        }
        return drawn;
    }
    
    @Test
    public void drawNumberDrawsDigitsRightToLeft() throws IOException {
        // 305 in five places without forced zeros fills the two leading places with cell 10 and
        // returns 75, that is 100 - 5 * 5, the field's left edge.
        assertEquals("__305", digits(305, 5, false, 75));
        assertEquals("0305", digits(305, 4, true, 80));
        assertEquals("_0", digits(0, 2, false, 90));
    }
}
