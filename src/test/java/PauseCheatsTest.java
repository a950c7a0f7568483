import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseCheatsTest {

    @Test
    public void pauseSavesIntoTheGameMenuResumePlaysOnAndCheatKeysAddMoneyAndEndTheScenario() throws Exception {
        Phone.startPastSplashes("CHEATS_ENABLED: true");
        Phone.playFirstScenario();
        byte[] scratchpad = (byte[]) Phone.field("saveBuffer");
        assertEquals(0, scratchpad[3]);
        // pauseApp saves the game and leaves it on the game menu (state 11).
        GameCanvas.midlet.pauseApp();
        assertEquals(11, GameCanvas.gameState);
        assertArrayEquals(BaseScreen.gameMenuIds, Phone.ints("itemList"));
        // the save marks the scenario's map (mapParams[0]) in the scratchpad
        assertEquals(Phone.ints("mapParams")[0], scratchpad[3]);
        GameCanvas.midlet.startApp();
        Phone.awaitState(11); // keys before the game loop has set the state up are dropped
        Phone.step(10, Phone.RIGHT_SOFT);
        Phone.step(7, Phone.RIGHT_SOFT);

        int[] stats = Phone.ints("playerStats");
        int money = stats[7];
        Phone.press(Phone.STAR, 2);
        // Two '6' presses after one '*' '*' add money only once.
        Phone.press('6', 2);
        assertEquals("one cheat per '*' '*'", money + 100000, stats[7]);
        // '5' also reaches the game loop as a key, which may already confirm the result page
        Phone.press(Phone.STAR, 2);
        Phone.press('5');
        // Bit 0 of profile[10] marks the first scenario as completed.
        Phone.await("the scenario completed", 5000, () -> (Phone.ints("profile")[10] & 1) != 0);
    }
}
