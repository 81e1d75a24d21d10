/**
 * Two eight-entry tables of 24-bit RGB colours with no alpha byte.
 */
public final class Palette {
   public static final int[] primaryColors = new int[]{0xFF0000, 0x0000FF, 0xFFFFFF, 0xFF5500, 0x00FF00, 0xFF0000, 0xFFCC00, 0xFFCC00};
   public static final int[] secondaryColors = new int[]{0xFF8800, 0x8888FF, 0x888888, 0xFFDD00, 0x008800, 0x000000, 0xFFFF00, 0xFFFF00};
}
