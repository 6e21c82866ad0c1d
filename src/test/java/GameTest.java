/*
 * Runs the whole MIDlet in MicroEmulator's headless app and checks its lifecycle: start and a
 * repeated startApp, pause then resume by key, destroy, and a fresh screen with an unknown locale.
 * The tests share the one GameScreen taken from the display at setup, and each relies on the state
 * the one before left, so JUnit's name order, test1 to test4, is fixed. Animation is judged by
 * sampling the screen centre over half a second: more than one colour means the game thread
 * advances time, one colour means it does not.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The MIDlet started, paused and released through MicroEmulator's own lifecycle
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    
    static GameScreen screen;
    
    @BeforeClass
    public static void startInMicroEmulator() {
        // The locale is set before the emulator starts, so begin() picks "ru", index 3 of
        // localeNames.
        System.setProperty("microedition.locale", "ru-RU");
        Headless.main(new String[] {"--usesystemclassloader", "GMIDlet"});
        screen = (GameScreen) GMIDlet.display.getCurrent();
    }
    
    // The colours that the game draws in the middle, where its animated image is, over half a second
    static Set<Integer> coloursShown() throws InterruptedException {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Set<Integer> seen = new HashSet<Integer>();
        int[] rgb = new int[1];
        for (int i = 0; i < 5; i++) {
            screen.paint(image.getGraphics());
            image.getRGB(rgb, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
            seen.add(rgb[0]);
            // 110 ms, just over the game thread's 100 ms tick, lets time advance between samples
            // while the game runs.
            Thread.sleep(110);
        }
        return seen;
    }
    
    static boolean gameThreadRuns() {
        // No reference to the game thread is kept, so it is found by a GameScreen.run frame on any
        // live thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Test
    public void test1Start() throws Exception {
        assertNotNull(screen);
        assertEquals(3, GameScreen.localeIndex);
        assertEquals('\u042F', GMIDlet.mapChar('\u042F'));
        // The low seven bits hold the first image's frame count, which paint uses as the modulus
        // of time.
        assertEquals(3, GMIDlet.imageFlags[0] & 0x7F);
        assertTrue(coloursShown().size() > 1);
        
        // A resume runs startApp again and creates nothing new
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(screen, GMIDlet.display.getCurrent());
    }
    
    @Test
    public void test2PauseAndResume() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, screen.exitState);
        assertEquals(1, coloursShown().size());
        
        screen.keyPressed(0);
        assertEquals(0, screen.exitState);
        assertTrue(coloursShown().size() > 1);
    }
    
    @Test
    public void test3Release() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(-1, screen.exitState);
        assertNull(GMIDlet.images);
        assertNull(GMIDlet.imageFlags);
        assertNull(GMIDlet.glyphImages);
        assertNull(GMIDlet.glyphFlags);
        // 300 ms gives the run loop, which sleeps 100 ms per pass, time to see exitState -1 and
        // return.
        Thread.sleep(300);
        assertFalse(gameThreadRuns());
        assertEquals(1, coloursShown().size());
    }
    
    @Test
    public void test4LocaleFallsBackToTheFirst() {
        System.setProperty("microedition.locale", "xx-XX");
        GameScreen other = new GameScreen(null);
        other.begin();
        // Released at once so the thread that begin() started ends.
        other.exitState = -1;
        assertEquals(0, GameScreen.localeIndex);
        assertEquals('Z', GMIDlet.mapChar('Z'));
    }
}
