/*
 * Static camera and screen renderer shared by the whole game. update steers the camera point
 * toward a target picked by state, then calls ResourceLoader.fitViewport and flags a redraw.
 * switchMode sets the tile and map geometry and allocates a tile buffer slightly larger than the
 * view that wraps in both directions. renderMap draws into that buffer only the tile columns and
 * rows newly exposed since the last call, then copies the view out in up to four clipped pieces,
 * so switchMode must run before render. The rest paints entities in sorted-list order, a minimap
 * HUD and full-screen effects (shake, flash, blackout, slide bars, fade, wipe) driven by per-frame
 * counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class Scene
{
    private boolean dirty = false;
    /**
     * -1 means no mode is loaded; release resets it so the next switchMode copies geometry again.
     */
    static byte currentMode = -1;
    private static int lastViewX = 0;
    private static int lastViewY = 0;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int scrollXOffset = 0;
    public static int scrollYOffset = 0;
    public static byte tileHeight = 16;
    public static byte tileWidth = 16;
    public static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static short bufferWidth = 1;
    private static short bufferHeight = 1;
    private static short mapPixelWidth;
    private static short mapPixelHeight;
    private static short viewWidth;
    private static short viewHeight;
    private static short mapRows;
    private static short mapCols;
    /**
     * Tile column and row range currently held in the buffer; renderMap compares it with the new
     * visible range to draw only the difference.
     */
    private static int cachedLeft;
    private static int cachedRight;
    private static int cachedTop;
    private static int cachedBottom;
    /**
     * When true, the next renderMap draws the whole visible range into the buffer instead of only
     * edges.
     */
    static boolean firstFrame = true;
    /**
     * Screen y at which the view copy is placed; update uses an unrelated local of the same name.
     */
    private static int offsetY = 0;
    public static Actor target;
    /**
     * Chooses how update sets the target: 0 follows target, 1 holds still, 2 keeps a fixed point,
     * 3 scrolls along direction, 4 follows target forwards only.
     */
    protected static int state = 0;
    protected static int targetX;
    protected static int targetY;
    protected static int currentX;
    protected static int currentY;
    /**
     * Per-axis step in pixels per update; moveSpeed is the value states 0, 2, 3 and 4 copy back
     * into it.
     */
    protected static int speed;
    /**
     * Flat x,y pairs drawn as minimap dots; an x of 999 marks an empty slot.
     */
    public static short[] markers;
    public static int frameCount = 0;
    public static int timer = 0;
    public static int hits = 0;
    public static int score = 0;
    public static int scrollPos = 0;
    public static int combo = 0;
    public static int flashTimer = 0;
    public static int direction = 0;
    public static int moveSpeed = 0;
    protected static Image minimapImage;
    /**
     * Scratch output for ResourceLoader.toScreen in drawHud, shared by every marker.
     */
    public static short[] tempPoint = new short[2];
    protected static short shakeDuration;
    protected static short shakeTimer;
    protected static byte shakeFlags;
    protected static byte shakeX;
    protected static byte shakeY;
    protected static byte shakeAmp;
    protected static byte shakeAmpMax;
    protected static byte flashFrames;
    public static int backgroundColor = 0xFFFFFF;
    protected static boolean blackout;
    /**
     * Slide bars move slideHeight by slideSpeed each frame until it reaches slideTarget.
     */
    protected static short slideHeight;
    protected static byte slideSpeed;
    protected static short slideTarget;
    static int tickCount = 0;
    static int pulse = 0;
    static int pendingAction = 0;
    static boolean firstRun = true;
    static int counterX = 0;
    public static boolean fadeActive = false;
    public static boolean fadeIn;
    public static int fadeDuration = 16;
    public static int fadeFrames = fadeDuration;
    public static int fadeColor = 0;
    public static boolean wipeActive = false;
    public static boolean wipeIn;
    public static int wipeSpeedStart = 4;
    public static int wipeStep = wipeSpeedStart;
    public static int wipeWidth = 3;
    public static int wipeSize = 4;
    public static int wipeColor = 0;
    public static int loadStage = 0;
    public static boolean hudVisible = false;
    public static byte soundState = 0;

    /**
     * Also stores speed in moveSpeed, so later update states keep stepping at this rate.
     */
    public static void setTargetView(int state, int targetX, int targetY, int speed)
    {
        Scene.state = state;
        Scene.targetX = targetX;
        Scene.targetY = targetY;
        Scene.speed   = speed;
        moveSpeed     = Scene.speed;
    }

    /**
     * The follow speed comes from target.attackRadius, so target must be non-null here.
     */
    public static void setTarget(int state, Actor target)
    {
        Scene.state = state;
        Scene.target = target;
        speed = target.attackRadius;
        moveSpeed = speed;
    }

    /**
     * Moves the camera point at most speed pixels per axis toward the target. It returns true when
     * it moved this call, or always when state is 1, and false once both axes match.
     */
    public static boolean update()
    {
        switch(state)
        {
            case 0:
                if(target != null)
                {
                    int offsetX = 0;
                    int offsetY = 0;
                    // In chapter two, a stats[9] value of 2 aims 90 pixels above the target; other
                    // values leave the aim on its position.
                    if(GameScreen.isChapterTwo()) {
                        if(target.stats[9] != 0 && target.stats[9] != 1) {
                            if(target.stats[9] == 2) {
                                offsetY = -90;
                            } else if(target.stats[9] == 3) {
                            }
                        }
                    }

                    targetX = target.position[0] + offsetX;
                    targetY = target.position[1] + offsetY;
                    speed = moveSpeed;
                }
            break;

            case 1:
                return true;

            // Keeps the target point set by setTargetView and only refreshes the speed.
            case 2:
                speed = moveSpeed;
            break;

            // The target advances by moveSpeed on one axis every frame: y when direction is 1, x
            // when it is 2. When stats[9] matches, the other axis locks to the target position
            // plus a dirOffsets step scaled by ResourceLoader.gains.
            case 3:
                if(direction == 1)
                {
                    targetY += moveSpeed;
                    speed    = moveSpeed;

                    if(1 == target.stats[9] || 3 == target.stats[9]) {
                        targetX = target.position[0] + GameScreen.dirOffsets[target.stats[9]][0] * ResourceLoader.gains[0];
                    }
                } else if(direction == 2)
                {
                    // Horizontal scrolling pauses only while a dialog is open and the hero is
                    // running a script.
                    if(!GameScreen.isDialogOpen() || GameScreen.hero.activeScript == null) {
                        targetX += moveSpeed;
                        speed    = moveSpeed;

                        if(2 == target.stats[9] || 0 == target.stats[9]) {
                            targetY = target.position[1] + GameScreen.dirOffsets[target.stats[9]][1] * ResourceLoader.gains[1];
                        }
                    }
                }
            break;

            case 4:
                if(target != null)
                {
                    // targetX never decreases, so the camera cannot move back left. Each forward
                    // pull while moveSpeed is nonzero lowers scrollPos by 1 and combo by 2.
                    if(targetX < target.position[0])
                    {
                        targetX = target.position[0];
                        if(0 != moveSpeed)
                        {
                            scrollPos--;
                            combo -= 2;
                        }
                    }

                    // Clamps the target to the left bound given by viewRect[6]: with viewRect[6]
                    // 10 and position -15, position becomes -10.
                    if(target.position[0] + ResourceLoader.viewRect[6] < 0)
                    {
                        target.position[0] = (short)-ResourceLoader.viewRect[6];
                    }

                    targetY = target.position[1];
                    speed = moveSpeed;
                }
            break;
        }

        if(currentX != targetX || currentY != targetY)
        {
            // Every branch steps by speed, and the axis snaps to the target once within one step.
            // With speed 4 and distance 10 the steps are 4, 4, then 2.
            if(speed >= Math.abs(targetX - currentX))
            {
                currentX = targetX;
            }
            else if(Math.abs(targetX - currentX) >= tileWidth << 1)
            {
                currentX += targetX > currentX ? speed : -speed;
            }
            else
            {
                currentX += targetX > currentX ? speed : -speed;
            }

            if(speed >= Math.abs(targetY - currentY))
            {
                currentY = targetY;
            }
            else if(Math.abs(targetY - currentY) >= tileHeight << 1)
            {
                currentY += targetY > currentY ? speed : -speed;
            }
            else
            {
                currentY += targetY > currentY ? speed : -speed;
            }

            // Bit 0 of redrawMask asks for the scene to be repainted after the viewport moved.
            ResourceLoader.fitViewport(currentX, currentY, false, true);
            GameScreen.redrawMask |= 1;

            return true;
        }

        return false;
    }

    /**
     * Geometry is copied only when the mode changes. The buffer is rebuilt only when it is missing
     * or the view size differs from the stored one.
     */
    protected static void switchMode(byte mode, short viewWidth, short viewHeight, int tileWidth, int tileHeight, short mapPixelWidth, short mapPixelHeight, short mapRows, short mapCols)
    {
        if(Scene.currentMode != mode)
        {
            Scene.currentMode  = mode;
            Scene.tileWidth    = (byte)tileWidth;
            Scene.tileHeight   = (byte)tileHeight;
            Scene.mapPixelWidth  = mapPixelWidth;
            Scene.mapPixelHeight = mapPixelHeight;
            Scene.mapRows        = mapRows;
            Scene.mapCols        = mapCols;
            firstFrame = true;
            Scene.viewWidth  = viewWidth;
            Scene.viewHeight = viewHeight;
        }

        if(buffer == null || Scene.viewWidth != viewWidth || Scene.viewHeight != viewHeight)
        {
            Scene.viewWidth  = viewWidth;
            Scene.viewHeight = viewHeight;
            // Two spare tiles per axis leave room for partly visible edge tiles: a view of 176
            // with 16-pixel tiles gives (11 + 2) * 16 = 208.
            bufferWidth  = (short)((Scene.viewWidth / Scene.tileWidth + 2) * Scene.tileWidth);
            bufferHeight = (short)((Scene.viewHeight / Scene.tileHeight + 2) * Scene.tileHeight);
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();

            // Fills the new buffer at once through its own Graphics, using the negated viewRect[6]
            // and viewRect[7] as the view origin.
            render(bufferGraphics, -ResourceLoader.viewRect[6], -ResourceLoader.viewRect[7]);
        }
    }

    public static void release()
    {
        // Dropping the buffer and resetting currentMode makes the next switchMode recreate both.
        // drawHud needs markers set again before it runs.
        buffer         = null;
        bufferGraphics = null;
        currentMode    = -1;
        markers        = null;
    }

    public static void render(Graphics g, int viewX, int viewY)
    {
        Scene.viewX = viewX;
        Scene.viewY = viewY;

        if(firstFrame)
        {
            lastViewX = Scene.viewX;
            lastViewY = Scene.viewY;
        }

        if(lastViewX != Scene.viewX || lastViewY != Scene.viewY)
        {
            lastViewX = Scene.viewX;
            lastViewY = Scene.viewY;
        }

        renderTiles(g);
        // drawRegion leaves the clip narrowed to its last piece, so the full-screen clip is
        // restored for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Copies a width by height rectangle from buffer position x,y to screen position
     * screenX,screenY. It clips to the destination and draws the whole buffer shifted so the
     * source corner lands there.
     */
    private static void drawRegion(Graphics g, int x, int y, int width, int height, int screenX, int screenY)
    {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(buffer, screenX - x, screenY - y, 0);
    }

    private static void renderTiles(Graphics g)
    {
        renderMap(g, viewX, viewY);
    }

    private static void renderMap(Graphics g, int _viewX, int _viewY)
    {
        // The +1 covers a partly visible tile: viewX 100, tile 16 and view 176 give columns 6 to
        // 18.
        int startCol   = _viewX / tileWidth;
        int endCol     = startCol + viewWidth / tileWidth + 1;
        int startRow   = _viewY / tileHeight;
        int endRow     = startRow + viewHeight / tileHeight + 1;

        if(firstFrame)
        {
            firstFrame = false;

            drawTiles(bufferGraphics, startCol, startRow, endCol, endRow);

            cachedLeft   = startCol;
            cachedTop    = startRow;
            cachedRight  = endCol;
            cachedBottom = endRow;
            return;
        }

        // When the view moves right, only columns past cachedRight up to endCol are drawn; when it
        // moves left, startCol up to cachedLeft - 1. For example, cached 6..18 and new 7..19 draw
        // column 19 alone.
        if(cachedLeft != startCol)
        {
            int col1;
            int col2;
            if(cachedLeft < startCol)
            {
                col1 = cachedRight + 1;
                col2 = endCol;
            }
            else
            {
                col1 = startCol;
                col2 = cachedLeft - 1;
            }

            drawTiles(bufferGraphics, col1, startRow, col2, endRow);
            cachedLeft  = startCol;
            cachedRight = endCol;
        }

        // Uses the new column range, so the corner tiles exposed by a diagonal move are drawn
        // here.
        if(cachedTop != startRow)
        {
            int row1;
            int row2;
            if(cachedTop < startRow)
            {
                row1 = cachedBottom + 1;
                row2 = endRow;
            }
            else
            {
                row1 = startRow;
                row2 = cachedTop - 1;
            }

            drawTiles(bufferGraphics, startCol, row1, endCol, row2);
            cachedTop    = startRow;
            cachedBottom = endRow;
        }

        // The buffer wraps around, so the view is copied in up to four parts
        int startX = _viewX % bufferWidth;
        int startY = _viewY % bufferHeight;
        // Both view edges are taken modulo the buffer size. With buffer 208, view 176 and _viewX
        // 100, startX is 100 and endX is 68, so the copy wraps: 108 pixels come from x 100 and 68
        // pixels from x 0.
        int endX = (_viewX + viewWidth) % bufferWidth;
        int endY  = (_viewY + viewHeight) % bufferHeight;

        // endX greater than startX means the view does not wrap horizontally; the vertical test
        // then chooses between one copy and a top and bottom pair.
        if(endX > startX)
        {
            if(endY > startY)
            {
                drawRegion(g, startX, startY, viewWidth, viewHeight, 0, offsetY);
            }
            else
            {
                drawRegion(g, startX, startY, viewWidth, viewHeight - endY, 0, offsetY);
                drawRegion(g, startX, 0, viewWidth, endY, 0, offsetY + viewHeight - endY);
            }

            return;
        }

        if(endY > startY)
        {
            drawRegion(g, startX, startY, viewWidth - endX, viewHeight, 0, offsetY);
            drawRegion(g, 0, startY, endX, viewHeight, viewWidth - endX, offsetY);
        }
        else
        {
            // The view wraps on both axes, so the four quadrants of the buffer are stitched back
            // into screen order.
            drawRegion(g, startX, startY, viewWidth - endX, viewHeight - endY, 0, offsetY);
            drawRegion(g, startX, 0, viewWidth - endX, endY, 0, offsetY + viewHeight - endY);
            drawRegion(g, 0, startY, endX, viewHeight - endY, viewWidth - endX, offsetY);
            drawRegion(g, 0, 0, endX, endY, viewWidth - endX, offsetY + viewHeight - endY);
        }
    }

    /**
     * Clamps the range to the map. Each tile is then written at its map pixel position modulo the
     * buffer size, so a given column and row always reuse the same buffer slot: column 14 with
     * 16-pixel tiles and a 208-pixel buffer lands at x 16.
     */
    private static void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow)
    {
        if(startRow < 0)
        {
            startRow = 0;
        }

        if(endRow > mapRows - 1)
        {
            endRow = mapRows - 1;
        }

        if(startCol < 0)
        {
            startCol = 0;
        }

        if(endCol > mapCols - 1)
        {
            endCol = mapCols - 1;
        }

        int screenY = startRow * tileHeight % bufferHeight;
        for(int row = startRow; row <= endRow; row++)
        {
            int screenX = startCol * tileWidth % bufferWidth;
            for(int col = startCol; col <= endCol; col++)
            {
                // Masking with 255 keeps byte values 128 to 255 positive. A tile of 0, or one past
                // offsets, is painted black instead.
                int tile = GameScreen.tileTypes[row][col] & 255;
                if(tile > 0 && tile <= ResourceLoader.offsets.length)
                {
                    g.setClip(screenX, screenY, tileWidth, tileHeight);
                    ResourceLoader.drawImage(g, ResourceLoader.intTable[ResourceLoader.offsets[tile - 1]], screenX + (tileWidth >> 1), screenY + (tileHeight >> 1), 0, bufferWidth, bufferHeight, 0);
                }
                else
                {
                    g.setClip(screenX, screenY, tileWidth, tileHeight);
                    g.setColor(0);
                    g.fillRect(screenX, screenY, tileWidth, tileHeight);
                }

                // drawStateA counts tiles drawn into the buffer.
                GameScreen.drawStateA++;
                screenX += tileWidth;

                if(screenX >= bufferWidth)
                {
                    screenX -= bufferWidth;
                }
            }

            screenY += tileHeight;

            if(screenY >= bufferHeight)
            {
                screenY -= bufferHeight;
            }
        }
    }

    public static void drawEntities(Graphics g)
    {
        ResourceLoader.toScreen(ResourceLoader.viewRect[4] - 1, ResourceLoader.viewRect[3], ResourceLoader.viewRect);

        // sortedEntities holds pairs of a Byte kind followed by its object, so entries are read
        // two at a time and an odd trailing element is ignored.
        for(int i = 0; i < GameScreen.sortedEntities.size() >> 1; i++)
        {
            byte type = (Byte)GameScreen.sortedEntities.elementAt(i << 1);

            if(type == 2)
            {
                Actor actor = (Actor)GameScreen.sortedEntities.elementAt((i << 1) + 1);

                actor.drawActor(g);
                actor.drawSprite(g);

                GameScreen.drawStateB++;
            }
            else if(type == 1)
            {
                Sprite2 sprite = (Sprite2)GameScreen.sortedEntities.elementAt((i << 1) + 1);

                // A Sprite2 is painted only when its visible flag is false, after the clip is
                // reset to clipRect.
                if(!sprite.visible)
                {
                    ResourceLoader.setClip(g, ResourceLoader.clipRect[0], ResourceLoader.clipRect[1], ResourceLoader.clipRect[2], ResourceLoader.clipRect[3]);
                    sprite.draw(g);
                    GameScreen.drawStateC++;
                }
            }
            else if(type == 5)
            {
                Enemy enemy = (Enemy)GameScreen.sortedEntities.elementAt((i << 1) + 1);
                enemy.draw(g);
            }
            else if(type == 6)
            {
                // Kind 6 carries a short array that GameScreen.drawBubble paints; any other kind
                // is skipped.
                GameScreen.drawBubble(g, (short[])GameScreen.sortedEntities.elementAt((i << 1) + 1));
            }
        }
    }

    protected static void buildMinimap(int width, int height)
    {
        // The pixel grid is twice viewRect[10] wide and twice viewRect[11] tall, so tileMap must
        // not hold more cells than viewRect[10] * viewRect[11].
        int widthStep  = ResourceLoader.viewRect[10] << 1;
        int[] pixels   = new int[widthStep * (ResourceLoader.viewRect[11] << 1)];

        // Each map cell becomes a 2x2 block; a set bit picks the second color for its quarter
        for(int i = 0; i < GameScreen.tileMap.length; i++)
        {
            // Cell i sits at column i % viewRect[10] and row i / viewRect[10]: with viewRect[10]
            // 20 and i 45, that is column 5, row 2, giving idx 10 + 4 * 40 = 170.
            int idx = (i % ResourceLoader.viewRect[10] << 1) + (i / ResourceLoader.viewRect[10] << 1) * widthStep;

            pixels[idx]       = 0x72B5AEAC;
            pixels[idx + 1]   = 0x72B5AEAC;
            pixels[idx + widthStep]     = 0x72B5AEAC;
            pixels[idx + widthStep + 1] = 0x72B5AEAC;

            // Bits 1, 2, 4 and 8 select the top-left, top-right, bottom-left and bottom-right
            // pixel of the block.
            if((GameScreen.tileMap[i] & 1) == 1)
            {
                pixels[idx]     = 0x72151210;
            }

            if((GameScreen.tileMap[i] & 2) == 2)
            {
                pixels[idx + 1] = 0x72151210;
            }

            if((GameScreen.tileMap[i] & 4) == 4)
            {
                pixels[idx + widthStep]     = 0x72151210;
            }

            if((GameScreen.tileMap[i] & 8) == 8)
            {
                pixels[idx + widthStep + 1] = 0x72151210;
            }
        }

        minimapImage = createImageFromPixels(pixels, width, height);
    }

    public static Image createImageFromPixels(int[] arr, int width, int height)
    {
        int widthStep  = ResourceLoader.viewRect[10] << 1;
        int yStep      = ResourceLoader.viewRect[11] << 1;
        int[] array    = new int[width * height];

        // Spread the small pixel grid over an image of the requested size
        for(int i = 0; i < arr.length; i++)
        {
            // Each source pixel is scattered to a scaled position without filling gaps: with
            // widthStep 40 and width 80, source x 3 lands at x 6, and destination pixels that are
            // never hit stay fully transparent.
            array[i % widthStep * width / widthStep + i / widthStep * height / yStep * width] = arr[i];
        }

        Image image = Image.createRGBImage(array, width, height, true);
        // Drawing the ARGB image onto a new mutable image, which starts white, gives an opaque
        // image of the same size.
        Image image2 = Image.createImage(width, height);
        Graphics g = image2.getGraphics();
        g.drawImage(image, 0, 0, 0);
        image = null;
        array = null;

        return image2;
    }

    /**
     * A negative fill or line color skips that part. The outline is drawn thick times, each one
     * pixel further out, so thick 3 draws at insets 2, 1 and 0, and thick 0 draws no outline.
     */
    public static void drawRoundedBox(Graphics g, int x, int y, int thick, int lineC, int fillC, int width, int height, int arcW, int arcH)
    {
        if(fillC >= 0)
        {
            g.setColor(fillC);
            g.fillRoundRect(x, y, width, height, arcW, arcH);
        }

        if(lineC >= 0)
        {
            g.setColor(lineC);
            for(int i = thick - 1; i >= 0; i--)
            {
                g.drawRoundRect(x - i, y - i, width + 2 * i, height + 2 * i, arcW, arcH);
            }
        }
    }

    protected static void drawHud(Graphics g)
    {
        ResourceLoader.uiChunks[40].drawCell(g, GameCanvas.screenWidth - 55, 0, 10, -1, 20);
        // Anchor 24 is RIGHT|TOP, so the minimap hugs the right screen edge just below
        // clipRect[1].
        g.drawImage(minimapImage, GameCanvas.screenWidth - 3, ResourceLoader.clipRect[1] + 3, 24);

        int minimapWidth  = minimapImage.getWidth();
        int minimapHeight  = minimapImage.getHeight();

        for(int i = GameScreen.enemies.size() - 1; i >= 0; i--)
        {
        }

        short x = GameScreen.hero.position[0];
        short y = GameScreen.hero.position[1];
        g.setColor(0xFC065D);
        // Map pixels are scaled to minimap pixels: a 640-pixel map, an 80-pixel minimap and hero x
        // 320 give a dot 40 pixels into the minimap.
        g.fillRect(GameCanvas.screenWidth - minimapWidth + x * minimapWidth / mapPixelWidth - 3, y * minimapHeight / mapPixelHeight + ResourceLoader.clipRect[1] + 3, 2, 2);

        for(int i = 0; i < markers.length - 1; i += 2)
        {
            if(markers[i] != 999)
            {
                g.setColor(0x0000FF);
                // Each marker is converted through toScreen into the shared tempPoint before being
                // scaled like the hero dot.
                ResourceLoader.toScreen(markers[i], markers[i + 1], tempPoint);
                g.fillRect(GameCanvas.screenWidth - minimapWidth + tempPoint[0] * minimapWidth / mapPixelWidth - 3, tempPoint[1] * minimapHeight / mapPixelHeight + ResourceLoader.clipRect[1] + 3, 2, 2);
            }
        }
    }

    /**
     * Flag bit 1 shakes x, bit 2 shakes y and bit 4 decays the amplitude over the duration; a
     * duration of -1 shakes until another call changes it.
     */
    protected static void setShake(int duration, int flags, int amplitude)
    {
        shakeDuration  = shakeTimer = (short)duration;
        shakeFlags = (byte)flags;
        shakeAmpMax  = shakeAmp = (byte)amplitude;
    }

    /**
     * Call with false before drawing and true after, so the translation is undone. Once shakeTimer
     * reaches 0 the offset is already zero, so the end call can return early.
     */
    protected static void applyShake(Graphics g, boolean endEffect)
    {
        if(0x0 == shakeTimer)
        {
            return;
        }

        // endEffect undoes the translation applied earlier in the frame
        if(endEffect)
        {
            if(shakeTimer > 0 || shakeTimer == -1)
            {
                g.translate(-shakeX, -shakeY);
            }
            return;
        }

        // Bit 4 shrinks the amplitude with the remaining time: max 8, shakeDuration 20 and timer
        // 10 give 4. A shakeTimer of -1 keeps full amplitude and never counts down.
        if((shakeFlags & 4) != 0 && shakeTimer != -1)
        {
            shakeAmp = (byte)(shakeTimer * shakeAmpMax / shakeDuration);
        }

        // Once a decaying amplitude reaches 0 the timer is zeroed, so the shake ends on this
        // frame.
        if(shakeAmp > 0)
        {
            if((shakeFlags & 1) != 0)
            {
                shakeX = (byte)(SineTable.nextRandom(shakeAmp) - (shakeAmp >> 1));
            }

            if((shakeFlags & 2) != 0)
            {
                shakeY = (byte)(SineTable.nextRandom(shakeAmp) - (shakeAmp >> 1));
            }            
        }
        else
        {
            shakeTimer = 0;
        }

        if(shakeTimer > 0)
        {
            shakeTimer--;
        }

        // Zeroing the offsets here makes the final translate a no-op, matching the early return in
        // the later end call.
        if(shakeTimer == 0)
        {
            shakeX = shakeY = 0;
        }

        g.translate(shakeX, shakeY);
    }

    /**
     * Each call uses one frame and fills the screen only on even remaining counts: starting from
     * 4, the frames fill at 2 and 0, giving a blink.
     */
    protected static boolean drawFlash(Graphics g)
    {
        if(flashFrames <= 0)
        {
            return false;
        }

        flashFrames--;

        if(flashFrames % 2 == 0)
        {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return true;
        }

        return false;
    }

    /**
     * Covers only the view area, not the whole screen.
     */
    protected static boolean drawBlackout(Graphics g)
    {
        if(blackout)
        {
            g.setColor(0x0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            return true;
        }

        return false;
    }

    public static void drawSlide(Graphics g)
    {
        if(slideHeight > 0)
        {
            GameScreen.slideIdle = false;

            // Any negative speed is forced to -3, so closing bars always move 3 pixels per frame.
            if(slideSpeed < 0)
            {
                slideSpeed = (byte)-3;
            }

            slideHeight += slideSpeed;

            // Snaps to the target within one step and stops: height 10, target 0 and speed -3 give
            // 7, 4, then 0.
            if(Math.abs(slideHeight - slideTarget) <= Math.abs(slideSpeed))
            {
                slideHeight = slideTarget;
                slideSpeed  = 0;
            }

            g.setColor(0x0);
            g.fillRect(0, 0, viewWidth, slideHeight);
            g.fillRect(0, viewHeight - slideHeight, viewWidth, viewHeight);
        }
        else
        {
            // A height of 0 or less draws nothing and reports the bars as idle.
            GameScreen.slideIdle = true;
        }
    }

    public static void drawStatus(Graphics g)
    {
        if(GameScreen.isFirstChapter())
        {
            // Java % keeps the sign, so as scrollPos falls below zero the strip x runs from 0 down
            // to -319.
            ResourceLoader.uiChunks[41].drawCell(g, scrollPos % 320, ResourceLoader.viewRect[7], 0, -1, 20);
            if(0 != moveSpeed)
            {
                flashTimer -= 3;
            }
        }

        if(GameScreen.isSpecialChapter())
        {
            // The animation frame cycles through sequence 0 of uiChunks[39] using frameCount.
            ResourceLoader.uiChunks[39].drawCell(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, GameScreen.frameCount % ResourceLoader.uiChunks[39].getSequenceLength(0), -1, 20);
        }
    }

    /**
     * Color 0 picks black and 1 white; any other value keeps the previous fadeColor. A locksInput
     * of 0 unlocks input; other values leave inputLocked unchanged.
     */
    public static void startFade(boolean fadeIn, int color, int locksInput)
    {
        Scene.fadeIn = fadeIn;
        fadeActive = true;
        fadeDuration = 16;
        fadeFrames = fadeDuration;

        switch(color)
        {
            case 0:
                fadeColor = 0x000000;
            break;

            case 1:
                fadeColor = 0xFFFFFF;
            break;
        }

        if(locksInput == 0)
        {
            GameScreen.inputLocked = false;
        }
    }

    public static void drawFade(Graphics g)
    {
        if(!fadeActive)
        {
            return;
        }

        fadeFrames--;

        int alpha;
        int result;
        if(fadeIn)
        {
            // Alpha runs over the 16 frames: a fade-in goes from 255 on the first frame down to 15
            // on the last, and a fade-out from 15 up to 255.
            alpha = 255 * (fadeFrames + 1) / fadeDuration;
        }
        else
        {
            alpha = 255 * (fadeDuration - fadeFrames) / fadeDuration;
        }
        // Alpha goes in the top byte of an ARGB value for MonsterAi.drawColorRect.
        result = alpha << 24 | fadeColor;

        MonsterAi.drawColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, result);

        if(fadeFrames <= 0)
        {
            fadeActive = false;
        }
    }

    /**
     * wipeStep restarts at wipeSpeedStart, and wipeSize and wipeWidth set the opening's starting
     * height and width.
     */
    public static void startWipe(boolean wipeIn, int color, int wipeSpeedStart, int wipeWidth, int wipeSize)
    {
        Scene.wipeIn = wipeIn;
        wipeActive = true;
        Scene.wipeSpeedStart = wipeSpeedStart;
        Scene.wipeWidth = wipeWidth;
        Scene.wipeSize  = wipeSize;
        wipeStep = Scene.wipeSpeedStart;
        wipeColor = color;
    }

    public static void drawWipe(Graphics g)
    {
        if(!wipeActive)
        {
            return;
        }

        // The opening grows by four steps in height and three in width each frame until its height
        // reaches the screen height; the frame that ends the wipe still draws.
        if(wipeSize < GameCanvas.screenHeight)
        {
            wipeSize += wipeStep * 4;
            wipeWidth += wipeStep * 3;
        }
        else
        {
            wipeActive = false;
        }

        g.setColor(wipeColor);
        // The four rectangles cover the areas above, below, left and right of the centred opening.
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - wipeSize / 2);
        g.fillRect(0, GameCanvas.screenHeight / 2 + wipeSize / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - wipeWidth / 2);
        g.fillRect(0, GameCanvas.screenHeight / 2 - wipeSize / 2, GameCanvas.screenWidth / 2 - wipeWidth / 2, wipeSize);
        g.fillRect(GameCanvas.screenWidth / 2 + wipeWidth / 2, GameCanvas.screenHeight / 2 - wipeSize / 2, GameCanvas.screenWidth / 2 - wipeWidth / 2, wipeSize);
    }

    public static void setLoadStage(int stage)
    {
        loadStage = stage;
    }
}
