/**
 * Stat and damage rules. Damage is the attacker's attack plus the skill's power and bonus,
 * minus the defender's defense, at least 1, doubled on a critical hit. Status effects add
 * Entity.stats: [1] attack, [2] defense, [3] hit chance, [4] damage, [5] speed.
 */
public class Combat
{
	/** Slots of a status effect table. */
	static final int EFFECT_SLOTS = 3;

	/**
	 * A free status effect table (category 0 buffs, 1 debuffs): rows {status id -1, seconds,
	 * tick, power}.
	 */
	public static int[][] createEffectSlots(int category)
	{
		int[][] slots = new int[EFFECT_SLOTS][4];
		for (int i = 0; i < slots.length; i++)
		{
			slots[i][0] = -1;
		}
		return slots;
	}

	/** Base attack of a unit's level (strength, equipment and skills come on top). */
	public static int calcAttack(Unit unit)
	{
		return 5 + 2 * unit.level;
	}

	/** Base defense of a unit's level (agility, equipment and skills come on top). */
	public static int calcDefense(Unit unit)
	{
		return 2 + unit.level;
	}

	/** Hit chance in percent: 75 + agility / 2 + passive skills + equipment. */
	public static int calcHitRate(Unit unit)
	{
		return 75 + unit.agility / 2 + unit.totals[2] + equipmentStat(unit, 2);
	}

	/** Evasion: agility / 2 + passive skills + equipment. */
	public static int calcEvasion(Unit unit)
	{
		return unit.agility / 2 + unit.totals[3] + equipmentStat(unit, 3);
	}

	/** Critical chance in percent: 5 + luck / 2. */
	public static int calcCritical(Unit unit)
	{
		return 5 + unit.luck / 2;
	}

	/** Experience from one level to the next. */
	public static int calcNextExperience(Unit unit)
	{
		return 100 * unit.level;
	}

	/** Movement in pixels per step: 4 + agility / 25 + speed effects. */
	public static int calcSpeed(Entity entity)
	{
		return 4 + entity.agility / 25 + entity.stats[5];
	}

	/** Stat points a unit starting above level 1 has to spend: 5 per level. */
	public static int calcStatPoints(Unit unit)
	{
		return 5 * (unit.level - 1);
	}

	/** Rank shown on the status screen. */
	public static int calcTitle(Unit unit)
	{
		return unit.level / 10;
	}

	/** Sum of stat index of the unit's equipment. */
	private static int equipmentStat(Unit unit, int index)
	{
		int sum = 0;
		for (int i = 0; i < unit.equipment.length; i++)
		{
			if (unit.equipment[i] != null)
			{
				sum += unit.equipment[i].stats[index];
			}
		}
		return sum;
	}

	/** Status screen: n points into strength (+2 attack, +5 max HP each) on the working copies. */
	public static void applyStrengthPoint(Unit unit, int n)
	{
		unit.savedStrength += n;
		unit.savedAttack += 2 * n;
		unit.savedMaxHp += 5 * n;
	}

	/** Takes n strength points back. */
	public static void revertStrengthPoint(Unit unit, int n)
	{
		applyStrengthPoint(unit, -n);
	}

	/**
	 * Status screen: n points into agility (+1 defense, +3 max MP each, hit, evasion and speed
	 * as calcHitRate, calcEvasion and calcSpeed give them) on the working copies.
	 */
	public static void applyAgilityPoint(Unit unit, int n)
	{
		int old = unit.savedAgility;
		unit.savedAgility += n;
		unit.savedDefense += n;
		unit.savedMaxMp += 3 * n;
		unit.savedHitRate += unit.savedAgility / 2 - old / 2;
		unit.savedEvasion += unit.savedAgility / 2 - old / 2;
		unit.savedSpeed += unit.savedAgility / 25 - old / 25;
	}

	/** Takes n agility points back. */
	public static void revertAgilityPoint(Unit unit, int n)
	{
		applyAgilityPoint(unit, -n);
	}

	/** A shooter attacks from up to 80 pixels away. */
	public static void configureShooter(Enemy enemy)
	{
		enemy.attackWidth = 144;
		enemy.attackHeight = 144;
	}

	/** A melee monster attacks a hero next to it. */
	public static void configureMelee(Enemy enemy)
	{
		enemy.attackWidth = 24;
		enemy.attackHeight = 24;
	}

	/** HP a skill costs. */
	public static int hpCost(int level, ItemDef skill)
	{
		return skill.hpThreshold;
	}

	/** MP a skill costs at a level: the base cost, a quarter more per level above 1. */
	public static int mpCost(int level, ItemDef skill)
	{
		return skill.mpCost * (3 + level) / 4;
	}

	/** Chance (percent) that an attack of entity hits. */
	public static int hitChance(Entity entity)
	{
		return entity.hitRate + entity.stats[3];
	}

	/** Chance (percent) that an attack of entity is critical. */
	public static int criticalChance(Entity entity)
	{
		return entity.critical;
	}

	/** Status effect chance of a skill at a level: +5 per level above 1, + luck / 10. */
	public static int scaledEffectChance(int chance, int level, Entity entity)
	{
		return chance + 5 * (level - 1) + entity.luck / 10;
	}

	/** A skill value that grows with the skill level. */
	public static int scaledValue(int base, int level, Entity entity)
	{
		return base * level;
	}

	/** Power of an attack effect (type 1) on entity: the status strength + level / 5. */
	public static int effectPower(Entity entity, int strength)
	{
		return strength + entity.level / 5;
	}

	/** Melee hit of source on target. */
	public static int meleeDamage(Entity source, Entity target, int power, int bonus, boolean critical)
	{
		return finish(attackOf(source) + power + bonus - defenseOf(target), critical);
	}

	/** Ranged hit: the power grows with the skill level. */
	public static int rangedDamage(Entity source, Entity target, int power, int bonus, int level, boolean critical)
	{
		return finish(attackOf(source) + power * level + bonus - defenseOf(target), critical);
	}

	/** Skill hit: the power grows with the skill level and half the defense counts. */
	public static int skillDamage(Entity source, Entity target, int power, int bonus, int level, boolean critical)
	{
		return finish(attackOf(source) + power * level + bonus - defenseOf(target) / 2, critical);
	}

	/** Area hit: a skill hit, halved beyond radius cells from the source. */
	public static int areaDamage(Entity source, Entity target, int power, int bonus, int radius, int level, boolean critical)
	{
		int damage = skillDamage(source, target, power, bonus, level, critical);
		if (radius > 0 && Math.abs(source.x - target.x) + Math.abs(source.y - target.y) > radius * 16)
		{
			damage = Math.max(1, damage / 2);
		}
		return damage;
	}

	/** Missile hitting a unit. */
	public static int damageUnit(Unit unit, Label missile, boolean critical)
	{
		return missileDamage(unit, missile, critical);
	}

	/** Missile hitting a monster. */
	public static int damageEnemy(Enemy enemy, Label missile, boolean critical)
	{
		return missileDamage(enemy, missile, critical);
	}

	/** Damage per second of a poison: a quarter of a hit of source, times level. */
	public static int poisonDamage(Entity target, Entity source, int level, int power, boolean critical)
	{
		return finish((attackOf(source) + power - defenseOf(target)) * level / 4, critical);
	}

	/** Missile base damage (+half per level above 1) + owner's attack and damage effects - defense. */
	private static int missileDamage(Entity target, Label missile, boolean critical)
	{
		int base = missile.baseDamage + missile.baseDamage * (missile.level - 1) / 2;
		return finish(base + missile.ownerAttack + missile.ownerDamageBonus - defenseOf(target), critical);
	}

	private static int attackOf(Entity entity)
	{
		return entity.attack + entity.stats[1] + entity.stats[4];
	}

	private static int defenseOf(Entity entity)
	{
		return entity.defense + entity.stats[2];
	}

	/** At least 1, doubled when critical. */
	private static int finish(int damage, boolean critical)
	{
		damage = Math.max(1, damage);
		return critical ? damage * 2 : damage;
	}
}
