/*
 * Holds the game's state in static fields that every method shares: scores and seats in players,
 * mode and difficulty, counters, and progress kept in int bitmasks and byte flag arrays. A
 * key-sequence matcher can rewrite player scores or unlock stages, then switch to state 5.
 * Achievement checks read that shared state, and some of them first recompute sticky round or hand
 * flags. Dealing gives each seat a colour once per deal. End-card lookup then takes each player's
 * first and last tile with spin 0.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements GameConstants, Runnable {

    private static int frameTick;
    private static int screenState;
    private static int blinkTimer;
    private static int animStep;
    private static int aiDelay;
    private static int keyRepeat;
    private static int bestTime;
    private static boolean dealt;
    private static long frameTime;
    private static long startTime;
    private static int roundsWon;
    private static int endTime;
    private static int achievedCount;
    public static boolean autoPlay;
    public static boolean challengeMode;
    private static boolean isSaving;
    private static String statusText;
    private static int[] layoutValues;
    private static String[] menuItems;
    private static int[] tileOrder;
    private static int[] scoreTable;
    private static String titleText;
    public static boolean inputPaused;
    public static int selectedIndex;
    static boolean cheatActivated;
    private static boolean bailoutFlag;
    private static int thirdWorldUnlocks;
    private static String playerName;
    public static Player2[] players;
    public static int currentPlayer;
    public static int gameMode;
    public static int difficulty;
    private static int turnLimit;
    private static boolean aiMode;
    private static int pointsTotal;
    /**
     * Indexed by achievement id. markAchievement sets an entry in both achievedFlags and
     * clearedLevels, and clearPending zeroes clearedLevels entries 0 to 63, so that array must
     * hold at least 64 entries.
     */
    private static byte[] achievedFlags;
    private static byte[] clearedLevels;
    private static byte[] shownFlags;
    private static byte streak;
    /**
     * These three counters add up to the total that achievements 14 to 18 compare against exact
     * values.
     */
    private static int savedLines;
    private static int savedMoves;
    private static int savedPieces;
    private static boolean bonusEnabled;
    private static boolean hitMaxScore;
    private static boolean teamMaxScore;
    private static boolean doubleFlag;
    private static boolean bigLead;
    private static boolean roundFlag;
    private static boolean irregularEnding;
    private static boolean orderedPlacement;
    /**
     * One bit per world, set by markCleared. A world index must stay in 0 to 31 to get its own
     * bit.
     */
    private static int clearedMask;
    private static int actionPoints;
    /**
     * Bit world * 5 + stage. With world up to 5 and stage up to 5 the highest bit is 30, which
     * still fits an int.
     */
    private static int clearedStageMask;
    /**
     * Holds the stage bit index plus one, so 0 means no stage has been recorded.
     */
    private static int lastStage;
    public static int currentWorld;
    private static boolean challengeCleared;
    /**
     * cheatIndex counts matched steps, and lastCheatKey keeps the key from the previous call for
     * the next step's comparison.
     */
    private static int cheatIndex;
    private static int lastCheatKey;
    private static int cheatKey;
    private static int baseColor;
    private static int[] playerColors;

    // Tracks the key sequence against the cheat code and applies the effect chosen by its last key.
    private void checkCheatCode() {
        // Each call reads one key. At step n the code compares the stored previous key, not the
        // new one, with CHEAT_CODE[n - 1]. So the key that finishes the sequence is never tested
        // against a code entry, and its value picks the branch below.
        cheatKey = readKey();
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
                // fifth stage, if the next world is not yet done and currentWorld is at most 4, it
                // marks that world pending, records the expected stage and marks it cleared.
                if (screenState == 42) {
                    for (int i = 0; i < 5; i++) {
                        markSeen(currentWorld, i + 1);
                        if (i == 4 && isNotDone(currentWorld + 1) && currentWorld <= 4) {
                            markPending(currentWorld + 1);
                            setExpected(currentWorld, i + 1);
                            markCleared(currentWorld + 1);
                        }
                    }
                    return;
                }
                // Seats passing isSpecialTile get 80. With autoPlay every seat i is overwritten
                // with 80 - i, so four seats end at 80, 79, 78 and 77.
                aiMode = true;
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isSpecialTile(gameMode)) {
                        players[i].score = 80;
                    }
                    if (autoPlay) {
                        players[i].score = 80 - i;
                    }
                }
                enterState(5);
                if (challengeMode) {
                    challengeCleared = true;
                }
                return;
            }
            if (cheatKey == 17) {
                lastCheatKey = -1;
                cheatKey = -1;
                aiMode = false;
                for (int i = 0; i < players.length; i++) {
                    // Every seat failing isSpecialTile gets 80 + i. For example, seat 2 gets 82.
                    if (!players[i].isSpecialTile(gameMode)) {
                        players[i].score = i + 80;
                    }
                }
                enterState(5);
                return;
            }
            if (cheatKey == 6) {
                lastCheatKey = -1;
                cheatKey = -1;
                aiMode = false;
                for (int i = 0; i < players.length; i++) {
                    // Only the first qualifying seat and the seat after it (mod 4) get 80, and
                    // then the loop stops.
                    if (players[i].isSpecialTile(gameMode)) {
                        players[i].score = 80;
                        players[(i + 1) % 4].score = 80;
                        break;
                    }
                }
                enterState(5);
                return;
            }
            if (cheatKey == 8) {
                lastCheatKey = -1;
                cheatKey = -1;
                cheatActivated = true;
                return;
            }
            if (cheatKey == 15) {
                lastCheatKey = -1;
                cheatKey = -1;
                aiMode = true;
                for (int i = 0; i < players.length; i++) {
                    // The test uses currentPlayer, not i. The current player and the seat two
                    // places on both get 109 when the current player passes isSpecialTile.
                    if (players[currentPlayer].isSpecialTile(gameMode)) {
                        players[currentPlayer].score = 109;
                        players[(currentPlayer + 2) % players.length].score = 109;
                    }
                }
                enterState(5);
                if (challengeMode) {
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
     * Both arrays are written, so clearPending can later reset clearedLevels while achievedFlags
     * stays set.
     */
    private static void markAchievement(int i) {
        achievedFlags[i] = 1;
        clearedLevels[i] = 1;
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
        for (int i = 0; i < 64; i++) clearedLevels[i] = 0;
    }

    /**
     * The point checks test equality, so a milestone counts only if pointsTotal equals 50, 200,
     * 500 or 1000 exactly when this runs. Jumping past a value skips it. Each new hit also raises
     * achievedCount.
     */
    private static void checkScoreAchievements() {
        if (isNotAchieved(1) && pointsTotal == 50) {
            markAchievement(1);
            achievedCount++;
        }
        if (isNotAchieved(2) && pointsTotal == 200) {
            markAchievement(2);
            achievedCount++;
        }
        if (isNotAchieved(3) && pointsTotal == 500) {
            markAchievement(3);
            achievedCount++;
        }
        if (isNotAchieved(4) && pointsTotal == 1000) {
            markAchievement(4);
            achievedCount++;
        }
        if (isNotAchieved(5) && roundsWon >= 3) {
            markAchievement(5);
            achievedCount++;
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
                    } else if (j < 17 && players[i].tiles[players[i].discards[j]].cellCount != 4) {
                        orderedPlacement = false;
                    } else if (j < 19 && players[i].tiles[players[i].discards[j]].cellCount != 3) {
                        orderedPlacement = false;
                    } else if (j < 20 && players[i].tiles[players[i].discards[j]].cellCount != 2) {
                        orderedPlacement = false;
                    } else if (j < 21 && players[i].tiles[players[i].discards[j]].cellCount != 1) {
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
            if (difficulty == 0 && aiMode) return true;
            return false;
        case 8:
            if (difficulty == 1 && aiMode) return true;
            return false;
        case 9:
            if (difficulty == 2 && aiMode) return true;
            return false;
        case 10:
            if (gameMode == 2 && aiMode) return true;
            return false;
        case 11:
            if (gameMode == 3 && aiMode) return true;
            return false;
        case 12:
            if (gameMode == 1 && aiMode) return true;
            return false;
        case 13:
            return autoPlay;

        case 14:
            if (totalGamesPlayed == 10 && aiMode) return true;
            return false;
        case 15:
            if (totalGamesPlayed == 30 && aiMode) return true;
            return false;
        case 16:
            if (totalGamesPlayed == 50 && aiMode) return true;
            return false;
        case 17:
            if (totalGamesPlayed == 100 && aiMode) return true;
            return false;
        case 18:
            if (totalGamesPlayed == 300 && aiMode) return true;
            return false;

        case 19:
            if (savedLines == 100 && aiMode && difficulty == 0) return true;
            return false;
        case 20:
            if (savedMoves == 100 && aiMode && difficulty == 1) return true;
            return false;
        case 21:
            if (savedPieces == 100 && aiMode && difficulty == 2) return true;
            return false;

        case 22:
            return bonusEnabled;
        case 23:
            // These cases refresh the sticky flags before reading them. A true value from an
            // earlier call therefore stays true.
            updateRoundFlags();
            return hitMaxScore;
        case 24:
            updateRoundFlags();
            return teamMaxScore;
        case 25:
            if (doubleFlag && aiMode && gameMode == 0) return true;
            return false;
        case 26:
            updateRoundFlags();
            if (bigLead && aiMode) return true;
            return false;
        case 27:
            if (aiMode && turnLimit != 70) return true;
            return false;
        case 28:
            if (aiMode && roundFlag) return true;
            return false;

        case 29:
            updateHandFlags();
            return irregularEnding;
        case 30:
            updateHandFlags();
            return orderedPlacement;
        case 31:
            return challengeMode;
        case 32:
            if (challengeMode && aiMode) return true;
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
                    // The first qualifying seat takes baseColor, and the next three seats take the
                    // following colours mod 16. With baseColor 14 that gives 14, 15, 0 and 1. In
                    // mode 2 the opposite seat reuses baseColor, giving 14, 15, 14 and 1.
                    if (players[j].isSpecialTile(gameMode)) {
                        playerColors[j] = baseColor;
                        playerColors[(j + 1) % 4] = (baseColor + 1) % 16;
                        playerColors[(j + 2) % 4] = (baseColor + 2) % 16;
                        playerColors[(j + 3) % 4] = (baseColor + 3) % 16;
                        if (gameMode == 2) {
                            playerColors[(j + 2) % 4] = baseColor;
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

}
