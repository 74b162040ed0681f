/*
 * A Canvas-based game screen that keeps all of its state in static fields and loads its assets in
 * stages. runLoadStep does one slice of a loading sequence per call: phase picks the sequence and
 * bonusTimer picks the step, until bonusTimer reaches bonusCount2 and canUpdate is set.
 * loadResource opens a resource and reads its chunk header; loadSprite, readByteArray and
 * readObject then read entries by index from that open stream, and releaseResources closes it. A
 * step may open a resource and leave it open for later steps, so steps must run in order. The
 * class also draws the soft-key hints, scrolls a menu list whose disabled entries carry the high
 * bit, and runs a fade level that fires a pending screen change when it finishes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, Runnable {
    // game fields
    public static int animTick;
    /**
     * Blink counter used when animTick is -1, so the soft-key labels can still flash.
     */
    private static int lastHeldKey;
    public static boolean bonusEnabled;
    /**
     * phase selects which loading sequence runLoadStep follows, bonusTimer is the step within it,
     * and bonusCount2 is the step count at which loading ends; selectedIndex, scrollOffset,
     * itemCount and visibleRows describe the menu list window.
     */
    private static int loadPhase, cooldownTicks, phase, nextScreen, bonusTimer,
	bonusCount2, lastTouchX, lastTouchY, selectedIndex,
	scrollOffset, itemCount, visibleRows, actionTimer, fadeDirection;
    /**
     * dirtyFlags collects bit flags; for example, load step 9 of phase 2 sets bits 2 and 3 (0xc)
     * when the board is ready.
     */
    public static int dirtyFlags, hudOffsetY, activeColor, gameMode, difficulty;
    static int debugFlags;
    /**
     * Current fade level, kept between 0 and 300 by updateFade.
     */
    private static long startTime2;
    private static String statusText;
    /**
     * canUpdate turns true once the loading counter has passed its last step, and from then on
     * runLoadStep stops advancing.
     */
    private static boolean canUpdate, hintFlag, busy, needsRedraw,
	needsRedraw2, boardReady, leftKeyBlink, rightKeyBlink, softKeysLocked,
	pendingIntro;
    private static String currentPath;
    /**
     * itemCodes holds the visible menu entries; an entry with bit 31 set is disabled and skipped
     * by moveMenuItem. savedSelection keeps the last selection for each menu id.
     */
    private static int[] savedSelection, itemIds, itemCodes;
    private static int[] bonusTable, itemTypes, ringTypes, stringIdsC;
    private static Image background, backBuffer2;
    protected static Graphics bufferGraphics;
    private static Graphics backGraphics;
    private static String playerName;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Animation[] animations, backTileSets;
    public static Player2[] players;
    private static String[] defaultLabels, helpLines;
    /**
     * One row per difficulty level; the selected row is passed to Player2.createPlayers.
     */
    private static int[][] grid;
    private static String[] achievementNames;
    private static String hintText;
    // drawing / painting
    private static Image bannerImage;
    private static Graphics backGraphics2;
    public static Graphics screenGraphics = null;
    /**
     * The hard-coded hint coordinates in drawHints assume this 320x220 size, for example the right
     * soft key at x 303 to 319 and the bottom row at y 211.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 220;

    private static Game instance;
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * loadMode is set to 1 by loadResource, and releaseResources drops dataBuffer only when it is
     * 3; chunkIndex is reset to 0 whenever a new resource is opened.
     */
    private static int loadMode, elapsed, loadedBytes, dirtyMask, chunkIndex, animFrame3;
    /**
     * Both values come from the header of the current resource: lastIndex is its first unsigned
     * short and chunkCount is its second.
     */
    private static short chunkCount, lastIndex;
    private static short[] chunkOffsets;
    /**
     * Filled once from "/0" by loadChunks and kept for the rest of the run.
     */
    private static byte[][] chunks;
    private static byte[] dataBuffer;
    /**
     * When set, load step 1 of phase 2 creates a full-screen offscreen image and its Graphics.
     */
    private static boolean cacheEnabled = true, hasOverlay;
    private static int[][] configTable;
    
    /**
     * Runs exactly one loading step for the current phase and bonusTimer. Steps that are not
     * listed, such as 5 or 13 in phase 0, do nothing but still count as a step. Any exception is
     * caught and printed, and the counter still advances, so a failed step is skipped rather than
     * retried.
     */
    private static void runLoadStep() {
        try {
            switch (phase) {
            case 0: // '\0'
                switch (bonusTimer) {
                case 0: // '\0'
                    // Strings are loaded before "/8" is opened, because the string table does not
                    // read from the sprite resource.
                    loadStringTable(playerName, 0);
                    loadResource("/8");
                    // Index 0 of "/8" is on the exclusion list in loadSpriteFull, so no palette
                    // images are built here even though the build flag is true.
                    sprites[13] = loadSprite(0, 1, true, true);
                    for (int k = 0; k < 4; k++)
                        helpLines[k] = getString(k + 222);

                    // The stream is closed at once, so the next step opens "/3" afresh.
                    releaseResources();
                    break;

                case 1: // '\001'
                    // This step only opens "/3". The following steps read sprites and a char map
                    // from the stream it leaves open, and step 4 closes it.
                    loadResource("/3");
                    break;

                case 2: // '\002'
                    sprites[2] = loadSpriteSimple(1, 1, false, false, false);
                    sprites[7] = loadSpriteSimple(2, 1, false, false, false);
                    sprites[8] = loadSpriteSimple(3, 1, false, false, false);
                    sprites[9] = loadSpriteSimple(4, 1, false, false, false);
                    sprites[10] = loadSpriteSimple(5, 1, false, false, false);
                    break;

                case 3: // '\003'
                    // One character map is shared by all five font sprites loaded in the previous
                    // step.
                    short charMap[] = (short[])readObject(0);
                    sprites[2].setCharMap(charMap);
                    sprites[7].setCharMap(charMap);
                    sprites[8].setCharMap(charMap);
                    sprites[9].setCharMap(charMap);
                    sprites[10].setCharMap(charMap);
                    break;

                case 4: // '\004'
                    releaseResources();
                    break;

                case 6: // '\006'
                    loadChunks();
                    break;

                case 7: // '\007'
                    loadResource("/4");
                    byte imageData[] = readByteArray(0);
                    // Each image is decoded by the platform from the raw bytes stored at entries 0
                    // and 1 of "/4".
                    images[0] = Image.createImage(imageData, 0, imageData.length);
                    imageData = readByteArray(1);
                    images[1] = Image.createImage(imageData, 0, imageData.length);
                    releaseResources();
                    break;

                case 8: // '\b'
                    loadStringTable(playerName, 0);
                    achievementNames = new String[4];
                    for (int l = 0; l < 4; l++) {
                        // itemTypes, ringTypes and stringIdsC hold string ids; defaultLabels must
                        // have at least six slots.
                        achievementNames[l] = getString(itemTypes[l]);
                        defaultLabels[l] = getString(ringTypes[l]);
                    }

                    defaultLabels[4] = getString(stringIdsC[0]);
                    defaultLabels[5] = getString(stringIdsC[1]);
                    hintText = getString(40);
                    break;

                case 9: // '\t'
                    // "/8" stays open across this step and the next, which reads two more sprites
                    // and then releases the resource.
                    loadResource("/8");
                    sprites[32] = loadSprite(3, 1, true, true);
                    break;

                case 10: // '\n'
                    sprites[34] = loadSprite(1, 1, true, true);
                    animations[34] = new Animation(sprites[34], 0, 0);
                    sprites[42] = loadSpriteSimple(2, 1, false, true, true);
                    animations[42] = new Animation(sprites[42], 0, 0);
                    releaseResources();
                    break;

                case 11: // '\013'
                    // Sprites 40 and 43 are loaded only when absent, so copies that are already
                    // loaded are kept. Every sprite read from "/9" has its build flag forced off
                    // in loadSpriteFull, so these masks build no palette images here.
                    loadResource("/9");
                    if (sprites[40] == null)
                        sprites[40] = loadSpriteSimple(15, 1, false, true, true);
                    sprites[16] = loadSpriteSimple(3, 1, false, true, true);
                    sprites[29] = loadSprite(13, 1, true, true);
                    sprites[49] = loadSpriteSimple(23, 255, false, true, true);
                    animations[29] = new Animation(sprites[29], 0, 0);
                    sprites[31] = loadSpriteSimple(0, 255, false, true, true);
                    sprites[30] = loadSpriteSimple(1, 255, false, true, true);
                    if (sprites[43] == null)
                        sprites[43] = loadSprite(16, 65535, true, true);
                    sprites[46] = loadSpriteSimple(18, 255, false, true, true);
                    releaseResources();
                    break;

                case 12: // '\f'
                    loadChunks();
                    break;

                case 14: // '\016'
                    // Sets up ImageUtil for the 320x220 screen area.
                    ImageUtil.init(GloftBLOK.instance, instance, 320, 220);
                    break;
                }
                break;

            // A shorter reload sequence that rebuilds only the strings, sprite 34 and the "/9"
            // sprites 16, 29 and 40.
            case 1: // '\001'
                switch (bonusTimer) {
                case 8: // '\b'
                    // Image 0 is dropped first so its memory can be reclaimed before the string
                    // table loads.
                    images[0] = null;
                    loadStringTable(playerName, 0);
                    achievementNames = new String[4];
                    for (int i1 = 0; i1 < 4; i1++)
                        achievementNames[i1] = getString(itemTypes[i1]);

                    hintText = getString(40);
                    break;

                case 9: // '\t'
                    loadResource("/8");
                    break;

                case 10: // '\n'
                    sprites[34] = loadSprite(1, 1, true, true);
                    animations[34] = new Animation(sprites[34], 0, 0);
                    releaseResources();
                    break;

                case 11: // '\013'
                    loadResource("/9");
                    if (sprites[40] == null)
                        sprites[40] = loadSpriteSimple(15, 1, false, true, true);
                    sprites[16] = loadSpriteSimple(3, 1, false, true, true);
                    sprites[29] = loadSprite(13, 255, true, true);
                    animations[29] = new Animation(sprites[29], 0, 0);
                    releaseResources();
                    break;
                }
                break;

            case 2: // '\002'
                switch (bonusTimer) {
                case 0: // '\0'
                    sprites[32] = null;
                    sprites[43] = null;
                    try {
                        // Errors from this string table are ignored on purpose, so the load
                        // continues without it.
                        loadStringTable(playerName, 1);
                    } catch (Exception exception) { }
                    break;

                case 1: // '\001'
                    animFrame3 = 0;
                    elapsed = 0;
                    // Only slots 0, 1 and 7 to 11 are allocated and initialized; slots 2 to 6 stay
                    // null.
                    configTable = new int[12][];
                    configTable[0] = new int[5];
                    initConfig(0);
                    configTable[1] = new int[6];
                    initConfig(1);
                    configTable[7] = new int[3];
                    initConfig(7);
                    configTable[8] = new int[6];
                    initConfig(8);
                    configTable[9] = new int[20];
                    initConfig(9);
                    configTable[10] = new int[2];
                    initConfig(10);
                    configTable[11] = new int[3];
                    initConfig(11);
                    if (cacheEnabled) {
                        bannerImage = Image.createImage(screenWidth, screenHeight);
                        backGraphics2 = bannerImage.getGraphics();
                    }
                    dirtyMask = 0;
                    hasOverlay = true;
                    players = Player2.createPlayers(activeColor, gameMode,
                            grid[difficulty]);
                    // The 140x140 back buffer and its Graphics are reused across loads and created
                    // only if absent; phase 3 clears them.
                    if (backBuffer2 == null)
                        backBuffer2 = Image.createImage(140, 140);
                    if (backGraphics == null)
                        backGraphics = backBuffer2.getGraphics();
                    if (gameMode == 1);
                    break;

                case 2: // '\002'
                    // "/9" stays open from here through step 8, which releases it; steps 3 to 7
                    // read from this same stream.
                    loadResource("/9");
                    if (sprites[43] == null)
                        sprites[43] = loadSpriteSimple(16, 65535, false, true, true);
                    sprites[25] = loadSprite(9, 255, true, true);
                    sprites[26] = loadSprite(11, 255, true, true);
                    sprites[27] = loadSpriteSimple(10, 255, false, true, true);
                    sprites[28] = loadSpriteSimple(12, 255, false, true, true);
                    sprites[44] = loadSpriteSimple(17, 1, false, false, true);
                    sprites[48] = loadSpriteSimple(21, 1, false, false, true);
                    break;

                case 3: // '\003'
                    sprites[51] = loadSpriteSimple(25, 1, false, true, true);
                    animations[51] = new Animation(sprites[51], 0, 0);
                    sprites[52] = loadSpriteSimple(22, 1, false, true, true);
                    animations[52] = new Animation(sprites[52], 0, 0);
                    break;

                case 4: // '\004'
                    // In gameMode 1 sprite 22 is loaded and sprite 21 uses the simple loader; in
                    // every other mode only sprite 21 is loaded, with the build flag set.
                    if (gameMode == 1) {
                        sprites[22] = loadSprite(6, 1, true, true);
                        sprites[21] = loadSpriteSimple(5, 1, false, true, true);
                    } else {
                        sprites[21] = loadSprite(5, 1, true, true);
                    }
                    if (gameMode != 1)
                        sprites[36] = loadSprite(27, 1, true, true);
                    else
                        sprites[38] = loadSprite(30, 1, true, true);
                    sprites[50] = loadSpriteSimple(24, 1, false, true, true);
                    break;

                case 5: // '\005'
                    sprites[35] = loadSpriteSimple(14, 255, false, true, true);
                    animations[35] = new Animation(sprites[35], 0, 0);
                    for (int j1 = 0; j1 < 3; j1++)
                        backTileSets[j1] = new Animation(sprites[35], 0, 0);

                    sprites[53] = loadSprite(26, 1, false, true);
                    animations[53] = new Animation(sprites[53], 0, 0);
                    break;

                case 6: // '\006'
                    sprites[47] = loadSpriteSimple(20, 1, false, true, true);
                    animations[47] = new Animation(sprites[47], 0, 0);
                    animations[47].setPosition(110, 60);
                    animations[47].setMap(0, 1);
                    break;

                case 7: // '\007'
                    if (gameMode != 1)
                        sprites[37] = loadSpriteSimple(28, 1, false, false, false);
                    else
                        sprites[37] = loadSpriteSimple(29, 1, false, false, false);
                    if (gameMode == 1) {
                        sprites[24] = loadSprite(8, 65535, true, true);
                        animations[24] = new Animation(sprites[24], 0, 0);
                        sprites[23] = loadSpriteSimple(7, 65535, false, true, true);
                    } else {
                        sprites[23] = loadSprite(7, 65535, true, true);
                    }
                    animations[23] = new Animation(sprites[23], 0, 0);
                    animations[23].setMap(3, 1);
                    break;

                case 8: // '\b'
                    sprites[15] = loadSprite(2, 1, true, true);
                    sprites[18] = loadSprite(4, 65535, true, true);
                    animations[18] = new Animation(sprites[18], 0, 0);
                    sprites[45] = loadSpriteSimple(19, 255, false, false, true);
                    animations[45] = new Animation(sprites[18], 0, 0);
                    releaseResources();
                    break;

                case 9: // '\t'
                    // This is the last step: it leaves loading by switching to state 10 when
                    // bonusEnabled is set, and to state 0 otherwise.
                    if (bonusEnabled) {
                        if (boardReady)
                            dirtyFlags |= 0xc;
                        pendingIntro = false;
                        changeGameState(10);
                        break;
                    }
                    changeGameState(0);
                    break;
                }
                break;

            // Unloads the gameplay assets and then restores the menu sprites 32 and 43.
            case 3: // '\003'
                switch (bonusTimer) {
                case 0: // '\0'
                    needsRedraw = true;
                    break;

                case 1: // '\001'
                    // Frees the sprites for the current gameMode together with the shared gameplay
                    // sprites, animations and the back buffer, so that memory is free before the
                    // menu assets reload.
                    if (gameMode != 1) {
                        sprites[36] = null;
                        sprites[37] = null;
                    } else {
                        sprites[38] = null;
                        sprites[37] = null;
                    }
                    sprites[43] = null;
                    sprites[15] = null;
                    sprites[18] = null;
                    sprites[45] = null;
                    sprites[21] = null;
                    if (sprites[22] != null)
                        sprites[22] = null;
                    sprites[23] = null;
                    animations[23] = null;
                    sprites[24] = null;
                    animations[24] = null;
                    sprites[25] = null;
                    sprites[27] = null;
                    animations[33] = null;
                    sprites[35] = null;
                    animations[35] = null;
                    sprites[39] = null;
                    animations[39] = null;
                    sprites[44] = null;
                    sprites[52] = null;
                    animations[52] = null;
                    sprites[51] = null;
                    animations[51] = null;
                    backBuffer2 = null;
                    backGraphics = null;
                    sprites[50] = null;
                    break;

                case 2: // '\002'
                    Animation.prepare(0);
                    Animation.prepare(1);
                    break;

                case 3: // '\003'
                    // Each resource is opened and released within this single step, unlike the
                    // phases above that spread one open resource over several steps.
                    loadStringTable(playerName, 0);
                    releaseResources();
                    loadResource("/8");
                    sprites[32] = loadSprite(3, 1, true, true);
                    releaseResources();
                    loadResource("/9");
                    if (sprites[43] == null)
                        sprites[43] = loadSprite(16, 65535, true, true);
                    releaseResources();
                    break;
                }
                break;
            }
        } catch (Exception exception1) {
            (new StringBuffer())
                    .append("Exception during loading at step ").append(
                            bonusTimer);
            exception1.printStackTrace();
        }
        // The counter advances after every call, even after an exception. For example, with
        // bonusCount2 = 10, steps 0 to 9 run and canUpdate becomes true on the tenth call.
        if (!canUpdate)
            if (++bonusTimer >= bonusCount2)
                canUpdate = true;
    }

    /**
     * Passes false as the build flag to loadSpriteFull, so no palette images are built; only the
     * buffered and raw-data flags take effect.
     */
    private static Sprite loadSpriteSimple(int index, int mask, boolean flag,
            boolean flag1, boolean flag2) {
        return loadSpriteFull(index, mask, 0, 0, false, flag1, flag2);
    }

    private static Sprite loadSprite(int index, int mask, boolean flag1,
            boolean flag2) {
        return loadSpriteFull(index, mask, 0, 0, flag1, flag2, false);
    }

    /**
     * Reads entry index of the open resource into a new Sprite, then builds palette images when
     * flag allows. flag is forced off for every "/9" entry and for the listed entries of "/8" and
     * "/7".
     */
    private static Sprite loadSpriteFull(int index, int mask, int x, int y,
            boolean flag, boolean flag1, boolean flag2) {
        Sprite s = new Sprite();
        s.load(readByteArray(index), 0);
        if (currentPath.equals("/9"))
            flag = false;
        // The buffered mode is set before images are built, so it is already in effect during that
        // step.
        if (flag2)
            s.setBuffered(true);
        if (currentPath.equals("/9")
                && (index == 10 || index == 12 || index == 7 || index == 3
                        || index == 4 || index == 9 || index == 11
                        || index == 5 || index == 6 || index == 13 || index == 0
                        || index == 2 || index == 1 || index == 16)
                || currentPath.equals("/8") && (index == 0 || index == 3)
                || currentPath.equals("/7") && index == 1)
            flag = false;
        // build images for every palette whose bit is set in the mask
        for (int i = 0; mask >> i != 0 && i < s.frameCount; i++)
            if ((mask >> i & 1) != 0)
                if (flag)
                    s.buildImages(i, 0, -1, -1);
        // Raw data is freed only when images were actually built and flag1 asks for it; otherwise
        // the raw bytes stay in the sprite.
        if (flag && flag1)
            s.freeRawData();
        return s;
    }

    /**
     * The first call reads "/0" as a count followed by length-prefixed byte blocks and caches them
     * in chunks. Every call then sets up 30 sounds from "/6". All exceptions are swallowed, so a
     * failure leaves partial data without any sign.
     */
    private static void loadChunks() {
        try {
            String s = "/0";
            if (chunks == null) {
                // The current resource stream is saved and restored afterwards, so that a resource
                // opened by an earlier load step survives this read.
                InputStream inputstream = resourceStream;
                resourceStream = openResource(s);
                chunks = new byte[readByte()][];
                for (int j = 0; j < chunks.length; j++) {
                    int k = readByte();
                    chunks[j] = new byte[k];
                    readFully(chunks[j], 0, k);
                }

                try {
                    resourceStream.close();
                } catch (Exception exception) {
                }
                resourceStream = inputstream;
            }
            SoundPlayer.allocate(30);
            for (int i = 0; i < 30; i++)
                SoundPlayer.loadSound("/6", i);
        } catch (Exception exception1) {
        }
    }

    /**
     * Opening the path that is already current only updates currentPath and loadMode and keeps the
     * open stream. A new path closes the old stream and reads the header: an unsigned short, a
     * count, and then that many unsigned-short offsets.
     */
    public static void loadResource(String s) {
        currentPath = s;
        String s1 = s;
        loadMode = 1;
        String s2 = null;
        s2 = s1;
        if (currentResource == null || s2 == null
                || s2.compareTo(currentResource) != 0) {
            releaseResources();
            currentResource = s2;
            dataBuffer = null;
            loadedBytes = 0;
            resourceStream = openResource(currentResource);
            lastIndex = (short) readUnsignedShort();
            // Each value is narrowed to short, so values above 32767 are stored as negative
            // numbers.
            chunkOffsets = new short[chunkCount = (short) readUnsignedShort()];
            for (int i = 0; i < chunkCount; i++)
                chunkOffsets[i] = (short) readUnsignedShort();

            chunkIndex = 0;
            readChunkTable();
        }
    }

    /**
     * Closes the current stream. The data buffer is dropped only in loadMode 3, and loadResource
     * sets mode 1, so after a plain load the buffer is kept. System.gc only asks the VM to collect
     * memory.
     */
    public static void releaseResources() {
        closeStream();
        if (loadMode == 3)
            dataBuffer = null;
        System.gc();
    }

    /**
     * Sets the left and right soft-key hint ids used by drawHints; -1 hides a side and hintFlag is
     * stored alongside them.
     */
    private static void setHints(int param0, int param1, boolean param2) {
        lastTouchX = param0;
        lastTouchY = param1;
        hintFlag = param2;
    }

    /**
     * Draws the soft-key hints in the bottom corners. A value of -2 draws a white triangle, -8 to
     * -13 draw icon frames of sprite 29, and any other value is a string id drawn with font sprite
     * 2. Both palettes are reset after each side, so one side's blinking does not carry over to
     * the other.
     */
    private static void drawHints() {
        // Returns early until the font sprites are loaded, since load step 2 of phase 0 creates
        // sprite 8 together with sprites 2 and 9.
        if (sprites == null || sprites[8] == null)
            return;
        // While a key is set to blink, the palette changes every two ticks. For example, animTick
        // 0 and 1 give palette 0, and 2 and 3 give palette 1, which is shown as palette 3 on
        // sprite 2.
        if (!softKeysLocked)
            if (leftKeyBlink) {
                if (animTick != -1) {
                    sprites[9].setPalette(animTick / 2 % 2);
                    sprites[2].setPalette(animTick / 2 % 2 * 3);
                } else if (lastHeldKey != -1) {
                    sprites[9].setPalette(lastHeldKey / 2 % 2);
                    sprites[2].setPalette(lastHeldKey / 2 % 2 * 3);
                }
            } else {
                sprites[9].setPalette(0);
                sprites[2].setPalette(0);
            }
        if (lastTouchX != -1) {
            if (lastTouchX == -2) {
                screenGraphics.setColor(0xffffff);
                fillTriangle(0, 211, 10, 211, 5, 219);
            } else if (lastTouchX == -8)
                sprites[29].paintFrame(screenGraphics, 51, 1, 211, 0);
            else if (lastTouchX == -9)
                sprites[29].paintFrame(screenGraphics, 52, 1, 211, 0);
            else if (lastTouchX == -10)
                sprites[29].paintFrame(screenGraphics, 48, 1, 211, 0);
            else if (lastTouchX == -11)
                sprites[29].paintFrame(screenGraphics, 50, 1, 211, 0);
            else if (lastTouchX == -12)
                sprites[29].paintFrame(screenGraphics, 49, 1, 211, 0);
            else if (lastTouchX == -13)
                sprites[29].paintFrame(screenGraphics, 53, 1, 211, 0);
            else {
                if (sprites[31] != null)
                    sprites[31].paintFrame(screenGraphics, 1, 1, 199, 0);
                if (sprites[2] != null) {
                    sprites[2].drawString(screenGraphics, getString(lastTouchX), 25,
                            215, 33);
                    sprites[2].setPalette(0);
                }
            }
            sprites[9].setPalette(0);
            sprites[2].setPalette(0);
        }
        if (lastTouchY != -1) {
            if (!softKeysLocked)
                if (rightKeyBlink) {
                    if (animTick != -1) {
                        sprites[9].setPalette(animTick / 2 % 2);
                        sprites[2].setPalette(animTick / 2 % 2 * 3);
                    } else if (lastHeldKey != -1) {
                        sprites[9].setPalette(lastHeldKey / 2 % 2);
                        sprites[2].setPalette(lastHeldKey / 2 % 2 * 3);
                    }
                } else {
                    sprites[9].setPalette(0);
                    sprites[2].setPalette(0);
                }
            if (lastTouchY == -2) {
                screenGraphics.setColor(0xffffff);
                fillTriangle(311, 211, 319, 211, 316, 219);
            } else if (lastTouchY == -8)
                sprites[29].paintFrame(screenGraphics, 51, 303, 211, 0);
            else if (lastTouchY == -9)
                sprites[29].paintFrame(screenGraphics, 52, 303, 211, 0);
            else if (lastTouchY == -10)
                sprites[29].paintFrame(screenGraphics, 48, 303, 211, 0);
            else if (lastTouchY == -11)
                sprites[29].paintFrame(screenGraphics, 50, 303, 211, 0);
            else if (lastTouchY == -12)
                sprites[29].paintFrame(screenGraphics, 49, 303, 211, 0);
            else if (lastTouchY == -13)
                sprites[29].paintFrame(screenGraphics, 53, 303, 211, 0);
            else {
                if (sprites[31] != null)
                    sprites[31].paintFrame(screenGraphics, 1, 268, 199, 0);
                if (sprites[2] != null) {
                    sprites[2].drawString(screenGraphics, getString(lastTouchY), 295,
                            215, 33);
                    sprites[2].setPalette(0);
                }
            }
            sprites[9].setPalette(0);
            sprites[2].setPalette(0);
        }
    }

    /**
     * Fills the menu list with the given items and restores its selection
     */
    private static void initMenu(int menuId, int[] items, int mode) {
	// itemCodes must have room for all the items, because they are copied into it and not assigned
	// by reference.
	itemIds = items;
	itemCount = items.length;
	for (int i = 0; i < itemCount; i++) {
	    itemCodes[i] = items[i];
	}
	int rows = 3;
	scrollOffset = 0;
	visibleRows = rows;
	// A negative menuId starts at the first entry. A saved selection greater than itemCount is
	// reset to 0.
	if ((selectedIndex = menuId < 0 ? 0 : savedSelection[menuId]) > itemCount) {
	    selectedIndex = 0;
	}
	// Scrolls so that the selection is on the last visible row. For example, selection 5 with 3
	// rows gives scrollOffset 3, which shows entries 3 to 5.
	if (selectedIndex > visibleRows - 1) {
	    scrollOffset = selectedIndex - (visibleRows - 1);
	}
    }

    /**
     * Removes the item with the given id from the menu list
     */
    private static void addMenuItem(int idx, boolean checked) {
	boolean flag1 = false;
	// Once the matching entry is found, each later slot takes its neighbour's value, shifting the
	// list left by one. For example, removing 20 from [10,20,30,40] leaves [10,30,40] with
	// itemCount 3.
	for (int i = 0; i < itemCount; i++) {
	    if (itemCodes[i] == idx) {
		itemCodes[i] |= 0x80000000;
		flag1 = true;
	    }
	    if (flag1) {
		itemCodes[i] = itemCodes[i + 1];
	    }
	}
	if (flag1) {
	    itemCount--;
		   
	    if (selectedIndex > itemCount) {
		selectedIndex = 0;
	    }
	    if (selectedIndex > visibleRows - 1) {
		scrollOffset = selectedIndex - (visibleRows - 1);
	    }
	}
    }

    /**
     * Replaces the menu entry 85 with another item
     */
    private static void replaceMenuItem(int oldIdx, int newIdx) {
	// Only the first entry equal to 85 is replaced; if no entry is 85 the list is unchanged.
	for (int i = 0; i < itemCount; i++) {
	    if (itemCodes[i] == 85) {
		itemCodes[i] = newIdx;
		return;
	    }
	}

    }

    /**
     * Moves the menu selection up or down on key input, skipping disabled items
     */
    private static void moveMenuItem() {
	int keyCode = -1;
	needsRedraw2 = true;

	// Key codes 1 or 8 move the selection up, and 2 or 14 move it down. Any other key only sets
	// the redraw flag.
	if ((keyCode = findJustPressed()) == 1 || keyCode == 8) {
	    playSound(1, 11, false);
	    if (selectedIndex == -1) {
		selectedIndex = 0;
	    } else {
		// Keeps stepping past disabled entries, so at least one entry must be enabled.
		do {
		    if (--selectedIndex < scrollOffset) {
			scrollOffset--;
		    }
		    if (selectedIndex < 0) {
			selectedIndex = itemCount - 1;
			// Wrapping from the top shows the last page; for example, itemCount 5 with 3 rows
			// gives scrollOffset 2.
			scrollOffset = itemCount - visibleRows < 0 ? 0 : itemCount - visibleRows;
		    }
		} while ((itemCodes[selectedIndex] & 0x80000000) == 0x80000000);
	    }
	    needsRedraw2 = true;
	}

	if (keyCode == 2 || keyCode == 14) {
	    playSound(1, 11, false);
	    if (selectedIndex == -1) {
		selectedIndex = 0;
	    } else {
		do {
		    if (++selectedIndex > scrollOffset + visibleRows - 1) {
			scrollOffset++;
		    }
		    // Wrapping from the bottom returns to the first entry with the window at the top.
		    if (selectedIndex == itemCount) {
			selectedIndex = 0;
			scrollOffset = 0;
		    }
		} while ((itemCodes[selectedIndex] & 0x80000000) == 0x80000000);
	    }
	    needsRedraw2 = true;
	}

    }

    /**
     * Update a fadeout/fadein
     */
    private static boolean updateFade(boolean flag) {
	// Moves the fade level by debugFlags per call, between 0 and 300. A pending actionTimer starts
	// a fade-out when no fade is running. The method returns true only on the call that completes
	// a fade.
	if (actionTimer != 0 && fadeDirection == 0) {
	    fadeDirection = -1;
	}
	if (fadeDirection > 0) {
	    startTime2 += debugFlags;
	    needsRedraw2 = true;
	    // A fade-in ends when the level passes 300 and is clamped to 300.
	    if (startTime2 > 300L) {
		startTime2 = 300L;
		fadeDirection = 0;
		return true;
	    }
	} else if (fadeDirection < 0) {
	    startTime2 -= debugFlags;
	    needsRedraw2 = true;
	    // When the fade-out reaches 0 the pending action runs. For example, with debugFlags 50 a
	    // fade from 300 takes six calls. Action 4 goes to nextScreen and action 1 goes to state 5,
	    // while actions 2 and 3 set or clear busy and start a fade back in.
	    if (startTime2 <= 0L) {
		startTime2 = 0L;
		fadeDirection = 0;
		if (actionTimer == 4) {
		    setPendingState(nextScreen);
		} else if (actionTimer == 1) {
		    setPendingState(5);
		} else if (actionTimer == 2) {
		    busy = true;
		    fadeDirection = 1;
		} else if (actionTimer == 3) {
		    busy = false;
		    fadeDirection = 1;
		}
		// The action is cleared so it runs only once per fade.
		actionTimer = 0;
		return true;
	    }
	}
	return false;
    }
}
