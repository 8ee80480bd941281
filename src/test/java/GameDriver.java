import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM under MicroEmulator without a window, as the README's
 * headless start does, and drives MainCanvas's key and pointer handlers as the emulator would.
 */
public class GameDriver {

	static MainCanvas canvas;

	/** Starts the MIDlet and waits until its canvas runs. */
	static synchronized MainCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360", "360", "GameMidlet" });
			for (int i = 0; i < 100 && MainCanvas.instance == null; i++) {
				Thread.sleep(100);
			}
			canvas = MainCanvas.instance;
		}
		return canvas;
	}

	/** Starts the game and plays the front end up to the main menu (music off at the prompt). */
	static MainCanvas toMenu() throws Exception {
		start();
		waitScene(14, 10000);
		key(-7);
		waitScene(3, 40000);
		return canvas;
	}

	/** From the main menu, starts a new game and closes the intro pages until the field opens. */
	static GameScreen newGame() throws Exception {
		if (MainCanvas.state != 3) {
			toMenu();
		}
		while (((Integer) field(canvas, "subState")).intValue() != 0) {
			key(-3);
		}
		key(-5);
		waitScene(11, 30000);
		waitFor(new Condition() {
			public boolean met() {
				return MainCanvas.world.currentState > 2;
			}
		}, 10000);
		keysUntil(-5, 6, 10);
		return MainCanvas.world;
	}

	/** The front end's menu entry (scene 3) or sub-state. */
	static int subState() {
		return ((Integer) field(canvas, "subState")).intValue();
	}

	/** The world's screen state. */
	static int state() {
		return MainCanvas.world.currentState;
	}

	/** A whole-number field of the world, such as a menu cursor. */
	static int num(String name) {
		return ((Number) field(MainCanvas.world, name)).intValue();
	}

	/** Talks to the NPC in the niche at x (fire, facing up) until the world reaches state. */
	static void talk(int x, int state) throws InterruptedException {
		stand(x, 111, 0);
		keysUntil(-5, state, 20);
	}

	static GameScreen world() {
		return MainCanvas.world;
	}

	/** The unit the player controls. */
	static Unit hero() {
		return ((Unit[]) field(MainCanvas.world, "units"))[MainCanvas.world.playerIndex];
	}

	/** Puts the hero at (x, y) facing dir (0 up, 1 right, 2 down, 3 left), as a map change does. */
	static void stand(int x, int y, int dir) throws InterruptedException {
		GameScreen.placeEntity(hero(), x, y);
		hero().setDirection((byte) dir);
		frames(2);
	}

	/** From the field, the system menu's entry 5: the save/load choice (state 53). */
	static void openSaveLoad() throws InterruptedException {
		key(-7);
		waitState(3, 3000);
		key(-1);
		key(-5);
		waitState(53, 3000);
	}

	/** Waits until a loaded game stands in the field. */
	static void waitLoaded() throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return MainCanvas.state == 11 && (world().currentState == 0 || world().currentState == 6);
			}
		}, 30000);
	}

	/** Saves in the first slot from the system menu and loads that slot back. */
	static void saveAndLoad() throws InterruptedException {
		openSaveLoad();
		key(-5);
		key(-5);
		waitState(34, 3000);
		key(-5);
		key(-7);
		key(-2);
		key(-5);
		key(-5);
		waitLoaded();
	}

	/** Presses code until the world reaches state, at most n times. */
	static void keysUntil(int code, int state, int n) throws InterruptedException {
		for (int i = 0; i < n && MainCanvas.world.currentState != state; i++) {
			key(code);
			frames(2);
		}
		waitState(state, 3000);
	}

	/** Holds a key for n loop passes, as the run loop repeats held keys in the field. */
	static void hold(int code, int n) throws InterruptedException {
		canvas.keyPressed(code);
		frames(n);
		canvas.keyReleased(code);
		frames(1);
	}

	/** Number of items of itemId in the bag, over all stacks. */
	static int inBag(int itemId) {
		int n = 0;
		for (int i = 0; i < GameScreen.bagItems.size(); i++) {
			Item item = (Item) GameScreen.bagItems.elementAt(i);
			if (item.id == itemId) {
				n += item.count;
			}
		}
		return n;
	}

	/** Presses and releases a key, one loop pass apart. */
	static void key(int code) throws InterruptedException {
		canvas.keyPressed(code);
		frames(1);
		canvas.keyReleased(code);
		frames(1);
	}

	/** Taps the screen at (x, y). */
	static void tap(int x, int y) throws InterruptedException {
		canvas.pointerPressed(x, y);
		frames(1);
		canvas.pointerReleased(x, y);
		frames(1);
	}

	/** Waits n passes of the game loop (about 100 ms each). */
	static void frames(int n) throws InterruptedException {
		int end = MainCanvas.frameCount + n;
		for (int i = 0; i < 40 * n && MainCanvas.frameCount < end; i++) {
			Thread.sleep(10);
		}
	}

	static void waitScene(final int scene, long timeout) throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return MainCanvas.state == scene;
			}
		}, timeout);
	}

	static void waitState(final int state, long timeout) throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return MainCanvas.state == 11 && MainCanvas.world.currentState == state;
			}
		}, timeout);
	}

	interface Condition {
		boolean met();
	}

	static void waitFor(Condition c, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!c.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: scene " + MainCanvas.state
						+ (MainCanvas.world != null ? ", world state " + MainCanvas.world.currentState : ""));
			}
			Thread.sleep(20);
		}
	}

	/** A field of o (also a private one), for a test's check or set-up. */
	static Object field(Object o, String name) {
		try {
			Field f = find(o.getClass(), name);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			find(o.getClass(), name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field find(Class c, String name) throws NoSuchFieldException {
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}
