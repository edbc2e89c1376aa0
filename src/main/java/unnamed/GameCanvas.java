/*
 * Full-screen canvas that runs the game loop on its own thread and owns the shared input, display,
 * sound and save state. The constructor loads the AppOptions and SAVEDATE records, creates the
 * GameScreen and starts the thread. Each loop pass latches key input from the event callbacks,
 * applies any phase change requested through setPhase (calling the engine's leave and enter
 * hooks), updates and repaints the engine, then sleeps to pace the frame. appOptions is shared
 * static state: byte 1 is the sound flag, byte 3 the display mode and bytes 4-7 a launch counter,
 * saved by quit. showNotify and hideNotify resume and pause the engine, and quit saves and shuts
 * down the midlet.
 */
package unnamed;

import CE.CEMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    public static CEMidlet midlet;
    public int frameTime;
    boolean stopped = false;
    boolean exiting = false;
    private int launchCount;
    private GameScreen engine;
    /**
     * Direction bits match keyToIndex: key code -1 maps to index 1 (value 2, keyUp), -2 to 6 (64,
     * keyDown), -3 to 2 (4, keyLeft) and -4 to 5 (32, keyRight).
     */
    public static long keyDown = 64L;
    public static long keyUp = 2L;
    public static long keyLeft = 4L;
    public static long keyRight = 32L;
    /**
     * Each direction mask adds a second bit to the base key bit, so one test accepts either.
     * setDisplayMode reassigns all four masks.
     */
    public static long downMask = keyDown | 16777216L;
    public static long upMask = keyUp | 262144L;
    public static long leftMask = keyLeft | 1048576L;
    public static long rightMask = keyRight | 4194304L;
    public boolean keyReady = true;
    public long justPressedKeys;
    public long downKeys;
    public long releasedKeys;
    /**
     * Written by the synchronized key callbacks and copied into the public fields once per frame
     * by updateKeyState, so game code sees input that stays fixed for the whole frame.
     */
    private long pendingPressed;
    private long pendingHeld;
    private long pendingReleased;
    /**
     * setDisplayMode sets this to 0, and while it is 0 the auto-repeat block in updateKeyState is
     * skipped.
     */
    private long repeatMask;
    private int repeatDelayFirst;
    private int repeatDelay;
    private int repeatCounter;
    private boolean repeating;
    private int holdTime;
    private long tapMask;
    private long tapTimer = 0L;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Holds x, y, width and height of the region repainted when no full paint is pending;
     * setClipRect fills it.
     */
    public static short[] clipRect;
    /**
     * Starts at -1 so the first setDisplayMode(0) call does not return early and does set up sizes
     * and key masks.
     */
    private static int displayMode = -1;
    private static Image backBuffer;
    private boolean fullPaintPending;
    public static long totalPaintTime;
    public static long paintCount;
    private static String lastError = "";
    public static int maxFrameTime = 0;
    public static long lastUpdateTime = 0L;
    public static long maxUpdateTime = 0L;
    private static Player[] players = new Player[1];
    private static int[] loopCounts = new int[1];
    private static byte[] appOptions;
    public static byte[] saveDates = new byte[10];
    public int previousPhase = -1;
    private int currentPhase = -1;
    private int nextPhase = -1;
    private boolean phaseJustChanged;
    private boolean skipUpdate;
    private boolean skipEnterHook;
    private boolean skipExitHook;
    private boolean keepPreviousPhase;
    private boolean phaseRequested;

    /**
     * initSaveData must run first, because setDisplayMode writes into appOptions. The engine must
     * exist before the thread starts, because run calls startEngine at once.
     */
    public GameCanvas(CEMidlet mid) {
        setFullScreenMode(true);
        midlet = mid;
        initSaveData();
        if (this.engine == null) {
            this.engine = new GameScreen(this);
        }
        new Thread(this).start();
    }

    private void initSaveData() {
        // A missing record, a failed read or a length other than 8 all leave an all-zero 8-byte
        // array.
        if (GameScreen.getRecordCount("AppOptions") > 0) this.appOptions = loadSaveRecord("AppOptions");
        if (this.appOptions == null || this.appOptions.length != 8) {
            this.appOptions = new byte[8];
        }
        this.fullPaintPending = true;
        // Bytes 4-7 hold a big-endian launch counter that is bumped here
        this.launchCount = (((this.appOptions[4] & 255) << 24) | ((this.appOptions[5] & 255) << 16) | ((this.appOptions[6] & 255) << 8) | (this.appOptions[7] & 255)) + 1;
        // Writes the incremented count back big-endian; a count of 258 becomes bytes 0, 0, 1, 2.
        // It is only persisted when saveAndClose saves AppOptions.
        this.appOptions[4] = (byte)((this.launchCount & -16777216) >> 24);
        this.appOptions[5] = (byte)((this.launchCount & 16711680) >> 16);
        this.appOptions[6] = (byte)((this.launchCount & 65280) >> 8);
        this.appOptions[7] = (byte)(this.launchCount & 255);
        this.clipRect = new short[4];
        // setDisplayMode ignores the stored byte and always applies mode 0, which also writes 0
        // back into byte 3 and sizes the screen to 240 by 320.
        setDisplayMode(this.appOptions[3]);
        // saveDates keeps its 10-byte default unless the record exists. It becomes null if reading
        // the record fails.
        if (GameScreen.getRecordCount("SAVEDATE") > 0) {
            this.saveDates = loadSaveRecord("SAVEDATE");
        }
    }

    /**
     * The loop never ends; any Throwable from one pass is logged with code 0 and the next pass
     * begins, with the last timestamp left unchanged.
     */
    public void run() {
        long last = System.currentTimeMillis();
        startEngine();
        while (true) {
            try {
                // Uses the previous pass's frame time (0 on the first pass) to advance the repeat
                // and hold timers.
                updateKeyState(this.frameTime);
                // skipEnterHook and skipExitHook receive skipEnter and skipExit, so true means the
                // hook is skipped.
                if (this.phaseRequested) {
                    this.phaseRequested = false;
                    if (!this.skipExitHook) {
                        leavePhase(this.currentPhase);
                    }
                    if (!this.keepPreviousPhase) {
                        this.previousPhase = this.currentPhase;
                    }
                    this.currentPhase = this.nextPhase;
                    if (!this.skipEnterHook) {
                        enterPhase(this.currentPhase);
                    }
                    this.phaseJustChanged = true;
                    // currentPhase was just set to nextPhase, so this only differs when setPhase
                    // was called again during enterPhase or from another thread. In that case this
                    // pass skips the update and the next pass performs the newly requested switch.
                    if (this.nextPhase != this.currentPhase) {
                        this.skipUpdate = true;
                    }
                } else {
                    this.phaseJustChanged = false;
                }
                // A skipped update also skips the repaint for this pass.
                if (this.skipUpdate) {
                    this.skipUpdate = false;
                } else {
                    long t0 = System.currentTimeMillis();
                    this.engine.updatePhase(this.currentPhase);
                    // While the key bit tested here is held, the peak frame and update times are
                    // reset to 0 before this update's time is recorded.
                    if (GameScreen.mainCanvas.isKeyDown(33554432L)) {
                        this.maxFrameTime = 0;
                        this.maxUpdateTime = 0L;
                    }
                    this.lastUpdateTime = System.currentTimeMillis() - t0;
                    if (this.lastUpdateTime > this.maxUpdateTime) {
                        this.maxUpdateTime = this.lastUpdateTime;
                    }
                    repaintClip();
                    serviceRepaints();
                }
                updateTapTimer(this.justPressedKeys);
                this.frameTime = (int)(System.currentTimeMillis() - last);
                // Paces passes to about 50 ms with at least 5 ms of sleep. Work taking 30 ms
                // sleeps 20 and gives frameTime 50; work taking 70 ms sleeps 5 and gives 75.
                // frameTime is capped at 1000.
                int sleep = ResourceLoader.max(5, 50 - this.frameTime);
                Thread.sleep((long)sleep);
                this.frameTime += sleep;
                this.frameTime = ResourceLoader.min(1000, this.frameTime);
                last = System.currentTimeMillis();
            } catch (Throwable th) {
                logError(th, 0);
            }
        }
    }

    protected void startEngine() {
        this.engine.start();
    }

    protected void enterPhase(int phase) {
        this.engine.enterPhase(phase);
    }

    protected void leavePhase(int phase) {
        this.engine.leavePhase(phase);
    }

    protected void resumeEngine() {
        this.engine.onShow();
    }

    /**
     * Clears latched keys so nothing held while hidden stays down, and forces the next paint to
     * cover the whole screen.
     */
    void resume() {
        clearKeyState();
        this.fullPaintPending = true;
        resumeEngine();
    }

    protected void pauseEngine() {
        this.engine.pauseGame();
    }

    void pause() {
        stopAllSound();
        stopVibration();
        pauseEngine();
    }

    protected void saveAndClose() {
        saveRecord("AppOptions", this.appOptions);
        this.engine.onQuit();
    }

    /**
     * Stops sound and vibration and clears the display before saving AppOptions, which carries the
     * launch counter and sound flag, then lets the engine quit and destroys the midlet.
     */
    public void quit() {
        this.exiting = true;
        closeSound();
        stopVibration();
        Display.getDisplay(midlet).setCurrent(null);
        saveAndClose();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void showNotify() {
        resume();
    }

    public void hideNotify() {
        pause();
    }

    /**
     * Only the latest error is kept, as the code, a colon and the message; a record store failure
     * on load gives "1008:" followed by the message.
     */
    public static void logError(Throwable t, int code) {
        lastError = code + ":" + t.getMessage();
        t.printStackTrace();
    }

    /**
     * Only one key is accepted at a time; keyReady stays false until a release. Input is dropped
     * while isInputLocked() holds. pendingPressed is a one-frame edge bit, and pendingHeld stays set until
     * release.
     */
    public synchronized void keyPressed(int keyCode) {
        if (!this.keyReady) {
            return;
        }
        if (isInputLocked()) {
            return;
        }
        this.keyReady = false;
        // The same bit is set in the one-frame pressed set and in the held set; keyReleased clears
        // the held bit.
        int k = keyToIndex(keyCode);
        this.pendingPressed |= (1 << k);
        this.pendingHeld |= (1 << k);
    }

    /**
     * Re-arms keyPressed for the next key, clears the held bit and sets a one-frame released bit.
     * While input is locked the release is dropped, so keyReady stays false.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (isInputLocked()) {
            return;
        }
        this.keyReady = true;
        int k = keyToIndex(keyCode);
        this.pendingHeld &= ~(1 << k);
        this.pendingReleased |= (1 << k);
    }

    /**
     * Input is locked while a hero exists and its inputLock is non-negative or exactly -2; other
     * negative values let input through.
     */
    private boolean isInputLocked() {
        return (GameScreen.hero != null) && (GameScreen.hero.inputLock >= 0 || GameScreen.hero.inputLock == -2);
    }

    // Maps a device key code to the bit index used in the key masks
    private int keyToIndex(int keyCode) {
        if (keyCode == -5) return 8;
        if (keyCode == -1) return 1;
        if (keyCode == -2) return 6;
        if (keyCode == -3) return 2;
        if (keyCode == -4) return 5;
        // Digit keys and the '#' and '*' keys use their character code as the index, so '5' gives
        // 53. The soft keys -6 and -7 map to 61 and 62; any other code falls back to
        // getGameAction.
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) return keyCode;
        if (keyCode == -6) return 61;
        if (keyCode == -7) return 62;
        return getGameAction(keyCode);
    }

    /**
     * tapMask keeps the last non-empty pressed set. tapTimer counts every frame whether or not a
     * key is pressed, so the mask is cleared every 11 frames no matter when it was set. A press on
     * frame 9 is cleared on frame 11.
     */
    private void updateTapTimer(long keys) {
        this.tapTimer++;
        if (keys != 0L) this.tapMask = keys;
        if (this.tapTimer > 10L) {
            this.tapMask = 0L;
            this.tapTimer = 0L;
        }
    }

    /**
     * justPressedKeys gets the one-frame edge bits, replaced by GameScreen.tickSpawnQueue() while
     * inputLock is non-negative. Edge bits are consumed here, but pendingHeld persists until
     * release.
     */
    private synchronized void updateKeyState(int elapsed) {
        this.justPressedKeys = this.pendingPressed;
        if (GameScreen.hero != null && GameScreen.hero.inputLock >= 0) {
            this.justPressedKeys = GameScreen.tickSpawnQueue();
        }
        this.downKeys = this.pendingHeld;
        this.releasedKeys = this.pendingReleased;
        this.pendingPressed = 0L;
        this.pendingReleased = 0L;
        // The first repeat fires repeatDelayFirst ms after the initial press, and later repeats
        // fire every repeatDelay ms. With delays of 400 and 100 and 50 ms frames, held keys repeat
        // 8 frames after the press, then every 2 frames.
        if (this.repeatMask != 0L) {
            if (this.justPressedKeys != 0L) {
                this.repeating = true;
                this.repeatCounter = 0;
            } else if (this.downKeys != 0L) {
                this.repeatCounter += elapsed;
                if ((this.repeating && this.repeatCounter >= this.repeatDelayFirst) || (!this.repeating && this.repeatCounter >= this.repeatDelay)) {
                    this.repeating = false;
                    this.repeatCounter = 0;
                    this.justPressedKeys |= (this.downKeys & this.repeatMask);
                }
            }
        }
        // holdTime grows by the frame time while this frame's pressed bits overlap tapMask, and
        // falls to 0 on the first frame they do not; isTapped compares it against its limit.
        if ((this.justPressedKeys & this.tapMask) != 0L) {
            this.holdTime += elapsed;
        } else {
            this.holdTime = 0;
        }
    }

    public void clearKeyState() {
        this.justPressedKeys = 0L;
        this.releasedKeys = 0L;
        this.downKeys = 0L;
        this.pendingPressed = 0L;
        this.pendingReleased = 0L;
        this.pendingHeld = 0L;
    }

    public boolean isKeyJustPressed(long key) {
        return (this.justPressedKeys & key) != 0L;
    }

    /**
     * True only while the key is down, is in tapMask, and has been down no longer than maxHoldTime.
     */
    public boolean isTapped(long key, int maxHoldTime) {
        return (this.justPressedKeys & key) != 0L && (this.justPressedKeys & this.tapMask) != 0L && this.holdTime <= maxHoldTime;
    }

    public boolean anyKeyJustPressed() {
        return this.justPressedKeys != 0L;
    }

    public boolean isKeyReleased(long key) {
        return (this.releasedKeys & key) != 0L;
    }

    public boolean isKeyDown(long key) {
        return (this.downKeys & key) != 0L;
    }

    /**
     * A pending full paint repaints the whole canvas; otherwise, in mode 0, only the clipRect
     * region is repainted.
     */
    private void repaintClip() {
        if (!this.fullPaintPending) {
            switch (displayMode) {
                case 0: repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]); break;
            }
        } else {
            repaint();
        }
    }

    protected void paint(Graphics g) {
        try {
            switch (displayMode) {
                case 0:
                    // The full-screen clip is used while a full paint is pending; the finally
                    // block clears that flag even if rendering throws, so later frames use
                    // clipRect.
                    if (!this.fullPaintPending) g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    else g.setClip(0, 0, screenWidth, screenHeight);
                    this.engine.render(g, this.currentPhase);
                    break;
            }
            this.paintCount++;
            this.totalPaintTime += this.frameTime;
            // Average paints per second over the summed frame time; 100 paints over 5000 ms give
            // 100 / (5 + 1) = 16.
            int fps = (int)(this.paintCount / (this.totalPaintTime / 1000L + 1L));
            Integer.toString(fps);
            if (this.maxFrameTime < this.frameTime) {
                this.maxFrameTime = this.frameTime;
            }
        } catch (Throwable th) {
            logError(th, 1);
        } finally {
            this.fullPaintPending = false;
        }
    }

    /**
     * Ignores mode and always sets 240 by 320.
     */
    public static void setDefaultSize(int mode) {
        screenWidth = 240;
        screenHeight = 320;
    }

    /**
     * Rejects empty sizes and regions fully outside the screen, then clamps the region to the
     * screen. On a 240 by 320 screen, (-10, 300, 50, 40) becomes x 0, y 300, width 40, height 20.
     */
    public void setClipRect(int ofsX, int ofsY, int clipWidth, int clipHeight) {
        if (clipWidth <= 0 || clipHeight <= 0) {
            throw new IllegalArgumentException("Width and/or height of the paint zone must be > 0");
        }
        if (ofsX <= -clipWidth || ofsY <= -clipHeight || ofsX >= screenWidth || ofsY >= screenHeight) {
            throw new IllegalArgumentException("The paint zone is totally out of the Canvas dimension");
        }
        int right = ResourceLoader.min(screenWidth, ofsX + clipWidth);
        int bottom = ResourceLoader.min(screenHeight, ofsY + clipHeight);
        clipRect[0] = (short)ResourceLoader.max(0, ofsX);
        clipRect[1] = (short)ResourceLoader.max(0, ofsY);
        clipRect[2] = (short)(right - clipRect[0]);
        clipRect[3] = (short)(bottom - clipRect[1]);
    }

    public void setDisplayMode(int mode) {
        // Only mode 0 is supported; the requested mode is ignored
        int theMode = 0;
        // Returns early when already in mode 0, so later calls do not reset key masks or the clip.
        if (theMode == displayMode) return;
        switch (theMode) {
            case 0:
                setDefaultSize(0);
                backBuffer = null;
                upMask = (keyUp = 2L) | 262144L;
                leftMask = (keyLeft = 4L) | 1048576L;
                rightMask = (keyRight = 32L) | 4194304L;
                downMask = (keyDown = 64L) | 16777216L;
                repeatMask = 0L;
                displayMode = theMode;
                // Writes into appOptions, so appOptions must already be allocated.
                appOptions[3] = (byte)theMode;
                if (displayMode == 0) resizeScreen(screenWidth, screenHeight);
                else resizeScreen(screenHeight, screenWidth);
                return;
            default:
                throw new IllegalArgumentException("Unsupported display mode");
        }
    }

    /**
     * Does nothing unless displayMode is 0. Otherwise it stores the size, resets the clip to the
     * full screen, forces a full paint and calls the onLayoutChanged hook.
     */
    protected void resizeScreen(int newW, int newH) {
        switch (displayMode) {
            case 0:
                screenWidth = newW;
                screenHeight = newH;
                setClipRect(0, 0, screenWidth, screenHeight);
                this.fullPaintPending = true;
                onLayoutChanged();
                return;
        }
    }

    protected void onLayoutChanged() { }

    /**
     * Both release helpers return null, so callers can clear their reference by assigning the
     * result.
     */
    private static String releaseString(String s) {
        return null;
    }

    private static Image releaseImage(Image img) {
        return null;
    }

    /**
     * Stop and close failures are logged with separate codes, so close is still tried after a
     * failed stop. The sound slot is cleared only when it holds this same player.
     */
    private static Player closePlayer(Player ply) {
        try { ply.stop(); }
        catch (MediaException e) { logError(e, 1001); }
        catch (IllegalStateException e) { logError(e, 1002); }
        try { ply.close(); }
        catch (Exception e) { logError(e, 1003); }
        if (ply == players[0]) players[0] = null;
        return null;
    }

    /**
     * Type 0 is an Image, 1 an Image array, 2 a Player, 3 a Player array, 4 a String, 5 a String
     * array and 6 an array of String arrays handled as type 5 per row. Array slots are set to null
     * from the last to the first. Unknown types do nothing, and the result is always null so
     * callers can write x = releaseResource(x, type).
     */
    public static Object releaseResource(Object res, byte type) {
        if (res == null) return null;
        if (type == 0) {
            releaseImage((Image)res);
        } else if (type == 1) {
            Image[] arr = (Image[])res;
            for (int i = arr.length - 1; i >= 0; i--) {
                arr[i] = releaseImage(arr[i]);
            }
        } else if (type == 2) {
            closePlayer((Player)res);
        } else if (type == 3) {
            Player[] arr = (Player[])res;
            for (int i = arr.length - 1; i >= 0; i--) {
                arr[i] = closePlayer(arr[i]);
            }
        } else if (type == 4) {
            releaseString((String)res);
        } else if (type == 5) {
            String[] arr = (String[])res;
            for (int i = arr.length - 1; i >= 0; i--) {
                arr[i] = releaseString(arr[i]);
            }
        } else if (type == 6) {
            String[][] arr = (String[][])res;
            for (int i = arr.length - 1; i >= 0; i--) {
                arr[i] = (String[])releaseResource(arr[i], (byte)5);
            }
        }
        return null;
    }

    public static void playSound(Player player, int loopCount, boolean restart, int channel) {
        // Only channel 0 exists; any other channel is ignored.
        if (channel < 0 || channel >= 1) return;
        try {
            // State 400 is Player.STARTED. If the slot's player is playing and restart is false,
            // the new player is neither started nor recorded.
            if (players[channel] != null && players[channel].getState() == 400) {
                if (!restart) return;
                if (appOptions[1] != 0) players[channel].stop();
            }
            if (player != null) {
                player.setLoopCount(loopCount);
                // With sound off (byte 1 is 0) the player is recorded but not started, so enabling
                // sound can start it later through restartMusic.
                if (appOptions[1] != 0) player.start();
            }
            loopCounts[channel] = loopCount;
            players[channel] = player;
        } catch (MediaException e) {
            logError(e, 1004);
        }
    }

    public static void stopAllSound() {
        try {
            if (players[0] != null) players[0].stop();
        } catch (MediaException e) {
            logError(e, 1005);
        } catch (IllegalStateException e) {
            logError(e, 1006);
        }
    }

    public static void closeSound() {
        stopAllSound();
        if (players[0] != null) players[0].close();
        players[0] = null;
    }

    public static void restartMusic(boolean reset) {
        restartSound(0, reset);
    }

    /**
     * Acts only on a recorded player with loop count -1, that is endless music. It passes restart
     * false, so a player that is already started keeps playing untouched.
     */
    private static void restartSound(int channel, boolean reset) {
        if (players[channel] == null || loopCounts[channel] != -1) return;
        if (reset) {
            try { players[channel].setMediaTime(0L); }
            catch (Exception e) { logError(e, 1007); }
        }
        playSound(players[channel], -1, false, 0);
    }

    /**
     * No-op when the state is unchanged. Turning sound on rewinds looping music to the start and
     * plays it.
     */
    public static void setSoundEnabled(boolean enabled) {
        if (isSoundEnabled() == enabled) return;
        if (!enabled) {
            stopAllSound();
            appOptions[1] = 0;
        } else {
            appOptions[1] = 1;
            restartMusic(true);
        }
    }

    public static boolean isSoundEnabled() {
        return appOptions[1] != 0;
    }

    public static Player getPlayer(int i) {
        return players[i];
    }

    public static void stopVibration() {
        Display.getDisplay(midlet).vibrate(0);
    }

    /**
     * Opens the store without creating it and reads record id 1. Any RecordStoreException is
     * logged with code 1008 and the result is null.
     */
    public static byte[] loadSaveRecord(String recordName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            data = rs.getRecord(1);
        } catch (RecordStoreException e) {
            logError(e, 1008);
        } finally {
            try { rs.closeRecordStore(); } catch (Exception ex) { }
        }
        return data;
    }

    /**
     * Creates the store if needed, then adds the first record or overwrites record id 1. Returns
     * false only on a RecordStoreException.
     */
    public static boolean saveRecord(String recordName, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs == null) return true;
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
            logError(e, 1010);
            return false;
        } finally {
            try { rs.closeRecordStore(); } catch (Exception ex) { }
        }
        return true;
    }

    /**
     * Only records the request; run applies it at the start of its next pass, after key state is
     * latched. When called more than once before that, the last call's values win.
     */
    public void setPhase(int phase, boolean skipEnter, boolean skipExit, boolean preservePrev) {
        if (phase < 0) throw new IllegalArgumentException("A phase cannot be negative");
        this.phaseRequested = true;
        this.nextPhase = phase;
        this.skipEnterHook = skipEnter;
        this.skipExitHook = skipExit;
        this.keepPreviousPhase = preservePrev;
    }

    public int getCurrentPhase() { return this.currentPhase; }
    public int getPreviousPhase() { return this.previousPhase; }
    public int getNextPhase() { return this.nextPhase; }
}
