/*
 * Runs a menu-driven board game on a MIDP Canvas, with each screen handled by one method that is
 * called with a phase number. Screens share their state through static fields. cursorIndex2 picks
 * the highlighted entry in itemCodes, and a handler sets exitCode and nextState2 together when an
 * action should lead to another screen. needsRepaint and forceRedraw decide whether phase 2 paints
 * anything. The main menu starts a match by building stages with PlayerData.createPlayers,
 * choosing the first player by color, and then calling setScreen, initBoard and beginGame. The
 * setup screens cycle the match options with wraparound, and nextTurn passes the turn around the
 * players in a circle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Only compared with 15 when the main menu is entered; that value resets the cursor and the
	 * scroll.
	 */
	private static int menuState;
	public static int highlightedItem;
	private static boolean loadingDone;
	public static int gameMode2;
	public static int frameCounter;
	public static int scrollPos;
	private static long frameTime;
	public static int animFrame;
	public static int boostFlag;
	public static int comboCount;
	public static int bonusValue;
	public static int cursorY;
	public static int achievementCount;
	public static int cardCount;
	private static boolean confirmed;
	public static boolean altLayout;
	public static boolean confirmPending;
	public static int difficulty2;
	public static int nextState2;
	public static int menuCursor;
	/**
	 * Each handler saves its cursor in its own slot when it leaves: slot 0 for the main menu and
	 * slot 4 for the pieces screen. Both setup screens write 0 to slot 10.
	 */
	private static int[] cellFlags;
	/**
	 * Entries are always masked with 0xfffffff before they are compared, so only the low 28 bits
	 * pick the menu action and the top four bits are ignored here.
	 */
	public static int[] itemCodes;
	public static int cursorIndex2;
	public static int exitCode;
	private static int tutorialStep;
	/**
	 * In nextTurn, a player whose entry here is not 1 gets the turn whatever its finished or idle
	 * state is.
	 */
	public static final int[] bonusTable;
	private static int[] layoutMain;
	private static int[] layoutAlt;
	private static int[] layoutSub;
	private static int[] layoutSpecial;
	private static int[] layoutDefault;
	public static final int[] labelIds;
	public static boolean isDemo;
	public static boolean needsRestart;
	public static int currentScreen;
	public static int currentSubScreen;
	public static int dirtyFlags;
	public static int lastRedrawCount;
	public static boolean forceRedraw2;
	/**
	 * The main menu draws into this image only when dirtyFlags bit 1 is set, but copies it to the
	 * screen on every paint it performs.
	 */
	protected static Image backBuffer;
	protected static Graphics backBufferGraphics;
	public static ScreenMetrics[] widgets;
	public static String currentText;
	public static int moveCount;
	public static long elapsedMillis2;
	public static boolean needsRepaint;
	/**
	 * Holds one PlayerData per seat; nextTurn steps through it modulo its length, and the pieces
	 * screen draws one row per entry.
	 */
	public static PlayerData[] stages;
	public static int currentPlayer;
	public static int startingPlayer;
	public static int bestScore2;
	public static int gameMode;
	public static int difficulty;
	public static int roundTimer;
	public static final String[] defaultLabels;
	public static String[] displayNames;
	/**
	 * Indexed by seat 0..3, where 1 means the seat is left out; the player setup screen changes
	 * playerCount every time it flips a value here.
	 */
	public static int[] itemLocked;
	private static int[] itemSelected;
	private static int cursorChar;
	public static int cursorPos2;
	private static int pendingMenuIndex;
	public static int playerCount;
	public static boolean initialized;
	public static boolean cheatMode;
	public static int cheatCounter;
	public static boolean bonusUnlocked;
	/**
	 * The drawing target that setColor and most draw calls use; the main menu swaps it through
	 * setTarget so it can render into the back buffer.
	 */
	public static Graphics screenGraphics = null;
	private static boolean forceRedraw;
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Starts searching at the seat after currentPlayer and wraps around with modulo. With four
	 * seats and currentPlayer 3, the search begins at seat 0. Frame and bonus counters are cleared
	 * first so the new turn starts fresh.
	 */
	static void nextTurn() {
		int length = stages.length;
		int player = (currentPlayer + 1) % length;
		bonusValue = 0;
		animFrame = 0;
		frameCounter = 0;
		do {
			// A seat takes the turn if it is unfinished and either cannot skip in this gameMode or
			// is not idle, or if its bonusTable entry differs from 1.
			if (!stages[player].finished && (!stages[player].canSkip(gameMode) || !stages[player].isIdle()) || bonusTable[player] != 1) {
				GameEngine.beginTurn(player);
				return;
			}
			player = (player + 1) % length;
		} while (currentPlayer != player || !stages[player].finished);
		setGamePhase(5);
	}

	public static void setColor(int color) {
		// Keeps only the low 24 RGB bits, so packed values with high bits set can be passed in.
		screenGraphics.setColor(color & 0xffffff);
	}

	public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	// Screen handlers: phase 0 enters, 1 updates, 2 paints, 3 leaves the screen.
	private void handleMainMenu(int phase) {
		if (phase == 0) {
			updateFrame();
			setMenuItems(4, layoutMain, 9);
			setSoftKeys(-8, -9, false);
			// Any other menuState keeps the current cursorIndex2, so the highlighted item survives
			// a return to the menu.
			if (menuState == 15) {
				cursorIndex2 = 0;
				resetScroll();
			}
			moveCount = 1;
			elapsedMillis2 = 0L;
			// -1 means no item is being activated. An activate key sets it to 0, and each later
			// update counts it up.
			scrollPos = -1;
			needsRepaint = true;
			forceRedraw2 = true;
			dirtyFlags |= 1;
			lastRedrawCount = 0;
		}
		if (phase == 3) {
			cellFlags[0] = cursorIndex2;
			scrollPos = -1;
		}
		if (phase == 1) {
			updateFrame();
			// Reacts to the answer of a confirm dialog. The screen ids 33, 34 and 40 checked here
			// are the same ones passed to showConfirm below, and only sub-screen 1 leads to an
			// action.
			if (needsRestart) {
				needsRestart = false;
				elapsedMillis2 = 0L;
				moveCount = 1;
				scrollPos = -1;
				dirtyFlags |= 1;
				if (currentScreen == 33 && currentSubScreen == 1) {
					// cheatMode is cleared first, so the cheatCounter reset after setScreen(5)
					// runs only if that call sets cheatMode again.
					if (cheatMode) {
						cheatMode = false;
					}
					difficulty2 = 3;
					nextState2 = 7;
					setScreen(5);
					if (cheatMode) {
						cheatCounter = 0;
					}
					return;
				}
				if (currentScreen == 34 && currentSubScreen == 1) {
					playSound(1, 4, false);
					// The loop keeps the last seat whose color is 5 in mode 1, or 0 in other
					// modes, as both current and starting player. If no seat matches, the old
					// currentPlayer stays.
					stages = PlayerData.createPlayers(bestScore2, gameMode, null);
					for (int index = 0; index < stages.length; index++) {
						if (gameMode == 1) {
							if (stages[index].color == 5) {
								currentPlayer = index;
								startingPlayer = index;
							}
						} else if (stages[index].color == 0) {
							currentPlayer = index;
							startingPlayer = index;
						}
					}
					// The game phase is chosen before setScreen(15), initBoard and beginGame run:
					// phase 10 only while a confirm is pending and the bonus is locked.
					if (confirmPending && !bonusUnlocked) {
						setGamePhase(10);
					} else {
						setGamePhase(0);
					}
					setScreen(15);
					initBoard();
					beginGame();
					needsRepaint = false;
					initialized = false;
					return;
				}
				if (currentScreen == 40 && currentSubScreen == 1) {
					quitApp();
					return;
				}
			} else {
				// The cursor is read only while no activation is running, so it stays still during
				// the countdown.
				if (scrollPos == -1) {
					updateMenuSelection();
				}
				// The increment runs before the key is read. This makes scrollPos equal 0 on
				// exactly one update: for example, -1 becomes 0 on the key press, then 1 on the
				// next update, so the item dispatch below fires only once.
				if (scrollPos >= 0) {
					scrollPos++;
				}
				int action;
				if ((action = readKeyAction()) == 18 || action == 5 || action == 11) {
					scrollPos = 0;
					if (gameMode2 == 10 || gameMode2 == 11) {
						dirtyFlags |= 4;
					}
				}
				// A back action (19) with nothing being activated goes to screen 15 the same way
				// item code 19 does.
				if (scrollPos == -1 && action == 19) {
					storeMenuState();
					exitCode = 4;
					nextState2 = 15;
					if (gameMode2 == 10 || gameMode2 == 11) {
						dirtyFlags |= 4;
					}
				}
				if (scrollPos == 0) {
					// Items 19, 20, 25 and 23 move straight to screens 15, 16, 13 and 14 with
					// exitCode 4. Items 21, 31 and 24 open a confirm dialog with exitCode 2
					// instead.
					if ((itemCodes[cursorIndex2] & 0xfffffff) == 19) {
						storeMenuState();
						exitCode = 4;
						nextState2 = 15;
						if (comboCount != 0) {
							comboCount = 0;
						}
					} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 20) {
						exitCode = 4;
						nextState2 = 16;
					} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 21) {
						exitCode = 2;
						showConfirm(34, 0, true);
					} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 25) {
						exitCode = 4;
						nextState2 = 13;
						tutorialStep = 1;
					} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 23) {
						exitCode = 4;
						nextState2 = 14;
					} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 31) {
						exitCode = 2;
						showConfirm(33, 0, true);
					} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 24) {
						exitCode = 2;
						showConfirm(40, 0, true);
					}
				}
				markDirty(true);
			}
		}
		// Painting happens only when the screen asked for it or a redraw is forced, and it clears
		// needsRepaint afterwards.
		if (phase == 2 && (needsRepaint || forceRedraw)) {
			if (isDemo) {
				// In demo mode, the background frame is redrawn into the buffer only when
				// dirtyFlags bit 2 is set; the buffer is copied to the screen every time.
				if ((dirtyFlags & 2) != 0) {
					widgets[3].drawFrame(backBufferGraphics, 0, 0, 0, 0);
					widgets[17].drawFrame(screenGraphics, 42, 0, 0, 0);
				}
				screenGraphics.drawImage(backBuffer, 0, 0, 0);
			}
			if (!isDemo) {
				// Nothing is painted while confirm screen 33 is showing sub-screen 1.
				if (currentScreen != 33 || currentSubScreen != 1) {
					if ((dirtyFlags & 1) != 0) {
						// The current screenGraphics is saved and later handed back to setTarget,
						// so the frame, menu and string 18 go to the back buffer and later drawing
						// returns to the old target.
						Graphics previousTarget = screenGraphics;
						setTarget(backBufferGraphics);
						setCurrentRect(0, 0, screenWidth, screenHeight);
						widgets[3].drawFrame(screenGraphics, 0, 0, 0, 0);
						drawMenu(-1, true, false, false);
						ScreenMetrics font = widgets[2];
						Graphics target = screenGraphics;
						int textId = 18;
						font.drawString(target, getString(18), 5, 5, 0);
						setTarget(previousTarget);
					}
					screenGraphics.drawImage(backBuffer, 0, 0, 0);
					GameEngine.drawOverlay(96);
				}
				setCurrentRect(0, 0, screenWidth, screenHeight);
			}
			needsRepaint = false;
		}
	}

	private void handlePiecesScreen(int phase) {
		// On entry, each player's usedCount is counted again over its 21 pieces, and pieces whose
		// state is 0 are reset along the way.
		if (phase == 0) {
			updateFrame();
			setSoftKeys(-1, -9, false);
			needsRepaint = true;
			for (int player = 0; player < stages.length; player++) {
				stages[player].usedCount = 0;
				for (int piece = 0; piece < 21; piece++) {
					if (stages[player].pieces[piece].state == 0) {
						stages[player].resetPiece(stages[player].pieces[piece]);
					}
					if (stages[player].pieces[piece].used) {
						stages[player].usedCount++;
					}
				}
			}
		}
		if (phase == 3) {
			cellFlags[4] = cursorIndex2;
		}
		if (phase == 1) {
			updateFrame();
			int action;
			// Only the back action (19) leaves this screen, going to screen 11.
			if ((action = readKeyAction()) == 19) {
				exitCode = 4;
				nextState2 = 11;
			}
			markDirty(true);
		}
		if (phase == 2 && (needsRepaint || forceRedraw)) {
			setCurrentRect(0, 0, screenWidth, screenHeight);
			widgets[3].drawFrame(screenGraphics, 0, 0, 0, 0);
			needsRepaint = false;
			int textId = 20;
			String title = getString(20);
			int x = screenWidth - 13;
			int centerY = screenHeight >> 1;
			int spacing = 2;
			int charWidth = 8;
			int middleY = centerY;
			int textX = x;
			int anchor = 2;
			String text = title;
			int textHeight = 0;
			for (int charIndex = 0; charIndex < text.length(); charIndex++) {
				textHeight += 8;
			}
			// Centers the vertical title on the screen height. A 6-character title is 48 pixels
			// tall, so with screenHeight 208 it starts at 104 - 24 = 80.
			int startY = middleY - (textHeight >> 1);
			// the title is drawn vertically, one character per 8 pixels
			for (int charIndex = 0; charIndex < text.length(); charIndex++) {
				widgets[2].drawString(screenGraphics, new StringBuffer().append("").append(text.charAt(charIndex)).toString(), textX, startY + (charIndex << 3),
						2);
			}
			// Player rows start at y 17. Each row moves down by the height of frame 8 plus 31, so
			// a 10-pixel frame gives rows 41 pixels apart.
			int rowY = 17;
			for (int player = 0; player < stages.length; player++) {
				widgets[11].drawFrame(screenGraphics, 8, 0, rowY, 0);
				widgets[11].drawFrame(screenGraphics, 7, 2, rowY + 1, 0);
				for (int piece = 0; piece < 21; piece++) {
					// Each piece uses its player's palette, and only pieces whose state is 0 are
					// drawn. At difficulty 0 or 1, unused pieces switch to palette 6.
					widgets[15].setPalette(stages[player].color);
					if (stages[player].pieces[piece].state == 0) {
						if (difficulty <= 1 && !stages[player].pieces[piece].used) {
							widgets[15].setPalette(6);
						}
						widgets[15].drawFrame(screenGraphics, piece, 3, rowY, 0);
					}
				}
				rowY += widgets[11].getFrameHeight(8) + 2 + 29;
			}
		}
	}

	private void handleGameSetup(int phase) {
		if (phase == 0) {
			if (altLayout) {
				setMenuItems(10, layoutAlt, 9);
			} else {
				setMenuItems(10, layoutDefault, 9);
			}
			setSoftKeys(-7, -4, false);
			gameMode = 0;
			playerCount = 4;
			// Runs six times, so index % 4 clears seats 0 and 1 twice while all six display names
			// get default labels.
			for (int index = 0; index < 6; index++) {
				itemLocked[index % 4] = 0;
				itemSelected[index % 4] = 0;
				displayNames[index] = defaultLabels[index];
			}
			// The alternate layout replaces the names with strings 206 to 211, then sets names 4
			// and 5 back to strings 206 and 207.
			if (altLayout) {
				for (int index = 0; index < 6; index++) {
					itemLocked[index % 4] = 0;
					int labelId;
					displayNames[index] = getString(labelId = index + 206);
				}
				String[] names = displayNames;
				int firstLabel = 206;
				names[4] = getString(206);
				String[] moreNames = displayNames;
				int secondLabel = 207;
				moreNames[5] = getString(207);
			}
			bestScore2 = 0;
			difficulty = 1;
			roundTimer = 70;
			moveCount = 1;
			elapsedMillis2 = 0L;
			needsRepaint = true;
			dirtyFlags |= 1;
		}
		if (phase == 3) {
			cellFlags[10] = 0;
		}
		if (phase == 1) {
			updateMenuSelection();
			// Items 98 and 4 are actions rather than values, so they get a different left soft
			// key.
			if ((itemCodes[cursorIndex2] & 0xfffffff) != 98 && (itemCodes[cursorIndex2] & 0xfffffff) != 4) {
				setSoftKeys(-7, -4, false);
			} else {
				setSoftKeys(-3, -4, false);
			}
			int action;
			// Actions 5 and 11 confirm the whole screen. The alternate layout goes to screen 29;
			// otherwise screen 15 follows with exitCode 1 and difficulty2 2.
			if ((action = readKeyAction()) != 5 && action != 11) {
				// Actions 4 and 12 step a value forward with a sound, and 3 and 10 step it back.
				// Action 18 steps forward without a sound, or triggers items 4 and 98. Action 19
				// returns to screen 7.
				if (action != 4 && action != 12) {
					if (action != 3 && action != 10) {
						if (action == 19) {
							exitCode = 4;
							nextState2 = 7;
						} else if (action == 18) {
							if ((itemCodes[cursorIndex2] & 0xfffffff) == 4) {
								exitCode = 4;
								nextState2 = 29;
							}
							if ((itemCodes[cursorIndex2] & 0xfffffff) == 98) {
								exitCode = 1;
								nextState2 = 15;
								difficulty2 = 2;
							}
							if ((itemCodes[cursorIndex2] & 0xfffffff) == 53) {
								// gameMode cycles through 0 to 3. Mode 1 forces bestScore2 to 4
								// with two players; every other mode resets to 0 with four, and
								// mode 2 under the alternate layout forces two players.
								if (++gameMode > 3) {
									gameMode = 0;
								}
								if (gameMode == 1) {
									bestScore2 = 4;
									playerCount = 2;
								} else {
									bestScore2 = 0;
									playerCount = 4;
								}
								if (gameMode == 2 && altLayout) {
									playerCount = 2;
								}
							} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 99) {
								// The range depends on the mode: 4..5 in mode 1, 0..1 in mode 2,
								// and 0..3 otherwise. In mode 0, stepping up from 3 wraps to 0.
								bestScore2++;
								if (gameMode == 1) {
									if (bestScore2 > 5) {
										bestScore2 = 4;
									}
								} else if (gameMode == 2) {
									if (bestScore2 > 1) {
										bestScore2 = 0;
									}
								} else if (bestScore2 > 3) {
									bestScore2 = 0;
								}
							} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 71) {
								// Cycles 2..4 in modes 0 and 3, and is held at 2 in modes 1 and 2.
								playerCount++;
								if (gameMode != 1 && gameMode != 2) {
									if (playerCount > 4) {
										playerCount = 2;
									}
								} else {
									playerCount = 2;
								}
							} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 46) {
								// Under the alternate layout, difficulty changes only in modes 0
								// and 3 with fewer than four players. The short-circuit skips the
								// increment otherwise.
								if (altLayout) {
									if ((gameMode == 0 || gameMode == 3) && playerCount < 4 && ++difficulty > 2) {
										difficulty = 0;
									}
								} else if (++difficulty > 2) {
									difficulty = 0;
								}
							} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 100 && (roundTimer += 10) > 70) {
								roundTimer = 10;
							}
						}
					} else {
						playSound(1, -1, false);
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 53) {
							// Stepping back mirrors the forward wraps: gameMode goes 0 to 3,
							// bestScore2 goes below its floor to its ceiling, and roundTimer goes
							// 10 - 10 = 0 to 70.
							if (--gameMode < 0) {
								gameMode = 3;
							}
							if (gameMode == 1) {
								bestScore2 = 4;
								playerCount = 2;
							} else {
								bestScore2 = 0;
								playerCount = 4;
							}
							if (gameMode == 2 && altLayout) {
								playerCount = 2;
							}
						} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 99) {
							playSound(1, -1, false);
							bestScore2--;
							if (gameMode == 1) {
								if (bestScore2 < 4) {
									bestScore2 = 5;
								}
							} else if (gameMode == 2) {
								if (bestScore2 < 0) {
									bestScore2 = 1;
								}
							} else if (bestScore2 < 0) {
								bestScore2 = 3;
							}
						} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 71) {
							playSound(1, -1, false);
							playerCount--;
							if (gameMode != 1 && gameMode != 2) {
								if (playerCount < 2) {
									playerCount = 4;
								}
							} else {
								playerCount = 2;
							}
						} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 46) {
							playSound(1, -1, false);
							if (altLayout) {
								if ((gameMode == 0 || gameMode == 3) && playerCount < 4 && --difficulty < 0) {
									difficulty = 2;
								}
							} else if (--difficulty < 0) {
								difficulty = 2;
							}
						} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 100) {
							playSound(1, -1, false);
							if ((roundTimer -= 10) < 10) {
								roundTimer = 70;
							}
						}
					}
				} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 53) {
					playSound(1, -1, false);
					if (++gameMode > 3) {
						gameMode = 0;
					}
					if (gameMode == 1) {
						bestScore2 = 4;
						playerCount = 2;
					} else {
						bestScore2 = 0;
						playerCount = 4;
					}
					if (gameMode == 2 && altLayout) {
						playerCount = 2;
					}
				} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 99) {
					playSound(1, -1, false);
					bestScore2++;
					if (gameMode == 1) {
						if (bestScore2 > 5) {
							bestScore2 = 4;
						}
					} else if (gameMode == 2) {
						if (bestScore2 > 1) {
							bestScore2 = 0;
						}
					} else if (bestScore2 > 3) {
						bestScore2 = 0;
					}
				} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 71) {
					playSound(1, -1, false);
					playerCount++;
					if (gameMode != 1 && gameMode != 2) {
						if (playerCount > 4) {
							playerCount = 2;
						}
					} else {
						playerCount = 2;
					}
				} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 46) {
					playSound(1, -1, false);
					if (altLayout) {
						if ((gameMode == 0 || gameMode == 3) && playerCount < 4 && ++difficulty > 2) {
							difficulty = 0;
						}
					} else if (++difficulty > 2) {
						difficulty = 0;
					}
				} else if ((itemCodes[cursorIndex2] & 0xfffffff) == 100) {
					playSound(1, -1, false);
					if ((roundTimer += 10) > 70) {
						roundTimer = 10;
					}
				}
			} else if (altLayout) {
				exitCode = 4;
				nextState2 = 29;
			} else {
				exitCode = 1;
				nextState2 = 15;
				difficulty2 = 2;
			}
			needsRepaint = true;
			markDirty(true);
		}
		// In demo mode only the plain frame is drawn. Otherwise title string 97 is drawn over the
		// backdrop, or string 95 once confirmed is set.
		if (phase == 2 && (needsRepaint || forceRedraw)) {
			setCurrentRect(0, 0, screenWidth, screenHeight);
			if (isDemo) {
				widgets[3].drawFrame(screenGraphics, 0, 0, 0, 0);
			}
			if (!isDemo) {
				GameEngine.drawBackdrop(129);
				widgets[2].setPalette(0);
				int textId = 97;
				String title = getString(97);
				if (confirmed) {
					int altTextId = 95;
					title = getString(95);
				}
				widgets[2].drawString(screenGraphics, title, 10, 13, 36);
				setCurrentRect(0, 0, screenWidth, screenHeight);
			}
			needsRepaint = false;
		}
	}

	private void handlePlayerSetup(int phase) {
		// Entering this screen locks seat 3 for three players, and seats 2 and 3 for two players
		// when seats 0 and 1 are open. Mode 2 opens all four seats and copies names 0 and 1 to
		// seats 2 and 3.
		if (phase == 0) {
			if (gameMode == 1) {
				setMenuItems(10, layoutSpecial, 9);
			} else {
				setMenuItems(10, layoutSub, 9);
			}
			setSoftKeys(11, 2, false);
			moveCount = 1;
			elapsedMillis2 = 0L;
			cursorChar = 0;
			cursorPos2 = 0;
			if (playerCount == 3) {
				itemLocked[3] = 1;
			}
			if (playerCount == 2 && itemLocked[0] != 1 && itemLocked[1] != 1) {
				itemLocked[2] = 1;
				itemLocked[3] = 1;
			}
			if (gameMode == 2) {
				for (int index = 0; index < 4; index++) {
					itemLocked[index] = 0;
				}
				displayNames[2] = displayNames[0];
				displayNames[3] = displayNames[1];
			}
			needsRepaint = true;
			dirtyFlags |= 1;
		}
		if (phase == 3) {
			cellFlags[10] = 0;
		}
		if (phase == 1) {
			updateMenuSelection();
			if ((itemCodes[cursorIndex2] & 0xfffffff) != 98 && (itemCodes[cursorIndex2] & 0xfffffff) != 4) {
				// A locked seat gets soft key -1 instead of -7.
				if (itemLocked[cursorIndex2] == 1) {
					setSoftKeys(-1, -4, false);
				} else {
					setSoftKeys(-7, -4, false);
				}
			} else {
				setSoftKeys(-3, -4, false);
			}
			int action;
			if ((action = readKeyAction()) != 5 && action != 11) {
				if (action != 4 && action != 12 && action != 3 && action != 10) {
					if (action == 19) {
						exitCode = 4;
						nextState2 = 28;
					} else if (action == 18) {
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 98) {
							exitCode = 1;
							nextState2 = 15;
							difficulty2 = 2;
						}
						// Items 60, 63, 62 and 61 open name entry (screen 30) for seats 0, 1, 2
						// and 3, but only if that seat is open. Items 64 and 65 always open it,
						// for indexes 4 and 5.
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 60 && itemLocked[0] != 1) {
							pendingMenuIndex = 0;
							exitCode = 4;
							nextState2 = 30;
						}
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 63 && itemLocked[1] != 1) {
							pendingMenuIndex = 1;
							exitCode = 4;
							nextState2 = 30;
						}
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 62 && itemLocked[2] != 1) {
							pendingMenuIndex = 2;
							exitCode = 4;
							nextState2 = 30;
						}
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 61 && itemLocked[3] != 1) {
							pendingMenuIndex = 3;
							exitCode = 4;
							nextState2 = 30;
						}
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 64) {
							pendingMenuIndex = 4;
							exitCode = 4;
							nextState2 = 30;
						}
						if ((itemCodes[cursorIndex2] & 0xfffffff) == 65) {
							pendingMenuIndex = 5;
							exitCode = 4;
							nextState2 = 30;
						}
					}
				} else {
					// Left and right toggle a seat. Locking is refused at two players, so at least
					// two seats always stay open, and unlocking adds one player back.
					if ((itemCodes[cursorIndex2] & 0xfffffff) == 60) {
						if (itemLocked[0] != 1) {
							if (playerCount > 2) {
								itemLocked[0] = 1;
								playerCount--;
							}
						} else if (itemLocked[0] == 1) {
							itemLocked[0] = 0;
							playerCount++;
						}
					}
					if ((itemCodes[cursorIndex2] & 0xfffffff) == 63) {
						if (itemLocked[1] != 1) {
							if (playerCount > 2) {
								itemLocked[1] = 1;
								playerCount--;
							}
						} else if (itemLocked[1] == 1) {
							itemLocked[1] = 0;
							playerCount++;
						}
					}
					if ((itemCodes[cursorIndex2] & 0xfffffff) == 62) {
						if (itemLocked[2] != 1) {
							if (playerCount > 2) {
								itemLocked[2] = 1;
								playerCount--;
							}
						} else if (itemLocked[2] == 1) {
							itemLocked[2] = 0;
							playerCount++;
						}
					}
					if ((itemCodes[cursorIndex2] & 0xfffffff) == 61) {
						if (itemLocked[3] != 1) {
							if (playerCount > 2) {
								itemLocked[3] = 1;
								playerCount--;
							}
						} else if (itemLocked[3] == 1) {
							itemLocked[3] = 0;
							playerCount++;
						}
					}
					// Renumbers default names over the open seats so they stay consecutive. With
					// seat 1 locked, seats 0, 2 and 3 get strings 206, 207 and 208, while names
					// set earlier (itemSelected not 0) are kept. stages is created here if it does
					// not exist yet.
					int nameIndex = 0;
					if (gameMode != 1) {
						for (int slot = 0; slot < 4; slot++) {
							if (stages == null) {
								stages = PlayerData.createPlayers(bestScore2, gameMode, null);
							}
							if (itemLocked[slot] == 0 && playerCount >= 2) {
								if (itemSelected[slot] == 0) {
									int labelId;
									displayNames[slot] = getString(labelId = nameIndex + 206);
								}
								nameIndex++;
							}
						}
					}
				}
			} else {
				// Outside mode 1, confirming leaves bestScore2 as the highest open seat index.
				// Locked seats then get their default labels back.
				if (gameMode != 1) {
					for (int slot = 0; slot < 4; slot++) {
						if (itemLocked[slot] != 1) {
							bestScore2 = slot;
						}
					}
				}
				exitCode = 1;
				nextState2 = 15;
				difficulty2 = 2;
				if (gameMode != 1) {
					for (int slot = 0; slot < 4; slot++) {
						if (itemLocked[slot] != 0) {
							displayNames[slot] = defaultLabels[slot];
						}
					}
				}
				if (gameMode == 2) {
					displayNames[2] = displayNames[0];
					displayNames[3] = displayNames[1];
				}
			}
			needsRepaint = true;
			markDirty(true);
		}
		if (phase == 2 && (needsRepaint || forceRedraw)) {
			// In demo mode nothing is drawn here, but the repaint request is still cleared.
			if (!isDemo) {
				GameEngine.drawBackdrop(129);
				widgets[2].setPalette(0);
				int textId = 97;
				String title = getString(97);
				if (confirmed) {
					int altTextId = 95;
					title = getString(95);
				}
				widgets[2].drawString(screenGraphics, title, 10, 13, 36);
				setCurrentRect(0, 0, screenWidth, screenHeight);
			}
			needsRepaint = false;
		}
	}
}
