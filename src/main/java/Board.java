public final class Board
{
	/**
	 * Indexed [x][y]: the high byte holds the flag and the low 24 bits hold the value. It is sized
	 * [rowCount][columnCount], which works because rowCount always equals columnCount.
	 */
	private int[][] cells;
	public int pieceCount;
	public int[] positions;
	public int[] flags;
	public static int rowCount = 20;
	public static int columnCount = 20;
	public static int originX = 13;
	public static int originY = 1;
	/**
	 * The flags of one board laid out as x + y * columnCount, written by copyToScreen and
	 * cleared by clearScreenBuffer. Player2.createPlayers allocates it for the board size.
	 */
	public static int[] gridBuffer;
	
	/**
	 * setSize must run before this, since the grid is sized from rowCount and columnCount.
	 */
	private Board()
	{
		cells = new int[rowCount][columnCount];
		pieceCount = 1;
		// positions holds triples (x, y, viewTop) for up to 100 open cells; flags has one entry
		// per triple.
		positions = new int[100 * 3];
		flags = new int[100];
	}
	
	public static Board create(int x, int y)
	{
		Board b = new Board();
		int r = 0;
		
		for(r=0;r<rowCount;r++)
		{
			// setCell stores n + 1, so every cell starts with flag 0 and value 1.
			for(int c=0;c<columnCount;c++)
				b.setCell(r, c, 0, 1);
		}
		b.setCell(x, y, 3 << 24, 1);
		// The band and the corner fills run only on the 20 by 20 board; the 14 by 14 board fills
		// its own start area below.
		if(rowCount == 20)
		{
		// carve a three-cell wide diagonal band from the start cell
		int x2 = x;
		int y2 = y;
		int halfX = columnCount >> 1;
		int diffY = rowCount >> 1;
		int diffX;
		if(x < halfX)
			diffX = 1; 
		else
			diffX = -1;
		if(y < diffY)
			diffY = 1;
		else
			diffY = -1;
		// Ten steps toward the centre; y2 never leaves 0..19, so only x is clipped. From (0,0) the
		// band covers x 0..1 at y 0, then x 0..2 at y 1.
		for(int n=0;n<halfX;n++)
		{
			for(int m=-1; m<=1; m++)
			{
				if(x2 + m >= 0)
				{
					if(x2 + m < columnCount)
						b.setCellType(x2 + m, y2, 2);
				}
			}
			x2 += diffX;
			y2 += diffY;
		}
		// A corner start also fills a triangle with value 2. From (0,0), row 0 gets columns
		// 18..19, and the run widens by one per row until it spans the whole row.
		if(y == 0 && x == 0)
		{
			int q = columnCount - 2;
			for(r=0;r<rowCount;r++)
			{
				for(int n=q; n<columnCount; n++)
					b.setCellType(n, r, 2);
				if(q > 0)
					q--;
			}
		}
		if(y == 19 && x == 0)
		{
			int q = 0;
			for(r=0;r<rowCount;r++)
			{
				for(int n=q; n<columnCount; n++)
					b.setCellType(n, r, 2);
				if(r > 1)
					q++;
			}
		}
		if(y == 0 && x == 19)
		{
			int q = 2;
			for(r=0;r<rowCount;r++)
			{
				for(int n=q; n>=0; n--)
					b.setCellType(n, r, 2);
				if(r > 1)
					q++;
			}
		}
		if(y == 19 && x == 19)
		{
			int q = columnCount - 2;
			for(r=0;r<rowCount;r++)
			{
				for(int n=q; n>=0; n--)
					b.setCellType(n, r, 2);
				if(q > 0)
					q--;
			}
		}
		}
		// On the 14 by 14 board the start at (9, 4) also gets value 2 over columns 0..9 of rows
		// 4..13.
		if(rowCount == 14 && x == 9 && y == 4)
		{
			for(int n=0; n<=x; n++)
			{
				for(r=y;r<rowCount;r++)
					b.setCellType(n, r, 2);
			}
		}
		// This seeds entry 0, but reset rebuilds the whole list from the cells with flag 3.
		b.positions[0] = x;
		b.positions[1] = y;
		b.reset();
		return b;
	}
	
	public final void applyPattern(Piece l)
	{
		if(l == null)
			return;
		for(int n=0;n<l.cellCount;n++)
			setFlags(l.cellX(n), l.cellY(n), 5 << 24);
	}
	
	public static void clearScreenBuffer()
	{
		for(int n=0;n<gridBuffer.length;n++)
			gridBuffer[n] = 0;
	}
	
	/**
	 * Diagonal neighbours with flag 0 get flag 3; orthogonal neighbours with flag 0 or 3 get flag
	 * 4, so an orthogonal contact overrides a diagonal one. Off-board neighbours are skipped.
	 */
	public final void markAround(int x, int y)
	{
		setFlags(x, y, 1 << 24);
		for(int dx = -1; dx <= 1; dx++)
		{
			for(int dy = -1; dy <= 1; dy++)
			{
				int cx = x + dx;
				int cy = y + dy;
				if(cx < 0 || cy < 0)
					continue;
				if(cx >= columnCount)
					continue;
				if(cy >= rowCount)
					continue;
				if(Game.absValue(dx) == Game.absValue(dy))
				{
					if(getFlags(cx, cy) == 0)
						setFlags(cx, cy, 3 << 24);
				}
				else if(getFlags(cx, cy) == 0 || getFlags(cx, cy) == (3 << 24))
					setFlags(cx, cy, 4 << 24);
			}
		}
	}
	
	public final void markCell(int x, int y)
	{
		setFlags(x, y, 2 << 24);
	}

	public final void reset()
	{
		pieceCount = 0;
		for(int n=0;n<this.flags.length;n++)
			this.flags[n] = 0;
		// Lists every cell with flag 3, column by column. More than 100 such cells overflow
		// positions and flags.
		for(int x=0;x<columnCount;x++)
		{
			for(int y=0;y<rowCount;y++)
			{
				if(getFlags(x, y) == (3 << 24))
				{
					int cx = x;
					int cy = y;
					positions[pieceCount * 3] = cx;
					positions[pieceCount * 3 + 1] = cy;
					int viewTop = -1;
					int nw = 0;
					int ne = 0;
					int sw = 0;
					int se = 0;
					int px = cx - 1;
					int py = cy - 1;
					if(px >= 0 && py >= 0 && px < columnCount && py < rowCount)
					{
						if(getFlags(px, py) == (1 << 24))
							nw = 1;
					}
					px = cx - 1;
					py = cy + 1;
					if(px >= 0 && py >= 0 && px < columnCount && py < rowCount)
					{
						if(getFlags(px, py) == (1 << 24))
							sw = 1;
					}
					px = cx + 1;
					py = cy + 1;
					if(px >= 0 && py >= 0 && px < columnCount && py < rowCount)
					{
						if(getFlags(px, py) == (1 << 24))
							se = 1;
					}
					px = cx + 1;
					py = cy - 1;
					if(px >= 0 && py >= 0 && px < columnCount && py < rowCount)
					{
						if(getFlags(px, py) == (1 << 24))
							ne = 1;
					}
					// viewTop records which diagonal neighbours have flag 1. One corner gives 0,
					// 2, 4 or 6; two on one side give 1, 3, 5 or 7; opposite corners, three or
					// four give 8; none gives -1.
					if(nw + sw + se + ne == 1)
					{
						if(nw == 1)
							viewTop = 4;
						else if(sw == 1)
							viewTop = 2;
						else if(se == 1)
							viewTop = 0;
						else if(ne == 1)
							viewTop = 6;
					}
					else if(nw + sw + se + ne == 2)
					{
						if(nw == 1 && ne == 1)
							viewTop = 5;
						else if(se == 1 && ne == 1)
							viewTop = 7;
						else if(se == 1 && sw == 1)
							viewTop = 1;
						else if(nw == 1 && sw == 1)
							viewTop = 3;
						else
							viewTop = 8;
					}
					else if(nw + sw + se + ne == 3 || nw + sw + se + ne == 4)
						viewTop = 8;
					positions[pieceCount * 3 + 2] = viewTop;
					flags[pieceCount] = 1;
					pieceCount++;
				}
			}
		}
	}
	
	public final void copyToScreen()
	{
		// gridBuffer is filled as x + y * columnCount and must hold at least rowCount *
		// columnCount entries.
		for(int x=0;x<columnCount;x++)
		{
			for(int y=0;y<rowCount;y++)
				gridBuffer[x + y * columnCount] = getFlags(x, y);
		}
	}
	
	public final boolean tryPlace(int n, Piece l)
	{
		int u;
		int x;
		int y;
		
		// The markers come after the 168 piece frames of the board cell sprites 23 and 24 (24 on
		// the 14 by 14 board), in the colour of the player whose board this is.
		Game.sprites[23].setPage(Game.players[Game.currentPlayer].seat);
		if(Game.gameMode == 1)
			Game.sprites[24].setPage(Game.players[Game.currentPlayer].seat - 4);
		x = positions[n * 3];
		y = positions[n * 3 + 1];
		// n is reused here: from now on it is the cell's viewTop, not its list index.
		n = positions[n * 3 + 2];
		for(u=0;u<l.rotationCount;u++)
		{
			for(int z=0;z<l.frameCount;z++)
			{
				// The first rotation and mirror that fit end the search; true is returned even
				// when viewTop is -1 and nothing is drawn.
				if(l.canPlace(x, y, u, z, this))
				{
					// Cells are 10 pixels apart, or 14 in gameMode 1; x = 3 gives 13 + 30 = 43.
					int originX1 = Board.originX + x * 10;
					int originY1 = Board.originY + y * 10;
					if(Game.gameMode == 1)
					{
						originX1 = Board.originX + x * 14;
						originY1 = Board.originY + y * 14;
					}
					if(Game.gameMode == 1)
					{
						if(n != -1)
							Game.sprites[24].drawFrame(Game.screenGraphics, 174 + (Game.players[Game.currentPlayer].seat - 4), originX1, originY1, 0);
					}
					else
					{
						if(n != -1)
							Game.sprites[23].drawFrame(Game.screenGraphics, 169 + Game.players[Game.currentPlayer].seat, originX1, originY1, 0);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public final int getFlags(int x, int y)
	{
		return this.cells[x][y] & 0xff000000;
	}
	
	private void setFlags(int x, int y, int n)
	{
		// Replaces the flag byte and keeps the value; n must be a multiple of 1 << 24.
		this.cells[x][y] = ( (this.cells[x][y] & 0x00ffffff) + n);
	}
	
	public final int getCellValue(int x, int y)
	{
		return this.cells[x][y] & 0x00ffffff;
	}
	
	public final void setCellType(int x, int y, int n)
	{
		// Replaces the value and keeps the flag; n is cut to 24 bits.
		this.cells[x][y] = ( (this.cells[x][y] & 0xff000000) + (n & 0x00ffffff) );
	}
	
	private void setCell(int x, int y, int n, int s)
	{
		// Overwrites both flag and value with n + 1; s is unused.
		this.cells[x][y] = (n + 1);
	}
	
	public static void setSize(int mode)
	{
		rowCount = 20;
		columnCount = 20;
		originX = 13;
		originY = 1;
		if(mode == 1)
		{
			rowCount = 14;
			columnCount = 14;
			originX = 15;
			originY = 2;
		}
	}
}
