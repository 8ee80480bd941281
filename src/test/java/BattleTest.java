import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle jobs on the shipped data: Slash (fire) and Fire Bolt (key 1) on the wolf,
 * the skill refusals, the quick items * and #, the wolf's experience and loot bag, the level-up
 * and game over. Three games: a-c (fight, items, kill, loot, a save and load), d (a save and
 * load, game over), e (level-up, full bag). Hits roll against the hero's hit rate (77 %), so the
 * attacks repeat until one lands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {

	static final int POTION = 3, ETHER = 4, ORE = 5, AMULET = 6;

	/** The wolf, the only monster of map 25. */
	static Enemy wolf() {
		Entity[] all = (Entity[]) field(world(), "entities");
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Enemy) {
				return (Enemy) all[i];
			}
		}
		return null;
	}

	static Vector list(String name) {
		return (Vector) field(world(), name);
	}

	/** Message i of other.bin, as the game queues it. */
	static boolean shows(int i) {
		return list("messageQueue").contains(GameScreen.textTables[9][i]);
	}

	/** Puts the hero dy pixels above the wolf, facing down at it. */
	static void aboveWolf(int dy) throws InterruptedException {
		stand(wolf().x, wolf().y - dy, 2);
	}

	/** Waits until the hero can act again (attack, cast or hurt over). */
	static void heroIdle() throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return hero().state == 0 && !hero().busy;
			}
		}, 5000);
	}

	static int wolfY, hitY;

	/**
	 * Fire next to the wolf until a swing lands; the HP the first landed swing took. wolfY is
	 * the wolf's y before that swing, hitY on the pass it landed.
	 */
	static int slashUntilHit() throws InterruptedException {
		for (int i = 0; i < 12; i++) {
			aboveWolf(16);
			heroIdle();
			int hp = wolf().hp;
			wolfY = wolf().y;
			key(-5);
			for (int t = 0; t < 4; t++) {
				if (wolf().hp != hp) {
					hitY = wolf().y;
					return hp - wolf().hp;
				}
				frames(1);
			}
		}
		return 0;
	}

	/** Fire until the wolf is dead and gone (its death animation ended). */
	static void killWolf() throws InterruptedException {
		for (int i = 0; i < 40 && wolf().alive; i++) {
			if (!wolf().dead) {
				aboveWolf(16);
				hero().hp = hero().maxHp;
				heroIdle();
				key(-5);
			}
			frames(2);
		}
		assertFalse("the wolf still lives", wolf().alive);
	}

	/** The loot bag the wolf left, or null. */
	static Pickup bag() {
		Vector nodes = list("lootBags");
		return nodes.size() == 0 ? null : (Pickup) nodes.elementAt(0);
	}

	/** The entity is in the world's row grid, where it is drawn and can be hit. */
	static boolean inGrid(Entity e) {
		Entity[] grid = (Entity[]) field(world(), "entityRows");
		for (int i = 0; i < grid.length; i++) {
			for (Entity in = grid[i]; in != null; in = in.next) {
				if (in == e) {
					return true;
				}
			}
		}
		return false;
	}

	/** Walks the hero down onto the bag from 32 pixels above it. */
	static void walkOntoBag(Pickup bag) throws InterruptedException {
		stand(bag.x, bag.y - 32, 2);
		for (int i = 0; i < 20 && !bag.collected; i++) {
			hold(-2, 1);
		}
		frames(2);
	}

	/** Pause menu (left soft key), fourth row, confirm: back to the main menu. */
	static void quitToMenu() throws InterruptedException {
		heroIdle();
		key(-6);
		waitState(35, 3000);
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		key(-5);
		waitState(54, 3000);
		key(-6);
		waitScene(3, 10000);
	}

	// ---- fight ----------------------------------------------------------------------------

	@Test
	public void a1FireNextToTheWolfTakesItsHpAndShowsTheNumber() throws Exception {
		newGame();
		assertEquals(60, wolf().hp);
		int damage = slashUntilHit();
		// Slash: hero attack 22 (level 7 + strength 2 x 5 + Sword 5) + power 5 - wolf defense 2,
		// doubled on a critical hit.
		assertTrue("damage " + damage, damage == 25 || damage == 50);
		boolean shown = false;
		Vector texts = list("floatingTexts");
		for (int i = 0; i < texts.size(); i++) {
			shown |= ((FloatingText) texts.elementAt(i)).value == damage;
		}
		assertTrue("no floating number " + damage, shown);
		assertEquals(6, world().currentState);
	}

	@Test
	public void a2TheSlashKnocksTheWolfBackAwayFromTheHero() throws Exception {
		wolf().hp = wolf().maxHp;
		assertTrue(slashUntilHit() > 0);
		// Knockback 8 (skill.bin) downwards, away from the hero standing above.
		assertEquals(wolfY + 8, hitY);
	}

	@Test
	public void a3FireBoltWithTooLittleMpIsRefusedAndCostsNothing() throws Exception {
		heroIdle();
		stand(264, 543, 0);
		hero().mp = 5;
		key(49);
		frames(2);
		assertEquals(5, hero().mp);
		assertEquals(0, hero().skills[1][2]);
		assertEquals(0, hero().state);
		assertEquals(0, world().skillCasts.size());
		assertTrue(shows(20));
		hero().mp = hero().maxMp;
	}

	@Test
	public void a4KeyNineOnTheEmptyHotkeyOnlyShowsAMessage() throws Exception {
		key(57);
		frames(2);
		assertEquals(30, hero().mp);
		assertEquals(0, hero().state);
		assertTrue(shows(45));
	}

	@Test
	public void a5FireBoltSpendsItsMpAndTheBoltHitsTheWolfInLine() throws Exception {
		int damage = 0;
		for (int i = 0; i < 8 && damage == 0; i++) {
			heroIdle();
			while (hero().skills[1][2] > 0) {
				frames(1);
			}
			wolf().hp = wolf().maxHp;
			// A bite can break the cast after its MP is paid: each try starts full.
			hero().mp = hero().maxMp;
			aboveWolf(48);
			int mp = hero().mp;
			key(49);
			// Fire Bolt level 1: MP 6 x (3 + 1) / 4.
			assertEquals(mp - 6, hero().mp);
			for (int t = 0; t < 30 && world().missiles.size() == 0; t++) {
				frames(1);
			}
			// A wolf that walked up to the hero takes the bolt on the pass it starts, unseen in
			// flight: that try is taken again.
			if (world().missiles.size() == 0) {
				continue;
			}
			assertEquals(8, ((Label) world().missiles.elementAt(0)).dy);
			while (world().missiles.size() > 0) {
				frames(1);
			}
			damage = 60 - wolf().hp;
		}
		// zidan.bin: base 8 + hero attack 22 - wolf defense 2, doubled on a critical hit.
		assertTrue("damage " + damage, damage == 28 || damage == 56);
		// After the bolt, fire is the free Slash again: no MP, no missile.
		heroIdle();
		int mp = hero().mp;
		key(-5);
		frames(2);
		assertEquals(mp, hero().mp);
		assertEquals(0, world().missiles.size());
	}

	@Test
	public void a6AHitDuringACastEndsWithTheHeroStanding() throws Exception {
		boolean broken = false;
		for (int i = 0; i < 30 && !broken; i++) {
			heroIdle();
			while (hero().skills[1][2] > 0) {
				frames(1);
			}
			hero().hp = hero().maxHp;
			hero().mp = hero().maxMp;
			wolf().hp = wolf().maxHp;
			aboveWolf(16);
			key(49);
			for (int t = 0; t < 3 && !broken; t++) {
				broken = hero().state == 4 && hero().returnState == 2;
				frames(1);
			}
		}
		assertTrue("no bite landed during a cast", broken);
		heroIdle();
		int y = hero().y;
		hold(-1, 3);
		assertTrue(hero().y < y);
	}

	@Test
	public void a7AnArmouredCastLeavesNoArmourOnceItEnds() throws Exception {
		// No skill of the shipped data has super armour: Fire Bolt is given it.
		GameScreen.skillDefs[1].superArmor = true;
		heroIdle();
		while (hero().skills[1][2] > 0) {
			frames(1);
		}
		stand(264, 543, 0);
		hero().mp = hero().maxMp;
		key(49);
		waitFor(new Condition() {
			public boolean met() {
				return hero().superArmor;
			}
		}, 3000);
		waitFor(new Condition() {
			public boolean met() {
				return world().skillCasts.size() == 0;
			}
		}, 5000);
		GameScreen.skillDefs[1].superArmor = false;
		assertFalse(hero().superArmor);
	}

	// ---- quick items ----------------------------------------------------------------------

	@Test
	public void b1StarUsesAPotionFromQuickSlotZero() throws Exception {
		heroIdle();
		stand(264, 543, 0);
		// The Bite's poison from the fight wears off first, or it ticks during the key.
		waitFor(new Condition() {
			public boolean met() {
				return hero().statusDamage == 0;
			}
		}, 10000);
		hero().hp = 50;
		int potions = inBag(POTION);
		key(42);
		assertEquals(80, hero().hp);
		assertEquals(potions - 1, inBag(POTION));
		assertEquals(6, world().currentState);
	}

	@Test
	public void b2HashWithAnItemAboveTheHerosLevelOpensTheMessageBox() throws Exception {
		// No item of the shipped data needs a level above 1: the bag's Ether is made to need 2.
		Item ether = null;
		for (int i = 0; i < GameScreen.bagItems.size(); i++) {
			if (((Item) GameScreen.bagItems.elementAt(i)).id == ETHER) {
				ether = (Item) GameScreen.bagItems.elementAt(i);
			}
		}
		ether.requiredLevel = 2;
		hero().mp = 10;
		key(35);
		assertEquals(34, world().currentState);
		assertEquals(10, hero().mp);
		assertEquals(1, inBag(ETHER));
		key(-5);
		assertEquals(6, world().currentState);
		ether.requiredLevel = 1;
		hero().mp = hero().maxMp;
	}

	@Test
	public void b3StarOnTheEmptiedSlotChangesNothing() throws Exception {
		while (inBag(POTION) > 0) {
			key(42);
		}
		assertEquals(-1, hero().quickItems[0]);
		hero().hp = 50;
		int entries = GameScreen.bagItems.size();
		key(42);
		assertEquals(50, hero().hp);
		assertEquals(entries, GameScreen.bagItems.size());
		assertEquals(6, world().currentState);
		assertTrue(shows(40));
	}

	// ---- experience and loot --------------------------------------------------------------

	@Test
	public void c1KillingTheWolfAddsItsExperienceAndLeavesItsBag() throws Exception {
		assertEquals(0, hero().experience);
		killWolf();
		assertEquals(60, hero().experience);
		assertEquals(1, hero().level);
		assertNotNull(bag());
		assertEquals(30, bag().gold);
	}

	@Test
	public void c2WalkingOntoTheBagAddsItsGoldAndItems() throws Exception {
		int gold = Unit.gold;
		int ore = inBag(ORE);
		walkOntoBag(bag());
		assertEquals(gold + 30, Unit.gold);
		assertEquals(1, inBag(AMULET));
		assertEquals(ore + 1, inBag(ORE));
		assertNull(bag());
	}

	@Test
	public void c3AWolfKilledBeforeTheSaveStaysGoneAfterTheLoad() throws Exception {
		saveAndLoad();
		assertFalse(wolf().alive);
		frames(10);
		assertFalse(wolf().active);
		assertFalse(inGrid(wolf()));
	}

	// ---- a load, then game over (second game) ---------------------------------------------

	@Test
	public void d1AWolfAliveAtTheSaveCanBeHitAfterTheLoad() throws Exception {
		quitToMenu();
		newGame();
		saveAndLoad();
		assertTrue(wolf().alive);
		assertTrue(inGrid(wolf()));
		assertTrue(slashUntilHit() > 0);
	}

	@Test
	public void d2DeathByTheWolfEndsInGameOverAndAKeyReturnsToTheMenu() throws Exception {
		hero().hp = 1;
		aboveWolf(16);
		waitState(51, 20000);
		assertTrue(hero().dead);
		key(-5);
		waitScene(3, 5000);
	}

	// ---- level-up and a full bag (third game) ---------------------------------------------

	@Test
	public void e1TheKillPastNextExperienceLevelsUp() throws Exception {
		newGame();
		hero().experience = 50;
		assertEquals(100, hero().nextExperience);
		int maxHp = hero().maxHp;
		killWolf();
		// 50 + 60 passes 100: level 2 with the 10 over, next step 200, HP refilled.
		assertEquals(2, hero().level);
		assertEquals(10, hero().experience);
		assertEquals(200, hero().nextExperience);
		assertEquals(maxHp + 20, hero().maxHp);
		assertEquals(hero().maxHp, hero().hp);
	}

	@Test
	public void e2AFullBagRefusesTheLootButTakesTheGold() throws Exception {
		while (GameScreen.bagItems.size() < GameScreen.bagSlotCount) {
			GameScreen.acquireItem(0);
		}
		int gold = Unit.gold;
		walkOntoBag(bag());
		assertEquals(gold + 30, Unit.gold);
		assertEquals(0, inBag(AMULET));
		assertEquals(GameScreen.bagSlotCount, GameScreen.bagItems.size());
		assertTrue(shows(5));
	}
}
