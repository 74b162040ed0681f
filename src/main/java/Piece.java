final class Piece {

    /**
     * The value runs from 0 to 20. createShapes creates exactly 21 pieces, one for each row of
     * the table.
     */
    int kind = 0;  // Which polyomino shape this piece is (index into SHAPES table, 0-20)

    private Piece(int index) {
        this.kind = index;

        // Start at the grid centre. createShapes then shifts originX and originY by the first
        // shape's centre offset.
        originX = (Board.columnCount >> 1);
        originY = (Board.rowCount >> 1);

        anchorX = (Board.columnCount >> 1);
        anchorY = (Board.rowCount >> 1);

        state = 0;
        rotation = 0;
        spin = 0;
        active = true;

        next = null;
        prev = null;
        prevX = 0;
        prevY = 0;
    }

    int cellCount = 0;
    int frameCount = 0;
    int rotationCount = 0;
    int stateTransitions[];
    byte cells[][];
    /**
     * The centre offset from the pivot for each orientation and anchor group, as x, y pairs at
     * (state * frameCount + rotation) * 2. originX = anchorX - the offset keeps the centre fixed
     * when the piece turns.
     */
    int anchorOffsets[];
    int originX, originY;
    private int prevX, prevY;
    int anchorX, anchorY;
    int state;
    int rotation;
    int spin;
    boolean active;
    Piece next, prev;
    private int pixelOriginX;

    public final void reset() {
        // The position goes back to the stored spawn point, while the centre goes back to the grid
        // middle without the shape offset. spin and active are left untouched.
        originX = prevX;
        originY = prevY;
        anchorX = (Board.columnCount >> 1);
        anchorY = (Board.rowCount >> 1);
        state = 0;
        rotation = 0;
    }

    public static Piece[] createShapes() {
        Piece[] shapes = new Piece[21];

        for (int i = 0; i < shapes.length; i++) {
            Piece piece = shapes[i] = new Piece(i);
            byte[] table = SHAPES[i];
            int p = 0;

            // First value is the number of cells
            piece.cellCount = table[p++];
            // Second value is the number of cell layout groups per shape
            piece.frameCount = table[p++];
            // Third value is the number of shapes
            piece.rotationCount = table[p++];
            // The rotation table is flattened. The four successors of shape k sit at k*4 through
            // k*4+3, which is why rotate indexes it as (state << 2) + index.
            piece.stateTransitions = new int[piece.rotationCount << 2];

            // For each shape, four entries give the shape reached by each rotation
            for (int k = 0; k < piece.rotationCount; k++) {
                for (int ix = 0; ix < 4; ix++) {
                    piece.stateTransitions[(k << 2) + ix] = table[p++];
                }
            }

            piece.cells = new byte[piece.rotationCount][];
            // For each shape and group, an X and Y offset of its center
            piece.anchorOffsets = new int[(piece.rotationCount * piece.frameCount) << 1];

            for (int j = 0; j < piece.rotationCount; j++) {
                // Each shape holds frameCount layouts of cellCount (x, y) pairs. Group g starts at
                // g * cellCount * 2, so with 5 cells group 2 starts at byte 20.
                piece.cells[j] = new byte[piece.frameCount * (piece.cellCount << 1)];
                for (int i2 = 0; i2 < piece.frameCount; i2++) {
                    // The first cell is the pivot, always at offset 0, 0
                    piece.cells[j][i2 * (piece.cellCount << 1)] = 0;
                    piece.cells[j][i2 * (piece.cellCount << 1) + 1] = 0;

                    if (piece.cellCount > 1) {
                        // Every further cell stores its X and Y relative to the pivot
                        for (int k = 1; k < piece.cellCount; k++) {
                            piece.cells[j][i2 * (piece.cellCount << 1) + (k << 1)] = table[p++];
                            piece.cells[j][i2 * (piece.cellCount << 1) + (k << 1) + 1] = table[p++];
                        }
                    }
                }
                // The reads here must follow the table layout exactly. Any count in the header
                // that does not match the data shifts every later read and can run past the end of
                // the row.
                int ctrX = table[p++];
                int ctrY = table[p++];

                // The table's centre offset is measured from group 0's pivot. Every group holds the
                // same cells moved so that another cell is the pivot, so the lowest x and y of a
                // group differ from group 0's by that move: for the 5-long bar with its pivot at
                // the far end, x 0..4 against -4..0 moves the centre offset from 2 to -2.
                for (int i2 = 0; i2 < piece.frameCount; i2++) {
                    int minX0 = 0, minY0 = 0, minX = 0, minY = 0;
                    for (int k = 1; k < piece.cellCount; k++) {
                        minX0 = Math.min(minX0, piece.cells[j][k << 1]);
                        minY0 = Math.min(minY0, piece.cells[j][(k << 1) + 1]);
                        minX = Math.min(minX, piece.cells[j][i2 * (piece.cellCount << 1) + (k << 1)]);
                        minY = Math.min(minY, piece.cells[j][i2 * (piece.cellCount << 1) + (k << 1) + 1]);
                    }
                    piece.anchorOffsets[(j * piece.frameCount + i2) << 1] = ctrX - minX0 + minX;
                    piece.anchorOffsets[((j * piece.frameCount + i2) << 1) + 1] = ctrY - minY0 + minY;
                }

                // The first shape's center offset sets the start position
                if (j == 0) {
                    piece.prevX = piece.originX - ctrX;
                    piece.prevY = piece.originY - ctrY;
                    piece.originX = piece.prevX;
                    piece.originY = piece.prevY;
                }
            }
        }

        return shapes;
    }

    public final void rotate(int index) {
        // Look up the shape reached by this rotation
        state = stateTransitions[(state << 2) + index];
        // Calculate the left-most X blocks.
        int dx;
        // The four clamps run in order and each one shifts originX, originY and anchorX, anchorY
        // by the same amount, so the centre follows the piece. A piece wider than the grid would
        // be pushed past the left edge again by the right clamp, because the left clamp is not
        // repeated.
        if ((dx = minX()) < 0) {
            originX -= dx;
            anchorX -= dx;
        }

        // Calculate the right-most X blocks.
        if ((dx = maxX()) >= Board.columnCount) {
            // This is the overshoot past the last column. For example, with 20 columns and maxX
            // 21, dx becomes 21 - 19 = 2 and the piece moves left by 2.
            dx = dx - (Board.columnCount - 1);
            originX -= dx;
            anchorX -= dx;
        }

        // Calculate the top-most Y blocks.
        int dy;
        if ((dy = minY()) < 0) {
            originY -= dy;
            anchorY -= dy;
        }

        // Calculate the bottom-most Y blocks.
        if ((dy = maxY()) >= Board.rowCount) {
            // This is the overshoot past the last row. For example, with 20 rows and maxY 20, dy
            // becomes 1 and the piece moves up by 1.
            dy = dy - (Board.rowCount - 1);
            originY -= dy;
            anchorY -= dy;
        }
    }

    public final boolean fits(Board map) {
        return canPlace(originX, originY, state, rotation, map);
    }

    public final boolean canPlace(int x, int y, int orientation, int groupIndex, Board map) {
        return checkPlacement(x, y, orientation, groupIndex, map) >= 0;
    }

    /**
     * Returns -1 when the placement is rejected, otherwise the sum of getCellValue over the
     * covered cells. The x, y, orientation and groupIndex arguments override the piece's own
     * fields, so positions can be tested without moving the piece.
     */
    public final int checkPlacement(int x, int y, int orientation, int groupIndex, Board map) {
        int cx = 0, cy = 0;
        int score = 0;
        int total = 0;

        // Edge of map
        if (x < 4 || x >= (Board.columnCount - 4) || y < 4 || y >= (Board.rowCount - 4)) {
            // On-Screen map check
            for (int i = 0; i < cellCount; i++) {
                cx = x + cells[orientation][groupIndex * (cellCount << 1) + (i << 1)];
                if (cx < 0 || cx >= Board.columnCount) {
                    return -1;
                }
                cy = (y + cells[orientation][groupIndex * (cellCount << 1) + (i << 1) + 1]);
                if (cy < 0 || cy >= Board.rowCount) {
                    return -1;
                }

                int k;
                // A cell whose tile type is one of these three rejects the whole placement at
                // once; a placement that touches none of them is still rejected unless at least
                // one cell lands on the tile type counted below.
                if (((k = map.getFlags(cx, cy)) == 16777216) ||
                        k == 33554432 || k == 67108864) {
                    return -1;
                }
                if (k == 50331648) {
                    score++;
                }

                total += map.getCellValue(cx, cy);
            }
        } else {
            // Middle of map
            for (int i = 0; i < cellCount; i++) {
                // Middle of map
                cx = x + cells[orientation][groupIndex * (cellCount << 1) + (i << 1)];
                cy = y + cells[orientation][groupIndex * (cellCount << 1) + (i << 1) + 1];
                int k;
                if (((k = map.getFlags(cx, cy)) == 16777216) ||
                        k == 33554432 || k == 67108864) {
                    return -1;
                }
                if (k == 50331648) {
                    score++;
                }

                total += map.getCellValue(cx, cy);
            }
        }

        // A placement needs at least one cell on a counted tile to be valid. The returned total
        // can be zero, which canPlace still treats as a fit, so only -1 means rejection.
        if (score > 0) {
            return total;
        }
        return -1;
    }

    /**
     * Draws the piece on the enlarged board, where a cell is 20 pixels, or 28 in gameMode 1,
     * twice the pitch of drawGrouped; the board origin itself is not doubled. The view is
     * scrolled by Game.bonusPoints and
     * Game.bonusLives and placed by Game.lastKey3 and Game.hudOffsetY, and each cell is inset
     * by one pixel. The caller sets the seat's palette on sprite 37.
     */
    public final void drawShadowed(int mode, Board board, int seat) {
        int pitch = 20;
        if (Game.gameMode == 1) {
            pitch = 28;
        }

        for (int i = 0; i < cellCount; i++) {
            int cx = Board.originX + ((originX + cells[state][rotation * (cellCount << 1) + (i << 1)]) * pitch);
            int cy = Board.originY + ((originY + cells[state][rotation * (cellCount << 1) + (i << 1) + 1]) * pitch);
            Game.sprites[37].drawFrame(Game.screenGraphics, mode, (cx - Game.bonusPoints) + 1 + Game.lastKey3, (cy - Game.bonusLives) + 1 + Game.hudOffsetY, 0);
        }
    }

    public final void draw() {
        drawGrouped(0, null, 0);
    }

    /**
     * Draws every cell of the piece on the board with sprite frame mode. The caller sets the
     * seat's palette on sprite 23, or on sprite 24 in gameMode 1, so board and seat are not
     * read here.
     */
    public final void drawGrouped(int mode, Board board, int seat) {
        // Cell size in pixels is 10, or 14 when gameMode is 1. The sprite set changes with it.
        int xs = 10;
        int ys = 10;
        if (Game.gameMode == 1) {
            xs = 14;
            ys = 14;
        }

        for (int i = 0; i < cellCount; i++) {
            int cx = Board.originX + ((originX + cells[state][rotation * (cellCount << 1) + (i << 1)]) * xs);
            int cy = Board.originY + ((originY + cells[state][rotation * (cellCount << 1) + (i << 1) + 1]) * ys);

            if (Game.gameMode == 1) {
                Game.sprites[24].drawFrame(Game.screenGraphics, mode, cx, cy, 0);
            } else {
                Game.sprites[23].drawFrame(Game.screenGraphics, mode, cx, cy, 0);
            }
        }
    }

    /**
     * Draws the piece with its pivot cell at pixel (x, y) while it flies onto the board. A call
     * with floating false ends the flight and draws the piece on its own board cells; x and y
     * are not used then.
     */
    public final void drawAt(boolean floating, int x, int y) {
        int xs = 10;
        if (Game.gameMode == 1) {
            xs = 14;
        }
        if (!floating) {
            x = Board.originX + originX * xs;
            y = Board.originY + originY * xs;
        }

        for (int i = 0; i < cellCount; i++) {
            int cx = x + cells[state][rotation * (cellCount << 1) + (i << 1)] * xs;
            int cy = y + cells[state][rotation * (cellCount << 1) + (i << 1) + 1] * xs;

            if (Game.gameMode == 1) {
                Game.sprites[24].drawFrame(Game.screenGraphics, 0, cx, cy, 0);
            } else {
                Game.sprites[23].drawFrame(Game.screenGraphics, 0, cx, cy, 0);
            }
        }
    }

    /**
     * Draws the outline of the piece once it has landed, with outline animation 1 as the
     * pieces placed last turn get it, but without narrowing the clip around other cells.
     */
    public final void drawPieceBorders() {
        int xs = 10;
        if (Game.gameMode == 1) {
            xs = 14;
        }

        for (int i = 0; i < cellCount; i++) {
            int cx = Board.originX + (cellX(i) * xs);
            int cy = Board.originY + (cellY(i) * xs);

            if (Game.gameMode == 1) {
                Game.sprites[24].drawFrameFlipped(Game.screenGraphics, 1, 0, cx, cy, 0);
            } else {
                Game.sprites[23].drawFrameFlipped(Game.screenGraphics, 1, 0, cx, cy, 0);
            }
        }
    }

    /**
     * Keeps the pixel x that Game.5 hands over before drawing the piece being placed: 238 with
     * four players, 33 in gameMode 1.
     */
    public final void setOriginX(int x) {
        pixelOriginX = x;
    }

    /**
     * Draws frame anchor of outline animation frame over every cell; callers blink anchor. A
     * neighbouring cell with flag 5 narrows the clip on that side.
     */
    public final void drawOutlined(int frame, int anchor, Board map) {
        int xs = 10;
        int ys = 10;
        if (Game.gameMode == 1) {
            xs = 14;
            ys = 14;
        }

        for (int i = 0; i < cellCount; i++) {
            int cp = originX + cells[state][rotation * (cellCount << 1) + (i << 1)];
            int rw = originY + cells[state][rotation * (cellCount << 1) + (i << 1) + 1];

            int cx = Board.originX + (cp * xs);
            int cy = Board.originY + (rw * ys);
            int cMinX = 0;
            int cMinY = 0;
            int cW = Game.getScreenWidth();
            int cH = Game.getScreenHeight();

            // When a neighbouring tile has this type, the clip is narrowed on that side so the
            // outline does not spill into it. The default clip comes from the screen bounds.
            if (cp - 1 >= 0 && map.getFlags(cp - 1, rw) == 83886080) {
                cMinX = cx - 1;
            }
            if (cp + 1 < Board.columnCount && map.getFlags(cp + 1, rw) == 83886080) {
                // Clip width is measured from cMinX. If no left neighbour narrowed the clip, cMinX
                // is 0, and the width runs from the canvas edge up to one pixel short of this
                // cell's right side.
                cW = (cx + (xs) - 1) - cMinX;
            }
            if (rw - 1 >= 0 && map.getFlags(cp, rw - 1) == 83886080) {
                cMinY = cy - 1;
            }
            if (rw + 1 < Board.rowCount && map.getFlags(cp, rw + 1) == 83886080) {
                cH = (cy + (ys) - 1) - cMinY;
            }

            Game.setClip(cMinX, cMinY, cW, cH);
            if (Game.gameMode == 1) {
                Game.sprites[24].drawFrameFlipped(Game.screenGraphics, frame, anchor, cx, cy, 0);
            } else {
                Game.sprites[23].drawFrameFlipped(Game.screenGraphics, frame, anchor, cx, cy, 0);
            }
        }

        // The clip is reset once after the loop, because every cell replaced it.
        Game.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
    }

    public final int cellX(int cell) {
        // The cell index must be below cellCount. Index 0 always returns originX, because the
        // pivot is at offset 0.
        return originX + cells[state][rotation * (cellCount << 1) + (cell << 1)];
    }

    public final int cellY(int cell) {
        return originY + cells[state][rotation * (cellCount << 1) + (cell << 1) + 1];
    }

    public final int minX() {
        // The search starts from originX, the pivot, which is always at offset 0, so the result is
        // never greater than originX. maxX, minY and maxY follow the same rule for their own
        // bounds.
        int m = originX, dx, shape = state, group = rotation;
        Piece piece = this;

        for (int i = 0; i < piece.cellCount; i++) {
            if ((dx = (originX + piece.cells[shape][group * (piece.cellCount << 1) + (i << 1)])) < m) {
                m = dx;
            }
        }

        return m;
    }

    public final int maxX() {
        int m = originX, dx, shape = state, group = rotation;
        Piece piece = this;

        for (int i = 0; i < piece.cellCount; i++) {
            if ((dx = (originX + piece.cells[shape][group * (piece.cellCount << 1) + (i << 1)])) > m) {
                m = dx;
            }
        }

        return m;
    }

    public final int minY() {
        int m = originY, dy, shape = state, group = rotation;
        Piece piece = this;

        for (int i = 0; i < piece.cellCount; i++) {
            if ((dy = (originY + piece.cells[shape][group * (piece.cellCount << 1) + (i << 1) + 1])) < m) {
                m = dy;
            }
        }

        return m;
    }

    public final int maxY() {
        int m = originY, dy, shape = state, group = rotation;
        Piece piece = this;

        for (int i = 0; i < piece.cellCount; i++) {
            if ((dy = (originY + piece.cells[shape][group * (piece.cellCount << 1) + (i << 1) + 1])) > m) {
                m = dy;
            }
        }

        return m;
    }

    // Per piece: cell count, group count, shape count, rotation table, then cell offsets and center offsets per shape
    private static final byte SHAPES[][] = {{4, 4, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, -1, 0, 0, 1, -1, 1, -1, -1, 0, -1, -1,
            0, 0, -1, 1, -1, 1, 0, 0, 0},
            {5, 3, 8, 7, 5, 3, 2, 5, 7, 2, 3, 4, 6, 0, 1, 6, 4, 1, 0, 2, 3, 5, 7, 1, 0, 6, 4, 3, 2, 7, 5, 0, 1, 4, 6,
            -1, 0, 0, -1, 0, -2, 0, -3, 1, 0, 1, -1, 1, -2, 1, -3, 0, 1, 0, 2, 0, 3, -1, 3, 0, -1, 1, 0, 0, 1, 0, 2, 0,
            3, -1, 0, -1, 1, -1, 2, -1, 3, 0, -1, 0, -2, 0, -3, 1, -3, 0, 1, 0, 1, -1, 0, -2, 0, -3, 0, 0, -1, -1, -1,
            -2, -1, -3, -1, 1, 0, 2, 0, 3, 0, 3, 1, -1, 0, 0, -1, 1, 0, 2, 0, 3, 0, 0, 1, 1, 1, 2, 1, 3, 1, -1, 0, -2,
            0, -3, 0, -3, -1, 1, 0, 0, 1, 1, 0, 2, 0, 3, 0, 0, -1, 1, -1, 2, -1, 3, -1, -1, 0, -2, 0, -3, 0, -3, 1, 1,
            0, -1, 0, 0, 1, 0, 2, 0, 3, 1, 0, 1, 1, 1, 2, 1, 3, 0, -1, 0, -2, 0, -3, -1, -3, 0, 1, 0, -1, -1, 0, -2, 0,
            -3, 0, 0, 1, -1, 1, -2, 1, -3, 1, 1, 0, 2, 0, 3, 0, 3, -1, -1, 0, 1, 0, 0, -1, 0, -2, 0, -3, -1, 0, -1, -1,
            -1, -2, -1, -3, 0, 1, 0, 2, 0, 3, 1, 3, 0, -1},
            {5, 4, 8, 7, 5, 3, 2, 5, 7, 2, 3, 4, 6, 0, 1, 6, 4, 1, 0, 2, 3, 5, 7, 1, 0, 6, 4, 3, 2, 7, 5, 0, 1, 4, 6, 0,
            1, 1, 0, 1, -1, 1, -2, 0, -1, 1, -1, 1, -2, 1, -3, -1, 0, -1, 1, 0, -1, 0, -2, 0, 1, 0, 2, -1, 2, -1, 3, 1,
            0, 0, -1, -1, 0, -1, 1, -1, 2, 0, 1, -1, 1, -1, 2, -1, 3, 1, 0, 1, -1, 0, 1, 0, 2, 0, -1, 0, -2, 1, -2, 1,
            -3, -1, 0, 0, -1, -1, -1, -2, -1, 1, 0, -1, 0, -1, -1, -2, -1, -3, -1, -1, 0, -2, 0, 0, 1, 1, 1, 1, 0, 2, 0,
            2, 1, 3, 1, 0, -1, -1, 0, 0, 1, 1, 1, 2, 1, 1, 0, 1, 1, 2, 1, 3, 1, 0, -1, -1, -1, 1, 0, 2, 0, -1, 0, -2, 0,
            -2, -1, -3, -1, 0, 1, -1, 1, 0, 1, 1, 0, 2, 0, 1, 0, 1, -1, 2, -1, 3, -1, 0, -1, -1, 0, 1, -1, 2, -1, -1, 0,
            -2, 0, -2, 1, -3, 1, 0, 0, -1, -1, -1, 0, 0, 1, 0, 2, 0, 1, 1, 1, 1, 2, 1, 3, 0, -1, 1, 0, 1, 1, 1, 2, 0,
            -1, 0, -2, -1, -2, -1, -3, 0, 0, -1, 0, -2, 0, 0, -1, 1, -1, -1, 0, -1, 1, -2, 1, -3, 1, 1, 0, 0, 1, -1, 1,
            -2, 1, 1, 0, 2, 0, 2, -1, 3, -1, 0, 0, 0, -1, 0, -2, 1, 0, 1, 1, 0, -1, -1, -1, -1, -2, -1, -3, 0, 1, -1, 0,
            -1, -1, -1, -2, 0, 1, 0, 2, 1, 2, 1, 3, 0, 0},
            {5, 4, 8, 1, 3, 6, 4, 0, 7, 2, 5, 4, 6, 3, 1, 7, 0, 5, 2, 2, 5, 0, 7, 6, 4, 1, 3, 5, 2, 7, 0, 3, 1, 4, 6, 0,
            1, 1, 1, 1, 0, 1, -1, 0, -1, 1, 0, 1, -1, 1, -2, -1, 0, -1, -1, 0, -1, 0, -2, 0, 1, 0, 2, -1, 2, -1, 1, 0,
            0, 0, 1, -1, 1, -1, 0, -1, -1, -1, 0, 0, -1, -1, -1, -1, -2, 1, 0, 1, -1, 0, -1, 0, -2, 0, 1, 0, 2, 1, 2, 1,
            1, 0, 0, -1, 0, -1, -1, 0, -1, 1, -1, 1, 0, 0, -1, 1, -1, 2, -1, 0, 1, 1, 1, 1, 0, 2, 0, -1, 0, -2, 0, -2,
            1, -1, 1, 0, 0, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 2, -1, 0, -1, 1, 0, 1, 0, 2, 0, -1, 0, -2,
            -1, -2, -1, -1, 0, 0, 1, 0, 1, -1, 0, -1, -1, -1, -1, 0, 0, -1, -1, -1, -2, -1, -1, 0, -2, 0, -1, 1, 0, 1,
            1, 0, 2, 0, 2, 1, 1, 1, 0, 0, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, 0, 1, -1, 1, -2, 1, -1, -1, 0, -1, -1, 0, -2,
            0, 1, 0, 2, 0, 2, -1, 1, -1, 0, 0, -1, 0, -1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 2, 1, 1, 0, 1, -1, 0, -1, 2,
            0, -1, 0, -2, 0, -2, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, 0, -1, 1, -1, 0, 0, 1, -1, 1, -1, 2, 1, 0, 1, 1,
            0, 1, 0, 2, 0, -1, 0, -2, 1, -2, 1, -1, 0, 0},
            {5, 4, 4, 2, 0, 1, 3, 1, 3, 2, 0, 0, 2, 3, 1, 3, 1, 0, 2, -1, 0, 0, 1, 0, 2, -1, 2, 1, 0, 1, 1, 1, 2, 0, 2,
            -1, 0, 0, -1, 0, -2, -1, -2, 1, 0, 1, -1, 1, -2, 0, -2, 0, 1, 0, -1, -1, 0, -2, 0, -2, -1, 0, 1, -1, 1, -2,
            1, -2, 0, 0, -1, 1, 0, 2, 0, 2, -1, 0, 1, 1, 1, 2, 1, 2, 0, -1, 0, 1, 0, 0, 1, 0, 2, 1, 2, -1, 0, -1, 1, -1,
            2, 0, 2, 1, 0, 0, -1, 0, -2, 1, -2, -1, 0, -1, -1, -1, -2, 0, -2, 0, 1, 0, 1, -1, 0, -2, 0, -2, 1, 0, -1,
            -1, -1, -2, -1, -2, 0, 0, 1, 1, 0, 2, 0, 2, 1, 0, -1, 1, -1, 2, -1, 2, 0, -1, 0},
            {5, 3, 8, 5, 7, 2, 1, 6, 4, 0, 3, 4, 6, 3, 0, 7, 5, 1, 2, 2, 1, 5, 7, 0, 3, 6, 4, 1, 2, 7, 5, 3, 0, 4, 6,
            -1, -1, -1, 0, -1, 1, -1, 2, 1, 1, 0, 1, 0, 2, 0, 3, 0, -1, 0, -2, 0, -3, 1, -2, -1, 0, -1, 1, 0, 1, 1, 1,
            2, 1, 1, -1, 1, 0, 2, 0, 3, 0, -1, 0, -2, 0, -2, -1, -3, 0, 0, 1, 1, -1, 0, -1, -1, -1, -2, -1, -1, 1, -1,
            0, -2, 0, -3, 0, 1, 0, 2, 0, 2, 1, 3, 0, 0, -1, 1, 1, 1, 0, 1, -1, 1, -2, -1, -1, 0, -1, 0, -2, 0, -3, 0, 1,
            0, 2, -1, 2, 0, 3, 1, 0, -1, -1, 0, -1, 1, -1, 2, -1, 1, 1, 1, 0, 2, 0, 3, 0, -1, 0, -2, 0, -2, 1, -3, 0, 0,
            -1, 1, -1, 1, 0, 1, 1, 1, 2, -1, 1, 0, 1, 0, 2, 0, 3, 0, -1, 0, -2, -1, -2, 0, -3, 1, 0, 1, 1, 0, 1, -1, 1,
            -2, 1, -1, -1, -1, 0, -2, 0, -3, 0, 1, 0, 2, 0, 2, -1, 3, 0, 0, 1, -1, 1, -1, 0, -1, -1, -1, -2, 0, -1, 0,
            -2, 0, -3, 1, -1, 0, 1, 0, 2, 1, 2, 0, 3, -1, 0},
            {5, 3, 4, 0, 2, 1, 3, 3, 1, 2, 0, 2, 0, 3, 1, 1, 3, 0, 2, 1, 0, 2, 0, 1, -1, 1, -2, -1, 0, -2, 0, -1, -1,
            -1, -2, 0, 1, 0, 2, -1, 2, 1, 2, 1, 0, 0, 1, 0, 2, 1, 1, 2, 1, 0, -1, 0, -2, 1, -1, 2, -1, -1, 0, -2, 0, -2,
            -1, -2, 1, 0, 1, 1, 0, 2, 0, 1, 1, 1, 2, -1, 0, -2, 0, -1, 1, -1, 2, 0, -1, 0, -2, -1, -2, 1, -2, 1, 0, 0,
            1, 0, 2, -1, 1, -2, 1, 0, -1, 0, -2, -1, -1, -2, -1, 1, 0, 2, 0, 2, 1, 2, -1, 0, 1},
            {3, 2, 2, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 2, 0, -1, 0, -2, 0, 1, 1, 0, 2, 0, -1, 0, -2, 0, 1, 0},
            {3, 3, 4, 3, 1, 1, 3, 2, 0, 2, 0, 1, 3, 3, 1, 0, 2, 0, 2, 0, -1, 1, 0, 0, 1, 1, 1, -1, 0, -1, -1, 0, 0, 1,
            0, 0, 1, -1, 0, -1, 1, 0, -1, 1, -1, 0, 0, 0, 1, -1, 0, 0, -1, -1, -1, 1, 0, 1, 1, 0, 0, -1, 0, 0, -1, 1, 0,
            1, -1, 0, 1, -1, 1, 0, 0}, {2, 2, 2, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, -1, 0, 0, 1, 0, -1, 0, 0, 0},
            {5, 2, 2, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, -1, 0, -2, 0, -3, 0, -4, 0, 2, 1, 0, 2, 0, 3,
            0, 4, 0, -1, 0, -2, 0, -3, 0, -4, 0, 2, 0},
            {5, 3, 4, 3, 1, 1, 3, 2, 0, 2, 0, 1, 3, 3, 1, 0, 2, 0, 2, 0, -1, 0, -2, 1, 0, 2, 0, 0, 1, 0, 2, 1, 2, 2, 2,
            -1, 0, -2, 0, -2, -1, -2, -2, 0, 0, 1, 0, 2, 0, 0, 1, 0, 2, -1, 0, -2, 0, -2, 1, -2, 2, 0, -1, 0, -2, 1, -2,
            2, -2, 0, 0, 0, 1, 0, 2, -1, 0, -2, 0, 0, -1, 0, -2, -1, -2, -2, -2, 1, 0, 2, 0, 2, 1, 2, 2, 0, 0, -1, 0,
            -2, 0, 0, -1, 0, -2, 1, 0, 2, 0, 2, -1, 2, -2, 0, 1, 0, 2, -1, 2, -2, 2, 0, 0},
            {5, 5, 4, 2, 1, 2, 1, 3, 0, 0, 3, 0, 3, 3, 0, 1, 2, 1, 2, -1, 1, 0, 1, 1, 0, 1, -1, 0, 1, -1, 1, -1, 2, -2,
            2, 0, -1, -1, 0, -1, 1, -2, 1, -1, 0, 0, -1, 1, -1, 1, -2, 1, 0, 1, -1, 2, -1, 2, -2, 0, 0, -1, -1, 0, -1,
            1, 0, 1, 1, 1, 0, 1, 1, 2, 1, 2, 2, -1, 0, 0, 1, 1, 1, 1, 2, 0, 1, -1, 0, -1, -1, -2, -1, 0, -1, -1, -1, -1,
            -2, -2, -2, 0, 0, -1, -1, -1, 0, 0, 1, 1, 1, -1, 0, -1, -1, -2, -1, -2, -2, 1, 0, 0, -1, -1, -1, -1, -2, 0,
            -1, 1, 0, 1, 1, 2, 1, 0, 1, 1, 1, 1, 2, 2, 2, 0, 0, -1, 1, -1, 0, 0, -1, 1, -1, 0, -1, 1, -1, 1, -2, 2, -2,
            0, 1, 1, 0, 1, -1, 2, -1, 1, 0, 0, 1, -1, 1, -1, 2, -1, 0, -1, 1, -2, 1, -2, 2, 0, 0},
            {5, 4, 4, 3, 3, 1, 1, 2, 2, 0, 0, 1, 1, 3, 3, 0, 0, 2, 2, 0, -1, -1, 0, -2, 0, -2, 1, 0, 1, -1, 1, -2, 1,
            -2, 2, 1, 0, 2, 0, 2, -1, 0, 1, 0, -1, 1, -1, 2, -1, 2, -2, -1, 0, -1, 0, 0, 1, 0, 2, 1, 2, 1, 0, 1, 1, 1,
            2, 2, 2, 0, -1, 0, -2, -1, -2, 1, 0, -1, 0, -1, -1, -1, -2, -2, -2, 0, 1, -1, 2, 0, 2, 0, 1, 1, 0, 1, 0, 1,
            -1, 1, -2, 2, -2, 0, -1, -1, 0, 0, -2, 1, -2, -1, 0, -1, 1, -1, 2, -2, 2, 0, 1, -1, 0, -2, 0, -2, -1, 0, 1,
            0, 1, 1, 1, 2, 1, 2, 2, 0, -1, 1, 0, 2, 0, 2, 1, 0, -1, -1, -1, -2, -1, -2, -2, -1, 0},
            {5, 4, 8, 7, 5, 3, 2, 5, 7, 2, 3, 4, 6, 0, 1, 6, 4, 1, 0, 2, 3, 5, 7, 1, 0, 6, 4, 3, 2, 7, 5, 0, 1, 4, 6,
            -1, 0, 0, -1, 0, -2, 1, -1, 1, 0, 1, -1, 1, -2, 2, -1, 0, 1, 0, 2, -1, 2, 1, 1, -1, -1, -1, 0, -1, 1, -2, 1,
            0, -1, 1, 0, 0, 1, 0, 2, -1, 1, -1, 0, -1, 1, -1, 2, -2, 1, 0, -1, 0, -2, -1, -1, 1, -2, 1, 0, 1, 1, 1, -1,
            2, -1, 0, 1, 0, 1, -1, 0, -2, 0, -1, -1, 0, -1, -1, -1, -2, -1, -1, -2, 1, 0, 1, -1, 2, 0, 2, 1, 0, 1, -1,
            1, 1, 1, 1, 2, -1, 0, 0, -1, 1, 0, 2, 0, 1, 1, 0, 1, 1, 1, 2, 1, 1, 2, -1, 0, -1, 1, -2, 0, -2, -1, 0, -1,
            1, -1, -1, -1, -1, -2, 1, 0, 0, 1, 1, 0, 2, 0, 1, -1, 0, -1, 1, -1, 2, -1, 1, -2, -1, 0, -2, 0, -2, 1, -1,
            -1, 0, 1, 1, 1, -1, 1, -1, 2, 1, 0, -1, 0, 0, 1, 0, 2, 1, 1, 1, 0, 1, 1, 1, 2, 2, 1, 0, -1, 0, -2, -1, -2,
            1, -1, -1, 0, -1, 1, -1, -1, -2, -1, 0, 1, 0, -1, -1, 0, -2, 0, -1, 1, 0, 1, -1, 1, -2, 1, -1, 2, 1, 0, 1,
            1, 2, 0, 2, -1, -1, -1, 0, -1, 1, -1, 1, -2, -1, 0, 1, 0, 0, -1, 0, -2, -1, -1, -1, 0, -1, -1, -1, -2, -2,
            -1, 0, 1, 0, 2, -1, 1, 1, 2, 1, 0, 1, -1, 1, 1, 2, 1, 0, -1},
            {5, 4, 1, 0, 0, 0, 0, -1, 1, 0, 1, 1, 1, 0, 2, 1, 0, 1, -1, 1, 1, 2, 0, -1, 0, -1, -1, -1, 1, -2, 0, 0, -1,
            -1, -1, 1, -1, 0, -2, 0, 0},
            {4, 2, 2, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 2, 0, 3, 0, -1, 0, -2, 0, -3, 0, 1, 1, 0, 2, 0, 3, 0, -1, 0, -2,
            0, -3, 0, 1, 0},
            {4, 3, 8, 7, 5, 3, 2, 5, 7, 2, 3, 4, 6, 0, 1, 6, 4, 1, 0, 2, 3, 5, 7, 1, 0, 6, 4, 3, 2, 7, 5, 0, 1, 4, 6,
            -1, 0, 0, -1, 0, -2, 1, 0, 1, -1, 1, -2, 0, 1, 0, 2, -1, 2, 0, 0, 1, 0, 0, 1, 0, 2, -1, 0, -1, 1, -1, 2, 0,
            -1, 0, -2, 1, -2, 0, 0, 0, 1, -1, 0, -2, 0, 0, -1, -1, -1, -2, -1, 1, 0, 2, 0, 2, 1, 0, 0, 0, -1, 1, 0, 2,
            0, 0, 1, 1, 1, 2, 1, -1, 0, -2, 0, -2, -1, 0, 0, 0, 1, 1, 0, 2, 0, 0, -1, 1, -1, 2, -1, -1, 0, -2, 0, -2, 1,
            0, 0, -1, 0, 0, 1, 0, 2, 1, 0, 1, 1, 1, 2, 0, -1, 0, -2, -1, -2, 0, 0, 0, -1, -1, 0, -2, 0, 0, 1, -1, 1, -2,
            1, 1, 0, 2, 0, 2, -1, 0, 0, 1, 0, 0, -1, 0, -2, -1, 0, -1, -1, -1, -2, 0, 1, 0, 2, 1, 2, 0, 0},
            {4, 3, 4, 3, 0, 2, 1, 1, 2, 0, 3, 2, 1, 3, 0, 0, 3, 1, 2, -1, -1, -1, 0, -1, 1, 0, 1, 0, 2, 1, 1, 0, -1, 0,
            -2, 1, -1, -1, 0, 0, 1, -1, 1, 1, 1, 1, 0, 1, -1, 2, 0, -1, 0, -2, 0, -1, -1, 0, 1, -1, -1, 0, -1, 1, -1,
            -1, 0, -2, 0, -1, 1, 1, 0, 2, 0, 1, 1, 0, -1, 1, 0, 1, -1, 1, 1, 0, -1, 0, -2, -1, -1, 0, 1, 0, 2, -1, 1, 1,
            0}, {1, 1, 1, 0, 0, 0, 0, 0, 0},
            {4, 4, 4, 2, 2, 3, 3, 3, 3, 2, 2, 0, 0, 1, 1, 1, 1, 0, 0, -1, 1, 0, 1, 1, 0, 1, 0, 1, -1, 2, -1, 0, -1, -1,
            0, 1, -1, -1, 0, -1, 1, -2, 1, 0, 0, 0, -1, -1, 0, -1, 1, 0, 1, -1, 1, -1, 2, 1, 0, 1, -1, 0, 1, 1, -1, 1,
            -2, 0, -1, 0, 0, -1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 2, 1, 0, -1, -1, -1, 1, 0, -1, 0, -1, -1, -2, -1, 0, 0, -1,
            -1, -1, 0, 0, 1, 0, 1, 1, 1, 1, 2, 0, -1, 1, 0, 1, 1, 0, -1, -1, -1, -1, -2, 0, 0}};
}
