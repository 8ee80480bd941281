/*
 * Plays the character menus on the single game that newGame starts in the first test. As in
 * FrontEndTest, methods run in name order, and each relies on the screen state, cursors, hero
 * stats and bag the previous test left. Set-up happens by writing hero fields directly and by
 * calling GameScreen.acquireItem. The helpers at the top move cursors with repeated key presses in
 * bounded loops and read private world fields by reflection. Checks compare state() codes, hero
 * fields and bag counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The character menus, played in order on one running game: the system menu, the status
 * screen and its stat points, the skill screen, the inventory (describe, use, quick slot, equip,
 * unequip) and moving, splitting and discarding bag items.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

	/** From the field, opens the system menu and its row (0 status, 1 skills, 2 inventory). */
	static void openRow(int row) throws Exception {
		// The system menu is opened only when the world is not already in it, so callers may start
		// in state 3 or in the field. Down presses stop at six, the menu's row count, as the (row
		// + 1) % 6 check in a1 shows.
		if (state() != 3) {
			key(-7);
			waitState(3, 3000);
		}
		for (int i = 0; i < 6 && ((Integer) field(world(), "menuRow")).intValue() != row; i++) {
			key(-2);
		}
		key(-5);
	}

	/** In the inventory (state 47), moves the cursor onto bag cell index (rows of seven from row 4). */
	static void toBagCell(int index) throws Exception {
		// Bag cells begin at cursor row 4, seven to a row: index 9 gives row 5, column 2. Columns
		// are reached with -4 alone, at most eight presses, and the asserts catch a cursor that
		// never lands on the cell.
		int row = 4 + index / 7;
		int col = index % 7;
		for (int i = 0; i < 8 && world().cursorRow != row; i++) {
			key(world().cursorRow < row ? -2 : -1);
		}
		for (int i = 0; i < 8 && world().cursorCol != col; i++) {
			key(-4);
		}
		assertEquals(row, world().cursorRow);
		assertEquals(col, world().cursorCol);
	}

	/** In an option menu, presses down n times and confirms. */
	static void option(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			key(-2);
		}
		key(-5);
	}

	static Item bag(int index) {
		return (Item) GameScreen.bagItems.elementAt(index);
	}

	static int[] message() {
		// Returns the first line of the message box. Tests compare it by identity with text(id) to
		// tell which string in table 9 was shown.
		return ((int[][]) field(world(), "messageLines"))[0];
	}

	static int[] text(int id) {
		return ((int[][][]) field(world(), "textTables"))[9][id];
	}

	// System menu
	@Test
	public void a1RightSoftKeyOpensAndClosesTheSystemMenu() throws Exception {
		newGame();
		key(-7);
		waitState(3, 3000);
		int row = ((Integer) field(world(), "menuRow")).intValue();
		key(-2);
		// -7 inside the system menu closes it to field state 6; the last -7 reopens it for b1.
		assertEquals((row + 1) % 6, ((Integer) field(world(), "menuRow")).intValue());
		key(-7);
		assertEquals(6, state());
		key(-7);
		waitState(3, 3000);
	}

	// Status and stat points
	@Test
	public void b1StatPointRaisesStrengthOnlyWhenKept() throws Exception {
		Unit h = hero();
		// With two points, fire on the status screen changes only savedStrength. -7 throws that
		// away, leaving strength, attack and points unchanged. The second time, -6 keeps the
		// change: strength +1, attack +2, one point spent.
		h.statPoints = 2;
		int strength = h.strength;
		int attack = h.attack;
		openRow(0);
		assertEquals(7, state());
		key(-5);
		assertEquals(strength + 1, h.savedStrength);
		key(-7);
		assertEquals(3, state());
		assertEquals(strength, h.strength);
		assertEquals(attack, h.attack);
		assertEquals(2, h.statPoints);

		openRow(0);
		key(-5);
		key(-6);
		assertEquals(strength + 1, h.strength);
		assertEquals(attack + 2, h.attack);
		assertEquals(1, h.statPoints);
	}

	@Test
	public void b2TakingBackStopsAtTheKeptValue() throws Exception {
		Unit h = hero();
		int strength = h.strength;
		// Continues on the status screen b1 left, with one point left. Fire spends it, so
		// savedStatPoints becomes 0. -4 then fire takes it back. A second take-back cannot go
		// below the kept strength.
		key(-5);
		assertEquals(strength + 1, h.savedStrength);
		assertEquals(0, h.savedStatPoints);
		key(-4);
		key(-5);
		assertEquals(strength, h.savedStrength);
		assertEquals(1, h.savedStatPoints);
		key(-5);
		assertEquals(strength, h.savedStrength);
		assertEquals(1, h.savedStatPoints);
		key(-7);
		assertEquals(3, state());
	}

	// Skills
	@Test
	public void c1SkillUpgradeNeedsAPoint() throws Exception {
		Unit h = hero();
		// With no points, option 2 in skill menu 9 shows message 16 and leaves skill 0 at level 1.
		// After the message closes, the cursor is still on that option, so one fire with a point
		// raises the level to 2.
		h.skillPoints = 0;
		openRow(1);
		assertEquals(8, state());
		key(-5);
		assertEquals(9, state());
		option(2);
		assertEquals(34, state());
		assertSame(text(16), message());
		assertEquals(1, h.skills[0][1]);
		key(-5);
		assertEquals(9, state());

		h.skillPoints = 1;
		key(-5);
		assertEquals(2, h.skills[0][1]);
		assertEquals(0, h.skillPoints);
	}

	@Test
	public void c2PassiveSkillRefusesUpgradeWithoutPrerequisiteAndHotkey() throws Exception {
		Unit h = hero();
		h.skillPoints = 1;
		// -7 goes back from menu 9 to the skill grid (8), then right and down to cell (1,1), whose
		// level is read from skills[7]. The refused upgrade must not spend the point.
		key(-7);
		assertEquals(8, state());
		key(-4);
		key(-2);
		assertEquals(1, world().cursorRow);
		assertEquals(1, world().cursorCol);
		int level = h.skills[7][1];
		key(-5);
		option(2); // Iron Skin needs Toughness 2
		assertEquals(34, state());
		assertSame(text(17), message());
		assertEquals(level, h.skills[7][1]);
		assertEquals(1, h.skillPoints);
		key(-5);
		key(-1);
		key(-5); // a passive skill takes no hotkey
		assertEquals(34, state());
		assertSame(text(23), message());
		key(-5);
		// Closes the message and the option menu, then moves the grid cursor back to (0,0), where
		// c3 counts its columns.
		key(-7);
		key(-1);
		key(-3);
	}

	@Test
	public void c3DescribeThenAssignQuakeToKey9() throws Exception {
		Unit h = hero();
		// Cell (0,2): the first option describes the skill (state 11) and -7 returns. Option 1
		// opens the key picker (10), where three -4 presses and fire put skill 2 in slot 3 and
		// leave slot 1 empty (-1).
		key(-4);
		key(-4);
		assertEquals(2, world().cursorCol);
		key(-5);
		key(-5);
		assertEquals(11, state());
		key(-7);
		assertEquals(9, state());
		option(1);
		assertEquals(10, state());
		key(-4);
		key(-4);
		key(-4);
		key(-5);
		assertEquals(2, h.skillSlots[3][1]);
		assertEquals(-1, h.skillSlots[1][1]);
		key(-7);
		key(-7);
		key(-7);
		assertEquals(3, state());
	}

	// Inventory
	@Test
	public void d1DescribeAndUseAPotion() throws Exception {
		Unit h = hero();
		// With hp at 50, cell 0 holds two of item 3. Fire on the item menu's first option
		// describes it (13). Option 2 uses one, adding 30 hp to reach 80 and leaving one.
		h.hp = 50;
		openRow(2);
		assertEquals(47, state());
		assertEquals(3, bag(0).id);
		key(-5);
		assertEquals(12, state());
		key(-5);
		assertEquals(13, state());
		key(-7);
		assertEquals(12, state());
		option(2);
		assertEquals(47, state());
		assertEquals(80, h.hp);
		assertEquals(1, inBag(3));
	}

	@Test
	public void d2AssignTheEtherToTheStarKey() throws Exception {
		Unit h = hero();
		// Option 1 on item 4 opens the quick-slot picker (14). Fire stores the item's id in
		// quickItems[0] and leaves quickItems[1] at -1.
		toBagCell(1);
		assertEquals(4, bag(1).id);
		key(-5);
		option(1);
		assertEquals(14, state());
		key(-5);
		assertEquals(4, h.quickItems[0]);
		assertEquals(-1, h.quickItems[1]);
		key(-7);
		key(-7);
		assertEquals(47, state());
	}

	@Test
	public void d3EquipTheFineSword() throws Exception {
		Unit h = hero();
		// The acquired item 1 lands in cell 3 and opens menu 16. Option 1 equips it into slot 0,
		// adding 5 to attack, and item 0 comes into the bag, where d4 finds it in cell 3.
		GameScreen.acquireItem(1);
		int attack = h.attack;
		toBagCell(3);
		assertEquals(1, bag(3).id);
		key(-5);
		assertEquals(16, state());
		option(1);
		assertEquals(47, state());
		assertEquals(1, h.equipment[0].id);
		assertEquals(attack + 5, h.attack);
		assertEquals(0, inBag(1));
		assertEquals(1, inBag(0));
	}

	@Test
	public void d4EquipIsRefusedBelowTheItemsLevel() throws Exception {
		Unit h = hero();
		toBagCell(3);
		assertEquals(0, bag(3).id);
		// A required level one above the hero's makes equip show message box 34 and keep item 1
		// worn. Closing the box returns to menu 16, and -7 goes back to the bag.
		bag(3).requiredLevel = (byte) (h.level + 1);
		key(-5);
		option(1);
		assertEquals(34, state());
		assertEquals(1, h.equipment[0].id);
		assertEquals(1, inBag(0));
		key(-5);
		assertEquals(16, state());
		key(-7);
	}

	@Test
	public void d5TheArmourMenuOpensOnItsFirstOption() throws Exception {
		// Moves up to cursor row 1, where the test expects column 6. The menu that opens there
		// (17) must start its cursor at 0.
		for (int i = 0; i < 4 && world().cursorRow != 1; i++) {
			key(-1);
		}
		assertEquals(6, world().cursorCol);
		key(-5);
		assertEquals(17, state());
		assertEquals(0, ((Integer) field(world(), "cursor")).intValue());
	}

	@Test
	public void d6UnequipPutsTheArmourBackInTheBag() throws Exception {
		Unit h = hero();
		int maxHp = h.maxHp;
		int defense = h.defense;
		assertEquals(17, state());
		// Option 1 unequips slot 1. Item 2 returns to the bag, maxHp drops by 10 and defense by 3.
		for (int i = 0; i < 4 && ((Integer) field(world(), "cursor")).intValue() != 1; i++) {
			key(-2);
		}
		key(-5);
		assertEquals(47, state());
		assertNull(h.equipment[1]);
		assertEquals(1, inBag(2));
		assertEquals(maxHp - 10, h.maxHp);
		assertEquals(defense - 3, h.defense);
	}

	// Moving, splitting and discarding bag items
	@Test
	public void e1MoveHalfAStackLeavesTwoStacks() throws Exception {
		// Up to three -7 presses bring the view back to the bag (47) from wherever d6 ended. A
		// second item 3 makes a stack of 2.
		for (int i = 0; i < 3 && state() != 47; i++) {
			key(-7);
		}
		GameScreen.acquireItem(3);
		toBagCell(0);
		assertEquals(2, bag(0).count);
		int entries = GameScreen.bagItems.size();
		key(-5);
		option(3);
		assertEquals(15, state());
		// Option 3 (state 15) targets the cell just past the last entry. The split prompt (41)
		// then takes -3 and fire, moving one item so that two stacks of one remain.
		toBagCell(entries);
		key(-5);
		assertEquals(41, state());
		key(-3);
		key(-5);
		assertEquals(47, state());
		assertEquals(entries + 1, GameScreen.bagItems.size());
		assertEquals(1, bag(0).count);
		assertEquals(3, bag(entries).id);
		assertEquals(1, bag(entries).count);
	}

	@Test
	public void e2DiscardDropsTheOreButNotTheAmulet() throws Exception {
		// Item 5 in cell 2 opens menu 40, and option 2 drops it. The same option on the last
		// entry, item 6, shows message 6 and keeps it.
		GameScreen.acquireItem(6);
		toBagCell(2);
		assertEquals(5, bag(2).id);
		key(-5);
		assertEquals(40, state());
		option(2);
		assertEquals(47, state());
		assertEquals(0, inBag(5));

		int last = GameScreen.bagItems.size() - 1;
		toBagCell(last);
		assertEquals(6, bag(last).id);
		key(-5);
		option(2);
		assertEquals(34, state());
		assertSame(text(6), message());
		key(-5);
		assertEquals(40, state());
		assertEquals(1, inBag(6));
	}
}
