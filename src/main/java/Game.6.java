/*
 * Game canvas state and drawing for a tile-placement game. All of it lives in static fields that
 * the methods share: players, currentPlayer and gameMode decide layout and scoring, and a running
 * timer is kept in frameTime and startTime. resolveRound picks the round's winner or a tie and may
 * update a stored best score. The draw helpers render the timer bars, score strip, table card and
 * prompt screens, and drawTrickPhase plays the current player's placement as a sequence of
 * frame-counted phases.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements GameConstants, Runnable
{

	/**
	 * Every draw helper below calls this directly without a null check, so it has to be assigned
	 * before any of them runs.
	 */
	public static Graphics screenGraphics = null;
	/**
	 * Used only as the right-hand limit when effects are kept on screen in drawTrickPhase.
	 */
	private static int screenWidth = 320;

	private static int tickCount;
	public static int gameState;
	private static int animFrame3;
	private static int menuIndex;
	private static int animStep3;
	private static int bidLevel;
	public static int animTick;
	private static int activeIndex;
	private static int animFrame;
	private static boolean isLoaded;
	/**
	 * Wall-clock time of the last timer sample, in milliseconds.
	 */
	private static long frameTime;
	/**
	 * Elapsed milliseconds accumulated by isTimeRemaining and reset to zero by startTimer and
	 * stopTimer. The score bar reads it to show how much time is left.
	 */
	private static long startTime;
	private static int bombCount;
	private static int bestScore;
	private static int animFrame2;
	private static int dropFrames;
	private static int bestScore2;
	private static int achievementCount;
	private static int dropCounter;
	private static boolean paused;
	public static boolean autoPlay;
	public static boolean bonusEnabled;
	private static String statusText;
	private static int[] itemIds;
	private static String[] labels;
	private static int[] bonusTable;
	private static int[] nameIds;
	private static int[] altNameIds;
	/**
	 * Set true by startTimer and false by stopTimer, so it tracks whether the timer is running.
	 */
	private static boolean isPressingFire;
	public static Sprite[] sprites;
	private static Animation[] animations;
	private static Animation[] backTileSets;
	private static String bundlePath;
	public static Player2[] players;
	public static int currentPlayer;
	public static int activeColor;
	public static int gameMode;
	private static int timeLimit;
	private static String[] defaultLabels;
	private static String[] colorNames;
	private static int cursorPos;
	private static boolean aiAssist;
	private static boolean hasCompleted;
	/**
	 * Written by resolveRound. In modes 0 and 1 it holds the winning player's index, and in modes
	 * 2 and 3 it holds the winning team (0 for seats 0 and 2, 1 for seats 1 and 3).
	 */
	private static int activeIndex2;
	/**
	 * Six flags. drawTrickPhase shows one card for each nonzero flag in arrays sized by
	 * achievementCount, so achievementCount must be at least the number of nonzero flags.
	 */
	private static byte[] cardSelectedFlags;
	public static int bestTime;
	public static int bestScore3;
	private static int[] cardImageIndex;
	/**
	 * Best-score table indexed as bestTime * 5 + bestScore3.
	 */
	private static int[] bestScores;

	/**
	 * Runs three background animations staggered by ten frames. Slot s restarts with a random map
	 * and position at frame s*10, or whenever it has finished, but it is drawn only once frame
	 * exceeds s*10. For example, slot 1 restarts at frame 10 and first appears at frame 11.
	 */
	private static void refreshMenuButtons(int frame, int unused)
	{
		for(int slot = 0; slot < 3; ++slot)
		{
			if(frame == slot * 10 || backTileSets[slot].isDone())
			{
				backTileSets[slot].setMap(randomRange(1, 3), 1);
				backTileSets[slot].setPosition(randomRange(40, 200), randomRange(20, 60));
			}

			if(frame > slot * 10)
			{
				backTileSets[slot].update();
				backTileSets[slot].draw();
			}
		}
	}

	/**
	 * Fills activeIndex2 (winner), hasCompleted (tie) and aiAssist (the winner holds a special
	 * tile) for the current gameMode. A tie always clears aiAssist, and so does autoPlay.
	 */
	private static void resolveRound()
	{
		aiAssist = false;
		hasCompleted = false;
		activeIndex2 = 0;
		int index;
		if(gameMode == 1)
		{
			if(players[0].score > players[1].score)
			{
				activeIndex2 = 0;
			}
			else if(players[0].score == players[1].score)
			{
				hasCompleted = true;
			}
			else
			{
				activeIndex2 = 1;
			}

			// aiAssist is raised only when the seat that won is the one holding a special tile.
			if(players[0].isSpecialTile(gameMode) && activeIndex2 == 0 || players[1].isSpecialTile(gameMode) && activeIndex2 == 1)
			{
				aiAssist = true;
			}

			if(hasCompleted)
			{
				aiAssist = false;
			}
		}

		if(gameMode == 0)
		{
			// Because the test is <=, a later player with an equal top score takes over. With
			// scores 5, 7, 7 the winner becomes index 2, and the next loop then flags the tie with
			// index 1.
			for(index = 0; index < players.length; ++index)
			{
				if(players[activeIndex2].score <= players[index].score)
				{
					activeIndex2 = index;
				}
			}

			for(index = 0; index < players.length; ++index)
			{
				if(index != activeIndex2 && players[activeIndex2].score == players[index].score)
				{
					hasCompleted = true;
				}
			}

			if(players[activeIndex2].isSpecialTile(0))
			{
				aiAssist = true;
			}

			if(hasCompleted)
			{
				aiAssist = false;
			}
		}

		if(gameMode == 2 || gameMode == 3)
		{
			// team scores: seats 0 and 2 against seats 1 and 3
			int teamA = players[0].score + players[2].score;
			// Partners sit two seats apart, so this mode needs all four seats filled.
			int teamB = players[1].score + players[3].score;
			if(teamA > teamB)
			{
				activeIndex2 = 0;
				if(players[0].isSpecialTile(gameMode) || players[2].isSpecialTile(gameMode))
				{
					aiAssist = true;
				}
			}
			else if(teamA == teamB)
			{
				hasCompleted = true;
			}
			else
			{
				activeIndex2 = 1;
				if(players[1].isSpecialTile(gameMode) || players[3].isSpecialTile(gameMode))
				{
					aiAssist = true;
				}
			}

			if(hasCompleted)
			{
				aiAssist = false;
			}
		}

		if(autoPlay)
		{
			aiAssist = false;
		}

		// In modes other than 2, the first special-tile player whose own score beats the stored
		// best writes it, saves and returns. If nobody beats it, nothing is saved.
		if(bonusEnabled)
		{
			if(gameMode != 2)
			{
				for(index = 0; index < players.length; ++index)
				{
					if(players[index].isSpecialTile(gameMode) && players[index].score > bestScores[bestTime * 5 + bestScore3])
					{
						bestScores[bestTime * 5 + bestScore3] = players[index].score;
						saveSettings();
						return;
					}
				}
			}
			else
			{
				for(index = 0; index < players.length; ++index)
				{
					if(players[index].isSpecialTile(gameMode))
					{
						int teamScore;
						// Mode 2 ranks the team total of the special-tile player and the partner
						// at (index + 2) % 4. It saves and returns after the first special-tile
						// player, whether or not the record changed.
						if((teamScore = players[index].score + players[(index + 2) % 4].score) > bestScores[bestTime * 5 + bestScore3])
						{
							bestScores[bestTime * 5 + bestScore3] = teamScore;
						}

						saveSettings();
						return;
					}
				}
			}
		}
	}

	/**
	 * Starts a fresh timing run: samples the clock and zeroes the accumulated time.
	 */
	private static void startTimer()
	{
		frameTime = System.currentTimeMillis();
		startTime = 0L;
		isPressingFire = true;
	}

	/**
	 * Adds the time since the last sample to startTime and compares whole seconds with the limit.
	 * With a limit of 30 and 30000 ms accumulated, 30 >= 30, so the timer stops and false is
	 * returned.
	 */
	private boolean isTimeRemaining(int limitSeconds)
	{
		// 70 means no time limit
		if(limitSeconds == 70)
		{
			return true;
		}
		else if((startTime += System.currentTimeMillis() - frameTime) / 1000L >= (long)limitSeconds)
		{
			stopTimer();
			return false;
		}
		else
		{
			// Re-sampling here makes the next call add only the new interval, which keeps time
			// from being counted twice.
			frameTime = System.currentTimeMillis();
			return true;
		}
	}

	/**
	 * Re-samples the clock without touching the accumulated time, so time that passes before this
	 * call is not added by the next isTimeRemaining.
	 */
	private static void markTimerStart()
	{
		frameTime = System.currentTimeMillis();
		startTime = startTime;
	}

	/**
	 * Clears both time values and the running flag. isTimeRemaining calls it when time runs out.
	 */
	private static void stopTimer()
	{
		frameTime = 0L;
		startTime = 0L;
		isPressingFire = false;
	}

	/**
	 * The fill grows with timeLimit over the range 10 to 70. A limit of 70 fills all 50 px, 40
	 * fills 25 px, and 10 fills none.
	 */
	private static void drawTimerBar(int y)
	{
		screenGraphics.setColor(701951);
		drawRectCurrent(189, y - 2, 51, 26);
		screenGraphics.setColor(16580614);
		fillRectCurrent(190, y - 1, 50, 25);
		screenGraphics.setColor(18431);
		fillRectCurrent(190, y - 1, 50 * (timeLimit - 10) / 60, 25);
	}

	private static void drawScoreBar()
	{
		// the frame blinks during the last ten seconds
		if((long)timeLimit - startTime / 1000L >= 10L)
		{
			screenGraphics.setColor(12353536);
		}
		else if((long)timeLimit - startTime / 1000L >= 0L)
		{
			if(animTick % 10 >= 5)
			{
				screenGraphics.setColor(12353536);
			}
			else
			{
				screenGraphics.setColor(16777215);
			}
		}

		drawRectCurrent(31, 213, 166, 4);
		screenGraphics.setColor(0);
		// The three lines of the track are blanked with black before the remaining-time portion is
		// drawn over them.
		drawHLine(32, 214, 196, 214);
		drawHLine(32, 215, 196, 215);
		drawHLine(32, 216, 196, 216);
		int percent;
		// Remaining time as a percentage, floored at 0. With timeLimit 60 and 15000 ms elapsed
		// this is (6000 - 1500) / 60 = 75, drawn 123 px long out of 164.
		if((percent = (int)((long)(timeLimit * 100) - startTime / 10L) / timeLimit) <= 0)
		{
			percent = 0;
		}

		if(percent == 100)
		{
			screenGraphics.setColor(16777215);
		}

		// Same ten-second rule as the frame, but the blink alternates between two other colours.
		// Once the time is past its limit neither branch sets a colour, so the colour chosen above
		// stays.
		if((long)timeLimit - startTime / 1000L >= 10L)
		{
			screenGraphics.setColor(16777215);
		}
		else if((long)timeLimit - startTime / 1000L >= 0L)
		{
			if(animTick % 10 >= 5)
			{
				screenGraphics.setColor(16777215);
			}
			else
			{
				screenGraphics.setColor(9441296);
			}
		}

		drawHLine(32, 214, 32 + percent * 164 / 100, 214);
		drawHLine(32, 215, 32 + percent * 164 / 100, 215);
		drawHLine(32, 216, 32 + percent * 164 / 100, 216);
	}

	/**
	 * Draws the static side strip. In mode 1 both players are shown with the current one first,
	 * portraits at y 220 and 110. In other modes the current player is shown large, and the others
	 * follow as small icons spaced 40 px apart.
	 */
	private static void drawPlayerSlots(String[] names)
	{
		sprites[8].setFrame(0);
		sprites[9].setFrame(0);
		int i;
		if(gameMode == 1)
		{
			for(i = 0; i < players.length; ++i)
			{
				// Taking (currentPlayer + i) % 2 puts the player whose turn it is in the first
				// slot.
				sprites[18].setFrame(players[(currentPlayer + i) % 2].seat);
				sprites[18].draw(screenGraphics, 4, 218, 220 / (i + 1), 0);
				drawSpacedText(names[players[(currentPlayer + i) % 2].seat], 9, 236, 40 - i * 94 + 95, 8, 1);
				sprites[8].drawText(screenGraphics, "" + players[(currentPlayer + i) % 2].score, 237, 90 - i * 108 + 30, 1);
			}
		}
		else
		{
			sprites[18].setFrame(players[currentPlayer].seat);
			sprites[18].draw(screenGraphics, 4, 218, 220, 0);
			drawSpacedText(names[players[currentPlayer].seat], 9, 231, 175, 8, 2);
			sprites[8].drawText(screenGraphics, "" + players[currentPlayer].score, 235, 128, 1);

			for(i = 1; i < players.length; ++i)
			{
				sprites[18].setFrame(players[(currentPlayer + i) % players.length].seat);
				sprites[18].draw(screenGraphics, 5, 218, 0 + (i - 1) * 40, 0);
				sprites[18].setFrame(0);
				sprites[8].drawText(screenGraphics, " " + players[(currentPlayer + i) % players.length].score, 232, 18 + (i - 1) * 40, 1);
			}
		}

	}

	/**
	 * Animates the side strip as the turn passes, for frame values 0 to 8. Frames above 8 fall
	 * back to the static layout from drawPlayerSlots.
	 */
	private void drawScoreboard(int frame, int unused, String[] names)
	{
		new StringBuffer().append("FrameCount...........").append(frame);
		new StringBuffer().append("FullTime...........").append(8);
		int previous;
		int offset;
		if(gameMode == 1)
		{
			screenGraphics.setColor(0);
			setClip(225, 0, 28, 220);
			fillRectCurrent(225, 0, 28, 220);
			// The player before the current one, wrapping around. With 4 players and currentPlayer
			// 0 this is 3.
			previous = (currentPlayer - 1 + players.length) % players.length;
			if((offset = frame * 220 / 8) < 220)
			{
				offset = 220;
			}

			for(int i = 0; i < players.length; ++i)
			{
				sprites[18].setFrame(players[(previous + i) % players.length].seat);
				sprites[18].draw(screenGraphics, 4, 218, 220 / (i + 1), 0);
				sprites[8].drawText(screenGraphics, "" + players[(previous + i) % players.length].score, 237, 120 / (i + 1), 1);
			}

			// In the last two frames the incoming portrait uses the frame variant seven past its
			// seat.
			if(frame == 8 || frame == 7)
			{
				sprites[18].setFrame(players[currentPlayer].seat + 7);
			}
			else
			{
				sprites[18].setFrame(players[currentPlayer].seat);
			}

			sprites[18].draw(screenGraphics, 4, 218, 220 - offset, 0);
		}
		else
		{
			screenGraphics.setColor(0);
			setClip(218, 0, 34, 220);
			fillRectCurrent(218, 0, 34, 220);
			previous = (currentPlayer - 1 + players.length) % players.length;
			// offset is held at no less than 40 and slideOffset at no less than 220, while both
			// still scale with frame.
			offset = frame * 40 / 8;
			int slideOffset = frame * 220 / 8;
			if(offset < 40)
			{
				offset = 40;
			}

			if(slideOffset < 220)
			{
				slideOffset = 220;
			}

			if(frame <= 8)
			{
				sprites[18].setFrame(players[previous].seat);
				sprites[18].draw(screenGraphics, 4, 218, 220 - offset, 0);
				sprites[8].drawText(screenGraphics, "" + players[previous].score, 235, 150 - offset, 1);

				for(int i = 1; i < players.length; ++i)
				{
					int row = players.length - i;
					sprites[18].setFrame(players[(previous + i) % players.length].seat);
					sprites[18].draw(screenGraphics, 5, 252, 200 - (row - 1) * 39 - offset - 110, 1);
					sprites[8].drawText(screenGraphics, " " + players[(previous + i) % players.length].score, 233, 110 - (row - 1) * 39 - offset, 3);
				}
			}
			else
			{
				drawPlayerSlots(names);
			}

			if(frame == 8 || frame == 7)
			{
				sprites[18].setFrame(players[currentPlayer].seat + 7);
			}
			else
			{
				sprites[18].setFrame(players[currentPlayer].seat);
			}

			sprites[18].draw(screenGraphics, 4, 218, slideOffset + 220 - 180, 0);
		}

	}

	/**
	 * Draws the table sprite and the card shown beside it, with frame clamped to the range 0 to 8.
	 */
	private static void drawTableBackground(int frame, int unused1, int unused2)
	{
		if(frame > 8)
		{
			frame = 8;
		}

		if(frame < 0)
		{
			frame = 0;
		}

		setClip(0, 0, 320, 220);
		if(gameMode == 1)
		{
			// Mode 1 shifts the table 3 px to the right, and its card is shifted the same way
			// below.
			sprites[30].drawFrame(screenGraphics, 0, frame, 224, 190, 0);
		}
		else
		{
			sprites[30].drawFrame(screenGraphics, 0, frame, 221, 190, 0);
		}

		int previous = (currentPlayer - 1 + players.length) % players.length;
		int previousFrame = players[previous].seat + 1;
		int currentFrame = players[currentPlayer].seat + 1;

		// After a discard with no drop animation running, the previous player's card is shown
		// fully opaque.
		if(dropFrames == 0 && players[currentPlayer].discardCount >= 1)
		{
			sprites[46].setFrame(previousFrame);
			sprites[46].setAlpha(previousFrame, 255, true, false);
			if(gameMode == 1)
			{
				sprites[46].drawImage(screenGraphics, cardImageIndex[previous], 230, 196, 0);
			}
			else
			{
				sprites[46].drawImage(screenGraphics, cardImageIndex[previous], 227, 196, 0);
			}

		}
		else if(frame <= 7 && frame >= 1)
		{
			// fade out the previous player's card
			sprites[46].setFrame(previousFrame);
			// Alpha falls linearly with frame. At frame 4 it is 255 - 127 = 128.
			sprites[46].setAlpha(previousFrame, 255 - frame * 255 / 8, true, false);
			if(gameMode == 1)
			{
				sprites[46].drawImage(screenGraphics, cardImageIndex[previous], 230, 196, 0);
			}
			else
			{
				sprites[46].drawImage(screenGraphics, cardImageIndex[previous], 227, 196, 0);
			}

		}
		else if(frame == 8 || frame == 0)
		{
			sprites[46].setFrame(currentFrame);
			sprites[46].setAlpha(currentFrame, 255, true, false);
			if(gameMode == 1)
			{
				sprites[46].drawImage(screenGraphics, cardImageIndex[currentPlayer], 230, 196, 0);
			}
			else
			{
				sprites[46].drawImage(screenGraphics, cardImageIndex[currentPlayer], 227, 196, 0);
			}

		}

	}

	/**
	 * Shows a panel with a title, a message lowered by offsetY, and a prompt that appears only
	 * while isBlinkOn is true.
	 */
	private static void drawResultScreen(String title, String message, int unused1, int unused2, int offsetY)
	{
		sprites[10].setFrame(1);
		sprites[30].draw(screenGraphics, 5, 5, 60, 0);
		sprites[30].draw(screenGraphics, 11, 10, 28, 0);
		sprites[10].drawText(screenGraphics, title, 110, 43, 3);
		sprites[10].drawText(screenGraphics, message, 110, offsetY + 70, 3);
		if(isBlinkOn())
		{
			sprites[10].drawText(screenGraphics, getString(39), 110, 140, 17);
		}

	}

	/**
	 * Shows a prompt panel whose text is wrapped to 200 px and kept in bundlePath. The cursor
	 * moves 20 px per step of cursorPos, next to the two option lines.
	 */
	private static void drawBidScreen(String title, int textId, int unused1, int unused2, boolean unused3)
	{
		sprites[10].setFrame(1);
		sprites[30].draw(screenGraphics, 5, 5, 60, 0);
		sprites[30].draw(screenGraphics, 11, 10, 28, 0);
		sprites[10].drawText(screenGraphics, title, 110, 45, 3);
		bundlePath = sprites[7].wrapText(getString(textId), 200);
		sprites[7].setFrame(1);
		sprites[7].setStyle(2);
		sprites[7].drawWrappedText(screenGraphics, bundlePath, 110, 90, 3);
		sprites[30].draw(screenGraphics, 12, 30, 110 + cursorPos * 20, 0);
		sprites[10].drawText(screenGraphics, getString(61), 110, 121, 3);
		sprites[10].drawText(screenGraphics, getString(62), 110, 141, 3);
	}

	/**
	 * Rebuilds colorNames: all six start from defaultLabels, then each seat gets either playerName
	 * or a string looked up from nameIds or altNameIds.
	 */
	private static void updateNameLabels(String playerName)
	{
		int i;
		for(i = 0; i < 6; ++i)
		{
			colorNames[i] = defaultLabels[i];
		}

		for(i = 0; i < players.length; ++i)
		{
			// A seat matches activeColor directly or four below it. In mode 1 the name is written
			// at activeColor itself. For example, with activeColor 5 and seat 1, colorNames[5]
			// gets the name and colorNames[1] keeps its default label.
			if(activeColor == i || activeColor == i + 4)
			{
				if(gameMode == 2)
				{
					colorNames[i] = playerName;
					continue;
				}

				if(gameMode == 1)
				{
					colorNames[activeColor] = playerName;
					continue;
				}

				colorNames[i] = playerName;
				continue;
			}

			if(gameMode == 2)
			{
				// the partner seat shares the player's name
				if(i == activeColor + 2 || i == activeColor - 2)
				{
					colorNames[i] = playerName;
					continue;
				}

				colorNames[i] = getString(nameIds[i + 0]);
				continue;
			}

			if(gameMode == 1)
			{
				colorNames[i] = getString(altNameIds[i + 0]);
				continue;
			}

			colorNames[i] = getString(nameIds[i + 0]);
		}

	}

	/**
	 * Plays one frame of the current player's placement and advances animStep3. The step count
	 * picks the phase: slide-in below placeFrames, then bonus effects, bomb effects or the card
	 * showcase, and otherwise an idle blinking outline.
	 */
	private void drawTrickPhase(int placeFrames, int unused, int bonusFrames, int cardFrames)
	{
		sprites[23].setFrame(players[currentPlayer].seat);
		if(gameMode == 1)
		{
			sprites[24].setFrame(players[currentPlayer].seat - 4);
		}

		if(animStep3 < placeFrames)
		{
			if(!players[currentPlayer].isSpecialTile(gameMode))
			{
				Piece piece = players[currentPlayer].currentTile();
				if(gameMode == 1)
				{
					sprites[24].setFrame(players[currentPlayer].seat - 4);
				}
				else
				{
					sprites[23].setFrame(players[currentPlayer].seat);
				}

				if(piece != null)
				{
					int targetX = Board.offsetX + piece.originX * (gameMode == 1 ? 14 : 10);
					int targetY = Board.offsetY + piece.originY * (gameMode == 1 ? 14 : 10);
					// Each of the first three steps covers a third of the distance from (260, 30).
					// For a target x of 120, stepX is -46, so x runs 260, 214, 168, then reaches
					// 120.
					int stepX = (targetX - 260) / 3;
					int stepY = (targetY - 30) / 3;
					// slide the piece in from the corner, then drop it into place
					if(animStep3 < 3)
					{
						piece.drawAt(true, 260 + stepX * animStep3, 30 + stepY * animStep3);
					}
					else if(animStep3 == 3)
					{
						piece.drawAt(true, targetX, targetY - 3);
					}
					else if(animStep3 == 4)
					{
						piece.drawAt(true, targetX, targetY);
					}
				}
			}

			// The settled piece and its borders are drawn at step 0 for a special tile, or on the
			// last placement step otherwise.
			if(animStep3 <= 0 && players[currentPlayer].isSpecialTile(gameMode) || animStep3 == placeFrames - 1 && !players[currentPlayer].isSpecialTile(gameMode))
			{
				Piece piece;
				if((piece = players[currentPlayer].currentTile()) != null)
				{
					piece.drawAt(false, 0, 3);
				}

				if(piece != null)
				{
					piece.drawPieceBorders();
				}
			}
		}
		else if(animStep3 < placeFrames)
		{
			activeIndex = 0;
			Piece piece;
			if((piece = players[currentPlayer].currentTile()) != null)
			{
				piece.drawGrouped(0, players[currentPlayer].labelLine, players[currentPlayer].seat);
			}
		}
		else if(animStep3 < placeFrames + bonusFrames && players[currentPlayer].isSpecialTile(gameMode) && bestScore2 > 0)
		{
			Piece piece;
			if((piece = players[currentPlayer].currentTile()) != null)
			{
				piece.drawGrouped(0, players[currentPlayer].labelLine, players[currentPlayer].seat);
			}

			setClip(0, 0, 320, 220);
			// Up to three effects are queued in order: a bomb effect, then one for animFrame2 ==
			// 1, then one for bestScore == 1.
			int[] effectTypes = new int[]{0, 0, 0};
			int[] effectIds = new int[]{0, 0, 0};
			int effectCount = 0;
			int cellSize = 10;
			if(gameMode == 1)
			{
				cellSize = 14;
			}

			Piece placed = players[currentPlayer].currentTile();
			int effectX = Board.offsetX + placed.originX * cellSize;
			int effectY = Board.offsetY + placed.originY * cellSize;
			// halfWidth becomes half the widest of the 13 effect frames, so any frame drawn at
			// effectX fits inside the screen.
			int halfWidth = sprites[52].frameWidth(6) / 2;

			for(int i = 0; i < 13; ++i)
			{
				if(sprites[52].frameWidth(i) / 2 > halfWidth)
				{
					halfWidth = sprites[52].frameWidth(i) / 2;
				}
			}

			// keep the effect on screen
			if(effectX < halfWidth)
			{
				effectX = halfWidth;
			}

			if(effectX > 320 - halfWidth)
			{
				effectX = screenWidth - halfWidth;
			}

			if(bombCount > 0)
			{
				if(bombCount == 1)
				{
					effectTypes[0] = 1;
					effectIds[0] = 22;
				}
				else
				{
					effectTypes[0] = 2;
					effectIds[0] = 23;
				}

				++effectCount;
			}

			if(animFrame2 == 1)
			{
				effectTypes[effectCount] = 3;
				effectIds[effectCount] = 24;
				++effectCount;
			}

			// Last possible entry, so effectCount is not advanced after it.
			if(bestScore == 1)
			{
				effectTypes[effectCount] = 0;
				effectIds[effectCount] = 25;
			}

			if(animStep3 == 5)
			{
				animations[52].setMap(effectTypes[0], 1);
				// Type 0 effects are always centred at (160, 70) rather than over the piece.
				animations[52].setPosition(effectX, effectY);
				if(effectTypes[0] == 0)
				{
					animations[52].setPosition(160, 70);
				}
			}

			// each effect runs for 16 frames
			if(animStep3 == 5 + 16 * (activeIndex + 1))
			{
				// The next queued effect starts when its 16-frame slot begins. With activeIndex 0
				// the switch happens at step 21.
				++activeIndex;
				animations[52].setMap(effectTypes[activeIndex], 1);
				animations[52].setPosition(effectX, effectY);
				if(effectTypes[activeIndex] == 0)
				{
					animations[52].setPosition(160, 70);
				}
			}

			// bestScore2 sets how many effects play. With 3 effects, drawing stops at step 53.
			if(animStep3 < 5 + 16 * bestScore2)
			{
				// logRecord receives the running effect's id on the frame after that effect
				// starts.
				if(animStep3 == 5 + 16 * activeIndex + 1)
				{
					logRecord(1, effectIds[activeIndex], false);
				}

				if(animStep3 < 5 + 16 * (activeIndex + 1))
				{
					animations[52].update();
					animations[52].draw();
				}
			}
		}
		else if(animStep3 < placeFrames + (bombCount << 4) && !players[currentPlayer].isSpecialTile(gameMode) && bombCount > 0)
		{
			Piece piece;
			if((piece = players[currentPlayer].currentTile()) != null)
			{
				piece.drawGrouped(0, players[currentPlayer].labelLine, players[currentPlayer].seat);
			}

			Piece placed = players[currentPlayer].currentTile();
			int cellSize = 10;
			if(gameMode == 1)
			{
				cellSize = 14;
			}

			int effectX = Board.offsetX + placed.originX * cellSize;
			int effectY = Board.offsetY + placed.originY * cellSize;
			int halfWidth = sprites[52].frameWidth(6) / 2;

			for(int i = 0; i < 13; ++i)
			{
				if(sprites[52].frameWidth(i) / 2 > halfWidth)
				{
					halfWidth = sprites[52].frameWidth(i) / 2;
				}
			}

			if(effectX < halfWidth)
			{
				effectX = halfWidth;
			}

			if(effectX > 320 - halfWidth)
			{
				effectX = screenWidth - halfWidth;
			}

			if(bombCount > 0)
			{
				if(bombCount == 1)
				{
					if(animStep3 == 10)
					{
						logRecord(1, 22, false);
						animations[52].setMap(1, 1);
						animations[52].setPosition(effectX, effectY);
					}

					animations[52].update();
					animations[52].draw();
				}
				else
				{
					if(animStep3 == 10)
					{
						logRecord(1, 22, false);
						animations[52].setMap(1, 1);
						animations[52].setPosition(effectX, effectY);
					}

					animations[52].update();
					animations[52].draw();
				}
			}
		}
		else if(animStep3 < placeFrames + bonusFrames + cardFrames && players[currentPlayer].isSpecialTile(gameMode) && achievementCount > 0)
		{
			int elapsed;
			// elapsed counts steps since the bonus phase ended, and logRecord is called at the
			// start of each 32-step card.
			if((elapsed = animStep3 - (placeFrames + bonusFrames)) % 32 == 0)
			{
				logRecord(1, 29, false);
			}

			int[] cardFramesList = new int[achievementCount];
			int[] cardTextIds = new int[achievementCount];
			int count = 0;

			for(int i = 0; i < 6; ++i)
			{
				if(cardSelectedFlags[i] != 0)
				{
					// Only flagged cards are collected, in index order, and their text ids run
					// from 117 upward.
					cardFramesList[count] = 2 - CardInfo.values[i + 0];
					cardTextIds[count] = i + 117;
					++count;
				}
			}

			sprites[30].draw(screenGraphics, 10, 42, 55, 0);
			sprites[30].draw(screenGraphics, 11, 52, 15, 0);
			sprites[10].setFrame(1);
			sprites[10].drawText(screenGraphics, getString(80), 160, 30, 3);
			// show each selected card for 32 frames in turn
			int shown = elapsed / 32 % achievementCount;
			sprites[40].drawFrame(screenGraphics, cardFramesList[shown], elapsed % 10, 110, 72, 0);
			sprites[7].setStyle(3);
			bundlePath = sprites[7].wrapText(getString(cardTextIds[shown]), 220);
			sprites[7].drawWrappedText(screenGraphics, bundlePath, 160, 177, 3);
			sprites[7].finish();
		}
		else
		{
			// Idle phase: pending state is cleared every frame, and the outline style flips every
			// 4 ticks of animTick.
			dropCounter = 0;
			clearPending();
			Piece piece = players[currentPlayer].currentTile();
			int blink = animTick / 4 % 2;
			if(piece != null)
			{
				piece.drawOutlined(2, blink, players[currentPlayer].labelLine);
				piece.drawGrouped(0, players[currentPlayer].labelLine, players[currentPlayer].seat);
			}
		}

		// One step per call, so every phase length above is counted in calls to this method.
		++animStep3;
	}
}
