/*
 * Saves a game from deep in stage 2 through the in-game menu and loads it into a new game. A
 * snapshot of hero stats, camera and stage fields, plus a copy of the inventory, taken before
 * saving must equal the values seen while loading. The saved record must also be over 256 bytes.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_DOWN_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_LEFT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_RIGHT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest extends GameTestBase {
	/**
	 * The fields go into a fixed order, so two snapshots can be compared element by element with
	 * assertArrayEquals.
	 */
	private static int[] snapshot() throws Exception {
		Actor h = hero();
		return new int[] { h.hp, h.maxHp, h.maxStamina, h.exp, h.maxExp, h.level, h.strength, h.agility,
				h.constitution, h.intellect, h.attack, h.defense, h.dodge, h.hit, h.resist, h.worldX, h.worldY,
				h.moveDir, num("cameraX"), num("cameraY"), num("stage"), num("levelIndex") };
	}

	@Test
	public void aSaveFarIntoStageTwoLoadsBack() throws Exception {
		newGame();
		// Holding down while pressing right walks out of stage 1 into stage 2. The stage-2 talk is
		// then skipped with key 0.
		placeHero(590, 560, 464, 432);
		canvas.keyPressed(KEY_DOWN_ARROW);
		pause(150);
		pressUntil(KEY_RIGHT_ARROW, 10000, "stage 2", () -> num("stage") == 2);
		canvas.keyReleased(KEY_DOWN_ARROW);
		assertWithin(3000, "the stage-2 talk", () -> num("phase") == 26);
		pressUntil(KEY_NUM0, 2000, "play", () -> num("phase") == 22);
		placeHero(400, 300, 300, 200);
		final int[] bag = (int[]) get("inventory");
		// Values are set that differ from a new game's values, so the loaded data can only match
		// if it came from the save.
		whilePaused(() -> {
			hero().maxHp = 1000;
			hero().hp = 1000;
			hero().maxExp = 1000;
			hero().exp = 950;
			hero().strength = 7;
			bag[20] = 3;
		});

		pressUntil(KEY_SOFTKEY1, 2000, "the in-game menu", () -> num("phase") == 25);
		// The snapshot and the inventory copy are taken in the in-game menu (phase 25), just
		// before the save runs.
		int[] saved = snapshot();
		int[] savedBag = bag.clone();
		// Left reaches tab 3, the system tab, and the cursor moves down to row 3 before softkey 3
		// starts saving (phase 28). The game then returns to phase 25.
		pressUntil(KEY_LEFT_ARROW, 2000, "the system tab", () -> num("tabIndex") == 3);
		for (int row = 1; row <= 3; row++) {
			final int next = row;
			pressUntil(KEY_DOWN_ARROW, 2000, "row " + row, () -> num("subCursor") == next);
		}
		pressUntil(KEY_SOFTKEY3, 2000, "saving", () -> num("phase") == 28);
		assertWithin(5000, "saved", () -> num("phase") == 25);
		assertTrue("a save this far in is over 256 bytes",
				((RecordStore) get("progressStore")).getRecordSize(1) > 256);

		// A new game followed by the menu's third entry (menuCursor 2) starts loading. The values
		// are compared during loading (phase 29), before play resumes.
		newGame();
		toMenu();
		pressUntil(KEY_RIGHT_ARROW, 2000, "continue", () -> num("menuCursor") == 1);
		pressUntil(KEY_RIGHT_ARROW, 2000, "load", () -> num("menuCursor") == 2);
		pressUntil(KEY_SOFTKEY3, 2000, "loading", () -> num("phase") == 29);
		assertArrayEquals(saved, snapshot());
		assertArrayEquals(savedBag, (int[]) get("inventory"));
		assertWithin(6000, "play", () -> num("phase") == 22);
		assertEquals(2, num("stage"));
	}
}
