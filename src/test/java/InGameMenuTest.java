/*
 * End-to-end checks of the in-game menu, its music and the pause, each from a new game in play on
 * stage 1. Tabs change by the right arrow, bag slots are reached by down and left, the system tab
 * leads to quit, help and settings, and the right soft key pauses.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_DOWN_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_LEFT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_RIGHT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY2;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
import static com.nokia.mid.ui.FullCanvas.KEY_UP_ARROW;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class InGameMenuTest extends GameTestBase {
	@Before
	public void inPlay() throws Exception {
		newGame();
	}

	private static void tab(final int index) throws Exception {
		// One press per tab step, each awaited before the next, until index is shown.
		while (num("tabIndex") != index) {
			final int before = num("tabIndex");
			pressUntil(KEY_RIGHT_ARROW, 2000, "the next tab", () -> num("tabIndex") != before);
		}
	}

	@Test
	public void tabsShowAttributesBagSkillsAndSystem() throws Exception {
		final int[] bag = (int[]) get("inventory");
		pressUntil(KEY_SOFTKEY1, 2000, "the in-game menu", () -> num("phase") == 25);
		assertEquals(0, num("tabIndex"));

		tab(1);
		// whilePaused ends back in play, so the menu is opened again on the bag tab.
		whilePaused(() -> bag[3] = 3);
		pressUntil(KEY_SOFTKEY1, 2000, "the in-game menu", () -> num("phase") == 25);
		tab(1);
		// The cursor counts from 1 for the first slot, 0 being the tab row, so cursor 4 below
		// stands for bag[3].
		pressUntil(KEY_DOWN_ARROW, 2000, "the bag's first slot", () -> num("inventoryCursor") == 1);
		final int potions = hero().potions;
		pressUntil(KEY_SOFTKEY3, 2000, "a potion drunk", () -> bag[0] == 0);
		assertEquals(potions - 1, hero().potions);
		pressUntil(KEY_DOWN_ARROW, 2000, "the fourth slot", () -> num("inventoryCursor") == 4);
		// Equipping moves the item from its bag slot into bag[20] and empties the slot.
		pressUntil(KEY_SOFTKEY3, 2000, "the weapon equipped", () -> bag[20] == 3);
		assertEquals(0, bag[3]);
		// Left leads to the equipped column, whose cursor 21 stands for bag[20].
		pressUntil(KEY_LEFT_ARROW, 2000, "the equipped column", () -> num("inventoryCursor") == 19);
		pressUntil(KEY_DOWN_ARROW, 2000, "the next equipped slot", () -> num("inventoryCursor") == 20);
		pressUntil(KEY_DOWN_ARROW, 2000, "the weapon's slot", () -> num("inventoryCursor") == 21);
		pressUntil(KEY_SOFTKEY3, 2000, "the weapon back in the bag", () -> bag[20] == 0);
		// The unequipped item returns to bag[0], the slot the drink left empty.
		assertEquals(3, bag[0]);
		// 2 moves the cursor up to the tab row.
		pressUntil(KEY_NUM2, 3000, "up to the tabs", () -> num("inventoryCursor") == 0);
		pressUntil(KEY_SOFTKEY2, 2000, "back to play", () -> num("phase") == 22);

		whilePaused(() -> hero().level = 3);
		pressUntil(KEY_SOFTKEY1, 2000, "the in-game menu", () -> num("phase") == 25);
		// Tab 2 is passed with level 3 set; on tab 3, subCursor 0, 1 and 2 are quit, help and
		// settings.
		tab(2);
		tab(3);
		pressUntil(KEY_DOWN_ARROW, 2000, "help", () -> num("subCursor") == 1);
		pressUntil(KEY_SOFTKEY3, 2000, "the help pages", () -> num("subMenu") == 1);
		pressUntil(KEY_DOWN_ARROW, 2000, "the next help page", () -> num("helpPage") == 1);
		pressUntil(KEY_SOFTKEY2, 2000, "back to the system tab", () -> num("subMenu") == 0);
		pressUntil(KEY_UP_ARROW, 2000, "quit", () -> num("subCursor") == 0);
		pressUntil(KEY_SOFTKEY3, 2000, "back to the main menu", () -> num("screenState") == 1);
	}

	@Test
	public void theBattleMusicPlaysInPlayWhileTheSoundIsOn() throws Exception {
		final Player music = (Player) get("musicPlayer");
		// The state is read from the player object the canvas holds.
		assertWithin(3000, "the battle music", () -> music.getState() == Player.STARTED);
		pressUntil(KEY_SOFTKEY1, 2000, "the in-game menu", () -> num("phase") == 25);
		assertWithin(3000, "the music stops in the menu", () -> music.getState() != Player.STARTED);
		tab(3);
		pressUntil(KEY_DOWN_ARROW, 2000, "help", () -> num("subCursor") == 1);
		pressUntil(KEY_DOWN_ARROW, 2000, "settings", () -> num("subCursor") == 2);
		pressUntil(KEY_SOFTKEY3, 2000, "the settings", () -> num("subMenu") == 2);
		// In settings, soft key 3 turns soundOn off, and returning to play must not start the
		// music again.
		pressUntil(KEY_SOFTKEY3, 2000, "the sound off", () -> !((Boolean) get("soundOn")).booleanValue());
		pressUntil(KEY_SOFTKEY2, 2000, "back to the system tab", () -> num("subMenu") == 0);
		pressUntil(KEY_SOFTKEY2, 2000, "back to play", () -> num("phase") == 22);
		// Gives the game loop time to restart the music, were it going to.
		pause(500);
		assertTrue(music.getState() != Player.STARTED);
		assertFalse(((Boolean) get("soundOn")).booleanValue());
	}

	@Test
	public void pausesOnTheRightSoftKeyOrWhenHiddenAndResumesWith5() throws Exception {
		pressUntil(KEY_SOFTKEY2, 2000, "the pause", () -> num("phase") == 27);
		final int hp = hero().hp;
		final int x = hero().worldX;
		// While paused, a move key and soft key 3 change neither the hero nor the phase.
		press(KEY_NUM4);
		press(KEY_SOFTKEY3);
		pause(1000);
		assertEquals(27, num("phase"));
		assertEquals(hp, hero().hp);
		assertEquals(x, hero().worldX);
		pressUntil(KEY_NUM5, 2000, "play again", () -> num("phase") == 22);
		pause(600);

		// hideNotify pauses the game by itself, as the platform calls it when the canvas is
		// hidden.
		canvas.hideNotify();
		assertEquals(27, num("phase"));
		pressUntil(KEY_NUM5, 2000, "play again", () -> num("phase") == 22);
	}
}
