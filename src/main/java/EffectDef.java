/**
 * One status effect (buff or debuff): a 20-byte record of /bin/status.bin, filled field by
 * field by GameScreen.loadEffectDefs in record order (the offset of each field is given in its
 * comment). Effects are placed in an entity's buff or debuff slots by GameScreen.applyEffect.
 */
public class EffectDef
{
	/** Offset 0: the effect's own index in effectDefs (the slot tables store it). */
	public short id;

	/**
	 * Offset 2: effect type. 1 scales strength by the caster (Combat.effectPower); 7 only
	 * replaces an effect of group 1 already placed; 8 is damage over time.
	 */
	public byte type;

	/** Offset 3: 1 is a debuff (debuff slots, skipped on immune targets), else a buff. */
	public byte category;

	/** Offset 4: a value no visible code reads. */
	public byte y;

	/** Offset 5: strength of the effect. */
	public short strength;

	/** Offset 7: duration in ticks, copied into the slot when placed. */
	public byte duration;

	/** Offset 8: a value no visible code reads. */
	public byte radius;

	/** Offset 9: a value no visible code reads. */
	public byte damage;

	/** Offset 10: a value no visible code reads. */
	public byte heal;

	/** Offset 11: a value no visible code reads. */
	public byte range;

	/** Offset 12: a value no visible code reads. */
	public byte speed;

	/** Offset 13: a value no visible code reads. */
	public byte count;

	/** Offset 14: a value no visible code reads. */
	public byte delay;

	/** Offset 15: a value no visible code reads. */
	public byte mask;

	/** Offset 16: effect group; a type-7 effect replaces only an effect of group 1. */
	public byte group;

	/** Offset 17: a value no visible code reads. */
	public byte flagsE;

	/** Offset 18: a value no visible code reads. */
	public short cost;
}
