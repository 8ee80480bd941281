import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	Graphics graphics;
	private Unit[] units;
	public byte playerIndex;
	public static int activeSprites;
	public static int currentMission;
	public static int globalFlags;
	public static int globalTimer;
	public boolean dead;
	public byte prevDialogMode = -1;
	public byte currentState = -1;
	private Vector effectQueue = new Vector<>();
	private int drawX;
	private int categoryIndex;
	// one bit per NPC, packed 31 to an int
	public static int[] bitmask = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
	public Image[] images;
	private short[][] tileMap;
	private Entity[] entities;
	private Effect[][] items;
	byte[] rawData = null;
	public static ItemDef[] itemDefs;
	public static EffectDef[] animationFrames;
	public static int cameraX;
	public static int cameraY;
	static int[][][] imageTable;
	static int activeScreen;
	public int stepCount;
	int uiState;
	public static Vector bagItems = new Vector<>();
	public static Enumeration inventoryEnum;
	public static Item currentItem;
	private byte[] aiHeader;
	private short[] aiTransitions;
	private short[] aiActions;
	private short[][] aiSkillTable;
	private int aiActionType;
	private int aiActionArg;
	private int aiActionExtra;
	public static final byte[] AI_HEADER = {0, 0, 0, 0, 14, 4, 0, 0, 18, 1, 0, 0, 0, 5, 9, 5, 0, 0, 0, 0, 5, 4, 19, 1, 0, 0,
			20, 2, 0, 0};
	public static final short[][] AI_SKILL_TABLE = {{150, 100, 5, 10, 6, 40, 0, 12, 7, 80, 0, 20, 8, 40, 0, 14, 3, -1, -1, -1, 4,
			-1, -1, -1, 5, 9}};
	public static final short[] AI_ACTIONS = {6, 1, 8, 6, 0, 0, 10, 1, 0, 2, 5, 3, 2, 5, 4, 2, 5, 5, 7, 2, 0, 7, 3, 1, 7, 4,
			2, 11, 0, 0};
	private Vector activeNodes;
	public static Mission[] missions;
	public Vector activeMissions;
	public static Creature battle;
	public int activeSlot;
	public static short activeGroup = -1;
	public static Animator[] animators = new Animator[GameData.animatorCount];
	boolean rewardsRejected;
	public byte rewardIndex;
	public Vector activeIndexes;
	public byte pendingAction;

	// weighted random choice among transitions (weights add up to 100)
	private void pickRandomTransition(int index, Entity actor) {
		// Entries are (weight, entry) pairs, and the group's first pair sits aiHeader[26] pairs
		// in. Weights 30 and 70 with a roll of 45 pick the second pair.
		int pos = (index + aiHeader[26]) * 2;
		int total = 0;
		int roll = ImageLoader.random(100);
		// The roll is 0..99, so a group whose weights total 100 always lands on one pair.
		while (total < 100) {
			total += aiTransitions[pos];
			if (roll < total) {
				applyAiEntry(aiTransitions[pos + 1], actor);
				break;
			}
			pos += 2;
		}
	}

	private void pickByThreshold(int value, Entity actor) {
		int startSlot = 24;
		int countSlot = startSlot + 1;
		byte start = aiHeader[startSlot];
		int end = aiHeader[countSlot] + start;
		int endPos = end * 2;
		// The first pair whose bound is above value wins, so bounds must ascend. If value reaches
		// every bound, no entry applies and the last picked action stays.
		for (int pos = start * 2; pos < endPos; pos += 2) {
			if (value < aiTransitions[pos]) {
				applyAiEntry(aiTransitions[pos + 1], actor);
				break;
			}
		}
	}

	private void pickByMatch(int value, Entity actor) {
		int startSlot = 38;
		int countSlot = startSlot + 1;
		byte start = aiHeader[startSlot];
		int end = aiHeader[countSlot] + start;
		int endPos = end * 2;
		for (int pos = start * 2; pos < endPos; pos += 2) {
			if (value == aiTransitions[pos]) {
				applyAiEntry(aiTransitions[pos + 1], actor);
				break;
			}
		}
	}

	// high bits of an entry select how it is resolved, low 12 bits are the index
	private void applyAiEntry(int entry, Entity actor) {
		// -1 must be tested before masking, since -1 & 0x7000 is 0x7000 and would reach the action
		// branch. It only sets aiActionArg and leaves type and extra from the previous pick.
		if (entry == -1) {
			aiActionArg = -1;
		} else {
			// 0x1000 picks a weighted group, 0x4000 a skill row, 0x5000 a special skill row, and
			// anything else an action triple. For example 0x4002 runs chooseSkill on row 2. The
			// index is 0..4095.
			int kind = entry & 0x7000;
			int index = entry & 0xfff;
			if (kind == 4096) {
				pickRandomTransition(index, actor);
			} else if (kind == 16384) {
				chooseSkill(index, actor);
			} else if (kind == 20480) {
				chooseSpecialSkill(index, actor);
			} else {
				int base = index * 3;
				aiActionType = aiActions[base];
				aiActionArg = aiActions[base + 1];
				aiActionExtra = aiActions[base + 2];
			}
		}
	}

	void updateEnemy(Enemy enemy) {
		int finished = 0;
		int nextState = enemy.animState;
		// A finished animation is consumed only while stateFlags bits 0 and 2 are clear. Otherwise
		// it stays pending for a later frame.
		if (enemy.animationDone && (enemy.stateFlags & 5) == 0) {
			enemy.animationDone = false;
			finished = 1;
		}
		switch (enemy.state) {
			case 2:
				if (!enemy.frozen) {
					Config.loader.animate(enemy, enemy.direction, enemy.animState * 3);
				}
				if (finished != 0) {
					enemy.animState = 0;
				}
				break;
			case 3:
			case 5:
				if (!enemy.placed) {
					if (finished != 0) {
						enemy.placed = true;
						int found = 0;
						// This is the side opposite the hero's facing. order[0] = 0 tries that
						// side first, then the other three follow in random order, each 20 pixels
						// from the hero.
						int baseDir = (units[this.playerIndex].direction + 2) % 4;
						int targetX = 0;
						int targetY = 0;
						Entity probe = new Entity();
						// The probe must be on the grid for the collision checks and off it before
						// the enemy moves. With no free side the enemy keeps its position.
						pushEntity(probe, probe.lastRow);
						probe.collisionType = 1;
						int[] order = new int[4];
						order[0] = 0;
						System.arraycopy(ImageLoader.permutation(3), 0, order, 1, 3);
						// look for a free spot next to the hero, starting behind it
						for (int n = 0; n < order.length; n++) {
							targetX = units[this.playerIndex].x + 20 * GameData.dirX[(baseDir + order[n]) % 4];
							targetY = units[this.playerIndex].y + 20 * GameData.dirY[(baseDir + order[n]) % 4];
							placeEntity(probe, targetX, targetY);
							if (!isBlockedByTile(probe) && !isOutOfBounds(probe) && !collidesWithSprites(probe)) {
								int facing = (baseDir + order[n] + 2) % 4;
								found = 1;
								break;
							}
						}
						removeEntity(probe, probe.lastRow);
						Object placeholder = null;
						if (found != 0) {
							placeEntity(enemy, targetX, targetY);
						}
						enemy.timer = 0;
					}
					break;
				}
				// Once placed, the next finished animation switches state 5 to animation 2 and
				// state 3 to 7.
				if (finished != 0) {
					if (enemy.state == 5) {
						enemy.setState(2, true);
					} else {
						enemy.setState(7, true);
					}
					enemy.active = true;
					enemy.placed = true;
					enemy.visible = true;
				}
				break;
			case 4:
				{
					int dx = Math.abs(enemy.x - enemy.homeX);
					int dy = Math.abs(enemy.y - enemy.homeY);
					// Home is re-centred only once the enemy leaves the inner half of its roam
					// box.
					if (dx < enemy.roamWidth / 2 && dy < enemy.roamHeight / 2) {
						break;
					}
					enemy.homeX = enemy.x;
					enemy.homeY = enemy.y;
					break;
				}
			case 6:
				switch (enemy.animState) {
					case 1:
						{
							tryMove(enemy, enemy.direction);
							break;
						}
					default:
						break;
				}
				// Leaving the territory turns the enemy back and ends the state, even when no hero
				// check fires.
				if (isOutsideTerritory(enemy)) {
					finished = 1;
					tryMove(enemy, (enemy.direction + 2) % 4);
				}
				if (isHeroInactive(enemy)) {
					break;
				}
				// Attack range is tested before sight, so a hero close enough is attacked rather
				// than chased.
				if (isHeroInAttackRange(enemy)) {
					faceTowards(enemy, units[this.playerIndex]);
					nextState = -3;
					finished = 1;
					break;
				}
				if (isHeroInSight(enemy)) {
					nextState = -2;
					finished = 1;
				}
				break;
			case 7:
				if (isHeroInactive(enemy)) {
					nextState = -5;
					// Resetting home to the current spot makes the territory follow wherever the
					// chase stopped.
					enemy.homeX = enemy.x;
					enemy.homeY = enemy.y;
					finished = 1;
					break;
				}
				chaseTarget(enemy);
				if (!enemy.frozen) {
					Config.loader.animate(enemy, enemy.direction, enemy.animState * 3);
				}
				if (!isHeroInSight(enemy)) {
					nextState = -5;
					enemy.homeX = enemy.x;
					enemy.homeY = enemy.y;
					finished = 1;
					break;
				}
				if (!isHeroInAttackRange(enemy)) {
					nextState = -6;
					finished = 1;
				}
				break;
			case 9:
				if (finished != 0) {
					enemy.alive = false;
					enemy.hp = 0;
					// Experience stops at level 60. A kill triggers at most one levelUp, and only
					// when exp strictly exceeds expToNext.
					if (units[this.playerIndex].level < 60) {
						units[this.playerIndex].experience += enemy.expValue;
						if (units[this.playerIndex].experience > units[this.playerIndex].nextExperience) {
							units[this.playerIndex].levelUp();
							addMarker(units[this.playerIndex].x - cameraX, units[this.playerIndex].y - cameraY, 0, -3, false);
						}
					}
					Pickup bag = new Pickup(enemy);
					int hasLoot = 0;
					if (enemy.goldValue > 0) {
						hasLoot = 1;
					}
					for (int slot = 0; slot < 3; slot++) {
						// Chance is a percent. A slot with chance 0 keeps the value the Pickup
						// was built with, and a failed roll stores -1.
						if (enemy.dropTable[slot][0] > 0) {
							if (ImageLoader.random(100) < enemy.dropTable[slot][0]) {
								hasLoot = 1;
								bag.drops[slot][1] = enemy.dropTable[slot][1];
							} else {
								bag.drops[slot][1] = -1;
							}
						}
					}
					if (hasLoot != 0) {
						activeNodes.addElement(bag);
						pushEntity(bag, enemy.lastRow);
					}
					// Returning here skips setAiState, so a dead enemy is never moved to another
					// state.
					return;
				}
				break;
			case 10:
				if (isHeroInactive(enemy)) {
					nextState = -5;
					enemy.homeX = enemy.x;
					enemy.homeY = enemy.y;
					finished = 1;
					break;
				}
				faceTowards(enemy, units[this.playerIndex]);
				// Keeps flipped true exactly when the hero is not to the right of the enemy.
				if (enemy.frameStyle == 0 && ((units[this.playerIndex].x > enemy.x ? 1 : 0) ^ (!enemy.flipped ? 1 : 0)) != 0) {
					enemy.flipped = !enemy.flipped;
				}
				switch (nextState) {
					case 1:
						{
							tryMove(enemy, enemy.direction);
							break;
						}
					default:
						break;
				}
				if (!isHeroInSight(enemy)) {
					nextState = -5;
					enemy.homeX = enemy.x;
					enemy.homeY = enemy.y;
					finished = 1;
					break;
				}
				if (isHeroInAttackRange(enemy)) {
					nextState = -3;
					finished = 1;
					break;
				}
				if (isHeroInSkillRange(enemy)) {
					nextState = -4;
					finished = 1;
				}
				break;
			default:
				break;
		}
		if (finished != 0) {
			react(enemy, nextState, enemy.state, true);
		}
	}

	void loadEnemyAi(Enemy enemy) {
		aiHeader = AI_HEADER;
		aiTransitions = AI_TRANSITIONS;
		aiActions = AI_ACTIONS;
		aiSkillTable = AI_SKILL_TABLE;
		// AI_SKILL_TABLE is a shared static array, so this overwrites the row for every enemy. It
		// holds only the values of the enemy loaded last.
		aiSkillTable[0][0] = enemy.chargeThreshold;
		// Row layout is [0] charge threshold, then four shorts per slot (chance, hp floor, mp
		// cost, entry), then a final fallback entry: 1 + 6*4 + 1 = 26.
		for (int slot = 0; slot < 6; slot++) {
			int skillId = enemy.slotConfig[slot][0];
			if (skillId < 0) {
				// A chance of -1 never beats nextInt(100), so an empty slot is never chosen. Its
				// other three values are left unchanged.
				aiSkillTable[0][1 + slot * 4] = -1;
			} else {
				aiSkillTable[0][1 + slot * 4] = (short) enemy.slotConfig[slot][1];
				aiSkillTable[0][2 + slot * 4] = itemDefs[skillId].hpThreshold;
				aiSkillTable[0][3 + slot * 4] = itemDefs[skillId].mpCost;
			}
		}
	}

	boolean isHeroInSight(Enemy enemy) {
		// The hero is a 16x16 box lifted 8 pixels. Sight uses the enemy's own y, while attack and
		// skill ranges lift it by 8 too.
		return overlaps(enemy.x, enemy.y, enemy.sightWidth, enemy.sightHeight, units[playerIndex].x, units[playerIndex].y - 8, 16, 16);
	}

	boolean isHeroInAttackRange(Enemy enemy) {
		return overlaps(enemy.x, enemy.y - 8, enemy.attackWidth, enemy.attackHeight, units[playerIndex].x, units[playerIndex].y - 8, 16, 16);
	}

	boolean isHeroInSkillRange(Enemy enemy) {
		return overlaps(enemy.x, enemy.y - 8, enemy.skillWidth, enemy.skillHeight, units[playerIndex].x, units[playerIndex].y - 8, 16, 16);
	}

	boolean isHeroInactive(Enemy enemy) {
		return !units[playerIndex].active;
	}

	boolean isOutsideTerritory(Enemy enemy) {
		return !overlaps(enemy.homeX, enemy.homeY, enemy.roamWidth, enemy.roamHeight, enemy.x, enemy.y, 16, 16);
	}

	void onPause(boolean paused) {}

	void faceTowards(Entity actor, Entity target) {
		int dx = target.x - actor.x;
		int dy = target.y - actor.y;
		// Ties go vertical. 0 faces smaller y, 1 larger x, 2 larger y, 3 smaller x.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) {
				actor.setDirection((byte) 3);
			} else {
				actor.setDirection((byte) 1);
			}
		} else if (dy < 0) {
			actor.setDirection((byte) 0);
		} else {
			actor.setDirection((byte) 2);
		}
		// actor must be an Enemy. Each animState has three frames: style 0 always uses the middle
		// one; otherwise direction 3 gives 0 + 1 = 1 like direction 1, so animState 2 facing 3
		// gives frame 7.
		if (((Enemy) actor).frameStyle == 0) {
			actor.animAction = (short) (actor.animState * 3 + 1);
		} else {
			actor.animAction = (short) (actor.animState * 3 + actor.direction % 3 + actor.direction / 3);
		}
	}

	// slots 3..5 are only tried once the charge threshold is reached
	private void chooseSkill(int row, Entity actor) {
		short threshold = aiSkillTable[row][0];
		int chosen = 0;
		if (actor.charge >= threshold) {
			for (int slot = 3; slot < 6; slot++) {
				if (ImageLoader.random(100) < aiSkillTable[row][1 + slot * 4] && actor.hp > aiSkillTable[row][2 + slot * 4] && actor.mp >= aiSkillTable[row][3 + slot * 4]
						&& actor.slotConfig[slot][2] == 0) {
					applyAiEntry(aiSkillTable[row][4 + slot * 4], actor);
					chosen = 1;
					break;
				}
			}
		}
		for (int slot = 0; slot < 3; slot++) {
			if (ImageLoader.random(100) < aiSkillTable[row][1 + slot * 4] && actor.hp > aiSkillTable[row][2 + slot * 4] && actor.mp >= aiSkillTable[row][3 + slot * 4]
					&& actor.slotConfig[slot][2] == 0) {
				applyAiEntry(aiSkillTable[row][4 + slot * 4], actor);
				chosen = 1;
				break;
			}
		}
		if (chosen == 0) {
			// The row's last short is the fallback when no slot passes its roll, hp, mp and
			// skillSlots checks.
			applyAiEntry(aiSkillTable[row][aiSkillTable[row].length - 1], actor);
		}
	}

	private void chooseSpecialSkill(int row, Entity actor) {
		// With the 26-short row, (26 - 2) / 4 - 3 = 3 special slots, which are slots 3..5.
		int specialCount = (aiSkillTable[row].length - 2) / 4 - 3;
		short threshold = aiSkillTable[row][0];
		// Below the charge threshold nothing is applied and the previous action stays.
		if (actor.charge < threshold) {
			return;
		}
		for (int slot = 3; slot < 3 + specialCount; slot++) {
			if (ImageLoader.random(100) < aiSkillTable[row][1 + slot * 4] && actor.hp > aiSkillTable[row][2 + slot * 4] && actor.mp >= aiSkillTable[row][3 + slot * 4]
					&& actor.slotConfig[slot][2] == 0) {
				applyAiEntry(aiSkillTable[row][4 + slot * 4], actor);
				break;
			}
		}
	}

	public boolean checkQuest(int questId) {
		// A negative id checks every active quest outside a conversation and stops at the first
		// one completed.
		if (questId < 0) {
			for (int n = 0; n < activeMissions.size(); n++) {
				if (checkQuestConditions(((Integer) activeMissions.elementAt(n)).intValue(), false)) {
					units[playerIndex].setState(0, true);
					return true;
				}
			}
			return false;
		}
		return checkQuestConditions(questId, true);
	}

	private boolean checkQuestConditions(int questId, boolean talking) {
		int met = 0;
		for (int n = 0; n < missions[questId].triggers.length; n++) {
			switch (missions[questId].triggers[n][0]) {
				case 0:
					// Talk conditions only count during a conversation with that NPC on the given
					// map.
					if (!talking || missions[questId].triggers[n][1] != currentMission || battle == null || missions[questId].triggers[n][2] != battle.typeId) {
						break;
					}
					met++;
					break;
				case 1:
					if (this.activeSlot >= 0) {
						met++;
					}
					break;
				case 2:
					if (checkStatCondition(missions[questId].triggers[n][1], missions[questId].triggers[n][2], missions[questId].triggers[n][3], missions[questId].triggers[n][4])) {
						met++;
					}
					break;
				case 3:
					if (hasItems(missions[questId].triggers[n][1], missions[questId].triggers[n][2])) {
						met++;
					}
					break;
				default:
					break;
			}
		}
		// A quest with no conditions completes at once, since 0 >= 0.
		if (met >= missions[questId].triggers.length) {
			activeGroup = (short) questId;
			setQuestStep((byte) 0);
			updateScreen(currentState, false, (byte) 1, false);
			return true;
		}
		if (talking && units[playerIndex].hintLevel >= 1 && battle != null) {
			startEvent(animators[battle.typeId].targetX(), animators[battle.typeId].targetY());
		}
		// A failed check drops the handed-over item so it is not counted again.
		if (this.activeSlot >= 0) {
			this.activeSlot = -1;
		}
		return false;
	}

	// who: 0 = hero, otherwise an NPC on the map
	private boolean checkStatCondition(int who, int id, int stat, int value) {
		Entity actor = null;
		if (who == 0) {
			actor = units[id];
		} else {
			for (int n = 0; n < entities.length; n++) {
				// There is no break, so with several matching NPCs the last one is checked.
				if (entities[n] != null && entities[n].typeId == id) {
					actor = entities[n];
				}
			}
		}
		if (actor == null) {
			return false;
		}
		switch (stat) {
			case 0:
				return actor.level >= value;
			case 1:
				return actor.attack >= value;
			case 2:
				return actor.defense >= value;
			case 3:
				return actor.agility >= value;
			case 4:
				return actor.luck >= value;
			case 5:
				// Gold is the shared Unit.gold whichever actor was selected. Stat 6 is an upper
				// bound on hp; the others are lower bounds.
				return Unit.gold >= value;
			case 6:
				return actor.hp <= value;
			default:
				return false;
		}
	}

	private boolean hasItems(int itemId, int amount) {
		// An empty inventory fails even for an amount of 0. Counts are summed across every stack
		// of the item.
		if (bagItems.size() != 0) {
			int total = 0;
			inventoryEnum = bagItems.elements();
			while (inventoryEnum.hasMoreElements()) {
				currentItem = (Item) inventoryEnum.nextElement();
				if (itemId == currentItem.id) {
					total += currentItem.count;
				}
			}
			// currentItem is shared static state and is cleared so no stale item remains.
			currentItem = null;
			if (total >= amount) {
				return true;
			}
		}
		return false;
	}

	private void setQuestStep(byte pendingAction) {
		this.pendingAction = pendingAction;
	}

	public void advanceQuest(int questId) {
		// Steps run 0, then 1 (chosen reward) or 2, then 3, then 4, which resets the step to -1.
		switch (pendingAction) {
			case 0:
				startEvent(missions[questId].nextId, missions[questId].nextType);
				if (missions[questId].rewardMode != 1) {
					setQuestStep((byte) 2);
					break;
				}
				setQuestStep((byte) 1);
				if (currentState == 1) {
					drawX = 0;
					categoryIndex = 0;
					layoutGrid(156, 126, 156, 42);
					allocateTables(missions[activeGroup].rewards.length);
					for (int n = 0; n < missions[activeGroup].rewards.length; n++) {
						short reward = missions[activeGroup].rewards[n][0];
						if (reward >= 0 && reward != activeGroup) {
							setPathDataAt(imageTable[13][reward], 144, 32, n);
						} else {
							// Non-item rewards use sprite set 20. The quest's own id maps to 0 and
							// a negative id r to |r| - 1, so -2 maps to 1.
							setPathDataAt(imageTable[20][reward == activeGroup ? 0 : Math.abs(reward) - 1], 144, 32, n);
						}
					}
					updateScreen(currentState, true, (byte) 46, true);
				}
				break;
			case 1:
			case 2:
				rewardsRejected = distributeRewards(questId);
				setQuestStep((byte) 3);
				break;
			case 3:
				if (missions[questId].rewards.length > 0) {
					// Uses rewardIndex as distributeRewards left it, so only the last reward
					// handed out gets its effect here.
					startEvent(missions[questId].rewards[rewardIndex][1], (byte) missions[questId].rewards[rewardIndex][2]);
					rewardIndex = 0;
				}
				setQuestStep((byte) 4);
				break;
			case 4:
				finishQuest(questId);
				rewardsRejected = false;
				activeGroup = -1;
				pendingAction = -1;
				if (dead) {
					updateScreen(currentState, true, (byte) 6, false);
					break;
				}
				updateScreen(currentState, true, (byte) 0, false);
				break;
			default:
				break;
		}
	}

	// rewardMode: 0 = all, 1 = chosen one, 2 = every one whose condition holds, 3 = last one whose condition holds
	private boolean distributeRewards(int questId) {
		boolean rejected = false;
		switch (missions[questId].rewardMode) {
			case 0:
				for (int n = 0; n < missions[questId].rewards.length; n++) {
					rewardIndex = (byte) n;
					if (tryActivate(questId, missions[questId].rewards[n][0])) {
						rejected = true;
					}
				}
				break;
			case 1:
				rewardIndex = (byte) categoryIndex;
				if (tryActivate(questId, missions[questId].rewards[categoryIndex][0])) {
					rejected = true;
				}
				categoryIndex = 0;
				break;
			case 2:
				// rewardConditions and rewards are indexed in parallel. Type 0 counts items; any
				// other type is a stat check.
				for (int n = 0; n < missions[questId].rewardConditions.length; n++) {
					switch (missions[questId].rewardConditions[n][0]) {
						case 0:
							if (hasItems(missions[questId].rewardConditions[n][1], missions[questId].rewardConditions[n][2])) {
								rewardIndex = (byte) n;
								if (tryActivate(questId, missions[questId].rewards[n][0])) {
									rejected = true;
								}
							}
							break;
						default:
							if (checkStatCondition(missions[questId].rewardConditions[n][1], missions[questId].rewardConditions[n][2], missions[questId].rewardConditions[n][3], missions[questId].rewardConditions[n][4])) {
								rewardIndex = (byte) n;
								if (tryActivate(questId, missions[questId].rewards[n][0])) {
									rejected = true;
								}
							}
							break;
					}
				}
				break;
			case 3:
				// Scanning backwards and returning at the first met condition hands out only the
				// highest-indexed one.
				for (int n = missions[questId].rewardConditions.length - 1; n >= 0; n--) {
					boolean conditionMet;
					switch (missions[questId].rewardConditions[n][0]) {
						case 0:
							conditionMet = hasItems(missions[questId].rewardConditions[n][1], missions[questId].rewardConditions[n][2]);
							if (conditionMet) {
								rewardIndex = (byte) n;
								if (tryActivate(questId, missions[questId].rewards[n][0])) {
									rejected = true;
								}
							}
							break;
						default:
							conditionMet = checkStatCondition(missions[questId].rewardConditions[n][1], missions[questId].rewardConditions[n][2], missions[questId].rewardConditions[n][3],
									missions[questId].rewardConditions[n][4]);
							if (conditionMet) {
								rewardIndex = (byte) n;
								if (tryActivate(questId, missions[questId].rewards[n][0])) {
									rejected = true;
								}
							}
							break;
					}
					if (conditionMet) {
						return rejected;
					}
				}
				return rejected;
			default:
				break;
		}
		return rejected;
	}

	private void finishQuest(int questId) {
		// A rejected reward leaves the quest active and its marker in place; only the pending item
		// is dropped.
		if (!rewardsRejected) {
			missions[questId].status = 0;
			if (missions[questId].animatorIndex >= 0) {
				animators[missions[questId].animatorIndex].setMarker(missions[questId].animatorIndex, missions[questId].mapId, (short) -1, (byte) -1);
				if (currentMission == missions[questId].mapId) {
					for (int n = 0; n < entities.length; n++) {
						if (entities[n].typeId == missions[questId].animatorIndex) {
							entities[n].animation = -1;
							entities[n].frame = 0;
							break;
						}
					}
				}
			}
			int pos = 0;
			while (pos < activeMissions.size()) {
				if (((Integer) activeMissions.elementAt(pos)).intValue() != questId) {
					pos++;
					continue;
				}
				// The handed-over quest item is removed together with the finished quest.
				if (activeSlot >= 0) {
					activeIndexes.removeElementAt(activeSlot);
					activeSlot = -1;
				}
				activeMissions.removeElementAt(pos);
				break;
			}
			// show the marker of the latest other quest given by the same NPC
			int last = activeMissions.size() - 1;
			while (last >= 0) {
				int otherId = (Integer) activeMissions.elementAt(last);
				if (missions[otherId].animatorIndex < 0 || missions[otherId].mapId != missions[questId].mapId || missions[otherId].animatorIndex != missions[questId].animatorIndex) {
					last--;
					continue;
				}
				// The stored marker is markerType - 1, and the search stops at the first match
				// from the end.
				animators[missions[otherId].animatorIndex]
						.setMarker(missions[otherId].animatorIndex, missions[otherId].mapId, (short) otherId, (byte) (missions[otherId].animatorState - 1));
				if (currentMission == missions[otherId].mapId) {
					for (int n = 0; n < entities.length; n++) {
						if (entities[n].typeId == missions[otherId].animatorIndex) {
							entities[n].animation = (byte) (missions[otherId].animatorState - 1);
							entities[n].frame = 0;
							break;
						}
					}
				}
				break;
			}
			for (int n = 0; n < missions[questId].npcUpdates.length; n++) {
				// Column 1 is the NPC id, and -1 skips the row.
				if (missions[questId].npcUpdates[n][1] != -1) {
					animators[missions[questId].npcUpdates[n][1]]
							.update(missions[questId].npcUpdates[n][1], missions[questId].npcUpdates[n][0], missions[questId].npcUpdates[n][2],
							(byte) missions[questId].npcUpdates[n][3]);
				}
			}
			return;
		}
		if (activeSlot >= 0) {
			activeSlot = -1;
		}
	}
}
