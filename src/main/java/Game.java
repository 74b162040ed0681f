/*
 * Drives every screen through one integer state machine: dispatchState reads the static state
 * field and sends each numeric message to that state's branch or to a helper method. In the
 * branches shown, message 0 prepares a state, message 1 runs one tick of input and logic, message
 * 2 paints, and messages 3 and 4 do small per-state jobs such as saving the list cursor. States
 * hand off in two ways: at once through setPendingState, or later by arming actionTimer with a
 * target in nextScreen. Modal dialogs are opened with initScreen and their answer is read back
 * later through hasMap, currentCode and anCode. Painting goes through an off-screen image
 * that is rebuilt only while bit 0 of dirtyFlags is set, and that image is then copied to the
 * display each frame.
 */

/**
 * All data lives in static fields, even when read through this, so every state branch and helper
 * shares one set of flags, timers and buffers. Every screen uses the fixed 320 by 220 rectangle.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
	private static int returnState;
	public static int animTick;
	private static int elapsedTicks;
	/**
	 * Countdown after a menu choice. -1 means idle and lets moveMenuItem run, a confirm key sets
	 * it to 0, each later tick adds one, and the chosen entry acts at 6, so the cursor is frozen
	 * while a choice is pending. State 21 reuses it as the scroll step in pixels per tick.
	 */
	private static int blinkTimer = -1;
	private static int rowCount;
	private static int columnCount;
	private static int offsetX;
	private static int offsetY;
	private static int targetX;
	/**
	 * States 7 and 8 test it for 3, together with flagR, before their back action fires.
	 * dispatchState itself only ever assigns it 0; run counts it up while flagQ or flagR is set.
	 */
	private static int lastHeldKey;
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
	private static boolean exitPending;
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
	private static int[] savedSelection = new int[11];
	/**
	 * Codes of the current list entries. Matching uses only the low 28 bits (mask 268435455, which
	 * is 0x0FFFFFFF), so flags in the top four bits never affect which action runs.
	 */
	private static int[] itemCodes = new int[20];
	private static int selectedIndex;
	private static int scrollOffset;
	/**
	 * Set to 1, 2 or 4 when a screen change or dialog is armed. State 21 only reads input while it
	 * is 0.
	 */
	private static int actionTimer;
	/**
	 * Tells state 10 which setting it edits: 1 is gameOver2, 2 is hasSaveB and 4 is debugMode.
	 * The same value also picks that screen's title id.
	 */
	private static int deckType;
	private static String[] textLines;
	private static int[] itemIds;
	private static int[] mainMenuItems = {98, 97, 99, 85, 233, 90, 89, 91, 93, 95};
	private static int[] helpMenuItems = {104, 103};
	private static int[] commandKeys = {19, 20, 190, 21, 22, 23, 31, 24};
	private static int[] navKeys = {19, 20, 21, 22, 23, 31, 24};
	private static int[] fireKeys = {19, 22, 23, 31, 24};
	private static int[] yesNoItems = {36, 37};
	private static int[] optionsItems = {31, 109, 110, 93, 96, 90, 108};
	private static int[] extendedOptionsItems = {31, 109, 110, 93, 96, 103, 90, 108};
	private static boolean busy;
	/**
	 * While true, the owning state's next tick skips normal input, clears the flag and acts on
	 * currentCode and anCode; a choice of 1 triggers the confirmed action.
	 */
	private static boolean hasMap;
	private static int alCount;
	/**
	 * Text id of the last dialog, reset to -1 when state 5 starts. The states compare it with 33,
	 * 34, 40, 41, 111 and 221 to know which question was answered.
	 */
	private static int currentCode;
	private static String helpText;
	private static int anCode;
	private static int dialogTextHeight;
	private static boolean menuOpen;
	public static boolean gameOver2;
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
	private static int[] comboKeys = {16, 7, 9, 13, 15, 17};
	private static int[] comboKeys2 = {17, 15, 13, 9, 7, 16};
	private static int comboIndex;
	private static int comboIndex2;
	static boolean needsRedraw;
	private static boolean hasBoard;
	private static boolean animating;
	private static int primarySetting;
	/**
	 * In dispatchState it is only ever assigned the language resource path built in state 2, such
	 * as /DE, and it is passed to loadStringTable in state 5.
	 */
	private static String playerName;
	private static boolean flagK3;
	private static Image[] images;
	public static AnimationData[] sprites;
	private static Animation[] animations;
	private static Animation[] backTileSets;
	private static String currentText;
	private static String bundlePath;
	private static int fadeDirection;
	private static long startTime2;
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
	private static int timeLimit;
	private static boolean flagQ;
	private static boolean flagR;
	private static boolean flagS;
	private static String[] helpLines = new String[4];
	private static String colorName = "";
	private static int turnCount;
	private static boolean hintShown;
	private static boolean firstAchievement;
	private static boolean hitMaxScore;
	private static boolean teamMaxScore;
	private static boolean doubleFlag;
	private static boolean bigLead;
	private static boolean roundFlag;
	private static boolean irregularEnding;
	private static boolean orderedPlacement;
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
	 * Codes indexed by primarySetting 0 to 14 in state 2, which joins them to a leading slash to
	 * form a resource path. The entries for primarySetting 4 and 8 are bypassed there in favour of
	 * /SP and /SC.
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
						this.sprites = new AnimationData[54];
						this.animations = new Animation[54];
						this.backTileSets = new Animation[3];
						this.gameOver2 = false;
						hasSaveB = false;
						debugMode = false;
						this.flagK3 = false;
						primarySetting = 0;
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
						// AnimationData 0 is the centred splash picture. AnimationData 1 supplies the three
						// loading-bar frames that state 5 draws.
						this.sprites[0] = this.loadSprite(0, 1, true, true);
						this.sprites[1] = this.loadSprite(1, 1, true, false);
						this.releaseResources();

						this.needsRedraw2 = true;

						try {
							this.loadLevel("/1", 0, 1);
						} catch (Exception ex) {
						}

						// Runs before the language switch so the switch sees the primarySetting it
						// sets (defaultSettings[0]); with the 0 of state 1 the path is
						// /EN.
						this.loadSettings();
						// Path of the string table for the chosen language
						String languagePath;
						// primarySetting 4 and 8 take the fixed paths /SP and /SC, and every other
						// value is a slash plus its code, so primarySetting 1 gives /DE.
						switch(primarySetting) {
							case 4:
								languagePath = "/SP";
								break;
							case 8:
								languagePath = "/SC";
								break;
							default: {
								String languageCode;
								switch(primarySetting) {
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
						this.fillRectCurrent(0, 0, 320, 220);
						// Centring example: a frame 120 wide gives x = (320 - 120) >> 1 = 100; the
						// height is centred the same way against 220.
						this.sprites[0].drawFrame(this.screenGraphics, 0, (320 - this.sprites[0].getGlyphOffsetX(0)) >> 1, (220 - this.sprites[0].getGlyphOffsetY(0)) >> 1, 0);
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
							this.currentText = this.getString(125);
						} else if(this.elapsedTicks < 10000) {
							this.currentText = this.getString(126);
						} else if(this.elapsedTicks >= 10000) {
							this.setPendingState(4);
						}
					}

					if(message == 2) {
						this.setClip(0, 0, 320, 220);
						this.setColor(0);
						this.fillRectCurrent(0, 0, 320, 220);
						// The text is laid out again on every paint, 300 pixels wide, and drawn
						// about the point (160, 110).
						this.textWidths = this.sprites[7].wrapText(this.currentText, 300);
						this.sprites[7].setLineSpacing(8);
						this.sprites[7].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 110, 0, 20, 3);
					}
					break;
				case 4:
					this.stateSplash(message);
					break;
				// Loading screen between states. The phase picks the picture and bar length, and a
				// tip text appears when sprites 13, 7 and 29 exist. When loading ends, the player
				// confirms before the game goes to nextScreen.
				case 5:
					if(message == 0) {
						this.setHints(-1, -1, false);
						this.loadRecords();
						// dispatchState only ever sets hasBoard to true, so after these sprites
						// have been seen once it stays true on later visits.
						if(this.sprites[13] != null && this.sprites[7] != null && this.sprites[29] != null) {
							this.hasBoard = true;
						}

						this.currentCode = -1;
						this.anCode = -1;
						if(this.hasBoard) {
							this.sprites[7].setPage(1);
							if(this.bonusEnabled) {
								// In bonus play the tip line comes from TilePatterns by bestTime
								// and bestScore3, the heading from string 9 and the body from
								// string 10 + bestTime * 5 + bestScore3; bestTime 1 and bestScore3
								// 2 give string 17. helpLines is read before loadStringTable loads
								// table 2.
								this.currentText = new StringBuffer().append(this.getString(12)).append("").append(": ").append(this.helpLines[TilePatterns.patterns[this.bestTime][this.bestScore3]]).append("\n").toString();

								this.loadStringTable(this.playerName, 2);
								this.bundlePath = this.getString(9);
								this.currentText = new StringBuffer().append(this.currentText).append(this.getString(10 + this.bestTime * 5 + this.bestScore3)).toString();
								this.textWidths = this.sprites[7].wrapText(this.currentText, 230);
							} else {
								this.loadStringTable(this.playerName, 2);
								// Otherwise one of strings 0 to 8 is picked through randomRange
								// and laid out 230 pixels wide.
								this.currentText = this.getString(this.randomRange(0, 8));
								this.textWidths = this.sprites[7].wrapText(this.currentText, 230);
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
						this.runLoadStep();
						// Without a board the screen moves on at once: phase 0 goes to state 3 and
						// other phases to nextScreen. With a board it waits for key 5 or 11.
						if(this.canDraw && this.canUpdate) {
							if(this.hasBoard) {
								int key;
								if((key = this.findJustPressed()) == 5 || key == 11) {
									this.clearKeys();
									this.setPendingState(this.nextScreen);
									this.logRecord(1, 12, false);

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
								this.fillRectCurrent(0, 0, 320, 220);
								this.sprites[0].drawFrame(this.screenGraphics, 0, (320 - this.sprites[0].getGlyphOffsetX(0)) >> 1, (220 - this.sprites[0].getGlyphOffsetY(0)) >> 1, 0);
							} else if(this.phase == 1) {
								if(this.sprites[13] != null) {
									this.sprites[13].drawFrame(this.screenGraphics, 0, 0, 0, 0);
								}

								this.sprites[31].drawFrame(this.screenGraphics, 10, 60, 50, 0);
								this.drawButton(2, 0, this.getString(221), 160, 210, 3);
							} else {
								this.sprites[7].setPage(1);
								this.setColor(0);
								this.fillRectCurrent(0, 0, 320, 220);
								if(this.sprites[13] != null) {
									this.sprites[13].drawFrame(this.screenGraphics, 0, 0, 0, 0);
								}
							}

							if(this.hasBoard) {
								if(this.bonusEnabled) {
									this.sprites[7].setPage(1);
									this.sprites[30].drawFrame(this.screenGraphics, 22, 20, 80, 0);
									this.sprites[30].drawFrame(this.screenGraphics, 11, 60, 49, 0);

									this.sprites[10].setPage(0);
									this.sprites[10].drawString(this.screenGraphics, this.bundlePath, 160, 54, 1);
									this.sprites[7].setPage(1);
									this.sprites[7].setLineSpacing(4);
									this.sprites[7].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 130, 0, 20, 3);
									this.sprites[7].computeLineSpacing();
									this.sprites[31].drawFrame(this.screenGraphics, 10, 115, 10, 0);
								} else {
									this.sprites[30].drawFrame(this.screenGraphics, 10, 42, 45, 0);
									this.sprites[7].setPage(1);
									int spacing = this.sprites[7].getSpacing();
									this.sprites[7].setLineSpacing(4);
									this.sprites[7].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 118, 0, 20, 3);
									this.sprites[7].setLineSpacing(spacing);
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
						this.initMenu(0, this.mainMenuItems, 3);
						this.images[0] = null;
						this.isFadingOut = false;
						this.setHints(1, 95, false);
						this.logToggle(0, true);
						this.isFresh = false;
						this.autoPlay = false;
						this.tutorialMode = false;
						this.selectedIndex = this.savedSelection[0];
						this.fadeDirection = 1;
						this.startTime2 = 0L;
						this.needsRedraw2 = true;
						this.resumeAutoPlay = false;
						this.dirtyFlags |= 1;
						this.blinkTimer = -1;
						// getLevel -1 removes entry 85. Levels 0, 1 and 2 replace it with
						// 1073741824 + 85, + 87 or + 86; masked, those give 85, 87 or 86, and all
						// three lead to state 45 below.
						switch(ImageUtil.getLevel()) {
							case -1:
								this.addMenuItem(85, true);
								break;
							case 0:
								this.replaceMenuItem(85, 1073741909);
								break;
							case 1:
								this.replaceMenuItem(85, 1073741911);
								break;
							case 2:
								this.replaceMenuItem(85, 1073741910);
								break;
							default:
								break;
						}

						// Entry 233 stays in the list only when ImageUtil.isSupported returns
						// true.
						if(!ImageUtil.isSupported()) {
							this.addMenuItem(233, true);
						}
					}

					if(message == 3) {
						this.savedSelection[0] = this.selectedIndex;
					}

					if(message == 1) {
						// First tick after a dialog closes: rebuilds the cached layer, and if
						// dialog 41 was answered with choice 1 it calls stopGame and leaves the
						// branch.
						if(this.hasMap) {
							this.dirtyFlags |= 1;
							this.hasMap = false;
							this.startTime2 = 0L;
							this.fadeDirection = 1;
							this.blinkTimer = -1;
							if(this.currentCode == 41 && this.anCode == 1) {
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
										this.setTitleScreen(this.getString(115));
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
										this.setTitleScreen(this.getString(116));
									}
								} else if(key != -1) {
									this.comboIndex2 = 0;
								}
							}

							// moveMenuItem runs only while no choice is counting down.
							if(this.blinkTimer == -1) {
								this.moveMenuItem();
							}

							if(this.blinkTimer >= 0) {
								++this.blinkTimer;
							}

							this.needsRedraw2 = true;
							int key;
							// A confirm key starts the countdown only once. Key 18 also sets
							// flagQ, and keys 5 or 11 set flagS.
							if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
								if(this.blinkTimer < 0) {
									this.logRecord(1, 12, false);
									this.blinkTimer = 0;
								}

								if(key == 18) {
									this.flagQ = true;
								}

								if(key == 5 || key == 11) {
									this.flagS = true;
								}
							}

							// Key 19 counts only when no choice is pending.
							if(this.blinkTimer == -1 && key == 19) {
								this.logRecord(1, 13, false);
								this.lastHeldKey = 0;
								this.flagR = true;
							}

							if(this.lastHeldKey == 3 && this.flagR) {
								this.actionTimer = 2;
								this.initScreen(41, 0, false);
							}

							// The entry under the cursor acts six ticks after the confirm.
							// Confirming on tick 10 counts 1..6 over ticks 11..16, and the action
							// runs on tick 16.
							if(this.blinkTimer == 6) {
								this.blinkTimer = -1;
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

									this.sprites[10].setPage(0);
									this.sprites[10].drawString(this.screenGraphics, this.getString(83), 13, 2, 4);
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
							this.initMenu(2, this.extendedOptionsItems, 3);
						} else {
							this.initMenu(2, this.optionsItems, 3);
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

						this.fadeDirection = 1;
						this.startTime2 = 0L;
						this.blinkTimer = -1;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.savedSelection[2] = this.selectedIndex;
						this.blinkTimer = -1;
					}

					if(message == 1) {
						if(this.hasMap) {
							this.dirtyFlags |= 1;
							this.hasMap = false;
							this.startTime2 = 0L;
							this.fadeDirection = 1;
							this.blinkTimer = -1;
							// Reset confirmed by dialog 111: settings are reset, reloaded and
							// saved, all eight achievement flags and the progress are cleared, and
							// state 8 restarts with the cursor on the first entry.
							if(this.currentCode == 111 && this.anCode == 1) {
								this.resetSettings();
								this.loadSettings();
								this.saveSettings();
								this.logRecord(1, 12, false);
								this.setTitleScreen(this.getString(112));
								this.busy = true;
								this.bigLead = false;
								this.firstAchievement = false;
								this.hitMaxScore = false;
								this.teamMaxScore = false;
								this.doubleFlag = false;
								this.roundFlag = false;
								this.irregularEnding = false;
								this.orderedPlacement = false;
								this.clearProgress();
								this.setPendingState(8);
								this.selectedIndex = 0;
								this.savedSelection[2] = 0;
							}
						} else {
							if(this.blinkTimer == -1) {
								this.moveMenuItem();
							}

							if(this.blinkTimer >= 0) {
								++this.blinkTimer;
							}

							int key;
							if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
								if(this.blinkTimer < 0) {
									this.blinkTimer = 0;
									this.logRecord(1, 12, false);
								}

								if(key == 18) {
									this.flagQ = true;
								}

								if(key == 5 || key == 11) {
									this.flagS = true;
								}
							}

							if(this.blinkTimer == -1 && key == 19) {
								this.flagR = true;
								this.lastHeldKey = 0;
								this.flagS = false;
							}

							// Back returns to the main menu through the delayed switch.
							if(this.lastHeldKey == 3 && this.flagR) {
								this.logRecord(1, 13, false);
								this.actionTimer = 4;
								this.nextScreen = 7;
							}

							if(this.blinkTimer == 6) {
								this.blinkTimer = -1;
								// Entries 31, 109 and 110 open the yes/no screen with deckType 1,
								// 2 and 4. Entry 103 sets fixed tutorial values (mode 0, colour 0,
								// difficulty 1, timeLimit 70) and reaches state 16 through loading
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
									this.timeLimit = 70;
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
						this.fillRectCurrent(0, 0, 320, 220);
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
						this.initMenu(-1, this.yesNoItems, 3);
						if(deckType == 1) {
							this.selectedIndex = this.gameOver2 ? 0 : 1;
						} else if(deckType == 2) {
							this.selectedIndex = hasSaveB ? 0 : 1;
						} else if(deckType == 4) {
							this.selectedIndex = debugMode ? 0 : 1;
						}

						this.setHints(1, 2, false);
						this.fadeDirection = 1;
						this.startTime2 = 0L;
						this.blinkTimer = -1;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.blinkTimer = -1;
					}

					if(message == 1) {
						if(this.blinkTimer == -1) {
							this.moveMenuItem();
						}

						if(this.blinkTimer >= 0) {
							++this.blinkTimer;
						}

						int key;
						if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
							if(this.blinkTimer < 0) {
								this.blinkTimer = 0;
							}

							if(key == 18) {
								this.flagQ = true;
							}

							if(key == 5 || key == 11) {
								this.flagS = true;
							}
						}

						// Back leaves without changing the setting.
						if(this.blinkTimer == -1 && key == 19) {
							this.flagR = true;
							this.flagS = false;
							this.logRecord(1, 13, false);
							this.actionTimer = 4;
							this.nextScreen = 8;
						}

						if(this.blinkTimer == 6) {
							this.blinkTimer = -1;
							// Entry 36 turns the setting on and entry 37 turns it off, each saved
							// at once; either way the screen then returns to the options list.
							// Turning deckType 1 off also calls loadRecords.
							if((this.itemCodes[this.selectedIndex] & 268435455) == 36) {
								switch(deckType) {
									case 1:
										this.gameOver2 = true;
										this.saveSettings();
										this.logRecord(1, 12, false);
										break;
									case 2:
										hasSaveB = true;
										this.saveSettings();
										this.logRecord(1, 12, false);
										this.vibrate(300);
										break;
									case 4:
										debugMode = true;
										this.saveSettings();
										this.logRecord(1, 12, false);
										this.vibrate(300);
										break;
									default:
										break;
								}
							} else if((this.itemCodes[this.selectedIndex] & 268435455) == 37) {
								switch(deckType) {
									case 1:
										this.loadRecords();
										this.gameOver2 = false;
										this.saveSettings();
										break;
									case 2:
										this.logRecord(1, 12, false);
										hasSaveB = false;
										this.saveSettings();
										break;
									case 4:
										this.logRecord(1, 12, false);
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
								this.initMenu(4, this.commandKeys, 3);
							} else if(!this.isFadingOut && !this.confirmedAction) {
								this.initMenu(4, this.navKeys, 3);
							} else {
								this.initMenu(4, this.fireKeys, 3);
							}
						} else {
							this.initMenu(4, this.fireKeys, 3);
						}

						this.setHints(1, 2, false);
						this.inGameMenu = true;
						this.loadRecords();
						// Coming straight from play puts the cursor on the first entry; otherwise
						// the previous cursor stays.
						if(this.previousState == 16) {
							this.selectedIndex = 0;
							this.scrollOffset = 0;
						}

						this.fadeDirection = 1;
						this.startTime2 = 0L;
						this.blinkTimer = -1;
						this.needsRedraw2 = true;
						this.fullRedraw = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.blinkTimer = -1;
					}

					if(message == 1) {
						this.markTimerStart();
						if(this.hasMap) {
							this.hasMap = false;
							this.startTime2 = 0L;
							this.fadeDirection = 1;
							this.blinkTimer = -1;
							this.dirtyFlags |= 1;
							// Dialog 33 confirmed: resets the game and leaves through loading
							// phase 3 to the main menu. A confirmed-action run also sets playMode
							// back to 0.
							if(this.currentCode == 33 && this.anCode == 1) {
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
							if(this.currentCode == 34 && this.anCode == 1) {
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

							if(this.currentCode == 40 && this.anCode == 1) {
								this.stopGame();
								break;
							}
						} else {
							if(this.blinkTimer == -1) {
								this.moveMenuItem();
							}

							if(this.blinkTimer >= 0) {
								++this.blinkTimer;
								this.needsRedraw2 = true;
							}

							int key;
							if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
								if(this.blinkTimer < 0) {
									this.logRecord(1, 12, false);
									this.blinkTimer = 0;
								}

								if(key == 18) {
									this.flagQ = true;
								}

								if(key == 5 || key == 11) {
									this.flagS = true;
								}
							}

							// Back resumes play in state 16. Bonus play marks bits 4 and 8, and a
							// gameState of 6 is replaced by the stored returnState.
							if(this.blinkTimer == -1 && key == 19) {
								this.flagR = true;
								this.flagS = false;
								this.clearKeys();
								this.logRecord(1, 13, false);
								this.actionTimer = 4;
								this.nextScreen = 16;
								if(this.bonusEnabled) {
									this.dirtyFlags |= 4;
									this.dirtyFlags |= 8;
								}

								if(this.gameState == 6) {
									this.gameState = this.returnState;
								}
							}

							if(this.blinkTimer == 6) {
								this.blinkTimer = -1;
								// Entry 19 resumes play like the back key and also clears
								// bombCount. Other entries open states 17, 12, 15 or 18, or the
								// dialogs 34, 33 and 40.
								if((this.itemCodes[this.selectedIndex] & 268435455) == 19) {
									this.clearKeys();
									this.actionTimer = 4;
									this.nextScreen = 16;
									if(this.bonusEnabled) {
										this.dirtyFlags |= 4;
										this.dirtyFlags |= 8;
									}

									if(this.gameState == 6) {
										this.gameState = this.returnState;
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
							if(this.currentCode != 33 || this.anCode != 1) {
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
					this.stateOptionsMenu(message);
					break;
				case 13:
					this.stateOptionToggle(message);
					break;
				case 14:
					this.stateHelpPages(message);
					break;
				case 15:
					this.stateNewGameMenu(message);
					break;
				// Gameplay. Message 0 loads record 0 and sets up flags. Each tick runs
				// updateState and then checks for the menu key and the back dialog.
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
						if(this.hasMap) {
							this.hasMap = false;
							this.startTime2 = 0L;
							this.fadeDirection = 1;
							this.dirtyFlags |= 1;
							this.fullRedraw = true;
							this.needsRedraw2 = true;
							// Dialog 221 confirmed: restores the saved game settings and stores
							// them. A tutorial then goes through the loading screen to state 19,
							// and any other run starts a new game.
							if(this.currentCode == 221 && this.anCode == 1) {
								this.playMode = 0;
								this.confirmedAction = false;
								this.boardReady = true;
								if(this.resumeAutoPlay) {
									this.resumeAutoPlay = false;
									this.autoPlay = true;
									this.paused = false;
								}

								this.timeLimit = this.savedGameParam;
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
							this.updateState();
							int key;
							// Key 18, or forceRedraw while flagK3 is false, opens the menu
							// in state 11, except in gameState 9 or 12. flagK3 then stays
							// true, so forceRedraw alone cannot reopen the menu until the flag is
							// cleared.
							if(((key = this.findJustReleased()) == 18 || this.forceRedraw && !this.flagK3) && this.gameState != 9 && this.gameState != 12) {
								if(key == 18) {
									this.flagQ = true;
								}

								this.flagK3 = true;
								this.requestRedraw();
								this.setPendingState(11);
							}

							// With confirmedAction set, key 19 opens dialog 221 and marks the
							// screen busy.
							if(key == 19 && this.confirmedAction && this.gameState != 12) {
								this.flagR = true;
								this.flagS = false;
								boolean wasFadingOut = this.isFadingOut;
								this.logRecord(1, 13, false);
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
				// List built from helpMenuItems: entry 104 goes to state 20. Entry 103 starts the
				// same fixed tutorial setup as the options list and also sets colorName to BLUE
				// when hintShown is true.
				case 19:
					if(message == 0) {
						this.initMenu(3, this.helpMenuItems, 3);
						this.setHints(1, 2, false);
						this.fadeDirection = 1;
						this.startTime2 = 0L;
						this.blinkTimer = -1;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 4) {
						this.logToggle(0, true);
					}

					if(message == 1) {
						if(this.blinkTimer == -1) {
							this.moveMenuItem();
						}

						if(this.blinkTimer >= 0) {
							++this.blinkTimer;
						}

						int key;
						if((key = this.findJustReleased()) == 18 || key == 5 || key == 11) {
							if(this.blinkTimer < 0) {
								this.logRecord(1, 12, false);
								this.blinkTimer = 0;
							}

							if(key == 18) {
								this.flagQ = true;
							}

							if(key == 5 || key == 11) {
								this.flagS = true;
							}
						}

						if(this.blinkTimer == -1 && key == 19) {
							this.flagR = true;
							this.flagS = false;
							this.logRecord(1, 13, false);
							this.actionTimer = 4;
							this.nextScreen = 7;
						}

						if(this.blinkTimer == 6) {
							this.blinkTimer = -1;
							if((this.itemCodes[this.selectedIndex] & 268435455) == 104) {
								this.setPendingState(20);
							} else if((this.itemCodes[this.selectedIndex] & 268435455) == 103) {
								this.gameMode = 0;
								this.activeColor = 0;
								this.difficulty = 1;
								this.timeLimit = 70;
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
						this.fillRectCurrent(0, 0, 320, 220);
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
						if(this.exitPending) {
							this.setHints(-1, -1, false);
						} else {
							this.setHints(-1, 2, false);
						}

						// blinkTimer is the scroll step here. It starts at 2, and each tick the
						// isKeyStepSlow checks may change it to 1 or 5.
						this.blinkTimer = 2;
						String template = this.getString(124);
						this.currentText = template;
						// getAppProperty reads the MIDlet-Version attribute, which is the single
						// argument formatMessage merges into string 124.
						String version = midlet.getAppProperty("MIDlet-Version");
						this.currentText = template;
						this.currentText = this.formatMessage(template, new String[]{version});
						this.textWidths = this.sprites[2].wrapText(this.currentText, 310);
						this.scrollProgress = 32;
						this.needsRedraw2 = true;
						this.dirtyFlags |= 1;
					}

					if(message == 3) {
						this.savedSelection[2] = this.selectedIndex;
						this.blinkTimer = 0;
					}

					if(message == 1) {
						if(this.hasMap) {
							this.hasMap = false;
							this.startTime2 = 0L;
							this.fadeDirection = 1;
							this.blinkTimer = -1;
							this.setPendingState(45);
							this.busy = false;
						} else if(this.actionTimer == 0) {
							this.blinkTimer = 2;
							int key;
							if((key = this.findJustPressed()) == 19 && !this.exitPending) {
								this.flagR = true;
								this.logRecord(1, 13, false);
								this.actionTimer = 4;
								this.nextScreen = 8;
								this.flagS = false;
							} else if(!this.isKeyStepSlow(1) && !this.isKeyStepSlow(8)) {
								if(this.isKeyStepSlow(2) || this.isKeyStepSlow(14)) {
									this.blinkTimer = 1;
								}
							} else {
								this.blinkTimer = 5;
							}

							int rowHeight = this.sprites[2].getRowHeight();
							// Limit example: textWidths[0] of 10 and a row height of 12 give 120.
							// The text scrolls freely up to 220; past that the step is added
							// inside the condition until the total exceeds 490, when it restarts
							// at 32 or, after the campaign finale (exitPending), moves on.
							if(this.scrollProgress <= this.textWidths[0] * rowHeight + 100) {
								this.scrollProgress += this.blinkTimer;
							} else if(this.scrollProgress > this.textWidths[0] * rowHeight + 100 && (this.scrollProgress += this.blinkTimer) > this.textWidths[0] * rowHeight + 370) {
								if(this.exitPending) {
									// After the finale (state 43), if ImageUtil.hasSpace is true
									// the wrapped text of dialog 234 is set up directly; otherwise
									// the main menu follows. exitPending is cleared either way, so
									// this happens once per finale.
									if(ImageUtil.hasSpace()) {
										this.actionTimer = 2;
										this.alCount = 0;
										this.dirtyFlags |= 2;
										this.currentCode = 234;
										this.helpText = this.getString(234);
										this.currentText = this.sprites[8].wrapString(this.helpText, 180);
										this.sprites[8].measureText(this.currentText);
										this.dialogTextHeight = AnimationData.getTextHeight();
										this.needsRedraw2 = true;
									} else {
										this.setPendingState(7);
									}

									this.exitPending = false;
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
							this.fillRectCurrent(0, 0, 320, 220);
							this.sprites[31].drawFrame(this.screenGraphics, 0, 0, 0, 0);
							this.sprites[31].drawFrame(this.screenGraphics, 9, 260, 0, 0);

							this.sprites[10].setPage(0);
							this.sprites[10].drawString(this.screenGraphics, this.getString(93), 15, 2, 4);
							this.needsRedraw2 = false;
							this.setGraphics(savedGraphics);
							this.dirtyFlags &= -2;
						}

						this.screenGraphics.drawImage(this.background, 0, 0, 0);
						if(!this.busy) {
							this.setClip(0, 70, 320, 110);
							this.sprites[2].setPage(0);
							// Text is clipped to the band from y 70 to 180 and drawn from 220 -
							// scrollProgress, so it rises as scrollProgress grows.
							this.sprites[2].drawText(this.screenGraphics, this.currentText, this.textWidths, 160, 220 - this.scrollProgress, 0, 999, 17);
							this.setClip(0, 0, 320, 220);
							// Only the sprite 29 part tied to the current step animates. animTick
							// % 15 of 0..5 gives frame 0, 6..10 gives frame 1 and 11..14 gives
							// frame 2.
							if(!this.isKeyStepSlow(1) && !this.isKeyStepSlow(8)) {
								if(!this.isKeyStepSlow(2) && !this.isKeyStepSlow(14)) {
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
					this.stateRoundResult(message);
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
					this.runLevelSuccess(message);
					break;
				case 37:
					this.runSlideShow(message);
					break;
				case 38:
					this.stateChapterIntro(message);
					break;
				case 41:
					this.runGameSelection(message);
					break;
				case 42:
					this.runScoringScreen(message);
					break;
				case 43:
					this.updateInfoScreen(message);
					break;
				case 44:
					this.runMenuState(message);
					break;
				case 45:
					this.updateMessageScreen(message);
					break;
				case 46:
					this.updateRestoredMessageScreen(message);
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

	// Clears the progress kept only in memory, which the reset record read back by loadSettings
	// does not cover: the achievement marks still waiting to be shown.
	private static void clearProgress() {
		clearPending();
	}
/*
 * A Canvas-based game screen that keeps all of its state in static fields and loads its assets in
 * stages. runLoadStep does one slice of a loading sequence per call: phase picks the sequence and
 * scrollProgress picks the step, until scrollProgress reaches progressMax and canUpdate is set.
 * loadResource opens a resource and reads its chunk header; loadSprite, readByteArray and
 * readObject then read entries by index from that open stream, and releaseResources closes it. A
 * step may open a resource and leave it open for later steps, so steps must run in order. The
 * class also draws the soft-key hints, scrolls a menu list whose disabled entries carry the high
 * bit, and runs a fade level that fires a pending screen change when it finishes.
 */

    // game fields
    /**
     * Blink counter used when animTick is -1, so the soft-key labels can still flash.
     */
    /**
     * phase selects which loading sequence runLoadStep follows, scrollProgress is the step within
     * it, and progressMax is the step count at which loading ends; selectedIndex, scrollOffset,
     * itemCount and visibleRows describe the menu list window.
     */
    private static int loadPhase, cooldownTicks, lastTouchX, lastTouchY, itemCount, visibleRows;
    /**
     * dirtyFlags collects bit flags; for example, load step 9 of phase 2 sets bits 2 and 3 (0xc)
     * when the board is ready.
     */
    public static int hudOffsetY;
    static int frameDelta;
    /**
     * Current fade level, kept between 0 and 300 by updateFade.
     */
    /**
     * canUpdate turns true once the loading counter has passed its last step, and from then on
     * runLoadStep stops advancing.
     */
    private static boolean hintFlag,
	pendingIntro;
    private static String currentPath;
    /**
     * itemCodes holds the visible menu entries; an entry with bit 31 set is disabled and skipped
     * by moveMenuItem. savedSelection keeps the last selection for each menu id.
     */
    private static int[] bonusTable = new int[6], itemTypes = { 55, 56, 57, 58 }, ringTypes = { 43, 44, 45, 46 }, stringIdsC = { 51, 52 };
    private static Image backBuffer2;
    protected static Graphics bufferGraphics;
    private static Graphics backGraphics;
    private static String[] defaultLabels = new String[6];
    /**
     * One row per difficulty level; the selected row is passed to Player2.createPlayers.
     */
    private static int[][] grid = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 } };
    private static String[] achievementNames;
    // drawing / painting
    private static Image bannerImage;
    private static Graphics backGraphics2;
    /**
     * The hard-coded hint coordinates in drawHints assume this 320x220 size, for example the right
     * soft key at x 303 to 319 and the bottom row at y 211.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 220;

    private static Game instance;
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * loadMode is set to 1 by loadResource, and releaseResources drops dataBuffer only when it is
     * 3; chunkIndex is reset to 0 whenever a new resource is opened.
     */
    private static int loadMode, elapsed, loadedBytes, dirtyMask, chunkIndex, animFrame3;
    /**
     * Both values come from the header of the current resource: lastIndex is its first unsigned
     * short and chunkCount is its second.
     */
    private static short chunkCount, lastIndex;
    private static short[] chunkOffsets;
    /**
     * Filled once from "/0" by loadChunks and kept for the rest of the run.
     */
    private static byte[][] chunks;
    private static byte[] dataBuffer;
    /**
     * When set, load step 1 of phase 2 creates a full-screen offscreen image and its Graphics.
     */
    private static boolean cacheEnabled = true, hasOverlay;
    private static int[][] configTable;
    
    /**
     * Runs exactly one loading step for the current phase and scrollProgress. Steps that are not
     * listed, such as 5 or 13 in phase 0, do nothing but still count as a step. Any exception is
     * caught and printed, and the counter still advances, so a failed step is skipped rather than
     * retried.
     */
    private static void runLoadStep() {
        try {
            switch (phase) {
            case 0: // '\0'
                switch (scrollProgress) {
                case 0: // '\0'
                    // Strings are loaded before "/8" is opened, because the string table does not
                    // read from the sprite resource.
                    loadStringTable(playerName, 0);
                    loadResource("/8");
                    // Index 0 of "/8" is on the exclusion list in loadSpriteFull, so no palette
                    // images are built here even though the build flag is true.
                    sprites[13] = loadSprite(0, 1, true, true);
                    for (int k = 0; k < 4; k++)
                        helpLines[k] = getString(k + 222);

                    // The stream is closed at once, so the next step opens "/3" afresh.
                    releaseResources();
                    break;

                case 1: // '\001'
                    // This step only opens "/3". The following steps read sprites and a char map
                    // from the stream it leaves open, and step 4 closes it.
                    loadResource("/3");
                    break;

                case 2: // '\002'
                    sprites[2] = loadSpriteSimple(1, 1, false, false, false);
                    sprites[7] = loadSpriteSimple(2, 1, false, false, false);
                    sprites[8] = loadSpriteSimple(3, 1, false, false, false);
                    sprites[9] = loadSpriteSimple(4, 1, false, false, false);
                    sprites[10] = loadSpriteSimple(5, 1, false, false, false);
                    break;

                case 3: // '\003'
                    // One character map is shared by all five font sprites loaded in the previous
                    // step.
                    short charMap[] = (short[])readObject(0);
                    sprites[2].loadCharMap(charMap);
                    sprites[7].loadCharMap(charMap);
                    sprites[8].loadCharMap(charMap);
                    sprites[9].loadCharMap(charMap);
                    sprites[10].loadCharMap(charMap);
                    break;

                case 4: // '\004'
                    releaseResources();
                    break;

                case 6: // '\006'
                    loadChunks();
                    break;

                case 7: // '\007'
                    loadResource("/4");
                    byte imageData[] = readByteArray(0);
                    // Each image is decoded by the platform from the raw bytes stored at entries 0
                    // and 1 of "/4".
                    images[0] = Image.createImage(imageData, 0, imageData.length);
                    imageData = readByteArray(1);
                    images[1] = Image.createImage(imageData, 0, imageData.length);
                    releaseResources();
                    break;

                case 8: // '\b'
                    loadStringTable(playerName, 0);
                    achievementNames = new String[4];
                    for (int l = 0; l < 4; l++) {
                        // itemTypes, ringTypes and stringIdsC hold string ids; defaultLabels must
                        // have at least six slots.
                        achievementNames[l] = getString(itemTypes[l]);
                        defaultLabels[l] = getString(ringTypes[l]);
                    }

                    defaultLabels[4] = getString(stringIdsC[0]);
                    defaultLabels[5] = getString(stringIdsC[1]);
                    hintText = getString(40);
                    break;

                case 9: // '\t'
                    // "/8" stays open across this step and the next, which reads two more sprites
                    // and then releases the resource.
                    loadResource("/8");
                    sprites[32] = loadSprite(3, 1, true, true);
                    break;

                case 10: // '\n'
                    sprites[34] = loadSprite(1, 1, true, true);
                    animations[34] = new Animation(sprites[34], 0, 0);
                    sprites[42] = loadSpriteSimple(2, 1, false, true, true);
                    animations[42] = new Animation(sprites[42], 0, 0);
                    releaseResources();
                    break;

                case 11: // '\013'
                    // Sprites 40 and 43 are loaded only when absent, so copies that are already
                    // loaded are kept. Every sprite read from "/9" has its build flag forced off
                    // in loadSpriteFull, so these masks build no palette images here.
                    loadResource("/9");
                    if (sprites[40] == null)
                        sprites[40] = loadSpriteSimple(15, 1, false, true, true);
                    sprites[16] = loadSpriteSimple(3, 1, false, true, true);
                    sprites[29] = loadSprite(13, 1, true, true);
                    sprites[49] = loadSpriteSimple(23, 255, false, true, true);
                    animations[29] = new Animation(sprites[29], 0, 0);
                    sprites[31] = loadSpriteSimple(0, 255, false, true, true);
                    sprites[30] = loadSpriteSimple(1, 255, false, true, true);
                    if (sprites[43] == null)
                        sprites[43] = loadSprite(16, 65535, true, true);
                    sprites[46] = loadSpriteSimple(18, 255, false, true, true);
                    releaseResources();
                    break;

                case 12: // '\f'
                    loadChunks();
                    break;

                case 14: // '\016'
                    // Sets up ImageUtil for the 320x220 screen area.
                    ImageUtil.init(GloftBLOK.instance, instance, 320, 220);
                    break;
                }
                break;

            // A shorter reload sequence that rebuilds only the strings, sprite 34 and the "/9"
            // sprites 16, 29 and 40.
            case 1: // '\001'
                switch (scrollProgress) {
                case 8: // '\b'
                    // Image 0 is dropped first so its memory can be reclaimed before the string
                    // table loads.
                    images[0] = null;
                    loadStringTable(playerName, 0);
                    achievementNames = new String[4];
                    for (int i1 = 0; i1 < 4; i1++)
                        achievementNames[i1] = getString(itemTypes[i1]);

                    hintText = getString(40);
                    break;

                case 9: // '\t'
                    loadResource("/8");
                    break;

                case 10: // '\n'
                    sprites[34] = loadSprite(1, 1, true, true);
                    animations[34] = new Animation(sprites[34], 0, 0);
                    releaseResources();
                    break;

                case 11: // '\013'
                    loadResource("/9");
                    if (sprites[40] == null)
                        sprites[40] = loadSpriteSimple(15, 1, false, true, true);
                    sprites[16] = loadSpriteSimple(3, 1, false, true, true);
                    sprites[29] = loadSprite(13, 255, true, true);
                    animations[29] = new Animation(sprites[29], 0, 0);
                    releaseResources();
                    break;
                }
                break;

            case 2: // '\002'
                switch (scrollProgress) {
                case 0: // '\0'
                    sprites[32] = null;
                    sprites[43] = null;
                    try {
                        // Errors from this string table are ignored on purpose, so the load
                        // continues without it.
                        loadStringTable(playerName, 1);
                    } catch (Exception exception) { }
                    break;

                case 1: // '\001'
                    animFrame3 = 0;
                    elapsed = 0;
                    // Only slots 0, 1 and 7 to 11 are allocated and initialized; slots 2 to 6 stay
                    // null.
                    configTable = new int[12][];
                    configTable[0] = new int[5];
                    initConfig(0);
                    configTable[1] = new int[6];
                    initConfig(1);
                    configTable[7] = new int[3];
                    initConfig(7);
                    configTable[8] = new int[6];
                    initConfig(8);
                    configTable[9] = new int[20];
                    initConfig(9);
                    configTable[10] = new int[2];
                    initConfig(10);
                    configTable[11] = new int[3];
                    initConfig(11);
                    if (cacheEnabled) {
                        bannerImage = Image.createImage(screenWidth, screenHeight);
                        backGraphics2 = bannerImage.getGraphics();
                    }
                    dirtyMask = 0;
                    hasOverlay = true;
                    players = Player2.createPlayers(activeColor, gameMode,
                            grid[difficulty]);
                    // The 140x140 back buffer and its Graphics are reused across loads and created
                    // only if absent; phase 3 clears them.
                    if (backBuffer2 == null)
                        backBuffer2 = Image.createImage(140, 140);
                    if (backGraphics == null)
                        backGraphics = backBuffer2.getGraphics();
                    if (gameMode == 1);
                    break;

                case 2: // '\002'
                    // "/9" stays open from here through step 8, which releases it; steps 3 to 7
                    // read from this same stream.
                    loadResource("/9");
                    if (sprites[43] == null)
                        sprites[43] = loadSpriteSimple(16, 65535, false, true, true);
                    sprites[25] = loadSprite(9, 255, true, true);
                    sprites[26] = loadSprite(11, 255, true, true);
                    sprites[27] = loadSpriteSimple(10, 255, false, true, true);
                    sprites[28] = loadSpriteSimple(12, 255, false, true, true);
                    sprites[44] = loadSpriteSimple(17, 1, false, false, true);
                    sprites[48] = loadSpriteSimple(21, 1, false, false, true);
                    break;

                case 3: // '\003'
                    sprites[51] = loadSpriteSimple(25, 1, false, true, true);
                    animations[51] = new Animation(sprites[51], 0, 0);
                    sprites[52] = loadSpriteSimple(22, 1, false, true, true);
                    animations[52] = new Animation(sprites[52], 0, 0);
                    break;

                case 4: // '\004'
                    // In gameMode 1 sprite 22 is loaded and sprite 21 uses the simple loader; in
                    // every other mode only sprite 21 is loaded, with the build flag set.
                    if (gameMode == 1) {
                        sprites[22] = loadSprite(6, 1, true, true);
                        sprites[21] = loadSpriteSimple(5, 1, false, true, true);
                    } else {
                        sprites[21] = loadSprite(5, 1, true, true);
                    }
                    if (gameMode != 1)
                        sprites[36] = loadSprite(27, 1, true, true);
                    else
                        sprites[38] = loadSprite(30, 1, true, true);
                    sprites[50] = loadSpriteSimple(24, 1, false, true, true);
                    break;

                case 5: // '\005'
                    sprites[35] = loadSpriteSimple(14, 255, false, true, true);
                    animations[35] = new Animation(sprites[35], 0, 0);
                    for (int j1 = 0; j1 < 3; j1++)
                        backTileSets[j1] = new Animation(sprites[35], 0, 0);

                    sprites[53] = loadSprite(26, 1, false, true);
                    animations[53] = new Animation(sprites[53], 0, 0);
                    break;

                case 6: // '\006'
                    sprites[47] = loadSpriteSimple(20, 1, false, true, true);
                    animations[47] = new Animation(sprites[47], 0, 0);
                    animations[47].setPosition(110, 60);
                    animations[47].setMap(0, 1);
                    break;

                case 7: // '\007'
                    if (gameMode != 1)
                        sprites[37] = loadSpriteSimple(28, 1, false, false, false);
                    else
                        sprites[37] = loadSpriteSimple(29, 1, false, false, false);
                    if (gameMode == 1) {
                        sprites[24] = loadSprite(8, 65535, true, true);
                        animations[24] = new Animation(sprites[24], 0, 0);
                        sprites[23] = loadSpriteSimple(7, 65535, false, true, true);
                    } else {
                        sprites[23] = loadSprite(7, 65535, true, true);
                    }
                    animations[23] = new Animation(sprites[23], 0, 0);
                    animations[23].setMap(3, 1);
                    break;

                case 8: // '\b'
                    sprites[15] = loadSprite(2, 1, true, true);
                    sprites[18] = loadSprite(4, 65535, true, true);
                    animations[18] = new Animation(sprites[18], 0, 0);
                    sprites[45] = loadSpriteSimple(19, 255, false, false, true);
                    animations[45] = new Animation(sprites[18], 0, 0);
                    releaseResources();
                    break;

                case 9: // '\t'
                    // This is the last step: it leaves loading by switching to state 10 when
                    // bonusEnabled is set, and to state 0 otherwise.
                    if (bonusEnabled) {
                        if (boardReady)
                            dirtyFlags |= 0xc;
                        pendingIntro = false;
                        changeGameState(10);
                        break;
                    }
                    changeGameState(0);
                    break;
                }
                break;

            // Unloads the gameplay assets and then restores the menu sprites 32 and 43.
            case 3: // '\003'
                switch (scrollProgress) {
                case 0: // '\0'
                    needsRedraw = true;
                    break;

                case 1: // '\001'
                    // Frees the sprites for the current gameMode together with the shared gameplay
                    // sprites, animations and the back buffer, so that memory is free before the
                    // menu assets reload.
                    if (gameMode != 1) {
                        sprites[36] = null;
                        sprites[37] = null;
                    } else {
                        sprites[38] = null;
                        sprites[37] = null;
                    }
                    sprites[43] = null;
                    sprites[15] = null;
                    sprites[18] = null;
                    sprites[45] = null;
                    sprites[21] = null;
                    if (sprites[22] != null)
                        sprites[22] = null;
                    sprites[23] = null;
                    animations[23] = null;
                    sprites[24] = null;
                    animations[24] = null;
                    sprites[25] = null;
                    sprites[27] = null;
                    animations[33] = null;
                    sprites[35] = null;
                    animations[35] = null;
                    sprites[39] = null;
                    animations[39] = null;
                    sprites[44] = null;
                    sprites[52] = null;
                    animations[52] = null;
                    sprites[51] = null;
                    animations[51] = null;
                    backBuffer2 = null;
                    backGraphics = null;
                    sprites[50] = null;
                    break;

                case 2: // '\002'
                    Animation.prepare(0);
                    Animation.prepare(1);
                    break;

                case 3: // '\003'
                    // Each resource is opened and released within this single step, unlike the
                    // phases above that spread one open resource over several steps.
                    loadStringTable(playerName, 0);
                    releaseResources();
                    loadResource("/8");
                    sprites[32] = loadSprite(3, 1, true, true);
                    releaseResources();
                    loadResource("/9");
                    if (sprites[43] == null)
                        sprites[43] = loadSprite(16, 65535, true, true);
                    releaseResources();
                    break;
                }
                break;
            }
        } catch (Exception exception1) {
            (new StringBuffer())
                    .append("Exception during loading at step ").append(
                            scrollProgress);
            exception1.printStackTrace();
        }
        // The counter advances after every call, even after an exception. For example, with
        // progressMax = 10, steps 0 to 9 run and canUpdate becomes true on the tenth call.
        if (!canUpdate)
            if (++scrollProgress >= progressMax)
                canUpdate = true;
    }

    /**
     * Passes false as the build flag to loadSpriteFull, so no palette images are built; only the
     * buffered and raw-data flags take effect.
     */
    private static AnimationData loadSpriteSimple(int index, int mask, boolean flag,
            boolean flag1, boolean flag2) {
        return loadSpriteFull(index, mask, 0, 0, false, flag1, flag2);
    }

    private static AnimationData loadSprite(int index, int mask, boolean flag1,
            boolean flag2) {
        return loadSpriteFull(index, mask, 0, 0, flag1, flag2, false);
    }

    /**
     * Reads entry index of the open resource into a new AnimationData, then builds palette images when
     * flag allows. flag is forced off for every "/9" entry and for the listed entries of "/8" and
     * "/7".
     */
    private static AnimationData loadSpriteFull(int index, int mask, int x, int y,
            boolean flag, boolean flag1, boolean flag2) {
        AnimationData s = new AnimationData();
        s.loadPng(readByteArray(index), 0);
        if (currentPath.equals("/9"))
            flag = false;
        // The buffered mode is set before images are built, so it is already in effect during that
        // step.
        if (flag2)
            s.setBuffered(true);
        if (currentPath.equals("/9")
                && (index == 10 || index == 12 || index == 7 || index == 3
                        || index == 4 || index == 9 || index == 11
                        || index == 5 || index == 6 || index == 13 || index == 0
                        || index == 2 || index == 1 || index == 16)
                || currentPath.equals("/8") && (index == 0 || index == 3)
                || currentPath.equals("/7") && index == 1)
            flag = false;
        // build images for every palette whose bit is set in the mask
        for (int i = 0; mask >> i != 0 && i < s.pageCount; i++)
            if ((mask >> i & 1) != 0)
                if (flag)
                    s.loadPage(i, 0, -1, -1);
        // Raw data is freed only when images were actually built and flag1 asks for it; otherwise
        // the raw bytes stay in the sprite.
        if (flag && flag1)
            s.releaseData();
        return s;
    }

    /**
     * The first call reads "/0" as a count followed by length-prefixed byte blocks and caches them
     * in chunks. Every call then sets up 30 sounds from "/6". All exceptions are swallowed, so a
     * failure leaves partial data without any sign.
     */
    private static void loadChunks() {
        try {
            String s = "/0";
            if (chunks == null) {
                // The current resource stream is saved and restored afterwards, so that a resource
                // opened by an earlier load step survives this read.
                InputStream inputstream = resourceStream;
                resourceStream = openResource(s);
                chunks = new byte[readByte()][];
                for (int j = 0; j < chunks.length; j++) {
                    int k = readByte();
                    chunks[j] = new byte[k];
                    readFully(chunks[j], 0, k);
                }

                try {
                    resourceStream.close();
                } catch (Exception exception) {
                }
                resourceStream = inputstream;
            }
            SoundPlayer.allocate(30);
            for (int i = 0; i < 30; i++)
                SoundPlayer.loadSound("/6", i);
        } catch (Exception exception1) {
        }
    }

    /**
     * Opening the path that is already current only updates currentPath and loadMode and keeps the
     * open stream. A new path closes the old stream and reads the header: an unsigned short, a
     * count, and then that many unsigned-short offsets.
     */
    public static void loadResource(String s) {
        currentPath = s;
        String s1 = s;
        loadMode = 1;
        String s2 = null;
        s2 = s1;
        if (currentResource == null || s2 == null
                || s2.compareTo(currentResource) != 0) {
            releaseResources();
            currentResource = s2;
            dataBuffer = null;
            loadedBytes = 0;
            resourceStream = openResource(currentResource);
            lastIndex = (short) readUnsignedShort();
            // Each value is narrowed to short, so values above 32767 are stored as negative
            // numbers.
            chunkOffsets = new short[chunkCount = (short) readUnsignedShort()];
            for (int i = 0; i < chunkCount; i++)
                chunkOffsets[i] = (short) readUnsignedShort();

            chunkIndex = 0;
            readChunkTable();
        }
    }

    /**
     * Closes the current stream. The data buffer is dropped only in loadMode 3, and loadResource
     * sets mode 1, so after a plain load the buffer is kept. System.gc only asks the VM to collect
     * memory.
     */
    public static void releaseResources() {
        closeStream();
        if (loadMode == 3)
            dataBuffer = null;
        System.gc();
    }

    /**
     * Sets the left and right soft-key hint ids used by drawHints; -1 hides a side and hintFlag is
     * stored alongside them.
     */
    private static void setHints(int param0, int param1, boolean param2) {
        lastTouchX = param0;
        lastTouchY = param1;
        hintFlag = param2;
    }

    /**
     * Draws the soft-key hints in the bottom corners. A value of -2 draws a white triangle, -8 to
     * -13 draw icon frames of sprite 29, and any other value is a string id drawn with font sprite
     * 2. Both palettes are reset after each side, so one side's blinking does not carry over to
     * the other.
     */
    private static void drawHints() {
        // Returns early until the font sprites are loaded, since load step 2 of phase 0 creates
        // sprite 8 together with sprites 2 and 9.
        if (sprites == null || sprites[8] == null)
            return;
        // While a key is set to blink, the palette changes every two ticks. For example, animTick
        // 0 and 1 give palette 0, and 2 and 3 give palette 1, which is shown as palette 3 on
        // sprite 2. flagQ and flagR are set by the left (18) and right (19) soft keys, flagS by a
        // fire key (5, 11), which keeps both hints still.
        if (!flagS)
            if (flagQ) {
                if (animTick != -1) {
                    sprites[9].setPalette(animTick / 2 % 2);
                    sprites[2].setPalette(animTick / 2 % 2 * 3);
                } else if (lastHeldKey != -1) {
                    sprites[9].setPalette(lastHeldKey / 2 % 2);
                    sprites[2].setPalette(lastHeldKey / 2 % 2 * 3);
                }
            } else {
                sprites[9].setPalette(0);
                sprites[2].setPalette(0);
            }
        if (lastTouchX != -1) {
            if (lastTouchX == -2) {
                screenGraphics.setColor(0xffffff);
                fillBottomTriangle(0, 211, 10, 211, 5, 219);
            } else if (lastTouchX == -8)
                sprites[29].paintFrame(screenGraphics, 51, 1, 211, 0);
            else if (lastTouchX == -9)
                sprites[29].paintFrame(screenGraphics, 52, 1, 211, 0);
            else if (lastTouchX == -10)
                sprites[29].paintFrame(screenGraphics, 48, 1, 211, 0);
            else if (lastTouchX == -11)
                sprites[29].paintFrame(screenGraphics, 50, 1, 211, 0);
            else if (lastTouchX == -12)
                sprites[29].paintFrame(screenGraphics, 49, 1, 211, 0);
            else if (lastTouchX == -13)
                sprites[29].paintFrame(screenGraphics, 53, 1, 211, 0);
            else {
                if (sprites[31] != null)
                    sprites[31].paintFrame(screenGraphics, 1, 1, 199, 0);
                if (sprites[2] != null) {
                    sprites[2].drawString(screenGraphics, getString(lastTouchX), 25,
                            215, 33);
                    sprites[2].setPalette(0);
                }
            }
            sprites[9].setPalette(0);
            sprites[2].setPalette(0);
        }
        if (lastTouchY != -1) {
            if (!flagS)
                if (flagR) {
                    if (animTick != -1) {
                        sprites[9].setPalette(animTick / 2 % 2);
                        sprites[2].setPalette(animTick / 2 % 2 * 3);
                    } else if (lastHeldKey != -1) {
                        sprites[9].setPalette(lastHeldKey / 2 % 2);
                        sprites[2].setPalette(lastHeldKey / 2 % 2 * 3);
                    }
                } else {
                    sprites[9].setPalette(0);
                    sprites[2].setPalette(0);
                }
            if (lastTouchY == -2) {
                screenGraphics.setColor(0xffffff);
                fillBottomTriangle(311, 211, 319, 211, 316, 219);
            } else if (lastTouchY == -8)
                sprites[29].paintFrame(screenGraphics, 51, 303, 211, 0);
            else if (lastTouchY == -9)
                sprites[29].paintFrame(screenGraphics, 52, 303, 211, 0);
            else if (lastTouchY == -10)
                sprites[29].paintFrame(screenGraphics, 48, 303, 211, 0);
            else if (lastTouchY == -11)
                sprites[29].paintFrame(screenGraphics, 50, 303, 211, 0);
            else if (lastTouchY == -12)
                sprites[29].paintFrame(screenGraphics, 49, 303, 211, 0);
            else if (lastTouchY == -13)
                sprites[29].paintFrame(screenGraphics, 53, 303, 211, 0);
            else {
                if (sprites[31] != null)
                    sprites[31].paintFrame(screenGraphics, 1, 268, 199, 0);
                if (sprites[2] != null) {
                    sprites[2].drawString(screenGraphics, getString(lastTouchY), 295,
                            215, 33);
                    sprites[2].setPalette(0);
                }
            }
            sprites[9].setPalette(0);
            sprites[2].setPalette(0);
        }
    }

    /**
     * Fills the menu list with the given items and restores its selection
     */
    private static void initMenu(int menuId, int[] items, int mode) {
	// itemCodes must have room for all the items, because they are copied into it and not assigned
	// by reference.
	itemIds = items;
	itemCount = items.length;
	for (int i = 0; i < itemCount; i++) {
	    itemCodes[i] = items[i];
	}
	int rows = 3;
	scrollOffset = 0;
	visibleRows = rows;
	// A negative menuId starts at the first entry. A saved selection at or past itemCount is reset
	// to 0.
	if ((selectedIndex = menuId < 0 ? 0 : savedSelection[menuId]) >= itemCount) {
	    selectedIndex = 0;
	}
	// Scrolls so that the selection is on the last visible row. For example, selection 5 with 3
	// rows gives scrollOffset 3, which shows entries 3 to 5.
	if (selectedIndex > visibleRows - 1) {
	    scrollOffset = selectedIndex - (visibleRows - 1);
	}
    }

    /**
     * Removes the item with the given id from the menu list
     */
    private static void addMenuItem(int idx, boolean checked) {
	boolean flag1 = false;
	// Once the matching entry is found, each later slot takes its neighbour's value, shifting the
	// list left by one. For example, removing 20 from [10,20,30,40] leaves [10,30,40] with
	// itemCount 3.
	for (int i = 0; i < itemCount; i++) {
	    if (itemCodes[i] == idx) {
		itemCodes[i] |= 0x80000000;
		flag1 = true;
	    }
	    if (flag1) {
		itemCodes[i] = itemCodes[i + 1];
	    }
	}
	if (flag1) {
	    itemCount--;
		   
	    if (selectedIndex >= itemCount) {
		selectedIndex = 0;
		scrollOffset = 0;
	    }
	    if (selectedIndex > visibleRows - 1) {
		scrollOffset = selectedIndex - (visibleRows - 1);
	    }
	}
    }

    /**
     * Replaces the menu entry 85 with another item
     */
    private static void replaceMenuItem(int oldIdx, int newIdx) {
	// Only the first entry equal to 85 is replaced; if no entry is 85 the list is unchanged.
	for (int i = 0; i < itemCount; i++) {
	    if (itemCodes[i] == 85) {
		itemCodes[i] = newIdx;
		return;
	    }
	}

    }

    /**
     * Moves the menu selection up or down on key input, skipping disabled items
     */
    private static void moveMenuItem() {
	int keyCode = -1;
	needsRedraw2 = true;

	// Key codes 1 or 8 move the selection up, and 2 or 14 move it down. Any other key only sets
	// the redraw flag.
	if ((keyCode = findJustPressed()) == 1 || keyCode == 8) {
	    logRecord(1, 11, false);
	    if (selectedIndex == -1) {
		selectedIndex = 0;
	    } else {
		// Keeps stepping past disabled entries, so at least one entry must be enabled.
		do {
		    if (--selectedIndex < scrollOffset) {
			scrollOffset--;
		    }
		    if (selectedIndex < 0) {
			selectedIndex = itemCount - 1;
			// Wrapping from the top shows the last page; for example, itemCount 5 with 3 rows
			// gives scrollOffset 2.
			scrollOffset = itemCount - visibleRows < 0 ? 0 : itemCount - visibleRows;
		    }
		} while ((itemCodes[selectedIndex] & 0x80000000) == 0x80000000);
	    }
	    needsRedraw2 = true;
	}

	if (keyCode == 2 || keyCode == 14) {
	    logRecord(1, 11, false);
	    if (selectedIndex == -1) {
		selectedIndex = 0;
	    } else {
		do {
		    if (++selectedIndex > scrollOffset + visibleRows - 1) {
			scrollOffset++;
		    }
		    // Wrapping from the bottom returns to the first entry with the window at the top.
		    if (selectedIndex == itemCount) {
			selectedIndex = 0;
			scrollOffset = 0;
		    }
		} while ((itemCodes[selectedIndex] & 0x80000000) == 0x80000000);
	    }
	    needsRedraw2 = true;
	}

    }

    /**
     * Update a fadeout/fadein
     */
    private static boolean updateFade(boolean flag) {
	// Moves the fade level by frameDelta per call, between 0 and 300. A pending actionTimer starts
	// a fade-out when no fade is running. The method returns true only on the call that completes
	// a fade.
	if (actionTimer != 0 && fadeDirection == 0) {
	    fadeDirection = -1;
	}
	if (fadeDirection > 0) {
	    startTime2 += frameDelta;
	    needsRedraw2 = true;
	    // A fade-in ends when the level passes 300 and is clamped to 300.
	    if (startTime2 > 300L) {
		startTime2 = 300L;
		fadeDirection = 0;
		return true;
	    }
	} else if (fadeDirection < 0) {
	    startTime2 -= frameDelta;
	    needsRedraw2 = true;
	    // When the fade-out reaches 0 the pending action runs. For example, with frameDelta 50 a
	    // fade from 300 takes six calls. Action 4 goes to nextScreen and action 1 goes to state 5,
	    // while actions 2 and 3 set or clear busy and start a fade back in.
	    if (startTime2 <= 0L) {
		startTime2 = 0L;
		fadeDirection = 0;
		if (actionTimer == 4) {
		    setPendingState(nextScreen);
		} else if (actionTimer == 1) {
		    setPendingState(5);
		} else if (actionTimer == 2) {
		    busy = true;
		    fadeDirection = 1;
		} else if (actionTimer == 3) {
		    busy = false;
		    fadeDirection = 1;
		}
		// The action is cleared so it runs only once per fade.
		actionTimer = 0;
		return true;
	    }
	}
	return false;
    }
/*
 * Draws the menu screens of a game canvas and sets up its message boxes, all through static state
 * shared across the class. Each draw method reads the shared menu fields (items, cursor, scroll,
 * visible rows and per-entry values), then draws rows through the sprite table into whatever
 * screenGraphics holds. The per-frame counters animTick and blinkTimer drive arrow bobbing,
 * arrow animation and highlight blinking. The methods clear or set bits in dirtyFlags so that
 * the background is redrawn only on request and a newly opened message is repainted. The two
 * message setters reset the message fields and cache the text wrapped to 180 pixels in sprite 8
 * before the box is shown.
 */

/**
 * Canvas that is also a Runnable; every field below is static, so all menus and messages draw from
 * one shared state.
 */

    /**
     * Per-frame counter; divided by 5 it times arrow bobbing and sprite animation, and taken
     * modulo 15 it picks among three arrow frames.
     */
    /**
     * While 0 to 6 the highlighted row blinks between two palettes; outside that range the
     * highlight stays steady.
     */
    private static int dialogLastCursor;
    private static boolean optionFlag;
    public static boolean dirtyFlag;
    /**
     * Menu entries: the low 28 bits hold a string-table id, bit 30 marks an entry for an icon and
     * the alternate palette, and bit 31 makes an entry that is drawn dimmed with no label text.
     */
    /**
     * Absolute position of the highlighted entry; it is compared with scrollOffset plus the row
     * number, not with the wrapped index.
     */
    /**
     * Value text for each entry, at the same position as in itemCodes; drawMainMenu fills it
     * before drawing.
     */
    private static String[] menuValues = new String[10];
    private static int[] menuIcons;
    private static int[] levelTextIds = { 48, 49, 50 };
    private static int[] modeTextIds = { 55, 56, 57, 58 };
    private static int[] nameIds = { 43, 44, 45, 46 };
    private static int[] altNameIds = { 51, 52 };
    private static int dialogScroll;
    private static boolean bitFlag;
    private static int messagePage;
    /**
     * Bit 1 requests a redraw of the main-menu background into the back buffer, and bit 2 is set
     * when a message box is opened.
     */
    /**
     * Off-screen image that holds the main-menu background, so that drawMainMenu can blit it each
     * frame instead of redrawing sprite 13.
     */
    private static int valueFormat;
    private static Animation[] ambient;
    private static String wrappedText;
    private static boolean iconDrawn;
    private static boolean messageConfirmed;
    private static boolean messageCancelled;
    private static String[] colorNames = new String[6];
    private static int[][] layoutTable;
    /**
     * Per-entry state read by drawMainMenu: 1 shows string 215 as the value, and 0 removes the
     * arrows from player entries at step 2 of modes 0 and 3.
     */
    public static int[] counters = new int[4];
    public static int difficulty2;
    /**
     * Target of every draw call here; drawMainMenu swaps it for a moment to draw into the back
     * buffer.
     */

    /**
     * Draws a plain scrolling list of up to visibleRows rows, each 37 pixels apart, with the
     * highlighted row raised on a frame of sprite 31.
     */
    private static void drawItemList(int baseY) {
        // Places the first row higher by 18 pixels for each extra visible row, so the block stays
        // near baseY; with 3 visible rows it starts 36 pixels up.
        int y = baseY - (minOf(itemCount, visibleRows) - 1) * 18;
        // scroll arrows when not all items fit
        if (itemCount > visibleRows) {
            // The up and down arrows move 0 to 2 pixels, advancing one step every 5 frames, and
            // only when more entries exist than fit.
            sprites[31].drawFrame(screenGraphics, 12, 150, 35 - animTick / 5 % 3, 0);
            sprites[31].drawFrame(screenGraphics, 13, 150, 198 + animTick / 5 % 3, 0);
        }
        for (int row = 0; row < minOf(itemCount, visibleRows); row++) {
            // With the modulo the list wraps around: at scroll 4 with 5 entries, row 1 shows entry
            // 0.
            int index = (scrollOffset + row) % itemCount;
            // Skips a row when a negative scroll gives a negative remainder.
            if (index >= 0) {
                String label;
                if (itemIds != null) {
                    // The mask drops the flag bits, leaving only the string id.
                    label = getString(itemCodes[index] & 0xfffffff);
                } else {
                    // Without a source list each row is labelled with string 0 and its 1-based
                    // number.
                    label = new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                }
                int frame;
                if (row + scrollOffset == selectedIndex) {
                    sprites[10].setPage(2);
                    // blinkTimer/2%2 swaps palettes every two ticks: timer 0 or 1 gives palette 2,
                    // 2 or 3 gives palette 1, and 6 gives palette 1.
                    if (blinkTimer >= 0 && blinkTimer <= 6) {
                        sprites[10].setPage(2 - blinkTimer / 2 % 2);
                    } else {
                        sprites[10].setPage(1);
                    }
                    frame = 0;
                    sprites[31].drawFrame(screenGraphics, 11, 60, y - 23, 0);
                } else {
                    frame = 2;
                    sprites[10].setPage(2);
                }
                // Selected rows use frame 0 of sprite 43's palette and other rows use frame 2.
                sprites[43].setPage(frame);
                sprites[43].drawFrame(screenGraphics, 5, 67, y - 20, 0);
                sprites[10].drawString(screenGraphics, label, 160, y - 5, 3);
            }
            y += 37;
        }
        // Clears the background-redraw request after the list is drawn.
        dirtyFlags &= ~1;
    }

    /**
     * Draws a detail list with rows 31 pixels apart, centred on y 135, with a coloured badge per
     * entry and a special layout for the entry labelled with string 98.
     */
    private static void drawDetailList(int baseY) {
        sprites[8].setLineSpacing(0);
        // Each extra visible row lifts the start by 15 pixels; with 4 visible rows the first row
        // sits at y 90.
        int y = 135 - (minOf(itemCount, visibleRows) - 1) * 15;
        if (itemCount > visibleRows) {
            sprites[31].drawFrame(screenGraphics, 12, 140, 78 - animTick / 5 % 3, 0);
            sprites[31].drawFrame(screenGraphics, 13, 140, 200 + animTick / 5 % 3, 0);
        }
        for (int row = 0; row < minOf(itemCount, visibleRows); row++) {
            int index = (scrollOffset + row) % itemCount;
            if (index >= 0) {
                String label;
                if (itemIds != null) {
                    label = getString(itemCodes[index] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                }
                if (row + scrollOffset == selectedIndex) {
                    // Entries flagged with bit 30, or with string id 233, use palette 1 on sprite
                    // 8; all others use palette 0.
                    if ((itemCodes[index] & 0x40000000) != 1073741824 && (itemCodes[index] & 0xfffffff) != 233) {
                        sprites[8].setPage(0);
                    } else {
                        sprites[8].setPage(1);
                    }
                    if (blinkTimer >= 0 && blinkTimer <= 6) {
                        // During the blink window the palette alternates each tick between 0 and
                        // 1, overriding the choice above.
                        sprites[8].setPage(blinkTimer % 2);
                    }
                    // The string-98 row gets its own decorations and a percentage from
                    // computeBonus drawn at the right.
                    if (label.compareTo(getString(98)) == 0) {
                        sprites[31].drawFrame(screenGraphics, 4, 27, y - 10, 0);
                        sprites[31].drawFrame(screenGraphics, 7, 35, y - 10, 0);
                        sprites[31].drawFrame(screenGraphics, 5, 40, y + 3, 0);
                    } else {
                        // The badge colour cycles through palettes 7 to 10 with the entry index;
                        // index 5 gives (5-1)%4+7 = 11%... that is palette 7, with badge frame 0.
                        sprites[43].setPage((index - 1) % 4 + 7);
                        sprites[31].drawFrame(screenGraphics, 3, 57, y - 3, 0);
                        sprites[31].drawFrame(screenGraphics, 8, 65, y, 0);
                        sprites[43].drawFrame(screenGraphics, (index - 1) % 4, 65, y, 0);
                        sprites[31].drawFrame(screenGraphics, 2, 67, y + 6, 0);
                    }
                    if (label == getString(98)) {
                        // Animated pointer of five frames, one step every 5 frames, placed further
                        // left on the string-98 row.
                        sprites[42].drawFrameFlipped(screenGraphics, 0, animTick / 5 % 5, 25, y + 4, 0);
                    } else {
                        sprites[42].drawFrameFlipped(screenGraphics, 0, animTick / 5 % 5, 45, y + 4, 0);
                    }
                    if (label == getString(98)) {
                        sprites[8].drawString(screenGraphics, label, 85, y - 3 + 10, 4);
                        sprites[8].drawString(screenGraphics,
                                new StringBuffer().append("").append(computeBonus()).append("%").toString(), 190,
                                y - 3 + 10, 4);
                    } else {
                        sprites[8].drawString(screenGraphics, label, 105, y + 10, 4);
                    }
                } else {
                    // Rows that are not highlighted use the same palette rule but no blinking, and
                    // are drawn 10 pixels further right.
                    sprites[8].setPage(0);
                    if ((itemCodes[index] & 0x40000000) == 1073741824 || (itemCodes[index] & 0xfffffff) == 233) {
                        sprites[8].setPage(1);
                    }
                    if (label.compareTo(getString(98)) == 0) {
                        sprites[31].drawFrame(screenGraphics, 7, 45, y - 10, 0);
                    } else {
                        sprites[43].setPage((index - 1) % 4 + 7);
                        sprites[31].drawFrame(screenGraphics, 8, 75, y, 0);
                        sprites[43].drawFrame(screenGraphics, (index - 1) % 4, 75, y, 0);
                    }
                    if (label == getString(98)) {
                        sprites[8].drawString(screenGraphics, label, 95, y - 3 + 10, 4);
                        sprites[8].drawString(screenGraphics,
                                new StringBuffer().append("").append(computeBonus()).append("%").toString(), 200,
                                y - 3 + 10, 4);
                    } else {
                        sprites[8].drawString(screenGraphics, label, 115, y + 10, 4);
                    }
                }
                // Bit-30 entries also get an icon at the left edge; the call's result is stored in
                // iconDrawn.
                if ((itemCodes[index] & 0x40000000) == 1073741824) {
                    iconDrawn = ImageUtil.drawIcon(screenGraphics, images[1], 1, y + 4, 20);
                }
                if (label == getString(98)) {
                    // The string-98 row takes 5 extra pixels, which pushes the rows after it down.
                    y += 5;
                }
            }
            y += 31;
        }
    }

    /**
     * Draws the main options menu: it first rebuilds each entry's value text from the current game
     * settings, then draws the background, the rows and their labels, and the left and right
     * arrows on entries that can be changed.
     */
    private static void drawMainMenu(int baseY) {
        // refresh the value column of each entry
        for (int i = 0; i < itemCodes.length - 1; i++) {
            // Ids are compared with the whole element, so an entry carrying flag bits never
            // matches these value cases.
            if (itemCodes[i] == 54) {
                menuValues[i] = getString(modeTextIds[gameMode]);
            }
            if (itemCodes[i] == 101) {
                if (gameMode == 1) {
                    // In mode 1 the slot text comes from the alternate table offset by 4, so
                    // activeColor must be at least 4 there.
                    menuValues[i] = getString(altNameIds[activeColor - 4]);
                } else if (gameMode == 2) {
                    // Mode 2 shows a pair of slots: slot 1 is paired with (1+2)%4 = 3, and slot 3
                    // with 1.
                    menuValues[i] = new StringBuffer().append(getString(nameIds[activeColor])).append(" ")
                            .append(getString(nameIds[(activeColor + 2) % 4])).toString();
                } else {
                    menuValues[i] = getString(nameIds[activeColor]);
                }
            }
            if (itemCodes[i] == 47) {
                menuValues[i] = getString(levelTextIds[difficulty]);
            }
            if (itemCodes[i] == 102) {
                // A setting value of 70 shows string 68; any other value shows the number and the
                // unit string 217, such as "30 " followed by that unit.
                if (timeLimit == 70) {
                    menuValues[i] = getString(68);
                } else {
                    menuValues[i] = new StringBuffer().append("").append(timeLimit).append(" ")
                            .append(getString(217)).toString();
                }
            }
            if (itemCodes[i] == 100 || itemCodes[i] == 4) {
                menuValues[i] = "";
            }
            if (itemCodes[i] == 72) {
                menuValues[i] = formatNumber(difficulty2, valueFormat);
            }
            if (itemCodes[i] == 61 || itemCodes[i] == 64 || itemCodes[i] == 63 || itemCodes[i] == 62) {
                // A player entry in state 1 shows string 215; otherwise mode 2 reuses the first
                // two labels by parity and the other modes index colorNames by position.
                if (counters[i] == 1) {
                    menuValues[i] = getString(215);
                } else if (gameMode == 2) {
                    menuValues[i] = colorNames[i % 2];
                } else {
                    menuValues[i] = colorNames[i];
                }
            }
            if (itemCodes[i] == 65) {
                menuValues[i] = colorNames[4];
            }
            if (itemCodes[i] == 66) {
                menuValues[i] = colorNames[5];
            }
            // A bare bit-31 entry with no string id shows an underscore.
            if (itemCodes[i] == Integer.MIN_VALUE) {
                menuValues[i] = "_";
            }
        }
        // Shifts the block up by 18 pixels per extra row and 26 more; 4 visible rows give
        // 170-54-26 = 90.
        int y = 170 - (minOf(itemCount, visibleRows) - 1) * 18 - 26;
        // redraw the background into the back buffer when requested
        if ((dirtyFlags & 1) != 0) {
            // drawFrame draws into screenGraphics, so it is pointed at the back buffer and then
            // restored, or else every later draw this frame would go off screen.
            Graphics savedGraphics = screenGraphics;
            setGraphics(backBuffer);
            sprites[13].drawFrame(screenGraphics, 0, 0, 0, 0);
            setGraphics(savedGraphics);
            dirtyFlags &= ~1;
        }
        // Blits the cached background every frame, whether or not it was rebuilt.
        screenGraphics.drawImage(background, 0, 0, 0);
        sprites[30].drawFrame(screenGraphics, 10, 45, 53, 0);
        if (itemCount > visibleRows) {
            sprites[31].drawFrame(screenGraphics, 12, 140, 33 - animTick / 5 % 3, 0);
            sprites[31].drawFrame(screenGraphics, 13, 140, 198 + animTick / 5 % 3, 0);
        }
        sprites[31].drawFrame(screenGraphics, 0, 0, 0, 0);
        sprites[31].drawFrame(screenGraphics, 9, 260, 0, 0);
        for (int row = 0; row < minOf(itemCount, visibleRows); row++) {
            int index = (scrollOffset + row) % itemCount;
            if (index >= 0) {
                String label;
                if (itemIds != null) {
                    label = getString(itemCodes[index] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                }
                // Bit-31 entries are dimmed and never highlighted, even under the cursor.
                if ((itemCodes[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[10].setPage(2);
                } else if (row + scrollOffset == selectedIndex) {
                    sprites[10].setPage(1);
                    sprites[9].setPage(0);
                    int frame;
                    if (label != getString(100)) {
                        if (label != getString(4)) {
                            // While in a game, entry 47 is locked (palette 4) unless the mode is 0
                            // or 3 and difficulty2 is below 4; setHints then changes the on-screen
                            // hints.
                            if (label == getString(47) && autoPlay) {
                                if (gameMode != 0 && gameMode != 3 || difficulty2 >= 4) {
                                    frame = 4;
                                    setHints(-1, 2, false);
                                } else {
                                    frame = 0;
                                }
                            } else if (label == getString(72)) {
                                // Entry 72 is locked in modes 1 and 2.
                                if (gameMode != 1 && gameMode != 2) {
                                    frame = 0;
                                } else {
                                    frame = 4;
                                }
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 0;
                        }
                    } else {
                        frame = 0;
                    }
                    sprites[31].drawFrame(screenGraphics, 11, 60, y - 37, 0);
                    sprites[43].setPage(frame);
                    sprites[43].drawFrame(screenGraphics, 5, 67, y - 37 + 2, 0);
                    sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                    if (label != getString(100)) {
                        if (label != getString(4)) {
                            if (label == getString(47)) {
                                // Arrows appear on entry 47 only outside a game in modes 0 to 3,
                                // or inside a game in modes 0 or 3 before step 4; otherwise only
                                // the overlay frame is drawn.
                                if ((gameMode != 0 && gameMode != 3 || difficulty2 >= 4 || !autoPlay)
                                        && (gameMode != 0 && gameMode != 2 && gameMode != 3 && gameMode != 1 || autoPlay)) {
                                    sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                                } else {
                                    sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                                    sprites[29].drawFrameFlipped(screenGraphics, 0,
                                            animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 245,
                                            y - 20 - 37 + 31, 0);
                                    sprites[29].drawFrameFlipped(screenGraphics, 1,
                                            animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 175,
                                            y - 20 - 37 + 31, 0);
                                }
                            } else if (label == getString(72)) {
                                sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                                if (gameMode != 1 && gameMode != 2) {
                                    sprites[29].drawFrameFlipped(screenGraphics, 0,
                                            animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 245,
                                            y - 20 - 37 + 31, 0);
                                    sprites[29].drawFrameFlipped(screenGraphics, 1,
                                            animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 175,
                                            y - 20 - 37 + 31, 0);
                                } else {
                                    // In modes 1 and 2 entry 72 gets no arrows, only changed
                                    // hints.
                                    setHints(-1, 2, false);
                                }
                            } else {
                                // left/right arrows for entries whose value can be changed
                                arrows: {
                                    // Entries 65 and 66 never get arrows; in mode 2 only entries
                                    // 101, 54 and 102 do.
                                    if (label != getString(65)) {
                                        if (label != getString(66)) {
                                            if (gameMode == 2) {
                                                if (label != getString(101)) {
                                                    if (label != getString(54)) {
                                                        if (label != getString(102)) {
                                                            break arrows;
                                                        }
                                                    }
                                                }
                                            }
                                            // At step 2 of modes 3 and 0, player entries whose
                                            // counters value is 0 get no arrows.
                                            if (gameMode == 3 && difficulty2 == 2 && counters[index] == 0) {
                                                if (label == getString(61)) {
                                                    break arrows;
                                                }
                                                if (label == getString(62)) {
                                                    break arrows;
                                                }
                                                if (label == getString(63)) {
                                                    break arrows;
                                                }
                                                if (label == getString(64)) {
                                                    break arrows;
                                                }
                                            }
                                            if (gameMode == 0 && difficulty2 == 2 && counters[index] == 0) {
                                                if (label == getString(61)) {
                                                    break arrows;
                                                }
                                                if (label == getString(62)) {
                                                    break arrows;
                                                }
                                                if (label == getString(63)) {
                                                    break arrows;
                                                }
                                                if (label == getString(64)) {
                                                    break arrows;
                                                }
                                            }
                                            sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                                            sprites[29].drawFrameFlipped(screenGraphics, 0,
                                                    animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 245,
                                                    y - 20 - 37 + 31, 0);
                                            sprites[29].drawFrameFlipped(screenGraphics, 1,
                                                    animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 175,
                                                    y - 20 - 37 + 31, 0);
                                        }
                                    }
                                }
                                // The setting entry also shows a timer bar, placed under the row
                                // in a game and at a fixed y of 150 otherwise.
                                if (label == getString(102)) {
                                    if (autoPlay) {
                                        drawTimerBar(y - 32);
                                    } else {
                                        drawTimerBar(150);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    sprites[10].setPage(2);
                    sprites[9].setPage(1);
                    int frame;
                    // Unselected rows use palette 3 for entries 100 and 4, palette 4 for locked
                    // entries and palette 2 for the rest.
                    if (label != getString(100)) {
                        if (label != getString(4)) {
                            if (label == getString(47) && autoPlay) {
                                if (gameMode != 0 && gameMode != 3 || difficulty2 >= 4) {
                                    frame = 4;
                                } else {
                                    frame = 2;
                                }
                            } else if (label == getString(72)) {
                                if (gameMode != 1 && gameMode != 2) {
                                    frame = 2;
                                } else {
                                    frame = 4;
                                }
                            } else {
                                frame = 2;
                            }
                        } else {
                            frame = 3;
                        }
                    } else {
                        frame = 3;
                    }
                    sprites[43].setPage(frame);
                    sprites[43].drawFrame(screenGraphics, 5, 67, y - 37 + 2, 0);
                    // The overlay frame 8 is left off entries 100 and 4 unless they are drawn
                    // locked.
                    if (sprites[43].getPage() != 4) {
                        if (label != getString(100)) {
                            if (label != getString(4)) {
                                sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                            }
                        }
                    } else {
                        sprites[43].drawFrame(screenGraphics, 8, 67, y - 37 + 2, 0);
                    }
                }
                // player captions above the player entries
                playerCaptions: {
                    // In mode 3 a caption of string 210 with a player number is drawn 14 pixels
                    // above the row: 1 over entries 61 and 63, and 2 over 64 and 62.
                    if (gameMode == 3) {
                        int captionY = y - 2 - 12;
                        firstPlayer: {
                            if (label != getString(61)) {
                                if (label != getString(63)) {
                                    break firstPlayer;
                                }
                            }
                            sprites[9].drawString(screenGraphics,
                                    new StringBuffer().append(getString(210)).append(" 1").toString(), 70, captionY, 4);
                        }
                        if (label != getString(64)) {
                            if (label != getString(62)) {
                                break playerCaptions;
                            }
                        }
                        sprites[9].drawString(screenGraphics,
                                new StringBuffer().append(getString(210)).append(" 2").toString(), 70, captionY, 4);
                    }
                }
                if (label != getString(100)) {
                    if (label != getString(4)) {
                        if ((itemCodes[index] & 0x80000000) != Integer.MIN_VALUE) {
                            if (gameMode == 3) {
                                // Player entries in mode 3 raise their label 5 pixels to make room
                                // for the caption.
                                if (label != getString(61)) {
                                    if (label != getString(62)) {
                                        if (label != getString(63)) {
                                            if (label != getString(64)) {
                                                sprites[10].drawString(screenGraphics, label, 70, y - 20, 6);
                                            } else {
                                                sprites[10].drawString(screenGraphics, label, 70, y - 25, 6);
                                            }
                                        } else {
                                            sprites[10].drawString(screenGraphics, label, 70, y - 25, 6);
                                        }
                                    } else {
                                        sprites[10].drawString(screenGraphics, label, 70, y - 25, 6);
                                    }
                                } else {
                                    sprites[10].drawString(screenGraphics, label, 70, y - 25, 6);
                                }
                            } else {
                                sprites[10].drawString(screenGraphics, label, 70, y - 20, 6);
                            }
                            // The value is looked up by absolute position, wrapped to width 30 and
                            // drawn centred at x 213.
                            wrappedText = sprites[2].wrapString(menuValues[row + scrollOffset], 30);
                            sprites[2].drawMultiline(screenGraphics, wrappedText, 213, y - 20 - 2, 3);
                        }
                    } else {
                        // Entries 100 and 4 are centred action labels with no value column.
                        sprites[10].drawString(screenGraphics, label, 160, y - 20, 3);
                    }
                } else {
                    sprites[10].drawString(screenGraphics, label, 160, y - 20, 3);
                }
            }
            y += 37;
        }
    }

    /**
     * Opens a message of type 0 from a literal string; currentCode -1 marks the text as not
     * coming from the string table.
     */
    private static void setTitleScreen(String msg) {
        alCount = 0;
        dirtyFlags |= 2;
        currentCode = -1;
        helpText = msg;
        // The text is wrapped to 180 pixels and measured with sprite 8 before the box is drawn.
        currentText = sprites[8].wrapString(helpText, 180);
        sprites[8].measureText(currentText);
        // The height of the wrapped text, by which drawMenu sizes the panel.
        dialogTextHeight = AnimationData.getTextHeight();
        // Clears any earlier confirm or cancel so the new message begins unanswered.
        messageConfirmed = false;
        messageCancelled = false;
        needsRedraw2 = true;
    }

    /**
     * Opens a message of type 1 from string-table entry menuID, with no dialog choice selected,
     * scrolled to its start.
     */
    private static void initScreen(int menuID, int autoNext, boolean skipParentScreen) {
        alCount = 1;
        // A value of -1 means no dialog option is highlighted yet.
        dialogScroll = -1;
        dialogLastCursor = -1;
        // Stored for the code that closes this message.
        bitFlag = skipParentScreen;
        currentCode = menuID;
        helpText = getString(menuID);
        // Resets scroll and page so a reopened message starts from its first page.
        anCode = 0;
        messagePage = 0;
        currentText = sprites[8].wrapString(helpText, 180);
        sprites[8].measureText(currentText);
        // Unlike setTitleScreen, this leaves messageConfirmed and messageCancelled at their
        // current values.
        dialogTextHeight = AnimationData.getTextHeight();
        needsRedraw2 = true;
        dirtyFlags |= 2;
    }
/*
 * Runs dialogs, game setup, saved settings, sound and vibration for the game from static state
 * shared by all its methods. drawMenu draws either a plain message panel (alCount 0) or a
 * two-choice prompt with a blinking highlight (alCount 1). startNewGame builds the players
 * first and then calls resetGameState, which picks the starting player and hands it to
 * selectLevel, and selectLevel decides which state the game enters. saveSettings, loadSettings and
 * resetSettings all use the same 94-byte record layout under one record name. Sound calls do
 * nothing unless gameOver2 is set, and vibration depends on hasSaveB and a time window.
 */


    private static int frameTick;
    private static int bidLevel;
    private static int menuIndex;
    private static int animStep3;
    private static int animFrame;
    private static boolean boardDrawn;
    private static boolean isLoaded;
    private static int bestScore2;
    private static int dropCounter;
    private static boolean isSaving;
    private static int[] defaultSettings = { 0 };
    private static boolean choiceLocked;
    /**
     * Bit value 2 marks that the dialog panel must be drawn again; drawMenu clears the bit once it
     * has drawn the panel.
     */
    public static int currentPlayer;
    private static int activeCard;
    private static boolean isMusicEnabled;
    private static boolean inputBlocked;
    private static boolean gameOver;
    private static int ammoMax;
    private static int fireRate;
    private static int accumulatedScore;
    private static int lastScore;
    private static byte[] achievedFlags = new byte[64];
    private static byte[] bonusMask = { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int bufferPos;
    private static byte streak;
    private static boolean hasBonus;
    private static int savedLines;
    private static int savedMoves;
    private static int savedPieces;
    private static int clearedMask;
    private static int actionPoints;
    private static int clearedStageMask;
    private static int lastStage;
    private static boolean freshStart;
    private static int bonusCounter;
    private static int baseSeat;
    private static int[] cardImageIndex = new int[4];
    private static int[] bestScores = new int[30];
    private static long currentTime;
    private static Display display;
    /**
     * Frames each key slot has been down in this frame's snapshot, read by isKeyStepSlow,
     * isKeyStepping, isKeyStepFast and isKeyHeldLong.
     */
    private static byte[] keyState;
    /**
     * vibrate uses this as the earliest currentTime at which it may vibrate again.
     */
    private static long lastFrameNanos;


    /**
     * The panel height is the text height plus 32, centred on y 110; alCount 1 adds 68 for the
     * two choice rows. For example, a dialogTextHeight of 40 gives a plain panel 72 high whose top
     * is at 74, and a prompt 140 high whose top is at 40.
     */
    private static void drawMenu() {
        sprites[8].setPalette(0);
        setClip(0, 0, 320, 220);
        int d5 = dialogTextHeight + 32;
        backBuffer.setClip(0, 0, 320, 220);
        if (alCount == 0) {
            if ((dirtyFlags & 2) != 0) {
                Graphics g = screenGraphics;
                // screenGraphics is kept in g and passed back to setGraphics afterwards, so the
                // drawing goes to backBuffer only while the panel is built; the drawImage below
                // then goes to the first target.
                setGraphics(backBuffer);
                sprites[13].drawFrame(screenGraphics, 0, 0, 0, 0);
                screenGraphics.setColor(0);
                fillPanel(screenGraphics, 50, 110 - (d5 >> 1), 220, d5);
                screenGraphics.setColor(-1);
                drawRectCurrent(50, 110 - (d5 >> 1), 220, d5);
                sprites[8].setLineSpacing(3);
                sprites[8].drawMultiline(screenGraphics, currentText, 160, 110, 3);
                sprites[8].computeLineSpacing();
                dirtyFlags &= ~2;
                setGraphics(g);
            }
            screenGraphics.drawImage(background, 0, 0, 0);
            return;
        }
        if (alCount == 1) {
            d5 += 68;
            if ((sprites[13] != null) && (sprites[30] != null)) {
                // The artwork goes into backBuffer only while dirty; every call copies background
                // to the screen and draws the text and choices over it.
                if ((dirtyFlags & 2) != 0) {
                    sprites[13].drawFrame(backBuffer, 0, 0, 0, 0);
                    sprites[30].drawFrame(backBuffer, 0, 55, 50, 0);
                    dirtyFlags &= ~2;
                }
                screenGraphics.drawImage(background, 0, 0, 0);
            } else {
                screenGraphics.setColor(0);
                fillPanel(screenGraphics, 50, 110 - (d5 >> 1), 220, d5);
                screenGraphics.setColor(-1);
                drawRectCurrent(50, 110 - (d5 >> 1), 220, d5);
            }

            // This is the centre of the text block, 16 pixels below the panel top plus half the
            // text height. The value then moves down past the text to the first choice row, and
            // the second row is 18 pixels below it.
            int d2 = 110 - (d5 >> 1) + 16 + (dialogTextHeight >> 1);
            sprites[8].setLineSpacing(3);
            sprites[8].setPalette(0);
            sprites[8].drawMultiline(screenGraphics, currentText, 160, d2 + 10, 3);
            sprites[8].computeLineSpacing();
            d2 += (dialogTextHeight >> 1) + 16 + 18;
            screenGraphics.setColor(-1);
            sprites[8].measureText(getString(6));
            // The height of choice string 6 sets the height of the highlight bar.
            int d7 = AnimationData.getTextHeight();
            // Highlight bar behind the selected choice
            if (anCode != 2) {
                // Selection 1 puts the bar on the first row, selection 0 puts it 18 pixels lower
                // on the second row, and selection 2 draws no bar.
                if (sprites[30] != null) {
                    sprites[30].drawFrame(screenGraphics, 12, 80, d2 - (d7 >> 1) + (anCode == 1 ? 0 : 18) + 2, 0);
                } else {
                    screenGraphics.setColor(2236962);
                    fillRectCurrent(51, d2 - (d7 >> 1) + (anCode == 1 ? 0 : 18), 219, d7);
                }
            }
            d2 += 10;
            // While blinkTimer is between 0 and 6, the selected choice switches palette every two
            // ticks: ticks 0 to 6 give palettes 0,0,1,1,0,0,1. The other choice stays on palette
            // 0.
            if ((blinkTimer >= 0) && (blinkTimer <= 6)) {
                sprites[8].setPalette((blinkTimer / 2) % 2);
                if (anCode == 1) {
                    sprites[8].drawString(screenGraphics, getString(6), 160, d2, 3);
                    d2 += 18;
                    sprites[8].setPalette(0);
                    sprites[8].drawString(screenGraphics, getString(7), 160, d2, 3);
                } else if (anCode == 0) {
                    d2 += 18;
                    sprites[8].drawString(screenGraphics, getString(7), 160, d2, 3);
                    d2 -= 18;
                    sprites[8].setPalette(0);
                    sprites[8].drawString(screenGraphics, getString(6), 160, d2, 3);
                }
            } else {
                // Outside the blink window, the selected choice is drawn steadily in palette 1.
                sprites[8].setPage(anCode == 1 ? 1 : 0);
                sprites[8].drawString(screenGraphics, getString(6), 160, d2, 3);
                d2 += 18;
                sprites[8].setPage(anCode == 0 ? 1 : 0);
                sprites[8].drawString(screenGraphics, getString(7), 160, d2, 3);
            }
            screenGraphics.setColor(-1);
        }
    }


    /**
     * Hint settings are changed only for one draw: the dialog hints are drawn and then the earlier
     * touch and hint values are put back.
     */
    private static void resetMenuState() {
        int temp4 = lastTouchX;
        int temp5 = lastTouchY;
        boolean temp3 = hintFlag;

        if (alCount == 1) {
            if (bitFlag) {
                // Only a two-choice prompt with bitFlag set passes 2 as the second hint value;
                // every other case passes -1.
                setHints(1, 2, true);
            } else {
                setHints(1, -1, true);
            }
        } else {
            setHints(1, -1, true);
        }

        drawHints();
        setHints(temp4, temp5, temp3);
    }


    /**
     * Both branches reset the player's turn. A special tile sets needsRedraw and goes to state 1,
     * and any other tile goes to state 3. The board is reset after the state changes.
     */
    private static void selectLevel(int level) {
        if (autoPlay) {
            choiceLocked = false;
        }
        currentPlayer = level;
        isMusicEnabled = true;
        if (players[currentPlayer].isSpecialTile(gameMode)) {
            players[currentPlayer].resetTurn();
            needsRedraw = true;
            changeGameState(1);
        } else {
            players[currentPlayer].resetTurn();
            changeGameState(3);
        }
        players[currentPlayer].board.reset();
    }

    /**
     * The players must exist before resetGameState runs, because it loops over them and indexes
     * into them.
     */
    private void startNewGame() {
        players = Player2.createPlayers(activeColor, gameMode, null);
        resetGameState();
        // State 10 is entered only when the bonus is on and the intro has not been skipped;
        // otherwise the game goes to state 0. Pending state 16 is queued in both cases.
        if (bonusEnabled && !skipIntro) {
            changeGameState(10);
        } else {
            changeGameState(0);
        }
        setPendingState(16);
        needsRedraw2 = false;
    }

    private void resetGameState() {
        gameOver = false;
        stopTimer();
        freshStart = true;
        bidLevel = 0;
        boardDrawn = false;
        inputBlocked = false;
        animations[23].setMap(3, 1);
        clearFlags();
        animStep3 = 0;
        menuIndex = 0;
        bombCount = 0;
        bestScore2 = 0;
        clearPending();
        // The last player with the matching seat becomes current: seat 5 in mode 1, seat 0 in
        // other modes. If no seat matches, activeCard keeps its earlier value.
        for (int i = 0; i < players.length; i++) {
            if (gameMode == 1) {
                if (players[i].seat == 5) {
                    currentPlayer = activeCard = i;
                }
            } else {
                if (players[i].seat == 0) {
                    currentPlayer = activeCard = i;
                }
            }
        }
        selectLevel(activeCard);
        // AnimationData 27 takes player 0's seat as its palette, but mode 1 always replaces it with
        // palette 5.
        sprites[27].setPalette(players[0].seat);
        if (gameMode == 1) {
            sprites[27].setPalette(5);
        }
        players[currentPlayer].cursor = 0;
        if (confirmedAction) {
            bonusCounter = 0;
        }
        animTick = 0;
        // The map is set to -1 and then to 0, in that order.
        animations[47].setMap(-1, 1);
        animations[47].setMap(0, 1);
    }

    private static String getText(int i) {
        return getString(i);
    }

    /**
     * Integer.MIN_VALUE comes back unchanged and negative, because negating it overflows.
     */
    static final int absValue(int value) {
        return value < 0 ? -value : value;
    }

    private static int minOf(int a, int b) {
        return a < b ? a : b;
    }

    private static boolean isBlinkOn() {
        // Tests bit 9 of the clock, so the result flips every 512 ms.
        return (System.currentTimeMillis() & 0x200L) != 0L;
    }

    private static boolean isKeyStepSlow(int index) {
        // True on the frame the key goes down, then on every frame once it has been held 10 frames;
        // isKeyStepping waits 5 frames and isKeyStepFast 2.
        return keyState[index] == 1 || keyState[index] >= 10;
    }

    private static boolean isKeyStepFast(int index) {
        return keyState[index] == 1 || keyState[index] >= 2;
    }

    private static boolean isKeyStepping(int index) {
        return keyState[index] == 1 || keyState[index] >= 5;
    }

    private static boolean isKeyHeldLong(int index) {
        // Unlike the step checks, the frame the key goes down does not count.
        return keyState[index] >= 2;
    }

    // Writes the 94-byte settings record; byte 0 is the format version
    private static void saveSettings() {
        byte[] data = new byte[94];
        data[0] = 1;
        data[1] = (byte) primarySetting;
        data[3] = 0;
        data[4] = (byte) (hasSaveB ? 1 : 0);
        data[5] = (byte) (debugMode ? 1 : 0);

        // Each character is stored as its low byte from offset 7; loadSettings reads back six
        // bytes and skips zeros.
        for (int i = 0; i < colorName.length(); i++) {
            data[i + 7] = (byte) colorName.charAt(i);
        }

        data[13] = (byte) fireRate;
        // ammoMax is kept as 16 bits, low byte first.
        data[14] = (byte) ammoMax;
        data[15] = (byte) (ammoMax >> 8);

        for (int i = 0; i < 4; i++) {
            // Ints are written low byte first: 0x01020304 becomes 04 03 02 01.
            data[i + 16] = (byte) (accumulatedScore >> i * 8);
            data[i + 20] = (byte) (lastScore >> i * 8);
            data[i + 32] = (byte) (bufferPos >> i * 8);
            data[i + 38] = (byte) (savedLines >> i * 8);
            data[i + 42] = (byte) (savedMoves >> i * 8);
            data[i + 46] = (byte) (savedPieces >> i * 8);
            data[i + 57] = (byte) (clearedStageMask >> i * 8);
        }

        // Flag arrays are packed one bit per entry
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Entry i*8+j becomes bit j of byte 24+i, so the 64 achievedFlags fill bytes 24 to
                // 31. Every entry must be 0 or 1, or it will spill into other bits.
                data[i + 24] |= (byte) (achievedFlags[i * 8 + j] << j);
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                data[i + 50] |= (byte) (bonusMask[i * 8 + j] << j);
            }
        }

        data[36] = streak;
        data[37] = (byte) (hasBonus ? 1 : 0);
        data[54] = (byte) (boardReady ? 1 : 0);
        data[55] = (byte) clearedMask;
        data[56] = (byte) actionPoints;
        data[61] = (byte) lastStage;
        data[62] = (byte) (hintShown ? 1 : 0);
        data[63] = (byte) baseSeat;

        for (int i = 0; i < 30; i++) {
            // Only the low 8 bits of each best score are kept.
            data[i + 64] = (byte) bestScores[i];
        }

        writeRecord("GloftBlokus", data);
    }

    private static void loadSettings() {
        String f = "GloftBlokus";
        byte[] data;

        // If the record is missing, shorter than 94 bytes or not version 1, the default record of
        // resetSettings is written and read back.
        if (((data = readRecord(f)) != null) && (data.length >= 94) && (data[0] == 1)) {
            primarySetting = data[1];
            hasSaveB = data[4] == 1;
            debugMode = data[5] == 1;
            colorName = "";
            for (int i = 0; i < 6; i++) {
                if (data[i + 7] != 0) {
                    colorName = new StringBuffer().append(colorName).append((char) data[i + 7]).toString();
                }
            }

            // Single-byte fields such as fireRate, streak, clearedMask, actionPoints,
            // lastStage and baseSeat keep their sign when read, so a stored 0xFF reads back as
            // -1.
            fireRate = data[13];
            ammoMax = data[14] & 0xff | (data[15] & 0xff) << 8;
            // The & 0xff masks stop sign extension from filling the upper bits when the low bytes
            // are joined.
            accumulatedScore = data[16] & 0xff | (data[17] & 0xff) << 8 | (data[18] & 0xff) << 16 | (data[19] & 0xff) << 24;
            lastScore = data[20] & 0xff | (data[21] & 0xff) << 8 | (data[22] & 0xff) << 16 | (data[23] & 0xff) << 24;

            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    achievedFlags[(i << 3) + j] = (byte) (data[i + 24] >>> j & 1);
                }
            }

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    bonusMask[(i << 3) + j] = (byte) (data[i + 50] >>> j & 1);
                }
            }

            bufferPos = data[32] & 0xff | (data[33] & 0xff) << 8 | (data[34] & 0xff) << 16 | (data[35] & 0xff) << 24;
            streak = data[36];
            hasBonus = data[37] == 1;
            savedLines = data[38] & 0xff | (data[39] & 0xff) << 8 | (data[40] & 0xff) << 16 | (data[41] & 0xff) << 24;
            savedMoves = data[42] & 0xff | (data[43] & 0xff) << 8 | (data[44] & 0xff) << 16 | (data[45] & 0xff) << 24;
            savedPieces = data[46] & 0xff | (data[47] & 0xff) << 8 | (data[48] & 0xff) << 16 | (data[49] & 0xff) << 24;
            boardReady = data[54] == 1;
            clearedMask = data[55] & 0xff;
            actionPoints = data[56];
            lastStage = data[61];
            clearedStageMask = data[57] & 0xff | (data[58] & 0xff) << 8 | (data[59] & 0xff) << 16 | (data[60] & 0xff) << 24;
            hintShown = data[62] == 1;
            baseSeat = data[63];

            for (int i = 0; i < 30; i++) {
                bestScores[i] = data[i + 64];
                // Adding 256 turns a signed byte back into 0 to 255; for example, 200 is stored as
                // -56 and read back as 200.
                if (bestScores[i] < 0) {
                    bestScores[i] += 256;
                }
            }

            // On both paths primarySetting ends up as defaultSettings[0], whatever the record
            // held.
            primarySetting = defaultSettings[0];
            return;
        }

        primarySetting = defaultSettings[0];
        resetSettings();
        if (readRecord(f) != null) loadSettings();
    }

    private static void resetSettings() {
        // Writes a default record. Of the in-memory values, only bonusMask and cardImageIndex
        // change; loadSettings must run afterwards to pick up the rest.
        byte[] data = new byte[94];
        data[0] = 1;
        data[1] = (byte) primarySetting;
        data[3] = 0;
        data[4] = (byte) (hasSaveB ? 1 : 0);
        data[5] = 0;

        String name = "";

        for (int i = 0; i < name.length(); i++) {
            data[i + 7] = (byte) name.charAt(i);
        }

        // The defaults set fireRate and ammoMax to 1.
        data[13] = 1;
        data[14] = 1;
        data[15] = 0;

        for (int i = 0; i < 4; i++) {
            data[i + 16] = 0;
            data[i + 20] = 0;
            data[i + 32] = 0;
            data[i + 38] = 0;
            data[i + 42] = 0;
            data[i + 46] = 0;
            data[i + 57] = 0;
        }

        for (int i = 0; i < 8; i++) {
            data[i + 24] = 0;
        }

        for (int i = 0; i < 8; i++) {
            data[i + 24] = 0;
        }

        data[36] = 0;
        data[37] = (byte) (hasBonus ? 1 : 0);
        data[54] = 0;
        // This runs after the zeroing loop, so the low byte of clearedStageMask becomes 1 and the
        // stored clearedStageMask reads back as 1.
        data[57] = 1;
        data[55] = 1;
        data[56] = 1;
        data[61] = 1;
        data[62] = 1;
        data[63] = 0;

        // Only the first four bonus entries start unlocked
        for (int i = 0; i < bonusMask.length; i++) {
            if (i < 4) {
                bonusMask[i] = 1;
            } else {
                bonusMask[i] = 0;
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                // With entries 0 to 3 set, byte 50 becomes 0x0F and bytes 51 to 53 stay 0.
                data[i + 50] |= (byte) (bonusMask[i * 8 + j] << j);
            }
        }

        for (int i = 0; i < 30; i++) {
            data[i + 64] = 0;
        }

        for (int i = 0; i < 4; i++) {
            cardImageIndex[i] = 0;
        }

        writeRecord("GloftBlokus", data);
    }

    /**
     * The text is always centred at x 160, and style selects the font palette.
     */
    private static void drawButton(int fontId, int style, String str, int x, int y, int height) {
        sprites[fontId].setPalette(style);
        sprites[fontId].drawString(screenGraphics, str, 160, y, 3);
    }

    private static void logEvent(int mode) {
        logRecord(1, mode, false);
    }

    private static void logToggle(int mode, boolean state) {
        logRecord(0, mode, state);
    }

    /**
     * Type 1 is a single event and type 0 is a toggle; a true state becomes argument 0 and false
     * becomes 1. Any exception from the player is caught and printed, so sound errors never reach
     * the caller.
     */
    private static void logRecord(int type, int mode, boolean state) {
        try {
            if (gameOver2) {
                SoundPlayer.playSound(mode, type, state ? 0 : 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the sound channel for the given mode, but only when gameOver2 is set.
     */
    private static void loadRecord(int mode) {
        if (gameOver2) {
            SoundPlayer.stopSound(mode);
        }
    }

    private static void loadRecords() {
        loadRecord(0);
        loadRecord(1);
    }

    private static void vibrate(int duration) {
        // Vibration needs hasSaveB and a currentTime past the stored limit. Each vibration lasts
        // 300 ms and pushes the limit 200 units ahead: at a currentTime of 1000, the next
        // vibration can happen only once currentTime passes 1200.
        if ((hasSaveB) && (lastFrameNanos < currentTime)) {
            display.vibrate(300);
            lastFrameNanos = currentTime + 200L;
        }
    }
/*
 * Renders one frame of the in-game screen for an MIDP canvas by reading a large set of static
 * fields shared with the rest of the class. drawGameScreen first refreshes cached layers in
 * backBuffer according to bits of dirtyFlags. It then either draws the background image and
 * per-player layers straight to the screen, or rebuilds those layers in the back buffer first.
 * Next it adds the overlay picked by gameState, and finally a turn banner or a current-player
 * indicator. Besides drawing, it clears dirty bits and writes flags that later frames read:
 * stateEntered, needsRedraw, gameOver3, lastKey3, hudOffsetY and animFrame. gameMode 1 uses a
 * two-player layout with 14-pixel cells and seats numbered from 4; other modes use four players
 * and 10-pixel cells.
 */

/**
 * All state below is static, so every instance of this canvas shares one game.
 */

  /**
   * Compared with 16 in gameState 2 to decide whether the one-shot log record is written.
   */
  /**
   * Selects the overlay in drawGameScreen's switch; values 0 to 12 have cases, and any other value
   * adds no overlay.
   */
  private static int s_cursorPos;
  /**
   * Set by changeGameState on entry to a gameState and consumed by gameStates 0 and 11, which
   * log a record and then reset it, so each entry is logged once.
   */
  private static boolean stateEntered;
  /**
   * Frame counter behind every blink and cycle here; for example (animTick / 2) % 12 steps through
   * 12 frames every 24 ticks.
   */
  private static int blinkPhase, activeIndex, dragDelta, animStep;
  private static long frameTime;
  /**
   * dropFrames below 16 shows discard outlines and the scoreboard; at 16 or more gameState 8
   * shows its result text.
   */
  private static int bonusCount, dropFrames, achievementCount;
  private static String labelLine1;
  private static String[] labels;
  /**
   * bonusTable needs at least four entries, because the first four are summed and compared with
   * players.length - 1 in several conditions.
   */
  private static int[] iconTable;
  /**
   * dirtyFlags bits: 0x1 rebuilds the board layer, 0x4 redraws the stage list in gameState 10, and
   * 0x8 routes the player layers through the back buffer; only 0x1 and 0x8 are cleared here.
   */
  public static int lastKey3;
  /**
   * Becomes true in gameState 2 after the side panel is painted once; after that, the block near
   * the top repaints that panel every frame outside gameState 2.
   */
  /**
   * Drawing is redirected here by swapping it in through setGraphics, and the previous target is
   * restored afterwards.
   */
  /**
   * Outside gameMode 1, indices 0 to 3 are read directly; gameMode 1 reads indices 0 and 1, and
   * seat values there start at 4.
   */
  /**
   * The value 70 suppresses the score bar.
   */
  private static boolean aiAssist;
  private static boolean hasCompleted;
  private static int activeIndex2;
  /**
   * In gameState 6 these act as scroll offsets of the enlarged board, kept between 0 and limit_ -
   * 1 as the arrow checks show.
   */
  public static int bonusPoints, bonusLives;
  /**
   * Scroll limits (largest offset plus one) of the enlarged board in gameState 6: boardWidth
   * outside gameMode 1 (20 cells of 20 px, 400 px, seen through the 200 px clip), boardHeight in
   * gameMode 1 (14 cells of 28 px, 392 px, through the 197 px clip).
   */
  private static int boardWidth = 201, boardHeight = 196;
  private static int actionStep;
  /**
   * Indexed by currentPlayer to pick the indicator frame drawn at the bottom right.
   */
  /**
   * Latch that keeps the gameState 2 log record to a single write; it is reset when the tile is
   * not placeable.
   */
  public static boolean gameOver3;
  /**
   * Target of nearly all draw calls; setGraphics swaps it with backBuffer and back.
   */
  /**
   * When true, backGraphics2 must be non-null because its clip is set every frame.
   */

/**
 * Each pass rebuilds cached layers, draws shared elements, adds the gameState overlay, and then
 * draws the bottom-right indicator.
 */
private void drawGameScreen()
{
  new StringBuffer().append("..........................s_stateGamePlay = ").append(gameState);

  // Full 320 by 220 clip, so earlier clips from the previous frame do not cut off the shared
  // layers.
  setClip( 0, 0, 320, 220 );
  
  // Board origin for the four-player layout; gameMode 1 moves it to (14, 10) below.
  int OFFSET_X = 9, OFFSET_Y = 5;
  
  // The label set passed to the player-slot and table drawing depends on confirmedAction.
  String[] stage = (confirmedAction? defaultLabels : colorNames);

  // dirty flag 0x1: redraw the board into the back buffer
  if( (dirtyFlags & 0x1) != 0 )
  {
    // Saves the screen target so it can be restored at the end of this block; without the restore,
    // all later drawing would land in the back buffer.
    Graphics p1 = screenGraphics;
    setGraphics( backBuffer );
    
    setClip(0, 0, 320, 220);
          
    if(gameMode == 1)
    {
      OFFSET_X = 14;
      OFFSET_Y = 10;
    }
          
    if(gameMode == 1)
      sprites[22].draw(screenGraphics, 0, OFFSET_X, OFFSET_Y, 0);
    else 
      sprites[21].draw(screenGraphics, 0, OFFSET_X, OFFSET_Y, 0);

    // The strip at y 210 exists only in the four-player layout.
    if(gameMode != 1)
      sprites[21].draw(screenGraphics, 13, 0, 210, 0);
  
    if(gameMode == 1)
      sprites[21].draw(screenGraphics, 9, 252, 0, 0);
    else 
      sprites[21].draw(screenGraphics, 2, 252, 0, 0);
      
    // The seat frame is selected before showDiscards, so each player's discards use that player's
    // colour frame.
    for(int k= 0; k < players.length; k++)
    {          
      if(gameMode == 1)
        sprites[24].setFrame(players[k].seat - 4);
      else
        sprites[23].setFrame(players[k].seat);
      
      players[k].showDiscards();
    }
    
    // The stage list goes into the cached board only at the intro state, and only once the board
    // is ready or in autoPlay.
    if(gameState == 0 && (boardReady || autoPlay))
      drawStageList(30);
  
    setGraphics( p1 );
    
    // Clearing the bit stops the board from being rebuilt every frame.
    dirtyFlags &= ~0x1;
  }
  
  if(cacheEnabled)
    backGraphics2.setClip( 0, 0, 320, 220 );
    
  // Keeps the panel at x 252 fresh in the cache once gameState 2 has marked it drawn.
  if(needsRedraw && gameState != 2)
  {       
    backBuffer.setClip( 0, 0, 320, 220 );
    
    if(gameMode == 1)
      sprites[21].draw(backBuffer, 9, 252, 0, 0);
    else 
      sprites[21].draw(backBuffer, 2, 252, 0, 0);
    
    backBuffer.setClip( 0, 0, 320, 220 );
  }
  
  // Bit 0x4 is not cleared here, so the list is redrawn every frame while it stays set in
  // gameState 10.
  if( (dirtyFlags & 0x4) != 0 && gameState == 10 )
  {
    Graphics p1 = screenGraphics;
    setGraphics( backBuffer );
    drawStageList(30);
    setGraphics( p1 );
  }

  // dirty flag 0x8: redraw the player area into the back buffer first
  if((dirtyFlags & 0x8) == 0)
  {
      // Normal path: copy the background, then draw the live player layers directly to the screen.
      screenGraphics.drawImage(background, 0, 0, 0);
      
      drawPlayerSlots(stage);

      if(timeLimit != 70)
          drawScoreBar();
      
      if(gameMode != 1)
      {
        for(int i = 0; i < 4; i++)
        {
          // Board coordinates get a 3-cell margin; for row 0 and column 19 this gives x = 3 and y
          // = 22, which draws at (9, 195).
          int x = players[i].row + 3;
          int y = players[i].column + 3;

          sprites[23].setFrame(0 + players[i].seat);
          
          // frame depends on the board corner of the player
          int ft = 0;

          // Players who are not on one of the four corners keep frame 0.
          if(players[i].row == 0 && players[i].column == 0)
            ft = 33;

          else if(players[i].row == 0 && players[i].column == 19)
            ft = 31;

          else if(players[i].row == 19 && players[i].column == 19)
            ft = 29;

          else if(players[i].row == 19 && players[i].column == 0)
            ft = 35;

          // The start marker is shown only while that player has no discards yet.
          if(players[i].discardCount == 0)
            sprites[23].drawFrame(screenGraphics, ft, (animTick / 2) % 12, (x * 10) - 21, (y * 10) - 25, 0);
        }
          
      }
      else        
      {
        // a chooses which player fills slot 0; if players[1] has the special tile, slot 0 shows
        // players[1]'s seat and slot 1 shows players[0]'s. If both have it, the last one found
        // wins.
        int a = 0;
              
        for(int i = 0; i < 2; i++)
        {          
          if(players[i].isSpecialTile(gameMode))
              a = i;
        }
        
        // autoPlay always keeps the natural order.
        if(autoPlay)
          a = 0;
              
        for(int b= 0; b < 2; b++)
        {
          int x = Player2.centerOffsets[b][0];
          int y = Player2.centerOffsets[b][1];
        
          sprites[24].setFrame(players[(a+b) % 2].seat - 4);

          if(players[b].discardCount == 0)
            sprites[24].drawFrame(screenGraphics, 13, (animTick / 2) % 12, (x * 14) - (-14), (y * 14) - (-10), 0);
        }
      } 
      
      for(int k= 0; k < players.length; k++)
      {
        players[k].drawState();
      }
  }
  else
  {
    // Dirty path: rebuild the player layers in the back buffer, restore the screen target, clear
    // the bit, and only then copy the background.
    Graphics p1 = screenGraphics;
    setGraphics( backBuffer );
    
    if(gameState != 2 && boardReady)
      drawStageList(30);

    drawPlayerSlots(stage);
    
    if(timeLimit != 70)
      drawScoreBar();
    
    for(int k= 0; k < players.length; k++)
      players[k].drawState();
    
    setGraphics( p1 );
    dirtyFlags &= ~0x8;
    
    screenGraphics.drawImage(background, 0, 0, 0);
  } 

  // While confirmedAction is at step 2, a current player with the special tile has the cursor
  // forced to 8.
  if(confirmedAction && actionStep == 2 && players[currentPlayer].isSpecialTile(gameMode))
  {
    players[currentPlayer].cursor = 8;
  }
  
  for(int k= 0; k < players.length; k++)
    players[k].drawDiscardTop();
  
  if(gameState != 2)
  {
    // States 4 to 9 and 12 highlight the stage entry at the current player's cursor.
    if(gameState > 3 && gameState < 10 || gameState == 12)
      drawStageList(players[currentPlayer].cursor);
    
    if(gameState != 1 && gameState != 3)
      drawHintBox();
  }

  switch(gameState)
  {
    // Intro screen: an announcement shows for discreet_time ticks, and after that animation 47
    // plays.
    case 0:
    {
      setClip(0, 0, 320, 220);
      
      int discreet_time = 30;

      // With autoPlay the announcement is skipped, because animTick < 0 never holds.
      if(autoPlay)
        discreet_time = 0;

          if(animTick < discreet_time && (gameMode == 2 || gameMode == 3))
          {
              // blnk cycles 0, 1, 2, 3 so the seat marker flickers.
              int blnk = animTick % 4;    
              
              sprites[45].setFrame(activeColor);
              sprites[45].drawFrame(screenGraphics, 4, blnk, -1, 101, 0);
              
              // The second marker uses the seat two places on; for example activeColor 3 gives
              // seat 1.
              sprites[45].setFrame((activeColor + 2) % 4);
              sprites[45].drawFrame(screenGraphics, 0, blnk, 110, 0, 0);
                  
              sprites[30].draw(screenGraphics, 5, 5, 60, 0);
              sprites[30].draw(screenGraphics, 11, 10, 30, 0);
              
              sprites[10].setFrame(0);
              sprites[10].drawText(screenGraphics, getString(42), 110, 45, 3);

              String str = "";

              if (gameMode == 2)
              { 
                // Each mode writes a different log record, and only on a frame where stateEntered
                // is set.
                if(stateEntered) logRecord(1, 3, false);
                str = getString(78);
              }
              else if(gameMode == 3)
              { 
                if(stateEntered) logRecord(1, 5, false);
                str = getString(79);
              }
              
              // Team modes name both seats, joined by string 165, for example defaultLabels[1] and
              // defaultLabels[3].
              String p_color = defaultLabels[activeColor] + " " + getString(165) + " " + defaultLabels[(activeColor + 2) % 4];
        
              sprites[10].setFrame(1);
              sprites[10].setLineSpacing(-5);
              // Wraps the description to 150 pixels before it is drawn centred at x 110.
              str = sprites[10].wrapString(str, 150);
              sprites[10].drawMultiline(screenGraphics, str, 110, 110, 3); 
              sprites[10].drawText(screenGraphics, p_color, 110, 150, 3); 
              sprites[10].computeLineSpacing();

          }
          else if(animTick < discreet_time && (gameMode == 0 || gameMode == 1)) 
          {
              int blnk = animTick % 4;    
              
              sprites[45].setFrame(activeColor);
              
              if (gameMode == 1)
              {
                if(stateEntered) logRecord(1, 4, false);
                sprites[45].drawFrame(screenGraphics, 5, blnk, 255, 258, 0);
              }
              else
              {
                if(stateEntered) logRecord(1, 2, false);
                sprites[45].drawFrame(screenGraphics, 4, blnk, -1, 101, 0);
              }
              
              sprites[30].draw(screenGraphics, 5, 5, 60, 0);
              sprites[30].draw(screenGraphics, 11, 10, 30, 0);
          
              sprites[10].setFrame(0);
              sprites[10].drawText(screenGraphics, getString(42), 110, 45, 3);
              String str = getString(77);
              String p_color = defaultLabels[activeColor];
              
              sprites[10].setFrame(1);
              str = sprites[10].wrapString(str, 150);
              sprites[10].drawMultiline(screenGraphics, str, 110, 110, 3); 
              sprites[10].drawText(screenGraphics, p_color, 110, 150, 3); 
          }
          else 
          {
            if(stateEntered && autoPlay)
              logRecord(1, 6, false);
            
            animations[47].draw();
          }
        // Reset after this frame so the records above are not written again on the next tick.
        stateEntered = false;
      break;
    }
        
    case 1:
    {
      // Placement candidates are shown only at difficulty 0 or 1.
      if(difficulty == 0 || difficulty == 1)
      {
        int vz = players[currentPlayer].board.pieceCount;
        int choice = players[currentPlayer].cursor;

        Piece p = null;

        // -1: no tile selected yet
        if(choice != -1)
          p = players[currentPlayer].tiles[choice];

        if(p != null)
        {
          for(int d = 0; d < vz; d++)
            players[currentPlayer].board.tryPlace(d, p);
        }
      }
    
      sprites[27].setFrame(players[currentPlayer].seat);
     
      // The list is drawn only when the cursor is between 0 and 20; a cursor of -1 draws nothing.
      for(int k= 0; k < 21; k++)
      {
        if(players[currentPlayer].cursor == k)
        {
          setClip(0, 230, 320, -10);
          drawStageList(k);
          drawHintBox();
        }
      }
      
      sprites[23].setFrame(players[currentPlayer].seat);
                              
      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);
     
      if(dropFrames < 16 && players[currentPlayer].discardCount >= 1)
      {
        // ll alternates 0 and 1 every two ticks and is shifted to 0 or 2 for the outline style.
        int ll = (animTick / 2) % 2;
        
        for(int j = 0; j < players[currentPlayer].discardCount; j++)
        {
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].drawOutlined(1, ll << 1, players[currentPlayer].board);
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].draw();
        }
      }
      
      // Index currentPlayer + length - 1 wraps to the previous player; with 4 players, player 0
      // looks at player 3.
      if(dropFrames < 16 && players[(currentPlayer + players.length - 1) % players.length].discardCount >= 1 && !players[currentPlayer].isReady() && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && players[currentPlayer].discardCount >= 1 && !autoPlay)
      {
        drawScoreboard(dropFrames, 8, stage);
      }
      break;
    }

    case 2:
    {
      // Unlike case 1, this indexes tiles with the cursor without checking for -1.
      if(difficulty == 0 || difficulty == 1)
      {
        int vz = players[currentPlayer].board.pieceCount;
        int choice = players[currentPlayer].cursor;

        Piece p = players[currentPlayer].tiles[choice];

        for(int d = 0; d < vz; d++)
          players[currentPlayer].board.tryPlace(d, p);
      }

      Piece tile = players[currentPlayer].currentTile();

      // the first five steps move the tile from the panel onto the board
      if(animStep < 5)
      {
        if(gameMode == 1)
          sprites[24].setFrame(players[currentPlayer].seat - 4);
        else
          sprites[23].setFrame(players[currentPlayer].seat);

        int targetX = 0;
        int targetY = 0;

        if(tile != null)
        {
          targetX = Board.originX + tile.originX * (gameMode == 1 ? 14 : 10);
          targetY = Board.originY + tile.originY * (gameMode == 1 ? 14 : 10);
        }

        // The first three steps move a third of the way from (160, 27); with targetX 190, x is
        // 160, 170, then 180.
        int stepX = (targetX - 160) / 3;
        int stepY = (targetY - 27) / 3;

        // Step 3 lifts the tile 3 pixels above its target, and step 4 sets it down.
        if(animStep < 3)
          tile.drawAt(true, 160 + stepX * animStep, 27 + stepY * animStep);
        else if(animStep == 3)
          tile.drawAt(true, targetX, targetY - 3);
        else if(animStep == 4)
          tile.drawAt(true, targetX, targetY);
      }
      else if(tile != null)
      {
        if(gameMode == 1)
          sprites[24].setFrame(players[currentPlayer].seat - 4);

        sprites[23].setFrame(players[currentPlayer].seat);

        if(tile.fits(players[currentPlayer].board))
        {
          tile.setOriginX(gameMode == 1 ? 33 : 238);
          tile.drawGrouped(5, players[currentPlayer].board, players[currentPlayer].seat);

          Piece selected = players[currentPlayer].tiles[players[currentPlayer].cursor];

          for(int i = 0; i < selected.cellCount; i++)
          {
            // Each rotation row holds one block of cellCount x/y pairs per flip; with cellCount 5,
            // flip 1 and i 2, x is at index 14 and y at 15.
            int cellX = selected.originX + selected.cells[selected.state][selected.rotation * (selected.cellCount << 1) + (i << 1)];
            int cellY = selected.originY + selected.cells[selected.state][selected.rotation * (selected.cellCount << 1) + (i << 1) + 1];

            // Converts cell coordinates to pixels with the layout's cell size, 10 here or 14 in
            // gameMode 1.
            int px = Board.originX + cellX * 10;
            int py = Board.originY + cellY * 10;

            if(gameMode == 1)
            {
              px = Board.originX + cellX * 14;
              py = Board.originY + cellY * 14;
            }

            // 0x3000000 marks a special board cell under the tile
            if(players[currentPlayer].board.getFlags(cellX, cellY) == 50331648)
            {
              animations[23].setPosition(px, py);
              animations[23].update();

              // The cell effect is drawn only while animation 23 is still running.
              if(!animations[23].isDone())
              {
                // Written once per placement; the latch is cleared in the non-placeable branch.
                if(state == 16 && actionStep != 9 && !gameOver3)
                {
                  logRecord(1, 18, false);
                  gameOver3 = true;
                }

                tile.drawOutlined(2, (animTick / 2) % 2, players[currentPlayer].board);
                tile.drawGrouped(5, players[currentPlayer].board, players[currentPlayer].seat);
                animations[23].draw();
              }
            }
          }
        }
        else
        {
          gameOver3 = false;

          sprites[23].setFrame(players[currentPlayer].seat);

          if(gameMode == 1)
            sprites[24].setFrame(players[currentPlayer].seat - 4);

          if(bonusCount > 0)
          {
            tile.setOriginX(gameMode == 1 ? 33 : 238);
            tile.drawGrouped(5, players[currentPlayer].board, players[currentPlayer].seat);
          }
          else
          {
            tile.setOriginX(gameMode == 1 ? 33 : 238);
            tile.drawGrouped(5, players[currentPlayer].board, players[currentPlayer].seat);
          }
        }
      }

      // During these action steps the control help on the right is not drawn.
      if(confirmedAction && (actionStep == 5 || actionStep == 9 || actionStep == 16 || actionStep == 17))
        break;

      sprites[23].setFrame(players[currentPlayer].seat);

      // Preview frames are grouped eight per tile type; type 2 at rotation 3 gives frame 19.
      int frame = (tile.kind << 3) + tile.state;
      sprites[23].draw(screenGraphics, frame, -224, 47, 0);

      // Pressed keys 17, 16 and 6 highlight their control icons.
      if(isKeyDown(17))
        sprites[15].draw(screenGraphics, 3, 277, 59, 0);

      if(isKeyDown(16))
        sprites[15].draw(screenGraphics, 1, 277, 59, 0);

      if(isKeyDown(6))
        sprites[15].draw(screenGraphics, 2, 277, 59, 0);

      // The panel is painted into the cache once; needsRedraw then keeps it refreshed from the top
      // of the method.
      if(!needsRedraw)
      {
        backBuffer.setClip(252, 0, 194, 186);
        sprites[21].draw(backBuffer, 2, 252, 0, 0);
        backBuffer.setClip(0, 0, 320, 220);
        needsRedraw = true;
      }

      sprites[15].draw(screenGraphics, 11, 277, 59, 0);
      sprites[15].draw(screenGraphics, 10, 277, 59, 0);
      sprites[15].draw(screenGraphics, 12, 277, 59, 0);

      sprites[9].setLineSpacing(-1);

      // Help texts are wrapped to 50 pixels with tighter line spacing, which is reset afterwards.
      String s1 = sprites[9].wrapString(getString(179), 50);
      String s2 = sprites[9].wrapString(getString(180), 50);
      String s3 = sprites[9].wrapString(getString(181), 50);

      sprites[9].drawMultiline(screenGraphics, s1, 292, 59, 3);
      sprites[9].drawMultiline(screenGraphics, s2, 292, 114, 3);
      sprites[9].drawMultiline(screenGraphics, s3, 292, 176, 3);

      sprites[9].computeLineSpacing();
      break;
    }

    case 3:
    {
      // Unlike case 1, entry 0 is always drawn, whatever the cursor is.
      sprites[27].setFrame(players[currentPlayer].seat);
     
      for(int k= 0; k < 21; k++)
      {
        if(k == 0)
        {
          setClip(0, 230, 320, -10);
          drawStageList(k);
          drawHintBox();
        }
      }

      sprites[23].setFrame(players[currentPlayer].seat);

      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);

      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);

      if(dropFrames < 16 && players[currentPlayer].discardCount >= 1)
      {
        int ll = (animTick / 2) % 2;
        
        for(int j = 0; j < players[currentPlayer].discardCount; j++)
        {
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].drawOutlined(1, ll << 1, players[currentPlayer].board);
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].draw();
        }
      }
      
      // Same test as in case 1 but without the autoPlay check, so this state shows the
      // scoreboard in autoPlay too.
      if(dropFrames < 16 && players[(currentPlayer + players.length - 1) % players.length].discardCount >= 1 && !players[currentPlayer].isReady() && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && players[currentPlayer].discardCount >= 1)
      {
        drawScoreboard(dropFrames, 8, stage);
      }
      break;
    }

    case 4:
    {
      sprites[23].setFrame(players[currentPlayer].seat);
    
      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);
        
      // A player without the special tile sees the trick phase only after boardDrawn is set; a
      // player with it always sees the trick phase, using 5 instead of 10.
      if(!players[currentPlayer].isSpecialTile(gameMode))
      {
        if(boardDrawn)
          drawTrickPhase(10, 0, 16 * bestScore2, 32 * achievementCount);
      }
      else
      {
        drawTrickPhase(5, 0, 16 * bestScore2, 32 * achievementCount);
      }
      break;
    }

    // End screen: animation 51 plays once, then its map is chosen by aiAssist, hasCompleted and
    // gameMode.
    case 5:
    {
      setClip(0, 0, 320, 220);
      String p_color;

        sprites[30].draw(screenGraphics, 23, 5, 40, 0);
        
        animations[51].setPosition(105, 80);
        
        if(!animations[51].isDone())
        {
            animations[51].update();
            animations[51].draw();
        }
        else if (gameMode != 3)
        {
            if(aiAssist)
              animations[51].setMap(0, -1);
            else if(hasCompleted)
              animations[51].setMap(4, -1);
            else
              animations[51].setMap(2, -1);
        }
        else
        {
            animations[51].setMap(2, -1);
        }

     // Chooses the winner label; in gameMode 3 the seat is paired with the seat two places on.
     if(autoPlay)
     {
      if (gameMode == 3)
      {
          p_color = colorNames[players[activeIndex2].seat] + "/" + colorNames[(players[activeIndex2].seat + 2) % 4];
      }
      else 
      {
          p_color = colorNames[players[activeIndex2].seat];
      }
     } 
     else if(aiAssist)
     {
        if(gameMode == 3)
        {
          // In gameMode 3, even seats belong to team 1 and odd seats to team 2; seat 3 gives team
          // 2.
          int kk = (players[activeIndex2].seat % 2 == 0 ? 1 : 2);
          p_color = getString(188) + " " + kk;
        }
        else
          p_color = "";
     }
     else if(gameMode == 2)
     {
        p_color = getString(nameIds[players[activeIndex2].seat]) + "/" + getString(nameIds[(players[activeIndex2].seat + 2) % 4]);
     }
     else if(gameMode == 3)
     {
        int kk = (players[activeIndex2].seat % 2 == 0 ? 1 : 2);
        p_color = getString(188) + " " + kk;
     }
     else 
     {
        // In gameMode 1 seats start at 4, so seat - 4 indexes altNameIds.
        p_color = getString(gameMode == 1 ? altNameIds[players[activeIndex2].seat - 4] : nameIds[players[activeIndex2].seat]);
     }
        
     if(hasCompleted)
        p_color = "";

      sprites[10].setFrame(1);
      sprites[10].drawText(screenGraphics, p_color, 110, 120, 3);
              
      if(isBlinkOn())
        sprites[10].drawText(screenGraphics, getString(39), 110, 140, 17);

      // Animation 35 restarts with a random map and x position each time it finishes.
      if(animations[35].isDone())
      {
          animations[35].setMap(randomRange(1, 3), 1);
          animations[35].setPosition(randomRange(40, 200), 50);
      }
      animations[35].update();
      animations[35].draw();
      break;
    }
    
    case 6:
    {
      setClip(0, 0, 320, 220);
      
      int x, y, w, h, n;

      // lastKey3 and hudOffsetY are written here for code outside this method.
      if(gameMode == 1)
      {
        x = 13;
        y = 10;
        w = 196;
        h = 196;
        lastKey3 = 2;
        hudOffsetY = -7;
        n = 38;
      }
      else
      {
        x = 9;
        y = 5;
        w = 199;
        h = 199;
        lastKey3 = 0;
        hudOffsetY = -8;
        n = 36;
      }

      // Clip is one pixel larger than w and h so the right and bottom edges of the border
      // rectangle stay visible.
      setClip(x, y, w + 1, h + 1);

      // The enlarged board is shifted by the scroll offsets; cells here are 20 pixels, or 28 in
      // gameMode 1.
      sprites[n].draw(screenGraphics, 0, x - bonusPoints, y - bonusLives, 0);
        
      if(gameMode != 1)
      {
        for(int j = 0; j < 4; j++)  
        {
          int fx = players[j].row;
          int fy = players[j].column;
          
          int ft = 0;
          
          if(players[j].row == 0 && players[j].column == 0)
            ft = 33;

          else if(players[j].row == 0 && players[j].column == 19)
            ft = 31;

          else if(players[j].row == 19 && players[j].column == 19)
              ft = 29;

          else if(players[j].row == 19 && players[j].column == 0)
            ft = 35;
    
          if(players[j].discardCount == 0)
          {
              sprites[37].setFrame(players[j].seat);
              sprites[37].drawFrame(screenGraphics, ft, 0, fx * 20 - bonusPoints + 10, fy * 20 - bonusLives + 4, 0);
          }
        }
      }
      else if(gameMode == 1)
      { 
        for(int j = 0; j < 2; j++)
        {
          int fx = Player2.centerOffsets[j][0];
          int fy = Player2.centerOffsets[j][1];
          
          if(players[j].discardCount == 0)
          {
             sprites[37].setFrame(players[j].seat - 4);
             sprites[37].drawFrame(screenGraphics, 13, 0, fx * 28 - bonusPoints + 13, fy * 28 - bonusLives + 11, 0);
          }
        }
      }  

      for(int j= 0; j < players.length; j++)
      {
         if(gameMode == 1)
           sprites[37].setFrame(players[j].seat - 4);
         else 
           sprites[37].setFrame(players[j].seat);

         players[j].hideDiscards();
         players[j].drawDiscardBottom();
      }

      if(gameMode != 1)
      {
        screenGraphics.setColor(0);
        screenGraphics.drawRect(x, y, w, h);
      }
      
      setClip(0, 0, 320, 220);

      // Scroll range follows board height in gameMode 1 and board width otherwise.
      int limit_ = (gameMode == 1 ? boardHeight : boardWidth);
      int t;
     
      // arrows bounce back and forth
      if(animTick % 30 > 14)
        t = (animTick / 5) % 3;
      else
        t = 3 - (animTick / 5) % 3;
      
      // Each arrow is hidden at its scroll limit, so the right arrow disappears at limit_ - 1.
      if(bonusPoints != limit_ - 1)
        sprites[16].draw(screenGraphics, 1, t + 190, 90, 0);

      if(bonusPoints != 0)
        sprites[16].draw(screenGraphics, 0, 15 - t, 90, 0);

      if(bonusLives != 0)
        sprites[16].draw(screenGraphics, 0, 125, 10 - t, 4);

      if(bonusLives != limit_ - 1)
        sprites[16].draw(screenGraphics, 0, 125, t + 200, 5);
      break;
    }
    
    case 7:
    {      
      String str = colorNames[players[currentPlayer].seat];
      
      if(!autoPlay && players[currentPlayer].isSpecialTile(gameMode))
        str = colorName;
      
      String p_color_r = null;
      
      // In autoPlay the seat label is always used, and its default label is drawn below it.
      if(autoPlay)
      {
        str = colorNames[players[currentPlayer].seat];
        p_color_r = defaultLabels[players[currentPlayer].seat];
      }
      
      setClip(0, 0, 320, 220);
      
      drawResultScreen(getString(104), str,
                       5, 40, 33);
                        
      if(p_color_r != null)
        sprites[10].drawString(screenGraphics,
          p_color_r, 110, 135, 3);

      break;
    }
    
    case 8:
    {      
      // Unlike case 1, this scoreboard appears only in autoPlay.
      if(dropFrames < 16 && players[(currentPlayer + players.length - 1) % players.length].discardCount >= 1 && !players[currentPlayer].isReady() && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && players[currentPlayer].discardCount >= 1 && autoPlay)
      {
        drawScoreboard(dropFrames, 8, stage);
      }

      // The result text waits until dropFrames reaches 16.
      if(dropFrames >= 16)
      {
        if(!autoPlay && players[currentPlayer].isSpecialTile(gameMode))
        {
          String p_color = colorName;
          drawResultScreen(getString(94), p_color,
             5, 40, 40);
        }

        if(autoPlay)
        {
          String p_color = colorNames[players[currentPlayer].seat];
          String p_color_r = defaultLabels[players[currentPlayer].seat];
          drawResultScreen(getString(94), p_color,
             5, 40, 20);
          sprites[10].drawText(screenGraphics, p_color_r, 110, 130, 3);
        }
      }
      break;
    }

    case 9:
    {
      String str = colorNames[players[currentPlayer].seat];
      
      if(!autoPlay && players[currentPlayer].isSpecialTile(gameMode))
        str = colorName;
      
      drawBidScreen(str, 162, 5, 40, true);

      break;
    }

    case 10:
    {
      // animFrame steps 0 to 3 every two ticks unless pendingIntro (seats already assigned) holds
      // it.
      if (!pendingIntro)
          animFrame = (animTick / 2) % 4;
           
      setClip(0, 0, 320, 220);
      
      drawDirectionPad();
      break;
    }
    
    case 11:
    {
      // Writes the same per-mode records as case 0, then resets stateEntered.
      if(gameMode == 2)
      {
        if(stateEntered) logRecord(1, 3, false);
      }
      else if(gameMode == 3)
      {
        if(stateEntered) logRecord(1, 5, false);
      }
      else if(gameMode == 1)
      {
        if(stateEntered) logRecord(1, 4, false);
      }
      else if(gameMode == 0 && stateEntered)
      {
        logRecord(1, 2, false);
      }
      
      setClip(0, 0, 320, 220);
      
      drawDirectionChoice();
      
      stateEntered = false;
      break;
    }

    case 12:
    {
      setClip(0, 0, 320, 220);
      
      drawBidScreen(getString(233), 230, 5, 40, true);
      break;
    }

    default:
      break;
  }

  // States 10 and 11 draw no bottom-right indicator.
  if(gameState != 10 && gameState != 11)
  {
    // The turn banner uses dropFrames <= 16, one frame longer than the < 16 tests above; the
    // second branch covers autoPlay in gameState 8 only.
    if(dropFrames <= 16 && !players[currentPlayer].finished && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && gameState != 2 && gameState != 0 && gameState != 9 && players[currentPlayer].discardCount >= 1 && players[(currentPlayer - 1 + players.length) % players.length].discardCount >= 1 && !autoPlay)
    {
      drawTableBackground(dropFrames, 221, 190);
    }
    else if(dropFrames <= 16 && !players[currentPlayer].finished && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && gameState == 8 && players[currentPlayer].discardCount >= 1 && players[(currentPlayer - 1 + players.length) % players.length].discardCount >= 1 && autoPlay)
    {
      drawTableBackground(dropFrames, 221, 190);
    }
    else 
    {
      setClip(0, 0, 320, 220);
      
      if(gameMode == 1)
        sprites[30].drawFrame(screenGraphics, 0, 0, 224, 190, 0);
      else
        sprites[30].drawFrame(screenGraphics, 0, 0, 221, 190, 0);
        
      // Frames are numbered from 1, so seat 0 uses frame and tint 1.
      int q = players[currentPlayer].seat + 1;

      sprites[46].setFrame(q);
      sprites[46].setAlpha(q, 255, true, false);
      
      if(gameMode == 1)
        sprites[46].drawFrame(screenGraphics, cardImageIndex[currentPlayer], 230, 196, 0);
      else
        sprites[46].drawFrame(screenGraphics, cardImageIndex[currentPlayer], 227, 196, 0);
    }
  }    
 
  // The state screen is drawn only when the current player's seat is the active colour, and never
  // in gameState 4.
  if(confirmedAction && gameState != 4)
  {
    if(players[currentPlayer].seat == activeColor)
      drawStateScreen();
  }
}
/*
 * Game canvas state and drawing for a tile-placement game. All of it lives in static fields that
 * the methods share: players, currentPlayer and gameMode decide layout and scoring, and a running
 * timer is kept in frameTime and startTime. resolveRound picks the round's winner or a tie and may
 * update a stored best score. The draw helpers render the timer bars, score strip, table card and
 * prompt screens, and drawTrickPhase plays the current player's placement as a sequence of
 * frame-counted phases.
 */


	/**
	 * Every draw helper below calls this directly without a null check, so it has to be assigned
	 * before any of them runs.
	 */
	/**
	 * Used only as the right-hand limit when effects are kept on screen in drawTrickPhase.
	 */

	private static int tickCount;
	/**
	 * Wall-clock time of the last timer sample, in milliseconds.
	 */
	/**
	 * Elapsed milliseconds accumulated by isTimeRemaining and reset to zero by startTimer and
	 * stopTimer. The score bar reads it to show how much time is left.
	 */
	private static long startTime;
	private static int bestScore;
	private static int animFrame2;
	/**
	 * Set true by startTimer and false by stopTimer, so it tracks whether the timer is running.
	 */
	private static boolean isPressingFire;
	private static int cursorPos;
	/**
	 * Written by resolveRound. In modes 0 and 1 it holds the winning player's index, and in modes
	 * 2 and 3 it holds the winning team (0 for seats 0 and 2, 1 for seats 1 and 3).
	 */
	/**
	 * Six flags. drawTrickPhase shows one card for each nonzero flag in arrays sized by
	 * achievementCount, so achievementCount must be at least the number of nonzero flags.
	 */
	private static byte[] cardSelectedFlags = new byte[64];
	/**
	 * Best-score table indexed as bestTime * 5 + bestScore3.
	 */

	/**
	 * Runs three background animations staggered by ten frames. Slot s restarts with a random map
	 * and position at frame s*10, or whenever it has finished, but it is drawn only once frame
	 * exceeds s*10. For example, slot 1 restarts at frame 10 and first appears at frame 11.
	 */
	private static void refreshMenuButtons(int frame, int unused)
	{
		for(int slot = 0; slot < 3; ++slot)
		{
			if(frame == slot * 10 || backTileSets[slot].isDone())
			{
				backTileSets[slot].setMap(randomRange(1, 3), 1);
				backTileSets[slot].setPosition(randomRange(40, 200), randomRange(20, 60));
			}

			if(frame > slot * 10)
			{
				backTileSets[slot].update();
				backTileSets[slot].draw();
			}
		}
	}

	/**
	 * Fills activeIndex2 (winner), hasCompleted (tie) and aiAssist (the winner holds a special
	 * tile) for the current gameMode. A tie always clears aiAssist, and so does autoPlay.
	 */
	private static void resolveRound()
	{
		aiAssist = false;
		hasCompleted = false;
		activeIndex2 = 0;
		int index;
		if(gameMode == 1)
		{
			if(players[0].score > players[1].score)
			{
				activeIndex2 = 0;
			}
			else if(players[0].score == players[1].score)
			{
				hasCompleted = true;
			}
			else
			{
				activeIndex2 = 1;
			}

			// aiAssist is raised only when the seat that won is the one holding a special tile.
			if(players[0].isSpecialTile(gameMode) && activeIndex2 == 0 || players[1].isSpecialTile(gameMode) && activeIndex2 == 1)
			{
				aiAssist = true;
			}

			if(hasCompleted)
			{
				aiAssist = false;
			}
		}

		if(gameMode == 0)
		{
			// Because the test is <=, a later player with an equal top score takes over. With
			// scores 5, 7, 7 the winner becomes index 2, and the next loop then flags the tie with
			// index 1.
			for(index = 0; index < players.length; ++index)
			{
				if(players[activeIndex2].score <= players[index].score)
				{
					activeIndex2 = index;
				}
			}

			for(index = 0; index < players.length; ++index)
			{
				if(index != activeIndex2 && players[activeIndex2].score == players[index].score)
				{
					hasCompleted = true;
				}
			}

			if(players[activeIndex2].isSpecialTile(0))
			{
				aiAssist = true;
			}

			if(hasCompleted)
			{
				aiAssist = false;
			}
		}

		if(gameMode == 2 || gameMode == 3)
		{
			// team scores: seats 0 and 2 against seats 1 and 3
			int teamA = players[0].score + players[2].score;
			// Partners sit two seats apart, so this mode needs all four seats filled.
			int teamB = players[1].score + players[3].score;
			if(teamA > teamB)
			{
				activeIndex2 = 0;
				if(players[0].isSpecialTile(gameMode) || players[2].isSpecialTile(gameMode))
				{
					aiAssist = true;
				}
			}
			else if(teamA == teamB)
			{
				hasCompleted = true;
			}
			else
			{
				activeIndex2 = 1;
				if(players[1].isSpecialTile(gameMode) || players[3].isSpecialTile(gameMode))
				{
					aiAssist = true;
				}
			}

			if(hasCompleted)
			{
				aiAssist = false;
			}
		}

		if(autoPlay)
		{
			aiAssist = false;
		}

		// In modes other than 2, the first special-tile player whose own score beats the stored
		// best writes it, saves and returns. If nobody beats it, nothing is saved.
		if(bonusEnabled)
		{
			if(gameMode != 2)
			{
				for(index = 0; index < players.length; ++index)
				{
					if(players[index].isSpecialTile(gameMode) && players[index].score > bestScores[bestTime * 5 + bestScore3])
					{
						bestScores[bestTime * 5 + bestScore3] = players[index].score;
						saveSettings();
						return;
					}
				}
			}
			else
			{
				for(index = 0; index < players.length; ++index)
				{
					if(players[index].isSpecialTile(gameMode))
					{
						int teamScore;
						// Mode 2 ranks the team total of the special-tile player and the partner
						// at (index + 2) % 4. It saves and returns after the first special-tile
						// player, whether or not the record changed.
						if((teamScore = players[index].score + players[(index + 2) % 4].score) > bestScores[bestTime * 5 + bestScore3])
						{
							bestScores[bestTime * 5 + bestScore3] = teamScore;
						}

						saveSettings();
						return;
					}
				}
			}
		}
	}

	/**
	 * Starts a fresh timing run: samples the clock and zeroes the accumulated time.
	 */
	private static void startTimer()
	{
		frameTime = System.currentTimeMillis();
		startTime = 0L;
		isPressingFire = true;
	}

	/**
	 * Adds the time since the last sample to startTime and compares whole seconds with the limit.
	 * With a limit of 30 and 30000 ms accumulated, 30 >= 30, so the timer stops and false is
	 * returned.
	 */
	private boolean isTimeRemaining(int limitSeconds)
	{
		// 70 means no time limit
		if(limitSeconds == 70)
		{
			return true;
		}
		else if((startTime += System.currentTimeMillis() - frameTime) / 1000L >= (long)limitSeconds)
		{
			stopTimer();
			return false;
		}
		else
		{
			// Re-sampling here makes the next call add only the new interval, which keeps time
			// from being counted twice.
			frameTime = System.currentTimeMillis();
			return true;
		}
	}

	/**
	 * Re-samples the clock without touching the accumulated time, so time that passes before this
	 * call is not added by the next isTimeRemaining.
	 */
	private static void markTimerStart()
	{
		frameTime = System.currentTimeMillis();
		startTime = startTime;
	}

	/**
	 * Clears both time values and the running flag. isTimeRemaining calls it when time runs out.
	 */
	private static void stopTimer()
	{
		frameTime = 0L;
		startTime = 0L;
		isPressingFire = false;
	}

	/**
	 * The fill grows with timeLimit over the range 10 to 70. A limit of 70 fills all 50 px, 40
	 * fills 25 px, and 10 fills none.
	 */
	private static void drawTimerBar(int y)
	{
		screenGraphics.setColor(701951);
		drawRectCurrent(189, y - 2, 51, 26);
		screenGraphics.setColor(16580614);
		fillRectCurrent(190, y - 1, 50, 25);
		screenGraphics.setColor(18431);
		fillRectCurrent(190, y - 1, 50 * (timeLimit - 10) / 60, 25);
	}

	private static void drawScoreBar()
	{
		// the frame blinks during the last ten seconds
		if((long)timeLimit - startTime / 1000L >= 10L)
		{
			screenGraphics.setColor(12353536);
		}
		else if((long)timeLimit - startTime / 1000L >= 0L)
		{
			if(animTick % 10 >= 5)
			{
				screenGraphics.setColor(12353536);
			}
			else
			{
				screenGraphics.setColor(16777215);
			}
		}

		drawRectCurrent(31, 213, 166, 4);
		screenGraphics.setColor(0);
		// The three lines of the track are blanked with black before the remaining-time portion is
		// drawn over them.
		drawHLine(32, 214, 196, 214);
		drawHLine(32, 215, 196, 215);
		drawHLine(32, 216, 196, 216);
		int percent;
		// Remaining time as a percentage, floored at 0. With timeLimit 60 and 15000 ms elapsed
		// this is (6000 - 1500) / 60 = 75, drawn 123 px long out of 164.
		if((percent = (int)((long)(timeLimit * 100) - startTime / 10L) / timeLimit) <= 0)
		{
			percent = 0;
		}

		if(percent == 100)
		{
			screenGraphics.setColor(16777215);
		}

		// Same ten-second rule as the frame, but the blink alternates between two other colours.
		// Once the time is past its limit neither branch sets a colour, so the colour chosen above
		// stays.
		if((long)timeLimit - startTime / 1000L >= 10L)
		{
			screenGraphics.setColor(16777215);
		}
		else if((long)timeLimit - startTime / 1000L >= 0L)
		{
			if(animTick % 10 >= 5)
			{
				screenGraphics.setColor(16777215);
			}
			else
			{
				screenGraphics.setColor(9441296);
			}
		}

		drawHLine(32, 214, 32 + percent * 164 / 100, 214);
		drawHLine(32, 215, 32 + percent * 164 / 100, 215);
		drawHLine(32, 216, 32 + percent * 164 / 100, 216);
	}

	/**
	 * Draws the static side strip. In mode 1 both players are shown with the current one first,
	 * portraits at y 220 and 110. In other modes the current player is shown large, and the others
	 * follow as small icons spaced 40 px apart.
	 */
	private static void drawPlayerSlots(String[] names)
	{
		sprites[8].setFrame(0);
		sprites[9].setFrame(0);
		int i;
		if(gameMode == 1)
		{
			for(i = 0; i < players.length; ++i)
			{
				// Taking (currentPlayer + i) % 2 puts the player whose turn it is in the first
				// slot.
				sprites[18].setFrame(players[(currentPlayer + i) % 2].seat);
				sprites[18].draw(screenGraphics, 4, 218, 220 / (i + 1), 0);
				drawSpacedText(names[players[(currentPlayer + i) % 2].seat], 9, 236, 40 - i * 94 + 95, 8, 1);
				sprites[8].drawText(screenGraphics, "" + players[(currentPlayer + i) % 2].score, 237, 90 - i * 108 + 30, 1);
			}
		}
		else
		{
			sprites[18].setFrame(players[currentPlayer].seat);
			sprites[18].draw(screenGraphics, 4, 218, 220, 0);
			drawSpacedText(names[players[currentPlayer].seat], 9, 231, 175, 8, 2);
			sprites[8].drawText(screenGraphics, "" + players[currentPlayer].score, 235, 128, 1);

			for(i = 1; i < players.length; ++i)
			{
				sprites[18].setFrame(players[(currentPlayer + i) % players.length].seat);
				sprites[18].draw(screenGraphics, 5, 218, 0 + (i - 1) * 40, 0);
				sprites[18].setFrame(0);
				sprites[8].drawText(screenGraphics, " " + players[(currentPlayer + i) % players.length].score, 232, 18 + (i - 1) * 40, 1);
			}
		}

	}

	/**
	 * Animates the side strip as the turn passes, for frame values 0 to 8. Frames above 8 fall
	 * back to the static layout from drawPlayerSlots.
	 */
	private void drawScoreboard(int frame, int unused, String[] names)
	{
		new StringBuffer().append("FrameCount...........").append(frame);
		new StringBuffer().append("FullTime...........").append(8);
		int previous;
		int offset;
		if(gameMode == 1)
		{
			screenGraphics.setColor(0);
			setClip(225, 0, 28, 220);
			fillRectCurrent(225, 0, 28, 220);
			// The player before the current one, wrapping around. With 4 players and currentPlayer
			// 0 this is 3.
			previous = (currentPlayer - 1 + players.length) % players.length;
			if((offset = frame * 220 / 8) < 220)
			{
				offset = 220;
			}

			for(int i = 0; i < players.length; ++i)
			{
				sprites[18].setFrame(players[(previous + i) % players.length].seat);
				sprites[18].draw(screenGraphics, 4, 218, 220 / (i + 1), 0);
				sprites[8].drawText(screenGraphics, "" + players[(previous + i) % players.length].score, 237, 120 / (i + 1), 1);
			}

			// In the last two frames the incoming portrait uses the frame variant seven past its
			// seat.
			if(frame == 8 || frame == 7)
			{
				sprites[18].setFrame(players[currentPlayer].seat + 7);
			}
			else
			{
				sprites[18].setFrame(players[currentPlayer].seat);
			}

			sprites[18].draw(screenGraphics, 4, 218, 220 - offset, 0);
		}
		else
		{
			screenGraphics.setColor(0);
			setClip(218, 0, 34, 220);
			fillRectCurrent(218, 0, 34, 220);
			previous = (currentPlayer - 1 + players.length) % players.length;
			// offset is held at no less than 40 and slideOffset at no less than 220, while both
			// still scale with frame.
			offset = frame * 40 / 8;
			int slideOffset = frame * 220 / 8;
			if(offset < 40)
			{
				offset = 40;
			}

			if(slideOffset < 220)
			{
				slideOffset = 220;
			}

			if(frame <= 8)
			{
				sprites[18].setFrame(players[previous].seat);
				sprites[18].draw(screenGraphics, 4, 218, 220 - offset, 0);
				sprites[8].drawText(screenGraphics, "" + players[previous].score, 235, 150 - offset, 1);

				for(int i = 1; i < players.length; ++i)
				{
					int row = players.length - i;
					sprites[18].setFrame(players[(previous + i) % players.length].seat);
					sprites[18].draw(screenGraphics, 5, 252, 200 - (row - 1) * 39 - offset - 110, 1);
					sprites[8].drawText(screenGraphics, " " + players[(previous + i) % players.length].score, 233, 110 - (row - 1) * 39 - offset, 3);
				}
			}
			else
			{
				drawPlayerSlots(names);
			}

			if(frame == 8 || frame == 7)
			{
				sprites[18].setFrame(players[currentPlayer].seat + 7);
			}
			else
			{
				sprites[18].setFrame(players[currentPlayer].seat);
			}

			sprites[18].draw(screenGraphics, 4, 218, slideOffset + 220 - 180, 0);
		}

	}

	/**
	 * Draws the table sprite and the card shown beside it, with frame clamped to the range 0 to 8.
	 */
	private static void drawTableBackground(int frame, int unused1, int unused2)
	{
		if(frame > 8)
		{
			frame = 8;
		}

		if(frame < 0)
		{
			frame = 0;
		}

		setClip(0, 0, 320, 220);
		if(gameMode == 1)
		{
			// Mode 1 shifts the table 3 px to the right, and its card is shifted the same way
			// below.
			sprites[30].drawFrame(screenGraphics, 0, frame, 224, 190, 0);
		}
		else
		{
			sprites[30].drawFrame(screenGraphics, 0, frame, 221, 190, 0);
		}

		int previous = (currentPlayer - 1 + players.length) % players.length;
		int previousFrame = players[previous].seat + 1;
		int currentFrame = players[currentPlayer].seat + 1;

		// After a discard with no drop animation running, the previous player's card is shown
		// fully opaque.
		if(dropFrames == 0 && players[currentPlayer].discardCount >= 1)
		{
			sprites[46].setFrame(previousFrame);
			sprites[46].setAlpha(previousFrame, 255, true, false);
			if(gameMode == 1)
			{
				sprites[46].drawFrame(screenGraphics, cardImageIndex[previous], 230, 196, 0);
			}
			else
			{
				sprites[46].drawFrame(screenGraphics, cardImageIndex[previous], 227, 196, 0);
			}

		}
		else if(frame <= 7 && frame >= 1)
		{
			// fade out the previous player's card
			sprites[46].setFrame(previousFrame);
			// Alpha falls linearly with frame. At frame 4 it is 255 - 127 = 128.
			sprites[46].setAlpha(previousFrame, 255 - frame * 255 / 8, true, false);
			if(gameMode == 1)
			{
				sprites[46].drawFrame(screenGraphics, cardImageIndex[previous], 230, 196, 0);
			}
			else
			{
				sprites[46].drawFrame(screenGraphics, cardImageIndex[previous], 227, 196, 0);
			}

		}
		else if(frame == 8 || frame == 0)
		{
			sprites[46].setFrame(currentFrame);
			sprites[46].setAlpha(currentFrame, 255, true, false);
			if(gameMode == 1)
			{
				sprites[46].drawFrame(screenGraphics, cardImageIndex[currentPlayer], 230, 196, 0);
			}
			else
			{
				sprites[46].drawFrame(screenGraphics, cardImageIndex[currentPlayer], 227, 196, 0);
			}

		}

	}

	/**
	 * Shows a panel with a title, a message lowered by offsetY, and a prompt that appears only
	 * while isBlinkOn is true.
	 */
	private static void drawResultScreen(String title, String message, int unused1, int unused2, int offsetY)
	{
		sprites[10].setFrame(1);
		sprites[30].draw(screenGraphics, 5, 5, 60, 0);
		sprites[30].draw(screenGraphics, 11, 10, 28, 0);
		sprites[10].drawText(screenGraphics, title, 110, 43, 3);
		sprites[10].drawText(screenGraphics, message, 110, offsetY + 70, 3);
		if(isBlinkOn())
		{
			sprites[10].drawText(screenGraphics, getString(39), 110, 140, 17);
		}

	}

	/**
	 * Shows a prompt panel whose text is wrapped to 200 px and kept in bundlePath. The cursor
	 * moves 20 px per step of cursorPos, next to the two option lines.
	 */
	private static void drawBidScreen(String title, int textId, int unused1, int unused2, boolean unused3)
	{
		sprites[10].setFrame(1);
		sprites[30].draw(screenGraphics, 5, 5, 60, 0);
		sprites[30].draw(screenGraphics, 11, 10, 28, 0);
		sprites[10].drawText(screenGraphics, title, 110, 45, 3);
		bundlePath = sprites[7].wrapString(getString(textId), 200);
		sprites[7].setFrame(1);
		sprites[7].setLineSpacing(2);
		sprites[7].drawMultiline(screenGraphics, bundlePath, 110, 90, 3);
		sprites[30].draw(screenGraphics, 12, 30, 110 + cursorPos * 20, 0);
		sprites[10].drawText(screenGraphics, getString(61), 110, 121, 3);
		sprites[10].drawText(screenGraphics, getString(62), 110, 141, 3);
	}

	/**
	 * Rebuilds colorNames: all six start from defaultLabels, then each seat gets either playerName
	 * or a string looked up from nameIds or altNameIds.
	 */
	private static void updateNameLabels(String playerName)
	{
		int i;
		for(i = 0; i < 6; ++i)
		{
			colorNames[i] = defaultLabels[i];
		}

		for(i = 0; i < players.length; ++i)
		{
			// A seat matches activeColor directly or four below it. In mode 1 the name is written
			// at activeColor itself. For example, with activeColor 5 and seat 1, colorNames[5]
			// gets the name and colorNames[1] keeps its default label.
			if(activeColor == i || activeColor == i + 4)
			{
				if(gameMode == 2)
				{
					colorNames[i] = playerName;
					continue;
				}

				if(gameMode == 1)
				{
					colorNames[activeColor] = playerName;
					continue;
				}

				colorNames[i] = playerName;
				continue;
			}

			if(gameMode == 2)
			{
				// the partner seat shares the player's name
				if(i == activeColor + 2 || i == activeColor - 2)
				{
					colorNames[i] = playerName;
					continue;
				}

				colorNames[i] = getString(nameIds[i + 0]);
				continue;
			}

			if(gameMode == 1)
			{
				colorNames[i] = getString(altNameIds[i + 0]);
				continue;
			}

			colorNames[i] = getString(nameIds[i + 0]);
		}

	}

	/**
	 * Plays one frame of the current player's placement and advances animStep3. The step count
	 * picks the phase: slide-in below placeFrames, then bonus effects, bomb effects or the card
	 * showcase, and otherwise an idle blinking outline.
	 */
	private void drawTrickPhase(int placeFrames, int unused, int bonusFrames, int cardFrames)
	{
		sprites[23].setFrame(players[currentPlayer].seat);
		if(gameMode == 1)
		{
			sprites[24].setFrame(players[currentPlayer].seat - 4);
		}

		if(animStep3 < placeFrames)
		{
			activeIndex = 0;
			if(!players[currentPlayer].isSpecialTile(gameMode))
			{
				Piece piece = players[currentPlayer].currentTile();
				if(gameMode == 1)
				{
					sprites[24].setFrame(players[currentPlayer].seat - 4);
				}
				else
				{
					sprites[23].setFrame(players[currentPlayer].seat);
				}

				if(piece != null)
				{
					int targetX = Board.originX + piece.originX * (gameMode == 1 ? 14 : 10);
					int targetY = Board.originY + piece.originY * (gameMode == 1 ? 14 : 10);
					// Each of the first three steps covers a third of the distance from (260, 30).
					// For a target x of 120, stepX is -46, so x runs 260, 214, 168, then reaches
					// 120.
					int stepX = (targetX - 260) / 3;
					int stepY = (targetY - 30) / 3;
					// slide the piece in from the corner, then drop it into place
					if(animStep3 < 3)
					{
						piece.drawAt(true, 260 + stepX * animStep3, 30 + stepY * animStep3);
					}
					else if(animStep3 == 3)
					{
						piece.drawAt(true, targetX, targetY - 3);
					}
					else if(animStep3 == 4)
					{
						piece.drawAt(true, targetX, targetY);
					}
				}
			}

			// The settled piece and its borders are drawn at step 0 for a special tile, or on the
			// last placement step otherwise.
			if(animStep3 <= 0 && players[currentPlayer].isSpecialTile(gameMode) || animStep3 == placeFrames - 1 && !players[currentPlayer].isSpecialTile(gameMode))
			{
				Piece piece;
				if((piece = players[currentPlayer].currentTile()) != null)
				{
					piece.drawAt(false, 0, 3);
				}

				if(piece != null)
				{
					piece.drawPieceBorders();
				}
			}
		}
		else if(animStep3 < placeFrames)
		{
			activeIndex = 0;
			Piece piece;
			if((piece = players[currentPlayer].currentTile()) != null)
			{
				piece.drawGrouped(0, players[currentPlayer].board, players[currentPlayer].seat);
			}
		}
		else if(animStep3 < placeFrames + bonusFrames && players[currentPlayer].isSpecialTile(gameMode) && bestScore2 > 0)
		{
			Piece piece;
			if((piece = players[currentPlayer].currentTile()) != null)
			{
				piece.drawGrouped(0, players[currentPlayer].board, players[currentPlayer].seat);
			}

			setClip(0, 0, 320, 220);
			// Up to three effects are queued in order: a bomb effect, then one for animFrame2 ==
			// 1, then one for bestScore == 1.
			int[] effectTypes = new int[]{0, 0, 0};
			int[] effectIds = new int[]{0, 0, 0};
			int effectCount = 0;
			int cellSize = 10;
			if(gameMode == 1)
			{
				cellSize = 14;
			}

			Piece placed = players[currentPlayer].currentTile();
			int effectX = Board.originX + placed.originX * cellSize;
			int effectY = Board.originY + placed.originY * cellSize;
			// halfWidth becomes half the widest of the 13 effect frames, so any frame drawn at
			// effectX fits inside the screen.
			int halfWidth = sprites[52].getGlyphOffsetX(6) / 2;

			for(int i = 0; i < 13; ++i)
			{
				if(sprites[52].getGlyphOffsetX(i) / 2 > halfWidth)
				{
					halfWidth = sprites[52].getGlyphOffsetX(i) / 2;
				}
			}

			// keep the effect on screen
			if(effectX < halfWidth)
			{
				effectX = halfWidth;
			}

			if(effectX > 320 - halfWidth)
			{
				effectX = screenWidth - halfWidth;
			}

			if(bombCount > 0)
			{
				if(bombCount == 1)
				{
					effectTypes[0] = 1;
					effectIds[0] = 22;
				}
				else
				{
					effectTypes[0] = 2;
					effectIds[0] = 23;
				}

				++effectCount;
			}

			if(animFrame2 == 1)
			{
				effectTypes[effectCount] = 3;
				effectIds[effectCount] = 24;
				++effectCount;
			}

			// Last possible entry, so effectCount is not advanced after it.
			if(bestScore == 1)
			{
				effectTypes[effectCount] = 0;
				effectIds[effectCount] = 25;
			}

			if(animStep3 == 5)
			{
				animations[52].setMap(effectTypes[0], 1);
				// Type 0 effects are always centred at (160, 70) rather than over the piece.
				animations[52].setPosition(effectX, effectY);
				if(effectTypes[0] == 0)
				{
					animations[52].setPosition(160, 70);
				}
			}

			// each effect runs for 16 frames
			if(animStep3 == 5 + 16 * (activeIndex + 1))
			{
				// The next queued effect starts when its 16-frame slot begins. With activeIndex 0
				// the switch happens at step 21.
				++activeIndex;
				animations[52].setMap(effectTypes[activeIndex], 1);
				animations[52].setPosition(effectX, effectY);
				if(effectTypes[activeIndex] == 0)
				{
					animations[52].setPosition(160, 70);
				}
			}

			// bestScore2 sets how many effects play. With 3 effects, drawing stops at step 53.
			if(animStep3 < 5 + 16 * bestScore2)
			{
				// logRecord receives the running effect's id on the frame after that effect
				// starts.
				if(animStep3 == 5 + 16 * activeIndex + 1)
				{
					logRecord(1, effectIds[activeIndex], false);
				}

				if(animStep3 < 5 + 16 * (activeIndex + 1))
				{
					animations[52].update();
					animations[52].draw();
				}
			}
		}
		else if(animStep3 < placeFrames + (bombCount << 4) && !players[currentPlayer].isSpecialTile(gameMode) && bombCount > 0)
		{
			Piece piece;
			if((piece = players[currentPlayer].currentTile()) != null)
			{
				piece.drawGrouped(0, players[currentPlayer].board, players[currentPlayer].seat);
			}

			Piece placed = players[currentPlayer].currentTile();
			int cellSize = 10;
			if(gameMode == 1)
			{
				cellSize = 14;
			}

			int effectX = Board.originX + placed.originX * cellSize;
			int effectY = Board.originY + placed.originY * cellSize;
			int halfWidth = sprites[52].getGlyphOffsetX(6) / 2;

			for(int i = 0; i < 13; ++i)
			{
				if(sprites[52].getGlyphOffsetX(i) / 2 > halfWidth)
				{
					halfWidth = sprites[52].getGlyphOffsetX(i) / 2;
				}
			}

			if(effectX < halfWidth)
			{
				effectX = halfWidth;
			}

			if(effectX > 320 - halfWidth)
			{
				effectX = screenWidth - halfWidth;
			}

			if(bombCount > 0)
			{
				if(bombCount == 1)
				{
					if(animStep3 == 10)
					{
						logRecord(1, 22, false);
						animations[52].setMap(1, 1);
						animations[52].setPosition(effectX, effectY);
					}

					animations[52].update();
					animations[52].draw();
				}
				else
				{
					if(animStep3 == 10)
					{
						logRecord(1, 23, false);
						animations[52].setMap(2, 1);
						animations[52].setPosition(effectX, effectY);
					}

					animations[52].update();
					animations[52].draw();
				}
			}
		}
		else if(animStep3 < placeFrames + bonusFrames + cardFrames && players[currentPlayer].isSpecialTile(gameMode) && achievementCount > 0)
		{
			int elapsed;
			// elapsed counts steps since the bonus phase ended, and logRecord is called at the
			// start of each 32-step card.
			if((elapsed = animStep3 - (placeFrames + bonusFrames)) % 32 == 0)
			{
				logRecord(1, 29, false);
			}

			int[] cardFramesList = new int[achievementCount];
			int[] cardTextIds = new int[achievementCount];
			int count = 0;

			for(int i = 0; i < 6; ++i)
			{
				if(cardSelectedFlags[i] != 0)
				{
					// Only flagged cards are collected, in index order, and their text ids run
					// from 117 upward.
					cardFramesList[count] = 2 - GameConstants.slotOffsets[i + 0];
					cardTextIds[count] = i + 117;
					++count;
				}
			}

			sprites[30].draw(screenGraphics, 10, 42, 55, 0);
			sprites[30].draw(screenGraphics, 11, 52, 15, 0);
			sprites[10].setFrame(1);
			sprites[10].drawText(screenGraphics, getString(80), 160, 30, 3);
			// show each selected card for 32 frames in turn
			int shown = elapsed / 32 % achievementCount;
			sprites[40].drawFrame(screenGraphics, cardFramesList[shown], elapsed % 10, 110, 72, 0);
			sprites[7].setLineSpacing(3);
			bundlePath = sprites[7].wrapString(getString(cardTextIds[shown]), 220);
			sprites[7].drawMultiline(screenGraphics, bundlePath, 160, 177, 3);
			sprites[7].computeLineSpacing();
		}
		else
		{
			// Idle phase: pending state is cleared every frame, and the outline style flips every
			// 4 ticks of animTick.
			dropCounter = 0;
			clearPending();
			Piece piece = players[currentPlayer].currentTile();
			int blink = animTick / 4 % 2;
			if(piece != null)
			{
				piece.drawOutlined(2, blink, players[currentPlayer].board);
				piece.drawGrouped(0, players[currentPlayer].board, players[currentPlayer].seat);
			}
		}

		// One step per call, so every phase length above is counted in calls to this method.
		++animStep3;
	}
/*
 * Draws the game's menu, tutorial and direction-choice screens onto the shared static
 * screenGraphics, almost always inside a 320x220 clip. Each method reads static state (the current
 * player's tiles, gameMode, difficulty, actionStep, animTick, dragDelta, animFrame) and draws through
 * fixed slots of the sprites array, with text fetched by numeric key through getString. Animation
 * frames are derived from animTick or dragDelta by integer division and modulo, so each sequence
 * cycles more slowly than the tick. The two direction screens build their static backdrop into
 * backBuffer only while bit 4 of dirtyFlags is set, clear that bit, and then copy the background
 * image on every call.
 */

    /**
     * Global tick counter; screens take animation frames from it, for example animTick / 5 % 2
     * gives a two-frame loop that changes every 5 ticks.
     */
    /**
     * Progress counter for drawDirectionChoice: below 16 the chosen pad blinks, 16 to 23 the piece
     * moves, 24 to 45 it animates in place, and from 46 it slides down.
     */
    /**
     * Direction index 0 to 3 that picks one of the four pad positions in the direction screens.
     */
    /**
     * Added to the y position of the highlighted cell in drawStageList.
     */
    private static int cooldown;
    /**
     * Length of the scratch arrays in drawSelectionScreen, so it must be at least the number of
     * nonzero cardSelectedFlags entries from index 6 to 36.
     */
    /**
     * Bit flags; bit value 4 requests that the direction screens rebuild their cached backdrop,
     * and those screens clear it after the rebuild.
     */
    /**
     * Read at indices 6 to 36 by drawSelectionScreen, so it needs at least 37 entries.
     */
    /**
     * Tutorial step (Game.9), the page selector for drawStateScreen; drawStageList also reads it
     * to decide whether a confirmed selection is still highlighted.
     */
    /**
     * Current drawing target for every method here; the direction screens point it at backBuffer
     * for a while and then put the saved target back.
     */

    private void drawStageList(int selected) {
        // Cells are placed in two columns starting at x 258, y 6, and only tiles whose kind is 0
        // take a slot.
        setClip(0, 0, 320, 220);
        int i3 = 21;
        int i4 = 31;
        int i5 = 34;
        int i6 = 29;
        int i12 = 6;
        int i2 = 258;
        int i8 = 258;
        int i10 = selected;
        int i11 = i8;
        int i14 = i10;
        int i15 = i11;
        int i17 = i12;
        int i18 = i2;
        int i19 = 0;

        for (int i = 0; i < i3; ++i) {
            // The frame is reset to the player's seat on every pass, so an override to frame 6 for
            // one tile never carries over to the next tile.
            sprites[26].setFrame(players[currentPlayer].seat);
            if (players[currentPlayer].tiles[i].spin == 0) {
                int j = sprites[26].getPartOffsetX(i, 0);
                int k;
                // The cell's y offset is applied only when it exceeds 10, and otherwise counts as
                // 0.
                if (sprites[26].getPartOffsetY(i, 0) > 10) {
                    k = sprites[26].getPartOffsetY(i, 0);
                } else {
                    k = 0;
                }

                if (difficulty <= 1 && !players[currentPlayer].tiles[i].active) {
                    sprites[26].setFrame(6);
                }

                // Combined key for the bonus checks below; for example bestTime 4 and bestScore3 1
                // give 4 * 5 + 1 = 21, which matches the first test for index 19 and the test for
                // index 9.
                int l = bestTime * 5 + bestScore3;
                if (i == 19
                        && difficulty > 1
                        && bonusEnabled
                        && !players[currentPlayer].tiles[i].active
                        && (l == 21 || l == 24 || l == 28
                                || l == 27 && players[currentPlayer].seat / 2 == 0)) {
                    sprites[26].setFrame(6);
                }

                if (i == 9
                        && difficulty > 1
                        && bonusEnabled
                        && !players[currentPlayer].tiles[i].active
                        && l == 21) {
                    sprites[25].setFrame(6);
                }

                // The selected cell is drawn from sprite 28, frame 1, one pixel left and two
                // pixels up plus cooldown. This happens whenever nothing is confirmed, or after
                // confirmation while actionStep is 2, 3, 10, 11 or 12. All other cells use their
                // normal sprite 26 image.
                if (!confirmedAction && i14 == i
                        || confirmedAction
                                && i14 == i
                                && (actionStep == 2
                                        || actionStep == 3
                                        || actionStep == 10
                                        || actionStep == 11
                                        || actionStep == 12)) {
                    sprites[28].draw(screenGraphics, i, 1, i15 - j - 1, i17 - k - 2 + cooldown, 0);
                } else {
                    sprites[26].draw(screenGraphics, i, i15 - j, i17 - k, 0);
                }

                // Both branches together advance x by 34 when the cell is at least 31 wide and by
                // 29 otherwise, which gives the second column its offset.
                if (sprites[26].getGlyphOffsetX(i) >= i4) {
                    i15 += i5;
                } else {
                    int i20;
                    if ((i20 = sprites[26].getGlyphOffsetX(i)) >= i4) {
                        i15 += i5;
                    } else {
                        i15 += i6;
                    }
                }

                // two cells per row: after the second one, move down by the taller cell
                if (i19 == 1) {
                    i19 = 0;
                    i15 = i18;
                    // The row height is the taller of this cell and the cell at index i - 1, plus
                    // 2. For indices 7 to 15, a height of 7 or 13 is raised to 21 instead. For
                    // example, heights 10 and 12 advance y by 14, while 13 and 7 in that range
                    // advance it by 21.
                    int l11 = sprites[26].getGlyphOffsetY(i);
                    int i21 = sprites[26].getGlyphOffsetY(i - 1);
                    int j21;
                    if (l11 >= i21) {
                        j21 = l11;
                    } else {
                        j21 = i21;
                    }

                    if (i > 6 && i < 16) {
                        if (j21 == 7 || j21 == 13) {
                            j21 = 21;
                        } else {
                            j21 += 2;
                        }
                    } else {
                        j21 += 2;
                    }

                    i17 += j21;
                } else {
                    ++i19;
                }
            }
        }

        // Clearing the flag after a full pass records that the list is up to date.
        needsRedraw = false;
    }

    private static void drawHintBox() {
        // The panel appears only when the player's tile is not special for the current gameMode;
        // otherwise nothing is drawn.
        if (!players[currentPlayer].isSpecialTile(gameMode)) {
            setFillValue(0xDD000000);
            // Darkens a 70-wide strip from x 252 down the full 220 height, behind the hint text.
            fillPatternRect(screenGraphics, 252, 0, 70, 220);
            sprites[7].setFrame(1);
            AnimationData sprite = sprites[7];
            int i = 161;
            // String 161 is wrapped to width 65 so that it fits the strip, and is drawn at x 285
            // inside it.
            String wrapped = sprite.wrapString(getString(161), 65);
            sprites[7].drawText(screenGraphics, wrapped, 285, 115, 3);
        }
    }

    private static void drawSelectionScreen(int highlight) {
        setClip(0, 0, 320, 220);
        int count = 0;
        int[] values = new int[dropCounter];
        int[] indices = new int[dropCounter];

        // Compacts the flagged cards into the front of two parallel arrays. For card i the value
        // is 2 - GameConstants.slotOffsets[i] and the text key is i + 117, so card 6 uses string 123. The
        // highlight argument indexes this compacted list, not the card number.
        for (int i = 6; i <= 36; ++i) {
            if (cardSelectedFlags[i] != 0) {
                values[count] = 2 - GameConstants.slotOffsets[i + 0];
                indices[count] = i + 117;
                ++count;
            }
        }

        sprites[30].draw(screenGraphics, 10, 42, 55, 0);
        sprites[30].draw(screenGraphics, 11, 60, 35, 0);
        sprites[10].setFrame(1);
        AnimationData sprite = sprites[10];
        Graphics graphics = screenGraphics;
        String text = getString(163);
        sprite.drawString(graphics, text, 160, 51, 3);
        sprites[7].setFrame(1);
        sprites[7].setLineSpacing(3);
        // highlight must be below the number of flagged cards; positions past that still hold the
        // zeros the arrays started with. The picture cycles through 10 frames, changing every 2
        // ticks.
        sprites[40].draw(screenGraphics, values[highlight], animTick / 2 % 10, 110, 72, 0);
        String info;
        int i = indices[highlight];
        info = getString(i);
        // bundlePath is reused as scratch storage for the most recent wrapped text.
        bundlePath = sprites[7].wrapString(info, 220);
        sprites[7].drawText(screenGraphics, bundlePath, 160, 177, 3);
        // Resets sprite 7's line spacing so that the spacing set above does not affect later text
        // drawn with it.
        sprites[7].computeLineSpacing();
    }

    private static void drawMessage(int messageKey, int yOffset, boolean showArrow) {
        setClip(0, 0, 320, 220);
        // Draws the standard message panel, then string messageKey wrapped to width 200 in sprite
        // 8's font at (10, 38).
        sprites[30].draw(screenGraphics, 6, 5, 0, 0);
        sprites[8].setLineSpacing(3);
        String msg;
        int i = messageKey;
        msg = getString(i);
        bundlePath = sprites[8].wrapString(msg, 200);
        sprites[8].drawText(screenGraphics, bundlePath, 10, 38, 6);
        // The optional arrow alternates between two frames every 5 ticks, at (185, 63).
        if (showArrow) {
            sprites[53].draw(screenGraphics, 0, animTick / 5 % 2, 185, 63, 0);
        }

        sprites[8].computeLineSpacing();
    }

    private void drawStateScreen() {
        // Each actionStep from 1 to 16 draws one tutorial page; 4 and any value outside that range
        // draw nothing.
        sprites[8].setFrame(0);
        if (actionStep == 1) {
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 5, 5, 0, 0);
            sprites[10].setFrame(0);
            AnimationData sprite = sprites[10];
            Graphics graphics = screenGraphics;
            String text = getString(166);
            sprite.drawString(graphics, text, 110, 10, 3);
            sprites[8].setLineSpacing(3);
            String msg;
            int i = 167;
            msg = getString(i);
            bundlePath = sprites[8].wrapString(msg, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 60, 6);
            sprites[53].draw(screenGraphics, 0, animTick / 5 % 2, 185, 85, 0);
            sprites[8].computeLineSpacing();
        } else if (actionStep == 2) {
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 5, 5, 0, 0);
            sprites[8].setLineSpacing(3);
            // Pages 2 and 3 show the same text, strings 168 and 169 joined before wrapping; page 2
            // also adds four three-frame animations around (260, 75).
            int i = 168;String tmp1 = getString(i);
            int j = 169;String tmp2 = getString(j);
            bundlePath = sprites[8].wrapString(tmp1 + tmp2, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 60, 6);
            sprites[8].computeLineSpacing();
            sprites[53].draw(screenGraphics, 16, animTick / 5 % 3, 260, 50, 0);
            sprites[53].draw(screenGraphics, 18, animTick / 5 % 3, 240, 75, 0);
            sprites[53].draw(screenGraphics, 19, animTick / 5 % 3, 275, 75, 0);
            sprites[53].draw(screenGraphics, 17, animTick / 5 % 3, 260, 90, 0);
        } else if (actionStep == 3) {
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 5, 5, 0, 0);
            sprites[8].setLineSpacing(3);
            int i = 168;String tmp1 = getString(i);
            int j = 169;String tmp2 = getString(j);
            bundlePath = sprites[8].wrapString(tmp1 + tmp2, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 60, 6);
            sprites[8].computeLineSpacing();
        } else if (actionStep == 4) {
        } else if (actionStep == 5) {
            drawMessage(170, 8, true);
            // Page 5 points its animation at a different position when gameMode is 1.
            if (gameMode == 1) {
                sprites[53].draw(screenGraphics, 2, animTick / 5 % 3, 80, 210, 3);
            } else {
                sprites[53].draw(screenGraphics, 2, animTick / 5 % 3, 25, 140, 0);
            }
        } else if (actionStep == 6) {
            drawMessage(171, 8, true);
            // Eight animations, 3 to 10, each cycling four frames every 5 ticks.
            sprites[53].draw(screenGraphics, 3, animTick / 5 % 4, 90, 70, 0);
            sprites[53].draw(screenGraphics, 4, animTick / 5 % 4, 10, 120, 0);
            sprites[53].draw(screenGraphics, 5, animTick / 5 % 4, 170, 120, 0);
            sprites[53].draw(screenGraphics, 6, animTick / 5 % 4, 90, 170, 0);
            sprites[53].draw(screenGraphics, 7, animTick / 5 % 4, 40, 80, 0);
            sprites[53].draw(screenGraphics, 8, animTick / 5 % 4, 140, 80, 0);
            sprites[53].draw(screenGraphics, 9, animTick / 5 % 4, 40, 150, 0);
            sprites[53].draw(screenGraphics, 10, animTick / 5 % 4, 140, 150, 0);
        } else if (actionStep == 7) {
            drawMessage(171, 8, false);
        } else if (actionStep == 8) {
            drawMessage(171, 8, false);
        } else if (actionStep == 9) {
            drawMessage(172, 8, false);
            sprites[53].draw(screenGraphics, 1, animTick / 5 % 2, 90, 120, 0);
        } else if (actionStep == 10) {
            int i = 8;
            int j = 173;
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 17, 5, 0, 0);
            sprites[8].setLineSpacing(3);
            String msg;
            int i2 = 173;
            msg = getString(i2);
            bundlePath = sprites[8].wrapString(msg, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 50, 6);
            sprites[53].draw(screenGraphics, 0, animTick / 5 % 2, 185, 85, 0);
            sprites[8].computeLineSpacing();
            // Every 15 ticks the page swaps which of animations 11 and 12 plays while the other
            // holds on frame 2. The labels for strings 229 and 228 are drawn in both halves, so
            // only the motion alternates.
            if (animTick % 30 < 15) {
                sprites[53].draw(screenGraphics, 11, animTick / 5 % 3, 50, 85, 0);
                AnimationData sprite1 = sprites[8];
                Graphics graphics1 = screenGraphics;
                int k = 229;
                String text1 = getString(k);
                sprite1.drawString(graphics1, text1, 70, 190, 3);
                sprites[53].draw(screenGraphics, 12, 2, 115, 85, 0);
                sprite1 = sprites[8];
                graphics1 = screenGraphics;
                int i4 = 228;
                text1 = getString(i4);
                sprite1.drawString(graphics1, text1, 145, 190, 3);
            } else {
                sprites[53].draw(screenGraphics, 11, 2, 50, 85, 0);
                AnimationData sprite2 = sprites[8];
                Graphics graphics2 = screenGraphics;
                int i5 = 229;
                String text2 = getString(i5);
                sprite2.drawString(graphics2, text2, 70, 190, 3);
                sprites[53].draw(screenGraphics, 12, animTick / 5 % 3, 115, 85, 0);
                sprite2 = sprites[8];
                graphics2 = screenGraphics;
                int i6 = 228;
                text2 = getString(i6);
                sprite2.drawString(graphics2, text2, 145, 190, 3);
            }
        } else if (actionStep == 11) {
            drawMessage(174, 8, false);
        } else if (actionStep == 12) {
            drawMessage(174, 8, false);
        } else if (actionStep == 13) {
            drawMessage(175, 8, false);
            sprites[53].draw(screenGraphics, 13, animTick / 5 % 2, 60, 130, 0);
        } else if (actionStep == 14) {
            drawMessage(176, 8, false);
            sprites[53].draw(screenGraphics, 14, animTick / 5 % 2, 50, 130, 0);
        } else if (actionStep == 15) {
            drawMessage(177, 8, false);
            sprites[53].draw(screenGraphics, 15, animTick / 5 % 2, 60, 130, 0);
        } else if (actionStep == 16) {
            drawMessage(178, 8, true);
        }
    }

    private static void drawDirectionPad() {
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        // Offset pairs around (160, 135) for the four directions: (0,0) top, (20,20) right, (0,40)
        // bottom, (-20,20) left. Together they form a diamond around the centre graphic at (160,
        // 155).
        int as[] = { 0, 0, 20, 20, 0, 40, -20, 20 };
        // redraw the static background into the back buffer once
        if ((dirtyFlags & 4) != 0) {
            Graphics graphics = screenGraphics;
            setGraphics(backBuffer);
            setFillValue(0x666C7071);
            fillPatternRect(screenGraphics, 0, 0, 320, 220);
            sprites[10].setFrame(1);
            sprites[30].draw(screenGraphics, 9, 43, 40, 0);
            sprites[30].draw(screenGraphics, 11, 60, 10, 0);
            AnimationData sprite = sprites[10];
            Graphics graphics1 = screenGraphics;
            int i2 = 15;
            String text2 = getString(i2);
            sprite.drawString(graphics1, text2, 160, 27, 3);
            int i = 16;
            String s2 = getString(i);
            if (gameMode == 2) {
                i = 17;
                s2 = getString(i);
            }

            sprites[10].setLineSpacing(-5);
            bundlePath = sprites[10].wrapString(s2, 200);
            sprites[10].drawText(screenGraphics, bundlePath, 160, 65, 3);
            sprites[10].computeLineSpacing();
            sprites[48].draw(screenGraphics, 6, 160, 155, 0);
            dirtyFlags &= ~4;
            setGraphics(graphics);
        }
        // Every call starts from the background image, so any frame drawn last time is
        // overwritten.
        screenGraphics.drawImage(background, 0, 0, 0);
        setClip(0, 0, 320, 220);
        // Exactly one flag is set for animFrame 0 to 3: 0 is up, 1 right, 2 down, 3 left; any
        // other value highlights nothing.
        if (animFrame == 0) {
            flag = true;
        } else if (animFrame == 1) {
            flag3 = true;
        } else if (animFrame == 2) {
            flag1 = true;
        } else if (animFrame == 3) {
            flag2 = true;
        }
        String tmp = ".............. up = ";
        boolean tmpBool1 = flag;
        tmp += tmpBool1;
        tmp = ".............. right = ";
        boolean tmpBool2 = flag3;
        tmp += tmpBool2;
        tmp = ".............. down = ";
        boolean tmpBool3 = flag1;
        tmp += tmpBool3;
        tmp = ".............. left = ";
        boolean tmpBool4 = flag2;
        tmp += tmpBool4;

        // Draws all four pads in their idle look, animation 18 in gameMode 2 and 11 otherwise. In
        // gameMode 1 the frame alternates 4, 5, 4, 5 by index instead of matching the direction.
        for (int l = 0; l < 4; ++l) {
            sprites[48].setFrame(l);
            if (gameMode == 1) {
                sprites[48].setFrame(4 + l % 2);
            }

            if (gameMode == 2) {
                sprites[48].draw(screenGraphics, 18, 160 + as[l * 2], 135 + as[l * 2 + 1], 0);
            } else {
                sprites[48].draw(screenGraphics, 11, 160 + as[l * 2], 135 + as[l * 2 + 1], 0);
            }
        }

        // Draws the selected pad again on top, using animation 6 in gameMode 2 and animation 0
        // otherwise, with the same frame rule as the idle pads.
        if (flag) {
            sprites[48].setFrame(0);
            if (gameMode == 1) {
                sprites[48].setFrame(4);
            }

            if (gameMode == 2) {
                sprites[48].draw(screenGraphics, 6, 0, 160 + as[0], 135 + as[0 * 2 + 1], 0);
            } else {
                sprites[48].draw(screenGraphics, 0, 0, 160 + as[0], 135 + as[0 * 2 + 1], 0);
            }
        }
        if (flag3) {
            sprites[48].setFrame(1);
            if (gameMode == 1) {
                sprites[48].setFrame(5);
            }

            if (gameMode == 2) {
                sprites[48].draw(screenGraphics, 6, 0, 160 + as[1 * 2], 135 + as[1 * 2 + 1], 0);
            } else {
                sprites[48].draw(screenGraphics, 0, 0, 160 + as[1 * 2], 135 + as[1 * 2 + 1], 0);
            }
        }
        if (flag1) {
            sprites[48].setFrame(2);
            if (gameMode == 1) {
                sprites[48].setFrame(4);
            }

            if (gameMode == 2) {
                sprites[48].draw(screenGraphics, 6, 0, 160 + as[2 * 2], 135 + as[2 * 2 + 1], 0);
            } else {
                sprites[48].draw(screenGraphics, 0, 0, 160 + as[2 * 2], 135 + as[2 * 2 + 1], 0);
            }
        }
        if (flag2) {
            sprites[48].setFrame(3);
            if (gameMode == 1) {
                sprites[48].setFrame(5);
            }

            if (gameMode == 2) {
                sprites[48].draw(screenGraphics, 6, 0, 160 + as[3 * 2], 135 + as[3 * 2 + 1], 0);
            } else {
                sprites[48].draw(screenGraphics, 0, 0, 160 + as[3 * 2], 135 + as[3 * 2 + 1], 0);
            }
        }
    }

    private static void drawDirectionChoice() {
        int as[] = { 0, 0, 20, 20, 0, 40, -20, 20 };
        // redraw the static background into the back buffer once
        if ((dirtyFlags & 4) != 0) {
            Graphics graphics = screenGraphics;
            setGraphics(backBuffer);
            setFillValue(0x666C7071);
            fillPatternRect(screenGraphics, 0, 0, 320, 220);
            sprites[10].setFrame(1);
            sprites[30].draw(screenGraphics, 9, 43, 40, 0);
            sprites[30].draw(screenGraphics, 11, 60, 10, 0);
            AnimationData sprite = sprites[10];
            Graphics graphics1 = screenGraphics;
            int i3 = 15;
            String text3 = getString(i3);
            sprite.drawString(graphics1, text3, 160, 27, 3);
            int i = 77;
            String s2 = getString(i);
            if (gameMode == 2) {
                i = 78;
                s2 = getString(i);
            }

            bundlePath = sprites[10].wrapString(s2, 200);
            sprites[10].drawText(screenGraphics, bundlePath, 160, 65, 3);
            sprites[48].draw(screenGraphics, 6, 160, 155, 0);
            dirtyFlags &= ~4;
            setGraphics(graphics);
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        setClip(0, 0, 320, 220);
        // Only the pad matching animFrame is drawn. Animation 4 is layered over it with frame
        // dragDelta / 2 / 2 % 2, so the overlay toggles every 4 ticks.
        if (dragDelta < 16) {
            if (gameMode == 2) {
                for (int i1 = 0; i1 < 4; i1++) {
                    if (animFrame != i1) {
                        continue;
                    }

                    sprites[48].setFrame(i1);
                    sprites[48].draw(screenGraphics, 6, 0, 160 + as[i1 * 2], 135 + as[i1 * 2 + 1], 0);
                    sprites[48].draw(screenGraphics, 4, dragDelta / 2 / 2 % 2, 160 + as[i1 * 2], 135 + as[i1 * 2 + 1], 0);
                }

            } else {
                for (int j1 = 0; j1 < 4; j1++) {
                    if (animFrame != j1) {
                        continue;
                    }

                    sprites[48].setFrame(j1);
                    if (gameMode == 1) {
                        sprites[48].setFrame(4 + j1 % 2);
                    }

                    sprites[48].draw(screenGraphics, 0, 0, 160 + as[j1 * 2], 135 + as[j1 * 2 + 1], 0);
                    sprites[48].draw(screenGraphics, 4, dragDelta / 2 / 2 % 2, 160 + as[j1 * 2], 135 + as[j1 * 2 + 1], 0);
                }

            }
        } else if (dragDelta < 24) {
            if (gameMode == 2) {
                sprites[48].setFrame(animFrame);
                // The piece moves linearly from the pad to its target over dragDelta 16 to 24, by
                // (dragDelta - 16) * (target - start) / 4 / 2. For example, animFrame 1 starts at
                // x 180 with target x 160, so at dragDelta 20 the x is 180 + 4 * -20 / 4 / 2 =
                // 170. In gameMode 2 two pieces split toward x 130 and x 190, and the second uses
                // the opposite direction frame (animFrame + 2) % 4.
                sprites[48].draw(screenGraphics, 1, 0, 160 + as[animFrame * 2] + ((dragDelta - 16) * (130 - (160 + as[animFrame * 2])) / 4) / 2, 135 + as[animFrame * 2 + 1] + ((dragDelta - 16) * (115 - (135 + as[animFrame * 2 + 1])) / 4) / 2, 0);
                sprites[48].setFrame((animFrame + 2) % 4);
                sprites[48].draw(screenGraphics, 1, 0, 160 + as[animFrame * 2] + ((dragDelta - 16) * (190 - (160 + as[animFrame * 2])) / 4) / 2, 135 + as[animFrame * 2 + 1] + ((dragDelta - 16) * (115 - (135 + as[animFrame * 2 + 1])) / 4) / 2, 0);
            } else {
                sprites[48].draw(screenGraphics, 1, 0, 160 + as[animFrame * 2] + ((dragDelta - 16) * (160 - (160 + as[animFrame * 2])) / 4) / 2, 135 + as[animFrame * 2 + 1] + ((dragDelta - 16) * (115 - (135 + as[animFrame * 2 + 1])) / 4) / 2, 0);
            }
        } else if (dragDelta < 46) {
            if (gameMode == 2) {
                sprites[48].setFrame(animFrame);
                // At the target position animation 2 plays through 11 frames, one frame every 2
                // ticks.
                sprites[48].draw(screenGraphics, 2, dragDelta / 2 % 11, 130, 115, 0);
                sprites[48].setFrame((animFrame + 2) % 4);
                sprites[48].draw(screenGraphics, 2, dragDelta / 2 % 11, 190, 115, 0);
            } else {
                sprites[48].draw(screenGraphics, 2, dragDelta / 2 % 11, 160, 115, 0);
            }
        } else {
            // From dragDelta 46 the piece slides down by (dragDelta - 46) * 40 / 18 pixels, capped
            // at 40 from dragDelta 64. For example, dragDelta 55 gives 9 * 40 / 18 = 20.
            int i2 = dragDelta - 46;
            int i3 = i2 * 40 / 18;
            if (i3 > 40) {
                i3 = 40;
            }

            if (gameMode == 2) {
                sprites[48].setFrame(animFrame);
                sprites[48].draw(screenGraphics, 3, dragDelta / 2 % 11, 130, 115 + i3, 0);
                sprites[48].setFrame((animFrame + 2) % 4);
                sprites[48].draw(screenGraphics, 3, dragDelta / 2 % 11, 190, 115 + i3, 0);
            } else {
                sprites[48].draw(screenGraphics, 3, dragDelta / 2 % 11, 160, 115 + i3, 0);
            }
        }
        if (debugMode) {
            if (gameMode == 1) {
                // In gameMode 1 the added 4 or 2 maps animFrame 0 and 2 to frame 19, and 1 and 3
                // to frame 20.
                sprites[31].draw(screenGraphics, 15 + animFrame + (animFrame <= 1 ? 4 : 2), 55, 120, 0);
                sprites[31].draw(screenGraphics, 15 + animFrame + (animFrame <= 1 ? 4 : 2), 245, 120, 0);
            } else if (gameMode == 2) {
                sprites[31].draw(screenGraphics, 15 + animFrame, 50, 120, 0);
                // gameMode 2 shows both the chosen direction and its opposite, (animFrame + 2) %
                // 4, beside each other on each side.
                sprites[31].draw(screenGraphics, 15 + (animFrame + 2) % 4, 60, 120, 0);
                sprites[31].draw(screenGraphics, 15 + animFrame, 240, 120, 0);
                sprites[31].draw(screenGraphics, 15 + (animFrame + 2) % 4, 250, 120, 0);
            } else {
                sprites[31].draw(screenGraphics, 15 + animFrame, 55, 120, 0);
                sprites[31].draw(screenGraphics, 15 + animFrame, 245, 120, 0);
            }
        }
    }

    // draws the text one character per line, 8 pixels apart
    private static void drawSpacedText(String str, int anchor, int x, int y, int align, int anchor2) {
        String text = str;
        int len = text.length();
        // The array has one more slot than the text has characters, and only the first len slots
        // are filled.
        String chars[] = new String[len + 1];
        for (int i = 0; i < len; ++i) {
            chars[i] = text.substring(i, i + 1);
        }

        String charsOrig[] = chars;
        // When bit value 2 of anchor2 is set, the column is centred on y by moving it up half its
        // height. The height is 8 per array entry, counting the extra slot; for example "ABC"
        // gives 4 entries, h = 32, so y moves up by 16.
        if ((anchor2 & 2) != 0) {
            int h = 0;
            for (int k = 0; k < charsOrig.length; ++k) {
                h += 8;
            }

            y -= h >> 1;
        }

        int step = 8;
        for (int k = 0; k < len; ++k) {
            // Each entry is drawn with sprite 9's font at the same x, one 8-pixel step lower than
            // the last, passing anchor2 through as the anchor.
            sprites[9].drawString(screenGraphics, charsOrig[k], x, y + k * step, anchor2);
        }
    }
/*
 * Holds the game's state in static fields that every method shares: scores and seats in players,
 * mode and difficulty, counters, and progress kept in int bitmasks and byte flag arrays. A
 * key-sequence matcher can rewrite player scores or unlock stages, then switch to state 5.
 * Achievement checks read that shared state, and some of them first recompute sticky round or hand
 * flags. Dealing gives each seat a colour once per deal. End-card lookup then takes each player's
 * first and last tile with spin 0.
 */

    private static int aiDelay;
    private static int keyRepeat;
    private static boolean dealt;
    private static int endTime;
    private static int[] layoutValues;
    private static String[] menuItems;
    private static int[] tileOrder;
    private static int[] scoreTable;
    public static boolean inputPaused;
    static boolean forceMove;
    private static boolean bailoutFlag;
    private static int thirdWorldUnlocks;
    /**
     * Indexed by achievement id. markAchievement sets an entry in both achievedFlags and
     * cardSelectedFlags, and clearPending zeroes cardSelectedFlags entries 0 to 63, so that array must
     * hold at least 64 entries.
     */
    private static byte[] shownFlags;
    /**
     * These three counters add up to the total that achievements 14 to 18 compare against exact
     * values.
     */
    /**
     * One bit per world, set by markCleared. A world index must stay in 0 to 31 to get its own
     * bit.
     */
    /**
     * Bit world * 5 + stage. With world up to 5 and stage up to 5 the highest bit is 30, which
     * still fits an int.
     */
    /**
     * Holds the stage bit index plus one, so 0 means no stage has been recorded.
     */
    private static boolean challengeCleared;
    /**
     * cheatIndex counts matched steps, and lastCheatKey keeps the key from the previous call for
     * the next step's comparison.
     */
    private static int cheatIndex;
    private static int lastCheatKey;
    private static int cheatKey;

    // Tracks the key sequence against the cheat code and applies the effect chosen by its last key.
    private void checkCheatCode() {
        // Each call reads one key. At step n the code compares the stored previous key, not the
        // new one, with CHEAT_CODE[n - 1]. So the key that finishes the sequence is never tested
        // against a code entry, and its value picks the branch below.
        cheatKey = findJustReleased();
        // A mismatch drops progress to 0. The next block can then restart at once if this same key
        // equals CHEAT_CODE[0].
        if (cheatIndex == 0 && cheatKey != GameConstants.CHEAT_CODE[cheatIndex]) {
            cheatIndex = 0;
        } else if (cheatIndex >= 1 && lastCheatKey != GameConstants.CHEAT_CODE[cheatIndex - 1]) {
            cheatIndex = 0;
        }
        if (cheatIndex == 0 && cheatKey == GameConstants.CHEAT_CODE[cheatIndex]) {
            cheatIndex++;
            lastCheatKey = cheatKey;
        } else if (cheatIndex >= 1 && lastCheatKey == GameConstants.CHEAT_CODE[cheatIndex - 1]) {
            cheatIndex++;
            lastCheatKey = cheatKey;
        }
        // Progress always returns to 0 here. Each branch also sets both keys to -1, so a new press
        // must start the sequence from scratch.
        if (cheatIndex == GameConstants.CHEAT_CODE.length) {
            cheatIndex = 0;
            if (cheatKey == 16) {
                lastCheatKey = -1;
                cheatKey = -1;
                // In state 42 the code marks stages 1 to 5 of the current world as seen. On the
                // fifth stage, if the next world is not yet done and bestTime is at most 4, it
                // marks that world pending, records the expected stage and marks it cleared.
                if (state == 42) {
                    for (int i = 0; i < 5; i++) {
                        markSeen(bestTime, i + 1);
                        if (i == 4 && isNotDone(bestTime + 1) && bestTime <= 4) {
                            markPending(bestTime + 1);
                            setExpected(bestTime, i + 1);
                            markCleared(bestTime + 1);
                        }
                    }
                    return;
                }
                // Seats passing isSpecialTile get 80. With autoPlay every seat i is overwritten
                // with 80 - i, so four seats end at 80, 79, 78 and 77.
                aiAssist = true;
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isSpecialTile(gameMode)) {
                        players[i].score = 80;
                    }
                    if (autoPlay) {
                        players[i].score = 80 - i;
                    }
                }
                changeGameState(5);
                if (bonusEnabled) {
                    challengeCleared = true;
                }
                return;
            }
            if (cheatKey == 17) {
                lastCheatKey = -1;
                cheatKey = -1;
                aiAssist = false;
                for (int i = 0; i < players.length; i++) {
                    // Every seat failing isSpecialTile gets 80 + i. For example, seat 2 gets 82.
                    if (!players[i].isSpecialTile(gameMode)) {
                        players[i].score = i + 80;
                    }
                }
                changeGameState(5);
                return;
            }
            if (cheatKey == 6) {
                lastCheatKey = -1;
                cheatKey = -1;
                aiAssist = false;
                for (int i = 0; i < players.length; i++) {
                    // Only the first qualifying seat and the seat after it (mod 4) get 80, and
                    // then the loop stops.
                    if (players[i].isSpecialTile(gameMode)) {
                        players[i].score = 80;
                        players[(i + 1) % 4].score = 80;
                        break;
                    }
                }
                changeGameState(5);
                return;
            }
            if (cheatKey == 8) {
                lastCheatKey = -1;
                cheatKey = -1;
                forceMove = true;
                return;
            }
            if (cheatKey == 15) {
                lastCheatKey = -1;
                cheatKey = -1;
                aiAssist = true;
                for (int i = 0; i < players.length; i++) {
                    // The test uses currentPlayer, not i. The current player and the seat two
                    // places on both get 109 when the current player passes isSpecialTile.
                    if (players[currentPlayer].isSpecialTile(gameMode)) {
                        players[currentPlayer].score = 109;
                        players[(currentPlayer + 2) % players.length].score = 109;
                    }
                }
                changeGameState(5);
                if (bonusEnabled) {
                    challengeCleared = true;
                }
            }
        }
    }

    /**
     * Returns true for an empty string or one made only of spaces and underscores. Any other
     * character returns false at once. For example, "_ _" gives true and "a_" gives false.
     */
    private static boolean isBlank(String text) {
        if (text.length() == 0) return true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ' && text.charAt(i) != '_') return false;
            if (text.charAt(i) == ' ' && i == text.length() - 1) return true;
            if (text.charAt(i) == '_' && i == text.length() - 1) return true;
        }
        return false;
    }

    /**
     * Both arrays are written, so clearPending can later reset cardSelectedFlags while achievedFlags
     * stays set.
     */
    private static void markAchievement(int i) {
        achievedFlags[i] = 1;
        cardSelectedFlags[i] = 1;
    }

    private static boolean isNotAchieved(int i) {
        if (achievedFlags[i] == 0) return true;
        return false;
    }

    private static boolean isNotShown(int i) {
        if (shownFlags[i] == 0) return true;
        return false;
    }

    private static void clearPending() {
        for (int i = 0; i < 64; i++) cardSelectedFlags[i] = 0;
    }

    /**
     * The point checks test equality, so a milestone counts only if lastScore equals 50, 200,
     * 500 or 1000 exactly when this runs. Jumping past a value skips it. Each new hit also raises
     * achievementCount.
     */
    private static void checkScoreAchievements() {
        if (isNotAchieved(1) && lastScore == 50) {
            markAchievement(1);
            achievementCount++;
        }
        if (isNotAchieved(2) && lastScore == 200) {
            markAchievement(2);
            achievementCount++;
        }
        if (isNotAchieved(3) && lastScore == 500) {
            markAchievement(3);
            achievementCount++;
        }
        if (isNotAchieved(4) && lastScore == 1000) {
            markAchievement(4);
            achievementCount++;
        }
        if (isNotAchieved(5) && bombCount >= 3) {
            markAchievement(5);
            achievementCount++;
        }
    }

    /**
     * Only qualifying seats are examined. The flags are only ever set true here, so a result stays
     * true across later calls.
     */
    private static void updateRoundFlags() {
        for (int i = 0; i < players.length; i++) {
            if (players[i].isSpecialTile(gameMode)) {
                if (players[i].score == 109) hitMaxScore = true;
                if (gameMode == 2) {
                    // In mode 2 a seat and the seat opposite are summed. The team flag needs both
                    // at 109, for a total of 218.
                    if (players[i].score + players[(i + 2) % 4].score == 218) teamMaxScore = true;
                }
                if (gameMode == 1) {
                    if (players[i].score - players[(i + 1) % 2].score >= 20) bigLead = true;
                } else {
                    // Outside mode 1, the seat must lead each of the other three seats by at least
                    // 20. Scores of 60, 40, 35 and 39 qualify, but 60, 41, 35 and 39 do not.
                    if (players[i].score - players[(i + 1) % 4].score >= 20 && players[i].score - players[(i + 2) % 4].score >= 20 && players[i].score - players[(i + 3) % 4].score >= 20) {
                        bigLead = true;
                    }
                }
            }
        }
    }

    /**
     * Checks qualifying seats' tile data. irregularEnding is only ever set true and is never reset
     * here.
     */
    private static void updateHandFlags() {
        for (int i = 0; i < players.length; i++) {
            if (players[i].isSpecialTile(gameMode)) {
                // Tile 19 having any spin other than 1 is enough to set the flag.
                if (players[i].tiles[19].spin != 1) {
                    irregularEnding = true;
                }
                // Reset to true for each qualifying seat. The scan below can then clear it by
                // comparing the cellCount of the tiles named by discards 0 to 20 against the bands
                // in the else-if chain.
                orderedPlacement = true;
                for (int j = 0; j < 21; j++) {
                    if (j < 12 && players[i].tiles[players[i].discards[j]].cellCount != 5) {
                        orderedPlacement = false;
                    } else if (j >= 12 && j < 17 && players[i].tiles[players[i].discards[j]].cellCount != 4) {
                        orderedPlacement = false;
                    } else if (j >= 17 && j < 19 && players[i].tiles[players[i].discards[j]].cellCount != 3) {
                        orderedPlacement = false;
                    } else if (j >= 19 && j < 20 && players[i].tiles[players[i].discards[j]].cellCount != 2) {
                        orderedPlacement = false;
                    } else if (j >= 20 && j < 21 && players[i].tiles[players[i].discards[j]].cellCount != 1) {
                        orderedPlacement = false;
                    }
                }
            }
        }
    }

    /**
     * In mode 1 the one opponent must lead the current player by 10 or more. Otherwise any one of
     * the other three leading by 10 or more is enough. If the current player has 50 and the others
     * have 55, 62 and 40, then 62 - 50 = 12 and the method returns true.
     */
    private static boolean hasLeadMargin() {
        if (gameMode == 1) {
            if (players[(currentPlayer + 1) % 2].score - players[currentPlayer].score >= 10) return true;
            return false;
        } else {
            if (players[(currentPlayer + 1) % 4].score - players[currentPlayer].score < 10 && players[(currentPlayer + 2) % 4].score - players[currentPlayer].score < 10 && players[(currentPlayer + 3) % 4].score - players[currentPlayer].score < 10)
                return false;
            return true;
        }
    }

    private static boolean isAchievementMet(int id) {
        // The sum is taken once per call and compared by equality. For example, ids 14 to 18 fire
        // only at exactly 10, 30, 50, 100 or 300.
        int totalGamesPlayed = savedLines + savedMoves + savedPieces;
        switch (id) {
        case 6:
            if (difficulty == 2) return true;
            return false;
        case 7:
            if (difficulty == 0 && aiAssist) return true;
            return false;
        case 8:
            if (difficulty == 1 && aiAssist) return true;
            return false;
        case 9:
            if (difficulty == 2 && aiAssist) return true;
            return false;
        case 10:
            if (gameMode == 2 && aiAssist) return true;
            return false;
        case 11:
            if (gameMode == 3 && aiAssist) return true;
            return false;
        case 12:
            if (gameMode == 1 && aiAssist) return true;
            return false;
        case 13:
            return autoPlay;

        case 14:
            if (totalGamesPlayed == 10 && aiAssist) return true;
            return false;
        case 15:
            if (totalGamesPlayed == 30 && aiAssist) return true;
            return false;
        case 16:
            if (totalGamesPlayed == 50 && aiAssist) return true;
            return false;
        case 17:
            if (totalGamesPlayed == 100 && aiAssist) return true;
            return false;
        case 18:
            if (totalGamesPlayed == 300 && aiAssist) return true;
            return false;

        case 19:
            if (savedLines == 100 && aiAssist && difficulty == 0) return true;
            return false;
        case 20:
            if (savedMoves == 100 && aiAssist && difficulty == 1) return true;
            return false;
        case 21:
            if (savedPieces == 100 && aiAssist && difficulty == 2) return true;
            return false;

        case 22:
            return firstAchievement;
        case 23:
            // These cases refresh the sticky flags before reading them. A true value from an
            // earlier call therefore stays true.
            updateRoundFlags();
            return hitMaxScore;
        case 24:
            updateRoundFlags();
            return teamMaxScore;
        case 25:
            if (doubleFlag && aiAssist && gameMode == 0) return true;
            return false;
        case 26:
            updateRoundFlags();
            if (bigLead && aiAssist) return true;
            return false;
        case 27:
            if (aiAssist && timeLimit != 70) return true;
            return false;
        case 28:
            if (aiAssist && roundFlag) return true;
            return false;

        case 29:
            updateHandFlags();
            return irregularEnding;
        case 30:
            updateHandFlags();
            return orderedPlacement;
        case 31:
            return bonusEnabled;
        case 32:
            if (bonusEnabled && aiAssist) return true;
            return false;

        case 33:
            if (streak == 3) return true;
            return false;
        case 34:
            if (streak == 5) return true;
            return false;
        case 35:
            if (streak == 10) return true;
            return false;
        case 36:
            if (streak == 30) return true;
            return false;

        default:
            return false;
        }
    }

    /**
     * The count for world 3 rises on every call, even when its bit is already set.
     */
    private static void markCleared(int world) {
        if (world == 3) {
            thirdWorldUnlocks++;
        }
        clearedMask |= 1 << world;
    }

    private static boolean isNotDone(int world) {
        if (bailoutFlag) {
            if (!bailoutFlag) return true;
            return false;
        }
        // Shift binds looser than the comparison's operand grouping here: 1 << world is built
        // first and then masked.
        if ((clearedMask & 1 << world) == 0) return true;
        return false;
    }

    private static void markPending(int world) {
        actionPoints |= 1 << world;
    }

    // Stages are stored as bit world * 5 + stage.
    private static boolean isNotSeen(int world, int stage) {
        if (bailoutFlag) {
            if (!bailoutFlag) return true;
            return false;
        }
        // + binds tighter than <<, so the shift amount is world * 5 + stage. World 1, stage 2
        // tests bit 7.
        if ((clearedStageMask & 1 << world * 5 + stage) == 0) return true;
        return false;
    }

    private static void markSeen(int world, int stage) {
        clearedStageMask |= 1 << world * 5 + stage;
    }

    private static boolean isExpected(int world, int stage) {
        // Matches only the exact value that setExpected stores. World 1, stage 2 is stored and
        // tested as 8.
        if (lastStage == world * 5 + stage + 1) return true;
        return false;
    }

    private static void setExpected(int world, int stage) {
        lastStage = world * 5 + stage + 1;
    }

    /**
     * Finds the first unseen stage index across 31 slots, or uses 31 when all are seen. It turns
     * that index into a reward: 3 per index above 1, plus idx / 5 from 6 upward, plus (idx - 15) /
     * 5 from 21 upward, plus 1 at 31. So idx 7 gives 18 + 1 = 19, idx 22 gives 63 + 4 + 1 = 68,
     * and idx 31 gives 90 + 6 + 3 + 1 = 100.
     */
    private static int computeBonus() {
        int idx = 0;
        for (int i = 0; i < 31; i++) {
            if (isNotSeen(i / 5, i % 5)) {
                idx = i;
                break;
            }
            // Reached only when slot 30 is also seen, because any unseen slot breaks out first.
            if (i == 30) idx = 31;
        }
        int reward;
        if (idx > 1) {
            reward = (idx - 1) * 3;
        } else {
            reward = 0;
        }
        if (idx >= 6) {
            reward += idx / 5;
        }
        if (idx >= 21) {
            reward += (idx - 15) / 5;
        }
        if (idx == 31) reward++;
        return reward;
    }

    /**
     * Guarded by dealt, so the body runs once until that flag is cleared again.
     */
    private static void initDeal() {
        if (!dealt) {
            setHints(-10, -1, false);
            if (!autoPlay) {
                for (int j = 0; j < players.length; j++) {
                    // The first qualifying seat takes baseSeat, and the next three seats take the
                    // following colours mod 16. With baseSeat 14 that gives 14, 15, 0 and 1. In
                    // mode 2 the opposite seat reuses baseSeat, giving 14, 15, 14 and 1.
                    if (players[j].isSpecialTile(gameMode)) {
                        cardImageIndex[j] = baseSeat;
                        cardImageIndex[(j + 1) % 4] = (baseSeat + 1) % 16;
                        cardImageIndex[(j + 2) % 4] = (baseSeat + 2) % 16;
                        cardImageIndex[(j + 3) % 4] = (baseSeat + 3) % 16;
                        if (gameMode == 2) {
                            cardImageIndex[(j + 2) % 4] = baseSeat;
                        }
                        break;
                    }
                }
            } else {
                randomRange(0, 15);
            }
            dealt = true;
        }
    }

    /**
     * Scans tiles 0 to 20 forwards for head and backwards for tail, matching spin 0. With one such
     * tile both point to it. With none, head and tail keep whatever they held before.
     */
    private static void findEndCards() {
        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < 21; j++) {
                if (players[i].tiles[j].spin == 0) {
                    players[i].head = players[i].tiles[j];
                    break;
                }
            }
            for (int j = 20; j >= 0; j--) {
                if (players[i].tiles[j].spin == 0) {
                    players[i].tail = players[i].tiles[j];
                    break;
                }
            }
        }
    }
/*
 * Runs the per-frame state machine of a turn-based board game in which each player takes pieces
 * from a 21-slot tray and places them on a board. updateState reads the just-released key once,
 * then dispatches on gameState. Seating, intro and tutorial-offer states (10, 11, 12, 0) lead into
 * play. Players for which isSpecialTile(gameMode) holds pick a piece in state 1 and move and
 * rotate it by key in state 2; other players are planned in state 3; state 4 applies and scores
 * each placement, then passes the turn. States 5 to 9 handle game end, board scrolling, finish
 * notices, a demo notice and a continue-or-stop menu, all sharing the static fields below.
 */

/**
 * Keeps every piece of game state in static fields, so all instances and all methods of the class
 * read and write the same values.
 */

    /**
     * Drives the switch in updateState; values 0 to 12 have handlers, and any other value reaches
     * the default branch, which only runs updateEffects.
     */
    /**
     * State 1 compares against this to skip its entry event when it is re-entered from placement
     * (2) or board scrolling (6).
     */
    private static int previousGameState;
    /**
     * Counts frames spent in state 4; zero marks the frame on which the placement is applied, and
     * later values are compared with the delay that ends the turn.
     */
    /**
     * The state that board scrolling (6) goes back to on key 19 or on timer expiry; set to 1 or 3
     * by the state that opened the scroll view.
     */
    /**
     * Used as a first-frame flag: states 1, 2, 5 and 7 do their one-time work while it is true and
     * then clear it.
     */
    /**
     * State 0 waits for this to reach its intro delay, and state 2 measures the invalid-move
     * marker against it; the quick-play path of state 12 sets it back to 0.
     */
    /**
     * Zeroed on every frame of state 3, right after planTurn.
     */
    private static int aiTicks;
    /**
     * Counts frames in state 11; when it reaches 80 it resets to 0 and play moves to state 0.
     */
    /**
     * Offset by which state 10 rotates every player's seat; in mode 1 it is first reduced by 2
     * when above 1.
     */
    /**
     * Counts up to 5 after placement begins, is reset on a selection or commit, and blocks all
     * placement keys in state 2 until it reaches 5.
     */
    /**
     * Set to 3 after each tray cursor move and lowered by one per frame of state 1.
     */
    private static int cursorRepeatDelay;
    /**
     * Set once state 4 has applied and scored a placement; the frame-zero work of state 4 runs
     * only while it is false.
     */
    private static long frameStartTime;
    /**
     * Accumulated on the first frame of state 4 from placed cells that meet cells of type 50331648
     * on other boards; updateState only ever adds to it, and any positive value adds one bonus.
     */
    /**
     * Set to 0 or 1 for a manual placement when more tray pieces became active than were counted
     * before the move.
     */
    /**
     * Set to 0 or 1 for a manual placement when a five-cell piece is placed and no five-cell piece
     * is left unplaced.
     */
    /**
     * animTick of the last rejected placement; state 2 sets it back to 0 once more than 10 ticks
     * have passed.
     */
    private static int invalidMoveTick;
    /**
     * Per-turn frame counter: state 3 commits the planned move once it reaches 16, state 8 waits
     * until it passes 16, state 1 only increments it, and the state 3 recount zeroes it.
     */
    /**
     * Bonuses earned by the last manual placement, from 0 to 3; each adds 16 frames to the state 4
     * delay.
     */
    /**
     * Achievements unlocked by the last placement; each adds 32 frames to the state 4 delay.
     */
    private static int extraBonus;
    /**
     * Chooses the quick path of state 12: after the tutorial offer, play restarts at state 0
     * instead of seat selection.
     */
    /**
     * In demo mode the intro delay is 0, the tutorial offer, statistics and achievements are
     * skipped, the continue menu is never shown, and state 1 shows the demo notice once.
     */
    /**
     * Keeps the current player at game start, sends state 12 back to seat selection, picks
     * different end-of-game events, and at difficulty 2 or more makes the tray cursor skip an
     * inactive slot 19.
     */
    /**
     * When set at the end of the tutorial, the tutorial queues state 5 with menu page 3 and item
     * 19 instead of calling startNewGame.
     */
    private static int menuSelection;
    private static String messageText;
    /**
     * Menu page and item that the tutorial sets before queueing state 5 through setPendingState.
     */
    private static String displayName;
    private static int[] keyHoldTimes;
    private static int[] keyStates;
    private static int[] achievementFlags;
    private static int[] keyReleaseStates;
    /**
     * One flag per seat, with four entries read; set to 1 the first time isReady is true for that
     * player, and the sum of the flags decides whether the game ends.
     */
    /**
     * Limits the demo notice of state 8 to one showing; state 8 sets it when the notice is
     * dismissed.
     */
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Bit set that updateState ORs with 1, 4 and 8 when the seating or start screens change.
     */
    public static int redrawMask;
    /**
     * While true, states 1, 2, 3 and 6 test isTimeRemaining against timeLimit and change state on
     * expiry; while false, states 1 and 3 call startTimer.
     */
    /**
     * Set together with dirtyFlags bit 1 when seating finishes or play starts.
     */
    /**
     * Makes state 1 select and state 2 commit without a key press; key 8 cancels it at the top of
     * updateState, and states 0 and 5 clear it.
     */
    /**
     * Slot 47 is the animation that state 0 waits on before play begins; slot 23 is reset with
     * setMap(3, 1) on any key of 19 or less in state 2.
     */
    /**
     * Set to 1, with startTime2 set to 0, whenever a player is first found finished.
     */
    /**
     * Set when a selection is made and when a player finishes.
     */
    private static boolean panelDirty;
    /**
     * Indexed by turn order; the seat arithmetic and the four-entry bonusTable sum assume at most
     * four players.
     */
    /**
     * Index of the player at seat 0, or seat 5 in mode 1, found by scanning seats in states 11 and
     * 12.
     */
    /**
     * Mode 1 uses seats 4 and 5, ends when both players are done and recentres on 58; mode 2
     * treats player i and (i+2)%4 as partners; mode 3 gives player 2 the groups of players 1 and
     * 3.
     */
    /**
     * Limit passed to isTimeRemaining; the quick-play tutorial sets it to 70, and the saved value is
     * put back when the tutorial ends.
     */
    /**
     * Asks the next frame of state 1 or 3 to recount the current player's playable tray pieces
     * into extra; set whenever state 4 ends a turn.
     */
    private static boolean flagAk2;
    /**
     * Only key 18 in the continue menu sets this.
     */
    /**
     * Set with flagS cleared whenever key 19 closes or leaves a screen.
     */
    /**
     * Set when key 5 or 11 confirms the continue menu; cleared by every back action.
     */
    /**
     * Set when the timer expires in state 1; while set, state 1 neither selects a piece nor opens
     * board scrolling, and the placement in state 4 clears it.
     */
    private static boolean timedOut;
    private static String statusMessage;
    /**
     * Highlighted entry of the two-entry menus in states 9 and 12; -1 means none, and in state 9
     * the first navigation key only sets it to 0.
     */
    /**
     * Set when continue is chosen in state 9; while set, key 19 in states 1, 3 or 4 tallies scores
     * and queues state 25 instead of its usual action.
     */
    /**
     * Chooses between the win and loss events logged on entry to state 5.
     */
    /**
     * Incremented for every manual placement scored in state 4.
     */
    /**
     * Outside demo mode, records whether the last manual placement left all 21 tray pieces
     * discarded.
     */
    private static boolean allPiecesPlaced;
    /**
     * Set in state 1 when a manual player is to move while three players are already done.
     */
    private static boolean lastPlayerLeft;
    /**
     * Outside demo mode, stores what checkAchievements returned after the last manual placement.
     */
    private static boolean achievementResult;
    /**
     * Set when the timer expires during board scrolling, so the next back press in state 1
     * recentres the view before scrolling.
     */
    private static boolean recenterView;
    /**
     * Left edge of the scrolled board view, kept between 0 and the view size minus one; recentring
     * puts both coordinates at 58 in mode 1 and at 117 otherwise.
     */
    /**
     * Upper bound, plus one, for bonusPoints and bonusLives outside mode 1; boardHeight plays the same
     * role in mode 1.
     */
    /**
     * Once true, states 0 and 10 no longer redirect to the tutorial offer of state 12.
     */
    /**
     * Position in the tutorial script; states 1 and 2 accept only the key that the current step
     * expects and then advance it, and step 16 ends the tutorial by moving to 17.
     */
    /**
     * Set when the tutorial was entered from demo mode, so that demo mode is switched back on when
     * it ends.
     */
    /**
     * Settings saved when the tutorial starts and copied back when step 16 is confirmed, before
     * saveSettings runs.
     */
    /**
     * Tray slot taken in the last non-tutorial selection of state 1.
     */
    private static int selectedPiece;
    /**
     * Once true, state 10 assigns seats on the next frame without waiting for a key.
     */
    /**
     * Set by a confirm key in state 12 and handled, then cleared, on the following frame, so the
     * choice is acted on one frame after the key.
     */
    private static boolean choiceConfirmed;
    /**
     * Set when a key from 1 to 19 left the piece origin unchanged in state 2; updateState only
     * ever sets it.
     */
    public static boolean moveBlocked;
    /**
     * Passed to updateEffects at the end of every frame.
     */

    /** Advances the current game state by one frame and handles its input. */
    private void updateState() {
        // The code treats -1 as no key released this frame.
        int key = findJustReleased();
        // Key 8 cancels a pending forced move before any state runs, so no state sees forceMove
        // set on that frame.
        if (forceMove && key == 8) {
            forceMove = false;
            cancelForcedMove();
        }
        switch (gameState) {
            case 0:
                {
                    // A new game starts without a forced move left over from the previous one.
                    if (forceMove) {
                        forceMove = false;
                    }
                    // When the tutorial has not been done outside demo mode, the state changes to
                    // 12, but the rest of this frame still runs with the settings below.
                    initDeal();
                    if (!autoPlay && !boardReady) {
                        changeGameState(12);
                    }
                    menuIndex = 0;
                    // A custom setup keeps the player chosen during seating; every other setup
                    // starts with player 0.
                    if (!bonusEnabled) {
                        currentPlayer = 0;
                    }
                    // In mode 1 the first turn follows seat: seat 4 at index 0 hands the turn to
                    // index 1, and seat 5 at index 0 keeps it at 0.
                    if (gameMode == 1) {
                        if (players[0].seat == 4) {
                            currentPlayer = 1;
                        } else if (players[0].seat == 5) {
                            currentPlayer = 0;
                        }
                    }
                    // An active tutorial has its level selected on every frame of state 0, and
                    // once more when play begins.
                    if (confirmedAction) {
                        selectLevel(currentPlayer);
                    }
                    // The timer stays stopped and drawing is clipped to the 320 by 220 area until
                    // play begins.
                    stopTimer();
                    setClip(0, 0, 320, 220);
                    // Waits 30 ticks before the start animation, or none in demo mode; for
                    // example, at animTick 29 nothing moves, from 30 animation 47 advances each
                    // frame, and on the first frame it reports done the level is selected and
                    // beginPlay runs.
                    int introDelay = 30;
                    if (autoPlay) {
                        introDelay = 0;
                    }
                    if (animTick >= introDelay) {
                        if (animations[47].isDone()) {
                            selectLevel(currentPlayer);
                            beginPlay();
                            break;
                        }
                        animations[47].update();
                    }
                    break;
                }
            case 1:
                {
                    // Kept so that a forced selection can hand the turn back to the player who
                    // owned it at the start of this frame.
                    int previousPlayer = currentPlayer;
                    // Logs the entry event only on real entry, not when returning from placement
                    // (2) or board scrolling (6).
                    if (stateEntered && previousGameState != 2 && previousGameState != 6) {
                        logEvent(21);
                    }
                    stateEntered = false;
                    // Reads the released key again; any key counts as activity.
                    if (findJustReleased() != -1) {
                        checkCheatCode();
                    }
                    // Hint codes for the two soft keys: the tutorial and a pending game over use
                    // -13 on the right, normal play uses -12.
                    if (confirmedAction) {
                        setHints(-10, -13, false);
                    } else if (gameOver) {
                        setHints(-10, -13, false);
                    } else {
                        setHints(-10, -12, false);
                    }
                    // extra becomes the number of active tray pieces after markPlayable refreshes
                    // each piece whose spin is 0; for example, 21 slots with 7 active give extra
                    // 7.
                    if (flagAk2) {
                        players[currentPlayer].extra = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].tiles[i].spin == 0) {
                                players[currentPlayer].markPlayable(players[currentPlayer].tiles[i]);
                            }
                            if (players[currentPlayer].tiles[i].active) {
                                players[currentPlayer].extra++;
                            }
                        }
                        flagAk2 = false;
                    }
                    // The first time a player is done, its flag is set and the next state is
                    // chosen: in mode 1 the game ends (5) if the other player is done too,
                    // otherwise it ends only when all four flags are set; any other case shows the
                    // finish notice (7). Later frames for a player already done do nothing here.
                    if (players[currentPlayer].isReady()) {
                        if (bonusTable[currentPlayer] == 0) {
                            bonusTable[currentPlayer] = 1;
                            if (gameMode == 1 && bonusTable[(currentPlayer + 1) % 2] == 1) {
                                changeGameState(5);
                            } else if (bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] == 4) {
                                changeGameState(5);
                            } else {
                                changeGameState(7);
                            }
                            fadeDirection = 1;
                            startTime2 = 0L;
                            panelDirty = true;
                        }
                        break;
                    }
                    // Flags the case where the current manual player is the only one still in
                    // play.
                    if (players[currentPlayer].isSpecialTile(gameMode)
                            && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] == 3) {
                        roundFlag = true;
                    }
                    // In demo mode a manual player's turn first shows the notice of state 8, once,
                    // and skips the rest of this frame.
                    if (autoPlay && players[currentPlayer].isSpecialTile(gameMode) && !choiceLocked) {
                        setHints(-10, -1, false);
                        changeGameState(8);
                        return;
                    }
                    dropFrames++;
                    // On timer expiry the turn goes to the automatic state 3, and timedOut blocks
                    // the selection and back actions below.
                    if (isPressingFire && !isTimeRemaining(timeLimit)) {
                        changeGameState(3);
                        timedOut = true;
                    }
                    // The timer starts on the first non-tutorial frame of the turn that finds it
                    // off, unless the turn has already timed out.
                    if (!isPressingFire && !confirmedAction && !timedOut) {
                        startTimer();
                    }
                    // In tutorial steps 0, 1 and 10 on the player's own seat the tray cursor is
                    // locked; step 0 only advances to 1.
                    if (confirmedAction && players[currentPlayer].seat == activeColor
                            && (actionStep >= 0 && actionStep <= 1 || actionStep == 10)) {
                        if (actionStep == 0) {
                            actionStep = 1;
                        }
                    } else {
                        if (cursorRepeatDelay > 0) {
                            cursorRepeatDelay--;
                        }
                        // Any tray navigation key logs event 14 before the cursor moves.
                        if (isKeyStepSlow(1) || isKeyStepSlow(8) || isKeyStepSlow(2) || isKeyStepSlow(14)
                                || isKeyStepSlow(3) || isKeyStepSlow(10) || isKeyStepSlow(4) || isKeyStepSlow(12)) {
                            logEvent(14);
                        }
                        // Keys 1/8 and 2/14 call moveCursor with direction 0 or 1 and a step of 2;
                        // then, at difficulty 0 or 1, or in a custom setup when the cursor lands
                        // on slot 19, the cursor steps back until it rests on an active piece.
                        if (isKeyStepSlow(1) || isKeyStepSlow(8) || isKeyStepSlow(2) || isKeyStepSlow(14)) {
                            int direction = -1;
                            if (isKeyStepSlow(1) || isKeyStepSlow(8)) {
                                direction = 0;
                            } else if (isKeyStepSlow(2) || isKeyStepSlow(14)) {
                                direction = 1;
                            }
                            players[currentPlayer].moveCursor(direction, 2);
                            while ((difficulty <= 1 || difficulty > 1 && bonusEnabled
                                    && players[currentPlayer].cursor == 19)
                                    && !players[currentPlayer].tiles[players[currentPlayer].cursor].active) {
                                players[currentPlayer].movePrevCursor();
                            }
                            cursorRepeatDelay = 3;
                        } else if (isKeyStepSlow(3) || isKeyStepSlow(10)) {
                            // The do-while always moves at least one slot, then keeps moving under
                            // the same skip rule as above.
                            do {
                                players[currentPlayer].moveNextCursor();
                            } while ((difficulty <= 1 || difficulty > 1 && bonusEnabled
                                    && players[currentPlayer].cursor == 19)
                                    && !players[currentPlayer].tiles[players[currentPlayer].cursor].active);
                            cursorRepeatDelay = 3;
                        } else if (isKeyStepSlow(4) || isKeyStepSlow(12)) {
                            do {
                                players[currentPlayer].movePrevCursor();
                            } while ((difficulty <= 1 || difficulty > 1 && bonusEnabled
                                    && players[currentPlayer].cursor == 19)
                                    && !players[currentPlayer].tiles[players[currentPlayer].cursor].active);
                            cursorRepeatDelay = 3;
                        }
                    }
                    // Any key press moves the tutorial past the explanatory steps 2 and 11.
                    if (confirmedAction && findJustPressed() != -1) {
                        if (actionStep == 2) {
                            actionStep = 3;
                        } else if (actionStep == 11) {
                            actionStep = 12;
                        }
                    }
                    // Breaking out of handleSelect skips the rest of the selection logic but still
                    // reaches the back-key check below, while the plain break in the forced branch
                    // leaves the whole switch.
                    handleSelect: {
                        // Selection happens on key 5 or 11, or without a key when a move is
                        // forced.
                        if (key == 5 || key == 11 || forceMove) {
                            panelDirty = true;
                            logEvent(12);
                            animStep = 0;
                            // On the player's own seat in the tutorial, each step allows only its
                            // scripted action and ignores the forced path.
                            if (confirmedAction) {
                                int seat = players[currentPlayer].seat;
                                int mode = gameMode;
                                if (seat == activeColor) {
                                    // Step 1 advances only on key 5 or 11, so a forced selection
                                    // does nothing at this step.
                                    if (actionStep == 1) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        actionStep++;
                                        break handleSelect;
                                    }
                                    // Step 3 takes the piece under the cursor, starts placement
                                    // and jumps straight to step 5.
                                    if (actionStep == 3) {
                                        int cursor = players[currentPlayer].cursor;
                                        players[currentPlayer].tiles[cursor].reset();
                                        changeGameState(2);
                                        actionStep = 5;
                                        break handleSelect;
                                    }
                                    // Step 10 advances only once exactly one piece has been
                                    // discarded.
                                    if (actionStep == 10 && players[currentPlayer].discardCount == 1) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        actionStep++;
                                        break handleSelect;
                                    }
                                    if (actionStep == 11) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        actionStep++;
                                        break handleSelect;
                                    }
                                    // Step 12 takes the piece under the cursor and starts
                                    // placement, advancing to step 13.
                                    if (actionStep == 12) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        int cursor = players[currentPlayer].cursor;
                                        players[currentPlayer].tiles[cursor].reset();
                                        changeGameState(2);
                                        actionStep++;
                                        break handleSelect;
                                    }
                                    // Steps with no scripted rule fall through to an ordinary
                                    // selection of the cursor piece.
                                    logEvent(15);
                                    int cursor = players[currentPlayer].cursor;
                                    players[currentPlayer].tiles[cursor].reset();
                                    changeGameState(2);
                                    break handleSelect;
                                }
                            }
                            // A timed-out turn cannot select; otherwise the cursor piece is
                            // recorded, reset and carried into placement.
                            if (!timedOut) {
                                selectedPiece = players[currentPlayer].cursor;
                                players[currentPlayer].tiles[selectedPiece].reset();
                                logEvent(15);
                                // A forced selection does not start manual placement:
                                // currentPlayer is set back to its value at the start of this
                                // frame, and the turn goes to the automatic state 3.
                                if (forceMove) {
                                    currentPlayer = previousPlayer;
                                    changeGameState(3);
                                    break;
                                }
                                changeGameState(2);
                            }
                        }
                    }
                    // Outside the tutorial, key 19 either ends a pending game or opens board
                    // scrolling.
                    if (key == 19 && !confirmedAction) {
                        flagR = true;
                        flagS = false;
                        // With a game over pending, scores are tallied, every player that is
                        // neither done nor manual takes tileRow as its score, and state 25 is
                        // queued.
                        if (gameOver) {
                            tallyScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                    players[i].score = players[i].tileRow;
                                }
                            }
                            gameOver = false;
                            setPendingState(25);
                            break;
                        }
                        if (!timedOut) {
                            // A view left off-centre by a timer expiry is recentred before
                            // scrolling resumes.
                            if (recenterView) {
                                bonusPoints = gameMode == 1 ? 58 : 117;
                                bonusLives = gameMode == 1 ? 58 : 117;
                            }
                            returnState = 1;
                            changeGameState(6);
                            recenterView = false;
                        }
                    }
                    break;
                }
            case 2:
                {
                    // The tutorial keeps the right soft-key hint blank during its scripted
                    // placement steps.
                    if (confirmedAction) {
                        if (actionStep >= 5 && actionStep <= 8 || actionStep >= 12 && actionStep <= 15) {
                            setHints(-10, -1, false);
                        }
                    } else {
                        setHints(-10, -9, false);
                    }
                    // Timer expiry hands the rest of the placement to the automatic state 3.
                    if (isPressingFire && !isTimeRemaining(timeLimit)) {
                        changeGameState(3);
                    }
                    Piece piece = players[currentPlayer].currentTile();
                    // On the first frame of placement, outside mode 1 and the tutorial, the piece
                    // is put at its start position.
                    if (stateEntered && gameMode != 1 && !confirmedAction) {
                        players[currentPlayer].placeStartTile();
                        stateEntered = false;
                    }
                    // Clears the rejected-placement marker; for example, a rejection at tick 100
                    // is cleared on the first frame at tick 111.
                    if (animTick - invalidMoveTick > 10) {
                        invalidMoveTick = 0;
                    }
                    // Tutorial step 8 advances as soon as the piece fits the board, with no key
                    // needed.
                    if (confirmedAction && actionStep == 8 && piece.fits(players[currentPlayer].board)) {
                        actionStep++;
                    }
                    // The first five frames of placement ignore every key.
                    if (animStep < 5) {
                        animStep++;
                    } else if (confirmedAction && ((actionStep >= 4 && actionStep <= 5) || actionStep == 7
                            || actionStep == 9 || (actionStep >= 13 && actionStep <= 16))
                            && players[currentPlayer].seat == activeColor) {
                        // Step 9 commits the placement on key 5 or 11 without checking that the
                        // piece fits.
                        if (actionStep == 9) {
                            if (key == 5 || key == 11) {
                                actionStep++;
                                menuIndex = 0;
                                animStep = 0;
                                logEvent(20);
                                changeGameState(4);
                            }
                        } else if (actionStep == 13) {
                            // Step 13 accepts only the key-6 rotation, using the same pivot rule
                            // as free play.
                            if (key == 6) {
                                logEvent(17);
                                actionStep++;
                                // The origin is recomputed from the fixed anchor before rotate,
                                // using the anchor offset of the state reached through transition
                                // slot 2. Offsets are stored as x,y pairs, frameCount pairs per
                                // state, so for state 3, frameCount 4 and rotation 1 the x offset
                                // is at (3*4)*2 + 2 = 26 and y at 27.
                                int cell = piece.stateTransitions[(piece.state << 2) + 2];
                                int frameCount = piece.frameCount;
                                int rotation = piece.rotation;
                                piece.originX = piece.anchorX
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                                piece.originY = piece.anchorY
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                                piece.rotate(2);
                            }
                        } else if (actionStep == 14) {
                            if (key == 16) {
                                logEvent(17);
                                actionStep++;
                                int cell = piece.stateTransitions[piece.state << 2];
                                int frameCount = piece.frameCount;
                                int rotation = piece.rotation;
                                piece.originX = piece.anchorX
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                                piece.originY = piece.anchorY
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                                piece.rotate(0);
                            }
                        } else if (actionStep == 15) {
                            if (key == 17) {
                                logEvent(17);
                                actionStep++;
                                int cell = piece.stateTransitions[(piece.state << 2) + 1];
                                int frameCount = piece.frameCount;
                                int rotation = piece.rotation;
                                piece.originX = piece.anchorX
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                                piece.originY = piece.anchorY
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                                piece.rotate(1);
                            }
                        } else if (actionStep == 16) {
                            // Confirming step 16 ends the tutorial, brings demo mode back if the
                            // tutorial came from it, and restores the saved mode, seat, difficulty
                            // and time limit before leaving the game.
                            if (key == 5 || key == 11) {
                                logEvent(12);
                                confirmedAction = false;
                                boardReady = true;
                                if (resumeAutoPlay) {
                                    resumeAutoPlay = false;
                                    autoPlay = true;
                                    paused = false;
                                }
                                timeLimit = savedGameParam;
                                difficulty = savedDifficulty;
                                gameMode = savedGameMode;
                                activeColor = savedActiveColor;
                                saveSettings();
                                actionStep++;
                                // A pending menu return wins over the other exits and goes to page
                                // 3, item 19 through state 5.
                                if (tutorialMode) {
                                    tutorialMode = false;
                                    phase = 3;
                                    nextScreen = 19;
                                    setPendingState(5);
                                    break;
                                }
                                if (isFadingOut) {
                                    isFadingOut = false;
                                    startNewGame();
                                    break;
                                }
                                startNewGame();
                                break;
                            }
                        } else if (key == 5 || key == 11) {
                            logEvent(12);
                            actionStep++;
                        }
                    } else {
                        // Rotation keys log event 17 only while no movement key is held; any held
                        // movement key logs event 16 instead.
                        if (!isKeyDown(7) && !isKeyDown(9) && !isKeyDown(13) && !isKeyDown(15) && !isKeyDown(1)
                                && !isKeyDown(8) && !isKeyDown(2) && !isKeyDown(14) && !isKeyDown(3)
                                && !isKeyDown(10) && !isKeyDown(4) && !isKeyDown(12)) {
                            if (isKeyHit(6) || isKeyHit(16) || isKeyHit(17)) {
                                logEvent(17);
                            }
                        } else {
                            logEvent(16);
                        }
                        // The origin before this frame's move is kept to detect keys that had no
                        // effect.
                        int oldOriginX = piece.originX;
                        int oldOriginY = piece.originY;
                        // Diagonal keys 7, 9, 13 and 15 move both axes. A long hold moves two
                        // cells when the edge has room for two, else one, and each axis stops at
                        // the board edge on its own; for example, a long hold with minY 1 moves up
                        // one cell, since 1 - 1 > 0 fails while 1 > 0 holds.
                        if (isKeyStepping(7)) {
                            if (isKeyHeldLong(7)) {
                                if (piece.minY() - 1 > 0) {
                                    // Origin and anchor always move together, so the rotation
                                    // pivot stays fixed relative to the piece.
                                    piece.originY -= 2;
                                    piece.anchorY -= 2;
                                } else if (piece.minY() > 0) {
                                    piece.originY--;
                                    piece.anchorY--;
                                }
                                if (piece.minX() - 1 > 0) {
                                    piece.originX -= 2;
                                    piece.anchorX -= 2;
                                } else if (piece.minX() > 0) {
                                    piece.originX--;
                                    piece.anchorX--;
                                }
                            } else {
                                if (piece.minY() > 0) {
                                    piece.originY--;
                                    piece.anchorY--;
                                }
                                if (piece.minX() > 0) {
                                    piece.originX--;
                                    piece.anchorX--;
                                }
                            }
                        } else if (isKeyStepping(9)) {
                            if (isKeyHeldLong(9)) {
                                if (piece.minY() - 1 > 0) {
                                    piece.originY -= 2;
                                    piece.anchorY -= 2;
                                } else if (piece.minY() > 0) {
                                    piece.originY--;
                                    piece.anchorY--;
                                }
                                // Right and bottom moves keep maxX at most columnCount - 1 and
                                // maxY at most rowCount - 1.
                                if (piece.maxX() + 1 < Board.columnCount - 1) {
                                    piece.originX += 2;
                                    piece.anchorX += 2;
                                } else if (piece.maxX() < Board.columnCount - 1) {
                                    piece.originX++;
                                    piece.anchorX++;
                                }
                            } else {
                                if (piece.minY() > 0) {
                                    piece.originY--;
                                    piece.anchorY--;
                                }
                                if (piece.maxX() < Board.columnCount - 1) {
                                    piece.originX++;
                                    piece.anchorX++;
                                }
                            }
                        } else if (isKeyStepping(13)) {
                            if (isKeyHeldLong(13)) {
                                if (piece.minX() - 1 > 0) {
                                    piece.originX -= 2;
                                    piece.anchorX -= 2;
                                } else if (piece.minX() > 0) {
                                    piece.originX--;
                                    piece.anchorX--;
                                }
                                if (piece.maxY() + 1 < Board.rowCount - 1) {
                                    piece.originY += 2;
                                    piece.anchorY += 2;
                                } else if (piece.maxY() < Board.rowCount - 1) {
                                    piece.originY++;
                                    piece.anchorY++;
                                }
                            } else {
                                if (piece.minX() > 0) {
                                    piece.originX--;
                                    piece.anchorX--;
                                }
                                if (piece.maxY() < Board.rowCount - 1) {
                                    piece.originY++;
                                    piece.anchorY++;
                                }
                            }
                        } else if (isKeyStepping(15)) {
                            if (isKeyHeldLong(15)) {
                                if (piece.maxX() + 1 < Board.columnCount - 1) {
                                    piece.originX += 2;
                                    piece.anchorX += 2;
                                } else if (piece.maxX() < Board.columnCount - 1) {
                                    piece.originX++;
                                    piece.anchorX++;
                                }
                                if (piece.maxY() + 1 < Board.rowCount - 1) {
                                    piece.originY += 2;
                                    piece.anchorY += 2;
                                } else if (piece.maxY() < Board.rowCount - 1) {
                                    piece.originY++;
                                    piece.anchorY++;
                                }
                            } else {
                                if (piece.maxX() < Board.columnCount - 1) {
                                    piece.originX++;
                                    piece.anchorX++;
                                }
                                if (piece.maxY() < Board.rowCount - 1) {
                                    piece.originY++;
                                    piece.anchorY++;
                                }
                            }
                        } else if (isKeyStepping(1) || isKeyStepping(8)) {
                            if (!isKeyHeldLong(1) && !isKeyHeldLong(8)) {
                                if (piece.minY() > 0) {
                                    piece.originY--;
                                    piece.anchorY--;
                                }
                            } else if (piece.minY() - 1 > 0) {
                                piece.originY -= 2;
                                piece.anchorY -= 2;
                            } else if (piece.minY() > 0) {
                                piece.originY--;
                                piece.anchorY--;
                            }
                        } else if (isKeyStepping(2) || isKeyStepping(14)) {
                            if (!isKeyHeldLong(2) && !isKeyHeldLong(14)) {
                                if (piece.maxY() < Board.rowCount - 1) {
                                    piece.originY++;
                                    piece.anchorY++;
                                }
                            } else if (piece.maxY() + 1 < Board.rowCount - 1) {
                                piece.originY += 2;
                                piece.anchorY += 2;
                            } else if (piece.maxY() < Board.rowCount - 1) {
                                piece.originY++;
                                piece.anchorY++;
                            }
                        } else if (isKeyStepping(3) || isKeyStepping(10)) {
                            if (!isKeyHeldLong(3) && !isKeyHeldLong(10)) {
                                if (piece.minX() > 0) {
                                    piece.originX--;
                                    piece.anchorX--;
                                }
                            } else if (piece.minX() - 1 > 0) {
                                piece.originX -= 2;
                                piece.anchorX -= 2;
                            } else if (piece.minX() > 0) {
                                piece.originX--;
                                piece.anchorX--;
                            }
                        } else if (isKeyStepping(4) || isKeyStepping(12)) {
                            if (!isKeyHeldLong(4) && !isKeyHeldLong(12)) {
                                if (piece.maxX() < Board.columnCount - 1) {
                                    piece.originX++;
                                    piece.anchorX++;
                                }
                            } else if (piece.maxX() + 1 < Board.columnCount - 1) {
                                piece.originX += 2;
                                piece.anchorX += 2;
                            } else if (piece.maxX() < Board.columnCount - 1) {
                                piece.originX++;
                                piece.anchorX++;
                            }
                        } else if (isKeyHit(6)) {
                            int cell = piece.stateTransitions[(piece.state << 2) + 2];
                            int frameCount = piece.frameCount;
                            int rotation = piece.rotation;
                            piece.originX = piece.anchorX
                                    - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                            piece.originY = piece.anchorY
                                    - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                            piece.rotate(2);
                        } else if (isKeyHit(16)) {
                            int cell = piece.stateTransitions[piece.state << 2];
                            int frameCount = piece.frameCount;
                            int rotation = piece.rotation;
                            piece.originX = piece.anchorX
                                    - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                            piece.originY = piece.anchorY
                                    - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                            piece.rotate(0);
                        } else if (isKeyHit(17)) {
                            int cell = piece.stateTransitions[(piece.state << 2) + 1];
                            int frameCount = piece.frameCount;
                            int rotation = piece.rotation;
                            piece.originX = piece.anchorX
                                    - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                            piece.originY = piece.anchorY
                                    - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                            piece.rotate(1);
                        } else if (key == 5 || key == 11 || forceMove) {
                            if (piece.fits(players[currentPlayer].board)) {
                                menuIndex = 0;
                                animStep = 0;
                                logEvent(20);
                                changeGameState(4);
                            } else {
                                logEvent(19);
                                invalidMoveTick = animTick;
                            }
                        } else if (key == 19 && actionStep != 8 && actionStep != 6) {
                            flagR = true;
                            flagS = false;
                            animStep = 0;
                            changeGameState(1);
                            logEvent(13);
                        }
                        // A key that left the origin unchanged sets moveBlocked; nothing in this
                        // method clears it.
                        if (oldOriginX == piece.originX && oldOriginY == piece.originY
                                && key >= 1 && key <= 19 && !moveBlocked) {
                            moveBlocked = true;
                        }
                        // At step 6, any key other than none, 18 or 19 moves the tutorial two
                        // steps on, to 8.
                        if (actionStep == 6 && key != -1 && key != 18 && key != 19) {
                            actionStep += 2;
                        }
                    }
                    // Any key of 19 or less resets animation 23 with setMap(3, 1).
                    if (key != -1 && key <= 19) {
                        animations[23].setMap(3, 1);
                    }
                    break;
                }
            case 3:
                {
                    if (isPressingFire && !timedOut && !isTimeRemaining(timeLimit)) {
                        changeGameState(3);
                    }
                    // The timer starts on the first frame of an automatic turn that finds it off,
                    // unless the turn has already timed out.
                    if (!isPressingFire && !timedOut) {
                        startTimer();
                    }
                    // Same recount as state 1, but it also restarts the 16-frame planning count.
                    if (flagAk2) {
                        players[currentPlayer].extra = 0;
                        dropFrames = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].tiles[i].spin == 0) {
                                players[currentPlayer].markPlayable(players[currentPlayer].tiles[i]);
                            }
                            if (players[currentPlayer].tiles[i].active) {
                                players[currentPlayer].extra++;
                            }
                        }
                        flagAk2 = false;
                    }
                    if (gameOver) {
                        setHints(-10, -13, false);
                    } else {
                        setHints(-10, -12, false);
                    }
                    // Back during an automatic turn either ends a pending game or opens scrolling
                    // recentred, returning to state 3.
                    if (key == 19 && !confirmedAction) {
                        flagR = true;
                        flagS = false;
                        if (gameOver) {
                            tallyScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                    players[i].score = players[i].tileRow;
                                }
                            }
                            gameOver = false;
                            setPendingState(25);
                        } else {
                            bonusPoints = gameMode == 1 ? 58 : 117;
                            bonusLives = gameMode == 1 ? 58 : 117;
                            returnState = 3;
                            changeGameState(6);
                        }
                        logEvent(13);
                    }
                    // A finished player is handled as in state 1 and the turn is never planned.
                    if (players[currentPlayer].isReady()) {
                        if (bonusTable[currentPlayer] == 0) {
                            bonusTable[currentPlayer] = 1;
                            if (gameMode == 1 && bonusTable[(currentPlayer + 1) % 2] == 1) {
                                changeGameState(5);
                            } else if (bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] == 4) {
                                changeGameState(5);
                            } else {
                                changeGameState(7);
                            }
                            fadeDirection = 1;
                            startTime2 = 0L;
                            panelDirty = true;
                        }
                        break;
                    }
                    // planTurn runs every frame while dropFrames climbs and caps at 17; after a
                    // recount sets it to 0, the 16th frame clears resolved and commits the move
                    // through state 4.
                    if (dropFrames <= 16) {
                        dropFrames++;
                    }
                    players[currentPlayer].planTurn();
                    aiTicks = 0;
                    if (dropFrames >= 16) {
                        players[currentPlayer].resolved = false;
                        logEvent(20);
                        changeGameState(4);
                    }
                    break;
                }
            case 4:
                {
                    // Hints depend on whether the placing player is manual and whether a game over
                    // is pending.
                    if (!players[currentPlayer].isSpecialTile(gameMode) && gameOver) {
                        setHints(-10, -13, false);
                    } else {
                        setHints(-10, -1, false);
                    }
                    // Key 19 during an automatic placement ends a pending game; otherwise it only
                    // logs event 13.
                    if (!players[currentPlayer].isSpecialTile(gameMode) && key == 19 && !confirmedAction) {
                        flagR = true;
                        flagS = false;
                        if (gameOver) {
                            tallyScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                    players[i].score = players[i].tileRow;
                                }
                            }
                            gameOver = false;
                            setPendingState(25);
                        }
                        logEvent(13);
                    }
                    if (isPressingFire) {
                        isTimeRemaining(timeLimit);
                    }
                    // The end-of-turn delay starts at 5 frames, or 10 for automatic players,
                    // before bonuses are added.
                    int resultDelay = 5;
                    if (!players[currentPlayer].isSpecialTile(gameMode)) {
                        resultDelay += 5;
                    }
                    Piece piece = null;
                    // A player with all 21 pieces discarded has no current piece, so no overlap is
                    // counted.
                    if (players[currentPlayer].discardCount != 21) {
                        piece = players[currentPlayer].currentTile();
                    }
                    if (piece != null) {
                        // For a manual placement, each cell is tested against every other player's
                        // board, skipping the partner at (i+2)%4 in mode 2. counted keeps the
                        // first two distinct matching cells, so those cells are not counted again
                        // when found on a second board.
                        if (bidLevel == 0 && players[currentPlayer].isSpecialTile(gameMode)) {
                            int[] counted = new int[20];
                            int countedCells = 0;
                            for (int other = 0; other < players.length; other++) {
                                if (currentPlayer != other && gameMode != 2
                                        || currentPlayer != other && currentPlayer != (other + 2) % 4 && gameMode == 2) {
                                    for (int cell = 0; cell < piece.cellCount; cell++) {
                                        int cellX = piece.cellX(cell);
                                        int cellY = piece.cellY(cell);
                                        if (players[other].board.getFlags(cellX, cellY) == 50331648
                                                && (counted[0] != cellX || counted[1] != cellY)
                                                && (counted[2] != cellX || counted[3] != cellY)) {
                                            if (countedCells <= 1) {
                                                counted[countedCells * 2] = cellX;
                                                counted[countedCells * 2 + 1] = cellY;
                                                countedCells++;
                                            }
                                            bombCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // For an automatic placement, matching cells are counted against the
                        // boards of manual players only.
                        if (bidLevel == 0 && !players[currentPlayer].isSpecialTile(gameMode)) {
                            for (int other = 0; other < players.length; other++) {
                                if (players[other].isSpecialTile(gameMode)) {
                                    for (int cell = 0; cell < piece.cellCount; cell++) {
                                        int cellX = piece.cellX(cell);
                                        int cellY = piece.cellY(cell);
                                        if (players[other].board.getFlags(cellX, cellY) == 50331648) {
                                            bombCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // On the first frame, the piece is discarded into every player's state and the
                    // groups of manual players are passed to the others.
                    if (bidLevel == 0 && !boardDrawn) {
                        int[] groups = new int[300];
                        int groupCount = 0;
                        players[currentPlayer].board.copyToScreen();
                        for (int i = 0; i < players.length; i++) {
                            players[i].discardTile(piece);
                            if (players[i].isSpecialTile(gameMode)) {
                                // groups holds the positions of the latest manual player reached
                                // in index order, so a non-manual player with a lower index
                                // receives the initial empty array with count 0.
                                groups = players[i].board.positions;
                                groupCount = players[i].board.pieceCount;
                            } else if (players[i].isSpecialTile(gameMode)) {
                                groups = players[i].board.positions;
                                groupCount = players[i].board.pieceCount;
                            } else if (gameMode == 3) {
                                if (i == 2) {
                                    players[i].applyGroups(players[1].board.positions,
                                            players[1].board.pieceCount);
                                    players[i].applyGroups(players[3].board.positions,
                                            players[3].board.pieceCount);
                                } else {
                                    players[i].applyGroups(groups, groupCount);
                                }
                            } else if (gameMode != 1 && i != 2) {
                                players[i].applyGroups(groups, groupCount);
                            }
                        }
                        // Bonus and achievement counts restart for each placement, so automatic
                        // placements always have bestScore2 and achievementCount at 0.
                        bestScore2 = 0;
                        achievementCount = 0;
                        extraBonus = 0;
                        if (players[currentPlayer].isReady()) {
                            logEvent(26);
                        }
                        if (players[currentPlayer].isSpecialTile(gameMode)) {
                            int activeCount = 0;
                            // Starts at 12 and drops for each five-cell piece whose spin is 1, so
                            // 0 means every five-cell piece has spin 1.
                            int pentominoesLeft = 12;
                            bestScore = 0;
                            animFrame2 = 0;
                            lastScore++;
                            for (int i = 0; i < 21; i++) {
                                if (players[currentPlayer].tiles[i].spin == 0) {
                                    players[currentPlayer].markPlayable(players[currentPlayer].tiles[i]);
                                }
                                if (players[currentPlayer].tiles[i].cellCount == 5
                                        && players[currentPlayer].tiles[i].spin == 1) {
                                    pentominoesLeft--;
                                }
                                if (players[currentPlayer].tiles[i].active) {
                                    activeCount++;
                                }
                            }
                            // extra still holds the count from before this move, so the bonus
                            // needs more active pieces than before and more than three discards.
                            if (activeCount > players[currentPlayer].extra && players[currentPlayer].discardCount > 3) {
                                bestScore = 1;
                            }
                            // The five-cell bonus needs the piece under the cursor to have five
                            // cells with none left; achievement 0 also needs a score of exactly
                            // 60, outside demo mode, while still locked.
                            if (players[currentPlayer].tiles[players[currentPlayer].cursor].cellCount == 5
                                    && pentominoesLeft == 0) {
                                animFrame2 = 1;
                                if (!autoPlay && isNotAchieved(0) && players[currentPlayer].score == 60) {
                                    markAchievement(0);
                                    achievementCount++;
                                }
                            }
                            if (!autoPlay) {
                                doubleFlag = players[currentPlayer].discardCount == 21;
                            }
                            if (!autoPlay) {
                                updateRoundFlags();
                            }
                            if (!autoPlay) {
                                achievementResult = checkAchievements();
                            }
                            // For example, bestScore 1, animFrame2 0 and bombCount 2 give
                            // bestScore2 2.
                            bestScore2 = bestScore + animFrame2 + (bombCount > 0 ? 1 : 0);
                        }
                        boardDrawn = true;
                        // After every placement, extra is recounted for all players so the next
                        // turn starts from fresh counts.
                        for (int p = 0; p < players.length; p++) {
                            players[p].extra = 0;
                            for (int i = 0; i < 21; i++) {
                                if (players[p].tiles[i].spin == 0) {
                                    players[p].markPlayable(players[p].tiles[i]);
                                }
                                if (players[p].tiles[i].active) {
                                    players[p].extra++;
                                }
                            }
                        }
                    } else if (bidLevel >= resultDelay + (bestScore2 > 0 ? 16 * bestScore2 : 0)
                            + (!players[currentPlayer].isSpecialTile(gameMode) && bombCount > 0 ? 16 : 0)
                            + (achievementCount > 0 ? 32 * achievementCount : 0) - 1) {
                        // Ends the turn, clears the timeout, stops the timer, passes the turn and
                        // asks the next state for a recount.
                        endTurn();
                        timedOut = false;
                        menuIndex = 0;
                        stopTimer();
                        players[currentPlayer].seekFirstPlayable();
                        advanceToNextPlayer();
                        if (!flagAk2) {
                            flagAk2 = true;
                        }
                    }
                    bidLevel++;
                    break;
                }
            case 5:
                // Game end clears any forced move and logs one of four events on entry, chosen by
                // custom setup and by win or loss.
                forceMove = false;
                setHints(-10, -1, false);
                if (stateEntered) {
                    if (bonusEnabled) {
                        if (aiAssist) {
                            logToggle(9, false);
                        } else {
                            logToggle(10, false);
                        }
                    } else if (aiAssist) {
                        logToggle(7, false);
                    } else {
                        logToggle(8, false);
                    }
                }
                // Key 5 or 11 loads record 0 and queues state 25.
                if (key == 5 || key == 11) {
                    loadRecord(0);
                    setPendingState(25);
                }
                stateEntered = false;
                break;
            case 6:
                {
                    // On timer expiry, a manual player's turn goes to the automatic state 3,
                    // others go back to returnState, and recentring is requested.
                    if (isPressingFire && !isTimeRemaining(timeLimit)) {
                        recenterView = true;
                        if (players[currentPlayer].isSpecialTile(gameMode)) {
                            changeGameState(3);
                        } else {
                            changeGameState(returnState);
                        }
                    }
                    // Each step scrolls 30 units along one or both axes; for example, bonusPoints 10
                    // scrolled left gives -20, which is clamped to 0.
                    if (isKeyStepping(8) || isKeyStepping(1)) {
                        bonusLives -= 30;
                    } else if (isKeyStepping(10) || isKeyStepping(3)) {
                        bonusPoints -= 30;
                    } else if (isKeyStepping(12) || isKeyStepping(4)) {
                        bonusPoints += 30;
                    } else if (isKeyStepping(14) || isKeyStepping(2)) {
                        bonusLives += 30;
                    } else if (isKeyStepping(7)) {
                        bonusLives -= 30;
                        bonusPoints -= 30;
                    } else if (isKeyStepping(9)) {
                        bonusPoints += 30;
                        bonusLives -= 30;
                    } else if (isKeyStepping(13)) {
                        bonusPoints -= 30;
                        bonusLives += 30;
                    } else if (isKeyStepping(15)) {
                        bonusPoints += 30;
                        bonusLives += 30;
                    }
                    if (bonusPoints <= 0) {
                        bonusPoints = 0;
                    }
                    if (bonusLives <= 0) {
                        bonusLives = 0;
                    }
                    // The upper clamp is the view size minus one; for example, a size of 240 caps
                    // both coordinates at 239.
                    int maxView = (gameMode == 1 ? boardHeight : boardWidth) - 1;
                    if (bonusPoints > maxView) {
                        bonusPoints = maxView;
                    }
                    if (bonusLives > maxView) {
                        bonusLives = maxView;
                    }
                    setHints(-10, -9, false);
                    if (key == 19) {
                        flagR = true;
                        flagS = false;
                        changeGameState(returnState);
                        logEvent(13);
                    }
                    break;
                }
            case 7:
                {
                    // The finish notice stops the timer and logs event 27 once, on entry.
                    stopTimer();
                    setHints(-10, -1, false);
                    if (stateEntered) {
                        logEvent(27);
                    }
                    stateEntered = false;
                    if (key == 11 || key == 5) {
                        logEvent(12);
                        // Outside demo mode, a finished manual player gets the continue menu (9)
                        // while others still play: fewer than players.length - 1 done outside mode
                        // 1, or at most players.length - 1 in mode 1, and in mode 2 only once its
                        // partner has finished too. For example, 4 players with 2 done gives 2 <
                        // 3, so the menu opens; every other case moves to the next turn.
                        if ((players[currentPlayer].isSpecialTile(gameMode) && gameMode != 2
                                || players[currentPlayer].isSpecialTile(gameMode)
                                        && players[(currentPlayer + 2) % 4].finished && gameMode == 2)
                                && (bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1
                                        && gameMode != 1
                                        || bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3]
                                                <= players.length - 1 && gameMode == 1)
                                && !autoPlay) {
                            changeGameState(9);
                        } else {
                            advanceToNextPlayer();
                        }
                    }
                    // Advances the fade on every frame the notice is shown.
                    updateFade(true);
                    break;
                }
            case 8:
                stopTimer();
                setHints(-10, -1, false);
                // Ignores keys until dropFrames passes 16; dropFrames is not reset here, so the wait
                // depends on where it stood when the notice opened.
                if (dropFrames <= 16) {
                    dropFrames++;
                    break;
                }
                if (key != 11 && key != 5) {
                    break;
                }
                logEvent(12);
                choiceLocked = true;
                changeGameState(1);
                break;
            case 9:
                {
                    stopTimer();
                    setHints(-8, -1, false);
                    // Keys 1, 2, 8 and 14 switch between the two entries; the first of them only
                    // sets the choice from -1 to 0.
                    if (key != 1 && key != 2 && key != 8 && key != 14) {
                        if (key == 18 || key == 11 || key == 5) {
                            logEvent(12);
                            if (key == 18) {
                                flagQ = true;
                            }
                            if (key == 5 || key == 11) {
                                flagS = true;
                            }
                            // Entry 0 stops the game with the same score tally used by the back
                            // key; entry 1 keeps playing with a game over pending and refreshes
                            // the board.
                            if (cursorPos == 0) {
                                tallyScores();
                                for (int i = 0; i < players.length; i++) {
                                    if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                        players[i].score = players[i].tileRow;
                                    }
                                }
                                setPendingState(25);
                            } else if (cursorPos == 1) {
                                gameOver = true;
                                advanceToNextActivePlayer();
                                refreshBoard();
                            }
                            logEvent(13);
                        }
                    } else if (cursorPos == -1) {
                        cursorPos = 0;
                    } else {
                        if (++cursorPos > 1) {
                            cursorPos = 0;
                        }
                        logEvent(13);
                    }
                    updateFade(true);
                    break;
                }
            case 10:
                {
                    setHints(-10, -1, false);
                    // Runs initDeal on every frame of seat selection, and redirects to the
                    // tutorial offer when the tutorial is not yet done outside demo mode.
                    initDeal();
                    if (!autoPlay && !boardReady) {
                        changeGameState(12);
                    }
                    int pressed;
                    // Seats are assigned on key 5 or 11, or at once if seats were assigned before.
                    if ((pressed = findJustPressed()) != 11 && pressed != 5 && !pendingIntro) {
                        break;
                    }
                    logEvent(12);
                    // For example, in mode 1 animFrame 3 becomes 1, players get seats (1 + i) % 2
                    // + 4, that is 5 then 4, and activeColor is 5; in other modes animFrame 2 gives
                    // seats 2, 3, 0, 1 and activeColor 2.
                    if (gameMode == 1) {
                        if (animFrame > 1) {
                            animFrame -= 2;
                        }
                        for (int i = 0; i < players.length; i++) {
                            players[i].seat = (animFrame + i) % 2 + 4;
                        }
                        activeColor = animFrame + (animFrame > 1 ? 2 : 4);
                    } else {
                        for (int i = 0; i < players.length; i++) {
                            players[i].seat = (animFrame + i) % 4;
                        }
                        activeColor = animFrame;
                    }
                    pendingIntro = true;
                    dragDelta = 0;
                    changeGameState(11);
                    // Moves to the 80-frame intro, updates name labels and requests redraws
                    // through bits 4, 8 and 1.
                    updateNameLabels(colorName);
                    dirtyFlags |= 4;
                    dirtyFlags |= 8;
                    dirtyFlags |= 1;
                    needsRedraw = true;
                    break;
                }
            case 11:
                // After 80 frames play starts at state 0 with the turn on the player at seat 0, or
                // seat 5 in mode 1.
                if (++dragDelta == 80) {
                    dragDelta = 0;
                    changeGameState(0);
                    dirtyFlags |= 1;
                    needsRedraw = true;
                    for (int i = 0; i < players.length; i++) {
                        if (gameMode == 1) {
                            if (players[i].seat == 5) {
                                currentPlayer = i;
                                activeCard = i;
                            }
                        } else if (players[i].seat == 0) {
                            currentPlayer = i;
                            activeCard = i;
                        }
                    }
                }
                break;
            case 12:
                setHints(-8, -1, false);
                // Finds the manual player on every frame so the tutorial starts from that player's
                // index.
                for (int i = 0; i < players.length; i++) {
                    if (gameMode == 1) {
                        if (players[i].seat == 5) {
                            currentPlayer = i;
                            activeCard = i;
                        }
                    } else if (players[i].seat == 0) {
                        currentPlayer = i;
                        activeCard = i;
                    }
                }
                // The choice confirmed on the previous frame is handled here: entry 0 starts the
                // tutorial, entry 1 skips it.
                if (choiceConfirmed) {
                    choiceConfirmed = false;
                    if (cursorPos == 0) {
                        activeCard = 0;
                        // The quick-play tutorial saves the current settings, switches to
                        // difficulty 0, mode 0, seat 0 and a time limit of 70, recreates the
                        // players and selects index 0's level.
                        if (paused && !boardReady) {
                            confirmedAction = true;
                            actionStep = 0;
                            if (players[activeCard].isSpecialTile(gameMode)) {
                                changeGameState(1);
                            } else {
                                changeGameState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedActiveColor = activeColor;
                            savedGameParam = timeLimit;
                            difficulty = 0;
                            gameMode = 0;
                            activeColor = 0;
                            timeLimit = 70;
                            players = Player2.createPlayers(activeColor, gameMode, null);
                            selectLevel(activeCard);
                        } else if (bonusEnabled && !boardReady) {
                            confirmedAction = true;
                            actionStep = 0;
                            if (players[activeCard].isSpecialTile(gameMode)) {
                                changeGameState(1);
                            } else {
                                changeGameState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedGameParam = timeLimit;
                            savedGameMode = gameMode;
                            savedActiveColor = activeColor;
                            activeColor = 0;
                            players = Player2.createPlayers(0, gameMode, null);
                            selectLevel(activeCard);
                        }
                        dirtyFlags |= 1;
                    } else {
                        // Skipping marks the tutorial done, restores the settings, and goes to
                        // state 0 for quick play or back to seat selection for a custom setup.
                        boardReady = true;
                        confirmedAction = false;
                        saveSettings();
                        if (paused) {
                            animTick = 0;
                            dirtyFlags |= 1;
                            needsRedraw = true;
                            changeGameState(0);
                        } else if (bonusEnabled) {
                            dirtyFlags |= 4;
                            dirtyFlags |= 8;
                            changeGameState(10);
                        }
                    }
                }
                // Navigation keys toggle between the two entries; from -1 the first toggle lands
                // on 0.
                if (key == 8 || key == 14 || key == 1 || key == 2) {
                    logEvent(11);
                    cursorPos = (cursorPos + 1) % 2;
                }
                if (cursorPos != -1 && (key == 18 || key == 11 || key == 5)) {
                    logEvent(12);
                    choiceConfirmed = true;
                }
                break;
            default:
                break;
        }
        // Effects update every frame, after whichever state ran.
        updateEffects(frameDelta);
    }

    /**
     * Gives a manual player's turn that the forced move sent to the automatic state 3 back to tray
     * selection (1) while that move is still pending; a turn that timed out stays automatic.
     */
    private void cancelForcedMove() {
        if (gameState == 3 && players[currentPlayer].isSpecialTile(gameMode) && !timedOut) {
            changeGameState(1);
        }
    }

    /**
     * Play starts once the intro animation is done: the board layer is rebuilt without the
     * stage list drawn during state 0, and the panel is redrawn.
     */
    private static void beginPlay() {
        dirtyFlags |= 1;
        needsRedraw = true;
    }

    /**
     * Readies state 4 for the next placement. bidLevel becomes -1, so the increment at the end
     * of the current frame brings it back to 0, the frame on which a placement is applied. The
     * board layer is rebuilt, so the piece just placed stays drawn with every earlier one.
     */
    private static void endTurn() {
        bidLevel = -1;
        dirtyFlags |= 1;
    }

    /**
     * Rebuilds the board layer once the continue menu of state 9 is closed.
     */
    private static void refreshBoard() {
        dirtyFlags |= 1;
    }

    /**
     * Runs the achievement checks of a manual placement (ids 1 to 5; id 0 is checked inline in
     * state 4) and returns whether this placement has unlocked any achievement.
     */
    private static boolean checkAchievements() {
        checkScoreAchievements();
        return achievementCount > 0;
    }
/*
 * Runs several screens of a four-seat tile and card game on one canvas, keeping all state in
 * static fields so every screen and helper shares it. The screens are a name-entry letter grid, a
 * per-player statistics page, a results table and a browsable info page. Each screen repaints its
 * static backdrop into backBuffer only while bit 1 of dirtyFlags is set, then clears the bit, and
 * blits the background image every frame. Scoring helpers add remaining tile values into each
 * player's tileRow, and turn helpers pick the next eligible player or change to state 5.
 * updateScreen is driven by event codes: init, input, paint, save and leave.
 */

/**
 * Every member is static, so one screen's changes to the shared fields (blinkTimer, dirtyFlags,
 * players) are seen by all the others.
 */
 // looping animation tick used for blinking arrows and bobbing icons // highlight blink phase, also the count-up step on the results screen // selected entry on the intro/info screen
   /**
    * Slot 2 receives the info screen's selectedIndex when updateScreen gets event 3.
    */
   /**
    * Bit value 1 means the static backdrop must be redrawn into backBuffer; each screen clears it
    * after redrawing, and updateScreen's init event sets it.
    */
   /**
    * Gates the letter-grid drawing in drawMenuScreen; updateScreen sets it on init and whenever
    * the entry changes, and clears it after painting.
    */
   private static String editText; // text being entered on the name entry screen
   private static int comboTimer; // caret position within editText
   /**
    * Indexed by player, with 0 to 4 the five category counts and 5 to 7 the three extra totals on
    * the detail page.
    */
   private static int[][] cardStats;
   private static String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
      "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "-",
      "+", "!", "*", "?", ":", "_" };
   /**
    * Per player, five counters filled by tallyScores in reverse order: tile value 1 counts in slot
    * 4 and value 5 counts in slot 0.
    */
   private static int[][] cardBonuses = new int[4][5];
   /**
    * Current drawing target; the backdrop code swaps it to backBuffer with setGraphics and
    * restores the saved value afterwards.
    */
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
      sprites[8].setLetterSpacing(0);
      sprites[8].drawText(screenGraphics, editText, 155, 49, 1);
      // drawString centres the string on x 155, and getMaxLineWidth() is read straight after it, so
      // the left edge is 155 minus half that width; a 60 px name gives 125.
      int textX = 155 - AnimationData.getMaxLineWidth() / 2;
      // Measuring only the text before the caret gives its pixel offset, so the caret sits at left
      // edge plus prefix width, as a 6 px line at y 56.
      sprites[8].measureText(editText.substring(0, comboTimer));
      int endX = textX + AnimationData.getMaxLineWidth();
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
               // While blinkTimer is 0 to 2, the selected letter alternates variants 0, 2, 0; at
               // -1 or above 2 it stays on variant 2.
               if (blinkTimer != -1 && blinkTimer <= 2) {
                  sprites[8].setPage(blinkTimer % 2 << 1);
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
            if (blinkTimer != -1 && blinkTimer <= 6) {
               // blinkTimer*3 has the same parity as blinkTimer, so phases 0 to 6 flash between
               // variants 0 and 1 before settling on 3.
               sprites[8].setPage(blinkTimer * 3 % 2);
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
            if (blinkTimer != -1 && blinkTimer <= 6) {
               sprites[8].setPage(blinkTimer % 2);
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
               // Only tiles with spin 0 that are still active are counted, each in its own slot.
               if (players[p].tiles[s].spin == 0 && players[p].tiles[s].active) {
                  values[count] = Player2.typeOf(players[p].tiles[s]);
                  count++;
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

            // The board's open-corner count caps how many sorted values are added, up to the array
            // length of 21. Unfilled slots stay -1, add nothing and hit the default case.
            if ((limit = players[p].board.pieceCount) > 21) {
                limit = 21;
            }
            // Example: values {4,1,2} sort to {1,2,4}. With 2 open corners, tileRow gains 1+2=3, and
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
         sprites[10].drawMultiline(screenGraphics, new StringBuffer().append(s1).append("   ").append(s2).toString(), 160, 65, 3);
      } else {
         String s1 = colorNames[players[gameMode == 1 ? playerIndex - 4 : playerIndex].seat];
         sprites[10].drawText(screenGraphics, s1, 160, 65, 3);
      }

      // animated arrows on both sides of the player name
      sprites[29].drawFrameFlipped(screenGraphics, 1, animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 45, 60, 0);
      // The arrow frame runs from animTick mod 15: 0 to 5 gives frame 0, 6 to 10 gives frame 1 and
      // 11 to 14 gives frame 2.
      sprites[29].drawFrameFlipped(screenGraphics, 0, animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 265, 60, 0);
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
      sprites[7].setLetterSpacing(0);
      sprites[7].drawText(screenGraphics, getString(74), 62, 156, 20);
      sprites[7].resetLetterSpacing(0);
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

   // Draw the final score table; scores count up while blinkTimer is below 31.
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
      AnimationData sprite = sprites[10];
      int titleId = 105;
      // Column headings use string ids 105 and 106, centred over the name column and the score
      // column at x 232.
      sprite.drawText(screenGraphics, getString(105), 92, 58, 17);
      sprite = sprites[10];
      titleId = 106;
      sprite.drawText(screenGraphics, getString(106), 232, 58, 17);
      if (autoPlay) {
         if (gameMode == 0 || gameMode == 1) {
            sprites[7].setLetterSpacing(-1);
            for (int p = 0; p < players.length; p++) {
               sprites[7].setVariant(1);
               sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(p + 1).append(".  ").append(colorNames[players[p].seat]).toString(), 72, 90 + p * 15, 20);
               sprites[7].setVariant(3);
               // The count-up uses score*blinkTimer/32, and blinkTimer rises once per row drawn,
               // not per frame. With four rows it climbs 4 each frame, and a score of 320 at phase
               // 16 shows 160. From 31 on, the exact score is drawn.
               if (blinkTimer < 31) {
                  sprites[7].drawString(screenGraphics, new StringBuffer().append("").append(players[p].score * blinkTimer / 32).toString(), 232, 90 + p * 15, 24);
                  blinkTimer++;
               } else {
                  sprites[7].drawText(screenGraphics, new StringBuffer().append("").append(players[p].score).toString(), 232, 90 + p * 15, 24);
               }
            }

            sprites[7].resetLetterSpacing(0);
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
               if (blinkTimer < 31) {
                  sprites[7].drawString(screenGraphics, new StringBuffer().append("").append((players[activeIndex2 + p].score + players[(activeIndex2 + p + 2) % 4].score) * blinkTimer / 32).toString(), 232, 90 + p * 15, 24);
                  blinkTimer++;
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
               if (blinkTimer < 31) {
                  sprites[7].drawString(screenGraphics, new StringBuffer().append("").append(players[p].score * blinkTimer / 32).toString(), 232, 90 + p * 15, 24);
                  blinkTimer++;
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
                  if (blinkTimer < 31) {
                     sprites[7].drawString(screenGraphics, new StringBuffer().append("").append((players[p].score + players[(p + 2) % 4].score) * blinkTimer / 32).toString(), 232, 90, 24);
                     blinkTimer++;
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
                  if (blinkTimer < 31) {
                     sprites[7].drawString(screenGraphics, new StringBuffer().append("").append((players[p].score + players[(p + 2) % 4].score) * blinkTimer / 32).toString(), 232, 105, 24);
                     blinkTimer++;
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
      // sets the hints and starts the fade-in (fadeDirection 1).
      if (event == 0) {
         sprites[7].setVariant(1);
         setHints(-1, 2, false);
         fadeDirection = 1;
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
         // actionTimer 4. The isKeyStepping checks for 3 or 10 step back, and those for 4 or 12
         // step forward.
         if ((key = findJustReleased()) == 19) {
            flagR = true;
            flagS = false;
            logRecord(1, 13, false);
            actionTimer = 4;
            nextScreen = 8;
         } else if (!isKeyStepping(3) && !isKeyStepping(10)) {
            if ((isKeyStepping(4) || isKeyStepping(12)) && animFrame < 36) {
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
            // entry's GameConstants.slotOffsets value.
            boolean locked = isNotAchieved(animFrame);
            int value = animFrame;
            int yTop = 75;
            int xMid = 160;
            boolean z1 = locked;
            int copy = value;
            if (z1) {
               sprites[40].draw(screenGraphics, 62, 115, 60, 0);
            } else {
               sprites[40].drawFrame(screenGraphics, 61 - GameConstants.slotOffsets[copy + 0], 115, 60, 0);
            }

            int textId;
            // Each entry's description is string 161 plus its index, wrapped to 220 px and centred
            // around y 171.
            currentText = sprites[7].wrapString(getString(textId = copy + 161), 220);
            sprites[7].setVariant(1);
            sprites[7].setLineSpacing(3);
            sprites[7].drawMultiline(screenGraphics, currentText, 160, 171, 3);
            sprites[7].computeLineSpacing();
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
/*
 * Runs several menu screens of a Canvas game through static handlers, each driven by an integer
 * mode. The modes are: set up the screen, read keys and change settings, paint, store the current
 * selection, or make a logRecord(0, 0, true) call. All handlers share static state. A key pass
 * asks for a screen change by setting nextScreen, actionTimer and the soft-key flash flags flagR
 * (back) or flagS, and calls updateFade(true) at its end. Repaint work is flagged through
 * needsRedraw2, forceRedraw and bit 0 of dirtyFlags. Static layers are drawn into backBuffer by
 * swapping screenGraphics with setGraphics, and each frame then draws background.
 */

    private static int stepCount;
    private static int holdCount;
    private static int pendingCount;
    /**
     * Drives the arrow animations: teamSelect uses animTick / 5 % 3 and pagedList uses animTick %
     * 15.
     */
    private static int lastValue;
    /**
     * Mode 3 of teamSelect and showTeamInfo writes selectedIndex here, at slots 2 and 4; mode 3 of
     * mainMenu zeroes slot 10.
     */
    /**
     * Indexed by selectedIndex; only the low 28 bits are compared against entry codes such as 4,
     * 47, 54, 72, 100, 101 and 102.
     */
    /**
     * Always set together with nextScreen when a key asks for a new screen: 4 in most places, 1
     * when nextScreen is 16.
     */
    private static int[] valueTable;
    /**
     * Setup rows under autoPlay (hot-seat): mode 54, players 72, difficulty 47, timer 102, and 4
     * leading to the seats screen 31.
     */
    private static int[] hardOptions = { 54, 72, 47, 102, 4 };
    /**
     * Setup rows for one player: start 100, mode 54, colour 101, difficulty 47, timer 102.
     */
    private static int[] easyOptions = { 100, 54, 101, 47, 102 };
    /**
     * Title and text string of each help bundle; bundles 2 to 5 (one per game mode) also get the
     * mode name 222 + bundle - 2 as a subtitle. Ids of text table 0 (state 20 runs from the main
     * menu); Game.14's in-game chapters read the same texts from table 1.
     */
    private static int[] pageTitleIds = { 127, 128, 129, 129, 129, 129 };
    private static int[] pageTextIds = { 130, 131, 132, 133, 134, 135 };
    /**
     * In pagedList this holds the global page number, counted across all text bundles and running
     * from 0 to totalItems - 1.
     */
    private static int cellWidth;
    /**
     * In pagedList this is the index of the current bundle within pageTextIds and pageTitleIds.
     */
    private static int cellHeight;
    /**
     * In pagedList this is the page within the current bundle, from 0 to itemWidths[cellWidth] -
     * 1.
     */
    private static int gridX;
    private static int totalItems;
    /**
     * Holds the page count of each bundle; it needs at least pageTextIds.length entries.
     */
    private static int[] itemWidths = new int[6];
    /**
     * Bit 0 means the cached layer in backBuffer must be rebuilt before the next paint.
     */
    public static int stateFlags;
    /**
     * teamSelect uses this as its page number, clamped to 0 or 1.
     */
    private static int fadeAlpha;
    private static Animation[] menuIndices;
    /**
     * The range depends on gameMode: 4..5 in mode 1, 0..1 in mode 2, and 0..3 otherwise.
     */
    /**
     * Cycles through 0..3 in mainMenu.
     */
    /**
     * Cycles through 0..2; teamSelect greys unplaced tiles only while this is 1 or less.
     */
    /**
     * Turn-timer setting: steps by 10 and stays within 10..70 (70 = unlimited).
     */
    private static int[] nameChanged = new int[4];
    /**
     * Per seat, 1 once a colour was picked for it on the colour grid (state 44, hot-seat).
     */
    private static int[] filled = new int[4];
    /**
     * Cycles through 2..4, but is pinned to 2 in game modes 1 and 2.
     */
    /**
     * teamSelect and showTeamInfo combine this with bestScore3 as bestTime * 5 + bestScore3.
     */

    // param1: 0 = enter, 1 = handle keys, 2 = draw, 3 = remember selection
    private void teamSelect(int param1) {
        // Entering recomputes each player's extra as the number of active tiles among the first
        // 21. Tiles with spin 0 go through markPlayable first, so the count sees any change it
        // makes. Every tiles array must hold at least 21 entries.
        if (param1 == 0) {
            markTimerStart();
            setHints(-1, 2, false);
            needsRedraw2 = true;
            for (int player = 0; player < players.length; player++) {
                players[player].extra = 0;
                for (int tile = 0; tile < 21; tile++) {
                    if (players[player].tiles[tile].spin == 0) {
                        players[player].markPlayable(players[player].tiles[tile]);
                    }
                    if (players[player].tiles[tile].active) {
                        players[player].extra++;
                    }
                }
            }
        }
        if (param1 == 3) {
            savedSelection[2] = selectedIndex;
            savedSelection[4] = selectedIndex;
        }
        if (param1 == 1) {
            markTimerStart();
            int key = 0;
            key = findJustReleased();
            // Key 19 leaves for screen 11 once the actionTimer of 4 runs out.
            if (key == 19) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 11;
            }
            // Keys 8 and 1 move to the previous page and keys 14 and 2 to the next. Both clamp to
            // 0..1 rather than wrap.
            if (key == 8 || key == 1) {
                fadeAlpha--;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
                needsRedraw2 = true;
            }
            if (key == 14 || key == 2) {
                fadeAlpha++;
                if (fadeAlpha > 1) {
                    fadeAlpha = 1;
                }
                needsRedraw2 = true;
            }

            updateFade(true);
        }
        if (param1 == 2) {
            setClip(0, 0, 320, 220);
            sprites[13].draw(screenGraphics, 0, 0, 0, 0);
            needsRedraw2 = false;
            int bottom = 60;
            sprites[21].draw(screenGraphics, 12, 52, 50, 0);
            // The arrow pointing to the other page bobs by animTick / 5 % 3, which moves one step
            // every 5 ticks; for example animTick 12 gives 12 / 5 = 2, and 2 % 3 = 2. With exactly
            // two players there is one page, so this draw pass forces fadeAlpha back to 0.
            if (players.length != 2) {
                if (fadeAlpha < 1) {
                    sprites[31].draw(screenGraphics, 13, 150, 198 + animTick / 5 % 3, 0);
                } else if (fadeAlpha == 1) {
                    sprites[31].draw(screenGraphics, 12, 150, 35 - animTick / 5 % 3 - 3, 0);
                }
            } else {
                fadeAlpha = 0;
            }
            // Page p lists players 2p and 2p + 1, so fadeAlpha 1 shows players 2 and 3.
            for (int player = fadeAlpha << 1; player < 2 + (fadeAlpha << 1); player++) {
                {
                    // Each even player index starts a pair and draws the extra frame 12 panel 65
                    // pixels below the current row.
                    if (player % 2 == 0) {
                        sprites[21].draw(screenGraphics, 12, 52, bottom + 65, 0);
                    }
                    sprites[21].draw(screenGraphics, 7, 63, bottom, 0);
                    for (int tile = 0; tile < 21; tile++) {
                        // Each tile starts with its player's seat frame. Only tiles with spin 0
                        // are drawn. When difficulty is 1 or less and the tile is not active,
                        // frame 6 is used instead.
                        sprites[25].setFrame(players[player].seat);
                        if (players[player].tiles[tile].spin == 0) {
                            if (difficulty > 1 || players[player].tiles[tile].active) {
                            } else if (!players[player].tiles[tile].active) {
                                sprites[25].setFrame(6);
                            }
                            {
                                // Because && binds tighter than ||, the seat check applies only to
                                // the key 27. For example, bestTime 5 and bestScore3 2 give 27,
                                // and tile 19 is then greyed only when seat / 2 is 0, that is seat
                                // 0 or 1.
                                if (tile == 19 && difficulty > 1 && bonusEnabled && !players[currentPlayer].tiles[player].active && (bestTime * 5 + bestScore3 == 21 || bestTime * 5 + bestScore3 == 24 || bestTime * 5 + bestScore3 == 28 || bestTime * 5 + bestScore3 == 27 && players[currentPlayer].seat / 2 == 0)) {
                                    sprites[25].setFrame(6);
                                }
                                // Tile 9 gets the same frame 6 override, but only for the combined
                                // key 21.
                                if (tile == 9 && difficulty > 1 && bonusEnabled && !players[currentPlayer].tiles[player].active && bestTime * 5 + bestScore3 == 21) {
                                    sprites[25].setFrame(6);
                                }
                            }
                            sprites[25].draw(screenGraphics, tile, 63, bottom, 0);
                        }
                    }
                    if (debugMode) {
                        int gc = gameMode;
                        sprites[31].draw(screenGraphics, 15 + players[player].seat, 20, bottom + 20, 0);
                        sprites[31].draw(screenGraphics, 15 + players[player].seat, 290, bottom + 20, 0);
                    }
                    // Moves the next row down by the height of frame 12 plus 7 pixels.
                    bottom += sprites[21].getGlyphOffsetY(12) + 2 + 5;
                }
            }
            sprites[31].draw(screenGraphics, 0, 0, 0, 0);
            sprites[10].setFrame(0);
            sprites[10].drawString(screenGraphics, getString(20), 10, 3, 4);
            sprites[31].draw(screenGraphics, 10, 200, 5, 0);
        }
    }

    private void showTeamInfo(int param1) {
        // Setting bit 0 makes the first draw pass rebuild the cached page.
        if (param1 == 0) {
            markTimerStart();
            setHints(-1, 2, false);
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        if (param1 == 3) {
            savedSelection[4] = selectedIndex;
        }
        if (param1 == 1) {
            markTimerStart();
            int key = 0;
            key = findJustReleased();
            if (key == 19) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 11;
            }
            updateFade(true);
        }
        if (param1 == 2) {
            // The key pass never sets needsRedraw2, so after entry this screen repaints only when
            // forceRedraw is set.
            if (needsRedraw2 || forceRedraw) {
                // the info page is rendered once into the back buffer and then copied
                if ((dirtyFlags & 1) != 0) {
                    // The sprite calls below draw onto screenGraphics, so swapping it for
                    // backBuffer sends them into the cached layer. The old context must be
                    // restored before the plain copy further down.
                    Graphics old = screenGraphics;
                    setGraphics(backBuffer);
                    setClip(0, 0, 320, 220);
                    sprites[13].draw(screenGraphics, 0, 0, 0, 0);
                    sprites[7].setFrame(1);
                    bundlePath = getString(190);
                    // The stage's mode name is helpLines[TilePatterns.patterns[bestTime][bestScore3]], and the
                    // description id is 191 plus the combined key; for example, bestTime 2 and
                    // bestScore3 1 give getString(202).
                    currentText = getString(12) + "" + ": " + helpLines[TilePatterns.patterns[bestTime][bestScore3]] + "\n";
                    currentText += getString(191 + bestTime * 5 + bestScore3);
                    // The wrapText result at width 230 is what drawLines uses to break the text.
                    textWidths = sprites[7].wrapText(currentText, 230);
                    sprites[30].draw(screenGraphics, 22, 20, 80, 0);
                    sprites[30].draw(screenGraphics, 11, 60, 49, 0);
                    sprites[10].setFrame(0);
                    sprites[10].drawText(screenGraphics, bundlePath, 160, 54, 1);
                    sprites[7].setFrame(1);
                    sprites[7].setLineSpacing(4);
                    sprites[7].drawLines(screenGraphics, currentText, textWidths, 160, 130, 0, 20, 3);
                    sprites[7].computeLineSpacing();
                    sprites[31].draw(screenGraphics, 10, 115, 10, 0);
                    setGraphics(old);
                    dirtyFlags &= ~1;
                }
                setClip(0, 0, 320, 220);
                screenGraphics.drawImage(background, 0, 0, 0);
                needsRedraw2 = false;
            }
        }
    }

    private void pagedList(int param1) {
        if (param1 == 0) {
            setHints(-1, 2, false);
            // All three position fields start at 0, which is the first page of the first bundle.
            cellHeight = 0;
            totalItems = 0;
            gridX = 0;
            cellWidth = 0;
            for (int bundle = 0; bundle < pageTextIds.length; bundle++) {
                String res = getString(pageTextIds[bundle]);
                textWidths = sprites[2].wrapText(res, 220);
                // each page shows 7 lines
                int dec = (textWidths[0] <= 7) ? 1 : ((textWidths[0] % 7 == 0) ? textWidths[0] / 7 : (textWidths[0] / 7 + 1));
                // The total and the per-bundle counts are fixed here, so a bundle's text must not
                // change length while the screen is open.
                totalItems += dec;
                itemWidths[bundle] = dec;
            }
            dirtyFlags |= 1;
        }
        if (param1 == 4) {
            logRecord(0, 0, true);
        }
        if (param1 == 1) {
            int key = 0;
            key = findJustPressed();
            // Keys 10 and 3 page back. The code keeps cellHeight equal to the pages of the earlier
            // bundles plus gridX. With itemWidths {3, 2}, going back from cellHeight 3 (bundle 1,
            // gridX 0) lands on bundle 0 at gridX 2, with cellHeight 2.
            if (key == 10 || key == 3) {
                if (cellHeight > 0) {
                    cellHeight--;
                    if (gridX > 0) {
                        gridX--;
                    } else if (gridX == 0 && cellWidth > 0) {
                        cellWidth--;
                        gridX = itemWidths[cellWidth] - 1;
                    }
                    logRecord(1, 11, false);
                }
                // The dirty bit is set even when already on the first page, so the cached frame is
                // rebuilt anyway.
                dirtyFlags |= 1;
                needsRedraw2 = true;
            }
            // Keys 12 and 4 page forward. After the last page of a bundle they move to page 0 of
            // the next bundle, and they stop at totalItems - 1.
            if (key == 12 || key == 4) {
                if (cellHeight < totalItems - 1) {
                    cellHeight++;
                    if (gridX < itemWidths[cellWidth] - 1) {
                        gridX++;
                    } else if (gridX == itemWidths[cellWidth] - 1 && cellWidth < itemWidths.length - 1) {
                        gridX = 0;
                        cellWidth++;
                    }
                    logRecord(1, 11, false);
                }
                dirtyFlags |= 1;
                needsRedraw2 = true;
            }
            // Key 19 leaves for screen 19.
            if (key == 19) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 19;
            }
            updateFade(true);
        }
        if (param1 == 2) {
            // The static frame from drawTitleBar(104, ...) is redrawn into backBuffer only when
            // bit 0 is set. Everything below is painted on every frame.
            if ((dirtyFlags & 1) != 0) {
                Graphics old = screenGraphics;
                setGraphics(backBuffer);
                setClip(0, 0, 320, 220);
                drawTitleBar(104, true, false, false);
                setGraphics(old);
                dirtyFlags &= ~1;
            }
            screenGraphics.drawImage(background, 0, 0, 0);
            // The back arrow is hidden on the first page and the forward arrow on the last. The
            // frame comes from animTick % 15: values 0 to 5 give frame 0, 6 to 10 give frame 1,
            // and 11 to 14 give frame 2.
            if (cellHeight != 0) {
                sprites[29].draw(screenGraphics, 1, (animTick % 15 <= 5) ? 0 : ((animTick % 15 <= 10) ? 1 : 2), 30, 110, 0);
            }
            if (cellHeight != totalItems - 1) {
                sprites[29].draw(screenGraphics, 0, (animTick % 15 <= 5) ? 0 : ((animTick % 15 <= 10) ? 1 : 2), 280, 110, 0);
            }
            sprites[2].setLineSpacing(2);
            // Shows a 1-based page counter, for example "3/5".
            sprites[2].drawText(screenGraphics, "" + (cellHeight + 1) + "/" + totalItems, 160, 210, 3);
            sprites[10].setFrame(1);
            sprites[30].draw(screenGraphics, 11, 60, 32, 0);
            sprites[10].drawString(screenGraphics, getString(pageTitleIds[cellWidth]), 160, 37, 1);
            setClip(0, 0, 320, 220);
            currentText = getString(pageTextIds[cellWidth]);
            textWidths = sprites[2].wrapText(currentText, 220);
            sprites[2].drawLines(screenGraphics, currentText, textWidths, 160, 83, gridX * 7, 7, 1);
            needsRedraw2 = false;
            sprites[2].computeLineSpacing();
            // Bundles from index 2 on get a subtitle, getString(222 + cellWidth - 2); for example,
            // bundle 3 uses getString(223).
            if (cellWidth >= 2) {
                sprites[8].setFrame(0);
                sprites[8].drawString(screenGraphics, getString(222 + cellWidth - 2), 160, 74, 1);
            }
        }
    }

    private void mainMenu(int param1) {
        // The option list shown depends on autoPlay.
        if (param1 == 0) {
            if (autoPlay) {
                initMenu(10, hardOptions, 3);
            } else if (!autoPlay) {
                initMenu(10, easyOptions, 3);
            }
            setHints(11, 2, false);
            gameMode = 0;
            difficulty2 = 4;
            // Because of i % 4, only indices 0..3 of counters, nameChanged and filled are reset,
            // and indices 0 and 1 are reset twice. colorNames gets all six defaults.
            for (int i = 0; i < 6; i++) {
                counters[i % 4] = 0;
                nameChanged[i % 4] = 0;
                filled[i % 4] = 0;
                colorNames[i] = defaultLabels[i];
            }
            // Under autoPlay the labels are set to strings 211..216, and then slots 4 and 5 are
            // overwritten with 211 and 212, so they repeat the first two labels.
            if (autoPlay) {
                for (int i = 0; i < 6; i++) {
                    counters[i % 4] = 0;
                    colorNames[i] = getString(211 + i);
                }
                colorNames[4] = getString(211);
                colorNames[5] = getString(212);
            }
            // Entering resets the settings to colour 0, difficulty 1, timeLimit 70, and the fade
            // fades in from startTime2 0 (fadeDirection 1).
            activeColor = 0;
            difficulty = 1;
            timeLimit = 70;
            fadeDirection = 1;
            startTime2 = 0L;
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        // Unlike the other screens, mode 3 here clears its slot instead of storing the selection.
        if (param1 == 3) {
            savedSelection[10] = 0;
        }
        if (param1 == 4) {
            logRecord(0, 0, true);
        }
        if (param1 == 1) {
            // Entries 100 and 4 start a game, so they get the hint set 1; all other entries get
            // 11.
            moveMenuItem();
            // the low 28 bits of an item code identify the menu entry
            if ((itemCodes[selectedIndex] & 0xfffffff) == 100 || (itemCodes[selectedIndex] & 0xfffffff) == 4) {
                setHints(1, 2, false);
            } else {
                setHints(11, 2, false);
            }
            int key = findJustReleased();
            // Keys 5 and 11 start from any valid selection. Under autoPlay they go to screen 31
            // after 4 ticks; otherwise they go to screen 16 after 1 tick, with phase 2.
            if (selectedIndex != -1 && (key == 5 || key == 11)) {
                logRecord(1, 12, false);
                if (autoPlay) {
                    actionTimer = 4;
                    nextScreen = 31;
                } else {
                    actionTimer = 1;
                    nextScreen = 16;
                    phase = 2;
                }
            } else if (key == 4 || key == 12) {
                if ((itemCodes[selectedIndex] & 0xfffffff) == 54) {
                    logRecord(1, 13, false);
                    // Changing the game mode resets the dependent settings: mode 1 sets colour 4
                    // and difficulty2 2, and the other modes set colour 0 and difficulty2 4. Mode
                    // 2 under autoPlay then lowers difficulty2 to 2.
                    if (++gameMode > 3) {
                        gameMode = 0;
                    }
                    if (gameMode == 1) {
                        activeColor = 4;
                        difficulty2 = 2;
                    } else {
                        activeColor = 0;
                        difficulty2 = 4;
                    }
                    if (gameMode == 2 && autoPlay) {
                        difficulty2 = 2;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 101) {
                    logRecord(1, 13, false);
                    // The wrap depends on gameMode; for example, in mode 1 colour 5 goes to 6,
                    // which wraps back to 4.
                    activeColor++;
                    if (gameMode == 1) {
                        if (activeColor > 5) {
                            activeColor = 4;
                        }
                    } else if (gameMode == 2) {
                        if (activeColor > 1) {
                            activeColor = 0;
                        }
                    } else if (activeColor > 3) {
                        activeColor = 0;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 72) {
                    // In modes 1 and 2 the increment is overwritten with 2, and logRecord is
                    // skipped. Other modes cycle through 2..4.
                    difficulty2++;
                    if (gameMode == 1 || gameMode == 2) {
                        difficulty2 = 2;
                    } else {
                        logRecord(1, 13, false);
                        if (difficulty2 > 4) {
                            difficulty2 = 2;
                        }
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 47) {
                    // Under autoPlay, difficulty changes only in modes 0 and 3, and only while
                    // difficulty2 is below 4.
                    if (autoPlay) {
                        if ((gameMode == 0 || gameMode == 3)) {
                            if (difficulty2 < 4) {
                                logRecord(1, 13, false);
                                if (++difficulty > 2) {
                                    difficulty = 0;
                                }
                            }
                        }
                    } else {
                        logRecord(1, 13, false);
                        if (++difficulty > 2) {
                            difficulty = 0;
                        }
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 102) {
                    logRecord(1, 13, false);
                    // A value of 70 becomes 80, which wraps to 10.
                    timeLimit += 10;
                    if (timeLimit > 70) {
                        timeLimit = 10;
                    }
                }
            } else if (key == 3 || key == 10) {
                if ((itemCodes[selectedIndex] & 0xfffffff) == 54) {
                    logRecord(1, 13, false);
                    gameMode--;
                    if (gameMode < 0) {
                        gameMode = 3;
                    }
                    if (gameMode == 1) {
                        activeColor = 4;
                        difficulty2 = 2;
                    } else {
                        activeColor = 0;
                        difficulty2 = 4;
                    }
                    if (gameMode == 2 && autoPlay) {
                        difficulty2 = 2;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 101) {
                    logRecord(1, 13, false);
                    activeColor--;
                    if (gameMode == 1) {
                        if (activeColor < 4) {
                            activeColor = 5;
                        }
                    } else if (gameMode == 2) {
                        if (activeColor < 0) {
                            activeColor = 1;
                        }
                    } else if (activeColor < 0) {
                        activeColor = 3;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 72) {
                    // Below 2 it wraps to 4, except in modes 1 and 2, where it stays pinned at 2.
                    difficulty2--;
                    if (gameMode == 1 || gameMode == 2) {
                        difficulty2 = 2;
                    } else {
                        logRecord(1, 13, false);
                        if (difficulty2 < 2) {
                            difficulty2 = 4;
                        }
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 47) {
                    if (autoPlay) {
                        if ((gameMode == 0 || gameMode == 3)) {
                            if (difficulty2 < 4) {
                                logRecord(1, 13, false);
                                if (--difficulty < 0) {
                                    difficulty = 2;
                                }
                            }
                        }
                    } else {
                        logRecord(1, 13, false);
                        if (--difficulty < 0) {
                            difficulty = 2;
                        }
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 102) {
                    logRecord(1, 13, false);
                    // A value of 10 becomes 0, which wraps to 70.
                    timeLimit -= 10;
                    if (timeLimit < 10) {
                        timeLimit = 70;
                    }
                }
            } else if (key == 19) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 7;
            } else if (key == 18) {
                if (key == 18) {
                    flagQ = true;
                }
                logRecord(1, 12, false);
                if ((itemCodes[selectedIndex] & 0xfffffff) == 4) {
                    actionTimer = 4;
                    nextScreen = 31;
                }
                if ((itemCodes[selectedIndex] & 0xfffffff) == 100) {
                    actionTimer = 1;
                    nextScreen = 16;
                    phase = 2;
                }
                if ((itemCodes[selectedIndex] & 0xfffffff) == 54) {
                    if (++gameMode > 3) {
                        gameMode = 0;
                    }
                    if (gameMode == 1) {
                        activeColor = 4;
                        difficulty2 = 2;
                    } else {
                        activeColor = 0;
                        difficulty2 = 4;
                    }
                    if (gameMode == 2 && autoPlay) {
                        difficulty2 = 2;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 101) {
                    activeColor++;
                    if (gameMode == 1) {
                        if (activeColor > 5) {
                            activeColor = 4;
                        }
                    } else if (gameMode == 2) {
                        if (activeColor > 1) {
                            activeColor = 0;
                        }
                    } else if (activeColor > 3) {
                        activeColor = 0;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 72) {
                    difficulty2++;
                    if (gameMode == 1 || gameMode == 2) {
                        difficulty2 = 2;
                    } else if (difficulty2 > 4) {
                        difficulty2 = 2;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 47) {
                    if (autoPlay) {
                        if ((gameMode == 0 || gameMode == 3)) {
                            if (difficulty2 < 4) {
                                if (++difficulty > 2) {
                                    difficulty = 0;
                                }
                            }
                        }
                    } else if (++difficulty > 2) {
                        difficulty = 0;
                    }
                } else if ((itemCodes[selectedIndex] & 0xfffffff) == 102) {
                    timeLimit += 10;
                    if (timeLimit > 70) {
                        timeLimit = 10;
                    }
                }
            }
            // needsRedraw2 is set on every key pass, whether or not anything changed, so the menu
            // repaints on every frame.
            needsRedraw2 = true;
            updateFade(true);
        }
        if (param1 == 2) {
            if ((needsRedraw2 || forceRedraw)) {
                setClip(0, 0, 320, 220);
                // While busy, only the backdrop sprite is drawn; otherwise the full menu and its
                // status label are drawn.
                if (busy) {
                    sprites[13].draw(screenGraphics, 0, 0, 0, 0);
                }
                if (!busy) {
                    drawMainMenu(170);
                    sprites[10].setFrame(0);
                    String res3 = getString(99);
                    // The status label is getString(97) while paused and getString(99) otherwise.
                    if (paused) {
                        res3 = getString(97);
                    }
                    sprites[10].drawText(screenGraphics, res3, 15, 25, 36);
                    setClip(0, 0, 320, 220);
                }
                needsRedraw2 = false;
            }
        }
    }
/*
 * Drives two menu screens of a game canvas through one set of static state that every handler
 * shares, so values set on one screen are read by the next. Each handler takes an event code.
 * Event 0 prepares the screen, event 1 reads keys once per update and can schedule a screen change
 * by setting actionTimer and nextScreen, event 2 paints when a redraw is pending, and events 3 and
 * 4 do small exit or refresh work. The first handler lets the player set or clear four slot flags
 * in counters and pick a slot, storing that choice in comboMultiplier. The second edits a name of
 * up to six characters and writes it into colorNames at that index, or into colorName.
 */

/**
 * Every field is static, so any instance of the canvas reads and writes the same menu, name and
 * slot state.
 */

    private static int subScreen;
    /**
     * -1 while idle. A select key sets it to 0, it rises by one each update, and the pending grid
     * action fires when it reaches 6.
     */
    private static int scrollLimit;
    private static long lastUpdateTime;
    /**
     * Seat rows 61, 64, 63, 62 (seats 0 to 3) and start 100; in gameMode 1 (altOrder) the name
     * rows 65 and 66 of seats 4 and 5, two disabled rows, and start 100.
     */
    private static int[] armorTypes = { 61, 64, 63, 62, 100 };
    private static int[] altOrder = { 65, 66, Integer.MIN_VALUE, Integer.MIN_VALUE, 100 };
    private static Animation[] layers;
    /**
     * A 1 marks a slot whose name differed from its numbered default string, so renaming after a
     * toggle leaves that slot's name alone.
     */

    /**
     * Cell on the character grid, 0 to 48. Cells 45 and 46 move the cursor, 47 confirms and 48
     * deletes; any other cell picks a letter from alphabet.
     */
    private static int charIndex;
    /**
     * Cursor position inside editText, clamped at the end of every input update to 0..5 and never
     * past the text length.
     */

    /**
     * Slot number (0 to 5) picked in the main menu; name entry uses it as the index into
     * colorNames that receives the edited name.
     */
    private static int comboMultiplier;
    /**
     * Toggling a slot flag on lowers it and toggling off raises it, and a flag can be set only
     * while it is above 2, so toggles never push it below 2.
     */

    /**
     * Event 0 builds the list and adjusts the slot flags, event 1 handles keys, event 2 paints,
     * event 3 clears savedSelection[10] and sets difficulty to 1 when difficulty2 is 4, and event
     * 4 calls logRecord(0, 0, true).
     */
    private void handleMainMenu(int event) {
        if (event == 0) {
            // gameMode 1 lists altOrder; every other mode lists armorTypes.
            if (gameMode == 1) {
                initMenu(10, altOrder, 3);
            } else {
                initMenu(10, armorTypes, 3);
            }
            setHints(11, 2, false);
            fadeDirection = 1;
            startTime2 = 0L;
            charIndex = 0;
            comboTimer = 0;
            // Unless previousState is 44, the flags are forced from difficulty2. At 3, slot 3 is set.
            // At 2, with slots 0 and 1 clear, slots 2 and 3 are set. Mode 2 then clears all four
            // and copies the names of slots 0 and 1 onto 2 and 3.
            if (previousState != 44) {
                if (difficulty2 == 3) {
                    counters[3] = 1;
                }
                if (difficulty2 == 2
                        && counters[0] != 1
                        && counters[1] != 1) {
                    counters[2] = 1;
                    counters[3] = 1;
                }
                if (gameMode == 2) {
                    for (int i = 0; i < 4; i++) {
                        counters[i] = 0;
                    }
                    colorNames[2] = colorNames[0];
                    colorNames[3] = colorNames[1];
                }
            }
            // When previousState is 44, each clear slot's name is compared with a default string
            // numbered 211 plus the count of clear slots seen so far. With counters {1,0,0,1},
            // slot 1 is checked against string 211 and slot 2 against string 212.
            if (previousState == 44) {
                int slot = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (counters[i] == 0) {
                            int index;
                            if (colorNames[i] != getString(index = slot + 211)) {
                                nameChanged[i] = 1;
                            }
                            slot++;
                        }
                    }
                }
            }
            // Both redraw markers are raised so the next event 2 paints the freshly built screen.
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        if (event == 4) {
            logRecord(0, 0, true);
        }
        if (event == 3) {
            savedSelection[10] = 0;
            if (difficulty2 == 4) {
                difficulty = 1;
            }
        }
        if (event == 1) {
            moveMenuItem();
            // Hint 1 shows for items whose masked code is 100 or 4. Hint 13 shows for any other
            // item whose counters entry, indexed by selectedIndex, is not 1. No hint shows
            // otherwise, including when nothing is selected.
            if (selectedIndex != -1
                    && ((itemCodes[selectedIndex] & 268435455) == 100
                            || (itemCodes[selectedIndex] & 268435455) == 4)) {
                setHints(1, 2, false);
            } else if (selectedIndex != -1
                    && (selectedIndex == -1 || counters[selectedIndex] != 1)) {
                setHints(13, 2, false);
            } else {
                setHints(-1, 2, false);
            }
            int key;
            // Key 5 or 11 confirms the menu: it schedules screen 16 after one update and sets
            // phase to 2.
            if ((key = findJustReleased()) == 5 || key == 11) {
                logRecord(1, 12, false);
                // The loop leaves activeColor at the highest slot whose flag is not 1. With
                // counters {0,1,0,1} it becomes 2.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (counters[i] != 1) {
                            activeColor = i;
                        }
                    }
                }
                actionTimer = 1;
                nextScreen = 16;
                phase = 2;
                // Slots with a flag set take their default label, and mode 2 copies slots 0 and 1
                // onto 2 and 3 so each pair shares one name.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (counters[i] != 0) {
                            colorNames[i] = defaultLabels[i];
                        }
                    }
                }
                if (gameMode == 2) {
                    colorNames[2] = colorNames[0];
                    colorNames[3] = colorNames[1];
                }
            }
            // Keys 4, 12, 3 and 10 all toggle the flag of the slot that the selected item maps to:
            // code 61 is slot 0, 64 slot 1, 63 slot 2 and 62 slot 3. Starting from difficulty2 at
            // 3, one flag can be set, which drops it to 2, and a second set is refused until a
            // flag is cleared again.
            if (key == 4 || key == 12 || key == 3 || key == 10) {
                if ((itemCodes[selectedIndex] & 268435455) == 61) {
                    if (counters[0] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[0] = 1;
                            difficulty2--;
                        }
                    } else if (counters[0] == 1) {
                        logRecord(1, 13, false);
                        counters[0] = 0;
                        difficulty2++;
                    }
                }
                if ((itemCodes[selectedIndex] & 268435455) == 64) {
                    if (counters[1] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[1] = 1;
                            difficulty2--;
                        }
                    } else if (counters[1] == 1) {
                        logRecord(1, 13, false);
                        counters[1] = 0;
                        difficulty2++;
                    }
                }
                if ((itemCodes[selectedIndex] & 268435455) == 63) {
                    if (counters[2] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[2] = 1;
                            difficulty2--;
                        }
                    } else if (counters[2] == 1) {
                        logRecord(1, 13, false);
                        counters[2] = 0;
                        difficulty2++;
                    }
                }
                if ((itemCodes[selectedIndex] & 268435455) == 62) {
                    if (counters[3] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[3] = 1;
                            difficulty2--;
                        }
                    } else if (counters[3] == 1) {
                        logRecord(1, 13, false);
                        counters[3] = 0;
                        difficulty2++;
                    }
                }
                // After a toggle, clear slots whose names were not changed get their numbered
                // default string back, counted the same way as on entry. The players array is
                // built once, on the first pass that finds it null.
                int slot = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (players == null) {
                            players = Player2.createPlayers(activeColor,
                                    gameMode, null);
                        }
                        if (counters[i] == 0 && difficulty2 >= 2) {
                            if (nameChanged[i] == 0) {
                                int index;
                                colorNames[i] = getString(index = slot + 211);
                            }
                            slot++;
                        }
                    }
                }
            } else if (key == 19) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 30;
            } else if (key == 18) {
                if (key == 18) {
                    flagQ = true;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 100) {
                    logRecord(1, 12, false);
                    actionTimer = 1;
                    nextScreen = 16;
                    phase = 2;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 61 && counters[0] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 0;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 64 && counters[1] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 1;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 63 && counters[2] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 2;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 62 && counters[3] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 3;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 65) {
                    logRecord(1, 12, false);
                    comboMultiplier = 4;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 66) {
                    logRecord(1, 12, false);
                    comboMultiplier = 5;
                    actionTimer = 4;
                    nextScreen = 32;
                }
            }
            // Every input update marks the screen for painting and advances the fade, whether or
            // not a key was handled.
            needsRedraw2 = true;
            updateFade(true);
        }
        // Paints into screenGraphics only when a redraw is pending and busy is clear. The flag is
        // cleared either way, and the next input update raises it again.
        if (event == 2) {
            if (needsRedraw2 || forceRedraw) {
                if (!busy) {
                    drawMainMenu(170);
                    sprites[10].setFrame(0);
                    sprites[10].drawString(screenGraphics, getString(54),
                            10, 3, 4);
                    setClip(0, 0, 320, 220);
                }
            }
            needsRedraw2 = false;
        }
    }

    /**
     * Event 0 loads the starting text, event 1 moves over the grid and edits or confirms the name,
     * event 2 paints, event 3 resets the action delay, and event 4 calls logRecord(0, 0, true).
     */
    private void handleNameEntry(int event) {
        if (event == 0) {
            boolean wasAuto = autoPlay;
            setHints(1, 2, false);
            fadeDirection = 1;
            startTime2 = 0L;
            comboTimer = 0;
            logRecord(0, 0, true);
            // The starting text is the slot's current name under autoPlay, or colorName once
            // finished unless hintShown. It is empty when isFresh or hintShown, and otherwise the
            // previous editText is kept.
            if (autoPlay) {
                editText = colorNames[comboMultiplier];
            } else if (finished && !hintShown) {
                editText = colorName;
            } else if (isFresh || hintShown) {
                editText = "";
            }
            blinkTimer = -1;
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        if (event == 3) {
            savedSelection[10] = 0;
            blinkTimer = -1;
        }
        if (event == 1) {
            if (isBlank(editText)) {
                setHints(-1, 2, false);
            } else {
                setHints(1, 2, false);
            }
            int key = findJustReleased();
            // A select key starts the delay at 0, and the chosen cell acts six updates later when
            // blinkTimer reaches 6. While the delay runs, navigation and keys 18 and 19 are
            // ignored, because each of those branches needs blinkTimer to be -1.
            if (blinkTimer >= 0) {
                blinkTimer++;
            }
            if (blinkTimer == -1 && (key == 5 || key == 11)) {
                blinkTimer = 0;
            }
            if (blinkTimer == 6) {
                blinkTimer = -1;
                // Cells 45 and 46 only shift the cursor; the clamp at the end of the update keeps
                // it in range.
                if (charIndex == 45) {
                    comboTimer--;
                    logRecord(1, 13, false);
                } else if (charIndex == 46) {
                    comboTimer++;
                    logRecord(1, 13, false);
                } else if (charIndex == 48) {
                    if (editText.length() != 0) {
                        if (editText.length() == 1) {
                            editText = "";
                            comboTimer = 0;
                        } else if (comboTimer >= editText.length() - 1) {
                            editText = editText.substring(0, editText.length() - 1);
                        } else if (comboTimer == 0) {
                            editText = editText.substring(1);
                        } else {
                            editText = editText.substring(0, comboTimer)
                                    + editText.substring(comboTimer + 1);
                            comboTimer--;
                        }
                    }
                    logRecord(1, 13, false);
                } else if (charIndex == 47) {
                    logRecord(1, 12, false);
                    if (autoPlay) {
                        if (!isBlank(editText)) {
                            colorNames[comboMultiplier] = editText;
                            if (gameMode == 2) {
                                if (comboMultiplier == 0) {
                                    colorNames[2] = editText;
                                }
                                if (comboMultiplier == 2) {
                                    colorNames[0] = editText;
                                }
                                if (comboMultiplier == 1) {
                                    colorNames[3] = editText;
                                }
                                if (comboMultiplier == 3) {
                                    colorNames[1] = editText;
                                }
                            }
                            actionTimer = 4;
                            nextScreen = 44;
                        }
                    } else if (!isBlank(editText)) {
                        colorName = editText;
                        actionTimer = 4;
                        nextScreen = 44;
                        hintShown = false;
                        saveSettings();
                    }
                } else {
                    logRecord(1, 13, false);
                    if (comboTimer == editText.length()) {
                        char charAt = alphabet[charIndex].charAt(0);
                        if (editText.length() < 6) {
                            editText = editText + charAt;
                        }
                        if (editText.length() < 6) {
                            comboTimer++;
                        }
                    } else {
                        int cursor = comboTimer;
                        char charAt = alphabet[charIndex].charAt(0);
                        int pos = cursor;
                        // Texts of length 0, 1 and 2 are rebuilt directly, while longer ones
                        // splice the letter in at the cursor, and the cursor then moves right.
                        if (editText.length() == 0) {
                            editText = "" + charAt;
                            comboTimer++;
                        } else if (editText.length() == 1) {
                            if (pos == 0) {
                                editText = "" + charAt;
                                comboTimer++;
                            } else if (pos == 1) {
                                editText = editText + charAt;
                                comboTimer++;
                            }
                        } else if (editText.length() == 2) {
                            if (pos == 0) {
                                editText = charAt + editText.substring(1);
                            }
                            if (pos == 1) {
                                editText = editText.substring(0, 1) + charAt;
                            }
                            comboTimer++;
                        } else {
                            if (comboTimer == 0) {
                                editText = charAt + editText.substring(1);
                            } else if (comboTimer == editText.length() - 1) {
                                editText = editText.substring(0, comboTimer) + charAt;
                            } else {
                                editText = editText.substring(0, comboTimer) + charAt
                                        + editText.substring(comboTimer + 1);
                            }
                            comboTimer++;
                        }
                    }
                }
            } else if (key == 18 && blinkTimer == -1) {
                if (key == 18) {
                    flagQ = true;
                }
                if (!isBlank(editText)) {
                    logRecord(1, 12, false);
                }
                if (autoPlay) {
                    if (!isBlank(editText)) {
                        colorNames[comboMultiplier] = editText;
                        if (gameMode == 2) {
                            if (comboMultiplier == 0) {
                                colorNames[2] = editText;
                            }
                            if (comboMultiplier == 2) {
                                colorNames[0] = editText;
                            }
                            if (comboMultiplier == 1) {
                                colorNames[3] = editText;
                            }
                            if (comboMultiplier == 3) {
                                colorNames[1] = editText;
                            }
                        }
                        actionTimer = 4;
                        nextScreen = 44;
                    }
                } else if (!isBlank(editText)) {
                    colorName = editText;
                    actionTimer = 4;
                    nextScreen = 44;
                    hintShown = false;
                    saveSettings();
                }
            } else if (isKeyStepSlow(4) || isKeyStepSlow(12)
                    ? blinkTimer == -1 : false) {
                if (++charIndex > 48) {
                    charIndex = 0;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(3) || isKeyStepSlow(10)
                    ? blinkTimer == -1 : false) {
                if (--charIndex < 0) {
                    charIndex = 48;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(1) || isKeyStepSlow(8)
                    ? blinkTimer == -1 : false) {
                if ((charIndex -= 10) >= -10 && charIndex <= -6) {
                    charIndex = 47;
                } else if (charIndex >= -5 && charIndex <= -1) {
                    charIndex = 48;
                } else if (charIndex == 37) {
                    charIndex = 42;
                } else if (charIndex == 38) {
                    charIndex = 46;
                } else if (charIndex < 0) {
                    charIndex += 50;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(2) || isKeyStepSlow(14)
                    ? blinkTimer == -1 : false) {
                if ((charIndex += 10) >= 47 && charIndex <= 49) {
                    charIndex -= 40;
                } else if (charIndex == 57) {
                    charIndex = 2;
                } else if (charIndex == 58) {
                    charIndex = 5;
                } else if (charIndex >= 50 && charIndex <= 54) {
                    charIndex = 47;
                } else if (charIndex >= 55 && charIndex <= 56) {
                    charIndex = 48;
                } else if (charIndex > 48) {
                    charIndex -= 50;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(7) && blinkTimer == -1) {
                if ((charIndex -= 11) >= -10 && charIndex <= -6) {
                    charIndex = 47;
                } else if (charIndex >= -5 && charIndex <= -1) {
                    charIndex = 48;
                } else if (charIndex == 37) {
                    charIndex = 42;
                } else if (charIndex == 38) {
                    charIndex = 46;
                } else if (charIndex < 0) {
                    charIndex += 50;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(9) && blinkTimer == -1) {
                if ((charIndex -= 9) >= -10 && charIndex <= -6) {
                    charIndex = 47;
                } else if (charIndex >= -5 && charIndex <= -1) {
                    charIndex = 48;
                } else if (charIndex == 37) {
                    charIndex = 42;
                } else if (charIndex == 38) {
                    charIndex = 46;
                } else if (charIndex < 0) {
                    charIndex += 50;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(13) && blinkTimer == -1) {
                if ((charIndex += 9) >= 47 && charIndex <= 49) {
                    charIndex -= 40;
                } else if (charIndex == 57) {
                    charIndex = 2;
                } else if (charIndex == 58) {
                    charIndex = 5;
                } else if (charIndex >= 50 && charIndex <= 54) {
                    charIndex = 47;
                } else if (charIndex >= 55 && charIndex <= 56) {
                    charIndex = 48;
                } else if (charIndex > 48) {
                    charIndex -= 50;
                }
                logRecord(1, 11, false);
            } else if (isKeyStepSlow(15) && blinkTimer == -1) {
                if ((charIndex += 11) >= 47 && charIndex <= 49) {
                    charIndex -= 40;
                } else if (charIndex == 57) {
                    charIndex = 2;
                } else if (charIndex == 58) {
                    charIndex = 5;
                } else if (charIndex >= 50 && charIndex <= 54) {
                    charIndex = 47;
                } else if (charIndex >= 55 && charIndex <= 56) {
                    charIndex = 48;
                } else if (charIndex > 48) {
                    charIndex -= 50;
                }
                logRecord(1, 11, false);
            } else if (key == 19 && blinkTimer == -1) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                if (finished) {
                    actionTimer = 4;
                    nextScreen = 8;
                } else if (autoPlay) {
                    actionTimer = 4;
                    nextScreen = 31;
                } else if (hintShown || paused || bonusEnabled) {
                    actionTimer = 4;
                    nextScreen = 7;
                }
            }
            // The cursor is clamped last, so every step above ends with it in 0..5 and not past
            // the text. Deleting from "ABC" with cursor 3 leaves "AB", and the cursor falls to 2.
            if (comboTimer <= 0) {
                comboTimer = 0;
            }
            if (comboTimer > 5) {
                comboTimer = 5;
            }
            if (comboTimer > editText.length()) {
                comboTimer = editText.length();
            }
            needsRedraw2 = true;
            updateFade(true);
        }
        // Unlike the menu screen, this one paints into backBuffer, passing charIndex to
        // drawMenuScreen. The clip is set both before and after drawing.
        if (event == 2) {
            if (needsRedraw2 || forceRedraw) {
                setClip(0, 0, 320, 220);
                if (!busy) {
                    drawMenuScreen(charIndex);
                    sprites[10].setFrame(0);
                    sprites[10].drawText(backBuffer, getString(74), 10, 3, 4);
                    sprites[31].drawFrame(backBuffer, 9, 260, 0, 0);
                    setClip(0, 0, 320, 220);
                }
            }
            needsRedraw2 = false;
        }
        // Event 4 repeats the logRecord(0, 0, true) call made on entry.
        if (event == 4) {
            logRecord(0, 0, true);
        }
    }
/*
 * Game is a Canvas whose screens are static handlers that each take an event code: 0 sets the
 * screen up, 1 reads the key just released and advances counters, 2 paints, 3 clears pending work,
 * and 4 (colour screen only) logs. Handlers share only the static fields below, mainly cursor,
 * blinkTimer, dirtyFlags and needsUpdateIMG, and they hand control to other screens through
 * setPendingState. runMenuState is a 16-slot colour picker that plays a short confirmation blink
 * before it commits. runRaceState checks campaign win rules and ranks players, then walks a step
 * timeline: intro, one 23-step card per result, an optional bonus card, and a final menu.
 */

/**
 * Every field is static, so all handlers read and write one shared copy of the game state.
 */


	private static int auxCounter;
	private static int auxTimer;
	private static int menuOffset;
	/**
	 * On the colour screen -1 means idle and 0..6 counts confirmation ticks. On the results screen
	 * it is a timeline position: below 32 is the intro (drawResultsScreen counts it up to 31),
	 * then 23 steps per card, then the bonus card.
	 */
	private static int menuCount;
	/**
	 * A slot 0..15 on the colour screen; on the results menu 0 or 1 picks an option and -1 means
	 * nothing is selected.
	 */
	private static int cursor;
	private static int menuState;
	private static int menuParam;
	private static int returnMode;
	private static int stageFlags[];
	private static boolean resumePending;
	private static int prevState;
	private static int prevSubState;
	/**
	 * Bit 0 asks for the static background to be repainted; drawing clears it with &= -2.
	 */
	public static int screenIndex;
	private static int bonusPending;
	private static boolean needsUpdateIMG;
	private static int resultCode;
	private static boolean levelWon;
	private static boolean alreadyWon;
	private static int bonusIndex;

	/*
	 * Color selection screen
	 */
	private static void runMenuState(int event) {
		String gameString = null;
		
		// The starting cursor is the saved colour when entered from the options (finished), the
		// slot's earlier pick in autoPlay, and 0 otherwise. In gameMode 1 comboMultiplier 4 maps to
		// slot 0.
		if (event == 0) {
			setHints(1, 2, false);
			if (finished) {
				cursor = baseSeat;
			} else if (autoPlay) {
				if (gameMode != 1) {
					if (filled[comboMultiplier] != 0) {
						cursor = cardImageIndex[comboMultiplier];
					} else {
						cursor = 0;
					}
				} else if (gameMode == 1) {
					if (filled[comboMultiplier - 4] != 0) {
						// a color was already chosen for this slot
						cursor = cardImageIndex[comboMultiplier - 4];
					} else {
						cursor = 0;
					}
				}
			} else {
				cursor = 0;
			}

			// Resets frame timing and sets bit 0 so the first paint rebuilds the background.
			fadeDirection = 1;
			startTime2 = 0L;
			blinkTimer = -1;
			needsUpdateIMG = true;
			dirtyFlags |= 1;
		}
		
		// Cancels a confirmation that is in progress.
		if (event == 3) {
			savedSelection[10] = 0;
			blinkTimer = -1;
		}
		
		if (event == 1) {
			int lastKeyPressed = findJustReleased();
			
			// Confirm codes count only while idle. Code 18 also sets flagQ and codes 5 and 11 set
			// flagS.
			if ((lastKeyPressed == 5 || lastKeyPressed == 11 || lastKeyPressed == 18) && blinkTimer == -1) {
				if (blinkTimer < 0) {
					logRecord(1, 12, false);
					blinkTimer = 0;
				}
				
				if (lastKeyPressed == 18) {
					flagQ = true;
				}
				
				if (lastKeyPressed == 5 || lastKeyPressed == 11) {
					flagS = true;
				}
			}
			
			// The counter moves to 1 on the update that confirmed, so the commit at 6 lands on the
			// sixth update, counting that one.
			if (blinkTimer >= 0) {
				blinkTimer++;
			}
			
			// Where the commit goes depends on how the screen was entered: options (finished) to
			// 8, new game from the main menu (paused) to 30, autoPlay stores the colour and goes to
			// 31, anything else to 41. Every path saves the cursor as baseSeat and stores the
			// settings.
			if (blinkTimer == 6) {
				blinkTimer = -1;
				if (finished) {
					setPendingState(8);
					hintShown = false;
				} else if (paused) {
					hintShown = false;
					setPendingState(30);
				} else if (autoPlay) {
					if (gameMode == 1) {
						cardImageIndex[comboMultiplier - 4] = cursor;
					} else {
						cardImageIndex[comboMultiplier] = cursor;
					}

					// in mode 2 the paired slot gets the same color
					if (gameMode == 2) {
						if (comboMultiplier == 0) {
							cardImageIndex[2] = cursor;
						}

						if (comboMultiplier == 2) {
							cardImageIndex[0] = cursor;
						}

						if (comboMultiplier == 1) {
							cardImageIndex[3] = cursor;
						}

						if (comboMultiplier == 3) {
							cardImageIndex[1] = cursor;
						}
					}

					if (gameMode == 1) {
						filled[comboMultiplier - 4] = 1;
					} else {
						filled[comboMultiplier] = 1;
					}
					
					setPendingState(31);
				} else {
					setPendingState(41);
					hintShown = false;
				}
				
				baseSeat = cursor;
				saveSettings();
			} else if (lastKeyPressed == 19 && blinkTimer == -1) {
				flagR = true;
				flagS = false;
				logRecord(1, 13, false);
				setPendingState(32);
			} else if (((lastKeyPressed == 1 || lastKeyPressed == 8)
					&& blinkTimer == -1)) {
				if (!isLocked((cursor - 8 + 16) % 16)) {
					cursor = (cursor - 8 + 16) % 16;
					logRecord(1, 11, false);
				}
			} else if ((lastKeyPressed == 2 || lastKeyPressed == 14)
					&& blinkTimer == -1) {
				if (!isLocked((cursor + 8) % 16)) {
					cursor = (cursor + 8) % 16;
					logRecord(1, 11, false);
				}
			} else if ((lastKeyPressed == 3 || lastKeyPressed == 10)
					&& blinkTimer == -1) {
				// Left and right step by one and wrap across the whole grid: 0 goes left to 15,
				// and 15 goes right to 0.
				if (!isLocked((cursor - 1 + 16) % 16)) {
					cursor = (cursor - 1 + 16) % 16;
					logRecord(1, 11, false);
				}
			} else if (lastKeyPressed == 4 || lastKeyPressed == 12) {
				if (blinkTimer == -1 && !isLocked((cursor + 1) % 16)) {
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
			if (!busy) {
				// The background is drawn through the backBuffer field only when bit 0 is set, and
				// the previous target is restored afterwards. Later frames just blit background.
				if ((dirtyFlags & 1) != 0) {
					Graphics tmpGraphics = screenGraphics;
					setGraphics(backBuffer);
					sprites[13].drawFrame(screenGraphics, 0, 0, 0, 0);
					sprites[30].drawFrame(screenGraphics, 7, 5, 80, 0);
					sprites[30].drawFrame(screenGraphics, 11, 60, 55, 0);
					sprites[10].setFrame(0);
					gameString = getString(218);
					sprites[10].drawString(screenGraphics, gameString, 160, 60, 1);
					sprites[31].drawFrame(screenGraphics, 9, 185, 0, 0);
					dirtyFlags &= -2;
					setGraphics(tmpGraphics);
				}
				
				screenGraphics.drawImage(background, 0, 0, 0);
				
				// 16 color slots in two rows of eight
				for (int i = 0; i < 16; i++) {
					if (cursor == i) {
						// While confirming, the frame alternates with blinkTimer % 2. Otherwise a
						// shadow is drawn 3 px down and the tile bobs 0..2 px with animTick / 5 %
						// 3.
						if (blinkTimer != -1 && blinkTimer <= 6) {
							// blink while the choice is confirmed
							sprites[49].setPage(blinkTimer % 2);
							sprites[49].drawFrame(screenGraphics, i, 10 + i % 8 * 38, 90 + i / 8
									* 40 + 3, 0);
						} else {
							sprites[49].setFrame(1);
							sprites[49].drawFrame(screenGraphics, i, 10 + i % 8 * 38, 90 + i / 8
									* 40 + 3, 0);
							sprites[49].setFrame(2);
							sprites[49].drawFrame(screenGraphics, i, 10 + i % 8 * 38, 90 + i / 8
									* 40 + animTick / 5 % 3, 0);
						}
					} else if (isLocked(i)) {
						// Locked slots draw image 16 in place of their own colour.
						sprites[49].setFrame(1);
						sprites[49].drawFrame(screenGraphics, 16, 10 + i % 8 * 38, 90 + i / 8 * 40
								+ 3, 0);
						sprites[49].setFrame(0);
						sprites[49].drawFrame(screenGraphics, 16, 10 + i % 8 * 38, 90 + i / 8 * 40,
								0);
					} else {
						sprites[49].setFrame(1);
						sprites[49].drawFrame(screenGraphics, i, 10 + i % 8 * 38, 90 + i / 8 * 40
								+ 3, 0);
						sprites[49].setFrame(0);
						sprites[49].drawFrame(screenGraphics, i, 10 + i % 8 * 38, 90 + i / 8 * 40,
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

	/*
	 * A colour slot is locked while its bonusMask entry is 0: slots 0..3 start unlocked, and
	 * clearing stage 4 of world w unlocks the pair 4 + 2 * w and 5 + 2 * w (runRaceState).
	 */
	private static boolean isLocked(int slot) {
		return bonusMask[slot] == 0;
	}

	private static void clearFlags() {
		// Zeros every entry of bonusTable; it runs just before the results screen restarts play or
		// leaves.
		for (int i = 0; i < bonusTable.length; i++) {
			bonusTable[i] = 0;
		}
	}

	private void runRaceState(int event) {
		String gameString = null;
		// Setup clears the win flags and the bonus, then in campaign mode runs the current stage's
		// win rule.
		if (event == 0) {
			setHints(1, -1, false);
			blinkTimer = 0;
			menuState = 4;
			cursor = 0;
			saveSettings();
			levelWon = false;
			alreadyWon = false;
			bonusIndex = 0;
			if (bonusEnabled) {
				setHints(-1, -1, false);
				boolean bWon = false;
				// The key is bestTime * 5 + bestScore3 (world, stage), five stages per world. World 2
				// stage 3 gives 13, which passes if player 1 or player 3 scored 75 or less. Keys with
				// no case fall to false. Cases that read players[2] or players[3] need at least four
				// players.
				switch (bestTime * 5 + bestScore3) {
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
						bWon = aiAssist;
						break;
					}
					case 5 * 1 + 0: {
						bWon = aiAssist && players[0].score >= 70;
						break;
					}
					case 5 * 1 + 1: {
						bWon = aiAssist && players[0].score >= 75;
						break;
					}
					case 5 * 1 + 2: {
						bWon = aiAssist;
						break;
					}
					case 5 * 1 + 3: {
						bWon = players[0].fiveCount == 0 && aiAssist;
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
						bWon = aiAssist && players[0].score >= 70;
						break;
					}
					case 5 * 3 + 1: {
						bWon = aiAssist;
						break;
					}
					case 5 * 3 + 2: {
						bWon = players[1].score <= 65 || players[3].score <= 65;
						break;
					}
					case 5 * 3 + 3: {
						bWon = aiAssist;
						break;
					}
					case 5 * 3 + 4: {
						bWon = aiAssist;
						break;
					}
					case 5 * 4 + 0: {
						bWon = aiAssist && players[0].score >= 80;
						break;
					}
					case 5 * 4 + 1: {
						bWon = aiAssist;
						break;
					}
					case 5 * 4 + 2: {
						bWon = aiAssist;
						break;
					}
					case 5 * 4 + 3: {
						bWon = players[0].fiveCount == 0;
						break;
					}
					case 5 * 4 + 4: {
						bWon = players[0].oneCount == 1 && aiAssist;
						break;
					}
					case 5 * 5 + 0: {
						bWon = players[0].score + players[2].score >= 130;
						break;
					}
					case 5 * 5 + 1: {
						bWon = aiAssist;
						break;
					}
					case 5 * 5 + 2: {
						bWon = aiAssist;
						break;
					}
					case 5 * 5 + 3: {
						bWon = players[0].oneCount == 1 && aiAssist;
						break;
					}
					case 5 * 5 + 4: {
						bWon = aiAssist;
						break;
					}
					default: {
						bWon = false;
						break;
					}
				}

				// On a first clear the next stage is marked and unlocked. Clearing stage 4 also
				// opens the next world while bestTime <= 4 and the bonus pair: world 1 sets
				// entries 6 and 7 and bonusIndex 6. A repeat clear only sets alreadyWon, plus
				// bonusPending for world 2 stage 4.
				if (bWon || challengeCleared) {

					if (isNotSeen(bestTime, bestScore3 + 1)) {
						levelWon = true;
						resultCode = -1;
						if (bestTime * 5 + bestScore3 <= 29) {
							markSeen(bestTime, bestScore3 + 1);
							setExpected(bestTime, bestScore3 + 1);
						}

						// mark the next world on the map
						if (bestScore3 == 4 && isNotDone(bestTime + 1) && bestTime <= 4) {
							markCleared(bestTime + 1);
							markPending(bestTime + 1);
						}

						if (bestScore3 == 4) {
							bonusMask[4 + (bestTime << 1)] = 1;
							bonusMask[4 + (bestTime << 1) + 1] = 1;
							bonusIndex = 4 + (bestTime << 1);
						}

					} else {

						if (bestScore3 == 4 && bestTime == 2) {
							bonusPending = 1;
						}

						alreadyWon = true;
					}

					saveSettings();
				}

				// Cleared whatever the outcome, so it affects a single check.
				challengeCleared = false;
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
					cardBonuses[i][j] = 0;
			}

			dirtyFlags |= 1;
		}
		if (event == 1) {
			// After resuming, returning from state 32 sub-state 1 jumps to state 5 with menuState
			// 3 and menuParam 7 and skips this update.
			if (resumePending) {

				resumePending = false;
				dirtyFlags |= 1;
				startTime2 = 0L;
				fadeDirection = 1;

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
				if (blinkTimer >= 0 && blinkTimer < 32) {
					if (blinkTimer < 31) {
						logRecord(1, 28, false);
					}
					if (keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						blinkTimer = 32;
					}
					
					setHints(-1, -1, false);
				} else if (blinkTimer >= 32 && blinkTimer < 32 + 23 * dropCounter) {
					// The offset inside a card is (blinkTimer - 32) % 23, and confirm works only
					// at offset 0, jumping a whole card. With dropCounter 2 the cards cover steps
					// 32..54 and 55..77, and the clamp stops at 78.
					int i = (blinkTimer - 32) % 23;
					if (i == 0) {
						if (keyReleased == 5 || keyReleased == 11) {
							blinkTimer += 23;
							logRecord(1, 29, false);
						}
						
						if (blinkTimer >= 32 + 23 * dropCounter) {
							blinkTimer = 32 + 23 * dropCounter;
						}
					} else if ((blinkTimer - 32) % 23 >= 20) {
						loadRecord(1);
					}
					setHints(-1, -1, false);
				} else if (bonusEnabled
					&& bonusIndex > 0
					&& blinkTimer >= 32 + 23 * dropCounter
					&& blinkTimer < 32 + 23 * dropCounter + 23
				) {
					// bonus card
					if (keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						blinkTimer += 23;
					}
				} else {
					
					// Final phase: a campaign confirm goes to 38 after a first or repeat win and
					// to 37 otherwise.
					setHints(1, -1, false);
					
					if (bonusEnabled) {
						setHints(-1, -1, false);
					}
					
					if (keyReleased == 5 || keyReleased == 11) {
						logRecord(1, 12, false);
						dropCounter = 0;
						if (bonusEnabled) {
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
							flagS = true;
						}
						if (!bonusEnabled && cursor != -1) {
							dropCounter = 0;
							resetGameState();
							if (cursor == 0) {
								lastHeldKey = 0;
								flagQ = true;
							} else if (cursor == 1) {
								flagQ = true;
								lastHeldKey = 0;
							}
						}
					} else if (keyReleased == 1 || keyReleased == 8 && !flagQ) {
						// The two options cycle 0 and 1 either way, and -1 becomes 0 on the first
						// move.
						if (cursor == -1) {
							cursor = 0;
						} else if (++cursor >= 2) {
							cursor = 0;
						}
					} else if (keyReleased == 2 || keyReleased == 14 && !flagQ) {
						if (cursor == -1) {
							cursor = 0;
						} else if (--cursor < 0) {
							cursor = 1;
						}
					}
					// Option 0 rebuilds the players with activeColor and gameMode and restarts at
					// level 0 in state 16. Option 1 opens screen 32 with returnMode 2. The option
					// runs when the run loop's flash counter lastHeldKey, restarted at 0 on the
					// confirm above, reaches 3.
					if (lastHeldKey == 3) {
						if (cursor == 0) {
							players = Player2.createPlayers(activeColor, gameMode, null);
							setPendingState(16);
							selectLevel(0);
							changeGameState(0);
							clearFlags();
							stopTimer();
							needsUpdateIMG = false;
							flagQ = false;
						} else if (cursor == 1) {
							stopTimer();
							clearFlags();
							returnMode = 2;
							initScreen(32, 0, false);
						}
						lastHeldKey = -1;
					}
				}
				updateFade(true);
			}
		}

		if (event == 2) {
			// In a campaign the full results screen is redrawn only up to step 32; after that the
			// card phases paint over background.
			if (needsUpdateIMG
					&& (bonusEnabled && blinkTimer <= 32 || !bonusEnabled))
				drawResultsScreen();
			int i = (blinkTimer - 32) % 23;
			if (blinkTimer < 32) {
				setClip(0, 190, 320, 30);
				if (isBlinkOn()) {
					drawButton(7, 1, hintText, 160, 210, 3);
				}
			} else if (blinkTimer >= 32 && blinkTimer < 32 + 23 * dropCounter) {
				screenGraphics.drawImage(background, 0, 0, 0);
				needsUpdateIMG = true;
				// Card index is (blinkTimer - 32) / 23, so step 60 shows card 1.
				int j = (blinkTimer - 32) / 23;
				drawSelectionScreen(j);
			} else if (bonusEnabled && bonusIndex > 0 && blinkTimer >= 32 + 23 * dropCounter
					&& blinkTimer < 32 + 23 * dropCounter + 23) {
				needsUpdateIMG = true;
				screenGraphics.drawImage(background, 0, 0, 0);
				// The two bonus images bonusIndex and bonusIndex + 1 match the pair unlocked
				// during setup.
				int j = bonusIndex;
				
				setClip(0, 0, 320, 220);
				sprites[30].drawFrame(screenGraphics, 11, 60, 35, 0);
				sprites[10].setFrame(1);
				sprites[10].drawString(screenGraphics, getString(164), 160, 51, 3);
				sprites[7].setFrame(1);
				gameString = getString(222);
				wrappedText = sprites[7].wrapString(gameString, 220);
				sprites[7].setLineSpacing(3);
				sprites[7].drawMultiline(screenGraphics, wrappedText, 160, 100, 3);
				sprites[50].drawFrame(screenGraphics, j, 100, 140, 0);
				sprites[50].drawFrame(screenGraphics, j + 1, 180, 140, 0);
			} else if (!bonusEnabled) {
				if (needsUpdateIMG) {
					sprites[7].setFrame(1);
					sprites[30].drawFrame(screenGraphics, 12, 80, 145 + cursor * 20,
							0);
					sprites[7].drawString(screenGraphics,
							getString(54),
							160, 160, 3);
					sprites[7].drawString(screenGraphics,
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
				challengeCleared = false;
				alreadyWon = false;
			}

			// The blinking prompt always shows in a campaign; otherwise it shows only at card
			// boundaries, up to a limit that grows with bonusIndex / 2.
			if (bonusEnabled || i == 0 && blinkTimer < 32 + 23 * dropCounter + 23
					* (bonusIndex / 2)) {
				setClip(0, 190, 320, 30);
				if (isBlinkOn())
					drawButton(
							7,
							1,
							hintText,
							160, 210, 3);
			}
		}

		if (event == 3) {
			// Leaving the screen drops any pending work through clearPending.
			clearPending();
		}
	}
/*
 * Runs a series of game screens as step-driven handlers: step 0 sets a screen up, step 1 reads the
 * most recently released key each update, step 2 paints, and steps 3 and 4 do the extra work a few
 * screens need. All handlers share the static fields below instead of passing values, so each
 * enter step resets its own counters such as fadeDirection, startTime2, blinkTimer and
 * needsRedraw2. Screens move on either through setPendingState or by setting actionTimer with
 * nextScreen. Paint steps rebuild the static layout into backBuffer only while bit 1 of dirtyFlags
 * is set, then draw background onto screenGraphics. The round-result handler also turns every
 * player's collected tiles into capped category counts and a weighted total.
 */

/**
 * Canvas holding the per-screen handlers; almost every value lives in static fields, so one
 * screen's leftovers are visible to the next.
 */

    /**
     * blinkTimer is -1 while a menu waits for input; a confirming key sets it to 0, each update
     * adds one, and the menu acts on the selection when it reaches 6.
     */
    private static int selection;
    private static boolean showBanner;
    /**
     * Entries of itemCodes are compared only after masking with 0xfffffff, so bits above the low
     * 28 never affect which item is matched.
     */
    /**
     * actionTimer and nextScreen are always set together in the shown code (timer 4, or 2 for the
     * confirm dialog) to schedule a screen change.
     */
    private static int[] gameHelpItems = {234, 233}, choiceCodesA = {28, 29},
                         choiceCodesB = {25, 27, 30},
                         chapterIds = {113, 114, 160, 160, 160, 160},
                         chapterKeys = {154, 155, 156, 157, 158, 159};
    /**
     * The help screen reuses these: cellWidth is the chapter, gridX the page inside it, cellHeight
     * the page over all chapters, and totalItems the page count.
     */
    /**
     * itemWidths holds the page count per chapter and must be at least as long as chapterKeys.
     */
    /**
     * Bit 1 of dirtyFlags means the static layout in backBuffer must be redrawn; paint steps test
     * it and some clear it.
     */
    private static boolean bonusGiven;
    private static int cursorSlot;
    private static boolean fadeIn;
    /**
     * cardStats has one row of eight per player: columns 0-4 are capped tile categories, 5 and 6
     * are bonuses, and 7 is the weighted total.
     */
    /**
     * streak is a byte that counts rounds finished with aiAssist while bonusEnabled, and drops to
     * 0 after an unassisted one.
     */
    private static int restartCounter;
    /**
     * These keep timeLimit, gameMode and activeColor from before a new game is forced to
     * default settings.
     */

    // step 0: enter, 1: update, 2: paint
    private void stateRoundResult(int step) {
      // Step 0 builds the whole score table at once, step 1 moves the player cursor, and step 2
      // draws the player selected by cursorSlot.
      switch (step) {
        case 0:
          setHints(-1, -1, false);
          logRecord(0, 1, false);
          findEndCards();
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
              logRecord(1, 12, false);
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
            logRecord(0, 0, true);
          } else {
            initScreen(30, 0, false);
            busy = true;
          }
          sprites[0] = null;
          // fadeDirection 1 with startTime2 0 starts the fade-in, as every enter step does.
          fadeDirection = 1;
          startTime2 = 0L;
          dirtyFlags |= 1;
          break;
        case 1:
          // hasMap signals an answer waiting in currentCode and anCode. It is cleared as soon
          // as it is read, so an answer is handled once. Answer 1 to code 30 turns gameOver2 on,
          // and any other answer turns it off.
          if (hasMap) {
            hasMap = false;
            dirtyFlags |= 1;
            if (currentCode == 30) {
              if (anCode == 1) {
                gameOver2 = true;
                logRecord(1, 12, false);
                logRecord(0, 0, true);
              } else {
                gameOver2 = false;
              }
            }
          }
          int key;
          // Keys 5 or 11 leave for state 7 whether or not the question was answered.
          if ((key = findJustReleased()) == 5 || key == 11) {
            logRecord(1, 12, false);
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
          logRecord(0, 0, true);
          break;
      }
    }

    private void stateOptionsMenu(int step) {
      switch (step) {
        case 0:
          // The list is built from choiceCodesB; the same selection pattern is repeated in the
          // toggle and new-game menus.
          initMenu(2, choiceCodesB, 3);
          setHints(1, 2, false);
          blinkTimer = -1;
          selectedIndex = 0;
          fadeDirection = 1;
          startTime2 = 0L;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 3:
          blinkTimer = -1;
          break;
        case 1:
          // The selection can move only while idle, so it stays fixed during the six-update
          // confirm delay.
          if (blinkTimer == -1)
            moveMenuItem();
          if (blinkTimer >= 0)
            ++blinkTimer;
          int key;
          // Only the first confirming key plays the sound and starts the count. flagQ or
          // flagS records which kind of key it was.
          if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
            if (blinkTimer < 0) {
              logRecord(1, 12, false);
              blinkTimer = 0;
            }
            if (key == 18)
              flagQ = true;
            if (key == 5 || key == 11)
              flagS = true;
          }
          // Key 19 counts as back only while idle, and leads to screen 11.
          if (blinkTimer == -1 && key == 19) {
            flagR = true;
            flagS = false;
            logRecord(1, 13, false);
            actionTimer = 4;
            nextScreen = 11;
          }
          // Six updates after confirmation, item code 25, 27 or 30 opens screen 13 with deckType
          // 1, 2 or 4. blinkTimer is not reset here; step 3 sets it back to -1.
          if (blinkTimer == 6) {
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
          initMenu(-1, choiceCodesA, 3);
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
          blinkTimer = -1;
          fadeDirection = 1;
          startTime2 = 0L;
          needsRedraw2 = true;
          dirtyFlags |= 1;
          break;
        case 3:
          blinkTimer = -1;
          break;
        case 1:
          if (blinkTimer == -1)
            moveMenuItem();
          if (blinkTimer >= 0)
            ++blinkTimer;
          int key;
          if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
            if (blinkTimer < 0) {
              // For deckType 1 the confirm sound is held back, and it plays only after code 28 has
              // set gameOver2 true.
              if (deckType != 1)
                logRecord(1, 12, false);
              blinkTimer = 0;
            }
            if (key == 18)
              flagQ = true;
            if (key == 5 || key == 11)
              flagS = true;
          }
          if (blinkTimer == -1 && key == 19) {
            flagR = true;
            flagS = false;
            logRecord(1, 13, false);
            actionTimer = 4;
            nextScreen = 12;
          }
          // Resetting blinkTimer first lets the menu accept input again. Code 28 turns the flag
          // chosen by deckType on and code 29 turns it off, and each change is saved straight
          // away. Both paths return to screen 12.
          if (blinkTimer == 6) {
            blinkTimer = -1;
            if ((itemCodes[selectedIndex]
                 & 0xfffffff) == 28) {
              switch (deckType) {
                case 1:
                  gameOver2 = true;
                  saveSettings();
                  logRecord(1, 12, false);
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
            if ((textWidths = sprites[2].wrapText(getString(chapterKeys[i]),
                                                     220))[0] <= 7)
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
          fadeDirection = 1;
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
              logRecord(1, 11, false);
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
              logRecord(1, 11, false);
            }
            needsRedraw2 = true;
          }
          if (key == 19) {
            flagR = true;
            flagS = false;
            logRecord(1, 13, false);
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
              sprites[29].drawFrameFlipped(screenGraphics,
                                    1,
                                    (animTick % 15 > 5 ? (animTick % 15 > 10 ? 2 : 1) : 0),
                                    30,
                                    110,
                                    0);
            if (cellHeight != totalItems - 1)
              sprites[29].drawFrameFlipped(screenGraphics,
                                    0,
                                    (animTick % 15 > 5 ? (animTick % 15 > 10 ? 2 : 1) : 0),
                                    280,
                                    110,
                                    0);
            setClip(0, 0, 320, 220);
            setClip(0, 0, 320, 220);
            sprites[2].setLineSpacing(2);
            // The counter shows pages starting at 1, so the first page reads "1 / totalItems".
            sprites[2].drawString(screenGraphics,
                                  "" + (cellHeight + 1) + " / " + totalItems,
                                  160,
                                  210,
                                  3);
            sprites[10].setPage(1);
            sprites[30].drawFrame(screenGraphics,
                               11,
                               60,
                               32,
                               0);
            sprites[10].drawString(screenGraphics,
                                   getString(chapterIds[cellWidth]),
                                   160,
                                   37,
                                   1);
            // The chapter text is measured again on every paint, and drawLines shows seven lines
            // starting at line gridX * 7.
            currentText = getString(chapterKeys[cellWidth]);
            textWidths = sprites[2].wrapText(currentText, 220);
            sprites[2].drawLines(screenGraphics,
                                   currentText,
                                   textWidths,
                                   160,
                                   83,
                                   gridX * 7,
                                   7,
                                   1);
            sprites[2].computeLineSpacing();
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
          initMenu(3, gameHelpItems, 3);
          setHints(1, 2, false);
          fadeDirection = 1;
          startTime2 = 0L;
          blinkTimer = -1;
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
            fadeDirection = 1;
            blinkTimer = -1;
            if (currentCode == 232 && anCode == 1) {
              confirmedAction = true;
              restartCounter = 0;
              isFadingOut = true;
              // A game started during autoPlay switches autoPlay off and sets resumeAutoPlay
              // and paused.
              if (autoPlay) {
                resumeAutoPlay = true;
                autoPlay = false;
                paused = true;
              }
              // Unless skipIntro is set, a bonus round first resets activeColor to 4 in gameMode 1
              // and 0 otherwise, before that color is saved into savedActiveColor.
              if (!skipIntro && bonusEnabled) {
                if (gameMode == 1)
                  activeColor = 4;
                else
                  activeColor = 0;
              }
              // remember the current settings before starting with defaults
              savedGameParam = timeLimit;
              savedDifficulty = difficulty;
              savedGameMode = gameMode;
              savedActiveColor = activeColor;
              // The new game always starts with difficulty 0, timeLimit 70, gameMode 0 and
              // color 0.
              difficulty = 0;
              timeLimit = 70;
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
            if (blinkTimer == -1)
              moveMenuItem();
            if (blinkTimer >= 0)
              ++blinkTimer;
            int key;
            if ((key = findJustReleased()) == 18 || key == 5 || key == 11) {
              if (blinkTimer < 0) {
                logRecord(1, 12, false);
                blinkTimer = 0;
              }
              if (key == 18)
                flagQ = true;
              if (key == 5 || key == 11)
                flagS = true;
            }
            if (blinkTimer == -1 && key == 19) {
              flagR = true;
              flagS = false;
              logRecord(1, 13, false);
              actionTimer = 4;
              nextScreen = 11;
            }
            if (blinkTimer == 6) {
              blinkTimer = -1;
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
          textWidths = sprites[7].wrapText(currentText, 270);
          loadStringTable(playerName, 1);
          fadeDirection = 1;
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
            logRecord(1, 12, false);
            phase = 3;
            showBanner = true;
            bonusEnabled = false;
            needsRedraw2 = false;
            // bestScore3 moves through the parts of one bestTime. State 38 follows only a cleared
            // part, so after part 4 (won, tied or met by its goal alone) bestTime advances mod 6
            // and bestScore3 restarts at 0; for example 2/4
            // becomes 3/0 with nextScreen 41. When bestTime is already 5, state 43 is chosen
            // instead.
            if (bestScore3 == 4) {
              if (bestTime == 5) {
                setPendingState(43);
                updateFade(true);
                return;
              }
              nextScreen = 41;
              bestTime = selection = (bestTime + 1) % 6;
              bestScore3 = 0;
            } else {
              // Otherwise the part number goes up by one, and the picker cursor selection gets the
              // new value; for example bestScore3 2 becomes 3.
              nextScreen = 42;
              selection = bestScore3 +1;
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
            sprites[10].setPage(0);
            sprites[10].drawString(screenGraphics,
                                   getString(164),
                                   160,
                                   45,
                                   1);
            sprites[31].drawAt(screenGraphics, 9, 260, 0, 0);
            sprites[42].drawAt(screenGraphics, 37, 255, 115, 0);
            sprites[10].setPage(1);
            sprites[7].setLineSpacing(4);
            sprites[7].drawLines(screenGraphics,
                                   currentText,
                                   textWidths,
                                   160,
                                   95,
                                   0,
                                   20,
                                   1);
            sprites[7].computeLineSpacing();
            sprites[10].setLineSpacing(-5);
            // currentText is overwritten here with the wrapped string 67, while textWidths still
            // holds the chapter text's measurement.
            currentText = sprites[10].wrapString(getString(67), 220);
            sprites[10].drawMultiline(screenGraphics,
                                           currentText,
                                           160,
                                           70,
                                           1);
            sprites[10].computeLineSpacing();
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
/*
 * Four screen handlers share one calling convention: each takes a phase value, where 0 sets up the
 * screen, 1 reads released keys and advances state, 2 draws, 3 tears down, and in two of them 4
 * restores saved values through logRecord. The screens are a wrapped text page for the chosen
 * stage, a level result screen that animates score progress and a per-player breakdown, a six-map
 * picker split over two pages, and a five-stage picker inside the chosen map. They share static
 * state. selection is the cursor, bestTime the chosen map, bestScore3 the chosen stage, and
 * blinkTimer a counter that times confirm blinks and result animations. Bit 0 of dirtyFlags asks
 * the draw phase to re-render the static layer into backBuffer. Screen changes go through
 * nextScreen with actionTimer, or through setPendingState.
 */

/**
 * Canvas that owns all screen state as statics, so the per-screen handlers below talk to each
 * other only through these fields.
 */

    public static int frameCounter;
    /**
     * Animation and confirm counter. -1 means idle and waiting for a key. 0 upward counts frames
     * after a confirm press, and the pickers commit when it reaches 6. On the result screen, 32
     * and 64 mark phase boundaries.
     */
    private static int menuCursor;
    /**
     * Cursor on the current picker. -1 means nothing is highlighted yet, and the first left or
     * right press sets it to 0.
     */
    private static int loadStep;
    private static boolean inputLocked;
    private static int[] keyCodes;
    /**
     * Bit 0 set means the static layer must be redrawn into backBuffer on the next draw phase.
     * Each draw pass clears the bit once it has re-rendered.
     */
    public static int lastKeyCode;
    /**
     * Map picker page, clamped to 0 or 1. It shows cards page*3 to page*3+2.
     */
    private static int page;
    /**
     * One row of five entries per player. The result screen zeroes rows 0 to players.length-1, so
     * it needs at least that many rows.
     */
    private static int currentStage;
    /**
     * Bit mask with bit n set while map n still shows the blinking new mark. It is cleared when
     * that map is confirmed.
     */
    /**
     * Index of the chosen map, 0..5. It is used as the string offset 204 + bestTime, and as the
     * row of TilePatterns.patterns and bestScores.
     */
    /**
     * Index of the chosen stage inside the map, 0..4. It is combined with the map as bestTime * 5
     * + bestScore3.
     */
    private static int stagePoints;
    private static int nextStagePoints;
    private static int stageProgress;
    /**
     * Flat table of per-stage values indexed by bestTime * 5 + bestScore3, so map 2 stage 3 is
     * entry 13.
     */
    /**
     * Current drawing target. The draw phases swap it to backBuffer through setGraphics while
     * rendering the static layer, then restore the saved context.
     */

    /**
     * Text page for the chosen stage. Phase 0 wraps the stage's text once and caches the line
     * widths. Phase 1 waits for a confirm key. Phase 2 draws the cached static layer, then the
     * title, the wrapped body and a blinking hint.
     */
    private void runSlideShow(int value) {

        if (value == 0) {
            /*
               setup state command has just been issued 
            */

            setHints(-1, -1, false);

            // Switches to string table 2 only long enough to fetch the stage text, then table 1 is
            // reloaded below. Every later getString call therefore reads table 1.
            loadStringTable(playerName, 2);
            // Text index 10 + map * 5 + stage, so map 1 stage 3 reads entry 18.
            currentText = getString(10 + bestTime * 5 + bestScore3);

            // Wraps to 270 pixels with sprite font 7. The returned widths must be passed back to
            // drawLines with the same text.
            textWidths = sprites[7].wrapText(currentText, 270);

            loadStringTable(playerName, 1);
            selection = 0;
            fadeDirection = 1;
            startTime2 = 0L;
            needsRedraw2 = true;

            dirtyFlags |= 0x01;
        }

        if (value == 3) {
            resetGameState();
        }

        if (value == 1) {
            int key;
            key = findJustReleased();

            // Either confirm key leaves the page. It restores the stage cursor from bestScore3, so
            // the next screen opens on the same stage.
            if (key == 5 || key == 11) {
                logRecord(1, 12, false);
                phase = 3;
                nextScreen = 42;
                selection = bestScore3;
                setPendingState(5);
                bonusEnabled = false;
                needsRedraw2 = false;
            }

            updateFade(true);
        }

        if (value == 2) {
            /*
              This is the path that should be followed by 
              all of the drawing related code
            */
            if ((dirtyFlags & 0x01) != 0) {
                // Render the static layer into the back buffer once
                Graphics originalContext;
                originalContext = screenGraphics;
                // Everything drawn between this swap and the restore below lands in backBuffer.
                // That is why the block runs only when bit 0 of dirtyFlags is set, and not every
                // frame.
                setGraphics(backBuffer);

                sprites[13].drawFrame(screenGraphics, 0, 0, 0, 0);
                sprites[30].drawFrame(screenGraphics, 22, 20, 65, 0);

                // Setup a container which will encompass the text
                sprites[30].drawFrame(screenGraphics, 11, 60, 40, 0);
                setGraphics(originalContext);
                dirtyFlags &= (~0x01);
            }

            // Blits the background every frame, while the static layer is only rebuilt into
            // backBuffer when bit 0 is set.
            screenGraphics.drawImage(background, 0, 0, 0);

            sprites[10].setPalette(0);
            // Draw the Slideshow Title
            sprites[10].drawString(screenGraphics, getString(66), 160, 45, 1);
            sprites[31].drawFrame(screenGraphics, 9, 260, 0, 0);

            sprites[42].drawFrame(screenGraphics, 36, 257, 120, 0);

            // draw Message Body
            sprites[10].setPalette(1);
            sprites[10].drawString(screenGraphics, getString(166), 160, 70, 1);
            sprites[7].setLineSpacing(4);
            // Wrapped body starts at y 95 and shows up to 20 lines, using the widths cached in
            // phase 0. Spacing is set to 4 around the call and restored right after.
            sprites[7].drawLines(screenGraphics, currentText,
                         textWidths, 160, 95, 0, 20, 1);
            sprites[7].computeLineSpacing();

            // The hint only shows while the blink is on and busy is off, so it flashes.
            // The clip is reset to the full 320x220 area before and after.
            if (!busy && isBlinkOn()) {

                setClip(0, 0, 320, 220);

                drawButton(8, 0, hintText, 160, 208, 3);
            }

            setClip(0, 0, 320, 220);
            needsRedraw2 = false;

        }

    }

    /**
     * Level result screen. Phase 0 caps the rank and credit, sorts players by score and clears
     * their bonus rows. Phase 1 lets a key skip ahead in the animation or leave. Phase 2 animates
     * progress toward the next rank from blinkTimer, then steps through one 23-frame panel per
     * player.
     */
    private void runLevelSuccess(int value) {

        if (value == 0) {

            // Show Level Success Screen
            setHints(-1, -1, false);  // change the state soft buttons

            blinkTimer = 0;
            phase = 4;
            selection = 0;

            // Snapshots rank and credit before this level's score is added. The draw phase
            // animates from these values while accumulatedScore is only updated on leaving.
            currentStage = fireRate;
            lastScore = accumulatedScore;

            // Caps keep currentStage a valid RankTable row (at most 7) and credit at the 2250
            // maximum.
            if (currentStage > 7) { currentStage = 7; }
            if (lastScore > 2250) { lastScore = 2250; }

            saveSettings();
            // Sort the players
            for (int x = 0; x < players.length; x++) {
                for (int y = 0; y < players.length - x - 1; y++) {
                    if (players[y].score < players[y + 1].score) {
                        Player2 temp = players[y];
                        players[y] = players[y + 1];
                        players[y + 1] = temp;
                    }
                }
                for (int i = 0; i < 5; i++)
                { cardBonuses[x][i] = 0; }
            }

            fadeDirection = 1;
            startTime2 = 0L;
            needsRedraw2 = true;
            dirtyFlags |= 0x01;
        }

        if (value == 3) {
            clearPending();
        }

        // Front End
        if (value == 1) {

            int k;

            k = findJustReleased();
            if (k == 18 || k == 5 || k == 11) {

                if (k == 18) {
                    flagQ = true;
                }

                if (k == 5 || k == 11) {
                    flagS = true;
                }

                // After a won round (aiAssist) a press jumps the animation forward. Below 32 it
                // jumps to 32, where the progress fill starts. Below 64 it jumps to 64, where the
                // fill ends. Only once all per-player panels have run (64 + 23 * dropCounter) does
                // a press finish the level.
                if (aiAssist) {
                    // Each press skips ahead to the next phase of the animation
                    if (blinkTimer < 32)
                        { blinkTimer = 32; }
                    else if (blinkTimer < 64)
                        { blinkTimer = 64; }
                    else if (blinkTimer >= 64 + 23 * dropCounter) {

                        // Adds the top scorer's points to the running total, then checks whether
                        // the total reached the next rank threshold. For example, with fireRate 3
                        // the press leads to pending state 39 and raises the rank if
                        // accumulatedScore is at least RankTable.levels[3][0], otherwise to state
                        // 38.
                        ammoMax++;
                        accumulatedScore += players[0].score;

                        loadRecord(1);

                        // fireRate <= 7 is checked first so RankTable.levels is not indexed past
                        // row 7.
                        if (fireRate <= 7 && accumulatedScore >= RankTable.levels[fireRate][0])
                        {
                            // go send the level achievement message
                            fireRate++;
                            setPendingState(39);
                        } else {
                            setPendingState(38);
                        }

                        saveSettings();
                    }
                } else if (blinkTimer < 32) {
                    blinkTimer = 32;
                } else if (blinkTimer >= 32 + 23 * dropCounter) {
                    setPendingState(37);
                }

            }

            updateFade(true);

        }

        // Back End
        if (value == 2) {

            int position_, calc_;
            // Maps the 32 fill frames to a 0..100 percentage. blinkTimer 48 gives (48 - 32) * 100 /
            // 32 = 50. Anything below 32 goes negative and is clamped to 0, and anything past 64
            // is clamped to 100.
            calc_ = (blinkTimer - 32) * 100 / 32;
            position_ = calc_ >= 0 ? calc_ : 0;
            if (position_ > 100) {
                position_ = 100;
            }

            int score = players[0].score;
            // stagePoints is the width of the current rank band. Rank 1 starts from zero, so rank
            // 3 spans RankTable.levels[3][0] - RankTable.levels[2][0].
            if (currentStage == 1) {   // Previous Stage
                stagePoints = RankTable.levels[currentStage][0];
            } else {
                stagePoints = RankTable.levels[currentStage][0]
                        - RankTable.levels[currentStage - 1][0];
            }
            if (currentStage == 1) { // Configure the points into the current stage
                stageProgress = lastScore;
            } else if (accumulatedScore + score * position_ / 100
                >= 2250) {
                stageProgress = -1;  // Greater than the max point
                score = 0;
            } else { stageProgress = lastScore - RankTable.levels[currentStage - 1][0]; }
            // Band width of the next rank. Rank 7 has no next row, so stagePoints + 1 is used
            // there to keep the index within RankTable.
            if (currentStage <= 6) {  // Future Stage
                nextStagePoints = RankTable.levels[currentStage + 1][0]
                        - RankTable.levels[currentStage][0];
            } else { nextStagePoints = stagePoints + 1; }

            // Drawing Starts here
            drawResultsScreen();

            int targetDistance; // units away from the next level
            // Points left to the next threshold. If the animated progress has passed this band,
            // the overshoot is taken from the next band's width. For example, with a band of 100,
            // progress 80 and an animated score of 40, the overshoot is 20 and the distance is
            // nextStagePoints - 20.
            if ((stageProgress + score * position_ / 100) > stagePoints) {
                targetDistance = nextStagePoints -
                    (stageProgress + score * position_ / 100 - stagePoints);

            } else {
                targetDistance = stagePoints -
                    (stageProgress + score * position_ / 100);
            }

            if (stageProgress == -1) {
                targetDistance = 0;
            }

            sprites[7].setPalette(1);
            // The number goes at x 85, then the label is placed after it using the width reported
            // for the string just drawn.
            sprites[7].drawString(screenGraphics, "" + targetDistance,
                    85, 175, 0);

            int labelWidth = AnimationData.getMaxLineWidth();
            sprites[7].setPalette(0);
            sprites[7].drawString(screenGraphics, getString(81),
                labelWidth + 80 + 45, 175, 0);

            if (aiAssist) {

                if (blinkTimer < 32)
                {
                    logRecord(1, 28, false);
                } else if (blinkTimer < 64) {

                    // In the fill phase the counter advances once per draw. The bar therefore
                    // fills over 32 frames whether or not a key is pressed.
                    blinkTimer++;
                    logRecord(1, 28, false);
                    if ((stageProgress + score * position_ / 100) <= stagePoints) {
                    }

                } else if (blinkTimer == 64) {
                    blinkTimer++;
                    logRecord(1, 28, false);
                    if ((stageProgress + score) <= stagePoints) {
                    }
                } else if (blinkTimer > 64 && blinkTimer < 64 + 23 * dropCounter) {

                    logRecord(1, 29, false);

                    // Panel index for the current 23-frame slot, clamped to the last player. With
                    // two players, blinkTimer 100 gives (100 - 64) / 23 = 1.
                    int l2x;
                    if ((l2x = (blinkTimer - 64) / 23) > dropCounter - 1) { l2x = dropCounter - 1; }

                    drawSelectionScreen(l2x);
                    blinkTimer++;
                } else {

                    loadRecord(1);

                    if ((stageProgress + score) <= stagePoints) {
                    }
                }
            } else {

                // Without aiAssist the counter waits below 32 until a key sets it. From 32 it
                // advances one frame per draw through 23 frames per player.
                if (blinkTimer < 32) {

                    logRecord(1, 28, false);

                } else if (blinkTimer < 32 + 23 * dropCounter) {

                    logRecord(1, 29, false);

                } else {

                    loadRecord(1);
                }

                if (blinkTimer >= 32
                 && blinkTimer < 32 + 23 * dropCounter) {

                    int l2;
                    l2 = (blinkTimer - 32) / 23;

                    drawSelectionScreen(l2);
                    blinkTimer++;
                }
            }

            // Show the hint once the animation has finished
            if ((!aiAssist || blinkTimer >= 64 + 23 * dropCounter)
                && (aiAssist || blinkTimer >= 32 + 23 * dropCounter)
                && !busy && isBlinkOn()) {

                setClip(0, 0, 320, 220);
                drawButton(8, 0, hintText, 160, 208, 3);
            }

            setClip(0, 0, 320, 220);
            needsRedraw2 = false;
        }

    }

    /**
     * Map picker over six maps, three per page. Left and right move the cursor with wrap-around
     * and refuse maps for which isNotDone is true, and the page follows the cursor. Confirm starts
     * a six-frame blink and then moves on, clearing the map's new mark.
     */
    private void runGameSelection(int value) {

        if (value == 0) {

            setHints(-1, -1, false);

            // Returning from states 7 or 44 resets to the first page. From 7, 42 or 44 the cursor
            // goes to the first card of the current page. Any other entry restores saved values
            // through logRecord instead.
            if (previousState == 7 || previousState == 44) {
                page = 0;
            }

            blinkTimer = -1;
            if (previousState != 7 && previousState != 42 && previousState != 44) {
                logRecord(0, 0, true);
            } else {
                selection = page * 3;
            }
            bestTime = selection;

            fadeDirection = 1;
            startTime2 = 0L;
            needsRedraw2 = true;

            dirtyFlags |= 0x01;
        }


        if (value == 4) {
            logRecord(0, 0, true);
        }

        if (value == 3) {
            blinkTimer = -1;
            showBanner = false;
        }

        if (value == 1) {
        /*
            This contains all of the state changes
        */
            int key;
            setHints(1, 2, false);
            key = findJustReleased();

            needsRedraw2 = true;
            // After a confirm the counter runs once per update, and the blink in the draw phase
            // keys off it.
            if (blinkTimer >= 0) {
                blinkTimer++;
            }

            // A confirm is only accepted while idle (-1), so repeated presses during the blink do
            // not restart it.
            if ((key == 5 || key == 11 || key == 18) && blinkTimer == -1) {
                // start the selection timer
                if (blinkTimer < 0) {
                    logRecord(1, 12, false);
                    blinkTimer = 0;
                }

                if (key == 18) {
                    flagQ = true;
                }

                if (key == 5 || key == 11) {
                    flagS = true;
                }
            }


            // Play 
            if (blinkTimer == 6) {
                actionTimer = 4;
                nextScreen = 42;

                /*
                  Determine if we need to turn off newflag
                */
                int position = bestTime;

                if ((actionPoints & (0x01 << position)) != 0)
                {
                    actionPoints -= (0x01 << position);
                }

                saveSettings();
                needsRedraw2 = false;
            }

            // Begin Keyboard Checking state
            if (blinkTimer == -1) {

                // The back key leaves for state 7 and clears any earlier confirm flag.
                if (key == 19) {
                    flagR = true;
                    flagS = false;
                    logRecord(1, 13, false);
                    actionTimer = 4;
                    nextScreen = 7;
                } else if (key != 3 && key != 10) {
                    if (key == 4 || key == 12) {
                        // Move Right
                        if (selection == -1) {
                            selection = 0;
                        } else {
                            // Right wraps 5 back to 0. Moving onto an allowed map at index 3 to 5
                            // flips to page 1, reaching 0 returns to page 0, and the page is
                            // capped at 1.
                            selection = (selection + 1 + 6) % 6;
                        }

                        if (selection > 2 && !isNotDone(selection)) {
                            page++;
                        } else if (selection == 0) {
                            page = 0;
                        }

                        if (page > 1) {
                            page = 1;
                        }

                        // Choice is Locked 
                        if (!isNotDone(selection)) {
                            bestTime = selection;
                        } else {
                            selection = bestTime;
                        }

                        logRecord(1, 11, false);
                    }
                } else {
                    // Move Left
                    if (selection == -1) {
                        selection = 0;
                    } else {
                        // Java's % keeps the sign, so 0 - 1 gives -1. It is turned into 5 on page
                        // 1 just below. Moving from 3 to 2 steps back to page 0.
                        selection = (selection - 1) % 6;
                    }

                    if (selection == 2) {
                        page--;
                    }
                    if (selection < 0) {
                        selection = 5;
                        page = 1;
                    }
                    if (page < 0) {
                        page = 0;
                    }

                    if (!isNotDone(selection))
                    {
                        bestTime = selection;
                    } else {
                        // A refused move left restores bestTime and forces page 0.
                        selection = bestTime;
                        page = 0;
                    }
                    logRecord(1, 11, false);
                }
                needsRedraw2 = true;
            }

            updateFade(true);
        }

        if (value == 2) {
            /*
              This is the path that should be followed by 
              all of the drawing related code
            */
            setClip(0, 0, 320, 220);
            // Clears the whole 320x220 area to black first. When busy is set, only this
            // black frame is shown.
            screenGraphics.setColor(0x00000000);
            fillRectCurrent(0, 0, 320, 220);

            if (!busy) {

                if ((dirtyFlags & 0x01) != 0) {

                    Graphics originalContext;
                    originalContext = screenGraphics;
                    setGraphics(backBuffer);

                    // Draw the Background Image
                    sprites[13].drawFrame(screenGraphics, 0, 0, 0, 0);
                    sprites[30].drawFrame(screenGraphics, 7, 5, 65, 0);
                    sprites[30].drawFrame(screenGraphics, 11, 60, 40, 0);
                    sprites[30].drawFrame(screenGraphics, 8, 55, 160, 0);
                    sprites[10].setPalette(0);
                    // Header
                    sprites[10].drawString(screenGraphics, getString(105), 160, 45, 1);
                    sprites[31].drawFrame(screenGraphics, 10, 200, 13, 0);

                    dirtyFlags &= (~0x01);
                    setGraphics(originalContext);
                }

                screenGraphics.drawImage(background, 0, 0, 0);

                int nextMap;
                int prevMap;

                if (selection == -1) {
                    nextMap = 0;
                    prevMap = 0;
                } else {
                    // Neighbour indices for the arrows. The previous index can go negative through
                    // %, so anything at or below 0 is replaced by 5.
                    nextMap = (selection + 1 + 6) % 6;
                    prevMap = (selection - 1) % 6;
                }

                if (selection <= 0) { prevMap = 5; }

                // Draw little arrows
                if (!isNotDone(prevMap)) {
                    sprites[31].drawFrame(screenGraphics, 12,
                    20 + animTick / 5 % 3,
                    117, 7);
                }

                if (!isNotDone(nextMap)) {
                    sprites[31].drawFrame(screenGraphics, 12,
                    300 - animTick / 5 % 3,
                    87, 4);
                }

                /* Draws the basic map cards */
                for (int xy = page * 3; xy < page * 3 + 3; xy++) {
                    int gx;
                    gx = 65 + xy % 3 * 70;

                    if (isNotDone(xy)) {
                        // Locked card
                        sprites[42].drawFrame(screenGraphics, xy + 6, gx, 77, 0);

                        sprites[42].drawFrame(screenGraphics, 42, gx + 16, 95, 0);

                    } else {

                        sprites[42].drawFrame(screenGraphics, xy + 0, gx, 77, 0);

                        sprites[9].setLineSpacing(0);

                        currentText =
                        sprites[9].wrapString(getString(xy + 198), 60);

                        sprites[9].drawMultiline(screenGraphics, currentText,
                            gx + 26, 142, 3);

                        sprites[9].computeLineSpacing();

                    }
                }

                /* Draw the highlights over the unlocked cards */
                for (int xy = page * 3; xy < page * 3 + 3; xy++) {
                    int gx;
                    gx = 65 + xy % 3 * 70;

                    if (!isNotDone(xy)) {

                        if (xy == selection) // Draw the border around the map card
                        {
                            sprites[42].drawFrame(screenGraphics, xy + 28, gx, 77, 0);
                            // During the confirm countdown, the border shows on even pairs of
                            // frames (0 to 1, 4 to 5) and is hidden on 2 to 3.
                            if (blinkTimer >= 0 && blinkTimer / 2 % 2 == 0) {
                                sprites[42].drawFrameFlipped(screenGraphics, 1,
                                            0, gx - 3, 74, 0);
                            }
                        }

                        // Blinking mark on maps that are new
                        if ((actionPoints & (0x01 << xy)) != 0 && animTick % 20 < 15) {
                            sprites[42].drawFrame(screenGraphics, 16, gx, 77, 0);
                        }

                        if (xy == selection) {
                            sprites[42].drawFrameFlipped(screenGraphics, 0,
                                    animTick / 5 % 5,
                                gx - 16 + animTick / 15 % 2 * 5, 92, 0);
                        }
                    }
                }

                // set the title information
                sprites[8].setPalette(0);
                // bestTime is -1 only when nothing has been picked yet. The title is fitted to 200
                // pixels.
                if (bestTime != -1) {
                    String title = getString(204 + bestTime);
                    sprites[8].setLineSpacing(1);
                    currentText = sprites[8].wrapString(title, 200);
                    sprites[8].drawMultiline(screenGraphics, currentText,
                        160, 192, 3);
                }

                if (showBanner) {
                    // scroll text
                    if (animTick < 80) {
                        refreshMenuButtons(animTick, 10);
                    }

                    if (animTick == 80) { showBanner = false; }
                }

                setClip(0, 0, 320, 220);
                needsRedraw2 = false;
            }
        }

    }

    /**
     * Stage picker for the chosen map's five stages. Phase 0 derives the difficulty from the map
     * index. Phase 1 moves between stages that isNotSeen allows and, six updates after a
     * confirm, starts the stage. Phase 2 draws the cards with dotted links, details of the
     * selected stage and the animated highlight.
     */
    private void runScoringScreen(int value) {

        if (value == 0) {

            setHints(-1, -1, false);

            // Maps 0 to 1 give difficulty 0, maps 2 to 4 give 1, and map 5 gives 2.
            difficulty = bestTime <= 1 ? 0 : bestTime <= 4 ? 1 : 2;
            // Provisional value, for example level 6 gives (6 - 1) % 4 = 1. It is replaced by the
            // TilePatterns table when a stage is started.
            gameMode = (ammoMax - 1) % 4;
            timeLimit = 70;

            blinkTimer = -1;

            // Coming from state 41 starts on the first stage. Otherwise the saved cursor is
            // restored through logRecord.
            if (previousState == 41) {
                selection = 0;
                bestScore3 = 0;
            } else {
                logRecord(0, 0, true);
            }

            fadeDirection = 1;
            startTime2 = 0L;
            needsRedraw2 = true;

            dirtyFlags |= 0x01;
        }

        if (value == 4) {

            logRecord(0, 0, true);
        }

        if (value == 3) {

            blinkTimer = -1;
            showBanner = false;
        }

        if (value == 1) {

            setHints(1, 2, false);
            if (findJustReleased() != -1) {
                checkCheatCode();
            }
            int key;
            key = findJustReleased();

            if (blinkTimer >= 0) {
                blinkTimer++;
            }

            if ((key == 18
                    || key == 5
                    || key == 11) && blinkTimer == -1) {

                if (blinkTimer < 0) {
                    logRecord(1, 12, false);

                    blinkTimer = 0;
                }

                if (key == 18) {
                    flagQ = true;
                }

                if (key == 5 || key == 11) {

                    flagS = true;
                }


            }

            // Start the chosen stage
            if (blinkTimer == 6) {
                activeColor = 0;
                currentPlayer = 0;
                gameMode = TilePatterns.patterns[bestTime][bestScore3];
                bonusEnabled = true;
                actionTimer = 1;
                nextScreen = 16;
                phase = 2;
                if (isExpected(bestTime, bestScore3)) {
                    lastStage = -1;
                }
                // Only combined stage indices 19 and 22 get a duration of 20 instead of the
                // default 70 set in phase 0.
                if (bestTime * 5 + bestScore3 == 19 || bestTime * 5 + bestScore3 == 22) {
                    timeLimit = 20;
                }
                saveSettings();
            }

            // PRESS STATE
            if (blinkTimer == -1) {

                if (key == 19) {
                    flagR = true;
                    flagS = false;
                    logRecord(1, 13, false);
                    actionTimer = 4;
                    // The back key returns toward state 41 without starting a stage.
                    nextScreen = 41;

                } else if (key != 3 && key != 10) {
                    if (key == 4 || key == 12) {
                        // Move Right
                        if (selection == -1) {
                            selection = 0;
                        } else {
                            // Right wraps 4 back to 0, and left wraps 0 to 4 by adding 5 before
                            // the %. A stage refused by isNotSeen puts the cursor back on
                            // bestScore3 and plays no sound.
                            selection = (selection + 1) % 5;
                        }

                        if (!isNotSeen(bestTime, selection)) {
                            bestScore3 = selection;
                            logRecord(1, 11, false);
                        } else {
                            selection = bestScore3;
                        }
                    }
                } else {
                    // Move Left
                    if (selection == -1) {
                        selection = 0;
                    } else {
                        selection = (selection - 1 + 5) % 5;
                    }

                    if (!isNotSeen(bestTime, selection)) {
                        bestScore3 = selection;
                        logRecord(1, 11, false);
                    } else {
                        selection = bestScore3;
                    }
                }

            }

            updateFade(true);
        }

        if (value == 2) {

            setClip(0, 0, 320, 220);
            screenGraphics.setColor(0x00000000);
            fillRectCurrent(0, 0, 320, 220);

            if (!busy) {

                if ((dirtyFlags & 0x01) != 0) {

                    Graphics originalContext;
                    originalContext = screenGraphics;
                    setGraphics(backBuffer);
                    sprites[13].drawFrame(screenGraphics, 0, 0, 0, 0);

                    sprites[30].drawFrame(screenGraphics, 7, 5, 65, 0);
                    sprites[30].drawFrame(screenGraphics, 11, 60, 40, 0);
                    sprites[30].drawFrame(screenGraphics, 8, 55, 160, 0);

                    sprites[31].drawFrame(screenGraphics, 10, 200, 13, 0);

                    // Header
                    sprites[10].setPalette(0);
                    sprites[10].drawString(screenGraphics, getString(106), 160, 45, 1);

                    // Dotted connectors between the stage cards
                    for (int i = 0; i < 5; i++) {
                        int cardX = 17 + i * 58;
                        if (i > 0) {
                            int dotFrame;
                            if (isNotSeen(bestTime, i)) {
                                dotFrame = 53;
                            } else {
                                dotFrame = 54;
                            }
                            int dotX = cardX;
                            for (int d = 0; d < 3; d++) {
                                sprites[42].drawFrame(screenGraphics, dotFrame, dotX, 102, 0);
                                dotX -= 6;
                            }
                        }
                    }

                    /// Draw the Cards
                    for (int i = 0; i < 5; i++) {
                        int cardX = 17 + i * 58;
                        // Frame tables are indexed by the stage's TilePatterns type, so each type
                        // value must be 0 to 3.
                        int[] openFrames = {12, 15, 13, 14};
                        int[] lockedFrames = {20, 23, 21, 22};
                        if (isNotSeen(bestTime, i)) {
                            sprites[42].drawFrame(screenGraphics, lockedFrames[TilePatterns.patterns[bestTime][i]], cardX + 5, 85, 0);
                            sprites[42].drawFrame(screenGraphics, 42, cardX + 16, 100, 0);
                        } else {
                            sprites[42].drawFrame(screenGraphics, openFrames[TilePatterns.patterns[bestTime][i]], cardX + 5, 85, 0);
                        }
                    }

                    dirtyFlags &= (~0x01);
                    setGraphics(originalContext);
                }
                screenGraphics.drawImage(background, 0, 0, 0);

                // If there is data to display
                if (selection != -1) {
                    sprites[8].drawString(screenGraphics,
                            getString(12) + ": " + getString(222 + TilePatterns.patterns[bestTime][bestScore3]),
                            90, 170, 4);
                    sprites[8].drawString(screenGraphics,
                            getString(107) + ": " + bestScores[bestTime * 5 + bestScore3],
                            90, 185, 4);
                    sprites[8].drawString(screenGraphics, getString(47) + ": ", 90, 201, 4);

                    // Difficulty stars
                    int starX = 90 + AnimationData.getMaxLineWidth();
                    for (int i = 0; i < 3; i++) {
                        if (i <= difficulty) {
                            sprites[42].drawFrame(screenGraphics, 55, starX + i * 15, 195, 0);
                        } else {
                            sprites[42].drawFrame(screenGraphics, 56, starX + i * 15, 195, 0);
                        }
                    }
                }

                // Highlight the selected card
                for (int i = 0; i < 5; i++) {
                    int cardX = 17 + i * 58;
                    int[] selectedFrames = {38, 41, 39, 40};
                    if (!isNotSeen(bestTime, i)) {
                        if (i == selection) {
                            sprites[42].drawFrame(screenGraphics, selectedFrames[TilePatterns.patterns[bestTime][i]], cardX + 5, 85, 0);
                            // Same confirm blink as the map picker, on even pairs of frames of
                            // blinkTimer.
                            if (blinkTimer >= 0 && blinkTimer / 2 % 2 == 0) {
                                sprites[42].drawAnimFrame(screenGraphics, 1, 0, cardX, 82, 0);
                            }
                        }
                        if (isExpected(bestTime, i) && animTick % 20 < 15) {
                            sprites[42].drawFrame(screenGraphics, 16, cardX, 82, 0);
                        }
                    }
                }

                // Pointer below the selected card
                for (int i = 0; i < 5; i++) {
                    int cardX = 17 + i * 58;
                    if (i == selection) {
                        // Pointer under the selected card shifts 5 pixels every 15 ticks.
                        sprites[42].drawFrame(screenGraphics, 17, cardX - 16 + animTick / 15 % 2 * 5, 97, 0);
                    }
                }

                // The banner scrolls until animTick reaches 80, then turns itself off.
                if (showBanner) {

                    // scroll text
                    if (animTick < 80) {
                        refreshMenuButtons(animTick, 10);
                    }

                    if (animTick == 80) { showBanner = false; }
                }

                setClip(0, 0, 320, 220);
                needsRedraw2 = false;

            }
            setClip(0, 0, 320, 220);
            needsRedraw2 = false;
        }
    }
/*
 * Runs a full-screen MIDP canvas with its own thread: run() repaints, applies any pending state
 * change, sends the current state an update step, then sleeps out the rest of a fixed frame
 * period. Every screen routine is driven through dispatchState with a step code: 0 on entry, 1 to
 * update, 2 to paint, 3 on leaving, 4 when shown again and 5 when hidden. Key callbacks map device
 * codes to 24 slots and count them in keyState2. paint() copies those counts into keyState once
 * per frame, so the update code reads stable values. Resource data is read forward-only from a
 * chunked stream, using per-chunk offset tables to find each entry.
 */

    /**
     * Holds the previous state: when run() applies a pending change, it copies state here before
     * replacing it.
     */
    /**
     * The requested next state; run() moves it into state and resets it to -1 once the change is
     * applied.
     */
    private static int pendingState;
    private static boolean stateChangePending;
    /**
     * When true, run() resets animTick and elapsedTicks and sends step 0 on the next frame, so
     * each new state is initialised exactly once.
     */
    private static boolean isPaused;
    /**
     * gameState before the last changeGameState.
     */
    /**
     * Frames since the current state was entered; the info screen's banner transition runs while
     * this is below 80.
     */
    /**
     * Milliseconds spent in the current state, built up from each frame's clamped delta in
     * frameDelta.
     */
    /**
     * -1 means idle; once a confirm slot is released in busy mode, run() counts it up every frame
     * and acts when it reaches 6.
     */
    private static int levelP;
    private static int levelQ;
    /**
     * Set to 5 by showNotify when a level was saved; run() counts it down each frame and writes
     * the record when it hits 0.
     */
    private static int hideCountdown;
    /**
     * drawFrame reuses this field and cooldownTicks for the current displayable's width and
     * height.
     */
    private static String labelLine2;
    private static String labelLine3;
    private static String labelLine4;
    private static String infoText;
    /**
     * Used by drawFrame as the vertical spacing between its six text lines; the constructor sets
     * it to 20.
     */
    private int lastKey;
    /**
     * False while the portrait message is shown; on returning, drawFrame replays hideNotify and
     * showNotify so states get their pause and resume steps.
     */
    private boolean canvasVisible;
    private static int animStep2;
    private static boolean exiting;
    public static int[] palette;
    public static int[] colorTable;
    private static Graphics backGfx = null;
    /**
     * When true, run() stops updating and paint() does nothing; initAssets sets it on hide and
     * resumeGame clears it.
     */
    static boolean isRunning;
    /**
     * Loop control: -1 stops the thread and 0 keeps it running, so startLoop's check allows only
     * one thread at a time.
     */
    /**
     * Set at construction and for the length of each paint, so paint() cannot re-enter and
     * resumeGame does not repaint before run() has started.
     */
    private static boolean isMidletPaused;
    /**
     * Frame period in milliseconds that run() sleeps towards.
     */
    private static int framePeriod = 66;
    /**
     * Millisecond timestamp for the start of the current frame, taken from currentTimeMillis.
     */
    private long frameStartMillis;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 so that clock jumps or long stalls
     * cannot push timers too far.
     */
    private static long lastTime;
    private static int accumulator;
    /**
     * Per-slot snapshot taken each paint: 0 means up, a positive n means held for n frames, and a
     * negative value marks a release seen this frame.
     */
    /**
     * Live per-slot counts written by keyPressed and keyReleased, then aged by paint().
     */
    private static byte[] keyState2;
    /**
     * While positive, all keys are cleared every frame. It counts down by the frame delta, except
     * that Integer.MAX_VALUE holds the block indefinitely.
     */
    private static int spawnTimer;
    private static Hashtable keyMapA;
    private static Hashtable keyMapB;
    private static Random random;
    /**
     * 3 reads from dataBuffer starting at loadedBytes, and 1 reads a class-path resource; other
     * values make openResource return null.
     */
    /**
     * Bytes already consumed from resourceStream; seekChunk compares it with an entry's start to
     * decide whether it must reopen the stream.
     */
    private static int streamOffset;
    /**
     * Total entry count, used as the end bound of the last chunk.
     */
    /**
     * Start offsets for the current chunk's entries, with one extra so entry i spans offsets[i] up
     * to offsets[i+1].
     */
    private static int[] offsets;
    /**
     * Global index of the first entry in each chunk file, in ascending order.
     */
    /**
     * The first byte of the last entry seeked to; it is taken off the stream and not counted in
     * the returned length.
     */
    private static int chunkHeaderByte;
    private static boolean isCancelled;
    private static int bufferedFlag;

    private void updateInfoScreen(int step) {
        if (step == 0) {
            Game.setHints(-1, -1, false);
            currentText = Game.getString(231);
            // Wraps the text to 230 pixels; step 2 then reuses these widths on every redraw
            // instead of measuring again.
            textWidths = sprites[7].wrapText(currentText, 230);
            fadeDirection = 1;
            startTime2 = 0L;
            needsRedraw2 = true;
            savedSelection[0] = 0;
            // Marks the cached screen dirty so the first paint rebuilds it.
            dirtyFlags |= 1;
        }
        if (step == 1) {
            int key;
            // Slot 5 comes from key code -5 and slot 11 from digit 5, which the constructor
            // remaps, so either key leaves the screen.
            if ((key = Game.findJustReleased()) == 5 || key == 11) {
                Game.logRecord(1, 12, false);
                exitPending = true;
                showBanner = false;
                phase = 3;
                nextScreen = 21;
                needsRedraw2 = false;
                Game.setPendingState(5);
            }
            Game.updateFade(true);
        }
        if (step == 2) {
            // redraw the cached screen into the back buffer only when marked dirty
            if ((dirtyFlags & 1) != 0) {
                // The drawing calls below go through screenGraphics, so the previous target is
                // saved here and restored after the rebuild.
                Graphics previous = screenGraphics;
                Game.setGraphics(backBuffer);
                sprites[13].paintFrame(screenGraphics, 0, 0, 0, 0);
                sprites[30].paintFrame(screenGraphics, 22, 20, 65, 0);
                sprites[30].paintFrame(screenGraphics, 11, 60, 40, 0);
                sprites[10].setPalette(0);
                AnimationData titleFont = sprites[10];
                Graphics target = screenGraphics;
                titleFont.drawString(target, Game.getString(164), 160, 45, 1);
                sprites[31].paintFrame(screenGraphics, 9, 260, 0, 0);
                sprites[42].paintFrame(screenGraphics, 37, 255, 115, 0);
                sprites[7].drawLines(screenGraphics, currentText, textWidths, 160, 90, 0, 20, 3);
                dirtyFlags &= ~1;
                Game.setGraphics(previous);
            }
            // The background is blitted on every paint, whether or not it was rebuilt this frame.
            screenGraphics.drawImage(background, 0, 0, 0);
            if (!busy && Game.isBlinkOn()) {
                Game.setClip(0, 0, 320, 220);
                Game.drawButton(8, 0, hintText, 160, 208, 3);
            }
            if (showBanner) {
                // For the first 80 frames of the state the transition is drawn; at exactly 80 the
                // banner switches itself off.
                if (animTick < 80) {
                    Game.refreshMenuButtons(animTick, 10);
                }
                if (animTick == 80) {
                    showBanner = false;
                }
            }
            // Resets the clip to the full 320x220 logical screen for whatever is drawn next.
            Game.setClip(0, 0, 320, 220);
            needsRedraw2 = false;
        }
    }

    /**
     * Opens a message box on entry, turns released key slots into box actions, and moves to state
     * 7 once the box reports it is finished.
     */
    private static void updateMessageScreen(int step) {
        if (step == 0) {
            Game.setHints(-1, -1, false);
            MessageBox.open(Game.getString(38), 0);
        }
        if (step == 1) {
            Game.markTimerStart();
            int key = Game.findJustReleased();
            int action = 0;
            // Each direction has two slots, e.g. 1 from code -1 and 8 from digit 2, and 2 from
            // code -2 and 14 from digit 8. Slot 18 comes from code -6 and slot 19 from code -7.
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    Game.logRecord(1, 13, false);
                    action = 26;
                    break;
                default:
                    break;
            }
            // action stays 0 when no mapped slot was released this frame.
            if (MessageBox.handleInput(action)) {
                Game.setPendingState(7);
            }
        }
        if (step == 2) {
            MessageBox.paint(screenGraphics);
        }
        // Steps 4 and 5 arrive from showNotify and hideNotify and resume or pause the box.
        if (step == 4) {
            MessageBox.setPaused(false);
        }
        if (step == 5) {
            MessageBox.setPaused(true);
        }
    }

    /**
     * Does the same as updateMessageScreen, but restores the earlier box instead of opening a new
     * one, and re-samples the timer clock once on entry rather than every update.
     */
    private static void updateRestoredMessageScreen(int step) {
        if (step == 0) {
            Game.setHints(-1, -1, false);
            Game.markTimerStart();
            MessageBox.restore();
        }
        if (step == 1) {
            int key = Game.findJustReleased();
            int action = 0;
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    Game.logRecord(1, 13, false);
                    action = 26;
                    break;
                default:
                    break;
            }
            if (MessageBox.handleInput(action)) {
                Game.setPendingState(7);
            }
        }
        if (step == 2) {
            MessageBox.paint(screenGraphics);
        }
        if (step == 4) {
            MessageBox.setPaused(false);
        }
        if (step == 5) {
            MessageBox.setPaused(true);
        }
    }

    Game(Object midletObject, Object displayObject) {
        super();
        instance = this;
        lastKeyCode = -1;
        isMidletPaused = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Makes this canvas the current displayable before any key maps or state are set up.
        this.enterFullScreen();
        // device key codes mapped to internal key slots
        keyMapB = new Hashtable<>();
        (keyMapA = new Hashtable<>()).put(new Integer(48), new Integer(6));
        keyMapA.put(new Integer(49), new Integer(7));
        keyMapA.put(new Integer(50), new Integer(1));
        keyMapA.put(new Integer(51), new Integer(9));
        keyMapA.put(new Integer(52), new Integer(3));
        keyMapA.put(new Integer(53), new Integer(5));
        keyMapA.put(new Integer(54), new Integer(4));
        keyMapA.put(new Integer(55), new Integer(13));
        keyMapA.put(new Integer(56), new Integer(2));
        keyMapA.put(new Integer(57), new Integer(15));
        keyMapA.put(new Integer(35), new Integer(17));
        keyMapA.put(new Integer(42), new Integer(16));
        keyMapA.put(new Integer(-6), new Integer(18));
        keyMapA.put(new Integer(-7), new Integer(19));
        keyMapB.put(new Integer(-5), new Integer(5));
        keyMapB.put(new Integer(-1), new Integer(1));
        keyMapB.put(new Integer(-2), new Integer(2));
        keyMapB.put(new Integer(-3), new Integer(3));
        keyMapB.put(new Integer(-4), new Integer(4));
        // All three timestamps start from the same instant, so the first frame's delta is small.
        lastTime = System.currentTimeMillis();
        this.frameStartMillis = lastTime;
        this.lastKey = 20;
        this.canvasVisible = true;
        // Remaps digits 2, 4, 6, 8 and 5 to slots 8, 10, 12, 14 and 11, replacing their earlier
        // entries. The digits then no longer share slots 1-5 with the codes in keyMapB.
        Game.setKeyMapping(false, 50, 8);
        Game.setKeyMapping(false, 52, 10);
        Game.setKeyMapping(false, 54, 12);
        Game.setKeyMapping(false, 56, 14);
        Game.setKeyMapping(false, 53, 11);
        // Starts in state 1 with no request pending. Because isPaused is true, the first loop pass
        // sends step 0 to state 1.
        state = 1;
        previousState = -1;
        pendingState = -1;
        gameState = -1;
        stateChangePending = false;
        isPaused = true;
        animTick = 0;
        elapsedTicks = 0;
    }

    private void drawFrame() {
        loadPhase = Display.getDisplay(GloftBLOK.instance).getCurrent().getWidth();
        // When taller than wide, the game is not drawn. Six text lines are centred on white
        // (anchor 17 is HCENTER|TOP), at -40 to +60 pixels around mid-height when spacing is 20,
        // and sound is paused.
        if ((cooldownTicks = Display.getDisplay(GloftBLOK.instance).getCurrent().getHeight()) > loadPhase) {
            try {
                this.canvasVisible = false;
                Game.setClip(0, 0, loadPhase, cooldownTicks);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, loadPhase, cooldownTicks);
                screenGraphics.setColor(0);
                screenGraphics.drawString(labelLine1, loadPhase >> 1, (cooldownTicks >> 1) - 2 * this.lastKey, 17);
                screenGraphics.drawString(labelLine2, loadPhase >> 1, (cooldownTicks >> 1) - 1 * this.lastKey, 17);
                screenGraphics.drawString(labelLine3, loadPhase >> 1, cooldownTicks >> 1, 17);
                screenGraphics.drawString(labelLine4, loadPhase >> 1, (cooldownTicks >> 1) + 1 * this.lastKey, 17);
                screenGraphics.drawString(statusText, loadPhase >> 1, (cooldownTicks >> 1) + 2 * this.lastKey, 17);
                screenGraphics.drawString(infoText, loadPhase >> 1, (cooldownTicks >> 1) + 3 * this.lastKey, 17);
                SoundPlayer.pauseSound();
            }
            catch (Exception exception) {
            }
        } else {
            // Back in landscape after the message: replaying hide then show gives the state its
            // pause and resume steps.
            if (!this.canvasVisible) {
                this.canvasVisible = true;
                this.hideNotify();
                this.showNotify();
            }
            // In busy mode the state paints first, then the menu is drawn over it and its state is
            // reset.
            if (busy) {
                this.dispatchState(2);
                drawMenu();
                needsRedraw2 = false;
                resetMenuState();
            } else {
                this.dispatchState(2);
                if (!exiting) {
                    drawHints();
                }
                if (fadeIn) {
                    int n = 0;
                    int n2 = 0;
                    if (animTick < n) {
                        screenGraphics.setColor(n2);
                        Game.fillRectCurrent(0, 0, 320 - (n - animTick) * (screenWidth / n), 220);
                        Game.fillRectCurrent(320 - (screenWidth - (n - animTick) * (screenWidth / n)), 0, screenWidth - (n - animTick) * (screenWidth / n), 220);
                    } else if (animTick <= n) {
                        screenGraphics.setColor(n2);
                        Game.fillRectCurrent(0, 0, 320 - (n - animTick) * (screenWidth / n), 220);
                        Game.fillRectCurrent(320 - (screenWidth - (n - animTick) * (screenWidth / n)), 0, screenWidth - (n - animTick) * (screenWidth / n), 220);
                    }
                }
            }
        }
        // In landscape the 4-pixel strip below the 320x220 area is filled black.
        if (loadPhase >= cooldownTicks) {
            Game.setClip(0, 220, 320, 4);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 220, 320, 4);
        }
    }

    public final void hideNotify() {
        // A level index of 0 or more is kept in levelQ and a record written, so showNotify can
        // schedule the matching log.
        if (levelP >= 0) {
            levelQ = levelP;
            Game.loadRecord(0);
        }
        // Suspends the frame loop before the state is told it is hidden.
        Game.initAssets();
        SoundPlayer.pauseSound();
        this.dispatchState(5);
        anCode = animStep2;
        // Only in state 16, outside gameState 9 and 12 and outside busy mode, is state 11 queued
        // when the game is hidden.
        if (state == 16 && gameState != 9 && gameState != 12 && !busy) {
            flagK3 = true;
            Game.setPendingState(11);
        }
    }

    public final void showNotify() {
        if (levelQ >= 0) {
            // Schedules the record log about five frames after the loop resumes.
            hideCountdown = 5;
        }
        this.resumeGame();
        needsRedraw2 = true;
        this.dispatchState(4);
    }

    protected final void startLoop() {
        // Returns when a loop is already running, because lastKeyCode is 0 from the earlier start.
        if (lastKeyCode >= 0) {
            return;
        }
        Game.screenWidth = 320;
        Game.screenHeight = 220;
        // Slot arrays are allocated here, so key callbacks made before this point are ignored by
        // their null check.
        Game.keyState = new byte[24];
        Game.keyState2 = new byte[24];
        long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        Game.lastKeyCode = 0;
        new Thread(this).start();
    }

    protected static void initAssets() {
        // Guarded so that repeated hides call Animation.probe only once until resumeGame clears
        // the flag.
        if (!isRunning) {
            isRunning = true;
            Animation.probe();
        }
    }

    protected final void resumeGame() {
        if (isRunning) {
            long l;
            // Resets every timestamp to now, so the first delta after resume covers nothing of the
            // suspended time.
            currentTime = l = System.currentTimeMillis();
            lastTime = l;
            this.frameStartMillis = l;
            isRunning = false;
            this.enterFullScreen();
            forceRedraw = true;
            if (!isMidletPaused) {
                this.repaint();
            }
            // Drops any key state left from before the suspension.
            Game.clearKeys();
        }
    }

    @Override
    public final void sizeChanged(int width, int height) {
        // The sizes are only stored; startLoop sets them back to 320x220.
        screenWidth = width;
        screenHeight = height;
    }

    private void enterFullScreen() {
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        this.setFullScreenMode(true);
    }

    protected static final void stopGame() {
        // run() sees this at its next loop check, then frees buffers and destroys the MIDlet.
        lastKeyCode = -1;
    }

    /**
     * Only records the request; run() applies it at its next pass. The menu scroll is reset on
     * every call.
     */
    static void setPendingState(int newState) {
        pendingState = newState;
        stateChangePending = true;
        scrollOffset = 0;
    }

    /**
     * Changes gameState and runs the entry work of the new state: 1 refreshes the current
     * player's playable pieces, 4 marks the current piece placed, 5 resolves the round and 0
     * restarts animTick.
     */
    static void changeGameState(int newState) {
        // An automatic turn (3) starts with needsRedraw set; it is set before gameState changes.
        if (newState == 3) {
            needsRedraw = true;
        }
        previousGameState = gameState;
        gameState = newState;
        stateEntered = true;
        if (gameState == 1) {
            for (int i = 0; i < 21; i++) {
                if (players[currentPlayer].tiles[i].spin == 0) {
                    players[currentPlayer].markPlayable(players[currentPlayer].tiles[i]);
                }
            }
            // Returning from placement (2) keeps the turn as it was; any other entry resets it.
            if (previousGameState != 2) {
                players[currentPlayer].resetTurn();
            }
        } else if (gameState == 4) {
            bestScore2 = 0;
            Piece piece;
            if ((piece = players[currentPlayer].currentTile()) != null) {
                piece.spin = 1;
            }
        } else if (gameState == 5) {
            resolveRound();
        } else if (gameState == 0) {
            animTick = 0;
        }
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public final void run() {
        try {
            isMidletPaused = false;
            while (lastKeyCode >= 0) {
                if (!isRunning) {
                    this.repaint();
                    this.serviceRepaints();
                    // Counts hideCountdown down one per frame; at 0 it logs once and clears
                    // levelQ, after which the value stays at -1.
                    if (hideCountdown >= 0) {
                        if (hideCountdown == 0) {
                            Game.logRecord(0, 0, true);
                            levelQ = -1;
                        }
                        hideCountdown--;
                    }
                    // Step 3 goes to the old state before the swap. Setting isPaused means the new
                    // state gets step 0 in the same pass.
                    if (stateChangePending) {
                        this.dispatchState(3);
                        stateChangePending = false;
                        isPaused = true;
                        previousState = state;
                        state = pendingState;
                        pendingState = -1;
                    }
                    if (isPaused) {
                        isPaused = false;
                        Game.animTick = 0;
                        Game.elapsedTicks = 0;
                        this.dispatchState(0);
                    }
                    // Busy mode takes input itself instead of running the state's update.
                    if (busy) {
                        exiting = false;
                        int released = Game.findJustReleased();
                        if (blinkTimer >= 0) {
                            blinkTimer++;
                            needsRedraw2 = true;
                        }
                        if (hasMap) {
                            flagR = false;
                            flagQ = false;
                            flagS = false;
                        }
                        // A confirm slot (18, 5 or 11) starts the 6-frame blink only when none is
                        // running; slots 5 and 11 also set flagS.
                        if ((released == 18 || released == 5 || released == 11) && blinkTimer == -1) {
                            needsRedraw2 = true;
                            blinkTimer = 0;
                            flagQ = true;
                            if (released == 5 || released == 11) {
                                flagS = true;
                            }
                        }
                        // With alCount 1, the up and down slots flip anCode between 0 and 1, but
                        // only while no blink runs and hasMap is false.
                        if (alCount == 1 && (released == 2 || released == 14 || released == 1 || released == 8) && blinkTimer == -1 && !hasMap) {
                            Game.logRecord(1, 11, false);
                            anCode = (anCode + 1) % 2;
                            needsRedraw2 = true;
                        }
                        // After six counted frames the choice is committed: hasMap is set,
                        // actionTimer set to 3 and the blink stopped.
                        if (blinkTimer == 6) {
                            if (currentCode != 30 || anCode == 1) {
                                Game.logRecord(1, 12, false);
                            }
                            actionTimer = 3;
                            hasMap = true;
                            needsRedraw2 = true;
                            blinkTimer = -1;
                        }
                        if (alCount == 1 && bitFlag) {
                            if (released == 19 && blinkTimer == -1) {
                                lastHeldKey = 0;
                                flagR = true;
                            }
                            // flagR makes lastHeldKey count frames; at 3 this branch commits
                            // anCode 2, unless currentCode is 221.
                            if (lastHeldKey == 3 && blinkTimer == -1 && currentCode != 221) {
                                flagR = false;
                                hasMap = true;
                                lastHeldKey = -1;
                                actionTimer = 3;
                                anCode = 2;
                                Game.logRecord(1, 13, false);
                            }
                        }
                        if (blinkTimer == -1) {
                            Game.updateFade(true);
                        }
                        // If busy was cleared during this pass, keys are cleared and the state
                        // gets an ordinary update in the same frame.
                        if (!busy) {
                            exiting = true;
                            Game.clearKeys();
                            this.dispatchState(1);
                        }
                    } else {
                        exiting = false;
                        this.dispatchState(1);
                    }
                    Game.animTick++;
                    elapsedTicks += frameDelta;
                    // lastHeldKey advances while flagQ or flagR is set. At 4 all three flags and
                    // the counter reset, which bounds how long they last.
                    if (flagQ || flagR) {
                        lastHeldKey++;
                    }
                    if (lastHeldKey >= 4) {
                        lastHeldKey = 0;
                        flagR = false;
                        flagQ = false;
                        flagS = false;
                    }
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Clamps the frame start so a clock stepping backwards cannot make the elapsed
                    // time negative.
                    this.frameStartMillis = Math.min(this.frameStartMillis, now);
                    // sleep for the rest of the frame period
                    Thread.sleep(Math.max(1L, (long)framePeriod - (now - this.frameStartMillis)));
                    this.frameStartMillis = System.currentTimeMillis();
                    continue;
                }
                // While suspended the thread only polls every millisecond.
                this.frameStartMillis = Math.min(this.frameStartMillis, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        }
        catch (Exception exception) {
            // Any exception ends the loop and runs the same teardown as stopGame.
            lastKeyCode = -1;
        }
        Game.keyState = null;
        Game.keyState2 = null;
        Game.chunks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    @Override
    public final void paint(Graphics graphics) {
        // Skipped while suspended and while a paint is in progress.
        if (!isRunning && !isMidletPaused) {
            isMidletPaused = true;
            // snapshot raw key states, ageing held keys and flagging releases
            for (int i = 0; i < 24; ++i) {
                Game.keyState[i] = Game.keyState2[i];
                if (Game.keyState2[i] != 0) {
                    if (Game.keyState2[i] < 0) {
                        Game.keyState2[i] = 0;
                    } else if (Game.keyState2[i] < 126) {
                        Game.keyState2[i]++;
                        if (i >= 18) {
                            Game.keyState2[i] = (byte)(-Game.keyState2[i]);
                        }
                    }
                }
            }
            // A positive spawnTimer swallows all input for this frame.
            if (Game.spawnTimer > 0) {
                if (Game.spawnTimer != Integer.MAX_VALUE) {
                    Game.spawnTimer -= frameDelta;
                }
                Game.clearKeys();
            }
            // Delta from the last paint: negative values become 0 and anything over 1000 becomes
            // 1000.
            if ((frameDelta = (int)((currentTime = System.currentTimeMillis()) - lastTime)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastTime = currentTime;
            Game.accumulator += frameDelta;
            ++Game.frameCountSum;
            try {
                // When caching is on and a redraw is needed, the frame is drawn offscreen into
                // backGraphics2; otherwise it is drawn straight to the platform graphics.
                if (cacheEnabled && Game.needsRedraw()) {
                    screenGraphics = backGfx = backGraphics2;
                } else {
                    backGfx = graphics;
                    screenGraphics = graphics;
                }
                this.drawFrame();
                if (cacheEnabled && hasOverlay) {
                    boolean overlayDrawn = false;
                    // configTable[1][4] is read and then cleared each frame; if it was nonzero,
                    // bannerImage is not copied this time.
                    if (configTable[1][4] != 0) {
                        overlayDrawn = true;
                    }
                    configTable[1][4] = 0;
                    if (Game.needsRedraw()) {
                        if (!overlayDrawn) {
                            // Anchor 20 is TOP|LEFT, so the image covers the screen from its
                            // origin.
                            graphics.drawImage(bannerImage, 0, 0, 20);
                        }
                        bufferedFlag = 0;
                    }
                }
            }
            catch (Exception exception) {
                lastKeyCode = -1;
            }
            isMidletPaused = false;
            return;
        }
    }

    /**
     * Auto-repeat presses are ignored while a slot is held. A release that paint has not yet seen
     * is cancelled and counting starts again at 1.
     */
    protected final void keyPressed(int keyCode) {
        byte slot = Game.mapKeyCode(keyCode);
        if (Game.keyState2 == null) {
            return;
        }
        if (Game.keyState2[slot] > 0) {
            return;
        }
        if (Game.keyState2[slot] < 0) {
            Game.keyState2[slot] = 0;
        }
        if (Game.keyState2[slot] < 126) {
            Game.keyState2[slot]++;
        }
    }

    /**
     * Negating keeps the held-frame count while marking the slot released for the next snapshot.
     */
    protected final void keyReleased(int keyCode) {
        byte slot = Game.mapKeyCode(keyCode);
        if (Game.keyState2 == null) {
            return;
        }
        if (Game.keyState2[slot] > 0) {
            Game.keyState2[slot] = (byte)(-Game.keyState2[slot]);
        }
    }

    /**
     * Always writes to keyMapA, replacing any existing entry for the code.
     */
    private static void setKeyMapping(boolean bl, int keyCode, int slot) {
        Integer key = new Integer(keyCode);
        Hashtable map = keyMapA;
        Integer existing = (Integer)map.get(key);
        if (existing != null) {
            map.remove(key);
        }
        map.put(key, new Integer(slot));
    }

    /**
     * keyMapA is tried before keyMapB, and unknown codes fall into slot 0. For example, after the
     * constructor, 53 gives 11 and -5 gives 5.
     */
    private static byte mapKeyCode(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMapA == null) {
            return 0;
        }
        Integer slot = (Integer)keyMapA.get(key);
        if (slot != null) {
            return slot.byteValue();
        }
        Integer fallbackSlot = (Integer)keyMapB.get(key);
        if (fallbackSlot != null) {
            return fallbackSlot.byteValue();
        }
        return 0;
    }

    private static void clearKeys() {
        if (Game.keyState != null && Game.keyState2 != null) {
            // Clears both the snapshot and the live counts, so neither current nor pending presses
            // survive.
            for (int i = 0; i < 24; ++i) {
                Game.keyState[i] = 0;
                Game.keyState2[i] = 0;
            }
        }
    }

    private static boolean isKeyDown(int n) {
        // True for any slot down in this frame's snapshot, however long it has been held.
        if (keyState[n] > 0) {
            return true;
        }
        return false;
    }

    private static int findJustPressed() {
        // Scans from slot 23 down, so the highest-numbered slot wins when several were pressed in
        // the same frame.
        int n = 24;
        while (--n >= 0) {
            if (Game.keyState[n] != 1) continue;
            return n;
        }
        return -1;
    }

    private static int findJustReleased() {
        // Returns the highest-numbered slot with a negative snapshot; it is -1 when nothing was
        // released this frame.
        int n = 24;
        while (--n >= 0) {
            if (Game.keyState[n] >= 0) continue;
            return n;
        }
        return -1;
    }

    private static boolean isKeyHit(int n) {
        if (Game.keyState[n] == 1) {
            return true;
        }
        return false;
    }

    private static void loadLevel(String string, int n, int n2) {
        Game.loadResource(string);
        Game.getString(0);
        Game.getString(1);
        Game.releaseResources();
    }

    /**
     * Returns a value in [n, n2) when n2 is greater than n, and n2 when they are equal. For
     * example, n=3, n2=7 and a draw of 10 give 3 + 10 % 4 = 5.
     */
    static int randomRange(int n, int n2) {
        if (n2 != n) {
            int n3;
            if ((n3 = random.nextInt()) < 0) {
                n3 = -n3;
            }
            return n + n3 % (n2 - n);
        }
        return n2;
    }

    private static int scaleValue(int n, int n2) {
        // Rounds n*256/n2 to the nearest integer. For n=1 and n2=3: 512/3 is 170, adding 1 gives
        // 171, and shifting right gives 85. n2 must not be zero.
        return (int)(((long)n << 8 << 1) / (long)n2 + 1L) >> 1;
    }

    static final int absValue2(int n) {
        return Math.abs(n);
    }

    private static InputStream openResource(String resourceName) {
        InputStream stream = null;
        // Mode 3 reads from dataBuffer starting at loadedBytes, up to the end of the buffer.
        if (Game.loadMode == 3) {
            stream = new ByteArrayInputStream(Game.dataBuffer, Game.loadedBytes, Game.dataBuffer.length - Game.loadedBytes);
        } else if (Game.loadMode != 2 && Game.loadMode == 1) {
            stream = "".getClass().getResourceAsStream(resourceName);
        }
        return stream;
    }

    private static void readChunkTable() {
        // The last chunk's entry count is bounded by lastIndex, and any other chunk's by the next
        // chunk's first index. For example, chunkOffsets {0,10} with lastIndex 25 and chunkIndex 1
        // gives 15 entries and 16 offsets.
        int count;
        if (Game.chunkIndex == Game.chunkCount - 1) {
            count = Game.lastIndex - Game.chunkOffsets[Game.chunkIndex];
        } else {
            count = Game.chunkOffsets[Game.chunkIndex + 1] - Game.chunkOffsets[Game.chunkIndex];
        }
        Game.offsets = new int[count + 1];
        // offsets are stored little-endian
        for (int i = 0; i < count + 1; ++i) {
            // Each offset is built from four bytes, lowest first.
            Game.offsets[i] = Game.readByte() & 255 | (Game.readByte() & 255) << 8 | ((Game.readByte() & 255) << 16 | (Game.readByte() & 255) << 24);
        }
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            }
            catch (Exception exception) {
            }
            resourceStream = null;
        }
        // Sets streamOffset to zero so the next seek counts from the start of a fresh stream.
        streamOffset = 0;
    }

    private static int seekChunk(int n) {
        int chunk;
        // Finds the last chunk whose first index is not above n; for example, chunkOffsets
        // {0,10,20} with n=14 picks chunk 1.
        for (chunk = Game.chunkCount - 1; chunk >= 0 && Game.chunkOffsets[chunk] > n; --chunk) {
        }
        if (Game.chunkIndex != chunk) {
            Game.chunkIndex = chunk;
            Game.releaseResources();
            // Chunk 0 is reloaded through loadResource with the saved base name. Other chunks open
            // the name with "." and the chunk number appended, and read their own offset table.
            if (Game.chunkIndex == 0) {
                String resource = Game.currentResource;
                Game.currentResource = null;
                Game.loadResource(resource);
            } else {
                resourceStream = Game.openResource(new StringBuffer().append(currentResource).append(".").append(Game.chunkIndex).toString());
                Game.readChunkTable();
            }
        } else if (resourceStream == null) {
            if (Game.chunkIndex == 0) {
                String resource = Game.currentResource;
                Game.currentResource = null;
                Game.loadResource(resource);
            } else {
                resourceStream = Game.openResource(new StringBuffer().append(currentResource).append(".").append(Game.chunkIndex).toString());
            }
        }
        // Turns n into an index within the chunk, then takes the entry's start and length from the
        // offset table.
        int entry = n - Game.chunkOffsets[Game.chunkIndex];
        int start = offsets[entry];
        int length = offsets[entry + 1] - offsets[entry];
        int skip = start;
        // The stream only moves forward. If it is past the start, it is reopened and skipped from
        // 0. For example, with offset 100 and start 40 it skips 40, while with offset 100 and
        // start 150 it skips 50.
        if (streamOffset != skip) {
            if (streamOffset > skip) {
                Game.closeStream();
                if (Game.chunkIndex == 0) {
                    resourceStream = Game.openResource(currentResource);
                } else {
                    resourceStream = Game.openResource(new StringBuffer().append(currentResource).append(".").append(Game.chunkIndex).toString());
                }
            } else {
                skip -= streamOffset;
            }
            Game.skipBytes(skip);
        }
        Game.isCancelled = false;
        // The entry's first byte goes into chunkHeaderByte, and the returned length is one less to
        // match.
        if (length > 0) {
            Game.chunkHeaderByte = Game.readByte() & 255;
            --length;
        }
        return length;
    }
/*
 * Implements a Canvas-based game that keeps its runtime state in static fields and supplies the
 * low-level services around that state: reading binary resource packs, formatting text, saving to
 * the record store, and drawing onto the current Graphics. Resource reads all go through the
 * shared resourceStream, and streamOffset tracks how far into it the code has read. Callers open a
 * pack with loadResource, position it with seekChunk, read a byte block, a typed array tree or a
 * string table, and then call releaseResources. Drawing helpers target screenGraphics, which falls
 * back to the back-buffer Graphics; RGB sprite blits into that back buffer are trimmed to the
 * 320x220 screen.
 */

    private static int[] intData;
    private static short[] nums_w;
    private static String[] menuStrings;
    public static int[] m_plW;
    private static byte[] data_storyComplete;
    /**
     * Running count of bytes consumed from resourceStream; every reader here advances it,
     * including failed or short reads, so it tracks the requested position rather than the bytes
     * actually delivered.
     */
    /**
     * Scratch buffer of 256 bytes, created on first use, that skipBytes reads into and discards
     * when the stream is not skipped directly.
     */
    private static byte[] payloadBytes;
    /**
     * Bytes consumed by the counting readers during one readValue or readStringTable call;
     * readObject folds it into streamOffset afterwards.
     */
    private static int loadingIndex = 0;
    private static int loadingStep;
    private static byte[] decodedBytes;
    /**
     * Start offsets of each string in decodedBytes: entry 0 is always 0 and entry i+1 is where
     * string i ends.
     */
    private static int[] decodeTable;
    /**
     * Decoded cache of the current string table; while it is null, getString decodes straight from
     * decodedBytes.
     */
    private static String[] labelStrings;
    private static RecordStore recordStore;
    private static int fillValue;
    /**
     * 256 copies of one ARGB value, used by fillPatternRect as a solid 16x16 (or smaller) RGB
     * source.
     */
    private static int[] fillPattern;

	/**
	 * Passes the argument to seekChunk, uses its return value as the block length, and reads
	 * exactly that many bytes from the current position.
	 */
	static byte[] readByteArray(int size) {
		int chunkSize = seekChunk(size);
		byte[] buffer = new byte[chunkSize];
		int remaining = buffer.length;
		readFully(buffer, 0, remaining);
		return buffer;
	}

    /**
     * In loadMode 3 the stream is skipped directly and streamOffset is advanced by the full count
     * up front; in every other mode the bytes are read and thrown away, 256 at a time, so that
     * readFully keeps streamOffset in step. For example, 600 bytes become two 256-byte reads and
     * one 88-byte read.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (loadMode == 3) {
            streamOffset += count;
            try {
                // skip may move fewer bytes than asked, so the loop repeats until the whole count
                // is gone; any exception ends the skip silently.
                while (count > 0) {
                    long result = resourceStream.skip(count);
                    count = (int)((long)count - result);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (payloadBytes == null) {
            payloadBytes = new byte[256];
        }
        while (count > 256) {
            readFully(payloadBytes, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(payloadBytes, 0, count);
            return;
        }
    }

    /**
     * Returns the raw result of InputStream.read, so -1 at end of stream and 0 if an exception is
     * swallowed; the offset advances in both cases.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        streamOffset++;
        return value;
    }

    /**
     * Little-endian: the first byte is the low one, so the bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        int low = readByte() & 0xFF;
        return low | ((readByte() & 0xFF) << 8);
    }

    /**
     * Loops because a single read may return fewer bytes than requested; it always reports and
     * counts the full requested length, whatever was actually read.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        streamOffset += length;
        return length;
    }

    /**
     * Positions the stream at the given chunk, then decodes one typed array tree there;
     * loadingIndex is reset first so that only this value's bytes are added to streamOffset.
     */
    private static Object readObject(int index) {
        seekChunk(index);
        loadingIndex = 0;
        Object result = readValue(resourceStream);
        streamOffset += loadingIndex;
        return result;
    }

    /**
     * A null argument restores the back-buffer Graphics, so callers can temporarily redirect the
     * shared drawing helpers and then switch back.
     */
    private static void setGraphics(Graphics graphics) {
        if (graphics == null) {
            screenGraphics = backGfx;
            return;
        }
        screenGraphics = graphics;
        return;
    }

    static final void setColor(int color) {
        screenGraphics.setColor(color);
    }

    static final void setClip(int x, int y, int width, int height) {
        setClipRect(screenGraphics, x, y, width, height);
    }

    static final int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        return;
    }

    static final boolean isNotNull(Graphics graphics) {
        if (graphics != null) {
            return true;
        }
        return false;
    }

    private static void drawHLine(int x1, int y, int x2, int x3) {
        screenGraphics.drawLine(32, y, x2, x3);
        return;
    }

    private static void fillRectCurrent(int x, int y, int width, int height) {
        fillRect(screenGraphics, x, y, width, height);
        return;
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
        return;
    }

    static final void drawRectCurrent(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
        return;
    }

    private static void fillBottomTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, 211, x2, 211, x3, 219);
        return;
    }

    static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha) {
        Image ret = Image.createRGBImage(rgbData, width, height, processAlpha);
        return ret;
    }

    static final void drawSprite(Graphics graphics, int[] data, int offset, int spriteWidth, int x, int y, int w, int h, boolean pma) {
        drawSpriteTransformed(graphics, data, offset, spriteWidth, x, y, w, h, pma, true, 0);
    }

    /**
     * Copies a rectangle out of an ARGB array with drawRGB; offset is a linear index whose column
     * and row come from spriteWidth. When bit 4 of transform is set, width and height swap and the
     * transformed pixels are treated as a tightly packed array of the new width. The Graphics
     * translation is removed so that the positions compared with the screen are absolute; on the
     * path that reaches drawRGB it is put back afterwards.
     */
    static final void drawSpriteTransformed(Graphics graphics, int[] sprite, int offset, int spriteWidth, int x, int y, int w, int h, boolean pma, boolean useClip, int transform) {
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int tmp = w;
                w = h;
                h = tmp;
                spriteWidth = w;
            }
            sprite = AnimationData.transform(sprite, w, h, transform);
        }
        int srcX = offset % spriteWidth;
        int srcY = offset / spriteWidth;
        int screenW = screenWidth;
        int screenH = screenHeight;
        int srcWidth = w;
        int srcHeight = h;
        Graphics g = graphics;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int xPos = x + translateX;
        int yPos = y + translateY;
        int srcIndex = srcX + srcY * spriteWidth;
        // only drawing into the back buffer is clipped to the screen here
        if (g == backGfx || g == backBuffer) {
            // A sprite lying wholly off screen is skipped before drawRGB is called.
            if (xPos >= screenW || xPos + srcWidth <= 0 || yPos >= screenH || yPos + srcHeight <= 0) {
                return;
            }
            // Trims the left edge by moving the source start right: xPos -5 with width 20 becomes
            // xPos 0, width 15, and the source index advances by 5.
            if (xPos <= 0) {
                srcIndex -= xPos;
                srcWidth += xPos;
                xPos = 0;
            }
            if (xPos + srcWidth >= screenW) {
                srcWidth = screenW - xPos;
            }
            if (yPos + srcHeight >= screenH) {
                srcHeight = screenH - yPos;
            }
            // Trims the top edge the same way, but in whole source rows, so the index moves by
            // -yPos times spriteWidth.
            if (yPos <= 0) {
                srcIndex -= yPos * spriteWidth;
                srcHeight += yPos;
                yPos = 0;
            }
        }
        g.drawRGB(sprite, srcIndex, spriteWidth, xPos, yPos, srcWidth, srcHeight, pma);
        g.translate(translateX, translateY);
    }

    public static final void getImageRGB(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
        image.getRGB(rgbData, offset, scanlength, x, y, w, h);
    }

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit count, low bits the array type.
    private static Object readValue(InputStream stream) {
        Object ret = null;
        try {
            int header = readCountedByte(stream);
            int byteType = header >> 4;
            int typeId = header & 7;
            int count;
            if((header & 8) != 0) {
                count = readShortLE(stream);
            } else {
                count = readCountedByte(stream);
            }
            switch(typeId) {
                case 0:
                    byte[] bytes = new byte[count];
                    for(int i = 0; i < count; i++) {
                        bytes[i] = (byte)readCountedByte(stream);
                    }
                    ret = bytes;
                    break;
                case 1:
                    short[] shorts = new short[count];
                    if(byteType == 0) {
                        for(int i = 0; i < count; i++) {
                            shorts[i] = (byte)readCountedByte(stream);
                        }
                    } else {
                        for(int i = 0; i < count; i++) {
                            shorts[i] = (short)readShortLE(stream);
                        }
                    }
                    ret = shorts;
                    break;
                case 2:
                    int[] ints = new int[count];
                    if(byteType == 0) {
                        for(int i = 0; i < count; i++) {
                            ints[i] = (byte)readCountedByte(stream);
                        }
                    } else if(byteType == 1) {
                        for(int i = 0; i < count; i++) {
                            ints[i] = (short)readShortLE(stream);
                        }
                    } else {
                        for(int i = 0; i < count; i++) {
                            ints[i] = readIntLE(stream);
                        }
                    }
                    ret = ints;
                    break;
                default:
                    Object[] arr;
                    int dim = typeId & 3;
                    switch(dim) {
                        case 0:
                            // Width 2 here selects one level of nesting (for example byte[][]);
                            // any other width gives two levels, so each nested readValue call must
                            // produce an array of the matching depth or the store into arr fails
                            // and the whole value becomes null.
                            if(byteType == 2) {
                                arr = new byte[count][];
                                break;
                            }
                            arr = new byte[count][][];
                            break;
                        case 1:
                            if(byteType == 2) {
                                arr = new short[count][];
                            } else {
                                arr = new short[count][][];
                            }
                            break;
                        default:
                            if(byteType == 2) {
                                arr = new int[count][];
                            } else {
                                arr = new int[count][][];
                            }
                            break;
                    }
                    for(int i = 0; i < count; i++) {
                        arr[i] = readValue(stream);
                    }
                    ret = arr;
                    break;
            }
        } catch(Exception ignored) {
        }
        return ret;
    }

    /**
     * Counts only bytes actually delivered, so end of stream (-1) does not advance loadingIndex.
     */
    private static int readCountedByte(InputStream stream) throws IOException {
        int b = stream.read();
        if(b >= 0) {
            loadingIndex++;
        }
        return b;
    }

    private static int readShortLE(InputStream stream) throws IOException {
        int b1 = readCountedByte(stream) & 0xFF;
        int b2 = readCountedByte(stream) & 0xFF;
        return b1 | b2 << 8;
    }

    /**
     * Assembles four bytes least-significant first; the bytes 0x78 0x56 0x34 0x12 give 0x12345678.
     */
    private static int readIntLE(InputStream stream) throws IOException {
        int b1 = readCountedByte(stream) & 0xFF;
        int b2 = readCountedByte(stream) & 0xFF;
        int b3 = readCountedByte(stream) & 0xFF;
        int b4 = readCountedByte(stream) & 0xFF;
        return b1 | b2 << 8 | b3 << 16 | b4 << 24;
    }

    /**
     * Same loop as readFully, but it reads from the given stream and charges the full length to
     * loadingIndex instead of streamOffset.
     */
    private static int readFullyFrom(InputStream stream, byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        loadingIndex += length;
        return length;
    }

    /**
     * Layout: an int N, then N end offsets, then decodeTable[N] bytes of encoded text. The return
     * value is the byte size of that block: (N+1)*4 for the count and offsets, plus the text
     * length. For example, N=3 with 40 text bytes gives 16+40 = 56.
     */
    private static int readStringTable(InputStream stream) {
        try {
            loadingStep = readIntLE(stream);
            decodeTable = new int[loadingStep + 1];
            for(int i = 1; i < loadingStep + 1; i++) {
                decodeTable[i] = readIntLE(stream);
            }
            decodedBytes = new byte[decodeTable[loadingStep]];
            readFullyFrom(stream, decodedBytes, 0, decodedBytes.length);
        } catch(Exception ignored) {
        }
        return (loadingStep + 1 << 2) + decodedBytes.length;
    }

    /**
     * Discards any previous table, reads chunk id of the pack, and decodes every string into
     * labelStrings. labelStrings is assigned only after the loop, because getString returns cached
     * entries whenever labelStrings is non-null and would otherwise never decode the new data. The
     * raw offsets and bytes are dropped afterwards, so later lookups depend entirely on the cache.
     */
    private static void loadStringTable(String packPath, int id) {
        if(labelStrings != null) {
            for(int i = 0; i < loadingStep; i++) {
                labelStrings[i] = null;
            }
            labelStrings = null;
        }
        decodeTable = null;
        decodedBytes = null;
        loadingStep = 0;
        loadResource(packPath);
        seekChunk(id);
        readStringTable(resourceStream);
        releaseResources();
        String[] arr = new String[loadingStep];
        for(int i = 0; i < loadingStep; i++) {
            arr[i] = getString(i);
        }
        labelStrings = arr;
        decodeTable = null;
        decodedBytes = null;
        System.gc();
        return;
    }

    /**
     * A string spans decodeTable[index] up to decodeTable[index+1] in decodedBytes and is decoded
     * with encodingName; an empty span, a bad index or an unsupported encoding yields null.
     */
    private static String getString(int index) {
        if(labelStrings != null) {
            return labelStrings[index];
        }
        try {
            int len = decodeTable[index + 1] - decodeTable[index];
            if(len == 0) {
                return null;
            }
            return new String(decodedBytes, decodeTable[index], len, encodingName);
        } catch(Exception ignored) {
            return null;
        }
    }

    /**
     * Groups digits in threes with a separator chosen by type; some types add no separator below
     * 10000, and unknown types or values under 1000 get plain digits. The group loop builds the
     * text from right to left: 1234567 with type 0 gives "567", then ",567", then "234,567", and
     * when the last remaining group (1) is prefixed it gives "1,234,567".
     */
    private static String formatNumber(int number, int type) {
        if(number < 1000) {
            return new StringBuffer().append("").append(number).toString();
        }
        String opt = "";
        switch(type) {
            case 0:
            case 7:
            case 8:
            case 9:
                opt = ",";
                break;
            case 1:
            case 5:
                opt = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                opt = " ";
                if(number < 10000) {
                    opt = "";
                }
                break;
            case 3:
            case 12:
            case 13:
                opt = " ";
                break;
            case 11:
            case 14:
                opt = ".";
                if(number < 10000) {
                    opt = "";
                }
                break;
            default:
                return new StringBuffer().append("").append(number).toString();
        }
        String out = "";
        int r = number % 1000;
        if(r < 0) {
            r = -r;
        }
        int q = number / 1000;
        while(true) {
            while((r == 0) && (q == 0)) {
                return out;
            }
            // Inner groups are zero-padded to three digits, so for 1000005 the lowest group 5
            // becomes "005".
            if(r < 10) {
                out = new StringBuffer().append("00").append(r < 0 ? -r : r).append(out).toString();
            } else if(r < 100) {
                out = new StringBuffer().append("0").append(r < 0 ? -r : r).append(out).toString();
            } else {
                out = new StringBuffer().append(r < 0 ? -r : r).append(out).toString();
            }
            r = q % 1000;
            q /= 1000;
            if(q != 0) {
                out = new StringBuffer().append(opt).append(out).toString();
            } else if(r != 0) {
                out = new StringBuffer().append(r).append(opt).append(out).toString();
                r = 0;
            }

        }
    }

    /**
     * Replaces each %s followed by one digit with params of that digit; any other % sequence is
     * copied unchanged. For example, "Score %s0 of %s1" with {"5","9"} gives "Score 5 of 9".
     * params must have an entry for every digit that is used. Text with no % at all is returned as
     * the same object.
     */
    private static String formatMessage(String src, String[] params) {
        int prev = 0;
        String out = "";
        int pos = 0;
        if((pos = src.indexOf('%')) < 0) {
            return src;
        }
        do {
            // When no further % is found, or it is the final character, the rest of the text from
            // prev is appended and the loop ends.
            if((pos = src.indexOf('%', pos)) < 0 || pos == src.length() - 1) {
                out = new StringBuffer().append(out).append(src.substring(prev)).toString();
                pos = -1;
            } else {
                char c = src.charAt(pos + 1);
                if(c != 's') {
                    pos++;
                } else {
                    int index = -1;
                    if(pos + 2 < src.length()) {
                        index = src.charAt(pos + 2) - '0';
                    }
                    if(index >= 0 && index <= 9) {
                        out = new StringBuffer().append(out).append(src.substring(prev, pos)).toString();
                        out = new StringBuffer().append(out).append(params[index]).toString();
                        // Jumps past the three-character marker; prev marks where literal text
                        // resumes.
                        pos += 3;
                        prev = pos;
                    } else {
                        pos++;
                    }
                }
            }
        } while(pos >= 0);
        return out;
    }

    private static void closeStore() {
        if(recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch(RecordStoreException ignored) {
        }
        recordStore = null;
    }

    /**
     * Creates the store if it does not exist, so reading a store that has never been written
     * yields an empty store rather than an exception.
     */
    private static void openStore(String storeName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(storeName, true);
        return;
    }

    /**
     * The store holds a single record with id 1; null is returned when the store is empty or
     * access fails, and the store is closed on every path.
     */
    private static byte[] readRecord(String storeName) {
        byte[] data = null;
        try {
            openStore(storeName);
            if(recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch(RecordStoreException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("ERROR! Failed reading from RMS: ").append(e);
            data = null;
        }
        closeStore();
        return data;
    }

    /**
     * Overwrites record 1 when the store already has records, otherwise adds it as the first one;
     * failures are ignored and the store is always closed.
     */
    private static void writeRecord(String storeName, byte[] data) {
        byte[] md = data;
        int recordLen = md.length;
        int offset = 0;
	    String s = storeName;
        byte[] rawData = md;
        try {
            openStore(s);
            if(recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, rawData, offset, recordLen);
            } else {
                recordStore.addRecord(rawData, offset, recordLen);
            }
        } catch(RecordStoreException ignored) {
        }
        closeStore();
        return;
    }

    /**
     * Rebuilds the pattern only when the value changes or the array has not been allocated yet;
     * fillPatternRect relies on this having been called at least once.
     */
    public static void setFillValue(int value) {
        if(value == fillValue && fillPattern != null) {
            return;
        }
        fillValue = value;
        if(fillPattern == null) {
            fillPattern = new int[256];
        }
        int i = 256;
        while(true) {
            if(i <= 0) {break;}
            i--;
            fillPattern[i] = value;
        }
    }

    /**
     * Intersects the rectangle with the current clip, sets the clip to that intersection, and
     * restores the original clip afterwards. An area smaller than 256 pixels fits inside the
     * pattern array and is drawn in one call with stride w; for example, 10x20 is 200 pixels and
     * takes one call, while 40x20 takes 3x2 = 6 tiles whose overhang the temporary clip cuts off.
     */
    public static void fillPatternRect(Graphics graphics, int x, int y, int width, int height) {
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        int sx = x > cx ? x : cx;
        int sy = y > cy ? y : cy;
        int ex = x + width;
        if(ex >= (cx + cw)) {
            ex = cx + cw;
        }
        int ey = y + height;
        if(ey >= (cy + ch)) {
            ey = cy + ch;
        }
        int w = ex - sx;
        int h = ey - sy;
        // An empty or fully clipped rectangle returns before the clip is changed.
        if(w <= 0 || h <= 0) {
            return;
        }
        setClipRect(graphics, sx, sy, w, h);
        if(w * h < 256) {
            drawSprite(graphics, fillPattern, 0, w, sx, sy, w, h, true);
        } else {
            // cover larger areas with 16x16 tiles of the 256-entry pattern
            int endx = sx + w;
            int endy = sy + h;
            int tx = sx;
            while(tx < endx) {
                int ty = sy;
                while(ty < endy) {
                    drawSprite(graphics, fillPattern, 0, 16, tx, ty, 16, 16, true);
                    ty += 16;
                }
                tx += 16;
            }
        }
        setClipRect(graphics, cx, cy, cw, ch);
        return;
    }

    /**
     * Splits col into its top-byte alpha and its 24-bit RGB, so 0x80FF0000 gives alpha 128 and
     * colour 0xFF0000, and passes the same alpha for both ends of each of the four edges.
     */
    static void drawFrame(Graphics graphics, int x, int y, int w, int h, int col) {
	    int alpha = col >>> 24;
        int color = col & 16777215;
        drawGradientLine(graphics, x + 1, y, x + w, y, color, alpha, alpha);
        drawGradientLine(graphics, x, y, x, y + h, color, alpha, alpha);
        drawGradientLine(graphics, x + w, y + h, x + w, y, color, alpha, alpha);
        drawGradientLine(graphics, x + w + 1, y + h, x, y + h, color, alpha, alpha);
    }

    // Adds the channels of pixels into maskData, saturating each channel.
    private static final void blendAdd(int[] pixels, int startX, int xStep, int stride, int[] maskData, int startY, int yStep, int endY, int maskWidth, int maskStride) {
        int out = 0;
        for(int y = startY; y != endY; y += yStep) {
            int tx = startX + xStep;
            for(int x = maskWidth; x >= 0; x--) {
                int src = pixels[tx];
                int dest = maskData[out];
                int r1 = (src & 16711680) + (dest & 16711680);
                if(r1 > 16711680) {
                    r1 = 16711680;
                }

                int g1 = (src & 65280) + (dest & 65280);
                if(g1 > 65280) {
                    g1 = 65280;
                }

                int b1 = (src & 255) + (dest & 255);
                if(b1 > 255) {
                    b1 = 255;
                }

                maskData[out] = 0xff000000 | r1 | g1 | b1;
                tx += maskStride;
                out++;
            }
            startX += stride;
        }
    }

    // Brightens maskData by the channels of pixels: d + (s * d >> 6), saturating each channel.
    private static final void blendMultiply(int[] pixels, int startX, int xStep, int stride, int[] maskData, int startY, int yStep, int endY, int maskWidth, int maskStride) {
        int out = 0;
        for(int y = startY; y != endY; y += yStep) {
            int tx = startX + xStep;
            for(int x = maskWidth; x >= 0; x--) {
                int src1 = pixels[tx];
                int src2 = maskData[out];
                int r = src1 >> 16 & 255;
                int g = src1 >> 8 & 255;
                int b = src1 & 255;
                int r2 = src2 >> 16 & 255;
                int g2 = src2 >> 8 & 255;
                int b2 = src2 & 255;
                int r3 = r * r2 >> 6;
                r3 += r2;
                if(r3 > 255) {
                    r3 = 255;
                }

                int g3 = g * g2 >> 6;
                g3 += g2;
                if(g3 > 255) {
                    g3 = 255;
                }

                int b3 = b * b2 >> 6;
                b3 += b2;
                if(b3 > 255) {
                    b3 = 255;
                }

                maskData[out] = 0xff000000 | r3 << 16 | g3 << 8 | b3;
                tx += maskStride;
                out++;
            }
            startX += stride;
        }
    }

    /**
     * Keeps the alpha and red bytes and copies red into green and blue, giving a grey of the red
     * level: 0xFF804020 becomes 0xFF808080.
     */
    static final int copyRedToGreenBlue(int value) {
        int r = value >> 16 & 255;
        r &= 255;
        return value & -65536 | r << 8 | r;
    }

    private static final void drawSpriteSimple(Graphics graphics, int[] data, int offset, int spriteWidth, int x, int y, int w, int h, boolean pma) {
        drawSprite(graphics, data, 0, spriteWidth, x, y, w, h, pma);
    }

    /**
     * Writes fixed default values into the row of configTable chosen by section; rows not listed
     * are left untouched. The row must already exist and be long enough, since row 9 is filled up
     * to index 14.
     */
    private static void initConfig(int section) {
        switch(section) {
            case 0:
                configTable[0][4] = 250;
                break;
            case 1:
                configTable[1][3] = 250;
                break;
            case 7:
                configTable[7][1] = -1;
                configTable[7][0] = -1;
                configTable[7][2] = 0;
                break;
            case 8:
                configTable[8][1] = 0;
                configTable[8][2] = 40;
                configTable[8][3] = 16777215;
                configTable[8][4] = 0;
                configTable[8][5] = 8;
                configTable[8][0] = -1;
                break;
            case 9:
                configTable[9][0] = 172;
                configTable[9][1] = 104;
                configTable[9][2] = 2;
                configTable[9][3] = 0;
                configTable[9][4] = 0;
                configTable[9][5] = 0;
                configTable[9][6] = 256;
                configTable[9][7] = 512;
                configTable[9][8] = 4;
                configTable[9][9] = 4;
                configTable[9][10] = 16;
                configTable[9][11] = 112;
                configTable[9][12] = 64;
                configTable[9][13] = 72;
                configTable[9][14] = 3;
                break;
            case 10:
                configTable[10][1] = 255;
                configTable[10][0] = -1;
                break;
            case 11:
                configTable[11][1] = 100;
                configTable[11][2] = -1;
                configTable[11][0] = -1;
                break;
            default:
                break;
        }
        return;
    }
/*
 * Holds static visual-effect state on a Canvas and applies it to ARGB pixel arrays. animFrame3 is
 * a bitmask where bit n switches effect n on, and configTable keeps one parameter row per effect.
 * enableEffect and disableEffect toggle those bits, updateEffects advances the two fades (rows 0
 * and 1) by a time step, and applyEffects runs the first enabled pixel effect in a fixed order:
 * scale, fixed alpha, grayscale, highlight band, then blend. Each result's size and alpha use are
 * reported through lastWidth, lastHeight and isReady. Every call overwrites these, so callers must
 * read them right after the call. drawGradientLine draws a two-pixel anti-aliased line whose alpha
 * fades along its length.
 */

  /**
   * When false, enableEffect drops the fade and blend bits at once. When true, updateEffects
   * redirects both graphics fields to backGraphics2 and transformPixels reads its background from
   * bannerImage.
   */
  /**
   * Bit n set means effect n is on. Bits 0 to 4 are also mirrored into dirtyMask, which keeps
   * needsRedraw true while any of them is on.
   */
  /**
   * Row 0 holds target [1], current [2], phase [3] and rate [4]. Row 1 uses the same layout
   * shifted one column left, plus a countdown in [5]. Phase 0 is rising, 1 reached, 2 falling and
   * 3 done.
   */
  /**
   * Output of applyEffects and transformPixels: whether the returned buffer carries its own alpha,
   * and its width and height after any rotation.
   */
  static boolean isReady;
  static int lastWidth;
  static int lastHeight;

  private static void requestRedraw() {
    bufferedFlag = 1;
  }
  
  /**
   * Either an explicit request or any enabled effect in bits 0 to 4 keeps the screen marked dirty.
   */
  private static boolean needsRedraw(){
	  if(bufferedFlag != 0 || dirtyMask != 0)
	  return true;
	  else
	  return false;
	  }
  
  /**
   * 639 is 0x27F, which covers bits 0 to 6 and 9. With the cache off, switching on any of these
   * clears all of them, including the one just set. For example, enableEffect(5) leaves animFrame3
   * unchanged. Bits 7, 8, 10 and 11 are unaffected.
   */
  static final void enableEffect(int effect) {
    int unused = 0;
    animFrame3 |= 1 << effect;
    if (!cacheEnabled && (1 << effect & 639) != 0)
      animFrame3 &= ~0x27F; 
    if ((1 << effect & 31) != 0)
      dirtyMask |= 1 << effect; 
  }

  /**
   * Any effect other than 0 is cleared at once, and so is effect 0 once its fade is done (phase
   * 3). Otherwise effect 0 stays on and only moves to phase 2. updateEffects then fades it to zero
   * and calls back here with phase 3, which takes the clearing path.
   */
  private static void disableEffect(int effect) {
    int unused = 0;
    if (effect != 0 || configTable[0][3] == 3) {
      // XOR with all ones is the bitwise complement, so only this effect's bit is cleared.
      animFrame3 &= (1 << effect ^ 0xFFFFFFFF);
      if ((1 << effect & 31) != 0)
        dirtyMask &= (1 << effect ^ 0xFFFFFFFF); 
      return;
    } 
    if (configTable[0][3] < 2)
      configTable[0][3] = 2; 
  }
  
  static final boolean isEffectEnabled(int effect) {
    if ((animFrame3 & 1 << effect) != 0)
      return true; 
    return false;
  }
  
  /**
   * 0xDE0 is bits 5, 6, 7, 8, 10 and 11, the pixel effects tested by applyEffects. The fades and
   * bit 9 are left out.
   */
  static final int getEffectBits() {
    return animFrame3 & 0xDE0;
  }
  
  static final void clearEffects() {
    // 0xFFFFF21F is the complement of 0xDE0, so this clears exactly the bits getEffectBits
    // reports.
    animFrame3 &= 0xFFFFF21F;
  }
  
  static final void setEffectParam(int row, int col, int value) {
    configTable[row][col] = value;
  }
  
  static final int getEffectValue(int param, int bit) {
    return configTable[param][1];
  }
  
  /**
   * The change per call is rate times step. For example, row 0 at 200 with target 255 and rate 10,
   * given step 3, becomes 230. The next call computes 260, which is clamped to 255 and moves the
   * phase to 1.
   */
  private static void updateEffects(int step) {
    if (isEffectEnabled(0)) {
      int value = configTable[0][2];
      if (configTable[0][3] == 0) {
        if (value < configTable[0][1]) {
          int next;
          if ((next = value + configTable[0][4] * step) >= configTable[0][1]) {
            next = configTable[0][1];
            configTable[0][3] = 1;
          } 
          configTable[0][2] = next;
        } 
      } else if (configTable[0][3] == 2 && value > 0) {
        int next;
        // For example, value 20 with rate 10 and step 3 gives -10. It is clamped to 0, and the
        // phase is set to 3 before disableEffect(0) so that call actually clears the bit.
        if ((next = value - configTable[0][4] * step) <= 0) {
          next = 0;
          configTable[0][3] = 3;
          disableEffect(0);
        } 
        configTable[0][2] = next;
      } 
    } 
    if (isEffectEnabled(1)) {
      // A positive countdown ticks down one per call. A negative one never changes but still
      // requests a redraw on every call.
      if (configTable[1][5] != 0) {
        if (configTable[1][5] > 0)
          configTable[1][5]--; 
        bufferedFlag = 1;
      } 
      int value = configTable[1][1];
      if (configTable[1][2] == 0) {
        if (value < configTable[1][0]) {
          int next;
          if ((next = value + configTable[1][3] * step) >= configTable[1][0]) {
            next = configTable[1][0];
            configTable[1][2] = 1;
            // Effect 1 switches itself off as soon as it reaches its target, unlike effect 0,
            // which stays on at phase 1.
            disableEffect(1);
          } 
          configTable[1][1] = next;
        } 
      } else if (configTable[1][2] == 2 && value > 0) {
        int next;
        if ((next = value - configTable[1][3] * step) <= 0) {
          next = 0;
          configTable[1][2] = 3;
          disableEffect(1);
        } 
        configTable[1][1] = next;
      } 
    } 
    if (needsRedraw() && 
      cacheEnabled)
      screenGraphics = backGfx = backGraphics2;
    elapsed += step;
  }

  // Returns the explicit setting (1 = off, 2 = on) or the default for any other value.
  private static final boolean resolveTriState(boolean paramBoolean, int paramInt)
  {
    if (paramInt == 1) {
      return false;
    }
    if (paramInt == 2) {
      return true;
    }
    return paramBoolean;
  }
  
  static final int[] renderImage(Graphics gfx, Image image, int loc_x, int loc_y,
          int width, int height, int flags, boolean isSprite,
          boolean hardTransparentEnabled)
  {
	// The buffer is filled with scanlength width, so row r of the image starts at index r * width.
	int[] pixels = AnimationData.allocPixels( (int[])null );
	getImageRGB(image, pixels, 0, width, 0, 0, width, height);
	return applyEffects(gfx, pixels, loc_x, loc_y, width, height,
			flags, isSprite, hardTransparentEnabled);
  }
  
  static final int[] applyEffects(Graphics graphics, int[] pixels,
          int loc_x, int loc_y, int width, int height, int flags,
          boolean isSprite, boolean hardTransparentEnabled) {
    isReady = isSprite;
    lastWidth = width;
    lastHeight = height;
    // Orientation is applied only for bits 7, 8, 10 and 11. Flag 0x4 swaps width and height so the
    // loops below index the rotated buffer.
    if ((animFrame3 & 0xD80) != 0) {
      if ((flags & 0x4) != 0) {
        lastWidth = height;
        lastHeight = width;
        width = lastWidth;
        height = lastHeight;
      } 
      pixels = AnimationData.orientPixels(pixels, width, height, flags);
    } 
    // temp1 is the destination for every effect below. Its length also limits how many scaled rows
    // the scale path can build before it must draw them.
    int[] temp1 = AnimationData.resizePixels(pixels, width, height); // temp1 is dstPixels
    // scaled drawing, done in chunks of rows that fit into temp1
    if ((animFrame3 & 0x800) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[11][0]);
      // At 100 percent with no alpha override, the source pixels are returned unchanged and
      // nothing is drawn.
      if (configTable[11][1] == 100 && 
        configTable[11][2] == -1)
        return pixels; 
      int percent = configTable[11][1];
      int alpha = configTable[11][2];
      boolean processAlpha = isSprite;
      int length = pixels.length;
      int pos = 0;
      // For example, width 40 at 50 percent gives 40*50/100+1 = 21. The +1 keeps at least one
      // column even at very small percentages.
      int scaledWidth = width * percent / 100 + 1;
      int scaledHeight = height * percent / 100 + 1;
      int chunkRows;
      // For example, a 1024-entry temp1 with scaledWidth 21 holds 48 rows per chunk.
      int rowsLeft = chunkRows = temp1.length / scaledWidth;
      int drawY = loc_y;
      // The steps are in 8-bit fixed point, and srcX >> 8 and srcY >> 8 recover the source column
      // and row.
      int stepX = scaleValue(width << 8, scaledWidth << 8);
      int stepY = scaleValue(height << 8, scaledHeight << 8);
      if (alpha < 0) {
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            // Samples that fall past the end of the source are filled with fully transparent 0.
            if ((src = rowStart + (srcX >> 8)) < length) {
              temp1[pos++] = pixels[src];
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          // When a chunk of rows is full, it is drawn, drawY moves down by that many rows, and
          // filling restarts at the front of temp1.
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,processAlpha);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } else if (!useAlpha && !processAlpha) {
        // A negative alpha keeps source alpha. Otherwise, non-sprites get a fixed alpha level in
        // place of their own, for example alpha 128 with pixel 0xFF336699 gives 0x80336699.
        processAlpha = true;
        int alphaBits = alpha << 24;
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            if ((src = rowStart + (srcX >> 8)) < length) {
              temp1[pos++] = alphaBits | pixels[src] & 0xFFFFFF;
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,true);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } else if (!useAlpha && processAlpha) {
        processAlpha = true;
        int alphaBits = alpha << 24;
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            if ((src = rowStart + (srcX >> 8)) < length) {
              int rgb;
              // magenta is the transparent key color
              if ((rgb = pixels[src] & 0xFFFFFF) != 16711935) {
                temp1[pos++] = alphaBits | rgb;
              } else {
                temp1[pos++] = 0;
              } 
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,true);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } else {
        processAlpha = true;
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            if ((src = rowStart + (srcX >> 8)) < length) {
              // Source alpha is scaled by alpha/256. For example, 255 with alpha 128 gives
              // 255*128>>8 = 127.
              int newAlpha = ((pixels[src] >>> 24) * alpha >> 8 & 0xFF) << 24;
              temp1[pos++] = newAlpha | pixels[src] & 0xFFFFFF;
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,true);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } 
      // Draws the last, partial chunk, which holds chunkRows - rowsLeft rows.
      if (rowsLeft != chunkRows)
        drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
        scaledWidth,chunkRows - rowsLeft,processAlpha);  
      // null means the image has already been drawn here.
      return null;
    } 
    // fixed alpha level
    if ((animFrame3 & 0x400) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[10][0]);
      int alpha = configTable[10][1];
      int count = width * height;
      // For example, 300 clamps to 255 and -5 clamps to 0.
      int level = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 0xFF;
      if (useAlpha) {
        while (count > 0) {
          count--;
          int newAlpha = ((pixels[count] >>> 24) * level >> 8 & 0xFF) << 24;
          temp1[count] = pixels[count] & 0xFFFFFF | newAlpha;
        }  
      } else if (isSprite) {
        int alphaBits = level << 24;
        while (count > 0) {
          count--;
          if ((pixels[count] & 0xFFFFFF) != 16711935) {
            temp1[count] = pixels[count] & 0xFFFFFF | alphaBits;
            continue;
          } 
          temp1[count] = 0;
        }  
      } else {
        int alphaBits = level << 24;
        while (count > 0) {
          count--;
          temp1[count] = pixels[count] & 0xFFFFFF | alphaBits;
        } 
      } 
      // The returned buffer now carries its own alpha, whichever branch ran.
      isReady = true;
      return temp1;
    } 
    // grayscale, using the red channel as the gray level
    if ((animFrame3 & 0x80) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[7][0]);
      int amount = configTable[7][2];
      int alpha = configTable[7][1];
      int[] result = temp1;
      int index = width * height;
      if (alpha < 0) {
        if (amount <= 0) {
          while (index != 0) {
            index--;
            int pixel;
            int gray = (pixel = pixels[index]) >> 16 & 0xFF;
            // Keeps the alpha and red bytes and copies red into green and blue.
            result[index] = pixel & ~0xFFFF | gray << 8 | gray;
          } 
        } else if (amount < 255) {
          while (index != 0) {
            index--;
            int pixel;
            int gray = (pixel = pixels[index]) >> 16 & 0xFF;
            result[index] = pixel & ~0xFFFF;
            // Pulls green and blue toward the original by amount/256. For example, red 200, green
            // 100 and amount 128 give green 200 + ((100-200)*128>>8) = 150.
            result[index] |= (gray + (((pixel >> 8 & 0xFF) - gray) * amount >> 8) & 0xFF) << 8;
            result[index] |= gray + (((pixel & 0xFF) - gray) * amount >> 8) & 0xFF;
          } 
        } else {
          // At amount 255 or more the source is returned untouched, and isReady keeps the sprite
          // flag set at the top.
          result = pixels;
        } 
      } else {
        isReady = true;
        if (useAlpha) {
          while (index != 0) {
            index--;
            int gray = pixels[index] >> 16 & 0xFF;
            result[index] = ((pixels[index] >>> 24) * alpha >> 8 & 0xFF) << 24 | gray << 16 | gray << 8 | gray;
          } 
        } else if (isSprite) {
          int alphaBits = alpha << 24;
          while (index != 0) {
            index--;
            int pixel;
            if (((pixel = pixels[index]) & 0xFF00FF) != 16711935) {
              int gray = pixel >> 16 & 0xFF;
              result[index] = alphaBits | gray << 16 | gray << 8 | gray;
              continue;
            } 
            result[index] = 0;
          } 
        } else {
          int alphaBits = alpha << 24;
          while (index != 0) {
            index--;
            int gray = pixels[index] >> 16 & 0xFF;
            result[index] = alphaBits | gray << 16 | gray << 8 | gray;
          } 
        } 
      } 
      return result;
    } 
    // highlight band drawn over the image
    if ((animFrame3 & 0x100) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[8][0]);
      int bandStart = configTable[8][1];
      int bandWidth = configTable[8][2];
      int color = configTable[8][3] & 0xFFFFFF;
      int shift = configTable[8][5];
      int maxLevel = (1 << shift) - 1;
      int index = 0;
      if (configTable[8][4] != 0)
        bandStart = (bandStart - loc_x) - (bandWidth >> 1); 
      // The image itself is drawn first. The returned buffer is only the colored overlay, whose
      // alpha follows the band.
      drawSprite(graphics,pixels,0,width,loc_x,loc_y,width,height,true);
      if (!useAlpha) {
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int level = 0;
            if (col > bandStart && col < bandStart + bandWidth && (pixels[index] & ~0xFFFFFF) != 0) {
              int distance = col - (bandStart + (bandWidth >> 1));
              // bandWidth must be at least 2 because its half is the divisor. For example, shift 8
              // gives maxLevel 255. bandWidth 20 and distance 5 give 255 - 1279/10 = 128 at that
              // column.
              level = maxLevel - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
            } 
            temp1[index] = (level & 0xFF) << 24 | color;
            index++;
          } 
        } 
      } else {
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int level = 0;
            if (col > bandStart && col < bandStart + bandWidth && (pixels[index] & ~0xFFFFFF) != 0) {
              int distance = col - (bandStart + (bandWidth >> 1));
              // Same falloff without the -1, so distance 5 gives 127. It is then scaled by each
              // pixel's own alpha. Only pixels with nonzero alpha get any level.
              level = maxLevel - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
            } 
            temp1[index] = ((pixels[index] >>> 24) * level >> 8 & 0xFF) << 24 | color;
            index++;
          } 
        } 
      } 
      isReady = true;
      return temp1;
    } 
    // Bits 5 and 6 both go to transformPixels, and each bit selects its own blend pass.
    if ((animFrame3 & 0x20) != 0) {
      return transformPixels(graphics,pixels,temp1,loc_x,loc_y,width,height,flags,
      (animFrame3 & 0x20) != 0,
      (animFrame3 & 0x40) != 0, true);
    } 
    if ((animFrame3 & 0x40) != 0) {
      return transformPixels(graphics,pixels,temp1,loc_x,loc_y,width,height,flags,
      (animFrame3 & 0x20) != 0,
      (animFrame3 & 0x40) != 0, true);
    } 
    // null here means no pixel effect bit was set.
    return null;
  }
  
  /**
   * Clips the image rectangle to the graphics clip and loads the background under it into temp1.
   * It then blends the oriented source pixels into it with blendAdd and/or blendMultiply. The
   * source is returned unchanged when nothing is visible.
   */
  private static int[] transformPixels(Graphics graphics, int[] pixels, int[] temp1,
          int loc_x, int loc_y, int width, int height, int flags,
          boolean additive, boolean simulated, boolean isSprite)
  {
    int offsetX = 0;
    int offsetY = 0;
    int outWidth = width;
    int outHeight = height;
    int dstX = graphics.getClipX();
    int dstY = graphics.getClipY();
    int dstWidth = graphics.getClipWidth();
    int dstHeight = graphics.getClipHeight();
    if ((flags & 0x4) != 0) {
      outWidth = outHeight;
      outHeight = width;
    } 
    int visibleWidth = outWidth;
    int visibleHeight = outHeight;
    if (loc_y + visibleHeight > dstHeight + dstY)
      visibleHeight = dstHeight + dstY - loc_y; 
    if (loc_x + visibleWidth > dstWidth + dstX)
      visibleWidth = dstWidth + dstX - loc_x; 
    // For example, clip x 0 with loc_x -5 and outWidth 30 gives offsetX 5 and visibleWidth 25.
    // Reading then starts at screen column 0.
    if (loc_x < dstX) {
      offsetX = dstX - loc_x;
      visibleWidth = outWidth - offsetX;
      loc_x = 0;
    } 
    if (loc_y < dstY) {
      offsetY = dstY - loc_y;
      visibleHeight = outHeight - offsetY;
      loc_y = 0;
    } 
    if (outWidth <= 0 || visibleWidth <= 0)
      return pixels; 
    if (outHeight <= 0 || visibleHeight <= 0)
      return pixels; 
    // The background is read packed at stride visibleWidth. The loop below spreads it to stride
    // outWidth, last row first, because each destination offset is at or beyond its source and a
    // forward order would overwrite rows not yet moved.
    if (cacheEnabled)
      getImageRGB(bannerImage, temp1, 0, visibleWidth, loc_x, loc_y, visibleWidth, visibleHeight); 
    // spread the clipped background rows out to the full row width
    if (visibleWidth != outWidth || visibleHeight != outHeight)
      for (int row = visibleHeight - 1; row >= 0; row--)
        System.arraycopy(temp1, row * visibleWidth, temp1, offsetX + (row + offsetY) * outWidth, visibleWidth);  
    // With 0x4 set, the source is walked by column: stepX jumps a whole source row of outHeight.
    // Flag 0x1 reverses the row order, and 0x2 starts from the first column in place of the last.
    if ((flags & 0x4) != 0) {
      int startY = 0;
      int endY = outHeight;
      int stepY = 1;
      if ((flags & 0x1) != 0) {
        startY = outHeight - 1;
        endY = -1;
        stepY = -1;
      } 
      int startX = outWidth - 1;
      int stepX = -outHeight;
      int srcOffset = (outWidth - 1) * outHeight;
      if ((flags & 0x2) != 0) {
        stepX = outHeight;
        srcOffset = 0;
      } 
      if (additive)
        blendAdd(pixels, startY, srcOffset, stepY, temp1, startY, stepY, endY, startX, stepX); 
      if (simulated)
        blendMultiply(pixels, startY, srcOffset, stepY, temp1, startY, stepY, endY, startX, stepX); 
    } else {
      int startY = 0;
      int endY = outHeight;
      int stepY = 1;
      if ((flags & 0x2) != 0) {
        startY = outHeight - 1;
        endY = -1;
        stepY = -1;
      } 
      int startX = outWidth - 1;
      int stepX = 1;
      int srcOffset = 0;
      if ((flags & 0x1) != 0) {
        stepX = -1;
        srcOffset = outWidth - 1;
      } 
      // Source rows are width entries apart. These offsets turn the row counters into indexes into
      // pixels.
      int rowStep = stepY * width;
      int rowOffset = startY * width;
      if (additive)
        blendAdd(pixels, rowOffset, srcOffset, rowStep, temp1, startY, stepY, endY, startX, stepX); 
      if (simulated)
        blendMultiply(pixels, rowOffset, srcOffset, rowStep, temp1, startY, stepY, endY, startX, stepX); 
    } 
    lastWidth = outWidth;
    lastHeight = outHeight;
    // transformPixels always ends with isReady false, and lastWidth and lastHeight hold the
    // oriented size.
    isReady = false;
    return temp1;
  }
  
  // Anti-aliased line with the alpha fading from startAlpha to endAlpha.
  private static void drawGradientLine(Graphics graphics, int x1, int y1,
          int x2, int y2, int color, int startAlpha, int endAlpha) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    // An x-major line steps one column at a time and spreads coverage over two rows. Otherwise it
    // steps by row and spreads over two columns.
    if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
      // Endpoints and alphas are swapped together, so the loop always runs with increasing x and
      // the fade keeps its direction.
      if (x2 < x1) {
        int swap = x1;
        x1 = x2;
        x2 = swap;
        swap = y1;
        y1 = y2;
        y2 = swap;
        swap = startAlpha;
        startAlpha = endAlpha;
        endAlpha = swap;
      } 
      int lenX = x2 - x1;
      int lenY = y2 - y1;
      int slope = 0;
      if (lenX != 0)
        slope = (lenY << 16) / lenX; 
      // Sampling starts one step past the first endpoint, and the loop stops before x2.
      int y = (y1 << 16) + slope;
      int alphaStep = 0;
      if (lenX != 0)
        alphaStep = ((endAlpha - startAlpha) << 16) / lenX; 
      int[] temp2 = AnimationData.allocPixels( (int[])null);
      int alpha = startAlpha << 16;
      for (int x = x1; x < x2; x++) {
        int row = y >> 16;
        int frac = y & 0xFFFF;
        // The top byte is alpha times coverage divided by 256. For example, alpha 255 with frac 0
        // gives 255*255>>8 = 254 on the upper row and 0 on the lower.
        temp2[0] = ((65535 - frac) >> 8) * alpha & ~0xFFFFFF | color;
        temp2[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
        // Draws a column of 2 pixels at (x, row) and (x, row+1).
        drawSprite(graphics, temp2, 0, 1, x, row, 1, 2, true);
        y += slope;
        alpha += alphaStep;
      } 
      return;
    } 
    if (y2 < y1) {
      int swap = x1;
      x1 = x2;
      x2 = swap;
      swap = y1;
      y1 = y2;
      y2 = swap;
      swap = startAlpha;
      startAlpha = endAlpha;
      endAlpha = swap;
    } 
    int lenX = x2 - x1;
    int lenY = y2 - y1;
    int slope = 0;
    if (lenY != 0)
      slope = (lenX << 16) / lenY; 
    int x = (x1 << 16) + slope;
    int alphaStep = 0;
    if (lenY != 0)
      alphaStep = ((endAlpha - startAlpha) << 16) / lenY; 
    int alpha = startAlpha << 16;
    // The y-major path writes into AnimationData.lineBuffer, where the x-major path gets its buffer from
    // allocPixels.
    int[] temp2 = AnimationData.lineBuffer;
    for (int y = y1; y < y2; y++) {
      int col = x >> 16;
      int frac = x & 0xFFFF;
      temp2[0] = ((65535 - frac) >> 8) * alpha & ~0xFFFFFF | color;
      temp2[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
      // Draws a row of 2 pixels at (col, y) and (col+1, y), each weighted by its horizontal
      // coverage.
      drawSprite(graphics, temp2, 0, 2, col, y, 2, 1, true);
      x += slope;
      alpha += alphaStep;
    } 
  }
}
