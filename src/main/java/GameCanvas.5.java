/*
 * Implements the game canvas's screen painting, achievement checks, end-of-round scoring and turn
 * hand-off, keeping nearly all state in static fields that every method reads and writes. The game
 * screens redraw their static background into an off-screen image only while bit 4 of dirtyFlags
 * is set, then clear that bit. On every call they add blinking or cursor-dependent parts, timed by
 * frameTick and animTick. Achievement checks combine difficulty, mode, win counters and sticky
 * round flags, and record unlocks in two parallel byte arrays. At the end of a round, scoreHands
 * totals the open cell values of unfinished computer players, and advanceTurn hands play to the
 * next eligible seat or switches to mode 5.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenId;
    public static int frameCounter;
    /**
     * Blinking prompts are drawn only when frameTick % 5 is below 4, so they are visible four
     * ticks out of every five.
     */
    public static int frameTick;
    public static int tickCount;
    public static int menuIndex;
    /**
     * Selection index 0 to 3 read by the game screens; in gameMode 2, cursors 0 and 2 light one
     * pair of highlight frames and cursors 1 and 3 light the other pair.
     */
    public static int cursor;
    private static long lastFrameTime;
    public static int animFrame;
    public static int roundCount;
    public static int bonusValue;
    public static int achievementCount;
    public static boolean bonusMode;
    public static boolean achievementFlag31;
    static int[] intTable;
    static String pendingText;
    public static boolean optionFlag;
    public static int[] intBuffer;
    public static int offsetX;
    public static int offsetY;
    public static int offsetZ;
    public static String[] texts;
    public static final int[] frameOffsets;
    public static final int[] frameSizes;
    public static final int[] colorTable;
    /**
     * Bit 4 means the static background of the game screens must be repainted into backBuffer;
     * each painter clears the bit after repainting, so later frames only reuse the stored image
     * until the bit is set again.
     */
    public static int dirtyFlags;
    /**
     * Key sequence that checkKeySequence tracks; its length is the number of accepted keys needed
     * to complete it.
     */
    private static int[] cheatCode;
    /**
     * Off-screen image holding the static background of the game screens; drawGameScreen copies it
     * to the screen on every call.
     */
    protected static Image backBuffer;
    protected static Graphics backBufferGraphics;
    public static boolean debugEnabled;
    public static String titleText;
    public static Sprite[] sprites;
    public static String messageText;
    public static String wrappedText;
    public static PlayerData[] players;
    public static int currentPlayer;
    public static int gameMode;
    public static int difficulty;
    public static int targetScore;
    /**
     * Per player, counts of scored cell values: slot 0 counts value 5, slot 1 value 4, and so on
     * down to slot 4 for value 1; scoreHands zeroes and refills it.
     */
    public static int[][] comboCounts;
    public static boolean playerWon;
    public static int score;
    /**
     * Unlock marks indexed by achievement id; nonzero means unlocked, and the shown code only ever
     * sets entries, never clears them.
     */
    private static byte[] getAchvIndicator;
    /**
     * Parallel marks set together with getAchvIndicator; clearUnlocked resets ids 0 to 63 here
     * only, so the array needs at least 64 entries while the real unlock state stays intact.
     */
    public static byte[] getAchvIndicatorShown;
    /**
     * Compared for exact equality with 3, 5, 10 and 30 by achievements 33 to 36.
     */
    private static byte winStreak;
    /**
     * Win counters for difficulty 0, 1 and 2; their sum is the total win count used by
     * achievements 14 to 18.
     */
    private static int winsLevel0;
    private static int winsLevel1;
    private static int winsLevel2;
    public static boolean achievementFlag22;
    /**
     * Sticky flags that updateRoundFlags only ever sets to true; nothing shown resets them.
     */
    private static boolean big109;
    private static boolean adapted218;
    public static boolean achievementFlag25;
    private static boolean occasion20;
    public static boolean achievementFlag28;
    /**
     * Set by updateBoardFlags from the human players' cells.
     */
    private static boolean filledinTop;
    private static boolean fullBoard;
    public static String hintText;
    /**
     * Bit mask tested by isBitUnset; bit n set means entry n has been reached.
     */
    private static int reachedMaskLow;
    /**
     * Cell occupancy bits; a cell at row r and column c uses bit r * 5 + c, so rows 0 to 6 fit in
     * the 31 low bits.
     */
    private static int cellBits;
    /**
     * One-based cell index, row * 5 + column + 1, so 0 matches no cell.
     */
    private static int lastMove;
    /**
     * Number of keys of cheatCode matched so far.
     */
    private static int comboIndex;
    /**
     * Most recently accepted key; checkKeySequence compares it with cheatCode[comboIndex - 1] to
     * decide whether to continue or reset.
     */
    private static int lastComboKey;
    private static int lastComboValue;
    /**
     * Selects which panel drawSpellerResultScreen paints; values without a branch paint nothing.
     */
    public static int resultState;
    public static Graphics screenGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Drives drawBlinkCursor, which draws on 9 of every 20 ticks.
     */
    private static int animTick;

    /**
     * Paints the result panel chosen by resultState. States 1, 2, 3 and 10 build their panel
     * inline with background frame 11 of sprites[18], and the other states delegate to drawMessage
     * with a string id and a prompt flag. Each text block is wrapped to 110 pixels after
     * setStartLine(0) and closed with endText, so no wrap or scroll position carries over between
     * panels.
     */
    final void drawSpellerResultScreen()
    {
        // Font 0 is the default; state 1 switches to font 1 only for its title and switches back
        // before drawing the body.
        sprites[2].setFont(0);
        if (resultState == 1)
        {
            // State 1 shows a centred title at (64,10), body text from (10,47) and a blinking
            // prompt at (105,80).
            setClipRect(0, 0, screenWidth, screenHeight);
            sprites[18].drawFrame(screenGraphics, 11, 5, 1, 0);
            sprites[2].setFont(1);
            sprites[2].drawString(screenGraphics, getString(159), 64, 10,
                                  3);
            sprites[2].setFont(0);
            sprites[2].setStartLine(0);
            // The result is kept in the shared wrappedText field, which every panel overwrites.
            wrappedText = sprites[2].wrapText(getString(160), 110);
            sprites[2].
                    drawText(screenGraphics,
                             wrappedText, 10, 47, 6);
            if (frameTick % 5 < 4)
            {
                sprites[18].
                        drawFrame(screenGraphics, 8, 105, 80, 0);
            }
            sprites[2].
                    endText();
            // The early return ends state 1 here; the later branches fall through to the end of
            // the method.
            return;
        }
        else if (resultState == 2 || resultState == 3)
        {
            // States 2 and 3 share one panel. The two strings are joined before wrapping so they
            // flow as one paragraph, and this panel has no prompt.
            setClipRect(0, 0, screenWidth, screenHeight);
            sprites[18].drawFrame(screenGraphics, 11, 5, 1, 0);
            sprites[2].
                    setStartLine(0);
            wrappedText = sprites[2].wrapText(getString(161) +
                                              getString(162),
                                              110);
            sprites[2].
                    drawText(screenGraphics,
                             wrappedText, 10, 47, 6);
            sprites[2].
                    endText();
        }
        else if (resultState == 4)
        {
            // nothing is drawn in this state
        }
        else if (resultState == 5)
        {
            // Only states 5 and 16 pass true and show the blinking prompt. States 6, 7 and 8 show
            // the same string 164, and states 11 and 12 both show string 167.
            drawMessage(163, 2, true);
        }
        else if (resultState ==
                 6)
        {
            drawMessage(164, 2,
                        false);
        }
        else if (resultState == 7)
        {
            drawMessage(164, 2,
                        false);
        }
        else if (resultState == 8)
        {
            drawMessage(164, 2,
                        false);
        }
        else if (resultState == 9)
        {
            drawMessage(165, 2,
                        false);
        }
        else if (resultState == 10)
        {
            // State 10 matches the state 1 layout without a title, with the text raised to y 43.
            setClipRect(0, 0, screenWidth, screenHeight);
            sprites[18].drawFrame(screenGraphics, 11, 5, 1, 0);
            sprites[2].
                    setStartLine(0);
            wrappedText = sprites[2].wrapText(getString(166), 110);
            sprites[2].
                    drawText(screenGraphics,
                             wrappedText, 10, 43, 6);
            if (frameTick % 5 < 4)
            {
                sprites[18].
                        drawFrame(screenGraphics, 8, 105, 80, 0);
            }
            sprites[2].
                    endText();
        }
        else if (resultState ==
                 11)
        {
            drawMessage(167, 2,
                        false);
        }
        else if (resultState == 12)
        {
            drawMessage(167, 2,
                        false);
        }
        else if (resultState == 13)
        {
            drawMessage(168, 2, false);
        }
        else if (resultState == 14)
        {
            drawMessage(169, 2, false);
        }
        else if (resultState == 15)
        {
            drawMessage(170, 2, false);
        }
        else if (resultState == 16)
        {
            drawMessage(171, 2, true);
        }
    }

    /**
     * Paints a one-string panel: frame 12 of sprites[18] at (5,1), the string wrapped to 110
     * pixels and drawn from (10,30), and, when button is true, a prompt frame at (105,58) on four
     * ticks of every five. It sits higher than the inline panels, which place text at y 47 or 43
     * and the prompt at y 80.
     */
    private static void drawMessage(int text, int x, boolean button)
    {
        setClipRect(0, 0, screenWidth, screenHeight);
        sprites[18].drawFrame(screenGraphics,
                              12, 5, 1, 0);
        (sprites[2]).
                setStartLine(0);
        wrappedText =
                        sprites[2]
                                .wrapText(getString(text),
                                          110);
        (sprites[2]).
                drawText(screenGraphics,
                         wrappedText, 10, 30, 6);
        if (button && frameTick % 5 < 4)
        {
            sprites[18].drawFrame(screenGraphics,
                                  8, 105, 58, 0);
        }
        (sprites[2]).
                endText();
    }

    /**
     * Paints the mode-dependent option overlay. The background is repainted into the back buffer
     * only while dirty bit 4 is set. The cursor then selects which frames of sprites[7] light up
     * at the shared position (39,55), and a hint label is added at the bottom when shouldShowHint
     * allows it.
     */
    static void drawGameOverlay(int soundTemp)
    {
        // Each flag selects one highlight frame of sprites[7]: _drawToTip frame 7, soundwon frame
        // 9, drawToHint frame 6, drawToTryAgain frame 8.
        int _drawToTip = 0;
        int soundwon = 0;
        int drawToHint = 0;
        int drawToTryAgain = 0;
        // the static part is drawn into the back buffer once while dirty flag 4 is set
        if ((dirtyFlags & 4) != 0)
        {
            // The current drawing context is saved so it can be restored once the background has
            // been painted into backBufferGraphics.
            Graphics g = screenGraphics;
            setGraphics(backBufferGraphics);
            setDrawColor(1718382705);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[17].drawFrame(screenGraphics,
                                  41, 5, 30, 0);
            sprites[18].drawFrame(screenGraphics,
                                  7, 11, 20, 0);
            sprites[2].
                    drawString(screenGraphics,
                               getString(15),
                               screenWidth >>
                               1, 28, 3);
            String s = getString(16);
            // gameMode 2 uses string 17 in place of 16 for the wrapped description, centred at y
            // 48 with width 112.
            if (gameMode == 2)
            {
                s = getString(17);
            }
            wrappedText =
                            sprites[2]
                                    .wrapText(s, 112);
            sprites[2].
                    drawText(screenGraphics,
                             wrappedText, screenWidth >> 1, 48,
                             3);
            // gameMode 1 uses frame 21 of sprites[6] and all other modes use frame 20.
            if (gameMode == 1)
            {
                sprites[6].drawFrame(screenGraphics,
                                     21, 39, 55,
                                     0);
            }
            else
            {
                sprites[6].drawFrame(screenGraphics,
                                     20, 39, 55,
                                     0);
            }
            setGraphics(g);
            // Clearing bit 4 stops the background from being repainted on every frame until some
            // other code sets the bit again.
            dirtyFlags &=
                    ~4;
        }
        // In gameMode 2, two frames light at once. Cursors 0 and 2 light frames 7 and 9, and
        // cursors 1 and 3 light frames 8 and 6.
        if (gameMode == 2)
        {
            if (cursor == 0)
            {
                _drawToTip = 1;
                soundwon = 1;
            }
            else if (cursor == 1)
            {
                drawToTryAgain = 1;
                drawToHint = 1;
            }
            else if (cursor == 2)
            {
                _drawToTip = 1;
                soundwon = 1;
            }
            else if (cursor == 3)
            {
                drawToTryAgain = 1;
                drawToHint = 1;
            }
        }
        else
        {
            // In the other modes each cursor lights a single frame: 0 gives 7, 1 gives 8, 2 gives
            // 9, 3 gives 6. Any other cursor value lights none.
            if (cursor == 0)
            {
                _drawToTip = 1;
            }
            else if (cursor == 1)
            {
                drawToTryAgain = 1;
            }
            else if (cursor == 2)
            {
                soundwon = 1;
            }
            else if (cursor == 3)
            {
                drawToHint = 1;
            }
        }
        // Every frame is drawn at the same spot, so frames drawn later paint over earlier ones.
        if (_drawToTip != 0)
        {
            sprites[7].drawFrame(screenGraphics,
                                 7, 39, 55, 0);
        }
        if (soundwon != 0)
        {
            sprites[7].drawFrame(screenGraphics,
                                 9, 39, 55, 0);
        }
        if (drawToHint != 0)
        {
            sprites[7].drawFrame(screenGraphics,
                                 6, 39, 55, 0);
        }
        if (drawToTryAgain != 0)
        {
            sprites[7].drawFrame(screenGraphics,
                                 8, 39, 55, 0);
        }
        // The hint is centred horizontally at y 114 with sprites[2], and the clip is reset first
        // so earlier clipping cannot cut it off.
        if (shouldShowHint())
        {
            setClipRect(0, 0, screenWidth, screenHeight);
            drawLabel(2, 0, hintText, screenWidth >>
                      1, 114,
                      3);
        }
    }

    /**
     * Paints the game screen. Strings 77 or 78 and the cursor's sprites[6] frames are repainted
     * into the back buffer only while dirty bit 4 is set. The stored image is copied to the screen
     * on every call, and the hint label is added on top.
     */
    static void drawGameScreen(int soundTemp)
    {
        if ((dirtyFlags & 4) != 0)
        {
            Graphics g = screenGraphics;
            setGraphics(backBufferGraphics);
            setDrawColor(1718382705);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[17].drawFrame(screenGraphics,
                                  41, 5, 30, 0);
            sprites[18].drawFrame(screenGraphics,
                                  7, 11, 20, 0);
            sprites[2].
                    drawString(screenGraphics,
                               getString(15),
                               screenWidth >>
                               1, 28, 3);
            String s = getString(77);
            if (gameMode == 2)
            {
                s = getString(78);
            }
            wrappedText =
                            sprites[2]
                                    .wrapText(s, 112);
            sprites[2].
                    drawText(screenGraphics,
                             wrappedText, screenWidth >> 1, 48,
                             3);
            // The frame is 4 + cursor, plus 4 in gameMode 1. In gameMode 2, two frames are drawn:
            // cursor 1 gives frame 5 at x 36 and frame 4 + (3 % 4) = 7 at x 66. In gameMode 1,
            // cursor 2 gives frame 10 at x 51, and in other modes cursor 2 gives frame 6.
            if (gameMode == 2)
            {
                sprites[6].drawFrame(screenGraphics,
                                     4 +
                                     cursor +
                                     (gameMode == 1 ? 4 : 0),
                                     36, 62, 0);
                sprites[6].drawFrame(screenGraphics,
                                     4 +
                                     (cursor +
                                      2) %
                                     4 +
                                     (gameMode == 1 ? 4 : 0),
                                     66,
                                     62, 0);
            }
            else
            {
                sprites[6].drawFrame(screenGraphics,
                                     4 +
                                     cursor +
                                     (gameMode == 1 ? 4 : 0),
                                     51, 62, 0);
            }
            setGraphics(g);
            dirtyFlags &=
                    ~4;
        }
        // The copy runs every frame, so the screen shows the background even when nothing was
        // repainted.
        screenGraphics.drawImage(backBuffer,
                                 0, 0, 0);
        if (shouldShowHint())
        {
            setClipRect(0, 0, screenWidth, screenHeight);
            drawLabel(2, 0, hintText, screenWidth >>
                      1, 114,
                      3);
        }
    }

    /**
     * Draws a two-pixel outline in colour ds: one rectangle at (x,y) sized 35 by 28, then one at
     * (x+1,y+1) sized 33 by 26. The size is fixed whatever is passed for w and h.
     */
    private static void drawFrame(int ds, int x, int y, int w, int h, int s)
    {
        screenGraphics.setColor(ds);
        for (int i = 0; i < 2; i++)
        {
            screenGraphics.drawRect(x + i, y + i, 35 - i * 2,
                                    28 - i * 2);
        }
    }

    // matches released keys against the cheat sequence; the last key picks the effect
    final void checkKeySequence()
    {
        // The key returned here becomes lastComboValue and is compared with cheatCode entries;
        // lastComboKey holds the previously accepted key.
        int key = findReleasedKey();
        lastComboValue = key;
        // At position 0 a non-matching key keeps the count at 0. At later positions the count
        // resets when the last accepted key no longer equals the sequence entry it was accepted
        // for.
        if (comboIndex == 0 && lastComboValue != cheatCode[comboIndex])
        {
            comboIndex = 0;
        }
        else if (comboIndex >= 1 && lastComboKey != cheatCode[comboIndex - 1])
        {
            comboIndex = 0;
        }
        // A key equal to the first entry starts the sequence. At later positions the count
        // advances while lastComboKey still equals cheatCode[comboIndex - 1], and the current key
        // then becomes lastComboKey.
        if (comboIndex == 0 && lastComboValue == cheatCode[comboIndex])
        {
            comboIndex++;
            lastComboKey = lastComboValue;
        }
        else if (comboIndex >= 1 && lastComboKey == cheatCode[comboIndex - 1])
        {
            comboIndex++;
            lastComboKey = lastComboValue;
        }
        // Once the count reaches the sequence length it is reset, and the value of the final key
        // selects the effect; any other final value changes nothing.
        if (comboIndex == cheatCode.length)
        {
            comboIndex = 0;

            // Final key 16 marks the round as won and sets every human player's points to 80. Both
            // key memories are cleared so the next press starts a new sequence.
            if (lastComboValue == 16)
            {
                lastComboValue = -1;
                lastComboKey = -1;
                playerWon = true;
                for (int i = 0; i < players.length; i++)
                {
                    if (players[i].isHuman(gameMode))
                    {
                        players[i].points = 80;
                    }

                    // With bonusMode on this overrides the line above for every seat, human or
                    // not: seat 0 gets 80, seat 1 gets 79, and so on.
                    if (bonusMode == true)
                    {
                        players[i].points =
                                80 - i;
                    }
                }
                setMode(5);
                return;
            }
            else if (lastComboValue == 17)
            {
                // Final key 17 marks the round as lost and gives each non-human seat i + 80
                // points, so seat 1 gets 81. The game then switches to mode 5 like key 16 does.
                lastComboValue = -1;
                lastComboKey = -1;
                playerWon = false;
                for (int i = 0; i < players.length; i++)
                {
                    if (players[i].isHuman(gameMode) ==
                        false)
                    {
                        players[i].points = i + 80;
                    }
                }
                setMode(5);
            }
        }
    }

    /**
     * Returns true for the empty string and for strings made only of spaces and underscores, such
     * as "_ _". Any other character returns false at once. A null item throws from item.length(),
     * because "".equals(null) is false.
     */
    private static boolean isBlank(String item)
    {
        if ("".equals(item))
        {
            return true;
        }
        // The true result is returned on reaching the last character, which the loop only gets to
        // if every earlier character was a space or an underscore.
        for (int i = 0; i < item.length(); i++)
        {
            if (item.charAt(i) != ' ' && item.charAt(i) != '_')
            {
                return false;
            }
            if (item.charAt(i) == ' ' && i == item.length() - 1)
            {
                return true;
            }
            if (item.charAt(i) == '_' && i == item.length() - 1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Records an unlock in both arrays; isNotUnlocked reads only the first one.
     */
    static void markUnlocked(int id)
    {
        getAchvIndicator[id] = 1;
        getAchvIndicatorShown[id] = 1;
    }

    static boolean isNotUnlocked(int id)
    {
        if (getAchvIndicator[id] == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Resets only the display marks of ids 0 to 63, leaving the unlocks recorded in
     * getAchvIndicator.
     */
    private static void clearUnlocked()
    {
        for (int i = 0; i < 64; i++)
        {
            getAchvIndicatorShown[i] = 0;
        }
    }

    /**
     * Unlocks score achievements 1 to 4 and achievement 5. Each is guarded by isNotUnlocked, so
     * achievementCount rises once per achievement however often this runs.
     */
    static void checkScoreAchievements()
    {
        // Score achievements use exact equality: a score of 50 unlocks id 1, but a score that
        // jumps from 45 to 55 between checks never does.
        if (isNotUnlocked(1) && score == 50)
        {
            markUnlocked(1);
            achievementCount++;
        }
        if (isNotUnlocked(2) && score == 200)
        {
            markUnlocked(2);
            achievementCount++;
        }
        if (isNotUnlocked(3) && score == 500)
        {
            markUnlocked(3);
            achievementCount++;
        }
        if (isNotUnlocked(4) && score == 1000)
        {
            markUnlocked(4);
            achievementCount++;
        }
        // Achievement 5 depends on animFrame reaching 3 rather than on the score.
        if (isNotUnlocked(5) && animFrame >= 3)
        {
            markUnlocked(5);
            achievementCount++;
        }
    }

    /**
     * Sets the sticky round flags from every human seat's points. It never clears a flag, so a
     * flag set earlier in the round stays true.
     */
    private static void updateRoundFlags()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i]
                .isHuman(gameMode) == true)
            {
                if (players[i].points == 109)
                {
                    big109 = true;
                }
                // In gameMode 2 the partner seat is (i + 2) % 4, and a combined total of exactly
                // 218 sets adapted218; this indexing assumes four seats.
                if (gameMode == 2 && players[i].points +
                    players[(i + 2) % 4].points ==
                    2 * 109)
                {
                    adapted218 =
                            true;
                }
                // Two-seat mode needs a lead of at least 20 over the single opponent. Other modes
                // need a lead of at least 20 over all three other seats: 60 against 40, 35 and 39
                // qualifies, but 60 against 41 does not.
                if (gameMode == 1)
                {
                    if (players[i].points -
                        players[(i + 1) % 2].points >=
                        20)
                    {
                        occasion20 = true;
                    }
                }
                else if (players[i].points -
                         players[(i + 1) % 4].points >=
                         20 &&
                         players[i].points -
                         players[(i + 2) % 4].points >=
                         20 &&
                         players[i].points -
                         players[(i + 3) % 4].points >=
                         20)
                {
                    occasion20 = true;
                }
            }
        }
    }

    /**
     * Sets filledinTop and fullBoard from each human seat's cells. It walks 21 positions through
     * the player's order array and compares each cell's rank with the expected value for that
     * stretch.
     */
    private static void updateBoardFlags()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i]
                .isHuman(gameMode) == true)
            {
                // Any human seat whose cell 19 has a state other than 1 sets filledinTop; it is
                // never reset here.
                if (players[i].cells[19].state != 1)
                {
                    filledinTop =
                            true;
                }
                // fullBoard is reset to true for each human seat, so with several human seats only
                // the last seat's result remains.
                fullBoard = true;
                for (int j = 0; j < 21; j++)
                {
                    if (j < 12 && players[i]
                        .cells[players[i].order[j]].rank !=
                        5)
                    {
                        fullBoard = false;
                    }
                    else if (j >= 12 && j < 17 && players[i].cells[
                        players[i].order[j]].rank !=
                             4)
                    {
                        fullBoard = false;
                    }
                    else if (j >= 17 && j < 19 && players[i].cells[
                        players[i].order[j]].rank !=
                             3)
                    {
                        fullBoard = false;
                    }
                    else if (j >= 19 && j < 20 && players[i].cells[
                        players[i].order[j]].rank !=
                             2)
                    {
                        fullBoard = false;
                    }
                    else if (j >= 20 && j < 21 && players[i].cells[
                        players[i].order[j]].rank !=
                             1)
                    {
                        fullBoard = false;
                    }
                }
            }
        }
    }

    /**
     * Returns true when some other seat has at least 10 more points than the current player. For
     * example, current 30 against another seat's 40 gives true. Two-seat mode compares only with
     * the single opponent.
     */
    static boolean hasLeadingSeat()
    {
        if (gameMode == 1)
        {
            if (players[(currentPlayer + 1) % 2].points -
                players[currentPlayer].points >= 10)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (players[(currentPlayer + 1) % 4].points -
                 players[currentPlayer].points >= 10 ||
                 players[(currentPlayer + 2) % 4].points -
                 players[currentPlayer].points >= 10 ||
                 players[(currentPlayer + 3) % 4].points -
                 players[currentPlayer].points >= 10)
        {
            return true;
        }
        return false;
    }

    /**
     * Answers whether achievement 6 to 36 is met right now; any other index gives false. Indexes
     * 23, 24, 26, 29 and 30 first recompute their sticky flags, so these checks depend on the
     * current points and cells.
     */
    private static boolean isAchievementMet(int achievementIndex)
    {
        // The total win count is compared for exact equality below: 10, 30, 50, 100 and 300 wins
        // each match on only one value.
        int totalWins = winsLevel0 +
                        winsLevel1 +
                        winsLevel2;
        // Index 6 needs only difficulty 2, whether or not the round was won.
        if (achievementIndex == 6)
        {
            if (difficulty == 2)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 7)
        {
            if (difficulty == 0 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 8)
        {
            if (difficulty ==
                1 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 9)
        {
            if (difficulty ==
                2 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 10)
        {
            if (gameMode ==
                2 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 11)
        {
            if (gameMode ==
                3 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 12)
        {
            if (gameMode ==
                1 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 13)
        {
            // Index 13 returns bonusMode directly.
            return bonusMode;
        }
        else if (achievementIndex == 14)
        {
            if (totalWins == 10 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 15)
        {
            if (totalWins == 30 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 16)
        {
            if (totalWins == 50 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 17)
        {
            if (totalWins == 100 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 18)
        {
            if (totalWins == 300 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 19)
        {
            // Indexes 19 to 21 need exactly 100 wins at one difficulty and a win played at that
            // same difficulty.
            if (winsLevel0 == 100 && playerWon == true &&
                difficulty ==
                0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 20)
        {
            if (winsLevel1 == 100 && playerWon == true && difficulty ==
                1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 21)
        {
            if (winsLevel2 == 100 && playerWon == true && difficulty ==
                2)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 22)
        {
            return achievementFlag22;
        }
        else if (achievementIndex == 23)
        {
            // updateRoundFlags runs before the flag is read so the result reflects the current
            // points.
            updateRoundFlags();
            return big109;
        }
        else if (achievementIndex == 24)
        {
            updateRoundFlags();
            return adapted218;
        }
        else if (achievementIndex == 25)
        {
            if (achievementFlag25 == true && playerWon == true && gameMode ==
                0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 26)
        {
            updateRoundFlags();
            if (occasion20 && playerWon == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 27)
        {
            // Index 27 is any win with a target score other than 70.
            if (playerWon == true && targetScore != 70)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 28)
        {
            if (playerWon == true && achievementFlag28)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 29)
        {
            // updateBoardFlags recomputes both board flags, and index 30 does the same before
            // reading fullBoard.
            updateBoardFlags();
            return filledinTop;
        }
        else if (achievementIndex == 30)
        {
            updateBoardFlags();
            return fullBoard;
        }
        else if (achievementIndex == 31)
        {
            return achievementFlag31;
        }
        else if (achievementIndex == 32)
        {
            if (achievementFlag31 ==
                true && playerWon ==
                true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 33)
        {
            // Streak achievements match exact streak values, so a streak that passes 3 without a
            // check at 3 misses index 33.
            if (winStreak == 3)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 34)
        {
            if (winStreak == 5)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 35)
        {
            if (winStreak == 10)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (achievementIndex == 36)
        {
            if (winStreak == 30)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return (false);
    }

    /**
     * While debugEnabled is set this always returns false, because the inner test is always false.
     * Otherwise it tests bit bitNumber of reachedMaskLow. Java uses only the low five bits of a
     * shift count, so bitNumber 32 acts like 0.
     */
    private static boolean isBitUnset(int bitNumber)
    {
        if (debugEnabled)
        {
            if (!debugEnabled)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        if ((reachedMaskLow & (1 << bitNumber)) == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * With debugEnabled every cell reads as taken. Otherwise a cell is free when its bit row * 5 +
     * column in cellBits is clear.
     */
    private static boolean isCellFree(int row, int column)
    {
        if (debugEnabled)
        {
            if (!debugEnabled)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        if ((cellBits & (1 << (row * 5 + column))) == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True only for the cell whose one-based index equals lastMove, so lastMove 0 selects nothing.
     */
    private static boolean isCellSelected(int row, int column)
    {
        if (lastMove == row * 5 + column + 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Converts the index of the first free cell, scanning bits 0 to 30, into a star count. Bit 0
     * free gives 0, and no free cell gives the index 31. While debugEnabled is set no cell is
     * free, so the result is always the maximum.
     */
    private static int computeStars()
    {
        int topEmpty = 0;
        for (int n = 0; n < (32 - 1); n++)
        {
            if (isCellFree(n / 5, n % 5))
            {
                topEmpty = n;
                break;
            }
            // This assignment runs only when all of cells 0 to 29 were taken and the last scanned
            // cell, 30, is taken too; if cell 30 is free the loop breaks with 30.
            if (n == (32 - 1) - 1)
            {
                topEmpty = 32 - 1;
            }
        }
        // Worked values: index 7 gives 6*3 + 7/5 = 19. Index 22 gives 21*3 + 22/5 + 7/5 = 63 + 4 +
        // 1 = 68. Index 31 gives 90 + 6 + 3 + 1 = 100.
        int s = 0;
        if (topEmpty > 1)
        {
            s = (topEmpty - 1) * 3;
        }
        if (topEmpty >= 6)
        {
            s += topEmpty / 5;
        }
        if (topEmpty >= 21)
        {
            s += (topEmpty - 15) / 5;
        }
        if (topEmpty == (32 - 1))
        {
            s += 1;
        }
        return s;
    }

    /**
     * Paints the header: sprites[3] frame 0 and sprites[17] frame 42 at the origin, then a
     * sprites[17] frame at (5,30) that depends on screenId. The clip is reset before each part;
     * the parameters do not change what is drawn.
     */
    private static void drawHeader(int lang, boolean showCount, boolean showBonus,
                                   boolean showExtra)
    {
        setClipRect(0, 0, screenWidth, screenHeight);
        sprites[3].drawFrame(screenGraphics, 0,
                             0, 0, 0);

        setClipRect(0, 0, screenWidth, screenHeight);
        sprites[17].drawFrame(screenGraphics,
                              42, 0, 0, 0);

        // Screen 11 uses frame 14 and every other screen uses frame 0.
        if (screenId == 11)
        {
            sprites[17].drawFrame(screenGraphics,
                                  14, 5, 30, 0);
        }
        else
        {
            sprites[17].drawFrame(screenGraphics,
                                  0, 5, 30, 0);
        }
    }

    /**
     * Draws a black 6-pixel underline at y 42 starting at xpos_start, only while animTick % 20 is
     * above 10, that is on ticks 11 to 19 of each 20.
     */
    static void drawBlinkCursor(int xpos_start, int ypos_end)
    {
        if (animTick % 20 > 10)
        {
            screenGraphics.setColor(0);
            screenGraphics.drawLine(xpos_start,
                                    22 + 20,
                                    xpos_start +
                                            5 + 1,
                                    22 + 20);
        }
    }

    /**
     * Totals the open cells of each computer seat that has not finished. It takes the visible
     * cells with state 0, sorts their values in ascending order and adds the smallest ones, up to
     * config.countLimit capped at 21, to total along with the seat's points. It also tallies how
     * many of each value 1 to 5 were added.
     */
    static void scoreHands()
    {
        for (int i = 0; i < players.length; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                comboCounts[i][j] = 0;
            }
        }
        // Reused for every seat and refilled with -1 first, so empty slots are skipped by the >= 0
        // test.
        int[] sq = new int[21];
        for (int i = 0; i < players.length; i++)
        {
            int index = 0;
            // Human seats and seats that have finished keep their total and get zero combo counts.
            if (players[i].hasFinished() == false &&
                players[i]
                .isHuman(gameMode) == false)
            {
                for (int j = 0; j < 21; j++)
                {
                    sq[j] = -1;
                }
                for (int j = 0; j < 21; j++)
                {
                    if (players[i].cells[j].state ==
                        0 &&
                        players[i].cells[j]
                        .visible == true)
                    {
                        sq[index] = PlayerData.cellValue(
                                players[i]
                                .cells[
                                j]);
                        // index grows by one for each qualifying cell, so every such value is
                        // kept and sorted; slots beyond the last qualifying cell stay -1.
                        index++;
                    }
                }
                // Exchange sort over the filled slots that leaves them in ascending order. Values
                // 3, 1, 5 become 1, 3, 5, so a limit of 2 adds 1 + 3 = 4 and counts one value 1
                // and one value 3.
                for (int j = 0; j < index; j++)
                {
                    for (int k = index - 1; k > j; k--)
                    {
                        if (sq[j] > sq[k])
                        {
                            int tmp = sq[j];
                            sq[j] = sq[k];
                            sq[k] = tmp;
                        }
                    }
                }
                // countLimit is clamped to the array size so the loop never reads past sq[20].
                int max = 0;
                if ((max = players[i].config.countLimit) >
                    21)
                {
                    max = 21;
                }
                for (int j = 0; j < max; j++)
                {
                    if (sq[j] >= 0)
                    {
                        players[i].
                                total +=
                                sq[j];
                    }
                    if (sq[j] == 5)
                    {
                        comboCounts[i][0]++;
                    }
                    else if (sq[j] == 4)
                    {
                        comboCounts[i][1]++;
                    }
                    else if (sq[j] == 3)
                    {
                        comboCounts[i][2]++;
                    }
                    else if (sq[j] == 2)
                    {
                        comboCounts[i][3]++;
                    }
                    else if (sq[j] == 1)
                    {
                        comboCounts[i][4]++;
                    }
                }

                // total is added to rather than reset, so it accumulates whatever it held before
                // this call.
                players[i].
                        total +=
                        (players[i].points);

            }
        }
    }

    /**
     * Passes play to the next eligible seat after currentPlayer, wrapping around by the number of
     * players, and clears bonusValue, animFrame and frameCounter for the new turn. A seat is
     * eligible when it is not out and is either a computer seat or a human seat that has not
     * finished.
     */
    static void advanceTurn()
    {
        int pstops = players.length;
        // The scan starts one seat after the current player, so the current player is considered
        // last.
        int start = (currentPlayer + 1) % pstops;
        bonusValue = 0;
        animFrame = 0;
        frameCounter = 0;
        do
        {
            // The first eligible seat starts its turn through TurnManager and the method returns
            // without changing mode.
            if (players[start].out == false &&
                (players[start].isHuman(gameMode) == false ||
                 players[start].hasFinished() == false))
            {
                TurnManager.startTurn(start);
                return;
            }
            start = (start + 1) % pstops;
        }
        while (currentPlayer != start || players[start].out == false);
        // This point is reached only when the scan comes back to the current seat and that seat is
        // out; the game then switches to mode 5.
        setMode(5);
    }
}
