/*
 * Draws the menu screens of a game canvas and sets up its message boxes, all through static state
 * shared across the class. Each draw method reads the shared menu fields (items, cursor, scroll,
 * visible rows and per-entry values), then draws rows through the sprite table into whatever
 * currentGraphics holds. The per-frame counters frameCounter and blinkTimer drive arrow bobbing,
 * arrow animation and highlight blinking. The methods clear or set bits in repaintFlags so that
 * the background is redrawn only on request and a newly opened message is repainted. The two
 * message setters reset the message fields and cache the text wrapped to 180 pixels in sprite 8
 * before the box is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also a Runnable; every field below is static, so all menus and messages draw from
 * one shared state.
 */
public final class Game extends Canvas implements GameConstants, Runnable {
    /**
     * Per-frame counter; divided by 5 it times arrow bobbing and sprite animation, and taken
     * modulo 15 it picks among three arrow frames.
     */
    public static int frameCounter;
    /**
     * While 0 to 6 the highlighted row blinks between two palettes; outside that range the
     * highlight stays steady.
     */
    private static int blinkTimer;
    private static int dialogCursor;
    private static int dialogLastCursor;
    private static boolean optionFlag;
    public static boolean inGame;
    public static boolean dirtyFlag;
    private static int[] menuSource;
    /**
     * Menu entries: the low 28 bits hold a string-table id, bit 30 marks an entry for an icon and
     * the alternate palette, and bit 31 makes an entry that is drawn dimmed with no label text.
     */
    private static int[] menuItems;
    /**
     * Absolute position of the highlighted entry; it is compared with menuScroll plus the row
     * number, not with the wrapped index.
     */
    private static int menuCursor;
    private static int menuScroll;
    private static int menuCount;
    private static int menuVisibleRows;
    /**
     * Value text for each entry, at the same position as in menuItems; drawMainMenu fills it
     * before drawing.
     */
    private static String[] menuValues;
    private static int[] menuIcons;
    private static int[] levelTextIds;
    private static int[] modeTextIds;
    private static int[] slotTextIds;
    private static int[] altSlotTextIds;
    private static int messageType;
    private static int messageTextId;
    private static String messageText;
    private static int messageScroll;
    private static boolean skipParent;
    private static int messageStartTick;
    private static int messagePage;
    /**
     * Bit 1 requests a redraw of the main-menu background into the back buffer, and bit 2 is set
     * when a message box is opened.
     */
    public static int repaintFlags;
    /**
     * Off-screen image that holds the main-menu background, so that drawMainMenu can blit it each
     * frame instead of redrawing sprite 13.
     */
    private static Image backBuffer;
    protected static Graphics backGraphics;
    private static int valueFormat;
    private static Image[] images;
    public static Sprite[] spr;
    private static Animation[] ambient;
    private static String wrappedText;
    private static boolean messageVisible;
    private static boolean iconDrawn;
    public static int playerSlot;
    public static int gameMode;
    public static int levelIndex;
    private static int settingValue;
    private static boolean messageConfirmed;
    private static boolean messageCancelled;
    private static String[] slotLabels;
    private static int[][] layoutTable;
    /**
     * Per-entry state read by drawMainMenu: 1 shows string 215 as the value, and 0 removes the
     * arrows from player entries at step 2 of modes 0 and 3.
     */
    public static int[] itemStates;
    public static int stepIndex;
    /**
     * Target of every draw call here; drawMainMenu swaps it for a moment to draw into the back
     * buffer.
     */
    public static Graphics currentGraphics = null;

    /**
     * Draws a plain scrolling list of up to menuVisibleRows rows, each 37 pixels apart, with the
     * highlighted row raised on a frame of sprite 31.
     */
    private static void drawItemList(int baseY) {
        // Places the first row higher by 18 pixels for each extra visible row, so the block stays
        // near baseY; with 3 visible rows it starts 36 pixels up.
        int y = baseY - (minOf(menuCount, menuVisibleRows) - 1) * 18;
        // scroll arrows when not all items fit
        if (menuCount > menuVisibleRows) {
            // The up and down arrows move 0 to 2 pixels, advancing one step every 5 frames, and
            // only when more entries exist than fit.
            spr[31].drawFrame(currentGraphics, 12, 150, 35 - frameCounter / 5 % 3, 0);
            spr[31].drawFrame(currentGraphics, 13, 150, 198 + frameCounter / 5 % 3, 0);
        }
        for (int row = 0; row < minOf(menuCount, menuVisibleRows); row++) {
            // With the modulo the list wraps around: at scroll 4 with 5 entries, row 1 shows entry
            // 0.
            int index = (menuScroll + row) % menuCount;
            // Skips a row when a negative scroll gives a negative remainder.
            if (index >= 0) {
                String label;
                if (menuSource != null) {
                    // The mask drops the flag bits, leaving only the string id.
                    label = getString(menuItems[index] & 0xfffffff);
                } else {
                    // Without a source list each row is labelled with string 0 and its 1-based
                    // number.
                    label = new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                }
                int frame;
                if (row + menuScroll == menuCursor) {
                    spr[10].setPalette(2);
                    // blinkTimer/2%2 swaps palettes every two ticks: timer 0 or 1 gives palette 2,
                    // 2 or 3 gives palette 1, and 6 gives palette 1.
                    if (blinkTimer >= 0 && blinkTimer <= 6) {
                        spr[10].setPalette(2 - blinkTimer / 2 % 2);
                    } else {
                        spr[10].setPalette(1);
                    }
                    frame = 0;
                    spr[31].drawFrame(currentGraphics, 11, 60, y - 23, 0);
                } else {
                    frame = 2;
                    spr[10].setPalette(2);
                }
                // Selected rows use frame 0 of sprite 43's palette and other rows use frame 2.
                spr[43].setPalette(frame);
                spr[43].drawFrame(currentGraphics, 5, 67, y - 20, 0);
                spr[10].drawText(currentGraphics, label, 160, y - 5, 3);
            }
            y += 37;
        }
        // Clears the background-redraw request after the list is drawn.
        repaintFlags &= ~1;
    }

    /**
     * Draws a detail list with rows 31 pixels apart, centred on y 135, with a coloured badge per
     * entry and a special layout for the entry labelled with string 98.
     */
    private static void drawDetailList(int baseY) {
        spr[8].setStyle(0);
        // Each extra visible row lifts the start by 15 pixels; with 4 visible rows the first row
        // sits at y 90.
        int y = 135 - (minOf(menuCount, menuVisibleRows) - 1) * 15;
        if (menuCount > menuVisibleRows) {
            spr[31].drawFrame(currentGraphics, 12, 140, 78 - frameCounter / 5 % 3, 0);
            spr[31].drawFrame(currentGraphics, 13, 140, 200 + frameCounter / 5 % 3, 0);
        }
        for (int row = 0; row < minOf(menuCount, menuVisibleRows); row++) {
            int index = (menuScroll + row) % menuCount;
            if (index >= 0) {
                String label;
                if (menuSource != null) {
                    label = getString(menuItems[index] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                }
                if (row + menuScroll == menuCursor) {
                    // Entries flagged with bit 30, or with string id 233, use palette 1 on sprite
                    // 8; all others use palette 0.
                    if ((menuItems[index] & 0x40000000) != 1073741824 && (menuItems[index] & 0xfffffff) != 233) {
                        spr[8].setPalette(0);
                    } else {
                        spr[8].setPalette(1);
                    }
                    if (blinkTimer >= 0 && blinkTimer <= 6) {
                        // During the blink window the palette alternates each tick between 0 and
                        // 1, overriding the choice above.
                        spr[8].setPalette(blinkTimer % 2);
                    }
                    // The string-98 row gets its own decorations and a percentage from
                    // computeBonus drawn at the right.
                    if (label.compareTo(getString(98)) == 0) {
                        spr[31].drawFrame(currentGraphics, 4, 27, y - 10, 0);
                        spr[31].drawFrame(currentGraphics, 7, 35, y - 10, 0);
                        spr[31].drawFrame(currentGraphics, 5, 40, y + 3, 0);
                    } else {
                        // The badge colour cycles through palettes 7 to 10 with the entry index;
                        // index 5 gives (5-1)%4+7 = 11%... that is palette 7, with badge frame 0.
                        spr[43].setPalette((index - 1) % 4 + 7);
                        spr[31].drawFrame(currentGraphics, 3, 57, y - 3, 0);
                        spr[31].drawFrame(currentGraphics, 8, 65, y, 0);
                        spr[43].drawFrame(currentGraphics, (index - 1) % 4, 65, y, 0);
                        spr[31].drawFrame(currentGraphics, 2, 67, y + 6, 0);
                    }
                    if (label == getString(98)) {
                        // Animated pointer of five frames, one step every 5 frames, placed further
                        // left on the string-98 row.
                        spr[42].drawAnimFrame(currentGraphics, 0, frameCounter / 5 % 5, 25, y + 4, 0);
                    } else {
                        spr[42].drawAnimFrame(currentGraphics, 0, frameCounter / 5 % 5, 45, y + 4, 0);
                    }
                    if (label == getString(98)) {
                        spr[8].drawText(currentGraphics, label, 85, y - 3 + 10, 4);
                        spr[8].drawText(currentGraphics,
                                new StringBuffer().append("").append(computeBonus()).append("%").toString(), 190,
                                y - 3 + 10, 4);
                    } else {
                        spr[8].drawText(currentGraphics, label, 105, y + 10, 4);
                    }
                } else {
                    // Rows that are not highlighted use the same palette rule but no blinking, and
                    // are drawn 10 pixels further right.
                    spr[8].setPalette(0);
                    if ((menuItems[index] & 0x40000000) == 1073741824 || (menuItems[index] & 0xfffffff) == 233) {
                        spr[8].setPalette(1);
                    }
                    if (label.compareTo(getString(98)) == 0) {
                        spr[31].drawFrame(currentGraphics, 7, 45, y - 10, 0);
                    } else {
                        spr[43].setPalette((index - 1) % 4 + 7);
                        spr[31].drawFrame(currentGraphics, 8, 75, y, 0);
                        spr[43].drawFrame(currentGraphics, (index - 1) % 4, 75, y, 0);
                    }
                    if (label == getString(98)) {
                        spr[8].drawText(currentGraphics, label, 95, y - 3 + 10, 4);
                        spr[8].drawText(currentGraphics,
                                new StringBuffer().append("").append(computeBonus()).append("%").toString(), 200,
                                y - 3 + 10, 4);
                    } else {
                        spr[8].drawText(currentGraphics, label, 115, y + 10, 4);
                    }
                }
                // Bit-30 entries also get an icon at the left edge; the call's result is stored in
                // iconDrawn.
                if ((menuItems[index] & 0x40000000) == 1073741824) {
                    iconDrawn = ImageUtil.drawIcon(currentGraphics, images[1], 1, y + 4, 20);
                }
                if (label == getString(98)) {
                    // The string-98 row takes 5 extra pixels, which pushes the rows after it down.
                    y += 5;
                }
            }
            y += 31;
        }
    }

    /**
     * Draws the main options menu: it first rebuilds each entry's value text from the current game
     * settings, then draws the background, the rows and their labels, and the left and right
     * arrows on entries that can be changed.
     */
    private static void drawMainMenu(int baseY) {
        // refresh the value column of each entry
        for (int i = 0; i < menuItems.length - 1; i++) {
            // Ids are compared with the whole element, so an entry carrying flag bits never
            // matches these value cases.
            if (menuItems[i] == 54) {
                menuValues[i] = getString(modeTextIds[gameMode]);
            }
            if (menuItems[i] == 101) {
                if (gameMode == 1) {
                    // In mode 1 the slot text comes from the alternate table offset by 4, so
                    // playerSlot must be at least 4 there.
                    menuValues[i] = getString(altSlotTextIds[playerSlot - 4]);
                } else if (gameMode == 2) {
                    // Mode 2 shows a pair of slots: slot 1 is paired with (1+2)%4 = 3, and slot 3
                    // with 1.
                    menuValues[i] = new StringBuffer().append(getString(slotTextIds[playerSlot])).append(" ")
                            .append(getString(slotTextIds[(playerSlot + 2) % 4])).toString();
                } else {
                    menuValues[i] = getString(slotTextIds[playerSlot]);
                }
            }
            if (menuItems[i] == 47) {
                menuValues[i] = getString(levelTextIds[levelIndex]);
            }
            if (menuItems[i] == 102) {
                // A setting value of 70 shows string 68; any other value shows the number and the
                // unit string 217, such as "30 " followed by that unit.
                if (settingValue == 70) {
                    menuValues[i] = getString(68);
                } else {
                    menuValues[i] = new StringBuffer().append("").append(settingValue).append(" ")
                            .append(getString(217)).toString();
                }
            }
            if (menuItems[i] == 100 || menuItems[i] == 4) {
                menuValues[i] = "";
            }
            if (menuItems[i] == 72) {
                menuValues[i] = formatNumber(stepIndex, valueFormat);
            }
            if (menuItems[i] == 61 || menuItems[i] == 64 || menuItems[i] == 63 || menuItems[i] == 62) {
                // A player entry in state 1 shows string 215; otherwise mode 2 reuses the first
                // two labels by parity and the other modes index slotLabels by position.
                if (itemStates[i] == 1) {
                    menuValues[i] = getString(215);
                } else if (gameMode == 2) {
                    menuValues[i] = slotLabels[i % 2];
                } else {
                    menuValues[i] = slotLabels[i];
                }
            }
            if (menuItems[i] == 65) {
                menuValues[i] = slotLabels[4];
            }
            if (menuItems[i] == 66) {
                menuValues[i] = slotLabels[5];
            }
            // A bare bit-31 entry with no string id shows an underscore.
            if (menuItems[i] == Integer.MIN_VALUE) {
                menuValues[i] = "_";
            }
        }
        // Shifts the block up by 18 pixels per extra row and 26 more; 4 visible rows give
        // 170-54-26 = 90.
        int y = 170 - (minOf(menuCount, menuVisibleRows) - 1) * 18 - 26;
        // redraw the background into the back buffer when requested
        if ((repaintFlags & 1) != 0) {
            // drawFrame draws into currentGraphics, so it is pointed at the back buffer and then
            // restored, or else every later draw this frame would go off screen.
            Graphics savedGraphics = currentGraphics;
            setGraphics(backGraphics);
            spr[13].drawFrame(currentGraphics, 0, 0, 0, 0);
            setGraphics(savedGraphics);
            repaintFlags &= ~1;
        }
        // Blits the cached background every frame, whether or not it was rebuilt.
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        spr[30].drawFrame(currentGraphics, 10, 45, 53, 0);
        if (menuCount > menuVisibleRows) {
            spr[31].drawFrame(currentGraphics, 12, 140, 33 - frameCounter / 5 % 3, 0);
            spr[31].drawFrame(currentGraphics, 13, 140, 198 + frameCounter / 5 % 3, 0);
        }
        spr[31].drawFrame(currentGraphics, 0, 0, 0, 0);
        spr[31].drawFrame(currentGraphics, 9, 260, 0, 0);
        for (int row = 0; row < minOf(menuCount, menuVisibleRows); row++) {
            int index = (menuScroll + row) % menuCount;
            if (index >= 0) {
                String label;
                if (menuSource != null) {
                    label = getString(menuItems[index] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                }
                // Bit-31 entries are dimmed and never highlighted, even under the cursor.
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    spr[10].setPalette(2);
                } else if (row + menuScroll == menuCursor) {
                    spr[10].setPalette(1);
                    spr[9].setPalette(0);
                    int frame;
                    if (label != getString(100)) {
                        if (label != getString(4)) {
                            // While in a game, entry 47 is locked (palette 4) unless the mode is 0
                            // or 3 and stepIndex is below 4; setHints then changes the on-screen
                            // hints.
                            if (label == getString(47) && inGame) {
                                if (gameMode != 0 && gameMode != 3 || stepIndex >= 4) {
                                    frame = 4;
                                    setHints(-1, 2, false);
                                } else {
                                    frame = 0;
                                }
                            } else if (label == getString(72)) {
                                // Entry 72 is locked in modes 1 and 2.
                                if (gameMode != 1 && gameMode != 2) {
                                    frame = 0;
                                } else {
                                    frame = 4;
                                }
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 0;
                        }
                    } else {
                        frame = 0;
                    }
                    spr[31].drawFrame(currentGraphics, 11, 60, y - 37, 0);
                    spr[43].setPalette(frame);
                    spr[43].drawFrame(currentGraphics, 5, 67, y - 37 + 2, 0);
                    spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                    if (label != getString(100)) {
                        if (label != getString(4)) {
                            if (label == getString(47)) {
                                // Arrows appear on entry 47 only outside a game in modes 0 to 3,
                                // or inside a game in modes 0 or 3 before step 4; otherwise only
                                // the overlay frame is drawn.
                                if ((gameMode != 0 && gameMode != 3 || stepIndex >= 4 || !inGame)
                                        && (gameMode != 0 && gameMode != 2 && gameMode != 3 && gameMode != 1 || inGame)) {
                                    spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                                } else {
                                    spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                                    spr[29].drawAnimFrame(currentGraphics, 0,
                                            frameCounter % 15 > 5 ? frameCounter % 15 > 10 ? 2 : 1 : 0, 245,
                                            y - 20 - 37 + 31, 0);
                                    spr[29].drawAnimFrame(currentGraphics, 1,
                                            frameCounter % 15 > 5 ? frameCounter % 15 > 10 ? 2 : 1 : 0, 175,
                                            y - 20 - 37 + 31, 0);
                                }
                            } else if (label == getString(72)) {
                                spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                                if (gameMode != 1 && gameMode != 2) {
                                    spr[29].drawAnimFrame(currentGraphics, 0,
                                            frameCounter % 15 > 5 ? frameCounter % 15 > 10 ? 2 : 1 : 0, 245,
                                            y - 20 - 37 + 31, 0);
                                    spr[29].drawAnimFrame(currentGraphics, 1,
                                            frameCounter % 15 > 5 ? frameCounter % 15 > 10 ? 2 : 1 : 0, 175,
                                            y - 20 - 37 + 31, 0);
                                } else {
                                    // In modes 1 and 2 entry 72 gets no arrows, only changed
                                    // hints.
                                    setHints(-1, 2, false);
                                }
                            } else {
                                // left/right arrows for entries whose value can be changed
                                arrows: {
                                    // Entries 65 and 66 never get arrows; in mode 2 only entries
                                    // 101, 54 and 102 do.
                                    if (label != getString(65)) {
                                        if (label != getString(66)) {
                                            if (gameMode == 2) {
                                                if (label != getString(101)) {
                                                    if (label != getString(54)) {
                                                        if (label != getString(102)) {
                                                            break arrows;
                                                        }
                                                    }
                                                }
                                            }
                                            // At step 2 of modes 3 and 0, player entries whose
                                            // itemStates value is 0 get no arrows.
                                            if (gameMode == 3 && stepIndex == 2 && itemStates[index] == 0) {
                                                if (label == getString(61)) {
                                                    break arrows;
                                                }
                                                if (label == getString(62)) {
                                                    break arrows;
                                                }
                                                if (label == getString(63)) {
                                                    break arrows;
                                                }
                                                if (label == getString(64)) {
                                                    break arrows;
                                                }
                                            }
                                            if (gameMode == 0 && stepIndex == 2 && itemStates[index] == 0) {
                                                if (label == getString(61)) {
                                                    break arrows;
                                                }
                                                if (label == getString(62)) {
                                                    break arrows;
                                                }
                                                if (label == getString(63)) {
                                                    break arrows;
                                                }
                                                if (label == getString(64)) {
                                                    break arrows;
                                                }
                                            }
                                            spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                                            spr[29].drawAnimFrame(currentGraphics, 0,
                                                    frameCounter % 15 > 5 ? frameCounter % 15 > 10 ? 2 : 1 : 0, 245,
                                                    y - 20 - 37 + 31, 0);
                                            spr[29].drawAnimFrame(currentGraphics, 1,
                                                    frameCounter % 15 > 5 ? frameCounter % 15 > 10 ? 2 : 1 : 0, 175,
                                                    y - 20 - 37 + 31, 0);
                                        }
                                    }
                                }
                                // The setting entry also shows a timer bar, placed under the row
                                // in a game and at a fixed y of 150 otherwise.
                                if (label == getString(102)) {
                                    if (inGame) {
                                        drawTimerBar(y - 32);
                                    } else {
                                        drawTimerBar(150);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    spr[10].setPalette(2);
                    spr[9].setPalette(1);
                    int frame;
                    // Unselected rows use palette 3 for entries 100 and 4, palette 4 for locked
                    // entries and palette 2 for the rest.
                    if (label != getString(100)) {
                        if (label != getString(4)) {
                            if (label == getString(47) && inGame) {
                                if (gameMode != 0 && gameMode != 3 || stepIndex >= 4) {
                                    frame = 4;
                                } else {
                                    frame = 2;
                                }
                            } else if (label == getString(72)) {
                                if (gameMode != 1 && gameMode != 2) {
                                    frame = 2;
                                } else {
                                    frame = 4;
                                }
                            } else {
                                frame = 2;
                            }
                        } else {
                            frame = 3;
                        }
                    } else {
                        frame = 3;
                    }
                    spr[43].setPalette(frame);
                    spr[43].drawFrame(currentGraphics, 5, 67, y - 37 + 2, 0);
                    // The overlay frame 8 is left off entries 100 and 4 unless they are drawn
                    // locked.
                    if (spr[43].getPalette() != 4) {
                        if (label != getString(100)) {
                            if (label != getString(4)) {
                                spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                            }
                        }
                    } else {
                        spr[43].drawFrame(currentGraphics, 8, 67, y - 37 + 2, 0);
                    }
                }
                // player captions above the player entries
                playerCaptions: {
                    // In mode 3 a caption of string 210 with a player number is drawn 14 pixels
                    // above the row: 1 over entries 61 and 63, and 2 over 64 and 62.
                    if (gameMode == 3) {
                        int captionY = y - 2 - 12;
                        firstPlayer: {
                            if (label != getString(61)) {
                                if (label != getString(63)) {
                                    break firstPlayer;
                                }
                            }
                            spr[9].drawText(currentGraphics,
                                    new StringBuffer().append(getString(210)).append(" 1").toString(), 70, captionY, 4);
                        }
                        if (label != getString(64)) {
                            if (label != getString(62)) {
                                break playerCaptions;
                            }
                        }
                        spr[9].drawText(currentGraphics,
                                new StringBuffer().append(getString(210)).append(" 2").toString(), 70, captionY, 4);
                    }
                }
                if (label != getString(100)) {
                    if (label != getString(4)) {
                        if ((menuItems[index] & 0x80000000) != Integer.MIN_VALUE) {
                            if (gameMode == 3) {
                                // Player entries in mode 3 raise their label 5 pixels to make room
                                // for the caption.
                                if (label != getString(61)) {
                                    if (label != getString(62)) {
                                        if (label != getString(63)) {
                                            if (label != getString(64)) {
                                                spr[10].drawText(currentGraphics, label, 70, y - 20, 6);
                                            } else {
                                                spr[10].drawText(currentGraphics, label, 70, y - 25, 6);
                                            }
                                        } else {
                                            spr[10].drawText(currentGraphics, label, 70, y - 25, 6);
                                        }
                                    } else {
                                        spr[10].drawText(currentGraphics, label, 70, y - 25, 6);
                                    }
                                } else {
                                    spr[10].drawText(currentGraphics, label, 70, y - 25, 6);
                                }
                            } else {
                                spr[10].drawText(currentGraphics, label, 70, y - 20, 6);
                            }
                            // The value is looked up by absolute position, wrapped to width 30 and
                            // drawn centred at x 213.
                            wrappedText = spr[2].wrapText(menuValues[row + menuScroll], 30);
                            spr[2].drawWrappedText(currentGraphics, wrappedText, 213, y - 20 - 2, 3);
                        }
                    } else {
                        // Entries 100 and 4 are centred action labels with no value column.
                        spr[10].drawText(currentGraphics, label, 160, y - 20, 3);
                    }
                } else {
                    spr[10].drawText(currentGraphics, label, 160, y - 20, 3);
                }
            }
            y += 37;
        }
    }

    /**
     * Opens a message of type 0 from a literal string; messageTextId -1 marks the text as not
     * coming from the string table.
     */
    private static void setTitleScreen(String msg) {
        messageType = 0;
        repaintFlags |= 2;
        messageTextId = -1;
        messageText = msg;
        // The text is wrapped to 180 pixels and handed to sprite 8 before the box is drawn.
        wrappedText = spr[8].wrapText(messageText, 180);
        spr[8].setText(wrappedText);
        // The start tick is recorded so that later timing can count from the moment the message
        // opened.
        messageStartTick = Sprite.currentTick();
        // Clears any earlier confirm or cancel so the new message begins unanswered.
        messageConfirmed = false;
        messageCancelled = false;
        messageVisible = true;
    }

    /**
     * Opens a message of type 1 from string-table entry menuID, with no dialog choice selected,
     * scrolled to its start.
     */
    private static void initScreen(int menuID, int autoNext, boolean skipParentScreen) {
        messageType = 1;
        // A value of -1 means no dialog option is highlighted yet.
        dialogCursor = -1;
        dialogLastCursor = -1;
        // Stored for the code that closes this message.
        skipParent = skipParentScreen;
        messageTextId = menuID;
        messageText = getString(menuID);
        // Resets scroll and page so a reopened message starts from its first page.
        messageScroll = 0;
        messagePage = 0;
        wrappedText = spr[8].wrapText(messageText, 180);
        spr[8].setText(wrappedText);
        // Unlike setTitleScreen, this leaves messageConfirmed and messageCancelled at their
        // current values.
        messageStartTick = Sprite.currentTick();
        messageVisible = true;
        repaintFlags |= 2;
    }
}
