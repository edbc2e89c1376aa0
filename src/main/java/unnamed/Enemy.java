package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite bound to an actor, with movement behaviours,
 * collision checks and drawing.
 */
public class Enemy {

    // Position array
    protected short[] position;
    // State array - holds various state info as shorts
    protected short[] state;

    // Actor that owns this sprite
    private Actor controller;

    // Sprite data for rendering and animation
    protected AnimationData spriteSet;

    // Bounds of the current frame
    protected short[] bounds;

    // Whether this enemy is active
    protected boolean active;

    // Identifier saved along with the state
    public int kind;

    // Current animation frame of the digit displays
    public int frame;

    // Mode for animation state transitions
    protected byte mode;

    protected boolean transitioned;

    private Actor hitTarget;

    // Heading angle for directional movement
    int heading;

    // Element 1 offsets the marker and trigger line of behaviour 6
    short[] sweepX = new short[2];

    // Counter for movement steps
    int stepCount = 0;

    // Vertical velocity used by behaviour 6
    int velocityY = 0;

    // Base horizontal position, moved every tick
    int baseOffset = 0;

    // Array of frame indices for digit display animations
    public static final byte[] digitFrames = {
            3, 2, 1, 0, 3, 2, 1, 0, 0, 0, 0, 0, 1, 1, 2, 2, 0, 0
    };

    // Value shown as digits
    public int score;

    // General purpose frame counter
    public int ticks;

    // Icon frame for special display modes
    public int iconFrame;

    /**
     * Constructs Enemy with default values.
     */
    public Enemy() {
        score = 0;
        frame = 0;
        ticks = 0;
        iconFrame = 0;
        // Stays -1 until assigned from outside or by load. setup writes its kind argument only to
        // state[2].
        kind = -1;

        // position layout: 0,1 world x,y; 2 speed; 3 remaining distance for behaviour 1.
        position = new short[6];
        // state layout: 0,1 cell position; 2 display kind; 3 duration factor; 4 tick counter
        // (0..127); 5 sprite id; 6 frame; 7 sequence (-1 means hidden and idle); 8 lifetime in
        // loops; 9 direction; 10 behaviour (-1 none); 11 getFrame value; 12 collision flags.
        state = new short[13];
        bounds = new short[4];
    }

    /**
     * Initializes the enemy with starting position, type, and controller.
     *
     * @param kind       display type
     * @param x          starting x coordinate
     * @param y          starting y coordinate
     * @param spriteData animation data to use
     * @param controller actor that owns this sprite
     */
    public void setup(int kind, int x, int y, AnimationData spriteData, Actor controller) {
        // Lifetime, direction, frame value and collision flags in state[8], [9], [11] and [12] are
        // not reset here, so a reused Enemy keeps the old values.
        this.controller = controller;
        spriteSet = spriteData;

        // Store position in world coordinates
        position[0] = (short) x;
        position[1] = (short) y;

        // Cell coordinates are narrowed to a signed byte, so values outside -128..127 wrap. For
        // example, 200 becomes -56.
        short[] cellPos = ResourceLoader.toCell(x, y, null, true);
        // Store cell-relative position
        state[0] = (short) (byte) cellPos[0];
        state[1] = (short) (byte) cellPos[1];

        // Set display type
        state[2] = (short) (byte) kind;

        // Default duration factor
        state[3] = 1;

        // Initialize counter
        state[4] = 0;

        // Take the sprite ID from the animation layout bits
        state[5] = (short) (byte) (spriteSet.layout >> 4 & 63);

        // Start at frame 0
        state[6] = 0;

        // No sequence yet
        state[7] = -1;

        // No behaviour yet
        state[10] = -1;

        active = true;
    }

    /**
     * Updates the position of the enemy sprite.
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public void setPosition(int x, int y) {
        position[0] = (short) x;
        position[1] = (short) y;

        short[] cellPos = ResourceLoader.toCell(x, y, null, true);
        state[0] = (short) (byte) cellPos[0];
        state[1] = (short) (byte) cellPos[1];
    }

    /**
     * Sets the frame value returned by getFrame.
     *
     * @param frameNum frame index to set
     */
    public void setFrame(int frameNum) {
        state[11] = (short) (byte) frameNum;
    }

    /**
     * Configures linear movement with direction, speed, and distance.
     *
     * @param direction movement direction index
     * @param speed     movement speed
     * @param distance  travel distance
     */
    public void setMotion(int direction, int speed, int distance) {
        // Store direction
        state[9] = (short) (byte) direction;
        // Store speed in position array
        position[2] = (short) speed;
        // Store distance in position array
        position[3] = (short) distance;
    }

    /**
     * Configures angular movement with speed and heading.
     *
     * @param speed   movement speed
     * @param heading direction angle
     */
    public void setHeading(int speed, int heading) {
        // Shares position[2] with setMotion's speed. heading is read only by steer, which serves
        // behaviours 3 and 10.
        position[2] = (short) speed;
        this.heading = heading;
    }

    /**
     * Sets the sprite sequence, behaviour and flags for display.
     *
     * @param flags     behaviour type
     * @param sequence  sprite sequence index
     * @param type      collision flags
     * @param direction frame value returned by getFrame
     */
    public void playSprite(int flags, int sequence, int type, int direction) {
        // Clears state[9], so for behaviour 1 setMotion has to be called after this. With a
        // sequence of -1 the bounds keep their old values.
        state[6] = 0;
        // Reset direction
        state[9] = 0;
        // Store sequence index
        state[7] = (short) (byte) sequence;
        // Store behaviour type
        state[10] = (short) (byte) flags;
        // Store frame value
        state[11] = (short) (byte) direction;
        // Store collision flags
        state[12] = (short) (byte) type;

        // Update bounds if sequence is valid
        if (state[7] > -1) {
            // Get sprite bounds from animation data
            spriteSet.computeBoundsFor(
                    state[7],// sequence index
                    bounds, // output bounds
                    0, // x offset
                    0, // y offset
                    state[6],// cell index
                    -1
            );
        }
    }

    /**
     * Updates enemy state, animation, and behavior each frame.
     */
    public void update() {
        // Track if a sequence ended
        boolean sequenceEnded = false;

        // Sprite 52 is tied to the player. Its frame follows the player's move type, with negative
        // values clamped to 0. While stats[10] is neither 0 nor 1, it only copies the player
        // location and skips animation, and draw hides it.
        if (state[5] == 52) {
            setFrame(GameScreen.hero.getMoveType() > 0 ? (int) GameScreen.hero.getMoveType() : 0);

            if (GameScreen.hero.stats[10] != 0 && GameScreen.hero.stats[10] != 1) {
                // copy player location
                position[0] = GameScreen.hero.position[0];
                position[1] = GameScreen.hero.position[1];
                return;
            }
        }

        // Check if sequence is valid
        if (state[7] > -1) {
            // Get frame duration from animation
            int frameDuration = spriteSet.layout & 15;

            // Fetch the duration factor at the start of each frame
            if (state[4] == 0) {
                // The duration factor is read only at the start of a frame, while the counter is
                // 0. It then stays fixed for the whole frame.
                try {
                    state[3] = (short) spriteSet.getCellFlags(
                            state[7], // sequence
                            state[6] // cell
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    // Try again
                    state[3] = (short) spriteSet.getCellFlags(
                            state[7], // sequence
                            state[6] // cell
                    );
                }
            }

            // Advance animation counter
            state[4]++;
            // Keep within byte range
            state[4] = (short) (byte) (state[4] & 127);

            // Calculate ticks until next frame
            int ticksUntilNext = frameDuration * state[3];

            // Check if we should advance the frame
            if (ticksUntilNext < 2 || state[4] % ticksUntilNext == 0) {
                // Advancing when ticksUntilNext is below 2 also keeps the modulo below from
                // dividing by zero. For example, a layout low nibble of 3 and a duration factor of
                // 2 give 6 ticks per frame. Since the counter wraps from 127 to 0, a duration
                // above 127 advances every 128 ticks.
                state[4] = 0;

                // Get total frames in this sequence
                int sequenceLength =
                        spriteSet.getSequenceLength(state[7]);

                // Save current frame index
                short currentFrame = state[6];

                // If not at end of sequence, go to next frame
                if (state[6] + 1 < sequenceLength) {
                    // sequenceEnded is set only on the wrap to frame 0. With a one-frame sequence
                    // it is set on every advance, and the bounds are never recomputed.
                    state[6]++;
                } else {
                    // At last frame, loop to start
                    state[6] = 0;
                    // Mark sequence as ended
                    sequenceEnded = true;
                }

                // If frame changed, update bounds
                if (currentFrame != state[6]) {
                    // Bounds are recomputed only when the frame index actually changed.
                    spriteSet.computeBoundsFor(
                            state[7], // sequence
                            bounds, // output bounds
                            0, // x offset
                            0, // y offset
                            state[6], // cell
                            -1
                    );
                }
            }

            // Set the first dirty flag
            GameScreen.dirtyFlags |= 1;

            // In screen states 4 and 5 the mode may take over
            if ((GameScreen.stateTop == 4 ||
                    GameScreen.stateTop == 5) &&
                    tryAdvance(sequenceEnded)) {
                // Skip further behavior processing
                return;
            }

            // Execute behavior logic based on current action type
            runBehavior(
                    (byte) state[10],
                    sequenceEnded
            );
        }
    }

    /**
     * Executes behavior logic based on the current action type.
     * Each case handles a different behavior pattern.
     *
     * @param behaviorType behavior pattern type
     * @param atEnd        whether sequence reached its end
     */
    private void runBehavior(byte behaviorType, boolean atEnd) {
        // Codes with no case here, such as -1, 8 and 9, do nothing.
        switch (behaviorType) {

            case 0: // follows the player
                // update to current position of playerdata
                position[0] = GameScreen.hero.position[0];
                position[1] = GameScreen.hero.position[1];

                // If sequence ended, check lifetime
                if (atEnd) {
                    // Decrement lifetime counter
                    if (state[8] > 0) {
                        state[8]--;
                    }

                    // Disable sprite when counter expires
                    if (state[8] == 0 &&
                            !GameScreen.hero.isFast) {
                        state[7] = -1;
                        state[10] = -1;
                    }
                }

                // run collision checks at the current position
                checkCollision(position[0], position[1], state[7], state[6]);
                break;

            case 1: // moves in direction state[9] until the distance is used up
                if (position[3] > 0) {

                    // decrement remaining distance by move speed
                    position[3] -= position[2];
                    // shorten the last step to the distance that was left
                    if (position[3] < 0) {
                        position[2] = (short) (position[2] + position[3]);
                    }

                    // calculate the destination x,y the actor wants to move to
                    short[] destination = GameScreen.computeDestination(position[0], position[1], position[2], state[9]);

                    // destination x,y
                    short destX = (short) destination[0];
                    short destY = (short) destination[1];

                    // move only when the collision check passes
                    if (checkCollision(destX, destY, 0, 0)) {
                        // update pos
                        position[0] = destX;
                        position[1] = destY;

                        // Cell coordinates are refreshed together with the world position, so
                        // getRemaining stays in step.
                        short[] cellPos = ResourceLoader.toCell(position[0], position[1], null, true);
                        // Store cell-relative position
                        state[0] = (short) (byte) cellPos[0];
                        state[1] = (short) (byte) cellPos[1];
                        GameScreen.dirtyFlags |= 2;
                    }
                }
                break;

            case 2:
                if (atEnd) {
                    // Decrement lifetime counter
                    if (state[8] > 0) {
                        state[8]--;
                    }

                    // Disable sprite when counter expires
                    if (state[8] == 0) {
                        state[7] = -1;
                        state[10] = -1;
                    }
                }
                break;
            case 3: // moves along the heading and hits the player
                steer();

                int globalX = (int) position[0] + ResourceLoader.viewRect[6];
                int y = (int) position[1] + ResourceLoader.viewRect[7];

                // if it goes more than a screen's worth out of bounds
                if (globalX < -GameCanvas.screenWidth ||
                        y < -GameCanvas.screenHeight ||
                        globalX > GameCanvas.screenWidth * 2 ||
                        y > GameCanvas.screenHeight * 2) {
                    // Clearing only the sequence is enough, because update skips all behaviour
                    // while state[7] is -1. draw also returns early.
                    state[7] = -1;
                }

                // prep collcheck
                byte savedMoveType3 = controller.getMoveType();
                // The controller briefly takes the player's move type so applySkill sees it. It
                // must be restored only after applySkill has run.
                controller.setMoveType(GameScreen.hero.getMoveType());

                // On a hit, the sprite switches to sequence 1 and behaviour 2, so it plays that
                // sequence out and then expires through the lifetime counter.
                if (checkCollision(position[0], position[1], 0, 0)) {
                    state[6] = 0;
                    state[7] = 1;
                    state[10] = 2;
                    controller.applySkill(GameScreen.hero, (byte) state[5]);
                }

                // restore
                controller.setMoveType(savedMoveType3);
                break;
            case 4:
                byte savedMoveType4 = controller.getMoveType();

                controller.setMoveType(GameScreen.hero.getMoveType());

                if (checkCollision(position[0], position[1], state[7], state[6])) {
                    controller.applySkill(GameScreen.hero, (byte) state[5]);
                }

                controller.setMoveType(savedMoveType4);

                if (atEnd) {
                    state[7] = -1;
                    state[10] = -1;
                }
                break;
            case 5:

                frame++;

                // frame also indexes digitFrames in draw, so the cell count of this chunk must not
                // exceed the 18 entries of that table.
                if (frame > ResourceLoader.uiChunks[44].getCellCount() - 1) {
                    frame = 0;
                    state[7] = -1;
                    state[10] = -1;
                }

                break;

            case 6:
                wobble();

                position[0] += Scene.moveSpeed;

                int globalX2 = position[0] + ResourceLoader.viewRect[6];
                int y2 = position[1] + ResourceLoader.viewRect[7];

                // if it goes more than a screen's worth out of bounds
                if (globalX2 < -GameCanvas.screenWidth ||
                        y2 < -GameCanvas.screenHeight ||
                        globalX2 > GameCanvas.screenWidth * 2 ||
                        y2 > GameCanvas.screenHeight * 2) {
                    state[7] = -1;
                }

                byte savedMoveType6 = controller.getMoveType();

                controller.setMoveType(GameScreen.hero.getMoveType());

                // y2 is in screen space, like the marker drawn at sweepX[1] + 160 in draw. The
                // switch can only happen after the upward part of wobble, once stepCount passes
                // 10.
                if (stepCount > 10 && y2 > sweepX[1] + 160) {

                    // switch to behaviour 7
                    state[6] = 0;// frame
                    state[7] = 1;// sequence
                    state[10] = 7;
                }

                controller.setMoveType(savedMoveType6);
                break;

            case 7:
                // The x position is pinned to baseOffset in world space, and baseOffset drifts
                // left by the player's move step each tick.
                position[0] = (short) (baseOffset - ResourceLoader.viewRect[6]);
                baseOffset -= Scene.moveSpeed;

                byte savedMoveType7 = controller.getMoveType();
                controller.setMoveType(GameScreen.hero.getMoveType());

                if (checkCollision(position[0], position[1], state[7], state[6]))
                    controller.applySkill(GameScreen.hero, (byte) state[5]);

                controller.setMoveType(savedMoveType7);

                if (atEnd) {
                    // Decrement lifetime counter
                    if (state[8] > 0) {
                        state[8]--;
                    }

                    // Disable sprite when counter expires
                    if (state[8] == 0) {
                        state[7] = -1;
                        state[10] = -1;
                    }
                }
                break;
            case 10: // moves along the heading and hits another actor
                steer();

                int globalX10 = (int) position[0] +
                        ResourceLoader.viewRect[6];
                int y10 = (int) position[1] +
                        ResourceLoader.viewRect[7];

                // if it goes more than a screen's worth out of bounds
                if (globalX10 < -GameCanvas.screenWidth ||
                        y10 < -GameCanvas.screenHeight ||
                        globalX10 > GameCanvas.screenWidth * 2 ||
                        y10 > GameCanvas.screenHeight * 2) {
                    state[7] = -1;
                }

                byte savedMoveType10 = controller.getMoveType();

                // prep collcheck
                controller.setMoveType(GameScreen.hero.getMoveType());

                if (checkCollision(position[0], position[1],
                        0, 0) && hitTarget != null && !hitTarget.isIdle()) {
                    state[6] = 0;// frame
                    state[7] = 1;// sequence
                    state[10] = 2;

                    // apply skill to the actor hit
                    controller.applySkill(hitTarget, (byte) state[5]);
                    controller.setMoveType(savedMoveType10);
                } else {
                    // restore
                    controller.setMoveType(savedMoveType10);
                }
                break;
            case 11: // live while the player's flag is set
                if (!GameScreen.hero.isOpen) {
                    state[7] = -1;
                    state[10] = -1;
                }
                break;
            case 12: // live while the first hit timer runs
                if (controller.hitTimers[0] < 0) {
                    state[7] = -1;
                    state[10] = -1;
                }
                break;
            case 13:
                // update to current position of playerdata
                position[0] = GameScreen.hero.position[0];
                position[1] = GameScreen.hero.position[1];

                if (GameScreen.hero.mountActive &&
                        GameScreen.hero.mountToggle
                ) {
                    // 12*0x07 - 0x08 is 76, so running while armed picks the sequence 76 below the
                    // normal one. Each player level adds 16.
                    state[7] = (short) (
                                    GameScreen.hero.stats[7]
                                            - 12*0x07
                                            + 0x08
                                            + (GameScreen.hero.stageIndex * 0x10)
                    );
                } else {
                    state[7] = (short) (
                                    GameScreen.hero.stats[7]
                                            + (GameScreen.hero.stageIndex * 0x10)
                    );

                }

                // If sequence ended, check lifetime
                if (atEnd) {
                    // Decrement lifetime counter
                    if (state[8] > 0) {
                        state[8]--;
                    }

                    // Disable sprite when counter expires
                    if (state[8] == 0
                            && !GameScreen.hero.isDoubleSpeed
                    ) {
                        state[7] = -1;
                        state[10] = -1;
                    }
                }
                break;
            case 14:

                frame++;

                // frame also indexes digitFrames in draw, so the cell count of this chunk must not
                // exceed the 18 entries of that table.
                if (frame > ResourceLoader.uiChunks[69].getCellCount() - 1) {
                    frame = 0;
                    state[7] = -1;
                    state[10] = -1;
                }

                break;
            case 15:

                ticks++;

                // Runs 19 ticks before expiring, and the counter is reset for the next use.
                if (ticks > 18) {
                    ticks = 0;
                    state[7] = -1;
                    state[10] = -1;
                }
                break;
            case 16: // live while the second hit timer runs
                if (controller.hitTimers[1] < 0) {
                    state[7] = -1;
                    state[10] = -1;
                }
                break;
            case 17: // live while the third hit timer runs
                if (controller.hitTimers[2] < 0) {
                    state[7] = -1;
                    state[10] = -1;
                }
                break;
        }
    }

    private void wobble() {

        // baseOffset grows by 4 each tick, and behaviour 6 then adds Scene.moveSpeed on top.
        position[0] = (short) (baseOffset - ResourceLoader.viewRect[6]);
        baseOffset += 4;
        position[1] += velocityY;

        // Determine vertical direction based on step count
        stepCount++;

        // For the first 9 steps velocityY drops to -9, so the sprite rises. After that it grows by
        // 1 per step and the sprite falls back, giving an arc.
        if (stepCount < 10) {
            velocityY--;
        } else {
            velocityY++;
        }
    }

    /**
     * Each tick, speed is split into x and y through the heading. The fractional part of each
     * component is dropped rather than carried to the next tick.
     */
    private void steer() {

        // speed in fixed point
        int speed = FixedMath.toFixed(position[2]);

        // X + Y velocity
        int dxv = FixedMath.mulFixed(
                FixedMath.cosFixed(heading), speed);

        int dyv = FixedMath.mulFixed(
                FixedMath.sinFixed(heading), speed);

        // increment X
        position[0] += FixedMath.toInt(dxv);

        // increment Y
        position[1] += FixedMath.toInt(dyv);
    }

    /**
     * Performs collision detection based on the collision flags.
     * Only a hit on another actor counts.
     *
     * @param posX          x position to test
     * @param posY          y position to test
     * @param sequenceIndex sprite sequence index
     * @param frameIdx      frame index
     * @return true if an actor was hit
     */
    private boolean checkCollision(int posX, int posY, int sequenceIndex, int frameIdx) {

        // Get basic collision type from flags
        int type = state[12] & 15;

        // The low four bits include the actor flag 4, so a zero here disables every check.
        if (type == 0) {
            return false;
        }

        // Get collision rectangle from sprite data
        short[] offsets = spriteSet.getCellRect(
                sequenceIndex, frameIdx, 0);

        // Return if no collision rectangle defined
        if (offsets == null) {
            return false;
        }

        // Calculate absolute collision rectangle
        short[] collisionRect = {
                (short) (posX + offsets[0]), (short) (posY + offsets[1]),
                (short) (posX + offsets[2]), (short) (posY + offsets[3])
        };

        boolean result = false;

        // Screen overlap test; its result is not used
        if ((state[12] & 8) != 0) {
            // Convert to screen space
            short[] screenRect = {
                    (short) (ResourceLoader.viewRect[6] + collisionRect[0]),
                    (short) (ResourceLoader.viewRect[7] + collisionRect[1]),
                    (short) (ResourceLoader.viewRect[6] + collisionRect[2]),
                    (short) (ResourceLoader.viewRect[7] + collisionRect[3])
            };

            if (SineTable.rectsOverlap(ResourceLoader.clipRect, screenRect)) {
            }
        }

        // Check actor collision
        if ((state[12] & 4) != 0) {
            // Find colliding actor
            Actor collidingactor = GameScreen.findCollider(collisionRect, controller);

            if (collidingactor != null) {
                // Save collision data
                result = true;
                // hitTarget is overwritten only on a hit, so after a miss it still holds the
                // earlier actor.
                hitTarget = collidingactor;
            }
        }

        // The lower two flags have no check
        if ((state[12] & 3) != 0) {
        }

        // Only the actor check can make this true.
        return result;
    }

    protected int getRemaining(int axis) {
        // Axis 0 or 1 gives the y position. Any other axis gives a value from the cell, for
        // example cell (3,2) gives 2*100 + 100 - 3 = 297.
        if (axis < 2) {
            return (int) position[1];// y pos
        } else return state[1] * 100 + 100 - state[0];// derived from the cell position
    }

    /**
     * Set by setFrame or playSprite, and narrowed to a byte.
     */
    protected int getFrame() {
        return state[11];
    }

    /**
     * Renders the sprite with handling for the special display types.
     *
     * @param g Graphics context
     */
    public void draw(Graphics g) {
        // Draw intro when in mode 4
        if (4 == mode) {
            // The intro is drawn in mode 4 even when there is no sprite to show.
            GameScreen.drawIntro(g);
        }

        // Return if no valid sprite
        if (state[7] <= -1) {
            return;
        }

        if (state[5] == 52) {

            if (GameScreen.hero.stats[10] != 0
                    && GameScreen.hero.stats[10] != 1
            ) {
                return;
            }

            // Sprite 52 is also never drawn in chapter two.
            if (GameScreen.isChapterTwo()) return;
        }

        // Offset by the view
        int x = position[0] + ResourceLoader.viewRect[6];
        // Positions are in world space. viewRect[6] and [7] shift them to screen space, the same
        // offset the off-screen checks use.
        int y = position[1] + ResourceLoader.viewRect[7];

        // Special rendering for digit display type

        if (3 == state[2]) { // score points
            // Bounds for each digit
            short[] bounds = new short[4];
            // Convert score to character array
            char[] digits =
                    String.valueOf(score).toCharArray();

            // Draw each digit individually from right to left
            for (int k = digits.length - 1; k >= 0; k--) {
                // Convert char to numeric value
                int digit = (int) digits[k] - 48;

                // Get bounds for this number frame
                ResourceLoader.uiChunks[44]
                        .computeBounds(bounds,
                                0, 0, frame, k);

                // Draw single digit
                ResourceLoader.uiChunks[42]
                        .drawCell(g, x + bounds[0], y +
                                        bounds[1], digitFrames[frame],
                                digit, 3);
            }
        } else if (4 == state[2]) {
            // Bounds for each digit
            short[] bounds = new short[4];
            // Convert score to character array
            char[] digits =
                    String.valueOf(score).toCharArray();

            // Draw each digit individually from right to left
            for (int k = digits.length - 1; k >= 0; k--) {
                // Convert char to numeric value
                int digit = (int) digits[k] - 48;

                // Get bounds for this number frame
                ResourceLoader.uiChunks[69]
                        .computeBounds(bounds,
                                0, 0, frame, k);

                // Draw single digit
                ResourceLoader.uiChunks[68]
                        .drawCell(g, x + bounds[0], y +
                                        bounds[1], digitFrames[frame],
                                digit, 20);
            }
        }
        // Special rendering for fixed position display
        else if (5 == state[2]) {
            // Draw at current location
            ResourceLoader.uiChunks[51]
                    .drawCell(g, x, y, iconFrame, -1, Graphics.TOP | Graphics.LEFT);
        }
        // Standard rendering
        else {
            // Use full screen clipping region
            ResourceLoader.setClip(g, ResourceLoader.clipRect[0],
                    ResourceLoader.clipRect[1], ResourceLoader.clipRect[2], ResourceLoader.clipRect[3]);

            // Draw sprite using animation data
            spriteSet.drawSprites(
                    g, // graphics context
                    state[7], // sequence id
                    x, // x coordinate
                    y, // y coordinate
                    state[6], // frame
                    -1,
                    0,
                    GameCanvas.screenWidth, // screen width
                    GameCanvas.screenHeight); // screen height
        }

        // The marker x follows the sprite, while its y is the fixed trigger line that behaviour 6
        // tests against.
        if (6 == state[10]) {
            // Draw marker
            ResourceLoader.uiChunks[46].drawCell(g,
                    x, // x coordinate
                    sweepX[1] + 160, // y coordinate
                    0,
                    0,
                    20
            );
        }
    }

    /**
     * Sets the score and restarts its animation.
     */
    public void setScore(int value) {
        // Restarting frame also restarts the countdown of behaviours 5 and 14.
        this.score = value;
        frame = 0;
    }

    /**
     * Attempts to transition between animation states based on mode.
     * Checks timing and conditions for various mode transitions.
     *
     * @param atEnd whether current sequence reached its end
     * @return true if behavior processing should be skipped
     */
    protected boolean tryAdvance(boolean atEnd) {
        // Reset transition flag
        transitioned = false;


        // Handle different modes
        switch (mode) {
            // Jumps to the last frame and then hands over to mode 3, which keeps it there.
            case 4:
                // Wait until the timer reaches 140
                if (GameScreen.introCounter >= 140) {
                    state[6] = (short) (byte)
                            (spriteSet.getSequenceLength(state[7]) - 1);
                    mode = 3;
                    transitioned = true;

                    // Skip further processing
                    return true;
                }
                break;

            // Lifetime of 1 or less means this loop would be the final one, so the sprite freezes
            // on its last frame instead of expiring.
            case 2:
                // Check if at end and lifetime expired

                if (atEnd && state[8] <= 1) {
                    state[6] = (short) (byte)
                            (spriteSet.getSequenceLength(state[7]) - 1);
                    mode = 3;
                    transitioned = true;

                    // Skip further processing
                    return true;
                }
                break;

            // Mode 1 falls back to mode 0 but still lets the behaviour run this tick.
            case 1:
                // Check if lifetime expired at sequence end
                if (atEnd && state[8] <= 1) {
                    mode = 0;
                    transitioned = true;
                }
                break;
            // Mode 3 pins the last frame every tick after update has already advanced it, so the
            // sprite holds still and behaviours never run again.
            case 3:
                transitioned = true;
                state[6] = (short) (byte)
                        (spriteSet.getSequenceLength(state[7]) - 1);
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Loads enemy state from data stream.
     *
     * @param in data stream
     * @throws IOException if read fails
     */
    protected void load(DataInputStream in) throws IOException {
        // Fields are read in the order save writes them, so both methods must change together.
        // Only position, state, active and kind persist. Sprite data, controller, bounds, mode and
        // the display counters keep their current values.
        position = (short[]) ResourceLoader.readArray(in, 0, 2);
        state = (short[]) ResourceLoader.readArray(in, 0, 2);

        active = in.readBoolean();
        kind = in.readInt();
    }

    /**
     * Saves enemy state to data stream.
     *
     * @param out data stream
     * @throws IOException if write fails
     */
    protected void save(DataOutputStream out) throws IOException {
        ResourceLoader.writeArray(out, position, 2);
        ResourceLoader.writeArray(out, state, 2);
        out.writeBoolean(active);
        out.writeInt(kind);
    }

}
