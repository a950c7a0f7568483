/**
 * Vibration feedback through the phone's vibrator; a phone without one ignores it.
 */
public final class Effects {

    public static void vibrate(int ms) {
        // This needs Sim.display to be set. In MIDP, vibrate(0) stops a running vibration.
        Sim.display.vibrate(ms);
    }
}
