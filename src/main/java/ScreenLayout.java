/**
 * Holds fixed positions based on the screen size, read once when the interface is initialised.
 * Most x values are either the centre or a fixed offset from the right edge.
 */
interface ScreenLayout {

	int SCREEN_WIDTH = Game.getScreenWidth();
	/**
	 * For a width of 360, this gives 30, and BOX_X gives 45.
	 */
	int WIDE_BOX_X = (Game.getScreenWidth() - 300) / 2;
	int BOX_X = (Game.getScreenWidth() - 270) / 2;
	int MIDDLE_Y = Game.getScreenHeight() >> 1;
	int RIGHT_EDGE_X = Game.getScreenWidth() - 35;
	/**
	 * MIDDLE_Y is declared above this line, so it already has its value here.
	 */
	int LABEL_Y = MIDDLE_Y;
	int SIDE_X = Game.getScreenWidth() - 90;
    int TITLE_X = Game.getScreenWidth() >> 1;
	int MENU_X = Game.getScreenWidth() >> 1;
	int BUTTON_X = Game.getScreenWidth() - 80;
	int INFO_X = Game.getScreenWidth() >> 1;
	int HINT_X = Game.getScreenWidth() >> 1;
	int OFFSCREEN_X = Game.getScreenWidth() + 20;
	int ICON_X = Game.getScreenWidth() - 100;
	int FOOTER_Y = Game.getScreenHeight() - 20;
	int SCORE_X = Game.getScreenWidth() >> 1;
	int LEVEL_X = Game.getScreenWidth() >> 1;
	int DIALOG_X = Game.getScreenWidth() >> 1;
	int POPUP_X = centerX();
	int ARROW_X = Game.getScreenWidth() - 30 - 24;

    //region Private Methods
    static int centerX() {
		int[][] rightRect = { { 0, 330 }, { 0, 0 }, { 360, 0 }, { 360, 330 } };
		int[][] bottomRectP = { { 180, 330 }, { 180, 0 } };
		int[][] particleList = { { 30, 30 }, { 135, 45 }, { 285, 45 },
				{ 315, 75 }, { 330, 135 }, { 30, 120 }, { 240, 90 },
				{ 180, 150 } };

		int dx = Game.getScreenWidth() >> 1;
		return dx;
	}

    //endregion
}
