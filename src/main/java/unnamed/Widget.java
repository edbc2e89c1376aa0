/*
 * Builds a boxed text panel from rows of the Drawable tables. layout places an optional frame
 * Sprite, shrinks the inner rectangle by the frame's insets, and then creates a TextPanel, with a
 * ScrollBar beside or below it for scrolling presets. It also sets two marker positions that draw
 * uses. draw paints frame, text, scrollbar and markers in that order, and the scrolling and state
 * methods delegate to the TextPanel built by layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget implements Drawable
{
    public byte type;
    public Sprite frame;
    public TextPanel content;
    private ScrollBar scrollbar;
    public boolean dirty;
    public byte state;
    /**
     * Both marker bytes come from the preset's markerTable row and are passed straight to
     * drawMarkers.
     */
    public byte endMarker;
    public byte startMarker;
    public short markerEndX;
    public short markerStartX;
    public short markerY;
    public boolean finished;
    
    /**
     * layout never touches dirty, state or finished, so they are set here before it runs.
     */
    public Widget(final int preset, final String[] text, final int x, final int y, final int width, final int height, final byte dir) {
        this.dirty = false;
        this.state = 0;
        this.finished = false;
        this.layout(preset, text, x, y, width, height, dir);
    }
    
    /**
     * preset selects a presetTable row. Column 0 is the type, 1 the markerTable row, 2 the frame
     * style, 3 the font, 4 the colour, 5 the line spacing, 6 the panel style, 7 the alignment and
     * 8 the scroll style.
     */
    public void layout(final int preset, final String[] text, final int x, final int y, int width, int height, final byte dir) {
        this.type = Drawable.presetTable[preset][0];
        // rect[0] and rect[1] are the top-left corner from the anchor, and width and height are
        // then cut down as each inset is applied.
        final short[] rect = MonsterAi.computeAnchorOffset(x, y, width, height, dir);
        this.startMarker = Drawable.markerTable[Drawable.presetTable[preset][1]][0];
        this.endMarker = Drawable.markerTable[Drawable.presetTable[preset][1]][1];
        // Markers first sit on the bottom edge of the outer rectangle; a frame moves them at the
        // end of the frame block.
        this.setMarkerPosition(rect[0], rect[0] + width, rect[1] + height);
        final byte frameStyle = Drawable.presetTable[preset][2];
        if (frameStyle != -1) {
            final byte styleIndex = Drawable.frameStyleTable[frameStyle][0];
            this.frame = new Sprite(rect[0], rect[1], width, height, styleIndex);
            final byte edgePreset = Drawable.frameStyleTable[frameStyle][1];
            final byte borderPreset = Drawable.frameStyleTable[frameStyle][2];
            final byte tilePreset = Drawable.frameStyleTable[frameStyle][3];
            // Bit 0x2 wins over 0x1; either one insets each side by innerStyle horizontally and
            // innerSize vertically, so width 100 with innerStyle 4 becomes x + 4 and width 92.
            if ((styleIndex & 0x2) != 0x0) {
                this.frame.applyCornerPreset(edgePreset);
                rect[0] += this.frame.innerStyle;
                rect[1] += this.frame.innerSize;
                width -= this.frame.innerStyle << 1;
                height -= this.frame.innerSize << 1;
            }
            else if ((styleIndex & 0x1) != 0x0) {
                this.frame.applyFillPreset(edgePreset);
                rect[0] += this.frame.innerStyle;
                rect[1] += this.frame.innerSize;
                width -= this.frame.innerStyle << 1;
                height -= this.frame.innerSize << 1;
            }
            // The tile inset stacks on top of any edge inset already taken.
            if ((styleIndex & 0x10) != 0x0) {
                this.frame.applyTilePreset(tilePreset);
                rect[0] += this.frame.tileStep;
                rect[1] += this.frame.tileEnd;
                width -= this.frame.tileStep << 1;
                height -= this.frame.tileEnd << 1;
            }
            // Bit 0x8 applies a border preset and takes priority over 0x4, which only sets a flat
            // palette colour.
            if ((styleIndex & 0x8) != 0x0) {
                this.frame.applyBorderPreset(borderPreset);
            }
            else if ((styleIndex & 0x4) != 0x0) {
                this.frame.setColor(Drawable.palette[borderPreset]);
            }
            // Uses the frame's own outer box, so the markers sit just inside its edges whatever
            // later insets did.
            this.setMarkerPosition(this.frame.x + this.frame.innerStyle, this.frame.x + this.frame.width - this.frame.innerStyle, this.frame.y + this.frame.height - this.frame.innerSize);
        }
        // The switch has only a default, so every type takes the same path.
        switch (this.type) {
            default: {
                final byte scrollStyle = Drawable.presetTable[preset][8];
                if (scrollStyle == -1) {
                    // With no scroll style the panel fills the whole inner rectangle.
                    this.content = new TextPanel(rect[0], rect[1], width, height, Drawable.presetTable[preset][6]);
                    this.content.setText(text, width);
                    break;
                }
                // Bit 0x4 puts a vertical bar on the right, taking scrollBarTable column 3 out of
                // the panel width.
                if ((Drawable.scrollBarTable[scrollStyle][0] & 0x4) != 0x0) {
                    // For example, an inner width of 92 and a column-3 value of 8 give an 84-wide
                    // panel, with the bar at x + 84 and 8 pixels wide.
                    this.content = new TextPanel(rect[0], rect[1], width - Drawable.scrollBarTable[scrollStyle][3], height, Drawable.presetTable[preset][6]);
                    this.content.setText(text, width - Drawable.scrollBarTable[scrollStyle][3]);
                    (this.scrollbar = new ScrollBar(rect[0] + width - Drawable.scrollBarTable[scrollStyle][3], rect[1], Drawable.scrollBarTable[scrollStyle][3], height, Drawable.scrollBarTable[scrollStyle][0])).setSpriteFrame(Drawable.scrollBarTable[scrollStyle][1], Drawable.scrollBarTable[scrollStyle][2]);
                    // The scrollbar is set up with 0 and the number of strings in text.
                    this.scrollbar.setValue(0, text.length);
                    break;
                }
                // This bar runs along the bottom, taking column 3 out of the panel height while
                // the text wraps to the full width.
                if ((Drawable.presetTable[preset][8] & 0x8) != 0x0) {
                    this.content = new TextPanel(rect[0], rect[1], width, height - Drawable.scrollBarTable[scrollStyle][3], Drawable.presetTable[preset][6]);
                    this.content.setText(text, width);
                    (this.scrollbar = new ScrollBar(rect[0], rect[1] + height - Drawable.scrollBarTable[scrollStyle][3], width, Drawable.scrollBarTable[scrollStyle][3], Drawable.scrollBarTable[scrollStyle][0])).setSpriteFrame(Drawable.scrollBarTable[scrollStyle][1], Drawable.scrollBarTable[scrollStyle][2]);
                    this.scrollbar.setValue(0, text.length);
                    break;
                }
                break;
            }
        }
        // Runs after the switch, so content must exist by this point.
        this.content.setFontColor(Drawable.presetTable[preset][3], Drawable.palette[Drawable.presetTable[preset][4]]);
        this.content.setLineSpacing(Drawable.presetTable[preset][5]);
        // Visible lines are (height - spacing) / (line height + spacing); for example, height 60,
        // spacing 2 and line height 12 give 58 / 14 = 4 lines.
        this.content.setVisibleRange(0, (height - Drawable.presetTable[preset][5]) / (this.content.getLineHeight() + Drawable.presetTable[preset][5]));
        this.content.setAlign(Drawable.presetTable[preset][7]);
    }
    
    public void reset() {
        this.content.clearPages();
    }
    
    public void update() {
        this.content.reset();
    }
    
    public boolean isActive() {
        if (this.content.isActive()) {
            return true;
        }
        return false;
    }
    
    public void setMarkerPosition(final int startX, final int endX, final int y) {
        this.markerStartX = (short)startX;
        this.markerEndX = (short)endX;
        this.markerY = (short)y;
    }
    
    public void draw(final Graphics g) {
        if (this.frame != null) {
            this.frame.draw(g);
        }
        if (this.content != null) {
            this.content.draw(g);
        }
        if (this.scrollbar != null) {
            this.scrollbar.draw(g);
        }
        // Markers are drawn last, over the frame and text.
        MonsterAi.drawMarkers(g, 61, this.markerStartX, this.markerEndX, this.markerY, this.startMarker, this.endMarker);
    }
    
    /**
     * Returns false whatever the panel did.
     */
    public boolean scrollDown() {
        this.content.scrollDown();
        return false;
    }
    
    /**
     * Returns 1 once the panel's finished flag is set after this step, and 0 otherwise.
     */
    public int advanceScroll() {
        this.content.advanceScroll();
        if (this.content.finished) {
            return 1;
        }
        return 0;
    }
    
    public boolean scrollUp() {
        this.content.scrollUp();
        return false;
    }
    
    /**
     * Returns the constant 1, not the type field read from the preset.
     */
    public byte getType() {
        return 1;
    }
}
