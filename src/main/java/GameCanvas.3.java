/*
 * A J2ME canvas whose game state lives entirely in static fields shared by every method. It parses
 * widgets from resource chunks, reads a sound bank, and keeps a scrolling menu in itemCodes,
 * selectedItem and menuTop. setMenuItems fills that menu, then moveSelection and drawItemList read
 * and change it. It also runs fade transitions that end in phase changes, shows wrapped dialogs,
 * resets a game, groups digits in numbers, and packs settings into an 89-byte record. loadSound
 * opens chunkStream and reads its index, and the chunk reads that follow depend on that state.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and all methods except resetGame are static, so every instance reads and writes the
 * same state.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static int phase;
	public static Graphics screenGraphics = null;
	public static int prevGameMode;
	public static int selectCount;
	static int frameMillis;
	public static int frameCounter = 0;

	public static boolean dirty;
	public static int frameTick;
	public static int scrollPos;
	private static long frameTime;
	public static long elapsedMillis;
	public static int animFrame;
	public static int levelIndex2;
	public static int comboCount;
	public static int cursorY;
	private static boolean confirmed;
	public static boolean altLayout;
	public static int difficulty2;

	public static int nextState2;
	public static int animCounter;

	static int[] keyStates;

	public static int menuCursor;
	public static int lastKey;

	public static boolean hasRequirement;
	/**
	 * Read by setMenuItems, which uses the start index to look up the entry that starts out
	 * selected.
	 */
	private static int[] cellFlags;

	/**
	 * Kept only so drawItemList can tell a real menu from a null one, which gets generic numbered
	 * labels instead.
	 */
	public static int[] menuItems;
	/**
	 * Working copy of the menu codes: the low 28 bits are a string id, bit 0x40000000 marks an
	 * entry drawn with palette 1 and an icon, and the sign bit marks an entry that moveSelection
	 * skips.
	 */
	public static int[] itemCodes;
	public static int selectedItem;
	public static int menuTop;
	public static int menuCount;
	public static int visibleRows;
	public static int pendingTransition;

	public static final int COLOR_Table[];
	public static final int palette[];
	public static final int bonusTable[];

	private static int defaultSettings[];
	public static boolean isDemo;

	public static int dialogType;

	public static int currentScreen;
	private static String dialogTitle;
	public static int dialogTick;

	public static boolean dialogFlag;

	public static int dialogStartTime;

	private static int dialogAnim;

	private static boolean soundEnabled;
	private static boolean musicOn;
	public static int dirtyFlags;
	
	/**
	 * Bit 0 is set by loadSoundBank before its chunk loop and gates every chunk load in that loop.
	 */
	private static int soundLoadedFlags;


	private static byte keyBytes[][];

	private static byte levelTable[][];


	private static int difficulty;
	public static Image images[];
	public static ScreenMetrics widgets[];
	public static SpriteLayer frames[];
	public static String currentText;

	public static int fadeDirection;

	public static long elapsedMillis2;
	public static boolean needsRedraw;
	public static boolean repaintRequest;
	public static PlayerData stages[];
	public static int startStage;
	public static int hoverCell;

	public static int gameMode;
	public static int levelA[][];

	public static String lastName;
	public static boolean gameRunning;
	private static int levelNumber;
	private static int stageIndex;
	private static int totalScore;
	public static int score;
	private static boolean flagS;
	/**
	 * 64 single-bit marks that saveSettings packs eight to a byte into record bytes 23 to 30.
	 */
	private static byte unlockedMarks[];
	private static int idleTicks;
	private static byte levelTarget;
	private static boolean flagT;
	private static int countLow;
	private static int countMid;
	private static int countHigh;
	private static int reachedMaskLow;
	private static int collectedMask;
	private static int cellBits;
	private static int lastMove;
	public static boolean savedHasBoard;
	public static boolean cheatMode;
	public static int cheatCounter;
	/**
	 * Thirty values stored one byte each at record offsets 59 to 88, so only the range 0 to 255
	 * survives a save and load.
	 */
	private static int highScores[];
	/**
	 * Read by the tier tests, where a stored value of 1 passes every tier except isTierAtLeast2.
	 */
	private static byte keyPrev[];


	/**
	 * Always passes false as loadFrames, so this overload never builds palettes or releases data;
	 * dispose and loadWhole do not affect the result.
	 */
	public static ScreenMetrics loadWidget(int widgetId, int loadMask, boolean dispose, boolean unk,
			boolean loadWhole) {
		return buildWidget(widgetId, loadMask, 0, 0, false, unk);
	}

	/**
	 * dispose becomes loadFrames and unk becomes transfer, so palettes are built only when dispose
	 * is true.
	 */
	public static ScreenMetrics loadWidget(int widgetId, int loadMask, boolean dispose, boolean unk) {
		return buildWidget(widgetId, loadMask, 0, 0, dispose, unk);
	}

	private static ScreenMetrics buildWidget(int widgetId, int loadMask, int customWidth, int customHeight, boolean loadFrames,
			boolean transfer) {
		ScreenMetrics widget = new ScreenMetrics();
		widget.load(readChunkBytes(widgetId), 0);

		// The loop stops once no set bits remain above i or i reaches paletteCount. For example,
		// loadMask 5 (binary 101) builds palettes 0 and 2 and then exits at i = 3.
		for (int i = 0; loadMask >> i != 0 && i < widget.paletteCount; i++)
			if ((loadMask >> i & 1) != 0 && loadFrames)
				widget.buildPalette(i, 0, -1, -1);

		// Data is released only after palettes were requested, so a widget loaded without frames
		// keeps its raw data.
		if (loadFrames && transfer)
			widget.releaseData();

		return widget;
	}


	/**
	 * Reads the "/0" bank once into soundData, then loads 13 chunks from "/6" into keyBytes; any
	 * exception outside the per-chunk handler is swallowed.
	 */
	public static void loadSoundBank() {
		try {
			String file = "/0";
			if (soundData == null) {
				// The current chunk stream is saved and restored around the bank read, so reading
				// "/0" leaves chunkStream pointing where it was before.
				InputStream tmpStm = chunkStream;
				chunkStream = openResource(file);
				// The bank format is a count byte, then for each entry a length byte followed by
				// that many bytes.
				soundData = new byte[readByte()][];

				for (int i = 0; i < soundData.length; i++) {
					int len = readByte();
					soundData[i] = new byte[len];
					readFully(soundData[i], 0, len);
				}

				try {
					chunkStream.close();
				} catch (Exception e) {
				}

				chunkStream = tmpStm;
			}

			String tmp = "/6";
			soundLoadedFlags |= 1;
			keyBytes = new byte[13][];

			for (int i = 0; i < 13; i++) {
				int n;

				if ((n = i) >= 0)

					try {
						if ((soundLoadedFlags & 1) != 0 && keyBytes[n] == null) {
							// loadSound returns at once when "/6" is already the open resource, so
							// only the first pass of this loop reopens the file.
							loadSound(tmp);

							keyBytes[n] = readChunkBytes(n);
						}
					} catch (Exception e) {
						// A failing chunk is reported and its slot left null, and the loop
						// continues with the next index.
						System.out.println(new StringBuffer().append("Sound_Load() exception e=").append(e)
								.toString());
					}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Reopens only when the name differs from resourceName, so repeated calls with the same file
	 * keep the stream position and the index.
	 */
	public static void loadSound(String filename) {
		if (resourceName == null || filename.compareTo(resourceName) != 0) {
			closeSoundStream();
			resourceName = filename;
			chunkStream = openResource(filename);
			// Header layout: a short chunkCount, a short chunkTotal, then chunkTotal shorts into
			// chunkStarts, followed by whatever readIndexTable consumes.
			chunkCount = (short) readShort();
			chunkStarts = new short[chunkTotal = (short) readShort()];

			for (int i = 0; i < chunkTotal; i++)
				chunkStarts[i] = (short) readShort();

			currentChunk = 0;
			readIndexTable();
		}
	}

	/**
	 * Resets streamPos even when no stream was open; any Throwable from close is rethrown
	 * unchecked through sneakyThrow.
	 */
	public static void closeSoundStream() {
		try {
			if (chunkStream != null) {
				chunkStream.close();
				chunkStream = null;
			}

			streamPos = 0;
			System.gc();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static void setTargetPos(int targetPos, int duration, boolean isPlayerTarget) {
		// In cheat mode, outside the demo and in phase 15, the caller's duration is replaced by
		// -13.
		if (cheatMode && !isDemo && phase == 15)

		{
			duration = -13;
		}
		menuCursor = targetPos;
		lastKey = duration;
		hasRequirement = isPlayerTarget;
	}

	/**
	 * itemCodes must hold at least items.length entries, because items is copied into it element
	 * by element.
	 */
	private static void setMenuItems(int startIndex, int items[], int visibleCount) {
		menuItems = items;
		menuCount = items.length;

		for (int i = 0; i < menuCount; i++)
			itemCodes[i] = items[i];

		menuTop = 0;
		visibleRows = 9;

		// A negative startIndex selects row 0; otherwise cellFlags supplies the row, reset to 0
		// when it reaches or exceeds menuCount.
		if ((selectedItem = startIndex < 0 ? 0 : cellFlags[startIndex]) >= menuCount)
			selectedItem = 0;
		// Scrolls so the selected row is the last visible one. For example, selectedItem 12 with 9
		// rows gives menuTop 4, showing rows 4 to 12.
		if (selectedItem > visibleRows - 1)
			menuTop = selectedItem - (visibleRows - 1);
	}

	/**
	 * Marks each matching entry with the sign bit and, from that slot on, copies every successor
	 * down one place, then shrinks menuCount and re-clamps the selection and the scroll.
	 */
	private static void removeItem(int value, boolean reflow) {
		boolean removed = false;

		for (int i = 0; i < menuCount; i++) {
			if (itemCodes[i] == value) {
				itemCodes[i] |= -2147483648;
				removed = true;
			}

			if (removed)
				itemCodes[i] = itemCodes[i + 1];
		}

		if (removed) {
			menuCount--;

			if (selectedItem >= menuCount) {
				selectedItem = 0;
				menuTop = 0;
			}
			if (selectedItem > visibleRows - 1)
				menuTop = selectedItem - (visibleRows - 1);
		}
	}

	/**
	 * Replaces only the first entry whose code is 84; if none matches, the menu is unchanged.
	 */
	private static void replacePlaceholder(int start, int value) {
		for (int i = 0; i < menuCount; i++) {
			if (itemCodes[i] == 84) {
				itemCodes[i] = value;
				break;
			}
		}
	}

	private static void moveSelection() {
		needsRedraw = true;

		int key;
		// Keys 1 and 8 move up, and keys 2 and 14 move down; both play sound 1.
		if ((key = findReleasedKey()) == 1 || key == 8) {
			startSound(1, -1, false);

			// Steps repeatedly until it lands on an entry without the sign bit, so at least one
			// entry must lack that bit for the loop to end.
			do {
				if (--selectedItem < menuTop)
					menuTop--;
				// Wrapping above row 0 jumps to the last entry and scrolls to show the final page.
				// For example, 12 entries with 9 rows give selectedItem 11 and menuTop 3.
				if (selectedItem < 0) {
					selectedItem = menuCount - 1;
					int top = menuCount - visibleRows;
					menuTop = top < 0 ? 0 : top;
				}
			} while ((itemCodes[selectedItem] & -2147483648) == -2147483648);

			needsRedraw = true;
		}

		if (key == 2 || key == 14) {
			startSound(1, -1, false);

			do {
				if (++selectedItem > menuTop + visibleRows - 1)
					menuTop++;
				// Wrapping past the end returns to row 0 with no scroll.
				if (selectedItem == menuCount) {
					selectedItem = 0;
					menuTop = 0;
				}
			} while ((itemCodes[selectedItem] & -2147483648) == -2147483648);

			needsRedraw = true;
		}
	}

	/**
	 * Returns true only on the frame a fade finishes; a pending transition starts a fade-out if no
	 * fade is running.
	 */
	public static boolean updateFade(boolean incrementAnim) {
		if (pendingTransition != 0 && fadeDirection == 0)
			fadeDirection = -1;

		if (fadeDirection > 0) {
			elapsedMillis2 += frameMillis;
			needsRedraw = true;

			// Once the counter passes 1 it is clamped to 1 and the fade-in ends.
			if (elapsedMillis2 > 1L) {
				elapsedMillis2 = 1L;
				fadeDirection = 0;
				return true;
			}
		} else if (fadeDirection < 0) {
			elapsedMillis2 -= frameMillis;
			needsRedraw = true;

			if (elapsedMillis2 <= 0L) {
				elapsedMillis2 = 0L;
				fadeDirection = 0;

				// When a fade-out ends, transition 4 moves to nextState2, 1 moves to phase 5, and
				// 2 or 3 set the demo flag and immediately start a fade-in.
				if (pendingTransition == 4)

				{
					setPhase(nextState2);
				} else if (pendingTransition == 1) {
					setPhase(5);
				} else if (pendingTransition == 2) {
					isDemo = true;
					fadeDirection = 1;
				} else if (pendingTransition == 3) {
					isDemo = false;
					fadeDirection = 1;
				}

				pendingTransition = 0;
				return true;
			}
		}

		return false;
	}

	private static void drawItemList(int bgWidth) {
		widgets[2].setMode(0);
		int lineHeight = 13;
		if (!DrawUtil.isCompactFont())
			lineHeight = 15;

		// Centres the visible rows around y = 75. For example, 5 rows of height 15 start at 75 -
		// 4*7 = 47.
		int scrollY = 75 - (min(menuCount, visibleRows) - 1) * (lineHeight >> 1);

		if (menuCount > visibleRows) {
			// The scroll arrows are drawn only when entries overflow the window; frameTick/5%3
			// moves them 0 to 2 pixels in opposite directions.
			widgets[6].paintFrame(screenGraphics, 18, 54, 60 - frameTick / 5 % 3, 0);
			widgets[6].paintFrame(screenGraphics, 19, 54, 200 + frameTick / 5 % 3, 0);
		}

		for (int line = 0; line < min(menuCount, visibleRows); line++) {
			// The modulo keeps the index inside the menu even if menuTop plus the row passes
			// menuCount.
			int drawIndex = (menuTop + line) % menuCount;

			if (drawIndex >= 0) {
				String itemName;
				if (menuItems != null)
					itemName = getString(itemCodes[drawIndex] & 0xfffffff);
				else
					itemName = getString(0)+" "+(drawIndex+1);

				if (line + menuTop == selectedItem) {
					// Flagged entries and entry 220 use palette 1.
					if ((itemCodes[drawIndex] & 0x40000000) == 0x40000000 || (itemCodes[drawIndex] & 0xfffffff) == 220)
						widgets[2].setPalette(1);
					else
						widgets[2].setPalette(0);

					if (scrollPos >= 0 && scrollPos <= 0)
						widgets[2].setPalette(scrollPos % 2);

					// The entry whose text equals string 96 gets its own frame layout and a
					// percentage from computeStars; other entries take a widget 29 frame chosen by
					// (drawIndex - 1) % 4.
					if (itemName.compareTo(getString(96)) == 0) {
						widgets[19].paintFrame(screenGraphics, 4, 16, scrollY+1, 0);

						widgets[19].paintFrame(screenGraphics, 7, 16+2, scrollY+3, 0);
						widgets[19].paintFrame(screenGraphics, 5, 0, scrollY+3, 0);
					} else {
						widgets[29].setPalette((drawIndex -1) % 4);
						widgets[19].paintFrame(screenGraphics, 3, 23, scrollY-2, 0);

						widgets[19].paintFrame(screenGraphics, 8, 25, scrollY, 0);
						widgets[29].paintFrame(screenGraphics, (0 + drawIndex -1) % 4, 25, scrollY, 0);
						widgets[19].paintFrame(screenGraphics, 2, 27, scrollY + 6, 0);
					}

					if (itemName.compareTo(getString(96)) == 0) {
					widgets[28].paintFrame(screenGraphics, 17, 5, scrollY +5, 0);
					} else {
					widgets[28].paintFrame(screenGraphics, 17, 3, scrollY + 5, 0);
					}
					
					if (itemName.compareTo(getString(96)) == 0) {
						widgets[2].drawString(screenGraphics, itemName, 28, scrollY + 5, 4);
						widgets[2].drawString(screenGraphics, (new StringBuffer("")).append(computeStars()).append("%").toString(), 85, scrollY + 5, 4);
					} else {
						widgets[2].drawString(screenGraphics, itemName, 35, scrollY + 5, 4);
					}
				} else {
					// Unselected rows are drawn 10 pixels further right than the selected row, for
					// example text at 45 instead of 35.
					widgets[2].setPalette(0);

					if ((itemCodes[drawIndex] & 0x40000000) == 0x40000000 || (itemCodes[drawIndex] & 0xfffffff) == 220)
						widgets[2].setPalette(1);

					if (itemName.compareTo(getString(96)) == 0) {
						widgets[19].paintFrame(screenGraphics, 7, 28, scrollY + 3, 0);
					} else {
						widgets[29].setPalette((drawIndex -1) % 4);
						widgets[19].paintFrame(screenGraphics, 8, 35, scrollY, 0);
						widgets[29].paintFrame(screenGraphics, (0+drawIndex -1) % 4, 35, scrollY, 0);
					}

					if (itemName.compareTo(getString(96)) == 0) {
						widgets[2].drawString(screenGraphics, itemName, 38, scrollY + 5, 4);
						widgets[2].drawString(screenGraphics, (new StringBuffer("")).append(computeStars()).append("%").toString(), 95, scrollY + 5, 4);
					} else {
						widgets[2].drawString(screenGraphics, itemName, 45, scrollY + 5, 4);
					}
				}

				if ((itemCodes[drawIndex] & 0x40000000) == 0x40000000) {
					// Flagged entries get the images[1] icon at the left edge, and the draw result
					// is stored in repaintRequest.
					repaintRequest = DrawUtil.drawImage(screenGraphics, images[1], 1, scrollY + 4, 20);
				}

				if (itemName.compareTo(getString(96)) == 0) {
				}
			}
			scrollY += lineHeight;
		}
	}

	/**
	 * currentScreen -1 marks a dialog built from literal text rather than a string id; the text is
	 * wrapped to width 96.
	 */
	public static void showDialog(String message) {
		dialogType = 0;
		dirtyFlags |= 2;
		currentScreen = -1;
		dialogTitle = message;
		currentText = widgets[2].wrapText(dialogTitle, 96);
		widgets[2].setText(currentText);

		dialogStartTime = ScreenMetrics.getLineCount();
		needsRedraw = true;
	}

	/**
	 * The screen number doubles as the string id; screen 214 does not set dirty bit 2.
	 */
	private static void showDialogById(int screen, int unused, boolean needsFade) {
		dialogType = 1;
		dialogFlag = needsFade;
		currentScreen = screen;
		dialogTitle = getString(screen);
		dialogTick = dialogAnim = 0;
		currentText = widgets[2].wrapText(dialogTitle, 96);
		widgets[2].setText(currentText);

		dialogStartTime = ScreenMetrics.getLineCount();
		needsRedraw = true;

		if (currentScreen != 214)
			dirtyFlags |= 2;
	}

	private void resetGame() {
		gameRunning = false;
		stopTimer();

		prevGameMode = 0;

		frames[13].setAnim(3, 1);
		clearUnlocked();
		frameCounter = 0;
		selectCount = 0;
		animFrame = 0;
		cursorY = 0;
		resetBoard();

		// The loop does not break, so the last stage with the wanted colour wins: colour 5 in mode
		// 1, colour 0 otherwise.
		for (int i = 0; i < stages.length; i++) {
			if (gameMode == 1) {
				if (stages[i].color == 5) {
					startStage = i;
					hoverCell = i;
				}
			} else if (stages[i].color == 0) {
				startStage = i;
				hoverCell = i;
			}
		}

		GameBoard.setActivePlayer(hoverCell);
		widgets[16].setPalette(stages[0].color);
		if (gameMode == 1)
			widgets[16].setPalette(5);

		// Clears the state of the chosen starting stage only; other stages keep theirs.
		stages[startStage].state = 0;

		if (cheatMode)
			cheatCounter = 0;
		frameTick = 0;

		frames[6].setAnim(0, 1);
	}

	public static final String getLabel(int n) {
		return getString(n);
	}

	/**
	 * Values below 1000, including every negative one, are returned unchanged; otherwise
	 * difficulty selects the thousands separator, and some cases group only from 10000 up.
	 */
	public static final String formatNumber(int number) {
		int stringBuffer = difficulty;
		int startIndex = number;
		int i = startIndex;
	
		if(startIndex<1000)
			return (new StringBuffer("")).append(i).toString();
		String seperator = "";
		switch (stringBuffer) {
		case 0:
		case 7:
		case 9:
		case 8:
			seperator = ",";
			break;

		case 1:
		case 5:
			seperator = ".";
			break;

		case 3:
		case 12:
		case 13:
			seperator = " ";
			break;

		case 2:
		case 4:
		case 6:
		case 10:
			if (number >= 10000)
				seperator = " ";
			break;

		case 11:
		case 14:
			if (number >= 10000)
				seperator = ".";
			break;

		default:
			return (new StringBuffer("")).append(i).toString();
		}
		String processed = "";
		// Works through three-digit groups from the right, padding inner groups with zeros. For
		// example, 1234567 with ',' gives "567", then ",567", "234,567", and finally "1,234,567";
		// 1005 gives "1,005".
		for (int n = i % 1000 < 0 ? -(i % 1000) : i % 1000, q = i / 1000; n != 0
				|| q != 0;) {
			if (n < 10)
				processed = (new StringBuffer("00")).append(n < 0 ? -n : n)
				.append(processed).toString();
			else if (n < 100)
				processed = (new StringBuffer("0")).append(n < 0 ? -n : n)
				.append(processed).toString();
			else
				processed = (new StringBuffer("")).append(n < 0 ? -n : n)
				.append(processed).toString();
			n = q % 1000;
			q /= 1000;
			if (q != 0) {
				processed = (new StringBuffer("")).append(seperator).append(
						processed).toString();
				continue;
			}
			// The top group is written without padding once no higher group remains, and n is
			// zeroed so the loop ends.
			if (n != 0) {
				processed = (new StringBuffer("")).append(n).append(seperator)
				.append(processed).toString();
				n = 0;
			}
		}
		return processed;
	}

	static final int absValue(int n) {
		return n < 0 ? -n : n;
	}

	static final int min(int a, int b) {
		// On a tie b is returned, which is equal to a.
		return a >= b ? b : a;
	}

	private static boolean blinkPhase() {
		// Bit 9 of the millisecond clock flips every 512 ms, so this alternates true and false in
		// 512 ms spans.
		return (System.currentTimeMillis() & 512L) == 512L;
	}

	static final boolean isTier10(int type) {
		return GameCanvas.keyPrev[type] == 1 || GameCanvas.keyPrev[type] >= 10;
	}

	static final boolean isTier2(int type) {
		return GameCanvas.keyPrev[type] == 1 || GameCanvas.keyPrev[type] >= 2;
	}

	static final boolean isTier5(int type) {
		return GameCanvas.keyPrev[type] == 1 || GameCanvas.keyPrev[type] >= 5;
	}

	static final boolean isTierAtLeast2(int type) {
		return GameCanvas.keyPrev[type] >= 2;
	}

	static void saveSettings() {
		byte data[] = new byte[89];
		int numMax = 255;
		int numShift = 8;
		// Byte 0 is a format marker of 1, which loadSettings requires before it trusts the record.
		data[0] = 1;
		data[1] = (byte) difficulty;
		data[2] = (byte) (soundEnabled ? 1 : 0);
		data[3] = 0;
		data[4] = (byte) (musicOn ? 1 : 0);
		// The name is stored one byte per character starting at offset 6; loadSettings reads back
		// six bytes and drops zero bytes.
		for (int i = 0; i < lastName.length(); i++)
			data[i + 6] = (byte) lastName.charAt(i);

		data[12] = (byte) stageIndex;

		data[13] = (byte) (levelNumber & numMax);
		data[14] = (byte) (levelNumber >> numShift & numMax);

		// Multi-byte values are written little-endian: byte j holds bits 8j to 8j+7.
		for (int j = 0; j < 4; j++) {
			data[j + 15] = (byte) (totalScore >> 8 * j & numMax);
			data[j + 19] = (byte) (score >> 8 * j & numMax);
			data[j + 31] = (byte) (idleTicks >> 8 * j & numMax);
			data[j + 37] = (byte) (countLow >> 8 * j & numMax);
			data[j + 41] = (byte) (countMid >> 8 * j & numMax);
			data[j + 45] = (byte) (countHigh >> 8 * j & numMax);
			data[j + 52] = (byte) (cellBits >> 8 * j & numMax);
		}

		for (int j = 0; j < 8; j++) {
			for (int n = 0; n < 8; n++)
				data[j + 23] |= unlockedMarks[j * 8 + n] << n;
		}

		data[35] = levelTarget;
		data[36] = (byte) (flagT ? 1 : 0);
		data[49] = (byte) (savedHasBoard ? 1 : 0);
		data[50] = (byte) reachedMaskLow;
		data[51] = (byte) (collectedMask & numMax);
		data[56] = (byte) (lastMove & numMax);

		data[57] = (byte) (flagS ? 1 : 0);

		for (int j = 0; j < 30; j++)
			data[j + 59] = (byte) highScores[j];

		writeRecord("GloftBlokus", data);
	}

	private static void loadSettings() {
		int numMax = 255;
		int numShift = 8;
		byte data[];
		// A missing record, one shorter than 89 bytes, or one whose marker is not 1 is replaced by
		// defaults and saved at once.
		if ((data = readRecord("GloftBlokus")) == null || data.length < 89
				|| data[0] != 1) {
			
			difficulty = defaultSettings[0];
			saveSettings();
		} 
		else 
		{

			difficulty = data[1];
			soundEnabled = data[2] == 1;
			if (data[4] == 1) 
			{
				musicOn = true;
			} 
			else 
			{
				musicOn = false;
			}
			lastName = "";
			for (int i = 0; i < 6; i++) {
				if (data[i + 6] != 0)
					lastName = (new StringBuffer()).append(lastName)
					.append((char) data[i + 6]).toString();
			}

			stageIndex = data[12];

			// Bytes are masked with 255 before shifting, so sign extension does not spread into
			// the higher bytes.
			levelNumber = data[13] & numMax | (data[14] & numMax) << numShift;
			totalScore = data[15] & numMax
					| (data[16] & numMax) << numShift
					| (data[17] & numMax) << 16 | (data[18] & numMax) << 24;
			score = data[19] & numMax
					| (data[20] & numMax) << numShift
					| (data[21] & numMax) << 16 | (data[22] & numMax) << 24;
			for (int j = 0; j < 8; j++) {
				for (int n = 0; n < 8; n++)
					unlockedMarks[(j << 3) + n] = (byte) (data[j + 23] >>> n & 1);
			}
			idleTicks = data[31] & numMax | (data[32] & numMax) << numShift
					| (data[33] & numMax) << 16 | (data[34] & numMax) << 24;

			levelTarget = data[35];

			flagT = data[36] == 1;

			countLow = data[37] & numMax
					| (data[38] & numMax) << numShift
					| (data[39] & numMax) << 16 | (data[40] & numMax) << 24;
			countMid = data[41] & numMax
					| (data[42] & numMax) << numShift
					| (data[43] & numMax) << 16 | (data[44] & numMax) << 24;
			countHigh = data[45] & numMax
					| (data[46] & numMax) << numShift
					| (data[47] & numMax) << 16 | (data[48] & numMax) << 24;

			savedHasBoard = data[49] == 1;
			reachedMaskLow = data[50];
			collectedMask = data[51] & numMax;
			lastMove = data[56];
			cellBits = data[52] & numMax | (data[53] & numMax) << numShift
					| (data[54] & numMax) << 16 | (data[55] & numMax) << 24;

			flagS = data[57] == 1;

			for (int j = 0; j < 30; j++) {
				highScores[j] = data[j + 59];
				// Adds 256 to undo sign extension, restoring the 0 to 255 range.
				if (highScores[j] < 0)
					highScores[j] += 256;
			}
			// Both branches end with difficulty set to defaultSettings[0], replacing the value
			// just read from byte 1.
			difficulty = defaultSettings[0];
		}
	}

	private static byte soundData[][];
    /**
     * Name of the resource chunkStream currently has open; loadSound compares against it to skip
     * reopening.
     */
    private static String resourceName;
    private static InputStream chunkStream;
    private static int streamPos;
    private static short chunkTotal;
    private static short chunkCount;
    /**
     * Holds the chunkTotal shorts read from the header by loadSound.
     */
    private static short chunkStarts[];
    private static int currentChunk;
}
