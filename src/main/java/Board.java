public final class Board
{
	/**
	 * Indexed [x][y]: the high byte holds the flag and the low 24 bits hold the value. It is sized
	 * [rows][cols], which works because rows always equals cols.
	 */
	private int[][] cells;
	public int openCount;
	public int[] openCells;
	public int[] marked;
	public static int rows = 20;
	public static int cols = 20;
	public static int originX = 13;
	public static int originY = 1;
	
	/**
	 * configure must run before this, since the grid is sized from rows and cols.
	 */
	private Board()
	{
		cells = new int[rows][cols];
		openCount = 1;
		// openCells holds triples (x, y, viewTop) for up to 100 open cells; marked has one entry
		// per triple.
		openCells = new int[100 * 3];
		marked = new int[100];
	}
	
	public static Board create(int x, int y)
	{
		Board b = new Board();
		int r = 0;
		
		for(r=0;r<rows;r++)
		{
			// setCell stores n + 1, so every cell starts with flag 0 and value 1.
			for(int c=0;c<cols;c++)
				b.setCell(r, c, 0, 1);
		}
		b.setCell(x, y, 3 << 24, 1);
		// The band and the corner fills run only on the 20 by 20 board; 14 by 14 boards skip them.
		if(rows == 20)
		{
		// carve a three-cell wide diagonal band from the start cell
		int x2 = x;
		int y2 = y;
		int halfX = cols >> 1;
		int diffY = rows >> 1;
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
					if(x2 + m < cols)
						b.setValue(x2 + m, y2, 2);
				}
			}
			x2 += diffX;
			y2 += diffY;
		}
		// A corner start also fills a triangle with value 2. From (0,0), row 0 gets columns
		// 18..19, and the run widens by one per row until it spans the whole row.
		if(y == 0 && x == 0)
		{
			int q = cols - 2;
			for(r=0;r<rows;r++)
			{
				for(int n=q; n<cols; n++)
					b.setValue(n, r, 2);
				if(q > 0)
					q--;
			}
		}
		if(y == 19 && x == 0)
		{
			int q = 0;
			for(r=0;r<rows;r++)
			{
				for(int n=q; n<cols; n++)
					b.setValue(n, r, 2);
				if(r > 1)
					q++;
			}
		}
		if(y == 0 && x == 19)
		{
			int q = 2;
			for(r=0;r<rows;r++)
			{
				for(int n=q; n>=0; n--)
					b.setValue(n, r, 2);
				if(r > 1)
					q++;
			}
		}
		if(y == 19 && x == 19)
		{
			int q = cols - 2;
			for(r=0;r<rows;r++)
			{
				for(int n=q; n>=0; n--)
					b.setValue(n, r, 2);
				if(q > 0)
					q--;
			}
		}
		}
		// This seeds entry 0, but collectOpen rebuilds the whole list from the cells with flag 3.
		b.openCells[0] = x;
		b.openCells[1] = y;
		b.collectOpen();
		return b;
	}
	
	public final void applyPattern(Shape l)
	{
		if(l == null)
			return;
		for(int n=0;n<l.cellCount;n++)
			setFlags(l.cellX(n), l.cellY(n), 5 << 24);
	}
	
	public static void resetFlags()
	{
		for(int n=0;n<Game.gridBuffer.length;n++)
			Game.gridBuffer[n] = 0;
	}
	
	/**
	 * Diagonal neighbours with flag 0 get flag 3; orthogonal neighbours with flag 0 or 3 get flag
	 * 4, so an orthogonal contact overrides a diagonal one. Off-board neighbours are skipped.
	 */
	public final void exposeCell(int x, int y)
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
				if(cx >= cols)
					continue;
				if(cy >= rows)
					continue;
				if(Game.abs(dx) == Game.abs(dy))
				{
					if(getFlags(cx, cy) == 0)
						setFlags(cx, cy, 3 << 24);
				}
				else if(getFlags(cx, cy) == 0 || getFlags(cx, cy) == (3 << 24))
					setFlags(cx, cy, 4 << 24);
			}
		}
	}
	
	public final void flagCell(int x, int y)
	{
		setFlags(x, y, 2 << 24);
	}

	public final void collectOpen()
	{
		openCount = 0;
		for(int n=0;n<this.marked.length;n++)
			this.marked[n] = 0;
		// Lists every cell with flag 3, column by column. More than 100 such cells overflow
		// openCells and marked.
		for(int x=0;x<cols;x++)
		{
			for(int y=0;y<rows;y++)
			{
				if(getFlags(x, y) == (3 << 24))
				{
					int cx = x;
					int cy = y;
					openCells[openCount * 3] = cx;
					openCells[openCount * 3 + 1] = cy;
					int viewTop = -1;
					int nw = 0;
					int ne = 0;
					int sw = 0;
					int se = 0;
					int px = cx - 1;
					int py = cy - 1;
					if(px >= 0 && py >= 0 && px < cols && py < rows)
					{
						if(getFlags(px, py) == (1 << 24))
							nw = 1;
					}
					px = cx - 1;
					py = cy + 1;
					if(px >= 0 && py >= 0 && px < cols && py < rows)
					{
						if(getFlags(px, py) == (1 << 24))
							sw = 1;
					}
					px = cx + 1;
					py = cy + 1;
					if(px >= 0 && py >= 0 && px < cols && py < rows)
					{
						if(getFlags(px, py) == (1 << 24))
							se = 1;
					}
					px = cx + 1;
					py = cy - 1;
					if(px >= 0 && py >= 0 && px < cols && py < rows)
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
					openCells[openCount * 3 + 2] = viewTop;
					marked[openCount] = 1;
					openCount++;
				}
			}
		}
	}
	
	public final void exportGrid()
	{
		// gridBuffer is filled as x + y * cols and must hold at least rows * cols entries.
		for(int x=0;x<cols;x++)
		{
			for(int y=0;y<rows;y++)
				Game.gridBuffer[x + y * cols] = getFlags(x, y);
		}
	}
	
	public final boolean tryPlace(int n, Shape l)
	{
		int u;
		int x;
		int y;
		
		Game.sprites[13].setPalette(Game.themes[Game.themeIndex].palette);
		if(Game.layoutMode == 1)
			Game.sprites[14].setPalette(Game.themes[Game.themeIndex].palette - 4);
		x = openCells[n * 3];
		y = openCells[n * 3 + 1];
		// n is reused here: from now on it is the cell's viewTop, not its list index.
		n = openCells[n * 3 + 2];
		for(u=0;u<l.rotationCount;u++)
		{
			for(int z=0;z<l.mirrorCount;z++)
			{
				// The first rotation and mirror that fit end the search; true is returned even
				// when viewTop is -1 and nothing is drawn.
				if(l.fits(x, y, u, z, this))
				{
					// Cells are 5 pixels apart, or 7 in layout mode 1; x = 3 gives 13 + 15 = 28.
					int originX1 = Board.originX + x * 5;
					int originY1 = Board.originY + y * 5;
					if(Game.layoutMode == 1)
					{
						originX1 = Board.originX + x * 7;
						originY1 = Board.originY + y * 7;
					}
					if(Game.layoutMode == 1)
					{
						if(n != -1)
							Game.sprites[14].drawFrame(Game.graphics, 174 + (Game.themes[Game.themeIndex].palette - 4), originX1, originY1, 0);
					}
					else
					{
						if(n != -1)
							Game.sprites[13].drawFrame(Game.graphics, 169 + Game.themes[Game.themeIndex].palette, originX1, originY1, 0);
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
	
	public final int getValue(int x, int y)
	{
		return this.cells[x][y] & 0x00ffffff;
	}
	
	public final void setValue(int x, int y, int n)
	{
		// Replaces the value and keeps the flag; n is cut to 24 bits.
		this.cells[x][y] = ( (this.cells[x][y] & 0xff000000) + (n & 0x00ffffff) );
	}
	
	private void setCell(int x, int y, int n, int s)
	{
		// Overwrites both flag and value with n + 1; s is unused.
		this.cells[x][y] = (n + 1);
	}
	
	public static void configure(int mode)
	{
		rows = 20;
		cols = 20;
		originX = 13;
		originY = 1;
		if(mode == 1)
		{
			rows = 14;
			cols = 14;
			originX = 15;
			originY = 2;
		}
	}
}
