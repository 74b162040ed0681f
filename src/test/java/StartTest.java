/*
 * Drives the game from launch through the emulator helper: waits for the sound question (state 4),
 * sends key 53 twice and expects the main menu (state 7), then checks the running flag across a
 * pause and showNotify.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughSplashLoadingAndSoundQuestionToTheMainMenu() throws Exception {
		Emulator.start();
		assertTrue("sound question", Emulator.waitFor("state", 4, 30000));
		Thread.sleep(500);
		Emulator.key(53);
		assertTrue("answered", Emulator.waitFor("busy", Boolean.FALSE, 3000));
		Emulator.key(53);
		assertTrue("main menu", Emulator.waitFor("state", 7, 5000));
		// Hiding and showing the canvas suspends and resumes the loop where it was.
		Emulator.midlet.notifyPaused();
		Emulator.call("initAssets");
		assertEquals(Boolean.TRUE, Emulator.get("isRunning"));
		Emulator.canvas().getClass().getMethod("showNotify").invoke(Emulator.canvas());
		assertEquals(Boolean.FALSE, Emulator.get("isRunning"));
		// The state must still be 7 after resuming, so the loop came back to the main menu instead
		// of starting over.
		assertEquals(7, ((Integer) Emulator.get("state")).intValue());
	}
}
