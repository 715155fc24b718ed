/*
 * Plays levels of the first and second maps in the emulator. It steers the hook by reading private
 * fields such as angle, hookState and banditX and firing when they match. It checks catches and
 * their score, dynamite, the bandit, the time-out result and retry, and that the in-game menu and
 * the host's hide and show both freeze the level's clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

// One level: the hook, the bandit, the clock, the result and the in-game menu.
public class LevelTest {

	/**
	 * A new game with no map passed, taken through the first talk and the purchase into the level,
	 * state 5.
	 */
	private static GameScreen level() throws Exception {
		Game.toMap(0);
		Game.toLevel();
		assertEquals(5, Game.state());
		return Game.scene.session;
	}

	// fires when the hook, swinging down from the left, is at the angle given
	private static void fireAt(GameScreen s, int angle) {
		// The wait stops two short of the angle while the hook is falling, and the FIRE press
		// steps one more frame. hookState 2 then shows the hook has left.
		Game.until("the angle", 300, () -> Game.get(s, "angle") == angle - 2 && !Game.flag(s, "angleRising"));
		Game.press(Game.FIRE);
		assertEquals(2, Game.get(s, "hookState"));
	}

	private static void hookBack(GameScreen s) {
		Game.until("the hook is back", 400, () -> Game.get(s, "hookState") == 1);
	}

	@Test
	public void hookSwingsCatchesMissesAndBlowsUp() throws Exception {
		GameScreen s = level();
		int angle = Game.get(s, "angle");
		Game.frames(1);
		assertNotEquals(angle, Game.get(s, "angle"));

		fireAt(s, 30);
		hookBack(s);
		assertEquals(0, GameScreen.score);

		// straight into the first map's bag of 100
		fireAt(s, 76);
		Game.until("caught", 100, () -> Game.get(s, "hookState") == 3);
		// The bag caught is the level's object at index 5.
		assertEquals(5, Game.get(s, "selectedIndex"));
		hookBack(s);
		assertEquals(100, GameScreen.score);
		Game.frames(1);
		assertEquals(Game.color("num"), Game.pixel(35, 2));

		GameScreen.ammo = 2;
		fireAt(s, 46);
		Game.until("caught", 100, () -> Game.get(s, "hookState") == 3);
		// Up while a catch is being pulled back throws dynamite and uses one of the two sticks.
		Game.press(Game.UP);
		assertEquals(1, GameScreen.ammo);
		// up again while that dynamite flies throws none
		Game.press(Game.UP);
		assertEquals(1, GameScreen.ammo);
		hookBack(s);
		assertEquals(100, GameScreen.score);
		GameScreen.ammo = 0;
		// with no dynamite left, up does nothing
		fireAt(s, 58);
		Game.until("caught", 100, () -> Game.get(s, "hookState") == 3);
		Game.press(Game.UP);
		assertFalse(Game.flag(s, "bombStart"));
		hookBack(s);
		assertEquals(200, GameScreen.score);
	}

	// the second map's bandit walks back along the bottom; the hook goes straight down once its way is clear
	private static int catchBandit(GameScreen s) {
		int before = GameScreen.score;
		// The hook must be at 88 and falling while the bandit walks back at x 273 or beyond, so a
		// shot straight down meets it. hookState 4 marks the bandit caught.
		Game.until("the bandit under the hook", 30000, () -> Game.get(s, "angle") == 88 && !Game.flag(s, "angleRising")
				&& Game.flag(s, "banditReturning") && Game.get(s, "banditX") >= 273);
		Game.press(Game.FIRE);
		Game.until("the bandit caught", 200, () -> Game.get(s, "hookState") == 4);
		hookBack(s);
		return GameScreen.score - before;
	}

	@Test
	public void banditTakesFiftyOrPaysForPotions() throws Exception {
		Game.toMap(1);
		Game.toLevel();
		GameScreen s = Game.scene.session;
		assertEquals(1, Game.get(s, "stage"));
		s.timeLimit = 600000;
		for (int shot = 0; shot < 3; shot++) {
			fireAt(s, 90);
			hookBack(s);
		}
		// With no potion the bandit costs 50. The strength potion alone gives 100, both potions
		// give 500, and the other potion alone gives 100.
		assertEquals(-50, catchBandit(s));
		GameScreen.hasStrengthPotion = true;
		assertEquals(100, catchBandit(s));
		GameScreen.hasPotion = true;
		assertEquals(500, catchBandit(s));
		GameScreen.hasStrengthPotion = false;
		assertEquals(100, catchBandit(s));
	}

	@Test
	public void levelEndsWhenTheTimeIsOut() throws Exception {
		level();
		// 1600 meets the first map's target, so the level is passed and F2 opens map 1.
		GameScreen.score = 1600;
		Game.timeOut();
		assertEquals(12, Game.state());
		assertTrue(Game.flag(Game.scene, "passed"));
		Game.frames(1);
		assertEquals(Game.color("passWin"), Game.pixel(120, 120));
		Game.press(Game.F2);
		assertEquals(6, Game.state());
		assertEquals(1, Game.get(Game.scene, "mapIndex"));

		Game.toLevel();
		GameScreen.score = 1000;
		Game.timeOut();
		assertFalse(Game.flag(Game.scene, "passed"));
		Game.frames(1);
		assertEquals(Game.color("passLose"), Game.pixel(120, 120));
		// retry from the save: the second map's score and shop
		Game.press(Game.F1);
		assertEquals(10, Game.state());
		assertEquals(1600, GameScreen.score);

		Game.toLevel();
		Game.timeOut();
		Game.press(Game.F2);
		// F2 on this result returns to the main menu, state 3.
		assertEquals(3, Game.state());
	}

	@Test
	public void inGameMenuPausesTheClockAndOpensItsItems() throws Exception {
		GameScreen s = level();
		Game.frames(2);
		Game.press(Game.F1);
		// timeLeft is read after the menu opens. The 300 ms that then pass must not lower it.
		long left = s.timeLeft;
		Thread.sleep(300);
		Game.frames(3);
		assertEquals(left, s.timeLeft);
		Game.frames(1);
		assertEquals(Game.color("submenu"), Game.pixel(70, 120));
		Game.press(Game.F2);
		assertTrue(left - s.timeLeft < 200);

		Game.press(Game.F1);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.frames(1);
		assertEquals(Game.color("mu"), Game.pixel(120, 150));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertFalse(GameScene2.soundOn);
		Game.press(Game.F2);
		assertFalse(Game.flag(Game.scene, "soundSettingsOpen"));
		// back on the menu's second item: its first resumes
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertFalse(Game.flag(Game.scene, "submenuOpen"));
		assertTrue(left - s.timeLeft < 300);

		Game.press(Game.F1);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals(3, Game.state());

		level();
		Game.press(Game.F1);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		// UP from the menu's first item reaches the item that ends the MIDlet.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}

	@Test
	public void hiddenCanvasPausesTheLevelAndShownResumesIt() throws Exception {
		GameScreen s = level();
		Game.frames(2);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another screen hides the canvas. Its hideNotify runs on the host's thread and
		// pauses the level as state 16.
		display.setCurrent(new Form(""));
		Game.waitForState(16);
		long left = s.timeLeft;
		Thread.sleep(300);
		Game.frames(3);
		display.setCurrent(Game.canvas);
		Game.waitForState(5);
		assertTrue(Game.flag(Game.scene, "submenuOpen"));
		Game.press(Game.F2);
		assertTrue(left - s.timeLeft < 200);
	}
}
