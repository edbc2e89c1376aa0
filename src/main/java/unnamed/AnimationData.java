package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A cellIndices entry packs a cellTables index in bits 22-31 and x, y offsets in bits 11-21 and
 * 0-10, each biased by 1024. A cellTables entry keeps a spriteIds index in bits 22-30, and bit 31
 * marks an indirect sprite.
 */
public class AnimationData {
   private byte version;
   public int[][] cellIndices;
   public int layout;
   public int[][] cellTables;
   public byte[] cellFlags;
   public short[][] cellRects;
   public int[][] extraTables;
   public Vector elements;
   public int[] spriteIds;
   private boolean rectStarted;

   public AnimationData(int var1) {
      this.rectStarted = false;
      this.version = (byte)var1;
   }

   /**
    * layout packs anchor x in bits 0-3, anchor y in bits 4-10 and a frame index in bits 11-18.
    */
   public byte getAnchorX() {
      return (byte)(this.layout & 15);
   }

   public byte getAnchorY() {
      return (byte)(this.layout >> 4 & 127);
   }

   public byte getFrameIndex() {
      return (byte)(this.layout >> 11 & 255);
   }

   /**
    * Draws cell var4 of sequence 0. A negative var5 draws every part, then the DrawCommand
    * elements listed in that cell's extraTables row. load fills extraTables only when version is
    * not 1.
    */
   public void drawCell(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      this.drawSprites(var1, 0, var2, var3, var4, var5, var6, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (var5 < 0) {
         int var7 = var4 % this.cellIndices[0].length;
         int var8 = this.cellIndices[0][var7] >> 22 & 1023;
         if (this.extraTables[var8] != null && this.extraTables[var8].length > 0) {
            for(int var9 = 0; var9 < this.extraTables[var8].length; ++var9) {
               int var10 = this.extraTables[var8][var9] >> 22 & 1023;
               // The offsets use the 1024 bias: a field of 1030 gives +6 and a field of 1000 gives
               // -24.
               int var11 = (this.extraTables[var8][var9] >> 11 & 2047) - 1024;
               int var12 = (this.extraTables[var8][var9] & 2047) - 1024;
               ((DrawCommand)this.elements.elementAt(var10)).draw(var1, var2 + var11, var3 + var12);
            }
         }
      }

   }

   public void drawSprites(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8, int var9) {
      // Cell numbers wrap by sequence length, so cell 7 of a 5-cell sequence is cell 2.
      int var18 = var5 % this.cellIndices[var2].length;
      int[] var10 = new int[]{this.cellIndices[var2][var18]};
      int var11 = (var10[0] >> 11 & 2047) - 1024;
      int var12 = (var10[0] & 2047) - 1024;
      var2 = var10[0] >> 22 & 1023;
      var10 = this.cellTables[var2];

      for(var2 = 0; var2 < var10.length; ++var2) {
         if (var6 < 0 || var2 == var6) {
            int var13 = var10[var2] >> 22 & 511;
            int var14 = (var10[var2] >> 11 & 2047) - 1024 + var11;
            int var15 = (var10[var2] & 2047) - 1024 + var12;
            int var19 = this.spriteIds[var13];
            // For an indirect part, ResourceLoader.cellTable gives a chunk in bits 8-15 and a cell
            // in bits 0-7. The sprite id then comes from that chunk's own table.
            if ((var10[var2] >> 31 & 1) != 0) {
               int var16 = ResourceLoader.cellTable[var13] >> 8 & 255;
               int var17 = ResourceLoader.cellTable[var13] & 255;
               var17 = ResourceLoader.uiChunks[var16].getSpriteId(var17);
               var19 = ResourceLoader.uiChunks[var16].spriteIds[var17];
            }

            ResourceLoader.drawImage(var1, var19, var14 + var3, var15 + var4, 0, var8, var9, var7);
         }
      }

   }

   /**
    * Returns the spriteIds index of the cell's first part, not the packed id. An empty part table
    * throws.
    */
   public int getSpriteId(int var1) {
      var1 %= this.cellIndices[0].length;
      var1 = (new int[]{this.cellIndices[0][var1]})[0] >> 22 & 1023;
      var1 = this.cellTables[var1][0] >> 22 & 511;
      return var1;
   }

   public int getCellCount() {
      return this.cellIndices[0].length;
   }

   public int getSequenceLength(int var1) {
      return this.cellIndices[var1].length;
   }

   public int getPartCount(int var1, int var2) {
      var2 %= this.cellIndices[var1].length;
      var1 = (new int[]{this.cellIndices[var1][var2]})[0] >> 22 & 1023;
      return this.cellTables[var1].length;
   }

   /**
    * Returns the high nibble. load treats low bit 1 as rects present and bit 2 as extra tables
    * present.
    */
   public byte getCellFlags(int var1, int var2) {
      int var3 = this.cellIndices[var1][var2];
      boolean var4 = true;
      return (byte)(this.cellFlags[var3 >> 22 & 1023] >> 4 & 15);
   }

   public int getRectCount(int var1, int var2) {
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      return this.cellRects[var1] == null ? 0 : this.cellRects[var1].length;
   }

   /**
    * Gives the same count as getRectCount, but throws NullPointerException when the cell has no
    * rects.
    */
   public int getRectIndex(int var1, int var2) {
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      return this.cellRects[var1].length;
   }

   public short[] getCellRect(int var1, int var2, int var3) {
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      // Each rect entry selects four consecutive sizeTable values, so entry 3 reads
      // sizeTable[12..15].
      var2 = this.cellRects[var1][var3] * 4;
      short[] var4 = new short[]{ResourceLoader.sizeTable[var2], ResourceLoader.sizeTable[var2 + 1], ResourceLoader.sizeTable[var2 + 2], ResourceLoader.sizeTable[var2 + 3]};
      return var4;
   }

   public void computeBounds(short[] var1, int var2, int var3, int var4, int var5) {
      this.computeBoundsFor(0, var1, var2, var3, var4, var5);
   }

   /**
    * Clearing rectStarted lets the first merged part overwrite var2. An out-of-range part index,
    * an empty table or missing images leave var2 unchanged.
    */
   public void computeBoundsFor(int var1, short[] var2, int var3, int var4, int var5, int var6) {
      this.rectStarted = false;
      var5 %= this.cellIndices[var1].length;
      int[] var7 = new int[]{this.cellIndices[var1][var5]};
      int var8 = (var7[0] >> 11 & 2047) - 1024;
      int var9 = (var7[0] & 2047) - 1024;
      var1 = var7[0] >> 22 & 1023;
      var7 = this.cellTables[var1];
      if (var7.length > 0) {
         if (var6 > var7.length - 1) {
            return;
         }

         for(var5 = 0; var5 < var7.length; ++var5) {
            if (var6 < 0 || var5 == var6) {
               var1 = var7[var5] >> 22 & 511;
               int var10 = (var7[var5] >> 11 & 2047) - 1024 + var8;
               int var11 = (var7[var5] & 2047) - 1024 + var9;
               int var14 = this.spriteIds[var1];
               if ((var7[var5] >> 31 & 1) != 0) {
                  int var12 = ResourceLoader.cellTable[var1] >> 8 & 255;
                  int var13 = ResourceLoader.cellTable[var1] & 255;
                  var13 = ResourceLoader.uiChunks[var12].getSpriteId(var13);
                  var14 = ResourceLoader.uiChunks[var12].spriteIds[var13];
               }

               this.mergeRect(var3 + var10, var4 + var11, var14, var2);
            }
         }
      }

   }

   /**
    * Each image is treated as centred on its point, so a 20x10 image at (100, 50) spans 90,45 to
    * 110,55. Bits 18-31 and 4-17 select the image, the low nibble is its orientation, and results
    * are narrowed to short.
    */
   private void mergeRect(int var1, int var2, int var3, short[] var4) {
      int var7 = var3 >> 18 & 16383;
      int var8 = var3 >> 4 & 16383;
      var3 &= 15;
      Image var6 = ResourceLoader.images[var7][var8];
      if (var6 == null) {
         return;
      }
      var8 = var6.getWidth();
      int var5 = var6.getHeight();
      // orientations 1 and 3 swap width and height
      if (var3 == 1 || var3 == 3){
         var7=var8;
         var8=var5;
         var5=var7;
      }

      if (!this.rectStarted) {
         this.rectStarted = true;
         var4[0] = (short)(var1 - (var8 >> 1));
         var4[1] = (short)(var2 - (var5 >> 1));
         var4[2] = (short)(var4[0] + var8);
         var4[3] = (short)(var4[1] + var5);
      } else {
         var3 = var1 - (var8 >> 1);
         var7 = var2 - (var5 >> 1);
         var4[0] = (short)ResourceLoader.min(var4[0], var3);
         var4[1] = (short)ResourceLoader.min(var4[1], var7);
         var4[2] = (short)ResourceLoader.max(var4[2], var3 + var8);
         var4[3] = (short)ResourceLoader.max(var4[3], var7 + var5);
      }

   }

   /**
    * Returns the union of every cell's box in sequence var1, each measured at origin 0,0. An empty
    * sequence yields all zeros.
    */
   public short[] computeUnionBounds(int var1) {
      short[] var2 = new short[4];
      boolean var3 = false;

      for(int var4 = 0; var4 < this.cellIndices[var1].length; ++var4) {
         short[] var5 = new short[4];
         this.computeBoundsFor(var1, var5, 0, 0, var4, -1);
         if (!var3) {
            var3 = true;
            var2[0] = var5[0];
            var2[1] = var5[1];
            var2[2] = var5[2];
            var2[3] = var5[3];
         } else {
            var2[0] = (short)ResourceLoader.min(var5[0], var2[0]);
            var2[1] = (short)ResourceLoader.min(var5[1], var2[1]);
            var2[2] = (short)ResourceLoader.max(var5[2], var2[2]);
            var2[3] = (short)ResourceLoader.max(var5[3], var2[3]);
         }
      }

      return var2;
   }

   public int[] collectSpriteIds() {
      new Vector();
      Vector var1 = this.uniqueSpriteIds(this.spriteIds);
      int[] var2 = new int[var1.size()];

      for(int var3 = 0; var3 < var2.length; ++var3) {
         var2[var3] = (Integer)var1.elementAt(var3);
      }

      var1.removeAllElements();
      boolean var4 = false;
      return var2;
   }

   /**
    * Drops the orientation nibble, so ids differing only in orientation count once. First-seen
    * order is kept, and the linear scan makes cost grow with the square of the count.
    */
   private Vector uniqueSpriteIds(int[] var1) {
      Vector var2 = new Vector();

      for(int var3 = 0; var3 < var1.length; ++var3) {
         int var4 = var1[var3] >> 18 & 16383;
         int var5 = var1[var3] >> 4 & 16383;
         boolean var6 = true;
         var4 = var4 << 14 | var5;
         boolean var7 = false;

         for(int var8 = 0; var8 < var2.size(); ++var8) {
            if ((Integer)var2.elementAt(var8) == var4) {
               var6 = false;
               break;
            }
         }

         if (var6) {
            var2.addElement(new Integer(var4));
         }
      }

      return var2;
   }

   /**
    * Read errors are printed and swallowed, which can leave the object partly filled. Version 1
    * reads cells (flag bit 1 adds rects), a layout int and several sequences. Other versions read
    * DrawCommand elements, cells (flag bit 2 adds extra tables) and one sequence.
    */
   public void load(DataInputStream var1) {
      try {
         this.spriteIds = new int[var1.readShort()];
         this.spriteIds = (int[])((int[])ResourceLoader.readArray(var1, this.spriteIds.length, 1));
         short var5;
         if (this.version == 1) {
            var5 = var1.readShort();
            this.cellTables = new int[var5][];
            this.cellFlags = new byte[var5];
            this.cellRects = new short[var5][];

            for(int var6 = 0; var6 < this.cellTables.length; ++var6) {
               var5 = var1.readShort();
               this.cellTables[var6] = (int[])((int[])ResourceLoader.readArray(var1, var5, 1));
               this.cellFlags[var6] = var1.readByte();
               if ((this.cellFlags[var6] & 1) != 0) {
                  this.cellRects[var6] = (short[])((short[])ResourceLoader.readArray(var1, 0, 2));
               }
            }

            this.layout = var1.readInt();
            var5 = var1.readShort();
            this.cellIndices = new int[var5][];

            for(int var7 = 0; var7 < var5; ++var7) {
               this.cellIndices[var7] = (int[])((int[])ResourceLoader.readArray(var1, 0, 1));
            }
         } else {
            var5 = var1.readShort();
            if (var5 > 0) {
               this.elements = new Vector(var5);

               int var2;
               for(var2 = 0; var2 < var5; ++var2) {
                  byte var3 = var1.readByte();
                  DrawCommand var4 = new DrawCommand(var3);
                  // For any other type byte, the DrawCommand keeps only its type.
                  switch(var3) {
                  case 1:
                     var4.readLabel(var1);
                     break;
                  case 2:
                     var4.readCount(var1);
                     break;
                  case 3:
                     var4.readParams(var1);
                     break;
                  case 4:
                     var4.readPattern(var1);
                     break;
                  case 5:
                     var4.readPatternSpan(var1);
                     break;
                  case 6:
                     var4.readPatternCopy(var1);
                  }

                  this.elements.addElement(var4);
               }
            }

            var5 = var1.readShort();
            this.cellTables = new int[var5][];
            this.cellFlags = new byte[var5];
            this.extraTables = new int[var5][];

            for(int var2 = 0; var2 < this.cellTables.length; ++var2) {
               var5 = var1.readShort();
               this.cellTables[var2] = (int[])((int[])ResourceLoader.readArray(var1, var5, 1));
               this.cellFlags[var2] = var1.readByte();
               if ((this.cellFlags[var2] & 2) != 0) {
                  this.extraTables[var2] = (int[])((int[])ResourceLoader.readArray(var1, 0, 1));
               }
            }

            this.cellIndices = new int[1][];
            this.cellIndices[0] = (int[])((int[])ResourceLoader.readArray(var1, 0, 1));
         }
      } catch (Exception var8) {
         var8.printStackTrace();
      }

   }

   /**
    * Requires a completed load, because cellIndices and cellTables are used without null checks.
    * Elements are removed from last to first so the remaining indices stay valid, and version is
    * kept.
    */
   public void release() {
      int var1;
      for(var1 = 0; var1 < this.cellIndices.length; ++var1) {
         this.cellIndices[var1] = null;
      }

      this.cellIndices = (int[][])null;

      for(var1 = 0; var1 < this.cellTables.length; ++var1) {
         this.cellTables[var1] = null;
      }

      this.cellTables = (int[][])null;
      int var2;
      if (this.cellRects != null) {
         for(var2 = 0; var2 < this.cellRects.length; ++var2) {
            this.cellRects[var2] = null;
         }

         this.cellRects = (short[][])null;
      }

      if (this.extraTables != null) {
         for(var2 = 0; var2 < this.extraTables.length; ++var2) {
            this.extraTables[var2] = null;
         }

         this.extraTables = (int[][])null;
      }

      if (this.elements != null) {
         for(var2 = this.elements.size() - 1; var2 >= 0; --var2) {
            ((DrawCommand)this.elements.elementAt(var2)).clear();
            Object var3 = null;
            this.elements.removeElementAt(var2);
         }
      }

      this.cellFlags = null;
      this.spriteIds = null;
      this.layout = 0;
   }
}
