import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenusTest {

    static int stat(int i) throws Exception {
        return Phone.ints("playerStats")[i];
    }

    // On the menu bar (state 10) DOWN moves to entry n (menuCommands[n]) and FIRE opens it.
    static void open(int n) throws Exception {
        // The +6 keeps the count non-negative when moving up the bar. From entry 4 to entry 1 that
        // is (1 - 4 + 6) % 6 = 3 presses, wrapping round.
        Phone.press(Phone.DOWN, (n - (Integer) Phone.field("sideMenuIndex") + 6) % 6);
        Phone.step(11, Phone.FIRE);
    }

    @Test
    public void eachSideMenuEntryOpensAndDoesItsWork() throws Exception {
        Phone.startPastSplashes();
        Phone.playFirstScenario();
        int start = stat(5);
        // A moving clock shows the game loop is running before any menu is opened.
        Phone.await("the clock", 5000, () -> stat(5) != start);

        // Budget: FIRE selects the tax row (7), left takes 5 off, up adds 1
        Phone.step(10, Phone.RIGHT_SOFT);
        open(0);
        assertSame(Drawable.budgetMenuIds, Phone.field("itemList"));
        Phone.keys(Phone.FIRE, Phone.LEFT, Phone.UP);
        // The tax starts at 7, so 7 - 5 + 1 = 3.
        assertEquals(3, stat(9));
        Phone.step(10, Phone.RIGHT_SOFT);

        // Options: speed Slow -> Normal -> Fast -> Paused, and the clock stays
        open(3);
        assertSame(BaseScreen.ingameOptionIds, Phone.field("itemList"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(0, stat(4));
        assertEquals("Speed: Paused", Phone.labels()[2]);
        Phone.step(10, Phone.RIGHT_SOFT);
        Phone.step(7, Phone.RIGHT_SOFT);
        int paused = stat(5);
        Phone.pause(1800); // longer than a step at any speed
        assertEquals(paused, stat(5));

        // The game is paused and idle: a year of simulation steps on this thread, after which the
        // next year's taxes are collected at the rate set in the budget.
        while (stat(5) / 360 == paused / 360) {
            Phone.call("simulateStep", true);
        }
        assertEquals(3, stat(8));

        // Statistics: a residential and a commercial zone placed by the game's own builder
        Phone.call("tryUseTool", 4, 14, 14);
        Phone.call("tryUseTool", 5, 20, 14);
        Phone.step(10, Phone.RIGHT_SOFT);
        open(2);
        assertSame(Drawable.statsMenuIds, Phone.field("itemList"));
        assertArrayEquals(new int[] {1, 1, 0, 0}, Phone.ints("zoneCounts"));
        // Percentages are of all zones: one of two each gives 50.
        assertArrayEquals(new int[] {50, 50, 0, 0}, Phone.ints("zonePercents"));
        Phone.step(10, Phone.RIGHT_SOFT);

        // Help: a topic's text shows in place; back returns to the topics, then to the bar
        open(4);
        assertSame(Drawable.helpTopicIds, Phone.field("itemList"));
        Phone.step(11, Phone.FIRE);
        assertEquals("Controls", Phone.field("pageTitle"));
        assertEquals("On the map:", Phone.labels()[0]);
        Phone.step(11, Phone.RIGHT_SOFT);
        assertSame(Drawable.helpTopicIds, Phone.field("itemList"));
        Phone.step(10, Phone.RIGHT_SOFT);

        // Overlays: the minimap page, whose arrows move the map cursor
        open(5);
        assertSame(Drawable.overlayMenuIds, Phone.field("itemList"));
        Phone.step(11, Phone.FIRE);
        assertSame(Drawable.minimapMenuIds, Phone.field("itemList"));
        int x = stat(2), y = stat(3);
        Phone.keys(Phone.RIGHT, Phone.DOWN);
        // Each arrow moves the map cursor by one cell, here on both axes.
        assertEquals((x + 1) + "," + (y + 1), stat(2) + "," + stat(3));
        Phone.step(11, Phone.RIGHT_SOFT);
        assertSame(Drawable.overlayMenuIds, Phone.field("itemList"));
        Phone.step(10, Phone.RIGHT_SOFT);

        // Game menu: Save writes the scenario save and goes back to play
        open(1);
        assertEquals(20, Phone.ints("itemList")[0]);
        // The scenario save slot is empty before Save and filled after it.
        assertTrue((Boolean) Phone.call("isIntZero", 0));
        Phone.step(7, Phone.FIRE);
        assertFalse((Boolean) Phone.call("isIntZero", 0));
    }
}
