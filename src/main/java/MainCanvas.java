/*
 * Draws the in-game screens of a turn-based board game for two to four players and decides each
 * round's outcome. Every piece of state is static and shared, so the drawing helpers and the round
 * logic read the same players array, currentPlayer index and gameMode2 value. All drawing goes to
 * screenGraphics2, which must be set before any helper runs. drawPhase is stepped once per frame
 * by the animStep2 counter, moving from the piece landing through bonus effects and achievements
 * to the idle highlight. The timer methods are meant to run in order: startTimer, then repeated
 * tickTimer calls, ending in stopTimer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements GameListener, Runnable {
    /**
     * Shared game state. The drawing helpers below branch on gameMode2 (1 is a two-player layout,
     * 2 and 3 are team modes, anything else is a free-for-all).
     */
    private static int currentState;
    private static int frameCounter;
    private static int cursorColumn;
    private static int cursorRow;
    /**
     * Frame counter for drawPhase. It goes up by exactly one per drawPhase call, and every timing
     * threshold in that method is measured against it.
     */
    private static int animStep2;
    public static int animTick;
    /**
     * Index of the bonus effect currently playing in drawPhase. It is reset to 0 only in the
     * branch that also draws the active cell.
     */
    private static int animIndex;
    private static int animStep;
    private static boolean isPaused;
    private static long lastTickTime;
    private static long elapsedMillis;
    private static int clearedCount;
    private static int firstIndex;
    private static int bombFlag;
    private static int bonusStage;
    private static int bonusTotal;
    private static int achievementCount;
    private static int choiceIndex;
    public static boolean autoPlay;
    public static boolean autoReplay;
    /**
     * players holds the per-turn state, and currentPlayer indexes into it; (currentPlayer - 1 +
     * length) % length gives the previous player.
     */
    private static int[] boardColors;
    private static int[] offsetsY;
    private static int[] labelIds;
    private static int[] labelIdsAlt;
    private static short[] shortBuffer;
    private static boolean aiEnabled;
    public static SpriteSheet[] sprites;
    private static Effect[] boardSprites;
    /**
     * Three independent effects driven by animateSlots; the array needs at least three entries.
     */
    private static Effect[] labels2;
    private static String subtitleText;
    public static PlayerState[] players;
    public static int currentPlayer;
    public static int subIndex;
    public static int gameMode2;
    private static int timeLimit;
    private static String[] defaultLabels;
    private static String[] playerNames;
    private static int menuSelection2;
    private static boolean hasWon;
    private static boolean hardMode;
    private static int focusPlayer;
    /**
     * Only the first six bytes are read here; a nonzero byte marks an achievement slot that
     * drawPhase shows.
     */
    private static byte[] loadBuffer;
    public static int boardColumn;
    public static int stageIndex;
    /**
     * Read per player index as the frame to draw in drawPortrait.
     */
    private static int[] cursorPath;
    /**
     * Best results stored per board and stage at index boardColumn * 5 + stageIndex, so stageIndex
     * must stay below 5 for entries not to overlap; for example, boardColumn 2 and stageIndex 3
     * use entry 13.
     */
    private static int[] bestScores;
    /**
     * The drawing target for every helper in this class; it is null until assigned, so nothing
     * here may draw before then.
     */
    public static Graphics screenGraphics2 = null;
    private static int screenWidth = 240;

    /**
     * Runs three staggered effects, with effect i starting once progress passes i * 10. At
     * progress 15, effects 0 and 1 are drawn and effect 2 waits until progress 21. An effect is
     * restarted with a random animation and position on its start frame or whenever it has
     * finished, which makes it loop.
     */
    private static void animateSlots(int progress, int slot) {
        for (int i = 0; i < 3; i++) {
            if (progress == i * 10 || labels2[i].isFinished()) {
                labels2[i].setAnimation(randomRange(1, 3), 1);
                labels2[i].setPosition(randomRange(40, 200), randomRange(20, 60));
            }
            if (progress > i * 10) {
                labels2[i].update();
                labels2[i].render();
            }
        }
    }

    /**
     * Draws count copies of one frame of sprite 40, moving by step along x, y or both after each
     * copy; with both flags set the copies form a diagonal, and with neither they stack in one
     * place.
     */
    private static void drawRepeatedSprite(int x, int y, int frame, int step, boolean stepX, boolean stepY, int count) {
        int px = x;
        int py = y;
        for (int n = 0; n < count; n++) {
            sprites[40].drawFrame(screenGraphics2, frame, px, py, 0);
            if (stepX) {
                px += step;
            }
            if (stepY) {
                py += step;
            }
        }
    }

    /**
     * Sets focusPlayer to the winning player or team, hardMode when the top result is tied, and
     * hasWon only when a human is on the winning side with no tie. It then records a best score if
     * autoReplay is set. Call it only after all scores are final.
     */
    private static void resolveRound() {
        hasWon = false;
        hardMode = false;
        focusPlayer = 0;
        // Two players: focusPlayer is 0 or 1 by the higher score. On a tie it stays at 0, but
        // hasWon is cleared anyway.
        if (gameMode2 == 1) {
            if (players[0].score > players[1].score) {
                focusPlayer = 0;
            } else if (players[0].score == players[1].score) {
                hardMode = true;
            } else {
                focusPlayer = 1;
            }
            if (players[0].isHuman(gameMode2) && focusPlayer == 0 || players[1].isHuman(gameMode2) && focusPlayer == 1) {
                hasWon = true;
            }
            if (hardMode) {
                hasWon = false;
            }
        }
        // Free-for-all: the <= comparison lets later players take over on equal scores, so with
        // scores 5, 9, 9 the focus ends on player 2, and the second loop then sets hardMode
        // because player 1 also has 9.
        if (gameMode2 == 0) {
            for (int i = 0; i < players.length; i++) {
                if (players[focusPlayer].score <= players[i].score) {
                    focusPlayer = i;
                }
            }
            for (int i = 0; i < players.length; i++) {
                if (i != focusPlayer && players[focusPlayer].score == players[i].score) {
                    hardMode = true;
                }
            }
            if (players[focusPlayer].isHuman(0)) {
                hasWon = true;
            }
            if (hardMode) {
                hasWon = false;
            }
        }
        // team modes: players 0 and 2 play against players 1 and 3
        if (gameMode2 == 2 || gameMode2 == 3) {
            // Team totals need exactly four players, since indices 2 and 3 are read directly.
            int team1 = players[0].score + players[2].score;
            int team2 = players[1].score + players[3].score;
            if (team1 > team2) {
                // In team modes focusPlayer holds the winning team (0 or 1) rather than a player
                // index.
                focusPlayer = 0;
                if (players[0].isHuman(gameMode2) || players[2].isHuman(gameMode2)) {
                    hasWon = true;
                }
            } else if (team1 == team2) {
                hardMode = true;
            } else {
                focusPlayer = 1;
                if (players[1].isHuman(gameMode2) || players[3].isHuman(gameMode2)) {
                    hasWon = true;
                }
            }
            if (hardMode) {
                hasWon = false;
            }
        }
        // A game with autoPlay set is never reported as won, whatever the scores.
        if (autoPlay) {
            hasWon = false;
        }
        if (autoReplay) {
            // Every mode except 2 takes this branch, mode 3 included. It stores the first human
            // score above the record, saves, and returns, so at most one record is written per
            // round and nothing is saved when no human beats it.
            if (gameMode2 != 2) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isHuman(gameMode2) && players[i].score > bestScores[boardColumn * 5 + stageIndex]) {
                        bestScores[boardColumn * 5 + stageIndex] = players[i].score;
                        saveProgress();
                        return;
                    }
                }
            } else {
                // Mode 2: the first human found scores as a team with its partner at (i + 2) % 4,
                // for example player 1 with player 3. Progress is saved and the method returns
                // even when the total did not beat the record.
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isHuman(gameMode2)) {
                        int teamTotal;
                        if ((teamTotal = players[i].score + players[(i + 2) % 4].score) > bestScores[boardColumn * 5 + stageIndex]) {
                            bestScores[boardColumn * 5 + stageIndex] = teamTotal;
                        }
                        saveProgress();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts timing from now with nothing elapsed and turns aiEnabled on; tickTimer measures from
     * lastTickTime, so this must run first.
     */
    private static void startTimer() {
        lastTickTime = System.currentTimeMillis();
        elapsedMillis = 0L;
        aiEnabled = true;
    }

    /**
     * Adds the time since the last tick to elapsedMillis and returns false once whole seconds
     * reach the limit. With seconds 30, an elapsed time of 29999 ms gives 29 and the timer keeps
     * running, while 30000 ms stops the timer, which also turns aiEnabled off.
     */
    private boolean tickTimer(int seconds) {
        // a limit of 70 never runs out
        if (seconds == 70) return true;
        if ((elapsedMillis += System.currentTimeMillis() - lastTickTime) / 1000L >= seconds) {
            stopTimer();
            return false;
        }
        // Moving lastTickTime forward after each check keeps the next call from adding the same
        // interval twice.
        lastTickTime = System.currentTimeMillis();
        return true;
    }

    private static void resumeTimer() {
        lastTickTime = System.currentTimeMillis();
        elapsedMillis = elapsedMillis;
    }

    /**
     * Clears both time values and turns aiEnabled off; after this, tickTimer counts from a zero
     * lastTickTime, so startTimer or resumeTimer must run before timing again.
     */
    private static void stopTimer() {
        lastTickTime = 0L;
        elapsedMillis = 0L;
        aiEnabled = false;
    }

    /**
     * Draws an outlined box with a filled part 60 * (timeLimit - 10) / 60 pixels wide; for
     * example, timeLimit 40 fills 30 of the 60 pixels.
     */
    private static void drawTimerBar(int y) {
        screenGraphics2.setColor(701951);
        drawRect(142, y - 2, 61, 26);
        screenGraphics2.setColor(16580614);
        fillRect(143, y - 1, 60, 25);
        screenGraphics2.setColor(18431);
        fillRect(143, y - 1, 60 * (timeLimit - 10) / 60, 25);
    }

    /**
     * Draws a 154-pixel, three-line bar showing the share of timeLimit still left, taking both the
     * remaining seconds and the percentage from elapsedMillis.
     */
    private static void drawProgressBar() {
        // the frame blinks during the last ten seconds
        if (timeLimit - elapsedMillis / 1000L >= 10L) {
            screenGraphics2.setColor(12353536);
        } else if (timeLimit - elapsedMillis / 1000L >= 0L) {
            if (animTick % 10 >= 5) {
                screenGraphics2.setColor(12353536);
            } else {
                screenGraphics2.setColor(16777215);
            }
        }
        drawRect(41, 299, 156, 4);
        screenGraphics2.setColor(0);
        drawLine(42, 300, 196, 300);
        drawLine(42, 301, 196, 301);
        drawLine(42, 302, 196, 302);
        int percent;
        // Percent left is (timeLimit * 100 - elapsed ms / 10) / timeLimit. With timeLimit 30 and
        // 15000 ms elapsed this is (3000 - 1500) / 30 = 50, so the fill reaches x = 42 + 77.
        // Overrun gives a negative value, which is clamped to an empty bar.
        if ((percent = (int) (timeLimit * 100 - elapsedMillis / 10L) / timeLimit) <= 0) {
            percent = 0;
        }
        if (percent == 100) {
            screenGraphics2.setColor(16777215);
        }
        // While more than ten seconds remain the fill is steady; in the last ten it swaps color
        // every 5 animTick frames, matching the frame blink above. After time runs out no color is
        // set here, so the last one stays in use.
        if (timeLimit - elapsedMillis / 1000L >= 10L) {
            screenGraphics2.setColor(16777215);
        } else if (timeLimit - elapsedMillis / 1000L >= 0L) {
            if (animTick % 10 >= 5) {
                screenGraphics2.setColor(16777215);
            } else {
                screenGraphics2.setColor(9441296);
            }
        }
        drawLine(42, 300, 42 + percent * 154 / 100, 300);
        drawLine(42, 301, 42 + percent * 154 / 100, 301);
        drawLine(42, 302, 42 + percent * 154 / 100, 302);
    }

    /**
     * Draws the score row starting with the current player. Sprite 18 is recolored with each
     * player's characterId, so names must have an entry for every characterId in use.
     */
    private static void drawPlayerRow(String[] names) {
        sprites[8].setPalette(0);
        sprites[9].setPalette(0);
        if (gameMode2 == 1) {
            for (int i = 0; i < players.length; i++) {
                // (currentPlayer + i) % 2 places the current player in the left half and the
                // opponent 120 pixels to the right.
                sprites[18].setPalette(players[(currentPlayer + i) % 2].characterId);
                sprites[18].drawFrame(screenGraphics2, 4, i * 120, 226, 0);
                sprites[9].drawText(screenGraphics2, names[players[(currentPlayer + i) % 2].characterId], 30 + i * 120, 233, 0);
                sprites[8].drawText(screenGraphics2, new StringBuffer().append("").append(players[(currentPlayer + i) % 2].score).toString(), 103 + i * 120, 233, 1);
            }
        } else {
            sprites[18].setPalette(players[currentPlayer].characterId);
            sprites[18].drawFrame(screenGraphics2, 4, 0, 229, 0);
            sprites[9].drawText(screenGraphics2, names[players[currentPlayer].characterId], 30, 236, 0);
            sprites[8].drawText(screenGraphics2, new StringBuffer().append("").append(players[currentPlayer].score).toString(), 103, 236, 1);
            for (int i = 1; i < players.length; i++) {
                // rank counts down as i rises, so with four players the next player sits furthest
                // right at x = 200 and the one before the current player sits at x = 122, next to
                // the large current-player slot.
                int rank = players.length - i;
                sprites[18].setPalette(players[(currentPlayer + i) % players.length].characterId);
                sprites[18].drawFrame(screenGraphics2, 5, 122 + (rank - 1) * 39, 229, 0);
                sprites[18].setPalette(0);
                sprites[8].drawText(screenGraphics2, new StringBuffer().append(" ").append(players[(currentPlayer + i) % players.length].score).toString(), 130 + (rank - 1) * 39, 236, 1);
            }
        }
    }

    /**
     * Animates the hand-over of the score row over progress 0 to 8. The existing entries slide
     * right, and the new current player slides in from x = shift - 120, where shift = progress *
     * 120 / 8 is capped at 120 (progress 4 gives 60). The clip rectangle stays set after the call.
     */
    private void drawScrollingRow(int progress, int offset, String[] names) {
        if (gameMode2 == 1) {
            screenGraphics2.setColor(0);
            setClip(0, 226, 240, 17);
            fillRect(0, 226, 240, 17);
            int prevIndex = (currentPlayer - 1 + players.length) % players.length;
            int shift;
            if ((shift = progress * 120 / 8) > 120) shift = 120;
            for (int k = 0; k < players.length; k++) {
                sprites[18].setPalette(players[(prevIndex + k) % players.length].characterId);
                sprites[18].drawFrame(screenGraphics2, 4, k * 120 + shift, 227, 0);
                // The name index uses % 2 rather than % players.length, which matches only while
                // this layout has two players.
                sprites[9].drawText(screenGraphics2, names[players[(prevIndex + k) % 2].characterId], 30 + k * 120 + shift, 233, 0);
                sprites[8].drawText(screenGraphics2, new StringBuffer().append("").append(players[(prevIndex + k) % players.length].score).toString(), 103 + k * 120 + shift, 233, 1);
            }
            // During the last two steps the incoming player is drawn with palette characterId + 7,
            // which tells those frames apart from the rest of the slide.
            if (progress == 8 || progress == 7) {
                sprites[18].setPalette(players[currentPlayer].characterId + 7);
            } else {
                sprites[18].setPalette(players[currentPlayer].characterId);
            }
            sprites[18].drawFrame(screenGraphics2, 4, shift - 120, 227, 0);
            sprites[9].drawText(screenGraphics2, names[players[currentPlayer].characterId], shift - 90, 233, 0);
            sprites[8].drawText(screenGraphics2, new StringBuffer().append("").append(players[currentPlayer].score).toString(), shift - 17, 233, 1);
        } else {
            screenGraphics2.setColor(0);
            setClip(0, 229, 240, 17);
            fillRect(0, 229, 240, 17);
            int prevIndex = (currentPlayer - 1 + players.length) % players.length;
            // The small entries move only 40 pixels in total (progress * 40 / 8) while the
            // incoming large entry moves 120, so at progress 4 they have moved 20 and 60.
            int shortShift = progress * 40 / 8;
            int longShift = progress * 120 / 8;
            if (shortShift > 40) shortShift = 40;
            if (longShift > 120) longShift = 120;
            // Past step 8 the slide is over, so the static layout from drawPlayerRow is drawn
            // instead of the shifted one.
            if (progress <= 8) {
                sprites[18].setPalette(players[prevIndex].characterId);
                sprites[18].drawFrame(screenGraphics2, 4, shortShift + 0, 230, 0);
                sprites[8].drawText(screenGraphics2, new StringBuffer().append("").append(players[prevIndex].score).toString(), shortShift + 103, 236, 1);
                for (int k = 1; k < players.length; k++) {
                    int rank = players.length - k;
                    sprites[18].setPalette(players[(prevIndex + k) % players.length].characterId);
                    sprites[18].drawFrame(screenGraphics2, 5, 122 + (rank - 1) * 39 + shortShift, 230, 0);
                    sprites[8].drawText(screenGraphics2, new StringBuffer().append(" ").append(players[(prevIndex + k) % players.length].score).toString(), 140 + (rank - 1) * 39 + shortShift, 236, 1);
                }
            } else {
                drawPlayerRow(names);
            }
            if (progress == 8 || progress == 7) {
                sprites[18].setPalette(players[currentPlayer].characterId + 7);
            } else {
                sprites[18].setPalette(players[currentPlayer].characterId);
            }
            sprites[18].drawFrame(screenGraphics2, 4, longShift - 120, 230, 0);
            sprites[9].drawText(screenGraphics2, names[players[currentPlayer].characterId], longShift - 90, 236, 0);
            sprites[8].drawText(screenGraphics2, new StringBuffer().append("").append(players[currentPlayer].score).toString(), longShift - 17, 236, 1);
        }
    }

    /**
     * Draws the player portrait at a turn change, with step clamped to 0 to 8. The background
     * sub-frame uses that same step.
     */
    private static void drawPortrait(int step, int x, int y) {
        if (step > 8) step = 8;
        if (step < 0) step = 0;
        setClip(0, 0, 240, 304);
        sprites[28].drawSubFrame(screenGraphics2, 0, step, 0, 223, 0);
        int prevIndex = (currentPlayer - 1 + players.length) % players.length;
        int prevId = players[prevIndex].characterId + 1;
        int curId = players[currentPlayer].characterId + 1;
        // Outside a bonus stage, once the current player has made a move, the previous player's
        // portrait stays fully opaque and nothing else is drawn.
        if (bonusStage == 0 && players[currentPlayer].moveCount >= 1) {
            sprites[44].setPalette(prevId);
            sprites[44].setAlpha(prevId, 255, true, false);
            sprites[44].drawBlended(screenGraphics2, cursorPath[prevIndex], 6, 229, 0);
            return;
        }
        // fade out the previous player's portrait
        if (step <= 7 && step >= 1) {
            sprites[44].setPalette(prevId);
            // The opacity drops linearly with step, so step 4 gives 255 - 127 = 128, about half.
            sprites[44].setAlpha(prevId, 255 - step * 255 / 8, true, false);
            sprites[44].drawBlended(screenGraphics2, cursorPath[prevIndex], 6, 229, 0);
            return;
        }
        // At both ends of the transition the current player's portrait is shown fully opaque.
        if (step == 8 || step == 0) {
            sprites[44].setPalette(curId);
            sprites[44].setAlpha(curId, 255, true, false);
            sprites[44].drawBlended(screenGraphics2, cursorPath[currentPlayer], 6, 229, 0);
        }
    }

    /**
     * Draws a framed title and message, plus a line from getString(39) that appears only on frames
     * where isBlinkOn is true. lineOffset moves the message relative to y = 70.
     */
    private static void drawMessageBox(String title, String message, int boxX, int boxY, int lineOffset) {
        sprites[10].setPalette(1);
        sprites[28].drawFrame(screenGraphics2, 5, 15, 77, 0);
        sprites[28].drawFrame(screenGraphics2, 9, 10, 60, 0);
        sprites[10].drawText(screenGraphics2, title, 120, 82, 3);
        sprites[10].drawText(screenGraphics2, message, 120, lineOffset + 70, 3);
        if (isBlinkOn()) {
            sprites[10].drawText(screenGraphics2, getString(39), 120, 160, 17);
        }
    }

    /**
     * Draws a titled box with the text for key wrapped to 160 pixels and two options below it. The
     * marker sits at 174 + menuSelection2 * 20, so selection 0 marks the option at 184 and
     * selection 1 the one at 204. subtitleText is overwritten on each call.
     */
    private static void drawInputPrompt(String label, int key, int x, int y, boolean highlight) {
        sprites[10].setPalette(1);
        sprites[28].drawFrame(screenGraphics2, 3, 15, 86, 0);
        sprites[28].drawFrame(screenGraphics2, 9, 10, 60, 0);
        sprites[10].drawText(screenGraphics2, label, 120, 82, 3);
        subtitleText = sprites[7].wrapText(getString(key), 160);
        sprites[7].setPalette(1);
        sprites[7].setStyle(0);
        sprites[7].drawWrappedText(screenGraphics2, subtitleText, 120, 130, 3);
        sprites[28].drawFrame(screenGraphics2, 10, 40, 174 + menuSelection2 * 20, 0);
        sprites[10].drawText(screenGraphics2, getString(61), 120, 184, 3);
        sprites[10].drawText(screenGraphics2, getString(62), 120, 204, 3);
    }

    /**
     * Rebuilds playerNames: all six entries start from defaultLabels, then each player slot gets
     * ownName if it belongs to the local player or teammate, or a label string otherwise.
     * playerNames and defaultLabels need at least six entries.
     */
    private static void fillNameList(String ownName) {
        for (int i = 0; i < 6; i++)
            playerNames[i] = defaultLabels[i];
        for (int i = 0; i < players.length; i++) {
            // A slot counts as the local player's when it equals subIndex or subIndex - 4.
            if (subIndex != i && subIndex != i + 4) {
                if (gameMode2 == 2) {
                    // In mode 2, a slot two places away from subIndex is the partner and shares
                    // ownName.
                    if (i == subIndex + 2 || i == subIndex - 2) {
                        playerNames[i] = ownName;
                    } else {
                        playerNames[i] = getString(labelIds[i + 0]);
                    }
                } else if (gameMode2 == 1) {
                    playerNames[i] = getString(labelIdsAlt[i + 0]);
                } else {
                    playerNames[i] = getString(labelIds[i + 0]);
                }
            } else {
                if (gameMode2 == 2) {
                    playerNames[i] = ownName;
                } else if (gameMode2 == 1) {
                    // In mode 1 the name goes to index subIndex itself rather than i, so when
                    // subIndex is i + 4 the entry written is subIndex.
                    playerNames[subIndex] = ownName;
                } else {
                    playerNames[i] = ownName;
                }
            }
        }
    }

    /**
     * Advances the current player's placement sequence by one frame per call. animStep2 selects
     * the stage: before start the piece lands; from start, bonus effects, then clear effects and
     * achievements run, each limited by duration, holdTime and the counts set elsewhere; once all
     * stages are over, the placed piece is highlighted. Callers reset animStep2 to begin a new
     * sequence.
     */
    private void drawPhase(int start, int lead, int duration, int holdTime) {
        sprites[23].setPalette(players[currentPlayer].characterId);
        if (gameMode2 == 1) sprites[24].setPalette(players[currentPlayer].characterId - 4);
        if (animStep2 < start) {
            animIndex = 0;
            if (players[currentPlayer].isHuman(gameMode2)) {
            } else {
                Cell cell = players[currentPlayer].getActiveCell();
                if (gameMode2 == 1)
                    sprites[24].setPalette(players[currentPlayer].characterId - 4);
                else
                    sprites[23].setPalette(players[currentPlayer].characterId);
                if (cell != null) {
                    // slide the piece from the bottom of the screen onto its cell
                    int px = Board.originX + cell.column * (gameMode2 == 1 ? 15 : 11);
                    int py = Board.originY + cell.row * (gameMode2 == 1 ? 15 : 11);
                    // The distance from the start point (120, 250) to the target is split into
                    // thirds. For a target at (180, 100), dx = 20 and dy = -50, so steps 0 to 2
                    // place the piece at (120,250), (140,200) and (160,150); step 3 puts it 3
                    // pixels above the target at (180,97); step 4 lands it on (180,100). Cell
                    // spacing is 15 pixels in mode 1 and 11 otherwise.
                    int dx = (px - 120) / 3;
                    int dy = (py - 250) / 3;
                    if (animStep2 < 3) {
                        cell.setFloating(true, 120 + dx * animStep2, 250 + dy * animStep2);
                    } else if (animStep2 == 3) {
                        cell.setFloating(true, px, py - 3);
                    } else if (animStep2 == 4) {
                        cell.setFloating(true, px, py);
                    }
                }
            }
            // The piece is released and settled on the first frame for a human and on frame start
            // - 1 for a computer player, once the slide has finished.
            if (animStep2 <= 0 && players[currentPlayer].isHuman(gameMode2) ||
                    animStep2 == start - 1 && !players[currentPlayer].isHuman(gameMode2)) {
                Cell cell;
                if ((cell = players[currentPlayer].getActiveCell()) != null) {
                    cell.setFloating(false, 0, 3);
                }

                if (cell != null) {
                    cell.settle();
                }
            }
        } else if (animStep2 < start) {
            animIndex = 0;
            Cell cell;
            if ((cell = players[currentPlayer].getActiveCell()) != null) {
                cell.draw(0, players[currentPlayer].orientation, players[currentPlayer].characterId);
            }
        } else if (animStep2 < start + duration && players[currentPlayer].isHuman(gameMode2) && bonusTotal > 0) {
            Cell cell;
            if ((cell = players[currentPlayer].getActiveCell()) != null) {
                cell.draw(0, players[currentPlayer].orientation, players[currentPlayer].characterId);
            }
            setClip(0, 0, 240, 304);
            int[] ids = new int[]{0, 0, 0};
            int[] texts = new int[]{0, 0, 0};
            int count = 0;
            int spacing = 11;
            if (gameMode2 == 1) spacing = 15;
            Cell cell1 = players[currentPlayer].getActiveCell();
            int posX = Board.originX + cell1.column * spacing;
            int posY = Board.originY + cell1.row * spacing;
            // keep the widest effect frame inside the screen
            int half = sprites[50].getFrameWidth(6) / 2;
            for (int k = 0; k < 13; k++) {
                if (sprites[50].getFrameWidth(k) / 2 > half) {
                    half = sprites[50].getFrameWidth(k) / 2;
                }
            }
            if (posX < half) {
                posX = half;
            }
            if (posX > 240 - half) {
                posX = screenWidth - half;
            }
            // Up to three queued effects: clears (one animation for a single clear, another for
            // more), then bombFlag, then firstIndex. The firstIndex entry is written at count
            // without incrementing it.
            if (clearedCount > 0) {
                if (clearedCount == 1) {
                    ids[0] = 1;
                    texts[0] = 22;
                } else {
                    ids[0] = 2;
                    texts[0] = 23;
                }
                ++count;
            }
            if (bombFlag == 1) {
                ids[count] = 3;
                texts[count] = 24;
                ++count;
            }
            if (firstIndex == 1) {
                ids[count] = 0;
                texts[count] = 25;
            }
            // The first effect starts at frame 5 and each next one 20 frames after the last. With
            // bonusTotal 2, they start at frames 5 and 25, their sounds play at 6 and 26, and
            // drawing stops at frame 45, as long as start + duration has not cut the branch off
            // earlier. An effect with id 0 is centered at (120, 120) rather than on the cell.
            if (animStep2 == 5) {
                boardSprites[50].setAnimation(ids[0], 1);
                boardSprites[50].setPosition(posX, posY);
                if (ids[0] == 0) {
                    boardSprites[50].setPosition(120, 120);
                }
            }
            if (animStep2 == 5 + 20 * (animIndex + 1)) {
                ++animIndex;
                boardSprites[50].setAnimation(ids[animIndex], 1);
                boardSprites[50].setPosition(posX, posY);
                if (ids[animIndex] == 0) {
                    boardSprites[50].setPosition(120, 120);
                }
            }
            if (animStep2 < 5 + 20 * bonusTotal) {
                if (animStep2 == 5 + 20 * animIndex + 1) {
                    controlSound(1, texts[animIndex], false);
                }
                if (animStep2 < 5 + 20 * (animIndex + 1)) {
                    boardSprites[50].update();
                    boardSprites[50].render();
                }
            }
        } else if (animStep2 < start + clearedCount * 20 && !players[currentPlayer].isHuman(gameMode2) && clearedCount > 0) {
            Cell cell;
            if ((cell = players[currentPlayer].getActiveCell()) != null) {
                cell.draw(0, players[currentPlayer].orientation, players[currentPlayer].characterId);
            }
            Cell cell1 = players[currentPlayer].getActiveCell();
            int spacing = 11;
            if (gameMode2 == 1) spacing = 15;
            int posX = Board.originX + cell1.column * spacing;
            int posY = Board.originY + cell1.row * spacing;
            int half = sprites[50].getFrameWidth(6) / 2;
            for (int k = 0; k < 13; k++) {
                if (sprites[50].getFrameWidth(k) / 2 > half) {
                    half = sprites[50].getFrameWidth(k) / 2;
                }
            }
            if (posX < half) {
                posX = half;
            }
            if (posX > 240 - half) {
                posX = screenWidth - half;
            }
            if (clearedCount > 0) {
                if (clearedCount == 1) {
                    if (animStep2 == 10) {
                        controlSound(1, 22, false);
                        boardSprites[50].setAnimation(1, 1);
                        boardSprites[50].setPosition(posX, posY);
                    }
                    boardSprites[50].update();
                    boardSprites[50].render();
                } else {
                    if (animStep2 == 10) {
                        controlSound(1, 23, false);
                        boardSprites[50].setAnimation(2, 1);
                        boardSprites[50].setPosition(posX, posY);
                    }
                    boardSprites[50].update();
                    boardSprites[50].render();
                }
            }
        } else if (animStep2 < start + duration + holdTime && players[currentPlayer].isHuman(gameMode2) && achievementCount > 0) {
            int slotTime;
            if ((slotTime = animStep2 - (start + duration)) % 32 == 0) {
                controlSound(1, 29, false);
            }
            int[] ids = new int[achievementCount];
            int[] texts = new int[achievementCount];
            int filled = 0;
            for (int slot = 0; slot < 6; slot++) {
                if (loadBuffer[slot] != 0) {
                    ids[filled] = 2 - Rewards.grades[slot + 0];
                    texts[filled] = slot + 117;
                    filled++;
                }
            }
            sprites[28].drawFrame(screenGraphics2, 8, 15, 63, 0);
            sprites[28].drawFrame(screenGraphics2, 9, 10, 46, 0);
            sprites[10].setPalette(1);
            sprites[10].drawText(screenGraphics2, getString(80), 120, 68, 3);
            // each unlocked entry is shown for 32 frames in turn
            int pick = slotTime / 32 % achievementCount;
            sprites[38].drawSubFrame(screenGraphics2, ids[pick], slotTime % 10, 60, 112, 0);
            sprites[7].setStyle(5);
            subtitleText = sprites[7].wrapText(getString(texts[pick]), 160);
            sprites[7].drawWrappedText(screenGraphics2, subtitleText, 120, 248, 3);
            sprites[7].resetStyle();
        } else {
            // Once every stage is over, the choice and picked slots are reset each frame, and the
            // placed piece is drawn with a highlight that alternates frames every 4 animTick
            // ticks.
            choiceIndex = 0;
            clearPickedSlots();
            Cell cell = players[currentPlayer].getActiveCell();
            int frame = animTick / 4 % 2;
            if (cell != null) {
                cell.drawHighlight(2, frame, players[currentPlayer].orientation);
                cell.draw(0, players[currentPlayer].orientation, players[currentPlayer].characterId);
            }
        }
        // The counter goes up after the frame's stage has been drawn, so thresholds such as
        // animStep2 == 5 act on the call where the counter already holds that value.
        ++animStep2;
    }
}
