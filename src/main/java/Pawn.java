// Represents a single player's piece collection during a match.
final class Pawn {

    // Array of puzzle pieces belonging to this player (21 pieces).
    Pattern[] items;

    // Head and tail of the doubly-linked list of available pieces.
    private Pattern firstItem;
    private Pattern lastItem;

    // Currently selected piece index.
    int currentIndex;

    // Number of pieces successfully placed on the board.
    int count;

    // Indices of pieces that have been placed, in placement order.
    int[] removedIndices;

    // Mapping from spatial slot positions to piece indices.
    int[] slotIndices;

    // Slot index used for this player's sprites and ordering.
    int slot;

    // Starting row/col position on the board (set during init).
    int row;
    int col;

    int points;
    int bonus;
    boolean finished;

    // Counts of pieces by size still available.
    int type5Count;
    private int type4Count;
    private int type3Count;
    private int type2Count;
    int type1Count;

    // AI playstyle index (0-2).
    private int mode;

    // Best placement found during AI scoring.
    private int bestValue;
    private int bestIndex;
    private Pattern bestItem;
    private int bestRow;
    private int bestCol;

    private int cursorIndex;
    private Pattern cursorItem;
    private int stepsTaken;
    private int moveCount;
    private int minValue;

    Board board;
    private boolean moved;
    int unused;

    // True when the AI has finished (or skipped) its turn.
    boolean done;

    // Predefined opening placements.
    // Each group holds { pieceIndex, shapeRow, orientation } for each corner.
    private static final int[][][] patterns = {
        {{2, 1, 3}, {2, 7, 3}, {2, 6, 1}, {2, 2, 1}},
        {{11, 3, 1}, {11, 2, 2}, {11, 1, 1}, {11, 2, 1}},
        {{12, 0, 4}, {12, 1, 1}, {12, 3, 4}, {12, 2, 1}},
        {{13, 2, 1}, {13, 1, 1}, {13, 0, 1}, {13, 3, 3}},
        {{14, 4, 1}, {14, 5, 1}, {14, 6, 1}, {14, 7, 1}},
    };

    // Corner start positions for 4-player mode (row,col for each slot).
    private static int[][] startPositions = {
        {0, 19}, {0, 0}, {19, 0}, {19, 19}
    };

    // Fixed home positions for 2-player mode.
    public static final int[][] homes = {
        {4, 9}, {9, 4}
    };

    // Creates a new Pawn for the given slot, AI mode, and board position.
    private Pawn(int slot, int mode, int row, int col) {
        this.slot = slot;
        this.row = row;
        this.col = col;
        this.mode = mode;
        this.count = 0;
        // Sized for the 21 pieces, matching the cap in removeItem().
        this.removedIndices = new int[21];
        this.slotIndices = new int[21];
        this.firstItem = null;
        this.lastItem = null;
        this.currentIndex = 0;
    }

    // Creates and returns the players array for a new match.
    // Initializes the board and piece inventory for each player.
    // Types 0, 2, 3 and 4 use 4 players, other types use 2.
    // Start positions are rotated based on the seed.
    public static Pawn[] createAll(int seed, int type, int[] modes) {
        int nPlayers = 2;
        int[][] positions = homes;

        if (type == 0 || type == 2 || type == 3 || type == 4) {
            nPlayers = 4;
            positions = startPositions;
        }

        Board.resize(type);
        int i;

        Pawn[] all = new Pawn[nPlayers];
        int r = seed;

        if (type == 1) {
            // For type 1 the seed is shifted down by 4 before the rotation. For example, seed 5
            // gives r = 1, then (-1 + 2) % 2 = 1, so pawn 0 starts at homes[1].
            r = seed - 4;
        }

        // Demo mode: no rotation of the starting positions.
        if (Game.demo) {
            r = 0;
        }

        // Turns the seed into the index of the first start position, and each later pawn takes the
        // next one, wrapping around. For example, with 4 players and seed 1, r becomes 3, so pawn
        // 0 starts at {19, 19}, pawn 1 at {0, 19}, pawn 2 at {0, 0} and pawn 3 at {19, 0}.
        r = (-r + nPlayers) % nPlayers;

        for (i = 0; i < nPlayers; i++) {
            // Two-player pawns use slots 4 and 5, and four-player pawns use slots 0 to 3. draw()
            // relies on this when it sets sprite 24 to frame slot - 4.
            all[i] = new Pawn(i + ((nPlayers == 2) ? 4 : 0), (modes == null) ? 0 : modes[i], positions[r][0], positions[r][1]);

            Pawn player = all[i];

            player.items = Pattern.createSet();

            player.type5Count = 0;
            player.type4Count = 0;
            player.type3Count = 0;
            player.type2Count = 0;
            player.type1Count = 0;

            // Build the doubly-linked list of pieces.
            for (int j = 0; j < player.items.length; j++) {
                Pattern item = player.items[j];
                item.prev = player.lastItem;
                item.next = null;

                if (player.firstItem == null) {
                    player.firstItem = item;
                }

                if (player.lastItem != null) {
                    player.lastItem.next = item;
                }

                player.lastItem = item;
            }

            player.board = Board.create(player.row, player.col);
            r = (r + 1) % nPlayers;

            for (int j = 0; j < 21; j++) {
                // slotIndices starts as a copy of each piece's own index in list order.
                // selectNearestFree() searches this table to turn a piece index back into a
                // position.
                all[i].slotIndices[j] = all[i].items[j].index;
            }
        }

        // In demo mode, reassign slots based on the seed.
        if (Game.demo) {
            if (Game.variant == 1) {
                for (i = 0; i < all.length; i++) {
                    // Slots alternate between 4 and 5, starting from the parity of seed % 4. For
                    // example, seed 3 gives pawn 0 slot 5 and pawn 1 slot 4.
                    all[i + 0].slot = 4 + ((seed % 4 + i) % 2);
                }
            } else {
                for (i = 0; i < all.length; i++) {
                    // The four slots are rotated by the seed. For example, seed 2 gives slots 2,
                    // 3, 0, 1.
                    all[i + 0].slot = (seed + i) % 4;
                }
            }
        }

        return all;
    }

    // Checks whether this player's start position counts for the given
    // game type.
    public final boolean inZone(int type) {
        int[][] positions = null;

        if (Game.altRules) {
            if (type == 1) {
                positions = Pawn.homes;
            } else if (type == 0) {
                positions = Pawn.startPositions;
            } else if (type == 2) {
                positions = Pawn.startPositions;
            } else if (type == 3) {
                positions = Pawn.startPositions;
            }

            if (type == 2) {
                if (row == positions[3][0] && this.col == positions[3][1] || row == positions[0][0] && this.col == positions[0][1]
                        || row == positions[1][0] && this.col == positions[1][1] || row == positions[2][0] && this.col == positions[2][1]) {
                    return true;
                }

                return false;
            }

            if (type == 1) {
                if (row == positions[0][0] && this.col == positions[0][1] || row == positions[1][0] && this.col == positions[1][1]) {
                    return true;
                }

                return false;
            }

            if (type != 0 && type != 3) {
                return false;
            }

            // With three players, only the highest-numbered slot whose flag is 1 is left out.
            // Every other slot counts, whatever its position.
            if (Game.playerCount == 3) {
                int t = 0;

                for (int mm = 0; mm < 4; mm++) {
                    if (Game.playerFlags[mm] == 1) {
                        t = mm;
                    }
                }

                if (this.slot == t) {
                    return false;
                }

                return true;
            }

            if (Game.playerCount == 2) {
                int t = 0;
                int d = 0;

                for (int mm = 0; mm < 4; mm++) {
                    if (Game.playerFlags[mm] == 1) {
                        t = mm;
                    }
                }
                // d ends as the highest flagged slot other than t. Both of these slots are left
                // out and all others count.
                for (int mm = 0; mm < 4; mm++) {
                    if (Game.playerFlags[mm] == 1 && mm != t) {
                        d = mm;
                    }
                }
                if (this.slot == t || this.slot == d) {
                    return false;
                }

                return true;
            }

            if (row == positions[3][0] && this.col == positions[3][1] || row == positions[0][0] && this.col == positions[0][1]
                    || row == positions[1][0] && this.col == positions[1][1] || row == positions[2][0] && this.col == positions[2][1]) {
                return true;
            }

            return false;

        } else {
            if (type == 1) {
                positions = Pawn.homes;
            } else if (type == 0) {
                positions = Pawn.startPositions;
            } else if (type == 2) {
                positions = Pawn.startPositions;
            } else if (type == 3) {
                positions = Pawn.startPositions;
            } else if (type == 4) {
                positions = Pawn.startPositions;
            }

            // For type 2, two corners count; otherwise only the first one.
            if (type == 2) {
                if (row == positions[0][0] && this.col == positions[0][1] || row == positions[2][0] && this.col == positions[2][1]) {
                    return true;
                }

                return false;
            }

            if (row == positions[0][0] && this.col == positions[0][1]) {
                return true;
            }

            return false;
        }
    }

    // Tests whether any remaining piece can still be placed on the board.
    // Returns true if the player has no valid moves — signals game end.
    public final boolean isFinished() {
        int a;
        int r;
        int c;

        // If no entry points remain and we've placed more than one piece, we're done.
        if (this.board.entryCount <= 0 && this.count > 1) {
            for (a = 0; a < 21; a++) {
                items[a].reachable = false;
            }
            finished = true;
            return true;
        }

        for (a = 0; a < this.board.entryCount; a++) {
            r = this.board.entries[a * 3];
            c = this.board.entries[a * 3 + 1];

            for (int i = 0; i < 21; i++) {
                Pattern item = items[i];

                // pick is a cell of a grid 5 columns wide. For example, pickRow 4 and pickCol 1
                // give 21.
                int pick = (Game.pickRow * 5) + Game.pickCol;

                // In demo mode, some small pieces are skipped for certain picks.
                if (this.inZone(Game.variant) && Game.demo && item.type == 1
                        && (pick == 21 || pick == 24 || pick == 28 || pick == 27 && (this.slot / 2) == 0)) {
                    continue;
                } else if (this.inZone(Game.variant) && Game.demo && item.type == 2 && pick == 21) {
                    continue;
                }

                if (item.placed != 0) {
                    continue;
                }

                // Try every shape orientation: if any score >= 0, a move exists.
                for (int m = 0; m < item.height; m++) {
                    for (int n = 0; n < item.width; n++) {
                        if (item.scoreAt(r, c, m, n, this.board) >= 0) {
                            return false;
                        }
                    }
                }
            }
        }

        finished = true;

        return true;
    }

    // Updates the reachable flag on a single piece based on placement validity.
    // Sets reachable=true if the piece can score >= 0 at any entry point,
    // or reachable=false if it cannot be placed there.
    public final void updateReachable(Pattern item) {
        int a;
        int pick;

        pick = Game.pickRow * 5 + Game.pickCol;

        if (this.inZone(Game.variant) && Game.demo && item.type == 1
                && (pick == 21 || pick == 24 || pick == 28 || pick == 27 && (this.slot / 2) == 0)) {
            item.reachable = false;
            return;
        } else if (this.inZone(Game.variant) && Game.demo && item.type == 2 && pick == 21) {
            item.reachable = false;
            return;
        }
        // With no entry points, reachable keeps whatever value it had before.
        if (this.board.entryCount <= 0) {
            return;
        }

        for (a = 0; a < this.board.entryCount; a++) {
            int r = this.board.entries[a * 3];
            int c = this.board.entries[a * 3 + 1];

            for (int m = 0; m < item.height; m++) {
                for (int n = 0; n < item.width; n++) {
                    if (item.scoreAt(r, c, m, n, this.board) >= 0) {
                        item.reachable = true;
                        return;
                    }
                }
            }

            // This runs after each entry point that fails, so false is only the final result when
            // no entry point accepts the piece. A later entry can still set it to true and return.
            item.reachable = false;
        }
    }

    // Renders this player's placed pieces and corner indicator sprites.
    // Computes the correct sprite offsets for each corner position.
    public final void draw() {
        int i;
        int x;
        int y;
        int cc;
        int n;
        int z;
        int q;

        Game.sprites[23].setFrame(this.slot);

        if (Game.variant == 1) {
            Game.sprites[24].setFrame(this.slot - 4);
        }

        // Placed pieces are painted in placement order, so later pieces are drawn over earlier
        // ones.
        for (i = 0; i < this.count; i++) {
            items[removedIndices[i]].paint(0, this.board, this.slot);
        }

        int[][] positions = null;

        positions = startPositions;

        if (Game.variant == 1) {
            positions = Pawn.homes;
        }

        int mf = 0;

        if (Game.variant == 1) {
            if (row == positions[0][0] && this.col == positions[0][1]) {
                i = 5;
                y = 0;
                cc = -1;
                x = 255;
                n = 257;
                mf = 8;
            } else {
                i = 1;
                y = 0;
                cc = 0;
                x = 0;
                n = 0;
                mf = 7;
            }
        } else if (row == positions[3][0] && this.col == positions[3][1]) {
            i = 3;
            y = 120;
            cc = 117;
            x = 117;
            n = 114;
            mf = 3;
        } else if (row == positions[0][0] && this.col == positions[0][1]) {
            i = 4;
            y = 0;
            cc = 117;
            x = -1;
            n = 113;
            mf = 2;
        } else if (row == positions[1][0] && this.col == positions[1][1]) {
            i = 2;
            y = 0;
            cc = 0;
            x = -1;
            n = -1;
            mf = 0;
        } else {
            i = 0;
            y = 120;
            cc = 0;
            x = 118;
            n = -1;
            mf = 1;
        }

        q = cc;
        z = y;
        Game.sprites[18].setFrame(this.slot);
        Game.sprites[40].setFrame(this.slot);

        // The active pawn's indicator is drawn over any finished state. Only inactive finished
        // pawns switch to frame 6.
        if (Game.state != 0 && Game.pawns[Game.currentPawn].slot == this.slot) {
            Game.sprites[18].paint(Game.graphics, mf, z, q, 0, 0, 0);
            if (Game.state == 1) {
                // The corner animation advances once every 4 frames and cycles through 6 images.
                // For example, frame 27 gives 6 % 6 = 0.
                Game.sprites[40].paint(Game.graphics, i, Game.frame / 4 % 6, x, n, 0, 0, 0);
            } else if (Game.state == 2) {
                Game.sprites[40].paint(Game.graphics, i, Game.frame / 4 % 6, x, n, 0, 0, 0);
            }
        } else if (finished) {
            Game.sprites[18].setFrame(6);
            Game.sprites[18].paint(Game.graphics, mf, z, q, 0, 0, 0);
        } else {
            Game.sprites[18].paint(Game.graphics, mf, z, q, 0, 0, 0);
        }

        if (Game.variant == 1) {
            Game.sprites[18].paint(Game.graphics, 9, 0, 0, 0, 0, 0);
        }
    }

    // Renders the most recently placed piece with the highlight effect.
    public final void drawHighlight() {
        Game.sprites[23].setFrame(this.slot);

        if (Game.variant == 1) {
            Game.sprites[24].setFrame(this.slot - 4);
        }

        if (this.count < 1) {
            return;
        }

        items[removedIndices[count - 1]].paint(5, this.board, this.slot);
    }

    // Moves the selection cursor to the first available piece in the list.
    // Skips pieces that are not reachable.
    public final void selectFirstAvailable() {
        int cur;

        if (firstItem == null) {
            currentIndex = -1;
            return;
        }

        cur = firstItem.index;

        for (;;) {
            // From phase 2 onward the first piece in the list is chosen even if it is not
            // reachable.
            if (Game.phase > 1) {
                break;
            }
            if (items[cur].reachable) {
                break;
            }
            // -1 is returned only after the last piece in the list has also been checked and found
            // unreachable.
            if (cur == lastItem.index) {
                currentIndex = -1;
                return;
            }
            if (items[cur].next != null) {
                cur = items[cur].next.index;
            }
        }

        currentIndex = cur;
    }

    // Moves the selection cursor to the previous piece in the list.
    // Wraps around to the last piece if at the beginning.
    public final void selectPrevious() {
        // currentIndex must be a valid index here. A value of -1 would index items[-1].
        if (items[currentIndex] == firstItem) {
            if (lastItem == null) {
                currentIndex = -1;
                return;
            }

            currentIndex = lastItem.index;
        } else {
            currentIndex = items[currentIndex].prev.index;
        }
    }

    // Moves the selection cursor to the next piece in the list.
    // Wraps around to the first available piece if at the end.
    public final void selectNext() {
        if (items[currentIndex] == lastItem) {
            selectFirstAvailable();
        } else {
            currentIndex = items[currentIndex].next.index;
        }
    }

    // Jumps to the matching position in the other half of the piece list
    // and selects the nearest unplaced piece there, checking positions on
    // both sides at the same time.
    public final void selectNearestFree() {
        int currentSlot = 0;
        int cur = this.currentIndex;

        for (int i = 0; i < 21; i++) {
            if (this.slotIndices[i] == cur) {
                currentSlot = i;
                break;
            }
        }

        int rangeStart;
        int rangeEnd;

        // The split point depends on the current player's piece layout.
        if (Game.pawns[Game.currentPawn].slotIndices[10] == 10) {
            if (currentSlot <= 9) {
                if (this.slotIndices[currentSlot + 11] > 0) {
                    cur = this.slotIndices[currentSlot + 11];
                }
                rangeStart = 11;
                rangeEnd = 20;
            } else {
                if (currentSlot >= 11) {
                    cur = this.slotIndices[currentSlot - 11];
                }
                rangeStart = 0;
                rangeEnd = 10;
            }
        } else {
            if (currentSlot <= 9) {
                if (this.slotIndices[currentSlot + 10] > 0) {
                    cur = this.slotIndices[currentSlot + 10];
                }
                rangeStart = 10;
                rangeEnd = 19;
            } else {
                if (currentSlot >= 10) {
                    cur = this.slotIndices[currentSlot - 10];
                }
                rangeStart = 0;
                rangeEnd = 9;
            }
        }

        int right = cur;
        int left = cur;

        // Search outward from the current slot in both directions.
        while (left >= this.slotIndices[rangeStart] || right <= this.slotIndices[rangeEnd]) {
            if (left >= this.slotIndices[rangeStart] && items[left].placed == 0) {
                this.currentIndex = left;
                return;
            }
            if (right <= this.slotIndices[rangeEnd] && items[right].placed == 0) {
                this.currentIndex = right;
                return;
            }
            left--;
            right++;
        }
    }

    // Resets all AI scoring state before a move search begins.
    public final void reset() {
        bestValue = 0;
        bestIndex = 0;
        bestItem = null;
        bestRow = 0;
        bestCol = 0;
        moved = false;
        cursorIndex = 0;
        stepsTaken = 0;
        // The piece scan starts again from the head of the available list.
        cursorItem = firstItem;
        moveCount = 0;
        minValue = 0;
        bonus = 0;
    }

    // AI move selection. Evaluates board entry points and keeps the
    // placement with the highest score. Always returns true.
    public final boolean chooseMove() {
        int d;
        int cellValue;
        int lv;
        int dir;
        int xTarget;
        int yTarget;
        Pattern lh;
        boolean again;

        if (done) {
            return true;
        }

        if (this.board.entryCount <= 0 || firstItem == null) {
            finished = true;
            currentIndex = -1;
            return true;
        }

        // The search repeats until a placement is fixed or nothing is left to try. Both of those
        // set again to true.
        for (again = false; again == false;) {
            // The predefined opening below is used only for the first move of a four-player match.
            if (this.count != 0 || Game.pawns.length != 4) {
                if (count < 3) {
                    // For the first three placements, only pieces of size 5 are scored, because a
                    // piece is scored only when its type is at least minValue.
                    minValue = 5;
                } else {
                    minValue = 0;
                }

                int variant = Game.variant;

                xTarget = this.board.entries[this.cursorIndex * 3];
                yTarget = this.board.entries[this.cursorIndex * 3 + 1];
                // Only the low 24 bits of the cell value are compared.
                cellValue = this.board.cells[xTarget][yTarget] & 0xffffff;

                d = this.cursorItem.type;

                boolean zone = false;

                // If the start position counts, try the selected piece at every entry point.
                if (inZone(variant) && this.currentIndex != -1 && this.items[this.currentIndex] != null) {
                    // The selected piece is captured here, so later resets of currentIndex to -1
                    // inside this loop do not change which piece is tested.
                    cursorItem = (currentIndex == -1) ? null : items[currentIndex];
                    search:
                    for (int entry = 0; entry < this.board.entryCount; entry++) {
                        int r3 = this.board.entries[entry * 3];
                        int c3 = this.board.entries[entry * 3 + 1];

                        for (int m3 = 0; m3 < this.cursorItem.height; m3++) {
                            for (int n3 = 0; n3 < this.cursorItem.width; n3++) {
                                if (this.cursorItem.scoreAt(r3, c3, m3, n3, this.board) >= 0) {
                                    // The value stored is the score at the cursor's target cell,
                                    // not at the entry that was just accepted.
                                    this.bestValue = this.cursorItem.scoreAt(xTarget, yTarget, m3, n3, this.board);
                                    this.bestIndex = entry;
                                    this.bestItem = this.cursorItem;
                                    this.bestRow = m3;
                                    this.bestCol = n3;
                                    zone = true;
                                    break search;
                                }
                                // currentIndex is cleared after each orientation that fails, and
                                // is set again from bestItem once a placement is accepted.
                                this.currentIndex = -1;
                            }
                        }
                    }
                } else {
                    if (cellValue < 0) {
                        // Move to another entry point according to the AI mode.
                        switch (this.mode) {
                            case 0:
                                dir = 0;
                                // Visit random unmarked entry points until a usable one is found.
                                for (;;) {
                                    // Stops once all but one entry point have been visited, which
                                    // ends the search with the best placement so far.
                                    if (this.stepsTaken >= this.board.entryCount - 1) {
                                        dir = 1;
                                        break;
                                    }
                                    do {
                                        // Draws random entry indices until it finds one still
                                        // marked 1. The mark is then cleared so each entry is
                                        // visited only once.
                                        this.cursorIndex = Game.randomInt(0, this.board.entryCount);
                                    } while (this.board.entryMarks[this.cursorIndex] != 1);

                                    this.board.entryMarks[this.cursorIndex] = 0;
                                    this.stepsTaken++;
                                    int entryX = this.board.entries[this.cursorIndex * 3];
                                    int entryY = this.board.entries[this.cursorIndex * 3 + 1];
                                    if (this.board.entryCount > 8) {
                                        // On boards with more than 8 entry points, entries in the
                                        // first third must have a cell value of at least 0, while
                                        // entries past the first third are accepted as they are.
                                        if ((this.board.cells[entryX][entryY] & 0xffffff) >= 0 && this.cursorIndex <= (this.board.entryCount / 3) || this.cursorIndex > (this.board.entryCount / 3)) {
                                            this.cursorItem = this.firstItem;
                                            break;
                                        }
                                    } else if ((this.board.cells[entryX][entryY] & 0xffffff) >= 0) {
                                        this.cursorItem = this.firstItem;
                                        break;
                                    }
                                }
                                zone = dir == 1;
                                break;
                            case 1:
                                dir = 0;
                                // Advance to the next available entry point.
                                for (;;) {
                                    if (this.cursorIndex >= this.board.entryCount - 1) {
                                        dir = 1;
                                        break;
                                    }
                                    this.cursorIndex++;
                                    int entryX = this.board.entries[this.cursorIndex * 3];
                                    int entryY = this.board.entries[this.cursorIndex * 3 + 1];
                                    if (this.board.entryCount > 8) {
                                        // Same rule as in mode 0, except the boundary is at two
                                        // thirds of the entry count and entries are walked in
                                        // order.
                                        if ((this.board.cells[entryX][entryY] & 0xffffff) >= 0 && this.cursorIndex <= ((this.board.entryCount << 1) / 3) || this.cursorIndex > ((this.board.entryCount << 1) / 3)) {
                                            this.cursorItem = this.firstItem;
                                            break;
                                        }
                                    } else if ((this.board.cells[entryX][entryY] & 0xffffff) >= 0) {
                                        this.cursorItem = this.firstItem;
                                        break;
                                    }
                                }
                                zone = dir == 1;
                                break;
                            case 2:
                                // Falls through into default, which only breaks.
                                zone = findNextMove();
                            default:
                                break;
                        }
                    }
                    if (!zone) {
                        // The comparison is strict, so among equal scores the first one found is
                        // kept. A score of 0 never replaces the starting best value of 0.
                        if (d >= this.minValue && this.cursorItem.reachable) {
                            for (int y2 = 0; y2 < this.cursorItem.height; y2++) {
                                for (int x = 0; x < this.cursorItem.width; x++) {
                                    if ((lv = this.cursorItem.scoreAt(xTarget, yTarget, y2, x, this.board)) > this.bestValue) {
                                        this.bestValue = lv;
                                        this.bestIndex = this.cursorIndex;
                                        this.bestItem = this.cursorItem;
                                        this.bestRow = y2;
                                        this.bestCol = x;
                                    }
                                }
                            }
                        }

                        if (this.cursorItem == this.lastItem) {
                            zone = findNextMove();
                        } else {
                            // Skips pieces smaller than minValue, but always stops at the last
                            // piece even if it is too small.
                            do {
                                this.cursorItem = this.cursorItem.next;
                            } while (this.cursorItem != this.lastItem && this.cursorItem.type < this.minValue);
                        }
                    }
                }

                // zone marks the end of the search. If nothing was recorded, the pawn has no move
                // and is marked finished.
                if (zone) {
                    if (this.bestItem != null) {
                        this.currentIndex = this.bestItem.index;

                        this.bestItem.anchorX = this.board.entries[this.bestIndex * 3];
                        this.bestItem.anchorY = this.board.entries[this.bestIndex * 3 + 1];
                        this.bestItem.shapeRow = this.bestRow;
                        this.bestItem.orientation = this.bestCol;
                    } else {
                        this.finished = true;
                        this.currentIndex = -1;
                    }

                    again = true;
                } else {
                    again = false;
                }

            } else {
                // On the first turn, keep the selected piece at the start
                // corner if possible; otherwise use a predefined opening.
                if (this.inZone(Game.variant) && this.currentIndex != -1 && this.items[this.currentIndex] != null && this.items[this.currentIndex].reachable) {
                    int rt = row;
                    int ct = this.col;
                    lh = this.currentIndex == -1 ? null : this.items[this.currentIndex];
                    for (int m = 0; m < lh.height; m++) {
                        for (int n = 0; n < lh.width; n++) {
                            // Every orientation that fits overwrites the one before, so the last
                            // fitting orientation is kept.
                            if (lh.scoreAt(rt, ct, m, n, this.board) >= 0) {
                                this.items[this.currentIndex].anchorX = row;
                                this.items[this.currentIndex].anchorY = this.col;
                                this.items[this.currentIndex].shapeRow = m;
                                this.items[this.currentIndex].orientation = n;
                            }
                        }
                    }

                } else {
                    // Every tuple in a group names the same piece, so entry [0][0] is enough to
                    // pick the piece.
                    int index = Game.randomInt(0, Pawn.patterns.length);
                    currentIndex = patterns[index][0][0];
                    items[currentIndex].anchorX = row;
                    items[currentIndex].anchorY = this.col;
                    // Chooses which corner's tuple to use relative to Game.startSlot. For example,
                    // slot 1 with startSlot 3 gives (1 - 3 + 4) % 4 = 2, so the third tuple is
                    // used.
                    int v = (this.slot - Game.startSlot + 4) % 4;
                    items[currentIndex].shapeRow = patterns[index][v][1];
                    items[currentIndex].orientation = patterns[index][v][2];
                }

                again = true;
            }
        }

        done = true;

        return true;
    }

    // Advances to the next board entry point and restarts the piece scan
    // there. Returns true when no entry points remain.
    private boolean findNextMove() {
        // cursorIndex never goes past entryCount - 1. The scan restarts from the first piece at
        // the next entry whose masked cell value is at least 0.
        while (this.cursorIndex < this.board.entryCount - 1) {
            this.cursorIndex++;

            int xTarget = this.board.entries[this.cursorIndex * 3];
            int yTarget = this.board.entries[this.cursorIndex * 3 + 1];

            if ((this.board.cells[xTarget][yTarget] & 0xffffff) >= 0) {
                this.cursorItem = this.firstItem;
                return false;
            }
        }

        return true;
    }

    // Marks the cells of a piece on the board. If it is the selected piece,
    // it is removed from the list of available pieces and its size is added
    // to the points; placing all 21 pieces adds bonus points.
    public final void removeItem(Pattern item) {
        if (item == null) {
            return;
        }

        for (int i = 0; i < item.type; i++) {
            int rTarget = item.rowOffset(i);
            int cTarget = item.colOffset(i);

            // The selected piece's cells are highlighted, and any other piece's cells are marked
            // as targets.
            if (item == (currentIndex == -1 ? null : items[currentIndex])) {
                board.highlight(rTarget, cTarget);
            } else {
                board.markTarget(rTarget, cTarget);
            }
        }

        // Runs once, after every cell of the piece has been written.
        board.updateKinds();

        if (item == (currentIndex == -1 ? null : items[currentIndex])) {
            points += item.type;

            // Unlink the piece from the list of available pieces.
            if (item.prev != null) {
                item.prev.next = item.next;
            } else {
                firstItem = item.next;
            }

            if (item.next != null) {
                item.next.prev = item.prev;
            } else {
                lastItem = item.prev;
            }

            item.next = null;
            item.prev = null;

            // Capped at 21 so removedIndices, which has length 21, stays in bounds.
            if (this.count <= 20) {
                removedIndices[this.count] = item.index;
                this.count++;
            }

            // Placing all 21 pieces adds 15 points, plus 5 more when the last piece placed has
            // index 19. For example, if the sizes add up to 89, the total is 89 + 15 + 5 = 109.
            if (this.count == 21) {
                points += 15;

                if (currentIndex == 19) {
                    points += 5;
                }
            }
        }

        board.draw();
    }

    // Marks a sequence of cells on the board with value 4.
    public final void markPath(int[] path, int n) {
        // path holds triples, and only the first two values of each triple are used. n is the
        // number of triples.
        for (int i = 0; i < n * 3; i += 3) {
            int xTarget = path[i];
            int yTarget = path[i + 1];

            board.setCellValue(xTarget, yTarget, 4);
        }
    }

    // Positions the selected piece at the entry point nearest to the
    // board center during the first moves.
    public final void placeNearCenter() {
        int x = 0;
        int y = 0;
        int cx;
        int cy;

        Pattern item = (currentIndex == -1 ? null : items[currentIndex]);

        int minxx = Board.cols / 2;
        int minyy = Board.rows / 2;
        cx = Board.cols / 2;
        cy = Board.rows / 2;

        if (count < 3) {
            // Find the board entry nearest to the center.
            y = 0;
            x = y;

            int xTarget;
            int yTarget;

            for (int i = 0; i < this.board.entryCount; i++) {
                xTarget = this.board.entries[i * 3];
                yTarget = this.board.entries[i * 3 + 1];

                // An entry is skipped only when it is no closer on either axis. Being closer on
                // one axis is enough to replace the current best. The starting bounds are half the
                // board size.
                if (Math.abs(xTarget - cx) >= minxx && Math.abs(yTarget - cy) >= minyy) {
                    continue;
                }

                minxx = Math.abs(xTarget - cx);
                minyy = Math.abs(yTarget - cy);

                // y receives the entry's first coordinate and x its second. These are passed to
                // scoreAt in that order.
                y = xTarget;
                x = yTarget;
            }

            // Only shapeRow 0 is tried, in each orientation in turn. The first orientation that
            // fits is used.
            for (int d = 0; d < item.width; d++) {
                if (item.scoreAt(y, x, 0, d, this.board) >= 0) {
                    item.orientation = d;
                    item.anchorX = y;
                    item.anchorY = x;
                    // offsets holds one (x, y) pair per orientation. For example, d = 3 reads
                    // offsets[6] and offsets[7].
                    item.finalX = y + item.offsets[d << 1];
                    item.finalY = x + item.offsets[(d << 1) + 1];

                    Game.needsRedraw = false;

                    return;
                }

                // If the orientation does not fit, the anchor is pushed toward this pawn's start
                // edge before the next orientation is tried.
                if (row == 0) {
                    while (item.minX(item.anchorX, item.shapeRow, item.orientation) > 0) {
                        item.anchorX--;
                    }
                } else {
                    while (item.maxX(item.anchorX, item.shapeRow, item.orientation) < row) {
                        item.anchorX++;
                    }
                }

                if (col == 0) {
                    while (item.minY(item.anchorY, item.shapeRow, item.orientation) > 0) {
                        item.anchorY--;
                    }
                } else {
                    while (item.maxY(item.anchorY, item.shapeRow, item.orientation) < col) {
                        item.anchorY++;
                    }
                }

                item.finalX = y + item.offsets[d << 1];
                item.finalY = x + item.offsets[(d << 1) + 1];
            }
        }

        return;
    }

    // Tallies how many of each piece size (5, 4, 3, 2, 1) remain unplaced.
    public final void countTypes() {
        // The counters are only ever added to here. createAll() zeroes them, so a second call
        // would count every piece twice.
        for (int index = 0; index < 21; index++) {
            if (this.items[index].placed != 0) {
                continue;
            }
            Pattern pattern = this.items[index];
            if (pattern.type == 5) {
                type5Count++;
                continue;
            }
            if (pattern.type == 4) {
                type4Count++;
                continue;
            }
            if (pattern.type == 3) {
                type3Count++;
                continue;
            }
            if (pattern.type == 2) {
                type2Count++;
                continue;
            }
            if (pattern.type != 1) {
                continue;
            }
            type1Count++;
        }
    }
}
