/*
 * Draws a rectangular panel in up to three layers chosen by flag bits. With flag 8 a chunk cell is
 * tiled across the inset interior, otherwise the interior is filled with color. With flag 2 the
 * edge is built from chunk frame parts, otherwise a one-pixel outline is drawn in fillColor; flag
 * 16 adds four corner parts. The apply*Preset methods copy rows of Drawable's tables into the
 * fields these layers read, so presets must be applied before draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite implements Drawable {
   public short x;
   public short y;
   public short width;
   public short height;
   public int flags;
   public int color;
   /**
    * draw uses borderTop, borderLeft and borderRight as the chunk, cell and part of the tiled
    * background.
    */
   public byte borderTop;
   public byte borderLeft;
   public byte borderRight;
   /**
    * Colour of the plain outline; the fill uses color.
    */
   public int fillColor;
   /**
    * cornerFrame and cornerSize give drawFrame its chunk and cell.
    */
   public byte cornerFrame;
   public byte cornerSize;
   /**
    * innerStyle and innerSize are the horizontal and vertical insets of the background;
    * applyCornerPreset and applyFillPreset both set them, so the later call wins.
    */
   public byte innerStyle;
   public byte innerSize;
   /**
    * tileBase and tileSize give drawCorners its chunk and cell, and tileOffset its first part.
    */
   public byte tileBase;
   public byte tileSize;
   public byte tileOffset;
   public byte tileStep;
   public byte tileEnd;

   /**
    * Values are narrowed to short, so a coordinate above 32767 wraps.
    */
   public Sprite(int x, int y, int width, int height, int flags) {
      this.fillColor = 0;
      this.color = 16777215;
      this.x = (short)x;
      this.y = (short)y;
      this.width = (short)width;
      this.height = (short)height;
      this.flags = flags;
   }

   public void setColor(int color) {
      this.color = color;
   }

   /**
    * borderTable has only row 0, so preset must be 0 here.
    */
   public void applyBorderPreset(byte preset) {
      this.borderTop = Drawable.borderTable[preset][0];
      this.borderLeft = Drawable.borderTable[preset][1];
      this.borderRight = Drawable.borderTable[preset][2];
   }

   /**
    * cornerTable has rows 0 and 1.
    */
   public void applyCornerPreset(byte preset) {
      this.cornerFrame = Drawable.cornerTable[preset][0];
      this.cornerSize = Drawable.cornerTable[preset][1];
      this.innerStyle = Drawable.cornerTable[preset][2];
      this.innerSize = Drawable.cornerTable[preset][3];
   }

   public void applyFillPreset(byte preset) {
      // The first column of fillTable is an index into palette, and the colour found there becomes
      // the outline colour.
      this.fillColor = Drawable.palette[Drawable.fillTable[preset][0]];
      this.innerStyle = Drawable.fillTable[preset][1];
      this.innerSize = Drawable.fillTable[preset][2];
   }

   public void applyTilePreset(byte preset) {
      this.tileBase = Drawable.tileTable[preset][0];
      this.tileSize = Drawable.tileTable[preset][1];
      this.tileOffset = Drawable.tileTable[preset][2];
      this.tileStep = Drawable.tileTable[preset][3];
      this.tileEnd = Drawable.tileTable[preset][4];
   }

   /**
    * Type code 6 identifies this kind of item.
    */
   public byte getType() {
      return 6;
   }

   public boolean isActive() {
      return false;
   }

   /**
    * Measures the cell only for its size, so the screen-centre origin passed to computeBounds
    * doesn't change the steps. Tiles then start at x,y and repeat until they pass width and
    * height, and the clip trims the overhang.
    */
   public static void drawTiledFrame(Graphics g, int chunk, int x, int y, int width, int height, int cell, int part, int insetX, int insetY) {
      short[] box = new short[4];
      ResourceLoader.uiChunks[chunk].computeBounds(box, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, cell, part);
      int stepX = box[2] - box[0];
      int stepY = box[3] - box[1];
      // The clip is inset by insetX left and right and by insetY top and bottom. A width of 100 with
      // insetX 5 gives a 90-pixel clip starting at x+5.
      ResourceLoader.setClip(g, x + insetX, y + insetY, width - (insetX << 1), height - (insetY << 1));

      // The cell must have nonzero width and height, or the loops never advance.
      for(int dx = 0; dx < width; dx += stepX) {
         for(int dy = 0; dy < height; dy += stepY) {
            ResourceLoader.uiChunks[chunk].drawCell(g, x + dx, y + dy, cell, part, Graphics.TOP | Graphics.LEFT);
         }
      }

      // The clip is reset to the full screen, not restored to the caller's clip.
      ResourceLoader.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Applies the same insets as the clip of the tiled background.
    */
   public static void fillRectangle(Graphics g, int x, int y, int width, int height, int color, int insetX, int insetY) {
      g.setColor(color);
      g.fillRect(x + insetX, y + insetY, width - (insetX << 1), height - (insetY << 1));
   }

   /**
    * Part 4's width sets the horizontal step and part 5's height the vertical one. Edge pieces 4
    * and 6 run along the top and bottom, 5 and 7 along the left and right, starting one step in
    * and stopping a step before the far side. Corners 0 to 3 are drawn last. For width 50 and step
    * 10, the top pieces sit at dx 10, 20 and 30.
    */
   public static void drawFrame(Graphics g, int chunk, int x, int y, int width, int height, int cell) {
      short[] box = new short[]{0, 0, 0, 0};
      ResourceLoader.uiChunks[chunk].computeBounds(box, 0, 0, cell, 4);
      int stepX = box[2] - box[0];
      // box is reused; computeBoundsFor resets rectStarted, so this measurement replaces the first
      // one.
      ResourceLoader.uiChunks[chunk].computeBounds(box, 0, 0, cell, 5);
      int stepY = box[3] - box[1];

      for(int dx = stepX; dx < width - stepX; dx += stepX) {
         ResourceLoader.uiChunks[chunk].drawCell(g, dx + x, y, cell, 4, Graphics.TOP | Graphics.LEFT);
         ResourceLoader.uiChunks[chunk].drawCell(g, dx + x, y + height, cell, 6, Graphics.TOP | Graphics.LEFT);
      }

      int dy;
      for(dy = stepY; dy < height - stepY; dy += stepY) {
         ResourceLoader.uiChunks[chunk].drawCell(g, x, y + dy, cell, 5, Graphics.TOP | Graphics.LEFT);
         ResourceLoader.uiChunks[chunk].drawCell(g, width + x, y + dy, cell, 7, Graphics.TOP | Graphics.LEFT);
      }

      ResourceLoader.uiChunks[chunk].drawCell(g, x, y, cell, 0, Graphics.TOP | Graphics.LEFT);
      ResourceLoader.uiChunks[chunk].drawCell(g, x + width, y, cell, 1, Graphics.TOP | Graphics.LEFT);
      ResourceLoader.uiChunks[chunk].drawCell(g, x + width, y + height, cell, 2, Graphics.TOP | Graphics.LEFT);
      ResourceLoader.uiChunks[chunk].drawCell(g, x, y + height, cell, 3, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * MIDP's drawRect covers width+1 by height+1 pixels, so the outline reaches x+width and
    * y+height, where drawFrame and drawCorners place their far-side parts.
    */
   public static void drawOutline(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.drawRect(x, y, width, height);
   }

   /**
    * Parts tileOffset to tileOffset+3 go top-left, top-right, bottom-right, then bottom-left.
    */
   public void drawCorners(Graphics g, int x, int y, int width, int height) {
      // tileBase picks the chunk and tileSize the cell within sequence 0.
      ResourceLoader.uiChunks[this.tileBase].drawCell(g, x, y, this.tileSize, this.tileOffset + 0, Graphics.TOP | Graphics.LEFT);
      ResourceLoader.uiChunks[this.tileBase].drawCell(g, x + width, y, this.tileSize, this.tileOffset + 1, Graphics.TOP | Graphics.LEFT);
      ResourceLoader.uiChunks[this.tileBase].drawCell(g, x + width, y + height, this.tileSize, this.tileOffset + 2, Graphics.TOP | Graphics.LEFT);
      ResourceLoader.uiChunks[this.tileBase].drawCell(g, x, y + height, this.tileSize, this.tileOffset + 3, Graphics.TOP | Graphics.LEFT);
   }

   public void draw(Graphics g) {
      // Layers go background, then edge, then corners, so each layer is drawn over the one before
      // it.
      if ((this.flags & 8) != 0) {
         drawTiledFrame(g, this.borderTop, this.x, this.y, this.width, this.height, this.borderLeft, this.borderRight, this.innerStyle, this.innerSize);
      } else {
         fillRectangle(g, this.x, this.y, this.width, this.height, this.color, this.innerStyle, this.innerSize);
      }

      if ((this.flags & 2) != 0) {
         drawFrame(g, this.cornerFrame, this.x, this.y, this.width, this.height, this.cornerSize);
      } else {
         drawOutline(g, this.x, this.y, this.width, this.height, this.fillColor);
      }

      if ((this.flags & 16) != 0) {
         this.drawCorners(g, this.x, this.y, this.width, this.height);
      }

   }
}
