/*
 * Checks ResourceLoader's loaded state twice, once at the title and once in play, by reading its
 * static tables and calling methods on the loaded chunks. To check a chunk, the test asks it for
 * the sprite ids it uses and for its union bounds. Each id must name a loaded image with a
 * positive width, and the bounds must have a positive width and height. uiNeeded marks which UI
 * chunks were requested, dataSets holds the data sets, bindings points sprite sets at entries of
 * chunks, and regionTable points map regions at tile images. A second test calls
 * MonsterAi.splitString directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 8: the built data files, loaded by the game's own ResourceLoader on the way to the title and
 * to the first map, give every requested chunk, data set and image with a non-empty size.
 */
public class ResourcesTest {
    static final String RL = "unnamed.ResourceLoader";

    /** Every UI chunk the game has asked for is loaded, has a non-empty size and its images. */
    static int checkRequestedUi() throws Exception {
        // uiNeeded and uiChunks share indexes; only indexes with a positive uiNeeded value must be
        // loaded, and the rest are skipped.
        byte[] needed = (byte[]) Phone.get(RL, "uiNeeded");
        Object[] ui = (Object[]) Phone.get(RL, "uiChunks");
        int count = 0;
        for (int i = 0; i < needed.length; i++) {
            if (needed[i] > 0) {
                checkChunk("UI chunk " + i, ui[i]);
                count++;
            }
        }
        return count;
    }

    static void checkChunk(String what, Object chunk) throws Exception {
        assertNotNull(what + " loaded", chunk);
        int[] refs = (int[]) Phone.call(chunk, "collectSpriteIds", new Object[0]);
        for (int k = 0; k < refs.length; k++) {
            // Each id packs two 14-bit numbers, the image bank in bits 14-27 and the index in bits
            // 0-13: 0x4005 gives bank 1, index 5.
            checkImage(what, refs[k] >> 14 & 0x3FFF, refs[k] & 0x3FFF);
        }
        // The returned array is read as left, top, right, bottom, so width is r[2] - r[0] and
        // height r[3] - r[1].
        short[] r = (short[]) Phone.call(chunk, "computeUnionBounds", new Object[] {new Integer(0)});
        assertTrue(what + " has a width", r[2] - r[0] > 0);
        assertTrue(what + " has a height", r[3] - r[1] > 0);
    }

    static void checkImage(String what, int bank, int index) throws Exception {
        Object[][] images = (Object[][]) Phone.get(RL, "images");
        // images is indexed bank first, then index within the bank.
        Object img = images[bank][index];
        assertNotNull(what + ": image " + bank + "/" + index, img);
        assertTrue(what + ": image " + bank + "/" + index + " width",
                ((Integer) Phone.call(img, "getWidth", new Object[0])).intValue() > 0);
    }

    @Test
    public void titleAndFirstMapFindEveryRequestedChunkAndImage() throws Exception {
        Phone.toTitle();
        String[] names = (String[]) Phone.get(RL, "names");
        assertNotNull(names);
        // At least 12 names, and the first 12 must all be set.
        assertTrue(names.length >= 12);
        for (int i = 0; i < 12; i++) {
            assertNotNull("names[" + i + "]", names[i]);
        }
        assertNotNull(Phone.get(RL, "sectionTable"));
        byte[] uiNeeded = (byte[]) Phone.get(RL, "uiNeeded");
        // The title's rows (0) and intro (64) are among the chunks the title asked for.
        assertTrue(uiNeeded[0] > 0 && uiNeeded[64] > 0);
        checkRequestedUi();

        Phone.press(Phone.FIRE);
        Phone.waitPlay(30000);
        // Play asks for its HUD and dialog chunks (56 bubbles, 60 status).
        uiNeeded = (byte[]) Phone.get(RL, "uiNeeded");
        assertTrue(uiNeeded[56] > 0 && uiNeeded[60] > 0);
        checkRequestedUi();

        Vector[] sets = (Vector[]) Phone.get(RL, "dataSets");
        // Sets 0 to 7 must all exist; in each, the first byte of row 0 must be 0, and there must
        // be more than 3 rows.
        for (int i = 0; i <= 7; i++) {
            assertNotNull("data set " + i, sets[i]);
            assertEquals("data set " + i + " read", 0, ((byte[]) sets[i].elementAt(0))[0]);
            assertTrue("data set " + i + " has rows", sets[i].size() > 3);
        }

        // The loaded group must be the one GameScreen asked for.
        assertEquals(Phone.num("unnamed.GameScreen", "pendingMapId"), Phone.num(RL, "currentGroup"));
        short[][] bindings = (short[][]) Phone.get(RL, "bindings");
        Object[] chunks = (Object[]) Phone.get(RL, "chunks");
        assertTrue("the hero's sprite set is bound", bindings[1].length > 0);
        // Only binding groups 0 and 1 are checked; a negative entry names no chunk and is skipped.
        for (int g = 0; g < 2; g++) {
            for (int j = 0; j < bindings[g].length; j++) {
                if (bindings[g][j] >= 0) {
                    checkChunk("sprite set " + bindings[g][j], chunks[bindings[g][j]]);
                }
            }
        }
        // The map's tile images.
        short[][] regions = (short[][]) Phone.get(RL, "regionTable");
        assertNotNull(regions);
        for (int i = 0; i < regions.length; i++) {
            // Column 0 of each region row is an image bank and the later columns are image indexes
            // in it; a negative bank or index is skipped.
            for (int j = 1; j < regions[i].length; j++) {
                if (regions[i][0] >= 0 && regions[i][j] >= 0) {
                    checkImage("map region " + i, regions[i][0], regions[i][j]);
                }
            }
        }
    }

    /** The data's texts and lists are split by MonsterAi.splitString: empty pieces keep their place. */
    @Test
    public void splitKeepsEmptyPieces() throws Exception {
        Phone.start();
        String[] parts = (String[]) Phone.call(Phone.cls("unnamed.MonsterAi"), "splitString",
                new Object[] {"\\5\\\\7", new Character('\\')});
        assertEquals("[, 5, , 7]", java.util.Arrays.asList(parts).toString());
    }
}
