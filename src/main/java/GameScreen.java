import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    
    // Languages the game ships and the one in use
    public static String[] localeNames = {"en", "fr", "el", "ru"};
    public static int localeIndex;
    
    // 0 while the game runs, 1 while it is paused, -1 once released
    public int exitState;
    
    // Strings of the language in use: 0 the title, 1 the word for paused
    private String[] strings;
    
    // Set once begin() has loaded the game
    private boolean loaded;
    
    // Time played, in tenths of a second
    private int time;
    
    
    public GameScreen(GMIDlet midlet) {
    }
    
    
    // Create a new game and initialize it
    public final void begin() {
        
        // Pick the language from the phone's locale, the first one when none matches
        localeIndex = 0;
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; (locale != null) && (locale.length() >= 2) && (i < localeNames.length); i++) {
            if (locale.substring(0, 2).equalsIgnoreCase(localeNames[i])) {
                localeIndex = i;
            }
        }
        
        try {
            
            // Load the language's text and font
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + localeNames[localeIndex] + ".dat"));
            strings = GMIDlet.readStrings(stream);
            GMIDlet.loadFont(stream);
            stream.close();
            
            // Load the game's images, each record with all its frames
            stream = new DataInputStream(getClass().getResourceAsStream("/images.dat"));
            GMIDlet.initImages(stream.readShort());
            for (int index = 0; index < GMIDlet.images.length; index += GMIDlet.imageFlags[index] & 0x7F) {
                GMIDlet.readImageFrames(stream, GMIDlet.images, GMIDlet.imageFlags, index, -1, false);
            }
            stream.close();
            loaded = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // Start the game's thread
        new Thread(this).start();
    }
    
    
    // Count the time and repaint until the game is released
    public void run() {
        while (exitState >= 0) {
            if (exitState == 0) {
                time++;
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {}
        }
        repaint();
    }
    
    
    // Pause a running game; the host calls this too when the screen is hidden
    protected void hideNotify() {
        if (exitState == 0) {
            exitState = 1;
        }
    }
    
    
    // Resume a paused game
    protected void keyPressed(int keyCode) {
        if (exitState == 1) {
            exitState = 0;
        }
    }
    
    
    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        
        // Clear the whole screen
        GMIDlet.graphics = g;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        
        // Draw the game while it is loaded and not released
        if (loaded && (exitState >= 0)) {
            
            // The current frame of the animated image in the middle
            GMIDlet.drawImageIndex(time % (GMIDlet.imageFlags[0] & 0x7F), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            
            // Under it the title, or the word for paused while paused
            GMIDlet.drawString(0, strings[exitState], width >> 1, ((height + GMIDlet.getImageHeight(0)) >> 1) + GMIDlet.getGlyphHeight(0), Graphics.HCENTER | Graphics.TOP);
            
            // The seconds played at the top right, from the digits image in the last slot
            GMIDlet.drawNumber(GMIDlet.images.length - 1, time / 10, 4, width - 2, 2, 0, 11, false);
        }
    }
}
