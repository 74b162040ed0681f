/*
 * Runs the per-frame state machine of a turn-based board game in which each player takes pieces
 * from a 21-slot tray and places them on a board. updateState reads the just-released key once,
 * then dispatches on gameState. Seating, intro and tutorial-offer states (10, 11, 12, 0) lead into
 * play. Players for which isSpecialTile(gameMode) holds pick a piece in state 1 and move and
 * rotate it by key in state 2; other players are planned in state 3; state 4 applies and scores
 * each placement, then passes the turn. States 5 to 9 handle game end, board scrolling, finish
 * notices, a demo notice and a continue-or-stop menu, all sharing the static fields below.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Keeps every piece of game state in static fields, so all instances and all methods of the class
 * read and write the same values.
 */
public final class Game extends Canvas implements GameConstants, Runnable {
    /**
     * Drives the switch in updateState; values 0 to 12 have handlers, and any other value reaches
     * the default branch, which only runs updateEffects.
     */
    public static int gameState;
    /**
     * State 1 compares against this to skip its entry event when it is re-entered from placement
     * (2) or board scrolling (6).
     */
    private static int previousState;
    /**
     * Counts frames spent in state 4; zero marks the frame on which the placement is applied, and
     * later values are compared with the delay that ends the turn.
     */
    private static int stateTicks;
    private static int frameCounter;
    /**
     * The state that board scrolling (6) goes back to on key 19 or on timer expiry; set to 1 or 3
     * by the state that opened the scroll view.
     */
    private static int returnState;
    /**
     * Used as a first-frame flag: states 1, 2, 5 and 7 do their one-time work while it is true and
     * then clear it.
     */
    private static boolean stateEntered;
    /**
     * State 0 waits for this to reach its intro delay, and state 2 measures the invalid-move
     * marker against it; the quick-play path of state 12 sets it back to 0.
     */
    public static int tickCount;
    /**
     * Zeroed on every frame of state 3, right after planTurn.
     */
    private static int aiTicks;
    /**
     * Counts frames in state 11; when it reaches 80 it resets to 0 and play moves to state 0.
     */
    private static int introTicks;
    private static int scrollOffset;
    /**
     * Offset by which state 10 rotates every player's seat; in mode 1 it is first reduced by 2
     * when above 1.
     */
    private static int startSeat;
    /**
     * Counts up to 5 after placement begins, is reset on a selection or commit, and blocks all
     * placement keys in state 2 until it reaches 5.
     */
    private static int inputDelay;
    /**
     * Set to 3 after each tray cursor move and lowered by one per frame of state 1.
     */
    private static int cursorRepeatDelay;
    /**
     * Set once state 4 has applied and scored a placement; the frame-zero work of state 4 runs
     * only while it is false.
     */
    private static boolean resultsComputed;
    private static long frameStartTime;
    private static long lastFrameTime;
    /**
     * Accumulated on the first frame of state 4 from placed cells that meet cells of type 50331648
     * on other boards; updateState only ever adds to it, and any positive value adds one bonus.
     */
    private static int overlapCount;
    /**
     * Set to 0 or 1 for a manual placement when more tray pieces became active than were counted
     * before the move.
     */
    private static int moveBonus;
    /**
     * Set to 0 or 1 for a manual placement when a five-cell piece is placed and no five-cell piece
     * is left unplaced.
     */
    private static int pentominoBonus;
    /**
     * tickCount of the last rejected placement; state 2 sets it back to 0 once more than 10 ticks
     * have passed.
     */
    private static int invalidMoveTick;
    /**
     * Per-turn frame counter: state 3 commits the planned move once it reaches 16, state 8 waits
     * until it passes 16, state 1 only increments it, and the state 3 recount zeroes it.
     */
    private static int turnTicks;
    /**
     * Bonuses earned by the last manual placement, from 0 to 3; each adds 16 frames to the state 4
     * delay.
     */
    private static int bonusCount;
    /**
     * Achievements unlocked by the last placement; each adds 32 frames to the state 4 delay.
     */
    private static int achievementCount;
    private static int extraBonus;
    /**
     * Chooses the quick path of state 12: after the tutorial offer, play restarts at state 0
     * instead of seat selection.
     */
    private static boolean quickPlay;
    /**
     * In demo mode the intro delay is 0, the tutorial offer, statistics and achievements are
     * skipped, the continue menu is never shown, and state 1 shows the demo notice once.
     */
    public static boolean demoMode;
    /**
     * Keeps the current player at game start, sends state 12 back to seat selection, picks
     * different end-of-game events, and at difficulty 2 or more makes the tray cursor skip an
     * inactive slot 19.
     */
    public static boolean customSetup;
    /**
     * When set at the end of the tutorial, the tutorial queues state 5 with menu page 3 and item
     * 19 instead of calling returnToMenu.
     */
    private static boolean menuReturnPending;
    private static int menuSelection;
    private static String titleText;
    private static String messageText;
    private static String statusText;
    /**
     * Menu page and item that the tutorial sets before queueing state 5 through setPendingState.
     */
    private static int menuReturnPage;
    private static int menuReturnItem;
    private static String displayName;
    private static int[] keyHoldTimes;
    private static int[] keyStates;
    private static int[] achievementFlags;
    private static int[] keyReleaseStates;
    /**
     * One flag per seat, with four entries read; set to 1 the first time isReady is true for that
     * player, and the sum of the flags decides whether the game ends.
     */
    private static int[] playerDone;
    /**
     * Limits the demo notice of state 8 to one showing; state 8 sets it when the notice is
     * dismissed.
     */
    private static boolean demoNoticeShown;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Bit set that updateState ORs with 1, 4 and 8 when the seating or start screens change.
     */
    public static int dirtyFlags;
    public static int redrawMask;
    /**
     * While true, states 1, 2, 3 and 6 test hasTimeLeft against turnTimeLimit and change state on
     * expiry; while false, states 1 and 3 call startTimer.
     */
    private static boolean turnTimerEnabled;
    /**
     * Set together with dirtyFlags bit 1 when seating finishes or play starts.
     */
    private static boolean needsRedraw;
    /**
     * Makes state 1 select and state 2 commit without a key press; key 8 cancels it at the top of
     * updateState, and states 0 and 5 clear it.
     */
    static boolean forceMove;
    /**
     * Slot 47 is the animation that state 0 waits on before play begins; slot 23 is reset with
     * setMap(3, 1) on any key of 19 or less in state 2.
     */
    private static Animation[] animations;
    /**
     * Set to 1, with endAnimTime set to 0, whenever a player is first found finished.
     */
    private static int endAnimStage;
    private static long endAnimTime;
    /**
     * Set when a selection is made and when a player finishes.
     */
    private static boolean panelDirty;
    /**
     * Indexed by turn order; the seat arithmetic and the four-entry playerDone sum assume at most
     * four players.
     */
    public static Player[] players;
    public static int currentPlayer;
    /**
     * Index of the player at seat 0, or seat 5 in mode 1, found by scanning seats in states 11 and
     * 12.
     */
    private static int humanPlayer;
    public static int humanSeat;
    /**
     * Mode 1 uses seats 4 and 5, ends when both players are done and recentres on 58; mode 2
     * treats player i and (i+2)%4 as partners; mode 3 gives player 2 the groups of players 1 and
     * 3.
     */
    public static int gameMode;
    public static int difficulty;
    /**
     * Limit passed to hasTimeLeft; the quick-play tutorial sets it to 70, and the saved value is
     * put back when the tutorial ends.
     */
    private static int turnTimeLimit;
    /**
     * Asks the next frame of state 1 or 3 to recount the current player's playable tray pieces
     * into extra; set whenever state 4 ends a turn.
     */
    private static boolean recountPieces;
    /**
     * Only key 18 in the continue menu sets this.
     */
    private static boolean leftSoftChosen;
    /**
     * Set with confirmPressed cleared whenever key 19 closes or leaves a screen.
     */
    private static boolean backPressed;
    /**
     * Set when key 5 or 11 confirms the continue menu; cleared by every back action.
     */
    private static boolean confirmPressed;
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
    private static int menuChoice;
    /**
     * Set when continue is chosen in state 9; while set, key 19 in states 1, 3 or 4 tallies scores
     * and queues state 25 instead of its usual action.
     */
    private static boolean gameOverPending;
    /**
     * Chooses between the win and loss events logged on entry to state 5.
     */
    private static boolean playerWon;
    /**
     * Incremented for every manual placement scored in state 4.
     */
    private static int humanTurns;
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
    public static int viewX;
    public static int viewY;
    /**
     * Upper bound, plus one, for viewX and viewY outside mode 1; duelBoardViewSize plays the same
     * role in mode 1.
     */
    private static int boardViewSize;
    private static int duelBoardViewSize;
    /**
     * Once true, states 0 and 10 no longer redirect to the tutorial offer of state 12.
     */
    private static boolean tutorialDone;
    private static boolean tutorialActive;
    private static boolean tutorialFromMenu;
    /**
     * Position in the tutorial script; states 1 and 2 accept only the key that the current step
     * expects and then advance it, and step 16 ends the tutorial by moving to 17.
     */
    private static int tutorialStep;
    /**
     * Set when the tutorial was entered from demo mode, so that demo mode is switched back on when
     * it ends.
     */
    private static boolean tutorialFromDemo;
    /**
     * Settings saved when the tutorial starts and copied back when step 16 is confirmed, before
     * restoreSettings runs.
     */
    private static int savedTimeLimit;
    private static int savedGameMode;
    private static int savedHumanSeat;
    private static int savedDifficulty;
    /**
     * Tray slot taken in the last non-tutorial selection of state 1.
     */
    private static int selectedPiece;
    /**
     * Once true, state 10 assigns seats on the next frame without waiting for a key.
     */
    private static boolean seatsAssigned;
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
    static int debugFlags;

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
                    prepareGame();
                    if (!demoMode && !tutorialDone) {
                        changeGameState(12);
                    }
                    frameCounter = 0;
                    // A custom setup keeps the player chosen during seating; every other setup
                    // starts with player 0.
                    if (!customSetup) {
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
                    if (tutorialActive) {
                        selectLevel(currentPlayer);
                    }
                    // The timer stays stopped and drawing is clipped to the 320 by 220 area until
                    // play begins.
                    stopTimer();
                    setClip(0, 0, 320, 220);
                    // Waits 30 ticks before the start animation, or none in demo mode; for
                    // example, at tickCount 29 nothing moves, from 30 animation 47 advances each
                    // frame, and on the first frame it reports done the level is selected and
                    // beginPlay runs.
                    int introDelay = 30;
                    if (demoMode) {
                        introDelay = 0;
                    }
                    if (tickCount >= introDelay) {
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
                    if (stateEntered && previousState != 2 && previousState != 6) {
                        logEvent(21);
                    }
                    stateEntered = false;
                    // Reads the released key again; any key counts as activity.
                    if (findJustReleased() != -1) {
                        onKeyActivity();
                    }
                    // Hint codes for the two soft keys: the tutorial and a pending game over use
                    // -13 on the right, normal play uses -12.
                    if (tutorialActive) {
                        setHints(-10, -13, false);
                    } else if (gameOverPending) {
                        setHints(-10, -13, false);
                    } else {
                        setHints(-10, -12, false);
                    }
                    // extra becomes the number of active tray pieces after markPlayable refreshes
                    // each piece whose spin is 0; for example, 21 slots with 7 active give extra
                    // 7.
                    if (recountPieces) {
                        players[currentPlayer].extra = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].tiles[i].spin == 0) {
                                players[currentPlayer].markPlayable(players[currentPlayer].tiles[i]);
                            }
                            if (players[currentPlayer].tiles[i].active) {
                                players[currentPlayer].extra++;
                            }
                        }
                        recountPieces = false;
                    }
                    // The first time a player is done, its flag is set and the next state is
                    // chosen: in mode 1 the game ends (5) if the other player is done too,
                    // otherwise it ends only when all four flags are set; any other case shows the
                    // finish notice (7). Later frames for a player already done do nothing here.
                    if (players[currentPlayer].isReady()) {
                        if (playerDone[currentPlayer] == 0) {
                            playerDone[currentPlayer] = 1;
                            if (gameMode == 1 && playerDone[(currentPlayer + 1) % 2] == 1) {
                                changeGameState(5);
                            } else if (playerDone[0] + playerDone[1] + playerDone[2] + playerDone[3] == 4) {
                                changeGameState(5);
                            } else {
                                changeGameState(7);
                            }
                            endAnimStage = 1;
                            endAnimTime = 0L;
                            panelDirty = true;
                        }
                        break;
                    }
                    // Flags the case where the current manual player is the only one still in
                    // play.
                    if (players[currentPlayer].isSpecialTile(gameMode)
                            && playerDone[0] + playerDone[1] + playerDone[2] + playerDone[3] == 3) {
                        lastPlayerLeft = true;
                    }
                    // In demo mode a manual player's turn first shows the notice of state 8, once,
                    // and skips the rest of this frame.
                    if (demoMode && players[currentPlayer].isSpecialTile(gameMode) && !demoNoticeShown) {
                        setHints(-10, -1, false);
                        changeGameState(8);
                        return;
                    }
                    turnTicks++;
                    // On timer expiry the turn goes to the automatic state 3, and timedOut blocks
                    // the selection and back actions below.
                    if (turnTimerEnabled && !hasTimeLeft(turnTimeLimit)) {
                        changeGameState(3);
                        timedOut = true;
                    }
                    // The timer starts on the first non-tutorial frame of the turn that finds it
                    // off, unless the turn has already timed out.
                    if (!turnTimerEnabled && !tutorialActive && !timedOut) {
                        startTimer();
                    }
                    // In tutorial steps 0, 1 and 10 on the player's own seat the tray cursor is
                    // locked; step 0 only advances to 1.
                    if (tutorialActive && players[currentPlayer].seat == humanSeat
                            && (tutorialStep >= 0 && tutorialStep <= 1 || tutorialStep == 10)) {
                        if (tutorialStep == 0) {
                            tutorialStep = 1;
                        }
                    } else {
                        if (cursorRepeatDelay > 0) {
                            cursorRepeatDelay--;
                        }
                        // Any tray navigation key logs event 14 before the cursor moves.
                        if (isKeyRepeating(1) || isKeyRepeating(8) || isKeyRepeating(2) || isKeyRepeating(14)
                                || isKeyRepeating(3) || isKeyRepeating(10) || isKeyRepeating(4) || isKeyRepeating(12)) {
                            logEvent(14);
                        }
                        // Keys 1/8 and 2/14 call moveCursor with direction 0 or 1 and a step of 2;
                        // then, at difficulty 0 or 1, or in a custom setup when the cursor lands
                        // on slot 19, the cursor steps back until it rests on an active piece.
                        if (isKeyRepeating(1) || isKeyRepeating(8) || isKeyRepeating(2) || isKeyRepeating(14)) {
                            int direction = -1;
                            if (isKeyRepeating(1) || isKeyRepeating(8)) {
                                direction = 0;
                            } else if (isKeyRepeating(2) || isKeyRepeating(14)) {
                                direction = 1;
                            }
                            players[currentPlayer].moveCursor(direction, 2);
                            while ((difficulty <= 1 || difficulty > 1 && customSetup
                                    && players[currentPlayer].cursor == 19)
                                    && !players[currentPlayer].tiles[players[currentPlayer].cursor].active) {
                                players[currentPlayer].movePrevCursor();
                            }
                            cursorRepeatDelay = 3;
                        } else if (isKeyRepeating(3) || isKeyRepeating(10)) {
                            // The do-while always moves at least one slot, then keeps moving under
                            // the same skip rule as above.
                            do {
                                players[currentPlayer].moveNextCursor();
                            } while ((difficulty <= 1 || difficulty > 1 && customSetup
                                    && players[currentPlayer].cursor == 19)
                                    && !players[currentPlayer].tiles[players[currentPlayer].cursor].active);
                            cursorRepeatDelay = 3;
                        } else if (isKeyRepeating(4) || isKeyRepeating(12)) {
                            do {
                                players[currentPlayer].movePrevCursor();
                            } while ((difficulty <= 1 || difficulty > 1 && customSetup
                                    && players[currentPlayer].cursor == 19)
                                    && !players[currentPlayer].tiles[players[currentPlayer].cursor].active);
                            cursorRepeatDelay = 3;
                        }
                    }
                    // Any key press moves the tutorial past the explanatory steps 2 and 11.
                    if (tutorialActive && findJustPressed() != -1) {
                        if (tutorialStep == 2) {
                            tutorialStep = 3;
                        } else if (tutorialStep == 11) {
                            tutorialStep = 12;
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
                            inputDelay = 0;
                            // On the player's own seat in the tutorial, each step allows only its
                            // scripted action and ignores the forced path.
                            if (tutorialActive) {
                                int seat = players[currentPlayer].seat;
                                int mode = gameMode;
                                if (seat == humanSeat) {
                                    // Step 1 advances only on key 5 or 11, so a forced selection
                                    // does nothing at this step.
                                    if (tutorialStep == 1) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        tutorialStep++;
                                        break handleSelect;
                                    }
                                    // Step 3 takes the piece under the cursor, starts placement
                                    // and jumps straight to step 5.
                                    if (tutorialStep == 3) {
                                        int cursor = players[currentPlayer].cursor;
                                        players[currentPlayer].tiles[cursor].reset();
                                        changeGameState(2);
                                        tutorialStep = 5;
                                        break handleSelect;
                                    }
                                    // Step 10 advances only once exactly one piece has been
                                    // discarded.
                                    if (tutorialStep == 10 && players[currentPlayer].discardCount == 1) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        tutorialStep++;
                                        break handleSelect;
                                    }
                                    if (tutorialStep == 11) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        tutorialStep++;
                                        break handleSelect;
                                    }
                                    // Step 12 takes the piece under the cursor and starts
                                    // placement, advancing to step 13.
                                    if (tutorialStep == 12) {
                                        if (key != 11 && key != 5) {
                                            break handleSelect;
                                        }
                                        int cursor = players[currentPlayer].cursor;
                                        players[currentPlayer].tiles[cursor].reset();
                                        changeGameState(2);
                                        tutorialStep++;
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
                    if (key == 19 && !tutorialActive) {
                        backPressed = true;
                        confirmPressed = false;
                        // With a game over pending, scores are tallied, every player that is
                        // neither done nor manual takes tileRow as its score, and state 25 is
                        // queued.
                        if (gameOverPending) {
                            tallyScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                    players[i].score = players[i].tileRow;
                                }
                            }
                            gameOverPending = false;
                            setPendingState(25);
                            break;
                        }
                        if (!timedOut) {
                            // A view left off-centre by a timer expiry is recentred before
                            // scrolling resumes.
                            if (recenterView) {
                                viewX = gameMode == 1 ? 58 : 117;
                                viewY = gameMode == 1 ? 58 : 117;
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
                    if (tutorialActive) {
                        if (tutorialStep >= 5 && tutorialStep <= 8 || tutorialStep >= 12 && tutorialStep <= 15) {
                            setHints(-10, -1, false);
                        }
                    } else {
                        setHints(-10, -9, false);
                    }
                    // Timer expiry hands the rest of the placement to the automatic state 3.
                    if (turnTimerEnabled && !hasTimeLeft(turnTimeLimit)) {
                        changeGameState(3);
                    }
                    Piece piece = players[currentPlayer].currentTile();
                    // On the first frame of placement, outside mode 1 and the tutorial, the piece
                    // is put at its start position.
                    if (stateEntered && gameMode != 1 && !tutorialActive) {
                        players[currentPlayer].placeStartTile();
                        stateEntered = false;
                    }
                    // Clears the rejected-placement marker; for example, a rejection at tick 100
                    // is cleared on the first frame at tick 111.
                    if (tickCount - invalidMoveTick > 10) {
                        invalidMoveTick = 0;
                    }
                    // Tutorial step 8 advances as soon as the piece fits the board, with no key
                    // needed.
                    if (tutorialActive && tutorialStep == 8 && piece.fits(players[currentPlayer].labelLine1)) {
                        tutorialStep++;
                    }
                    // The first five frames of placement ignore every key.
                    if (inputDelay < 5) {
                        inputDelay++;
                    } else if (tutorialActive && ((tutorialStep >= 4 && tutorialStep <= 5) || tutorialStep == 7
                            || tutorialStep == 9 || (tutorialStep >= 13 && tutorialStep <= 16))
                            && players[currentPlayer].seat == humanSeat) {
                        // Step 9 commits the placement on key 5 or 11 without checking that the
                        // piece fits.
                        if (tutorialStep == 9) {
                            if (key == 5 || key == 11) {
                                tutorialStep++;
                                frameCounter = 0;
                                inputDelay = 0;
                                logEvent(20);
                                changeGameState(4);
                            }
                        } else if (tutorialStep == 13) {
                            // Step 13 accepts only the key-6 rotation, using the same pivot rule
                            // as free play.
                            if (key == 6) {
                                logEvent(17);
                                tutorialStep++;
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
                        } else if (tutorialStep == 14) {
                            if (key == 16) {
                                logEvent(17);
                                tutorialStep++;
                                int cell = piece.stateTransitions[piece.state << 2];
                                int frameCount = piece.frameCount;
                                int rotation = piece.rotation;
                                piece.originX = piece.anchorX
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                                piece.originY = piece.anchorY
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                                piece.rotate(0);
                            }
                        } else if (tutorialStep == 15) {
                            if (key == 17) {
                                logEvent(17);
                                tutorialStep++;
                                int cell = piece.stateTransitions[(piece.state << 2) + 1];
                                int frameCount = piece.frameCount;
                                int rotation = piece.rotation;
                                piece.originX = piece.anchorX
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1)];
                                piece.originY = piece.anchorY
                                        - piece.anchorOffsets[(cell * frameCount << 1) + (rotation << 1) + 1];
                                piece.rotate(1);
                            }
                        } else if (tutorialStep == 16) {
                            // Confirming step 16 ends the tutorial, brings demo mode back if the
                            // tutorial came from it, and restores the saved mode, seat, difficulty
                            // and time limit before leaving the game.
                            if (key == 5 || key == 11) {
                                logEvent(12);
                                tutorialActive = false;
                                tutorialDone = true;
                                if (tutorialFromDemo) {
                                    tutorialFromDemo = false;
                                    demoMode = true;
                                    quickPlay = false;
                                }
                                turnTimeLimit = savedTimeLimit;
                                difficulty = savedDifficulty;
                                gameMode = savedGameMode;
                                humanSeat = savedHumanSeat;
                                restoreSettings();
                                tutorialStep++;
                                // A pending menu return wins over the other exits and goes to page
                                // 3, item 19 through state 5.
                                if (menuReturnPending) {
                                    menuReturnPending = false;
                                    menuReturnPage = 3;
                                    menuReturnItem = 19;
                                    setPendingState(5);
                                    break;
                                }
                                if (tutorialFromMenu) {
                                    tutorialFromMenu = false;
                                    returnToMenu();
                                    break;
                                }
                                returnToMenu();
                                break;
                            }
                        } else if (key == 5 || key == 11) {
                            logEvent(12);
                            tutorialStep++;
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
                            if (piece.fits(players[currentPlayer].labelLine1)) {
                                frameCounter = 0;
                                inputDelay = 0;
                                logEvent(20);
                                changeGameState(4);
                            } else {
                                logEvent(19);
                                invalidMoveTick = tickCount;
                            }
                        } else if (key == 19 && tutorialStep != 8 && tutorialStep != 6) {
                            backPressed = true;
                            confirmPressed = false;
                            inputDelay = 0;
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
                        if (tutorialStep == 6 && key != -1 && key != 18 && key != 19) {
                            tutorialStep += 2;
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
                    if (turnTimerEnabled && !timedOut && !hasTimeLeft(turnTimeLimit)) {
                        changeGameState(3);
                    }
                    // The timer starts on the first frame of an automatic turn that finds it off,
                    // unless the turn has already timed out.
                    if (!turnTimerEnabled && !timedOut) {
                        startTimer();
                    }
                    // Same recount as state 1, but it also restarts the 16-frame planning count.
                    if (recountPieces) {
                        players[currentPlayer].extra = 0;
                        turnTicks = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].tiles[i].spin == 0) {
                                players[currentPlayer].markPlayable(players[currentPlayer].tiles[i]);
                            }
                            if (players[currentPlayer].tiles[i].active) {
                                players[currentPlayer].extra++;
                            }
                        }
                        recountPieces = false;
                    }
                    if (gameOverPending) {
                        setHints(-10, -13, false);
                    } else {
                        setHints(-10, -12, false);
                    }
                    // Back during an automatic turn either ends a pending game or opens scrolling
                    // recentred, returning to state 3.
                    if (key == 19 && !tutorialActive) {
                        backPressed = true;
                        confirmPressed = false;
                        if (gameOverPending) {
                            tallyScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                    players[i].score = players[i].tileRow;
                                }
                            }
                            gameOverPending = false;
                            setPendingState(25);
                        } else {
                            viewX = gameMode == 1 ? 58 : 117;
                            viewY = gameMode == 1 ? 58 : 117;
                            returnState = 3;
                            changeGameState(6);
                        }
                        logEvent(13);
                    }
                    // A finished player is handled as in state 1 and the turn is never planned.
                    if (players[currentPlayer].isReady()) {
                        if (playerDone[currentPlayer] == 0) {
                            playerDone[currentPlayer] = 1;
                            if (gameMode == 1 && playerDone[(currentPlayer + 1) % 2] == 1) {
                                changeGameState(5);
                            } else if (playerDone[0] + playerDone[1] + playerDone[2] + playerDone[3] == 4) {
                                changeGameState(5);
                            } else {
                                changeGameState(7);
                            }
                            endAnimStage = 1;
                            endAnimTime = 0L;
                            panelDirty = true;
                        }
                        break;
                    }
                    // planTurn runs every frame while turnTicks climbs and caps at 17; after a
                    // recount sets it to 0, the 16th frame clears resolved and commits the move
                    // through state 4.
                    if (turnTicks <= 16) {
                        turnTicks++;
                    }
                    players[currentPlayer].planTurn();
                    aiTicks = 0;
                    if (turnTicks >= 16) {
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
                    if (!players[currentPlayer].isSpecialTile(gameMode) && gameOverPending) {
                        setHints(-10, -13, false);
                    } else {
                        setHints(-10, -1, false);
                    }
                    // Key 19 during an automatic placement ends a pending game; otherwise it only
                    // logs event 13.
                    if (!players[currentPlayer].isSpecialTile(gameMode) && key == 19 && !tutorialActive) {
                        backPressed = true;
                        confirmPressed = false;
                        if (gameOverPending) {
                            tallyScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                    players[i].score = players[i].tileRow;
                                }
                            }
                            gameOverPending = false;
                            setPendingState(25);
                        }
                        logEvent(13);
                    }
                    if (turnTimerEnabled) {
                        hasTimeLeft(turnTimeLimit);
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
                        if (stateTicks == 0 && players[currentPlayer].isSpecialTile(gameMode)) {
                            int[] counted = new int[20];
                            int countedCells = 0;
                            for (int other = 0; other < players.length; other++) {
                                if (currentPlayer != other && gameMode != 2
                                        || currentPlayer != other && currentPlayer != (other + 2) % 4 && gameMode == 2) {
                                    for (int cell = 0; cell < piece.cellCount; cell++) {
                                        int cellX = piece.cellX(cell);
                                        int cellY = piece.cellY(cell);
                                        if (players[other].labelLine1.getCellType(cellX, cellY) == 50331648
                                                && (counted[0] != cellX || counted[1] != cellY)
                                                && (counted[2] != cellX || counted[3] != cellY)) {
                                            if (countedCells <= 1) {
                                                counted[countedCells * 2] = cellX;
                                                counted[countedCells * 2 + 1] = cellY;
                                                countedCells++;
                                            }
                                            overlapCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // For an automatic placement, matching cells are counted against the
                        // boards of manual players only.
                        if (stateTicks == 0 && !players[currentPlayer].isSpecialTile(gameMode)) {
                            for (int other = 0; other < players.length; other++) {
                                if (players[other].isSpecialTile(gameMode)) {
                                    for (int cell = 0; cell < piece.cellCount; cell++) {
                                        int cellX = piece.cellX(cell);
                                        int cellY = piece.cellY(cell);
                                        if (players[other].labelLine1.getCellType(cellX, cellY) == 50331648) {
                                            overlapCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // On the first frame, the piece is discarded into every player's state and the
                    // groups of manual players are passed to the others.
                    if (stateTicks == 0 && !resultsComputed) {
                        int[] groups = new int[300];
                        int groupCount = 0;
                        players[currentPlayer].labelLine1.copyToScreen();
                        for (int i = 0; i < players.length; i++) {
                            players[i].discardTile(piece);
                            if (players[i].isSpecialTile(gameMode)) {
                                // groups holds the positions of the latest manual player reached
                                // in index order, so a non-manual player with a lower index
                                // receives the initial empty array with count 0.
                                groups = players[i].labelLine1.positions;
                                groupCount = players[i].labelLine1.pieceCount;
                            } else if (players[i].isSpecialTile(gameMode)) {
                                groups = players[i].labelLine1.positions;
                                groupCount = players[i].labelLine1.pieceCount;
                            } else if (gameMode == 3) {
                                if (i == 2) {
                                    players[i].applyGroups(players[1].labelLine1.positions,
                                            players[1].labelLine1.pieceCount);
                                    players[i].applyGroups(players[3].labelLine1.positions,
                                            players[3].labelLine1.pieceCount);
                                } else {
                                    players[i].applyGroups(groups, groupCount);
                                }
                            } else if (gameMode != 1 && i != 2) {
                                players[i].applyGroups(groups, groupCount);
                            }
                        }
                        // Bonus and achievement counts restart for each placement, so automatic
                        // placements always have bonusCount and achievementCount at 0.
                        bonusCount = 0;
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
                            moveBonus = 0;
                            pentominoBonus = 0;
                            humanTurns++;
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
                                moveBonus = 1;
                            }
                            // The five-cell bonus needs the piece under the cursor to have five
                            // cells with none left; achievement 0 also needs a score of exactly
                            // 60, outside demo mode, while still locked.
                            if (players[currentPlayer].tiles[players[currentPlayer].cursor].cellCount == 5
                                    && pentominoesLeft == 0) {
                                pentominoBonus = 1;
                                if (!demoMode && isAchievementLocked(0) && players[currentPlayer].score == 60) {
                                    unlockAchievement(0);
                                    achievementCount++;
                                }
                            }
                            if (!demoMode) {
                                allPiecesPlaced = players[currentPlayer].discardCount == 21;
                            }
                            if (!demoMode) {
                                updateStatistics();
                            }
                            if (!demoMode) {
                                achievementResult = checkAchievements();
                            }
                            // For example, moveBonus 1, pentominoBonus 0 and overlapCount 2 give
                            // bonusCount 2.
                            bonusCount = moveBonus + pentominoBonus + (overlapCount > 0 ? 1 : 0);
                        }
                        resultsComputed = true;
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
                    } else if (stateTicks >= resultDelay + (bonusCount > 0 ? 16 * bonusCount : 0)
                            + (!players[currentPlayer].isSpecialTile(gameMode) && overlapCount > 0 ? 16 : 0)
                            + (achievementCount > 0 ? 32 * achievementCount : 0) - 1) {
                        // Ends the turn, clears the timeout, stops the timer, passes the turn and
                        // asks the next state for a recount.
                        endTurn();
                        timedOut = false;
                        frameCounter = 0;
                        stopTimer();
                        nextTurn();
                        if (!recountPieces) {
                            recountPieces = true;
                        }
                    }
                    stateTicks++;
                    break;
                }
            case 5:
                // Game end clears any forced move and logs one of four events on entry, chosen by
                // custom setup and by win or loss.
                forceMove = false;
                setHints(-10, -1, false);
                if (stateEntered) {
                    if (customSetup) {
                        if (playerWon) {
                            logToggle(9, false);
                        } else {
                            logToggle(10, false);
                        }
                    } else if (playerWon) {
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
                    if (turnTimerEnabled && !hasTimeLeft(turnTimeLimit)) {
                        recenterView = true;
                        if (players[currentPlayer].isSpecialTile(gameMode)) {
                            changeGameState(3);
                        } else {
                            changeGameState(returnState);
                        }
                    }
                    // Each step scrolls 30 units along one or both axes; for example, viewX 10
                    // scrolled left gives -20, which is clamped to 0.
                    if (isKeyStepping(8) || isKeyStepping(1)) {
                        viewY -= 30;
                    } else if (isKeyStepping(10) || isKeyStepping(3)) {
                        viewX -= 30;
                    } else if (isKeyStepping(12) || isKeyStepping(4)) {
                        viewX += 30;
                    } else if (isKeyStepping(14) || isKeyStepping(2)) {
                        viewY += 30;
                    } else if (isKeyStepping(7)) {
                        viewY -= 30;
                        viewX -= 30;
                    } else if (isKeyStepping(9)) {
                        viewX += 30;
                        viewY -= 30;
                    } else if (isKeyStepping(13)) {
                        viewX -= 30;
                        viewY += 30;
                    } else if (isKeyStepping(15)) {
                        viewX += 30;
                        viewY += 30;
                    }
                    if (viewX <= 0) {
                        viewX = 0;
                    }
                    if (viewY <= 0) {
                        viewY = 0;
                    }
                    // The upper clamp is the view size minus one; for example, a size of 240 caps
                    // both coordinates at 239.
                    int maxView = (gameMode == 1 ? duelBoardViewSize : boardViewSize) - 1;
                    if (viewX > maxView) {
                        viewX = maxView;
                    }
                    if (viewY > maxView) {
                        viewY = maxView;
                    }
                    setHints(-10, -9, false);
                    if (key == 19) {
                        backPressed = true;
                        confirmPressed = false;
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
                                && (playerDone[0] + playerDone[1] + playerDone[2] + playerDone[3] < players.length - 1
                                        && gameMode != 1
                                        || playerDone[0] + playerDone[1] + playerDone[2] + playerDone[3]
                                                <= players.length - 1 && gameMode == 1)
                                && !demoMode) {
                            changeGameState(9);
                        } else {
                            nextTurn();
                        }
                    }
                    // Advances the fade on every frame the notice is shown.
                    updateFade(true);
                    break;
                }
            case 8:
                stopTimer();
                setHints(-10, -1, false);
                // Ignores keys until turnTicks passes 16; turnTicks is not reset here, so the wait
                // depends on where it stood when the notice opened.
                if (turnTicks <= 16) {
                    turnTicks++;
                    break;
                }
                if (key != 11 && key != 5) {
                    break;
                }
                logEvent(12);
                demoNoticeShown = true;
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
                                leftSoftChosen = true;
                            }
                            if (key == 5 || key == 11) {
                                confirmPressed = true;
                            }
                            // Entry 0 stops the game with the same score tally used by the back
                            // key; entry 1 keeps playing with a game over pending and refreshes
                            // the board.
                            if (menuChoice == 0) {
                                tallyScores();
                                for (int i = 0; i < players.length; i++) {
                                    if (!players[i].isReady() && !players[i].isSpecialTile(gameMode)) {
                                        players[i].score = players[i].tileRow;
                                    }
                                }
                                setPendingState(25);
                            } else if (menuChoice == 1) {
                                gameOverPending = true;
                                continueGame();
                                refreshBoard();
                            }
                            logEvent(13);
                        }
                    } else if (menuChoice == -1) {
                        menuChoice = 0;
                    } else {
                        if (++menuChoice > 1) {
                            menuChoice = 0;
                        }
                        logEvent(13);
                    }
                    updateFade(true);
                    break;
                }
            case 10:
                {
                    setHints(-10, -1, false);
                    // Runs prepareGame on every frame of seat selection, and redirects to the
                    // tutorial offer when the tutorial is not yet done outside demo mode.
                    prepareGame();
                    if (!demoMode && !tutorialDone) {
                        changeGameState(12);
                    }
                    int pressed;
                    // Seats are assigned on key 5 or 11, or at once if seats were assigned before.
                    if ((pressed = findJustPressed()) != 11 && pressed != 5 && !seatsAssigned) {
                        break;
                    }
                    logEvent(12);
                    // For example, in mode 1 startSeat 3 becomes 1, players get seats (1 + i) % 2
                    // + 4, that is 5 then 4, and humanSeat is 5; in other modes startSeat 2 gives
                    // seats 2, 3, 0, 1 and humanSeat 2.
                    if (gameMode == 1) {
                        if (startSeat > 1) {
                            startSeat -= 2;
                        }
                        for (int i = 0; i < players.length; i++) {
                            players[i].seat = (startSeat + i) % 2 + 4;
                        }
                        humanSeat = startSeat + (startSeat > 1 ? 2 : 4);
                    } else {
                        for (int i = 0; i < players.length; i++) {
                            players[i].seat = (startSeat + i) % 4;
                        }
                        humanSeat = startSeat;
                    }
                    seatsAssigned = true;
                    introTicks = 0;
                    changeGameState(11);
                    // Moves to the 80-frame intro, updates name labels and requests redraws
                    // through bits 4, 8 and 1.
                    updateNameLabels(statusMessage);
                    dirtyFlags |= 4;
                    dirtyFlags |= 8;
                    dirtyFlags |= 1;
                    needsRedraw = true;
                    break;
                }
            case 11:
                // After 80 frames play starts at state 0 with the turn on the player at seat 0, or
                // seat 5 in mode 1.
                if (++introTicks == 80) {
                    introTicks = 0;
                    changeGameState(0);
                    dirtyFlags |= 1;
                    needsRedraw = true;
                    for (int i = 0; i < players.length; i++) {
                        if (gameMode == 1) {
                            if (players[i].seat == 5) {
                                currentPlayer = i;
                                humanPlayer = i;
                            }
                        } else if (players[i].seat == 0) {
                            currentPlayer = i;
                            humanPlayer = i;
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
                            humanPlayer = i;
                        }
                    } else if (players[i].seat == 0) {
                        currentPlayer = i;
                        humanPlayer = i;
                    }
                }
                // The choice confirmed on the previous frame is handled here: entry 0 starts the
                // tutorial, entry 1 skips it.
                if (choiceConfirmed) {
                    choiceConfirmed = false;
                    if (menuChoice == 0) {
                        humanPlayer = 0;
                        // The quick-play tutorial saves the current settings, switches to
                        // difficulty 0, mode 0, seat 0 and a time limit of 70, recreates the
                        // players and selects index 0's level.
                        if (quickPlay && !tutorialDone) {
                            tutorialActive = true;
                            tutorialStep = 0;
                            if (players[humanPlayer].isSpecialTile(gameMode)) {
                                changeGameState(1);
                            } else {
                                changeGameState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedHumanSeat = humanSeat;
                            savedTimeLimit = turnTimeLimit;
                            difficulty = 0;
                            gameMode = 0;
                            humanSeat = 0;
                            turnTimeLimit = 70;
                            players = Player.createPlayers(humanSeat, gameMode, null);
                            selectLevel(humanPlayer);
                        } else if (customSetup && !tutorialDone) {
                            tutorialActive = true;
                            tutorialStep = 0;
                            if (players[humanPlayer].isSpecialTile(gameMode)) {
                                changeGameState(1);
                            } else {
                                changeGameState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedHumanSeat = humanSeat;
                            humanSeat = 0;
                            players = Player.createPlayers(0, gameMode, null);
                            selectLevel(humanPlayer);
                        }
                        dirtyFlags |= 1;
                    } else {
                        // Skipping marks the tutorial done, restores the settings, and goes to
                        // state 0 for quick play or back to seat selection for a custom setup.
                        tutorialDone = true;
                        tutorialActive = false;
                        restoreSettings();
                        if (quickPlay) {
                            tickCount = 0;
                            dirtyFlags |= 1;
                            needsRedraw = true;
                            changeGameState(0);
                        } else if (customSetup) {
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
                    menuChoice = (menuChoice + 1) % 2;
                }
                if (menuChoice != -1 && (key == 18 || key == 11 || key == 5)) {
                    logEvent(12);
                    choiceConfirmed = true;
                }
                break;
            default:
                break;
        }
        // Effects update every frame, after whichever state ran.
        updateEffects(debugFlags);
    }
}
