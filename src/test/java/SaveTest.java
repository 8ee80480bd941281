import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save, load, the pause menu with its help and music rows, and quit to
 * the main menu, played in order on one game; the main menu's continue then loads the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameDriver {

	/** What the hero had when the last save was written, as text, to compare after a load. */
	static String saved;
	static int savedGold;
	static long savedTime;
	static int savedTrack;
	/** The pages of the in-game help. */
	static int[][][] helpPages;

	static String items(Vector v) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			Item item = (Item) v.elementAt(i);
			s.append(item.id).append('x').append(item.count).append(' ');
		}
		return s.toString();
	}

	/** The saved part of the game that the tests change or check. */
	static String game() {
		Unit h = hero();
		return "level " + h.level + " at " + h.x + "," + h.y + " facing " + h.direction + " map "
				+ GameScreen.levelFileId + "/" + GameScreen.currentMapId + " hp " + h.hp + "/" + h.maxHp
				+ " mp " + h.mp + " exp " + h.experience + " bag " + items(GameScreen.bagItems) + "storage "
				+ items(GameScreen.storageItems) + "skills " + Arrays.deepToString(h.skills) + " quick "
				+ Arrays.toString(h.quickItems) + " equipment " + Arrays.toString(h.itemIds) + " missions "
				+ world().activeMissions + " statuses " + statuses();
	}

	static String statuses() {
		String s = "";
		for (int i = 0; i < world().missions.length; i++) {
			s += world().missions[i].status;
		}
		return s;
	}

	/** Opens entry n of the main menu. */
	static void menuEntry(int n) throws InterruptedException {
		assertEquals(3, MainCanvas.state);
		for (int i = 0; i < 7 && ((Integer) field(canvas, "subState")).intValue() != n; i++) {
			key(-4);
		}
		key(-5);
	}

	@Test
	public void a1SystemMenuSavesTheFirstSlot() throws Exception {
		newGame();
		// Set-up: the keeper stores the Iron Ore (down to the bag, right to its cell, deposit, first
		// storage cell), so the save holds a storage too.
		stand(136, 111, 0);
		keysUntil(-5, 24, 8);
		for (int code : new int[] { -2, -2, -2, -4, -4, -5, -2, -5, -5 }) {
			key(code);
		}
		assertEquals("5x1 ", items(GameScreen.storageItems));
		key(-7);
		waitState(6, 3000);
		stand(264, 400, 2);
		openSaveLoad();
		key(-5);
		assertEquals(36, world().currentState);
		assertEquals(0, GameScreen.selectedSlot);
		saved = game();
		savedGold = Unit.gold;
		key(-5);
		// The save shows [9][9], and its header is what the slot lists show.
		assertEquals(34, world().currentState);
		assertEquals(1, GameScreen.slotLevels[0]);
		assertEquals(1, GameScreen.slotMissions[0]);
		assertTrue(GameScreen.slotPlayTimes[0] > 0 && GameScreen.slotPlayTimes[0] <= GameScreen.playTime);
		assertEquals(-1, GameScreen.slotLevels[1]);
		key(-5);
		assertEquals(36, world().currentState);
		key(-7);
		assertEquals(53, world().currentState);
		key(-7);
		key(-7);
		assertEquals(6, world().currentState);
	}

	@Test
	public void a2InGameLoadRefusesTheEmptySlot() throws Exception {
		openSaveLoad();
		key(-2);
		key(-5);
		assertEquals(37, world().currentState);
		key(-2);
		assertEquals(1, GameScreen.selectedSlot);
		key(-5);
		assertEquals(11, MainCanvas.state);
		assertEquals(37, world().currentState);
		key(-7);
		assertEquals(53, world().currentState);
		key(-7);
		key(-7);
		assertEquals(6, world().currentState);
	}

	@Test
	public void a3InGameLoadBringsTheSaveBack() throws Exception {
		// After the save: another level, HP, gold, a Fine Sword, the elder's quest taken (mission 2,
		// a Potion), and the guide's travel to the shrine.
		hero().level = 4;
		hero().hp = 10;
		Unit.gold = 7;
		GameScreen.acquireItem(1);
		stand(264, 111, 0);
		keysUntil(-5, 46, 15);
		key(-5);
		keysUntil(-5, 6, 15);
		assertTrue(world().activeMissions.contains(Integer.valueOf(2)));
		stand(72, 111, 0);
		for (int i = 0; i < 10 && MainCanvas.state != 12; i++) {
			key(-5);
		}
		waitScene(11, 20000);
		keysUntil(-5, 6, 5);
		assertEquals(1, GameScreen.levelFileId);
		openSaveLoad();
		key(-2);
		key(-5);
		key(-5);
		assertEquals(10, MainCanvas.state);
		waitLoaded();
		assertEquals(saved, game());
		assertEquals(savedGold, Unit.gold);
	}

	@Test
	public void a4TheStatueSavesAtTheSavePoint() throws Exception {
		Unit.gold = 555;
		long before = GameScreen.slotPlayTimes[0];
		stand(392, 111, 0);
		keysUntil(-5, 44, 8);
		assertEquals(0, GameScreen.selectedSlot);
		key(-5);
		assertEquals(34, world().currentState);
		assertTrue(GameScreen.slotPlayTimes[0] > before);
		saved = game();
		savedGold = 555;
		savedTime = GameScreen.slotPlayTimes[0];
		savedTrack = ImageLoader.currentTrack;
		key(-5);
		assertEquals(44, world().currentState);
		// Back leaves the save point to the statue's script, which ends in the field.
		key(-7);
		waitLoaded();
	}

	@Test
	public void b1PauseMenuResumes() throws Exception {
		key(-6);
		assertEquals(35, world().currentState);
		assertEquals(0, num("menuRow"));
		key(-5);
		assertEquals(6, world().currentState);
	}

	@Test
	public void b2PauseHelpTurnsItsPages() throws Exception {
		key(-6);
		key(-2);
		key(-5);
		assertEquals(39, world().currentState);
		assertEquals(0, num("choiceIndex"));
		helpPages = GameScreen.textBlocks;
		key(-2);
		assertEquals(GameScreen.textBlockPageLines[0], GameScreen.textBlockFirstLine[0]);
		key(-4);
		assertEquals(1, num("choiceIndex"));
		key(-3);
		key(-3);
		assertEquals(2, num("choiceIndex"));
		key(-7);
		assertEquals(35, world().currentState);
	}

	@Test
	public void b3PauseMusicOffStopsTheTrack() throws Exception {
		key(-2);
		assertEquals(2, num("menuRow"));
		key(-5);
		assertEquals(38, world().currentState);
		key(-5);
		assertTrue(ImageLoader.musicEnabled);
		int track = ImageLoader.currentTrack;
		assertEquals(35, world().currentState);
		// A stand-in for the running track (the emulator has no MIDI device), to see it stopped.
		final StringBuffer calls = new StringBuffer();
		set(new ImageLoader(), "player", Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] { Player.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						calls.append(m.getName()).append(' ');
						return null;
					}
				}));
		key(-5);
		key(-2);
		key(-5);
		assertFalse(ImageLoader.musicEnabled);
		assertEquals("stop close ", calls.toString());
		assertNull(field(new ImageLoader(), "player"));
		assertEquals(track, ImageLoader.currentTrack);
		assertEquals(35, world().currentState);
	}

	@Test
	public void b4QuitToMenuAsksThenReachesTheMenu() throws Exception {
		key(-2);
		key(-5);
		assertEquals(54, world().currentState);
		key(-7);
		assertEquals(35, world().currentState);
		key(-5);
		assertEquals(54, world().currentState);
		key(-6);
		waitScene(3, 10000);
		assertEquals(0, Unit.gold);
		assertEquals(0, GameScreen.bagItems.size());
		// The menu's track is set but, with music off, not started.
		assertEquals(0, ImageLoader.currentTrack);
		assertFalse(ImageLoader.musicEnabled);
		assertNull(field(new ImageLoader(), "player"));
	}

	@Test
	public void c1MainMenuSettingsSwitchTheSameMusic() throws Exception {
		menuEntry(3);
		assertEquals(6, MainCanvas.state);
		assertFalse(ImageLoader.musicEnabled);
		for (int i = 0; i < 2 && ((Integer) field(canvas, "selectedIndex")).intValue() != 0; i++) {
			key(-1);
		}
		key(-5);
		assertEquals(3, MainCanvas.state);
		assertTrue(ImageLoader.musicEnabled);
		assertEquals(0, ImageLoader.currentTrack);
	}

	@Test
	public void c2MainMenuHelpShowsTheSamePages() throws Exception {
		menuEntry(5);
		assertEquals(7, MainCanvas.state);
		assertTrue(Arrays.deepEquals(helpPages, GameScreen.textBlocks));
		key(-7);
		assertEquals(3, MainCanvas.state);
	}

	@Test
	public void c3ContinueShowsTheHeaderAndRefusesTheEmptySlot() throws Exception {
		menuEntry(1);
		assertEquals(5, MainCanvas.state);
		assertEquals(0, GameScreen.selectedSlot);
		assertEquals(1, GameScreen.slotLevels[0]);
		assertEquals(savedTime, GameScreen.slotPlayTimes[0]);
		assertEquals(1, GameScreen.slotMissions[0]);
		assertEquals(-1, GameScreen.slotLevels[1]);
		key(-2);
		key(-5);
		assertEquals(5, MainCanvas.state);
		key(-1);
		assertEquals(0, GameScreen.selectedSlot);
	}

	@Test
	public void c4ContinueLoadsTheSavedGame() throws Exception {
		key(-5);
		assertEquals(13, MainCanvas.state);
		waitLoaded();
		assertEquals(saved, game());
		assertEquals(savedGold, Unit.gold);
		assertEquals(savedTrack, ImageLoader.currentTrack);
	}
}
