/*
 * Walks the main menu's help, about and more-games pages with MoreGames_Impl set to static,
 * comparing each page with its message, then plays the first scenario with cheats off and ends the
 * MIDlet. Pages are read from the first label with the breaks turned back into spaces, so where
 * the wrap fell does not matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    // wrapText turns spaces into the '|' line breaks
    static String page() throws Exception {
        return Phone.labels()[0].replace('|', ' ');
    }

    @Test
    public void helpPagesAboutVersionMoreGamesTextNoCheatsWithoutThePropertyAndDestroyAppSavesInPlay() throws Exception {
        Phone.startPastSplashes("MoreGames_Impl: static");
        Phone.awaitState(1);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        // Topic k opens state 20 + k and shows message 208 + k; the list of topics comes back
        // after each page.
        for (int topic = 0; topic < 7; topic++) {
            Phone.awaitState(14);
            assertArrayEquals(Drawable.helpTopicIds, Phone.ints("itemList"));
            Phone.press(Phone.DOWN, topic);
            Phone.step(20 + topic, Phone.FIRE);
            assertEquals(Phone.message(208 + topic).replace('|', ' '), page());
            // On the second topic each DOWN scrolls the text by 16, so two give -32, and three UPs
            // stop at 0 rather than going past it.
            if (topic == 1) {
                Phone.press(Phone.DOWN, 2);
                assertEquals(-32, Phone.field("textScrollY"));
                Phone.press(Phone.UP, 3);
                assertEquals(0, Phone.field("textScrollY"));
            }
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.awaitState(14);
        Phone.step(1, Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, 4);
        Phone.step(15, Phone.FIRE);
        // The version comes from the JAD's MIDlet-Version line written by Phone.start, and no '%'
        // is left in the text.
        assertTrue(page(), page().contains("Version 1.0.0") && !page().contains("%"));
        Phone.step(1, Phone.RIGHT_SOFT);
        Phone.press(Phone.UP, 1);
        // One UP from the main menu reaches the more-games entry, whose page is message 254.
        Phone.step(31, Phone.FIRE);
        assertEquals(Phone.message(254), page());
        Phone.press(Phone.RIGHT_SOFT);

        // Without CHEATS_ENABLED '*' '*' '6' on empty land only bulldozes nothing and moves the cursor
        Phone.playFirstScenario();
        int[] stats = Phone.ints("playerStats");
        int money = stats[7], x = stats[2];
        assertEquals(0, ((byte[][]) Phone.field("terrainGrid"))[stats[3]][x]);
        Phone.press(Phone.STAR, 2);
        Phone.press('6');
        Phone.await("the cursor moved", 2000, () -> stats[2] == x + 1);
        assertEquals(money, stats[7]);
        assertFalse(Sim.cheatsEnabled);

        // destroyApp in play saves the game, which marks the map in the scratchpad
        byte[] scratchpad = (byte[]) Phone.field("saveBuffer");
        assertEquals(0, scratchpad[3]);
        GameCanvas.midlet.destroyApp(true);
        assertEquals(Phone.ints("mapParams")[0], scratchpad[3]);
    }
}
