/*
 * Walks the shop between levels: entering it from the talk, browsing, buying with the score as
 * gold, and unlocking items by SMS. PayManager.answer is set before each charge to choose its
 * outcome. The unlock bytes are read from shop.saveData and the gold from GameScreen.score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The shop between the levels: its list, the gold, the SMS unlocks and the purchases.
public class ShopTest {

	private static ShopScreen shop() {
		Game.press(Game.FIRE);
		Game.until("the shop", 10, () -> {
			Game.press(Game.FIRE);
			// Each step fires once more through the talk, until state 10, the shop.
			return Game.state() == 10;
		});
		return Game.scene.subScene;
	}

	// a key that only takes the last result's overlay away
	private static void clearOverlay(ShopScreen shop) {
		if (shop.keyConsumed) {
			Game.press(Game.FIRE);
		}
	}

	private static void select(int item) {
		// DOWN wraps over the list, so the loop ends for any item up to maxItemIndex.
		while (ShopScreen.selectedItem != item) {
			Game.press(Game.DOWN);
		}
	}

	// unlocks an item by a paid SMS; the list opens again on its first item
	private static void unlock(ShopScreen shop, int item) {
		clearOverlay(shop);
		select(item);
		Game.press(Game.FIRE);
		// FIRE on a locked item opens the SMS offer, state 100. Answer 0 then pays, and stage 30
		// follows.
		assertEquals(100, Game.get(shop, "currentState"));
		PayManager.answer = 0;
		Game.press(Game.F1);
		Game.until("sent", 1000, () -> Game.get(shop, "stage") == 30);
		Game.press(Game.F2);
		assertEquals(1, shop.saveData[item]);
		clearOverlay(shop);
	}

	@Test
	public void shopSpendsTheScoreAndKeepsSmsUnlocks() throws Exception {
		Game.toMap(1);
		ShopScreen shop = shop();
		assertEquals(1, Game.get(shop, "currentState"));
		Game.press(Game.F1);
		assertEquals(2, Game.get(shop, "currentState"));
		// On map 1 only items 0 and 1 are listed, and the cursor wraps both ways.
		assertEquals(1, shop.maxItemIndex);
		Game.press(Game.DOWN, 2);
		assertEquals(0, ShopScreen.selectedItem);
		Game.press(Game.UP);
		assertEquals(1, ShopScreen.selectedItem);
		Game.press(Game.UP);
		Game.frames(1);
		// the gold, 1600, centred on x 134
		assertEquals(Game.color("next_num"), Game.pixel(118, 283));
		assertEquals(Game.color("next_num"), Game.pixel(149, 283));
		assertEquals(Game.color("shop_menu"), Game.pixel(117, 283));

		GameScreen.score = 50;
		Game.press(Game.FIRE);
		Game.frames(1);
		// With 50 gold the price check comes first, so the no-money overlay shows even for the
		// locked item.
		assertEquals(Game.color("nomoney"), Game.pixel(120, 160));
		clearOverlay(shop);

		GameScreen.score = 1600;
		Game.press(Game.FIRE);
		assertEquals(100, Game.get(shop, "currentState"));
		Game.press(Game.F1);
		// The default answer sends nothing and gives stage 29. Two F2s return to the list with
		// item 0 still locked.
		Game.until("not sent", 1000, () -> Game.get(shop, "stage") == 29);
		Game.press(Game.F2);
		Game.press(Game.F2);
		assertEquals(2, Game.get(shop, "currentState"));
		assertEquals(0, shop.saveData[0]);

		unlock(shop, 0);
		Game.press(Game.FIRE);
		// Once unlocked, dynamite costs 100 and adds one stick.
		assertEquals(1500, GameScreen.score);
		assertEquals(1, GameScreen.ammo);

		clearOverlay(shop);
		Game.press(Game.F2);
		assertEquals(1, Game.get(shop, "currentState"));
		Game.press(Game.F2);
		Game.frames(1);
		// F2 leaves the list, and a second F2 leaves the shop for the target screen, state 11.
		assertEquals(11, Game.state());

		// a new run of the game: dynamite is sold at once
		Game.start(false);
		Game.press(Game.F2);
		Game.toMap();
		shop();
		Game.press(Game.F1);
		Game.press(Game.FIRE);
		// The saved unlock reaches the new run through the record store.
		assertEquals(1500, GameScreen.score);
		assertEquals(1, GameScreen.ammo);
	}

	@Test
	public void everyUnlockedItemTakesEffect() throws Exception {
		Game.toMap(6);
		ShopScreen shop = shop();
		Game.press(Game.F1);
		assertEquals(6, shop.maxItemIndex);
		// Prices of items 0 to 6 in list order. On map 6 all seven items are listed.
		int[] prices = { 100, 150, 150, 250, 300, 200, 400 };
		for (int item = 0; item < 7; item++) {
			unlock(shop, item);
			int score = GameScreen.score;
			select(item);
			Game.press(Game.FIRE);
			assertEquals(score - prices[item], GameScreen.score);
		}
		assertEquals(1, GameScreen.ammo);
		assertTrue(GameScreen.hasPotion && GameScreen.hasMirror && GameScreen.hasStrengthPotion && GameScreen.hasNecklace);
		assertEquals(2, GameScreen.level);
		// a potion already had is not sold again
		int score = GameScreen.score;
		clearOverlay(shop);
		select(1);
		Game.press(Game.FIRE);
		assertEquals(score, GameScreen.score);
		// The refused sale shows as dialogChoice 2, and no gold is taken.
		assertEquals(2, Game.get(shop, "dialogChoice"));
	}

	@Test
	public void failedSmsShowsTheReasonAndTheTip() throws Exception {
		Game.toMap(1);
		ShopScreen shop = shop();
		Game.press(Game.F1);
		// answer takes -1 and then 2, the two failure codes. Stage 27 shows the reason, F1 shows
		// the tip (stage 28), and F2 goes back to stage 1.
		for (int answer = -1; answer <= 2; answer += 3) {
			clearOverlay(shop);
			Game.press(Game.FIRE);
			PayManager.answer = (byte) answer;
			Game.press(Game.F1);
			Game.until("failed", 1000, () -> Game.get(shop, "stage") == 27);
			Game.frames(1);
			assertEquals(Game.color("FailReason"), Game.pixel(20, 70));
			Game.press(Game.F1);
			assertEquals(28, Game.get(shop, "stage"));
			Game.press(Game.F2);
			assertEquals(1, Game.get(shop, "stage"));
			Game.press(Game.F1);
			Game.until("failed", 1000, () -> Game.get(shop, "stage") == 27);
			Game.press(Game.F2);
			assertEquals(1, Game.get(shop, "stage"));
			Game.press(Game.F2);
		}
		assertEquals(0, shop.saveData[0]);
	}
}
