/*
 * Draws the game's screens, plays sounds, keeps a seconds timer and scores each finished round,
 * all through shared static state. evaluateRound reads the stages scores and sets canClear, flagP
 * and winnerIndex, and drawPanel turns those three values into the result banner and status text,
 * so evaluateRound must run first. drawBoardStep and drawSelectionRow run once per frame and read
 * frameCounter, currentPlayer and the widgets and frames arrays. drawPlayers and drawSelectionRow
 * paint into backBufferGraphics, so the score strip and piece row stay between frames. startSound
 * keeps one AudioClip and reloads it only when a different id is asked for.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int phase;
    private static boolean loaded;
    public static int frameCounter;
    public static int frameTick;
    public static int scrollPos;
    public static int inputCode;
    /**
     * Wall-clock mark from the last resetTimer, restartTimer or running tickTimer call; tickTimer
     * adds the time since this mark to elapsedMillis.
     */
    private static long frameTime;
    public static long elapsedMillis;
    public static int animFrame;
    public static int levelIndex2;
    public static int boostFlag;
    public static int cursorY;
    public static int achievementCount;
    public static boolean altLayout;
    public static boolean confirmPending;
    public static boolean hasSaveData;
    public static int animLimit;
    public static boolean actionConfirmed;
    public static int menuCursor;
    public static int lastKey;
    public static int[] colorTable;
    public static int cursorIndex2;
    public static int cursorSide;
    public static final int[] labelIds;
    public static final int[] labelIdsAlt;
    private static boolean soundEnabled;
    private static boolean musicOn;
    public static final int[] slotOffsets;
    public static boolean timerRunning;
    public static boolean forceRedraw2;
    /**
     * Per player, the levelTable[10] value stored by the last drawSelectionRow call, used as the
     * last piece index of the first row.
     */
    private static int[] savedRowCounts;
    private static int[] itemSpacing;
    /**
     * 1 while the selected piece lies past the first-row split, else 0; drawSelectionRow compares
     * it with lastSelectionState to see a row change.
     */
    static int selectionState;
    private static int lastSelectionState;
    protected static Graphics backBufferGraphics;
    private static AudioClip music;
    private static int soundFlags;
    private static byte[][] keyBytes;
    /**
     * Id of the clip held in music; set to -1 after a failed start so the next request builds a
     * new clip.
     */
    private static int currentSoundId;
    private static int languageIndex;
    public static ScreenMetrics[] widgets;
    public static SpriteLayer[] frames;
    public static String currentText;
    public static String buttonText;
    public static PlayerData[] stages;
    public static int currentPlayer;
    public static int bestScore2;
    public static int gameMode;
    public static int difficulty;
    public static final String[] defaultLabels;
    public static String[] displayNames;
    public static int facing;
    public static boolean canClear;
    private static boolean flagP;
    public static int winnerIndex;
    public static byte[] displayedMarks;
    private static boolean flagT;
    public static int cycleA;
    public static int cycleB;
    /**
     * Best scores, indexed by cycleA * 5 + cycleB.
     */
    private static int[] highScores;
    public static Graphics screenGraphics = null;
    private static long nowMillis;
    private static int screenWidth;
    private static int screenHeight;
    private static Display display;
    /**
     * Earliest moment (against nowMillis) at which vibrate may fire again.
     */
    private static long nextVibrateMillis;

    // Builds a fresh 89-byte settings record and stores it
    private static void writeSaveRecord() {
        // Byte 0 is 1, byte 1 holds languageIndex, bytes 2 and 4 hold the sound and music flags,
        // and byte 36 holds flagT; all other bytes get fixed defaults.
        byte[] data = new byte[89];
        data[0] = 1;
        data[1] = (byte) languageIndex;
        data[2] = (byte) (soundEnabled ? 1 : 0);
        data[3] = 0;
        data[4] = (byte) (musicOn ? 1 : 0);
        // Each of the six placeholder characters is stored as one byte, filling bytes 6 to 11.
        String name = "______";
        for (int i = 0; i < name.length(); i++)
            data[6 + i] = (byte) name.charAt(i);
        data[12] = 1;
        data[13] = 1;
        data[14] = 0;
        for (int i = 0; i < 4; i++) {
            data[15 + i] = 0;
            data[19 + i] = 0;
            data[31 + i] = 0;
            data[37 + i] = 0;
            data[41 + i] = 0;
            data[45 + i] = 0;
            data[52 + i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            data[23 + i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            data[23 + i] = 0;
        }
        data[35] = 0;
        data[36] = (byte) (flagT ? 1 : 0);
        data[49] = 0;
        // The loop above cleared bytes 52 to 55, so byte 52 ends as 1 and bytes 53 to 55 stay 0.
        data[52] = 1;
        data[50] = 1;
        data[51] = 1;
        data[56] = 1;
        data[57] = 1;
        for (int i = 0; i < 30; i++) {
            data[59 + i] = 0;
        }
        writeRecord("GloftBlokus", data);
    }

    private static void drawLabel(int idx, int animId, String text, int x, int y, int align) {
        // The style stays set on widgets[2] afterwards, so later text drawn by that widget uses it
        // too.
        widgets[2].setStyle(animId);
        widgets[2].drawText(screenGraphics, text, x, y, align);
    }

    public static void playSoundEffect(int soundId) {
        // A non-looping start, so the clip plays once.
        startSound(1, soundId, false);
    }

    public static void playSoundAt(int soundId, boolean loop) {
        // With loop true the clip is played 100 times instead of once.
        startSound(0, soundId, loop);
    }

    private static void startSound(int mode, int soundId, boolean loop) {
        if (!soundEnabled)
            return;
        int volume;
        int id;
        if (loop) {
            volume = -1;
            id = soundId;
        } else {
            volume = 1;
            id = soundId;
        }
        // Negative ids mean no sound, and bit 0 of soundFlags must be set for anything to play.
        if (id < 0 || (soundFlags & 1) == 0)
            return;
        try {
            // A new clip is built only when the id changes, so asking for the same sound again
            // replays the clip already loaded.
            if (currentSoundId != id) {
                stopSound();
                // The clip is built from the whole byte array stored for this id in keyBytes.
                music = new AudioClip(3, keyBytes[id], 0, keyBytes[id].length);
            }
            if (music != null) {
                // looping sounds are played 100 times, others once
                if (volume <= 0)
                    music.play(100, 5);
                else
                    music.play(1, 5);
                currentSoundId = id;
            }
        } catch (Exception e) {
            // Resetting the id forces a fresh clip on the next request instead of reusing one that
            // failed.
            currentSoundId = -1;
            System.out.println("Sound_Start() exception e=" + e);
        }
    }

    public static void stopSound(int mode) {
        // Does nothing while sound is disabled; the mode argument plays no part in what gets
        // stopped.
        if (!soundEnabled)
            return;
        stopSound();
    }

    private static void stopAllSounds() {
        stopSound(0);
        stopSound(1);
    }

    private static void vibrate(int mode) {
        // Gated on musicOn and throttled: a vibrate at nowMillis 1000 sets the mark to 1200, and
        // another fires only once nowMillis exceeds 1200.
        if (!musicOn || nextVibrateMillis >= nowMillis)
            return;
        display.vibrate(300);
        nextVibrateMillis = nowMillis + 200L;
    }

    /**
     * Clears the result flags, then picks a winner by mode: mode 1 compares two players, mode 0
     * takes the top score of all stages, and modes 2 and 3 compare team 0+2 against team 1+3.
     */
    private static void evaluateRound() {
        canClear = false;
        flagP = false;
        winnerIndex = 0;
        if (gameMode == 1) {
            if (stages[0].score > stages[1].score) {
                winnerIndex = 0;
            } else if (stages[0].score == stages[1].score) {
                flagP = true;
            } else {
                winnerIndex = 1;
            }
            if ((stages[0].isWinning(gameMode) && winnerIndex == 0)
                    || (stages[1].isWinning(gameMode) && winnerIndex == 1)) {
                canClear = true;
            }
            if (flagP)
                canClear = false;
        }
        if (gameMode == 0) {
            for (int i = 0; i < stages.length; i++) {
                // Because of <=, the last stage holding the top score wins: scores 10, 12, 12, 5
                // give winnerIndex 2.
                if (stages[winnerIndex].score <= stages[i].score) {
                    winnerIndex = i;
                }
            }
            for (int i = 0; i < stages.length; i++) {
                // With those same scores, stage 1 equals stage 2, so the round counts as a tie and
                // canClear is later cleared.
                if (i != winnerIndex && stages[winnerIndex].score == stages[i].score) {
                    flagP = true;
                }
            }
            if (stages[winnerIndex].isWinning(0))
                canClear = true;
            if (flagP)
                canClear = false;
        }
        if (gameMode == 2 || gameMode == 3) {
            if (stages[0].score + stages[2].score > stages[1].score + stages[3].score) {
                if (stages[0].isWinning(gameMode) || stages[2].isWinning(gameMode)) {
                    canClear = true;
                }
                // In team modes winnerIndex 0 means the team of stages 0 and 2, and 1 means stages
                // 1 and 3.
                winnerIndex = 0;
            } else if (stages[0].score + stages[2].score == stages[1].score + stages[3].score) {
                flagP = true;
            } else {
                if (stages[1].isWinning(gameMode) || stages[3].isWinning(gameMode)) {
                    canClear = true;
                }
                winnerIndex = 1;
            }
            if (flagP)
                canClear = false;
        }
        if (altLayout)
            canClear = false;
        // The record slot is cycleA * 5 + cycleB; for example cycleA 1 and cycleB 3 give slot 8.
        if (confirmPending) {
            if (gameMode != 2) {
                for (int i = 0; i < stages.length; i++) {
                    // Only the first winning stage whose score beats the record updates and saves
                    // it, then the search stops.
                    if (stages[i].isWinning(gameMode) && stages[i].score > highScores[cycleA * 5 + cycleB]) {
                        highScores[cycleA * 5 + cycleB] = stages[i].score;
                        saveScores();
                        break;
                    }
                }
            } else {
                for (int i = 0; i < stages.length; i++) {
                    if (stages[i].isWinning(gameMode)) {
                        // team score: player plus partner across the table
                        int combined = stages[i].score + stages[(i + 2) % 4].score;
                        if (combined > highScores[cycleA * 5 + cycleB]) {
                            highScores[cycleA * 5 + cycleB] = combined;
                        }
                        // In this branch the scores are saved for the first winning stage even
                        // when the combined total sets no new record.
                        saveScores();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Relies on canClear, flagP and winnerIndex from evaluateRound. Banner frame 0 marks a clear,
     * 2 a tie and 1 anything else; mode 3 always uses frame 1.
     */
    final void drawPanel() {
        widgets[18].drawFrame(screenGraphics, 4, 15, 43, 0);
        if (gameMode != 3) {
            if (canClear) {
                widgets[31].drawFrame(screenGraphics, 0, 64, 61, 0);
            } else if (flagP) {
                widgets[31].drawFrame(screenGraphics, 2, 64, 61, 0);
            } else {
                widgets[31].drawFrame(screenGraphics, 1, 64, 51, 0);
            }
        } else {
            widgets[31].drawFrame(screenGraphics, 1, 64, 51, 0);
        }
        String status;
        if (altLayout) {
            if (gameMode == 3) {
                // The partner sits two seats away: colorIndex 1 pairs with (1 + 2) % 4 = 3.
                status = displayNames[stages[winnerIndex].colorIndex] + "/"
                        + displayNames[(stages[winnerIndex].colorIndex + 2) % 4];
            } else {
                status = displayNames[stages[winnerIndex].colorIndex];
            }
        } else if (canClear) {
            if (gameMode == 3) {
                status = getString(181) + " " + (winnerIndex + 1);
            } else {
                status = "";
            }
        } else if (gameMode == 2) {
            status = getString(labelIds[stages[winnerIndex].colorIndex]) + "/"
                    + getString(labelIds[(stages[winnerIndex].colorIndex + 2) % 4]);
        } else if (gameMode == 3) {
            status = getString(181) + " " + (winnerIndex + 1);
        } else {
            status = getString(gameMode == 1
                    ? labelIdsAlt[stages[winnerIndex].colorIndex - 4]
                    : labelIds[stages[winnerIndex].colorIndex]);
        }
        // A tie names no one, whatever the branches above chose.
        if (flagP)
            status = "";
        widgets[2].setStyle(1);
        widgets[2].drawText(screenGraphics, status, screenWidth >> 1, 66, 1);
        if (isHintVisible()) {
            widgets[2].setStyle(0);
            widgets[2].drawText(screenGraphics, getString(39), 64, 83, 17);
        }
    }

    static void resetTimer() {
        // Starts counting from now with nothing elapsed.
        frameTime = System.currentTimeMillis();
        elapsedMillis = 0L;
        timerRunning = true;
    }

    // Returns false once the given number of seconds has elapsed; 70 means no limit
    final boolean tickTimer(int mode) {
        if (mode == 70) {
            return true;
        }
        // Time is summed in pieces between calls, so the clock counts only the time this method is
        // being called, measured from the last mark.
        elapsedMillis += System.currentTimeMillis() - frameTime;
        // Integer division rounds down: with a limit of 30, 29999 ms gives 29 and the timer keeps
        // running; 30000 ms stops it.
        if (elapsedMillis / 1000L >= mode) {
            stopTimer();
            return false;
        }
        frameTime = System.currentTimeMillis();
        return true;
    }

    private static void restartTimer() {
        // Moves the mark to now so a pause is not counted, keeping the time already elapsed.
        frameTime = System.currentTimeMillis();
        elapsedMillis = elapsedMillis;
    }

    static void stopTimer() {
        frameTime = 0L;
        elapsedMillis = 0L;
        timerRunning = false;
    }

    static void drawPlayers() {
        // screenGraphics is pointed at the back buffer so the score strip stays drawn across
        // frames; the old target is put back at the end.
        Graphics savedTarget = screenGraphics;
        setTarget(backBufferGraphics);
        if (gameMode == 1) {
            for (int i = 0; i < stages.length; i++) {
                // Order starts at currentPlayer: with currentPlayer 1, the left half shows stage 1
                // and the right half stage 0.
                widgets[8].setStyle(stages[(currentPlayer + i) % 2].colorIndex);
                widgets[8].drawFrame(screenGraphics, 4, (screenWidth >> 1) * i, 123, 0);
                widgets[2].drawText(screenGraphics, "" + stages[(currentPlayer + i) % 2].score, 45 + i * (screenWidth >> 1), 125, 1);
            }
        } else {
            widgets[8].setStyle(stages[currentPlayer].colorIndex);
            widgets[8].drawFrame(screenGraphics, 4, 0, 123, 0);
            widgets[2].drawText(screenGraphics, "" + stages[currentPlayer].score, 45, 125, 1);
            // The other stages follow in turn order as small entries 20 pixels apart from x 60;
            // with four stages they sit at 60, 80 and 100.
            for (int i = 1; i < stages.length; i++) {
                widgets[8].setStyle(stages[(currentPlayer + i) % stages.length].colorIndex);
                widgets[8].drawFrame(screenGraphics, 5, 60 + (i - 1) * 20, 123, 0);
                widgets[2].drawText(screenGraphics, " " + stages[(currentPlayer + i) % stages.length].score, 65 + (i - 1) * 20, 125, 0);
            }
        }
        setTarget(savedTarget);
    }

    static void drawMessage(int titleId, String body, int yOffset, int maxWidth, boolean wrap) {
        widgets[2].setStyle(0);
        // Draws the dialog frames, then the title from the string table, then the body in style 1.
        widgets[17].drawFrame(screenGraphics, 6, 5, 41, 0);
        widgets[18].drawFrame(screenGraphics, 7, 11, 50, 0);
        widgets[17].drawFrame(screenGraphics, 7, 0, 41, 0);
        widgets[2].drawText(screenGraphics, getString(titleId), 64, 53, 1);
        widgets[2].setStyle(1);
        widgets[2].drawText(screenGraphics, body, 63, 70, 1);
        if (isHintVisible()) {
            widgets[2].setStyle(0);
            widgets[2].drawText(screenGraphics, getString(39), 64, 83, 17);
        }
    }

    static void drawTitleScreen(String title, int p1, int p2, int p3, boolean mirror) {
        widgets[17].drawFrame(screenGraphics, 6, 5, 41, 0);
        widgets[18].drawFrame(screenGraphics, 7, 11, 46, 0);
        widgets[17].drawFrame(screenGraphics, 7, 5, 37, 0);
        widgets[2].drawText(screenGraphics, title, 64, 49, 1);
        // Alignment -1 is set only for the wrapped prompt text; resetWrap undoes the wrap state
        // afterwards.
        widgets[2].setAlignment(-1);
        currentText = widgets[2].wrapText(getString(155), 110);
        widgets[2].drawLines(screenGraphics, currentText, 64, 64, 1);
        widgets[2].resetWrap();
        setDrawColor(-582727093);
        // highlight box under the chosen answer
        fillRect(screenGraphics, 64 - (facing == 0 ? 1 : -1) * 22 - 12, 84, 25, 11);
        widgets[2].drawText(screenGraphics, getString(61), 42, 86, 1);
        widgets[2].drawText(screenGraphics, getString(62), 86, 86, 1);
    }

    static void updateDisplayNames(String humanLabel) {
        // Every slot starts from the default label, so slots that no stage covers keep their
        // default.
        for (int i = 0; i < 6; i++) {
            displayNames[i] = defaultLabels[i];
        }
        for (int i = 0; i < stages.length; i++) {
            // bestScore2 marks the human's slot; in mode 1 it can be i + 4, since those color
            // indexes are offset by 4.
            if (bestScore2 != i && bestScore2 != i + 4) {
                if (gameMode == 2) {
                    // In mode 2 the human's partner, two seats away, also gets humanLabel;
                    // bestScore2 1 labels slot 3 as well.
                    if (i == bestScore2 + 2 || i == bestScore2 - 2) {
                        displayNames[i] = humanLabel;
                    } else {
                        displayNames[i] = getString(labelIds[i + 0]);
                    }
                } else if (gameMode == 1) {
                    displayNames[i] = getString(labelIdsAlt[i + 0]);
                } else {
                    displayNames[i] = getString(labelIds[i + 0]);
                }
            } else if (gameMode == 2) {
                displayNames[i] = humanLabel;
            } else if (gameMode == 1) {
                // Here the label goes to index bestScore2 itself, which can be 4 or 5, not to i.
                displayNames[bestScore2] = humanLabel;
            } else {
                displayNames[i] = humanLabel;
            }
        }
    }

    /**
     * Runs once per frame and advances frameCounter at the end. Frame 0 draws the stage; while the
     * player is winning, effects play from frame 5, then unlocked items are shown until startFrame
     * + oldBoost + interval, after which the unlock state is cleared.
     */
    final void drawBoardStep(int startFrame, int pieceId, int oldBoost, int interval) {
        widgets[13].setStyle(stages[currentPlayer].colorIndex);
        if (gameMode == 1)
            widgets[14].setStyle(stages[currentPlayer].colorIndex - 4);
        if (frameCounter == 0) {
            stages[currentPlayer].draw();
        } else if (frameCounter >= startFrame + oldBoost
                || !stages[currentPlayer].isWinning(gameMode)
                || cursorY <= 0) {
            if (frameCounter >= startFrame + oldBoost + interval
                    || !stages[currentPlayer].isWinning(gameMode)
                    || achievementCount <= 0) {
                achievementCount = 0;
                clearUnlocked();
            } else {
                // each unlocked item is shown for 32 frames
                int si;
                // si counts frames since the unlock display began, and si / 32 picks the item: si
                // 40 shows item 1, and the sound plays only at si 0, 32, 64 and so on.
                if ((si = frameCounter - (startFrame + oldBoost)) % 32 == 0) {
                    startSound(1, 12, false);
                }
                int[] unlockedEffects = new int[achievementCount];
                int[] unlockedText = new int[achievementCount];
                int index = 0;
                for (int i = 0; i < 6; i++) {
                    if (displayedMarks[i] != 0) {
                        // Each item's sprite frame is 2 minus its slotOffsets value, and its text
                        // id is its slot index plus 110.
                        unlockedEffects[index] = 2 - slotOffsets[i + 0];
                        unlockedText[index] = i + 110;
                        index++;
                    }
                }
                screenGraphics.setColor(2909372);
                screenGraphics.fillRect(0, 0, 128, 160);
                widgets[18].drawFrame(screenGraphics, 7, 11, 10, 0);
                widgets[2].setStyle(1);
                widgets[2].drawText(screenGraphics, getString(80), screenWidth >> 1, 14, 1);
                widgets[26].drawSprite(screenGraphics, unlockedEffects[si / 32], 0, 30, 30, 0);
                widgets[2].setAlignment(-1);
                buttonText = widgets[2].wrapText(getString(unlockedText[si / 32]), 110);
                widgets[2].drawLines(screenGraphics, buttonText, screenWidth >> 1, 92, 1);
                widgets[2].resetWrap();
            }
        } else {
            setClipRect(0, 0, screenWidth, screenHeight);
            int[] effectId = { 0, 0, 0 };
            int[] textId = { 0, 0, 0 };
            int keepNum = 0;
            // Board cells are 5 pixels wide, or 7 in mode 1, and xpos is held between 40 and
            // screenWidth - 40 so the effect stays on screen.
            int bonusScale = 5;
            if (gameMode == 1) {
                bonusScale = 7;
            }
            Piece cp = stages[currentPlayer].currentPiece();
            int xpos = Board.offsetX + cp.x * bonusScale;
            int ypos = Board.offsetY + cp.y * bonusScale;
            if (xpos < 40) {
                xpos = 40;
            }
            if (xpos > screenWidth - 40) {
                xpos = screenWidth - 40;
            }
            // Builds up to three effects in order: 1 or 2 from animFrame, then 3 for a boost, then
            // 0 for a level change; the last one does not move keepNum on.
            if (animFrame > 0) {
                if (animFrame == 1) {
                    effectId[0] = 1;
                    textId[0] = -1;
                } else {
                    effectId[0] = 2;
                    textId[0] = -1;
                }
                keepNum++;
            }
            if (boostFlag == 1) {
                effectId[keepNum] = 3;
                textId[keepNum] = -1;
                keepNum++;
            }
            if (levelIndex2 == 1) {
                effectId[keepNum] = 0;
                textId[keepNum] = -1;
            }
            // each effect runs for 32 frames, starting at frame 5
            if (frameCounter == 5) {
                frames[30].setFrame(effectId[0], 1);
                frames[30].setPosition(xpos, ypos);
                // Effect 0 is centred at (screenWidth / 2, 70) instead of at the piece.
                if (effectId[0] == 0) {
                    frames[30].setPosition(screenWidth >> 1, 70);
                }
            }
            // The next effect starts every 32 frames: at frame 37 inputCode goes from 0 to 1, and
            // at frame 69 to 2.
            if (frameCounter == 5 + 32 * (inputCode + 1)) {
                inputCode++;
                frames[30].setFrame(effectId[inputCode], 1);
                frames[30].setPosition(xpos, ypos);
                if (effectId[inputCode] == 0) {
                    frames[30].setPosition(screenWidth >> 1, 70);
                }
            }
            // cursorY acts as the number of effects to play; frames past 5 + 32 * cursorY leave
            // frames[30] alone.
            if (frameCounter < 5 + 32 * cursorY) {
                if (frameCounter == 5 + 32 * inputCode + 1) {
                    // The sound fires one frame after each effect starts; with the textId values
                    // of -1 set above, startSound returns without playing.
                    startSound(1, textId[inputCode], false);
                }
                if (frameCounter < 5 + 32 * (inputCode + 1)) {
                    frames[30].show();
                    frames[30].advance();
                }
            }
        }
        frameCounter++;
    }

    /**
     * Draws the player's unplaced pieces on one of two rows split at savedRowCounts, redrawing
     * unselected pieces only when the row changes or forceRedraw2 is set.
     */
    final void drawSelectionRow(int pieceId) {
        int selectedIndex = pieceId;
        int pieceX = 10;
        if (selectedIndex > savedRowCounts[currentPlayer]) {
            selectionState = 1;
        } else {
            selectionState = 0;
        }
        if (selectionState != lastSelectionState) {
            // On a row change, the strip from y 135 down is repainted in the back buffer, then the
            // clip is restored to the full 128 by 160 area.
            backBufferGraphics.setClip(0, 135, 128, 25);
            widgets[11].drawFrame(backBufferGraphics, 2, 0, 135, 0);
            backBufferGraphics.setClip(0, 0, 128, 160);
        }
        // The split is refreshed before the range below is worked out, so the new levelTable[10]
        // value already applies this call.
        savedRowCounts[currentPlayer] = stages[currentPlayer].levelTable[10];
        // With a split of 10, selecting piece 4 draws pieces 0 to 10, and selecting piece 14 draws
        // pieces 11 to 20.
        for (int i = (selectedIndex > savedRowCounts[currentPlayer]) ? savedRowCounts[currentPlayer] + 1 : 0; i < (
                (selectedIndex > savedRowCounts[currentPlayer]) ? 21 :
                        savedRowCounts[currentPlayer] + 1); i++) {
            int pw = widgets[15].charWidth(i, 0);
            // Pieces past index 10 are drawn 13 pixels higher.
            int yOff = (i > 10) ? (11 + 2) : 0;
            widgets[15].setStyle(stages[currentPlayer].colorIndex);
            // Only pieces in state 0 are drawn and move the x position on.
            if (stages[currentPlayer].pieces[i].state == 0) {
                // On difficulty 1 or lower every piece that is not locked gets style 6; above that
                // only piece 19 does, and only while confirmPending is set.
                if (difficulty <= 1
                        && !stages[currentPlayer].pieces[i].locked) {
                    widgets[15].setStyle(6);
                }
                if (i == 19
                        && difficulty > 1
                        && confirmPending
                        && !stages[currentPlayer].pieces[i].locked) {
                    widgets[15].setStyle(6);
                }
                if (selectedIndex == i) {
                    // The selected piece goes into the back buffer and also gets its highlight
                    // from widgets[16] drawn straight onto the screen.
                    widgets[15].drawFrame(backBufferGraphics, i, pieceX - pw, 137 - yOff, 0);
                    widgets[16].drawFrame(screenGraphics, i, pieceX - pw, 137 - yOff, 0);
                } else if (selectionState != lastSelectionState
                        || forceRedraw2) {
                    widgets[15].drawFrame(backBufferGraphics, i, pieceX - pw, 137 - yOff, 0);
                }
                // Steps past the piece's width plus a 2-pixel gap and its spacing entry, with
                // extra room for kinds 13 and 0.
                pieceX += widgets[15].itemWidth(i) + 2 + itemSpacing[i];
                if (stages[currentPlayer].pieces[i].kind == 13) {
                    pieceX += 3;
                } else if (stages[currentPlayer].pieces[i].kind == 0) {
                    pieceX++;
                }
            }
        }
        lastSelectionState = selectionState;
        int remaining = 0;
        for (int i = 0; i < 21; i++) {
            if (stages[currentPlayer].pieces[i].state == 0) {
                remaining++;
            }
        }
        // scroll arrow when the pieces do not fit on one row
        if (remaining > 11) {
            if (selectionState == 1) {
                // frameTick % 18 / 9 is 0 for ticks 0 to 8 and 1 for ticks 9 to 17, so the arrow
                // frame toggles every 9 ticks.
                widgets[5].drawSprite(screenGraphics, 0, frameTick % 18 / 9, 72 + 46, 131 + 12, 0);
            } else {
                widgets[5].drawSprite(screenGraphics, 1, frameTick % 18 / 9, 72 + 46, 131 + 12, 0);
            }
        }
        // The forced redraw applies to a single call and is cleared here.
        forceRedraw2 = false;
    }
}
