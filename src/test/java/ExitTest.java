import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class ExitTest extends GameTestBase {
	@Test
	public void exitClosesTheStoresAndEndsTheMidlet() throws Exception {
		toMenu();
		while (num("menuCursor") != 7) {
			press(-3);
		}
		press(-5);
		assertWithin(3000, "the exit", () -> canvas.exitRequested);
		assertWithin(3000, "the game loop ends", () -> get("gameThread") == null);
		try {
			((RecordStore) get("progressStore")).getNumRecords();
			fail("the save store is still open");
		} catch (RecordStoreNotOpenException expected) {
		}
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
