import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game setup (states 30, 31, 32, 44), the hot-seat match and the tutorial, driven with the
 * phone's keys through one emulator. The tests run in name order: the first one starts from a fresh
 * record store, so the single-player entry first asks for the player's name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
	static final int DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu();
	}

	static int num(String field) throws Exception {
		return ((Number) Emulator.get(field)).intValue();
	}

	static int entry() throws Exception {
		int i = num("selectedIndex");
		return i < 0 ? -1 : ((int[]) Emulator.get("itemCodes"))[i] & 0xfffffff;
	}

	/** Moves the menu cursor down until the entry with this text id is under it. */
	static void select(int code) throws Exception {
		Thread.sleep(300);
		for (int i = 0; i < 12 && entry() != code; i++) {
			Emulator.key(DOWN);
		}
		assertEquals("cursor on entry", code, entry());
	}

	static void enter(int keyCode, int state) throws Exception {
		Emulator.key(keyCode);
		assertTrue("state " + state + " (now " + num("state") + ")", Emulator.waitFor("state", state, 6000));
		Thread.sleep(400);
	}

	/** From the loading screen (5) that a new game shows, "press 5" opens play (16). */
	static void intoPlay() throws Exception {
		assertTrue("loading", Emulator.waitFor("state", 5, 8000));
		for (int i = 0; i < 20 && num("state") != 16; i++) {
			Emulator.key(FIRE);
			Thread.sleep(300);
		}
		assertEquals(16, num("state"));
	}

	/** Leaves play through the pause menu's "main menu" entry (31) and its dialog 33. */
	static void toMainMenu() throws Exception {
		enter(SOFT_LEFT, 11);
		select(31);
		Emulator.key(FIRE);
		yes(33);
		for (int i = 0; i < 40 && num("state") != 7; i++) {
			Thread.sleep(300);
			if (num("state") == 5) {
				Emulator.key(FIRE);
			}
		}
		assertTrue("main menu (now " + num("state") + ")", Emulator.waitFor("state", 7, 15000));
		Thread.sleep(500);
	}

	@Test
	public void a_singlePlayerAsksTheNameThenTheColourAndItsRowsChangeTheirSettings() throws Exception {
		assertEquals("fresh store: the name is still to be asked", Boolean.TRUE, Emulator.get("hintShown"));
		select(97);
		enter(FIRE, 32);
		assertEquals("", Emulator.get("editText"));
		Emulator.key(FIRE); // cell 0: A
		Thread.sleep(600);
		Emulator.key(RIGHT); // cell 1: B
		Emulator.key(FIRE);
		Thread.sleep(600);
		assertEquals("AB", Emulator.get("editText"));
		enter(SOFT_LEFT, 44);
		assertEquals("typed name stored", "AB", Emulator.get("colorName"));
		assertEquals(Boolean.FALSE, Emulator.get("hintShown"));
		// Colour grid: only the first four of the 16 slots are unlocked on a fresh store.
		for (int i = 0; i < 4; i++) {
			Emulator.key(RIGHT);
		}
		assertEquals("slot 4 is locked", 3, num("cursor"));
		Emulator.key(DOWN);
		assertEquals("slot 11 is locked", 3, num("cursor"));
		Emulator.key(LEFT);
		Emulator.key(LEFT);
		enter(FIRE, 30);
		assertEquals("picked colour saved", 1, num("baseSeat"));

		// Start 100, mode 54, colour 101, difficulty 47, timer 102.
		assertEquals(0, num("gameMode"));
		select(54);
		Emulator.key(RIGHT);
		assertEquals("Duo", 1, num("gameMode"));
		assertEquals("Duo seats are 4 and 5", 4, num("activeColor"));
		select(101);
		Emulator.key(RIGHT);
		assertEquals(5, num("activeColor"));
		Emulator.key(RIGHT);
		assertEquals("Duo colour wraps within 4..5", 4, num("activeColor"));
		select(47);
		Emulator.key(RIGHT);
		assertEquals(2, num("difficulty"));
		Emulator.key(RIGHT);
		assertEquals(0, num("difficulty"));
		select(102);
		assertEquals(70, num("timeLimit"));
		Emulator.key(RIGHT);
		assertEquals("70 (no limit) wraps to 10", 10, num("timeLimit"));
		Emulator.key(LEFT);
		assertEquals(70, num("timeLimit"));
		Emulator.key(LEFT);
		assertEquals(60, num("timeLimit"));
		select(100);
		Emulator.key(FIRE);
		intoPlay();
		assertEquals(1, num("gameMode"));
		assertEquals(2, ((Object[]) Emulator.get("players")).length);
		assertEquals(60, num("timeLimit"));
		// The first game offers the tutorial (gameState 12): entry 1 skips it and play begins.
		assertTrue("tutorial offered", Emulator.waitFor("gameState", 12, 5000));
		for (int i = 0; i < 3 && num("cursorPos") != 1; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("boardReady", Boolean.TRUE, 3000));
		assertEquals(Boolean.FALSE, Emulator.get("confirmedAction"));
	}

	@Test
	public void b1_hotSeatSeatsNamesAndTurnsPassBetweenHumanSeats() throws Exception {
		toMainMenu();
		select(99);
		enter(FIRE, 30);
		assertEquals(Boolean.TRUE, Emulator.get("autoPlay"));
		// Pairs (mode 2) and Duo (mode 1) pin the player count at 2; back to Classic restores 4.
		select(54);
		Emulator.key(RIGHT);
		Emulator.key(RIGHT);
		assertEquals(2, num("gameMode"));
		assertEquals(2, num("difficulty2"));
		select(72);
		Emulator.key(RIGHT);
		assertEquals("pinned", 2, num("difficulty2"));
		select(54);
		Emulator.key(LEFT);
		assertEquals(1, num("gameMode"));
		assertEquals(2, num("difficulty2"));
		Emulator.key(LEFT);
		assertEquals(0, num("gameMode"));
		select(72);
		assertEquals(4, num("difficulty2"));
		Emulator.key(LEFT);
		assertEquals("three players", 3, num("difficulty2"));
		select(4);
		enter(FIRE, 31);
		int[] cpu = (int[]) Emulator.get("counters");
		assertEquals("with three players seat 3 is the computer's", "[0, 0, 0, 1]", java.util.Arrays.toString(cpu));

		// Seat rows 61, 64, 63, 62 (seats 0..3): a toggle makes a seat a computer player, but never
		// leaves fewer than two people.
		select(64);
		Emulator.key(RIGHT);
		assertEquals(1, ((int[]) Emulator.get("counters"))[1]);
		assertEquals(2, num("difficulty2"));
		select(63);
		Emulator.key(RIGHT);
		assertEquals("refused: two people at least", 0, ((int[]) Emulator.get("counters"))[2]);
		select(64);
		Emulator.key(RIGHT);
		assertEquals(0, ((int[]) Emulator.get("counters"))[1]);
		assertEquals(3, num("difficulty2"));

		// Seat 0's name: delete the default name, type U (cell 20), confirm, pick colour 1.
		select(61);
		enter(SOFT_LEFT, 32);
		String old = (String) Emulator.get("editText");
		assertEquals(((String[]) Emulator.get("colorNames"))[0], old);
		Emulator.key(LEFT); // cell 48: delete
		for (int i = 0; i < old.length(); i++) {
			Emulator.key(FIRE);
			Thread.sleep(600);
		}
		assertEquals("", Emulator.get("editText"));
		Emulator.key(RIGHT);
		Emulator.key(DOWN);
		Emulator.key(DOWN);
		assertEquals(20, num("charIndex"));
		Emulator.key(FIRE);
		Thread.sleep(600);
		enter(SOFT_LEFT, 44);
		assertEquals("U", ((String[]) Emulator.get("colorNames"))[0]);
		Emulator.key(RIGHT);
		enter(FIRE, 31);
		assertEquals(1, ((int[]) Emulator.get("cardImageIndex"))[0]);
		assertEquals(1, ((int[]) Emulator.get("filled"))[0]);

		Emulator.key(FIRE);
		intoPlay();
		assertEquals("the highest human seat", 2, num("activeColor"));
		// Each human seat's turn opens with the hand-over notice (gameState 8); the computer's
		// seat 3 plays by itself, and the turn comes back to seat 0.
		int[] seen = new int[8];
		int n = 0;
		long end = System.currentTimeMillis() + 90000;
		while (n < seen.length && System.currentTimeMillis() < end) {
			if (num("gameState") == 8 && (n == 0 || seen[n - 1] != num("currentPlayer"))) {
				seen[n++] = num("currentPlayer");
			}
			Emulator.key(FIRE);
			Thread.sleep(200);
		}
		assertEquals("[0, 1, 2, 0, 1, 2, 0, 1]", java.util.Arrays.toString(seen));
		assertEquals("U", ((String[]) Emulator.get("colorNames"))[0]);
	}

	/** Answers the open yes/no dialog with yes (anCode 1). */
	static void yes(int code) throws Exception {
		assertTrue("dialog " + code, Emulator.waitFor("currentCode", code, 4000));
		assertTrue(Emulator.waitFor("busy", Boolean.TRUE, 3000));
		Thread.sleep(400);
		for (int i = 0; i < 3 && num("anCode") != 1; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
	}

	@Test
	public void b2_inGameTutorialFromHotSeatAndItsQuitRestoreTheMatchSettings() throws Exception {
		// Still in the hot-seat match of the test above (three people, Classic, no limit).
		enter(SOFT_LEFT, 11);
		select(23);
		enter(FIRE, 15);
		select(233);
		Emulator.key(FIRE);
		yes(232);
		assertTrue("tutorial game", Emulator.waitFor("state", 16, 6000));
		assertEquals(Boolean.TRUE, Emulator.get("confirmedAction"));
		assertEquals("hot-seat is suspended", Boolean.FALSE, Emulator.get("autoPlay"));
		assertEquals(Boolean.TRUE, Emulator.get("resumeAutoPlay"));
		assertEquals(0, num("difficulty"));
		assertEquals(4, ((Object[]) Emulator.get("players")).length);
		Thread.sleep(1500);
		Emulator.key(-7); // back: "Quit the tutorial?"
		yes(221);
		assertTrue("hot-seat resumes", Emulator.waitFor("autoPlay", Boolean.TRUE, 4000));
		assertEquals(Boolean.FALSE, Emulator.get("confirmedAction"));
		assertEquals(1, num("difficulty"));
		assertEquals(70, num("timeLimit"));
		assertEquals(16, num("state"));
	}

	@Test
	public void c_tutorialFromTheHelpMenuStartsAndWalksItsSteps() throws Exception {
		toMainMenu();
		select(91);
		enter(FIRE, 19);
		select(103);
		Emulator.key(FIRE);
		intoPlay();
		assertEquals(Boolean.TRUE, Emulator.get("tutorialMode"));
		assertEquals(Boolean.TRUE, Emulator.get("confirmedAction"));
		assertEquals(Boolean.FALSE, Emulator.get("autoPlay"));
		assertTrue("step 1 on the player's turn", Emulator.waitFor("actionStep", 1, 20000));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("actionStep", 2, 3000));
		Emulator.key(48); // any key; 0 leaves the tray cursor on the first piece
		assertTrue(Emulator.waitFor("actionStep", 3, 3000));
		Emulator.key(FIRE);
		assertTrue("the piece is taken", Emulator.waitFor("actionStep", 5, 3000));
		assertEquals(2, num("gameState"));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("actionStep", 6, 3000));
		// Step 8 passes once the piece covers seat 0's corner, bottom left (0, 19); 5 places it.
		for (int i = 0; i < 24 && num("actionStep") != 9; i++) {
			Emulator.key(i < 12 ? LEFT : DOWN);
		}
		assertEquals("the piece covers the corner", 9, num("actionStep"));
		Emulator.key(FIRE);
		assertTrue("placed", Emulator.waitFor("actionStep", 10, 3000));
	}
}
