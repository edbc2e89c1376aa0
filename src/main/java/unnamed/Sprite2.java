/*
 * Drives one animated sprite from a short state array: init places it and sets its boxes, update
 * steps the frame timer and queues it for drawing when it is in view, and draw renders the current
 * frame. Slots of state in use are 0 and 1 (world x and y), 2 (flags), 3 (frame delay factor), 4
 * (tick counter), 5 (anchor type), 6 (frame) and 7 (sequence, negative meaning none). Frame
 * changes and changes in overlap set bits 1 and 2 of GameScreen.redrawMask.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {
  protected AnimationData sprite;
  protected short[] position;
  protected short[] state = new short[11];
  protected int spriteType;
  protected short[] bounds;
  protected short[] hitBox;
  protected boolean overlapping;
  protected boolean visible;

  public Sprite2()
  {
    this.position = new short[2];
    this.bounds = new short[4];
    this.hitBox = new short[4];
  }

  protected void init(int x, int y, AnimationData sprite, int flags, int spriteType)
  {
    this.sprite = sprite;
    this.state[2] = (short) (byte) flags;
    this.state[0] = (short) x;
    this.state[1] = (short) y;
    // The screen position is derived once here from the world coordinates; later movement changes
    // position only.
    ResourceLoader.toScreen(this.state[0], this.state[1], this.position);
    this.state[3] = 1;
    this.state[4] = 0;
    this.state[5] = (short) sprite.getAnchorY();
    this.state[6] = 0;
    this.state[10] = 0;
    this.state[7] = 0;
    this.spriteType = spriteType;
    this.overlapping = false;
    this.visible = false;
    // Anchor types 5 and 6 take a box centred on the origin and spanning twice viewRect[8] by
    // twice viewRect[9], instead of one computed from the sprite's frames.
    if ((6 == this.state[5]) || (5 == this.state[5]))
    {
      this.hitBox[0] = (short) -ResourceLoader.viewRect[8];
      this.hitBox[1] = (short) -ResourceLoader.viewRect[9];
      this.hitBox[2] = (short) ResourceLoader.viewRect[8];
      this.hitBox[3] = (short) ResourceLoader.viewRect[9];
      this.bounds[0] = (short) -ResourceLoader.viewRect[8];
      this.bounds[1] = (short) -ResourceLoader.viewRect[9];
      this.bounds[2] = (short) ResourceLoader.viewRect[8];
      this.bounds[3] = (short) ResourceLoader.viewRect[9];
    }
    else
    {
      this.hitBox = this.sprite.computeUnionBounds(this.state[7]);
      this.sprite.computeBoundsFor(this.state[7], this.bounds, this.position[0], this.position[1], this.state[6], -1);
    }
  }

  protected void update()
  {
    if (this.state[7] > -1)
    {
      byte sp = this.sprite.getAnchorX();

      // The delay factor is reread from the current cell only when the tick counter has just been
      // reset, so it holds for a whole frame.
      if (this.state[4] == 0)
        this.state[3] = (short) this.sprite.getCellFlags(this.state[7], this.state[6]);
      // Type 5 drifts one pixel left and down per update; once x falls below -77 it wraps to 77
      // past viewRect[8] at y -30.
      if (this.state[5] == 5)
      {
        position[0] -= 1;
        position[1] += 1;
        if (position[0] < -77)
        {
          position[0] = (short) (ResourceLoader.viewRect[8] + 77);
          position[1] = (short) -30;
        }
      }

      this.state[4]++;
      // The counter is masked to 0..127.
      this.state[4] = (short) (this.state[4] & 0x7F);
      // Example: anchorX 2 and factor 3 give delay 6, so the frame advances every sixth update; a
      // delay below 2 advances it on every update.
      int delay = (sp * this.state[3]);
      if ((delay < 2) || (this.state[4] % delay == 0))
      {
        this.state[4] = 0;

        int numFrames = this.sprite.getSequenceLength(this.state[7]);

        int lastFrame = this.state[6];
        if (this.state[6] + 1 < numFrames)
          this.state[6] += 1;
        else
        {
          this.state[6] = 0;
        }
        // Bounds are recomputed only when the frame really changed, so a one-frame sequence keeps
        // its box.
        if (lastFrame != this.state[6])
          this.sprite.computeBoundsFor(this.state[7], this.bounds, this.position[0], this.position[1], this.state[6], -1);
        GameScreen.redrawMask |= 1;
      }
      // visible is cleared on each update; the sprite is queued only if its bounds meet the clip
      // rectangle.
      this.visible = false;
      if (overlaps(ResourceLoader.clipRect))
        GameScreen.entities.addElement(this);
    }
  }

  protected boolean isInView()
  {
    short[] aa = {(short) (this.position[0] + ResourceLoader.viewRect[6] + this.hitBox[0]),
        (short) (this.position[1] + ResourceLoader.viewRect[7] + this.hitBox[1]),
        (short) (this.position[0] + ResourceLoader.viewRect[6] + this.hitBox[2]),
        (short) (this.position[1] + ResourceLoader.viewRect[7] + this.hitBox[3])};
    // Only the false result is recorded here: leaving the view clears overlapping, while entering
    // it does not set it.
    if (!SineTable.rectsOverlap(ResourceLoader.clipRect, aa))
    {
      this.overlapping = false;
      return false;
    }
    return true;
  }

  protected boolean overlaps(short[] box)
  {
    boolean intersects = SineTable.rectsOverlap(box, new short[] {
        (short) (this.bounds[0] + ResourceLoader.viewRect[6]),
        (short) (this.bounds[1] + ResourceLoader.viewRect[7]),
        (short) (this.bounds[2] + ResourceLoader.viewRect[6]),
        (short) (this.bounds[3] + ResourceLoader.viewRect[7]) });
    if (this.overlapping != intersects)
    {
      GameScreen.redrawMask |= 2;
      this.overlapping = intersects;
    }
    return intersects;
  }

  protected int getDelay(int mode)
  {
    int screenY = this.position[1];

    // Mode 2 and above give a sort key from world position: x 10, y 3 gives 3*100 + 100 - 10 =
    // 390.
    return mode < 2 ? screenY : this.state[1] * 100 + 100 - this.state[0];
  }

  protected int getFrameCount()
  {
    return this.sprite.getFrameIndex();
  }

  protected void draw(Graphics g)
  {
    if (this.state[7] <= -1)
      return;
    int anchX = this.position[0] + ResourceLoader.viewRect[6];
    int anchY = this.position[1] + ResourceLoader.viewRect[7];
    this.sprite.drawSprites(g, this.state[7], anchX, anchY, this.state[6], -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

}
