/*
 * Builds every data file the game loads and writes them into one output directory. The flow runs
 * in a fixed order. Texts and the global script come first and share one list. The maps follow,
 * each with its cell script tables and tasks. Data sets are then built, and data set 4 gathers the
 * maps' tasks. Sprite sets and UI chunks are built through Anim, and image, PNG and MIDI payloads
 * are generated directly. All binary output goes through Bin, a big-endian writer whose checks
 * reject counts and fields the packed layouts cannot hold. res.png is written last because its
 * section table needs the offsets measured while writing resUI.bin and resDataSets.bin.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into the directory given as the only argument (the build runs it
 * into target/classes, so the files land at the root of the jar):
 *
 *   res.png          global header: sections, names texts, global script, rect/cell/tile tables
 *   resUI.bin        UI chunks (AnimationData version 0), one after another
 *   resDataSets.bin  the 8 data sets
 *   resmap<N>.bin    one per map
 *   <N>.h            sprite sets (AnimationData version 1), one per chunk index
 *   <N>.ccp          image banks (PNG data without the shared header)
 *   0.mid            title music;  recommand.png  title-screen image (a real PNG)
 *   game0..2.png     the three more-games page images (real PNGs)
 *
 * Every layout follows ResourceLoader / AnimationData. All
 * counts and offsets are computed here from the values below, so they are consistent by
 * construction. Big-endian throughout; strings are modified UTF-8 (writeUTF).
 *
 * How to add content:
 *   - a text: add a line in names() (names[i] = i-th entry; lines split at '\n', no empty line).
 *   - an image: add an Img to BANK0 and use its index.
 *   - a sprite set: add a row {index, type, image} to CHUNKS (file <index>.h, index <
 *     CHUNK_SLOTS); map.actor() binds it, or add it to COMMON_ACTOR_TEMPLATES for every map.
 *   - an NPC/monster: k = map.actor(x, y, chunk, script); the script becomes cell table k
 *     (touch = phase 4, map entry = phase 1, death = phase 2); see the Script helpers.
 *   - an exit: k = map.cell(new Script().toMap(5, 0, map, x, y, 0, dir, LAYER)); map.exitTile(...).
 *   - a map: write a method like map5() and add it to maps(); its id must be < MAP_COUNT.
 *   - a task: map.tasks.add(new Task(row, ...)) (rows 0..53); a data-set row: dataSetN().
 */
public class ResGen {

    // ------------------------------------------------------------------------------------------
    // Global sizes
    // ------------------------------------------------------------------------------------------

    /** sectionTable[5].length: map ids 0..52 (the world map and the map names have 53 rows). */
    static final int MAP_COUNT = 53;
    /** sectionTable[6].length: sprite-set chunk slots 0..46 (46 = shadow, see CHUNKS). */
    static final int CHUNK_SLOTS = 47;
    /** sectionTable[4].length: UI chunks 0..74 (loadTasks requests up to 74). */
    static final int UI_COUNT = 75;
    /** Parts per UI cell: code draws parts 0..9 (digits) and steps loops by parts 3..5. */
    static final int UI_PARTS = 12;
    /** Sequences per sprite set: Actor.setAction uses up to 51, effects (type 59) up to 52. */
    static final int SEQUENCES = 64;
    /** Sequences of the hero: Player2.setAction uses up to 91 (80 level up, 84/88 mounted). */
    static final int HERO_SEQUENCES = 96;

    // Direction offsets as GameScreen.dirOffsets: 0 = +y (down), 1 = +x, 2 = -y, 3 = -x.

    // ------------------------------------------------------------------------------------------
    // Image bank 0 (0.ccp): flat-colour placeholders, RGBA 8 bit
    // ------------------------------------------------------------------------------------------

    static final class Img {
        /**
         * Size in pixels and one colour that fills the whole image. The alpha is the top byte of
         * argb, so 0x00000000 is fully transparent and the 0xFF... entries are opaque.
         */
        final int w, h, argb;
        Img(int w, int h, int argb) { this.w = w; this.h = h; this.argb = argb; }
    }

    /**
     * Indices into BANK0, in the same order as its entries. Sprite sets and TILE_IMAGES name
     * images only by these numbers, so a new image means appending to BANK0 and adding the next
     * index here.
     */
    static final int IMG_BLANK = 0, IMG_FLOOR = 1, IMG_WALL = 2, IMG_EXIT = 3, IMG_HERO = 4,
            IMG_MELEE = 5, IMG_RANGED = 6, IMG_NPC = 7, IMG_SHOP = 8, IMG_SAVE = 9, IMG_SHOT = 10,
            IMG_PET = 11, IMG_FX = 12, IMG_HEALER = 13, IMG_HUNTER = 14;

    /**
     * Written as 0.ccp by bank(). Each map's region table lists every index from 0 to BANK0.length
     * - 1, and section [3] carries BANK0.length. The array length alone therefore sets the image
     * count everywhere.
     */
    static final Img[] BANK0 = {
        new Img(8, 8, 0x00000000),     // 0 blank (UI parts, transparent)
        new Img(16, 16, 0xFF2E5A2E),   // 1 floor tile
        new Img(16, 16, 0xFF606060),   // 2 wall tile
        new Img(16, 16, 0xFF3050C0),   // 3 exit tile
        new Img(12, 16, 0xFFE0E0E0),   // 4 hero
        new Img(12, 12, 0xFFC02020),   // 5 melee monster
        new Img(12, 12, 0xFFE08020),   // 6 ranged monster
        new Img(12, 16, 0xFFE0D020),   // 7 NPC
        new Img(12, 16, 0xFF20C0C0),   // 8 shop NPC
        new Img(12, 16, 0xFFC020C0),   // 9 save-point NPC
        new Img(4, 4, 0xFFFFFFFF),     // 10 projectile
        new Img(10, 10, 0xFF40E040),   // 11 pet
        new Img(8, 8, 0x00000000),     // 12 effects, portraits (transparent)
        new Img(12, 16, 0xFF80FF80),   // 13 healer NPC
        new Img(12, 16, 0xFF806040),   // 14 hunter NPC
    };

    /**
     * Rotation takes the low 4 bits, frame starts at bit 4 and bank starts at bit 18. Example:
     * imageId(0, IMG_HERO, 0) = 4 << 4 = 64. The tile table in main gets 16, 32 and 48 for floor,
     * wall and exit.
     */
    static int imageId(int bank, int frame, int rot) { return bank << 18 | frame << 4 | rot; }

    // ------------------------------------------------------------------------------------------
    // Rect table (res.png sizeTable): 4 shorts {left, top, right, bottom} per rect, actor-relative
    // ------------------------------------------------------------------------------------------

    static final short[][] RECTS = {
        {-6, -6, 6, 6},     // 0 body: footprint (getCellRect(0,0,0)) and hitbox
        {-8, 0, 8, 20},     // 1 attack, facing 0 (+y)
        {0, -8, 20, 8},     // 2 attack, facing 1 (+x)
        {-8, -20, 8, 0},    // 3 attack, facing 2 (-y)
        {-20, -8, 0, 8},    // 4 attack, facing 3 (-x)
    };

    // ------------------------------------------------------------------------------------------
    // Texts: names[0..11]; the global script's texts are appended after them
    // ------------------------------------------------------------------------------------------

    static String lines(String... l) { return String.join("\n", l); }

    /**
     * Each add() is one block, so its position is its index in the header's names. Inserting a
     * block in the middle shifts every later index. The same list is later handed to globalScript,
     * which can append further texts after index 11.
     */
    static List<String> names() {
        List<String> n = new ArrayList<>();
        // 0 main menu, row r = option r+1: new game, continue (load), sound, help, about,
        //   platform link, exit
        n.add(lines("Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "\u00c2m thanh", "Tr\u1ee3 gi\u00fap", "Gi\u1edbi thi\u1ec7u",
                "Th\u00eam tr\u00f2 ch\u01a1i", "Tho\u00e1t"));
        // 1 in-game menu (screen 8): row 0 save, row 4 back to the main menu
        n.add(lines("L\u01b0u tr\u00f2 ch\u01a1i", "Ti\u1ebfp t\u1ee5c ch\u01a1i", "\u00c2m thanh", "Tr\u1ee3 gi\u00fap", "V\u1ec1 menu ch\u00ednh"));
        // 2 sound menu, rows 0..3: off, volume 90, 60, 10
        n.add(lines("T\u1eaft \u00e2m thanh", "\u00c2m l\u01b0\u1ee3ng l\u1edbn", "\u00c2m l\u01b0\u1ee3ng v\u1eeba", "\u00c2m l\u01b0\u1ee3ng nh\u1ecf"));
        // 3 help (wrapped; screen 9 splits it at newlines)
        n.add(lines("Ph\u00edm 2/4/6/8: di chuy\u1ec3n.", "Ph\u00edm 5: t\u1ea5n c\u00f4ng, n\u00f3i chuy\u1ec7n.",
                "Ph\u00edm m\u1ec1m tr\u00e1i: menu.", "Ch\u1ea1m v\u00e0o ng\u01b0\u1eddi d\u00e2n \u0111\u1ec3 tr\u00f2 chuy\u1ec7n v\u00e0 nh\u1eadn nhi\u1ec7m v\u1ee5.",
                "\u0110i v\u00e0o \u00f4 m\u00e0u xanh \u0111\u1ec3 sang v\u00f9ng kh\u00e1c.", "\u0110\u00e1nh b\u1ea1i qu\u00e1i v\u1eadt \u0111\u1ec3 nh\u1eadn kinh nghi\u1ec7m v\u00e0 v\u1eadt ph\u1ea9m."));
        // 4 notes; lines 2..5 and 7..14 are read by index (save/load screens)
        n.add(lines("Ch\u1ecdn", "Tr\u1edf l\u1ea1i", "Tr\u1ed1ng", "B\u1ea3n l\u01b0u 1", "B\u1ea3n l\u01b0u 2", "C\u1ea5p \u0111\u1ed9:",
                "\u0110ang l\u01b0u...", "Ghi \u0111\u00e8 b\u1ea3n l\u01b0u c\u0169?", "Ch\u1ecdn b\u1ea3n l\u01b0u \u0111\u1ec3 t\u1ea3i", "Ch\u1ecdn \u00f4 \u0111\u1ec3 l\u01b0u",
                "\u00d4 n\u00e0y ch\u01b0a c\u00f3 d\u1eef li\u1ec7u", "T\u1ea3i th\u00e0nh c\u00f4ng", "T\u1ea3i th\u1ea5t b\u1ea1i", "L\u01b0u th\u00e0nh c\u00f4ng",
                "L\u01b0u th\u1ea5t b\u1ea1i"));
        // 5 map names, one line per map id
        String[] maps = new String[MAP_COUNT];
        // Every map id gets a default name, a fixed prefix followed by the id. The block therefore
        // always has MAP_COUNT lines and none is empty. The maps that exist then overwrite their
        // own entries.
        for (int i = 0; i < MAP_COUNT; i++) {
            maps[i] = "V\u00f9ng \u0111\u1ea5t " + i;
        }
        maps[5] = "L\u00e0ng Kh\u1edfi \u0110\u1ea7u";
        maps[7] = "R\u1eebng S\u01b0\u01a1ng M\u00f9";
        maps[TOWN_MAP] = "Th\u00e0nh \u0110\u00f4ng";
        n.add(lines(maps));
        // 6 about
        n.add(lines("Nh\u1eadp vai h\u00e0nh \u0111\u1ed9ng.", "Phi\u00ean b\u1ea3n 1.0", "D\u1eef li\u1ec7u th\u1eed nghi\u1ec7m.",
                "Thi\u1ebft k\u1ebf: nh\u00f3m ph\u00e1t tri\u1ec3n.", "L\u1eadp tr\u00ecnh: nh\u00f3m ph\u00e1t tri\u1ec3n.",
                "\u0110\u1ed3 h\u1ecda: h\u00ecnh t\u1ea1m.", "\u00c2m thanh: b\u1ea3n nh\u1ea1c t\u1ea1m.", "Ki\u1ec3m th\u1eed: nh\u00f3m ph\u00e1t tri\u1ec3n.",
                "C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 ch\u01a1i.", "Ph\u00edm l\u00ean/xu\u1ed1ng: cu\u1ed9n.", "Ph\u00edm m\u1ec1m ph\u1ea3i: tr\u1edf l\u1ea1i.",
                "B\u1ea3n quy\u1ec1n thu\u1ed9c v\u1ec1 t\u00e1c gi\u1ea3.", "M\u1ecdi quy\u1ec1n \u0111\u01b0\u1ee3c b\u1ea3o l\u01b0u.",
                "Li\u00ean h\u1ec7: xem trang game.", "Ch\u00fac b\u1ea1n vui v\u1ebb.", "H\u1eb9n g\u1eb7p l\u1ea1i.", "--"));
        // 7 character-sheet labels 0..2, quest prefixes 3 (done) and 4 (active)
        n.add(lines("Trang b\u1ecb", "K\u1ef9 n\u0103ng", "T\u00fai \u0111\u1ed3", "\u0110\u00e3 xong: ", "\u0110ang l\u00e0m: "));
        // 8 purchase offers, one line per purchase type 0..5 (Context.getMessages)
        n.add(lines("Nh\u1eadn 10000 v\u00e0ng", "H\u1ed3i sinh ngay t\u1ea1i ch\u1ed7", "T\u0103ng 5 c\u1ea5p \u0111\u1ed9",
                "M\u1edf kh\u00f3a th\u00fa c\u01b0\u1ee1i", "G\u00f3i trang b\u1ecb \u0111\u1eb7c bi\u1ec7t", "G\u00f3i qu\u00e0 t\u1eb7ng"));
        // 9 loading tips (loadingTip % 22)
        String[] tips = new String[22];
        // Fills 22 numbered tips by cycling through TIPS. Tip i shows number i + 1 and takes
        // TIPS[i % TIPS.length]. With four entries, i = 5 is numbered 6 and repeats TIPS[1].
        for (int i = 0; i < tips.length; i++) {
            tips[i] = "M\u1eb9o " + (i + 1) + ": " + TIPS[i % TIPS.length];
        }
        n.add(lines(tips));
        // 10 loading labels
        n.add(lines("\u0110ang t\u1ea3i b\u1ea3n \u0111\u1ed3", "\u0110ang t\u1ea3i nh\u00e2n v\u1eadt", "\u0110ang t\u1ea3i d\u1eef li\u1ec7u"));
        // 11 minimap markers per map: 3-digit x,y pairs, x = 999 draws nothing; no empty line
        String[] marks = new String[MAP_COUNT];
        // The default marker is x = 999, y = 000, so every map, including one without a marker,
        // still has a non-empty six-digit line.
        for (int i = 0; i < MAP_COUNT; i++) {
            marks[i] = "999000";
        }
        // Map 5 marks x 22, y 14, the upper of its two exit tiles. Map 7's 001014 marks x 1, y 14,
        // its own upper exit tile.
        marks[5] = "022014";
        marks[7] = "001014";
        n.add(lines(marks));
        return n;
    }

    /**
     * Source lines for the loading tips. Any count works, because names() cycles through them to
     * fill all 22 rows.
     */
    static final String[] TIPS = {
        "N\u00f3i chuy\u1ec7n v\u1edbi tr\u01b0\u1edfng l\u00e0ng \u0111\u1ec3 nh\u1eadn nhi\u1ec7m v\u1ee5.",
        "L\u01b0u tr\u00f2 ch\u01a1i t\u1ea1i ng\u01b0\u1eddi gi\u1eef s\u1ed5.",
        "Mua trang b\u1ecb \u1edf c\u1eeda h\u00e0ng trong l\u00e0ng.",
        "Qu\u00e1i v\u1eadt s\u1ebd xu\u1ea5t hi\u1ec7n l\u1ea1i sau m\u1ed9t l\u00fac.",
    };

    // ------------------------------------------------------------------------------------------
    // Global script (kind 0, texts = names): New Game -> first map
    // ------------------------------------------------------------------------------------------

    static final int FIRST_MAP = 5;     // map 0 is special (camera mode 4, one-way scrolling)
    /** Move type (layer) for the hero after a map change (op 1 moveType -> hero.setMoveType).
     *  Actor.setup gives every other actor layer 2, and hits/touches need layers at most 1 apart. */
    static final int LAYER = 2;
    /**
     * The forest map: the target of map 5's exit, and the map of tasks 3 and 4 and of task 1's
     * completion.
     */
    static final int SECOND_MAP = 7;
    /** Map 7's cell table of the hunter (the second, after the exit): task 1 ends there. */
    static final int HUNTER_CELL = 2;
    /**
     * The town map id. It must stay below MAP_COUNT, and 52 is the largest id that does.
     */
    static final int TOWN_MAP = 52;

    /**
     * The names list is shared, not copied, so any text() call on this script appends straight to
     * the header's names. For that reason main writes names only after this method has run. Both
     * commands use phase 0 and state 0, so they run in the order added.
     */
    static Script globalScript(List<String> names) {
        Script s = new Script(names);
        // phase 0 (New Game), any state: learn hotbar skill 0 (game op 5, key 1), then go to
        // map 5, cell (3,4), action 0, dir 0, layer 2 (the map change ends the script)
        s.game(0, 0, 5, 0, 0, 0, 0);
        // With map 5, cell (3,4), state 0, dir 0 and layer 2, the word is 5<<26 | 4<<19 | 5<<12 |
        // 1<<5 | 2 = 337661986. x, y and state are stored plus one.
        s.toMap(0, 0, FIRST_MAP, 3, 4, 0, 0, LAYER);
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // Sprite-set chunks N.h (index -> type, image)
    // ------------------------------------------------------------------------------------------

    static final int CH_HERO = 0, CH_FX = 1, CH_PORTRAIT = 2, CH_FLOAT = 3, CH_PENDING = 4,
            CH_POPUP = 5, CH_PET = 6, CH_SHOT20 = 7, CH_SHOT21 = 8, CH_SHOT22 = 9, CH_SHOT46 = 10,
            CH_SPARK = 11, CH_AURA = 12, CH_NPC = 13, CH_SHOP = 14, CH_SAVE = 15, CH_MELEE = 16,
            CH_RANGED = 17, CH_HEALER = 18, CH_HUNTER = 19, CH_SHADOW = 46;

    /** {chunk index, type (layout bits 4-9), image} */
    static final int[][] CHUNKS = {
        {CH_HERO, 0, IMG_HERO},         // hero: bindings[1][0]; its Actor type comes from Player2
        {CH_FX, 59, IMG_FX},            // Actor.drawSprite effects (sequence = effectId)
        {CH_PORTRAIT, 55, IMG_FX},      // PhaseItem dialog portrait
        {CH_FLOAT, 57, IMG_FX},         // drawFloatingItems
        {CH_PENDING, 6, IMG_FX},        // drawPendingEffect
        {CH_POPUP, 1, IMG_FX},          // spawnBurst/spawnSpark/spawnSmoke pickups (type 1)
        {CH_PET, 32, IMG_PET},          // pet, actor 75 (spawnEnemy type 32)
        {CH_SHOT20, 20, IMG_SHOT},      // projectiles (spawnArrow / spawnHomingShot types)
        {CH_SHOT21, 21, IMG_SHOT},
        {CH_SHOT22, 22, IMG_SHOT},
        {CH_SHOT46, 46, IMG_SHOT},
        {CH_SPARK, 11, IMG_FX},         // hit spark (spawnFacingEffect type 11)
        {CH_AURA, 52, IMG_FX},          // equipment aura (playEffect 52)
        {CH_NPC, 10, IMG_NPC},          // NPCs: type 10 has no AI and is not an enemy
        {CH_SHOP, 10, IMG_SHOP},
        {CH_SAVE, 10, IMG_SAVE},
        {CH_MELEE, 4, IMG_MELEE},       // monster, MonsterAi.updateMelee
        {CH_RANGED, 3, IMG_RANGED},     // monster, MonsterAi.updateSentry (shoots type 22)
        {CH_HEALER, 10, IMG_HEALER},
        {CH_HUNTER, 10, IMG_HUNTER},
        {CH_SHADOW, 63, IMG_BLANK},     // Actor.drawShadow reads ResourceLoader.chunks[46]
    };

    /** Templates every map binds in bindings[1]; [0] is the hero, [2] is read by drawIntro. */
    static final int[] COMMON_ACTOR_TEMPLATES = {CH_HERO, CH_FX, CH_PORTRAIT, CH_FLOAT, CH_PENDING,
            CH_POPUP, CH_PET, CH_SHOT20, CH_SHOT21, CH_SHOT22, CH_SHOT46, CH_SPARK, CH_AURA};
    /** bindings[0] of every map (object templates); 46 keeps chunks[46] loaded for drawShadow. */
    static final int[] COMMON_OBJECT_TEMPLATES = {CH_SHADOW};

    /**
     * Every sprite set has one image and six cells that share a single part and differ only in
     * their rect references. Every sequence is six frames long. main passes HERO_SEQUENCES for the
     * hero chunk and SEQUENCES for the rest.
     */
    static Anim spriteSet(int type, int image, int sequences) {
        Anim a = new Anim(1);
        // The only sprite id is at index 0, which is why every part(0, ...) below points at this
        // image.
        a.spriteIds.add(imageId(0, image, 0));
        // cell 0: body rect (sequence 0 frame 0 is where the wall and hit-box checks read it);
        // cells 1..4: the attack rect for facing 0..3 alone; cell 5: no rect. applyEffectSticky
        // takes every rect of the attacker's frame as an attack rect.
        a.cell(new int[] {part(0, 0, 0)}, 0x11, new short[] {0});
        // Flag 0x11 has bit 0 set, so Anim.bytes writes the rect list. Cell 1 + d references
        // RECTS[1 + d], the attack rect for facing d.
        for (int d = 0; d < 4; d++) {
            a.cell(new int[] {part(0, 0, 0)}, 0x11, new short[] {(short) (1 + d)});
        }
        // Flag 0x10 leaves bit 0 clear, so the null rect array is never read. A cell with bit 0
        // set must carry a real array.
        a.cell(new int[] {part(0, 0, 0)}, 0x10, null);
        // layout: frame delay 2 (bits 0-3), type (bits 4-9), waypoint reach 2 (bits 11-15)
        a.layout = 2 | type << 4 | 2 << 11;
        // idle/walk sequences (0-7, the hero's mounted 84-91): body only; the others carry only
        // the attack rect of facing s % 4, on frames 2-3 (only attack actions test it)
        for (int s = 0; s < sequences; s++) {
            // The facing comes from the sequence number. Sequence 9 gives 1 + 9 % 4 = 2, so its
            // frames 2 and 3 show cell 2, the +x attack rect.
            int atk = 1 + s % 4;
            // && binds tighter than ||, so this reads s < 8 or 84 <= s < 92. With 64 sequences,
            // only 0 to 7 are plain.
            boolean plain = s < 8 || s >= 84 && s < 92;
            int[] cells = plain ? new int[] {0, 0, 0, 0, 0, 0} : new int[] {5, 5, atk, atk, 5, 5};
            int[] seq = new int[cells.length];
            for (int i = 0; i < cells.length; i++) {
                // Every frame sits at offset (0,0); only the cell index changes between frames.
                seq[i] = seqEntry(cells[i], 0, 0);
            }
            a.sequences.add(seq);
        }
        return a;
    }

    /** A UI chunk: one cell of UI_PARTS parts on the blank 8x8 image, one sequence entry. */
    static Anim uiChunk() {
        // A version 0 Anim has no layout word and exactly one sequence, which Anim.bytes enforces.
        // Every part points at the transparent blank image at (0,0), so every chunk is invisible
        // yet has all UI_PARTS parts.
        Anim a = new Anim(0);
        a.spriteIds.add(imageId(0, IMG_BLANK, 0));
        int[] parts = new int[UI_PARTS];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = part(0, 0, 0);
        }
        // Flags 0 mean no rect list and no bit 1; Anim.bytes rejects bit 1 for version 0.
        a.cell(parts, 0, null);
        a.sequences.add(new int[] {seqEntry(0, 0, 0)});
        return a;
    }

    /** Indirect-part table (res.png cellTable, chunk<<8|cell): the four equipment ranges. */
    static final short[] CELL_TABLE = {1 << 8, 11 << 8, 21 << 8, 31 << 8};

    // ------------------------------------------------------------------------------------------
    // Maps
    // ------------------------------------------------------------------------------------------

    static final byte WALL = 0x0F;          // walk layer: low nibble 15 = solid
    /**
     * Tile values start at 1. Value t goes through the map's offsets table to tiles[t - 1] in the
     * header, so T_FLOOR = 1 shows TILE_IMAGES[0], the floor image.
     */
    static final byte T_FLOOR = 1, T_WALL = 2, T_EXIT = 3;   // tile layer values -> TILE_IMAGES
    /**
     * The order must match the T_ constants minus one. main turns each entry into an image id for
     * the header's intTable.
     */
    static final int[] TILE_IMAGES = {IMG_FLOOR, IMG_WALL, IMG_EXIT};

    // actor ids (stats[2]); < 55 because statValues (kill counters) has 55 slots; 1 = the hero
    static final int ID_ELDER = 20, ID_SHOP = 21, ID_SAVE = 22, ID_HEALER = 23, ID_HUNTER = 24,
            ID_VILLAGER = 25, ID_GIFT = 26, ID_MERCHANT = 27, ID_WOLF = 30, ID_ARCHER = 31;

    // items (data set 6 rows, kind 6) used by tasks
    static final int ITEM_HERB = 1;

    /**
     * Only maps listed here get a resmap file and contribute tasks to data set 4. main checks each
     * id against MAP_COUNT while writing.
     */
    static List<MapDef> maps() {
        List<MapDef> l = new ArrayList<>();
        l.add(map5());
        l.add(map7());
        l.add(map52());
        return l;
    }

    /** Village: elder (dialog + yes/no, tasks), shop, save point, healer, a villager who walks
     *  round a wall (scripted path move), exit east to map 7. */
    static MapDef map5() {
        // 24 columns by 30 rows, so x runs 0 to 23 and y runs 0 to 29. border() makes columns 0
        // and 23 and rows 0 and 29 solid.
        MapDef m = new MapDef(FIRST_MAP, "L\u00e0ng Kh\u1edfi \u0110\u1ea7u", 24, 30);
        m.border();
        // Solid from x 4 to 15 at y 12. The villager starts at (10,11) just above it, and his path
        // target (10,13) lies just below it.
        m.wall(4, 12, 15, 12);          // a wall segment inside, open at both ends
        m.wall(8, 18, 8, 24);

        // exit: tiles (22,14) and (22,15) -> map 7, cell (3,15); leaving the map (trigger 3) sets
        // the exit's cell to 2
        Script exit = new Script().toMap(5, 0, SECOND_MAP, 3, 15, 0, 1, LAYER)
            .cellWrite(3, 0, FIRST_MAP, -1, 2);
        // This is the first table on the map, so k = 1. cell() also binds the cellWrite's index -1
        // to 1, so that write targets this same table.
        int k = m.cell(exit);
        // exitTile clears the walk value and stores k in the code layer, so both tiles lead to
        // table 1.
        m.exitTile(22, 14, k);
        m.exitTile(22, 15, k);

        // elder: touch -> dialog, then yes/no (yes: cell 2, no: cell 3)
        Script elder = npcScript(ID_ELDER)
            .dialog(4, 1, 0, 2, "Tr\u01b0\u1edfng l\u00e0ng:Ch\u00e0o m\u1eebng ch\u00e1u \u0111\u1ebfn L\u00e0ng Kh\u1edfi \u0110\u1ea7u.\n"
                    + "Tr\u01b0\u1edfng l\u00e0ng:Qu\u00e1i v\u1eadt trong r\u1eebng ph\u00eda \u0111\u00f4ng ng\u00e0y c\u00e0ng nhi\u1ec1u.")
            .dialog(4, 1, 7, 0, "Ch\u00e1u c\u00f3 mu\u1ed1n gi\u00fap l\u00e0ng kh\u00f4ng?\nC\u00f3\nKh\u00f4ng")
            // cell 2 (yes): the camera shows the way east to the exit, comes back to him and
            // follows the hero again (at the hero's slower step, so from near); the hero (id 1)
            // turns to -y and steps back a cell; then his lines (the tasks follow them)
            .cameraTo(4, 2, 22, 14, 32, true)
            .cameraTo(4, 2, 6, 5, 32, true)
            .cameraFollow(4, 2, 1, true)
            .actorOp(4, 2, 3, 1, 0, 2, 0)
            .heroWalk(4, 2, 4, 4, true)
            .dialog(4, 2, 0, 2, "Tr\u01b0\u1edfng l\u00e0ng:C\u1ea3m \u01a1n ch\u00e1u! H\u00e3y t\u00ecm th\u1ee3 s\u0103n trong r\u1eebng.")
            .dialog(4, 3, 0, 2, "Tr\u01b0\u1edfng l\u00e0ng:Khi n\u00e0o \u0111\u1ed5i \u00fd th\u00ec quay l\u1ea1i nh\u00e9.")
            .cellWrite(4, 3, FIRST_MAP, -1, 1);     // index filled in by MapDef.actor
        // k = 2, after the exit. The elder's cellWrite with index -1 is bound to 2 here. Tasks 0
        // and 1 both accept on kElder with value 2.
        int kElder = m.actor(6, 5, CH_NPC, elder);

        // shop: fill the shop with items whose column 12 is 1, open screen 7
        Script shop = npcScript(ID_SHOP)
            .dialog(4, 0, 0, 2, "Ch\u1ee7 ti\u1ec7m:M\u1eddi xem h\u00e0ng!")
            .game(4, 0, 10, 0, 1, 0, 0);
        // Tables follow call order: shop 3, save point 4, healer 5, villager 6, gift giver 7,
        // merchant 8. CH_SHOP becomes slot 14 of this map's actor templates (layer value 15),
        // after CH_NPC at slot 13.
        m.actor(10, 5, CH_SHOP, shop);

        // save point: open screen 8
        Script save = npcScript(ID_SAVE)
            .dialog(4, 0, 0, 2, "Ng\u01b0\u1eddi gi\u1eef s\u1ed5:Ta s\u1ebd ghi l\u1ea1i h\u00e0nh tr\u00ecnh c\u1ee7a ch\u00e1u.")
            .game(4, 0, 8, 0, 0, 0, 0);
        m.actor(14, 5, CH_SAVE, save);

        // healer: collect task (type 0)
        Script healer = npcScript(ID_HEALER)
            .dialog(4, 1, 0, 2, "Th\u1ea7y thu\u1ed1c:H\u00e3y mang cho ta m\u1ed9t c\u00e2y th\u1ea3o d\u01b0\u1ee3c t\u1eeb r\u1eebng.")
            .dialog(4, 2, 0, 2, "Th\u1ea7y thu\u1ed1c:T\u1ed1t l\u1eafm! \u0110\u00e2y l\u00e0 ph\u1ea7n th\u01b0\u1edfng.")
            .dialog(4, 3, 0, 2, "Th\u1ea7y thu\u1ed1c:Ch\u00fac ch\u00e1u th\u01b0\u1ee3ng l\u1ed9 b\u00ecnh an.");
        // k = 5. Task 2 builds its strings from it: onDone "5\5\2" moves this table to 2 once the
        // herb goal is reached.
        int kHealer = m.actor(18, 8, CH_HEALER, healer);

        // villager above the wall segment: touch -> walks (path search) to (10,13) below it, once
        Script villager = npcScript(ID_VILLAGER)
            .pathMove(4, 1, 0, 10, 13, 0, true)
            .cellWrite(4, 1, FIRST_MAP, -1, 2);
        // CH_NPC already has slot 13 from the elder, so no template is added here.
        m.actor(10, 11, CH_NPC, villager);

        // gift giver: touch -> the paid gift offer (actor op 13, purchase type 5) on its own cell,
        // which a paid answer sets to 15 (its scripts end)
        Script gift = npcScript(ID_GIFT)
            .dialog(4, 1, 0, 2, "Ng\u01b0\u1eddi t\u1eb7ng qu\u00e0:Ta c\u00f3 m\u1ed9t g\u00f3i qu\u00e0 cho ch\u00e1u.")
            .actorOp(4, 1, 13, 0, m.cells.size() + 1, 0, 0);
        // m.cells.size() + 1 is evaluated while the script is built, before actor() appends it.
        // Six tables exist at that point, so the value is 7, the gift giver's own k. This holds
        // only while no table is added between building the script and this call.
        m.actor(2, 8, CH_NPC, gift);

        // merchant: fill the shop with consumables (data set 2, group 3) whose shop column is 1:
        // potions, the teleport scroll, the points reset and soul; open screen 7
        Script merchant = npcScript(ID_MERCHANT)
            .dialog(4, 0, 0, 2, "Th\u01b0\u01a1ng nh\u00e2n:Thu\u1ed1c, cu\u1ed9n d\u1ecbch chuy\u1ec3n, linh h\u1ed3n \u0111\u00e2y!")
            .game(4, 0, 10, 0, 1, 3, 0);
        // k = 8. CH_SHOP reuses slot 14 from the shop.
        m.actor(18, 5, CH_SHOP, merchant);

        // Row numbers index data set 4 directly. The accept string here is "0\2\2" and the
        // complete string is "5\2\2".
        m.tasks.add(new Task(0, FIRST_MAP, 1, "L\u1eddi ch\u00e0o", "N\u00f3i chuy\u1ec7n v\u1edbi tr\u01b0\u1edfng l\u00e0ng.")
                .accept(kElder, 2).complete(FIRST_MAP, kElder, 2).reward(100, 50));
        // touch task: meet the hunter in the forest (an NPC whose script opens no screen: a reward
        // notice queued while a script's screen is open stays stuck until the next dialog)
        m.tasks.add(new Task(1, FIRST_MAP, 4, "Th\u1ee3 s\u0103n", "T\u00ecm th\u1ee3 s\u0103n trong r\u1eebng ph\u00eda \u0111\u00f4ng.")
                .accept(kElder, 2).complete(SECOND_MAP, HUNTER_CELL, 1).reward(100, 50));
        // Type 0 collect task needing one ITEM_HERB. onComplete "5\5\3" moves the healer to state
        // 3, where only his farewell line remains.
        m.tasks.add(new Task(2, FIRST_MAP, 0, "Th\u1ea3o d\u01b0\u1ee3c", "Mang m\u1ed9t c\u00e2y th\u1ea3o d\u01b0\u1ee3c cho th\u1ea7y thu\u1ed1c.")
                .target(ITEM_HERB, 1).accept(kHealer, 1)
                .onDone(FIRST_MAP + "\\" + kHealer + "\\2").complete(FIRST_MAP, kHealer, 2)
                .onComplete(FIRST_MAP + "\\" + kHealer + "\\3").reward(200, 80));
        return m;
    }

    /** Forest: hunter (kill tasks), melee and ranged monsters, exit west to map 5. */
    static MapDef map7() {
        // Same 24 by 30 size as map 5, with its own table numbering starting again at 1.
        MapDef m = new MapDef(SECOND_MAP, "R\u1eebng S\u01b0\u01a1ng M\u00f9", 24, 30);
        m.border();
        // A vertical wall at x 6, from y 8 to 20.
        m.wall(6, 8, 6, 20);
        m.wall(12, 22, 20, 22);

        // Returns to map 5 at (20,15) facing 3 (-x), which is west of that map's exit at x 22. Map
        // 5's exit likewise lands here at (3,15), east of the exits at x 1.
        Script exit = new Script().toMap(5, 0, FIRST_MAP, 20, 15, 0, 3, LAYER);
        // Tables are per map, so this exit is table 1 again.
        int k = m.cell(exit);
        m.exitTile(1, 14, k);
        m.exitTile(1, 15, k);

        Script hunter = npcScript(ID_HUNTER)
            .dialog(4, 1, 0, 2, "Th\u1ee3 s\u0103n:H\u00e3y di\u1ec7t hai con s\u00f3i \u0111\u1ecf quanh \u0111\u00e2y.")
            // cell 3 (the wolves handed in): game op 6, action 2 gives the pet (gateOpen and
            // gateOpened: the status screen's pet bar and the payment screen's pet row)
            .dialog(4, 3, 0, 2, "Th\u1ee3 s\u0103n:Gi\u1ecfi l\u1eafm! Con th\u00fa nh\u1ecf n\u00e0y t\u1eeb nay theo ch\u00e1u.")
            .game(4, 3, 6, 0, 2, 0, 0)
            .dialog(4, 4, 0, 2, "Th\u1ee3 s\u0103n:C\u00f2n t\u00ean cung th\u1ee7 cam n\u1eefa, h\u1ea1 n\u00f3 \u0111i.")
            .dialog(4, 5, 0, 2, "Th\u1ee3 s\u0103n:Cung th\u1ee7 \u0111\u00e3 b\u1ecb h\u1ea1. C\u1ea3m \u01a1n ch\u00e1u!")
            .dialog(4, 6, 0, 2, "Th\u1ee3 s\u0103n:Khu r\u1eebng \u0111\u00e3 y\u00ean b\u00ecnh h\u01a1n r\u1ed3i.");
        // The tables so far are exit 1 and hunter 2.
        int kHunter = m.actor(4, 12, CH_HUNTER, hunter);
        // Stops the build if a new table shifts the hunter off HUNTER_CELL, which task 1 on map 5
        // names by number.
        check(kHunter == HUNTER_CELL, "hunter cell");

        // monsters: level = A + hero tier - 1 (executeOp 0), idle, facing 0; respawn (data set 3)
        m.actor(12, 10, CH_MELEE, monsterScript(ID_WOLF, 1));
        // Both wolves share CH_MELEE's template slot, 14 on this map after CH_HUNTER at slot 13.
        m.actor(16, 16, CH_MELEE, monsterScript(ID_WOLF, 1));
        // the archer drops a herb on death (trigger 2: give item ITEM_HERB of kind 6)
        Script archer = monsterScript(ID_ARCHER, 2).giveItem(2, 0, ITEM_HERB, 6);
        // giveItem appends a phase 2 command to the monster table. Kind 6 selects data set 6,
        // whose row ITEM_HERB is the herb.
        m.actor(18, 6, CH_RANGED, archer);
        // Level offset 2 makes this wolf one level above the hero, following monsterScript's rule.
        m.actor(20, 26, CH_MELEE, monsterScript(ID_WOLF, 2));

        // The target is two kills of ID_WOLF, while the map has three wolves. onDone "7\2\3" moves
        // the hunter to state 3, where he gives the pet.
        m.tasks.add(new Task(3, SECOND_MAP, 3, "S\u0103n s\u00f3i", "Di\u1ec7t 2 con s\u00f3i \u0111\u1ecf.")
                .target(ID_WOLF, 2).accept(kHunter, 1)
                .onDone(SECOND_MAP + "\\" + kHunter + "\\3").complete(SECOND_MAP, kHunter, 3)
                .onComplete(SECOND_MAP + "\\" + kHunter + "\\4").reward(300, 120));
        // Accepted at state 4, the value task 3's onComplete writes, so this task can only start
        // after the wolves are handed in.
        m.tasks.add(new Task(4, SECOND_MAP, 2, "Cung th\u1ee7", "H\u1ea1 t\u00ean cung th\u1ee7 cam.")
                .target(ID_ARCHER, 1).accept(kHunter, 4)
                .onDone(SECOND_MAP + "\\" + kHunter + "\\5").complete(SECOND_MAP, kHunter, 5)
                .onComplete(SECOND_MAP + "\\" + kHunter + "\\6").reward(300, 120));
        return m;
    }

    /** Town: where the teleport scroll leads (MenuDialog 71: cell (51,31)); exit west to map 5. */
    static MapDef map52() {
        // 56 by 34, so the scroll's target cell (51,31) lies inside the border, which occupies
        // columns 0 and 55 and rows 0 and 33.
        MapDef m = new MapDef(TOWN_MAP, "Th\u00e0nh \u0110\u00f4ng", 56, 34);
        m.border();
        // Leads to the same cell of map 5 as the forest's exit.
        Script exit = new Script().toMap(5, 0, FIRST_MAP, 20, 15, 0, 3, LAYER);
        int k = m.cell(exit);
        // Both exit tiles sit next to the west border and share table 1.
        m.exitTile(1, 16, k);
        m.exitTile(1, 17, k);
        return m;
    }

    /** NPC table: on map entry (trigger 1) take id, level 0 (not movable, tier 0), idle, face +y. */
    static Script npcScript(int id) {
        // Phase 1, any state, actor op 0. a = 0 and b = 0 are stored as 1, so for ID_ELDER the
        // word is 20<<21 | 1<<14 | 1<<7 = 41959552.
        return new Script().actorOp(1, 0, 0, id, 0, 0, 0);
    }

    /** Monster table: on map entry take id, level offset (level = offset + hero tier - 1, so
     *  offset 1 is the hero's level; >= 1 keeps it off row 0, whose tier 0 cannot be hurt), idle. */
    static Script monsterScript(int id, int level) {
        // The same command with the level offset in a: offset 1 is stored as 2 in bits 14 to 20.
        return new Script().actorOp(1, 0, 0, id, level, 0, 0);
    }

    // ------------------------------------------------------------------------------------------
    // Data sets (resDataSets.bin)
    // ------------------------------------------------------------------------------------------

    static List<DataSet> dataSets(List<MapDef> maps) {
        // The add order is the data-set number, and main records offsets into section [1] in this
        // order. Inserting a set renumbers every later one. Only dataSet4 uses the maps.
        List<DataSet> l = new ArrayList<>();
        l.add(dataSet0());
        l.add(dataSet1());
        l.add(dataSet2());
        l.add(dataSet3());
        l.add(dataSet4(maps));
        l.add(dataSet5());
        l.add(dataSet6());
        l.add(dataSet7());
        return l;
    }

    /** 0: gems (Unit type 8, equipSlots[11]); SM socket bonus reads row level-1, columns 0..6. */
    static DataSet dataSet0() {
        // Ten int columns and one string column (name). Each row is therefore written as its name
        // followed by ten ints in column order.
        DataSet d = new DataSet("b0:I", "b1:I", "b2:I", "b3:I", "b4:I", "b5:I", "b6:I", "b7:I",
                "level:I", "name:S", "group:I");
        // Row i holds i + 1 in b0 to b6, 0 in b7, and level i + 1. For example, level 3 is row 2,
        // with 3 in each stat. Only row 10 gets a different name.
        for (int i = 0; i < 11; i++) {
            int b = i + 1;
            d.row(b, b, b, b, b, b, b, 0, i + 1, i == 10 ? "\u0110\u00e1 may m\u1eafn" : "\u0110\u00e1 qu\u00fd c\u1ea5p " + (i + 1), 0);
        }
        return d;
    }

    /** 1: 21 hero level titles (read after loading a save): c0 label, c1 byte id, c2 text. */
    static DataSet dataSet1() {
        DataSet d = new DataSet("label:S", "id:I", "text:S");
        // One row per title; the id column counts from 0.
        for (int i = 0; i < 21; i++) {
            d.row("B\u1eadc " + (i + 1), i, "K\u1ef9 n\u0103ng b\u1eadc " + (i + 1));
        }
        return d;
    }

    /** 2: consumables (Unit type 7, petSlots[20]): c1 subtype, c2 value (hp), c3 icon, c4 price/10,
     *  c5 description, c6 shop group; c0 name. Subtype 7 = potion (used from the bag, +hp =
     *  value), 8 = town scroll (row 2, goes to map 52), 10 = stat reset,
     *  11 = soul, 12 = key. */
    static DataSet dataSet2() {
        // Rows 0 to 4 are the shop items (shop column 1), and their positions are their row
        // numbers, so the scroll stays at row 2.
        DataSet d = new DataSet("name:S", "sub:I", "value:I", "icon:I", "price:I", "text:S", "shop:I");
        d.row("B\u00ecnh m\u00e1u nh\u1ecf", 7, 50, 0, 5, "H\u1ed3i 50 m\u00e1u", 1);
        d.row("B\u00ecnh m\u00e1u l\u1edbn", 7, 200, 1, 15, "H\u1ed3i 200 m\u00e1u", 1);
        d.row("Cu\u1ed9n d\u1ecbch chuy\u1ec3n", 8, 0, 2, 20, "V\u1ec1 Th\u00e0nh \u0110\u00f4ng", 1);
        // bought, not kept (ScreenManager.tradeItem): 10 resets the points, 11 adds its price
        // column as soul (10 soul for 100 gold; a skill tier's first level costs 100 soul)
        d.row("N\u01b0\u1edbc t\u1ea9y \u0111i\u1ec3m", 10, 0, 3, 10, "Tr\u1ea3 l\u1ea1i c\u00e1c \u0111i\u1ec3m \u0111\u00e3 c\u1ed9ng", 1);
        d.row("Linh h\u1ed3n", 11, 0, 4, 10, "Th\u00eam 10 linh h\u1ed3n", 1);
        // Rows 5 to 19 are filler potions outside the shop, with value 10 * i and price i, giving
        // 20 rows in all. For example, row 5 restores 50 at price 5.
        for (int i = 5; i < 20; i++) {
            d.row("Thu\u1ed1c " + i, 7, 10 * i, 0, i, "H\u1ed3i " + 10 * i + " m\u00e1u", 0);
        }
        return d;
    }

    /** 3: monster levels, row = level 0..99: c1 tier, c2 step, c3 sight/10, c4 respawn, c5 drops.
     *  Drops: gold, consumable, 4 items, gem, kind-6 item (100 = none), 2 unused. */
    static DataSet dataSet3() {
        DataSet d = new DataSet("unused:I", "tier:I", "step:I", "sight:I", "respawn:I", "drops:S");
        // 100 rows that differ only in the tier column, which equals the level. Every level has
        // step 2, sight 8, respawn 5 and the same drop string.
        for (int lv = 0; lv < 100; lv++) {
            d.row(0, lv, 2, 8, 5, "5/0/0/1/2/3/0/100/0/0");
        }
        return d;
    }

    /** 4: the 54 tasks. Unused rows use map id 127 and "0" conditions. */
    static DataSet dataSet4(List<MapDef> maps) {
        // 8 string columns and 12 int columns. Each row is written with its strings first and its
        // ints after, per DataSet.bytes.
        DataSet d = new DataSet("map:I", "name:S", "text:S", "level:I", "c4:I", "type:I",
                "target:I", "count:I", "c8:I", "c9:I", "gold:I", "exp:I", "c12:S", "onAccept:S",
                "onDone:S", "onComplete:S", "acceptIf:S", "completeIf:S", "flagValue:I", "category:I");
        // Indexed by Task.row. A row outside 0 to 53 throws here. Two tasks with the same row keep
        // the one reached last, by map order and then add order.
        Task[] rows = new Task[54];
        for (MapDef m : maps) {
            for (Task t : m.tasks) {
                rows[t.row] = t;
            }
        }
        // All 54 rows are written whether used or not, so a row number always points to the same
        // record.
        for (int i = 0; i < 54; i++) {
            Task t = rows[i];
            if (t == null) {
                // An empty row has map 127, empty name and text, "0" in every string column, flag
                // 0 and category 36.
                d.row(127, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "0", "0", "0", "0", "0", "0", 0, 36);
            } else {
                // c12 and onAccept are always "0", flagValue is 1, and the category is the row
                // number. The conditions come from accept() and complete().
                d.row(t.map, t.name, t.text, 0, 0, t.type, t.target, t.count, 0, 0, t.gold, t.exp,
                        "0", "0", t.onDone, t.onComplete, t.acceptIf, t.completeIf, 1, t.row);
            }
        }
        return d;
    }

    /** 5: items (Unit types 0-5, itemSlots[300]): c1 kind/slot, c2 level, c3-c10 the 8 stats,
     *  c11 price/10, c12 shop group, c13 icon, c15 sockets-1; c0 name, c14 description. */
    static DataSet dataSet5() {
        DataSet d = new DataSet("name:S", "kind:I", "level:I", "s0:I", "s1:I", "s2:I", "s3:I",
                "s4:I", "s5:I", "s6:I", "s7:I", "price:I", "shop:I", "icon:I", "text:S", "slots:I");
        String[] kinds = {"Ki\u1ebfm", "\u00c1o gi\u00e1p", "M\u0169", "Gi\u00e0y", "Nh\u1eabn", "D\u00e2y chuy\u1ec1n"};
        // Rows cycle through the six kinds. For example, i = 13 gives kind 1, tier 13 / 6 + 1 = 3,
        // price 30, and 3 in s0 and s1. Only rows 0 to 5, the tier 1 piece of each kind, are in
        // the shop.
        for (int i = 0; i < 300; i++) {
            int kind = i % 6;
            int tier = i / 6 + 1;
            int shop = i < 6 ? 1 : 0;
            d.row(kinds[kind] + " " + tier, kind, tier, tier, tier, 0, 0, 0, 0, 0, 0,
                    10 * tier, shop, kind, "Trang b\u1ecb c\u1ea5p " + tier, 0);
        }
        return d;
    }

    /** 6: kind-6 items (Unit type 6, skillSlots[60]): c1 icon, c3 group; c0 name, c2 text. */
    static DataSet dataSet6() {
        DataSet d = new DataSet("name:S", "icon:I", "text:S", "group:I");
        // 60 rows whose icon equals the row index; only row ITEM_HERB gets its own name and text.
        for (int i = 0; i < 60; i++) {
            if (i == ITEM_HERB) {
                d.row("Th\u1ea3o d\u01b0\u1ee3c", i, "C\u00e2y thu\u1ed1c qu\u00fd m\u1ecdc trong r\u1eebng", 0);
            } else {
                d.row("Nguy\u00ean li\u1ec7u " + i, i, "Nguy\u00ean li\u1ec7u", 0);
            }
        }
        return d;
    }

    /** 7: world-map position per map id, 53 rows: c1 x, c2 y (units of 13 px). */
    static DataSet dataSet7() {
        DataSet d = new DataSet("name:S", "x:I", "y:I");
        for (int i = 0; i < MAP_COUNT; i++) {
            // Places maps 13 to a line, three units apart: map 5 at (6,2), map 52 at (1,14).
            d.row("V\u00f9ng " + i, i % 13 + 1, i / 13 * 3 + 2);
        }
        return d;
    }

    // ------------------------------------------------------------------------------------------
    // main: build and write
    // ------------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        // Without an argument the files go to target/classes. A missing directory is created, and
        // a failed mkdirs stops the run before any file is written.
        File dir = new File(args.length > 0 ? args[0] : "target/classes");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // names must exist before globalScript, which writes into the same list, and the header
        // writes it only after that call.
        List<String> names = names();
        Script global = globalScript(names);    // appends its texts to names
        // Built once, so the cell numbers baked into task strings come from the same tables that
        // the resmap files write.
        List<MapDef> maps = maps();

        // image bank 0
        write(dir, "0.ccp", bank(BANK0));

        // sprite sets
        for (int[] c : CHUNKS) {
            // The chunk index names the file. The hero gets 96 sequences, so sequence numbers up
            // to 91 exist.
            int seqs = c[0] == CH_HERO ? HERO_SEQUENCES : SEQUENCES;
            write(dir, c[0] + ".h", spriteSet(c[1], c[2], seqs).bytes());
        }

        // UI chunks, concatenated; offsets go to section [4]
        Bin ui = new Bin();
        // Each offset is the number of bytes already written, so entry i is where chunk i starts
        // in resUI.bin. All chunks are identical, so the offsets start at 0 and grow in equal
        // steps.
        int[] uiOffsets = new int[UI_COUNT];
        for (int i = 0; i < UI_COUNT; i++) {
            uiOffsets[i] = ui.size();
            ui.raw(uiChunk().bytes());
        }
        write(dir, "resUI.bin", ui.toBytes());

        // data sets, concatenated; offsets go to section [1]
        List<DataSet> sets = dataSets(maps);
        Bin ds = new Bin();
        // Same scheme for the data sets: entry i is the start of set i in resDataSets.bin.
        int[] dsOffsets = new int[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            dsOffsets[i] = ds.size();
            ds.raw(sets.get(i).bytes());
        }
        write(dir, "resDataSets.bin", ds.toBytes());

        // maps
        for (MapDef m : maps) {
            // A map whose id is too large throws here, and the files written before it stay on
            // disk.
            if (m.id >= MAP_COUNT) {
                throw new IllegalStateException("map id " + m.id + " >= MAP_COUNT");
            }
            write(dir, "resmap" + m.id + ".bin", m.bytes());
        }

        // global header
        int[] mapSection = new int[MAP_COUNT];
        // Sections [5] and [6] just hold 0 to n - 1; their lengths set the number of map ids and
        // chunk slots.
        for (int i = 0; i < MAP_COUNT; i++) {
            mapSection[i] = i;
        }
        int[] chunkSection = new int[CHUNK_SLOTS];
        for (int i = 0; i < CHUNK_SLOTS; i++) {
            chunkSection[i] = i;
        }
        int[][] sections = {
            {0},                            // [0] unused
            dsOffsets,                      // [1] data-set offsets in resDataSets.bin
            {},                             // [2] resFiles.bin offsets: none (never opened)
            {0, BANK0.length},              // [3] image banks: {unused, image count} per bank
            uiOffsets,                      // [4] UI-chunk offsets in resUI.bin
            mapSection,                     // [5] one entry per map id
            chunkSection,                   // [6] one entry per sprite-set chunk slot
        };
        Bin h = new Bin();
        // Seven sections give 7 << 24 = 117440512, with the low three bytes left 0.
        h.s4(sections.length << 24);        // top byte: section count
        h.s2(1);                            // headerShort (ignored)
        for (int[] s : sections) {
            // Each section is an s2 count followed by s4 values, so section [2] is a lone count of
            // 0.
            h.ints(s);
        }
        h.utf("ResGen");                    // ignored
        // An s2 count, then one writeUTF per text. A text longer than 65535 encoded bytes throws.
        h.strings(names.toArray(new String[0]));
        global.writeInline(h);              // s2 n; s4[n]; s2[n]
        short[] rects = new short[RECTS.length * 4];
        // Flattened in order, four shorts per rect, so rect r starts at index 4r. The rect numbers
        // in sprite cells depend on this order.
        for (int i = 0; i < RECTS.length; i++) {
            System.arraycopy(RECTS[i], 0, rects, i * 4, 4);
        }
        h.shorts(rects);                    // sizeTable
        h.shorts(CELL_TABLE);               // cellTable
        int[] tiles = new int[TILE_IMAGES.length];
        for (int i = 0; i < tiles.length; i++) {
            // Produces 16, 32 and 48 (floor, wall, exit), indexed by tile value minus one.
            tiles[i] = imageId(0, TILE_IMAGES[i], 0);
        }
        h.ints(tiles);                      // intTable
        // Written last because it carries the offsets of resUI.bin and resDataSets.bin measured
        // above.
        write(dir, "res.png", h.toBytes());

        write(dir, "0.mid", midi());
        // The title image is a 32 by 16 transparent PNG; the three page images are opaque 96 by
        // 224.
        write(dir, "recommand.png", png(32, 16, 0x00000000));
        for (int i = 0; i < 3; i++) {
            write(dir, "game" + i + ".png", png(96, 224, 0xFF3050C0));   // more-games page images
        }
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Creates or truncates the file, and try-with-resources closes it even when the write
        // throws.
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Encodings
    // ------------------------------------------------------------------------------------------

    /** UI/sprite part: bit 31 indirect, sprite index << 22, x and y biased by 1024. */
    static int part(int spriteIdx, int x, int y) {
        // Example: part(0, 0, 0) = 1024 << 11 | 1024 = 2098176. x and y have 11 bits each, so
        // offsets from -1024 to 1023 fit. The sprite index starts at bit 22.
        return spriteIdx << 22 | (x + 1024) << 11 | (y + 1024);
    }

    /** Sequence entry: cell index << 22, x and y biased by 1024. */
    static int seqEntry(int cell, int x, int y) {
        // Same bit layout as part(), with the cell index in place of the sprite index.
        return cell << 22 | (x + 1024) << 11 | (y + 1024);
    }

    /** Big-endian writer; every count written here is checked against what the reader allows. */
    static final class Bin {
        /**
         * out writes straight into buf, so size() counts every byte written so far; main relies on
         * that for offsets.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buf);

        int size() { return buf.size(); }
        byte[] toBytes() { return buf.toByteArray(); }

        Bin u1(int v) {
            // Accepts both the signed and the unsigned form; writeByte keeps the low 8 bits, so -1
            // and 255 write the same byte.
            check(v >= -128 && v <= 255, "byte " + v);
            try { out.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        Bin s2(int v) {
            // As with u1, -1 and 65535 both write FFFF.
            check(v >= -32768 && v <= 65535, "short " + v);
            try { out.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        Bin s4(int v) {
            // No range check: any int is written as four bytes, including negative packed words.
            try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        Bin utf(String s) {
            // Writes a 2-byte length first. Text over 65535 encoded bytes throws
            // UTFDataFormatException, which is rethrown unchecked like every other write here.
            try { out.writeUTF(s); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        Bin raw(byte[] b) {
            // No length prefix. Callers that need one write it themselves, as bank() and
            // pngChunk() do.
            try { out.write(b); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        /** readArray(in, 0, int): s2 count prefix, then the values; empty = one s2 0 (read as null). */
        Bin ints(int[] v) {
            count(v.length);
            for (int x : v) s4(x);
            return this;
        }
        Bin shorts(short[] v) {
            count(v.length);
            for (short x : v) s2(x);
            return this;
        }
        Bin strings(String[] v) {
            count(v.length);
            for (String x : v) utf(x);
            return this;
        }
        Bin count(int n) {
            // Counts are capped at 32767 so they stay non-negative when read back as shorts.
            check(n >= 0 && n <= 32767, "count " + n);
            return s2(n);
        }
    }

    /**
     * Every format rule ends the run with IllegalStateException and the named value, so no file is
     * written with a field that overflowed its bits.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("bad value: " + what);
        }
    }

    // ------------------------------------------------------------------------------------------
    // AnimationData (version 0 = UI chunk, version 1 = sprite set)
    // ------------------------------------------------------------------------------------------

    static final class Anim {
        /**
         * bytes() branches on version for the draw-command count, the rect lists, the layout word
         * and the sequence table.
         */
        final int version;
        final List<Integer> spriteIds = new ArrayList<>();
        /**
         * cellParts, cellFlags and cellRects are parallel: cell() appends to all three, so index c
         * describes one cell in each.
         */
        final List<int[]> cellParts = new ArrayList<>();
        final List<Integer> cellFlags = new ArrayList<>();
        final List<short[]> cellRects = new ArrayList<>();
        int layout;                                     // version 1 only
        final List<int[]> sequences = new ArrayList<>(); // version 0: exactly one

        Anim(int version) { this.version = version; }

        void cell(int[] parts, int flags, short[] rects) {
            cellParts.add(parts);
            cellFlags.add(flags);
            cellRects.add(rects);
        }

        byte[] bytes() {
            Bin b = new Bin();
            // count-0 trap: a count read by the caller and passed to readArray must be > 0
            check(!spriteIds.isEmpty(), "sprite ids");
            // Sprite ids are written as an s2 count plus s4 ids, after the check above rules out a
            // zero count.
            b.count(spriteIds.size());
            for (int id : spriteIds) b.s4(id);
            // Only version 0 has the draw-command list, which is written empty.
            if (version == 0) {
                b.count(0);                             // no DrawCommand elements
            }
            b.count(cellParts.size());
            for (int c = 0; c < cellParts.size(); c++) {
                int[] parts = cellParts.get(c);
                check(parts.length > 0, "parts of cell " + c);
                b.count(parts.length);
                for (int p : parts) b.s4(p);
                int flags = cellFlags.get(c);
                b.u1(flags);
                // Bit 0 of the flags decides whether a rect-index list follows, and only in
                // version 1.
                if (version == 1 && (flags & 1) != 0) {
                    b.shorts(cellRects.get(c));         // rect indices into sizeTable
                }
                check(version == 1 || (flags & 2) == 0, "UI extra tables not supported");
            }
            if (version == 1) {
                // The layout word comes before the sequence table and exists only in version 1.
                b.s4(layout);
                b.count(sequences.size());
                for (int[] s : sequences) {
                    check(s.length > 0, "empty sequence");
                    // Each sequence carries its own s2 length prefix, so sequences may differ in
                    // length.
                    b.ints(s);
                }
            } else {
                check(sequences.size() == 1 && sequences.get(0).length > 0, "UI sequence");
                b.ints(sequences.get(0));
            }
            return b.toBytes();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Data set: column descriptors are typed; string slot<<8, whole-int 0x20000001 | slot<<8
    // ------------------------------------------------------------------------------------------

    static final class DataSet {
        final String[] colNames;
        final boolean[] isString;
        final int[] slot;
        int nStrings, nInts;
        final List<Object[]> rows = new ArrayList<>();

        DataSet(String... cols) {
            // Each descriptor has the form name:type. "S" means string and anything else means
            // int; a descriptor without ':' throws. Strings and ints are numbered separately, so
            // label:S, id:I, text:S get slots 0, 0 and 1.
            check(cols.length > 0, "a data set needs at least one column");
            colNames = new String[cols.length];
            isString = new boolean[cols.length];
            slot = new int[cols.length];
            for (int i = 0; i < cols.length; i++) {
                String[] p = cols[i].split(":");
                colNames[i] = p[0];
                isString[i] = p[1].equals("S");
                slot[i] = isString[i] ? nStrings++ : nInts++;
            }
        }

        void row(Object... v) {
            // Values must be exactly String or Integer. A long or short value boxes to another
            // type and fails the type check.
            check(v.length == colNames.length, "row width " + v.length + " != " + colNames.length);
            for (int i = 0; i < v.length; i++) {
                check(isString[i] ? v[i] instanceof String : v[i] instanceof Integer,
                        "column " + colNames[i] + " type");
            }
            rows.add(v);
        }

        byte[] bytes() {
            Bin b = new Bin();
            b.count(colNames.length);                   // F (> 0)
            b.count(rows.size());                       // R
            for (String n : colNames) b.utf(n);
            for (int i = 0; i < colNames.length; i++) {
                // For label:S, id:I, text:S the descriptors are 0, 0x20000001 and 1 << 8 = 256.
                b.s4(isString[i] ? slot[i] << 8 : 0x20000001 | slot[i] << 8);
            }
            b.count(nStrings);
            b.count(nInts);
            // Each row writes all its string columns first, then all its int columns, each group
            // in column order; the slot numbers give the positions within each group.
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) if (isString[i]) b.utf((String) r[i]);
                for (int i = 0; i < r.length; i++) if (!isString[i]) b.s4((Integer) r[i]);
            }
            return b.toBytes();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Scripts: command int + header short per entry
    // header = phase << 12 | required state << 8 | opcode; state 0 = any
    // ------------------------------------------------------------------------------------------

    static final class Script {
        /**
         * cmds and hdrs stay parallel: add() appends one of each, and writeInline writes all
         * commands before all headers.
         */
        final List<Integer> cmds = new ArrayList<>();
        final List<Integer> hdrs = new ArrayList<>();
        /**
         * Each script has its own list except the global one, which shares names, so text indices
         * are local to the table the script is written as.
         */
        final List<String> texts;
        /** Set by MapDef.actor: this script's cell index, used by cellWrite with index -1. */
        int selfIndex = -1;

        Script() { this(new ArrayList<>()); }
        Script(List<String> texts) { this.texts = texts; }

        int text(String s) {
            // Reuses the index of an equal text, so a repeated line uses no new slot. The limit of
            // 127 matches the 7 bits (21 to 27) the dialog command gives the index.
            int i = texts.indexOf(s);
            if (i < 0) {
                texts.add(s);
                i = texts.size() - 1;
            }
            check(i <= 127, "text index " + i);
            return i;
        }

        Script add(int phase, int req, int op, int c) {
            // Phase and state take 4 bits each, and op takes the low byte. Example: phase 4, state
            // 1, op 0 gives 4 << 12 | 1 << 8 = 16640.
            check(phase >= 0 && phase <= 15 && req >= 0 && req <= 15, "phase/state");
            cmds.add(c);
            hdrs.add(phase << 12 | req << 8 | op);
            return this;
        }

        /** op 0: dialog; each line one page ("Name:text"); type 7 = yes/no "Question\nYes\nNo";
         *  mode 2 turns the actor to the hero. */
        Script dialog(int phase, int req, int type, int mode, String text) {
            // Type from bit 28, text index in bits 21 to 27, mode from bit 18. Type 7 sets bits 28
            // to 30.
            return add(phase, req, 0, type << 28 | text(text) << 21 | mode << 18);
        }

        /** op 1: map change to cell (x,y) with action state, direction and move type. */
        Script toMap(int phase, int req, int map, int x, int y, int state, int dir, int moveType) {
            // Map takes bits 26 to 31, and x + 1 and y + 1 take 7 bits each. Because of the +1, x,
            // y and state of -1 encode as 0.
            check(map < 64 && x + 1 < 128 && y + 1 < 128, "map target");
            return add(phase, req, 1, map << 26 | (x + 1) << 19 | (y + 1) << 12 | (state + 1) << 5
                    | dir << 3 | moveType);
        }

        /** op 3: write cell value; index -1 = this script's own cell (filled in by MapDef). */
        Script cellWrite(int phase, int req, int group, int index, int value) {
            // Index -1 is masked to 255, which bindSelf recognises; value takes the low 4 bits.
            // cellWrite(3, 0, 5, -1, 2) gives 20480 | 4080 | 2 = 24562, and binding to table 1
            // turns it into 20498.
            return add(phase, req, 3, group << 12 | (index & 255) << 4 | value);
        }

        /** op 4, effect 3: actor id (0 = the script's actor) walks the found path to cell (x,y),
         *  stopping within reach cells; wait holds the script until it arrives. */
        Script pathMove(int phase, int req, int id, int x, int y, int reach, boolean wait) {
            // Effect 3 sits in bits 29 to 31, wait in bit 28, id in bits 21 to 27, x + 1 and y + 1
            // in two 7-bit fields, and reach in the low 7 bits.
            return add(phase, req, 4, 3 << 29 | (wait ? 1 : 0) << 28 | id << 21 | (x + 1) << 14
                    | (y + 1) << 7 | reach);
        }

        /** op 5: actor op (executeOp); a and b are stored +1. */
        Script actorOp(int phase, int req, int op, int id, int a, int b, int c) {
            // op in bits 28 to 31, id in bits 21 to 27, a + 1 and b + 1 in 7 bits each, and c in
            // the low 7 bits.
            return add(phase, req, 5, op << 28 | id << 21 | (a + 1) << 14 | (b + 1) << 7 | c);
        }

        /** op 5/8 with C = 10: hero.addItem(item, kind) (id 0 = the script's actor). */
        Script giveItem(int phase, int req, int item, int kind) {
            // Item and kind travel in a and b, so they also receive the +1 that actorOp adds.
            return actorOp(phase, req, 8, 0, item, kind, 10);
        }

        /** op 10: game op (runGameOp), fields not biased. */
        Script game(int phase, int req, int op, int n, int a, int b, int c) {
            // An op of 8 or more sets the sign bit, for example op 10 gives 0xA0000000; s4 writes
            // the int unchanged.
            return add(phase, req, 10, op << 28 | n << 21 | a << 14 | b << 7 | c);
        }

        /** op 13, move 0: the camera pans to cell (x,y) at speed px a frame; wait holds the
         *  script until it is there. */
        Script cameraTo(int phase, int req, int x, int y, int speed, boolean wait) {
            check(x < 128 && y < 128 && speed < 128, "camera target");
            // x, y and speed take 7 bits each, which the check enforces. Move 0 leaves bit 29
            // clear.
            return add(phase, req, 13, (wait ? 1 : 0) << 28 | x << 21 | y << 14 | speed << 7);
        }

        /** op 13, move 1: the camera follows actor id again (1 = the hero) at its walk step. */
        Script cameraFollow(int phase, int req, int id, boolean wait) {
            // Move 1 is bit 29; x, y and speed stay 0.
            return add(phase, req, 13, 1 << 29 | (wait ? 1 : 0) << 28 | id << 21);
        }

        /** op 14: the hero walks the way he faces, speed px a tick for ticks ticks (speed 7 is
         *  taken: it hides the script's actor); wait holds the script until he stops. */
        Script heroWalk(int phase, int req, int speed, int ticks, boolean wait) {
            check(speed != 7 && speed < 32 && ticks < 32, "hero walk");
            // Speed in bits 15 to 19, ticks in bits 10 to 14, wait in bit 7.
            return add(phase, req, 14, speed << 15 | ticks << 10 | (wait ? 1 : 0) << 7);
        }

        /** Fills every cellWrite with index -1 (stored as 255) with k. */
        void bindSelf(int k) {
            selfIndex = k;
            for (int i = 0; i < cmds.size(); i++) {
                // Header low byte 3 marks a cellWrite, and index bits 4 to 11 equal to 255 mark
                // the placeholder. An explicit index is left as it is.
                if ((hdrs.get(i) & 255) == 3 && (cmds.get(i) >> 4 & 255) == 255) {
                    // The mask clears the 8 index bits before k is put in; cell()'s limit of 127
                    // keeps k inside them.
                    cmds.set(i, cmds.get(i) & ~(255 << 4) | k << 4);
                }
            }
        }

        /** Header form: s2 n; if n > 0: s4[n] commands, s2[n] headers (no prefixes). */
        void writeInline(Bin b) {
            // The count is written even when it is 0, and nothing follows it in that case.
            b.count(cmds.size());
            for (int c : cmds) b.s4(c);
            for (int h : hdrs) b.s2(h);
        }

        /** Map form: readArray(prefix, String) texts, then the inline tables. */
        void writeWithTexts(Bin b) {
            // The texts come first, so the table's dialog indices refer to the list just written.
            b.strings(texts.toArray(new String[0]));
            writeInline(b);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Quest row (data set 4) built next to the map that owns it
    // ------------------------------------------------------------------------------------------

    static final class Task {
        final int row, map, type;
        final String name, text;
        int target, count, gold, exp;
        /**
         * Every condition and cell-write string defaults to "0", so a task without accept(),
         * complete(), onDone() or onComplete() still writes valid strings.
         */
        String acceptIf = "0", completeIf = "0", onDone = "0", onComplete = "0";

        /** type: 0 collect kind-6 item, 1 instant, 2/3 kill counter (3 shows a notice), 4 touch. */
        Task(int row, int map, int type, String name, String text) {
            this.row = row; this.map = map; this.type = type; this.name = name; this.text = text;
        }
        /**
         * For kill tasks the id is an actor id (ID_WOLF); for collect tasks it is a data set 6 row
         * (ITEM_HERB). n is how many.
         */
        Task target(int id, int n) { target = id; count = n; return this; }
        /** Accepted after a touch script of actor k while its cell value is v. */
        Task accept(int k, int v) { acceptIf = "0\\" + k + "\\" + v; return this; }
        /** Completed after a touch script of actor k on map while its cell value is v. */
        Task complete(int map, int k, int v) { completeIf = map + "\\" + k + "\\" + v; return this; }
        /** Cell writes "map\cell\value" (space-separated) when the goal is reached (column 14). */
        Task onDone(String r) { onDone = r; return this; }
        /** Cell writes on completion (column 15). */
        Task onComplete(String r) { onComplete = r; return this; }
        /**
         * Gold and exp go to the gold and exp columns of data set 4.
         */
        Task reward(int g, int e) { gold = g; exp = e; return this; }
    }

    // ------------------------------------------------------------------------------------------
    // Map (resmapN.bin): orthogonal grid of 16x16 cells, byte layers
    // ------------------------------------------------------------------------------------------

    static final class MapDef {
        final int id, cols, rows;
        final String name;
        /**
         * Four byte layers indexed [y][x]. tile picks the image, actors holds template slot + 1,
         * code holds a table index, and walk holds the walk value.
         */
        final byte[][] tile, walk, code, actors;
        final List<Integer> objectTemplates = new ArrayList<>();
        /**
         * Per-map copies of the common lists; actor() appends new chunks to this map's list only.
         */
        final List<Integer> actorTemplates = new ArrayList<>();
        final Script mapScript = new Script();      // table 0 (kind 1)
        /**
         * The table at list position i has index i + 1.
         */
        final List<Script> cells = new ArrayList<>(); // tables 1..T (kind 2)
        final List<Task> tasks = new ArrayList<>();

        MapDef(int id, String name, int cols, int rows) {
            // Limited to 1 to 255 because bytes() writes cols and rows as single bytes.
            check(cols >= 1 && cols <= 255 && rows >= 1 && rows <= 255, "map size");
            this.id = id; this.name = name; this.cols = cols; this.rows = rows;
            tile = new byte[rows][cols];
            walk = new byte[rows][cols];
            code = new byte[rows][cols];
            actors = new byte[rows][cols];
            // Every cell starts as floor with walk 0; border(), wall() and exitTile() change cells
            // from there.
            for (byte[] r : tile) java.util.Arrays.fill(r, T_FLOOR);
            for (int c : COMMON_OBJECT_TEMPLATES) objectTemplates.add(c);
            for (int c : COMMON_ACTOR_TEMPLATES) actorTemplates.add(c);
        }

        /**
         * Marks the cell solid in the walk layer and shows the wall image.
         */
        void solid(int x, int y) { walk[y][x] = WALL; tile[y][x] = T_WALL; }

        void border() {
            // The corners are set twice, which has no effect beyond the first write.
            for (int x = 0; x < cols; x++) { solid(x, 0); solid(x, rows - 1); }
            for (int y = 0; y < rows; y++) { solid(0, y); solid(cols - 1, y); }
        }

        /** Solid cells along a horizontal or vertical line, ends included. */
        void wall(int x0, int y0, int x1, int y1) {
            // Fills the bounding rectangle of the two corners. With equal x or equal y this is a
            // line, in either coordinate order.
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) solid(x, y);
        }

        /** Adds a cell table and returns its index k (1..T). */
        int cell(Script s) {
            cells.add(s);
            // k is the size after adding, so the first table is 1 and no table gets 0, the value
            // the code layer holds everywhere else.
            int k = cells.size();
            check(k <= 127, "cell index");      // stats[8] is a byte; > 127 never fires
            // Binding right away makes any cellWrite with index -1 in this script target k.
            s.bindSelf(k);
            return k;
        }

        void exitTile(int x, int y, int k) {
            // Sets walk to 0 so the exit is passable even if a wall covered it.
            walk[y][x] = 0;
            tile[y][x] = T_EXIT;
            code[y][x] = (byte) k;
        }

        /** Places an actor of chunk `chunk` at (x,y) with its own script table; returns k. */
        int actor(int x, int y, int chunk, Script s) {
            // A chunk gets one slot per map: it is appended only when missing, and later actors of
            // the same chunk reuse that slot.
            int slot = actorTemplates.indexOf(chunk);
            if (slot < 0) {
                actorTemplates.add(chunk);
                slot = actorTemplates.size() - 1;
            }
            check(slot + 1 < 128, "actor slot");    // 7 low bits of the actor layer
            int k = cell(s);
            // Stores slot + 1, so slot 13 is written as 14 and 0 stays free for cells without an
            // actor.
            actors[y][x] = (byte) (slot + 1);
            // The code layer takes the actor's table index, the same layer exitTile uses.
            code[y][x] = (byte) k;
            return k;
        }

        byte[] bytes() {
            Bin b = new Bin();
            // Sections are written in order: name, region table, map script with texts, layout
            // bytes, tile offsets, the two binding lists, cell tables, size and layers.
            b.utf(name);
            // regionTable: preload every image of bank 0
            b.count(1);
            b.s2(0);
            b.count(BANK0.length);
            // Lists indices 0 to BANK0.length - 1, every image in bank 0.
            for (int i = 0; i < BANK0.length; i++) b.s2(i);
            mapScript.writeWithTexts(b);
            // layout: kind 0 (orthogonal), steps {16,0,16,0}, cell 16x16
            b.raw(new byte[] {0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 16, 16});
            // offsets: tile value t (1..) -> intTable[offsets[t-1]]
            b.count(TILE_IMAGES.length);
            // Identity offsets: tile value t reads intTable[t - 1].
            for (int i = 0; i < TILE_IMAGES.length; i++) b.s2(i);
            // bindings[0], bindings[1]: plain s2 count + shorts
            for (List<Integer> l : List.of(objectTemplates, actorTemplates)) {
                b.count(l.size());
                for (int c : l) {
                    // Stops the build if a binding names a chunk beyond the header's section [6].
                    check(c < CHUNK_SLOTS, "chunk " + c);
                    b.s2(c);
                }
            }
            b.count(cells.size());
            // Written in k order, so the k-th table after the count is table k.
            for (Script s : cells) s.writeWithTexts(b);
            b.u1(cols);
            b.u1(rows);
            byte[][][] layers = {tile, actors, code, walk};
            // Kinds 0, 2, 3 and 4 tag tile, actors, code and walk. Each layer's rows follow top to
            // bottom, with cols bytes each.
            int[] kinds = {0, 2, 3, 4};
            int[] bits = {0, 7, 0, 0};      // actor layer: template slot in the low 7 bits
            b.u1(layers.length);
            for (int i = 0; i < layers.length; i++) {
                b.u1(0);            // element type 0 = byte (callers cast to byte[][])
                b.u1(kinds[i]);
                b.u1(bits[i]);
                for (byte[] r : layers[i]) b.raw(r);
            }
            return b.toBytes();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Image bank file (.ccp), PNG and MIDI placeholders
    // ------------------------------------------------------------------------------------------

    /** flags 0 (no PLTE/tRNS); s2 size per image; depth 8, colour type 6; per image w, h, IDAT. */
    static byte[] bank(Img[] imgs) {
        Bin b = new Bin();
        // Flags 0, written before the size list.
        b.u1(0);
        byte[][] data = new byte[imgs.length][];
        for (int i = 0; i < imgs.length; i++) {
            data[i] = zlib(rgbaRows(imgs[i].w, imgs[i].h, imgs[i].argb));
            // The 4 covers the width and height shorts that precede each image's data; s2 caps
            // each entry at 65535.
            b.s2(4 + data[i].length);
        }
        // Bit depth 8 and colour type 6 are PNG's 8-bit RGBA, matching the four bytes per pixel
        // that rgbaRows produces.
        b.u1(8);
        b.u1(6);
        for (int i = 0; i < imgs.length; i++) {
            b.s2(imgs[i].w);
            b.s2(imgs[i].h);
            b.raw(data[i]);
        }
        return b.toBytes();
    }

    static byte[] rgbaRows(int w, int h, int argb) {
        // Each row is one filter byte plus 4 bytes per pixel, so a 16 by 16 image takes 16 * 65 =
        // 1040 bytes.
        byte[] raw = new byte[h * (1 + w * 4)];
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0;   // filter: none
            for (int x = 0; x < w; x++) {
                // Reorders ARGB into RGBA bytes: 0xFF2E5A2E becomes 2E 5A 2E FF.
                raw[p++] = (byte) (argb >> 16);
                raw[p++] = (byte) (argb >> 8);
                raw[p++] = (byte) argb;
                raw[p++] = (byte) (argb >>> 24);
            }
        }
        return raw;
    }

    static byte[] zlib(byte[] raw) {
        // Deflater's default output keeps the zlib header and checksum, which PNG image data
        // requires.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Drains the output in 4 KB pieces until finished() reports that all input fixed by
        // finish() has been compressed.
        while (!d.finished()) {
            o.write(buffer, 0, d.deflate(buffer));
        }
        // Releases the deflater's native resources once the output has been drained.
        d.end();
        return o.toByteArray();
    }

    static byte[] png(int w, int h, int argb) {
        Bin b = new Bin();
        // The fixed 8-byte PNG signature.
        b.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // 13 bytes: width, height, bit depth 8, colour type 6, then compression, filter and
        // interlace all 0.
        Bin ihdr = new Bin().s4(w).s4(h).u1(8).u1(6).u1(0).u1(0).u1(0);
        pngChunk(b, "IHDR", ihdr.toBytes());
        pngChunk(b, "IDAT", zlib(rgbaRows(w, h, argb)));
        pngChunk(b, "IEND", new byte[0]);
        return b.toBytes();
    }

    static void pngChunk(Bin b, String type, byte[] data) {
        byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The length counts the data only, and the CRC covers type plus data, as the PNG format
        // defines.
        b.s4(data.length).raw(t).raw(data).s4((int) crc.getValue());
    }

    /** Format 0, one track, 96 ticks per quarter: C E G C, a short arpeggio. */
    static byte[] midi() {
        // Each event is a delta time followed by the event. Every delta here fits one
        // variable-length byte (0 or 0x60 = 96, both below 128).
        Bin t = new Bin();
        t.raw(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});   // tempo 120 bpm
        t.raw(new byte[] {0, (byte) 0xC0, 0});                                  // piano
        int[] notes = {60, 64, 67, 72};
        for (int n : notes) {
            // Note on with velocity 0x60, followed by its note off one quarter later at this
            // division.
            t.raw(new byte[] {0, (byte) 0x90, (byte) n, 0x60});
            t.raw(new byte[] {0x60, (byte) 0x80, (byte) n, 0});                 // after 96 ticks
        }
        t.raw(new byte[] {0, (byte) 0xFF, 0x2F, 0});                            // end of track
        byte[] track = t.toBytes();
        Bin b = new Bin();
        // Header chunk of length 6: format 0, one track, 96 ticks per quarter. The track length is
        // taken from the finished track bytes.
        b.raw("MThd".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).s4(6).s2(0).s2(1).s2(96);
        b.raw("MTrk".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).s4(track.length).raw(track);
        return b.toBytes();
    }
}
