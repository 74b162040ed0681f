interface SoundChannels
{
	/**
	 * Lists the three clip slots that SoundManager plays on their own preloaded players.
	 */
	int[] channelIds = {16, 14, 20};
}
