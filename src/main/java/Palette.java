/**
 * The two arrays are parallel by index and both have 8 entries; add and remove colors in pairs.
 */
public final class Palette {
   public static final int[] primaryColors = new int[]{16711680, 255, 16777215, 16733440, 65280, 16711680, 16763904, 16763904};
   public static final int[] secondaryColors = new int[]{16746496, 8947967, 8947848, 16768256, 34816, 0, 16776960, 16776960};
}
