/*
 * Runs a full-screen MIDP canvas with its own thread: run() repaints, applies any pending state
 * change, sends the current state an update step, then sleeps out the rest of a fixed frame
 * period. Every screen routine is driven through dispatchState with a step code: 0 on entry, 1 to
 * update, 2 to paint, 3 on leaving, 4 when shown again and 5 when hidden. Key callbacks map device
 * codes to 24 slots and count them in keyState2. paint() copies those counts into keyState once
 * per frame, so the update code reads stable values. Resource data is read forward-only from a
 * chunked stream, using per-chunk offset tables to find each entry.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game
extends Canvas
implements GameConstants, Runnable {
    /**
     * Holds the previous state: when run() applies a pending change, it copies state here before
     * replacing it.
     */
    private static int frameTick;
    private static int state;
    /**
     * The requested next state; run() moves it into state and resets it to -1 once the change is
     * applied.
     */
    private static int tickCount;
    private static boolean stateChangePending;
    /**
     * When true, run() resets animTick and elapsedTicks and sends step 0 on the next frame, so
     * each new state is initialised exactly once.
     */
    private static boolean isPaused;
    public static int gameState;
    /**
     * Frames since the current state was entered; the info screen's banner transition runs while
     * this is below 80.
     */
    public static int animTick;
    /**
     * Milliseconds spent in the current state, built up from each frame's clamped delta in
     * debugFlags.
     */
    private static int elapsedTicks;
    /**
     * -1 means idle; once a confirm slot is released in busy mode, run() counts it up every frame
     * and acts when it reaches 6.
     */
    private static int blinkTimer;
    private static int lastHeldKey;
    private static boolean exitPending;
    private static boolean showBanner;
    private static int levelP;
    private static int levelQ;
    /**
     * Set to 5 by showNotify when a level was saved; run() counts it down each frame and writes
     * the record when it hits 0.
     */
    private static int hideCountdown;
    /**
     * drawFrame reuses this field and cooldownTicks for the current displayable's width and
     * height.
     */
    private static int loadPhase;
    private static int cooldownTicks;
    private static String labelLine1;
    private static String labelLine2;
    private static String labelLine3;
    private static String labelLine4;
    private static String statusText;
    private static String infoText;
    /**
     * Used by drawFrame as the vertical spacing between its six text lines; the constructor sets
     * it to 20.
     */
    private int lastKey;
    /**
     * False while the portrait message is shown; on returning, drawFrame replays hideNotify and
     * showNotify so states get their pause and resume steps.
     */
    private boolean canvasVisible;
    private static int phase;
    private static int nextScreen;
    private static int[] savedSelection;
    private static int actionTimer;
    private static String[] labels;
    private static int[] bonusTable;
    private static int[] iconTable;
    private static int[] keyCodes;
    private static boolean busy;
    private static boolean hasMap;
    private static int alCount;
    private static int currentCode;
    private static int anCode;
    private static boolean bitFlag;
    private static int animStep2;
    private static boolean exiting;
    public static int dirtyFlags;
    public static int[] palette;
    public static int lastKey3;
    public static int hudOffsetY;
    private static Image background;
    protected static Graphics backBuffer;
    private static boolean flagK3;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Animation[] backTileSets;
    private static String currentText;
    private static int awValue;
    private static long startTime2;
    private static short[] textWidths;
    private static boolean needsRedraw2;
    private static boolean fadeIn;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;
    private static String[] helpLines;
    private static String[] colorNames;
    public static int[] colorTable;
    private static String hintText;
    public static Graphics screenGraphics = null;
    private static Graphics backGfx = null;
    /**
     * When true, run() stops updating and paint() does nothing; initAssets sets it on hide and
     * resumeGame clears it.
     */
    static boolean isRunning;
    /**
     * Loop control: -1 stops the thread and 0 keeps it running, so startLoop's check allows only
     * one thread at a time.
     */
    private static int lastKeyCode;
    private static long currentTime;
    private static boolean forceRedraw;
    private static int screenWidth = 320;
    private static int screenHeight = 220;
    private static Display display;
    /**
     * Set at construction and for the length of each paint, so paint() cannot re-enter and
     * resumeGame does not repaint before run() has started.
     */
    private static boolean isMidletPaused;
    private static MIDlet midlet;
    /**
     * Frame period in milliseconds that run() sleeps towards.
     */
    private static int fontHeight = 66;
    /**
     * Despite its name, it holds a millisecond timestamp for the start of the current frame, taken
     * from currentTimeMillis.
     */
    private long elapsedNanos;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 so that clock jumps or long stalls
     * cannot push timers too far.
     */
    static int debugFlags;
    private static long lastTime;
    private static int accumulator;
    private static int frameCountSum;
    private static Game instance;
    /**
     * Per-slot snapshot taken each paint: 0 means up, a positive n means held for n frames, and a
     * negative value marks a release seen this frame.
     */
    private static byte[] keyState;
    /**
     * Live per-slot counts written by keyPressed and keyReleased, then aged by paint().
     */
    private static byte[] keyState2;
    /**
     * While positive, all keys are cleared every frame. It counts down by the frame delta, except
     * that Integer.MAX_VALUE holds the block indefinitely.
     */
    private static int spawnTimer;
    private static Hashtable keyMapA;
    private static Hashtable keyMapB;
    private static Random random;
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * 3 reads from dataBuffer starting at loadedBytes, and 1 reads a class-path resource; other
     * values make openResource return null.
     */
    private static int loadMode;
    private static byte[] dataBuffer;
    private static int loadedBytes;
    /**
     * Bytes already consumed from resourceStream; seekChunk compares it with an entry's start to
     * decide whether it must reopen the stream.
     */
    private static int streamOffset;
    /**
     * Total entry count, used as the end bound of the last chunk.
     */
    private static short lastIndex;
    /**
     * Start offsets for the current chunk's entries, with one extra so entry i spans offsets[i] up
     * to offsets[i+1].
     */
    private static int[] offsets;
    private static short chunkCount;
    /**
     * Global index of the first entry in each chunk file, in ascending order.
     */
    private static short[] chunkOffsets;
    private static int chunkIndex;
    /**
     * The first byte of the last entry seeked to; it is taken off the stream and not counted in
     * the returned length.
     */
    private static int chunkHeaderByte;
    private static boolean isCancelled;
    private static byte[][] chunks;
    private static boolean cacheEnabled = true;
    private static boolean hasOverlay;
    private static int[][] configTable;
    private static Image bannerImage;
    private static Graphics backGraphics2;
    private static int bufferedFlag;

    private void updateInfoScreen(int step) {
        if (step == 0) {
            Game.setSoftKeys(-1, -1, false);
            currentText = Game.getText(231);
            // Wraps the text to 230 pixels; step 2 then reuses these widths on every redraw
            // instead of measuring again.
            textWidths = sprites[7].wrapText(currentText, 230, 0);
            awValue = 1;
            startTime2 = 0L;
            needsRedraw2 = true;
            savedSelection[0] = 0;
            // Marks the cached screen dirty so the first paint rebuilds it.
            dirtyFlags |= 1;
        }
        if (step == 1) {
            int key;
            // Slot 5 comes from key code -5 and slot 11 from digit 5, which the constructor
            // remaps, so either key leaves the screen.
            if ((key = Game.findJustReleased()) == 5 || key == 11) {
                Game.logRecord(1, 12, false);
                exitPending = true;
                showBanner = false;
                phase = 3;
                nextScreen = 21;
                needsRedraw2 = false;
                Game.setPendingState(5);
            }
            Game.updateFade(true);
        }
        if (step == 2) {
            // redraw the cached screen into the back buffer only when marked dirty
            if ((dirtyFlags & 1) != 0) {
                // The drawing calls below go through screenGraphics, so the previous target is
                // saved here and restored after the rebuild.
                Graphics previous = screenGraphics;
                Game.setTargetGraphics(backBuffer);
                sprites[13].paintFrame(screenGraphics, 0, 0, 0, 0);
                sprites[30].paintFrame(screenGraphics, 22, 20, 65, 0);
                sprites[30].paintFrame(screenGraphics, 11, 60, 40, 0);
                sprites[10].setPalette(0);
                Sprite titleFont = sprites[10];
                Graphics target = screenGraphics;
                titleFont.drawString(target, Game.getText(164), 160, 45, 1);
                sprites[31].paintFrame(screenGraphics, 9, 260, 0, 0);
                sprites[42].paintFrame(screenGraphics, 37, 255, 115, 0);
                sprites[7].drawWrappedString(screenGraphics, currentText, textWidths, 160, 90, 0, 20, 3);
                dirtyFlags &= ~1;
                Game.setTargetGraphics(previous);
            }
            // The background is blitted on every paint, whether or not it was rebuilt this frame.
            screenGraphics.drawImage(background, 0, 0, 0);
            if (!busy && Game.shouldShowHint()) {
                Game.setClip(0, 0, 320, 220);
                Game.drawText(8, 0, hintText, 160, 208, 3);
            }
            if (showBanner) {
                // For the first 80 frames of the state the transition is drawn; at exactly 80 the
                // banner switches itself off.
                if (animTick < 80) {
                    Game.drawTransition(animTick, 10);
                }
                if (animTick == 80) {
                    showBanner = false;
                }
            }
            // Resets the clip to the full 320x220 logical screen for whatever is drawn next.
            Game.setClip(0, 0, 320, 220);
            needsRedraw2 = false;
        }
    }

    /**
     * Opens a message box on entry, turns released key slots into box actions, and moves to state
     * 7 once the box reports it is finished.
     */
    private static void updateMessageScreen(int step) {
        if (step == 0) {
            Game.setSoftKeys(-1, -1, false);
            MessageBox.open(Game.getText(38), 0);
        }
        if (step == 1) {
            Game.pollInput();
            int key = Game.findJustReleased();
            int action = 0;
            // Each direction has two slots, e.g. 1 from code -1 and 8 from digit 2, and 2 from
            // code -2 and 14 from digit 8. Slot 18 comes from code -6 and slot 19 from code -7.
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    Game.logRecord(1, 13, false);
                    action = 26;
                    break;
                default:
                    break;
            }
            // action stays 0 when no mapped slot was released this frame.
            if (MessageBox.handleInput(action)) {
                Game.setPendingState(7);
            }
        }
        if (step == 2) {
            MessageBox.paint(screenGraphics);
        }
        // Steps 4 and 5 arrive from showNotify and hideNotify and resume or pause the box.
        if (step == 4) {
            MessageBox.setPaused(false);
        }
        if (step == 5) {
            MessageBox.setPaused(true);
        }
    }

    /**
     * Does the same as updateMessageScreen, but restores the earlier box instead of opening a new
     * one, and polls input once on entry rather than every update.
     */
    private static void updateRestoredMessageScreen(int step) {
        if (step == 0) {
            Game.setSoftKeys(-1, -1, false);
            Game.pollInput();
            MessageBox.restore();
        }
        if (step == 1) {
            int key = Game.findJustReleased();
            int action = 0;
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    Game.logRecord(1, 13, false);
                    action = 26;
                    break;
                default:
                    break;
            }
            if (MessageBox.handleInput(action)) {
                Game.setPendingState(7);
            }
        }
        if (step == 2) {
            MessageBox.paint(screenGraphics);
        }
        if (step == 4) {
            MessageBox.setPaused(false);
        }
        if (step == 5) {
            MessageBox.setPaused(true);
        }
    }

    Game(Object midletObject, Object displayObject) {
        super();
        instance = this;
        lastKeyCode = -1;
        isMidletPaused = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Makes this canvas the current displayable before any key maps or state are set up.
        this.enterFullScreen();
        // device key codes mapped to internal key slots
        keyMapB = new Hashtable<>();
        (keyMapA = new Hashtable<>()).put(new Integer(48), new Integer(6));
        keyMapA.put(new Integer(49), new Integer(7));
        keyMapA.put(new Integer(50), new Integer(1));
        keyMapA.put(new Integer(51), new Integer(9));
        keyMapA.put(new Integer(52), new Integer(3));
        keyMapA.put(new Integer(53), new Integer(5));
        keyMapA.put(new Integer(54), new Integer(4));
        keyMapA.put(new Integer(55), new Integer(13));
        keyMapA.put(new Integer(56), new Integer(2));
        keyMapA.put(new Integer(57), new Integer(15));
        keyMapA.put(new Integer(35), new Integer(17));
        keyMapA.put(new Integer(42), new Integer(16));
        keyMapA.put(new Integer(-6), new Integer(18));
        keyMapA.put(new Integer(-7), new Integer(19));
        keyMapB.put(new Integer(-5), new Integer(5));
        keyMapB.put(new Integer(-1), new Integer(1));
        keyMapB.put(new Integer(-2), new Integer(2));
        keyMapB.put(new Integer(-3), new Integer(3));
        keyMapB.put(new Integer(-4), new Integer(4));
        // All three timestamps start from the same instant, so the first frame's delta is small.
        lastTime = System.currentTimeMillis();
        this.elapsedNanos = lastTime;
        this.lastKey = 20;
        this.canvasVisible = true;
        // Remaps digits 2, 4, 6, 8 and 5 to slots 8, 10, 12, 14 and 11, replacing their earlier
        // entries. The digits then no longer share slots 1-5 with the codes in keyMapB.
        Game.setKeyMapping(false, 50, 8);
        Game.setKeyMapping(false, 52, 10);
        Game.setKeyMapping(false, 54, 12);
        Game.setKeyMapping(false, 56, 14);
        Game.setKeyMapping(false, 53, 11);
        // Starts in state 1 with no request pending. Because isPaused is true, the first loop pass
        // sends step 0 to state 1.
        state = 1;
        frameTick = -1;
        tickCount = -1;
        gameState = -1;
        stateChangePending = false;
        isPaused = true;
        animTick = 0;
        elapsedTicks = 0;
    }

    private void drawFrame() {
        loadPhase = Display.getDisplay(GloftBLOK.midletInstance).getCurrent().getWidth();
        // When taller than wide, the game is not drawn. Six text lines are centred on white
        // (anchor 17 is HCENTER|TOP), at -40 to +60 pixels around mid-height when spacing is 20,
        // and sound is paused.
        if ((cooldownTicks = Display.getDisplay(GloftBLOK.midletInstance).getCurrent().getHeight()) > loadPhase) {
            try {
                this.canvasVisible = false;
                Game.setClip(0, 0, loadPhase, cooldownTicks);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, loadPhase, cooldownTicks);
                screenGraphics.setColor(0);
                screenGraphics.drawString(labelLine1, loadPhase >> 1, (cooldownTicks >> 1) - 2 * this.lastKey, 17);
                screenGraphics.drawString(labelLine2, loadPhase >> 1, (cooldownTicks >> 1) - 1 * this.lastKey, 17);
                screenGraphics.drawString(labelLine3, loadPhase >> 1, cooldownTicks >> 1, 17);
                screenGraphics.drawString(labelLine4, loadPhase >> 1, (cooldownTicks >> 1) + 1 * this.lastKey, 17);
                screenGraphics.drawString(statusText, loadPhase >> 1, (cooldownTicks >> 1) + 2 * this.lastKey, 17);
                screenGraphics.drawString(infoText, loadPhase >> 1, (cooldownTicks >> 1) + 3 * this.lastKey, 17);
                SoundPlayer.pauseSound();
            }
            catch (Exception exception) {
            }
        } else {
            // Back in landscape after the message: replaying hide then show gives the state its
            // pause and resume steps.
            if (!this.canvasVisible) {
                this.canvasVisible = true;
                this.hideNotify();
                this.showNotify();
            }
            // In busy mode the state paints first, then the menu is drawn over it and its state is
            // reset.
            if (busy) {
                this.dispatchState(2);
                drawMenu();
                needsRedraw2 = false;
                resetMenuState();
            } else {
                this.dispatchState(2);
                if (!exiting) {
                    drawHints();
                }
                if (fadeIn) {
                    int n = 0;
                    int n2 = 0;
                    if (animTick < n) {
                        screenGraphics.setColor(n2);
                        Game.fillRectCurrent(0, 0, 320 - (n - animTick) * (screenWidth / n), 220);
                        Game.fillRectCurrent(320 - (screenWidth - (n - animTick) * (screenWidth / n)), 0, screenWidth - (n - animTick) * (screenWidth / n), 220);
                    } else if (animTick <= n) {
                        screenGraphics.setColor(n2);
                        Game.fillRectCurrent(0, 0, 320 - (n - animTick) * (screenWidth / n), 220);
                        Game.fillRectCurrent(320 - (screenWidth - (n - animTick) * (screenWidth / n)), 0, screenWidth - (n - animTick) * (screenWidth / n), 220);
                    }
                }
            }
        }
        // In landscape the 4-pixel strip below the 320x220 area is filled black.
        if (loadPhase >= cooldownTicks) {
            Game.setClip(0, 220, 320, 4);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 220, 320, 4);
        }
    }

    public final void hideNotify() {
        // A level index of 0 or more is kept in levelQ and a record written, so showNotify can
        // schedule the matching log.
        if (levelP >= 0) {
            levelQ = levelP;
            Game.loadRecord(0);
        }
        // Suspends the frame loop before the state is told it is hidden.
        Game.initAssets();
        SoundPlayer.pauseSound();
        this.dispatchState(5);
        anCode = animStep2;
        // Only in state 16, outside gameState 9 and 12 and outside busy mode, is state 11 queued
        // when the game is hidden.
        if (state == 16 && gameState != 9 && gameState != 12 && !busy) {
            flagK3 = true;
            Game.setPendingState(11);
        }
    }

    public final void showNotify() {
        if (levelQ >= 0) {
            // Schedules the record log about five frames after the loop resumes.
            hideCountdown = 5;
        }
        this.resumeGame();
        needsRedraw2 = true;
        this.dispatchState(4);
    }

    protected final void startLoop() {
        // Returns when a loop is already running, because lastKeyCode is 0 from the earlier start.
        if (lastKeyCode >= 0) {
            return;
        }
        Game.screenWidth = 320;
        Game.screenHeight = 220;
        // Slot arrays are allocated here, so key callbacks made before this point are ignored by
        // their null check.
        Game.keyState = new byte[24];
        Game.keyState2 = new byte[24];
        long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        Game.lastKeyCode = 0;
        new Thread(this).start();
    }

    protected static void initAssets() {
        // Guarded so that repeated hides call Animation.probe only once until resumeGame clears
        // the flag.
        if (!isRunning) {
            isRunning = true;
            Animation.probe();
        }
    }

    protected final void resumeGame() {
        if (isRunning) {
            long l;
            // Resets every timestamp to now, so the first delta after resume covers nothing of the
            // suspended time.
            currentTime = l = System.currentTimeMillis();
            lastTime = l;
            this.elapsedNanos = l;
            isRunning = false;
            this.enterFullScreen();
            forceRedraw = true;
            if (!isMidletPaused) {
                this.repaint();
            }
            // Drops any key state left from before the suspension.
            Game.clearKeys();
        }
    }

    @Override
    public final void sizeChanged(int width, int height) {
        // The sizes are only stored; startLoop sets them back to 320x220.
        screenWidth = width;
        screenHeight = height;
    }

    private void enterFullScreen() {
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        this.setFullScreenMode(true);
    }

    protected static final void stopGame() {
        // run() sees this at its next loop check, then frees buffers and destroys the MIDlet.
        lastKeyCode = -1;
    }

    @Override
    public final void run() {
        try {
            this.enterFullScreen();
            isMidletPaused = false;
            while (lastKeyCode >= 0) {
                if (!isRunning) {
                    this.repaint();
                    this.serviceRepaints();
                    // Counts hideCountdown down one per frame; at 0 it logs once and clears
                    // levelQ, after which the value stays at -1.
                    if (hideCountdown >= 0) {
                        if (hideCountdown == 0) {
                            Game.logRecord(0, 0, true);
                            levelQ = -1;
                        }
                        hideCountdown--;
                    }
                    // Step 3 goes to the old state before the swap. Setting isPaused means the new
                    // state gets step 0 in the same pass.
                    if (stateChangePending) {
                        this.dispatchState(3);
                        stateChangePending = false;
                        isPaused = true;
                        frameTick = state;
                        state = tickCount;
                        tickCount = -1;
                    }
                    if (isPaused) {
                        isPaused = false;
                        Game.animTick = 0;
                        Game.elapsedTicks = 0;
                        this.dispatchState(0);
                    }
                    // Busy mode takes input itself instead of running the state's update.
                    if (busy) {
                        exiting = false;
                        int released = Game.findJustReleased();
                        if (blinkTimer >= 0) {
                            blinkTimer++;
                            needsRedraw2 = true;
                        }
                        if (hasMap) {
                            flagR = false;
                            flagQ = false;
                            flagS = false;
                        }
                        // A confirm slot (18, 5 or 11) starts the 6-frame blink only when none is
                        // running; slots 5 and 11 also set flagS.
                        if ((released == 18 || released == 5 || released == 11) && blinkTimer == -1) {
                            needsRedraw2 = true;
                            blinkTimer = 0;
                            flagQ = true;
                            if (released == 5 || released == 11) {
                                flagS = true;
                            }
                        }
                        // With alCount 1, the up and down slots flip anCode between 0 and 1, but
                        // only while no blink runs and hasMap is false.
                        if (alCount == 1 && (released == 2 || released == 14 || released == 1 || released == 8) && blinkTimer == -1 && !hasMap) {
                            Game.logRecord(1, 11, false);
                            anCode = (anCode + 1) % 2;
                            needsRedraw2 = true;
                        }
                        // After six counted frames the choice is committed: hasMap is set,
                        // actionTimer set to 3 and the blink stopped.
                        if (blinkTimer == 6) {
                            if (currentCode != 30 || anCode == 1) {
                                Game.logRecord(1, 12, false);
                            }
                            actionTimer = 3;
                            hasMap = true;
                            needsRedraw2 = true;
                            blinkTimer = -1;
                        }
                        if (alCount == 1 && bitFlag) {
                            if (released == 19 && blinkTimer == -1) {
                                lastHeldKey = 0;
                                flagR = true;
                            }
                            // flagR makes lastHeldKey count frames; at 3 this branch commits
                            // anCode 2, unless currentCode is 221.
                            if (lastHeldKey == 3 && blinkTimer == -1 && currentCode != 221) {
                                flagR = false;
                                hasMap = true;
                                lastHeldKey = -1;
                                actionTimer = 3;
                                anCode = 2;
                                Game.logRecord(1, 13, false);
                            }
                        }
                        if (blinkTimer == -1) {
                            Game.updateFade(true);
                        }
                        // If busy was cleared during this pass, keys are cleared and the state
                        // gets an ordinary update in the same frame.
                        if (!busy) {
                            exiting = true;
                            Game.clearKeys();
                            this.dispatchState(1);
                        }
                    } else {
                        exiting = false;
                        this.dispatchState(1);
                    }
                    Game.animTick++;
                    elapsedTicks += debugFlags;
                    // lastHeldKey advances while flagQ or flagR is set. At 4 all three flags and
                    // the counter reset, which bounds how long they last.
                    if (flagQ || flagR) {
                        lastHeldKey++;
                    }
                    if (lastHeldKey >= 4) {
                        lastHeldKey = 0;
                        flagR = false;
                        flagQ = false;
                        flagS = false;
                    }
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Clamps the frame start so a clock stepping backwards cannot make the elapsed
                    // time negative.
                    this.elapsedNanos = Math.min(this.elapsedNanos, now);
                    // sleep for the rest of the frame period
                    Thread.sleep(Math.max(1L, (long)fontHeight - (now - this.elapsedNanos)));
                    this.elapsedNanos = System.currentTimeMillis();
                    continue;
                }
                // While suspended the thread only polls every millisecond.
                this.elapsedNanos = Math.min(this.elapsedNanos, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        }
        catch (Exception exception) {
            // Any exception ends the loop and runs the same teardown as stopGame.
            lastKeyCode = -1;
        }
        Game.keyState = null;
        Game.keyState2 = null;
        Game.chunks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    @Override
    public final void paint(Graphics graphics) {
        // Skipped while suspended and while a paint is in progress.
        if (!isRunning && !isMidletPaused) {
            isMidletPaused = true;
            // snapshot raw key states, ageing held keys and flagging releases
            for (int i = 0; i < 24; ++i) {
                Game.keyState[i] = Game.keyState2[i];
                if (Game.keyState2[i] != 0) {
                    if (Game.keyState2[i] < 0) {
                        Game.keyState2[i] = 0;
                    } else if (Game.keyState2[i] < 126) {
                        Game.keyState2[i]++;
                        if (i >= 18) {
                            Game.keyState2[i] = (byte)(-Game.keyState2[i]);
                        }
                    }
                }
            }
            // A positive spawnTimer swallows all input for this frame.
            if (Game.spawnTimer > 0) {
                if (Game.spawnTimer != Integer.MAX_VALUE) {
                    Game.spawnTimer -= debugFlags;
                }
                Game.clearKeys();
            }
            // Delta from the last paint: negative values become 0 and anything over 1000 becomes
            // 1000.
            if ((debugFlags = (int)((currentTime = System.currentTimeMillis()) - lastTime)) < 0) {
                debugFlags = 0;
            }
            if (debugFlags > 1000) {
                debugFlags = 1000;
            }
            lastTime = currentTime;
            Game.accumulator += debugFlags;
            ++Game.frameCountSum;
            try {
                // When caching is on and a redraw is needed, the frame is drawn offscreen into
                // backGraphics2; otherwise it is drawn straight to the platform graphics.
                if (cacheEnabled && Game.needsRedraw()) {
                    screenGraphics = backGfx = backGraphics2;
                } else {
                    backGfx = graphics;
                    screenGraphics = graphics;
                }
                this.drawFrame();
                if (cacheEnabled && hasOverlay) {
                    boolean overlayDrawn = false;
                    // configTable[1][4] is read and then cleared each frame; if it was nonzero,
                    // bannerImage is not copied this time.
                    if (configTable[1][4] != 0) {
                        overlayDrawn = true;
                    }
                    configTable[1][4] = 0;
                    if (Game.needsRedraw()) {
                        if (!overlayDrawn) {
                            // Anchor 20 is TOP|LEFT, so the image covers the screen from its
                            // origin.
                            graphics.drawImage(bannerImage, 0, 0, 20);
                        }
                        bufferedFlag = 0;
                    }
                }
            }
            catch (Exception exception) {
                lastKeyCode = -1;
            }
            isMidletPaused = false;
            return;
        }
    }

    /**
     * Auto-repeat presses are ignored while a slot is held. A release that paint has not yet seen
     * is cancelled and counting starts again at 1.
     */
    protected final void keyPressed(int keyCode) {
        byte slot = Game.mapKeyCode(keyCode);
        if (Game.keyState2 == null) {
            return;
        }
        if (Game.keyState2[slot] > 0) {
            return;
        }
        if (Game.keyState2[slot] < 0) {
            Game.keyState2[slot] = 0;
        }
        if (Game.keyState2[slot] < 126) {
            Game.keyState2[slot]++;
        }
    }

    /**
     * Negating keeps the held-frame count while marking the slot released for the next snapshot.
     */
    protected final void keyReleased(int keyCode) {
        byte slot = Game.mapKeyCode(keyCode);
        if (Game.keyState2 == null) {
            return;
        }
        if (Game.keyState2[slot] > 0) {
            Game.keyState2[slot] = (byte)(-Game.keyState2[slot]);
        }
    }

    /**
     * Always writes to keyMapA, replacing any existing entry for the code.
     */
    private static void setKeyMapping(boolean bl, int keyCode, int slot) {
        Integer key = new Integer(keyCode);
        Hashtable map = keyMapA;
        Integer existing = (Integer)map.get(key);
        if (existing != null) {
            map.remove(key);
        }
        map.put(key, new Integer(slot));
    }

    /**
     * keyMapA is tried before keyMapB, and unknown codes fall into slot 0. For example, after the
     * constructor, 53 gives 11 and -5 gives 5.
     */
    private static byte mapKeyCode(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMapA == null) {
            return 0;
        }
        Integer slot = (Integer)keyMapA.get(key);
        if (slot != null) {
            return slot.byteValue();
        }
        Integer fallbackSlot = (Integer)keyMapB.get(key);
        if (fallbackSlot != null) {
            return fallbackSlot.byteValue();
        }
        return 0;
    }

    private static void clearKeys() {
        if (Game.keyState != null && Game.keyState2 != null) {
            // Clears both the snapshot and the live counts, so neither current nor pending presses
            // survive.
            for (int i = 0; i < 24; ++i) {
                Game.keyState[i] = 0;
                Game.keyState2[i] = 0;
            }
        }
    }

    private static boolean isKeyHeld(int n) {
        // True for any slot down in this frame's snapshot, however long it has been held.
        if (keyState[n] > 0) {
            return true;
        }
        return false;
    }

    private static int findJustPressed() {
        // Scans from slot 23 down, so the highest-numbered slot wins when several were pressed in
        // the same frame.
        int n = 24;
        while (--n >= 0) {
            if (Game.keyState[n] != 1) continue;
            return n;
        }
        return -1;
    }

    private static int findJustReleased() {
        // Returns the highest-numbered slot with a negative snapshot; it is -1 when nothing was
        // released this frame.
        int n = 24;
        while (--n >= 0) {
            if (Game.keyState[n] >= 0) continue;
            return n;
        }
        return -1;
    }

    private static boolean isKeyPressedOnce(int n) {
        if (Game.keyState[n] == 1) {
            return true;
        }
        return false;
    }

    private static void loadLevel(String string, int n, int n2) {
        Game.loadResource(string);
        Game.getString(0);
        Game.getString(1);
        Game.releaseResources();
    }

    /**
     * Returns a value in [n, n2) when n2 is greater than n, and n2 when they are equal. For
     * example, n=3, n2=7 and a draw of 10 give 3 + 10 % 4 = 5.
     */
    static int randomRange(int n, int n2) {
        if (n2 != n) {
            int n3;
            if ((n3 = random.nextInt()) < 0) {
                n3 = -n3;
            }
            return n + n3 % (n2 - n);
        }
        return n2;
    }

    private static int scaleValue(int n, int n2) {
        // Rounds n*256/n2 to the nearest integer. For n=1 and n2=3: 512/3 is 170, adding 1 gives
        // 171, and shifting right gives 85. n2 must not be zero.
        return (int)(((long)n << 8 << 1) / (long)n2 + 1L) >> 1;
    }

    static final int absValue2(int n) {
        return Math.abs(n);
    }

    private static InputStream openResource(String resourceName) {
        InputStream stream = null;
        // Mode 3 reads from dataBuffer starting at loadedBytes, up to the end of the buffer.
        if (Game.loadMode == 3) {
            stream = new ByteArrayInputStream(Game.dataBuffer, Game.loadedBytes, Game.dataBuffer.length - Game.loadedBytes);
        } else if (Game.loadMode != 2 && Game.loadMode == 1) {
            stream = "".getClass().getResourceAsStream(resourceName);
        }
        return stream;
    }

    private static void readChunkTable() {
        // The last chunk's entry count is bounded by lastIndex, and any other chunk's by the next
        // chunk's first index. For example, chunkOffsets {0,10} with lastIndex 25 and chunkIndex 1
        // gives 15 entries and 16 offsets.
        int count;
        if (Game.chunkIndex == Game.chunkCount - 1) {
            count = Game.lastIndex - Game.chunkOffsets[Game.chunkIndex];
        } else {
            count = Game.chunkOffsets[Game.chunkIndex + 1] - Game.chunkOffsets[Game.chunkIndex];
        }
        Game.offsets = new int[count + 1];
        // offsets are stored little-endian
        for (int i = 0; i < count + 1; ++i) {
            // Each offset is built from four bytes, lowest first.
            Game.offsets[i] = Game.readByte() & 255 | (Game.readByte() & 255) << 8 | ((Game.readByte() & 255) << 16 | (Game.readByte() & 255) << 24);
        }
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            }
            catch (Exception exception) {
            }
            resourceStream = null;
        }
        // Sets streamOffset to zero so the next seek counts from the start of a fresh stream.
        streamOffset = 0;
    }

    private static int seekChunk(int n) {
        int chunk;
        // Finds the last chunk whose first index is not above n; for example, chunkOffsets
        // {0,10,20} with n=14 picks chunk 1.
        for (chunk = Game.chunkCount - 1; chunk >= 0 && Game.chunkOffsets[chunk] > n; --chunk) {
        }
        if (Game.chunkIndex != chunk) {
            Game.chunkIndex = chunk;
            Game.releaseResources();
            // Chunk 0 is reloaded through loadResource with the saved base name. Other chunks open
            // the name with "." and the chunk number appended, and read their own offset table.
            if (Game.chunkIndex == 0) {
                String resource = Game.currentResource;
                Game.currentResource = null;
                Game.loadResource(resource);
            } else {
                resourceStream = Game.openResource(new StringBuffer().append(currentResource).append(".").append(Game.chunkIndex).toString());
                Game.readChunkTable();
            }
        } else if (resourceStream == null) {
            if (Game.chunkIndex == 0) {
                String resource = Game.currentResource;
                Game.currentResource = null;
                Game.loadResource(resource);
            } else {
                resourceStream = Game.openResource(new StringBuffer().append(currentResource).append(".").append(Game.chunkIndex).toString());
            }
        }
        // Turns n into an index within the chunk, then takes the entry's start and length from the
        // offset table.
        int entry = n - Game.chunkOffsets[Game.chunkIndex];
        int start = offsets[entry];
        int length = offsets[entry + 1] - offsets[entry];
        int skip = start;
        // The stream only moves forward. If it is past the start, it is reopened and skipped from
        // 0. For example, with offset 100 and start 40 it skips 40, while with offset 100 and
        // start 150 it skips 50.
        if (streamOffset != skip) {
            if (streamOffset > skip) {
                Game.closeStream();
                if (Game.chunkIndex == 0) {
                    resourceStream = Game.openResource(currentResource);
                } else {
                    resourceStream = Game.openResource(new StringBuffer().append(currentResource).append(".").append(Game.chunkIndex).toString());
                }
            } else {
                skip -= streamOffset;
            }
            Game.skipBytes(skip);
        }
        Game.isCancelled = false;
        // The entry's first byte goes into chunkHeaderByte, and the returned length is one less to
        // match.
        if (length > 0) {
            Game.chunkHeaderByte = Game.readByte() & 255;
            --length;
        }
        return length;
    }

}
