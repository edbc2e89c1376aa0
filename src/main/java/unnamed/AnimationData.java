/*
 * Holds one packed animation resource and answers drawing and measuring questions about it. load
 * fills the tables from a stream, in one of two layouts chosen by the constructor's version. Each
 * sequence in cellIndices lists packed cell entries whose top ten bits pick a row of cellTables,
 * and each row lists packed parts that point into spriteIds. drawSprites and drawCell render those
 * parts through ResourceLoader, while computeBoundsFor measures them through mergeRect, which
 * shares the rectStarted flag with it. release empties the tables, after which the object needs a
 * new load before the other methods can read it.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationData {
   /**
    * A value of 1 selects the layout with rect lists, a layout word and many sequences; any other
    * value selects the layout with draw commands and a single sequence.
    */
   private byte version;
   /**
    * One array per sequence. Each entry packs a cellTables row in bits 22 to 31, an x offset in
    * bits 11 to 21 and a y offset in bits 0 to 10; each offset is stored plus 1024, so a field of
    * 1030 means +6 and 1000 means -24.
    */
   public int[][] cellIndices;
   /**
    * Packs the values returned by getAnchorX in bits 0 to 3, getAnchorY in bits 4 to 10 and
    * getFrameIndex in bits 11 to 18; only the version 1 layout reads it.
    */
   public int layout;
   /**
    * One row per cell shape. Each part packs a flag in bit 31, a spriteIds index in bits 22 to 30,
    * and x,y offsets in the same biased 11-bit form as cellIndices.
    */
   public int[][] cellTables;
   /**
    * One byte per cellTables row: bit 0 marks a rect list in version 1, bit 1 marks an extraTables
    * row in the other layout, and getCellFlags returns the top four bits.
    */
   public byte[] cellFlags;
   /**
    * For each row, indices of four-value rects in ResourceLoader.sizeTable; null where the row has
    * none.
    */
   public short[][] cellRects;
   /**
    * For each row, packed DrawCommand references: an elements index in bits 22 to 31 plus biased
    * x,y offsets.
    */
   public int[][] extraTables;
   public Vector elements;
   /**
    * Each id packs an image set in bits 18 to 31, a frame in bits 4 to 17 and an orientation in
    * bits 0 to 3, which is how mergeRect indexes ResourceLoader.images.
    */
   public int[] spriteIds;
   /**
    * Tells mergeRect whether the box already holds a first rectangle; computeBoundsFor clears it
    * at the start of every measurement.
    */
   private boolean rectStarted;

   public AnimationData(int version) {
      this.rectStarted = false;
      this.version = (byte)version;
   }

   /**
    * For a layout of 6709, the three getters return 5, 35 and 3.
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
    * Draws the given cell of sequence 0. A negative part draws every part, then the DrawCommand
    * elements listed in that cell's extraTables row. load fills extraTables only when version is
    * not 1.
    */
   public void drawCell(Graphics g, int x, int y, int cell, int part, int anchor) {
      this.drawSprites(g, 0, x, y, cell, part, anchor, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (part < 0) {
         // Wraps the cell index the same way drawSprites does, so the extra elements come from the
         // cell that was just drawn.
         int index = cell % this.cellIndices[0].length;
         int table = this.cellIndices[0][index] >> 22 & 1023;
         if (this.extraTables[table] != null && this.extraTables[table].length > 0) {
            for(int i = 0; i < this.extraTables[table].length; ++i) {
               int element = this.extraTables[table][i] >> 22 & 1023;
               // These offsets are relative to x,y only; unlike the parts, they do not include the
               // cell's own offset from cellIndices.
               int dx = (this.extraTables[table][i] >> 11 & 2047) - 1024;
               int dy = (this.extraTables[table][i] & 2047) - 1024;
               ((DrawCommand)this.elements.elementAt(element)).draw(g, x + dx, y + dy);
            }
         }
      }

   }

   /**
    * Draws one cell of the given sequence at x,y with the given anchor and passes the last two
    * values on to ResourceLoader.drawImage. A negative part draws all parts, otherwise only the
    * part with that index, and an index past the end draws nothing.
    */
   public void drawSprites(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8, int var9) {
      // The cell index wraps by the sequence length, so cell 5 of a 3-cell sequence draws entry 2;
      // a negative index stays negative under % and fails the array access.
      int var18 = var5 % this.cellIndices[var2].length;
      int[] var10 = new int[]{this.cellIndices[var2][var18]};
      int var11 = (var10[0] >> 11 & 2047) - 1024;
      int var12 = (var10[0] & 2047) - 1024;
      var2 = var10[0] >> 22 & 1023;
      var10 = this.cellTables[var2];

      for(var2 = 0; var2 < var10.length; ++var2) {
         if (var6 < 0 || var2 == var6) {
            int var13 = var10[var2] >> 22 & 511;
            // Each part lands at its own offset plus the cell's offset plus x,y.
            int var14 = (var10[var2] >> 11 & 2047) - 1024 + var11;
            int var15 = (var10[var2] & 2047) - 1024 + var12;
            int var19 = this.spriteIds[var13];
            // With bit 31 set, the sprite is borrowed. ResourceLoader.cellTable, read at this
            // part's spriteIds index, names a uiChunk in its high byte and a cell of that chunk in
            // its low byte. The first part of that cell then supplies the sprite id.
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
    * Returns the spriteIds index, not the packed id, of the first part of the wrapped cell in
    * sequence 0; that cell's row must have at least one part.
    */
   public int getSpriteId(int var1) {
      var1 %= this.cellIndices[0].length;
      var1 = this.cellIndices[0][var1] >> 22 & 1023;
      var1 = this.cellTables[var1][0] >> 22 & 511;
      return var1;
   }

   public int getCellCount() {
      return this.cellIndices[0].length;
   }

   public int getSequenceLength(int sequence) {
      return this.cellIndices[sequence].length;
   }

   /**
    * Counts the parts of a cell in the given sequence, wrapping the cell index like drawSprites.
    */
   public int getPartCount(int var1, int var2) {
      var2 %= this.cellIndices[var1].length;
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      return this.cellTables[var1].length;
   }

   /**
    * Unlike the drawing methods, this does not wrap the cell index, so the index must be in range.
    */
   public byte getCellFlags(int sequence, int cell) {
      int entry = this.cellIndices[sequence][cell];
      return (byte)(this.cellFlags[entry >> 22 & 1023] >> 4 & 15);
   }

   /**
    * Returns 0 when the row has no rect list. It needs the version 1 layout, where cellRects
    * exists, and the cell index is not wrapped.
    */
   public int getRectCount(int var1, int var2) {
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      return this.cellRects[var1] == null ? 0 : this.cellRects[var1].length;
   }

   /**
    * Returns the same length as getRectCount but without the null guard, so the row must have a
    * rect list.
    */
   public int getRectIndex(int var1, int var2) {
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      return this.cellRects[var1].length;
   }

   /**
    * Copies one rect as four shorts from sizeTable, which stores rects in rows of four: rect index
    * 3 reads entries 12 to 15.
    */
   public short[] getCellRect(int var1, int var2, int var3) {
      var1 = this.cellIndices[var1][var2] >> 22 & 1023;
      var2 = this.cellRects[var1][var3] * 4;
      return new short[]{ResourceLoader.sizeTable[var2], ResourceLoader.sizeTable[var2 + 1], ResourceLoader.sizeTable[var2 + 2], ResourceLoader.sizeTable[var2 + 3]};
   }

   /**
    * Measures a cell of sequence 0 into box as left, top, right, bottom.
    */
   public void computeBounds(short[] box, int x, int y, int cell, int part) {
      this.computeBoundsFor(0, box, x, y, cell, part);
   }

   /**
    * Grows box to cover each selected part's image, centred on the part's position; a negative
    * part selects all parts. The first merged part overwrites box, so the caller's values survive
    * only if nothing is merged.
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
         // A part index past the last part leaves box untouched, and so does an empty row.
         if (var6 > var7.length - 1) {
            return;
         }

         for(var5 = 0; var5 < var7.length; ++var5) {
            if (var6 < 0 || var5 == var6) {
               var1 = var7[var5] >> 22 & 511;
               int var10 = (var7[var5] >> 11 & 2047) - 1024 + var8;
               int var11 = (var7[var5] & 2047) - 1024 + var9;
               int var14 = this.spriteIds[var1];
               // Resolves borrowed sprites exactly as drawSprites does, so the measured image is
               // the drawn one.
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
    * Unpacks the sprite id into image set, frame and orientation, then widens box by that image
    * centred on x,y. For a 20 by 10 image at 100,50, a first call sets box to 90,45,110,55. A
    * missing image is skipped and leaves rectStarted unchanged.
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
         // Halving with >>1 rounds down, so with an odd width the extra pixel falls on the right.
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
    * Returns the union of every cell's box in the sequence, each measured at origin 0,0. An empty
    * sequence yields all zeros.
    */
   public short[] computeUnionBounds(int sequence) {
      short[] union = new short[4];
      boolean started = false;

      // Each cell gets a fresh zeroed box, so a cell that merges no image adds 0,0,0,0 and
      // stretches the union to the origin.
      for(int cell = 0; cell < this.cellIndices[sequence].length; ++cell) {
         short[] box = new short[4];
         this.computeBoundsFor(sequence, box, 0, 0, cell, -1);
         if (!started) {
            started = true;
            union[0] = box[0];
            union[1] = box[1];
            union[2] = box[2];
            union[3] = box[3];
         } else {
            union[0] = (short)ResourceLoader.min(box[0], union[0]);
            union[1] = (short)ResourceLoader.min(box[1], union[1]);
            union[2] = (short)ResourceLoader.max(box[2], union[2]);
            union[3] = (short)ResourceLoader.max(box[3], union[3]);
         }
      }

      return union;
   }

   /**
    * Returns each distinct image set and frame pair in spriteIds as set<<14|frame, in order of
    * first appearance. Orientation bits are dropped, so one image used in two orientations appears
    * once.
    */
   public int[] collectSpriteIds() {
      Vector unique = this.uniqueSpriteIds(this.spriteIds);
      int[] ids = new int[unique.size()];

      for(int i = 0; i < ids.length; ++i) {
         ids[i] = (Integer)unique.elementAt(i);
      }

      // Empties the temporary vector once its values are copied into the array.
      unique.removeAllElements();
      return ids;
   }

   private Vector uniqueSpriteIds(int[] packed) {
      Vector unique = new Vector();

      for(int i = 0; i < packed.length; ++i) {
         // For set 2 and frame 5 the key is 2*16384+5 = 32773.
         int id = packed[i] >> 18 & 16383;
         int frame = packed[i] >> 4 & 16383;
         boolean isNew = true;
         id = id << 14 | frame;

         // The scan is linear, so the total work grows with the square of the sprite count.
         for(int j = 0; j < unique.size(); ++j) {
            if ((Integer)unique.elementAt(j) == id) {
               isNew = false;
               break;
            }
         }

         if (isNew) {
            unique.addElement(new Integer(id));
         }
      }

      return unique;
   }

   /**
    * Reads the layout chosen by version. Any exception, including a short read, is printed and
    * swallowed, so the fields stay filled only up to the failing read.
    */
   public void load(DataInputStream in) {
      try {
         this.spriteIds = new int[in.readShort()];
         this.spriteIds = (int[])ResourceLoader.readArray(in, this.spriteIds.length, 1);
         short count;
         // Version 1 reads the tables, each as a part count, its parts, a flag byte and a rect
         // list when bit 0 is set, then the layout word and the sequences; elements and
         // extraTables stay null.
         if (this.version == 1) {
            count = in.readShort();
            this.cellTables = new int[count][];
            this.cellFlags = new byte[count];
            this.cellRects = new short[count][];

            for(int i = 0; i < this.cellTables.length; ++i) {
               count = in.readShort();
               this.cellTables[i] = (int[])ResourceLoader.readArray(in, count, 1);
               this.cellFlags[i] = in.readByte();
               if ((this.cellFlags[i] & 1) != 0) {
                  this.cellRects[i] = (short[])ResourceLoader.readArray(in, 0, 2);
               }
            }

            this.layout = in.readInt();
            count = in.readShort();
            this.cellIndices = new int[count][];

            for(int i = 0; i < count; ++i) {
               this.cellIndices[i] = (int[])ResourceLoader.readArray(in, 0, 1);
            }
         } else {
            // Other versions read the draw commands first, then tables whose flag bit 1 adds an
            // extraTables row, then a single sequence; cellRects stays null and layout is not
            // read.
            count = in.readShort();
            // With a count of zero, elements stays null.
            if (count > 0) {
               this.elements = new Vector(count);

               int i;
               for(i = 0; i < count; ++i) {
                  byte type = in.readByte();
                  DrawCommand command = new DrawCommand(type);
                  // A type outside 1 to 6 still adds a command but reads no payload, so any bytes
                  // for it would be read as the next item.
                  switch(type) {
                  case 1:
                     command.readLabel(in);
                     break;
                  case 2:
                     command.readCount(in);
                     break;
                  case 3:
                     command.readParams(in);
                     break;
                  case 4:
                     command.readFilledBox(in);
                     break;
                  case 5:
                     command.readOutlinedBox(in);
                     break;
                  case 6:
                     command.readThickLine(in);
                  }

                  this.elements.addElement(command);
               }
            }

            count = in.readShort();
            this.cellTables = new int[count][];
            this.cellFlags = new byte[count];
            this.extraTables = new int[count][];

            for(int i = 0; i < this.cellTables.length; ++i) {
               count = in.readShort();
               this.cellTables[i] = (int[])ResourceLoader.readArray(in, count, 1);
               this.cellFlags[i] = in.readByte();
               if ((this.cellFlags[i] & 2) != 0) {
                  this.extraTables[i] = (int[])ResourceLoader.readArray(in, 0, 1);
               }
            }

            this.cellIndices = new int[1][];
            this.cellIndices[0] = (int[])ResourceLoader.readArray(in, 0, 1);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops every table so it can be collected. cellIndices and cellTables must be non-null, so
    * this needs a prior load; version is kept, so load can refill the object.
    */
   public void release() {
      int i;
      for(i = 0; i < this.cellIndices.length; ++i) {
         this.cellIndices[i] = null;
      }

      this.cellIndices = null;

      for(i = 0; i < this.cellTables.length; ++i) {
         this.cellTables[i] = null;
      }

      this.cellTables = null;
      int j;
      if (this.cellRects != null) {
         for(j = 0; j < this.cellRects.length; ++j) {
            this.cellRects[j] = null;
         }

         this.cellRects = null;
      }

      if (this.extraTables != null) {
         for(j = 0; j < this.extraTables.length; ++j) {
            this.extraTables[j] = null;
         }

         this.extraTables = null;
      }

      if (this.elements != null) {
         // Removing from the end avoids shifting later elements. Each command is cleared before it
         // is dropped, and the emptied Vector itself is kept.
         for(j = this.elements.size() - 1; j >= 0; --j) {
            ((DrawCommand)this.elements.elementAt(j)).clear();
            this.elements.removeElementAt(j);
         }
      }

      this.cellFlags = null;
      this.spriteIds = null;
      this.layout = 0;
   }
}
