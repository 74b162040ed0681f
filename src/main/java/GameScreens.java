/*
 * Runs the staged asset loader, paints the menu, board, dialog, hint, name-entry, statistics and
 * ranking screens, and handles input for every in-game sub-state. All state lives in static fields
 * of GameCanvas (mode, loadStep, state, subState, dirtyFlags, images, sprites, players and more);
 * this class only reads and writes them. Most painters cache static parts: when a bit of
 * dirtyFlags is set they switch the draw target to bufG, redraw the background, clear the bit and
 * restore the target, and on every frame they draw frameImage and then the moving parts on top.
 * handleInput moves between sub-states with setSubState, and paintGame reads the same subState on
 * the next paint to choose its overlay, so a change made in one method shows in the other.
 * loadNextStage runs one numbered step per call and sets loadDone once loadStep reaches loadSteps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, game, and ranking screen renderers, the loading steps and the in-game input handling.
 */
public final class GameScreens {

    /** Loads the next asset/step during the loading screen. */
    public static void loadNextStage() {
        // Each call runs at most one step, chosen first by mode and then by loadStep, so the
        // loading screen can repaint between steps. Step numbers with no branch (for example step
        // 12 in mode 0, or steps 0 to 6 in mode 1) change nothing except the counter at the end.
        // An exception from any step is caught below, and the counter still advances.
        try {
            // Mode 0 is the full start-up load. It reads text table 0, builds the common layers,
            // decodes the two background images, fills the name and label tables, and initialises
            // DrawUtil. initGame is called twice, at steps 5 and 11.
            if (GameCanvas.mode == 0) {
                if (GameCanvas.loadStep == 0) {
                    // getText reads from the table most recently loaded with loadTextTable. The
                    // text ids used in this file therefore depend on table 0 (modes 0, 1 and 3) or
                    // table 1 (mode 2) being current.
                    GameCanvas.loadTextTable(GameCanvas.resourceTable, 0);
                    GameCanvas.titleText = GameCanvas.getText(122);
                    // Every createLayer call below comes after a loadResource call in the same or
                    // an earlier step of the same mode. Here "/8" is loaded just before images[3]
                    // is built, and images[3] is the background frame that most painters draw
                    // first.
                    GameCanvas.loadResource("/8");
                    GameCanvas.images[3] = GameCanvas.createLayer(0, 1, true, true);
                    // The four menu labels come from consecutive text ids 54 to 57: i = 0 reads id
                    // 54 and i = 3 reads id 57.
                    for (int i = 0; i < 4; i++) {
                        GameCanvas.menuLabels[i] = GameCanvas.getText(i + 54);
                    }
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 1) {
                    // From here until step 6, "/3" is the last pack loaded. So the layer built at
                    // step 2 and the shorts read at step 3 both follow this call.
                    GameCanvas.loadResource("/3");
                } else if (GameCanvas.loadStep == 2) {
                    // images[2] is the text layer used by every painter in this class (setColor,
                    // setText, drawText, wrapText). paintSoftKeys returns early while it is null,
                    // so no soft-key labels appear before this step has run.
                    GameCanvas.images[2] = GameCanvas.createLayer(1, 1, true, false);
                    GameCanvas.images[2].initColor(0);
                } else if (GameCanvas.loadStep == 3) {
                    // The cast assumes readShorts(0) returns a short[] for the "/3" pack. If it
                    // returns anything else, this throws a ClassCastException, which the outer
                    // catch absorbs, and images[2] keeps the colour set at step 2.
                    short[] paletteData = (short[]) GameCanvas.readShorts(0);
                    GameCanvas.images[2].setPalette(paletteData);
                } else if (GameCanvas.loadStep == 4) {
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 5) {
                    // The first of the two initGame calls in mode 0; step 11 makes the second.
                    // Both follow a refreshScreen step.
                    GameCanvas.initGame();
                } else if (GameCanvas.loadStep == 6) {
                    // "/4" holds two encoded images, read as byte arrays 0 and 1 and decoded with
                    // the MIDP Image.createImage(byte[], offset, length). bgImages[1] is the icon
                    // paintList draws next to entries with bit 30 set. Mode 1 step 7 sets
                    // bgImages[0] back to null.
                    GameCanvas.loadResource("/4");
                    byte[] imgData = GameCanvas.readBytes(0);
                    GameCanvas.bgImages[0] = Image.createImage(imgData, 0, imgData.length);
                    imgData = GameCanvas.readBytes(1);
                    GameCanvas.bgImages[1] = Image.createImage(imgData, 0, imgData.length);
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 7) {
                    // The text table is reloaded before the name lookups. The loop relies on
                    // nameIds and labelIds having at least four entries, and on labels having at
                    // least six slots, since slots 4 and 5 are filled right after the loop.
                    GameCanvas.loadTextTable(GameCanvas.resourceTable, 0);
                    GameCanvas.names = new String[4];
                    for (int i = 0; i < 4; i++) {
                        GameCanvas.names[i] = GameCanvas.getText(GameCanvas.nameIds[i]);
                        GameCanvas.labels[i] = GameCanvas.getText(GameCanvas.labelIds[i]);
                    }
                    // labels[4] and labels[5] come from extraIds. paintGame reads them as
                    // labels[currentPlayer + 4] in a team game of variant 1, so in that case
                    // currentPlayer is 0 or 1.
                    GameCanvas.labels[4] = GameCanvas.getText(GameCanvas.extraIds[0]);
                    GameCanvas.labels[5] = GameCanvas.getText(GameCanvas.extraIds[1]);
                    GameCanvas.footer = GameCanvas.getText(39);
                } else if (GameCanvas.loadStep == 8) {
                    GameCanvas.loadResource("/8");
                } else if (GameCanvas.loadStep == 9) {
                    // This uses the five-argument createLayer overload. sprites[28] wraps the new
                    // layer at position 0,0, the same way every other SpriteLayer in this file is
                    // made.
                    GameCanvas.images[28] = GameCanvas.createLayer(1, 1, false, true, true);
                    GameCanvas.sprites[28] = new SpriteLayer(GameCanvas.images[28], 0, 0);
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 10) {
                    // Step 10 loads "/9" and builds the shared layers that the painters use.
                    // images[26] holds the hint pictures, images[6] the scroll arrows and start
                    // animation frames, images[17] the menu and soft-key icons, and images[18] and
                    // [19] are the panel and key frames.
                    GameCanvas.loadResource("/9");
                    GameCanvas.images[26] = GameCanvas.createLayer(17, 1, true, true);
                    GameCanvas.images[6] = GameCanvas.createLayer(4, 1, false, true, true);
                    GameCanvas.images[7] = GameCanvas.createLayer(5, 1, false, true, true);
                    GameCanvas.images[17] = GameCanvas.createLayer(13, 255, true, true);
                    GameCanvas.sprites[17] = new SpriteLayer(GameCanvas.images[17], 0, 0);
                    GameCanvas.images[19] = GameCanvas.createLayer(1, 255, true, true);
                    GameCanvas.images[18] = GameCanvas.createLayer(2, 255, true, true);
                    GameCanvas.images[29] = GameCanvas.createLayer(19, 255, true, true);
                    // images[29] gets a fixed four-entry colour table passed inline instead of one
                    // read from a resource.
                    GameCanvas.images[29].setPalette(new int[] { 13185328, 16762915, 2969796, 633438 });
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 11) {
                    // The second initGame call in mode 0. It runs after all the step 10 layers
                    // exist.
                    GameCanvas.initGame();
                } else if (GameCanvas.loadStep == 13) {
                    // DrawUtil is set up last, with the application instance, the start-up
                    // arguments and the current screen size. Its drawImage is used by paintList
                    // for the entry icon.
                    DrawUtil.init(GloftBLOK.instance, GameCanvas.initArgs, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                }
            } else if (GameCanvas.mode == 2) {
                // Mode 2 prepares a match. It loads text table 1, creates the players, builds the
                // board and piece layers, and at step 9 chooses the first in-game sub-state.
                if (GameCanvas.loadStep == 0) {
                    // A failure to load table 1 is dropped here without printing, unlike failures
                    // in other steps, and the step still counts as done.
                    try {
                        GameCanvas.loadTextTable(GameCanvas.resourceTable, 1);
                    } catch (Exception e1) {
                    }
                } else if (GameCanvas.loadStep == 1) {
                    // The players array comes from PlayerData.create, using currentPlayer, variant
                    // and the player type picked by pieceKind. paintGame later indexes players 0
                    // to 3 in the four-seat variants and 0 to 1 in variant 1.
                    GameCanvas.players = PlayerData.create(GameCanvas.currentPlayer, GameCanvas.variant, GameCanvas.playerTypes[GameCanvas.pieceKind]);
                } else if (GameCanvas.loadStep == 2) {
                    // Step 2 reloads "/9" before building images[15] and images[16]. images[16] is
                    // recoloured per seat before the piece panel is drawn.
                    GameCanvas.loadResource("/9");
                    GameCanvas.images[15] = GameCanvas.createLayer(11, 255, false, false, false);
                    GameCanvas.images[16] = GameCanvas.createLayer(12, 1, false, false);
                } else if (GameCanvas.loadStep == 3) {
                    // Each of layers 20, 30 and 31 is wrapped in a SpriteLayer under the same
                    // index in sprites. Mode 3 step 1 nulls these three pairs together.
                    GameCanvas.images[20] = GameCanvas.createLayer(20, 1, false, true, true);
                    GameCanvas.sprites[20] = new SpriteLayer(GameCanvas.images[20], 0, 0);
                    GameCanvas.images[30] = GameCanvas.createLayer(18, 1, false, true, true);
                    GameCanvas.sprites[30] = new SpriteLayer(GameCanvas.images[30], 0, 0);
                    GameCanvas.images[31] = GameCanvas.createLayer(16, 1, true, true);
                    GameCanvas.sprites[31] = new SpriteLayer(GameCanvas.images[31], 0, 0);
                } else if (GameCanvas.loadStep == 4) {
                    // images[11] is the board frame for the four-seat variants and also supplies
                    // frame 2, the bottom panel strip. images[12] is only built in variant 1, and
                    // paintGame draws it in place of images[11] for that variant.
                    GameCanvas.images[11] = GameCanvas.createLayer(7, 1, true, true);
                    // In variants other than 1, images[12] is left as it was. That is why mode 3
                    // checks it for null before clearing it.
                    if (GameCanvas.variant == 1) {
                        GameCanvas.images[12] = GameCanvas.createLayer(8, 1, true, true);
                    }
                    GameCanvas.images[22] = GameCanvas.createLayer(14, 1, true, true);
                } else if (GameCanvas.loadStep == 5) {
                } else if (GameCanvas.loadStep == 6) {
                    // sprites[6] wraps the images[6] layer built in mode 0. In sub-state 0,
                    // handleInput waits for sprites[6].isFinished() before starting the first
                    // turn, and paintGame draws it with drawBox.
                    GameCanvas.sprites[6] = new SpriteLayer(GameCanvas.images[6], 0, 0);
                    GameCanvas.sprites[6].setSize(64, 52);
                    GameCanvas.sprites[6].setFrame(0, 1);
                } else if (GameCanvas.loadStep == 7) {
                    // images[13] is the piece layer for the four-seat variants and images[14] the
                    // one for variant 1. Painters recolour them before each use: images[13] with a
                    // seat number from 0 to 3, images[14] with seat minus 4, which is 0 or 1.
                    GameCanvas.images[13] = GameCanvas.createLayer(9, 65535, true, true);
                    GameCanvas.sprites[13] = new SpriteLayer(GameCanvas.images[13], 0, 0);
                    // images[23] is used only by the scrollable board view in sub-state 6. It is
                    // recoloured per player and draws the start markers.
                    GameCanvas.images[23] = GameCanvas.createLayer(15, 255, true, true);
                    if (GameCanvas.variant == 1) {
                        GameCanvas.images[14] = GameCanvas.createLayer(10, 65535, false, true, true);
                        GameCanvas.sprites[14] = new SpriteLayer(GameCanvas.images[14], 0, 0);
                    }
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 8) {
                    // images[5] holds the key icons of the placement panel. images[8] takes
                    // GameCanvas.palette and is recoloured to currentPlayer by the start banner.
                    GameCanvas.images[5] = GameCanvas.createLayer(3, 1, true, true);
                    GameCanvas.images[8] = GameCanvas.createLayer(6, 255, true, true);
                    GameCanvas.images[8].setPalette(GameCanvas.palette);
                    GameCanvas.sprites[8] = new SpriteLayer(GameCanvas.images[8], 0, 0);
                    GameCanvas.refreshScreen();
                } else if (GameCanvas.loadStep == 9) {
                    // Step 9 chooses the starting sub-state. In team mode it goes to 10, where
                    // handleInput cycles anim until a confirm key fixes the seat rotation; this
                    // also sets dirtyFlags bit 4 and clears turnDone. Otherwise it goes straight
                    // to 0, the start banner.
                    if (GameCanvas.teamMode) {
                        GameCanvas.dirtyFlags |= 4;
                        GameCanvas.turnDone = false;
                        GameCanvas.setSubState(10);
                    } else {
                        GameCanvas.setSubState(0);
                    }
                }
            } else if (GameCanvas.mode == 3) {
                // Mode 3 tears a match down. Step 0 resets the idle counter and marks the panel
                // for redraw, step 1 drops the match layers, and step 3 reloads text table 0 for
                // the menus.
                if (GameCanvas.loadStep == 0) {
                    GameCanvas.idleFrames = 0;
                    GameCanvas.panelDirty = true;
                } else if (GameCanvas.loadStep == 1) {
                    // Only the layers built in mode 2 are cleared. Layers from mode 0, such as
                    // images[2], [3], [6], [17], [18] and [19], stay because the menu, hint and
                    // ranking painters still use them. sprites[8] and sprites[13] are not cleared
                    // here.
                    GameCanvas.images[22] = null;
                    GameCanvas.images[23] = null;
                    GameCanvas.images[5] = null;
                    GameCanvas.images[8] = null;
                    GameCanvas.images[11] = null;
                    // images[12] and images[14] are only built when variant is 1, so they are
                    // checked before being cleared.
                    if (GameCanvas.images[12] != null) {
                        GameCanvas.images[12] = null;
                    }
                    GameCanvas.images[13] = null;
                    if (GameCanvas.images[14] != null) {
                        GameCanvas.images[14] = null;
                    }
                    GameCanvas.images[15] = null;
                    GameCanvas.images[16] = null;
                    GameCanvas.images[20] = null;
                    GameCanvas.sprites[20] = null;
                    GameCanvas.images[30] = null;
                    GameCanvas.sprites[30] = null;
                    GameCanvas.images[31] = null;
                    GameCanvas.sprites[31] = null;
                } else if (GameCanvas.loadStep == 2) {
                } else if (GameCanvas.loadStep == 3) {
                    // Going back to table 0 restores the menu text ids that paintMenu and
                    // paintRanking look up.
                    GameCanvas.loadTextTable(GameCanvas.resourceTable, 0);
                    GameCanvas.refreshScreen();
                }
            } else if (GameCanvas.mode == 1) {
                // Mode 1 redoes only part of the start-up load, at steps 7 and 10. Unlike mode 0
                // step 7, it does not refill labels.
                if (GameCanvas.loadStep == 7) {
                    // bgImages[0] is dropped here, while bgImages[1], which paintList uses for the
                    // entry icon, is kept.
                    GameCanvas.bgImages[0] = null;
                    GameCanvas.loadTextTable(GameCanvas.resourceTable, 0);
                    GameCanvas.names = new String[4];
                    for (int i = 0; i < 4; i++) {
                        GameCanvas.names[i] = GameCanvas.getText(GameCanvas.nameIds[i]);
                    }
                    GameCanvas.footer = GameCanvas.getText(39);
                } else if (GameCanvas.loadStep == 8) {
                } else if (GameCanvas.loadStep == 9) {
                } else if (GameCanvas.loadStep == 10) {
                    // Rebuilds only images[26], [6] and [17] (with sprites[17]) from "/9", a
                    // subset of what mode 0 step 10 builds.
                    GameCanvas.loadResource("/9");
                    GameCanvas.images[26] = GameCanvas.createLayer(17, 1, true, true);
                    GameCanvas.images[6] = GameCanvas.createLayer(4, 1, false, true, true);
                    GameCanvas.images[17] = GameCanvas.createLayer(13, 255, true, true);
                    GameCanvas.sprites[17] = new SpriteLayer(GameCanvas.images[17], 0, 0);
                    GameCanvas.refreshScreen();
                }
            }
        } catch (Exception loadEx) {
            new StringBuffer().append("Exception during loading at step ").append(GameCanvas.loadStep);
            // The stack trace is printed and the method carries on to advance loadStep. A failing
            // step therefore leaves any slots it had not yet assigned unchanged, and the next call
            // runs the next step.
            loadEx.printStackTrace();
        }

        // The counter stops moving once loadDone is set, thanks to the short-circuit. Example with
        // loadSteps 14: the call that runs step 13 raises loadStep to 14 and sets loadDone. Any
        // later call in mode 0 finds no branch for 14 and changes nothing.
        if (!GameCanvas.loadDone && ++GameCanvas.loadStep >= GameCanvas.loadSteps) {
            GameCanvas.loadDone = true;
        }
    }

    /** Paints the soft-key labels at the bottom of the screen. */
    public static void paintSoftKeys() {
        // Soft keys are hidden in states 0 to 5, except in state 4 once stageReady is true. For
        // example, state 4 with stageReady false returns here, while state 6 goes on to draw.
        if (GameCanvas.state <= 5 && (GameCanvas.state != 4 || !GameCanvas.stageReady)) {
            return;
        }
        // images[2] must exist because setColor(0) is called on it before either key is drawn. It
        // is also the font for text labels.
        if (GameCanvas.images == null || GameCanvas.images[2] == null) {
            return;
        } else {
            GameCanvas.images[2].setColor(0);
            // Each key code picks what to draw. -1 draws nothing. -2 draws a shape from three
            // points. -3 to -14 pick a frame of images[17]: -3 to -7 map to frames 23 to 27, -14
            // to 28, -10 to 29, -8 to 30, -9 to 31, -13 to 32 and -12 to 33. Any other value is
            // used as a text id.
            if (GameCanvas.leftKey != -1) {
                if (GameCanvas.leftKey == -2) {
                    GameCanvas.setColor(0xffffff);
                    // On a 160-pixel-high screen the three points are (0,151), (10,151) and
                    // (5,159): two at the top of a 10-pixel corner box and one centred at its
                    // bottom.
                    GameCanvas.drawBox(0,
                            GameCanvas.screenHeight() - 10 + 1,
                            10,
                            GameCanvas.screenHeight() - 10 + 1,
                            5,
                            GameCanvas.screenHeight() - 1);
                } else if (GameCanvas.leftKey == -3) {
                    // Icons sit at x 0 and 8 pixels above the bottom edge, which is y 152 on a
                    // 160-pixel screen.
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 23, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -4) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 24, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -5) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 25, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -6) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 26, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -7) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 27, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -14) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 28, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -8) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 30, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -9) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 31, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -10) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 29, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -12) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 33, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.leftKey == -13) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 32, 0, GameCanvas.screenHeight() - 2 - 6, 0);
                } else {
                    // In the text fallback, frame 1 of images[19] is drawn behind the label at 11
                    // pixels above the bottom. The key code is then passed to getText, so it must
                    // be a valid text id. The text is upper-cased and drawn at x 12, with y equal
                    // to the screen height.
                    if (GameCanvas.images[19] != null) {
                        GameCanvas.images[19].drawFrame(GameCanvas.screen, 1, 0, GameCanvas.screenHeight() - 2 - 9, 0);
                    }
                    if (GameCanvas.images[2] != null) {
                        GameCanvas.images[2].drawText(GameCanvas.screen,
                                GameCanvas.getText(GameCanvas.leftKey).toUpperCase(),
                                12,
                                GameCanvas.screenHeight() - 2 + 2,
                                33);
                    }
                }
            }
            // The right key mirrors the left one, with x measured from the right edge. On a
            // 128-pixel-wide screen, icons go at x 119, the label background at x 101 and the
            // label text at x 114.
            if (GameCanvas.rightKey != -1) {
                if (GameCanvas.rightKey == -2) {
                    GameCanvas.setColor(0xffffff);
                    // With a 128 by 160 screen, the three points are (119,151), (127,151) and
                    // (124,159), since 128 − 10/2 + 1 is 124.
                    GameCanvas.drawBox(GameCanvas.screenWidth() - 10 + 1,
                            GameCanvas.screenHeight() - 10 + 1,
                            GameCanvas.screenWidth() - 1,
                            GameCanvas.screenHeight() - 10 + 1,
                            GameCanvas.screenWidth() - (10 / 2) + 1,
                            GameCanvas.screenHeight() - 1);
                } else if (GameCanvas.rightKey == -3) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 23, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -4) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 24, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -5) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 25, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -6) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 26, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -14) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 28, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -8) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 30, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -9) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 31, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -10) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 29, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -12) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 33, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -13) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 32, GameCanvas.screenWidth() - 2 - 7, GameCanvas.screenHeight() - 2 - 6, 0);
                } else if (GameCanvas.rightKey == -7) {
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 27, 119, GameCanvas.screenHeight() - 2 - 6, 0);
                } else {
                    if (GameCanvas.images[19] != null) {
                        GameCanvas.images[19].drawFrame(GameCanvas.screen, 1, GameCanvas.screenWidth() - 2 - 25, GameCanvas.screenHeight() - 2 - 9, 0);
                    }
                    if (GameCanvas.images[2] != null) {
                        GameCanvas.images[2].drawText(GameCanvas.screen,
                                GameCanvas.getText(GameCanvas.rightKey).toUpperCase(),
                                GameCanvas.screenWidth() - 2 - 12,
                                GameCanvas.screenHeight() - 2 + 2,
                                33);
                    }
                }
            }
        }
    }

    /** Paints a vertically centred list of menu entries starting around the given y position. */
    public static void paintList(int top) {
        // The rows are 13 pixels apart but are shifted up by 6 per extra row, so the block sits
        // roughly centred on top. For example, with 5 entries and 4 visible rows, y starts at top
        // − 18 and the rows fall at top − 18, −5, +8 and +21.
        int y = top - (GameCanvas.minOf(GameCanvas.entryCount, GameCanvas.visibleRows) - 1) * 6;
        // minOf is evaluated on every loop test, so changing entryCount or visibleRows during the
        // loop changes how many rows are drawn.
        for (int k = 0; k < GameCanvas.minOf(GameCanvas.entryCount, GameCanvas.visibleRows); k++) {
            int idx;
            // The index wraps with %, so the list scrolls around in a circle. For example,
            // firstIdx 3, k 3 and entryCount 5 give idx 1. The >= 0 test only fails when firstIdx
            // + k is negative, because Java's % keeps the sign of the left operand.
            if ((idx = (GameCanvas.firstIdx + k) % GameCanvas.entryCount) >= 0) {
                // Each entry packs a text id in its low 28 bits (mask 0xfffffff), with bits 31 and
                // 30 used as flags below. With no entryNames, the label is text 0 plus a 1-based
                // number, so idx 2 gives text 0 followed by " 3".
                String s = GameCanvas.entryNames != null ? GameCanvas.getText(GameCanvas.entries[idx] & 0xfffffff)
                        : new StringBuffer().append(GameCanvas.getText(0)).append(" ").append(idx + 1).toString();
                GameCanvas.images[2].setText(s.toUpperCase());
                // An entry with bit 31 set is drawn in colour 0 and never gets the selection bar,
                // even when it is the selected one.
                if ((GameCanvas.entries[idx] & 0x80000000) == Integer.MIN_VALUE) {
                    GameCanvas.images[2].setColor(0);
                } else if (k + GameCanvas.firstIdx == GameCanvas.selected) {
                    // The comparison uses k + firstIdx before wrapping. selected must therefore be
                    // kept in that unwrapped range: with firstIdx 3 and k 3 it matches selected 6,
                    // not the wrapped idx 1.
                    GameCanvas.images[2].setColor(1);
                    // An entry with bit 30 set uses colour 2 whether or not it is selected. Below,
                    // it also gets the bgImages[1] icon at x 107.
                    if ((GameCanvas.entries[idx] & 0x40000000) == 1073741824) {
                        GameCanvas.images[2].setColor(2);
                    }
                    if (GameCanvas.counter >= 0 && GameCanvas.counter <= 0) {
                        GameCanvas.images[2].setColor(GameCanvas.counter / 2 % 2);
                    }
                    // The selection bar is 66 by 2 pixels at x 31, 10 pixels above the row's y.
                    GameCanvas.setColor(16748048);
                    GameCanvas.fillBar(31, y - 10, 66, 2);
                } else {
                    GameCanvas.images[2].setColor(0);
                    if ((GameCanvas.entries[idx] & 0x40000000) == 1073741824) {
                        GameCanvas.images[2].setColor(2);
                    }
                }
                if ((GameCanvas.entries[idx] & 0x40000000) == 1073741824) {
                    GameCanvas.iconResult = DrawUtil.drawImage(GameCanvas.screen, GameCanvas.bgImages[1], 107, y + 2, 24);
                }
                // In state 7, rows are left-aligned at x 30. In other states they are centred on
                // half the screen width and drawn 15 pixels higher. While dirtyFlags bit 0 is set,
                // every row is drawn into bufG; otherwise only the selected row is drawn onto the
                // screen, over the cached copy.
                if (GameCanvas.state == 7) {
                    if ((GameCanvas.dirtyFlags & 1) != 0) {
                        if ((GameCanvas.entries[idx] & 0x40000000) != 1073741824) {
                            GameCanvas.images[2].setColor(0);
                        }
                        GameCanvas.images[2].drawText(GameCanvas.bufG, s.toUpperCase(), 30, y, 4);
                    } else if (k + GameCanvas.firstIdx == GameCanvas.selected) {
                        GameCanvas.images[2].drawText(GameCanvas.screen, s.toUpperCase(), 30, y, 4);
                    }
                } else if ((GameCanvas.dirtyFlags & 1) != 0) {
                    // During a full redraw, every row is cached in colour 0, so the cached copy
                    // shows no highlight. The selected row is drawn again on the screen in its
                    // highlight colour on later frames.
                    GameCanvas.images[2].setColor(0);
                    GameCanvas.images[2].drawText(GameCanvas.bufG, s.toUpperCase(), GameCanvas.screenWidth() >> 1, y - 15, 3);
                } else if (k + GameCanvas.firstIdx == GameCanvas.selected) {
                    GameCanvas.images[2].drawText(GameCanvas.screen, s.toUpperCase(), GameCanvas.screenWidth() >> 1, y - 15, 3);
                }
                y += 13;
            }
        }
        // Clearing bit 0 here means the next call draws only the selected row, until something
        // sets the bit again.
        GameCanvas.dirtyFlags &= ~1;
    }

    /** Paints the game board and all elements. */
    public static void paintGame(GameCanvas canvas) {
        // This is the board's left edge, 13, or 14 in variant 1. It matches the x that sub-state 6
        // uses for its clip rectangle at top 9.
        int y = 13;
        // Bit 0 triggers a full rebuild of the board in bufG: the background, the board frame, the
        // bottom panel strip, the start markers, every player's pieces, and the highlights of all
        // players except the active one.
        if ((GameCanvas.dirtyFlags & 0x01) != 0) {
            Graphics pg = GameCanvas.screen;
            // pg holds the current screen Graphics so that setTarget(pg) can restore it after
            // drawing with bufG as the target. Everything until then goes into the cached image.
            GameCanvas.setTarget(GameCanvas.bufG);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            if (GameCanvas.variant == 1) {
                y = 14;
            }
            if (GameCanvas.variant == 1) {
                GameCanvas.images[12].drawFrame(GameCanvas.screen, 0, y, 9, 0);
            } else {
                GameCanvas.images[11].drawFrame(GameCanvas.screen, 0, y, 9, 0);
            }
            // Frame 2 of images[11] is the bottom panel strip at y 135. It is drawn even in
            // variant 1, where the board frame itself comes from images[12].
            GameCanvas.images[11].drawFrame(GameCanvas.screen, 2, 0, 135, 0);
            int pp;
            // pp rotates the start markers. It ends as the highest player index that can play,
            // unless variants 0 and 2, or variant 3 after gameOver, force it to currentPlayer. For
            // example, in variant 3 during play with players 1 and 3 able to play, pp is 3, so
            // marker i takes the colour of players[(3 + i) % 4].
            if (GameCanvas.variant != 1) {
                pp = 0;
                int i;
                for (i = 0; i < 4; i++) {
                    if (GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                        pp = i;
                    }
                }
                if (GameCanvas.variant == 0 || GameCanvas.variant == 2) {
                    pp = GameCanvas.currentPlayer;
                }
                if (GameCanvas.variant == 3 && GameCanvas.gameOver) {
                    pp = GameCanvas.currentPlayer;
                }
                // Markers go 3 cells inside each seatPos corner, scaled by 5 pixels, and shifted
                // up 5 pixels. For example, seatPos (0,0) gives px = py = 3 and draws at (15,10).
                // In team mode the markers keep the players' own order, with no rotation.
                for (i = 0; i < 4; i++) {
                    int px = PlayerData.seatPos[i][0] + 3;
                    int py = PlayerData.seatPos[i][1] + 3;
                    if (GameCanvas.teamMode) {
                        GameCanvas.images[13].setColor(0 + GameCanvas.players[i].seat);
                    } else {
                        GameCanvas.images[13].setColor(0 + GameCanvas.players[(pp + i) % 4].seat);
                    }
                    GameCanvas.images[13].drawPaletteFrame(GameCanvas.screen, 4, px * 5, py * 5 - 5, 0);
                }
            } else {
                // Variant 1 has two players with seats 4 and 5, so seat − 4 gives colour 0 or 1.
                // After gameOver, pp is 0. Markers are scaled by 7 pixels and offset by (16,10).
                pp = 0;
                int i;
                for (i = 0; i < 2; i++) {
                    if (GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                        pp = i;
                    }
                }
                if (GameCanvas.gameOver) {
                    pp = 0;
                }
                for (i = 0; i < 2; i++) {
                    int px = PlayerData.seatPosB[i][0];
                    int py = PlayerData.seatPosB[i][1];
                    int np = GameCanvas.players[(pp + i) % 2].seat - 4;
                    if (GameCanvas.teamMode) {
                        np = GameCanvas.players[i].seat - 4;
                    }
                    GameCanvas.images[14].setColor(np);
                    GameCanvas.images[14].drawPaletteFrame(GameCanvas.screen, 3, px * 7 + 16, py * 7 + 10, 0);
                }
            }
            int ii;
            // Before each draw(), the shared piece layer is recoloured to that player's seat,
            // because draw() takes no colour. images[14] is used in variant 1 and images[13]
            // otherwise.
            for (ii = 0; ii < GameCanvas.players.length; ii++) {
                if (GameCanvas.variant == 1) {
                    GameCanvas.images[14].setColor(GameCanvas.players[ii].seat - 4);
                } else {
                    GameCanvas.images[13].setColor(GameCanvas.players[ii].seat);
                }
                GameCanvas.players[ii].draw();
            }
            // Only the highlights of players other than the active one are cached. The active
            // player's highlight is drawn live further down, while idleFrames is still low.
            for (ii = 0; ii < GameCanvas.players.length; ii++) {
                if (ii != GameCanvas.activePlayer) {
                    GameCanvas.players[ii].drawHighlight();
                }
            }
            GameCanvas.setTarget(pg);
            GameCanvas.dirtyFlags &= ~1;
        }
        // The 128 by 25 panel strip is repainted in bufG, and the grid redrawn, only while
        // panelDirty is set. Sub-state 2 is excluded because it handles the strip and panelDirty
        // itself. The clip goes back to the full 128 by 160 before drawGrid runs.
        if (GameCanvas.panelDirty && GameCanvas.subState != 2) {
            GameCanvas.bufG.setClip(0, 135, 128, 25);
            GameCanvas.images[11].drawFrame(GameCanvas.bufG, 2, 0, 135, 0);
            GameCanvas.bufG.setClip(0, 0, 128, 160);
            canvas.drawGrid(0);
            GameCanvas.resetPanel();
        }
        // The cached frameImage is drawn every frame. Everything after this line is drawn over it
        // and is not kept.
        GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
        // The time bar is shown except in sub-states 10, 11 and 0, and except when timeLimit is
        // 70, the value paintMenu shows as text 67 instead of a number of seconds.
        if (GameCanvas.subState != 10
                && GameCanvas.subState != 11
                && GameCanvas.subState != 0
                && GameCanvas.timeLimit != 70) {
            // The remaining time is timeLimit − startTime/1000. At 10 or more one colour is used.
            // From 0 to 9 the colour alternates every 5 ticks (tick % 10 of 5 or more picks the
            // first colour). Below 0, no colour is set here, so the previous colour stays.
            if (GameCanvas.timeLimit - GameCanvas.startTime / 1000L >= 10L) {
                GameCanvas.setColor(12353536);
            } else if (GameCanvas.timeLimit - GameCanvas.startTime / 1000L >= 0L) {
                if (GameCanvas.tick % 10 >= 5) {
                    GameCanvas.setColor(12353536);
                } else {
                    GameCanvas.setColor(0xffffff);
                }
            }
            GameCanvas.fillBox(13, 112, 102, 2);
            GameCanvas.setColor(0);
            GameCanvas.drawLine(14, 113, 114, 113);
            // progressX is the remaining share as a value from 0 to 100. For example, timeLimit 30
            // and startTime 12000 give (3000 − 1200)/30 = 60, so the line runs from x 14 to x 74.
            // Negative results are raised to 0 once time has run out.
            int progressX = (int) (GameCanvas.timeLimit * 100 - GameCanvas.startTime / 10L) / GameCanvas.timeLimit;
            if (progressX <= 0) {
                progressX = 0;
            }
            if (progressX == 100) {
                GameCanvas.setColor(0xffffff);
            }
            if (GameCanvas.timeLimit - GameCanvas.startTime / 1000L >= 10L) {
                GameCanvas.setColor(0xffffff);
            } else if (GameCanvas.timeLimit - GameCanvas.startTime / 1000L >= 0L) {
                if (GameCanvas.tick % 10 >= 5) {
                    GameCanvas.setColor(0xffffff);
                } else {
                    GameCanvas.setColor(0x901010);
                }
            }
            GameCanvas.drawLine(14, 113, 14 + progressX * 100 / 100, 113);
        }
        // The active player's highlight, and the highlight of any waiting player, is drawn over
        // the frame only while idleFrames is below 2 in variant 1, or below 4 in the other
        // variants.
        if (GameCanvas.idleFrames < 2 && GameCanvas.variant == 1
                || GameCanvas.idleFrames < 4 && GameCanvas.variant != 1) {
            for (int j = 0; j < GameCanvas.players.length; j++) {
                if (j == GameCanvas.activePlayer || GameCanvas.players[j].waiting) {
                    GameCanvas.players[j].drawHighlight();
                }
            }
        }
        // The overlay depends on subState. 10 and 11 are the seat-picking animations, 0 is the
        // start banner, 8, 7 and 9 are messages, 1 is the piece panel, 6 is the scrollable board,
        // 2 is the placement preview, 3 is the passive turn, 4 runs doMove and 5 runs runRanking.
        if (GameCanvas.subState == 10) {
            GameCanvas.drawSel(GameCanvas.anim);
        } else if (GameCanvas.subState == 11) {
            GameCanvas.drawSelAlt(GameCanvas.anim);
        } else if (GameCanvas.subState == 0) {
            // The banner shows for the first 30 ticks, or never once gameOver is set (d is 0).
            // handleInput uses the same delay before it starts the first turn.
            int d = 30;
            if (GameCanvas.gameOver) {
                d = 0;
            }
            // In the team variants 2 and 3, the banner names both partners. currentPlayer 1, for
            // example, gives labels[1], text 158 and labels[3], the seat two places round the
            // table.
            if (GameCanvas.tick < d && (GameCanvas.variant == 2 || GameCanvas.variant == 3)) {
                GameCanvas.images[17].drawFrame(GameCanvas.screen, 6, 5, 27, 0);
                GameCanvas.images[18].drawFrame(GameCanvas.screen, 7, 11, 36, 0);
                String s = "";
                if (GameCanvas.variant == 2) {
                    // sfxPending makes this branch call playSound(-1) once. The flag is cleared
                    // after the whole sub-state 0 block, so later frames stay silent.
                    if (GameCanvas.sfxPending) {
                        GameCanvas.playSound(-1);
                    }
                    s = GameCanvas.getText(78);
                } else if (GameCanvas.variant == 3) {
                    if (GameCanvas.sfxPending) {
                        GameCanvas.playSound(-1);
                    }
                    s = GameCanvas.getText(78);
                }
                String t = new StringBuffer().append(GameCanvas.labels[GameCanvas.currentPlayer])
                        .append(" ")
                        .append(GameCanvas.getText(158))
                        .append(" ")
                        .append(GameCanvas.labels[(GameCanvas.currentPlayer + 2) % 4])
                        .toString();
                GameCanvas.images[2].setColor(0);
                String wrapped = GameCanvas.images[2].wrapText(s, 150);
                GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, wrapped, 66, 44, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas.images[2].setColor(1);
                GameCanvas.images[2].drawText(GameCanvas.screen, t, 66, 60, Graphics.HCENTER | Graphics.VCENTER);
            } else if (GameCanvas.tick < d && (GameCanvas.variant == 0 || GameCanvas.variant == 1)) {
                // images[8] is recoloured to currentPlayer on every banner frame.
                GameCanvas.images[8].setColor(GameCanvas.currentPlayer);
                if (GameCanvas.variant == 1) {
                    if (GameCanvas.sfxPending) {
                        GameCanvas.playSound(-1);
                    }
                } else if (GameCanvas.sfxPending) {
                    GameCanvas.playSound(-1);
                }
                GameCanvas.images[17].drawFrame(GameCanvas.screen, 6, 5, 27, 0);
                GameCanvas.images[18].drawFrame(GameCanvas.screen, 7, 11, 36, 0);
                String t = GameCanvas.getText(77);
                String s;
                // In a team game of variant 1, the name comes from labels 4 or 5, which are filled
                // from extraIds during loading.
                if (GameCanvas.teamMode && GameCanvas.variant == 1) {
                    s = GameCanvas.labels[GameCanvas.currentPlayer + 4];
                } else {
                    s = GameCanvas.labels[GameCanvas.currentPlayer];
                }
                GameCanvas.images[2].setColor(0);
                t = GameCanvas.images[2].wrapText(t, 150);
                GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, t, 66, 44, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas.images[2].setColor(1);
                GameCanvas.images[2].drawText(GameCanvas.screen, s, 66, 60, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if (GameCanvas.sfxPending) {
                    GameCanvas.playSound(-1);
                }
                // Once the banner time is over, the start animation is drawn through sprites[6].
                // handleInput waits for it to finish before selecting the first player.
                GameCanvas.sprites[6].drawBox();
            }
            GameCanvas.sfxPending = false;
        } else if (GameCanvas.subState == 8) {
            // Sub-state 8 shows message 94 with myName while the game is running and the active
            // player can play. After gameOver it shows the active seat's short name and label
            // joined by " / ".
            if (!GameCanvas.gameOver && GameCanvas.players[GameCanvas.activePlayer].canPlay(GameCanvas.variant)) {
                GameCanvas.drawMessage(94, GameCanvas.myName, 5, 41, true);
            }
            if (GameCanvas.gameOver) {
                String s = GameCanvas.shortNames[GameCanvas.players[GameCanvas.activePlayer].seat];
                String s2 = GameCanvas.labels[GameCanvas.players[GameCanvas.activePlayer].seat];
                GameCanvas.drawMessage(94, new StringBuffer().append(s).append(" / ").append(s2).toString(), 5, 41, true);
            }
        } else if (GameCanvas.subState == 7) {
            // Sub-state 7 shows message 100. The name starts as the active seat's short name,
            // becomes myName for a player who can play during the game, and becomes the short name
            // plus label after gameOver.
            String s = GameCanvas.shortNames[GameCanvas.players[GameCanvas.activePlayer].seat];
            if (!GameCanvas.gameOver && GameCanvas.players[GameCanvas.activePlayer].canPlay(GameCanvas.variant)) {
                s = GameCanvas.myName;
            }
            if (GameCanvas.gameOver) {
                s = new StringBuffer().append(" ").append(GameCanvas.shortNames[GameCanvas.players[GameCanvas.activePlayer].seat]).append(" ").append(GameCanvas.labels[GameCanvas.players[GameCanvas.activePlayer].seat]).toString();
            }
            GameCanvas.drawMessage(100, s, 5, 41, true);
        } else if (GameCanvas.subState == 9) {
            // Sub-state 9 uses the drawMessage overload that takes the name first and text id 155
            // second.
            String s3 = GameCanvas.shortNames[GameCanvas.players[GameCanvas.activePlayer].seat];
            if (!GameCanvas.gameOver && GameCanvas.players[GameCanvas.activePlayer].canPlay(GameCanvas.variant)) {
                s3 = GameCanvas.myName;
            }
            GameCanvas.drawMessage(s3, 155, 5, 41, true);
        } else if (GameCanvas.subState == 1) {
            // For piece kinds 0 and 1, every board cell is refilled with the highlighted piece
            // before the panel is drawn. A pieceIdx of −1 means nothing is highlighted, and then
            // the board is left untouched.
            if (GameCanvas.pieceKind == 0 || GameCanvas.pieceKind == 1) {
                int size = GameCanvas.players[GameCanvas.activePlayer].board.count;
                int i = GameCanvas.players[GameCanvas.activePlayer].pieceIdx;
                Piece p = null;
                if (i != -1) {
                    p = GameCanvas.players[GameCanvas.activePlayer].pieces[i];
                }
                if (p != null) {
                    for (int z = 0; z < size; z++) {
                        GameCanvas.players[GameCanvas.activePlayer].board.fill(z, p);
                    }
                }
            }
            GameCanvas.images[16].setColor(GameCanvas.players[GameCanvas.activePlayer].seat);
            // Only the highlighted piece index, from 0 to 20, reaches drawGrid, with the clip set
            // to the panel area below y 133. A pieceIdx outside that range draws no grid.
            for (int j = 0; j < 21; j++) {
                if (GameCanvas.players[GameCanvas.activePlayer].pieceIdx == j) {
                    GameCanvas.setClip(0, 133, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 133);
                    canvas.drawGrid(j);
                }
            }
            // The piece layers are recoloured to the active seat here so that the sub-states drawn
            // next use that player's colour.
            GameCanvas.images[13].setColor(GameCanvas.players[GameCanvas.activePlayer].seat);
            if (GameCanvas.variant == 1) {
                GameCanvas.images[14].setColor(GameCanvas.players[GameCanvas.activePlayer].seat - 4);
            }
        } else if (GameCanvas.subState == 6) {
            // Sub-state 6 is the scrollable board view. Variant 1 uses a 99-pixel board at x 14
            // with frame 1 and the cursor at −1,−1; the other variants use a 101-pixel board at x
            // 13 with frame 0 and the cursor at 0,0. The top is 9 in both.
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            int f;
            int x;
            int width;
            int height;
            if (GameCanvas.variant == 1) {
                f = 1;
                x = 14;
                width = 99;
                height = 99;
                GameCanvas.cursorY = -1;
                GameCanvas.cursorX = -1;
            } else {
                f = 0;
                x = 13;
                width = 101;
                height = 101;
                GameCanvas.cursorY = 0;
                GameCanvas.cursorX = 0;
            }
            // Bit 0x10 rebuilds the scrolled board in bufG. handleInput sets it on entering this
            // view and on straight scroll moves. The board frame is drawn offset by −scrollX and
            // −scrollY inside the board clip.
            if ((GameCanvas.dirtyFlags & 0x10) != 0) {
                Graphics pg = GameCanvas.screen;
                GameCanvas.setTarget(GameCanvas.bufG);
                GameCanvas.setClip(x, 9, width + 1, height + 1);
                GameCanvas.images[22].drawFrame(GameCanvas.screen, 
                        f, 
                        x - GameCanvas.scrollX, 
                        9 - GameCanvas.scrollY, 
                        0);
                // Start markers are only drawn while limit is at most 16, or at most 4 in variant
                // 1. They use 10 pixels per cell with the same pp rotation as the full board.
                if (GameCanvas.variant != 1 && GameCanvas.limit <= 16) {
                    int pp = 0;
                    for (int i = 0; i < 4; i++) {
                        if (GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                            pp = i;
                        }
                    }
                    if (GameCanvas.variant == 0 || GameCanvas.variant == 2) {
                        pp = GameCanvas.currentPlayer;
                    }
                    if (GameCanvas.variant == 3 && GameCanvas.gameOver) {
                        pp = GameCanvas.currentPlayer;
                    }
                    // The marker frame is seat + 2. For example, seat 3 draws frame 5 at px × 10 −
                    // scrollX + 16.
                    for (int i = 0; i < 4; i++) {
                        int px = PlayerData.seatPos[i][0];
                        int py = PlayerData.seatPos[i][1];
                        int np;
                        if (GameCanvas.teamMode) {
                            np = 0 + GameCanvas.players[i].seat;
                        } else {
                            np = 0 + GameCanvas.players[(pp + i) % 4].seat;
                        }
                        GameCanvas.images[23].drawFrame(GameCanvas.screen, 
                                np + 2, 
                                px * 10 - GameCanvas.scrollX + 16, 
                                py * 10 - GameCanvas.scrollY + 11, 
                                0);
                    }
                } else if (GameCanvas.variant == 1 && GameCanvas.limit <= 4) {
                    // In variant 1 the frame is seat − 4 + 6, so seats 4 and 5 draw frames 6 and
                    // 7. The vertical offset is 10 here, against 11 in the four-seat branch.
                    int pp = 0;
                    for (int i = 0; i < 2; i++) {
                        if (GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                            pp = i;
                        }
                    }
                    if (GameCanvas.gameOver) {
                        pp = 0;
                    }
                    for (int i = 0; i < 2; i++) {
                        int px = PlayerData.seatPosB[i][0];
                        int py = PlayerData.seatPosB[i][1];
                        int np;
                        if (GameCanvas.teamMode) {
                            np = GameCanvas.players[i].seat - 4;
                        } else {
                            np = GameCanvas.players[(pp + i) % 2].seat - 4;
                        }
                        GameCanvas.images[23].drawFrame(GameCanvas.screen, 
                                np + 2 + 4, 
                                px * 10 - GameCanvas.scrollX + 16, 
                                py * 10 - GameCanvas.scrollY + 10, 
                                0);
                    }
                }
                // Before each drawBoard call, images[23] is recoloured to that player's seat.
                int ii;
                for (ii = 0; ii < GameCanvas.players.length; ii++) {
                    GameCanvas.images[23].setColor(GameCanvas.players[ii].seat);
                    GameCanvas.players[ii].drawBoard();
                }
                // The outline rectangle is only drawn outside variant 1.
                if (GameCanvas.variant != 1) {
                    GameCanvas.screen.drawRect(x, 9, width, height);
                }
                GameCanvas.setTarget(pg);
                GameCanvas.dirtyFlags &= ~0x10;
            }
            // Only the board rectangle of the cached image is copied. The clip is then widened
            // again so the scroll arrows can be drawn outside it.
            GameCanvas.setClip(x, 9, width + 1, height + 1);
            GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            // The scroll limit must match the clamp in handleInput, which keeps scrollX and
            // scrollY at or below maxScroll − 1. The arrow at each far edge hides exactly at that
            // value. In variant 1 it is scrollMaxRaw × 2 − 159: scrollMaxRaw 100, for example,
            // gives 41.
            int maxScroll;
            if (GameCanvas.variant == 1) {
                maxScroll = (GameCanvas.scrollMaxRaw << 1) - 159;
            } else {
                maxScroll = GameCanvas.scrollMax;
            }
            int frac;
            // frac moves the arrows by 0 to 3 pixels. In the second half of each 30-tick cycle it
            // is tick/5 % 3, and in the first half 3 − tick/5 % 3. For example, tick 20 gives 4 %
            // 3 = 1, and tick 7 gives 3 − 1 = 2.
            if (GameCanvas.tick % 30 > 14) {
                frac = GameCanvas.tick / 5 % 3;
            } else {
                frac = 3 - GameCanvas.tick / 5 % 3;
            }
            // Frames 16 to 19 of images[6] are the left, right, up and down arrows. Each is hidden
            // when that side is already at its scroll limit.
            if (GameCanvas.scrollX != maxScroll - 1) {
                GameCanvas.images[6].drawFrame(GameCanvas.screen, 17, frac + 105, 54, 0);
            }
            if (GameCanvas.scrollX != 0) {
                GameCanvas.images[6].drawFrame(GameCanvas.screen, 16, 18 - frac, 54, 0);
            }
            if (GameCanvas.scrollY != 0) {
                GameCanvas.images[6].drawFrame(GameCanvas.screen, 18, 61, 12 - frac, 0);
            }
            if (GameCanvas.scrollY != maxScroll - 1) {
                GameCanvas.images[6].drawFrame(GameCanvas.screen, 19, 61, frac + 103, 0);
            }
        } else if (GameCanvas.subState == 2) {
            // Unlike sub-state 1, there is no −1 check on pieceIdx here, so sub-state 2 must only
            // be entered with a piece selected.
            if (GameCanvas.pieceKind == 0 || GameCanvas.pieceKind == 1) {
                int size = GameCanvas.players[GameCanvas.activePlayer].board.count;
                int i = GameCanvas.players[GameCanvas.activePlayer].pieceIdx;
                Piece p = GameCanvas.players[GameCanvas.activePlayer].pieces[i];
                for (int j = 0; j < size; j++) {
                    GameCanvas.players[GameCanvas.activePlayer].board.fill(j, p);
                }
            }
            // The preview is drawn with place(1, …) when the piece fits the board. Otherwise it is
            // drawn with place(3, …) in variant 1 or place(5, …) in the other variants, after the
            // layer is recoloured to the active seat.
            Piece p2 = GameCanvas.players[GameCanvas.activePlayer].currentPiece();
            if (p2 != null) {
                if (GameCanvas.variant == 1) {
                    GameCanvas.images[14].setColor(GameCanvas.players[GameCanvas.activePlayer].seat - 4);
                } else {
                    GameCanvas.images[13].setColor(GameCanvas.players[GameCanvas.activePlayer].seat);
                }
                if (p2.fits(GameCanvas.players[GameCanvas.activePlayer].board)) {
                    p2.place(1, 0, GameCanvas.players[GameCanvas.activePlayer].board);
                    p2 = GameCanvas.players[GameCanvas.activePlayer].pieces[GameCanvas.players[GameCanvas.activePlayer].pieceIdx];
                    // findempt becomes true if any cell of the piece lands on a board cell holding
                    // the value 50331648. The scan stops at the first such cell.
                    boolean findempt = false;
                    for (int j = 0; j < p2.cellCount; j++) {
                        // Cell offsets are stored flat as x,y pairs: the pair for cell j starts at
                        // baseX × cellCount × 2 + j × 2 in the row for the current rotation. For
                        // example, with cellCount 5, baseX 1 and j 2, x is at index 14 and y at
                        // index 15.
                        int nx = p2.posX + p2.cells[p2.rotation][p2.baseX * (p2.cellCount << 1) + (j << 1)];
                        int ny = p2.posY + p2.cells[p2.rotation][p2.baseX * (p2.cellCount << 1) + (j << 1) + 1];
                        if (GameCanvas.players[GameCanvas.activePlayer].board.cellValue(nx, ny) == 50331648) {
                            findempt = true;
                            break;
                        }
                    }
                    if (findempt) {
                        // sleepDone makes sound 8 play only once while the piece keeps fitting. It
                        // is cleared in the branch where the piece does not fit. The 100 ms sleep
                        // blocks this painting call before the sound plays.
                        if (!GameCanvas.sleepDone) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e1) {
                            }
                            GameCanvas.playSound(8);
                            GameCanvas.sleepDone = true;
                        }
                    }
                } else {
                    GameCanvas.sleepDone = false;
                    GameCanvas.images[13].setColor(GameCanvas.players[GameCanvas.activePlayer].seat);
                    if (GameCanvas.variant == 1) {
                        GameCanvas.images[14].setColor(GameCanvas.players[GameCanvas.activePlayer].seat - 4);
                    }
                    if (GameCanvas.variant == 1) {
                        p2.place(3, 0, GameCanvas.players[GameCanvas.activePlayer].board);
                    } else {
                        p2.place(5, 0, GameCanvas.players[GameCanvas.activePlayer].board);
                    }
                }
            }
            // The key icons and labels are skipped during tutorial steps 5, 9, 16 and 17. Keys 17,
            // 16 and 6 are the ones handleInput treats as the three rotation taps.
            if (!GameCanvas.tutorial || GameCanvas.tutorialStep != 5 && GameCanvas.tutorialStep != 9 && GameCanvas.tutorialStep != 16 && GameCanvas.tutorialStep != 17) {
                if (GameCanvas.isKeyHeld(17)) {
                    GameCanvas.images[5].drawFrame(GameCanvas.screen, 3, 30, 141, 0);
                }
                if (GameCanvas.isKeyHeld(16)) {
                    GameCanvas.images[5].drawFrame(GameCanvas.screen, 1, 45, 141, 0);
                }
                if (GameCanvas.isKeyHeld(6)) {
                    GameCanvas.images[5].drawFrame(GameCanvas.screen, 2, 3, 141, 0);
                }
                // In sub-state 2, panelDirty works the other way round from the check near the
                // top: false means the strip still has to be repainted in bufG. Setting it to true
                // prevents a second repaint.
                if (!GameCanvas.panelDirty) {
                    GameCanvas.bufG.setClip(0, 135, 128, 25);
                    GameCanvas.images[11].drawFrame(GameCanvas.bufG, 2, 0, 135, 0);
                    GameCanvas.bufG.setClip(0, 0, 128, 160);
                    GameCanvas.panelDirty = true;
                }
                // needLabels is set by handleInput when a piece is confirmed or a player finishes.
                // The idle icons and texts 172 to 174 are drawn into bufG once, and then the flag
                // is cleared.
                if (GameCanvas.needLabels) {
                    GameCanvas.images[5].drawFrame(GameCanvas.bufG, 11, 30, 141, 0);
                    GameCanvas.images[5].drawFrame(GameCanvas.bufG, 10, 45, 141, 0);
                    GameCanvas.images[5].drawFrame(GameCanvas.bufG, 12, 3, 141, 0);
                    GameCanvas.images[2].drawText(GameCanvas.bufG, GameCanvas.getText(172), 16, 138, 0);
                    GameCanvas.images[2].drawText(GameCanvas.bufG, GameCanvas.getText(173), 58, 138, 0);
                    GameCanvas.images[2].drawText(GameCanvas.bufG, GameCanvas.getText(174), 43, 149, 0);
                    GameCanvas.needLabels = false;
                }
            }
        } else if (GameCanvas.subState == 3) {
            // The loop only acts when i is 0, so sub-state 3 redraws grid 0 in the panel area, and
            // only while panelDirty is set.
            GameCanvas.images[16].setColor(GameCanvas.players[GameCanvas.activePlayer].seat);
            for (int i = 0; i < 21; i++) {
                if (i == 0) {
                    GameCanvas.setClip(0, 133, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 133);
                    if (GameCanvas.panelDirty) {
                        canvas.drawGrid(i);
                    }
                }
            }
        } else if (GameCanvas.subState == 4) {
            // Both piece layers are recoloured to the active seat before doMove draws the moving
            // piece.
            GameCanvas.images[13].setColor(GameCanvas.players[GameCanvas.activePlayer].seat);
            if (GameCanvas.variant == 1) {
                GameCanvas.images[14].setColor(GameCanvas.players[GameCanvas.activePlayer].seat - 4);
            }
            // The extra frames passed to doMove, 32 × pointsA and 32 × pointsB, match the
            // animation length that handleInput waits for before advanceTurn. The base is 10
            // frames for a player who cannot play and 5 otherwise.
            if (!GameCanvas.players[GameCanvas.activePlayer].canPlay(GameCanvas.variant)) {
                canvas.doMove(10, 0, 32 * GameCanvas.pointsA, 32 * GameCanvas.pointsB);
            } else {
                canvas.doMove(5, 0, 32 * GameCanvas.pointsA, 32 * GameCanvas.pointsB);
            }
        } else if (GameCanvas.subState == 5) {
            canvas.runRanking();
        }
        // In tutorial mode, afterPlace runs on every paint outside sub-state 4, but only when the
        // active seat is the human's seat, currentPlayer.
        if (GameCanvas.tutorial && GameCanvas.subState != 4) {
            int seat = GameCanvas.players[GameCanvas.activePlayer].seat;
            int var = GameCanvas.variant;
            if (seat == GameCanvas.currentPlayer) canvas.afterPlace();
        }
    }

    /** Paints the menu screen with scrollable list items. */
    public static void paintMenu(int state) {
        // The value column (rowTexts) is rebuilt on every paint. Entry values are compared
        // directly with text ids, for example 53 for the variant name, 46 for the piece set and
        // 100 for the time limit. The last entry is never updated by this loop.
        for (int j = 0; j < GameCanvas.entries.length - 1; j++) {
            if (GameCanvas.entries[j] == 53) {
                // The variant row shows the name that belongs to the current variant, looked up
                // through nameIds.
                GameCanvas.rowTexts[j] = GameCanvas.getText(GameCanvas.nameIds[GameCanvas.variant]);
            }
            if (GameCanvas.entries[j] == 99) {
                // Variant 1 uses extraIds[currentPlayer − 4], so currentPlayer must be 4 or 5 when
                // this menu is painted in that variant.
                if (GameCanvas.variant == 1) {
                    GameCanvas.rowTexts[j] = GameCanvas.getText(GameCanvas.extraIds[GameCanvas.currentPlayer - 4]);
                } else if (GameCanvas.variant == 2) {
                    // Variant 2 shows both partners, for example labelIds[1] "/" labelIds[3] for
                    // currentPlayer 1.
                    GameCanvas.rowTexts[j] = new StringBuffer().append(GameCanvas.getText(GameCanvas.labelIds[GameCanvas.currentPlayer]))
                            .append("/")
                            .append(GameCanvas.getText(GameCanvas.labelIds[(GameCanvas.currentPlayer + 2) % 4]))
                            .toString();
                } else {
                    GameCanvas.rowTexts[j] = GameCanvas.getText(GameCanvas.labelIds[GameCanvas.currentPlayer]);
                }
            }
            if (GameCanvas.entries[j] == 46) {
                GameCanvas.rowTexts[j] = GameCanvas.getText(GameCanvas.pieceNames[GameCanvas.pieceKind]);
            }
            if (GameCanvas.entries[j] == 100) {
                // A timeLimit of 70 shows text 67. Any other value shows the number followed by
                // text 212, for example "30 " plus text 212.
                if (GameCanvas.timeLimit == 70) {
                    GameCanvas.rowTexts[j] = GameCanvas.getText(67);
                } else {
                    GameCanvas.rowTexts[j] = new StringBuffer().append("").append(GameCanvas.timeLimit).append(" ").append(GameCanvas.getText(212)).toString();
                }
            }
            // Rows 98 and 4 carry no value, so their value text is empty. They are the rows drawn
            // centred and alone further down.
            if (GameCanvas.entries[j] == 98 || GameCanvas.entries[j] == 4) {
                GameCanvas.rowTexts[j] = "";
            }
            // Row 71 shows the number labelNum, converted through getTextNum.
            if (GameCanvas.entries[j] == 71) {
                GameCanvas.rowTexts[j] = GameCanvas.getTextNum(GameCanvas.labelNum);
            }
            // The four seat rows show text 210 when entryFlags[j] is 1, and otherwise a short
            // name. In variant 2 the name alternates with j % 2, so row 2 shows shortNames[0].
            if (GameCanvas.entries[j] == 60 || GameCanvas.entries[j] == 63 || GameCanvas.entries[j] == 62 || GameCanvas.entries[j] == 61) {
                if (GameCanvas.entryFlags[j] == 1) {
                    GameCanvas.rowTexts[j] = GameCanvas.getText(210);
                } else {
                    if (GameCanvas.variant == 2) {
                        GameCanvas.rowTexts[j] = GameCanvas.shortNames[j % 2];
                    } else {
                        GameCanvas.rowTexts[j] = GameCanvas.shortNames[j];
                    }
                }
            }
            // Rows 64 and 65 always show shortNames[4] and shortNames[5].
            if (GameCanvas.entries[j] == 64) {
                GameCanvas.rowTexts[j] = GameCanvas.shortNames[4];
            }
            if (GameCanvas.entries[j] == 65) {
                GameCanvas.rowTexts[j] = GameCanvas.shortNames[5];
            }
            // A bare bit-31 entry (Integer.MIN_VALUE) gets "_" as its value. Such rows are skipped
            // when the label and value are drawn.
            if (GameCanvas.entries[j] == Integer.MIN_VALUE) {
                GameCanvas.rowTexts[j] = "_";
            }
        }
        // Bit 0 caches the menu background, meaning images[3] plus frames 13, 42 and 5 of
        // images[17], into bufG.
        if ((GameCanvas.dirtyFlags & 1) != 0) {
            Graphics pg = GameCanvas.screen;
            GameCanvas.setTarget(GameCanvas.bufG);
            GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            GameCanvas.images[17].drawFrame(GameCanvas.screen, 13, 5, 39, 0);
            GameCanvas.images[17].drawFrame(GameCanvas.screen, 42, 0, 0, 0);
            GameCanvas.images[17].drawFrame(GameCanvas.screen, 5, 66, 5, 0);
            GameCanvas.setTarget(pg);
            GameCanvas.dirtyFlags &= ~1;
        }
        // The cached background is drawn every frame. The rows and their animated arrows are
        // redrawn on top.
        GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
        // Rows are 16 pixels apart. The first y comes from 129 − (rows − 1) × 8 − 52, so 5 visible
        // rows, for example, start at 45 and sit at 45, 61, 77, 93 and 109.
        int y = 129 - ((GameCanvas.minOf(GameCanvas.entryCount, GameCanvas.visibleRows) - 1) << 3) - 52;
        for (int k = 0; k < GameCanvas.minOf(GameCanvas.entryCount, GameCanvas.visibleRows); k++) {
            // The index wraps as in paintList. Here the y step at the end of the loop still runs
            // when idx is negative, so that row's slot is left blank.
            int idx = (k + GameCanvas.firstIdx) % GameCanvas.entryCount;
            if (idx >= 0) {
                String s;
                // The label is found through getText(entry & 0xfffffff). The frame and arrow rules
                // below then identify rows by comparing this label with getText of known ids, not
                // by the raw entry value.
                if (GameCanvas.entryNames != null) {
                    s = GameCanvas.getText(GameCanvas.entries[idx] & 0xfffffff);
                } else {
                    s = new StringBuffer().append(GameCanvas.getText(0)).append(" ").append(idx + 1).toString();
                }
                // Bit-31 rows keep colour 0 and get no frame, arrows or text.
                if ((GameCanvas.entries[idx] & 0x80000000) == Integer.MIN_VALUE) {
                    GameCanvas.images[2].setColor(0);
                } else if (k + GameCanvas.firstIdx == GameCanvas.selected) {
                    // The selected row gets a background frame, then frame 12 on top. Rows 98 and
                    // 4 use frame 9. Row 46 after gameOver uses 34 when variant is 0 or 3 and
                    // labelNum is below 4, and 16 otherwise. Row 71 uses 16 in variants 1 and 2
                    // and 34 otherwise. Every other row uses 34.
                    GameCanvas.images[2].setColor(2);
                    if (s.compareTo(GameCanvas.getText(98)) != 0 && s.compareTo(GameCanvas.getText(4)) != 0) {
                        if (s.compareTo(GameCanvas.getText(46)) == 0 && GameCanvas.gameOver) {
                            if ((GameCanvas.variant == 0 || GameCanvas.variant == 3) && GameCanvas.labelNum < 4) {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 34, 10, y - 1, 0);
                            } else {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 16, 10, y - 1, 0);
                            }
                        } else if (s.compareTo(GameCanvas.getText(71)) == 0) {
                            if (GameCanvas.variant == 1 || GameCanvas.variant == 2) {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 16, 10, y - 1, 0);
                            } else {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 34, 10, y - 1, 0);
                            }
                        } else {
                            GameCanvas.images[17].drawFrame(GameCanvas.screen, 34, 10, y - 1, 0);
                        }
                    } else {
                        GameCanvas.images[17].drawFrame(GameCanvas.screen, 9, 10, y - 1, 0);
                    }
                    GameCanvas.images[17].drawFrame(GameCanvas.screen, 12, 10, y - 1, 0);
                    // Left and right arrows (frames 1 and 0 at x 51 and x 114) are drawn only on
                    // rows whose value can change under the current variant. Frame 35 is added on
                    // the rows 46 and 71 that pass.
                    if (s.compareTo(GameCanvas.getText(98)) != 0 && s.compareTo(GameCanvas.getText(4)) != 0) {
                        if (s.compareTo(GameCanvas.getText(46)) == 0) {
                            if ((GameCanvas.variant == 0 || GameCanvas.variant == 3) && GameCanvas.labelNum < 4 && GameCanvas.gameOver
                                    || (GameCanvas.variant == 0 || GameCanvas.variant == 2 || GameCanvas.variant == 3 || GameCanvas.variant == 1)
                                    && !GameCanvas.gameOver) {
                                // The arrows are animated in three steps from tick % 15: 0 to 5
                                // gives 0, 6 to 10 gives 1, and 11 to 14 gives 2. For example,
                                // tick 7 gives 1 and tick 12 gives 2.
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 35, 10, y - 1, 0);
                                GameCanvas.images[17].drawFrame(GameCanvas.screen,
                                        0,
                                        (GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0),
                                        114,
                                        y + 6 - 1 - 5,
                                        0);
                                GameCanvas.images[17].drawFrame(GameCanvas.screen,
                                        1,
                                        (GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0),
                                        51,
                                        y + 6 - 1 - 5,
                                        0);
                            }
                        } else if (s.compareTo(GameCanvas.getText(71)) == 0) {
                            // On the selected row 71 in variants 1 and 2, no arrows are drawn and
                            // the right soft key is set to 2 instead. This changes input labels
                            // from inside a paint method.
                            if (GameCanvas.variant == 1 || GameCanvas.variant == 2) {
                                GameCanvas.setSoftKeys(-1, 2, false);
                            } else {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 35, 10, y - 1, 0);
                                GameCanvas.images[17].drawFrame(GameCanvas.screen,
                                        0,
                                        (GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0),
                                        114,
                                        y + 6 - 1 - 5,
                                        0);
                                GameCanvas.images[17].drawFrame(GameCanvas.screen,
                                        1,
                                        (GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0),
                                        51,
                                        y + 6 - 1 - 5,
                                        0);
                            }
                        } else if (s.compareTo(GameCanvas.getText(64)) != 0
                                && s.compareTo(GameCanvas.getText(65)) != 0
                                && (GameCanvas.variant != 2
                                        || s.compareTo(GameCanvas.getText(99)) == 0
                                        || s.compareTo(GameCanvas.getText(53)) == 0
                                        || s.compareTo(GameCanvas.getText(100)) == 0)
                                && (GameCanvas.variant != 3
                                        || GameCanvas.labelNum != 2
                                        || GameCanvas.entryFlags[idx] != 0
                                        || s.compareTo(GameCanvas.getText(60)) != 0
                                                && s.compareTo(GameCanvas.getText(61)) != 0
                                                && s.compareTo(GameCanvas.getText(62)) != 0
                                                && s.compareTo(GameCanvas.getText(63)) != 0)
                                && (GameCanvas.variant != 0
                                        || GameCanvas.labelNum != 2
                                        || GameCanvas.entryFlags[idx] != 0
                                        || s.compareTo(GameCanvas.getText(60)) != 0
                                                && s.compareTo(GameCanvas.getText(61)) != 0
                                                && s.compareTo(GameCanvas.getText(62)) != 0
                                                && s.compareTo(GameCanvas.getText(63)) != 0)) {
                            // These arrows are skipped on rows 64 and 65. In variant 2 they are
                            // limited to rows 99, 53 and 100. In variants 0 and 3 with labelNum 2,
                            // seat rows 60 to 63 with entryFlags 0 get none.
                            GameCanvas.images[17].drawFrame(GameCanvas.screen,
                                    0,
                                    (GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0),
                                    114,
                                    y + 6 - 1 - 5,
                                    0);
                            GameCanvas.images[17].drawFrame(GameCanvas.screen,
                                    1,
                                    (GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0),
                                    51,
                                    y + 6 - 1 - 5,
                                    0);
                        }
                    }
                } else {
                    // Unselected rows use frame 8, or 16 and 34 under the same row-46 and row-71
                    // rules as the selected row, or 9 for rows 98 and 4.
                    GameCanvas.images[2].setColor(0);
                    if (s.compareTo(GameCanvas.getText(98)) != 0 && s.compareTo(GameCanvas.getText(4)) != 0) {
                        if (s.compareTo(GameCanvas.getText(46)) == 0 && GameCanvas.gameOver) {
                            if ((GameCanvas.variant == 0 || GameCanvas.variant == 3) && GameCanvas.labelNum < 4) {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 8, 10, y - 1, 0);
                            } else {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 16, 10, y - 1, 0);
                            }
                        } else if (s.compareTo(GameCanvas.getText(71)) == 0) {
                            if (GameCanvas.variant == 1 || GameCanvas.variant == 2) {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 16, 10, y - 1, 0);
                            } else {
                                GameCanvas.images[17].drawFrame(GameCanvas.screen, 34, 10, y - 1, 0);
                            }
                        } else {
                            GameCanvas.images[17].drawFrame(GameCanvas.screen, 8, 10, y - 1, 0);
                        }
                    } else {
                        GameCanvas.images[17].drawFrame(GameCanvas.screen, 9, 10, y - 1, 0);
                    }
                }
                // In variant 3, seat rows are marked in pairs: rows 60 and 62 get frame 21 and
                // rows 63 and 61 get frame 22, both at x 70.
                if (GameCanvas.variant == 3) {
                    if (s.compareTo(GameCanvas.getText(60)) == 0 || s.compareTo(GameCanvas.getText(62)) == 0) {
                        GameCanvas.images[17].drawFrame(GameCanvas.screen, 21, 70, y - 1, 0);
                    }
                    if (s.compareTo(GameCanvas.getText(63)) == 0 || s.compareTo(GameCanvas.getText(61)) == 0) {
                        GameCanvas.images[17].drawFrame(GameCanvas.screen, 22, 70, y - 1, 0);
                    }
                }
                // Normal rows draw the label at x 7 and the value from rowTexts at x 86. Bit-31
                // rows draw nothing. Rows 98 and 4 draw only their label, centred on half the
                // screen width.
                if (s.compareTo(GameCanvas.getText(98)) != 0 && s.compareTo(GameCanvas.getText(4)) != 0) {
                    if ((GameCanvas.entries[idx] & 0x80000000) != Integer.MIN_VALUE) {
                        GameCanvas.images[2].drawText(GameCanvas.screen, s.toUpperCase(), 7, y + 6, 6);
                        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.rowTexts[idx].toUpperCase(), 86, y + 6, 3);
                    }
                } else {
                    GameCanvas.images[2].drawText(GameCanvas.screen, s.toUpperCase(), GameCanvas.screenWidth() >> 1, y + 6, 3);
                }
            }
            // y advances whether or not idx was valid, so the rows keep their fixed 16-pixel
            // spacing.
            y += 16;
        }
    }

    /** Paints the panel overlay for dialog/instructions. */
    public static void paintPanel() {
        // panelRatio is multiplied by the width and cut to an int, and the clip is centred on the
        // result. A ratio of 1 clips the full width, while 0, which handleInput sets when a player
        // finishes, leaves a zero-width clip at the middle of the screen.
        int boxW = (int) (GameCanvas.screenWidth() * GameCanvas.panelRatio);
        GameCanvas.setClip((GameCanvas.screenWidth() - boxW) >> 1, 0, boxW, GameCanvas.screenHeight());
        // The dialog height is panelExtra + 40, centred on y 80. For example, panelExtra 20 gives
        // 60 pixels starting at y 50.
        int boxH = GameCanvas.panelExtra + 40;
        // panelMode 0 is a message box. While bit 1 (value 2) of dirtyFlags is set, it is drawn
        // once into bufG with a translucent fill, a frame and the wrapped title, and then only
        // frameImage is drawn.
        if (GameCanvas.panelMode == 0) {
            if ((GameCanvas.dirtyFlags & 0x02) != 0) {
                Graphics pg = GameCanvas.screen;
                GameCanvas.setTarget(GameCanvas.bufG);
                GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
                // The same fill value is used by both panel modes before fillAlphaRect. Its
                // meaning is left to setFillColor.
                GameCanvas.setFillColor(-2138544572);
                GameCanvas.fillAlphaRect(GameCanvas.screen, 6, 80 - (boxH >> 1), 116, boxH);
                GameCanvas.setColor(-1);
                GameCanvas.fillBox(6, 80 - (boxH >> 1), 116, boxH);
                GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, GameCanvas.titleWrapped, GameCanvas.screenWidth() >> 1, 80, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas.dirtyFlags &= ~2;
                GameCanvas.setTarget(pg);
            }
            GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
        } else if (GameCanvas.panelMode == 1) {
            // panelMode 1 is a yes/no box 42 pixels taller. If images[3] or images[17] has not
            // been loaded yet, it falls back to a plain box drawn directly on the screen.
            boxH += 42;
            if (GameCanvas.images[3] == null || GameCanvas.images[17] == null) {
                GameCanvas.setFillColor(-2138544572);
                GameCanvas.fillAlphaRect(GameCanvas.screen, 6, 80 - (boxH >> 1), 116, boxH);
                GameCanvas.setColor(-1);
                GameCanvas.fillBox(6, 80 - (boxH >> 1), 116, boxH);
            } else {
                // When the layers exist, the background and frame 13 go into bufG under bit 1, and
                // the cached image is drawn afterwards.
                if ((GameCanvas.dirtyFlags & 0x02) != 0) {
                    GameCanvas.images[3].drawFrame(GameCanvas.bufG, 0, 0, 0, 0);
                    GameCanvas.images[17].drawFrame(GameCanvas.bufG, 13, 5, 30, 0);
                    GameCanvas.dirtyFlags &= ~2;
                }
                GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
            }
            // Once bit 1 is clear, the background and frame 13 are also drawn directly on the
            // screen on every frame.
            if ((GameCanvas.dirtyFlags & 0x02) == 0) {
                GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
                GameCanvas.images[17].drawFrame(GameCanvas.screen, 13, 5, 30, 0);
            }
            // The title is centred at the top of the box + 20 + panelExtra/2. For example,
            // panelExtra 20 gives boxH 102, top 29 and a title at y 59.
            int b = 80 - (boxH >> 1);
            int by = b + 20 + (GameCanvas.panelExtra >> 1);
            GameCanvas.images[2].setColor(0);
            GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, GameCanvas.titleWrapped, GameCanvas.screenWidth() >> 1, by, Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.images[2].setText(GameCanvas.getText(6));
            // th comes from ScreenMetrics.height() and moves the selection bar down by half of it.
            int th = ScreenMetrics.height();
            // panelChoice 1 highlights text 6 at y 90, 0 highlights text 7 at y 103, and 2
            // highlights neither. The bar sits at 90 + th/2, plus 13 when the choice is 0.
            if (GameCanvas.panelChoice != 2) {
                GameCanvas.setColor(16748048);
                GameCanvas.fillBar(31, 90 + (th >> 1) + (GameCanvas.panelChoice == 1 ? 0 : 13), 66, 2);
            }
            GameCanvas.images[2].setColor(GameCanvas.panelChoice == 1 ? 1 : 0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(6), GameCanvas.screenWidth() >> 1, 90, Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.images[2].setColor(GameCanvas.panelChoice == 0 ? 1 : 0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(7), GameCanvas.screenWidth() >> 1, 103, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Makes the given player the active one and starts its turn. */
    public static void selectItem(int i) {
        // After gameOver, hasTimer is cleared, so handleInput sends a player who can play to
        // message sub-state 8 once at the start of their turn.
        if (GameCanvas.gameOver) {
            GameCanvas.hasTimer = false;
        }
        GameCanvas.activePlayer = i;
        // playerChanged tells sub-states 1 and 3 to recompute piece availability on their next
        // input frame. They clear the flag afterwards.
        GameCanvas.playerChanged = true;
        // A player who can play goes to piece choice (sub-state 1) with the panel marked for
        // redraw. Any other player goes to sub-state 3, where checkBlocked and turnCounter decide
        // when the move starts. resetTurn is called in both cases.
        if (GameCanvas.players[GameCanvas.activePlayer].canPlay(GameCanvas.variant)) {
            GameCanvas.players[GameCanvas.activePlayer].resetTurn();
            GameCanvas.panelDirty = true;
            GameCanvas.setSubState(1);
        } else {
            GameCanvas.players[GameCanvas.activePlayer].resetTurn();
            GameCanvas.setSubState(3);
        }
        // The board is reset after the sub-state is chosen. This method does not call beginTurn;
        // the caller in sub-state 0 does that next.
        GameCanvas.players[GameCanvas.activePlayer].board.reset();
    }

    /** Paints a hint page; the index picks one of the enabled hints. */
    static void paintHint(int index) {
        // Hints come from hintFlags indices 6 to 36. Only enabled ones are kept, and index picks
        // among them, so index must be below the number of enabled flags.
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        // Both arrays are sized by messageCount, which must be at least the number of enabled
        // hints. Otherwise the loop below overruns them.
        int[] frames = new int[GameCanvas.messageCount];
        int[] textIds = new int[GameCanvas.messageCount];
        int count = 0;
        // Hint i uses text id i + 110 and picture frame 2 − hintStates[i]. For example, with flags
        // set only at 6 and 9, index 1 shows text 119 with frame 2 − hintStates[9].
        for (int i = 6; i <= 36; i++) {
            if (GameCanvas.hintFlags[i] != 0) {
                frames[count] = 2 - GameCanvas.hintStates[i + 0];
                textIds[count] = i + 110;
                count++;
            }
        }
        // The whole 128 by 160 area is filled and drawn straight on the screen on every call, with
        // no bufG caching.
        GameCanvas.screen.setColor(2909372);
        GameCanvas.screen.fillRect(0, 0, 128, 160);
        GameCanvas.images[18].drawFrame(GameCanvas.screen, 7, 11, 10, 0);
        GameCanvas.images[2].setColor(1);
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(80), GameCanvas.screenWidth() >> 1, 14, 1);
        GameCanvas.images[2].setColor(0);
        // Character spacing is set to −1 for this page and restored by resetSpacing at the end, so
        // later text uses the normal spacing.
        GameCanvas.images[2].setSpacing(-1);
        String s = GameCanvas.getText(156);
        // titleWrapped is the same field paintPanel draws as its title. Painting a hint therefore
        // replaces the panel title with text 156 wrapped to 110 pixels.
        GameCanvas.titleWrapped = GameCanvas.images[2].wrapText(s, 110);
        GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, GameCanvas.titleWrapped, GameCanvas.screenWidth() >> 1, 28, 1);
        // The picture uses the six-argument drawFrame form, with the chosen frame as its second
        // argument.
        GameCanvas.images[26].drawFrame(GameCanvas.screen, frames[index], 0, 30, 40, 0);
        // hintText keeps the wrapped body after this call returns.
        GameCanvas.hintText = GameCanvas.images[2].wrapText(GameCanvas.getText(textIds[index]), 110);
        GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, GameCanvas.hintText, GameCanvas.screenWidth() >> 1, 102, 1);
        GameCanvas.images[2].resetSpacing();
    }

    /** Handles key input for the current in-game sub-state. */
    static void handleInput(GameCanvas canvas) {
        // The key is read once at the start of the frame. Sub-state 1 also calls getKey again
        // before calling handleKey.
        int key = GameCanvas.getKey();
        if (GameCanvas.subState == 10) {
            // anim cycles 0 to 3, changing every 2 ticks, until a confirm key (11 or 5) fixes it.
            // paintGame draws it in sub-state 10.
            GameCanvas.anim = GameCanvas.tick / 2 % 4;
            if (key == 11 || key == 5) {
                // Variant 1 folds anim into 0 or 1, and player i gets seat (anim + i) % 2 + 4. For
                // example, anim 3 becomes 1, so players 0 and 1 take seats 5 and 4.
                if (GameCanvas.variant == 1) {
                    if (GameCanvas.anim > 1) {
                        GameCanvas.anim -= 2;
                    }
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        GameCanvas.players[i + 0].seat = (GameCanvas.anim + i) % 2 + 4;
                    }
                } else {
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        // In the four-seat variants, player i gets seat (anim + i) % 4. For
                        // example, anim 2 gives seats 2, 3, 0 and 1.
                        GameCanvas.players[i + 0].seat = (GameCanvas.anim + i) % 4;
                    }
                }
                // currentPlayer takes the raw anim value. turnDone is set and myName is submitted
                // before moving on to sub-state 11.
                GameCanvas.currentPlayer = GameCanvas.anim;
                GameCanvas.turnDone = true;
                GameCanvas.submitName(GameCanvas.myName);
                GameCanvas.dirtyFlags |= 4;
                GameCanvas.setSubState(11);
                return;
            }
        } else if (GameCanvas.subState == 11) {
            // On confirm, the game starts at the banner sub-state. The player sitting at seat 0,
            // or seat 5 in variant 1, becomes both activePlayer and firstPlayer.
            if (key == 11 || key == 5) {
                GameCanvas.setSubState(0);
                GameCanvas.idleFrames = 0;
                GameCanvas.dirtyFlags |= 1;
                GameCanvas.panelDirty = true;
                for (int i = 0; i < GameCanvas.players.length; i++) {
                    if (GameCanvas.variant == 1) {
                        if (GameCanvas.players[i].seat == 5) {
                            GameCanvas.activePlayer = i;
                            GameCanvas.firstPlayer = i;
                        }
                    } else if (GameCanvas.players[i].seat == 0) {
                        GameCanvas.activePlayer = i;
                        GameCanvas.firstPlayer = i;
                    }
                }
            }
        } else if (GameCanvas.subState == 0) {
            // In an unfinished tutorial, the step is reset to 0 and the sub-state set to 1. The
            // rest of this branch still runs in the same frame.
            if (GameCanvas.tutorial && !GameCanvas.gameOver && !GameCanvas.tutorialDone) {
                GameCanvas.tutorialStep = 0;
                GameCanvas.setSubState(1);
            }
            GameCanvas.moveTimer = 0;
            // Outside team mode, the first turn goes to player 0. In variant 1 it goes instead to
            // whichever player does not hold seat 4: if players[0] has seat 4, player 1 starts.
            if (!GameCanvas.teamMode) {
                GameCanvas.activePlayer = 0;
                if (GameCanvas.variant == 1) {
                    if (GameCanvas.players[0].seat == 4) {
                        GameCanvas.activePlayer = 1;
                    } else if (GameCanvas.players[0].seat == 5) {
                        GameCanvas.activePlayer = 0;
                    }
                }
            }
            // The timer is updated on banner frames as well. The clip is reset to the whole screen
            // before the animation checks.
            GameCanvas.updateTimer();
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            // This uses the same 30-tick delay as the banner in paintGame, or none after gameOver.
            // After that, each frame advances sprites[6] until it reports finished, and only then
            // does the first turn begin.
            int delay = 30;
            if (GameCanvas.gameOver) {
                delay = 0;
            }
            if (GameCanvas.tick >= delay) {
                if (GameCanvas.sprites[6].isFinished()) {
                    selectItem(GameCanvas.activePlayer);
                    GameCanvas.beginTurn();
                    return;
                }
                GameCanvas.sprites[6].update();
                return;
            }
        } else if (GameCanvas.subState == 8) {
            // Sub-state 8 waits for a confirm key, then sets hasTimer and returns to piece choice.
            // Because selectItem clears hasTimer after gameOver, this message appears once per
            // turn.
            GameCanvas.updateTimer();
            GameCanvas.setSoftKeys(-10, -1, false);
            if (key == 11 || key == 5) {
                GameCanvas.hasTimer = true;
                GameCanvas.setSubState(1);
                return;
            }
        } else {
            PlayerData active;
            // Sub-state 7 is the notice shown when a player has finished. A confirm key opens the
            // end menu (sub-state 9) if the active player can play; in variant 2 the partner two
            // seats along must also be waiting. Otherwise it calls advanceTurn.
            if (GameCanvas.subState == 7) {
                GameCanvas.setSoftKeys(-10, -1, false);
                if (GameCanvas.sfxPending) {
                    GameCanvas.playSound(-1);
                }
                GameCanvas.sfxPending = false;
                if (key == 11 || key == 5) {
                    GameCanvas.idleFrames = 0;
                    active = GameCanvas.players[GameCanvas.activePlayer];
                    // In variant 2 the partner is players[(activePlayer + 2) % 4], the same
                    // pairing used for team scores in paintRanking.
                    if (active.canPlay(GameCanvas.variant) && GameCanvas.variant != 2
                            || active.canPlay(GameCanvas.variant) && GameCanvas.players[(GameCanvas.activePlayer + 2) % 4].waiting && GameCanvas.variant == 2) {
                        GameCanvas.setSubState(9);
                    } else {
                        GameCanvas.advanceTurn();
                    }
                }
                // A repaint is requested on every frame of this sub-state, whether or not a key
                // was pressed.
                GameCanvas.requestRepaint(true);
                return;
            }
            // Sub-state 9 is a two-choice menu. Keys 3, 4, 10 and 12 step menuChoice and wrap 1
            // back to 0. A confirm key on choice 0 tallies the scores and goes to state 23, and on
            // choice 1 sets quitPending and calls confirmQuit.
            if (GameCanvas.subState == 9) {
                GameCanvas.setSoftKeys(-1, -1, false);
                GameCanvas.updateTimer();
                if (key != 3 && key != 4 && key != 10 && key != 12) {
                    if (key == 11 || key == 5) {
                        if (GameCanvas.menuChoice == 0) {
                            GameCanvas.tallyScores();
                            // Before the ranking, a player who is neither done nor able to play
                            // gets remainingScore as their score. The same step comes before every
                            // move to state 23 in this method except the one from sub-state 5.
                            for (int i = 0; i < GameCanvas.players.length; i++) {
                                if (!GameCanvas.players[i].isDone() && !GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                    GameCanvas.players[i].score = GameCanvas.players[i].remainingScore;
                                }
                            }
                            GameCanvas.setState(23);
                        } else if (GameCanvas.menuChoice == 1) {
                            GameCanvas.quitPending = true;
                            GameCanvas.confirmQuit();
                        }
                    }
                } else if (++GameCanvas.menuChoice > 1) {
                    GameCanvas.menuChoice = 0;
                }
                GameCanvas.requestRepaint(true);
                return;
            }
            if (GameCanvas.subState == 1) {
                // Sub-state 1 is piece choice. The pending sound is skipped when soundState is 2,
                // but the flag is cleared either way.
                if (GameCanvas.sfxPending && GameCanvas.soundState != 2) {
                    GameCanvas.playSound(-1);
                }
                GameCanvas.sfxPending = false;
                // handleKey runs only when getKey reports a key. This is a second read after the
                // one at the top of the method.
                if (GameCanvas.getKey() != -1) {
                    canvas.handleKey();
                }
                // The right soft key is hidden in the tutorial, shows code −13 while quitPending
                // is set, and −12 otherwise.
                if (GameCanvas.tutorial) {
                    GameCanvas.setSoftKeys(-10, -1, false);
                } else if (GameCanvas.quitPending) {
                    GameCanvas.setSoftKeys(-10, -13, false);
                } else {
                    GameCanvas.setSoftKeys(-10, -12, false);
                }
                active = GameCanvas.players[GameCanvas.activePlayer];
                // On the first frame of a turn, pieces in state 0 are refreshed with updatePiece
                // and placeableCount is recounted. The move step later compares against this count
                // to award bonusPlaced.
                if (GameCanvas.playerChanged) {
                    active.placeableCount = 0;
                    for (int i = 0; i < 21; i++) {
                        if (active.pieces[i].state == 0) {
                            active.updatePiece(active.pieces[i]);
                        }
                        if (active.pieces[i].available) {
                            active.placeableCount++;
                        }
                    }
                    GameCanvas.playerChanged = false;
                }
                // finished[] marks each player once, the first time isDone is seen. The game ends
                // (sub-state 5) when both players are finished in variant 1, or all four
                // otherwise. Any other finish shows notice 7. For example, with finished 1,0,1,1,
                // player 1 finishing makes the sum 4 and goes to the ranking.
                if (active.isDone()) {
                    if (GameCanvas.finished[GameCanvas.activePlayer] == 0) {
                        GameCanvas.finished[GameCanvas.activePlayer] = 1;
                        if (GameCanvas.variant == 1 && GameCanvas.finished[(GameCanvas.activePlayer + 1) % 2] == 1) {
                            GameCanvas.setSubState(5);
                        } else if (GameCanvas.finished[0] + GameCanvas.finished[1] + GameCanvas.finished[2] + GameCanvas.finished[3] == 4) {
                            GameCanvas.setSubState(5);
                        } else {
                            GameCanvas.setSubState(7);
                        }
                        // A finish resets the result page to 1, sets panelRatio to 0 and asks
                        // paintGame to draw the panel labels again, then ends the frame.
                        GameCanvas.resultPage = 1;
                        GameCanvas.panelRatio = 0L;
                        GameCanvas.needLabels = true;
                        return;
                    }
                } else {
                    // lastRound is set once three of the four players have finished and the active
                    // player can play.
                    if (active.canPlay(GameCanvas.variant) && GameCanvas.finished[0] + GameCanvas.finished[1] + GameCanvas.finished[2] + GameCanvas.finished[3] == 3) {
                        GameCanvas.lastRound = true;
                    }
                    // After gameOver, a player who can play is first sent to message sub-state 8,
                    // unless hasTimer shows the message was already confirmed this turn.
                    if (GameCanvas.gameOver && active.canPlay(GameCanvas.variant) && !GameCanvas.hasTimer) {
                        GameCanvas.setSubState(8);
                        return;
                    }
                    // After the first placement, turnCounter counts frames up to 17. Sub-state 3
                    // uses a value of 16 or more as its delay before a blocked player moves.
                    if (GameCanvas.turnCounter <= 16 && active.placedCount >= 1) {
                        GameCanvas.turnCounter++;
                    }
                    // When the time runs out, the sub-state switches to 3, but this frame's
                    // navigation below still runs.
                    if (GameCanvas.timed && !canvas.checkTime(GameCanvas.timeLimit)) {
                        GameCanvas.setSubState(3);
                    }
                    // Outside timed games and the tutorial, the clock is reset on every frame, so
                    // it never counts down.
                    if (!GameCanvas.timed && !GameCanvas.tutorial) {
                        GameCanvas.resetClock();
                    }
                    // The labelled block lets the row-switch loop leave navigation early and
                    // continue with the tutorial and confirm checks. During tutorial steps 0, 1
                    // and 10 on the human seat, navigation is locked, and step 0 moves on to 1.
                    pieceNav: {
                        if (GameCanvas.tutorial && active.seat == GameCanvas.currentPlayer
                                && (GameCanvas.tutorialStep >= 0 && GameCanvas.tutorialStep <= 1 || GameCanvas.tutorialStep == 10)) {
                            if (GameCanvas.tutorialStep == 0) {
                                GameCanvas.tutorialStep = 1;
                            }
                        } else {
                            // Any of the eight navigation keys plays sound 5, before it is known
                            // whether the move does anything.
                            if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)
                                    || GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(4)
                                    || GameCanvas.isKeyPressed(12)) {
                                GameCanvas.playSound(5);
                            }
                            // Keys 1 and 8 move up a row and keys 2 and 14 move down. If already
                            // on row 0 (for up) or row 1 (for down), nothing changes and the frame
                            // ends at the return.
                            if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
                                // This checks that the key does not point past the edge row before
                                // calling switchRow.
                                if ((!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(8) || GameCanvas.pieceRow != 0)
                                        && (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14) || GameCanvas.pieceRow != 1)) {
                                    active.switchRow();
                                    while (true) {
                                        // After a row switch, nextPiece is repeated until it lands
                                        // on an available piece. With pieceKind above 1, any piece
                                        // is accepted, except index 19 in team mode, which must
                                        // also be available. The loop only ends on such a piece.
                                        if (GameCanvas.pieceKind > 1 && (GameCanvas.pieceKind <= 1 || !GameCanvas.teamMode || active.pieceIdx != 19)
                                                || active.pieces[active.pieceIdx].available) {
                                            break pieceNav;
                                        }
                                        active.nextPiece();
                                    }
                                }
                                return;
                            }
                            // Keys 3 and 10 step back and keys 4 and 12 step forward, using the
                            // same rule as the loop above. With pieceKind 0 or 1, unavailable
                            // pieces are skipped; with pieceKind above 1, only an unavailable
                            // index 19 in team mode is skipped.
                            if (!GameCanvas.isKeyPressed(3) && !GameCanvas.isKeyPressed(10)) {
                                if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
                                    do {
                                        active.nextPiece();
                                    } while ((GameCanvas.pieceKind <= 1 || GameCanvas.pieceKind > 1 && GameCanvas.teamMode && active.pieceIdx == 19)
                                            && !active.pieces[active.pieceIdx].available);
                                }
                            } else {
                                do {
                                    active.prevPiece();
                                } while ((GameCanvas.pieceKind <= 1 || GameCanvas.pieceKind > 1 && GameCanvas.teamMode && active.pieceIdx == 19)
                                        && !active.pieces[active.pieceIdx].available);
                            }
                        }
                    }
                    // Any pending key moves the tutorial from step 2 to 3, or from 11 to 12.
                    // peekKey only looks, and does not take the key.
                    if (GameCanvas.tutorial && GameCanvas.peekKey() != -1) {
                        if (GameCanvas.tutorialStep == 2) {
                            GameCanvas.tutorialStep = 3;
                        } else if (GameCanvas.tutorialStep == 11) {
                            GameCanvas.tutorialStep = 12;
                        }
                    }
                    confirm: {
                        // A confirm key (5 or 11) marks the panel labels for redraw. In the
                        // tutorial on the human seat, the script decides what happens. Otherwise
                        // the highlighted piece is picked up and the sub-state switches to
                        // placement (2).
                        if (key == 5 || key == 11) {
                            GameCanvas.needLabels = true;
                            // Tutorial steps: 1 moves to 2. Step 3 picks up the piece and jumps to
                            // 5. Step 10, with exactly one piece placed, moves to 11. Step 11
                            // moves to 12. Step 12 picks up the piece and moves to 13. Any other
                            // step picks up the piece with sound 6.
                            if (GameCanvas.tutorial) {
                                int seat = active.seat;
                                int var = GameCanvas.variant;
                                if (seat == GameCanvas.currentPlayer) {
                                    // The key checks inside these steps repeat the outer confirm
                                    // test, so each of these steps moves on whenever this block is
                                    // reached.
                                    if (GameCanvas.tutorialStep == 1) {
                                        if (key != 11 && key != 5) {
                                            break confirm;
                                        }
                                        GameCanvas.tutorialStep++;
                                        break confirm;
                                    }
                                    // Step 3 jumps straight to 5. Step 4 is only reached through
                                    // sub-state 2's scripted confirm handling.
                                    if (GameCanvas.tutorialStep == 3) {
                                        int idx = active.pieceIdx;
                                        active.pieces[idx].select();
                                        GameCanvas.setSubState(2);
                                        GameCanvas.tutorialStep = 5;
                                        break confirm;
                                    }
                                    // Step 10 only moves on once the human has placed exactly one
                                    // piece. With any other count, the code falls through to the
                                    // generic pick-up below.
                                    if (GameCanvas.tutorialStep == 10 && active.placedCount == 1) {
                                        if (key != 11 && key != 5) {
                                            break confirm;
                                        }
                                        GameCanvas.tutorialStep++;
                                        break confirm;
                                    }
                                    if (GameCanvas.tutorialStep == 11) {
                                        if (key != 11 && key != 5) {
                                            break confirm;
                                        }
                                        GameCanvas.tutorialStep++;
                                        break confirm;
                                    }
                                    if (GameCanvas.tutorialStep == 12) {
                                        if (key != 11 && key != 5) {
                                            break confirm;
                                        }
                                        int idx = active.pieceIdx;
                                        active.pieces[idx].select();
                                        GameCanvas.setSubState(2);
                                        GameCanvas.tutorialStep++;
                                        break confirm;
                                    }
                                    // For any other tutorial step on the human seat, the
                                    // highlighted piece is picked up without the start-piece rule
                                    // used outside the tutorial.
                                    GameCanvas.playSound(6);
                                    int idx = active.pieceIdx;
                                    active.pieces[idx].select();
                                    GameCanvas.setSubState(2);
                                    break confirm;
                                }
                            }
                            // chosenPiece records the highlighted index. In games other than
                            // variant 1 and outside the tutorial, a player with fewer than 3
                            // pieces placed goes through selectStartPiece instead of a plain
                            // select.
                            GameCanvas.chosenPiece = active.pieceIdx;
                            if (GameCanvas.variant != 1 && !GameCanvas.tutorial && active.placedCount < 3) {
                                active.selectStartPiece();
                            } else {
                                active.pieces[GameCanvas.chosenPiece].select();
                            }
                            GameCanvas.playSound(6);
                            GameCanvas.setSubState(2);
                        }
                    }
                    // The right soft key (19) ends the match when quitPending is set, after the
                    // usual score fix-up. Otherwise it opens the board view (sub-state 6) centred
                    // at 64,64, or at 0,0 in variant 1, with returnState 1 so that key 19 there
                    // comes back here.
                    if (key == 19 && !GameCanvas.tutorial) {
                        if (GameCanvas.quitPending) {
                            GameCanvas.tallyScores();
                            for (int i = 0; i < GameCanvas.players.length; i++) {
                                if (!GameCanvas.players[i].isDone() && !GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                    GameCanvas.players[i].score = GameCanvas.players[i].remainingScore;
                                }
                            }
                            GameCanvas.quitPending = false;
                            GameCanvas.setState(23);
                        } else {
                            GameCanvas.scrollX = GameCanvas.variant == 1 ? 0 : 64;
                            GameCanvas.scrollY = GameCanvas.variant == 1 ? 0 : 64;
                            GameCanvas.dirtyFlags |= 0x10;
                            GameCanvas.returnState = 1;
                            GameCanvas.setSubState(6);
                        }
                        GameCanvas.scrollX = GameCanvas.variant == 1 ? 0 : 64;
                        GameCanvas.scrollY = GameCanvas.variant == 1 ? 0 : 64;
                        GameCanvas.dirtyFlags |= 0x10;
                        GameCanvas.returnState = 1;
                        GameCanvas.setSubState(6);
                        return;
                    }
                }
            } else if (GameCanvas.subState == 6) {
                // Sub-state 6 scrolls the board by 10 pixels a frame while a key is held. Keys 8
                // and 1 move up, 10 and 3 left, 12 and 4 right, and 14 and 2 down, each setting
                // bit 0x10 for a rebuild. Keys 7, 9, 13 and 15 move diagonally.
                if (GameCanvas.timed && !canvas.checkTime(GameCanvas.timeLimit)) {
                    GameCanvas.setSubState(3);
                }
                if (!GameCanvas.isKeyDown(8) && !GameCanvas.isKeyDown(1)) {
                    if (!GameCanvas.isKeyDown(10) && !GameCanvas.isKeyDown(3)) {
                        if (!GameCanvas.isKeyDown(12) && !GameCanvas.isKeyDown(4)) {
                            if (!GameCanvas.isKeyDown(14) && !GameCanvas.isKeyDown(2)) {
                                if (GameCanvas.isKeyDown(7)) {
                                    GameCanvas.scrollY -= 10;
                                    GameCanvas.scrollX -= 10;
                                } else if (GameCanvas.isKeyDown(9)) {
                                    GameCanvas.scrollX += 10;
                                    GameCanvas.scrollY -= 10;
                                } else if (GameCanvas.isKeyDown(13)) {
                                    GameCanvas.scrollX -= 10;
                                    GameCanvas.scrollY += 10;
                                } else if (GameCanvas.isKeyDown(15)) {
                                    GameCanvas.scrollX += 10;
                                    GameCanvas.scrollY += 10;
                                }
                            } else {
                                GameCanvas.scrollY += 10;
                                GameCanvas.dirtyFlags |= 0x10;
                            }
                        } else {
                            GameCanvas.scrollX += 10;
                            GameCanvas.dirtyFlags |= 0x10;
                        }
                    } else {
                        GameCanvas.scrollX -= 10;
                        GameCanvas.dirtyFlags |= 0x10;
                    }
                } else {
                    GameCanvas.scrollY -= 10;
                    GameCanvas.dirtyFlags |= 0x10;
                }
                // Both offsets are clamped to the range 0 to maxScroll − 1, the same bound
                // paintGame uses to hide the edge arrows. For example, with scrollMax 100, a
                // scroll of 95 plus 10 becomes 99.
                if (GameCanvas.scrollX <= 0) {
                    GameCanvas.scrollX = 0;
                }
                if (GameCanvas.scrollY <= 0) {
                    GameCanvas.scrollY = 0;
                }
                int maxScroll = (GameCanvas.variant == 1 ? (GameCanvas.scrollMaxRaw << 1) - 159 : GameCanvas.scrollMax) - 1;
                if (GameCanvas.scrollX > maxScroll) {
                    GameCanvas.scrollX = maxScroll;
                }
                if (GameCanvas.scrollY > maxScroll) {
                    GameCanvas.scrollY = maxScroll;
                }
                GameCanvas.setSoftKeys(-1, -9, false);
                // Key 19 returns to the saved returnState and asks for a full redraw of the board
                // and the panel.
                if (key == 19) {
                    GameCanvas.setSubState(GameCanvas.returnState);
                    GameCanvas.idleFrames = 0;
                    GameCanvas.dirtyFlags |= 1;
                    GameCanvas.panelDirty = true;
                    return;
                }
            } else if (GameCanvas.subState == 2) {
                // Sub-state 2 moves and rotates the picked-up piece. Soft keys are only set in the
                // tutorial during steps 5 to 8 and 12 to 15.
                if (GameCanvas.tutorial) {
                    if (GameCanvas.tutorialStep >= 5 && GameCanvas.tutorialStep <= 8 || GameCanvas.tutorialStep >= 12 && GameCanvas.tutorialStep <= 15) {
                        GameCanvas.setSoftKeys(-10, -1, false);
                    }
                } else {
                    GameCanvas.setSoftKeys(-10, -9, false);
                }
                // When the time runs out, the sub-state switches to 3, but the rest of this frame
                // still runs on the current piece.
                if (GameCanvas.timed && !canvas.checkTime(GameCanvas.timeLimit)) {
                    GameCanvas.setSubState(3);
                }
                // p is used below without a null check, so sub-state 2 needs currentPiece() to
                // return a piece.
                active = GameCanvas.players[GameCanvas.activePlayer];
                Piece p = active.currentPiece();
                // Outside variant 1 and the tutorial, any pending sound is dropped without
                // playing.
                if (GameCanvas.sfxPending && GameCanvas.variant != 1 && !GameCanvas.tutorial) {
                    GameCanvas.sfxPending = false;
                }
                // errorTick is set when a placement is rejected, and cleared again once more than
                // 10 ticks have passed.
                if (GameCanvas.tick - GameCanvas.errorTick > 10) {
                    GameCanvas.errorTick = 0;
                }
                // Step 8 moves on to 9 as soon as the piece fits the board.
                if (GameCanvas.tutorial && GameCanvas.tutorialStep == 8 && p.fits(active.board)) {
                    GameCanvas.tutorialStep++;
                }
                // For the human seat during tutorial steps 4, 5, 7, 9 and 13 to 16, only the
                // scripted key for that step is accepted. Free movement is handled in the else
                // branch.
                if (GameCanvas.tutorial && (GameCanvas.tutorialStep >= 4 && GameCanvas.tutorialStep <= 5 || GameCanvas.tutorialStep == 7
                        || GameCanvas.tutorialStep == 9 || GameCanvas.tutorialStep >= 13 && GameCanvas.tutorialStep <= 16)
                        && active.seat == GameCanvas.currentPlayer) {
                    // Step 9's confirm places the piece: moveTimer is reset, sound 10 plays and
                    // the sub-state switches to 4.
                    if (GameCanvas.tutorialStep == 9) {
                        if (key == 5 || key == 11) {
                            GameCanvas.tutorialStep++;
                            GameCanvas.moveTimer = 0;
                            GameCanvas.playSound(10);
                            GameCanvas.setSubState(4);
                        }
                    } else if (GameCanvas.tutorialStep == 13) {
                        // Steps 13, 14 and 15 each wait for one rotation key, 6, 16 and 17 in that
                        // order, and set orientation 2, 0 and 1 directly.
                        if (key == 6) {
                            GameCanvas.tutorialStep++;
                            p.setOrientation(2);
                        }
                    } else if (GameCanvas.tutorialStep == 14) {
                        if (key == 16) {
                            GameCanvas.tutorialStep++;
                            p.setOrientation(0);
                        }
                    } else if (GameCanvas.tutorialStep == 15) {
                        if (key == 17) {
                            GameCanvas.tutorialStep++;
                            p.setOrientation(1);
                        }
                    } else if (GameCanvas.tutorialStep == 16) {
                        // Step 16's confirm ends the tutorial. It marks it done, saves the
                        // settings and, when the tutorial was started from the menu, switches the
                        // loader to mode 3 and the state to 5 with 17 to follow.
                        if (key == 5 || key == 11) {
                            GameCanvas.playSound(4);
                            GameCanvas.tutorial = false;
                            GameCanvas.tutorialDone = true;
                            GameCanvas.saveSettings();
                            GameCanvas.tutorialStep++;
                            if (GameCanvas.tutorialFromMenu) {
                                GameCanvas.tutorialFromMenu = false;
                                GameCanvas.mode = 3;
                                GameCanvas.nextState = 17;
                                GameCanvas.setState(5);
                                return;
                            }
                            return;
                        }
                    } else if (key == 5 || key == 11) {
                        // The remaining scripted steps (4, 5 and 7) advance on a confirm key with
                        // sound 4.
                        GameCanvas.playSound(4);
                        GameCanvas.tutorialStep++;
                    }
                } else {
                    // A first press of any movement key plays sound −1. Otherwise, a tap of a
                    // rotation key (6, 16 or 17) plays sound 7.
                    if (!GameCanvas.isKeyFirstPress(7) && !GameCanvas.isKeyFirstPress(9) && !GameCanvas.isKeyFirstPress(13)
                            && !GameCanvas.isKeyFirstPress(15) && !GameCanvas.isKeyFirstPress(1) && !GameCanvas.isKeyFirstPress(8)
                            && !GameCanvas.isKeyFirstPress(2) && !GameCanvas.isKeyFirstPress(14) && !GameCanvas.isKeyFirstPress(3)
                            && !GameCanvas.isKeyFirstPress(10) && !GameCanvas.isKeyFirstPress(4) && !GameCanvas.isKeyFirstPress(12)) {
                        if (GameCanvas.isKeyTapped(6) || GameCanvas.isKeyTapped(16) || GameCanvas.isKeyTapped(17)) {
                            GameCanvas.playSound(7);
                        }
                    } else {
                        GameCanvas.playSound(-1);
                    }
                    // posX/posY and pivotX/pivotY always move together, so a later rotation about
                    // the pivot lands in the right place. A repeating key moves 2 cells when the
                    // piece has room and 1 cell otherwise. For example, with minY 1 and a repeat,
                    // minY − 1 is 0 and not above 0, so the piece moves by 1 to row 0.
                    if (GameCanvas.isKeyDown(7)) {
                        // Key 7 moves up and left, 9 up and right, 13 down and left, and 15 down
                        // and right. Each axis is checked against its own edge, so at a wall the
                        // piece slides along the free axis only.
                        if (GameCanvas.isKeyRepeated(7)) {
                            if (p.minY() - 1 > 0) {
                                p.posY -= 2;
                                p.pivotY -= 2;
                            } else if (p.minY() > 0) {
                                p.posY--;
                                p.pivotY--;
                            }
                            if (p.minX() - 1 > 0) {
                                p.posX -= 2;
                                p.pivotX -= 2;
                            } else if (p.minX() > 0) {
                                p.posX--;
                                p.pivotX--;
                            }
                        } else {
                            if (p.minY() > 0) {
                                p.posY--;
                                p.pivotY--;
                            }
                            if (p.minX() > 0) {
                                p.posX--;
                                p.pivotX--;
                            }
                        }
                    } else if (GameCanvas.isKeyDown(9)) {
                        if (GameCanvas.isKeyRepeated(9)) {
                            if (p.minY() - 1 > 0) {
                                p.posY -= 2;
                                p.pivotY -= 2;
                            } else if (p.minY() > 0) {
                                p.posY--;
                                p.pivotY--;
                            }
                            // The right and bottom limits are Board.columns − 1 and Board.rows −
                            // 1, compared with the piece's maxX and maxY.
                            if (p.maxX() + 1 < Board.columns - 1) {
                                p.posX += 2;
                                p.pivotX += 2;
                            } else if (p.maxX() < Board.columns - 1) {
                                p.posX++;
                                p.pivotX++;
                            }
                        } else {
                            if (p.minY() > 0) {
                                p.posY--;
                                p.pivotY--;
                            }
                            if (p.maxX() < Board.columns - 1) {
                                p.posX++;
                                p.pivotX++;
                            }
                        }
                    } else if (GameCanvas.isKeyDown(13)) {
                        if (GameCanvas.isKeyRepeated(13)) {
                            if (p.minX() - 1 > 0) {
                                p.posX -= 2;
                                p.pivotX -= 2;
                            } else if (p.minX() > 0) {
                                p.posX--;
                                p.pivotX--;
                            }
                            if (p.maxY() + 1 < Board.rows - 1) {
                                p.posY += 2;
                                p.pivotY += 2;
                            } else if (p.maxY() < Board.rows - 1) {
                                p.posY++;
                                p.pivotY++;
                            }
                        } else {
                            if (p.minX() > 0) {
                                p.posX--;
                                p.pivotX--;
                            }
                            if (p.maxY() < Board.rows - 1) {
                                p.posY++;
                                p.pivotY++;
                            }
                        }
                    } else if (GameCanvas.isKeyDown(15)) {
                        if (GameCanvas.isKeyRepeated(15)) {
                            if (p.maxX() + 1 < Board.columns - 1) {
                                p.posX += 2;
                                p.pivotX += 2;
                            } else if (p.maxX() < Board.columns - 1) {
                                p.posX++;
                                p.pivotX++;
                            }
                            if (p.maxY() + 1 < Board.rows - 1) {
                                p.posY += 2;
                                p.pivotY += 2;
                            } else if (p.maxY() < Board.rows - 1) {
                                p.posY++;
                                p.pivotY++;
                            }
                        } else {
                            if (p.maxX() < Board.columns - 1) {
                                p.posX++;
                                p.pivotX++;
                            }
                            if (p.maxY() < Board.rows - 1) {
                                p.posY++;
                                p.pivotY++;
                            }
                        }
                    } else if (!GameCanvas.isKeyDown(1) && !GameCanvas.isKeyDown(8)) {
                        if (!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(14)) {
                            if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(10)) {
                                if (!GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(12)) {
                                    // For a rotation, orientMap[rotation × 4 + k] gives the new
                                    // orientation o, with k 2 for key 6, 0 for key 16 and 1 for
                                    // key 17. The position is set back from the pivot by offsets[o
                                    // × 2] and offsets[o × 2 + 1] before setOrientation is called.
                                    // For example, rotation 1 with key 6 reads orientMap[6].
                                    if (GameCanvas.isKeyTapped(6)) {
                                        int o = p.orientMap[(p.rotation << 2) + 2];
                                        p.posX = p.pivotX - p.offsets[o << 1];
                                        p.posY = p.pivotY - p.offsets[(o << 1) + 1];
                                        p.setOrientation(2);
                                    } else if (GameCanvas.isKeyTapped(16)) {
                                        int o = p.orientMap[p.rotation << 2];
                                        p.posX = p.pivotX - p.offsets[o << 1];
                                        p.posY = p.pivotY - p.offsets[(o << 1) + 1];
                                        p.setOrientation(0);
                                    } else if (GameCanvas.isKeyTapped(17)) {
                                        int o = p.orientMap[(p.rotation << 2) + 1];
                                        p.posX = p.pivotX - p.offsets[o << 1];
                                        p.posY = p.pivotY - p.offsets[(o << 1) + 1];
                                        p.setOrientation(1);
                                    } else if (key != 5 && key != 11) {
                                        if (key == 19 && GameCanvas.tutorialStep != 8 && GameCanvas.tutorialStep != 6) {
                                            GameCanvas.cancelled = true;
                                            GameCanvas.setSubState(1);
                                            GameCanvas.playSound(-1);
                                        }
                                    } else if (p.fits(active.board)) {
                                        // moveTimer is reset before sub-state 4, as it is in the
                                        // tutorial's scripted placement.
                                        GameCanvas.moveTimer = 0;
                                        GameCanvas.playSound(10);
                                        GameCanvas.setSubState(4);
                                    } else {
                                        // errorTick holds the tick of the rejected placement. The
                                        // check near the top of this sub-state clears it after 10
                                        // ticks.
                                        GameCanvas.playSound(9);
                                        GameCanvas.errorTick = GameCanvas.tick;
                                    }
                                } else if (!GameCanvas.isKeyRepeated(4) && !GameCanvas.isKeyRepeated(12)) {
                                    // Keys 4 and 12 move right. On a repeat they move 2 cells when
                                    // maxX + 1 is still inside the board, and otherwise 1 cell up
                                    // to the last column.
                                    if (p.maxX() < Board.columns - 1) {
                                        p.posX++;
                                        p.pivotX++;
                                    }
                                } else if (p.maxX() + 1 < Board.columns - 1) {
                                    p.posX += 2;
                                    p.pivotX += 2;
                                } else if (p.maxX() < Board.columns - 1) {
                                    p.posX++;
                                    p.pivotX++;
                                }
                            } else if (!GameCanvas.isKeyRepeated(3) && !GameCanvas.isKeyRepeated(10)) {
                                if (p.minX() > 0) {
                                    p.posX--;
                                    p.pivotX--;
                                }
                            } else if (p.minX() - 1 > 0) {
                                p.posX -= 2;
                                p.pivotX -= 2;
                            } else if (p.minX() > 0) {
                                p.posX--;
                                p.pivotX--;
                            }
                        } else if (!GameCanvas.isKeyRepeated(2) && !GameCanvas.isKeyRepeated(14)) {
                            if (p.maxY() < Board.rows - 1) {
                                p.posY++;
                                p.pivotY++;
                            }
                        } else if (p.maxY() + 1 < Board.rows - 1) {
                            p.posY += 2;
                            p.pivotY += 2;
                        } else if (p.maxY() < Board.rows - 1) {
                            p.posY++;
                            p.pivotY++;
                        }
                    } else if (!GameCanvas.isKeyRepeated(1) && !GameCanvas.isKeyRepeated(8)) {
                        if (p.minY() > 0) {
                            p.posY--;
                            p.pivotY--;
                        }
                    } else if (p.minY() - 1 > 0) {
                        p.posY -= 2;
                        p.pivotY -= 2;
                    } else if (p.minY() > 0) {
                        p.posY--;
                        p.pivotY--;
                    }
                    // Tutorial step 6 jumps to 8 on any real key other than 18 or 19.
                    if (GameCanvas.tutorialStep == 6 && key != -1 && key != 18 && key != 19) {
                        GameCanvas.tutorialStep += 2;
                    }
                }
                // Any key this frame sets sprites[13] to frame 3 and ends processing.
                if (key != -1) {
                    GameCanvas.sprites[13].setFrame(3, 1);
                    return;
                }
            } else if (GameCanvas.subState == 3) {
                // Sub-state 3 is the turn of a player who waits, passes or is blocked. The
                // availability refresh at the start of a turn also resets turnCounter, so the
                // delay below starts again from 0.
                active = GameCanvas.players[GameCanvas.activePlayer];
                if (GameCanvas.playerChanged) {
                    GameCanvas.turnCounter = 0;
                    for (int i = 0; i < 21; i++) {
                        if (active.pieces[i].state == 0) {
                            active.updatePiece(active.pieces[i]);
                        }
                    }
                    GameCanvas.playerChanged = false;
                }
                if (GameCanvas.quitPending) {
                    GameCanvas.setSoftKeys(-10, -13, false);
                } else {
                    GameCanvas.setSoftKeys(-10, -12, false);
                }
                // Key 19 either ends the match, when quitPending is set, or opens the board view
                // with returnState 3. The finish checks below still run in the same frame.
                if (key == 19) {
                    if (GameCanvas.quitPending) {
                        GameCanvas.tallyScores();
                        for (int i = 0; i < GameCanvas.players.length; i++) {
                            if (!GameCanvas.players[i].isDone() && !GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                GameCanvas.players[i].score = GameCanvas.players[i].remainingScore;
                            }
                        }
                        GameCanvas.setState(23);
                    } else {
                        GameCanvas.scrollX = GameCanvas.variant == 1 ? 0 : 64;
                        GameCanvas.scrollY = GameCanvas.variant == 1 ? 0 : 64;
                        GameCanvas.dirtyFlags |= 0x10;
                        GameCanvas.returnState = 3;
                        GameCanvas.setSubState(6);
                    }
                }
                // The finish check is the same as in sub-state 1: finished[] is set once, the game
                // ends when both players or all four are finished, and otherwise notice 7 is
                // shown.
                if (active.isDone()) {
                    if (GameCanvas.finished[GameCanvas.activePlayer] == 0) {
                        GameCanvas.finished[GameCanvas.activePlayer] = 1;
                        if (GameCanvas.variant == 1 && GameCanvas.finished[(GameCanvas.activePlayer + 1) % 2] == 1) {
                            GameCanvas.setSubState(5);
                        } else if (GameCanvas.finished[0] + GameCanvas.finished[1] + GameCanvas.finished[2] + GameCanvas.finished[3] == 4) {
                            GameCanvas.setSubState(5);
                        } else {
                            GameCanvas.setSubState(7);
                        }
                        GameCanvas.resultPage = 1;
                        GameCanvas.panelRatio = 0L;
                        GameCanvas.needLabels = true;
                        return;
                    }
                } else {
                    // After the first placement, turnCounter counts frames up to 17, as in
                    // sub-state 1.
                    if (GameCanvas.turnCounter <= 16 && active.placedCount >= 1) {
                        GameCanvas.turnCounter++;
                    }
                    // When checkBlocked reports true, idleTicks is reset. Once 16 frames have
                    // passed, or at once while no piece has been placed, passFlag is cleared and
                    // the move starts (sub-state 4, sound 10).
                    if (active.checkBlocked()) {
                        GameCanvas.idleTicks = 0;
                        if (GameCanvas.turnCounter >= 16 || active.placedCount == 0) {
                            active.passFlag = false;
                            GameCanvas.playSound(10);
                            GameCanvas.setSubState(4);
                            return;
                        }
                    }
                }
            } else {
                // Sub-state 4 runs the move over frames counted by moveAnimTick. Frame 0 applies
                // the move and works out the bonuses, and the last frame calls advanceTurn.
                if (GameCanvas.subState == 4) {
                    active = GameCanvas.players[GameCanvas.activePlayer];
                    // While the active player can play, the right soft key is hidden. Otherwise it
                    // shows the quit code (−13) or the view code (−12).
                    if (active.canPlay(GameCanvas.variant)) {
                        GameCanvas.setSoftKeys(-10, -1, false);
                    } else if (GameCanvas.quitPending) {
                        GameCanvas.setSoftKeys(-10, -13, false);
                    } else {
                        GameCanvas.setSoftKeys(-10, -12, false);
                    }
                    // For a player who cannot play, key 19 opens the board view with returnState
                    // 4, after tallying the scores first when quitPending is set.
                    if (!active.canPlay(GameCanvas.variant) && key == 19 && !GameCanvas.tutorial) {
                        if (GameCanvas.quitPending) {
                            GameCanvas.tallyScores();
                            for (int i = 0; i < GameCanvas.players.length; i++) {
                                if (!GameCanvas.players[i].isDone() && !GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                    GameCanvas.players[i].score = GameCanvas.players[i].remainingScore;
                                }
                            }
                            GameCanvas.quitPending = false;
                            GameCanvas.setState(23);
                        }
                        GameCanvas.scrollX = GameCanvas.variant == 1 ? 0 : 64;
                        GameCanvas.scrollY = GameCanvas.variant == 1 ? 0 : 64;
                        GameCanvas.dirtyFlags |= 0x10;
                        GameCanvas.returnState = 4;
                        GameCanvas.setSubState(6);
                    }
                    if (GameCanvas.timed) {
                        canvas.checkTime(GameCanvas.timeLimit);
                    }
                    // p stays null once all 21 pieces have been placed. In that case the bonus
                    // scan below is skipped, but applyMove is still called with null.
                    Piece p = null;
                    if (active.placedCount != 21) {
                        p = active.currentPiece();
                    }
                    if (p != null) {
                        // On frame 0, bonusHits counts the cells of the moved piece that land on a
                        // cell holding the value 50331648 on the boards of players of the other
                        // kind. When the mover can play, it checks the players who cannot, and the
                        // other way round.
                        if (GameCanvas.moveAnimTick == 0 && active.canPlay(GameCanvas.variant)) {
                            for (int i = 0; i < GameCanvas.players.length; i++) {
                                if (!GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                    for (int j = 0; j < p.cellCount; j++) {
                                        int cx = p.cellX(j);
                                        int cy = p.cellY(j);
                                        if (GameCanvas.players[i].board.cellValue(cx, cy) == 50331648) {
                                            GameCanvas.bonusHits++;
                                        }
                                    }
                                }
                            }
                        }
                        if (GameCanvas.moveAnimTick == 0 && !active.canPlay(GameCanvas.variant)) {
                            for (int i = 0; i < GameCanvas.players.length; i++) {
                                if (GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                    for (int j = 0; j < p.cellCount; j++) {
                                        int cx = p.cellX(j);
                                        int cy = p.cellY(j);
                                        if (GameCanvas.players[i].board.cellValue(cx, cy) == 50331648) {
                                            GameCanvas.bonusHits++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // On frame 0, the move is applied to every player. A player who cannot play
                    // copies cells and count from the last player able to play seen earlier in the
                    // loop. One who comes before any such player receives the new 300-element
                    // array with count 0.
                    if (GameCanvas.moveAnimTick == 0) {
                        int[] cells = new int[300];
                        int count = 0;
                        for (int i = 0; i < GameCanvas.players.length; i++) {
                            GameCanvas.players[i].applyMove(p);
                            if (GameCanvas.players[i].canPlay(GameCanvas.variant)) {
                                cells = GameCanvas.players[i].board.cells;
                                count = GameCanvas.players[i].board.count;
                            } else {
                                GameCanvas.players[i].syncBoard(cells, count);
                            }
                        }
                        // The point counters and messageCount are cleared before scoring. A mover
                        // who cannot play keeps pointsA and pointsB at 0 but can still lengthen
                        // the animation through bonusHits.
                        GameCanvas.pointsA = 0;
                        GameCanvas.pointsB = 0;
                        GameCanvas.messageCount = 0;
                        if (active.isDone()) {
                            GameCanvas.playSound(-1);
                        }
                        // Scoring for a mover who can play: pieces in state 0 are refreshed,
                        // bigLeft counts down from 12 for each 5-cell piece in state 1, and the
                        // pieces still available are counted.
                        if (active.canPlay(GameCanvas.variant)) {
                            int availableCount = 0;
                            int bigLeft = 12;
                            GameCanvas.bonusPlaced = 0;
                            GameCanvas.bonusFinal = 0;
                            GameCanvas.movesMade++;
                            for (int i = 0; i < 21; i++) {
                                if (active.pieces[i].state == 0) {
                                    active.updatePiece(active.pieces[i]);
                                }
                                if (active.pieces[i].cellCount == 5 && active.pieces[i].state == 1) {
                                    bigLeft--;
                                }
                                if (active.pieces[i].available) {
                                    availableCount++;
                                }
                            }
                            // bonusPlaced is given when more pieces are available than at the
                            // start of the turn and more than 3 have been placed.
                            if (availableCount > active.placeableCount && active.placedCount > 3) {
                                GameCanvas.bonusPlaced = 1;
                            }
                            // bonusFinal is given when the piece just placed has 5 cells and
                            // bigLeft has reached 0. With pieces 0 to 20, that means twelve 5-cell
                            // pieces in state 1.
                            if (active.pieces[active.pieceIdx].cellCount == 5 && bigLeft == 0) {
                                GameCanvas.bonusFinal = 1;
                                // Achievement 0 is unlocked only during play, when
                                // hasAchievement(0) is true and the score is exactly 60. It adds
                                // one to pointsB.
                                if (!GameCanvas.gameOver && GameCanvas.hasAchievement(0) && active.score == 60) {
                                    GameCanvas.unlockAchievement(0);
                                    GameCanvas.pointsB++;
                                }
                            }
                            // allPlaced, the statistics update and the record check all run only
                            // while the game is not over.
                            if (!GameCanvas.gameOver) {
                                GameCanvas.allPlaced = active.placedCount == 21;
                            }
                            if (!GameCanvas.gameOver) {
                                GameCanvas.updateStats();
                            }
                            if (!GameCanvas.gameOver) {
                                GameCanvas.newRecord = GameCanvas.isNewRecord();
                            }
                            // pointsA is the sum of three 0-or-1 bonuses: placed, final and any
                            // bonusHits. Its range is 0 to 3.
                            GameCanvas.pointsA = GameCanvas.bonusPlaced + GameCanvas.bonusFinal + (GameCanvas.bonusHits > 0 ? 1 : 0);
                        }
                    } else if (GameCanvas.moveAnimTick >= 5 + (GameCanvas.pointsA > 0 ? 32 * GameCanvas.pointsA : 0)
                            + (!active.canPlay(GameCanvas.variant) && GameCanvas.bonusHits > 0 ? 32 : 0)
                            + (GameCanvas.pointsB > 0 ? 32 * GameCanvas.pointsB : 0) - 1) {
                        // The turn moves on at frame 5 − 1 + 32 for each point in pointsA and
                        // pointsB, plus 32 when a mover who cannot play has bonusHits. For
                        // example, pointsA 2 and pointsB 1 give frame 100. This matches the length
                        // passed to doMove in paintGame.
                        GameCanvas.moveTimer = 0;
                        GameCanvas.updateTimer();
                        GameCanvas.advanceTurn();
                        if (!GameCanvas.playerChanged) {
                            GameCanvas.playerChanged = true;
                        }
                    }
                    // moveAnimTick grows on every frame of sub-state 4, including the frame that
                    // calls advanceTurn.
                    GameCanvas.moveAnimTick++;
                    return;
                }
                // Sub-state 5 is the end of the game. On its first frame, while sfxPending is
                // still set, music 2 (win) or 3 (loss) plays and finishRound runs for each player.
                // A confirm key clears quitPending, saves the score and goes to state 23.
                if (GameCanvas.subState == 5) {
                    GameCanvas.setSoftKeys(-10, -1, false);
                    // Both team and solo games pick the track from playerWon.
                    if (GameCanvas.sfxPending) {
                        if (GameCanvas.teamMode) {
                            if (GameCanvas.playerWon) {
                                GameCanvas.playMusic(2, false);
                            } else {
                                GameCanvas.playMusic(3, false);
                            }
                        } else if (GameCanvas.playerWon) {
                            GameCanvas.playMusic(2, false);
                        } else {
                            GameCanvas.playMusic(3, false);
                        }
                        // finishRound runs only on the frame where sfxPending is set. The flag is
                        // cleared at the end of this block, so it does not run again.
                        for (int i = 0; i < GameCanvas.players.length; i++) {
                            GameCanvas.players[i].finishRound();
                        }
                    }
                    // This path goes to state 23 without the remainingScore fix-up used by the
                    // quit paths.
                    if (key == 5 || key == 11) {
                        GameCanvas.quitPending = false;
                        GameCanvas.saveScore(0);
                        GameCanvas.setState(23);
                    }
                    GameCanvas.sfxPending = false;
                }
            }
        }
    }

    /** Paints the name entry screen; the cursor selects a character or one of the two buttons (47, 48). */
    static void paintNameEntry(int cursor) {
        // Bit 0 caches the static page: the background, title text 73, the key grid, the two
        // button icons and both button texts in colour 0. The highlighted button is drawn live
        // afterwards.
        if ((GameCanvas.dirtyFlags & 1) != 0) {
            Graphics pg = GameCanvas.screen;
            GameCanvas.setTarget(GameCanvas.bufG);
            GameCanvas.setClip(0, 0, 128, 160);
            GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            GameCanvas.images[19].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            GameCanvas.images[18].drawFrame(GameCanvas.screen, 0, 5, 28, 0);
            GameCanvas.images[2].setColor(0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(73), 5, 5, 0);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            for (int k = 0; k <= GameCanvas.keyLabels.length - 1; k++) {
                // Keys are laid out 10 per row on a 10-pixel grid starting at (18,51). For
                // example, key 23 sits at (48,71).
                GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.keyLabels[k], 18 + k % 10 * 10, 51 + k / 10 * 10, 4);
            }
            // The two button icons take the grid cells right after the last key, 8 pixels lower.
            // For example, with 45 labels they go at cell 45, (68,99), and cell 46.
            for (int k = 0; k < 2; k++) {
                GameCanvas.images[18].drawFrame(GameCanvas.screen, k + 9,
                        18 + (GameCanvas.keyLabels.length + k) % 10 * 10,
                        51 + (GameCanvas.keyLabels.length + k) / 10 * 10 + 8, 0);
            }
            // In the cached copy, each button text is drawn a second time in colour 0 over its
            // highlight, so the cache always shows both buttons unhighlighted.
            if (cursor == 47) {
                GameCanvas.images[2].setColor(1);
                GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(1), 30, 106, 4);
            }
            GameCanvas.images[2].setColor(0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(1), 30, 106, 4);
            if (cursor == 48) {
                GameCanvas.images[2].setColor(1);
                GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(10), 60, 106, 4);
            }
            GameCanvas.images[2].setColor(0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(10), 60, 106, 4);
            GameCanvas.setTarget(pg);
            GameCanvas.dirtyFlags &= ~1;
        }
        // After the cache is drawn, the name text, the caret, the grid marker and the highlighted
        // button are drawn over it on every frame.
        GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
        // The prefix up to cursorPos is set on the text layer just before drawCaret, which places
        // the caret at 64 plus half of ScreenMetrics.width(). The full nameBuffer is then drawn at
        // (64,34).
        GameCanvas.images[2].setText(GameCanvas.nameBuffer.substring(0, GameCanvas.cursorPos));
        GameCanvas.drawCaret(64 + (ScreenMetrics.width() >> 1), 42);
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.nameBuffer, 64, 34, 1);
        // Cursor values 0 to 46 are grid cells, and marker frame 2 sits 12 pixels left of and 3
        // pixels above the cell. For example, cursor 12 puts it at (26,58). Values 47 and 48 are
        // the two buttons.
        if (cursor <= 46) {
            GameCanvas.images[18].drawFrame(GameCanvas.screen, 2, 18 + cursor % 10 * 10 - 12, 51 + cursor / 10 * 10 - 3, 0);
        }
        if (cursor == 47) {
            GameCanvas.images[2].setColor(1);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(1), 30, 106, 4);
        }
        if (cursor == 48) {
            GameCanvas.images[2].setColor(1);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(10), 60, 106, 4);
        }
    }

    /** Paints the statistics page of the player sitting at the given seat. */
    static void paintPlayerStats(int seat) {
        // idleFrames is reset on every call, so the game board's live highlights stay active while
        // this page is open.
        GameCanvas.idleFrames = 0;
        // Bit 0 caches the page background and header text 182.
        if ((GameCanvas.dirtyFlags & 1) != 0) {
            Graphics pg = GameCanvas.screen;
            GameCanvas.setTarget(GameCanvas.bufG);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            GameCanvas.screen.setColor(2909372);
            GameCanvas.screen.fillRect(0, 0, 128, 160);
            GameCanvas.images[2].setColor(0);
            GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            GameCanvas.images[19].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            GameCanvas.images[2].setColor(0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(182), 10, 4, 4);
            GameCanvas.images[2].setColor(1);
            GameCanvas.setTarget(pg);
            GameCanvas.dirtyFlags &= ~1;
        }
        GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
        // Variant 1 seats are 4 and 5, so 4 is subtracted to get the player index. For example,
        // seat 5 reads players[1].
        int idx = GameCanvas.variant == 1 ? seat - 4 : seat;
        // A player who can play gets two lines, a short name and a label. Any other player gets
        // one short name at y 31.
        if (GameCanvas.players[idx].canPlay(GameCanvas.variant)) {
            String s;
            if (GameCanvas.teamMode && GameCanvas.variant == 1) {
                s = GameCanvas.shortNames[GameCanvas.players[idx].seat - 4];
            } else {
                s = GameCanvas.shortNames[GameCanvas.players[idx].seat];
            }
            String s1 = GameCanvas.labels[GameCanvas.players[idx].seat];
            GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, s, GameCanvas.screenWidth() >> 1, 26, 3);
            GameCanvas.images[2].drawTextWrapped(GameCanvas.screen, s1, GameCanvas.screenWidth() >> 1, 36, 3);
        } else {
            String s = GameCanvas.shortNames[GameCanvas.players[idx].seat];
            GameCanvas.images[2].drawText(GameCanvas.screen, s, GameCanvas.screenWidth() >> 1, 31, 3);
        }
        // Frames 1 and 0 are the animated arrows at x 24 and 96, using the same three-step tick %
        // 15 animation as the menu.
        GameCanvas.images[17].drawFrame(GameCanvas.screen, 1, GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0, 24, 27, 0);
        GameCanvas.images[17].drawFrame(GameCanvas.screen, 0, GameCanvas.tick % 15 > 5 ? GameCanvas.tick % 15 > 10 ? 2 : 1 : 0, 96, 27, 0);
        // Five rows use text ids 69 to 73, each with an "X" and playerStats[idx][0 to 4], 9 pixels
        // apart from y 49. Stats 5, 6 and 7 follow at y 103, 112 and 121 with texts 74, 75 and 76.
        for (int k = 0; k < 5; k++) {
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(k + 69), 5, 49 + k * 9, 20);
            GameCanvas.images[2].drawText(GameCanvas.screen, "X", 95, 49 + k * 9, 24);
            GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.playerStats[idx][k]).toString(), 126,
                    49 + k * 9, 24);
        }
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(74), 5, 103, 20);
        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.playerStats[idx][5]).toString(), 126, 103, 24);
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(75), 5, 112, 20);
        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.playerStats[idx][6]).toString(), 126, 112, 24);
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(76), 5, 121, 20);
        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.playerStats[idx][7]).toString(), 126, 121, 24);
    }

    /** Paints the ranking table with the scores counting up. */
    static void paintRanking() {
        // Bit 0 caches the header: the background, frames 42, 7 and 0 of images[17], and title
        // text 41.
        if ((GameCanvas.dirtyFlags & 1) != 0) {
            Graphics pg = GameCanvas.screen;
            GameCanvas.setTarget(GameCanvas.bufG);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            GameCanvas.images[3].drawFrame(GameCanvas.screen, 0, 0, 0, 0);
            GameCanvas.images[17].drawFrame(GameCanvas.screen, 42, 0, 0, 0);
            GameCanvas.images[17].drawFrame(GameCanvas.screen, 7, 180, 0, 0);
            GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(41), 5, 5, 20);
            GameCanvas.images[17].drawFrame(GameCanvas.screen, 0, 5, 30, 0);
            GameCanvas.setTarget(pg);
            GameCanvas.dirtyFlags &= ~1;
        }
        // The column headers, texts 101 and 102, and all rows are redrawn every frame so the
        // scores can count up.
        GameCanvas.screen.drawImage(GameCanvas.frameImage, 0, 0, 0);
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(101), 10, 43, 20);
        GameCanvas.images[2].drawText(GameCanvas.screen, GameCanvas.getText(102), 113, 43, 24);
        // After gameOver, variants 0 and 1 list the players in array order with their short names.
        // Variants 2 and 3 list two teams, each scored as players[offset + i] plus the player two
        // seats on.
        if (GameCanvas.gameOver) {
            if (GameCanvas.variant == 0 || GameCanvas.variant == 1) {
                for (int i = 0; i < GameCanvas.players.length; i++) {
                    GameCanvas.images[2].setColor(1);
                    GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(i + 1).append(".  ").append(GameCanvas.shortNames[GameCanvas.players[i].seat]).toString(), 10, 61 + i * 10, 20);
                    GameCanvas.images[2].setColor(3);
                    // counter goes up once for every row drawn while it is below 31, so with four
                    // rows it can rise by up to 4 a frame. The score shown is score × counter /
                    // 32: a score of 64 at counter 16 shows 32. Once counter reaches 31, rows show
                    // the full score.
                    if (GameCanvas.counter < 31) {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.players[i].score * GameCanvas.counter / 32).toString(), 113, 61 + i * 10, 24);
                        GameCanvas.counter++;
                    } else {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.players[i].score).toString(), 113, 61 + i * 10, 24);
                    }
                }
            }
            // The team name is text 181 plus a number: (offset + i) % 2 + 1. In variant 2 it is
            // replaced by shortNames[offset + i].
            if (GameCanvas.variant == 2 || GameCanvas.variant == 3) {
                for (int i = 0; i < 2; i++) {
                    String s = new StringBuffer().append(GameCanvas.getText(181)).append(" ").append((GameCanvas.offset + i) % 2 + 1).toString();
                    if (GameCanvas.variant == 2) {
                        s = GameCanvas.shortNames[GameCanvas.offset + i];
                    }
                    GameCanvas.images[2].setColor(1);
                    GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(i + 1).append(". ").append(s).toString(), 10, 61 + i * 10, 20);
                    GameCanvas.images[2].setColor(3);
                    if (GameCanvas.counter < 31) {
                        // Team score example: offset 1 with i 0 adds players[1] and players[3].
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append((GameCanvas.players[GameCanvas.offset + i].score + GameCanvas.players[(GameCanvas.offset + i + 2) % 4].score) * GameCanvas.counter / 32).toString(), 113, 61 + i * 10, 24);
                        GameCanvas.counter++;
                    } else {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.players[GameCanvas.offset + i].score + GameCanvas.players[(GameCanvas.offset + i + 2) % 4].score).toString(), 113, 61 + i * 10, 24);
                    }
                }
            }
        } else {
            // During play, names come from colorsA or colorsB indexed by seat, minus 4 in variant
            // 1. The row whose seat equals currentPlayer, plus 4 in a team game of variant 1,
            // shows myName instead.
            if (GameCanvas.variant == 0 || GameCanvas.variant == 1) {
                for (int i = 0; i < GameCanvas.players.length; i++) {
                    int[] names = GameCanvas.colorsA;
                    if (GameCanvas.variant == 0) {
                        names = GameCanvas.colorsA;
                    } else if (GameCanvas.variant == 1) {
                        names = GameCanvas.colorsB;
                    }
                    GameCanvas.images[2].setColor(1);
                    // In a team game of variant 1, currentPlayer is compared as seat currentPlayer
                    // + 4, matching the 4 and 5 seat numbering.
                    if ((GameCanvas.teamMode && GameCanvas.variant == 1 ? 4 : 0) + GameCanvas.currentPlayer == GameCanvas.players[i].seat) {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(i + 1).append(". ").append(GameCanvas.myName).toString(), 10, 61 + i * 10, 20);
                    } else {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(i + 1).append(". ").append(GameCanvas.getText(names[GameCanvas.players[i].seat - (GameCanvas.variant == 1 ? 4 : 0)])).toString(), 10, 61 + i * 10, 20);
                    }
                    GameCanvas.images[2].setColor(3);
                    if (GameCanvas.counter < 31) {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.players[i].score * GameCanvas.counter / 32).toString(), 113, 61 + i * 10, 24);
                        GameCanvas.counter++;
                    } else {
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(GameCanvas.players[i].score).toString(), 113, 61 + i * 10, 24);
                    }
                }
            }
            // During play of a team variant, the row where offset equals i is labelled "1." and
            // the other row "2.". In variant 2, the human side reads myName and the other side
            // text 219, with playerWon deciding which row gets which. Variant 3 shows text 181
            // with the row number on both rows.
            if (GameCanvas.variant == 2 || GameCanvas.variant == 3) {
                for (int i = 0; i < 2; i++) {
                    if (GameCanvas.offset == i) {
                        GameCanvas.images[2].setColor(1);
                        String s;
                        if (GameCanvas.playerWon) {
                            if (GameCanvas.variant == 2) {
                                s = GameCanvas.myName;
                            } else {
                                s = new StringBuffer().append(GameCanvas.getText(181)).append(" ").append(i + 1).toString();
                            }
                        } else if (GameCanvas.variant == 2) {
                            s = GameCanvas.getText(219);
                        } else {
                            s = new StringBuffer().append(GameCanvas.getText(181)).append(" ").append(i + 1).toString();
                        }
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("1. ").append(s).toString(), 10, 61 + i * 10, 20);
                        GameCanvas.images[2].setColor(3);
                        if (GameCanvas.counter < 31) {
                            // Team score here is players[i] plus players[(i + 2) % 4], indexed by
                            // row, not by offset. It counts up the same way as the other rows.
                            GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(((GameCanvas.players[i].score + GameCanvas.players[(i + 2) % 4].score) * GameCanvas.counter / 32)).toString(), 113, 61 + i * 10, 24);
                            GameCanvas.counter++;
                        } else {
                            GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append((GameCanvas.players[i].score + GameCanvas.players[(i + 2) % 4].score)).toString(), 113, 61 + i * 10, 24);
                        }
                    } else {
                        String s;
                        if (!GameCanvas.playerWon) {
                            if (GameCanvas.variant == 2) {
                                s = GameCanvas.myName;
                            } else {
                                s = new StringBuffer().append(GameCanvas.getText(181)).append(" ").append(i + 1).toString();
                            }
                        } else if (GameCanvas.variant == 2) {
                            s = GameCanvas.getText(219);
                        } else {
                            s = new StringBuffer().append(GameCanvas.getText(181)).append(" ").append(i + 1).toString();
                        }
                        GameCanvas.images[2].setColor(1);
                        GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("2. ").append(s).toString(), 10, 61 + i * 10, 20);
                        GameCanvas.images[2].setColor(3);
                        if (GameCanvas.counter < 31) {
                            GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append(((GameCanvas.players[i].score + GameCanvas.players[(i + 2) % 4].score) * GameCanvas.counter / 32)).toString(), 113, 61 + i * 10, 24);
                            GameCanvas.counter++;
                        } else {
                            GameCanvas.images[2].drawText(GameCanvas.screen, new StringBuffer().append("").append((GameCanvas.players[i].score + GameCanvas.players[(i + 2) % 4].score)).toString(), 113, 61 + i * 10, 24);
                        }
                    }
                }
            }
        }
    }
}
