/*
 * Covers declining a pay page and the line wrapping that lays out page text. Declining must return
 * the game to the menu (screenState 1) and re-arm the pager at index 0. Wrapping must split each
 * page and one long sentence into lines no wider than 160 pixels without losing any characters.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PayPageTest extends GameTestBase {
	@Test
	public void unpaidThePageIsReArmedAndTheGameGoesBackToTheMenu() throws Exception {
		newGame();
		fightToTheFirstPayPage();
		assertEquals(1, TextPager.pageIndex);
		// A black pixel at (5, 200) shows that the pay page is drawn over the play screen.
		assertEquals("the page", 0x000000, pixel(5, 200));
		pressUntil(KEY_NUM5, 3000, "the menu", () -> num("screenState") == 1);
		assertFalse(TextPager.active);
		// The index falls back to 0 when the page is declined, and the next assert shows that
		// TextPager.init does not restore index 1 afterwards.
		assertEquals("re-armed", 0, TextPager.pageIndex);
		TextPager.init();
		assertEquals("nothing bought", 0, TextPager.pageIndex);
	}

	@Test
	public void wrapKeepsEveryLineWithinTheWidth() throws Exception {
		Font font = Font.getFont(0, 0, 8);
		String[] texts = { TextPager.pages[0], TextPager.pages[1], TextPager.pages[2],
				"a long line of plain letters that must be cut into several lines" };
		for (int t = 0; t < texts.length; t++) {
			String[] lines = TextPager.wrap(texts[t], font, 160);
			StringBuffer joined = new StringBuffer();
			for (int i = 0; i < lines.length; i++) {
				assertTrue(lines[i], font.stringWidth(lines[i]) <= 160);
				joined.append(lines[i]);
			}
			// Every sample text is wider than 160 at this font, so it must break at least once.
			// Joining the lines with no separator must give back the exact text, so wrap drops no
			// characters, spaces included.
			assertTrue(lines.length > 1);
			assertEquals(texts[t], joined.toString());
		}
	}
}
