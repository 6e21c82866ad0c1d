import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helpers: MicroEmulator's device with no window, record streams, cell PNGs and a screen to read back
final class Phone {
    
    // Set MicroEmulator's device up as org.microemu.app.Headless does, so images can be made and drawn
    static void setUp() {
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
    }
    
    // A PNG of count cells of w x h in a row, cell i filled with colour(i)
    static byte[] cells(int count, int w, int h) throws IOException {
        int[] widths = new int[count];
        Arrays.fill(widths, w);
        return cells(h, widths);
    }
    
    // A PNG of cells of the given widths in a row, cell i filled with colour(i)
    static byte[] cells(int h, int... widths) throws IOException {
        int w = 0;
        for (int width : widths) {
            w += width;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int cell = 0, x = 0; cell < widths.length; x += widths[cell++]) {
            for (int i = 0; i < widths[cell] * h; i++) {
                image.setRGB(x + i % widths[cell], i / widths[cell], colour(cell));
            }
        }
        return png(image);
    }
    
    // A 2 x 2 PNG with a one-colour palette: PNGs of two cells differ only in the palette and its CRC
    static byte[] solid(int cell) throws IOException {
        int rgb = colour(cell);
        IndexColorModel palette = new IndexColorModel(1, 1, new byte[] {(byte)(rgb >> 16)}, new byte[] {(byte)(rgb >> 8)}, new byte[] {(byte)rgb});
        return png(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_BINARY, palette));
    }
    
    static Image image(byte[] png) {
        return Image.createImage(png, 0, png.length);
    }
    
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
    
    static int colour(int cell) {
        return 0xFF000000 | ((cell + 1) << 16) | 0x80;
    }
    
    // The cell whose colour is at x, y, or -1 for none
    static int cellAt(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return ((rgb[0] & 0xFF) == 0x80) ? ((rgb[0] >> 16) & 0xFF) - 1 : -1;
    }
    
    // A black screen that GMIDlet's helpers draw on
    static Image screen(int w, int h) {
        Image screen = Image.createImage(w, h);
        GMIDlet.graphics = screen.getGraphics();
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, w, h);
        return screen;
    }
    
    // An image record as readImageFrames and readImage read it
    static void record(DataOutputStream out, int flags, byte[] data) throws IOException {
        out.writeByte(flags);
        out.writeShort(data.length);
        out.write(data);
    }
    
    // A change record for readImageFrames: the bytes where frame differs from base, the count as a
    // byte or, after a zero byte, as a short
    static void changes(DataOutputStream out, byte[] base, byte[] frame, boolean shortCount) throws IOException {
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        DataOutputStream pairsOut = new DataOutputStream(pairs);
        for (int i = 0; i < base.length; i++) {
            if (base[i] != frame[i]) {
                pairsOut.writeShort(i);
                pairsOut.writeByte(frame[i]);
            }
        }
        if (shortCount) {
            out.writeByte(0);
            out.writeShort(pairs.size() / 3);
        } else {
            out.writeByte(pairs.size() / 3);
        }
        pairs.writeTo(out);
    }
    
    static DataInputStream stream(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
