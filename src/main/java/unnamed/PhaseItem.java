package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Widget and decides each frame, by type, when the item is done.
 */
public class PhaseItem {
    public byte phaseType = -1;
    public static byte type;
    Widget state;
    public boolean finished = false;
    public byte index = 0;
    public String label;
    public short delay = 0;
    public byte speed;
    public boolean visible = false;
    public byte param = 0;
    public static boolean pendingJump = false;

    public PhaseItem(byte type, int pageCount, String[] lines, int pageW, int lineH, int x, int y, byte delay) {
        setup(type, pageCount, lines, pageW, lineH, x, y, delay);
    }

    public PhaseItem(byte type, int pageCount, String text, int pageW, int lineH, int x, int y, byte delay) {
        setup(type, pageCount, new String[]{text}, pageW, lineH, x, y, delay);
    }

    public void setup(byte type, int pageCount, String text, int pageW, int lineH, int x, int y, byte delay) {
        setup(type, pageCount, new String[]{text}, pageW, lineH, x, y, delay);
    }

    public void setup(byte type, int pageCount, String[] lines, int pageW, int lineH, int x, int y, byte delay) {
        // type is static, so any setup call changes the mode of every PhaseItem.
        PhaseItem.type = type;
        state = new Widget(pageCount, lines, pageW, lineH, x, y, delay);
    }

    public void start() {
        state.update();
        finished = true;
    }

    /**
     * Returns true when the item should close. skip is always false here, so only input or widget
     * state ends it.
     */
    public boolean update() {
        boolean skip = false;
        state.isActive();
        if (state.content.revealDone) {
        }
        switch (type) {
            case 0:
                // Holding this mask ends the item once the widget reaches state 1. Without it, up
                // calls pressFire and down calls skip.
                if (!skip && !GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                        state.pressFire();
                    } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                        state.skip();
                    }
                } else if (state.getState() == 1) {
                    return true;
                }
                break;
            case 1:
                break;
            case 2:
                if (state.content.finished) {
                    return true;
                }
                break;
            case 3:
                // The cursor wraps over the lines and the view scrolls to keep it visible, clamped
                // at 0.
                index = (byte)MonsterAi.wrapCursor(index, state.content.pages.length - 1, 2);
                state.content.visibleStart = (byte)(state.content.charsUpTo(index + 1) - state.content.visibleCount);
                if (state.content.visibleStart < 0) {
                    state.content.visibleStart = 0;
                }
                if (!skip && !GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                } else {
                    return true;
                }
                break;
            case 4:
                if (pendingJump) {
                    return true;
                }
                break;
            case 5:
                // Any key works once the player can act. The first one also clears Actor.isPaused
                // and restarts undeadStartTime.
                if (skip || (GameScreen.mainCanvas.justPressedKeys != 0L && GameScreen.hero.canAct)) {
                    if (Actor.isPaused) {
                        Actor.isPaused = false;
                        Actor.undeadStartTime = System.currentTimeMillis();
                    }
                    if (state.getState() == 1) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public void reset() {
        finished = false;
        state.reset();
    }

    public void draw(Graphics g) {
        state.draw(g);
        if (state.content != null) {
            switch (type) {
                case 0:
                case 5:
                    if (speed != 0) {
                        int tid = GameScreen.findTemplateIndex(1, 55);
                        int chunkIdx = ResourceLoader.bindings[1][tid];
                        short bodyOffset = 0;
                        // The body offset applies only while frame.y is below 2.
                        if (state.frame.y < 2) {
                            bodyOffset = state.frame.height;
                        }
                        ResourceLoader.chunks[chunkIdx].drawSprites(g, speed, GameCanvas.screenWidth / 2, state.frame.y + bodyOffset, 0, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    break;
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    // The marker sits 20 px left of the clip's right edge, on the row of index
                    // counted from visibleStart.
                    ResourceLoader.uiChunks[57].drawSprites(g, 0, (state.content.clipX + state.content.clipWidth) - 20, (state.content.clipY + state.content.lineSpacing) + (state.content.getLineHeight() >> 1) + ((state.content.charsUpTo(index) - state.content.visibleStart) * (state.content.getLineHeight() + state.content.lineSpacing)), 6, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                case 4:
                    break;
            }
        }
    }
}
