/**
 * Holds a rank table and a label x position at half the screen width.
 */
interface LevelTable {
	/**
	 * Each row holds a rising threshold and a tier from 0 to 2.
	 */
	int[][] RANKS = { { 0, 0 }, { 65, 0 }, { 130, 1 }, { 210, 1 }, { 300, 1 },
			{ 600, 2 }, { 1125, 2 }, { 2250, 2 } };

	int RANK_LABEL_X = halfWidth();

    //region Private Methods
    static int halfWidth() {
		String[] rankNames = { "Beginner", "Rookie", "Amateur", "Pro", "Star",
				"Inventor", "Master", "Legend" };
		return Game.getScreenWidth() >> 1;
	}
    //endregion
}
