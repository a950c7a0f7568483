import static org.junit.Assert.*;

import org.junit.Test;

// Mended lines of GameCanvas, on scenario maps 5 and 2 (48x36). simulateStep and runMapEvent (the
// scenario's end) are called by reflection while paused at speed 0: game years take minutes.
public class SlipsTest {
    static final int FIRE = Phone.FIRE, BACK = Phone.RIGHT_SOFT, STAR = '*';

    static int get(String name) throws Exception {
        return (Integer) Phone.field(name);
    }

    // Down until the field holds the index, then the keys.
    static void go(String field, int index, int... then) throws Exception {
        // At most 9 moves down before the field must match.
        for (int n = 0; n < 9 && get(field) != index; n++) {
            Phone.keys(Phone.DOWN);
        }
        assertEquals(index, get(field));
        Phone.keys(then);
    }

    static void back() throws Exception {
        for (int n = 0; n < 4 && GameCanvas.gameState != 7; n++) {
            Phone.keys(BACK);
        }
        assertEquals(7, GameCanvas.gameState);
    }

    // Starts map list entry `entry`, then sets the speed (1, 2, 3, 0) to 0 in the options.
    static void play(int entry) throws Exception {
        go("cursor", entry, FIRE, FIRE);
        Phone.awaitState(7);
        Phone.keys(BACK);
        go("sideMenuIndex", 3, FIRE);
        // From speed 1, three selections step 2, 3, 0.
        go("cursor", 2, FIRE, FIRE, FIRE);
        assertEquals(0, Phone.ints("playerStats")[4]);
        back();
    }

    static boolean black(int x, int y) throws Exception {
        // Reads the single pixel at (x, y) into the array.
        int[] rgb = {1};
        ((javax.microedition.lcdui.Image) Phone.field("backBufferImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off: only the colour counts.
        return (rgb[0] & 0xffffff) == 0;
    }

    static void passes(boolean running) throws Exception {
        // n grows only on a step that ends at row 0, so this runs until two passes have ended.
        for (int n = 0; n < 2; n += Phone.ints("boardCounts")[0] == 0 ? 1 : 0) {
            Phone.call("simulateStep", running);
        }
    }

    @Test
    public void mendedLines() throws Exception {
        Phone.startPastSplashes("CHEATS_ENABLED: true");
        Phone.toggleTutorial(); // off
        Phone.keys(FIRE); // Scenarios
        play(4);
        // Live arrays: the writes below reach the game.
        int[] ps = Phone.ints("playerStats"), counts = Phone.ints("boardCounts"), slots = Phone.ints("workingProfile");

        // (5) A line event forced ('*' '*' '4') while a forced roaming one ('1') runs waits for it
        Phone.keys(STAR, STAR, '1');
        Phone.call("simulateStep", true);
        assertTrue(ps[33] > 0);
        Phone.keys(STAR, STAR, '4');
        // While the roaming event lasts, the line event must stay unstarted (-1).
        for (int i = 0; i < 200 && ps[33] > 0; i++) {
            Phone.call("simulateStep", true);
            assertEquals(-1, ps[26]);
        }
        for (int i = 0; i < 9 && ps[26] == -1; i++) {
            Phone.call("simulateStep", true);
        }
        assertTrue(ps[26] != -1);

        // '5' wins through the goal check with map 5's reward (and may leave the result page)
        Phone.keys(STAR, STAR, '5');
        // State 12 is the result page; FIRE leaves it.
        if (GameCanvas.gameState == 12) {
            Phone.keys(FIRE);
        }
        play(1);

        // (1) the overlay page's cross is on the cursor's cell of the minimap, drawn at (20, 58)
        // and moved by 60 - 48 across and 60 - 36 down
        Phone.keys(BACK);
        go("sideMenuIndex", 5, FIRE, FIRE);
        // 2 pixels a cell: 32 = 20 + 12 and 82 = 58 + 24; cursor (5, 3) gives (42, 88).
        int x = 32 + 2 * ps[2], y = 82 + 2 * ps[3];
        Phone.await("the cross", 3000, () -> black(x - 4, y) && black(x, y + 5));
        back();

        // (3) up from the top of the rewards list (13 and back) shows back. 13 rewards take 13
        // won scenarios: the slots are filled here (and put back).
        int[] saved = slots.clone();
        for (int i = 0; i < 13; i++) {
            slots[16 + 10 * i] = 100 + i;
            Phone.ints("workingRewardNameIds")[i] = 275;
        }
        Phone.keys(BACK);
        go("sideMenuIndex", 3, FIRE);
        go("cursor", 5, FIRE, Phone.UP);
        int top = get("scrollOffset");
        // Back is entry 13 and must be within the 7 lines shown from scrollOffset.
        assertTrue("page " + top, get("cursor") == 13 && top <= 13 && 13 - top < 7);
        System.arraycopy(saved, 0, slots, 0, saved.length);
        back();

        // (4) map 5's reward, effect kind 3 amount 2, adds 2 to playerStats[13] yearly. The old
        // line did so only when the year began between the reward's row and the pass's end.
        assertEquals(3, slots[20]);
        Phone.keys(Phone.LEFT_SOFT);
        go("toolGroupIndex", 7, FIRE, FIRE, FIRE);
        byte[][] grid = (byte[][]) Phone.field("terrainGrid");
        assertEquals(54, grid[ps[3]][ps[2]]);
        passes(true);
        // Disasters off meanwhile (profile[4]): one that hits the reward's tile ends its effect.
        Phone.ints("profile")[4] = 1;
        int start = ps[13];
        // A step may cross more than one year, so the difference is added.
        for (int years = 0; years < 3; ) {
            int year = ps[5] / 360;
            Phone.call("simulateStep", true);
            years += ps[5] / 360 - year;
        }
        // Amount 2 over 3 years: 6.
        assertEquals(3 * saved[21], ps[13] - start);
        Phone.ints("profile")[4] = 0;

        // (2) coal plants at (18, 12) and (21, 12) ('0' toggles steps of 6, '2' goes up-left)
        // make blocks near (3, 2) hot (60 pollution), lowering the reward chance at the end, built
        // from (24, 18), where the cursor goes back to.
        ps[2] = 24;
        ps[3] = 18;
        Phone.keys(Phone.LEFT_SOFT);
        go("toolGroupIndex", 5, FIRE, FIRE, '0', '2', '0', FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, FIRE);
        assertTrue(grid[12][18] == 50 && grid[12][21] == 50);
        passes(false);
        // simulateStep starts a roaming event once 10 blocks reach 8: with playerStats[13] at
        // -150 (6 more everywhere) the ones polluted to 20 do, (0, 0) does not.
        int level = ps[13];
        for (int i = 0; i < 600 && ps[33] == 0; i++) {
            // Set again before every step, as the simulation may change it.
            ps[13] = -150;
            Phone.call("simulateStep", true);
        }
        ps[13] = level;
        assertTrue(ps[33] > 0);
        passes(false);
        byte[][] pollution = (byte[][]) Phone.field("pollutionMap");
        int hot = 0;
        // pollutionMap is read as 6 rows of 8 blocks, 48 in all.
        for (int r = 0; r < 48; r++) {
            hot += pollution[r / 8][r % 8] >= 60 ? 1 : 0;
        }
        assertTrue(hot > 0 && pollution[0][0] < 10 && ps[13] < 25);
        ps[6] = 10; // population 10: the chance is (10 - hot) percent, without fires
        Phone.call("runMapEvent", 0);
        // Hot 3 gives 10 * 7 / 10 = 7 without fires, 8 * 7 / 10 = 5 with them.
        assertEquals((counts[4] > 0 ? 8 : 10) * (10 - hot) / 10, counts[27]);
    }
}
