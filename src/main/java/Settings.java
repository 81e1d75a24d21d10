public final class Settings {
    public static final boolean ready = true;
    public static boolean fastMode = false;
    public static boolean muted = false;
    /**
     * The height matches the full-screen height reported by BaseCanvas.
     */
    public static int screenWidth = 176, screenHeight = 220, fontSize = 128;
}
