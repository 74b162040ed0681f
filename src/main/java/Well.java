/*
 * Keeps the state of one well: its 21 pieces, a doubly linked list of the pieces still unplaced
 * (firstCell to lastCell through prev and next), the stack of placed piece indices, the score and
 * a LevelMap whose cellData lists candidate wall points as triples with x and y first. createWells
 * builds every well and its board. canFit and updateCell test pieces against those wall points,
 * removeCell commits a placement and unlinks the piece, and the select methods move the cursor
 * through the list. For planning, reset clears the search state and may rebuild the size buckets;
 * planMove then walks candidate pieces and target points until it writes x, y, orientation and
 * groupIndex into the chosen piece and sets done.
 */
import java.util.Vector;

final class Well {

	/**
	 * Screen offset and frame index that drawPiece derives from this well's start position.
	 */
	private int spriteX, spriteY, spriteFrame;

	/**
	 * Filled from Piece.loadShapes; the code reads a piece back as cells[piece.index], so each
	 * piece's index is expected to equal its slot here.
	 */
	Piece[] cells;

	/**
	 * Ends of the unplaced list; removeFromList keeps them current, and reset may move them to the
	 * ends of its size buckets.
	 */
	private Piece firstCell, lastCell;

	/**
	 * Unplaced pieces with delay 0, split by cell count into five, four and fewer than four; reset
	 * rebuilds them and removeCell drops placed pieces.
	 */
	private Vector fiveCells, fourCells, smallCells;

	/**
	 * How far planMove has stepped through each bucket; pickRandomTarget and pickOrderedTarget
	 * zero all three for each new target.
	 */
	private int fiveIndex, fourIndex, smallIndex;

	/**
	 * selectedIndex is the piece under the cursor, or -1 for none; stackSize counts placed pieces
	 * and never passes 21.
	 */
	int selectedIndex, stackSize;

	/**
	 * stackIndices holds placed piece indices in placement order; cellIds maps tray slots 0 to 20
	 * to piece indices and is filled by createWells.
	 */
	int[] stackIndices, cellIds;

	/**
	 * 0 to 3 when there are four wells, 4 or 5 when there are two.
	 */
	int direction;

	private int posX, posY;

	/**
	 * score grows in removeCell by each placed piece's cell count plus the completion bonus; this
	 * class only zeroes rotateCount.
	 */
	int score, rotateCount;

	/**
	 * Set when no piece can be placed or the planner commits nothing; drawPiece then switches the
	 * marker to color 6.
	 */
	boolean finished;

	/**
	 * Filled by countCellTypes from unplaced delay 0 pieces; createWells sets all five counters to
	 * zero.
	 */
	int type5Count;

	private int type4Count, type3Count, type2Count;

	int type1Count;

	/**
	 * mode picks the planMove strategy (0, 1 or 2). Despite their names, bestX and bestY store the
	 * best orientation and group index, and bestIndex stores the wall point.
	 */
	private int mode, bestScore, bestIndex, bestX, bestY;

	private Piece bestCell;

	/**
	 * Index of the wall point currently being scored, counted in triples of board.cellData.
	 */
	private int targetIndex;

	/**
	 * Piece that planMove scores on its current pass.
	 */
	private Piece currentCell;

	/**
	 * triedCount counts random targets drawn. minType is the smallest cell count a piece needs
	 * before it is scored. stepCount is only zeroed here.
	 */
	private int triedCount, stepCount, minType;

	LevelMap board;

	/**
	 * Set by modes 0 and 1 once any score above the current best is recorded; it cuts the limited
	 * sweep short.
	 */
	private boolean bestFound;

	int spawnY;

	/**
	 * Set when planMove commits and makes later calls return at once; no method in this class
	 * clears it.
	 */
	boolean done;

	// Opening moves: [pattern][relative direction] = {piece index, orientation, group index}
	private static final int[][][] spawnTable = {
			{{2, 1, 3}, {2, 7, 3}, {2, 6, 1}, {2, 2, 1}},
			{{11, 3, 1}, {11, 2, 2}, {11, 1, 1}, {11, 2, 1}},
			{{12, 0, 4}, {12, 1, 1}, {12, 3, 4}, {12, 2, 1}},
			{{13, 2, 1}, {13, 1, 1}, {13, 0, 1}, {13, 3, 3}},
			{{14, 4, 1}, {14, 5, 1}, {14, 6, 1}, {14, 7, 1}}
	};

	/**
	 * Four start positions as (x, y), picked by rotation slot in createWells.
	 */
	public static final int[][] cornerOffsets = {{0, 19}, {0, 0}, {19, 0}, {19, 19}};

	/**
	 * Two start positions as (x, y), used by the two-well level.
	 */
	public static final int[][] altOffsets = {{4, 9}, {9, 4}};

	/**
	 * Sets only scalars and the two 21-slot arrays; createWells supplies the pieces, list, buckets
	 * and board afterwards.
	 */
	private Well(int direction, int mode, int posX, int posY) {
		this.direction = direction;
		this.posX = posX;
		this.posY = posY;
		this.mode = mode;
		this.stackSize = 0;
		this.stackIndices = new int[21];
		this.cellIds = new int[21];
		this.firstCell = null;
		this.lastCell = null;
		this.selectedIndex = 0;
	}

	/**
	 * Levels 0, 2, 3 and 4 get four wells on cornerOffsets, any other level two wells on
	 * altOffsets. The seat offset from dir chooses which start position well 0 takes, and each
	 * later well takes the next slot. In demo mode the offset is 0, so well i starts at slot i.
	 */
	public static Well[] createWells(int dir, int level, int[] modes) {
		int wellCount = 2;
		int[][] posMap = altOffsets;
		if (level == 0 || level == 2 || level == 3 || level == 4) {
			wellCount = 4;
			posMap = cornerOffsets;
		}
		LevelMap.setLevel(level);
		Well[] newWells = new Well[wellCount];
		int clockwise = dir;
		if (level == 1) {
			clockwise = dir - 4;
		}
		if(GameCanvas.demoMode){
			clockwise = 0;
		}
		// Negates and wraps the offset. With four wells and dir 1, the slot is (-1 + 4) % 4 = 3,
		// so wells 0 to 3 start at {19,19}, {0,19}, {0,0} and {19,0}.
		clockwise = (-clockwise + wellCount) % wellCount;
		for (int i = 0; i < wellCount; i++) {
			// Two-well seats get directions 4 and 5, four-well seats get 0 to 3. modes may be
			// null, which gives every well mode 0.
			newWells[i] = new Well(i + (wellCount == 2 ? 4 : 0), modes == null ? 0
					: modes[i], posMap[clockwise][0], posMap[clockwise][1]);
			newWells[i].cells = Piece.loadShapes();
			newWells[i].type5Count = newWells[i].type4Count = newWells[i].type3Count = newWells[i].type2Count = newWells[i].type1Count = 0;
			newWells[i].fiveCells = new Vector();
			newWells[i].fourCells = new Vector();
			newWells[i].smallCells = new Vector();
			// Links the pieces in array order, so the unplaced list starts as cells[0] through to
			// the last piece.
			for (int t = 0; t < newWells[i].cells.length; t++) {
				Piece e = newWells[i].cells[t];
				e.prev = newWells[i].lastCell;
				e.next = null;
				if (newWells[i].firstCell == null) {
					newWells[i].firstCell = e;
				}
				if (newWells[i].lastCell != null) {
					newWells[i].lastCell.next = e;
				}
				newWells[i].lastCell = e;
			}
			newWells[i].board = LevelMap.generate(newWells[i].posX,
					newWells[i].posY);
			clockwise = (clockwise + 1) % wellCount;
			// Copies the first 21 piece indices, so loadShapes must return at least 21 pieces.
			for (int j = 0; j < 21; j++) {
				newWells[i].cellIds[j] = newWells[i].cells[j].index;
			}
		}
		if(GameCanvas.demoMode){
			if(GameCanvas.gameType == 1){
				// Alternates 4 and 5 starting from dir. For example, with dir 5 well 0 gets (9 %
				// 2) + 4 = 5 and well 1 gets 4.
				for(int p=0;p < newWells.length;p++){
					newWells[p].direction = ((dir + 4 + p)%2 + 4);
				}
			}
			else{
				for(int p=0;p < newWells.length;p++){
					// Counts up from dir modulo 4, so dir 3 gives wells 0 to 3 the directions 3,
					// 0, 1 and 2.
					newWells[p].direction = (dir + p)%4;
				}
			}
		}
		return newWells;
	}

	/**
	 * Draws the placed pieces in placement order.
	 */
	public final void flushStack() {
		for (int i = 0; i < stackSize; i++) {
			cells[stackIndices[i]].draw();
		}
	}

	/**
	 * Draws each placed piece's shadow; only the most recently placed one is drawn with true.
	 */
	public final void animateStack() {
		for (int i = 0; i < stackSize; i++) {
			if (i == stackSize - 1) {
				cells[stackIndices[i]].drawShadow(true);
			} else {
				cells[stackIndices[i]].drawShadow(false);
			}
		}
	}

	/**
	 * With extendedRules, level 2 accepts any of the four corners, level 1 accepts either two-well
	 * start, levels 0 and 3 test direction against selectedFlags or fall back to the corner check,
	 * and any other level gives false. Without extendedRules, level 2 accepts only corner slots 0
	 * and 2 and other levels accept only slot 0. posMap is set only for levels 0 to 4 there, so
	 * the level must lie in that range.
	 */
	public final boolean isValidPosition(int level) {
		if (GameCanvas.extendedRules) {
			int[][] posMap = null;
			if (level == 1) {
				posMap = altOffsets;
			} else if (level == 0) {
				posMap = cornerOffsets;
			} else if (level == 2) {
				posMap = cornerOffsets;
			} else if (level == 3) {
				posMap = cornerOffsets;
			}
			if (level == 2) {
				if ((posX == posMap[3][0] && posY == posMap[3][1])
						|| (posX == posMap[0][0] && posY == posMap[0][1])
						|| (posX == posMap[1][0] && posY == posMap[1][1])
						|| (posX == posMap[2][0] && posY == posMap[2][1])) {
					return true;
				}
				return false;
			}
			if (level == 1) {
				if ((posX == posMap[0][0] && posY == posMap[0][1])
						|| (posX == posMap[1][0] && posY == posMap[1][1])) {
					return true;
				}
				return false;
			}
			if (level == 0 || level == 3) {
				if (GameCanvas.selectMode == 3) {
					// Takes the highest index whose flag is 1. If no flag is set, it stays 0, so
					// direction 0 is rejected.
					int flagged = 0;
					for (int i = 0; i < 4; i++) {
						if (GameCanvas.selectedFlags[i] == 1) {
							flagged = i;
						}
					}
					if (direction == flagged) {
						return false;
					}
					return true;
				} else if (GameCanvas.selectMode == 2) {
					// oppositeI gets the highest flagged index and flagged the next highest. For
					// example, flags {1,0,1,1} give 3 and 2, so directions 2 and 3 are rejected.
					int oppositeI = 0;
					int flagged = 0;
					for (int i = 0; i < 4; i++) {
						if (GameCanvas.selectedFlags[i] == 1) {
							oppositeI = i;
						}
					}
					for (int i = 0; i < 4; i++) {
						if (GameCanvas.selectedFlags[i] == 1 && i != oppositeI) {
							flagged = i;
						}
					}
					if (direction == oppositeI || direction == flagged) {
						return false;
					}
					return true;
				}
				if ((posX == posMap[3][0] && posY == posMap[3][1])
						|| (posX == posMap[0][0] && posY == posMap[0][1])
						|| (posX == posMap[1][0] && posY == posMap[1][1])
						|| (posX == posMap[2][0] && posY == posMap[2][1])) {
					return true;
				}
				return false;
			}
			return false;
		}
		int[][] posMap = null;
		if (level == 1) {
			posMap = altOffsets;
		} else if (level == 0) {
			posMap = cornerOffsets;
		} else if (level == 2) {
			posMap = cornerOffsets;
		} else if (level == 3) {
			posMap = cornerOffsets;
		} else if (level == 4) {
			posMap = cornerOffsets;
		}
		if (level == 2) {
			if ((posX == posMap[0][0] && posY == posMap[0][1])
					|| (posX == posMap[2][0] && posY == posMap[2][1]))
				return true;
			else
				return false;
		} else {
			if ((posX == posMap[0][0] && posY == posMap[0][1]))
				return true;
			else
				return false;
		}
	}

	/**
	 * Returns false as soon as any delay 0 piece fits at some wall point in some orientation and
	 * group; otherwise it sets finished and returns true. Pieces excluded by the demo cursor rules
	 * are not tested. When there are no wall points and more than one piece is placed, every piece
	 * is also deactivated.
	 */
	public final boolean canFit() {
		if (board.wallCount > 0 || stackSize <= 1) {
			for (int j = 0; j < board.wallCount; j++) {
				int i = board.cellData[j * 3];
				int k = board.cellData[j * 3 + 1];
				for (int m = 0; m < 21; m++) {
					Piece l = cells[m];
					// Cursor slot is row * 5 + column; for example, row 4 and column 1 give 21.
					int cursorPos = GameCanvas.cursorRow * 5 + GameCanvas.cursorCol;
					// In demo mode, when the position test passes, one-cell pieces are not counted
					// at cursor slots 21, 24 and 28, or at 27 when direction is 0 or 1.
					if (isValidPosition(GameCanvas.gameType) && GameCanvas.demoMode
							&& l.cellCount == 1
							&& (cursorPos == 21 || cursorPos == 24
									|| cursorPos == 28 || (cursorPos == 27 && direction / 2 == 0)))
						continue;
					if (isValidPosition(GameCanvas.gameType) && GameCanvas.demoMode
							&& l.cellCount == 2
							&& cursorPos == 21)
						continue;
					if (l.delay == 0) {
						for (int n = 0; n < l.frameCount; n++) {
							for (int i1 = 0; i1 < l.groupCount; i1++) {
								if (l.fitsAt(i, k, n, i1, board)) {
									return false;
								}
							}
						}
					}
				}
			}

			finished = true;
			return true;
		}
		finished = true;
		for (int i = 0; i < 21; i++) {
			cells[i].active = false;
		}
		return true;
	}

	/**
	 * Sets cell.active to whether the piece fits at any wall point in any orientation and group.
	 * The demo cursor rules force it false first, and with no wall points the flag is left as it
	 * was.
	 */
	public final void updateCell(Piece cell) {
		int cursorPos = GameCanvas.cursorRow * 5 + GameCanvas.cursorCol;
		if (isValidPosition(GameCanvas.gameType) && GameCanvas.demoMode && cell.cellCount == 1
				&& (cursorPos == 21 || cursorPos == 24 || cursorPos == 28
						|| (cursorPos == 27 && direction / 2 == 0))) {
			cell.active = false;
			return;
		}
		if (isValidPosition(GameCanvas.gameType) && GameCanvas.demoMode && cell.cellCount == 2
				&& cursorPos == 21) {
			cell.active = false;
			return;
		}
		if (board.wallCount <= 0) {
			return;
		}
		for (int i1 = 0; i1 < board.wallCount; i1++) {
			int x = board.cellData[i1 * 3];
			int y = board.cellData[i1 * 3 + 1];

			for (int n = 0; n < cell.frameCount; n++) {
				for (int i = 0; i < cell.groupCount; i++) {
					if (cell.fitsAt(x, y, n, i, board)) {
						cell.active = true;
						return;
					}
				}
			}
			// Cleared after each point with no fit; a later point that fits still sets it true and
			// returns.
			cell.active = false;
		}
	}

	/**
	 * Start position picks the marker frame. In type 1, altOffsets[0] maps to frame 8 at (0,0) and
	 * the other start to frame 7 at (64,0). In the other types, {19,19} maps to frame 3 at
	 * (64,68), {0,19} to frame 2 at (0,68), {0,0} to frame 0 at (0,0) and the rest to frame 1 at
	 * (64,0).
	 */
	public final void drawPiece() {
		GameCanvas.sprites[13].setColor(direction);
		if (GameCanvas.gameType == 1) {
			GameCanvas.sprites[14].setColor(direction - 4);
		}
		int[][] posMap = null;
		posMap = GameCanvas.gameType == 1 ? altOffsets : cornerOffsets;
		if (GameCanvas.gameType == 1) {
			if (posX == posMap[0][0] && posY == posMap[0][1]) {
				spriteX = 0;
				spriteY = 0;
				spriteFrame = 8;
			} else {
				spriteX = 64;
				spriteY = 0;
				spriteFrame = 7;
			}
		} else {
			if (posX == posMap[3][0] && posY == posMap[3][1]) {
				spriteX = 64;
				spriteY = 68;
				spriteFrame = 3;
			} else if (posX == posMap[0][0] && posY == posMap[0][1]) {
				spriteX = 0;
				spriteY = 68;
				spriteFrame = 2;
			} else if (posX == posMap[1][0] && posY == posMap[1][1]) {
				spriteX = 0;
				spriteY = 0;
				spriteFrame = 0;
			} else {
				spriteX = 64;
				spriteY = 0;
				spriteFrame = 1;
			}
		}
		GameCanvas.sprites[8].setColor(direction);
		if (finished) {
			GameCanvas.sprites[8].setColor(6);
			// Draws only while placedCount is below the well count (2 in type 1, otherwise 4).
			// Every call raises placedCount and nothing in this class lowers it.
			if ((GameCanvas.placedCount < 2 && GameCanvas.gameType == 1)
					|| (GameCanvas.placedCount < 4 && GameCanvas.gameType != 1)) {
				GameCanvas.sprites[8].drawFrame(GameCanvas.pieceImages, spriteFrame,
						spriteX, spriteY, 0);
			}
		} else {
			if ((GameCanvas.placedCount < 2 && GameCanvas.gameType == 1)
					|| (GameCanvas.placedCount < 4 && GameCanvas.gameType != 1)) {
				GameCanvas.sprites[8].setImage(GameCanvas.shadowImage);
				GameCanvas.sprites[8].drawFrame(GameCanvas.pieceImages, spriteFrame,
						spriteX, spriteY, 0);
			}
		}
		GameCanvas.placedCount++;
		if (GameCanvas.gameType == 1) {
			// In type 1 the overlay frame 9 is drawn on every call, whatever placedCount is.
			GameCanvas.sprites[8].drawFrame(GameCanvas.overlayImage, 9, 0, 0, 0);
		}
	}

	/**
	 * Draws the selected piece in mode 1, then redraws the last placed piece after it. A piece
	 * must be selected.
	 */
	public final void stepDown() {
		getSelectedCell().drawWithMode(1);
		if (stackSize > 0) {
			cells[stackIndices[stackSize - 1]].draw();
		}
	}

	public final Piece getSelectedCell() {
		if (selectedIndex == -1)
			return null;
		return cells[selectedIndex];
	}

	/**
	 * Selects the first active piece in the unplaced list, or -1 if none is active or the list is
	 * empty. When GameCanvas.phase is above 1, the active check is skipped and firstCell is taken.
	 */
	public final void selectNext() {
		if (firstCell != null) {
			selectedIndex = firstCell.index;
			while (GameCanvas.phase <= 1
					&& !cells[selectedIndex].active) {
				if (selectedIndex == lastCell.index) {
					selectedIndex = -1;
					break;
				}
				if (cells[selectedIndex].next != null) {
					selectedIndex = cells[selectedIndex].next.index;
				}
			}
		} else {
			selectedIndex = -1;
		}
	}

	/**
	 * Steps back through the list, wrapping from firstCell to lastCell. selectedIndex must not be
	 * -1 here.
	 */
	public final void selectPrevious() {
		if (cells[selectedIndex] == firstCell) {
			if (lastCell == null) {
				selectedIndex = -1;
			} else {
				selectedIndex = lastCell.index;
			}
		} else {
			selectedIndex = cells[selectedIndex].prev.index;
		}
	}

	/**
	 * Steps forward; past lastCell it wraps through selectNext, which skips inactive pieces.
	 */
	public final void selectFollowing() {
		if (cells[selectedIndex] == lastCell) {
			selectNext();
		} else {
			selectedIndex = cells[selectedIndex].next.index;
		}
	}

	/**
	 * Moves the selection to the other tray row and picks the nearest piece with delay 0, first
	 * searching down and then up by piece index. If none is found within that row's index range,
	 * the selection is left unchanged. A selection at slot rowSize exactly starts the search from
	 * itself over slots 0 to rowSize.
	 */
	public final void findNearestFree() {
		int down = selectedIndex;
		int slot = 0;
		for (int i = 0; i < 21; i++) {
			if (cellIds[i] == selectedIndex) {
				slot = i;
				break;
			}
		}
		int lowSlot;
		int highSlot;
		// Jump to the other tray row, then search outwards from there
		if (slot <= GameCanvas.rowSize - 1) {
			if (cellIds[slot + (GameCanvas.rowSize + 1)] > 0) {
				down = cellIds[slot + (GameCanvas.rowSize + 1)];
			}
			lowSlot = GameCanvas.rowSize + 1;
			highSlot = 20;
		} else {
			if (slot >= GameCanvas.rowSize + 1) {
				down = cellIds[slot - (GameCanvas.rowSize + 1)];
			}
			lowSlot = 0;
			highSlot = GameCanvas.rowSize;
		}
		int up = down;
		// Bounds are the piece indices at the row's first and last slots. For example, with
		// rowSize 10 and a selection in slot 3, the search starts at cellIds[14] and tries 14, 14,
		// 13, 15, 12 and so on until it passes cellIds[11] and cellIds[20].
		while (down >= cellIds[lowSlot]
				|| up <= cellIds[highSlot]) {
			if (down >= cellIds[lowSlot]
					&& cells[down].delay == 0) {
				selectedIndex = down;
				return;
			}
			if (up <= cellIds[highSlot]
					&& cells[up].delay == 0) {
				selectedIndex = up;
				return;
			}
			down--;
			up++;
		}
	}

	/**
	 * Zeroes the search state for a new planMove.
	 */
	public final void reset() {
		bestScore = 0;
		bestIndex = 0;
		bestCell = null;
		bestX = 0;
		bestY = 0;
		fiveIndex = 0;
		fourIndex = 0;
		smallIndex = 0;
		bestFound = false;
		targetIndex = 0;
		triedCount = 0;
		// In mode 2, or when the current stage passes the position test, the list and buckets are
		// kept as they are and the search starts at firstCell.
		if (mode == 2
				|| GameCanvas.stages[GameCanvas.stageIndex].isValidPosition(GameCanvas.gameType)) {
			currentCell = firstCell;
		} else {
			fiveCells.removeAllElements();
			fourCells.removeAllElements();
			smallCells.removeAllElements();
			for (int i = 0; i < cells.length; i++) {
				Piece cell = cells[i];
				if (cell.delay == 0) {
					if (cell.cellCount == 5) {
						fiveCells.addElement(cell);
					} else if (cell.cellCount == 4) {
						fourCells.addElement(cell);
					} else if (cell.cellCount < 4) {
						smallCells.addElement(cell);
					}
				}
			}
			// firstCell becomes the first piece of the largest nonempty bucket and lastCell the
			// last of the smallest, so a sweep runs from five-cell pieces down to small ones. The
			// prev and next links are left untouched. If every bucket is empty, both ends and
			// currentCell keep their old values.
			if (!fiveCells.isEmpty()) {
				firstCell = (Piece) fiveCells.firstElement();
				currentCell = (Piece) fiveCells.firstElement();
			} else {
				if (!fourCells.isEmpty()) {
					firstCell = (Piece) fourCells.firstElement();
					currentCell = (Piece) fourCells.firstElement();
				} else {
					if (!smallCells.isEmpty()) {
						firstCell = (Piece) smallCells.firstElement();
						currentCell = (Piece) smallCells.firstElement();
					}
				}
			}
			if (!smallCells.isEmpty()) {
				lastCell = (Piece) smallCells.lastElement();
			} else {
				if (!fourCells.isEmpty()) {
					lastCell = (Piece) fourCells.lastElement();
				} else {
					if (!fiveCells.isEmpty()) {
						lastCell = (Piece) fiveCells.lastElement();
					}
				}
			}
		}
		stepCount = 0;
		minType = 0;
		rotateCount = 0;
	}

	/**
	 * Each loop pass either places an opening piece or scores one candidate piece at the current
	 * target and then advances piece or target. The loop ends when a target picker reports that
	 * targets are exhausted or the selected piece fits somewhere. The three mode blocks differ
	 * only in how they step: mode 0 draws random targets and samples a third of the large buckets,
	 * mode 1 takes targets in order and samples two thirds, and mode 2 walks the linked list.
	 * Returns false only for an unknown mode.
	 */
	public final boolean planMove() {
		if (done)
			return true;
		int i2 = 0;
		if (board.wallCount <= 0
				|| (firstCell == null)) {
			finished = true;
			selectedIndex = -1;
			return true;
		}
		if (mode == 0) {
			i2 = 0;
			while (i2 == 0) {
				// Opening move, made only when no piece is placed and there are four stages: the
				// start point itself is the target.
				if (stackSize == 0 && GameCanvas.stages.length == 4) {
					if (isValidPosition(GameCanvas.gameType)
							&& getSelectedCell() != null
							&& getSelectedCell().active) {
						int startX = posX;
						int startY = posY;
						Piece piece = getSelectedCell();
						for (int i4 = 0; i4 < piece.frameCount; i4++) {
							for (int w = 0; w < piece.groupCount; w++) {
								// There is no break here, so the last orientation and group that
								// fit are the ones kept.
								if (piece.fitsAt(startX, startY, i4, w, board)) {
									cells[selectedIndex].x = posX;
									cells[selectedIndex].y = posY;
									cells[selectedIndex].orientation = i4;
									cells[selectedIndex].groupIndex = w;
								}
							}
						}
					} else {
						// Picks a random pattern; its piece is the same in every row. turn is the
						// seat relative to baseRotation; for example, direction 2 with
						// baseRotation 3 gives (2 - 3 + 4) % 4 = 3, so pattern 0 uses orientation
						// 2 and group 1.
						int pattern = GameCanvas.randomInt(0, spawnTable.length);
						selectedIndex = spawnTable[pattern][0][0];
						cells[selectedIndex].x = posX;
						cells[selectedIndex].y = posY;
						int turn = ((direction - GameCanvas.baseRotation) + 4) % 4;
						cells[selectedIndex].orientation = spawnTable[pattern][turn][1];
						cells[selectedIndex].groupIndex = spawnTable[pattern][turn][2];
					}
					i2 = 1;
				} else {
					// While fewer than 3 pieces are placed, only five-cell pieces are scored.
					if (stackSize < 3) {
						minType = 5;
					} else {
						minType = 0;
					}
					boolean asElement = false;
					int gameType = GameCanvas.gameType;
					int targetX = board.cellData[targetIndex * 3];
					int targetY = board.cellData[targetIndex * 3 + 1];
					int tile = board.getTileValue(targetX, targetY);
					int w = currentCell.cellCount;
					// When the position test passes and a piece is selected, that piece is
					// committed at the first wall point, orientation and group it fits. It is
					// scored against the current target, but placed at the point where it fit.
					if (isValidPosition(gameType)
							&& getSelectedCell() != null) {
						currentCell = getSelectedCell();
						for (int i5 = 0; i5 < board.wallCount; i5++) {
							int pointX = board.cellData[i5 * 3];
							int pointY = board.cellData[i5 * 3 + 1];
							for (int i6 = 0; i6 < currentCell.frameCount; i6++) {
								for (int i7 = 0; i7 < currentCell.groupCount; i7++) {
									if (currentCell.fitsAt(pointX, pointY, i6,
											i7, board)) {
										bestScore = currentCell
												.evaluate(targetX, targetY, i6, i7,
														board);
										bestIndex = i5;
										bestCell = currentCell;
										bestX = i6;
										bestY = i7;
										asElement = true;
										break;
									}
									// Each trial that does not fit clears the selection, so if
									// nothing fits, later passes skip this branch and search
									// instead.
									selectedIndex = -1;
								}
								if (asElement) {
									break;
								}
							}
							if (asElement) {
								break;
							}
						}
					} else if (tile < 0 && pickRandomTarget()) {
						asElement = true;
					} else {
						// Keeps the highest score above bestScore. Because the test is strict,
						// ties keep the earlier candidate, and since bestScore starts at 0, a
						// score must be positive to be recorded.
						if (w >= minType
								&& currentCell.active) {
							for (int i5 = 0; i5 < currentCell.frameCount; i5++) {
								for (int i6 = 0; i6 < currentCell.groupCount; i6++) {
									int value = currentCell.evaluate(
											targetX, targetY, i5, i6,
											board);
									if (value > bestScore) {
										bestScore = value;
										bestIndex = targetIndex;
										bestCell = currentCell;
										bestX = i5;
										bestY = i6;
										bestFound = true;
									}
								}
							}
						}
						if (currentCell == lastCell) {
							asElement = pickRandomTarget();
						} else {
							int i5 = 0;
							int i6 = 0;
							if (!fiveCells.isEmpty()) {
								// Limited sweep first. With 9 five-cell pieces a third gives 3 to
								// try; with 5 it gives 1, which is not above 1, so all 5 are
								// tried.
								if (fiveCells.size() / 3 > 1) {
									i5 = fiveCells.size() / 3;
								} else {
									i5 = fiveCells.size();
								}
							}
							if (!fourCells.isEmpty()) {
								if (fourCells.size() / 3 > 1) {
									i6 = fourCells.size() / 3;
								} else {
									i6 = fourCells.size();
								}
							}
							if (fiveIndex < i5) {
								currentCell = (Piece) fiveCells
										.elementAt(fiveIndex);
								fiveIndex++;
							}
							if (fiveIndex >= i5
									&& fourIndex < i6) {
								currentCell = (Piece) fourCells
										.elementAt(fourIndex);
								fourIndex++;
							}
							boolean asElement2 = false;
							// Once the limited sweep ends, a recorded score jumps to lastCell so
							// the next pass scores it and moves to a new target. Without a
							// recorded score, a full sweep over all fives, then fours, then small
							// pieces follows.
							if (fiveIndex >= i5
									&& fourIndex >= i6) {
								if (bestFound) {
									currentCell = lastCell;
								} else {
									asElement2 = true;
								}
							}
							if (asElement2) {
								int fiveTotal = 0;
								int fourTotal = 0;
								if (!fiveCells.isEmpty()) {
									fiveTotal = fiveCells.size();
								}
								if (!fourCells.isEmpty()) {
									fourTotal = fourCells.size();
								}
								if (fiveIndex < fiveTotal) {
									currentCell = (Piece) fiveCells
											.elementAt(fiveIndex);
									fiveIndex++;
								}
								if (fiveIndex >= fiveTotal
										&& fourIndex < fourTotal) {
									currentCell = (Piece) fourCells
											.elementAt(fourIndex);
									fourIndex++;
								}
								if (fourIndex >= fourTotal
										&& smallIndex < smallCells
												.size()) {
									currentCell = (Piece) smallCells
											.elementAt(smallIndex);
									smallIndex++;
								}
								if (bestFound
										|| (fiveIndex >= fiveTotal
												&& fourIndex >= fourTotal && smallIndex >= smallCells
												.size())) {
									currentCell = lastCell;
								}
							}
						}
					}
					// Writes the winner's wall point, orientation and group into the piece and
					// selects it. If nothing scored, the well is marked finished with no
					// selection.
					if (asElement) {
						if (bestCell != null) {
							selectedIndex = bestCell.index;
							bestCell.x = board.cellData[bestIndex * 3];
							bestCell.y = board.cellData[bestIndex * 3 + 1];
							bestCell.orientation = bestX;
							bestCell.groupIndex = bestY;
						} else {
							finished = true;
							selectedIndex = -1;
						}
						i2 = 1;
					} else {
						i2 = 0;
					}
				}
			}
			done = true;
			return true;
		}
		if (mode == 1) {
			i2 = 0;
			while (i2 == 0) {
				if (stackSize == 0 && GameCanvas.stages.length == 4) {
					if (isValidPosition(GameCanvas.gameType)
							&& getSelectedCell() != null
							&& getSelectedCell().active) {
						int startX = posX;
						int startY = posY;
						Piece piece = getSelectedCell();
						for (int frame = 0; frame < piece.frameCount; frame++) {
							for (int group = 0; group < piece.groupCount; group++) {
								if (piece.fitsAt(startX, startY, frame,
										group, board)) {
									cells[selectedIndex].x = posX;
									cells[selectedIndex].y = posY;
									cells[selectedIndex].orientation = frame;
									cells[selectedIndex].groupIndex = group;
								}
							}
						}
					} else {
						int pattern = GameCanvas.randomInt(0, spawnTable.length);
						selectedIndex = spawnTable[pattern][0][0];
						cells[selectedIndex].x = posX;
						cells[selectedIndex].y = posY;
						int turn = ((direction - GameCanvas.baseRotation) + 4) % 4;
						cells[selectedIndex].orientation = spawnTable[pattern][turn][1];
						cells[selectedIndex].groupIndex = spawnTable[pattern][turn][2];
					}
					i2 = 1;
				} else {
					if (stackSize < 3) {
						minType = 5;
					} else {
						minType = 0;
					}
					boolean asElement = false;
					int gameType = GameCanvas.gameType;
					int targetX = board.cellData[targetIndex * 3];
					int targetY = board.cellData[targetIndex * 3 + 1];
					int tile = board.getTileValue(targetX, targetY);
					int w = currentCell.cellCount;
					if (isValidPosition(gameType)
							&& getSelectedCell() != null) {
						currentCell = getSelectedCell();
						for (int i5 = 0; i5 < board.wallCount; i5++) {
							int pointX = board.cellData[i5 * 3];
							int pointY = board.cellData[i5 * 3 + 1];
							for (int i6 = 0; i6 < currentCell.frameCount; i6++) {
								for (int i7 = 0; i7 < currentCell.groupCount; i7++) {
									if (currentCell.fitsAt(pointX, pointY, i6,
											i7, board)) {
										bestScore = currentCell
												.evaluate(targetX, targetY, i6, i7,
														board);
										bestIndex = i5;
										bestCell = currentCell;
										bestX = i6;
										bestY = i7;
										asElement = true;
										break;
									}
									selectedIndex = -1;
								}
								if (asElement) {
									break;
								}
							}
							if (asElement) {
								break;
							}
						}
					} else if (tile < 0 && pickOrderedTarget()) {
						asElement = true;
					} else {
						if (w >= minType
								&& currentCell.active) {
							for (int i5 = 0; i5 < currentCell.frameCount; i5++) {
								for (int i6 = 0; i6 < currentCell.groupCount; i6++) {
									int value = currentCell.evaluate(
											targetX, targetY, i5, i6,
											board);
									if (value > bestScore) {
										bestScore = value;
										bestIndex = targetIndex;
										bestCell = currentCell;
										bestX = i5;
										bestY = i6;
										bestFound = true;
									}
								}
							}
						}
						if (currentCell == lastCell) {
							asElement = pickOrderedTarget();
						} else {
							int i5 = 0;
							int i6 = 0;
							if (!fiveCells.isEmpty()) {
								// Mode 1 samples two thirds instead. For example, 9 pieces give 18
								// / 3 = 6, and 2 pieces give 4 / 3 = 1, so both are tried.
								if (((fiveCells.size() << 1) / 3) > 1) {
									i5 = ((fiveCells.size() << 1) / 3);
								} else {
									i5 = fiveCells.size();
								}
							}
							if (!fourCells.isEmpty()) {
								if (((fourCells.size() << 1) / 3) > 1) {
									i6 = ((fourCells.size() << 1) / 3);
								} else {
									i6 = fourCells.size();
								}
							}
							if (fiveIndex < i5) {
								currentCell = (Piece) fiveCells
										.elementAt(fiveIndex);
								fiveIndex++;
							}
							if (fiveIndex >= i5
									&& fourIndex < i6) {
								currentCell = (Piece) fourCells
										.elementAt(fourIndex);
								fourIndex++;
							}
							boolean asElement2 = false;
							if (fiveIndex >= i5
									&& fourIndex >= i6) {
								if (bestFound) {
									currentCell = lastCell;
								} else {
									asElement2 = true;
								}
							}
							if (asElement2) {
								int fiveTotal = 0;
								int fourTotal = 0;
								if (!fiveCells.isEmpty()) {
									fiveTotal = fiveCells.size();
								}
								if (!fourCells.isEmpty()) {
									fourTotal = fourCells.size();
								}
								if (fiveIndex < fiveTotal) {
									currentCell = (Piece) fiveCells
											.elementAt(fiveIndex);
									fiveIndex++;
								}
								if (fiveIndex >= fiveTotal
										&& fourIndex < fourTotal) {
									currentCell = (Piece) fourCells
											.elementAt(fourIndex);
									fourIndex++;
								}
								if (fourIndex >= fourTotal
										&& smallIndex < smallCells
												.size()) {
									currentCell = (Piece) smallCells
											.elementAt(smallIndex);
									smallIndex++;
								}
								if (bestFound
										|| (fiveIndex >= fiveTotal
												&& fourIndex >= fourTotal && smallIndex >= smallCells
												.size())) {
									currentCell = lastCell;
								}
							}
						}
					}
					if (asElement) {
						if (bestCell != null) {
							selectedIndex = bestCell.index;
							bestCell.x = board.cellData[bestIndex * 3];
							bestCell.y = board.cellData[bestIndex * 3 + 1];
							bestCell.orientation = bestX;
							bestCell.groupIndex = bestY;
						} else {
							finished = true;
							selectedIndex = -1;
						}
						i2 = 1;
					} else {
						i2 = 0;
					}
				}
			}
			done = true;
			return true;
		}
		if (mode == 2) {
			i2 = 0;
			while (i2 == 0) {
				if (stackSize == 0 && GameCanvas.stages.length == 4) {
					if (isValidPosition(GameCanvas.gameType)
							&& getSelectedCell() != null
							&& getSelectedCell().active) {
						int startX = posX;
						int startY = posY;
						Piece piece = getSelectedCell();
						for (int frame = 0; frame < piece.frameCount; frame++) {
							for (int group = 0; group < piece.groupCount; group++) {
								if (piece.fitsAt(startX, startY, frame,
										group, board)) {
									cells[selectedIndex].x = posX;
									cells[selectedIndex].y = posY;
									cells[selectedIndex].orientation = frame;
									cells[selectedIndex].groupIndex = group;
								}
							}
						}
					} else {
						int pattern = GameCanvas.randomInt(0, spawnTable.length);
						selectedIndex = spawnTable[pattern][0][0];
						cells[selectedIndex].x = posX;
						cells[selectedIndex].y = posY;
						int turn = ((direction - GameCanvas.baseRotation) + 4) % 4;
						cells[selectedIndex].orientation = spawnTable[pattern][turn][1];
						cells[selectedIndex].groupIndex = spawnTable[pattern][turn][2];
					}
					i2 = 1;
				} else {
					if (stackSize < 3) {
						minType = 5;
					} else {
						minType = 0;
					}
					boolean asElement = false;
					int gameType = GameCanvas.gameType;
					int targetX = board.cellData[targetIndex * 3];
					int targetY = board.cellData[targetIndex * 3 + 1];
					int tile = board.getTileValue(targetX, targetY);
					int w = currentCell.cellCount;
					if (isValidPosition(gameType)
							&& getSelectedCell() != null) {
						currentCell = getSelectedCell();
						for (int i5 = 0; i5 < board.wallCount; i5++) {
							int pointX = board.cellData[i5 * 3];
							int pointY = board.cellData[i5 * 3 + 1];
							for (int i6 = 0; i6 < currentCell.frameCount; i6++) {
								for (int i7 = 0; i7 < currentCell.groupCount; i7++) {
									if (currentCell.fitsAt(pointX, pointY, i6,
											i7, board)) {
										bestScore = currentCell
												.evaluate(targetX, targetY, i6, i7,
														board);
										bestIndex = i5;
										bestCell = currentCell;
										bestX = i6;
										bestY = i7;
										asElement = true;
										break;
									}
									selectedIndex = -1;
								}
								if (asElement) {
									break;
								}
							}
							if (asElement) {
								break;
							}
						}
					} else if (tile < 0 && advanceTarget()) {
						asElement = true;
					} else {
						if (w >= minType
								&& currentCell.active) {
							for (int i5 = 0; i5 < currentCell.frameCount; i5++) {
								for (int i6 = 0; i6 < currentCell.groupCount; i6++) {
									int value = currentCell.evaluate(
											targetX, targetY, i5, i6,
											board);
									// Mode 2 never sets bestFound, because it does not use the
									// sampled sweep.
									if (value > bestScore) {
										bestScore = value;
										bestIndex = targetIndex;
										bestCell = currentCell;
										bestX = i5;
										bestY = i6;
									}
								}
							}
						}
						if (currentCell == lastCell) {
							asElement = advanceTarget();
						} else {
							// Walks the linked list, skipping pieces smaller than minType, but
							// always stops at lastCell.
							do {
								currentCell = currentCell.next;
							} while (currentCell != lastCell && currentCell.cellCount < minType);
						}
					}
					if (asElement) {
						if (bestCell != null) {
							selectedIndex = bestCell.index;
							bestCell.x = board.cellData[bestIndex * 3];
							bestCell.y = board.cellData[bestIndex * 3 + 1];
							bestCell.orientation = bestX;
							bestCell.groupIndex = bestY;
						} else {
							finished = true;
							selectedIndex = -1;
						}
						i2 = 1;
					} else {
						i2 = 0;
					}
				}
			}
			done = true;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the next target whose tile is not negative and restarts candidates at firstCell,
	 * returning false. Returns true once the last wall point has been passed; for example, with
	 * wallCount 5 and targetIndex 4 it returns true at once.
	 */
	private boolean advanceTarget() {
		while (targetIndex < board.wallCount - 1) {
			targetIndex++;
			int targetX = board.cellData[targetIndex * 3];
			int targetY = board.cellData[targetIndex * 3 + 1];
			if (board.getTileValue(targetX, targetY) >= 0) {
				currentCell = firstCell;
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws random unmarked-in-turn targets: each draw repeats until it hits an entry of
	 * cellMarked equal to 1, which it then sets to 0. At least one such entry must remain for the
	 * draw to end. At most wallCount - 1 targets are tried before it returns true.
	 */
	private boolean pickRandomTarget() {
		while (triedCount < board.wallCount - 1) {
			do {
				targetIndex = GameCanvas.randomInt(0, board.wallCount);
			} while (board.cellMarked[targetIndex] != 1);
			board.cellMarked[targetIndex] = 0;
			triedCount++;
			int targetX = board.cellData[targetIndex * 3];
			int targetY = board.cellData[targetIndex * 3 + 1];
			fiveIndex = 0;
			fourIndex = 0;
			smallIndex = 0;
			if (board.getTileValue(targetX, targetY) >= 0) {
				currentCell = firstCell;
				return false;
			}
		}
		return true;
	}

	/**
	 * Same stepping as advanceTarget, but it also zeroes the bucket positions for every target it
	 * visits.
	 */
	private boolean pickOrderedTarget() {
		while (targetIndex < board.wallCount - 1) {
			targetIndex++;
			int targetX = board.cellData[targetIndex * 3];
			int targetY = board.cellData[targetIndex * 3 + 1];
			fiveIndex = 0;
			fourIndex = 0;
			smallIndex = 0;
			if (board.getTileValue(targetX, targetY) >= 0) {
				currentCell = firstCell;
				return false;
			}
		}
		return true;
	}

	/**
	 * Updates the board around every cell of the piece, using markAround for the selected piece
	 * and markBlocked for any other, then recomputes borders. Only a selected piece scores, leaves
	 * its bucket and the list, and is pushed onto the stack. moveCount rises in every case except
	 * a null piece.
	 */
	public final void removeCell(Piece cell) {
		if (cell == null) {
			return;
		}
		for (int i = 0; i < cell.cellCount; i++) {
			int x = cell.cellX(i);
			int y = cell.cellY(i);
			if (cell == getSelectedCell()) {
				board.markAround(x, y);
			} else {
				board.markBlocked(x, y);
			}
		}
		board.computeBorders();
		if (cell == getSelectedCell()) {
			score += cell.cellCount;
			if (cell.cellCount == 5) {
				fiveCells.removeElement(cell);
			} else if (cell.cellCount == 4) {
				fourCells.removeElement(cell);
			} else if (cell.cellCount < 4) {
				smallCells.removeElement(cell);
			}
			removeFromList(cell);
			// The bound keeps the push inside the 21-slot array.
			if (stackSize <= 20) {
				stackIndices[stackSize] = cell.index;
				stackSize++;
			}
			// Bonus for placing every piece, more if the last one was piece 19
			if (stackSize == 21) {
				// For example, a five-cell piece that completes the stack with selectedIndex 19
				// scores 5 + 15 + 5 = 25.
				score += 15;
				if (selectedIndex == 19) {
					score += 5;
				}
			}
		}
		GameCanvas.moveCount++;
	}

	/**
	 * Reads count triples, using x and y and skipping the third value, and sets each tile to type
	 * 4. The parameter shadows the cells field.
	 */
	public final void markCells(int[] cells, int count) {
		for (int i = 0; i < count * 3; i += 3) {
			int x = cells[i];
			int y = cells[i + 1];
			board.setTileType(x, y, 4);
		}
	}

	/**
	 * Runs only while fewer than 3 pieces are placed. It moves the selected piece to the wall
	 * point nearest the grid centre, trying orientation 0 with each group; if none fits, it only
	 * clamps the piece inside the grid. A piece must be selected.
	 */
	public final void adjustBounds() {
		Piece piece = getSelectedCell();
		int nearestDx = LevelMap.gridCols / 2;
		int nearestDy = LevelMap.gridRows / 2;
		int centerX = LevelMap.gridCols / 2;
		int centerY = LevelMap.gridRows / 2;
		if (stackSize >= 3) {
			return;
		} else {
			int bestX = 0;
			int bestY = 0;
			for (int i1 = 0; i1 < board.wallCount; i1++) {
				int x = board.cellData[i1 * 3];
				int y = board.cellData[i1 * 3 + 1];
				// A point wins if either its column distance or its row distance beats the stored
				// one, and both stored distances then take its values. With no wall points, the
				// target stays (0, 0).
				if (GameCanvas.absValue(x - centerX) < nearestDx
						|| GameCanvas.absValue(y - centerY) < nearestDy) {
					nearestDx = GameCanvas.absValue(x - centerX);
					nearestDy = GameCanvas.absValue(y - centerY);
					bestX = x;
					bestY = y;
				}
			}
			for (int i2 = 0; i2 < piece.groupCount; i2++) {
				if (piece.fitsAt(bestX, bestY, 0, i2, board)) {
					piece.groupIndex = i2;
					piece.x = piece.centerX = bestX;
					piece.y = piece.centerY = bestY;
					return;
				}
			}
			// If the piece fits at no group there, it is moved back inside the grid one step at a
			// time. Every edge keeps the piece's cells within rows 0 to gridRows - 1 and columns 0
			// to gridCols - 1.
			while (piece.minY() < 0) {
				piece.y++;
				piece.centerY++;
			}
			while (piece.maxY() >= LevelMap.gridRows) {
				piece.y--;
				piece.centerY--;
			}
			while (piece.minX() < 0) {
				piece.x++;
				piece.centerX++;
			}
			while (piece.maxX() >= LevelMap.gridCols) {
				piece.x--;
				piece.centerX--;
			}
			return;
		}
	}

	/**
	 * Unlinks the piece and moves firstCell or lastCell when the piece was an end. Clearing its
	 * links keeps later walks from reaching it.
	 */
	private void removeFromList(Piece cell) {
		if (cell != null) {
			if (cell.prev != null)
				cell.prev.next = cell.next;
			else
				firstCell = cell.next;
			if (cell.next != null)
				cell.next.prev = cell.prev;
			else
				lastCell = cell.prev;
			cell.next = null;
			cell.prev = null;
		}
	}

	public static int getType(Piece cell) {
		return cell.cellCount;
	}

	/**
	 * Adds to the counters without zeroing them, so a second call counts every delay 0 piece
	 * again.
	 */
	public final void countCellTypes() {
		for (int i = 0; i < 21; i++) {
			Piece cell;
			if (cells[i].delay == 0) {
				if ((cell = cells[i]).cellCount == 5) {
					type5Count++;
				} else if (cell.cellCount == 4) {
					type4Count++;
				} else if (cell.cellCount == 3) {
					type3Count++;
				} else if (cell.cellCount == 2) {
					type2Count++;
				} else if (cell.cellCount == 1) {
					type1Count++;
				}
			}
		}
	}
}
