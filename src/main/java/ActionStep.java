/**
 * One step of an event script (/bin/event&lt;N&gt;.bin): read by GameScreen.readEvents, run by
 * GameScreen.runStep once per turn until done. Each step is a short type, a boolean and a
 * payload of the type; the comment of each field gives the step types that use it.
 */
public class ActionStep
{
	/** Step type (0 to 30). */
	public short type;

	/**
	 * Runs in the same group as the step before it. For the first step of a script it means
	 * the world is not drawn while the script runs.
	 */
	public boolean parallel;

	/** The step is finished. */
	public boolean done;

	/** A step that lasts several turns did its setup (types 0, 2, 10). */
	public boolean started;

	/** The effect actor of the step was created (types 11, 20, 21). */
	public boolean created;

	/** 0: targetId is a unit index, else an entity group id (0-4, 17, 19, 20, 25). */
	public byte targetKind;

	/** Unit index or entity group id (0-4, 17, 19, 20, 25, 30). */
	public short targetId;

	/** Facing set on the targets (0, 1), or the player's facing after a map change (9). */
	public byte facing;

	/** Move steps (4 turns each) of the targets; 0 only waits (0). */
	public byte repeats;

	/**
	 * Animation index: the action of the targets, -1 to keep it (0, 2), or of the effect actor
	 * (11, 20, 21).
	 */
	public byte animAction;

	/**
	 * Wait ticks of the targets (0, 2), shake ticks (10), effect ticks (17), repeats of the
	 * effect actor (11, 20, 21).
	 */
	public short duration;

	/** 1 draws mirrored (0, 2, 11, 20, 21). */
	public byte flip;

	/** Chain mode of the targets: 0 parks them on their last frame (0, 2). */
	public byte mode;

	/** Tile x (1, 2, 9, 11). */
	public byte tileX;

	/** Tile y (1, 2, 9, 11). */
	public byte tileY;

	/** Pins the entity group while hidden or shown (2, 3). */
	public boolean pin;

	/** Status effect index in status.bin (4). */
	public byte statusId;

	/** View id in the dialog file (5, 6, 7). */
	public short viewId;

	/** N of /bin/dialog&lt;N&gt;.bin (5, 6, 7). */
	public byte dialogId;

	/** CG picture cg/&lt;imageIndex&gt;, -1 for none (6). */
	public byte imageIndex;

	/** Marks the world dirty and dead after the map change (9). */
	public boolean dirtyFlag;

	/** A flag no code reads (6, 9). */
	public boolean clearAfter;

	/** A flag no code reads (9). */
	public boolean smooth;

	/** A flag no code reads (9). */
	public boolean follow;

	/** Direction of a camera pan, index into GameData.dirX/dirY (8). */
	public byte dirIndex;

	/** Pixels the camera moves per turn (8). */
	public byte amount;

	/** Turns the camera pan lasts (8). */
	public short remaining;

	/** Map to load: /man/&lt;levelFileId&gt;.ff (9). */
	public short levelFileId;

	/** Map population to load: /man/&lt;mapId&gt;.npc (9). */
	public short mapId;

	/** Adds 5 to the shake points (10). */
	public boolean strongShake;

	/** Shake points (10). */
	public byte shakePoints;

	/** Sprite id of the effect actor (11, 20, 21). */
	public short spriteId;

	/** Shop index in GameData.shopData (12). */
	public byte shopKind;

	/** 0 takes away, else adds (13, 14, 19). */
	public byte sign;

	/** Item id (13, 30), or the stat changed (19). */
	public short itemId;

	/** Number of items (13), gold (14) or stat amount (19). */
	public int count;

	/** A value no code reads (26). */
	public byte section;

	/** A value no code reads (27). */
	public byte result;

	/** Experience added to the player (15). */
	public int expGain;

	/** Effect level, 1-based (17). */
	public byte level;

	/** New value of the world's dead flag (18). */
	public boolean deadFlag;

	/** Pixel x of the effect actor (21). */
	public short spawnX;

	/** Pixel y of the effect actor (21). */
	public short spawnY;

	/** Music track to play (22). */
	public byte track;

	/** Skill of the attacker that the step fires (25). */
	public byte skillId;

	/** Kind of the second entity, as targetKind (25). */
	public byte secondaryKind;

	/** Unit index or entity group id of the second entity (25). */
	public short secondaryId;

	/** 0 equips itemId in slotIndex, else the slot is only emptied (30). */
	public byte unequip;

	/** Equipment slot (30). */
	public byte slotIndex;
}
