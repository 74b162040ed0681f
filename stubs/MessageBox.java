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

	// Fills the 320x220 screen area and draws the text in the default font, wrapped at spaces.
	public static void paint(Graphics g) {
		if (paused) {
			return;
		}
		g.setClip(0, 0, 320, 220);
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 220);
		g.setColor(0xFFFFFF);
		Font font = Font.getDefaultFont();
		String line = "";
		int y = 8;
		int start = 0;
		while (text != null && start < text.length()) {
			int end = text.indexOf(' ', start + 1);
			String word = text.substring(start, end < 0 ? text.length() : end);
			if (font.stringWidth(line + word) > 304) {
				g.drawString(line, 8, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
				line = word.trim();
			} else {
				line += word;
			}
			start = end < 0 ? text.length() : end;
		}
		g.drawString(line, 8, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void setPaused(boolean pause) {
		paused = pause;
	}

	// Shows the earlier box again, with the text it was last opened with.
	public static void restore() {
		paused = false;
	}
}
