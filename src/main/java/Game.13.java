/*
 * Game is a Canvas whose screens are static handlers that each take an event code: 0 sets the
 * screen up, 1 reads the key just released and advances counters, 2 paints, 3 clears pending work,
 * and 4 (colour screen only) logs. Handlers share only the static fields below, mainly cursor,
 * stepCounter, dirtyFlags and needsUpdateIMG, and they hand control to other screens through
 * setPendingState. runMenuState is a 16-slot colour picker that plays a short confirmation blink
 * before it commits. runRaceState checks campaign win rules and ranks players, then walks a step
 * timeline: intro, one 23-step card per result, an optional bonus card, and a final menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all handlers read and write one shared copy of the game state.
 */
public final class Game extends Canvas implements GameConstants, Runnable {

	private static int auxCounter;
	private static int auxTimer;
	public static int menuIndex;
	private static int menuOffset;
	public static int tickCount;
	/**
	 * On the colour screen -1 means idle and 0..6 counts confirmation ticks. On the results screen
	 * it is a timeline position: below 32 is the intro, then 23 steps per card, then the bonus
	 * card.
	 */
	private static int stepCounter;
	private static int menuCount;
	/**
	 * A slot 0..15 on the colour screen; on the results menu 0 or 1 picks an option and -1 means
	 * nothing is selected.
	 */
	private static int cursor;
	/**
	 * Set to 0 when a results option is confirmed; the option runs when it equals 3, and it is
	 * then set to -1.
	 */
	private static int confirmTimer;
	private static boolean paused;
	private static int itemCount;
	/**
	 * Number of 23-step cards shown on the results screen; it is reset to 0 when the screen is
	 * left.
	 */
	private static int cardCount;
	private static boolean fromOptions;
	public static boolean autoPlay;
	public static boolean campaignMode;
	private static boolean fromMainMenu;
	private static String statusText;
	private static int menuState;
	private static int menuParam;
	private static int timers[];
	private static int returnMode;
	private static int bonusData[];
	private static int stageFlags[];
	private static boolean drawSuspended;
	private static boolean resumePending;
	private static int prevState;
	private static String messageText;
	private static int prevSubState;
	public static boolean soundEnabled;
	/**
	 * Bit 0 asks for the static background to be repainted; drawing clears it with &= -2.
	 */
	public static int dirtyFlags;
	public static int screenIndex;
	private static Image backImage;
	protected static Graphics graphics;
	private static int bonusPending;
	public static Sprite sprites[];
	private static Animation animations[];
	private static String wrappedText;
	private static int refreshCount;
	private static long lastTime;
	private static boolean needsUpdateIMG;
	public static Player2 players[];
	public static int curColor;
	public static int gameMode;
	private static boolean inputLocked;
	private static boolean backPressed;
	private static boolean selectPressed;
	/**
	 * Per-slot flag that a colour has been picked; in gameMode 1 the slot is comboIndex - 4.
	 */
	private static int colorChosen[];
	private static int comboIndex;
	/**
	 * Five counters per player row, zeroed each time the results screen is set up.
	 */
	private static int resultCounters[][];
	private static boolean objectiveMet;
	private static boolean selectionActive;
	/**
	 * Bonus entries come in pairs at 4 + 2 * worldIndex.
	 */
	private static byte unlockedBonuses[];
	private static String buttonLabel;
	private static int resultCode;
	public static int worldIndex;
	public static int stageIndex;
	private static boolean levelWon;
	/**
	 * Makes the next campaign check pass whatever the scores are; it is cleared after one check.
	 */
	private static boolean forceWin;
	private static boolean alreadyWon;
	private static int bonusIndex;
	private static int savedColor;
	/**
	 * Colour picked per slot, indexed the same way as colorChosen.
	 */
	private static int chosenColors[];
	public static Graphics targetGraphics = null;

	/*
	 * Color selection screen
	 */
	private static void runMenuState(int event) {
		String gameString = null;
		
		// The starting cursor is the saved colour when entered from the main menu, the slot's
		// earlier pick in autoPlay, and 0 otherwise. In gameMode 1 comboIndex 4 maps to slot 0.
		if (event == 0) {
			setHints(1, 2, false);
			if (fromMainMenu) {
				cursor = savedColor;
			} else if (autoPlay) {
				if (gameMode != 1) {
					if (colorChosen[comboIndex] != 0) {
						cursor = chosenColors[comboIndex];
					} else {
						cursor = 0;
					}
				} else if (gameMode == 1) {
					if (colorChosen[comboIndex - 4] != 0) {
						// a color was already chosen for this slot
						cursor = chosenColors[comboIndex - 4];
					} else {
						cursor = 0;
					}
				}
			} else {
				cursor = 0;
			}

			// Resets frame timing and sets bit 0 so the first paint rebuilds the background.
			refreshCount = 1;
			lastTime = 0L;
			stepCounter = -1;
			needsUpdateIMG = true;
			dirtyFlags |= 1;
		}
		
		// Cancels a confirmation that is in progress.
		if (event == 3) {
			timers[10] = 0;
			stepCounter = -1;
		}
		
		if (event == 1) {
			int lastKeyPressed = findJustReleased();
			
			// Confirm codes count only while idle. Code 18 also locks input and codes 5 and 11 set
			// selectPressed.
			if ((lastKeyPressed == 5 || lastKeyPressed == 11 || lastKeyPressed == 18) && stepCounter == -1) {
				if (stepCounter < 0) {
					logRecord(1, 12, false);
					stepCounter = 0;
				}
				
				if (lastKeyPressed == 18) {
					inputLocked = true;
				}
				
				if (lastKeyPressed == 5 || lastKeyPressed == 11) {
					selectPressed = true;
				}
			}
			
			// The counter moves to 1 on the update that confirmed, so the commit at 6 lands on the
			// sixth update, counting that one.
			if (stepCounter >= 0) {
				stepCounter++;
			}
			
			// Where the commit goes depends on how the screen was entered: main menu to 8, options
			// to 30, autoPlay stores the colour and goes to 31, anything else to 41. Every path
			// saves the cursor as savedColor and stores the settings.
			if (stepCounter == 6) {
				stepCounter = -1;
				if (fromMainMenu) {
					setPendingState(8);
					selectionActive = false;
				} else if (fromOptions) {
					selectionActive = false;
					setPendingState(30);
				} else if (autoPlay) {
					if (gameMode == 1) {
						chosenColors[comboIndex - 4] = cursor;
					} else {
						chosenColors[comboIndex] = cursor;
					}

					// in mode 2 the paired slot gets the same color
					if (gameMode == 2) {
						if (comboIndex == 0) {
							chosenColors[2] = cursor;
						}

						if (comboIndex == 2) {
							chosenColors[0] = cursor;
						}

						if (comboIndex == 1) {
							chosenColors[3] = cursor;
						}

						if (comboIndex == 3) {
							chosenColors[1] = cursor;
						}
					}

					if (gameMode == 1) {
						colorChosen[comboIndex - 4] = 1;
					} else {
						colorChosen[comboIndex] = 1;
					}
					
					setPendingState(31);
				} else {
					setPendingState(41);
					selectionActive = false;
				}
				
				savedColor = cursor;
				saveSettings();
			} else if (lastKeyPressed == 19 && stepCounter == -1) {
				backPressed = true;
				selectPressed = false;
				logRecord(1, 13, false);
				setPendingState(32);
			} else if (((lastKeyPressed == 1 || lastKeyPressed == 8)
					&& stepCounter == -1)) {
				if (!isLocked((cursor - 8 + 16) % 16)) {
					cursor = (cursor - 8 + 16) % 16;
					logRecord(1, 11, false);
				}
			} else if ((lastKeyPressed == 2 || lastKeyPressed == 14)
					&& stepCounter == -1) {
				if (!isLocked((cursor + 8) % 16)) {
					cursor = (cursor + 8) % 16;
					logRecord(1, 11, false);
				}
			} else if ((lastKeyPressed == 3 || lastKeyPressed == 10)
					&& stepCounter == -1) {
				// Left and right step by one and wrap across the whole grid: 0 goes left to 15,
				// and 15 goes right to 0.
				if (!isLocked((cursor - 1 + 16) % 16)) {
					cursor = (cursor - 1 + 16) % 16;
					logRecord(1, 11, false);
				}
			} else if (lastKeyPressed == 4 || lastKeyPressed == 12) {
				if (stepCounter == -1 && !isLocked((cursor + 1) % 16)) {
					cursor = (cursor + 1) % 16;
					logRecord(1, 11, false);
				}
			}
			
			// Every update marks the image for redraw and advances the fade, whether or not a key
			// was read.
			needsUpdateIMG = true;
			updateFade(true);
		}

		if (event == 2) {
			setClip(0, 0, 320, 220);
			if (!drawSuspended) {
				// The background is drawn through the graphics field only when bit 0 is set, and
				// the previous target is restored afterwards. Later frames just blit backImage.
				if ((dirtyFlags & 1) != 0) {
					Graphics tmpGraphics = targetGraphics;
					setGraphics(graphics);
					sprites[13].draw(targetGraphics, 0, 0, 0, 0);
					sprites[30].draw(targetGraphics, 7, 5, 80, 0);
					sprites[30].draw(targetGraphics, 11, 60, 55, 0);
					sprites[10].setFrame(0);
					gameString = getString(218);
					sprites[10].drawText(targetGraphics, gameString, 160, 60, 1);
					sprites[31].draw(targetGraphics, 9, 185, 0, 0);
					dirtyFlags &= -2;
					setGraphics(tmpGraphics);
				}
				
				targetGraphics.drawImage(backImage, 0, 0, 0);
				
				// 16 color slots in two rows of eight
				for (int i = 0; i < 16; i++) {
					if (cursor == i) {
						// While confirming, the frame alternates with stepCounter % 2. Otherwise a
						// shadow is drawn 3 px down and the tile bobs 0..2 px with tickCount / 5 %
						// 3.
						if (stepCounter != -1 && stepCounter <= 6) {
							// blink while the choice is confirmed
							sprites[49].setFrame(stepCounter % 2);
							sprites[49].drawAt(targetGraphics, i, 10 + i % 8 * 38, 90 + i / 8
									* 40 + 3, 0);
						} else {
							sprites[49].setFrame(1);
							sprites[49].drawAt(targetGraphics, i, 10 + i % 8 * 38, 90 + i / 8
									* 40 + 3, 0);
							sprites[49].setFrame(2);
							sprites[49].drawAt(targetGraphics, i, 10 + i % 8 * 38, 90 + i / 8
									* 40 + tickCount / 5 % 3, 0);
						}
					} else if (isLocked(i)) {
						// Locked slots draw image 16 in place of their own colour.
						sprites[49].setFrame(1);
						sprites[49].drawAt(targetGraphics, 16, 10 + i % 8 * 38, 90 + i / 8 * 40
								+ 3, 0);
						sprites[49].setFrame(0);
						sprites[49].drawAt(targetGraphics, 16, 10 + i % 8 * 38, 90 + i / 8 * 40,
								0);
					} else {
						sprites[49].setFrame(1);
						sprites[49].drawAt(targetGraphics, i, 10 + i % 8 * 38, 90 + i / 8 * 40
								+ 3, 0);
						sprites[49].setFrame(0);
						sprites[49].drawAt(targetGraphics, i, 10 + i % 8 * 38, 90 + i / 8 * 40,
								0);
					}
				}
				

				setClip(0, 0, 320, 220);
			}
		}

		if (event == 4) {
			logRecord(0, 0, true);
		}
	}

	private static void clearFlags() {
		// Zeros every entry of bonusData; it runs just before the results screen restarts play or
		// leaves.
		for (int i = 0; i < bonusData.length; i++) {
			bonusData[i] = 0;
		}
	}

	private void runRaceState(int event) {
		String gameString = null;
		// Setup clears the win flags and the bonus, then in campaign mode runs the current stage's
		// win rule.
		if (event == 0) {
			setHints(1, -1, false);
			stepCounter = 0;
			menuState = 4;
			cursor = 0;
			saveSettings();
			levelWon = false;
			alreadyWon = false;
			bonusIndex = 0;
			if (campaignMode) {
				setHints(-1, -1, false);
				boolean bWon = false;
				// The key is worldIndex * 5 + stageIndex, five stages per world. World 2 stage 3
				// gives 13, which passes if player 1 or player 3 scored 75 or less. Keys with no
				// case fall to false. Cases that read players[2] or players[3] need at least four
				// players.
				switch (worldIndex * 5 + stageIndex) {
					case 5 * 0 + 0: {
						// Player 0 wins by beating at least one other player, not all of them.
						for (int i = 1; i < players.length; i++) {
							if (players[0].score > players[i].score) {
								bWon = true;
								break;
							}
						}
						break;
					}
					case 5 * 0 + 1: {
						bWon = players[0].score >= 60;
						break;
					}
					case 5 * 0 + 2: {
						for (int i = 0; i < players.length; i++) {
							if (!players[i].isSpecialTile(gameMode) && players[i].score <= 75) {
								bWon = true;
								break;
							}
						}
						break;
					}
					case 5 * 0 + 3: {
						bWon = players[0].score >= 60;
						break;
					}
					case 5 * 0 + 4: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 1 + 0: {
						bWon = objectiveMet && players[0].score >= 70;
						break;
					}
					case 5 * 1 + 1: {
						bWon = objectiveMet && players[0].score >= 75;
						break;
					}
					case 5 * 1 + 2: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 1 + 3: {
						bWon = players[0].fiveCount == 0 && objectiveMet;
						break;
					}
					case 5 * 1 + 4: {
						bWon = players[0].score > 80;
						break;
					}
					case 5 * 2 + 0: {
						bWon = players[0].score >= 60;
						break;
					}
					case 5 * 2 + 1: {
						for (int i = 1; i < players.length; i++) {
							if (players[0].score > players[i].score) {
								bWon = true;
								break;
							}
						}
						break;
					}
					case 5 * 2 + 2: {
						bWon = players[0].score + players[2].score >= 130;
						break;
					}
					case 5 * 2 + 3: {
						bWon = players[1].score <= 75 || players[3].score <= 75;
						break;
					}
					case 5 * 2 + 4: {
						bWon = players[0].score >= 70;
						break;
					}
					case 5 * 3 + 0: {
						bWon = objectiveMet && players[0].score >= 70;
						break;
					}
					case 5 * 3 + 1: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 3 + 2: {
						bWon = players[1].score <= 65 || players[3].score <= 65;
						break;
					}
					case 5 * 3 + 3: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 3 + 4: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 4 + 0: {
						bWon = objectiveMet && players[0].score >= 80;
						break;
					}
					case 5 * 4 + 1: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 4 + 2: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 4 + 3: {
						bWon = players[0].fiveCount == 0;
						break;
					}
					case 5 * 4 + 4: {
						bWon = players[0].oneCount == 1 && objectiveMet;
						break;
					}
					case 5 * 5 + 0: {
						bWon = players[0].score + players[2].score >= 130;
						break;
					}
					case 5 * 5 + 1: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 5 + 2: {
						bWon = objectiveMet;
						break;
					}
					case 5 * 5 + 3: {
						bWon = players[0].oneCount == 1 && objectiveMet;
						break;
					}
					case 5 * 5 + 4: {
						bWon = objectiveMet;
						break;
					}
					default: {
						bWon = false;
						break;
					}
				}

				// On a first clear the next stage is marked and unlocked. Clearing stage 4 also
				// opens the next world while worldIndex <= 4 and the bonus pair: world 1 sets
				// entries 6 and 7 and bonusIndex 6. A repeat clear only sets alreadyWon, plus
				// bonusPending for world 2 stage 4.
				if (bWon || forceWin) {

					if (isFirstClear(worldIndex, stageIndex + 1)) {
						levelWon = true;
						resultCode = -1;
						if (worldIndex * 5 + stageIndex <= 29) {
							markCleared(worldIndex, stageIndex + 1);
							unlockStage(worldIndex, stageIndex + 1);
						}

						// mark the next world on the map
						if (stageIndex == 4 && isWorldLocked(worldIndex + 1) && worldIndex <= 4) {
							unlockWorld(worldIndex + 1);
							markWorld(worldIndex + 1);
						}

						if (stageIndex == 4) {
							unlockedBonuses[4 + (worldIndex << 1)] = 1;
							unlockedBonuses[4 + (worldIndex << 1) + 1] = 1;
							bonusIndex = 4 + (worldIndex << 1);
						}

					} else {

						if (stageIndex == 4 && worldIndex == 2) {
							bonusPending = 1;
						}

						alreadyWon = true;
					}

					saveSettings();
				}

				// Cleared whatever the outcome, so it affects a single check.
				forceWin = false;
			}

			// Win rules run before this sort, so there players[0] is still the first player.
			// Except in modes 2 and 3, the array itself is bubble-sorted by descending score; each
			// outer pass also zeros counter row i.
			for (int i = 0; i < players.length; i++) {

				if (gameMode != 2 && gameMode != 3) {
					for (int j = 0; j < players.length - i - 1; j++) {
						if (players[j].score < players[j + 1].score) {
							Player2 buffer = players[j];
							players[j] = players[j + 1];
							players[j + 1] = buffer;
						}
					}
				}

				for (int j = 0; j < 5; j++)
					resultCounters[i][j] = 0;
			}

			dirtyFlags |= 1;
		}
		if (event == 1) {
			// After resuming, returning from state 32 sub-state 1 jumps to state 5 with menuState
			// 3 and menuParam 7 and skips this update.
			if (resumePending) {

				resumePending = false;
				dirtyFlags |= 1;
				lastTime = 0L;
				refreshCount = 1;

				if (prevState == 32 && prevSubState == 1) {
					menuState = 3;
					menuParam = 7;
					setPendingState(5);
					needsUpdateIMG = false;
					return;
				}

			} else {
				needsUpdateIMG = true;

				int keyReleased = findJustReleased();
				
				// During the intro a confirm code skips straight to step 32, the first card.
				if (stepCounter >= 0 && stepCounter < 32) {
					if (stepCounter < 31) {
						logRecord(1, 28, false);
					}
					if (keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						stepCounter = 32;
					}
					
					setHints(-1, -1, false);
				} else if (stepCounter >= 32 && stepCounter < 32 + 23 * cardCount) {
					// The offset inside a card is (stepCounter - 32) % 23, and confirm works only
					// at offset 0, jumping a whole card. With cardCount 2 the cards cover steps
					// 32..54 and 55..77, and the clamp stops at 78.
					int i = (stepCounter - 32) % 23;
					if (i == 0) {
						if (keyReleased == 5 || keyReleased == 11) {
							stepCounter += 23;
							logRecord(1, 29, false);
						}
						
						if (stepCounter >= 32 + 23 * cardCount) {
							stepCounter = 32 + 23 * cardCount;
						}
					} else if ((stepCounter - 32) % 23 >= 20) {
						loadRecord(1);
					}
					setHints(-1, -1, false);
				} else if (campaignMode
					&& bonusIndex > 0
					&& stepCounter >= 32 + 23 * cardCount
					&& stepCounter < 32 + 23 * cardCount + 23
				) {
					// bonus card
					if (keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						stepCounter += 23;
					}
				} else {
					
					// Final phase: a campaign confirm goes to 38 after a first or repeat win and
					// to 37 otherwise.
					setHints(1, -1, false);
					
					if (campaignMode) {
						setHints(-1, -1, false);
					}
					
					if (keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						cardCount = 0;
						if (campaignMode) {
							if (levelWon) {
								setPendingState(38);
							} else if (alreadyWon) {
								setPendingState(38);
							} else {
								setPendingState(37);
							}
							levelWon = false;
							alreadyWon = false;
						}
					}
					if (keyReleased == 18 || keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						
						if (keyReleased == 5 || keyReleased == 11) {
							selectPressed = true;
						}
						if (!campaignMode && cursor != -1) {
							cardCount = 0;
							resetSelection();
							if (cursor == 0) {
								confirmTimer = 0;
								inputLocked = true;
							} else if (cursor == 1) {
								inputLocked = true;
								confirmTimer = 0;
							}
						}
					} else if (keyReleased == 1 || keyReleased == 8 && !inputLocked) {
						// The two options cycle 0 and 1 either way, and -1 becomes 0 on the first
						// move.
						if (cursor == -1) {
							cursor = 0;
						} else if (++cursor >= 2) {
							cursor = 0;
						}
					} else if (keyReleased == 2 || keyReleased == 14 && !inputLocked) {
						if (cursor == -1) {
							cursor = 0;
						} else if (--cursor < 0) {
							cursor = 1;
						}
					}
					// Option 0 rebuilds the players with curColor and gameMode and restarts at
					// level 0 in state 16. Option 1 opens screen 32 with returnMode 2.
					if (confirmTimer == 3) {
						if (cursor == 0) {
							players = Player2.createPlayers(curColor, gameMode, null);
							setPendingState(16);
							selectLevel(0);
							changeGameState(0);
							clearFlags();
							stopTimer();
							needsUpdateIMG = false;
							inputLocked = false;
						} else if (cursor == 1) {
							stopTimer();
							clearFlags();
							returnMode = 2;
							initScreen(32, 0, false);
						}
						confirmTimer = -1;
					}
				}
				updateFade(true);
			}
		}

		if (event == 2) {
			// In a campaign the full results screen is redrawn only up to step 32; after that the
			// card phases paint over backImage.
			if (needsUpdateIMG
					&& (campaignMode && stepCounter <= 32 || !campaignMode))
				drawResultsScreen();
			int i = (stepCounter - 32) % 23;
			if (stepCounter < 32) {
				setClip(0, 190, 320, 30);
				if (isBlinkOn()) {
					drawButton(7, 1, buttonLabel, 160, 210, 3);
				}
			} else if (stepCounter >= 32 && stepCounter < 32 + 23 * cardCount) {
				targetGraphics.drawImage(backImage, 0, 0, 0);
				needsUpdateIMG = true;
				// Card index is (stepCounter - 32) / 23, so step 60 shows card 1.
				int j = (stepCounter - 32) / 23;
				drawSelectionScreen(j);
			} else if (campaignMode && bonusIndex > 0 && stepCounter >= 32 + 23 * cardCount
					&& stepCounter < 32 + 23 * cardCount + 23) {
				needsUpdateIMG = true;
				targetGraphics.drawImage(backImage, 0, 0, 0);
				// The two bonus images bonusIndex and bonusIndex + 1 match the pair unlocked
				// during setup.
				int j = bonusIndex;
				
				setClip(0, 0, 320, 220);
				sprites[30].draw(targetGraphics, 11, 60, 35, 0);
				sprites[10].setFrame(1);
				sprites[10].drawText(targetGraphics, getString(164), 160, 51, 3);
				sprites[7].setFrame(1);
				gameString = getString(222);
				wrappedText = sprites[7].wrapText(gameString, 220);
				sprites[7].setAlign(3);
				sprites[7].drawWrapped(targetGraphics, wrappedText, 160, 100, 3);
				sprites[50].drawAt(targetGraphics, j, 100, 140, 0);
				sprites[50].drawAt(targetGraphics, j + 1, 180, 140, 0);
			} else if (!campaignMode) {
				if (needsUpdateIMG) {
					sprites[7].setFrame(1);
					sprites[30].draw(targetGraphics, 12, 80, 145 + cursor * 20,
							0);
					sprites[7].drawText(targetGraphics,
							getString(54),
							160, 160, 3);
					sprites[7].drawText(targetGraphics,
							getString(31),
							160, 180, 3);
				}
			} else {
				// Once a campaign is past every phase, painting itself hands off to 37 or 38 and
				// clears the win flags.
				if (levelWon) {
					setPendingState(38);
				} else if (alreadyWon) {
					setPendingState(38);
				} else {
					setPendingState(37);
				}
				levelWon = false;
				forceWin = false;
				alreadyWon = false;
			}

			// The blinking prompt always shows in a campaign; otherwise it shows only at card
			// boundaries, up to a limit that grows with bonusIndex / 2.
			if (campaignMode || i == 0 && stepCounter < 32 + 23 * cardCount + 23
					* (bonusIndex / 2)) {
				setClip(0, 190, 320, 30);
				if (isBlinkOn())
					drawButton(
							7,
							1,
							buttonLabel,
							160, 210, 3);
			}
		}

		if (event == 3) {
			// Leaving the screen drops any pending work through clearPending.
			clearPending();
		}
	}
}
