/*
 * Moves the main menu to its last item and selects it, then expects the exit flag, the end of the
 * game loop, a closed save store and a different current MIDlet.
 */
import static com.nokia.mid.ui.FullCanvas.KEY_LEFT_ARROW;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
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
			press(KEY_LEFT_ARROW);
		}
		press(KEY_SOFTKEY3);
		assertWithin(3000, "the exit", () -> canvas.exitRequested);
		assertWithin(3000, "the game loop ends", () -> get("gameThread") == null);
		// A closed record store throws RecordStoreNotOpenException on any query.
		try {
			((RecordStore) get("progressStore")).getNumRecords();
			fail("the save store is still open");
		} catch (RecordStoreNotOpenException expected) {
		}
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
