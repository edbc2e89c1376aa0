/*
 * Runs the per-tick animation, movement, combat and reward logic of map actors, whose state lives
 * mostly in two short arrays: position for pixels and stats for cell, frame counters, type code,
 * sequence, direction, action and layer. updateMovement advances the frame, flags a sequence wrap,
 * runs the AI or reaction handler, then runs runAction and the status timers. changeState calls
 * onActionChange and setAction before it stores the action; setAction maps an action and direction
 * to a sequence for each type. Hits flow from applyEffectSticky to applyEffect or applySkill and
 * then to applyEffectTo. Death in runAction pays rewards and task counts. Several statics are
 * shared by all actors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor{
    /**
     * Sprite data for this actor: sequences, per-frame rectangles, cell flags and a layout word.
     * The layout's low four bits scale the frame delay, and bits 11 to 15 give the path step in
     * case 3 of runAction.
     */
    protected AnimationData spriteSet;
    protected static int spawnTimer=0;
    protected static boolean shakeActive=false;
    /**
     * Shared stun countdown. While stunTimer is nonzero, every actor's updateMovement decrements
     * stunCooldown, and both are zeroed once it drops below zero, so the countdown moves once per
     * updating actor per tick.
     */
    protected static int stunTimer=0;
    protected static int stunCooldown=0;
    /**
     * Frame index that setAction starts from instead of 0 while keepFrame is set. Case 25 of
     * runAction sets keepFrame before switching to action 23, and case 23 clears both again.
     */
    protected static byte savedFrame=0;
    protected boolean keepFrame=false;
    protected int attackPhase;
    protected boolean attackToggle;
    protected byte chargeTimer;
    /**
     * When set, walking (action 1) for type 27 uses sequences 40 to 43 instead of 4 to 7; setup
     * clears it.
     */
    protected boolean flagLocked;
    protected int hitCount=0;
    /**
     * Pixel position. Slots 0 and 1 hold the current point, which drawing offsets by
     * ResourceLoader.viewRect[6] and [7]. Slots 3 and 4 receive the tentative step target in
     * moveTowards and are copied to 0 and 1 only when the step is allowed.
     */
    protected short[] position;
    /**
     * Packed per-actor state, sized by the constructor: 0-1 cell, 2 an id matched by tasks and
     * summons, 3 cell flags of the frame, 4 tick counter within the frame, 5 type code, 6 frame
     * index, 7 sequence (-1 hidden), 8 trigger id, 9 direction, 10 action, 11 layer, 12 facing, 14
     * extra frame delay, 15-16 spawn cell, 17 hit count of type 9.
     */
    protected short[] stats;
    /**
     * Result of the latest collidesWith test. updateAi runs the AI only while this is set and the
     * actor is not idle; type 32 is the exception.
     */
    protected boolean hasCollided;
    protected boolean inScreen;
    protected int spawnId;
    /**
     * Four-slot bounds buffer that computeBoundsFor fills in collidesWith, reused on every call.
     */
    protected short[] hitboxBuffer;
    /**
     * Waypoints as short[] cell pairs for action 3. The head is dropped once it is reached within
     * the layout-derived reach, and the actor goes idle when the queue empties.
     */
    protected Vector pathQueue;
    protected boolean pending;
    /**
     * Drives updateReaction while GameScreen.stateTop is 4 or 5. Mode 1 plays to the end of the
     * sequence once, mode 2 plays to the end and then holds the last frame, mode 3 holds it, and
     * mode 0 lets the normal update run.
     */
    protected byte reactionMode;
    protected boolean reactionDone;
    int waitTicks=0;
    GameCanvas screen=null;
    static boolean debugMode=false;
    public static byte lastCmd=0;
    public static byte maxLevel=5;
    public short healthBar=0;
    public static Vector allActors=new Vector();
    public static boolean soundOn=true;
    int moveCounter=0;
    public static byte sidebarMode=(byte)0;
    public byte speedTier=0;
    public int ammo=0;
    static byte gameMode=(byte)0;
    static Vector pendingActors=new Vector();
    public static Actor playerActor;
    public boolean isDying=false;
    boolean skipMove=false;
    /**
     * Sequence offset for action 2, which selects sequence 4 + targetIndex; with the initial -1
     * that is sequence 3.
     */
    int targetIndex=-1;
    /**
     * Three status timers, slots 0 to 2, where -100 means inactive. updateStatusTimers decrements
     * any active slot each tick until it lands on -100 again, so a timer set to 10 runs 110 ticks.
     * While slot 0 is above 0 the AI is skipped.
     */
    public short[] hitTimers=new short[3];
    boolean hasTurned=false;
    boolean wasHit=false;
    /**
     * Millisecond time set by case 63 of runAction; case 66 holds until 30 000 ms after it.
     */
    long startTime=0l;
    boolean canMove=true;
    int moveSteps=0;
    int hitStreak=0;
    int delayTicks=0;
    int turnCount=0;
    boolean isCharging=false;
    boolean isRaging=false;
    int[] dropSlots=new int[2];
    Vector effectsQueue=new Vector();
    public int attackCount=0; 
    protected int animTick=0;
    /**
     * Fixed screen point where drawSprite draws the overlay effect when effectMode is 1.
     */
    protected static int effectX=20;
    protected static int effectY=125;
    /**
     * Set by setLevel when the level tier is 0; applyEffectTo then shows the damage without taking
     * HP.
     */
    public boolean isInvisible=false;
    /**
     * Start time in ms of a 20 s window during which isUndeadPhase reports the type 1 actor as
     * unhittable. 0 means no window, and it is reset to 0 once the window has passed.
     */
    public static long undeadStartTime=0l;
    public static boolean isPaused=false;
    boolean isSlowed=false;
    boolean isFrozen=false;
    protected static final short[] emptyBox=new short[8];
    /**
     * Offsets added to the draw position; drawActor flips their sign each drawn frame while
     * shaking is set.
     */
    int shakeX=0;
    int shakeY=0;
    int shakeCount=0;
    protected short[] effectBox;
    public short detectRange=(short)200;
    public byte nextAction=0;
    public byte powerLevel=0;
    public int expGain=0;
    int[] buffIds=null;
    /**
     * Progress flag for moveToward: false while the x axis is being matched, true while y is. It
     * is cleared again once y is reached, ready for the next target.
     */
    boolean isAligned=false;
    /**
     * Cleared while a hit-reaction or knockback sequence plays and set again when that sequence
     * wraps; updateMovement also sets it at the start of each tick.
     */
    boolean canAct=true;
    boolean isAttacking=false;
    protected byte moveSpeed;
    protected short attackRange;
    protected byte armorLevel;
    /**
     * Shared by every call to draw. frameIndex picks the sequence within
     * Player2.frameSequences[group] and frameTick the frame inside it, so all actors drawn through
     * draw step through the same counters.
     */
    public static int frameIndex=0;
    public static int frameTick=0;
    boolean shaking=false;
    int shakeRemain=0;
    boolean shakeFlip=false;
    int shakeAmpX=0;
    int shakeAmpY=0;
    /**
     * Half-size of the square that isInView tests against the clip rectangle. It is static, so
     * each call overwrites it for the type being tested.
     */
    private static short viewRange=200;
    /**
     * Particle emitters owned by this actor: spawnParticles adds them, and drawEffects ticks,
     * draws and drops them.
     */
    Vector effects=new Vector();
    /**
     * One-shot guards for the two heals in useRecovery; both are restored when the death action
     * wraps.
     */
    public boolean canUseSkillA=true;
    public boolean canUseSkillB=true;

    /**
     * Overlay animation drawn by drawSprite. effectId is the sequence (-1 for none) and
     * effectFrame the frame. effectLoop 1 plays once and clears, 0 loops. effectMode 1 draws at
     * effectX/effectY.
     */
    protected int effectId=-1;
    protected int effectFrame=0;
    protected int effectLoop=-1;
    protected int effectMode=0;

    
    /**
     * Hit points. checkDeath triggers death only below 0, so 0 still counts as alive.
     */
    public int currentHp=0;
    public int maxHpCap=0;
    public int baseAttack=0;
    public int bonusAttack=0;
    public short attackPower=(short)0;
    public short bonusPower=(short)0;
    public short levelValue=(short)0;
    public short levelTier=(short)0;
    public short defense=(short)0;
    /**
     * Serves as the attack value in applyEffectTo: the target's computeDamage receives the
     * attacker's evasion.
     */
    public short evasion=(short)0;
    /**
     * Used as the per-tick step of walking (actions 1 and 2, doubled for 19) and as the snap
     * distance in moveToward. setLevel loads it from column 2 of the level data.
     */
    public short attackRadius=(short)0;
    public short sightRange=(short)0;
    public short resist=(short)0;
    public short stamina=(short)0;
    public short speedBase=(short)0;
    public short speedBonus=(short)0;
    public short hitStun=(short)0;
    public short hitCooldown=(short)0;
    public int experience=0;
    public int gold=0;
    public int coins=0;
    public int score=0;
    public int dropRange=200;
    public Vector itemIds=new Vector();
    /**
     * itemWeights and groupWeights hold decimal-string weights for rollDrop. itemIds and
     * itemDropGroups hold the matching item id strings and int[] groups, index for index.
     */
    public Vector itemWeights=new Vector();
    public Vector itemDropGroups=new Vector();
    public Vector groupWeights=new Vector();
    public Vector dropItems=new Vector();
    /**
     * dropItems comes from column 5 of the level data and dropRates from fillDropRates, both as
     * decimal strings; giveReward reads indices 0 to 7 of each.
     */
    public Vector dropRates=new Vector();
    public Vector skillNames=new Vector();
    public Vector skillRates=new Vector();
    /**
     * Respawn period from column 4 of the level data. A hidden actor of a canFire type comes back
     * after more than dropChance*20 ticks, counted in dropTimer.
     */
    public byte dropChance=(byte)0;
    public int dropTimer=0;
    /**
     * Set to 1 by applyEffectTo when a type 32 hit is doubled.
     */
    public byte critFlag=(byte)0;
    public boolean isFast=false;
    public boolean isDoubleSpeed=false;
    public byte spawnLevel=(byte)0;
    /**
     * Result of rollDrop: a single item id, or the int[] of the chosen group.
     */
    public int[] dropCounts=null;
    public int turnIndex=0;

    // the size of the stats array depends on the actor type
    public Actor(byte type) {
        // Slot counts follow the highest index each type touches. 15 slots cover up to facing (12)
        // and extra delay (14), and types 1 and 2 get one more. The 17-slot types keep the spawn
        // cell in 15 and 16, and type 9 adds slot 17 for its hit count.
        this.screen=GameScreen.mainCanvas;
        switch(type) {
            case 1:
            case 2:
                this.position=new short[5];
                this.stats=new short[16];
            break;
            case 3:
            case 4:
            case 8:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
                this.position=new short[5];
                this.stats=new short[17];
            break;
            case 5:
                this.position=new short[5];
                this.stats=new short[17];
            break;
            case 9:
                this.position=new short[5];
                this.stats=new short[18];
            break;
            default:
                this.position=new short[5];
                this.stats=new short[15];
            break;
        }
        // Every type-dependent switch in this class reads the type code back from slot 5.
        this.stats[5]=(short)type;
        this.hitboxBuffer=new short[4];
    }

    /**
     * Hook that updateMovement calls in the play state, passing whether the frame advanced this
     * tick; empty here.
     */
    protected void onFrameUpdate(boolean isNewFrame) {
    }
    
    /**
     * Places the actor at cell (x, y), converts it to pixels, and resets counters, sequence,
     * action and status timers. It must run after the constructor, because the per-type blocks
     * below write slots that only the larger stats arrays have.
     */
    protected void setup(int x,int y,AnimationData spriteSet,int triggerId,int id) {
        this.spriteSet=spriteSet;
        this.spawnId=id;
        this.stats[0]=(short)x;
        this.stats[1]=(short)y;
        // toScreen writes the pixel point for the cell just stored into position[0] and [1].
        ResourceLoader.toScreen(this.stats[0],this.stats[1],this.position);
        this.stats[2]=(short)0;
        this.stats[3]=(short)1;
        this.stats[4]=(short)0;
        this.stats[6]=(short)0;
        // Sequence and action start at -1, so the actor draws nothing until a changeState gives it
        // a sequence; type 8 is sent to action 43 below.
        this.stats[7]=-1;
        this.stats[10]=-1;
        // The trigger id is cut to a byte, so values above 127 become negative and fail the > 0
        // tests that gate trigger events.
        this.stats[8]=(byte)triggerId;
        this.stats[9]=(short)0;
        this.canMove=true;
        // Type 36 starts on layer 1 and all others on layer 2; checkHitbox only lets layers at
        // most one apart hit each other.
        if(this.stats[5]==(short)36) {
            this.stats[11]=(short)1;
        }else {
            this.stats[11]=(short)2;
        }
        this.resetHitTimers();
        this.hasCollided=false;
        this.inScreen=true;
        // Type 8 starts in action 43 with nextAction 15; case 43 of runAction never returns type 8
        // to idle.
        if(this.stats[5]==(short)8) {
            this.changeState(43,0,false,false,false);
            this.nextAction=(byte)15;
        }else {
            this.nextAction=(byte)0;
        }
        
        switch(this.stats[5]) {
            case 1:{
                this.stats[2]=(short)1;
            }
            break;
            case 3:{
              // Keeps the spawn cell in slots 15 and 16 for the types whose arrays have them.
              this.stats[15]=this.stats[0];
              this.stats[16]=this.stats[1];
              this.attackPhase=0;
              this.attackToggle=false;
            }
            break;
            case 4:
            case 24:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 37:{
              this.stats[15]=this.stats[0];
              this.stats[16]=this.stats[1];
            }
            break;
            case 5:{
              // Type 5 sets the shared GameScreen.dragTime to 3. Cases 36 and 62 of runAction
              // spend one per summon, and onActionDone gives one back when an actor with id 101
              // dies.
              GameScreen.dragTime=3;
               this.stats[15]=this.stats[0];
               this.stats[16]=this.stats[1];
            }
            break;
            case 9:{
                // Type 9 counts hits in slot 17; applyEffectSticky sends it to death on the third.
                this.stats[17]=(short)0;
            }
            break;
            case 25:{
              this.stats[15]=this.stats[0];
              this.stats[16]=this.stats[1];
               this.chargeTimer=(byte)15;
            }
            break;
            case 27:{
              this.stats[15]=this.stats[0];
              this.stats[16]=this.stats[1];
               this.flagLocked=false;
            }
        }

    }

    /**
     * Facing is kept as a byte in slot 12; moveTowards passes it to GameScreen.checkMove.
     */
    protected void setFacing(int dir) {
        this.stats[12]=(short)((byte)dir);
    }

    protected byte getFacing() {
        return (byte)this.stats[12];
    }

    /**
     * Slot 11 is the layer. checkHitbox compares layers, and spawned effects draw at layer + 1.
     */
    protected void setMoveType(int type) {
        this.stats[11]=(short)((byte)type);
    }

    protected byte getMoveType() {
        return (byte)this.stats[11];
    }
    
    /**
     * Per-tick update. The frame advance runs first because it decides wrapped, which every later
     * step receives as isNewFrame. The AI or reaction runs before runAction, so a state change
     * made there is executed in the same tick.
     */
    protected void updateMovement() {
        this.canAct=true;
        // Type 32 is frozen entirely outside GameScreen.stateTop 3.
        if(this.stats[5]==32&&GameScreen.stateTop!=3) {
            return;
        }
        boolean advanced=false;
        boolean wrapped=false;
        int delay;
        if(this.stats[7]>-1) {
            int flags=this.spriteSet.layout&15;
            // Cell flags are read only on the first tick of a frame (counter 0), since they
            // multiply the delay for that whole frame.
            if(this.stats[4]==(short)0) {
                try {
                    this.stats[3]=(short)this.spriteSet.getCellFlags(this.stats[7],(int)this.stats[6]);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            this.stats[4]++;
            // The counter is masked so it stays within 0 to 127.
            this.stats[4]=(short)((byte)(this.stats[4]&127));
            // delay = base * cell flags + slot 14. For example, base 2, flags 3 and no extra delay
            // give 6 ticks per frame, and a fast type 1 halves that to 3.
            if(this.stats[5]==(short)1) {
                if(this.isFast) {
                    delay=(flags*(int)this.stats[3]+this.stats[14])/2;
                }else {
                    delay=flags*(int)this.stats[3]+this.stats[14];
                }
            }else {
                delay=flags*(int)this.stats[3]+this.stats[14];
            }
            if(stunTimer!=0) {
                stunCooldown--;
                if(stunCooldown<0) {
                    stunTimer=0;
                    stunCooldown=0;
                }
            }
            // && binds tighter than ||, so a delay below 2 advances every tick even with skipMove
            // set, and the test also keeps a zero delay away from the modulo. Otherwise the frame
            // advances when the counter is a multiple of delay and skipMove is clear.
            if(delay<2||(int)this.stats[4]%delay==0&&!this.skipMove) {
                this.stats[4]=0;
                int frameCount=this.spriteSet.cellIndices[this.stats[7]].length;
                // Past the last frame the index returns to 0 and wrapped is set; wrapped is what
                // the action handlers treat as the end of their sequence.
                if(this.stats[6]+1<frameCount) {
                    this.stats[6]++;
                    // While a dialog is open and the hero's walk is not blocked, the type 1
                    // actor's frame is capped at the hero's hitCount. The cap stops the walk and
                    // starts the Player2.stateHint overlay looping (effectLoop 0).
                    if(GameScreen.isDialogOpen()&&!GameScreen.hero.isWalkBlocked&&this.stats[5]==(short)1&&this.stats[6]>GameScreen.hero.hitCount) {
                        this.stats[6]=(short)((byte)GameScreen.hero.hitCount);
                        GameScreen.hero.walkStopped=true;
                        effectId = Player2.stateHint;
                        effectLoop=0;
                    }
                }else {
                    this.stats[6]=0;
                    wrapped=true;
                }
                GameScreen.redrawMask|=1;
                advanced=true;
                // Any extra delay from slot 14 applies to one frame only.
                this.stats[14]=(short)0;
            }
        }
        // Hidden actors of the canFire types return after dropTimer exceeds dropChance*1000/50,
        // which is dropChance*20 ticks; dropChance 3 returns on tick 61. They come back with full
        // HP through action 0, which makes the sequence equal to the direction.
        if(this.stats[7]==-1&&this.canFire()) {
            if(this.dropChance>0) {
                this.dropTimer++;
                if(this.dropTimer>this.dropChance*1000/50) { 
                    this.dropTimer=0;
                    this.currentHp=this.maxHpCap;
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
            }
        }
        // Outside stateTop 4 and 5, the AI runs unless status slot 0 is above 0 or a dialog is
        // open. In 4 and 5, updateReaction runs instead and can end the tick early.
        if(GameScreen.stateTop!=4 && GameScreen.stateTop!=5) {
            if(this.hitTimers[0]<=0&&!GameScreen.isDialogOpen()) {
                this.updateAi(wrapped);
            }
        }else if(this.updateReaction(wrapped)) {
            return;
        }
        this.runAction((byte)this.stats[10],wrapped);
        this.updateStatusTimers(wrapped);
        if(GameScreen.stateTop==3||PhaseItem.type==4&&GameScreen.stateTop==5||GameScreen.isScripted) {
            this.onFrameUpdate(advanced);
        }
        // Type 1 only. floatingItems holds pairs: a key followed by an int[] whose slot 0 drops by
        // one per tick down to screenHeight-80, after which the pair is removed. After a removal
        // the next pair shifts into the same slot and is reached on the following tick.
        if(this.stats[5]==(short)1) {
            delay=GameCanvas.screenHeight-30-50;
            for(int index=0;index<GameScreen.hero.floatingItems.size()/2;index++) {
                int[] item=(int[])GameScreen.hero.floatingItems.elementAt(index*2+1);
                if(item[0]>delay) {
                    item[0]--;
                }else {
                    GameScreen.hero.floatingItems.removeElementAt(index*2);
                    GameScreen.hero.floatingItems.removeElementAt(index*2);
                }
            }
        }
    }

    /**
     * Maps an action and direction to a sequence index in slot 7. The generic switch covers hide
     * (-1), idle (0, sequence = dir), walk (1, 19 and 3, sequence 4 + dir) and action 2. The type
     * switch then overrides per type, mostly as base + dir over four-direction blocks; type 4,
     * action 12, dir 2 gives 14.
     */
    protected void setAction(int action,int dir,boolean force) {
      switch(action) {
          case -1:
              this.stats[7]=(short)((byte)action);
          break;
          case 0:
              this.stats[7]=(short)((byte)dir);
          break;
          case 1:
          case 19:
              // Repeating the same walk and direction without force returns before the frame reset
              // at the end, so a walk requested every tick keeps animating instead of restarting
              // at frame 0. The check reads slot 10 before changeState overwrites it.
              if(!force&&action==this.stats[10]&&dir==this.stats[9]) {
                  return;
              }
              this.stats[7]=(short)((byte)(4+dir));
          break;
          case 2:
              this.stats[7]=(short)((byte)(4+this.targetIndex));
          break;
          case 3:
              if(!force&&action==this.stats[10]&&dir==this.stats[9]) {
                  return;
              }
              this.stats[7]=(short)((byte)(4+dir));
              // Action 3 restarts the path step count.
              this.moveSteps=0;
          break;
      }
      // An action a type does not list keeps what the generic switch set; if the generic switch
      // has no case for it either, the previous sequence stays.
      switch(this.stats[5]) {
          case 3:{
           switch(action) {
              case 4:
                  this.stats[7]=(short)((byte)(16+dir));
              break;
              case 11:
                  this.stats[7]=(short)((byte)(8+dir));
              break;
              case 12:
                  this.stats[7]=(short)((byte)(12+dir));
                  this.animTick=0;
              break;
              case 23:
                  this.stats[7]=(short)((byte)(36+dir));
              break;
              case 24:
                  this.stats[7]=(short)((byte)(20+dir));
              break;
              case 26:
                  this.stats[7]=(short)((byte)(41+dir));
              break;
              case 27:
                  this.stats[7]=(short)((byte)(24+dir));
              break;
                case 37:
                    this.stats[7]=(short)((byte)(28+dir));
                break;
                case 38:
                    this.stats[7]=(short)((byte)(32+dir));
                break;
              case 43:
                  this.stats[7]=(short)40;
              break;
              case 44:
                  this.stats[7]=(short)41;
              break;
          }
          }
          break;
          case 4:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
                this.animTick=0;
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
                this.stats[7]=(short)((byte)(36+dir));
            break;
            case 39:
                this.stats[7]=(short)((byte)(40+dir));
            break;
            case 40:
                this.stats[7]=(short)((byte)(44+dir));
            break;
        }
       }
       break;
       case 5:{
        switch(action) {
            case 4:
                this.stats[7]=(short)10;
            break;
            case 11:
                this.stats[7]=(short)9;
            break;
            case 31:
                this.stats[7]=(short)19;
            break;
            case 32:
                this.stats[7]=(short)20;
            break;
            case 34:
                this.stats[7]=(short)((byte)(15+dir));
            break;
            case 35:
                this.stats[7]=(short)((byte)(11+dir));
            break;
            case 36:
                this.stats[7]=(short)21;
            break;
            case 42:
                this.stats[7]=(short)8;
            break;
            case 43:
                this.stats[7]=(short)((byte)(22+dir));
            break;
            case 44:
                this.stats[7]=(short)((byte)(24+dir));
            break;
        }
       }
       break;
       case 8:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 43:
                this.stats[7]=(short)20;
            break;
            case 49:
                this.stats[7]=(short)21;
            break;
            case 50:
                this.stats[7]=(short)22;
            break;
        }
       }
       break;
       case 9:{
        switch(action) {
           case 0:
              this.stats[7]=(short)0;
           break;
           case 4:
              this.stats[7]=(short)2;
           break;
           case 11:
              this.stats[7]=(short)1;
           break;
        }
       }
       break;
       case 24:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 51:
                this.stats[7]=(short)((byte)(40+dir));
            break;
        }
       }
       break;
       case 25:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 37:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 52:
                this.stats[7]=(short)((byte)(40+dir));
            break;
            case 53:
                this.stats[7]=(short)((byte)(44+dir));
            break;
        }
       }
       break;
       case 26:
       case 37:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 34:
                this.stats[7]=(short)((byte)(40+dir));
            break;
        }
       }
       break;
       case 27:{
        switch(action) {
            case 1:
               // flagLocked picks the alternate walk block for type 27.
               if(this.flagLocked) {
                   this.stats[7]=(short)((byte)(40+dir));
               }else {
                   this.stats[7]=(short)((byte)(4+dir));
               }
            break;
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 34:
                this.stats[7]=(short)((byte)(44+dir));
            break;
        }
       }
       break;
       case 28:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 34:
                this.stats[7]=(short)((byte)(40+dir));
            break;
        }
       }
       break;
       case 29:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 34:
                this.stats[7]=(short)((byte)(44+dir));
            break;
            case 54:
                this.stats[7]=(short)((byte)(40+dir));
            break;
        }
       }
       break;
       case 30:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
            case 34:
                this.stats[7]=(short)((byte)(48+dir));
            break;
            case 40:
                this.stats[7]=(short)((byte)(44+dir));
            break;
            case 54:
                this.stats[7]=(short)((byte)(40+dir));
            break;
        }
       }
       break;
       case 31:{
        switch(action) {
            case 4:
                this.stats[7]=(short)20;
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 34:
                this.stats[7]=(short)((byte)(25+dir));
            break;
            case 55:
                this.stats[7]=(short)((byte)(21+dir));
            break;
            case 56:
                this.stats[7]=(short)((byte)(29+dir));
            break;
            case 57:
                this.stats[7]=(short)((byte)(33+dir));
            break;
            case 58:
                this.stats[7]=(short)((byte)(37+dir));
            break;
        }
       }
       break;
       case 32:{
        switch(action) {
            case 59:
                this.stats[7]=(short)((byte)(4+dir));
            break;
        }
       }
       break;
       case 33:
       case 34:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 12:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 23:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 25:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 26:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 27:
               this.stats[7]=(short)((byte)(0+dir));
            break;
        }
       }
       break;
       case 35:{
        switch(action) {
            case 4:
                this.stats[7]=(short)((byte)(36+dir));
            break;
            case 11:
                this.stats[7]=(short)((byte)(8+dir));
            break;
            case 24:
                this.stats[7]=(short)((byte)(12+dir));
            break;
            case 60:
                this.stats[7]=(short)((byte)(16+dir));
            break;
            case 61:
                this.stats[7]=(short)((byte)(20+dir));
            break;
            case 62:
                this.stats[7]=(short)((byte)(24+dir));
            break;
            case 63:
                this.stats[7]=(short)((byte)(28+dir));
            break;
            case 64:
                this.stats[7]=(short)((byte)(32+dir));
            break;
            case 65:
                this.stats[7]=(short)40;
            break;
            case 66:
                this.stats[7]=(short)41;
            break;
        }
       }
       break;
       case 36:{
        switch(action) {
            case 0:
                this.stats[7]=(short)0;
            break;
            case 24:
                this.stats[7]=(short)1;
            break;
            case 49:
                this.stats[7]=(short)2;
            break;
        }
       }
       break;
       case 56:{
        switch(action) {
            case 46:
                this.stats[7]=(short)8;
            break;
        }
       }
       break;
      }
      // Every applied change clears skipMove and zeroes the tick counter, so the new sequence
      // shows its first frame for a full delay. That first frame is 0 unless keepFrame selects
      // savedFrame.
      this.skipMove=false;
      if(!this.keepFrame) {
          this.stats[6]=(short)0;
      } else {
          this.stats[6]=(short)savedFrame;
      }
    
      // The direction is stored even for actions whose sequence ignores it, because later steps
      // read it from slot 9.
      this.stats[9]=(short)((byte)dir);
      this.stats[4]=(short)0;
    }
    

    /**
     * Called by changeState with the old action and the new direction, before the sequence
     * changes. Every action falls to the default here and returns.
     */
    protected void onActionChange(int oldAction,int newAction) {
        switch(this.stats[10]) {
            default:
                return;
        }
    }

    /**
     * Credits the hero for the death of one of the listed types when this actor has experience.
     * The credit is a flat 200 while the hero's levelTier is 1, otherwise ten times this actor's
     * experience; tier 3 (experience 21) gives 210.
     */
    public void collectBonus() {
        if((4==this.stats[5]||5==this.stats[5]||3==this.stats[5]||24==this.stats[5]
           ||25==this.stats[5]||26==this.stats[5]||37==this.stats[5]||27==this.stats[5]
           ||28==this.stats[5]||29==this.stats[5]||30==this.stats[5]||31==this.stats[5]
           ||33==this.stats[5]||34==this.stats[5]||35==this.stats[5])&&this.experience>0) {
              if(GameScreen.hero.levelTier==1) {
                GameScreen.hero.experience+=200;
                }else {
                GameScreen.hero.experience+=this.experience*10;
              }
        }
    }

    
    /**
     * Runs once, when the death sequence wraps. Experience is credited first so that
     * GameScreen.autoLevelUp sees it. A trigger event fires when bit 2 of the trigger's mask is
     * set.
     */
    public void onActionDone() {
        this.collectBonus();
        GameScreen.autoLevelUp();
        if(this.stats[8]>0&&(ResourceLoader.bitMasks[(int)this.stats[8]]>>2&1)==1) {
            GameScreen.queueEvent((byte)2,(byte)this.stats[8],(byte)2,this);
            GameScreen.flushEvents();
        }
            
        // Actors with id 103 free one of the summon slots that MonsterAi.modeFlag counts and case
        // 63 of runAction fills; the count never goes below 0.
        if(this.stats[2]==(short)103) {  
          MonsterAi.modeFlag--;       
          if(MonsterAi.modeFlag<0) {
              MonsterAi.modeFlag=0;
          }                          
        }
        // Id 101 returns the dragTime unit that case 62 spent to summon it.
        if(this.stats[2]==(short)101) {  
          GameScreen.dragTime++;                      
        }
        // For tasks of types 3 and 2, row 6 of the task table holds a target id per task. When
        // that id matches slot 2, statValues at that id is incremented; entries of -1 are skipped.
        int[] indices=GameScreen.findTasksOfType(3);
        for(int i=0;i<indices.length;i++) {
            if(-1!=indices[i]&&this.stats[2]==((short[])GameScreen.taskTable.elementAt(6))[indices[i]]) {
                GameScreen.statValues[((short[])GameScreen.taskTable.elementAt(6))[indices[i]]]++;
            }
        }
        int[] typeTwoIndices=GameScreen.findTasksOfType(2);
        for(int i=0;i<typeTwoIndices.length;i++) {
            if(-1!=typeTwoIndices[i]&&this.stats[2]==((short[])GameScreen.taskTable.elementAt(6))[typeTwoIndices[i]]) {
                GameScreen.statValues[((short[])GameScreen.taskTable.elementAt(6))[typeTwoIndices[i]]]++;
            }
        }
    }

    /**
     * Two one-shot heals gated by bits of the trigger mask. Bit 14, below half HP, sets HP to 49%
     * of max; bit 12, below a tenth, sets 9%. With max 290 and HP 100, the first sets 290*49/100 =
     * 142. Each also fires a trigger event.
     */
    public void useRecovery() {
        if(this.stats[8]>0&&(ResourceLoader.bitMasks[(int)this.stats[8]]>>14&1)==1&&this.currentHp<this.maxHpCap/2&&this.canUseSkillA) {
            this.canUseSkillA=false;
            this.currentHp=this.maxHpCap*49/100;
            GameScreen.queueEvent((byte)2,(byte)this.stats[8],(byte)14,this);
            GameScreen.flushEvents();
        }
        if(this.stats[8]>0&&(ResourceLoader.bitMasks[(int)this.stats[8]]>>12&1)==1&&this.currentHp<this.maxHpCap/10&&this.canUseSkillB) {
            this.canUseSkillB=false;
            this.currentHp=this.maxHpCap*9/100;
            GameScreen.queueEvent((byte)2,(byte)this.stats[8],(byte)12,this);
            GameScreen.flushEvents();
        }
    }
    
    /**
     * Rolls once against cumulative buckets from dropRates[0..7]. With levelTier 20 the rates are
     * 500, 500, 500, 250, 100, 50, 350 and 750, giving limits 500 to 3000; a roll of 1600 picks
     * bucket 3, and 3000 or more drops nothing. Both dropItems and dropRates need eight entries,
     * or elementAt throws.
     */
    protected void giveReward() {
        int roll=SineTable.nextRandom(10000);
        int rate0=Integer.parseInt((String)this.dropRates.elementAt(0));
        int rate1=Integer.parseInt((String)this.dropRates.elementAt(1));
        int rate2=Integer.parseInt((String)this.dropRates.elementAt(2));
        int rate3=Integer.parseInt((String)this.dropRates.elementAt(3));
        int rate4=Integer.parseInt((String)this.dropRates.elementAt(4));
        int rate5=Integer.parseInt((String)this.dropRates.elementAt(5));
        int rate6=Integer.parseInt((String)this.dropRates.elementAt(6));
        int rate7=Integer.parseInt((String)this.dropRates.elementAt(7));
        // Layout of drop: 0 bucket, 1 item id or gold amount, 2-3 pixel position, 4 the unit's
        // stats[1], 5 a unit value, 6 layer.
        short[] drop=new short[7];
        drop[2]=this.position[0];
        drop[3]=this.position[1];
        drop[6]=this.stats[11];
        if(roll>=0&&roll<rate0) {
            drop[0]=0;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(0));
            drop[4]=(short)7;
            drop[5]=(short)4;
                         
        }else if(roll>=rate0&&roll<rate0+rate1) {
            drop[0]=1;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(1));
            // Bucket 1 looks the item up with kind 7 and takes values[3]. Buckets 2 to 5 use the
            // one-argument lookup and values[13], and bucket 6 uses kind 8 and values[8] - 1.
            Unit unit=GameScreen.hero.findUnit(drop[1],(byte)7);
            drop[4]=unit.stats[1];
            drop[5]=unit.values[3];
        }else if(roll>=rate0+rate1&&roll<rate0+rate1+rate2) {
            drop[0]=2;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(2));
            Unit unit=GameScreen.hero.findUnit(drop[1]);
            drop[4]=unit.stats[1];
            drop[5]=unit.values[13];
        }else if(roll>=rate0+rate1+rate2&&roll<rate0+rate1+rate2+rate3) {
            drop[0]=3;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(3));
            Unit unit=GameScreen.hero.findUnit(drop[1]);
            drop[4]=unit.stats[1];
            drop[5]=unit.values[13];
        }else if(roll>=rate0+rate1+rate2+rate3&&roll<rate0+rate1+rate2+rate3+rate4) {
            drop[0]=4;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(4));
            Unit unit=GameScreen.hero.findUnit(drop[1]);
            drop[4]=unit.stats[1];
            drop[5]=unit.values[13];
        }else if(roll>=rate0+rate1+rate2+rate3+rate4&&roll<rate0+rate1+rate2+rate3+rate4+rate5) {
            drop[0]=5;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(5));
            Unit unit=GameScreen.hero.findUnit(drop[1]);
            drop[4]=unit.stats[1];
            drop[5]=unit.values[13];
        }else if(roll>=rate0+rate1+rate2+rate3+rate4+rate5&&roll<rate0+rate1+rate2+rate3+rate4+rate5+rate6) {
            drop[0]=6;
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(6));
            Unit unit=GameScreen.hero.findUnit(drop[1],(byte)8);
            drop[4]=unit.stats[1];
            drop[5]=(short)(unit.values[8]-1);
        }else if(roll>=rate0+rate1+rate2+rate3+rate4+rate5+rate6&&roll<rate0+rate1+rate2+rate3+rate4+rate5+rate6+rate7) {
            drop[0]=7;
            
            drop[1]=(short)Integer.parseInt((String)this.dropItems.elementAt(7));
            // Item id 100 in the last bucket means no drop.
            if(drop[1]!=100) {
                Unit unit=GameScreen.hero.findUnit(drop[1],(byte)6);
                drop[4]=unit.stats[1];
                drop[5]=unit.values[0];
            }else {
                drop[0]=-1;
            }
        }else {
            drop[0]=-1;
        }
        // Nothing is granted while canMove is false, which setLevel sets for types 5, 31, 35 and
        // 6.
        if(drop[0]!=-1&&this.canMove){
            
            // Bucket 0 pays gold: the item value, as its notice says.
            if(drop[0]==0) {
                GameScreen.hero.gold+=drop[1];
                GameScreen.hero.showMessage(new StringBuffer().append("l\u1ea5y").append((int)drop[1]).append("v\u00e0ng ").toString(),3997440,7,4);
            }else if(GameScreen.hero.addItem(drop[1],(byte)drop[4],true,null)){
                
            }
        }
    }

    /**
     * -100 is the inactive marker that updateStatusTimers and case 27 of runAction check for.
     */
    protected void resetHitTimers() {
        for(int i=0;i<3;i++) {
            this.hitTimers[i]=(short)-100;
        }
    }

    /**
     * Each wrap while slot 0 is active puts the actor back into action 27, which holds it until
     * that timer reaches -100.
     */
    protected void onStunTick(boolean isNewFrame) {
        if(isNewFrame) {
            this.changeState(27,(int)this.stats[9],false,false,false);
        }
    }

    /**
     * Same as the stun hook but driven by slot 1; action 27 still waits on slot 0.
     */
    protected void onBurnTick(boolean isNewFrame) {
        if(isNewFrame) {
            this.changeState(27,(int)this.stats[9],false,false,false);
        }
    }

    protected void onPoisonTick(boolean isNewFrame) {
    }
    
    /**
     * True for the listed type codes; those actors skip status timers entirely.
     */
    protected boolean isSpecialType() {
        if(this.stats[5]!=8&&this.stats[5]!=2&&this.stats[5]!=6&&this.stats[5]!=7&&this.stats[5]!=9&&this.stats[5]!=32&&this.stats[5]!=36&&this.stats[5]!=40&&this.stats[5]!=43&&this.stats[5]!=41&&this.stats[5]!=42&&this.stats[5]!=60&&this.stats[5]!=59&&this.stats[5]!=58&&this.stats[5]!=57&&this.stats[5]!=56&&this.stats[5]!=55&&this.stats[5]!=54&&this.stats[5]!=53&&this.stats[5]!=52) {
            return false;
        }
        return true;
    }
    
    /**
     * Decrements each active slot and calls its hook with the wrap flag. A slot set to 30 counts
     * through 0 and down to -100 before it stops, which makes 130 hook calls.
     */
    protected void updateStatusTimers(boolean isNewFrame) {
        if(this.isSpecialType()) {
            return;
        }
        for(int i=0;i<3;i++) {
            if(this.hitTimers[i]!=(short)-100) {
                this.hitTimers[i]--;
                switch(i) {
                    case 0:{
                        this.onStunTick(isNewFrame);
                    }
                    break;
                    case 1:{
                        this.onBurnTick(isNewFrame);
                    }
                    break;
                    case 2:{
                        this.onPoisonTick(isNewFrame);
                    }
                }
            }
        }
    }
    
    /**
     * Runs the current action for one tick. isNewFrame is true on the tick the sequence wrapped,
     * which most one-shot actions use to return to idle (action 0) through changeState.
     */
    protected void runAction(byte action, boolean isNewFrame) {
        switch(action) {
            case 0:
                // Idle only watches for death.
                this.checkDeath();
            break;
            case 1:
            case 2:
                // Walking moves attackRadius pixels per tick; a fast type 1 doubles it and reports
                // the step to Scene.moveSpeed.
                this.moveSteps++;
                if(this.stats[5]==1&&this.isFast) {
                    this.moveTowards(this.attackRadius*2,(int)this.stats[9]);
                    Scene.moveSpeed=this.attackRadius*2;
                }else {
                    this.moveTowards(this.attackRadius,(int)this.stats[9]);
                }
            break;
            case 3:{
              // Path walking: reach comes from bits 11 to 15 of the layout word and is both the
              // arrival tolerance and the step size.
              int reach=this.spriteSet.layout>>11&31;
              byte[] dirs=new byte[5];
              dirs[0]=0;
              dirs[1]=0;
              dirs[2]=0;
              dirs[3]=0;
              dirs[4]=0;
              short[] dest=new short[2];
              short[] wpDest=new short[2];
              // Waypoints are cells converted to pixels. When both axes are within reach the
              // waypoint is dropped; otherwise the direction is re-aimed with skipExit set, so the
              // exit hook is not called each tick.
              if(this.pathQueue!=null&&this.pathQueue.size()>0) {
                  short[] wp=(short[])this.pathQueue.firstElement();
                  ResourceLoader.toScreen(wp[0],wp[1],dest);
                  if(Math.abs(this.position[0]-dest[0])<=reach&&Math.abs(this.position[1]-dest[1])<=reach) {
                      this.pathQueue.removeElement(wp);
                  }else {
                      this.computeDirections(dirs,dest[0],dest[1]);
                      this.changeState((int)this.stats[10],(int)dirs[0],false,true,false);
                  }
                  if(this.pathQueue.size()==0) {
                      this.moveSteps=0;
                      this.changeState(0,(int)this.stats[9],false,false,false);
                  }
              }
              // The step is taken every tick without the collision checks of moveTowards,
              // including on the tick the queue empties and the action turns idle.
              short[] next=GameScreen.computeDestination(this.position[0],this.position[1],reach,(int)this.stats[9]);
              short nx=next[0];
              short ny=next[1];
              this.position[0]=nx;
              this.position[1]=ny;
              short[] cell=ResourceLoader.toCell(this.position[0],this.position[1],null,true);
              this.stats[0]=cell[0];
              this.stats[1]=cell[1];
              GameScreen.redrawMask|=2;
            }
            break;
            case 4:
                // Death: all of this runs on the tick the death sequence wraps.
                if(isNewFrame) {
                    this.resetHitTimers();
                    if(this.stats[5]==(short)37) {
                        this.hasTurned=true;
                    }
                    // The particle origin is the screen position 40 pixels up. The particles join
                    // the hero's effect list, headed by this actor's direction, and the HUD point
                    // that drawEffects uses is set to 27, 26.
                    int iconX=this.position[0]+ResourceLoader.viewRect[6];
                    int iconY=this.position[1]+ResourceLoader.viewRect[7]-40;
                    if(this.stats[5]!=(short)8) {
                        GameScreen.hero.spawnParticles(iconX,iconY,(int)this.stats[9],9);
                        GameScreen.hudLeft=27;
                        GameScreen.hudTop=26;
                    }
                    // Type 8 plays action 49 on layer 1 instead of disappearing.
                    if(this.stats[5]==(short)8) {
                        this.changeState(49,(int)this.stats[9],false,false,false);
                        this.setMoveType(1);
                    }else if(GameScreen.cancelRequested&&this.stats[5]==(short)1) {
                       this.currentHp=this.maxHpCap;
                      
                        this.changeState(0,(int)this.stats[9],false,false,false);
                    }else {
                        // Everything else is hidden by switching to action -1.
                        this.changeState(-1,(int)this.stats[9],false,false,false);
                        if(this.stats[5]==(short)1) {
                            // Type 1 needs GameScreen.hasKey to continue. Without it, a message is
                            // shown and the method returns before onActionDone. With it, the key
                            // is used up, GameScreen.initMap runs and HP is refilled.
                            if(!GameScreen.hasKey) {
                                GameScreen.showMessage(1,0,"10086","1",1,1);
                                GameScreen.flushDialogs();
                                return;
                            }else {
                                GameScreen.hasKey=false;
                            }
                            GameScreen.initMap(1,18,18,0,0,3);
                            this.currentHp=this.maxHpCap;
                        }
                        // Type 5 also forces every visible enemy with id 110 into death.
                        if(this.stats[5]==(short)5) {
                            for(int j=0;j<GameScreen.enemies.size();j++) {
                                Actor sprite=(Actor)GameScreen.enemies.elementAt(j);
                                if(sprite.stats[2]==110&&sprite.stats[10]!=-1) {
                                    sprite.changeState(4,(int)sprite.stats[9],false,false,true);
                                }
                            }
                        }
                        // Type 1 gives no loot.
                        if(this.stats[5]!=(short)1) {
                            this.giveReward();
                        }
                    }
                    this.resetHitTimers();
                    this.onActionDone();
                    this.canUseSkillA=true;
                    this.canUseSkillB=true;
                }
            break;
            case 11:
            case 54:
                // Hit reaction: the actor cannot act until the sequence wraps and then idles;
                // recovery and death are checked on every tick meanwhile.
                if(2==this.stats[6]&&!isNewFrame) {
                    int worldX=this.position[0]+ResourceLoader.viewRect[6];
                    int worldY=this.position[1]+ResourceLoader.viewRect[7]-40;
                }
                this.canAct=false;
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.canAct=true;
                    this.isAttacking=false;
                }
                this.useRecovery();
                this.checkDeath();
            break;
            case 12:
                // On frame 2, effect 12 spawns 20 pixels above; the test runs on every tick that
                // the frame stays at 2.
                if(2==this.stats[6]&&!isNewFrame) {
                    this.spawnFacingEffect(12,0,20,0);
                    int worldX=this.position[0]+ResourceLoader.viewRect[6];
                    int worldY=this.position[1]+ResourceLoader.viewRect[7]-40;
                }
                this.canAct=false;
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.canAct=true;
                    this.isAttacking=false;
                }
                this.useRecovery();
                this.checkDeath();
            break;
            case 19:
                this.moveSteps++;
                this.moveTowards(this.attackRadius*2,(int)this.stats[9]);
            break;
            case 23:
                // Knockback: keepFrame and savedFrame are cleared so later actions start at frame
                // 0. The actor slides 6 pixels per tick opposite its direction, (dir + 2) % 4,
                // until its last frame unless frozen, then goes to action 26 and unfreezes.
                savedFrame=(byte)0;
                this.keepFrame=false;
                if(2==this.stats[6]&&!isNewFrame) {
                    this.spawnFacingEffect(11,0,20,0);
                    int worldX=this.position[0]+ResourceLoader.viewRect[6];
                    int worldY=this.position[1]+ResourceLoader.viewRect[7]-40;
                }
                if(!this.isFrozen&&(int)this.stats[6]<this.getFrameCount()-1) {
                    this.moveTowards(6,((int)this.stats[9]+2)%4);
                }
                this.canAct=false;
                if(isNewFrame) {
                    this.changeState(26,(int)this.stats[9],false,false,false);
                    this.canAct=true;
                    this.isAttacking=false;
                    this.isFrozen=false;
                }
                this.useRecovery();
                this.checkDeath();
                this.applyEffectSticky();
            break;
            case 24:
            case 51:
            case 56:
            case 57:
            case 58:
            case 64:
                // Attack actions. Type 8 shakes the screen on the last frame, and the frame's
                // attack rectangles are tested on each tick.
                if((int)this.stats[6]==this.getFrameCount()-1&&this.stats[5]==(short)8) {
                    Scene.setShake(3,3,6);
                }
                this.onIdleDone(isNewFrame);
                this.applyEffectSticky();
            break;
            case 25:
                // On wrap, this moves to action 23 starting at savedFrame because keepFrame is
                // set, and the break skips the checks for that tick.
                if(isNewFrame) {
                    this.keepFrame=true;
                    this.changeState(23,(int)this.stats[9],false,false,false);
                    this.isFrozen=false;
                    break;
                }
                this.useRecovery();
                this.checkDeath();
                this.applyEffectSticky();
            break;
            case 26:
                this.onIdleDone(isNewFrame);
            break;
            case 27:{
                // Stays until the stun timer in slot 0 is back at -100.
                if(this.hitTimers[0]==(short)-100) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
                this.checkDeath();
            }
            break;
            case 31:
                if(isNewFrame) {
                    // Five arrows of type 20 aimed at the hero, at offsets -60, -30, 0, 30 and 60.
                    this.spawnArrow(20,0,0,GameScreen.hero.position,-60);
                    this.spawnArrow(20,0,0,GameScreen.hero.position,60);
                    this.spawnArrow(20,0,0,GameScreen.hero.position,-30);
                    this.spawnArrow(20,0,0,GameScreen.hero.position,0);
                    this.spawnArrow(20,0,0,GameScreen.hero.position,30);
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            break;
            case 32:{
                
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
                this.applyEffectSticky();
            }
            break;
            case 34:
            case 35:
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
                this.applyEffectSticky();
            break;
            // Spawns the id 110 actor at cell 18,15 at the player's level tier and holds it in
            // place (canMove false). An actor that findActor does not find is only reported.
            case 36:
                if(isNewFrame) {
                    GameScreen.dragTime--;
                    ScriptRunner.runAction(0,3,18,15,110);
                    Actor spawned=ScriptRunner.findActor(110);
                    if(null==spawned) {
                        System.out.println("actor1 is null");
                    }else {
                        spawned.setLevel(GameScreen.hero.levelTier);
                        spawned.canMove=false;
                        spawned.changeState(0,0,false,true,false);
                    }
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            break;
            case 37:{
              if(isNewFrame) {
                // Type 3 fires type 22 at GameScreen.dragStart; other types fire type 20 at the
                // hero.
                if(this.stats[5]==(short)3) {
                  this.spawnArrow(22,0,0,GameScreen.dragStart,0);
                  }else {
                    this.spawnArrow(20,0,0,GameScreen.hero.position,0);
                  }
                  this.changeState(0,(int)this.stats[9],false,false,false);
                  this.nextAction=(byte)3;
                }
            }
            break;
            case 38:
                // From frame 4 on, the actor backs off 5 pixels per tick.
                if((int)this.stats[6]>3) {
                    this.moveTowards(5,((int)this.stats[9]+2)%4);
                }
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            break;
            case 39:
                // Lunge: 7 pixels per tick forward until the sequence wraps.
                this.moveTowards(7,(int)this.stats[9]);
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
                this.applyEffectSticky();
            break;
            case 40:
                // A stronger screen shake on the last frame than the type 8 attack uses.
                if((int)this.stats[6]==this.getFrameCount()-1) {
                    Scene.setShake(5,3,10);
                }
                
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
                this.applyEffectSticky();
            break;
            case 43:
                // Type 8 stays in action 43; others return to idle with nextAction 0.
                if(isNewFrame&&this.stats[5]!=(short)8) {
                    this.nextAction=(byte)0;
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
            break;
            case 50:
                if(isNewFrame) {
                    // Chains into attack 24 with nextAction 2.
                    this.changeState(24,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)2;
                }
            break;
            case 52:
                this.onIdleDone(isNewFrame);
                // getFrameCount returns the last index, so this fires on the fifth frame from the
                // end and sets facing from MonsterAi.getAnchorOffset().
                if((int)this.stats[6]==this.getFrameCount()-5) {
                    this.setFacing(MonsterAi.getAnchorOffset());
                }
            break;
            case 53:
                this.onIdleDone(isNewFrame);
                if((int)this.stats[6]==this.getFrameCount()-5) {
                    this.setFacing(MonsterAi.getAnchorOffset());
                }
            break;
            case 59:
                if(isNewFrame) {
                    // Homing shot of type 46 toward GameScreen.dragEnd.
                    this.spawnHomingShot(46,0,0,GameScreen.dragEnd,(int)this.stats[9]);
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            break;
            case 60:
                if(isNewFrame) {
                    this.spawnHomingShot(21,0,0,GameScreen.hero.position,0);
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
            break;
            case 61:
                if(isNewFrame) {
                    // Adds one to modeFlag and summons a type 35 actor with id 102 at cell (x-2,
                    // y-2) at hero tier + 1, then waits in action 66. Deaths of id 102 do not
                    // lower modeFlag, so each use leaves one fewer slot for case 63.
                    MonsterAi.modeFlag++;
                    ScriptRunner.runAction(0,35,this.stats[0]-2,this.stats[1]-2,102);
                    Actor spawned=ScriptRunner.findActor(102);
                    if(null==spawned) {
                        System.out.println("actor1 is null");
                    }else {
                        spawned.setLevel(GameScreen.hero.levelTier+1);
                        spawned.changeState(0,0,false,true,false);
                    }
                    this.changeState(66,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            break;
            case 62:
                if(isNewFrame) {
                    // Spends one dragTime unit to summon a type 37 actor with id 101 at cell (x-2,
                    // y-2) with level 2.
                    GameScreen.dragTime--;
                    ScriptRunner.runAction(0,37,this.stats[0]-2,this.stats[1]-2,101);
                    Actor spawned=ScriptRunner.findActor(101);
                    if(null==spawned) {
                        System.out.println("actor1 is null");
                    }else {
                        spawned.setLevel(2);
                        spawned.changeState(0,0,false,true,false);
                    }
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            
            break;
            case 63:
                if(isNewFrame) {
                  // Records the start of the 30 s wait in action 66.
                  this.startTime=System.currentTimeMillis();
                  byte[] dx=new byte[8];
                  dx[0]=(byte)2;
                  dx[1]=(byte)2;
                  dx[2]=(byte)0;
                  dx[3]=(byte)0;
                  dx[4]=(byte)0;
                  dx[5]=(byte)0;
                  dx[6]=(byte)-2;
                  dx[7]=(byte)-2;
                  byte[] dy=new byte[8];
                  dy[0]=(byte)0;
                  dy[1]=(byte)2;
                  dy[2]=(byte)2;
                  dy[3]=(byte)4;
                  dy[4]=(byte)-2;
                  dy[5]=(byte)-2;
                  dy[6]=(byte)0;
                  dy[7]=(byte)2;
                  // j and modeFlag rise together, so the loop stops once modeFlag reaches 8. With
                  // modeFlag 5, three actors of type 26 with id 103 are summoned, at (x, y+2),
                  // (x+2, y) and (x+2, y-2).
                  for(int j=MonsterAi.modeFlag;j<8;j++) {
                    MonsterAi.modeFlag++;
                    ScriptRunner.runAction(0,26,this.stats[0]-dx[j],this.stats[1]-dy[j],103);
                    Actor spawned=ScriptRunner.findActor(103);
                    if(null==spawned) {
                        System.out.println("actor1 is null");
                    }else {
                        spawned.setLevel(GameScreen.hero.levelTier+1);
                        spawned.changeState(0,0,false,true,false);
                    }
                  }
                  this.changeState(66,(int)this.stats[9],false,false,false);
                  this.nextAction=(byte)3;
                }
            break;
            case 66:{
                // Holds with nextAction 3 until more than 30 000 ms have passed since startTime.
                this.nextAction=(byte)3;
                long curTime=System.currentTimeMillis();
                if(this.startTime+30000l<curTime) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                    this.nextAction=(byte)3;
                }
            }
        }
    }
    
    /**
     * True for the listed type codes. applyEffectSticky needs the attacker or the target to be
     * outside this set, so two such actors never hit each other; updateMovement also limits
     * respawn to these types.
     */
    protected boolean canFire() {
        if(4==this.stats[5]||5==this.stats[5]||3==this.stats[5]||8==this.stats[5]||9==this.stats[5]||24==this.stats[5]||25==this.stats[5]||27==this.stats[5]||28==this.stats[5]||29==this.stats[5]||30==this.stats[5]||31==this.stats[5]||26==this.stats[5]||37==this.stats[5]||33==this.stats[5]||34==this.stats[5]||35==this.stats[5]) {
            return true;
        }else {
            return false;
        }
    }
    
    
    protected void onIdleDone(boolean isNewFrame) {
        if(isNewFrame) {
            this.animTick=0;
            this.changeState(0,(int)this.stats[9],false,false,false);
            this.canAct=true;
            this.isAttacking=false;
        }
    }

    
    
    /**
     * Decides whether an actor ignores hits. A type 1 actor is unhittable for 20 000 ms after
     * undeadStartTime, so 5 000 ms in, 15 000 remain and it returns true; the time is cleared once
     * it expires. HP below 0 also exempts, as do the listed actions and types.
     */
    protected boolean isUndeadPhase() {
        if(undeadStartTime!=0l&&this.stats[5]==(short)1) {
            long delta=System.currentTimeMillis()-undeadStartTime;
            long iUndeadTimeLast=20000l-delta;
            System.out.println(new StringBuffer().append("delta=").append(delta).toString());
            System.out.println(new StringBuffer().append("iUndeadTimeLast=").append(iUndeadTimeLast).toString());
            if(iUndeadTimeLast>0l) {
                return true;
            }
            undeadStartTime=0l;
        }
        if(this.currentHp<0) {
            return true;
        }
        if(9!=this.stats[10]&&10!=this.stats[10]&&14!=this.stats[10]
            &&15!=this.stats[10]&&16!=this.stats[10]&&17!=this.stats[10]&&21!=this.stats[10]
            &&22!=this.stats[10]&&19!=this.stats[10]&&18!=this.stats[10]&&36!=this.stats[10]
               &&33!=this.stats[10]&&56!=this.stats[10]&&57!=this.stats[10]&&58!=this.stats[10]
              &&32!=this.stats[10]&&31!=this.stats[10]&&38!=this.stats[10]&&47!=this.stats[10]
              &&43!=this.stats[10]&&50!=this.stats[10]&&68!=this.stats[10]&&58!=this.stats[5]
              &&59!=this.stats[5]&&60!=this.stats[5]&&2!=this.stats[5]&&40!=this.stats[5]
              &&43!=this.stats[5]&&41!=this.stats[5]&&42!=this.stats[5]&&32!=this.stats[5]
              &&36!=this.stats[5]&&54!=this.stats[5]&&66!=this.stats[10]&&3!=this.stats[10]
              &&44!=this.stats[10]&&46!=this.stats[10]&&67!=this.stats[10]) {
          return false;
        }else {
            return true;
        }
    }
    
    protected boolean isAnchorOnly() {
      // These types never change position through moveTowards or moveToward.
      if(60==this.stats[5]||58==this.stats[5]||36==this.stats[5]||8==this.stats[5]||9==this.stats[5]||54==this.stats[5]) {
            return true;
        }else {
            return false;
        }
    }
    
    protected boolean isAirborne() {
        if(4==this.stats[5]||3==this.stats[5]||24==this.stats[5]||25==this.stats[5]||26==this.stats[5]||37==this.stats[5]||27==this.stats[5]||28==this.stats[5]||29==this.stats[5]||30==this.stats[5]||33==this.stats[5]||34==this.stats[5]) {
            return true;
        }else {
            return false;
        }
    }
    
    protected boolean isSpecialTarget() {
        // && binds tighter than ||, so action 24 counts only for type 8, while actions 49, 43 and
        // 50 count for any type.
        if(60==this.stats[5]||59==this.stats[5]||36==this.stats[5]||32==this.stats[5]||41==this.stats[5]||42==this.stats[5]||54==this.stats[5]||49==this.stats[10]||43==this.stats[10]||50==this.stats[10]||24==this.stats[10]&&8==this.stats[5]) {
            return true;
        }else
            return false;
    }
    
    
    // tests the current frame's attack rectangles against every actor in view
    protected void applyEffectSticky() {
        // Runs only on the first tick of a frame (counter 0), so each frame's attack rectangles
        // hit at most once per frame. Rectangles from the sprite set are relative to the actor and are
        // made absolute in place.
        if(0==this.stats[4]&&-1!=this.stats[7]) {
            // count is the number of rectangles attached to the current sequence and frame.
            int count=this.spriteSet.getRectCount((int)this.stats[7],(int)this.stats[6]);
            for(int rectIndex=0;rectIndex<count;rectIndex++) {
                short[] rect=this.spriteSet.getCellRect(this.stats[7],(int)this.stats[6],rectIndex);
                if(rect!=null) {
                   rect[0]=(short)(this.position[0]+rect[0]);
                   rect[1]=(short)(this.position[1]+rect[1]);
                   rect[2]=(short)(this.position[0]+rect[2]);
                   rect[3]=(short)(this.position[1]+rect[3]);
                   for(int j=0;j<GameScreen.actorsInView.size();j++) {
                        Actor hit=(Actor)GameScreen.actorsInView.elementAt(j);
                        // A target must be another actor, not form a pair of canFire types, not be
                        // exempt in isUndeadPhase, and overlap within one layer.
                        if(hit!=this&&(!this.canFire()||!hit.canFire())&&!hit.isUndeadPhase()&&hit.checkHitbox(rect,this.getMoveType())) {
                            // For the type 1 attacker, actions 9, 5, 6 and 7 set
                            // GameScreen.lastHit to 0, and actions 10 and 8 set it to -1.
                            if(this.stats[5]==1&&(this.stats[10]==(short)9||this.stats[10]==(short)5||this.stats[10]==(short)6||this.stats[10]==(short)7)) {
                                GameScreen.lastHit=0;
                            }
                            if(this.stats[5]==1&&(this.stats[10]==(short)10||this.stats[10]==(short)8)) {
                                GameScreen.lastHit=-1;
                            }
                            // Both actors lose any extra frame delay held in slot 14.
                            this.stats[14]=(short)0;
                            hit.stats[14]=(short)0;
                            // Hitting the type 1 actor ends the attacker's turn and clears the
                            // input history.
                            if(1==hit.stats[5]) {
                                this.endTurn();
                            }
                            // Type 9 takes no damage. Each hit plays the reaction and counts in
                            // slot 17, and the third resets the count and switches to death; other
                            // targets go through applyEffect.
                            if(9==hit.stats[5]) {
                            hit.spawnFacingEffect(11,0,20,0);
                            hit.stats[17]++;
                            hit.changeState(11,(int)this.stats[9],false,false,false);
                            if(hit.stats[17]>2) {
                                hit.stats[17]=0;
                                hit.changeState(4,(int)this.stats[9],false,false,false);
                            }
                            }else {
                                this.applyEffect(hit);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * offsetX is mirrored by the horizontal sign of GameScreen.dirOffsets for the current
     * direction, and offsetY lifts the effect. The effect has no owner and draws one layer above;
     * a null spawn is ignored.
     */
    protected void spawnFacingEffect(int type,int offsetX,int offsetY,int frame) {
        int x=this.position[0]+GameScreen.dirOffsets[this.stats[9]][0]*offsetX;
        Enemy sprite=GameScreen.spawnPickup(2,x,this.position[1]-offsetY,type,null);
        if(sprite!=null) {
            sprite.playSprite(2,frame,0,this.getMoveType()+1);
        }
    }

    protected void spawnEffect(int type,int offsetX,int offsetY,int frame,int mode) {
        // Like spawnFacingEffect, but offsetX is not mirrored, the actor is passed as owner and
        // the play mode is the caller's.
        int x=this.position[0]+offsetX;
        Enemy sprite=GameScreen.spawnPickup(2,x,this.position[1]-offsetY,type,this);
        if(sprite!=null) {
            sprite.playSprite(mode,frame,0,this.getMoveType()+1);
        }
    }

    protected void spawnBurst(int value,int offsetX,int offsetY) {
        // Shows a value; applyEffectTo uses this for damage dealt by type 32.
        Enemy sprite=GameScreen.spawnPickup(3,(int)this.position[0]+offsetX,this.position[1]-offsetY,1,null);
        if(sprite!=null) {
            sprite.setScore(value);
            sprite.playSprite(5,0,0,this.getMoveType()+1);
        }
    }

    protected void spawnSpark(int icon,int offsetX,int offsetY) {
        // applyEffectTo uses icon 0 for a doubled hit and icon 3 for a dodge.
        Enemy sprite=GameScreen.spawnPickup(5,(int)this.position[0]+offsetX,this.position[1]-offsetY,1,null);
        if(sprite!=null) {
            sprite.ticks=0;
            sprite.iconFrame=icon;
            sprite.playSprite(15,icon,0,this.getMoveType()+1);
        }
    }

    protected void spawnSmoke(int value,int offsetX,int offsetY) {
        // Like spawnBurst with play mode 14; applyEffectTo uses it for damage from attackers other
        // than type 32.
        Enemy sprite=GameScreen.spawnPickup(4,this.position[0]+offsetX,this.position[1]-offsetY,1,null);
        if(sprite!=null) {
            sprite.setScore(value);
            sprite.playSprite(14,0,0,this.getMoveType()+1);
        }
    }

    /**
     * Speed 10. The heading is the angle from the spawn point to the target plus angleOffset, with
     * all conversions through the FixedMath helpers. It draws one layer above the shooter.
     */
    protected void spawnArrow(int type,int offsetX,int offsetY,short[] target,int angleOffset) {
        int x=this.position[0]+GameScreen.dirOffsets[this.stats[9]][0]*offsetX;
        Enemy arrow=GameScreen.spawnPickup(1,x,this.position[1]-offsetY,type,this);
        if(arrow!=null) {
            // The target delta is measured from the arrow's own spawn point, after the mirrored
            // offset.
            arrow.setHeading(10,FixedMath.angleOf(FixedMath.toFixed(target[1]-arrow.position[1]),FixedMath.toFixed(target[0]-arrow.position[0]))+FixedMath.fromCoarse(FixedMath.toFixed(angleOffset)));
            arrow.playSprite(3,0,4,this.getMoveType()+1);
        }
    }

    /**
     * Tries one step of distance pixels in direction dir and commits it to position and cell only
     * if nothing stops it. Hidden and anchor-only actors do not move.
     */
    protected void moveTowards(int distance, int dir) {
        if(this.isAnchorOnly()) {
            return;
        } else {
            if(this.stats[7]!=-1) {
                short[] dest=GameScreen.computeDestination(this.position[0],this.position[1],distance,dir);
                this.position[3]=dest[0];
                this.position[4]=dest[1];
                // The collision probe looks at least 4 pixels ahead, so a 1-pixel step still tests
                // a box beyond the current position.
                short[] probe=GameScreen.computeDestination(this.position[0],this.position[1],distance>4?distance:4,dir);
                // The box is the first rectangle of sequence 0, frame 0, shifted to the probe
                // point; type 32 tests an empty box at the origin instead.
                short[] box=this.spriteSet.getCellRect(0,0,0);
                box[0]+=probe[0];
                box[1]+=probe[1];
                box[2]+=probe[0];
                box[3]+=probe[1];
                if(32==this.stats[5]) {
                    box[0]=(short)0;
                    box[1]=(short)0;
                    box[2]=(short)0;
                    box[3]=(short)0;
                }
                // checkMove packs block flags in bits 0 to 7 and a tile event id in bits 8 to 15;
                // a hazard hit clears the block flag with value 2.
                Actor collider=GameScreen.findCollider(box, this);
                int blocked=GameScreen.checkMove(box, this, dir, (int)this.getFacing());
                byte tileEvent=(byte)(blocked>>8&255);
                if(GameScreen.checkHazardHit(box, this)) {
                    blocked&=~2;
                }
                // In Scene.state 1 the screen-edge flag joins in, and flag 16 cancels the step
                // outright, before any event.
                if(1==Scene.state) {
                    blocked|=GameScreen.getScreenClipFlag(box);
                    if((blocked&16)!=0) {
                        return;
                    }
                }
                int handled=0;
                // Events fire only for an actor with id 1 in stateTop 3, or in stateTop 5 with
                // item type 4. Touching an actor with a trigger queues its event 4 and stops the
                // actor if a type 4 task completes. Tile events with mask bit 4 stop the move once
                // queued; bit 5 queues event 5 without stopping.
                if(this.stats[2]==1&&(GameScreen.stateTop==3||PhaseItem.type==4&&GameScreen.stateTop==5)) {
                    if(collider!=null&&collider.stats[8]>0) {
                        GameScreen.queueEvent((byte)2,(byte)collider.stats[8],(byte)4,collider);
                        handled=1;
                        if(GameScreen.hasTaskOfType(4)&&GameScreen.rewardCompletedTasks(4,collider.stats[8])) {
                            this.changeState(0,(int)this.stats[9],false,false,false);
                            return;
                        }
                    }

                    if(tileEvent>0) {
                        if((ResourceLoader.bitMasks[tileEvent]>>4&1)==1) {
                            if(GameScreen.queueEvent((byte)2,tileEvent,(byte)4,null)) {
                                this.changeState(0,(int)this.stats[9],false,false,false);
                                handled=1;
                            }
                        }else if((ResourceLoader.bitMasks[tileEvent]>>5&1)==1) {
                            GameScreen.queueEvent((byte)2,tileEvent,(byte)5,null);
                        }
                    }

                    GameScreen.flushEvents();
                }

                // The step is committed only with no collider, no block flag in the low byte and
                // no event that stopped it; type 32 moves whatever those say.
                if(collider==null&&(blocked&255)<=0&&handled==0||32==this.stats[5]) {
                    this.position[0]=this.position[3];
                    this.position[1]=this.position[4];
                    short[] cell=ResourceLoader.toCell(this.position[0],this.position[1],null,true);
                    this.stats[0]=cell[0];
                    this.stats[1]=cell[1];
                    GameScreen.redrawMask|=2;
                }
            }

        }
    }

    /**
     * Returns the opposite direction, (input + 2) % 4, for 0 to 3; -1 gives 3 and anything else
     * -1. A target's hit reaction thus takes the direction opposite the attacker's.
     */
    protected int toCardinal(int input) {
        switch(input) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case -1: {
                return 3;
            }
            default: {
                return -1;
            }
        }

    }

    /**
     * Actions 11, 12, 23, 25, 26 and 54; when one of these wraps, updateAi sets nextAction 3.
     */
    public boolean isCastingType() {
        return 11==this.stats[10]||12==this.stats[10]||23==this.stats[10]||26==this.stats[10]||54==this.stats[10]||25==this.stats[10];
    }
    
    /**
     * Dispatches to the MonsterAi routine for the type code. It runs for non-idle actors whose
     * last collidesWith test hit, and for type 32 regardless; type 1 has no AI here.
     */
    protected void updateAi(boolean isNewFrame) {
        if(!this.isIdle()&&this.hasCollided||this.stats[5]==32) {
            if(1==this.stats[5]) {
                return;
            }else {
              if(this.isCastingType()&&isNewFrame) {
                  this.nextAction=(byte)3;
              }
              if(4==this.stats[5]) {
                  MonsterAi.updateMelee(this,isNewFrame);
              }else if(5==this.stats[5]) {
                  MonsterAi.updateRanged(this,isNewFrame);
              }else
                  if(3==this.stats[5]) {
                      MonsterAi.updateSentry(this,isNewFrame);
                  }else
                      if(8==this.stats[5]||36==this.stats[5]) {
                          MonsterAi.updatePassive(this,isNewFrame);
                      }else if(24==this.stats[5]||25==this.stats[5]||26==this.stats[5]||33==this.stats[5]||34==this.stats[5]||37==this.stats[5]) {
                         MonsterAi.updateArcher(this,isNewFrame);
                      }else if(28==this.stats[5]||29==this.stats[5]||30==this.stats[5]||27==this.stats[5]) {
                         MonsterAi.updateWatcher(this,isNewFrame);
                      }else if(31==this.stats[5]) {
                         MonsterAi.updateWanderer(this,isNewFrame);
                      }else if(32==this.stats[5]) {
                         MonsterAi.updateSummoner(this,isNewFrame);
                      }else if(35==this.stats[5]) {
                         MonsterAi.updateBoss(this,isNewFrame);
                      }
              }
          }
      }
   
    // walks along x first, then along y; returns true once the target is reached
    protected boolean moveToward(short targetX, short targetY) {
        if(this.isAnchorOnly()) {
            return true;
        }else {
            // This only sets the walk action and direction; case 1 of runAction moves the pixels,
            // and the snaps below place the last partial step. With step 6 from (100, 50) to (104,
            // 80), x is within 6 and snaps to 104, then walking in direction 0 continues until y
            // is within 6, snaps, and returns true.
            short step=this.attackRadius;

            if(!this.isAligned) {
                if(this.position[0]<targetX) {
                    this.changeState(1, 1, false, false, false);
                    if(Math.abs(this.position[0]-targetX)<=step) {
                        this.position[0]=targetX;
                        this.isAligned=true;
                    }
                }else if(this.position[0]>targetX) {
                    this.changeState(1, 3, false, false, false);
                    if(Math.abs(this.position[0]-targetX)<=step) {
                        this.position[0]=targetX;
                        this.isAligned=true;
                    }
                }else {
                    this.position[0]=targetX;
                    this.isAligned=true;
                }
            }
            if(this.isAligned) {
                if(this.position[1]<targetY) {
                    this.changeState(1, 0, false,false,false);
                    if(Math.abs(this.position[1]-targetY)<=step) {
                        this.position[1]=targetY;
                        this.isAligned=false;
                        return true;
                    }
                }else if(this.position[1]>targetY) {
                    this.changeState(1, 2, false,false,false);
                    if(Math.abs((int)this.position[1]-targetY)<=step) {
                        this.position[1]=targetY;
                        this.isAligned=false;
                        return true;
                    }
                }else {
                    this.position[1]=targetY;
                    this.isAligned=false;
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns the index of the last frame (length - 1), or 0 when hidden; callers compare it with
     * slot 6.
     */
    protected int getFrameCount() {
        return this.stats[7]>=0?this.spriteSet.getSequenceLength((int)this.stats[7])-1:0;
    }

    /**
     * The exit hook runs first with the old action, and setAction compares against that old action
     * for its no-restart check, so slot 10 is written last. skipSet changes the action code
     * without touching the sequence or frame.
     */
    protected void changeState(int action, int dir, boolean skipSet, boolean skipExit, boolean force) {
        if(!skipExit) {
            this.onActionChange((int)this.stats[10], dir);
        }
        if(!skipSet) {
            this.setAction(action, dir, force);
        }
        this.stats[10]=(short)((byte)action);   
    }

    /**
     * Draws a sequence from Player2.frameSequences using the shared static counters; a group past
     * the table falls back to 0. On even game frames frameTick advances, and past the sequence's
     * last frame it resets and frameIndex moves on, wrapping. A 4-frame sequence shows each frame
     * for two game frames.
     */
    public void draw(Graphics graphics,int x,int y,int group) {
        if(this.stats[7]<=-1) {
            return;
        }
        // The index is checked against the clamped group before the group itself is clamped.
        if(Actor.frameIndex>=Player2.frameSequences[group<Player2.frameSequences.length?group:0].length)
            Actor.frameIndex=0;
        if(group>=Player2.frameSequences.length) {
            group=0;
        }
        int sequence=Player2.frameSequences[group][Actor.frameIndex];
        if(0==GameScreen.frameCount%2) {
            frameTick++;
            if(frameTick>this.spriteSet.getSequenceLength(sequence)-1) {
                Actor.frameTick=0;
                Actor.frameIndex=++Actor.frameIndex%Player2.frameSequences[group].length;
            }
        }
        this.spriteSet.drawSprites(graphics,sequence,x,y,Actor.frameTick,-1,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    protected void drawActor(Graphics graphics) {
        // Hidden actors draw only their particle effects.
        if(this.stats[7]<=-1) {
            this.drawEffects(graphics);
            return;
        }
        int drawX=this.position[0]+ResourceLoader.viewRect[6]+shakeX;
        int drawY=this.position[1]+ResourceLoader.viewRect[7]+shakeY;
        // No shadow in resource group 3, during a dialog, for id 27, or for types 8, 36, 60 and
        // 54.
        if(3!=ResourceLoader.currentGroup&&this.stats[5]!=(short)8&&this.stats[2]!=(short)27&&!GameScreen.isDialogOpen()&&this.stats[5]!=(short)36&&this.stats[5]!=(short)60&&this.stats[5]!=(short)54) {
            this.drawShadow(graphics,drawX,drawY);
        }
        ResourceLoader.setClip(graphics,ResourceLoader.clipRect[0],ResourceLoader.clipRect[1],ResourceLoader.clipRect[2],ResourceLoader.clipRect[3]);
        this.spriteSet.drawSprites(graphics,this.stats[7],drawX,drawY,this.stats[6],-1,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        // Type 5 publishes its draw point, minus the view x offset, in GameScreen.fxX and fxY.
        if(this.stats[5]==(short)5) {
            GameScreen.fxX=drawX-ResourceLoader.viewRect[6];
            GameScreen.fxY=drawY;
        }
        this.drawEffects(graphics);
        this.drawOverlay(graphics);
        // Shake flips the sign of the offsets once per drawn frame, taking effect on the next
        // draw, and resets them to 0 when shakeRemain reaches 0.
        if(shaking) {
            shakeFlip=!shakeFlip;
            shakeX=(shakeFlip?-shakeAmpX:shakeAmpX);
            shakeY=(shakeFlip?-shakeAmpY:shakeAmpY);
            if(--shakeRemain==0) {
               shaking=false;
               shakeX=0;
               shakeY=0;
            }
        }
    }
    
    /**
     * Tests a square of half-size viewRange around the screen position against the clip rectangle:
     * 80 for the listed types, 600 for 40 to 43, 200 otherwise. inScreen records the result.
     */
    protected boolean isInView() {
        this.inScreen=true;
        int x=this.position[0]+ResourceLoader.viewRect[6];
        int y=this.position[1]+ResourceLoader.viewRect[7];
        switch(this.stats[5]) {
            case 3:
            case 4:
            case 8:
            case 9:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 53:
            case 58:
            case 59:
            case 60:
                viewRange=80;
            break;
            case 40:
            case 41:
            case 42:
            case 43:
                viewRange=600;
            break;
            default:
                viewRange=200;
        }
        short[] bounds=new short[4];
        bounds[0]=(short)(x-viewRange);
        bounds[1]=(short)(y-viewRange);
        bounds[2]=(short)(x+viewRange);
        bounds[3]=(short)(y+viewRange);
        if(SineTable.rectsOverlap(ResourceLoader.clipRect,bounds)) {
            return true;
        }else {
            this.inScreen=false;
            return false;
        }
    }

    /**
     * Hidden actors return false without touching hasCollided. Off-view actors count as not hit;
     * otherwise the current frame's bounds at the screen position are tested. A change of result
     * requests a redraw.
     */
    protected boolean collidesWith(short[] rect) {
        if(this.stats[7]<=-1) {
            return false;
        }else {
            boolean hit=false;
            if(this.isInView()) {
                int x=this.position[0]+ResourceLoader.viewRect[6];
                int y=this.position[1]+ResourceLoader.viewRect[7];
                this.spriteSet.computeBoundsFor(this.stats[7],this.hitboxBuffer,x,y,(int)this.stats[6],-1);
                hit=SineTable.rectsOverlap(rect,this.hitboxBuffer);
            }
            if(this.hasCollided!=hit) {
                GameScreen.redrawMask|=2;
                this.hasCollided=hit;
            }
            return hit;
        }
    }

    /**
     * Fills dirs in order of preference: 0 toward the target on the dominant axis, 1 the other
     * axis, 2 its opposite, 3 away on the dominant axis. The target is pushed to ten times its
     * offset before cell conversion, so a point a few pixels away still differs by whole cells.
     * Ties go to x, and zero picks 3 or 2; dx 3, dy -1 gives 1, 2, 0, 3.
     */
    protected void computeDirections(byte[] dirs, int x, int y) {
        short[] dest=ResourceLoader.toCell((x-this.position[0])*10+this.position[0],(y-this.position[1])*10+this.position[1],null,true);
        int dx=dest[0]-this.stats[0];
        int dy=dest[1]-this.stats[1];
        if(Math.abs(dy)>Math.abs(dx)) {
            if(dy>0) {
                dirs[0]=0;
                dirs[3]=2;
            }else {
                dirs[0]=2;
                dirs[3]=0;
            }
            if(dx>0) {
                dirs[1]=1;
                dirs[2]=3;
            }else {
                dirs[1]=3;
                dirs[2]=1;
            }
        }else {
            if(dx>0) {
                dirs[0]=1;
                dirs[3]=3;
            }else {
                dirs[0]=3;
                dirs[3]=1;
            }
            if(dy>0) {
                dirs[1]=0;
                dirs[2]=2;
            }else {
                dirs[1]=2;
                dirs[2]=0;
            }
        }
    }

    /**
     * Draw-order key. Types below 2 use the pixel y; otherwise the key is cell y * 100 + 100 -
     * cell x, so cell (3, 7) gives 797 and a larger x sorts earlier within a row.
     */
    protected int getSortKey(int type) {
        return type<2?(int)this.position[1]:(int)this.stats[1]*100+100-(int)this.stats[0];
    }

    /**
     * True for hidden (-1) or dying (4) actions; such actors take no hits and get no AI.
     */
    protected boolean isIdle() {
        if(this.stats[10]==-1||this.stats[10]==4) {
          return true;
        }else {
            return false;
        }
    }

    /**
     * Tests rect against the rectangles of sequence 0, frame 0, placed at the toCell result of the
     * position with its last flag false. Layers more than one apart never hit, and the first
     * overlap returns.
     */
    protected boolean checkHitbox(short[] rect, byte moveType) {
        if(this.isIdle()) {
           return false;
        }
        if(Math.abs(moveType-this.getMoveType())>1) {
           return false;
        }
        int rectCount=this.spriteSet.getRectIndex(0, 0);
        boolean overlap=false;
        for(int i=0;i<rectCount;i++) {
            short[] cellRect=this.spriteSet.getCellRect(0, 0, i);
            short[] origin=ResourceLoader.toCell(this.position[0], this.position[1], null, false);
            overlap=SineTable.rectsOverlap(rect, new short[] {
            (short)(origin[0]+cellRect[0]),(short)(origin[1]+cellRect[1]),
            (short)(origin[0]+cellRect[2]),(short)(origin[1]+cellRect[3])
            });
            if(overlap) {
                return overlap;
            }
        }

        return false;
    }
    
    /**
     * Starts path walking (action 3) toward a cell in its best first direction; case 3 of
     * runAction then follows pathQueue.
     */
    protected void moveToPoint(int cellX, int cellY) {
        short[] target=new short[2];
        byte[] dirs=new byte[4];
        dirs[0]=0;
        dirs[1]=0;
        dirs[2]=0;
        dirs[3]=0;
        ResourceLoader.toScreen(cellX,cellY,target);
        this.computeDirections(dirs,(int)target[0],(int)target[1]);
        this.changeState(3,(int)dirs[0],false,false,false);
    }
    
    /**
     * Starts a plain walk (action 1) toward a pixel point along the best direction from
     * computeDirections.
     */
    protected void moveToPosition(short x, short y) {
        byte[] dirs=new byte[4];
        dirs[0]=0;
        dirs[1]=0;
        dirs[2]=0;
        dirs[3]=0;
        this.computeDirections(dirs,(int)x,(int)y);
        this.changeState(1,(int)dirs[0],false,false,false);
       }
    
    /**
     * Field order must match writeState exactly, and the arrays are replaced by whatever length
     * the stream holds. Hit timers are not stored and restart inactive.
     */
    protected void readState(DataInputStream in) throws IOException {
        this.position=(short[])ResourceLoader.readArray(in, 0, 2);
        this.stats=(short[])ResourceLoader.readArray(in, 0, 2);
        this.spawnId=in.readInt();
        this.currentHp=in.readInt();
        this.maxHpCap=in.readInt();
        this.levelTier=in.readShort();
        this.defense=in.readShort();
        this.evasion=in.readShort();
        this.resist=in.readShort();
        this.stamina=in.readShort();
        this.experience=in.readInt();     
        this.coins=in.readInt(); 
        this.gold=in.readInt();
        this.speedBase=in.readShort();
        this.speedBonus=in.readShort();
        this.hitStun=in.readShort();
        this.hitCooldown=in.readShort();
        this.levelValue=in.readShort();
        this.hasCollided=in.readBoolean();
        this.attackRadius=in.readShort();
        this.sightRange=in.readShort();
        this.canMove=in.readBoolean();
        this.score=in.readInt();
        this.resetHitTimers();
    }

    /**
     * Mirror of readState; a new field must be added at the same place in both.
     */
    protected void writeState(DataOutputStream out) throws IOException {
        ResourceLoader.writeArray(out, this.position, 2);
        ResourceLoader.writeArray(out, this.stats, 2);
        out.writeInt(this.spawnId); 
        out.writeInt(this.currentHp);
        out.writeInt(this.maxHpCap);
        out.writeShort(this.levelTier);
        out.writeShort(this.defense);
        out.writeShort(this.evasion);
        out.writeShort(this.resist);
        out.writeShort(this.stamina);
        out.writeInt(this.experience);
        out.writeInt(this.coins);
        out.writeInt(this.gold);
        out.writeShort(this.speedBase);
        out.writeShort(this.speedBonus);
        out.writeShort(this.hitStun);
        out.writeShort(this.hitCooldown);
        out.writeShort(this.levelValue);
        out.writeBoolean(this.hasCollided);
        out.writeShort(this.attackRadius);
        out.writeShort(this.sightRange);
        out.writeBoolean(this.canMove);
        out.writeInt(this.score);
    }
    
    /**
     * Draws UI cell 46 with its top-left corner at the actor's screen point.
     */
    protected void drawShadow(Graphics graphics, int x, int y) {
        ResourceLoader.uiChunks[46].drawCell(graphics, x, y, 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Builds a one-shot emitter at (x, y) over a 40 by 40 area, with timer 20 and one loop, and
     * appends it to effects for drawEffects to run.
     */
    protected void spawnParticles(int x, int y, int type, int color) {
        ParticleEmitter emitter=new ParticleEmitter();
        // One particle, plus one more when the player's critFlag is 1. Types 0..3 choose the
        // launch heading range, and any other type keeps heading 0.
        Particle[] particles=new Particle[GameScreen.hero.critFlag+1];

        for(int i=0;i<particles.length;i++) {
            particles[i]=new Particle(color);
            particles[i].setScaleRange(0,2,"0","0");
            particles[i].setFrameRange(1,0);
            particles[i].setSpeed(10,18,"-1","0.2");
            switch(type) {
            case 0:
                particles[i].setHeading(240,300,0,0);
                break;
            case 1:
                particles[i].setHeading(150,210,0,0);
                break;
            case 2:
                particles[i].setHeading(60,120,0,0);
                break;
            case 3:
                particles[i].setHeading(30,-30,0,0);
            }

            particles[i].refresh();
        }

        emitter.setParticles(particles,x,y);
        emitter.setArea(x,x+40,y,y+40,0,0);
        emitter.setSpawnRate(1,40);
        emitter.timer=20;
        emitter.loops=1;
        emitter.stopped=false;
        this.effects.addElement(emitter);
    }

    protected void spawnParticlesAt(int x, int y, int type, int color) {
        this.spawnParticles(x, y, type, color);
    }

    /**
     * Ticks and draws each emitter. At timer 10 it is stopped, its target is refreshed from
     * GameScreen.hudLeft and hudTop every frame, and it is removed once the timer is below -10.
     * The index steps back after a removal, so no emitter is skipped.
     */
    protected void drawEffects(Graphics graphics) {
        for(int i=0;i<this.effects.size();i++) {
            ParticleEmitter emitter=(ParticleEmitter)this.effects.elementAt(i);
            emitter.tick();
            emitter.draw(graphics,0,0);
            if(emitter.timer==10) {
                emitter.stopped=true;
            }

            emitter.configure(GameScreen.hudLeft,GameScreen.hudTop,"16",100);
            this.effects.setElementAt(emitter,i);
            if(emitter.timer<-10) {
                this.effects.removeElementAt(i--);
            }
        }

    }
    
    public void drawOverlay(Graphics graphics) {
    }

    /**
     * Draws one number over the sum of item and group weights. Up to the item total picks a single
     * item id; above it picks a group using the remainder. With items 30 and 70 and one group of
     * 100, a draw of 50 picks item 1 and a draw of 150 picks group 0. With both lists empty,
     * dropCounts keeps its value.
     */
    public void rollDrop() {
        int total = 0;
        if(0 == this.itemWeights.size()&&0 == this.groupWeights.size()) {
            return;
        }
        for(int i = 0;i<this.itemWeights.size();i++) {
            total+= Integer.parseInt((String) this.itemWeights.elementAt(i));
        }

        int itemTotal = total;
        for(int i = 0;i<this.groupWeights.size();i++) {
            total+= Integer.parseInt((String) this.groupWeights.elementAt(i));
        }

        int rand = SineTable.nextRandom(total);
        int index = 0;
        // A draw equal to the item total still counts as an item.
        if(rand<= itemTotal) {
            index = pickWeighted(this.itemWeights, rand);
            this.dropCounts  = new int[1];
            this.dropCounts[0]= Integer.parseInt((String) this.itemIds.elementAt(index));
        }else {
            index = pickWeighted(this.groupWeights, rand - itemTotal);
            this.dropCounts  = (int[]) this.itemDropGroups.elementAt(index);
        }
    }
    
    /**
     * Returns the first index whose inclusive range [sum - weight, sum] contains rand, recomputing
     * the prefix sum for each index. A boundary value goes to the lower index, and a value past
     * every range gives 0.
     */
    public int pickWeighted(Vector weights, int rand) {
        for(int i = 0;i<weights.size();i++) {
            int sum = 0;
            for(int j = i;j>= 0;j--) {
                sum+= Integer.parseInt((String) weights.elementAt(j));
            }

            if(rand>= sum- Integer.parseInt((String) weights.elementAt(i))&&rand<= sum) {
                return i;
            }
        }

        return 0;
    }
    
    /**
     * Reads the packed string at row typeId, column propIdx of data set 3 and splits it on '/'.
     * The parts replace target's contents as strings; an empty first part leaves target empty.
     */
    protected void loadProps(int typeId, Vector target, int propIdx) {
        String[] out = new String[] {""};
        ResourceLoader.packedValue(ResourceLoader.dataSets[3], typeId, propIdx, 0, out, false);
        String[] parts = MonsterAi.splitString(out[0], '/');
        if(0== parts.length) {
            System.out.println(new StringBuffer().append("enemy").append(typeId).append("'s propSkill").append(propIdx).append(" has no data").toString());
        }
        target.removeAllElements();
        if(parts[0].equals("")) {
            return;
        } else {
            for(int i = 0;i< parts.length;i++) {
                target.addElement(parts[i]);
            }
        }
    }
    
    protected void endTurn() {
        this.isAttacking=false;
        GameScreen.resetInputHistory();  
   }  

    /**
     * A target in isUndeadPhase is skipped. When the attacker type and skillId match, the target
     * plays effect 11 on a random frame, is forced into action 11 facing opposite the attacker,
     * and is pushed 4 pixels along the attacker's direction. Damage follows through applyEffectTo
     * for every skillId.
     */
    protected void applySkill(Actor hit, byte skillId) {
        if(hit.isUndeadPhase()) {
            return;
        }
        switch((int)this.stats[5]) {
            case 1:
                switch(skillId) {
                  case 20:
                  case 21:
                      hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                      hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                      hit.moveTowards(4,(int)this.stats[9]);
                     break;
                  default:
                  break;
                }
            break;
            case 3:
            case 4:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:{
                switch(skillId) {
                  case 7:
                  case 14:
                  case 19:
                  case 20:
                  case 22:
                  case 46:
                      hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                      hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                        hit.moveTowards(4,(int)this.stats[9]);
                     break;
                  default:
                  break;
                }
            }
            break;
            case 5:
                switch(skillId) {
                    case 20:
                    case 21:
                        hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                        hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                      // Type 5 pushes 12 pixels in direction 0 whatever its own direction.
                      hit.moveTowards(12,0);
                      break;
                   default:
                    break;
                }
            break;
            case 35:{
                switch(skillId) {
                  case 21:
                      hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                      hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                      hit.moveTowards(4,(int)this.stats[9]);
                   break;
                  default:
                  break;
                }
            }
           break;
          }
          this.applyEffectTo(hit,skillId);
    }
    
    /**
     * Normal hit reaction chosen by attacker type and current action, in the same pattern as
     * applySkill; skillId stays 0.
     */
    protected void applyEffect(Actor hit) {
        byte skillId = 0;
        outer:
        switch((int)this.stats[5]) {
          case 3:{
              switch((int)this.stats[10]) {
                case 24:
                    hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                    hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                    hit.moveTowards(4,(int)this.stats[9]);
                  break;
                default:
                break;
              }
          }
          break;
          case 4:{
           switch((int)this.stats[10]) {
              case 24:
                  hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                  hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(4,(int)this.stats[9]);
               // break outer leaves the type switch. 40 and 39 use a plain break and also run the
               // two lines after the inner switch: 40 gets the reaction without a push, and 39
               // gets it again after its 30-pixel push.
               break outer;
              case 40:
              break;
              case 39:
                  hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                  hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(30,(int)this.stats[9]);
              break;
              default:
                  hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                  hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(4,(int)this.stats[9]);
              break outer;
           }
           hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
           hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
          }
          break;
          case 5:{
           switch((int)this.stats[10]) {
             case 31:
             case 32:
             case 33:
             case 34:
             case 35:
                 hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                 hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                 hit.moveTowards(4,(int)this.stats[9]);
              break;
             default:
              break;
           }
          }
          break;
          case 8:
          case 36:{
           switch((int)this.stats[10]) {
               case 24:
                   hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                   hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(8,(int)this.stats[9]);
               break;
               default:
               break;
           }
          }
          break;
          case 24:
          case 25:
          case 26:
          case 27:
          case 33:
          case 34:
          case 37:{
           switch((int)this.stats[10]) {
              case 24:
              case 34:
              case 51:
                  hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                  hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                   hit.moveTowards(4,(int)this.stats[9]);
               break;
              case 52:
              case 53:
                  // Actions 52 and 53 only play effect 10 on the frame given by the attacker's
                  // direction, with no reaction or push.
                  hit.spawnFacingEffect(10,0,0,(int)this.stats[9]);
              break;
           }
          }
          break;
          case 28:
          case 29:
          case 30:{
           switch((int)this.stats[10]) {
               case 24:
               case 34:
               case 40:
                   hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                   hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(4,(int)this.stats[9]);
               break;
           }
          }
          break;
          case 31:{
           switch((int)this.stats[10]) {
             case 24:
             case 34:
             case 40:
             case 56:
             case 57:
             case 58:
                 hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                 hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(4,(int)this.stats[9]);
              break;
             default:
             break;
           }
          }
          break;
          case 35:{
           switch((int)this.stats[10]) {
             case 24:
             case 64:
                 hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
                 hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
                  hit.moveTowards(4,(int)this.stats[9]);
                break;
              default:
                break;
           }
          }
        }
        this.applyEffectTo(hit,skillId);
    }
    
    /**
     * Damage is the target's computeDamage of the attacker's evasion, raised to 1 if negative. A
     * tier 3 attacker (evasion 59) against defense 15 deals 3481 / 119 = 29. The switch has only a
     * default, so every action takes this path.
     */
    protected void applyEffectTo(Actor hit,byte skillId) {
        int fx=0;
        int level=hit.computeDamage((int)this.evasion);
        int damage=level<0?1:level;
        switch((int)this.stats[10]) {
           default:{
            // Type 32 deals a quarter of the hero's max HP instead, doubled when the roll is under
            // a limit built from the hero's resist; resist 20 gives 92*20*100/50/88 = 41.
            if(this.stats[5]==32) {
                damage=GameScreen.hero.maxHpCap/4;
                if(SineTable.nextRandom(100)<92*GameScreen.hero.resist*100/50/(4*(GameScreen.hero.resist/2+12))) {                
                    damage+=damage;
                    hit.spawnSpark(0,-20,70);
                    this.critFlag=(byte)1;
                    }
            }
            // A roll under the hero's statBonus(17) dodges, for any attacker: icon 3 shows and no
            // HP is lost.
            if(SineTable.nextRandom(100)<GameScreen.hero.statBonus(17)) {
                hit.spawnSpark(3,-20,70);
            }else {
                if(this.stats[5]==32) {
                    hit.spawnBurst(damage,-10,30);
                    }else {
                    hit.spawnSmoke(damage,-10,30);
                    }
                // Invisible targets show the number but keep their HP.
                if(!hit.isInvisible) {
                    hit.currentHp=(int)hit.currentHp-damage;
                    }
                }
            MonsterAi.debugLevel=20;
           }
        }
     }
    
    /**
     * attack²/(attack+4*defense). Attack 45 against defense 10 gives 2025/85 = 23. A zero divisor (both
     * values 0) throws ArithmeticException.
     */
    protected int computeDamage(int attack) {
        int damage=attack*attack/(attack+4*this.defense);
        return damage;
    }
    
    /**
     * Loads stats from row level of data set 3: column 1 tier, 2 step size, 3 sight in tens, 4
     * respawn period, 5 drop items. Tier 4 gives 4*4*10+200 = 360 HP, or 4*4*4*3+300 = 492 for
     * types 5, 31, 35 and 6, which are held in place; defense is 20 and evasion 73. -1 changes
     * nothing.
     */
    protected void setLevel(int level) {
        if(-1==level) {
            return;
        }else {
            this.levelValue=(short)level;
            this.levelTier=(short)ResourceLoader.packedValue(ResourceLoader.dataSets[3], level, 1, 0,  null, false);
            this.isInvisible=false;
            // Tier 0 stops hits from taking HP.
            if(0==this.levelTier) {
                this.isInvisible=true;
            }
            if(this.stats[5]!=5&&this.stats[5]!=31&&this.stats[5]!=35&&this.stats[5]!=6) {
                this.currentHp=this.maxHpCap=this.levelTier*this.levelTier*10+200;
            }else {
                this.canMove=false;
              this.wasHit=true;
                this.currentHp=this.maxHpCap=this.levelTier*this.levelTier*this.levelTier*3+300;
            }
            this.defense=(short)((int)(this.levelTier*5));
            this.evasion=(short)((int)(17+this.levelTier*14));
            // Cast through byte, so a column value above 127 becomes negative.
            this.attackRadius=(short)(byte)(ResourceLoader.packedValue(ResourceLoader.dataSets[3],level,2,0,null,false));
            this.detectRange=this.sightRange=(short)(ResourceLoader.packedValue(ResourceLoader.dataSets[3], level, 3, 0, null, false)*10);
            if(5==this.stats[5]||31==this.stats[5]||35==this.stats[5]) {
                this.sightRange=(short)300;
              this.detectRange=(short)300;
            }

            if(36==this.stats[5]) {
              this.sightRange=(short)100;
              this.detectRange=(short)100;
            }
            this.dropChance=(byte)(ResourceLoader.packedValue(ResourceLoader.dataSets[3], level, 4, 0, null, false));
            this.experience=(int)(this.levelTier*7);
            this.dropTimer=0;
            this.loadProps(level,this.dropItems,5);
            this.fillDropRates((int)this.levelTier);
            // A length mismatch is only logged; giveReward still needs eight entries in each.
            if(this.dropItems.size()!=this.dropRates.size()) {
                System.out.println(new StringBuffer().append("enemy").append(level).append("'s propDrop Item & Rate is not match").toString());
            }
            this.rollDrop();
        }
    }
    
    /**
     * Ten decimal-string rates against the 10000 roll in giveReward: two fixed 500s, then weights
     * 10, 5, 2, 1, 7, 15, 15 and 15 scaled by (120 - tier) / 200 with integer division. giveReward
     * reads only the first eight.
     */
    protected void fillDropRates(int levelTier) {
        this.dropRates.removeAllElements();
        this.dropRates.addElement("500");
        this.dropRates.addElement("500");
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*10*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*5*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*2*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*1*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*7*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*15*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*15*100/200).toString());
        this.dropRates.addElement(new StringBuffer().append("").append((120-levelTier)*15*100/200).toString());
    }
    
    /**
     * Returning true ends updateMovement for the tick, skipping runAction and the status timers;
     * reactionDone marks such a tick.
     */
    protected boolean updateReaction(boolean wrapped) {
        this.reactionDone=false; 
        switch(this.reactionMode) {
        case 1:
            if(wrapped) {
                this.reactionDone=true;
                this.reactionMode=0;
                return true;
            }
            break;
        case 2:
            if(wrapped) {
                this.stats[6]=(short)((byte)(this.spriteSet.getSequenceLength(this.stats[7])-1));
               this.reactionMode=3;
                this.reactionDone=true;
                return true;
            }
            break;
        case 3:
            this.stats[6]=(short)((byte)(this.spriteSet.getSequenceLength(this.stats[7])-1));  
            this.reactionDone=true;
            return true;
        }
  
        return false;
}
    
    /**
     * Below 0 HP the actor is forced into action 4, and actors other than type 1 also spawn effect
     * 13. Case 4 of runAction does not call this, so death starts once.
     */
    public void checkDeath() {
        if(this.currentHp<0) {
            this.changeState(4,(int)this.stats[9],false,false,true);
            if(this.stats[5]!=(short)1) {
                this.spawnFacingEffect(13,0,0,0);
            }
        }
    }

    /**
     * Like spawnArrow, but it aims 40 pixels above the target and 40 pixels further along the
     * facing's horizontal side, plays mode 10 and draws on the actor's own layer.
     */
    protected void spawnHomingShot(int type, int offsetX, int offsetY, short[] target, int angleOffset) {
        int x=this.position[0]+GameScreen.dirOffsets[this.stats[9]][0]*offsetX;
        Enemy shot=GameScreen.spawnPickup(1, x, this.position[1]-offsetY, type, this);
        if(shot!=null) {
            shot.setHeading(10, FixedMath.angleOf(FixedMath.toFixed((target[1]-shot.position[1]-40)),FixedMath.toFixed(target[0]-shot.position[0]+GameScreen.dirOffsets[this.stats[9]][0]*40))+(FixedMath.fromCoarse(FixedMath.toFixed(angleOffset))));
            shot.playSprite(10, 0, 4, this.getMoveType());
        }

    }

    /**
     * Draws the overlay effect from template 59's resources. During dialogs it sits 27 pixels
     * below the actor, in effectMode 1 at effectX/effectY, and otherwise above the sprite by its
     * sequence's union height. Past the last frame, effectLoop 1 clears it and 0 restarts it.
     */
    void drawSprite(Graphics graphics) {
      if(this.effectId>-1) {
          this.effectBox=this.spriteSet.computeUnionBounds((int)this.stats[7]);
          int templateIndex=GameScreen.findTemplateIndex(1,59);
          short animIndex=ResourceLoader.bindings[1][templateIndex];
          if(GameScreen.isDialogOpen()) {
              ResourceLoader.chunks[animIndex].drawSprites(graphics,this.effectId,this.position[0]+ResourceLoader.viewRect[6],this.position[1]+ResourceLoader.viewRect[7]+27,this.effectFrame,-1,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
          } else if(this.effectMode==1) {
              ResourceLoader.chunks[animIndex].drawSprites(graphics, this.effectId, effectX, effectY, this.effectFrame, -1, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          } else {
              ResourceLoader.chunks[animIndex].drawSprites(graphics,this.effectId,this.position[0]+ResourceLoader.viewRect[6],this.position[1]+ResourceLoader.viewRect[7]-(this.effectBox[3]-this.effectBox[1]),this.effectFrame,-1,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
          }

          this.effectFrame++;
          if(this.effectFrame>ResourceLoader.chunks[animIndex].getSequenceLength(this.effectId)-1) {
              if(this.effectLoop==1) {
                  this.effectFrame=0;
                  this.effectId=-1;
              } else if(this.effectLoop==0) {
                  this.effectFrame=0;
              }
          }
      }
      
    }
    
    /**
     * Raises stats by kind, then recomputes max HP from baseAttack + bonusAttack and defense from
     * attackPower + bonusPower. Kind 2 with amount 1 adds 3 to attackPower and 2 to resist, so
     * defense rises by 3. Other kinds change nothing but still recompute.
     */
    protected void addStat(int kind, int amount) {
        switch(kind) {
          case 0:
              this.baseAttack+=amount;
              this.attackPower+=1*amount;
          break;
          case 1:
              this.evasion+=6*amount;
              this.stamina+=1*amount;
          break;
          case 2:
              this.attackPower+=3*amount;
              this.resist+=2*amount;
          break;
        }
        this.updateMaxHp();
        this.updateDefense();
     }
    
    /**
     * currentHp is not adjusted when the cap changes.
     */
    protected void updateMaxHp() {
        this.maxHpCap=this.baseAttack+this.bonusAttack;
      }
    
    protected void updateDefense() {
        this.defense=(short)(this.attackPower+this.bonusPower);
      }

}
