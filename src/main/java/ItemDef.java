/**
 * One skill definition: a 42-byte record of /bin/skill.bin, filled field by field by
 * GameScreen.loadSkillDefs in record order (the offset of each field is given in its comment).
 * Skills are cast by units and monsters (GameScreen.startSkillCast, queueSkillCast), learnt and
 * levelled in the skill screen and put on the four hotkeys.
 */
public class ItemDef
{
	/** Offset 0: the skill's own index in skillDefs. */
	public byte id;

	/**
	 * Offset 1: kind of skill. 0 is passive: it loads no sprites, cannot be put on a hotkey and
	 * raises totals[statIndex] by gain per level. 1 deals damage (performAttack).
	 */
	public byte kind;

	/** Offset 2: damage formula of a kind-1 skill: 12 melee, 13 ranged, 14 skill, 15 area. */
	public byte attackType;

	/** Offset 3: the caster plays the alternative skill state (5, or 3 in the party AI). */
	public boolean altAnimation;

	/**
	 * Offset 4: target type; 2 puts the caster first in the target list; 0 and 3 with area type
	 * 1 and no missile find their targets by the hit sprite's attack boxes every active frame.
	 */
	public byte targetType;

	/**
	 * Offset 5: area type. 0 one hit at the caster, 1 one hit per target in view, 2 one hit at
	 * the map centre for the targets in view, 3 like 0 but the hit follows the caster.
	 */
	public byte areaType;

	/**
	 * Offsets 6-9: two prerequisites {skill index, level}; a skill index of -1 means none.
	 */
	public byte[][] requirements;

	/** Offset 10: base power, passed to the Combat damage rules. */
	public byte power;

	/** Offset 11: highest level the skill can be upgraded to. */
	public byte maxSkillLevel;

	/** Offset 12: sprite id of the cast (windup) effect, loaded when hasCastEffect. */
	public short castEffectId;

	/** Offset 14: sprite id of the hit (attack) effect. */
	public short hitEffectId;

	/** Offset 16: cooldown in ticks, stored in the caster's skill slot entry [2]. */
	public short cooldown;

	/** Offset 18: the skill has a cast (windup) effect with sprite castEffectId. */
	public boolean hasCastEffect;

	/** Offset 19: base of the boost value, scaled by level (Combat.scaledValue). */
	public short bonusBase;

	/**
	 * Offset 21: where the cast effect is shown: 0 on the caster, 2 at the map centre, other
	 * values nowhere.
	 */
	public byte castEffectMode;

	/** Offset 22: index of the missile record in zidan.bin, -1 for none. */
	public byte missileId;

	/** Offset 23: duration of the boost of an enhanced skill. */
	public short bonusDuration;

	/** Offset 25: the hit animation follows the caster's facing (animations 3 to 5). */
	public boolean directional;

	/**
	 * Offset 26: missiles per shot; a positive count fires a row across the facing, otherwise
	 * one missile aimed at the player (monsters only).
	 */
	public byte missileCount;

	/** Offset 27: knockback distance; also the level of a damage-over-time status. */
	public byte knockback;

	/**
	 * Offset 28: level from which the skill is enhanced (Unit.unlocked: boost and status
	 * effect).
	 */
	public byte enhanceLevel;

	/** Offset 29: index of the status effect in status.bin, -1 for none. */
	public byte effectId;

	/** Offset 30: chance in percent of applying the status effect, before scaling. */
	public byte effectChance;

	/** Offset 31: damage bonus, passed to the Combat damage rules with power. */
	public short bonus;

	/** Offset 33: the caster cannot be knocked back while the skill runs. */
	public boolean superArmor;

	/** Offset 34: a flag no code reads. */
	public boolean usable;

	/** Offset 35: frame of the skill icon in the 17-pixel icon strip (image n/26). */
	public byte iconIndex;

	/** Offset 36: index in Unit.totals that a passive skill raises. */
	public byte statIndex;

	/** Offset 37: HP cost; the caster needs more HP than this. */
	public short hpThreshold;

	/** Offset 39: MP cost. */
	public short mpCost;

	/** Offset 41: amount a passive skill adds to totals[statIndex] per level. */
	public byte gain;

	/** Damage radius for attack type 15. No record field holds it: always 0. */
	public byte radius;

	/** Screen-shake points started by the cast effect. No record field holds it: always 0. */
	public byte shakePoints;

	/** Animation played when the skill ends. No record field holds it: always 0. */
	public byte endAnimation;
}
