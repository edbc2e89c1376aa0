/*
 * Drives the shop through key presses on one game started once for the class, checking gold, the
 * bag and the gold number drawn on the shop screen after each trade. Helpers place the hero by
 * writing his position and stats arrays, walk him into an NPC with a held key, then page through
 * the dialogs with OK. openShop, trade and waitShownGold build on these, in that order. The tests
 * have no fixed order and share the hero, so each sets the gold it needs and leaves the bag empty
 * and the game back in play.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 12: the shopkeeper's script (game op 10) fills the shop list and opens ScreenManager
 * screen 7. Buying takes the price and adds the item to the bag, selling pays and removes it, and
 * the gold drawn follows. Short gold and a full bag are refused with nothing lost, and the gift
 * giver's paid offer (actor op 13, purchase type 5) grants nothing when unpaid.
 */
public class ShopTest {
    /**
     * Runs once before all tests, so both tests play on the same new game and share its hero, gold
     * and bag.
     */
    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    /**
     * Class name given to the Phone helpers for reading ScreenManager's screenId, phase and
     * stackDepth and for calling its methods.
     */
    static final String SM = "unnamed.ScreenManager";

    /** Puts the hero on cell (x,y) of the map (cells of 16 px). */
    static void place(int x, int y) throws Exception {
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        short[] s = (short[]) Phone.get(Phone.hero(), "stats");
        // The pixel position is the centre of the cell: cell (10,4) gives (168,72).
        p[0] = (short) (x * 16 + 8);
        p[1] = (short) (y * 16 + 8);
        // stats[0] and stats[1] hold the cell itself; both arrays are written so the pixel and
        // cell coordinates agree.
        s[0] = (short) x;
        s[1] = (short) y;
    }

    static void walkInto(int key) throws Exception {
        // The key is held, not pressed, so the hero keeps walking until he meets the NPC and the
        // dialog opens.
        Phone.display().keyPressed(key);
        try {
            Phone.waitFor("the NPC's dialog", 5000, () -> Phone.state() == 5 && dialogs().size() > 0);
        } finally {
            // Released in finally so that a timeout does not leave the key down for the next steps
            // and tests.
            Phone.display().keyReleased(key);
        }
    }

    static Vector dialogs() throws Exception {
        return (Vector) Phone.get("unnamed.GameScreen", "dialogQueue");
    }

    /** OK (key 5) until no dialog page is left. */
    static void closeDialogs() throws Exception {
        // Twenty presses bound the loop if pages keep coming; the assert below then reports the
        // dialogs still open.
        for (int i = 0; i < 20 && dialogs().size() > 0; i++) {
            Phone.press(Phone.KEY5);
        }
        assertEquals("dialogs closed", 0, dialogs().size());
    }

    /** From cell (x,y), walks down into the NPC below, reads his pages to the end, back to play. */
    static void talkTo(int x, int y) throws Exception {
        place(x, y);
        walkInto(Phone.DOWN);
        closeDialogs();
        Phone.waitPlay(5000);
    }

    static int gold() throws Exception {
        return Phone.num(Phone.hero(), "gold");
    }

    static void setGold(int g) throws Exception {
        Phone.field(Phone.hero().getClass(), "gold").setInt(Phone.hero(), g);
    }

    /** The equipment bag (the shop's lower grid). */
    static Vector bag() throws Exception {
        return (Vector) Phone.get(Phone.hero(), "skills");
    }

    static Object product(int i) throws Exception {
        // The shop list filled by the shopkeeper's script; the tests buy entry 0 and use entry 1
        // to fill the bag.
        return ((Vector) Phone.get("unnamed.GameScreen", "lastQuery")).elementAt(i);
    }

    static int price(Object unit) throws Exception {
        // The price is values[11] times 10: a unit with values[11] of 25 costs 250 gold.
        return ((short[]) Phone.get(unit, "values"))[11] * 10;
    }

    /** The number drawn in the shop's product entry. */
    static int shownGold() throws Exception {
        Object panel = Phone.call(Phone.cls(SM), "getPanel", new Object[] {Integer.valueOf(0)});
        Object entry = Phone.call(Phone.cls(SM), "findItem", new Object[] {Integer.valueOf(0), panel});
        short[] cmd = (short[]) Phone.call(entry, "getCommand", new Object[] {Byte.valueOf((byte) 14), Integer.valueOf(0)});
        // The drawn number is split over two shorts, with the low 16 bits in cmd[3], masked so
        // they are not sign-extended, and the high bits in cmd[4]. For example, 70000 is stored as
        // cmd[3] 4464 and cmd[4] 1.
        return cmd[3] & 0xffff | cmd[4] << 16;
    }

    static void waitShownGold() throws Exception {
        // Polled rather than asserted once, since the drawn number may lag behind the gold field.
        Phone.waitFor("the gold shown", 3000, () -> shownGold() == gold());
    }

    /** Walks into the shopkeeper at (10,5) and closes his greeting: his script opens screen 7. */
    static void openShop() throws Exception {
        place(10, 4);
        walkInto(Phone.DOWN);
        closeDialogs();
        Phone.waitFor("the shop", 5000, () -> Phone.state() == 8 && Phone.num(SM, "screenId") == 7
                && Phone.num(SM, "phase") == 1);
        // No question box is open yet; trade counts on stackDepth starting from 0.
        assertEquals(0, Phone.num(SM, "stackDepth"));
    }

    /** FIRE on the focused grid cell opens the buy/sell question, FIRE again answers its first row. */
    static void trade() throws Exception {
        Phone.press(Phone.FIRE);
        // stackDepth goes from 0 to 1 when the question opens, so waiting here keeps the second
        // FIRE from landing before the question exists.
        Phone.waitFor("the question", 3000, () -> Phone.num(SM, "stackDepth") == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", 3000, () -> Phone.num(SM, "stackDepth") == 0);
    }

    @Test
    public void buyAnItemAndSellItBack() throws Exception {
        setGold(1000);
        openShop();
        Object item = product(0);
        int price = price(item);
        assertTrue(price > 0);

        // The product grid has the focus: buy its first item.
        trade();
        // The full price is taken at once.
        assertEquals(1000 - price, gold());
        assertEquals(1, bag().size());
        // stats[0] of the bag entry matches that of the product, which ties the bag entry to the
        // bought product.
        assertEquals(((short[]) Phone.get(item, "stats"))[0], ((short[]) Phone.get(bag().elementAt(0), "stats"))[0]);
        waitShownGold();

        // Down to the tab bar, right into the bag grid, and sell the item for a fiftieth of its price.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        trade();
        // Selling pays price / 50 in integer division: a price of 250 gives 5, so gold ends at
        // 1000 - 250 + 5 = 755.
        assertEquals(1000 - price + price / 50, gold());
        assertEquals(0, bag().size());
        waitShownGold();

        // The right soft key leaves the shop; waiting for play puts the next test back on the map.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(5000);
    }

    @Test
    public void refusalsTakeNothingAndGiveNothing() throws Exception {
        openShop();
        Object item = product(0);
        int price = price(item);

        // Short of gold: the notice, and neither gold nor bag change.
        setGold(price - 1);
        trade();
        Phone.waitFor("the notice", 3000, () -> dialogs().size() == 1);
        Object page = Phone.get(Phone.get(dialogs().firstElement(), "widget"), "content");
        // Compares the first line of the notice's first page with the expected text.
        assertEquals("Thi\u1ebfu v\u1ed1n", ((String[][]) Phone.get(page, "pages"))[0][0]);
        assertEquals(price - 1, gold());
        assertEquals(0, bag().size());
        closeDialogs();

        // A full bag (60 items): the price comes back.
        Phone.waitFor("the shop", 3000, () -> Phone.state() == 8 && Phone.num(SM, "stackDepth") == 0);
        setGold(1000);
        for (int i = 0; i < 60; i++) {
            // The same product object is added 60 times; only the count matters for a full bag.
            bag().addElement(product(1));
        }
        trade();
        assertEquals(1000, gold());
        assertEquals(60, bag().size());
        // Empties the bag so that the gift check and the other test start from an empty bag.
        bag().removeAllElements();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPlay(5000);

        // The gift giver at (2,8) offers the paid gift pack: the billing dialog (phase 11) sends
        // its SMS, the stand-in answers unpaid, and nothing is granted.
        int sent = Phone.num("billing.SmsBilling", "sent");
        // Bag, quests and pets are summed so that a grant into any of them changes the total.
        int items = bag().size() + ((Vector) Phone.get(Phone.hero(), "quests")).size()
                + ((Vector) Phone.get(Phone.hero(), "pets")).size();
        // One cell above the gift giver at (2,8), so walking down meets him.
        place(2, 7);
        walkInto(Phone.DOWN);
        closeDialogs();
        Phone.waitPhase(11, 5000);
        Phone.press(Phone.KEY5);
        Phone.waitPlay(5000);
        assertEquals(sent + 1, Phone.num("billing.SmsBilling", "sent"));
        // Still the 1000 set before the full-bag trade: the unpaid offer took nothing.
        assertEquals(1000, gold());
        assertEquals(items, bag().size() + ((Vector) Phone.get(Phone.hero(), "quests")).size()
                + ((Vector) Phone.get(Phone.hero(), "pets")).size());
        assertFalse(((Boolean) Phone.get("unnamed.GameScreen", "rewardGiven")).booleanValue());
    }
}
