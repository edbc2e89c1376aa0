package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 10: stepping on the village's exit cell goes through state 6 (leave events, initMap, fade
 * and wipe) to the forest, map 7, and the forest's exit leads back to map 5.
 */
public class MapChangeTest {
    static int map() throws Exception {
        return Phone.num("unnamed.ResourceLoader", "currentGroup");
    }

    static short[] cell() throws Exception {
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        return new short[] {s[0], s[1]};
    }

    /** Holds the key until the map has changed to m, then waits for play. */
    static void walkTo(int key, final int m) throws Exception {
        Phone.display().keyPressed(key);
        try {
            Phone.waitFor("map " + m, 10000, () -> map() == m);
        } finally {
            Phone.display().keyReleased(key);
        }
        Phone.waitPlay(20000);
    }

    @Test
    public void exitCellsLeadToTheForestAndBack() throws Exception {
        Phone.newGame();
        assertEquals(5, map());
        // The village exit is at (22,14); its cell table's leave event (trigger 3) writes 2.
        int k = ((byte[][]) Phone.get("unnamed.GameScreen", "tileCodes"))[14][22] & 0xff;
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        p[0] = 20 * 16 + 8;
        p[1] = 14 * 16 + 8;
        s[0] = 20;
        s[1] = 14;

        walkTo(Phone.RIGHT, 7);
        assertEquals("leave event ran in state 6", 2, ((byte[][]) Phone.get("unnamed.ScriptRunner", "cellValues"))[5][k]);
        assertEquals(3, cell()[0]);
        assertEquals(15, cell()[1]);

        // The forest's exit is two cells to the left, at (1,15).
        walkTo(Phone.LEFT, 5);
        assertEquals(20, cell()[0]);
        assertEquals(15, cell()[1]);
    }
}
