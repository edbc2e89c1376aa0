package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A moving point that update advances and draw renders by shape: 0 is a square, 1 a circle, 4-7
 * fixed pixel tables and 8-10 chunk sprites. Any other shape draws nothing.
 */
class Particle {
   public boolean active;
   public int originX;
   public int originY;
   public int lifetime;
   public int shape;
   /**
    * drawRGB is called with processAlpha true, so these values are ARGB. Each table is square and
    * uses its width as the scan length.
    */
   static final int[] FLASH_PIXELS = new int[]{0, 872349696, 872349696, 0, 872349696, 1727987712, 1727987712, 872349696, 872349696, 1727987712, 1727987712, 872349696, 0, 872349696, 872349696, 0};
   static final int[] SPARK_PIXELS = new int[]{0, 872398369, 872398369, 0, 872398369, 1728036385, 1728036385, 872398369, 872398369, 1728036385, 1728036385, 872398369, 0, 872398369, 872398369, 0};
   static final int[] DOT_PIXELS_3 = new int[]{0, -45568, 0, -45568, -8704, -45568, 0, -45568, 0};
   static final int[] DOT_PIXELS_5 = new int[]{0, 0, -45568, 0, 0, 0, -45568, -8704, -45568, 0, -45568, -8704, -65512, -8704, -45568, 0, -45568, -8704, -45568, 0, 0, 0, -45568, 0, 0};
   int shapeColor;
   int[] alphaLevels;
   int shapeSize;
   int scaleStartA;
   int scaleStartB;
   int scaleStepA;
   int scaleStepB;
   int scaleValue;
   int scaleMinA;
   int scaleMinB;
   int phase;
   int speedX;
   int loopMode;
   int loopLimit;
   int posX;
   int posY;
   int driftA;
   int driftB;
   int angle;
   int angleStart;
   int angleStep;
   int angleSpeed;
   int angleAccel;
   int clampMinX;
   int clampMaxX;
   int clampMinY;
   int clampMaxY;
   boolean clamped;
   int accelA;
   int accelStartA;
   int accelStartB;
   int accelB;
   int accelC;

   /**
    * The argument sets both lifetime and shape.
    */
   public Particle(int var1) {
      this.shapeColor = -10485760;
      this.alphaLevels = new int[]{255, 63, 128, 32, 64};
      this.shapeSize = 1;
      this.scaleStartA = 1;
      this.scaleStartB = 1;
      this.scaleStepA = 0;
      this.scaleStepB = 0;
      this.scaleValue = 100;
      this.scaleMinA = 100;
      this.scaleMinB = 100;
      this.phase = 0;
      this.speedX = 0;
      this.loopMode = 0;
      this.loopLimit = 0;
      this.posX = 0;
      this.posY = 0;
      this.driftA = 0;
      this.driftB = 0;
      this.angle = 0;
      this.angleStart = 0;
      this.angleStep = 0;
      this.angleSpeed = 0;
      this.angleAccel = 0;
      this.clamped = false;
      this.accelA = 0;
      this.accelStartA = 0;
      this.accelStartB = 0;
      this.accelB = 0;
      this.accelC = 0;
      this.lifetime = var1;
      this.shape = var1;
   }

   public void setOrigin(int var1, int var2) {
      this.originX = var1;
      this.posX = var1;
      this.originY = var2;
      this.posY = var2;
   }

   /**
    * Returns to the origin and rerolls every random value.
    */
   public void activate() {
      this.active = true;
      this.posX = this.originX;
      this.posY = this.originY;
      this.refresh();
   }

   public void draw(Graphics var1, int var2, int var3) {
      if (this.active) {
         switch(this.shape) {
         case 0:
            var1.setColor(this.shapeColor);
            var1.fillRect(this.posX + var2, this.posY + var3, this.shapeSize, this.shapeSize);
            break;
         case 1:
            var1.setColor(this.shapeColor);
            var1.fillArc(this.posX + var2, this.posY + var3, this.shapeSize, this.shapeSize, 0, 360);
            break;
         case 4:
            var1.drawRGB(FLASH_PIXELS, 0, 4, this.posX + var2, this.posY + var3, 4, 4, true);
            break;
         case 5:
            var1.drawRGB(DOT_PIXELS_3, 0, 3, this.posX + var2, this.posY + var3, 3, 3, true);
            break;
         case 6:
            var1.drawRGB(DOT_PIXELS_5, 0, 5, this.posX + var2, this.posY + var3, 5, 5, true);
            break;
         case 7:
            var1.drawRGB(SPARK_PIXELS, 0, 4, this.posX + var2, this.posY + var3, 4, 4, true);
            break;
         case 8:
            ResourceLoader.uiChunks[46].drawSprites(var1, 0, this.posX + var2, this.posY + var3, 1, this.shapeSize, 20, GameCanvas.screenWidth, GameCanvas.screenHeight);
            break;
         case 9:
            ResourceLoader.uiChunks[47].drawCell(var1, this.posX + var2, this.posY + var3, 1, 0, 20);
            break;
         case 10:
            ResourceLoader.uiChunks[47].drawCell(var1, this.posX + var2, this.posY + var3, 3, 0, 20);
         }
      }

   }

   public void setScaleRange(int var1, int var2, String var3, String var4) {
      this.scaleStartA = var1;
      this.scaleStartB = var2;
      this.scaleStepA = FixedMath.parseFixed(var3);
      this.scaleStepB = FixedMath.parseFixed(var4);
   }

   /**
    * update tests only loopMode 1.
    */
   public void setFrameRange(int var1, int var2) {
      this.loopMode = var1;
      this.loopLimit = var2;
   }

   /**
    * scaleValue becomes the remaining tick count. accelB, angleSpeed and scaleStepA gain a random
    * offset on every call instead of being reset, so repeated refreshes drift.
    */
   public void refresh() {
      this.scaleValue = SineTable.range(this.scaleMinA, this.scaleMinB);
      this.accelA = SineTable.range(this.accelStartA, this.accelStartB);
      this.accelB += SineTable.offset(this.accelC);
      this.angle = FixedMath.toFixed(SineTable.range(this.angleStart, this.angleStep));
      this.angleSpeed += SineTable.offset(this.angleAccel);
      this.shapeSize = SineTable.range(this.scaleStartA, this.scaleStartB);
      this.scaleStepA += SineTable.offset(this.scaleStepB);
   }

   public void update() {
      if (this.active) {
         // This is tested before the decrement, so from scaleValue 0 the particle stays active for
         // one more update.
         this.active = this.scaleValue >= 0;
         --this.scaleValue;
         // Loop mode 1 rerolls the lifetime once it runs out, which keeps the particle alive.
         if (this.loopMode == 1 && this.scaleValue < 0) {
            this.refresh();
         }

         this.accelA += this.accelB;
         this.angle += this.angleSpeed;
         // Here angle is the speed and is held at zero or above, while accelA is the heading.
         this.angle = this.angle > 0 ? this.angle : 0;
         int var1 = FixedMath.fromCoarse(FixedMath.toFixed(this.accelA));
         int var2 = FixedMath.mulFixed(FixedMath.cosFixed(var1), this.angle);
         int var3 = FixedMath.mulFixed(FixedMath.sinFixed(var1), this.angle);
         this.posX += FixedMath.toInt(var2);
         this.posY += FixedMath.toInt(var3);
         // Each axis is checked on its own, and a step that leaves the box is undone on that axis
         // only.
         if (this.clamped) {
            if (this.posX < this.clampMinX || this.posX > this.clampMaxX) {
               this.posX -= FixedMath.toInt(var2);
            }

            if (this.posY < this.clampMinY || this.posY > this.clampMaxY) {
               this.posY -= FixedMath.toInt(var3);
            }
         }
      }

   }

   public void setDrift(int var1, int var2, String var3, String var4) {
      this.angleStart = var1;
      this.angleStep = var2;
      this.angleSpeed = FixedMath.parseFixed(var3);
      this.angleAccel = FixedMath.parseFixed(var4);
   }

   public void setAccel(int var1, int var2, int var3, int var4) {
      this.accelStartA = var1;
      this.accelStartB = var2;
      this.accelB = var3;
      this.accelC = var4;
   }
}
