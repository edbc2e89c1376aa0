/*
 * Plays the title menu through key presses on one shared game; the tests run in name order.
 * title() is the gate every test calls: its first call drives the start to the title, checks the
 * sound chosen there and wraps the emulator in a proxy that records platformRequest URLs. Every
 * call then waits for phase 6 and screen kind 0. The other helpers poll GameScreen fields:
 * screenKind for the open screen, selectedRow for the menu cursor, and the urls list for links
 * handed to the phone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Issue 9: the start, the title menu and its screens, more games, and Exit, played through the keys.
 * The methods share one game; Exit ends it, so it runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static final String GS = "unnamed.GameScreen";
    /**
     * Static because JUnit makes a new instance for each test method, and the start must be played
     * only once.
     */
    static boolean atTitle;
    /** URLs the game handed to the phone through platformRequest. */
    static final Vector urls = new Vector();

    /** The first call plays the start (sound prompt, intro skip); later calls wait for the title. */
    static void title() throws Exception {
        if (!atTitle) {
            Phone.toTitle();
            atTitle = true;
            // The sound row chosen at the prompt (row 1: volume 90) switched the sound on.
            assertEquals(90, Phone.num(GS, "volume"));
            assertTrue(soundOn());
            // Records the phone's platformRequest calls, then lets the emulator handle them.
            final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            // Installed once, under the atTitle guard, so proxies do not wrap each other. Every
            // call is forwarded unchanged to the saved emulator.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                // a[0] is the URL argument; it is recorded before the call is
                                // forwarded.
                                urls.addElement(a[0]);
                            }
                            return m.invoke(emulator, a);
                        }
                    }));
        }
        // Later calls arrive from other screens or the pages and wait here until the title is
        // back.
        Phone.waitPhase(6, 10000);
        waitScreen(0);
    }

    static void waitScreen(final int kind) throws Exception {
        Phone.waitFor("screen " + kind, 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num(GS, "screenKind") == kind;
            }
        });
    }

    static void toRow(int row) throws Exception {
        // Seven DOWN presses bound the search; the assert reports a row that was never reached.
        for (int i = 0; i < 7 && Phone.num(GS, "selectedRow") != row; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, Phone.num(GS, "selectedRow"));
    }

    static boolean soundOn() throws Exception {
        return ((Boolean) Phone.call(Phone.cls("unnamed.GameCanvas"), "isSoundEnabled", new Object[0])).booleanValue();
    }

    static String appProperty(String key) {
        return MIDletBridge.getCurrentMIDlet().getAppProperty(key);
    }

    static void waitUrl(final String url) throws Exception {
        // The list is filled from the game's side, so it is polled until the URL shows.
        Phone.waitFor("platformRequest " + url, 3000, new Phone.Check() {
            public boolean ok() {
                return urls.contains(url);
            }
        });
    }

    @Test
    public void continueEmptySlotIsRefusedSoundAboutAndLinkAct() throws Exception {
        title();
        // Continue with both slots empty: the load screen refuses and stays; back returns.
        toRow(1);
        Phone.press(Phone.FIRE);
        waitScreen(2);
        // With both slots empty, FIRE picks a slot that holds nothing.
        Phone.press(Phone.FIRE);
        // The note "this slot holds no data" (names[4] line 10) shows, then the slot choice again.
        String names4 = ((String[]) Phone.get("unnamed.ResourceLoader", "names"))[4];
        assertEquals(names4.split("\n")[10], Phone.get(GS, "menuNote"));
        Phone.waitFor("the slot choice", 3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num(GS, "menuStage") == 1;
            }
        });
        assertEquals(2, Phone.num(GS, "screenKind"));
        assertEquals(6, Phone.phase());
        // No hero means nothing was loaded.
        assertNull(Phone.hero());
        Phone.press(Phone.RIGHT_SOFT);
        waitScreen(0);
        // No save was made: the title still opens on row 0, not on Continue.
        assertEquals(0, Phone.num(GS, "selectedRow"));

        // Sound: the menu opens on the row chosen at the prompt; row 0 turns the sound off.
        toRow(2);
        Phone.press(Phone.FIRE);
        waitScreen(3);
        // The sound menu opens on row 1, the row chosen at the prompt.
        assertEquals(1, Phone.num(GS, "selectedRow"));
        // UP moves to row 0, which turns the sound off.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitScreen(0);
        assertFalse(soundOn());
        toRow(2);
        Phone.press(Phone.FIRE);
        waitScreen(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitScreen(0);
        assertTrue(soundOn());
        assertEquals(60, Phone.num(GS, "volume"));

        // About scrolls down to the end of its own text (names[6]) and no further.
        toRow(4);
        Phone.press(Phone.FIRE);
        waitScreen(5);
        // Wraps names[6] at min(240, screenWidth) - 60 pixels to count the lines of the about
        // text.
        String[] about = (String[]) Phone.call(Phone.cls("unnamed.MonsterAi"), "wrapText", new Object[] {
                Phone.get(GS, "font"), ((String[]) Phone.get("unnamed.ResourceLoader", "names"))[6],
                new Integer(Math.min(240, Phone.num("unnamed.GameCanvas", "screenWidth")) - 60), new Integer(0),
                Boolean.TRUE});
        // The last scroll is the line count minus the lines in 220 px, plus 1. For example, with
        // 30 lines and lineHeight 20, 220 / 22 gives 10, so the last scroll is 21.
        int last = about.length - 220 / (Phone.num(GS, "lineHeight") + 2) + 1;
        assertTrue("the about text is longer than a screen", last > 0);
        // Two extra presses check that the scroll stops at the last line.
        for (int i = 0; i < last + 2; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(last, Phone.num(GS, "creditsScroll"));
        Phone.press(Phone.RIGHT_SOFT);
        waitScreen(0);
        // Leaving the about screen resets its scroll.
        assertEquals(0, Phone.num(GS, "creditsScroll"));

        // The link row hands the Link-Url setting to the phone and stays on the title.
        toRow(5);
        Phone.press(Phone.FIRE);
        // Link-Url is read from the MIDlet's application properties.
        waitUrl(appProperty("Link-Url"));
        assertEquals(0, Phone.num(GS, "screenKind"));
    }

    @Test
    public void moreGamesPagesScrollOpenTheirLinkAndReturn() throws Exception {
        title();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitPhase(13, 5000);
        Thread.sleep(200);
        // The array is kept by reference, so the check after leaving sees what leaving did to the
        // same array.
        Object[] images = (Object[]) Phone.get(Phone.get(Phone.canvas(), "engine"), "pageImages");
        // The page images stay loaded while the pages are shown.
        assertNotNull("page image 0 while shown", images[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num(GS, "pageScroll"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num(GS, "pageScroll"));
        Phone.press(Phone.LEFT);
        // LEFT gives 2, then RIGHT twice gives 0 and then 1: there are three pages and the cursor
        // wraps both ways.
        assertEquals(2, Phone.num(GS, "pageCursor"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(GS, "pageCursor"));
        assertNotNull("page image 1 while shown", images[1]);
        Phone.press(Phone.FIRE);
        waitUrl(appProperty("Tj2Url"));
        // Opening the link leaves the game on the pages.
        assertEquals(13, Phone.phase());
        Phone.press(Phone.RIGHT_SOFT);
        title();
        // Leaving the pages releases their images.
        assertNull(images[1]);
    }

    @Test
    public void titleHelpOpensAndReturnsThenExitEndsTheMidlet() throws Exception {
        title();
        toRow(3);
        Phone.press(Phone.FIRE);
        waitScreen(4);
        Phone.press(Phone.RIGHT_SOFT);
        waitScreen(0);

        toRow(6);
        // Kept before Exit, because afterwards the bridge holds a different MIDlet.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object canvas = Phone.canvas();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                // Waits until some other MIDlet is current, which shows that the game's MIDlet has
                // ended.
                return MIDletBridge.getCurrentMIDlet() != null
                        && !"CE.CEMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
            }
        });
        assertFalse(midlet == MIDletBridge.getCurrentMIDlet());
        // GameCanvas.quit() ran: it saves the options record before destroying the MIDlet.
        assertTrue(((Boolean) Phone.get(canvas, "exiting")).booleanValue());
    }
}
