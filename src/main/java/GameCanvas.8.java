/*
 * A card game's screens are driven by per-screen handlers that each take a phase number: 0 sets up
 * fields on entry, 1 reads a released key through findReleasedKey and moves the cursor or changes
 * phase, 2 paints, and 3 makes one teardown call. The screens share data only through static
 * fields. For example, processDeckState fills cardStats and cardCount, and processResultScreen
 * uses cardCount to set how long its result animation runs. Painting redraws the static parts into
 * backBuffer only while bit 0 of dirtyFlags is set, then copies the buffer to the screen and draws
 * animated parts over it.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int gameState;
    private static boolean loaded;
    public static int animTick;
    public static int scrollPos;
    public static int inputCode;
    public static int cursor;
    private static long lastTickTime;
    public static long elapsedMillis;
    public static int cardCount;
    public static boolean altLayout;
    public static boolean confirmPending;
    public static boolean hasSaveData;
    public static int difficulty2;
    public static int nextState2;
    public static int animCounter;
    public static int animLimit;
    static String defaultName;
    public static int menuCursor;
    public static int lastKey;
    public static boolean hasRequirement;
    /**
     * Slot 4 receives cursorIndex2 when the text-page screen runs phase 3.
     */
    private static int[] cellFlags;
    public static int[] colorTable;
    public static int cursorIndex2;
    public static int cursorSide;
    public static int exitCode;
    private static int levelIndex;
    public static final int[] bonusTable;
    public static boolean isDemo;
    /**
     * Bit 0 means the back buffer must be repainted on the next paint phase; each painter clears
     * it after redrawing.
     */
    public static int dirtyFlags;
    public static int lastRedrawCount;
    public static boolean bonusApplied;
    protected static Image backBuffer;
    protected static Graphics backBufferGraphics;
    private static int levelCode;
    private static int cursorIndex;
    private static AudioClip music;
    private static int soundFlags;
    private static int currentSoundId;
    /**
     * Read as thresholds[stage][0], a cumulative score that stage must reach; the result screen
     * subtracts neighbouring rows to get each stage's band width.
     */
    private static int[][] thresholds;
    public static String basePath;
    public static ScreenMetrics[] widgets;
    public static String currentText;
    public static int moveCount;
    public static long elapsedMillis2;
    /**
     * Line layout from widgets[2].layoutText for currentText; it must be recomputed whenever
     * currentText changes, because drawLayout is given both.
     */
    private static short shortData[];
    public static boolean needsRedraw;
    public static PlayerData stages[];
    public static int bestScore2;
    public static int gameMode;
    public static int difficulty;
    private static boolean flashing;
    public static final String defaultLabels[];
    /**
     * Four rows of eight columns. Columns 0-4 hold capped card counts by category, 5 and 6 hold
     * bonuses, and 7 holds the weighted total.
     */
    public static int cardStats[][];
    /**
     * Per-player amounts added into cardStats columns 0-4 when the deck screen starts; the result
     * screen zeroes them on entry.
     */
    public static int cardCosts[][];
    public static boolean canClear;
    private static boolean advanceAllowed;
    private static int levelNumber;
    private static int stageIndex;
    private static int stageNumber;
    private static int totalScore;
    private static int targetScore;
    private static int idleTicks;
    private static byte levelTarget;
    private static int countLow;
    private static int countMid;
    private static int countHigh;
    public static String hintText;
    public static int cycleA;
    public static int cycleB;
    private static int thresholdBase;
    private static int nextThreshold;
    private static int prevThreshold;
    public static Graphics screenGraphics = (Graphics)null;
    private static boolean forceRedraw;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Runs the deck-summary screen. Phase 0 scores every player's cards, updates win counters and
     * unlocks, phase 1 moves between players, and phase 2 paints the selected player.
     */
    private void processDeckState(int i)
	{
		if(i == 0)
		{
            setSelection(-1, -1, false);
			startSound(0, 1, false);
			initCards();
			// A new 4x8 array is allocated on each entry, so stages may hold at most four players.
			cardStats = new int[4][8];
			cursorIndex = 0;
            for(int j = 0; j < stages.length; j++)
            {
				int k = j;
				int l = stages[k].cardTotal;
				for(int i1 = 0; i1 < 8; i1++)
					cardStats[k][i1] = 0;

				for(int j1 = 0; j1 < 5; j1++)
					cardStats[k][j1] += cardCosts[k][j1];

				// Only the first cardTotal ids count. Id 19 goes to column 4, id 9 to column 3,
				// ids 7 and 8 to column 2, ids 0 and 16-18 and 20 to column 1, and every other id
				// to column 0.
				for(int k1 = 0; k1 < l; k1++)
					if(stages[k].cardIds[k1] == 19)
						cardStats[k][4]++;
					else
					if(stages[k].cardIds[k1] == 9)
						cardStats[k][3]++;
					else
					if(stages[k].cardIds[k1] == 7 || stages[k].cardIds[k1] == 8)
						cardStats[k][2]++;
					else
					if(stages[k].cardIds[k1] == 0 || stages[k].cardIds[k1] == 16 || stages[k].cardIds[k1] == 17 || stages[k].cardIds[k1] == 18 || stages[k].cardIds[k1] == 20)
						cardStats[k][1]++;
					else
						cardStats[k][0]++;

				// With all five caps reached (12, 5, 2, 1, 1), the weighted sum below is 12*5 +
				// 5*4 + 2*3 + 1*2 + 1 = 89, the highest value without bonuses.
				if(cardStats[k][0] > 12)
					cardStats[k][0] = 12;
				if(cardStats[k][1] > 5)
					cardStats[k][1] = 5;
				if(cardStats[k][2] > 2)
					cardStats[k][2] = 2;
				if(cardStats[k][3] > 1)
					cardStats[k][3] = 1;
				if(cardStats[k][4] > 1)
					cardStats[k][4] = 1;
				// A full hand of 21 cards adds 15, plus 5 more when the last card is id 19.
				// cardIds[20] is read only in this case.
				if(l == 21)
				{
					cardStats[k][5] += 15;
					if(stages[k].cardIds[20] == 19)
						cardStats[k][6] += 5;
				}
				cardStats[k][7] = cardStats[k][4] + (cardStats[k][3] << 1) + cardStats[k][2] * 3 + (cardStats[k][1] << 2) + cardStats[k][0] * 5 + cardStats[k][5] + cardStats[k][6];
				// When the player's score or the weighted total equals exactly 89, the score and
				// the total both gain 15. At most one player per game can then gain 5 more,
				// guarded by bonusApplied.
				if(stages[k].score == 89 || cardStats[k][7] == 89)
				{
					stages[k].score += 15;
					cardStats[k][5] += 15;
					cardStats[k][7] += 15;
					if(randomInt(0, 100) > 60 && !bonusApplied)
					{
						stages[k].score += 5;
						cardStats[k][6] += 5;
						cardStats[k][7] += 5;
						bonusApplied = true;
					}
				}
				// A total of exactly 105 is lowered to 104.
				if(cardStats[k][7] == 105)
					cardStats[k][7] = 104;
			}

			// Counts one clear per difficulty level, for difficulties 0, 1 and 2, and only outside
			// altLayout.
			if(canClear && !altLayout)
			{
				if(difficulty == 0)
					countLow++;
				if(difficulty == 1)
					countMid++;
				if(difficulty == 2)
					countHigh++;
			}
			if(!altLayout)
				idleTicks++;
			cardCount = 0;
			// While confirmPending is set, levelTarget works as a streak: a clear raises it and a
			// failure resets it to zero.
			if(confirmPending)
				if(canClear)
					levelTarget++;
				else
					levelTarget = 0;
			// cardCount ends as the number of ids newly unlocked this round. The result screen
			// shows each one for 23 frames.
			for(int i2 = 6; i2 <= 36; i2++)
			{
				if(isNotUnlocked(i2) && !altLayout && isAchievementMet(i2))
				{
					markUnlocked(i2 + 0);
					cardCount++;
				}
			}

			// In altLayout only id 13 is checked.
			if(altLayout && isNotUnlocked(13) && isAchievementMet(13))
			{
				markUnlocked(13);
				cardCount++;
			}
			difficulty2 = 4;
			dirtyFlags |= 1;
		}
		if(i == 1)
		{
			int j2 = findReleasedKey();
			// For the first four animation ticks key input is ignored and only the selection is
			// cleared.
			if(animTick < 4)
			{
                setSelection(-1, -1, false);
			} else
			{
                setSelection(-1, -1, false);
				if(j2 == 5 || j2 == 11)
				{
					boolean flag = confirmPending;
					setPhase(22);
				}
				if(j2 == 3 || j2 == 10)
					cursorIndex--;
				if(j2 == 4 || j2 == 12)
					cursorIndex++;
				// The cursor wraps over two players in mode 1 and over four otherwise; for
				// example, stepping left from 0 in mode 0 gives 3.
				if(gameMode == 1)
				{
					if(cursorIndex < 0)
						cursorIndex = 1;
					if(cursorIndex > 1)
						cursorIndex = 0;
				} else
				{
					if(cursorIndex < 0)
						cursorIndex = 3;
					if(cursorIndex > 3)
						cursorIndex = 0;
				}
			}
		}
		if(i == 2)
			if(animTick < 4)
			{
				if(gameMode == 1)
				{
					// In mode 1 the player shown is offset by 4, the same offset
					// processSelectScreen uses when it sets bestScore2.
					GameScreens.paintPlayerInfo(cursorIndex + 4);
				} else
				{
					GameScreens.paintPlayerInfo(cursorIndex);
				}
			} else
			{
				if(gameMode == 1)
					GameScreens.paintPlayerInfo(cursorIndex + 4);
				else
					GameScreens.paintPlayerInfo(cursorIndex);
				if(hasHint())
				{
                    // The hint is clipped to the bottom 35 pixels and centred 12 pixels above the
                    // bottom edge.
                    backBufferGraphics.setClip(0, screenHeight - 35, screenWidth, 35);
                    drawLabel(2, 1, hintText, screenWidth >> 1, screenHeight - 12, 1);
                }
            }
    }

    /**
     * Does nothing unless bit 0 of soundFlags is set. Exceptions are printed rather than thrown,
     * so a failing stop never interrupts the caller.
     */
    private static void stopSound()
    {
        try
        {
            if((soundFlags & 1) == 0)
                return;
            if(music != null)
            {
                music.stop();
                music = null;
                // -1 marks that no clip is current.
                currentSoundId = -1;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Sound_Stop() exception e=").append(exception).toString());
        }
    }

    /**
     * Shows 16 pages of help text built from strings 103 to 109, with the page index kept in
     * levelIndex from 0 to 15.
     */
    private void processLevelScreen(int state)
	{
		if(state == 0)
		{
			restartTimer();
			levelCode = 103;
			levelIndex = 0;
            currentText = getString(levelCode);
            shortData = widgets[2].layoutText(currentText, screenWidth - 20, 0);
            widgets[2].setSpacing(0);
            setSelection(-1, -9, false);
			moveCount = 1;
			elapsedMillis2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 1;
		}
		if(state == 3)
			cellFlags[4] = cursorIndex2;
		if(state == 1)
		{
			restartTimer();
			int i;
			// Each key press restarts the timer before the key is read.
			if((i = findReleasedKey()) == 10 || i == 3)
			{
				levelIndex--;
				needsRedraw = true;
				dirtyFlags |= 1;
				if(levelIndex <= 0)
					levelIndex = 0;
				// Moving back onto pages 2, 5, 7, 9, 11 or 13 crosses into the previous string. As
				// a result, pages 0-2 show string 103, 3-5 show 104, 6-7 show 105, and so on in
				// pairs up to 14-15 showing 109.
				if(levelIndex == 2 || levelIndex == 5 || levelIndex == 7 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13 || levelIndex == 15)
				{
					levelCode--;
					currentText = getString(levelCode);
					shortData = widgets[2].layoutText(currentText, screenWidth - 20, 0);
				}
			}
			if(i == 12 || i == 4)
			{
				levelIndex++;
				needsRedraw = true;
				dirtyFlags |= 1;
				if(levelIndex >= 15)
					levelIndex = 15;
				// Moving forward onto these pages steps to the next string; the clamp at 109 and
				// the page clamp at 15 keep the index from running past the last string.
				if(levelIndex == 3 || levelIndex == 6 || levelIndex == 8 || levelIndex == 10 || levelIndex == 12 || levelIndex == 14 || levelIndex == 16)
				{
					if(levelCode < 109)
						levelCode++;
					currentText = getString(levelCode);
					shortData = widgets[2].layoutText(currentText, screenWidth - 20, 0);
				}
			}
			// Key 19 leaves the screen, recording exit code 4 and next state 11.
			if(i == 19)
			{
				exitCode = 4;
				nextState2 = 11;
			}
			requestRepaint(true);
		}
		// Nothing is drawn unless a redraw was requested or forced.
		if(state == 2 && (needsRedraw || forceRedraw))
		{
			if((dirtyFlags & 1) != 0)
			{
				// screenGraphics is saved so it can be restored after drawing into the back
				// buffer.
				Graphics graphics = screenGraphics;
				setTarget(backBufferGraphics);
				setClipRect(0, 0, screenWidth, screenHeight);
				widgets[17].drawSprite(screenGraphics, 40, 5, 22, 0);
				widgets[17].drawSprite(screenGraphics, 42, 0, 0, 0);
                ScreenMetrics font = widgets[2];
                Graphics graphics2 = screenGraphics;
                int i2 = 218;
                font.drawText(graphics2, getString(218), 5, 5, 0);
                // The vertical offset selects which 9-pixel line block of the current string is
                // shown. The first two strings span three pages each and the rest two, so page 4
                // gives 4 % 3 = 1, an offset of 9.
                widgets[2].drawLayout(screenGraphics, currentText, shortData, screenWidth >> 1, 36, (levelIndex < 6 ? levelIndex % 3 : levelIndex % 2) * 9, 9, 17);
                setTarget(graphics);
                dirtyFlags &= ~1;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            widgets[2].drawText(screenGraphics, (new StringBuffer()).append("").append(levelIndex + 1).append(" / ").append(16).toString(), screenWidth >> 1, 150, 1);
            if(levelIndex != 0)
            {
                // The arrow frame follows animTick % 15: 0-5 gives frame 0, 6-10 frame 1 and 11-14
                // frame 2. The left arrow is hidden on the first page and the right arrow on the
                // last.
                widgets[17].drawSprite(screenGraphics, 1, animTick % 15 <= 5 ? 0 : animTick % 15 <= 10 ? 1 : 2, 3, 80, 0);
            }
            if(levelIndex != 15)
            {
                widgets[17].drawSprite(screenGraphics, 0, animTick % 15 <= 5 ? 0 : animTick % 15 <= 10 ? 1 : 2, 118, 80, 0);
            }
        }
    }

    /**
     * Shows one text from a 6-by-5 grid chosen by cycleA (0-5) and cycleB (0-4), and on confirm
     * moves to the next entry.
     */
    private void processMenuScreen(int i)
	{
		if(i == 0)
		{
            setSelection(-1, -1, false);
			loadChunk(basePath, 2);
			int j;
            // The string index is 5 + cycleA*5 + cycleB; for example cycleA 2 and cycleB 3 give
            // 18. It is read after loadChunk(basePath, 2) and before loadChunk(basePath, 1), so
            // that order must be kept.
            currentText = getString(j = 5 + cycleA * 5 + cycleB);
            shortData = widgets[2].layoutText(currentText, screenWidth - 21, 0);
            loadChunk(basePath, 1);
			moveCount = 1;
			elapsedMillis2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 1;
		}
		if(i == 3)
			endDeckPhase();
		if(i == 1)
		{
			int k;
			if((k = findReleasedKey()) == 5 || k == 11)
			{
				difficulty2 = 3;
				confirmPending = false;
				needsRedraw = false;
				// Only when the fifth entry is reached and the round was cleared or advanceAllowed
				// is set does cycleA advance, wrapping modulo 6. At the last group it jumps to
				// phase 41 and returns early, skipping setPhase(5). Any other confirm advances
				// cycleB instead.
				if(cycleB == 4 && (canClear || advanceAllowed))
					if(cycleA == 5)
					{
						setPhase(41);
						requestRepaint(true);
						return;
					} else
					{
						nextState2 = 39;
						cycleA = cursor = (cycleA + 1) % 6;
						cycleB = 0;
					}
				else
				{
					nextState2 = 40;
					cursor = cycleB + 1;
					cycleB++;
				}
				// Both non-final paths pass through phase 5, with nextState2 holding the follow-up
				// state (39 or 40).
				setPhase(5);
			}
			requestRepaint(true);
		}
		if(i == 2)
		{
			if((dirtyFlags & 1) != 0)
			{
				Graphics graphics = screenGraphics;
				setTarget(backBufferGraphics);
				setClipRect(0, 0, screenWidth, screenHeight);
				widgets[3].drawSprite(screenGraphics, 0, 0, 0, 0);
                widgets[18].drawSprite(screenGraphics, 0, 5, 26, 0);
                widgets[18].drawSprite(screenGraphics, 7, 12, 23, 0);
                widgets[2].setFontStyle(0);
                ScreenMetrics font = widgets[2];
                Graphics graphics2 = screenGraphics;
                int i2 = 157;
                font.drawText(graphics2, getString(157), 64, 26, 1);
                widgets[2].setFontStyle(1);
                // Style 1 and spacing -2 apply only to the layout; resetFont restores the font
                // before the heading is drawn.
                widgets[2].setSpacing(-2);
                widgets[2].drawLayout(screenGraphics, currentText, shortData, screenWidth >> 1, 81, 0, 20, 3);
                widgets[2].resetFont();
                widgets[2].setFontStyle(0);
                ScreenMetrics font2 = widgets[2];
                Graphics graphics3 = screenGraphics;
                int i3 = 67;
                font2.drawText(graphics3, getString(67), screenWidth >> 1, 51, 1);
                widgets[2].resetFont();
                setTarget(graphics);
                dirtyFlags &= ~1;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            if(!isDemo && hasHint())
            {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawLabel(2, 0, hintText, 64, 86 + 52, 3);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Lets the player pick a coloured box: a 2x2 grid of four, or two boxes in modes 1 and 2, with
     * the choice stored in bestScore2.
     */
    private void processSelectScreen(int i)
	{
		if(i == 0)
		{
            setSelection(-1, -1, false);
			cursor = 0;
			moveCount = 1;
			elapsedMillis2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 1;
		}
		if(i == 1)
		{
			// j is the highest cursor value: 3 for the four-box grid, 1 for modes 1 and 2.
			int j = gameMode != 1 && gameMode != 2 ? 3 : 1;
			int k;
			// Keys 18, 5 and 11 confirm, setting exit code 1 and next state 15.
			if((k = findReleasedKey()) == 18 || k == 5 || k == 11)
			{
				exitCode = 1;
				nextState2 = 15;
				difficulty2 = 2;
				lastRedrawCount = 0;
			}
			// Left moves only from the right column, 1 to 0 or 3 to 2. Right moves only from the
			// left column, 0 to 1 or 2 to 3, and with j = 1 only 0 to 1.
			if(k == 3 || k == 10)
				if(cursor - 1 == 0 || cursor - 1 == 2)
					cursor--;
			if(k == 4 || k == 12)
				if(cursor + 1 == j || cursor + 1 == j - 2)
					cursor++;
			// Down adds 2 and up subtracts 2 to change rows. With j = 1, down is never allowed.
			if(k == 2 || k == 14)
				if(cursor + 2 <= j)
					cursor += 2;
			if(k == 1 || k == 8)
				if(cursor - 2 >= 0)
					cursor -= 2;
			if(gameMode != 1 && gameMode != 2)
			{
				if(cursor > 3)
					cursor = 0;
				if(cursor < 0)
					cursor = 3;
			} else
			{
				if(cursor > 1)
					cursor = 0;
				if(cursor < 0)
					cursor = 1;
			}
			// Mode 1 adds 4 to the stored choice, matching the offset processDeckState uses for
			// paintPlayerInfo.
			bestScore2 = gameMode != 1 ? cursor : cursor + 4;
			requestRepaint(true);
		}
		if(i == 2)
		{
			if((dirtyFlags & 1) != 0)
			{
				Graphics graphics = screenGraphics;
				setTarget(backBufferGraphics);
				setClipRect(0, 0, screenWidth, screenHeight);
				widgets[3].drawSprite(screenGraphics, 0, 0, 0, 0);
				widgets[17].drawSprite(screenGraphics, 13, 4, 20, 0);
				int i2;
				String s = getString(i2 = 80);
				widgets[2].setFontStyle(0);
				widgets[2].drawText(screenGraphics, s, 64, 25, 3);
				setTarget(graphics);
				dirtyFlags &= ~1;
			}
			screenGraphics.drawImage(backBuffer, 0, 0, 0);
			setClipRect(0, 0, screenWidth, screenHeight);
			int l = cursor;
			int ai[] = {
				0xff, 16773977, 16711680, 65280
			};
			int j1 = 4;
			int i1 = 33;
			// Mode 1 recolours the two boxes it shows and moves the row down 15 pixels.
			if(gameMode == 1)
			{
				ai[0] = 8389500;
				ai[1] = 16748544;
				j1 = 2;
				i1 += 15;
			}
			for(int k1 = 0; k1 < j1; k1++)
			{
				int j2 = ai[k1];
				screenGraphics.setColor(j2);
				// Box k is placed at x = 20 + 50*(k%2) and y = i1 + 38*(k/2); for example, k = 3
				// with i1 = 33 gives (70, 71).
				fillRectangle(20 + 50 * (k1 % 2), i1 + 38 * (k1 / 2), 35, 28);
			}

			drawFrame(16777215, 20 + 50 * (l % 2), i1 + 38 * (l / 2), 35, 28, 2);
			// Mode 2 frames both boxes of the chosen column, l and l + 2.
			if(gameMode == 2)
				drawFrame(16777215, 20 + 50 * ((l + 2) % 2), i1 + 38 * ((l + 2) / 2), 35, 28, 2);
			// Each cursor value owns two rows, l*2 for the first arrow and l*2+1 for the second.
			// Each row holds x, y and the sprite's last argument.
			int ai1[][] = {
				{
					57, i1 + 14 - 3, 0
				}, {
					42, i1 + 28 + 10, 5
				}, {
					68, i1 + 14 - 3, 1
				}, {
					92, i1 + 28 + 10, 5
				}, {
					57, i1 + 38 + 14 - 3, 0
				}, {
					42, (i1 + 38) - 10, 4
				}, {
					68, i1 + 38 + 14 - 3, 1
				}, {
					92, (i1 + 38) - 10, 4
				}
			};
			// In mode 2 the first arrow for either column moves to sit between the two rows.
			if(gameMode == 2)
			{
				ai1[0][1] = i1 + 38 - 12;
				ai1[2][1] = i1 + 38 - 12;
			}
			widgets[17].drawSprite(screenGraphics, 0, animTick % 15 <= 5 ? 0 : animTick % 15 <= 10 ? 1 : 2, ai1[l * 2][0], ai1[l * 2][1], ai1[l * 2][2]);
			if(gameMode != 2 && gameMode != 1)
				widgets[17].drawSprite(screenGraphics, 1, animTick % 15 <= 5 ? 0 : animTick % 15 <= 10 ? 1 : 2, ai1[l * 2 + 1][0], ai1[l * 2 + 1][1], ai1[l * 2 + 1][2]);
			if(!isDemo && hasHint())
				drawLabel(2, 0, hintText, 64, 86 + 52, 3);
			setClipRect(0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}

    /**
     * Sorts the players by score and animates the round result. Phase 2 advances scrollPos once
     * per paint: from 32 to 64 the score counts up, then each unlocked item is shown for 23 steps.
     * Phase 1 skips ahead or leaves the screen.
     */
    private void processResultScreen(int i)
	{
		if(i == 0)
		{
            setSelection(-1, -1, false);
			scrollPos = 0;
			difficulty2 = 4;
			cursor = 0;
			// Stage and total are copied and clamped (stage to 7, total to 2250) before this
			// round's score is added, so the bar starts from the old total.
			stageNumber = stageIndex;
			targetScore = totalScore;
			if(stageNumber > 7)
				stageNumber = 7;
			if(targetScore > 2250)
				targetScore = 2250;
			resetRound();
            // Bubble sort by descending score, so stages[0] ends as the round's top player.
            // cardCosts row j is zeroed on the same pass.
            for(int j = 0; j < stages.length; j++)
            {
                for(int i1 = 0; i1 < stages.length - j - 1; i1++)
					if(stages[i1].score < stages[i1 + 1].score)
					{
						PlayerData player = stages[i1];
						stages[i1] = stages[i1 + 1];
						stages[i1 + 1] = player;
					}

				for(int j1 = 0; j1 < 5; j1++)
					cardCosts[j][j1] = 0;

			}
			moveCount = 1;
			elapsedMillis2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 1;
		}
		if(i == 3)
			clearUnlocked();
		if(i == 1)
		{
			int k;
			if((k = findReleasedKey()) == 18 || k == 5 || k == 11)
			{
				if(k == 18)
					flashing = true;
				// On a clear, confirm first jumps to 32, then to 64, then waits for the items to
				// finish before leaving. For example, with cardCount 2 the end is 64 + 46 = 110.
				if(canClear)
				{
					if(scrollPos < 32)
						scrollPos = 32;
					else
					if(scrollPos < 64)
						scrollPos = 64;
					else
					if(scrollPos >= 64 + 23 * cardCount)
					{
						levelNumber++;
						// The top score is added to the total, and the stage advances with phase
						// 37 once the total reaches that stage's threshold; otherwise phase 36
						// follows.
						totalScore += stages[0].score;
						stopSound(1);
						if(stageIndex <= 7 && totalScore >= thresholds[stageIndex][0])
						{
							stageIndex++;
							setPhase(37);
						} else
						{
							setPhase(36);
						}
						resetRound();
					}
				} else
				if(scrollPos < 32)
					scrollPos = 32;
				else
				if(scrollPos >= 32 + 23 * cardCount)
					setPhase(35);
			}
			requestRepaint(true);
		}
		if(i == 2)
		{
			// percentage of the score count-up, clamped to 0..100
			int raw = (scrollPos - 32) * 100 / 32;
			// For example, scrollPos 48 gives (16 * 100) / 32 = 50, so half of the top score has
			// been counted up.
			int i1 = raw >= 0 ? raw : 0;
            if(i1 > 100)
                i1 = 100;
            int j1 = stages[0].score;
            // thresholdBase is the width of the current stage band, and prevThreshold is the
            // progress into it before this round. Reaching the 2250 cap sets prevThreshold to -1
            // and drops the score, so the remaining count shows 0.
            if(stageNumber == 1)
                thresholdBase = thresholds[stageNumber][0];
            else
                thresholdBase = thresholds[stageNumber][0] - thresholds[stageNumber - 1][0];
            if(stageNumber == 1)
                prevThreshold = targetScore;
            else
            if(totalScore + (j1 * i1) / 100 >= 2250)
            {
                prevThreshold = -1;
                j1 = 0;
            } else
            {
                prevThreshold = targetScore - thresholds[stageNumber - 1][0];
            }
            if(stageNumber <= 6)
                nextThreshold = thresholds[stageNumber + 1][0] - thresholds[stageNumber][0];
            else
                nextThreshold = (thresholdBase + 1);
            GameScreens.paintRanking();
            int k1;
            // k1 is the number of points still needed. With a band of 300, progress of 250, a
            // score of 100 and 50% counted, 300 is not over 300, so k1 is 0. At 100%, 350
            // overshoots by 50, so k1 is nextThreshold - 50.
            if(prevThreshold + (j1 * i1) / 100 > thresholdBase)
                k1 = nextThreshold - ((prevThreshold + (j1 * i1) / 100) - thresholdBase);
            else
                k1 = thresholdBase - (prevThreshold + (j1 * i1) / 100);
            if(prevThreshold == -1)
                k1 = 0;
            widgets[2].setFontStyle(2);
            widgets[2].drawText(screenGraphics, (new StringBuffer()).append("").append(k1).toString(), 35, 160, 0);
            int l1 = ScreenMetrics.getLeftOffset();
            widgets[2].setFontStyle(0);
            ScreenMetrics font2 = widgets[2];
            Graphics graphics2 = screenGraphics;
            int i3 = 81;
            font2.drawText(graphics2, getString(i3), l1 + 30 + 25, 160, 0);
            // Below 32 scrollPos does not advance by itself; only a confirm key moves it to 32.
            if(canClear)
                if(scrollPos < 32)
                {
                    startSound(1, 11, false);
                } else
                if(scrollPos < 64)
                {
                    scrollPos++;
                    startSound(1, 11, false);
                    if(prevThreshold + (j1 * i1) / 100 <= thresholdBase);
                } else
	            if(scrollPos == 64)
	            {
	                scrollPos++;
	                startSound(1, 11, false);
	                if(prevThreshold + j1 <= thresholdBase);
	            } else
	            if(scrollPos > 64 && scrollPos < 64 + 23 * cardCount)
	            {
	                startSound(1, 12, false);
	                int j2;
	                if((j2 = (scrollPos - 64) / 23) > cardCount - 1)
	                    j2 = cardCount - 1;
	                GameScreens.paintStats(j2);
	                scrollPos++;
	            } else
	            {
	                stopSound(1);
	                if(prevThreshold + j1 <= thresholdBase);
	            }
	        else
	        {
	            if(scrollPos < 32)
	            {
	                startSound(1, 11, false);
	            } else
	            if(scrollPos < 32 + 23 * cardCount)
	            {
	                startSound(1, 12, false);
	            } else
	            {
	                stopSound(1);
	            }
	            if(scrollPos >= 32 && scrollPos < 32 + 23 * cardCount)
	            {
	                int k2;
	                GameScreens.paintStats(k2 = (scrollPos - 32) / 23);
	                scrollPos++;
	            }
	        }
            // The hint appears only after every item has been shown: past 64 + 23*cardCount on a
            // clear, or past 32 + 23*cardCount otherwise.
            if((!canClear || scrollPos >= 64 + 23 * cardCount) && (canClear || scrollPos >= 32 + 23 * cardCount) && !isDemo && hasHint())
            {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawLabel(2, 0, hintText, 64, 86 + 52, 3);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }

}
