/*
 * Hides the game canvas behind another screen, then checks three things: the game enters the pause
 * phase, keys other than '*' leave it paused, and '*' resumes play on the same hero object without
 * passing through any other phase.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Issue 9: hiding the canvas pauses the game (phase 8); '*' resumes the phase it was in. */
public class PauseTest {
    /**
     * setCurrent may take effect later, so this waits until the display reports d as current.
     */
    static void show(final Displayable d) throws Exception {
        Phone.display().setCurrent(d);
        Phone.waitFor("the screen to change", 3000, new Phone.Check() {
            public boolean ok() {
                return Phone.display().getCurrent() == d;
            }
        });
    }

    @Test
    public void hiddenCanvasPausesAndStarResumesPlay() throws Exception {
        Phone.newGame();
        Displayable canvas = Phone.display().getCurrent();
        // Another screen over the game (as an incoming call does) hides the canvas.
        show(new Form("call"));
        Phone.waitPhase(8, 3000);
        show(canvas);
        // Showing the canvas again and other keys keep the pause; only '*' ends it.
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(8, Phone.phase());
        Object hero = Phone.hero();
        // '*' goes straight back to play: no map reload (loader phase 1) on the way.
        Phone.display().keyPressed(Phone.STAR);
        // Samples the phase every 10 ms for about half a second while '*' is held; any phase other
        // than 8 or 7 fails at once.
        for (int i = 0; i < 50; i++) {
            int p = Phone.phase();
            assertTrue("phase " + p + " after '*'", p == 8 || p == 7);
            Thread.sleep(10);
        }
        Phone.display().keyReleased(Phone.STAR);
        Phone.waitPlay(1000);
        // assertSame checks identity, so the hero must be the very object held before the pause,
        // not one built again.
        assertSame(hero, Phone.hero());
    }
}
