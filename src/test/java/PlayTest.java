/*
 * Plays a fresh game for each test and drives it only through canvas key events and short pauses.
 * The tests cover walking in eight directions, camera follow and blocking tiles, strikes and
 * level-gated combos, kills and experience, dash, spin, recovery and potions, and spending
 * level-up points. State is changed directly inside whilePaused, and the tests then poll fields
 * until the game reacts. Progress is read through hero fields and named game fields such as phase,
 * where 22 is play and 24 is the level-up screen.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_DOWN_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_LEFT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_RIGHT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
import static com.nokia.mid.ui.FullCanvas.KEY_UP_ARROW;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest extends GameTestBase {
	/**
	 * Registered once for the whole class, so any SMS the game sends during these tests reaches
	 * the recording network.
	 */
	@BeforeClass
	public static void paidNetwork() {
		TestSmsNetwork.register();
	}

	@Before
	public void inPlay() throws Exception {
		newGame();
	}

	/**
	 * Waits until the hero is in state 0 or 1, where a strike can start, then presses 5 until
	 * state 6 (striking) appears. Two calls in a row therefore form one attempted combo.
	 */
	private static void strike() throws Exception {
		assertWithin(3000, "the hero free to strike", () -> hero().state == 0 || hero().state == 1);
		pressUntil(KEY_NUM5, 2000, "a strike", () -> hero().state == 6);
	}

	@Test
	public void walksEightWaysScrollsAndStopsAtABlock() throws Exception {
		whilePaused(() -> hero().dodge = 100); // no blow lands to stop the walk
		placeHero(300, 300, 200, 200);
		// Row d of keys, row d of signs and the expected moveDir all share the index d. For
		// example, d = 4 holds up and left, so both x and y must shrink.
		int[][] keys = { { KEY_LEFT_ARROW }, { KEY_RIGHT_ARROW }, { KEY_UP_ARROW }, { KEY_DOWN_ARROW },
				{ KEY_UP_ARROW, KEY_LEFT_ARROW }, { KEY_DOWN_ARROW, KEY_RIGHT_ARROW },
				{ KEY_UP_ARROW, KEY_RIGHT_ARROW }, { KEY_DOWN_ARROW, KEY_LEFT_ARROW } };
		int[][] signs = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 } };
		// Right comes first, so the camera is still at its starting point when the camera-follow
		// check at dir 1 runs.
		int[] order = { 1, 0, 2, 3, 4, 5, 6, 7 }; // right first: from screen x 100 the camera follows at once
		for (int i = 0; i < 8; i++) {
			int dir = order[i];
			Actor hero = hero();
			int x = hero.worldX;
			int y = hero.worldY;
			int cameraX = num("cameraX");
			// The 150 ms gap between the keys of a diagonal lets both presses take effect before
			// the 500 ms walk.
			for (int k = 0; k < keys[dir].length; k++) {
				canvas.keyPressed(keys[dir][k]);
				pause(150);
			}
			pause(500);
			for (int k = 0; k < keys[dir].length; k++) {
				canvas.keyReleased(keys[dir][k]);
			}
			assertEquals(dir, hero.moveDir);
			assertEquals("x of direction " + dir, signs[dir][0], Integer.signum(hero.worldX - x));
			assertEquals("y of direction " + dir, signs[dir][1], Integer.signum(hero.worldY - y));
			if (dir == 1) {
				assertTrue("the camera follows", num("cameraX") > cameraX);
			}
			// The 200 ms pause lets the motion settle after release. The position must then stay
			// fixed for another 300 ms.
			pause(200);
			int stopX = hero.worldX;
			pause(300);
			assertEquals("stops when the key is let go", stopX, hero.worldX);
		}

		// Holding right for 1500 ms from (50, 50) must end at exactly x 94 with y unchanged, where
		// the walk is expected to stop.
		placeHero(50, 50, 0, 0);
		hold(KEY_RIGHT_ARROW, 1500);
		assertEquals(94, hero().worldX);
		assertEquals(50, hero().worldY);

		// The tiles array and the enemy are captured outside the lambda so that both edits land
		// inside the same paused step. Cells 209 and 210 (10 * 20 + 9 and 10 * 20 + 10) are set to
		// tile 102 next to each other.
		final int[] tiles = (int[]) get("mapTiles");
		final Actor enemy = enemies()[0];
		placeHero(300, 270, 200, 200);
		whilePaused(() -> {
			tiles[10 * 20 + 9] = 102;
			tiles[10 * 20 + 10] = 102;
			enemy.setEquip(10);
			enemy.worldX = 300;
			enemy.worldY = 360; // low on the screen, below the block, the hero above it
		});
		pause(2000);
		// Over 2 seconds the enemy may climb at most 10 from y 360 toward the hero before the
		// block holds it.
		assertTrue("a block stops an enemy low on the screen", enemy.worldY >= 350);
	}

	@Test
	public void strikesAndCombosByLevelKillAnEnemyForItsExp() throws Exception {
		sturdyHero();
		strike();
		strike();
		assertEquals("no double strike at level 1", 0, hero().attackType);
		// This pause lets the level-1 strikes finish before the level change, so the next pair
		// starts a fresh combo.
		pause(1500);
		whilePaused(() -> hero().level = 3);
		strike();
		strike();
		assertEquals("double strike at level 3", 2, hero().attackType);

		// Waits for an enemy that is not in state 5 and whose screenX lies in 0..175, so that it
		// is on the screen.
		assertWithin(15000, "an enemy", () -> {
			for (Actor enemy : enemies()) {
				if (enemy.state != 5 && enemy.screenX >= 0 && enemy.screenX < 176) {
					return true;
				}
			}
			return false;
		});
		pressUntil(KEY_NUM5, 20000, "a kill", () -> hero().exp > 0);
		pause(300);
		// Enemies in state 8 are counted as dead. Each must add exactly 100 exp, so two kills give
		// 200, and a kill counted twice would fail.
		int dead = 0;
		for (Actor enemy : enemies()) {
			if (enemy.state == 8) {
				dead++;
			}
		}
		assertTrue(dead > 0);
		assertEquals("100 exp a kill, once", 100 * dead, hero().exp);
		assertTrue("the enemies struck back", hero().hp < 1000);
		assertEquals("the first kill opens the first pay page", 1, TextPager.pageIndex);
	}

	@Test
	public void dashSpinRecoverAndPotion() throws Exception {
		// Setting hp to 50 leaves room for the later recovery to raise it.
		whilePaused(() -> hero().hp = 50);
		final int x = hero().worldX;
		pressUntil(KEY_NUM0, 2000, "a dash", () -> hero().state == 6 && hero().attackType == 5);
		assertWithin(1000, "the dash moves the hero", () -> hero().worldX != x);
		assertWithin(2000, "the dash ends", () -> hero().state == 0);
		pressUntil(KEY_NUM1, 2000, "a spin", () -> hero().state == 6 && hero().attackType == 6);
		assertWithin(2000, "the spin ends", () -> hero().state == 0);
		final int hp = hero().hp;
		pressUntil(KEY_POUND, 2000, "recovering", () -> hero().state == 7);
		// Recovery adds 10 capped at maxHp. For example, hp 50 with maxHp 1000 gives 60.
		assertEquals(Math.min(hp + 10, hero().maxHp), hero().hp);
		assertWithin(2000, "recovered", () -> hero().state == 0);

		int[] bag = (int[]) get("inventory");
		// Key 5 stays held while 3 is pressed, and the combination must drop hero.potions to 2 and
		// put the hero into state 7.
		canvas.keyPressed(KEY_NUM5);
		pause(150);
		pressUntil(KEY_NUM3, 3000, "a potion", () -> hero().potions == 2);
		canvas.keyReleased(KEY_NUM5);
		assertEquals(7, hero().state);
		// Only the first 18 inventory slots are scanned, and slots holding item 6 must number 2,
		// matching the potions field.
		int potionsInBag = 0;
		for (int i = 0; i < 18; i++) {
			if (bag[i] == 6) {
				potionsInBag++;
			}
		}
		assertEquals(2, potionsInBag);
	}

	@Test
	public void levelUpSpendsTwoPoints() throws Exception {
		// Reaching 100 exp must open the level-up screen, raise the level to 2, reset exp to 0 and
		// grant 2 free points.
		whilePaused(() -> hero().exp = 100);
		assertWithin(2000, "the level-up screen", () -> num("phase") == 24);
		assertEquals(2, hero().level);
		assertEquals(0, hero().exp);
		assertEquals(2, num("freeSkillPoints"));
		// Left spends a point on the current stat row and right takes it back, so free points go
		// 2, 1, 0, 1, 0.
		pressUntil(KEY_LEFT_ARROW, 2000, "a point on strength", () -> num("freeSkillPoints") == 1);
		pressUntil(KEY_DOWN_ARROW, 2000, "agility", () -> num("statRow") == 1);
		pressUntil(KEY_LEFT_ARROW, 2000, "a point on agility", () -> num("freeSkillPoints") == 0);
		pressUntil(KEY_RIGHT_ARROW, 2000, "the point taken back", () -> num("freeSkillPoints") == 1);
		pressUntil(KEY_LEFT_ARROW, 2000, "the point again", () -> num("freeSkillPoints") == 0);
		// The cursor walks down through rows 2 to 4 before softkey 3 confirms and play resumes in
		// phase 22.
		for (int row = 2; row <= 4; row++) {
			final int next = row;
			pressUntil(KEY_DOWN_ARROW, 2000, "row " + row, () -> num("statRow") == next);
		}
		pressUntil(KEY_SOFTKEY3, 2000, "confirmed", () -> num("phase") == 22);
		Actor hero = hero();
		assertEquals(6, hero.strength);
		assertEquals(6, hero.agility);
		assertEquals(12, hero.attack);
		assertEquals(6, hero.dodge);
		assertEquals(hero.maxHp, hero.hp);
		// After confirming, hp is refilled to maxHp and the next level needs 200 exp.
		assertEquals(200, hero.maxExp);
	}
}
