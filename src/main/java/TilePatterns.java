interface TilePatterns
{
	/**
	 * Six constant rows of five byte values each.
	 */
	byte[][] patterns = {
		{0,1,2,3,1},
		{0,3,2,1,0},
		{1,0,2,3,1},
		{0,3,2,1,0},
		{3,0,2,3,1},
		{2,3,2,1,0}
		};
}
