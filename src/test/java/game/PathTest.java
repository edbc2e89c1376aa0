/*
 * Checks that a scripted NPC move routes around a wall, then checks ResourceLoader's cell/screen
 * conversion on a staggered layout. The villager is picked from GameScreen's enemies by stats[2]
 * == 25, and the hero walks into him to start the script (state 4). His live stats array is then
 * polled until state returns to 3, asserting on every poll that his cell is not a wall and
 * tracking the furthest east x reached. The second part sets layout[0] to 5 for a moment,
 * round-trips cells through toScreen and toCell, and restores the layout in finally.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issues 7 and 10: touching the villager runs his scripted move (script op 4 -> ScriptRunner's
 * runEffect -> GameScreen.moveActor -> PathFinder -> Actor's waypoint action 3). A wall segment
 * lies between him and his goal: he walks around it, arrives, and never stands on a wall cell.
 */
public class PathTest {
    @Test
    public void villagerWalksAroundTheWall() throws Exception {
        Phone.newGame();
        Vector enemies = (Vector) Phone.get("unnamed.GameScreen", "enemies");
        Object v = null;
        for (int i = 0; i < enemies.size(); i++) {
            // If several actors have id 25 the last one wins; with no match v stays null and the
            // stats read below fails.
            if (((short[]) Phone.get(enemies.elementAt(i), "stats"))[2] == 25) {
                v = enemies.elementAt(i);
            }
        }
        // vs is the villager's own stats array, read on every poll below, so it follows his moves
        // as they happen.
        short[] vs = (short[]) Phone.get(v, "stats");
        assertEquals(10, vs[0]);
        assertEquals(11, vs[1]);
        byte[] walk = (byte[]) Phone.get("unnamed.GameScreen", "tileMap");
        // viewRect[10] serves as the map width in cells: tileMap is row-major, so cell (x,y) sits
        // at x + y*w.
        int w = ((short[]) Phone.get("unnamed.ResourceLoader", "viewRect"))[10];
        // The low 4 bits of a tileMap byte are 15 on a wall cell; cell (10,12) lies between his
        // start (10,11) and goal (10,13).
        assertEquals("wall between start and goal", 15, walk[10 + 12 * w] & 15);

        // The hero walks down into him from (10,9).
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        p[0] = 10 * 16 + 8;
        p[1] = 9 * 16 + 8;
        s[0] = 10;
        s[1] = 9;
        Phone.display().keyPressed(Phone.DOWN);
        try {
            Phone.waitFor("the script", 5000, () -> Phone.state() == 4);
        } finally {
            Phone.display().keyReleased(Phone.DOWN);
        }

        int maxX = 0;
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 s, and maxX keeps the furthest east cell seen on any poll.
        while (Phone.state() != 3 && System.currentTimeMillis() < end) {
            assertTrue("on a wall at " + vs[0] + "," + vs[1], (walk[vs[0] + vs[1] * w] & 15) != 15);
            maxX = Math.max(maxX, vs[0]);
            Thread.sleep(5);
        }
        assertEquals("script done", 3, Phone.state());
        assertEquals(10, vs[0]);
        assertEquals(13, vs[1]);
        // Reaching x 16 shows the route passed the wall's east end at x 15, not its west side.
        assertEquals("went round the wall's east end (x 15)", 16, maxX);

        // On a staggered map (kind 5) toScreen shifts even rows half a cell right; toCell takes a
        // point 2 px inside a cell's left edge back to that cell on both kinds of row.
        byte[] layout = (byte[]) Phone.get("unnamed.ResourceLoader", "layout");
        Class rl = Phone.cls("unnamed.ResourceLoader");
        byte kind = layout[0];
        layout[0] = 5;
        try {
            for (int row = 4; row <= 5; row++) {
                // toScreen takes cell x, cell y and an output array and returns pixel coordinates;
                // rows 4 and 5 cover one even and one odd row.
                short[] c = (short[]) Phone.call(rl, "toScreen", new Object[] {3, row, new short[2]});
                short[] cell = (short[]) Phone.call(rl, "toCell",
                        new Object[] {c[0] - (layout[10] >> 1) + 2, c[1], new short[2], Boolean.TRUE});
                assertEquals("row " + row, 3, cell[0]);
                assertEquals(row, cell[1]);
            }
        } finally {
            // Restored in finally so later tests in the same JVM see the real layout kind even
            // after a failed assertion.
            layout[0] = kind;
        }
    }
}
