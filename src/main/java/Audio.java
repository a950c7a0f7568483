import javax.microedition.media.Manager;

/**
 * The game's sounds: one short tone per sound slot, through the phone's tone generator. A phone
 * without an audio device plays nothing and the game goes on.
 */
public final class Audio {

    // Slots 3 main menu, 4 switched on / deleted, 5 back, 6 pick, 7 built, 8 demolished, 9 refused
    private static final int[] NOTES = {0, 0, 0, 72, 76, 67, 79, 84, 60, 48};

    public static void play(int slot) {
        try {
            // A refusal (slot 9) sounds for 200 ms and every other slot for 80. A slot outside
            // 0..9 throws inside the try, so nothing plays.
            Manager.playTone(NOTES[slot], slot == 9 ? 200 : 80, 80);
        } catch (Exception e) {
        }
    }
}
