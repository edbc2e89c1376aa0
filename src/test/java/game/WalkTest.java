/*
 * Starts a new game and checks that arrows and digit keys each move the hero, then that the view
 * scrolls and that a wall stops him. step reads the position before and after holding a key for
 * 300 ms, plus a 200 ms pause, and compares only the sign of each axis change, so walking speed
 * does not matter.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issues 3, 5 and 10: New game reaches the first map; each arrow and its digit key moves the hero
 * the way its name says (through GameCanvas's key handling), the view follows him, and a wall
 * stops him.
 */
public class WalkTest {
    static short[] pos() throws Exception {
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        // Copied because the array belongs to the hero and keeps changing as he moves; the copy
        // keeps the "before" values.
        return new short[] {p[0], p[1]};
    }

    static void step(int key, int dx, int dy) throws Exception {
        short[] a = pos();
        Phone.hold(key, 300);
        Thread.sleep(200);
        short[] b = pos();
        assertEquals("x sign after key " + key, dx, Integer.signum(b[0] - a[0]));
        assertEquals("y sign after key " + key, dy, Integer.signum(b[1] - a[1]));
    }

    @Test
    public void keysWalkTheHeroAndWallsStopHim() throws Exception {
        Phone.newGame();
        assertEquals(5, Phone.num("unnamed.ResourceLoader", "currentGroup"));
        step(Phone.RIGHT, 1, 0);
        step(Phone.LEFT, -1, 0);
        step(Phone.DOWN, 0, 1);
        step(Phone.UP, 0, -1);
        step('6', 1, 0);
        step('4', -1, 0);
        step('8', 0, 1);
        step('2', 0, -1);
        // The view follows: walking right past half a screen scrolls the map.
        Phone.hold(Phone.RIGHT, 3000);
        // A negative viewRect[6] after 3 s of walking right shows that the map scrolled.
        assertTrue("view scrolled", ((short[]) Phone.get("unnamed.ResourceLoader", "viewRect"))[6] < 0);
        // Walking left for long ends at the map's wall border (cells are 16 px, the wall is column 0).
        Phone.hold(Phone.LEFT, 6000);
        // Six seconds of walking left are taken to reach the wall; 600 ms more must leave x
        // unchanged.
        short[] a = pos();
        Phone.hold(Phone.LEFT, 600);
        short[] b = pos();
        assertEquals(a[0], b[0]);
        // An x of 16 px or more means the hero is outside the wall column 0.
        assertTrue("stopped right of the wall column, x=" + b[0], b[0] >= 16);
    }
}
