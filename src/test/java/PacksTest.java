/*
 * Tests the game's resource packs and loading against one shared emulator, whose standard error is
 * copied into a static log. One test reads every pack through the game's own loaders and checks
 * entry counts, sprites, fonts, sounds, images and string tables. Another draws a glyph frame and
 * wrapped text into an off-screen image and counts lit pixels. The third plays from the splash
 * screen into a match, then checks the sprites it needs and searches the log for exceptions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reads the shipped packs through Game's own readers, in the emulator, and plays through every load step. */
public class PacksTest {
	/**
	 * Collects every byte written to System.err after start() so the match test can search it for
	 * "Exception".
	 */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Throwable {
		PrintStream err = System.err;
		// Tees standard error: each byte goes to the log and still reaches the original stream, so
		// output stays visible.
		System.setErr(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				log.write(b);
				err.write(b);
			}
		}, true));
		Emulator.start();
		// Waits up to 30 s for state 4; every test assumes the emulator has reached it.
		assertTrue("sound question", Emulator.waitFor("state", 4, 30000));
	}

	static Object field(Object o, String name) throws Throwable {
		// getDeclaredField looks only at the object's own class, so a field inherited from a
		// superclass is not found here.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int count(String pack) throws Throwable {
		// Selects the pack through the game's loadResource and takes its lastIndex as the entry
		// count.
		Emulator.call("loadResource", pack);
		return ((Short) Emulator.get("lastIndex")).intValue();
	}

	/** A sprite read to its animation table, the section after its frames (loadPng drops errors silently). */
	static void assertWhole(String what, Object sprite) throws Throwable {
		assertNotNull(what, sprite);
		// A null frameStart means loading stopped before the animation table.
		assertNotNull(what, field(sprite, "frameStart"));
	}

	@Test
	public void readsEveryPackAndEntryTheGameReads() throws Throwable {
		// The frame loop stands still meanwhile: its painters read the string table these reads replace.
		Emulator.set("isRunning", true);
		Thread.sleep(300);
		Object strings = ((String[]) Emulator.get("labelStrings")).clone(); // loadStringTable blanks the old array
		try {
			readPacks();
		} finally {
			Emulator.set("labelStrings", strings);
			Emulator.set("isRunning", false);
		}
	}

	static void readPacks() throws Throwable {
		assertEquals(2, count("/7"));
		for (int i = 0; i < 2; i++) {
			assertWhole("/7#" + i, Emulator.call("loadSpriteSimple", i, 1, false, false, false));
		}
		assertEquals(4, count("/8"));
		for (int i = 0; i < 4; i++) {
			assertWhole("/8#" + i, Emulator.call("loadSpriteSimple", i, 1, false, false, false));
		}
		assertEquals(31, count("/9"));
		for (int i = 0; i < 31; i++) {
			assertWhole("/9#" + i, Emulator.call("loadSpriteSimple", i, 1, false, false, false));
		}
		assertEquals(6, count("/3"));
		short[] charMap = (short[]) Emulator.call("readObject", 0);
		// The char map must hold 2 + 2 * 256 = 514 shorts.
		assertEquals(2 + 2 * 256, charMap.length);
		// Entry 0 of /3 is the char map, so fonts start at entry 1.
		for (int i = 1; i < 6; i++) {
			Object font = Emulator.call("loadSpriteSimple", i, 1, false, false, false);
			assertNotNull("font " + i, field(font, "pixelData"));
		}
		assertEquals(30, count("/6"));
		for (int i = 0; i < 30; i++) {
			// Every entry of /6 must begin with the four ASCII bytes "RIFF".
			assertEquals("RIFF", new String((byte[]) Emulator.call("readByteArray", i), 0, 4, "US-ASCII"));
		}
		assertEquals(2, count("/4"));
		byte[] png = (byte[]) Emulator.call("readByteArray", 0);
		assertEquals(320, Image.createImage(png, 0, png.length).getWidth());
		png = (byte[]) Emulator.call("readByteArray", 1);
		assertNotNull(Image.createImage(png, 0, png.length));
		assertEquals(2, count("/1"));
		Emulator.call("releaseResources");
		// After releaseResources the chunk array must be empty.
		assertEquals("/0 holds no blocks", 0, ((byte[][]) Emulator.get("chunks")).length);
		// Expected string counts for tables 0, 1 and 2 of /EN.
		int[] sizes = { 240, 240, 40 };
		for (int t = 0; t < 3; t++) {
			Emulator.call("loadStringTable", "/EN", t);
			String[] all = (String[]) Emulator.get("labelStrings");
			assertEquals(sizes[t], all.length);
			for (int i = 0; i < all.length; i++) {
				assertFalse("table " + t + " id " + i, all[i] == null || all[i].isEmpty());
			}
			String[][] menus = { { "mainMenuItems", "helpMenuItems", "yesNoItems", "optionsItems",
					"extendedOptionsItems", "hardOptions", "easyOptions", "armorTypes", "altOrder" },
					{ "commandKeys", "navKeys", "fireKeys", "gameHelpItems", "choiceCodesA", "choiceCodesB" }, {} };
			for (String menu : menus[t]) {
				for (int id : (int[]) Emulator.get(menu)) {
					// Only the low 16 bits of each menu code are the string id; "-" from getString
					// counts as a missing string.
					assertFalse(menu + " " + (id & 0xFFFF), "-".equals(Emulator.call("getString", id & 0xFFFF)));
				}
			}
			if (t == 0) {
				// String 124 of table 0 must keep its "%s0" placeholder.
				assertTrue(((String) Emulator.call("getString", 124)).contains("%s0"));
			}
		}
	}

	@Test
	public void drawsAFrameAndAWrappedTextFromPackedData() {
		AnimationData font = AnimationDataTest.font();
		Image image = Image.createImage(40, 24); // lines at rows 6..11 and 15..20
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 24);
		font.drawFrame(g, 1, 30, 2, 0);
		font.drawMultiline(g, font.wrapString("AB AB", 12), 0, 0, 0);
		int[] rgb = new int[40 * 24];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 24);
		int frame = 0, line1 = 0, line2 = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Classifies each non-black pixel by column (i % 40) and row (i / 40): for example i =
			// 45 is column 5, row 1, so it counts toward line1; column 30 or more counts toward
			// the frame.
			if ((rgb[i] & 0xFFFFFF) != 0) {
				if (i % 40 >= 30) {
					frame++;
				} else if (i / 40 < 13) {
					line1++;
				} else {
					line2++;
				}
			}
		}
		// 24 lit pixels match a fully drawn 4x6 glyph.
		assertEquals("the 4x6 glyph frame", 24, frame);
		assertTrue("first line", line1 > 0);
		assertTrue("wrapped second line", line2 > 0);
	}

	@Test
	public void loadsEveryPackFromTheSplashIntoAMatch() throws Throwable {
		Thread.sleep(500);
		// Key 53 is the 5 key, which advances each screen here.
		Emulator.key(53);
		Emulator.waitFor("busy", Boolean.FALSE, 3000);
		Emulator.key(53);
		assertTrue("main menu", Emulator.waitFor("state", 7, 5000));
		Thread.sleep(1500);
		Emulator.set("hintShown", false); // skips the first-run name entry (state 32)
		Emulator.key(-2);
		Emulator.key(53);
		assertTrue("setup", Emulator.waitFor("state", 30, 5000));
		Emulator.key(53);
		assertTrue("loading", Emulator.waitFor("state", 5, 5000));
		Thread.sleep(500);
		assertTrue("loaded", Emulator.waitFor("canUpdate", Boolean.TRUE, 20000));
		Emulator.key(53);
		assertTrue("play", Emulator.waitFor("state", 16, 5000));
		Thread.sleep(1500);
		Emulator.key(-2); // no tutorial
		Emulator.key(53);
		for (int i = 0; i < 6; i++) { // place pieces, let the computer players move theirs
			Thread.sleep(1500);
			Emulator.key(53);
		}
		Thread.sleep(3000);
		Object[] sprites = (Object[]) Emulator.get("sprites");
		// Indices of the sprite slots the match has loaded by now; each must be read through to
		// its animation table.
		int[] used = { 2, 7, 8, 9, 10, 13, 15, 16, 18, 21, 23, 25, 26, 27, 28, 29, 30, 31, 34, 35, 36, 37, 40, 42, 43,
				44, 45, 46, 47, 48, 49, 50, 51, 52, 53 };
		for (int i : used) {
			assertWhole("sprite " + i, sprites[i]);
		}
		String out = log.toString();
		int at = out.indexOf("Exception");
		// On failure the message shows the log from 40 characters before the first "Exception" to
		// 400 after it, clamped to the log's length.
		assertTrue(at < 0 ? "" : out.substring(Math.max(0, at - 40), Math.min(out.length(), at + 400)), at < 0);
	}
}
