/*
 * Checks that a passed level's map, score and dynamite carry over into a new run, and that
 * RecordStorage keeps a single record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The saved game across runs, and the record store under it.
public class SaveTest {

	@Test
	public void continueInANewRunOpensTheSavedMapAndNewGameSavesMapZero() throws Exception {
		Game.toMap(0);
		Game.toLevel();
		GameScreen.ammo = 2;
		Game.passLevel();

		// start(false) keeps the record stores, so continue opens map 1 with a score of 1600 and
		// two sticks of dynamite.
		Game.start(false);
		Game.press(Game.F2);
		Game.toMap();
		assertEquals(1, Game.get(Game.scene, "mapIndex"));
		assertEquals(1600, GameScreen.score);
		assertEquals(2, GameScreen.ammo);
		assertEquals(Game.color("jtou"), Game.pixel(0x42 + 5, 0x60 + 5));

		Game.start(false);
		Game.press(Game.F2);
		// A new game from the first item saves map zero. The score of 1 set afterwards is replaced
		// by the saved 0 on continue.
		Game.press(Game.FIRE);
		Game.start(false);
		GameScreen.score = 1;
		Game.press(Game.F2);
		Game.toMap();
		assertEquals(0, Game.get(Game.scene, "mapIndex"));
		assertEquals(0, GameScreen.score);
		assertEquals(0, GameScreen.ammo);
	}

	@Test
	public void recordStorageStartsEmptyAndKeepsOnlyTheLastRecord() throws Exception {
		Game.start(true);
		RecordStorage storage = new RecordStorage("test");
		assertTrue(storage.isEmpty());
		storage.save(new byte[] { 1, 2 });
		// The second save overwrites record 1, leaving one record that holds {3}.
		storage.save(new byte[] { 3 });
		storage.close();
		storage = new RecordStorage("test");
		assertFalse(storage.isEmpty());
		assertArrayEquals(new byte[] { 3 }, storage.load());
		storage.close();
		RecordStore store = RecordStore.openRecordStore("test", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}
