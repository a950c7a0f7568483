import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SettingsTest {

    static int[] profile() throws Exception {
        return Phone.ints("profile");
    }

    /**
     * The icon's ARGB pixels row by row, to tell the two languages' images apart.
     */
    static int[] pixels(int icon) throws Exception {
        Image image = ((Image[]) Phone.field("images"))[icon];
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * Settings are checked in memory, on the labels, and after a reload from the record store.
     */
    @Test
    public void togglesResetAndLanguageAreShownAndSaved() throws Exception {
        Phone.startPastSplashes();
        Phone.awaitState(1);
        Phone.step(4, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Settings
        assertEquals(Arrays.asList("Sound: on", "Vibration: on", "Tutorial: on", "Autosave: on", "Level",
                "Reset progress", "Language"), Arrays.asList(Phone.labels()));

        // Sound off: the flag, the label's suffix, and the record store
        Phone.keys(Phone.FIRE);
        assertEquals(1, profile()[1]);
        assertEquals("Sound: off", Phone.labels()[0]);
        // Cleared in memory only, so reading 1 back proves the store holds it.
        profile()[1] = 0;
        Phone.call("loadSettings"); // reads the settings back from the record store
        assertEquals(1, profile()[1]);

        // Level page: level 1 and the XP still needed, 25 * 1 * 12 - 100
        profile()[5] = 100;
        Phone.step(28, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Your level: 1.|Next level in 200 XP.|Finish maps to earn XP.", Phone.field("dialogText"));
        Phone.step(4, Phone.RIGHT_SOFT);

        // Reset progress, confirmed with the left soft key: XP and the finished maps are cleared
        // and saved, the sound setting stays
        profile()[10] = 5;
        Phone.press(Phone.DOWN, 5);
        Phone.step(27, Phone.FIRE);
        Phone.step(1, Phone.LEFT_SOFT);
        assertArrayEquals(new int[] {1, 0, 0}, new int[] {profile()[1], profile()[5], profile()[10]});
        // Any nonzero value, so reading 0 back proves the reset was stored.
        profile()[5] = 7;
        Phone.call("loadSettings"); // reads the settings back from the record store
        assertEquals(0, profile()[5]);

        // Language: Russian reloads the strings and the _ru images and is saved
        assertEquals("Scenarios", Phone.message(124));
        // Taken in English, to compare with the same icon after the switch.
        int[] english = pixels(0);
        Phone.step(4, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Six moves down reach "Language", the seventh label.
        Phone.press(Phone.DOWN, 6);
        Phone.step(30, Phone.FIRE);
        Phone.step(1, Phone.DOWN, Phone.FIRE);
        assertEquals(2, GameCanvas.chosenLanguage);
        assertEquals("Сценарии", Phone.message(124));
        assertEquals("Сценарии", Phone.labels()[0]);
        assertFalse(Arrays.equals(english, pixels(0)));
        // Set off the expected 2, so the reload must bring the stored value back.
        profile()[9] = 1;
        Phone.call("loadSettings"); // reads the settings back from the record store
        assertEquals(2, profile()[9]);
    }
}
