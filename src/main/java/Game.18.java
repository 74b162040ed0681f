/*
 * Holds static visual-effect state on a Canvas and applies it to ARGB pixel arrays. animFrame3 is
 * a bitmask where bit n switches effect n on, and configTable keeps one parameter row per effect.
 * enableEffect and disableEffect toggle those bits, updateEffects advances the two fades (rows 0
 * and 1) by a time step, and applyEffects runs the first enabled pixel effect in a fixed order:
 * scale, fixed alpha, grayscale, highlight band, then blend. Each result's size and alpha use are
 * reported through lastWidth, lastHeight and isReady. Every call overwrites these, so callers must
 * read them right after the call. drawGradientLine draws a two-pixel anti-aliased line whose alpha
 * fades along its length.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, Runnable {

  private int lastKey;
  private static int phase;
  private static int[] bonusTable;
  public static int currentPlayer;
  private static String[] helpLines;
  private static String[] colorNames;
  public static int[] counters;
  private static int[][] cardStats;
  private static byte streak;
  public static Graphics screenGraphics = null;
  private static Graphics backGfx = null;
  private static Display display;
  /**
   * When false, enableEffect drops the fade and blend bits at once. When true, updateEffects
   * redirects both graphics fields to backGraphics2 and transformPixels reads its background from
   * bannerImage.
   */
  private static boolean cacheEnabled = true;
  /**
   * Bit n set means effect n is on. Bits 0 to 4 are also mirrored into dirtyMask, which keeps
   * needsRedraw true while any of them is on.
   */
  private static int animFrame3;
  /**
   * Row 0 holds target [1], current [2], phase [3] and rate [4]. Row 1 uses the same layout
   * shifted one column left, plus a countdown in [5]. Phase 0 is rising, 1 reached, 2 falling and
   * 3 done.
   */
  private static int[][] configTable;
  /**
   * Output of applyEffects and transformPixels: whether the returned buffer carries its own alpha,
   * and its width and height after any rotation.
   */
  static boolean isReady;
  static int lastWidth;
  static int lastHeight;

  private static Image bannerImage;
  private static Graphics backGraphics2;
  private static int dirtyMask;
  private static int bufferedFlag;
  private static int elapsed;

  private static void requestRedraw() {
    bufferedFlag = 1;
  }
  
  /**
   * Either an explicit request or any enabled effect in bits 0 to 4 keeps the screen marked dirty.
   */
  private static boolean needsRedraw(){
	  if(bufferedFlag != 0 || dirtyMask != 0)
	  return true;
	  else
	  return false;
	  }
  
  /**
   * 639 is 0x27F, which covers bits 0 to 6 and 9. With the cache off, switching on any of these
   * clears all of them, including the one just set. For example, enableEffect(5) leaves animFrame3
   * unchanged. Bits 7, 8, 10 and 11 are unaffected.
   */
  static final void enableEffect(int effect) {
    int unused = 0;
    animFrame3 |= 1 << effect;
    if (!cacheEnabled && (1 << effect & 639) != 0)
      animFrame3 &= ~0x27F; 
    if ((1 << effect & 31) != 0)
      dirtyMask |= 1 << effect; 
  }

  /**
   * Any effect other than 0 is cleared at once, and so is effect 0 once its fade is done (phase
   * 3). Otherwise effect 0 stays on and only moves to phase 2. updateEffects then fades it to zero
   * and calls back here with phase 3, which takes the clearing path.
   */
  private static void disableEffect(int effect) {
    int unused = 0;
    if (effect != 0 || configTable[0][3] == 3) {
      // XOR with all ones is the bitwise complement, so only this effect's bit is cleared.
      animFrame3 &= (1 << effect ^ 0xFFFFFFFF);
      if ((1 << effect & 31) != 0)
        dirtyMask &= (1 << effect ^ 0xFFFFFFFF); 
      return;
    } 
    if (configTable[0][3] < 2)
      configTable[0][3] = 2; 
  }
  
  static final boolean isEffectEnabled(int effect) {
    if ((animFrame3 & 1 << effect) != 0)
      return true; 
    return false;
  }
  
  /**
   * 0xDE0 is bits 5, 6, 7, 8, 10 and 11, the pixel effects tested by applyEffects. The fades and
   * bit 9 are left out.
   */
  static final int getEffectBits() {
    return animFrame3 & 0xDE0;
  }
  
  static final void clearEffects() {
    // 0xFFFFF21F is the complement of 0xDE0, so this clears exactly the bits getEffectBits
    // reports.
    animFrame3 &= 0xFFFFF21F;
  }
  
  static final void setEffectParam(int row, int col, int value) {
    configTable[row][col] = value;
  }
  
  static final int getEffectValue(int param, int bit) {
    return configTable[param][1];
  }
  
  /**
   * The change per call is rate times step. For example, row 0 at 200 with target 255 and rate 10,
   * given step 3, becomes 230. The next call computes 260, which is clamped to 255 and moves the
   * phase to 1.
   */
  private static void updateEffects(int step) {
    if (isEffectEnabled(0)) {
      int value = configTable[0][2];
      if (configTable[0][3] == 0) {
        if (value < configTable[0][1]) {
          int next;
          if ((next = value + configTable[0][4] * step) >= configTable[0][1]) {
            next = configTable[0][1];
            configTable[0][3] = 1;
          } 
          configTable[0][2] = next;
        } 
      } else if (configTable[0][3] == 2 && value > 0) {
        int next;
        // For example, value 20 with rate 10 and step 3 gives -10. It is clamped to 0, and the
        // phase is set to 3 before disableEffect(0) so that call actually clears the bit.
        if ((next = value - configTable[0][4] * step) <= 0) {
          next = 0;
          configTable[0][3] = 3;
          disableEffect(0);
        } 
        configTable[0][2] = next;
      } 
    } 
    if (isEffectEnabled(1)) {
      // A positive countdown ticks down one per call. A negative one never changes but still
      // requests a redraw on every call.
      if (configTable[1][5] != 0) {
        if (configTable[1][5] > 0)
          configTable[1][5]--; 
        bufferedFlag = 1;
      } 
      int value = configTable[1][1];
      if (configTable[1][2] == 0) {
        if (value < configTable[1][0]) {
          int next;
          if ((next = value + configTable[1][3] * step) >= configTable[1][0]) {
            next = configTable[1][0];
            configTable[1][2] = 1;
            // Effect 1 switches itself off as soon as it reaches its target, unlike effect 0,
            // which stays on at phase 1.
            disableEffect(1);
          } 
          configTable[1][1] = next;
        } 
      } else if (configTable[1][2] == 2 && value > 0) {
        int next;
        if ((next = value - configTable[1][3] * step) <= 0) {
          next = 0;
          configTable[1][2] = 3;
          disableEffect(1);
        } 
        configTable[1][1] = next;
      } 
    } 
    if (needsRedraw() && 
      cacheEnabled)
      screenGraphics = backGfx = backGraphics2;
    elapsed += step;
  }

  // Returns the explicit setting (1 = off, 2 = on) or the default for any other value.
  private static final boolean resolveTriState(boolean paramBoolean, int paramInt)
  {
    if (paramInt == 1) {
      return false;
    }
    if (paramInt == 2) {
      return true;
    }
    return paramBoolean;
  }
  
  static final int[] renderImage(Graphics gfx, Image image, int loc_x, int loc_y,
          int width, int height, int flags, boolean isSprite,
          boolean hardTransparentEnabled)
  {
	// The buffer is filled with scanlength width, so row r of the image starts at index r * width.
	int[] pixels = Sprite.allocPixels( (int[])null );
	getImageRGB(image, pixels, 0, width, 0, 0, width, height);
	return applyEffects(gfx, pixels, loc_x, loc_y, width, height,
			flags, isSprite, hardTransparentEnabled);
  }
  
  static final int[] applyEffects(Graphics graphics, int[] pixels,
          int loc_x, int loc_y, int width, int height, int flags,
          boolean isSprite, boolean hardTransparentEnabled) {
    isReady = isSprite;
    lastWidth = width;
    lastHeight = height;
    // Orientation is applied only for bits 7, 8, 10 and 11. Flag 0x4 swaps width and height so the
    // loops below index the rotated buffer.
    if ((animFrame3 & 0xD80) != 0) {
      if ((flags & 0x4) != 0) {
        lastWidth = height;
        lastHeight = width;
        width = lastWidth;
        height = lastHeight;
      } 
      pixels = Sprite.orientPixels(pixels, width, height, flags);
    } 
    // temp1 is the destination for every effect below. Its length also limits how many scaled rows
    // the scale path can build before it must draw them.
    int[] temp1 = Sprite.resizePixels(pixels, width, height); // temp1 is dstPixels
    // scaled drawing, done in chunks of rows that fit into temp1
    if ((animFrame3 & 0x800) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[11][0]);
      // At 100 percent with no alpha override, the source pixels are returned unchanged and
      // nothing is drawn.
      if (configTable[11][1] == 100 && 
        configTable[11][2] == -1)
        return pixels; 
      int percent = configTable[11][1];
      int alpha = configTable[11][2];
      boolean processAlpha = isSprite;
      int length = pixels.length;
      int pos = 0;
      // For example, width 40 at 50 percent gives 40*50/100+1 = 21. The +1 keeps at least one
      // column even at very small percentages.
      int scaledWidth = width * percent / 100 + 1;
      int scaledHeight = height * percent / 100 + 1;
      int chunkRows;
      // For example, a 1024-entry temp1 with scaledWidth 21 holds 48 rows per chunk.
      int rowsLeft = chunkRows = temp1.length / scaledWidth;
      int drawY = loc_y;
      // The steps are in 8-bit fixed point, and srcX >> 8 and srcY >> 8 recover the source column
      // and row.
      int stepX = scaleValue(width << 8, scaledWidth << 8);
      int stepY = scaleValue(height << 8, scaledHeight << 8);
      if (alpha < 0) {
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            // Samples that fall past the end of the source are filled with fully transparent 0.
            if ((src = rowStart + (srcX >> 8)) < length) {
              temp1[pos++] = pixels[src];
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          // When a chunk of rows is full, it is drawn, drawY moves down by that many rows, and
          // filling restarts at the front of temp1.
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,processAlpha);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } else if (!useAlpha && !processAlpha) {
        // A negative alpha keeps source alpha. Otherwise, non-sprites get a fixed alpha level in
        // place of their own, for example alpha 128 with pixel 0xFF336699 gives 0x80336699.
        processAlpha = true;
        int alphaBits = alpha << 24;
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            if ((src = rowStart + (srcX >> 8)) < length) {
              temp1[pos++] = alphaBits | pixels[src] & 0xFFFFFF;
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,true);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } else if (!useAlpha && processAlpha) {
        processAlpha = true;
        int alphaBits = alpha << 24;
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            if ((src = rowStart + (srcX >> 8)) < length) {
              int rgb;
              // magenta is the transparent key color
              if ((rgb = pixels[src] & 0xFFFFFF) != 16711935) {
                temp1[pos++] = alphaBits | rgb;
              } else {
                temp1[pos++] = 0;
              } 
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,true);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } else {
        processAlpha = true;
        int row = 0;
        int srcY = 0;
        while (row < scaledHeight) {
          int rowStart = (srcY >> 8) * width;
          int col = 0;
          int srcX = 0;
          while (col < scaledWidth) {
            int src;
            if ((src = rowStart + (srcX >> 8)) < length) {
              // Source alpha is scaled by alpha/256. For example, 255 with alpha 128 gives
              // 255*128>>8 = 127.
              int newAlpha = ((pixels[src] >>> 24) * alpha >> 8 & 0xFF) << 24;
              temp1[pos++] = newAlpha | pixels[src] & 0xFFFFFF;
            } else {
              temp1[pos++] = 0;
            } 
            col++;
            srcX += stepX;
          } 
          if (--rowsLeft == 0) {
            drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
            scaledWidth,chunkRows,true);
            drawY += chunkRows;
            rowsLeft = chunkRows;
            pos = 0;
          } 
          row++;
          srcY += stepY;
        } 
      } 
      // Draws the last, partial chunk, which holds chunkRows - rowsLeft rows.
      if (rowsLeft != chunkRows)
        drawSprite(graphics,temp1,0,scaledWidth,loc_x,drawY,
        scaledWidth,chunkRows - rowsLeft,processAlpha);  
      // null means the image has already been drawn here.
      return null;
    } 
    // fixed alpha level
    if ((animFrame3 & 0x400) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[10][0]);
      int alpha = configTable[10][1];
      int count = width * height;
      // For example, 300 clamps to 255 and -5 clamps to 0.
      int level = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 0xFF;
      if (useAlpha) {
        while (count > 0) {
          count--;
          int newAlpha = ((pixels[count] >>> 24) * level >> 8 & 0xFF) << 24;
          temp1[count] = pixels[count] & 0xFFFFFF | newAlpha;
        }  
      } else if (isSprite) {
        int alphaBits = level << 24;
        while (count > 0) {
          count--;
          if ((pixels[count] & 0xFFFFFF) != 16711935) {
            temp1[count] = pixels[count] & 0xFFFFFF | alphaBits;
            continue;
          } 
          temp1[count] = 0;
        }  
      } else {
        int alphaBits = level << 24;
        while (count > 0) {
          count--;
          temp1[count] = pixels[count] & 0xFFFFFF | alphaBits;
        } 
      } 
      // The returned buffer now carries its own alpha, whichever branch ran.
      isReady = true;
      return temp1;
    } 
    // grayscale, using the red channel as the gray level
    if ((animFrame3 & 0x80) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[7][0]);
      int amount = configTable[7][2];
      int alpha = configTable[7][1];
      int[] result = temp1;
      int index = width * height;
      if (alpha < 0) {
        if (amount <= 0) {
          while (index != 0) {
            index--;
            int pixel;
            int gray = (pixel = pixels[index]) >> 16 & 0xFF;
            // Keeps the alpha and red bytes and copies red into green and blue.
            result[index] = pixel & ~0xFFFF | gray << 8 | gray;
          } 
        } else if (amount < 255) {
          while (index != 0) {
            index--;
            int pixel;
            int gray = (pixel = pixels[index]) >> 16 & 0xFF;
            result[index] = pixel & ~0xFFFF;
            // Pulls green and blue toward the original by amount/256. For example, red 200, green
            // 100 and amount 128 give green 200 + ((100-200)*128>>8) = 150.
            result[index] |= (gray + (((pixel >> 8 & 0xFF) - gray) * amount >> 8) & 0xFF) << 8;
            result[index] |= gray + (((pixel & 0xFF) - gray) * amount >> 8) & 0xFF;
          } 
        } else {
          // At amount 255 or more the source is returned untouched, and isReady keeps the sprite
          // flag set at the top.
          result = pixels;
        } 
      } else {
        isReady = true;
        if (useAlpha) {
          while (index != 0) {
            index--;
            int gray = pixels[index] >> 16 & 0xFF;
            result[index] = ((pixels[index] >>> 24) * alpha >> 8 & 0xFF) << 24 | gray << 16 | gray << 8 | gray;
          } 
        } else if (isSprite) {
          int alphaBits = alpha << 24;
          while (index != 0) {
            index--;
            int pixel;
            if (((pixel = pixels[index]) & 0xFF00FF) != 16711935) {
              int gray = pixel >> 16 & 0xFF;
              result[index] = alphaBits | gray << 16 | gray << 8 | gray;
              continue;
            } 
            result[index] = 0;
          } 
        } else {
          int alphaBits = alpha << 24;
          while (index != 0) {
            index--;
            int gray = pixels[index] >> 16 & 0xFF;
            result[index] = alphaBits | gray << 16 | gray << 8 | gray;
          } 
        } 
      } 
      return result;
    } 
    // highlight band drawn over the image
    if ((animFrame3 & 0x100) != 0) {
      boolean useAlpha = resolveTriState(hardTransparentEnabled, configTable[8][0]);
      int bandStart = configTable[8][1];
      int bandWidth = configTable[8][2];
      int color = configTable[8][3] & 0xFFFFFF;
      int shift = configTable[8][5];
      int maxLevel = (1 << shift) - 1;
      int index = 0;
      if (configTable[8][4] != 0)
        bandStart = (bandStart - loc_x) - (bandWidth >> 1); 
      // The image itself is drawn first. The returned buffer is only the colored overlay, whose
      // alpha follows the band.
      drawSprite(graphics,pixels,0,width,loc_x,loc_y,width,height,true);
      if (!useAlpha) {
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int level = 0;
            if (col > bandStart && col < bandStart + bandWidth && (pixels[index] & ~0xFFFFFF) != 0) {
              int distance = col - (bandStart + (bandWidth >> 1));
              // bandWidth must be at least 2 because its half is the divisor. For example, shift 8
              // gives maxLevel 255. bandWidth 20 and distance 5 give 255 - 1279/10 = 128 at that
              // column.
              level = maxLevel - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
            } 
            temp1[index] = (level & 0xFF) << 24 | color;
            index++;
          } 
        } 
      } else {
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int level = 0;
            if (col > bandStart && col < bandStart + bandWidth && (pixels[index] & ~0xFFFFFF) != 0) {
              int distance = col - (bandStart + (bandWidth >> 1));
              // Same falloff without the -1, so distance 5 gives 127. It is then scaled by each
              // pixel's own alpha. Only pixels with nonzero alpha get any level.
              level = maxLevel - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
            } 
            temp1[index] = ((pixels[index] >>> 24) * level >> 8 & 0xFF) << 24 | color;
            index++;
          } 
        } 
      } 
      isReady = true;
      return temp1;
    } 
    // Bits 5 and 6 both go to transformPixels, and each bit selects its own blend pass.
    if ((animFrame3 & 0x20) != 0) {
      return transformPixels(graphics,pixels,temp1,loc_x,loc_y,width,height,flags,
      (animFrame3 & 0x20) != 0,
      (animFrame3 & 0x40) != 0, true);
    } 
    if ((animFrame3 & 0x40) != 0) {
      return transformPixels(graphics,pixels,temp1,loc_x,loc_y,width,height,flags,
      (animFrame3 & 0x20) != 0,
      (animFrame3 & 0x40) != 0, true);
    } 
    // null here means no pixel effect bit was set.
    return null;
  }
  
  /**
   * Clips the image rectangle to the graphics clip and loads the background under it into temp1.
   * It then blends the oriented source pixels into it with blendAdd and/or blendMultiply. The
   * source is returned unchanged when nothing is visible.
   */
  private static int[] transformPixels(Graphics graphics, int[] pixels, int[] temp1,
          int loc_x, int loc_y, int width, int height, int flags,
          boolean additive, boolean simulated, boolean isSprite)
  {
    int offsetX = 0;
    int offsetY = 0;
    int outWidth = width;
    int outHeight = height;
    int dstX = graphics.getClipX();
    int dstY = graphics.getClipY();
    int dstWidth = graphics.getClipWidth();
    int dstHeight = graphics.getClipHeight();
    if ((flags & 0x4) != 0) {
      outWidth = outHeight;
      outHeight = width;
    } 
    int visibleWidth = outWidth;
    int visibleHeight = outHeight;
    if (loc_y + visibleHeight > dstHeight + dstY)
      visibleHeight = dstHeight + dstY - loc_y; 
    if (loc_x + visibleWidth > dstWidth + dstX)
      visibleWidth = dstWidth + dstX - loc_x; 
    // For example, clip x 0 with loc_x -5 and outWidth 30 gives offsetX 5 and visibleWidth 25.
    // Reading then starts at screen column 0.
    if (loc_x < dstX) {
      offsetX = dstX - loc_x;
      visibleWidth = outWidth - offsetX;
      loc_x = 0;
    } 
    if (loc_y < dstY) {
      offsetY = dstY - loc_y;
      visibleHeight = outHeight - offsetY;
      loc_y = 0;
    } 
    if (outWidth <= 0 || visibleWidth <= 0)
      return pixels; 
    if (outHeight <= 0 || visibleHeight <= 0)
      return pixels; 
    // The background is read packed at stride visibleWidth. The loop below spreads it to stride
    // outWidth, last row first, because each destination offset is at or beyond its source and a
    // forward order would overwrite rows not yet moved.
    if (cacheEnabled)
      getImageRGB(bannerImage, temp1, 0, visibleWidth, loc_x, loc_y, visibleWidth, visibleHeight); 
    // spread the clipped background rows out to the full row width
    if (visibleWidth != outWidth || visibleHeight != outHeight)
      for (int row = visibleHeight - 1; row >= 0; row--)
        System.arraycopy(temp1, row * visibleWidth, temp1, offsetX + (row + offsetY) * outWidth, visibleWidth);  
    // With 0x4 set, the source is walked by column: stepX jumps a whole source row of outHeight.
    // Flag 0x1 reverses the row order, and 0x2 starts from the first column in place of the last.
    if ((flags & 0x4) != 0) {
      int startY = 0;
      int endY = outHeight;
      int stepY = 1;
      if ((flags & 0x1) != 0) {
        startY = outHeight - 1;
        endY = -1;
        stepY = -1;
      } 
      int startX = outWidth - 1;
      int stepX = -outHeight;
      int srcOffset = (outWidth - 1) * outHeight;
      if ((flags & 0x2) != 0) {
        stepX = outHeight;
        srcOffset = 0;
      } 
      if (additive)
        blendAdd(pixels, startY, srcOffset, stepY, temp1, startY, stepY, endY, startX, stepX); 
      if (simulated)
        blendMultiply(pixels, startY, srcOffset, stepY, temp1, startY, stepY, endY, startX, stepX); 
    } else {
      int startY = 0;
      int endY = outHeight;
      int stepY = 1;
      if ((flags & 0x2) != 0) {
        startY = outHeight - 1;
        endY = -1;
        stepY = -1;
      } 
      int startX = outWidth - 1;
      int stepX = 1;
      int srcOffset = 0;
      if ((flags & 0x1) != 0) {
        stepX = -1;
        srcOffset = outWidth - 1;
      } 
      // Source rows are width entries apart. These offsets turn the row counters into indexes into
      // pixels.
      int rowStep = stepY * width;
      int rowOffset = startY * width;
      if (additive)
        blendAdd(pixels, rowOffset, srcOffset, rowStep, temp1, startY, stepY, endY, startX, stepX); 
      if (simulated)
        blendMultiply(pixels, rowOffset, srcOffset, rowStep, temp1, startY, stepY, endY, startX, stepX); 
    } 
    lastWidth = outWidth;
    lastHeight = outHeight;
    // transformPixels always ends with isReady false, and lastWidth and lastHeight hold the
    // oriented size.
    isReady = false;
    return temp1;
  }
  
  // Anti-aliased line with the alpha fading from startAlpha to endAlpha.
  private static void drawGradientLine(Graphics graphics, int x1, int y1,
          int x2, int y2, int color, int startAlpha, int endAlpha) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    // An x-major line steps one column at a time and spreads coverage over two rows. Otherwise it
    // steps by row and spreads over two columns.
    if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
      // Endpoints and alphas are swapped together, so the loop always runs with increasing x and
      // the fade keeps its direction.
      if (x2 < x1) {
        int swap = x1;
        x1 = x2;
        x2 = swap;
        swap = y1;
        y1 = y2;
        y2 = swap;
        swap = startAlpha;
        startAlpha = endAlpha;
        endAlpha = swap;
      } 
      int lenX = x2 - x1;
      int lenY = y2 - y1;
      int slope = 0;
      if (lenX != 0)
        slope = (lenY << 16) / lenX; 
      // Sampling starts one step past the first endpoint, and the loop stops before x2.
      int y = (y1 << 16) + slope;
      int alphaStep = 0;
      if (lenX != 0)
        alphaStep = ((endAlpha - startAlpha) << 16) / lenX; 
      int[] temp2 = Sprite.allocPixels( (int[])null);
      int alpha = startAlpha << 16;
      for (int x = x1; x < x2; x++) {
        int row = y >> 16;
        int frac = y & 0xFFFF;
        // The top byte is alpha times coverage divided by 256. For example, alpha 255 with frac 0
        // gives 255*255>>8 = 254 on the upper row and 0 on the lower.
        temp2[0] = ((65535 - frac) >> 8) * alpha & ~0xFFFFFF | color;
        temp2[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
        // Draws a column of 2 pixels at (x, row) and (x, row+1).
        drawPixels(graphics, temp2, 0, 1, x, row, 1, 2, true);
        y += slope;
        alpha += alphaStep;
      } 
      return;
    } 
    if (y2 < y1) {
      int swap = x1;
      x1 = x2;
      x2 = swap;
      swap = y1;
      y1 = y2;
      y2 = swap;
      swap = startAlpha;
      startAlpha = endAlpha;
      endAlpha = swap;
    } 
    int lenX = x2 - x1;
    int lenY = y2 - y1;
    int slope = 0;
    if (lenY != 0)
      slope = (lenX << 16) / lenY; 
    int x = (x1 << 16) + slope;
    int alphaStep = 0;
    if (lenY != 0)
      alphaStep = ((endAlpha - startAlpha) << 16) / lenY; 
    int alpha = startAlpha << 16;
    // The y-major path writes into Sprite.lineBuffer, where the x-major path gets its buffer from
    // allocPixels.
    int[] temp2 = Sprite.lineBuffer;
    for (int y = y1; y < y2; y++) {
      int col = x >> 16;
      int frac = x & 0xFFFF;
      temp2[0] = ((65535 - frac) >> 8) * alpha & ~0xFFFFFF | color;
      temp2[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
      // Draws a row of 2 pixels at (col, y) and (col+1, y), each weighted by its horizontal
      // coverage.
      drawPixels(graphics, temp2, 0, 2, col, y, 2, 1, true);
      x += slope;
      alpha += alphaStep;
    } 
  }
}
