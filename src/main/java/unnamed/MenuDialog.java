/*
 * Modal choice box that is pushed onto ScreenManager's screen stack and acts on the player's pick.
 * setup builds an optional title strip as a Scene2 and a GridMenu holding a button list, a wrapped
 * text panel or a grid, and show supplies a centred position for the list form. paint draws a
 * fixed background, then the title strip, then the menu. Each frame, update checks for a new press
 * of key mask 538968320L, reads menu.confirmSelection(), and lets the mode decide what that index
 * changes in game or panel state, usually followed by popping the screen stack. After that,
 * direction keys move the menu cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Modal dialog drawn over the current screen. Builds a list, text or grid
 * layout and forwards the player's choice to the game state according to
 * the dialog mode.
 */
public class MenuDialog {
    /**
     * Title strip. It stays null when setup gets titleType 0, and paint then skips it.
     */
    public Scene2 popup;
    public GridMenu menu;
    /**
     * Kept by setup only when a non-null array is passed, so a null leaves the earlier value in
     * place. show passes {9, 2}.
     */
    public byte[] returnTo;
    /**
     * Chooses the background drawn in paint (0 or anything else) and the branch taken in update. A
     * mode with no case in the switch gets only cursor movement and the closing key.
     */
    public int mode;

    public MenuDialog(byte mode) {
        this.mode = mode;
    }

    /** Assemble the dialog overlay with the given list of options and bring it onto the screen stack. */
    public static void show(int mode, int width, int height, String[] items, String title) {
        MenuDialog dialog = new MenuDialog((byte) mode);
        byte[] returnTo = new byte[]{9, 2};
        // Centres the box: on a 240-pixel-wide screen a 180-wide box gets originX (240 - 180) >> 1
        // = 30. titleType is 1 whenever a title is given, and each list button is 30 pixels high.
        dialog.setup(0, (GameCanvas.screenWidth - width) >> 1, (GameCanvas.screenHeight - height) >> 1, width, height, title, items, returnTo, (byte) (title != null ? 1 : 0), 30);
        ScreenManager.pushScreen(dialog);
    }

    /**
     * Layout 0 builds a button list, 1 a text panel and 2 a grid. Coordinates are the box's
     * top-left corner. itemH is the height of each list button and is used only by layout 0.
     */
    public void setup(int layout, int originX, int originY, int width, int height, String title, String[] items, byte[] returnTo, byte titleType, int itemH) {
        // Reset on every setup, so a reused dialog starts with no stored selection.
        this.selected = -1;
        this.hasTitle = titleType != 0;
        short[] clip = new short[4];
        // Fills clip with the bounds of UI chunk 48. clip[2] - clip[0] and clip[3] - clip[1] give
        // its size, and only that size is used.
        ResourceLoader.uiChunks[48].computeBounds(clip, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight) >> 1, 1, 4);
        int clipW = clip[2] - clip[0];
        int clipH = clip[3] - clip[1];
        if (titleType != 0) {
            if (titleType == 2) {
                // titleType 2 narrows the box to the chunk width and recentres it, so width 180
                // with clipW 120 moves originX right by 30. The new width and origin also reach
                // the menu and the stored fields.
                originX += (width - clipW) / 2;
                width = clipW;
            }
            // The title strip starts 11 pixels above the menu's top edge and is one chunk tall.
            this.popup = new Scene2(originX, originY - 11, width, clipH,0);
            this.popup.setEnabled(false);
            this.popup.setTexts(new String[]{title});
            if (titleType == 2) {
                this.popup.addSprite(0, 1, 5, 0, -clipH - 1, 0);
            }
            // The title is drawn twice, at x = width / 2 and width / 2 + 1.
            this.popup.addText(0, width / 2, (0 + 1) - clipH - 1, 17, -1, 12087155);
            this.popup.addText(0, width / 2 + 1, (0 + 1) - clipH - 1, 17, -1, 12087155);
        }
        // Layouts 0 and 1 use this menu. Layout 2 discards it and builds its own.
        this.menu = new GridMenu(originX, originY, width, height, (byte) 0, 0, true);
        byte spacing = GameScreen.lineHeight;
        int padX=5,padY=0;

        if (layout == 0) {
            // Rows that fit: height divided by line height plus the 5-pixel padX. With a line
            // height of 20 and height 150, that gives 150 / 25 = 6 rows.
            int visibleRows = height / (spacing + padX);
            for (int i = 0; i < items.length; i++) {
                // Each button is its own Scene2 of width by itemH, tagged with its index i and
                // holding the item's text as its only string.
                Scene2 item = new Scene2(width, itemH,i);
                item.setEnabled(true);
                item.addRepeatedSprite(48, 19, width, 0, 0, 20);
                item.addSpriteStrip(52, 0, 0, width - 5, itemH / 2, 20);
                item.setTexts(new String[]{items[i]});
                item.addText(0, width / 2, 1, 17, -1, 12087155);
                this.menu.addEntry(item);
            }
            // A box too short for a single row still shows one row.
            this.menu.setGrid(items.length, 1, visibleRows == 0 ? 1 : visibleRows, 1, padX, padY);
            this.menu.enableEntryPlacement();
            // The frame starts 12 pixels above the box and adds 25 pixels below when every row
            // fits, or 45 when some rows scroll. The arrows placed next sit on the box's bottom
            // edge, originY + height.
            this.menu.setBounds(originX, originY - 12, width, height + (visibleRows == items.length ? 25 : 45));
            // The two scroll arrows sit 5 pixels either side of the box's horizontal middle.
            this.menu.setArrows((byte) 3, (byte) 48, (byte) 10,
                    new int[]{originX + width / 2 - 5, originY + height, 24},
                    new int[]{originX + width / 2 + 5, originY + height, 20},
                    null, null);
        } else if (layout == 1) {
            this.menu.setBounds(originX, originY - 12, width, height + 25);
            // The text panel is inset 3 pixels on each side and wraps lines at width - 20. Its
            // visible range is the number of font lines that fit in height.
            TextPanel panel = new TextPanel(originX + 3, originY - 6, width - 6, height, 1);
            panel.setText(items, width - 20);
            panel.setVisibleRange(0, height / GameScreen.font.getHeight());
            panel.setFontColor(0, 16711680);
            this.menu.addEntry(panel);
            // The grid size follows items.length, the number of text strings, with a minimum of
            // one.
            this.menu.setGrid(items.length, 1, items.length == 0 ? 1 : items.length, 1, padX, padY);
            this.menu.enableEntryPlacement();
        } else if (layout == 2) {
            // A fresh menu inset inside the box replaces the one built above. Its cursor is
            // restored only after setGrid.
            this.menu = new GridMenu(originX + 3, originY + 10, width - 12, height - 30, (byte) 4, 1, false);
            this.menu.setBounds(originX, originY, width, height + 10);
            this.menu.enableEntryPlacement();
            this.menu.setGrid(5, 10, 5, 10, 2, 2);
            this.menu.restoreCursor();
        }
        if (returnTo != null) {
            this.returnTo = returnTo;
        }
        // These are stored after the titleType 2 adjustment, so they describe the narrowed box.
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    public int originX;
    public int originY;
    public int width;
    public int height;
    public boolean hasTitle;
    public int selected;

    public void setSelected(int index) {
        this.selected = index;
    }

    /**
     * The backgrounds are fixed rectangles that do not depend on originX or width. Mode 0 draws a
     * tall black box with a white border. Other modes draw a shorter black box and then chunk 48
     * at screen centre.
     */
    public void paint(Graphics g) {
        if (this.mode == 0) {
            g.setColor(0);
            g.fillRect(30, 18, 180, 244);
            g.setColor(16777215);
            g.drawRect(30, 18, 180, 244);
        } else {
            g.setColor(0);
            g.fillRect(30, 94, 180, 134);
            ResourceLoader.uiChunks[48].drawCell(g, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight) >> 1, 26, -1, 20);
        }

        // The title strip is drawn before the menu, so the menu covers it wherever they overlap.
        if (this.popup != null) {
            this.popup.draw(g);
        }
        this.menu.draw(g);
    }

    /**
     * Runs once per frame. The cursor handling after the switch runs on every call, including a
     * frame in which a choice already popped the screens. The only exception is the path in mode
     * 74 that returns.
     */
    public void update() {
        if (this.menu != null) {
            this.menu.isActive();
        }

        // Each dialog mode handles the chosen entry with its own action.
        switch (this.mode) {
            case 0: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    // Each case compares choice with 0, 1, 2 and so on in turn and ignores any
                    // other value.
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        GameScreen.showMessage(0, 0, "10086", "0", 1, 0);
                        GameScreen.flushDialogs();
                    } else if (choice == 1) {
                        // Levels below 99 open the next message. At 99 or above only a notice
                        // dialog appears.
                        if (GameScreen.hero.levelTier < 99) {
                            GameScreen.showMessage(2, 0, "10086", "2", 1, 2);
                        } else {
                            ScriptRunner.showDialog(1, "Cấp độ của bạn đã đầy", 0, null);
                        }
                        GameScreen.flushDialogs();
                    } else if (choice == 2) {
                        if (!GameScreen.hero.gateOpened) {
                            ScriptRunner.showDialog(1, "bạn đã không nhận được một con vật cưng", 0, null);
                            // Without gateOpened this leaves the switch before flushDialogs, which
                            // every other path of mode 0 calls.
                            break;
                        }
                        GameScreen.showMessage(3, 0, "10086", "3", 1, 3);
                        GameScreen.flushDialogs();
                    } else if (choice == 3) {
                        GameScreen.showMessage(4, 0, "10086", "4", 1, 4);
                        GameScreen.flushDialogs();
                    }
                }
                break;
            }
            case 70: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        GameScreen.mainCanvas.setPhase(6, false, false, false);
                        // The screen below the current one becomes previous; the byte cast keeps
                        // only the low 8 bits. All the resets here happen before popScreens.
                        ScreenManager.previousScreen = (byte) (ScreenManager.screenId - 1);
                        ScreenManager.previousSubIndex = 0;
                        ScreenManager.widgets.removeAllElements();
                        ScreenManager.tickCount = 0;
                        ScreenManager.selectedEntry = 0;
                        ScreenManager.selectedSlot = 0;
                        ScreenManager.selectedIndex = 0;
                        ScreenManager.pendingLevel = 0;
                        ScreenManager.closed = true;
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 71: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        // Pending maps 4, 13, 15, 17, 28, 34, 37 and 38 refuse the teleport. The
                        // break skips initMap and popScreens.
                        if ((GameScreen.pendingMapId == 4) || (GameScreen.pendingMapId == 13) || (GameScreen.pendingMapId == 15) || (GameScreen.pendingMapId == 17)
                                || (GameScreen.pendingMapId == 28) || (GameScreen.pendingMapId == 34) || (GameScreen.pendingMapId == 37) || (GameScreen.pendingMapId == 38)) {
                            ScriptRunner.showDialog(1, "Bản đồ này không thể sử dụng cuộn dịch chuyển tức thời!", 0, GameScreen.hero);
                            break;
                        }
                        GameScreen.initMap(52, 51, 31, 0, 0, 2);
                        ScriptRunner.accessCell(52, 0, 2, true);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 72: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        // selectedSlot must be a valid index into pets; it is read without a
                        // range check.
                        Unit unit = (Unit) GameScreen.hero.pets.elementAt(ScreenManager.selectedSlot);
                        // Hp rises by the unit's values[2] and is capped at maxHpCap: 90 + 30 with
                        // a cap of 100 leaves 100.
                        GameScreen.hero.currentHp += unit.values[2];
                        if (GameScreen.hero.currentHp > GameScreen.hero.maxHpCap) {
                            GameScreen.hero.currentHp = GameScreen.hero.maxHpCap;
                        }
                        GameScreen.hero.setItemSlot(unit.stats[0], (byte) 7, true, null);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 73: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    // Cases 73, 74 and 76 set this static flag before confirmSelection; 73 and 74
                    // clear it and 76 sets it. It keeps its value after the dialog closes.
                    GridMenu.useSecondaryList = false;
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        ScreenManager.getPanel(1).confirmSelection();
                        ScreenManager.findItem(0, ScreenManager.getPanel(4)).visible = true;
                        ScreenManager.findItem(0, ScreenManager.getPanel(7)).visible = true;
                        Unit unit = (Unit) GameScreen.hero.items.elementAt(ScreenManager.selectedSlot);
                        ScreenManager.currentPet = unit;
                        ScreenManager.buildPetPanel(unit, 8);
                        // Panel 8 is rebuilt for the unit first, and then one panel 8 item is
                        // revealed for each entry in unit.links.
                        for (int i = 0; i < unit.links.length; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(8)).visible = true;
                        }
                        // The first item of panel 7 takes values[15] into command 1, and
                        // values[13] and stats[1] into positions 3 and 2 of command 2.
                        ScreenManager.findItem(0, ScreenManager.getPanel(7)).getCommand((byte) 4, 1)[3] = unit.values[15];
                        short[] equip = ScreenManager.findItem(0, ScreenManager.getPanel(7)).getCommand((byte) 4, 2);
                        equip[3] = unit.values[13];
                        equip[2] = unit.stats[1];
                        ScreenManager.getPanel(8).loopable = true;
                        for (int i = 0; i < unit.links.length; i++) {
                            short[] entry = ScreenManager.findItem(i, ScreenManager.getPanel(8)).getCommand((byte) 4, 1);
                            // Each link fills one panel 8 command. A link k stores k - 1 with
                            // entry[2] = 8, so link 5 stores 4. A link of -1 stores 0 with
                            // entry[2] = 10.
                            if (unit.links[i] != -1) {
                                entry[3] = (short) (unit.links[i] - 1);
                                entry[2] = 8;
                            } else {
                                entry[3] = 0;
                                entry[2] = 10;
                            }
                        }
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 74: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    GridMenu.useSecondaryList = false;
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        Unit unit = (Unit) GameScreen.hero.quests.elementAt(ScreenManager.getPanel(3).getSelectedIndex());
                        // Units whose stats[0] is 10 are refused. Unlike break, return also skips
                        // the cursor handling at the end of update for this frame.
                        if (unit.stats[0] == 10) {
                            ScriptRunner.showDialog(8, "Đá may mắn không khắc được!", 0, null);
                            ScreenManager.popScreens(ScreenManager.stackDepth);
                            return;
                        }
                        ScreenManager.getPanel(3).confirmSelection();
                        ScreenManager.findItem(0, ScreenManager.getPanel(4)).visible = true;
                        // Reveals the first six items of panel 5. The second choice of mode 79
                        // hides the same items.
                        for (int i = 0; i < 6; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(5)).visible = true;
                        }
                        int idx = ScreenManager.getPanel(5).getSelectedIndex();
                        // The unit is reloaded from items at panel 5's selected index. This
                        // replaces the one read from quests above.
                        unit = (Unit) GameScreen.hero.items.elementAt(idx);
                        ScreenManager.currentPet = unit;
                        ScreenManager.buildPetPanel(unit, 6);
                        for (int i = 0; i < unit.links.length; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(6)).visible = true;
                        }
                        ScreenManager.getPanel(6).loopable = true;
                        // refreshPetSlots gets the panel 5 index that the unit was read from.
                        ScreenManager.refreshPetSlots(idx);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        // The panel 3 unit's stats[0] and stats[1] go to setItemSlot together with
                        // the unit itself. Panel 3's details are then refreshed with 0.
                        Unit unit = (Unit) ScreenManager.getPanel(3).items.elementAt(ScreenManager.getPanel(3).getSelectedIndex());
                        GameScreen.hero.setItemSlot(unit.stats[0], (byte) unit.stats[1], true, unit);
                        ScreenManager.updateItemDetails(ScreenManager.getPanel(3), 0, ScreenManager.getPanel(3).items, false, 3);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 2) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 75: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        // These are the same steps as choice 0 of mode 73, except that command 1
                        // of panel 7 does not receive values[15]. This mode also leaves
                        // useSecondaryList as it was.
                        ScreenManager.getPanel(1).confirmSelection();
                        ScreenManager.findItem(0, ScreenManager.getPanel(4)).visible = true;
                        ScreenManager.findItem(0, ScreenManager.getPanel(7)).visible = true;
                        Unit unit = (Unit) GameScreen.hero.items.elementAt(ScreenManager.selectedSlot);
                        ScreenManager.currentPet = unit;
                        ScreenManager.buildPetPanel(unit, 8);
                        for (int i = 0; i < unit.links.length; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(8)).visible = true;
                        }
                        short[] equip = ScreenManager.findItem(0, ScreenManager.getPanel(7)).getCommand((byte) 4, 2);
                        equip[3] = unit.values[13];
                        equip[2] = unit.stats[1];
                        ScreenManager.getPanel(8).loopable = true;
                        for (int i = 0; i < unit.links.length; i++) {
                            short[] entry = ScreenManager.findItem(i, ScreenManager.getPanel(8)).getCommand((byte) 4, 1);
                            if (unit.links[i] != -1) {
                                entry[3] = (short) (unit.links[i] - 1);
                                entry[2] = 8;
                            } else {
                                entry[3] = 0;
                                entry[2] = 10;
                            }
                        }
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        if (GameScreen.hero.mountOwned) {
                            // Both flags flip together, so they keep whatever relation they had
                            // before.
                            GameScreen.hero.mountActive = !GameScreen.hero.mountActive;
                            GameScreen.hero.mountToggle = !GameScreen.hero.mountToggle;
                            if (GameScreen.hero.mountActive)
                                ResourceLoader.replaceCells(31, 35, 31 + GameScreen.stageCounter);
                            else
                                ResourceLoader.replaceCells(31, 35, 31);
                            GameScreen.hero.changeState(0, GameScreen.hero.stats[9], false, false, true);
                        } else {
                            ScriptRunner.showDialog(1, "bạn chưa thể làm điều đó", 0, null);
                        }
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 2) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 76: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    GridMenu.useSecondaryList = true;
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        // Choice 0 refreshes panel 3's details with 1, where choice 2 below and
                        // mode 74 pass 0.
                        ScreenManager.updateItemDetails(ScreenManager.getPanel(3), 1, ScreenManager.getPanel(3).items, false, 3);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        // Panel 3 is deactivated and panel 8's cursor restored before panel 8 is
                        // rebuilt for the chosen unit.
                        ScreenManager.getPanel(3).deactivate();
                        ScreenManager.getPanel(8).restoreCursor();
                        ScreenManager.findItem(0, ScreenManager.getPanel(4)).visible = true;
                        ScreenManager.findItem(0, ScreenManager.getPanel(7)).visible = true;
                        // Here the unit comes from panel 3's list, not from hero.items as in
                        // cases 73 and 75.
                        Unit unit = (Unit) ScreenManager.getPanel(3).items.elementAt(ScreenManager.getPanel(3).getSelectedIndex());
                        ScreenManager.currentPet = unit;
                        ScreenManager.buildPetPanel(unit, 8);
                        for (int i = 0; i < unit.links.length; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(8)).visible = true;
                        }
                        ScreenManager.findItem(0, ScreenManager.getPanel(7)).getCommand((byte) 4, 1)[3] = unit.values[15];
                        short[] equip = ScreenManager.findItem(0, ScreenManager.getPanel(7)).getCommand((byte) 4, 2);
                        equip[3] = unit.values[13];
                        equip[2] = unit.stats[1];
                        ScreenManager.getPanel(8).loopable = true;
                        for (int i = 0; i < unit.links.length; i++) {
                            short[] entry = ScreenManager.findItem(i, ScreenManager.getPanel(8)).getCommand((byte) 4, 1);
                            if (unit.links[i] != -1) {
                                entry[3] = (short) (unit.links[i] - 1);
                                entry[2] = 8;
                            } else {
                                entry[3] = 0;
                                entry[2] = 10;
                            }
                        }
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 2) {
                        Unit unit = (Unit) ScreenManager.getPanel(3).items.elementAt(ScreenManager.getPanel(3).getSelectedIndex());
                        GameScreen.hero.setItemSlot(unit.stats[0], (byte) unit.stats[1], true, unit);
                        ScreenManager.updateItemDetails(ScreenManager.getPanel(3), 0, ScreenManager.getPanel(3).items, false, 3);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 3) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 77: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        // Modes 77 and 78 differ only in the flag passed with pendingItem: true
                        // here, false in 78.
                        ScreenManager.tradeItem(ScreenManager.pendingItem, true);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 78: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        ScreenManager.tradeItem(ScreenManager.pendingItem, false);
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
            case 79: {
                if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    int choice = this.menu.confirmSelection();
                    if (choice == 0) {
                        ScreenManager.refreshPetEquip();
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                        break;
                    }
                    if (choice == 1) {
                        // Hides what mode 74 revealed: the first item of panel 4, six items of
                        // panel 5, and one panel 6 item per link. currentPet must be non-null
                        // here.
                        ScreenManager.findItem(0, ScreenManager.getPanel(4)).visible = false;
                        for (int i = 0; i < 6; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(5)).visible = false;
                        }
                        for (int i = 0; i < ScreenManager.currentPet.links.length; i++) {
                            ScreenManager.findItem(i, ScreenManager.getPanel(6)).visible = false;
                        }
                        ScreenManager.popScreens(ScreenManager.stackDepth);
                    }
                }
                break;
            }
        }

        // Because this is an else-if chain, at most one key acts per frame, checked in the order
        // up, down, left, right, then key mask 1073741824L. That last key pops the screens without
        // making a choice.
        if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
            this.menu.moveUp();
        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
            this.menu.moveDown();
        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask)) {
            this.menu.moveLeft();
        } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask)) {
            this.menu.moveRight();
        } else if (GameScreen.mainCanvas.isKeyJustPressed(1073741824L)) {
            ScreenManager.popScreens(ScreenManager.stackDepth);
        }
    }
}
