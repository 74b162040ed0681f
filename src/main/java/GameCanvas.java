/*
 * Holds the game's shared state as static fields on a Canvas that also implements Runnable, and
 * switches between phases and play modes. setPhase only records the next phase and raises the
 * loaded flag. setMode saves the old mode, stores the new one, and then does entry work on the
 * current player's Player object, reached as cells[currentPlayer]. Entering MODE_NORMAL hands
 * unplaced pieces back to that player. Entering MODE_EXTRA2 moves the selected piece into the bag
 * and rebuilds the slots list.
 */
import com.samsung.util.AudioClip;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so its value is shared by all instances and can be read without
 * one. Only lastFrameMillis, bufferImage and bufferGraphics belong to each instance, while the
 * static instance field can hold one canvas for static code to reach.
 */
public final class GameCanvas extends Canvas implements Runnable {
  private static int menuState;
  public static int finishCounter;
  private static int nextState;
  private static boolean loaded;
  private static boolean loadingDone;
  /**
   * These are the values setMode expects. setMode has its own branch for NORMAL, EXTRA2, ZEN and
   * ROOKIE, while EXTRA1 only sets forceRedraw2 and WATCH gets no entry work of its own.
   */
  private final static int MODE_ROOKIE = 0;
  private final static int MODE_NORMAL = 1;
  private final static int MODE_WATCH = 2;
  private final static int MODE_EXTRA1 = 3;
  private final static int MODE_EXTRA2 = 4;
  private final static int MODE_ZEN = 5;
  public static int gameMode2; // current game mode (MODE_*)
  public static int prevGameMode; // previous game mode (before last change)
  public static int bonusCount;
  public static int lineCount;
  public static int frameCount;
  /**
   * Starts true, and setMode sets it back to true on every mode change, whatever the mode.
   */
  public static boolean hintShown = true;
  public static int frameTick;
  private static int elapsedTicks;
  public static int scrollPos;
  public static int inputCode;
  public static int cursor;
  private static int actionState;
  private static long lastTickTime;
  public static long elapsedTime;
  public static int menuOffset;
  public static int lineWidth;
  public static int boostFlag;
  public static int cellSize;
  public static int bonusValue;
  public static int pageIndex;
  public static int achievementCount;
  public static int cardCount;
  private static boolean paused;
  public static boolean musicOn;
  public static boolean confirmPending;
  public static boolean hasSaveData;
  private static boolean introDone;
  public static int screenWidth;
  public static int returnState;
  public static int pieceCount;
  public static int animLimit;
  private static boolean redrawPending;
  public static boolean actionConfirmed;
  /**
   * Starts locked; the declaration gives the other boolean flags false.
   */
  private static boolean inputLocked = true;
  static int[] menuItems = new int[] {
      2581989, 16772178, 16711680, 3403582, 10814909, 14127371, 8816261
  };
  static String defaultName = "";
  public static int targetX = -1;
  public static int targetY = -1;
  public static boolean scrollImmediately;
  /**
   * Eleven offsets, all zero at start.
   */
  private static int[] scrollOffsets = new int[11];
  public static int[] currentMenu;
  /**
   * Twenty flags, all zero at start.
   */
  public static int[] menuFlags = new int[20];
  public static int menuCursor;
  public static int menuTop = 0;
  public static int penaltyLimit;
  public static int scoreBonus;
  public static int penaltyCount;
  private static int tutorialStep;
  private static int levelIndex;
  public static String[] labels = new String[5];
  /**
   * final fixes only the array reference, so its six elements start at zero and can still be
   * written. The same holds for the other public final tables.
   */
  public final static int bonusTable[] = { 0, 0, 0, 0, 0, 0 };
  private static int[] keyCodesA = { 96, 95, 97, 84, 220, 88, 90 };
  private static int[] keyCodesB = { 102, 101 };
  public final static int colorTable[] = { 47, 48, 49 };
  private static int[] layoutMain = { 19, 20, 21, 25, 23, 31, 24 };
  private static int[] layoutStep = { 28, 29 };
  private static int[] layoutExtra = { 35, 36 };
  private static int[] layoutOffsets = { 30, 89, 92, 106 };
  public final static int palette[] = { 54, 55, 56, 57, 58 };
  private static int[] layoutAlt = { 53, 71, 46, 100, 4 };
  private static int[] layoutSub = { 60, 63, 62, 61, 98 };
  private static int[] layoutSpecial = { 64, 65, Integer.MIN_VALUE, Integer.MIN_VALUE, 98 };
  private static int[] layoutDefault = { 98, 53, 99, 46, 100 };
  public final static int highlightSet[] = { 60, 63, 62, 61 };
  public final static int pressSet[] = { 64, 65 };
  public final static int labelIds[] = { 44, 47, 46, 45 };
  public final static int labelIdsAlt[] = { 48, 49 };
  private static int[] defaultSettings = { 0 };
  public static boolean menuVisible;
  public static boolean menuChanged;
  public static int popupX;
  public static int popupY;
  private static String popupText;
  public static int popupTimer;
  public static boolean popupVisible;
  public static int popupType;
  private static int popupWidth;
  public static boolean tutorialDone;
  private static boolean keysLocked;
  private static boolean vibrateFlag;
  /**
   * 37 entries, each 0, 1 or 2.
   */
  public final static int slotOffsets[] = new int[] { 1, 0, 0, 1, 2, 1, 1, 0, 1, 2, 0, 0, 0, 2, 0, 0, 1, 1, 2, 0, 1, 2, 1, 2, 2, 1, 2, 1, 1, 0, 1, 0, 1, 1, 1, 2, 2 };
  public static int maxTurns = 10;
  public static int dirtyFlags = 1;
  public static int lastRedrawCount;
  public static boolean debugLog;
  public static int cursorX;
  public static int cursorY;
  public static int cursorDir;
  /**
   * Five values in ascending order, from 7 to 16.
   */
  private static int[] thresholdTable = { 7, 9, 13, 15, 16 };
  public static boolean timerRunning;
  public static boolean forceRedraw2 = true;
  private static int[] cellTable = { 10, 10, 10, 10 };
  /**
   * 21 entries, the same count that the piece loops in setMode walk.
   */
  private static int[] offsetTable = { -1, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, -4, 0, 0, 0, 0, -2, -3, 0 };
  static int tickCount;
  private static int lastSelectionState = 1;
  public static boolean bonusApplied;
  /**
   * weightTable has six entries and speedTable has five, so they cannot be indexed in step past
   * index 4.
   */
  public final static int[] weightTable = { 8, 14, 13, 14, 9, 9 };
  public final static int[] speedTable = { 12, 8, 10, 10, 8 };
  public static int bonusRounds;
  public static int pageLimit;
  public static boolean debugMode;
  private static boolean soundPlaying;
  private static int soundId;
  private static int soundLoops;
  private static int soundVolume;
  private static boolean soundLoaded;
  private static int soundType;
  private static AudioClip audioClip;
  private static int audioClipIndex;
  private static byte[][] soundData;
  /**
   * Starts at -1, outside the range of any array index.
   */
  private static int currentSoundId = -1;
  /**
   * Eight {threshold, level} pairs. The first column rises from 0 to 2250 and the second steps
   * from 0 up to 2.
   */
  private static int[][] rankThresholds = { { 0, 0 }, { 65, 0 }, { 130, 1 }, { 210, 1 }, { 300, 1 }, { 600, 2 }, { 1125, 2 }, { 2250, 2 } };
  private static int rankIndex;
  /**
   * Six rows of five bytes, and every value lies between 0 and 3.
   */
  private static byte[][] playerOrders = { { 0, 1, 2, 3, 1 }, { 0, 3, 2, 1, 0 }, { 1, 0, 2, 3, 1 }, { 0, 3, 2, 1, 0 }, { 3, 0, 2, 3, 1 },
      { 2, 3, 2, 1, 0 } };
  private static int orderIndex;
  public static String playerName;
  private static boolean nameEdited;
  public static Image[] images;
  public static Widget[] widgets;
  public static Effect[] effects;
  public static String statusText;
  public static String messageText;
  public static int messageTimer;
  public static long messageStartTime;
  private static short[] scoreValues;
  public static boolean gameOver;
  public static boolean gameStarted;
  public static Player[] cells;
  public static int currentPlayer;
  public static int playerCount;
  public static int humanCount;
  public static int winnerIndex;
  public static int roundCount;
  public static int skillLevel = 10;
  public static boolean soundOn = true;
  public static boolean vibrationOn = true;
  private static boolean settingsChanged;
  public static boolean showHints;
  public final static String[] menuTexts = new String[6];
  public final static String[] playerTitles = new String[4];
  public static String[] playerNames = { "", "", "", "", "", "" };
  /**
   * Three rows of four, and each row is filled with its own row index.
   */
  public static int[][] playerTypes = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 } };
  public static String inputText = "";
  public static int[] scores = { 0, 0, 0, 0 };
  private static int[] roundScores = { 0, 0, 0, 0 };
  public static String titleText;
  private static int titleWidth;
  public static int listSize;
  private static int listOffset;
  public static int listSelection;
  public static int[][] highScores;
  /**
   * 45 one-character strings: A to Z, then 0 to 9, then nine punctuation marks, in that order.
   */
  public final static String[] inputChars = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
      "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "-",
      "+", "!", "*", "?", ":", "_" };
  private static boolean inputActive;
  /**
   * Four rows of five counters, all zero at start.
   */
  public static int[][] statistics = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
  public static int charIndex;
  public static boolean dialogOpen;
  public static boolean dialogResult;
  private static boolean dialogClosing;
  public static int dialogType;
  private static boolean keyHeld;
  private static boolean keyRepeat;
  private static int zoomLevel = 1;
  private static int zoomTarget = 1;
  private static int zoomStep = 1;
  private static int zoomX;
  private static int zoomY;
  public static int boardSize;
  private static boolean firstRun = true;
  /**
   * savedState and saveBuffer are each 64 bytes long.
   */
  private static byte[] savedState = new byte[64];
  public static byte[] saveBuffer = new byte[64];
  private static int saveLength;
  private static byte saveVersion;
  private static boolean saveLoaded;
  private static int loadStep;
  private static int loadTotal;
  private static int loadProgress;
  public static boolean loadingComplete;
  private static boolean softLeftPressed;
  private static boolean softRightPressed;
  public static boolean fireHeld;
  private static boolean firePressed;
  public static boolean anyKeyPressed;
  private static boolean upPressed;
  private static boolean downPressed;
  public static String[] textLines;
  public static String helpText;
  private static int pageNumber = 1;
  private static int pageTotal = 1;
  private static int lineNumber = 1;
  private static int lineTotal = 1;
  public static int textX;
  public static int textY;
  private static boolean textScrolling;
  private static boolean textFinished;
  public static int boardX;
  public static int boardY;
  /**
   * The board and tile sizes start with these fixed pixel-free defaults, and since none is final
   * they can be changed at run time.
   */
  public static int boardWidth = 104;
  public static int boardHeight = 101;
  public static int tileWidth = 15;
  public static int tileHeight = 11;
  public static int panelWidth = 15;
  public static int panelHeight = 10;
  private static int hoverIndex;
  private static int highlightX = -1;
  private static int highlightY = -1;
  private static int dragX;
  private static int dragY;
  private static int dragState;
  public static boolean pieceRotated;
  public static boolean pieceFlipped;
  public static int moveCount;
  public static int turnCount;
  public static boolean aiThinking;
  private static int[] moveHistory = new int[30];
  /**
   * Stays null until some code assigns it, so drawing through it before then throws
   * NullPointerException.
   */
  public static Graphics graphics = null;
  private static int gameStatus;
  private static Graphics currentGraphics = null;
  private static boolean isPaused;
  private static long nowMillis;
  protected static Image backBuffer;
  protected static Graphics backBufferGraphics;
  private static boolean forceRedraw;
  private static int screenWidthAlt;
  private static int screenHeight;
  private static Display display;
  private static boolean started;
  private static MIDlet midlet;
  /**
   * The frame delay starts at 100 milliseconds.
   */
  private static int frameDelayMs = 100;
  private long lastFrameMillis;
  private Image bufferImage = null;
  private Graphics bufferGraphics = null;
  static int frameDelta;
  private static long lastPaintTime;
  private static int paintTotalMs;
  private static int animTickAlt;
  static GameCanvas instance;
  private static long nextVibrateMillis;
  private static byte[] keyPrev;
  private static byte[] keyState;
  private static int noValue = -9999;
  private static int shakeTimer;
  private static Hashtable intOverrides;
  private static Hashtable intDefaults;
  private static int valueLimit = 256;
  private static Random rng;
  private static int valueCap = 256;
  private static int bufferSize = 804;
  private static String lastSoundName;
  private static InputStream chunkStream;
  private static int soundPos;
  private static short chunkCount;
  private static int[] chunkOffsets;
  private static short chunkTotal;
  private static short[] chunkStarts;
  private static int soundIndex;
  private static int chunkByte;
  private static boolean chunkReady;
  private static byte[] skipBuffer;
  private static byte[][] soundBank;
  private static int bytesRead;
  private static int stringCount;
  /**
   * Text is decoded with the UTF-8 charset name.
   */
  private static String encoding = "UTF-8";
  private static byte[] stringData;
  private static int[] stringOffsets;
  private static String[] stringCache;
  /**
   * Thirteen language codes, used as they stand; langES holds "SP".
   */
  private static String langEN = "EN";
  private static String langDE = "DE";
  private static String langFR = "FR";
  private static String langIT = "IT";
  private static String langES = "SP";
  private static String langBR = "BR";
  private static String langPT = "PT";
  private static String langPL = "PL";
  private static String langJP = "JP";
  private static String langCN = "CN";
  private static String langKR = "KR";
  private static String langRU = "RU";
  private static String langTR = "TR";
  private static RecordStore recordStore;

  static {
    // unused tables
    int[] altColors = { 5146338, 16708503, 16152953, 7268725, 12474317, 15710804, 8816261 };
    int[] altColorIds = { 70, 68, 67 };
    int[] sideIds = { 6, 7 };
    (new int[1])[0] = 25;
    int[] sideIdsAlt = { 6, 7 };
    String[] rankNames = { "Beginner", "Rookie", "Amateur", "Pro", "Star", "Inventor", "Master", "Legend" };
    int[] playerColors = { 1788830, 15564837, 11737377, 3381290, 6949801, 12668957 };
  }

  /**
   * Stores the phase in nextState instead of acting on it, and sets loaded to true. No range check
   * is made, so any int is accepted. menuTop is reset to 0 on every call, even when the phase is
   * unchanged.
   */
  public static void setPhase(int phase) {
    nextState = phase;
    loaded = true;
    menuTop = 0;
  }


  /**
   * Changes the play mode and runs the entry work for the new mode. For example, going from
   * MODE_WATCH (2) to MODE_NORMAL (1) leaves prevGameMode at 2 and gameMode2 at 1. The player's
   * unplaced pieces are then added back, and slotCount is taken from turnCount instead of calling
   * refresh(). When the mode is NORMAL or EXTRA2, cells and cells[currentPlayer] must already be
   * set.
   */
  public static void setMode(int mode) {
    // The flag is set before the mode is stored. No branch below matches MODE_EXTRA1, so this is
    // all that entering it does here.
    if(mode == MODE_EXTRA1) {
      forceRedraw2 = true;
    }
    // The old mode has to be saved before gameMode2 is overwritten, because the NORMAL branch
    // tests it against MODE_WATCH.
    prevGameMode = gameMode2;
    gameMode2 = mode;
    hintShown = true;
    if(gameMode2 == MODE_NORMAL) {
      // Walks a fixed 21 pieces, so pieces needs at least 21 entries or an
      // ArrayIndexOutOfBoundsException is thrown. Only pieces still in state 0 are passed to
      // addPiece.
      for(int i = 0; i < 21; i++) {
        if(cells[currentPlayer].pieces[i].state == 0) {
          cells[currentPlayer].addPiece(cells[currentPlayer].pieces[i]);
        }
      }
      // Returning from watch mode restores slotCount from turnCount. Every other previous mode
      // calls refresh() instead.
      if(prevGameMode == MODE_WATCH) {
        cells[currentPlayer].slotCount = turnCount;
      } else {
        cells[currentPlayer].refresh();
      }
      return;
    } else if(gameMode2 == MODE_EXTRA2) {
      // The bonus counter restarts from zero each time this mode is entered.
      bonusCount = 0;
      // The selected piece is added to the bag first. selectedPiece() is then called again, and
      // when it returns a piece that piece is put in state 1. This is what keeps it out of the
      // state-0 scan below.
      cells[currentPlayer].bag.add(cells[currentPlayer].selectedPiece());
      Piece piece;
      if((piece = cells[currentPlayer].selectedPiece()) != null) {
        piece.state = 1;
      }
      // list the indices of the pieces still in state 0
      int c = 0;
      // slots fills from index 0 in ascending piece order, with c counting the entries. If only
      // pieces 0, 4 and 7 are in state 0, slots[0] to slots[2] become 0, 4 and 7, and c ends at 3.
      for(int i = 0; i < 21; i++) {
        if(cells[currentPlayer].pieces[i].state == 0) {
          cells[currentPlayer].slots[c] = i;
          c++;
        }
      }
      for(int i = c; i < 21; i++) {
        cells[currentPlayer].slots[i] = 0;
      }
    }else if(gameMode2 == MODE_ZEN) {
      // evaluateRound runs once each time setMode is called with MODE_ZEN, even if the mode was
      // already MODE_ZEN.
      evaluateRound();
    }else if(gameMode2 == MODE_ROOKIE) {
      // Entering rookie mode restarts frameTick from 0.
      frameTick = 0;
    }
  }

}
