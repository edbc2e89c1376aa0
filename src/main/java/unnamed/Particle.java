/*
 * Simulates and draws one particle. The setters store ranges and rates, setOrigin fixes the spawn
 * point, and activate moves the particle there and calls refresh to roll its lifetime, heading,
 * speed and size. Each update counts the lifetime down, turns and accelerates the particle, then
 * moves it by the heading's cosine and sine scaled by speed in FixedMath fixed point, optionally
 * inside a clamp box. draw renders the shape at that position shifted by dx,dy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class Particle {
   public boolean active;
   public int originX;
   public int originY;
   public int lifetime;
   public int shape;
   /**
    * FLASH_PIXELS and SPARK_PIXELS are 4 by 4 ARGB grids, and the DOT arrays are 3 by 3 and 5 by
    * 5; draw passes them to drawRGB with alpha processing on, so their alpha bytes take effect.
    */
   static final int[] FLASH_PIXELS = new int[]{0, 872349696, 872349696, 0, 872349696, 1727987712, 1727987712, 872349696, 872349696, 1727987712, 1727987712, 872349696, 0, 872349696, 872349696, 0};
   static final int[] SPARK_PIXELS = new int[]{0, 872398369, 872398369, 0, 872398369, 1728036385, 1728036385, 872398369, 872398369, 1728036385, 1728036385, 872398369, 0, 872398369, 872398369, 0};
   static final int[] DOT_PIXELS_3 = new int[]{0, -45568, 0, -45568, -8704, -45568, 0, -45568, 0};
   static final int[] DOT_PIXELS_5 = new int[]{0, 0, -45568, 0, 0, 0, -45568, -8704, -45568, 0, -45568, -8704, -65512, -8704, -45568, 0, -45568, -8704, -45568, 0, 0, 0, -45568, 0, 0};
   /**
    * Colour used by shapes 0 and 1.
    */
   int shapeColor;
   int[] alphaLevels;
   /**
    * Side length or diameter for shapes 0 and 1, and the part index for shape 8; refresh rolls it
    * anew.
    */
   int shapeSize;
   int sizeMin;
   int sizeMax;
   int scaleStepA;
   int scaleStepB;
   int ticksLeft;
   int lifeMin;
   int lifeMax;
   int phase;
   int speedX;
   /**
    * A value of 1 makes update call refresh when the lifetime runs out.
    */
   int loopMode;
   int loopLimit;
   int posX;
   int posY;
   int driftA;
   int driftB;
   int speed;
   int speedMin;
   int speedMax;
   int speedDelta;
   int speedJitter;
   int clampMinX;
   int clampMaxX;
   int clampMinY;
   int clampMaxY;
   boolean clamped;
   int heading;
   int headingMin;
   int headingMax;
   int turn;
   int turnJitter;

   public Particle(int kind) {
      this.shapeColor = -10485760;
      this.alphaLevels = new int[]{255, 63, 128, 32, 64};
      this.shapeSize = 1;
      this.sizeMin = 1;
      this.sizeMax = 1;
      this.scaleStepA = 0;
      this.scaleStepB = 0;
      this.ticksLeft = 100;
      this.lifeMin = 100;
      this.lifeMax = 100;
      this.phase = 0;
      this.speedX = 0;
      this.loopMode = 0;
      this.loopLimit = 0;
      this.posX = 0;
      this.posY = 0;
      this.driftA = 0;
      this.driftB = 0;
      this.speed = 0;
      this.speedMin = 0;
      this.speedMax = 0;
      this.speedDelta = 0;
      this.speedJitter = 0;
      this.clamped = false;
      this.heading = 0;
      this.headingMin = 0;
      this.headingMax = 0;
      this.turn = 0;
      this.turnJitter = 0;
      // kind sets both lifetime and the shape that draw switches on.
      this.lifetime = kind;
      this.shape = kind;
   }

   public void setOrigin(int x, int y) {
      this.originX = x;
      this.posX = x;
      this.originY = y;
      this.posY = y;
   }

   /**
    * Only activate returns the position to the origin; a loop refresh in update leaves the
    * particle where it is.
    */
   public void activate() {
      this.active = true;
      this.posX = this.originX;
      this.posY = this.originY;
      this.refresh();
   }

   /**
    * Shapes 2, 3 and any value above 10 draw nothing.
    */
   public void draw(Graphics g, int dx, int dy) {
      if (this.active) {
         switch(this.shape) {
         case 0:
            g.setColor(this.shapeColor);
            g.fillRect(this.posX + dx, this.posY + dy, this.shapeSize, this.shapeSize);
            break;
         case 1:
            g.setColor(this.shapeColor);
            g.fillArc(this.posX + dx, this.posY + dy, this.shapeSize, this.shapeSize, 0, 360);
            break;
         case 4:
            g.drawRGB(FLASH_PIXELS, 0, 4, this.posX + dx, this.posY + dy, 4, 4, true);
            break;
         case 5:
            g.drawRGB(DOT_PIXELS_3, 0, 3, this.posX + dx, this.posY + dy, 3, 3, true);
            break;
         case 6:
            g.drawRGB(DOT_PIXELS_5, 0, 5, this.posX + dx, this.posY + dy, 5, 5, true);
            break;
         case 7:
            g.drawRGB(SPARK_PIXELS, 0, 4, this.posX + dx, this.posY + dy, 4, 4, true);
            break;
         // Draws one part of cell 1 in uiChunks 46, choosing the part by shapeSize.
         case 8:
            ResourceLoader.uiChunks[46].drawSprites(g, 0, this.posX + dx, this.posY + dy, 1, this.shapeSize, Graphics.TOP | Graphics.LEFT, GameCanvas.screenWidth, GameCanvas.screenHeight);
            break;
         case 9:
            ResourceLoader.uiChunks[47].drawCell(g, this.posX + dx, this.posY + dy, 1, 0, Graphics.TOP | Graphics.LEFT);
            break;
         case 10:
            ResourceLoader.uiChunks[47].drawCell(g, this.posX + dx, this.posY + dy, 3, 0, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * min and max bound shapeSize in pixels. step and stepJitter are parsed into fixed point, and
    * each refresh adds SineTable.offset(scaleStepB) to scaleStepA.
    */
   public void setScaleRange(int min, int max, String step, String stepJitter) {
      this.sizeMin = min;
      this.sizeMax = max;
      this.scaleStepA = FixedMath.parseFixed(step);
      this.scaleStepB = FixedMath.parseFixed(stepJitter);
   }

   public void setFrameRange(int mode, int limit) {
      this.loopMode = mode;
      this.loopLimit = limit;
   }

   /**
    * ticksLeft is rolled anew from lifeMin..lifeMax. turn, speedDelta and scaleStepA gain a random
    * offset on every call instead of being reset, so repeated refreshes drift.
    */
   public void refresh() {
      this.ticksLeft = SineTable.range(this.lifeMin, this.lifeMax);
      this.heading = SineTable.range(this.headingMin, this.headingMax);
      this.turn += SineTable.offset(this.turnJitter);
      this.speed = FixedMath.toFixed(SineTable.range(this.speedMin, this.speedMax));
      this.speedDelta += SineTable.offset(this.speedJitter);
      this.shapeSize = SineTable.range(this.sizeMin, this.sizeMax);
      this.scaleStepA += SineTable.offset(this.scaleStepB);
   }

   public void update() {
      if (this.active) {
         // This is tested before the decrement, so from ticksLeft 0 the particle stays active for
         // one more update.
         this.active = this.ticksLeft >= 0;
         --this.ticksLeft;
         // In loop mode, refresh rolls a new ticksLeft here, so the next update sees a
         // non-negative count whenever the rolled lifetime is non-negative, and the particle stays
         // active.
         if (this.loopMode == 1 && this.ticksLeft < 0) {
            this.refresh();
         }

         this.heading += this.turn;
         this.speed += this.speedDelta;
         // The speed is held at zero or above. heading is in degrees.
         this.speed = this.speed > 0 ? this.speed : 0;
         // heading is converted to fixed point and then by fromCoarse into the angle form that the
         // trig calls take.
         int angle = FixedMath.fromCoarse(FixedMath.toFixed(this.heading));
         int stepX = FixedMath.mulFixed(FixedMath.cosFixed(angle), this.speed);
         int stepY = FixedMath.mulFixed(FixedMath.sinFixed(angle), this.speed);
         // Only the whole-pixel value from toInt is added, so a fractional part of the step is not
         // carried into the next update.
         this.posX += FixedMath.toInt(stepX);
         this.posY += FixedMath.toInt(stepY);
         if (this.clamped) {
            // Each axis is checked on its own and only that axis's step is undone, so a particle
            // that reaches one side keeps sliding along it.
            if (this.posX < this.clampMinX || this.posX > this.clampMaxX) {
               this.posX -= FixedMath.toInt(stepX);
            }

            if (this.posY < this.clampMinY || this.posY > this.clampMaxY) {
               this.posY -= FixedMath.toInt(stepY);
            }
         }
      }

   }

   /**
    * min and max are whole units that refresh converts to fixed point. delta is added to speed on
    * every update, and jitter offsets delta at each refresh.
    */
   public void setSpeed(int min, int max, String delta, String jitter) {
      this.speedMin = min;
      this.speedMax = max;
      this.speedDelta = FixedMath.parseFixed(delta);
      this.speedJitter = FixedMath.parseFixed(jitter);
   }

   /**
    * Angles are in degrees. delta is added to heading on each update, jitter offsets it at each
    * refresh, and calling this resets the turn rate to delta.
    */
   public void setHeading(int min, int max, int delta, int jitter) {
      this.headingMin = min;
      this.headingMax = max;
      this.turn = delta;
      this.turnJitter = jitter;
   }
}
