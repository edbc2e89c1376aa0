/*
 * Starts the phone and checks that the current MIDlet is the game's and that a GameCanvas is shown
 * whose paint counter rises by more than 5 within 5 seconds. It then saves an options record,
 * drops the canvas's loaded options and reloads them, checking that the launch count and the sound
 * flag come back from that record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 2: the jar opened in the phone starts CE.CEMidlet, whose GameCanvas runs frames. */
public class StartTest {
    @Test
    public void midletShowsGameCanvasAndRunsFrames() throws Exception {
        Phone.start();
        assertEquals("CE.CEMidlet", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertTrue(Phone.cls("unnamed.GameCanvas").isInstance(Phone.display().getCurrent()));
        final long first = ((Number) Phone.get("unnamed.GameCanvas", "paintCount")).longValue();
        Phone.waitFor("frames", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Number) Phone.get("unnamed.GameCanvas", "paintCount")).longValue() > first + 5;
            }
        });

        // The start reads the options record that quit saved: the sound flag and the launch count.
        Object canvas = Phone.display().getCurrent();
        // The stored launch count of 5 comes back as 6, so each load counts one more launch.
        byte[] options = {0, 1, 0, 0, 0, 0, 0, 5};
        Phone.call(canvas, "saveRecord", new Object[] {"AppOptions", options});
        // Cleared so that the options come from the record just saved.
        Phone.field(canvas.getClass(), "appOptions").set(canvas, null);
        Phone.call(canvas, "initSaveData", new Object[0]);
        assertEquals(6, Phone.num(canvas, "launchCount"));
        assertTrue(((Boolean) Phone.call(canvas, "isSoundEnabled", new Object[0])).booleanValue());
    }
}
