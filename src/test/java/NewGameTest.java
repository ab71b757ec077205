/*
 * Follows a new game from the menu through the story text and first talk into stage 1 and checks
 * its map and screen, then loads every stage's map and every level's talk directly to check their
 * sizes and that each talk ends.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTestBase {
	@Test
	public void newGameTellsTheStoryThenTheFirstTalkThenPlaysStageOne() throws Exception {
		toMenu();
		pressUntil(KEY_SOFTKEY3, 3000, "a new game", () -> num("screenState") == 2);
		assertEquals(30, num("phase"));
		assertWithin(5000, "the story text", () -> num("introStep") == 1);
		pressUntil(KEY_NUM5, 5000, "the first talk", () -> num("phase") == 26);
		// The first talk opens with speaker 4 and moves on to speaker 0 with a different line.
		assertEquals(4, num("speakerId"));
		final String first = (String) get("dialogText");
		assertTrue(first.length() > 0);
		while (num("speakerId") == 4) {
			press(KEY_NUM5);
		}
		assertEquals(0, num("speakerId"));
		assertTrue(!first.equals(get("dialogText")));
		assertEquals(26, num("phase"));
		// 0 ends the talk, and play starts with levelIndex already at 2.
		pressUntil(KEY_NUM0, 2000, "play", () -> num("phase") == 22);
		assertEquals(2, num("levelIndex"));

		assertEquals(1, num("stage"));
		int[] tiles = (int[]) get("mapTiles");
		// Tiles are indexed row * 20 + column, so these are row 1, columns 1 and 4.
		assertEquals(1, tiles[1 * 20 + 1]);
		assertEquals(102, tiles[1 * 20 + 4]);
		assertEquals("the ground", 0x468c3c, pixel(20, 180));
		assertEquals("a blocking tile", 0x6e6464, pixel(140, 40));
		// The centre of the hero's 32-pixel frame.
		assertEquals("the hero", 0x1e5adc, pixel(hero().screenX + 16, hero().screenY + 16));
	}

	@Test(timeout = 60000)
	public void everyStageHasAMapAndEveryLevelATalkThatEnds() throws Exception {
		toMenu();
		for (int stage = 1; stage <= 12; stage++) {
			set("stage", Integer.valueOf(stage));
			set("mapTiles", null);
			call("loadMap", new Class[0]);
			assertEquals(20, num("mapColumns"));
			assertEquals(20, num("mapRows"));
			assertEquals(32, num("tileWidth"));
			assertEquals(32, num("tileHeight"));
			assertEquals(0, num("triggerCount"));
			// 400 tiles of the 20 by 20 map plus 22 further entries.
			assertEquals(422, ((int[]) get("mapTiles")).length);
		}
		set("stage", Integer.valueOf(1));
		for (int level = 1; level <= 11; level++) {
			set("levelIndex", Integer.valueOf(level));
			call("loadDialog", new Class[] { int.class }, Integer.valueOf(level));
			int lines = 0;
			// readDialogLine is called until levelIndex moves on, each call leaving a line or null
			// in dialogText; the test's timeout bounds this loop.
			while (num("levelIndex") == level) {
				set("dialogText", null);
				call("readDialogLine", new Class[0]);
				String text = (String) get("dialogText");
				if (text != null) {
					lines++;
					assertTrue(text.length() <= 26);
					assertTrue(num("speakerId") >= 0 && num("speakerId") <= 14);
				}
			}
			// Each talk has from 1 to 4 lines.
			assertTrue("the talk of level " + level, lines > 0 && lines < 5);
		}
	}
}
