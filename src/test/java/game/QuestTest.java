/*
 * Plays a quest chain from a new game, using ShopTest's helpers to place the hero and touch NPCs,
 * and reads the outcome from GameScreen's taskTable and the hero's gold and experience. Element 0
 * of taskTable holds one status byte per task, where 1 means taken and 4 done, and element 1 holds
 * the task names at the same indexes. The steps depend on their order: the elder's first touch
 * must set his cell before the second touch offers his tasks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 12: quests run by NPC scripts (data set 4, game ops 0/1). After the elder's "yes" his next
 * touch offers his two tasks: the instant greeting task is accepted and completed at once (gold
 * and experience paid, marked done), the touch task "find the hunter" goes to the quest log
 * (screen 3) and is completed by touching the hunter in the forest.
 */
public class QuestTest {
    static byte status(int task) throws Exception {
        Vector table = (Vector) Phone.get("unnamed.GameScreen", "taskTable");
        return ((byte[]) table.elementAt(0))[task];
    }

    static String taskName(int task) throws Exception {
        Vector table = (Vector) Phone.get("unnamed.GameScreen", "taskTable");
        return ((String[]) table.elementAt(1))[task];
    }

    static int gold() throws Exception {
        return Phone.num(Phone.hero(), "gold");
    }

    /** Level and experience as one growing number. */
    static int progress() throws Exception {
        // Multiplying levelTier by 100000 makes a level-up outweigh experience while experience
        // stays below 100000: level 2 with 50 gives 200050, above level 1 with 99999 at 199999.
        return Phone.num(Phone.hero(), "levelTier") * 100000 + Phone.num(Phone.hero(), "experience");
    }

    static int map() throws Exception {
        return Phone.num("unnamed.ResourceLoader", "currentGroup");
    }

    @Test
    public void elderOffersTasksThatPayWhenDone() throws Exception {
        Phone.newGame();
        // The elder at (6,5): his lines, then "yes" to his question (his cell becomes 2).
        ShopTest.talkTo(6, 4);
        assertEquals(0, status(0));
        // Both tasks are still 0 after the first conversation.
        assertEquals(0, status(1));

        // The next touch: both tasks' conditions hold. Task 0 (instant) is accepted and completed,
        // task 1 (touch) is accepted.
        int progress = progress();
        ShopTest.talkTo(6, 4);
        assertEquals("task 0 done", 4, status(0));
        // Gold is checked as exact totals, 100 here and 200 after task 1, so these checks hold
        // only from a new game.
        assertEquals(100, gold());
        assertTrue("experience paid", progress() > progress);
        assertEquals("task 1 taken", 1, status(1));

        // The quest log (screen 3: left soft key, then key 9 three times) lists task 1.
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            // The char '9' widens to its key code 57.
            Phone.press('9');
        }
        Phone.waitFor("the quest log", 3000, () -> Phone.num("unnamed.ScreenManager", "screenId") == 3
                && Phone.num("unnamed.ScreenManager", "phase") == 1);
        // The log must hold one entry, and it must end with task 1's name; the entry itself is the
        // failure message.
        Vector log = (Vector) Phone.get("unnamed.ScreenManager", "questTexts");
        assertEquals(1, log.size());
        assertTrue((String) log.elementAt(0), ((String) log.elementAt(0)).endsWith(taskName(1)));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(5000);
        // The healer's collect task, taken while the touch task is open, stays open through
        // the touches that follow. He stands off the first screen: the view follows the hero.
        ShopTest.place(18, 7);
        // Placed first and given 1.5 s so the view can follow the hero to the healer before
        // talkTo.
        Thread.sleep(1500);
        ShopTest.talkTo(18, 7);
        ShopTest.talkTo(18, 7);
        assertEquals("task 2 taken", 1, status(2));

        // To the forest (exit at (22,14)), and into the hunter at (4,12): task 1 is done and paid.
        ShopTest.place(21, 14);
        // RIGHT is held until currentGroup reads 7 and released in finally; waitPlay then lets the
        // forest finish loading before the touch.
        Phone.display().keyPressed(Phone.RIGHT);
        try {
            Phone.waitFor("the forest", 10000, () -> map() == 7);
        } finally {
            Phone.display().keyReleased(Phone.RIGHT);
        }
        Phone.waitPlay(20000);
        // Re-read here so the check below measures only what task 1 pays.
        progress = progress();
        ShopTest.talkTo(4, 11);
        assertEquals("task 1 done", 4, status(1));
        assertEquals(200, gold());
        assertTrue("experience paid", progress() > progress);
        // Task 2 still at 1 shows the hunter's touch completed only task 1.
        assertEquals("task 2 still open", 1, status(2));
    }
}
