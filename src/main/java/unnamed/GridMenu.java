/*
 * Draws a scrollable grid of cells and moves a focus cursor across it, passing focus to
 * neighbouring menus at the edges. It has two content modes. When entries is non-empty, it holds
 * (type byte, Drawable) pairs that are drawn one per cell. When entries is empty, the items vector
 * of Unit objects is drawn as fixed 22x21 icon tiles with a price tooltip. setGrid must run before
 * draw or any move call, because it allocates cellEnabled and computes cell steps, and any
 * addEntry calls must come before it so empty cells get disabled. Focus is handed over by calling
 * deactivate on this menu and restoreCursor on the target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Drawable so one menu can itself be stored as an entry in another menu; getType
 * reports it as type 4.
 */
public class GridMenu implements Drawable
{
    //Measurement and positioning          
    public int originX,originY, areaWidth, areaHeight;
    /**
     * Written by the constructor and setBounds only; no method shown here reads them.
     */
    public int curX,curY, curWidth, curHeight;
        
    //Properties    
    public int drawFlags;    
            
    //Icon data
    public short iconX, iconY;
    /**
     * Set only through setIconData; draw does not read the icon fields.
     */
    public int iconIndex, iconFrame;
    public short iconWidth, iconHeight;
        
    //Sprite rendering
    public short spriteX , spriteY;
    /**
     * Used by draw when drawFlags bit 2 is set. Bit 8 reuses spriteCell, spritePart and
     * spriteAnchor but draws chunk 48 at the screen centre.
     */
    public int   spriteAnchor;
    public byte  spriteIndex, spriteCell, spritePart;
    
    //Type identifiers
    private int menuId;
    /**
     * Written by setArrows. arrowSprite picks the uiChunks sheet and arrowCell the cell drawn for
     * every arrow.
     */
    public byte  directionMask, arrowSprite, arrowCell;
    /**
     * Stays null until setArrows runs, and draw skips all arrows while it is null.
     */
    public     int[][] arrowSlots;    
    
    //Grid configuration
    public int   gridRows, gridCols;
    /**
     * Pixel pitch between entry cells, computed by setGrid from the area size, visible count and
     * padding.
     */
    public short cellStepX, cellStepY;
    public int   paddingX, paddingY;
    /**
     * Number of cells shown at once, clamped by setGrid to between 1 and the grid size.
     */
    public int   viewRows, viewCols;
    /**
     * Absolute grid position of the cursor, not relative to the view.
     */
    public int   cursorRow, cursorCol;
    /**
     * Top-left visible cell. The view covers rows scrollRow..scrollRow+viewRows-1, and the same
     * for columns.
     */
    public int   scrollRow, scrollCol;
    
    //Navigation and selection
    public Vector items,entries, overlays;
    /**
     * Allocated by setGrid at the grid size; not otherwise read here.
     */
    public byte[][] cellData;
    /**
     * Indexed [row][col] in absolute grid cells; disabled cells are skipped by drawing and by the
     * move scans.
     */
    public boolean[][] cellEnabled;
    /**
     * Slots are up, down, left, right and select; a null slot means no hand-off in that direction.
     */
    public GridMenu[] neighbors;
    public boolean focused,highlightFirst;
    /**
     * Read by restoreCursor as {cursorRow, cursorCol, scrollRow, scrollCol}; this class never
     * writes it.
     */
    byte[] savedCursor;
        
    /**
     * dirty turns on the scroll bar, placeEntries moves type-3 entries into their cells, and
     * loopable enables the bonus tooltip and stops draw from returning early at the end of
     * entries.
     */
    public boolean dirty, visible, placeEntries, loopable;   
    /**
     * Static, so one value is shared by every menu. It picks panel 3's items instead of the hero's
     * items as the source of the bonus tooltip.
     */
    public static boolean useSecondaryList=false;
    /**
     * When set with focus, draw shows a tier tooltip and keeps drawing past the last entry, as
     * loopable does.
     */
    public boolean showGradeInfo;
    /**
     * Suppresses the count numbers on kind 6 and 7 item tiles.
     */
    public boolean hideLabels=false;
  //constructor
    public GridMenu(int x, int y, int width, int height, byte flags, int menuId, boolean active)
    {   
        // Cursor and scroll fields keep their default 0, so a new menu starts at the top-left
        // cell.
        visible = true;
        loopable=false;
        originX = x;
        originY = y;
        areaWidth = width;
        areaHeight = height;
        curX = x;
        curY = y;
        curWidth = width;
        curHeight = height;
        this.menuId = menuId;
        focused = active;
        // The flags argument becomes the drawFlags bit set (1 black fill, 2 sprite, 4 overlays, 8
        // centred sprite 48). The spriteIndex field is set only by setSpriteData.
        drawFlags = flags;
        entries = new Vector();
        overlays = new Vector();
        // Five slots, matching the argument order of setNeighbors.
        neighbors = new GridMenu[5];
        // Defaults to true, so an unfocused menu still makes its cursor entry blink until
        // setHighlightFirst(false) is called.
        highlightFirst=true;
    }
    
    /**
     * Updates only the cur fields; origin and area, which drawing uses, stay as constructed.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        curX = x;
        curY = y;
        curWidth = width;
        curHeight = height;
    }

    /**
     * Only ever sets the flag; nothing in this class clears it, so the scroll bar stays on once
     * set.
     */
    public void setDirty() 
    {
        dirty = true;
    }

    /**
     * Once set, every draw repositions type-3 entries to their cell coordinates.
     */
    public void enableEntryPlacement()
    {
        placeEntries = true;
    }
    
    /**
     * Any argument may be null to keep focus in this menu at that edge or on confirm.
     */
    public void setNeighbors(GridMenu up, GridMenu down, GridMenu left, GridMenu right, GridMenu select)
    {
        neighbors[0] = up;
        neighbors[1] = down;
        neighbors[2] = left;
        neighbors[3] = right;
        neighbors[4] = select;
    }
    
    /**
     * Ignored while entries has content, because entries-mode drawing never reads items.
     */
    public void setItems(Vector items)
    {
        if (entries.size()==0)
           this.items=items;
    }
    
    /**
     * Coordinates and sizes are narrowed to short, so values outside -32768..32767 wrap.
     */
    public void setIconData(int x, int y, int width, int height, int index, int frame)
    {
        iconX = (short)x;
        iconY = (short)y;
        iconWidth = (short)width;
        iconHeight = (short)height;
        iconIndex = index;
        iconFrame = frame;
    }
    
    public void setSpriteData(int x, int y, int index, int cell, int part, int anchor)
    {
        spriteX = (short)x;
        spriteY = (short)y;
        // Byte casts wrap: a cell of 200 is stored as -56.
        spriteIndex = (byte)index;
        spriteCell = (byte)cell;
        spritePart = (byte)part;
        spriteAnchor = anchor;
    }
    
    /**
     * Call this after the constructor and after any addEntry calls. It rebuilds cellData and
     * cellEnabled and overwrites any earlier enable state.
     */
    public void setGrid(int rows, int cols, int visibleRows, int visibleCols, int padX, int padY)
   {
        gridRows = rows;
        gridCols = cols;
        
        viewRows = visibleRows;
        viewCols = visibleCols;
        // The view is clamped to the grid; a requested 5 visible rows on a 3-row grid becomes 3.
        if(viewRows > gridRows)
            viewRows = gridRows;
        if(viewCols > gridCols)
            viewCols = gridCols;
        // Forcing at least one visible cell also keeps the step divisions below from dividing by
        // zero.
        if(viewRows <= 0)
            viewRows = 1;
        if(viewCols <= 0)
            viewCols = 1;

        paddingX = padX;
        paddingY = padY;
        // Ceiling division minus padding. With areaWidth 100, viewCols 3 and padX 4: 100/3 is 33
        // with a remainder, so the step is 34 - 4 = 30.
        cellStepX  = (short)(areaWidth % viewCols == 0 ? areaWidth / viewCols : areaWidth / viewCols + 1);
        cellStepY  = (short)(areaHeight % viewRows == 0 ? areaHeight / viewRows : areaHeight / viewRows + 1);
        cellStepX -= paddingX;
        cellStepY -= paddingY;

        // Both arrays are replaced, so any per-cell flags set before this call are lost.
        cellData = new byte[gridRows][gridCols];
        cellEnabled = new boolean[rows][cols];
        // With no entries every cell stays enabled. With entries, only cells that have a (type,
        // Drawable) pair are enabled: with 5 entries (10 elements) in 3 columns, cell (1,2) has
        // index 5, 5*2+1 = 11 > 9, so it is disabled.
        for(int i = 0; i < cellEnabled.length; i++)
        {
           for(int j = 0; j < cellEnabled[i].length; j++)
           {
               cellEnabled[i][j] = true;
               if(entries.size()!=0)
               {                        
                  if(cellIndex(i, j) * 2 + 1 > entries.size() - 1)
                   cellEnabled[i][j] = false;
               }
           }
       }                
   }    
    
    /**
     * Adds two elements per call, type first, and the type is read once here. A Drawable whose
     * type changes later keeps its old type.
     */
    public void addEntry(Drawable d)
    {  
        entries.addElement(new Byte(d.getType()));
        entries.addElement(d);            
    }
    
    /**
     * Leaves cellEnabled unchanged, so call setGrid again if the set of enabled cells should
     * follow the new entries.
     */
    public void clearEntries()
    {
        entries.removeAllElements();        
    }
    
    /**
     * The top, bottom, left and right arrays are read at indices 0..2 as {x, y, anchor}, so they
     * need at least three elements. A null array leaves that enabled slot at position 0,0 with
     * anchor 0.
     */
    public void setArrows(byte mask, byte sprite, byte cell, int[] top, int[] bottom, int[] left, int[] right)
    {
        directionMask = mask;
        arrowSprite = sprite;
        arrowCell = cell;
        // Each row is {direction, x, y, drawCell anchor}. -1 in column 0 hides that
        // arrow.
        arrowSlots = new int[][]{{-1, 0,0,0},{-1, 0,0,0},{-1, 0,0,0},{-1, 0,0,0}};
 
        
        for(int i  = 0; i < 4; i++)
        {
            // Slot i is used when bit i of the mask is set. A mask of 1 enables slot 0 only, and a
            // mask of 3 enables slots 0 and 1.
            if((directionMask & (1 << i)) != 0)
            {
                // Stores the direction number 1..4; draw only tests this column against -1.
                arrowSlots[i][0] = i + 1;
                if(i == 0 && top != null)
                for(int j = 0; j < 3; j++)
                    arrowSlots[i][j + 1] = top[j];
                if(i ==1 && bottom != null)
                for(int j = 0; j < 3; j++)
                    arrowSlots[i][j + 1] = bottom[j];
                if(i == 2 && left != null)
                for(int j = 0; j < 3; j++)
                    arrowSlots[i][j + 1] = left[j];
                if(i == 3 && right != null)
                for(int j = 0; j < 3; j++)
                    arrowSlots[i][j + 1] = right[j];                
            }
            else
            {
                 // A slot whose mask bit is clear is filled with -1 throughout, so draw never
                 // shows it.
                 for(int j = 0; j < 4; j++)
                     arrowSlots[i][j] = -1;
            }
        }
    }
        
    /**
     * Paints in a fixed order: background, scroll bar, centred sprite, sprite, overlays, then
     * cells and tooltips, then scroll arrows. Nothing is drawn when visible is false.
     */
    public void draw(Graphics g)
    {
        if(!visible)
            return;
        if((drawFlags & 1) != 0)//draw background
        {
            g.setColor(0x000000);
            // The fill uses a fixed 240x320 area, not GameCanvas's screen size.
            g.fillRect(0, 0, 240, 320);
        }
        // The scroll bar goes on after the background fill (drawFlags bit 1), which would cover it.
        if(dirty)
            drawScrollBar(g, originX + areaWidth, originY, 5, areaHeight - 9, cursorRow, gridRows, 0xb2763a);
        // The shifts halve the screen size, so on a 240x320 screen the sprite is drawn at 120,160.
        if((drawFlags & 8) != 0)//draw background sprite
            ResourceLoader.uiChunks[48].drawCell(g, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, spriteCell, spritePart, spriteAnchor);
        if((drawFlags & 2) != 0)//draw sprite
            ResourceLoader.uiChunks[spriteIndex].drawCell(g, spriteX, spriteY, spriteCell, spritePart, spriteAnchor);        
        if((drawFlags & 4) != 0) //draw overlay
        {
            // Walks overlays two elements at a time and draws only the Sprite in each pair.
            int length = overlays.size();
            if(length != 0)
            {
                for(int i = 0; i < length; i+=2)
                   ((Sprite)overlays.elementAt(i + 1)).draw(g);
            }        
        }
        
        // Entries mode; item mode is the else branch.
        if(entries.size() != 0)//draw widgets
        {                            
            // i and j count visible cells from the view's corner and place each Drawable. row and
            // col are absolute grid cells used for indexing.
            for(int i = 0, row = scrollRow; row < scrollRow + viewRows; row++, i++)
            {
                for(int j = 0, col = scrollCol; col < scrollCol + viewCols; col++, j++)
                {
                  try{
                    // When a visible cell has no entry pair, a non-looping menu without grade info
                    // returns from draw, which also skips the tooltips and scroll arrows.
                    // Otherwise only this row's remaining cells are skipped. Example: with 3
                    // columns and 4 entries, cell (1,1) has index 4, and 9 > 7 ends the walk.
                    int index = cellIndex(row, col);
                    if(index * 2 + 1 > entries.size() - 1)
                    {
                        if(!loopable&&!showGradeInfo)
                            return;
                        break;                    
                    }
                    // Disabled cells draw nothing.
                    if(!cellEnabled[row][col])
                    {
                        index++;
                    }
                    else
                    {
                        // The Drawable sits just after its type byte, at 2*index+1.
                        Drawable d = (Drawable)entries.elementAt(index * 2 + 1);
                        
                        // The stored Byte is auto-unboxed to compare its type code.
                        byte type = (Byte)entries.elementAt(index * 2);
                        
                        if(3 == type)
                        {
                          // Type 3 entries are Scene2 and are moved to their cell only while
                          // placeEntries is set.
                          if(placeEntries)
                             ((Scene2)d).setPosition(originX + (j * cellStepX), originY + (i * cellStepY));
                        //draw selected box
                        if(row==cursorRow&&col==cursorCol&&focused)
                            {
                            if(3 == type)
                              ((Scene2)d).blinking=true;                         
                            }
                        else if(!focused&&row==cursorRow&&col==cursorCol)
                            {
                               if(highlightFirst)
                                  ((Scene2)d).blinking=true;   
                               else ((Scene2)d).blinking=false; 
                            }
                        else
                            {
                              ((Scene2)d).blinking=false;                               
                            }                        
                        }
                        if(type==7&&this.menuId==5)
                        {
                        }
                         // Every enabled entry is drawn, whatever its type; only type 3 gets
                         // positioning and blink handling.
                         d.draw(g);
                        index+=1;                        
                    }
                  }
                  catch(java.lang.Exception e)
                  {
                      e.printStackTrace();
                      return;
                  }
                }
            }

            // Bonus tooltip: it describes the bonus in the selected slot of a Unit, using the
            // Unit's targets, cooldowns and links arrays indexed by this menu's selected cell.
            if(loopable&&focused)
            {
              String[] bonusLabels={"thể lực +",
                              "sức mạnh +",
                              "nhanh nhẹn +","》HP+",
                              "Tấn công +","Giáp+",
                              "Bash+","chí mạng +"};
              Unit u = null;
              // The Unit comes from the selected row of panel 3 or from the hero's items at
              // ScreenManager.selectedSlot, depending on the shared static flag.
              if(useSecondaryList)
              {
                u = (Unit)ScreenManager.getPanel(3).items.elementAt(ScreenManager.getPanel(3).getSelectedIndex());
              }
              else
              {
            	  u = (Unit)GameScreen.hero.items.elementAt(ScreenManager.selectedSlot);
              }
        
                // A cooldowns value of -1 means the selected slot has no label. Any other value
                // targets indexes bonusLabels, so it must be in 0..7.
                if(u.cooldowns[getSelectedIndex()]!=-1)
                {
                // The first line joins the bonus label with the cooldowns value; the second line
                // joins the links value with a fixed suffix.
                String description=bonusLabels[u.targets[getSelectedIndex()]]+u.cooldowns[getSelectedIndex()];
                String description1=""+u.links[getSelectedIndex()]+
                    "lớp đá quý";
                // Anchored to the cursor column with a pitch of cellStepX+paddingX-20. Example:
                // with paddingX 4, cellStepX 30 and the cursor two columns into the view, x =
                // originX + 4 + 2*14 + 25 = originX + 57.
                int x=originX+paddingX+(cursorCol-scrollCol)*(cellStepX+paddingX-20)+25;
                int width=Math.max(g.getFont().stringWidth(description1), g.getFont().stringWidth(description));
                int tooltipHeight=g.getFont().getHeight()*2+2;
                // A box that would pass within 10 px of the right screen edge is shifted left by
                // its width, less one cell step, plus 10.
                if(x+width>(GameCanvas.screenWidth-10))
                {
                    x=x-width+cellStepX-10;
                }
            // The box sits one cell step below the cursor row's top. The two text lines are one
            // font height plus 1 apart.
            Scene.drawRoundedBox(g, x, originY+cellStepY+(cursorRow-scrollRow)*(cellStepY+paddingY), 
                    1, 0xab4525, 0x9fc7d0, width+6, tooltipHeight, 5, 5);
            g.drawString(description, x+3,originY+cellStepY+(cursorRow-scrollRow)*(cellStepY+paddingY), 0);
            g.drawString(description1, x+3, originY+cellStepY+g.getFont().getHeight()+1+(cursorRow-scrollRow)*(cellStepY+paddingY), 0);    
            }
            }

            // Tier tooltip. tierLevels is indexed through ScreenManager.groupStart, while
            // levelLabels uses the local {0, 9, 15} table for the same group.
            if (showGradeInfo && focused)
            {
                int[] groupStart = new int[]{0, 9, 15};
                int index = ScreenManager.selectedEntry + ScreenManager.groupStart[ScreenManager.group];
                 String description=
                "cấp"+GameScreen.hero.tierLevels[index];
            
                String description1 = GameScreen.hero.levelLabels[ScreenManager.selectedEntry + groupStart[ScreenManager.group]];
                
                int x=originX+paddingX+(cursorCol-scrollCol)*(cellStepX+paddingX-20)+25;
                // Unlike the bonus tooltip, y adds a fixed 10 px below the first cell step.
                int y=originY+cellStepY+10;
                int width=Math.max(g.getFont().stringWidth(description1), g.getFont().stringWidth(description));
                int tooltipHeight=g.getFont().getHeight()*2+2;
                if(x+width>(GameCanvas.screenWidth-5))
                {
                    x=x-width+cellStepX-15;
                }
            Scene.drawRoundedBox(g, x, y+(cursorRow-scrollRow)*(cellStepY+paddingY), 
                    1, 0xab4525, 0x9fc7d0, width+6, tooltipHeight, 5, 5);
            g.drawString(description, x+3,y+(cursorRow-scrollRow)*(cellStepY+paddingY), 0);
            g.drawString(description1, x+3, y+g.getFont().getHeight()+1+(cursorRow-scrollRow)*(cellStepY+paddingY), 0);
            }
        }
        else
        {
            // cursorIndex is the cursor's item index with gridCols as stride, as in the cell loop
            // below (index = row*gridCols + col).
            int cursorIndex = cellIndex(cursorRow, cursorCol);
            String description="";
            short price=0;
            String description1 = "";
              // Item mode ignores cellStepX and cellStepY and lays tiles out on a fixed 22x21
              // pixel pitch from the origin.
              for(int i = 0; i < viewRows; i++)
                {
                    for(int j = 0; j < viewCols; j++)
                    {
                        // In item mode cellEnabled is usually all true, because setItems only
                        // takes effect while entries is empty.
                        if (cellEnabled[i + scrollRow][j + scrollCol])
                        {
                            short framePart = 0;
                            short iconPart = 0;
                            int index = (i + scrollRow) * gridCols + j + scrollCol;
                    // Cells past the end of items fall through to the else branch and draw only an
                    // empty frame.
                    if ((i + scrollRow) * gridCols + j + scrollCol < items.size())
                    {
                        // stats[1] selects the item kind: 0-5 use values[15]/[13], 6 uses
                        // values[0], 7 uses values[3], 8 uses values[8] - 1. Any other kind keeps
                        // framePart and iconPart at 0.
                        switch (((Unit)(items.elementAt(index))).stats[1])
                        {
                            case 7:
                            {
                                // Kinds 6, 7 and 8 use frame part -1 instead of a per-item frame
                                // value.
                                framePart = -1;
                                iconPart = ((Unit)(items.elementAt(index))).values[3];
                                description1 = ((Unit)(items.elementAt(index))).texts[0];
                            }
                            break;
                            case 6:
                            {
                               framePart = -1;
                               iconPart = ((Unit)(items.elementAt(index))).values[0];
                               description1 = ((Unit)(items.elementAt(index))).texts[0];
                            }
                            break;
                            case 8:
                            {
                                framePart = -1;
                                // The icon part is one less than values[8], so a value of 3
                                // selects part 2.
                                iconPart = (short)(((Unit)(items.elementAt(index))).values[8] - 1);
                                description1 = "" + ((Unit)(items.elementAt(index))).values[8] + "lớp đá quý";
                            }
                            break;                      
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            {
                                framePart = ((Unit)(items.elementAt(index))).values[15];
                                iconPart = ((Unit)(items.elementAt(index))).values[13];
                                description1 = ((Unit)(items.elementAt(index))).texts[0];
                            }
                            break;
                        }
                      
                        // Each tile is layered: a base frame (cell 11, part 4), a second frame
                        // part chosen by kind, then the item icon from chunk 56, offset 10 px,
                        // with the kind as its cell.
                        ResourceLoader.uiChunks[48].drawCell(g, originX + (j * 22), originY + (i * 21), 11, 4, 20);	
                        ResourceLoader.uiChunks[48].drawCell(g,originX + (j * 22), originY + (i * 21), 11, framePart, 20);					
                        ResourceLoader.uiChunks[56].drawCell(g, originX+10 + (j * 22), originY+10 + (i * 21), ((Unit)(items.elementAt(index))).stats[1], iconPart, 20);
                        if(!hideLabels)
                        {
                         // Only kinds 6 and 7 show a count. It is read from bonusList at the
                         // same index as the item, so both vectors must stay aligned.
                         if ((((Unit)(items.elementAt((i + scrollRow) * gridCols + j + scrollCol))) ).stats[1] == 7 
                            || (((Unit)(items.elementAt((i + scrollRow) * gridCols + j + scrollCol))) ).stats[1] == 6)	
                        {
                            // The number shown is the first element of the matching bonusList
                            // array. It is drawn right-aligned 22 px from the tile's left edge.
                            int[] array = ((int[])GameScreen.hero.bonusList.elementAt((i + scrollRow) * gridCols + j + scrollCol));
                            String numStr = "" + array[0];                               
                              Scene2.drawNumber(g, (short)54, (short)3, numStr,
                              (short)(originX+10+(j * 22)+12), (short)(originY+10+(i * 21)),
                              (short)0, (short)0, (short)5,(short)0, (short)0, Graphics.RIGHT|Graphics.TOP);                                     
                        }  
                        }

                    }
                    else
                    {
                        ResourceLoader.uiChunks[48].drawCell(g, originX + j * 22, originY + i * 21, 11, 4, 20);
                    }
}
}}
           
            // The tooltip appears only when the cursor is on an existing item and this menu has
            // focus.
            if(cursorIndex < items.size()&&focused)
            {
                String description2=null;
                int width=0,tooltipHeight=0;
                int cooldown=0;
            // The item kind chooses the name line and the base price; only kinds 0-5 add the extra
            // line held in description2.
            switch(((Unit)(items.elementAt(cursorIndex))).stats[1])
            {
                case 7:
                {
                    cooldown=((Unit)(items.elementAt(cursorIndex))).values[3];
                    description1 =((Unit)(items.elementAt(cursorIndex))).texts[0];
                    price=((Unit)(items.elementAt(cursorIndex))).values[4];
                }
                break;
                case 6:
                {
                    cooldown=((Unit)(items.elementAt(cursorIndex))).values[0];
                    description1 =((Unit)(items.elementAt(cursorIndex))).texts[0];
                    // Kind 6 items use a fixed base price of 50.
                    price=50;
                }
                break;
                case 8:
                {
                   
                    cooldown=((Unit)(items.elementAt(cursorIndex))).values[8];
                    // A kind 8 item with stats[0] equal to 10 gets a fixed label and a base price
                    // of 500; the others are priced by getLevelCost of values[8].
                    if(((Unit)(items.elementAt(cursorIndex))).stats[0]==10)
                    {
                        description1 ="đá may mắn";
                        price=500;
                    }
                    else 
                    {
                        description1 = ""+((Unit)(items.elementAt(cursorIndex))).values[8]+
                    "lớp đá quý";
                        // The cost is narrowed to short, so a value above 32767 wraps.
                        price=(short)GameScreen.getLevelCost(((Unit)(items.elementAt(cursorIndex))).values[8]);
                    }
                }
                break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                {
                        // The extra line combines values[2] with the number of slots, taken as the
                        // length of cooldowns.
                        description2 ="cấp:"+((Unit)(items.elementAt(cursorIndex))).values[2]+""
                                +"Số lỗ:"+((Unit)(items.elementAt(cursorIndex))).cooldowns.length;                        
                    cooldown=((Unit)(items.elementAt(cursorIndex))).values[15];                                   
                    short row = ((Unit)(items.elementAt(cursorIndex))).values[13];                    
                    description1 =((Unit)(items.elementAt(cursorIndex))).texts[0];
                    price=((Unit)(items.elementAt(cursorIndex))).values[11];
                }
                break;
                }
           
           // With inventoryMode set, the buy price is price*10 (kind 8 shows price unscaled).
           // Otherwise the sell price is price*10/50, so a base of 50 sells for 10, and kind 8
           // sells for values[8]*5.
           if(ScreenManager.inventoryMode)
               if(((Unit)(items.elementAt(cursorIndex))).stats[1]!=8)
                    description="giá:"+price*10;           
                else
                    description="giá:"+price;
            else
                if(((Unit)(items.elementAt(cursorIndex))).stats[1]!=8)
                    description="giá bán:"+price*10/50;                
                else
                    description="giá bán:"+((Unit)(items.elementAt(cursorIndex))).values[8]*5;
                // The horizontal pitch uses cellStepX+paddingX, but the vertical pitch is a fixed
                // 20 plus paddingY.
                int xt=originX+paddingX+(cursorCol-scrollCol)*(cellStepX+paddingX)-2;
                int y=originY+cellStepY+(cursorRow-scrollRow)*(20+paddingY);
                width=Math.max(g.getFont().stringWidth(description1), g.getFont().stringWidth(description));
                tooltipHeight=g.getFont().getHeight()*2;
                // Screens 1 and 5 drop the price line: the box is sized for the name alone, or for
                // the name and the extra line when one exists.
                if(ScreenManager.screenId==1||ScreenManager.screenId==5)                
                {
                    if(description2==null)
                    {
                      width=g.getFont().stringWidth(description1);//one line
                      tooltipHeight=g.getFont().getHeight();
                    }
                    else
                    {
                        width=Math.max(g.getFont().stringWidth(description1), g.getFont().stringWidth(description2));                
                        tooltipHeight=g.getFont().getHeight()*2;
                    }
                }
            // A box reaching within 10 px of the right screen edge is moved to the left of its
            // anchor by its width plus 10.
            if(xt+width>(GameCanvas.screenWidth-10))
                {
                    xt=xt-width-10;
                }  
            
            Scene.drawRoundedBox(g, xt, y, 
                    1, 0xab4525, 0x9fc7d0, width+6, tooltipHeight, 5, 5);
            g.drawString(description1, xt+3,y, 0);
            // The price goes on the second line except on screens 1 and 5.
            if(!(ScreenManager.screenId==1||ScreenManager.screenId==5))
               g.drawString(description, xt+3, y+g.getFont().getHeight(), 0);
            
            // The extra line is red when the item's values[2] exceeds the hero's levelTier,
            // otherwise 0x6e1d. It is not drawn on screen 7.
            if(description2!=null&&ScreenManager.screenId!=7)
            {
                if(((Unit)(items.elementAt(cursorIndex))).values[2]>GameScreen.hero.levelTier)
                    g.setColor(0xff0000);
                else g.setColor(0x6e1d);
              g.drawString(description2, xt+3, y+g.getFont().getHeight(), 0);
            }
            }
            // The cursor marker from chunk 52 is centred on the cursor tile, 11 px in from its
            // corner.
            if(focused)
            ResourceLoader.uiChunks[52].drawCell(g, originX + (cursorCol - scrollCol) * 22 + 11, originY + (cursorRow - scrollRow) * 21 + 11, 0, 0, 20);
        }
        // Each arrow shows only when more content lies that way. For example, with gridRows 5,
        // viewRows 3 and scrollRow 2, 2+3 is not below 5, so the down arrow is hidden. The part
        // index 0..3 selects the arrow's direction.
        if (arrowSlots != null)
        {
            //draw up arrow
                if(scrollRow > 0 && arrowSlots[0][0] != -1)
                ResourceLoader.uiChunks[arrowSprite].drawCell(g, arrowSlots[0][1], arrowSlots[0][2], arrowCell ,0, arrowSlots[0][3]);         
            //draw down arrow
                if(scrollRow + viewRows < gridRows && arrowSlots[1][0] != -1)
                ResourceLoader.uiChunks[arrowSprite].drawCell(g, arrowSlots[1][1], arrowSlots[1][2], arrowCell, 1, arrowSlots[1][3]);
             //draw left arrow
                if(scrollCol > 0 && arrowSlots[2][0] != -1)
                ResourceLoader.uiChunks[arrowSprite].drawCell(g, arrowSlots[2][1], arrowSlots[2][2], arrowCell, 2,arrowSlots[2][3]);          
             //draw right arrow
                if(scrollCol + viewCols < gridCols && arrowSlots[3][0] != -1)
                     ResourceLoader.uiChunks[arrowSprite].drawCell(g, arrowSlots[3][1], arrowSlots[3][2], arrowCell, 3,arrowSlots[3][3]);                                 	

        }
    }
       
     /**
      * Walks the visible cells the same way draw does and calls isActive on each enabled type-3
      * entry, ignoring the results; every path here returns false.
      */
     public boolean isActive()
    {
         if (entries.size() != 0)
        {
           for(int i = 0, row = scrollRow; row < scrollRow + viewRows; row++, i++)
            {
                for(int j = 0, col = scrollCol; col < scrollCol + viewCols; col++, j++)
                {
                    int index = cellIndex(row, col);
                    if (index * 2 + 1 > entries.size() - 1)
                    {
                        if (!loopable && !showGradeInfo)
                        {
                            return false;
                        }
                        break;
                    }
                    else if (!cellEnabled[row][col])
                    {
                        index++;
                    }
                    else
                    {
                        Drawable d = (Drawable)entries.elementAt(index * 2 + 1);
                        byte type = ((Byte)entries.elementAt(index * 2)).byteValue();
                        if (3 == type)
                        {
                            if (((Scene2)d).focused)
                            {
                                int[] inputBounds = {
                                    ((Scene2)d).originX,
                                    ((Scene2)d).originY,
                                    ((Scene2)d).width,
                                    ((Scene2)d).height
                                };
                            }
                            d.isActive();
                        }
                    }                    
                }
            }
            
        }    
        return false;
         
     }
       
    public int getMenuId()
    {
        return menuId;
    }

    /**
     * Row-major index with gridCols as stride: row 2, column 1 in a 4-column grid gives 9.
     */
    public int cellIndex(int r, int c)
    {
        return (r * gridCols + c);
    }
    
    /**
     * Scans upward past disabled cells. Returning true means the scan ran out at row 0, with focus
     * passed up when an up neighbour exists. A normal move, or a hand-off from the top row,
     * returns false.
     */
    public boolean moveUp()
    {
        if(!focused)
            return false;
        if(cursorRow > 0)
        {
            int i = cursorRow;
            // Example: from row 3 with row 2 disabled and row 1 enabled, the scan stops at 1 and
            // the cursor jumps there.
            while(!cellEnabled[--i][cursorCol])
                if(i <= 0)
                {
                    if(neighbors[0] != null)
                    {
                        deactivate();
                        neighbors[0].restoreCursor();
                    }
                    return true;
                }
            // When the cursor was on the top visible row, the view scrolls up by exactly one row,
            // even if the cursor jumps several.
            if(cursorRow == scrollRow)
                scrollRow--;
            cursorRow = i;
        }
        else
        if(neighbors[0] != null)
        {
            deactivate();
            neighbors[0].restoreCursor();
        }
        return false;
    }

    /**
     * Scans downward past disabled cells. Reaching the last visible row while disabled hands focus
     * down and returns true; reaching the last grid row returns true without moving.
     */
    public boolean moveDown()
    {
        if(!focused)
            return false;
        if(cursorRow < gridRows - 1)
        {
            int i = cursorRow;
            while(!cellEnabled[++i][cursorCol])
                if(i - scrollRow == viewRows - 1)
                {
                    if(neighbors[1] != null)
                    {
                        deactivate();
                        neighbors[1].restoreCursor();
                    }
                    return true;
                } 
                else
                if(i >= cellEnabled.length - 1)
                    return true;

            // When the cursor was on the bottom visible row, the view scrolls down by one row.
            if(cursorRow - scrollRow == viewRows - 1)
                scrollRow++;
            cursorRow = i;
        }
        else
        if(neighbors[1] != null)
        {
            deactivate();
            neighbors[1].restoreCursor();
        }
        return false;
    }

     /**
      * Mirror of moveUp for columns, using neighbors[2] for the hand-off.
      */
     public boolean moveLeft()
    {
        if(!focused)
            return false;
        if(cursorCol > 0)
        {
            int i = cursorCol;
            while(!cellEnabled[cursorRow][--i])
                if(i <= 0)
                {
                    if(neighbors[2] != null)
                    {
                        deactivate();
                        neighbors[2].restoreCursor();
                    }
                    return true;
                }
            if(cursorCol == scrollCol)
                scrollCol--;
            cursorCol = i;
        }
        else
        if(neighbors[2] != null)
        {
            deactivate();
            neighbors[2].restoreCursor();
        }
        return false;
    }
    
    public boolean moveRight()
    {
        if(!focused)
            return false;
        if(cursorCol < gridCols - 1)
        {
            int i = cursorCol;
            // The scan stops at the last visible column, handing focus to the right neighbor, or
            // at the last grid column, keeping focus. Either way it returns true without moving.
            while(!cellEnabled[cursorRow][++i])
                if(i - scrollCol == viewCols - 1)
                {
                    if(neighbors[3] != null)
                    {
                        deactivate();
                        neighbors[3].restoreCursor();
                    }
                    return true;
                }
                else
                if(i >= cellEnabled[cursorRow].length - 1)
                    return true;

            // When the cursor was on the last visible column, the view scrolls right by one.
            if(cursorCol - scrollCol == viewCols - 1)
                scrollCol++;
            cursorCol = i;
        }
        else
        if(neighbors[3] != null)
        {
            deactivate();
            neighbors[3].restoreCursor();
        }
        return false;
    }

    /**
     * Returns -1 when unfocused. Otherwise it returns the cursor's cell index even after handing
     * focus to the select neighbour, and prints that index to standard output.
     */
    public int confirmSelection()
    {
        if(!focused)
            return -1;
        if(neighbors[4] != null)
        {
            deactivate();
            neighbors[4].restoreCursor();
        }
        System.out.println("componentId:"+cellIndex(cursorRow, cursorCol));
        return cellIndex(cursorRow, cursorCol);
    }

    /**
     * Unlike confirmSelection, this does not check focus.
     */
    public int getSelectedIndex()
    {
        return cellIndex(cursorRow, cursorCol);
    }

    /**
     * Leaves focus and savedCursor untouched.
     */
    public void resetCursor()
    {
        cursorRow = cursorCol = scrollCol = scrollRow = 0;
    }

    /**
     * Gives this menu focus. With no savedCursor the cursor stays where it was left, because
     * deactivate does not move it.
     */
    public void restoreCursor()
    {
        focused = true;
        if(savedCursor != null)
        {
            cursorRow = savedCursor[0];
            cursorCol = savedCursor[1];
            scrollRow = savedCursor[2];
            scrollCol = savedCursor[3];
        }
    }

    /**
     * Only clears focus; cursor and scroll stay as they were for a later restoreCursor.
     */
    public void deactivate()
    {
        focused = false;
    }

    /**
     * Type code for this menu when it is stored in another menu's entries; getMenuId returns the
     * constructor's menuId.
     */
    public byte getType() 
    {
        return 4;
    }
    
    /**
     * Fills the track, then an 11 px black thumb. The thumb steps by (height-11)/length per index:
     * with height 91 and length 10 the step is 8, so index 3 sits at y+24, and the last index is
     * pinned to the bottom at y+80.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int index, int length,int color)
    {
       
            g.setColor(color);
            g.fillRect(x, y, width, height);                    
            //the bar is 11 pixels high
            int range = (height - 11) / length;
            int thumbX = x + (width / 2) - 2;
            int thumbY = y + (range * index);
                    
            if(index == length-1)
            thumbY = y + height - 11;
                        
            g.setColor(0x000000);
            g.fillRect(thumbX, thumbY, width, 11);
       
    }

    /**
     * Controls whether the cursor entry blinks while this menu is unfocused.
     */
    public void setHighlightFirst(boolean highlightFirst)
    {this.highlightFirst=highlightFirst;}
}
