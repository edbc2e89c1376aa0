package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issues 11, 5 and 7: in the forest (map 7) the hero's attack key kills a wolf; its death pays
 * experience, sends its particles to the HUD (an emitter on the hero's effects list) and, with
 * the experience of level 1 exceeded, levels the hero up.
 */
public class CombatTest {
    static final int WOLF = 30;

    /** New game, then through the village's east exit into the forest. */
    static void toForest() throws Exception {
        Phone.newGame();
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        p[0] = 21 * 16 + 8;
        p[1] = 15 * 16;
        Phone.display().keyPressed(Phone.RIGHT);
        try {
            Phone.waitFor("map 7", 10000, () -> Phone.num("unnamed.ResourceLoader", "currentGroup") == 7);
        } finally {
            Phone.display().keyReleased(Phone.RIGHT);
        }
        Phone.waitPlay(20000);
    }

    /** A level-1 wolf; the hero is put 24 px left of it and turned to face it. */
    static Object faceWolf() throws Exception {
        Vector enemies = (Vector) Phone.get("unnamed.GameScreen", "enemies");
        Object wolf = null;
        for (int i = 0; i < enemies.size() && wolf == null; i++) {
            Object e = enemies.elementAt(i);
            if (((short[]) Phone.get(e, "stats"))[2] == WOLF && Phone.num(e, "levelTier") == 1) {
                wolf = e;
            }
        }
        assertNotNull("a level-1 wolf on map 7", wolf);
        short[] w = (short[]) Phone.get(wolf, "position");
        short[] p = (short[]) Phone.get(Phone.hero(), "position");
        p[0] = (short) (w[0] - 24);
        p[1] = w[1];
        Phone.press(Phone.RIGHT);
        return wolf;
    }

    @Test
    public void attackKeyKillsAWolfForExperienceParticlesAndALevel() throws Exception {
        toForest();
        final Object hero = Phone.hero();
        Object wolf = faceWolf();
        assertEquals(1, Phone.num(hero, "levelTier"));
        assertEquals(0, Phone.num(hero, "experience"));
        int maxHp = Phone.num(wolf, "maxHpCap");
        boolean hurt = false;
        for (int i = 0; i < 60 && Phone.num(wolf, "currentHp") >= 0; i++) {
            Phone.press(i % 2 == 0 ? Phone.FIRE : Phone.KEY5);
            hurt |= Phone.num(wolf, "currentHp") < maxHp;
        }
        assertTrue("the wolf was hurt and died", hurt && Phone.num(wolf, "currentHp") < 0);
        // The death action pays the experience and starts the particles in the same frame.
        Phone.waitFor("experience", 5000, () -> Phone.num(hero, "experience") > 0);
        assertTrue("death particles", ((Vector) Phone.get(hero, "effects")).size() > 0);
        // 200 at level 1; level 1 needs 35, the rest is kept, and level 2 gives 4 points.
        assertEquals(2, Phone.num(hero, "levelTier"));
        assertEquals(165, Phone.num(hero, "experience"));
        assertEquals(4, Phone.num(hero, "points"));
    }
}
