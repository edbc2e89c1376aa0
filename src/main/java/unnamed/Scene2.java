/*
 * Keeps an ordered list of small drawing commands, each a short array whose first element is an
 * opcode, and replays them on every draw call relative to originX and originY. The add methods
 * encode their arguments into these arrays, split 32-bit colours and values into low and high
 * 16-bit halves, and measure sprite parts through ResourceLoader.uiChunks up front, so draw only
 * reads cached sizes. draw dispatches on the opcode, and the animated kinds (scrolling text,
 * looping and sliding sprites) keep their state inside their own command arrays, so each draw call
 * is also one animation step. Text commands index into the texts array, so setTexts must come
 * before addWrappedText and before any text is drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene2 implements Drawable {
	public short originX;
	public short originY;
	public short width;
	public short height;
	public short gap;
	/**
	 * Created by the first add call, so draw and getCommand must only run after at least one
	 * command has been added.
	 */
	public Vector commands;
	public String[] texts;
	/**
	 * Holds the wrapped lines used by every opcode-18 command of this scene; each addWrappedText
	 * or setWrappedText call replaces it.
	 */
	public String[] wrappedLines;
	/**
	 * Together with enabled, decides whether commands with odd opcodes are drawn; see draw.
	 */
	public boolean blinking;
	public boolean visible;
	public boolean focused;
	public boolean enabled;
	/**
	 * Counts frames before wrapped text starts to scroll. It is shared by all opcode-18 commands
	 * and setWrappedText does not reset it, so text set after the delay has passed scrolls at
	 * once.
	 */
	public int scrollDelay = 0;

	public Scene2(int originX, int originY, int width, int height, int gap) {
		scrollDelay = 0;
		this.originX = (short) originX;
		this.originY = (short) originY;
		this.width = (short) width;
		this.height = (short) height;
		this.gap = (short) gap;
		this.visible = true;
		this.focused = false;
		this.enabled = true;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Leaves originX and originY at zero, so setPosition is needed to draw anywhere but the screen
	 * corner.
	 */
	public Scene2(int width, int height, int gap) {
		this.width = (short) width;
		this.height = (short) height;
		this.gap = (short) gap;
		this.visible = true;
		this.enabled = true;
	}

	public void setPosition(int originX, int originY) {
		this.originX = (short) originX;
		this.originY = (short) originY;
	}

	public void setTexts(String[] texts) {
		this.texts = texts;
	}

	/**
	 * Opcode 8 draws GameScreen.hero clipped to clipRect, given as x, y, width, height in screen
	 * coordinates; unlike the other commands it is not offset by the origin.
	 */
	public void addIcon(int iconId, int type, int frame, int[] clipRect) {
		short[] command = new short[8];
		command[0] = 8;
		command[1] = (short) iconId;
		command[2] = (short) type;
		command[3] = (short) frame;
		command[4] = (short) clipRect[0];
		command[5] = (short) clipRect[1];
		command[6] = (short) clipRect[2];
		command[7] = (short) clipRect[3];

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 0 draws texts[textId]. color is the outline drawn one pixel around the text and value
	 * is the fill colour; each is stored as two halves, so 0x12345678 becomes 0x5678 and 0x1234,
	 * and draw joins them back.
	 */
	public void addText(int textId, int x, int y, int anchor, int color, int value) {
		short[] command = new short[9];
		command[0] = 0;
		command[1] = (short) textId;
		command[2] = (short) x;
		command[3] = (short) y;
		command[4] = (short) anchor;
		command[5] = (short) (color & 0xFFFF);
		command[6] = (short) (color >> 16);
		command[7] = (short) (value & 0xFFFF);
		command[8] = (short) (value >> 16);

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 18 wraps text to width and scrolls it up inside a width by height box. scrollOffset
	 * is the starting vertical shift in pixels and scrollStep the pixels added per frame once
	 * scrolling starts. Wrapping happens here, so texts must already be set.
	 */
	public void addWrappedText(int textId, int width, int height, int x, int y, int anchor, int color, int value, int scrollOffset, int scrollStep) {
		short[] command = new short[13];
		command[0] = 18;
		command[1] = (short) textId;
		command[2] = (short) x;
		command[3] = (short) y;
		command[4] = (short) anchor;
		command[5] = (short) (color & 0xFFFF);
		command[6] = (short) (color >> 16);
		command[7] = (short) (value & 0xFFFF);
		command[8] = (short) (value >> 16);
		command[9] = (short) scrollOffset;
		command[10] = (short) scrollStep;
		command[11] = (short) width;
		command[12] = (short) height;
		wrappedLines = MonsterAi.wrapText(GameScreen.font, texts[textId], command[11], 1, true);

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Finds the index-th opcode-18 command, resets its scroll offset and rewraps the given string,
	 * not one from texts, to the width stored when that command was added.
	 */
	public void setWrappedText(String text, int index, int scrollOffset) {
		short[] command = getCommand((byte) 18, index);
		command[9] = (short) scrollOffset;
		wrappedLines = MonsterAi.wrapText(GameScreen.font, text, command[11], 1, true);
	}

	/**
	 * Opcode 4 draws one sprite part, or with frame -1 every part of the type at the same spot, in
	 * part order.
	 */
	public void addSprite(int spriteId, int type, int frame, int x, int y, int anchor) {
		short[] command = new short[7];
		command[0] = 4;
		command[1] = (short) spriteId;
		command[2] = (short) type;
		command[3] = (short) frame;
		command[4] = (short) x;
		command[5] = (short) y;
		command[6] = (short) anchor;

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 16 loops frames 0 to lastFrame inclusive, one step every frameDelay game frames, with
	 * command[8] as the current frame. frameDelay must be non-zero because draw takes frameCount
	 * modulo it.
	 */
	public void addAnimation(int spriteId, int type, int lastFrame, int frameDelay, int x, int y, int anchor) {
		short[] command = new short[9];
		command[0] = 16;
		command[1] = (short) spriteId;
		command[2] = (short) type;
		command[3] = (short) lastFrame;
		command[4] = (short) frameDelay;
		command[5] = (short) x;
		command[6] = (short) y;
		command[7] = (short) anchor;
		command[8] = 0;

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 20 steps the drawn type upward from firstType every frameDelay frames, with
	 * command[8] as the current type. loopMode 0 wraps back to firstType, 1 hides the sprite after
	 * one pass, and 2 stops advancing and keeps showing the type it reached.
	 */
	public void addSlidingSprite(int spriteId, int firstType, int typeCount, int frameDelay, int x, int y, int loopMode, int anchor) {
		short[] command = new short[10];
		command[0] = 20;
		command[1] = (short) spriteId;
		command[2] = (short) firstType;
		command[3] = (short) typeCount;
		command[4] = (short) frameDelay;
		command[5] = (short) x;
		command[6] = (short) y;
		command[7] = (short) anchor;
		command[8] = (short) firstType;
		command[9] = (short) loopMode;

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Counts only commands whose opcode equals type and returns the index-th of them, counting
	 * from zero. With opcodes 0, 18, 0 in the list, getCommand(0, 1) returns the third entry; null
	 * is returned when there is no such match.
	 */
	public short[] getCommand(byte type, int index) {
		int commandCount = commands.size();
		if (commandCount == 0) {
			return null;
		}

		int matchCount = 0;
		for (int i = 0; i < commandCount; i++) {
			short[] command = (short[]) commands.elementAt(i);
			if (command[0] == type && matchCount == index) {
				return command;
			}
			if (command[0] == type) {
				matchCount++;
			}
		}

		return null;
	}

	/**
	 * index is the absolute position in commands, not the per-opcode index that getCommand takes,
	 * and every later command shifts down by one.
	 */
	public void removeCommand(int index) {
		if (commands != null) {
			commands.removeElementAt(index);
		}
	}

	/**
	 * Opcode 5 is laid out like addSprite, but because the opcode is odd it is drawn only while
	 * blinking and enabled are both true.
	 */
	public void addSpriteStrip(int spriteId, int type, int frame, int x, int y, int anchor) {
		short[] command = new short[7];
		command[0] = 5;
		command[1] = (short) spriteId;
		command[2] = (short) type;
		command[3] = (short) frame;
		command[4] = (short) x;
		command[5] = (short) y;
		command[6] = (short) anchor;

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 10 builds a bordered box from tiles. Cell size comes from part 0 and inner offsets
	 * from part 1. Each count rounds the inner span down and adds the two border cells, so
	 * boxWidth 100 with 16-pixel cells gives (100 - 32) / 16 + 2 = 6 columns. fillMode 0 fills
	 * inner cells, and backgroundMode 0 first draws part 0 of backgroundType from
	 * backgroundSpriteId at the origin.
	 */
	public void addTileGrid(int spriteId, int type, int boxWidth, int boxHeight, int x, int y, int fillMode, int backgroundMode, int backgroundSpriteId, int backgroundType, int anchor) {
		short[] command = new short[18];
		command[0] = 10;
		command[1] = (short) spriteId;
		command[2] = (short) type;
		command[3] = (short) boxWidth;
		command[4] = (short) boxHeight;
		command[5] = (short) x;
		command[6] = (short) y;
		command[7] = (short) fillMode;
		command[8] = (short) anchor;

		short[] bounds = new short[4];
		ResourceLoader.uiChunks[spriteId].computeBounds(bounds, 0, 0, type, 0);
		command[9] = (short) (bounds[2] - bounds[0]);
		command[10] = (short) (bounds[3] - bounds[1]);
		command[11] = (short) ((boxWidth - command[9] * 2) / command[9] + 2);
		command[12] = (short) ((boxHeight - command[10] * 2) / command[10] + 2);
		command[13] = (short) backgroundMode;

		short[] bounds2 = new short[4];
		ResourceLoader.uiChunks[spriteId].computeBounds(bounds2, 0, 0, type, 1);
		command[14] = (short) (bounds2[2] - bounds2[0]);
		command[15] = (short) (bounds2[3] - bounds2[1]);
		command[16] = (short) backgroundSpriteId;
		command[17] = (short) backgroundType;

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 12 draws a horizontal bar from a left cap (part 0), a repeated middle (part 1) and a
	 * right cap (part 2). With totalWidth 100, 10-pixel caps and an 8-pixel middle, (100 - 10 -
	 * 10) / 8 + 1 = 11 middle pieces are stored, which covers 108 pixels.
	 */
	public void addRepeatedSprite(int spriteId, int type, int totalWidth, int x, int y, int anchor) {
		short[] command = new short[10];
		command[0] = 12;
		command[1] = (short) spriteId;
		command[2] = (short) type;
		command[3] = (short) totalWidth;
		command[4] = (short) x;
		command[5] = (short) y;
		command[6] = (short) anchor;

		short[] bounds0 = new short[4];
		short[] bounds1 = new short[4];
		short[] bounds2 = new short[4];
		ResourceLoader.uiChunks[spriteId].computeBounds(bounds0, 0, 0, type, 0);
		ResourceLoader.uiChunks[spriteId].computeBounds(bounds1, 0, 0, type, 1);
		ResourceLoader.uiChunks[spriteId].computeBounds(bounds2, 0, 0, type, 2);
		int width = bounds2[2] - bounds2[0];

		command[7] = (short) (bounds0[2] - bounds0[0]);
		command[8] = (short) (bounds1[2] - bounds1[0]);
		command[9] = (short) ((totalWidth - command[7] - width) / command[8] + 1);

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Opcode 14 draws value as sprite digits, one part frame per decimal digit, spaced by the
	 * width of part 0; value is split into halves like the text colours.
	 */
	public void addNumber(int spriteId, int type, int value, int x, int y, int spacing, int direction) {
		short[] command = new short[10];
		command[0] = 14;
		command[1] = (short) spriteId;
		command[2] = (short) type;
		command[3] = (short) (value & 0xFFFF);
		command[4] = (short) (value >> 16);
		command[5] = (short) x;
		command[6] = (short) y;
		command[7] = (short) spacing;
		command[8] = (short) direction;

		short[] bounds = new short[4];
		ResourceLoader.uiChunks[spriteId].computeBounds(bounds, 0, 0, type, 0);
		command[9] = (short) (bounds[2] - bounds[0]);

		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(command);
	}

	/**
	 * Each character is parsed with Integer.parseInt and used as the frame number, so it must be a
	 * decimal digit. A non-zero direction lays digits left to right starting two steps right of x.
	 * Direction 0 lays them right to left ending at x - 7, so "42" with spacing 2 and digit width
	 * 6 puts the 2 at x - 7 and the 4 at x - 15, plus the offsets.
	 */
	public static void drawNumber(Graphics g, short spriteId, short type, String value, short x, short y, short offsetX, short offsetY, short spacing, short digitWidth, short direction, int anchor) {
		if (direction != 0) {
			for (int i = 0; i < value.length(); i++) {
				int frame = Integer.parseInt(value.substring(i, i + 1));
				ResourceLoader.uiChunks[spriteId].drawCell(g, x + (i + 2) * (spacing + digitWidth) + offsetX, y + offsetY, type, frame, anchor);
			}
			return;
		}

		for (int i = value.length() - 1; i >= 0; i--) {
			int frame = Integer.parseInt(value.substring(i, i + 1));
			ResourceLoader.uiChunks[spriteId].drawCell(g, x - 7 - (value.length() - 1 - i) * (spacing + digitWidth) + offsetX, y + offsetY, type, frame, anchor);
		}
	}

	/**
	 * Draws every command once and advances the animated ones by one step, so their speed depends
	 * on calling this once per game frame.
	 */
	public void draw(Graphics g) {
		if (!visible) {
			return;
		}

		int commandCount = commands.size();
		if (commandCount == 0) {
			return;
		}

		boolean blink = blinking && enabled;

		for (int i = 0; i < commandCount; i++) {
			short[] command = (short[]) commands.elementAt(i);
			// Even opcodes always draw; odd ones (1, 5, 9) draw only while blinking and enabled
			// are both set.
			if (blink || command[0] % 2 == 0) {
				if (i <= commandCount - 1) {
					switch (command[0]) {
					case 0:
					case 1: {
						// A negative low half of the outline colour, as with -1, skips the four
						// one-pixel shifted copies and draws only the fill.
						if (command[5] >= 0) {
							g.setColor(command[6] << 16 | command[5] & 0xFFFF);
							g.drawString(texts[command[1]], originX + command[2] - 1, originY + command[3], command[4]);
							g.drawString(texts[command[1]], originX + command[2] + 1, originY + command[3], command[4]);
							g.drawString(texts[command[1]], originX + command[2], originY + command[3] - 1, command[4]);
							g.drawString(texts[command[1]], originX + command[2], originY + command[3] + 1, command[4]);
						}
						g.setColor(command[8] << 16 | command[7] & 0xFFFF);
						g.drawString(texts[command[1]], originX + command[2], originY + command[3], command[4]);
						break;
					}
					case 4:
					case 5: {
						// Frame -1 draws all parts of the type, and frames below -1 draw nothing.
						if (command[3] == -1) {
							for (int frame = 0; frame < ResourceLoader.uiChunks[command[1]].getPartCount(0, command[2]); frame++) {
								ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[4], originY + command[5], command[2], frame, command[6]);
							}
						} else if (command[3] >= -1) {
							ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[4], originY + command[5], command[2], command[3], command[6]);
						}
						break;
					}
					case 8:
					case 9:
						g.setClip(command[4], command[5], command[6], command[7]);
						GameScreen.hero.draw(g, command[1], command[2], command[3]);
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						break;
					case 10: {
						// Clips to the box inset by half a cell on each side.
						g.setClip(originX + command[5] + command[9] / 2, originY + command[6] + command[10] / 2, command[3] - command[9], command[4] - command[10] - 1);
						if (command[13] == 0) {
							ResourceLoader.uiChunks[command[16]].drawCell(g, originX, originY, command[17], 0, command[8]);
						}

						for (int col = 0; col < command[11]; col++) {
							for (int row = 0; row < command[12]; row++) {
								if (command[7] == 0) {
									ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[14] + command[9] * col + command[5], originY + command[15] + command[10] * row + command[6], command[2], 0, command[8]);
								}
								// Border frames: 5 on the left column, 6 one cell right of the
								// last column, 7 along the top row, 8 one cell below the bottom
								// row.
								if (col == 0) {
									ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[5], originY + command[15] + command[10] * row + command[6], command[2], 5, command[8]);
								}
								if (col == command[11] - 1) {
									ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[9] + command[14] + command[9] * col + command[5], originY + command[15] + command[10] * row + command[6], command[2], 6, command[8]);
								}
								if (row == 0) {
									ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[14] + command[9] * col + command[5], originY + command[6], command[2], 7, command[8]);
								}
								if (row == command[12] - 1) {
									ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[14] + command[9] * col + command[5], originY + command[10] + command[15] + command[10] * row + command[6], command[2], 8, command[8]);
								}
							}
						}
						// Draws a fixed-colour outline just inside the clip rectangle.
						g.setColor(0xF6E675);
						g.drawRect(originX + command[5] + command[9] / 2, originY + command[6] + command[10] / 2, command[3] - command[9] - 1, command[4] - command[10] - 2);
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						break;
					}
					case 12:
						for (int count = 0; count < command[9]; count++) {
							ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[7] + command[8] * count + command[4], originY + command[5], command[2], 1, command[6]);
						}
						ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[4], originY + command[5], command[2], 0, command[6]);
						ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[7] + command[8] * command[9] + command[4], originY + command[5], command[2], 2, command[6]);
						break;
					case 14: {
						// The low half is masked so that its sign does not spill into the high 16
						// bits.
						int number = command[4] << 16 | command[3] & 0xFFFF;
						String value = new StringBuffer().append("").append(number).toString();
						drawNumber(g, command[1], command[2], value, originX, originY, command[5], command[6], command[7], command[9], command[8], Graphics.LEFT | Graphics.TOP);
						break;
					}
					case 18:
						// The clip is widened by one pixel on each side so the left and right
						// outline copies are not cut off.
						g.setClip(originX + command[2] - 1, originY + command[3], command[11] + 2, command[12]);
						for (int line = 0; line < wrappedLines.length; line++) {
							if (command[5] >= 0) {
								g.setColor(command[6] << 16 | command[5] & 0xFFFF);
								g.drawString(wrappedLines[line], originX + command[2] - 1, originY + command[3] + line * GameScreen.lineHeight - command[9], command[4]);
								g.drawString(wrappedLines[line], originX + command[2] + 1, originY + command[3] + line * GameScreen.lineHeight - command[9], command[4]);
								g.drawString(wrappedLines[line], originX + command[2], originY + command[3] + line * GameScreen.lineHeight - 1 - command[9], command[4]);
								g.drawString(wrappedLines[line], originX + command[2], originY + command[3] + line * GameScreen.lineHeight + 1 - command[9], command[4]);
							}
							g.setColor(command[8] << 16 | command[7] & 0xFFFF);
							g.drawString(wrappedLines[line], originX + command[2], originY + command[3] + line * GameScreen.lineHeight - command[9], command[4]);
						}

						// Wait a few frames before the text starts scrolling
						if (scrollDelay < 20) {
							scrollDelay++;
						} else {
							// Scrolling moves the text up by scrollStep pixels each frame.
							command[9] = (short) (command[9] + command[10]);
						}

						// Once every line has scrolled past the top edge, the offset becomes minus
						// the box height, so the text comes back in from the bottom; with
						// lineHeight 12 and 3 lines this happens at offset 36.
						if (command[9] >= GameScreen.lineHeight * wrappedLines.length) {
							command[9] = (short) (-command[12]);
						}
						break;
					case 20:
						// Advances only while loopMode is 0, 1 or 2; modes 3 and 4 are the stopped
						// states.
						if (GameScreen.frameCount % command[4] == 0 && command[9] < 3) {
							command[8]++;
						}
						// Past the last type: firstType 4 with typeCount 3 triggers once
						// command[8] reaches 8.
						if (command[8] > command[3] + command[2]) {
							if (command[9] == 0) {
								command[8] = command[2];
							} else if (command[9] == 1) {
								command[9] = 3;
							} else if (command[9] == 2) {
								command[9] = 4;
							}
						}
						if (command[9] != 3) {
							// The current value goes to drawCell as the type, with frame -1.
							ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[5], originY + command[6], command[8], -1, command[7]);
						}
						break;
					case 16:
						if (GameScreen.frameCount % command[4] == 0) {
							command[8]++;
						}
						// Wraps only after lastFrame, so lastFrame itself is shown.
						if (command[8] > command[3]) {
							command[8] = 0;
						}
						ResourceLoader.uiChunks[command[1]].drawCell(g, originX + command[5], originY + command[6], command[2], command[8], command[7]);
						break;
					}

					// Restores the full-screen clip after each command so no clip leaks into the
					// next one.
					ResourceLoader.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
		}
	}

	public byte getType() {
		return 3;
	}

	public boolean isActive() {
		return false;
	}
}
