/*
 * Runs the game's screens as a state machine keyed on gameState. handleMessage is given a message
 * id and runs the branch for the current state, either inline or by handing the id to a per-state
 * helper method. All branches share the class's static fields: menus use cursor, cursorY and
 * itemCodes; dialog answers come back through needsRestart, dialogId and dialogTick; and the
 * loading screen, state 5, reads nextState2 and loadingStyle to decide how it looks and where it
 * goes next. Most screens draw in two layers: a static layer rendered into the 128x160 backBuffer
 * when bit 1 of dirtyFlags is set, and per-frame overlays drawn on screenGraphics after that
 * buffer is copied to the screen.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas subclass that is also Runnable. Nearly all of its state is static, so every state branch
 * reads and writes the same shared fields, and a value left by one state is still there when the
 * next state is entered.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Selects which branch of handleMessage runs. Values from 1 to 41 are tested. A value with no
     * branch reaches the end of the method and nothing visible happens.
     */
    public static int gameState;
    private static boolean loaded;
    private static boolean loadingDone;
    public static int playPhase;
    public static boolean dirty;
    public static int frameTick;
    /**
     * Compared against 2000 by state 2, and against 3000 and 6000 by state 3, to decide when those
     * screens move on or change their text.
     */
    private static int elapsedTicks;
    /**
     * Menu selection counter shared by the list screens. -1 means idle and lets prepareTurn run. A
     * confirm key sets it to 0, which acts on the highlighted item on that same tick and then puts
     * it back to -1.
     */
    public static int cursorY;
    public static int pageIndex;
    private static long frameTime;
    public static int animFrame;
    public static int boostFlag;
    public static int comboCount;
    public static int bonusValue;
    public static int achievementCount;
    public static int cardCount;
    public static int roundCount;
    public static int scoreValue;
    private static boolean confirmed;
    public static boolean altLayout;
    public static boolean confirmPending;
    public static boolean hasSaveData;
    private static boolean showingIntro;
    /**
     * Chooses how the loading screen in state 5 looks and how long its bar takes. Style 0 shows
     * the splash image, style 1 shows widgets[3] unfilled, and other values clear to black first.
     * State 5 sets it to 4 when it is left.
     */
    public static int loadingStyle;
    /**
     * Target state to enter after a loading pass or a delayed transition. It is set to -1 once
     * state 5 has used it.
     */
    public static int nextState2;
    /**
     * Progress of the state 5 loading bar, measured against animLimit. The bar width is 60 *
     * animCounter / animLimit, capped at 60 pixels.
     */
    public static int animCounter;
    public static int animLimit;
    private static boolean redrawPending;
    public static boolean actionConfirmed;
    private static boolean inputLocked;
    static int[] layoutData;
    static String aboutText;
    public static int menuCursor;
    public static int lastKey;
    public static boolean hasRequirement;
    private static int[] cellFlags;
    public static int[] colorTable;
    /**
     * Item ids for the rows of the current menu, indexed by cursor. Only the low 28 bits are
     * compared, via the mask 0xfffffff.
     */
    public static int[] itemCodes;
    public static int cursor;
    public static int scrollPos;
    public static int cursorIndex2;
    public static int cursorSide;
    /**
     * Set to 1, 2 or 4 next to dialogs and delayed transitions. It is written here but never read
     * inside handleMessage.
     */
    public static int exitCode;
    private static int tutorialStep;
    private static int levelIndex;
    public static String[] labels;
    public static final int[] bonusTable;
    private static int[] menuRowsA;
    private static int[] menuRowsB;
    private static int[] menuRowsC;
    private static int[] menuRowsD;
    private static int[] menuRowsE;
    public static final int[] labelIdsAlt;
    public static boolean isDemo;
    public static boolean needsRestart;
    public static int dialogType;
    public static int dialogId;
    private static String dialogTitle;
    public static int dialogTick;
    public static int dialogStartTime;
    private static boolean hasSavedSettings;
    private static boolean vibrateFlag;
    public static final int[] slotOffsets;
    /**
     * Bit 1 asks for the static layer to be rebuilt into the back buffer. Bit 2 is set when state
     * 19 builds its closing dialog, and state 7 checks it to redraw widgets[3] while isDemo is
     * set.
     */
    public static int dirtyFlags;
    public static int cursorPos;
    public static boolean fullRedraw;
    /**
     * Off-screen image of fixed size 128x160, created when state 2 gets message 3. Screens copy it
     * to the screen each paint and draw their moving parts on top.
     */
    protected static Image backBuffer;
    protected static Graphics backBufferGraphics;
    /**
     * Key sequences checked one key at a time by the main menu, state 7. cheatIndexA and
     * cheatIndexB hold how far each sequence has been matched.
     */
    public static final int[] cheatSeqA;
    public static final int[] cheatSeqB;
    public static int cheatIndexA;
    public static int cheatIndexB;
    public static boolean sequenceDone;
    private static boolean hasAllSprites;
    private static int nameIndex;
    private static int textY;
    private static int scrollOffset;
    private static boolean scrollDirty;
    private static AudioClip music;
    private static int languageIndex;
    public static String basePath;
    private static boolean pausedByHide;
    public static Image[] images;
    public static ScreenMetrics[] widgets;
    public static SpriteLayer[] frames;
    public static String currentText;
    public static String buttonText;
    public static int moveCount;
    public static long elapsedMillis2;
    /**
     * Line layout returned by widgets[2].layout for currentText and passed back to drawWrapped. In
     * state 19, element 0 is compared with scrollOffset as the total length that can be scrolled.
     */
    private static short[] shortData;
    public static boolean needsRedraw;
    public static boolean repaintRequest;
    public static int bestScore2;
    public static int gameMode;
    public static int difficulty;
    public static int roundTimer;
    public static final String[] defaultLabels;
    public static String lastName;
    public static int facing;
    private static boolean menuShown;
    private static boolean hintShown;
    private static boolean tutorialSeen;
    public static String hintText;
    public static int cycleA;
    public static int cycleB;
    public static boolean cheatMode;
    public static int cheatCounter;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    private static MIDlet midlet;
    private static String encoding = "UTF-8";
    /**
     * Folder names for the language resource path. State 2 picks one by languageIndex: 0 to 11 map
     * in the order EN, DE, FR, IT, SP, BR, PT, JP, CN, KR, RU, TR, and 12 maps to PL.
     */
    private static String langEN = "EN";
    private static String langDE = "DE";
    private static String langFR = "FR";
    private static String langIT = "IT";
    private static String langES = "SP";
    private static String langBR = "BR";
    private static String langPT = "PT";
    private static String langPL = "PL";
    private static String langJP = "JP";
    private static String langCN = "CN";
    private static String langKR = "KR";
    private static String langRU = "RU";
    private static String langTR = "TR";

    // Messages: 0 enter, 1 update, 2 paint, 3 leave, 4 resume.
    private void handleMessage(int messageId) {
        // Every state branch runs inside this try. An exception from any handler is caught at the
        // end of the method, so only the current message is lost and gameState keeps its value.
        try {
            if (gameState == 1) {
                int msg = messageId;
                if (messageId == 0) {
                    // A failure while loading the screen resource is swallowed, so the field setup
                    // after it still runs.
                    try {
                        loadScreen("/1", 0, 1);
                    } catch (Exception ex) {
                    }
                    encoding = "UTF-8";
                    // Sets up fresh shared tables: two image slots and 32 slots each for widgets
                    // and frames. The widget slots are filled by later states. languageIndex
                    // starts at 0, which maps to EN in state 2.
                    images = new Image[2];
                    widgets = new ScreenMetrics[32];
                    frames = new SpriteLayer[32];
                    hasSavedSettings = false;
                    vibrateFlag = false;
                    pausedByHide = false;
                    languageIndex = 0;
                }
                if (msg == 1) {
                    // The first update message moves on to state 2, so state 1 lasts one tick
                    // after it is entered.
                    setPhase(2);
                }
                return;
            }
            if (gameState == 2) {
                int msg = messageId;
                if (msg == 0) {
                    loadStage("/7");
                    // widgets[0] holds the splash image drawn by state 2 and by loading style 0,
                    // and widgets[1] holds the two loading bar frames. Both must be loaded before
                    // state 5 paints.
                    widgets[0] = loadWidget(0, 1, true, true);
                    widgets[1] = loadWidget(1, 1, true, false);
                    initResources();
                    needsRedraw = true;
                    try {
                        loadScreen("/1", 0, 1);
                    } catch (Exception ex) {
                    }
                    // loadSaveData runs before basePath is built, so the language folder uses
                    // languageIndex as that call leaves it.
                    loadSaveData();
                    // Builds the resource folder from languageIndex. For example, index 2 gives
                    // "/FR" and index 12 gives "/PL". An index outside 0 to 12 leaves null, which
                    // StringBuffer.append writes as the text null.
                    basePath = new StringBuffer().append("/").append(languageIndex == 0 ? langEN : languageIndex == 1 ? langDE : languageIndex == 2 ? langFR : languageIndex == 3 ? langIT : languageIndex == 4 ? langES : languageIndex == 5 ? langBR : languageIndex == 6 ? langPT : languageIndex == 12 ? langPL : languageIndex == 7 ? langJP : languageIndex == 8 ? langCN : languageIndex == 9 ? langKR : languageIndex == 10 ? langRU : languageIndex == 11 ? langTR : null).toString();
                }
                if (msg == 1) {
                    // After more than 2000 ticks the splash hands over to the loading screen with
                    // style 0 and target 4. Style 0 with no sprites actually continues to state 3,
                    // which then enters state 4 itself.
                    if (elapsedTicks > 2000) {
                        nextState2 = 4;
                        loadingStyle = 0;
                        setPhase(5);
                    }
                }
                if (msg == 2) {
                    // needsRedraw is cleared after one pass, so the white screen and centred
                    // splash image are drawn once unless forceRedraw is set.
                    if (needsRedraw || forceRedraw) {
                        setDrawColor2(0xffffffff);
                        fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                        // Centres the image: the subtraction happens before the shift, so a 100
                        // pixel wide frame on a 128 pixel screen is drawn at x = (128 - 100) >> 1
                        // = 14.
                        widgets[0].draw(screenGraphics, 0, getScreenWidth() - widgets[0].getWidth(0) >> 1, getScreenHeight() - widgets[0].getHeight(0) >> 1, 0);
                        needsRedraw = false;
                    }
                }
                if (msg == 3) {
                    int height = 160;
                    int width = 128;
                    // The back buffer and its Graphics are each created only when still null, so
                    // leaving state 2 again does not allocate a new buffer.
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(128, 160);
                    }
                    if (backBufferGraphics == null) {
                        backBufferGraphics = backBuffer.getGraphics();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            if (gameState == 3) {
                int msg = messageId;
                if (messageId == 1) {
                    // Picks the text by elapsed time. For example, elapsedTicks 4500 is not below
                    // 3000 but is below 6000, so string 0x7c is shown. From 6000 on the state
                    // switches to 4.
                    if (elapsedTicks < 3000) {
                        currentText = getString(0x7b);
                    } else if (elapsedTicks < 6000) {
                        currentText = getString(0x7c);
                    } else if (elapsedTicks >= 6000) {
                        setPhase(4);
                    }
                }
                if (msg == 2) {
                    setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                    setDrawColor2(0);
                    fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                    // Text is laid out 20 pixels narrower than the screen and drawn centred on
                    // both axes with a 20 pixel line step, on a black background cleared each
                    // paint.
                    shortData = widgets[2].layout(currentText, getScreenWidth() - 20, 0);
                    widgets[2].setStyle(0);
                    widgets[2].drawWrapped(screenGraphics, currentText, shortData, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 20, 3);
                }
                return;
            }
            if (gameState == 5) {
                int msg = messageId;
                if (messageId == 0) {
                    // Entering the loading screen resets the layout and stops all sounds before
                    // any text is chosen.
                    resetLayout(-1, -1, false);
                    stopAllSounds();
                    // Text panels are used only when widgets 3, 2 and 17 are all loaded. This
                    // branch only ever sets hasAllSprites to true.
                    if (widgets[3] != null && widgets[2] != null && widgets[17] != null) {
                        hasAllSprites = true;
                    }
                    // Clears any earlier dialog answer, so a later check for a particular dialogId
                    // and dialogTick cannot match a stale value.
                    dialogId = -1;
                    dialogTick = -1;
                    if (hasAllSprites) {
                        if (confirmPending) {
                            loadChunk(basePath, 2);
                            buttonText = getString(0x4);
                            // The text index comes from two counters. For example, cycleA 1 and
                            // cycleB 2 give string 5 + 5 + 2 = 12. buttonText is string 4.
                            currentText = getString(5 + cycleA * 5 + cycleB);
                            shortData = widgets[2].layout(currentText, getScreenWidth() - 21, 0);
                        } else {
                            loadChunk(basePath, 2);
                            // Without confirmPending, one of the strings 0 to 3 chosen by
                            // randomBetween is shown. It is laid out 21 pixels narrower than the
                            // screen, matching the other branch.
                            int labelIndex = randomBetween(0, 3);
                            widgets[2].setStyle(-2);
                            widgets[2].setFontSize(0);
                            currentText = getString(labelIndex);
                            shortData = widgets[2].layout(currentText, getScreenWidth() - 21, 0);
                        }
                    }
                    actionConfirmed = false;
                    redrawPending = true;
                    animCounter = 0;
                    // Sets the bar length by style: 14 for style 0, 12 for 1, 10 for 2 and 4 for
                    // 3. Style 4 keeps whatever animLimit already held.
                    if (loadingStyle == 0) {
                        animLimit = 14;
                    } else if (loadingStyle == 1) {
                        animLimit = 12;
                    } else if (loadingStyle == 2) {
                        animLimit = 10;
                    } else if (loadingStyle == 3) {
                        animLimit = 4;
                    }
                    // Asks the next paint to rebuild the static loading layer in the back buffer.
                    dirtyFlags |= 1;
                }
                if (msg == 3) {
                    // Leaving sets the style to 4 and resets widgets[2], undoing the style and
                    // font size set on entry.
                    loadingStyle = 4;
                    widgets[2].reset();
                }
                if (msg == 1) {
                    // World.tick runs on every update, even while the screen is still waiting.
                    World.tick();
                    // The loading screen moves on only once both redrawPending and actionConfirmed
                    // are true. actionConfirmed is cleared on entry and is not set within
                    // handleMessage.
                    if (redrawPending && actionConfirmed) {
                        if (hasAllSprites) {
                            int keyCode;
                            // With text panels shown, the player must release key 0x12, 5 or 0xb.
                            // clearKeys then discards that key so the next state does not also
                            // react to it.
                            if ((keyCode = findPressedKey()) == 0x12 || keyCode == 0x5 || keyCode == 0xb) {
                                clearKeys();
                                setPhase(nextState2);
                                redrawPending = false;
                                nextState2 = -1;
                            }
                        } else {
                            // Without sprites the screen continues at once. Style 0 always goes to
                            // state 3 whatever nextState2 holds, and other styles go to
                            // nextState2.
                            if (loadingStyle == 0) {
                                setPhase(3);
                            } else {
                                setPhase(nextState2);
                                nextState2 = -1;
                            }
                            redrawPending = false;
                        }
                    }
                }
                if (msg == 2) {
                    if ((dirtyFlags & 1) != 0) {
                        // screenGraphics is saved so setTarget can put the original target back
                        // once the static layer has been drawn for the back buffer.
                        Graphics savedTarget = screenGraphics;
                        setTarget(backBufferGraphics);
                        setClipRect(0, 0, 128, 160);
                        if (loadingStyle == 0) {
                            setDrawColor2(0xffffffff);
                            fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                            widgets[0].draw(screenGraphics, 0, getScreenWidth() - widgets[0].getWidth(0) >> 1, getScreenHeight() - widgets[0].getHeight(0) >> 1, 0);
                        } else if (loadingStyle == 1) {
                            if (widgets[3] != null) {
                                widgets[3].draw(screenGraphics, 0, 0, 0, 0);
                            }
                        } else {
                            setDrawColor2(0);
                            fillRectangle(0, 0, 128, 160);
                            if (widgets[3] != null) {
                                widgets[3].draw(screenGraphics, 0, 0, 0, 0);
                            }
                        }
                        if (hasAllSprites) {
                            widgets[2].setStyle(-1);
                            if (confirmPending) {
                                // With confirmPending the panel shows button text and wrapped text
                                // at 20 pixel line spacing. Otherwise the random tip is centred at
                                // x 64 with 17 as the final argument.
                                widgets[17].draw(screenGraphics, 0x27, 5, 30, 0);
                                widgets[18].draw(screenGraphics, 7, 11, 30, 0);
                                widgets[2].drawText(screenGraphics, buttonText, 20, 34, 0);
                                widgets[2].drawWrapped(screenGraphics, currentText, shortData, 10, 56, 0, 20, 4);
                                widgets[17].draw(screenGraphics, 15, 72, 2, 0);
                            } else {
                                widgets[17].draw(screenGraphics, 14, 5, 30, 0);
                                widgets[2].drawWrapped(screenGraphics, currentText, shortData, 64, 38, 0, 20, 17);
                                widgets[17].draw(screenGraphics, 15, 72, 2, 0);
                            }
                            widgets[2].reset();
                        }
                        setTarget(savedTarget);
                        // Clearing bit 1 means later paints only copy the finished buffer until
                        // something sets the bit again.
                        dirtyFlags &= ~1;
                    }
                    setClipRect(0, 0, 128, 160);
                    // The back buffer is copied on every paint, so the overlays below are redrawn
                    // over a clean frame each time.
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    // The hint label appears only for styles 2 and up, once loading is confirmed,
                    // with sprites present, no dialog flag, and isMenuReady returning true.
                    if (loadingStyle != 0 && loadingStyle != 1 && redrawPending && actionConfirmed && hasAllSprites && !isDemo && isMenuReady()) {
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        drawLabel(2, 0, hintText, getScreenWidth() >> 1, 0x96, 17);
                    }
                    if (!actionConfirmed) {
                        int barWidth;
                        // Bar width example: animCounter 7 with animLimit 14 gives 60 * 7 / 14 =
                        // 30 pixels. A counter past the limit is capped at 60.
                        if ((barWidth = 60 * animCounter / animLimit) > 60) {
                            barWidth = 60;
                        }
                        // Both bar frames are drawn at (34, 147) under a clip barWidth pixels
                        // wide. The full clip is restored right after so later drawing is not cut
                        // off.
                        setClipRect(0x22, 0x93, barWidth, 45);
                        widgets[1].draw(screenGraphics, 1, 0x22, 0x93, 0);
                        widgets[1].draw(screenGraphics, 0, 0x22, 0x93, 0);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        return;
                    }
                }
                return;
            }
            if (gameState == 15) {
                int msg = messageId;
                if (msg == 0) {
                    // Entering play resets the layout, faces 0, sets loading style 4 and forces a
                    // full redraw on the first paint.
                    resetLayout(-10, -1, false);
                    facing = 0;
                    loadingStyle = 4;
                    if (!altLayout) {
                        boolean wasPaused = confirmed;
                        // Display names are refreshed from lastName only when altLayout is false.
                        // Menu item 97 in state 7 sets altLayout.
                        updateDisplayNames(lastName);
                    }
                    stopSound(0);
                    dirtyFlags |= 1;
                    fullRedraw = true;
                    needsRedraw = true;
                    cursorPos = 0;
                }
                if (msg == 1) {
                    // needsRestart signals that a dialog has closed. Only dialog 0xd6 answered
                    // with dialogTick 1 ends play and goes to state 17 through a style 3 loading
                    // screen.
                    if (needsRestart) {
                        needsRestart = false;
                        elapsedMillis2 = 0L;
                        moveCount = 1;
                        if (dialogId == 0xd6 && dialogTick == 1) {
                            cheatCounter = 0;
                            cheatMode = false;
                            // finishScreen runs and hasSaveData is cleared before the loading
                            // screen is requested, so the ended session is not treated as
                            // resumable.
                            finishScreen();
                            hasSaveData = false;
                            loadingStyle = 3;
                            nextState2 = 17;
                            setPhase(5);
                        }
                    } else {
                        // World.update advances play only while no dialog result is pending. The
                        // tick that handles a result skips the update.
                        World.update(this);
                        int pressedKey;
                        // Pauses into state 11 on key 0x12, or once on forceRedraw. pausedByHide
                        // is set so forceRedraw alone does not pause again, and play phases 6 and
                        // 9 never pause here.
                        if (((pressedKey = findReleasedKey()) == 0x12 || forceRedraw && !pausedByHide) && playPhase != 6 && playPhase != 9) {
                            pausedByHide = true;
                            setPhase(11);
                        }
                        // Key 19 opens dialog 0xd6 only while cheatMode is set. isDemo then stops
                        // play from painting over the dialog.
                        if (pressedKey == 19 && cheatMode) {
                            playSoundEffect(-1);
                            exitCode = 2;
                            openDialog(0xd6, 0, false);
                            isDemo = true;
                        }
                    }
                }
                // World.paint draws play only while isDemo is false.
                if (msg == 2 && !isDemo) {
                    World.paint(this);
                }
                return;
            }
            // States 22 and 23, like several below, are handled by separate methods that receive
            // the same message id.
            if (gameState == 22) {
                handleState(messageId);
                return;
            }
            if (gameState == 23) {
                processDeckState(messageId);
                return;
            }
            if (gameState == 7) {
                int msg = messageId;
                if (msg == 0) {
                    // Main menu entry loads row set A, releases images[0] (the background state 4
                    // draws), starts sound slot 0, and resets the selection counter and flags.
                    setMenuRows(0, menuRowsA, 9);
                    images[0] = null;
                    resetLayout(1, 94, false);
                    playSoundAt(0, true);
                    inputLocked = false;
                    menuShown = false;
                    hintShown = false;
                    hasSaveData = false;
                    cursor = 0;
                    scrollPos = 0;
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                    cursorY = -1;
                    int platformType;
                    // Device.getSoundMode selects which variant of menu entry 84 is shown, and a
                    // mode of -1 uses showOption instead. Entry 0xdc is also passed to showOption
                    // when Device.isReady is false.
                    if ((platformType = Device.getSoundMode()) == 2) {
                        showDialog(84, 1073741909);
                    } else if (platformType == 1) {
                        showDialog(84, 1073741910);
                    } else if (platformType == 0) {
                        showDialog(84, 1073741908);
                    } else if (platformType == -1) {
                        showOption(84, true);
                    }
                    if (!Device.isReady()) {
                        showOption(0xdc, true);
                    }
                }
                if (msg == 3) {
                    // Leaving the main menu records the cursor row in cellFlags[0].
                    cellFlags[0] = cursor;
                }
                if (msg == 1) {
                    if (needsRestart) {
                        dirtyFlags |= 1;
                        needsRestart = false;
                        elapsedMillis2 = 0L;
                        moveCount = 1;
                        cursorY = -1;
                        // Dialog 40 answered with dialogTick 1 quits the game and returns before
                        // any key handling.
                        if (dialogId == 40 && dialogTick == 1) {
                            quitGame();
                            return;
                        }
                    } else {
                        sequenceCheck: {
                            int pressedKey;
                            // Each released key is checked against the next expected entry of
                            // sequence A. A mismatch restarts the sequence, but -1 leaves progress
                            // as it is.
                            if ((pressedKey = findReleasedKey()) == cheatSeqA[cheatIndexA]) {
                                if (++cheatIndexA == cheatSeqA.length) {
                                    cheatIndexA = 0;
                                    exitCode = 2;
                                    showMessage(getString(0x71));
                                    sequenceDone = true;
                                    // Completing sequence A shows string 0x71 and breaks out of
                                    // the labelled block, so sequence B is not checked on that
                                    // tick.
                                    break sequenceCheck;
                                }
                            } else if (pressedKey != -1) {
                                cheatIndexA = 0;
                            }
                            // Sequence B works the same way and shows string 0x72 when completed.
                            // Both sequences can advance on the same key.
                            if (pressedKey == cheatSeqB[cheatIndexB]) {
                                if (++cheatIndexB == cheatSeqB.length) {
                                    cheatIndexB = 0;
                                    exitCode = 2;
                                    showMessage(getString(0x72));
                                }
                            } else if (pressedKey != -1) {
                                cheatIndexB = 0;
                            }
                        }
                        // prepareTurn runs only while no selection is pending. A non-negative
                        // cursorY counts up each tick until it is handled.
                        if (cursorY == -1) {
                            prepareTurn();
                        }
                        if (cursorY >= 0) {
                            cursorY++;
                        }
                        int pressedKey;
                        // Keys 0x12, 5 and 0xb confirm the highlighted row, and the row is acted
                        // on below in the same tick.
                        if ((pressedKey = findReleasedKey()) == 0x12 || pressedKey == 0x5 || pressedKey == 0xb) {
                            cursorY = 0;
                        }
                        // Key 19 opens the quit dialog 40 only when no selection is pending.
                        if (cursorY == -1 && pressedKey == 19) {
                            exitCode = 2;
                            openDialog(40, 0, true);
                        }
                        if (cursorY == 0) {
                            cursorY = -1;
                            // The top four bits of the item code are masked off before comparing
                            // with menu ids.
                            if ((itemCodes[cursor] & 0xfffffff) == 95) {
                                // Item 95 goes to state 30 when lastName is blank and to state 28
                                // otherwise, and sets confirmed while clearing altLayout and
                                // confirmPending.
                                if (isBlank(lastName)) {
                                    exitCode = 4;
                                    nextState2 = 30;
                                } else {
                                    exitCode = 4;
                                    nextState2 = 28;
                                }
                                confirmed = true;
                                altLayout = false;
                                confirmPending = false;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 96) {
                                // Item 96 sets confirmPending and goes to state 30 when
                                // tutorialSeen is set, otherwise to state 39.
                                if (tutorialSeen) {
                                    exitCode = 4;
                                    nextState2 = 30;
                                    confirmed = false;
                                    altLayout = false;
                                    confirmPending = true;
                                } else {
                                    exitCode = 4;
                                    nextState2 = 39;
                                    confirmed = false;
                                    altLayout = false;
                                    confirmPending = true;
                                }
                            } else if ((itemCodes[cursor] & 0xfffffff) == 97) {
                                // Item 97 goes to state 28 with altLayout set and cheatMode
                                // cleared.
                                exitCode = 4;
                                nextState2 = 28;
                                confirmed = false;
                                altLayout = true;
                                confirmPending = false;
                                cheatMode = false;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 84 || (itemCodes[cursor] & 0xfffffff) == 85 || (itemCodes[cursor] & 0xfffffff) == 86) {
                                // Items 84, 85 and 86, the variants chosen by sound mode on entry,
                                // all lead to state 26.
                                exitCode = 4;
                                nextState2 = 26;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 0xdc) {
                                exitCode = 4;
                                nextState2 = 27;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 89) {
                                exitCode = 4;
                                nextState2 = 31;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 88) {
                                exitCode = 4;
                                nextState2 = 8;
                                // Item 88 clears cellFlags[2] before heading to state 8.
                                cellFlags[2] = 0;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 90) {
                                // Item 90 switches to state 17 at once instead of through
                                // nextState2.
                                setPhase(17);
                            } else if ((itemCodes[cursor] & 0xfffffff) == 94) {
                                exitCode = 2;
                                openDialog(40, 0, true);
                            } else if ((itemCodes[cursor] & 0xfffffff) == 94) {
                                exitCode = 2;
                                openDialog(40, 0, true);
                            }
                        }
                    }
                    // Input is updated last, after every key check for this tick has used the
                    // released key.
                    updateInput(true);
                }
                if (msg == 2) {
                    // A repaint request is turned into needsRedraw so the next paint block runs.
                    if (repaintRequest) {
                        needsRedraw = true;
                        repaintRequest = false;
                    }
                    if (needsRedraw || forceRedraw) {
                        if (isDemo) {
                            // While isDemo is set, widgets[3] is redrawn into the back buffer only
                            // when bit 2 is set, and the buffer is copied as is.
                            if ((dirtyFlags & 2) != 0) {
                                widgets[3].draw(backBufferGraphics, 0, 0, 0, 0);
                            }
                            screenGraphics.drawImage(backBuffer, 0, 0, 0);
                        }
                        if (!isDemo) {
                            if ((dirtyFlags & 1) != 0) {
                                // The menu background, frame, arrow and title string 82 are drawn
                                // for the back buffer. Bit 1 is not cleared in this state.
                                Graphics savedTarget = screenGraphics;
                                setTarget(backBufferGraphics);
                                widgets[3].draw(screenGraphics, 0, 0, 0, 0);
                                widgets[19].draw(screenGraphics, 0, 0, 0, 0);
                                widgets[17].draw(screenGraphics, 0xf, 72, 2, 0);
                                widgets[2].drawText(screenGraphics, getString(82), 2, 5, 4);
                                setTarget(savedTarget);
                            }
                            screenGraphics.drawImage(backBuffer, 0, 0, 0);
                            // drawCounter(75) and the clip reset run on top of the copied buffer
                            // each time the screen is repainted.
                            drawCounter(75);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                        needsRedraw = false;
                    }
                }
                if (msg == 4) {
                    // On resume the menu restarts sound slot 0.
                    playSoundAt(0, true);
                    return;
                }
                return;
            }
            if (gameState == 8) {
                int msg = messageId;
                if (msg == 0) {
                    // Options menu entry loads row set E and resets the selection counter, asking
                    // for a full redraw.
                    setMenuRows(2, menuRowsE, 9);
                    resetLayout(-3, -4, false);
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    cursorY = -1;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                }
                if (msg == 3) {
                    // Leaving records the cursor in cellFlags[0] and cancels any pending
                    // selection.
                    cellFlags[0] = cursor;
                    cursorY = -1;
                }
                if (msg == 1) {
                    if (needsRestart) {
                        dirtyFlags |= 1;
                        needsRestart = false;
                        elapsedMillis2 = 0L;
                        moveCount = 1;
                        cursorY = -1;
                        // Dialog 109 answered with dialogTick 1 writes the save record, reloads
                        // the save data and saves settings in that order. It then shows string 110
                        // and re-enters state 8 with the cursor on row 0.
                        if (dialogId == 109 && dialogTick == 1) {
                            writeSaveRecord();
                            loadSaveData();
                            saveSettings();
                            playSoundEffect(4);
                            showMessage(getString(110));
                            isDemo = true;
                            setPhase(8);
                            cursor = 0;
                            cellFlags[2] = 0;
                        }
                    } else {
                        if (cursorY == -1) {
                            prepareTurn();
                        }
                        if (cursorY >= 0) {
                            cursorY++;
                        }
                        int pressedKey;
                        if ((pressedKey = findReleasedKey()) == 0x12 || pressedKey == 0x5 || pressedKey == 0xb) {
                            cursorY = 0;
                        }
                        // Key 19 with no pending selection goes back to the main menu, state 7.
                        if (cursorY == -1 && pressedKey == 19) {
                            exitCode = 4;
                            nextState2 = 7;
                        }
                        if (cursorY == 0) {
                            cursorY = -1;
                            // Item 106 opens confirm dialog 109. Items 30 and 107 open the toggle
                            // screen, state 10, with tutorialStep 1 or 2 choosing which setting it
                            // edits.
                            if ((itemCodes[cursor] & 0xfffffff) == 106) {
                                exitCode = 2;
                                openDialog(109, 0, true);
                            } else if ((itemCodes[cursor] & 0xfffffff) == 30) {
                                exitCode = 4;
                                nextState2 = 10;
                                tutorialStep = 1;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 92) {
                                setPhase(19);
                            } else if ((itemCodes[cursor] & 0xfffffff) == 107) {
                                exitCode = 4;
                                nextState2 = 10;
                                tutorialStep = 2;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 89) {
                                exitCode = 4;
                                nextState2 = 31;
                            } else if ((itemCodes[cursor] & 0xfffffff) == 101) {
                                // Item 101 starts a game with fixed values: mode 0, difficulty 1,
                                // roundTimer 70 and cheatMode on. It leaves through a style 2
                                // loading screen into state 15.
                                gameMode = 0;
                                bestScore2 = 0;
                                difficulty = 1;
                                roundTimer = 70;
                                cheatMode = true;
                                cheatCounter = 1;
                                confirmed = false;
                                altLayout = false;
                                confirmPending = false;
                                hasSaveData = true;
                                exitCode = 1;
                                nextState2 = 15;
                                loadingStyle = 2;
                            }
                        }
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    if (needsRedraw || forceRedraw) {
                        // The screen is cleared to black before the back buffer is copied. The
                        // static layer of background and title string 88 is rebuilt only when bit
                        // 1 is set.
                        setDrawColor2(0);
                        fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                        if (!isDemo) {
                            if ((dirtyFlags & 1) != 0) {
                                Graphics savedTarget = screenGraphics;
                                setTarget(backBufferGraphics);
                                drawBackground(-1, true, false, false);
                                widgets[2].drawText(screenGraphics, getString(88), 5, 5, 0);
                                setTarget(savedTarget);
                            }
                            screenGraphics.drawImage(backBuffer, 0, 0, 0);
                            World.drawMenu(0x5a);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                        needsRedraw = false;
                    }
                }
                return;
            }
            if (gameState == 11) {
                handleStageEvent(messageId);
                return;
            }
            if (gameState == 10) {
                int msg = messageId;
                if (msg == 0) {
                    // Toggle screen. The cursor starts on row 0 when the edited flag is true and
                    // on row 1 when it is false: hasSavedSettings for step 1 and vibrateFlag for
                    // step 2.
                    setMenuRows(-1, menuRowsD, 9);
                    if (tutorialStep == 1) {
                        cursor = hasSavedSettings ? 0 : 1;
                    } else if (tutorialStep == 2) {
                        cursor = vibrateFlag ? 0 : 1;
                    }
                    resetLayout(-3, -4, false);
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    cursorY = -1;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                }
                if (msg == 3) {
                    // Leaving records the cursor in cellFlags[0], clears cellFlags[2] and cancels
                    // any pending selection.
                    cellFlags[0] = cursor;
                    cellFlags[2] = 0;
                    cursorY = -1;
                }
                if (msg == 1) {
                    if (cursorY == -1) {
                        prepareTurn();
                    }
                    if (cursorY >= 0) {
                        cursorY++;
                    }
                    int pressedKey;
                    if ((pressedKey = findReleasedKey()) == 0x12 || pressedKey == 0x5 || pressedKey == 0xb) {
                        cursorY = 0;
                    }
                    if (cursorY == -1 && pressedKey == 19) {
                        exitCode = 4;
                        nextState2 = 8;
                    }
                    if (cursorY == 0) {
                        cursorY = -1;
                        // Item 35 turns the setting on and item 36 turns it off, saving each
                        // change. Step 1 gives feedback with a sound effect on enable and stops
                        // all sounds on disable; step 2 vibrates for 300 on enable.
                        if ((itemCodes[cursor] & 0xfffffff) == 35) {
                            if (tutorialStep == 1) {
                                hasSavedSettings = true;
                                saveSettings();
                                playSoundEffect(4);
                            } else if (tutorialStep == 2) {
                                vibrateFlag = true;
                                saveSettings();
                                vibrate(300);
                            }
                        } else if ((itemCodes[cursor] & 0xfffffff) == 36) {
                            if (tutorialStep == 1) {
                                stopAllSounds();
                                hasSavedSettings = false;
                                saveSettings();
                            } else if (tutorialStep == 2) {
                                vibrateFlag = false;
                                saveSettings();
                            }
                        }
                        // Any confirmed row returns to the options menu, state 8, even when its id
                        // matched neither item.
                        exitCode = 4;
                        nextState2 = 8;
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    if (needsRedraw || forceRedraw) {
                        if ((dirtyFlags & 1) != 0) {
                            Graphics savedTarget = screenGraphics;
                            setTarget(backBufferGraphics);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            drawBackground(-1, true, false, false);
                            if (tutorialStep == 1) {
                                // Only step 1 draws a title, string 30, over the background.
                                widgets[2].drawText(screenGraphics, getString(30), 5, 5, 0);
                            }
                            setTarget(savedTarget);
                        }
                        screenGraphics.drawImage(backBuffer, 0, 0, 0);
                        World.drawMenu(0x5a);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        needsRedraw = false;
                        return;
                    }
                    return;
                }
                return;
            }
            if (gameState == 17) {
                int msg = messageId;
                if (msg == 0) {
                    // Menu for state 17. Item 102 opens the paged text screen, state 18. Item 101
                    // starts the same preset game as item 101 in state 8.
                    setMenuRows(3, menuRowsB, 9);
                    resetLayout(-3, -4, false);
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    cursorY = -1;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                }
                if (msg == 1) {
                    if (cursorY == -1) {
                        prepareTurn();
                    }
                    if (cursorY >= 0) {
                        cursorY++;
                    }
                    int pressedKey;
                    if ((pressedKey = findReleasedKey()) == 0x12 || pressedKey == 0x5 || pressedKey == 0xb) {
                        cursorY = 0;
                    }
                    // Key 19 returns to the main menu, state 7.
                    if (cursorY == -1 && pressedKey == 19) {
                        exitCode = 4;
                        nextState2 = 7;
                    }
                    if (cursorY == 0) {
                        cursorY = -1;
                        if ((itemCodes[cursor] & 0xfffffff) == 102) {
                            setPhase(18);
                        } else if ((itemCodes[cursor] & 0xfffffff) == 101) {
                            gameMode = 0;
                            bestScore2 = 0;
                            difficulty = 1;
                            roundTimer = 70;
                            cheatMode = true;
                            cheatCounter = 1;
                            confirmed = false;
                            altLayout = false;
                            confirmPending = false;
                            hasSaveData = true;
                            exitCode = 1;
                            nextState2 = 15;
                            loadingStyle = 2;
                        }
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    if (needsRedraw || forceRedraw) {
                        setDrawColor2(0);
                        fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                        if (!isDemo) {
                            if ((dirtyFlags & 1) != 0) {
                                Graphics savedTarget = screenGraphics;
                                setTarget(backBufferGraphics);
                                setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                                drawBackground(-1, true, false, false);
                                setTarget(savedTarget);
                            }
                            screenGraphics.drawImage(backBuffer, 0, 0, 0);
                            // Title string 90 is drawn after the buffer copy, so it is redrawn on
                            // each repaint rather than stored in the back buffer.
                            widgets[2].drawText(screenGraphics, getString(90), 5, 5, 0);
                            World.drawMenu(0x5a);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                        needsRedraw = false;
                        return;
                    }
                    return;
                }
                return;
            }
            if (gameState == 18) {
                int msg = messageId;
                if (messageId == 0) {
                    // Paged reader over strings 149 to 155, with levelIndex as the page from 0 to
                    // 15. Each string covers several pages that are shown at offsets within its
                    // layout.
                    nameIndex = 149;
                    levelIndex = 0;
                    currentText = getString(nameIndex);
                    shortData = widgets[2].layout(currentText, getScreenWidth() - 20, 0);
                    widgets[2].setStyle(0);
                    resetLayout(-1, -4, false);
                    Effects.reset();
                    dirtyFlags |= 1;
                }
                if (msg == 1) {
                    int pressedKey;
                    // Keys 10 and 3 step back a page, stopping at 0.
                    if ((pressedKey = findReleasedKey()) == 10 || pressedKey == 3) {
                        levelIndex--;
                        needsRedraw = true;
                        dirtyFlags |= 1;
                        if (levelIndex <= 0) {
                            levelIndex = 0;
                        }
                        // Stepping back onto page 2, 5, 7, 9, 11, 13 or 15 moves to the previous
                        // string. For example, going from page 3 to page 2 changes string 150 back
                        // to 149, shown at offset 18.
                        if (levelIndex == 2 || levelIndex == 5 || levelIndex == 7 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13 || levelIndex == 15) {
                            currentText = getString(--nameIndex);
                            shortData = widgets[2].layout(currentText, getScreenWidth() - 20, 0);
                        }
                    }
                    // Keys 12 and 4 step forward, stopping at 15. Reaching page 3, 6, 8, 10, 12 or
                    // 14 loads the next string, never past 155.
                    if (pressedKey == 12 || pressedKey == 4) {
                        levelIndex++;
                        needsRedraw = true;
                        dirtyFlags |= 1;
                        if (levelIndex >= 15) {
                            levelIndex = 15;
                        }
                        if (levelIndex == 3 || levelIndex == 6 || levelIndex == 8 || levelIndex == 10 || levelIndex == 12 || levelIndex == 14 || levelIndex == 16) {
                            if (nameIndex < 155) {
                                nameIndex++;
                            }
                            currentText = getString(nameIndex);
                            shortData = widgets[2].layout(currentText, getScreenWidth() - 20, 0);
                        }
                    } else if (pressedKey == 19) {
                        // Key 19 returns to state 17, but only when neither forward key was
                        // released on this tick.
                        exitCode = 4;
                        nextState2 = 17;
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    if ((dirtyFlags & 1) != 0) {
                        Graphics savedTarget = screenGraphics;
                        setTarget(backBufferGraphics);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        widgets[17].draw(screenGraphics, 0x28, 5, 22, 0);
                        widgets[2].drawText(screenGraphics, getString(0x66), 5, 5, 0);
                        // Offset into the current string: pages below 6 use levelIndex % 3 and
                        // later pages use levelIndex % 2, times the 9 pixel line step. For
                        // example, page 4 gives 1 * 9 = 9 and page 7 gives 9 as well.
                        widgets[2].drawWrapped(screenGraphics, currentText, shortData, getScreenWidth() >> 1, 36, (levelIndex < 6 ? levelIndex % 3 : levelIndex % 2) * 9, 9, 17);
                        setTarget(savedTarget);
                        dirtyFlags &= ~1;
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    // Shows the page counter as levelIndex + 1 over 16, for example "5 / 16" on
                    // page 4.
                    widgets[2].drawText(screenGraphics, new StringBuffer().append("").append(levelIndex + 1).append(" / ").append(16).toString(), getScreenWidth() >> 1, 0x96, 1);
                    if (levelIndex != 0) {
                        // The arrow frame cycles with frameTick: frame 0 for frameTick % 15 from 0
                        // to 5, frame 1 for 6 to 10, and frame 2 for 11 to 14. The left arrow is
                        // hidden on the first page and the right arrow on the last.
                        widgets[17].drawFrame(screenGraphics, 1, frameTick % 15 > 5 ? frameTick % 15 > 10 ? 2 : 1 : 0, 3, 80, 0);
                    }
                    if (levelIndex != 15) {
                        widgets[17].drawFrame(screenGraphics, 0, frameTick % 15 > 5 ? frameTick % 15 > 10 ? 2 : 1 : 0, 118, 80, 0);
                    }
                    needsRedraw = false;
                    return;
                }
                return;
            }
            if (gameState == 19) {
                int msg = messageId;
                if (messageId == 0) {
                    // In intro mode the layout keeps -1 as its second argument, and scrolling to
                    // the end leaves the screen instead of wrapping back to the start.
                    if (showingIntro) {
                        resetLayout(-1, -1, false);
                    } else {
                        resetLayout(-1, -4, false);
                    }
                    String nameValue = aboutText;
                    currentText = nameValue;
                    // The text shown is aboutText with the MIDlet-Version application property
                    // passed in by formatMessage.
                    String appProperty = midlet.getAppProperty("MIDlet-Version");
                    String nameAlias = nameValue;
                    currentText = formatMessage(nameValue, new String[]{appProperty});
                    shortData = widgets[2].layout(currentText, getScreenWidth() - 20, 0);
                    animCounter = 32;
                    needsRedraw = true;
                    scrollDirty = true;
                    scrollOffset = 0;
                }
                if (msg == 3) {
                    cellFlags[2] = cursor;
                    cursorY = 0;
                }
                if (msg == 1) {
                    // A closed dialog sends this screen to state 26 and clears isDemo.
                    if (needsRestart) {
                        needsRestart = false;
                        elapsedMillis2 = 0L;
                        moveCount = 1;
                        cursorY = -1;
                        setPhase(26);
                        isDemo = false;
                        return;
                    } else {
                        int pressedKey;
                        // Key 19 returns to the options menu, state 8, except during the intro.
                        if ((pressedKey = findReleasedKey()) == 19 && !showingIntro) {
                            playSoundEffect(-1);
                            exitCode = 4;
                            nextState2 = 8;
                        } else if (pressedKey == 3 || pressedKey == 10) {
                            if (!showingIntro) {
                                scrollDirty = true;
                                // Scrolling back goes 8 pixels at a time and wraps from the top to
                                // the last whole page. For example, with length 20 it moves from
                                // -8 to (20 / 8) << 3 = 16; with length 24 the wrap gives 24,
                                // which equals the length and is pulled back to 16.
                                scrollOffset -= 8;
                                if (scrollOffset < 0) {
                                    scrollOffset = (shortData[0] / 8) << 3;
                                }
                                if (scrollOffset == shortData[0]) {
                                    scrollOffset = shortData[0] - 8;
                                }
                            }
                        } else if (pressedKey == 4 || pressedKey == 12) {
                            scrollDirty = true;
                            // Scrolling forward adds 8. Reaching the length wraps to 0 in normal
                            // mode; in intro mode it ends the intro instead.
                            if ((scrollOffset += 8) >= shortData[0]) {
                                if (showingIntro) {
                                    // When Device.canContinue is true, dialog 0xdd is built here
                                    // directly: its title is wrapped to 96 pixels and its start
                                    // time is stamped. Otherwise the menu, state 7, is entered.
                                    if (Device.canContinue()) {
                                        exitCode = 2;
                                        int dialogCode = 0xdd;
                                        dialogType = 0;
                                        dirtyFlags |= 2;
                                        dialogId = 0xdd;
                                        dialogTitle = getString(0xdd);
                                        currentText = widgets[2].wrapText(dialogTitle, 96);
                                        widgets[2].setText(currentText);
                                        dialogStartTime = ScreenMetrics.elapsedMillis();
                                        needsRedraw = true;
                                    } else {
                                        setPhase(7);
                                    }
                                    showingIntro = false;
                                } else {
                                    scrollOffset = 0;
                                }
                            }
                        }
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    // The header is repainted while needsRedraw is set or while textY is above 0.
                    // Resume sets textY to 5, so the next five paints each redraw it.
                    if (needsRedraw || textY > 0) {
                        setDrawColor2(0);
                        fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        widgets[17].draw(screenGraphics, 0x2a, 0, 0, 0);
                        widgets[2].drawText(screenGraphics, getString(92), 5, 5, 0);
                        needsRedraw = false;
                        textY--;
                        scrollDirty = true;
                    }
                    if (scrollDirty) {
                        // The text area is clipped below y 16 so the header stays untouched. Only
                        // the right arrow appears in intro mode.
                        setClipRect(0, 16, getScreenWidth(), getScreenHeight());
                        setDrawColor2(0);
                        fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                        if (!showingIntro) {
                            widgets[6].draw(screenGraphics, 0x10, 0, 80, 0);
                        }
                        widgets[6].draw(screenGraphics, 0x11, 120, 80, 0);
                        widgets[2].drawWrapped(screenGraphics, currentText, shortData, 64, getScreenHeight() - 110, scrollOffset, 8, 17);
                        // Page counter rounding up: length 20 gives 20 / 8 + 1 = 3 pages, and
                        // offset 8 shows as page 2.
                        widgets[2].drawText(screenGraphics, new StringBuffer().append("").append((scrollOffset / 8) + 1).append("/").append((shortData[0] / 8) + (shortData[0] % 8 == 0 ? 0 : 1)).toString(), getScreenWidth() >> 1, 0x96, 1);
                        scrollDirty = false;
                    }
                    setClipRect(0, 0, 128, 160);
                    needsRedraw = false;
                }
                if (msg == 4) {
                    textY = 5;
                    return;
                }
                return;
            }
            if (gameState == 16) {
                handleLevelSelectEvent(messageId);
                return;
            }
            if (gameState == 31) {
                int msg = messageId;
                if (msg == 0) {
                    widgets[2].setFontSize(0);
                    // Gallery of 37 pages indexed by pageIndex. The font size is reset on entry.
                    resetLayout(-1, 2, false);
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    pageIndex = 0;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                }
                if (msg == 3) {
                    cellFlags[2] = cursor;
                }
                if (msg == 1) {
                    int pressedKey;
                    // Key 19 returns to state 8. Otherwise the held keys checked by isKeyPressed
                    // move pageIndex, which is then kept within 0 to 36.
                    if ((pressedKey = findReleasedKey()) == 19) {
                        playSoundEffect(-1);
                        exitCode = 4;
                        nextState2 = 8;
                    } else if (isKeyPressed(3) || isKeyPressed(10)) {
                        pageIndex--;
                        needsRedraw = true;
                        playSoundEffect(-1);
                    } else if (isKeyPressed(4) || isKeyPressed(12)) {
                        pageIndex++;
                        needsRedraw = true;
                        playSoundEffect(-1);
                    }
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                    if (pageIndex > 36) {
                        pageIndex = 36;
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    setDrawColor2(0);
                    fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
                    if (!isDemo) {
                        if ((dirtyFlags & 1) != 0) {
                            Graphics savedTarget = screenGraphics;
                            setTarget(backBufferGraphics);
                            widgets[3].draw(screenGraphics, 0, 0, 0, 0);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            widgets[17].draw(screenGraphics, 0x28, 5, 27, 0);
                            widgets[17].draw(screenGraphics, 0x2a, 0, 0, 0);
                            widgets[2].drawText(screenGraphics, getString(0x59), 5, 5, 0);
                            setTarget(savedTarget);
                            dirtyFlags &= ~1;
                        }
                        screenGraphics.drawImage(backBuffer, 0, 0, 0);
                        int wobble;
                        // Arrow wobble: when frameTick % 30 is above 14 the offset is (frameTick /
                        // 5) % 3, otherwise 3 minus that. For example, frameTick 20 gives 20 % 30
                        // = 20, then 4 % 3 = 1.
                        if (frameTick % 30 > 14) {
                            wobble = (frameTick / 5) % 3;
                        } else {
                            wobble = 3 - (frameTick / 5) % 3;
                        }
                        if (pageIndex != 0) {
                            widgets[6].draw(screenGraphics, 0x10, wobble + 0, 80, 0);
                        }
                        if (pageIndex != 36) {
                            widgets[6].draw(screenGraphics, 0x11, 120 - wobble, 80, 0);
                        }
                        // A locked page shows icon frame 49. An unlocked one shows frame 48 minus
                        // slotOffsets[page].
                        boolean isLocked = isNotUnlocked(pageIndex);
                        int levelIdx = pageIndex;
                        int centerX = getScreenWidth() >> 1;
                        int rowY = 0x5b;
                        int textX = centerX;
                        boolean lockedFlag = isLocked;
                        int slot = levelIdx;
                        if (lockedFlag) {
                            widgets[26].draw(screenGraphics, 49, textX - 34, 35, 0);
                        } else {
                            widgets[26].draw(screenGraphics, 48 - slotOffsets[slot + 0], textX - 34, 35, 0);
                        }
                        // The caption is string 0x9c plus the page, wrapped to 110 pixels and
                        // drawn centred at y 95.
                        currentText = widgets[2].wrapText(getString(0x9c + slot), 110);
                        widgets[2].setStyle(-1);
                        widgets[2].drawCentered(screenGraphics, currentText, textX, 95, 1);
                        widgets[2].reset();
                        // The counter reads page + 1 over 37, for example "1/37" on the first
                        // page.
                        widgets[2].drawText(screenGraphics, new StringBuffer().append("").append(pageIndex + 1).append("/").append(37).toString(), getScreenWidth() >> 1, 0x96, 1);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    needsRedraw = false;
                    return;
                }
                return;
            }
            if (gameState == 4) {
                int msg = messageId;
                if (messageId == 0) {
                    resetLayout(-3, -1, false);
                    String appProperty;
                    // An application property HAS-SOUND-QUESTION equal to "0" skips the sound
                    // question: sound is enabled and slot 0 starts. Any other value, or a missing
                    // property, opens dialog 0x1d instead.
                    if ((appProperty = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null && appProperty.compareTo("0") == 0) {
                        hasSavedSettings = true;
                        playSoundAt(0, true);
                    } else {
                        openDialog(0x1d, 0, false);
                        isDemo = true;
                    }
                    // The splash image in widgets[0] is released once this screen is reached.
                    widgets[0] = null;
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    dirtyFlags |= 1;
                }
                if (msg == 1) {
                    if (needsRestart) {
                        needsRestart = false;
                        dirtyFlags |= 1;
                        // The answer to dialog 0x1d sets hasSavedSettings and starts sound when
                        // dialogTick is 1, and clears it otherwise.
                        if (dialogId == 0x1d) {
                            if (dialogTick == 1) {
                                hasSavedSettings = true;
                                playSoundAt(0, true);
                            } else {
                                hasSavedSettings = false;
                            }
                        }
                    }
                    int pressedKey;
                    // Releasing key 5 or 0xb moves on to the main menu, state 7.
                    if ((pressedKey = findReleasedKey()) == 0x5 || pressedKey == 0xb) {
                        setPhase(7);
                    }
                }
                if (msg == 2) {
                    if ((dirtyFlags & 1) != 0) {
                        // images[0] is drawn into the back buffer only if it is present, and dirty
                        // bit 1 is cleared either way.
                        if (images[0] != null) {
                            backBufferGraphics.drawImage(images[0], 0, 0, 0);
                        }
                        dirtyFlags &= ~1;
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    // The prompt, string 0x27, is drawn over the buffer only when no dialog flag
                    // is set and isMenuReady returns true.
                    if (!isDemo && isMenuReady()) {
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        drawLabel(2, 0, getString(0x27), getScreenWidth() >> 1, 125, 3);
                        return;
                    }
                    return;
                }
                // Resume restarts sound only when no dialog is showing.
                if (msg == 4 && !isDemo) {
                    playSoundAt(0, true);
                    return;
                }
                return;
            }
            if (gameState == 13) {
                int msg = messageId;
                if (msg == 0) {
                    // Second toggle screen. It works like state 10 but uses row set C, items 28
                    // and 29, and returns to state 11.
                    setMenuRows(-1, menuRowsC, 9);
                    if (tutorialStep == 1) {
                        cursor = hasSavedSettings ? 0 : 1;
                    } else if (tutorialStep == 2) {
                        cursor = vibrateFlag ? 0 : 1;
                    }
                    resetLayout(-8, -9, false);
                    cursorY = -1;
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                }
                if (msg == 3) {
                    // Leaving sets cellFlags[4] to 3 and cancels any pending selection.
                    cellFlags[4] = 3;
                    cursorY = -1;
                }
                if (msg == 1) {
                    if (cursorY == -1) {
                        prepareTurn();
                    }
                    if (cursorY >= 0) {
                        cursorY++;
                    }
                    int pressedKey;
                    if ((pressedKey = findReleasedKey()) == 0x12 || pressedKey == 0x5 || pressedKey == 0xb) {
                        cursorY = 0;
                    }
                    if (cursorY == -1 && pressedKey == 19) {
                        exitCode = 4;
                        nextState2 = 11;
                    }
                    if (cursorY == 0) {
                        cursorY = -1;
                        if ((itemCodes[cursor] & 0xfffffff) == 28) {
                            if (tutorialStep == 1) {
                                hasSavedSettings = true;
                                saveSettings();
                                playSoundEffect(4);
                            } else if (tutorialStep == 2) {
                                vibrateFlag = true;
                                saveSettings();
                                vibrate(300);
                            }
                        } else if ((itemCodes[cursor] & 0xfffffff) == 29) {
                            if (tutorialStep == 1) {
                                stopAllSounds();
                                hasSavedSettings = false;
                                saveSettings();
                            } else if (tutorialStep == 2) {
                                vibrateFlag = false;
                                saveSettings();
                            }
                        }
                        exitCode = 4;
                        nextState2 = 11;
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    if (needsRedraw || forceRedraw) {
                        if ((dirtyFlags & 1) != 0) {
                            Graphics savedTarget = screenGraphics;
                            setTarget(backBufferGraphics);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            drawBackground(-1, true, false, false);
                            if (tutorialStep == 1) {
                                widgets[2].drawText(screenGraphics, getString(25), 5, 5, 0);
                            }
                            setTarget(savedTarget);
                        }
                        screenGraphics.drawImage(backBuffer, 0, 0, 0);
                        World.drawMenu(0x5a);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        needsRedraw = false;
                        return;
                    }
                    return;
                }
                return;
            }
            if (gameState == 14) {
                processLevelScreen(messageId);
                return;
            }
            if (gameState == 28) {
                processMenuScreen(messageId);
                return;
            }
            if (gameState == 29) {
                processSelectScreen(messageId);
                return;
            }
            if (gameState == 30) {
                processResultScreen(messageId);
                return;
            }
            // States 38, 32 and 37 ignore every message.
            if (gameState == 38) {
                return;
            }
            if (gameState == 32) {
                return;
            }
            if (gameState == 33) {
                updateTitleScreen(messageId);
                return;
            }
            if (gameState == 34) {
                updateOptionsScreen(messageId);
                return;
            }
            if (gameState == 36) {
                updateInfoScreen(messageId);
                return;
            }
            if (gameState == 35) {
                int msg = messageId;
                if (msg == 0) {
                    resetLayout(-1, -1, false);
                    loadChunk(basePath, 2);
                    // The text index is 5 + cycleA * 5 + cycleB, and it is fetched while chunk 2
                    // is loaded, before chunk 1 is loaded.
                    currentText = getString(5 + cycleA * 5 + cycleB);
                    shortData = widgets[2].layout(currentText, getScreenWidth() - 21, 0);
                    loadChunk(basePath, 1);
                    pageIndex = 0;
                    moveCount = 1;
                    elapsedMillis2 = 0L;
                    needsRedraw = true;
                    dirtyFlags |= 1;
                }
                if (msg == 3) {
                    // Leaving this screen calls finishScreen.
                    finishScreen();
                }
                if (msg == 1) {
                    int pressedKey;
                    // Key 5 or 0xb plays sound 4, copies cycleB into pageIndex, and goes through a
                    // style 3 loading screen into state 40 with confirmPending cleared.
                    if ((pressedKey = findReleasedKey()) == 0x5 || pressedKey == 0xb) {
                        playSoundEffect(4);
                        loadingStyle = 3;
                        nextState2 = 40;
                        pageIndex = cycleB;
                        setPhase(5);
                        confirmPending = false;
                        needsRedraw = false;
                    }
                    updateInput(true);
                }
                if (msg == 2) {
                    if ((dirtyFlags & 1) != 0) {
                        Graphics savedTarget = screenGraphics;
                        setTarget(backBufferGraphics);
                        widgets[3].draw(screenGraphics, 0, 0, 0, 0);
                        widgets[18].draw(screenGraphics, 0, 5, 26, 0);
                        widgets[18].draw(screenGraphics, 7, 12, 23, 0);
                        setTarget(savedTarget);
                        dirtyFlags &= ~1;
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    // Two headings in different font sizes and the wrapped text are drawn over the
                    // copied buffer on every paint. widgets[2] is reset afterwards so its style
                    // does not carry over.
                    widgets[2].setFontSize(0);
                    widgets[2].drawText(screenGraphics, getString(0x42), getScreenWidth() >> 1, 26, 1);
                    widgets[2].setFontSize(1);
                    widgets[2].drawText(screenGraphics, getString(0x9f), getScreenWidth() >> 1, 51, 1);
                    widgets[2].setStyle(-1);
                    widgets[2].drawWrapped(screenGraphics, currentText, shortData, getScreenWidth() >> 1, 81, 0, 20, 3);
                    widgets[2].reset();
                    if (!isDemo && isMenuReady()) {
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        drawLabel(2, 0, hintText, 0x40, 0x8a, 3);
                    }
                    setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                    needsRedraw = false;
                    return;
                }
                return;
            }
            if (gameState == 37) {
                return;
            }
            if (gameState == 39) {
                updateMainMenu(messageId);
                return;
            }
            if (gameState == 40) {
                updateLevelSelect(messageId);
                return;
            }
            if (gameState == 41) {
                updateRoundFlags(messageId);
                return;
            }
            if (gameState == 26) {
                updateBoardFlags(messageId);
                return;
            }
            if (gameState == 27) {
                updateSettingsFlags(messageId);
                return;
            }
            new StringBuffer().append("State [").append(gameState).append("] is undefined. Message sent was: ").append(messageId);
        } catch (Exception ex) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[").append(gameState).append("]");
            ex.printStackTrace();
            return;
        }
    }
}
