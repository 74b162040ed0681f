/*
 * Runs a series of game screens as step-driven handlers: step 0 sets a screen up, step 1 reads the
 * most recently released key each update, step 2 paints, and steps 3 and 4 do the extra work a few
 * screens need. All handlers share the static fields below instead of passing values, so each
 * enter step resets its own counters such as timerStep, startTime2, blinkPhase and needsRedraw2.
 * Screens move on either through setPendingState or by setting actionTimer with nextScreen. Paint
 * steps rebuild the static layout into backBuffer only while bit 1 of dirtyFlags is set, then draw
 * background onto screenGraphics. The round-result handler also turns every player's collected
 * tiles into capped category counts and a weighted total.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas holding the per-screen handlers; almost every value lives in static fields, so one
 * screen's leftovers are visible to the next.
 */
public final class Game extends Canvas implements GameConstants, Runnable {
    private static int frameTick, tickCount;
    public  static int gameState;
    private static int bidLevel, menuIndex;
    public  static int animTick;
    /**
     * blinkPhase is -1 while a menu waits for input; a confirming key sets it to 0, each update
     * adds one, and the menu acts on the selection when it reaches 6.
     */
    private static int blinkPhase, animFrame,
                        animStep, lastHeldKey, cooldown;
    private static boolean boardDrawn, isLoaded;
    private static int bombCount, bestScore, animFrame2, bonusCount,
                       dropCounter;
    private static boolean paused;
    public static boolean autoPlay, bonusEnabled;
    private static boolean isSaving, showBanner;
    private static String statusText;
    private static int phase, nextScreen;
    /**
     * Entries of itemCodes are compared only after masking with 0xfffffff, so bits above the low
     * 28 never affect which item is matched.
     */
    private static int[] savedSelection, itemCodes;
    /**
     * actionTimer and nextScreen are always set together in the shown code (timer 4, or 2 for the
     * confirm dialog) to schedule a screen change.
     */
    private static int selectedIndex, actionTimer, deckType;
    private static String[] labels;
    private static int[] bonusTable, iconTable, choiceCodesA, choiceCodesB,
                         chapterIds, chapterKeys;
    /**
     * The help screen reuses these: cellWidth is the chapter, gridX the page inside it, cellHeight
     * the page over all chapters, and totalItems the page count.
     */
    private static int cellWidth, cellHeight, gridX, totalItems;
    /**
     * itemWidths holds the page count per chapter and must be at least as long as chapterKeys.
     */
    private static int[] itemWidths;
    private static boolean busy, hasMap;
    private static int currentCode, answerCode;
    public  static boolean gameOver2;
    private static boolean hasSaveB;
    public  static boolean debugMode;
    /**
     * Bit 1 of dirtyFlags means the static layout in backBuffer must be redrawn; paint steps test
     * it and some clear it.
     */
    public  static int dirtyFlags;
    public  static int lastKey;
    private static boolean bonusGiven;
    private static Image background;
    protected static Graphics backBuffer;
    private static int cursorSlot;
    private static String playerName;
    private static Image[] images;
    public  static Sprite[] sprites;
    private static Animation[] backTileSets;
    private static String currentText;
    private static int timerStep;
    private static long startTime2;
    private static short[] textWidths;
    private static boolean needsRedraw2;
    public  static Player2[] players;
    private static int activeCard;
    public  static int activeColor, gameMode, difficulty;
    private static int matchSetting;
    private static boolean fadeIn, softKeyPressed, backPressed, firePressed;
    /**
     * cardStats has one row of eight per player: columns 0-4 are capped tile categories, 5 and 6
     * are bonuses, and 7 is the weighted total.
     */
    private static int[][] cardStats, cardBonuses;
    private static boolean aiAssist, hasCompleted;
    private static int bufferPos;
    /**
     * streak is a byte that counts rounds finished with aiAssist while bonusEnabled, and drops to
     * 0 after an unassisted one.
     */
    private static byte streak;
    private static int savedLines, savedMoves, savedPieces;
    private static String hintText;
    public  static int bestTime, bestScore3;
    private static boolean confirmedAction, isFadingOut;
    private static int restartCounter;
    private static boolean autoPlaySuspended;
    /**
     * These keep matchSetting, gameMode and activeColor from before a new game is forced to
     * default settings.
     */
    private static int lineSpacing, lineHeight, baseline, savedDifficulty;
    private static boolean keepColor;
    public  static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    private static MIDlet midlet;

    // step 0: enter, 1: update, 2: paint
    private void stateRoundResult(int step) {
      // Step 0 builds the whole score table at once, step 1 moves the player cursor, and step 2
      // draws the player selected by cursorSlot.
      switch (step) {
        case 0:
          setHints(-1, -1, false);
          playSound(0, 1, false);
          prepareResultScreen();
          // A new table is made on every entry, so values from an earlier round never carry over.
          cardStats = new int[4][8];
          cursorSlot = 0;
          // Every player's countTiles runs before any player's discards or discardCount are read
          // below.
          for (int x = 0; x < players.length; ++x)
            players[x].countTiles();
          for (int i = 0; i < players.length; i ++) {
            int p = i;
            int count = players[p].discardCount;
            // The row is zeroed, then columns 0-4 are seeded from that player's cardBonuses before
            // the tiles are counted.
            for (int k = 0; k < 8; k ++)
              cardStats[p][k] = 0;
            for (int k = 0; k < 5; k ++)
              cardStats[p][k] += cardBonuses[p][k];
            // sort each collected tile into its scoring category
            for (int k = 0; k < count; k ++) {
              // Tile 19 goes to column 4, 9 to column 3, 7 and 8 to column 2, 0, 16, 17, 18 and 20
              // to column 1, and every other value to column 0.
              if (players[p].discards[k] == 19)
                cardStats[p][4] ++;
              else
                if (players[p].discards[k] == 9)
                  cardStats[p][3] ++;
                else
                  if (players[p].discards[k] != 7
                      && players[p].discards[k] != 8) {
                    if (players[p].discards[k] != 0
                        && players[p].discards[k] != 16
                        && players[p].discards[k] != 17
                        && players[p].discards[k] != 18
                        && players[p].discards[k] != 20)
                      cardStats[p][0] ++;
                    else
                      cardStats[p][1] ++;
                  } else
                    cardStats[p][2] ++;
            }
            // Caps are 12, 5, 2, 1 and 1 for columns 0-4, so seeded bonuses count only up to the
            // same limits.
            if (cardStats[p][0] > 12)
              cardStats[p][0] = 12;
            if (cardStats[p][1] > 5)
              cardStats[p][1] = 5;
            if (cardStats[p][2] > 2)
              cardStats[p][2] = 2;
            if (cardStats[p][3] > 1)
              cardStats[p][3] = 1;
            if (cardStats[p][4] > 1)
              cardStats[p][4] = 1;
            // Only a full set of 21 discards gets 15 bonus points, plus 5 more when the last
            // discard, index 20, is tile 19.
            if (count == 21) {
              cardStats[p][5] += 15;
              if (players[p].discards[20] == 19)
                cardStats[p][6] += 5;
            }
            // Weights are 5, 4, 3, 2 and 1 for columns 0-4, using shifts for the doubling. With
            // every column at its cap this gives 60+20+6+2+1 = 89, the highest total possible
            // without the 21-tile bonus.
            cardStats[p][7] = cardStats[p][4] + (cardStats[p][3] << 1)
                              + cardStats[p][2] * 3 + (cardStats[p][1] << 2)
                              + cardStats[p][0] * 5 + cardStats[p][5]
                              + cardStats[p][6];
            // A score or total of exactly 89 gets 15 more, written to score, column 5 and the
            // total together. The extra 5 happens when randomRange(0, 100) is above 60, and only
            // once while bonusGiven stays set, because nothing here clears it.
            if (players[p].score == 89 || cardStats[p][7] == 89) {
              players[p].score += 15;
              cardStats[p][5] += 15;
              cardStats[p][7] += 15;
              if (randomRange(0, 100) > 60 && !bonusGiven) {
                players[p].score += 5;
                cardStats[p][6] += 5;
                cardStats[p][7] += 5;
                bonusGiven = true;
              }
            }
            // A total of 105 is shown as 104; no other value is changed.
            if (cardStats[p][7] == 105)
              cardStats[p][7] = 104;
          }
          // The counter chosen by difficulty 0, 1 or 2 goes up only for assisted rounds that the
          // player played themselves.
          if (aiAssist && !autoPlay) {
            if (difficulty == 0)
              ++savedLines;
            if (difficulty == 1)
              ++savedMoves;
            if (difficulty == 2)
              ++savedPieces;
          }
          if (!autoPlay)
            ++bufferPos;
          // dropCounter restarts at 0 and ends up holding how many achievements this round marked.
          dropCounter = 0;
          if (bonusEnabled) {
            if (aiAssist) {
              ++streak;
            } else {
              streak = 0;
            }
          }
          // Achievements 6 through 36 are checked only outside autoPlay, and each is marked at
          // most once because isNotAchieved is tested first.
          for (int k = 6; k <= 36; k ++) {
            if (isNotAchieved(k)
                && !autoPlay
                && isAchievementMet(k)) {
              markAchievement(k + 0);
              ++dropCounter;
            }
          }
          // Achievement 13 is the one the shown code can still mark during autoPlay.
          if (autoPlay && isNotAchieved(13) && isAchievementMet(13)) {
            markAchievement(13);
            ++dropCounter;
          }
          phase = 4;
          dirtyFlags |= 1;
          break;
        case 1:
          int key = findJustReleased();
          // While animTick is negative, keys are ignored and only the hints are cleared.
          if (animTick < 0) {
            setHints(-1, -1, false);
          } else {
            setHints(-1, -1, false);
            if (key == 5 || key == 11) {
              playSound(1, 12, false);
              boolean bonus = bonusEnabled;
              setPendingState(24);
            }
            // Keys 3 or 10 move the cursor back and 4 or 12 move it forward. It wraps over two
            // slots in gameMode 1 and four otherwise; for example slot 3 plus one becomes 4, which
            // wraps to 0.
            if (key == 3 || key == 10)
              cursorSlot --;
            if (key == 4 || key == 12)
              cursorSlot ++;
            if (gameMode == 1) {
              if (cursorSlot < 0)
                cursorSlot = 1;
              if (cursorSlot > 1)
                cursorSlot = 0;
            } else {
              if (cursorSlot < 0)
                cursorSlot = 3;
              if (cursorSlot > 3)
                cursorSlot = 0;
            }
          }
          break;
        case 2:
          // A negative animTick skips drawing and sets fadeIn. The first frame drawn afterwards
          // then skips the blinking hint once, because fadeIn is cleared only at the end.
          if (animTick < 0) {
            fadeIn = true;
            return;
          }
          if (animTick < 0) {
            if (gameMode == 1)
              drawPlayerDetail(cursorSlot + 4);
            else
              drawPlayerDetail(cursorSlot);
            return;
          }
          // In gameMode 1 the two cursor slots map to player views 4 and 5.
          if (gameMode == 1)
            drawPlayerDetail(cursorSlot + 4);
          else
            drawPlayerDetail(cursorSlot);
          // The hint button is clipped to the bottom band, from y 190 to 220 across the full
          // width.
          if (isBlinkOn() && !fadeIn) {
            backBuffer.setClip(0, 190, 320, 30);
            drawButton(7, 1, hintText, 160, 210, 3);
          }
          fadeIn = false;
          break;
      }
    }

    private static void stateSplash(int step) {
      switch (step) {
        case 0:
          setHints(-1, -1, false);
          String soundQuestion;
          // When the app property equals "0", gameOver2 is set and sound starts at once. Otherwise
          // screen 30 opens through initScreen with busy set, and painting waits while busy holds.
          if ((soundQuestion = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null
              && soundQuestion.compareTo("0") == 0) {
            gameOver2 = true;
            playSound(0, 0, true);
          } else {
            initScreen(30, 0, false);
            busy = true;
          }
          sprites[0] = null;
          // timerStep 1 with startTime2 0 is the timer reset that every enter step repeats.
          timerStep = 1;
          startTime2 = 0L;
          dirtyFlags |= 1;
          break;
        case 1:
          // hasMap signals an answer waiting in currentCode and answerCode. It is cleared as soon
          // as it is read, so an answer is handled once. Answer 1 to code 30 turns gameOver2 on,
          // and any other answer turns it off.
          if (hasMap) {
            hasMap = false;
            dirtyFlags |= 1;
            if (currentCode == 30) {
              if (answerCode == 1) {
                gameOver2 = true;
                playSound(1, 12, false);
                playSound(0, 0, true);
              } else {
                gameOver2 = false;
              }
            }
          }
          int key;
          // Keys 5 or 11 leave for state 7 whether or not the question was answered.
          if ((key = findJustReleased()) == 5 || key == 11) {
            playSound(1, 12, false);
            setPendingState(7);
          }
          break;
        case 2:
          setClip(0, 0, 320, 220);
          if (!busy)
            screenGraphics.drawImage(images[0], 0, 0, 0);
          if (!busy && isBlinkOn()) {
            setClip(0, 0, 320, 220);
            int textId = 40;
            drawButton(8, 0, getString(40), 160, 185, 3);
          }
          break;
        // Step 4 only restarts sound with the same call the enter step makes.
        case 4:
          playSound(0, 0, true);
          break;
      }
    }

    private void stateOptionsMenu(int step) {
      switch (step) {
        case 0:
          // The list is built from choiceCodesB; the same selection pattern is repeated in the
          // toggle and new-game menus.
          setMenuList(2, choiceCodesB, 3);
          setHints(1, 2, false);
          blinkPhase = -1;
          selectedIndex = 0;
          timerStep = 1;
          startTime2 = 0L;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 3:
          blinkPhase = -1;
          break;
        case 1:
          // The selection can move only while idle, so it stays fixed during the six-update
          // confirm delay.
          if (blinkPhase == -1)
            moveSelection();
          if (blinkPhase >= 0)
            ++blinkPhase;
          int key;
          // Only the first confirming key plays the sound and starts the count. softKeyPressed or
          // firePressed records which kind of key it was.
          if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
            if (blinkPhase < 0) {
              playSound(1, 12, false);
              blinkPhase = 0;
            }
            if (key == 18)
              softKeyPressed = true;
            if (key == 5 || key == 11)
              firePressed = true;
          }
          // Key 19 counts as back only while idle, and leads to screen 11.
          if (blinkPhase == -1 && key == 19) {
            backPressed = true;
            firePressed = false;
            playSound(1, 13, false);
            actionTimer = 4;
            nextScreen = 11;
          }
          // Six updates after confirmation, item code 25, 27 or 30 opens screen 13 with deckType
          // 1, 2 or 4. blinkPhase is not reset here; step 3 sets it back to -1.
          if (blinkPhase == 6) {
            if ((itemCodes[selectedIndex]
                 & 0xfffffff) == 25) {
              actionTimer = 4;
              nextScreen = 13;
              deckType = 1;
            } else {
              if ((itemCodes[selectedIndex] & 0xfffffff)
                  == 27) {
                actionTimer = 4;
                nextScreen = 13;
                deckType = 2;
              } else {
                if ((itemCodes[selectedIndex]
                     & 0xfffffff) == 30) {
                  actionTimer = 4;
                  nextScreen = 13;
                  deckType = 4;
                }
              }
            }
          }
          updateFade(true);
          break;
        case 2:
          // The previous screenGraphics is kept in g and put back after drawing through
          // backBuffer, so later drawing goes to the usual target.
          if (needsRedraw2 || forceRedraw) {
            if ((dirtyFlags & 1) != 0) {
              Graphics g = screenGraphics;
              setGraphics(backBuffer);
              setClip(0, 0, 320, 220);
              drawTitleBar(22, true, false,
                      false);
              setGraphics(g);
            }
            screenGraphics.drawImage(background, 0, 0, 0);
            drawItemList(130);
            setClip(0, 0, 320, 220);
            needsRedraw2 = false;
          }
          break;
      }
    }

    private void stateOptionToggle(int step) {
      switch (step) {
        case 0:
          setMenuList(-1, choiceCodesA, 3);
          // The cursor starts on the current setting: index 0 when the flag chosen by deckType is
          // true, index 1 when false.
          if (deckType == 1)
            selectedIndex = gameOver2 ? 0 : 1;
          else {
            if (deckType == 2)
              selectedIndex = hasSaveB ? 0 : 1;
            else {
              if (deckType == 4)
                selectedIndex = debugMode ? 0 : 1;
            }
          }
          setHints(1, 2, false);
          blinkPhase = -1;
          timerStep = 1;
          startTime2 = 0L;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 3:
          blinkPhase = -1;
          break;
        case 1:
          if (blinkPhase == -1)
            moveSelection();
          if (blinkPhase >= 0)
            ++blinkPhase;
          int key;
          if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
            if (blinkPhase < 0) {
              // For deckType 1 the confirm sound is held back, and it plays only after code 28 has
              // set gameOver2 true.
              if (deckType != 1)
                playSound(1, 12, false);
              blinkPhase = 0;
            }
            if (key == 18)
              softKeyPressed = true;
            if (key == 5 || key == 11)
              firePressed = true;
          }
          if (blinkPhase == -1 && key == 19) {
            backPressed = true;
            firePressed = false;
            playSound(1, 13, false);
            actionTimer = 4;
            nextScreen = 12;
          }
          // Resetting blinkPhase first lets the menu accept input again. Code 28 turns the flag
          // chosen by deckType on and code 29 turns it off, and each change is saved straight
          // away. Both paths return to screen 12.
          if (blinkPhase == 6) {
            blinkPhase = -1;
            if ((itemCodes[selectedIndex]
                 & 0xfffffff) == 28) {
              switch (deckType) {
                case 1:
                  gameOver2 = true;
                  saveSettings();
                  playSound(1, 12, false);
                  break;
                case 2:
                  hasSaveB = true;
                  saveSettings();
                  // Turning hasSaveB or debugMode on also vibrates for 300.
                  vibrate(300);
                  break;
                case 4:
                  debugMode = true;
                  saveSettings();
                  vibrate(300);
                  break;
                default:
                  break;
              }
            } else {
              if ((itemCodes[selectedIndex]
                   & 0xfffffff) == 29) {
                switch (deckType) {
                  case 1:
                    // Turning gameOver2 off calls loadRecords before the flag changes.
                    loadRecords();
                    gameOver2 = false;
                    saveSettings();
                    break;
                  case 2:
                    hasSaveB = false;
                    saveSettings();
                    break;
                  case 4:
                    debugMode = false;
                    saveSettings();
                    break;
                  default:
                    break;
                }
              }
            }
            actionTimer = 4;
            nextScreen = 12;
          }
          updateFade(true);
          break;
        case 2:
          if (needsRedraw2 || forceRedraw) {
            if ((dirtyFlags & 1) != 0) {
              Graphics g = screenGraphics;
              setGraphics(backBuffer);
              setClip(0, 0, 320, 220);
              drawTitleBar(-1, true, false, false);
              int titleId = 0;
              // titleId matches the item code that led here from the options menu: deckType 1, 2
              // and 4 give 25, 27 and 30.
              switch (deckType) {
                case 1:
                  titleId = 25;
                  break;
                case 2:
                  titleId = 27;
                  break;
                case 4:
                  titleId = 30;
                  break;
                default:
                  break;
              }
              drawTitleBar(titleId, true, false, false);
              setGraphics(g);
            }
            screenGraphics.drawImage(background, 0, 0, 0);
            drawItemList(132);
            setClip(0, 0, 320, 220);
            needsRedraw2 = false;
          }
          break;
      }
    }

    private void stateHelpPages(int step) {
      switch (step) {
        case 0:
          markTimerStart();
          cellHeight = 0;
          totalItems = 0;
          gridX = 0;
          cellWidth = 0;
          // count the pages of seven lines each chapter needs
          for (int i = 0; i < chapterKeys.length; i ++) {
            int pages;
            // Element 0 of the measured result is used as the chapter's line count at width 220,
            // and pages round up with at least one. For example 7 lines give 1 page, 14 give 2,
            // and 15 give 3.
            if ((textWidths = sprites[2].measureText(getString(chapterKeys[i]),
                                                     220,
                                                     0))[0] <= 7)
              pages = 1;
            else {
              if (textWidths[0] % 7 == 0)
                pages = textWidths[0] / 7;
              else
                pages = textWidths[0] / 7 + 1;
            }
            totalItems += pages;
            itemWidths[i] = pages;
          }
          setHints(-1, 2, false);
          timerStep = 1;
          startTime2 = 0L;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 3:
          // Step 3 saves the current selectedIndex in slot 2 of savedSelection.
          savedSelection[2] = selectedIndex;
          break;
        case 1:
          markTimerStart();
          int key;
          // Going back inside a chapter lowers gridX; from a chapter's first page it moves to the
          // last page of the previous chapter. With itemWidths {2,3}, global page 2 (chapter 1,
          // page 0) becomes chapter 0, page 1.
          if ((key = findJustReleased()) == 10 || key == 3) {
            if (cellHeight > 0) {
              cellHeight --;
              if (gridX > 0)
                gridX --;
              else if (gridX == 0 && cellWidth > 0) {
                --cellWidth;
                gridX = itemWidths[cellWidth] - 1;
              }
              playSound(1, 11, false);
            }
            needsRedraw2 = true;
          }
          // Going forward mirrors this, and cellHeight stops at totalItems - 1, so the indices
          // never pass the last page.
          if (key == 12 || key == 4) {
            if (cellHeight < totalItems - 1) {
              cellHeight ++;
              if (gridX < itemWidths[cellWidth] - 1)
                gridX ++;
              else if (gridX == itemWidths[cellWidth] - 1
                       && cellWidth < itemWidths.length - 1) {
                gridX = 0;
                ++cellWidth;
              }
              playSound(1, 11, false);
            }
            needsRedraw2 = true;
          }
          if (key == 19) {
            backPressed = true;
            firePressed = false;
            playSound(1, 13, false);
            actionTimer = 4;
            nextScreen = 15;
          }
          updateFade(true);
          break;
        case 2:
          if (needsRedraw2 || forceRedraw) {
            if ((dirtyFlags & 1) != 0) {
              Graphics g = screenGraphics;
              setGraphics(backBuffer);
              setClip(0, 0, 320, 220);
              drawTitleBar(234, true, false, false);
              setGraphics(g);
              dirtyFlags &= ~1;
            }
            screenGraphics.drawImage(background, 0, 0, 0);
            // Arrow frames follow animTick % 15: 0-5 give frame 0, 6-10 frame 1, and 11-14 frame
            // 2. The arrow at x 30 is hidden on the first page and the one at x 280 on the last.
            if (cellHeight != 0)
              sprites[29].drawFrame(screenGraphics,
                                    1,
                                    (animTick % 15 > 5 ? (animTick % 15 > 10 ? 2 : 1) : 0),
                                    30,
                                    110,
                                    0);
            if (cellHeight != totalItems - 1)
              sprites[29].drawFrame(screenGraphics,
                                    0,
                                    (animTick % 15 > 5 ? (animTick % 15 > 10 ? 2 : 1) : 0),
                                    280,
                                    110,
                                    0);
            setClip(0, 0, 320, 220);
            setClip(0, 0, 320, 220);
            sprites[2].setTextStyle(2);
            // The counter shows pages starting at 1, so the first page reads "1 / totalItems".
            sprites[2].drawString(screenGraphics,
                                  "" + (cellHeight + 1) + " / " + totalItems,
                                  160,
                                  210,
                                  3);
            sprites[10].setFontSize(1);
            sprites[30].drawAt(screenGraphics,
                               11,
                               60,
                               32,
                               0);
            sprites[10].drawString(screenGraphics,
                                   getString(chapterIds[cellWidth]),
                                   160,
                                   37,
                                   1);
            // The chapter text is measured again on every paint, and drawSegment shows seven lines
            // starting at line gridX * 7.
            currentText = getString(chapterKeys[cellWidth]);
            textWidths = sprites[2].measureText(currentText, 220, 0);
            sprites[2].drawSegment(screenGraphics,
                                   currentText,
                                   textWidths,
                                   160,
                                   83,
                                   gridX * 7,
                                   7,
                                   1);
            sprites[2].resetStyle();
            // Setting needsRedraw2 again keeps this screen repainting every frame, so the animated
            // arrow frames keep advancing.
            needsRedraw2 = true;
            // From chapter 2 on, a heading string is drawn, taken from 223 onward: chapter 2 gives
            // 223 and chapter 3 gives 224.
            if (cellWidth >= 2)
              sprites[8].drawString(screenGraphics,
                                    getString(223 + cellWidth - 2),
                                    160,
                                    74,
                                    1);
          }
          break;
      }
    }

    private void stateNewGameMenu(int step) {
      switch (step) {
        case 0:
          setMenuList(3, iconTable, 3);
          setHints(1, 2, false);
          timerStep = 1;
          startTime2 = 0L;
          blinkPhase = -1;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 1:
          // An answer is read here instead of keys. Only code 232 with answer 1, the dialog opened
          // from item 233, starts a game; any other answer just ends this update.
          if (hasMap) {
            dirtyFlags |= 1;
            hasMap = false;
            startTime2 = 0L;
            timerStep = 1;
            blinkPhase = -1;
            if (currentCode == 232 && answerCode == 1) {
              confirmedAction = true;
              restartCounter = 0;
              isFadingOut = true;
              // A game started during autoPlay switches autoPlay off and sets autoPlaySuspended
              // and paused.
              if (autoPlay) {
                autoPlaySuspended = true;
                autoPlay = false;
                paused = true;
              }
              // Unless keepColor is set, a bonus round first resets activeColor to 4 in gameMode 1
              // and 0 otherwise, before that color is saved into baseline.
              if (!keepColor && bonusEnabled) {
                if (gameMode == 1)
                  activeColor = 4;
                else
                  activeColor = 0;
              }
              // remember the current settings before starting with defaults
              lineSpacing = matchSetting;
              savedDifficulty = difficulty;
              lineHeight = gameMode;
              baseline = activeColor;
              // The new game always starts with difficulty 0, matchSetting 70, gameMode 0 and
              // color 0.
              difficulty = 0;
              matchSetting = 70;
              gameMode = 0;
              activeColor = 0;
              startNewGame();
              // If the active card's player passes isSpecialTile for the new mode, state 1
              // follows, otherwise state 3. Returning here skips updateFade.
              if (players[activeCard].isSpecialTile(gameMode)) {
                changeGameState(1);
                return;
              }
              changeGameState(3);
              return;
            }
          } else {
            if (blinkPhase == -1)
              moveSelection();
            if (blinkPhase >= 0)
              ++blinkPhase;
            int key;
            if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
              if (blinkPhase < 0) {
                playSound(1, 12, false);
                blinkPhase = 0;
              }
              if (key == 18)
                softKeyPressed = true;
              if (key == 5 || key == 11)
                firePressed = true;
            }
            if (blinkPhase == -1 && key == 19) {
              backPressed = true;
              firePressed = false;
              playSound(1, 13, false);
              actionTimer = 4;
              nextScreen = 11;
            }
            if (blinkPhase == 6) {
              blinkPhase = -1;
              // Item 234 opens state 14 directly; item 233 opens confirm dialog 232 after a
              // shorter timer of 2.
              if ((itemCodes[selectedIndex]
                   & 0xfffffff) == 234) {
                setPendingState(14);
              } else {
                if ((itemCodes[selectedIndex]
                     & 0xfffffff) == 233) {
                  actionTimer = 2;
                  initScreen(232, 0, false);
                }
              }
            }
            updateFade(true);
          }
          break;
        case 2:
          if (needsRedraw2 || forceRedraw) {
            // The screen is first filled with color 0. While busy, only this fill is drawn and
            // needsRedraw2 stays true, so it repaints until busy clears.
            screenGraphics.setColor(0);
            fillRectCurrent(0, 0, 320, 220);
            if (!busy) {
              if ((dirtyFlags & 1) != 0) {
                Graphics g = screenGraphics;
                setGraphics(backBuffer);
                drawTitleBar(23, true, false, false);
                setGraphics(g);
                dirtyFlags &= ~1;
              }
              screenGraphics.drawImage(background, 0, 0, 0);
              drawItemList(132);
              setClip(0, 0, 320, 220);
            }
            if (!busy)
              needsRedraw2 = false;
          }
          break;
      }
    }

    private void stateChapterIntro(int step) {
      switch (step) {
        case 0:
          setHints(-1, -1, false);
          // String table 2 is loaded only to fetch and measure this chapter's text at width 270;
          // table 1 is loaded back afterwards. The index is 10 + bestTime * 5 + bestScore3, so
          // bestTime 1 and bestScore3 3 give 18.
          loadStringTable(playerName, 2);
          currentText = getString(10 + bestTime * 5 + bestScore3);
          textWidths = sprites[7].measureText(currentText, 270, 0);
          loadStringTable(playerName, 1);
          timerStep = 1;
          startTime2 = 0L;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 3:
          // Step 3 calls resetGameState.
          resetGameState();
          break;
        case 1:
          int key;
          if ((key = findJustReleased()) == 5 || key == 11) {
            playSound(1, 12, false);
            phase = 3;
            showBanner = true;
            bonusEnabled = false;
            needsRedraw2 = false;
            // bestScore3 moves through the parts of one bestTime. After part 4 with aiAssist or
            // hasCompleted, bestTime advances mod 6 and bestScore3 restarts at 0; for example 2/4
            // becomes 3/0 with nextScreen 41. When bestTime is already 5, state 43 is chosen
            // instead.
            if (bestScore3 == 4
                && (aiAssist || hasCompleted)) {
              if (bestTime == 5) {
                setPendingState(43);
                updateFade(true);
                return;
              }
              nextScreen = 41;
              bestTime = animFrame = (bestTime + 1) % 6;
              bestScore3 = 0;
            } else {
              // Otherwise the part number goes up by one, and animFrame gets the new value; for
              // example bestScore3 2 becomes 3.
              nextScreen = 42;
              animFrame = bestScore3 +1;
              bestScore3++;
            }
            setPendingState(5);
          }
          updateFade(true);
          break;
        case 2:
          // The layout is drawn into backBuffer once per dirty period, and the bit is cleared
          // after it.
          if ((dirtyFlags & 1) != 0) {
            Graphics g = screenGraphics;
            setGraphics(backBuffer);
            setClip(0, 0, 320, 220);
            sprites[13].drawAt(screenGraphics, 0, 0, 0, 0);
            sprites[30].drawAt(screenGraphics, 22, 20, 65, 0);
            sprites[30].drawAt(screenGraphics, 11, 60, 40, 0);
            sprites[10].setFontSize(0);
            sprites[10].drawString(screenGraphics,
                                   getString(164),
                                   160,
                                   45,
                                   1);
            sprites[31].drawAt(screenGraphics, 9, 260, 0, 0);
            sprites[42].drawAt(screenGraphics, 37, 255, 115, 0);
            sprites[10].setFontSize(1);
            sprites[7].setTextStyle(4);
            sprites[7].drawSegment(screenGraphics,
                                   currentText,
                                   textWidths,
                                   160,
                                   95,
                                   0,
                                   20,
                                   1);
            sprites[7].resetStyle();
            sprites[10].setTextStyle(-5);
            // currentText is overwritten here with the wrapped string 67, while textWidths still
            // holds the chapter text's measurement.
            currentText = sprites[10].wrapText(getString(67), 220);
            sprites[10].drawStringCentered(screenGraphics,
                                           currentText,
                                           160,
                                           70,
                                           1);
            sprites[10].resetStyle();
            setGraphics(g);
            dirtyFlags &= ~1;
          }
          screenGraphics.drawImage(background, 0, 0, 0);
          if (!busy && isBlinkOn()) {
            setClip(0, 0, 320, 220);
            drawButton(8, 0, hintText, 160, 208, 3);
          }
          setClip(0, 0, 320, 220);
          needsRedraw2 = false;
          break;
      }
    }
}
