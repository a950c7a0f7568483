/*
 * Starts with no extra properties and checks that the splashes end on the English main menu of
 * five entries, with cheats off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartupTest {

    @Test
    public void stockJadGoesThroughTheSplashesToTheEnglishMainMenuWithoutMoreGames() throws Exception {
        Phone.startPastSplashes();
        Phone.awaitState(1);
        assertArrayEquals(new int[] {168, 167, 204, 205, 206}, Phone.ints("itemList"));
        assertArrayEquals(new String[] {"Scenarios", "Free play", "Settings", "Help", "About"}, Phone.labels());
        assertFalse(Sim.cheatsEnabled);
        // Image slot 29 stays empty here, while the start with the ESRB property fills it during
        // the second splash.
        assertEquals(null, ((javax.microedition.lcdui.Image[]) Phone.field("images"))[29]);
    }
}
