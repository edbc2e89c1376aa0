package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 9: the start, the title menu and its screens, and Exit, played through the keys. */
public class TitleMenuTest {
    static void waitScreen(final int kind) throws Exception {
        Phone.waitFor("screen " + kind, 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("unnamed.GameScreen", "screenKind") == kind;
            }
        });
    }

    @Test
    public void helpOpensAndReturnsThenExitEndsTheMidlet() throws Exception {
        Phone.toTitle();
        // The sound row chosen at the prompt (row 1: volume 90) switched the sound on.
        assertEquals(90, Phone.num("unnamed.GameScreen", "volume"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, Phone.num("unnamed.GameScreen", "selectedRow"));
        Phone.press(Phone.FIRE);
        waitScreen(4);
        Phone.press(Phone.RIGHT_SOFT);
        waitScreen(0);

        for (int i = 0; i < 7 && Phone.num("unnamed.GameScreen", "selectedRow") != 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(6, Phone.num("unnamed.GameScreen", "selectedRow"));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object canvas = Phone.canvas();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != null
                        && !"CE.CEMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
            }
        });
        assertFalse(midlet == MIDletBridge.getCurrentMIDlet());
        // GameCanvas.quit() ran: it saves the options record before destroying the MIDlet.
        assertTrue(((Boolean) Phone.get(canvas, "exiting")).booleanValue());
    }
}
