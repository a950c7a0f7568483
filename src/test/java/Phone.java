import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

/**
 * Runs the game in MicroEmulator's headless phone inside the test's JVM, as the start command
 * runs it in the window, and presses the phone's keys on the game's canvas.
 */
final class Phone {
    /**
     * The key codes MicroEmulator sends: negative for the soft keys, arrows and FIRE.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Character codes of '*' and '#'.
     */
    static final int STAR = 42, POUND = 35;

    // Starts the MIDlet with the stock Sim.jad's properties plus the given "Name: value" lines.
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("sim", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // A minimal descriptor: MIDlet-1 names class Sim, and MIDlet-Version is what the About
        // page shows.
        out.write("MIDlet-1: Sim, , Sim\nMIDlet-Name: Sim\nMIDlet-Vendor: Sim developers\nMIDlet-Version: 1.0.0\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        // Record stores live in memory, so every run starts with no saves or profile.
        final String[] args = {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "Sim"};
        Thread phone = new Thread(() -> org.microemu.app.Headless.main(args));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        phone.setDaemon(true);
        phone.start();
    }

    // Starts the MIDlet and ends both splash screens with FIRE, as a player would.
    static void startPastSplashes(String... properties) throws Exception {
        start(properties);
        // The splashes are states 17 and 18. Both the state and the set-up screen must match
        // before FIRE, or the key is dropped.
        await("the first splash", 30000, () -> GameCanvas.gameState == 17 && field("currentScreen").equals(17));
        press(FIRE);
        await("the second splash", 10000, () -> GameCanvas.gameState == 18 && field("currentScreen").equals(18));
        press(FIRE);
        // Startup ends on either state 1 or state 30.
        await("a menu", 10000, () -> GameCanvas.gameState == 1 || GameCanvas.gameState == 30);
    }

    // From the main menu into play on the first scenario map: Settings, the tutorial entry off,
    // back, Scenarios, the first map, its briefing.
    static void playFirstScenario() throws Exception {
        awaitState(1);
        toggleTutorial();
        for (int state : new int[] {2, 3, 7}) {
            press(FIRE);
            awaitState(state);
        }
    }

    // From the main menu: Settings, the tutorial entry switched, back.
    static void toggleTutorial() throws Exception {
        step(4, DOWN, DOWN, FIRE);
        step(1, DOWN, DOWN, FIRE, RIGHT_SOFT);
    }

    // Presses and releases a key, as the phone sends them. The game takes one key per loop pass
    // and empties its queue after each key and on a new screen, so this waits until the game has
    // taken the key and set up the screen it leads to before the next key comes.
    static void press(int keyCode) throws Exception {
        Sim.game.keyPressed(keyCode);
        // The key is held 60 ms before release, so the press and the release arrive as separate
        // events.
        pause(60);
        Sim.game.keyReleased(keyCode);
        await("key " + keyCode + " taken", 5000, () -> ((java.util.Vector) field("eventQueue")).isEmpty()
                && field("heldKeys").equals(0) && field("forceScreenSetup").equals(false)
                && field("currentScreen").equals(GameCanvas.gameState));
    }

    static void keys(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    // Presses the keys, then waits for the state they lead to.
    static void step(int state, int... keyCodes) throws Exception {
        keys(keyCodes);
        awaitState(state);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, long ms, Condition condition) throws Exception {
        // Polls every 20 ms until the deadline, then fails and names the game state.
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (game state " + GameCanvas.gameState + ")");
            }
            pause(20);
        }
    }

    static void awaitState(int state) throws Exception {
        // currentScreen must catch up with gameState, since the screen is set up after the state
        // changes.
        await("game state " + state, 20000, () -> GameCanvas.gameState == state && field("currentScreen").equals(state));
    }

    // Reads one of the game's static fields.
    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        // The game's fields are read even when they are private.
        f.setAccessible(true);
        return f.get(null);
    }

    // Runs one of the game's static methods, found by name.
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            // The first method with the name wins, so an overloaded name could pick the wrong one.
            // Primitive arguments are boxed.
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) field(name);
    }

    static String[] labels() throws Exception {
        return (String[]) field("itemLabels");
    }

    static String message(int id) throws Exception {
        return ((String[]) field("messages"))[id];
    }
}
