/*
 * Runs several menu screens of a Canvas game through static handlers, each driven by an integer
 * mode. The modes are: set up the screen, read keys and change settings, paint, store the current
 * selection, or make a logRecord(0, 0, true) call. All handlers share static state. A key pass
 * asks for a screen change by setting nextScreen, actionTimer and backRequested or
 * forwardRequested, and calls updateFade(true) at its end. Repaint work is flagged through
 * needsRedraw2, forceRedraw and bit 0 of dirtyFlags. Static layers are drawn into backBuffer by
 * swapping screenGraphics with setGraphics, and each frame then draws background.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, Runnable {
    private static int stepCount;
    private static int holdCount;
    private static int pendingCount;
    /**
     * Drives the arrow animations: teamSelect uses animTick / 5 % 3 and pagedList uses animTick %
     * 15.
     */
    public static int animTick;
    private static int lastValue;
    private static int storedValue;
    private static boolean paused;
    public static boolean autoPlay;
    public static boolean bonusEnabled;
    private static int phase;
    private static int nextScreen;
    /**
     * Mode 3 of teamSelect and showTeamInfo writes selectedIndex here, at slots 2 and 4; mode 3 of
     * mainMenu zeroes slot 10.
     */
    private static int[] savedSelection;
    /**
     * Indexed by selectedIndex; only the low 28 bits are compared against entry codes such as 4,
     * 47, 54, 72, 100, 101 and 102.
     */
    private static int[] itemCodes;
    private static int selectedIndex;
    /**
     * Always set together with nextScreen when a key asks for a new screen: 4 in most places, 1
     * when nextScreen is 16.
     */
    private static int actionTimer;
    private static int[] valueTable;
    private static int[] hardOptions;
    private static int[] easyOptions;
    private static int[] pageTitleIds;
    private static int[] pageTextIds;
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
    private static int[] itemWidths;
    private static boolean busy;
    public static boolean debugMode;
    /**
     * Bit 0 means the cached layer in backBuffer must be rebuilt before the next paint.
     */
    public static int dirtyFlags;
    public static int stateFlags;
    private static Image background;
    protected static Graphics backBuffer;
    /**
     * teamSelect uses this as its page number, clamped to 0 or 1.
     */
    private static int fadeAlpha;
    public static Sprite[] sprites;
    private static Animation[] menuIndices;
    private static String currentText;
    private static String bundlePath;
    private static int startStep;
    private static long startTime;
    private static short[] textWidths;
    private static boolean needsRedraw2;
    public static Player2[] players;
    public static int currentPlayer;
    /**
     * The range depends on gameMode: 4..5 in mode 1, 0..1 in mode 2, and 0..3 otherwise.
     */
    public static int activeColor;
    /**
     * Cycles through 0..3 in mainMenu.
     */
    public static int gameMode;
    /**
     * Cycles through 0..2; teamSelect greys unplaced tiles only while this is 1 or less.
     */
    public static int difficulty;
    /**
     * Steps by 10 and stays within 10..70.
     */
    private static int timeSetting;
    private static boolean selectRequested;
    private static boolean backRequested;
    private static boolean forwardRequested;
    private static String[] defaultLabels;
    private static String[] teamNames;
    private static String[] colorNames;
    public static int[] counters;
    private static int[] nameChanged;
    private static int[] filled;
    /**
     * Cycles through 2..4, but is pinned to 2 in game modes 1 and 2.
     */
    public static int difficulty2;
    /**
     * teamSelect and showTeamInfo combine this with bestScore3 as bestTime * 5 + bestScore3.
     */
    public static int bestTime;
    public static int bestScore3;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;

    // param1: 0 = enter, 1 = handle keys, 2 = draw, 3 = remember selection
    private void teamSelect(int param1) {
        // Entering recomputes each player's extra as the number of placed tiles among the first
        // 21. Tiles with slot 0 go through markPlayable first, so the count sees any change it
        // makes. Every tiles array must hold at least 21 entries.
        if (param1 == 0) {
            clearKeyStates();
            setHints(-1, 2, false);
            needsRedraw2 = true;
            for (int player = 0; player < players.length; player++) {
                players[player].extra = 0;
                for (int tile = 0; tile < 21; tile++) {
                    if (players[player].tiles[tile].slot == 0) {
                        players[player].markPlayable(players[player].tiles[tile]);
                    }
                    if (players[player].tiles[tile].placed) {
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
            clearKeyStates();
            int key = 0;
            key = findJustReleased();
            // Key 19 leaves for screen 11 once the actionTimer of 4 runs out.
            if (key == 19) {
                backRequested = true;
                forwardRequested = false;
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
                        // Each tile starts with its player's seat frame. Only tiles with slot 0
                        // are drawn. When difficulty is 1 or less and the tile is not placed,
                        // frame 6 is used instead.
                        sprites[25].setFrame(players[player].seat);
                        if (players[player].tiles[tile].slot == 0) {
                            if (difficulty > 1 || players[player].tiles[tile].placed) {
                            } else if (!players[player].tiles[tile].placed) {
                                sprites[25].setFrame(6);
                            }
                            {
                                // Because && binds tighter than ||, the seat check applies only to
                                // the key 27. For example, bestTime 5 and bestScore3 2 give 27,
                                // and tile 19 is then greyed only when seat / 2 is 0, that is seat
                                // 0 or 1.
                                if (tile == 19 && difficulty > 1 && bonusEnabled && !players[currentPlayer].tiles[player].placed && (bestTime * 5 + bestScore3 == 21 || bestTime * 5 + bestScore3 == 24 || bestTime * 5 + bestScore3 == 28 || bestTime * 5 + bestScore3 == 27 && players[currentPlayer].seat / 2 == 0)) {
                                    sprites[25].setFrame(6);
                                }
                                // Tile 9 gets the same frame 6 override, but only for the combined
                                // key 21.
                                if (tile == 9 && difficulty > 1 && bonusEnabled && !players[currentPlayer].tiles[player].placed && bestTime * 5 + bestScore3 == 21) {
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
                    bottom += sprites[21].frameHeight(12) + 2 + 5;
                }
            }
            sprites[31].draw(screenGraphics, 0, 0, 0, 0);
            sprites[10].setFrame(0);
            sprites[10].drawText(screenGraphics, string(20), 10, 3, 4);
            sprites[31].draw(screenGraphics, 10, 200, 5, 0);
        }
    }

    private void showTeamInfo(int param1) {
        // Setting bit 0 makes the first draw pass rebuild the cached page.
        if (param1 == 0) {
            clearKeyStates();
            setHints(-1, 2, false);
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        if (param1 == 3) {
            savedSelection[4] = selectedIndex;
        }
        if (param1 == 1) {
            clearKeyStates();
            int key = 0;
            key = findJustReleased();
            if (key == 19) {
                backRequested = true;
                forwardRequested = false;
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
                    bundlePath = string(190);
                    // The team name comes from Levels.teamIndex[bestTime][bestScore3], and the
                    // description id is 191 plus the combined key; for example, bestTime 2 and
                    // bestScore3 1 give string(202).
                    currentText = string(12) + "" + ": " + teamNames[Levels.teamIndex[bestTime][bestScore3]] + "\n";
                    currentText += string(191 + bestTime * 5 + bestScore3);
                    // The measure result at width 230 is what drawWrapped uses to break the text.
                    textWidths = sprites[7].measure(currentText, 230, 0);
                    sprites[30].draw(screenGraphics, 22, 20, 80, 0);
                    sprites[30].draw(screenGraphics, 11, 60, 49, 0);
                    sprites[10].setFrame(0);
                    sprites[10].drawText(screenGraphics, bundlePath, 160, 54, 1);
                    sprites[7].setFrame(1);
                    sprites[7].setAlign(4);
                    sprites[7].drawWrapped(screenGraphics, currentText, textWidths, 160, 130, 0, 20, 3);
                    sprites[7].flush();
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
                String res = string(pageTextIds[bundle]);
                textWidths = sprites[2].measure(res, 220, 0);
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
                backRequested = true;
                forwardRequested = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 19;
            }
            updateFade(true);
        }
        if (param1 == 2) {
            // The static frame from drawScreenFrame(104, ...) is redrawn into backBuffer only when
            // bit 0 is set. Everything below is painted on every frame.
            if ((dirtyFlags & 1) != 0) {
                Graphics old = screenGraphics;
                setGraphics(backBuffer);
                setClip(0, 0, 320, 220);
                drawScreenFrame(104, true, false, false);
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
            sprites[2].setAlign(2);
            // Shows a 1-based page counter, for example "3/5".
            sprites[2].drawText(screenGraphics, "" + (cellHeight + 1) + "/" + totalItems, 160, 210, 3);
            sprites[10].setFrame(1);
            sprites[30].draw(screenGraphics, 11, 60, 32, 0);
            sprites[10].drawText(screenGraphics, string(pageTitleIds[cellWidth]), 160, 37, 1);
            setClip(0, 0, 320, 220);
            currentText = string(pageTextIds[cellWidth]);
            textWidths = sprites[2].measure(currentText, 220, 0);
            sprites[2].drawWrapped(screenGraphics, currentText, textWidths, 160, 83, gridX * 7, 7, 1);
            needsRedraw2 = false;
            sprites[2].flush();
            // Bundles from index 2 on get a subtitle, string(222 + cellWidth - 2); for example,
            // bundle 3 uses string(223).
            if (cellWidth >= 2) {
                sprites[8].setFrame(0);
                sprites[8].drawText(screenGraphics, string(222 + cellWidth - 2), 160, 74, 1);
            }
        }
    }

    private void mainMenu(int param1) {
        // The option list shown depends on autoPlay.
        if (param1 == 0) {
            if (autoPlay) {
                setMenuList(10, hardOptions, 3);
            } else if (!autoPlay) {
                setMenuList(10, easyOptions, 3);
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
                    colorNames[i] = string(211 + i);
                }
                colorNames[4] = string(211);
                colorNames[5] = string(212);
            }
            // Entering resets the settings to colour 0, difficulty 1, timeSetting 70, startStep 1
            // and startTime 0.
            activeColor = 0;
            difficulty = 1;
            timeSetting = 70;
            startStep = 1;
            startTime = 0L;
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
            moveSelection();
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
                    timeSetting += 10;
                    if (timeSetting > 70) {
                        timeSetting = 10;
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
                    timeSetting -= 10;
                    if (timeSetting < 10) {
                        timeSetting = 70;
                    }
                }
            } else if (key == 19) {
                backRequested = true;
                forwardRequested = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 7;
            } else if (key == 18) {
                if (key == 18) {
                    selectRequested = true;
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
                    timeSetting += 10;
                    if (timeSetting > 70) {
                        timeSetting = 10;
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
                    drawMainScreen(170);
                    sprites[10].setFrame(0);
                    String res3 = string(99);
                    // The status label is string(97) while paused and string(99) otherwise.
                    if (paused) {
                        res3 = string(97);
                    }
                    sprites[10].drawText(screenGraphics, res3, 15, 25, 36);
                    setClip(0, 0, 320, 220);
                }
                needsRedraw2 = false;
            }
        }
    }

}
