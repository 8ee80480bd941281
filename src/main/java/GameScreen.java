import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen 
{	
	Graphics graphics;
	private Unit[]			units;
	public static int[]                    actorSlots;
	public byte playerIndex;
	public static int activeSprites;
	public static int currentMission;
	public static int counter;
	public static int focusX;
	public static int focusY;
	public boolean dirty;
	public boolean dead;
	public byte hoverIndex = -1;
	public byte cancelAction = -1;
	public byte currentState = -1;

		private Vector pendingItems = new Vector();
		private byte pageIndex2;
		private Vector bagItems2 = new Vector();
		   
		public Image[] icons;
		       
		private int lineOffset;               
		private int drawX;
		private int categoryIndex;
		private int cursor;
		private int confirmState;
		private int countState;
		private int totalPrice;
		private int pageIndex;                
		// one flag bit per object, 31 bits per int
		public static int[] bitmask = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
		static long frameSeed;
		private byte animFrame2;           
		private int[] randomOrder;
		public int mapWidth;
		public int mapHeight;
		public byte mapCols;
		public byte mapRows;
		public Image[] images;
		private short[][] tileMap;
		public boolean[][] cellFlags;
		private Entity[] entities;
		private Effect[][] items;
		private byte bgTileSetId;
		byte[] rawData = null;
		byte[] cache = null;
		byte[] levelBytes = null;
		byte[] itemDefData;
		byte[] rawData2;
		int tick;
		int objectRecordSize;
		int recordSize;
		public static ItemDef[] itemDefs;
		public static EffectDef[] animationFrames;
		private int[] spriteIds;
		private int activeCount;
		private int bagCount;
		private int[] activeIndices;
		private int[] directionIndices;
		private static Entity[] unitGrid;
		private boolean needsRedraw;
		public Image backgroundImage;
		private Graphics backGraphics;
		/**
		 * Screen width rounded down to whole 16-pixel tiles plus two tiles, e.g. 176 gives (11 +
		 * 2) * 16 = 208.
		 */
		private int bufferWidth = (MainCanvas.screenWidth / 16 + 2) * 16; 
		private int bufferHeight = (MainCanvas.screenHeight / 16 + 2) * 16; 
		private int t_MinX;
		private int t_MinY;
		private int t_MaxX;
		private int t_MaxY;
		private Vector[] cellListsA;
		private Vector[] cellListsB;
		private Vector[] cellListsC;
		private Vector[] backLayers;
		private Vector[] cellListsE;
		public static int cameraX;
		public static int cameraY;
		private int minCameraX;
		private int maxCameraX;
		private int minCameraY;
		public int maxCameraY;
		public int verticalShift;
		private boolean anyHit;
		private int dragStartY;
		public boolean busy;
		static int[][] drawGrid;
		public int[][] cloudPositions;
		public int[][] heatMap;
		public int softKeyOffset = 60;
		/**
		 * x step for direction indexes 0 to 3.
		 */
		private byte[] bobOffsets = {-1, 0, 1, 0};
		static int[][][] imageTable;
		static int[][] cornerTable;
		static int[][][] animFrames;
		static int highestLevel;
		static int[] animSpeed;
		static int activeScreen;
		static int[] animPos;
	
	public Vector actions = new Vector();
	public Vector effects = new Vector();
	public Vector actors = new Vector();
	public Vector attackQueue = new Vector();
	public Vector actorsAlt = new Vector();
	public int panelX;
	private int comboCount;
	private int comboTimer;
	private final byte idleState;
	private final byte activeState;
	public Vector labels;
	public int actionCount;
	public int actionDelay;
	int bagCapacity;
	private Vector floatingTexts;
	public static Item selectedItem;
	public static Item draggedItem;
	public static Vector bagItems = new Vector();
	public static Vector shopItems = new Vector();
	public static Vector armorItems = new Vector();
	public static Enumeration inventoryEnum;
	public static Item currentItem;
	public static int levelCount = 21;
	/**
	 * Centers a 176 by 204 area, e.g. a 240-pixel-wide screen gives 32. It goes negative on
	 * smaller screens.
	 */
	static int centerX = (MainCanvas.screenWidth - 176) / 2;
	static int dialogCenterY = (MainCanvas.screenHeight - 204) / 2;
	private int availableCount;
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
	private short[] aiActions;
	private short[][] aiSkillTable;
	public int flags;
	private int aiActionType;
	private int aiActionArg;
	private int aiActionExtra;

	public final static byte[] AI_HEADER = {0x00, 0x00, 0x00, 0x00, 0x0E, 0x04, 0x00, 0x00, 0x12, 0x01, 0x00, 0x00, 0x00, 0x05, 0x09, 0x05,
	0x00, 0x00, 0x00, 0x00, 0x05, 0x04, 0x13, 0x01, 0x00, 0x00, 0x14, 0x02, 0x00, 0x00 };
	public final static short[] AI_TRANSITIONS = {0x0000, 0x0000, 0x0001, 0x1000, -0x0002, 0x0002, -0x0003, 0x4000, -0x0004, 0x5000, -0x0003,
	0x4000, -0x0004, 0x5000, -0x0005, 0x0000, -0x0002, 0x0002, -0x0005, 0x0000, -0x0006, 0x0002, 0x0002, 0x0002, 0x0003, 0x0002, 0x0004, 0x0002,
	0x0005, 0x0000, 0x0002, 0x0000, 0x0003, 0x0000, 0x0004, 0x0000, 0x0006, 0x0001, 0x0000, 0x0001, 0x0014, 0x0000, 0x0050, 0x0001};
	public final static short[][] AI_SKILL_TABLE = 
	{
		{
			0x0096, 0x0064, 0x0005, 0x000A, 0x0006, 0x0028, 0x0000, 0x000C, 0x0007, 0x0050, 0x0000, 0x0014, 0x0008, 0x0028, 0x0000, 0x000E, 
			0x0003, -0x0001, -0x0001, -0x0001, 0x0004, -0x0001, -0x0001, -0x0001, 0x0005, 0x0009
		}
	};
	public final static short[] AI_ACTIONS =
	{
		0x0006, 0x0001, 0x0008, 0x0006, 0x0000, 0x0000, 0x000A, 0x0001, 0x0000, 0x0002, 0x0005, 0x0003,
		0x0002, 0x0005, 0x0004, 0x0002, 0x0005, 0x0005, 0x0007, 0x0002, 0x0000, 0x0007, 0x0003, 0x0001,
		0x0007, 0x0004, 0x0002, 0x000B, 0x0000, 0x0000
	};

	private Vector activeNodes;
	private Vector effectList;

	private int hintIndex;

	public static Mission[] missions;
	public Vector activeMissions;
	public static Creature battle;
	public int activeSlot;
	public static short activeGroup = -1;
	public static Animator[] animators = new Animator[GameData.animatorCount];
	boolean rewardsRejected;
	public byte rewardIndex;
	public Vector activeIndexes;
	int[] selectedRows;
	int anchor;
	public byte pendingAction;
	public ActionStep[] actionSteps;
	public byte[] eventBytes;
	public static short frameBase;
	public static boolean finished;
	public static byte musicTrack;
	public static boolean dirty2;
	int listOffsetX;
	int listOffsetY;
	static int actionCode;
	public MapScreen menu;
	int cursorCol;
	int cursorRow;
	int savedCol;
	int savedRow;
	private int rowOffset;
	public static byte[] buttonStates = new byte[2];
	public static long[] timeLeft = new long[2];
	public static short[] channelVolumes = new short[2];
	public static short[] channelPitches = new short[2];
	public static byte menuState;
	public int[][] gridMap;
	public boolean[] flagged;
	static int pageCount;
	int clipLeft;
	int clipTop;

	public GameScreen()
	{
		idleState = 0;activeState = 1;
		labels = new Vector();
		
		bagCapacity = 0;
		floatingTexts = new Vector();
		deferredActions = new Vector();
		activeNodes = new Vector();
		effectList = new Vector();
		activeMissions = new Vector();
		activeSlot = -1;
		activeIndexes = new Vector();
		pendingAction = -1;

		menu = new MapScreen();

		clipLeft = -7; clipTop  = -6;
	}

	public void resetAllActors()
	{
		int i;
		// Requires loadGeneralBin to have filled units.
		for(i=0; i<units.length; i++)
		{
			units[i].statusLevel = 0;
			units[i].debuffs = Combat.createState(1);
			units[i].statusDamage = 0;
			units[i].visible = true;
		}
		// Sets both actorSlots[0] and playerIndex. loadGeneralBin gives unit 0 startIndex 0, and
		// the byte cast needs startIndex below 128.
		actorSlots[0] = playerIndex = (byte) units[0].typeId;
		
		units[playerIndex].active = true;
		units[playerIndex].visible = true;
		units[playerIndex].hittable = true;
	}
	
	
	public void markAllUnlocked()
	{
		int i;
		
		for (i=0; i<Creature.spawned.length; i++)
		{
			Creature.spawned[i] = true;
		}
		for (i=0; i<Creature.enabledFlags.length; i++)
		{
			Creature.enabledFlags[i] = true;
		}
	}
	
		   
	public void createBackBuffer()
	{
		needsRedraw = true;
		
		// Dropping the old image first lets it be reclaimed before the new one is allocated.
		backgroundImage = null;
		
		backgroundImage = Image.createImage(bufferWidth, bufferHeight);
	
		backGraphics = backgroundImage.getGraphics();

		// default spawn point when none was set
		if (focusX == 0 && focusY == 0)
		{
			// 0,0 doubles as the unset marker, so a focus of exactly 0,0 is replaced by this point
			// too.
			focusX = 264;
			focusY = 543;
			counter = 0;
		}
		initLevelView();
	}
	
	public void initLevelView()
	{
		// Unlink from the bucket of the old gridCol before placeEntity overwrites it. Otherwise
		// the entity stays chained in the old list.
		removeEntity(units[playerIndex], units[playerIndex].lastRow);
		placeEntity(units[playerIndex], focusX, focusY, (byte) counter, (byte) 0);
		centerCamera(units[playerIndex].x, units[playerIndex].y);
		units[playerIndex].setState(0, true);
		// Only a moving player is put back into unitGrid; otherwise it stays out of every bucket.
		if (!units[playerIndex].active)
		{
			return;
		}
		pushEntity(units[playerIndex], units[playerIndex].lastRow);
	}
	
	
	
	public void loadLevelFile(String path)
	{
		
		try
		{
			DataInputStream b = new DataInputStream(this.getClass().getResourceAsStream(path));
			{
				// Two header bytes are skipped.
				b.readByte();
				b.readByte();
				
				// Read as a short, but kept only as a byte.
				bgTileSetId = (byte) b.readShort();
				
				int tilesCount = b.readShort();
	
				Effect.images = new Image[tilesCount];
				for(int w = 0 ; w < Effect.images.length ; w++)
				{
					short imgId = b.readShort();
					Effect.images[w] = ImageLoader.loadImage("/mg/" + imgId + ".png");
				}
				
				short bitmaskCount = b.readShort();
				
				Effect.data = new short[bitmaskCount][];
				images = new Image[bitmaskCount];
				for(int i = 0 ; i < Effect.data.length ; i++)
				{
					// Per-region value count, signed. The check below reads element 0, so every
					// record needs at least one value. Background records need five: image, source
					// x, y, width, height.
					byte r = b.readByte();
	
					Effect.data[i] = new short[r];
					for(int j = 0 ; j < Effect.data[i].length ; j++)
					{
						Effect.data[i][j] = b.readShort();
					}
					
					// pre-render regions of the background tile set
					if(Effect.data[i][0] == bgTileSetId)
					{
						images[i] = Image.createImage(Effect.data[i][3], Effect.data[i][4]);
						Graphics g = images[i].getGraphics();
						// A sixth value, when present, is the drawRegion transform; shorter
						// records draw untransformed.
						int p = r < 6 ? 0 : Effect.data[i][5];
						
						g.drawRegion(Effect.images[Effect.data[i][0]] ,
								Effect.data[i][1], Effect.data[i][2], Effect.data[i][3], Effect.data[i][4], p, 0  ,0, 0);                    
					}               
				}
				
				// After pre-rendering, the background sheet is no longer held here, so background
				// regions must be drawn from images, not Effect.images.
				Effect.images[bgTileSetId] = null;
				
				//-----------------------   loading frame data
				
				short animationCount = b.readShort();
				// Each animation is a length-prefixed list of frames, and each frame is a
				// length-prefixed list of shorts.
				Effect.frames = new short[animationCount][][];
				for(int i = 0 ; i < Effect.frames.length ; i++)
				{
					short abc = b.readShort();
					
					Effect.frames[i] = new short[abc][];
					for(int j = 0 ; j < Effect.frames[i].length ; j++)
					{
						short abc2 = b.readShort();
						
						Effect.frames[i][j] = new short[abc2];
						
						for(int k = 0 ; k < Effect.frames[i][j].length ; k++)
						{
							Effect.frames[i][j][k] = b.readShort();
						}
					}
				}   
				//--------------------------- loading tile map
				mapRows = b.readByte();    
				mapCols = b.readByte();
				
				// mapRows and mapCols are tile counts, and each tile is 16 pixels, e.g. 40
				// columns give mapWidth 640.
				mapWidth = mapCols * 16;
				mapHeight = mapRows * 16;
				
				// Indexed [column][row]; the file stores the map column by column.
				tileMap = new short[mapRows][mapCols];
				
				for(int i = 0 ; i < mapRows ; i++)
				{
					for(int j = 0 ; j < mapCols ; j++)
					{
						// Tile ids are unsigned, 0 to 255.
						int s = b.readUnsignedByte();
						tileMap[i][j] = (short) s;    
					}
				}
				
			
				
				items = null;
				items = new Effect[b.readByte()][];
				for(int s = 0 ; s < items.length ; s++)
				{
					// One byte per group is skipped before its length.
					b.readByte();
					int size = b.readShort();// size
					items[s] = new Effect[size];
					for(int c = 0 ; c < items[s].length ; c++)
					{
						// Java evaluates arguments left to right, so the short and the two bytes
						// are taken in file order.
						items[s][c] = new Effect(    b.readShort(), b.readByte(), b.readByte()  );
					}
				}
				b.close();
			}     
		}catch (Throwable e)
		{
			// Any failure, including a missing resource, reaches the caller unchecked.
			throw rethrowUnchecked(e);
		}
		
	}			



	private void placeEntity(Entity entity, int x, int y, byte b1, byte b2)
	{
		entity.setDirection(b1);
		entity.setAnimation(b2);
		// The unitGrid bucket index comes from y, e.g. the default focusY 543 gives bucket 33.
		entity.row = entity.lastRow = y/16;
		entity.x = x;
		entity.prevX = x;
		entity.y = y;
		entity.prevY = y;
	}			
	
	
	/**
	 * Head insertion into a singly linked bucket with no duplicate check. Pushing an entity that
	 * is already the head makes next point to itself, so callers remove it first.
	 */
	public static synchronized void pushEntity(Entity entity, int i)
	{
		entity.next = unitGrid[i];
		unitGrid[i] = entity;
	}
	
	
	/**
	 * Does nothing when the bucket is empty or the entity is absent. The removed entity's next is
	 * cleared so it cannot drag the rest of the list along.
	 */
	public static synchronized void removeEntity(Entity entity, int i)
	{
		Entity k;
		
		Entity prev = null;
		k = unitGrid[i];
		if (unitGrid[i] == null)
		{
			return;
		}
		if (k == entity)
		{
			unitGrid[i] = k.next;
			k.next = null;
			return;
		}
		while (k.next != null)
		{
			prev = k;
			k = k.next;
			if (k == entity)
			{
				prev.next = k.next;
				k.next = null;
				return;
			}
		}
	}			
	
	
	public byte[] readByteResource(String path)
	{
		DataInputStream b = new DataInputStream(this.getClass().getResourceAsStream(path));
		byte[] res = null;
		
		{
			try
			{
				int size = b.readShort();
				// This stores into a shared field as a side effect; loadItemDefs and loadSpellDefs
				// divide by it, so the order of loads matters.
				objectRecordSize = b.readShort();
				res = new byte[size * objectRecordSize];
				
				b.read(res);
				b.close();
			}catch (IOException e)         
			{
				e.printStackTrace();
			}
		}return res;   
	}
	
	
	public void loadGeneralBin()
	{
		DataInputStream b = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

		try
		{
			GameData.unitCount = b.readShort();
			units = new Unit[GameData.unitCount];
			actorSlots = new int[GameData.unitCount];
			for (int j = 0; j<units.length;j++)
			{
				units[j] = new Unit();
			}
			// One short in the header is skipped.
			b.readShort();
			for (int k = 0; k<GameData.unitCount;k++)
			{
		
				units[k].typeId = (short) k;               
				units[k].kind = (short) b.readByte();
				units[k].hp = b.readShort();
				units[k].level = b.readByte();
				units[k].strength = (short) b.readByte();
				units[k].animSet = b.readInt();
				// Reads and Combat calls alternate, and each call gets the unit as filled so far,
				// so moving a read across a call changes what the call sees.
				units[k].baseAttack = units[k].attack = Combat.calcAttack(units[k]);
				units[k].maxHp = b.readShort();
				units[k].baseDefense = units[k].defense = Combat.calcDefense(units[k]);
				units[k].mp = b.readShort();
				units[k].hitRate = Combat.calcHitRate(units[k]);
				units[k].maxMp = b.readShort();
				units[k].evasion = Combat.calcEvasion(units[k]);
				units[k].agility = b.readShort();
				units[k].critical = (short) Combat.calcCritical(units[k]);
				units[k].experience = b.readShort();
				units[k].nextExperience = (short) Combat.calcNextExperience(units[k]);
				units[k].luck = b.readByte();
				units[k].speed = (byte) Combat.calcSpeed(units[k]);
				units[k].skillPoints = b.readByte();
				units[k].statPoints = (byte) Combat.calcStatPoints(units[k]);
				units[k].reach = b.readByte();
				units[k].title = Combat.calcTitle(units[k]);
				units[k].totals = new short[4];
				for (int i = 0; i<4;i++)
				{
					units[k].totals[i] = (short) b.readByte();
				}
				units[k].numSlots = (short) b.readByte();
				units[k].unlocked = new boolean[Unit.itemTypeCount];
				units[k].reachable = new boolean[Unit.itemTypeCount];
				units[k].skills = new short[Unit.itemTypeCount][3];
				for (int i = 0; i<Unit.itemTypeCount;i++)
				{
					for (int p = 0; p < 3;p++)
					{
						units[k].skills[i][p] = -1;
					}
				}
				for (int i = 0; i<3;i++)
				{
					if (i < units[k].numSlots)
					{
						short index = (short) b.readByte();
						units[k].skills[index][0] = index;
						units[k].skills[index][1] = (short) b.readByte();
						units[k].skills[index][2] = 0;
						// Needs itemDefs and Unit.itemTypeCount loaded first, and the index from
						// the file must be below itemTypeCount.
						units[k].unlocked[index] = units[k].skills[index][1] >= itemDefs[index].maxLevel;
						updateReachable(units[k], index, -1);
					}
					else
					{
						// The record always holds three slot pairs; unused pairs are still two
						// bytes in the file.
						b.skip(2);
					}
				}
				units[k].skillSlots = new byte[4][3];
				for (int i = 0; i<units[k].skillSlots.length;i++)
				{
					units[k].skillSlots[i][1] = b.readByte();
					// A negative value marks the condition unused, and its other two entries
					// become -1.
					if (units[k].skillSlots[i][1] >= 0)
					{
						units[k].skillSlots[i][0] = 0;
						units[k].skillSlots[i][2] = 0;
					}
					else
					{
						byte[] x = units[k].skillSlots[i];
						units[k].skillSlots[i][2] = -1;
						x[0] = -1;
					}
				}
				units[k].quickItems = new byte[2];
				for (int i = 0; i<units[k].quickItems.length;i++)
				{
					units[k].quickItems[i] = b.readByte();
				}
				for (int i = 0; i < units[k].itemIds.length; i++)
				{
					units[k].itemIds[i] = (short) b.readByte();
					// The count is 1 even for empty entries.
					units[k].itemCounts[i] = 1;
					if (units[k].itemIds[i] >= 0)
					{
						units[k].equipment[i] = new Item();
						units[k].equipment[i].load(units[k].itemIds[i]);
						units[k].attachItem(units[k].equipment[i], i);
					}
				}
				// Every unit takes its icon from the player unit's first item, so that unit and
				// its item 0 must already be filled. With playerIndex 0 that happens on the first
				// pass.
				units[k].imageSlot = units[playerIndex].equipment[0].imageId;
				// Entry 0 is fixed at -1; the file supplies entries from index 1 on.
				units[k].itemOrder[0] = -1;
				for(int i = 1; i<units[k].itemOrder.length;i++)
				{
					units[k].itemOrder[i] = (short) b.readByte();
				}
			}
			b.close();b = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();b = null;
		}
		finally
		{
			b = null;
		}
	}
	
	
	public void updateSpawnSlots()
	{
		for (int i = 0; i < units[playerIndex].itemIds.length; i++)
		{
			if (units[playerIndex].itemIds[i] >= 0)
			{
				units[playerIndex].clearSlot(i);
			}
		}
	}
	
	
	public void loadTileSprites()
	{
		for (int i = 0; i < units[playerIndex].itemIds.length; i++)
		{
			if (units[playerIndex].itemIds[i] >= 0)
			{
				units[playerIndex].equipment[i] = new Item();
				units[playerIndex].equipment[i].load(units[playerIndex].itemIds[i]);
				units[playerIndex].attachItem(units[playerIndex].equipment[i], i);
			}
		}
		// Puts the first item's icon image into the tile set at the unit's iconId.
		Config.loader.setImage(ImageLoader.loadImage("/s/" + units[playerIndex].equipment[0].imageId + ".png"), units[playerIndex].imageSlot);
	}
	
	
	public void linkListBuckets()
	{
		for(int i = 0; i<units[playerIndex].buffDurations.length;i++)
		{
			// A negative id marks an empty entry, which is not linked.
			if (units[playerIndex].buffDurations[i][0] >= 0)
			{
				placeItem(
						units[playerIndex].buffs,
						animationFrames[units[playerIndex].buffDurations[i][0]],
						units[playerIndex]);
			}
		}
		for(int i = 0; i<units[playerIndex].debuffDurations.length;i++)
		{
			if (units[playerIndex].debuffDurations[i][0] >= 0)
			{
				placeItem(
						units[playerIndex].debuffs,
						animationFrames[units[playerIndex].debuffDurations[i][0]],
						units[playerIndex]);
			}
		}
	}
	
	
	public void loadItemDefs() throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(itemDefData, 0, itemDefData.length);
		DataInputStream dis = new DataInputStream(bais);
		// objectRecordSize is whatever the last readByteResource call read, so the item file must
		// be the most recent one read before this runs. Each record below consumes 42 bytes and
		// nothing is skipped, so a record size other than 42 shifts every following field. The
		// count is cast to byte, so more than 127 types wraps.
		Unit.itemTypeCount = (byte) (itemDefData.length / objectRecordSize);
		itemDefs = new ItemDef[Unit.itemTypeCount];

		for (int i = 0; i < Unit.itemTypeCount; i++)
		{
			itemDefs[i] = new ItemDef();
			itemDefs[i].id = dis.readByte();
			itemDefs[i].kind = dis.readByte();
			itemDefs[i].attackType = dis.readByte();
			itemDefs[i].altAnimation = dis.readByte() == 1 ? true : false;
			itemDefs[i].targetType = dis.readByte();
			itemDefs[i].areaType = dis.readByte();
			{
				itemDefs[i].requirements = new byte[2][2];
				for (int j = 0;j<2;j++)
				{
					itemDefs[i].requirements[j][0] = dis.readByte();
					itemDefs[i].requirements[j][1] = dis.readByte();
				}
			}
			itemDefs[i].power = dis.readByte();
			itemDefs[i].maxCount = dis.readByte();
			itemDefs[i].castEffectId = dis.readShort();
			itemDefs[i].hitEffectId = dis.readShort();
			itemDefs[i].cooldown = dis.readShort();
			itemDefs[i].hasCastEffect = dis.readByte() == 1 ? true : false;
			itemDefs[i].bonusBase = dis.readShort();
			itemDefs[i].castEffectMode = dis.readByte();
			itemDefs[i].missileId = dis.readByte();
			itemDefs[i].bonusDuration = dis.readShort();
			itemDefs[i].directional = dis.readByte() == 1 ? true : false;
			itemDefs[i].missileCount = dis.readByte();
			itemDefs[i].knockback = dis.readByte();
			itemDefs[i].maxLevel = dis.readByte();
			itemDefs[i].effectId = dis.readByte();
			itemDefs[i].effectChance = dis.readByte();
			itemDefs[i].bonus = dis.readShort();
			itemDefs[i].superArmor = dis.readByte() == 1 ? true : false;
			itemDefs[i].usable = dis.readByte() == 1 ? true : false;
			itemDefs[i].iconIndex = dis.readByte();
			itemDefs[i].statIndex = dis.readByte();
			itemDefs[i].hpThreshold = dis.readShort();
			itemDefs[i].mpCost = dis.readShort();
			itemDefs[i].gain = dis.readByte();
		}
	}
	
	
	public void loadSpellDefs() throws IOException 
	{

		ByteArrayInputStream bais = new ByteArrayInputStream(rawData2, 0, rawData2.length);
		DataInputStream dis = new DataInputStream(bais);
		
		// Spell records consume 20 bytes each and rely on the same shared objectRecordSize, so the
		// spell file must be the last one read before this call.
		int spellCount = rawData2.length / objectRecordSize;
		animationFrames = new EffectDef[spellCount];
		for (int i = 0; i < spellCount; i++) {
			animationFrames[i] = new EffectDef();
			animationFrames[i].id = dis.readShort();
			animationFrames[i].type = dis.readByte();
			animationFrames[i].category = dis.readByte();
			animationFrames[i].y = dis.readByte();
			animationFrames[i].strength = dis.readShort();
			animationFrames[i].duration = dis.readByte();
			animationFrames[i].radius = dis.readByte();
			animationFrames[i].damage = dis.readByte();
			animationFrames[i].heal = dis.readByte();
			animationFrames[i].range = dis.readByte();
			animationFrames[i].speed = dis.readByte();
			animationFrames[i].count = dis.readByte();
			animationFrames[i].delay = dis.readByte();
			animationFrames[i].mask = dis.readByte();
			animationFrames[i].group = dis.readByte();
			animationFrames[i].flagsE = dis.readByte();
			animationFrames[i].cost = dis.readShort();
		}
	}
	
	
	public void loadProfileValues() throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(levelBytes));
		// Each profile record is 1 + 2 + 10 = 13 bytes, so recordSize must be 13 for spriteIds to
		// line up. A recordSize of 0 throws ArithmeticException.
		spriteIds = new int[levelBytes.length / recordSize];

		for (int i = 0; i < spriteIds.length; i++)
		{
			dis.readByte();
			spriteIds[i] = dis.readShort();
			dis.skip(10);
		}
		dis.close();
	}

}
