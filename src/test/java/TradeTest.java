/*
 * Each test drives the game by key codes and checks the world state, gold, bag counts and the
 * message shown. The tests run in name order on one game that a1 starts, so each relies on the
 * screen, gold, bag and sword the one before left: a2 to a4 stay inside the shop a1 opens, and a4
 * and each b test end back in the field. Messages are checked with assertSame against rows of
 * GameScreen.textTables[9], so a test passes only when that very row array is the one shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Trading jobs on the shipped data: the merchant's shop (buy, refused buy, sell a
 * quantity), the keeper's storage (deposit, withdraw, kept in a save) and the smith's upgrade.
 * Bag after a new game: Potion x2, Ether, Iron Ore; gold 200. Potion costs 20 and sells for 10.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest extends GameDriver {

	/**
	 * The x position of each NPC, passed to talk together with the world state the talk should
	 * reach.
	 */
	static final int MERCHANT = 200, KEEPER = 136, SMITH = 328, STATUE = 392;
	/**
	 * Item ids, compared with Item.id and passed to inBag and acquireItem.
	 */
	static final int SWORD = 0, FINE_SWORD = 1, POTION = 3, ETHER = 4, ORE = 5;
	/** Leaves a trading screen with -7 and waits for the field. */
	static void leave() throws Exception {
		key(-7);
		waitState(6, 3000);
	}

	/**
	 * The first line of the message being shown, which callers compare by identity with a text
	 * table row.
	 */
	static int[] message() {
		return GameScreen.messageLines[0];
	}

	/**
	 * Equipment slot 0, which holds the sword that the smith tests check.
	 */
	static Item equipped() {
		return hero().equipment[0];
	}

	@Test
	public void a1TheMerchantOpensTheShopOfShopBin() throws Exception {
		newGame();
		talk(MERCHANT, 48);
		assertEquals(GameData.shopData[0].length, GameScreen.shopItems.size());
		for (int i = 0; i < GameData.shopData[0].length; i++) {
			assertEquals(GameData.shopData[0][i], ((Item) GameScreen.shopItems.elementAt(i)).id);
		}
		assertEquals(POTION, GameScreen.selectedItem.id);
	}

	@Test
	public void a2BuyingOnePotionCostsItsPriceAndAddsItToTheBag() throws Exception {
		key(-5);
		assertEquals(19, state());
		key(-2);
		key(-5);
		assertEquals(21, state());
		key(-5);
		assertEquals(48, state());
		// 200 gold less one Potion at 20 gives 180, and the bag's two Potions become three.
		assertEquals(180, Unit.gold);
		assertEquals(3, inBag(POTION));
	}

	@Test
	public void a3BuyingWithoutTheGoldIsRefused() throws Exception {
		// 10 gold is below the Potion's price of 20, so the same keys as in a2 end on message
		// state 34 with nothing bought.
		Unit.gold = 10;
		key(-5);
		key(-2);
		key(-5);
		key(-5);
		assertEquals(34, state());
		assertSame(GameScreen.textTables[9][22], message());
		assertEquals(10, Unit.gold);
		assertEquals(3, inBag(POTION));
		key(-5);
		assertEquals(48, state());
		// Restores a2's gold so that a4's arithmetic starts from 180.
		Unit.gold = 180;
	}

	@Test
	public void a4SellingTwoPotionsAddsTwiceTheSellPrice() throws Exception {
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		assertEquals(POTION, GameScreen.selectedItem.id);
		key(-5);
		assertEquals(20, state());
		key(-2);
		key(-5);
		assertEquals(23, state());
		// Raises the quantity from 1 to 2: 180 + 2 × 10 = 200 gold, and 3 − 2 leaves one Potion.
		key(-4);
		key(-5);
		assertEquals(48, state());
		assertEquals(200, Unit.gold);
		assertEquals(1, inBag(POTION));
		leave();
	}

	@Test
	public void b1ADepositMovesTheOreIntoStorage() throws Exception {
		talk(KEEPER, 24);
		assertEquals(0, GameScreen.storageItems.size());
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		key(-4);
		key(-4);
		assertEquals(ORE, GameScreen.selectedItem.id);
		key(-5);
		assertEquals(25, state());
		key(-2);
		key(-5);
		assertEquals(28, state());
		key(-5);
		assertEquals(24, state());
		assertEquals(0, inBag(ORE));
		assertEquals(1, GameScreen.storageItems.size());
		assertEquals(ORE, ((Item) GameScreen.storageItems.elementAt(0)).id);
		leave();
	}

	@Test
	public void b2TheSmithRefusesAnUpgradeWithoutMaterial() throws Exception {
		// b1 has just stored the only Ore, so the bag has no material and the smith must refuse.
		talk(SMITH, 32);
		key(-5);
		assertEquals(34, state());
		assertSame(GameScreen.textTables[9][49], message());
		assertEquals(SWORD, equipped().id);
		assertEquals(200, Unit.gold);
		key(-5);
		waitState(6, 3000);
	}

	@Test
	public void b3AWithdrawBringsTheOreBack() throws Exception {
		talk(KEEPER, 24);
		key(-5);
		assertEquals(26, state());
		key(-2);
		key(-5);
		assertEquals(30, state());
		key(-5);
		assertEquals(24, state());
		assertEquals(1, inBag(ORE));
		assertEquals(0, GameScreen.storageItems.size());
		leave();
	}

	@Test
	public void b4TheSmithUpgradesTheSwordForGoldAndOre() throws Exception {
		// The loader's image array is read before the upgrade so that b4 can see the hero's image
		// slot replaced.
		Object look = field(Config.loader, "images");
		Object before = ((Object[]) look)[hero().imageSlot];
		talk(SMITH, 32);
		key(-5);
		assertEquals(33, state());
		assertEquals(FINE_SWORD, equipped().id);
		// 200 − 150 shows a price of 50, and the Ore that b3 brought back is used up.
		assertEquals(150, Unit.gold);
		assertEquals(0, inBag(ORE));
		assertNotSame(before, ((Object[]) look)[hero().imageSlot]);
		key(-5);
		waitState(6, 3000);
	}

	@Test
	public void b5TheSmithCannotUpgradeTheFineSword() throws Exception {
		talk(SMITH, 34);
		assertSame(GameScreen.textTables[9][43], message());
		key(-5);
		waitState(6, 3000);
		assertEquals(FINE_SWORD, equipped().id);
	}

	@Test
	public void c1StorageIsKeptInASavedGame() throws Exception {
		// b4 used up the Ore, so one is added for the storage to hold.
		GameScreen.acquireItem(ORE);
		talk(KEEPER, 24);
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		key(-4);
		key(-4);
		key(-5);
		key(-2);
		key(-5);
		key(-5);
		assertEquals(1, GameScreen.storageItems.size());
		leave();
		talk(STATUE, 44);
		key(-5);
		assertSame(GameScreen.textTables[9][9], message());
		key(-5);
		leave();
		// After the save the storage and the gold change; the load must bring back both.
		GameScreen.storageItems.removeAllElements();
		int gold = Unit.gold;
		Unit.gold = 0;
		key(-7);
		assertEquals(3, state());
		// Steps up through the system menu, at most six presses, until row 5 is reached.
		for (int i = 0; i < 6 && ((Integer) field(world(), "menuRow")).intValue() != 5; i++) {
			key(-1);
		}
		key(-5);
		assertEquals(53, state());
		key(-2);
		key(-5);
		assertEquals(37, state());
		key(-5);
		waitScene(11, 20000);
		// The loaded game can settle in either state 0 or state 6.
		waitFor(new Condition() {
			public boolean met() {
				return state() == 0 || state() == 6;
			}
		}, 10000);
		assertEquals(gold, Unit.gold);
		assertEquals(1, GameScreen.storageItems.size());
		assertEquals(ORE, ((Item) GameScreen.storageItems.elementAt(0)).id);
	}

	@Test
	public void c2ASpareSwordInTheBagIsNoMaterial() throws Exception {
		// One Sword is taken and equipped and a second one is added, so one spare Sword stays in
		// the bag while a Sword is also worn.
		GameScreen.acquireItem(SWORD);
		for (int i = 0; i < GameScreen.bagItems.size(); i++) {
			if (((Item) GameScreen.bagItems.elementAt(i)).id == SWORD) {
				hero().equip((Item) GameScreen.bagItems.elementAt(i));
			}
		}
		GameScreen.acquireItem(SWORD);
		assertEquals(SWORD, equipped().id);
		assertEquals(0, inBag(ORE));
		int gold = Unit.gold;
		talk(SMITH, 32);
		key(-5);
		assertEquals(34, state());
		assertSame(GameScreen.textTables[9][49], message());
		assertEquals(SWORD, equipped().id);
		assertEquals(1, inBag(SWORD));
		assertEquals(gold, Unit.gold);
	}
}
