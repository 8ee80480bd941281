import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static constants and tables: counts, direction steps, event step sizes, the menu grids and
 * the shop lists.
 *
 * A grid is indexed [row][col] and each cell is {block, value}. block 0 is the upper block of
 * the dialog and any other value the lower (bag) block. value below 0 marks a cell that is
 * empty or is not an item cell; the meaning of the other values depends on the grid.
 */
public class GameData {

	/** System font of the loader text and the wrapped texts; lineSpacing is its height. */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int lineSpacing = font.getHeight();

	/** Number of NPC scripts (Animators); every NPC typeId and mission animator is below it. */
	public static final int animatorCount = 62;

	/** Number of units in general.bin, set by loadGeneralBin. */
	public static int unitCount;

	/** Step of each direction: 0 up (smaller y), 1 right, 2 down, 3 left. */
	public static final int[] dirX = { 0, 1, 0, -1 };
	public static final int[] dirY = { -1, 0, 1, 0 };

	/**
	 * Bytes of one event step by type, the 3-byte header (short type, boolean blocking)
	 * included; must match what readEvents reads.
	 */
	public static final byte[] actionSizes = {
			13, 9, 14, 7, 7, 6, 9, 6, 7, 14,
			7, 11, 4, 6, 8, 9, 3, 9, 4, 13,
			12, 13, 4, 3, 3, 10, 4, 4, 10, 3,
			8 };

	/** Item id lists of the shops, one per shop.bin record, set by MainCanvas. */
	public static short[][] shopData;

	/** Mission ids started at the beginning of a game, filled by loadMissions. */
	public static Vector startMissions = new Vector();

	/**
	 * Skill grid (states 8 to 11): 3 tiers of 6 cells, the first 3 in the left half of the
	 * dialog, the other 3 in the right half. value is the skill id.
	 */
	public static final byte[][][] skillGrid = {
			{ { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 0, 5 } },
			{ { 0, 6 }, { 0, 7 }, { 0, 8 }, { 0, 9 }, { 0, 10 }, { 0, 11 } },
			{ { 0, 12 }, { 0, 13 }, { 0, 14 }, { 0, 15 }, { 0, 16 }, { 0, 17 } } };

	/**
	 * Inventory grid (states 12 to 16 and 47): rows 0 to 3 hold one equipment cell each in
	 * column 6, next to the slot labels (value = equipment slot + 1); rows 4 to 6 are the 21 bag
	 * cells (value 1).
	 */
	public static final byte[][][] inventoryGrid = {
			{ { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, 1 } },
			{ { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, 2 } },
			{ { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, 3 } },
			{ { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, 4 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } } };

	/**
	 * Storage grid (states 24 to 31, 42, 43): rows 0 to 2 show a page of 19 stored items (value
	 * 1) with the page-back arrow (-1) at the end of row 0 and the page-forward arrow (-2) at the
	 * end of row 2; rows 3 to 5 are the 21 bag cells.
	 */
	public static final byte[][][] storageLayout = {
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, -1 } },
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } },
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, -2 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } } };

	/** Most storage pages (19 items each). */
	public static final int storagePageCount = 5;

	/** Shop grid (states 19 to 23 and 48): rows 0 to 2 the 21 shop items, rows 3 to 5 the bag. */
	public static final byte[][][] shopLayout = {
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } },
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } },
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } } };
}
