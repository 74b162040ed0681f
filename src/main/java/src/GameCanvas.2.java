/*
 * Runs four game screens (a chapter intro, a score tally, a chapter grid and a cell chooser)
 * through update methods that each take a stage argument: 0 sets the screen up, 1 reads input, 2
 * paints, 3 tears down. The screens share static state: cursorPos2, chapterIndex and colIndex2
 * hold the selection, blinkPhase counts frames for confirm flashes and the score tally, and bit 0
 * of dirtyFlags asks for a one-off redraw of the cached background before backgroundImage is
 * blitted each frame. Input comes from findJustReleased key codes, and screens move on through
 * setPhase or through pageState with actionDelay, with updateTransition(true) called on every
 * input stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, InputHandler, Runnable, Drawable2, Configurable {

	private static int currentScreen;
	private static int state;
	public static int selectedIndex;
	public static int animTick;

	private static int blinkPhase;
	private static int cursorPos;

	private static int fadeTimer;
	private static int actionTimer;
	private static int cursorPos2;

	private static long elapsedTime;
	private static int cardCount;
	public static boolean autoMode;
	public static boolean bonusActive;

	private static boolean paused;
	private static boolean isSoundOn;
	private static boolean isRunning;
	private static int continueCode;
	private static int actionDelay;
	private static String statusText;
	private static int[] scoreTable2;
	private static int[] flagTable;
	private static int pageState;
	private static String[] labels;

	private static int[] bonusTable;
	private static boolean isLoading;
	public static boolean cheatMode;

	public static int dirtyFlags;
	private static Image backgroundImage;
	protected static Graphics screenGraphics;
	private static String titleText;
	public static Sprite[] sprites;
	private static String currentLabel;
	private static int introStep;
	private static long elapsedTime2;
	private static short[] textWidths;
	private static boolean needsRedraw;

	// Players
	public static Competitor[] players;
	public static int currentPlayer;
	public static int currentPlayerId;

	public static int gameMode;
	public static int subMode;
	private static int lastBet;
	private static boolean cancelPressed;
	private static boolean selectPressed;
	private static boolean backPressed;
	private static int[][] baseScores;
	private static boolean gameActive;
	private static int roundsPlayed;
	private static int highestLevel;
	private static int currentLevel;
	private static int totalScore;
	private static int levelScore;
	private static String footerText;
	private static int clearedMask;
	private static int lastMatchIndex;
	public static int chapterIndex;
	public static int colIndex2;
	private static int requiredScore;
	private static int nextRequired;
	private static int baseScore;
	private static int[] levelValues;

	public static Graphics screenGraphics2 = null;
	private static int screenWidth = 176;
	private static int screenHeight = 220;

	// stage 0 enters the screen, 1 handles input, 2 paints, 3 leaves it
	private void updateStartScreen(int stage) {
		if (stage == 0) {
			setMenuKeys(-1, -1, false);
			loadStrings(titleText, 2);
			// Picks a string per chapter and cell, five per chapter after an offset of 10; chapter
			// 2, cell 3 gives 10+10+3 = 23.
			int index = 10+chapterIndex*5+colIndex2;
			// The entry is read while string set 2 is loaded, and set 1 is loaded again right
			// after, so later getStringEntry calls on this screen read set 1.
			currentLabel=getStringEntry(index);
			// Line widths are measured once against a 146 px wrap width (176-30) and kept in
			// textWidths for drawLines in stage 2.
			textWidths = sprites[7].measureLines(currentLabel, screenWidth - 30, 0);
			loadStrings(titleText, 1);
			cursorPos2 = 0;
			// Every screen's enter stage sets introStep, elapsedTime2 and needsRedraw the same way
			// and raises dirty bit 0, so the cached background is rebuilt on the first paint.
			introStep = 1;
			elapsedTime2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 0x01;
		}
		if (stage == 3) {
			resetGame();
		}
		if (stage == 1) {
			int k;
			// Key codes 5 and 11 leave this screen: continueCode 3 and actionDelay 42 are set
			// before setPhase(5), and cursorPos2 keeps the chosen cell.
			if ((k = findJustReleased()) == 5 || k == 11) {
				playSound(1, 0x0c, false);
				continueCode = 3;
				actionDelay = 42;
				cursorPos2 = colIndex2;
				setPhase(5);
				bonusActive = false;
				needsRedraw = false;
			}
			updateTransition(true);
		}
		if (stage == 2) {
			// The background is rebuilt only while dirty bit 0 is set; the current screenGraphics2
			// is saved, drawing goes to the target that setTarget(screenGraphics) installs, and
			// the old target is restored. The bit is then cleared, so this runs once per entry.
			if ((dirtyFlags & 0x01) != 0) {
				Graphics g = screenGraphics2;
				setTarget(screenGraphics);
				sprites[13].drawFrame(screenGraphics2, 0, 0, 0, 0);
				sprites[28].drawFrame(screenGraphics2, 8, 8, 40, 0);
				sprites[28].drawFrame(screenGraphics2, 9, 5, 25, 0);
				setTarget(g);
				dirtyFlags &= 0xfffffffe;
			}
			screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
			sprites[10].setFontStyle(0);
			Sprite sprite = sprites[10];
			Graphics g = screenGraphics2;
			sprite.drawString(g, getStringEntry(0x42), screenWidth >> 1, 25, 1);
			sprites[29].drawFrame(screenGraphics2, 9, 135, 0, 0);
			sprites[37].drawFrame(screenGraphics2, 36, 131, 152, 0);
			sprites[10].setFontStyle(1);
			Sprite sprite1 = sprites[10];
			Graphics g1 = screenGraphics2;
			sprite1.drawString(g1, getStringEntry(0xa6), screenWidth >> 1, 50, 1);
			sprites[7].setLineSpacing(-10);
			sprites[7].drawLines(screenGraphics2, currentLabel, textWidths, screenWidth >> 1, 81, 0, 20, 1);
			sprites[7].resetLineSpacing();
			// The footer blinks under blinkVisible and stays hidden while loading; the clip is
			// reset to the full 176x220 screen both before drawing it and afterwards.
			if (!isLoading && blinkVisible()) {
				setClip(0, 0, screenWidth, screenHeight);
				drawLabel(8, 0, footerText, 88, 199, 3);
			}
			setClip(0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}

	private void updateLevelScreen(int stage) {
		if (stage == 0) {
			setMenuKeys(-1, -1, false);
			blinkPhase = 0;
			continueCode = 4;
			cursorPos2 = 0;
			currentLevel = highestLevel;
			levelScore = totalScore;
			// The displayed level is capped at 7, so later reads such as thresholds[currentLevel +
			// 1] stay within eight rows.
			if (currentLevel > 7) {
				currentLevel = 7;
			}
			if (levelScore > 2250) {
				levelScore = 2250;
			}
			saveGame();
			// sort players by score, highest first
			for (int i = 0; i < players.length; i++) {
				for (int j = 0; j < players.length - i - 1; j++) {
					if (players[j].score < players[j + 1].score) {
						Competitor tempCompetitor = players[j];
						players[j] = players[j + 1];
						players[j + 1] = tempCompetitor;
					}
				}
				for (int k = 0; k < 5; k++) {
					baseScores[i][k] = 0;
				}
			}
			introStep = 1;
			elapsedTime2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 0x01;
		}
		if (stage == 3) {
			clearUnlockFlags();
		}
		if (stage == 1) {
			int k;
			if ((k = findJustReleased()) == 18 || k == 5 || k == 11) {
				if (k == 18) {
					cancelPressed = true;
				}
				if (k == 5 || k == 11) {
					backPressed = true;
				}
				// While gameActive, each press skips ahead through the animation: below 32 it
				// jumps to 32, below 64 it jumps to 64, and only once the card reveal has ended
				// (64 + 23 per card, 133 for three cards) does the press finish the round.
				if (gameActive) {
					if (blinkPhase < 32) {
						blinkPhase = 0x20;
					} else if (blinkPhase < 64) {
						blinkPhase = 0x40;
					} else if (blinkPhase >= 64 + 23 * cardCount) {
						roundsPlayed++;
						totalScore += players[0].score;
						stopSound(1);
						// The round score is added to totalScore. If that reaches the threshold of
						// highestLevel, the level goes up and phase 39 follows, otherwise phase
						// 38. The game is saved in both cases.
						if (highestLevel <= 7 && totalScore >= LevelTable.thresholds[highestLevel][0]) {
							highestLevel++;
							setPhase(39);
						} else {
							setPhase(38);
						}
						saveGame();
					}
				} else if (blinkPhase < 32) {
					blinkPhase = 0x20;
				} else if (blinkPhase >= 32 + 23 * cardCount) {
					setPhase(37);
				}
			}
			updateTransition(true);
		}
		if (stage == 2) {
			int i;
			// Percentage of the counting stage done: blinkPhase 32..64 maps to 0..100, so 48 gives
			// 50; values outside that range are clamped.
			if ((i = (blinkPhase - 32) * 100 / 32) < 0) {
				i = 0;
			}
			if (i > 100) {
				i = 100;
			}
			int j = players[0].score;
			// requiredScore is the width of the current level band, and level 1 starts from zero.
			// With thresholds of 200 and 500 for levels 1 and 2, level 2 needs 300.
			if (currentLevel == 1) {
				requiredScore = LevelTable.thresholds[currentLevel][0];
			} else {
				requiredScore = LevelTable.thresholds[currentLevel][0] - LevelTable.thresholds[currentLevel - 1][0];
			}
			if (currentLevel == 1) {
				baseScore = levelScore;
			} else if (totalScore + j * i / 100 >= 2250) {
				baseScore = -1;
				j = 0;
			} else {
				baseScore = levelScore - LevelTable.thresholds[currentLevel - 1][0];
			}
			// nextRequired is the width of the following band; at level 7 there is no next band,
			// so it becomes requiredScore + 1.
			if (currentLevel <= 6) {
				nextRequired = LevelTable.thresholds[currentLevel + 1][0] - LevelTable.thresholds[currentLevel][0];
			} else {
				nextRequired = requiredScore + 1;
			}
			drawScoreBoard();
			int k;
			// k is the number of points still needed. If the counted score passes the band, the
			// overflow is taken from the next band: baseScore 250 plus 100 counted against a band
			// of 300 gives nextRequired - 50.
			if (baseScore + j * i / 100 > requiredScore) {
				k = nextRequired - (baseScore + j * i / 100 - requiredScore);
			} else {
				k = requiredScore - (baseScore + j * i / 100);
			}
			if (baseScore == -1) {
				k = 0;
			}
			sprites[7].setFontStyle(1);
			sprites[7].drawString(screenGraphics2, "" + k, 35, 160, 0);
			// The width of the number just drawn is used to place the label that follows it; the
			// label starts at 30 + width + 7 while the number starts at 35.
			int t = Sprite.lastTextWidth();
			sprites[7].setFontStyle(0);
			Sprite sprite = sprites[7];
			Graphics g = screenGraphics2;
			sprite.drawString(g, getStringEntry(0x51), 30 + t + 7, 160, 0);
			if (gameActive) {
				// Below 32 the phase is not advanced here, so the tally waits for a key press.
				// From 32 to 63 it advances one step per paint, which drives the percentage above.
				if (blinkPhase < 32) {
					playSound(1, 0x1c, false);
				} else if (blinkPhase < 64) {
					blinkPhase++;
					playSound(1, 0x1c, false);
					if (baseScore + j * i / 100 <= requiredScore) {
					}
				} else if (blinkPhase == 64) {
					blinkPhase++;
					playSound(1, 0x1c, false);
					if (baseScore + j <= requiredScore) {
					}
				} else if (blinkPhase > 64 && blinkPhase < 64 + 23 * cardCount) {
					playSound(1, 0x1f, false);
					int l;
					if ((l = (blinkPhase - 64) / 23) > cardCount - 1) {
						l = cardCount - 1;
					}
					drawNamePicker(l);
					blinkPhase++;
				} else {
					stopSound(1);
					if (baseScore + j <= requiredScore) {
					}
				}
			} else {
				if (blinkPhase < 32) {
					playSound(1, 0x1c, false);
				} else if (blinkPhase < 32 + 23 * cardCount) {
					playSound(1, 0x1f, false);
				} else {
					stopSound(1);
				}
				// Without a game the reveal runs straight from 32, one step per paint, with card
				// index (blinkPhase-32)/23.
				if (blinkPhase >= 32 && blinkPhase < 32 + 23 * cardCount) {
					int l;
					drawNamePicker(l = (blinkPhase - 32) / 23);
					blinkPhase++;
				}
			}
			// The footer appears only after the reveal has finished, and the finishing point
			// depends on which branch is in use.
			if ((gameActive ? blinkPhase >= 64 + 23 * cardCount : blinkPhase >= 32 + 23 * cardCount) && !isLoading && blinkVisible()) {
				setClip(0, 0, screenWidth, screenHeight);
				drawLabel(8, 0, footerText, 88, 207, 3);
			}
			setClip(0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}

	private void updateMenuScreen(int stage) {
		if (stage == 0) {
			setMenuKeys(-1, -1, false);
			// Coming from screens 7 or 44 resets the chapter. From 7, 42 or 44 the cursor restarts
			// at 0; from any other screen playTone is called instead and the cursor keeps its
			// value, so chapterIndex follows it.
			if (currentScreen == 7 || currentScreen == 44) {
				chapterIndex = 0;
			}
			colIndex2 = 0;
			blinkPhase = -1;
			if (currentScreen != 7 && currentScreen != 42 && currentScreen != 44) {
				playTone(0, true);
			} else {
				cursorPos2 = 0;
			}
			chapterIndex = cursorPos2;
			introStep = 1;
			elapsedTime2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 0x01;
		}
		if (stage == 3) {
			blinkPhase = -1;
			isRunning = false;
		}
		if (stage == 1) {
			setMenuKeys(1, 2, false);
			int k = findJustReleased();
			needsRedraw = true;
			// blinkPhase is -1 while idle. A confirm sets it to 0, and it then counts frames so
			// the selection can flash before the action is taken at frame 6.
			if (blinkPhase >= 0) {
				blinkPhase++;
			}
			// A confirm is accepted only while idle, so repeated presses during the flash do
			// nothing.
			if ((k == 5 || k == 11 || k == 18) && blinkPhase == -1) {
				if (blinkPhase < 0) {
					playSound(1, 0x0c, false);
					blinkPhase = 0;
				}
				if (k == 18) {
					cancelPressed = true;
				}
				if (k == 5 || k == 11) {
					backPressed = true;
				}
			}
			if (blinkPhase == 6) {
				pageState = 4;
				actionDelay = 42;
				int slot = chapterIndex;
				// Committing a chapter clears its bit in clearedMask, which stops its marker from
				// blinking, and then saves.
				if ((clearedMask & 1 << slot) != 0) {
					clearedMask -= 1 << slot;
				}
				saveGame();
				needsRedraw = false;
			}
			if (blinkPhase == -1) {
				// Key 19 backs out through pageState 4 with a short delay of 7, marking
				// selectPressed and clearing backPressed.
				if (k == 19) {
					selectPressed = true;
					backPressed = false;
					playSound(1, 0x0d, false);
					pageState = 4;
					actionDelay = 7;
				} else if (k == 1 || k == 2 || k == 8 || k == 14) {
					// cursorPos2 of -1 means nothing is selected, and the first move lands on 0.
					// Here the cursor jumps between rows of the 3x2 grid: 1 goes to 4, 4 goes back
					// to 1.
					if (cursorPos2 == -1) {
						cursorPos2 = 0;
					} else {
						cursorPos2 = (cursorPos2 + 3) % 6;
					}
					// Chapters for which isDone is true cannot hold the cursor; the move is undone
					// by restoring chapterIndex.
					if (!isDone(cursorPos2)) {
						chapterIndex = cursorPos2;
					} else {
						cursorPos2 = chapterIndex;
					}
					playSound(1, 0x0b, false);
				} else if (k == 3 || k == 10) {
					if (cursorPos2 == -1) {
						cursorPos2 = 0;
					} else {
						cursorPos2 = (cursorPos2 - 1 + 6) % 6;
					}
					if (!isDone(cursorPos2)) {
						chapterIndex = cursorPos2;
					} else {
						cursorPos2 = chapterIndex;
					}
					playSound(1, 0x0b, false);
				} else if (k == 4 || k == 12) {
					if (cursorPos2 == -1) {
						cursorPos2 = 0;
					} else {
						// Wraps to the right through all six chapters, so 5 goes to 0.
						cursorPos2 = (cursorPos2 + 1 + 6) % 6;
					}
					if (!isDone(cursorPos2)) {
						chapterIndex = cursorPos2;
					} else {
						cursorPos2 = chapterIndex;
					}
					playSound(1, 0x0b, false);
				}
			}
			updateTransition(true);
		}
		if (stage == 2) {
			setClip(0, 0, screenWidth, screenHeight);
			screenGraphics2.setColor(0);
			fillScreenRect(0, 0, screenWidth, screenHeight);
			if (!isLoading) {
				if ((dirtyFlags & 0x01) != 0) {
					Graphics g = screenGraphics2;
					setTarget(screenGraphics);
					sprites[13].drawFrame(screenGraphics2, 0, 0, 0, 0);
					sprites[28].drawFrame(screenGraphics2, 0, 8, 40, 0);
					sprites[28].drawFrame(screenGraphics2, 9, 5, 25, 0);
					sprites[28].drawFrame(screenGraphics2, 7, 8, 155, 0);
					sprites[10].setFontStyle(0);
					Sprite sprite = sprites[10];
					Graphics g1 = screenGraphics2;
					sprite.drawString(g1, getStringEntry(0x69), 15, 25, 4);
					sprites[29].drawFrame(screenGraphics2, 10, 93, 5, 0);
					for (int i = 0; i < 6; i++) {
						// The grid has 3 columns 54 px apart and 2 rows 50 px apart; chapter 4
						// sits at x 72, y 100.
						int x = 18 + i % 3 * 54;
						int y = 50 + i / 3 * 50;
						// Done chapters get alternate frame i+6 with overlay frame 42. The others
						// get frame i and a wrapped name taken from string 198+i.
						if (isDone(i)) {
							sprites[37].drawFrame(screenGraphics2, i + 6, x, y, 0);
							sprites[37].drawFrame(screenGraphics2, 42, x + 18, y + 16, 0);
						} else {
							sprites[37].drawFrame(screenGraphics2, i + 0, x, y, 0);
							sprites[9].setLetterSpacing(-1);
							sprites[9].setLineSpacing(-2);
							int j;
							currentLabel = sprites[9].wrapText(getStringEntry(j = 198 + i), 30);
							sprites[9].drawWrapped(screenGraphics2, currentLabel, x + 17, y + 43, 3);
							sprites[9].resetSpacing();
						}
					}
					dirtyFlags &= 0xfffffffe;
					setTarget(g);
				}
				screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
				for (int i = 0; i < 6; i++) {
					int x = 18 + i % 3 * 54;
					int y = 50 + i / 3 * 50;
					if (!isDone(i)) {
						if (i == cursorPos2) {
							sprites[37].drawFrame(screenGraphics2, i + 28, x, y, 0);
							// The confirm flash shows at blinkPhase 0, 1, 4 and 5, on every other
							// pair of frames.
							if (blinkPhase >= 0 && blinkPhase / 2 % 2 == 0) {
								sprites[37].drawAnimFrame(screenGraphics2, 1, 0, x - 4, y - 4, 0);
							}
						}
						if ((clearedMask & 1 << i) != 0) {
							// Chapters with their bit set in clearedMask show a marker for 15 of
							// every 20 ticks.
							if (animTick % 20 < 15) {
								sprites[37].drawFrame(screenGraphics2, 16, x, y, 0);
							}
						}
						if (i == cursorPos2) {
							// The pointer cycles through five frames, one every 5 ticks, and bobs
							// 5 px sideways every 15 ticks.
							sprites[37].drawAnimFrame(screenGraphics2, 0, animTick / 5 % 5, x - 15 + animTick / 15 % 2 * 5, y + 10, 0);
						}
					}
				}
				sprites[8].setFontStyle(0);
				if (chapterIndex != -1) {
					int j;
					// A description for the chosen chapter is taken from string 0xcc +
					// chapterIndex and wrapped to 155 px.
					String s = getStringEntry(j = 0xcc + chapterIndex);
					sprites[8].setLineSpacing(0);
					currentLabel = sprites[8].wrapText(s, 155);
					sprites[8].drawWrapped(screenGraphics2, currentLabel, screenWidth >> 1, 177, 3);
				}
				// The banner plays while animTick is below 80 and switches itself off at 80.
				if (isRunning) {
					if (animTick < 80) {
						drawBanner(animTick, 10);
					}
					if (animTick == 80) {
						isRunning = false;
					}
				}
				setClip(0, 0, screenWidth, screenHeight);
				needsRedraw = false;
			}
		}
	}

	private void updateSelectScreen(int stage) {
		if (stage == 0) {
			setMenuKeys(-1, -1, false);
			// Chapters 0-1 give subMode 0, chapters 2-4 give 1, and later chapters give 2. subMode
			// sets how many of the three markers are filled in the paint stage.
			subMode = chapterIndex <= 1 ? 0 : chapterIndex <= 4 ? 1 : 2;
			gameMode = (roundsPlayed - 1) % 4;
			lastBet = 70;
			blinkPhase = -1;
			if (currentScreen == 41) {
				cursorPos2 = 0;
			} else {
				playTone(0, true);
			}
			introStep = 1;
			elapsedTime2 = 0L;
			needsRedraw = true;
			dirtyFlags |= 0x01;
		}
		if (stage == 3) {
			blinkPhase = -1;
			isRunning = false;
		}
		if (stage == 1) {
			setMenuKeys(1, 2, false);
			int k;
			if ((k = findJustReleased()) != -1) {
				// Any released key updates the combo state first. findJustReleased is then called
				// a second time, and that second result drives the rest of this stage.
				updateComboState();
			}
			k = findJustReleased();
			if (blinkPhase >= 0) {
				blinkPhase++;
			}
			if ((k == 18 || k == 5 || k == 11) && blinkPhase == -1) {
				if (blinkPhase < 0) {
					playSound(1, 0x0c, false);
					blinkPhase = 0;
				}
				if (k == 18) {
					cancelPressed = true;
				}
				if (k == 5 || k == 11) {
					backPressed = true;
				}
			}
			// At frame 6 of the flash the selection is committed: gameMode comes from the chosen
			// cell's kind, player indices are reset, and pageState 1 with delay 16 starts the
			// game.
			if (blinkPhase == 6) {
				currentPlayerId = 0;
				currentPlayer = 0;
				gameMode = ChoiceTable.kinds[chapterIndex][colIndex2];
				bonusActive = true;
				pageState = 1;
				actionDelay = 16;
				continueCode = 2;
				if (isCellSelected(chapterIndex, colIndex2)) {
					lastMatchIndex = -1;
				}
				// Cells are numbered chapter*5+column. Cells 19 and 22 (chapter 3 column 4,
				// chapter 4 column 2) start with lastBet 20 instead of 70.
				if (chapterIndex * 5 + colIndex2 == 19 || chapterIndex * 5 + colIndex2 == 22) {
					lastBet = 20;
				}
				saveGame();
			}
			if (blinkPhase == -1) {
				// Key 19 backs out through pageState 4 with delay 41.
				if (k == 19) {
					selectPressed = true;
					backPressed = false;
					playSound(1, 0x0d, false);
					pageState = 4;
					actionDelay = 41;
				} else if (k == 3 || k == 10) {
					if (cursorPos2 == -1) {
						cursorPos2 = 0;
					} else {
						// Left wraps through five cells (0 goes to 4). The cursor only settles on
						// cells for which isCellFree returns false; otherwise it goes back to
						// colIndex2.
						cursorPos2 = (cursorPos2 - 1 + 5) % 5;
					}
					if (!isCellFree(chapterIndex, cursorPos2)) {
						colIndex2 = cursorPos2;
						playSound(1, 0x0b, false);
					} else {
						cursorPos2 = colIndex2;
					}
				} else if (k == 4 || k == 12) {
					if (cursorPos2 == -1) {
						cursorPos2 = 0;
					} else {
						cursorPos2 = (cursorPos2 + 1) % 5;
					}
					if (!isCellFree(chapterIndex, cursorPos2)) {
						colIndex2 = cursorPos2;
						playSound(1, 0x0b, false);
					} else {
						cursorPos2 = colIndex2;
					}
				}
			}
			updateTransition(true);
		}
		if (stage == 2) {
			setClip(0, 0, screenWidth, screenHeight);
			screenGraphics2.setColor(0);
			fillScreenRect(0, 0, screenWidth, screenHeight);
			if (!isLoading) {
				if ((dirtyFlags & 0x01) != 0) {
					Graphics g = screenGraphics2;
					setTarget(screenGraphics);
					sprites[13].drawFrame(screenGraphics2, 0, 0, 0, 0);
					sprites[28].drawFrame(screenGraphics2, 0, 8, 40, 0);
					sprites[28].drawFrame(screenGraphics2, 9, 5, 25, 0);
					sprites[28].drawFrame(screenGraphics2, 7, 8, 155, 0);
					sprites[29].drawFrame(screenGraphics2, 10, 93, 5, 0);
					sprites[10].setFontStyle(0);
					Sprite sprite = sprites[10];
					Graphics g1 = screenGraphics2;
					sprite.drawString(g1, getStringEntry(0x6a), 15, 25, 4);
					// Cells 0-2 form a row 50 px apart at y 55, and cells 3 and 4 sit on a second
					// row at y 105. Each cell after the first gets a connector, drawn with frame
					// 53 or 54 depending on isCellFree.
					for (int i = 0; i < 5; i++) {
						int x = 15 + i * 50;
						int y = 55 + i / 3 * 50;
						if (i == 3) {
							x = 115;
						}
						if (i == 4) {
							x = 65;
						}
						if (i > 0) {
							int k;
							if (isCellFree(chapterIndex, i)) {
								k = 53;
							} else {
								k = 54;
							}
							if (i == 3) {
								createSpriteFull(x + 20, y + 15, k, -6, false, true, 7);
								createSpriteFull(x + 15 - 1, y + 20, k, 6, true, false, 2);
							} else if (i == 4) {
								createSpriteFull(x + 15, y + 20, k, 6, true, false, 3);
							} else {
								createSpriteFull(x, y + 20, k, -6, true, false, 3);
							}
						}
					}
					for (int i = 0; i < 5; i++) {
						int x = 15 + i * 50;
						int y = 55 + i / 3 * 50;
						if (i == 3) {
							x = 92;
						}
						if (i == 4) {
							x = 42;
						}
						// These tables map a cell kind (0..3) to its icon frame: ai for the normal
						// icon, ai1 for cells where isCellFree is true, and ai2 for the cursor
						// highlight.
						int ai[] = { 12, 15, 13, 14 };
						int ai1[] = { 20, 23, 21, 22 };
						int ai2[] = { 38, 41, 39, 40 };
						if (isCellFree(chapterIndex, i)) {
							sprites[37].drawFrame(screenGraphics2, ai1[ChoiceTable.kinds[chapterIndex][i]], x + 5, y + 3, 0);
							sprites[37].drawFrame(screenGraphics2, 42, x + 18, y + 16, 0);
						} else {
							sprites[37].drawFrame(screenGraphics2, ai[ChoiceTable.kinds[chapterIndex][i]], x + 5, y + 3, 0);
						}
					}
					dirtyFlags &= 0xfffffffe;
					setTarget(g);
				}
				screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
				if (cursorPos2 != -1) {
					Sprite sprite2 = sprites[8];
					Graphics g2 = screenGraphics2;
					StringBuffer stringbuffer = new StringBuffer();
					// The info lines show the kind name (string 222 + kind), the value at
					// levelValues[chapter*5+column], and a label followed by three markers.
					sprite2.drawString(g2, stringbuffer.append(getStringEntry(12)).append("").append(": ").append(getStringEntry(222 + ChoiceTable.kinds[chapterIndex][colIndex2])).toString(), 15, 160, 4);
					Sprite sprite1 = sprites[8];
					Graphics g3 = screenGraphics2;
					StringBuffer stringbuffer1 = new StringBuffer();
					sprite1.drawString(g3, stringbuffer1.append(getStringEntry(0x6b)).append("").append(": ").append(levelValues[chapterIndex * 5 + colIndex2]).toString(), 15, 175,
							4);
					Sprite sprite3 = sprites[8];
					Graphics g4 = screenGraphics2;
					StringBuffer stringbuffer2 = new StringBuffer();
					sprite3.drawString(g4, stringbuffer2.append(getStringEntry(0x2f)).append("").append(": ").toString(), 15, 189, 4);
					int t = 15 + Sprite.lastTextWidth();
					// Markers up to subMode are drawn filled with frame 55, and the rest are drawn
					// with frame 56, so subMode 1 fills two of the three.
					for (int k = 0; k < 3; k++) {
						if (k <= subMode) {
							sprites[37].drawFrame(screenGraphics2, 55, t + k * 15, 188, 0);
						} else {
							sprites[37].drawFrame(screenGraphics2, 56, t + k * 15, 188, 0);
						}
					}
				}
				for (int i = 0; i < 5; i++) {
					int x = 15 + i * 50;
					int y = 55 + i / 3 * 50;
					if (i == 3) {
						x = 92;
					}
					if (i == 4) {
						x = 42;
					}
					int ai[] = { 12, 15, 13, 14 };
					int ai1[] = { 20, 23, 21, 22 };
					int ai2[] = { 38, 41, 39, 40 };
					if (!isCellFree(chapterIndex, i)) {
						if (i == cursorPos2) {
							sprites[37].drawFrame(screenGraphics2, ai2[ChoiceTable.kinds[chapterIndex][i]], x + 5, y + 3, 0);
							if (blinkPhase >= 0 && blinkPhase / 2 % 2 == 0) {
								sprites[37].drawAnimFrame(screenGraphics2, 1, 0, x + 1, y - 1, 0);
							}
						}
						if (isCellSelected(chapterIndex, i)) {
							if (animTick % 20 < 15) {
								sprites[37].drawFrame(screenGraphics2, 16, x, y, 0);
							}
						}
					}
				}
				for (int i = 0; i < 5; i++) {
					int x = 15 + i * 50;
					int y = 55 + i / 3 * 50;
					if (i == 3) {
						x = 92;
					}
					if (i == 4) {
						x = 42;
					}
					if (i == cursorPos2) {
						// The pointer uses frame 17 and bobs 5 px every 15 ticks, left of the cell
						// under the cursor.
						sprites[37].drawFrame(screenGraphics2, 17, x - 15 + animTick / 15 % 2 * 5, y + 10, 0);
					}
				}
				if (isRunning) {
					if (animTick < 80) {
						drawBanner(animTick, 10);
					}
					if (animTick == 80) {
						isRunning = false;
					}
				}
				setClip(0, 0, screenWidth, screenHeight);
				needsRedraw = false;
			}
			setClip(0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}
}
