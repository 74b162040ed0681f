/**
 * Keeps one square grid of packed tiles, each holding a state in its top byte and a value in its
 * low 24 bits. setLevel fixes the grid size and pixel offsets; generate then fills the grid,
 * places the cursor tile, may carve value-2 regions, and calls computeBorders to list every tile
 * whose top byte is 3 along with a border type. markObjects, markAround and markBlocked rewrite
 * top bytes, and cellData reflects those changes only after computeBorders runs again.
 * collidesWith reads one entry from that list.
 */
public final class LevelMap {

	/**
	 * Indexed [col][row]; either half of a tile can change without touching the other.
	 */
	private int[][] tiles;
	public int wallCount;
	/**
	 * Triples of col, row and border type; the 300 slots hold 100 entries, matching cellMarked's
	 * 100 flags.
	 */
	public int[] cellData;
	public int[] cellMarked;

	// grid dimensions: 20x20 by default, 14x14 in mode 1
	public static int gridRows = 20;
	public static int gridCols = 20;

	// pixel offset for drawing
	public static int offsetX = 15;
	public static int offsetY = 10;


	private LevelMap() {
		this.tiles = new int[gridRows][gridCols];
		this.wallCount = 1;
		this.cellData = new int[300];
		this.cellMarked = new int[100];
	}

	public static LevelMap generate(int cursorCol, int cursorRow) {
		LevelMap map = new LevelMap();

		// reset every tile to value 1
		for (int col = 0; col < gridRows; col++) {
			for (int row = 0; row < gridCols; row++) {
				// setTile ignores its last argument and stores base + 1, so the top byte here is
				// 0.
				map.setTile(col, row, 0, 1);
			}
		}

		// set cursor position, type=3
		map.setTile(cursorCol, cursorRow, 50331648, 1);

		// carve level shapes based on grid size
		// (only triggers for the specific 20x20 and 14x14 layouts)
		if (gridRows == 20) {
			// diagonal path from cursor to center
			int x = cursorCol;
			int y = cursorRow;
			int centerCol = gridCols >> 1;
			int centerRow = gridRows >> 1;
			int xStep = (cursorCol < centerCol) ? 1 : -1;
			int yStep = (cursorRow < centerRow) ? 1 : -1;

			// Ten steps write value 2 in a three-wide band toward the centre; y stays inside the
			// grid, since a start row below 10 reaches at most 18 and any other start row reaches
			// at least 1.
			for (int i = 0; i < centerCol; i++) {
				for (int dx = -1; dx <= 1; dx++) {
					int gx = x + dx;
					if (gx >= 0 && gx < gridCols) {
						map.setTileType(gx, y, 2);
					}
				}
				x += xStep;
				y += yStep;
			}

			// corner regions get value 2 depending on the cursor corner
			int limit;

			// Row 0 fills columns 18–19, each later row starts one column further left, and rows
			// 18–19 are filled whole.
			if (cursorRow == 0 && cursorCol == 0) {
				limit = gridCols - 2;
				for (int row = 0; row < gridRows; row++) {
					for (int col = limit; col < gridCols; col++) {
						map.setTileType(col, row, 2);
					}
					if (limit > 0) limit--;
				}
			}

			// Rows 0–2 are filled whole; after that the start column moves right by one per row,
			// so row 19 fills only columns 17–19.
			if (cursorRow == 19 && cursorCol == 0) {
				limit = 0;
				for (int row = 0; row < gridRows; row++) {
					for (int col = limit; col < gridCols; col++) {
						map.setTileType(col, row, 2);
					}
					if (row > 1) limit++;
				}
			}

			// Fills columns 0–2 for rows 0–2, then one more column per row until row 19 is full.
			if (cursorRow == 0 && cursorCol == 19) {
				limit = 2;
				for (int row = 0; row < gridRows; row++) {
					for (int col = limit; col >= 0; col--) {
						map.setTileType(col, row, 2);
					}
					if (row > 1) limit++;
				}
			}

			// Row 0 fills columns 0–18 and each later row one fewer, leaving only column 0 in rows
			// 18–19.
			if (cursorRow == 19 && cursorCol == 19) {
				limit = gridCols - 2;
				for (int row = 0; row < gridRows; row++) {
					for (int col = limit; col >= 0; col--) {
						map.setTileType(col, row, 2);
					}
					if (limit > 0) limit--;
				}
			}
		}

		// 14x14 specific layout
		if (gridRows == 14 && cursorCol == 9 && cursorRow == 4) {
			for (int col = 0; col <= cursorCol; col++) {
				for (int row = cursorRow; row < gridRows; row++) {
					map.setTileType(col, row, 2);
				}
			}
		}

		// cursor start position
		map.cellData[0] = cursorCol;
		// Only the cursor tile has top byte 3 at this point, so computeBorders rewrites entry 0
		// with these coordinates, border type -1 and wallCount 1.
		map.cellData[1] = cursorRow;

		map.computeBorders();
		return map;
	}

	public final void markObjects(Piece piece) {
		if (piece == null) return;

		for (int i = 0; i < piece.cellCount; i++) {
			int cx = piece.cellX(i);
			int cy = piece.cellY(i);
			this.setTileBits(cx, cy, 83886080);
		}
	}

	/**
	 * Diagonal free tiles become 3, while edge-adjacent tiles that are free or 3 become 4, so 4
	 * wins where calls overlap; the centre, already 1, is left unchanged by the loop.
	 */
	public final void markAround(int col, int row) {
		this.setTileBits(col, row, 16777216);

		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				int nx = col + dx;
				int ny = row + dy;
				if (nx >= 0 && ny >= 0 && nx < gridCols && ny < gridRows) {
					// dx and dy are both non-zero for the four diagonals; the centre and the
					// edge-adjacent offsets take the else branch.
					if (dx != 0 && dy != 0) {
						if (this.getTileType(nx, ny) == 0) {
							this.setTileBits(nx, ny, 50331648);
						}
					} else {
						if (this.getTileType(nx, ny) == 0 || this.getTileType(nx, ny) == 50331648) {
							this.setTileBits(nx, ny, 67108864);
						}
					}
				}
			}
		}
	}

	public final void markBlocked(int col, int row) {
		this.setTileBits(col, row, 33554432);
	}

	public final void computeBorders() {
		this.wallCount = 0;

		for (int i = 0; i < this.cellMarked.length; i++) {
			this.cellMarked[i] = 0;
		}

		for (int col = 0; col < gridCols; col++) {
			for (int row = 0; row < gridRows; row++) {
				if (this.getTileType(col, row) != 50331648) continue;

				this.cellData[this.wallCount * 3] = col;
				this.cellData[this.wallCount * 3 + 1] = row;
				int borderType = -1;

				boolean nw = false, sw = false, se = false, ne = false;

				if (col - 1 >= 0 && row - 1 >= 0 && col - 1 < gridCols && row - 1 < gridRows) {
					if (this.getTileType(col - 1, row - 1) == 16777216) nw = true;
				}
				if (col - 1 >= 0 && row + 1 >= 0 && col - 1 < gridCols && row + 1 < gridRows) {
					if (this.getTileType(col - 1, row + 1) == 16777216) sw = true;
				}
				if (col + 1 >= 0 && row + 1 >= 0 && col + 1 < gridCols && row + 1 < gridRows) {
					if (this.getTileType(col + 1, row + 1) == 16777216) se = true;
				}
				if (col + 1 >= 0 && row - 1 >= 0 && col + 1 < gridCols && row - 1 < gridRows) {
					if (this.getTileType(col + 1, row - 1) == 16777216) ne = true;
				}

				// Only diagonal neighbours with top byte 1 are counted; with none of them the type
				// stays -1.
				int adj = (nw ? 1 : 0) + (sw ? 1 : 0) + (se ? 1 : 0) + (ne ? 1 : 0);

				// border type from the diagonal neighbours
				if (adj == 1) {
					if (nw) borderType = 4;
					else if (sw) borderType = 2;
					else if (se) borderType = 0;
					else if (ne) borderType = 6;
				} else if (adj == 2) {
					// Opposite corners, nw with se or sw with ne, fall to 8, as do three or four
					// neighbours.
					if (nw && ne) borderType = 5;
					else if (se && ne) borderType = 7;
					else if (se && sw) borderType = 1;
					else if (nw && sw) borderType = 3;
					else borderType = 8;
				} else if (adj == 3 || adj == 4) {
					borderType = 8;
				}

				this.cellData[this.wallCount * 3 + 2] = borderType;
				this.cellMarked[this.wallCount] = 1;
				this.wallCount++;
			}
		}
	}

	/**
	 * Returns true at the first frame and group offset that piece.fitsAt accepts at the entry's
	 * cell, drawing a sprite there unless its border type is -1; returns false if none fits.
	 */
	public final boolean collidesWith(int index, Piece piece) {
		GameCanvas.sprites[13].setX(GameCanvas.levelInfo[GameCanvas.currentLevel].baseX);
		if (GameCanvas.screenSize == 1) {
			GameCanvas.sprites[14].setX(GameCanvas.levelInfo[GameCanvas.currentLevel].baseX - 4);
		}
		int col = this.cellData[index * 3];
		int row = this.cellData[index * 3 + 1];
		int borderFlags = this.cellData[index * 3 + 2];

		for (int frame = 0; frame < piece.frameCount; frame++) {
			for (int offset = 0; offset < piece.groupCount; offset++) {
				if (piece.fitsAt(col, row, frame, offset, this)) {
					// Cells are 5 pixels, or 7 when screenSize is 1: col 3, row 4 on the 5-pixel
					// grid draws at (30, 30).
					int px = LevelMap.offsetX + col * 5;
					int py = LevelMap.offsetY + row * 5;

					if (GameCanvas.screenSize == 1) {
						px = LevelMap.offsetX + col * 7;
						py = LevelMap.offsetY + row * 7;
					}

					if (GameCanvas.screenSize == 1) {
						if (borderFlags != -1) {
							GameCanvas.sprites[14].draw(GameCanvas.graphics, 7 + GameCanvas.levelInfo[GameCanvas.currentLevel].baseX - 4, px, py, 0);
						}
					} else {
						if (borderFlags != -1) {
							GameCanvas.sprites[13].draw(GameCanvas.graphics, 13 + GameCanvas.levelInfo[GameCanvas.currentLevel].baseX, px, py, 0);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	public final int getTileType(int x, int y) {
		// The top byte is returned unshifted, so callers compare it against multiples of 16777216,
		// such as 50331648 for state 3.
		return this.tiles[x][y] & 0xff000000;
	}

	private void setTileBits(int x, int y, int mask) {
		this.tiles[x][y] = mask + (this.tiles[x][y] & 16777215);
	}

	public final int getTileValue(int x, int y) {
		return this.tiles[x][y] & 16777215;
	}

	public final void setTileType(int x, int y, int type) {
		this.tiles[x][y] = (this.tiles[x][y] & 0xff000000) + (type & 16777215);
	}

	private void setTile(int x, int y, int base, int type) {
		this.tiles[x][y] = base + 1;
	}

	/**
	 * Must run before generate, because the tile array size and generate's layout branches both
	 * read these statics.
	 */
	public static void setLevel(int level) {
		gridRows = 20;
		gridCols = 20;
		offsetX = 15;
		offsetY = 10;

		if (level == 1) {
			gridRows = 14;
			gridCols = 14;
			offsetX = 16;
			offsetY = 10;
		}
	}
}
