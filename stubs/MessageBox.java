// Stand-in for the phone maker's "more games" promotion library, which is absent; it shows the
// text it is given on a plain panel and reports the back action.

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	private static String text;
	private static boolean paused;

	// The language is not needed: the text arrives already in the game's language.
	public static void open(String message, int language) {
		text = message;
		paused = false;
	}

	// Returns true only for the back action (26), so the caller goes back to the main menu.
	public static boolean handleInput(int action) {
		return action == 26;
	}

	// Fills the 320x220 screen area and draws the text in the default font, a line per '\n'.
	public static void paint(Graphics g) {
		if (paused) {
			return;
		}
		g.setClip(0, 0, 320, 220);
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 220);
		g.setColor(0xFFFFFF);
		int y = 8;
		int start = 0;
		while (text != null && start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			g.drawString(text.substring(start, end), 8, y, Graphics.TOP | Graphics.LEFT);
			y += Font.getDefaultFont().getHeight();
			start = end + 1;
		}
	}

	public static void setPaused(boolean pause) {
		paused = pause;
	}

	// Shows the earlier box again, with the text it was last opened with.
	public static void restore() {
		paused = false;
	}
}
