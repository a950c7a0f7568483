import javax.microedition.lcdui.Canvas;

/**
 * The game's full-screen canvas (176x220), and the menu tables that are read through it.
 */
public abstract class BaseScreen extends Canvas {

    // Game menu: save, save and quit, autosave, quit
    public static final int[] gameMenuIds = {20, 21, 27, 22};
    /**
     * Labels pair with gameMenuIds by index, so the two arrays must keep one length and one order.
     */
    public static final short[] gameMenuLabels = {108, 109, 234, 110};

    // Options in play: level, map goal, speed, sound, vibration, rewards
    public static final int[] ingameOptionIds = {28, 31, 25, 30, 29, 32};
    public static final short[] ingameOptionLabels = {191, 159, 148, 160, 161, 162};

    // Settings: sound, vibration, tutorial, autosave, level, reset progress, language (dropped when the JAD names one)
    public static final int[] settingsMenuIds = {30, 29, 26, 27, 207, 208, 216};
    public static final short[] settingsMenuLabels = {160, 161, 259, 234, 191, 207, 215};

    protected BaseScreen() {
        // Full-screen mode hands the canvas the whole display, including the area soft-key labels
        // would otherwise take.
        setFullScreenMode(true);
    }
}
