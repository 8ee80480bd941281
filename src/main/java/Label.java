/**
 * A missile in flight, made from one 13-byte record of /bin/zidan.bin by readMissileRecord and
 * moved by updateMissiles until it hits, leaves the map or has flown its range.
 */
public class Label {

	/** Position in map pixels. */
	public int x;
	public int y;
	/** Step per tick in pixels. */
	public byte dx;
	public byte dy;
	/** Pixels added to traveled per tick. */
	public byte speed;
	/** Distance after which the missile is removed. */
	public short range;
	public int traveled;
	/** Sprite of the missile; animAction is its action, frame the current frame. */
	public short animSet;
	public int animAction;
	public int frame;
	public boolean flipped;
	/** Index of the zidan.bin record. */
	public byte recordId;
	/** Team of the shooter; the missile never hits its own team. */
	public byte team;
	/** 23 damages units, 24 damages enemies. */
	public byte damageType;
	public short baseDamage;
	/** Last short of the record, read by the damage rules. */
	public short param;
	/** Percent chance to apply status effectId (status.bin index, below 0 for none). */
	public byte effectChance;
	public byte effectId;
	/** Shooter's hit and critical chances in percent. */
	public int hitChance;
	public int critChance;
	/** Shooter's attack and damage bonus (stats[4]) at the moment of the shot. */
	public int ownerAttack;
	public int ownerDamageBonus;
	/** Skill level of the shot. */
	public int level;
}
