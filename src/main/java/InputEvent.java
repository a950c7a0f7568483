/**
 * One key press (type 0) or release (type 1) of a game action, queued by the key handlers for
 * the game thread.
 */
public final class InputEvent {
    public int key;
    public int type;

    /**
     * The source is not kept; only the key and the type are.
     */
    public InputEvent(Object source, int key, int type) {
        this.key = key;
        this.type = type;
    }
}
