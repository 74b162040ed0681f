/*
 * Runs a full-screen MIDP canvas that turns raw key codes into small per-key counters, pauses and
 * resumes with the canvas's visibility, and draws several menu screens through one shared static
 * drawing target. Each screen handler takes an event number: 0 builds its state, 1 reads the
 * released key and moves the selection or picks the next state, 2 draws, and two handlers also
 * take 4 and 5 to switch an external screen off and on. Drawing renders the static parts into a
 * back buffer only while bit 0 of dirtyFlags is set. Each frame then copies that buffer to the
 * screen and adds blinking overlays on top. All state is static, so the instance stored by the
 * constructor and every handler share one set of cursors, masks and tables. startThread must run
 * after construction, because keyPressed and keyReleased index key arrays that only startThread
 * allocates.
 */
import com.samsung.util.AudioClip;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas: screen setup, key input, pause handling and several menu screens.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /** current menu */
    private static int menuState;
    /** current state of the game */
    public static int gameState;
    /** next state */
    private static int nextState;
    /**
     * Together with loadingDone, only set by the constructor here (false and true).
     */
    private static boolean loaded;
    private static boolean loadingDone;
    public static int gameMode2;
    public static int frameTick;
    private static int elapsedTicks;
    public static int scrollPos;
    /** the position of the cursor */
    public static int cursor;
    public static int animFrame;
    public static int bonusValue;
    public static int cursorY;
    public static int achievementCount;
    public static int cardCount;
    public static boolean confirmPending;
    private static boolean introDone;
    public static int difficulty2;
    public static int nextState2;
    public static int menuCursor;
    public static int[] cursorIndexes;
    public static int unlockFlags;
    public static int cursorIndex;
    public static int cursorSide;
    public static int bestScore;
    public static int exitCode;
    public static final int[] lookupTable;
    public static final int[] offsetTable;
    public static boolean isDemo;
    public static int currentSubScreen;
    /**
     * Copied into currentSubScreen when the canvas is hidden.
     */
    private static int lastTime;
    /** bit 0: the back buffer has to be redrawn */
    public static int dirtyFlags;
    /**
     * Off-screen image that the screen handlers fill while bit 0 of dirtyFlags is set and copy to
     * the screen on every draw event.
     */
    protected static Image backBuffer;
    /**
     * Drawing target the handlers switch to through setTarget while they rebuild the back buffer.
     */
    protected static Graphics backBufferGraphics;
    private static AudioClip music;
    /**
     * Not touched by the code here; key bytes come from getByte.
     */
    private static byte[][] keyBytes;
    /**
     * Holds the blinking highlight position, or -1 for none. The main menu stores a pixel y here,
     * while level select stores a cell index from 0 to 4.
     */
    private static int highlightY;
    /**
     * Row per main-menu item and column per level cell. Each value picks both a sprite from a
     * four-entry table and the mode name at getString(54 + value), so values must lie in 0..3.
     */
    private static byte[][] levelTable;
    public static String messageText;
    private static boolean pausedByHide;
    /**
     * Shared drawing helpers indexed by fixed slots. Slot 2 draws text, slots 3, 17, 18 and 28
     * draw frames and sprites.
     */
    public static cMenu[] widgets;
    public static String currentText;
    public static int moveCount;
    public static long elapsedMillis2;
    private static short[] shortData;
    public static boolean needsRepaint;
    public static int roundScore;
    public static int roundTimer;
    public static int gameMode;
    public static int difficulty;
    public static int levelLimit;
    private static int levelNumber;
    public static String hintText;
    /**
     * One bit per main-menu item: a set bit k makes item k the blinking highlight, and confirming
     * item k clears that bit.
     */
    private static int collectedMask;
    /**
     * Set to -1 when a confirmed level cell tests as selected.
     */
    private static int selectedMapIndex;
    /**
     * Index of the chosen main-menu item, 0..5. Navigation keeps it equal to the cursor whenever
     * the cursor lands on an allowed item.
     */
    public static int cycleA;
    /**
     * Index of the chosen cell, 0..4, in the level-select row picked by cycleA. It is reset to 0
     * each time the main menu is built.
     */
    public static int cycleB;
    /**
     * Flat array read at cycleA * 5 + cycleB, five entries per main-menu item. For example, item 2
     * cell 3 reads index 13.
     */
    private static int[] highScores;
    /**
     * Current drawing target. Every static draw helper here (setClipRect, fillRectangle, drawLine
     * and the rest) draws into whatever this points at.
     */
    public static Graphics screenGraphics = null;
    /**
     * -1 means not started or quit, and 0 means started. startThread only proceeds while it is
     * negative.
     */
    private static int gameStatus;
    /**
     * Fallback target that setTarget(null) restores.
     */
    private static Graphics currentGraphics = null;
    private static boolean isPaused;
    private static long nowMillis;
    private static boolean forceRedraw;
    private static int screenWidth;
    private static int screenHeight;
    private static Display display;
    private static boolean inPaint;
    private static MIDlet midlet;
    private long lastFrameMillis;
    private static long lastPaintTime;
    /**
     * Single instance, assigned in the constructor so that static code can reach the canvas.
     */
    static GameCanvas instance;
    private static byte[] keyPrev;
    /**
     * Per-key counter indexed by the byte from getByte. A positive value means held, a negative
     * value means released, and the array has 20 slots.
     */
    private static byte[] keyState;
    /**
     * Maps MIDP key codes to internal key numbers. Codes 48..57 are the standard
     * KEY_NUM0..KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND.
     */
    private static Hashtable intOverrides;
    /**
     * Second key-code table, holding the negative, device-specific codes.
     */
    private static Hashtable intDefaults;
    private static Random random;

    /**
     * Menu screen with six items.
     * 0: build, 1: handle input, 2: draw
     */
    private void updateMainMenu(int event) {
        // Build step: resets the scroll and timing values, forces a back-buffer rebuild and clears
        // any highlight.
        if (event == 0) {  // build
            moveTo(-1, -1, false);
            // The cursor and selected item are reset only when entering from menu states 7 or 40.
            // Coming back from other states keeps the previous choice of item.
            if ((GameCanvas.menuState == 7)
                    || (GameCanvas.menuState == 40)) {
                GameCanvas.cycleA = 0;
            }
            GameCanvas.cycleB = 0;
            // State 30 also resets the cursor but keeps cycleA, so the cursor and selection can
            // differ until the next move.
            if ((GameCanvas.menuState == 7)
                    || (GameCanvas.menuState == 40)
                    || (GameCanvas.menuState == 30)) {
                GameCanvas.cursor = 0;
            }
            GameCanvas.moveCount = 1;
            GameCanvas.elapsedMillis2 = 0;
            needsRepaint = true;
            // Setting bit 0 makes the next draw event rebuild the back buffer.
            dirtyFlags |= 1;
            GameCanvas.highlightY = -1;
        } // end if event==0

        // Note here we did not use if-else control.
        if (event == 1) {       //read
            moveTo(-3, -4, false);

            // 18, 5 and 11 act as confirm and 19 as back. 1/8 and 2/14 are the two spellings the
            // key setup gives for the up and down moves.
            int fire = GameCanvas.findReleasedKey();
            needsRepaint = true;
            if (((fire == 18) || (fire == 5)
                    || (fire == 11))) {
                // Confirming always sets exitCode 4 and next state 40, after first clearing the
                // chosen item's bit in collectedMask.
                exitCode = 4;
                nextState2 = 40;
                int currentItem = GameCanvas.cycleA;

                // Subtracting the bit only when it is set is the same as clearing it. For example,
                // mask 0b101 with item 2 becomes 0b001, and with item 1 the mask stays unchanged.
                if ((collectedMask & (1 << currentItem)) != 0) {
                    collectedMask -= (1 << currentItem);
                }

                resetRound();
                // Cleared after resetRound, so this frame does not ask for another repaint.
                needsRepaint = false;
            } else if (fire == 19) {
                exitCode = 4;
                nextState2 = 7;
            } else if ((fire == 1) || (fire == 8)) {
                // navigate through the items
                GameCanvas.cursor = (GameCanvas.cursor - 1 + 6) % 6;   // previous
                // Moving onto a disallowed item snaps the cursor back to cycleA instead of
                // skipping past it. For example, from cursor 0, "previous" gives (0 - 1 + 6) % 6 =
                // 5, and if item 5 is disallowed the cursor returns to 0.
                if (isBitUnset(cursor)) {
                    GameCanvas.cursor = GameCanvas.cycleA;
                } else {
                    GameCanvas.cycleA = GameCanvas.cursor;
                }
            } else if ((fire == 2) || (fire == 14)) {
                // navigate through
                GameCanvas.cursor = (GameCanvas.cursor + 1) % 6;   // next
                if (isBitUnset(cursor)) {
                    GameCanvas.cursor = GameCanvas.cycleA;
                } else {
                    GameCanvas.cycleA = GameCanvas.cursor;
                }
            }
            // Runs on every read event, whether or not a key was handled.
            flushFrame(true);
        } // end if event==1	// end case "reading controls"

        if (event == 2) {       // draw to offscreen canvas

            // Static layout is rebuilt only when bit 0 is set. Otherwise the last back buffer is
            // reused as it is.
            if ((dirtyFlags & 1) != 0) {

                // The current target is saved so it can be restored after drawing into the back
                // buffer. If it is null, setTarget(null) falls back to currentGraphics.
                Graphics pScreen = GameCanvas.screenGraphics;
                GameCanvas.setTarget(backBufferGraphics);
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.fillRectangle(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                if (!isDemo) {
                    // 1. Big title bar
                    widgets[3].draw(GameCanvas.screenGraphics, 0, 0, 0, 0);


                    // 2. Description
                    widgets[17].draw(GameCanvas.screenGraphics, 40, 5, 26, 0);

                    // 3. Little menu bar #1
                    widgets[17].draw(GameCanvas.screenGraphics, 42, 0, 0, 0);

                    widgets[2].drawText(GameCanvas.screenGraphics, getString(103), 5, 5, 0);

                    // 4. Little menu bar #2
                    widgets[17].draw(GameCanvas.screenGraphics, 5, 66, 5, 0);

                    // Rows are 15 pixels apart starting at y 41, so item 0 sits at y 41 and item 5
                    // at y 116.
                    for (int k = 0; k < 6; k++) {
                        int textPositionY = 41 + (k * 15);

                        // A disallowed item draws empty-slot sprite 6 + k with a placeholder
                        // string, while an allowed one draws sprite k with its own title.
                        if (isBitUnset(k)) {
                            // Menu BG (empty)
                            widgets[28].draw(GameCanvas.screenGraphics, 6 + k, 27, textPositionY, 0);
                            // Menu Item Text
                            widgets[2].drawText(GameCanvas.screenGraphics, getString(50), 42, textPositionY + 4, 0);

                        } else {
                            // Menu BG (filled)
                            widgets[28].draw(GameCanvas.screenGraphics, 0 + k, 27, textPositionY, 0);
                            // highlightY only changes during a rebuild. Since the loop runs
                            // upward, the last item with a set bit wins, and the value stays in
                            // place on later frames until the next rebuild.
                            boolean bUnlocked = (collectedMask & (1 << k)) != 0;
                            if (bUnlocked) {
                                highlightY = 41 + (k * 15);
                            }
                            // Menu Item Text
                            currentText = widgets[2].wrapText(getString(193 + k), 100);
                            widgets[2].drawWrappedText(GameCanvas.screenGraphics, currentText, 40, textPositionY, 0);
                        }

                    }


                    // Item Description
                    currentText = widgets[2].wrapText(getString(GameCanvas.cycleA + 199), 155);
                    // The description follows cycleA, not the cursor, and is centred at half the
                    // screen width.
                    widgets[2].drawWrappedText(GameCanvas.screenGraphics, currentText, GameCanvas.screenWidth >> 1, 177, 3);
                } // end !isDemo

                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.setTarget(pScreen);

                // Clearing the bit means later frames only copy the finished buffer.
                dirtyFlags &= ~1;
            } // END BACK-BUFFER

            GameCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);
            // Blinking highlight of a marked item
            if ((GameCanvas.frameTick % 20) < 15) {
                if (GameCanvas.highlightY != -1) {
                    widgets[28].draw(GameCanvas.screenGraphics, 16, 100, GameCanvas.highlightY + 2, 0);
                }
            }

            // Arrow graphic
            widgets[28].draw(GameCanvas.screenGraphics, 17, 9 + (((GameCanvas.frameTick / 15) % 2) * 5), 41 + (GameCanvas.cursor * 15) + 3, 0);

            needsRepaint = false;

        } // end if event==2
    }

    /**
     * Level selection screen with five cells.
     * 0: build, 1: handle input, 2: draw
     */
    private void updateLevelSelect(int event) {
        // Build step: derives difficulty and mode from the current selection and sets the default
        // level limit.
        if (event == 0) {  // build
            moveTo(-1, -1, false);

            // cycleA 0..1 gives difficulty 0, 2..4 gives 1, and anything above gives 2. For
            // example, cycleA 3 gives 1.
            GameCanvas.difficulty = GameCanvas.cycleA <= 1 ? 0 : GameCanvas.cycleA <= 4 ? 1 : 2;
            GameCanvas.gameMode = GameCanvas.levelNumber - 1;
            // Reduces to a mode index 0..3. For example, levelNumber 6 gives (6 - 1) % 4 = 1.
            GameCanvas.gameMode = GameCanvas.gameMode % 4;
            GameCanvas.levelLimit = 70;
            // The cursor goes back to the first cell only when entering from state 39. Otherwise
            // it keeps its last position.
            if (GameCanvas.menuState == 39) {
                GameCanvas.cursor = 0;
            }
            GameCanvas.moveCount = 1;
            GameCanvas.elapsedMillis2 = 0;
            needsRepaint = true;
            dirtyFlags |= 1;
            GameCanvas.highlightY = -1;
        } // end if event==0

        // Note here we did not use if-else control.
        if (event == 1) {       //read
            moveTo(-3, -4, false);

            int fire = GameCanvas.findReleasedKey();
            // Confirm clears the round score and timer, loads the cell's mode from levelTable, and
            // moves on to state 15 with exitCode 1.
            if ((fire == 18) || (fire == 5) || (fire == 11)) {
                GameCanvas.roundTimer = 0;
                GameCanvas.roundScore = 0;
                GameCanvas.gameMode = levelTable[GameCanvas.cycleA][GameCanvas.cycleB];
                GameCanvas.confirmPending = true;
                exitCode = 1;
                nextState2 = 15;
                difficulty2 = 2;
                if (isCellSelected(GameCanvas.cycleA, GameCanvas.cycleB)) {
                    selectedMapIndex = -1;
                }
                // The flat cell index is cycleA * 5 + cycleB. Cells 19 (item 3, cell 4) and 22
                // (item 4, cell 2) lower the level limit from 70 to 20.
                if (((GameCanvas.cycleA * 5) + GameCanvas.cycleB == 19) || ((GameCanvas.cycleA * 5) + GameCanvas.cycleB == 22)) {
                    GameCanvas.levelLimit = 20;
                }
                resetRound();
            } else if (fire == 19) {
                // Back returns to state 39, the same state the build step tests before resetting
                // the cursor.
                exitCode = 4;
                nextState2 = 39;
            } else if ((fire == 1) || (fire == 8) || (fire == 10) || (fire == 3)) {
                // navigate through the items
                GameCanvas.cursor = (GameCanvas.cursor - 1 + 5) % 5;   // previous
                // Same snap-back rule as the main menu: a free cell rejects the move and the
                // cursor returns to cycleB. Left and right keys (10/3, 12/4) also move here.
                if (isCellFree(GameCanvas.cycleA, GameCanvas.cursor)) {
                    GameCanvas.cursor = GameCanvas.cycleB;
                } else {
                    GameCanvas.cycleB = GameCanvas.cursor;
                }
            } else if ((fire == 2) || (fire == 4) || (fire == 14) || (fire == 12)) {
                // navigate through
                GameCanvas.cursor = (GameCanvas.cursor + 1) % 5;   // next
                if (isCellFree(GameCanvas.cycleA, GameCanvas.cursor)) {
                    GameCanvas.cursor = GameCanvas.cycleB;
                } else {
                    GameCanvas.cycleB = GameCanvas.cursor;
                }
            }

            // Runs on every read event, whether or not a key was handled.
            flushFrame(true);
        } // end if event==1	// end case "reading controls"


        if (event == 2) {       // draw to offscreen canvas

            if ((dirtyFlags & 1) != 0) {
                Graphics pScreen = GameCanvas.screenGraphics;
                // Render the screen

                GameCanvas.setTarget(backBufferGraphics);

                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.fillRectangle(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                if (!isDemo) {

                    // 1. Big title bar
                    widgets[3].draw(GameCanvas.screenGraphics, 0, 0, 0, 0);


                    // 2. Description
                    widgets[17].draw(GameCanvas.screenGraphics, 40, 5, 26, 0);

                    // 3. Little menu bar #1
                    widgets[17].draw(GameCanvas.screenGraphics, 42, 0, 0, 0);

                    // The header shows the title of the main-menu item this row belongs to.
                    widgets[2].drawText(GameCanvas.screenGraphics, getString(193 + GameCanvas.cycleA), 5, 5, 0);

                    // 4. Little menu bar #2
                    widgets[17].draw(GameCanvas.screenGraphics, 5, 66, 5, 0);
                    widgets[2].setPalette(0);


                    // Cells zigzag across the screen: x = 27 + k * 18, and y alternates between 41
                    // and 71. For example, cell 1 sits at (45, 71) and cell 2 at (63, 41).
                    for (int k = 0; k < 5; k++) {
                        int textPositionX = 27 + (k * 18);
                        int textPositionY = 41 + ((k % 2) * 30);

                        // Sprite numbers for the four level types, indexed by the levelTable
                        // value.
                        int[] mapTypeTables = {12, 15, 13, 14};

                        // Even cells read entries {x + 15, y + 30} and odd cells read {x + 55, y -
                        // 40}. For example, cell 1 at (45, 71) places its connector at (100, 31).
                        int[] indicatorPositionX = {textPositionX + 15, textPositionY + 30, textPositionX + 55, textPositionY - 40,
                                textPositionX + 15, textPositionY + 30, textPositionX + 55, textPositionY - 40
                        };

                        // connector between this cell and the next one
                        if (k < 4) {
                            // The last argument k % 2 separates the downward connector of even
                            // cells from the upward one of odd cells. Only cells 0..3 draw one, so
                            // index k * 2 + 1 stays within the 8 entries.
                            widgets[28].draw(GameCanvas.screenGraphics, 18,
                                    indicatorPositionX[(k * 2)],
                                    indicatorPositionX[(k * 2) + 1], (k % 2));
                        }

                        // A free cell draws the plain sprite 7. A filled cell draws the sprite for
                        // its level type and can become the highlighted one.
                        if (isCellFree(GameCanvas.cycleA, k)) {
                            // Menu BG (empty)
                            widgets[28].draw(GameCanvas.screenGraphics, 7, textPositionX, textPositionY, 0);

                        } else {
                            // Menu BG (filled)
                            widgets[28].draw(GameCanvas.screenGraphics, mapTypeTables[levelTable[GameCanvas.cycleA][k]], textPositionX, textPositionY, 0);
                            // Here highlightY stores the cell index, not a pixel y. The last
                            // selected cell in the loop wins.
                            boolean bCursor = isCellSelected(GameCanvas.cycleA, k);
                            if (bCursor) {
                                highlightY = k;
                            }
                        }

                    }

                    GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // This clears the repaint request during a rebuild, and the request is cleared
                    // again at the end of the draw.
                    needsRepaint = false;
                } // end !isDemo

                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.setTarget(pScreen);

                dirtyFlags &= ~1;
            } // END BACK-BUFFER

            GameCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);


            // Text
            widgets[2].drawText(GameCanvas.screenGraphics, ((getString(12) + "" + ": " + getString(54 + levelTable[GameCanvas.cycleA][GameCanvas.cycleB])).toUpperCase()), 15, 115 - 9, 4 | Graphics.LEFT);
            widgets[2].drawText(GameCanvas.screenGraphics, ((getString(105) + "" + ": " + highScores[(GameCanvas.cycleA * 5) + GameCanvas.cycleB]).toUpperCase()), 15, 125 - 9, 4 | Graphics.LEFT);

            // Arrow graphic
            widgets[28].draw(GameCanvas.screenGraphics, 17,
                    27 + (GameCanvas.cursor * 18) - 18 + (((GameCanvas.frameTick / 15) % 2) * 5),
                    (20 + (21 + ((GameCanvas.cursor % 2) * 30))) + 3, 0);

            // Blinking highlight of the marked cell
            if ((GameCanvas.frameTick % 20) < 15) {
                if (GameCanvas.highlightY != -1) {
                    // Drawn under the marked cell at y 61 or 91, depending on whether the cell
                    // index is even or odd.
                    widgets[28].draw(GameCanvas.screenGraphics, 16,
                            27 + (GameCanvas.highlightY * 18),
                            (20 + (21 + ((GameCanvas.highlightY % 2) * 30))) + 20, 0);
                }
            }

            needsRepaint = false;


        } // end if event==2
    }

    /**
     * Full-screen text page; fire moves on.
     * 0: build, 1: handle input, 2: draw
     */
    private static void updateTitleScreen(int event) {
        if (event == 0) {  // build

            // Build step: splits text 215 into lines once, so later draw events do not have to lay
            // it out again.
            moveTo(-1, -1, false);

            currentText = getString(215);

            // The wrap width leaves 10 pixels on each side. At the default width of 128 this is
            // 108.
            shortData = widgets[2].computeLineBreaks(currentText, GameCanvas.screenWidth - 20, 0);
            GameCanvas.moveCount = 1;
            GameCanvas.elapsedMillis2 = 0;
            needsRepaint = true;
            dirtyFlags |= 1;
        } // end if event==0

        // Note here we did not use if-else control.
        if (event == 1) {       //read
            int fire = GameCanvas.findReleasedKey();

            // Only keys 5 and 11 advance. Key 18 and back are ignored on this screen.
            if ((fire == 5) || (fire == 11)) {
                introDone = true;
                difficulty2 = 3;
                nextState2 = 19;
                needsRepaint = false;
                // Sets the follow-up values first and then switches phase, so the later states can
                // read difficulty2 and nextState2.
                setPhase(5);
            }

            flushFrame(true);
        } // end if event==1	// end case "reading controls"

        if (event == 2) {       // draw to offscreen canvas

            // Unlike the menus, this rebuild sets no clip first, so the clip left on the
            // back-buffer target stays in effect.
            if ((dirtyFlags & 1) != 0) {
                Graphics pScreen = GameCanvas.screenGraphics;
                GameCanvas.setTarget(backBufferGraphics);
                widgets[3].draw(GameCanvas.screenGraphics, 0, 0, 0, 0);

                widgets[18].draw(screenGraphics, 0, 5, 26, 0);

                widgets[18].draw(screenGraphics, 7, 12, 23, 0);

                widgets[2].setPalette(0);
                widgets[2].drawText(screenGraphics, getString(157), 64, 26, 1);

                // Draws the pre-broken lines centred horizontally, starting at y 81 with 20 pixels
                // between lines.
                widgets[2].drawLines(screenGraphics, currentText, shortData, (GameCanvas.screenWidth >> 1), 81, 0, 20, 1);

                dirtyFlags &= ~1;
                GameCanvas.setTarget(pScreen);
            }

            GameCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);

            if (!isDemo) {
                // The hint label is drawn on top of the copied buffer each frame, so it can change
                // without a rebuild.
                if (hasHint()) {
                    GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawLabel(2, 0, hintText, GameCanvas.screenWidth >> 1, 138, 3);
                }
            }
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            needsRepaint = false;
        } // end if event==2
    }

    /**
     * Screen run by ScreenMetrics, opened with a message.
     * 0: build, 1: handle input, 2: draw, 4: activate, 5: deactivate
     */
    private static void updateOptionsScreen(int event) {
        if (event == 0) {  // build
            // Build step: resets the screen, then opens the external screen with message 37.
            moveTo(-1, -1, false);
            resetScreen();

            ScreenMetrics.showMessage(getString(37), 0);

        } // end if event==0

        // Note here we did not use if-else control.
        if (event == 1) {       //read

            int keyStates = GameCanvas.findReleasedKey();

            /***************** HANDLE USER INPUT **************/
            int need = 0;
            // Turns the internal key into a command for ScreenMetrics: 23 and 24 for left and
            // right, 21 and 32 for up and down, 26 for back (which also plays sound 1), 25 for
            // confirm, and 0 for no key.
            if ((keyStates == 10) || (keyStates == 3)) {
                need = 23;
            } else if ((keyStates == 12) || (keyStates == 4)) {
                need = 24;
            } else if ((keyStates == 8) || (keyStates == 1)) {
                need = 21;
            } else if ((keyStates == 14) || (keyStates == 2)) {
                need = 32;
            } else if (keyStates == 19) {
                startSound(1, -1, false);
                need = 26;
            } else if ((keyStates == 11) || (keyStates == 18) || (keyStates == 5)
            ) {
                need = 25;
            }

            // Switches to phase 7 only when ScreenMetrics reports that the command confirmed an
            // option.
            if (ScreenMetrics.confirmOption(need)) {
                setPhase(7);
            }
        } // end if event==1	// end case "reading controls"


        if (event == 2) {       // draw to offscreen canvas
            ScreenMetrics.draw(screenGraphics);
        } // end if event==2

        // Events 4 and 5 switch the external screen on and off, which lets it pause along with the
        // canvas.
        if (event == 4) {
            ScreenMetrics.setActive(true);
        }

        if (event == 5) {
            ScreenMetrics.setActive(false);
        }

    }

    /**
     * Screen run by ScreenMetrics, opened after clearing its message.
     * 0: build, 1: handle input, 2: draw, 4: activate, 5: deactivate
     */
    private static void updateInfoScreen(int event) {
        // Same flow as the options screen, except that it clears the external screen's message
        // instead of showing one.
        if (event == 0) {  // build
            moveTo(-1, -1, false);
            resetScreen();

            ScreenMetrics.clearMessage();

        } // end if event==0

        // Note here we did not use if-else control.
        if (event == 1) {       //read

            int keyStates = GameCanvas.findReleasedKey();

            /***************** HANDLE USER INPUT **************/
            int code = 0;
            // Uses the same key-to-command mapping as updateOptionsScreen, so both screens react
            // to keys the same way.
            if ((keyStates == 10) || (keyStates == 3)) {
                code = 23;
            } else if ((keyStates == 12) || (keyStates == 4)) {
                code = 24;
            } else if ((keyStates == 8) || (keyStates == 1)) {
                code = 21;
            } else if ((keyStates == 14) || (keyStates == 2)) {
                code = 32;
            } else if (keyStates == 19) {
                startSound(1, -1, false);
                code = 26;
            } else if ((keyStates == 11) || (keyStates == 18) || (keyStates == 5)
            ) {
                code = 25;
            }

            // Switches to phase 7 only when ScreenMetrics reports a confirmed option.
            if (ScreenMetrics.confirmOption(code)) {
                setPhase(7);
            }
        } // end if event==1	// end case "reading controls"


        if (event == 2) {       // draw to offscreen canvas
            ScreenMetrics.draw(screenGraphics);
        } // end if event==2

        // Events 4 and 5 switch the external screen on and off.
        if (event == 4) {
            ScreenMetrics.setActive(true);
        }

        if (event == 5) {
            ScreenMetrics.setActive(false);
        }

    }

    /**
     * Sets up the canvas for the given MIDlet and display, and fills the key tables.
     */
    GameCanvas(Object o, Object m) {
        // The first argument must be the MIDlet and the second the Display. Each is cast directly,
        // so other types throw ClassCastException.
        System.out.println("GLLib::constructor");

        // Set singleton reference
        instance = this;

        // Initialize critical variables
        gameStatus = -1;
        inPaint = true;

        midlet = (MIDlet) o;

        display = (Display) m;

        // Makes this canvas the current screen only if it is not already, then switches to full
        // screen before the key tables are built.
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);

        intDefaults = new Hashtable();
        intOverrides = new Hashtable();
        // Keypad digits '0'..'9', '#' and '*' map to internal key numbers. For example, code 53
        // ('5') maps to 5, which every menu treats as confirm.
        intOverrides.put(new Integer(48), new Integer(6));
        intOverrides.put(new Integer(49), new Integer(7));
        intOverrides.put(new Integer(50), new Integer(1));
        intOverrides.put(new Integer(51), new Integer(9));
        intOverrides.put(new Integer(52), new Integer(3));
        intOverrides.put(new Integer(53), new Integer(5));
        intOverrides.put(new Integer(54), new Integer(4));
        intOverrides.put(new Integer(55), new Integer(13));
        intOverrides.put(new Integer(56), new Integer(2));
        intOverrides.put(new Integer(57), new Integer(15));
        intOverrides.put(new Integer(35), new Integer(17));
        intOverrides.put(new Integer(42), new Integer(16));
        // The two negative codes map to 18 (confirm) and 19 (back) in the menu handlers.
        intOverrides.put(new Integer(-6), new Integer(18));
        intOverrides.put(new Integer(-7), new Integer(19));
        // Negative codes -1..-5 map to internal keys 1..5, which the menus use as up, down, left,
        // right and confirm.
        intDefaults.put(new Integer(-5), new Integer(5));
        intDefaults.put(new Integer(-1), new Integer(1));
        intDefaults.put(new Integer(-2), new Integer(2));
        intDefaults.put(new Integer(-3), new Integer(3));
        intDefaults.put(new Integer(-4), new Integer(4));

        // Both time stamps start at the same moment, so the first measured interval starts at
        // construction.
        lastPaintTime = System.currentTimeMillis();
        lastFrameMillis = lastPaintTime;
        // Keypad 2, 4, 6, 8 and 5 also get 8, 10, 12, 14 and 11. The menu handlers accept these
        // next to 1, 3, 4, 2 and 5 as the same move.
        remapKey(false, 50, 8);
        remapKey(false, 52, 10);
        remapKey(false, 54, 12);
        remapKey(false, 56, 14);
        remapKey(false, 53, 11);

        // Initial game state is 1, while the menu and next states start at -1 to mean no menu or
        // transition is pending.
        gameState = 1;

        menuState = -1;

        nextState = -1;
        gameMode2 = -1;
        loaded = false;
        loadingDone = true;
        frameTick = 0;
        elapsedTicks = 0;
    }


    protected final void keyPressed(int iKeyCode) {
        clearKeys();
        // The byte is used as an index into keyState, which has 20 slots, so it must lie in 0..19.
        byte key = getByte(iKeyCode);

        // A key already counted as held is left alone. A released (negative) or idle (zero) key
        // becomes exactly 1, so holding a key never counts it twice.
        if (keyState[key] <= 0) {
            if (keyState[key] < 0) {
                keyState[key] = 0;
            }

            if (keyState[key] < 126)
            {
                keyState[key]++;

            }

        }
    }

    protected final void keyReleased(int iKeyCode) {
        byte key = getByte(iKeyCode);
        // a released key is stored as the negated press count
        if (keyState[key] > 0) {

            // Releasing turns a held count of 1 into -1. A key that was never pressed stays at 0,
            // so only real presses leave a released mark.
            keyState[key] = (byte) -keyState[key];

        }
    }

    /**
     * Pauses the game when the canvas is hidden.
     */
    public final void hideNotify() {

        // Stops sound and sets the paused flag before the external screens are told about the
        // hide.
        pauseGame();
        handleMessage(5);
        // Saves lastTime into currentSubScreen at the moment of hiding.
        currentSubScreen = lastTime;

        // Only an in-game hide (state 15) outside demo mode records the reason and switches to
        // phase 11. Menus are just paused.
        if ((gameState == 15)
                && !(isDemo)) {
            pausedByHide = true;
            setPhase(11);
        }
    }

    /**
     * Resumes the game when the canvas is shown again.
     */
    public final void showNotify() {
        // resumeGame returns early if the game was not paused. handleMessage(4) runs in either
        // case, and pausedByHide is left set.
        resumeGame();
        handleMessage(4);
    }


    /**
     * Sets the screen size, key buffers and random generator, then starts the game thread.
     * Does nothing if already started.
     */
    protected final void startThread() {

        System.out.println("GLLib::init");

        // A second call while gameStatus is 0 returns at once. Once quitGame sets it back to -1,
        // the setup can run again.
        if (gameStatus >= 0) {
            return;
        }

        // Fixed default size. sizeChanged overwrites it when the platform reports new dimensions.
        screenWidth = 128;

        screenHeight = 160;

        // Twenty slots per key table. This limits the indices that getByte can hand to the key
        // handlers.
        keyPrev = new byte[20];
        keyState = new byte[20];

        final long seed = System.currentTimeMillis();
        // The generator is created once and only reseeded with the current time on later starts.
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }

        // Set before the thread starts, so a second startThread call made while the thread is
        // launching still returns early.
        gameStatus = 0;

        new Thread(this).start();
    }

    /**
     * Stops the sound and sets the paused flag.
     */
    protected static void pauseGame() {


        System.out.println("GLLib::pause");

        // Ensure audio stops
        try {
            // Any exception from stopping the sound is swallowed, so the paused flag is always
            // set.
            stopSound();
        } catch (Exception e) {
        }

        isPaused = true;

    }

    /**
     * Resets the timers, clears the paused flag and forces a redraw.
     */
    protected final void resumeGame() {
        System.out.println("GLLib::resume");
        // Returns early unless pauseGame ran first, so a show event without a hide leaves the
        // timers as they are.
        if (!isPaused) {
            return;
        }

        // All time stamps restart at the moment of resume, so intervals measured from them do not
        // include the time spent paused.
        final long now = System.currentTimeMillis();
        nowMillis = now;
        lastPaintTime = now;
        lastFrameMillis = lastPaintTime;
        isPaused = false;
        // Forces the next paint to redraw everything, since the screen may have been covered while
        // hidden.
        forceRedraw = true;

        this.repaint();
        // Reset keys
        clearKeys();
    }

    static final void setClipRect(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    static final void setDrawColor(int color) {
        screenGraphics.setColor(color);
    }

    static final void fillRectangle(int x, int y, int width, int height) {
        screenGraphics.fillRect(x, y, width, height);
    }

    /** Draws a horizontal line at y = 113 from x = 14 to x2. */
    static final void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(14, 113, x2, 113);
    }

    static final void drawRectangle(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    /** Sets the drawing target; null selects the default graphics. */
    static final void setTarget(Graphics g) {
        // A null target falls back to currentGraphics, which is how handlers restore a saved
        // target even when it was null.
        if (g == null) {
            screenGraphics = currentGraphics;
            return;
        }
        screenGraphics = g;
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Replaces each "%sN" (N a digit) in the pattern with args[N].
     */
    private static String formatString(String pattern, String[] args) {
        String result = "";
        // A pattern without '%' is returned as is, without building a copy.
        if (pattern.indexOf('%') < 0) {
            return pattern;
        }
        int start = 0;
        int pos = 0;
        do {
            // The search stops on a trailing '%' or when no '%' is left, and the rest of the
            // pattern from start is then appended.
            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos != pattern.length() - 1) {
                if (pattern.charAt(pos + 1) == 's') {
                    int argIndex = -1;
                    if (pos + 2 < pattern.length()) {
                        // Only the single character after "%s" is read as the index, so "%s12"
                        // takes args[1] and keeps the "2" as text. args must hold an entry for
                        // every digit used, otherwise the array access throws.
                        argIndex = pattern.charAt(pos + 2) - '0';
                    }
                    if (argIndex >= 0 && argIndex <= 9) {
                        String head = new StringBuffer().append(result).append(pattern.substring(start, pos)).toString();
                        result = new StringBuffer().append(head).append(args[argIndex]).toString();
                        // Skips the three characters of "%sN". For example, "Score %s0 of %s1"
                        // with {"5", "9"} gives "Score 5", then "Score 5 of 9".
                        pos = start = pos + 3;
                        continue;
                    }
                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
                }
                // A '%' not followed by a valid "%sN" stays in the text, because start is not
                // moved and the literal part is copied later.
                pos++;
            } else {
                result = new StringBuffer().append(result).append(pattern.substring(start)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    public final void sizeChanged(int width, int height) {

        // Replaces the 128x160 default set in startThread. Later clip and layout calculations use
        // these values.
        screenWidth = width;

        screenHeight = height;

    }

    /**
     * Marks the game as stopped so that the thread can end.
     */
    protected static void quitGame() {

        System.out.println("GLLib::quit");
        // Setting -1 marks the game as stopped and also lets startThread run its setup again.
        gameStatus = -1;
    }


}
