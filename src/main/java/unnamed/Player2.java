/*
 * Ties the player's input to Actor's action machine. onFrameUpdate reads keys and calls
 * changeState, which reaches setAction; setAction chooses the sequence index in stats[7].
 * runAction then runs every tick for the current action in stats[10]. It lands hits, chains queued
 * hits through nextAction, and holds the scene pause. The bag methods keep items, skills, quests,
 * pets and the parallel bonusList counts in step, and each of them ends in countBags. The cooldown
 * arrays are static, so they outlive a Player2 and have to be cleared by clearAll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player (actor type 1), reached as GameScreen.hero. Actor runs the tick, the walk, the hit
 * tests and the damage; this class turns keys into actions (onFrameUpdate, play state only),
 * runs the player's own actions (runAction), picks their sequences (setAction), and keeps the
 * level, the bags, the skill tiers and the hotbar. Stat names in the menus: hp = maxHpCap, attack
 * = evasion, armor = defense, power = stamina, crit = resist; the attributes stamina, strength
 * and agility are speedBase, speedBonus and hitStun.
 */
public class Player2 extends Actor{
    /**
     * Sequence lists per portrait group, played in lockstep by Actor.draw(g,x,y,group). The menus
     * use group 0 only: idle, then walk, facing down.
     */
    public static int[][] frameSequences={{0,4}};
    /**
     * Template-59 effect shown over the player when a scene stops his animation. Script op 9
     * writes it (its argC, the same id it hands to sound op 6 when argB is 0).
     */
    public static int stateHint=-1;
    public static int sceneCount=0;
    public static int sceneId=0;
    public static int stepCounter=0;
    /**
     * Per hotbar cell: the time (ms) the skill was last cast (0 = never), and its flash state on
     * the HUD once the cooldown ends.
     */
    public static long[] cooldownStart=new long[7];
    public static boolean[] animating=new boolean[7];
    public static int[] animFrames=new int[7];
    /**
     * [hotbar cell][skill level] cooldown in 100 ms units. Level 0 is "not learned".
     */
    public static short[][] cooldownTable={
        {0,30,27,24,21,18},
        {0,40,36,32,28,24},
        {0,50,45,40,35,30},
        {0,60,54,48,42,36},
        {0,80,72,64,56,48},
        {0,100,90,80,70,60},
        {0,120,108,96,84,72}
    };
    public static long boostStart=0l;
    /**
     * [skill tier 0..20][tier level] soul price of the next level. The row length is the highest
     * level.
     */
    public static int[][] costTable=new int[21][10];
    static {
        // Every tier is priced the same way: level 0 costs 100 and level 9 costs 1000.
        for(int t=0;t<costTable.length;t++) {
            for(int l=0;l<costTable[t].length;l++) {
                costTable[t][l]=(l+1)*100;
            }
        }
    }
    // Hotbar keys by HUD position (1, 3, 7, 9, 0, * and #); cell i sits at GameScreen.cellOrder[i].
    private static final long[] hotbarKeys={131072L,524288L,8388608L,33554432L,65536L,1024L,8L};
    // The action each hotbar cell starts (19 is the run, so it is skipped).
    private static final byte[] skillActions={14,15,16,17,18,20,21};

    // Bags. items: the six worn units, slot = kind 0..5. skills: equipment in the bag. quests:
    // gems (kind 8). pets: kinds 6 and 7, with their counts in bonusList at the same index.
    public Vector items=new Vector();
    public Vector skills=new Vector();
    public Vector quests=new Vector();
    public Vector pets=new Vector();
    public Vector bonusList=new Vector();
    /**
     * Not spendable points: countBags sets it to the size of the largest of the three bags.
     */
    public int skillPoints=0;
    /**
     * Set by a caller before addItem. addItem clears it on every path, so it covers only one call.
     */
    public boolean silentAdd=false;
    /**
     * Gem combine places: 0 and 1 the gems, 2 the luck stone. -1 is empty.
     */
    public short[] equipped={-1,-1,-1};
    // Skill tiers bought with soul, and the 21 tier rows of dataSets[1].
    public short[] tierLevels=new short[21];
    public int soul=0;
    public byte[] levelIds=new byte[21];
    public String[] levelLabels=new String[21];
    public String[] levelTexts=new String[21];
    // Hotbar: level per cell (0 = not learned) and learned flags.
    public short[] skillLevels=new short[7];
    public boolean[] skillLearned=new boolean[7];
    public short[] flagsD=new short[0];

    public int expCap=0;
    public short points=0;
    public short addedStrength=0;
    public short addedAgility=0;
    public short addedVitality=0;
    public int baseHp=0;
    public short levelAttack=0;
    public short baseDefense=0;
    public short baseAgility=0;
    public short levelSpeed=0;
    public short levelPower=0;
    public int bonus=0;
    public int rage=0;
    public int comboCount=0;
    public int comboStep=0;
    public boolean boostActive=false;
    public boolean timedFlag=false;
    public long timedStart=0l;
    public short mapSeed=0;
    public boolean tutorialDone=false;
    public boolean isOpen=false;
    public byte stageIndex=0;

    // Pet and mount.
    public boolean petSummoned=false;
    public boolean gateOpen=false;
    public boolean gateOpened=false;
    public boolean gateClosed=false;
    public boolean mountOwned=false;
    public boolean mountActive=false;
    public boolean mountToggle=false;
    public boolean effectsOn=false;

    // Scripted control: key playback (inputScript, scriptDelay, inputLock) and scenes.
    public Vector inputScript=new Vector();
    public int scriptDelay=-1;
    public int scriptInterval=0;
    public byte inputLock=-1;
    public boolean hideHud=false;
    public boolean lockInput=false;
    public boolean isWalkBlocked=false;
    public boolean walkStopped=false;
    public Object activeScript=null;
    public boolean blocked=false;
    /**
     * Wall-slide direction that GameScreen.checkMove hands back when a walk is pushed off a
     * slanted tile. -1 = none.
     */
    public byte moveToward=-1;
    /**
     * Holds pairs: the text at 2n, then {y, color, iconA, iconB} at 2n+1. Half the size is the
     * number of notices.
     */
    public Vector floatingItems=new Vector();

    public Player2() {
        super((byte)1);
        // The walk step, which the follow camera takes as its speed when the map is placed.
        this.attackRadius=4;
    }

    /**
     * Keys, in play state 3 (and the tutorial dialog). Arrows or 2/4/6/8 walk, FIRE or 5 hits
     * (the combo step comes from GameScreen's input history), releasing a long press gives the
     * charged hit, and the hotbar keys cast the learned skills.
     */
    protected void onFrameUpdate(boolean isNewFrame) {
        if(GameScreen.lastInputIs(0)) {
            // Runs before the lock checks, so the combo count resets even while input is blocked.
            this.comboCount=0;
        }
        // stats[7] is the sequence setAction writes. With -1 there, or during a dialog, no key is
        // read.
        if(this.lockInput||GameScreen.isDialogOpen()||this.stats[7]==-1||!this.canAct) {
            return;
        }
        GameCanvas canvas=GameScreen.mainCanvas;
        // stats[10] holds the current action. Only idle (0), walk (1) and hits 5..10 take keys.
        int action=this.stats[10];
        boolean attacking=action>=5&&action<=10;
        if(action!=0&&action!=1&&!attacking) {
            return;
        }
        byte hit=0;
        // Example: presses in quick succession give steps 0, 1, 2, 3 and hits 5, 6, 7, 9. The
        // fifth press wraps to step 0 and hit 5.
        if(canvas.isKeyJustPressed(2097408L)) {
            // A quick release just before this press (a 1 in the history) goes on to the next
            // hit of 5, 6, 7, 9, and round again; any other press starts at 5. The step is kept
            // here, since the history holds only 7 entries.
            this.comboStep=GameScreen.matchesRecent(0,1)?(this.comboStep+1)%4:0;
            hit=(byte)(this.comboStep==0?5:this.comboStep==1?6:this.comboStep==2?7:9);
        }else if(canvas.isKeyReleased(2097408L)&&GameScreen.lastInputIs(2)) {
            // Held for 6 updates records a 2, for 12 two of them.
            hit=(byte)(GameScreen.secondLastInputIs(2)?10:8);
        }
        if(hit!=0) {
            if(attacking) {
                // During a hit the new one is queued. runAction starts nextAction on its next
                // isNewFrame, and with nothing queued that start is action 0.
                this.nextAction=hit;
            }else {
                this.changeState(hit,(int)this.stats[9],false,false,false);
            }
            return;
        }
        if(attacking) {
            return;
        }
        // Skills fire only from idle or walk. The first ready cell in index order wins, and its
        // cooldown clock starts before the action changes.
        for(int i=0;i<this.skillLevels.length;i++) {
            if(this.skillLevels[i]>0&&canvas.isKeyJustPressed(hotbarKeys[GameScreen.cellOrder[i]])&&this.isCooldownReady(i,this.skillLevels[i])) {
                cooldownStart[i]=System.currentTimeMillis();
                this.changeState(skillActions[i],(int)this.stats[9],false,false,false);
                return;
            }
        }
        // Directions follow dirOffsets: 0 +y, 1 +x, 2 -y, 3 -x. Scripted keys arrive as one-frame
        // presses only, so those count too.
        int dir=-1;
        // Only one direction is taken, in the order up, down, left, right.
        if(canvas.isKeyDown(GameCanvas.upMask)||canvas.isKeyJustPressed(GameCanvas.upMask)) {
            dir=2;
        }else if(canvas.isKeyDown(GameCanvas.downMask)||canvas.isKeyJustPressed(GameCanvas.downMask)) {
            dir=0;
        }else if(canvas.isKeyDown(GameCanvas.leftMask)||canvas.isKeyJustPressed(GameCanvas.leftMask)) {
            dir=3;
        }else if(canvas.isKeyDown(GameCanvas.rightMask)||canvas.isKeyJustPressed(GameCanvas.rightMask)) {
            dir=1;
        }
        if(dir!=-1) {
            this.changeState(1,dir,false,false,false);
        }else if(action==1) {
            // A walk with no direction held drops back to idle facing the same way.
            this.changeState(0,(int)this.stats[9],false,false,false);
        }
    }

    /**
     * Player sequences, four directions per block: 0 idle, 4 walk, 8 hit (11), 12 (12), 16 (23),
     * 20 death, 24..47 hits 5..10, 48..75 the hotbar skills, 76 revive (22), 80 level up (68).
     * Mounted, idle and walk move to 84 and 88 (Enemy's weapon overlay maps them back by 76).
     */
    protected void setAction(int action,int dir,boolean force) {
        if(action==11) {
            this.comboCount=0;
        }
        // Actor's setAction runs first. Actions not listed below keep whatever sequence it chose.
        super.setAction(action,dir,force);
        boolean mounted=this.mountActive&&this.mountToggle;
        int sequence=-1;
        switch(action) {
            case 0:
            case 27:
            case 44:
                // Mounted only when both mountActive and mountToggle are true.
                sequence=(mounted?84:0)+dir;
            break;
            case 1:
            case 19:
            case 67:
                sequence=(mounted?88:4)+dir;
            break;
            case 4:
                sequence=20+dir;
            break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // Example: hit 7 facing 2 gives 24 + 2*4 + 2 = 34.
                sequence=24+(action-5)*4+dir;
            break;
            case 11:
                sequence=8+dir;
            break;
            case 12:
                sequence=12+dir;
            break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Skills 14..18 take sequences 48..67, and 20 and 21 take 68..75.
                sequence=48+(action-14)*4+dir;
            break;
            case 20:
            case 21:
                sequence=68+(action-20)*4+dir;
            break;
            case 22:
                sequence=76+dir;
            break;
            case 23:
                sequence=16+dir;
            break;
            case 68:
                sequence=80+dir;
            break;
        }
        if(sequence!=-1) {
            this.stats[7]=(short)sequence;
        }
    }

    protected void runAction(byte action,boolean isNewFrame) {
        switch(action) {
            // Hits and skills test their frames' attack rectangles (Actor.applyEffectSticky).
            // A hit by 5..10 writes GameScreen.lastHit, which counts the combo.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:{
                int lastHit=GameScreen.lastHit;
                // 1 is a marker. If applyEffectSticky leaves it at 1, nothing was struck and the
                // old value comes back. Any other value means a hit landed.
                GameScreen.lastHit=1;
                this.applyEffectSticky();
                if(GameScreen.lastHit==1) {
                    GameScreen.lastHit=lastHit;
                }else {
                    this.comboCount++;
                    // Each landed hit adds rage; the first hit on a full bar starts the boost
                    // (the hero is fast), which GameScreen.updateHud ends when its time is up.
                    this.rage++;
                    if(GameScreen.hpPercent==100&&!this.boostActive) {
                        this.boostActive=true;
                        this.isFast=true;
                        boostStart=System.currentTimeMillis();
                        // rage starts again from 0 each time a boost begins.
                        this.rage=0;
                    }
                }
                if(isNewFrame) {
                    // nextAction is cleared before changeState, so a hit queued during this change
                    // is not lost.
                    int next=this.nextAction;
                    this.nextAction=0;
                    this.changeState(next,(int)this.stats[9],false,false,false);
                }
                this.checkDeath();
            }
            break;
            case 1:
                // Cleared first so that only a slide written by this step's walk, through
                // GameScreen.checkMove, adds the extra attackRadius step.
                this.moveToward=-1;
                super.runAction(action,isNewFrame);
                if(this.moveToward!=-1) {
                    this.moveTowards(this.attackRadius,this.moveToward);
                }
            break;
            case 22:
            case 68:
                // Revive and level up play once, then return to idle.
                if(isNewFrame) {
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
            break;
            // Script op 14: moveSpeed pixels a tick for attackRange ticks. The script waits for
            // moveSpeed 0.
            case 67:
                if(this.moveSpeed>0&&this.attackRange>0) {
                    this.moveTowards(this.moveSpeed,(int)this.stats[9]);
                    this.attackRange--;
                }
                // Zeroing moveSpeed is what the waiting script sees as the end.
                if(this.moveSpeed<=0||this.attackRange<=0) {
                    this.moveSpeed=0;
                    this.changeState(0,(int)this.stats[9],false,false,false);
                }
            break;
            default:
                super.runAction(action,isNewFrame);
        }
        // Scene of script op 9 (GameScreen.isDialogOpen): the animation stops at frame hitCount
        // (Actor) or at its end, the hint shows, and FIRE/5 goes on. Action 44 then plays out.
        if(GameScreen.isDialogOpen()) {
            if(isNewFrame) {
                // Once action 44 has played out, the next isNewFrame ends the scene.
                if(this.isWalkBlocked) {
                    this.endScene();
                }else {
                    this.walkStopped=true;
                    this.effectId=stateHint;
                    this.effectLoop=0;
                }
            }
            if(this.walkStopped) {
                // While the scene waits, activeScript points at the player.
                this.activeScript=this;
                if(GameScreen.mainCanvas.isKeyJustPressed(2097408L)) {
                    this.walkStopped=false;
                    this.effectId=-1;
                    if(this.stats[10]==44) {
                        this.isWalkBlocked=true;
                    }else {
                        this.endScene();
                    }
                }
            }
        }
        // Written on every runAction, so hideHud takes effect on the next tick.
        GameScreen.showHud=!this.hideHud;
        // Key playback ends when tickSpawnQueue has used up the script.
        if(this.inputLock>=0&&this.inputScript.size()==0) {
            this.inputLock=-1;
            this.scriptDelay=-1;
        }
    }

    /**
     * Undoes every scene flag and the input lock, closes the dialog state and returns to idle.
     */
    private void endScene() {
        GameScreen.pendingDialogsOpen=false;
        this.isWalkBlocked=false;
        this.walkStopped=false;
        this.activeScript=null;
        this.effectId=-1;
        this.hideHud=false;
        this.lockInput=false;
        this.changeState(0,(int)this.stats[9],false,false,false);
    }

    /**
     * The player's hits turn a monster toward him and push it 4 pixels, as the monsters' hits do
     * to him; then Actor's damage.
     */
    protected void applyEffect(Actor hit) {
        if(hit.canFire()) {
            hit.spawnFacingEffect(11,0,0,SineTable.nextRandom(2));
            // The monster faces the cardinal form of the player's heading and is pushed along that
            // same heading.
            hit.changeState(11,this.toCardinal((int)this.stats[9]),false,false,true);
            hit.moveTowards(4,(int)this.stats[9]);
        }
        super.applyEffect(hit);
    }

    public boolean isCooldownReady(int slot,int level) {
        // Example: cell 0 at level 1 needs 3000 ms after cooldownStart. A start of 0 is always
        // ready.
        return cooldownStart[slot]+cooldownTable[slot][level]*100<=System.currentTimeMillis();
    }

    /**
     * The bonus of a skill tier: one per tier level. Tier 9 lengthens the boost by seconds, 10
     * lowers the rage needed, 15 and 16 feed bonusAttack and bonusPower, 17 is the dodge chance
     * in percent.
     */
    public int statBonus(int tier) {
        return this.tierLevels[tier];
    }

    public boolean canLevelUp() {
        // An expCap of 0 never allows a level.
        return this.expCap>0&&this.experience>=this.expCap;
    }

    /**
     * One level: the experience of the level is used up (a level given for free keeps what is
     * left), 4 attribute points, and what resetPlayerStats gives per level: +1 to each attribute,
     * +8 hp, +4 attack. Callers stop at 99.
     */
    public void levelUp() {
        // Example: experience 150 against a cap of 100 leaves 50, while 100 or 80 leaves 0.
        this.experience=this.experience>this.expCap?this.experience-this.expCap:0;
        this.levelTier++;
        this.points+=4;
        this.baseHp+=8;
        this.levelAttack+=4;
        this.levelSpeed++;
        this.baseDefense++;
        this.baseAgility++;
        // baseAttack and evasion are raised directly as well as through their bases, so the
        // current values rise without a refreshStats.
        this.baseAttack+=8;
        this.evasion+=4;
        this.speedBase++;
        this.speedBonus++;
        this.hitStun++;
        this.addStat(0,1);
        this.addStat(1,1);
        this.addStat(2,1);
        // Each level refills hp to maxHpCap.
        this.currentHp=this.maxHpCap;
        GameScreen.updateHud();
    }

    /**
     * Rebuilds the stats from the level bases and the bought tiers, without equipment
     * (applyEquipment adds it back).
     */
    public void refreshStats() {
        // The three attributes restart from their level bases before addStat applies them again,
        // so repeated calls do not stack.
        this.speedBase=this.levelSpeed;
        this.speedBonus=this.baseDefense;
        this.hitStun=this.baseAgility;
        this.baseAttack=this.baseHp;
        this.evasion=this.levelAttack;
        this.attackPower=0;
        this.stamina=0;
        this.resist=0;
        this.bonusAttack=this.statBonus(15);
        this.bonusPower=(short)this.statBonus(16);
        this.addStat(0,this.speedBase);
        this.addStat(1,this.speedBonus);
        this.addStat(2,this.hitStun);
    }

    public void applyEquipment() {
        // Assumes items holds all six worn slots, as initNewGame sets up.
        for(int i=0;i<6;i++) {
            Unit item=(Unit)this.items.elementAt(i);
            item.applyStats(this,item,3,false);
        }
    }

    /**
     * Wears unit in slot. The worn one takes the unit's place in the bag (or joins the bag when
     * the unit came from elsewhere, as in script op 11).
     */
    public void applyUnitStats(byte slot,Unit unit) {
        Unit old=(Unit)this.items.elementAt(slot);
        // The old unit's stats come off (true) before the new unit's go on, so the totals are
        // never counted twice.
        old.applyStats(this,old,3,true);
        this.items.setElementAt(unit,slot);
        unit.applyStats(this,unit,3,false);
        // indexOf compares by equals; without an override that is the same object, so only the
        // very unit taken from the bag is swapped back.
        int index=this.skills.indexOf(unit);
        if(index!=-1) {
            this.skills.setElementAt(old,index);
        }else {
            this.skills.addElement(old);
        }
        this.countBags();
    }

    public Unit createItem(short id,byte kind) {
        return new Unit(id,kind);
    }

    /**
     * The template unit of an item id: kinds 0-5 (no kind given) GameScreen.itemSlots, 6
     * skillSlots, 7 petSlots, 8 equipSlots.
     */
    public Unit findUnit(short id) {
        return this.findUnit(id,(byte)0);
    }

    public Unit findUnit(short id,byte kind) {
        switch(kind) {
            case 6:
                return GameScreen.skillSlots[id];
            case 7:
                return GameScreen.petSlots[id];
            case 8:
                return GameScreen.equipSlots[id];
            default:
                return GameScreen.itemSlots[id];
        }
    }

    private Vector bagOf(byte kind) {
        if(kind==8) {
            return this.quests;
        }
        if(kind==6||kind==7) {
            return this.pets;
        }
        return this.skills;
    }

    /**
     * Adds one item to its bag. Kinds 6 and 7 stack (count in bonusList). With limited set, a bag
     * of 60 entries (the 60 counts saveSlot keeps) refuses it and false comes back. A notice is
     * shown, text or "lấy <name>", unless silentAdd was set for this call.
     */
    public boolean addItem(short id,byte kind,boolean limited,String text) {
        Vector bag=this.bagOf(kind);
        Unit unit=null;
        // Stacking matches on both id (stats[0]) and kind (stats[1]), so kinds 6 and 7 with one id
        // keep separate counts.
        if(bag==this.pets) {
            for(int i=0;i<bag.size();i++) {
                Unit u=(Unit)bag.elementAt(i);
                if(u.stats[0]==id&&u.stats[1]==kind) {
                    ((int[])this.bonusList.elementAt(i))[0]++;
                    unit=u;
                    break;
                }
            }
        }
        if(unit==null) {
            // The 60 cap applies only to a new entry. Adding to an existing stack is never
            // refused.
            if(limited&&bag.size()>=60) {
                this.silentAdd=false;
                return false;
            }
            unit=this.createItem(id,kind);
            bag.addElement(unit);
            if(bag==this.pets) {
                // A new stack starts at count 1, kept at the same index as its unit.
                this.bonusList.addElement(new int[]{1,0});
            }
        }
        if(!this.silentAdd) {
            this.showMessage(text!=null?text:"l\u1ea5y "+unit.texts[0],3997440,-1,-1);
        }
        this.silentAdd=false;
        this.countBags();
        return true;
    }

    /**
     * Takes one item out of its bag: unit itself when given, else the first with this id (and
     * kind, for the stacking kinds 6 and 7).
     */
    public void setItemSlot(short id,byte kind,boolean limited,Unit unit) {
        Vector bag=this.bagOf(kind);
        int index=unit!=null?bag.indexOf(unit):-1;
        // The id search runs only when no unit was given, or when the given unit is not in the
        // bag.
        for(int i=0;index==-1&&i<bag.size();i++) {
            Unit u=(Unit)bag.elementAt(i);
            if(u.stats[0]==id&&(bag!=this.pets||u.stats[1]==kind)) {
                index=i;
            }
        }
        if(index==-1) {
            return;
        }
        if(bag==this.pets) {
            int[] count=(int[])this.bonusList.elementAt(index);
            count[0]--;
            // While the count stays above 0, the unit stays in the bag.
            if(count[0]>0) {
                return;
            }
            this.bonusList.removeElementAt(index);
        }
        bag.removeElementAt(index);
        this.countBags();
    }

    // The bag grids show skillPoints / 7 + 1 rows, so it follows the fullest bag.
    private void countBags() {
        this.skillPoints=Math.max(this.skills.size(),Math.max(this.quests.size(),this.pets.size()));
    }

    /**
     * A floating notice near the bottom of the screen. Actor.updateMovement raises it and drops
     * it 50 pixels up; draw(g) shows it.
     */
    public void showMessage(String text,int color,int iconA,int iconB) {
        // Each notice sits one lineHeight below the last. With two notices already there, the
        // third starts at screenHeight - 30 + 2*lineHeight.
        int y=GameCanvas.screenHeight-30+this.floatingItems.size()/2*GameScreen.lineHeight;
        this.floatingItems.addElement(text);
        this.floatingItems.addElement(new int[]{y,color,iconA,iconB});
    }

    /**
     * The top layer, drawn after the map entities: the floating notices.
     */
    public void draw(Graphics graphics) {
        graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        graphics.setFont(GameScreen.font);
        // The clip is reset to the full screen because earlier drawing may have narrowed it.
        for(int i=0;i<this.floatingItems.size()/2;i++) {
            int[] item=(int[])this.floatingItems.elementAt(i*2+1);
            graphics.setColor(item[1]);
            graphics.drawString((String)this.floatingItems.elementAt(i*2),GameCanvas.screenWidth>>1,item[0],Graphics.HCENTER|Graphics.TOP);
        }
    }

    /**
     * Script step (not while waiting): a walk started by the keys stops, and a queued hit is
     * dropped.
     */
    public void resetState() {
        this.nextAction=0;
        // Only a walk is stopped; a running hit plays on.
        if(this.stats[10]==1) {
            this.changeState(0,(int)this.stats[9],false,false,false);
        }
    }

    /**
     * The script queue has run out: the player gets the keys and the HUD back.
     */
    public void endScript() {
        this.lockInput=false;
        this.hideHud=false;
    }

    /**
     * After setup on each map entry.
     */
    public void resetCounters() {
        this.comboCount=0;
        this.nextAction=0;
        this.moveToward=-1;
        this.moveSpeed=0;
    }

    /**
     * After a load from a slot: the static hotbar state of the last game is cleared and the
     * counts are rebuilt.
     */
    public void clearAll() {
        // The arrays are static, so a new game or load would otherwise keep the old cooldowns. A
        // start of 0 makes every cell ready.
        for(int i=0;i<cooldownStart.length;i++) {
            cooldownStart[i]=0l;
            animating[i]=false;
            animFrames[i]=0;
        }
        this.countBags();
        GameScreen.updateHud();
    }

    /**
     * New game, after setup: level 1, the first item of each of the six kinds worn, the tier rows
     * of dataSets[1] and the stats of level 1.
     */
    public void initNewGame() {
        this.clearAll();
        this.levelTier=1;
        for(int kind=0;kind<6;kind++) {
            for(int i=0;i<GameScreen.itemSlots.length;i++) {
                // Takes the first template of each kind in itemSlots order. Filling kinds 0..5 in
                // turn makes items' index equal the slot kind.
                if(GameScreen.itemSlots[i].stats[1]==kind) {
                    this.items.addElement(this.createItem((short)i,(byte)kind));
                    break;
                }
            }
        }
        for(int i=0;i<21;i++) {
            // Column 1 of tier row i gives the id, 0 the label and 2 the text. The one-entry array
            // is reused for both string reads.
            this.levelIds[i]=(byte)ResourceLoader.packedValue(ResourceLoader.dataSets[1],i,1,0,null,false);
            String[] text={""};
            ResourceLoader.packedValue(ResourceLoader.dataSets[1],i,0,0,text,false);
            this.levelLabels[i]=text[0];
            ResourceLoader.packedValue(ResourceLoader.dataSets[1],i,2,0,text,false);
            this.levelTexts[i]=text[0];
        }
        GameScreen.resetPlayerStats();
        GameScreen.updateHud();
    }

    /**
     * Actor's fields, then what only the player keeps. readState reads the same order.
     */
    protected void writeState(DataOutputStream out) throws IOException {
        // The order must stay the same as readState's, field for field and type for type.
        super.writeState(out);
        out.writeInt(this.baseAttack);
        out.writeShort(this.attackPower);
        out.writeInt(this.bonusAttack);
        out.writeShort(this.bonusPower);
        out.writeShort(this.points);
        out.writeInt(this.soul);
    }

    protected void readState(DataInputStream in) throws IOException {
        super.readState(in);
        this.baseAttack=in.readInt();
        this.attackPower=in.readShort();
        this.bonusAttack=in.readInt();
        this.bonusPower=in.readShort();
        this.points=in.readShort();
        this.soul=in.readInt();
    }
}
