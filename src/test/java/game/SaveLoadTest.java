/*
 * Plays, saves into slot 0 twice, changes the game, quits to the title and loads slot 0, then
 * compares the loaded game with a snapshot taken before the second save. The snapshot copies what
 * it keeps, so later changes to the live arrays cannot alter the expected values. pos clones the
 * hero's position, tasks copies the first 54 status bytes, cells clones one map's script cells,
 * and stats turns chosen stats of each item, unit or actor into a string. ShopTest's helpers move
 * the hero, talk, trade and close dialogs, while screen and menu wait on ScreenManager so each key
 * lands on the intended screen.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issues 14 and 12: play, save in slot 0 at the save keeper (his script opens screen 8, the map
 * comes back), play on and save over slot 0 from the in-game menu's screen 8 (the menu comes
 * back), change things, quit to the title, Continue: the empty slot 1 is refused, slot 0 brings
 * back the map, the hero's place, gold, level, bag, quests, script cells and monsters, and play
 * goes on. (The emulator's RMS lives for one run, so save and load happen in one test.)
 */
public class SaveLoadTest {
    static final String GS = "unnamed.GameScreen";
    static final String SM = "unnamed.ScreenManager";

    static short[] pos() throws Exception {
        // Cloned because the hero's position array is the live one and keeps changing as he moves.
        return ((short[]) Phone.get(Phone.hero(), "position")).clone();
    }

    static byte[] tasks() throws Exception {
        byte[] t = new byte[54];
        // Copies exactly 54 bytes; a shorter status array would make arraycopy throw.
        System.arraycopy((byte[]) ((Vector) Phone.get(GS, "taskTable")).elementAt(0), 0, t, 0, 54);
        return t;
    }

    static byte[] cells(int map) throws Exception {
        return ((byte[][]) Phone.get("unnamed.ScriptRunner", "cellValues"))[map].clone();
    }

    /** The first n stats of each unit or actor (units: id, kind, ...; actors: cell x, y, id). */
    static String stats(Vector list, int from, int n) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            short[] s = (short[]) Phone.get(list.elementAt(i), "stats");
            for (int j = from; j < from + n; j++) {
                // Each value is followed by a comma and each entry by a space: stats 3,7,0 and
                // 4,1,2 with n 3 give "3,7,0, 4,1,2, ", so one string compare checks count, order
                // and values.
                b.append(s[j]).append(',');
            }
            b.append(' ');
        }
        return b.toString();
    }

    static void screen(final int id) throws Exception {
        Phone.waitFor("screen " + id, 3000, () -> Phone.state() == 8 && Phone.num(SM, "screenId") == id
                && Phone.num(SM, "phase") == 1);
    }

    static int records(String name) throws Exception {
        // A static GameScreen method taking a record store name; the test reads 0 as a slot with
        // nothing saved.
        return ((Integer) Phone.call(Phone.cls(GS), "getRecordCount", new Object[] {name})).intValue();
    }

    /** The in-game menu: left soft key (screen 0), then key 7 (screen 6). */
    static void menu() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        screen(0);
        Phone.press('7');
        screen(6);
    }

    @Test
    public void savedGameComesBackFromContinue() throws Exception {
        Phone.newGame();
        // Some play: the elder's yes and tasks (cells, task states, gold, level), an item bought.
        ShopTest.talkTo(6, 4);
        ShopTest.talkTo(6, 4);
        // The save keeper at (14,5): his script opens screen 8; slot 0 is saved and the map returns.
        ShopTest.place(14, 4);
        ShopTest.walkInto(Phone.DOWN);
        ShopTest.closeDialogs();
        screen(8);
        // Slot 0 is still empty before the first save.
        assertEquals(0, records("game0"));
        Phone.press(Phone.KEY5);
        Phone.waitFor("the notice", 3000, () -> ShopTest.dialogs().size() == 1);
        ShopTest.closeDialogs();
        Phone.waitPlay(5000);
        // Both the slot's store and SAVEDATE now hold records.
        assertTrue(records("game0") > 0);
        assertTrue(records("SAVEDATE") > 0);
        // 500 gold pays for the item, and the bag must hold exactly that one item below.
        ShopTest.setGold(500);
        ShopTest.openShop();
        ShopTest.trade();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(5000);
        // Into the forest (map 7).
        ShopTest.place(21, 14);
        Phone.display().keyPressed(Phone.RIGHT);
        try {
            Phone.waitFor("the forest", 10000, () -> Phone.num("unnamed.ResourceLoader", "currentGroup") == 7);
        } finally {
            Phone.display().keyReleased(Phone.RIGHT);
        }
        Phone.waitPlay(20000);

        // The state the load must reproduce, taken in the forest before the second save.
        short[] pos = pos();
        int gold = ShopTest.gold();
        int level = Phone.num(Phone.hero(), "levelTier");
        int exp = Phone.num(Phone.hero(), "experience");
        String bag = stats(ShopTest.bag(), 0, 3);
        String worn = stats((Vector) Phone.get(Phone.hero(), "items"), 0, 3);
        byte[] tasks = tasks();
        byte[] village = cells(5);
        byte[] forest = cells(7);
        // Only stats[2], the id by the stats comment, is kept for each enemy.
        String monsters = stats((Vector) Phone.get(GS, "enemies"), 2, 1);
        assertEquals(1, ShopTest.bag().size());
        assertEquals(4, tasks[0]);

        // Save over slot 0 from the menu's screen 8: after its notice screen 8 stays (the save
        // keeper's flag was cleared), and Back returns to the menu.
        menu();
        // DOWN and KEY5 on screen 6 open screen 8, and the next KEY5 saves into slot 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY5);
        screen(8);
        Phone.press(Phone.KEY5);
        Phone.waitFor("the notice", 3000, () -> ShopTest.dialogs().size() == 1);
        ShopTest.closeDialogs();
        // Slot 1 stays empty, so the second save went over slot 0.
        assertEquals(0, records("game1"));
        byte[] dates = (byte[]) Phone.get("unnamed.GameCanvas", "saveDates");
        // The first two bytes of saveDates describe slot 0: its level, then a month from 1 to 12.
        assertEquals("slot 0's level", level, dates[0]);
        assertTrue("slot 0's month", dates[1] >= 1 && dates[1] <= 12);
        screen(8);
        Phone.press(Phone.RIGHT_SOFT);
        screen(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(5000);

        // Change things, then quit to the title (menu row 3, then yes).
        ShopTest.setGold(1);
        ShopTest.bag().removeAllElements();
        Phone.hold(Phone.DOWN, 400);
        // Holding DOWN must move the hero to another row, or the position check after loading
        // would prove nothing.
        assertTrue(pos()[1] != pos[1]);
        menu();
        // Three DOWN presses reach menu row 3; the first KEY5 opens the question (stackDepth 1),
        // and the second answers yes.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.KEY5);
        Phone.waitFor("the question", 3000, () -> Phone.num(SM, "stackDepth") == 1);
        Phone.press(Phone.KEY5);
        Phone.waitFor("the title menu", 10000, () -> Phone.phase() == 6 && Phone.num(GS, "screenKind") == 0);
        // The title's focus is on Continue (row 1), so the next KEY5 opens the load menu.
        assertEquals("Continue is chosen", 1, Phone.num(GS, "selectedRow"));

        // Continue: the load menu. The empty slot 1 is refused with its note.
        Phone.press(Phone.KEY5);
        Phone.waitFor("the load menu", 3000, () -> Phone.num(GS, "screenKind") == 2 && Phone.num(GS, "menuStage") == 1);
        // DOWN moves to slot 1, where KEY5 sets menuStage 3 with the note and loads nothing, as
        // the unchanged gold of 1 shows; the stage then returns to 1 by itself.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num(GS, "menuIndex"));
        Phone.press(Phone.KEY5);
        assertEquals(3, Phone.num(GS, "menuStage"));
        assertEquals("\u00d4 n\u00e0y ch\u01b0a c\u00f3 d\u1eef li\u1ec7u", Phone.get(GS, "menuNote"));
        assertEquals(1, ShopTest.gold());
        Phone.waitFor("the slots again", 3000, () -> Phone.num(GS, "menuStage") == 1);

        // Slot 0 loads and play goes on where it was saved.
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY5);
        Phone.waitPlay(20000);
        // Gold, bag and place differ from the changed values, so they must come from slot 0; the
        // remaining checks show nothing else was lost.
        assertEquals(7, Phone.num("unnamed.ResourceLoader", "currentGroup"));
        assertArrayEquals(pos, pos());
        assertEquals(gold, ShopTest.gold());
        assertEquals(level, Phone.num(Phone.hero(), "levelTier"));
        assertEquals(exp, Phone.num(Phone.hero(), "experience"));
        assertEquals(bag, stats(ShopTest.bag(), 0, 3));
        assertEquals(worn, stats((Vector) Phone.get(Phone.hero(), "items"), 0, 3));
        assertArrayEquals(tasks, tasks());
        assertArrayEquals(village, cells(5));
        assertArrayEquals(forest, cells(7));
        assertEquals(monsters, stats((Vector) Phone.get(GS, "enemies"), 2, 1));
        // The loaded hero walks on: no status timer runs after a load (a running one stuns him
        // when his sequence ends, until it has counted down).
        Thread.sleep(1000);
        // After the 1 s wait, holding UP must move him to a smaller row within 1 s, and finally
        // releases the key either way.
        Phone.display().keyPressed(Phone.UP);
        try {
            Phone.waitFor("the hero to walk", 1000, () -> pos()[1] < pos[1]);
        } finally {
            Phone.display().keyReleased(Phone.UP);
        }
    }
}
