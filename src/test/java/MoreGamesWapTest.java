import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;
import org.junit.Test;

public class MoreGamesWapTest {

    @Test
    public void moreGamesAsksThePhoneForTheUriAndExitAsksThenDestroysTheMidlet() throws Exception {
        List<String> shown = new Vector<>();
        // Collects every text the headless emulator would show, the platform request included.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> shown.add(text));
        Phone.startPastSplashes("MoreGames_Impl: wap", "MoreGames_WAP_URI: http://example.com/games");
        Phone.awaitState(1);
        Phone.press(Phone.UP, 1);
        Phone.press(Phone.FIRE, 1);
        // The headless phone reports the URI and returns false (no need to exit first): the game
        // stays on the main menu and keeps the URI for the next visit.
        Phone.await("the platform request", 5000, () -> shown.toString().contains("http://example.com/games"));
        assertEquals(1, GameCanvas.gameState);
        assertEquals("http://example.com/games", Sim.moreGamesUri);

        // RIGHT_SOFT on the main menu asks before exiting. RIGHT_SOFT there says no and returns to
        // state 1; the second time, LEFT_SOFT says yes.
        Phone.step(16, Phone.RIGHT_SOFT);
        assertEquals(Phone.message(195), Phone.field("dialogText"));
        Phone.step(1, Phone.RIGHT_SOFT);
        Phone.step(16, Phone.RIGHT_SOFT);
        Sim.game.keyPressed(Phone.LEFT_SOFT); // no release: Sim.game is gone by then
        // exitApp: destroyApp ends the game loop, then notifyDestroyed
        Phone.await("the MIDlet destroyed", 5000, () -> Sim.game == null && !GameCanvas.isRunning);
    }
}
