/*
 * Moves the hero between map 5 and map 7 by placing it beside an exit and holding a direction key.
 * It checks the arrival cells and that the village exit's leave event wrote its value. The other
 * tests call Scene and ImageEffect drawing methods directly on prepared fields, then compare
 * pixels, recorded draw calls or the buffer width. Every test starts from MenuScreensTest.toPlay,
 * which keeps one game running across tests, so each test puts back what it changes: held keys,
 * markers and the view width.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issues 10 and 25: stepping on the village's exit cell goes through state 6 (leave events,
 * initMap, fade and wipe) to the forest, map 7, and the forest's exit leads back to map 5. The
 * map's drawing parts (the minimap markers, the map buffer's size, the entry effect's turn) are
 * called directly.
 */
public class MapChangeTest {
    static int map() throws Exception {
        return Phone.num("unnamed.ResourceLoader", "currentGroup");
    }

    static short[] cell() throws Exception {
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        // Copies the cell column and row, so later moves cannot change a value already read.
        return new short[] {s[0], s[1]};
    }

    /** Holds the key until the map has changed to m, then waits for play. */
    static void walkTo(int key, final int m) throws Exception {
        Phone.display().keyPressed(key);
        try {
            Phone.waitFor("map " + m, 10000, () -> map() == m);
        } finally {
            // Released even when the wait fails, so no key stays held for the next test.
            Phone.display().keyReleased(key);
        }
        Phone.waitPlay(20000);
    }

    @Test
    public void exitCellsLeadToTheForestAndBack() throws Exception {
        MenuScreensTest.toPlay();
        assertEquals(5, map());
        // The village exit is at (22,14); its cell table's leave event (trigger 3) writes 2.
        int k = ((byte[][]) Phone.get("unnamed.GameScreen", "tileCodes"))[14][22] & 0xff;
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        // Pixel position and cell are set together: cell (20,14) has its centre at 20 * 16 + 8 =
        // 328 and 14 * 16 + 8 = 232, two cells left of the exit.
        p[0] = 20 * 16 + 8;
        p[1] = 14 * 16 + 8;
        s[0] = 20;
        s[1] = 14;

        walkTo(Phone.RIGHT, 7);
        // Checked only after arrival, so the value must already be written by the time map 7
        // plays.
        assertEquals("leave event ran in state 6", 2, ((byte[][]) Phone.get("unnamed.ScriptRunner", "cellValues"))[5][k]);
        assertEquals(3, cell()[0]);
        assertEquals(15, cell()[1]);

        // The forest's exit is two cells to the left, at (1,15).
        walkTo(Phone.LEFT, 5);
        assertEquals(20, cell()[0]);
        assertEquals(15, cell()[1]);
    }

    @Test
    public void theEntryEffectTurnsByTheAngleOfItsSwingPeak() throws Exception {
        MenuScreensTest.toPlay();
        String e = "unnamed.ImageEffect";
        int w = 100;
        int[] src = new int[w * w];
        for (int i = 0; i < src.length; i++) {
            // Rows 26 to 74 are red (|row - 50| < 25); the rest are green.
            src[i] = Math.abs(i / w - w / 2) < 25 ? 0xffff0000 : 0xff00ff00; // a red band across the middle
        }
        String[] names = {"width", "height", "originX", "originY", "centerX", "centerY"};
        // originX and originY are given as w << 15, while the centre is given in plain pixels.
        int[] values = {w, w, w << 15, w << 15, w / 2, w / 2};
        for (int i = 0; i < names.length; i++) {
            Phone.set(e, names[i], Integer.valueOf(values[i]));
        }
        Phone.set(e, "srcPixels", src);
        Phone.set(e, "outPixels", new int[w * w + w + 1]);
        Class c = Phone.cls(e);
        Phone.call(c, "start", new Object[0]);
        // Angle offset 1, no zoom swing, one step: the swing's peak, angle 6 * 4096, which is
        // 1.91 half turns (12865 each), a turn less 16 degrees.
        Phone.call(c, "configure", new Object[] {Boolean.FALSE, 1, 1, 1, 1, 4});
        // Its return value is ignored; the turned image is read from outPixels after this call.
        Phone.call(c, "isFinished", new Object[0]);
        // Fetched before releaseBuffers, so the test keeps the array whatever that call does to
        // the field.
        int[] out = (int[]) Phone.get(e, "outPixels");
        Phone.call(c, "releaseBuffers", new Object[0]);
        // Index 50 * 100 + 90 is row 50, column 90. The point (40,0) from the centre, turned 16
        // degrees, lands about 11 rows off the middle, inside the band's 24 rows either side.
        assertEquals("40 px right of the centre, still in the band", 0xffff0000, out[w / 2 * w + w / 2 + 40]);
    }

    @Test
    public void theMinimapShowsEveryMarker() throws Exception {
        MenuScreensTest.toPlay();
        Phone.press(Phone.LEFT_SOFT); // a menu screen, over which play draws no HUD of its own
        Phone.waitFor("a menu screen", 5000, () -> Phone.state() == 8);
        short[] kept = (short[]) Phone.get("unnamed.Scene", "markers");
        // Three x,y pairs; only two dots are expected, so the pair starting at 999 must draw none.
        Phone.set("unnamed.Scene", "markers", new short[] {2, 3, 4, 5, 999, 0});
        Phone.Recorder g = new Phone.Recorder();
        try {
            Phone.call(Phone.cls("unnamed.Scene"), "drawHud", new Object[] {g});
        } finally {
            // Restored, and the screen closed, in finally, so a failing draw leaves the shared
            // game as it was.
            Phone.set("unnamed.Scene", "markers", kept);
            Phone.press(Phone.RIGHT_SOFT);
        }
        int blue = 0;
        for (int i = 0; i < g.drawn.size(); i++) {
            blue += ((String) g.drawn.elementAt(i)).startsWith("rect ff ") ? 1 : 0;
        }
        assertEquals("a dot for each marker but the 999 one", 2, blue);
    }

    @Test
    public void theMapBufferFollowsANewViewSizeInTheSameMode() throws Exception {
        MenuScreensTest.toPlay();
        String s = "unnamed.Scene";
        int width = Phone.num(s, "viewWidth"), buffer = Phone.num(s, "bufferWidth");
        // The current mode, tile and map values are passed back unchanged; only the view width, at
        // index 1, differs.
        Object[] args = {Phone.get(s, "currentMode"), Short.valueOf((short) (width - 32)), Phone.get(s, "viewHeight"),
                Integer.valueOf(Phone.num(s, "tileWidth")), Integer.valueOf(Phone.num(s, "tileHeight")), Phone.get(s, "mapPixelWidth"),
                Phone.get(s, "mapPixelHeight"), Phone.get(s, "mapRows"), Phone.get(s, "mapCols")};
        Phone.call(Phone.cls(s), "switchMode", args);
        assertEquals(buffer - 32, Phone.num(s, "bufferWidth"));
        // Switching back to the old width checks the reverse change and leaves the shared game's
        // view as before.
        args[1] = Short.valueOf((short) width);
        Phone.call(Phone.cls(s), "switchMode", args);
        assertEquals(buffer, Phone.num(s, "bufferWidth"));
    }
}
