/*
 * Follows the story screens: the map opening and its marks, the talk and its steps, the full-game
 * offer unpaid, paid and failed, the target screen's numbers, and the ending after the seventh
 * map. Each purchase outcome comes from setting PayManager.answer before F1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The map, the talk, the full-game purchase, the target screen and the ending.
public class StoryTest {

	@Test
	public void openedMapStartsTheTalkAndKeysMoveItOn() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(6, Game.state());
		// the map still opening takes no key
		Game.press(Game.FIRE);
		assertEquals(6, Game.state());
		Game.until("the map opens", 100, () -> Game.get(Game.scene, "mapScroll") >= 128);
		// the top and bottom of the frame, outside the clip that the map is drawn in, and the first map's mark
		assertEquals(Game.color("map_top"), Game.pixel(5, 5));
		assertEquals(Game.color("map_top"), Game.pixel(5, 300));
		// The first map's mark is at (0x70, 0x3C). SaveTest checks map 1's mark at (0x42, 0x60).
		assertEquals(Game.color("jtou"), Game.pixel(0x70 + 5, 0x3C + 5));
		Game.press(Game.FIRE);
		assertEquals(7, Game.state());
		assertEquals(0, Game.get(Game.scene, "stepIndex"));
		Game.press(Game.FIRE);
		// FIRE moves the talk on one step and F2 one more, both counted by stepIndex.
		Game.press(Game.F2);
		assertEquals(2, Game.get(Game.scene, "stepIndex"));
		assertEquals(Game.color("hag_di"), Game.pixel(230, 300));
	}

	// to the full-game offer after the first map's talk
	private static void toOffer() {
		Game.toMap();
		Game.press(Game.FIRE);
		// Seven more fires end the unpaid first map's talk at the offer, state 17, with loadState
		// 1.
		Game.press(Game.FIRE, 7);
		assertEquals(17, Game.state());
		assertEquals(1, Game.get(Game.scene, "loadState"));
	}

	@Test
	public void fullGamePurchaseUnpaidThenPaid() throws Exception {
		Game.toMenu();
		toOffer();
		Game.press(Game.F1);
		// When nothing is sent the offer shows loadState 29. F2 goes back to the offer, and a
		// second F2 declines it for the main menu.
		Game.until("not paid", 1000, () -> Game.get(Game.scene, "loadState") == 29);
		Game.press(Game.F2);
		assertEquals(1, Game.get(Game.scene, "loadState"));
		Game.press(Game.F2);
		assertEquals(3, Game.state());

		toOffer();
		PayManager.answer = 0;
		Game.press(Game.F1);
		Game.until("paid", 1000, () -> Game.get(Game.scene, "loadState") == 30);
		Game.press(Game.F2);
		// Once paid, F2 goes on to the target screen, state 11.
		assertEquals(11, Game.state());

		// once paid, the first map's talk goes straight to the target screen
		PayManager.answer = 1;
		Game.press(Game.F2);
		// F2 starts the level, and the in-game menu's third item returns to the main menu.
		Game.press(Game.F1);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals(3, Game.state());
		Game.toMap();
		Game.press(Game.FIRE);
		Game.press(Game.FIRE, 7);
		assertEquals(11, Game.state());
	}

	@Test
	public void failedPaymentShowsTheReasonAndTheTip() throws Exception {
		Game.toMenu();
		for (int answer = -1; answer <= 2; answer += 3) {
			toOffer();
			PayManager.answer = (byte) answer;
			Game.press(Game.F1);
			Game.until("failed", 1000, () -> Game.get(Game.scene, "loadState") == 27);
			Game.frames(1);
			assertEquals(Game.color("FailReason"), Game.pixel(20, 70));
			Game.press(Game.F1);
			assertEquals(28, Game.get(Game.scene, "loadState"));
			Game.frames(1);
			// The tip opened by F1 draws the SmsSend image at the screen's centre.
			assertEquals(Game.color("SmsSend"), Game.pixel(120, 160));
			Game.press(Game.F2);
			assertEquals(1, Game.get(Game.scene, "loadState"));
			Game.press(Game.F1);
			Game.until("failed", 1000, () -> Game.get(Game.scene, "loadState") == 27);
			Game.press(Game.F2);
			assertEquals(1, Game.get(Game.scene, "loadState"));
			Game.press(Game.F2);
		}
	}

	@Test
	public void targetScreenShowsTargetAndScoreAndF2StartsTheLevel() throws Exception {
		Game.toMap(0);
		Game.toLevel();
		Game.press(Game.F1);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		// The score is set after leaving the level, so 5 is what the target screen shows.
		GameScreen.score = 5;
		Game.toMap();
		Game.press(Game.FIRE);
		Game.press(Game.FIRE, 7);
		assertEquals(11, Game.state());
		Game.frames(1);
		int digit = Game.color("next_num");
		// the target, 1600, right of its label, four digits of 8 pixels
		assertEquals(digit, Game.pixel(0x48 + 100 - 10, 161));
		assertEquals(digit, Game.pixel(0x48 + 100 - 10 + 31, 161));
		assertEquals(Game.color("next_di"), Game.pixel(0x48 + 100 - 10 + 33, 161));
		// the score, one digit centred on x 142
		assertEquals(digit, Game.pixel(138, 238));
		assertEquals(digit, Game.pixel(145, 238));
		assertEquals(Game.color("next_skip"), Game.pixel(137, 310));
		Game.press(Game.F2);
		assertEquals(5, Game.state());
		assertEquals(1600, Game.scene.session.targetScore);
	}

	@Test
	public void seventhLevelPassedLeadsToTheEnding() throws Exception {
		Game.toMap(6);
		assertEquals(6, Game.get(Game.scene, "mapIndex"));
		Game.toLevel();
		// A score this high passes the seventh level. That leads to the talk (state 7) and then
		// the ending, state 15.
		GameScreen.score = 0x3D6A;
		Game.timeOut();
		assertEquals(7, Game.state());
		Game.press(Game.FIRE);
		assertEquals(15, Game.state());
		Game.frames(1);
		assertEquals(Game.color("game_over"), Game.pixel(120, 120));
		Game.press(Game.F2);
		assertEquals(3, Game.state());
		// F2 on the ending returns to the menu with the map index back at 0.
		assertEquals(0, Game.get(Game.scene, "mapIndex"));
	}
}
