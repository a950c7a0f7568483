import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest {

    /**
     * Covers the first save without a question, continuing it from the main menu, the overwrite
     * question, autosave on hiding, and a save that cannot write its record.
     */
    @Test
    public void saveQuitContinueAndOverwriteAndPauseSave() throws Exception {
        Phone.startPastSplashes();
        Phone.playFirstScenario(); // tutorial off: scenarios open the map list (and the warning once saved)
        // Read before building so the road's cost shows as a drop in money.
        int money = stats()[7];
        int x = stats()[2], y = stats()[3];
        buildRoad(x, y);
        assertTrue(stats()[7] < money);
        // Speed 0 (saved with the game), so the clock and money hold still after continue.
        sideMenu(3);
        // From speed 1 the option steps 2, 3, 0, so three selections end at speed 0.
        for (int i = 0; i < 3; i++) {
            choose(25);
        }
        Phone.await("speed 0", 5000, () -> stats()[4] == 0);
        backToPlay();
        gameMenu(21); // nothing saved yet: saves at once, back to the main menu
        Phone.awaitState(1);
        // The rows are copied because the grid below is cleared in place and read back into the
        // same arrays.
        byte[][] terrain = new byte[60][];
        for (int r = 0; r < 60; r++) {
            terrain[r] = terrain()[r].clone();
        }
        // stats() is the live array, which is overwritten with -1 below, so the expected values
        // need a copy.
        int[] saved = stats().clone();
        // As after a restart: clear the city, the settings and the scratchpad, and read them back.
        terrain()[y][x] = 0;
        stats()[7] = -1;
        stats()[5] = -1;
        ((int[]) Phone.field("profile"))[12] = 0;
        java.util.Arrays.fill((byte[]) Phone.field("saveBuffer"), (byte) 0);
        Phone.call("loadSettings");
        Phone.call("loadScratchpad");
        assertEquals(1, ((int[]) Phone.field("profile"))[12]);
        // ByteBuffer reads big-endian, so the id is the scratchpad's first four bytes.
        assertEquals(1, ByteBuffer.wrap((byte[]) Phone.field("saveBuffer")).getInt(0)); // map id
        choose(168);
        Phone.awaitState(5);
        choose(172);
        Phone.awaitState(7);
        for (int r = 0; r < 60; r++) {
            assertArrayEquals(terrain[r], terrain()[r]);
        }
        assertEquals(saved[7], stats()[7]);
        assertEquals(saved[5], stats()[5]);

        // A save exists: the first choice only asks, the second one saves.
        buildRoad(x + 1, y);
        gameMenu(20);
        // The question is recognised by its list ending in a -2 entry followed by command 20.
        Phone.await("the overwrite question", 5000, () -> {
            int[] list = Phone.ints("itemList");
            return list.length > 1 && list[list.length - 2] == -2 && list[list.length - 1] == 20;
        });
        // Still 0 in the record: asking alone must not write.
        assertEquals(0, savedCell(x + 1, y));
        choose(20);
        Phone.awaitState(7);
        assertEquals(terrain()[y][x + 1], savedCell(x + 1, y));

        // Autosave on (the default): hiding the canvas in play saves and opens the game menu.
        buildRoad(x + 2, y);
        // Called directly, as the platform does when the canvas is hidden.
        Sim.game.hideNotify();
        assertEquals(terrain()[y][x + 2], savedCell(x + 2, y));
        Phone.awaitState(11);
        choose(27); // autosave off
        // 1 in profile[13] means autosave is off.
        Phone.await("autosave off", 5000, () -> ((int[]) Phone.field("profile"))[13] == 1);
        backToPlay();
        buildRoad(x + 3, y);
        Sim.game.hideNotify();
        assertEquals(0, savedCell(x + 3, y));

        // The game record cannot be written (record 1 is gone): the save reports failure.
        RecordStore scenario = RecordStore.openRecordStore("scenario", false);
        // Record store ids are not reused, so the added record gets a new id and record 1 stays
        // missing.
        scenario.deleteRecord(1);
        scenario.addRecord(new byte[1], 0, 1);
        scenario.closeRecordStore();
        assertFalse((Boolean) Phone.call("saveGame"));
    }

    /**
     * Right soft goes from the game menu (11) to the side menu (10), and again to play (7).
     */
    static void backToPlay() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(7);
    }

    static int[] stats() throws Exception {
        return Phone.ints("playerStats");
    }

    static byte[][] terrain() throws Exception {
        return (byte[][]) Phone.field("terrainGrid");
    }

    /**
     * Opens an existing store only (false: no create) and reads its record 1.
     */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    // The record starts with the 60x60 terrain bytes.
    static int savedCell(int x, int y) throws Exception {
        // Row-major, 60 cells a row: cell (3, 2) is byte 123.
        return record("scenario")[y * 60 + x];
    }

    // Moves the menu cursor down to the entry that sends the command and selects it.
    static void choose(int command) throws Exception {
        // Gives up after 20 moves down; cursor indexes itemList.
        for (int i = 0; Phone.ints("itemList")[(Integer) Phone.field("cursor")] != command; i++) {
            assertTrue("no entry " + command, i < 20);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    // In play: the side menu's entry (1 game, 3 options).
    static void sideMenu(int entry) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(10);
        while (!Phone.field("sideMenuIndex").equals(entry)) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.awaitState(11);
    }

    static void gameMenu(int command) throws Exception {
        sideMenu(1);
        choose(command);
    }

    // In play: the road tool from the build bar, the cursor to (x, y), FIRE.
    static void buildRoad(int x, int y) throws Exception {
        // The tool stays selected between calls, so the build bar is opened only for another tool.
        if (!Phone.field("selectedTool").equals(1)) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.awaitState(8);
            while (!Phone.field("toolGroupIndex").equals(1)) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.awaitState(9);
            Phone.press(Phone.FIRE);
            Phone.awaitState(7); // keys sent before the state's setup pass are dropped
            assertEquals(1, Phone.field("selectedTool"));
        }
        // Moves across only: y must already be the cursor's row, stats()[3].
        while (stats()[2] != x) {
            Phone.press(stats()[2] < x ? Phone.RIGHT : Phone.LEFT);
        }
        // The cell must start as 0, or the wait below could not tell a new road.
        assertEquals(0, terrain()[y][x]);
        Phone.press(Phone.FIRE);
        Phone.await("a road", 10000, () -> terrain()[y][x] != 0);
    }
}
