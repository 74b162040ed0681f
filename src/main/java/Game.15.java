/*
 * Four screen handlers share one calling convention: each takes a phase value, where 0 sets up the
 * screen, 1 reads released keys and advances state, 2 draws, 3 tears down, and in two of them 4
 * restores saved values through logRecord. The screens are a wrapped text page for the chosen
 * stage, a level result screen that animates score progress and a per-player breakdown, a six-map
 * picker split over two pages, and a five-stage picker inside the chosen map. They share static
 * state. selection is the cursor, bestTime the chosen map, bestScore3 the chosen stage, and
 * timerBool a counter that times confirm blinks and result animations. Bit 0 of dirtyFlags asks
 * the draw phase to re-render the static layer into backBuffer. Screen changes go through
 * matchState with actionTimer, or through setPendingState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns all screen state as statics, so the per-screen handlers below talk to each
 * other only through these fields.
 */
public final class Game extends Canvas implements GameConstants, Runnable {
    private static int previousState;
    public static int frameCounter;
    public static int animTick;
    /**
     * Animation and confirm counter. -1 means idle and waiting for a key. 0 upward counts frames
     * after a confirm press, and the pickers commit when it reaches 6. On the result screen, 32
     * and 64 mark phase boundaries.
     */
    private static int timerBool;
    private static int menuCursor;
    /**
     * Cursor on the current picker. -1 means nothing is highlighted yet, and the first left or
     * right press sets it to 0.
     */
    private static int selection;
    private static boolean paused;
    private static long lastFrameTime;
    private static int loadStep;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int playerCount;
    private static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean bonusEnabled;
    private static boolean inputLocked;
    private static boolean showBanner;
    private static String messageText;
    private static int stateMode;
    private static int matchState;
    private static int actionTimer;
    private static int[] keyCodes;
    private static int[] keyStates;
    private static boolean backgroundMode;
    /**
     * Bit 0 set means the static layer must be redrawn into backBuffer on the next draw phase.
     * Each draw pass clears the bit once it has re-rendered.
     */
    public static int dirtyFlags;
    public static int lastKeyCode;
    private static Image background;
    protected static Graphics backBuffer;
    /**
     * Map picker page, clamped to 0 or 1. It shows cards page*3 to page*3+2.
     */
    private static int page;
    private static String playerName;
    public static Sprite[] sprites;
    private static Animation[] backTileSets;
    private static String currentText;
    private static int awValue;
    private static long startTime2;
    private static short[] textWidths;
    private static boolean needsRedraw2;
    public static Player2[] players;
    public static int stageScore;
    public static int stageTime;
    public static int stageType;
    public static int difficulty;
    private static int stageDuration;
    private static boolean menuKeyPressed;
    private static boolean backPressed;
    private static boolean firePressed;
    /**
     * One row of five entries per player. The result screen zeroes rows 0 to players.length-1, so
     * it needs at least that many rows.
     */
    private static int[][] cardBonuses;
    private static boolean autoPlay;
    private static int currentLevel;
    private static int pointLevel;
    private static int currentStage;
    private static int totalScore;
    private static int currentCredit;
    private static String hintText;
    /**
     * Bit mask with bit n set while map n still shows the blinking new mark. It is cleared when
     * that map is confirmed.
     */
    private static int seenMaps;
    private static int lastResult;
    /**
     * Index of the chosen map, 0..5. It is used as the string offset 204 + bestTime, and as the
     * row of StageInfo.types and stageScores.
     */
    public static int bestTime;
    /**
     * Index of the chosen stage inside the map, 0..4. It is combined with the map as bestTime * 5
     * + bestScore3.
     */
    public static int bestScore3;
    private static int stagePoints;
    private static int nextStagePoints;
    private static int stageProgress;
    /**
     * Flat table of per-stage values indexed by bestTime * 5 + bestScore3, so map 2 stage 3 is
     * entry 13.
     */
    private static int[] stageScores;
    /**
     * Current drawing target. The draw phases swap it to backBuffer through setGraphics while
     * rendering the static layer, then restore the saved context.
     */
    public static Graphics screenGraphics = null;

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
            // drawWrapped with the same text.
            textWidths = sprites[7].wrapLines(currentText, 270, 0);

            loadStringTable(playerName, 1);
            selection = 0;
            awValue = 1;
            startTime2 = 0L;
            needsRedraw2 = true;

            dirtyFlags |= 0x01;
        }

        if (value == 3) {
            exitSlideShow();
        }

        if (value == 1) {
            int key;
            key = findJustReleased();

            // Either confirm key leaves the page. It restores the stage cursor from bestScore3, so
            // the next screen opens on the same stage.
            if (key == 5 || key == 11) {
                logRecord(1, 12, false);
                stateMode = 3;
                matchState = 42;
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
            sprites[7].setSpacing(4);
            // Wrapped body starts at y 95 with a 20-pixel line step, using the widths cached in
            // phase 0. Spacing is set to 4 around the call and restored right after.
            sprites[7].drawWrapped(screenGraphics, currentText,
                         textWidths, 160, 95, 0, 20, 1);
            sprites[7].restoreSpacing();

            // The hint only shows while the blink is on and backgroundMode is off, so it flashes.
            // The clip is reset to the full 320x220 area before and after.
            if (!backgroundMode && isBlinkOn()) {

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
     * progress toward the next rank from timerBool, then steps through one 23-frame panel per
     * player.
     */
    private void runLevelSuccess(int value) {

        if (value == 0) {

            // Show Level Success Screen
            setHints(-1, -1, false);  // change the state soft buttons

            timerBool = 0;
            stateMode = 4;
            selection = 0;

            // Snapshots rank and credit before this level's score is added. The draw phase
            // animates from these values while totalScore is only updated on leaving.
            currentStage = pointLevel;
            currentCredit = totalScore;

            // Caps keep currentStage a valid RankTable row (at most 7) and credit at the 2250
            // maximum.
            if (currentStage > 7) { currentStage = 7; }
            if (currentCredit > 2250) { currentCredit = 2250; }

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

            awValue = 1;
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
                    menuKeyPressed = true;
                }

                if (k == 5 || k == 11) {
                    firePressed = true;
                }

                // Under autoPlay a press jumps the animation forward. Below 32 it jumps to 32,
                // where the progress fill starts. Below 64 it jumps to 64, where the fill ends.
                // Only once all per-player panels have run (64 + 23 * playerCount) does a press
                // finish the level.
                if (autoPlay) {
                    // Each press skips ahead to the next phase of the animation
                    if (timerBool < 32)
                        { timerBool = 32; }
                    else if (timerBool < 64)
                        { timerBool = 64; }
                    else if (timerBool >= 64 + 23 * playerCount) {

                        // Adds the top scorer's points to the running total, then checks whether
                        // the total reached the next rank threshold. For example, with pointLevel
                        // 3 the press leads to pending state 39 and raises the rank if totalScore
                        // is at least RankTable.top[3][0], otherwise to state 38.
                        currentLevel++;
                        totalScore += players[0].score;

                        loadRecord(1);

                        // pointLevel <= 7 is checked first so RankTable.top is not indexed past
                        // row 7.
                        if (pointLevel <= 7 && totalScore >= RankTable.top[pointLevel][0])
                        {
                            // go send the level achievement message
                            pointLevel++;
                            setPendingState(39);
                        } else {
                            setPendingState(38);
                        }

                        saveSettings();
                    }
                } else if (timerBool < 32) {
                    timerBool = 32;
                } else if (timerBool >= 32 + 23 * playerCount) {
                    setPendingState(37);
                }

            }

            updateFade(true);

        }

        // Back End
        if (value == 2) {

            int position_, calc_;
            // Maps the 32 fill frames to a 0..100 percentage. timerBool 48 gives (48 - 32) * 100 /
            // 32 = 50. Anything below 32 goes negative and is clamped to 0, and anything past 64
            // is clamped to 100.
            calc_ = (timerBool - 32) * 100 / 32;
            position_ = calc_ >= 0 ? calc_ : 0;
            if (position_ > 100) {
                position_ = 100;
            }

            int score = players[0].score;
            // stagePoints is the width of the current rank band. Rank 1 starts from zero, so rank
            // 3 spans RankTable.top[3][0] - RankTable.top[2][0].
            if (currentStage == 1) {   // Previous Stage
                stagePoints = RankTable.top[currentStage][0];
            } else {
                stagePoints = RankTable.top[currentStage][0]
                        - RankTable.top[currentStage - 1][0];
            }
            if (currentStage == 1) { // Configure the points into the current stage
                stageProgress = currentCredit;
            } else if (totalScore + score * position_ / 100
                >= 2250) {
                stageProgress = -1;  // Greater than the max point
                score = 0;
            } else { stageProgress = currentCredit - RankTable.top[currentStage - 1][0]; }
            // Band width of the next rank. Rank 7 has no next row, so stagePoints + 1 is used
            // there to keep the index within RankTable.
            if (currentStage <= 6) {  // Future Stage
                nextStagePoints = RankTable.top[currentStage + 1][0]
                        - RankTable.top[currentStage][0];
            } else { nextStagePoints = stagePoints + 1; }

            // Drawing Starts here
            drawLevelSuccessScreen();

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

            int labelWidth = Sprite.getLastWidth();
            sprites[7].setPalette(0);
            sprites[7].drawString(screenGraphics, getString(81),
                labelWidth + 80 + 45, 175, 0);

            if (autoPlay) {

                if (timerBool < 32)
                {
                    logRecord(1, 28, false);
                } else if (timerBool < 64) {

                    // In the fill phase the counter advances once per draw. The bar therefore
                    // fills over 32 frames whether or not a key is pressed.
                    timerBool++;
                    logRecord(1, 28, false);
                    if ((stageProgress + score * position_ / 100) <= stagePoints) {
                    }

                } else if (timerBool == 64) {
                    timerBool++;
                    logRecord(1, 28, false);
                    if ((stageProgress + score) <= stagePoints) {
                    }
                } else if (timerBool > 64 && timerBool < 64 + 23 * playerCount) {

                    logRecord(1, 29, false);

                    // Panel index for the current 23-frame slot, clamped to the last player. With
                    // two players, timerBool 100 gives (100 - 64) / 23 = 1.
                    int l2x;
                    if ((l2x = (timerBool - 64) / 23) > playerCount - 1) { l2x = playerCount - 1; }

                    drawSelectionScreen(l2x);
                    timerBool++;
                } else {

                    loadRecord(1);

                    if ((stageProgress + score) <= stagePoints) {
                    }
                }
            } else {

                // Without autoPlay the counter waits below 32 until a key sets it. From 32 it
                // advances one frame per draw through 23 frames per player.
                if (timerBool < 32) {

                    logRecord(1, 28, false);

                } else if (timerBool < 32 + 23 * playerCount) {

                    logRecord(1, 29, false);

                } else {

                    loadRecord(1);
                }

                if (timerBool >= 32
                 && timerBool < 32 + 23 * playerCount) {

                    int l2;
                    l2 = (timerBool - 32) / 23;

                    drawSelectionScreen(l2);
                    timerBool++;
                }
            }

            // Show the hint once the animation has finished
            if ((!autoPlay || timerBool >= 64 + 23 * playerCount)
                && (autoPlay || timerBool >= 32 + 23 * playerCount)
                && !backgroundMode && isBlinkOn()) {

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

            timerBool = -1;
            if (previousState != 7 && previousState != 42 && previousState != 44) {
                logRecord(0, 0, true);
            } else {
                selection = page * 3;
            }
            bestTime = selection;

            awValue = 1;
            startTime2 = 0L;
            needsRedraw2 = true;

            dirtyFlags |= 0x01;
        }


        if (value == 4) {
            logRecord(0, 0, true);
        }

        if (value == 3) {
            timerBool = -1;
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
            if (timerBool >= 0) {
                timerBool++;
            }

            // A confirm is only accepted while idle (-1), so repeated presses during the blink do
            // not restart it.
            if ((key == 5 || key == 11 || key == 18) && timerBool == -1) {
                // start the selection timer
                if (timerBool < 0) {
                    logRecord(1, 12, false);
                    timerBool = 0;
                }

                if (key == 18) {
                    menuKeyPressed = true;
                }

                if (key == 5 || key == 11) {
                    firePressed = true;
                }
            }


            // Play 
            if (timerBool == 6) {
                actionTimer = 4;
                matchState = 42;

                /*
                  Determine if we need to turn off newflag
                */
                int position = bestTime;

                if ((seenMaps & (0x01 << position)) != 0)
                {
                    seenMaps -= (0x01 << position);
                }

                saveSettings();
                needsRedraw2 = false;
            }

            // Begin Keyboard Checking state
            if (timerBool == -1) {

                // The back key leaves for state 7 and clears any earlier confirm flag.
                if (key == 19) {
                    backPressed = true;
                    firePressed = false;
                    logRecord(1, 13, false);
                    actionTimer = 4;
                    matchState = 7;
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
            // Clears the whole 320x220 area to black first. When backgroundMode is set, only this
            // black frame is shown.
            screenGraphics.setColor(0x00000000);
            fillRectCurrent(0, 0, 320, 220);

            if (!backgroundMode) {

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

                        sprites[9].setSpacing(0);

                        currentText =
                        sprites[9].fitText(getString(xy + 198), 60);

                        sprites[9].drawTextBox(screenGraphics, currentText,
                            gx + 26, 142, 3);

                        sprites[9].clearSpacing();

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
                            if (timerBool >= 0 && timerBool / 2 % 2 == 0) {
                                sprites[42].drawAnimFrame(screenGraphics, 1,
                                            0, gx - 3, 74, 0);
                            }
                        }

                        // Blinking mark on maps that are new
                        if ((seenMaps & (0x01 << xy)) != 0 && animTick % 20 < 15) {
                            sprites[42].drawFrame(screenGraphics, 16, gx, 77, 0);
                        }

                        if (xy == selection) {
                            sprites[42].drawAnimFrame(screenGraphics, 0,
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
                    sprites[8].setSpacing(1);
                    currentText = sprites[8].fitText(title, 200);
                    sprites[8].drawTextBox(screenGraphics, currentText,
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
     * index. Phase 1 moves between stages that isStageLocked allows and, six updates after a
     * confirm, starts the stage. Phase 2 draws the cards with dotted links, details of the
     * selected stage and the animated highlight.
     */
    private void runScoringScreen(int value) {

        if (value == 0) {

            setHints(-1, -1, false);

            // Maps 0 to 1 give difficulty 0, maps 2 to 4 give 1, and map 5 gives 2.
            difficulty = bestTime <= 1 ? 0 : bestTime <= 4 ? 1 : 2;
            // Provisional value, for example level 6 gives (6 - 1) % 4 = 1. It is replaced by the
            // StageInfo table when a stage is started.
            stageType = (currentLevel - 1) % 4;
            stageDuration = 70;

            timerBool = -1;

            // Coming from state 41 starts on the first stage. Otherwise the saved cursor is
            // restored through logRecord.
            if (previousState == 41) {
                selection = 0;
                bestScore3 = 0;
            } else {
                logRecord(0, 0, true);
            }

            awValue = 1;
            startTime2 = 0L;
            needsRedraw2 = true;

            dirtyFlags |= 0x01;
        }

        if (value == 4) {

            logRecord(0, 0, true);
        }

        if (value == 3) {

            timerBool = -1;
            showBanner = false;
        }

        if (value == 1) {

            setHints(1, 2, false);
            if (findJustReleased() != -1) {
                handleKeyInput();
            }
            int key;
            key = findJustReleased();

            if (timerBool >= 0) {
                timerBool++;
            }

            if (key == 18
                    || key == 5
                    || key == 11 && timerBool == -1) {

                if (timerBool < 0) {
                    logRecord(1, 12, false);

                    timerBool = 0;
                }

                if (key == 18) {
                    menuKeyPressed = true;
                }

                if (key == 5 || key == 11) {

                    firePressed = true;
                }


            }

            // Start the chosen stage
            if (timerBool == 6) {
                stageTime = 0;
                stageScore = 0;
                stageType = StageInfo.types[bestTime][bestScore3];
                bonusEnabled = true;
                actionTimer = 1;
                matchState = 16;
                stateMode = 2;
                if (isStageNew(bestTime, bestScore3)) {
                    lastResult = -1;
                }
                // Only combined stage indices 19 and 22 get a duration of 20 instead of the
                // default 70 set in phase 0.
                if (bestTime * 5 + bestScore3 == 19 || bestTime * 5 + bestScore3 == 22) {
                    stageDuration = 20;
                }
                saveSettings();
            }

            // PRESS STATE
            if (timerBool == -1) {

                if (key == 19) {
                    backPressed = true;
                    firePressed = false;
                    logRecord(1, 13, false);
                    actionTimer = 4;
                    // The back key returns toward state 41 without starting a stage.
                    matchState = 41;

                } else if (key != 3 && key != 10) {
                    if (key == 4 || key == 12) {
                        // Move Right
                        if (selection == -1) {
                            selection = 0;
                        } else {
                            // Right wraps 4 back to 0, and left wraps 0 to 4 by adding 5 before
                            // the %. A stage refused by isStageLocked puts the cursor back on
                            // bestScore3 and plays no sound.
                            selection = (selection + 1) % 5;
                        }

                        if (!isStageLocked(bestTime, selection)) {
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

                    if (!isStageLocked(bestTime, selection)) {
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

            if (!backgroundMode) {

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
                            if (isStageLocked(bestTime, i)) {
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
                        // Frame tables are indexed by the stage's StageInfo type, so each type
                        // value must be 0 to 3.
                        int[] openFrames = {12, 15, 13, 14};
                        int[] lockedFrames = {20, 23, 21, 22};
                        if (isStageLocked(bestTime, i)) {
                            sprites[42].drawFrame(screenGraphics, lockedFrames[StageInfo.types[bestTime][i]], cardX + 5, 85, 0);
                            sprites[42].drawFrame(screenGraphics, 42, cardX + 16, 100, 0);
                        } else {
                            sprites[42].drawFrame(screenGraphics, openFrames[StageInfo.types[bestTime][i]], cardX + 5, 85, 0);
                        }
                    }

                    dirtyFlags &= (~0x01);
                    setGraphics(originalContext);
                }
                screenGraphics.drawImage(background, 0, 0, 0);

                // If there is data to display
                if (selection != -1) {
                    sprites[8].drawString(screenGraphics,
                            getString(12) + ": " + getString(222 + StageInfo.types[bestTime][bestScore3]),
                            90, 170, 4);
                    sprites[8].drawString(screenGraphics,
                            getString(107) + ": " + stageScores[bestTime * 5 + bestScore3],
                            90, 185, 4);
                    sprites[8].drawString(screenGraphics, getString(47) + ": ", 90, 201, 4);

                    // Difficulty stars
                    int starX = 90 + Sprite.getLastWidth();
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
                    if (!isStageLocked(bestTime, i)) {
                        if (i == selection) {
                            sprites[42].drawFrame(screenGraphics, selectedFrames[StageInfo.types[bestTime][i]], cardX + 5, 85, 0);
                            // Same confirm blink as the map picker, on even pairs of frames of
                            // timerBool.
                            if (timerBool >= 0 && timerBool / 2 % 2 == 0) {
                                sprites[42].drawAnimFrame(screenGraphics, 1, 0, cardX, 82, 0);
                            }
                        }
                        if (isStageNew(bestTime, i) && animTick % 20 < 15) {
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

}
