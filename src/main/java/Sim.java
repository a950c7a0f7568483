/*
 * MIDlet entry point that reads application descriptor properties into static settings and then
 * runs the game. The constructor creates the GameCanvas and fills cheatsEnabled, moreGamesMode,
 * moreGamesUri, language, languageMenuEnabled and showEsrbRating, which other code reads through
 * these static fields. startApp starts the game thread on the first activation and resumes
 * afterwards, while pauseApp and destroyApp save state through GameCanvas statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Sim extends MIDlet {
    public static boolean languageMenuEnabled;
    public static GameCanvas game;
    public static Display display;

    private static Thread gameThread;

    public static boolean showEsrbRating;

    public static int moreGamesMode;
    public static String moreGamesUri;

    /**
     * Codes for moreGamesMode; MoreGames_Impl is matched after lowercasing, and any other value
     * leaves moreGamesNone.
     */
    public static int moreGamesNone = 0;
    public static int moreGamesWap = 1;
    public static int moreGamesStatic = 2;
    public static int moreGamesStaticWithUrl = 3;

    public static boolean started;

    // Enabled by the CHEATS_ENABLED application property
    public static boolean cheatsEnabled = false;

    // 1 = English, 2 = Russian
    public static int language;

    public Sim() {
        String propertyValue;
        String efigsValue;

        game = new GameCanvas(this);
        display = Display.getDisplay(this);

        // Only the exact, case-sensitive value "true" enables cheats.
        propertyValue = getAppProperty("CHEATS_ENABLED");
        if (propertyValue != null && propertyValue.equals("true"))
            cheatsEnabled = true;

        moreGamesMode = moreGamesNone;

        propertyValue = getAppProperty("MoreGames_Impl");
        if (propertyValue != null) {
            propertyValue = propertyValue.toLowerCase();
            if (propertyValue.equals("static")) {
                moreGamesMode = moreGamesStatic;
            } else if (propertyValue.equals("static_with_url")) {
                moreGamesMode = moreGamesStaticWithUrl;
                // Only wap reads a URI; a wap descriptor without MoreGames_WAP_URI leaves
                // moreGamesUri null.
                moreGamesUri = null;
            } else if (propertyValue.equals("wap")) {
                moreGamesMode = moreGamesWap;
                moreGamesUri = getAppProperty("MoreGames_WAP_URI");
            }
        }

        // EFIGS "1" sets only languageMenuEnabled and leaves language untouched; unknown values change
        // nothing.
        efigsValue = getAppProperty("EFIGS");
        if (efigsValue != null) {
            efigsValue = efigsValue.trim();
            efigsValue = efigsValue.toLowerCase();
            if (efigsValue.equals("en")) {
                language = 1;
            } else if (efigsValue.equals("ru")) {
                language = 2;
            } else if (efigsValue.equals("1")) {
                languageMenuEnabled = true;
            }
        }

        propertyValue = getAppProperty("ESRB");
        // A value that is not an integer makes Integer.parseInt throw NumberFormatException out of
        // the constructor.
        if (propertyValue != null && Integer.parseInt(propertyValue) == 1) {
            showEsrbRating = true;
        }

        // Default-Language overrides the language chosen through EFIGS
        propertyValue = getAppProperty("Default-Language");
        if (propertyValue != null) {
            propertyValue = propertyValue.trim();
            propertyValue = propertyValue.toLowerCase();
            if (propertyValue.equals("en")) {
                language = 1;
            } else if (propertyValue.equals("ru")) {
                language = 2;
            }
        }

    }

    public final void startApp() {
        // started is never cleared, so only the first activation creates the thread; later ones
        // resume the existing game.
        if (started) {
            GameCanvas.resume();
        } else {
            started = true;
            GameCanvas.enableRunLoop();
            display.setCurrent(game);
            // The canvas is the Runnable, and enableRunLoop has already run when the thread
            // starts.
            gameThread = new Thread(game);
            gameThread.start();
        }
    }

    /**
     * Pausing runs GameCanvas.pause, which saves a game in play, then saveScratchpad writes the
     * scratchpad store; startApp's resume path runs on the next activation.
     */
    public final void pauseApp() {
        GameCanvas.pause();
        GameCanvas.saveScratchpad();
    }

    public final void destroyApp(boolean unconditional) {
        // Clearing isRunning lets the game thread's loop end; commitIfInGame and saveScratchpad run
        // only when gameState is not 0.
        GameCanvas.isRunning = false;
        if (GameCanvas.gameState != 0) {
            GameCanvas.commitIfInGame();
            GameCanvas.saveScratchpad();
        }
        // Drops the static reference to the canvas after any save has run.
        game = null;
    }
}
