/*
 * Holds a scroll bar's position, size and a value and maximum pair, and draws it from sprite parts
 * of a ResourceLoader.uiChunks entry when flag bit 2 is set, or otherwise from plain filled
 * shapes. Flag bit 4 makes the bar vertical; without it the bar is horizontal. Both paths place
 * the thumb along the track between the two arrows in proportion to value over maximum, and draw
 * nothing when maximum is not positive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollBar implements Drawable {
	public short x;
	public short y;
	public short width;
	public short height;

	private byte flags;
	private short value;
	private short maximum;
	public byte bankIndex;
	public byte frame;

	public ScrollBar(int startX, int startY, int barWidth, int barHeight, int flags) {
		x = (short) startX;
		y = (short) startY;
		width = (short) barWidth;
		height = (short) barHeight;
		this.flags = (byte) flags;
	}

	/**
	 * Both numbers pass through a byte cast and wrap into -128..127: 200 becomes -56, so a maximum
	 * above 127 can turn negative and hide the bar.
	 */
	public void setValue(int value, int max) {
		this.value = (short) (byte) value;
		maximum = (short) (byte) max;
	}

	/**
	 * bankIndex selects the uiChunks entry and frame the type inside it; both are read only by the
	 * sprite path.
	 */
	public void setSpriteFrame(int bankIndex, int frame) {
		this.bankIndex = (byte) bankIndex;
		this.frame = (byte) frame;
	}

	/**
	 * Part 0 and part 1 are the two arrows, part 2 is the thumb and part 3 the track tile. Arrow
	 * size is measured from part 0 alone and used for both arrows.
	 */
	public static void drawSpriteScrollBar(Graphics g, int bankIndex, byte flags, int x, int y, int width, int height, int frame, int value, int maximum) {
		if (maximum <= 0)
			return;

		short[] bounds = new short[4];
		ResourceLoader.uiChunks[bankIndex].computeBounds(bounds, 0, 0, frame, 0);
		int arrowWidth = bounds[2] - bounds[0];
		int arrowHeight = bounds[3] - bounds[1];

		ResourceLoader.uiChunks[bankIndex].computeBounds(bounds, 0, 0, frame, 2);
		int thumbWidth = bounds[2] - bounds[0];
		int thumbHeight = bounds[3] - bounds[1];

		ResourceLoader.uiChunks[bankIndex].computeBounds(bounds, 0, 0, frame, 3);
		int trackWidth = bounds[2] - bounds[0];
		int trackHeight = bounds[3] - bounds[1];

		if ((flags & 4) != 0) {
			// Vertical scrollbar
			int trackLength = height - (arrowHeight << 1);
			// Height 100 with 12-pixel arrows leaves a 76-pixel track; a 12-pixel thumb with value
			// 5 and maximum 10 then sits at (64 * 5) / 10 = 32.
			int thumbPosition = ((trackLength - thumbHeight) * value) / maximum;

			// Track tiles repeat until they cover trackLength, and the clip cuts off the last tile
			// so it stops at the arrow.
			ResourceLoader.setClip(g, x, y + arrowHeight, width, trackLength);
			for (int trackY = 0; trackY < trackLength; trackY += trackHeight) {
				ResourceLoader.uiChunks[bankIndex].drawCell(g, x + ((width - trackWidth) >> 1), y + arrowHeight + trackY, frame, 3, Graphics.LEFT | Graphics.TOP);
			}
			ResourceLoader.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Draw arrows
			ResourceLoader.uiChunks[bankIndex].drawCell(g, x + ((width - arrowWidth) >> 1), y, frame, 0, Graphics.LEFT | Graphics.TOP);
			ResourceLoader.uiChunks[bankIndex].drawCell(g, x + ((width - arrowWidth) >> 1), y + height - arrowHeight, frame, 1, Graphics.LEFT | Graphics.TOP);

			// Draw thumb
			ResourceLoader.uiChunks[bankIndex].drawCell(g, x + ((width - thumbWidth) >> 1), y + arrowHeight + thumbPosition, frame, 2, Graphics.LEFT | Graphics.TOP);
		} else {
			// Horizontal scrollbar
			int trackLength = width - (arrowWidth << 1);
			// Uses the same proportion as the vertical case, measured along the width.
			int thumbPosition = ((trackLength - thumbWidth) * value) / maximum;

			ResourceLoader.setClip(g, x + arrowWidth, y, trackLength, height);
			for (int trackX = 0; trackX < trackLength; trackX += trackWidth) {
				ResourceLoader.uiChunks[bankIndex].drawCell(g, x + arrowWidth + trackX, y + ((height - trackHeight) >> 1), frame, 3, Graphics.LEFT | Graphics.TOP);
			}
			ResourceLoader.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Draw arrows
			ResourceLoader.uiChunks[bankIndex].drawCell(g, x, y + ((height - arrowHeight) >> 1), frame, 0, Graphics.LEFT | Graphics.TOP);
			ResourceLoader.uiChunks[bankIndex].drawCell(g, x + width - arrowWidth, y + ((height - arrowHeight) >> 1), frame, 1, Graphics.LEFT | Graphics.TOP);

			// Draw thumb
			ResourceLoader.uiChunks[bankIndex].drawCell(g, x + arrowWidth + thumbPosition, y + ((height - thumbHeight) >> 1), frame, 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Uses the same layout as the sprite version, with fixed 12-pixel arrows and thumb drawn as
	 * filled triangles and rectangles in fixed colours.
	 */
	public static void drawScrollBar(Graphics g, byte flags, int x, int y, int width, int height, int value, int maximum) {
		if (maximum <= 0)
			return;

		int arrowWidth = 12;
		int arrowHeight = 12;
		int thumbWidth = 12;
		int thumbHeight = 12;

		if ((flags & 4) != 0) {
			// Vertical scrollbar
			int trackLength = height - (arrowHeight << 1);
			int thumbPosition = ((trackLength - thumbHeight) * value) / maximum;

			g.setColor(0x4C4339);
			g.fillRect(x, y + arrowHeight, width, trackLength);
			g.setColor(0x6B606B);
			g.drawRect(x, y + arrowHeight, width, trackLength);

			g.setColor(0x6B606B);
			int centerX = x + ((width - arrowWidth) >> 1);
			g.fillTriangle(centerX, y + arrowHeight, centerX + (arrowWidth >> 1), y, centerX + arrowWidth, y + arrowHeight);
			g.fillTriangle(centerX, y + height - arrowHeight, centerX + (arrowWidth >> 1), y + height, centerX + arrowWidth, y + height - arrowHeight);

			// Draw thumb
			g.fillRect(x + ((width - thumbWidth) >> 1), y + arrowHeight + thumbPosition, thumbWidth, thumbHeight);
		} else {
			// Horizontal scrollbar
			int trackLength = width - (arrowWidth << 1);
			int thumbPosition = ((trackLength - thumbWidth) * value) / maximum;

			g.setColor(0x4C4339);
			g.fillRect(x + arrowWidth, y, trackLength, height);
			g.setColor(0x6B606B);
			g.drawRect(x + arrowWidth, y, trackLength, height);

			g.setColor(0x6B606B);
			int centerY = y + ((height - arrowHeight) >> 1);
			g.fillTriangle(x + arrowWidth, centerY, x, centerY + (arrowHeight >> 1), x + arrowWidth, centerY + arrowHeight);
			g.fillTriangle(x + width - arrowWidth, centerY, x + width, centerY + (arrowHeight >> 1), x + width - arrowWidth, centerY + arrowHeight);

			// Draw thumb
			g.fillRect(x + arrowWidth + thumbPosition, y + ((height - thumbHeight) >> 1), thumbWidth, thumbHeight);
		}
	}

	/**
	 * Flag bit 2 chooses the sprite drawing; otherwise the shape drawing is used.
	 */
	public void draw(Graphics g) {
		if ((flags & 2) != 0) {
			drawSpriteScrollBar(g, bankIndex, flags, x, y, width, height, frame, value, maximum);
		} else {
			drawScrollBar(g, flags, x, y, width, height, value, maximum);
		}
	}

	public byte getType() {
		return 0;
	}

	public boolean isActive() {
		return false;
	}
}
