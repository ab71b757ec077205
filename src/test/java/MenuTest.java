/*
 * Main-menu checks from the menu each time: the cursor skipping unavailable items, the records,
 * settings, help and about screens, and the return by the right soft key.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_DOWN_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_LEFT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_RIGHT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY2;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameTestBase {
	@Before
	public void atTheMenu() throws Exception {
		toMenu();
	}

	/**
	 * Steps right until item is under the cursor, then selects it with soft key 3.
	 */
	private static void select(int item) throws Exception {
		while (num("menuCursor") != item) {
			press(KEY_RIGHT_ARROW);
		}
		press(KEY_SOFTKEY3);
	}

	@Test
	public void cursorSkipsContinueBeforeAGameAndLoadWithoutASave() throws Exception {
		assertEquals(0, num("menuCursor"));
		// Items 1 and 2 are skipped before any game and without a save, and the cursor wraps
		// between 0 and 7; 6 steps right as the arrow does.
		press(KEY_RIGHT_ARROW);
		assertEquals(3, num("menuCursor"));
		press(KEY_LEFT_ARROW);
		assertEquals(0, num("menuCursor"));
		press(KEY_LEFT_ARROW);
		assertEquals(7, num("menuCursor"));
		press(KEY_NUM6);
		assertEquals(0, num("menuCursor"));

		newGame();
		toMenu();
		// After a game, item 1 is offered while item 2 is still skipped.
		press(KEY_RIGHT_ARROW);
		assertEquals(1, num("menuCursor"));
		press(KEY_RIGHT_ARROW);
		assertEquals(3, num("menuCursor"));
	}

	@Test
	public void recordsSayNoneBeforeAChiefFalls() throws Exception {
		select(4);
		assertEquals(7, num("subScreen"));
		// A time of 0 or below counts as no record.
		int[] times = (int[]) call("loadBestTimes", new Class[0]);
		for (int i = 0; i < 4; i++) {
			assertTrue(times[i] <= 0);
		}
		assertEquals(0xffffff, pixel(150, 40));
		press(KEY_SOFTKEY2);
		assertEquals(0, num("subScreen"));
	}

	@Test
	public void settingsToggleTheBattleMusic() throws Exception {
		select(3);
		assertEquals(3, num("subScreen"));
		// Soft key 3 and 5 each toggle the sound.
		press(KEY_SOFTKEY3);
		assertFalse(((Boolean) get("soundOn")).booleanValue());
		press(KEY_NUM5);
		assertTrue(((Boolean) get("soundOn")).booleanValue());
		press(KEY_SOFTKEY2);
		assertEquals(0, num("subScreen"));

	}

	@Test
	public void helpHasSixPagesThatWrapRound() throws Exception {
		select(5);
		assertEquals(4, num("subScreen"));
		// Down steps through six pages and wraps from 5 back to 0; 2 steps back from 0 to 5.
		for (int page = 1; page <= 6; page++) {
			press(KEY_DOWN_ARROW);
			assertEquals(page % 6, num("helpPage"));
		}
		press(KEY_NUM2);
		assertEquals(5, num("helpPage"));
		press(KEY_SOFTKEY2);
		assertEquals(0, num("subScreen"));
	}

	@Test
	public void aboutShowsTheCreditsUntilBack() throws Exception {
		select(6);
		assertEquals(5, num("subScreen"));
		assertEquals(0xffffff, pixel(170, 5));
		// Soft key 3 keeps the about screen; only the right soft key leaves it.
		press(KEY_SOFTKEY3);
		assertEquals(5, num("subScreen"));
		press(KEY_SOFTKEY2);
		assertEquals(0, num("subScreen"));
	}
}
