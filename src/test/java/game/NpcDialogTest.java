/*
 * Drives a new game through one NPC conversation by pressing keys on the emulated phone and
 * reading the game's static fields through Phone's reflection helpers. The hero is placed beside
 * the elder and walked into him. Each dialog page at the head of GameScreen's dialogQueue is
 * closed with FIRE, and then the yes/no cursor is moved and confirmed. The answer's effect is read
 * from ScriptRunner's cellValues, and a second touch checks the line chosen from that value.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 10: walking into the village elder runs his script: two dialog pages (state 5) that close
 * with OK, then a yes/no whose cursor moves with up/down. The answer is added to his cell, and the
 * cell picks what he says on the next touch.
 */
public class NpcDialogTest {
    /**
     * Phone.get returns the field's own Vector, not a copy, so each call sees the queue as it is
     * now; closePage depends on this to notice when the head changes.
     */
    static Vector queue() throws Exception {
        return (Vector) Phone.get("unnamed.GameScreen", "dialogQueue");
    }

    /** The first line of the open dialog's text. */
    static String text() throws Exception {
        Object panel = Phone.get(Phone.get(queue().firstElement(), "widget"), "content");
        return ((String[][]) Phone.get(panel, "pages"))[0][0];
    }

    /**
     * The key is held rather than pressed once, so the hero keeps moving until contact opens a
     * dialog (state 5); finally releases it even when the wait times out, so the key is never left
     * down for later steps.
     */
    static void walkInto(int key) throws Exception {
        Phone.display().keyPressed(key);
        try {
            Phone.waitFor("a dialog", 5000, () -> Phone.state() == 5);
        } finally {
            Phone.display().keyReleased(key);
        }
    }

    /** OK until the open page is gone (the first press may only finish the text's reveal). */
    static void closePage() throws Exception {
        Object page = queue().firstElement();
        // Stops after 10 presses, or sooner once the queue is empty or its head is no longer the
        // page taken at the start; the identity check works because the next page is a different
        // object.
        for (int i = 0; i < 10 && queue().size() > 0 && queue().firstElement() == page; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue("page closed", queue().size() == 0 || queue().firstElement() != page);
    }

    @Test
    public void elderTalksAsksAndKeepsTheAnswer() throws Exception {
        Phone.newGame();
        // The elder stands at (6,5); his cell table index is the code layer's value there.
        int k = ((byte[][]) Phone.get("unnamed.GameScreen", "tileCodes"))[5][6] & 0xff;
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        // Pixel coordinates are cell*16 + 8, the middle of a 16-pixel cell: (4,5) gives 72, 88;
        // stats[0] and stats[1] get the same cell so both records of the hero's place agree.
        p[0] = 4 * 16 + 8;
        p[1] = 5 * 16 + 8;
        s[0] = 4;
        s[1] = 5;

        walkInto(Phone.RIGHT);
        assertEquals("two pages", 2, queue().size());
        assertEquals("Tr\u01b0\u1edfng l\u00e0ng", Phone.get(queue().firstElement(), "label"));
        closePage();
        assertEquals(1, queue().size());
        closePage();

        // The yes/no: cursor 0 is yes, 1 is no.
        assertEquals(3, Phone.num("unnamed.PhaseItem", "type"));
        Object choice = queue().firstElement();
        Phone.press(Phone.DOWN);
        // DOWN moves the choice's index from 0 to 1 and UP back to 0, so the FIRE below confirms
        // yes.
        assertEquals(1, Phone.num(choice, "index"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num(choice, "index"));
        Phone.press(Phone.FIRE);
        // Waiting for play again before reading the cell lets the script finish applying the
        // answer.
        Phone.waitPlay(5000);
        assertEquals("yes adds 1", 2, ((byte[][]) Phone.get("unnamed.ScriptRunner", "cellValues"))[5][k]);

        // Touching him again runs his lines for cell value 2.
        walkInto(Phone.RIGHT);
        // The line actually shown is passed as the failure message.
        assertTrue(text(), text().startsWith("C\u1ea3m \u01a1n ch\u00e1u!"));
    }
}
