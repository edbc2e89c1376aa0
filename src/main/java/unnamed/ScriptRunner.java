/*
 * Runs queued event scripts a step at a time. processQueue takes queue entries in pairs, a byte[]
 * header and then an Actor. It picks command tables from ResourceLoader by the header's kind, and
 * runCommands walks their packed int commands. A command that starts something long-running sets
 * waitState to 1 and returns. Later calls then poll the matching check method through checkWait,
 * and the script resumes from scriptPos. All state is static and shared between calls: the script
 * position, the per-group cell bytes in cellValues with writes deferred for groups that have no
 * row, a level cap, and a stored movement origin.
 */
package unnamed;

import java.util.Vector;

public final class ScriptRunner {
   /**
    * Entries come in pairs: index 0 is the byte[] header whose first three bytes give kind, index
    * and phase, and index 1 is the Actor it runs for. loadNextScript and clearScript both rely on
    * this layout.
    */
   protected static Vector scriptQueue = new Vector();
   protected static Actor scriptActor;
   protected static byte scriptTargetKind;
   protected static byte scriptTargetIndex;
   protected static byte scriptTargetParam;
   protected static byte[] headerBytes;
   /**
    * Indexed first by group and then by cell. A null row makes accessCell read 15 and queue writes
    * in deferredWrites instead of storing them.
    */
   protected static byte[][] cellValues;
   /**
    * This single byte is the state value that kind-0 scripts pass to runCommands, read and written
    * through accessStored.
    */
   protected static byte storedValue;
   /**
    * Index of the next command to look at. It survives between calls, so a script that returned
    * early resumes here. checkWait reads the command just before it.
    */
   protected static short scriptPos;
   /**
    * Set by loadNextScript and cleared by clearScript, so a header is read only once per script
    * even when the script takes many calls.
    */
   protected static boolean scriptLoaded = false;
   /**
    * 0 means commands run on the next call. 1 means the last command is still being polled through
    * checkWait.
    */
   private static byte waitState;
   /**
    * Each entry is an int[] of {group, index, value} for a write whose group row was null.
    * flushDeferredWrites replays them.
    */
   public static Vector deferredWrites = new Vector();
   /**
    * 0 means no cap. Otherwise executeOp op 0 limits levels to this value. It is set by executeOp
    * op 15 and cleared by most map changes.
    */
   private static int levelLimit = 0;
   /**
    * effectX, effectY, effectDx and effectDy are stored by runEffect ops 0 and 2 and consumed by
    * ops 1 and 3 when an actor is moved.
    */
   private static int effectX = 0;
   private static int effectY = 0;
   private static int effectDx = 0;
   private static int effectDy = 0;

   /**
    * Needs at least two queue entries. scriptPos is reset so the script starts from its first
    * command.
    */
   private static void loadNextScript() {
      scriptLoaded = true;
      scriptPos = 0;
      byte[] header = (byte[])((byte[])scriptQueue.firstElement());
      scriptTargetKind = header[0];
      scriptTargetIndex = header[1];
      scriptTargetParam = header[2];
      scriptActor = (Actor)scriptQueue.elementAt(1);
   }

   /**
    * The first element is removed twice because, once the header is gone, the actor moves down to
    * index 0.
    */
   private static void clearScript() {
      scriptLoaded = false;
      scriptActor = null;
      scriptQueue.removeElementAt(0);
      scriptQueue.removeElementAt(0);
   }

   /**
    * Runs one step of the front script and returns true only when the queue is empty afterwards.
    * For example, a single queued script that finishes on this call is cleared, the size drops to
    * 0, and the result is true. An empty queue returns true without running anything.
    */
   protected static boolean processQueue() {
      if(scriptQueue.size() > 0) {
         if(!scriptLoaded) {
            loadNextScript();
         }

         // A true result from executeCurrent means the script has finished, so both of its entries
         // are dropped and the next pair loads on a later call.
         if(executeCurrent()) {
            clearScript();
         }
      }

      if(scriptQueue.size() <= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true when the script is finished. Kind 0 uses ResourceLoader.idTable with storedValue
    * as the state. Kind 1 uses table 0 with cell 0 of the current group as the state. Kind 2 uses
    * the tables at scriptTargetIndex with that cell of the current group as the state, and passes
    * scriptActor along.
    */
   private static boolean executeCurrent() {
      // The hero is reset only on steps that run commands, not on steps that poll a wait.
      if((byte)0 == waitState) {
         GameScreen.hero.resetState();
      }

      switch(scriptTargetKind) {
      case 0:
         switch(waitState) {
         case 0:
            return runCommands(ResourceLoader.idTable, ResourceLoader.shortTable, scriptTargetParam, accessStored(0, false), ResourceLoader.names, (Actor)null);
         // When the wait ends, waitState returns to 0 but the case falls through to return false,
         // so the commands resume on the next call rather than in this one.
         case 1:
            if(checkWait(ResourceLoader.idTable, ResourceLoader.shortTable)) {
               waitState = 0;
            }
         default:
            return false;
         }
      case 1:
         switch(waitState) {
         case 0:
            return runCommands(ResourceLoader.intTables[0], ResourceLoader.shortTables[0], scriptTargetParam, accessCell(-1, 0, 0, false), ResourceLoader.stringTables[0], (Actor)null);
         case 1:
            if(checkWait(ResourceLoader.intTables[0], ResourceLoader.shortTables[0])) {
               waitState = 0;
            }
         default:
            return false;
         }
      case 2:
         switch(waitState) {
         case 0:
            return runCommands(ResourceLoader.intTables[scriptTargetIndex], ResourceLoader.shortTables[scriptTargetIndex], scriptTargetParam, accessCell(-1, scriptTargetIndex, 0, false), ResourceLoader.stringTables[scriptTargetIndex], scriptActor);
         case 1:
            if(checkWait(ResourceLoader.intTables[scriptTargetIndex], ResourceLoader.shortTables[scriptTargetIndex])) {
               waitState = 0;
            }
         default:
            return false;
         }
      default:
         // A dialog answer (kinds 9-11) ends the script.
         return true;
      }
   }

   // Each command header packs: phase (bits 12-15), required state (bits 8-11), opcode (bits 0-7).
   private static boolean runCommands(int[] commands, short[] headers, int phase, int state, String[] texts, Actor actor) {
      // Skips commands whose header phase differs from phase, and commands whose required state is
      // neither 0 nor state. It returns false when a command yields (dialog, menu or wait) and
      // true once the end of the table is reached. A state of 15, which accessCell returns for
      // missing cells, makes the whole table count as finished without running any command.
      if(commands != null && state != 15) {
         int playerState = 0;

         // scriptPos is advanced before the command runs, so a command that yields leaves
         // scriptPos just past itself. checkWait depends on this when it reads scriptPos - 1.
         while(scriptPos < commands.length) {
            // In phase 4 the hero goes back to state 0, keeping its facing in stats[9], before
            // every command that is examined.
            if(phase == 4) {
               playerState = GameScreen.hero.stats[9];
               GameScreen.hero.changeState(0, playerState, false, false, false);
            }

            int pos = scriptPos;
            advance();
            // For example, the header 0x4305 gives phase 4, required state 3 and opcode 5, and it
            // runs only during phase 4 while the state is 3.
            if((headers[pos] >> 12 & 15) == phase) {
               int requiredState = headers[pos] >> 8 & 15;
               if(requiredState == 0 || requiredState == state) {
                  switch(headers[pos] & 255) {
                  case 0: {
                     // Dialog command. It queues the text and returns false without setting
                     // waitState, so the commands after it run on a later call.
                     int dialogType = commands[pos] >> 28 & 15;
                     int textIndex = commands[pos] >> 21 & 127;
                     int dialogMode = commands[pos] >> 18 & 7;
                     int dialogExtra = commands[pos] & 262143;
                     showDialog(dialogType, texts[textIndex], dialogMode, actor);
                     return false;
                  }
                  case 1: {
                     // Each coordinate field is stored plus one, so a field of 0 decodes to -1.
                     // For example, bits 19-25 holding 11 give mapX 10.
                     int mapId = commands[pos] >> 26 & 63;
                     int mapX = (commands[pos] >> 19 & 127) - 1;
                     int mapY = (commands[pos] >> 12 & 127) - 1;
                     int mapState = (commands[pos] >> 5 & 127) - 1;
                     int mapDir = commands[pos] >> 3 & 3;
                     int mapMoveType = commands[pos] & 7;
                     // Map 51 uses half-size coordinates that are doubled here. Scripts of kind 0
                     // change the map at once. Other kinds hand it over through the pending fields
                     // and queueAction(6). Returning true ends the script either way.
                     if(mapId == 51) {
                        if(scriptTargetKind == 0) {
                           GameScreen.initMap(mapId, mapX * 2, mapY * 2, mapState, mapDir, mapMoveType);
                        } else {
                           GameScreen.pendingMapId = (byte)mapId;
                           GameScreen.spawnX = (short)(mapX * 2);
                           GameScreen.spawnY = (short)(mapY * 2);
                           GameScreen.spawnState = (byte)mapState;
                           GameScreen.spawnDir = (byte)mapDir;
                           GameScreen.spawnMoveType = (byte)mapMoveType;
                           GameScreen.waitFrames = 0;
                           GameScreen.pushState((byte)6);
                        }
                        return true;
                     }

                     // Any map change other than to map 51 drops the level cap set by executeOp op 15.
                     levelLimit = 0;
                     if(scriptTargetKind == 0) {
                        GameScreen.initMap(mapId, mapX, mapY, mapState, mapDir, mapMoveType);
                     } else {
                        GameScreen.pendingMapId = (byte)mapId;
                        GameScreen.spawnX = (short)mapX;
                        GameScreen.spawnY = (short)mapY;
                        GameScreen.spawnState = (byte)mapState;
                        GameScreen.spawnDir = (byte)mapDir;
                        GameScreen.spawnMoveType = (byte)mapMoveType;
                        GameScreen.waitFrames = 0;
                        GameScreen.pushState((byte)6);
                     }
                     return true;
                  }
                  case 2: {
                     // Sets the third position slot of the actor from the low 20 bits. It has no
                     // effect when the script has no actor.
                     int value = commands[pos] & 1048575;
                     if(actor != null) {
                        actor.position[2] = (short)value;
                     }
                     break;
                  }
                  case 3: {
                     // Writes through accessCell, so a write to a group whose row is null is
                     // queued in deferredWrites.
                     int group = commands[pos] >> 12 & 255;
                     int index = commands[pos] >> 4 & 255;
                     int value = commands[pos] & 15;
                     accessCell(group, index, value, true);
                     break;
                  }
                  case 4: {
                     // A movement effect. When waitFlag is set the script pauses, and checkWait
                     // polls checkNoDialogs until the moved actors' path queues have emptied.
                     int effectOp = commands[pos] >> 29 & 7;
                     int waitFlag = commands[pos] >> 28 & 1;
                     int argA = commands[pos] >> 21 & 127;
                     int argB = (commands[pos] >> 14 & 127) - 1;
                     int argC = (commands[pos] >> 7 & 127) - 1;
                     int argD = commands[pos] & 127;
                     runEffect(effectOp, argA, argB, argC, argD, actor);
                     if(waitFlag == 1) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 5: {
                     int op = commands[pos] >> 28 & 15;
                     int targetId = commands[pos] >> 21 & 127;
                     // executeOp returns true for ops that need a wait, and checkTypeBlock then
                     // polls them using the same op number.
                     if(executeOp(op, targetId, (commands[pos] >> 14 & 127) - 1, (commands[pos] >> 7 & 127) - 1, commands[pos] & 127, actor)) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 6:
                     // Spawns objects from the fields given. It never waits.
                     runAction(commands[pos] >> 28 & 15, commands[pos] >> 21 & 127, commands[pos] >> 14 & 127, commands[pos] >> 7 & 127, commands[pos] & 127);
                     break;
                  case 7: {
                     // A character command. When waitFlag is set, checkActorsIdle is polled with
                     // the same op number.
                     int characterOp = commands[pos] >> 28 & 15;
                     int waitFlag = commands[pos] >> 27 & 1;
                     runCharacterOp(characterOp, commands[pos] >> 20 & 127, (commands[pos] >> 13 & 127) - 1, (commands[pos] >> 6 & 127) - 1, commands[pos] & 63);
                     if(waitFlag == 1) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 8: {
                     // Writes to the row directly, and only when the row exists and value is above
                     // 0. A value of 0 therefore only marks enemies. Enemies in the current group
                     // whose stats[8] equals the cell index get stats[7] set to -1.
                     int group = commands[pos] >> 12 & 255;
                     int index = commands[pos] >> 4 & 255;
                     int value = commands[pos] & 15;
                     if(cellValues[group] != null) {
                        if(value > 0) {
                           cellValues[group][index] = (byte)value;
                        }

                        if(group == ResourceLoader.currentGroup) {
                           for(int i = 0; i < GameScreen.enemies.size(); ++i) {
                              Actor enemy = (Actor)GameScreen.enemies.elementAt(i);
                              if(enemy.stats[8] == index) {
                                 enemy.stats[7] = -1;
                              }
                           }
                        }
                     }
                     break;
                  }
                  case 9: {
                     // argA comes from a 10-bit field stored plus one. When waitFlag is set,
                     // checkSoundOp polls the same op.
                     int soundOp = commands[pos] >> 27 & 31;
                     int waitFlag = commands[pos] >> 26 & 1;
                     runSoundOp(soundOp, (commands[pos] >> 16 & 1023) - 1, commands[pos] >> 8 & 255, commands[pos] & 255);
                     if(waitFlag == 1) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 10: {
                     // Game op 12 always waits, and checkWait then polls checkInputIdle until
                     // GameScreen.updatePending clears.
                     int gameOp = commands[pos] >> 28 & 15;
                     runGameOp(gameOp, commands[pos] >> 21 & 127, commands[pos] >> 14 & 127, commands[pos] >> 7 & 127, commands[pos] & 127, actor);
                     if(gameOp == 12) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 11: {
                     int bits15 = commands[pos] >> 15 & 31;
                     int bits12 = commands[pos] >> 12 & 7;
                     int bits5 = commands[pos] >> 5 & 127;
                     int bits0 = commands[pos] & 31;
                     // Opens the queued dialogs and yields. The command's fields are decoded but
                     // not passed anywhere.
                     GameScreen.showDialogs();
                     return false;
                  }
                  case 12: {
                     // Builds a menu: the label text is split on newlines and the option text on
                     // '#', and each option becomes a one-column table row. Screen 3 opens and the
                     // script yields.
                     int labelIndex = commands[pos] >> 14 & 63;
                     int optionIndex = commands[pos] >> 8 & 63;
                     int lowBits = commands[pos] & 255;
                     String[] labels = MonsterAi.splitString(texts[labelIndex], '\n');
                     ScreenManager.previousScreen = 0;
                     ScreenManager.previousSubIndex = 0;
                     ScreenManager.labels = labels;
                     String[] options = MonsterAi.splitString(texts[optionIndex], '#');
                     ScreenManager.tableRows = new String[options.length][1];

                     for(int i = 0; i < options.length; ++i) {
                        ScreenManager.tableRows[i][0] = options[i];
                     }

                     ScreenManager.openScreen((byte)3);
                     return false;
                  }
                  case 13: {
                     int moveOp = commands[pos] >> 29 & 7;
                     int waitFlag = commands[pos] >> 28 & 1;
                     runMoveOp(moveOp, commands[pos] >> 21 & 127, commands[pos] >> 14 & 127, commands[pos] >> 7 & 127, commands[pos] & 127);
                     if(waitFlag == 1) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 14: {
                     // A speed of 7 sets stats[7] of the script's actor to -1. Any other speed
                     // sets the hero's speed, range and armor and puts the hero in state 67. An
                     // armor value of 1 makes the script wait until the hero's moveSpeed is 0.
                     int speed = commands[pos] >> 15 & 31;
                     int range = commands[pos] >> 10 & 31;
                     int armor = commands[pos] >> 7 & 7;
                     int bits0 = commands[pos] & 127;
                     if(speed == 7) {
                        actor.stats[7] = -1;
                     } else {
                        GameScreen.hero.moveSpeed = (byte)speed;
                        GameScreen.hero.attackRange = (short)range;
                        GameScreen.hero.armorLevel = (byte)armor;
                        playerState = GameScreen.hero.stats[9];
                        GameScreen.hero.changeState(67, playerState, false, false, true);
                     }

                     if(armor == 1) {
                        waitState = 1;
                        return false;
                     }
                     break;
                  }
                  case 15: {
                     // Fields are decoded and nothing else happens, so the command is passed over.
                     int bits15 = commands[pos] >> 15 & 31;
                     int bits10 = commands[pos] >> 10 & 31;
                     int bits7 = commands[pos] >> 7 & 7;
                     int bits0 = commands[pos] & 127;
                     break;
                  }
                  default:
                     break;
                  }
               }
            }
         }

         if(scriptPos < commands.length) {
            return false;
         } else {
            // After a phase-4 script ends, it checks all 54 tasks against the actor and the
            // current cell states. The conditions are strings split on a backslash. For example,
            // "4\7\2" matches an actor whose stats[8] is 7 while cell 7 of the current group holds
            // 2, and the first part, 4, is compared with the current group only for tasks that are
            // already taken.
            if(phase == 4) {
               for(int task = 0; task < 54; ++task) {
                  String condition;
                  // This branch is for tasks with status 0 in column 0 that belong to the current
                  // group. A condition of "0" in column 16 means the task is never accepted from
                  // here.
                  if((byte)0 == ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[task] && actor != null && ResourceLoader.currentGroup == GameScreen.taskGroupIds[task]) {
                     condition = ((String[])((String[])GameScreen.taskTable.elementAt(16)))[task];
                     if(condition.equals("0")) {
                        continue;
                     }

                     String[] parts = MonsterAi.splitString(condition, '\\');

                     // Column 19 holds a single category, so at most one pass of this loop can
                     // match. The task is accepted when questFlags for that category equals column
                     // 18 and column 3 does not exceed the hero's levelTier.
                     for(int category = 0; category < 37; ++category) {
                        if(((byte[])((byte[])GameScreen.taskTable.elementAt(19)))[task] == category && GameScreen.questFlags[category] == ((byte[])((byte[])GameScreen.taskTable.elementAt(18)))[task] && ((byte[])((byte[])GameScreen.taskTable.elementAt(3)))[task] <= GameScreen.hero.levelTier && actor.stats[8] == Integer.parseInt(parts[1]) && accessCell(-1, Integer.parseInt(parts[1]), 0, false) == Integer.parseInt(parts[2])) {
                           runGameOp(0, task, 1, 0, 0, actor);
                        }
                     }
                  }

                  // This runs after the acceptance check within the same iteration. A task
                  // accepted just above already has status 1 or 2, so it can complete at once if
                  // its column 17 condition also holds.
                  if((byte)1 == ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[task] || (byte)2 == ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[task]) {
                     if(actor != null) {
                        condition = ((String[])((String[])GameScreen.taskTable.elementAt(17)))[task];
                        if(!condition.equals("0")) {
                           String[] parts = MonsterAi.splitString(condition, '\\');
                           if(ResourceLoader.currentGroup == Integer.parseInt(parts[0]) && actor.stats[8] == Integer.parseInt(parts[1]) && accessCell(-1, Integer.parseInt(parts[1]), 0, false) == Integer.parseInt(parts[2])) {
                              runGameOp(1, task, 1, 0, 0, actor);
                           }
                        }
                     }
                  }
               }
            }

            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Polls the check that belongs to the command that yielded, which sits at scriptPos - 1, and
    * returns true once it is done. Opcodes without a check finish at once.
    */
   private static boolean checkWait(int[] commands, short[] headers) {
      if(commands == null) {
         return true;
      } else {
         int pos = scriptPos - 1;
         switch(headers[pos] & 255) {
         case 4:
            return checkNoDialogs();
         case 5:
            return checkTypeBlock(commands[pos] >> 28 & 15);
         case 6:
         case 8:
         case 11:
         case 12:
         default:
            return true;
         case 7:
            return checkActorsIdle(commands[pos] >> 28 & 15);
         case 9:
            return checkSoundOp(commands[pos] >> 27 & 31);
         case 10:
            return checkInputIdle();
         case 13:
            return checkMoveDone(commands[pos] >> 29 & 7);
         case 14:
            return checkPlayerIdle();
         }
      }
   }

   private static void advance() {
      ++scriptPos;
   }

   /**
    * A group below 0 means the current group. A read returns the cell byte, or 15 when the row is
    * null or the index is out of range. A write returns 0 when stored. With a null row the write
    * is queued and 15 is returned. An out-of-range write is dropped and also returns 15.
    */
   public static byte accessCell(int group, int index, int value, boolean write) {
      if(group < 0) {
         group = ResourceLoader.currentGroup;
      }

      // Any exception here is only printed. The same lookup runs again below outside the try, so
      // an invalid group index still throws from there.
      try {
         byte[] row = cellValues[group];
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      byte[] row = cellValues[group];
      if(row == null) {
         if(write) {
            deferredWrites.addElement(new int[]{group, index, value});
         }

         return 15;
      } else if(index >= 0 && index < row.length) {
         if(write) {
            row[index] = (byte)value;
            return 0;
         } else {
            return row[index];
         }
      } else {
         return 15;
      }
   }

   /**
    * Replays and removes every queued write for the group. The --i after each removal keeps the
    * loop on the entry that shifted into that slot. Each write goes through accessCell, so with
    * the row still null the entry is queued again at the end of the list.
    */
   public static void flushDeferredWrites(int group) {
      for(int i = 0; i < deferredWrites.size(); ++i) {
         int[] entry = (int[])((int[])deferredWrites.elementAt(i));
         if(group == entry[0]) {
            accessCell(entry[0], entry[1], entry[2], true);
            deferredWrites.removeElementAt(i);
            --i;
         }
      }
   }

   /**
    * A write stores the value truncated to a byte and returns 0. A read returns the last stored
    * value.
    */
   public static byte accessStored(int value, boolean write) {
      if(write) {
         storedValue = (byte)value;
         return 0;
      } else {
         return storedValue;
      }
   }

   /**
    * Each line of the text becomes its own queued dialog item. Type 7 instead gives every item the
    * full set of lines. Type 15 only clears dialogs. The one text compared below is skipped
    * entirely when Context.purchaseCounts[3] is 1.
    */
   public static void showDialog(int type, String text, int mode, Actor actor) {
      if(Context.purchaseCounts[3] == 1 && text.trim().equals("T\u00ednh c\u00e1ch c\u1ee7a r\u1ed3ng v\u1ed1n ki\u00eau ng\u1ea1o, Moos tr\u1ebb tu\u1ed5i kh\u00f4ng mu\u1ed1n tham gia v\u00e0o tr\u1eadn chi\u1ebfn v\u00e0 \u0111\u00e3 m\u1ea5t kh\u1ea3 n\u0103ng bay, b\u1ea1n c\u00f3 mu\u1ed1n Moose ti\u1ebfp t\u1ee5c chi\u1ebfn \u0111\u1ea5u v\u00ec b\u1ea1n v\u00e0 kh\u00f4i ph\u1ee5c kh\u1ea3 n\u0103ng \u0111i l\u1ea1i c\u1ee7a b\u1ea1n kh\u00f4ng?")) {
         return;
      }

      // The defaults are full screen width, y at the screen height and a height of 90. Each type
      // below overrides some of them.
      String[] lines = MonsterAi.splitString(text, '\n');
      int x = 0;
      int y = GameCanvas.screenHeight;
      int width = GameCanvas.screenWidth;
      int height = 90;
      int align = 0;
      int style = 0;
      boolean keepVisible = false;
      switch(type) {
      case 0:
         style = 0;
         align = 0;
         switch(mode) {
         case 2:
            // Mode 2 turns the actor toward the hero. It keeps the actor's current state in
            // stats[10] and takes the new direction from the first slot that computeDirections
            // fills.
            if(actor != null) {
               byte[] directions = new byte[]{0, 0, 0, 0};
               actor.computeDirections(directions, GameScreen.hero.position[0], GameScreen.hero.position[1]);
               actor.changeState(actor.stats[10], directions[0], false, false, false);
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         // A centered box with 20-pixel margins. Its height and y are recomputed for each line
         // further down.
         style = 0;
         x = 20;
         width = GameCanvas.screenWidth - x * 2;
         height = 0;
         align = 2;
         break;
      case 2:
         style = 2;
         align = 1;
         y = GameCanvas.screenHeight;
         height = 104;
         break;
      case 4:
         style = 0;
         align = 0;
         keepVisible = true;
         break;
      case 5:
         style = 4;
         x = 20;
         y = GameCanvas.screenHeight / 3;
         width = GameCanvas.screenWidth - x * 2;
         height = GameScreen.font.getHeight() * 3;
         align = 2;
         break;
      case 6:
         style = 0;
         y = 80;
         align = 0;
         switch(mode) {
         case 2:
            if(actor != null) {
               byte[] directions = new byte[]{0, 0, 0, 0};
               actor.computeDirections(directions, GameScreen.hero.position[0], GameScreen.hero.position[1]);
               actor.changeState(actor.stats[10], directions[0], false, false, false);
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         style = 3;
         x = 20;
         width = GameCanvas.screenWidth - x * 2;
         height = 104;
         y = GameCanvas.screenHeight / 3;
         align = 2;
         break;
      case 8:
         style = 5;
         x = 20;
         width = GameCanvas.screenWidth - x * 2;
         height = 0;
         align = 2;
         break;
      case 15:
         // Type 15 returns here, before any lines are split into items or queued.
         GameScreen.clearDialogs();
         return;
      default:
         break;
      }

      for(int i = 0; i < lines.length; ++i) {
         // charAt(0) assumes each line is non-empty. An empty line between newlines throws here.
         char first = lines[i].charAt(0);
         int speed = 0;
         int delay = 0;
         // "@" prefix: one digit of speed followed by two digits of delay
         if(first == '@') {
            // For example, "@305Hello" gives speed 3, delay 05 (that is, 5) and the text "Hello".
            lines[i] = lines[i].substring(1);
            speed = Integer.parseInt(lines[i].substring(0, 1));
            lines[i] = lines[i].substring(1);
            delay = Integer.parseInt(lines[i].substring(0, 2));
            lines[i] = lines[i].substring(2);
         }

         // Text before the first colon is taken as the speaker label and removed along with the
         // colon. For example, "Guard:Halt" gives the label "Guard" and the text "Halt".
         String speaker = extractSpeaker(lines[i]);
         if(speaker.length() > 0) {
            lines[i] = lines[i].substring(speaker.length() + 1);
         }

         if(1 == type || 8 == type) {
            // The height is the measured text height plus three font lines, clamped between three
            // lines plus 5 pixels and the screen height. With a 16-pixel font the minimum is 53. y
            // is then half the screen plus half the box height.
            height = MonsterAi.measureTextHeight(lines[i], width, (byte)GameScreen.font.getHeight(), (byte)5) + GameScreen.font.getHeight() * 3;
            if(height < GameScreen.font.getHeight() * 3 + 5) {
               height = GameScreen.font.getHeight() * 3 + 5;
            }

            if(height > GameCanvas.screenHeight) {
               height = GameCanvas.screenHeight;
            }

            y = GameCanvas.screenHeight / 2 + height / 2;
         }

         if(7 == type) {
            // The height measured for the current line is multiplied by lines.length - 1. With a
            // single line that product is 0, so the floor of three and a half font lines applies.
            height = MonsterAi.measureTextHeight(lines[i], width, (byte)GameScreen.font.getHeight(), (byte)5) * (lines.length - 1) + GameScreen.font.getHeight() * 3;
            if(height < GameScreen.font.getHeight() * 3 + GameScreen.font.getHeight() / 2) {
               System.out.println("1111");
               height = GameScreen.font.getHeight() * 3 + GameScreen.font.getHeight() / 2;
            }

            if(height > GameCanvas.screenHeight) {
               height = GameCanvas.screenHeight;
            }

            y = GameCanvas.screenHeight / 2 + height / 2;
         }

         PhaseItem item;
         if(7 == type) {
            // Type 7 gives each item the whole lines array, so a text of n lines queues n items
            // that all hold every line.
            item = new PhaseItem((byte)style, align, lines, x, y, width, height, (byte)3);
         } else {
            item = new PhaseItem((byte)style, align, lines[i], x, y, width, height, (byte)3);
         }

         item.label = speaker;
         item.delay = (short)delay;
         item.speed = (byte)speed;
         item.visible = keepVisible;
         // Items are appended in line order behind anything already in the queue, and showDialogs
         // is then called once for all of them.
         GameScreen.dialogQueue.addElement(item);
      }

      GameScreen.showDialogs();
   }

   /**
    * Returns the text before the first ':' or "" when there is none. A line starting with ':' also
    * yields "", so its colon stays in the shown text.
    */
   private static String extractSpeaker(String line) {
      String speaker = "";

      for(int i = 0; i < line.length(); ++i) {
         if(line.charAt(i) == 58) {
            speaker = line.substring(0, i);
            break;
         }
      }

      return speaker;
   }

   /**
    * When targetId is above 0 and op is not 0, the actor is looked up by id. Op 0 keeps the passed
    * actor and gives it targetId as its id in stats[2]. originalId keeps the raw id for ops 8 and
    * 11, which build item ids as argA + originalId * 100. For example, targetId 3 with argA 12
    * gives 312.
    */
   private static boolean executeOp(int op, int targetId, int argA, int argB, int argC, Actor actor) {
      int originalId = targetId;
      if(targetId > 0 && op != 0) {
         actor = findActor(targetId);
      }

      if(null == actor) {
         System.out.println("actor is null");
      }

      switch(op) {
      case 0:
         actor.stats[2] = (short)((byte)targetId);
         // argA 0 sets level 0 and stops movement. Otherwise the level is argA + levelTier - 1,
         // capped at 99 when there is no limit. For example, tier 20 with argA 5 gives 24, and a
         // levelLimit of 22 turns that into 22.
         if(argA == 0) {
            actor.setLevel(0);
            actor.canMove = false;
         } else if(levelLimit == 0) {
            // A sum above 99 gives 99, while a sum of exactly 99 gives 98 through the minus-one
            // formula.
            if(argA + GameScreen.hero.levelTier > 99) {
               actor.setLevel(99);
            } else {
               actor.setLevel(argA + GameScreen.hero.levelTier - 1);
            }
         } else if(argA + GameScreen.hero.levelTier < levelLimit) {
            actor.setLevel(argA + GameScreen.hero.levelTier - 1);
         } else {
            actor.setLevel(levelLimit);
         }

         actor.changeState(argB, argC, false, true, false);
         break;
      case 1:
         if(argA == 0) {
            actor.setLevel(0);
            actor.canMove = false;
         } else if(argA + GameScreen.hero.levelTier > 99) {
            actor.setLevel(99);
         } else {
            actor.setLevel(argA + GameScreen.hero.levelTier - 1);
         }

         // State 43 also sets nextAction to 15 before the state changes.
         if(argB == 43) {
            actor.nextAction = 15;
         }

         actor.changeState(argB, argC, false, true, false);
         break;
      case 2:
         actor.setMoveType(argA);
         break;
      case 3:
         // A reactionMode above 0 makes the script wait. checkTypeBlock(3) holds it until no live
         // actor has a reaction mode that is still unfinished.
         actor.changeState(argA, argB, false, true, false);
         actor.reactionMode = (byte)argC;
         if(actor.reactionMode > 0) {
            return true;
         }
         break;
      case 4:
         // Stores tile coordinates in stats[0] and stats[1] and converts them to screen pixels in
         // the actor's position.
         actor.stats[0] = (short)argA;
         actor.stats[1] = (short)argB;
         ResourceLoader.toScreen(actor.stats[0], actor.stats[1], actor.position);
         break;
      case 5:
         GameScreen.showExtraHud = argA == 1;
         GameScreen.showSideHud = argB == 1;
         GameScreen.showTopHud = argC == 1;
         break;
      case 7:
         // Sets the cell index that case 8 of runCommands and the task conditions match against
         // stats[8].
         actor.stats[8] = (short)((byte)argA);
         break;
      case 8:
         if(argC == 10) {
            GameScreen.hero.addItem((short)(argA + originalId * 100), (byte)argB, true, (String)null);
         } else {
            GameScreen.hero.setItemSlot((short)(argA + originalId * 100), (byte)argB, true, (Unit)null);
         }
         break;
      case 9:
         // Sets up a scene through Player2 and sets pendingDialogsOpen. If the flag is still set
         // at the end, the op returns true and checkTypeBlock(9) waits until it is cleared.
         GameScreen.hero.isFast = false;
         Player2.stateHint = argC;
         Player2.sceneCount = argA;
         Player2.sceneId = targetId;
         GameScreen.hero.hitCount = argB;
         GameScreen.pendingDialogsOpen = true;
         if(GameScreen.isFirstChapter()) {
            Scene.slideSpeed = 4;
            Scene.slideTarget = (short)(GameCanvas.screenHeight / 8);
            if(Scene.slideHeight <= 0) {
               Scene.slideHeight = 1;
            }
         }

         // Outside scene 63, the actor and the hero are placed at fixed screen positions, with the
         // hero 28 pixels lower.
         if(Player2.sceneId != 63) {
            findActor(targetId);
            actor.position[0] = 200;
            actor.position[1] = 200;
            GameScreen.hero.position[0] = 200;
            GameScreen.hero.position[1] = 228;
         }

         // argB 0 starts a looping effect on the actor whose id is 1, which findActor resolves to
         // the hero, and locks the hero's HUD and input. Otherwise the hero enters state 44 and
         // both are unlocked.
         if(argB == 0) {
            runSoundOp(6, 0, 1, argC);
            GameScreen.hero.hideHud = true;
            GameScreen.hero.lockInput = true;
         } else {
            GameScreen.hero.changeState(44, argA, false, true, false);
            GameScreen.hero.hideHud = false;
            GameScreen.hero.lockInput = false;
         }

         if(GameScreen.pendingDialogsOpen) {
            return true;
         }
         break;
      case 10:
         // The same as op 4 with doubled coordinates, matching the half-size coordinate form used
         // for map 51.
         actor.stats[0] = (short)(argA * 2);
         actor.stats[1] = (short)(argB * 2);
         ResourceLoader.toScreen(actor.stats[0], actor.stats[1], actor.position);
         break;
      case 11:
         Unit created = GameScreen.hero.createItem((short)(argA + originalId * 100), (byte)argB);
         GameScreen.hero.applyUnitStats((byte)argB, created);
         break;
      case 12:
         // Rolls a drop from pool argA and gives the hero the first unit selected.
         GameScreen.clearSelection();
         GameScreen.rollDrop(argA);
         Unit dropped = (Unit)GameScreen.selectedPool.elementAt(0);
         GameScreen.hero.setItemSlot(dropped.stats[0], (byte)dropped.stats[1], true, (Unit)null);
         break;
      case 13:
         // Before the reward has been given, the cell is remembered and a message is shown.
         // Afterwards, the cell is set to 15, which runCommands treats as no state, so scripts
         // keyed on that cell no longer run.
         if(!GameScreen.rewardGiven) {
            GameScreen.rewardCell = (byte)argA;
            GameScreen.showMessage(5, 0, "10086", "5", 1, 5);
            GameScreen.flushDialogs();
         } else {
            cellValues[ResourceLoader.currentGroup][argA] = 15;
         }
         break;
      case 14:
         // Looks for a pet with stats[1] of 7 and values[1] of 12 and adds it as an item. The
         // message is shown when the last pet is checked without a match, or when there are no
         // pets.
         boolean found = false;

         for(int i = 0; i < GameScreen.hero.pets.size(); ++i) {
            Unit item = (Unit)GameScreen.hero.pets.elementAt(i);
            if(item.stats[1] == 7 && item.values[1] == 12) {
               GameScreen.hero.addItem(item.stats[0], (byte)7, true, (String)null);
               found = true;
               break;
            }

            if(i == GameScreen.hero.pets.size() - 1) {
               GameScreen.hero.showMessage("b\u1ea1n kh\u00f4ng c\u00f3 ch\u00eca kho\u00e1", 3997440, -1, -1);
            }
         }

         if(GameScreen.hero.pets.size() == 0) {
            GameScreen.hero.showMessage("b\u1ea1n kh\u00f4ng c\u00f3 ch\u00eca kho\u00e1", 3997440, -1, -1);
         }

         // If nothing was found, scriptPos jumps to 100, which skips every command before index
         // 100.
         if(!found) {
            scriptPos = 100;
         }
         break;
      case 15:
         // argA 0 removes the cap. Any other value becomes the cap used by op 0.
         if(argA == 0) {
            levelLimit = 0;
         } else {
            levelLimit = argA;
         }
      }

      // Every op that does not return true above lets the script continue in the same call.
      return false;
   }

   /**
    * Each poll calls GameScreen.updateAll, so the world keeps running while the script waits. Kind
    * 3 waits on reactions and kind 9 waits on pendingDialogsOpen. Any other kind ends the wait at
    * once.
    */
   private static boolean checkTypeBlock(int kind) {
      GameScreen.updateAll();
      switch(kind) {
      case 3:
         if(GameScreen.hero.stats[7] != -1 && GameScreen.hero.reactionMode >= 1 && !GameScreen.hero.reactionDone) {
            return false;
         }

         for(int i = GameScreen.enemies.size() - 1; i >= 0; --i) {
            Actor enemy = (Actor)GameScreen.enemies.elementAt(i);
            if(enemy.stats[7] != -1 && enemy.reactionMode >= 1 && !enemy.reactionDone) {
               return false;
            }
         }
         break;
      case 9:
         if(GameScreen.pendingDialogsOpen) {
            return false;
         }
      }

      return true;
   }

   /**
    * Ends the wait once the hero's moveSpeed has dropped to 0.
    */
   private static boolean checkPlayerIdle() {
      GameScreen.updateAll();
      if(GameScreen.hero.moveSpeed != 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Ends the wait once GameScreen.updatePending has been cleared.
    */
   private static boolean checkInputIdle() {
      GameScreen.updateAll();
      if(GameScreen.updatePending) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Tile coordinates are converted to screen pixels before the switch. Kinds 5 and 6 double the
    * tile coordinates, and kind 4 places the pickup at the screen center. dirtyFlags bit 2 is set
    * even for kinds that spawn nothing.
    */
   public static void runAction(int kind, int amount, int tileX, int tileY, int entityId) {
      short[] screenPos = new short[2];
      ResourceLoader.toScreen(tileX, tileY, screenPos);
      switch(kind) {
      case 0:
         GameScreen.spawnEnemy(tileX, tileY, amount, entityId);
         break;
      case 1:
         GameScreen.spawnHazard(tileX, tileY, amount, entityId);
         break;
      case 2:
         GameScreen.spawnPickup(entityId, screenPos[0], screenPos[1], amount, (Actor)null);
         break;
      case 3:
      default:
         break;
      case 4:
         GameScreen.spawnPickup(entityId, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, amount, (Actor)null);
         break;
      case 5:
         GameScreen.spawnEnemy(tileX * 2, tileY * 2, amount, entityId);
         break;
      case 6:
         ResourceLoader.toScreen(tileX * 2, tileY * 2, screenPos);
         GameScreen.spawnPickup(entityId, screenPos[0], screenPos[1], amount, (Actor)null);
      }

      GameScreen.dirtyFlags |= 2;
   }

   private static void runCharacterOp(int op, int characterId, int argA, int argB, int argC) {
      // A command for an unknown character id does nothing.
      Enemy character = findCharacter(characterId);
      if(character == null) {
         return;
      } else {
         switch(op) {
         case 0:
            character.playSprite(argC, argA, argB, 3);
            break;
         case 1:
            character.playSprite(2, argA, 0, 3);
            character.state[8] = (short)((byte)argB);
            character.mode = (byte)argC;
            break;
         case 2:
            character.setFrame(argA);
            break;
         case 3:
            character.setMotion(argC, argB, argA * 10);
            break;
         case 4:
            character.state[8] = (short)((byte)argB);
            break;
         case 5:
            short[] screenPos = new short[2];
            ResourceLoader.toScreen(argA, argB, screenPos);
            character.setPosition(screenPos[0], screenPos[1]);
            break;
         case 6:
            character.playSprite(8, argA, 0, 3);
            character.state[8] = (short)((byte)argB);
            character.mode = 4;
            GameScreen.introCounter = 0;
         }

      }
   }

   /**
    * Kinds 0, 1, 2 and 5 wait until the scene's current view position equals its target, then fall
    * through to true. Every other kind finishes at once.
    */
   private static boolean checkMoveDone(int kind) {
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 5:
         GameScreen.updateAll();
         if(Scene.currentX != Scene.targetX || Scene.currentY != Scene.targetY) {
            return false;
         }
      case 3:
      case 4:
      default:
         return true;
      }
   }

   /**
    * Kind 5 decrements loadStage on every poll. For example, a loadStage of 3 keeps the script
    * waiting for two polls and releases it on the third.
    */
   private static boolean checkSoundOp(int kind) {
      GameScreen.updateAll();
      switch(kind) {
      case 0:
         GameScreen.dirtyFlags |= 1;
         if(Scene.shakeTimer > 0) {
            return false;
         }
         break;
      case 1:
         GameScreen.dirtyFlags |= 1;
         if(Math.abs(Scene.slideHeight - Scene.slideTarget) > Math.abs(Scene.slideSpeed)) {
            return false;
         }
         break;
      case 2:
         GameScreen.dirtyFlags |= 1;
         if(Scene.flashFrames > 0) {
            return false;
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if(Scene.fadeActive && Scene.fadeFrames > 1) {
            return false;
         }
         break;
      case 5:
         --Scene.loadStage;
         if(Scene.loadStage > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Waits while the hero or any live enemy is still marked pending with a non-empty path queue.
    * Once a pending actor's queue is empty, its flag is cleared.
    */
   private static boolean checkNoDialogs() {
      GameScreen.updateAll();
      if(GameScreen.hero.pending) {
         if(GameScreen.hero.pathQueue != null && GameScreen.hero.pathQueue.size() > 0) {
            return false;
         }

         GameScreen.hero.pending = false;
      }

      for(int i = GameScreen.enemies.size() - 1; i >= 0; --i) {
         Actor enemy = (Actor)GameScreen.enemies.elementAt(i);
         if(enemy.stats[7] != -1 && enemy.pending) {
            if(enemy.pathQueue != null && enemy.pathQueue.size() > 0) {
               return false;
            }

            enemy.pending = false;
         }
      }

      return true;
   }

   /**
    * Ops 0, 2, 5, 6 and 7 aim the view at a tile position, with 5 and 7 doubling it and 6 and 7
    * using a fixed 300 in place of argC. Ops 1 and 4 follow an actor. Op 3 sets up a scene state
    * from the arguments.
    */
   private static void runMoveOp(int op, int argA, int argB, int argC, int argD) {
      switch(op) {
      case 0:
         short[] viewPos = new short[2];
         ResourceLoader.toScreen(argA, argB, viewPos);
         Scene.setTargetView(2, viewPos[0], viewPos[1], argC);
         break;
      case 1:
         Scene.setTarget(0, findActor(argA));
         break;
      case 2:
         short[] slowPos = new short[2];
         ResourceLoader.toScreen(argA, argB, slowPos);
         Scene.setTargetView(1, slowPos[0], slowPos[1], argC);
         break;
      case 3:
         Scene.state = 3;
         Scene.frameCount = argA * 2;
         Scene.timer = argB;
         Scene.hits = argC;
         Scene.direction = argD;
         Scene.score = 0;
         Scene.moveSpeed = 0;
         break;
      case 4:
         Scene.setTarget(4, findActor(argA));
         break;
      case 5:
         short[] doubledPos = new short[2];
         ResourceLoader.toScreen(argA * 2, argB * 2, doubledPos);
         Scene.setTargetView(2, doubledPos[0], doubledPos[1], argC);
         break;
      case 6:
         short[] fixedPos = new short[2];
         ResourceLoader.toScreen(argA, argB, fixedPos);
         Scene.setTargetView(2, fixedPos[0], fixedPos[1], 300);
         // Ops 6 and 7 set updatePending and run one update at once, so a following game op 12 can
         // wait on it through checkInputIdle.
         GameScreen.updatePending = true;
         GameScreen.updateAll();
         break;
      case 7:
         short[] fixedDoubledPos = new short[2];
         ResourceLoader.toScreen(argA * 2, argB * 2, fixedDoubledPos);
         Scene.setTargetView(2, fixedDoubledPos[0], fixedDoubledPos[1], 300);
         GameScreen.updatePending = true;
         GameScreen.updateAll();
      }

   }

   private static void runSoundOp(int op, int argA, int argB, int argC) {
      switch(op) {
      case 0:
         Scene.setShake(argA, argB, argC);
         break;
      case 1:
         // A slideHeight of 0 or below is raised to 1 before sliding. checkSoundOp(1) then waits
         // until the height is within one step of the target.
         Scene.slideSpeed = (byte)argA;
         Scene.slideTarget = (short)argB;
         if(Scene.slideHeight <= 0) {
            Scene.slideHeight = 1;
         }
         break;
      case 2:
         Scene.flashFrames = (byte)argA;
         break;
      case 3:
         Scene.blackout = argA != 0;
         break;
      case 4:
         boolean fadeIn = argA == 0;
         Scene.startFade(fadeIn, argB, argC);
         break;
      case 5:
         Scene.setLoadStage(argA);
         break;
      case 6:
         // Ops 6 and 7 both set an effect on the actor found by argB. Op 6 sets mode 2 and op 7
         // sets mode 1, and both use argA for the loop value.
         Actor looped = findActor(argB);
         looped.effectId = argC;
         looped.effectLoop = argA;
         looped.effectMode = 2;
         break;
      case 7:
         Actor single = findActor(argB);
         single.effectId = argC;
         single.effectLoop = argA;
         single.effectMode = 1;
      }

   }

   /**
    * Kinds 0-4 and 6 wait while any character with an id of 100 or more has a mode of at least 1
    * and has not transitioned, then fall through to true. Kind 5 and higher finish at once.
    */
   private static boolean checkActorsIdle(int kind) {
      GameScreen.updateAll();
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
         for(int i = GameScreen.pickups.size() - 1; i >= 0; --i) {
            Enemy character = (Enemy)GameScreen.pickups.elementAt(i);
            if(character.state[2] >= 100 && character.mode >= 1 && !character.transitioned) {
               return false;
            }
         }
      case 5:
      default:
         return true;
      }
   }

   /**
    * Searches GameScreen.pickups from the end, so with duplicate ids the last one wins. Returns
    * null when no id matches.
    */
   private static Enemy findCharacter(int id) {
      for(int i = GameScreen.pickups.size() - 1; i >= 0; --i) {
         Enemy character = (Enemy)GameScreen.pickups.elementAt(i);
         if(character.state[2] == id) {
            return character;
         }
      }

      return null;
   }

   /**
    * Ops 0 and 2 store an origin and step, with op 0 doubling the origin. Ops 1 and 3 move an
    * actor using those stored values, with op 1 doubling the target. A valueA above 0 picks the
    * actor by id. Marking the actor pending lets checkNoDialogs wait for its path.
    */
   private static void runEffect(int op, int valueA, int valueB, int valueC, int valueD, Actor actor) {
      switch(op) {
      case 0:
         effectX = valueA * 2;
         effectY = valueB * 2;
         effectDx = valueC;
         effectDy = valueD;
         break;
      case 1:
         if(valueA > 0) {
            actor = findActor(valueA);
         }

         GameScreen.moveActor(actor, valueB * 2, valueC * 2, valueD, effectX, effectY, effectDx, effectDy);
         actor.pending = true;
         break;
      case 2:
         effectX = valueA;
         effectY = valueB;
         effectDx = valueC;
         effectDy = valueD;
         break;
      case 3:
         if(valueA > 0) {
            actor = findActor(valueA);
         }

         GameScreen.moveActor(actor, valueB, valueC, valueD, effectX, effectY, effectDx, effectDy);
         actor.pending = true;
      }

   }

   /**
    * Id 1 always means the hero. Other ids are matched against stats[2], searching from the end of
    * the enemy list. Returns null when there is no match.
    */
   public static Actor findActor(int id) {
      if(id == 1) {
         return GameScreen.hero;
      } else {
         for(int i = GameScreen.enemies.size() - 1; i >= 0; --i) {
            Actor enemy = (Actor)GameScreen.enemies.elementAt(i);
            if(enemy.stats[2] == id) {
               return enemy;
            }
         }

         return null;
      }
   }

   /**
    * Op 0 accepts task index with status argA. It counts the task's type in dropLimit, resets its
    * stat value, applies the column 13 rewards and shows an acceptance message unless the type is
    * 2. Tasks of type 1 then move straight to status 2.
    */
   static void runGameOp(int op, int index, int argA, int argB, int argC, Actor actor) {
      switch(op) {
      case 0:
         ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[index] = (byte)argA;
         GameScreen.dropLimit[((byte[])((byte[])GameScreen.taskTable.elementAt(5)))[index]] += 1;
         GameScreen.statValues[((short[])((short[])GameScreen.taskTable.elementAt(6)))[index]] = 0;
         if((byte)2 != ((byte[])((byte[])GameScreen.taskTable.elementAt(5)))[index]) {
            showDialog(1, new StringBuffer().append("Ch\u1ea5p nh\u1eadn nhi\u1ec7m v\u1ee5-").append(((String[])((String[])GameScreen.taskTable.elementAt(1)))[index]).toString(), 0, (Actor)null);
         }

         GameScreen.applyRewards(((String[])((String[])GameScreen.taskTable.elementAt(13)))[index]);
         if((byte)1 == ((byte[])((byte[])GameScreen.taskTable.elementAt(5)))[index]) {
            ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[index] = 2;
         }
         break;
      case 1:
         // Reverses the dropLimit count of op 0. Type 1 tasks first apply the column 14 rewards
         // and take status 2, then complete. All other types complete directly.
         GameScreen.dropLimit[((byte[])((byte[])GameScreen.taskTable.elementAt(5)))[index]] -= 1;
         if((byte)1 == ((byte[])((byte[])GameScreen.taskTable.elementAt(5)))[index]) {
            GameScreen.applyRewards(((String[])((String[])GameScreen.taskTable.elementAt(14)))[index]);
            ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[index] = 2;
            if((byte)2 == ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[index]) {
               completeQuest(index);
            }
            break;
         }

         completeQuest(index);
         break;
      case 2:
         // Does nothing when purchaseCounts[3] is 1. argA 0 turns the mount on and argA 1 turns it
         // off, but an owned mount stays active either way. Cells 31-35 are then swapped for the
         // mount's stage or reset to 31.
         if(Context.purchaseCounts[3] != 1) {
            if(argA == 0) {
               GameScreen.stageCounter = 1;
               GameScreen.hero.mountActive = true;
               GameScreen.hero.mountToggle = true;
            } else if(argA == 1) {
               GameScreen.hero.mountActive = false;
               GameScreen.hero.mountToggle = false;
               GameScreen.hero.effectsOn = false;
            }

            if(GameScreen.hero.mountOwned) {
               GameScreen.hero.mountActive = true;
               GameScreen.hero.mountToggle = true;
            }

            if(GameScreen.hero.mountActive) {
               ResourceLoader.replaceCells(31, 35, 31 + GameScreen.stageCounter);
            } else {
               ResourceLoader.replaceCells(31, 35, 31);
            }

            GameScreen.hero.changeState(0, GameScreen.hero.stats[9], false, false, true);
         }
         break;
      case 3:
         setSetting(argA, argB);
         break;
      case 4:
         // Toggles effects on the hero. Turning them on also forces the mount on at stage 1 and
         // swaps cells 31-35.
         GameScreen.hero.effectsOn = !GameScreen.hero.effectsOn;
         if(GameScreen.hero.effectsOn) {
            GameScreen.stageCounter = 1;
            GameScreen.hero.mountToggle = true;
            GameScreen.hero.mountActive = true;
            ResourceLoader.replaceCells(31, 35, 31 + GameScreen.stageCounter);
         }

         GameScreen.hero.changeState(0, GameScreen.hero.stats[9], false, false, true);
         break;
      case 5:
         GameScreen.hero.skillLevels[argA] = 1;
         GameScreen.hero.skillLearned[argA] = true;
         break;
      case 6:
         // argA 10 becomes quest action 4, and only when no mount is owned and purchaseCounts[3]
         // is not 1. argA 1 runs only when purchaseCounts[3] is 1. Every other value runs as
         // given.
         if(argA == 10) {
            if(!GameScreen.hero.mountOwned && Context.purchaseCounts[3] != 1) {
               GameScreen.applyQuestAction(4);
            }
         } else if(!(Context.purchaseCounts[3] != 1 && argA == 1)) {
            GameScreen.applyQuestAction(argA);
         }
         break;
      case 7:
         actor.effectId = argA;
         actor.effectLoop = 0;
         actor.effectMode = 2;
         break;
      case 8:
         ScreenManager.openScreen((byte)8);
         GameScreen.isSaving = true;
         break;
      case 9:
         // argB 31 sets the input lock and the script delay to argC. Any other value clears the
         // key state and queues a one-byte input record in the hero's input script.
         if(argB == 31) {
            GameScreen.hero.inputLock = (byte)argC;
            GameScreen.hero.scriptDelay = (byte)argC;
         } else {
            GameScreen.hero.inputLock = -2;
            GameScreen.mainCanvas.clearKeyState();
            byte[] record = new byte[]{(byte)argB};
            Vector records = new Vector();
            records.addElement(record);
            GameScreen.hero.inputScript.addElement(records);
         }
         break;
      case 10:
         GameScreen.fillSlotList(argA, argB);
         ScreenManager.previousScreen = 0;
         ScreenManager.previousSubIndex = 0;
         ScreenManager.openScreen((byte)7);
         break;
      case 11:
         // The entry field is stored plus one, so argC 1 selects entry 0.
         int entryIndex = argC - 1;
         GameScreen.player = ResourceLoader.loadPlayer(argA, argB);
         GameScreen.openMap((byte)argB, GameScreen.player, entryIndex, true, 0);
         break;
      case 12:
         // Sets updatePending so that the wait on this op, through checkInputIdle, lasts until the
         // update clears it.
         GameScreen.pushState((byte)0);
         GameScreen.waitFrames = 0;
         GameScreen.updatePending = true;
         break;
      case 13:
         int volume = 0;
         // argA 0 turns sound off and skips the volume change below. Levels 1, 2 and 3 give
         // volumes 10, 60 and 90. Any other value sets volume 0 and turns sound on.
         switch(argA) {
         case 0:
            GameCanvas.setSoundEnabled(false);
         case 1:
            volume = 10;
            break;
         case 2:
            volume = 60;
            break;
         case 3:
            volume = 90;
         }

         if(argA != 0) {
            ResourceLoader.setVolume(GameCanvas.getPlayer(0), volume);
            GameCanvas.setSoundEnabled(true);
         }
         break;
      case 14:
         if(argA == 0) {
            GameScreen.saveRequested = true;
         } else if(argA == 1) {
            Unit picked = GameScreen.hero.createItem((short)argB, (byte)8);
            GameScreen.hero.quests.insertElementAt(picked, 0);
         } else if(argA == 2) {
            GameScreen.clearScreen = true;
         } else if(argA == 3) {
            GameScreen.clearScreen = false;
         } else if(argA == 4) {
            // Levels up at most argB times and stops once levelTier passes 98, then shows the hero
            // in state 68.
            for(int i = 0; i < argB && GameScreen.hero.levelTier <= 98; ++i) {
               GameScreen.hero.levelUp();
            }

            GameScreen.hero.changeState(68, GameScreen.hero.stats[9], false, false, false);
         }
         break;
      case 15:
         GameScreen.menuIndex = (byte)argA;
         // Index 20 is stored as -1.
         if(argA == 20) {
            GameScreen.menuIndex = -1;
         }
      }

   }

   /**
    * Applies the column 15 rewards and adds the column 10 gold and column 11 experience. For type
    * 0 tasks it also adds the column 6 item as many times as column 7 says. Status 4 is set and
    * the task's category in questFlags is raised, which changes which tasks runCommands will
    * accept next.
    */
   private static void completeQuest(int task) {
      GameScreen.applyRewards(((String[])((String[])GameScreen.taskTable.elementAt(15)))[task]);
      GameScreen.hero.gold += ((short[])((short[])GameScreen.taskTable.elementAt(10)))[task];
      GameScreen.hero.experience += ((short[])((short[])GameScreen.taskTable.elementAt(11)))[task];
      if((byte)0 == ((byte[])((byte[])GameScreen.taskTable.elementAt(5)))[task]) {
         for(int i = 0; i < ((short[])((short[])GameScreen.taskTable.elementAt(7)))[task]; ++i) {
            GameScreen.hero.addItem(((short[])((short[])GameScreen.taskTable.elementAt(6)))[task], (byte)6, true, (String)null);
         }
      }

      GameScreen.autoLevelUp();
      showDialog(1, new StringBuffer().append("Nh\u1eadn ph\u1ea7n th\u01b0\u1edfng nhi\u1ec7m v\u1ee5").append(((short[])((short[])GameScreen.taskTable.elementAt(10)))[task]).append("v\u00e0ng").toString(), 0, (Actor)null);
      ((byte[])((byte[])GameScreen.taskTable.elementAt(0)))[task] = 4;
      ++GameScreen.questFlags[((byte[])((byte[])GameScreen.taskTable.elementAt(19)))[task]];
   }

   /**
    * Each kind stores a counter and swaps a cell range for base + value. For example, kind 1 with
    * value 3 stores 3 and calls replaceCells(11, 20, 14). Kind 2 swaps cells only while the mount
    * toggle is on.
    */
   public static void setSetting(int kind, int value) {
      switch(kind) {
      case 0:
         GameScreen.countA = (byte)value;
         ResourceLoader.replaceCells(21, 30, 21 + GameScreen.countA);
         break;
      case 1:
         GameScreen.fieldCounter = (byte)value;
         ResourceLoader.replaceCells(11, 20, 11 + GameScreen.fieldCounter);
         break;
      case 2:
         GameScreen.stageCounter = (byte)value;
         if(GameScreen.hero.mountToggle) {
            ResourceLoader.replaceCells(31, 35, 31 + GameScreen.stageCounter);
         }
         break;
      case 3:
         GameScreen.extraCounter = (byte)value;
         ResourceLoader.replaceCells(1, 10, 1 + GameScreen.extraCounter);
      }

   }

   public ScriptRunner() {
   }
}
