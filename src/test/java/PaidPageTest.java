/*
 * Checks that buying the first pay page lets play go on and that the purchase is kept. A recording
 * SMS network is set up and a new game is fought to the first pay page, which is then confirmed
 * with key 5. The test then expects exactly one recorded message, screenState 2 and phase 22, and
 * page index 1 still set after TextPager.init.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PaidPageTest extends GameTestBase {
	@Test
	public void paidPlayGoesOnAndTheBoughtPageIsKept() throws Exception {
		// Registered before the game starts, so the message sent by the purchase ends up in
		// network.sent.
		TestSmsNetwork network = TestSmsNetwork.register();
		newGame();
		fightToTheFirstPayPage();
		pressUntil(KEY_NUM5, 3000, "the page bought", () -> !TextPager.active);
		assertEquals(1, network.sent.size());
		assertEquals("sms://11024 51153", network.sent.elementAt(0));
		pause(500);
		assertEquals(2, num("screenState"));
		assertEquals(22, num("phase"));
		assertEquals(1, TextPager.pageIndex);
		TextPager.init();
		assertEquals("remembered", 1, TextPager.pageIndex);
		assertFalse(TextPager.active);
	}
}
