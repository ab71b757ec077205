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

	private static void select(int item) throws Exception {
		while (num("menuCursor") != item) {
			press(-4);
		}
		press(-5);
	}

	@Test
	public void cursorSkipsContinueBeforeAGameAndLoadWithoutASave() throws Exception {
		assertEquals(0, num("menuCursor"));
		press(-4);
		assertEquals(3, num("menuCursor"));
		press(-3);
		assertEquals(0, num("menuCursor"));
		press(-3);
		assertEquals(7, num("menuCursor"));
		press(54);
		assertEquals(0, num("menuCursor"));

		newGame();
		toMenu();
		press(-4);
		assertEquals(1, num("menuCursor"));
		press(-4);
		assertEquals(3, num("menuCursor"));
	}

	@Test
	public void recordsSayNoneBeforeAChiefFalls() throws Exception {
		select(4);
		assertEquals(7, num("subScreen"));
		int[] times = (int[]) call("loadBestTimes", new Class[0]);
		for (int i = 0; i < 4; i++) {
			assertTrue(times[i] <= 0);
		}
		assertEquals(0xffffff, pixel(150, 40));
		press(-7);
		assertEquals(0, num("subScreen"));
	}

	@Test
	public void settingsToggleTheBattleMusic() throws Exception {
		select(3);
		assertEquals(3, num("subScreen"));
		press(-5);
		assertFalse(((Boolean) get("soundOn")).booleanValue());
		press(53);
		assertTrue(((Boolean) get("soundOn")).booleanValue());
		press(-7);
		assertEquals(0, num("subScreen"));

	}

	@Test
	public void helpHasSixPagesThatWrapRound() throws Exception {
		select(5);
		assertEquals(4, num("subScreen"));
		for (int page = 1; page <= 6; page++) {
			press(-2);
			assertEquals(page % 6, num("helpPage"));
		}
		press(50);
		assertEquals(5, num("helpPage"));
		press(-7);
		assertEquals(0, num("subScreen"));
	}

	@Test
	public void aboutShowsTheCreditsUntilBack() throws Exception {
		select(6);
		assertEquals(5, num("subScreen"));
		assertEquals(0xffffff, pixel(170, 5));
		press(-5);
		assertEquals(5, num("subScreen"));
		press(-7);
		assertEquals(0, num("subScreen"));
	}
}
