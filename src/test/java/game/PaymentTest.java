/*
 * Drives the payment screen from play and checks, through static fields of billing.SmsBilling,
 * what is sent and what the hero gains. One game is shared by all tests: it is started once in
 * @BeforeClass, and every test ends with setPaid(false), so each test starts unpaid unless it
 * calls setPaid(true). Because earlier tests have already changed counters such as sent and gold,
 * these are read before acting and compared as differences. openScreen and buy wait on state and
 * phase values so each key press lands on the screen it is meant for.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issues 6 and 15: the right soft key in play opens the payment screen (ScreenManager screen 10);
 * an offer opens the billing dialog (phase 11, Context), which sends its SMS through the billing
 * stand-in. Unpaid or backed out, nothing is granted; paid, applyPurchase grants the offer.
 */
public class PaymentTest {
    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    /**
     * Runs after every test, failing ones too, so a paid answer never carries into the next test.
     */
    @After
    public void unpaid() throws Exception {
        setPaid(false);
    }

    /** The test's own call: only this makes the stand-in answer paid. */
    static void setPaid(boolean paid) throws Exception {
        // Called on the class through Phone.call, so setPaid is a static method found by name and
        // argument count.
        Phone.call(Phone.cls("billing.SmsBilling"), "setPaid", new Object[] {Boolean.valueOf(paid)});
    }

    static int sent() throws Exception {
        return Phone.num("billing.SmsBilling", "sent");
    }

    static int gold() throws Exception {
        return Phone.num(Phone.hero(), "gold");
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Phone.get(Phone.hero(), name)).booleanValue();
    }

    static void openScreen(int key, final int screen) throws Exception {
        Phone.press(key);
        Phone.waitFor("screen " + screen, 3000, new Phone.Check() {
            public boolean ok() throws Exception {
                // The screen counts as open only when state is 8, screenId matches and
                // ScreenManager's phase is 1.
                return Phone.state() == 8 && Phone.num("unnamed.ScreenManager", "screenId") == screen
                        && Phone.num("unnamed.ScreenManager", "phase") == 1;
            }
        });
    }

    /** Chooses the focused offer (dialog opens), then presses key in the dialog (it closes). */
    static void buy(int key) throws Exception {
        // The second key is pressed only once phase 11 is reached, so it goes to the dialog, and
        // the method returns when phase 7 shows the dialog has closed.
        Phone.press(Phone.FIRE);
        Phone.waitPhase(11, 3000);
        Phone.press(key);
        Phone.waitPhase(7, 3000);
    }

    @Test
    public void unpaidOrBackGrantsNothing() throws Exception {
        int gold = gold();
        int sent = sent();
        openScreen(Phone.RIGHT_SOFT, 10);
        // Row 0, gold: confirm sends price row 4 (local mode) and the stand-in answers unpaid.
        buy(Phone.FIRE);
        // Exactly one more message since the test began, to the expected number and text, while
        // gold is unchanged because the answer was unpaid.
        assertEquals(sent + 1, sent());
        assertEquals("8704", Phone.get("billing.SmsBilling", "lastNumber"));
        assertEquals("GAME 04", Phone.get("billing.SmsBilling", "lastText"));
        assertEquals(gold, gold());
        // Back in the dialog sends nothing and grants nothing.
        buy(Phone.RIGHT_SOFT);
        assertEquals(sent + 1, sent());
        assertEquals(gold, gold());
        assertEquals(0, ((int[]) Phone.get("unnamed.Context", "purchaseCounts"))[0]);
        // Closes the payment screen itself, so play is running for the next test.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(3000);
    }

    @Test
    public void paidAnswerGrantsGoldAndThePetThatFollows() throws Exception {
        setPaid(true);
        int gold = gold();
        openScreen(Phone.RIGHT_SOFT, 10);
        buy(Phone.FIRE);
        // Paid, the same row 0 purchase adds exactly 10000 gold.
        assertEquals(gold + 10000, gold());

        // Row 2, the pet/mount: offered once the story has opened it (set here) and not yet bought.
        Phone.field(Phone.hero().getClass(), "gateOpened").setBoolean(Phone.hero(), true);
        // Two DOWN presses move the focus from row 0 to row 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        buy(Phone.FIRE);
        assertTrue(flag("mountOwned") && flag("mountActive") && flag("mountToggle") && flag("gateOpen"));
        // The pet purchase is counted at purchaseCounts index 3.
        assertEquals(1, ((int[]) Phone.get("unnamed.Context", "purchaseCounts"))[3]);
        // The hero now stands with the mounted sequences (84..87).
        int seq = ((short[]) Phone.get(Phone.hero(), "stats"))[7];
        assertTrue("sequence " + seq, seq >= 84 && seq <= 87);
        // Bought once: choosing it again shows a notice and sends nothing.
        int sent = sent();
        // A second FIRE on the bought offer opens a notice (state 5) instead of the dialog; the
        // two RIGHT_SOFT presses close the notice and then the screen.
        Phone.press(Phone.FIRE);
        assertEquals(sent, sent());
        assertEquals(5, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(3000);

        // The status screen's pet bar summons the pet, which follows the hero.
        openScreen(Phone.LEFT_SOFT, 0);
        Phone.press(Phone.FIRE);
        assertTrue(flag("petSummoned"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(3000);
        Object pet = null;
        Vector actors = (Vector) Phone.get("unnamed.GameScreen", "enemies");
        for (int i = 0; i < actors.size(); i++) {
            // The pet is the actor whose stats[5] is 32; with none, pet stays null and the
            // position read below fails.
            if (((short[]) Phone.get(actors.elementAt(i), "stats"))[5] == 32) {
                pet = actors.elementAt(i);
            }
        }
        final short[] petPos = (short[]) Phone.get(pet, "position");
        final int x0 = petPos[0];
        // After RIGHT is held for 1 s, the pet must move more than 48 px east of where it started
        // within 5 s.
        Phone.hold(Phone.RIGHT, 1000);
        Phone.waitFor("the pet to follow the hero", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return petPos[0] > x0 + 48;
            }
        });
    }
}
