/**
 * Holds a value 20 below Game.getScreenHeight() and five frame index constants.
 */
interface FrameConstants
{
	int margin = Game.getScreenHeight() - 20;
	int[] frameIndices = {7, 9, 13, 15, 16};
}
