/*
 * Runs a group of menu and result screens. Each screen is one handler method that switches on a
 * step code and works through the class's shared static fields rather than through arguments. The
 * enter step sets up lists, key bindings and timers, and usually raises bit 0 of dirtyFlags. The
 * update step reads the latest released key, moves cursors, and hands control on by setting
 * pageState and nextState or by calling setPhase or setState. The paint step draws only when
 * needsRedraw or forceRedraw is set, except on the score, sound and result screens. The options
 * menu passes its choice to the toggle screen through pendingSlot, and the tutorial starts from a
 * dialog answer read through dialogPending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Per-screen handlers (score, sound prompt, options, option toggle, help, tutorial prompt and
// result screens). Each handler takes a step code: 0 enter, 1 update, 2 paint, 3 leave.
public final class GameCanvas extends Canvas implements Drawable, InputHandler, Runnable, Drawable2, Configurable {
    private static int auxTimer;
    public static int sharedState;
    private static int auxState;
    private static int auxCounter;
    private static int auxFlags;
    private static int auxIndex;
    public static int animTick;
    private static int auxValue;
    /**
     * A value of -1 means the menu is idle and the cursor follows input. A confirm sets it to 0,
     * and each later update adds one, so the selected entry acts when it reaches 6, six updates
     * after the press.
     */
    private static int selectTimer;
    private static int cursorPos2;
    private static long elapsedTime;
    /**
     * Counts the achievements newly marked by the last score screen entry. It is set back to 0
     * just before the check loop.
     */
    private static int cardCount;
    private static boolean canContinue;
    public static boolean autoMode;
    public static boolean bonusActive;
    private static boolean stateFlag;
    private static boolean holdFlag;
    private static boolean waitFlag;
    private static boolean levelFinished;
    private static int actionDelay;
    /**
     * Set together with pageState 4 when a screen hands off. Back from the options and event menus
     * uses 11, the toggle screen uses 12, opening the toggle screen uses 13, back from help uses
     * 15, and the result screen uses 41 or 42.
     */
    private static int nextState;
    private static boolean skipFlag;
    private static boolean lockFlag;
    private static String statusText;
    /**
     * Slot 0 receives cursorIndex when the options or toggle screen leaves. Slot 2 receives it
     * when help leaves.
     */
    private static int[] itemCounts;
    private static int[] valueTable;
    /**
     * Entries are compared after masking with 268435455, so only their low 28 bits decide which
     * action the entry under cursorIndex takes.
     */
    private static int[] flagTable;
    private static int cursorIndex;
    private static int pageState;
    /**
     * Holds 1, 2 or 4. The options menu picks it from entries 25, 27 or 30, and it tells the
     * toggle screen to edit soundOn, vibrateOn or cheatMode.
     */
    private static int pendingSlot;
    private static String[] textLines;
    private static int[] levelTable;
    private static int[] eventMenu;
    private static int[] toggleMenu;
    private static int[] optionsMenu;
    private static int[] scoreTable;
    private static int[] bonusTable;
    private static int[] pageIds;
    private static int[] pageStringIds;
    /**
     * This is the help pager's position. groupIndex is the text group and innerIndex is the page
     * inside it. pageCount is the overall page, which the update step keeps equal to the pages of
     * earlier groups plus innerIndex.
     */
    private static int groupIndex;
    private static int pageCount;
    private static int innerIndex;
    private static int totalCount;
    /**
     * Holds the page count of each help text, one per pageStringIds entry. Entry i is written for
     * every i, so this array must be at least as long as pageStringIds.
     */
    private static int[] groupSizes;
    private static boolean isLoading;
    /**
     * The sound and event update steps each consume this once. They clear it before reading
     * dialogResult, which is the message id (30 or 232 here), and dialogChoice, where 1 takes the
     * enabling or starting branch.
     */
    private static boolean dialogPending;
    private static int dialogResult;
    private static int dialogChoice;
    private static boolean soundOn;
    private static boolean vibrateOn;
    public static boolean cheatMode;
    /**
     * Bit 0 asks a paint step to rebuild what it draws through screenGraphics. Enter steps set it;
     * help and result paints clear it with &= -2, which clears bit 0 only.
     */
    public static int dirtyFlags;
    /**
     * Once set, the random 5-point extra in scoring is skipped for every later player. No shown
     * code clears it.
     */
    private static boolean bonusGranted;
    private static Image backgroundImage;
    protected static Graphics screenGraphics;
    private static int cursor;
    private static String titleText;
    private static Image[] images;
    public static Sprite[] sprites;
    private static String currentLabel;
    private static int introStep;
    private static long elapsedTime2;
    /**
     * Holds the result of wrapText. Element 0 is read as the number of wrapped lines.
     */
    private static short[] textWidths;
    private static boolean needsRedraw;
    public static Player[] players;
    public static int roundIndex;
    private static int activeCard;
    public static int currentPlayerId;
    public static int gameMode;
    public static int subMode;
    private static int lastBet;
    private static boolean fadeIn;
    private static boolean cancelPressed;
    private static boolean selectPressed;
    private static boolean backPressed;
    /**
     * Each player has 8 columns. Columns 0 to 4 hold capped category counts, column 5 the 15-point
     * bonus, column 6 the 5-point extra, and column 7 the total.
     */
    private static int[][] cardScores;
    /**
     * Seeds columns 0 to 4 before cards are counted, so the caps apply to the seed plus the
     * counted cards.
     */
    private static int[][] baseScores;
    private static boolean gameActive;
    private static boolean bonusFlag;
    private static int turnCount;
    /**
     * This is a byte, so incrementing it past 127 wraps to -128.
     */
    private static byte comboCount;
    private static int streakOne;
    private static int streakTwo;
    private static int streakThree;
    private static String footerText;
    public static int chapterIndex;
    public static int colIndex2;
    private static boolean limitReached;
    private static boolean inTutorial;
    private static boolean wasAttract;
    private static int eventId;
    private static boolean pendingFullReset;
    /**
     * These fields snapshot the settings before the tutorial. savedDeferred holds lastBet,
     * savedPlayerCount holds gameMode, savedLayout holds currentPlayerId and savedMode holds
     * subMode.
     */
    private static int savedDeferred;
    private static int savedPlayerCount;
    private static int savedLayout;
    private static int savedMode;
    private static boolean playerLocked;
    /**
     * Starts as null. Paint steps point it at screenGraphics with setTarget and restore the
     * previous target afterwards.
     */
    public static Graphics targetGraphics = null;
    private static boolean forceRedraw;
    /**
     * Layout centres come from these defaults, for example screenWidth >> 1 = 88.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static MIDlet midlet;

    /**
     * Score screen. Enter tallies every player's cards into cardScores, applies bonuses and
     * records streaks and achievements. Update ignores keys for 30 ticks of animTick. Paint shows
     * nothing for 15 ticks, then the panel for the cursor.
     */
    private void setCardState(int id) {
        if (id == 0) {
            setMenuKeys(-1, -1, false);
            playTone(1, false);
            updateCards();
            cardScores = new int[4][8];
            cursor = 0;
            int resetIndex = 0;
            // Every player is reset before any card total is read.
            while (resetIndex < players.length) {
                players[resetIndex].reset();
                resetIndex++;
            }
            int next = 0;
            while (next < players.length) {
                int p = next;
                int total = players[p].cardTotal;
                // All eight columns are cleared first, so values from an earlier entry never carry
                // over.
                for (int k = 0; k < 8; k++) {
                    cardScores[p][k] = 0;
                }
                for (int k = 0; k < 5; k++) {
                    cardScores[p][k] += baseScores[p][k];
                }
                // Cards are sorted into columns: 19 goes to column 4, 9 to column 3, 7 or 8 to
                // column 2, and 0, 16, 17, 18 or 20 to column 1. Any other card goes to column 0.
                for (int k = 0; k < total; k++) {
                    if (players[p].cards[k] == 19) {
                        cardScores[p][4]++;
                    } else if (players[p].cards[k] == 9) {
                        cardScores[p][3]++;
                    } else if (players[p].cards[k] == 7 || players[p].cards[k] == 8) {
                        cardScores[p][2]++;
                    } else if (players[p].cards[k] == 0 || players[p].cards[k] == 16 || players[p].cards[k] == 17 || players[p].cards[k] == 18 || players[p].cards[k] == 20) {
                        cardScores[p][1]++;
                    } else {
                        cardScores[p][0]++;
                    }
                }
                // The caps are 12, 5, 2, 1 and 1 for columns 0 to 4.
                if (cardScores[p][0] > 12) {
                    cardScores[p][0] = 12;
                }
                if (cardScores[p][1] > 5) {
                    cardScores[p][1] = 5;
                }
                if (cardScores[p][2] > 2) {
                    cardScores[p][2] = 2;
                }
                if (cardScores[p][3] > 1) {
                    cardScores[p][3] = 1;
                }
                if (cardScores[p][4] > 1) {
                    cardScores[p][4] = 1;
                }
                // A hand of exactly 21 cards adds 15 to column 5. It adds 5 more to column 6 when
                // the last card, at index 20, is 19.
                if (total == 21) {
                    cardScores[p][5] += 15;
                    if (players[p].cards[20] == 19) {
                        cardScores[p][6] = cardScores[p][6] + 5;
                    }
                }
                // Column 0 counts 5 each, column 1 counts 4, column 2 counts 3, column 3 counts 2
                // and column 4 counts 1, then both bonus columns are added. With every cap reached
                // the total is 60 + 20 + 6 + 2 + 1 = 89.
                cardScores[p][7] = cardScores[p][4] + (cardScores[p][3] << 1) + (cardScores[p][2] * 3) + (cardScores[p][1] << 2) + (cardScores[p][0] * 5) + cardScores[p][5] + cardScores[p][6];
                // A total of exactly 89, or a player score already at 89, adds 15 to the score,
                // the bonus column and the total, so 89 becomes 104. The further 5 needs
                // randomRange(0, 100) above 60 and no earlier grant.
                if (players[p].score == 89 || cardScores[p][7] == 89) {
                    players[p].score += 15;
                    cardScores[p][5] = cardScores[p][5] + 15;
                    cardScores[p][7] = cardScores[p][7] + 15;
                    if (randomRange(0, 100) > 60 && !bonusGranted) {
                        players[p].score += 5;
                        cardScores[p][6] = cardScores[p][6] + 5;
                        cardScores[p][7] = cardScores[p][7] + 5;
                        bonusGranted = true;
                    }
                }
                // A total of 105 is lowered to 104.
                if (cardScores[p][7] == 105) {
                    cardScores[p][7] = 104;
                }
                next = p + 1;
            }
            // Only gameActive rounds outside auto mode raise the streak for subMode 0, 1 or 2.
            if (gameActive && !autoMode) {
                if (subMode == 0) {
                    streakOne++;
                }
                if (subMode == 1) {
                    streakTwo++;
                }
                if (subMode == 2) {
                    streakThree++;
                }
            }
            if (!autoMode) {
                turnCount++;
            }
            cardCount = 0;
            // While bonusActive is set, comboCount grows on gameActive rounds and drops to 0
            // otherwise. When bonusActive is clear, comboCount is left as it is.
            if (bonusActive) {
                if (gameActive) {
                    comboCount = (byte) (comboCount + 1);
                } else {
                    comboCount = 0;
                }
            }
            // Ids 6 to 36 inclusive are checked. Because !autoMode is part of the test, auto
            // rounds mark nothing here and can only earn id 13 below.
            for (int i = 6; i <= 36; i++) {
                if (isConditionMet(i) && !autoMode && isCellFree(i)) {
                    markAchieved(i);
                    cardCount++;
                }
            }
            if (autoMode && isConditionMet(13) && isCellFree(13)) {
                markAchieved(13);
                cardCount++;
            }
            actionDelay = 4;
            dirtyFlags |= 1;
        }
        if (id == 1) {
            int key = findJustReleased();
            // For the first 30 ticks keys are ignored. After that a confirm calls setPhase(24),
            // and cursor moves are still handled in the same update.
            if (animTick < 30) {
                setMenuKeys(-1, -1, false);
            } else {
                setMenuKeys(-1, -1, false);
                if (key == 5 || key == 11) {
                    playSound(1, 12, false);
                    boolean bonus = bonusActive;
                    setPhase(24);
                }
                if (key == 3 || key == 10) {
                    cursor--;
                }
                if (key == 4 || key == 12) {
                    cursor++;
                }
                // The cursor wraps: it runs 0 to 1 in gameMode 1 and 0 to 3 otherwise. For
                // example, at 3, key 4 gives 4, which wraps to 0.
                if (gameMode == 1) {
                    if (cursor < 0) {
                        cursor = 1;
                    }
                    if (cursor > 1) {
                        cursor = 0;
                    }
                } else {
                    if (cursor < 0) {
                        cursor = 3;
                    }
                    if (cursor > 3) {
                        cursor = 0;
                    }
                }
            }
        }
        if (id == 2) {
            // Under 15 ticks nothing is drawn and fadeIn is set.
            if (animTick < 15) {
                fadeIn = true;
                return;
            }
            // From 15 to 29 ticks only the panel is drawn, with no footer.
            if (animTick < 30) {
                if (gameMode == 1) {
                    // gameMode 1 shows panels 4 and 5 instead of 0 to 3.
                    updateSelectScreen(cursor + 4);
                    return;
                } else {
                    updateSelectScreen(cursor);
                    return;
                }
            }
            if (gameMode == 1) {
                updateSelectScreen(cursor + 4);
            } else {
                updateSelectScreen(cursor);
            }
            // fadeIn is still true on the first frame at 30 ticks or later, so the footer first
            // appears on a later blink. The clip limits it to the bottom 30 rows.
            if (blinkPhase() && !fadeIn) {
                screenGraphics.setClip(0, screenHeight - 30, screenWidth, 30);
                drawLabel(8, 0, footerText, screenWidth >> 1, Configurable.FOOTER_Y, 3);
            }
            fadeIn = false;
        }
    }

    /**
     * Sound prompt screen. It asks about sound unless an app property skips the question, then
     * moves on to phase 7 when confirm is pressed.
     */
    private static void setSoundState(int id) {
        if (id == 0) {
            setMenuKeys(-1, -1, false);
            String appProperty;
            // A property value of "0" turns sound on without asking. A missing or other value
            // shows message 30 and sets isLoading, which stops the paint step from drawing the
            // image and caption.
            if ((appProperty = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null && appProperty.compareTo("0") == 0) {
                soundOn = true;
                playTone(0, true);
            } else {
                showMessage(30, 0, false);
                isLoading = true;
            }
            sprites[0] = null;
            introStep = 1;
            elapsedTime2 = 0L;
            dirtyFlags |= 1;
        }
        if (id == 1) {
            // The answer is handled once. Result 30 matches the message shown on enter; choice 1
            // turns sound on and starts the tone, and any other choice leaves sound off.
            if (dialogPending) {
                dialogPending = false;
                dirtyFlags |= 1;
                if (dialogResult == 30) {
                    if (dialogChoice == 1) {
                        soundOn = true;
                        playSound(1, 12, false);
                        playTone(0, true);
                    } else {
                        soundOn = false;
                    }
                }
            }
            int key = findJustReleased();
            // Confirm moves to phase 7 whatever the sound answer was.
            if (key == 5 || key == 11) {
                playSound(1, 12, false);
                setPhase(7);
            }
        }
        if (id == 2) {
            setClip(0, 0, screenWidth, screenHeight);
            if (!isLoading) {
                targetGraphics.drawImage(images[0], 0, 0, 0);
            }
            if (!isLoading && blinkPhase()) {
                setClip(0, 0, screenWidth, screenHeight);
                int textId = 40;
                // shadowed caption: three offset passes, then the face
                drawLabel(8, 2, getStringEntry(40), (screenWidth >> 1) + 1, Drawable.TITLE_Y + 1, 3);
                int textId2 = 40;
                drawLabel(8, 2, getStringEntry(40), (screenWidth >> 1) + 1, Drawable.TITLE_Y, 3);
                int textId3 = 40;
                drawLabel(8, 2, getStringEntry(40), screenWidth >> 1, Drawable.TITLE_Y + 1, 3);
                int textId4 = 40;
                drawLabel(8, 0, getStringEntry(40), screenWidth >> 1, Drawable.TITLE_Y, 3);
            }
        }
    }

    /**
     * Options menu. The entry confirmed at a timer value of 6 opens the toggle screen with
     * pendingSlot set; key 19 goes back to state 11.
     */
    private void setItemState(int id) {
        if (id == 0) {
            setList(2, optionsMenu, 5);
            setMenuKeys(1, 2, false);
            selectTimer = -1;
            cursorIndex = 0;
            introStep = 1;
            elapsedTime2 = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        // On leave, the cursor is kept in itemCounts[0] and the menu returns to idle.
        if (id == 3) {
            itemCounts[0] = cursorIndex;
            selectTimer = -1;
        }
        if (id == 1) {
            // The cursor moves only while the menu is idle, so after a confirm the highlighted
            // entry stays fixed until it acts.
            if (selectTimer == -1) {
                moveCursor();
            }
            if (selectTimer >= 0) {
                selectTimer++;
            }
            int key = findJustReleased();
            // Only the first confirm plays the click and starts the timer. Later presses during
            // the countdown only set flags.
            if (key == 18 || key == 5 || key == 11) {
                if (selectTimer < 0) {
                    playSound(1, 12, false);
                    selectTimer = 0;
                }
                if (key == 18) {
                    cancelPressed = true;
                }
                if (key == 5 || key == 11) {
                    backPressed = true;
                }
            }
            // Back with key 19 works only while the menu is idle.
            if (selectTimer == -1 && key == 19) {
                selectPressed = true;
                backPressed = false;
                playSound(1, 13, false);
                pageState = 4;
                nextState = 11;
            }
            // The timer is not reset here, so it equals 6 on one update only and then keeps
            // counting. Entries other than 25, 27 and 30 do nothing; for example, entry 27 gives
            // pendingSlot 2.
            if (selectTimer == 6) {
                if ((flagTable[cursorIndex] & 268435455) == 25) {
                    pageState = 4;
                    nextState = 13;
                    pendingSlot = 1;
                } else if ((flagTable[cursorIndex] & 268435455) == 27) {
                    pageState = 4;
                    nextState = 13;
                    pendingSlot = 2;
                } else if ((flagTable[cursorIndex] & 268435455) == 30) {
                    pageState = 4;
                    nextState = 13;
                    pendingSlot = 4;
                }
            }
            updateTransition(true);
        }
        // The header is rebuilt only when bit 0 is set. The target is restored so that the
        // following drawing goes to the previous target.
        if (id == 2 && (needsRedraw || forceRedraw)) {
            if ((dirtyFlags & 1) != 0) {
                Graphics previous = targetGraphics;
                setTarget(screenGraphics);
                setClip(0, 0, screenWidth, screenHeight);
                drawHeader(22, true, false, false);
                setTarget(previous);
            }
            targetGraphics.drawImage(backgroundImage, 0, 0, 0);
            // The list is centred 7 rows below the middle of the list area.
            drawList(Drawable2.LIST_TOP + (Drawable2.LIST_HEIGHT >> 1) + 7);
            setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Toggle screen for the setting chosen through pendingSlot. Confirming changes the setting,
     * saves it and returns to state 12.
     */
    private void setUpgradeState(int id) {
        if (id == 0) {
            setList(-1, toggleMenu, 5);
            // The cursor starts on entry 0 when the setting is on and on entry 1 when it is off.
            if (pendingSlot == 1) {
                cursorIndex = soundOn ? 0 : 1;
            } else if (pendingSlot == 2) {
                cursorIndex = vibrateOn ? 0 : 1;
            } else if (pendingSlot == 4) {
                cursorIndex = cheatMode ? 0 : 1;
            }
            setMenuKeys(1, 2, false);
            selectTimer = -1;
            introStep = 1;
            elapsedTime2 = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (id == 3) {
            itemCounts[0] = cursorIndex;
            selectTimer = -1;
        }
        if (id == 1) {
            if (selectTimer == -1) {
                moveCursor();
            }
            if (selectTimer >= 0) {
                selectTimer++;
            }
            int key = findJustReleased();
            if (key == 18 || key == 5 || key == 11) {
                if (selectTimer < 0) {
                    // Editing sound (slot 1) plays no confirm click.
                    if (pendingSlot != 1) {
                        playSound(1, 12, false);
                    }
                    selectTimer = 0;
                }
                if (key == 18) {
                    cancelPressed = true;
                }
                if (key == 5 || key == 11) {
                    backPressed = true;
                }
            }
            if (selectTimer == -1 && key == 19) {
                selectPressed = true;
                backPressed = false;
                playSound(1, 13, false);
                pageState = 4;
                nextState = 12;
            }
            // The timer goes back to -1 so the action runs once. Entry 28 turns the setting on and
            // entry 29 turns it off, each followed by saveGame; any other entry changes nothing
            // but still returns to state 12.
            if (selectTimer == 6) {
                selectTimer = -1;
                if ((flagTable[cursorIndex] & 268435455) == 28) {
                    switch (pendingSlot) {
                        case 1:
                            soundOn = true;
                            saveGame();
                            playSound(1, 12, false);
                            break;
                        case 2:
                            vibrateOn = true;
                            saveGame();
                            vibrateDevice(300);
                            break;
                        case 4:
                            cheatMode = true;
                            saveGame();
                            // Any change to cheatMode, on or off, clears limitReached.
                            limitReached = false;
                            vibrateDevice(300);
                            break;
                    }
                } else if ((flagTable[cursorIndex] & 268435455) == 29) {
                    switch (pendingSlot) {
                        case 1:
                            // stopAllSounds runs while soundOn is still true, before it is
                            // cleared.
                            stopAllSounds();
                            soundOn = false;
                            saveGame();
                            break;
                        case 2:
                            vibrateOn = false;
                            saveGame();
                            break;
                        case 4:
                            cheatMode = false;
                            saveGame();
                            limitReached = false;
                            break;
                    }
                }
                pageState = 4;
                nextState = 12;
            }
            updateTransition(true);
        }
        if (id == 2 && (needsRedraw || forceRedraw)) {
            if ((dirtyFlags & 1) != 0) {
                Graphics previous = targetGraphics;
                setTarget(screenGraphics);
                setClip(0, 0, screenWidth, screenHeight);
                drawHeader(-1, true, false, false);
                int headerId = 0;
                // The header id matches the options entry that chose the slot: 25, 27 or 30. It is
                // 0 for any other slot.
                if (pendingSlot == 1) {
                    headerId = 25;
                } else if (pendingSlot == 2) {
                    headerId = 27;
                } else if (pendingSlot == 4) {
                    headerId = 30;
                }
                drawHeader(headerId, true, false, false);
                setTarget(previous);
            }
            targetGraphics.drawImage(backgroundImage, 0, 0, 0);
            drawList(Drawable2.LIST_TOP + (Drawable2.LIST_HEIGHT >> 1));
            setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }

    /**
     * Help pager. Enter splits each help text into pages of nine lines. Update moves one page at a
     * time across group boundaries. Paint draws the page slice with animated arrows and a page
     * counter.
     */
    private void setHelpState(int id) {
        if (id == 0) {
            updatePages();
            pageCount = 0;
            totalCount = 0;
            innerIndex = 0;
            groupIndex = 0;
            for (int i = 0; i < pageStringIds.length; i++) {
                int textId;
                int count;
                textWidths = sprites[2].wrapText(getStringEntry(textId = pageStringIds[i]), Configurable.TEXT_WIDTH, 0);
                // nine lines fit on one page
                if (textWidths[0] <= 9) {
                    // The page count is the ceiling of lines divided by 9, with a minimum of 1.
                    // For example, 20 lines gives 3 pages, 18 gives 2, and 0 gives 1.
                    count = 1;
                } else if (textWidths[0] % 9 == 0) {
                    count = textWidths[0] / 9;
                } else {
                    count = (textWidths[0] / 9) + 1;
                }
                totalCount += count;
                groupSizes[i] = count;
            }
            setMenuKeys(-1, 2, false);
            introStep = 1;
            elapsedTime2 = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (id == 3) {
            // On leave, cursorIndex goes into itemCounts[2]; the help screen itself never moves
            // cursorIndex.
            itemCounts[2] = cursorIndex;
        }
        if (id == 1) {
            updatePages();
            int key;
            if ((key = findJustReleased()) == 10 || key == 3) {
                // Stepping back from the first page of a group lands on the last page of the
                // previous group. For example, with sizes {2, 3}, group 1 page 0 becomes group 0
                // page 1.
                if (pageCount > 0) {
                    pageCount--;
                    if (innerIndex > 0) {
                        innerIndex--;
                    } else if (innerIndex == 0 && groupIndex > 0) {
                        groupIndex--;
                        innerIndex = groupSizes[groupIndex] - 1;
                    }
                    playSound(1, 11, false);
                }
                needsRedraw = true;
            }
            if (key == 12 || key == 4) {
                // Stepping forward from the last page of a group moves to page 0 of the next
                // group. It stops at totalCount - 1.
                if (pageCount < totalCount - 1) {
                    pageCount++;
                    if (innerIndex < groupSizes[groupIndex] - 1) {
                        innerIndex++;
                    } else if (innerIndex == groupSizes[groupIndex] - 1 && groupIndex < groupSizes.length - 1) {
                        innerIndex = 0;
                        groupIndex++;
                    }
                    playSound(1, 11, false);
                }
                needsRedraw = true;
            }
            if (key == 19) {
                selectPressed = true;
                backPressed = false;
                playSound(1, 13, false);
                pageState = 4;
                nextState = 15;
            }
            updateTransition(true);
        }
        if (id == 2 && (needsRedraw || forceRedraw)) {
            if ((dirtyFlags & 1) != 0) {
                Graphics previous = targetGraphics;
                setTarget(screenGraphics);
                setClip(0, 0, screenWidth, screenHeight);
                drawHeader(234, true, false, false);
                setTarget(previous);
                dirtyFlags &= -2;
            }
            targetGraphics.drawImage(backgroundImage, 0, 0, 0);
            // The left arrow shows except on the first page and the right arrow except on the
            // last. The frame follows animTick % 15: 0 to 5 gives frame 0, 6 to 10 frame 1, and 11
            // to 14 frame 2.
            if (pageCount != 0) {
                sprites[27].drawAnimFrame(targetGraphics, 1, animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 12, 115, 0);
            }
            if (pageCount != totalCount - 1) {
                sprites[27].drawAnimFrame(targetGraphics, 0, animTick % 15 > 5 ? animTick % 15 > 10 ? 2 : 1 : 0, 158, 115, 0);
            }
            setClip(0, 0, screenWidth, screenHeight);
            setClip(0, 0, screenWidth, screenHeight);
            sprites[2].setSpacing(4);
            // The page label is 1-based, for example "3 / 7".
            sprites[2].drawString(targetGraphics, new StringBuffer().append("").append(pageCount + 1).append(" / ").append(totalCount).toString(), screenWidth >> 1, Configurable.PAGE_NUMBER_Y, 3);
            sprites[10].setStyle(1);
            sprites[28].drawFrame(targetGraphics, 9, 5, 30, 0);
            int titleId;
            sprites[10].drawString(targetGraphics, getStringEntry(titleId = pageIds[groupIndex]), screenWidth >> 1, 30, 1);
            int textId;
            currentLabel = getStringEntry(textId = pageStringIds[groupIndex]);
            textWidths = sprites[2].wrapText(currentLabel, Configurable.TEXT_WIDTH, 0);
            sprites[2].drawWrappedText(targetGraphics, currentLabel, textWidths, 20, 67, innerIndex * 9, 9, 20);
            sprites[2].resetSpacing();
            // needsRedraw stays true, so the pager repaints every frame and keeps the arrows
            // animated.
            needsRedraw = true;
            // Groups from 2 on get subtitle id 223 + groupIndex - 2, so group 2 uses 223 and group
            // 3 uses 224.
            if (groupIndex >= 2) {
                int subtitleId;
                sprites[8].drawString(targetGraphics, getStringEntry(subtitleId = 223 + groupIndex - 2), screenWidth >> 1, 56, 1);
            }
        }
    }

    /**
     * Event menu. It opens help or asks question 232, and an accepting answer starts a tutorial
     * game with fixed settings after saving the current ones.
     */
    private void setEventState(int id) {
        if (id == 0) {
            setList(3, eventMenu, 5);
            setMenuKeys(1, 2, false);
            introStep = 1;
            elapsedTime2 = 0L;
            selectTimer = -1;
            needsRedraw = true;
        }
        if (id == 1) {
            // On the update that carries a dialog answer, only the answer is processed and menu
            // input is skipped.
            if (dialogPending) {
                dialogPending = false;
                elapsedTime2 = 0L;
                introStep = 1;
                selectTimer = -1;
                if (dialogResult == 232 && dialogChoice == 1) {
                    inTutorial = true;
                    eventId = 0;
                    wasAttract = true;
                    // Leaving auto mode sets pendingFullReset and canContinue.
                    if (autoMode) {
                        pendingFullReset = true;
                        autoMode = false;
                        canContinue = true;
                    }
                    // The default player is chosen before the snapshot, so the snapshot keeps that
                    // choice.
                    if (!playerLocked && bonusActive) {
                        if (gameMode == 1) {
                            currentPlayerId = 4;
                        } else {
                            currentPlayerId = 0;
                        }
                    }
                    // keep the current settings so they can be restored after the tutorial
                    savedDeferred = lastBet;
                    savedMode = subMode;
                    savedPlayerCount = gameMode;
                    savedLayout = currentPlayerId;
                    // The tutorial always runs with subMode 0, lastBet 70, gameMode 0 and player
                    // 0.
                    subMode = 0;
                    lastBet = 70;
                    gameMode = 0;
                    currentPlayerId = 0;
                    newGame();
                    // The next state depends on canPlay with the new gameMode of 0: state 1 if it
                    // returns true, state 3 otherwise.
                    if (players[activeCard].canPlay(gameMode)) {
                        setState(1);
                        return;
                    } else {
                        setState(3);
                        return;
                    }
                }
            } else {
                if (selectTimer == -1) {
                    moveCursor();
                }
                if (selectTimer >= 0) {
                    selectTimer++;
                }
                int key = findJustReleased();
                if (key == 18 || key == 5 || key == 11) {
                    if (selectTimer < 0) {
                        playSound(1, 12, false);
                        selectTimer = 0;
                    }
                    if (key == 18) {
                        cancelPressed = true;
                    }
                    if (key == 5 || key == 11) {
                        backPressed = true;
                    }
                }
                if (selectTimer == -1 && key == 19) {
                    selectPressed = true;
                    backPressed = false;
                    playSound(1, 13, false);
                    pageState = 4;
                    nextState = 11;
                }
                if (selectTimer == 6) {
                    selectTimer = -1;
                    // Entry 234, the same id the help header uses, calls setPhase(14). Entry 233
                    // sets pageState 2 and shows question 232, whose answer arrives on a later
                    // update.
                    if ((flagTable[cursorIndex] & 268435455) == 234) {
                        setPhase(14);
                    } else if ((flagTable[cursorIndex] & 268435455) == 233) {
                        pageState = 2;
                        showMessage(232, 0, false);
                    }
                }
                updateTransition(true);
            }
        }
        if (id == 2 && (needsRedraw || forceRedraw)) {
            // The screen is filled black on every paint. While isLoading is set, the header and
            // list are skipped and needsRedraw stays true, so painting continues.
            targetGraphics.setColor(0);
            fillScreenRect(0, 0, screenWidth, screenHeight);
            if (!isLoading) {
                drawHeader(23, true, false, false);
                drawList(Drawable2.LIST_TOP + (Drawable2.LIST_HEIGHT >> 1));
                setClip(0, 0, screenWidth, screenHeight);
            }
            if (!isLoading) {
                needsRedraw = false;
            }
        }
    }

    /**
     * Result screen for a chapter and column. Confirm advances the column, or the chapter after a
     * win on column 4, or calls setPhase(43) after chapter 5.
     */
    private void setResultState(int id) {
        if (id == 0) {
            setMenuKeys(-1, -1, false);
            loadStrings(titleText, 2);
            int textId;
            // The text id is 10 + chapterIndex * 5 + colIndex2, so chapter 2, column 3 gives 23.
            currentLabel = getStringEntry(textId = 10 + (chapterIndex * 5) + colIndex2);
            // The wrap width is screenWidth - 30, which is 146 at the default size.
            textWidths = sprites[7].wrapText(currentLabel, screenWidth - 30, 0);
            loadStrings(titleText, 1);
            introStep = 1;
            elapsedTime2 = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (id == 3) {
            resetGame();
        }
        if (id == 1) {
            int key;
            if ((key = findJustReleased()) == 5 || key == 11) {
                playSound(1, 12, false);
                actionDelay = 3;
                levelFinished = true;
                bonusActive = false;
                needsRedraw = false;
                // Only a gameActive or bonusFlag result on column 4 moves to the next chapter.
                // Chapter 5 instead calls setPhase(43) and returns before setPhase(5).
                if (colIndex2 == 4 && (gameActive || bonusFlag)) {
                    if (chapterIndex == 5) {
                        setPhase(43);
                        updateTransition(true);
                        return;
                    }
                    nextState = 41;
                    // The chapter advances modulo 6 and cursorPos2 mirrors it, so chapter 1
                    // becomes 2 with column 0.
                    chapterIndex = cursorPos2 = (chapterIndex + 1) % 6;
                    colIndex2 = 0;
                } else {
                    // Otherwise the column advances by one, for example from 2 to 3, with state
                    // 42.
                    nextState = 42;
                    cursorPos2 = colIndex2 + 1;
                    colIndex2++;
                }
                setPhase(5);
            }
            updateTransition(true);
        }
        if (id == 2) {
            // The static layout is composed once per bit 0 and then the bit is cleared.
            if ((dirtyFlags & 1) != 0) {
                Graphics previous = targetGraphics;
                setTarget(screenGraphics);
                setClip(0, 0, screenWidth, screenHeight);
                sprites[13].drawFrame(targetGraphics, 0, 0, 0, 0);
                sprites[28].drawFrame(targetGraphics, 8, 8, 40, 0);
                sprites[28].drawFrame(targetGraphics, 9, 5, 25, 0);
                sprites[10].setStyle(0);
                sprites[10].drawString(targetGraphics, getStringEntry(164), 15, 25, 4);
                sprites[29].drawFrame(targetGraphics, 9, 135, 0, 0);
                sprites[37].drawFrame(targetGraphics, 37, 131, 152, 0);
                sprites[10].setStyle(1);
                sprites[7].setSpacing(-10);
                // The wrapped text is centred at x = 88 from y = 81 with line step 20, drawn at
                // character spacing -10.
                sprites[7].drawWrappedText(targetGraphics, currentLabel, textWidths, screenWidth >> 1, 81, 0, 20, 1);
                sprites[7].resetSpacing();
                sprites[10].setSpacing(-8);
                currentLabel = sprites[10].fitText(getStringEntry(67), 30);
                sprites[10].drawTextBlock(targetGraphics, currentLabel, screenWidth >> 1, 50, 1);
                sprites[10].resetSpacing();
                setTarget(previous);
                dirtyFlags &= -2;
            }
            targetGraphics.drawImage(backgroundImage, 0, 0, 0);
            if (!isLoading && blinkPhase()) {
                setClip(0, 0, screenWidth, screenHeight);
                // The footer blinks at the fixed point 88, 199, which is the horizontal centre and
                // 21 rows above the bottom at the default size.
                drawLabel(8, 0, footerText, 88, 199, 3);
            }
            setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }
}
