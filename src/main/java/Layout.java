/**
 * Holds screen-relative positions, computed once from the game's screen size.
 */
interface Layout
{
	static int BOTTOM_Y = Game.getScreenHeight() - 70;
	static int BELOW_SCREEN_Y = Game.getScreenHeight() + 290;
	static int RIGHT_X = Game.getScreenWidth() - 20;
    static int CENTER_X = Game.getScreenWidth() >> 1;
	static int[] INDEX_LIST = { 7, 9, 13, 15, 16 };
}
