/*
 * Runs a complete action game on a fixed 176×208 full-screen Nokia canvas, with one worker thread
 * doing all of the logic and driving all of the painting. run() ticks about every 100 ms. A
 * screenState of 100 or more means a screen is waiting to be entered: its resources are loaded and
 * the 100 is removed. Otherwise updateState reads input, animateState advances logic and
 * repaintNow paints. The key callbacks only record pressedKey and clear held flags, and the tick
 * turns these into actions. Inside the game screen, phase selects play, dialog, panels, level-up,
 * loading and transitions, while stage and levelIndex pick the map and dialog blocks parsed from
 * text resources; progress and best stage times are kept in two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The loop is this object's own run(), started by startLoop on a new Thread; repaintNow uses
 * serviceRepaints, so each paint finishes before the next tick changes any state.
 */
public final class RanMinCanvas extends FullCanvas implements Runnable {
	/**
	 * Set at the start of every normal paint so that the paint* methods and the static
	 * drawColoredText can draw without a Graphics parameter.
	 */
	public static Graphics graphics = null;
	private Image logoImage1 = null;
	private Image logoImage2 = null;
	/**
	 * Main-menu sub-screen: 0 is the item list, 3 settings, 4 help, 5 credits and 7 best times,
	 * matching the cases in updateMenu, updateMenuAnimation and paintMenu.
	 */
	private int subScreen;
	/**
	 * Main-menu item 0 to 7, handled in updateMenu as new game, continue, load, settings, records,
	 * help, credits and exit; it also picks a 19-pixel row of the menu font image.
	 */
	private int menuCursor;
	/**
	 * Help page 0 to 5, wrapping at both ends; the main-menu help and the in-game system help both
	 * use it.
	 */
	private int helpPage;
	/**
	 * In both settings screens, 0 selects the sound toggle and 1 the effects toggle.
	 */
	private int settingsItem;
	/**
	 * Three-step animation counter 0..2 that advances every second tick on the menu, on the
	 * settings screen and in the in-game settings; it drives the bird frame, the sword frame and
	 * the bobbing cursor.
	 */
	private int menuFrame;
	private Image swordImage = null;
	private Image menuFontImage = null;
	private Image menuImage = null;
	private Image fireImage = null;
	private Image birdImage = null;
	private Image fontImage = null;
	private Image setupImage = null;
	/**
	 * Curtain style for drawTransition (0, 1 or 2). In phase 31 it also sequences a stage change:
	 * 2 means the new map is still to be loaded, and 1 means the map is loaded and play should
	 * resume.
	 */
	private int transitionType;
	/**
	 * Tab of the in-game panel (phase 25): 0 attributes, 1 equipment, 2 skills, 3 system; left and
	 * right wrap within 0..3.
	 */
	private int tabIndex;
	/**
	 * Sub-state while screenState is 2: 20 opening curtain, 21 closing curtain before game over or
	 * the ending, 22 play, 23 game over, 24 level-up points, 25 tab panel, 26 dialog, 27 pause, 28
	 * saving bar, 29 loading bar, 30 intro text, 31 stage change, 32 ending text.
	 */
	private int phase;
	/**
	 * Map block id looked up in map.txt, from 1 to 12. Stages 3, 6, 9 and 12 hold a single special
	 * enemy in slot 0 and have no random spawning.
	 */
	private int stage;
	/**
	 * Dialog block id looked up in dialog1.txt. It rises by one each time a block ends, and
	 * several map triggers fire on particular values of it.
	 */
	private int levelIndex;
	/**
	 * Map size in tiles and tile size in pixels, read by loadMap. The map's pixel size
	 * (tileWidth*mapColumns by tileHeight*mapRows) bounds the camera and the spawn checks.
	 */
	private int mapColumns;
	private int mapRows;
	private int tileCount;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Top-left corner of the visible 176×208 window in map pixels. Every actor keeps world =
	 * camera + screen.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Pixels the camera moved this tick: ±4, or less at a map edge. scrollMapBuffer consumes these
	 * values and resets them to 0 when it shifts the cached background.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Count of enemies counted as in play. spawnEnemy adds nothing once it reaches 4.
	 */
	private int activeEnemies;
	/**
	 * Number of attack inputs stored in comboHistory, and the ticks since the last one;
	 * recordCombo drops the sequence after more than 10 quiet ticks.
	 */
	private int comboLength;
	private int comboTimer;
	/**
	 * Index into the speaker name table in drawDialog, read from the number in front of each
	 * dialog line.
	 */
	private int speakerId;
	/**
	 * Points still to spend on the level-up screen; each level up sets it to 2.
	 */
	private int freeSkillPoints;
	/**
	 * Level-up row: 0..3 are the four attributes and 4 is the confirm button; up and down wrap.
	 */
	private int statRow;
	/**
	 * Cursor 0..3 in the system tab: exit, help, settings, save.
	 */
	private int subCursor;
	/**
	 * System tab view: 0 the list, 1 help, 2 settings.
	 */
	private int subMenu;
	/**
	 * 0 means the tab bar, 1 to 18 are the bag slots and 19 to 23 the equipment slots; the item
	 * under the cursor is always inventory[inventoryCursor - 1].
	 */
	private int inventoryCursor;
	/**
	 * Step of the phase-30 intro: 0 is the curtain over the main menu, 1 the fading text pages, 2
	 * the closing curtain.
	 */
	private int introStep;
	/**
	 * Number of six-int records in triggerData, read from the map's n tag. sortedY has room for at
	 * most five of them.
	 */
	private int triggerCount;
	/**
	 * Which exit of a corridor stage (2, 5, 8, 11) was reached: 0 is the top-left exit back to the
	 * previous stage, 1 the far corner onward.
	 */
	private int exitIndex;
	/**
	 * 0 logo, 1 menu, 2 game, 5 a screen drawn as a pause notice. Adding 100 to any of these means
	 * "enter that screen on the next tick", and run() stops looping once this becomes 5.
	 */
	private int screenState;
	/**
	 * Screen entered last; exitLogoState reads it to free the logo images once the logo is left.
	 */
	private int lastScreenState;
	/**
	 * Key code of the last press, reset to 0 on release. Handlers act on it every tick while the
	 * key stays down, which is why most of them sleep 200 ms after acting.
	 */
	private int pressedKey;
	/**
	 * Shared tick counter reused by every screen and phase for animation, typing speed and
	 * timeouts. Most transitions reset it to 0, and saveScore stores its value as the stage time.
	 */
	private int frameCounter;
	/**
	 * Screen restored when state 5 receives a key.
	 */
	private int resumeState;
	/**
	 * Counts enemy updates that produce no speech; once it passes 100 the message box is cleared.
	 */
	private int messageTimer;
	/**
	 * True only on the tick a plain attack (key 5 or key 3) starts; it tells recordCombo to append
	 * that attack to the chain.
	 */
	private boolean comboInput;
	/**
	 * needsFullRedraw makes drawGameWorld repaint the whole background from mapBuffer instead of
	 * only the rectangles under the actors. backgroundDirty also makes scrollMapBuffer redraw
	 * every tile instead of shifting the cache.
	 */
	private boolean needsFullRedraw;
	private boolean backgroundDirty;
	/**
	 * Attack types of the current combo; it holds at most five.
	 */
	private int[] comboHistory;
	/**
	 * 23 slots: 0..17 are the bag and 18..22 the equipment. Codes are 0 for empty, 1 to 5 for
	 * equipment that fits only slot code + 17, and 6 for a healing potion.
	 */
	private int[] inventory;
	/**
	 * Tile codes stored row by row; code minus 1 is the tileset frame. Codes above 100 block
	 * movement, and for codes above 101 the frame is code minus 101.
	 */
	private int[] mapTiles;
	/**
	 * Six ints per trigger: the first five are read from the map and the sixth is the record's own
	 * index. Entry 1 of each record is a map Y, which sortDrawOrder turns into a screen Y.
	 */
	private int[] triggerData;
	/**
	 * Screen Ys of the player, the four enemies and the triggers, sorted each paint to give the
	 * draw order.
	 */
	private int[] sortedY;
	/**
	 * Held flags: 0 left, 1 right, 2 up, 3 down, 4 key 5, 5 key 3. The update methods set them
	 * from pressedKey and keyReleased clears them.
	 */
	private boolean[] keysHeld;
	private String dialogText;
	private String messageText;
	private InputStream dialogStream;
	/**
	 * Player and four enemy slots. allocateStage recreates them, and some stages swap in other
	 * enemy kinds through different Actor constructor arguments.
	 */
	private Actor player;
	private Actor[] enemies;
	/**
	 * Game images are loaded once, on the first allocateStage (guarded by mapTileset); enemyImage
	 * is the exception and changes per stage.
	 */
	private Image mapTileset;
	private Image heroSprite;
	private Image enemyImage;
	private Image heroIcon;
	private Image equipImage;
	private Image fireDefeatImage;
	private Image fontDefeatImage;
	private Image figureImage;
	private Image goodsImage;
	private Image triangleImage;
	private Image commandImage;
	/**
	 * True while a game is running, which enables the menu's continue item; cleared on game over.
	 */
	private boolean stageStarted;
	private Thread gameThread = null;
	/**
	 * Cached background: mapBuffer holds the map as seen from the current camera, and scrollBuffer
	 * holds the previous copy that scrollMapBuffer shifts by the scroll delta.
	 */
	private javax.microedition.lcdui.Graphics mapBufferGraphics = null;
	private javax.microedition.lcdui.Image mapBuffer = null;
	private javax.microedition.lcdui.Graphics scrollBufferGraphics = null;
	private javax.microedition.lcdui.Image scrollBuffer = null;
	private RanMinMIDlet midlet = null;
	/**
	 * soundOn gates updateMusic. compactLayout, set false in the constructor, skips the filled
	 * panel backgrounds when true.
	 */
	private boolean soundOn;
	private boolean effectsOn;
	private boolean compactLayout;
	/**
	 * progressStore holds the one saved game as record 1; scoreStore holds best stage times as
	 * records 1 to 4.
	 */
	private RecordStore progressStore;
	private RecordStore scoreStore;
	private Player musicPlayer = null;
	/**
	 * Set by the exit menu item so that run() returns right after that update, before any paint.
	 */
	public boolean exitRequested = false;

	/**
	 * screenState starts at 100, so the first tick enters the logo. Both 176×208 buffers are
	 * allocated once here. If opening either store or the music fails, the fields after it stay
	 * null and the error is only printed.
	 */
	public RanMinCanvas(RanMinMIDlet midlet) {
		this.midlet = midlet;
		this.screenState = 100;
		this.lastScreenState = 0;
		this.mapBuffer = Image.createImage(176, 208);
		this.mapBufferGraphics = this.mapBuffer.getGraphics();
		this.scrollBuffer = Image.createImage(176, 208);
		this.scrollBufferGraphics = this.scrollBuffer.getGraphics();
		this.soundOn = true;
		this.effectsOn = true;
		this.compactLayout = false;
		TextPager.init();
		try {
			this.progressStore = RecordStore.openRecordStore("ranmin", true);
			this.scoreStore = RecordStore.openRecordStore("ranminscore", true);
			this.musicPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream("/sound/battle.mid"), "audio/midi");
		} catch (Exception e) {
			System.out.println("error");
		}
	}

	/**
	 * Starts the loop thread only when none is recorded; shutdown clears gameThread.
	 */
	public final void startLoop() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * All three set the in-game pause phase, so play resumes only after key 5; because showNotify
	 * does it too, returning to the canvas lands in pause. phase is only acted on while
	 * screenState is 2.
	 */
	public final void pauseGame() {
		phase = 27;
	}

	public final void hideNotify() {
		phase = 27;
	}

	public final void showNotify() {
		phase = 27;
	}

	/**
	 * While TextPager is active it owns the whole screen and none of the normal screens are drawn.
	 */
	public final void paint(Graphics canvasGraphics) {
		if (TextPager.active) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// pageIndex counts from 1, so page n is pages[n - 1]. Lines wrap at 160 px and are
			// drawn centred at x 88 with the TOP|HCENTER anchor (17), each 3 px below the previous
			// line.
			String[] lines = TextPager.wrap(
					TextPager.pages[TextPager.pageIndex - 1], font, 160);

			canvasGraphics.setClip(0, 0, 176, 208);
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 0, 176, 208);
			canvasGraphics.setColor(0xffffff);
			canvasGraphics.setFont(font);

			for (int i = lines.length - 1; i >= 0; --i) {
				canvasGraphics.drawString(lines[i], 88, 8 + i
						* (font.getHeight() + 3), 17);
			}
			// pageTimer counts paints of the page. After 20 the page is marked finished, and the
			// next key press lets run() close it.
			TextPager.pageTimer++;

			if (TextPager.pageTimer > 20) {
				TextPager.finished = true;
			}
			return;
		}
		// Every normal screen starts from a full black clear with the clip set to the whole
		// screen, which the sub-painters rely on.
		graphics = canvasGraphics;
		canvasGraphics.setClip(0, 0, 176, 208);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 176, 208);
		switch (this.screenState) {
		case 0:
			paintLogo();
			return;
		case 1:
			paintMenu();
			return;
		case 2:
			// The game screen first blits the cached background, then the phase drawing paints
			// over it.
			if (this.mapBuffer != null) {
				canvasGraphics.drawImage(this.mapBuffer, 0, 0, 0);
			}
			paintGame();
			return;
		case 5:
			canvasGraphics.setColor(0xffffff);
			canvasGraphics.fillRect(0, 0, 176, 208);
			canvasGraphics.setColor(0xffffff);
			canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			drawColoredText("暂停 . . . ", 70, 90, 0xffffff);

			if (frameCounter % 2 == 0) {
				canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				canvasGraphics.drawString("按任意键继续", 30, 120, 0);
			}
			break;
		}
	}

	/**
	 * Runs on the UI thread and only records the key; run() does the work. A press after a pager
	 * page is finished flags that page for dismissal.
	 */
	public final void keyPressed(int key) {
		if (TextPager.finished) {
			TextPager.keyHeld = true;
		}
		this.pressedKey = key;
	}

	/**
	 * Held directions and attack keys are cleared only while the game screen is showing; a flag
	 * left set keeps the player walking or attacking. Key 5's flag is also cleared whenever tab 3
	 * is selected.
	 */
	public final void keyReleased(int key) {
		TextPager.keyHeld = false;
		if (screenState == 2) {
			// 左
			if ((key == KEY_NUM4) || (key == KEY_LEFT_ARROW)) {
				keysHeld[0] = false;
			}
			// 右
			else if ((key == KEY_NUM6) || (key == KEY_RIGHT_ARROW)) {
				keysHeld[1] = false;
			}
			// 上
			else if ((key == KEY_NUM2) || (key == KEY_UP_ARROW)) {
				keysHeld[2] = false;
			}
			// 下
			else if ((key == KEY_NUM8) || (key == KEY_DOWN_ARROW)) {
				keysHeld[3] = false;
			}
			// fire
			else if ((key == KEY_NUM5) || (key == KEY_SOFTKEY3)) {
				keysHeld[4] = false;
			}

			else if ((key == KEY_NUM3)) {
				keysHeld[5] = false;
			}
		}
		if ((tabIndex == 3) && ((key == KEY_NUM5) || (key == KEY_SOFTKEY3)))
			keysHeld[4] = false;
		// Clearing pressedKey stops the per-tick handling of the last key.
		this.pressedKey = 0;
	}

	/**
	 * Main loop on the worker thread; each pass is one tick lasting at least 100 ms.
	 */
	public final void run() {
		while (screenState != 5) {
			// A finished pager page plus a key press closes it and restarts pageTimer. checkCode
			// with the two fixed strings then decides between re-entering the menu with the page
			// index stepped back and moving on to the next page.
			if (TextPager.active && TextPager.keyHeld && TextPager.finished) {
				TextPager.active = false;
				TextPager.finished = false;
				TextPager.pageTimer = 0;

				if (!TextPager.checkCode("11024", "51153")) {
					TextPager.pageIndex--;
					frameCounter = 0;
					this.screenState = 101;
					continue;
				}
				TextPager.nextPage();
				continue;
			}
			long startTime = System.currentTimeMillis();
			// Entry pass: exitLogoState reads lastScreenState before enterState overwrites it. No
			// logic or painting runs on this tick.
			if (this.screenState >= 100) {
				exitLogoState();
				enterState();
			} else {
				updateState();
				// The menu's exit item has already closed the stores and destroyed the MIDlet, so
				// the loop returns before painting.
				if (this.exitRequested) {
					return;
				}
				animateState();
				repaintNow();
			}
			if ((this.musicPlayer != null) && (this.soundOn)) {
				updateMusic();
			}
			long elapsed;
			// Pads each tick to 100 ms: a 30 ms tick sleeps 70 ms, and a 130 ms tick does not
			// sleep. Counts measured in ticks, such as the 20-tick curtains, are therefore roughly
			// tenths of a second.
			if ((elapsed = System.currentTimeMillis() - startTime) < 100L) {
				sleep(100 - (int) elapsed);
			}
		}
	}

	/**
	 * Errors while closing the music are only printed. screenState 5 is set only if both stores
	 * close without error, and that ends the run loop; gameThread is cleared either way, so
	 * startLoop could start a new thread.
	 */
	private void shutdown() {
		if (this.musicPlayer != null) {
			try {
				this.musicPlayer.close();
			} catch (Exception e) {
				System.out.println("关闭声音出错！");
			}
		}
		try {
			this.progressStore.closeRecordStore();
			this.scoreStore.closeRecordStore();
			this.screenState = 5;
		} catch (Exception e) {
		}
		this.gameThread = null;
	}

	/**
	 * Must run before enterState, which overwrites lastScreenState.
	 */
	private void exitLogoState() {
		switch (this.lastScreenState) {
		case 0:
			unloadLogoImages();
			break;
		}
	}

	/**
	 * Removes the pending marker: for example, 102 becomes 2 and starts a new game through
	 * initStage, 101 loads the menu images, and 100 loads the logo.
	 */
	private void enterState() {
		this.screenState -= 100;
		switch (this.screenState) {
		case 0:
			loadLogoImages();
			break;
		case 1:
			loadMenuImages();
			break;
		case 2:
			initStage();
		}

		this.lastScreenState = this.screenState;
	}

	/**
	 * Input pass. Any key still down adds 100 ms on top of the handlers' own sleeps, which slows
	 * repeats further.
	 */
	private void updateState() {
		switch (this.screenState) {
		case 0:
			skipLogo();
			break;
		case 1:
			updateMenu();
			break;
		case 2:
			updateGamePhase();
			break;
		case 5:
			if (this.pressedKey != 0) {
				this.screenState = this.resumeState;
				this.frameCounter = 0;
			}
			break;
		}
		if (this.pressedKey != 0) {
			sleep(100);
		}
	}

	/**
	 * Logic pass after input, using the same screen codes; state 5 only counts ticks for its
	 * blinking text.
	 */
	private void animateState() {
		switch (this.screenState) {
		case 0:
			updateLogo();
			break;
		case 1:
			updateMenuAnimation();
			break;
		case 2:
			updateGameLogic();
			break;
		case 5:
			this.frameCounter += 1;
		}
	}

	/**
	 * serviceRepaints returns only after paint has run, so the next tick never changes state in
	 * the middle of a paint.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	private void unloadLogoImages() {
		this.logoImage1 = null;
		this.logoImage2 = null;
	}

	private void loadLogoImages() {
		try {
			this.logoImage1 = Image.createImage("/image/logo/logo1.png");
			this.logoImage2 = Image.createImage("/image/logo/logo2.png");
		} catch (Exception e) {
			System.out.println("载入图片资源出错！");
		}
	}

	/**
	 * Resets the menu to the first item each time the menu is entered; the images load only once,
	 * guarded by swordImage.
	 */
	private void loadMenuImages() {
		this.subScreen = 0;
		this.menuCursor = 0;
		this.menuFrame = 0;
		this.frameCounter = 0;
		try {
			if (this.swordImage == null) {
				this.swordImage = Image.createImage("/image/menu/sword.png");
				this.menuFontImage = Image
						.createImage("/image/menu/menufont.png");
				this.menuImage = Image.createImage("/image/menu/menu.png");
				this.fireImage = Image.createImage("/image/menu/fire.png");
				this.birdImage = Image.createImage("/image/menu/bird.png");
				this.fontImage = Image.createImage("/image/menu/font.png");
				this.setupImage = Image.createImage("/image/menu/setup.png");
				this.commandImage = Image
						.createImage("/image/menu/command.png");
			}
		} catch (Exception e) {
			System.out.println("image load error!");
		}
	}

	/**
	 * New game, reached only through screenState 102. It sets fixed start values, gets arrays from
	 * allocateStage, puts three potions in bag slots 0..2, and places the player at screen and
	 * world (50,50) with the camera at the origin. restartStage loads dialog block 1 and its first
	 * line is read at once, although phase 30 shows the intro first.
	 */
	private void initStage() {
		this.introStep = 0;
		// The opening curtain style is picked at random as 0 or 1.
		this.transitionType = Math.abs(Actor.random.nextInt()) % 2;
		this.stage = 1;
		this.levelIndex = 1;
		this.phase = 30;
		this.cameraX = 0;
		this.cameraY = 0;
		this.frameCounter = 0;

		allocateStage();

		for (int i = 0; i < 6; i++) {
			this.keysHeld[i] = false;
		}
		for (int i = 0; i < 23; i++) {
			this.inventory[i] = 0;
		}

		this.inventory[0] = 6;
		this.inventory[1] = 6;
		this.inventory[2] = 6;
		for (int i = 0; i < this.comboHistory.length; i++) {
			this.comboHistory[i] = 0;
		}

		this.player.screenX = 50;
		this.player.screenY = 50;
		// An actor's frame record has four ints; the third and fourth are added as width and
		// height to get its right and bottom edges. The same pattern recurs wherever an actor is
		// placed.
		this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
		this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
		this.player.worldX = 50;
		this.player.worldY = 50;

		restartStage();
		readDialogLine();
	}

	/**
	 * The arrays are created only once, but the player and all four enemy actors are recreated on
	 * every call, so saved values must be applied after this. enemyImage is reloaded on every call
	 * with the default enemy sprite.
	 */
	private void allocateStage() {
		if (this.sortedY == null) {
			this.sortedY = new int[10];
		}
		if (this.keysHeld == null) {
			this.keysHeld = new boolean[6];
		}

		if (this.comboHistory == null) {
			this.comboHistory = new int[5];
		}

		if (this.inventory == null) {
			this.inventory = new int[23];
		}
		this.player = new Actor(0, 8);
		this.enemies = new Actor[4];
		for (int i = 0; i < 4; ++i) {
			this.enemies[i] = new Actor(1, 10);
		}
		try {
			if (this.mapTileset == null) {
				this.mapTileset = Image.createImage("/image/run/map.png");
				this.heroSprite = Image.createImage("/image/run/ranmin.png");
				this.heroIcon = Image
						.createImage("/image/run/ranminsmallimage.png");
				this.equipImage = Image.createImage("/image/run/equip.png");
				this.fireDefeatImage = Image
						.createImage("/image/run/firelose.png");
				this.fontDefeatImage = Image
						.createImage("/image/run/fontlose.png");
				this.figureImage = Image.createImage("/image/run/figure.png");
				this.goodsImage = Image.createImage("/image/run/goods.png");
				this.triangleImage = Image
						.createImage("/image/run/triangle.png");
			}
			this.enemyImage = Image.createImage("/image/run/jieren1.png");
		} catch (Exception e) {
			System.out.println("image load error!");
		}
	}

	/**
	 * State 5 marks a free slot. All four slots become free and the active count restarts at 0.
	 */
	private void resetEnemies() {
		this.activeEnemies = 0;
		for (int i = 0; i < 4; ++i) {
			this.enemies[i].state = 5;
		}
	}

	/**
	 * loadMap must come before drawMapFull, which needs the tile sizes and mapTiles. loadDialog
	 * positions the dialog stream at block levelIndex, and both redraw flags make the first paint
	 * rebuild the whole background.
	 */
	private void restartStage() {
		this.comboTimer = 0;
		this.comboLength = 0;
		this.stageStarted = true;
		this.activeEnemies = 0;
		this.needsFullRedraw = true;
		this.backgroundDirty = true;
		for (int i = 0; i < 4; ++i) {
			this.enemies[i].state = 5;
		}
		loadMap();
		loadDialog(this.levelIndex);
		drawMapFull();
	}

	/**
	 * Adds at most one enemy per tick, with odds of 2 in 5 (a random 3 or 4 out of 0..4), into the
	 * first free slot.
	 */
	private void spawnEnemy() {
		if (this.activeEnemies >= 4)
			return;
		if ((Math.abs(Actor.random.nextInt()) % 5 > 2)) {
			// The side comes from the player's move direction mod 4, so diagonals 4..7 map onto
			// 0..3. Each side places the enemy 40 px off screen at a random spot along that edge;
			// for example, side 0 gives x -40 and y from -40 to 247.
			int side = this.player.moveDir % 4;
			int slot = -1;
			for (int scan = 0; scan < 4; ++scan) {
				if (this.enemies[scan].state == 5) {
					slot = scan;
					break;
				}
			}
			if (slot == -1)
				return;
			// From stage 4 on, the equip argument follows the stage (stage 7 passes 6); earlier
			// stages pass 10.
			if (this.stage >= 4) {
				this.enemies[slot].setEquip(this.stage - 1);
			} else {
				this.enemies[slot].setEquip(10);
			}
			switch (side) {
			case 0:
				this.enemies[slot].screenX = -40;
				this.enemies[slot].screenY = (-40 + Math.abs(Actor.random
						.nextInt()) % 288);
				this.enemies[slot].screenRight = (this.enemies[slot].screenX + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 2]);
				this.enemies[slot].screenBottom = (this.enemies[slot].screenY + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 3]);
				this.enemies[slot].worldX = (this.cameraX + this.enemies[slot].screenX);
				this.enemies[slot].worldY = (this.cameraY + this.enemies[slot].screenY);
				break;
			case 1:
				this.enemies[slot].screenX = 216;

				this.enemies[slot].screenY = (-40 + Math.abs(Actor.random
						.nextInt()) % 288);
				this.enemies[slot].screenRight = (this.enemies[slot].screenX + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 2]);
				this.enemies[slot].screenBottom = (this.enemies[slot].screenY + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 3]);
				this.enemies[slot].worldX = (this.cameraX + this.enemies[slot].screenX);
				this.enemies[slot].worldY = (this.cameraY + this.enemies[slot].screenY);
				break;
			case 2:
				this.enemies[slot].screenX = (-40 + Math.abs(Actor.random
						.nextInt()) % 256);

				this.enemies[slot].screenY = -40;
				this.enemies[slot].screenRight = (this.enemies[slot].screenX + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 2]);
				this.enemies[slot].screenBottom = (this.enemies[slot].screenY + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 3]);
				this.enemies[slot].worldX = (this.cameraX + this.enemies[slot].screenX);
				this.enemies[slot].worldY = (this.cameraY + this.enemies[slot].screenY);
				break;
			case 3:
				this.enemies[slot].screenX = (-40 + Math.abs(Actor.random
						.nextInt()) % 256);
				this.enemies[slot].screenY = 248;
				this.enemies[slot].screenRight = (this.enemies[slot].screenX + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 2]);
				this.enemies[slot].screenBottom = (this.enemies[slot].screenY + this.enemies[slot].frameData[this.enemies[slot].frame * 4 + 3]);
				this.enemies[slot].worldX = (this.cameraX + this.enemies[slot].screenX);
				this.enemies[slot].worldY = (this.cameraY + this.enemies[slot].screenY);
			}
			// Positions outside the map return before the enemy is counted.
			if ((this.enemies[slot].worldX < 0)
					|| (this.enemies[slot].worldY < 0))
				return;
			if ((this.enemies[slot].worldX + 32 > this.tileWidth
					* this.mapColumns)
					|| (this.enemies[slot].worldY + 32 > this.tileHeight
							* this.mapRows)) {
				return;
			}
			this.activeEnemies += 1;
		}
	}

	/**
	 * An enemy more than 50 px beyond any screen edge frees its slot; free slots and state-8 slots
	 * are left alone.
	 */
	private void despawnEnemies() {
		for (int i = 0; i < 4; ++i) {
			if ((this.enemies[i].state == 5) || (this.enemies[i].state == 8))
				continue;
			if ((this.enemies[i].screenX >= -50)
					&& (this.enemies[i].screenX <= 226)
					&& (this.enemies[i].screenY >= -50)
					&& (this.enemies[i].screenY <= 258))
				continue;
			this.enemies[i].state = 5;
			this.activeEnemies -= 1;
		}
	}

	/**
	 * Any key skips the logo; the 500 ms wait keeps the same press from also acting on the menu.
	 */
	private void skipLogo() {
		if (this.pressedKey != 0) {
			this.screenState = 101;
			this.frameCounter = 0;
			sleep(500);
		}
	}

	/**
	 * Reads pressedKey once per tick, and every action sleeps 200 ms to limit repeats.
	 */
	private void updateMenu() {
		switch (subScreen) {
		case 0:
			// 上一项
			if ((pressedKey == KEY_NUM4) || (pressedKey == KEY_LEFT_ARROW)) {
				// Left moves up the list with wrap-around, skipping item 2 when no save exists and
				// item 1 when no game is running. Example: from item 3 with no save and no game, 2
				// is skipped to 1 and then 1 to 0.
				menuCursor--;
				if (menuCursor == 2) {
					try {
						if (this.progressStore.getNumRecords() <= 0) {
							menuCursor--;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (menuCursor < 0) {
					menuCursor = 7;
				} else if (menuCursor == 1 && (!this.stageStarted)) {
					menuCursor = 0;
				}
				sleep(200);
			}// 下一项
			else if ((pressedKey == KEY_NUM6) || (pressedKey == KEY_RIGHT_ARROW)) {
				// Right mirrors left: from item 0 with no running game, 1 becomes 2, and with no
				// save, 2 becomes 3.
				menuCursor++;
				if (menuCursor > 7) {
					menuCursor = 0;
				} else if ((menuCursor == 1) && (!this.stageStarted)) {
					menuCursor = 2;
				}

				if (menuCursor == 2) {
					try {
						if (this.progressStore.getNumRecords() <= 0) {
							menuCursor++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				sleep(200);
			}

			else if ((pressedKey == KEY_SOFTKEY3) || (pressedKey == KEY_NUM5)
					|| (pressedKey == KEY_SOFTKEY1)) {

				// Load sets screenState to 2 directly, so initStage is skipped. It builds fresh
				// actors, overlays the saved fields and restarts the saved stage; phase 29 then
				// shows a loading bar and restarts the stage again when the bar ends.
				switch (this.menuCursor) {
				case 2:
					try {
						if (this.progressStore.getNumRecords() > 0) {
							this.screenState = 2;
							frameCounter = 0;

							allocateStage();
							loadProgress();
							restartStage();

							this.phase = 29;

							// Saved stages need their own enemy kind and sprite: a single replaced
							// slot-0 Actor on stages 3, 6, 9 and 12, and four of one kind on
							// stages 4, 5, 10 and 11. resetEnemies then frees every slot.
							if ((stage == 3) || (stage == 9)) {
								this.enemies[0] = new Actor(2, 10);
								resetEnemies();
								try {
									this.enemyImage = Image
											.createImage("/image/run/jieren2.png");
								} catch (Exception e) {
								}
							} else if ((stage == 4) || (stage == 5)) {
								for (int i = 0; i < 4; i++)
									this.enemies[i] = new Actor(4, 10);
								resetEnemies();
								try {
									this.enemyImage = Image
											.createImage("/image/run/qihuo1.png");
								} catch (Exception e) {
								}
							}

							else if ((stage == 6)) {
								this.enemies[0] = new Actor(5, 10);
								resetEnemies();
								try {
									this.enemyImage = Image
											.createImage("/image/run/qihuo1.png");
								} catch (Exception e) {
								}
							} else if (stage == 10 || stage == 11) {
								for (int i = 0; i < 4; i++)
									this.enemies[i] = new Actor(7, 10);
								resetEnemies();
								try {
									this.enemyImage = Image
											.createImage("/image/run/qiangren1.png");
								} catch (Exception e) {
								}
							} else if (stage == 12) {
								this.enemies[0] = new Actor(8, 10);
								resetEnemies();
								try {
									this.enemyImage = Image
											.createImage("/image/run/qiangren2.png");
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
					break;
				// Continue returns to the running game without reloading anything.
				case 1:
					this.screenState = 2;
					break;
				// New game goes through the entry pass so that initStage runs.
				case 0:
					this.screenState = 102;
					break;
				case 3:
					this.subScreen = 3;
					settingsItem = 0;
					this.menuFrame = 0;
					this.frameCounter = 0;
					break;
				// Closes the stores and the music, ends the MIDlet, then flags run() to return.
				case 7:
					shutdown();
					this.midlet.destroyApp(false);
					this.midlet.notifyDestroyed();
					this.exitRequested = true;
					break;
				case 4:
					this.subScreen = 7;
					this.menuFrame = 0;
					this.frameCounter = 0;
					break;
				case 5:
					this.subScreen = 4;
					this.helpPage = 0;
					break;
				case 6:
					this.subScreen = 5;
				}

				sleep(200);
			}
			break;
		// Settings: key 5 toggles the selected item, and the right soft key returns to the list.
		case 3:
			if ((pressedKey == KEY_SOFTKEY3) || (pressedKey == KEY_NUM5)) {
				if (this.settingsItem == 0)
					this.soundOn = (!this.soundOn);
				else if (this.settingsItem == 1)
					this.effectsOn = (!this.effectsOn);
				sleep(200);
			} else if (pressedKey == KEY_SOFTKEY2) {
				this.subScreen = 0;
				this.menuFrame = 0;
				this.frameCounter = 0;

				sleep(200);
			}
			break;
		// Help pages wrap within 0..5 in both directions.
		case 4:
			if ((pressedKey == KEY_NUM2) || (pressedKey == KEY_UP_ARROW)) {
				helpPage -= 1;
				if (helpPage < 0) {
					helpPage = 5;
				}
				sleep(200);
			} else if ((pressedKey == KEY_NUM8) || (pressedKey == KEY_DOWN_ARROW)) {
				helpPage += 1;
				if (helpPage > 5) {
					helpPage = 0;
				}
				sleep(200);
			} else if (pressedKey == KEY_SOFTKEY2) {
				this.subScreen = 0;
				sleep(200);
			}
			break;
		case 5:
		case 7:
			if (pressedKey == KEY_SOFTKEY2) {
				this.subScreen = 0;
				sleep(200);
			}
			break;
		}
	}

	/**
	 * Input pass for the game screen; phases 28, 29 and 31 are not listed and ignore keys.
	 */
	private void updateGamePhase() {
		switch (this.phase) {
		case 20:
			return;
		case 21:
			return;
		case 22:
			updateGameInput();
			return;
		// Game over: any key returns to the menu and hides the continue item by clearing
		// stageStarted.
		case 23:
			if (this.pressedKey != 0) {
				this.stageStarted = false;
				this.frameCounter = 0;
				this.screenState = 101;
				sleep(200);
				return;
			}
			break;
		case 24:
			updateStatAllocation();
			return;
		case 25:
			updateTabs();
			return;
		case 26:
			updateDialog();
			return;
		// Pause accepts only key 5. Resuming forces a full background redraw because the pause
		// screen overwrote everything, and the 600 ms wait keeps the same press from starting an
		// attack.
		case 27:
			if (pressedKey == KEY_NUM5) {
				phase = 22;
				this.needsFullRedraw = true;
				backgroundDirty = true;
				frameCounter = 0;
				sleep(600);
			}
			break;
		// Intro: any key jumps straight to dialog.
		case 30:
			if (this.pressedKey != 0) {
				this.phase = 26;
				this.frameCounter = 0;
				sleep(500);
				return;
			}
			break;
		case 32:
			return;
		}
	}

	/**
	 * Any key forces the play view to rebuild fully, because the panel covers the background.
	 */
	private void updateTabs() {
		if (this.pressedKey != 0) {
			this.needsFullRedraw = true;
			backgroundDirty = true;
		}
		// Tabs 0 and 2 only switch tabs or return to play; the left soft key does nothing there.
		switch (this.tabIndex) {
		case 0:
			// 左
			if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
				this.tabIndex -= 1;
				if (this.tabIndex < 0) {
					this.tabIndex = 3;
				}
				this.subCursor = 0;
				sleep(200);
			}// 右
			else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
				this.tabIndex += 1;
				if (this.tabIndex > 3) {
					this.tabIndex = 0;
				}
				this.subCursor = 0;
				sleep(200);
			} else if ((pressedKey == KEY_SOFTKEY2)) {
				phase = 22;
				this.needsFullRedraw = true;
				backgroundDirty = true;
				sleep(200);
			} else if ((this.pressedKey == KEY_SOFTKEY1)) {
				return;
			}
			break;
		// Equipment tab: with the cursor on the tab bar, left and right switch tabs and down
		// enters the bag.
		case 1:
			if ((pressedKey == KEY_SOFTKEY2)) {
				phase = 22;
				this.needsFullRedraw = true;
				backgroundDirty = true;
				sleep(200);
			}
			if (this.inventoryCursor == 0) {
				// 左
				if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
					this.tabIndex -= 1;
					if (this.tabIndex < 0) {
						this.tabIndex = 3;
					}
					this.subCursor = 0;
					sleep(200);
				}// 右
				else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
					this.tabIndex += 1;
					if (this.tabIndex > 3) {
						this.tabIndex = 0;
					}
					this.subCursor = 0;
					sleep(200);
				}// 下
				else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
					this.inventoryCursor = 1;
					sleep(200);
				}
			} else {
				// 左
				if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
					// The bag is a grid three slots wide (cursor 1..18) and equipment is a column
					// (19..23). Left from the bag's left column (cursor 1, 4, 7, ...) jumps to 19;
					// left inside the equipment column does nothing.
					if ((this.inventoryCursor - 1) % 3 == 0
							&& this.inventoryCursor < 19) {
						this.inventoryCursor = 19;
					} else if (this.inventoryCursor < 19) {
						this.inventoryCursor -= 1;
					}
					sleep(200);
				}// 右
				else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
					// Right from the equipment column returns to bag slot 1. In the bag it moves
					// right unless the cursor is on the right column (a multiple of 3).
					if (this.inventoryCursor >= 19) {
						this.inventoryCursor = 1;
					} else if (this.inventoryCursor % 3 != 0) {
						this.inventoryCursor += 1;
					}
					sleep(200);
				}// 上
				else if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
					// Up moves one row (3) in the bag or one slot up the equipment column; from
					// the top bag row or from slot 19 it goes to the tab bar.
					if ((inventoryCursor >= 4) && (inventoryCursor != 19)) {
						if (inventoryCursor > 19) {
							inventoryCursor--;
						} else {
							inventoryCursor -= 3;
						}
					} else {
						inventoryCursor = 0;
					}
					sleep(200);
				}// 下
				else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
					// Down stops at the bag's bottom row (16..18) and at slot 23; for example, 5
					// becomes 8.
					if ((inventoryCursor >= 19) && (inventoryCursor != 23)) {
						inventoryCursor += 1;
					} else if (inventoryCursor < 16) {
						inventoryCursor += 3;
					}
					sleep(200);
				} else if ((this.pressedKey == KEY_NUM5) || (this.pressedKey == KEY_SOFTKEY3)) {
					if ((this.inventory[(this.inventoryCursor - 1)] != 0)
							&& (this.inventory[(this.inventoryCursor - 1)] != 6)) {
						if (this.inventoryCursor < 19) {
							// 装备
							int target = this.inventory[(this.inventoryCursor - 1)] + 17;
							if (this.inventory[target] == 0) {
								this.inventory[target] = this.inventory[(this.inventoryCursor - 1)];
								this.inventory[(this.inventoryCursor - 1)] = 0;
							}
						} else {
							// 放回包裹
							for (int i = 0; i < 18; i++) {
								if (this.inventory[i] != 0)
									continue;
								this.inventory[i] = this.inventory[(this.inventoryCursor - 1)];
								this.inventory[(this.inventoryCursor - 1)] = 0;
								break;
							}
						}
					} else if (this.inventory[(this.inventoryCursor - 1)] == 6) {
						this.player.hp += 10;
						if (this.player.hp > this.player.maxHp) {
							this.player.hp = this.player.maxHp;
						}
						this.player.potions--;
						this.inventory[(this.inventoryCursor - 1)] = 0;
					}
				}
			}
			break;
		case 2:
			// 左
			if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
				this.tabIndex -= 1;
				if (this.tabIndex < 0) {
					this.tabIndex = 3;
				}
				this.subCursor = 0;
				sleep(200);
			}// 右
			else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
				this.tabIndex += 1;
				if (this.tabIndex > 3) {
					this.tabIndex = 0;
				}
				this.subCursor = 0;
				sleep(200);
			} else if ((pressedKey == KEY_SOFTKEY2)) {
				phase = 22;
				this.needsFullRedraw = true;
				backgroundDirty = true;
				sleep(200);
			} else if ((this.pressedKey == KEY_SOFTKEY1)) {
				return;
			}
			break;
		// System tab: the help and settings views reuse the main-menu key logic in place of the
		// list.
		case 3:
			switch (this.subMenu) {
			case 2:
				if ((pressedKey == KEY_SOFTKEY2)) {
					this.subMenu = 0;
					return;
				}
				if ((this.pressedKey == KEY_SOFTKEY3) || (this.pressedKey == KEY_NUM5)) {
					if (this.settingsItem == 0)
						this.soundOn = (!this.soundOn);
					else if (this.settingsItem == 1)
						this.effectsOn = (!this.effectsOn);
					sleep(200);
				}
				break;
			case 1:
				if ((pressedKey == KEY_SOFTKEY2)) {
					this.subMenu = 0;
					return;
				}
				if ((pressedKey == KEY_NUM2) || (pressedKey == KEY_UP_ARROW)) {
					helpPage -= 1;
					if (helpPage < 0) {
						helpPage = 5;
					}
					sleep(200);
				} else if ((pressedKey == KEY_NUM8) || (pressedKey == KEY_DOWN_ARROW)) {
					helpPage += 1;
					if (helpPage > 5) {
						helpPage = 0;
					}
					sleep(200);
				}
				break;
			case 0:
				if ((pressedKey == KEY_SOFTKEY2)) {
					phase = 22;
					this.needsFullRedraw = true;
					backgroundDirty = true;
					sleep(200);
				}

				else
				// 左
				if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
					this.tabIndex -= 1;
					if (this.tabIndex < 0) {
						this.tabIndex = 3;
					}
					this.subCursor = 0;
					sleep(200);
				}
				// 右
				else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
					this.tabIndex += 1;
					if (this.tabIndex > 3) {
						this.tabIndex = 0;
					}
					this.subCursor = 0;
					sleep(200);
				}
				else if ((this.pressedKey == KEY_SOFTKEY1)) {
					return;
				}// 上
				else if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
					this.subCursor -= 1;
					if (this.subCursor < 0) {
						this.subCursor = 3;
					}
					sleep(200);
				}// 下
				else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
					this.subCursor += 1;
					if (this.subCursor > 3) {
						this.subCursor = 0;
					}
					sleep(200);
				}

				else if ((this.pressedKey == KEY_SOFTKEY3) || (this.pressedKey == KEY_NUM5)) {// 确定
					// Exit leaves stageStarted set, so the menu can continue this game.
					if (this.subCursor == 0) {// 退出游戏
						this.frameCounter = 0;
						this.screenState = 101;
						return;
					}
					if (this.subCursor == 1) {
						this.subMenu = 1;
						return;
					}

					if (this.subCursor == 2) {
						this.subMenu = 2;
						return;
					}

					if (this.subCursor != 3)
						return;
					// Save writes progress, then phase 28 shows a bar for 30 ticks and returns to
					// the panel.
					saveProgress();
					this.frameCounter = 0;
					this.phase = 28;
					return;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Left adds a point and right removes one. Because keysHeld stays set until release, this
	 * repeats every tick while the key is held; up and down move the row with wrap-around.
	 */
	private void updateStatAllocation() {
		if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
			this.keysHeld[0] = true;
		} else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
			this.keysHeld[1] = true;
		} else if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
			this.keysHeld[2] = true;
			this.statRow -= 1;
			if (this.statRow < 0) {
				this.statRow = 4;
			}
			sleep(200);
		} else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
			this.keysHeld[3] = true;
			this.statRow += 1;
			if (this.statRow > 4) {
				this.statRow = 0;
			}
			sleep(200);
		} else if ((this.pressedKey == KEY_SOFTKEY3) || (this.pressedKey == KEY_NUM5)) {
			this.keysHeld[4] = true;
		}

		switch (this.statRow) {
		case 0:
			if (this.keysHeld[0]) {
				// Each attribute stays within 1..20; a point moves only when one is free, or when
				// the attribute can give one back.
				if ((this.freeSkillPoints > 0)
						&& (this.player.strength < 20)) {
					this.freeSkillPoints -= 1;
					this.player.strength += 1;
				}
			} else if (this.keysHeld[1]) {
				if (this.player.strength > 1) {
					this.freeSkillPoints += 1;
					this.player.strength -= 1;
				}
			}

			break;
		case 1:
			if (this.keysHeld[0]) {
				if ((this.freeSkillPoints > 0)
						&& (this.player.agility < 20)) {
					this.freeSkillPoints -= 1;
					this.player.agility += 1;
				}
			} else if (this.keysHeld[1]) {
				if (this.player.agility > 1) {
					this.freeSkillPoints += 1;
					this.player.agility -= 1;
				}
			}

			break;
		case 2:
			if (this.keysHeld[0]) {
				if ((this.freeSkillPoints > 0)
						&& (this.player.constitution < 20)) {
					this.freeSkillPoints -= 1;
					this.player.constitution += 1;
				}
			} else if (this.keysHeld[1]) {
				if (this.player.constitution > 1) {
					this.freeSkillPoints += 1;
					this.player.constitution -= 1;
				}
			}

			break;
		case 3:
			if (this.keysHeld[0]) {
				if ((this.freeSkillPoints > 0)
						&& (this.player.intellect < 20)) {
					this.freeSkillPoints -= 1;
					this.player.intellect += 1;
				}
			} else if (this.keysHeld[1]) {
				if (this.player.intellect > 1) {
					this.freeSkillPoints += 1;
					this.player.intellect -= 1;
				}
			}

			break;
		case 4:
			// Confirm works only when every point is spent; it resets the player's state and
			// resumes play.
			if ((this.keysHeld[4])
					&& (this.freeSkillPoints == 0)) {
				this.phase = 22;
				this.needsFullRedraw = true;
				this.backgroundDirty = true;
				this.player.resetState();
				this.frameCounter = 0;
			}
			break;
		}
	}

	/**
	 * Turns the pressed key into a held flag or a one-shot action, then picks one action from the
	 * held flags in priority order.
	 */
	private void updateGameInput() {
		this.comboInput = false;
		if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
			this.keysHeld[0] = true;
		} else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
			this.keysHeld[1] = true;
		} else if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
			this.keysHeld[2] = true;
		} else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
			this.keysHeld[3] = true;
		} else if ((this.pressedKey == KEY_NUM5) || (this.pressedKey == KEY_SOFTKEY3)) {
			this.keysHeld[4] = true;
		} else if ((this.pressedKey == KEY_NUM3)) {
			this.keysHeld[5] = true;
		} else if ((this.pressedKey == KEY_SOFTKEY1)) {
			this.needsFullRedraw = true;
			this.backgroundDirty = true;
			this.phase = 25;
			tabIndex = 0;
			subMenu = 0;
			sleep(200);
		} else if ((pressedKey == KEY_SOFTKEY2)) {
			phase = 27;
			sleep(200);
		} else if (pressedKey == KEY_NUM1) {
			if ((this.player.state == 0) || (this.player.state == 1)) {
				this.player.state = 6;
				this.player.attackType = 6;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if (pressedKey == KEY_NUM0) {
			if ((this.player.state == 0) || (this.player.state == 1)) {
				this.player.state = 6;
				this.player.attackType = 5;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if (pressedKey == KEY_POUND) {
			if ((this.player.state == 0) || (this.player.state == 1)) {
				this.player.state = 7;
				this.player.hp += 10;
				if (this.player.hp > this.player.maxHp) {
					this.player.hp = this.player.maxHp;
				}
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		}

		// Keys 5 and 3 held together drink a potion, when the potion count is above 0, and clear
		// the first potion found in the bag. This takes priority over the single-key attacks
		// below.
		if ((this.keysHeld[4]) && (this.keysHeld[5])) {
			if ((this.player.state == 0) || (this.player.state == 1)) {
				if (this.player.potions > 0) {
					this.player.state = 7;
					this.player.hp += 10;
					if (this.player.hp > this.player.maxHp) {
						this.player.hp = this.player.maxHp;
					}
					this.player.stateTicks = 0;
					this.player.subTicks = 0;
					this.player.potions--;
					for (int i = 0; i < 18; i++) {
						if (this.inventory[i] != 6)
							continue;
						this.inventory[i] = 0;
						break;
					}
				}
			}
		} else if (this.keysHeld[4]) {
			if ((this.player.state == 0) || (this.player.state == 1)) {
				this.player.state = 6;
				this.player.attackType = 0;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
				this.comboInput = true;
			}
		} else if (this.keysHeld[5]) {
			if ((this.player.state == 0) || (this.player.state == 1)) {
				this.player.state = 6;
				this.player.attackType = 7;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
				this.comboInput = true;
			}
		} else if ((this.keysHeld[2]) && (this.keysHeld[0])) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 4;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 4)) {
				this.player.state = 1;
				this.player.moveDir = 4;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if ((this.keysHeld[2]) && (this.keysHeld[1])) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 6;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 6)) {
				this.player.state = 1;
				this.player.moveDir = 6;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if ((this.keysHeld[3]) && (this.keysHeld[0])) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 7;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 7)) {
				this.player.state = 1;
				this.player.moveDir = 7;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if ((this.keysHeld[3]) && (this.keysHeld[1])) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 5;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 5)) {
				this.player.state = 1;
				this.player.moveDir = 5;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if (this.keysHeld[2]) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 2;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 2)) {
				this.player.state = 1;
				this.player.moveDir = 2;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if (this.keysHeld[3]) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 3;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 3)) {
				this.player.state = 1;
				this.player.moveDir = 3;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if (this.keysHeld[0]) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 0;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 0)) {
				this.player.state = 1;
				this.player.moveDir = 0;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		} else if (this.keysHeld[1]) {
			if (this.player.state == 0) {
				this.player.state = 1;
				this.player.moveDir = 1;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			} else if ((this.player.state == 1) && (this.player.moveDir != 1)) {
				this.player.state = 1;
				this.player.moveDir = 1;
				this.player.stateTicks = 0;
				this.player.subTicks = 0;
			}
		}
	}

	/**
	 * Text types out at one character per three ticks. Key 5 on fully shown text reads the next
	 * line; on partial text it sets frameCounter to five times the length, so frameCounter/3
	 * reaches the end at once (20 characters: 100/3 = 33).
	 */
	private void updateDialog() {
		if ((this.pressedKey == KEY_NUM5) || (this.pressedKey == KEY_SOFTKEY3)) {
			if ((this.frameCounter / 3) >= this.dialogText.length()) {
				readDialogLine();
				this.frameCounter = 0;
				sleep(200);
			} else {
				this.frameCounter = (this.dialogText.length() * 5);
				sleep(200);
			}
		} else if (this.pressedKey == KEY_NUM0) {
			if ((this.stage == 9) && (this.levelIndex == 8)) {
				this.phase = 31;
				this.frameCounter = 0;
				this.transitionType = 2;
				this.player.state = 0;
				this.levelIndex += 1;
			} else if ((this.stage == 12) && (this.levelIndex == 11)) {
				this.phase = 21;
				this.frameCounter = 0;
				this.levelIndex += 1;
			} else {
				this.phase = 22;
				this.needsFullRedraw = true;
				this.backgroundDirty = true;
				this.levelIndex += 1;
			}
			sleep(200);
		}
	}

	/**
	 * Only the last threshold does anything: after 80 ticks the menu is entered. paintLogo swaps
	 * the image at tick 40.
	 */
	private void updateLogo() {
		this.frameCounter += 1;
		if (this.frameCounter < 10) {
			return;
		}
		if (this.frameCounter < 40) {
			return;
		}
		if (this.frameCounter < 50) {
			return;
		}
		if (this.frameCounter < 70) {
			return;
		}
		if (this.frameCounter < 80) {
			return;
		}
		this.frameCounter = 0;
		this.screenState = 101;
	}

	/**
	 * Animation only; help and credits are static and the records screen just counts ticks.
	 */
	private void updateMenuAnimation() {
		switch (this.subScreen) {
		case 0:
			this.frameCounter += 1;
			if (this.frameCounter % 2 == 0) {
				this.menuFrame += 1;
				if (this.menuFrame >= 3) {
					this.menuFrame = 0;
				}
			}
			break;
		case 3:
			this.frameCounter += 1;
			if (this.frameCounter % 2 == 0) {
				this.menuFrame += 1;
				if (this.menuFrame >= 3)
					this.menuFrame = 0;
			}
			break;
		case 5:
			break;
		case 4:
			break;
		case 7:
			this.frameCounter += 1;
		}
	}

	/**
	 * Logic pass for the game screen, one case per phase.
	 */
	private void updateGameLogic() {
		switch (this.phase) {
		// The curtain opens for 20 ticks, then dialog starts.
		case 20:
			this.frameCounter += 1;
			if (this.frameCounter > 20) {
				this.frameCounter = 0;
				this.phase = 26;
			}
			break;
		case 21:
			// After the closing curtain, levelIndex 12 means the game is finished and the ending
			// text shows; otherwise the game-over screen follows.
			this.frameCounter += 1;
			if (this.frameCounter > 20) {
				if (this.levelIndex == 12) {
					this.phase = 32;
					this.frameCounter = 0;
					return;
				}
				this.frameCounter = 0;
				this.phase = 23;
			}
			break;
		case 22:
			// One play tick. The combo check uses this tick's input. Map checks and camera
			// scrolling run both before and after the movement updates, and defeats, level-up and
			// spawning are checked last.
			recordCombo();
			for (int i = 0; i < 4; i++) {
				if (this.enemies[i].state == 5)
					continue;
				this.enemies[i].chase(this.player);
			}
			this.player.updateView(this.cameraX, this.cameraY);
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i].state == 5)
					continue;
				this.enemies[i].updateView(this.cameraX, this.cameraY);
			}
			updateMapTriggers();
			this.player.tick();
			scrollCamera();
			resolveFights();
			this.player.update();
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i].state == 5)
					continue;
				this.enemies[i].update();
			}
			updateEnemies();
			updateMapTriggers();
			scrollCamera();
			checkDefeats();
			// A level up switches to the point screen with 2 points to spend.
			if (this.player.checkLevelUp()) {
				this.phase = 24;
				this.frameCounter = 0;
				this.freeSkillPoints = 2;
			}
			// Special stages 3, 6, 9 and 12 keep their fixed enemy, with no despawning or
			// spawning.
			if ((this.stage != 3) && (this.stage != 6) && (this.stage != 9)
					&& (this.stage != 12))
				despawnEnemies();
			if ((this.stage != 3) && (this.stage != 6) && (this.stage != 9)
					&& (this.stage != 12))
				spawnEnemy();
			this.frameCounter += 1;
			break;
		case 23:
			this.frameCounter += 1;
			break;
		case 24:
			this.frameCounter += 1;
			break;
		case 25:
			// The panel animates only on the settings view of the system tab.
			if ((this.tabIndex == 3) && (this.subMenu == 2)) {
				this.frameCounter += 1;
				if (this.frameCounter % 2 == 0) {
					this.menuFrame += 1;
					if (this.menuFrame >= 3)
						this.menuFrame = 0;
				}
			}
			break;
		case 26:
			this.frameCounter += 1;
			break;
		case 27:
			this.frameCounter += 1;
			break;
		// The save and load bars each run for 30 ticks; one 13-pixel block is drawn per three
		// ticks.
		case 28:
			this.frameCounter += 1;
			if (this.frameCounter >= 30) {
				this.frameCounter = 0;
				this.phase = 25;
			}
			break;
		case 29:
			this.frameCounter += 1;
			if (this.frameCounter >= 30) {
				this.frameCounter = 0;
				// Loading calls restartStage again to rebuild the map and dialog for the loaded
				// stage before play starts.
				restartStage();
				this.phase = 22;
			}
			break;
		case 30:
			if (this.introStep == 0) {
				this.frameCounter += 1;
				if (this.frameCounter > 20) {
					this.frameCounter = 0;
					this.introStep += 1;
				}
			} else if (this.introStep == 1) {
				// The 3-second sleeps at ticks 20, 60 and 100 hold each text page between its
				// rising and falling halves; after 120 ticks the closing curtain follows.
				this.frameCounter += 1;
				if ((this.frameCounter == 20) || (this.frameCounter == 60)
						|| (this.frameCounter == 100))
					sleep(3000);
				else if (this.frameCounter > 120) {
					this.frameCounter = 0;
					this.introStep += 1;
				}
			} else if (this.introStep == 2) {
				this.frameCounter += 1;
				if (this.frameCounter > 20) {
					this.frameCounter = 0;
					this.phase = 20;
					this.needsFullRedraw = true;
					this.backgroundDirty = true;
				}
			}
			break;
		case 31:
			// A stage change takes two passes of two ticks each. First, with transitionType 2, the
			// stage, player and camera change, the new map loads and transitionType becomes 1; in
			// the second pass play resumes.
			this.frameCounter += 1;
			if (this.frameCounter > 1) {
				this.frameCounter = 0;
				if (this.transitionType == 1) {
					this.phase = 22;
					this.transitionType = 2;
					return;
				}
				resetEnemies();
				// Field stages 1, 4, 7 and 10 lead to the next corridor stage, entering at world
				// (10,50) with the camera at the origin.
				if ((stage == 1) || (stage == 4) || (stage == 7)
						|| (stage == 10)) {
					this.stage += 1;
					this.player.screenX = 10;
					this.player.screenY = 50;
					this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
					this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
					this.player.worldX = 10;
					this.player.worldY = 50;
					this.cameraX = 0;
					this.cameraY = 0;
				} else if ((stage == 2) || (stage == 5) || (stage == 8)
						|| (stage == 11)) {
					// Exit 0 returns to the previous field stage near its far corner: world
					// (570,575) = camera (464,432) + screen (106,143). Exit 1 goes forward to the
					// special stage, with the player at world (150,150) and its single enemy at
					// world (250,150), both equal to camera (100,100) plus their screen positions.
					if (this.exitIndex == 0) {
						this.stage -= 1;
						this.player.screenX = 106;
						this.player.screenY = 143;
						this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
						this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
						this.player.worldX = 570;
						this.player.worldY = 575;
						this.cameraX = 464;
						this.cameraY = 432;
					} else if (this.exitIndex == 1) {
						this.stage += 1;
						this.player.screenX = 50;
						this.player.screenY = 50;
						this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
						this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
						this.player.worldX = 150;
						this.player.worldY = 150;
						this.cameraX = 100;
						this.cameraY = 100;
						this.enemies[0].state = 0;
						if (stage == 3) {
							try {
								this.enemyImage = Image
										.createImage("/image/run/jieren2.png");
							} catch (Exception e) {
							}
							this.enemies[0] = new Actor(2, 10);
						} else if (stage == 6) {
							try {
								this.enemyImage = Image
										.createImage("/image/run/qihuo2.png");
							} catch (Exception e) {
							}
							this.enemies[0] = new Actor(5, 10);
						} else if (stage == 9) {
							try {
								this.enemyImage = Image
										.createImage("/image/run/jieren2.png");
							} catch (Exception e) {
							}
							this.enemies[0] = new Actor(2, 10);
						} else if (stage == 12) {
							try {
								this.enemyImage = Image
										.createImage("/image/run/qiangren2.png");
							} catch (Exception e) {
							}
							this.enemies[0] = new Actor(8, 10);
						}

						this.enemies[0].screenX = 150;
						this.enemies[0].screenY = 50;
						this.enemies[0].screenRight = (this.enemies[0].screenX + this.enemies[0].frameData[this.enemies[0].frame * 4 + 2]);
						this.enemies[0].screenBottom = (this.enemies[0].screenY + this.enemies[0].frameData[this.enemies[0].frame * 4 + 3]);
						this.enemies[0].worldX = 250;
						this.enemies[0].worldY = 150;
					}
				} else if ((this.stage == 3) || (this.stage == 6)
						|| (this.stage == 9) || (stage == 12)) {
					// Leaving a special stage gives rewards. Reaching stage 4 resets the bag to
					// three potions plus codes 1 and 2 and empties three equipment slots; stage 7
					// adds codes 3 and 4 and stage 10 adds code 5, each into the first free bag
					// slots. Each of these stages also switches the enemy kind.
					this.stage += 1;
					this.player.screenX = 10;
					this.player.screenY = 50;
					this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
					this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
					this.player.worldX = 10;
					this.player.worldY = 50;
					this.cameraX = 0;
					this.cameraY = 0;
					try {
						if (stage == 4) {
							this.messageText = "你获得了物品";
							this.player.setEquip(0);
							this.inventory[0] = 6;
							this.inventory[1] = 6;
							this.inventory[2] = 6;
							this.inventory[3] = 1;
							this.inventory[4] = 2;
							this.inventory[20] = 0;
							this.inventory[21] = 0;
							this.inventory[22] = 0;
							this.enemyImage = Image
									.createImage("/image/run/qihuo1.png");
							for (int i = 0; i < 4; i++) {
								this.enemies[i] = new Actor(4, 10);
							}
						} else if (stage == 7) {
							this.messageText = "你获得了物品";
							for (int i = 0; i < 18; i++) {
								if (this.inventory[i] != 0)
									continue;
								this.inventory[i] = 3;
								break;
							}
							for (int i = 0; i < 18; i++) {
								if (this.inventory[i] != 0)
									continue;
								this.inventory[i] = 4;
								break;
							}
							this.enemyImage = Image
									.createImage("/image/run/jieren1.png");
							for (int i = 0; i < 4; i++) {
								this.enemies[i] = new Actor(1, 10);
							}
						} else if (stage == 10) {
							this.messageText = "你获得了物品";
							for (int i = 0; i < 18; i++) {
								if (this.inventory[i] != 0)
									continue;
								this.inventory[i] = 5;
								break;
							}
							this.enemyImage = Image
									.createImage("/image/run/qiangren1.png");
							for (int i = 0; i < 4; i++) {
								this.enemies[i] = new Actor(7, 10);
							}
						}
					} catch (Exception e) {
					}
					resetEnemies();
				}
				// Marks the map as loaded; drawMapFull rebuilds the cache at the new camera.
				this.transitionType = 1;
				this.loadMap();
				this.drawMapFull();
			}
			break;
		case 32:
			// Shows the ending text for 60 ticks, then goes straight to the menu screen without
			// the entry pass, so the menu cursor and images stay as they were.
			this.frameCounter += 1;
			if (this.frameCounter > 60) {
				sleep(1000);
				this.screenState = 1;
				this.frameCounter = 0;
			}
			break;
		}
	}

	/**
	 * Player defeat starts the closing curtain. Each enemy found defeated gives 100 exp and a
	 * 9-in-100 chance (a random 91..99) of a potion in the first free bag slot.
	 */
	private void checkDefeats() {
		if (this.player.isDefeated()) {
			this.phase = 21;
			this.frameCounter = 0;
			sleep(1000);
		}
		for (int i = 0; i < 4; i++) {
			if ((this.enemies[i].state == 5)
					|| (this.enemies[i].state == 8)) {
				continue;
			}
			if (this.enemies[i].isDefeated()) {
				// On stage 1, the first enemy defeat opens TextPager page 1.
				if ((stage == 1) && (TextPager.pageIndex < 1)) {
					TextPager.loadPage(1);
				}
				this.activeEnemies -= 1;

				this.player.exp += 100;

				if (Math.abs(Actor.random.nextInt()) % 100 > 90) {
					for (int k = 0; k < 18; k++) {
						if (inventory[k] != 0)
							continue;
						this.messageText = "你获得了物品";
						this.inventory[k] = 6;
						break;
					}
				}
			}
		}
		// Stages 3 and 6 end once the slot-0 enemy has been in state 8 for more than 5 ticks, and
		// stage 9 ends at dialog block 9. The best time is saved and a stage change begins.
		if ((((this.stage == 3) || (this.stage == 6))
				&& (this.enemies[0].state == 8) && (this.enemies[0].stateTicks > 5))
				|| ((stage == 9) && (this.levelIndex == 9))) {
			saveScore();

			this.phase = 31;
			this.frameCounter = 0;
			this.transitionType = 2;
			this.player.state = 0;

		}
		// On stages 9 and 12, the same slot-0 condition saves the time and opens the current
		// dialog block.
		if (((this.stage == 9) || (this.stage == 12))
				&& (this.enemies[0].state == 8)
				&& (this.enemies[0].stateTicks > 5)) {
			saveScore();
			loadDialog(this.levelIndex);
			readDialogLine();
			this.frameCounter = 0;
			this.phase = 26;
		}
	}

	/**
	 * Keeps the player inside a margin box by moving the camera 4 px and pinning the player to the
	 * box edge. Horizontally the box keeps screenRight at 75 or more and screenX at 101 or less;
	 * vertically it keeps screenY from 40 to 168 minus the frame height. worldX and worldY move
	 * with screenX and screenY, so world = camera + screen still holds.
	 */
	private void scrollCamera() {
		if (this.player.screenRight - 35 < 40) {
			this.needsFullRedraw = true;
			this.cameraX -= 4;
			this.scrollX = -4;
			// At a map edge the camera clamps and scrollX keeps only the real shift: at camera 2
			// moving left, the camera would go to -2, so scrollX becomes -4 + 2 = -2 and the
			// camera 0. The player is then pushed back only when past the screen edge: to
			// screenRight 35 on the left, or screenX 141 on the right.
			if (this.cameraX < 0) {
				this.scrollX += -this.cameraX;
				this.cameraX = 0;
				if (this.player.screenX < 0) {
					this.player.screenRight = 35;
					this.player.worldX += 35
							- this.player.frameData[this.player.frame * 4 + 2]
							- this.player.screenX;
					this.player.screenX = (35 - this.player.frameData[this.player.frame * 4 + 2]);
				}

			} else {
				this.player.screenRight = 75;
				this.player.worldX += this.player.screenRight
						- this.player.frameData[this.player.frame * 4 + 2]
						- this.player.screenX;
				this.player.screenX = (this.player.screenRight - this.player.frameData[this.player.frame * 4 + 2]);
			}
		} else if (this.player.screenX + 35 > 136) {
			this.needsFullRedraw = true;
			this.cameraX += 4;
			this.scrollX = 4;
			if (this.cameraX + 176 > this.tileWidth * this.mapColumns) {
				this.scrollX += this.tileWidth * this.mapColumns - 176
						- this.cameraX;
				this.cameraX = (this.tileWidth * this.mapColumns - 176);
				if (this.player.screenX + 35 > 176) {
					this.player.worldX += 141 - this.player.screenX;
					this.player.screenX = 141;
					this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
				}
			} else {
				this.player.worldX += 101 - this.player.screenX;
				this.player.screenX = 101;
				this.player.screenRight = (this.player.screenX + this.player.frameData[this.player.frame * 4 + 2]);
			}
		}
		if (this.player.screenY < 40) {
			this.needsFullRedraw = true;
			this.cameraY -= 4;
			this.scrollY = -4;
			if (this.cameraY < 0) {
				this.scrollY += -this.cameraY;
				this.cameraY = 0;
				if (this.player.screenY < 0) {
					this.player.screenY = 0;
					this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
					this.player.worldY = 0;
				}
			} else {
				this.player.screenY = 40;
				this.player.worldY = (this.cameraY + this.player.screenY);
				this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
			}
		} else if (this.player.screenY
				+ this.player.frameData[this.player.frame * 4 + 3] > 168) {
			this.needsFullRedraw = true;
			this.cameraY += 4;
			this.scrollY = 4;
			if (this.cameraY + 208 > this.tileHeight * this.mapRows) {
				this.scrollY += this.tileHeight * this.mapRows - 208
						- this.cameraY;
				this.cameraY = (this.tileHeight * this.mapRows - 208);
				if (this.player.screenY
						+ this.player.frameData[this.player.frame * 4 + 3] > 208) {
					this.player.screenY = (208 - this.player.frameData[this.player.frame * 4 + 3]);
					this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
					this.player.worldY = (this.player.screenY + this.cameraY);
				}
			} else {
				this.player.screenY = (168 - this.player.frameData[this.player.frame * 4 + 3]);
				this.player.worldY = (this.cameraY + this.player.screenY);
				this.player.screenBottom = (this.player.screenY + this.player.frameData[this.player.frame * 4 + 3]);
			}
		}
	}

	/**
	 * Speech from any enemy replaces the message. messageTimer counts every silent enemy update,
	 * so with several enemies on screen the message clears sooner.
	 */
	private void updateEnemies() {
		for (int i = 0; i < 4; i++) {
			if ((this.enemies[i].state == 5)
					|| (this.enemies[i].state == 8)) {
				continue;
			}
			String speech = this.enemies[i].speak(this.player);
			this.enemies[i].animate();
			if (speech != null)
				this.messageText = speech;
			else if (this.messageTimer++ > 100) {
				this.messageText = null;
				this.messageTimer = 0;
			}
		}
		this.player.animate();
	}

	private void resolveFights() {
		for (int i = 0; i < 4; i++) {
			if ((this.enemies[i].state == 5)
					|| (this.enemies[i].state == 8)) {
				continue;
			}
			this.enemies[i].act(this.player);
		}
	}

	/**
	 * Clamps the camera to the map, fires stage triggers, then undoes moves into blocking tiles.
	 */
	private void updateMapTriggers() {
		if (this.cameraX < 0) {
			this.cameraX = 0;
		} else if (this.cameraX + 176 > this.tileWidth * this.mapColumns) {
			this.cameraX = (this.tileWidth * this.mapColumns - 176);
		}
		if (this.cameraY < 0) {
			this.cameraY = 0;
		} else if (this.cameraY + 208 > this.tileHeight * this.mapRows) {
			this.cameraY = (this.tileHeight * this.mapRows - 208);
		}

		// Field stages: dialog blocks 4, 6 and 9 open as soon as levelIndex reaches them, and
		// reaching world x > 605 and y > 575 starts the stage change.
		if ((this.stage == 1) || (this.stage == 4) || (this.stage == 7)
				|| (this.stage == 10)) {
			if ((this.levelIndex == 4) || (this.levelIndex == 6) || (levelIndex == 9)) {
				loadDialog(this.levelIndex);
				readDialogLine();
				this.frameCounter = 0;
				this.phase = 26;
			}
			if ((this.player.worldX > 605) && (this.player.worldY > 575)) {
				this.phase = 31;
				this.frameCounter = 0;
				this.transitionType = 2;
			}
		}

		else if ((this.stage == 2) || (this.stage == 5) || (this.stage == 8) || (stage == 11)) {
			// Corridor stages: the top-left corner (x ≤ 0, y ≤ 50) is the way back. Block 2 opens
			// unless the player is past both the last camera X and the last camera Y, and the far
			// corner leads onward.
			if ((this.player.worldX <= 0) && (this.player.worldY <= 50)) {
				this.phase = 31;
				this.exitIndex = 0;
				this.frameCounter = 0;
				this.transitionType = 2;
			} else if ((this.levelIndex == 2)
					&& ((this.player.worldY <= this.tileHeight * this.mapRows
							- 208) || (this.player.worldX <= this.tileWidth
							* this.mapColumns - 176))) {
				loadDialog(this.levelIndex);
				readDialogLine();
				this.frameCounter = 0;
				this.phase = 26;
			} else if ((this.player.worldX > 605) && (this.player.worldY > 575)) {
				this.phase = 31;
				this.exitIndex = 1;
				this.frameCounter = 0;
				this.transitionType = 2;
			}
		} else if (((this.stage == 3) || (this.stage == 6) || (this.stage == 9) || (stage == 12))
				&& ((this.levelIndex == 3) || (this.levelIndex == 5) || (this.levelIndex == 7)
						|| (this.levelIndex == 10))) {
			// Special stages open their dialog block when levelIndex is 3, 5, 7 or 10.
			loadDialog(this.levelIndex);
			readDialogLine();
			this.frameCounter = 0;
			this.phase = 26;
		}

		// 检查四个角所在的图块是否为障碍物（编号大于100）
		int tile = this.player.worldX / this.tileWidth + this.player.worldY
				/ this.tileHeight * this.mapColumns;
		// Corners are sampled 32 px right of and below the top-left point, at index column + row *
		// mapColumns. For example, with 32-px tiles and 20 columns, point (70,40) gives 2 + 1*20 =
		// 22.
		int tileRight = (this.player.worldX + 32) / this.tileWidth
				+ this.player.worldY / this.tileHeight * this.mapColumns;
		int tileBelow = this.player.worldX / this.tileWidth
				+ (this.player.worldY + 32) / this.tileHeight * this.mapColumns;
		int tileBelowRight = (this.player.worldX + 32) / this.tileWidth
				+ (this.player.worldY + 32) / this.tileHeight * this.mapColumns;

		if ((this.mapTiles[tile] > 100) || (this.mapTiles[tileRight] > 100)
				|| (this.mapTiles[tileBelow] > 100)
				|| (this.mapTiles[tileBelowRight] > 100)) {
			// A blocked corner undoes the actor's last step by moving it back by its own negated
			// move.
			this.player.moveBy(-this.player.moveDx, -this.player.moveDy);
		}
		// Enemies are checked only while they are fully on screen.
		for (int ei = 0; ei < 4; ei++) {
			if ((this.enemies[ei].state == 5)
					|| (this.enemies[ei].state == 8)
					|| (this.enemies[ei].screenX < 0)
					|| (this.enemies[ei].screenY < 0)
					|| (this.enemies[ei].screenX + 32 > 176)
					|| (this.enemies[ei].screenY + 32 > 208)) {
				continue;
			}

			tile = this.enemies[ei].worldX / this.tileWidth
					+ this.enemies[ei].worldY / this.tileHeight
					* this.mapColumns;
			tileRight = (this.enemies[ei].worldX + 32) / this.tileWidth
					+ this.enemies[ei].worldY / this.tileHeight
					* this.mapColumns;
			tileBelow = this.enemies[ei].worldX / this.tileWidth
					+ (this.enemies[ei].worldY + 32) / this.tileHeight
					* this.mapColumns;
			tileBelowRight = (this.enemies[ei].worldX + 32) / this.tileWidth
					+ (this.enemies[ei].worldY + 32) / this.tileHeight
					* this.mapColumns;
			if ((this.mapTiles[tile] > 100)
					|| (this.mapTiles[tileRight] > 100)
					|| (this.mapTiles[tileBelow] > 100)
					|| (this.mapTiles[tileBelowRight] > 100)) {
				this.enemies[ei].moveBy(-this.enemies[ei].moveDx,
						-this.enemies[ei].moveDy);
			}
		}
	}

	/**
	 * Shows logo 1 for the first 40 ticks, then logo 2, both centred with anchor 3.
	 */
	private void paintLogo() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 208);
		if (this.frameCounter < 40) {
			graphics.drawImage(this.logoImage1, 88, 104, 3);
			return;
		}
		graphics.drawImage(this.logoImage2, 88, 104, 3);
	}

	private void paintMenu() {
		switch (this.subScreen) {
		case 0:
			paintMainMenu();
			return;
		case 3:
			paintSettings();
			return;
		case 4:
			paintHelp();
			return;
		case 5:
			paintCredits();
			return;
		case 7:
			paintRecords();
		}
	}

	/**
	 * Layers, in order: title, fire, bird frame (76-px rows chosen by menuFrame), menu panel,
	 * sword frame for menuFrame 1 or 2, then the current item's 19-px label row.
	 */
	private void paintMainMenu() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(this.fontImage, 2, 0, 0);
		graphics.drawImage(this.fireImage, 0, 131, 0);
		drawImageClipped(graphics, this.birdImage, 25, 140, 0,
				76 * this.menuFrame, 125, 76);
		graphics.drawImage(this.menuImage, 30, 100, 0);
		if (this.menuFrame > 0) {
			drawImageClipped(graphics, this.swordImage, 71, 115,
					26 * (this.menuFrame - 1), 0, 26, 21);
		}
		drawImageClipped(graphics, this.menuFontImage, 57, 137, 0,
				this.menuCursor * 19, 58, 19);
		drawSoftKey("确定", 0);
	}

	/**
	 * Times are counted in ticks of about 100 ms: hours t/36000, minutes t/600 mod 60, seconds
	 * t/10 mod 60, so 12345 shows as 0:20:34. Values of 0 or less, such as the -1 from
	 * loadBestTimes, show "no record".
	 */
	private void paintRecords() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 208);

		graphics.setColor(0);
		int[] times = loadBestTimes();
		for (int i = 0; i < 4; i++) {
			graphics.drawString("最短过关时间记录", 88, 10, 17);
			int hours = times[i] / 36000;
			int minutes = times[i] / 600 % 60;
			int seconds = times[i] / 10 % 60;
			if (times[i] <= 0) {
				graphics.drawString("没有记录", 10, 30 + i * 30, 0);
			} else {
				graphics.drawString("第" + (i + 1) + "关 ：  " + hours + ":"
						+ minutes + ":" + seconds, 10, 30 + i * 30, 0);
			}
		}
		drawSoftKey("返回", 136);
	}

	/**
	 * Six pages of fixed text. The red bar on the right marks the current page at 33 px per page
	 * inside a 198 px track.
	 */
	private void paintHelp() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(0);
		if (this.helpPage == 0) {
			graphics.drawString("游戏背景", 15, 5, 0);
			graphics.drawString("这是中国历史上最混乱、", 0, 25, 0);
			graphics.drawString("最黑暗的一段时期：北", 0, 45, 0);
			graphics.drawString("方的胡人纷纷侵入中原，", 0, 65, 0);
			graphics.drawString("对那里的汉人实施种族", 0, 85, 0);
			graphics.drawString("灭绝式的屠杀，而汉人", 0, 105, 0);
			graphics.drawString("的政权：晋王朝被赶到", 0, 125, 0);
			graphics.drawString("了南方。北方的汉人为", 0, 145, 0);
			graphics.drawString("了自救，组织了一只起", 0, 165, 0);
		}
		if (helpPage == 1) {
			graphics.drawString("义军，来对抗残暴的", 0, 5, 0);
			graphics.drawString("胡人。游戏的主角冉闵", 0, 25, 0);
			graphics.drawString("的父亲正是义军里的一", 0, 45, 0);
			graphics.drawString("位将领。游戏就是从义", 0, 65, 0);
			graphics.drawString("军同胡人的战争开始的。", 0, 85, 0);
		} else if (helpPage == 2) {
			graphics.drawString("按键设定", 15, 5, 0);
			graphics.drawString("2/4/6/8/方向键：", 0, 25, 0);
			graphics.drawString("控制人物移动", 0, 45, 0);
			graphics.drawString("5键：主要攻击", 0, 65, 0);
			graphics.drawString("3键：次要攻击", 0, 85, 0);
			graphics.drawString("0键：略过对话", 0, 105, 0);
		} else if (helpPage == 3) {
			graphics.drawString("游戏玩法", 15, 5, 0);
			graphics.drawString("你可以通过不同的按键", 0, 25, 0);
			graphics.drawString("顺序来组合出不同的招", 0, 45, 0);
			graphics.drawString("式，但有的招式需要你", 0, 65, 0);
			graphics.drawString("的人物达到一定级别才", 0, 85, 0);
			graphics.drawString("能发出。", 0, 105, 0);
			graphics.drawString("在人物升级时，你需要", 0, 125, 0);
			graphics.drawString("为人物分配属性点数，", 0, 145, 0);
			graphics.drawString("来决定自己的战斗风格。", 0, 165, 0);
		} else if (helpPage == 4) {
			graphics.drawString("人物属性详解", 15, 5, 0);
			graphics.drawString("力量：", 0, 25, 0);

			graphics.drawString("影响攻击力", 0, 45, 0);
			graphics.drawString("敏捷：", 0, 65, 0);
			graphics.drawString("影响闪避率", 0, 85, 0);
			graphics.drawString("体质：影响体力、", 0, 105, 0);
			graphics.drawString("生命值和抵抗力", 0, 125, 0);
			graphics.drawString("智力：", 0, 145, 0);
			graphics.drawString("影响命中率和格挡率", 0, 165, 0);
		} else if (helpPage == 5) {
			graphics.drawString("发招表", 15, 5, 0);
			graphics.drawString("重击：3+5", 0, 25, 0);
			graphics.drawString("冲撞：5+3", 0, 45, 0);
			graphics.drawString("二连击：5+5", 0, 65, 0);
			graphics.drawString("三连击：5+5+5", 0, 85, 0);
			graphics.drawString("冲刺：0键", 0, 105, 0);
			graphics.drawString("旋转攻击：1键", 0, 125, 0);
			graphics.drawString("恢复：#键", 0, 145, 0);
			graphics.drawString("（3/5表示3/5键）", 0, 165, 0);
		}

		graphics.setColor(0xff0000);
		graphics.drawRect(170, 3, 5, 198);
		graphics.fillRect(170, 3 + 33 * helpPage, 5, 33);
		drawSoftKey("返回", 136);
	}

	/**
	 * The cursor sprite bobs by menuFrame pixels; row 0 sits at y 40 and row 1 at y 80.
	 */
	private void paintSettings() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(0);
		drawColoredText("声音", 40, 50, 255);
		if (this.soundOn)
			drawColoredText("开", 95, 50, 255);
		else {
			drawColoredText("关", 95, 50, 255);
		}
		if (this.settingsItem == 0) {
			drawImageClipped(graphics, this.setupImage, 15 + this.menuFrame, 40
					+ this.menuFrame, 126, 0, 16, 19);
		} else if (this.settingsItem == 1) {
			drawImageClipped(graphics, this.setupImage, 15 + this.menuFrame, 80
					+ this.menuFrame, 126, 0, 16, 19);
		}

		drawSoftKey("返回", 136);
	}

	/**
	 * Fixed lines of text 20 px apart.
	 */
	private void paintCredits() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		drawColoredText("示例软件开发", 5, 5, 0);
		drawColoredText("工作室", 5, 25, 0);
		drawColoredText("中国地区独家发行", 5, 45, 0);
		drawColoredText("www.studio.example", 5, 65, 0);
		drawColoredText("客服电话及邮箱：", 5, 85, 0);
		drawColoredText("000-00000000", 5, 105, 0);
		drawColoredText("service@studio", 5, 125, 0);
		drawColoredText(".example", 5, 145, 0);
		drawColoredText("制作人员：张三、李四", 5, 165, 0);
		drawSoftKey("返回", 136);
	}

	/**
	 * Soft-key label on the bottom row (y 188): x 0 or 1 is the left key and 136 the right.
	 */
	private void drawSoftKey(String text, int x) {
		drawLabelAt(text, x, 188);
	}

	private void drawLabelAt(String text, int x, int y) {
		graphics.drawImage(this.commandImage, x, y, 0);
		graphics.setColor(16776960);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawColoredText(text, x + 1 + 5, y + 1 + 2, 16776960);
	}

	/**
	 * Draws the current phase. Play-view phases draw the background first, then the sprites in Y
	 * order.
	 */
	private void paintGame() {
		switch (this.phase) {
		case 20:
			drawGameWorld();
			drawSprites();
			drawTransition(1);
			break;
		case 21:
			drawGameWorld();
			drawSprites();
			drawTransition(2);
			break;
		case 22:
			drawGameWorld();
			drawSprites();
			this.player.drawIcon(graphics, this.heroIcon);
			drawSoftKey("菜单", 1);
			drawSoftKey("暂停", 136);
			drawMessageBox();
			break;
		case 23:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 208);
			graphics.drawImage(this.fontDefeatImage, 40, 48, 0);
			drawImageClipped(graphics, this.fireDefeatImage, 63, 89,
					48 * (this.frameCounter % 3), 0, 48, 79);
			break;
		case 24:
			drawGameWorld();
			paintStatAllocation();
			break;
		// The play view stays visible behind the panel, except when the system tab shows help or
		// settings, which draw full screen.
		case 25:
			if ((this.tabIndex != 3)
					|| ((this.subMenu != 1) && (this.subMenu != 2))) {
				drawGameWorld();
				drawSoftKey("返回", 136);
			}
			paintStatusPanel();
			break;
		case 26:
			drawGameWorld();
			drawSprites();
			drawDialog();
			break;
		// The pause screen clears the whole display, which is why resuming forces a full
		// background redraw.
		case 27:
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			drawColoredText("暂停 . . . ", 50, 90, 0);

			if (this.frameCounter % 2 == 0) {
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.drawString("按5键继续", 50, 120, 0);
			}
			break;
		case 28:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.drawString("游戏保存中……", 10, 50, 0);

			graphics.setColor(0xff0000);
			graphics.drawRect(20, 100, 120, 8);
			for (int i = 0; i < this.frameCounter / 3; i++) {
				graphics.fillRect(20 + i * 13, 101, 12, 6);
			}
			break;
		case 29:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.drawString("游戏读取中……", 10, 50, 0);
			graphics.setColor(0xff0000);
			graphics.drawRect(20, 100, 120, 8);
			for (int i = 0; i < this.frameCounter / 3; i++) {
				graphics.fillRect(20 + i * 13, 101, 12, 6);
			}
			break;
		case 30:
			if (this.introStep == 0) {
				paintMainMenu();
				drawTransition(2);
			}
			if (this.introStep == 1) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 176, 208);
				// Intro fades on white: the grey level changes by 10 per tick, rising from 0 to
				// 190 and then falling from 200 to 10 in 20-tick halves, across three text pages
				// that end at tick 120.
				if (this.frameCounter < 20) {
					graphics.setColor(this.frameCounter * 10,
							this.frameCounter * 10, this.frameCounter * 10);
					graphics.drawString("中国 南北朝", 10, 20, 0);
					graphics.drawString("华丽的血时代", 10, 40, 0);
					graphics.drawString("在这个风起云涌的年代", 10, 60, 0);
					graphics.drawString("鲜卑子、汉家儿、", 10, 80, 0);
					graphics.drawString("羌中杰、氐族雄、", 10, 100, 0);
					graphics.drawString("羯族豪，匈奴英，", 10, 120, 0);
					graphics.drawString("弯弓走马，飒爽俊逸", 10, 140, 0);
					graphics.drawString("时间黯淡了不尽精彩，", 10, 160, 0);
					graphics.drawString("流年老去了多少英雄", 10, 180, 0);
				} else if (this.frameCounter < 40) {
					graphics.setColor(
							200 - (this.frameCounter - 20) * 10,
							200 - (this.frameCounter - 20) * 10,
							200 - (this.frameCounter - 20) * 10);
					graphics.drawString("中国 南北朝", 10, 20, 0);
					graphics.drawString("华丽的血时代", 10, 40, 0);
					graphics.drawString("在这个风起云涌的年代", 10, 60, 0);
					graphics.drawString("鲜卑子、汉家儿、", 10, 80, 0);
					graphics.drawString("羌中杰、氐族雄、", 10, 100, 0);
					graphics.drawString("羯族豪，匈奴英，", 10, 120, 0);
					graphics.drawString("弯弓走马，飒爽俊逸", 10, 140, 0);
					graphics.drawString("时间黯淡了不尽精彩，", 10, 160, 0);
					graphics.drawString("流年老去了多少英雄", 10, 180, 0);
				} else if (this.frameCounter < 60) {
					graphics.setColor((this.frameCounter - 40) * 10,
							(this.frameCounter - 40) * 10,
							(this.frameCounter - 40) * 10);
					graphics.drawString("这也是中国最动荡、", 10, 20, 0);
					graphics.drawString("最混乱、最黑暗的时期，", 10, 40, 0);
					graphics.drawString("发生了许多沧桑分合", 10, 60, 0);
					graphics.drawString("的巨大历史变化，", 10, 80, 0);
					graphics.drawString("留下了无数令人扼腕", 10, 120, 0);
					graphics.drawString("叹息的故事...", 10, 140, 0);
				} else if (this.frameCounter < 80) {
					graphics.setColor(
							200 - (this.frameCounter - 60) * 10,
							200 - (this.frameCounter - 60) * 10,
							200 - (this.frameCounter - 60) * 10);
					graphics.drawString("这也是中国最动荡、", 10, 20, 0);
					graphics.drawString("最混乱、最黑暗的时期，", 10, 40, 0);
					graphics.drawString("发生了许多沧桑分合", 10, 60, 0);
					graphics.drawString("的巨大历史变化，", 10, 80, 0);
					graphics.drawString("留下了无数令人扼腕", 10, 120, 0);
					graphics.drawString("叹息的故事...", 10, 140, 0);
				} else if (this.frameCounter < 100) {
					graphics.setColor(
							(this.frameCounter - 80) * 10,
							(this.frameCounter - 80) * 10,
							(this.frameCounter - 80) * 10);
					graphics.drawString("我们的主角就出生在", 20, 60, 0);
					graphics.drawString("这样一个乱世...", 40, 80, 0);
				} else if (this.frameCounter < 120) {
					graphics.setColor(
							200 - (this.frameCounter - 100) * 10,
							200 - (this.frameCounter - 100) * 10,
							200 - (this.frameCounter - 100) * 10);
					graphics.drawString("我们的主角就出生在", 20, 60, 0);
					graphics.drawString("这样一个乱世...", 40, 80, 0);
				}
			}
			if (this.introStep == 2) {
				drawTransition(2);
			}
			break;
		case 31:
			drawGameWorld();
			drawSprites();
			drawTransition(this.transitionType);
			break;
		case 32:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 208);
			if (this.frameCounter < 20) {
				graphics.setColor(this.frameCounter * 10,
						this.frameCounter * 10, this.frameCounter * 10);
				graphics.drawString("由此，冉闵不断地把", 10, 20, 0);
				graphics.drawString("流亡的汉人百姓招入", 10, 40, 0);
				graphics.drawString("自己的军队中，扩张", 10, 60, 0);
				graphics.drawString("自己的势力，伺机复", 10, 80, 0);
				graphics.drawString("仇", 10, 100, 0);
			} else if (this.frameCounter < 40) {
				graphics.setColor(
						200 - (this.frameCounter - 20) * 10,
						200 - (this.frameCounter - 20) * 10,
						200 - (this.frameCounter - 20) * 10);
				graphics.drawString("由此，冉闵不断地把", 10, 20, 0);
				graphics.drawString("流亡的汉人百姓招入", 10, 40, 0);
				graphics.drawString("自己的军队中，扩张", 10, 60, 0);
				graphics.drawString("自己的势力，伺机复", 10, 80, 0);
				graphics.drawString("仇", 10, 100, 0);
			}
		}
	}

	/**
	 * Attribute rows sit at y 72..132, with arrows at y + 5 on the left (x 65) and the right (x
	 * 100) cut from 5×5 cells of triangleImage. The selected row blinks by using source column 5
	 * on even ticks, and on row 0 a held left or right also shifts the arrows by a pixel.
	 */
	private void paintStatAllocation() {
		if (!this.compactLayout) {
			graphics.setColor(15769616);
			graphics.fillRect(20, 30, 136, 148);
		}
		graphics.setColor(0);
		graphics.drawString("人物升级 " + this.player.level + "级", 30, 32, 0);
		graphics.drawString("未分配的技能：" + freeSkillPoints, 22, 52, 0);
		graphics.drawString("力量", 22, 72, 0);
		graphics.drawString("敏捷", 22, 92, 0);
		graphics.drawString("体力", 22, 112, 0);
		graphics.drawString("智力", 22, 132, 0);

		graphics.drawString("" + player.strength, 80, 72, 0);
		graphics.drawString("" + player.agility, 80, 92, 0);
		graphics.drawString("" + player.constitution, 80, 112, 0);
		graphics.drawString("" + player.intellect, 80, 132, 0);

		if (this.statRow == 0) {
			if (this.keysHeld[0]) {
				drawImageClipped(graphics, this.triangleImage, 65, 78, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 77, 0, 5, 5,
						5);
			} else if (this.keysHeld[1]) {
				drawImageClipped(graphics, this.triangleImage, 66, 77, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 101, 78, 0, 5, 5,
						5);
			} else if (this.frameCounter % 2 == 0) {
				drawImageClipped(graphics, this.triangleImage, 65, 77, 5, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 77, 5, 5, 5,
						5);
			} else {
				drawImageClipped(graphics, this.triangleImage, 65, 77, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 77, 0, 5, 5,
						5);
			}

			drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5, 5, 5);
		} else if (this.statRow == 1) {
			if (this.keysHeld[0]) {
				drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5,
						5);
			} else if (this.keysHeld[1]) {
				drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5,
						5);
			} else if (this.frameCounter % 2 == 0) {
				drawImageClipped(graphics, this.triangleImage, 65, 97, 5, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 97, 5, 5, 5,
						5);
			} else {
				drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5,
						5);
			}
			drawImageClipped(graphics, this.triangleImage, 65, 77, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 77, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5, 5, 5);
		} else if (this.statRow == 2) {
			if (this.keysHeld[0]) {
				drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5,
						5, 5);
			} else if (this.keysHeld[1]) {
				drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5,
						5, 5);
			} else if (this.frameCounter % 2 == 0) {
				drawImageClipped(graphics, this.triangleImage, 65, 117, 5, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 117, 5, 5,
						5, 5);
			} else {
				drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5,
						5, 5);
			}

			drawImageClipped(graphics, this.triangleImage, 65, 77, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 77, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5,
					5);
			drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5,
					5, 5);
		} else if (this.statRow == 3) {
			if (this.keysHeld[0]) {
				drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5,
						5, 5);
			} else if (this.keysHeld[1]) {
				drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5,
						5, 5);
			} else if (this.frameCounter % 2 == 0) {
				drawImageClipped(graphics, this.triangleImage, 65, 137, 5, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 137, 5, 5,
						5, 5);
			} else {
				drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5,
						5);
				drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5,
						5, 5);
			}

			drawImageClipped(graphics, this.triangleImage, 65, 77, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 77, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5, 5, 5);
		} else if (this.statRow == 4) {
			drawImageClipped(graphics, this.triangleImage, 65, 77, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 77, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 97, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 97, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 117, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 117, 0, 5, 5, 5);

			drawImageClipped(graphics, this.triangleImage, 65, 137, 0, 0, 5, 5);
			drawImageClipped(graphics, this.triangleImage, 100, 137, 0, 5, 5, 5);

			if (this.freeSkillPoints == 0) {
				graphics.setColor(0);
				graphics.drawRect(68, 152, 40, 20);
				graphics.setColor(8421504);
				graphics.drawRect(69, 153, 38, 18);
			} else {
				graphics.setColor(0);
				graphics.drawRect(68, 152, 40, 20);
				graphics.setColor(8421504);
				graphics.drawRect(69, 153, 38, 18);
			}
		}
		// The confirm text is black when every point is spent and grey otherwise.
		if (this.freeSkillPoints <= 0)
			graphics.setColor(0);
		else {
			graphics.setColor(10986663);
		}
		graphics.drawString("确定", 75, 155, 0);
	}

	/**
	 * Tabs are 40 px wide starting at x 8. The current tab gets a filled background and black
	 * text; the others are yellow.
	 */
	private void paintStatusPanel() {
		if (!compactLayout) {
			graphics.setColor(15769616);
			graphics.fillRect(8, 30, 160, 158);
		}
		graphics.setColor(15769616);
		graphics.fillRect(8 + this.tabIndex * 40, 5, 40, 25);
		switch (tabIndex) {
		case 0:
			graphics.setColor(16776960);
			graphics.drawString("装备", 49, 6, 0);
			graphics.drawString("技能", 89, 6, 0);
			graphics.drawString("系统", 129, 6, 0);
			graphics.setColor(0);

			graphics.drawString("属性", 9, 6, 0);

			graphics.drawString("生命: " + player.hp + "/" + player.maxHp, 9, 35, 0);
			graphics.drawString("体力: " + player.stamina + "/" + player.maxStamina, 9, 55, 0);
			graphics.drawString("经验: " + player.exp + "/" + player.maxExp + "   "
					+ player.level + "级", 9, 75, 0);
			graphics.drawString("力量:" + player.strength + "     " + "敏捷:" + player.agility,
					9, 95, 0);
			graphics.drawString("体质:" + player.constitution + "     " + "智力:" + player.intellect,
							9, 115, 0);

			// Each equipment slot accepts only one code (slot index minus 17), so dividing by that
			// code gives +1 when the slot is filled and 0 when empty; for example, inventory[20]
			// holds 3, and 3/3 = 1.
			graphics.drawString("攻击:" + (player.attack + (this.inventory[20] / 3)) + "     "
					+ "格挡:" + (player.defense + (this.inventory[21] / 4)), 9, 135, 0);
			graphics.drawString("命中:" + (player.hit + (this.inventory[18] / 1)) + "     "
					+ "闪避:" + (player.dodge + (this.inventory[22] / 5)), 9, 155, 0);
			graphics.drawString("抗力:" + (player.resist + (this.inventory[19] / 2)), 9, 175, 0);
			break;
		case 1:
			graphics.setColor(16776960);
			graphics.drawString("属性", 9, 6, 0);
			graphics.drawString("技能", 89, 6, 0);
			graphics.drawString("系统", 129, 6, 0);
			graphics.setColor(0);
			graphics.drawString("装备", 49, 6, 0);

			graphics.drawImage(this.equipImage, 10, 35, 0);

			graphics.setColor(10493984);
			graphics.fillRect(93, 35, 71, 148);

			// Bag slot i sits at x 95 + 22*(i % 3), y 38 + 24*(i / 3). Item code c is drawn from
			// the 19-px column c - 1 of goodsImage.
			for (int i = 0; i < 18; i++) {
				graphics.setColor(6575167);
				graphics.fillRect(110 + i % 3 * 22 - 15, 38 + i / 3
						* 24, 20, 22);
				if (this.inventory[i] > 0) {
					drawImageClipped(graphics, this.goodsImage, 110 + i % 3 * 22 - 15, 38 + i
							/ 3 * 24, 19 * (this.inventory[i] - 1), 0, 19, 21);
				}
			}

			drawImageClipped(graphics, this.goodsImage, 55, 41, 19 * (this.inventory[18] - 1), 0, 19, 21);
			drawImageClipped(graphics, this.goodsImage, 49, 75, 19 * (this.inventory[19] - 1), 0, 19, 21);
			drawImageClipped(graphics, this.goodsImage, 21, 100, 19 * (this.inventory[20] - 1), 0, 19, 21);
			drawImageClipped(graphics, this.goodsImage, 60, 110, 19 * (this.inventory[21] - 1), 0, 19, 21);
			drawImageClipped(graphics, this.goodsImage, 45, 152, 19 * (this.inventory[22] - 1), 0, 19, 21);
			graphics.setColor(10485920);
			if ((this.inventoryCursor < 19) && (this.inventoryCursor > 0))
				graphics.drawRect(110 + (this.inventoryCursor - 1) % 3 * 22
						- 15, 38 + (this.inventoryCursor - 1) / 3 * 24, 20, 22);
			if (this.inventoryCursor == 19)
				graphics.drawRect(55, 41, 19, 20);
			else if (this.inventoryCursor == 20)
				graphics.drawRect(49, 75, 19, 20);
			else if (this.inventoryCursor == 21)
				graphics.drawRect(21, 100, 19, 20);
			else if (this.inventoryCursor == 22)
				graphics.drawRect(60, 110, 19, 20);
			else if (this.inventoryCursor == 23) {
				graphics.drawRect(45, 152, 19, 20);
			}
			graphics.setColor(16776960);
			if (this.inventoryCursor == 0)
				break;
			// The label describes the item under the cursor; bag codes 1..5 name the bonus of the
			// slot they equip into.
			switch (this.inventory[(this.inventoryCursor - 1)]) {
			case 3:
				graphics.drawString("攻击+1", 40, 188, 0);
				break;
			case 4:
				graphics.drawString("格挡+1", 40, 188, 0);
				break;
			case 5:
				graphics.drawString("闪避+1", 40, 188, 0);
				break;
			case 1:
				graphics.drawString("命中+1", 40, 188, 0);
				break;
			case 2:
				graphics.drawString("抗力+1", 40, 188, 0);
				break;
			case 6:
				graphics.drawString("增加生命值", 40, 188, 0);
			}

			break;
		case 2:
			graphics.setColor(16776960);
			graphics.drawString("属性", 9, 6, 0);
			graphics.drawString("装备", 49, 6, 0);
			graphics.drawString("系统", 129, 6, 0);
			graphics.setColor(0);
			graphics.drawString("技能", 89, 6, 0);
			// The combo skills appear at the same level thresholds that recordCombo checks; for
			// example, the two-hit combo needs level above 2.
			if (this.player.level > 1)
				graphics.drawString("回复", 9, 35, 0);
			if (this.player.level > 2)
				graphics.drawString("二连击", 9, 55, 0);
			if (this.player.level > 3)
				graphics.drawString("重击", 9, 75, 0);
			if (this.player.level > 4)
				graphics.drawString("冲撞", 9, 95, 0);
			if (this.player.level > 5)
				graphics.drawString("三连击", 9, 115, 0);
			if (this.player.level > 6)
				graphics.drawString("冲刺", 9, 135, 0);
			if (this.player.level <= 7)
				break;
			graphics.drawString("旋转攻击", 9, 155, 0);
			break;
		case 3:
			switch (subMenu) {
			case 0:
				graphics.setColor(16776960);
				graphics.drawString("属性", 9, 6, 0);
				graphics.drawString("装备", 49, 6, 0);
				graphics.drawString("技能", 89, 6, 0);
				graphics.setColor(0);
				graphics.drawString("系统", 129, 6, 0);

				graphics.setColor(15769616);
				graphics.fillRect(50, 45, 60, 20);
				graphics.fillRect(50, 75, 60, 20);
				graphics.fillRect(50, 105, 60, 20);
				graphics.fillRect(50, 135, 60, 20);
				graphics.fillRect(50, 165, 60, 20);
				graphics.setColor(8421504);
				graphics.drawRect(50, 45 + this.subCursor * 30, 60, 20);
				graphics.setColor(0);
				graphics.drawRect(49, 45 - 1 + this.subCursor * 30, 62, 22);
				graphics.setColor(0);
				graphics.drawString("退出", 55, 46, 0);
				graphics.drawString("帮助", 55, 76, 0);
				graphics.drawString("设置", 55, 106, 0);
				graphics.drawString("保存", 55, 136, 0);
				break;
			case 1:
				paintHelp();
				break;
			case 2:
				paintSettings();
			}
		}
	}

	/**
	 * Fills mapBuffer with every tile visible from the camera. With 32-px tiles, columns = 176/32
	 * + 1 = 6, giving 7 tiles per row, and 208/32 + 1 = 7 rows, 49 cells in all. Cell c goes to x
	 * (c % 7)*32 - offsetX, y (c / 7)*32 - offsetY. The result is copied to scrollBuffer as the
	 * base for the next shift.
	 */
	private void drawMapFull() {
		int tileX = this.cameraX / this.tileWidth;
		int offsetX = this.cameraX % this.tileWidth;
		int tileY = this.cameraY / this.tileHeight;
		int offsetY = this.cameraY % this.tileHeight;

		int columns = 176 / this.tileWidth + 1;
		int cells = (columns + 1) * (208 / this.tileHeight + 1);
		for (int cell = 0; cell < cells; cell++) {
			int frameIdx;
			// Tile frames are 32-px columns of the tileset, whatever tileWidth is.
			if ((frameIdx = this.mapTiles[(tileX + tileY * this.mapColumns)] - 1) > 100) {
				frameIdx -= 100;
			}
			drawImageClipped(this.mapBufferGraphics, this.mapTileset, cell
					% (columns + 1) * this.tileWidth - offsetX, cell
					/ (columns + 1) * this.tileHeight - offsetY, 32 * frameIdx,
					0, 32, 32);

			tileX++;
			// tileX wraps after columns + 1 tiles to start the next map row.
			if (tileX - this.cameraX / this.tileWidth > columns) {
				tileX = this.cameraX / this.tileWidth;
				tileY++;
			}
		}
		this.scrollBufferGraphics.drawImage(this.mapBuffer, 0, 0, 0);
	}

	/**
	 * Updates the cache after a camera move: it shifts the previous frame's copy by the scroll
	 * delta and redraws only the exposed strip of two tile columns or rows. A dirty background or
	 * a diagonal move redraws every tile, and with no movement and no dirty flag mapBuffer is left
	 * unchanged. In every case scrollX and scrollY are reset and the result is copied back to
	 * scrollBuffer.
	 */
	private void scrollMapBuffer() {
		int tileX = this.cameraX / this.tileWidth;
		int offsetX = this.cameraX % this.tileWidth;
		int tileY = this.cameraY / this.tileHeight;
		int offsetY = this.cameraY % this.tileHeight;

		int columns = 176 / this.tileWidth + 1;
		int cells = (columns + 1) * (208 / this.tileHeight + 1);

		if ((this.backgroundDirty) || ((this.scrollX != 0) && (this.scrollY != 0))) {
			this.mapBufferGraphics
					.drawImage(this.scrollBuffer, 0, -this.scrollY, 0);
			for (int cell = 0; cell < cells; cell++) {
				int frameIdx;
				if ((frameIdx = this.mapTiles[(tileX + tileY * this.mapColumns)] - 1) > 100) {
					frameIdx -= 100;
				}
				drawImageClipped(this.mapBufferGraphics,
						this.mapTileset, cell % (columns + 1)
								* this.tileWidth - offsetX, cell
								/ (columns + 1) * this.tileHeight - offsetY,
						32 * frameIdx, 0, 32, 32);

				tileX++;
				if (tileX - this.cameraX / this.tileWidth > columns) {
					tileX = this.cameraX / this.tileWidth;
					tileY++;
				}
			}
		} else if (this.scrollX > 0) {
			this.mapBufferGraphics
					.drawImage(this.scrollBuffer, -this.scrollX, 0, 0);

			for (int cell = 0; cell < cells; cell++) {
				int frameIdx;
				if ((frameIdx = this.mapTiles[(tileX + tileY * this.mapColumns)] - 1) > 100) {
					frameIdx -= 100;
				}
				tileX++;
				if (((cell + 1) % (columns + 1) == 0)
						|| ((cell + 2) % (columns + 1) == 0)) {
					drawImageClipped(this.mapBufferGraphics,
							this.mapTileset, cell % (columns + 1)
									* this.tileWidth - offsetX, cell
									/ (columns + 1) * this.tileHeight - offsetY,
							32 * frameIdx, 0, 32, 32);
				}

				if (tileX - this.cameraX / this.tileWidth > columns) {
					tileX = this.cameraX / this.tileWidth;
					tileY++;
				}
			}
		} else if (this.scrollX < 0) {
			this.mapBufferGraphics
					.drawImage(this.scrollBuffer, -this.scrollX, 0, 0);

			for (int cell = 0; cell < cells; cell++) {
				int frameIdx;
				if ((frameIdx = this.mapTiles[(tileX + tileY * this.mapColumns)] - 1) > 100) {
					frameIdx -= 100;
				}
				if ((cell % (columns + 1) == 0)
						|| ((cell - 1) % (columns + 1) == 0)) {
					drawImageClipped(this.mapBufferGraphics,
							this.mapTileset, cell % (columns + 1)
									* this.tileWidth - offsetX, cell
									/ (columns + 1) * this.tileHeight - offsetY,
							32 * frameIdx, 0, 32, 32);
				}

				tileX++;
				if (tileX - this.cameraX / this.tileWidth > columns) {
					tileX = this.cameraX / this.tileWidth;
					tileY++;
				}
			}
		} else if (this.scrollY < 0) {
			for (int cell = 0; cell < cells; cell++) {
				int frameIdx;
				if ((frameIdx = this.mapTiles[(tileX + tileY * this.mapColumns)] - 1) > 100) {
					frameIdx -= 100;
				}
				if (cell < (columns + 1) * 2) {
					drawImageClipped(this.mapBufferGraphics,
							this.mapTileset, cell % (columns + 1)
									* this.tileWidth - offsetX, cell
									/ (columns + 1) * this.tileHeight - offsetY,
							32 * frameIdx, 0, 32, 32);
				}

				tileX++;
				if (tileX - this.cameraX / this.tileWidth > columns) {
					tileX = this.cameraX / this.tileWidth;
					tileY++;
				}
			}
			this.mapBufferGraphics.drawImage(this.scrollBuffer, 0,
					-this.scrollY, 0);
		} else if (this.scrollY > 0) {
			this.mapBufferGraphics
					.drawImage(this.scrollBuffer, 0, -this.scrollY, 0);

			for (int cell = 0; cell < cells; cell++) {
				int frameIdx;
				if ((frameIdx = this.mapTiles[(tileX + tileY * this.mapColumns)] - 1) > 100) {
					frameIdx -= 100;
				}
				if (cells - cell < (columns + 1) * 2) {
					drawImageClipped(this.mapBufferGraphics,
							this.mapTileset, cell % (columns + 1)
									* this.tileWidth - offsetX, cell
									/ (columns + 1) * this.tileHeight - offsetY,
							32 * frameIdx, 0, 32, 32);
				}

				tileX++;
				if (tileX - this.cameraX / this.tileWidth > columns) {
					tileX = this.cameraX / this.tileWidth;
					tileY++;
				}
			}

		}

		this.scrollX = 0;
		this.scrollY = 0;
		this.scrollBufferGraphics.drawImage(this.mapBuffer, 0, 0, 0);
	}

	/**
	 * When a redraw is pending, blits the whole cache; otherwise it blits only the cache
	 * rectangles under each actor's draw rectangle, covering the old sprites before they are drawn
	 * again. It also opens TextPager pages 2 and 3 on stages 4 and 6.
	 */
	private void drawGameWorld() {
		if ((stage == 4) && (TextPager.pageIndex < 2))
			TextPager.loadPage(2);
		if ((stage == 6) && (TextPager.pageIndex < 3))
			TextPager.loadPage(3);
		if (this.needsFullRedraw) {
			scrollMapBuffer();
			graphics.drawImage(this.mapBuffer, 0, 0, 0);
			this.needsFullRedraw = false;
			backgroundDirty = false;
		} else {
			drawImageClipped(graphics, this.mapBuffer,
					this.player.drawX, this.player.drawY, this.player.drawX,
					this.player.drawY, this.player.drawWidth,
					this.player.drawHeight);

			for (int i = 0; i < 4; i++) {
				if (this.enemies[i].state == 5)
					continue;
				drawImageClipped(graphics, this.mapBuffer,
						this.enemies[i].drawX, this.enemies[i].drawY,
						this.enemies[i].drawX, this.enemies[i].drawY,
						this.enemies[i].drawWidth, this.enemies[i].drawHeight);
			}
		}
		// Field stages: at the bottom-right camera limit, a bobbing arrow marks the exit; within
		// 50 px of that limit a figure hint blinks, rotated when cameraX - 10 exceeds cameraY.
		if ((this.stage == 1) || (this.stage == 4) || (this.stage == 7)
				|| (this.stage == 10)) {
			if ((this.cameraY == this.tileHeight * this.mapRows - 208)
					&& (this.cameraX == this.tileWidth * this.mapColumns - 176)) {
				if (this.frameCounter % 2 == 0) {
					drawImageClipped(graphics, this.menuImage, 156, 163, 0, 45, 5, 7);
				} else {
					drawImageClipped(graphics, this.menuImage, 156, 165, 0, 45, 5, 7);
				}
			} else if (((this.tileHeight * this.mapRows - 208)
					- this.cameraY < 50)
					|| ((this.tileWidth * this.mapColumns - 176)
							- this.cameraX < 50)) {
				if (this.cameraX - 10 > this.cameraY) {
					if (this.frameCounter % 2 == 1)
						DirectUtils.getDirectGraphics(graphics).drawImage(
								this.figureImage, 156, 163, 0, DirectGraphics.ROTATE_270);
				} else if (this.frameCounter % 2 == 1)
					graphics.drawImage(this.figureImage, 156, 163, 0);
			}
		} else if ((this.stage == 2) || (this.stage == 5) || (this.stage == 8) || (stage == 11)) {
			// Corridor stages also mark the way back when the camera is at the origin, and mark
			// the far exit like the field stages do.
			if ((this.cameraY == 0) && (this.cameraX == 0)) {
				if (this.frameCounter % 2 == 0)
					drawImageClipped(graphics, this.menuImage, 3, 50, 0, 45, 5, 7);
				else
					drawImageClipped(graphics, this.menuImage, 3, 52, 0, 45, 5, 7);
			} else if ((this.cameraX >= 50) && (this.cameraY >= 50)) {
				if ((this.cameraY == this.tileHeight * this.mapRows - 208)
						&& (this.cameraX == this.tileWidth * this.mapColumns
								- 176)) {
					if (this.frameCounter % 2 == 0)
						drawImageClipped(graphics, this.menuImage, 156, 163, 0, 45, 5, 7);
					else
						drawImageClipped(graphics, this.menuImage, 156, 165, 0, 45, 5, 7);
				} else if (((this.tileHeight * this.mapRows - 208)
						- this.cameraY < 50)
						|| ((this.tileWidth * this.mapColumns - 176)
								- this.cameraX < 50)) {
					if (this.cameraX - 10 > this.cameraY) {
						if (this.frameCounter % 2 == 1)
							DirectUtils.getDirectGraphics(graphics)
									.drawImage(this.figureImage, 156, 163, 0,
											DirectGraphics.ROTATE_270);
					} else if (this.frameCounter % 2 == 1)
						graphics.drawImage(this.figureImage, 156, 163, 0);
				}
			} else if (this.cameraX <= this.cameraY) {
				if (this.frameCounter % 2 == 1)
					return;
			} else if (this.frameCounter % 2 == 1)
				return;
		}
	}

	/**
	 * While the player is in state 4, a fixed message replaces the current one.
	 */
	private void drawMessageBox() {
		if (!compactLayout) {
			graphics.setColor(266145);
			graphics.fillRect(40, 188, 96, 208);
		}
		graphics.setColor(0);
		graphics.drawRect(40, 188, 95, 19);
		graphics.setColor(8421504);
		graphics.drawRect(41, 189, 93, 17);
		if (this.messageText != null) {
			graphics.setColor(15737072);
			if (this.player.state != 4)
				graphics.drawString(this.messageText, 43, 192, 0);
			else
				graphics.drawString("体力透支", 43, 192, 0);
		}
	}

	/**
	 * Ascending bubble sort of the screen Ys that stops early when a pass swaps nothing. Trigger
	 * Ys are converted from map to screen by subtracting cameraY, and the 10 slots fit the player,
	 * four enemies and up to five triggers.
	 */
	private void sortDrawOrder() {
		this.sortedY[0] = this.player.screenY;
		for (int i = 0; i < 4; i++) {
			this.sortedY[(i + 1)] = this.enemies[i].screenY;
		}
		for (int i = 0; i < this.triggerCount; i++)
			this.sortedY[(i + 4 + 1)] = (this.triggerData[(i * 6 + 1)] - this.cameraY);
		for (int i = 0; i < 4 + this.triggerCount; i++) {
			int swapped = 0;
			for (int j = 0; j < 4 + this.triggerCount - i; j++)
				if (this.sortedY[j] > this.sortedY[(j + 1)]) {
					int tmp = this.sortedY[j];
					this.sortedY[j] = this.sortedY[(j + 1)];
					this.sortedY[(j + 1)] = tmp;
					swapped = 1;
				}
			if (swapped == 0)
				break;
		}
	}

	/**
	 * Painter's order: state-8 enemies are drawn first, then actors in ascending screen Y so that
	 * lower actors overlap higher ones. Actors are matched by equal Y value, so an actor whose Y
	 * equals several entries is drawn once per match.
	 */
	private void drawSprites() {
		sortDrawOrder();
		for (int i = 0; i < 4; i++) {
			if (this.enemies[i].state != 8)
				continue;
			this.enemies[i].drawSprite(graphics, this.enemyImage);
		}
		for (int i = 0; i < 4 + this.triggerCount + 1; i++) {
			if (this.sortedY[i] == this.player.screenY) {
				this.player.drawSprite(graphics, this.heroSprite);
			}
			for (int k = 0; k < 4; k++)
				if ((this.sortedY[i] == this.enemies[k].screenY)
						&& (this.enemies[k].state != 5)
						&& (this.enemies[k].state != 8)) {
					this.enemies[k].drawSprite(graphics, this.enemyImage);
					this.enemies[k].drawIcon(graphics, this.heroIcon);
				}
		}
	}

	/**
	 * Draws the speaker's name from speakerId, then the typed text: frameCounter/3 characters, 13
	 * per line, with the first line raised 15 px when a second line is needed. At tick 45, for
	 * example, it shows 13 characters and then 2.
	 */
	private void drawDialog() {
		drawDialogFrame();
		graphics.setColor(16776960);
		switch (this.speakerId) {
		case 0:
			drawColoredText("冉闵", 10, 143, 16776960);
			break;
		case 1:
			drawColoredText("羯人士兵", 10, 143, 16776960);
			break;
		case 2:
			drawColoredText("石虎", 10, 143, 16776960);
			break;
		case 3:
			drawColoredText("薛兰", 10, 143, 16776960);
			break;
		case 4:
			drawColoredText("冉谵", 10, 143, 16776960);
			break;
		case 5:
			drawColoredText("羊铳", 10, 143, 16776960);
			break;
		case 6:
			drawColoredText("陈川", 10, 143, 16776960);
			break;
		case 7:
			drawColoredText("陈午", 10, 143, 16776960);
			break;
		case 8:
			drawColoredText("石勒", 10, 143, 16776960);
			break;
		case 9:
			drawColoredText("小孩", 10, 143, 16776960);
			break;
		case 10:
			drawColoredText("老人", 10, 143, 16776960);
			break;
		case 11:
			drawColoredText("羌人士兵", 10, 143, 16776960);
			break;
		case 12:
			drawColoredText("羌人头目", 10, 143, 16776960);
			break;
		case 13:
			drawColoredText("神秘人", 10, 143, 16776960);
			break;
		case 14:
			drawColoredText("平民", 10, 143, 16776960);
		}
		if ((this.frameCounter / 3) >= this.dialogText.length()) {
			if (this.dialogText.length() > 13) {
				graphics.drawString(this.dialogText.substring(0, 13), 5,
						178 - 15, 0);
				graphics.drawString(this.dialogText.substring(13), 5, 178 + 5, 0);
			} else {
				graphics.drawString(this.dialogText, 5, 178, 0);
			}
		} else if (this.frameCounter / 3 > 13) {
			graphics.drawString(this.dialogText.substring(0, 13), 5,
					178 - 15, 0);
			graphics.drawString(
					this.dialogText.substring(13, this.frameCounter / 3), 5,
					178 + 5, 0);
		} else {
			graphics.drawString(this.dialogText.substring(0, this.frameCounter / 3), 5, 178, 0);
		}
	}

	/**
	 * Draws with the static graphics of the current paint.
	 */
	private static void drawColoredText(String text, int x, int y, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Blocks the loop thread; it serves both as frame pacing and as a delay against key repeat.
	 */
	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			System.out.println("thread error!");
		}
	}

	/**
	 * Scans map.txt for the block whose l tag equals stage. After a '<', lowercase letters are
	 * tags. i and w skip five characters and pick the tile or world width or height by the next
	 * one; m skips two and reads the tiles (1) or triggers (2); n reads the trigger count; other
	 * letters are ignored. Size tags must come before m1 and n before m2, because the arrays are
	 * sized from them.
	 */
	private void loadMap() {
		try {
			int mapId = 0;
			InputStream stream = getClass().getResourceAsStream(
					"/txt/map.txt");
			while (true) {
				if ((char) stream.read() != '<') {
					continue;
				}
				while (true) {
					char tag = (char) stream.read();
					if (!(((tag >= 'a') && (tag <= 'z')) || (tag == '>'))) {
						continue;
					}
					if (tag != '>') {
						if (tag != 'l') {
							if (tag == 'i') {
								stream.skip(5L);
								char ch2 = (char) stream.read();
								if (ch2 == 'w') {
									StringBuffer sb = readNumberToken(stream);
									this.tileWidth = Integer.parseInt(sb.toString());
									sb.delete(0, sb.length());
								} else if (ch2 == 'h') {
									StringBuffer sb = readNumberToken(stream);
									this.tileHeight = Integer.parseInt(sb.toString());
									sb.delete(0, sb.length());
								} else if (ch2 == 'n') {
									StringBuffer sb = readNumberToken(stream);
									sb.delete(0, sb.length());
								}
							} else if (tag == 'w') {
								stream.skip(5L);
								char ch2 = (char) stream.read();
								if (ch2 == 'w') {
									StringBuffer sb = readNumberToken(stream);
									this.mapColumns = Integer.parseInt(sb.toString());
									sb.delete(0, sb.length());
								} else if (ch2 == 'h') {
									StringBuffer sb = readNumberToken(stream);
									this.mapRows = Integer.parseInt(sb.toString());
									sb.delete(0, sb.length());
								}
							} else if (tag == 'm') {
								stream.skip(2L);
								char ch2 = (char) stream.read();
								if (ch2 == '1') {
									this.tileCount = (this.mapRows * this.mapColumns);
									// 22 extra zero entries keep corner lookups just past the last
									// row in range and passable.
									this.mapTiles = new int[this.tileCount + 22];
									for (int idx = 0; idx < this.tileCount; idx++) {
										StringBuffer sb = readNumberToken(stream);
										this.mapTiles[idx] = Integer.parseInt(sb
												.toString());
									}
									for (int idx = this.tileCount; idx < this.mapTiles.length; idx++)
										this.mapTiles[idx] = 0;
								} else if (ch2 == '2') {
									this.triggerData = new int[this.triggerCount * 6];
									for (int idx = 0; idx < this.triggerCount * 6; idx++) {
										if ((idx + 1) % 6 != 0) {
											StringBuffer sb = readNumberToken(stream);
											this.triggerData[idx] = Integer.parseInt(sb
													.toString());
										} else {
											// The sixth int is the trigger's own index: 0 for the
											// first record, 1 for the second.
											this.triggerData[idx] = ((idx + 1) / 6 - 1);
										}
									}
								}
							} else if (tag == 'n') {
								this.triggerCount = Integer
										.parseInt(readNumberToken(stream).toString());
							}
							continue;
						}
						// For an l tag, a matching id keeps reading this block's tags; any other
						// id falls through, and the scan resumes at the next '<'.
						StringBuffer sb = readNumberToken(stream);
						mapId = Integer.parseInt(sb.toString());
						sb.delete(0, sb.length());
						if (this.stage == mapId)
							continue;
					}
					// A '>' after the matching id ends loading with the fields filled and the
					// stream closed.
					if (this.stage == mapId) {
						stream.close();
						return;
					}
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("get map error!");
		}
	}

	/**
	 * Reopens dialog1.txt from its start and leaves the stream just after the l tag of block
	 * level, so readDialogLine continues from there. The previous stream is closed first.
	 */
	private void loadDialog(int level) {
		try {
			int dialogId = 0;
			if (this.dialogStream != null)
				this.dialogStream.close();
			this.dialogStream = getClass().getResourceAsStream(
					"/txt/dialog1.txt");
			while (true) {
				if ((char) this.dialogStream.read() != '<') {
					continue;
				}
				while (true) {
					char ch1 = (char) this.dialogStream.read();
					if (!(((ch1 >= 'a') && (ch1 <= 'z')) || (ch1 == '>'))) {
						continue;
					}
					if (ch1 != '>') {
						if (ch1 != 'l') {
							continue;
						}
						StringBuffer buffer = readNumberToken(this.dialogStream);
						dialogId = Integer.parseInt(buffer.toString());
						buffer.delete(0, buffer.length());
						if (level == dialogId)
							return;
					}
					if (level == dialogId) {
						return;
					}
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("read dialog text error!");
		}
	}

	/**
	 * Reads one line. It skips ahead to the speaker digits, unless a '/' followed by 'o' ends the
	 * block first. Bytes up to the next '/' become dialogText, decoded as UTF-8, only when the
	 * character after that '/' is 'n'; otherwise dialogText keeps its old value.
	 */
	private void readDialogLine() {
		try {
			StringBuffer sb = new StringBuffer();

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			char ch1;
			do {
				// "/o" 表示当前对话结束
				if (((ch1 = (char) this.dialogStream.read()) == '/')
						&& ((char) this.dialogStream.read() == 'o')) {
					// The end-of-block outcomes are the same as for key 0 in updateDialog.
					if ((this.stage == 9) && (levelIndex == 8)) {
						phase = 31;
						frameCounter = 0;
						transitionType = 2;
						player.state = 0;
						levelIndex += 1;
					} else if ((stage == 12) && (levelIndex == 11)) {
						phase = 21;
						frameCounter = 0;
						levelIndex += 1;
					} else {
						this.phase = 22;
						this.needsFullRedraw = true;
						this.backgroundDirty = true;
						this.levelIndex += 1;
					}
					sleep(200);
					return;
				}
			} while ((ch1 < '0') || (ch1 > '9'));

			// The character right after the digits is consumed by this loop and is not part of the
			// text.
			do
			{
				sb.append(ch1);

				ch1 = (char) this.dialogStream.read();
			}while ((ch1 >= '0') && (ch1 <= '9'));

			this.speakerId = Integer.parseInt(sb.toString());
			sb.delete(0, sb.length());
			char ch2;
			while (true)
			{

				int i = this.dialogStream.read();
				ch2 = (char) i;
				if (ch2 == '/') {
					break;
				}
				bs.write(i);
				sb.append(ch2);
			}
			ch2 = (char) this.dialogStream.read();
			if (ch2 == 'n')
				this.dialogText = new String(bs.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("error!");
		}
	}

	/**
	 * Skips non-digits, then collects digits; the first non-digit after them is consumed. A minus
	 * sign is skipped like any other non-digit, so only unsigned values come back.
	 */
	private static StringBuffer readNumberToken(InputStream stream) {
		StringBuffer sb = new StringBuffer();
		try {
			char ch;
			while (((ch = (char) stream.read()) < '0') || (ch > '9'))
				;
			do
				sb.append(ch);
			while (((ch = (char) stream.read()) >= '0') && (ch <= '9'));
		} catch (Exception ex) {
		}
		return sb;
	}

	/**
	 * Builds combos from plain attacks (0 for key 5, 7 for key 3) that come within 10 ticks of
	 * each other, replacing the current attack when the history matches and the level allows:
	 * [0,0] → 2 (level > 2), [0,7] → 1 (> 3), [7,0] → 4 (> 4), [0,2,0] → 3 (> 5), [0,2,7] → 5 (>
	 * 6), [0,2,3,7] → 6 (> 7). The upgraded type overwrites a history entry so that longer chains
	 * can match against it.
	 */
	private void recordCombo() {
		if (!this.comboInput) {
			this.comboTimer += 1;
			if (this.comboTimer > 10) {
				this.comboTimer = 0;
				this.comboLength = 0;
			}
		} else {
			this.comboHistory[this.comboLength] = this.player.attackType;
			this.comboLength += 1;
			this.comboTimer = 0;
			if (this.comboLength == 1)
				return;
			if (this.comboLength == 2) {
				if ((this.comboHistory[0] == 0)
						&& (this.comboHistory[1] == 0)
						&& (this.player.level > 2)) {
					this.player.attackType = 2;
					this.comboHistory[1] = this.player.attackType;
				} else if ((this.comboHistory[0] == 0)
						&& (this.comboHistory[1] == 7)
						&& (this.player.level > 3)) {
					this.player.attackType = 1;
					this.comboHistory[1] = this.player.attackType;
				} else if ((this.comboHistory[0] == 7)
						&& (this.comboHistory[1] == 0)
						&& (this.player.level > 4)) {
					this.player.attackType = 4;
					this.comboHistory[1] = this.player.attackType;
				} else {
					// With no match, the chain restarts with the latest attack as its first entry.
					this.comboLength = 1;
					this.comboHistory[0] = this.comboHistory[1];
				}
			} else if (this.comboLength == 3) {
				if ((this.comboHistory[0] == 0)
						&& (this.comboHistory[1] == 2)
						&& (this.comboHistory[2] == 0)
						&& (this.player.level > 5)) {
					this.player.attackType = 3;
					this.comboHistory[2] = this.player.attackType;
				} else if ((this.comboHistory[0] == 0)
						&& (this.comboHistory[1] == 2)
						&& (this.comboHistory[2] == 7)
						&& (this.player.level > 6)) {
					this.player.attackType = 5;
					this.comboHistory[2] = this.player.attackType;
				} else {
					this.comboLength = 1;
					this.comboHistory[0] = this.comboHistory[2];
				}
			} else if (this.comboLength == 4) {
				if ((this.comboHistory[0] == 0)
						&& (this.comboHistory[1] == 2)
						&& (this.comboHistory[2] == 3)
						&& (this.comboHistory[3] == 7)
						&& (this.player.level > 7)) {
					this.player.attackType = 6;
					this.comboHistory[2] = this.player.attackType;
				}
			} else if (this.comboLength > 4) {
				this.comboLength = 1;
				this.comboHistory[0] = this.comboHistory[4];
			}
		}
	}

	/**
	 * Draws the w×h region of img starting at (srcX,srcY) to (x,y), by clipping to the target and
	 * offsetting the whole image; w and h are cut at the screen edge. The clip is then restored as
	 * a rectangle at (0,0) with the old width and height.
	 */
	private static void drawImageClipped(Graphics g, Image img, int x, int y,
			int srcX, int srcY, int w, int h) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (x + w > 176) {
			w = 176 - x;
		}
		if (y + h > 208) {
			h = 208 - y;
		}
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	private void drawDialogFrame() {
		if (!compactLayout) {
			graphics.setColor(1089616);
			graphics.fillRect(0, 138, 176, 70);
		}
		graphics.setColor(0);
		graphics.drawRect(0, 138, 175, 69);
		graphics.setColor(8421504);
		graphics.drawRect(1, 139, 173, 67);
	}

	/**
	 * Stores frameCounter as a 4-byte int in record stage/3: stage 3 → record 1, 6 → 2, 9 → 3, 12
	 * → 4. If there are fewer records than that id, a new record is added; otherwise the stored
	 * value is replaced only by a smaller time.
	 */
	private void saveScore() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			System.out.println("count = " + this.frameCounter);
			dos.writeInt(this.frameCounter);

			byte[] res = bos.toByteArray();
			if (this.scoreStore.getNumRecords() < this.stage / 3)
				this.scoreStore.addRecord(res, 0, res.length);
			else {
				byte[] saveByte = new byte[8];
				ByteArrayInputStream bis = new ByteArrayInputStream(saveByte);
				DataInputStream dis = new DataInputStream(bis);
				// readInt takes the first four bytes of the 8-byte buffer.
				this.scoreStore.getRecord(this.stage / 3, saveByte, 0);
				int value = dis.readInt();

				bis.close();
				dis.close();

				if (value > this.frameCounter) {
					this.scoreStore.setRecord(this.stage / 3, res, 0, res.length);
				}
			}

			bos.close();
			dos.close();
		} catch (Exception e) {
			System.out.println("存储数据库抛出异常");
			System.out.println("save load error!");
		}
		try {
			System.out.println("rms num = " + this.scoreStore.getNumRecords());
		} catch (Exception e) {
			System.out.println("rms error");
		}
	}

	/**
	 * Returns four times for records 1 to 4, with -1 where a record does not exist; an error keeps
	 * whatever values were filled before it.
	 */
	private int[] loadBestTimes() {
		byte[] saveByte = new byte[8];
		int[] values = { 0, 0, 0, 0 };
		try {
			int size = this.scoreStore.getNumRecords();
			if (size < 1) {
				values[0] = -1;
				values[1] = -1;
				values[2] = -1;
				values[3] = -1;
			} else if (size < 2) {
				this.scoreStore.getRecord(1, saveByte, 0);
				values[0] = readIntFromBytes(saveByte);

				values[1] = -1;
				values[2] = -1;
				values[3] = -1;
			} else if (size < 3) {
				this.scoreStore.getRecord(1, saveByte, 0);
				values[0] = readIntFromBytes(saveByte);

				this.scoreStore.getRecord(2, saveByte, 0);
				values[1] = readIntFromBytes(saveByte);

				values[2] = -1;
				values[3] = -1;
			} else if (size < 4) {
				this.scoreStore.getRecord(1, saveByte, 0);
				values[0] = readIntFromBytes(saveByte);

				this.scoreStore.getRecord(2, saveByte, 0);
				values[1] = readIntFromBytes(saveByte);

				this.scoreStore.getRecord(3, saveByte, 0);
				values[2] = readIntFromBytes(saveByte);

				values[3] = -1;
			} else {
				this.scoreStore.getRecord(1, saveByte, 0);
				values[0] = readIntFromBytes(saveByte);

				this.scoreStore.getRecord(2, saveByte, 0);
				values[1] = readIntFromBytes(saveByte);

				this.scoreStore.getRecord(3, saveByte, 0);
				values[2] = readIntFromBytes(saveByte);

				this.scoreStore.getRecord(4, saveByte, 0);
				values[3] = readIntFromBytes(saveByte);
			}
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * Reads a big-endian int from the first four bytes, or returns 0 on error.
	 */
	private static int readIntFromBytes(byte[] b) {
		int value = 0;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			bis = new ByteArrayInputStream(b);
			dis = new DataInputStream(bis);
			value = dis.readInt();
		} catch (Exception e) {
		} finally {
			try {
				bis.close();
				dis.close();
			} catch (IOException e) {
			}
		}
		return value;
	}

	/**
	 * Single save slot: 27 fields for the player, camera, stage and counter, then all 23 inventory
	 * slots, each as decimal text followed by ';'. writeChars writes two bytes per character, and
	 * record 1 is added or overwritten. The field order must match loadProgress.
	 */
	private void saveProgress() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.player.hp).append(";").append(this.player.maxHp)
				.append(";").append(this.player.maxStamina).append(";")
				.append(this.player.exp).append(";").append(this.player.level)
				.append(";").append(this.player.strength).append(";")
				.append(this.player.agility).append(";")
				.append(this.player.constitution).append(";")
				.append(this.player.intellect).append(";")
				.append(this.player.attack).append(";")
				.append(this.player.defense).append(";")
				.append(this.player.dodge).append(";").append(this.player.hit)
				.append(";").append(this.player.resist).append(";")
				.append(this.player.screenX).append(";")
				.append(this.player.screenY).append(";")
				.append(this.player.screenRight).append(";")
				.append(this.player.screenBottom).append(";")
				.append(this.player.worldX).append(";")
				.append(this.player.worldY).append(";").append(this.cameraX)
				.append(";").append(this.cameraY).append(";").append(this.stage)
				.append(";").append(this.levelIndex).append(";")
				.append(this.player.moveDir).append(";")
				.append(this.player.maxExp).append(";")
				.append(this.frameCounter).append(";");
		for (int i = 0; i < this.inventory.length; ++i) {
			sb.append(this.inventory[i]).append(";");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeChars(sb.toString());
			byte[] res = bos.toByteArray();
			if (this.progressStore.getNumRecords() < 1) {
				this.progressStore.addRecord(res, 0, res.length);
			} else {
				this.progressStore.setRecord(1, res, 0, res.length);
			}
			bos.close();
			dos.close();
		} catch (Exception e) {
			System.out.println("存储数据库抛出异常");
		}
	}

	/**
	 * Rebuilds the text of record 1 by dropping characters other than digits and ';', then cuts
	 * one field per ';' in save order. Stamina is not saved, so it is refilled to maxStamina. Must
	 * run after allocateStage has created the player and inventory.
	 */
	private void loadProgress() {
		try {
			int size = this.progressStore.getNumRecords();
			if (size > 0) {
				byte[] saveByte = new byte[this.progressStore.getRecordSize(1)];
				ByteArrayInputStream bis = new ByteArrayInputStream(saveByte);
				this.progressStore.getRecord(1, saveByte, 0);
				StringBuffer sb = new StringBuffer(new String(saveByte));
				bis.close();
				// 去掉 writeChars 写入的高位字节，只保留数字和分隔符
				for (int i = 0; i < sb.length(); ++i) {
					if (((sb.charAt(i) <= '9') && (sb.charAt(i) >= '0'))
							|| (sb.charAt(i) == ';'))
						continue;
					sb.deleteCharAt(i);
				}
				String text = sb.toString();
				this.player.hp = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.maxHp = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.maxStamina = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.stamina = this.player.maxStamina;

				this.player.exp = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.level = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.strength = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.agility = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.constitution = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.intellect = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.attack = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.defense = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.dodge = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.hit = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.resist = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.screenX = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.screenY = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.screenRight = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.screenBottom = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.worldX = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.worldY = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.cameraX = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.cameraY = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.stage = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.levelIndex = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.moveDir = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.player.maxExp = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				text = text.substring(text.indexOf(";") + 1);
				this.frameCounter = Integer.parseInt(text.substring(0,
						text.indexOf(";")));
				for (int i = 0; i < this.inventory.length; ++i) {
					text = text.substring(text.indexOf(";") + 1);
					this.inventory[i] = Integer.parseInt(text.substring(0,
							text.indexOf(";")));
				}
			}
		} catch (Exception e) {
			System.out.println("load error!读取数据库抛出异常");
		}
	}

	/**
	 * Black curtains driven by frameCounter at 5 px per tick. Type 1 opens from the centre (each
	 * bar 88 - 5f wide), type 2 closes from the edges (each bar 5f wide, the left one starting 6
	 * px off screen), and type 0 shrinks both halves. Types 1 and 2 force a full background redraw
	 * on the next play frame.
	 */
	private void drawTransition(int type) {
		graphics.setColor(0);
		switch (type) {
		case 1:
			graphics.fillRect(0, 0, 88 - this.frameCounter * 5, 208);
			graphics.fillRect(88 + this.frameCounter * 5, 0, 88 - this.frameCounter
					* 5, 208);
			this.needsFullRedraw = true;
			this.backgroundDirty = true;
			break;
		case 2:
			graphics.fillRect(-6, 0, this.frameCounter * 5, 208);
			graphics.fillRect(176 - this.frameCounter * 5 + 6, 0,
					this.frameCounter * 5, 208);
			this.needsFullRedraw = true;
			this.backgroundDirty = true;
			break;
		case 0:
			graphics.fillRect(this.frameCounter * 5, 0, 88 - this.frameCounter
					* 5, 208);
			graphics.fillRect(88, 0, 88 - this.frameCounter * 5, 208);
		}
	}

	/**
	 * Music plays only during active play (screen 2, phase 22) and stops everywhere else; this is
	 * called only while sound is on.
	 */
	private void updateMusic() {
		if ((this.screenState == 2) && (this.phase == 22)) {
			if (this.musicPlayer.getState() == Player.STARTED)
				return;
			try {
				this.musicPlayer.start();
			} catch (Exception e) {
				System.out.println("播放声音出错！");
			}
		} else if (this.musicPlayer.getState() == Player.STARTED) {
			try {
				this.musicPlayer.stop();
			} catch (Exception e) {
				System.out.println("关闭声音出错！");
			}
		}
	}
}
