/**
 * Centres a panel that is half the screen width plus 120.
 */
interface PanelLayout {

	int PANEL_WIDTH = (Game.getScreenWidth() >> 1) + 120;
	int PANEL_X = Game.getScreenWidth() - PANEL_WIDTH >> 1;
	int PANEL_BOTTOM_Y = Game.getScreenHeight() - 70;

}
