// Stand-in for the phone maker's "more games" promotion library, which is absent; it only lets
// Game's own main-menu entries and screens 45 and 46 run.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageUtil {

	// Nothing to set up: there is no promotion service behind this stand-in.
	public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
	}

	// Level 0 makes the main menu keep entry 85, marked with the "new" flag (Game.java:669-680).
	public static int getLevel() {
		return 0;
	}

	// True keeps main-menu entry 233, which leads to screen 46 (Game.java:688-690).
	public static boolean isSupported() {
		return true;
	}

	// True lets the first run show dialog 234 and then screen 45 (Game.java:1768-1779, 1731-1737).
	public static boolean hasSpace() {
		return true;
	}

	// Draws the given image when there is one and tells whether it drew.
	public static boolean drawIcon(Graphics g, Image img, int x, int y, int anchor) {
		if (img == null) {
			return false;
		}
		g.drawImage(img, x, y, anchor);
		return true;
	}
}
