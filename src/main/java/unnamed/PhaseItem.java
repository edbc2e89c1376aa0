/*
 * Wraps a Widget built from text lines and drives it according to a type code. After construction,
 * update is called each frame; it reads the latched key edges from GameScreen.mainCanvas and
 * returns true when the item should end. draw renders the widget, then a type-specific sprite
 * overlay. The type code is static, so calling setup on any instance changes how every PhaseItem
 * updates and draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PhaseItem {
    public byte phaseType = -1;
    public static byte type;
    Widget widget;
    public boolean finished = false;
    public byte index = 0;
    public String label;
    public short delay = 0;
    public byte speed;
    public boolean visible = false;
    public byte param = 0;
    /**
     * Static flag shared by all items; a type 4 item ends on the first update where it is set.
     */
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
        PhaseItem.type = type;
        widget = new Widget(pageCount, lines, pageW, lineH, x, y, delay);
    }

    /**
     * Runs one widget update and marks the item finished.
     */
    public void start() {
        widget.update();
        finished = true;
    }

    /**
     * skip is always false here, so the key checks and the widget state alone decide when types 0,
     * 3 and 5 end.
     */
    public boolean update() {
        boolean skip = false;
        widget.isActive();
        if (widget.content.revealDone) {
        }
        switch (type) {
            case 0:
                // Holding this mask ends the item once the widget reaches state 1. Without it, up
                // calls scrollUp and down calls scrollDown.
                if (!skip && !GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
                    if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask)) {
                        widget.scrollUp();
                    } else if (GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask)) {
                        widget.scrollDown();
                    }
                } else if (widget.advanceScroll() == 1) {
                    return true;
                }
                break;
            case 1:
                break;
            case 2:
                if (widget.content.finished) {
                    return true;
                }
                break;
            case 3:
                // Moves the selected page with wrapCursor, then scrolls so the selected page's
                // last line is the bottom visible line. If linesUpTo(3) is 7 and visibleCount is
                // 4, visibleStart becomes 3; a negative result is clamped to 0.
                index = (byte)MonsterAi.wrapCursor(index, widget.content.pages.length - 1, 2);
                widget.content.visibleStart = (byte)(widget.content.linesUpTo(index + 1) - widget.content.visibleCount);
                if (widget.content.visibleStart < 0) {
                    widget.content.visibleStart = 0;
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
                // Any key press advances while the hero can act. The first such press also clears
                // Actor.isPaused and records undeadStartTime, and the item ends when advanceScroll
                // returns 1.
                if (skip || (GameScreen.mainCanvas.justPressedKeys != 0L && GameScreen.hero.canAct)) {
                    if (Actor.isPaused) {
                        Actor.isPaused = false;
                        Actor.undeadStartTime = System.currentTimeMillis();
                    }
                    if (widget.advanceScroll() == 1) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public void reset() {
        finished = false;
        widget.reset();
    }

    public void draw(Graphics g) {
        widget.draw(g);
        if (widget.content != null) {
            switch (type) {
                case 0:
                case 5:
                    // speed is passed as the second drawSprites argument for the template found at
                    // (1, 55); when it is 0 nothing is drawn.
                    if (speed != 0) {
                        int tid = GameScreen.findTemplateIndex(1, 55);
                        int chunkIdx = ResourceLoader.bindings[1][tid];
                        short bodyOffset = 0;
                        // The body offset applies only while frame.y is below 2.
                        if (widget.frame.y < 2) {
                            bodyOffset = widget.frame.height;
                        }
                        ResourceLoader.chunks[chunkIdx].drawSprites(g, speed, GameCanvas.screenWidth / 2, widget.frame.y + bodyOffset, 0, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    break;
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    // Draws the cursor 20 px left of the clip's right edge, level with the
                    // selected page's first line. With clipY 100, spacing 2, line height 16,
                    // linesUpTo(index) 5 and visibleStart 3, y is 100 + 2 + 8 + 2 * 18 = 146.
                    ResourceLoader.uiChunks[57].drawSprites(g, 0, (widget.content.clipX + widget.content.clipWidth) - 20, (widget.content.clipY + widget.content.lineSpacing) + (widget.content.getLineHeight() >> 1) + ((widget.content.linesUpTo(index) - widget.content.visibleStart) * (widget.content.getLineHeight() + widget.content.lineSpacing)), 6, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                case 4:
                    break;
            }
        }
    }
}
