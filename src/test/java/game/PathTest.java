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
            if (((short[]) Phone.get(enemies.elementAt(i), "stats"))[2] == 25) {
                v = enemies.elementAt(i);
            }
        }
        short[] vs = (short[]) Phone.get(v, "stats");
        assertEquals(10, vs[0]);
        assertEquals(11, vs[1]);
        byte[] walk = (byte[]) Phone.get("unnamed.GameScreen", "tileMap");
        int w = ((short[]) Phone.get("unnamed.ResourceLoader", "viewRect"))[10];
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
        while (Phone.state() != 3 && System.currentTimeMillis() < end) {
            assertTrue("on a wall at " + vs[0] + "," + vs[1], (walk[vs[0] + vs[1] * w] & 15) != 15);
            maxX = Math.max(maxX, vs[0]);
            Thread.sleep(5);
        }
        assertEquals("script done", 3, Phone.state());
        assertEquals(10, vs[0]);
        assertEquals(13, vs[1]);
        assertEquals("went round the wall's east end (x 15)", 16, maxX);
    }
}
