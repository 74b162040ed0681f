/*
 * Drives two menu screens of a game canvas through one set of static state that every handler
 * shares, so values set on one screen are read by the next. Each handler takes an event code.
 * Event 0 prepares the screen, event 1 reads keys once per update and can schedule a screen change
 * by setting actionTimer and nextScreen, event 2 paints when a redraw is pending, and events 3 and
 * 4 do small exit or refresh work. The first handler lets the player set or clear four slot flags
 * in counters and pick a slot, storing that choice in comboMultiplier. The second edits a name of
 * up to six characters and writes it into colorNames at that index, or into colorName.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so any instance of the canvas reads and writes the same menu, name and
 * slot state.
 */
public final class Game extends Canvas implements GameConstants, Runnable {

    private static int frameTick;
    private static int subScreen;
    /**
     * -1 while idle. A select key sets it to 0, it rises by one each update, and the pending grid
     * action fires when it reaches 6.
     */
    private static int blinkPhase;
    private static int scrollOffset;
    private static int scrollLimit;
    private static long lastUpdateTime;
    private static boolean paused;
    public static boolean autoPlay;
    public static boolean bonusEnabled;
    private static boolean finished;
    private static int phase;
    private static int nextScreen;
    private static boolean isFresh;
    private static int[] savedSelection;
    private static int[] itemCodes;

    private static int selectedIndex;
    private static int actionTimer;
    private static int[] menuItems;
    private static int[] armorTypes;
    private static int[] altOrder;

    private static boolean busy;
    public static int dirtyFlags;
    public static int lastKey3;
    protected static Graphics backBuffer;

    public static Sprite[] sprites;
    private static Layer[] layers;
    private static int awValue;
    private static long startTime2;
    private static boolean needsRedraw2;
    public static Player2[] players;

    public static int activeColor;
    public static int gameMode;
    public static int difficulty;

    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;

    private static String[] defaultLabels;
    private static String[] colorNames;
    private static String colorName;
    public static int[] counters;
    /**
     * A 1 marks a slot whose name differed from its numbered default string, so renaming after a
     * toggle leaves that slot's name alone.
     */
    private static int[] nameChanged;
    private static String editText;

    /**
     * Cell on the character grid, 0 to 48. Cells 45 and 46 move the cursor, 47 confirms and 48
     * deletes; any other cell picks a letter from alphabet.
     */
    private static int charIndex;
    /**
     * Cursor position inside editText, clamped at the end of every input update to 0..5 and never
     * past the text length.
     */
    private static int comboTimer;

    /**
     * Slot number (0 to 5) picked in the main menu; name entry uses it as the index into
     * colorNames that receives the edited name.
     */
    private static int comboMultiplier;
    /**
     * Toggling a slot flag on lowers it and toggling off raises it, and a flag can be set only
     * while it is above 2, so toggles never push it below 2.
     */
    public static int difficulty2;

    private static String[] alphabet;

    private static boolean hintShown;
    public static Graphics screenGraphics = null;

    private static boolean forceRedraw;

    /**
     * Event 0 builds the list and adjusts the slot flags, event 1 handles keys, event 2 paints,
     * event 3 clears savedSelection[10] and sets difficulty to 1 when difficulty2 is 4, and event
     * 4 calls logRecord(0, 0, true).
     */
    private void handleMainMenu(int event) {
        if (event == 0) {
            // gameMode 1 lists altOrder; every other mode lists armorTypes.
            if (gameMode == 1) {
                setMenuList(10, altOrder, 3);
            } else {
                setMenuList(10, armorTypes, 3);
            }
            setHints(11, 2, false);
            awValue = 1;
            startTime2 = 0L;
            charIndex = 0;
            comboTimer = 0;
            // Unless frameTick is 44, the flags are forced from difficulty2. At 3, slot 3 is set.
            // At 2, with slots 0 and 1 clear, slots 2 and 3 are set. Mode 2 then clears all four
            // and copies the names of slots 0 and 1 onto 2 and 3.
            if (frameTick != 44) {
                if (difficulty2 == 3) {
                    counters[3] = 1;
                }
                if (difficulty2 == 2
                        && counters[0] != 1
                        && counters[1] != 1) {
                    counters[2] = 1;
                    counters[3] = 1;
                }
                if (gameMode == 2) {
                    for (int i = 0; i < 4; i++) {
                        counters[i] = 0;
                    }
                    colorNames[2] = colorNames[0];
                    colorNames[3] = colorNames[1];
                }
            }
            // When frameTick is 44, each clear slot's name is compared with a default string
            // numbered 211 plus the count of clear slots seen so far. With counters {1,0,0,1},
            // slot 1 is checked against string 211 and slot 2 against string 212.
            if (frameTick == 44) {
                int slot = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (counters[i] == 0) {
                            int index;
                            if (colorNames[i] != getString(index = slot + 211)) {
                                nameChanged[i] = 1;
                            }
                            slot++;
                        }
                    }
                }
            }
            // Both redraw markers are raised so the next event 2 paints the freshly built screen.
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        if (event == 4) {
            logRecord(0, 0, true);
        }
        if (event == 3) {
            savedSelection[10] = 0;
            if (difficulty2 == 4) {
                difficulty = 1;
            }
        }
        if (event == 1) {
            moveSelection();
            // Hint 1 shows for items whose masked code is 100 or 4. Hint 13 shows for any other
            // item whose counters entry, indexed by selectedIndex, is not 1. No hint shows
            // otherwise, including when nothing is selected.
            if (selectedIndex != -1
                    && ((itemCodes[selectedIndex] & 268435455) == 100
                            || (itemCodes[selectedIndex] & 268435455) == 4)) {
                setHints(1, 2, false);
            } else if (selectedIndex != -1
                    && (selectedIndex == -1 || counters[selectedIndex] != 1)) {
                setHints(13, 2, false);
            } else {
                setHints(-1, 2, false);
            }
            int key;
            // Key 5 or 11 confirms the menu: it schedules screen 16 after one update and sets
            // phase to 2.
            if ((key = findJustReleased()) == 5 || key == 11) {
                logRecord(1, 12, false);
                // The loop leaves activeColor at the highest slot whose flag is not 1. With
                // counters {0,1,0,1} it becomes 2.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (counters[i] != 1) {
                            activeColor = i;
                        }
                    }
                }
                actionTimer = 1;
                nextScreen = 16;
                phase = 2;
                // Slots with a flag set take their default label, and mode 2 copies slots 0 and 1
                // onto 2 and 3 so each pair shares one name.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (counters[i] != 0) {
                            colorNames[i] = defaultLabels[i];
                        }
                    }
                }
                if (gameMode == 2) {
                    colorNames[2] = colorNames[0];
                    colorNames[3] = colorNames[1];
                }
            }
            // Keys 4, 12, 3 and 10 all toggle the flag of the slot that the selected item maps to:
            // code 61 is slot 0, 64 slot 1, 63 slot 2 and 62 slot 3. Starting from difficulty2 at
            // 3, one flag can be set, which drops it to 2, and a second set is refused until a
            // flag is cleared again.
            if (key == 4 || key == 12 || key == 3 || key == 10) {
                if ((itemCodes[selectedIndex] & 268435455) == 61) {
                    if (counters[0] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[0] = 1;
                            difficulty2--;
                        }
                    } else if (counters[0] == 1) {
                        logRecord(1, 13, false);
                        counters[0] = 0;
                        difficulty2++;
                    }
                }
                if ((itemCodes[selectedIndex] & 268435455) == 64) {
                    if (counters[1] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[1] = 1;
                            difficulty2--;
                        }
                    } else if (counters[1] == 1) {
                        logRecord(1, 13, false);
                        counters[1] = 0;
                        difficulty2++;
                    }
                }
                if ((itemCodes[selectedIndex] & 268435455) == 63) {
                    if (counters[2] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[2] = 1;
                            difficulty2--;
                        }
                    } else if (counters[2] == 1) {
                        logRecord(1, 13, false);
                        counters[2] = 0;
                        difficulty2++;
                    }
                }
                if ((itemCodes[selectedIndex] & 268435455) == 62) {
                    if (counters[3] != 1) {
                        if (difficulty2 > 2) {
                            logRecord(1, 13, false);
                            counters[3] = 1;
                            difficulty2--;
                        }
                    } else if (counters[3] == 1) {
                        logRecord(1, 13, false);
                        counters[3] = 0;
                        difficulty2++;
                    }
                }
                // After a toggle, clear slots whose names were not changed get their numbered
                // default string back, counted the same way as on entry. The players array is
                // built once, on the first pass that finds it null.
                int slot = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (players == null) {
                            players = Player2.createPlayers(activeColor,
                                    gameMode, null);
                        }
                        if (counters[i] == 0 && difficulty2 >= 2) {
                            if (nameChanged[i] == 0) {
                                int index;
                                colorNames[i] = getString(index = slot + 211);
                            }
                            slot++;
                        }
                    }
                }
            } else if (key == 19) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                actionTimer = 4;
                nextScreen = 30;
            } else if (key == 18) {
                if (key == 18) {
                    flagQ = true;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 100) {
                    logRecord(1, 12, false);
                    actionTimer = 1;
                    nextScreen = 16;
                    phase = 2;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 61 && counters[0] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 0;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 64 && counters[1] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 1;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 63 && counters[2] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 2;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 62 && counters[3] != 1) {
                    logRecord(1, 12, false);
                    comboMultiplier = 3;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 65) {
                    logRecord(1, 12, false);
                    comboMultiplier = 4;
                    actionTimer = 4;
                    nextScreen = 32;
                }
                if ((itemCodes[selectedIndex] & 268435455) == 66) {
                    logRecord(1, 12, false);
                    comboMultiplier = 5;
                    actionTimer = 4;
                    nextScreen = 32;
                }
            }
            // Every input update marks the screen for painting and advances the fade, whether or
            // not a key was handled.
            needsRedraw2 = true;
            updateFade(true);
        }
        // Paints into screenGraphics only when a redraw is pending and busy is clear. The flag is
        // cleared either way, and the next input update raises it again.
        if (event == 2) {
            if (needsRedraw2 || forceRedraw) {
                if (!busy) {
                    drawMainScreen(170);
                    sprites[10].setFrame(0);
                    sprites[10].drawText(screenGraphics, getString(54),
                            10, 3, 4);
                    setClip(0, 0, 320, 220);
                }
            }
            needsRedraw2 = false;
        }
    }

    /**
     * Event 0 loads the starting text, event 1 moves over the grid and edits or confirms the name,
     * event 2 paints, event 3 resets the action delay, and event 4 calls logRecord(0, 0, true).
     */
    private void handleNameEntry(int event) {
        if (event == 0) {
            boolean wasAuto = autoPlay;
            setHints(1, 2, false);
            awValue = 1;
            startTime2 = 0L;
            comboTimer = 0;
            logRecord(0, 0, true);
            // The starting text is the slot's current name under autoPlay, or colorName once
            // finished unless hintShown. It is empty when isFresh or hintShown, and otherwise the
            // previous editText is kept.
            if (autoPlay) {
                editText = colorNames[comboMultiplier];
            } else if (finished && !hintShown) {
                editText = colorName;
            } else if (isFresh || hintShown) {
                editText = "";
            }
            blinkPhase = -1;
            needsRedraw2 = true;
            dirtyFlags |= 1;
        }
        if (event == 3) {
            savedSelection[10] = 0;
            blinkPhase = -1;
        }
        if (event == 1) {
            if (isBlank(editText)) {
                setHints(-1, 2, false);
            } else {
                setHints(1, 2, false);
            }
            int key = findJustReleased();
            // A select key starts the delay at 0, and the chosen cell acts six updates later when
            // blinkPhase reaches 6. While the delay runs, navigation and keys 18 and 19 are
            // ignored, because each of those branches needs blinkPhase to be -1.
            if (blinkPhase >= 0) {
                blinkPhase++;
            }
            if (blinkPhase == -1 && (key == 5 || key == 11)) {
                blinkPhase = 0;
            }
            if (blinkPhase == 6) {
                blinkPhase = -1;
                // Cells 45 and 46 only shift the cursor; the clamp at the end of the update keeps
                // it in range.
                if (charIndex == 45) {
                    comboTimer--;
                    logRecord(1, 13, false);
                } else if (charIndex == 46) {
                    comboTimer++;
                    logRecord(1, 13, false);
                } else if (charIndex == 48) {
                    if (editText.length() != 0) {
                        if (editText.length() == 1) {
                            editText = "";
                            comboTimer = 0;
                        } else if (comboTimer >= editText.length() - 1) {
                            editText = editText.substring(0, editText.length() - 1);
                        } else if (comboTimer == 0) {
                            editText = editText.substring(1);
                        } else {
                            editText = editText.substring(0, comboTimer)
                                    + editText.substring(comboTimer + 1);
                            comboTimer--;
                        }
                    }
                    logRecord(1, 13, false);
                } else if (charIndex == 47) {
                    logRecord(1, 12, false);
                    if (autoPlay) {
                        if (!isBlank(editText)) {
                            colorNames[comboMultiplier] = editText;
                            if (gameMode == 2) {
                                if (comboMultiplier == 0) {
                                    colorNames[2] = editText;
                                }
                                if (comboMultiplier == 2) {
                                    colorNames[0] = editText;
                                }
                                if (comboMultiplier == 1) {
                                    colorNames[3] = editText;
                                }
                                if (comboMultiplier == 3) {
                                    colorNames[1] = editText;
                                }
                            }
                            actionTimer = 4;
                            nextScreen = 44;
                        }
                    } else if (!isBlank(editText)) {
                        colorName = editText;
                        actionTimer = 4;
                        nextScreen = 44;
                        hintShown = false;
                        saveSettings();
                    }
                } else {
                    logRecord(1, 13, false);
                    if (comboTimer == editText.length()) {
                        char charAt = alphabet[charIndex].charAt(0);
                        if (editText.length() < 6) {
                            editText = editText + charAt;
                        }
                        if (editText.length() < 6) {
                            comboTimer++;
                        }
                    } else {
                        int cursor = comboTimer;
                        char charAt = alphabet[charIndex].charAt(0);
                        int pos = cursor;
                        // Texts of length 0, 1 and 2 are rebuilt directly, while longer ones
                        // splice the letter in at the cursor, and the cursor then moves right.
                        if (editText.length() == 0) {
                            editText = "" + charAt;
                            comboTimer++;
                        } else if (editText.length() == 1) {
                            if (pos == 0) {
                                editText = "" + charAt;
                                comboTimer++;
                            } else if (pos == 1) {
                                editText = editText + charAt;
                                comboTimer++;
                            }
                        } else if (editText.length() == 2) {
                            if (pos == 0) {
                                editText = charAt + editText.substring(1);
                            }
                            if (pos == 1) {
                                editText = editText.substring(0, 1) + charAt;
                            }
                            comboTimer++;
                        } else {
                            if (comboTimer == 0) {
                                editText = charAt + editText.substring(1);
                            } else if (comboTimer == editText.length() - 1) {
                                editText = editText.substring(0, comboTimer) + charAt;
                            } else {
                                editText = editText.substring(0, comboTimer) + charAt
                                        + editText.substring(comboTimer + 1);
                            }
                            comboTimer++;
                        }
                    }
                }
            } else if (key == 18 && blinkPhase == -1) {
                if (key == 18) {
                    flagQ = true;
                }
                if (!isBlank(editText)) {
                    logRecord(1, 12, false);
                }
                if (autoPlay) {
                    if (!isBlank(editText)) {
                        colorNames[comboMultiplier] = editText;
                        if (gameMode == 2) {
                            if (comboMultiplier == 0) {
                                colorNames[2] = editText;
                            }
                            if (comboMultiplier == 2) {
                                colorNames[0] = editText;
                            }
                            if (comboMultiplier == 1) {
                                colorNames[3] = editText;
                            }
                            if (comboMultiplier == 3) {
                                colorNames[1] = editText;
                            }
                        }
                        actionTimer = 4;
                        nextScreen = 44;
                    }
                } else if (!isBlank(editText)) {
                    colorName = editText;
                    actionTimer = 4;
                    nextScreen = 44;
                    hintShown = false;
                    saveSettings();
                }
            } else if (isGoldRated(4) || isGoldRated(12)
                    ? blinkPhase == -1 : false) {
                if (++charIndex > 48) {
                    charIndex = 0;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(3) || isGoldRated(10)
                    ? blinkPhase == -1 : false) {
                if (--charIndex < 0) {
                    charIndex = 48;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(1) || isGoldRated(8)
                    ? blinkPhase == -1 : false) {
                if ((charIndex -= 10) >= -10 && charIndex <= -6) {
                    charIndex = 47;
                } else if (charIndex >= -5 && charIndex <= -1) {
                    charIndex = 48;
                } else if (charIndex == 37) {
                    charIndex = 42;
                } else if (charIndex == 38) {
                    charIndex = 46;
                } else if (charIndex < 0) {
                    charIndex += 50;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(2) || isGoldRated(14)
                    ? blinkPhase == -1 : false) {
                if ((charIndex += 10) >= 47 && charIndex <= 49) {
                    charIndex -= 40;
                } else if (charIndex == 57) {
                    charIndex = 2;
                } else if (charIndex == 58) {
                    charIndex = 5;
                } else if (charIndex >= 50 && charIndex <= 54) {
                    charIndex = 47;
                } else if (charIndex >= 55 && charIndex <= 56) {
                    charIndex = 48;
                } else if (charIndex > 48) {
                    charIndex -= 50;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(7) && blinkPhase == -1) {
                if ((charIndex -= 11) >= -10 && charIndex <= -6) {
                    charIndex = 47;
                } else if (charIndex >= -5 && charIndex <= -1) {
                    charIndex = 48;
                } else if (charIndex == 37) {
                    charIndex = 42;
                } else if (charIndex == 38) {
                    charIndex = 46;
                } else if (charIndex < 0) {
                    charIndex += 50;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(9) && blinkPhase == -1) {
                if ((charIndex -= 9) >= -10 && charIndex <= -6) {
                    charIndex = 47;
                } else if (charIndex >= -5 && charIndex <= -1) {
                    charIndex = 48;
                } else if (charIndex == 37) {
                    charIndex = 42;
                } else if (charIndex == 38) {
                    charIndex = 46;
                } else if (charIndex < 0) {
                    charIndex += 50;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(13) && blinkPhase == -1) {
                if ((charIndex += 9) >= 47 && charIndex <= 49) {
                    charIndex -= 40;
                } else if (charIndex == 57) {
                    charIndex = 2;
                } else if (charIndex == 58) {
                    charIndex = 5;
                } else if (charIndex >= 50 && charIndex <= 54) {
                    charIndex = 47;
                } else if (charIndex >= 55 && charIndex <= 56) {
                    charIndex = 48;
                } else if (charIndex > 48) {
                    charIndex -= 50;
                }
                logRecord(1, 11, false);
            } else if (isGoldRated(15) && blinkPhase == -1) {
                if ((charIndex += 11) >= 47 && charIndex <= 49) {
                    charIndex -= 40;
                } else if (charIndex == 57) {
                    charIndex = 2;
                } else if (charIndex == 58) {
                    charIndex = 5;
                } else if (charIndex >= 50 && charIndex <= 54) {
                    charIndex = 47;
                } else if (charIndex >= 55 && charIndex <= 56) {
                    charIndex = 48;
                } else if (charIndex > 48) {
                    charIndex -= 50;
                }
                logRecord(1, 11, false);
            } else if (key == 19 && blinkPhase == -1) {
                flagR = true;
                flagS = false;
                logRecord(1, 13, false);
                if (finished) {
                    actionTimer = 4;
                    nextScreen = 8;
                } else if (autoPlay) {
                    actionTimer = 4;
                    nextScreen = 31;
                } else if (hintShown || paused || bonusEnabled) {
                    actionTimer = 4;
                    nextScreen = 7;
                }
            }
            // The cursor is clamped last, so every step above ends with it in 0..5 and not past
            // the text. Deleting from "ABC" with cursor 3 leaves "AB", and the cursor falls to 2.
            if (comboTimer <= 0) {
                comboTimer = 0;
            }
            if (comboTimer > 5) {
                comboTimer = 5;
            }
            if (comboTimer > editText.length()) {
                comboTimer = editText.length();
            }
            needsRedraw2 = true;
            updateFade(true);
        }
        // Unlike the menu screen, this one paints into backBuffer, passing charIndex to
        // drawMenuScreen. The clip is set both before and after drawing.
        if (event == 2) {
            if (needsRedraw2 || forceRedraw) {
                setClip(0, 0, 320, 220);
                if (!busy) {
                    drawMenuScreen(charIndex);
                    sprites[10].setFrame(0);
                    sprites[10].drawText(backBuffer, getString(74), 10, 3, 4);
                    sprites[31].drawFrame(backBuffer, 9, 260, 0, 0);
                    setClip(0, 0, 320, 220);
                }
            }
            needsRedraw2 = false;
        }
        // Event 4 repeats the logRecord(0, 0, true) call made on entry.
        if (event == 4) {
            logRecord(0, 0, true);
        }
    }
}
