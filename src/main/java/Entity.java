import javax.microedition.lcdui.Graphics;

/**
 * Anything that stands in the row grid GameScreen.entityRows: party units, monsters, scripted NPCs
 * and loot bags. Each grid row is a singly linked list through next. Positions are in map
 * pixels, x at the horizontal centre and y at the feet; the bucket of an entity is y / 16.
 * A plain Entity is used by the enemy AI as a collision probe.
 */
public class Entity
{
	/** Kinds of a party unit and of a loot bag (a monster is 1, a scripted NPC 2). */
	static final int UNIT = 0, PICKUP = 3;

	/** Animations every kind of entity plays: hurt and dying (sprite actions 18-20, 21-23). */
	static final int ANIM_HURT = 6, ANIM_DIE = 7;

	/** Ticks (100 ms each) in one second of an effect duration. */
	static final int TICKS_PER_SECOND = 10;

	/** Next entity in the same grid row. */
	public Entity next;

	/** Map position in pixels (feet). */
	public int x, y;

	/** Grid row of y (y / 16), updated by move, and the row whose list holds the entity. */
	public int row, lastRow;

	/** Position at the last placement. */
	public int placedX, placedY;

	/** Centre of the roam area; set to the spawn point when the map is loaded. */
	public int homeX, homeY;

	/** Sprite id: /s/&lt;animSet&gt;.sprite. */
	public int animSet;

	/** Sprite action shown: animState * 3 + 0 (up), 1 (side), 2 (down). */
	public int animAction;

	/** Step within animAction. */
	public int animFrame;

	/** Logical animation: 0 stand, 1 walk, 2-5 attacks and skills, 6 hurt, 7 die. */
	public int animState;

	/** Facing: 0 up, 1 right, 2 down, 3 left (drawn as 1 mirrored). */
	public byte direction;

	/** Drawn mirrored. */
	public boolean flipped;

	/** 0: the sprite only has side views (animAction = animState * 3 + 1), else all three. */
	public int frameStyle;

	/** Drawn at all. */
	public boolean visible;

	/** Flags an event script sets while it controls the entity (GameScreen.runStep 2, 3). */
	public boolean hidden, ignored;

	/** Cannot move (tryMove refuses, enemies stop animating); also set by a stun effect. */
	public boolean frozen;

	/** Blocks others; written by the loaders. */
	public boolean solid;

	/** Takes part in the world: updated (monsters), selectable (NPCs), chased (the player). */
	public boolean active;

	/** Not yet removed after dying. */
	public boolean alive;

	/** Hit points reached 0: state 9, no longer hit. */
	public boolean dead;

	/** Can be hit by attacks and missiles. */
	public boolean hittable;

	/** A loot bag the player can collect. */
	public boolean pickable;

	/** Linked into the grid when the map is (re)loaded; cleared when a monster dies (saved). */
	public boolean needsInit = true;

	/** Set by animate when the current animation has played to its end. */
	public boolean animationDone;

	/** Current state (GameScreen: 0 free, 2/5 casting, 3/7 attacking, 4 hurt or scripted, 9 dying). */
	public int state;

	/** State to return to after a temporary one (hurt, script, skill). */
	public int returnState;

	/** Ticks spent in the current state. */
	public int timer;

	/** UNIT, 1 monster, 2 NPC or PICKUP (-1 for a probe); attacks only hit another kind. */
	public int kind = -1;

	/** Unit index, monster type or NPC type (index of GameScreen.animators and the Creature flags). */
	public int typeId;

	/** Kind of probe for the collision checks (GameScreen.updateEnemy). */
	public int collisionType;

	/** Event id and event type of an NPC, shooter flag (1) of a monster (from the .bin record). */
	public int eventId, phase;

	/** Stats. attack and defense are the values before status effects. */
	public int level, hp, maxHp, mp, maxMp, attack, baseAttack, defense, baseDefense;

	public int strength, agility, luck, hitRate, evasion, critical;

	/** Pixels per movement step. */
	public int speed;

	/** Debuffs do not stick; status effects of the current attack were rolled; super armour. */
	public boolean effectImmune, effectApplied, superArmor, noFlinch, noMpCost;

	/** Chance of the current attack's status effect (percent). */
	public int effectChance;

	/** Charge towards a monster's special skills. */
	public int charge;

	/** Active status effects: rows {status id (-1 free), seconds left, tick, applied power}. */
	public int[][] buffs, debuffs;

	/** Power added by active status effects, indexed by EffectDef.type (see addEffect). */
	public int[] stats = new int[9];

	/** Damage per second of a poison effect and its level. */
	public int statusDamage, statusLevel;

	/** Skill being used. */
	public ItemDef currentSkill;

	/** Per skill id: {skill id, level (0 = not learnt), cooldown left}; null except for units. */
	public short[][] skills;

	/** A monster's six skill slots: {skill id (-1 none), AI chance, cooldown left}. */
	public int[][] slotConfig;

	/** Per skill id: the skill's level reached the enhanced level (status effect and boost). */
	public boolean[] unlocked;

	/** Event script: ticks to wait (-1 none), mode, move counter, path {x, y, direction}. */
	public int waitTicks = -1, chainMode, moveTicks, pathIndex;

	public short[][] path;

	/** Animation, action and mirroring saved when a script takes over. */
	public int prevAnimState, prevAction;

	public boolean prevFlipped;

	/** Scripted blink: seconds left (-1 none), tick and level. */
	public int blinkSeconds = -1, blinkTicks, blinkLevel = -1;

	/** Marker shown above the head (action of sprite 297, -1 none) and its tick. */
	public int markerAnim = -1, markerFrame;

	/** Sprite of the markers above NPC heads. */
	static final int MARKER_SPRITE = 297;

	public Entity()
	{
		buffs = Combat.createEffectSlots(0);
		debuffs = Combat.createEffectSlots(1);
	}

	/**
	 * Changes the state. With remember the current state becomes the one to return to (not when
	 * the state does not change). Hurt and dying choose their animation; a dead entity only
	 * accepts state 9.
	 */
	public void setState(int newState, boolean remember)
	{
		if (dead && newState != 9)
		{
			return;
		}
		if (remember && state != newState)
		{
			returnState = state;
		}
		state = newState;
		timer = 0;
		animationDone = false;
		if (newState == 4)
		{
			setAnimation(ANIM_HURT);
		}
		else if (newState == 9)
		{
			setAnimation(ANIM_DIE);
		}
	}

	/** Turns the entity and picks the matching sprite action. */
	public void setDirection(byte dir)
	{
		direction = dir;
		updateAnimation();
	}

	/** Starts another animation from its first step; the same animation keeps running. */
	public void setAnimation(int anim)
	{
		if (animState != anim)
		{
			animState = anim;
			animFrame = 0;
			animationDone = false;
		}
		updateAnimation();
	}

	/** Sprite action from animation and direction; left is the side view mirrored. */
	public void updateAnimation()
	{
		if (frameStyle == 0)
		{
			animAction = animState * 3 + 1;
			if (direction == 1)
			{
				flipped = false;
			}
			else if (direction == 3)
			{
				flipped = true;
			}
		}
		else
		{
			animAction = animState * 3 + (direction == 3 ? 1 : direction);
			flipped = direction == 3;
		}
	}

	/**
	 * One animation tick: the next step (looping, animationDone at the end), script wait and
	 * blink counters.
	 */
	public void animate()
	{
		int count = Config.loader.frameCount(animSet, animAction);
		if (count <= 0)
		{
			animFrame = 0;
			animationDone = true;
		}
		else if (++animFrame >= count)
		{
			animFrame = 0;
			animationDone = true;
		}
		if (waitTicks > 0)
		{
			waitTicks--;
		}
		if (blinkSeconds > 0)
		{
			blinkTicks = (blinkTicks + 1) % TICKS_PER_SECOND;
			if (blinkTicks == 0)
			{
				blinkSeconds--;
			}
		}
		else
		{
			blinkTicks = 0;
		}
	}

	/** Common per-tick work: state timer and status effects. */
	public void update()
	{
		timer++;
		tickEffects(buffs);
		tickEffects(debuffs);
	}

	/** One tick of a status table: poison each second, removal when the time is up. */
	private void tickEffects(int[][] slots)
	{
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i][0] < 0 || ++slots[i][2] < TICKS_PER_SECOND)
			{
				continue;
			}
			slots[i][2] = 0;
			EffectDef def = GameScreen.effectDefs[slots[i][0]];
			if (def.type == 8)
			{
				addHp(-Math.max(1, statusDamage));
			}
			if (--slots[i][1] <= 0)
			{
				removeEffect(def, true);
			}
		}
	}

	/** Draws the sprite at its map position and the marker above it. */
	public void draw(Graphics g)
	{
		paint(g, -1);
	}

	/** Draws with the image slot given (-1: the sprite's own image). */
	void paint(Graphics g, int slot)
	{
		if (!visible || (blinkSeconds > 0 && blinkTicks % 2 == 1))
		{
			return;
		}
		int sx = x - GameScreen.cameraX;
		int sy = y - GameScreen.cameraY;
		Config.loader.paint(g, sx, sy, slot, animSet, animAction, animFrame, flipped, false);
		if (markerAnim >= 0)
		{
			int count = Config.loader.frameCount(MARKER_SPRITE, markerAnim);
			if (count > 0)
			{
				Config.loader.paint(g, sx, sy - 40, -1, MARKER_SPRITE, markerAnim, markerFrame % count, false, true);
			}
		}
	}

	/** Moves dist pixels in direction dir and updates row (the caller re-buckets). */
	public void move(int dir, int dist)
	{
		x += GameData.dirX[dir] * dist;
		y += GameData.dirY[dir] * dist;
		row = y / 16;
	}

	/** Changes hit points within 0..maxHp; at 0 the entity dies (state 9). */
	public void addHp(int delta)
	{
		if (dead)
		{
			return;
		}
		hp = Math.max(0, Math.min(maxHp, hp + delta));
		if (hp == 0)
		{
			setState(9, false);
			dead = true;
		}
	}

	/**
	 * Applies a status effect whose id GameScreen.placeEffect has just put into a row of buffs or
	 * debuffs. Types: 1 attack (+power), 2 defense, 3 hit chance, 4 damage, 5 speed, 6 stun,
	 * 8 poison; the others only occupy the slot.
	 */
	public void addEffect(EffectDef def, int power)
	{
		int amount = def.type == 1 ? power : def.strength;
		int[] slot = slotOf(def);
		if (slot != null)
		{
			slot[3] = amount;
		}
		if (def.type < stats.length)
		{
			stats[def.type] += amount;
		}
		if (def.type == 5)
		{
			speed += amount;
		}
		else if (def.type == 6)
		{
			frozen = true;
		}
		else if (def.type == 8)
		{
			statusDamage = Math.max(statusDamage, def.strength);
		}
	}

	/** Takes a status effect off again; with clearSlot its row is freed too. */
	public void removeEffect(EffectDef def, boolean clearSlot)
	{
		int[] slot = slotOf(def);
		int amount = slot != null ? slot[3] : 0;
		if (def.type < stats.length)
		{
			stats[def.type] -= amount;
		}
		if (def.type == 5)
		{
			speed -= amount;
		}
		else if (def.type == 6)
		{
			frozen = false;
		}
		else if (def.type == 8)
		{
			statusDamage = 0;
			statusLevel = 0;
		}
		if (slot != null)
		{
			slot[3] = 0;
			if (clearSlot)
			{
				slot[0] = -1;
				slot[1] = 0;
				slot[2] = 0;
			}
		}
	}

	/** Row of buffs or debuffs holding def, or null. */
	private int[] slotOf(EffectDef def)
	{
		int[][] slots = def.category == 1 ? debuffs : buffs;
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i][0] == def.id)
			{
				return slots[i];
			}
		}
		return null;
	}

	/** Whether the map cell holding pixel (px, py) exists and is not blocked. */
	public boolean isFree(int px, int py)
	{
		boolean[][] cells = MainCanvas.world.blockedCells;
		int c = px / 16;
		int r = py / 16;
		return px >= 0 && py >= 0 && r < cells.length && c < cells[r].length && !cells[r][c];
	}

	/** Snaps the entity to the centre of its cell before a path is walked. */
	public void snapToCell()
	{
		x = x / 16 * 16 + 8;
		y = y / 16 * 16 + 15;
		row = y / 16;
	}

	/**
	 * Plans a walk over free cells (breadth first, four directions) to cell (tileX, tileY):
	 * path gets one row {x, y, direction} per cell to enter; it is empty when there is no way.
	 */
	public void planPath(int tileX, int tileY)
	{
		boolean[][] cells = MainCanvas.world.blockedCells;
		int rows = cells.length;
		int cols = rows > 0 ? cells[0].length : 0;
		int start = (y / 16) * cols + x / 16;
		int goal = tileY * cols + tileX;
		pathIndex = 0;
		if (tileX < 0 || tileY < 0 || tileX >= cols || tileY >= rows || start < 0 || start >= rows * cols)
		{
			path = new short[0][];
			return;
		}
		int[] from = new int[rows * cols];
		for (int i = 0; i < from.length; i++)
		{
			from[i] = -1;
		}
		int[] queue = new int[rows * cols];
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		from[start] = start;
		while (head < tail && from[goal] < 0)
		{
			int cell = queue[head++];
			for (int d = 0; d < 4; d++)
			{
				int c = cell % cols + GameData.dirX[d];
				int r = cell / cols + GameData.dirY[d];
				if (c < 0 || r < 0 || c >= cols || r >= rows)
				{
					continue;
				}
				int n = r * cols + c;
				if (from[n] < 0 && (n == goal || !cells[r][c]))
				{
					from[n] = cell;
					queue[tail++] = n;
				}
			}
		}
		if (from[goal] < 0)
		{
			path = new short[0][];
			return;
		}
		int steps = 0;
		for (int cell = goal; cell != start; cell = from[cell])
		{
			steps++;
		}
		path = new short[steps][3];
		for (int cell = goal, i = steps - 1; cell != start; cell = from[cell], i--)
		{
			int prev = from[cell];
			int dx = cell % cols - prev % cols;
			int dy = cell / cols - prev / cols;
			path[i][0] = (short) (cell % cols * 16 + 8);
			path[i][1] = (short) (cell / cols * 16 + 15);
			path[i][2] = (short) (dy < 0 ? 0 : dx > 0 ? 1 : dy > 0 ? 2 : 3);
		}
	}

	/** One step of speed pixels towards the current path point; the next point once it is reached. */
	public void updateMove()
	{
		short[] point = path[pathIndex];
		int step = Math.max(1, speed);
		if (x != point[0])
		{
			x += Math.max(-step, Math.min(step, point[0] - x));
		}
		else if (y != point[1])
		{
			y += Math.max(-step, Math.min(step, point[1] - y));
		}
		if (x == point[0] && y == point[1])
		{
			pathIndex++;
		}
		row = y / 16;
		if (row != lastRow)
		{
			GameScreen.removeEntity(this, lastRow);
			GameScreen.pushEntity(this, row);
			lastRow = row;
		}
	}
}
