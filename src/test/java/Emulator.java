import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftBLOK in MicroEmulator without a window, as the phone starts it, and reaches into the
 * Game class that the emulator loaded for the MIDlet. One MIDlet per JVM: surefire forks per class.
 */
final class Emulator {
	static MIDlet midlet;
	static Class<?> game;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "320", "220", "GloftBLOK",
				"--propertiesjad", "GloftBLOK.jad" });
		for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(50);
		}
		game = midlet.getClass().getClassLoader().loadClass("Game");
	}

	/** Starts the MIDlet, answers the sound question with "no" and waits for the main menu. */
	static void toMainMenu() throws Exception {
		start();
		if (!waitFor("state", 4, 30000)) {
			throw new AssertionError("sound question");
		}
		Thread.sleep(500);
		key(53);
		waitFor("busy", Boolean.FALSE, 3000);
		key(53);
		if (!waitFor("state", 7, 5000)) {
			throw new AssertionError("main menu");
		}
		Thread.sleep(800);
	}

	static Object get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : game.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// Through a method handle: repeated Method.invoke makes the JVM generate an accessor
				// class that the MIDlet's class loader cannot load.
				try {
					return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Canvas canvas() {
		return (Canvas) Display.getDisplay(midlet).getCurrent();
	}

	/** The list cursor stands within the three rows shown from scrollOffset. */
	static void assertCursorShown() throws Exception {
		int selected = ((Integer) get("selectedIndex")).intValue();
		int top = ((Integer) get("scrollOffset")).intValue();
		if (selected < top || selected >= top + 3) {
			throw new AssertionError("cursor " + selected + " shown in rows " + top + "..");
		}
	}

	/** Presses and releases a device key, as the phone's keypad does. */
	static void key(int code) throws Exception {
		Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(canvas(), code);
		Thread.sleep(150);
		released.invoke(canvas(), code);
		Thread.sleep(250);
	}

	/** Waits up to ms for the field to hold value. */
	static boolean waitFor(String name, Object value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (value.equals(get(name))) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
