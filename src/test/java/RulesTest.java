import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/**
 * The placement, scoring and computer-move rules of Piece, Board and Player2, run on the plain JVM
 * (they only draw when asked). Game's statics they read keep their defaults: mode 0, four players.
 */
public class RulesTest {

	private static Player2[] newGame(long seed) throws Exception {
		Field random = Game.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(seed));
		Player2[] players = Player2.createPlayers(0, 0, null);
		Field field = Game.class.getDeclaredField("players");
		field.setAccessible(true);
		field.set(null, players);
		return players;
	}

	/** One turn as Game's states 3 and 4 run it; returns the placed piece, or null for a pass. */
	private static Piece turn(Player2[] players, Player2 p) {
		for (int i = 0; i < 21; i++) {
			if (p.tiles[i].spin == 0) {
				p.markPlayable(p.tiles[i]);
			}
		}
		p.resetTurn();
		p.board.reset();
		p.planTurn();
		p.resolved = false;
		Piece piece = p.currentTile();
		if (piece != null) {
			assertEquals("an unplaced piece", 0, piece.spin);
			assertTrue("the chosen placement is legal", piece.fits(p.board));
			piece.spin = 1;
			for (Player2 q : players) {
				q.discardTile(piece);
			}
			p.seekFirstPlayable();
		}
		return piece;
	}

	/** What the rules allow: on the board, on no piece, no edge contact with an own piece, one own corner. */
	private static boolean allowed(Piece piece, int x, int y, int r, int f, Board board) {
		boolean corner = false;
		for (int i = 0; i < piece.cellCount; i++) {
			int cx = x + piece.cells[r][f * (piece.cellCount << 1) + (i << 1)];
			int cy = y + piece.cells[r][f * (piece.cellCount << 1) + (i << 1) + 1];
			if (cx < 0 || cy < 0 || cx >= Board.columnCount || cy >= Board.rowCount) {
				return false;
			}
			int flag = board.getFlags(cx, cy) >>> 24;
			if (flag == 1 || flag == 2 || flag == 4) {
				return false;
			}
			corner |= flag == 3;
		}
		return corner;
	}

	@Test
	public void placementsFollowTheCornerAndEdgeRules() throws Exception {
		Player2[] players = newGame(7);
		Board start = players[0].board;
		Piece mono = players[0].tiles[19];
		assertEquals(1, mono.cellCount);
		assertTrue("first piece on the start corner", mono.canPlace(players[0].row, players[0].column, 0, 0, start));
		assertFalse("first piece off the start corner", mono.canPlace(5, 5, 0, 0, start));
		for (int round = 0; round < 6; round++) {
			for (Player2 p : players) {
				turn(players, p);
			}
		}
		// Every piece of every player, everywhere, in every orientation: accepted exactly when allowed.
		int refused = 0;
		int accepted = 0;
		for (Player2 p : players) {
			for (Piece piece : p.tiles) {
				for (int r = 0; r < piece.rotationCount; r++) {
					for (int f = 0; f < piece.frameCount; f++) {
						for (int x = -2; x < Board.columnCount + 2; x++) {
							for (int y = -2; y < Board.rowCount + 2; y++) {
								boolean ok = allowed(piece, x, y, r, f, p.board);
								assertEquals("piece " + piece.kind + " at " + x + "," + y + " r" + r + " f" + f, ok,
										piece.canPlace(x, y, r, f, p.board));
								if (ok) {
									accepted++;
								} else {
									refused++;
								}
							}
						}
					}
				}
			}
		}
		assertTrue(accepted > 0 && refused > 0);
	}

	@Test
	public void scoreIsTheCellsPlacedPlusTheFullSetBonus() throws Exception {
		Player2 p = newGame(1)[0];
		int cells = 0;
		// All 21 pieces, the monomino (19) last: 89 cells, 15 for the full set, 5 for ending on 19.
		for (int k = 0; k < 21; k++) {
			int kind = k < 19 ? k : k == 19 ? 20 : 19;
			p.cursor = kind;
			p.tiles[kind].spin = 1;
			p.discardTile(p.tiles[kind]);
			cells += p.tiles[kind].cellCount;
			if (k < 20) {
				assertEquals(cells, p.score);
			}
		}
		assertEquals(89, cells);
		assertEquals(21, p.discardCount);
		assertEquals(89 + 15 + 5, p.score);
	}

	@Test
	public void placingEveryPieceLargestFirstMeetsItsAchievement() throws Exception {
		Player2 p = null;
		for (Player2 q : newGame(1)) {
			if (q.isSpecialTile(0)) {
				p = q;
			}
		}
		for (int size = 5; size > 0; size--) {
			for (int kind = 0; kind < 21; kind++) {
				if (p.tiles[kind].cellCount == size) {
					p.cursor = kind;
					p.tiles[kind].spin = 1;
					p.discardTile(p.tiles[kind]);
				}
			}
		}
		Method met = Game.class.getDeclaredMethod("isAchievementMet", int.class);
		met.setAccessible(true);
		assertEquals(Boolean.TRUE, met.invoke(null, 30));
	}

	@Test
	public void theTallyAddsTheSmallestUnplacedPiecesOfEachComputerSeat() throws Exception {
		Player2[] players = newGame(1);
		Method tally = Game.class.getDeclaredMethod("tallyScores");
		tally.setAccessible(true);
		tally.invoke(null);
		for (Player2 p : players) {
			if (!p.isSpecialTile(0)) {
				// One open corner at the start: the monomino (1 cell) is the one value kept.
				assertEquals(1, p.board.pieceCount);
				assertEquals("seat " + p.seat, 1, p.tileRow);
			}
		}
	}

	@Test
	public void computerPlayersPassOnlyWithoutALegalMove() throws Exception {
		for (long seed = 1; seed <= 6; seed++) {
			Player2[] players = newGame(seed);
			boolean moved = true;
			while (moved) {
				moved = false;
				for (Player2 p : players) {
					if (p.finished || p.isReady()) {
						continue;
					}
					// isReady is false here: a legal move exists, so the planner must make one.
					assertTrue("seed " + seed + " seat " + p.seat + " passed with a legal move", turn(players, p) != null);
					moved = true;
				}
			}
			for (Player2 p : players) {
				int cells = 0;
				for (int i = 0; i < p.discardCount; i++) {
					cells += p.tiles[p.discards[i]].cellCount;
				}
				assertEquals(cells + (p.discardCount == 21 ? 15 : 0), p.score - (p.discardCount == 21 && p.discards[20] == 19 ? 5 : 0));
			}
		}
	}
}
