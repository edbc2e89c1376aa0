/*
 * Drives the game from static state. The canvas calls updatePhase and render each frame with a
 * phase number, and enterPhase and leavePhase request or release the resource chunks that each
 * phase needs. Maps load in phase 1, where updateInput works through the dirtyFlags bits set by
 * enterPhase(7) in a fixed order: task rows, tiles, hazards, actors, camera and path data, before
 * it returns to the previous phase. In play (phase 7), a small byte stack managed by pushState and
 * popState picks what runScript does each tick, and clearLists rebuilds a depth-sorted draw list
 * of (kind, object) pairs. saveSlot and loadSlot write and read the hero, actors, tasks and flags
 * in one matching order to the record store named "game" plus the slot number.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared. The constructor stores the single instance in instance,
 * and the non-static members such as render, updatePhase and updateDialog run on it.
 */
public final class GameScreen {

	public static GameScreen instance;
	public static GameCanvas mainCanvas;
	/**
	 * MIDP constants: system face (0), plain style (0), small size (8). Every text measurement in
	 * this class uses this font.
	 */
	public static final Font font = Font.getFont(0, 0, 8);
	public static final byte glyphWidth = (byte) (GameScreen.font.charWidth('\u7ba1') + 2);
	public static final byte lineHeight = (byte) GameScreen.font.getHeight();
	/**
	 * Created by initGameData. Phase 11 stays active until this object reports isFinished.
	 */
	public static Context sceneData;
	/**
	 * One byte per tile in row-major order, with row width ResourceLoader.viewRect[10].
	 * getTileType reads the high nibble as the tile type. checkMove reads the low nibble as wall
	 * bits, where 15 means fully blocked.
	 */
	public static byte[] tileMap;
	public static byte[][] tileTypes;
	/**
	 * Indexed [y][x]. The low 8 bits are a script cell number, which enterMap and getTileIndex use
	 * to tie tiles to ScriptRunner cells.
	 */
	public static byte[][] tileCodes;
	/**
	 * Actors of the current map, including the summoned companion. enterMap or loadSlot fills it,
	 * and leavePhase(7) clears it.
	 */
	protected static Vector enemies = new Vector();
	/**
	 * Rebuilt by clearLists with the actors that pass the clip-rectangle test. findCollider only
	 * searches this list.
	 */
	protected static Vector actorsInView = new Vector();
	/**
	 * Pooled pickups. An entry whose state[10] is -1 is free, and acquirePickup reuses it before
	 * allocating a new one.
	 */
	protected static Vector pickups = new Vector(10);
	/**
	 * Kept in order by addHazardSorted when built from map data. updateItems updates only the
	 * entries that are in view.
	 */
	protected static Vector hazards = new Vector();
	protected static Vector entities = new Vector();
	/**
	 * Flat list of pairs: a Byte kind at even indexes and the object right after it. Kinds used
	 * here are 1 (Sprite2), 2 (Actor), 5 (Enemy pickup) and 6 (short[] task).
	 */
	protected static Vector sortedEntities = new Vector();
	public static boolean resumeNotice = false;
	public static boolean hasBonusData = false;
	public static boolean pendingExit = false;
	public static boolean hasChannelData = false;
	/**
	 * One-step flag used by phases 2 and 6: the first tick after entry (value 0) does one-time
	 * work and sets it to 1.
	 */
	private static byte menuState;
	/**
	 * Loading sub-state: 0 runs the resource loader, 1 applies the pending load steps, 2 returns
	 * to the previous phase.
	 */
	private static byte loadPhase;
	/**
	 * Phase that was active when pauseGame ran. Phase 8 returns to it on resume.
	 */
	protected static byte savedScreen;
	protected static boolean pausedFlag;
	/**
	 * elapsedTicks at the moment of pausing, restored on resume so paused time is not counted.
	 */
	protected static long savedElapsed;
	/**
	 * When false, the next render call only sets it back to true and draws nothing.
	 */
	public static boolean needsRedraw = false;
	public static int frameCount;
	/**
	 * Sum of frame times, advanced every update. Phase 10 resets it to a negative value and uses
	 * it as a countdown.
	 */
	public static long elapsedTicks;
	/**
	 * Saved with the game. stageCounter, extraCounter, fieldCounter and countA are added to the
	 * base cell of the ranges 31-35, 1-10, 11-20 and 21-30 passed to ResourceLoader.replaceCells.
	 */
	public static byte stageCounter = 0;
	public static byte extraCounter = 0;
	public static byte fieldCounter = 0;
	public static byte countA = 0;
	public static byte countB = 0;
	/**
	 * -1 hides the loading tip. initMap increments it, and drawLoading shows tip number loadingTip
	 * % 22.
	 */
	public static byte loadingTip = -1;
	public static byte loadingLabel = -1;
	public static int hudLeft = 27;
	public static int hudTop = 26;
	public static int drawStateA;
	public static int drawStateB;
	public static int drawStateC;
	public AppSettings settings;
	/**
	 * Chosen in the constructor from the settings mode: 0 sets true, 1 sets false, and any other
	 * value leaves it as it was. It decides whether showMessage builds the body from the channel
	 * fields or from the price rows.
	 */
	public static boolean remoteMode = false;
	private int configMode;
	/**
	 * Filled only in remote mode. showMessage joins these fields with spaces into the message
	 * body.
	 */
	public static String channelCode;
	public static String channelName;
	public static String channelLabel;
	public static String channelRegion;
	public static String channelSegment;
	public static String channelPartner;
	public static String channelExtra;
	public static boolean hasNotice = false;
	public static String linkUrl;
	public static String linkTitle;
	/**
	 * Read from the application properties. A missing property leaves its entry null.
	 */
	public static String[] tjUrls;
	/**
	 * Filled only when not in remote mode, from settings price rows 1 to 4 stored at indexes 0 to
	 * 3.
	 */
	public static String[] priceTexts;
	public static String[] priceLabels;
	/**
	 * showMessage picks the entry at index type and places it near the end of the remote-mode
	 * body.
	 */
	public static final String[] monthLabels = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
			"11", "12", "13", "14", "15", "16", "17", "19" };
	/**
	 * Entries are short[] arrays. clearLists adds them to the draw list as kind 6, sorted by
	 * elements 6 and 3.
	 */
	public static Vector pendingTasks = new Vector();
	/**
	 * When true, render blanks the whole screen after all drawing. runScript's state 0 clears it
	 * while its effect runs.
	 */
	protected static boolean clearScreen = false;
	/**
	 * Intro animation: introFrame is the current frame of uiChunks[64] and introLength its
	 * sequence length, read once when still 0.
	 */
	protected static int introFrame = 0;
	protected static int introLength = 0;
	/**
	 * Combo badge animation frame and the cached length of its sequence. drawHudOverlay fills and
	 * advances them.
	 */
	protected static int comboFrame = 0;
	protected static int comboFrameCount = 0;
	protected static String introText = "\u1ede m\u1ed9t l\u1ee5c \u0111\u1ecba c\u1ed5 x\u01b0a v\u00e0 b\u00ed \u1ea9n, nh\u1eefng ng\u01b0\u1eddi ban \u0111\u1ea7u c\u00f9ng t\u1ed3n t\u1ea1i h\u00f2a b\u00ecnh \u0111\u00e3 b\u1ecb ph\u00e1 v\u1ee1 b\u1edfi cu\u1ed9c chi\u1ebfn t\u1eeb V\u01b0\u01a1ng qu\u1ed1c Th\u1ea7n. Khi b\u1eaft \u0111\u1ea7u s\u1ef1 ra \u0111\u1eddi c\u1ee7a v\u0169 tr\u1ee5 b\u00ed \u1ea9n, Th\u1ea7n b\u00f3ng t\u1ed1i v\u00e0 Th\u1ea7n \u00e1nh s\u00e1ng \u0111\u00e3 chi\u1ebfn \u0111\u1ea5u v\u1edbi nhau v\u00ec nh\u1eefng ni\u1ec1m tin kh\u00e1c nhau. Hai v\u1ecb th\u1ea7n mu\u1ed1n c\u1ee7ng c\u1ed1 s\u1ee9c m\u1ea1nh \u0111\u1ee9c tin v\u00e0 \u0111\u1ecba v\u1ecb c\u1ee7a h\u1ecd trong th\u1ebf gi\u1edbi th\u1ea7n th\u00e1nh. \u1ede l\u1ee5c \u0111\u1ecba n\u00e0y, \"C\u00e2y \u00e1nh s\u00e1ng\" v\u00e0 \"Tr\u00e1i tim c\u1ee7a qu\u1ef7\", nh\u1eefng v\u1eadt ch\u1ee9a \u0111\u1ec3 thu th\u1eadp t\u00edn ng\u01b0\u1ee1ng, \u0111\u00e3 b\u1ecb b\u1ecf l\u1ea1i. V\u00e0 Th\u1ea7n b\u00f3ng t\u1ed1i, \u0111\u1ec3 gi\u00e0nh chi\u1ebfn th\u1eafng trong cu\u1ed9c chi\u1ebfn c\u1ee7a N\u0103m k\u1ef7 ni\u1ec7m, \u0111\u00e3 \u0111\u1ed5 ngu\u1ed3n n\u0103ng l\u01b0\u1ee3ng c\u1ee7a nh\u1eefng con th\u00fa hung d\u1eef c\u1ee7a V\u01b0\u01a1ng qu\u1ed1c Th\u1ea7n v\u00e0o l\u1ee5c \u0111\u1ecba n\u00e0y, nh\u1eefng con Orc tham lam \u0111\u00e3 h\u1ea5p th\u1ee5 s\u1ee9c m\u1ea1nh m\u1ea1nh m\u1ebd do \"C\u1ed9i ngu\u1ed3n th\u1ecbnh n\u1ed9\" mang l\u1ea1i. S\u1ee9c m\u1ea1nh nhanh ch\u00f3ng h\u1ed9i t\u1ee5. B\u1ecb th\u00fac \u0111\u1ea9y b\u1edfi \"ngu\u1ed3n g\u1ed1c c\u1ee7a c\u01a1n th\u1ecbnh n\u1ed9\", nh\u1eefng con qu\u00e1i v\u1eadt n\u00e0y \u0111\u00e3 c\u1ed1 g\u1eafng l\u1ea5y \u0111i \"c\u00e2y \u00e1nh s\u00e1ng\" m\u00e0 Th\u1ea7n \u00e1nh s\u00e1ng \u0111\u1ec3 l\u1ea1i cho b\u1ed9 t\u1ed9c. To\u00e0n b\u1ed9 l\u1ee5c \u0111\u1ecba b\u1ecb bao ph\u1ee7 b\u1edfi ni\u1ec1m tin \u0111en t\u1ed1i. Ni\u1ec1m tin s\u1eafp s\u1eeda bi\u1ebfn m\u1ea5t B\u1eaft \u0111\u1ea7u Tr\u1eadn chi\u1ebfn \u0111\u00e3 thu h\u00fat s\u1ef1 ch\u00fa \u00fd c\u1ee7a lo\u00e0i ng\u01b0\u1eddi v\u00e0 Long t\u1ed9c, Long t\u1ed9c tuy h\u00f9ng m\u1ea1nh nh\u01b0ng s\u1ed1 l\u01b0\u1ee3ng \u00edt, t\u00e1m lo\u1ea1i nhi\u1ec1u nh\u01b0ng d\u00e2n th\u01b0\u1eddng c\u0169ng kh\u00f4ng \u00edt, Long t\u1ed9c nh\u1eadn ra r\u1eb1ng n\u1ebfu con ng\u01b0\u1eddi ch\u1ebft , t\u1ed9c r\u1ed3ng s\u1ebd kh\u00f4ng th\u1ec3 ki\u1ec3m so\u00e1t th\u1ebf gi\u1edbi n\u00ean h\u1ecd h\u1ee3p l\u1ef1c, h\u1ecd b\u00ed m\u1eadt ch\u1ecdn M\u1ed9t nh\u00f3m g\u1ed3m nh\u1eefng th\u00e0nh vi\u00ean \u0111\u1ed3n tr\u00fa \u01b0u t\u00fa, m\u1ed9t \u0111\u1ed9i ho\u1ea1t \u0111\u1ed9ng \u0111\u1eb7c bi\u1ec7t g\u1ed3m m\u1ed9t ng\u01b0\u1eddi v\u00e0 m\u1ed9t con r\u1ed3ng, c\u00f3 m\u1eadt danh l\u00e0 \"Dragon Shadow\".";
	/**
	 * Vertical shift of the scrolling intro text, one pixel lower each rendered frame.
	 */
	protected static int introOffset = 0;
	/**
	 * Set when the scroll ends or the skip key is pressed. The closing intro animation then plays
	 * before the main menu.
	 */
	protected static boolean introDone = false;
	/**
	 * Horizontal shift of the tiled intro background, and introCount is the number of tiles drawn.
	 */
	protected static int introX = 0;
	protected static int introCount = 0;
	public static boolean debugMode = false;
	/**
	 * introText wrapped to the screen width in enterPhase(6) and released in leavePhase(6).
	 */
	String[] creditLines;
	/**
	 * Template Units, one per index, built by initSprites with kind bytes 0, 6, 7 and 8. rollDrop
	 * and fillSlotList choose from them.
	 */
	public static Unit[] itemSlots = new Unit[300];
	public static Unit[] skillSlots = new Unit[60];
	public static Unit[] equipSlots = new Unit[11];
	public static Unit[] petSlots = new Unit[20];
	public static short[][] statTable = new short[19][3];
	ParticleEmitter spriteSetA;
	ParticleEmitter spriteSetB;
	ParticleEmitter spriteSetC;
	/**
	 * Lines of the names text picked by stageTable for the current screen, loaded in setScreen.
	 */
	public static String[] messages;
	/**
	 * Index into stageTable and the key of drawState and handleInput. -1 makes updateGame do
	 * nothing.
	 */
	public static byte screenKind;
	/**
	 * Cursor row of the current screen. lastRow keeps the sound-screen choice so setScreen(3) can
	 * restore it.
	 */
	public static short selectedRow;
	public static short lastRow;
	/**
	 * First visible row when a list scrolls. handleSceneKey keeps selectedRow inside the window of
	 * shCount rows that starts here.
	 */
	private static short scrollTop;
	public static byte textLines;
	/**
	 * Set by setCursor, which stores its first argument in fieldY and its second in fieldX. -1
	 * means unset.
	 */
	public static int fieldX = -1;
	public static int fieldY = -1;
	// {kiểu màn hình, dòng văn bản trong names, con trỏ 1, con trỏ 2}
	public static final byte[][] stageTable = { { 1, 0, 1, -1 }, { 0, -1, -1, -1 }, { 0, -1, -1, -1 },
			{ 2, 2, 1, 2 }, { 0, -1, -1, -1 }, { 0, -1, -1, -1 }, { 0, -1, -1, -1 }, { 5, 7, 1, 2 },
			{ 1, 1, 1, 3 }, { 0, -1, 1, 2 }, { 0, -1, -1, -1 }, { 0, -1, -1, -1 }, { 0, -1, -1, -1 },
			{ 4, 6, 1, 2 } };
	/**
	 * State of the phase-13 page viewer: the wrapped reminder lines, how many fit on screen, the
	 * first line shown, and the current page.
	 */
	public static String[] wrappedText = null;
	public static int pageLines = 0;
	public static int pageScroll = 0;
	public static int pageCursor = 0;
	public static String shopLabel = "T\u1ea3i xu\u1ed1ng ph\u00ed th\u1ecf";
	public static String backLabel = "\"tr\u1edf l\u1ea1i";
	/**
	 * One row per page: a title, then a description in which '|' forces line breaks. The number of
	 * rows is the page count.
	 */
	private String[][] pageTexts;
	/**
	 * Loaded from "/game" + i + ".png" on entry to phase 13 and set back to null when that phase
	 * is left. A null entry draws no image.
	 */
	Image[] pageImages;
	/**
	 * Loaded in enterPhase(6) and dropped in leavePhase(6). drawState shows it on the main menu.
	 */
	Image recommendImage;
	private String reminderText;
	static int introSlide = 0;
	/**
	 * Loaded after the intro's resources. openMap starts it on the main menu.
	 */
	public static Player player;
	/**
	 * Volume last applied through openMap. A new call applies volume again only when it differs
	 * from this value.
	 */
	public static short lastVolume;
	public static short volume;
	public static byte openMode;
	/**
	 * Bit set of load steps that updateInput runs and clears: 1 task rows and map data, 2 hazards,
	 * 4 actors and map entry, 8 camera, 0x10 minimap, 0x20 scene setup, 0x40 path finder, 0x80
	 * sine table, 0x200 new game, 0x400 task map ids, 0x800 load from a save, 0x1000 and 0x2000
	 * map events.
	 */
	protected static int dirtyFlags = 0;
	/**
	 * A one-shot effect position. drawPendingEffect draws it once and then sets fxX back to -1.
	 */
	protected static int fxX = -1;
	protected static int fxY = -1;
	protected static int fxFrame = 0;
	protected static boolean inputEnabled = true;
	protected static int blinkCounter = 0;
	/**
	 * Set when the load menu succeeds. enterPhase(7) then marks the load as coming from a save and
	 * pushes state 0 for the transition.
	 */
	protected static boolean pendingRestart = false;
	/**
	 * render sets bit 1 on every frame. Phase 7 redraws the world only while the mask is non-zero,
	 * and clears it after a handled state.
	 */
	protected static byte redrawMask;
	/**
	 * Map to load next. initMap sets it, and loadSlot reads it from the save.
	 */
	public static byte pendingMapId = -1;
	/**
	 * Where and how the hero appears on the next map: tile position, state, facing and move type,
	 * used by enterMap and placePlayer.
	 */
	protected static short spawnX;
	protected static short spawnY;
	protected static byte spawnDir;
	protected static byte spawnMoveType;
	protected static byte spawnState;
	public static Player2 hero;
	/**
	 * (dx, dy) tile steps for directions 0 to 3, used for the hero's facing, for camera placement
	 * and for projected moves.
	 */
	protected static final byte[][] dirOffsets = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	/**
	 * Twenty parallel columns of 54 entries, one row per task. Column 0 is the status, 1 the name,
	 * 3 the minimum level, 5 the type, 6 and 7 the target and required count, 14 the rewards, 16
	 * the start cell, 17 the finish cell, and 18 and 19 a quest-flag value and its index.
	 */
	protected static Vector taskTable = new Vector();
	/**
	 * Saved copy of the task status column. saveSlot copies column 0 into it, and a loaded save
	 * puts it back as column 0.
	 */
	protected static byte[] taskFlags = new byte[55];
	protected static byte[] questFlags = new byte[37];
	/**
	 * Counters indexed by task column 6. Type 2 and 3 tasks complete when the counter reaches
	 * column 7, which resets it to 0.
	 */
	public static int[] statValues = new int[55];
	/**
	 * Map group of each task, read from data set 4 when bit 0x400 is set. It decides which task
	 * rows are loaded for the current map.
	 */
	protected static byte[] taskGroupIds = new byte[55];
	/**
	 * Ten-entry state stack for phase 7. stackDepth is the index of the top entry, stateTop caches
	 * its value, and stateStep is the sub-step inside a state.
	 */
	protected static byte[] stateStack;
	protected static byte stateTop;
	protected static byte stateStep;
	protected static byte stackDepth;
	/**
	 * runScript's state 3 runs the world tick through updateAll while this value is positive.
	 */
	protected static byte waitFrames = 2;
	/**
	 * Set when a type-5 confirmation in remote mode is turned aside. runScript's state 3 then
	 * queues the type-5 message again.
	 */
	static boolean wantsRewardText = false;
	/**
	 * Starting edge for each move direction when checkMove tests a tile's half-edge walls.
	 */
	public static final byte[] labelOrder = { 0, 3, 2, 1 };
	/**
	 * Direction steps indexed by the low bits of a move result. setActorDirection adds column 0
	 * for vertical moves and column 1 for horizontal ones.
	 */
	public static final byte[][] wallDeltas = { { 1, -1 }, { 0, 1 } };
	public static byte selectedSlot = -1;
	public static int[] tempRect = new int[4];
	public static boolean debugFlag = false;
	public static int lastHit = -1;
	public static boolean rewardGiven = false;
	/**
	 * Script cell of the current map that a confirmed type-5 purchase sets to 15, which makes
	 * queueEvent skip that cell.
	 */
	public static byte rewardCell = 0;
	/**
	 * PhaseItem dialogs in the order they are shown. render draws the first one, and updateDialog
	 * advances it.
	 */
	public static Vector dialogQueue = new Vector();
	/**
	 * Save/load menu: the slot under the cursor, whether it changed, time spent in the current
	 * stage, the status note and the stage number driven by cycleMenuOption.
	 */
	protected static byte menuIndex = 0;
	protected static byte menuSubIndex = 0;
	protected static boolean valueChanged = false;
	protected static long menuTimer = 0L;
	protected static String menuNote = null;
	protected static byte menuStage = 0;
	/**
	 * First line shown on the help and about screens. setScreen(0) callers set it back to 0.
	 */
	public static short creditsScroll = 0;
	/**
	 * Key-history state for tickTimers: ticks held, ticks without a new press, up to eight
	 * recorded input codes, their count, and a toggle for release pairs.
	 */
	public static int tapCount = 0;
	public static int idleCounter = 0;
	public static int[] inputHistory = new int[8];
	public static final int[] inputDefault = new int[8];
	public static int historyLen = 0;
	public static int toggleState = 0;
	public static boolean showHud = true;
	public static boolean showExtraHud = false;
	public static boolean showSideHud = false;
	public static boolean showTopHud = false;
	public static boolean soundMuted = false;
	public static boolean isSaving = false;
	public static boolean updatePending = false;
	public static boolean saveRequested = false;
	public static boolean slideIdle = false;
	public static boolean inputLocked = false;
	public static boolean isScripted = false;
	public static boolean cancelRequested = false;
	public static boolean hasKey = false;
	public static byte hudMode = 0;
	public static boolean barVisible = true;
	public static boolean barEnabled = true;
	/**
	 * Percent of hero.rage against getNextLevelExp, capped at 100 in updateHud. The HUD bar shows
	 * it when no boost is running.
	 */
	public static short hpPercent = 0;
	/**
	 * Remaining boost time as a percent, counted down in updateHud. drawHudOverlay sets it to 100
	 * while no boost is active.
	 */
	public static int barValue = 0;
	public static boolean useAltBar = false;
	/**
	 * A timed bar is shown for at most 41 frames. barFill is its fill percent, and useAltBar picks
	 * the wider layout.
	 */
	public static boolean flashActive = false;
	public static byte flashTimer = 0;
	public static short barFill = 0;
	public static byte[] eventMaps = { 3, 4, 24, 25, 26, 27, 28, 29, 30, 33, 34, 37 };
	public static byte[] eventMapsBackup = { 3, 4, 24, 25, 26, 27, 28, 29, 30, 33, 34, 37 };
	public static byte mapCursor = 0;
	public static byte mapChoice = 0;
	/**
	 * HUD cell column for each skill cooldown index. For example, skill 1 is drawn in column 2.
	 */
	public static byte[] cellOrder = { 0, 2, 3, 1, 4, 5, 6 };
	/**
	 * Per task type, the count after which findTasksOfType stops collecting ids.
	 */
	public static byte[] dropLimit = new byte[5];
	static int introCounter = 0;
	public static byte[] speedSteps = { 60, 55, 50, 45, 40, 35, 30, 25, 20 };
	/**
	 * Filled by rollDrop with the templates of the rolled group. The randomly chosen one is
	 * appended to selectedPool.
	 */
	public static Vector candidates = new Vector();
	public static Vector selectedPool = new Vector();
	private static byte groupIndex;
	protected static boolean pendingDialogsOpen = false;
	protected static short dragX = 0;
	protected static short dragY = 0;
	protected static short[] dragStart = { 0, 0 };
	protected static short[] dragEnd = { 0, 0 };
	protected static byte dragState = 0;
	public static int dragTime;
	/**
	 * Six floating-sprite lanes for drawFloatingItems: moving positions, horizontal offsets, and
	 * the starting positions used to reset the first two arrays.
	 */
	protected int[] laneX;
	protected int[] laneY;
	protected int[] laneOffset;
	protected final int[] laneStartX;
	protected final int[] laneStartY;
	protected final int laneCount;
	protected final int laneRows;
	/**
	 * Result list of fillSlotList, emptied at the start of each call.
	 */
	public static Vector lastQuery = new Vector();
	public boolean paused;
	/**
	 * Scratch list used only inside splitText and set to null at its end.
	 */
	static Vector wrapWords = null;

	/**
	 * Wires the singleton to the canvas, then reads the settings that choose between the remote
	 * channel fields and the local price rows. The store URLs come from the application
	 * properties.
	 */
	public GameScreen(GameCanvas canvas) {
		configMode = -1;
		spriteSetA = null;
		spriteSetB = null;
		spriteSetC = null;
		// Three recommendation pages, each a title and a description.
		pageTexts = new String[][] {
				{ "Th\u1ebf Gi\u1edbi R\u1ed3ng|", "B\u00e1nh xe v\u1eadn m\u1ec7nh \u0111\u00e3 quay!" },
				{ "Ki\u1ebfm M\u1ed9ng \u0110\u1ea1i Chi\u1ebfn 2 Tri\u1ec1u \u0110\u1ea1i",
						"\u300bXingyun s\u1ebd g\u1eb7p ph\u1ea3i nh\u1eefng kh\u1ed5 n\u1ea1n g\u00ec trong h\u00e0nh tr\u00ecnh \u0111\u1ebfn V\u01b0\u01a1ng qu\u1ed1c Th\u1ea7n?" },
				{ "Fantasy Sky Senki Crystal Wings",
						"\"B\u00ed \u1ea9n tr\u00ean b\u1ea7u tr\u1eddi, H\u00e0nh tr\u00ecnh tuy\u1ec7t v\u1eddi." } };
		reminderText = "Nh\u1eafc nh\u1edf: t\u1ea3i xu\u1ed1ng mi\u1ec5n ph\u00ed (kh\u00f4ng bao g\u1ed3m ph\u00ed li\u00ean l\u1ea1c), b\u1ea1n s\u1ebd b\u1ecb t\u00ednh ph\u00ed ch\u1ee9c n\u0103ng trong tr\u00f2 ch\u01a1i v\u00e0 b\u1ea1n s\u1ebd \u0111\u01b0\u1ee3c nh\u1eafc x\u00e1c nh\u1eadn ph\u00ed v\u1ecf trong tr\u00f2 ch\u01a1i!";
		// Each lane starts at the same values that laneStartX and laneStartY keep, so
		// drawFloatingItems can reset a lane when it leaves the screen.
		laneX = new int[] { 160, 160, -20, -40, -50, 0 };
		laneY = new int[] { 672, 672, 532, 552, 562, 512 };
		laneOffset = new int[] { 0, 0, 90, -70, -10, 240 };
		laneStartX = new int[] { 160, 160, -20, -40, -50, 0 };
		laneStartY = new int[] { 672, 672, 532, 552, 562, 512 };
		laneCount = 6;
		laneRows = 2;
		paused = false;
		GameScreen.mainCanvas = canvas;
		instance = this;
		// mainCanvas and instance are set before the settings are read, so any code reached from
		// here can already use them.
		settings = new AppSettings(GameCanvas.midlet);
		configMode = settings.getMode();
		linkTitle = settings.getLinkTitle();
		// An absent or empty link title falls back to a built-in title.
		if (linkTitle == null || linkTitle.equals("")) {
			linkTitle = "Vi\u1ec7t H\u00f3a 10/100%";
		}
		linkUrl = settings.getLinkUrl();
		if (configMode == 0) {
			remoteMode = true;
		} else if (configMode == 1) {
			remoteMode = false;
		}
		if (remoteMode) {
			// Any failure while reading the channel data is ignored and leaves those static fields
			// at their previous values.
			try {
				String[] ch = settings.getChannelInfo(2);
				channelCode = ch[0];
				channelName = ch[1];
				channelRegion = settings.getChannelA();
				channelSegment = settings.getChannelB();
				channelPartner = settings.getChannelC();
				channelLabel = settings.getChannelD();
				channelExtra = settings.getChannelE();
			} catch (Exception e) {
			}
		} else {
			priceTexts = new String[4];
			priceLabels = new String[4];
			String[] priceRow = new String[2];
			// Settings rows 1 to 4 fill indexes 0 to 3. Each row gives a price text and a label.
			for (int i = 1; i < 5; i++) {
				String[] row = settings.getPriceRow(i, 8);
				priceTexts[i - 1] = row[0];
				priceLabels[i - 1] = row[1];
			}
		}
		tjUrls = new String[3];
		tjUrls[0] = GameCanvas.midlet.getAppProperty("Tj1Url");
		tjUrls[1] = GameCanvas.midlet.getAppProperty("Tj2Url");
		tjUrls[2] = GameCanvas.midlet.getAppProperty("Tj3Url");
	}

	public void start() {
		// initGameData must run first: it allocates the state stack that enterPhase(7) and
		// pushState use.
		initGameData();
		mainCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 0);
		ResourceLoader.setRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 0);
		// Phase 0 starts the boot sequence. enterPhase(0) starts loading mode 1 right away.
		mainCanvas.setPhase(0, false, true, true);
	}

	public static void switchMode(byte mode, int delay) {
		// Starts loading resource mode `mode` after `delay`, then enters phase 1. updateInput
		// returns to the phase that was active before once loading ends.
		ResourceLoader.startLoad(mode, delay);
		mainCanvas.setPhase(1, false, true, false);
	}

	public void pauseGame() {
		// A second pause while already in phase 8 keeps the first savedScreen, so resume still
		// returns to the game rather than to the pause screen.
		if (mainCanvas.getCurrentPhase() != 8) {
			savedElapsed = elapsedTicks;
			savedScreen = (byte) mainCanvas.getCurrentPhase();
			mainCanvas.setPhase(8, false, true, true);
		}
		pausedFlag = true;
	}

	public void onShow() {
	}

	public void onQuit() {
		leavePhase(mainCanvas.getCurrentPhase());
	}

	protected static void drawBubble(Graphics g, short[] a) {
		// a[2] and a[3] are positions relative to the view, so the view offset in viewRect[6] and
		// viewRect[7] is added.
		ResourceLoader.uiChunks[56].drawCell(g, a[2] + ResourceLoader.viewRect[6], a[3] + ResourceLoader.viewRect[7],
				a[4], a[5], Graphics.TOP | Graphics.LEFT);
		// a[0] - 2 picks one of the chunks 70 to 73. Values outside 0 to 3 fall back to 70. For
		// example, a[0] = 5 gives chunk 73, and a[0] = 7 gives 5, which becomes 0 and so chunk 70.
		int i = a[0] - 2;
		if (i < 0) {
			i = 0;
		} else if (i > 3) {
			i = 0;
		}
		ResourceLoader.uiChunks[70 + i].drawCell(g, a[2] + ResourceLoader.viewRect[6],
				a[3] + ResourceLoader.viewRect[7], frameCount, -1, Graphics.TOP | Graphics.LEFT);
	}

	// vẽ một frame theo phase hiện tại
	public void render(Graphics g, int screenId) {
		// Draws one frame for screenId. When needsRedraw is false, the call only sets it and
		// returns, so nothing is drawn that frame. updatePhase clears it when leaving phases 0 and
		// 10.
		if (!needsRedraw) {
			needsRedraw = true;
			return;
		}
		g.setFont(font);
		drawStateA = 0;
		drawStateB = 0;
		drawStateC = 0;
		ResourceLoader.drawCount = 0;
		// Bit 1 forces the phase-7 world to be drawn again every rendered frame.
		redrawMask |= 1;
		switch (screenId) {
		case 0:
			g.setColor(16711680);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(65280);
			g.drawString(frameCount + "", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0);
			break;
		case 1:
			// Returns at once, so no dialog, fade or blanking is drawn over the loading screen.
			drawLoading(g);
			return;
		case 2:
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 4:
			drawSoundScreen(g);
			break;
		case 6:
			// Once the closing intro animation has played to its last frame, the main menu is
			// drawn instead.
			if (introFrame > introLength - 1) {
				drawState(g);
				break;
			}
			if (introDone) {
				g.setColor(16777215);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				for (int i = 0; i < introCount; i++) {
					// Tiles repeat every min(screenWidth, 240) pixels and are shifted by introX,
					// which updatePhase decreases to scroll them.
					ResourceLoader.uiChunks[38].drawCell(g,
							0 + i * (GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) + introX,
							GameCanvas.screenHeight >> 1, 0, -1, Graphics.TOP | Graphics.LEFT);
				}
				ResourceLoader.uiChunks[64].drawSprites(g, 0, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, introFrame, -1, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				break;
			}
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < introCount; i++) {
				ResourceLoader.uiChunks[38].drawCell(g,
						0 + i * (GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) + introX,
						GameCanvas.screenHeight >> 1, 0, -1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(16777215);
			// The scroll ends once the whole text has risen past the window. For example, 20 lines
			// at lineHeight 12 end when introOffset drops below -(240 + 140) = -380.
			introOffset--;
			if (introOffset < -(creditLines.length * lineHeight + 140)) {
				introDone = true;
			}
			// chỉ vẽ các dòng nằm trong khung cuộn cao 120 ở giữa màn hình
			for (int i = 0; i < creditLines.length; i++) {
				if ((GameCanvas.screenHeight >> 1) + 80 + introOffset + (i + 1) * (lineHeight + 2)
						>= (GameCanvas.screenHeight >> 1) - 60
						&& (GameCanvas.screenHeight >> 1) + 80 + introOffset + i * (lineHeight + 2)
								<= (GameCanvas.screenHeight >> 1) + 60) {
					g.setColor(0);
					g.setClip(0, (GameCanvas.screenHeight >> 1) - 60, GameCanvas.screenWidth, 120);
					g.drawString(creditLines[i], GameCanvas.screenWidth >> 1,
							(GameCanvas.screenHeight >> 1) + 80 + introOffset + i * (lineHeight + 2),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			// Restores the full clip that the window clip narrowed.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16777215);
			g.drawString("B\u1ecf qua", GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 7:
			// Phase 7 draws according to the state on top of the stack. An unknown state returns
			// without clearing redrawMask and without the overlays below.
			switch (stateTop) {
			case 0:
				// State 0 shows the screen transition only after runScript has started it, that
				// is, at stateStep 1.
				if (stateStep == 1) {
					ImageEffect.render(g);
				}
				break;
			case 3:
			case 4:
			case 5:
				if (redrawMask != 0) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// A flash frame replaces the rest of the frame, and the early return also
					// keeps redrawMask set.
					if (Scene.drawFlash(g)) {
						return;
					}
					// Shake is applied before the world layers and taken off again afterwards with
					// true, so the HUD drawn after it stays still.
					Scene.applyShake(g, false);
					if (!Scene.drawBlackout(g)) {
						Scene.render(g, -ResourceLoader.viewRect[6], -ResourceLoader.viewRect[7]);
					}
					Scene.drawStatus(g);
					if (isBonusChapter()) {
						drawFloatingItems(g, 0);
					}
					drawPendingEffect(g);
					Scene.drawEntities(g);
					hero.draw(g);
					drawHudOverlay(g);
					Scene.applyShake(g, true);
					if (showHud) {
						Scene.drawHud(g);
					}
					Scene.drawSlide(g);
				}
				break;
			case 7:
				drawState(g);
				break;
			case 8:
				// The menu state draws the world without the hero and HUD, then lays
				// ScreenManager's screen and the markers over it.
				if (redrawMask != 0) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					if (Scene.drawFlash(g)) {
						return;
					}
					Scene.applyShake(g, false);
					if (!Scene.drawBlackout(g)) {
						Scene.render(g, -ResourceLoader.viewRect[6], -ResourceLoader.viewRect[7]);
					}
					Scene.drawStatus(g);
					if (isBonusChapter()) {
						drawFloatingItems(g, 0);
					}
					drawPendingEffect(g);
					Scene.drawEntities(g);
					drawHudOverlay(g);
					Scene.applyShake(g, true);
					Scene.drawSlide(g);
				}
				ScreenManager.paint(g);
				MonsterAi.drawMarkers(g, 48, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 2);
				break;
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				break;
			default:
				return;
			}
			// Clearing the mask here means later frames redraw the world only after render or a
			// resume sets a bit again.
			redrawMask = 0;
			break;
		case 8:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16776875);
			g.drawString("B\u1ea5m * \u0111\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			break;
		case 10:
			// The splash background colour and image are both picked by channelFlag, which
			// updatePhase advances.
			g.setColor(ChannelConfig.imageIds[ChannelConfig.channelFlag]);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(ChannelConfig.images[ChannelConfig.channelFlag], GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 11:
			Context.drawBackdrop(g);
			MonsterAi.drawMarkers(g, 48, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 2);
			break;
		// Recommendation page: an optional image, the title, the wrapped description, a scrolling
		// reminder list with arrows, a page counter and two shadowed soft-key labels.
		case 13: {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int cy;
			if (pageImages[pageCursor] == null) {
				cy = 0;
			} else {
				cy = pageImages[pageCursor].getHeight();
				g.drawImage(pageImages[pageCursor], GameCanvas.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(16776960);
			int textTop;
			// A title wider than the screen is split after its sixth character onto two lines, and
			// the text below moves down one line.
			if (font.stringWidth(pageTexts[pageCursor][0]) >= GameCanvas.screenWidth) {
				g.drawString(pageTexts[pageCursor][0].substring(0, 6), GameCanvas.screenWidth >> 1, 5 + cy + 5,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString(pageTexts[pageCursor][0].substring(6, pageTexts[pageCursor][0].length()),
						GameCanvas.screenWidth >> 1, 5 + cy + 5 + lineHeight, Graphics.TOP | Graphics.HCENTER);
				textTop = 5 + cy + 5 + lineHeight;
			} else {
				g.drawString(pageTexts[pageCursor][0], GameCanvas.screenWidth >> 1, 5 + cy + 5,
						Graphics.TOP | Graphics.HCENTER);
				textTop = 5 + cy + 5;
			}
			String[] desc = splitText(pageTexts[pageCursor][1], '|', GameCanvas.screenWidth - 20);
			g.setColor(65280);
			for (int i = 0; i < desc.length; i++) {
				g.drawString(desc[i], GameCanvas.screenWidth >> 1, textTop + (i + 1) * lineHeight,
						Graphics.TOP | Graphics.HCENTER);
			}
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			wrappedText = splitText(reminderText, '|', GameCanvas.screenWidth - 20);
			int listTop = textTop + (desc.length + 1) * lineHeight;
			// Number of reminder lines that fit between listTop and one line above the bottom. For
			// example, (320 - 150 - 12) / 12 = 13, capped at the number of lines.
			pageLines = (GameCanvas.screenHeight - listTop - lineHeight) / lineHeight;
			if (pageLines > wrappedText.length) {
				pageLines = wrappedText.length;
			}
			int w = 0;
			for (int i = 0; i < wrappedText.length; i++) {
				int lineWidth = textWidth(wrappedText[i]);
				if (w < lineWidth) {
					w = lineWidth;
				}
			}
			// The list is left-aligned at an x that centres its widest line.
			int _x = (GameCanvas.screenWidth - w) / 2;
			int _y = listTop + lineHeight * pageLines - 3;
			int _length = 4;
			g.setColor(16776960);
			// Clamps the scroll to 0 through lines - pageLines. When every line fits, both ends
			// are 0.
			if (pageScroll <= 0) {
				pageScroll = 0;
			} else if (pageScroll >= wrappedText.length - pageLines) {
				pageScroll = wrappedText.length - pageLines;
			}
			// A small down arrow shows while lines remain below, and an up arrow shows once the
			// list has scrolled.
			if (pageScroll != wrappedText.length - pageLines) {
				g.drawLine((GameCanvas.screenWidth >> 1) - 2, _y + 2, (GameCanvas.screenWidth >> 1) + 2, _y + 2);
				g.drawLine((GameCanvas.screenWidth >> 1) - 1, _y + 3, (GameCanvas.screenWidth >> 1) + 1, _y + 3);
				g.drawLine(GameCanvas.screenWidth >> 1, _y + 5, GameCanvas.screenWidth >> 1, _y + 5);
			}
			if (pageScroll != 0) {
				g.drawLine(GameCanvas.screenWidth >> 1, listTop - _length, GameCanvas.screenWidth >> 1,
						listTop - _length);
				g.drawLine((GameCanvas.screenWidth >> 1) - 1, listTop - _length + 1,
						(GameCanvas.screenWidth >> 1) + 1, listTop - _length + 1);
				g.drawLine((GameCanvas.screenWidth >> 1) - 2, listTop - _length + 3,
						(GameCanvas.screenWidth >> 1) + 2, listTop - _length + 3);
			}
			g.setColor(16711680);
			for (int i = 0; i < pageLines && i + pageScroll < wrappedText.length; i++) {
				g.drawString(wrappedText[pageScroll + i], _x, listTop + lineHeight * i, 0);
			}
			// Two small arrowheads 24 pixels left and right of centre mark the page switch.
			g.setColor(16711935);
			int x = 24;
			int _y1 = 8;
			g.drawLine((GameCanvas.screenWidth >> 1) - x, GameCanvas.screenHeight - _y1,
					(GameCanvas.screenWidth >> 1) - x, GameCanvas.screenHeight - _y1);
			g.drawLine((GameCanvas.screenWidth >> 1) - x + 1, GameCanvas.screenHeight - _y1 - 1,
					(GameCanvas.screenWidth >> 1) - x + 1, GameCanvas.screenHeight - _y1 + 1);
			g.drawLine((GameCanvas.screenWidth >> 1) - x + 3, GameCanvas.screenHeight - _y1 - 2,
					(GameCanvas.screenWidth >> 1) - x + 3, GameCanvas.screenHeight - _y1 + 2);
			g.drawLine((GameCanvas.screenWidth >> 1) + x, GameCanvas.screenHeight - _y1,
					(GameCanvas.screenWidth >> 1) + x, GameCanvas.screenHeight - _y1);
			g.drawLine((GameCanvas.screenWidth >> 1) + x - 1, GameCanvas.screenHeight - _y1 - 1,
					(GameCanvas.screenWidth >> 1) + x - 1, GameCanvas.screenHeight - _y1 + 1);
			g.drawLine((GameCanvas.screenWidth >> 1) + x - 3, GameCanvas.screenHeight - _y1 - 2,
					(GameCanvas.screenWidth >> 1) + x - 3, GameCanvas.screenHeight - _y1 + 2);
			g.setColor(65535);
			g.drawString((pageCursor + 1) + "/" + pageTexts.length, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			// Each label is drawn twice, first grey and one pixel off, then white, to give it a
			// shadow.
			g.setColor(8355711);
			g.drawString(shopLabel, 2, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(backLabel, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(16777215);
			g.drawString(shopLabel, 3, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(backLabel, GameCanvas.screenWidth - 2 + 1, GameCanvas.screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
		default:
			break;
		}
		if (ResourceLoader.uiChunks != null) {
		}
		// The first queued dialog is drawn over every phase except the pause screen (8) and the
		// message phase (11).
		if (dialogQueue.size() > 0 && 8 != screenId && 11 != screenId) {
			((PhaseItem) dialogQueue.firstElement()).draw(g);
		}
		if (7 == screenId) {
			Scene.drawFade(g);
			Scene.drawWipe(g);
		}
		// Blanking runs after all drawing, so for that frame it hides everything, overlays
		// included.
		if (clearScreen) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// vòng cập nhật logic theo phase
	public void updatePhase(int phase) {
		// Every update counts a frame and adds the canvas frame time, whatever the phase.
		frameCount++;
		elapsedTicks += (long) mainCanvas.frameTime;
		switch (phase) {
		case 0:
			// The boot phase goes to the splash sequence (10) when splash images exist, otherwise
			// straight to phase 2.
			if (ChannelConfig.images != null) {
				mainCanvas.setPhase(10, false, true, false);
			} else {
				mainCanvas.setPhase(2, false, true, false);
			}
			needsRedraw = false;
			break;
		case 1:
			updateInput();
			break;
		case 2:
			// enterPhase(2) sets menuState to 0, so the first tick only flips it and the second
			// tick moves to the sound screen.
			if (menuState == 0) {
				menuState = 1;
				break;
			}
			if (menuState == 1) {
				mainCanvas.setPhase(4, false, false, false);
			}
			break;
		case 4:
			updateGame();
			// Once a sound choice is confirmed or skipped, the game goes back to play
			// (ScreenManager screen 6) if it came from phase 7, or on to the intro otherwise.
			if (checkTimedInput()) {
				if (mainCanvas.previousPhase == 7) {
					mainCanvas.setPhase(7, true, false, false);
					ScreenManager.setScreen((byte) 6);
					break;
				}
				mainCanvas.setPhase(6, false, false, false);
			}
			break;
		case 6:
			introX--;
			// Enough 240-pixel tiles to cover twice the screen width. For example, a 240-pixel
			// screen gives 3 tiles, and introX wraps back to 0 after 720 pixels.
			introCount = GameCanvas.screenWidth * 2 / 240 + 1;
			if (introX < -240 * introCount) {
				introX = 0;
			}
			if (introLength == 0) {
				introLength = ResourceLoader.uiChunks[64].getSequenceLength(0);
			}
			// After the scroll ends, the closing animation advances one frame per tick. At its
			// end, the first tick starts the music and later ticks run the menu.
			if (introDone) {
				introFrame++;
				if (introFrame > introLength - 1) {
					if (menuState == 0) {
						openMap((byte) 0, player, -1, false, 0);
						menuState = 1;
						break;
					}
					if (menuState == 1) {
						handleInput();
					}
				}
				break;
			}
			// The music starts on the first tick even while the text scrolls. Key 1073741824L
			// skips to the closing animation.
			if (menuState == 0) {
				openMap((byte) 0, player, -1, false, 0);
				menuState = 1;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				introDone = true;
			}
			break;
		case 7:
			runScript();
			break;
		case 8:
			// Only key 1024L resumes. The saved time comes back, the saved phase is restored, and
			// the low seven redraw bits force the world to be drawn again.
			if (pausedFlag && mainCanvas.isKeyJustPressed(1024L)) {
				GameCanvas.restartMusic(true);
				pausedFlag = false;
				elapsedTicks = savedElapsed;
				mainCanvas.setPhase(savedScreen, true, false, true);
				redrawMask |= 0x7f;
			}
			break;
		case 9:
			// Runs the script queue and returns to the previous phase once the queue is done,
			// unless another phase change is already pending.
			if (ScriptRunner.processQueue() && mainCanvas.getNextPhase() == 9) {
				mainCanvas.setPhase(mainCanvas.getPreviousPhase(), true, false, false);
			}
			break;
		case 10:
			// Each splash image holds while elapsedTicks climbs from -channelType*1000 to above 0,
			// then the next one starts. For example, channelType 2 shows each image for about 2000
			// ms of frame time.
			if (ChannelConfig.channelFlag < ChannelConfig.images.length && elapsedTicks > 0L) {
				ChannelConfig.channelFlag++;
				elapsedTicks = 0 - ChannelConfig.channelType * 1000;
			}
			if (ChannelConfig.channelFlag >= ChannelConfig.images.length) {
				needsRedraw = false;
				mainCanvas.setPhase(4, false, false, false);
			}
			break;
		case 11:
			if (sceneData.isFinished()) {
				mainCanvas.setPhase(mainCanvas.getPreviousPhase(), true, false, false);
			}
			break;
		case 13:
			if (mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
				pageScroll--;
			} else if (mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
				pageScroll++;
			} else if (mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
				pageCursor--;
			} else if (mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
				pageCursor++;
			} else if (mainCanvas.isKeyJustPressed(538968320L)) {
				new Thread(new MoreGameLauncher(this)).start();
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (mainCanvas.isKeyJustPressed(1073741824L)) {
				mainCanvas.setPhase(6, false, false, false);
			}
			// As soon as another phase is requested, all page images are dropped.
			for (int i = 0; i < pageTexts.length && mainCanvas.getNextPhase() != 13; i++) {
				pageImages[i] = null;
			}
			// Wraps the page index in both directions. With 3 pages, -1 becomes 2 and 3 becomes 0.
			pageCursor = (pageCursor + pageTexts.length) % pageTexts.length;
			break;
		default:
			break;
		}
	}

	public void enterPhase(int phase) {
		switch (phase) {
		case 0:
			// Boot: request a full reload and load mode 1 with no delay.
			ResourceLoader.requestReload();
			switchMode((byte) 1, -1);
			setCursor(-1, -1);
			break;
		case 1:
			loadPhase = 0;
			// Data set 4 holds the task data that the loading step reads with packedValue.
			ResourceLoader.requestDataSet(4);
			break;
		case 10:
			// The splash phase sets its first countdown and then falls through, so it shares the
			// menu-screen chunk requests of case 2.
			elapsedTicks = 0 - ChannelConfig.channelType * 1000;
		case 2:
			ResourceLoader.requestUiChunk(61);
			ResourceLoader.requestUiChunk(58);
			ResourceLoader.requestUiChunk(59);
			ResourceLoader.requestUiChunk(36);
			ResourceLoader.requestUiChunk(37);
			ResourceLoader.requestUiChunk(48);
			switchMode((byte) 1, -1);
			menuState = 0;
			setCursor(-1, -1);
			break;
		case 4:
			setScreen((byte) 3);
			break;
		case 6:
			// Wraps the intro text to the screen width less 20 pixels and requests the intro
			// chunks. Data sets 0 to 7 are loaded only when set 0 is missing.
			creditLines = MonsterAi.wrapText(font, introText, GameCanvas.screenWidth - 20, 0, true);
			ResourceLoader.requestUiChunk(64);
			ResourceLoader.requestUiChunk(38);
			ResourceLoader.requestUiChunk(0);
			ResourceLoader.requestUiChunk(65);
			ResourceLoader.requestUiChunk(66);
			ResourceLoader.requestUiChunk(67);
			ResourceLoader.requestUiChunk(48);
			if (null == ResourceLoader.dataSets[0]) {
				ResourceLoader.requestDataSetRange(0, 7);
			}
			switchMode((byte) 0, 100);
			setScreen((byte) 0);
			menuState = 0;
			if (recommendImage == null) {
				try {
					// An IOException leaves recommendImage null.
					recommendImage = Image.createImage("/recommand.png");
				} catch (IOException e) {
				}
			}
			break;
		case 7:
			// Clears the low seven redraw bits and empties the state stack, so the new map starts
			// from a known state.
			redrawMask &= ~0x7f;
			for (int i = 0; i < stateStack.length; i++) {
				stateStack[i] = 0;
			}
			stackDepth = 0;
			stateStep = 0;
			if (null == ResourceLoader.dataSets[0]) {
				ResourceLoader.requestDataSetRange(0, 7);
			}
			ResourceLoader.requestGroup(pendingMapId);
			if (null == Scene.markers) {
				// mỗi mốc là một số 3 chữ số trong dòng của bản đồ hiện tại
				String cacheLevel = MonsterAi.splitString(ResourceLoader.names[11], '\n')[ResourceLoader.currentGroup];
				// Each three-digit group becomes one marker. For example, the row "012345" gives
				// {12, 345}.
				Scene.markers = new short[cacheLevel.length() / 3];
				for (int i = 0; i < cacheLevel.length(); i += 3) {
					Scene.markers[i / 3] = (short) Integer.parseInt(cacheLevel.substring(i, i + 3));
				}
				cacheLevel = null;
			}
			// A load from the save menu marks the step as coming from a save and pushes state 0,
			// so the screen transition runs first.
			if (pendingRestart) {
				dirtyFlags |= 0x800;
				pushState((byte) 0);
				pendingRestart = false;
			}
			// Sets every load step except 0x200 (new game) and the map-event bits, which other
			// code sets. updateInput then rebuilds the map.
			dirtyFlags |= 4;
			dirtyFlags |= 1;
			dirtyFlags |= 2;
			dirtyFlags |= 8;
			dirtyFlags |= 0x10;
			dirtyFlags |= 0x20;
			dirtyFlags |= 0x40;
			dirtyFlags |= 0x80;
			dirtyFlags |= 0x100;
			dirtyFlags |= 0x400;
			loadTasks();
			switchMode((byte) 0, 90);
			break;
		default:
			break;
		}
	}

	public void initSprites() {
		// Rebuilds every template slot with kind bytes 0 for items, 6 for skills, 7 for pets and 8
		// for equipment. A new game and a loaded save both call it.
		for (int i = 0; i < itemSlots.length; i++) {
			itemSlots[i] = new Unit((short) i, (byte) 0);
		}
		for (int i = 0; i < skillSlots.length; i++) {
			skillSlots[i] = new Unit((short) i, (byte) 6);
		}
		for (int i = 0; i < petSlots.length; i++) {
			petSlots[i] = new Unit((short) i, (byte) 7);
		}
		for (int i = 0; i < equipSlots.length; i++) {
			equipSlots[i] = new Unit((short) i, (byte) 8);
		}
	}

	private void loadTasks() {
		// Requests every UI chunk used in play. Chunk 41 is requested only for map group 0 and
		// chunk 39 only for the groups in isSpecialChapter.
		Scene.firstFrame = true;
		Scene.soundState = 0;
		ResourceLoader.requestUiChunk(1);
		ResourceLoader.requestUiChunk(11);
		ResourceLoader.requestUiChunk(21);
		ResourceLoader.requestUiChunk(31);
		ResourceLoader.requestUiChunk(49);
		ResourceLoader.requestUiChunk(50);
		ResourceLoader.requestUiChunk(54);
		ResourceLoader.requestUiChunk(56);
		ResourceLoader.requestUiChunk(52);
		ResourceLoader.requestUiChunk(53);
		ResourceLoader.requestUiChunk(60);
		ResourceLoader.requestUiChunk(57);
		ResourceLoader.requestUiChunk(45);
		ResourceLoader.requestUiChunk(62);
		ResourceLoader.requestUiChunk(63);
		ResourceLoader.requestUiChunk(68);
		ResourceLoader.requestUiChunk(69);
		ResourceLoader.requestUiChunk(42);
		ResourceLoader.requestUiChunk(43);
		ResourceLoader.requestUiChunk(44);
		ResourceLoader.requestUiChunk(51);
		ResourceLoader.requestUiChunk(40);
		ResourceLoader.requestUiChunk(46);
		ResourceLoader.requestUiChunk(47);
		ResourceLoader.requestUiChunk(70);
		ResourceLoader.requestUiChunk(71);
		ResourceLoader.requestUiChunk(72);
		ResourceLoader.requestUiChunk(73);
		ResourceLoader.requestUiChunk(74);
		if (isFirstChapter()) {
			ResourceLoader.requestUiChunk(41);
		}
		if (isSpecialChapter()) {
			ResourceLoader.requestUiChunk(39);
		}
	}

	// gọi khi thoát khỏi một phase
	public void leavePhase(int phase) {
		// Releases what the matching enterPhase set up.
		switch (phase) {
		case 6:
			// Drops the intro text, the intro chunks and the recommendation image.
			creditLines = null;
			setCursor(-1, -1);
			ResourceLoader.unloadUiChunk(38, true);
			ResourceLoader.unloadUiChunk(64, true);
			ResourceLoader.unloadUiChunk(0, true);
			ResourceLoader.unloadUiChunk(65, true);
			ResourceLoader.unloadUiChunk(66, true);
			ResourceLoader.unloadUiChunk(67, true);
			recommendImage = null;
			break;
		case 7:
			// Empties every world list, the script queue, the path finder, the scene and the sine
			// table, so the next enterPhase(7) starts clean.
			mainCanvas.clearKeyState();
			ResourceLoader.unload(false);
			actorsInView.removeAllElements();
			entities.removeAllElements();
			sortedEntities.removeAllElements();
			pickups.removeAllElements();
			hazards.removeAllElements();
			dialogQueue.removeAllElements();
			ScriptRunner.scriptQueue.removeAllElements();
			PathFinder.release();
			Scene.release();
			SineTable.clearTable();
			enemies.removeAllElements();
			break;
		case 10:
			if (ChannelConfig.images != null) {
				GameCanvas.releaseResource(ChannelConfig.images, (byte) 1);
			}
			break;
		default:
			break;
		}
	}

	// từng bước nạp dữ liệu trong phase loading
	public void updateInput() {
		// Calls runLoader on each tick until it reports that loading is complete.
		if (loadPhase == 0) {
			if (ResourceLoader.runLoader()) {
				loadPhase = 1;
			}
		} else if (loadPhase == 1) {
			// Back to the intro: only the menu music player is needed.
			if (mainCanvas.getPreviousPhase() == 6) {
				player = ResourceLoader.loadPlayer(0, 0);
				ResourceLoader.progress = 100;
			} else if (mainCanvas.getPreviousPhase() == 7) {
				if ((dirtyFlags & 0x400) != 0) {
					// Reads each of the 54 tasks' map group from column 0 of data set 4.
					for (int i = 0; i < 54; i++) {
						taskGroupIds[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 0, 0, null,
								false);
					}
					dirtyFlags &= ~0x400;
				}
				// 0x200 marks a new game. It is tested again near the end for hero.initNewGame and
				// cleared only there, so both steps run in the same pass.
				if ((dirtyFlags & 0x200) != 0) {
					initSprites();
					initTaskTable();
					for (int i = 0; i < 37; i++) {
						questFlags[i] = 1;
					}
					stageCounter = 0;
					hero.mountOwned = false;
					hero.mountActive = false;
					hero.mountToggle = false;
					hero.gateOpened = false;
					hero.gateClosed = false;
					hero.gateOpen = false;
					hero.petSummoned = false;
					// Resets the four cell ranges to their base cells. A loaded save instead adds
					// the saved counters as offsets.
					ResourceLoader.replaceCells(31, 35, 31);
					ResourceLoader.replaceCells(21, 30, 21);
					ResourceLoader.replaceCells(11, 20, 11);
					ResourceLoader.replaceCells(1, 10, 1);
				}
				// The save created the hero, enemies and pickups without sprites. Each gets its
				// sprite set back by chunk index, monsters reload their drops, and the task table
				// is rebuilt with the saved status array as column 0.
				if ((dirtyFlags & 0x800) != 0) {
					for (int i = 0; i < enemies.size(); i++) {
						Actor monster = (Actor) enemies.elementAt(i);
						monster.spriteSet = ResourceLoader.chunks[monster.spawnId];
						monster.loadProps(monster.levelValue, monster.dropItems, 5);
						monster.fillDropRates(monster.levelTier);
						if (monster.dropItems.size() != monster.dropRates.size()) {
							System.out.println("enemy's propDrop Item & Rate is not match");
						}
					}
					hero.spriteSet = ResourceLoader.chunks[hero.spawnId];
					for (int i = 0; i < pickups.size(); i++) {
						Enemy pickup = (Enemy) pickups.elementAt(i);
						pickup.spriteSet = ResourceLoader.chunks[pickup.kind];
					}
					initTaskTable();
					taskTable.setElementAt(taskFlags, 0);
					initSprites();
					// Rows 0 to 20 of data set 1 give the hero's level ids, labels and texts.
					for (int i = 0; i < 21; i++) {
						hero.levelIds[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[1], i, 1, 0, null,
								false);
						String[] text = { "" };
						ResourceLoader.packedValue(ResourceLoader.dataSets[1], i, 0, 0, text, false);
						hero.levelLabels[i] = text[0];
						ResourceLoader.packedValue(ResourceLoader.dataSets[1], i, 2, 0, text, false);
						hero.levelTexts[i] = text[0];
					}
					// An active mount uses cells 31 + stageCounter. For example, stageCounter 2
					// means replaceCells(31, 35, 33).
					if (hero.mountOwned) {
						if (hero.mountActive) {
							ResourceLoader.replaceCells(31, 35, 31 + stageCounter);
						} else {
							ResourceLoader.replaceCells(31, 35, 31);
						}
						hero.changeState(0, hero.stats[9], false, false, true);
					} else {
						ResourceLoader.replaceCells(31, 35, 31);
					}
					ResourceLoader.replaceCells(21, 30, 21 + countA);
					ResourceLoader.replaceCells(11, 20, 11 + fieldCounter);
					ResourceLoader.replaceCells(1, 10, 1 + extraCounter);
					pendingTasks.removeAllElements();
					hero.clearAll();
				}
				if ((dirtyFlags & 1) != 0) {
					for (int i = 0; i < 54; i++) {
						// Tasks of other maps that are still untaken (status 0) have their two
						// data-set rows freed. For example, task 5 frees elements 13 and 14 of
						// data set 4.
						if (ResourceLoader.currentGroup != taskGroupIds[i] && 0 == ((byte[]) taskTable.elementAt(0))[i]) {
							ResourceLoader.dataSets[4].setElementAt(null, 3 + i * 2);
							ResourceLoader.dataSets[4].setElementAt(null, 3 + i * 2 + 1);
						}
					}
					// Task rows must load before the map data, and loadMapData must flatten the
					// tile layer before later steps use tileMap.
					loadTaskRows();
					loadMapData();
					dirtyFlags &= ~1;
				}
				if ((dirtyFlags & 2) != 0) {
					// Turns kind-1 layers into hazards and removes those layers from the data.
					buildEntities();
					dirtyFlags &= ~2;
				}
				if ((dirtyFlags & 4) != 0) {
					// Creates the actors from the kind-2 layers and pushes the first play state. A
					// doubled-speed hero takes its stage index from element 15 of its first item,
					// less 1.
					enterMap();
					if (hero.isDoubleSpeed) {
						Unit equip = (Unit) hero.items.elementAt(0);
						hero.stageIndex = (byte) (equip.values[15] - 1);
						hero.spawnEffect(52, 0, 0, 0, 13);
					}
					dirtyFlags &= ~4;
				}
				if ((dirtyFlags & 8) != 0) {
					// Sets the camera from the spawn point.
					placePlayer();
					dirtyFlags &= ~8;
				}
				if ((dirtyFlags & 0x10) != 0) {
					Scene.buildMinimap(49, 36);
					dirtyFlags &= ~0x10;
				}
				if ((dirtyFlags & 0x20) != 0) {
					// Scene setup uses the clip size, the tile size in gains, and the map sizes in
					// viewRect.
					Scene.switchMode(pendingMapId, ResourceLoader.clipRect[2], ResourceLoader.clipRect[3],
							ResourceLoader.gains[0], ResourceLoader.gains[1], ResourceLoader.viewRect[8],
							ResourceLoader.viewRect[9], ResourceLoader.viewRect[11], ResourceLoader.viewRect[10]);
					dirtyFlags &= ~0x20;
				}
				if ((dirtyFlags & 0x40) != 0) {
					// The path finder gets the map width and height from viewRect[10] and
					// viewRect[11] and the flat tileMap.
					PathFinder.init(ResourceLoader.viewRect[10], ResourceLoader.viewRect[11], tileMap, 10, 14, 10, 4,
							15);
					dirtyFlags &= ~0x40;
				}
				if ((dirtyFlags & 0x80) != 0) {
					SineTable.buildSineTable();
					dirtyFlags &= ~0x80;
				}
				if ((dirtyFlags & 0x200) != 0) {
					// A new game is set up only after the map, actors and camera exist.
					hero.initNewGame();
					dirtyFlags &= ~0x200;
				}
				if ((dirtyFlags & 0x1000) != 0) {
					// 0x1000 and 0x2000 queue the map's cell events with event 0 or 1. enterMap
					// sets 0x2000 when the map is entered.
					queueMapEvents((byte) 0);
					dirtyFlags &= ~0x1000;
				}
				if ((dirtyFlags & 0x2000) != 0) {
					queueMapEvents((byte) 1);
					dirtyFlags &= ~0x2000;
				}
				ResourceLoader.progress = 95;
				// Builds the first entity and draw lists, then sends any queued scripts to phase
				// 9.
				updateItems();
				clearLists();
				if (ScriptRunner.scriptQueue.size() > 0) {
					mainCanvas.setPhase(9, false, false, true);
				}
				ResourceLoader.progress = 100;
			}
			// Returning waits one more tick, which lets phase 9 take over when it was requested.
			loadPhase = 2;
		} else if (loadPhase == 2) {
			mainCanvas.setPhase(mainCanvas.getPreviousPhase(), true, false, false);
		}
	}

	public static void setCursor(int a, int b) {
		// The first argument goes to fieldY and the second to fieldX.
		fieldY = a;
		fieldX = b;
	}

	public static void setScreen(byte a) {
		// -1 leaves the current screen unchanged.
		if (a == -1) {
			return;
		}
		screenKind = a;
		selectedRow = 0;
		// The sound screen restores the last chosen row. The main menu starts at row 1 when either
		// save slot holds a record.
		if (a == 3) {
			selectedRow = lastRow;
		}
		if (a == 0) {
			for (int i = 0; i < 2; i++) {
				if (getSlotRecordCount(i) > 0) {
					selectedRow = 1;
				}
			}
		}
		scrollTop = 0;
		// For screens of type 1 or 2, the menu lines come from the names entry in stageTable
		// column 1, and the cursor from columns 2 and 3.
		if (stageTable[a][0] != 1 && stageTable[a][0] != 2) {
			if (stageTable[a][0] == 3) {
			}
		} else {
			messages = MonsterAi.splitString(ResourceLoader.names[stageTable[a][1]], '\n');
			setCursor(stageTable[a][2], stageTable[a][3]);
		}
		// Per-screen setup: the main menu starts its slide at the screen bottom with 3 lines, the
		// save and load menus reset their stage, and screens 7 and 13 clear held keys.
		switch (a) {
		case 0:
			introSlide = GameCanvas.screenHeight;
			textLines = 3;
			break;
		case 2:
		case 9:
			setCursor(-1, -1);
			menuIndex = 0;
			menuStage = 0;
			menuTimer = 0L;
			break;
		case 4:
			setCursor(-1, -1);
			break;
		case 5:
			setCursor(-1, -1);
			break;
		case 7:
		case 13:
			mainCanvas.clearKeyState();
			break;
		case 8:
			textLines = 3;
			break;
		default:
			textLines = 1;
			break;
		}
	}

	public void updateGame() {
		// Moves the cursor of list screens (types 1 and 2) with up/down, left/right and wrapping,
		// and runs the dialog for type 5. Other types do nothing.
		if (screenKind == -1) {
			return;
		}
		if (stageTable[screenKind][0] == 1) {
			handleSceneKey(messages.length, textLines, 7);
		} else if (stageTable[screenKind][0] == 2) {
			handleSceneKey(messages.length, textLines, 7);
		} else if (stageTable[screenKind][0] != 3 && stageTable[screenKind][0] == 5) {
			updateDialog();
		}
	}

	private void handleInput() {
		// Acts on keys for the current screen, then calls updateGame, so a confirm is handled
		// before the cursor moves in the same tick.
		switch (screenKind) {
		case 0:
			// Confirm picks entry selectedRow + 1: new game, load, sound, help, about, the
			// platform link, or exit.
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				switch (selectedRow + 0 + 1) {
				case 1:
					startNewGame();
					break;
				case 2:
					setScreen((byte) 2);
					break;
				case 3:
					setScreen((byte) 3);
					break;
				case 4:
					setScreen((byte) 4);
					break;
				case 5:
					setScreen((byte) 5);
					break;
				case 6:
					startLoader();
					setScreen((byte) 0);
					break;
				case 7:
					setScreen((byte) 7);
					break;
				default:
					break;
				}
			}
			// Key 1073741824L on the main menu opens the recommendation pages and loads an image
			// for each page. A missing image leaves null.
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				pageImages = new Image[pageTexts.length];
				for (int i = 0; i < pageTexts.length; i++) {
					try {
						pageImages[i] = Image.createImage("/game" + i + ".png");
					} catch (Exception e) {
						System.out.println("wonderGame:" + e);
					}
				}
				mainCanvas.setPhase(13, false, false, false);
				pageCursor = 0;
				pageLines = 0;
				pageScroll = 0;
			}
			break;
		case 2:
			// Load menu stages: 5 (failed) restarts the menu, 6 (loaded) marks the restart through
			// a save, and 7 returns to the main menu.
			switch (cycleMenuOption(true)) {
			case 5:
				setScreen((byte) 2);
				break;
			case 6:
				pendingRestart = true;
				break;
			case 7:
				setScreen((byte) 0);
				break;
			default:
				break;
			}
			break;
		case 3:
			if (checkTimedInput()) {
				setScreen((byte) 0);
			}
			break;
		case 4: {
			String[] message = MonsterAi.wrapText(font, ResourceLoader.names[3],
					(GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) - 60, 0, true);
			// Lines that fit in the 220-pixel text area. For example, lineHeight 12 gives 220 / 14
			// = 15.
			int shCount = 220 / (lineHeight + 2);
			// The result passes through a byte, so the scroll is kept within byte range.
			creditsScroll = (short) (byte) MonsterAi.wrapCursor(creditsScroll, message.length - shCount + 2, 2);
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				setScreen((byte) 0);
				creditsScroll = 0;
				break;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				setScreen((byte) 0);
				creditsScroll = 0;
			}
			break;
		}
		case 5: {
			String[] message = MonsterAi.wrapText(font, ResourceLoader.names[6],
					(GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) - 60, 0, true);
			int shCount = 220 / (lineHeight + 2);
			creditsScroll = (short) (byte) MonsterAi.wrapCursor(creditsScroll, message.length - shCount + 2, 2);
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				setScreen((byte) 0);
				creditsScroll = 0;
				break;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				setScreen((byte) 0);
				creditsScroll = 0;
			}
			break;
		}
		case 7:
			GameCanvas.midlet.exit();
			break;
		case 8:
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				// Row 0 opens the save menu (9) and row 4 opens screen 13. Other rows do nothing
				// here.
				switch (selectedRow + 8 + 1) {
				case 9:
					setScreen((byte) 9);
					break;
				case 13:
					setScreen((byte) 13);
					break;
				default:
					break;
				}
				break;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				// Back closes the in-game menu by popping its state.
				setCursor(1, -1);
				popState();
			}
			break;
		case 9:
			// Save menu stages: 5 (failed) or 6 (saved) reopen the menu, and 7 returns to the
			// in-game menu (8).
			switch (cycleMenuOption(false)) {
			case 5:
				setScreen((byte) 9);
				break;
			case 6:
				setScreen((byte) 9);
				break;
			case 7:
				setScreen((byte) 8);
				break;
			default:
				break;
			}
			break;
		case 13:
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				mainCanvas.setPhase(6, false, false, false);
				break;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				setScreen((byte) 8);
			}
			break;
		default:
			break;
		}
		updateGame();
	}

	private void drawState(Graphics g) {
		// Draws the current screenKind. Case 0 is the main menu with the intro backdrop.
		switch (screenKind) {
		case 0:
			for (int i = 0; i < introCount; i++) {
				ResourceLoader.uiChunks[38].drawCell(g,
						0 + i * (GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) + introX,
						GameCanvas.screenHeight >> 1, 0, -1, Graphics.TOP | Graphics.LEFT);
			}
			// The last frame of the intro animation stays on the menu as a still image.
			ResourceLoader.uiChunks[64].drawCell(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
					introLength - 1, -1, Graphics.TOP | Graphics.LEFT);
			if (introSlide > GameCanvas.screenHeight - 80) {
				introSlide -= 2;
			}
			drawTextBlock(g, messages, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight - GameCanvas.screenHeight / 6, textLines, lineHeight + 3);
			// Row 5 is the entry that starts the platform link. Its title is drawn in bold, in two
			// colours offset by one pixel.
			if (selectedRow == 5) {
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setFont(Font.getFont(0, 1, 8));
				g.setColor(6357248);
				g.drawString(linkTitle, (GameCanvas.screenWidth >> 1) + 1, GameCanvas.screenHeight * 5 / 6 - 7 - 1,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(16743936);
				g.drawString(linkTitle, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight * 5 / 6 - 7 - 2,
						Graphics.TOP | Graphics.HCENTER);
			}
			// The clip starts half an image width from the right edge of the screen. Even frames
			// show the image's right half, and odd frames, shifted by half a width, show its left
			// half. recommendImage must have loaded in enterPhase(6).
			g.setClip(GameCanvas.screenWidth - (recommendImage.getWidth() >> 1),
					GameCanvas.screenHeight - recommendImage.getHeight(), recommendImage.getWidth(),
					recommendImage.getHeight());
			// The image's x alternates every frame by half its width, so the clip shows one half
			// and then the other.
			g.drawImage(recommendImage,
					frameCount % 2 == 0 ? GameCanvas.screenWidth
							: GameCanvas.screenWidth + (recommendImage.getWidth() >> 1),
					GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 2:
		case 9:
			drawSaveMenu(g);
			break;
		case 3:
			drawSoundScreen(g);
			break;
		case 4:
			drawHelpScreen(g);
			break;
		case 5:
			drawAboutScreen(g);
			break;
		case 7:
			ResourceLoader.uiChunks[38].drawSprites(g, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
					frameCount, -1, Graphics.TOP | Graphics.LEFT, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 8:
			// Centres the block of textLines rows vertically.
			drawTextBlock(g, messages, -1, (GameCanvas.screenHeight >> 1) - textLines * lineHeight, textLines,
					lineHeight);
			break;
		default:
			break;
		}
	}

	private static void drawTextBlock(Graphics g, String[] messages, int x, int y, int visibleLines,
			int lineHeight) {
		// The menu is one prebuilt sprite: frame selectedRow of uiChunks[0] is drawn at (x, y).
		ResourceLoader.uiChunks[0].drawCell(g, x, y, selectedRow, -1, Graphics.TOP | Graphics.LEFT);
	}

	public static void startLoader() {
		// Runs the link task on its own thread, then sleeps 100 ms on the calling thread.
		new Thread(new PlatformLinkTask()).start();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void drawBanner(Graphics g, int x, int y, int width) {
		// Both ends move 1 to 3 pixels in a cycle that advances every two frames. For example,
		// frames 0-1 give 1, 2-3 give 2, 4-5 give 3, and frame 6 gives 1 again.
		int dx = frameCount / 2 % 3 + 1;
		ResourceLoader.uiChunks[61].drawSprites(g, 0, x + dx, y, 4, 0, Graphics.TOP | Graphics.LEFT,
				GameCanvas.screenWidth, GameCanvas.screenHeight);
		ResourceLoader.uiChunks[61].drawSprites(g, 0, x + width - dx, y, 4, 1, Graphics.TOP | Graphics.LEFT,
				GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// A negative progress shows only a black screen.
		if (ResourceLoader.progress < 0) {
			return;
		}
		int neededRegionWidth = GameCanvas.screenWidth;
		int statusHeight = lineHeight + 2;
		int statusTop = 0;
		short clipTop = GameCanvas.clipRect[1];
		int statusBottom = clipTop + GameCanvas.clipRect[3] - statusHeight;
		if (ResourceLoader.uiChunks[59] != null && ResourceLoader.uiChunks[58] != null) {
			ResourceLoader.uiChunks[59].drawSprites(g, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
					frameCount % ResourceLoader.uiChunks[59].getSequenceLength(0), -1, Graphics.TOP | Graphics.LEFT,
					GameCanvas.screenWidth, GameCanvas.screenHeight);
			// The progress marker moves across the screen. For example, width 240 at progress 50
			// puts it at x 120.
			ResourceLoader.uiChunks[58].drawSprites(g, 0, GameCanvas.screenWidth * ResourceLoader.progress / 100,
					GameCanvas.screenHeight / 2, frameCount % ResourceLoader.uiChunks[58].getSequenceLength(0), -1,
					Graphics.TOP | Graphics.LEFT, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		if (loadingTip != -1) {
			g.setColor(16777215);
			// Picks one of 22 tip lines and wraps it to the screen width less 20.
			String[] tipLines = MonsterAi.wrapText(font, MonsterAi.getLine(ResourceLoader.names[9], loadingTip % 22),
					GameCanvas.screenWidth - 20, 0, true);
			int j = 0;
			// Lines are placed from the last one upward, so the last line sits just above
			// screenHeight/3. With 2 lines and lineHeight 12 they land at h/3-28 and h/3-14.
			for (int i = tipLines.length - 1; i >= 0; i--) {
				j++;
				g.drawString(tipLines[i], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3 - j * (lineHeight + 2),
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (loadingLabel != -1) {
			ResourceLoader.uiChunks[48].drawSprites(g, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3 + 18,
					25, -1, Graphics.TOP | Graphics.LEFT, GameCanvas.screenWidth, GameCanvas.screenHeight);
			ImageEffect.drawShadowedText(MonsterAi.getLine(ResourceLoader.names[10], loadingLabel),
					GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3 + 10, g, 0, 3,
					Graphics.TOP | Graphics.HCENTER, true, -1);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(16777215);
		g.drawString(ResourceLoader.progress + "\u0110ang t\u1ea3i ...", GameCanvas.screenWidth,
				GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// type: bit 2 = lên/xuống, bit 1 = trái/phải, bit 4 = cho phép quay vòng
	public static void handleSceneKey(int length, int shCount, int type) {
		// Keeps selectedRow within the window of shCount rows that starts at scrollTop. For
		// example, with length 5, shCount 3 and wrapping on, up from row 0 gives row 4 with
		// scrollTop 2, and down from row 2 with scrollTop 0 gives row 3 with scrollTop 1.
		if (mainCanvas.isKeyJustPressed(GameCanvas.upMask) && (type & 2) != 0
				|| mainCanvas.isKeyJustPressed(GameCanvas.leftMask) && (type & 1) != 0) {
			if (selectedRow > 0) {
				selectedRow--;
			} else if ((type & 4) != 0) {
				selectedRow = (short) (length - 1);
				scrollTop = (short) (length - shCount);
			}
			if (selectedRow < scrollTop) {
				scrollTop--;
				if (scrollTop < 0) {
					scrollTop = 0;
				}
			}
		} else if (mainCanvas.isKeyJustPressed(GameCanvas.downMask) && (type & 2) != 0
				|| mainCanvas.isKeyJustPressed(GameCanvas.rightMask) && (type & 1) != 0) {
			if (selectedRow + 1 < length) {
				selectedRow++;
			} else if ((type & 4) != 0) {
				selectedRow = 0;
				scrollTop = 0;
			}
			// The cast through byte keeps the new scrollTop in byte range.
			if (selectedRow > scrollTop + shCount - 1) {
				scrollTop = (short) (byte) (selectedRow - shCount + 1);
			}
		}
	}

	public static void openMap(byte mode, Player player, int offset, boolean enqueue, int loopCount) {
		// Records the mode and sets the volume when needed, then hands the player, offset, queue
		// flag and loop count to GameCanvas.playSound.
		openMode = mode;
		// The volume is applied again only when player differs from
		// GameCanvas.getPlayer(loopCount) or the volume has changed since it was last applied.
		if (player != GameCanvas.getPlayer(loopCount) || volume != lastVolume) {
			ResourceLoader.setVolume(player, volume);
			lastVolume = volume;
		}
		GameCanvas.playSound(player, offset, enqueue, loopCount);
	}

	// chọn mức âm lượng trên màn hình thiết lập âm thanh
	protected static boolean checkTimedInput() {
		// The confirm key stores the row for setScreen(3). Row 0 turns sound off, rows 1 to 3 set
		// volume 90, 60 or 10 and turn sound on. Confirm and back both return true so the caller
		// leaves the screen.
		if (mainCanvas.isKeyJustPressed(538968320L)) {
			lastRow = selectedRow;
			switch (selectedRow) {
			// Row 0 falls through to row 1, so volume still becomes 90 while sound is off.
			case 0:
				GameCanvas.setSoundEnabled(false);
			case 1:
				volume = 90;
				break;
			case 2:
				volume = 60;
				break;
			case 3:
				volume = 10;
				break;
			default:
				break;
			}
			if (selectedRow != 0) {
				ResourceLoader.setVolume(GameCanvas.getPlayer(0), volume);
				GameCanvas.setSoundEnabled(true);
			}
			return true;
		}
		if (mainCanvas.isKeyJustPressed(1073741824L)) {
			return true;
		}
		return false;
	}

	protected static void drawSoundScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		ResourceLoader.uiChunks[36].drawCell(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, frameCount,
				-1, Graphics.TOP | Graphics.LEFT);
		// The banner frames the current option with 10 pixels of margin on each side.
		drawBanner(g, (GameCanvas.screenWidth >> 1) - (font.stringWidth(messages[selectedRow]) >> 1) - 10,
				GameCanvas.screenHeight >> 1, font.stringWidth(messages[selectedRow]) + 20);
		g.setColor(16777215);
		g.drawString(messages[selectedRow], GameCanvas.screenWidth >> 1,
				(GameCanvas.screenHeight >> 1) - (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
		g.drawString("T\u1eaft \u00e2m thanh \u0111\u1ec3 game m\u01b0\u1ee3t h\u01a1n", GameCanvas.screenWidth >> 1,
				(GameCanvas.screenHeight >> 1) + 4 * (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
		MonsterAi.drawMarkers(g, 48, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 2);
	}

	// trạng thái 3 xóa ngăn xếp trước khi đẩy
	protected static void pushState(byte state) {
		// Pushing state 3 (play) drops everything below it. The depth is raised before the write,
		// so index 0 never holds a pushed state. For example, push 3 then 4 gives depth 2, and a
		// pop goes back to depth 1 with state 3 on top.
		if (state == 3) {
			stackDepth = 0;
		}
		stackDepth++;
		stateStack[stackDepth] = state;
		stateTop = stateStack[stackDepth];
	}

	protected static void popState() {
		// Popping from depth 1 exposes index 0, which enterPhase(7) sets to 0.
		stackDepth--;
		stateTop = stateStack[stackDepth];
	}

	private static void initGameData() {
		// The stack holds ten entries, which leaves nine levels above the unused index 0.
		stateStack = new byte[10];
		SineTable.seedRandom();
		sceneData = new Context();
	}

	private void runScript() {
		// Runs the top state for one tick. Most states are two-step: step 0 queues or starts the
		// work, and step 1 moves on. clearLists runs after every state except 9 and the early
		// returns.
		switch (stateTop) {
		case 0:
			// Transition: step 0 captures the screen and starts the effect. Once it finishes, the
			// buffers are released and the state pops.
			if (stateStep == 0) {
				clearLists();
				ImageEffect.captureBackground();
				ImageEffect.start();
				ImageEffect.configure(false, 4, 1, 10, 60, 4);
				stateStep = 1;
				break;
			}
			clearScreen = false;
			if (ImageEffect.isFinished()) {
				ImageEffect.releaseBuffers();
				stateStep = 0;
				popState();
				setCursor(1, -1);
			}
			break;
		case 1:
			// Queues the map script with trigger 0. Because flushEvents pushes state 4 above this
			// one, step 1 runs only after the queue is done, and then enters play.
			if (stateStep == 0) {
				queueEvent((byte) 1, (byte) 0, (byte) 0, null);
				flushEvents();
				stateStep = 1;
				break;
			}
			stateStep = 0;
			pushState((byte) 3);
			break;
		case 2:
			// Map entry: queues trigger 1 and puts a summoned companion (actor 75) back next to
			// the hero. The next tick passes to state 1.
			if (stateStep == 0) {
				queueEvent((byte) 1, (byte) 0, (byte) 1, null);
				flushEvents();
				stateStep = 1;
				if (hero.petSummoned) {
					ScriptRunner.runAction(0, 32, hero.stats[0], hero.stats[1] + 1, 75);
					Actor pet = ScriptRunner.findActor(75);
					if (null == pet) {
						System.out.println("actor1 is null");
					}
					pet.setLevel(2);
					if (ResourceLoader.currentGroup == 1) {
						pet.setMoveType(3);
					}
					pet.sightRange = 200;
					pet.detectRange = 200;
					pet.changeState(0, 0, false, true, false);
					pet.changeState(0, pet.stats[9], false, false, false);
				}
				break;
			}
			stateStep = 0;
			pushState((byte) 1);
			break;
		case 3:
			// A turned-aside type-5 purchase shows its message again and skips the rest of this
			// tick.
			if (wantsRewardText && !rewardGiven) {
				showMessage(5, 0, "10086", "5", 1, 5);
				flushDialogs();
				wantsRewardText = false;
				return;
			}
			// Two menu keys open ScreenManager screens 0 and 10, but only when no dialog is queued
			// and the hero can act.
			if (mainCanvas.isKeyJustPressed(536870912L) && stateTop != 7 && stateTop != 0 && dialogQueue.size() == 0
					&& hero.canAct) {
				ScreenManager.previousScreen = 0;
				ScreenManager.previousSubIndex = 0;
				ScreenManager.openScreen((byte) 0);
				hero.changeState(0, hero.stats[9], false, false, false);
				return;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L) && stateTop != 7 && stateTop != 0 && dialogQueue.size() == 0
					&& hero.canAct) {
				ScreenManager.previousScreen = 0;
				ScreenManager.previousSubIndex = 0;
				ScreenManager.openScreen((byte) 10);
				hero.changeState(0, hero.stats[9], false, false, false);
				return;
			}
			if (waitFrames > 0) {
				updateAll();
				break;
			}
			waitFrames++;
			break;
		case 4:
			// Runs the script queue. When it is done, the state pops unless the entry below is
			// also 4, and dialogs keep updating meanwhile.
			if (ScriptRunner.processQueue()) {
				hero.endScript();
				if (stateStack[stackDepth - 1] != 4) {
					popState();
				}
			}
			updateDialog();
			break;
		case 5:
			// Dialogs over a live world. Once all are closed, either go back to the intro
			// (pendingExit) or pop with resumeNotice set.
			updateAll();
			if (updateDialog()) {
				if (pendingExit) {
					pendingExit = false;
					mainCanvas.setPhase(6, false, false, false);
					break;
				}
				resumeNotice = true;
				popState();
			}
			break;
		case 6:
			// Map change: queues trigger 3 for the map and its cells. The next tick starts loading
			// the new map through initMap.
			if (stateStep == 0) {
				queueEvent((byte) 1, (byte) 0, (byte) 3, null);
				queueMapEvents((byte) 3);
				flushEvents();
				stateStep = 1;
				break;
			}
			stateStep = 0;
			initMap(pendingMapId, spawnX, spawnY, spawnState, spawnDir, spawnMoveType);
			break;
		case 7:
			handleInput();
			break;
		case 8:
			// Pops once ScreenManager reports that its screen has finished.
			if (hasPendingDialog()) {
				popState();
			}
			break;
		case 9:
			return;
		default:
			break;
		}
		clearLists();
	}

	public static void updateAll() {
		// A pending exit goes back to the intro before any world update.
		if (pendingExit) {
			pendingExit = false;
			mainCanvas.setPhase(6, false, false, false);
			return;
		}
		// World tick order: input history, pickups, hero, enemies, scene, hazards, tasks, the
		// timed flag, then HUD values.
		tickTimers();
		updatePickups();
		hero.updateMovement();
		updateEnemies();
		if (!Scene.update()) {
			updatePending = false;
		}
		updateItems();
		updateTasks();
		checkTimer();
		updateHud();
	}

	// dựng lại danh sách vẽ theo thứ tự chiều sâu
	public static void clearLists() {
		// The list is rebuilt from scratch on each call. Every entity is appended unsorted as kind
		// 1. Actors in view are added as kind 2 and to actorsInView, hero first and then enemies
		// from the back. Pickups and pending tasks are added through addEntitySorted too.
		sortedEntities.removeAllElements();
		// Hero first, then enemies from the back. Only actors that pass the clip test become
		// actorsInView.
		actorsInView.removeAllElements();
		for (int i = 0; i < entities.size(); i++) {
			Sprite2 entity = (Sprite2) entities.elementAt(i);
			sortedEntities.addElement(new Byte((byte) 1));
			sortedEntities.addElement(entity);
		}
		if (addEntitySorted(hero, (byte) 2)) {
			actorsInView.addElement(hero);
		}
		for (int i = enemies.size() - 1; i >= 0; i--) {
			Actor enemy = (Actor) enemies.elementAt(i);
			if (addEntitySorted(enemy, (byte) 2)) {
				actorsInView.addElement(enemy);
			}
		}
		for (int i = pickups.size() - 1; i >= 0; i--) {
			addEntitySorted((Enemy) pickups.elementAt(i), (byte) 5);
		}
		for (int i = pendingTasks.size() - 1; i >= 0; i--) {
			addEntitySorted(pendingTasks.elementAt(i), (byte) 6);
		}
	}

	private void startNewGame() {
		// One cell array per chunk, filled later on each map's first visit. The hero is new, and a
		// kind-0 event is queued, which always queues.
		ScriptRunner.cellValues = new byte[ResourceLoader.chunkCount][];
		for (int i = 0; i < ScriptRunner.cellValues.length; i++) {
			ScriptRunner.cellValues[i] = null;
		}
		ScriptRunner.storedValue = 0;
		ScriptRunner.deferredWrites.removeAllElements();
		hero = new Player2();
		queueEvent((byte) 0, (byte) 0, (byte) 0, null);
		flushEvents();
		// Bit 0x200 makes the next load run hero.initNewGame.
		dirtyFlags |= 0x200;
	}

	public static void updateEnemies() {
		for (int i = 0; i < enemies.size(); i++) {
			Actor enemy = (Actor) enemies.elementAt(i);
			// Only on-screen enemies update, plus actors whose stats[5] is 32, the value
			// applyQuestAction(3) looks for when recalling.
			if (enemy.inScreen || enemy.stats[5] == 32) {
				enemy.updateMovement();
			}
		}
	}

	public static void updateItems() {
		// Empties the entity list, then updates only the hazards that are in view.
		entities.removeAllElements();
		for (int i = 0; i < hazards.size(); i++) {
			Sprite2 effectSprite = (Sprite2) hazards.elementAt(i);
			if (effectSprite.isInView()) {
				effectSprite.update();
			}
		}
	}

	protected static void initMap(int mapId, int x, int y, int state, int dir, int moveType) {
		// Stores the spawn, moves to the next loading tip and starts phase 7 with a fade and wipe.
		// enterPhase(7) then does the loading.
		pendingMapId = (byte) mapId;
		spawnX = (short) x;
		spawnY = (short) y;
		spawnState = (byte) state;
		spawnDir = (byte) dir;
		spawnMoveType = (byte) moveType;
		pendingTasks.removeAllElements();
		loadingTip++;
		mainCanvas.setPhase(7, false, false, false);
		Scene.startFade(true, 0, 0);
		Scene.startWipe(true, 0, 4, 3, 4);
	}

	protected static void loadMapData() {
		// prepareTiles must run first, so that the kind-4 layer is already flat when it is read as
		// byte[].
		prepareTiles();
		tileMap = (byte[]) readTaskData(4);
		tileTypes = (byte[][]) readTaskData(0);
		tileCodes = (byte[][]) readTaskData(3);
	}

	// gộp lớp kiểu 4 thành mảng một chiều
	private static void prepareTiles() {
		// Copies the rows of the first kind-4 layer end to end, in row-major order. For example, a
		// 2x3 layer becomes 6 bytes, row 0 then row 1. Every row is taken to be as long as row 0.
		if (ResourceLoader.extraData != null && ResourceLoader.extraData.size() > 0) {
			for (int i = 0; i < ResourceLoader.extraData.size() >> 1; i++) {
				if (((byte[]) ResourceLoader.extraData.elementAt(i << 1))[1] != 4) {
					continue;
				}
				byte[][] tmpTile = (byte[][]) ResourceLoader.extraData.elementAt((i << 1) + 1);
				byte[] tempTileMap = new byte[tmpTile.length * tmpTile[0].length];
				for (int j = 0; j < tmpTile.length; j++) {
					System.arraycopy(tmpTile[j], 0, tempTileMap, j * tmpTile[j].length, tmpTile[j].length);
				}
				ResourceLoader.extraData.removeElementAt((i << 1) + 1);
				ResourceLoader.extraData.insertElementAt(tempTileMap, (i << 1) + 1);
				break;
			}
			return;
		}
	}

	public static void buildEntities() {
		for (int i = 0; i < ResourceLoader.extraData.size() >> 1; i++) {
			// ResourceLoader.extraData stores pairs: a header byte[] at the even index and its data
			// at the next index. header[1] is the layer kind.
			byte[] header = (byte[]) ResourceLoader.extraData.elementAt(i << 1);
			// Each kind-1 cell keeps a template number (1-based, into bindings[0]) in its low
			// header[2] bits and a layer value in the bits above them. For example, with 4 bits,
			// 0x35 gives template 5 and value 3.
			if (header[1] == 1) {
				byte[][] tTiles = (byte[][]) ResourceLoader.extraData.elementAt((i << 1) + 1);
				for (int p = 0; p < tTiles.length; p++) {
					for (int q = 0; q < tTiles[p].length; q++) {
						// ~(-1 << n) keeps the low n bits. For example, n = 4 gives 0xF.
						int z = tTiles[p][q] & ~(-1 << header[2]);
						int x = tTiles[p][q] >> header[2];
						int layer = 0;
						Object entity = null;
						if (z > 0) {
							short s = ResourceLoader.bindings[0][z - 1];
							Sprite2 sprite = new Sprite2();
							sprite.init(q, p, ResourceLoader.chunks[s], s, x);
							addHazardSorted(sprite);
						}
					}
				}
			}
		}
		// Walks the pairs from last to first, so removing one does not shift pairs still to be
		// visited. Two removals at the same index drop the header and its data.
		for (int i = ResourceLoader.extraData.size() - 1 >> 1; i >= 0; i--) {
			if (((byte[]) ResourceLoader.extraData.elementAt(i << 1))[1] == 1) {
				ResourceLoader.extraData.removeElementAt(i << 1);
				ResourceLoader.extraData.removeElementAt(i << 1);
			}
		}
	}

	public static void enterMap() {
		// 0x800 is set by enterPhase after a load from the save menu. The hero and enemies then
		// come from the save, so hero setup and actor creation are skipped.
		if ((dirtyFlags & 0x800) == 0 && ResourceLoader.bindings[1].length > 0) {
			// The first player binding is the hero's sprite chunk.
			short s = ResourceLoader.bindings[1][0];
			hero.setup(spawnX, spawnY, ResourceLoader.chunks[s], 0, s);
			hero.changeState(spawnState, spawnDir, false, true, false);
			hero.setMoveType(spawnMoveType);
			hero.resetCounters();
			Player2.stepCounter = 0;
		}
		// First visit to this map: a fresh cell array filled with 1, then any deferred writes,
		// then map entry (state 2) and event bit 0x2000. A loaded save goes straight to play
		// (state 3).
		if (ScriptRunner.cellValues[pendingMapId] == null) {
			ScriptRunner.cellValues[pendingMapId] = new byte[ResourceLoader.shortTables.length + 1];
			for (int i = 0; i < ScriptRunner.cellValues[pendingMapId].length; i++) {
				ScriptRunner.cellValues[pendingMapId][i] = 1;
			}
			ScriptRunner.flushDeferredWrites(pendingMapId);
			pushState((byte) 2);
			dirtyFlags |= 0x2000;
		} else if ((dirtyFlags & 0x800) != 0) {
			pushState((byte) 3);
		} else {
			pushState((byte) 2);
			dirtyFlags |= 0x2000;
		}
		// Builds actors from the kind-2 layers: the low header[2] bits give the template (1-based,
		// into bindings[1]), and tileCodes gives the cell. headerBytes[cell] is 1 for a cell
		// without an actor and 2 for a cell with one.
		if ((dirtyFlags & 0x800) == 0) {
			ScriptRunner.headerBytes = new byte[ResourceLoader.shortTables.length + 1];
			for (int i = 0; i < ResourceLoader.extraData.size() >> 1; i++) {
				byte[] header = (byte[]) ResourceLoader.extraData.elementAt(i << 1);
				if (header[1] == 2) {
					byte[][] tTiles = (byte[][]) ResourceLoader.extraData.elementAt((i << 1) + 1);
					for (int p = 0; p < tTiles.length; p++) {
						for (int q = 0; q < tTiles[p].length; q++) {
							int r = tTiles[p][q] & ~(-1 << header[2]);
							int x = tTiles[p][q] >> header[2];
							int cell = tileCodes[p][q] & 0xff;
							int colorIdx = tileCodes[p][q] >> 8;
							int stateId = 0;
							int trap = 0;
							int kind = 0;
							Object actorRef = null;
							if (r > 0) {
								short s = ResourceLoader.bindings[1][r - 1];
								// Bits 4 to 9 of the chunk layout give the actor type. For
								// example, layout 0x123 gives 0x12, which is 18.
								byte typ = (byte) (ResourceLoader.chunks[s].layout >> 4 & 0x3f);
								Actor actor = new Actor(typ);
								actor.setup(q, p, ResourceLoader.chunks[s], cell, s);
								enemies.addElement(actor);
							}
							if (cell > 0) {
								ScriptRunner.headerBytes[cell] = 1;
								if (r > 0) {
									ScriptRunner.headerBytes[cell] = 2;
								}
							}
						}
					}
				}
			}
		}
		// The save flag is cleared only here, after both checks above have read it.
		dirtyFlags &= ~0x800;
		for (int i = ResourceLoader.extraData.size() - 1 >> 1; i >= 0; i--) {
			if (((byte[]) ResourceLoader.extraData.elementAt(i << 1))[1] == 2) {
				ResourceLoader.extraData.removeElementAt(i << 1);
				ResourceLoader.extraData.removeElementAt(i << 1);
			}
		}
	}

	public static void placePlayer() {
		short[] screenPos = new short[2];
		// The camera starts one tile past the spawn in the spawn direction. For example, direction
		// 1 with 16-pixel tiles adds 16 to x.
		ResourceLoader.toScreen(spawnX, spawnY, screenPos);
		Scene.targetX = Scene.currentX = screenPos[0] + dirOffsets[spawnDir][0] * ResourceLoader.gains[0];
		Scene.targetY = Scene.currentY = screenPos[1] + dirOffsets[spawnDir][1] * ResourceLoader.gains[1];
		ResourceLoader.fitViewport(Scene.currentX, Scene.currentY, false, false);
		// Map group 0 follows the hero with camera mode 4, every other map with mode 0.
		if (isFirstChapter()) {
			Scene.setTarget(4, hero);
		} else {
			Scene.setTarget(0, hero);
		}
	}

	// tìm lớp dữ liệu bản đồ theo loại
	public static Object readTaskData(int kind) {
		// Scans the header/data pairs for the first layer of this kind. Kind 4 is returned as the
		// flat byte[] from prepareTiles. Others are cast by header[0] (0 byte[][], 1 short[][], 2
		// int[][]), a pair with another element code is passed over, and null means not found.
		if (ResourceLoader.extraData != null && ResourceLoader.extraData.size() > 0) {
			for (int t = 0; t < ResourceLoader.extraData.size() >> 1; t++) {
				byte[] a = (byte[]) ResourceLoader.extraData.elementAt(t << 1);
				if (a[1] == kind) {
					if (kind == 4) {
						return (byte[]) ResourceLoader.extraData.elementAt((t << 1) + 1);
					}
					switch (a[0]) {
					case 0:
						return (byte[][]) ResourceLoader.extraData.elementAt((t << 1) + 1);
					case 1:
						return (short[][]) ResourceLoader.extraData.elementAt((t << 1) + 1);
					case 2:
						return (int[][]) ResourceLoader.extraData.elementAt((t << 1) + 1);
					default:
						break;
					}
				}
			}
			return null;
		}
		return null;
	}

	// chèn theo thứ tự (độ sâu, khóa sắp xếp) bằng tìm kiếm nhị phân
	public static boolean addHazardSorted(Sprite2 spr) {
		// Keeps hazards ordered by getFrameCount, then by getDelay. For example, frames [1, 3, 5]
		// with a new frame 4 starts with start 0, end 2, mid 1; frame 3 < 4 moves start to 1, the
		// loop ends, and the hazard goes in at index 2. It always returns true.
		if (hazards.size() == 0) {
			hazards.addElement(spr);
		} else {
			int tmpDelay = spr.getDelay(ResourceLoader.layout[0]);
			int tmpFrame = spr.getFrameCount();
			int start = 0;
			int end = hazards.size() - 1;
			// Shift binds after +, so this is (start + end) >> 1.
			int mid = start + end >> 1;
			int tmpDurationStart = ((Sprite2) hazards.elementAt(start)).getDelay(ResourceLoader.layout[0]);
			int tmpStartStart = ((Sprite2) hazards.elementAt(start)).getFrameCount();
			int tmpDurationEnd = ((Sprite2) hazards.elementAt(end)).getDelay(ResourceLoader.layout[0]);
			int tmpStartEnd = ((Sprite2) hazards.elementAt(end)).getFrameCount();
			// Goes before the first entry on a smaller frame, or an equal frame with delay no
			// greater. It goes after the last entry in the mirrored case.
			if (tmpFrame < tmpStartStart || (tmpFrame == tmpStartStart && tmpDelay <= tmpDurationStart)) {
				hazards.insertElementAt(spr, start);
			} else if (tmpFrame > tmpStartEnd || (tmpFrame == tmpStartEnd && tmpDelay >= tmpDurationEnd)) {
				hazards.insertElementAt(spr, end + 1);
			} else {
				while (end - start > 1) {
					int midDelay = ((Sprite2) hazards.elementAt(mid)).getDelay(ResourceLoader.layout[0]);
					int midFrame = ((Sprite2) hazards.elementAt(mid)).getFrameCount();
					if (tmpDelay == midDelay && tmpFrame == midFrame) {
						start = mid;
						break;
					}
					if (tmpDelay > midDelay && tmpFrame == midFrame) {
						start = mid;
					} else if (tmpFrame > midFrame) {
						start = mid;
					} else {
						end = mid;
					}
					mid = (start + end) / 2;
				}
				hazards.insertElementAt(spr, start + 1);
				return true;
			}
		}
		return true;
	}

	// danh sách gồm các cặp (loại, đối tượng)
	public static boolean addEntitySorted(Object a, byte kind) {
		// The same search as addHazardSorted, over pair indexes, where pair p sits at elements 2p
		// and 2p+1. It returns false, and adds nothing, when the object fails isEntityActive.
		if (!isEntityActive(a, (int) kind)) {
			return false;
		}
		if (sortedEntities.size() == 0) {
			sortedEntities.addElement(new Byte(kind));
			sortedEntities.addElement(a);
		} else {
			int tmpDelay = getSortKey(a, kind);
			int tmpFrame = getSortValue(a, kind);
			int start = 0;
			// The last pair's index. For example, 6 elements give end 2.
			int end = (sortedEntities.size() >> 1) - 1;
			int mid = start + end >> 1;
			int tmpDurationStart = getSortKey(sortedEntities.elementAt(start + 1),
					((Byte) sortedEntities.elementAt(start)).byteValue());
			int tmpStartStart = getSortValue(sortedEntities.elementAt(start + 1),
					((Byte) sortedEntities.elementAt(start)).byteValue());
			int tmpDurationEnd = getSortKey(sortedEntities.elementAt((end << 1) + 1),
					((Byte) sortedEntities.elementAt(end << 1)).byteValue());
			int tmpStartEnd = getSortValue(sortedEntities.elementAt((end << 1) + 1),
					((Byte) sortedEntities.elementAt(end << 1)).byteValue());
			if (tmpFrame < tmpStartStart || (tmpFrame == tmpStartStart && tmpDelay <= tmpDurationStart)) {
				sortedEntities.insertElementAt(new Byte(kind), start);
				sortedEntities.insertElementAt(a, start + 1);
			} else if (tmpFrame > tmpStartEnd || (tmpFrame == tmpStartEnd && tmpDelay >= tmpDurationEnd)) {
				// After pair end, the kind goes to element 2*end + 2 and the object right behind
				// it.
				sortedEntities.insertElementAt(new Byte(kind), (end << 1) + 2);
				sortedEntities.insertElementAt(a, (end << 1) + 3);
			} else {
				while (end - start > 1) {
					int midKey = getSortKey(sortedEntities.elementAt((mid << 1) + 1),
							((Byte) sortedEntities.elementAt(mid << 1)).byteValue());
					int midValue = getSortValue(sortedEntities.elementAt((mid << 1) + 1),
							((Byte) sortedEntities.elementAt(mid << 1)).byteValue());
					if (tmpDelay == midKey && tmpFrame == midValue) {
						start = mid;
						break;
					}
					if (tmpDelay > midKey && tmpFrame == midValue) {
						start = mid;
					} else if (tmpFrame > midValue) {
						start = mid;
					} else {
						end = mid;
					}
					mid = (start + end) / 2;
				}
				sortedEntities.insertElementAt(new Byte(kind), (start << 1) + 2);
				sortedEntities.insertElementAt(a, (start << 1) + 3);
				return true;
			}
		}
		return true;
	}

	public static boolean isEntityActive(Object a, int kind) {
		// Sprites must overlap the view and be alive (state[7] not -1), actors must touch the clip
		// rectangle, and pickups must be active and alive. Kind 6 always passes.
		if (kind == 1) {
			Sprite2 spr = (Sprite2) a;
			if (!spr.overlapping || spr.state[7] == -1) {
				return false;
			}
		} else if (kind == 2) {
			if (!((Actor) a).collidesWith(ResourceLoader.clipRect)) {
				return false;
			}
		} else if (kind == 5) {
			Enemy e = (Enemy) a;
			if (!e.active || e.state[7] == -1) {
				return false;
			}
		}
		return true;
	}

	public static int getSortKey(Object a, byte kind) {
		// Secondary sort key per kind, compared after getSortValue. Kind 6 reads element 3 of its
		// short[].
		int j = 0;
		if (kind == 1) {
			j = ((Sprite2) a).getDelay(ResourceLoader.layout[0]);
		} else if (kind == 2) {
			j = ((Actor) a).getSortKey(ResourceLoader.layout[0]);
		} else if (kind == 5) {
			j = ((Enemy) a).getRemaining(ResourceLoader.layout[0]);
		} else if (kind == 6) {
			j = ((short[]) a)[3];
		}
		return j;
	}

	public static int getSortValue(Object a, byte kind) {
		// Primary sort key per kind. Kind 6 reads element 6 of its short[].
		int j = 0;
		if (kind == 1) {
			j = ((Sprite2) a).getFrameCount();
		} else if (kind == 2) {
			j = ((Actor) a).getMoveType();
		} else if (kind == 5) {
			j = ((Enemy) a).getFrame();
		} else if (kind == 6) {
			j = ((short[]) a)[6];
		}
		return j;
	}

	// xếp một sự kiện kịch bản vào hàng đợi; loại 1, 2 chỉ được thêm khi có trigger khớp
	protected static boolean queueEvent(byte kind, byte index, byte trigger, Actor self) {
		// Other kinds queue without checks. The queue holds pairs: byte[]{kind, index, trigger}
		// and then the actor, or null.
		if (kind != 1 && kind != 2) {
			byte[] b = new byte[3];
			b[0] = kind;
			b[1] = index;
			b[2] = trigger;
			ScriptRunner.scriptQueue.addElement(b);
			ScriptRunner.scriptQueue.addElement(self);
			return true;
		}
		// The bit numbered trigger in bitMasks[index] must be set before any table row is checked.
		if ((ResourceLoader.bitMasks[index] >> trigger & 1) != 1) {
			return false;
		}
		byte cellValue = ScriptRunner.accessCell(-1, index, 0, false);
		// A cell value of 15 blocks all of that cell's events. Each table row keeps a trigger in
		// bits 12-15 and a required cell value in bits 8-11, where 0 matches any value. For
		// example, row 0x1300 queues on trigger 1 when the cell is 3.
		if (cellValue != 15) {
			for (int j = 0; j < ResourceLoader.shortTables[index].length; j++) {
				if ((ResourceLoader.shortTables[index][j] >> 12 & 0xf) == trigger) {
					int required = ResourceLoader.shortTables[index][j] >> 8 & 0xf;
					if (required == cellValue || required == 0) {
						byte[] b = new byte[3];
						b[0] = kind;
						b[1] = index;
						b[2] = trigger;
						ScriptRunner.scriptQueue.addElement(b);
						ScriptRunner.scriptQueue.addElement(self);
						return true;
					}
				}
			}
		}
		return false;
	}

	protected void queueMapEvents(byte event) {
		// The map script itself is queued with trigger 1 whatever event is. Then come cells
		// without actors, and actors that carry a cell in stats[8].
		queueEvent((byte) 1, (byte) 0, (byte) 1, null);
		for (int j = 1; j < ResourceLoader.shortTables.length; j++) {
			if (ScriptRunner.headerBytes[j] == 1) {
				queueEvent((byte) 2, (byte) j, event, null);
			}
		}
		for (int j = enemies.size() - 1; j >= 0; j--) {
			Actor enemy = (Actor) enemies.elementAt(j);
			if (enemy.stats[8] > 0) {
				queueEvent((byte) 2, (byte) enemy.stats[8], event, enemy);
			}
		}
	}

	protected static void flushEvents() {
		// In play, a queue makes state 4 run it, unless state 4 is already on top. Elsewhere,
		// phase 9 runs it.
		if (ScriptRunner.scriptQueue.size() > 0) {
			if (mainCanvas.getCurrentPhase() == 7) {
				if (stateTop != 4) {
					pushState((byte) 4);
				}
			} else {
				mainCanvas.setPhase(9, false, false, false);
			}
		}
	}

	protected static short[] computeDestination(int x, int y, int speed, int dir) {
		// Turns a direction step into a screen offset using the view matrix in layout[6..9] over
		// layout[11]. For example, speed 2, direction 1, layout[6] 8, layout[7] 4 and layout[11] 8
		// give rx 2, ry -1. The result is written to viewRect[0] and viewRect[1] and that shared
		// array is returned.
		int dx = speed * dirOffsets[dir][0];
		int dy = speed * dirOffsets[dir][1];
		int rx = dx * ResourceLoader.layout[6] / ResourceLoader.layout[11]
				+ dy * ResourceLoader.layout[9] / ResourceLoader.layout[11];
		int ry = dy * ResourceLoader.layout[8] / ResourceLoader.layout[11]
				+ -dx * ResourceLoader.layout[7] / ResourceLoader.layout[11];
		ResourceLoader.viewRect[0] = (short) (x + rx);
		ResourceLoader.viewRect[1] = (short) (y + ry);
		return ResourceLoader.viewRect;
	}

	protected static byte getTileType(int x, int y) {
		// Row-major index. For example, width 20 at (3, 2) gives 43, and the tile type is that
		// byte's high nibble.
		int tileIdx = y * ResourceLoader.viewRect[10] + x;
		return (byte) (tileMap[tileIdx] >> 4 & 0xf);
	}

	// kiểm tra va chạm của khung a với các ô xung quanh; bit 1 = ra ngoài bản đồ, bit 2 = bị chặn
	protected static int checkMove(short[] a, Actor actor, int b, int direction) {
		// a is a box [left, top, right, bottom] in pixels, and b the move direction whose overlap
		// gets pushed back: 0 moves y by the bottom edge, 1 x by the right, 2 y by the top, 3 x by
		// the left. The result carries the tile's script cell from bit 8 up.
		int flag = 0;
		int axisX = a[2] - a[0] >> 1;
		int axisY = a[3] - a[1] >> 1;
		int x = a[0] + axisX;
		int y = a[1] + axisY;
		if (a[0] >= 0 && a[1] >= 0 && a[2] < ResourceLoader.viewRect[10] * ResourceLoader.gains[0]
				&& a[3] < ResourceLoader.viewRect[11] * ResourceLoader.gains[1]) {
			int tileX = x / ResourceLoader.gains[0];
			int tileY = y / ResourceLoader.gains[1];
			byte halfW = (byte) (ResourceLoader.gains[0] >> 1);
			byte halfH = (byte) (ResourceLoader.gains[1] >> 1);
			int b1 = x - (tileX * ResourceLoader.gains[0] + halfW);
			int b2 = y - (tileY * ResourceLoader.gains[1] + halfH);
			int k = -1;
			int l = -1;
			int cellLeft = (tileX - 1) * ResourceLoader.gains[0];
			int cellTop = (tileY - 1) * ResourceLoader.gains[1];
			// Picks the 2x2 tiles nearest the box centre. For example, with 16-pixel tiles, centre
			// x 20 is 4 pixels left of tile 1's middle, so columns 0 and 1 are tested.
			if (b1 > 0) {
				k++;
				cellLeft += ResourceLoader.gains[0];
			}
			if (b2 > 0) {
				l++;
				cellTop += ResourceLoader.gains[1];
			}
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < 2; i++) {
					int cx = tileX + k + i;
					if (cx >= 0 && cx < ResourceLoader.viewRect[10]) {
						int cy = tileY + l + j;
						if (cy >= 0 && cy < ResourceLoader.viewRect[11]) {
							short[] cellRect = { (short) (cellLeft + i * ResourceLoader.gains[0]), (short) cellTop,
									0, 0 };
							cellRect[2] = (short) (cellRect[0] + ResourceLoader.gains[0]);
							cellRect[3] = (short) (cellRect[1] + ResourceLoader.gains[1]);
							if (SineTable.rectsOverlap(a, cellRect)) {
								int n = getTileIndex(cx, cy);
								if (n > -1) {
									// Keeps the low byte of the flags and puts the cell above it.
									// For example, cell 7 gives 0x700.
									flag = flag & 0xff | n << 8;
								}
								int tileIdx = cy * ResourceLoader.viewRect[10] + cx;
								int moveResult = getMoveResult(direction, a, cx, cy);
								// A move result of 1 to 7 stops the test at once and is merged
								// into the returned flags.
								if (moveResult != 0 && moveResult >> 3 == 0) {
									return flag | moveResult;
								}
								hero.blocked = false;
								int wall = tileMap[tileIdx] & 0xf;
								// A fully walled tile pushes the actor back by the overlap. For
								// example, moving down with bottom 40 into a tile whose top is 32
								// lifts position[4] by 8.
								if (wall == 15) {
									switch (b) {
									case 0:
										actor.position[4] -= (short) (a[3] - cellRect[1]);
										break;
									case 1:
										actor.position[3] -= (short) (a[2] - cellRect[0]);
										break;
									case 2:
										actor.position[4] -= (short) (a[1] - cellRect[3]);
										break;
									case 3:
										actor.position[3] -= (short) (a[0] - cellRect[2]);
										break;
									default:
										break;
									}
									// A result above 7 on an actor whose stats[2] is 1 turns the
									// hero's slide direction from the low three bits.
									if (actor.stats[2] == 1 && moveResult >> 3 != 0) {
										setActorDirection(b, moveResult & 7);
									}
									return flag | 2;
								}
								if (wall != 0) {
									// mỗi bit là một nửa cạnh bị chặn của ô
									for (int e = 0; e < 4; e++) {
										// Half-edges are tried starting at labelOrder[b], with
										// edges 2 and 3 swapped. For example, b 1 tries edges 2,
										// 0, 1, 3, each as a half-tile box offset by gainTable.
										int edge = (e + labelOrder[b]) % 4;
										if (edge == 2) {
											edge = 3;
										} else if (edge == 3) {
											edge = 2;
										}
										if ((wall >> edge & 1) != 0) {
											short[] edgeRect = {
													(short) (cellLeft + i * ResourceLoader.gains[0]
															+ ResourceLoader.gainTable[edge][0]),
													(short) (cellTop + ResourceLoader.gainTable[edge][1]), 0, 0 };
											edgeRect[2] = (short) (edgeRect[0] + halfW);
											edgeRect[3] = (short) (edgeRect[1] + halfH);
											if (SineTable.rectsOverlap(a, edgeRect)) {
												switch (b) {
												case 0:
													actor.position[4] -= (short) (a[3] - edgeRect[1]);
													break;
												case 1:
													actor.position[3] -= (short) (a[2] - edgeRect[0]);
													break;
												case 2:
													actor.position[4] -= (short) (a[1] - edgeRect[3]);
													break;
												case 3:
													actor.position[3] -= (short) (a[0] - edgeRect[2]);
													break;
												default:
													break;
												}
												if (actor.stats[2] == 1 && moveResult >> 3 != 0) {
													setActorDirection(b, moveResult & 7);
												}
												return flag | 2;
											}
										}
									}
								}
							}
						}
					}
				}
				// After the two columns of a row, the next row is one tile lower.
				cellTop += ResourceLoader.gains[1];
			}
			return flag;
		}
		// A box that leaves the map sets bit 1 and skips every tile test.
		return flag | 1;
	}

	protected static void setActorDirection(int moveA, int direction) {
		// Vertical moves (0 and 2) add column 0 of wallDeltas, horizontal ones add column 1 modulo
		// 4. For example, move 3 with direction 0 gives (3 - 1) % 4 = 2. direction must be 0 or 1.
		hero.moveToward = -1;
		switch (moveA) {
		case 0:
		case 2:
			hero.moveToward = (byte) (moveA + wallDeltas[direction][0]);
			break;
		case 1:
		case 3:
			hero.moveToward = (byte) ((moveA + wallDeltas[direction][1]) % 4);
			break;
		default:
			break;
		}
	}

	protected static int getScreenClipFlag(short[] a) {
		// 0 when the box lies fully inside the screen after the view offset, otherwise 16.
		if (a[0] > -ResourceLoader.viewRect[6] && a[1] > -ResourceLoader.viewRect[7]
				&& a[2] < GameCanvas.screenWidth - ResourceLoader.viewRect[6]
				&& a[3] < GameCanvas.screenHeight - ResourceLoader.viewRect[7]) {
			return 0;
		}
		return 16;
	}

	protected static boolean checkHazardHit(short[] a, Actor actor) {
		// Only actors with stats[12] from 1 to 4 test. The newest entity whose state[5] matches
		// stats[13] decides alone: on overlap it sets the actor's move type and facing and returns
		// true.
		switch (actor.stats[12]) {
		case 1:
		case 2:
		case 3:
		case 4:
			for (int j = entities.size() - 1; j >= 0; j--) {
				Sprite2 eff = (Sprite2) entities.elementAt(j);
				if (eff.state[5] == actor.stats[13]) {
					if (SineTable.rectsOverlap(a, eff.bounds)) {
						actor.setMoveType(eff.getFrameCount() + 1);
						actor.setFacing(eff.state[5] + 1);
						return true;
					}
					return false;
				}
			}
			return false;
		default:
			break;
		}
		return false;
	}

	protected static int getMoveResult(int moveA, short[] a, int x, int y) {
		// Mode 0 turns type 4 into 4, mode 2 turns types 2 and 4 into 4, and mode 4 turns types 2
		// and 5 into 4 and every other type into 0. Other cases return the tile type itself. For
		// example, mode 1 on type 3 gives 3.
		byte tileType = getTileType(x, y);
		switch (moveA) {
		case 0:
			if (tileType == 4) {
				return 4;
			}
			break;
		case 2:
			if (tileType != 2 && tileType != 4) {
				break;
			}
			return 4;
		case 4:
			if (tileType != 2 && tileType != 5) {
				return 0;
			}
			return 4;
		default:
			break;
		}
		return tileType;
	}

	protected static Actor findCollider(short[] a, Actor actor) {
		// The hero hits other visible actors, the companion (stats[5] 32) hits visible actors
		// other than itself and the hero, and any other actor only tests the hero. The newest
		// actors are tested first.
		if (actor == hero) {
			for (int j = actorsInView.size() - 1; j >= 0; j--) {
				Actor other = (Actor) actorsInView.elementAt(j);
				if (other.hasCollided && other != hero && !other.isSpecialTarget()
						&& other.checkHitbox(a, actor.getMoveType())) {
					return other;
				}
			}
		} else if (actor.stats[5] == 32) {
			for (int j = actorsInView.size() - 1; j >= 0; j--) {
				Actor other = (Actor) actorsInView.elementAt(j);
				if (other.hasCollided && other != hero && !other.isSpecialTarget() && other != actor
						&& other.checkHitbox(a, actor.getMoveType())) {
					return other;
				}
			}
		} else if (hero.checkHitbox(a, actor.getMoveType())) {
			return hero;
		}
		return null;
	}

	protected static int getTileIndex(int x, int y) {
		// Returns the tile's cell only for a cell without an actor whose bitMasks bit 4 or 5 is
		// set, otherwise -1.
		int tileCode = tileCodes[y][x] & 0xff;
		if (tileCode > 0 && ScriptRunner.headerBytes[tileCode] == 1
				&& ((ResourceLoader.bitMasks[tileCode] >> 4 & 1) == 1
						|| (ResourceLoader.bitMasks[tileCode] >> 5 & 1) == 1)) {
			return tileCode;
		}
		return -1;
	}

	protected static void moveActor(Actor a, int b, int c, int d, int e, int f, int g, int h) {
		// Occupied tiles are marked first, so the path goes around them. The actor then heads for
		// the first queued cell.
		clearActorPath(a);
		PathFinder.findPath(a.stats[0], a.stats[1], d, b, c, e, f, g, h);
		a.pathQueue = new Vector();
		// The path cell at getPathLength() - 1 is left out, and the rest are queued in reverse
		// order. The cells are copied before PathFinder.clearPath, and an empty path leaves the actor
		// where it is.
		for (int j = PathFinder.getPathLength() - 2; j >= 0; j--) {
			a.pathQueue.addElement(PathFinder.getCell(j));
		}
		PathFinder.clearPath();
		if (a.pathQueue != null && a.pathQueue.size() > 0) {
			a.moveToPoint(((short[]) a.pathQueue.firstElement())[0], ((short[]) a.pathQueue.firstElement())[1]);
		}
	}

	// đánh dấu các ô đang bị chiếm để tìm đường tránh
	private static void clearActorPath(Actor actor) {
		// Resets the marks. An enemy avoids the hero's tile, and the hero avoids every enemy whose
		// stats[10] is not -1. For example, width 20 and tile (3, 2) mark 43.
		PathFinder.visitedCount = 0;
		if (actor != hero) {
			PathFinder.markVisited(hero.stats[0] + hero.stats[1] * ResourceLoader.viewRect[10]);
		} else {
			for (int j = enemies.size() - 1; j >= 0; j--) {
				Actor other = (Actor) enemies.elementAt(j);
				if (other.stats[10] != -1) {
					PathFinder.markVisited(other.stats[1] * ResourceLoader.viewRect[10] + other.stats[0]);
				}
			}
		}
	}

	protected static Actor spawnEnemy(int x, int y, int type, int mode) {
		// Finds the player binding whose chunk type matches, builds the actor with mode in
		// stats[2] and appends it to enemies.
		Object unusedRef = null;
		int idx = findTemplateIndex(1, type);
		short s = ResourceLoader.bindings[1][idx];
		Actor actor = new Actor((byte) type);
		actor.setup(x, y, ResourceLoader.chunks[s], -1, s);
		actor.stats[2] = (short) (byte) mode;
		enemies.addElement(actor);
		return actor;
	}

	protected static Sprite2 spawnHazard(int x, int y, int type, int layer) {
		Object unusedRef = null;
		int idx = findTemplateIndex(0, type);
		short s = ResourceLoader.bindings[0][idx];
		Sprite2 sprite = new Sprite2();
		sprite.init(x, y, ResourceLoader.chunks[s], s, layer);
		// Appended directly, not through addHazardSorted.
		hazards.addElement(sprite);
		return sprite;
	}

	public static int findTemplateIndex(int group, int type) {
		// Returns the first index in bindings[group] whose chunk has this type in layout bits 4-9,
		// or -1.
		for (int i = 0; i < ResourceLoader.bindings[group].length; i++) {
			short s = ResourceLoader.bindings[group][i];
			if ((ResourceLoader.chunks[s].layout >> 4 & 0x3f) == type) {
				return i;
			}
		}
		return -1;
	}

	public static void updatePickups() {
		for (int i = 0; i < pickups.size(); i++) {
			// Only pickups in use (state[10] not -1) are updated.
			if (((Enemy) pickups.elementAt(i)).state[10] != -1) {
				((Enemy) pickups.elementAt(i)).update();
			}
		}
	}

	// dùng lại một vật phẩm đã tắt, nếu không có thì tạo mới
	protected static Enemy acquirePickup() {
		// The search stops at the first free pickup and resets its ticks. Only when none is free
		// is a new one appended to the pool.
		Enemy pickup = null;
		boolean flag = true;
		for (int j = 0; j < pickups.size(); j++) {
			pickup = (Enemy) pickups.elementAt(j);
			if (pickup.state[10] == -1) {
				flag = false;
				pickup.ticks = 0;
				break;
			}
		}
		if (flag) {
			pickup = new Enemy();
			pickups.addElement(pickup);
		}
		return pickup;
	}

	protected static Enemy spawnPickup(int x, int y, int z, int type, Actor owner) {
		// Returns null when no template has this type. kind keeps the chunk index so a save can
		// restore the sprite.
		int idx = findTemplateIndex(1, type);
		if (idx < 0) {
			return null;
		}
		Enemy pickup = acquirePickup();
		short s = ResourceLoader.bindings[1][idx];
		pickup.setup(x, y, z, ResourceLoader.chunks[s], owner);
		pickup.kind = s;
		return pickup;
	}

	protected static void showMessage(int type, int index, String price, String priceCode, int messageType,
			int duration) {
		// Queues a price entry for message type `type`. Remote mode uses fixed two-digit codes and
		// the channel fields; local mode uses the price row for the type. The text arguments come
		// from Context.getMessages(type).
		String[] temp;
		if (ChannelConfig.hasSecondUrl) {
			String[] buffer = new String[2];
			temp = Context.getMessages(type);
		} else {
			String[] buffer = new String[1];
			temp = Context.getMessages(type);
		}
		String header = ChannelConfig.showAds
				? ChannelConfig.titleText + "BY" + ChannelConfig.getVersionString() + " " + ChannelConfig.channelTag + "513"
						+ ChannelConfig.subTitleText + priceCode
				: ChannelConfig.titleText;
		int entryType = 1;
		String priceText = "0";
		String priceLabel = "";
		// In local mode, type 0 uses row 3, types 1, 3 and 4 use row 0, type 2 row 1 and type 5
		// row 2.
		switch (type) {
		case 0:
			if (remoteMode) {
				priceText = "06";
				break;
			}
			priceText = priceTexts[3];
			priceLabel = priceLabels[3];
			break;
		case 1:
			if (remoteMode) {
				priceText = "02";
				break;
			}
			priceText = priceTexts[0];
			priceLabel = priceLabels[0];
			break;
		case 2:
			if (remoteMode) {
				priceText = "15";
				break;
			}
			priceText = priceTexts[1];
			priceLabel = priceLabels[1];
			break;
		case 3:
			if (remoteMode) {
				priceText = "08";
				break;
			}
			priceText = priceTexts[0];
			priceLabel = priceLabels[0];
			break;
		case 4:
			if (remoteMode) {
				priceText = "04";
				break;
			}
			priceText = priceTexts[0];
			priceLabel = priceLabels[0];
			break;
		case 5:
			if (remoteMode) {
				priceText = "01";
				break;
			}
			priceText = priceTexts[2];
			priceLabel = priceLabels[2];
			break;
		default:
			break;
		}
		String label;
		String body;
		// Remote mode joins the channel fields, the price code and monthLabels[type] with spaces.
		if (remoteMode) {
			label = channelName;
			body = channelCode + " " + "08 068 Z600 " + channelRegion + " " + channelSegment + " " + channelPartner
					+ " " + channelLabel + " " + channelExtra + " " + priceText + " " + monthLabels[type] + " Z600";
		} else {
			label = priceLabel;
			body = priceText;
		}
		queueTextEntry(index, label, body, temp, entryType, duration);
	}

	protected static void queueTextEntry(int index, String label, String body, String[] args, int entryType,
			int duration) {
		// Six elements per entry: index, label, body, arguments, entry type and duration. Whatever
		// reads Context.messageQueue must take them in this order.
		Context.messageQueue.addElement(new Integer(index));
		Context.messageQueue.addElement(label);
		Context.messageQueue.addElement(body);
		Context.messageQueue.addElement(args);
		Context.messageQueue.addElement(new Integer(entryType));
		Context.messageQueue.addElement(new Integer(duration));
	}

	protected static void flushDialogs() {
		if (Context.messageQueue.size() > 0) {
			// Phase 11 shows the queued messages and returns when sceneData reports that it has
			// finished.
			mainCanvas.setPhase(11, false, true, false);
		}
	}

	// áp dụng phần thưởng sau khi xác nhận mua (confirmed = false là từ chối)
	public static void applyPurchase(int type, boolean confirmed) {
		// Type 0 adds gold. Type 1 heals, adds gold and pauses actors, and a refusal sets
		// pendingExit so updateAll returns to the intro. Types 2 to 5 grant levels, a mount or
		// item sets.
		if (type == 0) {
			if (confirmed) {
				hero.gold += 10000;
			}
		} else if (type == 1) {
			if (confirmed) {
				hero.currentHp = hero.maxHpCap;
				hero.gold += 5000;
				hero.changeState(22, hero.stats[9], false, false, false);
				Actor.isPaused = true;
			} else {
				pendingExit = true;
			}
		} else if (type == 2) {
			if (confirmed) {
				// At most five levels and none past level 99. For example, level 96 gains three.
				for (int i = 0; i < 5 && hero.levelTier <= 98; i++) {
					hero.levelUp();
				}
				for (int i = 0; i < 10; i++) {
					// silentAdd is set again before each addItem call.
					hero.silentAdd = true;
					hero.addItem((short) 4, (byte) 8, false, null);
				}
				hero.changeState(68, hero.stats[9], false, false, false);
			}
		} else if (type == 3) {
			if (confirmed) {
				hero.mountOwned = true;
				hero.gateOpen = true;
				// mountOwned was just set, so a confirmation always flips the mount and swaps its
				// cells.
				if (hero.mountOwned) {
					hero.mountActive = !hero.mountActive;
					hero.mountToggle = !hero.mountToggle;
					if (hero.mountActive) {
						ResourceLoader.replaceCells(31, 35, 31 + stageCounter);
					} else {
						ResourceLoader.replaceCells(31, 35, 31);
					}
					hero.changeState(0, hero.stats[9], false, false, true);
				}
			}
		} else if (type == 4) {
			if (confirmed) {
				hero.silentAdd = true;
				hero.addItem((short) 264, (byte) 0, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 265, (byte) 2, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 266, (byte) 3, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 267, (byte) 1, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 268, (byte) 4, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 269, (byte) 5, false, null);
			}
		} else if (type == 5) {
			// In remote mode, fewer than two recorded type-5 purchases turn the confirmation into
			// a request to show the message again.
			if (remoteMode && Context.purchaseCounts[5] < 2 && confirmed) {
				confirmed = false;
				wantsRewardText = true;
			}
			if (confirmed) {
				rewardGiven = true;
				// Cell value 15 stops further events of that cell through queueEvent.
				ScriptRunner.cellValues[ResourceLoader.currentGroup][rewardCell] = 15;
				hero.silentAdd = true;
				hero.addItem((short) 252, (byte) 0, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 253, (byte) 2, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 254, (byte) 3, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 255, (byte) 1, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 256, (byte) 4, false, null);
				hero.silentAdd = true;
				hero.addItem((short) 257, (byte) 5, false, null);
				hero.silentAdd = true;
				hero.gold += 1000;
				hero.addItem((short) 4, (byte) 8, false, null);
				for (int i = 0; i < 3; i++) {
					hero.silentAdd = true;
					hero.addItem((short) 14, (byte) 7, false, null);
				}
				hero.silentAdd = true;
				hero.addItem((short) 11, (byte) 7, false, null);
			}
		}
	}

	protected static void showDialogs() {
		// Dialogs run as state 5 over the live world.
		if (dialogQueue.size() > 0) {
			pushState((byte) 5);
		}
	}

	public boolean updateDialog() {
		// Starts the first dialog until it reports finished, and removes it once its update
		// completes and either input closes it or it is visible. A type-3 close or back on a
		// type-0 dialog empties the queue. Returns true when the queue is empty.
		if (dialogQueue.size() > 0) {
			PhaseItem msg = (PhaseItem) dialogQueue.firstElement();
			if (!msg.finished) {
				msg.start();
			}
			if (msg.update() && (handleDialogInput(msg) || msg.visible)) {
				msg.reset();
				if (3 == PhaseItem.type) {
					dialogQueue.removeAllElements();
				} else {
					dialogQueue.removeElementAt(0);
				}
			}
			if (0 == PhaseItem.type && mainCanvas.isKeyJustPressed(1073741824L)) {
				msg.reset();
				dialogQueue.removeAllElements();
			}
		}
		if (dialogQueue.size() <= 0) {
			return true;
		}
		return false;
	}

	public static void clearDialogs() {
		// Resets every queued dialog but keeps them in the queue.
		for (int i = dialogQueue.size() - 1; i >= 0; i--) {
			((PhaseItem) dialogQueue.elementAt(i)).reset();
			PhaseItem msg = null;
		}
	}

	public static boolean handleDialogInput(PhaseItem msg) {
		// PhaseItem.type is static, so one type rules every queued dialog. 0 closes on confirm, 1
		// on yes or no, 2 at once, 3 on a confirmed trade, 4 on a jump request and 5 on any key.
		switch (PhaseItem.type) {
		case 0:
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				return true;
			}
			break;
		case 1:
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				applyEndChoice(msg.phaseType, false);
				return true;
			}
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				applyEndChoice(msg.phaseType, true);
				return true;
			}
			break;
		case 2:
			return true;
		case 3:
			msg.phaseType = 1;
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				applyTrade(msg.phaseType, msg.index);
				return true;
			}
			break;
		case 4:
			if (PhaseItem.pendingJump) {
				PhaseItem.pendingJump = false;
				return true;
			}
			break;
		case 5:
			if (mainCanvas.justPressedKeys != 0L) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public static void applyEndChoice(int phaseType, boolean selected) {
		// Only phase type 0 applies: confirm sets script target kind 9, refuse sets 10.
		if (phaseType == 0) {
			if (selected) {
				ScriptRunner.scriptTargetKind = 9;
			} else {
				ScriptRunner.scriptTargetKind = 10;
			}
		}
	}

	public static void applyTrade(int phaseType, int index) {
		// Adds index + 1 to the target cell. For example, value 2 with index 0 becomes 3. Then it
		// sets script target kind 11.
		if (phaseType == 1) {
			ScriptRunner.accessCell(-1, ScriptRunner.scriptTargetIndex,
					ScriptRunner.accessCell(-1, ScriptRunner.scriptTargetIndex, 0, false) + index + 1, true);
			ScriptRunner.scriptTargetKind = 11;
		}
	}

	// menu lưu/tải; loading = true là tải trò chơi
	public static byte cycleMenuOption(boolean loading) {
		// Stage 0 sets the note, stage 1 picks one of two slots, stage 2 loads or saves, stage 3
		// shows "empty" for 1000 ms, and stage 4 asks before overwriting. Callers react to 5
		// (failed), 6 (done) and 7 (back), where setScreen resets the stage.
		menuTimer += (long) mainCanvas.frameTime;
		switch (menuStage) {
		case 0:
			if (loading) {
				menuNote = MonsterAi.getLine(ResourceLoader.names[4], 8);
			} else {
				menuNote = MonsterAi.getLine(ResourceLoader.names[4], 9);
			}
			menuStage = 1;
			break;
		case 1: {
			byte previous = menuIndex;
			menuIndex = (byte) MonsterAi.wrapCursor((short) menuIndex, 2, 7);
			if (previous != menuIndex) {
				valueChanged = true;
			}
			// Loading an empty slot shows a note. Saving over a used slot asks first, and saving
			// to an empty one goes straight to the write.
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				if (loading) {
					if (getSlotRecordCount(menuIndex) > 0) {
						menuStage = 2;
						break;
					}
					menuNote = MonsterAi.splitString(ResourceLoader.names[4], '\n')[10];
					menuStage = 3;
					menuTimer = 0L;
					break;
				}
				if (getSlotRecordCount(menuIndex) > 0) {
					menuNote = MonsterAi.splitString(ResourceLoader.names[4], '\n')[7];
					menuStage = 4;
					break;
				}
				menuStage = 2;
				break;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				menuStage = 7;
			}
			break;
		}
		case 2:
			if (loading) {
				if (loadSlot(menuIndex)) {
					// After a load, the spawn is the hero's saved tile.
					spawnX = hero.stats[0];
					spawnY = hero.stats[1];
					menuStage = 6;
					menuNote = MonsterAi.splitString(ResourceLoader.names[4], '\n')[11];
					break;
				}
				menuNote = MonsterAi.splitString(ResourceLoader.names[4], '\n')[12];
				menuTimer = 0L;
				menuStage = 5;
				break;
			}
			if (saveSlot(menuIndex)) {
				saveDate(menuIndex);
				menuStage = 6;
				menuTimer = 0L;
				menuNote = MonsterAi.splitString(ResourceLoader.names[4], '\n')[13];
				break;
			}
			menuNote = MonsterAi.splitString(ResourceLoader.names[4], '\n')[14];
			menuTimer = 0L;
			menuStage = 5;
			break;
		case 3:
			// Frame times add up in menuTimer. After 1000 ms the menu returns to stage 0.
			if (menuTimer > 1000L) {
				menuStage = 0;
			}
			break;
		case 4:
			if (mainCanvas.isKeyJustPressed(538968320L)) {
				menuStage = 2;
				break;
			}
			if (mainCanvas.isKeyJustPressed(1073741824L)) {
				menuStage = 0;
			}
			break;
		default:
			break;
		}
		return menuStage;
	}

	public static void drawSaveMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		ResourceLoader.uiChunks[48].drawSprites(g, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1,
				0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int startX = 35;
		int startY = 65;
		int itemWidth = 165;
		int itemHeight = 80;
		int itemSpacing = 30;
		// Two slot boxes, 165 by 80, at x 35 and y 65 and 175, the 80-pixel height plus a 30-pixel
		// gap apart.
		for (int i = 0; i < 2; i++) {
			g.setColor(13675913);
			g.drawRect(startX, startY + i * (itemSpacing + itemHeight), itemWidth, itemHeight);
			if (getSlotRecordCount(i) > 0) {
				g.drawString(MonsterAi.getLine(ResourceLoader.names[4], 3 + i), 2 + GameCanvas.screenWidth / 2,
						startY + i * (itemSpacing + itemHeight) + 5, Graphics.TOP | Graphics.HCENTER);
				int _w = font.stringWidth(MonsterAi.getLine(ResourceLoader.names[4], 5));
				g.drawString(MonsterAi.getLine(ResourceLoader.names[4], 5), startX + 5,
						startY + i * (itemSpacing + itemHeight) + 5 + lineHeight, Graphics.TOP | Graphics.LEFT);
				// saveDates holds five bytes per slot: level, month, day, hour and minute. Slot 1
				// starts at index 5.
				g.drawString(GameCanvas.saveDates[i * 5] + "  " + "l\u1edbp h\u1ecdc ", startX + 5 + _w + 50,
						startY + i * (itemSpacing + itemHeight) + 5 + lineHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameCanvas.saveDates[1 + i * 5] + " " + "Th\u00e1ng" + " " + GameCanvas.saveDates[2 + i * 5]
						+ " " + "Ng\u00e0y" + " " + GameCanvas.saveDates[3 + i * 5] + " " + ":" + " "
						+ GameCanvas.saveDates[4 + i * 5], startX + 5,
						startY + i * (itemSpacing + itemHeight) + 5 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
				ResourceLoader.uiChunks[48].drawSprites(g, 0, startX - 20 + 160,
						startY + i * (itemSpacing + itemHeight) + 5 + 50, 13, 0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
			} else {
				g.drawString(MonsterAi.getLine(ResourceLoader.names[4], 2), GameCanvas.screenWidth / 2,
						startY + i * (itemSpacing + itemHeight) + 5 + 15, Graphics.TOP | Graphics.HCENTER);
				ResourceLoader.uiChunks[48].drawSprites(g, 0, startX - 10 + 160,
						startY + i * (itemSpacing + itemHeight) + 5 + 50, 13, 1, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
			}
		}
		MonsterAi.drawMarkers(g, 48, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 2);
		// The cursor sprite sits at the right edge of the box for menuIndex.
		ResourceLoader.uiChunks[48].drawSprites(g, 0, startX + 5 + 160 + 5,
				startY + menuIndex * (itemSpacing + itemHeight), 13, 2, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		if (menuNote != null) {
			g.setColor(13948116);
			g.drawString(menuNote, GameCanvas.screenWidth >> 1, startY + 2 * (itemSpacing + itemHeight) - 20,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void drawHelpScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		ResourceLoader.uiChunks[48].drawSprites(g, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1,
				0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		String[] message = MonsterAi.wrapText(font, ResourceLoader.names[3],
				(GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) - 60, 0, true);
		g.setColor(16711680);
		g.drawString("gi\u00fap \u0111\u1ee1", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 128,
				Graphics.TOP | Graphics.HCENTER);
		int x = GameCanvas.screenWidth / 2;
		int y = GameCanvas.screenHeight / 2 - 100;
		// Shows up to shCount lines starting at creditsScroll.
		int shCount = 220 / (lineHeight + 2);
		g.setColor(16777215);
		for (int i = 0; i < shCount; i++) {
			if (i + creditsScroll < message.length) {
				g.drawString(message[i + creditsScroll], x, y + i * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
			}
		}
		MonsterAi.drawMarkers(g, 48, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 2);
	}

	public static void drawAboutScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		ResourceLoader.uiChunks[48].drawSprites(g, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1,
				0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		String[] message = MonsterAi.wrapText(font, ResourceLoader.names[6],
				(GameCanvas.screenWidth > 240 ? 240 : GameCanvas.screenWidth) - 60, 0, true);
		g.setColor(16711680);
		g.drawString("V\u1ec1", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 128,
				Graphics.TOP | Graphics.HCENTER);
		int x = GameCanvas.screenWidth / 2;
		int y = GameCanvas.screenHeight / 2 - 100;
		// Same layout as the help screen, with the about text.
		int shCount = 220 / (lineHeight + 2);
		g.setColor(16777215);
		for (int i = 0; i < shCount; i++) {
			if (i + creditsScroll < message.length) {
				g.drawString(message[i + creditsScroll], x, y + i * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
			}
		}
		MonsterAi.drawMarkers(g, 48, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 2);
	}

	public static int getSlotRecordCount(int slot) {
		RecordStore store = null;
		int ret = 0;
		try {
			// Opens without creating, so a missing store throws and the count stays 0. A close on
			// a store that never opened throws too, and that is ignored.
			store = RecordStore.openRecordStore("game" + slot, false);
			ret = store.getNumRecords();
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static int getRecordCount(String name) {
		RecordStore store = null;
		int ret = 0;
		try {
			// Same as getSlotRecordCount, for any store name.
			store = RecordStore.openRecordStore(name, false);
			ret = store.getNumRecords();
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static void saveDate(int slot) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// Five bytes per slot: level, month, day, hour and minute. Slot 1 uses indexes 5 to 9.
		// Calendar.MONTH counts from 0, hence the +1.
		GameCanvas.saveDates[0 + slot * 5] = (byte) hero.levelTier;
		GameCanvas.saveDates[1 + slot * 5] = (byte) (c.get(Calendar.MONTH) + 1);
		GameCanvas.saveDates[2 + slot * 5] = (byte) c.get(Calendar.DATE);
		GameCanvas.saveDates[3 + slot * 5] = (byte) c.get(Calendar.HOUR_OF_DAY);
		GameCanvas.saveDates[4 + slot * 5] = (byte) c.get(Calendar.MINUTE);
		GameCanvas.saveRecord("SAVEDATE", GameCanvas.saveDates);
	}

	public static boolean saveSlot(int slot) {
		// Copies the task status column into taskFlags so it is saved with the rest.
		for (int j = 0; j < 54; j++) {
			taskFlags[j] = ((byte[]) taskTable.elementAt(0))[j];
		}
		boolean ret = false;
		Object unusedRef = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			try {
				// The order and types written here must match loadSlot's reads one for one.
				dos.writeInt(mainCanvas.getCurrentPhase());
				ResourceLoader.writeArray(dos, ScriptRunner.headerBytes, 3);
				dos.writeByte(ScriptRunner.cellValues.length);
				for (int j = 0; j < ScriptRunner.cellValues.length; j++) {
					ResourceLoader.writeArray(dos, ScriptRunner.cellValues[j], 3);
				}
				dos.writeByte(ScriptRunner.storedValue);
				dos.writeByte(pendingMapId);
				hero.writeState(dos);
				dos.writeInt(enemies.size());
				for (int j = 0; j < enemies.size(); j++) {
					((Actor) enemies.elementAt(j)).writeState(dos);
				}
				// Only pickups with state[5] 58 are saved, with their count written first.
				int count = 0;
				for (int j = 0; j < pickups.size(); j++) {
					if (((Enemy) pickups.elementAt(j)).state[5] == 58) {
						count++;
					}
				}
				dos.writeInt(count);
				for (int j = 0; j < pickups.size(); j++) {
					Enemy pickup = (Enemy) pickups.elementAt(j);
					if (pickup.state[5] == 58) {
						pickup.save(dos);
					}
				}
				ResourceLoader.writeArray(dos, hero.tierLevels, 2);
				ResourceLoader.writeArray(dos, hero.skillLevels, 2);
				ResourceLoader.writeArray(dos, hero.skillLearned, 4);
				ResourceLoader.writeArray(dos, hero.flagsD, 2);
				// The bonus count is followed by a fixed 60-entry array holding element 0 of each
				// bonus.
				int[] bonusValues = new int[60];
				dos.writeInt(hero.bonusList.size());
				for (int j = 0; j < hero.bonusList.size(); j++) {
					bonusValues[j] = ((int[]) hero.bonusList.elementAt(j))[0];
				}
				ResourceLoader.writeArray(dos, bonusValues, 1);
				dos.writeInt(hero.items.size());
				for (int j = 0; j < hero.items.size(); j++) {
					dos.writeShort(((Unit) hero.items.elementAt(j)).stats[0]);
					dos.writeShort(((Unit) hero.items.elementAt(j)).stats[1]);
					((Unit) hero.items.elementAt(j)).save(dos);
				}
				dos.writeInt(hero.skills.size());
				for (int j = 0; j < hero.skills.size(); j++) {
					dos.writeShort(((Unit) hero.skills.elementAt(j)).stats[0]);
					dos.writeShort(((Unit) hero.skills.elementAt(j)).stats[1]);
					((Unit) hero.skills.elementAt(j)).save(dos);
				}
				dos.writeInt(hero.quests.size());
				for (int j = 0; j < hero.quests.size(); j++) {
					dos.writeShort(((Unit) hero.quests.elementAt(j)).stats[0]);
					dos.writeShort(((Unit) hero.quests.elementAt(j)).stats[1]);
					((Unit) hero.quests.elementAt(j)).save(dos);
				}
				dos.writeInt(hero.pets.size());
				for (int j = 0; j < hero.pets.size(); j++) {
					dos.writeShort(((Unit) hero.pets.elementAt(j)).stats[0]);
					dos.writeShort(((Unit) hero.pets.elementAt(j)).stats[1]);
					((Unit) hero.pets.elementAt(j)).save(dos);
				}
				dos.writeBoolean(hero.tutorialDone);
				dos.writeBoolean(hero.petSummoned);
				dos.writeBoolean(hero.gateOpen);
				dos.writeBoolean(hero.gateOpened);
				dos.writeBoolean(hero.gateClosed);
				dos.writeInt(hero.baseHp);
				dos.writeInt(hero.bonus);
				dos.writeShort(hero.levelSpeed);
				dos.writeShort(hero.levelPower);
				dos.writeBoolean(hero.mountOwned);
				dos.writeBoolean(hero.mountActive);
				dos.writeBoolean(hero.mountToggle);
				dos.writeByte(stageCounter);
				dos.writeByte(extraCounter);
				dos.writeByte(fieldCounter);
				dos.writeByte(countA);
				dos.writeBoolean(hero.isDoubleSpeed);
				dos.writeShort(hero.mapSeed);
				dos.writeBoolean(hasBonusData);
				dos.writeBoolean(hasChannelData);
				ResourceLoader.writeArray(dos, questFlags, 3);
				ResourceLoader.writeArray(dos, statValues, 1);
				ResourceLoader.writeArray(dos, dropLimit, 3);
				ResourceLoader.writeArray(dos, taskFlags, 3);
				// The old store is deleted and a new one created, so the slot holds this one
				// record.
				RecordStore.deleteRecordStore("game" + slot);
			} catch (Exception e) {
			}
			dos.close();
			byte[] b = baos.toByteArray();
			RecordStore store = RecordStore.openRecordStore("game" + slot, true);
			store.addRecord(b, 0, b.length);
			store.closeRecordStore();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean loadSlot(int slot) {
		boolean ret = false;
		Object unusedRef = null;
		try {
			RecordStore store = RecordStore.openRecordStore("game" + slot, true);
			// MIDP record ids start at 1, and getNextRecordID bounds the scan. The first non-empty
			// record is read.
			for (int j = 1; j < store.getNextRecordID(); j++) {
				if (store.getRecordSize(j) > 0) {
					byte[] b = store.getRecord(j);
					if (b != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(b, 0, b.length);
						DataInputStream dis = new DataInputStream(bais);
						try {
							int phase = dis.readInt();
							// Reads back in saveSlot's order. Objects get their sprite sets again
							// from the saved chunk indexes.
							ScriptRunner.headerBytes = (byte[]) ResourceLoader.readArray(dis, 0, 3);
							ScriptRunner.cellValues = new byte[dis.readByte()][];
							for (int j1 = 0; j1 < ScriptRunner.cellValues.length; j1++) {
								ScriptRunner.cellValues[j1] = (byte[]) ResourceLoader.readArray(dis, 0, 3);
							}
							ScriptRunner.storedValue = dis.readByte();
							pendingMapId = dis.readByte();
							hero = new Player2();
							hero.readState(dis);
							hero.spriteSet = ResourceLoader.chunks[hero.spawnId];
							int enemyCount = dis.readInt();
							for (int j1 = 0; j1 < enemyCount; j1++) {
								// Enemies are rebuilt as type 2 and then read their own state.
								// They are appended to enemies, which leavePhase(7) empties.
								Actor enemy = new Actor((byte) 2);
								enemy.readState(dis);
								enemy.spriteSet = ResourceLoader.chunks[enemy.spawnId];
								enemies.addElement(enemy);
							}
							int pickupCount = dis.readInt();
							for (int j1 = 0; j1 < pickupCount; j1++) {
								Enemy pickup = acquirePickup();
								pickup.load(dis);
								pickup.spriteSet = ResourceLoader.chunks[pickup.kind];
							}
							hero.tierLevels = (short[]) ResourceLoader.readArray(dis, 0, 2);
							hero.skillLevels = (short[]) ResourceLoader.readArray(dis, 0, 2);
							hero.skillLearned = (boolean[]) ResourceLoader.readArray(dis, 0, 4);
							hero.flagsD = (short[]) ResourceLoader.readArray(dis, 0, 2);
							// Each bonus is rebuilt as an int[2] holding the saved element 0.
							int bonusCount = dis.readInt();
							int[] bonusBuffer = new int[60];
							int[] bonusValues = (int[]) ResourceLoader.readArray(dis, 0, 1);
							for (int j1 = 0; j1 < bonusCount; j1++) {
								int[] entry = new int[2];
								entry[0] = bonusValues[j1];
								hero.bonusList.addElement(entry);
							}
							int itemCount = dis.readInt();
							for (int j1 = 0; j1 < itemCount; j1++) {
								short id = dis.readShort();
								short kind = dis.readShort();
								Unit item = new Unit(id, (byte) kind);
								item.load(dis);
								hero.items.addElement(item);
							}
							int skillCount = dis.readInt();
							for (int j1 = 0; j1 < skillCount; j1++) {
								short id = dis.readShort();
								short kind = dis.readShort();
								Unit skill = new Unit(id, (byte) kind);
								skill.load(dis);
								hero.skills.addElement(skill);
							}
							int questCount = dis.readInt();
							for (int j1 = 0; j1 < questCount; j1++) {
								short id = dis.readShort();
								short kind = dis.readShort();
								Unit quest = new Unit(id, (byte) kind);
								quest.load(dis);
								hero.quests.addElement(quest);
							}
							int petCount = dis.readInt();
							for (int j1 = 0; j1 < petCount; j1++) {
								short id = dis.readShort();
								short kind = dis.readShort();
								Unit pet = new Unit(id, (byte) kind);
								pet.load(dis);
								hero.pets.addElement(pet);
							}
							hero.tutorialDone = dis.readBoolean();
							hero.petSummoned = dis.readBoolean();
							hero.gateOpen = dis.readBoolean();
							hero.gateOpened = dis.readBoolean();
							hero.gateClosed = dis.readBoolean();
							hero.baseHp = dis.readInt();
							hero.bonus = dis.readInt();
							hero.levelSpeed = dis.readShort();
							hero.levelPower = dis.readShort();
							hero.mountOwned = dis.readBoolean();
							hero.mountActive = dis.readBoolean();
							hero.mountToggle = dis.readBoolean();
							stageCounter = dis.readByte();
							extraCounter = dis.readByte();
							fieldCounter = dis.readByte();
							countA = dis.readByte();
							hero.isDoubleSpeed = dis.readBoolean();
							hero.mapSeed = dis.readShort();
							hasBonusData = dis.readBoolean();
							hasChannelData = dis.readBoolean();
							questFlags = (byte[]) ResourceLoader.readArray(dis, 0, 3);
							statValues = (int[]) ResourceLoader.readArray(dis, 0, 1);
							dropLimit = (byte[]) ResourceLoader.readArray(dis, 0, 3);
							taskFlags = (byte[]) ResourceLoader.readArray(dis, 0, 3);
							// Switches to the saved phase. true is returned only when the whole
							// record was read.
							mainCanvas.setPhase(phase, false, false, false);
							ret = true;
						} catch (Exception e) {
							System.out.println("e" + e.toString());
						}
						dis.close();
						break;
					}
				}
			}
			store.closeRecordStore();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// ghi lại lịch sử phím combo: 0 = đứng yên, 1 = nhả phím, 2 = bấm liên tục
	private static void tickTimers() {
		// Nothing is recorded while the hero's input is locked.
		if (hero.lockInput) {
			return;
		}
		if (hero.canAct) {
			if (!mainCanvas.anyKeyJustPressed()) {
				idleCounter++;
			} else {
				idleCounter = 0;
			}
			// Holding the key mask 2097408L counts held ticks and counts as activity.
			if (mainCanvas.isKeyDown(2097408L)) {
				tapCount++;
				idleCounter = 0;
			}
		}
		if (mainCanvas.isKeyReleased(2097408L)) {
			tapCount = 0;
		}
		if (hero.canAct) {
			// A release right after a hold (2) only sets the toggle. The next release records 1
			// and clears the toggle.
			if (mainCanvas.isKeyReleased(2097408L)) {
				if (lastInputIs(2)) {
					if (1 == toggleState) {
						toggleState = 0;
						pushInput(1);
					} else {
						toggleState = 1;
					}
				} else {
					pushInput(1);
				}
			}
			// Ten ticks without a new key press record 0.
			if (!mainCanvas.anyKeyJustPressed() && idleCounter >= 10) {
				toggleState = 0;
				idleCounter = 0;
				pushInput(0);
			}
		}
		// Six held ticks record 2 and restart the count.
		if (mainCanvas.isKeyDown(2097408L) && tapCount >= 6) {
			toggleState = 0;
			tapCount = 0;
			pushInput(2);
		}
		// A full history drops its oldest entry. For example, eight entries shift left and seven
		// remain.
		if (historyLen >= 8) {
			historyLen = 7;
			System.arraycopy(inputHistory, 1, inputHistory, 0, historyLen);
		}
	}

	public static void pushInput(int value) {
		// A full history ignores the value. tickTimers trims it at the end of each tick.
		if (historyLen >= inputHistory.length) {
			return;
		}
		inputHistory[historyLen++] = value;
	}

	public static void resetInputHistory() {
		historyLen = 0;
		// inputDefault is all zeros, so the history reads as idle.
		System.arraycopy(inputDefault, 0, inputHistory, 0, 8);
	}

	public static boolean matchesRecent(int index, int value) {
		// index 0 is the newest entry. An entry that does not exist counts as 0. For example,
		// history [1, 2, 0] gives matchesRecent(1, 2) true and matchesRecent(5, 0) true.
		if (historyLen < index + 1) {
			if (0 == value) {
				return true;
			}
			return false;
		}
		return inputHistory[historyLen - index - 1] == value;
	}

	public static boolean lastInputIs(int value) {
		if (historyLen < 1) {
			if (0 == value) {
				return true;
			}
			return false;
		}
		return inputHistory[historyLen - 1] == value;
	}

	public static boolean secondLastInputIs(int value) {
		if (historyLen < 2) {
			if (0 == value) {
				return true;
			}
			return false;
		}
		return inputHistory[historyLen - 2] == value;
	}

	public static boolean isFirstChapter() {
		// Map group 0 changes camera mode and loads chunk 41.
		return 0 == ResourceLoader.currentGroup;
	}

	public static boolean isSpecialChapter() {
		// These map groups also load chunk 39.
		return 4 == ResourceLoader.currentGroup || 38 == ResourceLoader.currentGroup || 42 == ResourceLoader.currentGroup
				|| 43 == ResourceLoader.currentGroup || 44 == ResourceLoader.currentGroup || 45 == ResourceLoader.currentGroup
				|| 46 == ResourceLoader.currentGroup || 47 == ResourceLoader.currentGroup || 48 == ResourceLoader.currentGroup
				|| 49 == ResourceLoader.currentGroup || 50 == ResourceLoader.currentGroup;
	}

	public static boolean isChapterTwo() {
		return 2 == ResourceLoader.currentGroup;
	}

	public static boolean isBonusChapter() {
		// These map groups draw the floating sprites in phase 7.
		return 1 == ResourceLoader.currentGroup || 3 == ResourceLoader.currentGroup || 6 == ResourceLoader.currentGroup
				|| 28 == ResourceLoader.currentGroup;
	}

	private void drawHudOverlay(Graphics g) {
		if (showHud) {
			if (null != hero) {
				int hpLeft = 0;
				int hpWidth;
				// The health fill is 68 * hp / maxHp pixels wide. For example, 50 of 200 gives 17.
				// The experience bar is the same with 78 pixels.
				if (hero.currentHp != 0) {
					hpWidth = 68 * hero.currentHp / hero.maxHpCap;
				} else {
					hpWidth = 0;
				}
				int expLeft = 0;
				int expWidth;
				if (hero.experience != 0) {
					expWidth = 78 * hero.experience / hero.expCap;
				} else {
					expWidth = 0;
				}
				ResourceLoader.uiChunks[40].drawCell(g, 0, 5, 0, 0, Graphics.TOP | Graphics.LEFT);
				ResourceLoader.uiChunks[40].drawCell(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 8,
						-1, Graphics.TOP | Graphics.LEFT);
				g.setClip(62, 15, hpWidth, 6);
				ResourceLoader.uiChunks[40].drawCell(g, 62, 15, 1, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(48, 27, expWidth, 3);
				ResourceLoader.uiChunks[40].drawCell(g, 48, 27, 2, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				int cellSpacing = 22;
				int cellLeft = 44;
				// Seven skill cells 22 pixels apart from x 44. The seventh cell shows mapSeed as a
				// number.
				for (int i = 0; i < 7; i++) {
					ResourceLoader.uiChunks[50].drawCell(g, cellLeft + i * cellSpacing, GameCanvas.screenHeight - 24,
							i, -1, Graphics.TOP | Graphics.LEFT);
				}
				drawNumber(g, (short) 54, 0, 5, hero.mapSeed, (short) (cellLeft + 2 + 6 * cellSpacing),
						(short) (GameCanvas.screenHeight - 12), 5, 0, 0);
				for (int i = 0; i < Player2.cooldownStart.length; i++) {
					if (Player2.cooldownStart[i] != 0L && hero.skillLevels[i] != 0) {
						if (!hero.isCooldownReady(i, hero.skillLevels[i])) {
							// phủ lớp hồi chiêu theo phần thời gian còn lại
							int cx = cellLeft + cellOrder[i] * cellSpacing;
							int cy = GameCanvas.screenHeight - 24;
							long start = Player2.cooldownStart[i];
							// remaining is the time left times 100, so dividing by the full
							// cooldown gives a percent and the clip height is that percent of 20
							// pixels. For example, a 3000 ms cooldown with 1500 ms left gives 50
							// percent, 10 pixels.
							long remaining = (start + Player2.cooldownTable[i][hero.skillLevels[i]] * 100
									- System.currentTimeMillis()) * 100L;
							g.setClip(cx, cy, 20,
									(int) (remaining / (Player2.cooldownTable[i][hero.skillLevels[i]] * 100)) * 20 / 100);
							ResourceLoader.uiChunks[50].drawCell(g, cellLeft + cellOrder[i] * cellSpacing,
									GameCanvas.screenHeight - 24, 7, -1, Graphics.TOP | Graphics.LEFT);
							Player2.animating[i] = true;
						} else if (Player2.animating[i]) {
							// When a cooldown ends, the ready animation plays frames 0 to 6 once.
							AnimationData anim = ResourceLoader.uiChunks[60];
							int cx = cellLeft + cellOrder[i] * cellSpacing;
							int cy = GameCanvas.screenHeight - 24;
							anim.drawCell(g, cx, cy, Player2.animFrames[i], -1, Graphics.TOP | Graphics.LEFT);
							Player2.animFrames[i]++;
							if (Player2.animFrames[i] > 6) {
								Player2.animFrames[i] = 0;
								Player2.animating[i] = false;
							}
						}
					}
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			// The timed bar shows for up to 41 frames, filled to barFill percent of 234 pixels in
			// the wide layout or of 114.
			if (flashActive && flashTimer <= 40) {
				flashTimer++;
				if (useAltBar) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					ResourceLoader.uiChunks[40].drawCell(g, (GameCanvas.screenWidth >> 1) - 60 - 60,
							GameCanvas.screenHeight - 40 - 5 - 8, 6, -1, Graphics.TOP | Graphics.LEFT);
					g.setClip((GameCanvas.screenWidth >> 1) + 22 - 82 - 60, 0, barFill * 234 / 100,
							GameCanvas.screenHeight);
					ResourceLoader.uiChunks[40].drawCell(g, (GameCanvas.screenWidth >> 1) + 22 - 82 - 60,
							GameCanvas.screenHeight - 48 + 3 - 8, 7, -1, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					ResourceLoader.uiChunks[40].drawCell(g, (GameCanvas.screenWidth >> 1) - 60,
							GameCanvas.screenHeight - 40 - 5, 4, -1, Graphics.TOP | Graphics.LEFT);
					g.setClip((GameCanvas.screenWidth >> 1) + 22 - 82, 0, barFill * 114 / 100,
							GameCanvas.screenHeight);
					ResourceLoader.uiChunks[40].drawCell(g, (GameCanvas.screenWidth >> 1) + 22 - 82,
							GameCanvas.screenHeight - 48 + 3, 5, -1, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (flashTimer > 40) {
				flashTimer = 0;
				flashActive = false;
			}
			// While the boost is on, the bar shows updateHud's countdown.
			if (!hero.boostActive) {
				barValue = 100;
			}
			// During a boost the 63-pixel bar shows the countdown, otherwise the rage percent. At
			// 100 percent without a boost, an icon cycles frames 0 to 3.
			if (barVisible && barValue != 0) {
				if (hero.boostActive) {
					g.setClip(61, 23, 63 * barValue / 100, 2);
				} else {
					g.setClip(61, 23, 63 * hpPercent / 100, 2);
				}
				ResourceLoader.uiChunks[40].drawCell(g, 61, 23, 3, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (frameCount % 2 == 0) {
					blinkCounter++;
				}
				if (blinkCounter > 3) {
					blinkCounter = 0;
				}
				if (hpPercent == 100 && !hero.boostActive) {
					ResourceLoader.uiChunks[40].drawCell(g, 19, 5, 9, blinkCounter, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawNumber(g, (short) 54, 0, 7, hero.gold, 90, 35, 0, 0, 0);
			short level = hero.levelTier;
			if (hero.points != 0) {
				// With unspent points, the level alternates between frames 3 and 4 every 5 frames.
				drawNumber(g, (short) 54, 0, 3, level, 48, 15, (short) (frameCount / 5 % 2 + 3), 0, 0);
			} else {
				drawNumber(g, (short) 54, 0, 3, level, 48, 15, 3, 0, 0);
			}
		}
		if (showExtraHud) {
		}
		if (showSideHud) {
		}
		if (showTopHud) {
		}
		// The combo animation plays once and holds its last frame.
		if (null != hero && hero.comboCount > 1) {
			comboFrame++;
			int x = GameCanvas.screenWidth - 30;
			int y = 45;
			if (comboFrameCount == 0) {
				comboFrameCount = ResourceLoader.uiChunks[74].getSequenceLength(0);
			}
			if (comboFrame < comboFrameCount - 1) {
				ResourceLoader.uiChunks[74].drawCell(g, x + 25, y, comboFrame, -1, Graphics.TOP | Graphics.LEFT);
			} else {
				ResourceLoader.uiChunks[74].drawCell(g, x + 25, y, comboFrameCount - 1, -1,
						Graphics.TOP | Graphics.LEFT);
			}
			short[] bounds = new short[4];
			ResourceLoader.uiChunks[43].computeBoundsFor(0, bounds, 0, 0, 0, 0);
			// Digits are laid out right to left, ending 24 pixels left of x. For example, two
			// digits 10 pixels wide start at x - 34.
			int digitWidth = bounds[2] - bounds[1] + 3;
			char[] digits = String.valueOf(hero.comboCount).toCharArray();
			int left = x - (digitWidth * (digits.length - 1) + 24);
			for (int i = digits.length - 1; i >= 0; i--) {
				int digit = digits[i] - 48;
				ResourceLoader.uiChunks[43].drawCell(g, left + i * digitWidth, y + 3, 0, digit,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static int getNextLevelExp() {
		// Level + 1 less the bonus from stat 10, at least 1. updateHud divides by it. For example,
		// level 9 with bonus 3 gives 7.
		int next = hero.levelTier + 1;
		int result = next - hero.statBonus(10);
		if (result <= 0) {
			result = 1;
		}
		return result;
	}

	public void initTaskTable() {
		// Twenty columns of 54 in a fixed order and types. loadTaskRows fills columns 1 to 19 from
		// data-set fields of the same number.
		taskTable.removeAllElements();
		taskTable.addElement(new byte[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new byte[54]);
		taskTable.addElement(new byte[54]);
		taskTable.addElement(new byte[54]);
		taskTable.addElement(new short[54]);
		taskTable.addElement(new short[54]);
		taskTable.addElement(new short[54]);
		taskTable.addElement(new byte[54]);
		taskTable.addElement(new short[54]);
		taskTable.addElement(new short[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new String[54]);
		taskTable.addElement(new byte[54]);
		taskTable.addElement(new byte[54]);
	}

	// chỉ đọc các nhiệm vụ của bản đồ hiện tại hoặc đã được nhận
	public void loadTaskRows() {
		// Rows of other maps that have not been taken stay null or 0. Column 0 is kept.
		String[] b0 = new String[54];
		String[] b1 = new String[54];
		byte[] b2 = new byte[54];
		byte[] b3 = new byte[54];
		byte[] b4 = new byte[54];
		short[] b5 = new short[54];
		short[] b6 = new short[54];
		short[] b7 = new short[54];
		byte[] b8 = new byte[54];
		short[] b9 = new short[54];
		short[] b10 = new short[54];
		String[] b11 = new String[54];
		String[] b12 = new String[54];
		String[] b13 = new String[54];
		String[] b14 = new String[54];
		String[] b15 = new String[54];
		String[] b16 = new String[54];
		byte[] b17 = new byte[54];
		byte[] b18 = new byte[54];
		for (int i = 0; i < 54; i++) {
			if (ResourceLoader.currentGroup == taskGroupIds[i] || 0 != ((byte[]) taskTable.elementAt(0))[i]) {
				String[] temp = { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 1, 0, temp, false);
				b0[i] = temp[0];
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 2, 0, temp, false);
				b1[i] = temp[0];
				b2[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 3, 0, null, false);
				b3[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 4, 0, null, false);
				b4[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 5, 0, null, false);
				b5[i] = (short) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 6, 0, null, false);
				b6[i] = (short) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 7, 0, null, false);
				b7[i] = (short) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 8, 0, null, false);
				b8[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 9, 0, null, false);
				b9[i] = (short) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 10, 0, null, false);
				b10[i] = (short) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 11, 0, null, false);
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 12, 0, temp, false);
				b11[i] = temp[0];
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 13, 0, temp, false);
				b12[i] = temp[0];
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 14, 0, temp, false);
				b13[i] = temp[0];
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 15, 0, temp, false);
				b14[i] = temp[0];
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 16, 0, temp, false);
				b15[i] = temp[0];
				temp = new String[] { "" };
				ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 17, 0, temp, false);
				b16[i] = temp[0];
				b17[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 18, 0, null, false);
				b18[i] = (byte) ResourceLoader.packedValue(ResourceLoader.dataSets[4], i, 19, 0, null, false);
			}
		}
		taskTable.setElementAt(b0, 1);
		taskTable.setElementAt(b1, 2);
		taskTable.setElementAt(b2, 3);
		taskTable.setElementAt(b3, 4);
		taskTable.setElementAt(b4, 5);
		taskTable.setElementAt(b5, 6);
		taskTable.setElementAt(b6, 7);
		taskTable.setElementAt(b7, 8);
		taskTable.setElementAt(b8, 9);
		taskTable.setElementAt(b9, 10);
		taskTable.setElementAt(b10, 11);
		taskTable.setElementAt(b11, 12);
		taskTable.setElementAt(b12, 13);
		taskTable.setElementAt(b13, 14);
		taskTable.setElementAt(b14, 15);
		taskTable.setElementAt(b15, 16);
		taskTable.setElementAt(b16, 17);
		taskTable.setElementAt(b17, 18);
		taskTable.setElementAt(b18, 19);
	}

	/**
	 * Completes the open tasks of type a that a touch on actor b completes (element 17: this map,
	 * actor b and its cell value) and returns true when there was one. Other tasks keep their
	 * status.
	 */
	public static boolean rewardCompletedTasks(int a, int b) {
		// Example: finish "3\12\2" matches on map 3 at cell 12 while that cell holds 2. A start
		// cell in column 16 then gets trigger 13.
		boolean completed = false;
		for (int j = 0; j < 54; j++) {
			String finish = ((String[]) taskTable.elementAt(17))[j];
			if (1 == ((byte[]) taskTable.elementAt(0))[j] && a == ((byte[]) taskTable.elementAt(5))[j]
					&& !finish.equals("0")) {
				String[] parts = MonsterAi.splitString(finish, '\\');
				if (ResourceLoader.currentGroup == Integer.parseInt(parts[0]) && b == Integer.parseInt(parts[1])
						&& ScriptRunner.accessCell(-1, b, 0, false) == Integer.parseInt(parts[2])) {
					System.out.println("GAME_TASKS_TRI_REWARD+1");
					String cond = ((String[]) taskTable.elementAt(16))[j];
					if (!cond.equals("0")) {
						queueEvent((byte) 2, (byte) Integer.parseInt(MonsterAi.splitString(cond, '\\')[1]), (byte) 13, null);
					}
					flushEvents();
					// Paid and set to status 4 as a script's completion check does, which then
					// finds the task no longer open.
					ScriptRunner.runGameOp(1, j, 1, 0, 0, null);
					completed = true;
				}
			}
		}
		return completed;
	}

	public static int[] findTasksOfType(int taskType) {
		// Returns up to nine ids of open tasks of this type, padded with -1. It stops once the
		// count passes dropLimit for the type. For example, a limit of 2 returns after the third
		// match.
		int count = 0;
		int[] taskIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		for (int j = 0; j < 54; j++) {
			if (((byte[]) taskTable.elementAt(0))[j] == 1 && taskType == ((byte[]) taskTable.elementAt(5))[j]) {
				taskIds[count] = j;
				count++;
				if (count > dropLimit[((byte[]) taskTable.elementAt(5))[j]]) {
					return taskIds;
				}
			}
		}
		return taskIds;
	}

	public static boolean hasTaskOfType(int taskType) {
		// True when any open task has this type.
		for (int j = 0; j < 54; j++) {
			if (((byte[]) taskTable.elementAt(0))[j] == 1 && taskType == ((byte[]) taskTable.elementAt(5))[j]) {
				return true;
			}
		}
		return false;
	}

	// trạng thái nhiệm vụ: 0 = chưa nhận, 1 = đang làm, 2 = hoàn thành
	public static void updateTasks() {
		// Open type-0 tasks complete when a kind-6 pet matching column 6 has a bonus of at least
		// column 7. Types 2 and 3 complete when statValues reaches column 7, which also resets the
		// counter.
		for (int i = 0; i < 54; i++) {
			if (1 == ((byte[]) taskTable.elementAt(0))[i]) {
				switch (((byte[]) taskTable.elementAt(5))[i]) {
				case 0:
					for (int j = 0; j < hero.pets.size(); j++) {
						Unit pet = (Unit) hero.pets.elementAt(j);
						if (pet.stats[1] == 6) {
							// bonusList is read at the same index as the pet.
							int[] bonus = (int[]) hero.bonusList.elementAt(j);
							if (((short[]) taskTable.elementAt(6))[i] == pet.stats[0]
									&& ((short[]) taskTable.elementAt(7))[i] <= bonus[0]) {
								ScriptRunner.showDialog(1, "&4[" + ((String[]) taskTable.elementAt(1))[i]
										+ "Nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh!", 0, null);
								((byte[]) taskTable.elementAt(0))[i] = 2;
								applyRewards(((String[]) taskTable.elementAt(14))[i]);
							}
						}
					}
					break;
				case 2:
				case 3:
					if (statValues[((short[]) taskTable.elementAt(6))[i]] >= ((short[]) taskTable.elementAt(7))[i]) {
						statValues[((short[]) taskTable.elementAt(6))[i]] = 0;
						if (((byte[]) taskTable.elementAt(5))[i] == 3) {
							ScriptRunner.showDialog(1, "&4[" + ((String[]) taskTable.elementAt(1))[i]
									+ "Nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh!", 0, null);
						}
						applyRewards(((String[]) taskTable.elementAt(14))[i]);
						((byte[]) taskTable.elementAt(0))[i] = 2;
					}
					break;
				default:
					break;
				}
			} else if (0 == ((byte[]) taskTable.elementAt(0))[i] && ResourceLoader.currentGroup == taskGroupIds[i]) {
				String sTask = ((String[]) taskTable.elementAt(16))[i];
				if (sTask.equals("0")) {
					continue;
				}
				String[] parts = MonsterAi.splitString(sTask, '\\');
				for (int j = 0; j < 37; j++) {
					if (((byte[]) taskTable.elementAt(19))[i] == j
							&& questFlags[j] == ((byte[]) taskTable.elementAt(18))[i]
							&& ((byte[]) taskTable.elementAt(3))[i] <= hero.levelTier) {
						for (int k = 0; k < enemies.size(); k++) {
							Actor monster = (Actor) enemies.elementAt(k);
							if (monster.inScreen && monster.stats[8] == Integer.parseInt(parts[1])
									&& ScriptRunner.accessCell(-1, Integer.parseInt(parts[1]), 0, false) == Integer
											.parseInt(parts[2])) {
								monster.effectId = ((byte[]) taskTable.elementAt(0))[i];
								monster.effectLoop = 1;
								monster.effectMode = 2;
							}
						}
					}
				}
			}
			// Open and completed tasks mark the visible monster at their finish cell on the finish
			// map.
			if (1 == ((byte[]) taskTable.elementAt(0))[i] || 2 == ((byte[]) taskTable.elementAt(0))[i]) {
				String finishTask = ((String[]) taskTable.elementAt(17))[i];
				if (!finishTask.equals("0")) {
					String[] str = MonsterAi.splitString(finishTask, '\\');
					if (ResourceLoader.currentGroup == Integer.parseInt(str[0])) {
						for (int j = 0; j < enemies.size(); j++) {
							Actor monster = (Actor) enemies.elementAt(j);
							if (monster.inScreen && monster.stats[8] == Integer.parseInt(str[1])) {
								monster.effectId = ((byte[]) taskTable.elementAt(0))[i];
								monster.effectLoop = 1;
								monster.effectMode = 2;
							}
						}
					}
				}
			}
		}
	}

	public static void checkTimer() {
		// The timed flag expires 10000 ms after it started.
		if (hero.timedFlag) {
			long timedStart = hero.timedStart;
			if (timedStart + 100 * 100 < System.currentTimeMillis()) {
				hero.timedFlag = false;
			}
		}
	}

	public static void updateHud() {
		if (null != hero) {
			// Experience for the next level is 5 times the gap between consecutive cubes. For
			// example, level 2 gives (27 - 8) * 5 = 95.
			hero.expCap = ((hero.levelTier + 1) * (hero.levelTier + 1) * (hero.levelTier + 1)
					- hero.levelTier * hero.levelTier * hero.levelTier) * 5;
		}
		hpPercent = (short) (hero.rage * 100 / getNextLevelExp());
		if (hpPercent > 100) {
			hpPercent = 100;
		}
		if (barVisible && barValue != 0 && hero.boostActive) {
			long currentTime = System.currentTimeMillis();
			long elapsed = (currentTime - Player2.boostStart) * 100L;
			// A boost lasts 5000 ms plus 1000 per point of stat 9. For example, with 1 point, 3000
			// ms elapsed leaves 100 - 50 = 50.
			barValue = (int) (100L - elapsed / (5000 + hero.statBonus(9) * 1000));
			long duration = 5000 + hero.statBonus(9) * 1000;
			long endTime = duration + Player2.boostStart;
			long currentTime1 = System.currentTimeMillis();
			// The comparison is at most 0 once the end time has been reached, which ends the
			// boost.
			if ((endTime < currentTime1 ? -1 : endTime == currentTime1 ? 0 : 1) <= 0) {
				hero.boostActive = false;
				hero.isFast = false;
			}
		}
	}

	public boolean hasPendingDialog() {
		// runScript's state 8 pops once this returns true.
		if (ScreenManager.update()) {
			return true;
		}
		return false;
	}

	public static void drawIntro(Graphics g) {
		// Shows the third player binding's sprite in a 240 by 140 window at y 45. It drifts one
		// pixel right and up on each call.
		int left = 0;
		int top = 45;
		int width = 240;
		int height = 140;
		int dx = introCounter;
		int dy = -introCounter;
		short s = ResourceLoader.bindings[1][2];
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(left, top, width, height);
		ResourceLoader.chunks[s].drawSprites(g, 0, left + dx, top + dy, 0, -1, Graphics.TOP | Graphics.LEFT,
				GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		introCounter++;
	}

	// chọn ngẫu nhiên một vật phẩm cùng nhóm cho phần thưởng
	public static void rollDrop(int level) {
		// Groups 0 and 1 take item templates whose values[2] lies strictly between level - 10 and
		// level. For example, level 20 gives 11 to 19. Group 2 takes pets and group 3 skills.
		groupIndex = (byte) SineTable.nextRandom(4);
		if (candidates != null) {
			candidates.removeAllElements();
		}
		switch (groupIndex) {
		case 0:
		case 1:
			for (int j = 0; j < itemSlots.length; j++) {
				short[] values = itemSlots[j].values;
				if (values[2] > level - 10) {
					short[] values1 = itemSlots[j].values;
					if (values1[2] < level) {
						candidates.addElement(itemSlots[j]);
					}
				}
			}
			break;
		case 2:
			for (int j = 0; j < petSlots.length; j++) {
				candidates.addElement(petSlots[j]);
			}
			break;
		case 3:
			for (int j = 0; j < skillSlots.length; j++) {
				candidates.addElement(skillSlots[j]);
			}
			break;
		case 4:
			break;
		default:
			System.out.println("have not this ITEM_TYPE" + groupIndex);
			break;
		}
		// A random candidate is appended, so the pool grows until clearSelection.
		selectedPool.addElement(candidates.elementAt(SineTable.nextRandom(candidates.size())));
	}

	public static void clearSelection() {
		if (selectedPool != null) {
			selectedPool.removeAllElements();
		}
		groupIndex = 0;
	}

	// mỗi phần thưởng có dạng "bản đồ\ô\giá trị", cách nhau bằng dấu cách
	public static void applyRewards(String rewardsText) {
		// "0" means no rewards. Example: "2\5\3 4\1\2" sets cell 5 of map 2 to 3 and cell 1 of map
		// 4 to 2. Only rewards on the current map queue trigger 13.
		if (rewardsText.equals("0")) {
			return;
		}
		String[] rewards = MonsterAi.splitString(rewardsText, ' ');
		for (int j = 0; j < rewards.length; j++) {
			String[] reward = MonsterAi.splitString(rewards[j], '\\');
			ScriptRunner.accessCell(Integer.parseInt(reward[0]), Integer.parseInt(reward[1]),
					Integer.parseInt(reward[2]), true);
			if (ResourceLoader.currentGroup == Integer.parseInt(reward[0])) {
				queueEvent((byte) 2, (byte) Integer.parseInt(reward[1]), (byte) 13, null);
				flushEvents();
			}
		}
	}

	public static boolean isDialogOpen() {
		return pendingDialogsOpen;
	}

	protected void drawFloatingItems(Graphics g, int type) {
		// Uses the sprite of template type 57. Type 2 slides lane 5 left 6 pixels per call and
		// wraps it from -2 screen widths back to one width. Type 3 raises lanes 0 to 4.
		int idx = findTemplateIndex(1, 57);
		if (idx == -1) {
			return;
		}
		short[][] frames = null;
		short s = ResourceLoader.bindings[1][idx];
		if (type == 2) {
			laneOffset[5] -= 6;
			if (laneOffset[5] < -GameCanvas.screenWidth * 2) {
				laneOffset[5] = GameCanvas.screenWidth;
			}
			ResourceLoader.chunks[s].drawSprites(g, 5, GameCanvas.screenWidth / 2 + laneOffset[5],
					ResourceLoader.viewRect[7] + GameCanvas.screenWidth / 2, 0, -1, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		} else if (type == 3) {
			for (int j = 0; j < 6; j++) {
				if (j != 5) {
					// Lane j rises 2(j+1)+2 pixels per call. For example, lane 2 rises 8. Lanes 0
					// and 1 restart below y 160, and the others get a new random offset once above
					// 0.
					laneY[j] -= 2 * (j + 1) + 2;
					if (laneY[j] < 160 && j < 2) {
						laneY[j] = laneStartY[j];
					}
					if (laneY[j] < 0 && j > 1) {
						laneOffset[j] = SineTable.nextRandom(GameCanvas.screenWidth) - GameCanvas.screenWidth / 2;
					}
					ResourceLoader.chunks[s].drawSprites(g, j,
							GameCanvas.screenWidth / 2 + laneOffset[j] + (j > 1 ? ResourceLoader.viewRect[6] : (short) 0),
							laneY[j], 0, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
		} else {
			for (int j = 0; j < 6; j++) {
				// Type 0 moves lanes 0 and 1, and any other type moves lanes 2 to 4. laneX is used
				// as the y coordinate, and lanes past 512 plus half the height restart. Lanes
				// above 1 also follow the horizontal view offset.
				if (j != 5 && (type == 0 ? j <= 1 : j >= 2)) {
					laneX[j] += 2 * (j + 1) + 2;
					if (laneX[j] > 512 + GameCanvas.screenHeight / 2) {
						laneX[j] = laneStartX[j];
						if (j != 0 && j != 1) {
							laneOffset[j] = SineTable.nextRandom(GameCanvas.screenWidth) - GameCanvas.screenWidth / 2;
						}
					}
					ResourceLoader.chunks[s].drawSprites(g, j,
							GameCanvas.screenWidth / 2 + laneOffset[j] + (j > 1 ? ResourceLoader.viewRect[6] : (short) 0),
							laneX[j], 0, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
		}
	}

	protected void drawPendingEffect(Graphics g) {
		// Draws template 6 once at the stored point and clears it. fxFrame keeps counting across
		// effects.
		if (fxX != -1) {
			fxFrame++;
			int idx = findTemplateIndex(1, 6);
			if (idx != -1) {
				short s = ResourceLoader.bindings[1][idx];
				ResourceLoader.chunks[s].drawSprites(g, 0, fxX + ResourceLoader.viewRect[6], fxY, fxFrame, -1, 0,
						GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			fxX = -1;
		}
	}

	// phát lại từng phím trong kịch bản nhập của nhân vật chính
	public static long tickSpawnQueue() {
		long ret = 0L;
		// A scriptDelay of -1 means no script is playing. Frames between steps return 0. The last
		// step clears the keys and sets keyReady.
		if (hero.inputScript.size() > 0 && hero.scriptDelay >= 0) {
			// Waits scriptInterval calls between keys. For example, interval 3 gives a key every
			// third call. The key comes from the first byte of the first step.
			if (hero.scriptDelay > 0) {
				hero.scriptDelay--;
			}
			if (hero.scriptDelay == 0) {
				ret = getStageFlag(((byte[]) ((Vector) hero.inputScript.elementAt(0)).elementAt(0))[0]);
				hero.scriptDelay = hero.scriptInterval;
				hero.inputScript.removeElementAt(0);
				if (hero.inputScript.size() == 0) {
					hero.scriptDelay = -1;
					mainCanvas.clearKeyState();
					mainCanvas.keyReady = true;
				}
			}
		}
		return ret;
	}

	static long getStageFlag(byte id) {
		// Ids 0 to 9 give bits 16 to 25 (0x10000 << id). 10 gives 0x400, the resume key of phase
		// 8. 11 gives 0x8 and 12 gives 0x20000000. 13 and 14 both give 0x40000000, the key that
		// skips the intro. Any other id gives 0.
		long flag = 0L;
		switch (id) {
		case 0:
			flag = 0x10000L;
			break;
		case 1:
			flag = 0x20000L;
			break;
		case 2:
			flag = 0x40000L;
			break;
		case 3:
			flag = 0x80000L;
			break;
		case 4:
			flag = 0x100000L;
			break;
		case 5:
			flag = 0x200000L;
			break;
		case 6:
			flag = 0x400000L;
			break;
		case 7:
			flag = 0x800000L;
			break;
		case 8:
			flag = 0x1000000L;
			break;
		case 9:
			flag = 0x2000000L;
			break;
		case 10:
			flag = 0x400L;
			break;
		case 11:
			flag = 0x8L;
			break;
		case 12:
			flag = 0x20000000L;
			break;
		case 13:
			flag = 0x40000000L;
			break;
		case 14:
			flag = 0x40000000L;
			break;
		default:
			break;
		}
		return flag;
	}

	public static void fillSlotList(int value, int group) {
		// Matches a different field per group: items on values[12], skills on values[1], equipment
		// on values[9] and pets on values[5].
		lastQuery.removeAllElements();
		switch (group) {
		case 0:
			for (int j = 0; j < itemSlots.length; j++) {
				if (itemSlots[j].values[12] == value) {
					lastQuery.addElement(itemSlots[j]);
				}
			}
			break;
		case 1:
			for (int j = 0; j < skillSlots.length; j++) {
				if (skillSlots[j].values[1] == value) {
					lastQuery.addElement(skillSlots[j]);
				}
			}
			break;
		case 2:
			for (int j = 0; j < equipSlots.length; j++) {
				if (equipSlots[j].values[9] == value) {
					lastQuery.addElement(equipSlots[j]);
				}
			}
			break;
		case 3:
			for (int j = 0; j < petSlots.length; j++) {
				if (petSlots[j].values[5] == value) {
					lastQuery.addElement(petSlots[j]);
				}
			}
			break;
		default:
			break;
		}
	}

	public static void applyQuestAction(int action) {
		// 1 summons the companion next to the hero, 2 opens the gate, 3 recalls every stats[5] 32
		// actor, and 4 closes the gate and recalls. The panel commands switch between 18 and 19 to
		// match.
		if (action == 1) {
			if (!hero.petSummoned) {
				ScriptRunner.runAction(0, 32, hero.stats[0], hero.stats[1] + 1, 75);
				Actor pet = ScriptRunner.findActor(75);
				if (null == pet) {
					System.out.println("actor1 is null");
				}
				pet.setLevel(2);
				if (ResourceLoader.currentGroup == 1) {
					pet.setMoveType(3);
				}
				pet.sightRange = 200;
				pet.detectRange = 200;
				pet.changeState(0, 0, false, true, false);
				pet.changeState(0, pet.stats[9], false, false, false);
				hero.petSummoned = true;
				ScreenManager.findItem(0, ScreenManager.getPanel(2)).getCommand((byte) 12, 0)[2] = 19;
				ScreenManager.findItem(1, ScreenManager.getPanel(2)).getCommand((byte) 12, 0)[2] = 18;
			} else {
				ScriptRunner.showDialog(1, "Th\u1ea3 th\u00fa c\u01b0ng", 0, null);
			}
		} else if (action == 2) {
			hero.gateOpen = true;
			hero.gateOpened = true;
		} else if (action == 3) {
			if (hero.petSummoned) {
				for (int j = 0; j < enemies.size(); j++) {
					Actor actor = (Actor) enemies.elementAt(j);
					if (actor.stats[5] == 32) {
						actor.changeState(-1, 0, false, true, false);
					}
				}
				hero.petSummoned = false;
				ScreenManager.findItem(0, ScreenManager.getPanel(2)).getCommand((byte) 12, 0)[2] = 18;
				ScreenManager.findItem(1, ScreenManager.getPanel(2)).getCommand((byte) 12, 0)[2] = 19;
			} else {
				ScriptRunner.showDialog(1, "Th\u00fa c\u01b0ng \u0111\u00e3 \u0111\u01b0\u1ee3c l\u1ea5y l\u1ea1i", 0,
						null);
			}
		} else if (action == 4) {
			hero.gateOpen = false;
			hero.gateClosed = true;
			applyQuestAction(3);
		}
	}

	protected static void autoLevelUp() {
		// At most one level per call, and not past level 99.
		if (hero.canLevelUp() && hero.levelTier <= 98) {
			hero.levelUp();
			hero.changeState(68, hero.stats[9], false, false, false);
		}
	}

	// mode 0 vẽ từng chữ số (align 0 căn trái, khác 0 căn phải), khác 0 vẽ một khung
	void drawNumber(Graphics g, short spriteId, int mode, int spacing, int value, int x, int y, int frame, int align,
			int digits) {
		// Counts digits of the absolute value, up to 9. For example, 1234 gives 4. A positive
		// digits forces that width: 7 draws 0001234, and fewer keeps the low digits. Right
		// alignment ends the last digit at x - (spacing + 1).
		int number = value;
		int numbersNeeded = 1;
		int absolute = Math.abs(number);
		if (mode == 0) {
			int tempNum = 10;
			for (int j = 0; j < 8 && absolute >= tempNum; j++) {
				if (tempNum >= 10) {
					tempNum *= 10;
				}
				numbersNeeded++;
			}
			if (digits > 0) {
				numbersNeeded = digits;
			}
			int[] numbers = new int[numbersNeeded];
			for (int j = numbers.length - 1; j >= 0; j--) {
				numbers[j] = absolute % 10;
				absolute /= 10;
			}
			if (align == 0) {
				for (int j = 0; j < numbers.length; j++) {
					ResourceLoader.uiChunks[spriteId].drawCell(g, x + (spacing + 1) * j, y, frame, numbers[j],
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				for (int j = 0; j < numbers.length; j++) {
					ResourceLoader.uiChunks[spriteId].drawCell(g, x - (spacing + 1) * (numbers.length - j), y, frame,
							numbers[j], Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			ResourceLoader.uiChunks[spriteId].drawCell(g, x, y, frame, value, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected static void resetPlayerStats() {
		// Four points per level above 1, and base stats rise linearly. For example, level 10 gives
		// 36 points, 180 HP and attack 60. The first six items are then applied, and HP is
		// refilled.
		hero.points = (short) (4 * (hero.levelTier - 1));
		hero.addedStrength = 0;
		hero.addedAgility = 0;
		hero.addedVitality = 0;
		hero.baseHp = 100 + 8 * hero.levelTier;
		hero.levelAttack = (short) (20 + 4 * hero.levelTier);
		hero.levelSpeed = (short) (1 * hero.levelTier);
		hero.baseDefense = (short) (1 * hero.levelTier);
		hero.baseAgility = (short) (1 * hero.levelTier);
		for (int j = 0; j < 6; j++) {
			Unit item = (Unit) hero.items.elementAt(j);
			item.applyStats(hero, item, 3, false);
		}
		hero.refreshStats();
		hero.applyEquipment();
		hero.currentHp = hero.maxHpCap;
	}

	public static int getLevelCost(int step) {
		// Step 11 costs 500, and any other step costs (step - 4)^2 * 500. For example, step 6
		// costs 2000.
		if (step == 11) {
			return 500;
		}
		return (step - 4) * (step - 4) * 500;
	}

	// tách chuỗi theo ký tự special và theo chiều rộng tối đa
	public static String[] splitText(String str, char special, int limitWidth) {
		// The special character ends a line and is dropped. A line that would pass limitWidth
		// breaks before the character that overflows. The rest is always appended, so an empty
		// string gives one empty line. For example, "ab|cd" gives ["ab", "cd"].
		int wordEndPos = 0;
		int wordStartPos = 0;
		int tempWidth = 0;
		int strLength = str.length();
		if (wrapWords == null) {
			wrapWords = new Vector();
		}
		wrapWords.removeAllElements();
		while (wordEndPos < strLength) {
			char tempChar = str.charAt(wordEndPos);
			tempWidth += font.charWidth(tempChar);
			if (tempChar == special) {
				wrapWords.addElement(str.substring(wordStartPos, wordEndPos));
				tempWidth = 0;
				wordStartPos = ++wordEndPos;
				continue;
			}
			if (tempWidth > limitWidth) {
				wrapWords.addElement(str.substring(wordStartPos, wordEndPos));
				tempWidth = font.charWidth(tempChar);
				wordStartPos = wordEndPos++;
				continue;
			}
			wordEndPos++;
		}
		wrapWords.addElement(str.substring(wordStartPos, wordEndPos));
		int vecSize = wrapWords.size();
		String[] tempStrings = new String[vecSize];
		for (int i = 0; i < vecSize; i++) {
			tempStrings[i] = (String) wrapWords.elementAt(i);
		}
		wrapWords.removeAllElements();
		wrapWords = null;
		System.gc();
		return tempStrings;
	}

	public static int textWidth(String text) {
		// Width in pixels of the text in the shared font.
		return font.stringWidth(text);
	}
}
