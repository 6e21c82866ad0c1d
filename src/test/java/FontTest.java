import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// String tables, fonts, text drawing and measures
public class FontTest {
    
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    
    @BeforeClass
    public static void setUp() {
        Phone.setUp();
        
        // Measures answer -1 before a font is loaded
        assertEquals(-1, GMIDlet.charWidth(0, 'A'));
        assertEquals(-1, GMIDlet.getGlyphHeight(0));
    }
    
    // Load a font for the language: its glyph records, alternate characters and glyph sets
    static void loadFont(String language, int glyphCount, byte[] records, String alt, String base, byte[] accents, byte[]... sets) throws IOException {
        GameScreen.localeIndex = Arrays.asList(GameScreen.localeNames).indexOf(language);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(glyphCount);
        out.write(records);
        out.writeUTF(alt);
        out.writeUTF(base);
        out.writeShort(accents.length);
        out.write(accents);
        out.writeShort(0);
        out.writeShort(0);
        for (byte[] set : sets) {
            out.write(set);
        }
        GMIDlet.loadFont(Phone.stream(bytes));
    }
    
    // A font of one static glyph set
    static void loadFont(String language, byte[] png, String alt, String base, byte[] accents, byte[] set) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        Phone.record(new DataOutputStream(record), 0, png);
        loadFont(language, 1, record.toByteArray(), alt, base, accents, set);
    }
    
    // A glyph set's names and properties: byte tag and value pairs, then a kerning table if any
    static byte[] set(String names, byte[] kerning, int... tagsAndValues) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(names);
        out.writeShort(tagsAndValues.length / 2 + ((kerning != null) ? 1 : 0));
        for (int i = 0; i < tagsAndValues.length; i++) {
            out.writeByte(tagsAndValues[i]);
        }
        if (kerning != null) {
            out.writeByte(1);
            out.writeShort(kerning.length);
            out.write(kerning);
        }
        return bytes.toByteArray();
    }
    
    // The cells drawn on row y at the middle of each step px from x 0
    static String cellsDrawn(Image screen, int y, int step, int count) {
        String cells = "";
        for (int i = 0; i < count; i++) {
            cells += " " + Phone.cellAt(screen, i * step + step / 2, y);
        }
        return cells.trim();
    }
    
    // The first and last x on row y where the cell was drawn
    static String span(Image screen, int y, int cell) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < screen.getWidth(); x++) {
            if (Phone.cellAt(screen, x, y) == cell) {
                first = (first < 0) ? x : first;
                last = x;
            }
        }
        return first + "-" + last;
    }
    
    // Russian cells 2, 3, 4, 2, 3, 4... px wide, spacing 1, space 5; Ё drawn as Е with an accent code
    static void loadProportionalFont() throws IOException {
        int[] widths = new int[64];
        byte[] kerning = new byte[64];
        for (int i = 0; i < 64; i++) {
            widths[i] = kerning[i] = (byte)(2 + i % 3);
        }
        loadFont("ru", Phone.cells(8, widths), "\u0401", "\u0415", new byte[] {9}, set("", kerning, 2, 1, 8, 5));
    }
    
    @Test
    public void readStringsReadsTheTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeUTF("D\u00e9fi");
        out.writeUTF("");
        out.writeByte(1);
        assertArrayEquals(new String[] {"D\u00e9fi", ""}, GMIDlet.readStrings(Phone.stream(bytes)));
    }
    
    @Test
    public void lettersTakeTheirCaseCellsInEachAlphabet() throws IOException {
        // Latin: A-Z in cells 0-25, a-z in 26-51, then the named characters
        loadFont("en", Phone.cells(54, 4, 8), "", "", new byte[0], set("!?", null));
        Image screen = Phone.screen(40, 10);
        GMIDlet.drawString(0, "AZaz?!", 0, 0, TOP_LEFT);
        assertEquals("0 25 26 51 53 52", cellsDrawn(screen, 5, 4, 6));
        assertEquals(10, GMIDlet.getGlyphHeight(0));
        
        // Greek: 25 upper-case cells and 25 lower-case
        loadFont("el", Phone.cells(50, 4, 8), "", "", new byte[0], set("", null));
        screen = Phone.screen(40, 10);
        GMIDlet.drawString(0, "\u0391\u03a9\u03b1\u03c9", 0, 0, TOP_LEFT);
        assertEquals("0 24 25 49", cellsDrawn(screen, 5, 4, 4));
        assertEquals('\u03a3', GMIDlet.mapChar('\u03c2'));
        assertEquals('\u03a3', GMIDlet.mapChar('\u03c3'));
        assertEquals('\u03a9', GMIDlet.mapChar('\u03a9'));
        
        // Russian: 32 and 32; Latin lower-case letters are drawn as upper-case, here a named character
        loadFont("ru", Phone.cells(65, 4, 8), "", "", new byte[0], set("A", null));
        screen = Phone.screen(40, 10);
        GMIDlet.drawString(0, "\u0410\u042f\u0430\u044fa", 0, 0, TOP_LEFT);
        assertEquals("0 31 32 63 64", cellsDrawn(screen, 5, 4, 5));
    }
    
    @Test
    public void alternateSetDrawsUpperCaseWithAccents() throws IOException {
        // 26 upper-case cells, the named character, then four accent cells
        loadFont("fr", Phone.cells(31, 6, 8), "\u00e9\u00e8", "ee", new byte[] {1, 5}, set("\u00c7", null, 0, 1));
        Image screen = Phone.screen(40, 20);
        GMIDlet.drawString(0, "aB\u00e7\u00e9\u00e8", 0, 10, TOP_LEFT);
        assertEquals("0 1 26 4 4", cellsDrawn(screen, 12, 6, 5));
        
        // é takes the 4th cell from the end, è the 3rd: each a half cell over its letter
        assertEquals("-1 -1 -1 27 28", cellsDrawn(screen, 5, 6, 5));
        assertEquals("-1 -1 -1 27 28", cellsDrawn(screen, 8, 6, 5));
        assertEquals("-1 -1 -1 -1 -1", cellsDrawn(screen, 4, 6, 5));
        assertEquals("-1 -1 -1 -1 -1", cellsDrawn(screen, 9, 6, 5));
        assertEquals(6, GMIDlet.charWidth(0, 'b'));
    }
    
    @Test
    public void proportionalSetTakesWidthsFromItsKerningTable() throws IOException {
        loadProportionalFont();
        assertEquals(3, GMIDlet.charWidth(0, '\u0410'));
        assertEquals(5, GMIDlet.charWidth(0, '\u0415'));
        assertEquals(5, GMIDlet.charWidth(0, '\u0401'));
        assertEquals(5, GMIDlet.charWidth(0, '\u0430'));
        assertEquals(6, GMIDlet.charWidth(0, ' '));
        assertEquals(3 + 6 + 5, GMIDlet.stringWidth(0, "\u0410 \u0415"));
        assertEquals(3 + 6 + 5 - 1, GMIDlet.charsWidth(0, "\u0410 \u0415".toCharArray(), 3));
        assertEquals(-1, GMIDlet.charWidth(1, 'A'));
        
        // Б is cell 1, 3 px wide; Е is cell 5, 4 px wide, at x 2 + 3 + 4 + 2 + 3 in the image
        Image screen = Phone.screen(20, 10);
        GMIDlet.drawString(0, "\u0411\u0415", 0, 0, TOP_LEFT);
        assertEquals("0-2", span(screen, 5, 1));
        assertEquals("4-7", span(screen, 5, 5));
    }
    
    @Test
    public void anchorsMeasureTheDrawnText() throws IOException {
        // Fixed-width cells 4 px wide with 2 px spacing
        loadFont("en", Phone.cells(52, 4, 8), "", "", new byte[0], set("", null, 2, 2));
        Image screen = Phone.screen(40, 20);
        GMIDlet.drawString(0, "AB", 20, 0, Graphics.RIGHT | Graphics.TOP);
        GMIDlet.drawString(0, "AB", 20, 10, Graphics.HCENTER | Graphics.TOP);
        assertEquals("10-13", span(screen, 5, 0));
        assertEquals("16-19", span(screen, 5, 1));
        assertEquals("15-18", span(screen, 15, 0));
        assertEquals("21-24", span(screen, 15, 1));
        
        // Proportional, with a space
        loadProportionalFont();
        screen = Phone.screen(40, 10);
        GMIDlet.drawString(0, "\u0411 \u0415", 20, 0, Graphics.RIGHT | Graphics.TOP);
        assertEquals("6-8", span(screen, 5, 1));
        assertEquals("16-19", span(screen, 5, 5));
    }
    
    @Test
    public void animatedGlyphSetFramesShareTheirMetrics() throws IOException {
        // Set 0 of two frames, 4 x 4 cells, spacing 1; then set 2, 2 x 8 cells
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        byte[] frame = Phone.cells(52, 4, 4);
        Phone.record(out, 2, frame);
        out.writeShort(2);
        Phone.changes(out, frame, frame, true);
        Phone.record(out, 0, Phone.cells(52, 2, 8));
        loadFont("en", 3, records.toByteArray(), "", "", new byte[0], set("", null, 2, 1), set("", null));
        assertEquals(5, GMIDlet.charWidth(1, 'A'));
        assertEquals(5, GMIDlet.getGlyphHeight(1));
        assertEquals(2, GMIDlet.charWidth(2, 'A'));
        assertEquals(10, GMIDlet.getGlyphHeight(2));
        
        Image screen = Phone.screen(20, 10);
        GMIDlet.drawString(1, "AB", 0, 0, TOP_LEFT);
        assertEquals("5-8", span(screen, 2, 1));
    }
}
