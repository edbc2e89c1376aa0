/*
 * Runs the game jar in MicroEmulator's headless mode and gives the tests key presses, reflective
 * access to the game's fields and methods, and polling waits. start boots the emulator once per
 * JVM and keeps the MIDlet's class loader, and every cls, get, set, num, call and make call needs
 * it, so start must run first; toTitle and newGame call it. Game classes are resolved by name
 * through that loader, and their private members are opened with setAccessible, searching
 * superclasses too. Waits poll a Check every 50 ms and throw an AssertionError naming the
 * condition on timeout.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: opens the built game jar in MicroEmulator (headless, 240x320, memory RMS), presses
 * keys on the phone and reads the game's state through the MIDlet's own class loader.
 */
final class Phone {
    /**
     * Negative values are the phone's codes for arrows, fire and soft keys as passed to
     * keyPressed; STAR and KEY5 are the characters '*' and '5' as ints.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = 42, KEY5 = 53;

    /**
     * Null until start has run; all class lookups go through the loader that loaded the MIDlet.
     */
    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the game once per test JVM and waits until its canvas is shown. */
    static synchronized void start() throws Exception {
        // Synchronized and checked first, so a second call returns at once and never starts
        // another emulator.
        if (loader != null) {
            return;
        }
        // The jar path comes from the game.jar system property, and the arguments set a 240x320
        // resizable device; the loader is then taken from the MIDlet that main made current.
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", System.getProperty("game.jar")});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the game canvas", 20000, new Check() {
            public boolean ok() throws Exception {
                return cls("unnamed.GameCanvas").isInstance(display().getCurrent());
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Class cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class c, String name) throws Exception {
        // Walks up the class chain because getDeclaredField sees only one class's own fields; the
        // match nearest the given class wins, so a subclass field of the same name hides the
        // parent's.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        // The null receiver reads a static field; an instance field here would make Field.get
        // throw.
        return field(cls(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object o, String name) throws Exception {
        // Looks the field up from the object's runtime class, so fields of its superclasses are
        // found too.
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        // Any Number field, such as byte, short or int, is widened to int.
        return ((Number) get(o, name)).intValue();
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    /** Calls a method by name (the first one with that name and argument count). */
    static Object call(Object target, String name, Object[] args) throws Exception {
        // A Class target means a static call: that class is searched and the method is invoked
        // with a null receiver.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Method[] ms = k.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                // Matches on name and parameter count only, so among overloads of equal length the
                // first in getDeclaredMethods order is taken, and the platform does not fix that
                // order.
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    // An exception thrown by the game method comes back wrapped in
                    // InvocationTargetException.
                    return ms[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    /** Makes a game object with the public constructor that takes that many arguments. */
    static Object make(String cls, Object[] args) throws Exception {
        // getConstructors returns public constructors only.
        java.lang.reflect.Constructor[] cs = cls(cls).getConstructors();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].getParameterTypes().length == args.length) {
                return cs[i].newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    static Object canvas() throws Exception {
        return get("unnamed.GameScreen", "mainCanvas");
    }

    static int phase() throws Exception {
        return ((Number) call(canvas(), "getCurrentPhase", new Object[0])).intValue();
    }

    static int state() throws Exception {
        return num("unnamed.GameScreen", "stateTop");
    }

    static Object hero() throws Exception {
        return get("unnamed.GameScreen", "hero");
    }

    /** Presses and releases a key as the phone does, held for a few frames. */
    static void press(int key) throws Exception {
        // The 160 ms after each half gives the game time to read the key down and then up.
        display().keyPressed(key);
        Thread.sleep(160);
        display().keyReleased(key);
        Thread.sleep(160);
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int key, int ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(160);
    }

    /**
     * A Graphics that keeps what is drawn on it as lines of text ("image x,y", "line x1,y1,x2,y2",
     * "rect rrggbb x,y"): the art here is transparent, so only the calls show where a part goes.
     */
    static class Recorder extends Graphics {
        final java.util.Vector drawn = new java.util.Vector();
        int color;

        public void setColor(int c) {
            // Masked to 24 bits so fillRect's record has no alpha: setColor(0xFF00FF00) stores
            // 0x00FF00, written as "ff00" since toHexString drops leading zeros.
            color = c & 0xffffff;
        }

        public Font getFont() {
            return Font.getDefaultFont();
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            // Entries are added in draw order, so a test can compare both the places and the
            // sequence of calls.
            drawn.addElement("image " + x + "," + y);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            drawn.addElement("line " + x1 + "," + y1 + "," + x2 + "," + y2);
        }

        public void fillRect(int x, int y, int w, int h) {
            drawn.addElement("rect " + Integer.toHexString(color) + " " + x + "," + y);
        }

        /**
         * This and the calls below are accepted and ignored, so only images, lines and filled
         * rects are recorded.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void drawImage(Image img, int x, int y, int a) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawString(String s, int x, int y, int a) {
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long ms, Check c) throws Exception {
        // The check runs before each sleep, so a condition already true returns at once.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** From the start: answers the sound prompt (volume 90), skips the intro, waits for the title menu. */
    static void toTitle() throws Exception {
        start();
        // Each step waits for its phase before pressing, so keys are not lost to a screen still
        // loading.
        waitPhase(4, 20000);
        press(DOWN);
        press(FIRE);
        waitPhase(6, 20000);
        press(RIGHT_SOFT);
        waitFor("the title menu", 10000, new Check() {
            public boolean ok() throws Exception {
                // All four must hold together: screen kind 0, menu state 1, intro done and its
                // frame count at least its length.
                return num("unnamed.GameScreen", "screenKind") == 0 && num("unnamed.GameScreen", "menuState") == 1
                        && ((Boolean) get("unnamed.GameScreen", "introDone")).booleanValue()
                        && num("unnamed.GameScreen", "introFrame") >= num("unnamed.GameScreen", "introLength");
            }
        });
    }

    /** From the start to play (phase 7, state 3) on the first map after New game. */
    static void newGame() throws Exception {
        toTitle();
        // FIRE on the title menu's focused row starts the game; loading the first map gets up to
        // 30 s.
        press(FIRE);
        waitPlay(30000);
    }

    static void waitPlay(long ms) throws Exception {
        waitFor("play", ms, new Check() {
            public boolean ok() throws Exception {
                // All three must hold, and the hero check lets callers read hero fields at once.
                return phase() == 7 && state() == 3 && hero() != null;
            }
        });
    }

    static void waitPhase(final int p, long ms) throws Exception {
        waitFor("phase " + p, ms, new Check() {
            public boolean ok() throws Exception {
                return phase() == p;
            }
        });
    }
}
