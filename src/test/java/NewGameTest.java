import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    static int at(String name, int i) throws Exception {
        return Phone.ints(name)[i];
    }

    static int get(String name) throws Exception {
        return (Integer) Phone.field(name);
    }

    // l/r soft keys, arrows < > ^ v, f FIRE, * star
    static void keys(String s) throws Exception {
        int[] codes = {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.FIRE, Phone.STAR};
        for (char c : s.toCharArray()) {
            // A character outside "lr<>^vf*" gives index -1 and throws.
            Phone.press(codes["lr<>^vf*".indexOf(c)]);
        }
    }

    @Test
    public void tutorialThenScenarioMapListAndBriefingThenSaveWarningAndFreePlay() throws Exception {
        Phone.startPastSplashes();
        Phone.awaitState(1);
        // Two maps finished list all 6 (tutorial off in Settings), the last one is chosen; then
        // Reset progress, yes, and the tutorial on again. The list after the tutorial is shorter.
        Phone.ints("profile")[10] = 5;
        Phone.toggleTutorial();
        Phone.step(2, Phone.FIRE);
        Phone.step(1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        Phone.step(4, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.DOWN, 5);
        Phone.step(27, Phone.FIRE);
        Phone.step(1, Phone.LEFT_SOFT);
        Phone.toggleTutorial();
        // Reset progress clears the tutorial's done flag (profile[12]).
        assertEquals(0, at("profile", 12));
        keys("f"); // Scenarios, but the tutorial comes first
        Phone.awaitState(3);
        // Play modes seen here: 2 tutorial, 0 scenarios, 1 free play.
        assertEquals(2, get("playMode"));
        assertEquals(Phone.message(261).substring(0, 15), ((String) Phone.field("briefingText")).substring(0, 15));
        keys("f");
        Phone.awaitState(7);
        // The tutorial map is 12 cells wide; scenario maps are 36.
        assertEquals(12, at("mapParams", 16));
        assertEquals(1, get("tutorialBox"));
        keys("ll");
        // Per step: keys up to the last action as the step's text tells, then the action that ends it.
        String[] steps = {"lvfff>f>f>", "lvff<<<v", "lfvf>>", "lfvvf>>", "lvvvff<<<vv", "l^^^^fvf>>>f>", "lvvfvf^^^^^^^", ""};
        for (int k = 0; k < 8; k++) {
            keys(steps[k]);
            assertEquals("step " + k, k, get("tutorialStep"));
            assertEquals("step " + k, 0, get("tutorialBox"));
            if (k < 7) {
                assertEquals("step " + k, Drawable.tutorialItems[k], get("selectedTool"));
            }
            // Step 7's tool is the bulldozer, so '*' ends it rather than FIRE.
            keys(k < 7 ? "f" : "*"); // '*' demolishes at the cursor
            assertEquals("step " + k, 4, get("tutorialBox"));
            keys("l");
            // Box 4 follows each action. Steps 0..6 go on to box 3; the last step shows box 5.
            assertEquals("step " + k, k == 7 ? 5 : 3, get("tutorialBox"));
            // The step number stops at 7 and does not pass the last step.
            assertEquals(Math.min(k + 1, 7), get("tutorialStep"));
            if (k < 7) {
                keys("l");
            }
        }
        keys("l"); // the last box ends the tutorial and goes on to the scenario the player chose
        Phone.awaitState(2);
        assertEquals(1, at("profile", 12));
        assertEquals(0, get("playMode"));
        // maplist.bin lists 6 maps; none completed, so the first 5 are offered
        assertArrayEquals(new String[] {Phone.message(263), Phone.message(264), Phone.message(265), Phone.message(266), Phone.message(267)}, Phone.labels());
        // There is one command per offered map, 174 upwards.
        assertArrayEquals(new int[] {174, 175, 176, 177, 178}, Phone.ints("itemList"));
        assertEquals(Boolean.FALSE, Phone.field("mapCompleted"));
        keys("f");
        Phone.awaitState(3);
        assertEquals(Phone.message(269), Phone.field("briefingText"));
        keys("f");
        Phone.awaitState(7);
        // 313 is the load counter's value once a map is ready.
        assertEquals(313, get("loadProgress"));
        assertEquals(36, at("mapParams", 16));
        assertEquals(36, at("mapParams", 17));
        assertEquals(20000, at("mapParams", 1));
        assertEquals(20000, at("playerStats", 7));
        keys("rvfvf"); // side menu, Game, Save and quit
        Phone.awaitState(1);
        keys("f"); // Scenarios again: a save exists, so the warning asks first
        Phone.awaitState(5);
        assertArrayEquals(Drawable.warningMenuIds, Phone.ints("itemList"));
        assertEquals(Phone.message(117), Phone.labels()[3]);
        keys("r");
        Phone.awaitState(1);
        keys("vf"); // Free play: no save of its own, so its briefing
        Phone.awaitState(3);
        assertEquals(1, get("playMode"));
        assertEquals(Phone.message(238), Phone.field("briefingText"));
        // A once-per-map reward (slot 0, speed 1) marked as used on the last map's id
        int[] slots = Phone.ints("workingProfile");
        // Slot 0 is given a reward of speed 1, and index 25 holds the map it was used on.
        slots[16] = slots[19] = 1;
        slots[25] = at("mapParams", 0);
        keys("f");
        Phone.awaitState(7);
        assertEquals(0, slots[25]); // the new map clears the mark
        assertEquals(30000, at("mapParams", 1));
        assertEquals(30000, at("playerStats", 7));
        assertEquals(93, at("eventMessageIds", 0));
        assertEquals(0, at("profile", 4));
    }
}
