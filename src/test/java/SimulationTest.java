import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimulationTest {

    /**
     * Live playerStats and boardCounts arrays: reads see the game's changes, and writes reach it.
     */
    static int[] p, bc;

    // L/R soft keys, u d l r arrows, f FIRE, other characters their own key code
    static void keys(String s) throws Exception {
        for (char c : s.replace(" ", "").toCharArray()) {
            int i = "LRudlrf".indexOf(c);
            Phone.press(i < 0 ? c : new int[] {-6, -7, -1, -2, -3, -4, -5}[i]);
        }
    }

    // One map row of the game's own simulation. The game is paused (speed 0), so the game loop
    // runs none: a row takes 1.5 s there, and the checks need game years.
    static void step() throws Exception {
        Phone.call("simulateStep", true);
    }

    // To the end of the map pass, where the counts are published
    static void pass() throws Exception {
        // do-while steps once first, so starting at row 0 still runs a whole pass.
        do step(); while (bc[0] != 0);
    }

    // Runs to the next year change and returns what it did to the money.
    static int year() throws Exception {
        // p[5] counts days, 360 a year.
        int year = p[5] / 360, money;
        do {
            money = p[7];
            step();
        } while (p[5] / 360 == year);
        // Money is read again before each step, so only the step that crossed the year counts.
        return p[7] - money;
    }

    // Cleared ground and burning cells
    static int damage() throws Exception {
        byte[][] g = (byte[][]) Phone.field("terrainGrid");
        int[][] t = (int[][]) Phone.field("tileData");
        int n = 0;
        // Only the top-left 36x36 cells are counted; bit 29 of tileData marks fire.
        for (int y = 0; y < 36; y++)
            for (int x = 0; x < 36; x++)
                if (g[y][x] == 1 || (t[y][x] & 1 << 29) != 0) n++;
        return n;
    }

    @Test
    public void aTownGrowsPaysTaxesTakesADisasterAndRunsOutOfMoney() throws Exception {
        Phone.startPastSplashes("CHEATS_ENABLED: true");
        // The tutorial (disasters off), left at once through the game menu's Quit
        Phone.step(3, Phone.FIRE);
        Phone.step(7, Phone.FIRE);
        Phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT); // its first two text boxes
        Phone.step(10, Phone.RIGHT_SOFT);
        Phone.step(11, Phone.DOWN, Phone.FIRE);
        Phone.step(1, Phone.FIRE);
        Phone.playFirstScenario();
        assertEquals(0, Phone.ints("profile")[4]); // disasters on
        p = Phone.ints("playerStats");
        bc = Phone.ints("boardCounts");
        keys("Rdddf ddfff R uuuf fllf RR"); // options: speed 1 2 3 0; budget: tax 7 -> 0
        assertEquals(0, p[4]);
        assertEquals(0, p[9]);
        // a road, a fire station (no fires in the zone), a coal plant, a water tower
        keys("Ldff f rfrfrfrf Ldddfdf ldf Ldff rrrdf Lfddddf 0l0f");
        // 20000 - 3850 = 16150.
        assertEquals(20000 - 50 - 500 - 3000 - 300, p[7]);
        pass();
        pass();
        assertEquals(0, p[6]); // counted: nobody lives here yet
        keys("Luuuff ruuuuf"); // a residential zone by the road
        pass();
        assertTrue(p[6] > 0); // powered, watered, by a road: it grows

        // The first year change takes the tax of 7 on the zone, the next none; both pay upkeep.
        int taxed = year(), untaxed = year();
        // Without tax only the upkeep is left, so the year loses money.
        assertTrue(untaxed < 0);
        assertTrue(taxed > untaxed);

        // Spending the money through the build bar would take hundreds of keys: leave 1 for the
        // upkeep to take. Money 0 asks once.
        p[7] = 1;
        year();
        assertEquals(0, p[7]);
        // State 29 is the question at money 0; the left soft key answers it and play (7) resumes.
        Phone.awaitState(29);
        keys("L");
        Phone.pause(300);
        assertEquals(7, GameCanvas.gameState);

        // '*' twice, then '4' forces the disaster that crosses the map in a line of 3x3 hits; it
        // may cross bare ground only, so up to 6 of them ('*' alone bulldozes: off the zone first)
        keys("uu");
        for (int hit = 0, i = 0; hit == 0; i++) {
            assertTrue(i < 6);
            keys("**4");
            int before = damage();
            // Up to 400 steps for the event to start (p[26] no longer -1).
            for (int n = 0; p[26] == -1 && n < 400; n++) step();
            // The force flag is cleared once the event has started.
            assertFalse((Boolean) Phone.field("forceLineEvent"));
            while (p[26] != -1) step();
            hit = damage() - before;
        }

        // Month 9 begins on an odd row, where the line event is not looked at: the even row after
        // it still starts one, by a 1 in 32 chance, so within 600 tries.
        for (int i = 0; p[26] == -1; i++) {
            assertTrue(i < 600);
            while (bc[0] % 2 == 0) step();
            // The last day before month 9 of next year: from day 400, (1 + 1) * 360 + 239 = 959.
            p[5] = (p[5] / 360 + 1) * 360 + 8 * 30 - 1;
            step();
            step();
        }
    }
}
