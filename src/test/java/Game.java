import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Runs the real GameMIDlet in MicroEmulator's headless mode in this JVM and steps its frames.
final class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

	static GameCanvas canvas;
	static GameScene scene;

	// a new run of the game; fresh: with empty record stores
	static void start(boolean fresh) throws Exception {
		// Stops the previous run's loop thread before a new one starts.
		if (canvas != null) {
			canvas.running = false;
		}
		// what a new process holds
		GameScene2.lastKey = 0;
		GameScene2.keyHandled = true;
		GameScene2.soundOn = false;
		GameScreen.score = 0;
		GameScreen.ammo = 0;
		GameScreen.level = 0;
		GameScreen.hasMirror = false;
		GameScreen.hasNecklace = false;
		GameScreen.hasStrengthPotion = false;
		GameScreen.hasPotion = false;
		PayManager.answer = 1;
		// paid is private, so only reflection can reset it for a new run.
		Field paid = PayManager.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.setBoolean(null, false);

		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
				"GameMIDlet" });
		if (fresh) {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++) {
				RecordStore.deleteRecordStore(stores[i]);
			}
		}
		canvas = null;
		// The canvas becomes current on another thread, so this polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		scene = canvas.scene;
		// the test steps the frames itself, as GameCanvas.run does, so that they can be counted
		canvas.running = false;
		// Waits longer than the loop's 50 ms sleep, so that thread has left run before the test
		// steps frames itself.
		Thread.sleep(150);
	}

	// a new game with the sound off, on the main menu
	static void toMenu() throws Exception {
		start(true);
		press(F2);
	}

	// continue from the main menu: the saved map, opened
	static void toMap() {
		press(DOWN);
		press(FIRE);
		until("the map opens", 100, () -> get(scene, "mapScroll") >= 128);
	}

	// from the opened map through the talk (and, on the first map, the full-game purchase) to the level
	static void toLevel() {
		press(FIRE);
		until("the talk ends", 20, () -> {
			press(FIRE);
			return state() != 7;
		});
		if (state() == 17) {
			// 0 makes the stub's pay succeed; it is set back to 1 so that later charges go unpaid.
			PayManager.answer = 0;
			press(F1);
			until("paid", 1000, () -> get(scene, "loadState") == 30);
			PayManager.answer = 1;
			press(F2);
		}
		if (state() == 10) {
			press(F2);
			frames(1);
		}
		press(F2);
	}

	// the level's clock runs out: its result follows
	static void timeOut() {
		// A limit of 0 makes the next update end the level.
		scene.session.timeLimit = 0;
		until("the level's end", 10, () -> state() != 5);
	}

	// ends the level with the target reached and returns to the opened map
	static void passLevel() {
		// Raises the score to at least the target so the level counts as passed.
		GameScreen.score = Math.max(GameScreen.score, scene.session.targetScore);
		timeOut();
		press(F2);
		until("the map opens", 100, () -> get(scene, "mapScroll") >= 128);
	}

	// a new game's levels passed up to the opened map given
	static void toMap(int map) throws Exception {
		toMenu();
		toMap();
		for (int i = 0; i < map; i++) {
			toLevel();
			passLevel();
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			scene.update();
			// a destroyed MIDlet's screen is painted no more
			if (canvas.isShown() && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
	}

	static void press(int key) {
		// Calls the handler on the test thread, and the one frame after it handles the key.
		canvas.keyPressed(key);
		frames(1);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static int state() {
		return get(scene, "currentState");
	}

	static int get(Object o, String name) {
		try {
			// getDeclaredField only looks at the object's own class. A wrong name or a field that
			// is not a Number throws a RuntimeException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return ((Number) f.get(o)).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean flag(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the host hides and shows the canvas on its own thread
	static void waitForState(int state) throws InterruptedException {
		// Polls for up to 100 × 20 ms = 2 s, stepping no frames.
		for (int i = 0; i < 100 && state() != state; i++) {
			Thread.sleep(20);
		}
		assertEquals(state, state());
	}

	// steps frames until the condition holds, at most max of them
	static void until(String what, int max, BooleanSupplier c) {
		// The condition is checked before each frame, so one that already holds costs no frame.
		for (int i = 0; i < max; i++) {
			if (c.getAsBoolean()) {
				return;
			}
			frames(1);
		}
		throw new AssertionError("not reached in " + max + " frames: " + what);
	}

	// what the emulator's screen shows at (x, y), as 0xRRGGBB
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	// the colour of a placeholder image
	static int color(String name) {
		int[] rgb = new int[1];
		// Only the top-left pixel is read.
		GameScene2.loadImage(name).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
