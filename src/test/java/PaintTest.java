import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PaintTest {

    @Before
    public void setUp() throws Exception {
        Game.start();
        Game.emptyLevel();
    }

    private static int pixel(int x, int y) {
        // The same 176 x 220 size the game screen has.
        Image image = Image.createImage(176, 220);
        Main.paintFrame(image.getGraphics(), 176, 220);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aUnitIsPaintedInItsOwnersColourWhereItStands() throws Exception {
        // One unit at 40%,60% of the field: 88,132 px. The view centred on the cursor at 110,110
        // starts at 22,29 and is drawn 38 px down, so the unit shows at 66,141.
        Game.script(64, 0, 0, 0, 1, 1, 40, 60, 64, 1, 1, 0, 1, 1, 60, 60, 5);
        Game.tick();
        assertEquals(Palette.primaryColors[0], pixel(66, 141));
        // The second unit stands at 60%, which is 132 px and 44 px right of the first.
        assertEquals(Palette.primaryColors[1], pixel(66 + 44, 141));
        // A selected group is drawn in the secondary colour.
        Main.setTeamSelection(0, ScriptRunner.groupById[0]);
        assertEquals(Palette.secondaryColors[0], pixel(66, 141));
    }
}
