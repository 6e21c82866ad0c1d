public final class Engine {
    
    // Release what the game loaded
    public static final void shutdown() {
        GMIDlet.images = null;
        GMIDlet.imageFlags = null;
        GMIDlet.glyphImages = null;
        GMIDlet.glyphFlags = null;
    }
}
