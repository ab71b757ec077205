import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY2;
import static com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY3;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator (one per test JVM) and drives its canvas as a player's keys would. */
public abstract class GameTestBase {
	protected static RanMinMIDlet midlet;
	protected static RanMinCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RanMinMIDlet" });
		assertWithin(10000, "the MIDlet shows its canvas", () -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof RanMinCanvas);
		midlet = (RanMinMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (RanMinCanvas) Display.getDisplay(midlet).getCurrent();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	interface Scene {
		void set() throws Exception;
	}

	static void assertWithin(long millis, String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not seen within " + millis + " ms: " + what);
			}
			Thread.sleep(20);
		}
	}

	static void pause(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	/** A short key press: long enough for one frame of the game loop to see it. */
	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		pause(150);
		canvas.keyReleased(key);
		pause(250);
	}

	/** Holds the key until the check passes, then lets it go. */
	static void pressUntil(int key, long millis, String what, Check check) throws Exception {
		canvas.keyPressed(key);
		try {
			assertWithin(millis, what, check);
		} finally {
			canvas.keyReleased(key);
		}
		pause(250);
	}

	static void hold(int key, long millis) throws InterruptedException {
		canvas.keyPressed(key);
		pause(millis);
		canvas.keyReleased(key);
		pause(150);
	}

	static Object get(String name) throws Exception {
		Field field = RanMinCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	static int num(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field field = RanMinCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = RanMinCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(canvas, args);
	}

	static Actor hero() throws Exception {
		return (Actor) get("player");
	}

	static Actor[] enemies() throws Exception {
		return (Actor[]) get("enemies");
	}

	/** Paints the canvas into an image, in turn with the game's own paints, and returns the pixel at x, y. */
	static int pixel(final int x, final int y) throws Exception {
		final Image image = Image.createImage(176, 208);
		final int[] done = { 0 };
		for (int tries = 0; done[0] != 1; tries++) {
			if (tries == 5) {
				throw new AssertionError("the screen does not paint");
			}
			done[0] = 0;
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					try {
						canvas.paint(image.getGraphics());
						done[0] = 1;
					} catch (RuntimeException e) {
						// painted while the screen's images were loading
						done[0] = 2;
					}
				}
			});
			assertWithin(3000, "a paint", () -> done[0] != 0);
			pause(100);
		}
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Back to the main menu with the cursor on its first item, the way a finished game returns there. */
	static void toMenu() throws Exception {
		set("screenState", Integer.valueOf(101));
		assertWithin(5000, "the main menu", () -> num("screenState") == 1 && num("subScreen") == 0);
		pause(300);
	}

	/** From the menu: a new game, the story and the first talk skipped, in play on stage 1. */
	static void newGame() throws Exception {
		toMenu();
		pressUntil(KEY_SOFTKEY3, 3000, "a new game", () -> num("screenState") == 2);
		pressUntil(KEY_NUM5, 5000, "the first talk", () -> num("phase") == 26);
		pressUntil(KEY_NUM0, 3000, "play", () -> num("phase") == 22);
	}

	/** Pauses the game (right soft key), lets the test set the scene, and resumes with 5. */
	static void whilePaused(Scene scene) throws Exception {
		pressUntil(KEY_SOFTKEY2, 3000, "the pause", () -> num("phase") == 27);
		scene.set();
		pressUntil(KEY_NUM5, 3000, "play again", () -> num("phase") == 22);
		pause(600); // the game sleeps this long after resuming
	}

	/** Puts the hero at a place of the map, the camera as the game keeps it. */
	static void placeHero(final int worldX, final int worldY, final int cameraX, final int cameraY)
			throws Exception {
		whilePaused(() -> {
			hero().worldX = worldX;
			hero().worldY = worldY;
			set("cameraX", Integer.valueOf(cameraX));
			set("cameraY", Integer.valueOf(cameraY));
			set("needsFullRedraw", Boolean.TRUE);
		});
	}

	/** A hero who neither falls nor goes up a level while a test fights. */
	static void sturdyHero() throws Exception {
		whilePaused(() -> {
			hero().maxHp = 1000;
			hero().hp = 1000;
			hero().maxExp = 1000;
		});
	}

	/** Strikes until the first kill of stage 1 opens the first pay page, and reads it through. */
	static void fightToTheFirstPayPage() throws Exception {
		sturdyHero();
		pressUntil(KEY_NUM5, 30000, "the first kill opens the first page", () -> TextPager.active);
		assertWithin(5000, "the page read", () -> TextPager.finished);
	}
}
