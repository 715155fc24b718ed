/*
 * Drives the start and the main menu: the sound prompt, the cursor and number keys, quitting, the
 * intro, sound settings, help and about. Each screen is checked by comparing an emulator pixel
 * with the first pixel of the image expected there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The start, the main menu and the screens it opens.
public class MenuTest {

	@Test
	public void soundPromptLeadsToTheMenuWithSoundOnOrOff() throws Exception {
		Game.start(true);
		// A fresh start opens on the sound prompt, state 13. There F1 turns the sound on and F2
		// leaves it off.
		assertEquals(13, Game.state());
		// GameCanvas's own loop handles the key
		Game.canvas.running = true;
		new Thread(Game.canvas).start();
		// Only the key is stored here. The canvas thread's next update reads it, so the test polls
		// until the menu, state 3, appears.
		Game.canvas.keyPressed(Game.F1);
		for (int i = 0; i < 40 && Game.state() != 3; i++) {
			Thread.sleep(50);
		}
		Game.canvas.running = false;
		Thread.sleep(150);
		assertEquals(3, Game.state());
		assertTrue(GameScene2.soundOn);
		Game.frames(1);
		assertEquals(Game.color("menu"), Game.pixel(5, 300));

		Game.start(true);
		Game.frames(1);
		assertEquals(0, Game.pixel(120, 100));
		Game.press(Game.F2);
		assertEquals(3, Game.state());
		assertFalse(GameScene2.soundOn);
	}

	@Test
	public void cursorWrapsOverSixItemsAndNumberKeysMoveIt() throws Exception {
		Game.toMenu();
		// There are six items, so six DOWNs come back to the first and UP from the first wraps to
		// the last.
		Game.press(Game.DOWN, 6);
		assertEquals(0, Game.get(Game.scene, "menuCursor"));
		Game.press(Game.UP);
		assertEquals(5, Game.get(Game.scene, "menuCursor"));
		Game.press(Game.RIGHT);
		assertEquals(0, Game.get(Game.scene, "menuCursor"));
		// Digit keys go through mapKey: 8 and 2 move like down and up, 4 like up, and 5 fires,
		// which opens the intro (state 4).
		Game.press('8');
		Game.press('8');
		Game.press('2');
		assertEquals(1, Game.get(Game.scene, "menuCursor"));
		Game.press('4');
		assertEquals(0, Game.get(Game.scene, "menuCursor"));
		Game.press('5');
		assertEquals(4, Game.state());
	}

	@Test
	public void lastItemEndsTheMidlet() throws Exception {
		Game.toMenu();
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		// Quitting destroys the MIDlet, and its destroyApp clears the canvas's running flag.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		assertFalse(Game.canvas.running);
	}

	@Test
	public void introPlaysThroughToTheMapAndF2SkipsIt() throws Exception {
		Game.toMenu();
		Game.press(Game.FIRE);
		assertEquals(4, Game.state());
		Game.frames(1);
		assertEquals(Game.color("introduce_top"), Game.pixel(5, 5));
		// the second picture's fade reaches past the screen's bottom; it is drawn without an exception
		Game.until("the second fade", 1000, () -> Game.get(Game.scene, "introStep") == 1
				&& Game.flag(Game.scene, "textDone"));
		// An off-screen graphics of the device's size is enough, since only the absence of an
		// exception is tested.
		Game.scene.render(Image.createImage(240, 320).getGraphics());
		Game.until("the intro ends", 3000, () -> Game.state() == 6);

		Game.toMenu();
		Game.press(Game.FIRE);
		Game.frames(10);
		Game.press(Game.F2);
		assertEquals(6, Game.state());
	}

	@Test
	public void soundSettingsTurnTheSoundOnAndOff() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		// Sound settings are state 14. FIRE on the first item turns the sound on, and F1 on the
		// second turns it off.
		assertEquals(14, Game.state());
		Game.frames(1);
		assertEquals(Game.color("mu"), Game.pixel(120, 150));
		Game.press(Game.FIRE);
		assertTrue(GameScene2.soundOn);
		Game.press(Game.DOWN);
		Game.press(Game.F1);
		assertFalse(GameScene2.soundOn);
		// hidden and shown by the host, the settings still return to the menu
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form(""));
		Game.waitForState(16);
		display.setCurrent(Game.canvas);
		Game.waitForState(14);
		Game.press(Game.F2);
		assertEquals(3, Game.state());
	}

	@Test
	public void helpAndAboutOpenAndF2Returns() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN, 3);
		Game.press(Game.FIRE);
		// The fourth item opens help (state 9) and the fifth opens about (state 8).
		assertEquals(9, Game.state());
		Game.frames(1);
		assertEquals(Game.color("help_txt"), Game.pixel(120, 160));
		Game.press(Game.F2);
		assertEquals(3, Game.state());
		Game.press(Game.DOWN, 4);
		Game.press(Game.FIRE);
		assertEquals(8, Game.state());
		Game.frames(1);
		assertEquals(Game.color("about_txt"), Game.pixel(120, 30));
		Game.press(Game.F2);
		assertEquals(3, Game.state());
	}
}
