/*
 * Implements a Canvas-based game that keeps its runtime state in static fields and supplies the
 * low-level services around that state: reading binary resource packs, formatting text, saving to
 * the record store, and drawing onto the current Graphics. Resource reads all go through the
 * shared resourceStream, and streamOffset tracks how far into it the code has read. Callers open a
 * pack with loadResource, position it with seekChunk, read a byte block, a typed array tree or a
 * string table, and then call releaseResources. Drawing helpers target screenGraphics, which falls
 * back to the back-buffer Graphics; RGB sprite blits into that back buffer are trimmed to the
 * 320x220 screen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements GameHooks, Runnable {
    private static int phase;
    private static int loadPhase;
    private static String currentText;
    private int lastKey;
    private static int[] intData;
    public static int hudOffsetY;
    protected static Graphics backBuffer;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Animation[] animations;
    private static Animation[] backTileSets;
    private static long startTime2;
    private static short[] nums_w;
    public static Player2[] players;
    private static String[] menuStrings;
    private static int[][] grid;
    public static int[] m_plW;
    private static byte[] data_storyComplete;
    public static Graphics screenGraphics = null;
    private static Graphics backGfx = null;
    private static int screenWidth = 320;
    private static int screenHeight = 220;
    private static InputStream resourceStream;
    private static int loadMode;
    /**
     * Running count of bytes consumed from resourceStream; every reader here advances it,
     * including failed or short reads, so it tracks the requested position rather than the bytes
     * actually delivered.
     */
    private static int streamOffset;
    /**
     * Scratch buffer of 256 bytes, created on first use, that skipBytes reads into and discards
     * when the stream is not skipped directly.
     */
    private static byte[] payloadBytes;
    /**
     * Bytes consumed by the counting readers during one readValue or readStringTable call;
     * readObject folds it into streamOffset afterwards.
     */
    private static int loadingIndex = 0;
    private static int loadingStep;
    private static String encodingName = "UTF-8";
    private static byte[] decodedBytes;
    /**
     * Start offsets of each string in decodedBytes: entry 0 is always 0 and entry i+1 is where
     * string i ends.
     */
    private static int[] decodeTable;
    /**
     * Decoded cache of the current string table; while it is null, getString decodes straight from
     * decodedBytes.
     */
    private static String[] labelStrings;
    private static RecordStore recordStore;
    private static int fillValue;
    /**
     * 256 copies of one ARGB value, used by fillPatternRect as a solid 16x16 (or smaller) RGB
     * source.
     */
    private static int[] fillPattern;
    private static int[][] configTable;

	/**
	 * Passes the argument to seekChunk, uses its return value as the block length, and reads
	 * exactly that many bytes from the current position.
	 */
	static byte[] readByteArray(int size) {
		int chunkSize = seekChunk(size);
		byte[] buffer = new byte[chunkSize];
		int remaining = buffer.length;
		readFully(buffer, 0, remaining);
		return buffer;
	}

    /**
     * In loadMode 3 the stream is skipped directly and streamOffset is advanced by the full count
     * up front; in every other mode the bytes are read and thrown away, 256 at a time, so that
     * readFully keeps streamOffset in step. For example, 600 bytes become two 256-byte reads and
     * one 88-byte read.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (loadMode == 3) {
            streamOffset += count;
            try {
                // skip may move fewer bytes than asked, so the loop repeats until the whole count
                // is gone; any exception ends the skip silently.
                while (count > 0) {
                    long result = resourceStream.skip(count);
                    count = (int)((long)count - result);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (payloadBytes == null) {
            payloadBytes = new byte[256];
        }
        while (count > 256) {
            readFully(payloadBytes, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(payloadBytes, 0, count);
            return;
        }
    }

    /**
     * Returns the raw result of InputStream.read, so -1 at end of stream and 0 if an exception is
     * swallowed; the offset advances in both cases.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        streamOffset++;
        return value;
    }

    /**
     * Little-endian: the first byte is the low one, so the bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        int low = readByte() & 0xFF;
        return low | ((readByte() & 0xFF) << 8);
    }

    /**
     * Loops because a single read may return fewer bytes than requested; it always reports and
     * counts the full requested length, whatever was actually read.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        streamOffset += length;
        return length;
    }

    /**
     * Positions the stream at the given chunk, then decodes one typed array tree there;
     * loadingIndex is reset first so that only this value's bytes are added to streamOffset.
     */
    private static Object readObject(int index) {
        seekChunk(index);
        loadingIndex = 0;
        Object result = readValue(resourceStream);
        streamOffset += loadingIndex;
        return result;
    }

    /**
     * A null argument restores the back-buffer Graphics, so callers can temporarily redirect the
     * shared drawing helpers and then switch back.
     */
    private static void setGraphics(Graphics graphics) {
        if (graphics == null) {
            screenGraphics = backGfx;
            return;
        }
        screenGraphics = graphics;
        return;
    }

    static final void setColor(int color) {
        screenGraphics.setColor(color);
    }

    static final void setClip(int x, int y, int width, int height) {
        setClipRect(screenGraphics, x, y, width, height);
    }

    static final int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        return;
    }

    static final boolean isNotNull(Graphics graphics) {
        if (graphics != null) {
            return true;
        }
        return false;
    }

    private static void drawHLine(int x1, int y, int x2, int x3) {
        screenGraphics.drawLine(32, y, x2, x3);
        return;
    }

    private static void fillRectCurrent(int x, int y, int width, int height) {
        fillRect(screenGraphics, x, y, width, height);
        return;
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
        return;
    }

    static final void drawRectCurrent(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
        return;
    }

    private static void fillBottomTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, 211, x2, 211, x3, 219);
        return;
    }

    static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha) {
        Image ret = Image.createRGBImage(rgbData, width, height, processAlpha);
        return ret;
    }

    static final void drawSprite(Graphics graphics, int[] data, int offset, int spriteWidth, int x, int y, int w, int h, boolean pma) {
        drawSpriteTransformed(graphics, data, offset, spriteWidth, x, y, w, h, pma, true, 0);
    }

    /**
     * Copies a rectangle out of an ARGB array with drawRGB; offset is a linear index whose column
     * and row come from spriteWidth. When bit 4 of transform is set, width and height swap and the
     * transformed pixels are treated as a tightly packed array of the new width. The Graphics
     * translation is removed so that the positions compared with the screen are absolute; on the
     * path that reaches drawRGB it is put back afterwards.
     */
    static final void drawSpriteTransformed(Graphics graphics, int[] sprite, int offset, int spriteWidth, int x, int y, int w, int h, boolean pma, boolean useClip, int transform) {
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int tmp = w;
                w = h;
                h = tmp;
                spriteWidth = w;
            }
            sprite = Sprite.transform(sprite, w, h, transform);
        }
        int srcX = offset % spriteWidth;
        int srcY = offset / spriteWidth;
        int screenW = screenWidth;
        int screenH = screenHeight;
        int srcWidth = w;
        int srcHeight = h;
        Graphics g = graphics;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int xPos = x + translateX;
        int yPos = y + translateY;
        int srcIndex = srcX + srcY * spriteWidth;
        // only drawing into the back buffer is clipped to the screen here
        if (g == backGfx) {
            // A sprite lying wholly off screen is skipped before drawRGB is called.
            if (xPos >= screenW || xPos + srcWidth <= 0 || yPos >= screenH || yPos + srcHeight <= 0) {
                return;
            }
            // Trims the left edge by moving the source start right: xPos -5 with width 20 becomes
            // xPos 0, width 15, and the source index advances by 5.
            if (xPos <= 0) {
                srcIndex -= xPos;
                srcWidth += xPos;
                xPos = 0;
            }
            if (xPos + srcWidth >= screenW) {
                srcWidth = screenW - xPos;
            }
            if (yPos + srcHeight >= screenH) {
                srcHeight = screenH - yPos;
            }
            // Trims the top edge the same way, but in whole source rows, so the index moves by
            // -yPos times spriteWidth.
            if (yPos <= 0) {
                srcIndex -= yPos * spriteWidth;
                srcHeight += yPos;
                yPos = 0;
            }
        }
        g.drawRGB(sprite, srcIndex, spriteWidth, xPos, yPos, srcWidth, srcHeight, pma);
        g.translate(translateX, translateY);
    }

    public static final void getImageRGB(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
        image.getRGB(rgbData, offset, scanlength, x, y, w, h);
    }

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit count, low bits the array type.
    private static Object readValue(InputStream stream) {
        Object ret = null;
        try {
            int header = readCountedByte(stream);
            int byteType = header >> 4;
            int typeId = header & 7;
            int count;
            if((header & 8) != 0) {
                count = readShortLE(stream);
            } else {
                count = readCountedByte(stream);
            }
            switch(typeId) {
                case 0:
                    byte[] bytes = new byte[count];
                    for(int i = 0; i < count; i++) {
                        bytes[i] = (byte)readCountedByte(stream);
                    }
                    ret = bytes;
                    break;
                case 1:
                    short[] shorts = new short[count];
                    if(byteType == 0) {
                        for(int i = 0; i < count; i++) {
                            shorts[i] = (byte)readCountedByte(stream);
                        }
                    } else {
                        for(int i = 0; i < count; i++) {
                            shorts[i] = (short)readShortLE(stream);
                        }
                    }
                    ret = shorts;
                    break;
                case 2:
                    int[] ints = new int[count];
                    if(byteType == 0) {
                        for(int i = 0; i < count; i++) {
                            ints[i] = (byte)readCountedByte(stream);
                        }
                    } else if(byteType == 1) {
                        for(int i = 0; i < count; i++) {
                            ints[i] = (short)readShortLE(stream);
                        }
                    } else {
                        for(int i = 0; i < count; i++) {
                            ints[i] = readIntLE(stream);
                        }
                    }
                    ret = ints;
                    break;
                default:
                    Object[] arr;
                    int dim = typeId & 3;
                    switch(dim) {
                        case 0:
                            // Width 2 here selects one level of nesting (for example byte[][]);
                            // any other width gives two levels, so each nested readValue call must
                            // produce an array of the matching depth or the store into arr fails
                            // and the whole value becomes null.
                            if(byteType == 2) {
                                arr = new byte[count][];
                                break;
                            }
                            arr = new byte[count][][];
                            break;
                        case 1:
                            if(byteType == 2) {
                                arr = new short[count][];
                            } else {
                                arr = new short[count][][];
                            }
                            break;
                        default:
                            if(byteType == 2) {
                                arr = new int[count][];
                            } else {
                                arr = new int[count][][];
                            }
                            break;
                    }
                    for(int i = 0; i < count; i++) {
                        arr[i] = readValue(stream);
                    }
                    ret = arr;
                    break;
            }
        } catch(Exception ignored) {
        }
        return ret;
    }

    /**
     * Counts only bytes actually delivered, so end of stream (-1) does not advance loadingIndex.
     */
    private static int readCountedByte(InputStream stream) throws IOException {
        int b = stream.read();
        if(b >= 0) {
            loadingIndex++;
        }
        return b;
    }

    private static int readShortLE(InputStream stream) throws IOException {
        int b1 = readCountedByte(stream) & 0xFF;
        int b2 = readCountedByte(stream) & 0xFF;
        return b1 | b2 << 8;
    }

    /**
     * Assembles four bytes least-significant first; the bytes 0x78 0x56 0x34 0x12 give 0x12345678.
     */
    private static int readIntLE(InputStream stream) throws IOException {
        int b1 = readCountedByte(stream) & 0xFF;
        int b2 = readCountedByte(stream) & 0xFF;
        int b3 = readCountedByte(stream) & 0xFF;
        int b4 = readCountedByte(stream) & 0xFF;
        return b1 | b2 << 8 | b3 << 16 | b4 << 24;
    }

    /**
     * Same loop as readFully, but it reads from the given stream and charges the full length to
     * loadingIndex instead of streamOffset.
     */
    private static int readFullyFrom(InputStream stream, byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        loadingIndex += length;
        return length;
    }

    /**
     * Layout: an int N, then N end offsets, then decodeTable[N] bytes of encoded text. The return
     * value is the byte size of that block: (N+1)*4 for the count and offsets, plus the text
     * length. For example, N=3 with 40 text bytes gives 16+40 = 56.
     */
    private static int readStringTable(InputStream stream) {
        try {
            loadingStep = readIntLE(stream);
            decodeTable = new int[loadingStep + 1];
            for(int i = 1; i < loadingStep + 1; i++) {
                decodeTable[i] = readIntLE(stream);
            }
            decodedBytes = new byte[decodeTable[loadingStep]];
            readFullyFrom(stream, decodedBytes, 0, decodedBytes.length);
        } catch(Exception ignored) {
        }
        return (loadingStep + 1 << 2) + decodedBytes.length;
    }

    /**
     * Discards any previous table, reads chunk id of the pack, and decodes every string into
     * labelStrings. labelStrings is assigned only after the loop, because getString returns cached
     * entries whenever labelStrings is non-null and would otherwise never decode the new data. The
     * raw offsets and bytes are dropped afterwards, so later lookups depend entirely on the cache.
     */
    private static void loadStringTable(String packPath, int id) {
        if(labelStrings != null) {
            for(int i = 0; i < loadingStep; i++) {
                labelStrings[i] = null;
            }
            labelStrings = null;
        }
        decodeTable = null;
        decodedBytes = null;
        loadingStep = 0;
        loadResource(packPath);
        seekChunk(id);
        readStringTable(resourceStream);
        releaseResources();
        String[] arr = new String[loadingStep];
        for(int i = 0; i < loadingStep; i++) {
            arr[i] = getString(i);
        }
        labelStrings = arr;
        decodeTable = null;
        decodedBytes = null;
        System.gc();
        return;
    }

    /**
     * A string spans decodeTable[index] up to decodeTable[index+1] in decodedBytes and is decoded
     * with encodingName; an empty span, a bad index or an unsupported encoding yields null.
     */
    private static String getString(int index) {
        if(labelStrings != null) {
            return labelStrings[index];
        }
        try {
            int len = decodeTable[index + 1] - decodeTable[index];
            if(len == 0) {
                return null;
            }
            return new String(decodedBytes, decodeTable[index], len, encodingName);
        } catch(Exception ignored) {
            return null;
        }
    }

    /**
     * Groups digits in threes with a separator chosen by type; some types add no separator below
     * 10000, and unknown types or values under 1000 get plain digits. The group loop builds the
     * text from right to left: 1234567 with type 0 gives "567", then ",567", then "234,567", and
     * when the last remaining group (1) is prefixed it gives "1,234,567".
     */
    private static String formatNumber(int number, int type) {
        if(number < 1000) {
            return new StringBuffer().append("").append(number).toString();
        }
        String opt = "";
        switch(type) {
            case 0:
            case 7:
            case 8:
            case 9:
                opt = ",";
                break;
            case 1:
            case 5:
                opt = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                opt = " ";
                if(number < 10000) {
                    opt = "";
                }
                break;
            case 3:
            case 12:
            case 13:
                opt = " ";
                break;
            case 11:
            case 14:
                opt = ".";
                if(number < 10000) {
                    opt = "";
                }
                break;
            default:
                return new StringBuffer().append("").append(number).toString();
        }
        String out = "";
        int r = number % 1000;
        if(r < 0) {
            r = -r;
        }
        int q = number / 1000;
        while(true) {
            while((r == 0) && (q == 0)) {
                return out;
            }
            // Inner groups are zero-padded to three digits, so for 1000005 the lowest group 5
            // becomes "005".
            if(r < 10) {
                out = new StringBuffer().append("00").append(r < 0 ? -r : r).append(out).toString();
            } else if(r < 100) {
                out = new StringBuffer().append("0").append(r < 0 ? -r : r).append(out).toString();
            } else {
                out = new StringBuffer().append(r < 0 ? -r : r).append(out).toString();
            }
            r = q % 1000;
            q /= 1000;
            if(q != 0) {
                out = new StringBuffer().append(opt).append(out).toString();
            } else if(r != 0) {
                out = new StringBuffer().append(r).append(opt).append(out).toString();
                r = 0;
            }

        }
    }

    /**
     * Replaces each %s followed by one digit with params of that digit; any other % sequence is
     * copied unchanged. For example, "Score %s0 of %s1" with {"5","9"} gives "Score 5 of 9".
     * params must have an entry for every digit that is used. Text with no % at all is returned as
     * the same object.
     */
    private static String formatMessage(String src, String[] params) {
        int prev = 0;
        String out = "";
        int pos = 0;
        if((pos = src.indexOf('%')) < 0) {
            return src;
        }
        do {
            // When no further % is found, or it is the final character, the rest of the text from
            // prev is appended and the loop ends.
            if((pos = src.indexOf('%', pos)) < 0 || pos == src.length() - 1) {
                out = new StringBuffer().append(out).append(src.substring(prev)).toString();
                pos = -1;
            } else {
                char c = src.charAt(pos + 1);
                if(c != 's') {
                    pos++;
                } else {
                    int index = -1;
                    if(pos + 2 < src.length()) {
                        index = src.charAt(pos + 2) - '0';
                    }
                    if(index >= 0 && index <= 9) {
                        out = new StringBuffer().append(out).append(src.substring(prev, pos)).toString();
                        out = new StringBuffer().append(out).append(params[index]).toString();
                        // Jumps past the three-character marker; prev marks where literal text
                        // resumes.
                        pos += 3;
                        prev = pos;
                    } else {
                        pos++;
                    }
                }
            }
        } while(pos >= 0);
        return out;
    }

    private static void closeStore() {
        if(recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch(RecordStoreException ignored) {
        }
        recordStore = null;
    }

    /**
     * Creates the store if it does not exist, so reading a store that has never been written
     * yields an empty store rather than an exception.
     */
    private static void openStore(String storeName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(storeName, true);
        return;
    }

    /**
     * The store holds a single record with id 1; null is returned when the store is empty or
     * access fails, and the store is closed on every path.
     */
    private static byte[] readRecord(String storeName) {
        byte[] data = null;
        try {
            openStore(storeName);
            if(recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch(RecordStoreException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("ERROR! Failed reading from RMS: ").append(e);
            data = null;
        }
        closeStore();
        return data;
    }

    /**
     * Overwrites record 1 when the store already has records, otherwise adds it as the first one;
     * failures are ignored and the store is always closed.
     */
    private static void writeRecord(String storeName, byte[] data) {
        byte[] md = data;
        int recordLen = md.length;
        int offset = 0;
	    String s = storeName;
        byte[] rawData = md;
        try {
            openStore(s);
            if(recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, rawData, offset, recordLen);
            } else {
                recordStore.addRecord(rawData, offset, recordLen);
            }
        } catch(RecordStoreException ignored) {
        }
        closeStore();
        return;
    }

    /**
     * Rebuilds the pattern only when the value changes or the array has not been allocated yet;
     * fillPatternRect relies on this having been called at least once.
     */
    public static void setFillValue(int value) {
        if(value == fillValue && fillPattern != null) {
            return;
        }
        fillValue = value;
        if(fillPattern == null) {
            fillPattern = new int[256];
        }
        int i = 256;
        while(true) {
            if(i <= 0) {break;}
            i--;
            fillPattern[i] = value;
        }
    }

    /**
     * Intersects the rectangle with the current clip, sets the clip to that intersection, and
     * restores the original clip afterwards. An area smaller than 256 pixels fits inside the
     * pattern array and is drawn in one call with stride w; for example, 10x20 is 200 pixels and
     * takes one call, while 40x20 takes 3x2 = 6 tiles whose overhang the temporary clip cuts off.
     */
    public static void fillPatternRect(Graphics graphics, int x, int y, int width, int height) {
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        int sx = x > cx ? x : cx;
        int sy = y > cy ? y : cy;
        int ex = x + width;
        if(ex >= (cx + cw)) {
            ex = cx + cw;
        }
        int ey = y + height;
        if(ey >= (cy + ch)) {
            ey = cy + ch;
        }
        int w = ex - sx;
        int h = ey - sy;
        // An empty or fully clipped rectangle returns before the clip is changed.
        if(w <= 0 || h <= 0) {
            return;
        }
        setClipRect(graphics, sx, sy, w, h);
        if(w * h < 256) {
            drawSprite(graphics, fillPattern, 0, w, sx, sy, w, h, true);
        } else {
            // cover larger areas with 16x16 tiles of the 256-entry pattern
            int endx = sx + w;
            int endy = sy + h;
            int tx = sx;
            while(tx < endx) {
                int ty = sy;
                while(ty < endy) {
                    drawSprite(graphics, fillPattern, 0, 16, tx, ty, 16, 16, true);
                    ty += 16;
                }
                tx += 16;
            }
        }
        setClipRect(graphics, cx, cy, cw, ch);
        return;
    }

    /**
     * Splits col into its top-byte alpha and its 24-bit RGB, so 0x80FF0000 gives alpha 128 and
     * colour 0xFF0000, and passes the same alpha for both ends of each of the four edges.
     */
    static void drawFrame(Graphics graphics, int x, int y, int w, int h, int col) {
	    int alpha = col >>> 24;
        int color = col & 16777215;
        drawGradientLine(graphics, x + 1, y, x + w, y, color, alpha, alpha);
        drawGradientLine(graphics, x, y, x, y + h, color, alpha, alpha);
        drawGradientLine(graphics, x + w, y + h, x + w, y, color, alpha, alpha);
        drawGradientLine(graphics, x + w + 1, y + h, x, y + h, color, alpha, alpha);
    }

    // Adds the channels of pixels into maskData, saturating each channel.
    private static final void blendAdd(int[] pixels, int startX, int xStep, int stride, int[] maskData, int startY, int yStep, int endY, int maskWidth, int maskStride) {
        int out = 0;
        for(int y = startY; y != endY; y += yStep) {
            int tx = startX + xStep;
            for(int x = maskWidth; x >= 0; x--) {
                int src = pixels[tx];
                int dest = maskData[out];
                int r1 = (src & 16711680) + (dest & 16711680);
                if(r1 > 16711680) {
                    r1 = 16711680;
                }

                int g1 = (src & 65280) + (dest & 65280);
                if(g1 > 65280) {
                    g1 = 65280;
                }

                int b1 = (src & 255) + (dest & 255);
                if(b1 > 255) {
                    b1 = 255;
                }

                maskData[out] = 0xff000000 | r1 | g1 | b1;
                tx += maskStride;
                out++;
            }
            startX += stride;
        }
    }

    // Brightens maskData by the channels of pixels: d + (s * d >> 6), saturating each channel.
    private static final void blendMultiply(int[] pixels, int startX, int xStep, int stride, int[] maskData, int startY, int yStep, int endY, int maskWidth, int maskStride) {
        int out = 0;
        for(int y = startY; y != endY; y += yStep) {
            int tx = startX + xStep;
            for(int x = maskWidth; x >= 0; x--) {
                int src1 = pixels[tx];
                int src2 = maskData[out];
                int r = src1 >> 16 & 255;
                int g = src1 >> 8 & 255;
                int b = src1 & 255;
                int r2 = src2 >> 16 & 255;
                int g2 = src2 >> 8 & 255;
                int b2 = src2 & 255;
                int r3 = r * r2 >> 6;
                r3 += r2;
                if(r3 > 255) {
                    r3 = 255;
                }

                int g3 = g * g2 >> 6;
                g3 += g2;
                if(g3 > 255) {
                    g3 = 255;
                }

                int b3 = b * b2 >> 6;
                b3 += b2;
                if(b3 > 255) {
                    b3 = 255;
                }

                maskData[out] = 0xff000000 | r3 << 16 | g3 << 8 | b3;
                tx += maskStride;
                out++;
            }
            startX += stride;
        }
    }

    /**
     * Keeps the alpha and red bytes and copies red into green and blue, giving a grey of the red
     * level: 0xFF804020 becomes 0xFF808080.
     */
    static final int copyRedToGreenBlue(int value) {
        int r = value >> 16 & 255;
        r &= 255;
        return value & -65536 | r << 8 | r;
    }

    private static final void drawSpriteSimple(Graphics graphics, int[] data, int offset, int spriteWidth, int x, int y, int w, int h, boolean pma) {
        drawSprite(graphics, data, 0, spriteWidth, x, y, w, h, pma);
    }

    /**
     * Writes fixed default values into the row of configTable chosen by section; rows not listed
     * are left untouched. The row must already exist and be long enough, since row 9 is filled up
     * to index 14.
     */
    private static void initConfig(int section) {
        switch(section) {
            case 0:
                configTable[0][4] = 250;
                break;
            case 1:
                configTable[1][3] = 250;
                break;
            case 7:
                configTable[7][1] = -1;
                configTable[7][0] = -1;
                configTable[7][2] = 0;
                break;
            case 8:
                configTable[8][1] = 0;
                configTable[8][2] = 40;
                configTable[8][3] = 16777215;
                configTable[8][4] = 0;
                configTable[8][5] = 8;
                configTable[8][0] = -1;
                break;
            case 9:
                configTable[9][0] = 172;
                configTable[9][1] = 104;
                configTable[9][2] = 2;
                configTable[9][3] = 0;
                configTable[9][4] = 0;
                configTable[9][5] = 0;
                configTable[9][6] = 256;
                configTable[9][7] = 512;
                configTable[9][8] = 4;
                configTable[9][9] = 4;
                configTable[9][10] = 16;
                configTable[9][11] = 112;
                configTable[9][12] = 64;
                configTable[9][13] = 72;
                configTable[9][14] = 3;
                break;
            case 10:
                configTable[10][1] = 255;
                configTable[10][0] = -1;
                break;
            case 11:
                configTable[11][1] = 100;
                configTable[11][2] = -1;
                configTable[11][0] = -1;
                break;
            default:
                break;
        }
        return;
    }
}
