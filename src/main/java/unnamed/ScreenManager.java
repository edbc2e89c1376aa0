/*
 * Builds and drives the in-game menu screens with ids 0 to 10. Each call to update() runs one
 * phase. Phase 0 clears widgets and lets buildScreen append tag/panel pairs for screenId. Phase 1
 * sends input to the top MenuDialog on screenStack when one is open, or else to handleInput. Phase
 * 2 resets the selection fields and returns true. handleInput edits panels by position through
 * getPanel and findItem, and rewrites their command arrays in place so the change shows on the
 * next paint. The static fields pendingItem, selectedSlot, selectedIndex, pendingLevel and
 * currentPet keep the choice made when a MenuDialog is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All state and methods are static, so one set of screens exists at a time. setScreen and
 * openScreen only pick the id; the panels are built on the next update() call.
 */
public class ScreenManager {

    /** 面板列表，偶数下标是 Byte 类型，奇数下标是 Drawable。 */
    public static Vector widgets = new Vector();
    /** 当前 screen id */
    public static byte screenId = 0;
    /** 对话框栈深度 */
    public static int stackDepth = 0;
    /** 对话框栈 */
    public static Vector screenStack = new Vector();
    /**
     * Set when menu option 2 on screen 6 opens the payment screen. While it is true, the exit key
     * on screen 10 returns to screen 6 and clears the flag, instead of closing the screens through
     * phase 2.
     */
    public static boolean confirmPending = false;
    public static String[] slotNames = new String[3];
    public static String[] statNames = new String[]{"HP", "tấn công mạnh mẽ", "áo giáp", "đánh mạnh", "chí mạng", "cấp", "linh hồn", "thể lực", "sức mạnh", "nhanh nhẹn", "》Điểm"};
    /** 三个宠物动作 */
    public static String[] petActions = new String[]{"thú cưng", "giải phóng", "lấy lại"};
    /** 三种物品类型 */
    public static String[] itemTypeNames = new String[]{"thiết bị", "đá quý", "dụng cụ"};
    /** 六个装备槽名 */
    public static String[] slotLabels = new String[6];
    /** 装备属性值文本 */
    public static String[][] statValues = new String[11][11];
    /**
     * Number of skill entries in each of the three skill groups. rebuildSkillPanel builds
     * counts[group] entries. handleInput uses it as the upper bound of the selected index on
     * screen 2, so a cursor at or past it shows no text.
     */
    public static final byte[] counts = new byte[]{9, 6, 6};
    /**
     * First tierLevels and costTable index of each group. Adding counts gives the next start (0 +
     * 9 = 9, 9 + 6 = 15), so groups cover tiers 0..8, 9..14 and 15..20. Skill i of group g is tier
     * i + groupStart[g].
     */
    public static final byte[] groupStart = new byte[]{0, 9, 15};
    /**
     * Offset into skillNames for each group: one name row per tier, so it equals groupStart.
     */
    public static final byte[] groupBase = new byte[]{0, 9, 15};
    /**
     * Current skill group on screen 2, from 0 to 2. It is set from the tab cursor, or stepped by
     * left/right at the edge column of the skill grid and clamped there. buildScreen resets it to
     * 0.
     */
    public static byte group = 0;
    /** mapPositions[i][0]=x, [1]=y */
    public static short[][] mapPositions = new short[53][2];
    /** mapLabels[i][0]=地图名 */
    public static String[][] mapLabels = new String[53][2];
    /**
     * Map cursor on screen 4. It starts at GameScreen.pendingMapId on each build and moves to the
     * index findNeighbor returns. It indexes mapPositions and mapLabels, so it must stay within
     * 0..52.
     */
    public static int selectedMapIndex = 0;
    public static boolean mapReady = false;
    /**
     * The Unit chosen on the shop screen just before the buy dialog (77) or sell dialog (78) is
     * shown. It comes from lastQuery for a buy and from the item grid's list for a sell.
     */
    public static Unit pendingItem;
    /**
     * Index returned by confirmSelection on the shop screen, kept with pendingItem. Phase 2 and
     * the save exit reset it to 0.
     */
    public static int selectedIndex;
    /**
     * Equip slot or list index chosen on screen 1, recorded before a dialog opens. refreshPetEquip
     * reads hero.items at this index, so it must name an existing unit when sockets are filled.
     */
    public static int selectedSlot = 0;
    /**
     * Selected entry in the skill grid of screen 2. It is set to 0 on each build and whenever the
     * group changes, and is updated after each cursor move that leaves a valid selection.
     */
    public static int selectedEntry = 0;
    /**
     * Unit picked on the unit bar (menu 5) of screen 1. Its links length bounds the loops that
     * hide socket icons, so it must be set before the overlay panels are closed.
     */
    public static Unit currentPet;
    /**
     * values[8] of the last category-8 item shown by updateItemDetails. refreshPetEquip uses it as
     * the new socket link, as row pendingLevel - 1 of the bonus table, and as gem id pendingLevel
     * - 1 to consume. A value of 0 would give row -1.
     */
    public static int pendingLevel = 0;
    /** phase=0 构建, phase=1 交互, phase=2 退出 */
    public static byte phase = 0;
    /**
     * Reset to 0 on each build, on exit and on the save exit. Nothing in this class reads it.
     */
    public static byte tickCount = 0;
    /** 关闭标志 */
    public static boolean closed = false;
    /**
     * One String[2] per task whose state is 1 or 2, rebuilt on each build of screen 3. Element [0]
     * is the task name, with a progress or finished suffix added for types 2 and 3. The quest keys
     * show it as the detail text.
     */
    static Vector questLog = new Vector();
    static Vector questTexts = new Vector();
    /**
     * Ten-slot copy of questTexts that the quest grid rows take through setTexts. Row i shows
     * element i. Its length of 10 also fixes the quest grid at 10 rows.
     */
    static String[] questTextArray = new String[10];
    /**
     * Offsets of the six slot icons on screen 1. The icon sits at x = [0] and y = 60 + [1] + 2.
     * Even slots use x 44 or 19 and odd slots use x 176 or 201, so the left and right columns
     * alternate. For example, slot 3 is at (201, 85).
     */
    public static final short[][] slotPositions = new short[][]{{44, 0}, {176, 0}, {19, 23}, {201, 23}, {44, 46}, {176, 46}};
    /**
     * Frame offsets for each slot, applied with addRepeatedSprite.
     */
    public static final short[][] slotOffsets = new short[][]{{18, 25}, {18, -12}, {40, 25}, {40, -36}, {18, 25}, {18, -12}};
    /**
     * True while the shop's product grid (menu 1) has focus, and false while its item grid (menu
     * 3) has it. Focus on the type bar leaves the value unchanged.
     */
    public static boolean inventoryMode;
    public static String[] labels;
    public static String[][] tableRows;
    /**
     * Cursor row given to the main panel on the next build of screen 0. Closing a screen stores
     * screenId - 1, so closing screen 3 leaves 2 here. Opening the payment screen from the menu
     * stores 0.
     */
    public static byte previousScreen;
    /**
     * Cursor column for the same restore. Each path that sets previousScreen sets this to 0.
     */
    public static byte previousSubIndex;
    /**
     * Menu id of the shop panel that last had focus. It starts at -1, so the first focused panel
     * differs from it and both previews are filled once. After that, the previews are refilled
     * only when focus moves to a different panel.
     */
    static int lastMode = -1;
    /**
     * Set by each build of screen 1 and by up/down on its tab bar or item grid. When the item grid
     * (menu 3) is focused and this is set, the detail text and stat deltas for its selection are
     * refreshed once, and the flag is cleared.
     */
    protected static boolean refreshPending = false;

    // ---- 栈操作 ----

    /**
     * 将一个 entry 压入 screen 栈，并设置其 selected 索引为当前栈深度。
     */
    public static void pushScreen(MenuDialog entry) {
        // The dialog's selected index is set to its position in the stack, so
        // screenStack.elementAt(stackDepth - 1) is always the newest dialog. update and
        // paintCurrent read only that top element.
        screenStack.addElement(entry);
        entry.setSelected(stackDepth);
        stackDepth++;
    }

    /**
     * 传入 -1 表示清空整个 screen 栈，
     * 传入正整数则移除下标 index - 1 处的元素并递减深度。
     */
    public static void popScreens(int index) {
        // Passing -1 clears the whole stack. A positive index is treated as 1-based, so
        // popScreens(stackDepth) removes the top dialog. An index of 0 or below -1 changes
        // nothing.
        if (index == -1) {
            if (screenStack != null) {
                screenStack.removeAllElements();
            }
            stackDepth = 0;
        } else if (index > 0) {
            // removeElementAt throws if index - 1 is outside the vector. The depth counter is
            // lowered only after the removal succeeds.
            screenStack.removeElementAt(index - 1);
            stackDepth--;
        }
    }

    // ---- Screen 状态 ----

    /**
     * 设置 screen id 并让 GameScreen 进入状态 8。
     */
    public static void openScreen(byte screen) {
        // Returning to phase 0 makes the next update() discard the old panels and build this
        // screen.
        phase = 0;
        screenId = screen;
        // Game state 8 is pushed, which is the state this manager is driven from. Use setScreen
        // instead when already inside the screens, because openScreen pushes the state again.
        GameScreen.pushState((byte) 8);
    }

    /**
     * 设置当前 screen id，并回到构建阶段。
     */
    public static void setScreen(byte screen) {
        // Used to switch between screens that are already open. No game state is pushed; the new
        // screen's panels are built on the next update().
        phase = 0;
        screenId = screen;
    }

    // ---- screen 构建 ----

    private static void buildScreen(byte screenId) {
        // Both offsets stay 0. They are kept as addends in the coordinates below, so a whole
        // layout could be shifted by changing them here.
        int xOffset = 0;
        int yOffset = 0;
        tickCount = 0;
        switch (screenId) {
            case 0: {
                // screen 0: 玩家信息
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                // On every screen the first panel added is getPanel(0), and later panels follow in
                // the order they are appended to widgets. handleInput addresses panels by this
                // order, not by menu id.
                mainMenu.setGrid(7, 2, 7, 2, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 150, 24, 0);
                // Disabled entries are display-only. Inside a panel, findItem addresses them by
                // the order they were added.
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                // 角色/金钱展示
                Scene2 equipEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                equipEntry.setEnabled(false);
                equipEntry.addTileGrid(48, 3, 75, 65, 9, 10, 0, 1, 0, 0, 20);
                equipEntry.addTileGrid(48, 3, 220, 64, -0x2, 176, 0, 1, 0, 0, 20);
                equipEntry.addTileGrid(48, 4, 238, 118, -11, 75, 0, 1, 0, 0, 20);
                // addNumber stores its value split into a low and a high 16-bit half at command
                // fields [3] and [4]. handleInput and refreshStats rewrite those two fields to
                // change the shown number without rebuilding.
                equipEntry.addNumber(54, 0, GameScreen.hero.gold, 97, 75, 1, 1);
                equipEntry.addSprite(48, 12, 0, 97, 69, 20);
                for (int i = 0; i < 3; i++) {
                    // Fills slotNames on each build, so the lines follow the current resource
                    // text.
                    slotNames[i] = MonsterAi.getLine(ResourceLoader.names[7], i);
                }
                equipEntry.setTexts(slotNames);
                // Shows text index 0 of slotNames at first. handleInput swaps the text for the
                // selected point button with setWrappedText on entry 1 of panel 0.
                equipEntry.addWrappedText(0, 185, 35, 18, 190, 20, 0, 16777215, 0, 1);
                int[] iconClip = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
                equipEntry.addSprite(48, 15, -1, 47, 55, 20);
                // iconClip is the full screen rectangle given to addIcon as its clip.
                equipEntry.addIcon(60 + xOffset, 105 + yOffset, 0, iconClip);
                mainMenu.addEntry(equipEntry);
                // 统计值 entry
                int[] stats = new int[]{
                    GameScreen.hero.maxHpCap,
                    GameScreen.hero.evasion,
                    GameScreen.hero.defense,
                    GameScreen.hero.stamina,
                    GameScreen.hero.resist,
                    GameScreen.hero.levelTier,
                    GameScreen.hero.soul,
                    GameScreen.hero.speedBase,
                    GameScreen.hero.speedBonus,
                    GameScreen.hero.hitStun,
                    GameScreen.hero.points
                };
                short[] clipBuf = new short[4];
                // computeBounds writes the box of frame 23 of chunk 48 into clipBuf as two x/y
                // corner pairs. The row spacing below is its height plus 5.
                ResourceLoader.uiChunks[48].computeBounds(clipBuf, 0, 0, 23, 0);
                // For example, if clipBuf[1] is 0 and clipBuf[3] is 18, entryHeight is 23, so the
                // rows start at y 138, 161, 184 and so on.
                int entryHeight = (clipBuf[3] - clipBuf[1]) + 5;
                // The stats array order fixes the entry positions in panel 0. The left column
                // holds stats 0..4 at positions 2..6 (maxHpCap, evasion, defense, stamina,
                // resist). The right column holds 5..10 at positions 7..12, ending with levelTier,
                // soul, speedBase, speedBonus, hitStun and points. handleInput updates the numbers
                // by these positions.
                for (int i = 0; i < 5; i++) {
                    Scene2 statEntry = new Scene2(5 + xOffset, 0x8a + i * entryHeight + yOffset, 80, 23, i + 2);
                    statEntry.setEnabled(false);
                    statEntry.addSprite(48, 23, i, 32, 8, 20);
                    statEntry.addNumber(54, 0, stats[i], 0x56, 4, 1, 0);
                    mainMenu.addEntry(statEntry);
                }
                // Right column. Entry 7 (levelTier) is placed alone at (88, 65). Entries 8..12
                // stack from y 138 in the column at x 105, using the same spacing as the left
                // column.
                for (int i = 0; i < 6; i++) {
                    Scene2 rightEntry = null;
                    if (i == 0) {
                        rightEntry = new Scene2(88 + xOffset, 65 + yOffset, 80, 23, i + 7);
                    } else {
                        rightEntry = new Scene2(105 + xOffset, 0x8a + (i - 1) * entryHeight + yOffset, 80, 23, i + 7);
                    }
                    rightEntry.setEnabled(false);
                    rightEntry.addSprite(48, 23, i + 5, 32, 8, 20);
                    rightEntry.addNumber(54, 0, stats[i + 5], 94, 4, 1, 0);
                    mainMenu.addEntry(rightEntry);
                }
                // Position 13 of panel 0 is a label that shows petActions[0] above the action
                // buttons.
                Scene2 goldEntry = new Scene2(67 + xOffset, 65 + GameScreen.lineHeight + 10 + yOffset, 80, 23, 0);
                goldEntry.setEnabled(false);
                goldEntry.setTexts(petActions);
                goldEntry.addText(0, 25, 3, 20, 0, 16777215);
                mainMenu.addEntry(goldEntry);
                // Restores the cursor saved when a screen last closed.
                mainMenu.cursorRow = previousScreen;
                mainMenu.cursorCol = previousSubIndex;
                // A Byte type tag goes before each panel in widgets. getPanel, paint and update
                // read only the odd positions, so a tag and its panel must always be appended
                // together.
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 加点按钮栏
                GridMenu buttonBar = new GridMenu(215 + xOffset, 164 + yOffset, 20, GameScreen.lineHeight * 3, (byte) 0, 1, false);
                // Point bar, menu id 1. It has three buttons, one for each stat a point can raise.
                // Button i raises speedBase, speedBonus or hitStun in the handleInput switch.
                for (int i = 0; i < 3; i++) {
                    Scene2 iconEntry = new Scene2(20 + xOffset, entryHeight - 3 + yOffset, i + 13);
                    iconEntry.setEnabled(true);
                    iconEntry.addSprite(48, 9, 0, 0, 0, 20);
                    iconEntry.addSpriteStrip(48, 9, 0, 0, 0, 20);
                    iconEntry.addSpriteStrip(52, 0, 0, 0, 0, 20);
                    // With no points left, the buttons are hidden and not focused, so the bar
                    // starts inactive. handleInput also hides them when the last point is spent.
                    if (GameScreen.hero.points == 0) {
                        iconEntry.visible = false;
                    } else {
                        iconEntry.setFocused(true);
                    }
                    buttonBar.addEntry(iconEntry);
                }
                buttonBar.enableEntryPlacement();
                buttonBar.setGrid(3, 1, 3, 1, 0, 0);
                buttonBar.setHighlightFirst(false);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(buttonBar);
                // 宠物动作按钮栏
                GridMenu actionBar = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 4, 2, true);
                // Action bar, menu id 2, with two buttons for petActions[1] and [2]. Confirming
                // runs the matching quest action when hero.gateOpen is set.
                for (int i = 0; i < 2; i++) {
                    // Each button's x is 130 plus i times (label width + 15). For example, with a
                    // first label 40 pixels wide, the second button starts at 130 + 55 = 185.
                    Scene2 actionEntry = new Scene2(110 + i * (GameScreen.font.stringWidth(petActions[i + 1]) + 15) + 20 + xOffset, 65 + GameScreen.lineHeight + 10 + yOffset, GameScreen.font.stringWidth(petActions[i + 1]), 25, i);
                    actionEntry.setFocused(true);
                    actionEntry.setEnabled(true);
                    // petSummoned swaps the two frames: when it is set, button 0 gets 19 and
                    // button 1 gets 18; when it is clear, they get 18 and 19.
                    actionEntry.addRepeatedSprite(48, GameScreen.hero.petSummoned ? 0x13 - i : 0x12 + i, GameScreen.font.stringWidth(petActions[i + 1]), 0, 0, 20);
                    actionEntry.setTexts(petActions);
                    actionEntry.addText(i + 1, 5, 0, 20, 0, 16777215);
                    actionEntry.addSpriteStrip(52, 0, 0, 30, 12, 20);
                    actionBar.addEntry(actionEntry);
                }
                actionBar.setHighlightFirst(false);
                actionBar.setGrid(1, 2, 1, 2, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(actionBar);
                // The bars name each other as first neighbour. When the points run out,
                // handleInput calls the point bar's neighbors[0].restoreCursor(), which moves the
                // cursor to the action bar.
                actionBar.setNeighbors(buttonBar, buttonBar, null, null, null);
                buttonBar.setNeighbors(actionBar, actionBar, null, null, null);
                break;
            }
            // Screen 1 panels: 0 main, 1 slots, 2 tabs, 3 items, 4 overlay frame, 5 units, 6
            // sockets, 7 hidden unit, 8 sockets. hero.items must hold at least six entries, and
            // its entry 0 provides the initial socket count.
            case 1: {
                // screen 1: 装备
                refreshPending = true;
                // Unlike screen 0, panel 0 here holds three entries: the title at position 0, the
                // slot text entry at 1 and the eight-number entry (bottomEntry) at 2. refreshStats
                // and updateItemDetails rewrite position 2.
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 150, 24, 0);
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                Scene2 teamEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                teamEntry.setEnabled(false);
                // The teamEntry frame and separators, built like screen 0's detail entry.
                teamEntry.addTileGrid(48, 3, 77, 70, 70, 1, 0, 1, 0, 0, 20);
                teamEntry.addTileGrid(48, 4, 238, 92, -11, 60, 0, 1, 0, 0, 20);
                teamEntry.addTileGrid(48, 3, 220, 40, -0x2, 201, 0, 1, 0, 0, 20);
                int[] iconClip = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
                teamEntry.addSprite(48, 15, -1, 110, 52, 20);
                teamEntry.addIcon(123 + xOffset, 99 + yOffset, 0, iconClip);
                // 属性数值
                int[] quickStats = new int[]{
                    GameScreen.hero.speedBase,
                    GameScreen.hero.speedBonus,
                    GameScreen.hero.hitStun,
                    GameScreen.hero.maxHpCap,
                    GameScreen.hero.evasion,
                    GameScreen.hero.defense,
                    GameScreen.hero.stamina,
                    GameScreen.hero.resist
                };
                // quickStats order is speedBase, speedBonus, hitStun, maxHpCap, evasion, defense,
                // stamina, resist. It matches the values arrays in refreshStats and
                // updateItemDetails and the computeStats output, so number i, preview delta i and
                // stat i must stay in step.
                Scene2 bottomEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 3);
                // Two columns. Even i has its label at x 25 and its number at x 70, odd i has them
                // at x 130 and 175. The row is i / 2 with a 15-pixel step. For example, i = 5
                // (defense) is in the right column, row 2, with the label at y 113 and the number
                // at y 108.
                for (int i = 0; i < 8; i++) {
                    if (i % 2 == 0) {
                        teamEntry.addSprite(48, 7, i, 25, 83 + 15 * (i / 2), 20);
                        bottomEntry.addNumber(54, 0, quickStats[i], 70, 78 + 15 * (i / 2), 1, 0);
                    } else {
                        teamEntry.addSprite(48, 7, i, 130, 83 + 15 * (i / 2), 20);
                        bottomEntry.addNumber(54, 0, quickStats[i], 175, 78 + 15 * (i / 2), 1, 0);
                    }
                }
                // Slot panel, menu id 1, laid out 3 by 2. Position i is hero.items element i,
                // which is the equip slot for item category i.
                GridMenu slotMenu = new GridMenu(15, 60, 170, 90, (byte) 0, 1, true);
                for (int i = 0; i < 6; i++) {
                    Scene2 slotEntry = null;
                    slotEntry = new Scene2(slotPositions[i][0] + xOffset, 60 + slotPositions[i][1] + yOffset + 2, 20, 20, i + 2);
                    slotEntry.setEnabled(true);
                    // hero.items must hold a Unit at each index 0..5, or the cast or elementAt
                    // fails here.
                    Unit petUnit = (Unit) GameScreen.hero.items.elementAt(i);
                    // slotLabels[i] becomes the equipped unit's name. handleInput shows it when
                    // the slot cursor lands on i, and updateItemDetails replaces it after
                    // equipping.
                    slotLabels[i] = petUnit.texts[1];
                    if (i % 2 == 0) {
                        slotEntry.addRepeatedSprite(48, 17, slotOffsets[i][0], slotOffsets[i][1], 5, 20);
                    } else {
                        slotEntry.addRepeatedSprite(48, 17, slotOffsets[i][0], slotOffsets[i][1], 5, 24);
                    }
                    slotEntry.addSprite(48, 11, 4, 0, -5, 20);
                    // The second sprite (command 4 index 1) uses values[15] as its frame and the
                    // third (index 2) uses values[13]. updateItemDetails rewrites these two
                    // commands by index after equipping, so the order of these calls must stay
                    // fixed.
                    slotEntry.addSprite(48, 11, petUnit.values[15], 0, -5, 20);
                    slotEntry.addSprite(56, i, petUnit.values[13], 10, 5, 20);
                    slotEntry.addSpriteStrip(52, 0, 0, 0xb, 6, 20);
                    slotMenu.addEntry(slotEntry);
                }
                teamEntry.setTexts(slotLabels);
                teamEntry.addWrappedText(0, 180, 18, 18, 208, 20, 20, 16777215, 0, 1);
                mainMenu.addEntry(teamEntry);
                mainMenu.addEntry(bottomEntry);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 装备槽
                slotMenu.setHighlightFirst(false);
                // Three rows of two, matching the six slotPositions.
                slotMenu.setGrid(3, 2, 3, 2, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(slotMenu);
                // 物品类型分类栏
                GridMenu typeBar = new GridMenu(15, 200, 30, 90, (byte) 0, 2, false);
                typeBar.setHighlightFirst(false);
                for (int i = 0; i < 3; i++) {
                    Scene2 typeEntry = new Scene2(17 + xOffset, 0xc5 + (GameScreen.lineHeight + 1) * i + yOffset, 0xd2, 250, i + 8);
                    typeEntry.setEnabled(true);
                    if (i == 0) {
                        typeEntry.addRepeatedSprite(48, 27, GameScreen.font.stringWidth(itemTypeNames[i]), -2, -5, 20);
                    } else {
                        typeEntry.addRepeatedSprite(48, 19, GameScreen.font.stringWidth(itemTypeNames[i]), -2, -5, 20);
                    }
                    typeEntry.setTexts(itemTypeNames);
                    typeEntry.addText(i, 3, -5, 20, 0, 16777215);
                    typeBar.addEntry(typeEntry);
                }
                typeBar.setGrid(3, 1, 3, 1, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(typeBar);
                // 物品列表
                GridMenu itemGrid = new GridMenu(68 + xOffset, 191 + yOffset, 175, 80, (byte) 0, 3, false);
                itemGrid.setHighlightFirst(false);
                itemGrid.setItems(GameScreen.hero.skills);
                itemGrid.enableEntryPlacement();
                // Total rows are skillPoints / 7 + 1 when that quotient is at least 3, and 3
                // otherwise; 3 rows are visible. For example, skillPoints 30 gives 4, so 5 rows;
                // skillPoints 14 gives 2, so 3 rows.
                itemGrid.setGrid(GameScreen.hero.skillPoints / 7 >= 3 ? (GameScreen.hero.skillPoints / 7 + 1) : 3, 7, 3, 7, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(itemGrid);
                // Panel 4 holds one hidden frame entry (dragArea). It is hidden again when the
                // socket overlay closes.
                GridMenu dragArea = new GridMenu(GameCanvas.screenWidth / 8, GameCanvas.screenHeight / 5, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 5, (byte) 0, 4, false);
                Scene2 dragEntry = new Scene2(GameCanvas.screenWidth / 8 + xOffset, (GameCanvas.screenHeight / 5) + -13 + yOffset, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 5, 0);
                dragEntry.addTileGrid(0x30, 3, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 4, 0, 0, 0, 1, 0, 0, 20);
                dragEntry.visible = false;
                dragArea.addEntry(dragEntry);
                dragArea.setGrid(2, 3, 2, 3, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(dragArea);
                // 6 个单位槽
                GridMenu equipSlotBar = new GridMenu(GameCanvas.screenWidth / 8, GameCanvas.screenHeight / 5, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 5, (byte) 0, 5, false);
                for (int i = 0; i < 6; i++) {
                    Scene2 equipEntry = null;
                    equipEntry = new Scene2(GameCanvas.screenWidth / 8 + 0xa + i * 27 + xOffset, 0x46 + yOffset, 30, 30, i);
                    Unit petUnit = (Unit) GameScreen.hero.items.elementAt(i);
                    equipEntry.addSprite(48, 11, 4, 0, -5, 20);
                    equipEntry.addSprite(48, 11, petUnit.values[15], 0, -5, 20);
                    equipEntry.addSprite(56, i, petUnit.values[13], 10, 5, 20);
                    equipEntry.addSpriteStrip(48, 11, 5, 0, -5, 20);
                    equipEntry.visible = false;
                    equipSlotBar.addEntry(equipEntry);
                }
                equipSlotBar.setHighlightFirst(false);
                equipSlotBar.setGrid(1, 6, 1, 6, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(equipSlotBar);
                // 镶嵌孔
                GridMenu equipActionBar = new GridMenu(GameCanvas.screenWidth / 8, GameCanvas.screenHeight / 5, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 5, (byte) 0, 6, false);
                Unit actionUnit = (Unit) GameScreen.hero.items.elementAt(0);
                for (int i = 0; i < actionUnit.links.length; i++) {
                    Scene2 actionEntry = new Scene2(GameCanvas.screenWidth / 8 + 30 + i * 27 + xOffset, 0x67 + yOffset, 30, 30, i);
                    actionEntry.addSprite(48, 11, 4, 0, -5, 20);
                    actionEntry.addSprite(56, 8, actionUnit.links[i] - 1, 10, 5, 20);
                    actionEntry.addSpriteStrip(52, 0, 0, 0xb, 6, 20);
                    actionEntry.visible = false;
                    equipActionBar.addEntry(actionEntry);
                }
                equipActionBar.setHighlightFirst(false);
                equipActionBar.setGrid(1, 4, 1, 4, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(equipActionBar);
                // Panel 7, menu id 7: one hidden copy of unit 0's icon. The overlay-closing paths
                // hide it again.
                GridMenu hiddenPetSlot = new GridMenu(GameCanvas.screenWidth / 8, GameCanvas.screenHeight / 5, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 5, (byte) 0, 7, false);
                Scene2 hiddenEntry = new Scene2(GameCanvas.screenWidth / 8 + 0x13 + 0x36 + xOffset, 0x46 + yOffset, 30, 30, 0);
                Unit hiddenUnit = (Unit) GameScreen.hero.items.elementAt(0);
                hiddenEntry.addSprite(48, 11, 4, 0, -5, 20);
                hiddenEntry.addSprite(48, 11, hiddenUnit.values[15], 0, -5, 20);
                hiddenEntry.addSprite(56, 0, hiddenUnit.values[13], 10, 5, 20);
                hiddenEntry.visible = false;
                hiddenPetSlot.addEntry(hiddenEntry);
                hiddenPetSlot.setHighlightFirst(false);
                hiddenPetSlot.setGrid(1, 1, 1, 1, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(hiddenPetSlot);
                // Panel 8, menu id 8: a second hidden socket row built the same way as panel 6.
                // The back and confirm keys on this panel close the overlay.
                GridMenu socketBar = new GridMenu(GameCanvas.screenWidth / 8, GameCanvas.screenHeight / 5, (GameCanvas.screenWidth * 3) / 4, GameCanvas.screenHeight / 5, (byte) 0, 8, false);
                Unit firstUnit = (Unit) GameScreen.hero.items.elementAt(0);
                for (int i = 0; i < firstUnit.links.length; i++) {
                    Scene2 actionEntry = new Scene2(GameCanvas.screenWidth / 8 + 30 + i * 27 + xOffset, 0x67 + yOffset, 30, 30, i);
                    actionEntry.addSprite(48, 11, 4, 0, -5, 20);
                    actionEntry.addSprite(56, 8, firstUnit.links[i] - 1, 10, 5, 20);
                    actionEntry.addSpriteStrip(52, 0, 0, 0xb, 6, 20);
                    actionEntry.visible = false;
                    socketBar.addEntry(actionEntry);
                }
                socketBar.setHighlightFirst(false);
                socketBar.setGrid(1, 4, 1, 4, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(socketBar);
                // 设置面板间的相邻关系
                slotMenu.setNeighbors(null, typeBar, null, null, socketBar);
                typeBar.setNeighbors(slotMenu, null, null, itemGrid, null);
                itemGrid.setNeighbors(slotMenu, null, typeBar, null, equipSlotBar);
                equipSlotBar.setNeighbors(null, null, null, null, equipActionBar);
                equipActionBar.setNeighbors(equipSlotBar, null, null, null, slotMenu);
                socketBar.setNeighbors(null, null, null, null, slotMenu);
                break;
            }
            case 2: {
                // screen 2: 技能
                selectedEntry = 0;
                // Panel 0 here ends with the soul entry at position 2, after the title and the
                // skill text entry. A skill purchase rewrites its number.
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 0x96, 24, 0);
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                // 技能展示
                Scene2 skillEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                skillEntry.setEnabled(false);
                skillEntry.addTileGrid(48, 3, 0xd9, 35, 0, 4, 0, 1, 0, 0, 20);
                skillEntry.addTileGrid(48, 4, 0xeb, 150, -10, 28, 0, 1, 0, 0, 20);
                skillEntry.addTileGrid(48, 3, 0xd8, 45, 0, 195, 0, 1, 0, 0, 20);
                skillEntry.setTexts(GameScreen.hero.levelTexts);
                skillEntry.addWrappedText(0, 175, 32, 20, 200, 20, 0, 0xfffff, 0, 1);
                mainMenu.addEntry(skillEntry);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 技能分组标签
                GridMenu groupGrid = new GridMenu(20, 55, 200, 25, (byte) 0, 1, true);
                for (int i = 0; i < 3; i++) {
                    Scene2 groupEntry = new Scene2(20 + 70 * i + xOffset, 55 + yOffset, 70, 24, i + 2);
                    groupEntry.setEnabled(true);
                    groupEntry.addSprite(48, 16, -1, 13, 8, 20);
                    groupEntry.addSpriteStrip(48, 1, 5, 13, 8, 20);
                    groupEntry.addSpriteStrip(48, 1, 6, 13, 8, 20);
                    groupEntry.addSpriteStrip(48, 1, 7, 13, 8, 20);
                    groupEntry.addSprite(49, i + 7, 0, 32, 15, 20);
                    groupGrid.addEntry(groupEntry);
                }
                groupGrid.setGrid(1, 3, 1, 3, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(groupGrid);
                // 当前分组的技能项
                GridMenu skillGrid = new GridMenu(25 + xOffset, 90 + yOffset, 185, 120, (byte) 0, 2, false);
                skillGrid.showGradeInfo = true;
                group = 0;
                for (int i = 0; i < 9; i++) {
                    // Entry i uses frame i of sprite row 0 of chunk 53, matching
                    // rebuildSkillPanel's row = group.
                    Scene2 skillItem = new Scene2(90, 40, i + 5);
                    skillItem.setEnabled(true);
                    skillItem.addSprite(53, 0, i, 5, 7, 20);
                    skillItem.addSpriteStrip(52, 0, 0, 25, 20, 20);
                    // group was just set to 0 and groupStart[0] is 0, so the unoffset
                    // costTable[i] and tierLevels[i] name the same tier as the offset
                    // lookup.
                    if (GameScreen.hero.tierLevels[i + groupStart[group]] <= Player2.costTable[i + groupStart[group]].length - 1) {
                        // A tier below its last cost shows that cost; style 0 means the cost is
                        // within soul and style 2 means it is not. A maxed tier shows two sprites
                        // instead. For example, with 3 costs, level 3 fails 3 <= 2 and counts as
                        // maxed.
                        if (Player2.costTable[i + groupStart[group]][GameScreen.hero.tierLevels[i + groupStart[group]]] <= GameScreen.hero.soul) {
                            skillItem.addNumber(54, 0, Player2.costTable[i][GameScreen.hero.tierLevels[i]], 70, 17, 1, 0);
                        } else {
                            skillItem.addNumber(54, 2, Player2.costTable[i][GameScreen.hero.tierLevels[i]], 70, 17, 1, 0);
                        }
                    } else {
                        skillItem.addSprite(53, 3, 0, 50, 17, 20);
                        skillItem.addSprite(53, 3, 0, 60, 17, 20);
                    }
                    skillGrid.addEntry(skillItem);
                }
                // 灵魂值入口
                Scene2 soulEntry = new Scene2(20 + xOffset, 240 + yOffset, 90, 40, 15);
                soulEntry.addAnimation(40, 9, 3, 2, 3, -28, 20);
                soulEntry.addNumber(54, 0, GameScreen.hero.soul, 88, -3, 1, 0);
                mainMenu.addEntry(soulEntry);
                skillGrid.enableEntryPlacement();
                skillGrid.setHighlightFirst(false);
                // Four rows of two. Even indices are the left column and odd indices the right,
                // which the group-switch keys depend on.
                skillGrid.setGrid(4, 2, 4, 2, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(skillGrid);
                // 设置面板间的相邻关系
                groupGrid.setNeighbors(null, null, null, null, skillGrid);
                skillGrid.setNeighbors(groupGrid, null, null, null, null);
                break;
            }
            case 3: {
                // screen 3: 任务日志
                boolean[] questRead = new boolean[]{false, false, false, false, false, false, false, false, false};
                // questRead marks, by display order, the tasks in state 2. Those rows are drawn in
                // colour 65280 (0x00FF00) instead of 16777215 (0xFFFFFF).
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 0x96, 24, 0);
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                // 任务列表展示区
                Scene2 questEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                questEntry.setEnabled(false);
                questEntry.addTileGrid(48, 3, 0xd9, 70 + (yOffset / 2), 0, 165, 0, 1, 0, 0, 20);
                // Both lists are cleared first, so each build reflects the current taskTable.
                questLog.removeAllElements();
                questTexts.removeAllElements();
                questEntry.setTexts(new String[]{"không có hồ sơ", "không có hồ sơ"});
                // questCount is the display position of the next listed task. It indexes
                // questRead, which has nine slots.
                int questCount = 0;
                // Scans all 54 tasks. taskTable element 0 holds each task's state byte, and only
                // states 1 and 2 are listed.
                for (int i = 0; i < 54; i++) {
                    // The other taskTable elements read here are: 1 the detail text, 2 the name, 5
                    // the type, 6 an index into GameScreen.statValues, and 7 the number printed
                    // after the slash.
                    if (1 == ((byte[]) GameScreen.taskTable.elementAt(0))[i] || 2 == ((byte[]) GameScreen.taskTable.elementAt(0))[i]) {
                        String[] questInfo = new String[2];
                        questInfo[0] = ((String[]) GameScreen.taskTable.elementAt(2))[i];
                        byte questType = ((byte[]) GameScreen.taskTable.elementAt(5))[i];
                        if (questType == 2 || questType == 3) {
                            if (1 == ((byte[]) GameScreen.taskTable.elementAt(0))[i]) {
                                questInfo[0] = questInfo[0] + "mục tiêu nhiệm vụ" + GameScreen.statValues[((short[]) GameScreen.taskTable.elementAt(6))[i]] + "/" + ((short[]) GameScreen.taskTable.elementAt(7))[i];
                            } else {
                                questInfo[0] = questInfo[0] + "nhiệm vụ hoàn thành";
                            }
                        }
                        questLog.addElement(questInfo);
                        // The detail entry shows the first listed task once the loop ends; each
                        // pass resets it to questLog element 0.
                        questEntry.setTexts((String[]) questLog.elementAt(0));
                        String questDetail = null;
                        if (1 == ((byte[]) GameScreen.taskTable.elementAt(0))[i]) {
                            questDetail = MonsterAi.getLine(ResourceLoader.names[7], 4) + ((String[]) GameScreen.taskTable.elementAt(1))[i];
                        } else {
                            questRead[questCount] = true;
                            questDetail = MonsterAi.getLine(ResourceLoader.names[7], 3) + ((String[]) GameScreen.taskTable.elementAt(1))[i];
                        }
                        questTexts.addElement(questDetail);
                        questCount++;
                    }
                }
                // Copies the detail lines into the fixed array. Element i goes to row i.
                for (int i = 0; i < questTexts.size(); i++) {
                    questTextArray[i] = (String) questTexts.elementAt(i);
                }
                questEntry.addWrappedText(0, 0xbe, 50 + (yOffset / 2), 15, 175, 20, 0, 0xfffff, 0, 1);
                mainMenu.addEntry(questEntry);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 任务列表 grid
                GridMenu questGrid = new GridMenu(20 + xOffset, 65 + yOffset, 190, 140, (byte) 0, 1, true);
                // With no tasks listed, eight placeholder rows are built with id 2 and no
                // highlight colour.
                if (questTexts.size() == 0) {
                    for (int i = 0; i < 8; i++) {
                        String[] questItem = new String[]{"đừng hỏi"};
                        Scene2 emptyQuestEntry = new Scene2(85, 30, 2);
                        emptyQuestEntry.setEnabled(true);
                        emptyQuestEntry.setTexts(questItem);
                        emptyQuestEntry.addRepeatedSprite(48, 18, 170, 5, 6, 20);
                        emptyQuestEntry.addText(0, 90, 6, 17, 0, 16777215);
                        emptyQuestEntry.addSpriteStrip(52, 0, 0, 120, 12, 20);
                        questGrid.addEntry(emptyQuestEntry);
                        questGrid.enableEntryPlacement();
                        questGrid.setDirty();
                        questGrid.setGrid(7, 1, 4, 1, 0, 0);
                    }
                } else {
                    // Rows beyond the listed task count get the placeholder array. They still use
                    // text index i, which that array has nine entries for.
                    for (int i = 0; i < 8; i++) {
                        String[] questItem = new String[]{"đừng hỏi", "đừng hỏi", "đừng hỏi", "đừng hỏi", "đừng hỏi", "đừng hỏi", "đừng hỏi", "đừng hỏi", "đừng hỏi"};
                        Scene2 questItemEntry = new Scene2(85, 30, i + 2);
                        questItemEntry.setEnabled(true);
                        questItemEntry.addRepeatedSprite(48, 19, 170, 5, 6, 20);
                        if (i < questTexts.size()) {
                            questItemEntry.setTexts(questTextArray);
                        } else {
                            questItemEntry.setTexts(questItem);
                        }
                        if (questRead[i]) {
                            questItemEntry.addText(i, 90, 6, 17, 0, 65280);
                        } else {
                            questItemEntry.addText(i, 90, 6, 17, 0, 16777215);
                        }
                        questItemEntry.addSpriteStrip(52, 0, 0, 130, 12, 20);
                        questGrid.addEntry(questItemEntry);
                        questGrid.enableEntryPlacement();
                        questGrid.setDirty();
                        // questTextArray.length is 10, so the grid is always 10 rows with 4
                        // visible. Only rows 0..7 are ever added.
                        questGrid.setGrid(Math.max(questTextArray.length, 4), 1, 4, 1, 0, 0);
                    }
                }
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(questGrid);
                break;
            }
            case 4: {
                // screen 4: 地图
                for (int i = 0; i < 53; i++) {
                    // Map points sit on a 13-pixel grid. Column value 1 of row i gives x = v * 13
                    // + 25 and value 2 gives y = v * 13 + 12. For example, cell (3, 5) is at (64,
                    // 77).
                    mapPositions[i][0] = (short) (ResourceLoader.packedValue(ResourceLoader.dataSets[7], i, 1, 0, null, false) * 13 + 12 * 2 + 1);
                    mapPositions[i][1] = (short) (ResourceLoader.packedValue(ResourceLoader.dataSets[7], i, 2, 0, null, false) * 13 + 12);
                }
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 0x96, 24, 0);
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                // 地图背景
                Scene2 mapEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                mapEntry.setEnabled(false);
                mapEntry.addSprite(57, 0, 0, 12 * 2, 10, 20);
                mapEntry.addTileGrid(48, 3, 12 * 2 + 166, 50, 10, 170, 0, 1, 0, 0, 20);
                // The cursor starts on the current map, GameScreen.pendingMapId, which must be
                // within 0..52.
                selectedMapIndex = GameScreen.pendingMapId;
                for (int i = 0; i < mapLabels.length; i++) {
                    mapLabels[i][0] = MonsterAi.getLine(ResourceLoader.names[5], i);
                }
                mapEntry.setTexts(mapLabels[selectedMapIndex]);
                mapEntry.addWrappedText(0, 180, 0x37, 25, 180, 20, 0, 16777215, 0, 0);
                // Adds a sliding sprite only at the current map's point.
                for (int i = 0; i < mapPositions.length; i++) {
                    if (i == GameScreen.pendingMapId) {
                        mapEntry.addSlidingSprite(57, 4, 1, 4, mapPositions[i][0] - 2, mapPositions[i][1], 0, 20);
                    }
                }
                // 光标标记
                Scene2 markerEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                // The marker is drawn 1 pixel right and 5 pixels above the point. handleInput
                // applies the same offset when it moves the marker.
                markerEntry.addSprite(52, 2, 0, mapPositions[GameScreen.pendingMapId][0] + 1, mapPositions[GameScreen.pendingMapId][1] - 5, 20);
                // Each listed task whose element 17 is not "0" marks a map. The text is split on
                // backslash, and the first part is parsed as the map index. A non-numeric first
                // part makes Integer.parseInt throw NumberFormatException.
                for (int i = 0; i < 54; i++) {
                    if (1 == ((byte[]) GameScreen.taskTable.elementAt(0))[i] || 2 == ((byte[]) GameScreen.taskTable.elementAt(0))[i]) {
                        String mapRef = ((String[]) GameScreen.taskTable.elementAt(17))[i];
                        if (!mapRef.equals("0")) {
                            String[] parts = MonsterAi.splitString(mapRef, '\\');
                            int targetMapIndex = Integer.parseInt(parts[0]);
                            mapEntry.addSlidingSprite(57, 2, 1, 4, mapPositions[targetMapIndex][0], mapPositions[targetMapIndex][1], 0, 20);
                        }
                    }
                }
                mainMenu.addEntry(mapEntry);
                mainMenu.addEntry(markerEntry);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                break;
            }
            case 5: {
                // screen 5: 宝石合成
                clearEquipSlots();
                // clearEquipSlots above first returns to the inventory any gem still placed from
                // an earlier visit, before the panels are built.
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 150, 24, 0);
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                // Entry 1 starts with exactly six commands: five sprites and one tile grid, at
                // indices 0..5. Placed gems and combine effects are appended after them, and
                // clearCombineResult trims back to index 5.
                Scene2 itemEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                itemEntry.setEnabled(false);
                itemEntry.addSprite(48, 8, -1, 120, 50, 20);
                itemEntry.addSprite(48, 11, 0, 57, 19, 20);
                itemEntry.addSprite(48, 11, 0, 57, 62, 20);
                itemEntry.addSprite(48, 11, 0, 32, 40, 20);
                itemEntry.addSprite(48, 11, 0, 160, 40, 20);
                itemEntry.addTileGrid(48, 3, 200, 50, 10, 190, 0, 1, 0, 0, 20);
                mainMenu.addEntry(itemEntry);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 2 个操作按钮
                GridMenu petSlots = new GridMenu(150 + xOffset, 120 + yOffset, 60, 50, (byte) 0, 1, true);
                petSlots.setHighlightFirst(false);
                for (int i = 0; i < 2; i++) {
                    Scene2 petSlotEntry = new Scene2(60, 25, i + 2);
                    petSlotEntry.setEnabled(true);
                    petSlotEntry.addRepeatedSprite(48, 19, 50, 0, 0, 20);
                    petSlotEntry.addSprite(49, 10 + i, 0, 32, 8, 20);
                    petSlotEntry.addSpriteStrip(52, 0, 0, 60, 12, 20);
                    petSlots.addEntry(petSlotEntry);
                }
                petSlots.enableEntryPlacement();
                petSlots.setGrid(2, 1, 2, 1, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(petSlots);
                // 宝石列表
                GridMenu shopGrid = new GridMenu(0x1e + xOffset, 0xaf + yOffset, 180, 70, (byte) 0, 3, false);
                shopGrid.setHighlightFirst(false);
                shopGrid.setItems(GameScreen.hero.quests);
                shopGrid.enableEntryPlacement();
                shopGrid.setGrid(GameScreen.hero.skillPoints / 7 >= 3 ? (GameScreen.hero.skillPoints / 7 + 1) : 3, 7, 3, 7, 0, 0);
                shopGrid.setDirty();
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(shopGrid);
                // 设置面板间的相邻关系
                petSlots.setNeighbors(null, shopGrid, null, null, null);
                shopGrid.setNeighbors(petSlots, null, null, null, null);
                break;
            }
            case 6: {
                // screen 6: 菜单
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                // The menu screen is panel 0 with a title, then a five-button panel.
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 标题
                Scene2 titleEntry = new Scene2(120 + xOffset, 30 + yOffset, 150, 24, 0);
                titleEntry.setEnabled(false);
                titleEntry.addSprite(49, screenId, -1, 0, 18, 20);
                mainMenu.addEntry(titleEntry);
                new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 菜单按钮栏
                GridMenu buttonBar = new GridMenu(40, 70, 160, 200, (byte) 0, 1, true);
                for (int i = 0; i < 5; i++) {
                    Scene2 buttonEntry = new Scene2(70 + xOffset, 90 + i * 40 + yOffset, 90, 30, i + 2);
                    buttonEntry.setEnabled(true);
                    buttonEntry.addRepeatedSprite(48, 19, 90, 0, 0, 20);
                    buttonEntry.addSprite(49, 12 + i, 0, 47, 8, 20);
                    buttonEntry.addSpriteStrip(52, 0, 0, 80, 12, 20);
                    buttonEntry.setFocused(true);
                    buttonBar.addEntry(buttonEntry);
                }
                buttonBar.setGrid(20, 1, 7, 1, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(buttonBar);
                break;
            }
            case 7: {
                // screen 7: Shop
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                // Shop panels: 0 main, 1 product grid (menu 1), 2 item grid (menu 3), 3 type bar
                // (menu 2). Panel positions differ from menu ids here, so the shop code uses
                // getPanel(2) for the list and getPanel(3) for the tabs, and tradeItem resizes
                // getPanel(2).
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 20);
                // 产品展示区
                Scene2 productEntry = new Scene2(0 + xOffset, 10 + yOffset, 0xf0, 290, 0);
                productEntry.setEnabled(false);
                productEntry.addTileGrid(48, 3, 0xc8, 75, 20, 0x7d, 0, 1, 0, 0, 20);
                productEntry.addSprite(48, 12, 0, 25, 260, 20);
                productEntry.addNumber(54, 0, GameScreen.hero.gold, 23, 265, 1, 1);
                // lastQuery must not be empty. Its first unit's category picks the title frame 17
                // + slotIndex and the label. Categories 0..5 give slotIndex 2 and texts[1].
                // Category 6 keeps 0 and texts[1]. Category 7 gives 0 and texts[5]. Category 8
                // gives 1 and texts[0]. Any other category keeps slotIndex 0 and the old label.
                Unit productUnit = (Unit) GameScreen.lastQuery.elementAt(0);
                int slotIndex = 0;
                switch (productUnit.stats[1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        slotIndex = 2;
                        slotLabels[0] = productUnit.texts[1];
                        break;
                    }
                    case 6: {
                        slotLabels[0] = productUnit.texts[1];
                        break;
                    }
                    case 7: {
                        slotIndex = 0;
                        slotLabels[0] = productUnit.texts[5];
                        break;
                    }
                    case 8: {
                        slotIndex = 1;
                        slotLabels[0] = productUnit.texts[0];
                        break;
                    }
                }
                // The title is centred on min(screenWidth, 240) / 2.
                productEntry.addSprite(49, 17 + slotIndex, 0, (GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) >> 1, 28, 20);
                productEntry.setTexts(slotLabels);
                productEntry.addWrappedText(0, 175, 50, 30, 137, 20, 0, 16777215, 0, 1);
                mainMenu.addEntry(productEntry);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                // 产品网格
                int productRows = (GameScreen.lastQuery.size() / 8) + 1;
                int visibleRows = productRows;
                if (productRows > 3) {
                    visibleRows = 3;
                }
                GridMenu productGrid = new GridMenu(30 + xOffset, 60 + yOffset, 180, visibleRows * 0x23, (byte) 0, 1, true);
                productGrid.setGrid(productRows, 8, visibleRows, 8, 0, 0);
                productGrid.setDirty();
                productGrid.setItems(GameScreen.lastQuery);
                productGrid.hideLabels = true;
                productGrid.enableEntryPlacement();
                productGrid.setHighlightFirst(false);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(productGrid);
                // 底部物品列表
                GridMenu shopItemGrid = new GridMenu(0x46 + xOffset, 0xd0 + yOffset, 175, 80, (byte) 0, 3, false);
                shopItemGrid.setHighlightFirst(false);
                shopItemGrid.setItems(GameScreen.hero.skills);
                shopItemGrid.enableEntryPlacement();
                shopItemGrid.setGrid(GameScreen.hero.skillPoints / 7 >= 3 ? (GameScreen.hero.skillPoints / 7 + 1) : 3, 7, 3, 7, 0, 0);
                shopItemGrid.setDirty();
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(shopItemGrid);
                // 类型分类栏
                GridMenu shopTypeBar = new GridMenu(15, 200, 30, 90, (byte) 0, 2, false);
                shopTypeBar.setHighlightFirst(false);
                // slotIndex is reused here as the tab loop counter. Its earlier value has already
                // been used for the title.
                for (slotIndex = 0; slotIndex < 3; slotIndex++) {
                    Scene2 shopTypeEntry = new Scene2(17 + xOffset, 0xd6 + (GameScreen.lineHeight + 1) * slotIndex + yOffset, 0xd2, 250, slotIndex + 8);
                    shopTypeEntry.setEnabled(true);
                    if (slotIndex == 0) {
                        shopTypeEntry.addRepeatedSprite(48, 27, GameScreen.font.stringWidth(itemTypeNames[slotIndex]), -2, -5, 20);
                    } else {
                        shopTypeEntry.addRepeatedSprite(48, 19, GameScreen.font.stringWidth(itemTypeNames[slotIndex]), -2, -5, 20);
                    }
                    shopTypeEntry.setTexts(itemTypeNames);
                    shopTypeEntry.addText(slotIndex, 3, -5, 20, 0, 16777215);
                    shopTypeBar.addEntry(shopTypeEntry);
                }
                shopTypeBar.setGrid(3, 1, 3, 1, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(shopTypeBar);
                // 设置面板间的相邻关系
                productGrid.setNeighbors(null, shopTypeBar, null, null, null);
                shopItemGrid.setNeighbors(productGrid, null, shopTypeBar, null, null);
                shopTypeBar.setNeighbors(productGrid, null, null, shopItemGrid, null);
                break;
            }
            case 8: {
                // screen 8: 存档
                GameScreen.menuIndex = 0;
                // Panel 0 has no title here. The slot page is entry 0 and the two slot entries are
                // positions 1 and 2.
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                mainMenu.setGrid(2, 3, 2, 3, 0, 0);
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 存档槽页面
                Scene2 saveEntry = new Scene2(12 + xOffset, 50 + yOffset, 210, 250, 1);
                saveEntry.setEnabled(false);
                saveEntry.addTileGrid(48, 3, ((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 3) / 4 + 12, 72, 15, 20, 0, 1, 0, 0, 20);
                saveEntry.addTileGrid(48, 3, ((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 3) / 4 + 12, 72, 15, 125, 0, 1, 0, 0, 20);
                // This is the first sprite of entry 0: the cursor at y 40. handleInput sets its
                // field [5] to 40 + menuIndex * 105, which puts it on slot 1 at y 145. Slot
                // entries start 105 pixels apart (y 70 and 175).
                saveEntry.addSprite(48, 13, 2, (((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2) / 3) + 70, 40, 24);
                saveEntry.addSprite(49, 13, 0, ((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) >> 1) - 5, -13, 20);
                mainMenu.addEntry(saveEntry);
                // 2 个存档槽
                for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
                    Scene2 slotEntry = new Scene2(30 + xOffset, 0x46 + slotIndex * 0x69 + yOffset, 0xb9, 65, slotIndex);
                    slotEntry.setEnabled(false);
                    if (GameScreen.getSlotRecordCount(slotIndex) > 0) {
                        String[] savedSlotLines = new String[4];
                        savedSlotLines[0] = MonsterAi.getLine(ResourceLoader.names[4], 3 + slotIndex);
                        savedSlotLines[1] = MonsterAi.getLine(ResourceLoader.names[4], 5);
                        // saveDates holds five values per slot. For slot 1 the values are 5..9.
                        // Index 0 of each group goes into the fourth text and indices 1..4 into
                        // the third.
                        savedSlotLines[2] = GameCanvas.saveDates[1 + slotIndex * 5] + "  " + "tháng" + "  " + GameCanvas.saveDates[2 + slotIndex * 5] + "  " + "ngày" + "  " + GameCanvas.saveDates[3 + slotIndex * 5] + " " + ":" + " " + GameCanvas.saveDates[4 + slotIndex * 5];
                        // Example: for slot 1 this line reads saveDates[5] followed by the level
                        // word, and the line above uses saveDates[6] to [9].
                        savedSlotLines[3] = GameCanvas.saveDates[0 + slotIndex * 5] + "   " + "cấp độ";
                        slotEntry.setTexts(savedSlotLines);
                        slotEntry.addText(0, (GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2 / 6, 5 + 0 * GameScreen.lineHeight, 20, 0, 16777215);
                        slotEntry.addText(1, ((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2 / 6) - 65, 5 + 1 * GameScreen.lineHeight, 20, 0, 16777215);
                        slotEntry.addText(2, ((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2 / 6) - 65, 5 + 2 * GameScreen.lineHeight, 20, 0, 16777215);
                        slotEntry.addText(3, (GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2 / 6, 5 + 1 * GameScreen.lineHeight, 20, 0, 16777215);
                        slotEntry.addSprite(48, 13, 0, (((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2) / 3) + 20, 40, 24);
                    } else {
                        // The empty-slot sprite uses frame 1 instead of frame 0 at the same place.
                        String[] emptySlotLines = new String[1];
                        emptySlotLines[0] = "không lưu trữ";
                        slotEntry.setTexts(emptySlotLines);
                        slotEntry.addText(0, (GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2 / 6, 20, 20, 0, 16777215);
                        slotEntry.addSprite(48, 13, 1, (((GameCanvas.screenWidth > 0xf0 ? 0xf0 : GameCanvas.screenWidth) * 2) / 3) + 20, 40, 24);
                    }
                    mainMenu.addEntry(slotEntry);
                }
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                break;
            }
            case 9: {
                // screen 9: 说明页
                String[] explainTexts = MonsterAi.splitString(ResourceLoader.names[3], '\n');
                // The Widget is tagged 1 instead of 4. getPanel returns null for it, and
                // handleInput sends only scroll and return keys to it.
                Widget explainWidget = new Widget(5, explainTexts, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 20, (byte) 0);
                explainWidget.finished = true;
                widgets.addElement(new Byte((byte) 1));
                widgets.addElement(explainWidget);
                break;
            }
            case 10: {
                // screen 10: 支付
                GridMenu mainMenu = new GridMenu(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 8, 0, true);
                // No setGrid call here; the four buttons are entries of panel 0 itself. That is
                // why the payment key handling checks for menu id 0.
                mainMenu.setIconData(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16777215);
                mainMenu.setSpriteData(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 48, 0, -1, 0);
                // 4 个支付按钮
                for (int i_23 = 0; i_23 < 4; i_23++) {
                    Scene2 payEntry = new Scene2(68 + xOffset, 75 + i_23 * 50 + yOffset, 150, 50, i_23 + 1);
                    payEntry.setEnabled(true);
                    if (i_23 == 0) {
                        payEntry.addSprite(49, 14, 0, 50, -35, 20);
                    }
                    String[] payOptions = new String[]{"mua tiền", "nâng cấp vai trò", "mua vật nuôi", "mua thiết bị"};
                    payEntry.addRepeatedSprite(48, 19, 94, 8, 0, 20);
                    payEntry.setTexts(payOptions);
                    payEntry.addText(i_23, 18, 0, 0, 0, 16777215);
                    payEntry.addSpriteStrip(52, 0, 0, 80, 12, 20);
                    payEntry.setFocused(true);
                    mainMenu.addEntry(payEntry);
                }
                mainMenu.setGrid(20, 1, 7, 1, 0, 0);
                widgets.addElement(new Byte((byte) 4));
                widgets.addElement(mainMenu);
                break;
            }
        }
    }

    // ---- 主更新循环 ----

    public static boolean update() {
        // update() is called once per frame. closed is cleared first, so the method returns true
        // only in the frame where phase 2 runs.
        closed = false;
        switch (phase) {
            case 0: {
                // 构建阶段：清空旧面板，调用 buildScreen 构建当前 screen
                widgets.removeAllElements();
                tickCount = 0;
                // Ids outside 0..10 build nothing but still move to phase 1, leaving widgets
                // empty.
                switch (screenId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        buildScreen(screenId);
                        break;
                    }
                }
                phase = 1;
                break;
            }
            // While a dialog is open, only the top dialog gets updated; the screen's panels get no
            // input that frame, and the isActive pass below is skipped.
            case 1: {
                // 交互阶段
                if (stackDepth != 0) {
                    ((MenuDialog) screenStack.elementAt(stackDepth - 1)).update();
                    // break leaves phase 1 without handling screen input.
                    break;
                }
                switch (screenId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        handleInput();
                        break;
                    }
                }
                // isActive is called on each panel for its per-frame effect; its result is not
                // used.
                for (int i = 0; i < (widgets.size() / 2); i++) {
                    ((Drawable) widgets.elementAt(i * 2 + 1)).isActive();
                }
                break;
            }
            case 2: {
                // 退出阶段：清空所有状态并标记关闭
                widgets.removeAllElements();
                tickCount = 0;
                selectedEntry = 0;
                selectedSlot = 0;
                selectedIndex = 0;
                pendingLevel = 0;
                closed = true;
                // Writes a marker line to standard output when the screens close.
                System.out.println("uis_close");
                break;
            }
        }
        return closed;
    }

    // ---- 绘制 ----

    public static void paint(Graphics g) {
        // Panels are drawn in the order they were added, so later panels paint over earlier ones.
        // Any open dialog is drawn last, on top.
        for (int i = 0; i < (widgets.size() / 2); i++) {
            ((Drawable) widgets.elementAt((i << 1) + 1)).draw(g);
        }
        paintCurrent(g);
    }

    /**
     * Draws only the top dialog; dialogs below it on the stack are not painted.
     */
    public static void paintCurrent(Graphics g) {
        if (stackDepth != 0) {
            ((MenuDialog) screenStack.elementAt(stackDepth - 1)).paint(g);
        }
    }

    // ---- handleInput 主循环 ----

    public static void handleInput() {
        // 1. 退出检查
        if (GameScreen.mainCanvas.isKeyJustPressed(1073741824L)) {
            // The payment screen was opened from the menu; this key sends the player back to
            // screen 6 instead of closing everything.
            if (screenId == 10 && confirmPending) {
                confirmPending = false;
                setScreen((byte) 6);
                return;
            }
            // Screens 9, 8 and 1 handle this key themselves. Every other screen closes through
            // phase 2, and screenId - 1 is kept for screen 0's cursor row on the next build. The
            // gem screen first clears a finished combine, whose places hold gems already used.
            if (screenId != 9 && screenId != 8 && screenId != 1) {
                // Closing screen 5 right after a combine first drops the placed gems' slot marks.
                // Those gems were already used, so clearEquipSlots must not return them on the
                // next build.
                if (screenId == 5) {
                    clearCombineResult();
                }
                previousScreen = (byte) (screenId - 1);
                previousSubIndex = 0;
                phase = 2;
                return;
            }
        }
        // 2. 遍历所有 drawable
        for (int i = 0; i < (widgets.size() / 2); i++) {
            // Panel i is at widgets element 2i + 1. Type 4 is a GridMenu and type 1 is the help
            // Widget.
            Drawable d = (Drawable) widgets.elementAt((i << 1) + 1);
            GridMenu panel = null;
            if (d.getType() == 4) {
                panel = (GridMenu) d;
            } else if (d.getType() == 1) {
                Widget widget = (Widget) d;
                // The help widget scrolls on up/down. Either of the masks 536870912L (1 << 29) or
                // 1073741824L returns to the menu screen, 6.
                widget.isActive();
                if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                    widget.scrollUp();
                } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                    widget.scrollDown();
                } else if (GameScreen.mainCanvas.isKeyJustPressed(536870912L) || GameScreen.mainCanvas.isKeyJustPressed(1073741824L)) {
                    setScreen((byte) 6);
                }
                continue;
            }
            // Only a focused panel reacts. Several panels may be checked in one frame, but the
            // first handler that returns ends the pass.
            if (panel.focused) {
                switch (screenId) {
                    case 0: {
                        // On screen 0, focus on the point bar sets the frame of the first sprite
                        // on the eleven stat entries to 20 + the selected button. For example,
                        // button 2 sets frame 22 on positions 2..12.
                        if (panel.getMenuId() == 1) {
                            // 同步属性项的图标帧
                            for (int j = 0; j < 5; j++) {
                                // getCommand(4, 0) is the entry's first sprite. Field [2] is the
                                // frame argument that was given as 23 when the entry was built.
                                findItem(j + 2, getPanel(0)).getCommand((byte) 4, 0)[2] = (short) (20 + panel.getSelectedIndex());
                            }
                            for (int j = 0; j < 6; j++) {
                                findItem(j + 7, getPanel(0)).getCommand((byte) 4, 0)[2] = (short) (20 + panel.getSelectedIndex());
                            }
                        }
                        // Mask 33554432L (1 << 25) steps to the next screen and 8388608L (1 << 23)
                        // to the previous one. From screen 0 the previous screen is the menu, 6,
                        // and from screen 6 the next one is 0, so these keys cycle through screens
                        // 0..6.
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            setScreen((byte) (screenId + 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            setScreen((byte) 6);
                            return;
                        }
                        // Menu id 0 is the background panel and ignores the arrow keys.
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            // On screen 0 the up key does nothing on the point and action bars
                            // once points reach 0. The down key is blocked only on the action bar.
                            if (panel.getMenuId() != 0) {
                                if (GameScreen.hero.points == 0) {
                                    return;
                                }
                                panel.moveUp();
                                if (panel.getMenuId() == 1) {
                                    // After the point cursor moves, the detail text shows the
                                    // matching slotNames line.
                                    findItem(1, getPanel(0)).setWrappedText(slotNames[panel.getSelectedIndex()], 0, 0);
                                }
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            if (panel.getMenuId() != 0) {
                                if (panel.getMenuId() == 2 && GameScreen.hero.points == 0) {
                                    return;
                                }
                                panel.moveDown();
                                if (panel.getMenuId() == 1) {
                                    findItem(1, getPanel(0)).setWrappedText(slotNames[panel.getSelectedIndex()], 0, 0);
                                }
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveLeft();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveRight();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L) || GameScreen.mainCanvas.isKeyJustPressed(256L)) {
                            // Enter covers masks 2097152L (1 << 21), 536870912L and 256L. It acts
                            // on the action bar (menu 2) always, and on the point bar only while
                            // points remain.
                            if (panel.getMenuId() != 1 || GameScreen.hero.points <= 0) {
                                if (panel.getMenuId() == 2) {
                                    // 宠物操作按钮
                                    if (GameScreen.hero.gateOpen) {
                                        // Without hero.gateOpen a dialog is shown instead.
                                        // confirmSelection is called a second time when the first
                                        // call did not return 0.
                                        if (panel.confirmSelection() == 0) {
                                            GameScreen.applyQuestAction(1);
                                        } else if (panel.confirmSelection() == 1) {
                                            GameScreen.applyQuestAction(3);
                                        }
                                    } else {
                                        ScriptRunner.showDialog(1, "Bạn chưa có thú cưng", 0, null);
                                    }
                                }
                            } else {
                                // Spending a point raises the chosen base stat, rewrites its
                                // number at position 9 + the index, and lets addStat recompute the
                                // derived stats. Then the two numbers that depend on it are
                                // rewritten: speedBase updates maxHpCap (2) and defense (4),
                                // speedBonus updates evasion (3) and stamina (5), and hitStun
                                // updates defense (4) and resist (6).
                                int selIndex = panel.confirmSelection();
                                switch (selIndex) {
                                    case 0: {
                                        GameScreen.hero.speedBase++;
                                        short[] sm = findItem(9 + selIndex, getPanel(0)).getCommand((byte) 14, 0);
                                        // The number is stored as two 16-bit halves. For example,
                                        // 70000 becomes 4464 in [3] and 1 in [4].
                                        sm[3] = (short) (GameScreen.hero.speedBase & 0xffff);
                                        sm[4] = (short) (GameScreen.hero.speedBase >> 16);
                                        GameScreen.hero.addStat(selIndex, 1);
                                        short[] rb = findItem(2, getPanel(0)).getCommand((byte) 14, 0);
                                        rb[3] = (short) (GameScreen.hero.maxHpCap & 0xffff);
                                        rb[4] = (short) (GameScreen.hero.maxHpCap >> 16);
                                        short[] ac = findItem(4, getPanel(0)).getCommand((byte) 14, 0);
                                        ac[3] = (short) (GameScreen.hero.defense & 0xffff);
                                        ac[4] = (short) (GameScreen.hero.defense >> 16);
                                        break;
                                    }
                                    case 1: {
                                        GameScreen.hero.speedBonus++;
                                        short[] sm = findItem(9 + selIndex, getPanel(0)).getCommand((byte) 14, 0);
                                        sm[3] = (short) (GameScreen.hero.speedBonus & 0xffff);
                                        sm[4] = (short) (GameScreen.hero.speedBonus >> 16);
                                        GameScreen.hero.addStat(selIndex, 1);
                                        short[] dam = findItem(3, getPanel(0)).getCommand((byte) 14, 0);
                                        dam[3] = (short) (GameScreen.hero.evasion & 0xffff);
                                        dam[4] = (short) (GameScreen.hero.evasion >> 16);
                                        short[] crt = findItem(5, getPanel(0)).getCommand((byte) 14, 0);
                                        crt[3] = (short) (GameScreen.hero.stamina & 0xffff);
                                        crt[4] = (short) (GameScreen.hero.stamina >> 16);
                                        break;
                                    }
                                    case 2: {
                                        GameScreen.hero.hitStun++;
                                        short[] sm = findItem(9 + selIndex, getPanel(0)).getCommand((byte) 14, 0);
                                        sm[3] = (short) (GameScreen.hero.hitStun & 0xffff);
                                        sm[4] = (short) (GameScreen.hero.hitStun >> 16);
                                        GameScreen.hero.addStat(selIndex, 1);
                                        short[] ac = findItem(4, getPanel(0)).getCommand((byte) 14, 0);
                                        ac[3] = (short) (GameScreen.hero.defense & 0xffff);
                                        ac[4] = (short) (GameScreen.hero.defense >> 16);
                                        short[] mag = findItem(6, getPanel(0)).getCommand((byte) 14, 0);
                                        mag[3] = (short) (GameScreen.hero.resist & 0xffff);
                                        mag[4] = (short) (GameScreen.hero.resist >> 16);
                                        break;
                                    }
                                }
                                // The points counter is entry position 12, the last of the stats
                                // array.
                                GameScreen.hero.points--;
                                short[] points = findItem(12, getPanel(0)).getCommand((byte) 14, 0);
                                points[3] = (short) (GameScreen.hero.points & 0xffff);
                                points[4] = (short) (GameScreen.hero.points >> 16);
                                // At 0 points the three buttons are hidden, the bar is
                                // deactivated, and the cursor passes to its first neighbour, the
                                // action bar, so focus does not stay on an empty bar.
                                if (GameScreen.hero.points == 0) {
                                    for (int j = 0; j < 3; j++) {
                                        findItem(j, panel).visible = false;
                                    }
                                    panel.deactivate();
                                    panel.neighbors[0].restoreCursor();
                                }
                                return;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // On screen 1 the exit key closes the socket overlay when panel 8 has
                        // focus: panels 4 and 7 and the panel 8 sockets are hidden. Otherwise it
                        // closes the screens like the common exit above. The overlay loop needs
                        // currentPet to be set.
                        if (GameScreen.mainCanvas.isKeyJustPressed(1073741824L) && panel.getMenuId() != 0) {
                            if (panel.getMenuId() == 8) {
                                panel.confirmSelection();
                                findItem(0, getPanel(4)).visible = false;
                                findItem(0, getPanel(7)).visible = false;
                                for (int socket = 0; socket < currentPet.links.length; socket++) {
                                    findItem(socket, getPanel(8)).visible = false;
                                }
                                return;
                            }
                            previousScreen = (byte) (screenId - 1);
                            previousSubIndex = 0;
                            phase = 2;
                            return;
                        }
                        // Fills in the detail text and deltas once after a build or a tab or list
                        // move, the first time the item grid is focused.
                        if (ScreenManager.refreshPending && panel.getMenuId() == 3) {
                            ScreenManager.refreshPending = false;
                            updateItemDetails(panel, 0, panel.items, false, 3);
                        }
                        // While the slot panel is focused on a valid slot, each frame restores the
                        // plain hero numbers and clears any deltas left by the item grid.
                        if (panel.getMenuId() == 1 && panel.getSelectedIndex() >= 0) {
                            refreshStats();
                        }
                        // Previous and next screen are 0 and 2.
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            setScreen((byte) (screenId - 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            setScreen((byte) (screenId + 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            if (panel.getMenuId() != 0) {
                                if (panel.getMenuId() == 3) {
                                    ScreenManager.refreshPending = true;
                                }
                                // Tab switch. The selected index is read before moveUp, so up from
                                // tab 1 loads tab 0's list (skills) and up from tab 2 loads tab
                                // 1's (quests). Field [2] of each tab's repeated sprite moves the
                                // highlight: 27 for the new tab and 19 for the one left. Up from
                                // tab 0 changes nothing.
                                if (panel.getMenuId() == 2) {
                                    ScreenManager.refreshPending = true;
                                    switch (panel.getSelectedIndex()) {
                                        case 1: {
                                            getPanel(3).setItems(GameScreen.hero.skills);
                                            findItem(0, getPanel(2)).getCommand((byte) 12, 0)[2] = 27;
                                            findItem(1, getPanel(2)).getCommand((byte) 12, 0)[2] = 19;
                                            break;
                                        }
                                        case 2: {
                                            getPanel(3).setItems(GameScreen.hero.quests);
                                            findItem(1, getPanel(2)).getCommand((byte) 12, 0)[2] = 27;
                                            findItem(2, getPanel(2)).getCommand((byte) 12, 0)[2] = 19;
                                            break;
                                        }
                                    }
                                }
                                panel.moveUp();
                                // After a slot move, the detail text shows that slot's item name
                                // and the numbers are reset to plain hero values.
                                if (panel.getMenuId() == 1 && panel.getSelectedIndex() >= 0) {
                                    findItem(1, getPanel(0)).setWrappedText(slotLabels[panel.getSelectedIndex()], 0, 0);
                                    refreshStats();
                                }
                                // updateItemDetails does nothing unless the panel is the item grid
                                // (menu 3) and the index is inside its list, so it can be called
                                // after every move.
                                updateItemDetails(panel, 0, panel.items, false, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            if (panel.getMenuId() != 0) {
                                if (panel.getMenuId() == 3) {
                                    ScreenManager.refreshPending = true;
                                }
                                if (panel.getMenuId() == 2) {
                                    ScreenManager.refreshPending = true;
                                    // Down works the same way: from tab 0 it loads quests and from
                                    // tab 1 pets, and the highlight moves forward.
                                    switch (panel.getSelectedIndex()) {
                                        case 0: {
                                            getPanel(3).setItems(GameScreen.hero.quests);
                                            findItem(0, getPanel(2)).getCommand((byte) 12, 0)[2] = 19;
                                            findItem(1, getPanel(2)).getCommand((byte) 12, 0)[2] = 27;
                                            break;
                                        }
                                        case 1: {
                                            getPanel(3).setItems(GameScreen.hero.pets);
                                            findItem(1, getPanel(2)).getCommand((byte) 12, 0)[2] = 19;
                                            findItem(2, getPanel(2)).getCommand((byte) 12, 0)[2] = 27;
                                            break;
                                        }
                                    }
                                }
                                panel.moveDown();
                                if (panel.getMenuId() == 1 && panel.getSelectedIndex() < slotLabels.length) {
                                    findItem(1, getPanel(0)).setWrappedText(slotLabels[panel.getSelectedIndex()], 0, 0);
                                    refreshStats();
                                }
                                updateItemDetails(panel, 0, panel.items, false, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveLeft();
                                if (panel.getMenuId() == 1) {
                                    findItem(1, getPanel(0)).setWrappedText(slotLabels[panel.getSelectedIndex()], 0, 0);
                                    refreshStats();
                                }
                                // Moving along the unit bar selects that unit as currentPet,
                                // rebuilds socket panel 6 from its links, and sets each socket's
                                // filled or empty sprite.
                                if (panel.getMenuId() == 5) {
                                    Unit petUnit = (Unit) GameScreen.hero.items.elementAt(panel.getSelectedIndex());
                                    currentPet = petUnit;
                                    buildPetPanel(petUnit, 6);
                                    refreshPetSlots(panel.getSelectedIndex());
                                }
                                updateItemDetails(panel, 0, panel.items, false, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveRight();
                                if (panel.getMenuId() == 1) {
                                    findItem(1, getPanel(0)).setWrappedText(slotLabels[panel.getSelectedIndex()], 0, 0);
                                    refreshStats();
                                }
                                if (panel.getMenuId() == 5) {
                                    Unit petUnit = (Unit) GameScreen.hero.items.elementAt(panel.getSelectedIndex());
                                    currentPet = petUnit;
                                    buildPetPanel(petUnit, 6);
                                    refreshPetSlots(panel.getSelectedIndex());
                                }
                                updateItemDetails(panel, 0, panel.items, false, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L) || GameScreen.mainCanvas.isKeyJustPressed(256L)) {
                            if (panel.getMenuId() == 0) {
                                break;
                            }
                            switch (panel.getMenuId()) {
                                case 1: {
                                    // Slot 2 gets a three-option dialog (75) whose middle option
                                    // depends on hero.mountActive. Other slots get dialog 73.
                                    // selectedSlot records which slot the dialog is about.
                                    selectedSlot = panel.getSelectedIndex();
                                    if (panel.getSelectedIndex() != 2) {
                                        MenuDialog.show(73, 120, 100, new String[]{"kiểm tra", "Hủy bỏ"}, null);
                                        selectedSlot = panel.getSelectedIndex();
                                    } else {
                                        String[] opts = null;
                                        if (GameScreen.hero.mountActive) {
                                            opts = new String[]{"kiểm tra", "tàn tật", "Hủy bỏ"};
                                        } else {
                                            opts = new String[]{"kiểm tra", "sử dụng", "Hủy bỏ"};
                                        }
                                        MenuDialog.show(75, 120, 100, opts, null);
                                    }
                                    break;
                                }
                                case 3: {
                                    // Items of categories 0..5 open the four-option dialog. Any
                                    // other category goes through updateItemDetails with action 1,
                                    // which opens its own dialog when needed.
                                    if (panel.getSelectedIndex() < panel.items.size()) {
                                        // Category 0..5 items open dialog 76. Others go through
                                        // updateItemDetails with action 1 to show their own
                                        // dialog. Indices past the list are ignored.
                                        switch (((Unit) panel.items.elementAt(panel.getSelectedIndex())).stats[1]) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5: {
                                                MenuDialog.show(76, 120, 120, new String[]{"thiết bị", "kiểm tra", "hủy hoại", "Hủy bỏ"}, null);
                                                break;
                                            }
                                            default: {
                                                updateItemDetails(panel, 1, panel.items, false, 3);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    // Confirming a unit records it as selectedSlot, which
                                    // refreshPetEquip later uses to find the unit to change.
                                    panel.confirmSelection();
                                    selectedSlot = panel.getSelectedIndex();
                                    break;
                                }
                                case 6: {
                                    // Confirming a socket opens the set-gem dialog (79). The
                                    // socket index is read from panel 6's selection when the gem
                                    // is applied.
                                    panel.confirmSelection();
                                    MenuDialog.show(79, 120, 100, new String[]{"Khảm", "Hủy bỏ"}, null);
                                    break;
                                }
                                case 8: {
                                    // Confirming on panel 8 closes the overlay the same way as the
                                    // exit key.
                                    panel.confirmSelection();
                                    findItem(0, getPanel(4)).visible = false;
                                    findItem(0, getPanel(7)).visible = false;
                                    for (int socket = 0; socket < currentPet.links.length; socket++) {
                                        findItem(socket, getPanel(8)).visible = false;
                                    }
                                    break;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            setScreen((byte) (screenId - 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            setScreen((byte) (screenId + 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            panel.moveUp();
                            // selectedEntry follows the cursor only while it is on a real entry
                            // (index > -1).
                            if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1) {
                                selectedEntry = panel.getSelectedIndex();
                            }
                            // The detail text is levelTexts[index + groupBase[group]]. For
                            // example, entry 2 of group 1 shows levelTexts[11].
                            if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1) {
                                findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[panel.getSelectedIndex() + groupBase[group]], 0, 0);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            panel.moveDown();
                            if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1) {
                                selectedEntry = panel.getSelectedIndex();
                            }
                            // Down uses the entry count as its bound instead of -1. A cursor at or
                            // past counts[group] shows no text.
                            if (panel.getMenuId() == 2 && panel.getSelectedIndex() < counts[group]) {
                                findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[panel.getSelectedIndex() + groupBase[group]], 0, 0);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
                            if (panel.getMenuId() != 0) {
                                // Left on an even index (the left column) goes to the previous
                                // group, clamped at 0, so group 0 just rebuilds itself. The panel
                                // is rebuilt before the cursor reset, and the tab cursor is synced
                                // to the new group.
                                if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1 && panel.getSelectedIndex() % 2 == 0) {
                                    group--;
                                    if (group <= 0) {
                                        group = 0;
                                    }
                                    rebuildSkillPanel();
                                    panel.resetCursor();
                                    panel.restoreCursor();
                                    selectedEntry = 0;
                                    getPanel(1).cursorCol = group;
                                    findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[panel.getSelectedIndex() + groupBase[group]], 0, 0);
                                    return;
                                }
                                panel.moveLeft();
                                if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1) {
                                    findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[panel.getSelectedIndex() + groupBase[group]], 0, 0);
                                }
                                // Left or right on the tab bar resets the skill cursor and copies
                                // the tab index into group, then rebuilds the skill grid.
                                if (panel.getMenuId() == 1) {
                                    getPanel(2).resetCursor();
                                    setGroupFromMenu(panel);
                                    return;
                                }
                                if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1) {
                                    selectedEntry = panel.getSelectedIndex();
                                }
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
                            if (panel.getMenuId() != 0) {
                                // Right on an odd index (the right column) of a real entry goes to
                                // the next group, clamped at 2. Here the cursor is reset before
                                // the rebuild, the reverse of the left-key path.
                                if (panel.getMenuId() == 2 && panel.getSelectedIndex() < counts[group] && panel.getSelectedIndex() % 2 == 1) {
                                    group++;
                                    if (group >= 2) {
                                        group = 2;
                                    }
                                    panel.resetCursor();
                                    rebuildSkillPanel();
                                    panel.restoreCursor();
                                    selectedEntry = 0;
                                    getPanel(1).cursorCol = group;
                                    findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[panel.getSelectedIndex() + groupBase[group]], 0, 0);
                                    return;
                                }
                                panel.moveRight();
                                if (panel.getMenuId() == 2 && panel.getSelectedIndex() < counts[group]) {
                                    findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[panel.getSelectedIndex() + groupBase[group]], 0, 0);
                                }
                                if (panel.getMenuId() == 1) {
                                    getPanel(2).resetCursor();
                                    setGroupFromMenu(panel);
                                    return;
                                }
                                if (panel.getMenuId() == 2 && panel.getSelectedIndex() > -1) {
                                    selectedEntry = panel.getSelectedIndex();
                                }
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(2097408L) && panel.getMenuId() != 0) {
                            // Mask 2097408L is 2097152L | 256L. Confirming a tab resets the skill
                            // cursor and shows the group's first skill text.
                            if (panel.getMenuId() == 1) {
                                getPanel(2).resetCursor();
                                selectedEntry = 0;
                                findItem(1, getPanel(0)).setWrappedText(GameScreen.hero.levelTexts[0 + groupBase[group]], 0, 1);
                            }
                            if (panel.getMenuId() == 2) {
                                int skillIndex = panel.getSelectedIndex();
                                // A tier can be bought when its level is below the number of costs
                                // and its next cost is within soul. For example, soul 500 and cost
                                // 120 leave soul at 380 and raise the level by 1. The
                                // (short)(byte) cast keeps the level within -128..127.
                                if (Player2.costTable[skillIndex + groupStart[group]].length > GameScreen.hero.tierLevels[skillIndex + groupStart[group]] && Player2.costTable[skillIndex + groupStart[group]][GameScreen.hero.tierLevels[panel.getSelectedIndex() + groupStart[group]]] <= GameScreen.hero.soul && GameScreen.hero.tierLevels[skillIndex + groupStart[group]] < Player2.costTable[panel.getSelectedIndex() + groupStart[group]].length) {
                                    GameScreen.hero.soul -= Player2.costTable[panel.getSelectedIndex() + groupStart[group]][GameScreen.hero.tierLevels[panel.getSelectedIndex() + groupStart[group]]];
                                    int tierIndex = skillIndex + groupStart[group];
                                    short[] tierLevels = GameScreen.hero.tierLevels;
                                    tierLevels[tierIndex] = (short) (byte) (tierLevels[tierIndex] + 1);
                                    // Rebuilding restyles every cost against the new soul, so a
                                    // cost that is no longer affordable changes to style 2.
                                    rebuildSkillPanel();
                                    // Position 2 of panel 0 is the soul counter added during the
                                    // build.
                                    short[] soulCmd = findItem(2, getPanel(0)).getCommand((byte) 14, 0);
                                    soulCmd[3] = (short) (GameScreen.hero.soul & 0xffff);
                                    soulCmd[4] = (short) (GameScreen.hero.soul >> 16);
                                    // Tiers 15 and 16 are the first two of group 2. Buying them
                                    // refreshes bonusAttack and bonusPower from statBonus. Every
                                    // purchase then recalculates max HP and defense.
                                    if ((skillIndex + groupStart[group]) == 0xf) {
                                        GameScreen.hero.bonusAttack = GameScreen.hero.statBonus(15);
                                    }
                                    if ((skillIndex + groupStart[group]) == 0x10) {
                                        GameScreen.hero.bonusPower = (short) GameScreen.hero.statBonus(16);
                                    }
                                    GameScreen.hero.updateMaxHp();
                                    GameScreen.hero.updateDefense();
                                }
                            }
                            panel.confirmSelection();
                            return;
                        }
                        break;
                    }
                    case 3: {
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            setScreen((byte) (screenId - 1));
                            return;
                        }
                        // Screen 3 steps between screens 2 and 4.
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            setScreen((byte) (screenId + 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            // Up acts only when a task above exists; the text for the entry above
                            // is set before the cursor moves. Down is bounded by the last questLog
                            // entry, so the cursor never reaches placeholder rows.
                            if (panel.getMenuId() != 0 && panel.getSelectedIndex() > 0) {
                                findItem(1, getPanel(0)).setWrappedText(((String[]) questLog.elementAt(panel.getSelectedIndex() - 1))[0], 0, 0);
                                panel.moveUp();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            if (panel.getMenuId() != 0 && panel.getSelectedIndex() < questLog.size() - 1) {
                                findItem(1, getPanel(0)).setWrappedText(((String[]) questLog.elementAt(panel.getSelectedIndex() + 1))[0], 0, 0);
                                panel.moveDown();
                                return;
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            setScreen((byte) (screenId - 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            setScreen((byte) (screenId + 1));
                            return;
                        }
                        // findNeighbor direction codes are 0 = +y, 1 = +x, 2 = -y and 3 = -x. The
                        // up key uses 2 and the down key 0.
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            int next = findNeighbor(selectedMapIndex, 2);
                            if (next != selectedMapIndex) {
                                // The marker sprite (entry 2) gets x + 1 and y - 5, the same
                                // offset used when it was built, in fields 4 and 5. Each key moves
                                // the cursor only when a map point lies that way.
                                selectedMapIndex = next;
                                // Rewrites x [4] and y [5] of the marker's sprite in entry 2, then
                                // shows the new map's name in entry 1.
                                short[] mapCmd = findItem(2, getPanel(0)).getCommand((byte) 4, 0);
                                mapCmd[4] = (short) (mapPositions[selectedMapIndex][0] + 1);
                                mapCmd[5] = (short) (mapPositions[selectedMapIndex][1] - 5);
                                findItem(1, getPanel(0)).setWrappedText(mapLabels[selectedMapIndex][0], 0, 0);
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
                            int next = findNeighbor(selectedMapIndex, 3);
                            if (next != selectedMapIndex) {
                                selectedMapIndex = next;
                                short[] mapCmd = findItem(2, getPanel(0)).getCommand((byte) 4, 0);
                                mapCmd[4] = (short) (mapPositions[selectedMapIndex][0] + 1);
                                mapCmd[5] = (short) (mapPositions[selectedMapIndex][1] - 5);
                                findItem(1, getPanel(0)).setWrappedText(mapLabels[selectedMapIndex][0], 0, 0);
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            int next = findNeighbor(selectedMapIndex, 0);
                            if (next != selectedMapIndex) {
                                selectedMapIndex = next;
                                short[] mapCmd = findItem(2, getPanel(0)).getCommand((byte) 4, 0);
                                mapCmd[4] = (short) (mapPositions[selectedMapIndex][0] + 1);
                                mapCmd[5] = (short) (mapPositions[selectedMapIndex][1] - 5);
                                findItem(1, getPanel(0)).setWrappedText(mapLabels[selectedMapIndex][0], 0, 0);
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
                            int next = findNeighbor(selectedMapIndex, 1);
                            if (next != selectedMapIndex) {
                                selectedMapIndex = next;
                                short[] mapCmd = findItem(2, getPanel(0)).getCommand((byte) 4, 0);
                                mapCmd[4] = (short) (mapPositions[selectedMapIndex][0] + 1);
                                mapCmd[5] = (short) (mapPositions[selectedMapIndex][1] - 5);
                                findItem(1, getPanel(0)).setWrappedText(mapLabels[selectedMapIndex][0], 0, 0);
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            clearCombineResult();
                            setScreen((byte) (screenId - 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            clearCombineResult();
                            setScreen((byte) (screenId + 1));
                            return;
                        }
                        // Every key on screen 5 first clears a finished combine. After a result,
                        // the next key removes its effect sprites and the slot marks.
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            clearCombineResult();
                            if (panel.getMenuId() != 0) {
                                panel.moveUp();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            clearCombineResult();
                            if (panel.getMenuId() != 0) {
                                panel.moveDown();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
                            clearCombineResult();
                            if (panel.getMenuId() != 0) {
                                panel.moveLeft();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
                            clearCombineResult();
                            if (panel.getMenuId() != 0) {
                                panel.moveRight();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(256L) || GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L)) {
                            // Enter clears first, so handleItemSlot always starts from empty slots
                            // after a combine.
                            clearCombineResult();
                            handleItemSlot(panel);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (GameScreen.mainCanvas.isKeyJustPressed(8388608L)) {
                            setScreen((byte) (screenId - 1));
                            return;
                        }
                        if (GameScreen.mainCanvas.isKeyJustPressed(33554432L)) {
                            setScreen((byte) 0);
                            return;
                        }
                        // Only the button panel moves; menu id 0 ignores the arrow keys.
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveUp();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveDown();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(256L) || GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L)) {
                            if (panel.getMenuId() == 0) {
                                break;
                            }
                            // Option 2 stores 0 as the cursor to restore and opens the payment
                            // screen through openScreen. Option 4 hands control to the canvas with
                            // setPhase(4, false, true, false).
                            switch (panel.confirmSelection()) {
                                case 0: {
                                    setScreen((byte) 9);
                                    break;
                                }
                                case 1: {
                                    setScreen((byte) 8);
                                    break;
                                }
                                case 2: {
                                    previousScreen = 0;
                                    previousSubIndex = 0;
                                    openScreen((byte) 10);
                                    confirmPending = true;
                                    break;
                                }
                                case 3: {
                                    MenuDialog.show(70, 120, 100, new String[]{"Chắc chắn", "Hủy bỏ"}, null);
                                    break;
                                }
                                case 4: {
                                    GameScreen.mainCanvas.setPhase(4, false, true, false);
                                    break;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 7: {
                        // Shop
                        if (panel.getMenuId() != 0) {
                            // A change of focused panel refills both previews. Each call writes
                            // only when its panel type matches, so at most the focused one changes
                            // the text.
                            if (panel.getMenuId() != lastMode) {
                                updateItemDetails(panel, 0, GameScreen.lastQuery, true, 1);
                                updateItemDetails(panel, 0, panel.items, true, 3);
                            }
                            lastMode = panel.getMenuId();
                        }
                        if (panel.getMenuId() == 1) {
                            inventoryMode = true;
                        }
                        if (panel.getMenuId() == 3) {
                            inventoryMode = false;
                        }
                        // The gold number is rewritten every frame, so a purchase or sale made
                        // through the dialogs shows without a rebuild.
                        short[] moneyCmd = findItem(0, getPanel(0)).getCommand((byte) 14, 0);
                        moneyCmd[3] = (short) (GameScreen.hero.gold & 0xffff);
                        moneyCmd[4] = (short) (GameScreen.hero.gold >> 16);
                        // Menu id 2 here is the type bar, getPanel(3), and the list it fills is
                        // getPanel(2). Otherwise the tab logic is the same as on screen 1.
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            if (panel.getMenuId() != 0) {
                                if (panel.getMenuId() == 2) {
                                    switch (panel.getSelectedIndex()) {
                                        case 1: {
                                            getPanel(2).setItems(GameScreen.hero.skills);
                                            findItem(0, getPanel(3)).getCommand((byte) 12, 0)[2] = 27;
                                            findItem(1, getPanel(3)).getCommand((byte) 12, 0)[2] = 19;
                                            break;
                                        }
                                        case 2: {
                                            getPanel(2).setItems(GameScreen.hero.quests);
                                            findItem(1, getPanel(3)).getCommand((byte) 12, 0)[2] = 27;
                                            findItem(2, getPanel(3)).getCommand((byte) 12, 0)[2] = 19;
                                            break;
                                        }
                                    }
                                }
                                panel.moveUp();
                                // Both previews run after every move. The one for menu 1 reads
                                // lastQuery and the one for menu 3 reads the panel's own list;
                                // preview mode writes only the name into entry 0.
                                updateItemDetails(panel, 0, GameScreen.lastQuery, true, 1);
                                updateItemDetails(panel, 0, panel.items, true, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            if (panel.getMenuId() != 0) {
                                if (panel.getMenuId() == 2) {
                                    switch (panel.getSelectedIndex()) {
                                        case 0: {
                                            getPanel(2).setItems(GameScreen.hero.quests);
                                            findItem(0, getPanel(3)).getCommand((byte) 12, 0)[2] = 19;
                                            findItem(1, getPanel(3)).getCommand((byte) 12, 0)[2] = 27;
                                            break;
                                        }
                                        case 1: {
                                            getPanel(2).setItems(GameScreen.hero.pets);
                                            findItem(1, getPanel(3)).getCommand((byte) 12, 0)[2] = 19;
                                            findItem(2, getPanel(3)).getCommand((byte) 12, 0)[2] = 27;
                                            break;
                                        }
                                    }
                                }
                                panel.moveDown();
                                updateItemDetails(panel, 0, GameScreen.lastQuery, true, 1);
                                updateItemDetails(panel, 0, panel.items, true, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveLeft();
                                updateItemDetails(panel, 0, GameScreen.lastQuery, true, 1);
                                updateItemDetails(panel, 0, panel.items, true, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
                            if (panel.getMenuId() != 0) {
                                panel.moveRight();
                                updateItemDetails(panel, 0, GameScreen.lastQuery, true, 1);
                                updateItemDetails(panel, 0, panel.items, true, 3);
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(256L) || GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L)) {
                            if (panel.getMenuId() == 0) {
                                break;
                            }
                            // Indices past the list are ignored. Otherwise the unit is kept in
                            // pendingItem and the buy dialog (77) or sell dialog (78) is shown;
                            // the trade itself happens later with that unit.
                            int confirmIdx = panel.confirmSelection();
                            int gridType = panel.getMenuId();
                            selectedIndex = confirmIdx;
                            if (gridType == 1) {
                                // 购买确认
                                if (confirmIdx < GameScreen.lastQuery.size()) {
                                    pendingItem = (Unit) GameScreen.lastQuery.elementAt(confirmIdx);
                                    MenuDialog.show(77, 120, 60, new String[]{"mua nón", "Hủy bỏ"}, null);
                                }
                            } else if (gridType == 3) {
                                // 出售确认
                                if (confirmIdx < panel.items.size()) {
                                    pendingItem = (Unit) panel.items.elementAt(confirmIdx);
                                    MenuDialog.show(78, 120, 60, new String[]{"bán", "Hủy bỏ"}, null);
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 8: {
                        // Up and down pick slot 0 or 1 and move the cursor sprite by 105 pixels.
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            GameScreen.menuIndex = 0;
                            findItem(0, getPanel(0)).getCommand((byte) 4, 0)[5] = (short) (40 + GameScreen.menuIndex * 0x69);
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            GameScreen.menuIndex = 1;
                            findItem(0, getPanel(0)).getCommand((byte) 4, 0)[5] = (short) (40 + GameScreen.menuIndex * 0x69);
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(256L) || GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L)) {
                            // Nothing happens if saveSlot returns false. When isSaving is set, the
                            // screens are left by popping the game state directly, without phase
                            // 2, and the flag is cleared. Either way the line at index 13 of
                            // names[4] is shown. Without isSaving, screen 8 is rebuilt so the slot
                            // text updates.
                            if (GameScreen.saveSlot(GameScreen.menuIndex)) {
                                GameScreen.saveDate(GameScreen.menuIndex);
                                if (GameScreen.isSaving) {
                                    previousScreen = (byte) (screenId - 1);
                                    previousSubIndex = 0;
                                    widgets.removeAllElements();
                                    tickCount = 0;
                                    selectedEntry = 0;
                                    selectedSlot = 0;
                                    selectedIndex = 0;
                                    pendingLevel = 0;
                                    GameScreen.popState();
                                    GameScreen.isSaving = false;
                                    ScriptRunner.showDialog(1, "          " + MonsterAi.splitString(ResourceLoader.names[4], '\n')[13], 0, null);
                                } else {
                                    ScriptRunner.showDialog(1, "          " + MonsterAi.splitString(ResourceLoader.names[4], '\n')[13], 0, null);
                                    setScreen((byte) 8);
                                }
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(1073741824L)) {
                            // The common exit skips screen 8, so its exit key lands here. A save
                            // started with isSaving pops back out; otherwise the exit key returns
                            // to the menu.
                            if (GameScreen.isSaving) {
                                previousScreen = (byte) (screenId - 1);
                                previousSubIndex = 0;
                                widgets.removeAllElements();
                                tickCount = 0;
                                selectedEntry = 0;
                                selectedSlot = 0;
                                selectedIndex = 0;
                                pendingLevel = 0;
                                GameScreen.popState();
                                GameScreen.isSaving = false;
                            } else {
                                setScreen((byte) 6);
                            }
                        }
                        break;
                    }
                    case 10: {
                        // payment
                        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                            // The buttons sit in panel 0, so only menu id 0 moves.
                            if (panel.getMenuId() == 0) {
                                panel.moveUp();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                            if (panel.getMenuId() == 0) {
                                panel.moveDown();
                                return;
                            }
                        } else if (GameScreen.mainCanvas.isKeyJustPressed(256L) || GameScreen.mainCanvas.isKeyJustPressed(2097152L) || GameScreen.mainCanvas.isKeyJustPressed(536870912L)) {
                            // The option picks the arguments passed to GameScreen.showMessage.
                            // Option 1 is refused from levelTier 99 upward, and option 2 depends
                            // on gateOpened and purchaseCounts[3].
                            int selPanel = panel.confirmSelection();
                            switch (selPanel) {
                                case 0: {
                                    GameScreen.showMessage(0, 0, "10086", "0", 1, 0);
                                    GameScreen.flushDialogs();
                                    break;
                                }
                                case 1: {
                                    if (GameScreen.hero.levelTier < 99) {
                                        GameScreen.showMessage(2, 0, "10086", "2", 1, 2);
                                    } else {
                                        ScriptRunner.showDialog(1, "Cấp độ của bạn đã đầy", 0, null);
                                    }
                                    GameScreen.flushDialogs();
                                    break;
                                }
                                case 2: {
                                    if (!GameScreen.hero.gateOpened) {
                                        // Option 2 picks a message from storyStarted and
                                        // Context.purchaseCounts[3]. It sends only when the story has
                                        // started and the flag is not 1.
                                        if (Context.purchaseCounts[3] == 1) {
                                            ScriptRunner.showDialog(1, "Bạn có thể mua vật nuôi", 0, null);
                                        } else {
                                            ScriptRunner.showDialog(1, "\"Câu chuyện bắt đầu", 0, null);
                                        }
                                    } else if (Context.purchaseCounts[3] == 1) {
                                        ScriptRunner.showDialog(1, "bạn có một con vật cưng", 0, null);
                                    } else {
                                        GameScreen.showMessage(3, 0, "10086", "3", 1, 3);
                                        GameScreen.flushDialogs();
                                    }
                                    break;
                                }
                                case 3: {
                                    GameScreen.showMessage(4, 0, "10086", "4", 1, 4);
                                    GameScreen.flushDialogs();
                                    break;
                                }
                            }
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * equipped holds the gem ids in the three placement slots (two to combine and one luck stone),
     * with -1 meaning empty. Each placed gem goes back to category 8 of the inventory and its slot
     * is emptied.
     */
    public static void clearEquipSlots() {
        for (int i = 0; i < GameScreen.hero.equipped.length; i++) {
            if (GameScreen.hero.equipped[i] != -1) {
                GameScreen.hero.addItem(GameScreen.hero.equipped[i], (byte) 8, false, null);
                GameScreen.hero.equipped[i] = -1;
            }
        }
    }

    /**
     * Sets each socket icon on panel 6 for the unit at pIndex through its second sprite (command 4
     * index 1). A filled socket gets row 8 and frame links - 1; an empty one (-1) gets row 10,
     * frame 0. For example, links {3, -1} give [2]=8, [3]=2 and [2]=10, [3]=0. Panel 6 must have
     * been rebuilt for this unit.
     */
    public static void refreshPetSlots(int pIndex) {
        Unit petUnit = (Unit) GameScreen.hero.items.elementAt(pIndex);
        for (int i = 0; i < petUnit.links.length; i++) {
            short[] cmd = findItem(i, getPanel(6)).getCommand((byte) 4, 1);
            if (petUnit.links[i] != -1) {
                cmd[3] = (short) (petUnit.links[i] - 1);
                cmd[2] = 8;
            } else {
                cmd[3] = 0;
                cmd[2] = 10;
            }
        }
    }

    /**
     * Button 0 combines two placed gems of the same id, button 1 takes the placed gems out, and
     * the gem list (menu 3) places gems. Gems leave the inventory through setItemSlot when placed,
     * so a combine only adds its result.
     */
    public static void handleItemSlot(GridMenu gm) {
        if (gm.getMenuId() != 0) {
            if (gm.getMenuId() == 1) {
                if (gm.getSelectedIndex() == 0) {
                    // 合成宝石
                    if (GameScreen.hero.equipped[0] != -1 && GameScreen.hero.equipped[1] != -1) {
                        // Effect sprites over both placed gems go onto entry 1. clearCombineResult
                        // later trims them.
                        findItem(1, getPanel(0)).addSlidingSprite(0x2d, 0, 5, 3, 66, 42, 1, 20);
                        findItem(1, getPanel(0)).addSlidingSprite(0x2d, 0, 5, 3, 66, 82, 1, 20);
                        // The success roll uses the placed gem's level + 1. Success adds one gem
                        // one level higher. Failure returns one gem of the original level. The
                        // placed gems were removed from the inventory when they were put in, so
                        // they are not returned here. mapChoice records the outcome for
                        // clearCombineResult.
                        if (Unit.rollChance(GameScreen.hero.equipped[0] + 1)) {
                            // For example, with equipped[0] = 3 the roll uses 4. Success adds gem
                            // 4 and draws it at (171, 51); failure adds gem 3 back. equipped is
                            // not cleared here; the next key on screen 5 clears it through
                            // clearCombineResult.
                            GameScreen.mapChoice = 1;
                            findItem(1, getPanel(0)).addSlidingSprite(0x3f, 0, 14, 3, 170, 60, 1, 20);
                            findItem(1, getPanel(0)).addSprite(0x38, 8, GameScreen.hero.equipped[0] + 1, 171, 51, 20);
                            GameScreen.hero.addItem((short) (GameScreen.hero.equipped[0] + 1), (byte) 8, false, null);
                        } else {
                            GameScreen.mapChoice = 2;
                            findItem(1, getPanel(0)).addSlidingSprite(0x3e, 0, 16, 3, 66, 62, 1, 20);
                            GameScreen.hero.addItem(GameScreen.hero.equipped[0], (byte) 8, false, null);
                        }
                    } else {
                        ScriptRunner.showDialog(1, "\"Hãy đặt đá quý tổng hợp", 0, null);
                    }
                }
                // Each placed gem added one sprite to entry 1. One trailing command is removed per
                // occupied slot, then the gems are returned.
                if (gm.getSelectedIndex() == 1) {
                    for (int i = 0; i < GameScreen.hero.equipped.length; i++) {
                        if (GameScreen.hero.equipped[i] != -1) {
                            findItem(1, getPanel(0)).removeCommand(findItem(1, getPanel(0)).commands.size() - 1);
                        }
                    }
                    clearEquipSlots();
                }
            } else if (gm.getMenuId() == 3) {
                // 放入宝石
                if (gm.getSelectedIndex() < gm.items.size()) {
                    // A gem's id is stats[0]. Id 10 goes only to the luck slot (2). Id 9 cannot be
                    // combined. Other ids fill slot 0, then slot 1 if they match slot 0.
                    Unit selectedGem = (Unit) gm.items.elementAt(gm.getSelectedIndex());
                    if (selectedGem.stats[0] == 10) {
                        if (GameScreen.hero.equipped[2] == -1) {
                            // The sprite coordinates are (43, 50) for the luck slot, (67, 29) for
                            // slot 0 and (67, 73) for slot 1.
                            GameScreen.hero.setItemSlot(selectedGem.stats[0], (byte) selectedGem.stats[1], false, null);
                            GameScreen.hero.equipped[2] = selectedGem.stats[0];
                            findItem(1, getPanel(0)).addSprite(56, 8, GameScreen.hero.equipped[2], 0x2b, 0x32, 20);
                        } else {
                            ScriptRunner.showDialog(1, "đặt đá may mắn", 0, null);
                        }
                    } else if (selectedGem.stats[0] == 9) {
                        ScriptRunner.showDialog(1, "Đá quý cấp cao nhất không thể tiếp tục được tổng hợp", 0, null);
                    } else if (GameScreen.hero.equipped[0] == -1) {
                        GameScreen.hero.setItemSlot(selectedGem.stats[0], (byte) selectedGem.stats[1], false, null);
                        GameScreen.hero.equipped[0] = selectedGem.stats[0];
                        findItem(1, getPanel(0)).addSprite(56, 8, GameScreen.hero.equipped[0], 0x43, 0x1d, 20);
                    } else if (GameScreen.hero.equipped[1] == -1) {
                        if (GameScreen.hero.equipped[0] != selectedGem.stats[0]) {
                            ScriptRunner.showDialog(1, "Đã chọn loại đá quý không phù hợp", 0, null);
                        } else {
                            GameScreen.hero.setItemSlot(selectedGem.stats[0], (byte) selectedGem.stats[1], false, null);
                            GameScreen.hero.equipped[1] = selectedGem.stats[0];
                            // Once slot 1 is filled, focus moves from the gem list to the button
                            // panel, ready to combine.
                            findItem(1, getPanel(0)).addSprite(56, 8, GameScreen.hero.equipped[0], 0x43, 0x49, 20);
                            gm.deactivate();
                            getPanel(1).restoreCursor();
                            getPanel(1).resetCursor();
                        }
                    } else {
                        ScriptRunner.showDialog(1, "Các viên ngọc đã được đặt, vui lòng click để tổng hợp hoặc click để dỡ", 0, null);
                    }
                }
            }
        }
    }

    /**
     * The tab index becomes the group directly, so tabs 0..2 map to groups 0..2.
     */
    public static void setGroupFromMenu(GridMenu gridMenu) {
        group = (byte) gridMenu.getSelectedIndex();
        rebuildSkillPanel();
    }

    /**
     * Buying needs strictly more gold than the price; gold equal to the price is refused. The
     * price is taken first and refunded if addItem fails. Prices are values[11] × 10 for
     * categories 0..5, values[4] × 10 for category 7, and getLevelCost(values[8]) for category 8.
     * Category 6 cannot be bought. getPanel(2) is the shop's item list, resized after each item is
     * added.
     */
    public static void tradeItem(Unit item, boolean buying) {
        if (buying) {
            switch (item.stats[1]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (GameScreen.hero.gold > item.values[11] * 10) {
                        GameScreen.hero.gold -= item.values[11] * 10;
                        if (!GameScreen.hero.addItem(item.stats[0], (byte) item.stats[1], true, null)) {
                            GameScreen.hero.gold += item.values[11] * 10;
                        }
                        int shopRows = GameScreen.hero.skillPoints / 7 >= 3 ? (GameScreen.hero.skillPoints / 7 + 1) : 3;
                        getPanel(2).setGrid(shopRows, 7, 3, 7, 0, 0);
                    } else {
                        ScriptRunner.showDialog(1, "Thiếu vốn", 0, null);
                    }
                    break;
                }
                case 7: {
                    if (GameScreen.hero.gold > item.values[4] * 10) {
                        GameScreen.hero.gold -= item.values[4] * 10;
                        // Category 7 items with values[1] equal to 10 or 11 are not stored. Type
                        // 10 resets the player stats and type 11 adds values[4] to soul.
                        if (item.values[1] == 10) {
                            GameScreen.resetPlayerStats();
                        } else if (item.values[1] == 11) {
                            GameScreen.hero.soul += item.values[4];
                        } else {
                            if (!GameScreen.hero.addItem(item.stats[0], (byte) item.stats[1], true, null)) {
                                GameScreen.hero.gold += item.values[4] * 10;
                            }
                            int shopRows = GameScreen.hero.skillPoints / 7 >= 3 ? (GameScreen.hero.skillPoints / 7 + 1) : 3;
                            getPanel(2).setGrid(shopRows, 7, 3, 7, 0, 0);
                        }
                    } else {
                        ScriptRunner.showDialog(1, "Thiếu vốn", 0, null);
                    }
                    break;
                }
                case 8: {
                    if (GameScreen.hero.gold > GameScreen.getLevelCost(item.values[8])) {
                        GameScreen.hero.gold -= GameScreen.getLevelCost(item.values[8]);
                        if (!GameScreen.hero.addItem(item.stats[0], (byte) item.stats[1], true, null)) {
                            GameScreen.hero.gold += GameScreen.getLevelCost(item.values[8]);
                        }
                        int shopRows = GameScreen.hero.skillPoints / 7 >= 3 ? (GameScreen.hero.skillPoints / 7 + 1) : 3;
                        getPanel(2).setGrid(shopRows, 7, 3, 7, 0, 0);
                    } else {
                        ScriptRunner.showDialog(1, "Thiếu vốn", 0, null);
                    }
                    break;
                }
            }
        } else {
            // 出售逻辑
            switch (item.stats[1]) {
                // Selling pays price / 50 for categories 0..5 and 7 with integer division. For
                // example, values[11] = 120 costs 1200 and sells for 24, while values[11] = 4
                // sells for 0. Category 8 sells for values[8] × 5.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    GameScreen.hero.gold += item.values[11] * 10 / 0x32;
                    GameScreen.hero.setItemSlot(item.stats[0], (byte) item.stats[1], true, item);
                    break;
                }
                case 6: {
                    ScriptRunner.showDialog(1, "không thể bán", 0, null);
                    break;
                }
                case 7: {
                    GameScreen.hero.gold += item.values[4] * 10 / 0x32;
                    GameScreen.hero.setItemSlot(item.stats[0], (byte) item.stats[1], true, null);
                    break;
                }
                case 8: {
                    GameScreen.hero.gold += item.values[8] * 5;
                    GameScreen.hero.setItemSlot(item.stats[0], (byte) item.stats[1], true, null);
                    break;
                }
            }
        }
    }

    /**
     * Returns A's eight computed stats minus B's, entry by entry, cast to short. A positive entry
     * means A is higher.
     */
    public static short[] statDifference(Unit itemA, Unit itemB) {
        short[] difference = new short[8];
        short[] statsA = computeStats(itemA);
        short[] statsB = computeStats(itemB);
        for (int i = 0; i < difference.length; i++) {
            difference[i] = (short) (statsA[i] - statsB[i]);
        }
        return difference;
    }

    /**
     * Entries 0..2 are values[3..5]. The others add to values[6..10] as follows: [3] = v6 + 8·v3,
     * [4] = v7 + 6·v4, [5] = v8 + v3 + 3·v5, [6] = v9 + v4, [7] = v10 + 2·v5. For example, v3 = 2
     * and v6 = 10 give [3] = 26. Results above 32767 wrap in the short cast.
     */
    public static short[] computeStats(Unit pet) {
        short[] basePet = new short[8];
        basePet[0] = pet.values[3];
        basePet[1] = pet.values[4];
        basePet[2] = pet.values[5];
        basePet[3] = (short) (pet.values[6] + pet.values[3] * 8);
        basePet[4] = (short) (pet.values[7] + pet.values[4] * 6);
        basePet[5] = (short) (pet.values[8] + pet.values[3] + pet.values[5] * 3);
        basePet[6] = (short) (pet.values[9] + pet.values[4]);
        basePet[7] = (short) (pet.values[10] + pet.values[5] * 2);
        return basePet;
    }

    /**
     * Entry 2 of panel 0 was built with exactly eight numbers, commands 0..7. Anything after index
     * 7 is an arrow or delta added by updateItemDetails. Removing from the end and setting style 0
     * shows the plain hero values again.
     */
    public static void refreshStats() {
        for (int i = findItem(2, getPanel(0)).commands.size() - 1; i > 7; i--) {
            findItem(2, getPanel(0)).removeCommand(i);
        }
        for (int i = 0; i < 8; i++) {
            int[] values = new int[]{GameScreen.hero.speedBase, GameScreen.hero.speedBonus, GameScreen.hero.hitStun, GameScreen.hero.maxHpCap, GameScreen.hero.evasion, GameScreen.hero.defense, GameScreen.hero.stamina, GameScreen.hero.resist};
            short[] cmd = findItem(2, getPanel(0)).getCommand((byte) 14, i);
            cmd[2] = 0;
            cmd[3] = (short) (values[i] & 0xffff);
            cmd[4] = (short) (values[i] >> 16);
        }
    }

    /**
     * Shows the item at gm's selected index in dataArray. This runs only when gm's type matches
     * panelType and the index is within dataArray. With action == 1 the item is also acted on:
     * categories 0..5 are equipped if the level allows, category 7 opens a use dialog, and
     * category 8 opens the socket dialog and records its level. preview == true writes only the
     * name into entry 0; otherwise the name goes into entry 1 and the eight stat numbers in entry
     * 2 show the gain or loss.
     */
    public static void updateItemDetails(GridMenu gm, int action, Vector dataArray, boolean preview, int panelType) {
        // An index past the list does nothing, which covers empty cells of the item grid.
        if (gm.getMenuId() == panelType && gm.getSelectedIndex() < dataArray.size()) {
            Unit unit = (Unit) dataArray.elementAt(gm.getSelectedIndex());
            String displayName = null;
            short[] stats = new short[8];
            switch (unit.stats[1]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (action == 1) {
                        // Equipping needs the hero's levelTier to be at least values[2]. The slot
                        // label, the stat texts and the slot icons on panels 5 and 1 are updated
                        // at the item's category index.
                        if (unit.values[2] <= GameScreen.hero.levelTier) {
                            GameScreen.hero.applyUnitStats((byte) unit.stats[1], unit);
                            slotLabels[unit.stats[1]] = unit.texts[1];
                            for (int i = 0; i < 8; i++) {
                                statValues[unit.stats[1]][i] = "" + unit.values[3 + i];
                            }
                            findItem((byte) unit.stats[1], getPanel(5)).getCommand((byte) 4, 2)[3] = unit.values[13];
                            findItem((byte) unit.stats[1], getPanel(1)).getCommand((byte) 4, 2)[3] = unit.values[13];
                            findItem((byte) unit.stats[1], getPanel(1)).getCommand((byte) 4, 1)[3] = unit.values[15];
                            // Reads the element at the same index again, so the comparison below
                            // uses whatever the list now holds there.
                            unit = (Unit) dataArray.elementAt(gm.getSelectedIndex());
                        } else {
                            ScriptRunner.showDialog(1, "mức độ không đủ", 0, null);
                        }
                    }
                    displayName = unit.texts[1];
                    // The shown difference is new item minus the unit currently in slot stats[1].
                    // A positive entry is a gain. The slot unit must exist, so categories 0..5
                    // must be valid indices into hero.items.
                    stats = statDifference(unit, (Unit) GameScreen.hero.items.elementAt(unit.stats[1]));
                    // Category 6 to 8 items change no stats, so their deltas are all zero and only
                    // the name shows.
                    break;
                }
                case 6: {
                    displayName = unit.texts[1];
                    for (int i = 0; i < stats.length; i++) {
                        stats[i] = 0;
                    }
                    break;
                }
                case 7: {
                    if (action == 1) {
                        selectedSlot = gm.getSelectedIndex();
                        if (unit.values[1] == 7) {
                            MenuDialog.show(72, 120, 80, new String[]{"sử dụng", "Hủy bỏ"}, null);
                        } else if (unit.values[1] == 8) {
                            MenuDialog.show(71, 120, 80, new String[]{"sử dụng", "Hủy bỏ"}, null);
                        }
                    }
                    displayName = unit.texts[5];
                    for (int i = 0; i < stats.length; i++) {
                        stats[i] = 0;
                    }
                    break;
                }
                case 8: {
                    if (action == 1) {
                        MenuDialog.show(74, 120, 120, new String[]{"Khảm", "hủy hoại", "Hủy bỏ"}, null);
                    }
                    displayName = unit.texts[0];
                    for (int i = 0; i < stats.length; i++) {
                        stats[i] = 0;
                    }
                    // Records the gem level, which refreshPetEquip uses when this gem is set into
                    // a socket.
                    pendingLevel = unit.values[8];
                    break;
                }
                default: {
                    displayName = "";
                    break;
                }
            }
            // Full mode trims earlier deltas and then, for each stat, draws a lower (frame 0,
            // style 1) or higher (frame 1, style 2) arrow at x + 28 and the delta size at x + 25.
            // The main number shows hero value + delta. For example, speedBase 10 with delta -3
            // shows 7 and an arrow with 3.
            if (!preview) {
                findItem(1, getPanel(0)).setWrappedText(displayName, 0, 0);
                for (int i = findItem(2, getPanel(0)).commands.size() - 1; i > 7; i--) {
                    findItem(2, getPanel(0)).removeCommand(i);
                }
                for (int i = 0; i < 8; i++) {
                    int[] values = new int[]{GameScreen.hero.speedBase, GameScreen.hero.speedBonus, GameScreen.hero.hitStun, GameScreen.hero.maxHpCap, GameScreen.hero.evasion, GameScreen.hero.defense, GameScreen.hero.stamina, GameScreen.hero.resist};
                    short[] cmd = findItem(2, getPanel(0)).getCommand((byte) 14, i);
                    if (stats[i] != 0) {
                        if (stats[i] < 0) {
                            findItem(2, getPanel(0)).addSprite(48, 10, 0, cmd[5] + 28, cmd[6], cmd[8]);
                            cmd[2] = 1;
                        } else {
                            findItem(2, getPanel(0)).addSprite(48, 10, 1, cmd[5] + 28, cmd[6], cmd[8]);
                            cmd[2] = 2;
                        }
                        findItem(2, getPanel(0)).addNumber(cmd[1], 3, Math.abs(stats[i]), cmd[5] + 25, cmd[6], cmd[7], cmd[8]);
                    } else {
                        cmd[2] = 0;
                    }
                    cmd[3] = (short) ((values[i] + stats[i]) & 0xffff);
                    cmd[4] = (short) ((values[i] + stats[i]) >> 16);
                }
            } else {
                // Preview mode changes only entry 0's text. On the shop screen that is the product
                // entry, so its stats are not shown.
                findItem(0, getPanel(0)).setWrappedText(displayName, 0, 0);
            }
        }
    }

    /**
     * Panel n is widgets element 2n + 1. It returns null when the element is not a GridMenu (type
     * 4), such as the help Widget.
     */
    public static GridMenu getPanel(int panelIdx) {
        if (panelIdx <= widgets.size() - 1 && panelIdx >= 0) {
            Drawable d = (Drawable) widgets.elementAt((panelIdx << 1) + 1);
            if (d.getType() != 4) {
                return null;
            }
            return (GridMenu) d;
        }
        return null;
    }

    /**
     * Entries are stored in tag/item pairs like widgets. Item n is element 2n + 1, and only type-3
     * elements (Scene2) are returned; anything else gives null.
     */
    public static Scene2 findItem(int itemIdx, GridMenu gm) {
        if (gm == null || itemIdx > gm.entries.size() - 1 || itemIdx < 0) {
            return null;
        }
        Drawable d = (Drawable) gm.entries.elementAt((itemIdx << 1) + 1);
        if (d.getType() != 3) {
            return null;
        }
        return (Scene2) d;
    }

    /**
     * Runs only after a combine, when mapChoice is 1 or 2. The placed gems were already used, so
     * their slots are emptied without returning them. Entry 1 is cut back to its six build
     * commands (0..5), removing the placed-gem and effect sprites.
     */
    public static void clearCombineResult() {
        if (GameScreen.mapChoice != 0) {
            GameScreen.mapChoice = 0;
            for (int i = 0; i < GameScreen.hero.equipped.length; i++) {
                if (GameScreen.hero.equipped[i] != -1) {
                    GameScreen.hero.equipped[i] = -1;
                }
            }
            for (int i = findItem(1, getPanel(0)).commands.size() - 1; i > 5; i--) {
                findItem(1, getPanel(0)).removeCommand(findItem(1, getPanel(0)).commands.size() - 1);
            }
        }
    }

    /**
     * Picks the nearest point lying strictly in the direction, scored as the distance along that
     * axis plus the absolute offset across it. For example, from (50, 50) going down, (52, 70)
     * scores 22 and beats (80, 60), which scores 40. Ties keep the lower index. With no point that
     * way, the current index is returned.
     */
    public static int findNeighbor(int map, int direction) {
        int targetMap = -1;
        int distance = -1;
        for (int i = 0; i < mapPositions.length; i++) {
            if (map != i) {
                switch (direction) {
                    case 0: {
                        if (mapPositions[i][1] > mapPositions[map][1] && (distance == -1 || (mapPositions[i][1] - mapPositions[map][1]) + Math.abs(mapPositions[i][0] - mapPositions[map][0]) < distance)) {
                            targetMap = i;
                            distance = (mapPositions[i][1] - mapPositions[map][1]) + Math.abs(mapPositions[i][0] - mapPositions[map][0]);
                        }
                        break;
                    }
                    case 1: {
                        if (mapPositions[i][0] > mapPositions[map][0] && (distance == -1 || (mapPositions[i][0] - mapPositions[map][0]) + Math.abs(mapPositions[i][1] - mapPositions[map][1]) < distance)) {
                            targetMap = i;
                            distance = (mapPositions[i][0] - mapPositions[map][0]) + Math.abs(mapPositions[i][1] - mapPositions[map][1]);
                        }
                        break;
                    }
                    case 2: {
                        if (mapPositions[i][1] < mapPositions[map][1] && (distance == -1 || (-mapPositions[i][1] + mapPositions[map][1]) + Math.abs(mapPositions[i][0] - mapPositions[map][0]) < distance)) {
                            targetMap = i;
                            distance = (-mapPositions[i][1] + mapPositions[map][1]) + Math.abs(mapPositions[i][0] - mapPositions[map][0]);
                        }
                        break;
                    }
                    case 3: {
                        if (mapPositions[i][0] < mapPositions[map][0] && (distance == -1 || (-mapPositions[i][0] + mapPositions[map][0]) + Math.abs(mapPositions[i][1] - mapPositions[map][1]) < distance)) {
                            targetMap = i;
                            distance = (-mapPositions[i][0] + mapPositions[map][0]) + Math.abs(mapPositions[i][1] - mapPositions[map][1]);
                        }
                        break;
                    }
                }
            }
        }
        if (targetMap != -1) {
            return targetMap;
        }
        return map;
    }

    /**
     * Refills the skill grid, panel 2 of screen 2, for the current group using the same cost
     * styling as buildScreen. Only that panel is changed; the detail text is left to the caller.
     */
    protected static void rebuildSkillPanel() {
        GridMenu grid = getPanel(2);
        grid.clearEntries();
        for (int i = 0; i < counts[group]; i++) {
            Scene2 entry = new Scene2(90, 40, i + 5);
            int tierIndex = i + groupStart[group];
            entry.setEnabled(true);
            entry.addSprite(53, group, i, 5, 7, 20);
            entry.addSpriteStrip(52, 0, 0, 25, 20, 20);
            if (GameScreen.hero.tierLevels[tierIndex] <= Player2.costTable[tierIndex].length - 1) {
                if (Player2.costTable[tierIndex][GameScreen.hero.tierLevels[tierIndex]] <= GameScreen.hero.soul) {
                    entry.addNumber(54, 0, Player2.costTable[tierIndex][GameScreen.hero.tierLevels[tierIndex]], 70, 17, 1, 0);
                } else {
                    entry.addNumber(54, 2, Player2.costTable[tierIndex][GameScreen.hero.tierLevels[tierIndex]], 70, 17, 1, 0);
                }
            } else {
                entry.addSprite(53, 3, 0, 50, 17, 20);
                entry.addSprite(53, 3, 0, 60, 17, 20);
            }
            grid.showGradeInfo = true;
            grid.addEntry(entry);
        }
        grid.setGrid(4, 2, 4, 2, 0, 0);
    }

    /**
     * Replaces panel idx's entries with one visible socket icon per link of pet. With no links the
     * panel stays empty and setGrid is not called.
     */
    protected static void buildPetPanel(Unit pet, int idx) {
        GridMenu grid = getPanel(idx);
        grid.clearEntries();
        for (int i = 0; i < pet.links.length; i++) {
            Scene2 entry = new Scene2(GameCanvas.screenWidth / 8 + 0x1e + i * 0x1b, 0x67, 0x1e, 0x1e, i);
            entry.addSprite(48, 11, 4, 0, -5, 20);
            entry.addSprite(56, 8, pet.links[i] - 1, 10, 5, 20);
            entry.addSpriteStrip(52, 0, 0, 0xb, 6, 20);
            grid.addEntry(entry);
            grid.setGrid(1, 4, 1, 4, 0, 0);
        }
    }

    /**
     * Sets the pending gem into the selected socket of the unit at selectedSlot. The overlay
     * panels are hidden, the unit's stats are removed from the hero, the old socket bonus comes
     * out, a new bonus is drawn and added, and the stats are applied again. The gem is then
     * consumed and the numbers are refreshed. Both currentPet and selectedSlot must already be
     * set.
     */
    protected static void refreshPetEquip() {
        findItem(0, getPanel(4)).visible = false;
        for (int i = 0; i < 6; i++) {
            findItem(i, getPanel(5)).visible = false;
        }
        for (int i = 0; i < currentPet.links.length; i++) {
            findItem(i, getPanel(6)).visible = false;
        }
        Unit pet = (Unit) GameScreen.hero.items.elementAt(selectedSlot);
        // The item's stats, old socket bonus included, come off the hero, then the old bonus (none
        // in an empty socket, -1) comes out of the item. This must run before targets and
        // cooldowns are overwritten below.
        pet.applyStats(GameScreen.hero, pet, 3, true);
        // getPanel(6)'s selected index is the socket being filled. cooldowns holds that socket's
        // bonus amount and targets its stat index.
        if (pet.cooldowns[getPanel(6).getSelectedIndex()] != -1) {
            pet.values[3 + pet.targets[getPanel(6).getSelectedIndex()]] -= pet.cooldowns[getPanel(6).getSelectedIndex()];
        }
        int bonusIndex = SineTable.nextRandom(7);
        // The bonus amount is row pendingLevel - 1, column bonusIndex of data set 0. For example,
        // level 3 and index 2 read row 2, column 2; a value of 15 adds 15 to values[5].
        int bonusValue = ResourceLoader.packedValue(ResourceLoader.dataSets[0], pendingLevel - 1, bonusIndex, 0, null, false);
        pet.targets[getPanel(6).getSelectedIndex()] = (short) bonusIndex;
        pet.cooldowns[getPanel(6).getSelectedIndex()] = (short) bonusValue;
        pet.links[getPanel(6).getSelectedIndex()] = (short) pendingLevel;
        pet.values[3 + bonusIndex] += bonusValue;
        pet.applyStats(GameScreen.hero, pet, 3, false);
        GameScreen.hero.items.setElementAt(pet, selectedSlot);
        findItem(0, getPanel(1)).addSlidingSprite(0x3f, 9, 14, 3, 80, 80, 1, 20);
        // The consumed gem is category 8, item id pendingLevel - 1. This matches the socket
        // sprite, which shows links[i] - 1 as its frame.
        GameScreen.hero.setItemSlot((short) (pendingLevel - 1), (byte) 8, true, null);
        // Shows the hero's new plain numbers in entry 2 after the unit's stats change.
        refreshStats();
    }
}
