package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangular panel drawn in up to three layers. Flags bit 8 chooses a tiled background over a
 * flat fill, bit 2 a cell frame over a plain outline, and bit 16 adds corner cells.
 */
public class Sprite implements Drawable {
   public short x;
   public short y;
   public short width;
   public short height;
   public int flags;
   public int color;
   public byte borderTop;
   public byte borderLeft;
   public byte borderRight;
   public int fillColor;
   public byte cornerFrame;
   public byte cornerSize;
   public byte innerStyle;
   public byte innerSize;
   public byte tileBase;
   public byte tileSize;
   public byte tileOffset;
   public byte tileStep;
   public byte tileEnd;

   /**
    * Position and size are narrowed to short, so values outside -32768..32767 wrap. The background
    * colour defaults to 16777215 and the outline colour to 0.
    */
   public Sprite(int var1, int var2, int var3, int var4, int var5) {
      this.fillColor = 0;
      this.color = 16777215;
      this.x = (short)var1;
      this.y = (short)var2;
      this.width = (short)var3;
      this.height = (short)var4;
      this.flags = var5;
   }

   public void setColor(int var1) {
      this.color = var1;
   }

   /**
    * Only row 0 of borderTable exists, so any other index throws ArrayIndexOutOfBoundsException.
    * draw passes these three values on as the chunk, cell and part of the tiled background.
    */
   public void applyBorderPreset(byte var1) {
      this.borderTop = Drawable.borderTable[var1][0];
      this.borderLeft = Drawable.borderTable[var1][1];
      this.borderRight = Drawable.borderTable[var1][2];
   }

   /**
    * This also writes innerStyle and innerSize, as applyFillPreset does, so whichever runs last
    * wins.
    */
   public void applyCornerPreset(byte var1) {
      this.cornerFrame = Drawable.pairTable[var1][0];
      this.cornerSize = Drawable.pairTable[var1][1];
      this.innerStyle = Drawable.pairTable[var1][2];
      this.innerSize = Drawable.pairTable[var1][3];
   }

   /**
    * fillColor is the outline colour draw uses when flags bit 2 is clear.
    */
   public void applyFillPreset(byte var1) {
      this.fillColor = Drawable.palette[Drawable.fillTable[var1][0]];
      this.innerStyle = Drawable.fillTable[var1][1];
      this.innerSize = Drawable.fillTable[var1][2];
   }

   public void applyTilePreset(byte var1) {
      this.tileBase = Drawable.tileTable[var1][0];
      this.tileSize = Drawable.tileTable[var1][1];
      this.tileOffset = Drawable.tileTable[var1][2];
      this.tileStep = Drawable.tileTable[var1][3];
      this.tileEnd = Drawable.tileTable[var1][4];
   }

   public byte getType() {
      return 6;
   }

   public boolean isActive() {
      return false;
   }

   /**
    * Tiles one cell over the panel, stepping by the width and height of the cell's bounding box.
    * Only the box size is used, so the screen-centre origin does not move the tiles. The box must
    * be non-empty or the loops never advance.
    */
   public static void drawTiledFrame(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8, int var9) {
      short[] var10 = new short[4];
      short[] var11;
      var11 = var10;
      ResourceLoader.uiChunks[var1].computeBounds(var10, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, var6, var7);
      int var12 = var11[2] - var11[0];
      int var13 = var11[3] - var11[1];
      Object var14 = null;
      // The clip is inset by var8 left and right and by var9 top and bottom. A width of 100 with
      // var8 5 gives a 90-pixel clip starting at x+5.
      ResourceLoader.setClip(var0, var2 + var8, var3 + var9, var4 - (var8 << 1), var5 - (var9 << 1));

      for(int var15 = 0; var15 < var4; var15 += var12) {
         for(int var16 = 0; var16 < var5; var16 += var13) {
            ResourceLoader.uiChunks[var1].drawCell(var0, var2 + var15, var3 + var16, var6, var7, 4 | 16);
         }
      }

      // Resets the clip to the full screen and does not restore any earlier clip.
      ResourceLoader.setClip(var0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Uses the same inset rule as the tiled clip: a 100x60 panel with insets 5 and 5 fills 90x50 at
    * (x+5, y+5).
    */
   public static void fillRectangle(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      var0.setColor(var5);
      var0.fillRect(var1 + var6, var2 + var7, var3 - (var6 << 1), var4 - (var7 << 1));
   }

   /**
    * The edge steps come from the width of part 4 and the height of part 5. Edges start one step
    * in and stop one step short of the far side, so the corners drawn last cover the ends.
    */
   public static void drawFrame(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
      short[] var7 = new short[]{0, 0, 0, 0};
      short[] var8;
      var8 = var7;
      ResourceLoader.uiChunks[var1].computeBounds(var7, 0, 0, var6, 4);
      int var9 = var8[2] - var8[0];
      var8 = var7;
      ResourceLoader.uiChunks[var1].computeBounds(var7, 0, 0, var6, 5);
      int var10 = var8[3] - var8[1];

      for(int var11 = var9; var11 < var4 - var9; var11 += var9) {
         ResourceLoader.uiChunks[var1].drawCell(var0, var11 + var2, var3, var6, 4, 4 | 16);
         ResourceLoader.uiChunks[var1].drawCell(var0, var11 + var2, var3 + var5, var6, 6, 4 | 16);
      }

      int var13;
      for(var13 = var10; var13 < var5 - var10; var13 += var10) {
         ResourceLoader.uiChunks[var1].drawCell(var0, var2, var3 + var13, var6, 5, 4 | 16);
         // The right and bottom edges sit at x+width and y+height, which matches the corner
         // positions.
         ResourceLoader.uiChunks[var1].drawCell(var0, var4 + var2, var3 + var13, var6, 7, 4 | 16);
      }

      ResourceLoader.uiChunks[var1].drawCell(var0, var2, var3, var6, 0, 4 | 16);
      ResourceLoader.uiChunks[var1].drawCell(var0, var2 + var4, var3, var6, 1, 4 | 16);
      ResourceLoader.uiChunks[var1].drawCell(var0, var2 + var4, var3 + var5, var6, 2, 4 | 16);
      ResourceLoader.uiChunks[var1].drawCell(var0, var2, var3 + var5, var6, 3, 4 | 16);
   }

   /**
    * Graphics.drawRect covers width+1 by height+1 pixels.
    */
   public static void drawOutline(Graphics var0, int var1, int var2, int var3, int var4, int var5) {
      var0.setColor(var5);
      var0.drawRect(var1, var2, var3, var4);
   }

   /**
    * Parts tileOffset to tileOffset+3 go top-left, top-right, bottom-right, then bottom-left. 20
    * is the same value as 4 | 16.
    */
   public void drawCorners(Graphics var1, int var2, int var3, int var4, int var5) {
      ResourceLoader.uiChunks[this.tileBase].drawCell(var1, var2, var3, this.tileSize, this.tileOffset + 0, 20);
      ResourceLoader.uiChunks[this.tileBase].drawCell(var1, var2 + var4, var3, this.tileSize, this.tileOffset + 1, 20);
      ResourceLoader.uiChunks[this.tileBase].drawCell(var1, var2 + var4, var3 + var5, this.tileSize, this.tileOffset + 2, 20);
      ResourceLoader.uiChunks[this.tileBase].drawCell(var1, var2, var3 + var5, this.tileSize, this.tileOffset + 3, 20);
   }

   /**
    * Order matters: background first, then the edge, then the corners on top. innerStyle and
    * innerSize inset both kinds of background.
    */
   public void draw(Graphics var1) {
      if ((this.flags & 8) != 0) {
         drawTiledFrame(var1, this.borderTop, this.x, this.y, this.width, this.height, this.borderLeft, this.borderRight, this.innerStyle, this.innerSize);
      } else {
         fillRectangle(var1, this.x, this.y, this.width, this.height, this.color, this.innerStyle, this.innerSize);
      }

      if ((this.flags & 2) != 0) {
         drawFrame(var1, this.cornerFrame, this.x, this.y, this.width, this.height, this.cornerSize);
      } else {
         drawOutline(var1, this.x, this.y, this.width, this.height, this.fillColor);
      }

      if ((this.flags & 16) != 0) {
         this.drawCorners(var1, this.x, this.y, this.width, this.height);
      }

   }
}
