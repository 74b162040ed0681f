/**
 * Holds one player's 21 pieces, keeps the unplaced ones in a doubly linked list through Piece.prev
 * and Piece.next, and runs both cursor-driven selection and a computer opponent over that player's
 * own Board. createPlayers builds two or four players, gives each a start position, a fresh piece
 * set and a Board, and resizes the shared Board grid. planTurn searches the board's anchor
 * positions and writes the best placement into the chosen piece, and discardTile then commits a
 * piece, unlinking it and adding its cells to score. isReady and markPlayable use Piece.canPlace
 * to test whether any piece, or one given piece, still fits. The draw methods render the panel,
 * the turn marker and the placed pieces from the same state.
 */
final class Player2 {

    /**
     * Index of the piece placed last that drawState still has to draw once; -1 means none is
     * pending.
     */
    private int pendingSlot = -1;
    /**
     * The code treats a piece's kind as its index in this array: cursor, discards and tileIds all
     * use a kind directly as an index into tiles.
     */
    Piece[] tiles;
    /**
     * First and last nodes of the list of pieces not yet placed; discardTile unlinks from it, and
     * removing the last node leaves both null.
     */
    Piece head;
    Piece tail;
    /**
     * Index into tiles of the selected piece, or -1 when nothing is selected; currentTile maps -1
     * to null.
     */
    int cursor;
    int discardCount;
    /**
     * Kinds of the pieces placed so far, in placement order; only the first discardCount entries
     * are valid, and that count stops at 21.
     */
    int[] discards;
    /**
     * Kind of each piece in tiles order, filled once by createPlayers.
     */
    int[] tileIds;
    /**
     * Seat used for sprite pages and turn checks: 0 to 3 with four players, 4 and 5 with two.
     */
    int seat;
    /**
     * row and column hold this player's start position, an entry of cornerOffsets or
     * centerOffsets, which isSpecialTile and drawState compare against.
     */
    int row;
    int column;
    /**
     * Sum of the cell counts of the placed pieces, plus the bonus discardTile adds once all 21 are
     * placed.
     */
    int score;
    int tileRow;
    /**
     * Set once the player has no placement left, by isReady or planTurn; drawState then draws the
     * panel from page 6.
     */
    boolean finished;
    /**
     * Per-size tallies of unplaced pieces built up by countTiles; createPlayers starts them at 0.
     */
    int fiveCount;
    private int fourCount;
    private int threeCount;
    private int twoCount;
    int oneCount;

    /**
     * Anchor search order planTurn uses when the current anchor's cell value is negative: 0
     * random, 1 sequential with a cutoff, 2 sequential through nextCandidate; any other value
     * leaves the anchor unchanged.
     */
    private int strategy;
    /**
     * Best checkPlacement score so far; in the search a candidate must beat it strictly, so from
     * the reset value 0 only positive scores are kept.
     */
    private int bestScore;
    /**
     * bestIndex is an anchor number in board.positions; bestX and bestY keep the rotation and
     * frame loop counters, later written into the piece's state and rotation.
     */
    private int bestIndex;
    private Piece bestTile;
    private int bestX;
    private int bestY;
    /**
     * Current anchor, an index into the triples of board.positions, with x at 3 * i and y at 3 * i
     * + 1.
     */
    private int seqIndex;
    /**
     * Piece being scored against the current anchor; it walks from head toward tail and goes back
     * to head whenever the anchor changes.
     */
    private Piece candidate;
    /**
     * Number of random anchors drawn by strategy 0; that search ends after pieceCount minus one
     * draws.
     */
    private int attempts;

    private int scanCount;
    /**
     * Smallest cell count a candidate needs to be scored; planTurn sets 5 while fewer than three
     * pieces are placed and 0 after.
     */
    private int minValue;

    Board board;
    private boolean hasPlayed;
    int extra;
    /**
     * Set when planTurn has finished; planTurn returns at once while it is true, and resetTurn
     * does not clear it.
     */
    boolean resolved;

    /**
     * Five rows of four triples; the % 4 in planTurn keeps the seat offset inside a row's four
     * entries.
     */
    private static final int[][][] shapeTable;
    /**
     * Four start positions as {row, column}; the same entry order also selects the panel and
     * marker layout in drawState.
     */
    private static int[][] cornerOffsets;
    /**
     * The two start positions used when only two players are created.
     */
    public static final int[][] centerOffsets;

    static {
        shapeTable = new int[][][] {
            { {2, 1, 3}, {2, 7, 3}, {2, 6, 1}, {2, 2, 1} },
            { {11, 3, 1}, {11, 2, 2}, {11, 1, 1}, {11, 2, 1} },
            { {12, 0, 4}, {12, 1, 1}, {12, 3, 4}, {12, 2, 1} },
            { {13, 2, 1}, {13, 1, 1}, {13, 0, 1}, {13, 3, 3} },
            { {14, 4, 1}, {14, 5, 1}, {14, 6, 1}, {14, 7, 1} }
        };
        cornerOffsets = new int[][] {
            {0, 19}, {0, 0}, {19, 0}, {19, 19}
        };
        centerOffsets = new int[][] {
            {4, 9}, {9, 4}
        };
    }

    /**
     * Sets only the seat, strategy, start position and an empty placement record; createPlayers
     * must then fill tiles, the linked list and board.
     */
    private Player2(int seat, int strategy, int startRow, int startColumn) {
        this.seat = seat;
        this.row = startRow;
        this.column = startColumn;
        this.strategy = strategy;
        discardCount = 0;
        // Room for all 21 pieces, matching the cap discardTile checks before writing.
        discards = new int[21];
        tileIds = new int[21];
        head = null;
        tail = null;
        cursor = 0;
    }

    /**
     * Modes 0, 2, 3 and 4 give four players on cornerOffsets, any other mode two on centerOffsets.
     * Player i starts at entry (i - first) mod count, so the player at index first gets entry 0;
     * e.g. base 1 with four players gives player 0 entry 3 and player 1 entry 0. strategies may be
     * null, giving every player strategy 0, otherwise it needs count entries.
     */
    public static Player2[] createPlayers(int base, int playerMode, int[] strategies) {
        int count = 2;
        int[][] offsets = centerOffsets;
        if (playerMode == 0 || playerMode == 2 || playerMode == 3 || playerMode == 4) {
            count = 4;
            offsets = cornerOffsets;
        }
        Board.setSize(playerMode);
        Player2[] result = new Player2[count];
        int first = base;
        // Two-player seats are 4 and 5, so 4 is taken off base; e.g. base 5 gives first 1, so
        // player 0 gets centerOffsets[1] and player 1 centerOffsets[0].
        if (playerMode == 1) {
            first -= 4;
        }
        // With the bonus flag set, the start positions go in table order from player 0 and the
        // seats are renumbered from base after the loop instead.
        if (Game.bonusEnabled) {
            first = 0;
        }
        // Adding count keeps the value non-negative for any first from 0 to count.
        int corner = (-first + count) % count;
        for (int i = 0; i < count; i++) {
            result[i] = new Player2(i + (count == 2 ? 4 : 0),
                    strategies == null ? 0 : strategies[i],
                    offsets[corner][0], offsets[corner][1]);
            Player2 p = result[i];
            p.tiles = Piece.createShapes();
            p.fiveCount = 0;
            p.fourCount = 0;
            p.threeCount = 0;
            p.twoCount = 0;
            p.oneCount = 0;
            // Links the new pieces into the list in tiles order, so head is tiles[0] and tail the
            // last piece.
            for (int j = 0; j < p.tiles.length; j++) {
                Piece pc = p.tiles[j];
                Player2 owner = p;
                pc.prev = owner.tail;
                pc.next = null;
                if (owner.head == null) owner.head = pc;
                if (owner.tail != null) owner.tail.next = pc;
                owner.tail = pc;
            }
            // Each player gets its own Board built from its start position.
            p.board = Board.create(p.row, p.column);
            corner = (corner + 1) % count;
            // Reads 21 pieces, so createShapes must return at least that many.
            for (int j = 0; j < 21; j++) {
                result[i].tileIds[j] = result[i].tiles[j].kind;
            }
        }
        // With the bonus flag, seats follow base instead of the index: four players with base 2
        // get seats 2, 3, 0, 1; in game mode 1 base 5 gives seats 5 and 4.
        if (Game.bonusEnabled) {
            if (Game.gameMode == 1) {
                for (int i = 0; i < result.length; i++) {
                    result[i + 0].seat = (base % 4 + i) % 2 + 4;
                }
            } else {
                for (int i = 0; i < result.length; i++) {
                    result[i + 0].seat = (base + i) % 4;
                }
            }
        }
        // The shared grid buffer is reallocated with one int per cell for the board size set
        // above.
        Board.gridBuffer = new int[Board.rowCount * Board.columnCount];
        Board.clearScreenBuffer();
        return result;
    }

    /**
     * Draws every placed piece with frame 0, in placement order.
     */
    public final void showDiscards() {
        for (int i = 0; i < discardCount; i++) {
            tiles[discards[i]].drawGrouped(0, board, seat);
        }
    }

    /**
     * Redraws the same placed pieces as showDiscards, through drawShadowed.
     */
    public final void hideDiscards() {
        for (int i = 0; i < discardCount; i++) {
            tiles[discards[i]].drawShadowed(0, board, seat);
        }
    }

    /**
     * Reports whether this player is in a start position for the given mode. In a hot-seat game
     * (Game.autoPlay), 3 or 2 players (Game.difficulty2) in modes 0 and 3 decide by the seats
     * flagged 1 in Game.counters instead of position. Modes not listed leave
     * offsets null, so passing them would throw unless an earlier branch returns.
     */
    public final boolean isSpecialTile(int mode) {
        if (Game.autoPlay) {
            int[][] offsets = null;
            if (mode == 1) {
                offsets = centerOffsets;
            } else if (mode == 0) {
                offsets = cornerOffsets;
            } else if (mode == 2) {
                offsets = cornerOffsets;
            } else if (mode == 3) {
                offsets = cornerOffsets;
            }
            // Mode 2 in a hot-seat game accepts any of the four corners, mode 1 either center
            // position.
            if (mode == 2) {
                if ((row != offsets[3][0] || column != offsets[3][1])
                        && (row != offsets[0][0] || column != offsets[0][1])
                        && (row != offsets[1][0] || column != offsets[1][1])
                        && (row != offsets[2][0] || column != offsets[2][1])) {
                    return false;
                }
                return true;
            } else if (mode == 1) {
                if ((row != offsets[0][0] || column != offsets[0][1])
                        && (row != offsets[1][0] || column != offsets[1][1])) {
                    return false;
                }
                return true;
            } else if (mode != 0 && mode != 3) {
                // Any mode other than 0 to 3 is never a start position in a hot-seat game.
                return false;
            } else {
                // e.g. counters {0, 1, 0, 1} leave only seat 3 out, so seats 0, 1 and 2 count.
                if (Game.difficulty2 == 3) {
                    int first = 0;
                    int i = 0;
                    // Keeps the last seat flagged 1, so when several seats are flagged only the
                    // highest index counts as first.
                    for (i = 0; i < 4; i++) {
                        if (Game.counters[i] == 1) {
                            first = i;
                        }
                    }
                    if (seat == first) {
                        return false;
                    }
                    return true;
                } else if (Game.difficulty2 == 2) {
                    // Seats other than first and second count; e.g. counters {1, 0, 1, 0} give
                    // first 2 and second 0, so only seats 1 and 3 return true.
                    int first = 0;
                    int second = 0;
                    for (int i = 0; i < 4; i++) {
                        if (Game.counters[i] == 1) {
                            first = i;
                        }
                    }
                    // second is the highest flagged seat other than first; if only one seat is
                    // flagged, second stays 0 and seat 0 is also excluded.
                    for (int i = 0; i < 4; i++) {
                        if (Game.counters[i] == 1 && i != first) {
                            second = i;
                        }
                    }
                    if (seat != first && seat != second) {
                        return true;
                    }
                    return false;
                } else if ((row != offsets[3][0] || column != offsets[3][1])
                        && (row != offsets[0][0] || column != offsets[0][1])
                        && (row != offsets[1][0] || column != offsets[1][1])
                        && (row != offsets[2][0] || column != offsets[2][1])) {
                    return false;
                }
                return true;
            }
        }
        // Outside a hot-seat game, mode 2 accepts corners 0 and 2, and every other mode from 0 to
        // 4 only entry 0 of its table.
        int[][] offsets = null;
        if (mode == 1) {
            offsets = centerOffsets;
        } else if (mode == 0) {
            offsets = cornerOffsets;
        } else if (mode == 2) {
            offsets = cornerOffsets;
        } else if (mode == 3) {
            offsets = cornerOffsets;
        } else if (mode == 4) {
            offsets = cornerOffsets;
        }
        if (mode == 2) {
            if ((row != offsets[0][0] || column != offsets[0][1])
                    && (row != offsets[2][0] || column != offsets[2][1])) {
                return false;
            }
            return true;
        } else if (row != offsets[0][0] || column != offsets[0][1]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true and sets finished when no unplaced piece fits at any anchor, false at the first
     * fit. With no anchors and at most one piece placed the loops do not run, so the result is
     * also true.
     */
    public final boolean isReady() {
        // No anchors after two or more placements deactivates every piece before finishing.
        if (board.pieceCount <= 0 && discardCount > 1) {
            for (int i = 0; i < 21; i++) {
                tiles[i].active = false;
            }
            finished = true;
            return true;
        }
        for (int i = 0; i < board.pieceCount; i++) {
            int x = board.positions[i * 3];
            int y = board.positions[i * 3 + 1];
            for (int j = 0; j < 21; j++) {
                Piece piece = tiles[j];
                // Campaign stage as one index, five stages per world, e.g. world 4, stage 1 gives
                // 21. These keys bar one- and two-cell tiles from a start position in the
                // campaign.
                int key = Game.bestTime * 5 + Game.bestScore3;
                if (isSpecialTile(Game.gameMode) && Game.bonusEnabled && piece.cellCount == 1
                        && (key == 21 || key == 24 || key == 28
                        || (key == 27 && seat / 2 == 0))) {
                    continue;
                }
                if (isSpecialTile(Game.gameMode) && Game.bonusEnabled && piece.cellCount == 2 && key == 21) {
                    continue;
                }
                // Only pieces whose spin is 0 are tested, over every rotation and frame.
                if (piece.spin == 0) {
                    for (int r = 0; r < piece.rotationCount; ++r) {
                        for (int f = 0; f < piece.frameCount; ++f) {
                            if (piece.canPlace(x, y, r, f, board)) {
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

    /**
     * Sets piece.active to whether the piece fits at any anchor. With no anchors, active is left
     * as it was unless the campaign rules below bar the piece.
     */
    public final void markPlayable(Piece piece) {
        // Same key and exclusions as in isReady; changing one without the other makes the two
        // disagree.
        int key = Game.bestTime * 5 + Game.bestScore3;
        if (isSpecialTile(Game.gameMode) && Game.bonusEnabled && piece.cellCount == 1
                && (key == 21 || key == 24 || key == 28 || (key == 27 && seat / 2 == 0))) {
            piece.active = false;
            return;
        }
        if (isSpecialTile(Game.gameMode) && Game.bonusEnabled && piece.cellCount == 2 && key == 21) {
            piece.active = false;
            return;
        }
        if (board.pieceCount <= 0) {
            return;
        }
        for (int i = 0; i < board.pieceCount; i++) {
            int x = board.positions[i * 3];
            int y = board.positions[i * 3 + 1];
            for (int r = 0; r < piece.rotationCount; ++r) {
                for (int f = 0; f < piece.frameCount; ++f) {
                    if (piece.canPlace(x, y, r, f, board)) {
                        piece.active = true;
                        return;
                    }
                }
            }
            // Cleared after each anchor that fails; only a later fit sets it back and returns.
            piece.active = false;
        }
    }

    public final void drawState() {
        Game.sprites[23].setPage(this.seat);
        if (Game.gameMode == 1) {
            // Mode 1 seats are 4 and 5, so subtracting 4 gives pages 0 and 1.
            Game.sprites[24].setPage(this.seat - 4);
        }
        // The last discarded tile is drawn once and the slot cleared, so it shows for one frame
        // only.
        if (pendingSlot != -1) {
            tiles[pendingSlot].drawGrouped(0, board, this.seat);
            pendingSlot = -1;
        }
        int[][] offsets = Game.gameMode == 1 ? centerOffsets : cornerOffsets;
        int markerSeq;
        int panelX;
        int panelY;
        int markerX;
        int markerY;
        int panelFrame;
        // Layout follows the start position: in mode 1 the first center entry or else the other;
        // otherwise corners 3, 0 and 1, with anything else taking the last case.
        if (Game.gameMode == 1) {
            if (row == offsets[0][0] && column == offsets[0][1]) {
                markerSeq = 5;
                panelX = 0;
                panelY = 0;
                markerX = 255;
                markerY = 258;
                panelFrame = 8;
            } else {
                markerSeq = 1;
                panelX = 0;
                panelY = 0;
                markerX = 0;
                markerY = 0;
                panelFrame = 7;
            }
        } else {
            if (row == offsets[3][0] && column == offsets[3][1]) {
                markerSeq = 3;
                panelX = 110;
                panelY = 105;
                markerX = 107;
                markerY = 102;
                panelFrame = 3;
            } else if (row == offsets[0][0] && column == offsets[0][1]) {
                markerSeq = 4;
                panelX = 0;
                panelY = 105;
                markerX = -1;
                markerY = 101;
                panelFrame = 2;
            } else if (row == offsets[1][0] && column == offsets[1][1]) {
                markerSeq = 2;
                panelX = 0;
                panelY = 0;
                markerX = -1;
                markerY = -1;
                panelFrame = 0;
            } else {
                markerSeq = 0;
                panelX = 110;
                panelY = 0;
                markerX = 108;
                markerY = -1;
                panelFrame = 1;
            }
        }
        Game.sprites[18].setPage(this.seat);
        Game.sprites[45].setPage(this.seat);
        // The turn marker shows for the current player while it picks (game state 1) or places
        // (game state 2) a tile.
        if (Game.gameState == 0
                || Game.players[Game.currentPlayer].seat != this.seat) {
            // While game state is 0 or another seat is current, only the panel is drawn, from page
            // 6 once this player is finished.
            if (finished) {
                Game.sprites[18].setPage(6);
            }
            Game.sprites[18].drawFrame(Game.screenGraphics, panelFrame, panelX, panelY, 0);
        } else {
            Game.sprites[18].drawFrame(Game.screenGraphics, panelFrame, panelX, panelY, 0);
            // A set 8 bit in Game.dirtyFlags hides the marker; e.g. animTick 30 gives 30 / 4 = 7
            // and 7 % 6 = frame 1.
            if ((Game.dirtyFlags & 8) == 0) {
                if (Game.gameState == 1) {
                    // Marker frame advances every 4 ticks through 6 frames; both game states
                    // draw it the same way.
                    Game.sprites[45].drawFrameFlipped(Game.screenGraphics, markerSeq, Game.animTick / 4 % 6, markerX, markerY, 0);
                } else if (Game.gameState == 2) {
                    Game.sprites[45].drawFrameFlipped(Game.screenGraphics, markerSeq, Game.animTick / 4 % 6, markerX, markerY, 0);
                }
            }
        }
        if (Game.gameMode == 1) {
            // Mode 1 also draws frame 9 of the panel sprite at the origin.
            Game.sprites[18].drawFrame(Game.screenGraphics, 9, 0, 0, 0);
        }
    }

    /**
     * Draws only the most recently placed piece, with frame 5; nothing when none is placed.
     */
    public final void drawDiscardTop() {
        Game.sprites[23].setPage(seat);
        if (Game.gameMode == 1) {
            Game.sprites[24].setPage(seat - 4);
        }
        if (discardCount >= 1) {
            tiles[discards[discardCount - 1]].drawGrouped(5, board, seat);
        }
    }

    /**
     * Shadowed counterpart of drawDiscardTop, with the shadow sprite paged to this seat.
     */
    public final void drawDiscardBottom() {
        Game.sprites[37].setPage(seat);
        if (discardCount >= 1) {
            tiles[discards[discardCount - 1]].drawShadowed(5, board, seat);
        }
    }

    public final Piece currentTile() {
        if (cursor == -1) {
            return null;
        }
        return tiles[cursor];
    }

    // Seek to the first playable tile starting from the head
    public final void seekFirstPlayable() {
        if (head != null) {
            cursor = head.kind;
            // Only at difficulty 0 or 1 are inactive tiles skipped, as Game.9 skips them when the
            // cursor moves; at higher difficulties the cursor stays on head. If a node has no
            // next, the loop stops only once tail is reached.
            while (Game.difficulty <= 1 && !tiles[cursor].active) {
                // Reaching tail with every piece inactive leaves nothing selected.
                if (cursor == tail.kind) {
                    cursor = -1;
                    return;
                }
                if (tiles[cursor].next != null) {
                    cursor = tiles[cursor].next.kind;
                }
            }
            return;
        }
        cursor = -1;
    }

    // Move the cursor to the previous tile, wrapping around to the tail
    public final void moveNextCursor() {
        // If nodes still sit before head or after tail, head and tail are first moved one step
        // outward to them.
        if (head.prev != null) {
            if (tiles[cursor] == head) {
                tiles[cursor] = head.prev;
            }
            head = head.prev;
        }
        if (tail.next != null) {
            if (tiles[cursor] == tail) {
                tiles[cursor] = tail.next;
            }
            tail = tail.next;
        }
        // From head the cursor wraps to tail; from any other node it steps to the previous node's
        // kind.
        if (tiles[cursor] == head) {
            Player2 p = this;
            if (tail == null) {
                p.cursor = -1;
                return;
            }
            p.cursor = p.tail.kind;
        } else {
            cursor = tiles[cursor].prev.kind;
        }
    }

    // Move the cursor to the next tile, wrapping around to the first playable one
    public final void movePrevCursor() {
        if (tail.next != null) {
            if (tiles[cursor] == tail) {
                tiles[cursor] = tail.next;
            }
            tail = tail.next;
        }
        if (head.prev != null) {
            if (tiles[cursor] == head) {
                tiles[cursor] = head.prev;
            }
            head = head.prev;
        }
        // From tail the cursor wraps through seekFirstPlayable, so at difficulty 0 or 1 it lands
        // on the first active piece instead of head.
        if (tiles[cursor] == tail) {
            seekFirstPlayable();
        } else {
            cursor = tiles[cursor].next.kind;
        }
    }

    /**
     * Lays the tiles not yet placed out in two rows of columns in GameConstants.levelSlots and
     * moves one column left or right, wrapping at both ends, keeping the same row.
     */
    public final void moveCursor(int dir, int unused) {
        int cur = cursor;
        int col = 0, pos = 0, idx = 0, endIdx = 0, picked = 0;
        for (int i = 0; i < 21; i++) {
            // Only pieces whose spin is not 1 get slots, in tiles order; slot i lies in column i /
            // 2, row i % 2.
            if (tiles[i].spin != 1) {
                GameConstants.levelSlots[idx++] = tiles[i];
            }
        }
        // endIdx is the last column: 7 pieces fill slots 0 to 6, giving 7 / 2 = 3; 8 pieces give 8
        // / 2 - 1 = 3 as well, since columns 0 to 3 hold both.
        endIdx = idx / 2;
        if (idx % 2 == 0) {
            endIdx--;
        }
        // If the current piece has no slot, col and pos stay 0 and the move starts from the first
        // column.
        for (int i = 0; i < 21; i++) {
            if (tiles[cur] == GameConstants.levelSlots[i]) {
                col = i / 2;
                pos = i % 2;
                break;
            }
        }
        int target;
        if (dir == 0) {
            target = col == 0 ? endIdx : col - 1;
        } else {
            target = col == endIdx ? 0 : col + 1;
        }
        if ((target << 1) + pos >= idx) {
            pos = 0;
        }
        for (int i = 0; i < 21; i++) {
            // Moving into the last column from the second row when the tile count is odd takes
            // the first row, as the second-row slot there lies past the filled range.
            if (GameConstants.levelSlots[(target << 1) + pos] == tiles[i]) {
                picked = i;
                break;
            }
        }
        // The cursor moves only when the piece found has spin 0; picked stays 0 if nothing
        // matches.
        if (tiles[picked].spin == 0) {
            cursor = picked;
        }
    }

    /**
     * Clears the search state before planTurn, starting at the first anchor with candidate at
     * head; resolved and finished are left as they are.
     */
    public final void resetTurn() {
        bestTile = null;
        bestScore = 0;
        bestIndex = 0;
        bestX = 0;
        bestY = 0;
        hasPlayed = false;
        seqIndex = 0;
        attempts = 0;
        candidate = head;
        scanCount = 0;
        minValue = 0;
        tileRow = 0;
    }

    /**
     * Chooses this player's move and writes it into the chosen piece's originX, originY, state and
     * rotation, with cursor set to that piece. Each loop pass scores one candidate at one anchor
     * and advances the search; the loop ends only when the search reports it is done, so one call
     * runs the whole search. It always returns true.
     */
    public final boolean planTurn() {
        if (resolved) {
            return true;
        }
        // No anchors or no pieces left ends this player's game.
        if (board.pieceCount <= 0 || head == null) {
            finished = true;
            cursor = -1;
            return true;
        }
        boolean done = false;
        do {
            if (discardCount != 0 || Game.players.length != 4) {
                // Not the opening move of a four-player game
                boolean flag = false;
                // For the first three placements only pieces of at least 5 cells are scored, and
                // smaller ones are skipped when the candidate advances; from the fourth on every
                // size counts.
                if (discardCount < 3) {
                    minValue = 5;
                } else {
                    minValue = 0;
                }
                int mode = Game.gameMode;
                Player2 p = this;
                int x = p.board.positions[p.seqIndex * 3];
                int y = p.board.positions[p.seqIndex * 3 + 1];
                // A negative value first makes the strategy move to another anchor before scoring
                // goes on.
                int value = p.board.getCellValue(x, y);
                // Read before the strategy can reset candidate to head.
                int max = p.candidate.cellCount;
                search: {
                    // A player on a start position with a selected piece takes the first anchor,
                    // rotation and frame where that piece fits; each failed try clears cursor, so
                    // if nothing fits the next pass has no current piece and runs the search
                    // below.
                    if (p.isSpecialTile(mode) && p.currentTile() != null) {
                        p.candidate = p.currentTile();
                        for (int i = 0; i < p.board.pieceCount; i++) {
                            int x2 = p.board.positions[i * 3];
                            int y2 = p.board.positions[i * 3 + 1];
                            for (int r = 0; r < p.candidate.rotationCount; ++r) {
                                for (int f = 0; f < p.candidate.frameCount; ++f) {
                                    if (p.candidate.canPlace(x2, y2, r, f, p.board)) {
                                        p.bestScore = p.candidate.checkPlacement(x, y, r, f, p.board);
                                        p.bestIndex = i;
                                        p.bestTile = p.candidate;
                                        p.bestX = r;
                                        p.bestY = f;
                                        flag = true;
                                        break search;
                                    }
                                    p.cursor = -1;
                                }
                            }
                        }
                    } else {
                        if (value < 0) {
                            flag = false;
                            switch (p.strategy) {
                                case 0: {
                                    // Random search
                                    Player2 qp = p;
                                    flag = false;
                                    while (true) {
                                        // Gives up after pieceCount - 1 draws, reporting the
                                        // search done.
                                        if (qp.attempts >= qp.board.pieceCount - 1) {
                                            flag = true;
                                            break;
                                        }
                                        // Redraws until an anchor with flag 1 comes up and then
                                        // clears that flag, so no anchor is drawn twice.
                                        do {
                                            qp.seqIndex = Game.randomRange(0, qp.board.pieceCount);
                                        } while (qp.board.flags[qp.seqIndex] != 1);
                                        qp.board.flags[qp.seqIndex] = 0;
                                        qp.attempts++;
                                        int x1 = qp.board.positions[qp.seqIndex * 3];
                                        int y1 = qp.board.positions[qp.seqIndex * 3 + 1];
                                        // With 8 or fewer anchors every negative one is skipped;
                                        // with more, a negative anchor is skipped only if its
                                        // index is at most pieceCount / 3, e.g. with 12 anchors
                                        // index 3 is skipped and index 6 accepted.
                                        if (qp.board.pieceCount <= 8) {
                                            if (qp.board.getCellValue(x1, y1) < 0) {
                                                continue;
                                            }
                                        } else if (qp.board.getCellValue(x1, y1) < 0
                                                || qp.seqIndex > qp.board.pieceCount / 3) {
                                            if (qp.seqIndex <= qp.board.pieceCount / 3) {
                                                continue;
                                            }
                                        }
                                        qp.candidate = qp.head;
                                        flag = false;
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Search from seqIndex to the end
                                    Player2 qp = p;
                                    flag = false;
                                    while (true) {
                                        if (qp.seqIndex >= qp.board.pieceCount - 1) {
                                            flag = true;
                                            break;
                                        }
                                        qp.seqIndex++;
                                        int x1 = qp.board.positions[qp.seqIndex * 3];
                                        int y1 = qp.board.positions[qp.seqIndex * 3 + 1];
                                        // Same rule as strategy 0 with the cutoff at 2 *
                                        // pieceCount / 3, e.g. 8 with 12 anchors; the search ends
                                        // once the last anchor is reached.
                                        if (qp.board.pieceCount <= 8) {
                                            if (qp.board.getCellValue(x1, y1) < 0) {
                                                continue;
                                            }
                                        } else if (qp.board.getCellValue(x1, y1) < 0
                                                || qp.seqIndex > (qp.board.pieceCount << 1) / 3) {
                                            if (qp.seqIndex <= (qp.board.pieceCount << 1) / 3) {
                                                continue;
                                            }
                                        }
                                        qp.candidate = qp.head;
                                        flag = false;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    flag = p.nextCandidate();
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (flag) {
                                break search;
                            }
                        }
                        // Keeps any strictly higher checkPlacement score over all rotations and
                        // frames; inactive candidates and ones below minValue are not scored.
                        if (max >= p.minValue && p.candidate.active) {
                            for (int r = 0; r < p.candidate.rotationCount; ++r) {
                                for (int f = 0; f < p.candidate.frameCount; ++f) {
                                    int value2;
                                    if ((value2 = p.candidate.checkPlacement(x, y, r, f,
                                            p.board)) > p.bestScore) {
                                        p.bestScore = value2;
                                        p.bestIndex = p.seqIndex;
                                        p.bestTile = p.candidate;
                                        p.bestX = r;
                                        p.bestY = f;
                                    }
                                }
                            }
                        }
                        // After the tail candidate the search moves to the next anchor with a
                        // non-negative value, or ends.
                        if (p.candidate == p.tail) {
                            flag = p.nextCandidate();
                        } else {
                            do {
                                p.candidate = p.candidate.next;
                            } while (p.candidate != p.tail && p.candidate.cellCount < p.minValue);
                            flag = false;
                        }
                    }
                }
                // When the search ends, the best placement found is written into its piece; with
                // none, the player is finished and nothing is selected.
                if (flag) {
                    if (bestTile != null) {
                        cursor = bestTile.kind;
                        bestTile.originX = board.positions[bestIndex * 3];
                        bestTile.originY = board.positions[bestIndex * 3 + 1];
                        bestTile.state = bestX;
                        bestTile.rotation = bestY;
                    } else {
                        finished = true;
                        cursor = -1;
                    }
                }
                done = flag;
            } else if (isSpecialTile(Game.gameMode) && currentTile() != null && currentTile().active) {
                // Opening move: place the selected tile on the start corner
                int selSlot = row;
                int selX = column;
                Piece pc = currentTile();
                // Every orientation is tried at the start position, so the last one that fits is
                // kept; if none fits, the piece's fields stay as they were.
                for (int rot = 0; rot < pc.rotationCount; ++rot) {
                    for (int fr = 0; fr < pc.frameCount; ++fr) {
                        if (pc.canPlace(selSlot, selX, rot, fr, board)) {
                            tiles[cursor].originX = row;
                            tiles[cursor].originY = column;
                            tiles[cursor].state = rot;
                            tiles[cursor].rotation = fr;
                        }
                    }
                }
                done = true;
            } else {
                // With no selected start tile, a random opening shape is used. The first entry of
                // each table row gives the tile index, and the row entry for this seat relative to
                // Game.activeColor, the base seat createPlayers turned the corners by, gives state
                // and rotation.
                int shapeIdx = Game.randomRange(0, shapeTable.length);
                cursor = shapeTable[shapeIdx][0][0];
                tiles[cursor].originX = row;
                tiles[cursor].originY = column;
                // Adding 4 keeps the offset non-negative, e.g. seat 1 with activeColor 3 gives (1
                // - 3 + 4) % 4 = 2.
                int pos = (seat - Game.activeColor + 4) % 4;
                tiles[cursor].state = shapeTable[shapeIdx][pos][1];
                tiles[cursor].rotation = shapeTable[shapeIdx][pos][2];
                done = true;
            }
        } while (!done);
        resolved = true;
        return true;
    }

    /**
     * Advances seqIndex to the next anchor whose cell value is not negative, resets candidate to
     * head and returns false; returns true when no anchor is left. E.g. with 5 anchors and
     * seqIndex 3, only anchor 4 is tried.
     */
    private boolean nextCandidate() {
        while (seqIndex < board.pieceCount - 1) {
            seqIndex++;
            int idx = seqIndex;
            int x = board.positions[idx * 3];
            int y = board.positions[idx * 3 + 1];
            if (board.getCellValue(x, y) < 0) {
                continue;
            }
            candidate = head;
            return false;
        }
        return true;
    }

    /**
     * Marks every cell of the piece on the board, around the cell for the selected piece and as a
     * single cell otherwise; only the selected piece is then scored, unlinked and recorded.
     */
    public final void discardTile(Piece piece) {
        if (piece == null) {
            return;
        }
        for (int i = 0; i < piece.cellCount; i++) {
            int x = piece.cellX(i);
            int y = piece.cellY(i);
            if (piece == currentTile()) {
                board.markAround(x, y);
            } else {
                board.markCell(x, y);
            }
        }
        board.reset();
        if (piece == currentTile()) {
            score += piece.cellCount;
            Piece removed = piece;
            Player2 p = this;
            if (removed != null) {
                // A missing neighbour means the piece was head or tail, so that end moves to the
                // other neighbour.
                if (removed.prev != null) {
                    removed.prev.next = removed.next;
                } else {
                    p.head = removed.next;
                }
                if (removed.next != null) {
                    removed.next.prev = removed.prev;
                } else {
                    p.tail = removed.prev;
                }
                removed.next = null;
                removed.prev = null;
                // Past 21 entries nothing more is recorded; pendingSlot makes drawState draw the
                // piece once.
                if (p.discardCount <= 20) {
                    p.discards[p.discardCount] = removed.kind;
                    p.discardCount++;
                    p.pendingSlot = removed.kind;
                }
            }
            // Placing all 21 pieces adds 15; cursor still indexes the piece just placed, so 5 more
            // come when that last piece is index 19, e.g. a 5-cell last piece at index 19 adds 5 +
            // 15 + 5 = 25.
            if (discardCount == 21) {
                score += 15;
                if (cursor == 19) {
                    score += 5;
                }
            }
        }
    }

    /**
     * groups is a flat array of triples; for each of the count triples the first two entries give
     * the cell set to type 4, and the third is not read.
     */
    public final void applyGroups(int[] groups, int count) {
        for (int i = 0; i < count * 3; i += 3) {
            int x = groups[i];
            int y = groups[i + 1];
            board.setCellType(x, y, 4);
        }
    }

    /**
     * Acts only while fewer than 3 pieces are placed: picks the anchor nearest the board centre
     * and tries each frame at rotation 0 there, keeping the first that fits.
     */
    public final void placeStartTile() {
        Piece piece = currentTile();
        int minDist = Board.columnCount / 2;
        int minDistY = Board.rowCount / 2;
        int refX = Board.columnCount / 2;
        int refY = Board.rowCount / 2;
        if (discardCount < 3) {
            int bestX = 0;
            int bestY = 0;
            for (int i = 0; i < board.pieceCount; i++) {
                int x = board.positions[i * 3];
                int y = board.positions[i * 3 + 1];
                // An anchor is taken when either axis is closer, and both minima are replaced;
                // e.g. on a 20 by 20 board (centre 10, 10) anchor (12, 3) gives minima 2 and 7,
                // then (9, 15) is still taken since 1 < 2. With no anchors, bestX and bestY stay
                // 0.
                if (Game.absValue(x - refX) < minDist
                        || Game.absValue(y - refY) < minDistY) {
                    minDist = Game.absValue(x - refX);
                    minDistY = Game.absValue(y - refY);
                    bestX = x;
                    bestY = y;
                }
            }
            for (int i = 0; i < piece.frameCount; ++i) {
                if (piece.canPlace(bestX, bestY, 0, i, board)) {
                    piece.rotation = i;
                    piece.originX = bestX;
                    piece.originY = bestY;
                    // anchorOffsets holds an x, y pair per frame, at 2i and 2i + 1.
                    piece.anchorX = bestX + piece.anchorOffsets[i << 1];
                    piece.anchorY = bestY + piece.anchorOffsets[(i << 1) + 1];
                    Game.needsRedraw = false;
                    return;
                }
                // When a frame does not fit, the origin slides toward the start side: down to 0 if
                // the start coordinate is 0, otherwise until the piece's maximum reaches it, with
                // row bounding x and column bounding y.
                if (row == 0) {
                    while (piece.minX() > 0) {
                        piece.originX--;
                    }
                } else {
                    while (piece.maxX() < row) {
                        piece.originX++;
                    }
                }
                if (column == 0) {
                    while (piece.minY() > 0) {
                        piece.originY--;
                    }
                } else {
                    while (piece.maxY() < column) {
                        piece.originY++;
                    }
                }
                piece.anchorX = bestX + piece.anchorOffsets[i << 1];
                piece.anchorY = bestY + piece.anchorOffsets[(i << 1) + 1];
            }
        }
    }

    public static int typeOf(Piece piece) {
        return piece.cellCount;
    }

    /**
     * Adds the unplaced pieces (spin 0) to the per-size tallies without resetting them, so each
     * call adds on top of earlier counts.
     */
    public final void countTiles() {
        for (int i = 0; i < 21; i++) {
            if (tiles[i].spin == 0) {
                Piece pc = tiles[i];
                if (pc.cellCount == 5) {
                    fiveCount++;
                } else if (pc.cellCount == 4) {
                    fourCount++;
                } else if (pc.cellCount == 3) {
                    threeCount++;
                } else if (pc.cellCount == 2) {
                    twoCount++;
                } else if (pc.cellCount == 1) {
                    oneCount++;
                }
            }
        }
    }

}
