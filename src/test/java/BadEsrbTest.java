/*
 * Starts the phone with a non-numeric ESRB property and checks that the canvas appears but the
 * game never starts and its init step stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BadEsrbTest {

    @Test
    public void aNonNumericEsrbStopsTheMidletBeingCreated() throws Exception {
        Phone.start("ESRB: teen");
        Phone.await("the canvas", 20000, () -> Sim.game != null);
        Phone.pause(2000);
        assertFalse(Sim.started);
        assertEquals(0, GameCanvas.initStep);
    }
}
