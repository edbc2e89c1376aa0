/*
 * Drives the running game through key presses and reflection to check combat: a fresh game walked
 * into map 7, the attack combo, a wolf fight that must hurt, kill and level the hero, and the
 * number of hits in one bite, plus two direct calls to FixedMath's angle functions. toForest and
 * faceWolf are shared set-up steps that DeathTest also uses. faceWolf needs toForest to have run
 * first, since it searches GameScreen's enemies list for a wolf. All state is the game's own, read
 * and written through Phone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issues 11, 5, 7 and 19: in the forest (map 7) the hero's attack key goes round the combo and
 * kills a wolf; the hits fill the rage bar and start the boost; its death pays experience and
 * its gold drop, sends its particles to the HUD (an emitter on the hero's effects list) and, with
 * the experience of level 1 exceeded, levels the hero up. A wolf's bite hits at most twice.
 */
public class CombatTest {
    /**
     * Compared with an enemy's stats[2] to tell a wolf from the other enemies on the map.
     */
    static final int WOLF = 30;

    /** New game, then through the village's east exit into the forest. */
    static void toForest() throws Exception {
        Phone.newGame();
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        // Pixel position: the centre of cell column 21 (21 * 16 + 8 = 344) and the top of row 15
        // (15 * 16 = 240), so holding RIGHT carries the hero east until the map number becomes 7.
        p[0] = 21 * 16 + 8;
        p[1] = 15 * 16;
        Phone.display().keyPressed(Phone.RIGHT);
        try {
            Phone.waitFor("map 7", 10000, () -> Phone.num("unnamed.ResourceLoader", "currentGroup") == 7);
        } finally {
            // Released in finally so that a timed-out wait does not leave the key held for the
            // next test.
            Phone.display().keyReleased(Phone.RIGHT);
        }
        Phone.waitPlay(20000);
    }

    /** A level-1 wolf; the hero is put 24 px left of it and turned to face it. */
    static Object faceWolf() throws Exception {
        Vector enemies = (Vector) Phone.get("unnamed.GameScreen", "enemies");
        Object wolf = null;
        // Stops at the first match. currentHp >= 0 keeps out a wolf that is already dead, since
        // the tests treat a negative hp as death.
        for (int i = 0; i < enemies.size() && wolf == null; i++) {
            Object e = enemies.elementAt(i);
            if (((short[]) Phone.get(e, "stats"))[2] == WOLF && Phone.num(e, "levelTier") == 1 && Phone.num(e, "currentHp") >= 0) {
                wolf = e;
            }
        }
        assertNotNull("a level-1 wolf on map 7", wolf);
        short[] w = (short[]) Phone.get(wolf, "position");
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        // Same row, 24 px to the left; the RIGHT press then turns the hero to face the wolf.
        p[0] = (short) (w[0] - 24);
        p[1] = w[1];
        Phone.press(Phone.RIGHT);
        return wolf;
    }

    @Test
    public void attackKeyKillsAWolfForExperienceParticlesAndALevel() throws Exception {
        toForest();
        final Object hero = Phone.hero();
        // Mashing the attack key picks the hits 5, 6, 7, 9 and round again, past the 7 presses
        // the input history keeps (a hit chosen while another plays waits in nextAction).
        short[] heroStats = (short[]) Phone.get(hero, "stats");
        String combo = "";
        Thread.sleep(1000); // the map's entry
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.FIRE);
            // nextAction is nonzero while a chosen hit waits its turn; otherwise the playing
            // action is read from stats[10]. Each int is appended as decimal text, so 12 presses
            // build the 12-digit string.
            combo += Phone.num(hero, "nextAction") != 0 ? Phone.num(hero, "nextAction") : heroStats[10];
        }
        assertEquals("567956795679", combo);
        Object wolf = faceWolf();
        assertEquals(1, Phone.num(hero, "levelTier"));
        assertEquals(0, Phone.num(hero, "experience"));
        // Its drop is gold. Two hits fill the rage bar at level 1, so the third starts the boost.
        ((Vector) Phone.get(wolf, "dropRates")).setElementAt("10000", 0);
        int maxHp = Phone.num(wolf, "maxHpCap");
        boolean hurt = false, fast = false;
        int bar = 100;
        // Stops once currentHp drops below zero, or after 60 presses, alternating FIRE and KEY5.
        // hurt, fast and bar keep what any press saw, since the boost can end before the loop
        // does. bar starts at 100, so any lower reading shows the countdown.
        for (int i = 0; i < 60 && Phone.num(wolf, "currentHp") >= 0; i++) {
            Phone.press(i % 2 == 0 ? Phone.FIRE : Phone.KEY5);
            hurt |= Phone.num(wolf, "currentHp") < maxHp;
            fast |= ((Boolean) Phone.get(hero, "isFast")).booleanValue();
            bar = Math.min(bar, Phone.num("unnamed.GameScreen", "barValue"));
        }
        assertTrue("the wolf was hurt and died", hurt && Phone.num(wolf, "currentHp") < 0);
        assertTrue("the boost makes the hero fast", fast);
        assertTrue("the boost bar counts down: " + bar, bar < 100);
        // The death action pays the experience and the drop and starts the particles in the same frame.
        Phone.waitFor("experience", 5000, () -> Phone.num(hero, "experience") > 0);
        assertTrue("death particles", ((Vector) Phone.get(hero, "effects")).size() > 0);
        assertEquals("its gold drop's 5, as its notice says", 5, Phone.num(hero, "gold"));
        // 200 at level 1; level 1 needs 35, the rest is kept, and level 2 gives 4 points.
        assertEquals(2, Phone.num(hero, "levelTier"));
        // 200 - 35 = 165: the experience left after level 1's requirement carries over.
        assertEquals(165, Phone.num(hero, "experience"));
        assertEquals(4, Phone.num(hero, "points"));
        // Polled rather than asserted at once, because the boost outlasts the kill.
        Phone.waitFor("the boost's end", 8000, () -> !((Boolean) Phone.get(hero, "boostActive")).booleanValue());
        assertFalse(((Boolean) Phone.get(hero, "isFast")).booleanValue());

        // A bite hits with its two attack frames only, not with the body box on every frame.
        wolf = faceWolf();
        short[] wolfStats = (short[]) Phone.get(wolf, "stats");
        ((short[]) Phone.get(hero, "position"))[0] = (short) (((short[]) Phone.get(wolf, "position"))[0] - 4);
        Phone.waitFor("a bite", 10000, () -> wolfStats[10] == 24);
        int hp = Phone.num(hero, "currentHp"), hits = 0;
        // Polls every 5 ms while the wolf's stats[10] stays 24, counting each fall in the hero's
        // hp since the previous poll. A bite that hit on every frame would push the count past 2.
        while (wolfStats[10] == 24) {
            hits += Phone.num(hero, "currentHp") < hp ? 1 : 0;
            hp = Phone.num(hero, "currentHp");
            Thread.sleep(5);
        }
        assertTrue("hits in one bite: " + hits, hits > 0 && hits <= 2);
    }

    /** Arrows aim with FixedMath.angleOf (fixed-point radians): a steep aim stays steep. */
    @Test
    public void aSteepAimPointsAlmostStraightUp() throws Exception {
        Phone.start();
        Class m = Phone.cls("unnamed.FixedMath");
        // 400 px up and 1 px to the right: -pi/2 + 1/400 rad is -12847 in 1/8192 units.
        int angle = ((Integer) Phone.call(m, "angleOf", new Object[] {-400 << 13, 1 << 13})).intValue();
        // A tolerance of 16 units is about 0.002 rad (16 / 8192).
        assertTrue("angle " + angle, Math.abs(angle + 12847) < 16);
        // The same in ParticleEmitter's whole degrees (cut towards 0).
        assertEquals(-89, ((Integer) Phone.call(m, "atan2Fixed", new Object[] {-400 << 13, 1 << 13})).intValue());
    }
}
