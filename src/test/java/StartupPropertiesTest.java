/*
 * Starts the game with the EFIGS, ESRB, MoreGames_Impl and cheat properties set and checks what
 * each one changes: the rating image is loaded during the second splash, a two-entry language
 * question comes before the main menu, choosing its second entry makes the labels Russian, and the
 * main menu gets one entry more than on a stock start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupPropertiesTest {

    @Test
    public void jadPropertiesAskForTheLanguageShowTheRatingAndKeepMoreGames() throws Exception {
        Phone.start("EFIGS: 1", "ESRB: 1", "MoreGames_Impl: STATIC", "CHEATS_ENABLED: true");
        Phone.await("the second splash", 30000, () -> GameCanvas.gameState == 18);
        Phone.await("the rating image", 5000, () -> ((javax.microedition.lcdui.Image[]) Phone.field("images"))[29] != null);
        Phone.press(Phone.FIRE);
        Phone.awaitState(30);
        assertArrayEquals(new int[] {217, 218}, Phone.ints("itemList"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitState(1);
        assertEquals(2, GameCanvas.chosenLanguage);
        // The stock menu's five entries, followed by 166, which only this start with the
        // more-games property shows.
        assertArrayEquals(new int[] {168, 167, 204, 205, 206, 166}, Phone.ints("itemList"));
        assertEquals("Сценарии", Phone.labels()[0]);
        assertTrue(Sim.cheatsEnabled && Sim.showEsrbRating);
        assertEquals(Sim.moreGamesStatic, Sim.moreGamesMode);
    }
}
