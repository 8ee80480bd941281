import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of the bag, the storage, a shop or a unit's equipment: an item id, how many are
 * stacked, and the item's definition copied from /bin/item.bin by load. The name of item id is
 * textTables[5][id] (n4.bin) and its description textTables[6][id] (i1.bin).
 */
public class Item
{
	/** Item id: record index in item.bin, name and description index. */
	public short id;

	/** Number of items in this stack; load sets 1. */
	public int count;

	/** Most items one stack holds; 1 for items that do not stack. */
	public byte maxCount;

	/**
	 * Item type: 0-3 equipment (0 cannot be taken off), 4-7 usable, 8 upgrade material, 9 quest
	 * item (cannot be sold or thrown away).
	 */
	public byte type;

	/** Frame of the item icon in the 18-pixel icon strip (image n/27). */
	public byte icon;

	/** Appearance of equipment: /s/&lt;imageId&gt;.png, drawn on the unit wearing it. */
	public short imageId;

	/** Price when bought in a shop. */
	public short buyPrice;

	/** Price when sold to a shop. */
	public short sellPrice;

	/** Unit level needed to equip or use the item. */
	public byte requiredLevel;

	/** Gold the smith asks to upgrade it to item id + 1; -1 if it cannot be upgraded. */
	public short upgradeCost;

	/** Number of material items (type 8) the upgrade uses. */
	public byte upgradeMaterials;

	/** Unit level needed for the upgrade. */
	public byte upgradeLevel;

	/**
	 * Stat values of the item, indexed like Unit.totals: what equipment adds while worn, or
	 * what a usable item gives when used.
	 */
	public short[] stats;

	/** Number of values in stats. */
	static final int STAT_COUNT = 8;

	/** Bytes of /bin/item.bin after its header, read on the first load. */
	private static byte[] table;

	/** Record size of /bin/item.bin. */
	private static int recordSize;

	/** Icon frame of item id, for the quick slots, which hold only item ids. */
	public static int iconOf(int itemId)
	{
		Item item = new Item();
		item.load(itemId);
		return item.icon;
	}

	/**
	 * Makes this entry one item of the given id, with the definition read from record id of
	 * /bin/item.bin.
	 */
	public void load(int itemId)
	{
		if (table == null)
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/item.bin"));
			try
			{
				short itemCount = in.readShort();
				recordSize = in.readShort();
				table = new byte[itemCount * recordSize];
				in.readFully(table);
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		id = (short) itemId;
		count = 1;
		stats = new short[STAT_COUNT];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(table, itemId * recordSize, recordSize));
		try
		{
			type = in.readByte();
			icon = in.readByte();
			imageId = in.readShort();
			maxCount = in.readByte();
			buyPrice = in.readShort();
			sellPrice = in.readShort();
			requiredLevel = in.readByte();
			upgradeCost = in.readShort();
			upgradeMaterials = in.readByte();
			upgradeLevel = in.readByte();
			for (int i = 0; i < STAT_COUNT; i++)
			{
				stats[i] = in.readShort();
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
