/*
 * Runs several screens of a four-seat tile and card game on one canvas, keeping all state in
 * static fields so every screen and helper shares it. The screens are a name-entry letter grid, a
 * per-player statistics page, a results table and a browsable info page. Each screen repaints its
 * static backdrop into backBuffer only while bit 1 of dirtyFlags is set, then clears the bit, and
 * blits the background image every frame. Scoring helpers add remaining tile values into each
 * player's tileRow, and turn helpers pick the next eligible player or change to state 5.
 * updateScreen is driven by event codes: init, input, paint, save and leave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one screen's changes to the shared fields (blinkPhase, dirtyFlags,
 * players) are seen by all the others.
 */
public final class Game extends Canvas implements GameConstants, Runnable {
   private static int tickCount;
   private static int bidLevel;
   private static int menuIndex;
   private static int animStep3;
   public static int animTick; // looping animation tick used for blinking arrows and bobbing icons
   private static int blinkPhase; // highlight blink phase, also the count-up step on the results screen
   private static int animFrame; // selected entry on the intro/info screen
   private static boolean boardDrawn;
   private static int bombCount;
   private static int bonusCount;
   private static int dropFrames;
   private static int bestScore2;
   private static int achievementCount;
   public static boolean autoPlay;
   private static String statusText;
   private static int nextScreen;
   /**
    * Slot 2 receives the info screen's selectedIndex when updateScreen gets event 3.
    */
   private static int[] savedSelection;
   private static int[] itemCodes;
   private static int selectedIndex;
   private static int actionTimer;
   private static int[] bonusTable;
   private static int[] nameIds;
   private static int[] altNameIds;
   private static boolean busy;
   public static boolean debugMode;
   /**
    * Bit value 1 means the static backdrop must be redrawn into backBuffer; each screen clears it
    * after redrawing, and updateScreen's init event sets it.
    */
   public static int dirtyFlags;
   public static int lastKey3;
   private static Image background;
   protected static Graphics backBuffer;
   public static Sprite[] sprites;
   private static Animation[] backTileSets;
   private static String currentText;
   private static int awValue;
   private static long startTime2;
   /**
    * Gates the letter-grid drawing in drawMenuScreen; updateScreen sets it on init and whenever
    * the entry changes, and clears it after painting.
    */
   private static boolean needsRedraw2;
   public static Player2[] players;
   public static int currentPlayer;
   public static int activeColor;
   public static int gameMode;
   private static boolean flagR;
   private static boolean flagS;
   private static String[] defaultLabels;
   private static String[] colorNames;
   private static String colorName;
   private static String editText; // text being entered on the name entry screen
   private static int comboTimer; // caret position within editText
   /**
    * Indexed by player, with 0 to 4 the five category counts and 5 to 7 the three extra totals on
    * the detail page.
    */
   private static int[][] cardStats;
   private static String[] alphabet;
   /**
    * Per player, five counters filled by tallyScores in reverse order: tile value 1 counts in slot
    * 4 and value 5 counts in slot 0.
    */
   private static int[][] cardBonuses;
   private static boolean aiAssist;
   private static int activeIndex2;
   private static boolean flagAk2;
   /**
    * Current drawing target; the backdrop code swaps it to backBuffer with setGraphics and
    * restores the saved value afterwards.
    */
   public static Graphics screenGraphics = null;
   /**
    * Drives the caret blink: the caret shows when the value mod 20 is 11 to 19, so 9 of every 20
    * frames.
    */
   private static int frameCountSum;

   // Build shared dialog chrome, with an optional string-table title at the top left.
   private static void drawTitleBar(int titleIndex, boolean flag1, boolean flag2, boolean flag3) {
      // The whole 320x220 screen is clipped before and after the backdrop sprites, so earlier
      // clipping cannot crop the chrome.
      setClip(0, 0, 320, 220);
      sprites[13].draw(screenGraphics, 0, 0, 0, 0);
      sprites[31].draw(screenGraphics, 0, 0, 0, 0);
      sprites[31].draw(screenGraphics, 9, 260, 0, 0);
      setClip(0, 0, 320, 220);
      sprites[30].draw(screenGraphics, 10, 42, 54, 0);
      // -1 means no title; any other value is a string-table index drawn at (10,3).
      if (titleIndex != -1) {
         sprites[10].setVariant(0);
         sprites[10].drawText(screenGraphics, getString(titleIndex), 10, 3, 4);
      }
   }
   
   // Name entry screen: letter grid with a blinking caret and two buttons below it.
   private static void drawMenuScreen(int selected) {
      // redraw the static backdrop into the back buffer only when flagged dirty
      if ((dirtyFlags & 1) != 0) {
         // The live target is saved so drawing can be redirected to backBuffer and then put back.
         Graphics graphics = screenGraphics;
         setGraphics(backBuffer);
         setClip(0, 0, 320, 220);
         sprites[13].draw(screenGraphics, 0, 0, 0, 0);
         setClip(0, 0, 320, 220);
         sprites[31].draw(screenGraphics, 0, 0, 0, 0);
         sprites[30].draw(screenGraphics, 0, 53, 76, 0);
         sprites[30].draw(screenGraphics, 1, 48, 36, 0);
         setGraphics(graphics);
         // Clearing the bit keeps the static parts from being redrawn every frame until something
         // sets it again.
         dirtyFlags &= ~1;
      }
      screenGraphics.drawImage(background, 0, 0, 0);
      sprites[8].setAlign(0);
      sprites[8].drawText(screenGraphics, editText, 155, 49, 1);
      // drawText centres the string on x 155, and textWidth() is read straight after it, so the
      // left edge is 155 minus half that width; a 60 px name gives 125.
      int textX = 155 - Sprite.textWidth() / 2;
      // Measuring only the text before the caret gives its pixel offset, so the caret sits at left
      // edge plus prefix width, as a 6 px line at y 56.
      sprites[8].setMeasureText(editText.substring(0, comboTimer));
      int endX = textX + Sprite.textWidth();
      int textY = 56;
      int caretX = endX;
      if (frameCountSum % 20 > 10) {
         screenGraphics.setColor(0);
         screenGraphics.drawLine(caretX, 56, caretX + 6, 56);
      }
      setClip(0, 0, 320, 220);
      // Indexes 0 to 46 are grid cells in rows of 10, and 47 and 48 are the two buttons. For
      // example, 23 is column 3 and row 2, so the cursor goes to (110,116); 48 puts it at x 170.
      if (selected <= 46) {
         sprites[30].draw(screenGraphics, 2, 67 + selected % 10 * 20 - 12 - 5, 96 + selected / 10 * 20 - 20, 0);
      } else {
         sprites[30].draw(screenGraphics, 20, 80 + (selected - 47) * 90, 187, 0);
      }
      if (needsRedraw2) {
         for (int slot = 0; slot <= alphabet.length - 1; slot++) {
            if (selected == slot) {
               // While blinkPhase is 0 to 2, the selected letter alternates variants 0, 2, 0; at
               // -1 or above 2 it stays on variant 2.
               if (blinkPhase != -1 && blinkPhase <= 2) {
                  sprites[8].setVariant(blinkPhase % 2 << 1);
               } else {
                  sprites[8].setVariant(2);
               }
            } else {
               sprites[8].setVariant(0);
            }

            sprites[8].drawText(screenGraphics, alphabet[slot], 67 + slot % 10 * 20, 96 + slot / 10 * 20, 3);
         }

         // The two icon cells follow straight after the last letter, at grid positions
         // alphabet.length and alphabet.length+1.
         for (int slot = 0; slot < 2; slot++) {
            sprites[34].draw(screenGraphics, slot + 0, 67 + (alphabet.length + slot) % 10 * 20, 96 + (alphabet.length + slot) / 10 * 20, 0);
         }

         if (selected == 47) {
            sprites[8].setVariant(3);
            if (blinkPhase != -1 && blinkPhase <= 6) {
               // blinkPhase*3 has the same parity as blinkPhase, so phases 0 to 6 flash between
               // variants 0 and 1 before settling on 3.
               sprites[8].setVariant(blinkPhase * 3 % 2);
            }

            // The selected button's label is drawn 2 px right and down of the unselected spot
            // (113,200), and without the frame sprite 19.
            sprites[8].drawText(screenGraphics, getString(1), 115, 202, 3);
         } else {
            sprites[30].draw(screenGraphics, 19, 78, 185, 0);
            sprites[8].setVariant(3);
            sprites[8].drawText(screenGraphics, getString(1), 113, 200, 3);
         }

         if (selected == 48) {
            sprites[8].setVariant(1);
            if (blinkPhase != -1 && blinkPhase <= 6) {
               sprites[8].setVariant(blinkPhase % 2);
            }

            sprites[8].drawText(screenGraphics, getString(10), 205, 202, 3);
         } else {
            sprites[30].draw(screenGraphics, 19, 168, 185, 0);
            sprites[8].setVariant(1);
            sprites[8].drawText(screenGraphics, getString(10), 203, 200, 3);
         }
      }
   }

   // Add each player's remaining tile values (sorted, capped by board size) to tileRow and count tiles per value.
   private static void tallyScores() {
      // The five per-value counters start at zero on every call, but tileRow is only ever added to
      // here.
      for (int p = 0; p < players.length; p++) {
         for (int count = 0; count < 5; count++) {
            cardBonuses[p][count] = 0;
         }
      }
      int count;
      int limit;
      int[] values = new int[21];
      for (int p = 0; p < players.length; p++) {
         count = 0;
         // Players that are ready, or for whom isSpecialTile holds in this mode, get no tally at
         // all.
         if (!players[p].isReady() && !players[p].isSpecialTile(gameMode)) {
            for (int s = 0; s < 21; s++) {
               values[s] = -1;
            }
            for (int s = 0; s < 21; s++) {
               // Only tiles with spin 0 that are still active are counted; count stops growing at
               // 19, so any further tiles overwrite values[19].
               if (players[p].tiles[s].spin == 0 && players[p].tiles[s].active) {
                  values[count] = Player2.typeOf(players[p].tiles[s]);
                  if (count < 19) {
                     count++;
                  }
               }
            }

            // Exchange sort into ascending order, so the lowest tile values come first and are the
            // ones kept under the board-size limit.
            for (int s = 0; s < count; s++) {
               for (int t = count - 1; t > s; t--) {
                  if (values[s] > values[t]) {
                     int tmp2 = values[s];
                     values[s] = values[t];
                     values[t] = tmp2;
                  }
               }
            }

            // The board size caps how many sorted values are added, up to the array length of 21.
            // Unfilled slots stay -1, add nothing and hit the default case.
            if ((limit = players[p].board.size) > 21) {
                limit = 21;
            }
            // Example: values {4,1,2} sort to {1,2,4}. With board size 2, tileRow gains 1+2=3, and
            // slots 4 and 3 each go up by one.
            for (int s = 0; s < limit; s++) {
               if (values[s] >= 0) {
                  players[p].tileRow += values[s];
               }

               switch (values[s]) {
                  case 1:
                     cardBonuses[p][4]++;
                     break;
                  case 2:
                     cardBonuses[p][3]++;
                     break;
                  case 3:
                     cardBonuses[p][2]++;
                     break;
                  case 4:
                     cardBonuses[p][1]++;
                     break;
                  case 5:
                     cardBonuses[p][0]++;
                     break;
                  default:
                     break;
               }
            }
            // The player's score is added last, so tileRow ends up as the kept tile values plus
            // score.
            players[p].tileRow += players[p].score;
         }
      }
   }

   // Draw the per-player score/category list.
   private static void drawPlayerDetail(int playerIndex) {
      if ((dirtyFlags & 1) != 0) {
         Graphics graphics = screenGraphics;
         setGraphics(backBuffer);
         setClip(0, 0, 320, 220);
         sprites[10].setVariant(0);
         sprites[13].draw(screenGraphics, 0, 0, 0, 0);
         sprites[31].draw(screenGraphics, 0, 0, 0, 0);
         sprites[31].draw(screenGraphics, 9, 260, 0, 0);
         sprites[10].setVariant(0);
         sprites[10].drawText(screenGraphics, getString(189), 10, 3, 4);
         sprites[30].draw(screenGraphics, 10, 42, 55, 0);
         sprites[7].setVariant(1);
         setGraphics(graphics);
         dirtyFlags &= ~1;
      }
      screenGraphics.drawImage(background, 0, 0, 0);
      // In gameMode 1 the caller's index is 4 higher than the players index, so 4 maps to
      // players[0]; cardStats uses the same shift.
      if (players[gameMode == 1 ? playerIndex - 4 : playerIndex].isSpecialTile(gameMode)) {
         String s1 = colorNames[players[gameMode == 1 ? playerIndex - 4 : playerIndex].seat];
         String s2 = defaultLabels[players[gameMode == 1 ? playerIndex - 4 : playerIndex].seat];
         // Players for whom isSpecialTile holds show their colour name followed by their seat's
         // defaultLabels entry.
         sprites[10].drawWrapped(screenGraphics, new StringBuffer().append(s1).append("   ").append(s2).toString(), 160, 65, 3);
      } else {
         String s1 = colorNames[players[gameMode == 1 ? playerIndex - 4 : playerIndex].seat];
         sprites[10].drawText(screenGraphics, s1, 160, 65, 3);
      }

      // animated arrows on both sides of the player name
      sprites[29].drawAnimated(screenGraphics, 1, animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 45, 60, 0);
      // The arrow frame runs from animTick mod 15: 0 to 5 gives frame 0, 6 to 10 gives frame 1 and
      // 11 to 14 gives frame 2.
      sprites[29].drawAnimated(screenGraphics, 0, animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 265, 60, 0);
      // Rows use string ids 69 to 73, 15 px apart from y 78, with the count right-aligned at x 252
      // after an "x" at 202.
      for (int row = 0; row < 5; row++) {
         sprites[7].setVariant(1);
         int labelId;
         sprites[7].drawText(screenGraphics, new StringBuffer().append(" ").append(getString(labelId = row + 69)).toString(), 62, 78 + row * 15, 20);
         sprites[7].drawText(screenGraphics, "x", 202, 78 + row * 15, 24);
         sprites[7].setVariant(3);
         sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(cardStats[gameMode == 1 ? playerIndex - 4 : playerIndex][row]).toString(), 252, 78 + row * 15, 24);
      }

      // The three total rows use labels 74 to 76 and cardStats slots 5 to 7, at y 156, 171 and
      // 186.
      sprites[7].setVariant(1);
      sprites[7].setAlign(0);
      sprites[7].drawText(screenGraphics, getString(74), 62, 156, 20);
      sprites[7].flush();
      sprites[7].setVariant(3);
      sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(cardStats[gameMode == 1 ? playerIndex - 4 : playerIndex][5]).toString(), 252, 156, 24);
      sprites[7].setVariant(1);
      sprites[7].drawText(screenGraphics, getString(75), 62, 171, 20);
      sprites[7].setVariant(3);
      sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(cardStats[gameMode == 1 ? playerIndex - 4 : playerIndex][6]).toString(), 252, 171, 24);
      sprites[7].setVariant(1);
      sprites[7].drawText(screenGraphics, getString(76), 62, 186, 20);
      sprites[7].setVariant(3);

      sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(cardStats[gameMode == 1 ? playerIndex - 4 : playerIndex][7]).toString(), 252, 186, 24);
   }

   // Draw the final score table; scores count up while blinkPhase is below 31.
   private static void drawResultsScreen() {
      if ((dirtyFlags & 1) != 0) {
         Graphics graphics = screenGraphics;
         setGraphics(backBuffer);
         setClip(0, 0, 320, 220);
         sprites[13].draw(screenGraphics, 0, 0, 0, 0);
         sprites[31].draw(screenGraphics, 0, 0, 0, 0);
         sprites[31].draw(screenGraphics, 9, 260, 0, 0);
         sprites[30].draw(screenGraphics, 10, 42, 55, 0);
         sprites[10].setVariant(0);
         sprites[10].drawText(screenGraphics, getString(189), 10, 3, 4);
         setGraphics(graphics);
         dirtyFlags &= ~1;
      }
      screenGraphics.drawImage(background, 0, 0, 0);
      Sprite sprite = sprites[10];
      int titleId = 105;
      // Column headings use string ids 105 and 106, centred over the name column and the score
      // column at x 232.
      sprite.drawText(screenGraphics, getString(105), 92, 58, 17);
      sprite = sprites[10];
      titleId = 106;
      sprite.drawText(screenGraphics, getString(106), 232, 58, 17);
      if (autoPlay) {
         if (gameMode == 0 || gameMode == 1) {
            sprites[7].setAlign(-1);
            for (int p = 0; p < players.length; p++) {
               sprites[7].setVariant(1);
               sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(p + 1).append(".  ").append(colorNames[players[p].seat]).toString(), 72, 90 + p * 15, 20);
               sprites[7].setVariant(3);
               // The count-up uses score*blinkPhase/32, and blinkPhase rises once per row drawn,
               // not per frame. With four rows it climbs 4 each frame, and a score of 320 at phase
               // 16 shows 160. From 31 on, the exact score is drawn.
               if (blinkPhase < 31) {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score * blinkPhase / 32).toString(), 232, 90 + p * 15, 24);
                  blinkPhase++;
               } else {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score).toString(), 232, 90 + p * 15, 24);
               }
            }

            sprites[7].flush();
         }

         if (gameMode == 2 || gameMode == 3) {
            // Team modes show two rows, and the partner index (i+2)%4 needs exactly four players.
            for (int p = 0; p < 2; p++) {
               StringBuffer sb = new StringBuffer();
               int nameId = 188;
               // The label is string 188 plus team number (activeIndex2+p)%2+1, and gameMode 2
               // replaces it with the colour name.
               String label = sb.append(getString(188)).append(" ").append((activeIndex2 + p) % 2 + 1).toString();
               if (gameMode == 2) {
                  label = colorNames[activeIndex2 + p];
               }

               sprites[7].setVariant(1);
               sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(p + 1).append(". ").append(label).toString(), 72, 90 + p * 15, 20);
               sprites[7].setVariant(3);
               // team score: a player plus the partner two seats away
               if (blinkPhase < 31) {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append((players[activeIndex2 + p].score + players[(activeIndex2 + p + 2) % 4].score) * blinkPhase / 32).toString(), 232, 90 + p * 15, 24);
                  blinkPhase++;
               } else {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[activeIndex2 + p].score + players[(activeIndex2 + p + 2) % 4].score).toString(), 232, 90 + p * 15, 24);
               }
            }
         }
      } else {
         if (gameMode == 0 || gameMode == 1) {
            for (int p = 0; p < players.length; p++) {
               // gameMode 1 reads altNameIds with the seat reduced by 4; any other mode reads
               // nameIds by seat.
               int[] labels = nameIds;
               if (gameMode == 0) {
                  labels = nameIds;
               } else if (gameMode == 1) {
                  labels = altNameIds;
               }

               sprites[7].setVariant(1);
               // The player whose seat equals activeColor is labelled with colorName instead of a
               // string-table name.
               if (activeColor == players[p].seat) {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(p + 1).append(". ").append(colorName).toString(), 72, 90 + p * 15, 20);
               } else {
                  int nameId;
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(p + 1).append(". ").append(getString(nameId = labels[players[p].seat - (gameMode == 1 ? 4 : 0)])).toString(), 72, 90 + p * 15, 20);
               }
               sprites[7].setVariant(3);
               if (blinkPhase < 31) {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score * blinkPhase / 32).toString(), 232, 90 + p * 15, 24);
                  blinkPhase++;
               } else {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score).toString(), 232, 90 + p * 15, 24);
               }
            }
         }

         if (gameMode == 2 || gameMode == 3) {
            for (int p = 0; p < 2; p++) {
               // The team at activeIndex2 is always drawn first at y 90 and the other team at y
               // 105, whatever their scores.
               if (activeIndex2 == p) {
                  sprites[7].setVariant(1);
                  String text;
                  // With aiAssist, row 1 gets colorName (mode 2) or string 188 plus team number;
                  // without it, row 1 gets string 235 or the team label. Row 2 takes the opposite
                  // choice.
                  if (aiAssist) {
                     if (gameMode == 2) {
                        text = colorName;
                     } else {
                        // Even seats are team 1 and odd seats team 2.
                        int nameId = players[activeIndex2].seat % 2 == 0 ? 1 : 2;
                        StringBuffer sb = new StringBuffer();
                        int unused = 188;
                        text = sb.append(getString(188)).append(" ").append(nameId).toString();
                     }
                  } else if (gameMode == 2) {
                     int nameId = 235;
                     text = getString(235);
                  } else {
                     int nameId = players[activeIndex2].seat % 2 == 0 ? 1 : 2;
                     StringBuffer sb = new StringBuffer();
                     int unused = 188;
                     text = sb.append(getString(188)).append(" ").append(nameId).toString();
                  }
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("1. ").append(text).toString(), 72, 90, 20);
                  sprites[7].setVariant(3);
                  if (blinkPhase < 31) {
                     sprites[7].drawText(screenGraphics, new StringBuffer().append("").append((players[p].score + players[(p + 2) % 4].score) * blinkPhase / 32).toString(), 232, 90, 24);
                     blinkPhase++;
                  } else {
                     sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score + players[(p + 2) % 4].score).toString(), 232, 90, 24);
                  }
               } else {
                  String text;
                  if (!aiAssist) {
                     if (gameMode == 2) {
                        text = colorName;
                     } else {
                        int nameId = players[activeIndex2 + 1].seat % 2 == 0 ? 1 : 2;
                        StringBuffer sb = new StringBuffer();
                        int unused = 188;
                        text = sb.append(getString(188)).append(" ").append(nameId).toString();
                     }
                  } else if (gameMode == 2) {
                     int nameId = 235;
                     text = getString(235);
                  } else {
                     int nameId = players[activeIndex2 + 1].seat % 2 == 0 ? 1 : 2;
                     StringBuffer sb = new StringBuffer();
                     int unused = 188;
                     text = sb.append(getString(188)).append(" ").append(nameId).toString();
                  }

                  sprites[7].setVariant(1);
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("2. ").append(text).toString(), 72, 105, 20);
                  sprites[7].setVariant(3);
                  if (blinkPhase < 31) {
                     sprites[7].drawText(screenGraphics, new StringBuffer().append("").append((players[p].score + players[(p + 2) % 4].score) * blinkPhase / 32).toString(), 232, 105, 24);
                     blinkPhase++;
                  } else {
                     sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score + players[(p + 2) % 4].score).toString(), 232, 105, 24);
                  }
               }
            }
         }
      }
   }
   
   // Pass the turn to the next player still in play; if the search wraps back to a finished current player, change state to 5.
   private static void advanceToNextPlayer() {
      int count;
      int next;

      // Per-turn counters are reset before the search, so they start from zero even when the turn
      // ends in state 5.
      count = players.length;
      next = (currentPlayer + 1) % count;
      dropFrames = 0;
      bombCount = 0;
      animStep3 = 0;
      boardDrawn = false;
      flagAk2 = true;
      // The search starts at the seat after currentPlayer. For example, with four players and
      // current 1 it checks 2, 3, 0 and then 1. It picks the first player who is not finished and
      // who either fails isSpecialTile or is not ready.
      do {
         if (!players[next].finished && (!players[next].isSpecialTile(gameMode) || !players[next].isReady())) {
            selectLevel(next);
            return;
         }
         next = (next + 1) % count;
      } while (currentPlayer != next || !players[next].finished);

      // Reached only once the scan has come back to currentPlayer and that player is finished.
      changeGameState(5);
   }

   // Same as advanceToNextPlayer, but also stops at any player whose bonusTable entry is not 1.
   private static void advanceToNextActivePlayer() {
      int count;
      int next;

      count = players.length;
      next = (currentPlayer + 1) % count;
      dropFrames = 0;
      bombCount = 0;
      animStep3 = 0;
      boardDrawn = false;
      flagAk2 = true;
      do {
         // By operator precedence, a bonusTable entry other than 1 selects that player even if
         // finished or ready.
         if (!players[next].finished && (!players[next].isSpecialTile(gameMode) || !players[next].isReady()) || bonusTable[next] != 1) {
            selectLevel(next);
            return;
         }
         next = (next + 1) % count;
      } while (currentPlayer != next || !players[next].finished);

      changeGameState(5);
   }

   /**
    * Fills a band 220 px wide at x 50, from y down h pixels.
    */
   private static void fillPanel(Graphics graphics, int x, int y, int w, int h) {
      graphics.fillRect(50, y, 220, h);
   }
   
   // Intro/info screen: 0 = init, 1 = input, 2 = paint, 3 = save selection, 4 = leave.
   private void updateScreen(int event) {
      // Init resets the shown entry to 0, marks both the grid and the backdrop for redraw, and
      // sets the hints and awValue.
      if (event == 0) {
         sprites[7].setVariant(1);
         setHints(-1, 2, false);
         awValue = 1;
         startTime2 = 0L;
         animFrame = 0;
         needsRedraw2 = true;
         dirtyFlags |= 1;
      }

      if (event == 3) {
         savedSelection[2] = selectedIndex;
      }

      if (event == 1) {
         int key;
         // findJustReleased code 19 sets flagR, clears flagS and schedules screen 8 with
         // actionTimer 4. The isBronzeRated checks for 3 or 10 step back, and those for 4 or 12
         // step forward.
         if ((key = findJustReleased()) == 19) {
            flagR = true;
            flagS = false;
            logRecord(1, 13, false);
            actionTimer = 4;
            nextScreen = 8;
         } else if (!isBronzeRated(3) && !isBronzeRated(10)) {
            if ((isBronzeRated(4) || isBronzeRated(12)) && animFrame < 36) {
               logRecord(1, 11, false);
               animFrame++;
               needsRedraw2 = true;
            }
         } else if (animFrame > 0) {
            needsRedraw2 = true;
            animFrame--;
            logRecord(1, 11, false);
         }

         // The entry is kept within 0 to 36, giving 37 entries, which matches the "n/37" counter.
         if (animFrame < 0) {
            animFrame = 0;
         }

         if (animFrame > 36) {
            animFrame = 36;
         }

         updateFade(true);
      }

      if (event == 2) {
         screenGraphics.setColor(0);
         // Clearing to black first means that while busy the screen shows only black.
         fillRectCurrent(0, 0, 320, 220);
         if (!busy) {
            if ((dirtyFlags & 1) != 0) {
               Graphics graphics = screenGraphics;
               setGraphics(backBuffer);
               sprites[13].draw(screenGraphics, 0, 0, 0, 0);
               setClip(0, 0, 320, 220);
               sprites[13].draw(screenGraphics, 0, 0, 0, 0);
               drawTitleBar(90, true, false, false);
               setGraphics(graphics);
               dirtyFlags &= ~1;
            }

            screenGraphics.drawImage(background, 0, 0, 0);
            int bob;
            // The arrow offset moves with animTick: 0 to 2 px in the second half of each 30-tick
            // cycle and 1 to 3 px in the first. At tick 20 the offset is 20/5%3 = 1.
            if (animTick % 30 > 14) {
               bob = animTick / 5 % 3;
            } else {
               bob = 3 - animTick / 5 % 3;
            }

            // left/right arrows, hidden at the first and last entry
            if (animFrame != 0) {
               sprites[16].draw(screenGraphics, 0, bob + 20, 110, 0);
            }

            if (animFrame != 36) {
               sprites[16].draw(screenGraphics, 1, 280 - bob, 110, 0);
            }

            // Entries that isNotAchieved reports use frame 62; the others use frame 61 minus that
            // entry's CardDeck.offsets value.
            boolean locked = isNotAchieved(animFrame);
            int value = animFrame;
            int yTop = 75;
            int xMid = 160;
            boolean z1 = locked;
            int copy = value;
            if (z1) {
               sprites[40].draw(screenGraphics, 62, 115, 60, 0);
            } else {
               sprites[40].draw(screenGraphics, 61 - CardDeck.offsets[copy + 0], 115, 60, 0);
            }

            int textId;
            // Each entry's description is string 161 plus its index, wrapped to 220 px and centred
            // around y 171.
            currentText = sprites[7].wrapText(getString(textId = copy + 161), 220);
            sprites[7].setVariant(1);
            sprites[7].setMargin(3);
            sprites[7].drawWrapped(screenGraphics, currentText, 160, 171, 3);
            sprites[7].reset();
            sprites[2].drawText(screenGraphics, new StringBuffer().append("").append(animFrame + 1).append("/").append(37).toString(), 160, 210, 3);
            setClip(0, 0, 320, 220);
         }

         // Cleared after every paint, so the grid is redrawn only after init or an entry change.
         needsRedraw2 = false;
      }

      if (event == 4) {
         // Leaving calls logRecord(0, 0, true), where input events pass a first argument of 1.
         logRecord(0, 0, true);
      }
   }
}
