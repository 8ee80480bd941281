import javax.microedition.lcdui.Graphics;

/**
 * A party member from /bin/general.bin (GameScreen.loadGeneralBin); units[playerIndex] is the
 * one on the map. Besides the Entity stats it holds experience, points, the skill tables, the
 * hotkeys, the two quick items and the four equipment slots (0 weapon, 1 armour, 2 helmet,
 * 3 accessory). The status screen (state 7) works on the saved* copies and copies them back
 * on confirm.
 */
public class Unit extends Entity
{
	/** Gold of the party. */
	public static int gold;

	/** Number of skills (records of skill.bin). */
	public static int skillCount;

	/** Highest level. */
	static final int MAX_LEVEL = 60;

	/** Animations of a unit's own states. */
	static final int ANIM_STAND = 0, ANIM_CAST = 2, ANIM_ATTACK = 3;

	public int experience, nextExperience;

	/** Points to spend on strength and agility, and on skills. */
	public int statPoints, skillPoints;

	/** Rank shown on the status screen (level / 10). */
	public int title;

	/** Talking distance in pixels along the facing. */
	public int reach;

	/** 1 or more: talking to an NPC whose mission is not done starts the NPC's own event. */
	public int hintLevel = 1;

	/** Creature in front: 1 talk with fire, 2 start its event by walking up; -1 none. */
	public int interaction = -1;

	/** Image slot of Config.loader holding the unit's look (/s/&lt;weapon imageId&gt;.png). */
	public int imageSlot;

	/** Number of skill pairs used in the general.bin record. */
	public int startSkillCount;

	/** Working copies of the status screen (state 7). */
	public int savedMaxHp, savedMaxMp, savedAttack, savedDefense, savedHitRate, savedEvasion, savedCritical,
			savedSpeed, savedStrength, savedAgility, savedStatPoints;

	/** Sums of the equipment's stats. */
	public int bonusAttack, bonusDefense, bonusHealth, bonusMana;

	/** Stat gains of passive skills, indexed by ItemDef.statIndex: attack, defense, hit, evasion. */
	public short[] totals = new short[4];

	/** Skill hotkeys 1, 3, 7, 9: {0 set / -1 empty, skill id, level}. */
	public byte[][] skillSlots;

	/** Item ids on the '*' and '#' keys, -1 empty. */
	public byte[] quickItems = {-1, -1};

	/** Per skill id: can be learnt or upgraded (the tier before it is learnt). */
	public boolean[] reachable;

	/** Ids of the equipped items (-1 none), their counts and the items. */
	public short[] itemIds = {-1, -1, -1, -1};

	public short[] itemCounts = new short[4];

	public Item[] equipment = new Item[4];

	/** Per-unit values of general.bin after the items (entry 0 is -1). */
	public short[] itemOrder = new short[4];

	/** Saved with the game; nothing else reads them. */
	public int[] statusTimers = new int[4];

	/** Status effects read from a save, re-applied to buffs/debuffs by GameScreen.restorePlayerEffects. */
	public int[][] buffDurations, debuffDurations;

	/** The unit is busy with an action: skill hotkeys wait. */
	public boolean busy;

	/** Skill rotation of a unit not controlled by keys, its last step done and its power. */
	public short[] skillRotation;

	public boolean actionDone;

	public int skillPower;

	public Unit()
	{
		kind = UNIT;
		frameStyle = 1;
		alive = true;
		buffDurations = Combat.createEffectSlots(0);
		debuffDurations = Combat.createEffectSlots(1);
	}

	/**
	 * One tick in the world states 0 and 6: effects, animation, and the end of casting (the
	 * skill group is queued), of attacking, of being hurt and of dying (game over).
	 */
	public void update()
	{
		super.update();
		animate();
		if (currentSkill == null)
		{
			currentSkill = GameScreen.skillDefs[0];
		}
		// The mission zones {id, x1, y1, x2, y2, mission} of GameScreen.activateMission: the
		// one holding the unit is the met "reach the zone" condition of GameScreen.checkQuest.
		GameScreen world = MainCanvas.world;
		world.zoneIndex = -1;
		for (int i = 0; i < world.missionZones.size(); i++)
		{
			int[] zone = (int[]) world.missionZones.elementAt(i);
			if (x >= zone[1] && y >= zone[2] && x < zone[3] && y < zone[4])
			{
				world.zoneIndex = i;
				break;
			}
		}
		switch (state)
		{
		case 2:
		case 5:
			if (animationDone)
			{
				animationDone = false;
				world.queueSkillCast(this);
				world.endSkill(this);
				// Fire goes back to the basic attack.
				currentSkill = null;
				setState(returnState, false);
			}
			break;
		case 3:
		case 7:
			world.runActorAttack(this);
			if (animationDone)
			{
				animationDone = false;
				actionDone = true;
				world.endSkill(this);
				setState(returnState, false);
			}
			break;
		case 4:
			if (animationDone)
			{
				animationDone = false;
				// returnState holds the state the hurt broke off; a cast or attack is not
				// taken up again, so the unit stands.
				setState(0, false);
				setAnimation(ANIM_STAND);
			}
			break;
		case 9:
			if (animationDone)
			{
				animationDone = false;
				world.resetProgress();
			}
			break;
		default:
			break;
		}
	}

	/** Sets the state; casting and attacking make the unit busy and play their animation. */
	public void setState(int newState, boolean remember)
	{
		super.setState(newState, remember);
		if (state != newState)
		{
			return;
		}
		busy = newState == 2 || newState == 3 || newState == 5 || newState == 7;
		if (newState == 2 || newState == 5)
		{
			setAnimation(ANIM_CAST);
		}
		else if (newState == 3 || newState == 7)
		{
			setAnimation(ANIM_ATTACK);
		}
	}

	/** Draws the unit with its look from imageSlot. */
	public void draw(Graphics g)
	{
		paint(g, imageSlot);
	}

	/** Levels up while the experience exceeds the next level's (up to MAX_LEVEL). */
	public void levelUp()
	{
		while (level < MAX_LEVEL && experience > nextExperience)
		{
			experience -= nextExperience;
			level++;
			nextExperience = Combat.calcNextExperience(this);
			baseAttack = Combat.calcAttack(this);
			baseDefense = Combat.calcDefense(this);
			maxHp += 20;
			maxMp += 10;
			statPoints += 5;
			skillPoints += 1;
			title = Combat.calcTitle(this);
			recalculate();
			hp = maxHp;
			mp = maxMp;
		}
	}

	/**
	 * Recomputes the stats from level, strength, agility, luck, equipment and passive skills.
	 * A change of the equipment's health/mana bonus moves maxHp/maxMp by the difference.
	 */
	public void recalculate()
	{
		int health = 0;
		int mana = 0;
		bonusAttack = 0;
		bonusDefense = 0;
		for (int i = 0; i < equipment.length; i++)
		{
			if (equipment[i] != null)
			{
				bonusAttack += equipment[i].stats[0];
				bonusDefense += equipment[i].stats[1];
				health += equipment[i].stats[4];
				mana += equipment[i].stats[5];
			}
		}
		maxHp += health - bonusHealth;
		maxMp += mana - bonusMana;
		bonusHealth = health;
		bonusMana = mana;
		attack = baseAttack + 2 * strength + bonusAttack + totals[0];
		defense = baseDefense + agility + bonusDefense + totals[1];
		hitRate = Combat.calcHitRate(this);
		evasion = Combat.calcEvasion(this);
		critical = Combat.calcCritical(this);
		speed = Combat.calcSpeed(this);
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	/**
	 * Uses one item of the bag (item, or the first one with id itemId when item is null; it
	 * becomes GameScreen.selectedItem). Returns false when the unit's level is below the item's
	 * requiredLevel; an item that is not there counts as used up.
	 */
	public boolean useItem(Item item, int itemId)
	{
		for (int i = 0; item == null && i < GameScreen.bagItems.size(); i++)
		{
			Item entry = (Item) GameScreen.bagItems.elementAt(i);
			if (entry.id == itemId)
			{
				item = entry;
			}
		}
		if (item == null)
		{
			return true;
		}
		GameScreen.selectedItem = item;
		if (item.requiredLevel > level)
		{
			return false;
		}
		hp = Math.min(maxHp, hp + item.stats[6]);
		mp = Math.min(maxMp, mp + item.stats[7]);
		GameScreen.releaseItemRef(item);
		return true;
	}

	/** Wears a bag item in the slot of its type; what was worn there goes back to the bag. */
	public void equip(Item item)
	{
		int slot = item.type;
		Item old = equipment[slot];
		clearSlot(slot);
		GameScreen.releaseItemRef(item);
		Item worn = new Item();
		worn.load(item.id);
		attachItem(worn, slot);
		if (old != null)
		{
			GameScreen.acquireItem(old.id);
		}
		if (slot == 0)
		{
			Config.loader.setImage(ImageLoader.loadImage("/s/" + worn.imageId + ".png"), imageSlot);
		}
	}

	/** Item worn in slot type (0-3), or null. */
	public Item getEquipped(int type)
	{
		return equipment[type];
	}

	/** Empties an equipment slot. */
	public void clearSlot(int slot)
	{
		equipment[slot] = null;
		itemIds[slot] = -1;
		recalculate();
	}

	/** Puts item into an equipment slot. */
	public void attachItem(Item item, int slot)
	{
		equipment[slot] = item;
		itemIds[slot] = item.id;
		recalculate();
	}
}
