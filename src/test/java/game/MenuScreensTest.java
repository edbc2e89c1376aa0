/*
 * Plays each in-game menu screen through key presses on one shared game. The hero is prepared by
 * reflection, and the results are read from hero fields, bag vectors and ScreenManager state. The
 * helpers follow a set order: toPlay reaches play, openScreen opens screen 0 and steps to another,
 * waitDialogs and closeNotice wait for dialogs and notices, and close returns to play. Each test
 * therefore leaves play reachable for the next. The last tests build GridMenu, Sprite, DrawCommand
 * and Scene2 objects directly and compare the strings a Phone.Recorder logged for their draw
 * calls.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Issues 13 and 25: the in-game menu screens (left soft key in play, '7'/'9' between them), each
 * main action played through the keys. Reflection only sets up the hero (points, soul, level, bag
 * items through the game's own addItem) and reads the results. The menus' parts (GridMenu, a
 * Scene2 tile box, a DrawCommand line) are also built and drawn on a Phone.Recorder.
 */
public class MenuScreensTest {
    /**
     * The key codes are the characters themselves.
     */
    static final int KEY7 = '7', KEY9 = '9';
    /**
     * Set by the first toPlay in the run. Later calls, from any test class, reuse that game
     * instead of starting another.
     */
    static boolean started;

    static void toPlay() throws Exception {
        if (!started) {
            Phone.newGame();
            started = true;
        }
        // Presses RIGHT_SOFT up to four times while phase is 7 and state is not 3, closing
        // whatever a failed test left open. The bound keeps a stuck screen from looping forever.
        for (int i = 0; i < 4 && Phone.phase() == 7 && Phone.state() != 3; i++) {
            Phone.press(Phone.RIGHT_SOFT); // what a failed test left open
        }
        // Phase 6 is where quitAsksAndReturnsToTheTitle and DeathTest end.
        if (Phone.phase() == 6) {
            Phone.press(Phone.FIRE); // the title after a quit: New game again
        }
        Phone.waitPlay(30000);
    }

    static int hero(String name) throws Exception {
        return Phone.num(Phone.hero(), name);
    }

    static void setHero(String name, Object value) throws Exception {
        Object h = Phone.hero();
        // Writes the field by reflection, so value must be a wrapper the field accepts. That is
        // why callers pass Short for short fields and Integer for int fields, since an Integer
        // cannot be narrowed into a short.
        Phone.field(h.getClass(), name).set(h, value);
    }

    static void addItem(int id, int kind) throws Exception {
        // Goes through the hero's own addItem, with kind passed as a byte. The gem tests expect
        // kind 8 items to land in the quests vector.
        Phone.call(Phone.hero(), "addItem", new Object[] {Short.valueOf((short) id), Byte.valueOf((byte) kind), Boolean.FALSE, null});
    }

    static Vector bag(String name) throws Exception {
        return (Vector) Phone.get(Phone.hero(), name);
    }

    static int id(Object unit) throws Exception {
        // stats[0] holds the id the tests compare.
        return ((short[]) Phone.get(unit, "stats"))[0];
    }

    static void waitScreen(final int id) throws Exception {
        Phone.waitFor("menu screen " + id, 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                // The screen id alone is not enough: state 8 and ScreenManager phase 1 must also
                // hold before the wait ends.
                return Phone.state() == 8 && Phone.num("unnamed.ScreenManager", "screenId") == id
                        && Phone.num("unnamed.ScreenManager", "phase") == 1;
            }
        });
    }

    /** Opens screen 0 with the left soft key, then steps with '9' (or '7') to the screen. */
    static void openScreen(int key, int steps, int id) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        waitScreen(0);
        for (int i = 0; i < steps; i++) {
            // '9' counts up from screen 0 and '7' counts down with wrap-around: one '7' step
            // reaches 6 and two reach 5.
            Phone.press(key);
        }
        waitScreen(id);
    }

    static void waitDialogs(final int depth) throws Exception {
        Phone.waitFor(depth + " menu dialogs", 3000, new Phone.Check() {
            public boolean ok() throws Exception {
                // stackDepth counts the dialogs open over the screen; 0 means all are closed.
                return Phone.num("unnamed.ScreenManager", "stackDepth") == depth;
            }
        });
    }

    /** A script notice over the menu (state 5): read it, FIRE closes it. */
    static void closeNotice() throws Exception {
        Phone.waitFor("the notice", 3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.state() == 5;
            }
        });
        Phone.press(Phone.FIRE);
        // The screen id is read after FIRE, so the wait is for whichever screen the notice lay
        // over.
        waitScreen(Phone.num("unnamed.ScreenManager", "screenId"));
    }

    static void close() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(5000);
    }

    @Test
    public void statusSpendsPointsAndTheStatsFollow() throws Exception {
        toPlay();
        // Two points pay for exactly the two bar presses below, ending at 0.
        setHero("points", Short.valueOf((short) 2));
        int stamina = hero("speedBase"), hp = hero("maxHpCap"), armor = hero("defense");
        int strength = hero("speedBonus"), attack = hero("evasion"), power = hero("stamina");
        Phone.press(Phone.LEFT_SOFT);
        waitScreen(0);
        Phone.press(Phone.DOWN); // from the pet bar to the point bar (stamina)
        Phone.press(Phone.FIRE);
        // One stamina point adds 1 to speedBase, maxHpCap and defense. One strength point adds 1
        // to speedBonus and stamina and 6 to evasion.
        assertEquals(stamina + 1, hero("speedBase"));
        assertEquals(hp + 1, hero("maxHpCap"));
        assertEquals(armor + 1, hero("defense"));
        assertEquals(1, hero("points"));
        Phone.press(Phone.DOWN); // strength
        Phone.press(Phone.FIRE);
        assertEquals(strength + 1, hero("speedBonus"));
        assertEquals(attack + 6, hero("evasion"));
        assertEquals(power + 1, hero("stamina"));
        assertEquals(0, hero("points"));
        close();
    }

    @Test
    public void equipSwapsTheItemAndTheStatsFollowButNotBelowItsLevel() throws Exception {
        toPlay();
        // Level 1 is below the new sword's level 2, so the first equip is refused.
        setHero("levelTier", Short.valueOf((short) 1));
        addItem(6, 0); // a level-2 sword; the hero wears sword 0 (level 1)
        Object worn = ((Vector) bag("items")).elementAt(0);
        int stamina = hero("speedBase"), strength = hero("speedBonus"), attack = hero("evasion");
        openScreen(KEY9, 1, 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // the tabs (equipment)
        Phone.press(Phone.RIGHT); // the bag grid
        Phone.press(Phone.FIRE);
        waitDialogs(1);
        Phone.press(Phone.FIRE); // "thiết bị": equip
        closeNotice(); // level too low
        // The same object is still in slot 0 and speedBase is unchanged, so the refusal changed
        // nothing.
        assertTrue(worn == bag("items").elementAt(0));
        assertEquals(stamina, hero("speedBase"));

        setHero("levelTier", Short.valueOf((short) 2));
        // The cursor is still on the new sword in the bag, so FIRE reopens its dialog.
        Phone.press(Phone.FIRE);
        waitDialogs(1);
        Phone.press(Phone.FIRE);
        waitDialogs(0);
        assertEquals(6, id(bag("items").elementAt(0)));
        // The old sword moves into the skills vector once the new one is worn.
        assertTrue(bag("skills").contains(worn)); // swapped into the bag
        assertEquals(stamina + 1, hero("speedBase"));
        assertEquals(strength + 1, hero("speedBonus"));
        assertEquals(attack + 6, hero("evasion"));

        // The old sword's sockets shown from the bag, then two gems set in turn into the worn
        // sword's socket: the socket's tooltip reads the worn sword, and the second gem's bonus
        // takes the first's place in the sword.
        Phone.press(Phone.FIRE);
        waitDialogs(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "kiểm tra"
        Phone.press(Phone.RIGHT_SOFT);
        addItem(2, 8);
        addItem(3, 8);
        Object sword = bag("items").elementAt(0);
        // A copy, since values is changed in place when gems are set.
        short[] values = (short[]) ((short[]) Phone.get(sword, "values")).clone();
        // Cleared so that any paint error during the gem steps shows up in the last assertion.
        Phone.set("unnamed.GameCanvas", "lastError", "");
        Phone.press(Phone.DOWN); // the tabs
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.DOWN); // the gem tab, which the tabs keep
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            waitDialogs(1);
            Phone.press(Phone.FIRE); // "Khảm"
            Phone.press(Phone.FIRE); // the worn sword: its socket
            Phone.press(Phone.FIRE);
            waitDialogs(1);
            Phone.press(Phone.FIRE); // "Khảm"
            waitDialogs(0);
        }
        // Expected result: one bonus, cooldowns[0], added to the value at 3 + targets[0]. With
        // targets[0] = 2, for example, only values[5] grows; a bonus added twice would show as
        // double.
        values[3 + ((short[]) Phone.get(sword, "targets"))[0]] += ((short[]) Phone.get(sword, "cooldowns"))[0];
        assertArrayEquals(values, (short[]) Phone.get(sword, "values"));
        assertEquals("no paint failed", "", Phone.get("unnamed.GameCanvas", "lastError"));
        close();
    }

    @Test
    public void theTeleportScrollIsRefusedOnAForbiddenMapAndLeadsToTheTown() throws Exception {
        toPlay();
        addItem(2, 7); // the teleport scroll (to map 52)
        int map = Phone.num("unnamed.GameScreen", "pendingMapId");
        // The real map id is kept so it can be restored before the second use.
        Phone.set("unnamed.GameScreen", "pendingMapId", Byte.valueOf((byte) 4)); // a map that forbids it
        openScreen(KEY9, 1, 1);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN); // the tabs, then tab 2 (tools)
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        waitDialogs(1);
        Phone.press(Phone.FIRE); // "sử dụng"
        closeNotice();
        // Still in phase 7 with pendingMapId 4: the refused scroll moved the hero nowhere.
        assertEquals(7, Phone.phase());
        assertEquals(4, Phone.num("unnamed.GameScreen", "pendingMapId"));
        Phone.set("unnamed.GameScreen", "pendingMapId", Byte.valueOf((byte) map));
        Phone.press(Phone.FIRE); // "sử dụng" again, on the village: to the town
        Phone.waitPlay(20000);
        assertEquals(52, Phone.num("unnamed.ResourceLoader", "currentGroup"));
    }

    @Test
    public void aSkillTierRisesWhenTheSoulSufficesAndIsPaid() throws Exception {
        toPlay();
        // 150 soul pays tier 0's cost of 100 but not the next level's 200.
        setHero("soul", Integer.valueOf(150));
        int tier = ((short[]) Phone.get(Phone.hero(), "tierLevels"))[0];
        openScreen(KEY9, 2, 2);
        Phone.press(Phone.FIRE); // group tab -> its tiers
        Phone.press(Phone.FIRE); // tier 0 costs 100 at level 0
        assertEquals(tier + 1, ((short[]) Phone.get(Phone.hero(), "tierLevels"))[0]);
        // 150 - 100 = 50.
        assertEquals(50, hero("soul"));
        Phone.press(Phone.FIRE); // the next level costs 200: refused
        assertEquals(tier + 1, ((short[]) Phone.get(Phone.hero(), "tierLevels"))[0]);
        assertEquals(50, hero("soul"));
        // Past the right column the next group opens: its first tier is 9 and its text shows.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("unnamed.ScreenManager", "group"));
        String[] texts = (String[]) Phone.get(Phone.hero(), "levelTexts");
        Object panel = Phone.call(Phone.cls("unnamed.ScreenManager"), "getPanel", new Object[] {Integer.valueOf(0)});
        // findItem(1, panel) on panel 0 gives the detail box whose first wrapped line must be
        // levelTexts[9], group 1's first tier.
        Object detail = Phone.call(Phone.cls("unnamed.ScreenManager"), "findItem", new Object[] {Integer.valueOf(1), panel});
        assertEquals(texts[9], ((String[]) Phone.get(detail, "wrappedLines"))[0]);
        close();
    }

    @Test
    public void twoEqualGemsWithTheLuckStoneFuseIntoTheNextGem() throws Exception {
        toPlay();
        // A live reference: its size follows the bag as items are added and removed.
        Vector gems = bag("quests");
        int before = gems.size();
        addItem(10, 8); // the luck stone: the roll always succeeds
        addItem(2, 8);
        addItem(2, 8); // gem 2 alone succeeds 75% of the time
        openScreen(KEY7, 2, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // the gem grid
        Phone.press(Phone.FIRE); // luck stone -> its place
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // two gems 2; the cursor goes to "combine"
        short[] places = (short[]) Phone.get(Phone.hero(), "equipped");
        // equipped holds the two gems in places 0 and 1 and the luck stone in place 2.
        assertEquals(2, places[0]);
        assertEquals(2, places[1]);
        assertEquals(10, places[2]);
        // Back to the size before the three addItem calls, because placing an item takes it out of
        // the bag.
        assertEquals(before, gems.size());
        Phone.press(Phone.FIRE);
        // The three placed items are used up and one gem 3 is added, so the size is before + 1.
        assertEquals(before + 1, gems.size());
        assertEquals(3, id(gems.lastElement()));
        close();
        // The back key clears the used places too, so opening the screen again gives none back.
        openScreen(KEY7, 2, 5);
        assertEquals(before + 1, gems.size());
        close();
    }

    @Test
    public void quitAsksAndReturnsToTheTitle() throws Exception {
        toPlay();
        openScreen(KEY7, 1, 6);
        // Three DOWNs reach the quit entry.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitDialogs(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "Hủy bỏ": stays
        waitDialogs(0);
        assertEquals(7, Phone.phase());
        // FIRE on the same entry opens the dialog again, and this time its first choice is taken.
        Phone.press(Phone.FIRE);
        waitDialogs(1);
        Phone.press(Phone.FIRE); // "Chắc chắn"
        Phone.waitPhase(6, 10000);
    }

    /** An unfocused item grid (type 3) at the origin with overlays on (drawFlags 4), no items. */
    static Object grid(int rows, int cols, int viewRows, int viewCols) throws Exception {
        // Width and height are 22 px per visible column and 21 px per visible row, the cell size
        // the drawing tests count with.
        Object m = Phone.make("unnamed.GridMenu", new Object[] {0, 0, 22 * viewCols, 21 * viewRows, Byte.valueOf((byte) 4), 3, Boolean.FALSE});
        // The view can be smaller than the grid (viewRows, viewCols after rows, cols), as the
        // tests below need.
        Phone.call(m, "setGrid", new Object[] {rows, cols, viewRows, viewCols, 0, 0});
        // An empty vector that theItemGridDrawsEachItemInTheCellItsIndexNames fills afterwards.
        Phone.call(m, "setItems", new Object[] {new Vector()});
        return m;
    }

    @Test
    public void rightStopsAtTheGridEndWhenTheCellsPastTheViewAreOff() throws Exception {
        Phone.start();
        Object menu = grid(1, 4, 1, 2);
        Phone.call(menu, "restoreCursor", new Object[0]);
        Phone.field(menu.getClass(), "cursorCol").set(menu, 1); // the view's right column
        boolean[] row = ((boolean[][]) Phone.get(menu, "cellEnabled"))[0];
        // Columns 2 and 3, both past the two-column view, are disabled.
        row[2] = row[3] = false;
        // moveRight returns TRUE even though the cursor stays at column 1, the last enabled cell.
        assertEquals(Boolean.TRUE, Phone.call(menu, "moveRight", new Object[0]));
        assertEquals(1, Phone.num(menu, "cursorCol"));
    }

    @Test
    public void everyOverlayIsDrawn() throws Exception {
        toPlay();
        Object menu = grid(1, 1, 1, 1);
        Vector overlays = (Vector) Phone.get(menu, "overlays");
        for (int i = 0; i < 2; i++) {
            // Overlays are stored as pairs: a byte 6 followed by a Sprite.
            overlays.addElement(Byte.valueOf((byte) 6));
            overlays.addElement(Phone.make("unnamed.Sprite", new Object[] {40 * i, 100, 30, 20, 0}));
        }
        Phone.Recorder g = new Phone.Recorder();
        Phone.call(menu, "draw", new Object[] {g});
        // The second pair's sprite, at x 40, must appear, so drawing does not stop after the first
        // pair.
        assertTrue(g.drawn.contains("rect ffffff 40,100"));
    }

    @Test
    public void theItemGridDrawsEachItemInTheCellItsIndexNames() throws Exception {
        toPlay();
        Object menu = grid(2, 4, 2, 2); // the view shows columns 0 and 1 of four
        // The same gem object is added five times, at indexes 0 to 4.
        Object gem = Phone.call(Phone.hero(), "createItem", new Object[] {Short.valueOf((short) 2), Byte.valueOf((byte) 8)});
        for (int i = 0; i < 5; i++) {
            ((Vector) Phone.get(menu, "items")).addElement(gem);
        }
        Phone.Recorder g = new Phone.Recorder();
        Phone.call(menu, "draw", new Object[] {g});
        // An item's icon goes 10 px into its 22x21 cell (the 8 px image centred there): item 4
        // in row 1, column 0; row 1, column 1 is index 5 and empty.
        assertTrue(g.drawn.contains("image 6,27"));
        assertFalse(g.drawn.contains("image 28,27"));
    }

    @Test
    public void aThickLineIsDrawnAsSideBySideCopiesAcrossIt() throws Exception {
        Phone.start();
        Object line = Phone.make("unnamed.DrawCommand", new Object[] {6});
        // dims {20, 0} puts the end 20 px right of the start, a horizontal line.
        Phone.field(line.getClass(), "dims").set(line, new short[] {20, 0});
        // Thickness 4 gives four copies, at offsets -2 to +1 from the given row.
        Phone.field(line.getClass(), "params").set(line, new byte[] {4});
        Phone.Recorder g = new Phone.Recorder();
        Phone.call(line, "draw", new Object[] {g, 100, 100});
        // Comparing the exact list also proves that nothing else is drawn.
        assertEquals(Arrays.asList(new String[] {"line 100,98,120,98", "line 100,99,120,99", "line 100,100,120,100",
                "line 100,101,120,101"}), g.drawn);
    }

    @Test
    public void aTileGridBoxDrawsItsRightAndBottomBorders() throws Exception {
        toPlay();
        Object box = Phone.make("unnamed.Scene2", new Object[] {0, 0, 40, 24, 0});
        Phone.call(box, "addTileGrid", new Object[] {48, 3, 40, 24, 0, 0, 0, 1, 0, 0, 20});
        Phone.Recorder g = new Phone.Recorder();
        Phone.call(box, "draw", new Object[] {g});
        // 8 px tiles: 5 columns and 3 rows of fill from (8, 8), each image centred on its point.
        assertTrue("right border", g.drawn.contains("image 44,4"));
        assertTrue("bottom border", g.drawn.contains("image 4,28"));
    }
}
