/*
 * Starts the game with no input and checks that a logo screen is drawn and then replaced by the
 * menu within 12 seconds, with pixel colours showing each screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void showsTheLogoThenTheMenuAfterTheLogoTime() throws Exception {
		// The logo counts as shown only once screenState is 0 and logoImage1 is loaded.
		assertWithin(3000, "the logo", () -> num("screenState") == 0 && get("logoImage1") != null);
		assertEquals(0xc82828, pixel(88, 104));
		assertWithin(12000, "the menu", () -> num("screenState") == 1);
		assertEquals(0, num("subScreen"));
		assertEquals(0xb48c3c, pixel(88, 20));
	}
}
