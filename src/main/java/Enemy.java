/**
 * A monster of /bin/monster.bin (GameScreen.loadMonster). GameScreen.updateEnemy runs its AI
 * on state; update keeps the animation, cooldowns and charge going and does the hit tests of
 * the normal attack (state 7).
 */
public class Enemy extends Entity
{
	/** Experience and gold it gives when killed. */
	public int expValue, goldValue;

	/** Three drops {chance in percent, item id}. */
	public byte[][] dropTable;

	/** Boxes (width, height, centred on the monster) for seeing, attacking, skills and roaming. */
	public int sightWidth, sightHeight, attackWidth, attackHeight, skillWidth, skillHeight, roamWidth, roamHeight;

	/** Charge needed before slots 3-5 (special skills) are tried. */
	public short chargeThreshold;

	/** Appearing next to the hero (AI states 3 and 5) is done. */
	public boolean placed;

	/** Bits 0 and 2 keep a finished animation pending for the AI. */
	public int stateFlags;

	/** Animation of the normal attack of slot 0 (slots 1, 2 follow) and of a special skill. */
	static final int ANIM_ATTACK = 2, ANIM_SPECIAL = 5;

	public Enemy()
	{
		alive = true;
		active = true;
	}

	/**
	 * One tick: a dead monster leaves the world; otherwise effects, animation (in states 2 and 7
	 * the AI animates through Config.loader.animate, so only the end is noted), cooldowns,
	 * charge and the hit test of the normal attack.
	 */
	public void update()
	{
		if (!alive)
		{
			active = false;
			needsInit = false;
			return;
		}
		super.update();
		if (state == 2 || state == 7)
		{
			if (animFrame >= Config.loader.frameCount(animSet, animAction) - 1)
			{
				animationDone = true;
			}
		}
		else if (!frozen)
		{
			animate();
		}
		for (int i = 0; i < slotConfig.length; i++)
		{
			if (slotConfig[i][2] > 0)
			{
				slotConfig[i][2]--;
			}
		}
		if (charge < chargeThreshold)
		{
			charge++;
		}
		if (state == 7 && currentSkill != null)
		{
			MainCanvas.world.runActorAttack(this);
		}
	}

	/** Normal attack with the skill of slot (0-2): state 7 while the hero stays in range. */
	public void startAttack(int slot)
	{
		if (!startSkill(slot))
		{
			return;
		}
		effectApplied = false;
		effectChance = Combat.scaledEffectChance(currentSkill.effectChance, 1, this);
		setState(7, true);
		setAnimation(ANIM_ATTACK + slot);
	}

	/** Special skill of slot (3-5): state 2, the skill group is cast at once, charge restarts. */
	public void castSpecial(int slot)
	{
		if (!startSkill(slot))
		{
			return;
		}
		charge = 0;
		setState(2, true);
		setAnimation(ANIM_SPECIAL);
		MainCanvas.world.queueSkillCast(this);
	}

	/** Takes the skill of slot as currentSkill and pays its cooldown and MP; false for an empty slot. */
	private boolean startSkill(int slot)
	{
		if (slot < 0 || slot >= slotConfig.length || slotConfig[slot][0] < 0)
		{
			return false;
		}
		currentSkill = GameScreen.skillDefs[slotConfig[slot][0]];
		slotConfig[slot][2] = currentSkill.cooldown;
		mp = Math.max(0, mp - Combat.mpCost(1, currentSkill));
		return true;
	}
}
