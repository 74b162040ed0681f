import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A single-player match from the main menu to the results, through Game's own state machine: the
 * human seat is played by the forced move (the path key sequence 8 arms), the others by Player2.
 */
public class MatchTest {

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int get(String name) throws Exception {
		return ((Integer) Emulator.get(name)).intValue();
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/**
	 * Every cell of every piece placed so far shows in the saved board picture (background), in
	 * its player's colour, not in the colour of an empty cell.
	 */
	private static void assertBoardShowsEveryPiece() throws Exception {
		Image board = (Image) Emulator.get("background");
		Class<?> grid = Emulator.game.getClassLoader().loadClass("Board");
		int x0 = grid.getField("originX").getInt(null);
		int y0 = grid.getField("originY").getInt(null);
		int pitch = get("gameMode") == 1 ? 14 : 10;
		Object[] players = (Object[]) Emulator.get("players");
		boolean[][] taken = new boolean[20][20];
		Integer[] colours = new Integer[players.length];
		MethodHandle cellX = null, cellY = null;
		for (int p = 0; p < players.length; p++) {
			int count = (Integer) field(players[p], "discardCount");
			int[] discards = (int[]) field(players[p], "discards");
			Object[] tiles = (Object[]) field(players[p], "tiles");
			for (int i = 0; i < count; i++) {
				Object piece = tiles[discards[i]];
				if (cellX == null) {
					Method x = piece.getClass().getDeclaredMethod("cellX", int.class);
					Method y = piece.getClass().getDeclaredMethod("cellY", int.class);
					x.setAccessible(true);
					y.setAccessible(true);
					cellX = MethodHandles.lookup().unreflect(x);
					cellY = MethodHandles.lookup().unreflect(y);
				}
				for (int c = 0; c < (Integer) field(piece, "cellCount"); c++) {
					int cx, cy;
					try {
						cx = (Integer) cellX.invoke(piece, c);
						cy = (Integer) cellY.invoke(piece, c);
					} catch (Throwable t) {
						throw new Exception(t);
					}
					taken[cx][cy] = true;
					int colour = pixel(board, x0 + cx * pitch + pitch / 2, y0 + cy * pitch + pitch / 2);
					if (colours[p] == null) {
						colours[p] = colour;
					}
					assertEquals("player " + p + " piece " + discards[i] + " (placed " + (i + 1) + " of " + count
							+ ") cell " + cx + "," + cy + " on the board", colours[p].intValue(), colour);
				}
			}
		}
		int size = pitch == 14 ? 14 : 20;
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				if (!taken[x][y]) {
					int empty = pixel(board, x0 + x * pitch + pitch / 2, y0 + y * pitch + pitch / 2);
					for (int p = 0; p < players.length; p++) {
						if (colours[p] != null) {
							assertNotEquals("player " + p + "'s pieces on the board picture", empty, colours[p].intValue());
						}
					}
					return;
				}
			}
		}
	}

	@Test
	public void aMatchAgainstComputerPlayersReachesTheTallyAndResults() throws Exception {
		Emulator.toMainMenu();
		// A name was entered before, so single player goes straight to the setup (30).
		Emulator.set("hintShown", Boolean.FALSE);
		Emulator.set("colorName", "ME");
		Emulator.key(-2);
		Emulator.key(53);
		assertTrue("setup", Emulator.waitFor("state", 30, 5000));
		Thread.sleep(700);
		Emulator.key(53);
		Object[] tally = null;
		int[][] stats = null;
		boolean trayWrapped = false;
		long end = System.currentTimeMillis() + 400000;
		while (System.currentTimeMillis() < end && get("state") != 24) {
			int state = get("state");
			int gameState = get("gameState");
			if (state == 5) {
				Emulator.key(53);
			} else if (state == 25) {
				Thread.sleep(1000);
				// Read at the tally: the results (24) sort the players in place.
				if (tally == null) {
					tally = ((Object[]) Emulator.get("players")).clone();
					stats = ((int[][]) Emulator.get("cardStats")).clone();
					for (int p = 0; p < stats.length; p++) {
						stats[p] = stats[p].clone();
					}
				}
				Emulator.key(53);
			} else if (state == 16 && gameState == 12) {
				// No tutorial: the second entry.
				Emulator.key(get("cursorPos") != 1 ? -2 : 53);
			} else if (state == 16 && gameState == 1) {
				if (!trayWrapped) {
					// All 21 pieces lie two to a column: up from the second piece of the first
					// column wraps to the last column, which holds one piece.
					trayWrapped = true;
					Object human = ((Object[]) Emulator.get("players"))[get("currentPlayer")];
					Field cursor = human.getClass().getDeclaredField("cursor");
					cursor.setAccessible(true);
					cursor.setInt(human, 1);
					Emulator.key(-1);
					assertEquals("tray cursor after wrapping up", 20, cursor.getInt(human));
				}
				// Pieces placed in earlier turns stay on the board after the later ones.
				Thread.sleep(200);
				assertBoardShowsEveryPiece();
				Emulator.set("forceMove", Boolean.TRUE);
			} else if (state == 16 && (gameState == 5 || gameState == 7 || gameState == 8)) {
				Emulator.key(53);
			} else if (state == 16 && gameState == 9) {
				// Keep playing while the computers still can.
				Emulator.key(get("cursorPos") != 1 ? -2 : 53);
			}
			Thread.sleep(100);
		}
		assertEquals("results", 24, get("state"));
		assertTrue("the tally ran", tally != null);
		for (int p = 0; p < tally.length; p++) {
			Object player = tally[p];
			Method isReady = player.getClass().getDeclaredMethod("isReady");
			isReady.setAccessible(true);
			assertEquals("player " + p + " had no legal move left", Boolean.TRUE, isReady.invoke(player));
			int count = (Integer) field(player, "discardCount");
			int[] discards = (int[]) field(player, "discards");
			Object[] tiles = (Object[]) field(player, "tiles");
			int cells = 0;
			boolean[] seen = new boolean[21];
			for (int i = 0; i < count; i++) {
				assertTrue("player " + p + " placed piece " + discards[i] + " once", !seen[discards[i]]);
				seen[discards[i]] = true;
				cells += (Integer) field(tiles[discards[i]], "cellCount");
			}
			int bonus = count == 21 ? 15 + (discards[20] == 19 ? 5 : 0) : 0;
			assertTrue("player " + p + " placed pieces", count > 0);
			assertEquals("player " + p + " score", cells + bonus, ((Integer) field(player, "score")).intValue());
			assertEquals("player " + p + " tally", cells + bonus, stats[p][7]);
		}
	}
}
