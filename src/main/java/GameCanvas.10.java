/*
 * Runs a fixed-rate game loop on its own thread, turns raw key states into per-frame events, and
 * reads packed resource files and saved records. run() forces a synchronous repaint, applies any
 * pending state switch, sends INIT or PROCESS messages through handleMessage, then sleeps out the
 * rest of the frame. paint() advances the key counters, measures frame time and sends DRAW. Packed
 * resources share one stream, chunkStream, whose position is tracked in streamPos. seekChunk
 * positions that stream on an entry, and readObjectChunk, readChunkBytes or loadChunk then read
 * from it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so every instance shares one loop, one key table and one resource stream.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Receives the outgoing gameState whenever run() switches to nextState.
     */
    private static int menuState;
    public static int gameState;
    // Next state to switch to from loading state
    private static int nextState;
    // Set to switch to nextState on the next loop cycle
    private static boolean loaded;
    /**
     * Set right after a state switch; the same loop pass then sends INIT and resets the frame
     * counters.
     */
    private static boolean loadingDone;
    /**
     * Reset to 0 on INIT and raised once per loop pass.
     */
    public static int frameTick;
    /**
     * Sum of frameMillis since the last INIT.
     */
    private static int elapsedTicks;
    public static int subState;
    /**
     * Counts loop passes while flashing or shaking; at 4 both flags are cleared.
     */
    private static int animTick;
    public static int stateTimer;
    private static boolean stateLocked;
    public static boolean soundOn;
    private static boolean vibrateOn;
    public static int menuCursor;
    public static int lastKey;
    public static boolean hasRequirement;
    public static int[] itemCodes;
    public static int exitCode;
    public static final int[] colorTable;
    public static final int[] offsetTable;
    public static final int[] speedTable;
    public static final int[] scoreTable;
    public static boolean isDemo, needsRestart;
    public static int dialogType;
    public static int dialogId;
    public static int currentSubScreen;
    public static boolean dialogFlag;
    private static byte[][] keyBytes;
    public static Image[] images;
    public static Widget[] widgets;
    public static Actor[] actors;
    public static String currentText;
    private static short[] shortData;
    public static boolean needsRepaint;
    public static Layer[] layers;
    public static int selectedIndex;
    private static boolean flashing;
    public static boolean shaking;
    public static final String[] textLabels;
    public static int[][] levelData;
    public static int[][] mapData;

    private static MIDlet midlet;
    /**
     * Target loop period; run() sleeps whatever part of it the frame's work did not use.
     */
    private static int frameDelayMs = 100;
    /**
     * Time the previous sleep ended, used to measure how long this frame's work took.
     */
    private long lastFrameMillis;

    /** Graphics of the frame being painted */
    public static Graphics screenGraphics = null;
    /** Main Graphics object - always valid in methods called from paint() */
    private static Graphics currentGraphics = null;
    /** Main loop runs while this is non-negative */
    private static int gameStatus;
    /** Flag if the engine pause is set/unset */
    private static boolean isPaused;

    /**
     * Time between the last two paints, clamped to 0..1000; drives shakeTimer and elapsedTicks.
     */
    static int frameMillis;

    /**
     * paintTotalMs and paintCount below accumulate every measured frame time and paint.
     */
    private static long lastPaintTime;
    private static int paintTotalMs;
    private static int paintCount;

    private static long nowMillis;
    /** Redraw request flag, cleared after each paint */
    private static boolean forceRedraw;
    /** false means not in paint - protects against multiple calls */
    private static boolean inPaint;
    /** Key states of the last frame and the current one, one slot per key */
    private static byte[] keyPrev;
    /**
     * Per key: 0 is idle, a positive value counts frames held (capped at 126), a negative value
     * marks a release.
     */
    private static byte[] keyState;

    // Character set of the packed strings
    private static String encoding = "UTF-8";

    // Time during which key input is discarded
    private static int shakeTimer;

    // Integer variable key-value pairs to be used in fetching and setting
    private static Hashtable intOverrides;
    /**
     * Fallback table that getByte reads when intOverrides has no entry for a key.
     */
    private static Hashtable intDefaults;
    private static Random random;

    /**
     * Loop body of the game thread; everything after the loop runs once, as shutdown, whether the
     * loop ended normally or by an exception.
     */
    public final void run() {
        System.out.println("GLLib::run");
        try {
            // Cleared first so the first paint is not skipped by the re-entry guard.
            inPaint = false;
            // Only a negative gameStatus ends the loop; both run() and paint() set -1 on an
            // uncaught exception.
            while (gameStatus >= 0) {
                if (!isPaused) {
                    // serviceRepaints blocks until paint() has run, so the keyPrev snapshot for
                    // this frame exists before PROCESS reads it.
                    repaint();
                    serviceRepaints();

                    // See if we need to handle a loading message
                    if (loaded) {
                        // LOADING_ON is sent while gameState still holds the old state.
                        handleMessage(3 /*LOADING_ON*/);
                        loaded = false;
                        loadingDone = true;

                        // Set proper states
                        menuState = gameState;
                        gameState = nextState;
                        nextState = -1;
                    }

                    // Runs in the same pass as the switch, so the new state gets INIT before its
                    // first PROCESS.
                    if (loadingDone) {
                        loadingDone = false;
                        frameTick = 0;
                        elapsedTicks = 0;
                        handleMessage(0 /*INIT*/);
                    }

                    if (isDemo) {
                        // Only the lowest-numbered released key is seen, so at most one key event
                        // is handled per frame in demo mode.
                        int nEvent = findReleasedKey();
                        if (dialogType == 1) {
                            if (nEvent == 2 || nEvent == 14 || nEvent == 1 || nEvent == 8) {
                                // Flips currentSubScreen between 0 and 1.
                                currentSubScreen = (currentSubScreen + 1) % 2;
                                needsRepaint = true;
                            }
                            if (nEvent == 18 || nEvent == 5 || nEvent == 11) {
                                // For dialog 29 the sound plays only on sub-screen 1; for other
                                // dialogs it plays unless gameState is 4.
                                if (dialogId == 29) {
                                    if (currentSubScreen == 1) {
                                        startSound(1, 4, false);
                                    }
                                } else if (gameState != 4) {
                                    startSound(1, 4, false);
                                }
                            }
                        }
                        // These three codes request a restart with exitCode 3 whatever dialogType
                        // is.
                        if (nEvent == 18 || nEvent == 5 || nEvent == 11) {
                            exitCode = 3;
                            needsRestart = true;
                        }
                        // With dialogFlag set, key 19 also requests the restart but moves to
                        // sub-screen 2.
                        if (dialogType == 1 && dialogFlag && nEvent == 19) {
                            needsRestart = true;
                            exitCode = 3;
                            currentSubScreen = 2;
                        }
                        // updateDemo may clear isDemo; the check below catches that in the same
                        // pass.
                        updateDemo(true);

                        // Demo ended: reset input and run the normal update
                        if (!isDemo) {
                            // Keys are wiped so the key that ended the demo is not handled again
                            // by PROCESS.
                            clearKeys();
                            handleMessage(1 /*PROCESS*/);
                        }
                    } else {
                        handleMessage(1 /*PROCESS*/);
                    } // not demo mode

                    frameTick++;
                    elapsedTicks += frameMillis;

                    // Example: shaking set on one pass is cleared on the fourth following pass.
                    if (flashing || shaking) animTick++;
                    if (animTick >= 4) {
                        animTick = 0;
                        shaking = false;
                        flashing = false;
                    }

                    long t = System.currentTimeMillis();
                    // Keeps t - lastFrameMillis non-negative if the clock steps backward.
                    lastFrameMillis = Math.min(lastFrameMillis, t);
                    try {
                        // Example: with 100 ms target and 30 ms of work it sleeps 70 ms; with 120
                        // ms of work it sleeps the 1 ms minimum.
                        Thread.sleep(Math.max(1, frameDelayMs - (t - lastFrameMillis)));
                    } catch (Exception e) {
                    }
                    lastFrameMillis = System.currentTimeMillis();
                } // paused
            } // Game loop
        } catch (Exception e) {
            System.out.println("!!FATAL ERROR!! in cGame::run()::" + e);
            e.printStackTrace();
            gameStatus = -1;        // ends the loop
        }

        System.out.println("GLLib::Quitting main loop");

        System.out.println("GLLib::deInit");
        // Key arrays and sound data are released before the MIDlet is told to end.
        keyPrev = null;
        keyState = null;
        soundData = null;

        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * Advances key counters, updates timing, then draws through handleMessage(2) and the soft-key
     * painter; returns at once while paused or already painting.
     */
    public final void paint(Graphics g) {
        if (isPaused || inPaint) { return; }
        inPaint = true;

        // Copy current key states and advance press counters
        for (int i = 0; i < 20; i++) {
            // The old state goes to keyPrev before the update. Example: state 1 gives keyPrev 1
            // (isPressed true), becomes 2, and next frame only counts as held.
            if ((keyPrev[i] = keyState[i]) != 0) {
                // A release is visible in keyPrev for exactly one frame, then the slot returns to
                // 0.
                if (keyState[i] < 0) {
                    keyState[i] = 0;
                } else if (keyState[i] < 126) {
                    keyState[i]++;
                    // Keys 18 and up count as released after one frame
                    if (i >= 18) { keyState[i] = (byte) (-keyState[i]); }
                }
            }
        }

        // Discard input while the timer runs
        if (shakeTimer > 0) {
            // Uses the previous frame's frameMillis, because the new value is computed below;
            // clearKeys also wipes this frame's snapshot.
            shakeTimer -= frameMillis;
            clearKeys();
        }

        // Measure frame time, clamped to 0..1000 ms
        if ((frameMillis = (int) ((nowMillis = System.currentTimeMillis()) - lastPaintTime)) < 0) {
            frameMillis = 0;
        }
        if (frameMillis > 1000) {
            frameMillis = 1000;
        }
        lastPaintTime = nowMillis;
        paintTotalMs += frameMillis;

        paintCount++;
        try {
            // Set before any drawing so code reached through handleMessage(2) draws into this
            // frame's Graphics.
            currentGraphics = g;
            screenGraphics = g;

            if (isDemo) {
                handleMessage(2 /*DRAW*/);
                GameScreens.paintPanel();
                // Draw demo soft keys, then restore the saved ones
                int iCurCurs = menuCursor;
                int iCurInsr = lastKey;
                boolean bCurP = hasRequirement;
                if (dialogType == 1) {
                    if (dialogFlag) {
                        // A non-null widgets[17] selects the negative soft-key codes instead of
                        // the positive ones.
                        if (widgets[17] != null) { setSoftKeys(-3, -4, true); }
                        else { setSoftKeys(1, 2, true); }
                    } else {
                        if (widgets[17] != null) { setSoftKeys(-3, -1, true); }
                        else { setSoftKeys(1, -1, true); }
                    }
                } else {
                    if (widgets[17] != null) { setSoftKeys(-3, -1, true); }
                    else { setSoftKeys(1, -1, true); }
                }
                GameScreens.paintSoftKeys();
                setSoftKeys(iCurCurs, iCurInsr, bCurP);
                needsRepaint = false;
            } else {
                handleMessage(2 /*DRAW*/);
                GameScreens.paintSoftKeys();
            }
        } catch (Exception e) {
            System.out.println("!!FATAL ERROR!! in Game_paint()::" + e);
            e.printStackTrace();
            gameStatus = -1;
        }
        // Runs even after an exception, because the catch above does not rethrow, so the guard is
        // always released.
        forceRedraw = false;
        inPaint = false;
    }

    /**
     * Returns min plus the magnitude of nextInt modulo (max - min); example: nextInt -17 with min 0
     * and max 5 gives 17 % 5 = 2. A max equal to min returns max without dividing.
     */
    static int randomInt(int min, int max) {
        if(max != min) {
            int scoop = random.nextInt();
            if(scoop < 0)
                scoop = -scoop;
            return min + (scoop % (max - min));
        } else {
            return max;
        }
    }

    static final int absValue(int value) { return Math.abs(value); }

    // Stores an override value for an integer key
    private static void putInt(boolean init, int key, int value) {
        // Keys are boxed so Hashtable matches them by value.
        Integer cell = new Integer(key);
        Integer write = null;
        if ((write = (Integer) intOverrides.get(cell)) != null) {
            intOverrides.remove(cell);
        }
        intOverrides.put(cell, new Integer(value));
    }

    /**
     * Looks in intOverrides first, then intDefaults, else returns 0; the value is cut to its low 8
     * bits, so 300 reads back as 44.
     */
    private static byte getByte(int key) {
        Integer cell = new Integer(key);
        Integer write = null;
        if ((write = (Integer) intOverrides.get(cell)) != null) {
            return write.byteValue();
        }
        if ((write = (Integer) intDefaults.get(cell)) != null) {
            return write.byteValue();
        }
        return (byte) 0;
    }

    /**
     * The null check covers calls before the key arrays exist and after run() has released them.
     */
    private static void clearKeys() {
        if (keyPrev == null || keyState == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            keyPrev[i] = keyState[i] = 0;
        }
    }

    /**
     * True on every frame a key is down, including its first.
     */
    public static boolean isHeld(int keyCode) {
        if (keyPrev[keyCode] > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the first frame of a press.
     */
    public static boolean isPressed(int keyCode) {
        if (keyPrev[keyCode] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the lowest index pressed this frame, or -1.
     */
    public static int findPressedKey() {
        for (int i = 0; i < 20; i++) {
            if (keyPrev[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest index released this frame, or -1.
     */
    public static int findReleasedKey() {
        for (int i = 0; i < 20; i++) {
            if (keyPrev[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads entries 0 and 1 of the named pack as objects through readObjectChunk, then closes it.
     */
    private static void loadScreen(String name, int offsLevel, int offsScr) {
        openPack(name);
        readObjectChunk(0);
        readObjectChunk(1);
        closePack();
    }

    private static InputStream openResource(String name) {
        // Lookup goes through String's class; under Class.getResourceAsStream rules, a name
        // without a leading slash resolves relative to that class's package.
        return name.getClass().getResourceAsStream(name);
    }

    /**
     * Total entry count across all chunks; the last chunk ends here.
     */
    private static short chunkCount;

    /**
     * Number of chunk files; chunk 0 is the base name and chunk N is name + "." + N.
     */
    private static short chunkTotal;

    /**
     * First entry index held by each chunk, in ascending order.
     */
    private static short[] chunkStarts;

    /**
     * Byte offsets of the current chunk's entries plus one end offset, so entry i spans
     * offsets[i]..offsets[i+1].
     */
    private static int[] chunkOffsets;

    /** First byte of the current entry, read ahead of its data. */
    private static int chunkByte;

    /**
     * Reads chunkSize+1 little-endian ints from the start of a chunk file. Example: starts {0,10},
     * 15 entries, chunk 1 gives 5 entries, 6 offsets and 24 bytes.
     */
    private static void readIndexTable() {
        int chunkSize;
        if (currentChunk == chunkTotal - 1) {
            chunkSize = (int) chunkCount - (int) chunkStarts[currentChunk];
        } else {
            chunkSize = (int) chunkStarts[currentChunk + 1] - (int) chunkStarts[currentChunk];
        }
        chunkOffsets = new int[chunkSize + 1];
        int currentEntry = 0;
        while (currentEntry < chunkSize + 1) {
            chunkOffsets[currentEntry++] = (readByte() & 0xFF) |
                    ((readByte() & 0xFF) << 8) |
                    ((readByte() & 0xFF) << 16) |
                    ((readByte() & 0xFF) << 24);
        }
    }

    private static int seekChunk(int entryNum) {
        // Find the correct chunk (the last one with starting entry <= i).
        int newChunk = chunkTotal - 1;
        // Example: starts {0,10,20} and entry 14: 20 is past 14, 10 is not, so chunk 1 is chosen
        // with relative index 4.
        while (newChunk >= 0 && chunkStarts[newChunk] > entryNum) {
            newChunk--;
        }
        // If we're not already in the right chunk, need to load it now.
        if (currentChunk != newChunk) {
            // Chunk 0 is reopened through openPack; other chunks open their own file and must
            // reread their offset table.
            currentChunk = newChunk;
            closePack();

            if (currentChunk == 0) {
                String file = resourceName;
                resourceName = null;
                openPack(file);
            } else {
                chunkStream = openResource(resourceName + "." + currentChunk);
                readIndexTable();
            }
        } else if (chunkStream == null) {
            if (currentChunk == 0) {
                String file = resourceName;
                resourceName = null;
                openPack(file);
            } else {
                chunkStream = openResource(resourceName + "." + currentChunk);
            }
        }

        // Find the offset and size within chunk
        int relIndex = entryNum - chunkStarts[currentChunk];
        int offset = chunkOffsets[relIndex];
        int size = chunkOffsets[relIndex + 1] - chunkOffsets[relIndex];
        // Streams only move forward. Example: at 100 with target 250 it skips 150; with target 40
        // it reopens and skips 40 from the start.
        if (streamPos != offset) {
            int absToSkip = offset;
            if (streamPos > absToSkip) {
                closePack();
                if (currentChunk == 0) {
                    chunkStream = openResource(resourceName);
                } else {
                    chunkStream = openResource(resourceName + "." + currentChunk);
                }
            } else {
                absToSkip = offset - streamPos;
            }
            skipBytes(absToSkip);
        }
        chunkReady = false;
        // The entry's first byte goes to chunkByte, so callers get the remaining length; an empty
        // entry returns 0 and leaves chunkByte unchanged.
        if (size > 0) {
            chunkByte = readByte() & 0xFF;
            --size;
        }
        return size;
    }

    /**
     * Returns the entry's bytes after the first one.
     */
    static byte[] readChunkBytes(int entryNum) {
        int size = seekChunk(entryNum);
        byte[] data = new byte[size];
        readFully(data, 0, data.length);
        return data;
    }

    static Object readObjectChunk(int entryNum) {
        seekChunk(entryNum);
        // readObject counts its bytes in bytesRead, not streamPos, so the count is reset here and
        // added to streamPos afterward.
        bytesRead = 0;
        Object obj = readObject(chunkStream);
        streamPos += bytesRead;
        return obj;
    }

    /**
     * Reads one self-describing array. Example: header 0x1A has bit 3 set (16-bit length), cType 1
     * and sType 2, so it yields an int[] of sign-extended 16-bit values. On any exception this
     * call returns null; inside a nested array that null becomes the element.
     */
    private static Object readObject(InputStream r1) {
        Object result = null;
        try {
            // Header byte: element width in the high nibble, bit 3 for a 16-bit length,
            // storage type in the low 3 bits
            int code = readUnsignedByte(r1);
            boolean isSmall = ((code & 8) == 0);
            int cType = code >> 4;
            int sType = code & 7;
            int length;
            if (isSmall) {
                length = readUnsignedByte(r1); // 0-255
            } else {
                length = readShortLE(r1); // shorts are little-endian
            }
            if (sType == 0) {
                byte[] array = new byte[length];
                for (int i = 0; i < length; i++) {
                    array[i] = (byte) readUnsignedByte(r1);
                }
                result = array;
            } else if (sType == 1) {
                short[] array = new short[length];
                if (cType == 0) { // 8-bit values
                    for (int i = 0; i < length; i++) {
                        // The byte cast sign-extends, so a stored 0xFF becomes -1.
                        array[i] = (byte) readUnsignedByte(r1);
                    }
                } else { // 16-bit
                    for (int i = 0; i < length; i++) {
                        array[i] = (short) readShortLE(r1);
                    }
                }
                result = array;
            } else if (sType == 2) {
                int[] array = new int[length];
                if (cType == 0) { // 8-bit values
                    for (int i = 0; i < length; i++) {
                        array[i] = (byte) readUnsignedByte(r1);
                    }
                } else if (cType == 1) { // 16-bit values
                    for (int i = 0; i < length; i++) {
                        // shorts are little-endian
                        array[i] = (short) readShortLE(r1);
                    }
                } else { // 32-bit
                    for (int i = 0; i < length; i++) {
                        // ints are little-endian
                        array[i] = readIntLE(r1);
                    }
                }
                result = array;
            } else { // nested arrays, read recursively
                Object[] array;
                // sType & 3 picks byte, short or int; cType 2 gives a two-level array, anything
                // else three levels, and each element has its own header.
                if ((sType & 3) == 0) {
                    if (cType == 2) {
                        array = new byte[length][];
                    } else {
                        array = new byte[length][][];
                    }
                } else if ((sType & 3) == 1) {
                    if (cType == 2) {
                        array = new short[length][];
                    } else {
                        array = new short[length][][];
                    }
                } else {
                    if (cType == 2) {
                        array = new int[length][];
                    } else {
                        array = new int[length][][];
                    }
                }
                for (int i = 0; i < length; i++) {
                    array[i] = readObject(r1);
                }
                result = array;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readUnsignedByte(InputStream i) throws IOException {
        // End of stream returns -1 and is not counted in bytesRead.
        int temp = i.read();
        if (temp >= 0) {
            ++bytesRead;
        }
        return temp;
    }

    private static int readShortLE(InputStream i) throws IOException {
        // Example: bytes 0x34 then 0x12 give 0x1234.
        return (readUnsignedByte(i) & 0xff) |
                ((readUnsignedByte(i) & 0xff) << 8);
    }

    private static int readIntLE(InputStream i) throws IOException {
        return (readUnsignedByte(i) & 0xFF) |
                ((readUnsignedByte(i) & 0xFF) << 8) |
                ((readUnsignedByte(i) & 0xFF) << 16) |
                ((readUnsignedByte(i) & 0xFF) << 24);
    }

    /**
     * Loops until len bytes have arrived from the given stream, then adds the requested len to
     * bytesRead and returns it.
     */
    private static int readStreamFully(InputStream stream, byte[] array, int offset, int len) {
        int totalRead = 0;
        int i = len;
        try {
            while (i > 0) {
                int read = stream.read(array, totalRead, i);
                i -= read;
                totalRead += read;
            }
        } catch (Exception e) {
        }
        bytesRead += len;
        return len;
    }

    /**
     * Bytes consumed through the InputStream-parameter readers; readObjectChunk folds it into
     * streamPos.
     */
    private static int bytesRead;

    private static String[] stringCache;

    /**
     * Index of the chunk whose offset table is loaded and whose file chunkStream reads.
     */
    private static int currentChunk;

    private static int[] stringOffsets;

    private static byte[] stringData;

    private static byte[] skipBuffer;

    /**
     * Bytes consumed from chunkStream, compared with entry offsets to decide whether to skip or
     * reopen.
     */
    private static int streamPos;

    private static int stringCount;

    /**
     * Skips by reading into a 256-byte scratch buffer so streamPos stays in step; example: 600
     * bytes are read as 256, 256 and 88.
     */
    private static void skipBytes(int size) {
        if (size == 0) {
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (size > 256) {
            readFully(skipBuffer, 0, 256);
            size -= 256;
        }

        if (size > 0) {
            readFully(skipBuffer, 0, size);
        }
    }

    private static InputStream chunkStream;

    private static int readByte() {
        int number = 0;
        try {
            // At end of stream this returns -1; on an exception it returns 0.
            number = chunkStream.read();
        } catch (Exception e) {
        }
        // Counted even at end of stream or on failure.
        streamPos++;
        return number;
    }

    private static int readShort() {
        // Two little-endian bytes through readByte, so streamPos advances by 2.
        return (readByte() & 0xFF) |
                ((readByte() & 0xFF) << 8);
    }

    private static boolean chunkReady;

    /**
     * Same as readStreamFully but on chunkStream, advancing streamPos by the requested len.
     */
    private static int readFully(byte[] array, int offset, int len) {
        int totalRead = 0;
        int i = len;
        try {
            while (i > 0) {
                int read = chunkStream.read(array, totalRead, i);
                i -= read;
                totalRead += read;
            }
        } catch (Exception e) {
        }
        streamPos += len;
        return len;
    }

    private static byte[][] soundData;

    /**
     * Layout: a count, then count end offsets (slot 0 stays 0), then the string bytes. Returns
     * bytes consumed; example: 3 strings totalling 20 bytes give 20 + 16 = 36.
     */
    private static int readStringTable(InputStream i) {
        try {
            stringOffsets = new int[(stringCount = readIntLE(i)) + 1];
            for (int j = 1; j < stringCount + 1; j++) {
                stringOffsets[j] = readIntLE(i);
            }

            stringData = new byte[stringOffsets[stringCount]];
            readStreamFully(i, stringData, 0, stringData.length);
        } catch (Exception e) {
        }
        return stringData.length + ((stringCount + 1) << 2);
    }

    private static String resourceName;

    /**
     * The entry's first byte is taken into chunkByte by seekChunk before the string table is read.
     */
    static void loadChunk(String fileName, int entryNum) {
        // Erase all previous chunk data: cached strings, offsets, raw data.
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
        openPack(fileName);
        seekChunk(entryNum);
        readStringTable(chunkStream);
        closePack();
    }

    /**
     * Decodes 1-, 2- and 3-byte sequences; example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
     * Any other lead byte is kept as its low 7 bits.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int len) {
        String ret = "";
        if (bytes != null) {
            for (int i = offset; i < (offset + len); i++) {
                if ((bytes[i] & 0xF0) == 0xE0) { // 1110bbbb 10bbbbcc 10cccccc
                    ret = ret +
                            (char) (((bytes[i] & 0x0F) << 12) |
                                    ((bytes[++i] & 0x3F) << 6) |
                                    ((bytes[++i] & 0x3F)));
                } else if ((bytes[i] & 0xE0) == 0xC0) { // 110bbbbb 10cccccc
                    ret = ret +
                            (char) (((bytes[i] & 0x1F) << 6) |
                                    ((bytes[++i] & 0x3F)));
                } else { // ASCII
                    ret = ret + (char) (bytes[i] & 0x7F);
                }
            }
        }
        return ret;
    }

    /**
     * Returns string strNum from the loaded table; an empty span, a bad index or an unsupported
     * encoding gives null.
     */
    private static String getString(int strNum) {
        String result = null;
        try {
            int strLen = stringOffsets[strNum + 1] - stringOffsets[strNum];
            if (strLen == 0) {
                return null;
            }
            // Encodings other than UTF-8 go through the platform String constructor; UTF-8 uses
            // decodeUtf8.
            if (!encoding.equals("UTF-8")) {
                result = new String(
                        stringData,
                        stringOffsets[strNum],
                        strLen,
                        encoding);
            } else {
                result = decodeUtf8(stringData, stringOffsets[strNum], strLen);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static RecordStore recordStore;

    /**
     * Always leaves recordStore null, even if closing fails.
     */
    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("ERROR! Failed closing RMS: " + e);
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        System.out.println(" Open recordstore : " + name);
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Only record 1 is read. The store is opened with create set, so a missing store is created
     * empty and this returns null.
     */
    private static byte[] readRecord(String fileName) {
        byte[] result = null;
        try {
            openRecordStore(fileName);
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            System.out.println("ERROR! Failed reading from RMS: " + e);
            result = null;
        }
        closeRecordStore();
        return result;
    }

    /**
     * Overwrites record 1 if any record exists; otherwise adds one, which in a new store gets ID 1
     * under RMS rules, so readRecord finds it.
     */
    private static void writeRecord(String fileName, byte[] data) {
        try {
            openRecordStore(fileName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            System.out.println("ERROR! Failed writing into RMS: " + e);
        }
        closeRecordStore();
    }
}
