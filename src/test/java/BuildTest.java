import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BuildTest {
    /**
     * These are the phone's key codes for the digits '0', '2', '4' and '8' (their character
     * codes).
     */
    static final int K0 = 48, K2 = 50, K4 = 52, K8 = 56;

    static byte cell(int x, int y) throws Exception {
        // The grid is indexed row first, [y][x].
        return ((byte[][]) Phone.field("terrainGrid"))[y][x];
    }

    static int money() throws Exception {
        return Phone.ints("playerStats")[7];
    }

    static void assertCursor(int x, int y) throws Exception {
        int[] p = Phone.ints("playerStats");
        assertEquals(x + "," + y, p[2] + "," + p[3]);
    }

    // First text line of the info box (x 20.., y 58..) in the back buffer
    static int[] infoLine() throws Exception {
        // The area is 150 pixels wide and one glyph tall, taken from the back buffer at (20, 58).
        int h = ((BitmapFont) Phone.field("normalFont")).glyphHeight, rgb[] = new int[150 * h];
        ((Image) Phone.field("backBufferImage")).getRGB(rgb, 0, 150, 20, 58, 150, h);
        return rgb;
    }

    @Test
    public void keysMoveTheCursorBuildPayRefuseRemoveAndQuery() throws Exception {
        Phone.startPastSplashes();
        Phone.playFirstScenario();
        // Pause (options, speed 1 -> 2 -> 3 -> 0): no disaster or year end may touch map or money.
        Phone.step(10, Phone.RIGHT_SOFT);
        Phone.step(11, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.step(11, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.step(10, Phone.RIGHT_SOFT);
        Phone.step(7, Phone.RIGHT_SOFT);
        // Speed 0 means paused.
        assertEquals(0, Phone.ints("playerStats")[4]);
        assertCursor(18, 18);
        int m = money(), view = Phone.ints("playerStats")[1];

        // Cursor: arrows and digits step by 1, '0' switches to steps of 6 and the view follows.
        Phone.keys(Phone.RIGHT, Phone.DOWN, K4);
        assertCursor(18, 20);
        Phone.keys(K0, K8);
        assertCursor(24, 26);
        assertEquals(view + 6, Phone.ints("playerStats")[1]); // scrolled to keep the cursor in sight
        Phone.keys(K0, K2);
        assertCursor(23, 25);

        // Road (group 1, first tool) and a commercial zone (group 2, second tool): the price is paid.
        Phone.step(8, Phone.LEFT_SOFT);
        Phone.step(9, Phone.DOWN, Phone.FIRE);
        Phone.step(7, Phone.FIRE);
        Phone.keys(Phone.FIRE);
        // A road cell may be any of tiles 20..22.
        assertTrue(cell(23, 25) >= 20 && cell(23, 25) <= 22);
        assertEquals(m -= 10, money());
        Phone.step(8, Phone.LEFT_SOFT);
        Phone.step(9, Phone.DOWN, Phone.FIRE);
        Phone.keys(Phone.DOWN);
        int[] commercial = infoLine(); // its build-bar label "Commercial|$100"
        // More than one colour means text was drawn, not an empty box.
        assertTrue(java.util.Arrays.stream(commercial).distinct().count() > 1);
        Phone.step(7, Phone.FIRE);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        // The zone's origin cell is tile 34 and its other three cells are 32.
        assertArrayEquals(new byte[] {34, 32, 32, 32}, new byte[] {cell(24, 25), cell(25, 25), cell(24, 26), cell(25, 26)});
        assertEquals(m -= 100, money());

        // Query mode: the name of the zone under the cursor, also on a non-origin cell; FIRE builds nothing.
        Phone.keys(Phone.POUND, Phone.RIGHT, Phone.DOWN);
        assertTrue((Boolean) Phone.field("queryMode"));
        // This waits, because the info box is redrawn by the game thread, not at once.
        Phone.await("the zone's name", 3000, () -> java.util.Arrays.equals(commercial, infoLine()));
        Phone.keys(Phone.FIRE, Phone.POUND);
        assertEquals(m, money());
        assertFalse((Boolean) Phone.field("queryMode"));
        assertEquals(5, Phone.field("selectedTool"));

        // Refusals: a zone on water; the nuclear plant (item 15) with money but below 50 points.
        Phone.keys(K0, K8, K0);
        assertCursor(31, 32);
        Phone.keys(Phone.FIRE);
        // Tile 13 (water) is left unchanged and no money is taken.
        assertEquals(13, cell(31, 32));
        assertEquals(m, money());
        Phone.step(8, Phone.LEFT_SOFT);
        Phone.step(9, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // After the refusal the game sits in state 9 and keeps the commercial zone (5) as the
        // tool.
        assertEquals(9, GameCanvas.gameState);
        assertEquals(5, Phone.field("selectedTool"));
        assertTrue(m >= Drawable.itemPrices[15] && Phone.ints("playerStats")[13] < 50);

        // Road on water: a bridge at twice the price plus 1 for the non-land cell.
        Phone.step(8, Phone.LEFT_SOFT);
        Phone.step(9, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.step(7, Phone.FIRE);
        Phone.keys(Phone.FIRE);
        assertEquals(23, cell(31, 32));
        assertEquals(m -= 21, money());

        // Bulldozer: group 0 with FIRE takes the bridge down to water, '*' the road back to land
        // (1), and a zone picked on a non-origin cell (span squared, 4): that cell land, the rest rubble.
        Phone.step(8, Phone.LEFT_SOFT);
        Phone.step(7, Phone.UP, Phone.FIRE);
        Phone.keys(Phone.FIRE);
        assertEquals(13, cell(31, 32));
        assertEquals(m -= 1, money());
        Phone.keys(K0, K2, K0, K2, Phone.LEFT, Phone.STAR);
        assertEquals(0, cell(23, 25));
        assertEquals(m -= 1, money());
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.STAR);
        // The picked cell (25, 26) becomes land (0) and the other three become rubble (1).
        assertArrayEquals(new byte[] {1, 1, 1, 0}, new byte[] {cell(24, 25), cell(25, 25), cell(24, 26), cell(25, 26)});
        assertEquals(m -= 4, money());

        // A reward (put in slot 0 as a won map does) chosen in the build bar's last group, then
        // deleted (options, Rewards, it, yes): FIRE builds nothing where it stood.
        int[] slots = Phone.ints("workingProfile");
        slots[16] = 1;
        slots[18] = 30;
        Phone.step(8, Phone.LEFT_SOFT);
        Phone.step(9, Phone.UP, Phone.FIRE);
        Phone.step(7, Phone.FIRE);
        assertEquals(40, Phone.field("selectedTool"));
        Phone.step(10, Phone.RIGHT_SOFT);
        Phone.step(11, Phone.FIRE);
        // Five DOWN presses reach the options' sixth row, Rewards.
        Phone.press(Phone.DOWN, 5);
        Phone.keys(Phone.FIRE, Phone.FIRE, Phone.UP);
        Phone.step(7, Phone.FIRE);
        assertEquals(0, Phone.call("countRewards"));
        Phone.keys(Phone.FIRE);
        // Cell (25, 26) stays land, so FIRE built nothing with the deleted reward.
        assertEquals(0, cell(25, 26));
        assertEquals(m, money());
    }
}
