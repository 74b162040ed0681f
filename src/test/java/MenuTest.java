import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu (state 7) and the screens it opens: help (19, 20), about (21), "more games"
 * (45, 46) and the exit dialog. One emulator; the exit test runs last because it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

	@BeforeClass
	public static void reachMainMenu() throws Exception {
		Emulator.toMainMenu();
	}

	/** A test that failed midway leaves another screen: the next one starts from the menu again. */
	@Before
	public void backOnTheMenu() throws Exception {
		if (state() != 7 || Boolean.TRUE.equals(Emulator.get("busy"))) {
			Emulator.set("busy", Boolean.FALSE);
			Emulator.call("setPendingState", 7);
			assertTrue(Emulator.waitFor("state", 7, 3000));
			Thread.sleep(800);
		}
	}

	private static int state() throws Exception {
		return ((Integer) Emulator.get("state")).intValue();
	}

	private static int selected() throws Exception {
		return ((Integer) Emulator.get("selectedIndex")).intValue();
	}

	private static int entry() throws Exception {
		return ((int[]) Emulator.get("itemCodes"))[selected()] & 0xFFFFFFF;
	}

	/** Moves the main-menu cursor down to the entry, checking it stays on screen, and picks it. */
	private static void pick(int code) throws Exception {
		for (int i = 0; i < 12 && entry() != code; i++) {
			Emulator.key(DOWN);
		}
		assertEquals("menu entry", code, entry());
		Emulator.assertCursorShown();
		Emulator.key(FIRE);
	}

	/** Picks the main-menu entry and waits for the screen it leads to. */
	private static void open(int code, int target) throws Exception {
		assertEquals(7, state());
		pick(code);
		assertTrue("entry " + code + " -> " + target + ", is " + state(), Emulator.waitFor("state", target, 5000));
		Thread.sleep(600);
	}

	private static void back(int target) throws Exception {
		Emulator.key(BACK);
		assertTrue("back -> " + target + ", is " + state(), Emulator.waitFor("state", target, 5000));
		Thread.sleep(600);
	}

	@Test
	public void a_everyEntryLeadsWhereItsCodeSays() throws Exception {
		int[] codes = (int[]) Emulator.get("itemCodes");
		int count = ((Integer) Emulator.get("itemCount")).intValue();
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < count; i++) {
			list.append(codes[i] & 0xFFFFFFF).append(' ');
		}
		// The stand-in's getLevel 0 keeps entry 85 with the "new" bit 30; isSupported keeps 233.
		assertEquals("98 97 99 85 233 90 89 91 93 95 ", list.toString());
		assertEquals(0x40000000, codes[3] & 0x40000000);

		// First play: hintShown (set in a fresh record) sends new game and campaign to name entry.
		Emulator.set("hintShown", Boolean.TRUE);
		open(97, 32);
		back(7);
		open(98, 32);
		back(7);
		Emulator.set("hintShown", Boolean.FALSE);
		open(98, 41);
		back(7);
		open(97, 30);
		assertEquals(Boolean.TRUE, Emulator.get("paused"));
		back(7);
		open(99, 30);
		assertEquals("multiplayer is hot-seat", Boolean.TRUE, Emulator.get("autoPlay"));
		back(7);
		open(90, 33);
		back(8);
		back(7);
		open(89, 8);
		back(7);
		// Returning keeps the cursor on the entry left from, and on screen (checked in pick).
		assertEquals(89, entry());
	}

	@Test
	public void b_helpPagesShowTheMenuTexts() throws Exception {
		open(91, 19);
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("state", 20, 5000));
		Thread.sleep(600);
		// State 20 runs with text table 0, where the help texts are; a missing id reads "-".
		int[] titles = (int[]) Emulator.get("pageTitleIds");
		int[] texts = (int[]) Emulator.get("pageTextIds");
		for (int i = 0; i < texts.length; i++) {
			assertNotEquals("title " + titles[i], "-", Emulator.call("getString", titles[i]));
			assertNotEquals("text " + texts[i], "-", Emulator.call("getString", texts[i]));
		}
		assertEquals(Emulator.call("getString", texts[0]), Emulator.get("currentText"));
		int pages = ((Integer) Emulator.get("totalItems")).intValue();
		assertTrue("pages " + pages, pages > texts.length);
		for (int i = 0; i < pages + 1; i++) {
			Emulator.key(RIGHT);
		}
		assertEquals("stops on the last page", pages - 1, ((Integer) Emulator.get("cellHeight")).intValue());
		assertEquals(Emulator.call("getString", texts[texts.length - 1]), Emulator.get("currentText"));
		back(19);
		back(7);
	}

	@Test
	public void c_aboutShowsTheJadVersion() throws Exception {
		String version = null;
		BufferedReader jad = new BufferedReader(new FileReader("GloftBLOK.jad"));
		for (String line; (line = jad.readLine()) != null;) {
			if (line.startsWith("MIDlet-Version:")) {
				version = line.substring(15).trim();
			}
		}
		jad.close();
		open(93, 21);
		String text = (String) Emulator.get("currentText");
		assertTrue(text, text.contains("Version " + version + "\n"));
		assertFalse(text.contains("%s0"));
		back(8);
		back(7);
	}

	@Test
	public void d_moreGamesOpenAndBackReturnsToTheMenu() throws Exception {
		open(85, 45);
		back(7);
		// getLevel 1 and 2 put 87 and 86 in 85's place; they open the same screen.
		for (int code = 86; code <= 87; code++) {
			((int[]) Emulator.get("itemCodes"))[3] = 0x40000000 | code;
			open(code, 45);
			back(7);
		}
		open(233, 46);
		back(7);
	}

	@Test
	public void e_exitAsksAndEndsTheMidlet() throws Exception {
		open(95, 7);
		assertTrue("dialog", Emulator.waitFor("busy", Boolean.TRUE, 3000));
		assertEquals(41, ((Integer) Emulator.get("currentCode")).intValue());
		// Back answers nothing: the menu stays.
		Emulator.key(BACK);
		assertTrue(Emulator.waitFor("busy", Boolean.FALSE, 3000));
		Thread.sleep(800);
		assertEquals(7, state());
		assertEquals(0, ((Integer) Emulator.get("lastKeyCode")).intValue());
		pick(95);
		assertTrue(Emulator.waitFor("busy", Boolean.TRUE, 3000));
		// Up and down flip the choice; "yes" is anCode 1.
		for (int i = 0; i < 2 && ((Integer) Emulator.get("anCode")).intValue() != 1; i++) {
			Emulator.key(UP);
		}
		assertEquals(1, ((Integer) Emulator.get("anCode")).intValue());
		Emulator.key(FIRE);
		assertTrue("stopGame", Emulator.waitFor("lastKeyCode", -1, 5000));
	}
}
