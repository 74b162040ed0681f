/*
 * Runs two screens of a Java ME game canvas: a name entry screen and a results screen. Both
 * screens keep their state in static fields that other code reads. Each handler takes a step code:
 * 0 sets the screen up, 1 handles one frame of key input, 2 paints, and 3 resets a value on the
 * way out. Name entry moves a cursor over a grid of 49 character cells and edits a text of at most
 * six characters. The results screen decides whether the current stage was cleared, ranks the
 * players, scrolls through per-card pages and then offers a two-choice menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the step handlers, the painting code and the shared flags must be
 * read together, not per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int   globalState;
    public static int   frameCount;
    public static int   scrollPos;
    public static int   cursor;
    private static int   actionState;
    private static long bonusScore;
    public static int   comboCount;
    public static int   cardCount;
    private static boolean confirmed;
    public static boolean altLayout;
    public static boolean confirmPending;
    public static boolean hasSaveData;
    public static int   difficulty2;
    public static int   nextState2;
    private static boolean inputLocked;
    static int []  keyStates;
    static String  defaultName;
    private static int[]   scrollOffsets;
    public static int[] colorTable;
    public static int   cursorSide;
    public static int   exitCode;
    public static final int[] bonusTable;
    public static boolean isDemo;
    public static boolean needsRestart;
    public static int    currentScreen;
    public static int    currentSubScreen;
    public static int    dirtyFlags;
    protected static Image backBuffer;
    public static ScreenMetrics[] widgets;
    public static String currentText;
    public static int    moveCount;
    public static long   elapsedMillis2;
    public static boolean needsRepaint;
    public static PlayerData[] stages;
    public static int bestScore2;
    public static int  gameMode;
    private static boolean flashing;
    public static String[] displayNames;
    public static String lastName;
    public static String inputText;
    /**
     * Index of the highlighted grid cell, always kept in 0..48. Cells 45 and 46 move the text
     * cursor, 47 confirms and 48 deletes; every other cell inserts the first char of charSet at
     * that index.
     */
    private static int  cursorChar;
    /**
     * Insertion point in inputText. After each input frame it is clamped to 0..5 and never past
     * the text length.
     */
    public static int  cursorPos2;
    /**
     * Slot in displayNames that a confirmed name is written to.
     */
    private static int  pendingMenuIndex;
    public static final String[] charSet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "-",
        "+", "!", "*", "?", ":", "_" };
    public static int[][] cardCosts;
    public static boolean canClear;
    private static boolean flagS;
    public static String hintText;
    /**
     * Bit masks that the stage-clear logic in handleState sets. Bit n matches the cell index
     * cycleA * 5 + cycleB, or a row number for the two row masks.
     */
    private static int reachedMaskLow;
    private static int collectedMask;
    private static int cellBits;
    private static int lastMove;
    public static int cycleA;
    public static int cycleB;
    private static boolean moved;
    private static boolean failed;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Name entry screen, driven by step code i. The input step edits inputText through the
     * character grid and, on confirm, stores the name and picks the next state.
     */
    private void handleNameEntry(int i) {
        if (i == 0) {
            // The initial text comes from displayNames[pendingMenuIndex] in altLayout mode, from
            // lastName when neither inputLocked nor flagS is set, and is empty otherwise.
            showPanel(1, 2, false);
            moveCount = 1;
            elapsedMillis2 = 0L;
            cursorPos2 = 0;
            moveCursor(0, 0, true);
            inputText = "";
            if (altLayout) {
                inputText = displayNames[pendingMenuIndex];
            }
            else if (((inputLocked | flagS) ^ true)) {
                inputText = lastName;
            }
            else {
                inputText = "";
            }
            needsRepaint = true;
            dirtyFlags |= 1;
        }
        if (i == 3) {
            scrollOffsets[10] = 0;
        }
        if (i == 1) {
            // Keys 5 and 11 act on the highlighted cell. Key 18 confirms directly and key 19 goes
            // back; the other keys move the cell highlight.
            int key = findReleasedKey();
            if (key == 5 || key == 11) {
                if (cursorChar == 45) {
                    // Out-of-range values are not checked here, because the clamp at the end of
                    // the frame pulls cursorPos2 back into range.
                    cursorPos2--;
                }
                else if (cursorChar == 46) {
                    cursorPos2++;
                }
                else if (cursorChar == 48) {
                    // Deletion depends on where the cursor sits. At or past the last char, the
                    // last char goes. At 0, the first char goes. Otherwise the char under the
                    // cursor is cut and the cursor steps back. Example: "ABCD" at 2 becomes "ABD"
                    // with the cursor at 1.
                    if (inputText.length() != 0) {
                        if (inputText.length() == 1) {
                            inputText = "";
                            cursorPos2 = 0;
                        }
                        else if (cursorPos2 >= inputText.length() - 1) {
                            inputText = inputText.substring(0, inputText.length() - 1);
                        }
                        else if (cursorPos2 == 0) {
                            inputText = inputText.substring(1);
                        }
                        else {
                            inputText = inputText.substring(0, cursorPos2) + inputText.substring(cursorPos2 + 1);
                            cursorPos2--;
                        }
                    }
                }
                else if (cursorChar == 47) {
                    // With neither inputLocked nor flagS set, a non-blank name goes into the
                    // chosen slot and the screen exits with exitCode 4 toward state 29. A blank
                    // name does nothing.
                    if ((inputLocked | flagS) ^ true) {
                        if (!isBlank(inputText)) {
                            displayNames[pendingMenuIndex] = inputText;
                            // In gameMode 2, slots 0 and 2 hold the same name, as do slots 1 and
                            // 3, so writing one also writes its partner.
                            if (gameMode == 2) {
                                if (pendingMenuIndex == 0) {
                                    displayNames[2] = inputText;
                                }
                                if (pendingMenuIndex == 2) {
                                    displayNames[0] = inputText;
                                }
                                if (pendingMenuIndex == 1) {
                                    displayNames[3] = inputText;
                                }
                                if (pendingMenuIndex == 3) {
                                    displayNames[1] = inputText;
                                }
                            }
                            exitCode = 4;
                            nextState2 = 29;
                        }
                    }
                    else if (!isBlank(lastName = inputText)) {
                        if (altLayout) {
                            displayNames[pendingMenuIndex] = inputText;
                            if (gameMode == 2) {
                                if (pendingMenuIndex == 0) {
                                    displayNames[2] = inputText;
                                }
                                if (pendingMenuIndex == 2) {
                                    displayNames[0] = inputText;
                                }
                                if (pendingMenuIndex == 1) {
                                    displayNames[3] = inputText;
                                }
                                if (pendingMenuIndex == 3) {
                                    displayNames[1] = inputText;
                                }
                            }
                            setPhase(29);
                        }
                        else {
                            // Outside altLayout, the next phase is 28 if confirmed is set and 39
                            // otherwise. flagS is cleared so the next entry takes the unlocked
                            // path.
                            if (confirmed) {
                                setPhase(28);
                            }
                            else {
                                setPhase(39);
                            }
                            flagS = false;
                            refreshCards();
                        }
                    }
                }
                else if (cursorPos2 == inputText.length()) {
                    char ch = charSet[cursorChar].charAt(0);
                    if (inputText.length() < 6) {
                        inputText += ch;
                    }
                    if (inputText.length() < 6) {
                        cursorPos2++;
                    }
                }
                else {
                    // With the cursor inside the text, the char overwrites the one under the
                    // cursor instead of inserting, and the cursor moves one place right.
                    int pos2 = cursorPos2;
                    char ch = charSet[cursorChar].charAt(0);
                    if (inputText.length() == 0) {
                        inputText = "" + ch;
                        cursorPos2++;
                    }
                    else if (inputText.length() == 1) {
                        if (pos2 == 0) {
                            inputText = "" + ch;
                        }
                        else if (pos2 == 1) {
                            inputText += ch;
                            cursorPos2++;
                        }
                    }
                    else if (inputText.length() == 2) {
                        // For a two-char text, position 0 replaces the first char and position 1
                        // the second. Example: "AB" at 1 with 'X' becomes "AX".
                        if (pos2 == 0) {
                            inputText = ch + inputText.substring(1);
                        }
                        if (pos2 == 1) {
                            inputText = inputText.substring(0, 1) + ch;
                        }
                        cursorPos2++;
                    }
                    else {
                        // For three or more chars, the char at cursorPos2 is swapped out in place.
                        // Example: "ABCD" at 1 with 'X' becomes "AXCD", and the cursor moves to 2.
                        if (cursorPos2 == 0) {
                            inputText = ch + inputText.substring(1);
                        }
                        else if (cursorPos2 == inputText.length() - 1) {
                            inputText = inputText.substring(0, cursorPos2) + ch;
                        }
                        else {
                            inputText = inputText.substring(0, cursorPos2) + ch + inputText.substring(cursorPos2 + 1);
                        }
                        cursorPos2++;
                    }
                }
            }
            else if (key == 18) {
                // Key 18 runs the same store-and-exit logic as confirming on cell 47, after
                // calling moveCursor(1, 4, false).
                moveCursor(1, 4, false);
                if ((inputLocked | flagS) ^ true) {
                    if (!isBlank(inputText)) {
                        displayNames[pendingMenuIndex] = inputText;
                        if (gameMode == 2) {
                            if (pendingMenuIndex == 0) {
                                displayNames[2] = inputText;
                            }
                            if (pendingMenuIndex == 2) {
                                displayNames[0] = inputText;
                            }
                            if (pendingMenuIndex == 1) {
                                displayNames[3] = inputText;
                            }
                            if (pendingMenuIndex == 3) {
                                displayNames[1] = inputText;
                            }
                        }
                        exitCode = 4;
                        nextState2 = 29;
                    }
                }
                else if (!isBlank(lastName = inputText)) {
                    if (altLayout) {
                        displayNames[pendingMenuIndex] = inputText;
                        if (gameMode == 2) {
                            if (pendingMenuIndex == 0) {
                                displayNames[2] = inputText;
                            }
                            if (pendingMenuIndex == 2) {
                                displayNames[0] = inputText;
                            }
                            if (pendingMenuIndex == 1) {
                                displayNames[3] = inputText;
                            }
                            if (pendingMenuIndex == 3) {
                                displayNames[1] = inputText;
                            }
                        }
                        setPhase(29);
                    }
                    else {
                        if (confirmed) {
                            setPhase(28);
                        }
                        else {
                            setPhase(39);
                        }
                        flagS = false;
                        refreshCards();
                    }
                }
            }
            else if (isKeyDown(4) || isKeyDown(12)) {
                // Keys 4 or 12 step one cell forward, wrapping from 48 to 0; keys 3 or 10 step
                // back, wrapping from 0 to 48.
                ++cursorChar;
                if (cursorChar > 48) {
                    cursorChar = 0;
                }
            }
            else if (isKeyDown(3) || isKeyDown(10)) {
                --cursorChar;
                if (cursorChar < 0) {
                    cursorChar = 48;
                }
            }
            else if (isKeyDown(1) || isKeyDown(8)) {
                // Keys 1 or 8 move one row of 10 up. From the top row, columns 0 to 4 land on cell
                // 47 and columns 5 to 9 on cell 48. Cells 47 and 48 go up to 42 and 46. Other
                // negatives wrap by 50. Example: 3 gives -7, which lands on 47; 7 gives -3, which
                // lands on 48; 15 gives 5.
                cursorChar -= 10;
                if (cursorChar >= -10 && cursorChar <= -6) {
                    cursorChar = 47;
                }
                else if (cursorChar >= -5 && cursorChar <= -1) {
                    cursorChar = 48;
                }
                else if (cursorChar == 37) {
                    cursorChar = 42;
                }
                else if (cursorChar == 38) {
                    cursorChar = 46;
                }
                else if (cursorChar < 0) {
                    cursorChar += 50;
                }
            }
            else if (isKeyDown(2) || isKeyDown(14)) {
                // Keys 2 or 14 move one row down. Sums 47 to 49, from cells 37 to 39, drop 40 to
                // the top row. Cells 47 and 48 wrap to 2 and 5. Sums 50 to 54 land on 47 and sums
                // 55 and 56 on 48. Example: 40 gives 50, which lands on 47; 45 gives 55, which
                // lands on 48.
                cursorChar += 10;
                if (cursorChar >= 47 && cursorChar <= 49) {
                    cursorChar -= 40;
                }
                else if (cursorChar == 57) {
                    cursorChar = 2;
                }
                else if (cursorChar == 58) {
                    cursorChar = 5;
                }
                else if (cursorChar >= 50 && cursorChar <= 54) {
                    cursorChar = 47;
                }
                else if (cursorChar >= 55 && cursorChar <= 56) {
                    cursorChar = 48;
                }
                else if (cursorChar > 48) {
                    cursorChar -= 50;
                }
            }
            else if (isKeyDown(7)) {
                // Key 7 moves by -11, key 9 by -9, key 13 by +9 and key 15 by +11. Each uses the
                // same edge mapping as the plain up or down move.
                cursorChar -= 11;
                if (cursorChar >= -10 && cursorChar <= -6) {
                    cursorChar = 47;
                }
                else if (cursorChar >= -5 && cursorChar <= -1) {
                    cursorChar = 48;
                }
                else if (cursorChar == 37) {
                    cursorChar = 42;
                }
                else if (cursorChar == 38) {
                    cursorChar = 46;
                }
                else if (cursorChar < 0) {
                    cursorChar += 50;
                }
            }
            else if (isKeyDown(9)) {
                cursorChar -= 9;
                if (cursorChar >= -10 && cursorChar <= -6) {
                    cursorChar = 47;
                }
                else if (cursorChar >= -5 && cursorChar <= -1) {
                    cursorChar = 48;
                }
                else if (cursorChar == 37) {
                    cursorChar = 42;
                }
                else if (cursorChar == 38) {
                    cursorChar = 46;
                }
                else if (cursorChar < 0) {
                    cursorChar += 50;
                }
            }
            else if (isKeyDown(13)) {
                cursorChar += 9;
                if (cursorChar >= 47 && cursorChar <= 49) {
                    cursorChar -= 40;
                }
                else if (cursorChar == 57) {
                    cursorChar = 2;
                }
                else if (cursorChar == 58) {
                    cursorChar = 5;
                }
                else if (cursorChar >= 50 && cursorChar <= 54) {
                    cursorChar = 47;
                }
                else if (cursorChar >= 55 && cursorChar <= 56) {
                    cursorChar = 48;
                }
                else if (cursorChar > 48) {
                    cursorChar -= 50;
                }
            }
            else if (isKeyDown(15)) {
                cursorChar += 11;
                if (cursorChar >= 47 && cursorChar <= 49) {
                    cursorChar -= 40;
                }
                else if (cursorChar == 57) {
                    cursorChar = 2;
                }
                else if (cursorChar == 58) {
                    cursorChar = 5;
                }
                else if (cursorChar >= 50 && cursorChar <= 54) {
                    cursorChar = 47;
                }
                else if (cursorChar >= 55 && cursorChar <= 56) {
                    cursorChar = 48;
                }
                else if (cursorChar > 48) {
                    cursorChar -= 50;
                }
            }
            else if (key == 19) {
                // Key 19 leaves toward state 29 in altLayout mode, or toward state 7 if flagS,
                // confirmed or confirmPending is set. Otherwise it only calls moveCursor.
                moveCursor(1, -1, false);
                if (altLayout) {
                    exitCode = 4;
                    nextState2 = 29;
                }
                else if (flagS || confirmed || confirmPending) {
                    exitCode = 4;
                    nextState2 = 7;
                }
            }
            // Order matters: clamp to 0..5 first, then to the text length, so the cursor can stand
            // just past the last char but never beyond it.
            if (cursorPos2 <= 0) {
                cursorPos2 = 0;
            }
            if (cursorPos2 > 5) {
                cursorPos2 = 5;
            }
            if (cursorPos2 > inputText.length()) {
                cursorPos2 = inputText.length();
            }
            needsRepaint = true;
            updateView(true);
        }
        // Paints only when a repaint is pending or forced, and the clip rect covers the full
        // screen before and after the grid. In demo mode the grid is skipped.
        if (i == 2 && (needsRepaint || forceRedraw)) {
            setClipRect(0, 0, screenWidth, screenHeight);
            if (!isDemo) {
                GameScreens.paintGrid(cursorChar);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRepaint = false;
        }
    }

    // Clears the bonus table.
    public static void clearCounters() {
        for (int i = 0; i < bonusTable.length; i++) {
            bonusTable[i] = 0;
        }
    }

    /**
     * Results screen, driven by step code i. Step 0 judges the stage and ranks the players, step 1
     * scrolls pages and runs the menu, step 2 paints, and step 3 calls clearUnlocked.
     */
    private void handleState(int i) {
        if (i == 0) {
            showPanel(1, -1, false);
            scrollPos = 0;
            // Entry resets the page scroll, the menu cursor and the per-stage flags, so the clear
            // check below starts from moved and failed both false.
            difficulty2 = 4;
            cursor = 0;
            refreshCards();
            moved = false;
            failed = false;
            if (confirmPending) {
                showPanel(-1, -1, false);
                boolean b;
                // Clear condition of the current stage; some cases fall through into the next check.
                Label_0383: {
                    // The stage is chosen by cycleA * 5 + cycleB. Example: cycleA 2 and cycleB 3
                    // give 13, which is cleared if stages[1] or stages[3] scored at most 75. Cases
                    // 0 to 3 fall through when their test fails, ending at case 4, where b takes
                    // the value of canClear.
                    switch (cycleA * 5 + cycleB) {
                        case 0: {
                            // Met when stages[0] beats at least one other entry. If not, control
                            // falls through into case 1.
                            for (int j = 1; j < stages.length; ++j) {
                                if (stages[0].score > stages[j].score) {
                                    b = true;
                                    break Label_0383;
                                }
                            }
                        }
                        case 1: {
                            if (stages[0].score >= 60) {
                                b = true;
                                break Label_0383;
                            }
                        }
                        case 2: {
                            // Met when some entry is not unlocked for gameMode and scored at most
                            // 75. If not, control falls through.
                            for (int j = 0; j < stages.length; ++j) {
                                if (!stages[j].isUnlocked(gameMode) && stages[j].score <= 75) {
                                    b = true;
                                    break Label_0383;
                                }
                            }
                        }
                        case 3: {
                            if (stages[0].score >= 60) {
                                b = true;
                                break Label_0383;
                            }
                        }
                        case 4: {
                            b = canClear;
                            break Label_0383;
                        }
                        case 5:
                        case 14:
                        case 15: {
                            b = (canClear && stages[0].score >= 70);
                            break Label_0383;
                        }
                        case 6: {
                            b = (canClear && stages[0].score >= 75);
                            break Label_0383;
                        }
                        case 7:
                        case 16:
                        case 18:
                        case 19:
                        case 21:
                        case 22:
                        case 26:
                        case 27:
                        case 29: {
                            b = canClear;
                            break Label_0383;
                        }
                        case 8: {
                            b = (stages[0].penalty == 0 && canClear);
                            break Label_0383;
                        }
                        case 9: {
                            b = (canClear && stages[0].score > 80);
                            break Label_0383;
                        }
                        case 10: {
                            b = (stages[0].score >= 60);
                            break Label_0383;
                        }
                        case 11: {
                            for (int j = 1; j < stages.length; ++j) {
                                if (stages[0].score > stages[j].score) {
                                    b = true;
                                    break Label_0383;
                                }
                            }
                        }
                        case 12:
                        case 25: {
                            // Needs stages to hold at least three entries. Example: scores 70 and
                            // 60 add up to 130, which meets the test.
                            b = (stages[0].score + stages[2].score >= 130);
                            break Label_0383;
                        }
                        case 13: {
                            b = (stages[1].score <= 75 || stages[3].score <= 75);
                            break Label_0383;
                        }
                        case 17: {
                            b = (stages[1].score <= 65 || stages[3].score <= 65);
                            break Label_0383;
                        }
                        case 20: {
                            b = (canClear && stages[0].score >= 80);
                            break Label_0383;
                        }
                        case 23: {
                            b = (stages[0].penalty == 0);
                            break Label_0383;
                        }
                        case 24:
                        case 28: {
                            b = (stages[0].variant == 1 && canClear);
                            break Label_0383;
                        }
                        default: {
                            b = false;
                            break Label_0383;
                        }
                    }
                }
                // On a clear, if the next cell is free it becomes reached. Example: cycleA 1 and
                // cycleB 2 give index 7, so lastMove becomes 9 and bit 8 is set in cellBits. If
                // the next cell is not free, failed is set instead.
                if (b) {
                    if (isCellFree(cycleA, cycleB + 1)) {
                        moved = true;
                        lastMove = -1;
                        if (cycleA * 5 + cycleB <= 29) {
                            lastMove = cycleA * 5 + (cycleB + 1) + 1;
                            cellBits |= 1 << cycleA * 5 + (cycleB + 1);
                        }
                        // Clearing the fifth stage of a row, cycleB 4, also marks row cycleA + 1
                        // in both row masks, provided isBitUnset(cycleA + 1) is true and cycleA is
                        // at most 4.
                        if (cycleB == 4 && isBitUnset(cycleA + 1) && cycleA <= 4) {
                            collectedMask |= 1 << cycleA + 1;
                            reachedMaskLow |= 1 << cycleA + 1;
                        }
                    }
                    else {
                        failed = true;
                    }
                    refreshCards();
                }
            }
            // Outside gameModes 2 and 3, a bubble sort puts stages in descending score order, and
            // equal scores keep their order. Each pass also zeroes five cardCosts entries for row
            // j, so cardCosts needs at least stages.length rows of five.
            for (int j = 0; j < stages.length; ++j) {
                if (gameMode != 2 && gameMode != 3) {
                    for (int k = 0; k < stages.length - j - 1; ++k) {
                        if (stages[k].score < stages[k + 1].score) {
                            final PlayerData playerData = stages[k];
                            stages[k] = stages[k + 1];
                            stages[k + 1] = playerData;
                        }
                    }
                }
                for (int l = 0; l < 5; ++l) {
                    cardCosts[j][l] = 0;
                }
            }
            dirtyFlags |= 1;
        }
        if (i == 1) {
            // A restart request resets the counters. On screen 32, sub-screen 1, it moves to phase
            // 5 with nextState2 7 and stops the frame. On sub-screen 0 it stops at once.
            if (needsRestart) {
                needsRestart = false;
                dirtyFlags |= 1;
                elapsedMillis2 = 0L;
                moveCount = 1;
                if (currentScreen == 32 && currentSubScreen == 1) {
                    difficulty2 = 3;
                    nextState2 = 7;
                    setPhase(5);
                    needsRepaint = false;
                    return;
                }
                if (currentScreen == 32 && currentSubScreen == 0) {
                    return;
                }
            }
            else {
                needsRepaint = true;
                final int key = findReleasedKey();
                // scrollPos below 32 is the intro. Confirm jumps straight to 32, and moveCursor(1,
                // 11, false) is called on each frame before 31.
                if (scrollPos >= 0 && scrollPos < 32) {
                    if (scrollPos < 31) {
                        moveCursor(1, 11, false);
                    }
                    if (key == 5 || key == 11) {
                        scrollPos = 32;
                    }
                    showPanel(-1, -1, false);
                }
                else if (scrollPos >= 32 && scrollPos < 32 + 23 * cardCount) {
                    if ((scrollPos - 32) % 23 == 0) {
                        if (key == 5 || key == 11) {
                            scrollPos += 23;
                            moveCursor(1, 12, false);
                        }
                        if (scrollPos >= 32 + 23 * cardCount) {
                            scrollPos = 32 + 23 * cardCount;
                        }
                    }
                    else if (scrollPos % 23 >= 20) {
                        stopSound(1);
                    }
                    showPanel(-1, -1, false);
                }
                else {
                    showPanel(1, -1, false);
                    if (confirmPending) {
                        showPanel(-1, -1, false);
                    }
                    // Confirm opens the menu action only when no clear check is pending. It zeroes
                    // cardCount and calls advanceState. Both choices then start the flash with
                    // actionState 0.
                    if (key == 18 || key == 5 || key == 11) {
                        if (!confirmPending) {
                            cardCount = 0;
                            advanceState();
                            if (cursor == 0) {
                                actionState = 0;
                                flashing = true;
                            }
                            else if (cursor == 1) {
                                flashing = true;
                                actionState = 0;
                            }
                        }
                    }
                    else if (key == 1 || (key == 8 && !flashing)) {
                        ++cursor;
                        if (cursor >= 2) {
                            cursor = 0;
                        }
                    }
                    else if ((key == 2 || (key == 14 && !flashing)) && --cursor < 0) {
                        cursor = 1;
                    }
                    // Reacts once actionState reaches 3. Choice 0 reloads the stages and restarts
                    // at phase 15. Choice 1 resets the game and jumps to screen 32 with exitCode
                    // 2. Setting actionState to -1 stops either choice from running again.
                    if (actionState == 3) {
                        if (cursor == 0) {
                            stages = PlayerData.loadStages(bestScore2, gameMode, null);
                            setPhase(15);
                            GameScreens.selectItem(0);
                            setMode(0);
                            clearCounters();
                            resetGame();
                            needsRepaint = false;
                            flashing = false;
                        }
                        else if (cursor == 1) {
                            resetGame();
                            clearCounters();
                            exitCode = 2;
                            jumpTo(32, 0, false);
                        }
                        actionState = -1;
                    }
                }
                updateView(true);
            }
        }
        if (i == 2) {
            if (needsRepaint) {
                GameScreens.paintRanking();
            }
            // Offset within the current card page. 0 means the page has just started and waits for
            // confirm.
            int step = (scrollPos - 32) % 23;
            if (scrollPos < 32) {
                // The clip rect covers the bottom 35 pixels of the screen, so only the hint area
                // is redrawn there.
                setClipRect(0, screenHeight - 35, screenWidth, 35);
                if (isHintVisible()) {
                    drawLabel(2, 1, hintText, screenWidth >> 1, 148, 1);
                }
            }
            else if (scrollPos >= 32 && scrollPos < 32 + 23 * cardCount) {
                // Card pages draw their frame and title, then the card index. Example: scrollPos
                // 55 gives card (55 - 32) / 23 = 1. needsRepaint is set again so each frame of the
                // page redraws.
                widgets[3].draw(screenGraphics, 0, 0, 0, 0);
                widgets[19].draw(screenGraphics, 0, 0, 0, 0);
                widgets[2].setFrame(0);
                widgets[2].drawText(screenGraphics, getString(182), 10, 4, 4);
                needsRepaint = true;
                GameScreens.paintStats((scrollPos - 32) / 23);
            }
            else if (!confirmPending) {
                if (needsRepaint) {
                    widgets[2].setFrame(1);
                    // The highlight bar sits at y = 100 + cursor * 10, so 100 or 110, under the
                    // two menu strings drawn at 106 and 116.
                    widgets[18].draw(screenGraphics, 6, 30, 100 + cursor * 10, 0);
                    widgets[2].drawText(screenGraphics, getString(54), 64, 106, 3);
                    widgets[2].drawText(screenGraphics, getString(31), 64, 116, 3);
                }
            }
            else {
                // Once the clear check has run, phase 36 follows whether the stage was reached or
                // failed, and phase 35 follows otherwise. Clearing moved and failed stops the
                // result from being applied twice.
                if (moved) {
                    setPhase(36);
                }
                else if (failed) {
                    setPhase(36);
                }
                else {
                    setPhase(35);
                }
                moved = false;
                failed = false;
            }
            // && binds before ||, so the hint is drawn whenever a check is pending, or at the
            // start of a card page while pages remain.
            if (confirmPending || step == 0 && scrollPos < 32 + 23 * cardCount) {
                setClipRect(0, screenHeight - 35, screenWidth, 35);
                if (isHintVisible()) {
                    drawLabel(2, 1, hintText, screenWidth >> 1, 148, 1);
                }
            }
        }
        if (i == 3) {
            clearUnlocked();
        }
    }
}
