final class Piece {

    /**
     * The value runs from 0 to 20. loadShapes creates exactly 21 pieces, one for each row of the
     * table.
     */
    int index = 0;  // Which polyomino shape this piece is (index into SHAPES table, 0-20)

    private Piece(int index) {
        this.index = index;

        // Start at the grid centre. loadShapes then shifts x and y by the first shape's centre
        // offset.
        x = (LevelMap.gridCols >> 1);
        y = (LevelMap.gridRows >> 1);

        centerX = (LevelMap.gridCols >> 1);
        centerY = (LevelMap.gridRows >> 1);

        orientation = 0;
        groupIndex = 0;
        delay = 0;
        active = true;

        nextFrame = null;
        prevFrame = null;
        prevX = 0;
        prevY = 0;
    }

    int numCells = 0;
    int numGroups = 0;
    int numShapes = 0;
    int shapes[];
    byte cells[][];
    int ctr[];
    int x, y;
    private int prevX, prevY;
    int centerX, centerY;
    int orientation;
    int groupIndex;
    int delay;
    boolean active;
    Piece nextFrame, prevFrame;

    public final void reset() {
        // The position goes back to the stored spawn point, while the centre goes back to the grid
        // middle without the shape offset. delay and active are left untouched.
        x = prevX;
        y = prevY;
        centerX = (LevelMap.gridCols >> 1);
        centerY = (LevelMap.gridRows >> 1);
        orientation = 0;
        groupIndex = 0;
    }

    public static Piece[] loadShapes() {
        Piece[] shapes = new Piece[21];

        for (int i = 0; i < shapes.length; i++) {
            Piece piece = shapes[i] = new Piece(i);
            byte[] table = SHAPES[i];
            int p = 0;

            // First value is the number of cells
            piece.numCells = table[p++];
            // Second value is the number of cell layout groups per shape
            piece.numGroups = table[p++];
            // Third value is the number of shapes
            piece.numShapes = table[p++];
            // The rotation table is flattened. The four successors of shape k sit at k*4 through
            // k*4+3, which is why rotate indexes it as (orientation << 2) + index.
            piece.shapes = new int[piece.numShapes << 2];

            // For each shape, four entries give the shape reached by each rotation
            for (int k = 0; k < piece.numShapes; k++) {
                for (int ix = 0; ix < 4; ix++) {
                    piece.shapes[(k << 2) + ix] = table[p++];
                }
            }

            piece.cells = new byte[piece.numShapes][];
            // For each shape, an X and Y offset of its center
            piece.ctr = new int[piece.numShapes << 1];

            for (int j = 0; j < piece.numShapes; j++) {
                // Each shape holds numGroups layouts of numCells (x, y) pairs. Group g starts at g
                // * numCells * 2, so with 5 cells group 2 starts at byte 20.
                piece.cells[j] = new byte[piece.numGroups * (piece.numCells << 1)];
                for (int i2 = 0; i2 < piece.numGroups; i2++) {
                    // The first cell is the pivot, always at offset 0, 0
                    piece.cells[j][i2 * (piece.numCells << 1)] = 0;
                    piece.cells[j][i2 * (piece.numCells << 1) + 1] = 0;

                    if (piece.numCells > 1) {
                        // Every further cell stores its X and Y relative to the pivot
                        for (int k = 1; k < piece.numCells; k++) {
                            piece.cells[j][i2 * (piece.numCells << 1) + (k << 1)] = table[p++];
                            piece.cells[j][i2 * (piece.numCells << 1) + (k << 1) + 1] = table[p++];
                        }
                    }
                }
                // The reads here must follow the table layout exactly. Any count in the header
                // that does not match the data shifts every later read and can run past the end of
                // the row.
                piece.ctr[j << 1] = table[p++];
                piece.ctr[(j << 1) + 1] = table[p++];

                // The first shape's center offset sets the start position
                if (j == 0) {
                    piece.prevX = piece.x - piece.ctr[j << 1];
                    piece.prevY = piece.y - piece.ctr[(j << 1) + 1];
                    piece.x = piece.prevX;
                    piece.y = piece.prevY;
                }
            }
        }

        return shapes;
    }

    public final void rotate(int index) {
        // Look up the shape reached by this rotation
        orientation = shapes[(orientation << 2) + index];
        // Calculate the left-most X blocks.
        int dx;
        // The four clamps run in order and each one shifts x, y and centerX, centerY by the same
        // amount, so the centre follows the piece. A piece wider than the grid would be pushed
        // past the left edge again by the right clamp, because the left clamp is not repeated.
        if ((dx = minX()) < 0) {
            x -= dx;
            centerX -= dx;
        }

        // Calculate the right-most X blocks.
        if ((dx = maxX()) >= LevelMap.gridCols) {
            // This is the overshoot past the last column. For example, with 20 columns and maxX
            // 21, dx becomes 21 - 19 = 2 and the piece moves left by 2.
            dx = dx - (LevelMap.gridCols - 1);
            x -= dx;
            centerX -= dx;
        }

        // Calculate the top-most Y blocks.
        int dy;
        if ((dy = minY()) < 0) {
            y -= dy;
            centerY -= dy;
        }

        // Calculate the bottom-most Y blocks.
        if ((dy = maxY()) >= LevelMap.gridRows) {
            // This is the overshoot past the last row. For example, with 20 rows and maxY 20, dy
            // becomes 1 and the piece moves up by 1.
            dy = dy - (LevelMap.gridRows - 1);
            y -= dy;
            centerY -= dy;
        }
    }

    public final boolean fits(LevelMap map) {
        return fitsAt(x, y, orientation, groupIndex, map);
    }

    public final boolean fitsAt(int x, int y, int orientation, int groupIndex, LevelMap map) {
        return evaluate(x, y, orientation, groupIndex, map) >= 0;
    }

    /**
     * Returns -1 when the placement is rejected, otherwise the sum of getTileValue over the
     * covered cells. The x, y, orientation and groupIndex arguments override the piece's own
     * fields, so positions can be tested without moving the piece.
     */
    public final int evaluate(int x, int y, int orientation, int groupIndex, LevelMap map) {
        int cx = 0, cy = 0;
        int score = 0;
        int total = 0;

        // Edge of map
        if (x < 4 || x >= (LevelMap.gridCols - 4) || y < 4 || y >= (LevelMap.gridRows - 4)) {
            // On-Screen map check
            for (int i = 0; i < numCells; i++) {
                cx = x + cells[orientation][groupIndex * (numCells << 1) + (i << 1)];
                if (cx < 0 || cx >= LevelMap.gridCols) {
                    return -1;
                }
                cy = (y + cells[orientation][groupIndex * (numCells << 1) + (i << 1) + 1]);
                if (cy < 0 || cy >= LevelMap.gridRows) {
                    return -1;
                }

                int k;
                // A cell whose tile type is one of these three rejects the whole placement at
                // once; a placement that touches none of them is still rejected unless at least
                // one cell lands on the tile type counted below.
                if (((k = map.getTileType(cx, cy)) == 16777216) ||
                        k == 33554432 || k == 67108864) {
                    return -1;
                }
                if (k == 50331648) {
                    score++;
                }

                total += map.getTileValue(cx, cy);
            }
        } else {
            // Middle of map
            for (int i = 0; i < numCells; i++) {
                // Middle of map
                cx = x + cells[orientation][groupIndex * (numCells << 1) + (i << 1)];
                cy = y + cells[orientation][groupIndex * (numCells << 1) + (i << 1) + 1];
                int k;
                if (((k = map.getTileType(cx, cy)) == 16777216) ||
                        k == 33554432 || k == 67108864) {
                    return -1;
                }
                if (k == 50331648) {
                    score++;
                }

                total += map.getTileValue(cx, cy);
            }
        }

        // A placement needs at least one cell on a counted tile to be valid. The returned total
        // can be zero, which fitsAt still treats as a fit, so only -1 means rejection.
        if (score > 0) {
            return total;
        }
        return -1;
    }

    public final void drawShadow(boolean on) {
        for (int i = 0; i < numCells; i++) {
            // The shadow uses a fixed 10-pixel cell, unlike the 5 or 7 used by drawWithMode. It is
            // drawn camera-relative and inset by one pixel.
            int cx = LevelMap.offsetX + ((x + cells[orientation][groupIndex * (numCells << 1) + (i << 1)]) * 10);
            int cy = LevelMap.offsetY + ((y + cells[orientation][groupIndex * (numCells << 1) + (i << 1) + 1]) * 10);
            GameCanvas.sprites[23].drawFrame(GameCanvas.shadowImage, on ? 1 : 0, (cx - GameCanvas.cameraX) + 1 + GameCanvas.viewOffsetX, (cy - GameCanvas.cameraY) + 1 + GameCanvas.viewOffsetY, 0);
        }
    }

    public final void draw() {
        drawWithMode(0);
    }

    public final void drawWithMode(int mode) {
        // Cell size in pixels is 5, or 7 when sizeMode is 1. The sprite set changes with it.
        int xs = 5;
        int ys = 5;
        if (GameCanvas.sizeMode == 1) {
            xs = 7;
            ys = 7;
        }

        for (int i = 0; i < numCells; i++) {
            int cx = LevelMap.offsetX + ((x + cells[orientation][groupIndex * (numCells << 1) + (i << 1)]) * xs);
            int cy = LevelMap.offsetY + ((y + cells[orientation][groupIndex * (numCells << 1) + (i << 1) + 1]) * ys);

            if (GameCanvas.sizeMode == 1) {
                GameCanvas.sprites[14].drawFrame(GameCanvas.blockImage, mode, cx, cy, 0);
            } else {
                GameCanvas.sprites[13].drawFrame(GameCanvas.blockImage, mode, cx, cy, 0);
            }
        }
    }

    public final void drawOutlined(int frame, int anchor, LevelMap map) {
        int xs = 5;
        int ys = 5;
        if (GameCanvas.sizeMode == 1) {
            xs = 7;
            ys = 7;
        }

        for (int i = 0; i < numCells; i++) {
            int cp = x + cells[orientation][groupIndex * (numCells << 1) + (i << 1)];
            int rw = y + cells[orientation][groupIndex * (numCells << 1) + (i << 1) + 1];

            int cx = LevelMap.offsetX + (cp * xs);
            int cy = LevelMap.offsetY + (rw * ys);
            int cMinX = 0;
            int cMinY = 0;
            int cW = GameCanvas.getClipRight();
            int cH = GameCanvas.getClipBottom();

            // When a neighbouring tile has this type, the clip is narrowed on that side so the
            // outline does not spill into it. The default clip comes from the canvas bounds.
            if (cp - 1 >= 0 && map.getTileType(cp - 1, rw) == 83886080) {
                cMinX = cx - 1;
            }
            if (cp + 1 < LevelMap.gridCols && map.getTileType(cp + 1, rw) == 83886080) {
                // Clip width is measured from cMinX. If no left neighbour narrowed the clip, cMinX
                // is 0, and the width runs from the canvas edge up to one pixel short of this
                // cell's right side.
                cW = (cx + (xs) - 1) - cMinX;
            }
            if (rw - 1 >= 0 && map.getTileType(cp, rw - 1) == 83886080) {
                cMinY = cy - 1;
            }
            if (rw + 1 < LevelMap.gridRows && map.getTileType(cp, rw + 1) == 83886080) {
                cH = (cy + (ys) - 1) - cMinY;
            }

            GameCanvas.setClip(cMinX, cMinY, cW, cH);
            if (GameCanvas.sizeMode == 1) {
                GameCanvas.sprites[14].drawFrameEx(GameCanvas.shadowImage, frame, 0, cx, cy, 0);
            } else {
                GameCanvas.sprites[13].drawFrameEx(GameCanvas.shadowImage, frame, 0, cx, cy, 0);
            }
        }

        // The clip is reset once after the loop, because every cell replaced it.
        GameCanvas.setClip(0, 0, GameCanvas.getClipRight(), GameCanvas.getClipBottom());
    }

    public final int cellX(int cell) {
        // The cell index must be below numCells. Index 0 always returns x, because the pivot is at
        // offset 0.
        return x + cells[orientation][groupIndex * (numCells << 1) + (cell << 1)];
    }

    public final int cellY(int cell) {
        return y + cells[orientation][groupIndex * (numCells << 1) + (cell << 1) + 1];
    }

    public final int minX() {
        // The search starts from x, the pivot, which is always at offset 0, so the result is never
        // greater than x. maxX, minY and maxY follow the same rule for their own bounds.
        int m = x, dx, shape = orientation, group = groupIndex;
        Piece piece = this;

        for (int i = 0; i < piece.numCells; i++) {
            if ((dx = (x + piece.cells[shape][group * (piece.numCells << 1) + (i << 1)])) < m) {
                m = dx;
            }
        }

        return m;
    }

    public final int maxX() {
        int m = x, dx, shape = orientation, group = groupIndex;
        Piece piece = this;

        for (int i = 0; i < piece.numCells; i++) {
            if ((dx = (x + piece.cells[shape][group * (piece.numCells << 1) + (i << 1)])) > m) {
                m = dx;
            }
        }

        return m;
    }

    public final int minY() {
        int m = y, dy, shape = orientation, group = groupIndex;
        Piece piece = this;

        for (int i = 0; i < piece.numCells; i++) {
            if ((dy = (y + piece.cells[shape][group * (piece.numCells << 1) + (i << 1) + 1])) < m) {
                m = dy;
            }
        }

        return m;
    }

    public final int maxY() {
        int m = y, dy, shape = orientation, group = groupIndex;
        Piece piece = this;

        for (int i = 0; i < piece.numCells; i++) {
            if ((dy = (y + piece.cells[shape][group * (piece.numCells << 1) + (i << 1) + 1])) > m) {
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
            {5, 4, 8, 1, 3, 6, 4, 0, 7, 2, 5, 4, 6, 3, 1, 7, 0, 5, 2, 2, 5, 0, 7, 6, 4, 1, 3, 5, 2, 7, 3, 3, 1, 4, 6, 0,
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
            -2, 0, -3, 1, -2, 0, 1, 0, 2, 1, 2, 0, 3, -1, 0},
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
            -1, 0, 1, 0, 2, -1, 1, 1, 2, 1, 0, 1, -1, 1, 1, 2, 1, -1, 0},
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
