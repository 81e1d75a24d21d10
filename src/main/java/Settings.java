public final class Settings {
    public static final boolean ready = true;
    public static boolean fastMode = false;
    public static boolean muted = false;
    /**
     * Height becomes 220 after the static block below, matching the full-screen height reported by
     * BaseCanvas.
     */
    public static int screenWidth = 176, screenHeight = 208, fontSize = 128;
    static { screenHeight += 12;}
}
