/*
 * Drives every screen through one integer state machine: dispatchState reads the static state
 * field and sends each numeric message to that state's branch or to a helper method. In the
 * branches shown, message 0 prepares a state, message 1 runs one tick of input and logic, message
 * 2 paints, and messages 3 and 4 do small per-state jobs such as saving the list cursor. States
 * hand off in two ways: at once through setPendingState, or later by arming actionTimer with a
 * target in nextScreen. Modal dialogs are opened with initScreen and their answer is read back
 * later through dialogClosed, dialogId and dialogChoice. Painting goes through an off-screen image
 * that is rebuilt only while bit 0 of dirtyFlags is set, and that image is then copied to the
 * display each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All data lives in static fields, even when read through this, so every state branch and helper
 * shares one set of flags, timers and buffers. Every screen uses the fixed 320 by 220 rectangle.
 */
public final class Game extends Canvas implements GameConstants, Runnable {

	/**
	 * States 8 and 11 compare it with 21, 32, 44 and 16 to decide where the list cursor or scroll
	 * offset starts.
	 */
	private static int previousState;
	/**
	 * Chooses the branch of dispatchState that gets each message. Values 34, 35, 39 and 40 are
	 * accepted and do nothing, and any other unknown value falls to the default branch.
	 */
	private static int state;
	public static int gameState;
	private static int storedValue;
	private static int storedLimit;
	private static int resumeGameState;
	public static int animTick;
	private static int elapsedTicks;
	/**
	 * Countdown after a menu choice. -1 means idle and lets moveSelection run, a confirm key sets
	 * it to 0, each later tick adds one, and the chosen entry acts at 6, so the cursor is frozen
	 * while a choice is pending. State 21 reuses it as the scroll step in pixels per tick.
	 */
	private static int selectTimer;
	private static int rowCount;
	private static int columnCount;
	private static int offsetX;
	private static int offsetY;
	private static int targetX;
	/**
	 * States 7 and 8 test it for 3, together with backKeyPressed, before their back action fires.
	 * dispatchState itself only ever assigns it 0.
	 */
	private static int soft2;
	private static int targetY;
	private static boolean keyHeld;
	private static boolean keyRepeated;
	private static long lastFrameTime;
	private static int frameDelay;
	private static int frameCount;
	private static int pauseTimer;
	private static int bombCount;
	private static int scoreValue;
	private static int bonusValue;
	private static int comboValue;
	private static int levelValue;
	private static boolean paused;
	public static boolean autoPlay;
	public static boolean bonusEnabled;
	private static boolean finished;
	private static boolean tutorialMode;
	private static boolean firstRun;
	private static int messageX;
	private static int messageY;
	private static int messageTimer;
	private static String statusText;
	private static String titleText;
	/**
	 * Selects the loading-screen layout and bar length in state 5. Phases 0 to 3 set progressMax
	 * to 15, 13, 10 and 4, and phase 4 is set when play starts and when state 5 receives message
	 * 3.
	 */
	private static int phase;
	/**
	 * Target state for a deferred switch. It is set together with actionTimer, or read by state 5
	 * when loading ends, and is reset to -1 after use there.
	 */
	private static int nextScreen;
	/**
	 * In state 5 it is the progress of the loading bar. In state 21 it is the text scroll in
	 * pixels, restarting at 32.
	 */
	private static int scrollProgress;
	private static int progressMax;
	private static boolean canDraw;
	private static boolean canUpdate;
	private static boolean isFresh;
	/**
	 * Remembers the list cursor per menu. Slot 0 is for the main menu, slot 2 for the options list
	 * and slot 4 for the in-game menu.
	 */
	private static int[] savedSelection;
	/**
	 * Codes of the current list entries. Matching uses only the low 28 bits (mask 268435455, which
	 * is 0x0FFFFFFF), so flags in the top four bits never affect which action runs.
	 */
	private static int[] itemCodes;
	private static int selectedIndex;
	private static int scrollOffset;
	/**
	 * Set to 1, 2 or 4 when a screen change or dialog is armed. State 21 only reads input while it
	 * is 0.
	 */
	private static int actionTimer;
	/**
	 * Tells state 10 which setting it edits: 1 is soundEnabled, 2 is hasSaveB and 4 is debugMode.
	 * The same value also picks that screen's title id.
	 */
	private static int deckType;
	private static String[] textLines;
	private static int[] itemIds;
	private static int[] mainMenuItems;
	private static int[] clearedLevels;
	private static int[] commandKeys;
	private static int[] navKeys;
	private static int[] fireKeys;
	private static int[] yesNoItems;
	private static int[] optionsItems;
	private static int[] extendedOptionsItems;
	private static boolean busy;
	/**
	 * While true, the owning state's next tick skips normal input, clears the flag and acts on
	 * dialogId and dialogChoice; a choice of 1 triggers the confirmed action.
	 */
	private static boolean dialogClosed;
	private static int dialogScroll;
	/**
	 * Text id of the last dialog, reset to -1 when state 5 starts. The states compare it with 33,
	 * 34, 40, 41, 111 and 221 to know which question was answered.
	 */
	private static int dialogId;
	private static String helpText;
	private static int dialogChoice;
	private static int dialogTick;
	private static boolean menuOpen;
	public static boolean soundEnabled;
	private static boolean hasSaveB;
	public static boolean debugMode;
	/**
	 * Bit 0 asks for the cached background to be rebuilt and is cleared with &= -2 once drawn. Bit
	 * 1 makes the busy path redraw sprite 13 into the back buffer. Bits 2 and 3 (values 4 and 8)
	 * are set together in bonus play and cleared together with the masks -5 and -9.
	 */
	public static int dirtyFlags;
	public static int keyCode;
	private static boolean fullRedraw;
	/**
	 * Off-screen 320 by 220 image created once in state 2. Screens paint their static parts into
	 * it and copy it to the display every frame.
	 */
	private static Image background;
	/**
	 * Graphics of background. setGraphics points the drawing helpers at it only while the cached
	 * layer is rebuilt.
	 */
	protected static Graphics backBuffer;
	/**
	 * Key sequence checked on the main menu, where comboIndex counts how many of its keys have
	 * been released in order. comboKeys2 and comboIndex2 form a second, independent sequence.
	 */
	private static int[] comboKeys;
	private static int[] comboKeys2;
	private static int comboIndex;
	private static int comboIndex2;
	private static boolean needsRedraw;
	private static boolean hasBoard;
	private static boolean animating;
	private static int avValue;
	/**
	 * In dispatchState it is only ever assigned the language resource path built in state 2, such
	 * as /DE, and it is passed to loadStringTable in state 5.
	 */
	private static String playerName;
	private static boolean menuRequested;
	private static Image[] images;
	public static Sprite[] sprites;
	private static Animation[] m_Animation;
	private static Animation[] m_HelpAnimation;
	private static String currentText;
	private static String bundlePath;
	private static int menuAnimStep;
	private static long menuAnimTime;
	/**
	 * Layout returned by layoutText and handed back to drawText. State 21 multiplies element 0 by
	 * the row height to find how far the text may scroll.
	 */
	private static short[] textWidths;
	private static boolean needsRedraw2;
	private static boolean pendingRedraw;
	public static Player2[] players;
	public static int activeColor;
	public static int gameMode;
	public static int difficulty;
	private static int gameParam;
	private static boolean menuKeyPressed;
	private static boolean backKeyPressed;
	private static boolean fireKeyPressed;
	private static String[] helpLines;
	private static String colorName;
	private static int turnCount;
	private static boolean hintShown;
	private static boolean firstAchievement;
	private static boolean secondAchievement;
	private static boolean thirdAchievement;
	private static boolean fourthAchievement;
	private static boolean fifthAchievement;
	private static boolean sixthAchievement;
	private static boolean seventhAchievement;
	private static boolean eighthAchievement;
	private static String hintText;
	public static int bestTime;
	public static int bestScore3;
	private static boolean inGameMenu;
	private static boolean boardReady;
	private static boolean confirmedAction;
	private static boolean isFadingOut;
	private static int playMode;
	private static boolean resumeAutoPlay;
	private static int savedGameParam;
	private static int savedGameMode;
	private static int savedActiveColor;
	private static int savedDifficulty;
	private static boolean skipIntro;
	/**
	 * Graphics passed to the sprite draw calls. It is swapped for backBuffer through setGraphics
	 * while the cached layer is rebuilt, and restored afterwards.
	 */
	public static Graphics screenGraphics = null;
	private static boolean forceRedraw;
	private static MIDlet midlet;
	private static String encodingName = "UTF-8";
	/**
	 * Codes indexed by avValue 0 to 14 in state 2, which joins them to a leading slash to form a
	 * resource path. The entries for avValue 4 and 8 are bypassed there in favour of /SP and /SC.
	 */
	private static String codeEnglish = "EN";
	private static String codeGerman = "DE";
	private static String codeFrench = "FR";
	private static String codeItalian = "IT";
	private static String codeSpanish = "ES";
	private static String codeBrazilian = "BR";
	private static String codePortuguese = "PT";
	private static String codeJapanese = "JP";
	private static String codeChinese = "CN";
	private static String codeKorean = "KR";
	private static String codeRussian = "RU";
	private static String codeTurkish = "TR";
	private static String codePolish = "PL";
	private static String codeCzech = "CZ";
	private static String codeDutch = "NL";

	// Sends a state-machine message to the handler of the current state.
	private void dispatchState(int message) {
		// Any exception thrown by a handler is caught below and its stack trace printed, so the
		// call always returns normally. This includes the InterruptedException that Thread.sleep
		// can throw.
		try {
			switch(this.state) {
				// Start-up: loads resource /1, ignoring any failure, allocates the image, sprite
				// and animation tables and resets the settings flags. Its first message 1 moves on
				// to state 2.
				case 1:
					if(message == 0) {
						try {
							// A failed load is swallowed so the arrays below are still allocated;
							// state 2 repeats the same load.
							this.loadLevel("/1", 0, 1);
						} catch (Exception ex) {
						}

						encodingName = "UTF-8";
						this.images = new Image[2];
						// Holds 54 entries, and several slots are checked for null before use
						// because not every sprite is loaded.
						this.sprites = new Sprite[54];
						this.m_Animation = new Animation[54];
						this.m_HelpAnimation = new Animation[3];
						this.soundEnabled = false;
						hasSaveB = false;
						debugMode = false;
						this.menuRequested = false;
						avValue = 0;
					}

					if(message == 1) {
						this.setPendingState(2);
					}
					break;
				// Splash: loads sprites 0 and 1, reads the settings and picks the language path.
				// After 3000 elapsedTicks it goes to the loading screen (state 5) with phase 0,
				// and state 4 as the screen that follows.
				case 2:
					if(message == 0) {
						this.loadResource("/7");
						// Sprite 0 is the centred splash picture. Sprite 1 supplies the three
						// loading-bar frames that state 5 draws.
						this.sprites[0] = this.loadSprite(0, 1, true, true);
						this.sprites[1] = this.loadSprite(1, 1, true, false);
						this.releaseResources();

						this.needsRedraw2 = true;

						try {
							this.loadLevel("/1", 0, 1);
						} catch (Exception ex) {
						}

						// Runs before the language switch so the switch sees any avValue it sets;
						// if nothing changes it, avValue keeps the 0 from state 1 and the path is
						// /EN.
						this.loadSettings();
						// Path of the string table for the chosen language
						String languagePath;
						// avValue 4 and 8 take the fixed paths /SP and /SC, and every other value
						// is a slash plus its code, so avValue 1 gives /DE.
						switch(avValue) {
							case 4:
								languagePath = "/SP";
								break;
							case 8:
								languagePath = "/SC";
								break;
							default: {
								String languageCode;
								switch(avValue) {
									case 0:
										languageCode = codeEnglish;
										break;
									case 1:
										languageCode = codeGerman;
										break;
									case 2:
										languageCode = codeFrench;
										break;
									case 3:
										languageCode = codeItalian;
										break;
									case 4:
										languageCode = codeSpanish;
										break;
									case 5:
										languageCode = codeBrazilian;
										break;
									case 6:
										languageCode = codePortuguese;
										break;
									case 7:
										languageCode = codeJapanese;
										break;
									case 8:
										languageCode = codeChinese;
										break;
									case 9:
										languageCode = codeKorean;
										break;
									case 10:
										languageCode = codeRussian;
										break;
									case 11:
										languageCode = codeTurkish;
										break;
									case 12:
										languageCode = codePolish;
										break;
									case 13:
										languageCode = codeCzech;
										break;
									case 14:
										languageCode = codeDutch;
										break;
									default:
										languageCode = null;
										break;
								}
								languagePath = new StringBuffer().append("/").append(languageCode).toString();
								break;
							}
						}

						// Stored so that every later loadStringTable call in state 5 reads the
						// same language.
						this.playerName = languagePath;
					}

					if(message == 1 && this.elapsedTicks > 3000) {
						this.nextScreen = 4;
						this.phase = 0;
						this.setPendingState(5);
					}

					// Repaints only when needsRedraw2 or forceRedraw is set and then clears
					// needsRedraw2, so the white screen and logo are drawn once, not every frame.
					if(message == 2 && (this.needsRedraw2 || this.forceRedraw)) {
						this.setColor(-1);
						this.fillRect(0, 0, 320, 220);
						// Centring example: a frame 120 wide gives x = (320 - 120) >> 1 = 100; the
						// height is centred the same way against 220.
						this.sprites[0].drawFrame(this.screenGraphics, 0, (320 - this.sprites[0].getFrameWidth(0)) >> 1, (220 - this.sprites[0].getFrameHeight(0)) >> 1, 0);
						this.needsRedraw2 = false;
					}

					// Creates the shared image and its Graphics only if they are still null, so
					// repeated calls keep the one buffer that all later states draw into.
					if(message == 3) {
						int width = 320;
						int height = 220;
						if(this.background == null) {
							this.background = Image.createImage(width, height);
						}

						if(this.backBuffer == null) {
							this.backBuffer = this.background.getGraphics();
						}
					}
					break;
				// Timed text screen: string 125 shows for the first 5000 elapsedTicks and string
				// 126 until 10000, then the game moves to state 4.
				case 3:
					if(message == 1) {
						if(this.elapsedTicks < 5000) {
							this.currentText = this.getText(125);
						} else if(this.elapsedTicks < 10000) {
							this.currentText = this.getText(126);
						} else if(this.elapsedTicks >= 10000) {
							this.setPendingState(4);
						}
					}

					if(message == 2) {
						this.setClip(0, 0, 320, 220);
						this.setColor(0);
						this.fillRect(0, 0, 320, 220);
						// The text is laid out again on every paint, 300 pixels wide, and drawn
						// about the point (160, 110).
						this.textWidths = this.sprites[7].layoutText(this.currentText, 300, 0);
						this.sprites[7].setSpacing(8);
						this.sprites[7].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 110, 0, 20, 3);
					}
					break;
				case 4:
					this.handleSoundPrompt(message);
					break;
				// Loading screen between states. The phase picks the picture and bar length, and a
				// tip text appears when sprites 13, 7 and 29 exist. When loading ends, the player
				// confirms before the game goes to nextScreen.
				case 5:
					if(message == 0) {
						this.setHints(-1, -1, false);
						this.resetBoard();
						// dispatchState only ever sets hasBoard to true, so after these sprites
						// have been seen once it stays true on later visits.
						if(this.sprites[13] != null && this.sprites[7] != null && this.sprites[29] != null) {
							this.hasBoard = true;
						}

						this.dialogId = -1;
						this.dialogChoice = -1;
						if(this.hasBoard) {
							this.sprites[7].setAlign(1);
							if(this.bonusEnabled) {
								// In bonus play the tip line comes from TipTable by bestTime and
								// bestScore3, the heading from string 9 and the body from string
								// 10 + bestTime * 5 + bestScore3; bestTime 1 and bestScore3 2 give
								// string 17. helpLines is read before loadStringTable loads table
								// 2.
								this.currentText = new StringBuffer().append(this.getText(12)).append("").append(": ").append(this.helpLines[TipTable.index[this.bestTime][this.bestScore3]]).append("\n").toString();

								this.loadStringTable(this.playerName, 2);
								this.bundlePath = this.getText(9);
								this.currentText = new StringBuffer().append(this.currentText).append(this.getText(10 + this.bestTime * 5 + this.bestScore3)).toString();
								this.textWidths = this.sprites[7].layoutText(this.currentText, 230, 0);
							} else {
								this.loadStringTable(this.playerName, 2);
								// Otherwise one of strings 0 to 8 is picked through randomRange
								// and laid out 230 pixels wide.
								this.currentText = this.getText(this.randomRange(0, 8));
								this.textWidths = this.sprites[7].layoutText(this.currentText, 230, 0);
							}
						}

						// Input below is taken only once both canDraw and canUpdate are true, and
						// canUpdate starts false on every visit.
						this.canUpdate = false;
						this.canDraw = true;
						this.scrollProgress = 0;
						// A phase outside 0 to 3 keeps the previous progressMax, which still
						// divides the bar width when painting.
						switch(this.phase) {
							case 0:
								this.progressMax = 15;
								break;
							case 1:
								this.progressMax = 13;
								break;
							case 2:
								this.progressMax = 10;
								break;
							case 3:
								this.progressMax = 4;
								break;
							default:
								break;
						}

						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.phase = 4;
					}

					if(message == 1) {
						this.setHints(-1, -1, false);
						this.advanceProgress();
						// Without a board the screen moves on at once: phase 0 goes to state 3 and
						// other phases to nextScreen. With a board it waits for key 5 or 11.
						if(this.canDraw && this.canUpdate) {
							if(this.hasBoard) {
								int key;
								if((key = this.findJustPressed()) == 5 || key == 11) {
									this.resetInput();
									this.setPendingState(this.nextScreen);
									this.logEvent(12);

									// Clearing canDraw stops this branch firing again and hides
									// the prompt until the pending switch takes effect.
									this.canDraw = false;
									this.nextScreen = -1;
								}
							} else {
								if(this.phase == 0) {
									this.setPendingState(3);
								} else {
									this.setPendingState(this.nextScreen);
									this.nextScreen = -1;
								}

								this.canDraw = false;
							}
						}
					}

					if(message == 2) {
						// The static layer is drawn into backBuffer only while bit 0 is set.
						// Clearing the bit keeps later frames down to one drawImage.
						if((this.dirtyFlags & 1) != 0) {
							Graphics savedGraphics = this.screenGraphics;
							this.setGraphics(this.backBuffer);
							this.setClip(0, 0, 320, 220);
							if(this.phase == 0) {
								this.setColor(-1);
								this.fillRect(0, 0, 320, 220);
								this.sprites[0].drawFrame(this.screenGraphics, 0, (320 - this.sprites[0].getFrameWidth(0)) >> 1, (220 - this.sprites[0].getFrameHeight(0)) >> 1, 0);
							} else if(this.phase == 1) {
								if(this.sprites[13] != null) {
									this.sprites[13].drawFrame(this.screenGraphics, 0, 0, 0, 0);
								}

								this.sprites[31].drawFrame(this.screenGraphics, 10, 60, 50, 0);
								this.drawButton(2, 0, this.getText(221), 160, 210, 3);
							} else {
								this.sprites[7].setAlign(1);
								this.setColor(0);
								this.fillRect(0, 0, 320, 220);
								if(this.sprites[13] != null) {
									this.sprites[13].drawFrame(this.screenGraphics, 0, 0, 0, 0);
								}
							}

							if(this.hasBoard) {
								if(this.bonusEnabled) {
									this.sprites[7].setAlign(1);
									this.sprites[30].drawFrame(this.screenGraphics, 22, 20, 80, 0);
									this.sprites[30].drawFrame(this.screenGraphics, 11, 60, 49, 0);

									this.sprites[10].setAlign(0);
									this.sprites[10].drawLabel(this.screenGraphics, this.bundlePath, 160, 54, 1);
									this.sprites[7].setAlign(1);
									this.sprites[7].setSpacing(4);
									this.sprites[7].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 130, 0, 20, 3);
									this.sprites[7].clearText();
									this.sprites[31].drawFrame(this.screenGraphics, 10, 115, 10, 0);
								} else {
									this.sprites[30].drawFrame(this.screenGraphics, 10, 42, 45, 0);
									this.sprites[7].setAlign(1);
									int spacing = this.sprites[7].getSpacing();
									this.sprites[7].setSpacing(4);
									this.sprites[7].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 118, 0, 20, 3);
									this.sprites[7].setSpacing(spacing);
									this.sprites[31].drawFrame(this.screenGraphics, 10, 115, 10, 0);
								}
							}

							this.setGraphics(savedGraphics);
							this.dirtyFlags &= -2;
						}

						this.setClip(0, 0, 320, 220);
						this.screenGraphics.drawImage(this.background, 0, 0, 0);
						// The prompt blinks through isBlinkOn. It appears only in phases 2 and
						// above, once input is accepted and no dialog is busy.
						if(this.phase != 0 && this.phase != 1 && this.canDraw && this.canUpdate && this.hasBoard && !this.busy && this.isBlinkOn()) {
							this.setClip(0, 0, 320, 220);
							this.drawButton(7, 1, this.hintText, 160, 210, 3);
						}

						int barWidth;
						// Maps 0..progressMax onto 0..190 pixels and caps the result. With
						// progressMax 15 and scrollProgress 6 the width is 190 * 6 / 15 = 76; a
						// progress of 20 would give 253, which is clamped to 190.
						if((barWidth = 190 * this.scrollProgress / this.progressMax) > 190) {
							barWidth = 190;
						}

						if(barWidth < 190) {
							this.animating = true;
						}

						// Draws the empty bar (frame 1), then clips to barWidth to lay the full
						// bar (frame 0) over it, then draws frame 2 at the fill edge. animating
						// goes false on the frame the bar reaches 190, so a full bar is drawn once
						// and then no more.
						if(this.animating) {
							this.sprites[1].drawFrame(this.screenGraphics, 1, 70, 190, 0);
							this.setClip(70, 190, barWidth, 45);
							this.sprites[1].drawFrame(this.screenGraphics, 0, 70, 190, 0);
							this.setClip(0, 0, 320, 220);
							this.sprites[1].drawFrame(this.screenGraphics, 2, barWidth + 70, 190, 0);
							if(barWidth == 190) {
								this.animating = false;
							}
						}
					}
					break;
				// Main menu: builds its list from mainMenuItems and adjusts it from ImageUtil.
				// Each tick it checks the two key sequences, runs the confirm countdown and the
				// per-item actions, and paints the animated sprite 32 over the cached background.
				case 7:
					if(message == 0) {
						this.setMenuList(0, this.mainMenuItems, 3);
						this.images[0] = null;
						this.isFadingOut = false;
						this.setHints(1, 95, false);
						this.logToggle(0, true);
						this.isFresh = false;
						this.autoPlay = false;
						this.tutorialMode = false;
						this.selectedIndex = this.savedSelection[0];
						this.menuAnimStep = 1;
						this.menuAnimTime = 0L;
						this.needsRedraw2 = true;
						this.resumeAutoPlay = false;
						this.dirtyFlags |= 1;
						this.selectTimer = -1;
						this.scrollOffset = 0;
						// getLevel -1 removes entry 85. Levels 0, 1 and 2 replace it with
						// 1073741824 + 85, + 87 or + 86; masked, those give 85, 87 or 86, and all
						// three lead to state 45 below.
						switch(ImageUtil.getLevel()) {
							case -1:
								this.removeItem(85, true);
								break;
							case 0:
								this.replaceItem(85, 1073741909);
								break;
							case 1:
								this.replaceItem(85, 1073741911);
								break;
							case 2:
								this.replaceItem(85, 1073741910);
								break;
							default:
								break;
						}

						// Entry 233 stays in the list only when ImageUtil.isSupported returns
						// true.
						if(!ImageUtil.isSupported()) {
							this.removeItem(233, true);
						}
					}

					if(message == 3) {
						this.savedSelection[0] = this.selectedIndex;
					}

					if(message == 1) {
						// First tick after a dialog closes: rebuilds the cached layer, and if
						// dialog 41 was answered with choice 1 it calls stopGame and leaves the
						// branch.
						if(this.dialogClosed) {
							this.dirtyFlags |= 1;
							this.dialogClosed = false;
							this.menuAnimTime = 0L;
							this.menuAnimStep = 1;
							this.selectTimer = -1;
							if(this.dialogId == 41 && this.dialogChoice == 1) {
								this.stopGame();
								break;
							}
						} else {
							// Checks the released key against the two key sequences
							cheatCheck: {
								int key;
								// Each released key that matches the next expected key advances
								// the index, and any other key (anything but -1) restarts the
								// sequence. Completing the first sequence shows string 115 and
								// skips the second check for that tick.
								if((key = this.findJustReleased()) == this.comboKeys[this.comboIndex]) {
									++this.comboIndex;
									if(this.comboIndex == this.comboKeys.length) {
										this.comboIndex = 0;
										this.actionTimer = 2;
										this.setTitleScreen(this.getText(115));
										this.needsRedraw = true;
										break cheatCheck;
									}
								} else if(key != -1) {
									this.comboIndex = 0;
								}

								// The second sequence runs alongside the first with its own index
								// and shows string 116 when it is complete.
								if(key == this.comboKeys2[this.comboIndex2]) {
									++this.comboIndex2;
									if(this.comboIndex2 == this.comboKeys2.length) {
										this.comboIndex2 = 0;
										this.actionTimer = 2;
										this.setTitleScreen(this.getText(116));
									}
								} else if(key != -1) {
									this.comboIndex2 = 0;
								}
							}

							// moveSelection runs only while no choice is counting down.
							if(this.selectTimer == -1) {
								this.moveSelection();
							}

							if(this.selectTimer >= 0) {
								++this.selectTimer;
							}

							this.needsRedraw2 = true;
							int key;
							// A confirm key starts the countdown only once. Key 18 also sets
							// menuKeyPressed, and keys 5 or 11 set fireKeyPressed.
							if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
								if(this.selectTimer < 0) {
									this.logEvent(12);
									this.selectTimer = 0;
								}

								if(key == 18) {
									this.menuKeyPressed = true;
								}

								if(key == 5 || key == 11) {
									this.fireKeyPressed = true;
								}
							}

							// Key 19 counts only when no choice is pending.
							if(this.selectTimer == -1 && key == 19) {
								this.logEvent(13);
								this.soft2 = 0;
								this.backKeyPressed = true;
							}

							if(this.soft2 == 3 && this.backKeyPressed) {
								this.actionTimer = 2;
								this.initScreen(41, 0, false);
							}

							// The entry under the cursor acts six ticks after the confirm.
							// Confirming on tick 10 counts 1..6 over ticks 11..16, and the action
							// runs on tick 16.
							if(this.selectTimer == 6) {
								this.selectTimer = -1;
								// Entries 97, 98 and 99 set the play flags (paused, autoPlay,
								// bonusEnabled, finished) before the screen change. Entries 97 and
								// 98 go through state 32 when hintShown is true.
								if((this.itemCodes[this.selectedIndex] & 268435455) == 97) {
									if(this.hintShown) {
										this.actionTimer = 4;
										this.nextScreen = 32;
									} else {
										this.actionTimer = 4;
										this.nextScreen = 30;
									}

									this.paused = true;
									this.autoPlay = false;
									this.bonusEnabled = false;
									this.finished = false;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 98) {
									if(this.hintShown) {
										this.actionTimer = 4;
										this.nextScreen = 32;
										this.paused = false;
										this.autoPlay = false;
										this.bonusEnabled = true;
										this.finished = false;
									} else {
										this.actionTimer = 4;
										this.nextScreen = 41;
										this.paused = false;
										this.autoPlay = false;
										this.bonusEnabled = true;
										this.finished = false;
									}
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 99) {
									this.actionTimer = 4;
									this.nextScreen = 30;
									this.paused = false;
									this.autoPlay = true;
									this.bonusEnabled = false;
									this.confirmedAction = false;
									this.finished = false;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) != 85 && (this.itemCodes[this.selectedIndex] & 268435455) != 86 && (this.itemCodes[this.selectedIndex] & 268435455) != 87) {
									if((this.itemCodes[this.selectedIndex] & 268435455) == 233) {
										this.actionTimer = 4;
										this.nextScreen = 46;
										this.loadRecord(0);

										// Waits 100 ms after loadRecord; an interrupt lands in the
										// outer catch.
										Thread.sleep(100L);
									} else if((this.itemCodes[this.selectedIndex] & 268435455) == 90) {
										this.actionTimer = 4;
										this.nextScreen = 33;
									} else if((this.itemCodes[this.selectedIndex] & 268435455) == 89) {
										this.actionTimer = 4;
										this.nextScreen = 8;
										this.savedSelection[2] = 0;
									} else if((this.itemCodes[this.selectedIndex] & 268435455) == 91) {
										// Entries 91 and 93 switch at once, without the
										// actionTimer delay.
										this.setPendingState(19);
									} else if((this.itemCodes[this.selectedIndex] & 268435455) == 93) {
										this.setPendingState(21);
									} else if((this.itemCodes[this.selectedIndex] & 268435455) == 95) {
										this.actionTimer = 2;
										this.initScreen(41, 0, true);
									}
								} else {
									this.actionTimer = 4;
									this.nextScreen = 45;
								}
							}
						}

						this.updateFade(true);
					}

					// A pending redraw is turned into needsRedraw2 first. needsRedraw2 is set
					// again at the end, so this menu repaints every frame and keeps sprite 32
					// moving.
					if(message == 2) {
						if(this.pendingRedraw) {
							this.needsRedraw2 = true;
							this.pendingRedraw = false;
						}

						if(this.needsRedraw2 || this.forceRedraw) {
							if(this.busy) {
								if((this.dirtyFlags & 2) != 0) {
									this.sprites[13].drawFrame(this.backBuffer, 0, 0, 0, 0);
								}

								this.screenGraphics.drawImage(this.background, 0, 0, 0);
							}

							if(!this.busy) {
								if((this.dirtyFlags & 1) != 0) {
									Graphics savedGraphics = this.screenGraphics;
									this.setGraphics(this.backBuffer);
									this.setClip(0, 0, 320, 220);
									this.sprites[13].drawFrame(this.screenGraphics, 0, 0, 0, 0);
									if(this.sprites[31] != null) {
										this.sprites[31].drawFrame(this.screenGraphics, 0, 0, 0, 0);
										this.sprites[31].drawFrame(this.screenGraphics, 6, 55, 30, 0);
									}

									this.sprites[10].setAlign(0);
									this.sprites[10].drawLabel(this.screenGraphics, this.getText(83), 13, 2, 4);
									this.dirtyFlags &= -2;
									this.setGraphics(savedGraphics);
								}

								this.screenGraphics.drawImage(this.background, 0, 0, 0);
								// animTick / 6 % 7 moves one frame every six ticks through seven
								// frames; animTick 45 gives 7 % 7 = 0. The third animation cycles
								// through nine frames.
								this.sprites[32].drawAnimFrame(this.screenGraphics, 0, this.animTick / 6 % 7, 154, 185, 0);
								this.sprites[32].drawAnimFrame(this.screenGraphics, 1, this.animTick / 6 % 7, 22, -30, 0);
								this.sprites[32].drawAnimFrame(this.screenGraphics, 2, this.animTick / 6 % 9, 0, 120, 0);
								this.drawDetailList(135);
								this.setClip(0, 0, 320, 220);
							}

							this.needsRedraw2 = true;
						}
					}

					if(message == 4) {
						this.logToggle(0, true);
					}
					break;
				// Options list: uses extendedOptionsItems when hintShown is set and achievement 13
				// is not yet reached, and optionsItems otherwise.
				case 8:
					if(message == 0) {
						if(this.hintShown && this.isNotAchieved(13)) {
							this.setMenuList(2, this.extendedOptionsItems, 3);
						} else {
							this.setMenuList(2, this.optionsItems, 3);
						}

						this.setHints(1, 2, false);
						// Coming from state 21 sets scrollOffset to 1 and coming from 32 or 44
						// sets it to 2. From anywhere else the saved cursor is restored.
						if(this.previousState == 21) {
							this.scrollOffset = 1;
						} else if(this.previousState != 32 && this.previousState != 44) {
							this.selectedIndex = this.savedSelection[2];
						} else {
							this.scrollOffset = 2;
						}

						this.menuAnimStep = 1;
						this.menuAnimTime = 0L;
						this.selectTimer = -1;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.savedSelection[2] = this.selectedIndex;
						this.selectTimer = -1;
					}

					if(message == 1) {
						if(this.dialogClosed) {
							this.dirtyFlags |= 1;
							this.dialogClosed = false;
							this.menuAnimTime = 0L;
							this.menuAnimStep = 1;
							this.selectTimer = -1;
							// Reset confirmed by dialog 111: settings are reset, reloaded and
							// saved, all eight achievement flags and the progress are cleared, and
							// state 8 restarts with the cursor on the first entry.
							if(this.dialogId == 111 && this.dialogChoice == 1) {
								this.resetSettings();
								this.loadSettings();
								this.saveSettings();
								this.logEvent(12);
								this.setTitleScreen(this.getText(112));
								this.busy = true;
								this.fifthAchievement = false;
								this.firstAchievement = false;
								this.secondAchievement = false;
								this.thirdAchievement = false;
								this.fourthAchievement = false;
								this.sixthAchievement = false;
								this.seventhAchievement = false;
								this.eighthAchievement = false;
								this.clearProgress();
								this.setPendingState(8);
								this.selectedIndex = 0;
								this.savedSelection[2] = 0;
							}
						} else {
							if(this.selectTimer == -1) {
								this.moveSelection();
							}

							if(this.selectTimer >= 0) {
								++this.selectTimer;
							}

							int key;
							if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
								if(this.selectTimer < 0) {
									this.selectTimer = 0;
									this.logEvent(12);
								}

								if(key == 18) {
									this.menuKeyPressed = true;
								}

								if(key == 5 || key == 11) {
									this.fireKeyPressed = true;
								}
							}

							if(this.selectTimer == -1 && key == 19) {
								this.backKeyPressed = true;
								this.soft2 = 0;
								this.fireKeyPressed = false;
							}

							// Back returns to the main menu through the delayed switch.
							if(this.soft2 == 3 && this.backKeyPressed) {
								this.logEvent(13);
								this.actionTimer = 4;
								this.nextScreen = 7;
							}

							if(this.selectTimer == 6) {
								this.selectTimer = -1;
								// Entries 31, 109 and 110 open the yes/no screen with deckType 1,
								// 2 and 4. Entry 103 sets fixed tutorial values (mode 0, colour 0,
								// difficulty 1, gameParam 70) and reaches state 16 through loading
								// phase 2.
								if((this.itemCodes[this.selectedIndex] & 268435455) == 108) {
									this.actionTimer = 2;
									this.initScreen(111, 0, false);
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 31) {
									this.actionTimer = 4;
									this.nextScreen = 10;
									deckType = 1;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 110) {
									this.actionTimer = 4;
									this.nextScreen = 10;
									deckType = 4;
									this.savedSelection[2] = this.selectedIndex;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 93) {
									this.setPendingState(21);
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 109) {
									this.actionTimer = 4;
									this.nextScreen = 10;
									deckType = 2;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 90) {
									this.actionTimer = 4;
									this.nextScreen = 33;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 96) {
									this.finished = true;
									this.actionTimer = 4;
									this.nextScreen = 32;
									this.savedSelection[2] = this.selectedIndex;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 103) {
									this.gameMode = 0;
									this.activeColor = 0;
									this.difficulty = 1;
									this.gameParam = 70;
									this.confirmedAction = true;
									this.playMode = 1;
									this.paused = false;
									this.autoPlay = false;
									this.bonusEnabled = false;
									this.tutorialMode = true;
									this.actionTimer = 1;
									this.nextScreen = 16;
									this.phase = 2;
								}
							}
						}

						this.updateFade(true);
					}

					if(message == 2 && (this.needsRedraw2 || this.forceRedraw)) {
						this.setColor(0);
						this.fillRect(0, 0, 320, 220);
						if(!this.busy) {
							if((this.dirtyFlags & 1) != 0) {
								Graphics savedGraphics = this.screenGraphics;
								this.setGraphics(this.backBuffer);
								this.drawTitleBar(89, true, false, false);
								this.setGraphics(savedGraphics);
							}

							this.screenGraphics.drawImage(this.background, 0, 0, 0);
							this.drawItemList(130);
							this.setClip(0, 0, 320, 220);
						}

						this.needsRedraw2 = true;
					}

					if(message == 4) {
						this.logToggle(0, true);
					}
					break;
				// Yes/no screen for the setting picked by deckType. The cursor starts on entry 0
				// when that setting is already on, and on entry 1 otherwise.
				case 10:
					if(message == 0) {
						this.setMenuList(-1, this.yesNoItems, 3);
						if(deckType == 1) {
							this.selectedIndex = this.soundEnabled ? 0 : 1;
						} else if(deckType == 2) {
							this.selectedIndex = hasSaveB ? 0 : 1;
						} else if(deckType == 4) {
							this.selectedIndex = debugMode ? 0 : 1;
						}

						this.setHints(1, 2, false);
						this.menuAnimStep = 1;
						this.menuAnimTime = 0L;
						this.selectTimer = -1;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.selectTimer = -1;
					}

					if(message == 1) {
						if(this.selectTimer == -1) {
							this.moveSelection();
						}

						if(this.selectTimer >= 0) {
							++this.selectTimer;
						}

						int key;
						if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
							if(this.selectTimer < 0) {
								this.selectTimer = 0;
							}

							if(key == 18) {
								this.menuKeyPressed = true;
							}

							if(key == 5 || key == 11) {
								this.fireKeyPressed = true;
							}
						}

						// Back leaves without changing the setting.
						if(this.selectTimer == -1 && key == 19) {
							this.backKeyPressed = true;
							this.fireKeyPressed = false;
							this.logEvent(13);
							this.actionTimer = 4;
							this.nextScreen = 8;
						}

						if(this.selectTimer == 6) {
							this.selectTimer = -1;
							// Entry 36 turns the setting on and entry 37 turns it off, each saved
							// at once; either way the screen then returns to the options list.
							// Turning deckType 1 off also calls resetBoard.
							if((this.itemCodes[this.selectedIndex] & 268435455) == 36) {
								switch(deckType) {
									case 1:
										this.soundEnabled = true;
										this.saveSettings();
										this.logEvent(12);
										break;
									case 2:
										hasSaveB = true;
										this.saveSettings();
										this.logEvent(12);
										this.vibrate(300);
										break;
									case 4:
										debugMode = true;
										this.saveSettings();
										this.logEvent(12);
										this.vibrate(300);
										break;
									default:
										break;
								}
							} else if((this.itemCodes[this.selectedIndex] & 268435455) == 37) {
								switch(deckType) {
									case 1:
										this.resetBoard();
										this.soundEnabled = false;
										this.saveSettings();
										break;
									case 2:
										this.logEvent(12);
										hasSaveB = false;
										this.saveSettings();
										break;
									case 4:
										this.logEvent(12);
										debugMode = false;
										this.saveSettings();
										break;
									default:
										break;
								}
							}

							this.actionTimer = 4;
							this.nextScreen = 8;
						}

						this.updateFade(true);
					}

					if(message == 2 && (this.needsRedraw2 || this.forceRedraw)) {
						if((this.dirtyFlags & 1) != 0) {
							Graphics savedGraphics = this.screenGraphics;
							this.setGraphics(this.backBuffer);
							this.setClip(0, 0, 320, 220);
							this.drawTitleBar(-1, true, false, false);
							// The title bar is drawn twice, first with -1 and then with the id for
							// deckType. An unknown deckType uses id 0.
							int titleId = 0;
							switch(deckType) {
								case 1:
									titleId = 31;
									break;
								case 2:
									titleId = 109;
									break;
								case 4:
									titleId = 110;
									break;
								default:
									break;
							}

							this.drawTitleBar(titleId, true, false, false);
							this.setGraphics(savedGraphics);
						}

						this.screenGraphics.drawImage(this.background, 0, 0, 0);
						this.drawItemList(132);
						this.setClip(0, 0, 320, 220);
						this.needsRedraw2 = false;
					}

					if(message == 4) {
						this.logToggle(0, true);
					}
					break;
				// In-game menu, reached from play in state 16.
				case 11:
					if(message == 0) {
						this.markTimerStart();
						// fireKeys is used whenever isFadingOut or confirmedAction is set.
						// Otherwise bonus play gets commandKeys and normal play gets navKeys.
						if(!this.isFadingOut && !this.confirmedAction) {
							if(this.bonusEnabled) {
								this.setMenuList(4, this.commandKeys, 3);
							} else if(!this.isFadingOut && !this.confirmedAction) {
								this.setMenuList(4, this.navKeys, 3);
							} else {
								this.setMenuList(4, this.fireKeys, 3);
							}
						} else {
							this.setMenuList(4, this.fireKeys, 3);
						}

						this.setHints(1, 2, false);
						this.inGameMenu = true;
						this.resetBoard();
						// Coming straight from play puts the cursor on the first entry; otherwise
						// the previous cursor stays.
						if(this.previousState == 16) {
							this.selectedIndex = 0;
							this.scrollOffset = 0;
						}

						this.menuAnimStep = 1;
						this.menuAnimTime = 0L;
						this.selectTimer = -1;
						this.needsRedraw2 = true;
						this.fullRedraw = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.selectTimer = -1;
					}

					if(message == 1) {
						this.markTimerStart();
						if(this.dialogClosed) {
							this.dialogClosed = false;
							this.menuAnimTime = 0L;
							this.menuAnimStep = 1;
							this.selectTimer = -1;
							this.dirtyFlags |= 1;
							// Dialog 33 confirmed: resets the game and leaves through loading
							// phase 3 to the main menu. A confirmed-action run also sets playMode
							// back to 0.
							if(this.dialogId == 33 && this.dialogChoice == 1) {
								this.phase = 3;
								this.nextScreen = 7;
								this.setPendingState(5);
								this.resetGameState();
								if(this.confirmedAction) {
									this.playMode = 0;
								}

								this.confirmedAction = false;
								break;
							}

							// Dialog 34 confirmed: creates new players and restarts play. Bonus
							// play starts at gameState 10 unless skipIntro is set; everything else
							// starts at 0.
							if(this.dialogId == 34 && this.dialogChoice == 1) {
								this.players = Player2.createPlayers(this.activeColor, this.gameMode, null);
								this.resetGameState();
								if(this.bonusEnabled && !this.skipIntro) {
									this.changeGameState(10);
								} else {
									this.changeGameState(0);
								}

								this.setPendingState(16);
								this.needsRedraw2 = false;
								break;
							}

							if(this.dialogId == 40 && this.dialogChoice == 1) {
								this.stopGame();
								break;
							}
						} else {
							if(this.selectTimer == -1) {
								this.moveSelection();
							}

							if(this.selectTimer >= 0) {
								++this.selectTimer;
								this.needsRedraw2 = true;
							}

							int key;
							if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
								if(this.selectTimer < 0) {
									this.logEvent(12);
									this.selectTimer = 0;
								}

								if(key == 18) {
									this.menuKeyPressed = true;
								}

								if(key == 5 || key == 11) {
									this.fireKeyPressed = true;
								}
							}

							// Back resumes play in state 16. Bonus play marks bits 4 and 8, and a
							// gameState of 6 is replaced by the stored resumeGameState.
							if(this.selectTimer == -1 && key == 19) {
								this.backKeyPressed = true;
								this.fireKeyPressed = false;
								this.resetInput();
								this.logEvent(13);
								this.actionTimer = 4;
								this.nextScreen = 16;
								if(this.bonusEnabled) {
									this.dirtyFlags |= 4;
									this.dirtyFlags |= 8;
								}

								if(this.gameState == 6) {
									this.gameState = this.resumeGameState;
								}
							}

							if(this.selectTimer == 6) {
								// Entry 19 resumes play like the back key and also clears
								// bombCount. Other entries open states 17, 12, 15 or 18, or the
								// dialogs 34, 33 and 40.
								if((this.itemCodes[this.selectedIndex] & 268435455) == 19) {
									this.resetInput();
									this.actionTimer = 4;
									this.nextScreen = 16;
									if(this.bonusEnabled) {
										this.dirtyFlags |= 4;
										this.dirtyFlags |= 8;
									}

									if(this.gameState == 6) {
										this.gameState = this.resumeGameState;
									}

									if(this.bombCount != 0) {
										this.bombCount = 0;
									}
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 20) {
									this.actionTimer = 4;
									this.nextScreen = 17;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 21) {
									this.actionTimer = 2;
									this.initScreen(34, 0, false);
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 22) {
									this.actionTimer = 4;
									this.nextScreen = 12;
									this.savedSelection[4] = this.selectedIndex;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 23) {
									this.actionTimer = 4;
									this.nextScreen = 15;
									this.savedSelection[4] = this.selectedIndex;
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 31) {
									this.actionTimer = 2;
									this.initScreen(33, 0, false);
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 24) {
									this.actionTimer = 2;
									this.initScreen(40, 0, false);
								} else if((this.itemCodes[this.selectedIndex] & 268435455) == 190) {
									this.actionTimer = 4;
									this.nextScreen = 18;
								}
							}

							this.updateFade(true);
						}
					}

					if(message == 2 && (this.needsRedraw2 || this.forceRedraw)) {
						if(this.busy) {
							if((this.dirtyFlags & 2) != 0) {
								this.sprites[13].drawFrame(this.backBuffer, 0, 0, 0, 0);
							}

							this.screenGraphics.drawImage(this.background, 0, 0, 0);
						}

						if(!this.busy) {
							// While dialog 33 holds choice 1 the menu is not redrawn, so the last
							// frame stays on screen while leaving.
							if(this.dialogId != 33 || this.dialogChoice != 1) {
								if((this.dirtyFlags & 1) != 0) {
									Graphics savedGraphics = this.screenGraphics;
									this.setGraphics(this.backBuffer);
									this.setClip(0, 0, 320, 220);
									this.sprites[13].drawFrame(this.screenGraphics, 0, 0, 0, 0);
									this.drawTitleBar(18, true, false, false);
									this.setGraphics(savedGraphics);
								}

								this.screenGraphics.drawImage(this.background, 0, 0, 0);
								this.drawItemList(127);
							}

							this.setClip(0, 0, 320, 220);
						}

						// needsRedraw2 stays set while busy, so the next frame paints again.
						if(!this.busy) {
							this.needsRedraw2 = false;
						}
					}
					break;
				case 12:
					this.handleIntroScreen(message);
					break;
				case 13:
					this.handleChoiceScreen(message);
					break;
				case 14:
					this.handlePagedList(message);
					break;
				case 15:
					this.handleConfirmScreen(message);
					break;
				// Gameplay. Message 0 loads record 0 and sets up flags. Each tick runs
				// runStateMachine and then checks for the menu key and the back dialog.
				case 16:
					if(message == 0) {
						this.setHints(-10, -1, false);
						this.turnCount = 0;
						this.phase = 4;
						if(!this.autoPlay && !this.resumeAutoPlay) {
							this.updateNameLabels(this.colorName);
						}

						this.loadRecord(0);
						this.dirtyFlags |= 1;
						this.fullRedraw = true;
						this.needsRedraw2 = true;
						// Bits 4 and 8 are cleared unless gameState is 10 or 11, and they are set
						// when it is 10.
						if(this.gameState != 10 && this.gameState != 11) {
							this.dirtyFlags &= -5;
							this.dirtyFlags &= -9;
						}

						if(this.gameState == 10) {
							this.dirtyFlags |= 4;
							this.dirtyFlags |= 8;
						}
					}

					if(message == 1) {
						this.requestRedraw();
						if(this.dialogClosed) {
							this.dialogClosed = false;
							this.menuAnimTime = 0L;
							this.menuAnimStep = 1;
							this.dirtyFlags |= 1;
							this.fullRedraw = true;
							this.needsRedraw2 = true;
							// Dialog 221 confirmed: restores the saved game settings and stores
							// them. A tutorial then goes through the loading screen to state 19,
							// and any other run starts a new game.
							if(this.dialogId == 221 && this.dialogChoice == 1) {
								this.playMode = 0;
								this.confirmedAction = false;
								this.boardReady = true;
								if(this.resumeAutoPlay) {
									this.resumeAutoPlay = false;
									this.autoPlay = true;
									this.paused = false;
								}

								this.gameParam = this.savedGameParam;
								this.difficulty = this.savedDifficulty;
								this.gameMode = this.savedGameMode;
								this.activeColor = this.savedActiveColor;
								this.saveSettings();
								if(this.tutorialMode) {
									this.resetGameState();
									this.tutorialMode = false;
									this.phase = 3;
									this.nextScreen = 19;
									this.setPendingState(5);
								} else if(this.isFadingOut) {
									this.isFadingOut = false;
									this.startNewGame();
								} else {
									this.startNewGame();
								}
							}
						} else {
							this.runStateMachine();
							int key;
							// Key 18, or forceRedraw while menuRequested is false, opens the menu
							// in state 11, except in gameState 9 or 12. menuRequested then stays
							// true, so forceRedraw alone cannot reopen the menu until the flag is
							// cleared.
							if(((key = this.findJustReleased()) == 18 || this.forceRedraw && !this.menuRequested) && this.gameState != 9 && this.gameState != 12) {
								if(key == 18) {
									this.menuKeyPressed = true;
								}

								this.menuRequested = true;
								this.requestRedraw();
								this.setPendingState(11);
							}

							// With confirmedAction set, key 19 opens dialog 221 and marks the
							// screen busy.
							if(key == 19 && this.confirmedAction && this.gameState != 12) {
								this.backKeyPressed = true;
								this.fireKeyPressed = false;
								boolean wasFadingOut = this.isFadingOut;
								this.logEvent(13);
								this.actionTimer = 2;
								this.initScreen(221, 0, false);
								this.busy = true;
								this.needsRedraw2 = true;
							}

							if(this.confirmedAction && this.gameState != 12) {
								this.setHints(-10, -13, false);
							}
						}
					}

					// The game screen is drawn only when neither busy nor menuOpen is set. While
					// menuOpen is set, the menu is drawn and its state reset every frame.
					if(message == 2) {
						if(!this.busy && !this.menuOpen) {
							this.drawGameScreen();
						}

						if(this.menuOpen) {
							this.drawMenu();
							this.resetMenuState();
						}
					}
					break;
				case 17:
					this.teamSelect(message);
					break;
				case 18:
					this.showTeamInfo(message);
					break;
				// List built from clearedLevels: entry 104 goes to state 20. Entry 103 starts the
				// same fixed tutorial setup as the options list and also sets colorName to BLUE
				// when hintShown is true.
				case 19:
					if(message == 0) {
						this.setMenuList(3, this.clearedLevels, 3);
						this.setHints(1, 2, false);
						this.menuAnimStep = 1;
						this.menuAnimTime = 0L;
						this.selectTimer = -1;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 4) {
						this.logToggle(0, true);
					}

					if(message == 1) {
						if(this.selectTimer == -1) {
							this.moveSelection();
						}

						if(this.selectTimer >= 0) {
							++this.selectTimer;
						}

						int key;
						if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
							if(this.selectTimer < 0) {
								this.logEvent(12);
								this.selectTimer = 0;
							}

							if(key == 18) {
								this.menuKeyPressed = true;
							}

							if(key == 5 || key == 11) {
								this.fireKeyPressed = true;
							}
						}

						if(this.selectTimer == -1 && key == 19) {
							this.backKeyPressed = true;
							this.fireKeyPressed = false;
							this.logEvent(13);
							this.actionTimer = 4;
							this.nextScreen = 7;
						}

						if(this.selectTimer == 6) {
							this.selectTimer = -1;
							if((this.itemCodes[this.selectedIndex] & 268435455) == 104) {
								this.setPendingState(20);
							} else if((this.itemCodes[this.selectedIndex] & 268435455) == 103) {
								this.gameMode = 0;
								this.activeColor = 0;
								this.difficulty = 1;
								this.gameParam = 70;
								this.confirmedAction = true;
								this.playMode = 1;
								this.paused = false;
								this.autoPlay = false;
								this.bonusEnabled = false;
								this.tutorialMode = true;
								if(this.hintShown) {
									this.colorName = "BLUE";
								}

								this.actionTimer = 1;
								this.nextScreen = 16;
								this.phase = 2;
							}
						}

						this.updateFade(true);
					}

					if(message == 2 && (this.needsRedraw2 || this.forceRedraw)) {
						this.setColor(0);
						this.fillRect(0, 0, 320, 220);
						if(!this.busy) {
							if((this.dirtyFlags & 1) != 0) {
								Graphics savedGraphics = this.screenGraphics;
								this.setGraphics(this.backBuffer);
								this.setClip(0, 0, 320, 220);
								this.drawTitleBar(91, true, false, false);
								this.setGraphics(savedGraphics);
							}

							this.screenGraphics.drawImage(this.background, 0, 0, 0);
							this.drawItemList(132);
							this.setClip(0, 0, 320, 220);
						}

						this.needsRedraw2 = false;
					}
					break;
				case 20:
					this.pagedList(message);
					break;
				case 21:
					if(message == 0) {
						if(this.firstRun) {
							this.setHints(-1, -1, false);
						} else {
							this.setHints(-1, 2, false);
						}

						// selectTimer is the scroll step here. It starts at 2, and each tick the
						// isGoldRated checks may change it to 1 or 5.
						this.selectTimer = 2;
						String template = this.getText(124);
						this.currentText = template;
						// getAppProperty reads the MIDlet-Version attribute, which is the single
						// argument formatMessage merges into string 124.
						String version = midlet.getAppProperty("MIDlet-Version");
						this.currentText = template;
						this.currentText = this.formatMessage(template, new String[]{version});
						this.textWidths = this.sprites[2].layoutText(this.currentText, 310, 0);
						this.scrollProgress = 32;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.savedSelection[2] = this.selectedIndex;
						this.selectTimer = 0;
					}

					if(message == 1) {
						if(this.dialogClosed) {
							this.dialogClosed = false;
							this.menuAnimTime = 0L;
							this.menuAnimStep = 1;
							this.selectTimer = -1;
							this.setPendingState(45);
							this.busy = false;
						} else if(this.actionTimer == 0) {
							this.selectTimer = 2;
							int key;
							if((key = this.findJustPressed()) == 19 && !this.firstRun) {
								this.backKeyPressed = true;
								this.logEvent(13);
								this.actionTimer = 4;
								this.nextScreen = 8;
								this.fireKeyPressed = false;
							} else if(!this.isGoldRated(1) && !this.isGoldRated(8)) {
								if(this.isGoldRated(2) || this.isGoldRated(14)) {
									this.selectTimer = 1;
								}
							} else {
								this.selectTimer = 5;
							}

							int rowHeight = this.sprites[2].getRowHeight();
							// Limit example: textWidths[0] of 10 and a row height of 12 give 120.
							// The text scrolls freely up to 220; past that the step is added
							// inside the condition until the total exceeds 490, when it restarts
							// at 32 or, on first run, moves on.
							if(this.scrollProgress <= this.textWidths[0] * rowHeight + 100) {
								this.scrollProgress += this.selectTimer;
							} else if(this.scrollProgress > this.textWidths[0] * rowHeight + 100 && (this.scrollProgress += this.selectTimer) > this.textWidths[0] * rowHeight + 370) {
								if(this.firstRun) {
									// On first run, if ImageUtil.hasSpace is true the wrapped text
									// of dialog 234 is set up directly; otherwise the main menu
									// follows. firstRun is cleared either way, so this happens
									// only once.
									if(ImageUtil.hasSpace()) {
										this.actionTimer = 2;
										this.dialogScroll = 0;
										this.dirtyFlags |= 2;
										this.dialogId = 234;
										this.helpText = this.getText(234);
										this.currentText = this.sprites[8].wrapText(this.helpText, 180);
										this.sprites[8].setText(this.currentText);
										this.dialogTick = Sprite.nextId();
										this.needsRedraw2 = true;
									} else {
										this.setPendingState(7);
									}

									this.firstRun = false;
								} else {
									this.scrollProgress = 32;
								}
							}
						}

						this.updateFade(true);
					}

					if(message == 2) {
						if((this.dirtyFlags & 1) != 0) {
							Graphics savedGraphics = this.screenGraphics;
							this.setGraphics(this.backBuffer);
							this.setColor(0);
							this.setClip(0, 0, 320, 220);
							this.fillRect(0, 0, 320, 220);
							this.sprites[31].drawFrame(this.screenGraphics, 0, 0, 0, 0);
							this.sprites[31].drawFrame(this.screenGraphics, 9, 260, 0, 0);

							this.sprites[10].setAlign(0);
							this.sprites[10].drawLabel(this.screenGraphics, this.getText(93), 15, 2, 4);
							this.needsRedraw2 = false;
							this.setGraphics(savedGraphics);
							this.dirtyFlags &= -2;
						}

						this.screenGraphics.drawImage(this.background, 0, 0, 0);
						if(!this.busy) {
							this.setClip(0, 70, 320, 110);
							this.sprites[2].setAlign(0);
							// Text is clipped to the band from y 70 to 180 and drawn from 220 -
							// scrollProgress, so it rises as scrollProgress grows.
							this.sprites[2].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 220 - this.scrollProgress, 0, 999, 17);
							this.setClip(0, 0, 320, 220);
							// Only the sprite 29 part tied to the current step animates. animTick
							// % 15 of 0..5 gives frame 0, 6..10 gives frame 1 and 11..14 gives
							// frame 2.
							if(!this.isGoldRated(1) && !this.isGoldRated(8)) {
								if(!this.isGoldRated(2) && !this.isGoldRated(14)) {
									this.sprites[29].drawAnimFrame(this.screenGraphics, 1, 0, 160, 50, 4);
									this.sprites[29].drawAnimFrame(this.screenGraphics, 0, 0, 160, 190, 4);
								} else {
									this.sprites[29].drawAnimFrame(this.screenGraphics, 1, 0, 160, 50, 4);
									this.sprites[29].drawAnimFrame(this.screenGraphics, 0, this.animTick % 15 > 5 ? (this.animTick % 15 > 10 ? 2 : 1) : 0, 160, 190, 4);
								}
							} else {
								this.sprites[29].drawAnimFrame(this.screenGraphics, 1, this.animTick % 15 > 5 ? (this.animTick % 15 > 10 ? 2 : 1) : 0, 160, 50, 4);
								this.sprites[29].drawAnimFrame(this.screenGraphics, 0, 0, 160, 190, 4);
							}
						}
					}

					if(message == 4) {
						this.logToggle(0, true);
					}
					break;
				case 24:
					this.runRaceState(message);
					break;
				case 25:
					this.handleBattleState(message);
					break;
				case 30:
					this.mainMenu(message);
					break;
				case 31:
					this.handleMainMenu(message);
					break;
				case 32:
					this.handleNameEntry(message);
					break;
				case 33:
					this.updateScreen(message);
					break;
				case 34:
				case 35:
				case 39:
				case 40:
					break;
				case 36:
					this.runLevelResultScreen(message);
					break;
				case 37:
					this.runIntroScreen(message);
					break;
				case 38:
					this.handleResultScreen(message);
					break;
				case 41:
					this.runCredits(message);
					break;
				case 42:
					this.runConfirmState(message);
					break;
				case 43:
					this.runReplayState(message);
					break;
				case 44:
					this.runMenuState(message);
					break;
				case 45:
					this.runMenuScene(message);
					break;
				case 46:
					this.runEndScreen(message);
					break;
				default:
					new StringBuffer().append("State [").append(this.state).append("] is undefined. Message sent was: ").append(message);
					break;
			}
		} catch (Exception ex) {
			new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(this.state).append("]");
			// The rest of this message is abandoned after the stack trace, and shared flags keep
			// whatever values were set before the exception.
			ex.printStackTrace();
		}
	}
}
