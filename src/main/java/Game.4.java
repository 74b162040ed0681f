/*
 * Runs dialogs, game setup, saved settings, sound and vibration for the game from static state
 * shared by all its methods. drawMenu draws either a plain message panel (dialogType 0) or a
 * two-choice prompt with a blinking highlight (dialogType 1). startNewGame builds the players
 * first and then calls resetGameState, which picks the starting player and hands it to
 * selectLevel, and selectLevel decides which state the game enters. saveSettings, loadSettings and
 * resetSettings all use the same 94-byte record layout under one record name. Sound calls do
 * nothing unless gameOver2 is set, and vibration depends on hasSaveB and a time window.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, Runnable {

    private static int frameTick;
    public static int gameState;
    private static int bidLevel;
    private static int menuIndex;
    private static int animStep3;
    public static int animTick;
    private static int blinkTimer;
    private static int animFrame;
    private static boolean boardDrawn;
    private static boolean isLoaded;
    private static int bombCount;
    private static int bestScore2;
    private static int dropCounter;
    private static boolean paused;
    public static boolean autoPlay;
    public static boolean bonusEnabled;
    private static boolean finished;
    private static boolean isSaving;
    private static String statusText;
    private static int lastTouchX;
    private static int lastTouchY;
    private static boolean hintFlag;
    private static int[] savedSelection;
    private static int[] bonusTable;
    private static int[] defaultSettings;
    private static int dialogType;
    private static int dialogSelection;
    private static boolean bitFlag;
    private static int dialogTextHeight;
    private static boolean choiceLocked;
    public static boolean gameOver2;
    private static boolean hasSaveB;
    public static boolean debugMode;
    /**
     * Bit value 2 marks that the dialog panel must be drawn again; drawMenu clears the bit once it
     * has drawn the panel.
     */
    public static int dirtyFlags;
    private static boolean needsRedraw;
    private static Image background;
    protected static Graphics backBuffer;
    private static int primarySetting;
    public static Sprite[] sprites;
    private static Animation[] animations;
    private static Animation[] backTileSets;
    private static String currentText;
    private static boolean needsRedraw2;
    public static Player2[] players;
    public static int currentPlayer;
    private static int activeCard;
    public static int activeColor;
    public static int gameMode;
    private static boolean isMusicEnabled;
    private static boolean inputBlocked;
    private static String colorName;
    private static boolean gameOver;
    private static int ammoMax;
    private static int fireRate;
    private static int accumulatedScore;
    private static int lastScore;
    private static boolean hintShown;
    private static byte[] achievedFlags;
    private static byte[] bonusMask;
    private static int bufferPos;
    private static byte streak;
    private static boolean hasBonus;
    private static int savedLines;
    private static int savedMoves;
    private static int savedPieces;
    private static int achievementBits;
    private static int clearedMask;
    private static int actionPoints;
    private static int expectedStep;
    private static boolean freshStart;
    private static boolean boardReady;
    private static boolean confirmedAction;
    private static int bonusCounter;
    private static int baseSeat;
    private static int[] cardImageIndex;
    private static boolean introSkipped;
    private static int[] bestScores;
    public static Graphics screenGraphics = null;
    private static long currentTime;
    private static Display display;
    /**
     * Per-index rating values read by the isGoldRated, isSilverRated, isBronzeRated and isPlayed
     * checks.
     */
    private static byte[] keyState;
    /**
     * vibrate uses this as the earliest currentTime at which it may vibrate again.
     */
    private static long lastFrameNanos;


    /**
     * The panel height is the text height plus 32, centred on y 110; dialogType 1 adds 68 for the
     * two choice rows. For example, a dialogTextHeight of 40 gives a plain panel 72 high whose top
     * is at 74, and a prompt 140 high whose top is at 40.
     */
    private static void drawMenu() {
        sprites[8].setPalette(0);
        setClip(0, 0, 320, 220);
        int d5 = dialogTextHeight + 32;
        backBuffer.setClip(0, 0, 320, 220);
        if (dialogType == 0) {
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
                sprites[8].setTextFormat(3);
                sprites[8].drawTextBlock(screenGraphics, currentText, 160, 110, 3);
                sprites[8].clearTextFormat();
                dirtyFlags &= ~2;
                setGraphics(g);
            }
            screenGraphics.drawImage(background, 0, 0, 0);
            return;
        }
        if (dialogType == 1) {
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
            sprites[8].setTextFormat(3);
            sprites[8].setPalette(0);
            sprites[8].drawTextBlock(screenGraphics, currentText, 160, d2 + 10, 3);
            sprites[8].clearTextFormat();
            d2 += (dialogTextHeight >> 1) + 16 + 18;
            screenGraphics.setColor(-1);
            sprites[8].measureText(getString(6));
            // The height of choice string 6 sets the height of the highlight bar.
            int d7 = Sprite.getMeasuredHeight();
            // Highlight bar behind the selected choice
            if (dialogSelection != 2) {
                // Selection 1 puts the bar on the first row, selection 0 puts it 18 pixels lower
                // on the second row, and selection 2 draws no bar.
                if (sprites[30] != null) {
                    sprites[30].drawFrame(screenGraphics, 12, 80, d2 - (d7 >> 1) + (dialogSelection == 1 ? 0 : 18) + 2, 0);
                } else {
                    screenGraphics.setColor(2236962);
                    fillRectCurrent(51, d2 - (d7 >> 1) + (dialogSelection == 1 ? 0 : 18), 219, d7);
                }
            }
            d2 += 10;
            // While blinkTimer is between 0 and 6, the selected choice switches palette every two
            // ticks: ticks 0 to 6 give palettes 0,0,1,1,0,0,1. The other choice stays on palette
            // 0.
            if ((blinkTimer >= 0) && (blinkTimer <= 6)) {
                sprites[8].setPalette((blinkTimer / 2) % 2);
                if (dialogSelection == 1) {
                    sprites[8].drawString(screenGraphics, getString(6), 160, d2, 3);
                    d2 += 18;
                    sprites[8].setPalette(0);
                    sprites[8].drawString(screenGraphics, getString(7), 160, d2, 3);
                } else if (dialogSelection == 0) {
                    d2 += 18;
                    sprites[8].drawString(screenGraphics, getString(7), 160, d2, 3);
                    d2 -= 18;
                    sprites[8].setPalette(0);
                    sprites[8].drawString(screenGraphics, getString(6), 160, d2, 3);
                }
            } else {
                // Outside the blink window, the selected choice is drawn steadily in palette 1.
                sprites[8].setPalette(dialogSelection == 1 ? 1 : 0);
                sprites[8].drawString(screenGraphics, getString(6), 160, d2, 3);
                d2 += 18;
                sprites[8].setPalette(dialogSelection == 0 ? 1 : 0);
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

        if (dialogType == 1) {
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
        if (bonusEnabled && !introSkipped) {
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
        // Sprite 27 takes player 0's seat as its palette, but mode 1 always replaces it with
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

    private static boolean isGoldRated(int index) {
        // A value of 1 passes all three rating checks; otherwise the limits are 10 for gold, 5 for
        // bronze and 2 for silver.
        return keyState[index] == 1 || keyState[index] >= 10;
    }

    private static boolean isSilverRated(int index) {
        return keyState[index] == 1 || keyState[index] >= 2;
    }

    private static boolean isBronzeRated(int index) {
        return keyState[index] == 1 || keyState[index] >= 5;
    }

    private static boolean isPlayed(int index) {
        // Unlike the rating checks, a value of 1 does not count as played.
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
            data[i + 57] = (byte) (actionPoints >> i * 8);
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
        data[55] = (byte) achievementBits;
        data[56] = (byte) clearedMask;
        data[61] = (byte) expectedStep;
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

        // If the record is missing, shorter than 94 bytes or not version 1, a new record is
        // written from the current in-memory values.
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

            // Single-byte fields such as fireRate, streak, achievementBits, clearedMask,
            // expectedStep and baseSeat keep their sign when read, so a stored 0xFF reads back as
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
            achievementBits = data[55];
            clearedMask = data[56];
            expectedStep = data[61];
            actionPoints = data[57] & 0xff | (data[58] & 0xff) << 8 | (data[59] & 0xff) << 16 | (data[60] & 0xff) << 24;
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
        saveSettings();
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
        // This runs after the zeroing loop, so the low byte of actionPoints becomes 1 and the
        // stored actionPoints reads back as 1.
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

}
