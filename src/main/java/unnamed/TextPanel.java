/*
 * Holds text wrapped into pages and draws a window of those lines inside a clip rectangle, with
 * inline colour codes, a typewriter reveal, a fade, line scrolling, and a sideways ticker when
 * PhaseItem.type is 4. Behaviour is chosen by flag bits: 2 reveals characters, 4 fades, 0x20
 * scrolls one line, 0x40 steps by whole windows. isActive is the per-tick driver, draw renders,
 * and scrollDown, scrollUp and advanceScroll respond to input. The colour code, escape state and
 * character counter are static and reset at the start of each draw, so they carry over from one
 * line to the next.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel implements Drawable {
  public short clipX, clipY, clipWidth, clipHeight;
  public byte lineSpacing = 5;
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int color = 0xFFFFFF;
  public byte visibleStart, visibleCount;

  public int animTimer;
  private int totalChars;
  public int revealed;
  private int flags;
  private byte align;
  public boolean revealDone, finished;
  int scrollOffset = 0;
  int tickerDelay = 0;

  public String[][] pages = null;

  public TextPanel(int x, int y, int width, int height, int flags) {
    clipX = (short) x;
    clipY = (short) y;
    clipWidth = (short) width;
    clipHeight = (short) height;
    this.flags = flags;
  }

  public void reset() {
    tickerDelay = 0;
    scrollOffset = 0;
    finished = false;
    totalChars = 0;
    revealed = 0;
    visibleStart = 0;
    animTimer = 0;
    revealDone = false;
  }

  public void clearPages() {
    GameCanvas.releaseResource(pages, (byte) 6);
    pages = null;
  }

  /**
   * Counts the lines of pages 0 through idx inclusive; an idx past the end gives the total.
   */
  public short linesUpTo(int idx) {
    short count = 0;
    for (int i = 0; i < pages.length && i <= idx; ++i)
      count += pages[i].length;
    return count;
  }

  public void setText(String[] text, int width) {
    pages = new String[text.length][];
    // Each input string becomes one page of lines wrapped to the given width.
    for (int i = text.length - 1; i >= 0; --i)
      pages[i] = MonsterAi.wrapText(font, text[i], width, 1, true);
  }

  public void setVisibleRange(int start, int count) {
    visibleStart = (byte) start;
    visibleCount = (byte) count;
  }

  public void setLineSpacing(int spacing) {
    lineSpacing = (byte) spacing;
  }

  public void setFontColor(int s, int c) {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    color = c;
  }

  public void blendColor(int oldColor, int newColor, int blend) {
    int[] rgb = new int[] {0, 0, 0};
    int delta = 0;
    for (int i = 0; i < 3; i++) {
      // Channels are read from the low byte up and rebuilt in the same order; blend is in
      // thousandths. Example: 0x000000 to 0xFFFFFF at 500 gives 127 per channel, 0x7F7F7F.
      rgb[i] = (oldColor >> (i * 8)) & 255;
      delta = ((newColor >> (i * 8)) & 255) - rgb[i];
      rgb[i] += (delta * blend) / 1000;
      rgb[i] = Math.min(255, Math.max(0, rgb[i]));
    }
    color = rgb[0] | (rgb[1] << 8) | (rgb[2] << 16);
  }

  public byte getLineHeight() {
    return (byte) font.getHeight();
  }

  public static byte countLines(String[][] text) {
    byte count = 0;
    for (int i = text.length - 1; i >= 0; i--)
      count += text[i].length;
    return count;
  }

  public void setAlign(int align) {
    this.align = (byte) align;
  }

  public void draw(Graphics g) {
    int y = clipY + lineSpacing;
    int xOffset = 0, lineIndex = 0;
    colorCode = 0;
    charCounter = 0;
    escapeNext = false;
    if (PhaseItem.type == 4) {
      // The ticker waits nine draws (tickerDelay above 16), then moves 3 pixels left per draw, and
      // requests a jump once the text has scrolled its full width less 16.
      tickerDelay += 2;
      if (tickerDelay > 16)
        scrollOffset -= 3;
      int textLength = 0;
      for (int i = 0; i < pages.length; i++)
        for (int j = 0; j < pages[i].length; j++)
          textLength += measureText(pages[i][j], font);
      if (scrollOffset < -(textLength - 16)) {
        PhaseItem.pendingJump = true;
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    for (int i = 0; i < pages.length; i++)
      for (int j = 0; j < pages[i].length; j++) {
        // Outside ticker mode only lines from visibleStart up to visibleStart + visibleCount are
        // drawn, but skipped lines still count toward the index.
        if (PhaseItem.type != 4
            && (lineIndex < visibleStart || lineIndex >= visibleStart + visibleCount)) {
          ++lineIndex;
          continue;
        }
        if (align == 0)
          xOffset = (clipWidth >> 1) - (measureText(pages[i][j], font) >> 1);
        drawText(g, pages[i][j], clipX + xOffset + scrollOffset, y);
        if (PhaseItem.type != 4)
          y += (getLineHeight() + lineSpacing);
        else
          xOffset += clipWidth;
        ++lineIndex;
      }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private static int charCounter;

  private static boolean escapeNext;

  private static byte colorCode;

  public void drawText(Graphics g, String s, int x, int y) {
    int offset = 0;
    for (int i = 0; i < s.length(); ++i) {
      ++charCounter;
      // process escape sequences for coloring text
      if (escapeNext) {
        colorCode = (byte) (s.charAt(i) - 48);
        escapeNext = false;
      } else if (s.charAt(i) == '&')
        escapeNext = true;
      else if (s.charAt(i) == '*') {
        escapeNext = false;
        colorCode = 0;
      } else {
        // set text color based on escape code
        switch (colorCode) {
        case 1:
          g.setColor(0xFFC500);
          break;
        case 2:
          g.setColor(0x70F3FF);
          break;
        case 3:
          g.setColor(0xF4EB01);
          break;
        case 4:
          g.setColor(0x07F401);
          break;
        default:
          // set default color
          g.setColor(color);
          break;
        }
        // charCounter includes escape characters and runs across lines, so with flag 2 the text
        // stops once more raw characters than revealed have been read.
        if ((flags & 2) != 0 && charCounter > revealed)
          break;
        g.drawString(String.valueOf(s.charAt(i)), x + offset, y, 0);
        offset += font.stringWidth(s.charAt(i) + "");
      }
    }
  }

  public static int measureText(String s, Font font) {
    if (s == null) {
      return 0;
    }
    int width = 0;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) != '&' && s.charAt(i) != '*' && (!(i > 0 && s.charAt(i - 1) == '&')))
        width += font.charWidth(s.charAt(i));
    return width;
  }

  public boolean isActive() {
    // The reveal takes precedence: with bit 2 set, the fade never runs.
    if ((flags & 2) != 0)
      advanceReveal();
    else if ((flags & 4) != 0)
      fadeIn();
    if ((flags & 8) != 0) {
    }
    return false;
  }

  private void fadeIn() {
    ++animTimer;
    // Over 100 ticks the colour goes from black to white and back; tick 25 gives 0x7F7F7F and tick
    // 75 gives 0x808080.
    if (animTimer < 50)
      blendColor(0x000000, 0xffffff, animTimer * 1000 / 50);
    else
      blendColor(0xffffff, 0x000000, (animTimer * 1000 / 50) - 1000);
    if (animTimer > 100)
      finished = true;
  }

  /**
   * totalChars sums the raw lengths of the visible lines, or of all lines when visibleCount is -1,
   * and revealed grows by one character per call.
   */
  private void advanceReveal() {
    int lineIndex = 0;
    totalChars = 0;
    for (int i = 0; i < pages.length; i++) {
      for (int j = 0; j < pages[i].length; j++) {
        if ((lineIndex >= visibleStart && lineIndex < (visibleStart + visibleCount))
            || visibleCount == -1) {
          totalChars += pages[i][j].length();
        }
        lineIndex++;
      }
    }
    // revealDone becomes true only on a call made after revealed has caught up.
    if (revealed < totalChars) {
      ++revealed;
      revealDone = false;
    } else
      revealDone = true;
  }

  public boolean scrollDown() {
    if ((flags & 0x20) != 0) {
      // Example: 10 lines shown 4 at a time stop at start 6; a further press marks the panel
      // finished.
      if (visibleStart < (countLines(pages) - visibleCount))
        ++visibleStart;
      else
        finished = true;
    }
    if ((flags & 8) != 0) {
    }
    return false;
  }

  public boolean scrollUp() {
    if ((flags & 0x20) != 0) {
      if (visibleStart > 0)
        --visibleStart;
    }
    if ((flags & 8) != 0) {
    }
    return false;
  }

  public int advanceScroll() {
    // The first press completes the reveal at once; a second press resets both counts to zero.
    if ((flags & 2) != 0) {
      if (revealed < totalChars)
        revealed = totalChars;
      else {
        totalChars = revealed = 0;
      }
    }
    if ((flags & 0x40) != 0) {
      // The window moves on only when the reveal count is zero, and it wraps to the first line
      // with finished set once it passes the last line.
      if (revealed == 0)
        visibleStart += visibleCount;
      if (visibleStart >= countLines(pages)) {
        visibleStart = 0;
        finished = true;
      }
    }
    return 0;
  }

  public byte getType() {
    return 7;
  }
}
