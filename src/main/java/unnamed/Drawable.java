/*
 * Declares what a UI item offers (a type code, drawing and an active flag) and holds constant byte
 * tables that implementers read by row index; Sprite's preset methods copy fields from the palette
 * and the border, corner, fill and tile tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
   byte getType();

   void draw(Graphics g);

   boolean isActive();

   int[] palette = new int[]{0, 16777215, 255, 16711680};
   byte[][] markerTable = new byte[][]{{-1, 1}, {-1, -1}, {1, 2}};
   byte[][] frameStyleTable = new byte[][]{{26, 1, 0, 0}, {64, 1, 0, 0}, {5, 0, 0, 0}};
   byte[][] cornerTable = new byte[][]{{61, 0, 5, 5}, {61, 10, 2, 2}};
   byte[][] fillTable = new byte[][]{{0, 5, 5}};
   byte[][] borderTable = new byte[][]{{61, 3, 0}};
   byte[][] tileTable = new byte[][]{{61, 10, 8, 20, 12}};
   byte[][] scrollBarTable = new byte[][]{{5, 61, 10, 12}};
   byte[][] presetTable = new byte[][]{{0, 1, 0, 8, 1, 5, 66, 2, -1}, {0, 1, -1, 8, 0, 5, 4, 0, -1}, {0, 1, 0, 8, 1, 5, 65, 2, -1}, {0, 1, 0, 8, 0, 5, 64, 2, -1}, {0, 1, -1, 8, 0, 5, 2, 2, -1}, {0, 1, 0, 8, 1, 5, 33, 2, -1}};
}
