/*
 * Drives enemy behaviour and supplies small text, input and drawing helpers for the game's
 * screens. Each update method runs one tick of a per-actor state machine kept in actor.nextAction.
 * A detection state leads to an approach or attack state, and attacks pass an action number to
 * actor.changeState and move to state 2. State 2 waits for isNewFrame, and state 3 counts
 * powerLevel up before returning to detection. Range checks compare the actor with
 * GameScreen.hero.position through findDirectionWithin and its wrappers, which also give the
 * facing code for the attack. Several behaviours pick states from shared static tables with
 * class-wide timers and indices, so every actor of that behaviour advances one common sequence.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the timers and indices declared at the bottom are shared by all
 * actors that run the matching update method, and each call to that method advances its timer
 * once.
 */
public final class MonsterAi {

    static int spawnCount;
    static int tickCount;
    public static byte debugLevel;

    /**
     * Draws up to two groups of three sprites through uiChunks[item], one at markerStartX and one
     * at markerEndX, each placed at y, y - 8 and y - 2. The start group passes markerStart + 1, +
     * 2 and - 1 to drawSprites, and the end group passes markerEnd + 2, + 3 and - 1. Passing -1
     * for either marker skips that group, so a caller can draw one side only.
     */
    public static void drawMarkers(Graphics g, int item, int markerStartX, int markerEndX, int y, int markerStart, int markerEnd) {
        if (markerStart !=- 1) {
            ResourceLoader.uiChunks[item].drawSprites(g, 0, markerStartX, y, 14, markerStart + 1, 36, GameCanvas.screenWidth, GameCanvas.screenHeight);
            ResourceLoader.uiChunks[item].drawSprites(g, 0, markerStartX,        y - 8, 14, markerStart + 2, 36, GameCanvas.screenWidth, GameCanvas.screenHeight);
            ResourceLoader.uiChunks[item].drawSprites(g, 0, markerStartX + 1,    y - 2, 14, markerStart - 1, 36, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if(markerEnd!=-1){
            ResourceLoader.uiChunks[item].drawSprites(g, 0, markerEndX,          y,     14, markerEnd + 2,  40, GameCanvas.screenWidth, GameCanvas.screenHeight);
            ResourceLoader.uiChunks[item].drawSprites(g, 0, markerEndX - 0xd,    y - 8, 14, markerEnd + 3,  40, GameCanvas.screenWidth, GameCanvas.screenHeight);
            ResourceLoader.uiChunks[item].drawSprites(g, 0, markerEndX - 2,      y - 2, 14, markerEnd - 1,  40, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Breaks s into rows for font g. A new row starts at each newline and whenever the next
     * character would bring the row to width or beyond. With hasWidth true the whole candidate row
     * is measured with stringWidth; otherwise widths are summed per character in iHeight. The
     * character that overflows opens the next row rather than being dropped.
     */
    public static String[] wrapText(Font g, String s, int width, int scrollOffset, boolean hasWidth)
    {
        Vector vector;
        String sRow; 
        vector = new Vector();
        int l = s.length();
        sRow = "";
        int iOffset = 0;
        int iHeight = 0;
        
        for(int i = 0; i < l; i++){
            char c = s.charAt(i);
            // A newline always ends the current row, even an empty one, so "a\n\nb" yields "a", ""
            // and "b"; both running measures restart at zero.
            if(c == '\n'){
                iHeight = 0;
                iOffset = 0;
                vector.addElement(sRow);
                sRow = "";
            } else{
                // In mode 1 the widths of '&', '*' and of any character directly after '&' collect
                // in iOffset and are subtracted before the limit test, so these characters take no
                // room on a row. The offset resets whenever a row ends.
                if(scrollOffset == 1)
                    if(c == '&' || c == '*' || i > 0 && s.charAt(i - 1) == '&')
                        iOffset += g.charWidth(c);
                String sCheck = sRow + c;
                if(hasWidth){
                    // Example with 6-pixel characters, width 20 and no such characters: "ab" is 12
                    // and "abc" is 18, both kept, but "abcd" is 24, so "abc" is stored and "d"
                    // starts the next row.
                    if(g.stringWidth(sCheck) - iOffset >= width){
                        iOffset = 0;
                        vector.addElement(sRow);
                        sRow = "" + c;
                    } else{
                        sRow = sCheck;
                    }
                } else{
                    // Without hasWidth, characters from 1 to 125 count their own width plus 2, and
                    // any other character counts the full font height. On overflow the running sum
                    // restarts at this character's own size, because that character opens the new
                    // row.
                    int dim = 0;
                    if(c > 0 && c < 126)
                        dim = g.charWidth(c) + 2;
                    else
                        dim = g.getHeight();
                    iHeight += dim;
                    if(iHeight - iOffset >= width){
                        iHeight = dim;
                        iOffset = 0;
                        vector.addElement(sRow);
                        sRow = "" + c;
                    } else{
                        sRow = sCheck;
                    }
                }
            }
        }
        
        // A final row without a trailing newline is kept only if non-empty, so "abc\n" gives one
        // row, not two, and an empty s gives an empty array.
        if(sRow.length() > 0)
            vector.addElement(sRow);
        
        String lines[] = new String[vector.size()];
        for(int x = 0; x < vector.size(); x++)
            lines[x] = (String)vector.elementAt(x);
        vector.removeAllElements();
        vector = null;
        return lines;
    }

    /**
     * Splits on every occurrence of delim and keeps empty pieces: "a,,b" gives "a", "" and "b",
     * and a trailing delimiter adds a final empty string. A string without delim comes back as a
     * one-element array holding it, so the result always has one more element than there are
     * delimiters.
     */
    public static String[] splitString(String mainString, char delim) {
        Vector vector;
        vector = new Vector();
        String sRemaining = mainString;
        int index = sRemaining.indexOf(delim);
        while( index >= 0){  
            String sToken = sRemaining.substring(0,index);  
            vector.addElement(sToken);  
             // Each pass drops the token and its delimiter, so the next indexOf searches only the
             // text after the match.
             sRemaining = sRemaining.substring(index + 1);  
             index = sRemaining.indexOf(delim); 
        }
        vector.addElement(sRemaining);
        String res[] = new String[vector.size()];
        for(int i = 0; i < vector.size(); i++)
            res[i] = (String)vector.elementAt(i);
        vector.removeAllElements();
        vector = null;
        return res;
    }

    /**
     * Builds the result by appending, for each match of oldWord in the remaining text, the text
     * before the match plus newWord, then cutting remnant after the match. Example: replacing "ab"
     * with "x" in "cabdab" appends "cx", then "dx", and leaves an empty remnant, giving "cxdx".
     */
    public static String replaceAll(String theString, String oldWord, String newWord) {
        String revisedString = theString;
        String remnant = theString;
        // Only identical references return the input at once; equal but distinct strings still go
        // through the loop.
        if(oldWord == newWord)
            return revisedString;
        int location = remnant.indexOf(oldWord);
        revisedString = "";
        for(; location >= 0; location = remnant.indexOf(oldWord)){
            revisedString = revisedString + remnant.substring(0,location) + newWord;
            int afterMatch = location + oldWord.length();
            if(afterMatch >= theString.length()){
                remnant = "";
                break;
            }
            remnant = remnant.substring(afterMatch);
        }

        revisedString += remnant;
        return revisedString;
    }

    /**
     * Wraps ftext with GameScreen.font in mode 1 with stringWidth measuring, then adds lineHeight
     * for each row and lineSpacing for each row plus one more. Example: 3 rows, lineHeight 12 and
     * lineSpacing 2 give 36 + 8 = 44.
     */
    public static int measureTextHeight(String ftext, int width, byte lineHeight, byte lineSpacing) {
        String line[] = wrapText(GameScreen.font, ftext, width, 1, true);
        int SUM = line.length * lineHeight;
        SUM += (line.length + 1) * lineSpacing;
        line = null;
        return SUM;
    }

    /**
     * Returns the newline-separated line at position index, counting from 0, by cutting lines off
     * the front of s until index reaches 0. An index of 0 or below returns the first line, and an
     * index past the last line, or an empty s, returns the empty string. Example:
     * getLine("a\nb\nc", 1) returns "b".
     */
    public static String getLine(String s, int index)
    {
        while(s.length() > 0) 
        {
            int nlIndex = s.indexOf('\n');
            String text = "";
            if(nlIndex < 0)
            {
                text = s;
                s = "";
            } else
            {
                text = s.substring(0, nlIndex);
                s = s.substring(nlIndex + 1);
            }
            if(index <= 0)
                return text;
            index--;
        }
        return "";
    }

    /**
     * Moves cursor one step per fresh key press. Bit 1 of flags enables left and right, bit 2
     * enables up and down, and bit 4 makes the ends wrap; without bit 4 the cursor stops at 0 and
     * listSize - 1. Up or left is tested first, so it wins when both directions are new in the
     * same frame. Example: listSize 5, cursor 4 and down with flags 6 give 0; with flags 2 the
     * cursor stays 4.
     */
    public static short wrapCursor(short cursor, int listSize, int flags) {
        if(GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.upMask) && (flags & 2) != 0 || GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.leftMask) && (flags & 1) != 0)
        {
            if(cursor > 0)
                cursor--;
            else
            if((flags & 4) != 0)
                cursor = (short)(listSize - 1);
        } else
        if(GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.downMask) && (flags & 2) != 0 || GameScreen.mainCanvas.isKeyJustPressed(GameCanvas.rightMask) && (flags & 1) != 0)
        {
            if(cursor + 1 < listSize)
                cursor++;
            else
            if((flags & 4) != 0)
                cursor = 0;
        }
        return cursor;
    }

    /**
     * Turns an anchor point into the top-left corner of a width by height box. Options 1 and 4
     * shift x left by width; 2, 5 and 6 shift it by half the width. Options 3, 4 and 5 shift y up
     * by height, and 6 shifts it by half the height. Any other value leaves the point unchanged,
     * and both results are narrowed to short. Example: x 100, width 30, option 2 give x 85.
     */
    public static short[] computeAnchorOffset(int x, int y, int width, int height, byte options) {
        switch(options){
            default:
                break; 
            case 1:
                x = (short)(x - width);
                break;
            case 2:
                x = (short)(x - (width >> 1));
                break;
            case 3:
                y = (short)(y - height);
                break;
            case 4:
                x = (short)(x - width);
                y = (short)(y - height);
                break;
            case 5:
                x = (short)(x - (width >> 1));
                y = (short)(y - height);
                break;
            case 6:
                x = (short)(x - (width >> 1));
                y = (short)(y - (height >> 1));
                break;
        }
        return new short[]{
            (short)x, (short)y
        };
    }


    /**
     * States used here: 0 detect, 1/6 approach and strike, 2 wait until isNewFrame, 3 cooldown, 4 walk to
     * the position toScreen gives for stats[15] and stats[16], 7/8 approach with a given reach, 14
     * line up on an axis, 15 charge.
     */
    public static void updateMelee(Actor actor, boolean isNewFrame) {
        // Passed to findDirection as its first limit; with the 25 that findDirection fixes as its
        // second limit, both axis gaps must stay below 25 for a strike.
        int MELEE_RANGE = 0x19;
        int i = 0;
        // Only a negative currentHp stops the update; an actor at exactly 0 still acts.
        if(actor.currentHp < 0)
            return;
           
        switch(actor.nextAction)
        {

        default:
            break;
        case 0:
            // While isCastingType returns true, this and the other movement states do nothing and
            // keep nextAction, so the actor resumes in the same state once it returns false.
            if(actor.isCastingType())
                break;            
            // detectRange acts as the detection half-width on each axis. The player must be inside a
            // square of side 2 * detectRange.
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
            {
                actor.isAligned = false;
                // Type 4 actors take the charge state 15 when nextRandom(100) returns below 50;
                // every other case goes to state 1.
                if(4 == actor.stats[5] && SineTable.nextRandom(100) < 50)
                    actor.nextAction = 0xf;
                else
                    actor.nextAction = 1;
            } else
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) > GameCanvas.screenWidth / 2 && Math.abs(GameScreen.hero.position[1] - actor.position[1]) > GameCanvas.screenHeight / 2);
            break;

        case 1:
        case 6:
            if(actor.isCastingType())
                break;
            // findDirection returns -1 while the player is outside reach; otherwise it returns the
            // facing code used for the strike.
            i = findDirection(actor, MELEE_RANGE);
            if(-1 == i)
            {
                i = 0;
                if(actor.stats[5] == 4)
                {
                    int dx = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
                    int dy = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
                    // Type 4 switches to the aligning state 14 when more than half of detectRange away
                    // on either axis. It still steps toward the player on this tick.
                    if(dx > actor.detectRange >> 1 || dy > actor.detectRange >> 1)
                        actor.nextAction = 0xe;
                    actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
                } else
                {
                    actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
                }
                break;
            }
            // Only state 1 starts action 24 toward direction i; both states then clear isAligned
            // and wait in state 2.
            if(1 == actor.nextAction)
                actor.changeState(24, i, false, false, false);
            else
            if(6 == actor.nextAction);
            actor.isAligned = false;
            actor.nextAction = 2;
            break;

        case 2:
            // State 2 holds until the caller passes isNewFrame true, then moves to the cooldown
            // state 3.
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            // powerLevel serves as the cooldown counter: starting from 0 it passes 10 on the
            // eleventh tick, then resets to 0 and returns the actor to detection.
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 4:
            if(actor.isCastingType())
                break;
            short screenPos[] = new short[2];
            // moveToward is called every tick toward the converted point, and its true result
            // switches to state 5 and starts action 0 facing stats[9] with the last flag true.
            ResourceLoader.toScreen(actor.stats[15], actor.stats[16], screenPos);
            if(actor.moveToward(screenPos[0], screenPos[1]))
            {
                actor.nextAction = 5;
                actor.changeState(0, actor.stats[9], false, false, true);
            }
            break;

        case 5:
            // This method gives state 5 no transition, so the actor stays in it until nextAction
            // is changed elsewhere.
            if(actor.isCastingType())
                break;
            break;

      

        case 7:
            if(actor.isCastingType())
                break;
            // With reach 300 the x gap may be up to 299 while the y gap is under 25, or the y gap
            // up to 299 while the x gap is under 25.
            i = findDirection(actor, 300);
            if(-1 == i)
            {
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
                break;
            }
            if(4 == actor.stats[5]);
            actor.nextAction = 2;
            break;

        case 8:
            if(actor.isCastingType())
                break;
            // Reaching the player here starts no action of its own; the actor goes straight to the
            // wait in state 2.
            i = findDirection(actor, 25);
            if(-1 == i)
            {
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
                break;
            }
            actor.isAligned = false;
            actor.nextAction = 2;
            break;

    
        case 14:
            if(actor.isCastingType())
                break;
            int ALIGN_RANGE = 0x5;
            int dx = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
            int dy = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
            int dir = -1;
            // The alignment tolerance is a gap under 5 on one axis. The facing codes match
            // findDirectionWithin: 0 when the player has the greater y, 2 the smaller y, 1 the
            // greater x and 3 the smaller x.
            if(dx > -ALIGN_RANGE && dx < ALIGN_RANGE)
            {
                if(GameScreen.hero.position[1] > actor.position[1])
                    dir = 0;
                else
                    dir = 2;
            } else
            if(dy > -ALIGN_RANGE && dy < ALIGN_RANGE)
            {
                if(GameScreen.hero.position[0] > actor.position[0])
                    dir = 1;
                else
                    dir = 3;
            }
            if(-1 != dir)
            {
                actor.changeState(39, dir, false, false, false);
                actor.nextAction = 2;
            } else
            if(dx < dy)
            {
                actor.moveToPosition(GameScreen.hero.position[0], actor.position[1]);
                actor.isAligned = false;
            } else
            {
                actor.moveToPosition(actor.position[0], GameScreen.hero.position[1]);
                actor.isAligned = false;
            }
            break;

        case 15:
            if(actor.isCastingType())
                break;
            int k = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
            int l = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
            // The charge fires when either axis gap is between 1 and 24, and a gap of exactly 0
            // does not count. Otherwise the actor keeps its y and moves toward the player's x.
            if(k > 0 && k < 25 || l > 0 && l < 25)
            {
                actor.changeState(40, actor.stats[9], false, false, false);
                actor.isAligned = false;
                actor.nextAction = 2;
            } else
            {
                actor.moveToward(GameScreen.hero.position[0], actor.position[1]);
            }
            break;
        }
    }

    /**
     * Returns the facing code toward the player when it sits inside one of two boxes, else -1. The
     * first box has an x gap under ALIGN_RANGE and a y gap under MELEE_RANGE, and yields 3 or 1 by
     * the player's side in x. The second box swaps the axes and yields 2 or 0 by y, and the first
     * test wins when both hold. Example: player at (120, 50), actor at (100, 60), limits 25 and
     * 25: gaps 20 and 10 pass the first test and give 1.
     */
    public static int findDirectionWithin(Actor actor, int ALIGN_RANGE, int MELEE_RANGE) {

        int j = 0;
        j = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
        int k = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
        if(j < ALIGN_RANGE && k < MELEE_RANGE)
        {
            if(GameScreen.hero.position[0] < actor.position[0])
                j = 3;
            else
                j = 1;
        } else
        if(k < ALIGN_RANGE && j < MELEE_RANGE)
        {
            if(GameScreen.hero.position[1] < actor.position[1])
                j = 2;
            else
                j = 0;
        } else
        {
            j = -1;
        }
        return j;
    }

    /**
     * Fixes the second limit at 25, so callers vary only ALIGN_RANGE.
     */
    public static int findDirection(Actor actor, int ALIGN_RANGE) {
        int MELEE_RANGE = 0x19;
        return findDirectionWithin(actor, ALIGN_RANGE, MELEE_RANGE);
    }

    /**
     * Fills a rectangle with an ARGB color. A fully opaque alpha uses a plain fillRect, a zero
     * alpha draws nothing, and a partial alpha builds a pixel buffer for drawRGB with alpha
     * processing. A non-positive width or height returns at once.
     */
    public static final void drawColorRect(Graphics g, int x, int y, int width, int height, int color)
    {
        if(width <= 0 || height <= 0)
            return;
        if((color & 0xff000000) == 0xff000000)
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else
        if((color & 0xff000000) != 0)
        {
            // The buffer is filled by doubling: each arraycopy copies the filled prefix right
            // after itself, clamped to the array end. For 10 pixels the filled count goes 1, 2, 4,
            // 8, 10, so the fill needs only a few copies instead of one write per pixel.
            int colors[] = new int[width * height];
            colors[0] = color;
            for(int c = 1; c < colors.length;)
            {
                int sl = c;
                if(c + sl > colors.length)
                    sl = colors.length - c;
                System.arraycopy(colors, 0, colors, c, sl);
                c += sl;
            }
            g.drawRGB(colors, 0, width, x, y, width, height, true);
        }
    }

    /**
     * attackTimer is class-wide and rises once per call, so it counts calls from every actor
     * running this method, and a special attack from any one of them resets it for all.
     */
    public static void updateRanged(Actor actor, boolean isNewFrame) {
    
        int i = 0;
        // In state 11 a vertical gap above 80 picks action 34, and 80 or less picks action 35.
        int AIM_RANGE = 80;
        if(actor.currentHp < 0)
            return;
        
        attackTimer++;
        switch(actor.nextAction)
        {
    

        default:
            break;

        case 0:
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
            {
                actor.isAligned = false;
                // Once attackTimer exceeds attackDelay, states are taken from attackStates in
                // turn: attackIndex 0 gives 7, 1 gives 10, 2 gives 12 and 3 gives 7 again. State
                // 12 becomes 11 while GameScreen.lastHit is negative, and attackIndex still
                // advances. Before the delay runs out the actor goes to state 11.
                if(attackTimer > attackDelay)
                {
                    actor.nextAction = attackStates[attackIndex % attackStates.length];
                    attackIndex++;
                    if(GameScreen.lastHit < 0 && actor.nextAction == 12)
                        actor.nextAction = 0xb;
                } else
                {
                    actor.nextAction = 0xb;
                }
            }
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 0xb:
            if(actor.isCastingType())
                break;
            int k = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
            int l = GameScreen.hero.position[0] - actor.position[0];
            // Only the x gap matters here: under 40 the actor attacks, otherwise it keeps its y
            // and moves to the player's x. facing is 2 when the player has the greater x and 0
            // otherwise.
            i = findHorizontalDirection(actor, 40);
            int facing = 0;
            if(l > 0)
                facing = 2;
            else
                facing = 0;
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], actor.position[1]);
                break;
            }
            if(k > AIM_RANGE)
                actor.changeState(34, facing, false, false, false);
            else
                actor.changeState(35, facing, false, false, false);
            actor.isAligned = false;
            actor.nextAction = 2;
            break;

        case 7:
            // Each special resets the shared attackTimer, so the next special from any actor of
            // this kind needs more than attackDelay further calls.
            attackTimer = 0;
            actor.changeState(31, 0, false, false, false);
            actor.nextAction = 2;
            break;

        case 12:
            attackTimer = 0;
            // States 12 and 9 store the player's position, with 10 taken off y, in
            // GameScreen.dragX and dragY before starting their action. attackStates does not list
            // 9, so this method never chooses that state itself.
            GameScreen.dragX = GameScreen.hero.position[0];
            GameScreen.dragY = (short)(GameScreen.hero.position[1] - 10);
            actor.changeState(36, 0, false, false, false);
            actor.nextAction = 2;
            break;

        case 10:
            attackTimer = 0;
            actor.changeState(32, 0, false, false, false);
            actor.nextAction = 2;
            break;

        case 9:
            attackTimer = 0;
            GameScreen.dragX = GameScreen.hero.position[0];
            GameScreen.dragY = (short)(GameScreen.hero.position[1] - 10);
            actor.changeState(33, 0, false, false, false);
            actor.nextAction = 2;
            break;
        }
    }

    public static void updateSentry(Actor actor, boolean isNewFrame)
    {

        if(actor.currentHp < 0)
            return;
      
        int i = 0;
        // j and k are the x and y gaps to the player, taken once before the switch and used by
        // state 1.
        int j = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
        int k = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
        switch(actor.nextAction)
        {
 

        default:
            break;

        case 0:
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
            {
                actor.nextAction = 1;
                // attackToggle is set when nextRandom(100) exceeds 75, and while set it keeps
                // state 1 from switching to state 7. Below half of maxHpCap, each detection with
                // attackPhase left uses one phase and goes to state 13, so attackPhase caps how
                // often action 38 runs this way.
                if(SineTable.nextRandom(100) > 75)
                    actor.attackToggle = true;
                if(actor.currentHp < actor.maxHpCap / 2 && actor.attackPhase > 0)
                {
                    actor.attackPhase--;
                    actor.nextAction = 13;
                }
            }
            break;

        case 1:
            if(actor.isCastingType())
                break;
            // Example with detectRange 100: the limit is 70, so a player 50 across and 30 down
            // (sum 80) sends an actor without attackToggle to state 7. The findDirection check
            // below still runs on the same tick and, when it finds the player, overrides that with
            // a strike and state 2.
            if(j + k > actor.detectRange / 2 + 20 || k > actor.detectRange / 2 + 20)
                if(!actor.attackToggle)
                    actor.nextAction = 7;
            i = findDirection(actor, 25);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                actor.attackToggle = false;
                actor.changeState(24, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 7:
            // Stores the player's current position in GameScreen.dragStart before action 37
            // starts, facing stats[9].
            GameScreen.dragStart[0] = GameScreen.hero.position[0];
            GameScreen.dragStart[1] = GameScreen.hero.position[1];
            actor.changeState(37, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;

        case 13:
            actor.changeState(38, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;

        case 14:
            // Starts action 24 facing 0 without any range test and clears attackToggle.
            i = 0;
            actor.attackToggle = false;
            actor.changeState(24, i, false, false, false);
            actor.nextAction = 2;
            break;
        }
    }

    /**
     * Runs two patterns chosen by stats[5]. Type 36 waits in state 0 until the player is within 25
     * on both axes, then strikes with action 24. On the next new frame it switches to action 49,
     * move type 1 and state 6, which this method does not handle further. Other types go straight
     * to state 2 and then loop between 2 and 3, since their cooldown returns to 2 rather than 0.
     */
    public static void updatePassive(Actor actor, boolean isNewFrame)
    {
       
        if(actor.currentHp < 0)
            return;

        switch(actor.nextAction)
        {

 
        default:
            break;

        case 0:
            if(36 == actor.stats[5])
            {
                if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < 25 && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < 25)
                {
                    actor.changeState(24, actor.stats[9], false, false, false);
                    actor.nextAction = 2;
                }
            } else
            {
                actor.nextAction = 2;
            }
            break;

        case 2:
            if(isNewFrame)
            {
                if(36 == actor.stats[5])
                {
                    actor.nextAction = 6;
                    actor.changeState(49, actor.stats[9], false, false, false);
                    actor.setMoveType(1);
                } else
                {
                    actor.nextAction = 3;
                }
            }
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 2;
            }
            break;

        case 15:
            // State 15 waits until the player is within a quarter of detectRange on both axes,
            // then state 1 starts action 50 and leaves the actor in state 6. Example: detectRange
            // 100 needs both gaps under 25.
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange / 4 && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange / 4)
                actor.nextAction = 1;
            break;

        case 1:
            actor.changeState(50, actor.stats[9], false, false, false);
            actor.nextAction = 6;
            break;
        }
    }

    public static void updateArcher(Actor actor, boolean isNewFrame) {
        int MELEE_RANGE = 0x19;
        int i = 0;
        if(actor.currentHp < 0)
            return;
        switch(actor.nextAction)
        {

        default:
            break;
        case 0:
            if(actor.isCastingType())
                break;
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
            {
                // Inside detection range, type 25 takes state 8 when nextRandom(100) exceeds 20
                // and state 7 otherwise, and every other type takes state 1. Out of range, type 24
                // goes to state 6 to line up from any distance.
                if(SineTable.nextRandom(100) > 20 && actor.stats[5] == 25)
                    actor.nextAction = 8;
                else
                if(actor.stats[5] == 25)
                    actor.nextAction = 7;
                else
                    actor.nextAction = 1;
            } else
            if(actor.stats[5] == 24)
                actor.nextAction = 6;
            break;

        case 1:
            if(actor.isCastingType())
                break;
            i = findDirection(actor, MELEE_RANGE);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                // Type 26 uses action 34 when nextRandom(100) exceeds 50; every other strike here
                // uses action 24.
                if(SineTable.nextRandom(100) > 50 && actor.stats[5] == 26)
                    actor.changeState(34, i, false, false, false);
                else
                    actor.changeState(24, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 8:
            // State 8 acts only while findNearbyEntity finds an on-screen enemy below a fifth of
            // its maxHpCap. It then lowers chargeTimer by one and starts action 53 when
            // nextRandom(100) exceeds 50, or 52 otherwise. With no such enemy it falls back to
            // state 7.
            if(findNearbyEntity() != null)
            {
                actor.nextAction = 2;
                actor.chargeTimer--;
                if(SineTable.nextRandom(100) > 50)
                    actor.changeState(53, 0, false, false, false);
                else
                    actor.changeState(52, 0, false, false, false);
                break;
            } 
            actor.nextAction = 7;
            
            break;

        case 7:
            if(actor.isCastingType())
                break;
            // Both limits are 60, so the player must be within 60 on one axis and under 60 on the
            // other to trigger action 37.
            i = findDirectionWithin(actor, 60, 60);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                actor.changeState(37, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 6:
            // Uses the same alignment test as melee state 14, but it ends in action 51 and steps
            // with moveToward.
            int ALIGN_RANGE = 5;
            int j = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
            int k = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
            i = -1;
            if(j > -ALIGN_RANGE && j < ALIGN_RANGE)
            {
                if(GameScreen.hero.position[1] > actor.position[1])
                    i = 0;
                else
                    i = 2;
            } else
            if(k > -ALIGN_RANGE && k < ALIGN_RANGE)
            {
                if(GameScreen.hero.position[0] > actor.position[0])
                    i = 1;
                else
                    i = 3;
            }
            if(-1 != i)
            {
                actor.changeState(51, i, false, false, false);
                actor.nextAction = 2;
            } else
            if(j < k)
            {
                actor.moveToward(GameScreen.hero.position[0], actor.position[1]);
                actor.isAligned = false;
            } else
            {
                actor.moveToward(actor.position[0], GameScreen.hero.position[1]);
                actor.isAligned = false;
            }
            break;
        }
    }

    public static void updateWatcher(Actor actor, boolean isNewFrame) {
        int i = 0;
        if(actor.currentHp < 0)
            return;
        // Once hit points fall below half of maxHpCap, type 27 sets flagLocked on every tick; this
        // method never clears it.
        if(actor.currentHp < actor.maxHpCap / 2)
            if(actor.stats[5] == 27)
                actor.flagLocked = true;
        switch(actor.nextAction)
        {
 
        default:
            break;

        case 0:
            if(actor.isCastingType())
                break;
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
                actor.nextAction = 1;
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 1:
            if(actor.isCastingType())
                break;
            i = findDirection(actor, 25);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                // The first roll is made for every type but counts only for type 30, which then
                // uses action 40 when it exceeds 40. Otherwise a second roll above 20 gives action
                // 24, and any other roll gives action 34.
                if(SineTable.nextRandom(100) > 40 && actor.stats[5] == 30)
                    actor.changeState(40, i, false, false, false);
                else
                if(SineTable.nextRandom(100) > 20)
                    actor.changeState(24, i, false, false, false);
                else
                    actor.changeState(34, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        }
    }

    public static void updateWanderer(Actor actor, boolean isNewFrame) {
        int i = 0;
        if(actor.currentHp < 0)
            return;
        // wanderTimer rises once per call from any actor and this method never resets it. Once it
        // passes wanderDelay, every detection takes the next entry of wanderStates: 7, 10, 11, 1,
        // then 7 again.
        wanderTimer++;
        switch(actor.nextAction)
        {

 
        default:
            break;

        case 0:
            if(actor.isCastingType())
                break;
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
            {
                actor.isAligned = false;
                if(wanderTimer > wanderDelay)
                {
                    actor.nextAction = wanderStates[wanderIndex % wanderStates.length];
                    wanderIndex++;
                } else
                {
                    actor.nextAction = 1;
                }
            }
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 1:
            if(actor.isCastingType())
                break;
            i = findDirection(actor, 25);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                actor.changeState(24, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 7:
            i = 0;
            // States 7 and 11 differ only in reach and action: 100 on both axes for action 57, and
            // 50 for action 56.
            i = findDirectionWithin(actor, 100, 100);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                actor.changeState(57, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 11:
            i = 0;
            i = findDirectionWithin(actor, 50, 50);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                actor.changeState(56, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 10:
            // State 10 starts action 58 facing stats[9] at once, with no range check.
            actor.changeState(58, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;
        }
    }

    public static void updateSummoner(Actor actor, boolean isNewFrame) {
        int i = 0;
        int j = 0;
        if(actor.currentHp < 0)
            return;
        // While stats[10] is -1 the actor does nothing, and no state or timer changes.
        if(actor.stats[10] == -1)
            return;
        switch(actor.nextAction)
        {

        default:
            break;

        case 0:
            // Each detection pass defaults to state 1, then scans actorsInView for an on-screen
            // actor that canFire within half of detectRange on both axes. A match stores that
            // actor's position, with 40 added to y, in GameScreen.dragEnd and selects state 10.
            // The loop does not stop, so the last match in the list wins.
            actor.isAligned = false;
            actor.nextAction = 1;
            for(j = 0; j < GameScreen.actorsInView.size(); j++)
            {
                Actor enemy = (Actor)GameScreen.actorsInView.elementAt(j);
                if(enemy.inScreen && enemy.canFire() && Math.abs(enemy.position[0] - actor.position[0]) < actor.detectRange / 2 && Math.abs(enemy.position[1] - actor.position[1]) < actor.detectRange / 2)
                {
                    GameScreen.dragEnd[0] = enemy.position[0];
                    GameScreen.dragEnd[1] = (short)(enemy.position[1] + 40);
                    actor.nextAction = 10;
                }
            }
            break;

        case 1:
            // When the player is out of reach, the actor steps toward it and returns to state 0,
            // so the scan repeats every other tick while it approaches.
            i = findDirection(actor, 25);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
                actor.nextAction = 0;
            } else
            {
                actor.changeState(0, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 10:
            byte aby[] = {
                0, 0, 0, 0
            };
            // computeDirections fills aby from the stored dragEnd point; only its first byte is
            // used, as the facing for action 59.
            actor.computeDirections(aby, GameScreen.dragEnd[0], GameScreen.dragEnd[1]);
            actor.changeState(59, aby[0], false, false, false);
            actor.nextAction = 2;
            break;
        }
    }

    public static void updateBoss(Actor actor, boolean isNewFrame) {
        int i = 0;
        if(actor.currentHp < 0)
            return;
        
        // specialTimer counts calls from every actor using this method, and this method never
        // resets it.
        specialTimer++;
        switch(actor.nextAction)
        {

        default:
            break;

        case 0:
            if(actor.isCastingType())
                break;
            if(Math.abs(GameScreen.hero.position[0] - actor.position[0]) < actor.detectRange && Math.abs(GameScreen.hero.position[1] - actor.position[1]) < actor.detectRange)
            {
                actor.isAligned = false;
                // After specialTimer passes specialDelay, stats[2] == 102 cycles specialStates, a
                // non-zero modeFlag forces state 1, and otherwise generalStates is cycled.
                // specialIndex advances in all three cases and serves both tables. Example: index
                // 2 gives 9 from specialStates but 11 from generalStates.
                if(specialTimer > specialDelay)
                {
                    if(actor.stats[2] == 102)
                        actor.nextAction = specialStates[specialIndex % specialStates.length];
                    else
                    if(modeFlag != 0)
                        actor.nextAction = 1;
                    else
                        actor.nextAction = generalStates[specialIndex % generalStates.length];
                    specialIndex++;
                } else
                {
                    actor.nextAction = 1;
                }
            }
            break;

        case 2:
            if(isNewFrame)
                actor.nextAction = 3;
            break;

        case 3:
            actor.powerLevel++;
            if(actor.powerLevel > 10)
            {
                actor.powerLevel = 0;
                actor.nextAction = 0;
            }
            break;

        case 1:
            if(actor.isCastingType())
                break;
            // A reach of 100 on both axes triggers action 64.
            i = findDirectionWithin(actor, 100, 100);
            if(-1 == i)
            {
                i = 0;
                actor.moveToward(GameScreen.hero.position[0], GameScreen.hero.position[1]);
            } else
            {
                actor.changeState(64, i, false, false, false);
                actor.nextAction = 2;
                actor.isAligned = false;
            }
            break;

        case 11:
            // States 11, 7, 10 and 15 start actions 63, 61, 62 and 60 at once, facing stats[9],
            // without a range check.
            actor.changeState(63, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;

        case 7:
            actor.changeState(61, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;

        case 10:
            actor.changeState(62, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;

        case 15:
            actor.changeState(60, actor.stats[9], false, false, false);
            actor.nextAction = 2;
            break;

        case 9:
            // Lines up like melee state 14, then strikes with action 24 instead of 39.
            int ALIGN_RANGE = 5;
            int j = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
            int k = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
            i = -1;
            if(j > -ALIGN_RANGE && j < ALIGN_RANGE)
            {
                if(GameScreen.hero.position[1] > actor.position[1])
                    i = 0;
                else
                    i = 2;
            } else
            if(k > -ALIGN_RANGE && k < ALIGN_RANGE)
            {
                if(GameScreen.hero.position[0] > actor.position[0])
                    i = 1;
                else
                    i = 3;
            }
            if(-1 != i)
            {
                actor.changeState(24, i, false, false, false);
                actor.nextAction = 2;
            } else
            if(j < k)
            {
                actor.moveToward(GameScreen.hero.position[0], actor.position[1]);
                actor.isAligned = false;
            } else
            {
                actor.moveToward(actor.position[0], GameScreen.hero.position[1]);
                actor.isAligned = false;
            }
            break;

        }
    }

    /**
     * Returns the first actor in GameScreen.enemies order that is on screen with currentHp from 0
     * up to, but not including, a fifth of maxHpCap in integer division, or null. Example:
     * maxHpCap 100 accepts 0 to 19, and a maxHpCap below 5 gives a limit of 0 and accepts no
     * actor.
     */
    public static Actor findNearbyEntity() {
        for(int k = 0; k < GameScreen.enemies.size(); k++)
        {
            Actor ent = (Actor)GameScreen.enemies.elementAt(k);
            if(ent.inScreen && ent.currentHp >= 0 && ent.currentHp < ent.maxHpCap / 5)
                return ent;
        }

        return null;
    }

    /**
     * The move mode that actions 52 and 53 leave in stats[12] (Actor.setFacing) as they end. 0 is
     * the plain ground mode every actor starts with; 1 to 4 are the platform modes that
     * GameScreen.checkHazardHit sets and tests.
     */
    public static int getAnchorOffset() {
        return 0;
    }

    /**
     * Tests only the x gap: under ALIGN_RANGE it returns 3 when the player has the smaller x and 1
     * otherwise, else -1.
     */
    public static int findHorizontalDirection(Actor actor, int ALIGN_RANGE) {
        int dY = 0;
        int dX = Math.abs(GameScreen.hero.position[0] - actor.position[0]);
        dY = Math.abs(GameScreen.hero.position[1] - actor.position[1]);
        if(dX < ALIGN_RANGE)
        {
            if(GameScreen.hero.position[0] < actor.position[0])
                dX = 3;
            else
                dX = 1;
        } else
        {
            dX = -1;
        }
        return dX;
    }

    /**
     * Cycle of states updateRanged draws from once attackDelay has passed; attackIndex selects the
     * entry modulo the length.
     */
    protected static byte attackStates[] = {
        7, 10, 12
    };
    /**
     * Shared by every actor running updateRanged; it is incremented per call and reset to 0 by
     * states 7, 9, 10 and 12, and must exceed attackDelay before a special is picked.
     */
    protected static int attackTimer = 0;
    protected static int attackIndex = 0;
    protected static short attackDelay = 100;
    /**
     * Cycle used by updateWanderer once wanderTimer passes wanderDelay; entry 1 sends the actor to
     * its ordinary strike state.
     */
    protected static byte wanderStates[] = {
        7, 10, 11, 1
    };
    protected static int wanderTimer = 0;
    protected static int wanderIndex = 0;
    protected static short wanderDelay = 100;
    /**
     * Boss cycle used when stats[2] is 102; it shares specialIndex with generalStates.
     */
    protected static byte specialStates[] = {
        1, 15, 9
    };
    protected static byte generalStates[] = {
        7, 10, 11, 1, 15, 9
    };
    protected static int specialTimer = 0;
    protected static int specialIndex = 0;
    /**
     * A non-zero modeFlag makes updateBoss choose state 1 instead of a generalStates entry once
     * specialTimer has passed specialDelay; stats[2] 102 takes priority over it.
     */
    protected static int modeFlag = 0;
    protected static short specialDelay = 100;

}
