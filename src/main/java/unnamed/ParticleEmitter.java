/*
 * Runs a pool of particles that all share one origin, set by setParticles. setArea then copies a
 * clamp box into every particle, so it only works after setParticles has stored the array. The
 * owner calls tick once per frame: a burst starts on wall-clock time, then every particle updates,
 * whether it was launched or not. draw only forwards to the particles. configure steers the live
 * particles at a point, but only while the emitter is stopped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Launches a set of particles from one origin and runs them. While stopped is false, each burst
 * activates the next perBurst particles, at most one burst per interval ms. loops is the number
 * of passes through the set still to launch. tick lowers timer by one and nothing else reads it:
 * the owner stops and retires the emitter by it.
 */
class ParticleEmitter {
   public int timer;
   public int loops;
   public boolean stopped;
   Particle[] particles;
   /**
    * Index of the next particle to launch. Each time it wraps from the end back to 0, one loop is
    * used up.
    */
   int next;
   int perBurst;
   int interval;
   /**
    * Starts at 0, so on the first tick currentTimeMillis is far past interval and a burst fires at
    * once.
    */
   long lastBurst;
   int spread;

   public void setParticles(Particle[] list, int x, int y) {
      this.particles = list;
      this.next = 0;
      for(int i = 0; i < list.length; ++i) {
         list[i].setOrigin(x, y);
      }

   }

   /**
    * A non-zero clamp keeps each particle inside minX..maxX and minY..maxY. spread starts each
    * launch up to spread pixels off the origin on each axis.
    */
   public void setArea(int minX, int maxX, int minY, int maxY, int clamp, int spread) {
      // Reads particles, so setParticles must have run first.
      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i].clampMinX = minX;
         this.particles[i].clampMaxX = maxX;
         this.particles[i].clampMinY = minY;
         this.particles[i].clampMaxY = maxY;
         this.particles[i].clamped = clamp != 0;
      }

      this.spread = spread;
   }

   public void setSpawnRate(int perBurst, int interval) {
      this.perBurst = perBurst;
      this.interval = interval;
   }

   public void tick() {
      --this.timer;
      long now = System.currentTimeMillis();
      // With interval 100 and lastBurst 1000, a tick at 1099 skips the burst and a tick at 1100
      // fires one.
      if (!this.stopped && now - this.lastBurst >= (long)this.interval) {
         this.lastBurst = now;
         // Checking loops inside the loop can cut a burst short. With 10 particles, perBurst 4 and
         // loops 1, the bursts launch 4, 4 and 2, and then loops is 0.
         for(int i = 0; i < this.perBurst && this.loops > 0; ++i) {
            Particle p = this.particles[this.next];
            p.activate();
            p.posX += SineTable.offset(this.spread);
            p.posY += SineTable.offset(this.spread);
            if (++this.next == this.particles.length) {
               this.next = 0;
               --this.loops;
            }
         }
      }

      // Update runs outside the burst test, so launched particles keep moving after stopped is set
      // and after loops reaches 0.
      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i].update();
      }

   }

   public void draw(Graphics g, int dx, int dy) {
      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i].draw(g, dx, dy);
      }

   }

   /**
    * Once the emitter is stopped, turns each active particle toward (tx, ty) by turn percent of
    * the heading gap (100 aims straight at it) and gives it the speed parsed from speed, with no
    * drift. A particle within one step of the point goes out.
    */
   public void configure(int tx, int ty, String speed, int turn) {
      if (this.stopped) {
         int fixedSpeed = FixedMath.parseFixed(speed);
         // The whole-number part of the parsed speed is the catch radius. Squared distances are
         // compared, so there is no square root.
         int step = FixedMath.toInt(fixedSpeed);
         for(int i = 0; i < this.particles.length; ++i) {
            Particle p = this.particles[i];
            int dx = tx - p.posX;
            int dy = ty - p.posY;
            if (dx * dx + dy * dy <= step * step) {
               p.active = false;
            } else if (p.active) {
               // heading is in degrees. The gap is folded into -180..179 first.
               int gap = FixedMath.atan2Fixed(FixedMath.toFixed(dy), FixedMath.toFixed(dx)) - p.heading;
               // Example: a raw gap of 350 gives (350 + 540) % 360 - 180 = -10. A raw gap of -370
               // gives (-10 + 540) % 360 - 180 = -10 as well.
               gap = (gap % 360 + 540) % 360 - 180;
               // Integer division truncates toward zero. With gap -15 and turn 50, heading moves
               // by -7.
               p.heading += gap * turn / 100;
               p.turn = 0;
               p.speed = fixedSpeed;
               p.speedDelta = 0;
            }
         }
      }

   }
}
