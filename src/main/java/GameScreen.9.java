import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	Graphics graphics;
    private Unit[] units;
    public byte playerIndex;

	public static int activeSprites, counter, focusY;

	public byte hoverIndex = -1;

	public byte currentState = -1;
    private Vector pendingItems = new Vector();

    private Vector bagItems2 = new Vector();

    public Image[] icons;
    private int countState;
    private int pageIndex;

    /**
     * One bit per entry, packed 31 to an int and rounded up: 62 entries need 2 ints, 63 need 3.
     * resetProgress must size it the same way.
     */
    public static int[] bitmask = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
    static long frameSeed;
    private byte animFrame2;
    private int[] randomOrder;

    public int mapWidth, mapHeight;
    public byte mapRows;
    public boolean[][] cellFlags;

	private Entity[] entities;
    int tick;
	public static ItemDef[] itemDefs;
	public static EffectDef[] animationFrames;
	
	private static Entity[] unitGrid;

	public Image backgroundImage;
	private Vector[] cellListsC;
	public static int cameraX;
	public static int cameraY;
	public int line;

	private boolean anyHit;
	public boolean busy;
	static int[][] drawGrid;

    static int[][][] imageTable;
	static int activeScreen;
	public int actionCount;
	public int actionDelay;
	int bagCapacity;
	private Vector floatingTexts;
	public static Item selectedItem, draggedItem;
	public static Vector bagItems = new Vector();
	public static Vector armorItems = new Vector();

	public static Enumeration inventoryEnum;
	public static Item currentItem;
	public static int levelCount = 21;

    static int centerX = (MainCanvas.screenWidth - 176) / 2;
	private int mapOffsetX;
	private int mapOffsetY;
	private int markerX;
	private int markerY;
	private int scrollX;
	private int scrollY;
	
	private int scrollMinX;
	private int scrollMaxX;
	private int scrollMinY;
	private int scrollMaxY;
    public static Image logoImage;

    private Vector deferredActions;
    private byte[] aiHeader;
    private short[] aiTransitions;
    public int flags;
    private int aiActionType;
    private int aiActionArg;
    private int aiActionExtra;
    private Vector effectList;
    public Vector activeMissions;
	public static Animator[] animators = new Animator[GameData.animatorCount];
	int[] selectedRows;
	public MapScreen menu;
    int cursorCol;
    int cursorRow;
    int savedCol;
    int savedRow;

	/**
	 * Each slot row is {effect id, remaining duration, timer}, and id -1 marks a free slot.
	 * Re-applying an effect that is already present only restarts its duration and timer.
	 * addEffect is not called again, so its power does not stack.
	 */
	public void placeItem(int[][] slots, EffectDef def, Entity entity) {
		boolean isPlaced;
		int[] indexes; 
		int power;
		isPlaced = false;
		power = 0;
		switch (def.type)
		{
		case 1:
			power = Combat.effectPower(entity, def.strength);
			break;
		default:
			break;
		}
		for(int i = 0; i < slots.length; ++i)
		{
			if(slots[i][0] == def.id)
			{
				slots[i][1] = def.duration;
				slots[i][2] = 0;
				isPlaced = true;
				break;
			}
		}

		if(!isPlaced)
		{
			if(def.type == 7)
			{
				// only replaces an existing effect of group 1, never fills a free slot
				indexes = ImageLoader.permutation(3);
				for(int i = 0; i < indexes.length; ++i)
				{
					// The displaced effect is removed before its slot is reused, so the entity's
					// applied effects stay in step with the slot table.
					if(slots[indexes[i] - 1][0] != -1 && animationFrames[slots[indexes[i] - 1][0]].group == 1)
					{
						entity.removeEffect(animationFrames[slots[indexes[i] - 1][0]], false);
						slots[indexes[i] - 1][0] = def.id;
						slots[indexes[i] - 1][1] = def.duration;
						slots[indexes[i] - 1][2] = 0;
						return;
					}
				}
				return;
			}

			for(int i = 0; i < slots.length; ++i)
			{
				if(slots[i][0] == -1)
				{
					slots[i][0] = def.id;
					slots[i][1] = def.duration;
					slots[i][2] = 0;
					entity.addEffect(def, power);
					return;
				}
			}

			// no free slot: overwrite a random one
			int randomSlot = ImageLoader.random(3);
			entity.removeEffect(animationFrames[slots[randomSlot][0]], false);
			slots[randomSlot][0] = def.id;
			slots[randomSlot][1] = def.duration;
			slots[randomSlot][2] = 0;
			entity.addEffect(def, power);
		}
	}

	private void performAttack(Entity attacker, Entity target, int itemIndex, int power) {
		ItemDef item = itemDefs[itemIndex];
		if (item.kind != 1)
			return;

		// A roll above hitChance is a miss, shown as a marker with value -1.
		int hitChance = Combat.hitChance(target);
		if (ImageLoader.random(100) > hitChance) {
			addMarker(attacker.x - cameraX, attacker.y - cameraY, item.attackType == 12 ? 0 : 1, -1, false);
			return;
		}

		// anyHit stays true once any critical has landed; nothing here clears it.
		boolean critical = ImageLoader.random(100) <= Combat.criticalChance(target);
		anyHit = anyHit || critical;
		int damage = 0;

		switch (item.attackType) {
		case 12:
			damage = Combat.meleeDamage(target, attacker, item.power, item.bonus, critical);
			break;
		case 13:
			damage = Combat.rangedDamage(target, attacker, item.power, item.bonus, power, critical);
			break;
		case 14:
			damage = Combat.skillDamage(target, attacker, item.power, item.bonus, power, critical);
			break;
		case 15:
			damage = Combat.areaDamage(target, attacker, item.power, item.bonus, item.radius, power, critical);
			break;
		default:
			break;
		}

		addMarker(attacker.x - cameraX, attacker.y - cameraY, item.attackType == 12 ? 0 : 1, damage, critical);
		if (critical && item.attackType != 12) {
			// Value -2 is the extra critical marker shown at the target's position.
			addMarker(target.x - cameraX, target.y - cameraY, 0, -2, false);
		}

		attacker.addHp(-damage);
		// Only attack types other than 12 count toward actionCount and set actionDelay to 25.
		if (item.attackType != 12) {
			actionCount += 1;
			actionDelay = 25;
		}
	}

	public void addMarker(int x, int y, int kind, int value, boolean flag) {
		FloatingText marker = new FloatingText();
		marker.x = x;
		marker.y = y;
		marker.critical = flag;
		marker.kind = kind;
		marker.value = value;
		marker.age = 0;
		floatingTexts.addElement(marker);
	}

	private void pickRandomFrame(Actor actor) {
		// A fresh shuffled order is drawn at the start and again after the last frame index. In
		// between, frames follow that order. Permutation values are treated as 1-based.
		if (animFrame2 == Config.loader.frames[299].length - 1) {
			animFrame2 = 0;
			randomOrder = new int[Config.loader.frames[299].length];
			System.arraycopy(ImageLoader.permutation(randomOrder.length), 0, randomOrder, 0, randomOrder.length);
			actor.frame = (byte)(randomOrder[ImageLoader.random(randomOrder.length)] - 1);
		} else if (animFrame2 == 0) {
			randomOrder = new int[Config.loader.frames[299].length];
			System.arraycopy(ImageLoader.permutation(randomOrder.length), 0, randomOrder, 0, randomOrder.length);
			actor.frame = (byte)(randomOrder[ImageLoader.random(randomOrder.length)] - 1);
		} else {
			actor.frame = (byte)(randomOrder[++actor.frame % randomOrder.length] - 1);
		}

		++animFrame2;
	}

	public void startMove(Entity entity, Entity target, int distance) {
		Actor actor = new Actor(entity.x, entity.y, 299, null);
		pickRandomFrame(actor);
		actor.animation = 0;
		cellListsC[entity.row].addElement(actor);
		int deltaX = entity.x - target.x;
		int deltaY = entity.y - target.y;
		int direction = -1;

		// The move follows the dominant axis, and a tie goes vertical. A positive deltaX (entity
		// right of target) gives direction 1, which moves the entity away from the target.
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			direction = deltaX <= 0 ? 3 : 1;
		} else {
			direction = deltaY <= 0 ? 0 : 2;
		}

		// This is the opposite direction, so the entity faces the target while it is pushed back.
		entity.setDirection((byte)((direction + 2) % 4));
		entity.setState(4, true);
		stepUnit(entity, direction, distance);
	}

	public void stepUnit(Entity entity, int direction, int distance) {
		int step = clampStep(distance, direction, entity);
		entity.x += step * GameData.dirX[direction];
		entity.y += step * GameData.dirY[direction];
		// Only y is clamped here. x stays in bounds because clampStep already limited the step
		// with distanceToEdge.
		entity.y = Math.max(0, Math.min(mapHeight - 1, entity.y));
		// Entities are bucketed in 16-pixel rows. On a row change the entity must leave the old
		// row list before joining the new one, or it would be found in both.
		if (entity.y / 16 != entity.lastRow) {
			removeEntity(entity, entity.lastRow);
			pushEntity(entity, entity.y / 16);
			entity.lastRow = entity.row = entity.y / 16;
		}
	}

	public int clampStep(int distance, int direction, Entity entity) {
		int maxStep = Math.min(distance, distanceToEdge(entity, direction));
		return checkCollisions(entity, clearPath(entity, direction, maxStep), direction);
	}

	/**
	 * The entity box reaches 8 pixels either side of x and 15 pixels above y, so these are the
	 * free pixels to each map edge. The result is never negative.
	 */
	public int distanceToEdge(Entity entity, int direction) {
		int dist = 0;
		switch (direction) {
		case 1:
			dist = mapWidth - 8 - entity.x;
			break;
		case 3:
			dist = entity.x - 8;
			break;
		case 2:
			dist = mapHeight - 1 - entity.y;
			break;
		case 0:
			dist = entity.y - 15;
			break;
		default:
			break;
		}

		return Math.max(dist, 0);
	}

	/**
	 * The box is x-7..x+7 by y-15..y-1, 15 pixels each way. It therefore spans at most two tiles
	 * per axis, and checking the two leading-edge corner tiles per step is enough.
	 */
	public int clearPath(Entity entity, int direction, int maxDist) {
		int left = entity.x - 7;
		int right = entity.x + 7;
		int top = entity.y - 15;
		int bottom = entity.y - 1;
		int tiles = 0;
		int firstRow = 0;
		int secondRow = 0;
		int firstCol = 0;
		int secondCol = 0;

		switch (direction) {
		case 0:
			tiles = top / 16 - (top + maxDist * GameData.dirY[direction]) / 16;
			firstRow = secondRow = top / 16;
			firstCol = left / 16;
			secondCol = right / 16;
			break;
		case 1:
			tiles = (right + maxDist * GameData.dirX[direction]) / 16 - right / 16;
			firstRow = top / 16;
			secondRow = bottom / 16;
			firstCol = secondCol = right / 16;
			break;
		case 2:
			tiles = (bottom + maxDist * GameData.dirY[direction]) / 16 - bottom / 16;
			firstRow = secondRow = bottom / 16;
			firstCol = left / 16;
			secondCol = right / 16;
			break;
		case 3:
			tiles = left / 16 - (left + maxDist * GameData.dirX[direction]) / 16;
			firstRow = top / 16;
			secondRow = bottom / 16;
			firstCol = secondCol = left / 16;
			break;
		default:
			break;
		}

		for (int k = 1; k <= tiles; ++k) {
			if (cellFlags[firstRow + GameData.dirY[direction] * k][firstCol + GameData.dirX[direction] * k]
					|| cellFlags[secondRow + GameData.dirY[direction] * k][secondCol + GameData.dirX[direction]
							* k]) {
				switch (direction) {
				case 0:
					return top - (firstRow + GameData.dirY[direction] * k + 1) * 16;
				case 1:
					// The move stops with the leading edge on the last free pixel. With the right
					// edge at 40 and column 3 blocked, 3*16 - 40 - 1 = 7, ending at pixel 47.
					return (firstCol + GameData.dirX[direction] * k) * 16 - right - 1;
				case 2:
					return (firstRow + GameData.dirY[direction] * k) * 16 - bottom - 1;
				case 3:
					return left - (firstCol + GameData.dirX[direction] * k + 1) * 16;
				default:
					break;
				}
			}
		}

		return maxDist;
	}

	public int checkCollisions(Entity entity, int distance, int direction) {
		int result = distance;
		// This is the number of whole rows a vertical move crosses; a horizontal move gives 0.
		int steps = Math.abs(distance * GameData.dirY[direction]) / 16;
		Entity unit = null;

		// The scan runs from one row above the entity through steps+2 rows, shifted up by steps
		// when moving up. This visits every row the swept box can touch.
		for (int row = 0; row <= steps + 2; ++row) {
			int gridRow = entity.row - 1 - (GameData.dirY[direction] == -1 ? steps : 0) + row;
			if (gridRow >= 0 && gridRow < mapRows) {
				unit = unitGrid[gridRow];

				// Each grid row is a linked list of entities chained through next.
				while (unit != null) {
					// Kind 3 entries never block movement. They are only collected, by the
					// player's kind-0 unit standing on them.
					if (unit.kind != 3) {
						if (unit == entity) {
							unit = unit.next;
							continue;
						}

						// The 18x18 box is stretched by the move distance and centred halfway
						// along it, so units anywhere along the path are caught.
						if (overlaps(entity.x + distance * GameData.dirX[direction] / 2, entity.y - 8
								+ distance * GameData.dirY[direction] / 2,
								18 + Math.abs(distance * GameData.dirX[direction]),
								18 + Math.abs(distance * GameData.dirY[direction]), unit.x,
								unit.y - 8, 18, 18)) {
							switch (direction) {
							case 1:
							case 3:
								// The step keeps a 16-pixel gap to the blocking unit, and the
								// smallest allowed step among all blockers wins.
								result =
										Math.min(Math.max(Math.abs(entity.x - unit.x) - 16, 0),
												result);
								break;
							case 0:
							case 2:
								result =
										Math.min(Math.max(Math.abs(entity.y - unit.y) - 16, 0),
												result);
								break;
							default:
								break;
							}
						}
					} else if (entity.kind == 0 && entity.typeId == playerIndex && unit.pickable
							&& overlaps(entity.x, entity.y - 8, 16, 16, unit.x, unit.y - 8, 16, 16)) {
						// the player's unit walks over a pickup
						Unit.gold += ((Pickup) unit).gold;
						effectList.addElement(Renderer.font.concat(imageTable[9][27],
								Renderer.font.number(((Pickup) unit).gold)));

						for (int k = 0; k < 3; ++k) {
							// A negative loot id marks an empty loot entry.
							if (((Pickup) unit).drops[k][1] >= 0) {
								if (acquireItem(((Pickup) unit).drops[k][1])) {
									effectList.addElement(Renderer.font.concat(imageTable[9][31],
											imageTable[5][((Pickup) unit).drops[k][1]]));
								} else {
									// This message is shown when acquireItem finds no room.
									effectList.addElement(imageTable[9][5]);
								}
							}
						}

						((Pickup) unit).collected = true;
					}

					unit = unit.next;
				}
			}
		}

		return result;
	}

	/**
	 * Stacks onto the first entry with the same id that still has room. Otherwise it opens a new
	 * entry only while the bag holds fewer than levelCount entries, and an empty bag always
	 * accepts. Returns whether the item was stored.
	 */
	public static boolean acquireItem(int itemId) {
		boolean found = false;
		new Item().load(itemId);
		boolean needsNewSlot = true;
		if (bagItems.size() != 0) {
			inventoryEnum = bagItems.elements();

			while (inventoryEnum.hasMoreElements()) {
				currentItem = (Item)inventoryEnum.nextElement();
				if (itemId == currentItem.id && currentItem.count < currentItem.maxCount) {
					needsNewSlot = false;
					currentItem.count = currentItem.count + 1;
					found = true;
					break;
				}
			}

			if (needsNewSlot && bagItems.size() < levelCount) {
				currentItem = new Item();
				currentItem.load(itemId);
				bagItems.addElement(currentItem);
				found = true;
			}
		} else {
			currentItem = new Item();
			currentItem.load(itemId);
			bagItems.addElement(currentItem);
			found = true;
		}

		// currentItem is shared static state, cleared so no stale reference is left behind.
		currentItem = null;
		return found;
	}

	/**
	 * Takes one from the first matching stack and drops the entry when it held the last one. The
	 * loop breaks right after removal, so the enumeration never advances over the changed Vector.
	 */
	public static void releaseItemById(short itemId) {
		inventoryEnum = bagItems.elements();

		while (inventoryEnum.hasMoreElements()) {
			currentItem = (Item)inventoryEnum.nextElement();
			if (itemId == currentItem.id) {
				if (currentItem.count > 1) {
					currentItem.count = currentItem.count - 1;
				} else {
					bagItems.removeElement(currentItem);
				}
				break;
			}
		}

		currentItem = null;
	}

	public static void releaseItemRef(Item item) {
		inventoryEnum = bagItems.elements();

		while (inventoryEnum.hasMoreElements()) {
			currentItem = (Item)inventoryEnum.nextElement();
			if (item == currentItem) {
				if (currentItem.count > 1) {
					currentItem.count = currentItem.count - 1;
				} else {
					bagItems.removeElement(currentItem);
				}
				break;
			}
		}

		currentItem = null;
	}

	/**
	 * This counts bag entries with the id, not the total count across stacks.
	 */
	public static int countItems(int itemId) {
		int count = 0;
		inventoryEnum = bagItems.elements();

		while (inventoryEnum.hasMoreElements()) {
			currentItem = (Item) inventoryEnum.nextElement();
			if (currentItem.id == itemId) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the id of the first item whose category equals key, or fallback when none does.
	 */
	public static int findItemValue(int key, int fallback) {
		inventoryEnum = bagItems.elements();

		while (inventoryEnum.hasMoreElements()) {
			currentItem = (Item) inventoryEnum.nextElement();
			if (currentItem.type == key) {
				fallback = currentItem.id;
				break;
			}
		}

		return fallback;
	}

	/**
	 * Runs the leave cleanup of leaveState, then the enter loading of enterState, and only then
	 * records enterState and applies its per-state setup. A state's leave branch releases what its
	 * enter branch loaded.
	 */
	public void updateScreen(byte leaveState, boolean runLeave, byte enterState, boolean runEnter) {
        int[] ids;
		this.busy = false;
		if(runLeave)
		{
			switch(leaveState)
			{
			case 4:
				menu.portrait = null;
				break;
			case 7:
				ids = new int[]{1};
				ImageLoader.unloadImages(Renderer.hudImages, ids);
				break;
			case 8:
				ids = new int[]{6, 7};
				ImageLoader.unloadImages(Renderer.images, ids);
				break;
			case 21:
			case 23:
			case 29:
			case 31:
			case 41:
				draggedItem = null;
				countState = 0;
				break;
			case 24:
				ids = new int[]{21, 22, 23};
				ImageLoader.unloadImages(Renderer.images, ids);
				break;
			case 28:
			case 30:
				cursorCol = savedCol;
				cursorRow = savedRow;
				break;
			case 32:
				drawGrid = null;
				break;
			case 34:
				drawGrid = null;
				break;
			case 45:
				logoImage = null;
				Config.loader.unloadSprite(304);
                ids = new int[]{35, 36};
				ImageLoader.unloadImages(Renderer.images, ids);
				deferredActions.removeAllElements();
				break;
			case 47:
				ids = new int[]{1};
				ImageLoader.unloadImages(Renderer.hudImages, ids);
				ids = new int[]{21, 22, 23};
				ImageLoader.unloadImages(Renderer.images, ids);
				break;
			case 48:
				ids = new int[]{21, 22, 23};
				ImageLoader.unloadImages(Renderer.images, ids);
				break;
			case 49:
				selectedRows = null;
				drawGrid = null;
				break;
			default:
				break;
			}
		}

		if(runEnter)
		{
			switch(enterState)
			{
			case 4:
				loadPortrait(menu.entries[menu.index][1]);
				setPathData(menu.textLines[menu.index][menu.lineIndex], MainCanvas.screenWidth - 14 - (menu.portrait != null ? menu.portrait.getWidth() : 6), 32);
				break;
			case 7:
				ids = new int[]{1};
                ImageLoader.loadImages(Renderer.hudImages, ids, "h");
                break;
			case 8:
				ids = new int[]{6, 7};
                ImageLoader.loadImages(Renderer.images, ids, "n");
                break;
			case 24:
				ids = new int[]{21, 22, 23};
				ImageLoader.loadImages(Renderer.images, ids, "n");
				break;
			case 32:
                ids = new int[]{0};
				drawGrid = new int[2][];
				drawGrid[0] = imageTable[9][41];
				drawGrid[1] = Renderer.font.concat(imageTable[9][3], ids);
				drawGrid[1] = Renderer.font.concat(drawGrid[1], Renderer.font.number(units[playerIndex].equipment[0].upgradeCost));
				drawGrid[1] = Renderer.font.concat(drawGrid[1], ids);
				drawGrid[1] = Renderer.font.concat(drawGrid[1], ids);
				drawGrid[1] = Renderer.font.concat(drawGrid[1], imageTable[9][42]);
				drawGrid[1] = Renderer.font.concat(drawGrid[1], ids);
				drawGrid[1] = Renderer.font.concat(drawGrid[1], Renderer.font.number(units[playerIndex].equipment[0].upgradeMaterials));
				break;
			case 45:
			{
                logoImage = Image.createImage(176, 170);
                graphics = logoImage.getGraphics();
                Config.loader.loadSprite("/s/304.sprite", 304);
                ids = new int[]{35, 36};
				ImageLoader.loadImages(Renderer.images, ids, "n");
                short[] sprite = Config.loader.frameRects(304, 0, 0);
                // These offsets centre frame rect activeSprites of sprite 304 on the origin.
                mapOffsetX = -(sprite[activeSprites * 4] + sprite[activeSprites * 4 + 2] / 2);
                mapOffsetY = -(sprite[activeSprites * 4 + 1] + sprite[activeSprites * 4 + 3] / 2);
				// The player position is scaled to the rect and taken relative to its centre. With
				// width 100 and x 320 on a 640-wide map, this gives 50 - 50 = 0.
				markerX = sprite[activeSprites * 4 + 2] * units[playerIndex].x / mapWidth - sprite[activeSprites * 4 + 2] / 2;
                markerY = sprite[activeSprites * 4 + 3] * units[playerIndex].y / mapHeight - sprite[activeSprites * 4 + 3] / 2;
				scrollY = 0;
				scrollX = 0;
                short[] bounds = Config.loader.bounds(304, 0, 0);
                scrollMinX = bounds[0] - mapOffsetX;
                scrollMaxX = bounds[0] + bounds[2] - mapOffsetX;
                scrollMinY = bounds[1] - mapOffsetY;
                scrollMaxY = bounds[1] + bounds[3] - mapOffsetY;

				DataInputStream stream = new DataInputStream(("").getClass().getResourceAsStream("/bin/missionmap.bin"));
                try {
					// The file holds a count, one ignored short, then count shorts mapping mission
					// ids to rect indexes. A negative index means no marker.
					short count = stream.readShort();
                    stream.readShort();
                    short[] mapIndex = new short[count];

					for(int i = 0; i < count; ++i)
                        mapIndex[i] = stream.readShort();

					stream.close();

					// map marker positions of the active missions
					for(int i = 0; i < activeMissions.size(); ++i)
					{
						short index = mapIndex[((Integer)activeMissions.elementAt(i)).intValue()];
						if(index >= 0)
						{
                            // Markers are pushed as x, y pairs of the rect centre, and leaving
                            // state 45 clears the list.
                            deferredActions.addElement(new Integer(sprite[index * 4] + sprite[index * 4 + 2] / 2));
                            deferredActions.addElement(new Integer(sprite[index * 4 + 1] + sprite[index * 4 + 3] / 2));
						}
					}
				} catch (IOException ex) {
                    // On a read error the markers added so far remain.
                    ex.printStackTrace();
                }

                break;
            }
			case 47:
				ids = new int[]{1};
				ImageLoader.loadImages(Renderer.hudImages, ids, "h");
				ids = new int[]{21, 22, 23};
				ImageLoader.loadImages(Renderer.images, ids, "n");
				break;
			case 48:
				ids = new int[]{21, 22, 23};
				ImageLoader.loadImages(Renderer.images, ids, "n");
				break;
			case 49:
				selectedRows = collectDeployableIds();
				if(selectedRows.length != 0)
				{
					drawGrid = Renderer.font.wrapText(imageTable[14][selectedRows[0]], 156);
				}
				break;
			default:
				break;
			}
		}

		this.currentState = enterState;
		switch (enterState)
		{
		case 0:
			units[playerIndex].setState(0, true);
			break;
		case 15:
			moveCursor(0, GameData.inventoryGrid, true);
			break;
		case 21:
		case 23:
			countState = 1;
			break;
		case 28:
			cursorRow = 0;
			cursorCol = 0;
			// This indexes armorItems with 19 per page. Row 0 counts from 0, and later rows are
			// shifted down by one.
			if(armorItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19 + (cursorRow == 0 ? 0 : -1)) < armorItems.size())
			{
				draggedItem = (Item)armorItems.elementAt(cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19 + (cursorRow == 0 ? 0 : -1));
			}
			else
			{
				draggedItem = null;
			}
			break;
		case 29:
		case 31:
		case 41:
			if(draggedItem != null)
			{
				// The amount to move is the room left in the dragged stack, or the whole selected
				// stack without one. It is never more than the selected count, and selectedItem
				// must be set.
				countState = draggedItem.maxCount - draggedItem.count;
			}
			else
			{
				countState = selectedItem.count;
			}
			countState = Math.min(countState, selectedItem.count);
			break;
		case 30:
			cursorCol = 0;
			cursorRow = 3;
			if(bagItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol) < bagItems.size())
			{
				draggedItem = (Item)bagItems.elementAt(cursorRow * GameData.storageLayout[cursorRow].length + cursorCol);
			}
			else
			{
				draggedItem = null;
			}
			break;
		case 42:
		case 43:
			moveCursor(0, GameData.storageLayout, false);
			break;
		case 51:
			ImageLoader.playTrack(6, -1);
			break;
		default:
			break;
		}
	}

	public static void placeEntity(Entity entity, int x, int y) {
		entity.x = x;
		entity.y = y;
		entity.row = entity.y / 16;
		if (entity.row != entity.lastRow) {
			removeEntity(entity, entity.lastRow);
			pushEntity(entity, entity.row);
			entity.lastRow = entity.row;
		}
	}

	public void resetProgress() {
		activeMissions.removeAllElements();
		animators = new Animator[GameData.animatorCount];
		bitmask = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
		// The current state's leave cleanup runs before entering state 51.
		updateScreen(currentState, true, (byte) 51, true);
	}

	/**
	 * aiActionArg -1 means no reaction matched. Any match returns true even when apply is false, so
	 * callers can test without acting.
	 */
	public boolean react(Entity entity, int value, int kind, boolean apply) {
		aiActionArg = -1;
		if (kind == 13) {
			pickRandomTransition(value, entity);
		} else if (kind < 12) {
			reactToKind(value, kind, entity);
		} else if (kind == 12) {
			pickByThreshold(value, entity);
		} else if (kind == 19) {
			pickByMatch(value, entity);
		}
		if (aiActionArg != -1) {
			// Only the low byte of aiActionType is used as the action.
			aiActionType = (short) (aiActionType & 0xff);
			if (apply) {
				if (aiActionType != entity.state) {
					// Actions 7 and 2 hand over to the Creature and skip the rest, so the entity must
					// be an Creature for them.
					if (aiActionType == 7) {
						((Enemy) entity).speak(aiActionExtra & 0xff);
						entity.timer = 0;
						return true;
					}
					if (aiActionType == 2) {
						entity.timer = 0;
						((Enemy) entity).engage(aiActionExtra & 0xff);
						return true;
					}
					entity.setState(aiActionType, true);
				}
				if (aiActionArg >= 0) {
					// Bit 8 turns the entity by random(3)+1 quarter turns.
					if ((aiActionExtra & 8) != 0) {
						entity.setDirection((byte) ((entity.direction + ImageLoader.random(3) + 1) % 4));
					}
					entity.setAnimation(aiActionArg);
					// Unless flag 0x80 is set, a unit at zero or fewer hit points switches to
					// action 9 after the reaction.
					if (entity.hp <= 0 && (flags & 0x80) == 0) {
						entity.setState(9, false);
					}
				} else {
					// Negative values other than -1 end the reaction, and -4 is passed on as true.
					onPause(aiActionArg == -4);
				}
			}
			return true;
		}
		return false;
	}

	// aiHeader holds a (start, count) pair per kind; aiTransitions holds (value, reaction) pairs
	private void reactToKind(int value, int kind, Entity entity) {
		// For kind 2, start comes from aiHeader[4] and count from [5]. A start of 10 with a
		// count of 3 scans aiTransitions entries 20 to 25. start is a signed byte, so only
		// values 0 to 127 index forward.
		int startIndex = kind * 2;
		int countIndex = startIndex + 1;
		byte start = aiHeader[startIndex];
		int end = aiHeader[countIndex] + start;
		int from = start * 2;
		int to = end * 2;
		for (int i = from; i < to; i += 2) {
			if (value == aiTransitions[i]) {
				applyAiEntry(aiTransitions[i + 1], entity);
				break;
			}
		}
	}
}
