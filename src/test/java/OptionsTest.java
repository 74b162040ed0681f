import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu in play (11) and the screens it opens (17, 18, 12/13, 15/14), hiding and showing
 * the MIDlet in play, the options list of the main menu (8, 10) with the reset of saved data
 * (dialog 111), and sound and vibration following the settings. One emulator, tests in name order:
 * a campaign game is played first (its pause menu has every entry), then left for the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

	@BeforeClass
	public static void reachMainMenu() throws Exception {
		Emulator.toMainMenu(); // "no": sound stays off
	}

	static int i(String field) throws Exception {
		return ((Integer) Emulator.get(field)).intValue();
	}

	static boolean b(String field) throws Exception {
		return ((Boolean) Emulator.get(field)).booleanValue();
	}

	static int entry() throws Exception {
		return ((int[]) Emulator.get("itemCodes"))[i("selectedIndex")] & 0xFFFFFFF;
	}

	/** Moves the list cursor down to the entry and picks it. */
	static void pick(int code) throws Exception {
		for (int n = 0; n < 12 && entry() != code; n++) {
			Emulator.key(DOWN);
		}
		assertEquals("list entry", code, entry());
		Emulator.key(FIRE);
	}

	/** Picks the entry and waits for the screen it leads to. */
	static void open(int code, int target) throws Exception {
		pick(code);
		assertTrue("entry " + code + " -> " + target + ", is " + i("state"), Emulator.waitFor("state", target, 5000));
		Thread.sleep(700);
	}

	static void back(int target) throws Exception {
		Emulator.key(BACK);
		assertTrue("back -> " + target + ", is " + i("state"), Emulator.waitFor("state", target, 5000));
		Thread.sleep(700);
	}

	/** Answers the open yes/no dialog with "yes". */
	static void yes() throws Exception {
		assertTrue("dialog", Emulator.waitFor("busy", Boolean.TRUE, 3000));
		Thread.sleep(300);
		for (int n = 0; n < 3 && i("anCode") != 1; n++) {
			Emulator.key(UP);
		}
		assertEquals(1, i("anCode"));
		Emulator.key(FIRE);
	}

	static Object sound(String field) throws Exception {
		Field f = Emulator.game.getClassLoader().loadClass("SoundPlayer").getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setSound(String field, Object value) throws Exception {
		Field f = Emulator.game.getClassLoader().loadClass("SoundPlayer").getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static byte[] record() throws Exception {
		return (byte[]) Emulator.call("readRecord", "GloftBlokus");
	}

	/** Picks "On" (28/36) or "Off" (29/37) on a toggle screen and waits for the list it returns to. */
	static void toggle(int code, int list) throws Exception {
		open(code, list == 12 ? 13 : 10);
		pick(list == 12 ? 28 : 36);
		assertTrue(Emulator.waitFor("state", list, 5000));
		Thread.sleep(700);
	}

	@Test
	public void a_pauseMenuEntriesLeadToTheirScreensAndBack() throws Exception {
		// Campaign: the first game asks for a name (32) and a colour (44), then map and stage.
		open(98, 32);
		Emulator.key(FIRE); // types "A"
		Thread.sleep(600);
		Emulator.key(LEFT_SOFT);
		assertTrue("colour grid", Emulator.waitFor("state", 44, 5000));
		Emulator.key(FIRE);
		assertTrue("map picker", Emulator.waitFor("state", 41, 5000));
		Emulator.key(FIRE);
		assertTrue("stage picker", Emulator.waitFor("state", 42, 5000));
		Emulator.key(FIRE);
		for (int n = 0; n < 15 && !Emulator.waitFor("state", 16, 1000); n++) {
			Emulator.key(FIRE); // past the stage goal shown while loading
		}
		for (int n = 0; n < 20 && i("gameState") != 1; n++) {
			if (i("gameState") == 12 && i("cursorPos") == 0) {
				Emulator.key(DOWN); // "play the tutorial first?" - no
			}
			if (!Emulator.waitFor("gameState", 1, 1000)) {
				Emulator.key(FIRE);
			}
		}
		assertEquals("playing", 16, i("state"));
		Emulator.key(LEFT_SOFT);
		assertTrue("pause menu", Emulator.waitFor("state", 11, 5000));
		Thread.sleep(700);
		assertEquals("campaign pause menu", "19 20 190 21 22 23 31 24 ", listOf());
		open(20, 17);
		back(11);
		open(190, 18);
		back(11);
		open(22, 12);
		open(25, 13);
		back(12);
		back(11);
		open(23, 15);
		open(234, 14);
		int pages = i("totalItems");
		assertTrue("help pages " + pages, pages >= 6);
		Emulator.key(RIGHT);
		assertEquals("next page", 1, i("cellHeight"));
		back(15);
		back(11);
		assertEquals("cursor kept on the entry", 23, entry());
		Emulator.key(UP);
		Emulator.key(UP);
		Emulator.key(UP);
		Emulator.key(UP);
		Emulator.key(UP);
		open(19, 16);
		// Restart (dialog 34) deals new players and plays on.
		Object players = Emulator.get("players");
		Emulator.key(LEFT_SOFT);
		assertTrue(Emulator.waitFor("state", 11, 5000));
		Thread.sleep(700);
		pick(21);
		yes();
		assertTrue("playing again", Emulator.waitFor("state", 16, 5000));
		assertNotSame("new players", players, Emulator.get("players"));
		Thread.sleep(700);
	}

	@Test
	public void b_hidingInPlayPausesAndShowingOpensThePauseMenu() throws Exception {
		assertEquals(16, i("state"));
		setSound("m_currentSound", Integer.valueOf(-2));
		Canvas canvas = Emulator.canvas();
		canvas.getClass().getMethod("hideNotify").invoke(canvas);
		assertTrue("loop suspended", b("isRunning"));
		assertEquals("pause menu queued", 11, i("pendingState"));
		Thread.sleep(300);
		assertEquals("nothing runs while hidden", 16, i("state"));
		canvas.getClass().getMethod("showNotify").invoke(canvas);
		assertFalse(b("isRunning"));
		assertTrue("pause menu after showing", Emulator.waitFor("state", 11, 3000));
		Thread.sleep(700);
		assertEquals("no music with sound off", -2, current());
		back(16);
	}

	@Test
	public void c_soundFollowsTheSettingInPlay() throws Exception {
		// SoundPlayer.m_currentSound is the id of the last sound started (the emulator has no
		// audio line here, so the player itself may fail to start).
		assertFalse("answered no", b("gameOver2"));
		setSound("m_currentSound", Integer.valueOf(-2));
		Emulator.key(LEFT_SOFT);
		assertTrue(Emulator.waitFor("state", 11, 5000));
		Thread.sleep(700);
		Emulator.key(DOWN); // the cursor sound (11)
		assertEquals("no sound while off", -2, current());
		open(22, 12);
		toggle(25, 12);
		assertTrue("sound on", b("gameOver2"));
		assertEquals("confirm sound after switching on", 12, current());
		Emulator.key(DOWN);
		assertEquals("cursor sound", 11, current());
		// Showing the MIDlet again restarts the music (sound 0) a few frames later.
		Canvas canvas = Emulator.canvas();
		canvas.getClass().getMethod("hideNotify").invoke(canvas);
		canvas.getClass().getMethod("showNotify").invoke(canvas);
		Thread.sleep(700);
		assertEquals("music again", 0, current());
		// Off: the sound is stopped and nothing new starts.
		open(25, 13);
		Emulator.key(DOWN);
		pick(29);
		assertTrue(Emulator.waitFor("state", 12, 5000));
		Thread.sleep(700);
		assertFalse(b("gameOver2"));
		assertNull("stopped", sound("m_player"));
		setSound("m_currentSound", Integer.valueOf(-2));
		Emulator.key(DOWN);
		assertEquals("silent", -2, current());
		// Leave the game for the main menu through dialog 33.
		back(11);
		pick(31);
		yes();
		for (int n = 0; n < 15 && !Emulator.waitFor("state", 7, 1000); n++) {
			Emulator.key(FIRE); // past the loading screen
		}
		assertEquals("main menu", 7, i("state"));
		Thread.sleep(800);
	}

	static int current() throws Exception {
		return ((Integer) sound("m_currentSound")).intValue();
	}

	@Test
	public void d_optionsTogglesChangeTheFlagsAndAreSaved() throws Exception {
		open(89, 8);
		assertEquals("31 109 110 93 96 90 108 ", listOf());
		// Coming back from about (21) and from name entry (32), the entry just used is highlighted
		// within the three rows shown.
		open(93, 21);
		back(8);
		assertShown(93);
		open(96, 32);
		back(8);
		assertShown(96);
		long before = ((Long) Emulator.get("lastFrameNanos")).longValue();
		toggle(110, 8); // colour marks on: vibration is off, so no vibration
		assertTrue(b("debugMode"));
		assertEquals(1, record()[5]);
		assertEquals("no vibration while off", before, ((Long) Emulator.get("lastFrameNanos")).longValue());
		toggle(109, 8); // vibration on vibrates at once
		assertTrue(b("hasSaveB"));
		assertEquals(1, record()[4]);
		assertNotEquals("vibrated", before, ((Long) Emulator.get("lastFrameNanos")).longValue());
		// The saved settings come back from the record.
		Emulator.set("hasSaveB", Boolean.FALSE);
		Emulator.set("debugMode", Boolean.FALSE);
		Emulator.call("loadSettings");
		assertTrue(b("hasSaveB"));
		assertTrue(b("debugMode"));
	}

	@Test
	public void e_resetClearsSavedDataOnlyAfterConfirmation() throws Exception {
		assertEquals(8, i("state"));
		assertEquals("A", Emulator.get("colorName"));
		// "No" keeps everything.
		pick(108);
		assertTrue(Emulator.waitFor("busy", Boolean.TRUE, 3000));
		assertEquals(111, i("currentCode"));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("busy", Boolean.FALSE, 3000));
		Thread.sleep(800);
		assertEquals(1, record()[5]);
		assertEquals("A", Emulator.get("colorName"));
		// "Yes" resets the record and the in-memory progress, and shows message 112. The dialog
		// opens on "no" and one step up reaches "yes".
		pick(108);
		assertTrue(Emulator.waitFor("busy", Boolean.TRUE, 3000));
		Thread.sleep(300);
		assertEquals("opens on no", 0, i("anCode"));
		Emulator.key(UP);
		assertEquals("one step to yes", 1, i("anCode"));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("helpText", Emulator.call("getString", 112), 3000));
		assertEquals(0, record()[5]);
		assertEquals("", Emulator.get("colorName"));
		assertFalse(b("debugMode"));
		assertTrue("vibration setting kept", b("hasSaveB"));
		Emulator.key(FIRE);
		assertTrue(Emulator.waitFor("busy", Boolean.FALSE, 3000));
		assertTrue(Emulator.waitFor("state", 8, 3000));
		assertEquals(0, i("selectedIndex"));
	}

	static void assertShown(int code) throws Exception {
		assertEquals("cursor back on", code, entry());
		Emulator.assertCursorShown();
	}

	static String listOf() throws Exception {
		int[] codes = (int[]) Emulator.get("itemCodes");
		StringBuilder list = new StringBuilder();
		for (int n = 0; n < i("itemCount"); n++) {
			list.append(codes[n] & 0xFFFFFFF).append(' ');
		}
		return list.toString();
	}
}
