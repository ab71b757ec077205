/*
 * Moves the game between stages through map exits and checks entry positions, chief strength,
 * best-time records, item rewards, losing and the ending. Fixed setups come from placeHero and
 * from writing stage and levelIndex while paused. walkOut, skipTalk and strikeDownChief must run
 * in that order for each chief stage. Phases read are 22 play, 23 lost, 26 talk and 32 ending, and
 * screenState 1 is the menu.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_DOWN_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_LEFT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_RIGHT_ARROW;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest extends GameTestBase {
	@BeforeClass
	public static void paidNetwork() {
		TestSmsNetwork.register();
	}

	@Before
	public void inPlay() throws Exception {
		newGame();
	}

	/**
	 * Presses each key with 150 ms between presses and waits up to 10 s for the stage number. The
	 * keys are released in finally even if the wait fails. The new stage must then be in play or
	 * talking.
	 */
	private static void walkOut(final int stage, int... keys) throws Exception {
		for (int k = 0; k < keys.length; k++) {
			canvas.keyPressed(keys[k]);
			pause(150);
		}
		try {
			assertWithin(10000, "stage " + stage, () -> num("stage") == stage);
		} finally {
			for (int k = 0; k < keys.length; k++) {
				canvas.keyReleased(keys[k]);
			}
		}
		assertWithin(3000, "the new stage in play or talking",
				() -> num("phase") == 22 || num("phase") == 26);
	}

	private static void skipTalk() throws Exception {
		assertWithin(3000, "a talk", () -> num("phase") == 26);
		pressUntil(KEY_NUM0, 2000, "the talk skipped", () -> num("phase") == 22);
	}

	/**
	 * Assumes the first enemy is the chief. Its hp of 1 lets one strike kill it. Key 5 stays held
	 * after the wait until state 8, and the key is released even if the wait times out.
	 */
	private static void strikeDownChief(long wait) throws Exception {
		final Actor chief = enemies()[0];
		whilePaused(() -> {
			chief.hp = 1;
			hero().maxExp = 1000; // no level-up screen in between
		});
		pause(wait);
		canvas.keyPressed(KEY_NUM5);
		try {
			assertWithin(15000, "the chief falls", () -> chief.state == 8);
		} finally {
			canvas.keyReleased(KEY_NUM5);
		}
	}

	@Test
	public void exitsLeadOnAndBackAndTheChiefsFallKeepsTheBestTime() throws Exception {
		// Stage 1 leads to stage 2 with entry at (10, 50), and the way back lands at (570, 575).
		// The later exit from stage 2 is taken from the same placed position.
		placeHero(590, 560, 464, 432);
		walkOut(2, KEY_DOWN_ARROW, KEY_RIGHT_ARROW);
		assertEquals(10, hero().worldX);
		assertEquals(50, hero().worldY);
		skipTalk();
		walkOut(1, KEY_LEFT_ARROW);
		assertEquals(570, hero().worldX);
		assertEquals(575, hero().worldY);
		walkOut(2, KEY_DOWN_ARROW, KEY_RIGHT_ARROW);

		placeHero(590, 560, 464, 432);
		walkOut(3, KEY_DOWN_ARROW, KEY_RIGHT_ARROW);
		assertEquals(150, hero().worldX);
		Actor chief = enemies()[0];
		// The chief's maxHp must be at least four times that of a new Actor(1, 10).
		assertTrue("a chief is far tougher", chief.maxHp >= 4 * new Actor(1, 10).maxHp);
		skipTalk();
		strikeDownChief(0);
		assertWithin(5000, "stage 4", () -> num("stage") == 4);
		// The first chief's entry must hold a time above 0, while the second chief's entry stays
		// -1. The reward puts 1 in slot 3 and 2 in slot 4.
		int[] times = (int[]) call("loadBestTimes", new Class[0]);
		assertTrue("the best time of the first chief", times[0] > 0);
		assertEquals(-1, times[1]);
		int[] bag = (int[]) get("inventory");
		assertEquals(1, bag[3]);
		assertEquals(2, bag[4]);
		assertEquals("你获得了物品", get("messageText"));

		// Winding stage back to 2 and levelIndex to 3 replays the exit to stage 3 for a second
		// fight with the same chief.
		whilePaused(() -> {
			set("stage", Integer.valueOf(2));
			set("levelIndex", Integer.valueOf(3));
			hero().maxHp = 1000;
			hero().hp = 1000;
		});
		placeHero(590, 560, 464, 432);
		walkOut(3, KEY_DOWN_ARROW, KEY_RIGHT_ARROW);
		skipTalk();
		strikeDownChief(times[0] * 100 + 1000); // slower: a frame is 100 ms, and a second more
		assertWithin(5000, "stage 4 again", () -> num("stage") == 4);
		// The slower second win must not overwrite the stored best time.
		assertEquals("a slower fall keeps the best time", times[0],
				((int[]) call("loadBestTimes", new Class[0]))[0]);
	}

	@Test
	public void theHeroFallsToTheLostScreenThenTheMenu() throws Exception {
		// With hp at 1 the enemies finish the hero within 20 s. The game must reach the lost
		// screen with the hero in state 8 and a white pixel at (5, 5). Key 5 then returns to the
		// menu with stageStarted false.
		whilePaused(() -> hero().hp = 1);
		assertWithin(20000, "the lost screen", () -> num("phase") == 23);
		assertEquals(8, hero().state);
		assertEquals(0xffffff, pixel(5, 5));
		pressUntil(KEY_NUM5, 3000, "the menu", () -> num("screenState") == 1);
		assertFalse(((Boolean) get("stageStarted")).booleanValue());
	}

	@Test
	public void theLastChiefsTalkLeadsToTheEndingAndTheMenu() throws Exception {
		// Stage 11 with levelIndex 10 places the next exit on the way to stage 12, the last
		// chief's stage.
		whilePaused(() -> {
			set("stage", Integer.valueOf(11));
			set("levelIndex", Integer.valueOf(10));
		});
		placeHero(590, 560, 464, 432);
		walkOut(12, KEY_DOWN_ARROW, KEY_RIGHT_ARROW);
		skipTalk();
		strikeDownChief(0);
		assertWithin(3000, "the chief's last words", () -> num("phase") == 26);
		assertEquals(12, num("speakerId"));
		// Key 5 is pressed until the last words (speakerId 12) end. The ending (phase 32) must
		// then return to the menu within 10 s with no further keys.
		while (num("phase") == 26) {
			press(KEY_NUM5);
		}
		assertWithin(5000, "the ending", () -> num("phase") == 32);
		assertWithin(10000, "the menu", () -> num("screenState") == 1);
	}
}
