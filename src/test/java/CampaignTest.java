import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Campaign, achievements, the saved record and the key codes, played through one emulator whose
 * record store starts empty. The tests run in name order: each one goes on from where the last
 * left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
	static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4, DOWN = -2;
	/** 1, 3, 7, 9: the code Game.checkCheatCode matches; the key after it picks the effect. */
	static final int[] CODE = { 49, 51, 55, 57 };

	@BeforeClass
	public static void startToTheMainMenu() throws Exception {
		Emulator.toMainMenu();
	}

	static int i(String field) throws Exception {
		return ((Number) Emulator.get(field)).intValue();
	}

	static boolean b(Object o) {
		return ((Boolean) o).booleanValue();
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			Emulator.key(c);
		}
	}

	/** Presses fire every second until the program reaches the state. */
	static boolean fireUntil(int state, int tries) throws Exception {
		for (int n = 0; n < tries; n++) {
			if (Emulator.waitFor("state", state, 1000)) {
				return true;
			}
			Emulator.key(FIRE);
		}
		return Emulator.waitFor("state", state, 1000);
	}

	/** Waits for the state, answering the loading screen's "press 5" when it shows. */
	static boolean throughLoading(int state) throws Exception {
		for (int n = 0; n < 100; n++) {
			if (i("state") == state) {
				return true;
			}
			if (i("state") == 5 && b(Emulator.get("canUpdate")) && b(Emulator.get("canDraw"))) {
				Emulator.key(FIRE);
			}
			Thread.sleep(200);
		}
		return false;
	}

	/** From the stage picker: starts the chosen stage and waits for the player's turn. */
	static void startStage() throws Exception {
		Emulator.key(FIRE);
		toPlayersTurn();
	}

	/** Waits through the stage's loading screen for the player's turn, declining the tutorial. */
	static void toPlayersTurn() throws Exception {
		boolean started = throughLoading(16); // past the stage goal shown while loading
		assertTrue("stage starts, state " + i("state") + " nextScreen " + i("nextScreen") + " gs " + i("gameState"), started);
		for (int n = 0; n < 20 && !(i("gameState") == 1 && i("currentPlayer") == 0); n++) {
			if (i("gameState") == 12 && i("cursorPos") == 0) {
				Emulator.key(DOWN); // "play the tutorial first?" - no
			}
			if (!Emulator.waitFor("gameState", 1, 1000)) {
				Emulator.key(FIRE);
			}
		}
		assertEquals("the player's turn", 1, i("gameState"));
	}

	/** From the stage picker: starts the chosen stage and wins it with the code 1 3 7 9 *. */
	static void playAndWinStage() throws Exception {
		startStage();
		winStage();
	}

	/** On the player's turn: wins the stage with the code 1 3 7 9 *. */
	static void winStage() throws Exception {
		keys(CODE);
		Emulator.key(42);
		assertTrue("forced win", b(Emulator.get("aiAssist")));
		assertTrue("stage won screen", fireUntil(38, 40));
	}

	@Test
	public void a_mainMenuKeySequencesShowTheirMessages() throws Exception {
		keys(42, 49, 51, 55, 57, 35);
		assertEquals(Emulator.call("getString", 115), Emulator.get("helpText"));
		keys(FIRE);
		Thread.sleep(1500);
		keys(35, 57, 55, 51, 49, 42);
		assertEquals(Emulator.call("getString", 116), Emulator.get("helpText"));
		keys(FIRE);
		Thread.sleep(1500);
		assertEquals(7, i("state"));
	}

	@Test
	public void b1_winningAStageUnlocksTheNextAndItIsSaved() throws Exception {
		// A new store holds the defaults: map 1 and its first stage open, the second not.
		assertEquals(1, i("clearedMask"));
		assertEquals(1, i("clearedStageMask"));
		Emulator.set("selectedIndex", Integer.valueOf(0)); // "Campaign", the first entry
		Emulator.key(FIRE);
		assertTrue("name entry on the first game", Emulator.waitFor("state", 32, 5000));
		for (int n = 0; n < 2; n++) {
			Emulator.key(FIRE); // types the letter under the cursor, A, once its blink is over
			Thread.sleep(600);
		}
		Emulator.key(LEFT_SOFT);
		assertTrue("colour grid", Emulator.waitFor("state", 44, 5000));
		assertEquals("AA", Emulator.get("colorName"));
		Emulator.key(FIRE);
		assertTrue("map picker", Emulator.waitFor("state", 41, 5000));
		Emulator.key(RIGHT);
		assertEquals("map 2 is locked", 0, i("selection"));
		Emulator.key(FIRE);
		assertTrue("stage picker", Emulator.waitFor("state", 42, 5000));
		Emulator.key(RIGHT);
		assertEquals("stage 2 is locked", 0, i("selection"));

		playAndWinStage();
		assertFalse("stage 2 open", b(Emulator.call("isNotSeen", 0, 1)));
		assertTrue("stage 2 marked new", b(Emulator.call("isExpected", 0, 1)));
		byte[] record = (byte[]) Emulator.call("readRecord", "GloftBlokus");
		assertEquals(94, record.length);
		assertEquals("stage bits in the record", 3, record[57]);

		Emulator.key(FIRE);
		assertTrue("back to the stage picker", throughLoading(42));
		assertEquals("on the next stage", 1, i("bestScore3"));
		assertEquals(1, i("selection"));

		// What is unlocked comes back from the record, as after a restart.
		Emulator.set("clearedStageMask", Integer.valueOf(1));
		Emulator.call("loadSettings");
		assertEquals(3, i("clearedStageMask"));
		assertEquals("AA", Emulator.get("colorName"));
	}

	@Test
	public void b2_tutorialTakenBeforeAStageAndQuitKeepsTheStageTimeLimit() throws Exception {
		assertEquals(70, i("timeLimit"));
		Emulator.set("boardReady", Boolean.FALSE); // the tutorial is offered again
		Emulator.key(FIRE);
		assertTrue(throughLoading(16));
		assertTrue("tutorial offered", Emulator.waitFor("gameState", 12, 5000));
		Thread.sleep(500);
		for (int n = 0; n < 3 && i("cursorPos") != 0; n++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE); // "play the tutorial first?" - yes
		assertTrue("tutorial", Emulator.waitFor("confirmedAction", Boolean.TRUE, 3000));
		Thread.sleep(1500);
		Emulator.key(RIGHT_SOFT); // back: "Quit the tutorial?"
		assertTrue(Emulator.waitFor("currentCode", 221, 4000));
		assertTrue(Emulator.waitFor("busy", Boolean.TRUE, 3000));
		Thread.sleep(400);
		for (int n = 0; n < 3 && i("anCode") != 1; n++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("boardReady", Boolean.TRUE, 4000));
		assertEquals("the stage's time limit is back", 70, i("timeLimit"));
		// The stage starts again; it is won to go back to the stage picker.
		toPlayersTurn();
		winStage();
		Emulator.key(FIRE);
		assertTrue("back to the stage picker", throughLoading(42));
	}

	@Test
	public void c_stagePickerCodeOpensTheMapAndTheNextMap() throws Exception {
		assertEquals(42, i("state"));
		keys(CODE);
		Emulator.key(42);
		for (int s = 0; s < 5; s++) {
			assertFalse("stage " + s, b(Emulator.call("isNotSeen", 0, s)));
		}
		assertEquals("map 2 open", 3, i("clearedMask"));
		assertEquals("map 2 marked new", 2, i("actionPoints") & 2);
		Emulator.key(RIGHT_SOFT);
		assertTrue("map picker", Emulator.waitFor("state", 41, 5000));
		Emulator.key(RIGHT);
		assertEquals("map 2 can be chosen", 1, i("selection"));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("state", 42, 5000));
		assertEquals("the new-map mark is cleared once chosen", 0, i("actionPoints") & 2);
	}

	/**
	 * From map 2's stage picker: plays its last stage, ends it with the code 1 3 7 9 and the key
	 * (after setting the player's score, unless it is -1) and checks that the cleared stage leads
	 * to the map picker on map 3.
	 */
	static void clearLastStageOfMap2(int key, int score) throws Exception {
		for (int n = 0; n < 5 && i("bestScore3") != 4; n++) {
			Emulator.key(RIGHT);
		}
		assertEquals(4, i("bestScore3"));
		startStage();
		if (score != -1) {
			Object player = ((Object[]) Emulator.get("players"))[0];
			Field field = player.getClass().getDeclaredField("score");
			field.setAccessible(true);
			field.setInt(player, score);
		}
		keys(CODE);
		Emulator.key(key);
		assertTrue("stage cleared screen", fireUntil(38, 40));
		Emulator.key(FIRE);
		assertTrue("map picker, state " + i("state") + " stage " + i("bestScore3"), throughLoading(41));
		assertEquals("on map 3", 2, i("bestTime"));
	}

	@Test
	public void d_lastStageClearedByItsGoalOrATieLeadsToTheNextMap() throws Exception {
		assertEquals(1, i("bestTime"));
		for (int s = 1; s < 5; s++) {
			Emulator.call("markSeen", 1, s);
		}
		assertEquals("map 3 locked", 0, i("clearedMask") & 4);
		// Lost, with the goal of the stage (a score over 80) met: 82 against 81, 82 and 83 (1 3 7 9 #).
		clearLastStageOfMap2(35, 82);
		assertFalse("lost", b(Emulator.get("aiAssist")));
		assertEquals("map 3 open", 4, i("clearedMask") & 4);
		// A tie at 109 (1 3 7 9 9) on the same stage, cleared before, also leads on.
		Emulator.key(LEFT);
		assertEquals(1, i("selection"));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("state", 42, 5000));
		clearLastStageOfMap2(57, -1);
		assertTrue("tie", b(Emulator.get("hasCompleted")));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("state", 42, 5000));
	}

	@Test
	public void e_lastStageOfTheLastMapLeadsToTheFinale() throws Exception {
		// Maps 4..6 through the stage picker's code, then the last stage of map 6 played and won.
		for (int map = 2; map < 5; map++) {
			keys(CODE);
			Emulator.key(42);
			Emulator.key(RIGHT_SOFT);
			assertTrue(Emulator.waitFor("state", 41, 5000));
			for (int n = 0; n < 6 && i("selection") != map + 1; n++) {
				Emulator.key(RIGHT); // back from a stage picker the cursor is on the page's first map
			}
			assertEquals(map + 1, i("selection"));
			Emulator.key(FIRE);
			assertTrue(Emulator.waitFor("state", 42, 5000));
		}
		assertEquals(5, i("bestTime"));
		keys(CODE);
		Emulator.key(42);
		for (int s = 0; s < 4; s++) {
			Emulator.key(RIGHT);
		}
		assertEquals(4, i("bestScore3"));
		playAndWinStage();
		Emulator.key(FIRE);
		assertTrue("finale", throughLoading(43));
		Emulator.key(FIRE);
		assertTrue("credits after the finale", throughLoading(21));
	}

	@Test
	public void f_achievementsWonInPlayShowAndAreSaved() throws Exception {
		byte[] flags = (byte[]) Emulator.get("achievedFlags");
		assertEquals("take on a challenge", 1, flags[31]);
		assertEquals("win a challenge", 1, flags[32]);
		assertEquals("pentomino at 60 not done", 0, flags[0]);
		// The credits roll on into the "more games" offer (dialog 234, screen 45), then the menu.
		assertTrue("offer after the credits", Emulator.waitFor("currentCode", 234, 60000));
		Thread.sleep(500);
		assertTrue(fireUntil(45, 5));
		Emulator.key(RIGHT_SOFT);
		assertTrue("main menu: " + i("state"), Emulator.waitFor("state", 7, 10000));
		Thread.sleep(500);
		int[] items = (int[]) Emulator.get("itemCodes");
		for (int n = 0; n < items.length; n++) {
			if ((items[n] & 0xfffffff) == 90) {
				Emulator.set("selectedIndex", Integer.valueOf(n));
			}
		}
		Emulator.key(FIRE);
		assertTrue("achievements", Emulator.waitFor("state", 33, 5000));
		for (int n = 0; n < 31; n++) {
			Emulator.key(RIGHT);
		}
		assertEquals(31, i("animFrame"));
		assertFalse("shown unlocked", b(Emulator.call("isNotAchieved", i("animFrame"))));
		// Kept in the record: cleared in memory, read back.
		flags[31] = 0;
		flags[32] = 0;
		Emulator.call("loadSettings");
		assertEquals(1, flags[31]);
		assertEquals(1, flags[32]);
	}

	@Test
	public void g_settingsRecordRoundTrips() throws Exception {
		Emulator.set("colorName", "ZOE");
		Emulator.set("hasSaveB", Boolean.TRUE);
		Emulator.set("fireRate", Integer.valueOf(3));
		Emulator.set("ammoMax", Integer.valueOf(300));
		Emulator.set("accumulatedScore", Integer.valueOf(123456));
		Emulator.set("baseSeat", Integer.valueOf(9));
		int[] best = (int[]) Emulator.get("bestScores");
		best[7] = 200;
		best[29] = 89;
		Emulator.call("saveSettings");
		Emulator.set("colorName", "");
		Emulator.set("hasSaveB", Boolean.FALSE);
		Emulator.set("fireRate", Integer.valueOf(0));
		Emulator.set("ammoMax", Integer.valueOf(0));
		Emulator.set("accumulatedScore", Integer.valueOf(0));
		Emulator.set("baseSeat", Integer.valueOf(0));
		best[7] = 0;
		best[29] = 0;
		Emulator.call("loadSettings");
		assertEquals("ZOE", Emulator.get("colorName"));
		assertEquals(Boolean.TRUE, Emulator.get("hasSaveB"));
		assertEquals(3, i("fireRate"));
		assertEquals(300, i("ammoMax"));
		assertEquals(123456, i("accumulatedScore"));
		assertEquals(9, i("baseSeat"));
		assertEquals(200, best[7]);
		assertEquals(89, best[29]);
		// The reset writes the defaults; loading picks them up.
		Emulator.call("resetSettings");
		Emulator.call("loadSettings");
		assertEquals("", Emulator.get("colorName"));
		assertEquals(1, i("clearedMask"));
		assertEquals(1, i("clearedStageMask"));
		assertEquals(0, ((byte[]) Emulator.get("achievedFlags"))[31]);
		assertEquals(0, best[7]);
	}
}
