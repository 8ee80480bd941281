import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The touch screen, played in order on one game through MainCanvas.pointerPressed /
 * pointerDragged / pointerReleased as the emulator calls them. Every tap point is on the thing
 * that the screen draws (the drawing code's numbers on the 360x360 screen: panels at
 * dialogX 92, dialogY 78; the 19x19 corner buttons send -6 on the left, -7 on the right).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest extends GameDriver {

	/** A tap in world states 0, 6 and 45, where the run loop acts on the held touch. */
	static void touch(int x, int y) throws InterruptedException {
		canvas.pointerPressed(x, y);
		frames(2);
		canvas.pointerReleased(x, y);
		frames(1);
	}

	static void twice(int x, int y) throws InterruptedException {
		tap(x, y);
		tap(x, y);
	}

	/** Taps bag cell i of the shop and storage grids (rows 3-5, 7 columns), drawn at y 191 + 22 r. */
	static void bagCell(int i) throws InterruptedException {
		tap(120 + 20 * (i % 7), 200 + 22 * (i / 7));
	}

	/** Taps bag cell i of the item screen (state 47 and its menus: bag rows 4-6), drawn at y 190 + 22 r. */
	static void invCell(int i) throws InterruptedException {
		tap(120 + 20 * (i % 7), 196 + 22 * (i / 7));
	}

	/** Opens the menu of bag cell i: an empty cell first, so that the first tap on i selects. */
	static void openBagItem(int i) throws InterruptedException {
		bagCell(20);
		bagCell(i);
		bagCell(i);
	}

	static int bagIndex(int itemId) {
		for (int i = 0; i < GameScreen.bagItems.size(); i++) {
			if (((Item) GameScreen.bagItems.elementAt(i)).id == itemId) {
				return i;
			}
		}
		return -1;
	}

	/** Backs out with -7 until the field (state 6). */
	static void toField() throws InterruptedException {
		for (int i = 0; i < 8 && !(MainCanvas.state == 11 && state() == 6); i++) {
			key(state() == 34 ? -5 : -7);
			frames(2);
		}
		waitState(6, 3000);
	}

	/** From the field: the right soft button, then the Items row of the system menu twice. */
	static void openItems() throws InterruptedException {
		toField();
		touch(278, 351);
		twice(180, 165);
		assertEquals(47, state());
	}

	/** Talks to the NPC in the niche at x (fire facing up) until the world reaches state. */
	static void talkTo(int x, int state) throws InterruptedException {
		toField();
		talk(x, state);
	}

	// ---- front end (scenes 14, 3, 5, -128) ----

	@Test
	public void a1SoundPromptRightCornerTurnsMusicOff() throws Exception {
		start();
		waitScene(14, 10000);
		frames(3);
		ImageLoader.musicEnabled = true;
		tap(350, 350);
		assertFalse(ImageLoader.musicEnabled);
		assertEquals(-7, MainCanvas.state);
		waitScene(3, 40000);
	}

	@Test
	public void a2MenuArrowsStepAndTheCentreButtonOpensTheEntry() throws Exception {
		assertEquals(0, subState());
		tap(125, 328);
		assertEquals(6, subState());
		tap(235, 328);
		tap(235, 328);
		assertEquals(1, subState());
		tap(180, 328);
		assertEquals(5, MainCanvas.state);
	}

	@Test
	public void a3ContinueRowSelectsOnceRefusesAnEmptySlotAndTheRightCornerGoesBack() throws Exception {
		tap(180, 221);
		assertEquals(1, GameScreen.selectedSlot);
		tap(180, 221);
		assertEquals(5, MainCanvas.state);
		tap(258, 275);
		assertEquals(3, MainCanvas.state);
		assertEquals(1, subState());
	}

	@Test
	public void a4ExitConfirmLeftCornerReturnsToTheMenu() throws Exception {
		tap(125, 328);
		tap(125, 328);
		tap(180, 328);
		assertEquals(-128, MainCanvas.state);
		tap(20, 350);
		assertEquals(3, MainCanvas.state);
	}

	// ---- world walk (state 6) ----

	@Test
	public void b1AHeldTouchSteersTheHeroADragTurnsHimAndReleaseStops() throws Exception {
		newGame();
		stand(200, 250, 2);
		world().centerCamera(200, 250);
		int sx = hero().x - GameScreen.cameraX;
		int sy = hero().y - GameScreen.cameraY;
		canvas.pointerPressed(sx - 80, sy);
		frames(8);
		int x = hero().x;
		assertTrue("x " + x, x < 200 - 16);
		assertEquals(250, hero().y);
		assertEquals(3, hero().direction);
		canvas.pointerDragged(hero().x - GameScreen.cameraX, sy - 80);
		frames(6);
		int y = hero().y;
		assertTrue("y " + y, y < 250 - 16);
		canvas.pointerReleased(0, 0);
		frames(2);
		x = hero().x;
		y = hero().y;
		frames(5);
		assertEquals(x, hero().x);
		assertEquals(y, hero().y);
		assertEquals(6, state());
	}

	@Test
	public void b2SoftButtonsOpenThePauseMenuAndTheSystemMenu() throws Exception {
		touch(94, 351);
		assertEquals(35, state());
		tap(258, 256);
		assertEquals(6, state());
		touch(278, 351);
		assertEquals(3, state());
	}

	// ---- system and item menus (states 3, 47, 12, 17, 15, 41) ----

	@Test
	public void c1SystemMenuRowTappedTwiceOpensItems() throws Exception {
		tap(180, 165);
		assertEquals(2, num("menuRow"));
		assertEquals(3, state());
		tap(180, 165);
		assertEquals(47, state());
	}

	@Test
	public void c2BagCellTwiceOpensItsMenuARowSelectsAndTheLeftCornerUsesIt() throws Exception {
		hero().mp = 5;
		assertEquals(1, inBag(4));
		int i = bagIndex(4);
		assertTrue(i > 0);
		invCell(i);
		assertEquals(i, num("cursorCol"));
		assertEquals(47, state());
		invCell(i);
		assertEquals(12, state());
		tap(180, 185);
		assertEquals(2, num("cursor"));
		tap(137, 242);
		assertEquals(47, state());
		assertEquals(0, inBag(4));
		assertEquals(25, hero().mp);
	}

	@Test
	public void c3EquippedItemMenuUnequipRow() throws Exception {
		if (state() != 47) {
			openItems();
		}
		tap(240, 123);
		tap(240, 123);
		assertEquals(17, state());
		tap(180, 189);
		assertEquals(1, num("cursor"));
		// The second tap reaches handleWornItemMenu's option 1 (Unequip), which returns to the bag.
		tap(180, 189);
		assertEquals(47, state());
	}

	@Test
	public void c4MoveQuantityFooterSplitsAStack() throws Exception {
		if (state() != 47) {
			openItems();
		}
		int i = bagIndex(3);
		invCell(GameScreen.bagItems.size() + 1);
		invCell(i);
		invCell(i);
		assertEquals(12, state());
		twice(180, 201);
		assertEquals(15, state());
		invCell(GameScreen.bagItems.size() + 1);
		invCell(GameScreen.bagItems.size() + 1);
		assertEquals(41, state());
		assertEquals(2, num("quantity"));
		tap(178, 180);
		assertEquals(1, num("quantity"));
		tap(215, 180);
		assertEquals(2, num("quantity"));
		tap(178, 180);
		tap(12, 188);
		assertEquals(47, state());
		assertEquals(2, inBag(3));
		assertEquals(1, ((Item) GameScreen.bagItems.elementAt(i)).count);
		tap(258, 275);
		assertEquals(3, state());
		tap(258, 275);
		assertEquals(6, state());
	}

	@Test
	public void c5MapArrowHeldScrollsUntilReleaseAndTheRightCornerCloses() throws Exception {
		toField();
		touch(278, 351);
		twice(180, 192);
		assertEquals(45, state());
		canvas.pointerPressed(104, 182);
		frames(4);
		canvas.pointerReleased(104, 182);
		frames(1);
		int x = num("scrollX");
		assertTrue("scrollX " + x, x >= 15 && x % 5 == 0);
		frames(3);
		assertEquals(x, num("scrollX"));
		touch(258, 274);
		assertEquals(3, state());
	}

	// ---- shop (states 48, 19, 20, 21, 23) and storage (24, 25) ----

	@Test
	public void d1ShopCellSelectsThenOpensAndBuyRowBuysTwo() throws Exception {
		talkTo(200, 48);
		int gold = Unit.gold;
		int ethers = inBag(4);
		tap(140, 103);
		assertEquals(48, state());
		assertEquals(4, GameScreen.selectedItem.id);
		tap(140, 103);
		assertEquals(19, state());
		twice(180, 189);
		assertEquals(21, state());
		tap(176, 179);
		assertEquals(2, num("quantity"));
		tap(12, 188);
		assertEquals(48, state());
		assertEquals(gold - 60, Unit.gold);
		assertEquals(ethers + 2, inBag(4));
	}

	@Test
	public void d2ShopItemMenuLeftCornerConfirms() throws Exception {
		if (state() != 48) {
			talkTo(200, 48);
		}
		tap(120, 103);
		tap(120, 103);
		assertEquals(19, state());
		tap(180, 189);
		assertEquals(1, num("cursor"));
		tap(136, 238);
		assertEquals(21, state());
		tap(348, 188);
		assertEquals(19, state());
		tap(223, 235);
		assertEquals(48, state());
	}

	@Test
	public void d3SellRowOpensTheQuantityAndItsFooterSells() throws Exception {
		if (state() != 48) {
			talkTo(200, 48);
		}
		int gold = Unit.gold;
		assertEquals(2, inBag(4));
		int i = bagIndex(4);
		bagCell(i);
		bagCell(i);
		assertEquals(20, state());
		tap(180, 181);
		assertEquals(1, num("cursor"));
		tap(180, 181);
		assertEquals(23, state());
		tap(176, 179);
		assertEquals(2, num("quantity"));
		tap(12, 188);
		assertEquals(48, state());
		assertEquals(0, inBag(4));
		assertEquals(gold + 30, Unit.gold);
	}

	@Test
	public void e1StorageCellSelectsThenOpensAndItsRightCornerGoesBack() throws Exception {
		talkTo(136, 24);
		int i = bagIndex(5);
		bagCell(i);
		assertEquals(24, state());
		assertEquals(5, GameScreen.selectedItem.id);
		bagCell(i);
		assertEquals(25, state());
		tap(223, 235);
		assertEquals(24, state());
	}

	@Test
	public void e2MoveRowThenABagCellTwiceSwapsTheStacks() throws Exception {
		if (state() != 24) {
			talkTo(136, 24);
		}
		int i = bagIndex(5);
		// The cursor of state 42 starts on cell 0, so the target is another cell.
		int other = i == 1 ? 2 : 1;
		openBagItem(i);
		assertEquals(25, state());
		twice(180, 195);
		assertEquals(42, state());
		bagCell(other);
		bagCell(other);
		assertEquals(24, state());
		assertEquals(other, bagIndex(5));
	}

	@Test
	public void e3StorageMoveGridTakesTheTappedCell() throws Exception {
		if (state() != 24) {
			talkTo(136, 24);
		}
		// Set-up by keys: store the Iron Ore (25 Store, 28 first cell), then open it and choose Move.
		openBagItem(bagIndex(5));
		key(-2);
		key(-5);
		key(-5);
		assertEquals(24, state());
		assertEquals(1, GameScreen.storageItems.size());
		twice(120, 103);
		assertEquals(26, state());
		key(-2);
		key(-2);
		key(-5);
		assertEquals(43, state());
		tap(160, 103);
		assertEquals(0, num("cursorRow"));
		assertEquals(2, num("cursorCol"));
		tap(160, 103);
		assertEquals(24, state());
		assertEquals(5, ((Item) GameScreen.storageItems.elementAt(0)).id);
		tap(258, 275);
		waitState(6, 3000);
	}

	// ---- pause, save and continue (states 35, 38, 3, 53, 36, 54; scenes 3, 5) ----

	@Test
	public void f1PauseSoundRowsTurnMusicOffAndResumeRowCloses() throws Exception {
		toField();
		ImageLoader.musicEnabled = true;
		touch(94, 351);
		assertEquals(35, state());
		twice(180, 193);
		assertEquals(38, state());
		twice(180, 198);
		assertFalse(ImageLoader.musicEnabled);
		assertEquals(35, state());
		twice(180, 133);
		assertEquals(6, state());
	}

	@Test
	public void f2SaveRowsSaveToSlotTwo() throws Exception {
		toField();
		touch(278, 351);
		twice(180, 246);
		assertEquals(53, state());
		tap(180, 198);
		twice(180, 163);
		assertEquals(36, state());
		twice(180, 221);
		assertEquals(34, state());
		GameScreen.loadRecordHeaders();
		assertTrue(GameScreen.slotLevels[1] >= 0);
		assertTrue(GameScreen.slotLevels[0] < 0);
		tap(180, 180);
		assertEquals(36, state());
		tap(258, 275);
		assertEquals(53, state());
		tap(258, 227);
		assertEquals(3, state());
	}

	@Test
	public void f3MainMenuCornerThenContinueLoadsTheSave() throws Exception {
		int gold = Unit.gold;
		toField();
		touch(94, 351);
		twice(180, 223);
		assertEquals(54, state());
		tap(9, 350);
		assertEquals(3, MainCanvas.state);
		assertEquals(0, Unit.gold);
		// The menu opens on New game: the right arrow steps to Continue.
		tap(235, 328);
		tap(180, 328);
		assertEquals(5, MainCanvas.state);
		twice(180, 221);
		waitScene(11, 30000);
		assertEquals(gold, Unit.gold);
	}
}
