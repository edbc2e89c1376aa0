/*
 * Kills the hero in the forest with a wolf's hit. It then checks that declining the revive offer
 * reaches the title with no message sent, no purchase counted, and neither hp nor gold restored.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 11: a wolf's hit that takes the hero's hp below zero opens the revive offer (purchase type
 * 1) in the billing dialog; backing out of it ends the game in the title, with nothing sent or
 * granted.
 */
public class DeathTest {
    @Test
    public void killedHeroBacksOutOfTheReviveOfferToTheTitle() throws Exception {
        CombatTest.toForest();
        Object hero = Phone.hero();
        CombatTest.faceWolf();
        // With 1 hp left, a single hit takes the hero below zero.
        Phone.field(hero.getClass(), "currentHp").setInt(hero, 1);
        // Kept so the last assertion can show that backing out granted no gold.
        int gold = Phone.num(hero, "gold");
        // The wolf walks up and hits; the death action queues the offer and opens phase 11.
        Phone.waitPhase(11, 15000);
        Vector offer = (Vector) Phone.get("unnamed.Context", "messageQueue");
        assertEquals(6, offer.size());
        assertEquals(1, ((Integer) offer.elementAt(5)).intValue());
        assertTrue(Phone.num(hero, "currentHp") < 0);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPhase(6, 10000);
        assertEquals(0, Phone.num("billing.SmsBilling", "sent"));
        // Indexed by the same purchase type, 1, that the offer's last element carries.
        assertEquals(0, ((int[]) Phone.get("unnamed.Context", "purchaseCounts"))[1]);
        assertTrue("not revived", Phone.num(hero, "currentHp") < 0);
        assertEquals(gold, Phone.num(hero, "gold"));
    }
}
