/*
 * Holds one sprite or bitmap font, which loadPng reads from a packed little-endian byte array, and
 * draws it with MIDP Graphics. A draw starts at an anchored record in frameData
 * (drawFrameAnchored). It passes through a part set (drawParts), which places each part using
 * mirror and quarter-turn flip bits and recurses into nested sets. It ends in drawFrameElement,
 * which paints a rectangle, an arc, or a frame image from a per-page cache that loadPage builds
 * from palette-coded pixels or an atlas. Text reuses the part sets: loadCharMap maps characters to
 * sets and sets the metrics, and wrapText, measureLines and drawStringWithFlags lay out and draw
 * upper-cased strings. Line breaks, measurements, substring bounds and pixel buffers are static,
 * so every instance shares them and each call overwrites the last result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
	/**
	 * Colours for shape frames while usePalette is set; drawFrameElement takes the entry at
	 * paletteIndex, which setPage moves.
	 */
	private int[] palette;
	private int paletteIndex;
	private boolean usePalette = false;
	private static byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static byte[] ihdrType = { 73, 72, 68, 82 };
	private static byte[] plteType = { 80, 76, 84, 69 };
	private static byte[] trnsType = { 116, 82, 78, 83 };
	private static byte[] idatType = { 73, 68, 65, 84 };
	private static byte[] iendType = { 73, 69, 78, 68 };
	private static byte[] ihdrSize = { 8, 6, 0, 0, 0 };
	private static byte[] paletteIhdrFields;
	private static byte[] iendChunk;
	private static byte[] zlibHeader;
	private static int[] crcTable;
	private int defaultColorIndex = -1;
	/**
	 * Results of the last measureLines call, shared by all instances and read through
	 * getMaxLineWidth and getTextHeight.
	 */
	private static int maxLineWidth;
	private static int textHeight;
	private byte[] extraData = null;
	/**
	 * Hash buckets built by loadCharMap: bucket c % mapModulus holds pairs of character code and
	 * part set index, with the first pair inline and any collisions after it.
	 */
	private short[][] charMap;
	private short mapModulus;
	private short mapSize;
	/**
	 * Font metrics set by loadCharMap from part set 0 and the space glyph; lineSpacing is the gap
	 * added between rows.
	 */
	private int lineSpacing;
	private int lineHeight;
	private int ascent;
	private int descent;
	private int spaceWidth;
	private int letterSpacing;
	/**
	 * Toggled by escapes while drawing and kept on the instance, so a style left on carries into
	 * the next string; wrapText and measureLines start from italic but toggle only a local copy.
	 */
	private boolean underline = false;
	private boolean italic = false;
	private int[] tempInts = new int[4];
	/**
	 * Shared result of wrapText: entry 0 is the line count, then each line's end index and pixel
	 * width; 450 entries hold 224 lines.
	 */
	private static short[] lineBreaks;
	/**
	 * Range that measureLines and drawStringWithFlags keep to; -1 means the string's own start or
	 * end. drawLines and drawMultiline set it per row and reset it to -1.
	 */
	private static int substringStart;
	private static int substringEnd;
	/**
	 * Page that text drawing returns to, both at the end of drawString and on control code 1 with
	 * value 255.
	 */
	private int savedPage;
	private static int lastWidth;
	private static int lastHeight;
	private static int lastFlags;
	/**
	 * Shared decode buffer of 3000 ARGB pixels; decodeFrame returns it, so each decode overwrites
	 * the previous frame's pixels.
	 */
	private static int[] tempPixels;
	// Two-pixel buffer of the anti-aliased line drawing; output buffers of transform and resizePixels.
	static int[] lineBuffer;
	private static int[] transformedPixels;
	private static int[] resizedPixels;
	// A buffered sprite builds no page images; its frames are decoded on every draw with the
	// current palette, so palette changes such as setAlpha show at once.
	private boolean buffered;
	// The palette pages as loaded, kept by setAlpha so that each call starts from them.
	private int[][] basePalettes;
	private int frameCount;
	private byte[] frameOffsetX;
	private byte[] frameOffsetY;
	/**
	 * Frame sizes read as unsigned bytes, 0 to 255; for arc frames they are the arc's bounding
	 * box.
	 */
	private byte[] frameWidth, frameHeight;
	/**
	 * arcIndex holds pairs of frame index and position in arcAngles; arcAngles holds a start angle
	 * and an arc length for each arc frame, in frame order.
	 */
	private short[] arcAngles;
	private short[] arcIndex;
	/**
	 * Part sets: partCounts gives each set's number of parts and partStart the index of its first
	 * 4-byte record in partData.
	 */
	private byte[] partCounts;
	private short[] partStart;
	/**
	 * Four values per part set, as bytes or, with flag bit 1024, as 16-bit words; the glyph offset
	 * getters read the third and fourth.
	 */
	private byte[] charMetrics;
	private short[] charMetricsWide;
	private byte[] kerningTable;
	private short[] kerningTableWide;
	/**
	 * Running sum of one extra byte per part set, read with flag bit 32768, plus a final total.
	 */
	private short[] partOffsets;
	/**
	 * Four bytes per part: target frame or nested set, signed x offset, signed y offset, flag
	 * bits.
	 */
	private byte[] partData;
	private byte[] charIndexes;
	private short[] frameStart;
	/**
	 * Five bytes per record: part set, a byte read by getPartIndex, signed anchor x and y, and
	 * flip bits in the low four bits.
	 */
	private byte[] frameData;
	/**
	 * Run-length codes of all image frames back to back; pixelOffsets are read as unsigned 16
	 * bits, so the total must stay below 65536.
	 */
	private byte[] pixelData;
	private short[] pixelOffsets;
	/**
	 * Header bits: 1 << 24 selects palette-coded frames, 1 << 29 an image atlas, 2 per-frame
	 * offsets, 32768 and 1024 the font tables.
	 */
	private int flags;
	/**
	 * ARGB colour pages of cellsPerPage entries each; decodePixels uses the page at currentPage.
	 */
	private int[][] palettes;
	private byte[] rawAtlas;
	int pageCount;
	private int cellsPerPage;
	private int currentPage;
	/**
	 * Set when a loaded colour has bit 15 clear or setAlpha lowers alpha; passed to
	 * Game.drawSprite for frames drawn from raw pixels.
	 */
	private boolean hasAlpha;
	/**
	 * When codec is 25840, each code byte splits into a palette index (byte & codeMask) and a
	 * repeat count (byte >> codeShift), both derived from cellsPerPage.
	 */
	private short codec;
	private int codeMask;
	private int codeShift;
	/**
	 * Images per page: one per frame in palette mode, and a single image holding every frame in
	 * atlas mode.
	 */
	private Image[][] pageImages;
	/**
	 * Maps flip bits 0 to 7 to the Sprite transform values that drawRegion takes, e.g. 1 to 2
	 * (TRANS_MIRROR), 3 to 3 (TRANS_ROT180), 4 to 5 (TRANS_ROT90).
	 */
	private static int[] flipTable;
	/**
	 * Frame kind: 0 image, 1 outlined rectangle, 2 filled rectangle, 3 arc outline, 4 filled arc,
	 * 5 colour only.
	 */
	private byte[] frameType;
	private int[] frameColors;
	private static int[] scratchColors;

	/**
	 * Parses, after two skipped bytes, a 32-bit flag word, then frames, parts, kerning, part sets
	 * with metrics and anchored records, and last either palette pixels or an atlas; multi-byte
	 * values are little-endian. The catch swallows any exception, such as one from a truncated
	 * buffer, and keeps the fields read so far.
	 */
	final void loadPng(byte[] data, int length) {
		Object imageData = null;
		int bitDepth = 1;
		// Only the low 24 bits are set; copied into mask2, this makes the atlas loop build pages 0
		// to 23 at load.
		int bgColor = 16777215;
		int pos = 0;
		byte[] buffer = data;
		AnimationData pngData = this;
		if (buffer == null) {
			return;
		} else {
			try {
				pos++;
				pos++;
				pngData.flags = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8) + ((buffer[pos++] & 255) << 16)
						+ ((buffer[pos++] & 255) << 24);
				byte[] d = buffer;
				int offset = pos;
				AnimationData self = pngData;
				// Stored through a short cast, so a count of 32768 or more becomes negative and
				// skips every frame table.
				pngData.frameCount = (short) ((d[offset++] & 255) + ((d[offset++] & 255) << 8));
				if (self.frameCount > 0) {
					// 34 covers bits 2 and 32; the offsets are filled only with bit 2, and only
					// for image frames.
					if ((self.flags & 34) != 0) {
						self.frameOffsetX = new byte[self.frameCount];
						self.frameOffsetY = new byte[self.frameCount];
					}
					self.frameWidth = new byte[self.frameCount];
					self.frameHeight = new byte[self.frameCount];
					int arcCount = 0;
					short[] arcAnglesTmp = new short[self.frameCount << 1];
					self.frameType = new byte[self.frameCount];
					self.frameColors = new int[self.frameCount];
					for (int idx = 0; idx < self.frameCount; idx++) {
						boolean hasArc = true;
						boolean hasAngles = false;
						// The marker byte picks the kind; 255, 254, 252 and 251 are followed by a
						// 32-bit colour. Any other byte is not consumed, so the frame stays an
						// image frame and that byte is read as its first offset or size.
						if ((d[offset] & 255) == 255) {
							offset++;
							self.frameType[idx] = 1;
							hasArc = false;
							self.frameColors[idx] = (d[offset++] & 255) + ((d[offset++] & 255) << 8)
									+ ((d[offset++] & 255) << 16) + ((d[offset++] & 255) << 24);
						} else if ((d[offset] & 255) == 254) {
							offset++;
							self.frameType[idx] = 2;
							hasArc = false;
							self.frameColors[idx] = (d[offset++] & 255) + ((d[offset++] & 255) << 8)
									+ ((d[offset++] & 255) << 16) + ((d[offset++] & 255) << 24);
						} else if ((d[offset] & 255) == 253) {
							offset++;
							self.frameType[idx] = 5;
							hasArc = false;
						} else if ((d[offset] & 255) == 252) {
							offset++;
							self.frameType[idx] = 3;
							hasArc = false;
							hasAngles = true;
							arcCount++;
							self.frameColors[idx] = (d[offset++] & 255) + ((d[offset++] & 255) << 8)
									+ ((d[offset++] & 255) << 16) + ((d[offset++] & 255) << 24);
						} else if ((d[offset] & 255) == 251) {
							offset++;
							self.frameType[idx] = 4;
							hasArc = false;
							hasAngles = true;
							arcCount++;
							self.frameColors[idx] = (d[offset++] & 255) + ((d[offset++] & 255) << 8)
									+ ((d[offset++] & 255) << 16) + ((d[offset++] & 255) << 24);
						} else if ((d[offset] & 255) == 0) {
							offset++;
							self.frameType[idx] = 0;
						}
						if (hasArc && (self.flags & 2) != 0) {
							self.frameOffsetX[idx] = d[offset++];
							self.frameOffsetY[idx] = d[offset++];
						}
						self.frameWidth[idx] = d[offset++];
						self.frameHeight[idx] = d[offset++];
						if (hasAngles) {
							// Angles are kept by frame index here and packed below once arcCount
							// is known.
							arcAnglesTmp[idx << 1] = (short) ((d[offset++] & 255) + ((d[offset++] & 255) << 8));
							arcAnglesTmp[(idx << 1) + 1] = (short) ((d[offset++] & 255) + ((d[offset++] & 255) << 8));
						}
					}
					// Example: frame 1 of type 3 and frame 2 of type 4 give arcIndex 1, 0, 2, 2
					// and arcAngles with the start and length of frame 1, then of frame 2.
					if (arcCount > 0) {
						self.arcAngles = new short[arcCount << 1];
						self.arcIndex = new short[arcCount << 1];
						int arcIdx = 0;
						short arcCounter = 0;
						short fi = 0;
						while (fi < self.frameCount) {
							if (self.frameType[fi] == 3 || self.frameType[fi] == 4) {
								self.arcIndex[arcIdx << 1] = fi;
								self.arcIndex[(arcIdx << 1) + 1] = arcCounter;
								self.arcAngles[arcCounter] = arcAnglesTmp[fi << 1];
								self.arcAngles[arcCounter + 1] = arcAnglesTmp[(fi << 1) + 1];
								arcCounter += 2;
								arcIdx++;
							}
							fi++;
						}
					}
				}
				byte[] d2 = buffer;
				int offset2 = offset;
				AnimationData self2 = pngData;
				// Parts are 4 bytes each, so 6 parts copy 24 bytes.
				short partDataCount = (short) ((d2[offset2++] & 255) + ((d2[offset2++] & 255) << 8));
				if (partDataCount > 0) {
					self2.partData = new byte[partDataCount << 2];
					System.arraycopy(d2, offset2, self2.partData, 0, self2.partData.length);
					offset2 += self2.partData.length;
				}
				byte[] d3 = buffer;
				int offset3 = offset2;
				AnimationData pngData2 = pngData;
				if ((pngData.flags & 32768) != 0) {
					short kernLen = (short) ((d3[offset3++] & 255) + ((d3[offset3++] & 255) << 8));
					if ((pngData2.flags & 1024) == 0) {
						pngData2.kerningTable = new byte[kernLen << 2];
						System.arraycopy(d3, offset3, pngData2.kerningTable, 0, kernLen << 2);
						offset3 += kernLen << 2;
					} else {
						pngData2.kerningTableWide = new short[kernLen << 2];
						offset3 = readShorts(d3, offset3, pngData2.kerningTableWide, 0, kernLen << 2, false);
					}
				}
				// Each set record is 4 bytes: part count, a skipped byte, first-part index. With
				// bit 32768, one more byte follows and is summed, so extra bytes 3, 5, 2 give
				// partOffsets 0, 3, 8, 10.
				short glyphCount = (short) ((d3[offset3++] & 255) + ((d3[offset3++] & 255) << 8));
				if (glyphCount > 0) {
					pngData2.partCounts = new byte[glyphCount];
					pngData2.partStart = new short[glyphCount];
					if ((pngData2.flags & 32768) != 0) {
						pngData2.partOffsets = new short[glyphCount + 1];
					}
					int cumOffset = 0;
					for (int gi = 0; gi < glyphCount; gi++) {
						pngData2.partCounts[gi] = d3[offset3++];
						offset3++;
						pngData2.partStart[gi] = (short) ((d3[offset3++] & 255) + ((d3[offset3++] & 255) << 8));
						if ((pngData2.flags & 32768) != 0 && (pngData2.flags & 32768) != 0) {
							pngData2.partOffsets[gi] = (short) cumOffset;
							cumOffset += d3[offset3++];
						}
					}
					if ((pngData2.flags & 32768) != 0) {
						pngData2.partOffsets[pngData2.partOffsets.length - 1] = (short) cumOffset;
					}
					// The metrics follow all the set records, 4 per set.
					int totalMetrics = glyphCount << 2;
					if ((pngData2.flags & 1024) == 0) {
						pngData2.charMetrics = new byte[totalMetrics];
						int mi = 0;
						while (mi < totalMetrics) {
							pngData2.charMetrics[mi] = d3[offset3++];
							mi++;
						}
					} else {
						pngData2.charMetricsWide = new short[totalMetrics];
						int mi = 0;
						while (mi < totalMetrics) {
							pngData2.charMetricsWide[mi] = (short) ((d3[offset3++] & 255) + ((d3[offset3++] & 255) << 8));
							mi++;
						}
					}
				}
				byte[] d4 = buffer;
				int offset4 = offset3;
				AnimationData pngData3 = pngData;
				// Records are 5 bytes each, so 3 records copy 15 bytes.
				short frameDataLen = (short) ((d4[offset4++] & 255) + ((d4[offset4++] & 255) << 8));
				if (frameDataLen > 0) {
					pngData3.frameData = new byte[frameDataLen * 5];
					System.arraycopy(d4, offset4, pngData3.frameData, 0, pngData3.frameData.length);
					offset4 += pngData3.frameData.length;
				}
				byte[] d5 = buffer;
				int offset5 = offset4;
				AnimationData pngData4 = pngData;
				// Each anchored record is 4 bytes: a char index byte, a skipped byte, and its
				// first record in frameData.
				short charIndexCount = (short) ((d5[offset5++] & 255) + ((d5[offset5++] & 255) << 8));
				if (charIndexCount > 0) {
					pngData4.charIndexes = new byte[charIndexCount];
					pngData4.frameStart = new short[charIndexCount];
					int ci = 0;
					while (ci < charIndexCount) {
						pngData4.charIndexes[ci] = d5[offset5++];
						offset5++;
						pngData4.frameStart[ci] = (short) ((d5[offset5++] & 255) + ((d5[offset5++] & 255) << 8));
						ci++;
					}
				}
				offset = offset5;
				// Without frames, the pixel and atlas sections are not read.
				if (pngData.frameCount <= 0) {
					return;
				} else {
					if ((pngData.flags & 16777216) != 0) {
						boolean mustRead = true;
						int mask = bgColor;
						byte[] d6 = buffer;
						int offset6 = offset;
						AnimationData pngData5 = pngData;
						if ((pngData.flags & 16777216) != 0 && offset6 < d6.length) {
							// Only codecType 21781 fills the pages; with any other value they stay
							// all zero, which is fully transparent.
							short codecType = (short) ((d6[offset6++] & 255) + ((d6[offset6++] & 255) << 8));
							pngData5.pageCount = d6[offset6++] & 255;
							pngData5.cellsPerPage = d6[offset6++] & 255;
							if (pngData5.palettes == null) {
								// Room for 16 pages, so pageCount must not exceed 16.
								pngData5.palettes = new int[16][];
							}
							for (int pi = 0; pi < pngData5.pageCount; pi++) {
								pngData5.palettes[pi] = new int[pngData5.cellsPerPage];
								if (codecType == 21781) {
									for (int ci = 0; ci < pngData5.cellsPerPage; ci++) {
										short colorWord = (short) ((d6[offset6++] & 255) + ((d6[offset6++] & 255) << 8));
										// Bit 15 marks an opaque colour; the three 5-bit fields go
										// to the top of each 8-bit channel, so 0xFFFF gives
										// 0xFFF8F8F8.
										int alpha = -16777216;
										if ((colorWord & 32768) != 32768) {
											alpha = 0;
											pngData5.hasAlpha = true;
										}
										pngData5.palettes[pi][ci] = alpha | ((colorWord & 31744) << 9)
												| ((colorWord & 992) << 6) | ((colorWord & 31) << 3);
									}
								}
							}
							pngData5.codec = (short) ((d6[offset6++] & 255) + ((d6[offset6++] & 255) << 8));
							if (pngData5.codec == 25840) {
								// codeShift counts the bits needed for cellsPerPage - 1. For 16
								// cells the loop runs four times, giving codeShift 4 and codeMask
								// 15, so byte 0x35 means index 5 repeated.
								int shiftVal = pngData5.cellsPerPage - 1;
								pngData5.codeMask = 1;
								pngData5.codeShift = 0;
								while (shiftVal != 0) {
									shiftVal >>= 1;
									pngData5.codeMask <<= 1;
									pngData5.codeShift++;
								}
								pngData5.codeMask--;
							}
							// Each frame block is a 16-bit length and then that many bytes. The
							// first pass sums the lengths into offsets so pixelData is sized
							// exactly, and the second rewinds to savedOffset and copies. Lengths
							// 10 and 6 give offsets 0 and 10, 16 bytes in all.
							if (pngData5.frameCount > 0) {
								pngData5.pixelOffsets = new short[pngData5.frameCount];
								int totalPixels = 0;
								int savedOffset = offset6;
								for (int fi2 = 0; fi2 < pngData5.frameCount; fi2++) {
									short rowLen = (short) ((d6[offset6++] & 255) + ((d6[offset6++] & 255) << 8));
									pngData5.pixelOffsets[fi2] = (short) totalPixels;
									totalPixels += rowLen;
									offset6 += rowLen;
								}
								offset6 = savedOffset;
								pngData5.pixelData = new byte[totalPixels];
								for (int fi3 = 0; fi3 < pngData5.frameCount; fi3++) {
									short rowLen = (short) ((d6[offset6++] & 255) + ((d6[offset6++] & 255) << 8));
									System.arraycopy(d6, offset6, pngData5.pixelData, pngData5.getPixelOffset(fi3),
											rowLen);
									offset6 += rowLen;
								}
							}
						}
						offset = offset6;
					}
					if ((pngData.flags & 536870912) != 0) {
						int mask2 = bgColor;
						byte[] d7 = buffer;
						int offset7 = offset;
						AnimationData pngData6 = pngData;
						if ((pngData.flags & 536870912) != 0) {
							// The blob is an image template; for each page, that page's data and
							// palette blocks are copied in at fixed positions and
							// Image.createImage decodes the result.
							short blobLen = (short) ((d7[offset7++] & 255) + ((d7[offset7++] & 255) << 8));
							pngData6.pixelData = new byte[blobLen];
							System.arraycopy(d7, offset7, pngData6.pixelData, 0, blobLen);
							offset7 += blobLen;
							pngData6.pageCount = d7[offset7++] & 255;
							pngData6.cellsPerPage = d7[offset7++] & 255;
							if (pngData6.cellsPerPage == 0) {
								pngData6.cellsPerPage = 256;
							}
							// Per page: a data block of three bytes per cell plus 4, and a palette
							// block of one byte per cell plus 4. For 16 cells that is 52 + 20 = 72
							// bytes.
							int pageLayoutSize = (pngData6.cellsPerPage * 3 + 4) + pngData6.cellsPerPage + 4;
							pngData6.rawAtlas = new byte[pngData6.pageCount * pageLayoutSize];
							System.arraycopy(d7, offset7, pngData6.rawAtlas, 0, pngData6.pageCount * pageLayoutSize);
							offset7 += pngData6.pageCount * pageLayoutSize;
							pngData6.pageImages = new Image[pngData6.pageCount][];
							for (int pi2 = 0; pi2 < pngData6.pageCount; pi2++) {
								if ((mask2 & (1 << pi2)) != 0) {
									int dataSize = pngData6.cellsPerPage * 3 + 4;
									int paletteSize = pngData6.cellsPerPage + 4;
									System.arraycopy(pngData6.rawAtlas, pi2 * (dataSize + paletteSize), pngData6.pixelData,
											41, dataSize);
									System.arraycopy(pngData6.rawAtlas, pi2 * (dataSize + paletteSize) + dataSize,
											pngData6.pixelData, 41 + dataSize + 8, paletteSize);
									pngData6.pageImages[pi2] = new Image[1];
									pngData6.pageImages[pi2][0] = Image.createImage(pngData6.pixelData, 0, blobLen);
								}
							}
							// Both buffers are dropped once the pages are built.
							pngData6.rawAtlas = null;
							pngData6.pixelData = null;
						}
						offset = offset7;
					}
				}
			} catch (Exception e) {
			}
			return;
		}
	}

	/**
	 * Reads the second byte of record partIndex among frameIndex's records.
	 */
	final int getPartIndex(int frameIndex, int partIndex) {
		return frameData[(frameStart[frameIndex] + partIndex) * 5 + 1] & 255;
	}

	final int getCharIndex(int frameIndex) {
		return charIndexes[frameIndex] & 255;
	}

	private int getFrameWidth(int frameIndex) {
		return frameWidth[frameIndex] & 255;
	}

	private int getFrameHeight(int frameIndex) {
		return frameHeight[frameIndex] & 255;
	}

	/**
	 * Values are unsigned: 0 to 255 from bytes, 0 to 65535 from words.
	 */
	final int getGlyphOffsetX(int partIndex) {
		if (charMetrics != null) {
			return charMetrics[(partIndex << 2) + 2] & 255;
		} else {
			return charMetricsWide[(partIndex << 2) + 2] & 65535;
		}
	}

	final int getGlyphOffsetY(int partIndex) {
		if (charMetrics != null) {
			return charMetrics[(partIndex << 2) + 3] & 255;
		} else {
			return charMetricsWide[(partIndex << 2) + 3] & 65535;
		}
	}

	/**
	 * Returns the signed x byte of set frameIndex's first part; the text code uses it as a glyph's
	 * advance width.
	 */
	final int getPartOffsetX(int frameIndex, int partIndex) {
		int idx = (partStart[frameIndex] << 2);
		return partData[idx + 1];
	}

	/**
	 * loadCharMap reads the font's ascent, descent and spacing from set 0 through this.
	 */
	final int getPartOffsetY(int frameIndex, int partIndex) {
		int idx = ((partStart[frameIndex] + partIndex) << 2);
		return partData[idx + 2];
	}

	private int getPixelOffset(int frameIndex) {
		return pixelOffsets[frameIndex] & 65535;
	}

	final void drawFrameFlipped(Graphics g, int frameIndex, int partIndex, int x, int y, int flip) {
		drawFrameAnchored(g, frameIndex, partIndex, x, y, flip, 0, 0);
	}

	/**
	 * Looks up record partIndex of anchored frame frameIndex, shifts the position by the record's
	 * anchor (mirrored by the flip bits) and draws the record's part set.
	 */
	final void drawFrameAnchored(Graphics g, int frameIndex, int partIndex, int x, int y, int flip, int extraX,
			int extraY) {
		int idx = ((frameStart[frameIndex] + partIndex) * 5);
		int partSetIndex = frameData[idx] & 255;
		int anchorX = 0;
		// Anchor x of 4 gives anchorX -4 without a mirror, so the set draws at x + 4, and with bit
		// 1 it gives 4, drawing at x - 4.
		if ((flip & 1) != 0) {
			anchorX += frameData[idx + 2];
		} else {
			anchorX -= frameData[idx + 2];
		}
		int anchorY = 0;
		if ((flip & 2) != 0) {
			anchorY += frameData[idx + 3];
		} else {
			anchorY -= frameData[idx + 3];
		}
		// XOR with the record's flip bits: the same bit set in the record and by the caller
		// cancels out.
		drawParts(g, partSetIndex, x - anchorX, y - anchorY, flip ^ (frameData[idx + 4] & 15), anchorX, anchorY);
	}

	final void drawFrame(Graphics g, int partSet, int x, int y, int flip) {
		drawParts(g, partSet, x, y, flip, 0, 0);
	}

	/**
	 * Draws each part of a set at its offset, mirrored and turned by flip; nested sets recurse
	 * with the combined flip bits.
	 */
	private void drawParts(Graphics g, int partSet, int x, int y, int flip, int extraX, int extraY) {
		int partCount = partCounts[partSet] & 255;
		for (int part = 0; part < partCount; part++) {
			int dx = 0;
			int dy = 0;
			int part2 = partStart[partSet] + part;
			int base = part2 << 2;
			int pFlags = partData[base + 3] & 255;
			int pFrame = partData[base] & 255;
			int w = 0;
			int h = 0;
			// Flag 16 marks a nested set, which has no size of its own, so w and h stay 0.
			if ((pFlags & 16) == 0) {
				w = getFrameWidth(pFrame);
				h = getFrameHeight(pFrame);
			}
			// A part turned a quarter occupies h by w, so the size is swapped before offsets are
			// placed.
			int modFlags = flip ^ pFlags;
			if ((modFlags & 4) != 0) {
				int tmp = w;
				w = h;
				h = tmp;
			}
			// With a quarter turn, the x and y offsets trade axes: offX 3, offY 5 and w 8 put the
			// part at (-13, 3).
			if ((flip & 4) != 0) {
				if ((flip & 1) != 0) {
					dy = -(partData[base + 1] + h);
				} else {
					dy = partData[base + 1];
				}
				if ((flip & 2) != 0) {
					dx = ((partData[base + 2] + w));
				} else {
					dx = -(partData[base + 2] + w);
				}
			} else {
				// Mirroring places the part's far edge at the mirrored offset: offX 3 and w 10
				// with bit 1 give dx -13, covering -13 to -3 instead of 3 to 13.
				if ((flip & 1) != 0) {
					dx = -(partData[base + 1] + w);
				} else {
					dx = partData[base + 1];
				}
				if ((flip & 2) != 0) {
					dy = -(partData[base + 2] + h);
				} else {
					dy = partData[base + 2];
				}
			}
			dx += x;
			dy += y;
			if ((modFlags & 16) != 0) {
				drawParts(g, pFrame, dx, dy, modFlags & 15, extraX, extraY);
			} else {
				// Only the low four bits go on to the element, dropping the nested-set bit.
				drawFrameElement(g, pFrame, dx, dy, modFlags & 15);
			}
		}
	}

	/**
	 * Fills pageImages[pageIndex] for frames 0 to lastFrame (-1 meaning every frame), either by
	 * sharing copyFromPage's images or by decoding frames with that page's palette.
	 */
	final void loadPage(int pageIndex, int srcPage, int lastFrame, int copyFromPage) {
		if (pageImages == null) {
			pageImages = new Image[pageCount][];
		}
		if (frameCount == 0) {
			return;
		}
		if (lastFrame == -1) {
			lastFrame = frameCount - 1;
		}
		// Buffered sprites keep no images; drawFrameElement decodes them on each draw.
		if ((this.flags & 16777216) != 0 && !buffered) {
			if (pageImages[pageIndex] == null) {
				pageImages[pageIndex] = new Image[frameCount];
			}
			if (copyFromPage >= 0) {
				for (int i = 0; i <= lastFrame; i++) {
					pageImages[pageIndex][i] = pageImages[copyFromPage][i];
				}
			} else {
				// decodePixels reads palettes[currentPage], so the target page is made current for
				// the decode and restored afterwards.
				int backup = currentPage;
				currentPage = pageIndex;
				for (int i = 0; i <= lastFrame; i++) {
					if (frameType[i] == 0) {
						int w = getFrameWidth(i);
						int h = getFrameHeight(i);
						int[] pixels;
						if (w > 0 && h > 0 && (pixels = decodeFrame(i)) != null) {
							boolean hasTransparency = false;
							// Scans the pixels for any alpha other than 255; only then is the
							// image created with alpha processing.
							for (int j = 0; j < w * h; j++) {
								if ((pixels[j] & -16777216) != -16777216) {
									hasTransparency = true;
									break;
								}
							}
							pageImages[pageIndex][i] = Image.createRGBImage(pixels, w, h, hasTransparency);
						}
					}
				}
				currentPage = backup;
			}
		}
		// Atlas mode rebuilds the single page image by patching the page's blocks into the
		// pixelData template.
		if ((this.flags & 536870912) != 0) {
			try {
				if (pageImages[pageIndex] == null) {
					pageImages[pageIndex] = new Image[1];
				}
				int dataSize = cellsPerPage * 3 + 4;
				int paletteSize = cellsPerPage + 4;
				System.arraycopy(rawAtlas, (pageIndex * (dataSize + paletteSize)), pixelData, 41, dataSize);
				System.arraycopy(rawAtlas, (pageIndex * (dataSize + paletteSize)) + dataSize, pixelData, 41 + dataSize + 8,
						paletteSize);
				{
					pageImages[pageIndex][0] = Image.createImage(pixelData, 0, pixelData.length);
				}
			} catch (Exception e) {
				System.out.println("exception " + e);
			}
		}
	}

	/**
	 * After this, decodeFrame returns null, so run it only after the needed pages are built, and
	 * not for buffered sprites.
	 */
	final void releaseData() {
		if ((flags & 536870912) != 0) {
			rawAtlas = null;
		}
		pixelData = null;
		pixelOffsets = null;
	}

	/**
	 * The array is allocated on the first call only, so later arrays must be no longer than the
	 * first.
	 */
	final void setPalette(int[] paletteData) {
		if (palette == null) {
			palette = new int[paletteData.length];
		}
		System.arraycopy(paletteData, 0, palette, 0, paletteData.length);
		usePalette = true;
	}

	final void setBuffered(boolean on) {
		buffered = on;
	}

	/**
	 * Gives palette page pageNum the opacity alpha (0..255), starting from the page as loaded.
	 * With keepClear each colour's own alpha is scaled, so transparent colours stay transparent;
	 * otherwise every colour gets alpha. With build the page's images are built again; a buffered
	 * sprite decodes with the palette on every draw and needs no build.
	 */
	final void setAlpha(int pageNum, int alpha, boolean keepClear, boolean build) {
		// Pages outside 0 to pageCount - 1 are ignored.
		if (palettes == null || pageNum < 0 || pageNum >= pageCount || palettes[pageNum] == null) {
			return;
		}
		if (basePalettes == null) {
			basePalettes = new int[palettes.length][];
		}
		// The first call snapshots the page, and later calls scale from that snapshot, so two
		// calls with 128 give 128, not 64.
		if (basePalettes[pageNum] == null) {
			basePalettes[pageNum] = new int[palettes[pageNum].length];
			System.arraycopy(palettes[pageNum], 0, basePalettes[pageNum], 0, palettes[pageNum].length);
		}
		int[] base = basePalettes[pageNum];
		for (int i = 0; i < base.length; i++) {
			// With keepClear, an opaque colour at alpha 128 becomes 255 * 128 / 255 = 128, and a
			// transparent one stays 0.
			int a = keepClear ? (base[i] >>> 24) * alpha / 255 : alpha;
			palettes[pageNum][i] = (a << 24) | (base[i] & 16777215);
		}
		if (alpha < 255) {
			hasAlpha = true;
		}
		if (build) {
			loadPage(pageNum, 0, -1, -1);
		}
	}

	/**
	 * Draws one frame at x, y: shape frames with the current colour, image frames from the page
	 * cache or, failing that, decoded pixels turned by flip.
	 */
	final void drawFrameElement(Graphics g, int frameIndex, int x, int y, int flip) {
		int w = getFrameWidth(frameIndex);
		int h = getFrameHeight(frameIndex);
		// A quarter turn swaps the drawn width and height.
		if ((flip & 4) != 0) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		if (frameType[frameIndex] != 0 && g != null) {
			if (usePalette) {
				g.setColor(palette[paletteIndex]);
			} else {
				g.setColor(frameColors[frameIndex]);
			}
			switch (frameType[frameIndex]) {
			case 1:
				// Outlined rectangles always use their own colour, even while usePalette is set;
				// type 5 sets the colour and draws nothing.
				g.setColor(frameColors[frameIndex]);
				g.drawRect(x, y, w, h);
				break;
			case 2:
				g.fillRect(x, y, w, h);
				break;
			case 3:
			case 4:
				// The last matching pair in arcIndex wins; frames not listed draw nothing.
				if (arcIndex.length > 0) {
					short arcIdx = -1;
					int scanIdx = 0;
					while (scanIdx < arcIndex.length) {
						if (arcIndex[scanIdx] == frameIndex) {
							arcIdx = arcIndex[scanIdx + 1];
						}
						scanIdx += 2;
					}
					if (arcIdx != -1) {
						short startAngle = arcAngles[arcIdx];
						short arcAngle = arcAngles[arcIdx + 1];
						int outerRadius = w;
						int innerRadius = h;
						if (frameType[frameIndex] == 3) {
							g.drawArc(x, y, outerRadius, innerRadius, startAngle, arcAngle);
						} else {
							g.fillArc(x, y, outerRadius, innerRadius, startAngle, arcAngle);
						}
					}
				}
				break;
			}
		} else if (w > 0 && h > 0) {
			// Frames lying wholly outside the clip are skipped; with clip x 0 and width 176, x 200
			// returns here.
			if (g != null) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				if ((x + w < clipX) || (y + h < clipY) || x >= (clipX + clipW) || y >= (clipY + clipH)) {
					return;
				}
			}
			{
				Image imgRef = null;
				if ((flags & 536870912) != 0) {
					if ((flags & 536870912) != 0) {
						if (pageImages == null || pageImages[currentPage] == null) {
							// The atlas page is loaded on first use.
							loadPage(currentPage, 0, 0, 0);
						}
						{
							// The frame's rectangle within the atlas image starts at its stored
							// offsets.
							int srcX = (frameOffsetX[frameIndex] & 255);
							int srcY = (frameOffsetY[frameIndex] & 255);
							imgRef = pageImages[currentPage][0];
							if (checkImage(imgRef, x, y, w, h, flipTable[flip & 7], srcX, srcY)) {
								g.drawRegion(imgRef, srcX, srcY, w, h, flipTable[flip & 7], x, y, 0);
							}
						}
					}
				}
				if ((flags & 16777216) != 0) {
					if ((flags & 16777216) != 0) {
						if (pageImages != null && pageImages[currentPage] != null) {
							imgRef = pageImages[currentPage][frameIndex];
						}
						if (imgRef == null) {
							// With no cached image, the frame is decoded again on every draw, and
							// the flip bits are applied to the decoded pixels.
							int[] pixels = decodeFrame(frameIndex);
							if (pixels == null) {
								return;
							} else {
								if ((flip & 7) != 0) {
									pixels = transform(pixels, w, h, flip & 7);
								}
								Game.drawSprite(g, pixels, 0, w, x, y, w, h, hasAlpha);
							}
						} else {
							int imgW = imgRef.getWidth();
							int imgH = imgRef.getHeight();
							if (checkImage(imgRef, x, y, imgW, imgH, flipTable[flip & 7], 0, 0)) {
								// Untransformed frames use the cheaper drawImage.
								if (flipTable[flip & 7] == 0) {
									g.drawImage(imgRef, x, y, 0);
								} else {
									g.drawRegion(imgRef, 0, 0, imgW, imgH, flipTable[flip & 7], x, y, 0);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the shared tempPixels, which the next decode overwrites, or null once releaseData
	 * has run.
	 */
	private int[] decodeFrame(int frameIndex) {
		if (pixelOffsets == null) {
			return null;
		}
		if (pixelData == null) {
			return null;
		}
		decodePixels(pixelData, getPixelOffset(frameIndex), getFrameWidth(frameIndex), getFrameHeight(frameIndex));
		return tempPixels;
	}

	/**
	 * Returns pixels, or the shared decode buffer when pixels is null.
	 */
	static int[] allocPixels(int[] pixels) {
		if (pixels == null) {
			if (tempPixels == null) {
				tempPixels = new int[3000];
			}
			pixels = tempPixels;
		}
		return pixels;
	}

	/**
	 * Returns a shared buffer of at least width x height pixels, never pixels itself, for an
	 * effect to write its result into. It grows when a larger size is asked for.
	 */
	static int[] resizePixels(int[] pixels, int width, int height) {
		if (resizedPixels == null || resizedPixels.length < width * height || resizedPixels == pixels) {
			resizedPixels = new int[width * height];
		}
		return resizedPixels;
	}

	/**
	 * Flips and turns ARGB pixels as the flip bits of drawFrame do: bit 1 mirrors left to right,
	 * bit 2 top to bottom, then bit 4 turns a quarter clockwise. width and height are the size of
	 * the result, so with bit 4 the source is height wide and width high. The result is a shared
	 * buffer, tightly packed at width.
	 */
	static int[] transform(int[] pixels, int width, int height, int flags) {
		int srcW = (flags & 4) != 0 ? height : width;
		int srcH = (flags & 4) != 0 ? width : height;
		if (transformedPixels == null || transformedPixels.length < width * height || transformedPixels == pixels) {
			transformedPixels = new int[width * height];
		}
		int[] out = transformedPixels;
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = x;
				int sy = y;
				// Example with width 2, height 3 and bit 4: the source is 3 wide and 2 high, and
				// out(0, 0) takes the source at column 0, row 1, the bottom-left, which is a
				// clockwise turn.
				if ((flags & 4) != 0) {
					sx = y;
					sy = srcH - 1 - x;
				}
				if ((flags & 1) != 0) {
					sx = srcW - 1 - sx;
				}
				if ((flags & 2) != 0) {
					sy = srcH - 1 - sy;
				}
				out[i++] = pixels[sy * srcW + sx];
			}
		}
		return out;
	}

	/**
	 * Another name for transform.
	 */
	static int[] orientPixels(int[] pixels, int width, int height, int flags) {
		return transform(pixels, width, height, flags);
	}

	// Run-length decoding: the low bits of each byte index the palette, the high bits give the repeat count.
	private void decodePixels(byte[] src, int offset, int width, int height) {
		int p = 0;
		// A frame larger than the 3000-entry buffer, e.g. 60 by 60, is reported on the console.
		int totalPixels = width * height;
		if (tempPixels == null) {
			tempPixels = new int[3000];
		}
		if (totalPixels > tempPixels.length) {
			System.out.println("ERROR: sizeX x sizeY > temp_int.length (" + width + " x " + height + " = " + totalPixels + " > "
					+ tempPixels.length + ") !!!");
		}
		if (palettes == null) {
			return;
		}
		// setPage accepts negative pages, so a negative currentPage falls back to page 0 here.
		if (currentPage < 0) {
			currentPage = 0;
		}
		int[] pal = palettes[currentPage];
		if (codec == 25840) {
			while (p < totalPixels) {
				int byteVal = src[offset++] & 255;
				int color2 = pal[byteVal & codeMask];
				int repeat2 = byteVal >> codeShift;
				// The loop runs repeat + 1 times, so a repeat field of 0 still writes one pixel.
				while (repeat2-- >= 0) {
					tempPixels[p++] = color2;
				}
			}
		}
	}

	static int getMaxLineWidth() {
		return maxLineWidth;
	}

	static int getTextHeight() {
		return textHeight;
	}

	/**
	 * rawMap holds the modulus, the bucket count, one code/glyph pair per bucket, then overflow
	 * groups of bucket, count and count pairs. Each group replaces its bucket with an array that
	 * keeps the original pair first.
	 */
	final void loadCharMap(short[] rawMap) {
		mapModulus = rawMap[0];
		mapSize = rawMap[1];
		charMap = new short[mapSize][];
		int ptr = 2;
		for (int i = 0; i < mapSize; i++) {
			charMap[i] = new short[2];
			charMap[i][0] = rawMap[ptr++];
			charMap[i][1] = rawMap[ptr++];
		}
		int dataEnd = ptr;
		while (dataEnd < rawMap.length) {
			short bucket = rawMap[dataEnd++];
			short count = rawMap[dataEnd++];
			short[] bucketData = new short[2 + (count << 1)];
			bucketData[0] = charMap[bucket][0];
			bucketData[1] = charMap[bucket][1];
			for (int j = 0; j < count; j++) {
				bucketData[2 + (j << 1)] = rawMap[dataEnd++];
				bucketData[3 + (j << 1)] = rawMap[dataEnd++];
			}
			charMap[bucket] = bucketData;
		}
		// Set 0 is the metrics carrier: part 0's y gives the ascent, part 1's the descent, and
		// part 2 minus part 1 the line spacing.
		ascent = -getPartOffsetY(0, 0);
		descent = getPartOffsetY(0, 1);
		computeLineSpacing();
		lineHeight = ascent + descent;
		spaceWidth = getPartOffsetX(mapChar(32), 0);
	}

	/**
	 * Returns the part set for character c, or 1 for characters not in the map, which are also
	 * reported on the console.
	 */
	private int mapChar(int c) {
		int charVal = c;
		int s = charVal % mapModulus;
		short result = 0;
		// A fixed set of codes bypasses the hash and maps straight to glyph indexes.
		if (c == 8482) {
			result = 196;
		} else if (c == 174) {
			result = 197;
		} else if (c == 8217) {
			result = 17;
		} else if (c == 237) {
			result = 198;
		} else if (c == 225) {
			result = 199;
		} else if (c == 233) {
			result = 200;
		} else if (c == 243) {
			result = 201;
		} else if (c == 250) {
			result = 202;
		} else if (c == 236) {
			result = 203;
		} else if (c == 242) {
			result = 204;
		} else if (c == 232) {
			result = 205;
		} else if (c == 224) {
			result = 206;
		} else if (c == 249) {
			result = 207;
		} else if (c == 228) {
			result = 208;
		} else if (c == 235) {
			result = 209;
		} else if (c == 239) {
			result = 210;
		} else if (c == 246) {
			result = 211;
		} else if (c == 252) {
			result = 212;
		} else if (c == 255) {
			result = 213;
		} else if (c == 227) {
			result = 214;
		} else if (s >= mapSize) {
			System.out.println(" _______ new character: " + Integer.toHexString(c));
			result = 1;
		} else if (charMap[s][0] == c) {
			result = charMap[s][1];
		} else {
			// Collisions are searched pair by pair after the bucket's first pair.
			int j = 2;
			int l = charMap[s].length;
			while (j < l && charMap[s][j] != c) {
				j += 2;
			}
			if (j >= l) {
				System.out.println(" _______ new character: " + Integer.toHexString(c));
				result = 1;
			} else {
				result = charMap[s][j + 1];
			}
		}
		return result;
	}

	final void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	final void computeLineSpacing() {
		lineSpacing = getPartOffsetY(0, 2) - getPartOffsetY(0, 1);
	}

	final int getSpacing() {
		return lineSpacing;
	}

	/**
	 * The distance from one text row to the next, as drawLines steps it.
	 */
	final int getRowHeight() {
		return lineSpacing + lineHeight;
	}

	/**
	 * Sets letterSpacing to 0 whatever is passed.
	 */
	final void resetLetterSpacing(int spacing) {
		letterSpacing = 0;
	}

	final void setLetterSpacing(int spacing) {
		letterSpacing = spacing;
	}

	/**
	 * Breaks text into lines no wider than lineWidth and fills the shared lineBreaks, which the
	 * next call overwrites.
	 */
	final short[] wrapText(String text, int lineWidth) {
		String upper = text.toUpperCase();
		int textLen = upper.length();
		short width = 0;
		short line = 1;
		short lastSpace = 0;
		boolean canBreak = false;
		short wordWidth = 0;
		boolean flag = italic;
		for (int idx = 0; idx < textLen; idx++) {
			char ch = upper.charAt(idx);
			// A space marks a possible break; if the space itself overflows, the trailing spaces
			// are removed from the width and the line ends after them.
			if (ch == ' ') {
				width += spaceWidth;
				lastSpace = (short) idx;
				canBreak = true;
				wordWidth = 0;
				if (width > lineWidth) {
					canBreak = false;
					int j = lastSpace;
					while (j >= 0 && upper.charAt(j) == ' ') {
						j--;
						width -= spaceWidth;
					}
					while (lastSpace < textLen && upper.charAt(lastSpace) == ' ') {
						lastSpace++;
					}
					// lastSpace moves to the first non-space, so the next line starts at that
					// word; idx steps back one because the loop adds one.
					idx = --lastSpace;
					lineBreaks[line++] = (short) (lastSpace + 1);
					lineBreaks[line++] = width;
					width = 0;
				}
			} else if (ch == '\\') {
				// A backslash escape skips its next character; only the escape followed by ^
				// changes width, toggling italic, which adds 1 pixel per glyph.
				idx++;
				if (upper.charAt(idx) == '^') {
					flag = !flag;
				}
			} else if (ch != '\n' && ch != '^') {
				int fi;
				// Control 1 skips its argument character; control 2 reads a raw part set index
				// from the original text rather than the upper-cased copy.
				if (ch < ' ') {
					if (ch == '\001') {
						idx++;
						continue;
					}
					if (ch != '\002') {
						continue;
					}
					idx++;
					fi = text.charAt(idx);
				} else {
					fi = mapChar((short) ch);
				}
				// Indexes beyond the sets measure as set 0.
				if (fi >= (partCounts == null ? 0 : partCounts.length)) {
					fi = 0;
				}
				int advance = getPartOffsetX(fi, 0) + letterSpacing;
				if (flag) {
					advance++;
				}
				wordWidth += advance;
				width += advance;
				// Worked case with glyphs 10 wide, space 4 and lineWidth 30, for AB CD: C reaches
				// 34, the trailing space is removed (30), the line ends at index 3 with width 30 -
				// 10 = 20, and idx returns to the space so C starts the next line.
				if (width > lineWidth && canBreak) {
					canBreak = false;
					int j = lastSpace;
					while (j >= 0 && upper.charAt(j) == ' ') {
						j--;
						width -= spaceWidth;
					}
					lineBreaks[line++] = (short) (lastSpace + 1);
					lineBreaks[line++] = (short) (width - wordWidth);
					width = 0;
					idx = lastSpace;
				}
			} else {
				// A newline or ^ ends the line at its own index, so the next line starts with that
				// character.
				lineBreaks[line++] = (short) idx;
				lineBreaks[line++] = width;
				width = 0;
				wordWidth = 0;
			}
		}
		if (width != 0) {
			lineBreaks[line++] = (short) textLen;
			lineBreaks[line++] = width;
		}
		// line started at 1 and grew by 2 per line, so halving it gives the count.
		lineBreaks[0] = (short) (line / 2);
		return lineBreaks;
	}

	/**
	 * Joins the wrapped lines with newline characters, adding none where a break already sits on a
	 * newline or ^; on an exception it returns what it has built.
	 */
	final String wrapString(String text, int maxWidth) {
		String s = "";
		short start = 0;
		short st[] = wrapText(text, maxWidth);
		try {
			for (int line = 0; line < st[0]; line++) {
				if (start != 0 && text.charAt(start) != '\n' && text.charAt(start) != '^') {
					s = s + "\n";
				}
				s = s + text.substring(start, st[(line << 1) + 1]);
				start = st[(line << 1) + 1];
			}
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Draws wrapped lines line to line + numLines - 1 (-1 for all) from a wrapText result, aligned
	 * by the Graphics anchor bits in justify.
	 */
	final void drawLines(Graphics g, String text, short[] lines, int x, int y, int line, int numLines, int justify) {
		int totalLines = lines[0];
		int lineH = lineHeight;
		int actualLines;
		if (numLines == -1) {
			actualLines = totalLines;
		} else {
			actualLines = numLines;
		}
		if ((line + actualLines) > totalLines) {
			actualLines = totalLines - line;
		}
		int spacing = lineSpacing + lineH;
		// BOTTOM (32) lifts the block by the rows below the first, VCENTER (2) by half that; with
		// spacing 12 and 3 lines BOTTOM moves y up 24.
		if ((justify & 32) != 0) {
			y -= spacing * (actualLines - 1);
		} else if ((justify & 2) != 0) {
			y -= spacing * (actualLines - 1) >> 1;
		}
		savedPage = currentPage;
		int count = 0;
		for (int idx = line; idx < totalLines && count <= actualLines - 1; idx++) {
			// A line runs from the previous line's end to its own; that end points at the break
			// character, so a leading newline or ^ is skipped.
			substringStart = (idx > 0) ? lines[((idx - 1) << 1) + 1] : 0;
			substringEnd = lines[(idx << 1) + 1];
			if ((substringStart < text.length())
					&& (text.charAt(substringStart) == '\n' || text.charAt(substringStart) == '^')) {
				substringStart++;
			}
			int lx = x;
			int ly = y + count * spacing;
			if ((justify & 43) != 0) {
				if ((justify & 8) != 0) {
					// lines[(1 + idx) << 1] is line idx's width; RIGHT (8) subtracts all of it and
					// HCENTER (1) half.
					lx = x - lines[(1 + idx) << 1];
				} else if ((justify & 1) != 0) {
					lx = x - (lines[(1 + idx) << 1] >> 1);
				}
				if ((justify & 32) != 0) {
					ly -= lineHeight;
				} else if ((justify & 2) != 0) {
					ly -= lineHeight >> 1;
				}
			}
			// drawAll is false, so each row is drawn unmeasured at its computed corner.
			drawStringWithFlags(g, text, lx, ly, 0, false);
			count++;
		}
		substringStart = -1;
		substringEnd = -1;
		currentPage = savedPage;
	}

	final void measureText(String text) {
		measureLines(text, null, 0, 0);
	}

	/**
	 * Sets maxLineWidth to the widest line and textHeight to one lineHeight plus a row step per
	 * break, over text or chars limited by the substring bounds.
	 */
	private void measureLines(String text, char[] chars, int start, int end) {
		maxLineWidth = 0;
		textHeight = lineHeight;
		int width = 0;
		int i = text != null ? ((substringStart >= 0) ? substringStart : 0) : ((substringStart >= 0) ? substringStart : start);
		int count = text != null ? ((substringEnd >= 0) ? substringEnd : text.length()) : ((substringEnd >= 0) ? substringEnd
				: end);
		boolean fl = italic;
		for (int idx = i; idx < count; idx++) {
			int ch = text != null ? text.charAt(idx) : chars[idx];
			if (ch == '\\') {
				idx++;
				int ch2 = text != null ? text.charAt(idx) : chars[idx];
				if (ch2 == '^') {
					fl = !fl;
				}
			} else if (ch > 32) {
				// ^ acts as a line break here as it does when drawing.
				if ((char) ch == '^') {
					if (width > maxLineWidth) {
						maxLineWidth = width;
					}
					width = 0;
					textHeight += lineSpacing + lineHeight;
					continue;
				} else {
					ch = mapChar(ch);
				}
			} else if (ch == 32) {
				width += spaceWidth;
				continue;
			} else if (ch == 10) {
				if (width > maxLineWidth) {
					maxLineWidth = width;
				}
				width = 0;
				textHeight += lineSpacing + lineHeight;
				continue;
			} else if (ch == 1) {
				idx++;
				continue;
			} else if (ch == 2) {
				idx++;
				int charCode = text != null ? text.charAt(idx) : chars[idx];
				ch = charCode;
			} else {
				continue;
			}
			width += getPartOffsetX(ch, 0) + letterSpacing;
			if (fl) {
				width++;
			}
		}
		if (width > maxLineWidth) {
			maxLineWidth = width;
		}
		// The last glyph's trailing letter spacing is taken off.
		if (maxLineWidth > 0) {
			maxLineWidth -= letterSpacing;
		}
	}

	/**
	 * Draws text at x, y aligned by anchor, measuring it first and restoring the page afterwards.
	 */
	final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawStringWithFlags(g, text, x, y, anchor, true);
	}

	/**
	 * Upper-cases text, optionally measures it for alignment, then walks the substring range
	 * drawing each glyph's part set and handling escapes and control codes.
	 */
	private void drawStringWithFlags(Graphics g, String text, int x, int y, int anchor, boolean drawAll) {
		int curX = 0;
		int curY = 0;
		int idx = 0;
		int ch = 0;
		int index = 0;
		int anchorLocal = anchor;
		int yLocal = y;
		int xLocal = x;
		String sLocal = text;
		Graphics gLocal = g;
		AnimationData thisLocal = this;
		String upper = sLocal.toUpperCase();
		// y is the top of the line; glyphs are drawn from the baseline ascent pixels lower.
		curY = yLocal + thisLocal.ascent;
		boolean textIsNonNull = upper != null;
		// drawString measures even with anchor 0 or 4, so getMaxLineWidth afterwards is this text's.
		if ((anchorLocal & 43) != 0 || drawAll) {
			thisLocal.measureLines(upper, null, 0, 0);
			if ((anchorLocal & 8) != 0) {
				xLocal -= maxLineWidth;
			} else if ((anchorLocal & 1) != 0) {
				xLocal -= (maxLineWidth >> 1);
			}
			if ((anchorLocal & 32) != 0) {
				curY -= textHeight;
			} else if ((anchorLocal & 2) != 0) {
				curY -= textHeight >> 1;
			}
		}
		curX = xLocal;
		if (drawAll) {
			thisLocal.savedPage = thisLocal.currentPage;
		}
		int start = 0;
		int end = 0;
		if (textIsNonNull) {
			start = (substringStart >= 0) ? substringStart : 0;
			end = (substringEnd >= 0) ? substringEnd : upper.length();
		} else {
			start = (substringStart >= 0) ? substringStart : 0;
			end = (substringEnd >= 0) ? substringEnd : 0;
		}
		for (idx = start; idx < end; idx++) {
			ch = textIsNonNull ? upper.charAt(idx) : ((char[]) null)[idx];
			if (ch == '\\') {
				idx++;
				int ch2 = textIsNonNull ? upper.charAt(idx) : ((char[]) null)[idx];
				if (ch2 == '_') {
					thisLocal.underline = !thisLocal.underline;
				} else if (ch2 == '^') {
					thisLocal.italic = !thisLocal.italic;
				} else {
					// Any other escaped character selects page (char - '0'), so a backslash
					// followed by 3 selects page 3.
					thisLocal.setPage((ch2 & 255) - 48);
				}
			} else if (ch > 32) {
				index = thisLocal.mapChar(ch);
				int index2 = index;
				thisLocal.drawFrame(gLocal, index2, curX, curY, 0);
				// The underscore glyph is centred under the glyph: (glyph advance - underscore
				// advance) / 2.
				if (thisLocal.underline) {
					int us = thisLocal.mapChar('_');
					thisLocal.drawFrame(gLocal, us, curX + ((thisLocal.getPartOffsetX(index2, 0) - thisLocal.getPartOffsetX(us, 0)) >> 1), curY,
							0);
				}
				// Italic draws the glyph again one pixel to the right, and that pixel counts
				// toward the advance.
				if (thisLocal.italic) {
					curX++;
					thisLocal.drawFrame(gLocal, index2, curX, curY, 0);
				}
				curX += thisLocal.getPartOffsetX(index2, 0) + letterSpacing;
			} else if (ch == 32) {
				if (thisLocal.underline) {
					int us = thisLocal.mapChar('_');
					thisLocal.drawFrame(gLocal, us, curX + ((thisLocal.spaceWidth - thisLocal.getPartOffsetX(us, 0)) >> 1), curY, 0);
				}
				curX += thisLocal.spaceWidth;
			} else if (ch == 10 || ch == '^') {
				curX = xLocal;
				curY += thisLocal.lineSpacing + thisLocal.lineHeight;
			} else if (ch == 1) {
				idx++;
				int pageIdx = textIsNonNull ? sLocal.charAt(idx) : ((char[]) null)[idx];
				if (pageIdx < thisLocal.pageCount) {
					thisLocal.currentPage = pageIdx;
				}
				if (pageIdx == 255) {
					thisLocal.currentPage = thisLocal.savedPage;
				}
			} else if (ch == 2) {
				idx++;
				index = textIsNonNull ? sLocal.charAt(idx) : ((char[]) null)[idx];
				thisLocal.drawFrame(gLocal, index, curX, curY, 0);
				if (thisLocal.underline) {
					int us = thisLocal.mapChar('_');
					thisLocal.drawFrame(gLocal, us, curX + ((thisLocal.getPartOffsetX(index, 0) - thisLocal.getPartOffsetX(us, 0)) >> 1),
							curY, 0);
				}
				if (thisLocal.italic) {
					curX++;
					thisLocal.drawFrame(gLocal, index, curX, curY, 0);
				}
				curX += thisLocal.getPartOffsetX(index, 0) + letterSpacing;
			}
		}
		if (drawAll) {
			thisLocal.currentPage = thisLocal.savedPage;
		}
	}

	/**
	 * Splits text at newlines and draws each row with the same anchor, shifting the block up for
	 * BOTTOM or VCENTER so the anchor applies to the whole block.
	 */
	final void drawMultiline(Graphics g, String text, int x, int y, int flags) {
		int textLen = text.length();
		int begin = 0;
		int anchor = flags;
		int posY = y;
		int posX = x;
		String str = text;
		Graphics gr = g;
		AnimationData data = this;
		int[] l = new int[100];
		int end = textLen;
		int lineCount = 0;
		String txt = str;
		char newline = 10;
		int idx = begin;
		// l[0] is -1 so row 0 starts at index 0; later entries are newline positions and the last
		// is the text length. For AB, newline, C this gives -1, 2, 4, so the rows span 0 to 2 and
		// 3 to 4; the 100 entries allow at most 98 newlines.
		l[lineCount] = begin - 1;
		while (idx < end) {
			if (txt.charAt(idx) == newline) {
				lineCount++;
				l[lineCount] = idx;
			}
			idx++;
		}
		lineCount++;
		l[lineCount] = end;
		int totalH = data.lineSpacing + data.lineHeight;
		if ((anchor & 32) != 0) {
			posY -= totalH * (lineCount - 1);
		} else if ((anchor & 2) != 0) {
			posY -= totalH * (lineCount - 1) >> 1;
		}
		for (int j = 0; j < lineCount; j++) {
			// Each row starts one past the previous newline and ends at the next one.
			substringStart = l[j] + 1;
			substringEnd = l[j + 1];
			data.drawStringWithFlags(gr, str, posX, posY + (j * totalH), anchor, false);
		}
		substringStart = -1;
		substringEnd = -1;
	}

	/**
	 * Pages at or above pageCount leave currentPage unchanged, but paletteIndex still follows
	 * pageNum while usePalette is set.
	 */
	final void setPage(int pageNum) {
		if (pageNum < pageCount) {
			currentPage = pageNum;
		}
		if (usePalette) {
			paletteIndex = pageNum;
		}
	}

	final int getPage() {
		return currentPage;
	}

	// The names under which the game's screens call setPage, drawFrame, drawFrameFlipped, drawString
	// and drawLines.
	final void setFrame(int pageNum) {
		setPage(pageNum);
	}

	final void setPalette(int pageNum) {
		setPage(pageNum);
	}

	final void setVariant(int pageNum) {
		setPage(pageNum);
	}

	final void draw(Graphics g, int partSet, int x, int y, int flip) {
		drawFrame(g, partSet, x, y, flip);
	}

	final void paintFrame(Graphics g, int partSet, int x, int y, int flip) {
		drawFrame(g, partSet, x, y, flip);
	}

	final void drawAt(Graphics g, int partSet, int x, int y, int flip) {
		drawFrame(g, partSet, x, y, flip);
	}

	final void draw(Graphics g, int frameIndex, int partIndex, int x, int y, int flip) {
		drawFrameFlipped(g, frameIndex, partIndex, x, y, flip);
	}

	final void drawFrame(Graphics g, int frameIndex, int partIndex, int x, int y, int flip) {
		drawFrameFlipped(g, frameIndex, partIndex, x, y, flip);
	}

	final void drawAnimFrame(Graphics g, int frameIndex, int partIndex, int x, int y, int flip) {
		drawFrameFlipped(g, frameIndex, partIndex, x, y, flip);
	}

	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawString(g, text, x, y, anchor);
	}

	final void drawText(Graphics g, String text, short[] lines, int x, int y, int line, int numLines, int justify) {
		drawLines(g, text, lines, x, y, line, numLines, justify);
	}

	/**
	 * Returns false, and logs, only when img is null.
	 */
	private boolean checkImage(Object img, int x, int y, int w, int h, int flip, int regionX, int regionY) {
		if (img == null) {
			System.out.println("ERROR\t\t: CheckOperation img is null");
			return false;
		}
		return true;
	}

	/**
	 * Reads count little-endian 16-bit values into dest from index 0 and returns the offset after
	 * them.
	 */
	private static int readShorts(byte[] src, int offset, short[] dest, int start, int count, boolean swap) {
		int i = 0;
		while (i < count) {
			dest[i] = (short) ((src[offset++] & 255) + ((src[offset++] & 255) << 8));
			i++;
		}
		return offset;
	}

	static {
		paletteIhdrFields = new byte[] { 8, 3, 0, 0, 0 };
		iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		zlibHeader = new byte[] { 120, -100, 1 };
		crcTable = new int[256];
		// 450 entries: a count plus up to 224 end/width pairs.
		lineBreaks = new short[450];
		// -1 means no substring limit.
		substringStart = -1;
		substringEnd = -1;
		lastWidth = -1;
		lastHeight = -1;
		lastFlags = 0;
		flipTable = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
		scratchColors = new int[4];
		lineBuffer = new int[2];
	}

	/**
	 * Fields are filled by loadPng and loadCharMap, not here.
	 */
	AnimationData() {
	}
}
