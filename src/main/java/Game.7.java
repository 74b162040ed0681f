/*
 * Draws the game's menu, tutorial and direction-choice screens onto the shared static
 * screenGraphics, almost always inside a 320x220 clip. Each method reads static state (the current
 * player's tiles, gameMode, difficulty, bfValue, animTick, dragDelta, animFrame) and draws through
 * fixed slots of the sprites array, with text fetched by numeric key through getString. Animation
 * frames are derived from animTick or dragDelta by integer division and modulo, so each sequence
 * cycles more slowly than the tick. The two direction screens build their static backdrop into
 * backBuffer only while bit 4 of dirtyFlags is set, clear that bit, and then copy the background
 * image on every call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, Runnable {
    /**
     * Global tick counter; screens take animation frames from it, for example animTick / 5 % 2
     * gives a two-frame loop that changes every 5 ticks.
     */
    public static int animTick;
    private static int elapsedTicks;
    private static int blinkPhase;
    private static int activeIndex;
    /**
     * Progress counter for drawDirectionChoice: below 16 the chosen pad blinks, 16 to 23 the piece
     * moves, 24 to 45 it animates in place, and from 46 it slides down.
     */
    private static int dragDelta;
    /**
     * Direction index 0 to 3 that picks one of the four pad positions in the direction screens.
     */
    private static int animFrame;
    /**
     * Added to the y position of the highlighted cell in drawStageList.
     */
    private static int cooldown;
    /**
     * Length of the scratch arrays in drawSelectionScreen, so it must be at least the number of
     * nonzero cardSelectedFlags entries from index 6 to 36.
     */
    private static int dropCounter;
    private static boolean paused;
    public static boolean bonusEnabled;
    private static boolean finished;
    private static int[] bonusTable;
    public static boolean debugMode;
    /**
     * Bit flags; bit value 4 requests that the direction screens rebuild their cached backdrop,
     * and those screens clear it after the rebuild.
     */
    public static int dirtyFlags;
    private static boolean needsRedraw;
    private static Image background;
    protected static Graphics backBuffer;
    public static Sprite[] sprites;
    private static Animation[] backTileSets;
    private static String bundlePath;
    public static Player2[] players;
    public static int currentPlayer;
    public static int gameMode;
    public static int difficulty;
    private static String[] defaultLabels;
    /**
     * Read at indices 6 to 36 by drawSelectionScreen, so it needs at least 37 entries.
     */
    private static byte[] cardSelectedFlags;
    public static int bestTime;
    public static int bestScore3;
    private static boolean confirmedAction;
    /**
     * Page selector for drawStateScreen; drawStageList also reads it to decide whether a confirmed
     * selection is still highlighted.
     */
    private static int bfValue;
    /**
     * Current drawing target for every method here; the direction screens point it at backBuffer
     * for a while and then put the saved target back.
     */
    public static Graphics screenGraphics = null;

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
            if (players[currentPlayer].tiles[i].kind == 0) {
                int j = sprites[26].getOffsetX(i, 0);
                int k;
                // The cell's y offset is applied only when it exceeds 10, and otherwise counts as
                // 0.
                if (sprites[26].getOffsetY(i, 0) > 10) {
                    k = sprites[26].getOffsetY(i, 0);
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
                // confirmation while bfValue is 2, 3, 10, 11 or 12. All other cells use their
                // normal sprite 26 image.
                if (!confirmedAction && i14 == i
                        || confirmedAction
                                && i14 == i
                                && (bfValue == 2
                                        || bfValue == 3
                                        || bfValue == 10
                                        || bfValue == 11
                                        || bfValue == 12)) {
                    sprites[28].draw(screenGraphics, i, 1, i15 - j - 1, i17 - k - 2 + cooldown, 0);
                } else {
                    sprites[26].draw(screenGraphics, i, i15 - j, i17 - k, 0);
                }

                // Both branches together advance x by 34 when the cell is at least 31 wide and by
                // 29 otherwise, which gives the second column its offset.
                if (sprites[26].getCellWidth(i, 0) >= i4) {
                    i15 += i5;
                } else {
                    int i20;
                    if ((i20 = sprites[26].getCellWidth(i, 0)) >= i4) {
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
                    int l11 = sprites[26].getCellHeight(i, 0);
                    int i21 = sprites[26].getCellHeight(i - 1, 0);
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
            Sprite sprite = sprites[7];
            int i = 161;
            // String 161 is wrapped to width 65 so that it fits the strip, and is drawn at x 285
            // inside it.
            String wrapped = sprite.wrapText(getString(161), 65);
            sprites[7].drawText(screenGraphics, wrapped, 285, 115, 3);
        }
    }

    private static void drawSelectionScreen(int highlight) {
        setClip(0, 0, 320, 220);
        int count = 0;
        int[] values = new int[dropCounter];
        int[] indices = new int[dropCounter];

        // Compacts the flagged cards into the front of two parallel arrays. For card i the value
        // is 2 - CardDeck.values[i] and the text key is i + 117, so card 6 uses string 123. The
        // highlight argument indexes this compacted list, not the card number.
        for (int i = 6; i <= 36; ++i) {
            if (cardSelectedFlags[i] != 0) {
                values[count] = 2 - CardDeck.values[i + 0];
                indices[count] = i + 117;
                ++count;
            }
        }

        sprites[30].draw(screenGraphics, 10, 42, 55, 0);
        sprites[30].draw(screenGraphics, 11, 60, 35, 0);
        sprites[10].setFrame(1);
        Sprite sprite = sprites[10];
        Graphics graphics = screenGraphics;
        String text = getString(163);
        sprite.drawString(graphics, text, 160, 51, 3);
        sprites[7].setFrame(1);
        sprites[7].setAlign(3);
        // highlight must be below the number of flagged cards; positions past that still hold the
        // zeros the arrays started with. The picture cycles through 10 frames, changing every 2
        // ticks.
        sprites[40].draw(screenGraphics, values[highlight], animTick / 2 % 10, 110, 72, 0);
        String info;
        int i = indices[highlight];
        info = getString(i);
        // bundlePath is reused as scratch storage for the most recent wrapped text.
        bundlePath = sprites[7].wrapText(info, 220);
        sprites[7].drawText(screenGraphics, bundlePath, 160, 177, 3);
        // Resets sprite 7 so that the frame and alignment set above do not affect later text drawn
        // with it.
        sprites[7].reset();
    }

    private static void drawMessage(int messageKey, int yOffset, boolean showArrow) {
        setClip(0, 0, 320, 220);
        // Draws the standard message panel, then string messageKey wrapped to width 200 in sprite
        // 8's font at (10, 38).
        sprites[30].draw(screenGraphics, 6, 5, 0, 0);
        sprites[8].setAlign(3);
        String msg;
        int i = messageKey;
        msg = getString(i);
        bundlePath = sprites[8].wrapText(msg, 200);
        sprites[8].drawText(screenGraphics, bundlePath, 10, 38, 6);
        // The optional arrow alternates between two frames every 5 ticks, at (185, 63).
        if (showArrow) {
            sprites[53].draw(screenGraphics, 0, animTick / 5 % 2, 185, 63, 0);
        }

        sprites[8].reset();
    }

    private void drawStateScreen() {
        // Each bfValue from 1 to 16 draws one tutorial page; 4 and any value outside that range
        // draw nothing.
        sprites[8].setFrame(0);
        if (bfValue == 1) {
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 5, 5, 0, 0);
            sprites[10].setFrame(0);
            Sprite sprite = sprites[10];
            Graphics graphics = screenGraphics;
            String text = getString(166);
            sprite.drawString(graphics, text, 110, 10, 3);
            sprites[8].setAlign(3);
            String msg;
            int i = 167;
            msg = getString(i);
            bundlePath = sprites[8].wrapText(msg, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 60, 6);
            sprites[53].draw(screenGraphics, 0, animTick / 5 % 2, 185, 85, 0);
            sprites[8].reset();
        } else if (bfValue == 2) {
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 5, 5, 0, 0);
            sprites[8].setAlign(3);
            // Pages 2 and 3 show the same text, strings 168 and 169 joined before wrapping; page 2
            // also adds four three-frame animations around (260, 75).
            int i = 168;String tmp1 = getString(i);
            int j = 169;String tmp2 = getString(j);
            bundlePath = sprites[8].wrapText(tmp1 + tmp2, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 60, 6);
            sprites[8].reset();
            sprites[53].draw(screenGraphics, 16, animTick / 5 % 3, 260, 50, 0);
            sprites[53].draw(screenGraphics, 18, animTick / 5 % 3, 240, 75, 0);
            sprites[53].draw(screenGraphics, 19, animTick / 5 % 3, 275, 75, 0);
            sprites[53].draw(screenGraphics, 17, animTick / 5 % 3, 260, 90, 0);
        } else if (bfValue == 3) {
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 5, 5, 0, 0);
            sprites[8].setAlign(3);
            int i = 168;String tmp1 = getString(i);
            int j = 169;String tmp2 = getString(j);
            bundlePath = sprites[8].wrapText(tmp1 + tmp2, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 60, 6);
            sprites[8].reset();
        } else if (bfValue == 4) {
        } else if (bfValue == 5) {
            drawMessage(170, 8, true);
            // Page 5 points its animation at a different position when gameMode is 1.
            if (gameMode == 1) {
                sprites[53].draw(screenGraphics, 2, animTick / 5 % 3, 80, 210, 3);
            } else {
                sprites[53].draw(screenGraphics, 2, animTick / 5 % 3, 25, 140, 0);
            }
        } else if (bfValue == 6) {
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
        } else if (bfValue == 7) {
            drawMessage(171, 8, false);
        } else if (bfValue == 8) {
            drawMessage(171, 8, false);
        } else if (bfValue == 9) {
            drawMessage(172, 8, false);
            sprites[53].draw(screenGraphics, 1, animTick / 5 % 2, 90, 120, 0);
        } else if (bfValue == 10) {
            int i = 8;
            int j = 173;
            setClip(0, 0, 320, 220);
            sprites[30].draw(screenGraphics, 17, 5, 0, 0);
            sprites[8].setAlign(3);
            String msg;
            int i2 = 173;
            msg = getString(i2);
            bundlePath = sprites[8].wrapText(msg, 200);
            sprites[8].drawText(screenGraphics, bundlePath, 10, 50, 6);
            sprites[53].draw(screenGraphics, 0, animTick / 5 % 2, 185, 85, 0);
            sprites[8].reset();
            // Every 15 ticks the page swaps which of animations 11 and 12 plays while the other
            // holds on frame 2. The labels for strings 229 and 228 are drawn in both halves, so
            // only the motion alternates.
            if (animTick % 30 < 15) {
                sprites[53].draw(screenGraphics, 11, animTick / 5 % 3, 50, 85, 0);
                Sprite sprite1 = sprites[8];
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
                Sprite sprite2 = sprites[8];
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
        } else if (bfValue == 11) {
            drawMessage(174, 8, false);
        } else if (bfValue == 12) {
            drawMessage(174, 8, false);
        } else if (bfValue == 13) {
            drawMessage(175, 8, false);
            sprites[53].draw(screenGraphics, 13, animTick / 5 % 2, 60, 130, 0);
        } else if (bfValue == 14) {
            drawMessage(176, 8, false);
            sprites[53].draw(screenGraphics, 14, animTick / 5 % 2, 50, 130, 0);
        } else if (bfValue == 15) {
            drawMessage(177, 8, false);
            sprites[53].draw(screenGraphics, 15, animTick / 5 % 2, 60, 130, 0);
        } else if (bfValue == 16) {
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
            Sprite sprite = sprites[10];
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

            sprites[10].setAlign(-5);
            bundlePath = sprites[10].wrapText(s2, 200);
            sprites[10].drawText(screenGraphics, bundlePath, 160, 65, 3);
            sprites[10].reset();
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
            Sprite sprite = sprites[10];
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

            bundlePath = sprites[10].wrapText(s2, 200);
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
        for (int k = 0; k < charsOrig.length; ++k) {
            // Each entry is drawn with sprite 9's font at the same x, one 8-pixel step lower than
            // the last, passing anchor2 through as the anchor.
            sprites[9].drawString(screenGraphics, charsOrig[k], x, y + k * step, anchor2);
        }
    }

}
