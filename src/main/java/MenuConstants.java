interface MenuConstants
{
	/**
	 * Holds a value 10 below Game.getScreenHeight(), computed when the interface initializes.
	 */
	int menuOffset = Game.getScreenHeight() - 10;
}
