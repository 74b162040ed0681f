/*
 * Drives three menu screens of a game canvas: slot setup, six-character name entry and a 4x4 grid
 * pick. The caller invokes each handler with an event code every frame. All state lives in static
 * fields shared between the handlers: setup writes charCount before requesting state 32, name
 * entry writes playerNames[charCount] or customName and requests state 44, and the grid writes
 * cursorPath, colorTemp and baseIndex. Setup and name entry ask for a screen change by setting
 * bulletCount and nextState, while the grid calls changeState directly. Setup and name entry paint
 * only while needsRedraw or forceRedraw is set, every screen skips drawing while introShown is
 * true, and bit 0 of dirtyFlags makes the grid rebuild its static background once after
 * initialisation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements GameListener, Runnable {
   private static int tickCounter;
   private static int frameCounter;
   public static int animTick;
   /**
    * Confirmation blink counter shared by name entry and the grid: -1 means idle, a confirm sets
    * it to 0, and the chosen action fires when it reaches 6. Every other input branch requires -1,
    * so input is ignored while the blink runs.
    */
   private static int hoverIndex2;
   private static int pageIndex;
   private static int pageCount;
   private static int blinkCounter;
   /**
    * Selected cell of the 4x4 grid, 0 to 15, numbered row by row with four cells per row.
    */
   private static int cursorIndex;
   private static boolean dealFlag;
   private static boolean autoPlay2;
   public static boolean autoPlay;
   public static boolean autoReplay;
   private static boolean continueMode;
   private static int subState;
   private static int nextState;
   private static boolean canContinue;
   private static int[] boardColors;
   /**
    * Per-cursor item values; the handlers compare only the low 28 bits, masking with 268435455
    * (0x0FFFFFFF).
    */
   private static int[] cardValues;
   private static int cursor;
   /**
    * Written together with nextState, as 1 or 4, whenever setup or name entry requests a screen
    * change.
    */
   private static int bulletCount;
   private static int[] activeCounts;
   private static int[] enemyFrames;
   private static int[] bossFrames;
   private static boolean introShown;
   /**
    * Bit 0 asks the grid paint to rebuild its background; every init event sets it and the grid
    * paint clears it.
    */
   public static int dirtyFlags;
   private static Image backgroundImage;
   protected static Graphics screenGraphics;
   public static Sprite[] sprites;
   private static Label[] labels2;
   private static String currentText;
   private static int alphaLevel;
   private static long startTime;
   private static boolean needsRedraw;
   public static Player[] players;
   public static int subIndex;
   public static int gameMode2;
   public static int difficulty;
   private static boolean fireHeld;
   private static boolean backPressed;
   private static boolean confirmOpen;
   private static String[] defaultLabels;
   private static String[] playerNames;
   private static String customName;
   /**
    * Per slot 0 to 3. A value of 1, set by setup toggles, blocks name editing for that slot and
    * gives it defaultLabels[slot] on confirm. Slots at 0 get numbered default names.
    */
   public static int[] colorIndexes;
   /**
    * Set to 1 for a slot whose name no longer matches its default string, so setup's renumbering
    * leaves that name alone.
    */
   private static int[] colorBackup;
   /**
    * Per-slot flag set once the grid has stored a cell for that slot in cursorPath, letting the
    * grid reopen on that cell.
    */
   private static int[] colorTemp;
   /**
    * Text being edited on the name entry screen; typing never grows it past 6 characters.
    */
   private static String editBuffer;
   /**
    * Index into charSet, kept in 0 to 48. Indexes 45 and 46 move the text cursor, 47 commits, 48
    * deletes, and any other index types its character.
    */
   private static int charIndex;
   /**
    * Text cursor in editBuffer, clamped each input frame to 0..min(5, length).
    */
   private static int cursorPos;
   /**
    * Slot whose name or grid cell is being chosen: 0 to 3 for player slots, 4 and 5 for the extra
    * setup items. With gameMode2 1 the grid uses charCount - 4.
    */
   private static int charCount;
   /**
    * Decremented when setup sets a colorIndexes entry to 1 and incremented when it clears one;
    * setup sets a slot only while this is above 2.
    */
   public static int availableSlots;
   private static String[] charSet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
      "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "-",
      "+", "!", "*", "?", ":", "_" };
   private static boolean hasBonusUnlock;
   /**
    * Last confirmed grid cell, restored when the grid opens in continueMode.
    */
   private static int baseIndex;
   /**
    * Grid cell remembered for each player slot 0 to 3.
    */
   private static int[] cursorPath;
   public static Graphics screenGraphics2 = null;
   private static boolean forceRedraw;


   // Player setup screen: event 0 initialises, 1 handles input, 2 paints, 3 resets.
   private void handleScreenEvent(int event) {
      // Init picks the item list by mode, then adjusts slot flags and names unless tickCounter is
      // 44. That is the value name entry puts in nextState after committing, so returning from
      // there keeps the slot flags and names as they were.
      if(event == 0) {
         if(gameMode2 == 1) {
            setItemList(10, bossFrames, 5);
         } else {
            setItemList(10, enemyFrames, 5);
         }

         setPendingText(11, 2, false);
         alphaLevel = 1;
         startTime = 0L;
         charIndex = 0;
         cursorPos = 0;
         if(tickCounter != 44) {
            // With three slots available, slot 3 is forced to 1. With two, if neither slot 0 nor
            // slot 1 is 1, slots 2 and 3 are set to 1. availableSlots itself is left unchanged
            // here.
            if(availableSlots == 3) {
               colorIndexes[3] = 1;
            }

            if(availableSlots == 2 && colorIndexes[0] != 1 && colorIndexes[1] != 1) {
               colorIndexes[2] = 1;
               colorIndexes[3] = 1;
            }

            // Mode 2 clears all four slots and pairs them: slot 2 copies slot 0's name and slot 3
            // copies slot 1's. Name entry and the grid keep the same 0/2 and 1/3 pairing.
            if(gameMode2 == 2) {
               for(int slot = 0; slot < 4; ++slot) {
                  colorIndexes[slot] = 0;
               }

               playerNames[2] = playerNames[0];
               playerNames[3] = playerNames[1];
            }
         }

         if(tickCounter == 44) {
            // nameCount numbers only the slots still at 0, so the nth such slot is compared with
            // string 211 + n, matching how names are assigned on toggles below.
            int nameCount = 0;
            if(gameMode2 != 1) {
               for(int slot = 0; slot < 4; ++slot) {
                  if(colorIndexes[slot] == 0) {
                     int stringId;
                     // a name that no longer is the default one was edited by the user
                     if(playerNames[slot] != getString(stringId = nameCount + 211)) {
                        colorBackup[slot] = 1;
                     }

                     ++nameCount;
                  }
               }
            }
         }

         needsRedraw = true;
         dirtyFlags |= 1;
      }

      // Reset clears boardColors[10]; with all four slots available it also sets difficulty to 1.
      if(event == 3) {
         boardColors[10] = 0;
         if(availableSlots == 4) {
            difficulty = 1;
         }
      }

      if(event == 1) {
         // moveSelection runs before anything reads cursor, so the item checks below see this
         // frame's cursor.
         moveSelection();
         // The hint depends on the masked item: 100 and 4 show text 1, a slot set to 1 shows -1,
         // and anything else shows text 13.
         if((cardValues[cursor] & 268435455) != 100 && (cardValues[cursor] & 268435455) != 4) {
            if(colorIndexes[cursor] == 1) {
               setPendingText(-1, 2, false);
            } else {
               setPendingText(13, 2, false);
            }
         } else {
            setPendingText(1, 2, false);
         }

         int key;
         // Keys 5 and 11 confirm the whole setup and request state 16.
         if((key = findReleasedKey()) == 5 || key == 11) {
            controlSound(1, 12, false);
            if(gameMode2 != 1) {
               // subIndex ends as the last slot not set to 1; for colorIndexes {0,0,1,1} it
               // becomes 1. If every slot is 1 it keeps its old value.
               for(int slot = 0; slot < 4; ++slot) {
                  if(colorIndexes[slot] != 1) {
                     subIndex = slot;
                  }
               }
            }

            bulletCount = 1;
            nextState = 16;
            subState = 2;
            // Slots set to 1 take their fixed defaultLabels entry, discarding any edited name.
            if(gameMode2 != 1) {
               for(int slot = 0; slot < 4; ++slot) {
                  if(colorIndexes[slot] != 0) {
                     playerNames[slot] = defaultLabels[slot];
                  }
               }
            }

            if(gameMode2 == 2) {
               playerNames[2] = playerNames[0];
               playerNames[3] = playerNames[1];
            }
         }

         // Keys 4, 12, 3 and 10 toggle the slot under the cursor. Items 61, 64, 63 and 62 map to
         // slots 0, 1, 2 and 3, in that order.
         if(key == 4 || key == 12 || key == 3 || key == 10) {
            if((cardValues[cursor] & 268435455) == 61) {
               if(colorIndexes[0] != 1) {
                  // Setting a slot needs availableSlots above 2, so this path never takes the
                  // count below 2; clearing a slot always succeeds.
                  if(availableSlots > 2) {
                     controlSound(1, 13, false);
                     colorIndexes[0] = 1;
                     --availableSlots;
                  }
               } else if(colorIndexes[0] == 1) {
                  controlSound(1, 13, false);
                  colorIndexes[0] = 0;
                  ++availableSlots;
               }
            }

            if((cardValues[cursor] & 268435455) == 64) {
               if(colorIndexes[1] != 1) {
                  if(availableSlots > 2) {
                     controlSound(1, 13, false);
                     colorIndexes[1] = 1;
                     --availableSlots;
                  }
               } else if(colorIndexes[1] == 1) {
                  controlSound(1, 13, false);
                  colorIndexes[1] = 0;
                  ++availableSlots;
               }
            }

            if((cardValues[cursor] & 268435455) == 63) {
               if(colorIndexes[2] != 1) {
                  if(availableSlots > 2) {
                     controlSound(1, 13, false);
                     colorIndexes[2] = 1;
                     --availableSlots;
                  }
               } else if(colorIndexes[2] == 1) {
                  controlSound(1, 13, false);
                  colorIndexes[2] = 0;
                  ++availableSlots;
               }
            }

            if((cardValues[cursor] & 268435455) == 62) {
               if(colorIndexes[3] != 1) {
                  if(availableSlots > 2) {
                     controlSound(1, 13, false);
                     colorIndexes[3] = 1;
                     --availableSlots;
                  }
               } else if(colorIndexes[3] == 1) {
                  controlSound(1, 13, false);
                  colorIndexes[3] = 0;
                  ++availableSlots;
               }
            }

            // After a toggle, default names are renumbered: for colorIndexes {1,0,0,1} with no
            // edited names, slot 1 gets string 211 and slot 2 gets 212. Slots marked in
            // colorBackup keep their text but still advance the numbering. Nothing is renamed
            // while availableSlots is below 2.
            int nameCount = 0;
            if(gameMode2 != 1) {
               for(int slot = 0; slot < 4; ++slot) {
                  // players is created only on the first pass, using the current subIndex and
                  // gameMode2.
                  if(players == null) {
                     players = Player.createPlayers(subIndex, gameMode2, null);
                  }

                  if(colorIndexes[slot] == 0 && availableSlots >= 2) {
                     if(colorBackup[slot] == 0) {
                        int stringId;
                        playerNames[slot] = getString(stringId = nameCount + 211);
                     }

                     ++nameCount;
                  }
               }
            }
         } else if(key == 19) {
            backPressed = true;
            confirmOpen = false;
            controlSound(1, 13, false);
            bulletCount = 4;
            nextState = 30;
         } else if(key == 18) {
            if(key == 18) {
               fireHeld = true;
            }

            // Key 18 on item 100 requests state 16 like keys 5 and 11 do, but without recomputing
            // subIndex or the default labels.
            if((cardValues[cursor] & 268435455) == 100) {
               controlSound(1, 12, false);
               bulletCount = 1;
               nextState = 16;
               subState = 2;
            }

            // Key 18 on a slot item requests state 32 with charCount set to that slot, unless the
            // slot is set to 1. Items 65 and 66 use charCount 4 and 5 with no slot check.
            if((cardValues[cursor] & 268435455) == 61 && colorIndexes[0] != 1) {
               controlSound(1, 12, false);
               charCount = 0;
               bulletCount = 4;
               nextState = 32;
            }

            if((cardValues[cursor] & 268435455) == 64 && colorIndexes[1] != 1) {
               controlSound(1, 12, false);
               charCount = 1;
               bulletCount = 4;
               nextState = 32;
            }

            if((cardValues[cursor] & 268435455) == 63 && colorIndexes[2] != 1) {
               controlSound(1, 12, false);
               charCount = 2;
               bulletCount = 4;
               nextState = 32;
            }

            if((cardValues[cursor] & 268435455) == 62 && colorIndexes[3] != 1) {
               controlSound(1, 12, false);
               charCount = 3;
               bulletCount = 4;
               nextState = 32;
            }

            if((cardValues[cursor] & 268435455) == 65) {
               controlSound(1, 12, false);
               charCount = 4;
               bulletCount = 4;
               nextState = 32;
            }

            if((cardValues[cursor] & 268435455) == 66) {
               controlSound(1, 12, false);
               charCount = 5;
               bulletCount = 4;
               nextState = 32;
            }
         }

         needsRedraw = true;
         updateFade(true);
      }

      if(event == 2) {
         // Painting needs needsRedraw or forceRedraw; needsRedraw is cleared even when introShown
         // skips the drawing.
         if(needsRedraw || forceRedraw) {
            if(!introShown) {
               drawScreen(170);
               sprites[10].setPalette(0);
               Sprite titleSprite = sprites[10];
               Graphics target = screenGraphics2;
               int textId = 54;
               titleSprite.drawString(target, getString(textId), 15, 5, 4);
               setClip(0, 0, 240, 304);
            }

            needsRedraw = false;
         }
      }

   }

   // Name entry screen: event 0 initialises, 1 handles input, 2 paints, 3 resets.
   private void handleNameEntryEvent(int event) {
      if(event == 0) {
         // Init loads editBuffer from one of three sources. Under autoPlay it takes the current
         // name of slot charCount. In continueMode without hasBonusUnlock it takes customName.
         // When canContinue or hasBonusUnlock is set it starts empty. If none of these hold, it
         // keeps its previous contents.
         boolean wasAutoPlay = autoPlay;
         setPendingText(1, 2, false);
         alphaLevel = 1;
         startTime = 0L;
         cursorPos = 0;
         if(autoPlay) {
            editBuffer = playerNames[charCount];
         } else if(continueMode && !hasBonusUnlock) {
            editBuffer = customName;
         } else if(canContinue || hasBonusUnlock) {
            editBuffer = "";
         }

         hoverIndex2 = -1;
         needsRedraw = true;
         dirtyFlags |= 1;
      }

      if(event == 3) {
         boardColors[10] = 0;
         hoverIndex2 = -1;
      }

      if(event == 1) {
         if(isBlankString(editBuffer)) {
            setPendingText(-1, 2, false);
         } else {
            setPendingText(1, 2, false);
         }

         int key = findReleasedKey();
         // the selection blinks for a few frames before it takes effect
         if(hoverIndex2 >= 0) {
            ++hoverIndex2;
         }

         // Because the increment runs first, a confirm sets the counter to 0 this frame and the
         // action fires when the counter reaches 6, six frames later.
         if(hoverIndex2 == -1 && (key == 5 || key == 11)) {
            hoverIndex2 = 0;
         }

         if(hoverIndex2 == 6) {
            hoverIndex2 = -1;
            // The action depends on the highlighted charIndex: 45 and 46 move the text cursor,
            // relying on the clamp at the end to stay in range; 48 deletes, 47 commits, and
            // anything else types.
            if(charIndex == 45) {
               --cursorPos;
               controlSound(1, 13, false);
            } else if(charIndex == 46) {
               ++cursorPos;
               controlSound(1, 13, false);
            } else if(charIndex == 48) {
               // Delete removes the character at cursorPos, or the last one when the cursor is at
               // or past the end. For "ABCD" with cursorPos 2 the result is "ABD" and the cursor
               // steps back to 1.
               if(editBuffer.length() != 0) {
                  if(editBuffer.length() == 1) {
                     editBuffer = "";
                     cursorPos = 0;
                  } else if(cursorPos >= editBuffer.length() - 1) {
                     editBuffer = editBuffer.substring(0, editBuffer.length() - 1);
                  } else if(cursorPos == 0) {
                     editBuffer = editBuffer.substring(1);
                  } else {
                     editBuffer = (new StringBuffer()).append(editBuffer.substring(0, cursorPos)).append(editBuffer.substring(cursorPos + 1)).toString();
                     --cursorPos;
                  }
               }

               controlSound(1, 13, false);
            } else {
               // Commit plays only the sound while editBuffer is blank.
               if(charIndex == 47) {
                  controlSound(1, 12, false);
                  // Under autoPlay the text goes to playerNames[charCount] and, in mode 2, to the
                  // paired slot as well. Otherwise it becomes customName, clears hasBonusUnlock
                  // and is saved.
                  if(autoPlay) {
                     if(!isBlankString(editBuffer)) {
                        playerNames[charCount] = editBuffer;
                        if(gameMode2 == 2) {
                           if(charCount == 0) {
                              playerNames[2] = editBuffer;
                           }

                           if(charCount == 2) {
                              playerNames[0] = editBuffer;
                           }

                           if(charCount == 1) {
                              playerNames[3] = editBuffer;
                           }

                           if(charCount == 3) {
                              playerNames[1] = editBuffer;
                           }
                        }

                        bulletCount = 4;
                        nextState = 44;
                     }
                  } else if(!isBlankString(editBuffer)) {
                     customName = editBuffer;
                     bulletCount = 4;
                     nextState = 44;
                     hasBonusUnlock = false;
                     saveSettings();
                  }
               } else {
                  controlSound(1, 13, false);
                  // Typing at the end appends while the text is under 6 characters. The cursor
                  // advances only if the text is still shorter than 6, so after the sixth
                  // character it rests on index 5 and further typing overwrites that last
                  // character. Example: "ABCDE" plus F gives "ABCDEF" with cursorPos 5.
                  if(cursorPos == editBuffer.length()) {
                     char ch = charSet[charIndex].charAt(0);
                     if(editBuffer.length() < 6) {
                        editBuffer = (new StringBuffer()).append(editBuffer).append(ch).toString();
                     }

                     if(editBuffer.length() < 6) {
                        ++cursorPos;
                     }
                  } else {
                     // With the cursor inside the text, the character overwrites the one at
                     // cursorPos instead of inserting, and the cursor moves on by one. Texts of 1
                     // and 2 characters are handled as separate cases.
                     int insertPos = cursorPos;
                     char ch = charSet[charIndex].charAt(0);
                     int pos = insertPos;
                     if(editBuffer.length() == 0) {
                        editBuffer = (new StringBuffer()).append("").append(ch).toString();
                        ++cursorPos;
                     } else if(editBuffer.length() == 1) {
                        if(pos == 0) {
                           editBuffer = (new StringBuffer()).append("").append(ch).toString();
                           ++cursorPos;
                        } else if(pos == 1) {
                           editBuffer = (new StringBuffer()).append(editBuffer).append(ch).toString();
                           ++cursorPos;
                        }
                     } else if(editBuffer.length() == 2) {
                        if(pos == 0) {
                           editBuffer = (new StringBuffer()).append(ch).append(editBuffer.substring(1)).toString();
                        }

                        if(pos == 1) {
                           editBuffer = (new StringBuffer()).append(editBuffer.substring(0, 1)).append(ch).toString();
                        }

                        ++cursorPos;
                     } else {
                        if(cursorPos == 0) {
                           editBuffer = (new StringBuffer()).append(ch).append(editBuffer.substring(1)).toString();
                        } else if(cursorPos == editBuffer.length() - 1) {
                           editBuffer = (new StringBuffer()).append(editBuffer.substring(0, cursorPos)).append(ch).toString();
                        } else {
                           editBuffer = (new StringBuffer()).append(editBuffer.substring(0, cursorPos)).append(ch).append(editBuffer.substring(cursorPos + 1)).toString();
                        }

                        ++cursorPos;
                     }
                  }
               }
            }
         } else if(key == 18 && hoverIndex2 == -1) {
            if(key == 18) {
               fireHeld = true;
            }

            if(!isBlankString(editBuffer)) {
               controlSound(1, 12, false);
            }

            if(autoPlay) {
               if(!isBlankString(editBuffer)) {
                  playerNames[charCount] = editBuffer;
                  if(gameMode2 == 2) {
                     if(charCount == 0) {
                        playerNames[2] = editBuffer;
                     }

                     if(charCount == 2) {
                        playerNames[0] = editBuffer;
                     }

                     if(charCount == 1) {
                        playerNames[3] = editBuffer;
                     }

                     if(charCount == 3) {
                        playerNames[1] = editBuffer;
                     }
                  }

                  bulletCount = 4;
                  nextState = 44;
               }
            } else if(!isBlankString(editBuffer)) {
               customName = editBuffer;
               bulletCount = 4;
               nextState = 44;
               hasBonusUnlock = false;
               saveSettings();
            }
         } else if((isPieceTier10(4) || isPieceTier10(12)) && hoverIndex2 == -1) {
            ++charIndex;
            if(charIndex > 48) {
               charIndex = 0;
            }

            controlSound(1, 11, false);
         } else if((isPieceTier10(3) || isPieceTier10(10)) && hoverIndex2 == -1) {
            --charIndex;
            if(charIndex < 0) {
               charIndex = 48;
            }

            controlSound(1, 11, false);
         } else if((isPieceTier10(1) || isPieceTier10(8)) && hoverIndex2 == -1) {
            charIndex -= 10;
            if(charIndex >= -10 && charIndex <= -6) {
               charIndex = 47;
            } else if(charIndex >= -5 && charIndex <= -1) {
               charIndex = 48;
            } else if(charIndex == 37) {
               charIndex = 42;
            } else if(charIndex == 38) {
               charIndex = 46;
            } else if(charIndex < 0) {
               charIndex += 50;
            }

            controlSound(1, 11, false);
         } else if((isPieceTier10(2) || isPieceTier10(14)) && hoverIndex2 == -1) {
            charIndex += 10;
            if(charIndex >= 47 && charIndex <= 49) {
               charIndex -= 40;
            } else if(charIndex == 57) {
               charIndex = 2;
            } else if(charIndex == 58) {
               charIndex = 5;
            } else if(charIndex >= 50 && charIndex <= 54) {
               charIndex = 47;
            } else if(charIndex >= 55 && charIndex <= 56) {
               charIndex = 48;
            } else if(charIndex > 48) {
               charIndex -= 50;
            }

            controlSound(1, 11, false);
         } else if(isPieceTier10(7) && hoverIndex2 == -1) {
            charIndex -= 11;
            if(charIndex >= -10 && charIndex <= -6) {
               charIndex = 47;
            } else if(charIndex >= -5 && charIndex <= -1) {
               charIndex = 48;
            } else if(charIndex == 37) {
               charIndex = 42;
            } else if(charIndex == 38) {
               charIndex = 46;
            } else if(charIndex < 0) {
               charIndex += 50;
            }

            controlSound(1, 11, false);
         } else if(isPieceTier10(9) && hoverIndex2 == -1) {
            charIndex -= 9;
            if(charIndex >= -10 && charIndex <= -6) {
               charIndex = 47;
            } else if(charIndex >= -5 && charIndex <= -1) {
               charIndex = 48;
            } else if(charIndex == 37) {
               charIndex = 42;
            } else if(charIndex == 38) {
               charIndex = 46;
            } else if(charIndex < 0) {
               charIndex += 50;
            }

            controlSound(1, 11, false);
         } else if(isPieceTier10(13) && hoverIndex2 == -1) {
            charIndex += 9;
            if(charIndex >= 47 && charIndex <= 49) {
               charIndex -= 40;
            } else if(charIndex == 57) {
               charIndex = 2;
            } else if(charIndex == 58) {
               charIndex = 5;
            } else if(charIndex >= 50 && charIndex <= 54) {
               charIndex = 47;
            } else if(charIndex >= 55 && charIndex <= 56) {
               charIndex = 48;
            } else if(charIndex > 48) {
               charIndex -= 50;
            }

            controlSound(1, 11, false);
         } else if(isPieceTier10(15) && hoverIndex2 == -1) {
            charIndex += 11;
            if(charIndex >= 47 && charIndex <= 49) {
               charIndex -= 40;
            } else if(charIndex == 57) {
               charIndex = 2;
            } else if(charIndex == 58) {
               charIndex = 5;
            } else if(charIndex >= 50 && charIndex <= 54) {
               charIndex = 47;
            } else if(charIndex >= 55 && charIndex <= 56) {
               charIndex = 48;
            } else if(charIndex > 48) {
               charIndex -= 50;
            }

            controlSound(1, 11, false);
         } else if(key == 19 && hoverIndex2 == -1) {
            backPressed = true;
            confirmOpen = false;
            controlSound(1, 13, false);
            if(continueMode) {
               bulletCount = 4;
               nextState = 8;
            } else if(autoPlay) {
               bulletCount = 4;
               nextState = 31;
            } else if(hasBonusUnlock || autoPlay2 || autoReplay) {
               bulletCount = 4;
               nextState = 7;
            }
         }

         // The clamp keeps cursorPos within 0..5 and never past the end of editBuffer, which also
         // bounds the cursor moves of charIndex 45 and 46.
         if(cursorPos <= 0) {
            cursorPos = 0;
         }

         if(cursorPos > 5) {
            cursorPos = 5;
         }

         if(cursorPos > editBuffer.length()) {
            cursorPos = editBuffer.length();
         }

         needsRedraw = true;
         updateFade(true);
      }

      // Paint draws the character grid for charIndex with title text 74 and frame 9 of sprite 29;
      // needsRedraw is cleared even when nothing was drawn.
      if(event == 2) {
         if(needsRedraw || forceRedraw) {
            setClip(0, 0, 240, 304);
            if(!introShown) {
               drawMenuScreen(charIndex);
               sprites[10].setPalette(0);
               Sprite titleSprite = sprites[10];
               Graphics target = screenGraphics;
               int textId = 74;
               titleSprite.drawString(target, getString(textId), 15, 5, 4);
               sprites[29].drawFrame(screenGraphics, 9, 185, 0, 0);
               setClip(0, 0, 240, 304);
            }
         }

         needsRedraw = false;
      }

   }

   // Grid selection screen (4x4 cells): event 0 initialises, 1 handles input, 2 paints, 3 resets.
   private static void handleGridEvent(int event) {
      if(event == 0) {
         setPendingText(1, 2, false);
         // Init starts the cursor at baseIndex in continueMode. Under autoPlay it starts at the
         // slot's remembered cursorPath cell when colorTemp marks one. Otherwise it starts at cell
         // 0. In gameMode2 1 the slot arrays are indexed with charCount - 4, so charCount 4 and 5
         // map to entries 0 and 1.
         if(continueMode) {
            cursorIndex = baseIndex;
         } else if(autoPlay) {
            if(gameMode2 != 1) {
               if(colorTemp[charCount] != 0) {
                  cursorIndex = cursorPath[charCount];
               } else {
                  cursorIndex = 0;
               }
            } else if(gameMode2 == 1) {
               if(colorTemp[charCount - 4] != 0) {
                  cursorIndex = cursorPath[charCount - 4];
               } else {
                  cursorIndex = 0;
               }
            }
         } else {
            cursorIndex = 0;
         }

         alphaLevel = 1;
         startTime = 0L;
         hoverIndex2 = -1;
         needsRedraw = true;
         dirtyFlags |= 1;
      }

      if(event == 3) {
         boardColors[10] = 0;
         hoverIndex2 = -1;
      }

      if(event == 1) {
         int key;
         // Keys 5, 11 and 18 start the confirm blink; only 5 and 11 set confirmOpen, and only 18
         // sets fireHeld.
         if(((key = findReleasedKey()) == 5 || key == 11 || key == 18) && hoverIndex2 == -1) {
            if(hoverIndex2 < 0) {
               controlSound(1, 12, false);
               hoverIndex2 = 0;
            }

            if(key == 18) {
               fireHeld = true;
            }

            if(key == 5 || key == 11) {
               confirmOpen = true;
            }
         }

         // the selection blinks for a few frames before it takes effect
         if(hoverIndex2 >= 0) {
            ++hoverIndex2;
         }

         // Once the blink finishes the choice is applied. continueMode goes to state 8 and
         // autoPlay2 to 30. autoPlay stores the cell for the slot and its mode 2 partner, marks
         // the slot in colorTemp and goes to 31. Any other case goes to 41.
         if(hoverIndex2 == 6) {
            hoverIndex2 = -1;
            if(continueMode) {
               changeState(8);
               hasBonusUnlock = false;
            } else if(autoPlay2) {
               hasBonusUnlock = false;
               changeState(30);
            } else if(autoPlay) {
               if(gameMode2 == 1) {
                  cursorPath[charCount - 4] = cursorIndex;
               } else {
                  cursorPath[charCount] = cursorIndex;
               }

               if(gameMode2 == 2) {
                  if(charCount == 0) {
                     cursorPath[2] = cursorIndex;
                  }

                  if(charCount == 2) {
                     cursorPath[0] = cursorIndex;
                  }

                  if(charCount == 1) {
                     cursorPath[3] = cursorIndex;
                  }

                  if(charCount == 3) {
                     cursorPath[1] = cursorIndex;
                  }
               }

               if(gameMode2 == 1) {
                  colorTemp[charCount - 4] = 1;
               } else {
                  colorTemp[charCount] = 1;
               }

               changeState(31);
            } else {
               changeState(41);
               hasBonusUnlock = false;
            }

            // Every outcome records the cell in baseIndex and saves settings.
            baseIndex = cursorIndex;
            saveSettings();
         } else if(key == 19 && hoverIndex2 == -1) {
            backPressed = true;
            confirmOpen = false;
            controlSound(1, 13, false);
            changeState(32);
         } else if((key == 1 || key == 8) && hoverIndex2 == -1) {
            if(!isSlotUnblocked((cursorIndex - 4 + 16) % 16)) {
               cursorIndex = (cursorIndex - 4 + 16) % 16;
               controlSound(1, 11, false);
            }
         } else if((key == 2 || key == 14) && hoverIndex2 == -1) {
            if(!isSlotUnblocked((cursorIndex + 4) % 16)) {
               cursorIndex = (cursorIndex + 4) % 16;
               controlSound(1, 11, false);
            }
         } else if((key == 3 || key == 10) && hoverIndex2 == -1) {
            if(!isSlotUnblocked((cursorIndex - 1 + 16) % 16)) {
               cursorIndex = (cursorIndex - 1 + 16) % 16;
               controlSound(1, 11, false);
            }
         } else if((key == 4 || key == 12) && hoverIndex2 == -1 && !isSlotUnblocked((cursorIndex + 1) % 16)) {
            cursorIndex = (cursorIndex + 1) % 16;
            controlSound(1, 11, false);
         }

         needsRedraw = true;
         updateFade(true);
      }

      if(event == 2) {
         setClip(0, 0, 240, 304);
         if(!introShown) {
            // The background is redrawn only after an init event has set bit 0; clearing the bit
            // stops it from repeating every frame.
            if((dirtyFlags & 1) != 0) {
               // render the static background once into the off-screen buffer
               Graphics previousTarget = screenGraphics2;
               setTarget(screenGraphics);
               sprites[13].drawFrame(screenGraphics2, 0, 0, 0, 0);
               sprites[28].drawFrame(screenGraphics2, 8, 15, 55, 0);
               sprites[28].drawFrame(screenGraphics2, 9, 10, 45, 0);
               sprites[10].setPalette(0);
               Sprite titleSprite = sprites[10];
               Graphics target = screenGraphics2;
               int textId = 218;
               titleSprite.drawString(target, getString(textId), 120, 55, 1);
               sprites[29].drawFrame(screenGraphics2, 9, 185, 0, 0);
               dirtyFlags &= -2;
               setTarget(previousTarget);
            }

            // Each frame starts from backgroundImage, then draws the 16 cells over it.
            screenGraphics2.drawImage(backgroundImage, 0, 0, 0);

            // Cell slot sits at x = 35 + (slot % 4) * 45, y = 100 + (slot / 4) * 45. Slot 6 is
            // column 2, row 1, giving (125, 145).
            for(int slot = 0; slot < 16; ++slot) {
               if(cursorIndex == slot) {
                  // During the confirm blink the selected cell alternates palettes 0 and 1 each
                  // frame. Otherwise it draws a palette 1 copy 3 pixels lower and a palette 2 copy
                  // offset by animTick / 5 % 3, which is 0 to 2 pixels and changes every five
                  // ticks.
                  if(hoverIndex2 != -1 && hoverIndex2 <= 6) {
                     sprites[47].setPalette(hoverIndex2 % 2);
                     sprites[47].drawCell(screenGraphics2, slot, 35 + slot % 4 * 45, 100 + slot / 4 * 45 + 3, 0);
                  } else {
                     sprites[47].setPalette(1);
                     sprites[47].drawCell(screenGraphics2, slot, 35 + slot % 4 * 45, 100 + slot / 4 * 45 + 3, 0);
                     sprites[47].setPalette(2);
                     sprites[47].drawCell(screenGraphics2, slot, 35 + slot % 4 * 45, 100 + slot / 4 * 45 + animTick / 5 % 3, 0);
                  }
               } else if(isSlotUnblocked(slot)) {
                  sprites[47].setPalette(1);
                  sprites[47].drawCell(screenGraphics2, 16, 35 + slot % 4 * 45, 100 + slot / 4 * 45 + 3, 0);
                  sprites[47].setPalette(0);
                  sprites[47].drawCell(screenGraphics2, 16, 35 + slot % 4 * 45, 100 + slot / 4 * 45, 0);
               } else {
                  sprites[47].setPalette(1);
                  sprites[47].drawCell(screenGraphics2, slot, 35 + slot % 4 * 45, 100 + slot / 4 * 45 + 3, 0);
                  sprites[47].setPalette(0);
                  sprites[47].drawCell(screenGraphics2, slot, 35 + slot % 4 * 45, 100 + slot / 4 * 45, 0);
               }
            }

            setClip(0, 0, 240, 304);
         }
      }

   }
}
