import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * The world of scene 11, with its loaders, screens and handlers.
 *
 * Holds the map, camera, row-sorted draw lists and the menu key handlers for one game session.
 *
 * Holds the player units, map cell flags, camera and the queues of actions and effect actors, and
 * turns key presses into moves and skills.
 *
 * Inventory, store, system and save menus: key handlers plus the panels they draw. Key handlers
 * treat -7 as back, map -6 onto -5 as confirm, and use -1 and -2 to step the highlighted option.
 *
 * Holds the state of the dialog screens and turns touches into calls to the matching key handlers.
 * In every panel, the left button passes leftSoftKey and the right button passes rightSoftKey as the first
 * argument, with 0 as the second.
 */
public class GameScreen 
{	
	Graphics worldMapGraphics;
	private Unit[]			units;
	public static int[]                    actorSlots;
	public byte playerIndex;
	public static int levelFileId;
	public static int currentMapId;
	public static int focusDirection;
	public static int focusX;
	public static int focusY;
	public boolean combatSprites;
	public boolean combatState;
	public byte returnState = -1;
	public byte menuReturnState = -1;
	public byte currentState = -1;

		private Vector scriptActors = new Vector();
		private byte shopIndex;
		private Vector scriptScreenActors = new Vector();
		   
		public Image[] cgImages;
		       
		private int menuRow;               
		private int listFirstRow;
		private int choiceIndex;
		private int cursor;
		private int slotCursor;
		private int quantity;
		private int totalPrice;
		private int storagePage;                
		// one flag bit per object, 31 bits per int
		public static int[] changedAnimatorBits = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
		static long playTime;
		private byte randomOrderPos;           
		private int[] randomOrder;
		public int mapWidth;
		public int mapHeight;
		public byte mapCols;
		public byte mapRows;
		public Image[] tileImages;
		private short[][] tileMap;
		public boolean[][] blockedCells;
		private Entity[] entities;
		private Effect[][] mapObjectLayers;
		private byte bgTileSetId;
		byte[] npcData = null;
		byte[] monsterData = null;
		byte[] missileData = null;
		byte[] skillData;
		byte[] statusData;
		int npcRecordSize;
		int lastRecordSize;
		int missileRecordSize;
		public static ItemDef[] skillDefs;
		public static EffectDef[] effectDefs;
		private int[] missileSpriteIds;
		private int npcCount;
		private int monsterCount;
		private int[] npcIndices;
		private int[] monsterIndices;
		private static Entity[] entityRows;
		private boolean needsRedraw;
		public Image backgroundImage;
		private Graphics backGraphics;
		/**
		 * Screen width rounded down to whole 16-pixel tiles plus two tiles, e.g. 176 gives (11 +
		 * 2) * 16 = 208.
		 */
		private int bufferWidth = (MainCanvas.screenWidth / 16 + 2) * 16; 
		private int bufferHeight = (MainCanvas.screenHeight / 16 + 2) * 16; 
		private int bufferedMinCol;
		private int bufferedMinRow;
		private int bufferedMaxCol;
		private int bufferedMaxRow;
		private Vector[] groundObjectRows;
		private Vector[] actorRows;
		private Vector[] hitSparkRows;
		private Vector[] upperObjectRows;
		private Vector[] hitEffectRows;
		public static int cameraX;
		public static int cameraY;
		private boolean criticalLanded;
		private int shakeFrames;
		public boolean screenReady;
		static int[][] messageLines;
		public int[][] cloudPositions;
		public int[][] sparklePositions;
		public int softKeyOffset = 60;
		/**
		 * Bob offsets of the pointers and cursor corners, indexed by MainCanvas.frameCount / 4 % 4.
		 */
		private byte[] bobOffsets = {-1, 0, 1, 0};
		static int[][][] textTables;
		static int[][] dialogueLines;
		static int[][][] textBlocks;
		static int dialoguePageLines;
		static int[] textBlockPageLines;
		static int dialogueFirstLine;
		static int[] textBlockFirstLine;
	
	public Vector skillCasts = new Vector();
	public Vector castEffects = new Vector();
	public Vector screenCastEffects = new Vector();
	public Vector hitEffects = new Vector();
	public Vector screenHitEffects = new Vector();
	public int rotationIndex;
	private int comboCount;
	private int comboTimer;
	private final byte idleState;
	private final byte activeState;
	public Vector missiles;
	public int hitCounter;
	public int hitCounterTimer;
	int hitCounterFrame;
	private Vector floatingTexts;
	public static Item selectedItem;
	public static Item draggedItem;
	public static Vector bagItems = new Vector();
	public static Vector shopItems = new Vector();
	public static Vector storageItems = new Vector();
	public static Enumeration inventoryEnum;
	public static Item currentItem;
	public static int bagSlotCount = 21;
	/**
	 * Centers a 176 by 204 area, e.g. a 240-pixel-wide screen gives 32. It goes negative on
	 * smaller screens.
	 */
	static int dialogX = (MainCanvas.screenWidth - 176) / 2;
	static int dialogY = (MainCanvas.screenHeight - 204) / 2;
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
	public static Image worldMapImage;
	private Vector missionMarkers;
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

	private Vector lootBags;
	private Vector messageQueue;

	private int messageTicks;

	public static Mission[] missions;
	public Vector activeMissions;
	public static Creature nearbyNpc;
	public int zoneIndex;
	public static short completedMission = -1;
	public static Animator[] animators = new Animator[GameData.animatorCount];
	boolean rewardsRejected;
	public byte rewardIndex;
	public Vector missionZones;
	int[] questLogIds;
	int firstTabCount;
	public byte questStep;
	public ActionStep[] actionSteps;
	public byte[] eventBytes;
	public static short scriptStep;
	public static boolean scriptFinished;
	public static byte stepGroupSize;
	public static boolean stepGroupRunning;
	int listOffsetX;
	int listOffsetY;
	static int listVisibleRows;
	public MapScreen dialog;
	int cursorCol;
	int cursorRow;
	int savedCol;
	int savedRow;
	private int rowOffset;
	public static byte[] slotLevels = new byte[2];
	public static long[] slotPlayTimes = new long[2];
	public static short[] slotPlayerIndexes = new short[2];
	public static short[] slotMissions = new short[2];
	public static byte selectedSlot;
	public int[][] savedEntityPositions;
	public boolean[] savedEntityPresent;
	static int pageCount;
	int rightSoftKey;
	int leftSoftKey;

	public GameScreen()
	{
		idleState = 0;activeState = 1;
		missiles = new Vector();
		
		hitCounterFrame = 0;
		floatingTexts = new Vector();
		missionMarkers = new Vector();
		lootBags = new Vector();
		messageQueue = new Vector();
		activeMissions = new Vector();
		zoneIndex = -1;
		missionZones = new Vector();
		questStep = -1;

		dialog = new MapScreen();

		rightSoftKey = -7; leftSoftKey  = -6;
	}

	public void resetAllUnits()
	{
		int i;
		// Requires loadGeneralBin to have filled units.
		for(i=0; i<units.length; i++)
		{
			units[i].statusLevel = 0;
			units[i].debuffs = Combat.createEffectSlots(1);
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
			focusDirection = 0;
		}
		initLevelView();
	}
	
	public void initLevelView()
	{
		// Unlink from the bucket of the old lastRow before placeEntity overwrites it. Otherwise
		// the entity stays chained in the old list.
		removeEntity(units[playerIndex], units[playerIndex].lastRow);
		placeEntity(units[playerIndex], focusX, focusY, (byte) focusDirection, (byte) 0);
		centerCamera(units[playerIndex].x, units[playerIndex].y);
		units[playerIndex].setState(0, true);
		// Only a moving player is put back into entityRows; otherwise it stays out of every bucket.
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
			DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			{
				// Two header bytes are skipped.
				levelStream.readByte();
				levelStream.readByte();
				
				// Read as a short, but kept only as a byte.
				bgTileSetId = (byte) levelStream.readShort();
				
				int tilesCount = levelStream.readShort();
	
				Effect.images = new Image[tilesCount];
				for(int w = 0 ; w < Effect.images.length ; w++)
				{
					short imgId = levelStream.readShort();
					Effect.images[w] = ImageLoader.loadImage("/mg/" + imgId + ".png");
				}
				
				short regionCount = levelStream.readShort();
				
				Effect.regions = new short[regionCount][];
				tileImages = new Image[regionCount];
				for(int i = 0 ; i < Effect.regions.length ; i++)
				{
					// Per-region value count, signed. The check below reads element 0, so every
					// record needs at least one value. Background records need five: image, source
					// x, y, width, height.
					byte regionLength = levelStream.readByte();
	
					Effect.regions[i] = new short[regionLength];
					for(int j = 0 ; j < Effect.regions[i].length ; j++)
					{
						Effect.regions[i][j] = levelStream.readShort();
					}
					
					// pre-render regions of the background tile set
					if(Effect.regions[i][0] == bgTileSetId)
					{
						tileImages[i] = Image.createImage(Effect.regions[i][3], Effect.regions[i][4]);
						Graphics g = tileImages[i].getGraphics();
						// A sixth value, when present, is the drawRegion transform; shorter
						// records draw untransformed.
						int regionTransform = regionLength < 6 ? 0 : Effect.regions[i][5];
						
						g.drawRegion(Effect.images[Effect.regions[i][0]] ,
								Effect.regions[i][1], Effect.regions[i][2], Effect.regions[i][3], Effect.regions[i][4], regionTransform, 0  ,0, 0);                    
					}               
				}
				
				// After pre-rendering, the background sheet is no longer held here, so background
				// regions must be drawn from tileImages, not Effect.images.
				Effect.images[bgTileSetId] = null;
				
				//-----------------------   loading frame data
				
				short animationCount = levelStream.readShort();
				// Each animation is a length-prefixed list of frames, and each frame is a
				// length-prefixed list of shorts.
				Effect.pieceLists = new short[animationCount][][];
				for(int i = 0 ; i < Effect.pieceLists.length ; i++)
				{
					short framesInAnimation = levelStream.readShort();
					
					Effect.pieceLists[i] = new short[framesInAnimation][];
					for(int j = 0 ; j < Effect.pieceLists[i].length ; j++)
					{
						short valuesInFrame = levelStream.readShort();
						
						Effect.pieceLists[i][j] = new short[valuesInFrame];
						
						for(int k = 0 ; k < Effect.pieceLists[i][j].length ; k++)
						{
							Effect.pieceLists[i][j][k] = levelStream.readShort();
						}
					}
				}   
				//--------------------------- loading tile map
				mapRows = levelStream.readByte();    
				mapCols = levelStream.readByte();
				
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
						tileMap[i][j] = (short) levelStream.readUnsignedByte();    
					}
				}
				
				mapObjectLayers = null;
				mapObjectLayers = new Effect[levelStream.readByte()][];
				for(int s = 0 ; s < mapObjectLayers.length ; s++)
				{
					// One byte per group is skipped before its length.
					levelStream.readByte();
					int size = levelStream.readShort();// size
					mapObjectLayers[s] = new Effect[size];
					for(int c = 0 ; c < mapObjectLayers[s].length ; c++)
					{
						// Java evaluates arguments left to right, so the short and the two bytes
						// are taken in file order.
						mapObjectLayers[s][c] = new Effect(    levelStream.readShort(), levelStream.readByte(), levelStream.readByte()  );
					}
				}
				levelStream.close();
			}     
		}catch (Throwable e)
		{
			// Any failure, including a missing resource, reaches the caller unchecked.
			throw rethrowUnchecked(e);
		}
		
	}

	/** The failure itself when it is unchecked, else a RuntimeException that names it. */
	private static RuntimeException rethrowUnchecked(Throwable e)
	{
		if (e instanceof Error)
		{
			throw (Error) e;
		}
		if (e instanceof RuntimeException)
		{
			return (RuntimeException) e;
		}
		return new RuntimeException(e.toString());
	}			

	private void placeEntity(Entity entity, int x, int y, byte newDirection, byte anim)
	{
		entity.setDirection(newDirection);
		entity.setAnimation(anim);
		// The entityRows bucket index comes from y, e.g. the default focusY 543 gives bucket 33.
		entity.row = entity.lastRow = y/16;
		entity.x = x;
		entity.placedX = x;
		entity.y = y;
		entity.placedY = y;
	}			
	
	/**
	 * Head insertion into a singly linked bucket with no duplicate check. Pushing an entity that
	 * is already the head makes next point to itself, so callers remove it first.
	 */
	public static synchronized void pushEntity(Entity entity, int i)
	{
		entity.next = entityRows[i];
		entityRows[i] = entity;
	}
	
	/**
	 * Does nothing when the bucket is empty or the entity is absent. The removed entity's next is
	 * cleared so it cannot drag the rest of the list along.
	 */
	public static synchronized void removeEntity(Entity entity, int i)
	{
		Entity node;
		
		Entity prev = null;
		node = entityRows[i];
		if (entityRows[i] == null)
		{
			return;
		}
		if (node == entity)
		{
			entityRows[i] = node.next;
			node.next = null;
			return;
		}
		while (node.next != null)
		{
			prev = node;
			node = node.next;
			if (node == entity)
			{
				prev.next = node.next;
				node.next = null;
				return;
			}
		}
	}			
	
	public byte[] readByteResource(String path)
	{
		DataInputStream resourceStream = new DataInputStream(this.getClass().getResourceAsStream(path));
		byte[] res = null;
		
		{
			try
			{
				int size = resourceStream.readShort();
				// This stores into a shared field as a side effect; loadSkillDefs and loadEffectDefs
				// divide by it, so the order of loads matters.
				lastRecordSize = resourceStream.readShort();
				res = new byte[size * lastRecordSize];
				
				resourceStream.readFully(res);
				resourceStream.close();
			}catch (IOException e)         
			{
				e.printStackTrace();
			}
		}return res;   
	}
	
	public void loadGeneralBin()
	{
		DataInputStream generalStream = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

		try
		{
			GameData.unitCount = generalStream.readShort();
			units = new Unit[GameData.unitCount];
			actorSlots = new int[GameData.unitCount];
			for (int j = 0; j<units.length;j++)
			{
				units[j] = new Unit();
			}
			// One short in the header is skipped.
			generalStream.readShort();
			for (int k = 0; k<GameData.unitCount;k++)
			{
		
				units[k].typeId = (short) k;               
				units[k].kind = (short) generalStream.readByte();
				units[k].hp = generalStream.readShort();
				units[k].level = generalStream.readByte();
				units[k].strength = (short) generalStream.readByte();
				units[k].animSet = generalStream.readInt();
				// Reads and Combat calls alternate, and each call gets the unit as filled so far,
				// so moving a read across a call changes what the call sees.
				units[k].baseAttack = units[k].attack = Combat.calcAttack(units[k]);
				units[k].maxHp = generalStream.readShort();
				units[k].baseDefense = units[k].defense = Combat.calcDefense(units[k]);
				units[k].mp = generalStream.readShort();
				units[k].hitRate = Combat.calcHitRate(units[k]);
				units[k].maxMp = generalStream.readShort();
				units[k].evasion = Combat.calcEvasion(units[k]);
				units[k].agility = generalStream.readShort();
				units[k].critical = (short) Combat.calcCritical(units[k]);
				units[k].experience = generalStream.readShort();
				units[k].nextExperience = (short) Combat.calcNextExperience(units[k]);
				units[k].luck = generalStream.readByte();
				units[k].speed = (byte) Combat.calcSpeed(units[k]);
				units[k].skillPoints = generalStream.readByte();
				units[k].statPoints = (byte) Combat.calcStatPoints(units[k]);
				units[k].reach = generalStream.readByte();
				units[k].title = Combat.calcTitle(units[k]);
				units[k].totals = new short[4];
				for (int i = 0; i<4;i++)
				{
					units[k].totals[i] = (short) generalStream.readByte();
				}
				units[k].startSkillCount = (short) generalStream.readByte();
				units[k].unlocked = new boolean[Unit.skillCount];
				units[k].reachable = new boolean[Unit.skillCount];
				units[k].skills = new short[Unit.skillCount][3];
				for (int i = 0; i<Unit.skillCount;i++)
				{
					for (int p = 0; p < 3;p++)
					{
						units[k].skills[i][p] = -1;
					}
				}
				for (int i = 0; i<3;i++)
				{
					if (i < units[k].startSkillCount)
					{
						short index = (short) generalStream.readByte();
						units[k].skills[index][0] = index;
						units[k].skills[index][1] = (short) generalStream.readByte();
						units[k].skills[index][2] = 0;
						// Needs skillDefs and Unit.skillCount loaded first, and the index from
						// the file must be below skillCount.
						units[k].unlocked[index] = units[k].skills[index][1] >= skillDefs[index].enhanceLevel;
						updateReachable(units[k], index, -1);
					}
					else
					{
						// The record always holds three slot pairs; unused pairs are still two
						// bytes in the file.
						generalStream.skip(2);
					}
				}
				units[k].skillSlots = new byte[4][3];
				for (int i = 0; i<units[k].skillSlots.length;i++)
				{
					units[k].skillSlots[i][1] = generalStream.readByte();
					// A negative value marks the condition unused, and its other two entries
					// become -1.
					if (units[k].skillSlots[i][1] >= 0)
					{
						units[k].skillSlots[i][0] = 0;
						units[k].skillSlots[i][2] = 0;
					}
					else
					{
						units[k].skillSlots[i][2] = -1;
						units[k].skillSlots[i][0] = -1;
					}
				}
				units[k].quickItems = new byte[2];
				for (int i = 0; i<units[k].quickItems.length;i++)
				{
					units[k].quickItems[i] = generalStream.readByte();
				}
				for (int i = 0; i < units[k].itemIds.length; i++)
				{
					units[k].itemIds[i] = (short) generalStream.readByte();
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
					units[k].itemOrder[i] = (short) generalStream.readByte();
				}
			}
			generalStream.close();generalStream = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();generalStream = null;
		}
		finally
		{
			generalStream = null;
		}
	}
	
	public void clearPlayerEquipment()
	{
		for (int i = 0; i < units[playerIndex].itemIds.length; i++)
		{
			if (units[playerIndex].itemIds[i] >= 0)
			{
				units[playerIndex].clearSlot(i);
			}
		}
	}
	
	public void reloadPlayerEquipment()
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
		// Puts the first item's image into Config.loader at the unit's imageSlot.
		Config.loader.setImage(ImageLoader.loadImage("/s/" + units[playerIndex].equipment[0].imageId + ".png"), units[playerIndex].imageSlot);
	}
	
	public void restorePlayerEffects()
	{
		for(int i = 0; i<units[playerIndex].buffDurations.length;i++)
		{
			// A negative id marks an empty entry, which is not linked.
			if (units[playerIndex].buffDurations[i][0] >= 0)
			{
				placeEffect(
						units[playerIndex].buffs,
						effectDefs[units[playerIndex].buffDurations[i][0]],
						units[playerIndex]);
			}
		}
		for(int i = 0; i<units[playerIndex].debuffDurations.length;i++)
		{
			if (units[playerIndex].debuffDurations[i][0] >= 0)
			{
				placeEffect(
						units[playerIndex].debuffs,
						effectDefs[units[playerIndex].debuffDurations[i][0]],
						units[playerIndex]);
			}
		}
	}
	
	public void loadSkillDefs() throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(skillData, 0, skillData.length);
		DataInputStream dis = new DataInputStream(bais);
		// lastRecordSize is whatever the last readByteResource call read, so the item file must
		// be the most recent one read before this runs. Each record below consumes 42 bytes and
		// nothing is skipped, so a record size other than 42 shifts every following field. The
		// count is cast to byte, so more than 127 types wraps.
		Unit.skillCount = (byte) (skillData.length / lastRecordSize);
		skillDefs = new ItemDef[Unit.skillCount];

		for (int i = 0; i < Unit.skillCount; i++)
		{
			skillDefs[i] = new ItemDef();
			skillDefs[i].id = dis.readByte();
			skillDefs[i].kind = dis.readByte();
			skillDefs[i].attackType = dis.readByte();
			skillDefs[i].altAnimation = dis.readByte() == 1 ? true : false;
			skillDefs[i].targetType = dis.readByte();
			skillDefs[i].areaType = dis.readByte();
			{
				skillDefs[i].requirements = new byte[2][2];
				for (int j = 0;j<2;j++)
				{
					skillDefs[i].requirements[j][0] = dis.readByte();
					skillDefs[i].requirements[j][1] = dis.readByte();
				}
			}
			skillDefs[i].power = dis.readByte();
			skillDefs[i].maxSkillLevel = dis.readByte();
			skillDefs[i].castEffectId = dis.readShort();
			skillDefs[i].hitEffectId = dis.readShort();
			skillDefs[i].cooldown = dis.readShort();
			skillDefs[i].hasCastEffect = dis.readByte() == 1 ? true : false;
			skillDefs[i].bonusBase = dis.readShort();
			skillDefs[i].castEffectMode = dis.readByte();
			skillDefs[i].missileId = dis.readByte();
			skillDefs[i].bonusDuration = dis.readShort();
			skillDefs[i].directional = dis.readByte() == 1 ? true : false;
			skillDefs[i].missileCount = dis.readByte();
			skillDefs[i].knockback = dis.readByte();
			skillDefs[i].enhanceLevel = dis.readByte();
			skillDefs[i].effectId = dis.readByte();
			skillDefs[i].effectChance = dis.readByte();
			skillDefs[i].bonus = dis.readShort();
			skillDefs[i].superArmor = dis.readByte() == 1 ? true : false;
			skillDefs[i].usable = dis.readByte() == 1 ? true : false;
			skillDefs[i].iconIndex = dis.readByte();
			skillDefs[i].statIndex = dis.readByte();
			skillDefs[i].hpThreshold = dis.readShort();
			skillDefs[i].mpCost = dis.readShort();
			skillDefs[i].gain = dis.readByte();
		}
	}
	
	public void loadEffectDefs() throws IOException 
	{

		ByteArrayInputStream bais = new ByteArrayInputStream(statusData, 0, statusData.length);
		DataInputStream dis = new DataInputStream(bais);
		
		// Spell records consume 20 bytes each and rely on the same shared lastRecordSize, so the
		// spell file must be the last one read before this call.
		int spellCount = statusData.length / lastRecordSize;
		effectDefs = new EffectDef[spellCount];
		for (int i = 0; i < spellCount; i++) {
			effectDefs[i] = new EffectDef();
			effectDefs[i].id = dis.readShort();
			effectDefs[i].type = dis.readByte();
			effectDefs[i].category = dis.readByte();
			effectDefs[i].y = dis.readByte();
			effectDefs[i].strength = dis.readShort();
			effectDefs[i].duration = dis.readByte();
			effectDefs[i].radius = dis.readByte();
			effectDefs[i].damage = dis.readByte();
			effectDefs[i].heal = dis.readByte();
			effectDefs[i].range = dis.readByte();
			effectDefs[i].speed = dis.readByte();
			effectDefs[i].count = dis.readByte();
			effectDefs[i].delay = dis.readByte();
			effectDefs[i].mask = dis.readByte();
			effectDefs[i].group = dis.readByte();
			effectDefs[i].flagsE = dis.readByte();
			effectDefs[i].cost = dis.readShort();
		}
	}
	
	public void loadMissileSpriteIds() throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(missileData));
		// Each profile record is 1 + 2 + 10 = 13 bytes, so missileRecordSize must be 13 for missileSpriteIds to
		// line up. A missileRecordSize of 0 throws ArithmeticException.
		missileSpriteIds = new int[missileData.length / missileRecordSize];

		for (int i = 0; i < missileSpriteIds.length; i++)
		{
			dis.readByte();
			missileSpriteIds[i] = dis.readShort();
			dis.skip(10);
		}
		dis.close();
	}

  public int step;

  /**
   * mapRows and mapCols must be set before this call, because they size blockedCells as
   * rows by columns. The file holds a short count of (row, col) byte pairs to mark, then a short
   * entity count. Each entity is a short id followed by a row byte and a column byte.
   */
  public void loadMap(String fileName) {
    DataInputStream in = new DataInputStream(
      getClass().getResourceAsStream(fileName));
    this.blockedCells = new boolean[this.mapRows][this.mapCols];
    for (int y = 0; y < this.mapRows; y++) {
      for (int x = 0; x < this.mapCols; x++) {
        this.blockedCells[y][x] = false;
      }
    }

    // Sprites of the previous map's entities are released before the entity array is replaced.
    if (this.entities != null) {
      for (int k = 0; k < this.entities.length; k++) {
        Config.loader.unloadSprite(this.entities[k].animSet);
      }
    }
    try
    {
      int flaggedCellCount = in.readShort();
      for (int k = 0; k < flaggedCellCount; k++) {
        byte cellRow = in.readByte();
        byte cellCol = in.readByte();

        this.blockedCells[cellRow][cellCol] = true;
      }

      this.entities = new Entity[in.readShort()];
      // These counts size the index arrays built in reset, so reset must follow loadMap.
      this.monsterCount = 0;
      this.npcCount = 0;
      for (int k = 0; k < this.entities.length; k++) {
        short entityId = in.readShort();
        // ids below 200 are creatures, the rest are offset by 200
        if (entityId < 200) {
          this.entities[k] = new Creature();
          this.npcCount++;
          loadCreature((Creature)this.entities[k], entityId);

        }
        else {
          this.entities[k] = new Enemy();
          this.entities[k].typeId = entityId;
          this.monsterCount++;
          loadMonster((Enemy)this.entities[k], entityId - 200);
          // Layer is set after loadMonster, so it is the value placeEntity receives.
          this.entities[k].direction = 1;
        }

        byte row = in.readByte();
        byte col = in.readByte();
        // Entities sit at a cell's horizontal centre and bottom edge. Row 2, column 3 gives x = 56
        // and y = 47.
        this.entities[k].x = this.entities[k].homeX = (col << 4) + 8;
        this.entities[k].y = this.entities[k].homeY = (row << 4) + 15;
        placeEntity(this.entities[k], this.entities[k].x, this.entities[k].y, this.entities[k].direction, (byte)0);
      }
      in.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Each creature record is npcRecordSize bytes long at unitIndex * npcRecordSize in npcData. Index 3
   * with 20-byte records reads bytes 60..79. The read order below is the record layout. Reading
   * past the record throws EOFException, which reaches the catch in loadMap.
   */
  private void loadCreature(Creature creature, int unitIndex) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(this.npcData, unitIndex * this.npcRecordSize, this.npcRecordSize);
    DataInputStream in = new DataInputStream(bais);
    creature.typeId = in.readShort();
    creature.kind = 2;
    creature.hittable = false;
    creature.direction = in.readByte();
    creature.level = in.readByte();
    creature.speed = in.readByte();
    creature.animSet = in.readShort();
    creature.talkMode = in.readByte();
    creature.frameStyle = in.readByte();
    creature.active = (in.readByte() == 1);
    creature.alive = (in.readByte() == 1);
    creature.eventId = in.readShort();
    creature.phase = in.readByte();
    creature.visible = true;
    creature.solid = true;

    // animators is indexed by typeId, so creature type ids must be below GameData.animatorCount.
    animators[creature.typeId].placeOnMap(creature.typeId, (short)currentMapId, (short)-1, (byte)-1, (short)creature.eventId, (byte)creature.phase, true);

    // animState and waitTicks are set only when the animator reports a non-negative frame count.
    if (animators[creature.typeId].talkMission() >= 0) {
      creature.markerAnim = animators[creature.typeId].marker();
      creature.markerFrame = 0;
    }
  }

  /**
   * Records are lastRecordSize bytes at rowNum * lastRecordSize in monsterData, read in this fixed field
   * order.
   */
  private void loadMonster(Enemy monster, int rowNum) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(this.monsterData, rowNum * this.lastRecordSize, this.lastRecordSize);
    DataInputStream in = new DataInputStream(bais);
    monster.kind = 1;
    monster.hittable = true;
    monster.solid = true;
    monster.visible = true;
    monster.typeId = in.readShort();
    monster.level = in.readByte();
    monster.speed = in.readByte();
    monster.animSet = in.readByte();
    monster.frameStyle = in.readByte();
    monster.phase = in.readByte();
    monster.critical = in.readByte();
    monster.eventId = in.readShort();
    monster.expValue = in.readInt();
    monster.maxHp = monster.hp = in.readShort();
    monster.baseAttack = monster.attack = in.readShort();
    monster.baseDefense = monster.defense = in.readByte();
    monster.hitRate = monster.hitRate = in.readByte();
    monster.evasion = monster.evasion = in.readByte();

    // Phase 1 selects the shooter setup and any other phase selects melee. This runs before the
    // slot fields are read.
    if (monster.phase == 1) {
      Combat.configureShooter(monster);
    } else {
      Combat.configureMelee(monster);
    }

    monster.unlocked = new boolean[Unit.skillCount];
    // Only the first two columns of each slot row are read, so column 2 stays 0.
    monster.slotConfig = new int[6][3];
    int j;

    for (j = 0; j < 3; j++) {
      monster.slotConfig[j][0] = in.readByte();
      monster.slotConfig[j][1] = in.readByte();
      // A slot id of zero or below marks no trigger. Positive ids index unlocked and must be
      // below Unit.skillCount.
      if (monster.slotConfig[j][0] > 0) {
        monster.unlocked[monster.slotConfig[j][0]] = true;
      }
    }
    for (j = 3; j < 6; j++) {
      monster.slotConfig[j][0] = in.readByte();
      monster.slotConfig[j][1] = in.readByte();
      if (monster.slotConfig[j][0] > 0) {
        monster.unlocked[monster.slotConfig[j][0]] = true;
      }
    }
    monster.goldValue = in.readShort();
    // Offsets are stored in tiles and converted to pixels.
    monster.roamWidth = in.readByte() << 4;
    monster.roamHeight = in.readByte() << 4;
    monster.sightWidth = in.readShort();
    monster.sightHeight = in.readShort();
    monster.skillWidth = in.readShort();
    monster.skillHeight = in.readShort();
    monster.chargeThreshold = in.readShort();
    monster.mp = in.readShort();
    monster.maxMp = in.readShort();

    monster.dropTable = new byte[3][2];
    for (j = 0; j < 3; j++) {
      monster.dropTable[j][0] = in.readByte();
      monster.dropTable[j][1] = in.readByte();
    }
    monster.effectImmune = (in.readByte() == 1);
    byte effectIdx = in.readByte();
    // A negative effect index means no effect is applied.
    if (effectIdx >= 0)
    {
      applyEffect(monster.effectImmune, effectDefs[effectIdx], monster);
    }
    monster.setState(6, true);
    in.close();
  }

  /**
   * The four lists cleared here (lootBags, missiles, messageQueue, floatingTexts) must already
   * exist, since they are only emptied and never created. One Vector per ground row is rebuilt for
   * each per-row table.
   */
  public void reset() {
    this.monsterIndices = null;
    this.npcIndices = null;
    this.npcIndices = new int[this.npcCount];
    this.monsterIndices = new int[this.monsterCount];
    entityRows = new Entity[this.mapRows];
    this.groundObjectRows = new Vector[this.mapRows];
    this.upperObjectRows = new Vector[this.mapRows];
    this.actorRows = new Vector[this.mapRows];
    this.hitEffectRows = new Vector[this.mapRows];
    this.hitSparkRows = new Vector[this.mapRows];
    this.lootBags.removeAllElements();
    this.messageQueue.removeAllElements();
    this.floatingTexts.removeAllElements();
    this.skillCasts.removeAllElements();
    this.missiles.removeAllElements();
    this.castEffects.removeAllElements();
    this.hitEffects.removeAllElements();
    this.screenCastEffects.removeAllElements();
    this.screenHitEffects.removeAllElements();
    this.hitCounter = 0;
    this.hitCounterFrame = 0;
    this.hitCounterTimer = 0;
    this.criticalLanded = false;
    this.shakeFrames = 0;
    for (int k = 0; k < this.mapRows; k++) {
      this.groundObjectRows[k] = new Vector();
      this.upperObjectRows[k] = new Vector();
      this.actorRows[k] = new Vector();
      this.hitEffectRows[k] = new Vector();
      this.hitSparkRows[k] = new Vector();
    }

    int creatureIdx = 0;
    int monsterIdx = 0;
    // Creature and Enemy positions in entities are recorded in load order. Enemy positions
    // drive the tile-sprite loops.
    for (int k = 0; k < this.entities.length; k++) {
      if (this.entities[k] instanceof Creature) {
        this.npcIndices[(creatureIdx++)] = k;
      } else {
        this.monsterIndices[(monsterIdx++)] = k;
      }
      // Creature.spawned is indexed by typeId for every entity, Enemy entities included.
      if (Creature.spawned[this.entities[k].typeId] && this.entities[k].needsInit) {
        pushEntity(this.entities[k], this.entities[k].lastRow);
      }
    }
  }

  public void loadSprites() {
    for (int k = 0; k < this.units.length; k++) {
      // Unit images load only for units that need them and for the player, while every unit sprite
      // loads.
      if ((this.units[k].visible) || (k == this.playerIndex)) {
        Config.loader.loadSprite(new StringBuffer().append("/s/").append(this.units[k].animSet).append(".sprite").toString(), this.units[k].animSet);

        Config.loader.setImage(ImageLoader.loadImage(new StringBuffer().append("/s/").append(this.units[k].equipment[0].imageId).append(".png").toString()), this.units[k].imageSlot);
      }

    }
    for (int k = 0; k < this.entities.length; k++) {
      Config.loader.loadSprite(new StringBuffer().append("/s/").append(this.entities[k].animSet).append(".sprite").toString(), this.entities[k].animSet);
    }
  }

  public void unloadSprites() {
    for (int k = 0; k < this.units.length; k++) {
      Config.loader.unloadSprite(this.units[k].animSet);

    }

    for (int k = 0; k < this.entities.length; k++)
      Config.loader.unloadSprite(this.entities[k].animSet); 
  }

  /**
   * Needs monsterIndices from reset. A negative slot id means an empty slot, and disabled
   * definitions are skipped. Enemy slots also skip a negative spriteId, while unit slots do
   * not.
   */
  public void loadSkillSprites() {
    for (int k = 0; k < this.units.length; k++) {
      for (int n = 0; n < this.units[k].skills.length; n++)
      {
        if (this.units[k].skills[n][0] < 0) {
          continue;
        }
        if (skillDefs[this.units[k].skills[n][0]].kind == 0)
          continue;
        if (skillDefs[this.units[k].skills[n][0]].hasCastEffect)
        {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(skillDefs[this.units[k].skills[n][0]].castEffectId).append(".sprite").toString(), skillDefs[this.units[k].skills[n][0]].castEffectId);
        }

        Config.loader.loadSprite(new StringBuffer().append("/s/").append(skillDefs[this.units[k].skills[n][0]].hitEffectId).append(".sprite").toString(), skillDefs[this.units[k].skills[n][0]].hitEffectId);

        if (skillDefs[this.units[k].skills[n][0]].missileId >= 0) {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(this.missileSpriteIds[skillDefs[this.units[k].skills[n][0]].missileId]).append(".sprite").toString(), this.missileSpriteIds[skillDefs[this.units[k].skills[n][0]].missileId]);
        }
      }

    }

    for (int k = 0; k < this.monsterIndices.length; k++)
    {
      Enemy monster = (Enemy)this.entities[this.monsterIndices[k]];
      for (int n = 0; n < monster.slotConfig.length; n++)
      {
        if (monster.slotConfig[n][0] < 0) {
          continue;
        }
        if (skillDefs[monster.slotConfig[n][0]].kind == 0)
          continue;
        if (skillDefs[monster.slotConfig[n][0]].hasCastEffect)
        {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(skillDefs[monster.slotConfig[n][0]].castEffectId).append(".sprite").toString(), skillDefs[monster.slotConfig[n][0]].castEffectId);
        }

        if (skillDefs[monster.slotConfig[n][0]].hitEffectId >= 0) {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(skillDefs[monster.slotConfig[n][0]].hitEffectId).append(".sprite").toString(), skillDefs[monster.slotConfig[n][0]].hitEffectId);
        }

        if (skillDefs[monster.slotConfig[n][0]].missileId >= 0) {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(this.missileSpriteIds[skillDefs[monster.slotConfig[n][0]].missileId]).append(".sprite").toString(), this.missileSpriteIds[skillDefs[monster.slotConfig[n][0]].missileId]);
        }
      }

    }
  }

  /**
   * Mirrors the checks in loadSkillSprites so the same sprite ids are released. Keep both in step.
   */
  public void unloadSkillSprites()
  {
    for (int k = 0; k < this.units.length; k++) {
      for (int n = 0; n < this.units[k].skills.length; n++) {
        if (this.units[k].skills[n][0] < 0) {
          continue;
        }
        if (skillDefs[this.units[k].skills[n][0]].kind == 0)
          continue;
        if (skillDefs[this.units[k].skills[n][0]].hasCastEffect) {
          Config.loader.unloadSprite(skillDefs[this.units[k].skills[n][0]].castEffectId);
        }

        Config.loader.unloadSprite(skillDefs[this.units[k].skills[n][0]].hitEffectId);
        if (skillDefs[this.units[k].skills[n][0]].missileId >= 0) {
          Config.loader.unloadSprite(this.missileSpriteIds[skillDefs[this.units[k].skills[n][0]].missileId]);
        }
      }
    }

    for (int k = 0; k < this.monsterIndices.length; k++) {
      Enemy monster = (Enemy)this.entities[this.monsterIndices[k]];
      for (int n = 0; n < monster.slotConfig.length; n++) {
        if (monster.slotConfig[n][0] < 0) {
          continue;
        }
        if (skillDefs[monster.slotConfig[n][0]].kind == 0)
          continue;
        if (skillDefs[monster.slotConfig[n][0]].hasCastEffect) {
          Config.loader.unloadSprite(skillDefs[monster.slotConfig[n][0]].castEffectId);
        }

        if (skillDefs[monster.slotConfig[n][0]].hitEffectId >= 0) {
          Config.loader.unloadSprite(skillDefs[monster.slotConfig[n][0]].hitEffectId);
        }

        if (skillDefs[monster.slotConfig[n][0]].missileId >= 0) {
          Config.loader.unloadSprite(this.missileSpriteIds[skillDefs[monster.slotConfig[n][0]].missileId]);
        }
      }
    }
  }

  public void loadFixedSprites() {
    Config.loader.loadSprite("/s/201.sprite", 201);
    Config.loader.loadSprite("/s/298.sprite", 298);

    Config.loader.loadSprite("/s/299.sprite", 299);

    Config.loader.loadSprite("/s/306.sprite", 306);

    Config.loader.loadSprite("/s/202.sprite", 202);

    Config.loader.loadSprite("/s/203.sprite", Pickup.BAG_SPRITE);

    Config.loader.loadSprite("/s/217.sprite", 217);

    Config.loader.loadSprite("/s/218.sprite", 218);

    Config.loader.loadSprite("/s/219.sprite", 219);

    Config.loader.loadSprite("/s/220.sprite", 220);

    Config.loader.loadSprite("/s/297.sprite", Entity.MARKER_SPRITE);
    Config.loader.loadSprite("/s/305.sprite", 305);

  }

  /**
   * Must release exactly the ids loaded in loadFixedSprites.
   */
  public void unloadFixedSprites()
  {
    Config.loader.unloadSprite(201);
    Config.loader.unloadSprite(298);
    Config.loader.unloadSprite(299);
    Config.loader.unloadSprite(306);
    Config.loader.unloadSprite(202);
    Config.loader.unloadSprite(Pickup.BAG_SPRITE);
    Config.loader.unloadSprite(217);
    Config.loader.unloadSprite(218);
    Config.loader.unloadSprite(219);
    Config.loader.unloadSprite(220);
    Config.loader.unloadSprite(Entity.MARKER_SPRITE);
    Config.loader.unloadSprite(305);

  }

  public void loadUiImages()
  {
    int[] imageIds = { 0, 1, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 37, 39, 40, 42 };

    ImageLoader.loadImages(Renderer.images, imageIds, "n");
  }
  /**
   * Unloads the same image list that loadUiImages loads.
   */
  public void unloadUiImages() {
    int[] imageIds = { 0, 1, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 37, 39, 40, 42 };

    ImageLoader.unloadImages(Renderer.images, imageIds);
  }
  public void loadStageImages() {
    // A levelFileId not listed loads no stage tiles.
    switch (levelFileId) {
      case 2:
      case 7:
      case 10:
      case 11:
      case 20:
      case 21:
        int[] cloudImageIds = { 2, 3 };
        ImageLoader.loadImages(Renderer.images, cloudImageIds, "n");
        break;
      case 3:
      case 5:
      case 9:
      case 12:
      case 17:
        int[] bannerImageIds = { 4 };
        ImageLoader.loadImages(Renderer.images, bannerImageIds, "n");
        break;
      case 4:
      case 6:
      case 8:
      case 13:
      case 14:
      case 15:
      case 16:
      case 18:
      case 19:
      case 22:
        int[] sparkleImageIds = { 41 };
        ImageLoader.loadImages(Renderer.images, sparkleImageIds, "n");
    }
  }

  public void unloadStageImages()
  {
    // Union of all the stage tile sets, loaded without the "n" argument.
    int[] stageImageIds = { 2, 3, 4, 41 };

    ImageLoader.unloadImages(Renderer.images, stageImageIds);

  }

  public void drawMap(Graphics g, int x, int y)
  {
    int t_minX = x / 16;
    int t_minY = y / 16;
    int t_maxX = (x + MainCanvas.screenWidth) / 16;
    int t_maxY = (y + MainCanvas.screenHeight) / 16;

    // The first draw after needsRedraw fills the whole visible tile range and records it, and
    // later calls only add strips.
    if (this.needsRedraw) {
      this.needsRedraw = false;
      drawTiles(t_minX, t_minY, t_maxX, t_maxY);

      this.bufferedMinCol = t_minX;
      this.bufferedMinRow = t_minY;
      this.bufferedMaxCol = t_maxX;
      this.bufferedMaxRow = t_maxY;
    }

    // only the newly exposed columns and rows are redrawn into the buffer
    if (t_minX != this.bufferedMinCol || t_maxX != this.bufferedMaxCol) {
      // Only one side per axis is filled in each call. The new strip runs from one past the old
      // edge to the new edge, so scrolling right from tiles 0..11 to 1..12 draws only column 12.
      if (t_maxX > this.bufferedMaxCol) {
        drawTiles(1 + this.bufferedMaxCol, t_minY, t_maxX, t_maxY);
      } else if (t_minX < this.bufferedMinCol) {
        drawTiles(t_minX, t_minY, -1 + this.bufferedMinCol, t_maxY);
      }
      this.bufferedMinCol = t_minX;
      this.bufferedMaxCol = t_maxX;
    }
    if (t_minY != this.bufferedMinRow || t_maxY != this.bufferedMaxRow) {
      if (t_maxY > this.bufferedMaxRow)
        drawTiles(t_minX, 1 + this.bufferedMaxRow, t_maxX, t_maxY);
      else if (t_minY < this.bufferedMinRow) {
        drawTiles(t_minX, t_minY, t_maxX, -1 + this.bufferedMinRow);
      }
      this.bufferedMinRow = t_minY;
      this.bufferedMaxRow = t_maxY;
    }

    // the buffer wraps around, so the visible area may be split into up to four pieces
    int minX2 = x % this.bufferWidth;
    int minY2 = y % this.bufferHeight;
    int maxX2 = (x + MainCanvas.screenWidth) % this.bufferWidth;
    int maxY2 = (y + MainCanvas.screenHeight) % this.bufferHeight;

    // A screen edge that lands on a lower buffer position than the opposite edge has wrapped. With
    // bufferWidth 208, x = 100 and width 176, minX2 is 100 and maxX2 is 68. The copy then splits
    // into 108 pixels from 100..207 and 68 pixels from 0, placed at screen x 108.
    if (maxX2 > minX2) {
      if (maxY2 > minY2) {
        drawBackground(g, minX2, minY2, MainCanvas.screenWidth, MainCanvas.screenHeight, 0, 0);
      } else {
        drawBackground(g, minX2, minY2, MainCanvas.screenWidth, MainCanvas.screenHeight - maxY2, 0, 0);

        drawBackground(g, minX2, 0, MainCanvas.screenWidth, maxY2, 0, MainCanvas.screenHeight - maxY2);

      }

    }
    else if (maxY2 > minY2) {
      drawBackground(g, minX2, minY2, MainCanvas.screenWidth - maxX2, MainCanvas.screenHeight, 0, 0);

      drawBackground(g, 0, minY2, maxX2, MainCanvas.screenHeight, MainCanvas.screenWidth - maxX2, 0);

    }
    else {
      drawBackground(g, minX2, minY2, MainCanvas.screenWidth - maxX2, MainCanvas.screenHeight - maxY2, 0, 0);

      drawBackground(g, minX2, 0, MainCanvas.screenWidth - maxX2, maxY2, 0, MainCanvas.screenHeight - maxY2);

      drawBackground(g, 0, minY2, maxX2, MainCanvas.screenHeight - maxY2, MainCanvas.screenWidth - maxX2, 0);

      drawBackground(g, 0, 0, maxX2, maxY2, MainCanvas.screenWidth - maxX2, MainCanvas.screenHeight - maxY2);
    }
  }

  public void drawTiles(int t_minX, int t_minY, int t_maxX, int t_maxY)
  {
    // Tile coordinates become pixels and are folded into the buffer with the same modulo drawMap
    // uses, so tiles land where the wrapped copy reads them.
    int shiftX = (t_minX << 4) % this.bufferWidth;
    int shiftY = (t_minY << 4) % this.bufferHeight;

    // Rows and columns past the end of tileMap are skipped, so the map edge leaves older buffer
    // content in place.
    for (int n = t_minY; (n <= t_maxY) && (n < this.tileMap.length); n++)
    {
      int shiftXTemp = shiftX;
      for (int n2 = t_minX; (n2 <= t_maxX) && (n2 < this.tileMap[n].length); n2++) {
        short imgId = this.tileMap[n][n2];
        // A tile value of 255 has no image and is painted as a solid black 16x16 cell.
        if (imgId != 255) {
          this.backGraphics.drawImage(this.tileImages[imgId], shiftXTemp, shiftY, 0);
        }
        else {
          this.backGraphics.setColor(0);
          this.backGraphics.fillRect(shiftXTemp, shiftY, 16, 16);
        }
        shiftXTemp += 16;
        // Each step moves 16 pixels and wraps back to the buffer start, the same way the copy in
        // drawMap wraps.
        if (shiftXTemp >= this.bufferWidth)
          shiftXTemp -= this.bufferWidth;
      }
      shiftY += 16;
      if (shiftY >= this.bufferHeight)
        shiftY -= this.bufferHeight;
    }
  }

  /**
   * In the drawMap calls, bufferX and bufferY are positions inside the wrapped buffer, and destX and destY are
   * where that piece lands on the screen.
   */
  public void drawBackground(Graphics g, int bufferX, int bufferY, int width, int height, int destX, int destY) {
    Renderer.drawSprite(g, this.backgroundImage, destX, destY, width, height, bufferX, bufferY);
  }

    private int shakeX;
    private int shakeY;

    /**
     * Draws one frame: the world, the unit card, then the overlay for currentState, then the shake
     * flash. The camera offsets added for the shake are removed before returning.
     */
    public void drawScreen(Graphics graphics) {
        // The first call after screenReady is cleared only sets the flag and draws nothing, so one frame
        // is always skipped.
        if (!this.screenReady) {
            this.screenReady = true;
            return;
        }
        // States 52 and 51 replace everything with a full-screen fill and one centred message, in
        // whatever colour graphics already holds.
        if (this.currentState == 52) {
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Renderer.textRenderer.drawText(graphics, textTables[9][10], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 2, -1, 0, 16777215);
            return;
        }
        if (this.currentState == 51) {
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Renderer.textRenderer.drawText(graphics, textTables[9][21], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 2, -1, 0, 16777215);
            return;
        }
        // nothing is drawn while the first action step is running
        if (this.actionSteps == null || !this.actionSteps[0].parallel) {
            // A hit starts 8 frames of shake.
            if (this.criticalLanded) {
                this.shakeFrames = 8;
                this.criticalLanded = false;
            }

            // Every 5 combo points start a shake lasting the frames left on comboTimer. The
            // remainder carries over, so a count of 7 becomes 2.
            if (this.comboCount >= 5) {
                this.shakeFrames = this.comboTimer;
                this.comboCount -= 5;
            }

            //随机抖屏效果
            if (this.shakeFrames > 0) {
                // The offset of 0..9 px is added to the shared camera before drawWorld. It must be
                // subtracted again in this same frame, or the camera drifts.
                this.shakeX = ImageLoader.random(10);
                this.shakeY = ImageLoader.random(10);
                cameraX += this.shakeX;
                cameraY += this.shakeY;
            }

            // Drawn first so that the cards and panels below land on top of the world.
            drawWorld(graphics);
            // The unit card is skipped for states 1, 2, 4, 5 and 46.
            if (this.currentState != 2 && this.currentState != 4 && this.currentState != 5 && this.currentState != 1 && this.currentState != 46) {
                drawUnitCard(graphics, 0, 0);
            }

            // The clip is reset because the world and card drawing may narrow it, and the panels
            // below assume the full screen.
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            switch (this.currentState) {
                case 0:
                case 6:
                    if (this.units[this.playerIndex] != null) {
                        this.units[this.playerIndex].draw(graphics);
                    }
                    if (this.messageQueue.size() > 0) {
                        drawMessageBar(graphics);
                    }
                    drawHotkeyBar(graphics);
                // States 0 and 6 fall through into these empty cases and stop at their break.
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    drawSystemMenu(graphics, dialogX, dialogY);
                    break;
                case 4:
                    drawDialogueBox(graphics);
                    break;
                case 5:
                    drawMessageBox(graphics, this.dialog.textLines[this.dialog.index]);
                    break;
                case 7:
                    drawUnitPanel(graphics, dialogX, dialogY);
                    break;
                case 8:
                    drawSkillPanel(graphics, dialogX, dialogY);
                    break;
                case 9:
                    drawSkillPanel(graphics, dialogX, dialogY);
                    drawSkillOptions(graphics, dialogX, dialogY);
                    break;
                case 10:
                    drawSkillPanel(graphics, dialogX, dialogY);
                    drawHotkeyPicker(graphics, dialogX, dialogY);
                    break;
                case 11:
                    drawSkillPanel(graphics, dialogX, dialogY);
                    drawSkillOptions(graphics, dialogX, dialogY);
                    drawSkillDescription(graphics);
                    break;
                case 12:
                    drawFiveOptionMenu(graphics, dialogX, dialogY);
                    break;
                case 13:
                    drawInventory(graphics, dialogX, dialogY);
                    drawItemDescription(graphics);
                    break;
                case 14:
                    drawInventory(graphics, dialogX, dialogY);
                    drawQuickSlotPicker(graphics, dialogX, dialogY);
                    break;
                case 15:
                case 47:
                    drawInventory(graphics, dialogX, dialogY);
                    break;
                case 16:
                    drawFourOptionMenu(graphics, dialogX, dialogY);
                    break;
                case 17:
                    drawTwoOptionMenu(graphics, dialogX, dialogY);
                    break;
                case 18:
                    drawOneOptionMenu(graphics, dialogX, dialogY);
                    break;
                case 19:
                    drawShopItemMenu(graphics, dialogX, dialogY);
                    break;
                case 20:
                    drawShopBagItemMenu(graphics, dialogX, dialogY);
                    break;
                case 21:
                case 23:
                    drawShopScreen(graphics, dialogX, dialogY);
                    drawTradeQuantityBar(graphics);
                    break;
                case 22:
                    drawShopScreen(graphics, dialogX, dialogY);
                    drawItemDescription(graphics);
                    break;
                case 24:
                case 28:
                case 30:
                case 42:
                case 43:
                    drawStorageScreen(graphics, dialogX, dialogY);
                    break;
                case 25:
                    drawStorageBagItemMenu(graphics, dialogX, dialogY);
                    break;
                case 26:
                    drawStorageItemMenu(graphics, dialogX, dialogY);
                    break;
                case 27:
                    drawStorageScreen(graphics, dialogX, dialogY);
                    drawItemDescription(graphics);
                    break;
                case 29:
                    drawStorageScreen(graphics, dialogX, dialogY);
                    drawQuantityBar(graphics);
                    break;
                case 31:
                    drawStorageScreen(graphics, dialogX, dialogY);
                    drawQuantityBar(graphics);
                    break;
                case 32:
                    drawTwoLinePanel(graphics);
                    break;
                case 33:
                    drawUpgradeResult(graphics);
                    break;
                case 34:
                    drawMessageBox(graphics, messageLines);
                    break;
                case 35:
                    drawPauseMenu(graphics, dialogX, (MainCanvas.screenHeight - 170) / 2, 176, 170);
                    break;
                case 36:
                case 37:
                case 44:
                    drawSaveSlotPanel(graphics, dialogX, dialogY);
                    break;
                case 38:
                    drawMusicMenu(graphics, dialogX, (MainCanvas.screenHeight - 110) / 2, 176, 110);
                    break;
                case 39:
                    drawHelpPage(graphics, dialogX, dialogY);
                    break;
                case 40:
                    drawThreeOptionMenu(graphics, dialogX, dialogY);
                    break;
                case 41:
                    // With returnState at 47, the inventory is shown under the bar, as in state 47.
                    // Otherwise the item panel is shown.
                    if (this.returnState == 47) {
                        drawInventory(graphics, dialogX, dialogY);
                    } else {
                        drawStorageScreen(graphics, dialogX, dialogY);
                    }
                    drawQuantityBar(graphics);
                    break;
                case 45:
                    drawWorldMap(graphics, dialogX, dialogY);
                    break;
                case 46:
                    drawMissionPanel(graphics, dialogX, dialogY);
                    break;
                case 48:
                    drawShopScreen(graphics, dialogX, dialogY);
                    break;
                case 49:
                    drawQuestLog(graphics, dialogX, dialogY);
                    break;
                case 53:
                    drawSaveLoadMenu(graphics, dialogX, (MainCanvas.screenHeight - 110) / 2, 176, 110);
                    break;
                case 54:
                    Renderer.fillRect(graphics, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
                    MainCanvas.instance.drawWrappedText(graphics, new String[]{"是否回到主菜单"}, 0, 16777215, 13, 0, MainCanvas.screenWidth - 26, MainCanvas.screenHeight, 17);
                    Renderer.drawSprite(graphics, Renderer.images[12], 0, 0 + MainCanvas.screenHeight - 19, 19, 19, 0, 0);
                    Renderer.drawSprite(graphics, Renderer.images[12], 0 + MainCanvas.screenWidth - 19, 0 + MainCanvas.screenHeight - 19, 19, 19, 19, 0);
            }

            // The clip is reset again so the flash overlay is not cut by the last panel's clip.
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (this.shakeFrames > 0) {
                int width;
                int height;
                // The flash is drawn only while the counter is odd, so it blinks. A count starting
                // at 8 flashes on 7, 5, 3 and 1.
                if (this.shakeFrames % 2 == 1) {
                    width = 180;
                    height = 180;
                    // One 180x180 quarter is mirrored or rotated into four quadrants around the
                    // screen centre. The anchors put the quarters at bottom-left, top-right,
                    // top-left and bottom-right, giving a 360x360 frame.
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 2, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 24);
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 1, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 36);
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 3, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 40);
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 0, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 20);
                }

                // This undoes the camera offset added before drawWorld and decrements the shake.
                // The shake stops when the counter reaches 0.
                cameraX -= this.shakeX;
                cameraY -= this.shakeY;
                this.shakeX = 0;
                this.shakeY = 0;
                --this.shakeFrames;
            }

            // The combo window runs down one frame per draw, and it is also the length of the next
            // combo shake.
            if (this.comboTimer > 0) {
                --this.comboTimer;
            }

        }
    }

    /**
     * World map view. The map origin is the dialog centre (88, 102) plus mapOffsetX/Y and scroll.
     * Markers and pins are placed relative to that same origin.
     */
    private void drawWorldMap(Graphics g, int x, int y) {
        this.worldMapGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Renderer.fillRect(this.worldMapGraphics, 6301277, 0, 0, 176, 170, 0);
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        Renderer.drawSprite(g, Renderer.images[16], x + 69, y + 2, 37, 20, 0, 80);
        Config.loader.paint(this.worldMapGraphics, 88 + this.mapOffsetX + this.scrollX, 102 + this.mapOffsetY + this.scrollY, -1, 304, 0, 0, false, false);
        Renderer.fillRect(this.worldMapGraphics, 8650821, 88 + this.scrollX - 10, 102 + this.scrollY - 10, 21, 21, 0);

        int offsetX;
        int offsetY;
        // the vector holds x/y pairs
        for (int i = 0; i < this.missionMarkers.size(); i += 2) {
            // The vector must have even size. An odd element count makes elementAt(i + 1) throw.
            offsetX = (Integer) this.missionMarkers.elementAt(i);
            offsetY = (Integer) this.missionMarkers.elementAt(i + 1);
            Renderer.drawSprite(this.worldMapGraphics, Renderer.images[36], 88 + this.mapOffsetX + this.scrollX + offsetX - 3, 102 + this.mapOffsetY + this.scrollY + offsetY - 18, 9, 25, 0, 0);
        }

        // The 6x6 marker is centred by the -3 offsets. It alternates between two frames every 4
        // draws.
        Renderer.drawSprite(this.worldMapGraphics, Renderer.images[35], 88 + this.markerX - 3 + this.scrollX, 102 + this.markerY - 3 + this.scrollY, 6, 6, MainCanvas.frameCount / 4 % 2 == 0 ? 0 : 6, 0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(worldMapImage, 88 + x, 102 + y - 2, 3);

        // Each arrow is shown only while scrolling can still go that way, with scroll kept between
        // scrollMinX/Y and scrollMaxX/Y.
        if (this.scrollMaxX > this.scrollX) {
            Renderer.drawArrow(g, Renderer.images[13], 1, x + 4, y + 96, 170, 4);
        }

        if (this.scrollMinX < this.scrollX) {
            Renderer.drawArrow(g, Renderer.images[13], 1, x + 4, y + 96, 170, 8);
        }

        if (this.scrollMaxY > this.scrollY) {
            Renderer.drawArrow(g, Renderer.images[13], 3, x + 88 - 10, y + 102 - 87, 170, 16);
        }

        if (this.scrollMinY < this.scrollY) {
            Renderer.drawArrow(g, Renderer.images[13], 3, x + 88 - 10, y + 102 - 87, 170, 32);
        }

    }

    private void drawMissionPanel(Graphics graphics, int x, int y) {
        this.drawPanel(graphics, x, y, 176, 204, false);
        // completedMission must be a valid mission index here. Its initial -1 would throw.
        this.drawSelectionList(graphics, x + 10, y + 39, missions[completedMission].rewards.length, this.choiceIndex, this.listFirstRow);
    }

    /**
     * Draws up to count rows starting at list entry first. Rows are 42 px apart and each box is 32
     * px tall. selected is an absolute index, so the highlighted row is selected - first.
     */
    public void drawSelectionList(Graphics graphics, int x, int y, int count, int selected, int first) {
        for (int i = 0; i < count; ++i) {
            drawFrame(graphics, x + this.listOffsetX, y + this.listOffsetY + 5 + 42 * i, 158, 32, i == selected - first ? 11303424 : 9450752);
            // The text block is centred in the 32 px box at 16 px per line. One line gives
            // (32-16)/2 + 2 = 10. Two lines give (32-32)/2 + 2 = 2. textBlocks, textBlockPageLines and
            // textBlockFirstLine must all have entries up to first + count - 1.
            Renderer.textRenderer.drawTextBlock(graphics, textBlocks[i + first], textBlockPageLines[i + first], textBlockFirstLine[i + first], x + this.listOffsetX + 78, y + this.listOffsetY + 5 + i * 42 + (32 - (textBlocks[i + first].length > 1 ? textBlockPageLines[i + first] : 1) * 16) / 2 + 2, 2, -1, 0, 16777215);
            if (i == selected - first) {
                Renderer.drawSprite(graphics, Renderer.images[20], x + this.listOffsetX + 10 + this.bobOffsets[MainCanvas.frameCount / 4 % 4], y + this.listOffsetY + 5 + i * 42 + 10, 14, 12, 0, 0);
            }

            // stop after the last visible row
            if (i == listVisibleRows - 1) {
                // When listVisibleRows is zero or less this never fires, and all count rows are drawn.
                break;
            }
        }

    }

    public void drawQuantityBar(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 16 - 26) / 2, MainCanvas.screenWidth, 42, true);
        Renderer.textRenderer.drawText(graphics, textTables[9][4], MainCanvas.screenWidth / 2 - 35, (MainCanvas.screenHeight - 16) / 2 + 2, 2, -1, 0, 16777215);
        Renderer.drawNumber(graphics, this.quantity, MainCanvas.screenWidth / 2 + 28, (MainCanvas.screenHeight - 16) / 2 + 2, 0, Renderer.images[18]);
        Renderer.drawArrow(graphics, Renderer.images[31], 1, MainCanvas.screenWidth / 2 - 5, (MainCanvas.screenHeight - 16) / 2 + 1, 48, 12);
    }

    public void drawTradeQuantityBar(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 16 - 26) / 2, MainCanvas.screenWidth, 42, true);
        Renderer.textRenderer.drawText(graphics, textTables[9][4], MainCanvas.screenWidth / 2 - 70, (MainCanvas.screenHeight - 16) / 2 + 2, 2, -1, 0, 16777215);
        Renderer.drawNumber(graphics, this.quantity, MainCanvas.screenWidth / 2 - 16, (MainCanvas.screenHeight - 16) / 2 + 2, 0, Renderer.images[18]);
        Renderer.textRenderer.drawText(graphics, textTables[9][71], MainCanvas.screenWidth / 2 + 16, (MainCanvas.screenHeight - 16) / 2 + 2, 2, -1, 0, 16777215);
        Renderer.drawNumber(graphics, this.totalPrice, MainCanvas.screenWidth / 2 + 85, (MainCanvas.screenHeight - 16) / 2 + 2, 0, Renderer.images[18]);
        Renderer.drawArrow(graphics, Renderer.images[31], 1, MainCanvas.screenWidth / 2 - 50, (MainCanvas.screenHeight - 16) / 2 + 1, 48, 12);
    }

    public void drawQuestLog(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 39, y + 4, 98, 24, 9450752);
        Renderer.textRenderer.drawText(graphics, textTables[22][4], x + 88, y + 4 + 4 + 2, 2, -1, 0, 16777215);

        // Two tabs, selected by cursorCol (0 or 1), 68 px apart.
        for (int i = 0; i < 2; ++i) {
            if (this.cursorCol == i) {
                drawFrame(graphics, x + 26 + 68 * i, y + 34, 56, 23, Renderer.images[15], null, 99471, false);
            } else {
                drawFrame(graphics, x + 26 + 68 * i, y + 34, 56, 23, 9450752);
            }

            Renderer.textRenderer.drawText(graphics, textTables[9][68 + i], x + 55 + 68 * i, y + 34 + 3 + 2, 2, -1, 0, 16777215);
            Renderer.drawSprite(graphics, Renderer.images[20], x + 18 + this.bobOffsets[MainCanvas.frameCount / 4 % 4] + 68 * this.cursorCol, y + 39, 14, 12, 0, 0);
        }

        drawFrame(graphics, x + 8, y + 68, 160, 108, Renderer.images[15], null, -1, false);
        // questLogIds holds the first tab's entries in indices below firstTabCount and the second
        // tab's entries from firstTabCount on. cursorRow is relative to the current tab. messageLines
        // holds the pre-split lines of the description.
        if (this.questLogIds.length != 0) {
            int line;
            if (this.cursorCol == 0 && this.firstTabCount > 0) {
                Renderer.textRenderer.drawText(graphics, textTables[13][this.questLogIds[this.cursorRow]], x + 88, y + 85, 2, -1, 0, 16767922);

                for (line = 0; line < messageLines.length; ++line) {
                    Renderer.textRenderer.drawText(graphics, messageLines[line], x + 10, y + 105 + line * 16, 0, -1, 0, 16767922);
                }

                // The up/down arrow appears only when the tab has more than one entry.
                if (this.firstTabCount > 1) {
                    Renderer.drawArrow(graphics, Renderer.images[13], 3, x + 88 - 7, y + 70, 105, 48);
                }
            } else if (this.cursorCol == 1 && this.questLogIds.length - this.firstTabCount > 0) {
                Renderer.textRenderer.drawText(graphics, textTables[13][this.questLogIds[this.cursorRow + this.firstTabCount]], x + 88, y + 85, 2, -1, 0, 16767922);

                for (line = 0; line < messageLines.length; ++line) {
                    Renderer.textRenderer.drawText(graphics, messageLines[line], x + 10, y + 105 + line * 16, 0, -1, 0, 16767922);
                }

                if (this.questLogIds.length - this.firstTabCount > 1) {
                    Renderer.drawArrow(graphics, Renderer.images[13], 3, x + 88 - 7, y + 70, 105, 48);
                }
            }
        }

    }

    public void drawTwoLinePanel(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 64 - 26) / 2, MainCanvas.screenWidth, 90, true);
        Renderer.textRenderer.drawText(graphics, messageLines[0], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - 64) / 2 + 8, 2, -1, 0, 16777215);
        Renderer.textRenderer.drawText(graphics, messageLines[1], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - 64) / 2 + 32 + 8, 2, -1, 0, 16777215);
    }

    public void drawUpgradeResult(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 32 - 36) / 2, MainCanvas.screenWidth, 68, false);
        Renderer.textRenderer.drawText(graphics, textTables[9][62], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 16 + 2, 2, -1, 0, 16777215);
        // This needs the player's unit to hold a first item.
        Renderer.textRenderer.drawText(graphics, textTables[5][this.units[this.playerIndex].equipment[0].id], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 2, 2, -1, 0, 16777215);
    }

    public void drawItemDescription(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 64 - 10) / 2, MainCanvas.screenWidth, 90, false);
        // selectedItem must be set before any state that draws this confirm.
        Renderer.textRenderer.drawText(graphics, textTables[5][selectedItem.id], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - 64) / 2 + 10, 2, -1, 0, 16777215);
        drawTextBox(graphics, 11, (MainCanvas.screenHeight - 64) / 2 + 10 + 16, MainCanvas.screenWidth - 10 - 12, 32, 0, 2, -1, 0, 16777215);
        Renderer.drawArrow(graphics, Renderer.images[13], 3, (MainCanvas.screenWidth - 12) / 2, MainCanvas.screenHeight / 2 + 42, 0, 32);
    }

    /**
     * Two quick item slots, 51 px apart. The pointer follows slotCursor (0 or 1).
     */
    public void drawQuickSlotPicker(Graphics graphics, int x, int y) {
        drawPanel(graphics, x + 31, y + 46, 114, 112, true);

        for (int i = 0; i < 2; ++i) {
            Renderer.drawSprite(graphics, Renderer.images[23], x + 31 + 23 + i * 51, y + 46 + 41, 18, 18, 0, 0);
            // A negative slot value means the slot is empty, and only its frame is drawn.
            if (this.units[this.playerIndex].quickItems[i] >= 0) {
                Renderer.drawSprite(graphics, Renderer.images[27], x + 31 + 23 + i * 51, y + 46 + 41, 18, 18, Item.iconOf(this.units[this.playerIndex].quickItems[i]) * 18, 0);
            }

            Renderer.drawSprite(graphics, Renderer.images[11], x + 31 + 27 + i * 51, y + 46 + 59, 11, 11, i * 11, 0);
        }

        Renderer.drawSprite(graphics, Renderer.images[20], x + 31 + 12 + this.slotCursor * 51 + this.bobOffsets[MainCanvas.frameCount / 4 % 4], y + 46 + 43, 14, 12, 0, 0);
    }

    /**
     * Four skill hotkey slots, 27 px apart. The pointer follows slotCursor (0..3).
     */
    public void drawHotkeyPicker(Graphics graphics, int x, int y) {
        drawPanel(graphics, x + 31, y + 46, 114, 112, true);
        // These pick frames 0, 2, 6 and 8 from the 11 px wide label strip.
        int[] keyLabelFrames = new int[]{0, 2, 6, 8};

        for (int i = 0; i < 4; ++i) {
            Renderer.drawSprite(graphics, Renderer.images[7], x + 31 + 5 + i * 27, y + 46 + 38, 23, 23, 0, 0);
            // An icon is drawn only when the slot's kind is 0 and its item index is 0 or more. The
            // index must be valid in skillDefs.
            if (this.units[this.playerIndex].skillSlots[i][0] == 0 && this.units[this.playerIndex].skillSlots[i][1] >= 0) {
                Renderer.drawSprite(graphics, Renderer.images[26], x + 31 + 8 + i * 27, y + 46 + 41, 17, 17, skillDefs[this.units[this.playerIndex].skillSlots[i][1]].iconIndex * 17, 0);
            }

            Renderer.drawSprite(graphics, Renderer.images[10], x + 31 + 11 + i * 27, y + 46 + 61, 11, 11, keyLabelFrames[i] * 11, 0);
        }

        Renderer.drawSprite(graphics, Renderer.images[20], x + 31 - 3 + this.slotCursor * 27 + this.bobOffsets[MainCanvas.frameCount / 4 % 4], y + 46 + 43, 14, 12, 0, 0);
    }

    /**
     * Skill grid. Each row of GameData.skillGrid is split into a left half at x 14 and a right half at x 94,
     * with cells 23 px apart and rows 36 px apart. Rows need at least 2 cells, or the modulo by
     * length / 2 divides by zero.
     */
    public void drawSkillPanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 8, y + 20, 160, 106, 793903);

        int row;
        int col;
        for (row = 0; row < 2; ++row) {
            Renderer.drawSprite(graphics, Renderer.images[6], x + 24 + 80 * row, y + 48, 50, 50, 0, 0);
        }

        // each row is split into a left and a right half
        for (row = 0; row < GameData.skillGrid.length; ++row) {
            for (col = 0; col < GameData.skillGrid[row].length; ++col) {
                // A cell whose item index is negative is empty and draws nothing.
                if (GameData.skillGrid[row][col][1] >= 0) {
                    // For a 4-cell row, half is 2. Cell 3 is in the right half at 94 + (3 % 2) *
                    // 23 = 117. The icon is inset 3 px inside the 23 px frame.
                    Renderer.drawSprite(graphics, Renderer.images[7], x + (col < GameData.skillGrid[row].length / 2 ? 14 : 94) + col % (GameData.skillGrid[row].length / 2) * 23, y + 26 + row * 36, 23, 23, 0, 0);
                    Renderer.drawSprite(graphics, Renderer.images[26], x + (col < GameData.skillGrid[row].length / 2 ? 17 : 97) + col % (GameData.skillGrid[row].length / 2) * 23, y + 29 + row * 36, 17, 17, skillDefs[GameData.skillGrid[row][col][1]].iconIndex * 17, 0);
                    // The owned count is shown only when above zero. Disabled items get an overlay
                    // on the icon.
                    if (this.units[this.playerIndex].skills[GameData.skillGrid[row][col][1]][1] > 0) {
                        Renderer.drawNumber(graphics, this.units[this.playerIndex].skills[GameData.skillGrid[row][col][1]][1], x + (col < GameData.skillGrid[row].length / 2 ? 35 : 115) + col % (GameData.skillGrid[row].length / 2) * 23, y + 40 + row * 36, 0, Renderer.images[19]);
                    }

                    if (!this.units[this.playerIndex].reachable[GameData.skillGrid[row][col][1]]) {
                        Renderer.drawSprite(graphics, Renderer.images[32], x + (col < GameData.skillGrid[row].length / 2 ? 17 : 97) + col % (GameData.skillGrid[row].length / 2) * 23, y + 29 + row * 36, 17, 17, 0, 0);
                    }
                }
            }
        }

        // The cursor uses row 0's length, so every row must have the same length as row 0.
        Renderer.drawArrow(graphics, Renderer.images[20], 0, x + (this.cursorCol < GameData.skillGrid[0].length / 2 ? 5 : 85) + this.cursorCol % (GameData.skillGrid[0].length / 2) * 23, y + 30 + this.cursorRow * 36, 0, 4);

        for (row = 0; row < 2; ++row) {
            drawFrame(graphics, x + 8, y + 130 + row * 27, 160, 22, 34449);
        }

        // The name and price lookups use the cursor cell's item index directly, so the cursor must
        // never rest on an empty cell.
        Renderer.textRenderer.drawText(graphics, textTables[11][GameData.skillGrid[this.cursorRow][this.cursorCol][1]], x + 20, y + 132 + 1 + 2, 0, -1, 0, 16777215);
        Renderer.textRenderer.drawText(graphics, textTables[9][13], x + 90, y + 132 + 1 + 2, 0, -1, 0, 16777215);
        Renderer.textRenderer.drawText(graphics, Renderer.textRenderer.number(Combat.mpCost(this.units[this.playerIndex].skills[GameData.skillGrid[this.cursorRow][this.cursorCol][1]][1], skillDefs[GameData.skillGrid[this.cursorRow][this.cursorCol][1]])), x + 146, y + 132 + 1 + 2, 0, -1, 0, 16777215);
        Renderer.textRenderer.drawText(graphics, textTables[9][15], x + 20, y + 159 + 1 + 2, 0, 1, 5902871, 14927477);
        Renderer.drawValue(graphics, this.units[this.playerIndex].skillPoints, x + 95, y + 159 + 1 + 2, 0, Renderer.images[18]);
    }

    /**
     * Draws a 25x13 label with the value 30 px to its right.
     */
    public static void drawCaption(Graphics graphics, int value, int x, int y) {
        Renderer.drawSprite(graphics, Renderer.images[17], x, y, 25, 13, 0, 0);
        Renderer.drawValue(graphics, value, x + 30, y + 1, 0, Renderer.images[18]);
    }

    private int cameraRow;
    public int visibleRows,
            visibleCols;

    public void drawUnitPanel(Graphics g, int x, int y) {
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 0x60265D, true);
        // Unit portrait
        Renderer.drawSprite(g, Renderer.hudImages[1], x + 3, y + 11, 100, 145, 5, 0);
        Renderer.drawSprite(g, Renderer.images[25], x + 3, y + 157, 54, 19, 0, 0);
        drawCaption(g, units[playerIndex].level,
                x + 20, y + 182);
        // Experience bar
        drawBar(g, x + 75, y + 187,
                units[playerIndex].experience, units[playerIndex].nextExperience,
                76, 7, 0x0D0D10, 0xFACB4C);
        Renderer.drawRatio(g, x + 75 + 34, y + 179,
                Renderer.images[19], Renderer.images[8], 2, -1, 3,
                units[playerIndex].experience,
                units[playerIndex].nextExperience);
        // Stat labels
        for (int i = 0; i < 9; i++) {
            // The ninth row shows entry 9, so entry 8 of this table is never drawn here.
            Renderer.textRenderer.drawText(g, textTables[8][i == 8 ? 9 : i],
                    x + 75 + 18, y + 7 + 13 + 16 * i,
                    0, 1, 0x5A1217, 0xE3C675);
        }
        //HP bar
        drawBar(g, x + 120, y + 24,
                units[playerIndex].hp,
                units[playerIndex].savedMaxHp,
                53, 8, 0x222F3C, 0xE05428);
        Renderer.drawRatio(g, x + 120 + 23, y + 20,
                Renderer.images[19], Renderer.images[8], 2, -1, 3,
                units[playerIndex].hp,
                units[playerIndex].savedMaxHp);
        //MP bar
        drawBar(g, x + 120, y + 40,
                units[playerIndex].mp, units[playerIndex].savedMaxMp,
                53, 8, 0x222F3C, 0x007EFF);
        Renderer.drawRatio(g, x + 120 + 23, y + 36,
                Renderer.images[19], Renderer.images[8], 2, -1, 3,
                units[playerIndex].mp,
                units[playerIndex].savedMaxMp);
        // Unit stats
        Renderer.drawNumber(g, units[playerIndex].savedAttack,
                x + 172, y + 53, 0, Renderer.images[18]);
        Renderer.drawNumber(g, units[playerIndex].savedDefense,
                x + 172, y + 69, 0, Renderer.images[18]);
        Renderer.drawNumber(g, units[playerIndex].savedHitRate,
                x + 172, y + 85, 0, Renderer.images[18]);
        Renderer.drawNumber(g, units[playerIndex].savedEvasion,
                x + 172, y + 101, 0, Renderer.images[18]);
        Renderer.drawNumber(g, units[playerIndex].savedStrength,
                x + 147, y + 117, 0, Renderer.images[18]);
        Renderer.drawNumber(g, units[playerIndex].savedAgility,
                x + 147, y + 133, 0, Renderer.images[18]);
        Renderer.drawValue(g, units[playerIndex].title,
                x + 103, y + 164, 0, Renderer.images[18]);
        // Stat point cursor
        if (units[playerIndex].statPoints > 0) {
            // Four buttons in a 2 by 2 grid, 13 pixels apart across and 16 down. Odd columns take
            // the second 11 pixel image.
            for (int i = 0; i < 4; i++) {
                Renderer.drawSprite(g, Renderer.images[16], x + (i % 2 == 0 ? 150 : 163), y + (i / 2 == 0 ? 117 : 133), 11, 11, i % 2 == 0 ? 0 : 11, 0);
            }
            // Renderer.drawSprite leaves a narrowed clip behind, so it is reset before the cursor is drawn.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Transform 5 is Sprite.TRANS_ROT90. The bob cycles through -1, 0, 1, 0 and changes
            // every 4 frames, so one full cycle is 16 frames.
            g.drawRegion(Renderer.images[20], 0, 0, 14, 12, 5, x + 149 + cursorCol * 13,
                    y + 108 + cursorRow * 16 + bobOffsets[MainCanvas.frameCount / 4 % 4],
                    0);
        }
    }

    private void drawWorld(Graphics g) {
        int i, j;
        Actor actor;
        Entity entity;
        FloatingText floatingText;
        Label label;
        // This centres a map that is smaller than the screen. Example: a 240 wide screen and a 200
        // wide map give an offset of 20. A map wider than the screen gives 0, never a negative
        // shift.
        int worldXOffset = Math.max(0, (MainCanvas.screenWidth - this.mapWidth) / 2);
        int worldYOffset = Math.max(0, (MainCanvas.screenHeight - this.mapHeight) / 2);
        // Everything up to the matching translate below is drawn in map space. The bars at the end
        // must be drawn after it is undone, or they would be shifted by the same offset.
        g.translate(worldXOffset, worldYOffset);
        rebuildSpriteLists();
        if (this.backgroundImage != null) {
            drawMap(g, cameraX, cameraY);
        }
        for (i = 0; i < this.groundObjectRows.length; i++) {
            for (j = 0; j < this.groundObjectRows[i].size(); j++) {
                ((Effect) this.groundObjectRows[i].elementAt(j)).draw(g);
            }
        }
        // These actors are drawn at x and y with no camera offset, so their positions are
        // screen positions.
        for (i = 0; i < this.screenCastEffects.size(); i++) {
            actor = (Actor) this.screenCastEffects.elementAt(i);
            if (actor.owner != null) {
                if (!actor.owner.windupDoneB) {
                    Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                            actor.direction, actor.owner.windupFrameB, actor.flipped, false);
                }
            }
        }
        for (i = 0; i < this.screenHitEffects.size(); i++) {
            actor = (Actor) this.screenHitEffects.elementAt(i);
            if (!actor.owner.attackDoneB && actor.owner.attacking) {
                Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                        actor.direction, actor.owner.attackFrameB, actor.flipped, false);
            }
        }
        // Only rows within 8 of the camera row get entities and short effects. Example: cameraRow
        // 3, visibleRows 10 and mapRows 40 give rows 0 to 20, because endRow is exclusive.
        final int startRow = Math.max(this.cameraRow - 8, 0);
        final int endRow = Math.min(this.visibleRows + this.cameraRow + 8,
                this.mapRows);
        // Rows are painted in index order so lower rows overlap higher ones, and within each row
        // the back parts come first, then entities and effects, then the front parts, then the
        // row's effects. actorRows, hitSparkRows and hitEffectRows are indexed by the same row, so
        // each must have at least upperObjectRows.length entries.
        for (i = 0; i < this.upperObjectRows.length; i++) {
            for (j = 0; j < this.actorRows[i].size(); j++) {
                actor = (Actor) this.actorRows[i].elementAt(j);
                if (actor.owner != null) {
                    if (!actor.owner.windupDoneB) {
                        Config.loader.paint(g, actor.x - cameraX,
                                actor.y - cameraY, -1, actor.spriteId, actor.direction,
                                actor.owner.windupFrameB, actor.flipped, false);
                    }
                }
            }
            for (j = 0; j < this.hitEffectRows[i].size(); j++) {
                actor = (Actor) this.hitEffectRows[i].elementAt(j);
                if (!actor.owner.attackDoneB) {
                    Config.loader.paint(g, actor.x - cameraX, actor.y - cameraY,
                            -1, actor.spriteId, actor.direction, actor.owner.attackFrameB,
                            actor.flipped, false);
                }
            }
            if (i >= startRow && i < endRow) {
                // Entities near the visible part of the row
                for (entity = entityRows[i]; entity != null; entity = entity.next) {
                    // The 64 pixel margin keeps sprites that are only partly on screen from
                    // popping out at the edges.
                    if (entity.x >= cameraX - 64
                            && entity.x < cameraX + MainCanvas.screenWidth + 64) {
                        entity.draw(g);
                    }
                }
                // Effects play 8 frames, then are dropped
                for (j = 0; j < this.hitSparkRows[i].size(); j++) {
                    actor = (Actor) this.hitSparkRows[i].elementAt(j);
                    if (actor.frame < 8) {
                        actor.frame = Config.loader.paint(g, actor.x - cameraX,
                                actor.y - cameraY, 299, actor.spriteId, actor.animation,
                                actor.frame, false, false);
                    } else {
                        // Removing shifts the next effect into index j, so j is stepped back to
                        // keep it from being skipped. The paint above returns the next frame, so
                        // an effect is dropped on the first pass after it reaches frame 8.
                        this.hitSparkRows[i].removeElement(actor);
                        j--;
                    }
                }
            }
            for (j = 0; j < this.actorRows[i].size(); j++) {
                actor = (Actor) this.actorRows[i].elementAt(j);
                // Actors without an owner use their own frame
                if (actor.owner == null) {
                    if (actor.active) {
                        Config.loader.paint(g, actor.x - cameraX,
                                actor.y - cameraY, -1, actor.spriteId, actor.animation,
                                actor.frame, actor.flipped, false);
                    }
                } else if (!actor.owner.windupDoneA) {
                    Config.loader.paint(g, actor.x - cameraX, actor.y - cameraY, -1,
                            actor.spriteId, actor.animation, actor.owner.windupFrameA,
                            actor.flipped, false);
                }
            }
            for (j = 0; j < this.hitEffectRows[i].size(); j++) {
                actor = (Actor) this.hitEffectRows[i].elementAt(j);
                if (!actor.owner.attackDoneA) {
                    Config.loader.paint(g, actor.x - cameraX, actor.y - cameraY, -1,
                            actor.spriteId, actor.animation, actor.owner.attackFrameA,
                            actor.flipped, false);
                }
            }
            for (j = 0; j < this.upperObjectRows[i].size(); j++) {
                ((Effect) this.upperObjectRows[i].elementAt(j)).draw(g);
            }
        }
        for (j = 0; j < this.missiles.size(); j++) {
            label = (Label) this.missiles.elementAt(j);
            Config.loader.paint(g, label.x - cameraX, label.y - cameraY, -1,
                    label.animSet, label.animAction, label.frame, label.flipped, false);
        }
        for (j = 0; j < this.screenCastEffects.size(); j++) {
            actor = (Actor) this.screenCastEffects.elementAt(j);
            if (!actor.owner.windupDoneA) {
                Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                        actor.animation, actor.owner.windupFrameA, actor.flipped,
                        false);
            }
        }
        for (j = 0; j < this.screenHitEffects.size(); j++) {
            actor = (Actor) this.screenHitEffects.elementAt(j);
            if (!actor.owner.attackDoneA && actor.owner.attacking) {
                Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                        actor.animation, actor.owner.attackFrameA,
                        actor.flipped, false);
            }
        }
        for (j = 0; j < this.scriptScreenActors.size(); j++) {
            actor = (Actor) this.scriptScreenActors.elementAt(j);
            Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                    actor.animation, actor.frame, actor.flipped, false);
        }
        drawStageLayer(g);
        // Floating texts and the action counter are hidden in states 1, 2, 4, 5 and 46.
        if (this.currentState != 2 && this.currentState != 4 &&
                this.currentState != 5
                && this.currentState != 1 && this.currentState != 46) {
            for (j = 0; j < this.floatingTexts.size(); j++) {
                floatingText = (FloatingText) this.floatingTexts.elementAt(j);
                Renderer.drawFloatingText(g, floatingText);
            }
            if ((this.hitCounter > 0)) {
                Renderer.drawNumber(g, this.hitCounter,
                        MainCanvas.screenWidth - 60, 60, 0, Renderer.images[29]);
                // paint returns the frame to show next, and it is kept here so the animation
                // advances on the next call.
                this.hitCounterFrame = Config.loader.paint(g, MainCanvas.screenWidth - 104, 100,
                        298, 298, 0, this.hitCounterFrame, false, true);
            }
        }
        g.translate(-worldXOffset, -worldYOffset);
        // Earlier draws may have narrowed the clip, so it is opened to the full screen before the
        // bars.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        //Top Bar
        fillRect(g, 0, 0, 0, MainCanvas.screenWidth, worldYOffset, 0);
        //Bottom Bar
        fillRect(g, 0, 0, MainCanvas.screenHeight - worldYOffset,
                MainCanvas.screenWidth, worldYOffset, 0);
        //Left Bar
        fillRect(g, 0, 0, 0, worldXOffset, MainCanvas.screenHeight, 0);
        //Right Bar
        fillRect(g, 0, MainCanvas.screenWidth - worldXOffset, 0, worldXOffset,
                MainCanvas.screenHeight, 0);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int width,
                                int height, int alignX) {
        g.setColor(color);
        if (alignX == 0) {
            g.fillRect(x, y, width, height);
        } else {
            // A nonzero alignX centres the rectangle on x. Example: x 100 and width 40 fill 80 to
            // 120.
            g.fillRect(x - width / 2, y, width, height);
        }
    }

    private void drawStageLayer(Graphics g) {
        // levelFileId picks the overlay drawn over the world. Values not listed draw nothing.
        switch (levelFileId) {
            case 2:
            case 7:
            case 10:
            case 11:
            case 20:
            case 21:
                drawClouds(g);
                break;
            case 3:
            case 5:
            case 9:
            case 12:
            case 17:
                drawBanner(g);
                break;
            case 4:
            case 6:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 22:
                drawSparkles(g, Renderer.images[41]);
                break;
            default:
                break;
        }
    }

    public void drawClouds(Graphics g) {
        if (cloudPositions == null) {
            int i;
            // Made lazily once. Each of the three clouds gets its own third of the screen height,
            // and the clouds alternate between moving right and moving left.
            cloudPositions = new int[3][3];
            for (i = 0; i < cloudPositions.length; i++) {
                cloudPositions[i][0] = ImageLoader.between(cameraX,
                        cameraX + MainCanvas.screenWidth);
                cloudPositions[i][1] = ImageLoader.between(cameraY + i * MainCanvas.screenHeight / 3,
                        cameraY + MainCanvas.screenHeight / 3 +
                                i * MainCanvas.screenHeight / 3);
                cloudPositions[i][2] =
                        i % 2 == 0 ? 1 : -1;
            }
        }
        //Centre each mask under its cloud
        for (int i = 0; i < cloudPositions.length; i++) {
            Renderer.drawSprite(g, Renderer.images[3], cloudPositions[i][0] +
                            (Renderer.images[2].getWidth() -
                                    Renderer.images[3].getWidth()) / 2 - cameraX,
                    cloudPositions[i][1] - cameraY,
                    Renderer.images[3].getWidth(),
                    Renderer.images[3].getHeight(), 0, 0);
        }
        for (int i = 0; i < cloudPositions.length; i++) {
            //Draw the cloud
            Renderer.drawSprite(g, Renderer.images[2], cloudPositions[i][0] - cameraX,
                    cloudPositions[i][1] - 80 - cameraY,
                    Renderer.images[2].getWidth(),
                    Renderer.images[2].getHeight(), 0, 0);
            //Update cloud position
            cloudPositions[i][0] += 1 * cloudPositions[i][2];
            // Once a cloud is more than its own width past either screen edge, it respawns just
            // outside a randomly chosen edge, heading back toward the screen, at a new height
            // inside its band.
            if (cloudPositions[i][0] < cameraX - Renderer.images[2].getWidth() ||
                    cloudPositions[i][0] > cameraX + MainCanvas.screenWidth +
                            Renderer.images[2].getWidth()) {
                if (ImageLoader.between(0, 1) % 2 == 0) {
                    cloudPositions[i][0] = cameraX + MainCanvas.screenWidth +
                            Renderer.images[2].getWidth();
                    cloudPositions[i][2] = -1;
                } else {
                    cloudPositions[i][0] = cameraX - Renderer.images[2].getWidth();
                    cloudPositions[i][2] = 1;
                }
                cloudPositions[i][1] = ImageLoader.between(cameraY + i * MainCanvas.screenHeight / 3,
                        cameraY + MainCanvas.screenHeight / 3 +
                                i * MainCanvas.screenHeight / 3);
            }
        }
    }

    public void drawSparkles(Graphics g, Image sparkles) {
        if (sparklePositions == null) {
            // Made lazily once: ten sparkles scattered within two thirds of a screen around the
            // camera.
            sparklePositions = new int[10][2];
            for (int i = 0; i < sparklePositions.length; i++) {
                sparklePositions[i][0] = ImageLoader.between(cameraX - MainCanvas.screenWidth * 2 / 3,
                        cameraX + MainCanvas.screenWidth * 2 / 3);
                sparklePositions[i][1] = ImageLoader.between(cameraY - MainCanvas.screenHeight * 2 / 3,
                        cameraY + MainCanvas.screenHeight * 2 / 3);
            }
        }
        for (int i = 0; i < sparklePositions.length; i++) {
            // The 11 pixel frame is chosen by frameCount / 8 + i, so each sparkle holds a frame
            // for 8 ticks and neighbours are out of step.
            Renderer.drawSprite(g, sparkles, sparklePositions[i][0] - cameraX,
                    sparklePositions[i][1] - cameraY, 11, 11, (MainCanvas.frameCount / 8 +
                            i) % 3 * 11, 0);
            // Sparkles always drift down and right, with even ones slower (1 to 4 per tick) than
            // odd ones (1 to 6).
            if (i % 2 == 0) {
                sparklePositions[i][0] += ImageLoader.between(1, 4);
                sparklePositions[i][1] += ImageLoader.between(1, 4);
            } else {
                sparklePositions[i][0] += ImageLoader.between(1, 6);
                sparklePositions[i][1] += ImageLoader.between(1, 6);
            }
            if (sparklePositions[i][0] - 7 > this.mapWidth ||
                    sparklePositions[i][1] - 7 > this.mapHeight) {
                sparklePositions[i][0] = ImageLoader.between(cameraX - MainCanvas.screenWidth * 2 / 3,
                        cameraX + MainCanvas.screenWidth * 2 / 3);
                // A sparkle respawned left of the camera starts at or below the camera top, and
                // one respawned at or right of it starts above. Both then drift in toward the
                // view.
                if (sparklePositions[i][0] < cameraX) {
                    sparklePositions[i][1] = ImageLoader.between(cameraY,
                            cameraY + MainCanvas.screenHeight * 2 / 3);
                } else {
                    sparklePositions[i][1] = ImageLoader.between(cameraY - MainCanvas.screenHeight * 2 / 3,
                            cameraY);
                }
            }
        }
    }

    public void drawBanner(Graphics g) {
        Renderer.drawSprite(g, Renderer.images[4], MainCanvas.screenWidth - 95, 0,
                95, 87, 0, 0);
    }

    private void drawMessageBar(Graphics g) {
        int startY = MainCanvas.screenHeight - 30;
        // When the player is within 60 pixels of the bottom, the bar follows the player and stays
        // 31 pixels below them, so it can run past the screen bottom.
        if (MainCanvas.screenHeight -
                (units[playerIndex].y - cameraY) < 60) {
            startY = units[playerIndex].y -
                    cameraY + 31;
        }
        drawFrame(g, 0, startY - 36 + 10, MainCanvas.screenWidth, 36, 0x214651);
        // The text drawn is element 0 of messageQueue, so the list must hold at least one int[] when
        // this runs.
        Renderer.textRenderer.drawText(g, (int[]) this.messageQueue.elementAt(0),
                MainCanvas.screenWidth / 2, startY - 16, 2,
                -1, 0, 0xffffff);
    }

    private void drawHotkeyBar(Graphics g) {
        int startY = MainCanvas.screenHeight;
        if (MainCanvas.screenHeight -
                (units[playerIndex].y - cameraY) < 60) {
            startY = units[playerIndex].y - cameraY + 60;
        }
        Renderer.drawSprite(g, Renderer.images[40],
                (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2,
                startY - Renderer.images[40].getHeight(),
                Renderer.images[40].getWidth(),
                Renderer.images[40].getHeight(),
                0, 0);
        Renderer.textRenderer.drawText(g,
                textTables[21][0],
                8 + 8 + softKeyOffset, startY - 15,
                0, 0, 0x5A1217, 0xE3C675);
        Renderer.textRenderer.drawText(g,
                textTables[21][1],
                MainCanvas.screenWidth - 40 - softKeyOffset, startY - 15,
                0, 0, 0x5A1217, 0xE3C675);
        for (int i = 0; i < units[playerIndex].skillSlots.length; i++) {
            // A slot is drawn only when its first byte is 0 and its catalog index is positive.
            if (units[playerIndex].skillSlots[i][0] == 0) {
                byte catalogIndex = units[playerIndex].skillSlots[i][1];
                if (catalogIndex > 0) {
                    Renderer.drawSprite(g, Renderer.images[26],
                            (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 +
                                    52 + i * 24, startY - 20,
                            17, 17, skillDefs[catalogIndex].iconIndex * 17,
                            0);
                    // The marker moves right with the charge. Example: charge 5 of 10 moves it 8
                    // of 16 pixels. The cooldown must not be zero. Anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    g.drawImage(Renderer.images[32],
                            (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 +
                                    54 + i * 24 - 17 +
                                    units[playerIndex].skills[catalogIndex][2] * 16 /
                                            skillDefs[catalogIndex].cooldown,
                            startY - 20, 20);
                }
            }
        }
        for (int i = 0; i < units[playerIndex].quickItems.length; i++) {
            // Only positive sigil ids are drawn.
            if (units[playerIndex].quickItems[i] > 0) {
                Renderer.drawSprite(g, Renderer.images[27],
                        (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 +
                                148 + i * 24, startY - 20,
                        18, 18, Item.iconOf(units[playerIndex].quickItems[i]) * 18, 0);
            }
        }
    }

    private void drawUnitCard(Graphics g, int x, int y) {
        // The clip is opened first so the card image is not cut by a clip left from earlier
        // drawing.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(Renderer.images[39], x, y, 20);
        Renderer.drawValue(g, units[playerIndex].level, x + 72, y + 29, 0, Renderer.images[18]);
        drawBar(g, x + 54, y + 8,
                units[playerIndex].hp, units[playerIndex].maxHp,
                63, 7, 0x4B1107, 0xB6230B);
        drawBar(g, x + 54, y + 15,
                units[playerIndex].mp, units[playerIndex].maxMp,
                63, 7, 0x161010, 0x115D84);
        drawBar(g, x + 98, y + 32,
                units[playerIndex].experience, units[playerIndex].nextExperience,
                48, 7, 0x0D0D10, 0xFACB4C);
    }

    public void drawBar(Graphics g, int x, int y, int value, int maxValue,
                        int width, int height, int backColor, int foreColor) {
        Renderer.fillRect(g, backColor, x, y,
                width, height, 0);
        // The fill is scaled to the inner width. Example: width 76, value 30 and max 60 give 74 *
        // 30 / 60 = 37 pixels. maxValue must not be zero, and a value above maxValue overflows the
        // frame.
        Renderer.fillRect(g, foreColor, x + 1, y + 1,
                (width - 2) * value / maxValue, height - 2, 0);
    }

    public void drawCgScene(Graphics g) {
        Renderer.fillRect(g, 0, 0, 0, MainCanvas.screenWidth,
                MainCanvas.screenHeight, 0);
        // Message
        Renderer.textRenderer.drawText(g,
                textTables[9][63], 0,
                MainCanvas.screenHeight - 12, 0, -1, 0, 0x0AE5FF);
        // When a picture is shown, the lines are centred in the space below its 160 pixel height.
        // Example: a 320 high screen with 4 lines starts at (320 - 160 - 64) / 2 + 160 = 208.
        if (actionSteps[scriptStep].imageIndex >= 0) {
            g.drawImage(cgImages[actionSteps[scriptStep].imageIndex], 0, 0, 20);
            final int lineCount = dialog.textLines[dialog.index].length;
            for (int i = 0; i < lineCount; i++) {
                // Lines below the 160 pixel picture
                Renderer.textRenderer.drawText(g,
                        dialog.textLines[dialog.index][i],
                        MainCanvas.screenWidth / 2,
                        (MainCanvas.screenHeight - 160 - lineCount * 16) / 2 + i * 16 +
                                160,
                        2, 1, 0x0, 0xffffff);
            }
        } else {
            // Without a picture, the lines are centred over the whole screen height.
            final int lineCount = dialog.textLines[dialog.index].length;
            for (int i = 0; i < lineCount; i++) {
                Renderer.textRenderer.drawText(g,
                        dialog.textLines[dialog.index][i],
                        MainCanvas.screenWidth / 2,
                        (MainCanvas.screenHeight - lineCount * 16) / 2 + i * 16, 2, 1,
                        0x0, 0xffffff);
            }
        }
    }

    public void drawSystemMenu(Graphics g, int x, int y) {
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 0x60265D, true);
        for (int i = 0; i < 6; i++) {
            // Only the row at menuRow gets the highlight window and the pointer. The six rows
            // are 27 pixels apart.
            if (i == menuRow) {
                drawFrame(g, x + 28, y + 22 +
                                27 * i, 120, 22,
                        Renderer.images[15], null, 0x01848F, false);
                Renderer.drawArrow(g, Renderer.images[20],
                        0, x + 40, y + 27 +
                                27 * i, 0, 4);
            } else {
                drawFrame(g, x + 28, y + 22 +
                        27 * i, 120, 22, 0x903500);
            }
            Renderer.textRenderer.drawText(g,
                    textTables[22][i], x +
                            64 + 22 + 2,
                    y + 22 + 3 + 2 +
                            27 * i, 2, -1,
                    0x0, 0xffffff);
        }
    }

    /**
     * Four nested fills, each 1 pixel inside the last, make a dark, gold, dark border around the
     * given colour. w and h need to be at least 6 for the inner fill to have any size.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h,
                                 int color) {
        Renderer.fillRect(g, 0x5A1217, x, y, w, h, 0);
        Renderer.fillRect(g, 0xFACB4C, x + 1, y + 1, w - 2, h - 2, 0);
        Renderer.fillRect(g, 0x5A1217, x + 2, y + 2, w - 4, h - 4, 0);
        Renderer.fillRect(g, color, x + 3, y + 3, w - 6, h - 6, 0);
    }

    //////////////////////////////////////////////
    // UI FUNCTIONS

    // Draws a framed panel: optional background image or fill colour,
    // a four-line border, optional corner images and optional bottom ornaments.
    public static void drawFrame(Graphics g, int x, int y, int w, int h, Image corner, Image backImage, int fillColor, boolean softKeyButtons) {
        if (backImage != null) {
            Renderer.drawSprite(g, backImage, x, y, w, h, 0, 0);
        } else if (fillColor != -1) {
            Renderer.fillRect(g, fillColor, x, y, w, h, 0);
        }

        // border lines
        Renderer.fillRect(g, 0x4B1107, x - 1, y - 1 , 1 + w + 1, 1, 0);
        Renderer.fillRect(g, 0x161010, x - 2, y - 2 , 1 + w + 3, 1, 0);
        Renderer.fillRect(g, 0xCD7F2C, x - 3, y - 3 , 1 + w + 5, 1, 0);
        Renderer.fillRect(g, 0x161010, x - 4, y - 4 , 1 + w + 7, 1, 0);
        Renderer.fillRect(g, 0x4B1107, x - 1, y + h , 1 + w + 1, 1, 0);
        Renderer.fillRect(g, 0x161010, x - 2, y + h + 1, 1 + w + 3, 1, 0);
        Renderer.fillRect(g, 0xCD7F2C, x - 3, y + h + 2, 1 + w + 5, 1, 0);
        Renderer.fillRect(g, 0x161010, x - 4, y + h + 3, 1 + w + 7, 1, 0);
        Renderer.fillRect(g, 0x4B1107, x - 1, y - 1 , 1, h + 1 + 1, 0);
        Renderer.fillRect(g, 0x161010, x - 2, y - 2 , 1, h + 1 + 3, 0);
        Renderer.fillRect(g, 0xCD7F2C, x - 3, y - 3 , 1, h + 1 + 5, 0);
        Renderer.fillRect(g, 0x161010, x - 4, y - 4 , 1, h + 1 + 7, 0);
        Renderer.fillRect(g, 0x4B1107, x + w, y - 1 , 1, h + 1 + 1, 0);
        Renderer.fillRect(g, 0x161010, x + w + 1, y - 2 , 1, h + 1 + 3, 0);
        Renderer.fillRect(g, 0xCD7F2C, x + w + 2, y - 3 , 1, h + 1 + 5, 0);
        Renderer.fillRect(g, 0x161010, x + w + 3, y - 4 , 1, h + 1 + 7, 0);

        // corner images, offsets depend on the corner image size
        if (corner != null) {
            int cw = corner.getWidth();
            int ch = corner.getHeight();

            int lx=0, rx=0, ty=0, by=0;

            // Offsets are known only for 14- and 50-pixel corner images. Any other width is drawn
            // at zero offset.
            switch (cw) {
            case 14:
                lx=-6; rx=-8; ty=-4; by=-8; break;
            case 50:
                lx=-4; rx=-46; ty=-13; by=-13; break;
            }

            // One image serves all four corners, flipped by mirroring and rotation.
            g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_NONE, x + lx, y + ty, 0);
            g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR, x + w + rx, y + ty, 0);
            g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x + lx, y + h + by, 0);
            g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_ROT180, x + w + rx, y + h + by, 0);

        }

        if (softKeyButtons) {
            Renderer.drawSprite(g, Renderer.images[12], x, y + h - 19, 19, 19, 0, 0);
            Renderer.drawSprite(g, Renderer.images[12], x + w - 19, y + h - 19, 19, 19, 19, 0);
        }
    }

    public void drawDialogueBox(Graphics g) {

        drawFrame(g, 4, MainCanvas.screenHeight - 53 - 13, MainCanvas.screenWidth - 8, 90, Renderer.images[9], null, 0x60265D, false);

        if (dialog.portrait != null)  drawPortrait(g, dialog.entries[dialog.index][3], dialog.portrait.getWidth(), dialog.portrait.getHeight());

        drawSpeakerName(g, dialog.entries[dialog.index][3], 8, MainCanvas.screenHeight - 58);

        drawDialogueText(g);
    }

    // draws the portrait at the bottom left (0) or bottom right (1)
    public void drawPortrait(Graphics g, short portraitSide, int width, int height) {

        switch(portraitSide) {

        case 0:
            Renderer.drawSprite(g, dialog.portrait, 0, MainCanvas.screenHeight - height, width, height, 0, 0);
            break;

        case 1:
            // The clip is reset to the whole screen so an earlier clip does not cut off the
            // right-hand portrait.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawRegion(dialog.portrait, 0, 0, width, height, Sprite.TRANS_NONE, MainCanvas.screenWidth - width, MainCanvas.screenHeight - height, 0);
            break;

        }

    }

    public void drawSpeakerName(Graphics g, short portraitSide, int x, int y) {

        // Entry value 0 means no status icon.
        if(dialog.entries[dialog.index][1] == 0) return;

        if (dialog.portrait != null) {
            // With the portrait on the left (0), the icon is moved right by the portrait width.
            Renderer.textRenderer.drawText(g, textTables[7][dialog.entries[dialog.index][1]], x + (portraitSide == 0 ? dialog.portrait.getWidth() : 0), y, 0, 1, 0, 0xFFFFFF);
        } else Renderer.textRenderer.drawText(g, textTables[7][dialog.entries[dialog.index][1]], x, y, 0, 1, 0, 0xFFFFFF);
    }

    // draws the dialogue text beside the portrait
    public void drawDialogueText(Graphics g) {
        int adj = 0;
        // Without a status icon the text sits 8 pixels lower.
        if(dialog.entries[dialog.index][1] == 0) adj = 8;

        if (dialog.portrait != null) Renderer.textRenderer.drawTextBlock(g, dialogueLines, dialoguePageLines, dialogueFirstLine, 8  + (dialog.entries[dialog.index][3] == 0 ? dialog.portrait.getWidth() : 0), MainCanvas.screenHeight - 38 - adj, 0, -1, 0, 0xFFFFFF);
        else  Renderer.textRenderer.drawTextBlock(g, dialogueLines, dialoguePageLines, dialogueFirstLine, 8 + 4, MainCanvas.screenHeight - 38 - adj, 0, -1, 0, 0xFFFFFF);
    }

    public void drawMessageBox(Graphics g, int messageLines[][]) {

        // 16 pixels per line plus 30 for the frame, centred vertically. Three lines give a height
        // of 78 at y = (screenHeight - 78) / 2.
        drawPanel(g, 0, (MainCanvas.screenHeight - messageLines.length * 16 - 30) / 2, MainCanvas.screenWidth, 30 + messageLines.length * 16, false);

        for (int i = 0; i < messageLines.length; i++) {
            Renderer.textRenderer.drawText(g,  messageLines[i], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 2 - messageLines.length * 16 / 2 + i * 16, 2, -1, 0, 0xFFFFFF);
        }
    }

    private void updateFloatingTexts() {

        for (int i = floatingTexts.size() - 1; i >= 0; i--) {

            FloatingText text = (FloatingText) floatingTexts.elementAt(i);

            text.age ++;

            if (text.value == -4) {

                // Kinds -4, -3 and -2 take their lifetimes from settings 306, 202 and 201. With
                // the default 0 they go after their first tick. All other kinds last 8 ticks.
                if (text.age >= Config.loader.frameCount(306, 0)) {
                    floatingTexts.removeElement(text);
                }

            } else if (text.value == -3) {

                if (text.age >= Config.loader.frameCount(202, 0)) {
                    floatingTexts.removeElement(text);
                }

            } else if (text.value == -2) {

                if (text.age >= Config.loader.frameCount(201, 0))
                    floatingTexts.removeElement(text);

            } else {

                if (text.age >= 8) {
                    floatingTexts.removeElement(text);
                }
            }
        }
    }

    private void updateMessages() {

        // drop the oldest message after it has been shown for 20 ticks
        if (messageQueue.size() > 0) {

            messageTicks ++;

            // The count runs only while messages are queued. On the 21st tick the oldest is
            // dropped and the count restarts, so each message gets its own span.
            if (messageTicks > 20) {
                messageQueue.removeElementAt(0);
                messageTicks = 0;
            }
        }
    }

    /* 
     * Rebuilds the row-sorted drawing lists from the visible map cells
     * and the actor lists, removing finished actors on the way.
     */
    private void rebuildSpriteLists() {

        // clear row-sorted lists
        for (int m = 0; m < groundObjectRows.length; m ++) {
            groundObjectRows[m].removeAllElements();
            upperObjectRows[m].removeAllElements();
            actorRows[m].removeAllElements();
            hitEffectRows[m].removeAllElements();
        }

        // add visible cells, first layer and the other layers apart
        for (int yy = 0; yy < mapObjectLayers.length; yy ++) {
            for (int xx = 0; xx < mapObjectLayers[yy].length; xx ++) {
                if (isTileVisible(mapObjectLayers[yy][xx])) {

                    // The first index of cells is the layer. Layer 0 goes to groundObjectRows and every
                    // other layer to upperObjectRows, always filed by the cell's own row.
                    if (yy == 0) groundObjectRows[mapObjectLayers[yy][xx].row].addElement(mapObjectLayers[yy][xx]);
                    else upperObjectRows[mapObjectLayers[yy][xx].row].addElement(mapObjectLayers[yy][xx]);
                }
            }
        }

        // remove finished actors
        for (int pp = 0; pp < castEffects.size(); pp ++) {
            Actor actor = (Actor) castEffects.elementAt(pp);
            if (actor.owner.windupDoneA && actor.owner.windupDoneB) {
                castEffects.removeElement(actor);
                // Removing shifts later elements down by one, so the index steps back to avoid
                // skipping the element that moved into this place.
                pp--;
            }
        }

        for (int pp = 0; pp < hitEffects.size(); pp ++) {
            Actor actor = (Actor) hitEffects.elementAt(pp);
            if (actor.owner.attackDoneA && actor.owner.attackDoneB) {
                hitEffects.removeElement(actor);
                pp--;
            } else {
                // follow the attached target
                if (actor.target != null && actor.target.active) {
                    actor.x = actor.target.x;
                    actor.y = actor.target.y;
                }
            }
        }

        for (int pp = 0; pp < screenCastEffects.size(); pp ++) {
            Actor actor = (Actor) screenCastEffects.elementAt(pp);
            if (actor.owner.windupDoneA && actor.owner.windupDoneB) {
                screenCastEffects.removeElement(actor);
                pp--;
            }
        }
        for (int pp = 0; pp < screenHitEffects.size(); pp ++) {
            Actor actor = (Actor) screenHitEffects.elementAt(pp);
            if (actor.owner.attackDoneA && actor.owner.attackDoneB) {
                screenHitEffects.removeElement(actor);
                pp--;
            }
        }

        // add actors to the list of their map row
        for (int pp = 0; pp < castEffects.size(); pp ++) {
            Actor actor = (Actor) castEffects.elementAt(pp);
            // Each actor goes into the list of its 16-pixel map row, so y = 40 goes to row 2. y
            // must stay inside the map or the index is out of range.
            actorRows[actor.y / 16].addElement(actor);

        }

        for (int pp = 0; pp < scriptActors.size(); pp ++) {
            Actor actor = (Actor) scriptActors.elementAt(pp);
            actorRows[actor.y / 16].addElement(actor);
        }

        // flagged actors go into the overlay list
        for (int pp = 0; pp < hitEffects.size(); pp ++) {
            Actor actor = (Actor) hitEffects.elementAt(pp);
            if (actor.owner.attacking) {
                hitEffectRows[actor.y / 16].addElement(actor);
            }
        }

    }

    // true if any piece of the cell lies inside the camera view
    private boolean isTileVisible(Effect cell) {

        for (int ii = 0; ii < Effect.pieceLists[cell.kind][cell.variant].length / 3; ii ++) {

            // This sets the cell's piece fields as it goes. When the method returns true they hold
            // the first visible piece, otherwise the last piece in the table. frames rows are
            // triples of piece, x offset and y offset.
            cell.piece = Effect.pieceLists[cell.kind][cell.variant][ii * 3 + 0];
            cell.offX = Effect.pieceLists[cell.kind][cell.variant][ii * 3 + 1];
            cell.offY = Effect.pieceLists[cell.kind][cell.variant][ii * 3 + 2];
            cell.image = Effect.regions[cell.piece][0];
            cell.srcX = Effect.regions[cell.piece][1];
            cell.srcY = Effect.regions[cell.piece][2];
            cell.width = Effect.regions[cell.piece][3];
            cell.height = Effect.regions[cell.piece][4];

            // This centres the piece in its 16-pixel cell and then applies the offset. For column
            // 3, width 20 and offX 0 it gives 48 + 8 - 10 = 46.
            cell.mapX = cell.col * 16 - cell.width / 2 + cell.offX + 8;
            cell.mapY = cell.row * 16 - cell.height / 2 + cell.offY + 8;

            // A piece counts as visible if any part overlaps the view rectangle. The lower bounds
            // are shifted by the piece size so partly visible pieces pass.
            if (cell.mapX > cameraX - cell.width && cell.mapX < cameraX + MainCanvas.screenWidth && cell.mapY > cameraY - cell.height && cell.mapY < cameraY + MainCanvas.screenHeight) {
                return true;
            }
        }
        return false;
    }

    public void centerCamera(int x, int y) {

        // Centres on (x, y), then clamps so the view does not pass the map edge. With screen 240
        // and map 480, x = 400 gives min(280, 240) = 240. If the map is narrower than the screen,
        // the upper bound is negative and wins.
        cameraX = Math.min(Math.max(x - MainCanvas.screenWidth / 2, 0), mapWidth - MainCanvas.screenWidth);
        cameraY = Math.min(Math.max(y - MainCanvas.screenHeight / 2, 0), mapHeight - MainCanvas.screenHeight);
        // Row of the map at the top of the view, in 16-pixel rows.
        cameraRow = cameraY / 16;

    }

    private void handleSkillOptionsKey(int keyCode, int action) {
        // Key -7 leaves this screen. Key -6 is handled exactly as the confirm action -5.
        if(keyCode == -7) {
            changeState(currentState, false, (byte) 8, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }
        switch(action) {

            case -5:

                switch(cursor) {
                    case 0:
                        allocateTextBlocks(1);
                        setPagedText(textTables[12][GameData.skillGrid[cursorRow][cursorCol][1]], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        changeState(currentState, false, (byte) 11, true);
                        break;

                    case 1:
                        if(!allCastersAlive()) {
                            returnState = currentState;
                            changeState(currentState, false, (byte) 34, false);

                            // messageLines holds the lines of the message box for state 34 and is
                            // filled right after switching to it.
                            messageLines = new int[2][];
                            messageLines[0] = textTables[9][72];
                            messageLines[1] = textTables[9][73];

                        } else if(skillDefs[GameData.skillGrid[cursorRow][cursorCol][1]].kind != 0) {
                            slotCursor = 0;
                            changeState(currentState, false, (byte) 10, true);
                        } else {
                            returnState = currentState;
                            changeState(currentState, false, (byte) 34, false);

                            messageLines = new int[1][];
                            messageLines[0] = textTables[9][23];
                        }
                        break;

                    case 2:

                        // An upgrade needs a free point, both requirements met and the level below
                        // maxCount. Each failure shows its own message and spends nothing.
                        if(units[playerIndex].skillPoints > 0) {
                            boolean canUpgrade = true;

                            byte skillId = GameData.skillGrid[cursorRow][cursorCol][1];

                            // Requirement -1 means none. Otherwise the required entry's level must
                            // reach the stated minimum.
                            if(skillDefs[skillId].requirements[0][0] == -1) canUpgrade = true;
                            else {
                                if(units[playerIndex].skills[skillDefs[skillId].requirements[0][0]][1] < skillDefs[skillId].requirements[0][1]) {
                                    canUpgrade = false;
                                    returnState = currentState;
                                    changeState(currentState, false, (byte) 34, false);

                                    messageLines = new int[1][];
                                    messageLines[0] = textTables[9][17];
                                    // This break leaves the cursor switch, so the upgrade below is
                                    // skipped.
                                    break;
                                }
                            }
                            if(skillDefs[skillId].requirements[1][0] == -1) canUpgrade = true;
                            else {
                                if(units[playerIndex].skills[skillDefs[skillId].requirements[1][0]][1] < skillDefs[skillId].requirements[1][1]) {
                                    canUpgrade = false;
                                    returnState = currentState;
                                    changeState(currentState, false, (byte) 34, false);

                                    messageLines = new int[1][];
                                    messageLines[0] = textTables[9][18];
                                    break;
                                }
                            }

                            if(units[playerIndex].skills[skillId][1] >= skillDefs[skillId].maxSkillLevel) {
                                canUpgrade = false;
                                returnState = currentState;
                                changeState(currentState, false, (byte) 34, false);

                                messageLines = new int[1][];
                                messageLines[0] = textTables[9][19];

                                break;
                            } else {
                                canUpgrade = true;
                            }

                            if(canUpgrade) {
                                units[playerIndex].skills[skillId][0] = skillId;
                                units[playerIndex].skills[skillId][1] ++;
                                // Guarantees a level of at least 1 after the increment.
                                units[playerIndex].skills[skillId][1] = (short) Math.max(1, units[playerIndex].skills[skillId][1]);

                                if(units[playerIndex].skills[skillId][1] >= skillDefs[skillId].enhanceLevel) units[playerIndex].unlocked[skillId] = true;

                                if(skillDefs[skillId].kind == 0) {
                                    // Only the unit's own gain is recomputed: the old contribution
                                    // gain*(level-1) comes off and gain*level goes on, so the
                                    // total rises by one gain. With gain 3 going from level 2 to
                                    // 3, that is -6 then +9, a net +3.
                                    units[playerIndex].totals[skillDefs[skillId].statIndex] -= Math.max(0, skillDefs[skillId].gain * (units[playerIndex].skills[skillId][1] - 1));
                                    units[playerIndex].totals[skillDefs[skillId].statIndex] += skillDefs[skillId].gain * (units[playerIndex].skills[skillId][1]);
                                    units[playerIndex].recalculate();
                                }

                                // The point is spent only after the upgrade has been applied.
                                units[playerIndex].skillPoints--;

                                updateReachable(units[playerIndex], skillId, cursorRow);
                            }

                        } else {
                            returnState = currentState;
                            changeState(currentState, false, (byte) 34, false);

                            messageLines = new int[1][];
                            messageLines[0] = textTables[9][16];
                        }

                        break;
                }

                break;

            case -1: // up

                // Moves up with wrap-around over three entries: 0 goes to 2, 1 to 0, 2 to 1.
                cursor = (short) ((cursor + 2) % 3);

                break;

            case -2: // down

                cursor = (short) (++cursor % 3);

                break;
        }
    }

    private void handleSkillDescriptionKey(int keyCode, int action) {
        if(keyCode == -7) {
            changeState(currentState, true, (byte) 9, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }

        switch(action) {
            case -5:
                // cancel menu
                changeState(currentState, true, (byte) 9, false);
                break;

            case -2:
                // Steps forward by textBlockPageLines but does not carry the remainder. With 10 frames,
                // speed 3 and position 9, 12 is not below 10, so the position becomes 10 % 10 = 0.
                textBlockFirstLine[0] = (textBlockFirstLine[0] + textBlockPageLines[0] < textBlocks[0].length ?  textBlockFirstLine[0] + textBlockPageLines[0] : textBlocks[0].length) % textBlocks[0].length;

                break;
        }
    }

    private void handleQuickSlotKey(int keyCode, int action) {
        if(keyCode == -7) {
            changeState(currentState, true, (byte) 12, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }

        switch(action) {
            case -5:
                // assign the item to the chosen slot, clearing it from the other slot
                units[playerIndex].quickItems[slotCursor] = (byte) selectedItem.id;
                // slots holds two entries. Putting an item in one clears the other if it held the
                // same id, so an item never sits in both.
                if(units[playerIndex].quickItems[slotCursor] == units[playerIndex].quickItems[(slotCursor + 1) % 2]) {
                    units[playerIndex].quickItems[(slotCursor + 1) % 2] = -1;
                }
                break;

            case -4:
            case -3:
                // Left or right toggles the target slot between 0 and 1.
                slotCursor++;
                slotCursor %= 2;
                break;
        }
    }

    private void handleStorageKey(int keyCode, int action) {
        if(keyCode == -7) {
            // Leaving resets the page and cursor, so the grid reopens at its start.
            storagePage = 0;
            cursorRow = 0;
            cursorCol = 0;
            changeState(currentState, true, (byte) 2, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }

        switch(action) {
            case -5:

                // Always at least one page, even when empty. 19 items give 2 pages, and the count
                // is capped at GameData.storagePageCount.
                int pages = storageItems.size() / 19 + 1;
                pages = Math.min(GameData.storagePageCount, pages);

                if(GameData.storageLayout[cursorRow][cursorCol][1] == 1) { // normal square
                    if(cursorRow < 3) {
                        // Rows 0 to 2 show storageItems with 19 per page, and rows 1 and 2 are
                        // shifted back by one. With 7 columns, row 1 column 2 on page 1 gives 7 +
                        // 2 + 19 - 1 = 27.
                        if(storageItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19) + (cursorRow == 0 ? 0 : -1) < storageItems.size()) {

                            selectedItem = (Item) storageItems.elementAt((cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19) + (cursorRow == 0 ? 0 : -1));
                            cursor = 0;
                            changeState(currentState, false, (byte) 26, false);

                        } else {
                            selectedItem = null;
                        }
                    } else {
                        if(bagItems.size() > 0 && (cursorRow - 3) * GameData.storageLayout[cursorRow].length + cursorCol < bagItems.size()) {
                            selectedItem = (Item) bagItems.elementAt((cursorRow - 3) * GameData.storageLayout[cursorRow].length + cursorCol);
                            cursor = 0;
                            changeState(currentState, false, (byte) 25, false);
                        } else {
                            selectedItem = null;
                        }
                    }
                } else if(GameData.storageLayout[cursorRow][cursorCol][1] == -1) { // LEFT ARROW
                    // Wraps backwards: with 3 pages, page 0 goes to 2.
                    if(pages > 0) storagePage = (short) ((storagePage + pages - 1) % pages);
                } else { // RIGHT ARROW
                    if(pages > 0) storagePage = (short) ((1 + storagePage) % pages);
                }
                break;

            case -1: // up
            case -2: // down
            case -3:
            case -4:
                moveCursor(action, GameData.storageLayout, false);

                if(cursorRow < 3) {
                    if(storageItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19) + (cursorRow == 0 ? 0 : -1) < storageItems.size()) {
                        selectedItem = (Item) storageItems.elementAt((cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19) + (cursorRow == 0 ? 0 : -1));
                    } else {
                        selectedItem = null;
                    }
                } else {
                    if(bagItems.size() > 0 && (cursorRow - 3) * GameData.storageLayout[cursorRow].length + cursorCol < bagItems.size()) {
                        selectedItem = (Item) bagItems.elementAt((cursorRow - 3) * GameData.storageLayout[cursorRow].length + cursorCol);
                    } else {
                        selectedItem = null;
                    }
                }
                break;
        }
    }

    private void handleShopKey(int keyCode, int action) {
        if(keyCode == -7) {
            cursorRow = 0;
            cursorCol = 0;
            changeState(currentState, true, (byte) 2, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }

        switch(action) {
            case -5:

                if(cursorRow < 3) {
                    // Rows 0 to 2 index shopItems and rows from 3 on index bagItems. An empty slot
                    // clears selectedItem.
                    if(shopItems.size() > 0 && (cursorRow * GameData.shopLayout[cursorRow].length + cursorCol) < shopItems.size()) {

                        selectedItem = (Item) shopItems.elementAt(cursorRow * GameData.shopLayout[cursorRow].length + cursorCol);
                        cursor = 0;
                        changeState(currentState, false, (byte) 19, true);
                    } else {
                        selectedItem = null;
                    }
                } else {
                    if(bagItems.size() > 0 && (cursorRow  - 3) * GameData.shopLayout[cursorRow].length + cursorCol < bagItems.size()) {
                        selectedItem = (Item) bagItems.elementAt((cursorRow  - 3) * GameData.shopLayout[cursorRow].length + cursorCol);
                        cursor = 0;
                        changeState(currentState, false, (byte) 20, true);
                    } else {
                        selectedItem = null;
                    }
                }
                break;

            case -1: // up
            case -2: // down
            case -3:
            case -4:
                moveCursor(action, GameData.shopLayout, true);

                if(cursorRow < 3) {
                    if(shopItems.size() > 0 && ((cursorRow) * GameData.shopLayout[cursorRow].length + cursorCol) < shopItems.size()) {
                        selectedItem = (Item) shopItems.elementAt((cursorRow) * GameData.shopLayout[cursorRow].length + cursorCol);
                    } else {
                        selectedItem = null;
                    }
                } else {
                    if(bagItems.size() > 0 && ((cursorRow - 3) * GameData.shopLayout[cursorRow].length + cursorCol < bagItems.size())) {
                        selectedItem = (Item) bagItems.elementAt((cursorRow - 3) * GameData.shopLayout[cursorRow].length + cursorCol);
                    } else {
                        selectedItem = null;
                    }
                }
                break;
        }
    }

    private void handleShopItemMenuKey(int keyCode, int action) {
        if(keyCode == -7) {
            changeState(currentState, false, (byte) 48, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }

        switch(action) {
            case -5:

                switch(cursor) {
                    case 0:
                        allocateTextBlocks(1);
                        setPagedText(textTables[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        returnState = currentState;
                        changeState(currentState, false, (byte) 22, true);
                        break;

                    case 1:

                        availableCount = 0;
                        for (int i = 0; i < bagItems.size(); i++) {
                            Item item = (Item) bagItems.elementAt(i);
                            if (item.id == selectedItem.id) {
                                availableCount += (item.maxCount - item.count);
                            }
                        }

                        // room in the free bag places
                        availableCount += (bagSlotCount - bagItems.size()) * (selectedItem.maxCount);

                        // The buy dialog opens only if at least one unit fits, counting leftover
                        // room in existing stacks of the same id plus free places; otherwise a
                        // message box is shown.
                        if(availableCount >= 1) {
                            returnState = currentState;
                            totalPrice = (selectedItem.buyPrice);
                            changeState(currentState, false, (byte) 21, true);
                        } else {
                            returnState = currentState;
                            changeState(currentState, false, (byte) 34, false);

                            messageLines = new int[1][];
                            messageLines[0] = textTables[9][5];
                        }
                        break;
                }
                break;

            case -1: // up
            case -2: // down
                // Up and down toggle between the two entries.
                cursor++;
                cursor %= 2;
                break;
        }
    }

    private void handleStorageMoveQuantityKey(int keyCode, int action) {
        if(keyCode == -7) {
            changeState(currentState, true, returnState, false);
            return;
        } else if(keyCode == -6) {
            action = -5;
        }

        switch(action) {
            case -5:

                // Confirming the move restores the cursor saved before the drag, clears
                // draggedItem and reselects whatever is now under the cursor.
                transferItem(selectedItem, quantity, draggedItem, storageItems, storageItems);
                changeState(currentState, true, returnState, false);
                cursorCol = savedCol;
                cursorRow = savedRow;

                draggedItem = null;

                if(storageItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19) + (cursorRow == 0 ? 0 : -1) < storageItems.size()) {

                    selectedItem = (Item) storageItems.elementAt((cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19) + (cursorRow == 0 ? 0 : -1));
                } else {
                    selectedItem = null;
                }

                break;

            // All other keys fall through to handleDepositQuantityKey.
            default:
                handleDepositQuantityKey(keyCode, action);
        }
    }


    public int targetX;
    public int targetY;

    private void handleBagMoveQuantityKey(int keyCode, int action) {
        // Cancel (-7) returns right away, and -6 is folded into -5 so that both keys confirm.
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, this.returnState, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                transferItem(GameScreen.selectedItem, this.quantity,
                    GameScreen.draggedItem, GameScreen.bagItems, GameScreen.bagItems);
                changeState(this.currentState, true, this.returnState, false);
                // The cursor is restored before the selection is recomputed, so the index below
                // uses the saved grid position and not the current one.
                this.cursorCol = this.savedCol;
                this.cursorRow = this.savedRow;
                GameScreen.draggedItem = null;
                if (GameScreen.bagItems.size() > 0 && (this.cursorRow -
                    this.rowOffset) * GameData.inventoryGrid[this.cursorRow].length +
                    this.cursorCol < GameScreen.bagItems.size()) {
                    GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow -
                        this.rowOffset) * GameData.inventoryGrid[this.cursorRow].length +
                        this.cursorCol);
                } else {
                    GameScreen.selectedItem = null;
                }
                break;
            default:
                handleDepositQuantityKey(keyCode, action);
                break;
        }
    }

    private void handleWithdrawQuantityKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 30, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                transferItem(GameScreen.selectedItem, this.quantity,
                    GameScreen.draggedItem, GameScreen.bagItems, GameScreen.storageItems);
                changeState(this.currentState, true, (byte) 24, false);
                this.cursorCol = this.savedCol;
                this.cursorRow = this.savedRow;
                GameScreen.draggedItem = null;
                // This bounds check repeats the index formula below exactly. Both must change
                // together, or elementAt can throw.
                if (GameScreen.storageItems.size() > 0 && (this.cursorRow == 0 ? 0 : -1) +
                    this.cursorRow * GameData.storageLayout[this.cursorRow].length +
                    this.cursorCol + this.storagePage * 19 < GameScreen.storageItems.size()) {
                    // In the storage index, row 0 starts at 0, later rows are shifted back by one,
                    // and each page holds 19 items. For cursorRow 1, a row length of 5, cursorCol
                    // 2 and storagePage 1, the index is 5 + 2 + 19 - 1 = 25.
                    GameScreen.selectedItem = (Item) GameScreen.storageItems.elementAt(this.cursorRow *
                        GameData.storageLayout[this.cursorRow].length + this.cursorCol +
                        this.storagePage * 19 + (this.cursorRow == 0 ? 0 : -1));
                } else {
                    GameScreen.selectedItem = null;
                }
                break;
            case -4:
                this.quantity++;
                if (GameScreen.draggedItem != null) {
                    // Raising the quantity is capped first by the room left in the target stack,
                    // then by what the source stack holds. With maxCount 10 and 7 already in the
                    // target, at most 3 can be moved.
                    this.quantity = Math.min(this.quantity,
                        GameScreen.draggedItem.maxCount - GameScreen.draggedItem.count);
                }
                // selectedItem must be non-null whenever this key is pressed.
                this.quantity = Math.min(this.quantity, GameScreen.selectedItem.count);
                break;
            case -3:
                this.quantity--;
                this.quantity = Math.max(1, this.quantity);
                break;
        }
    }

    private void handleDepositQuantityKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 28, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                transferItem(GameScreen.selectedItem, this.quantity,
                    GameScreen.draggedItem, GameScreen.storageItems, GameScreen.bagItems);
                // This runs after transferItem so countItems sees the new totals. A quick slot is
                // cleared only when no copy of the item is left anywhere.
                for (int slot = 0; slot < this.units[this.playerIndex].quickItems.length; slot++) {
                    if (this.units[this.playerIndex].quickItems[slot] == GameScreen.selectedItem.id &&
                        countItems(GameScreen.selectedItem.id) <= 0) {
                        this.units[this.playerIndex].quickItems[slot] = -1;
                    }
                }
                changeState(this.currentState, true, (byte) 24, false);
                this.cursorCol = this.savedCol;
                this.cursorRow = this.savedRow;
                GameScreen.draggedItem = null;
                // Bag cells start at row 3 of storageLayout, so row 3, column 0 maps to bag index
                // 0.
                if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 3) *
                    GameData.storageLayout[this.cursorRow].length + this.cursorCol <
                    GameScreen.bagItems.size()) {
                    GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 3) *
                        GameData.storageLayout[this.cursorRow].length + this.cursorCol);
                } else {
                    GameScreen.selectedItem = null;
                }
                break;
            case -4:
                this.quantity++;
                if (GameScreen.draggedItem != null) {
                    this.quantity = Math.min(this.quantity,
                        GameScreen.draggedItem.maxCount - GameScreen.draggedItem.count);
                }
                this.quantity = Math.min(this.quantity, GameScreen.selectedItem.count);
                break;
            case -3:
                this.quantity--;
                this.quantity = Math.max(1, this.quantity);
                break;
        }
    }

    private void handleBuyItems(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 19, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                // Gold is checked against the whole price and deducted once. The items are then
                // added with one acquireItem call per unit.
                if (this.totalPrice <= Unit.gold) {
                    Unit.gold -= this.totalPrice;
                    for (int i = 0; i < this.quantity; i++) {
                        acquireItem(GameScreen.selectedItem.id);
                    }
                    changeState(this.currentState, true, (byte) 48, false);
                    return;
                }
                // When gold is short, the message at textTables[9][22] is shown and the screen
                // then returns to state 48.
                this.returnState = 48;
                changeState(this.currentState, false, (byte) 34, false);
                GameScreen.messageLines = new int[1][];
                GameScreen.messageLines[0] = GameScreen.textTables[9][22];
                break;
            case -4:
                this.quantity++;
                this.quantity = Math.min(this.availableCount, this.quantity);
                // The price follows the quantity, for example buyPrice 40 times 3 gives 120. The
                // quantity is capped by availableCount.
                this.totalPrice = GameScreen.selectedItem.buyPrice * this.quantity;
                break;
            case -3:
                this.quantity--;
                this.quantity = Math.max(1, this.quantity);
                this.totalPrice = GameScreen.selectedItem.buyPrice * this.quantity;
                break;
        }
    }

    private void handleSellItems(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 20, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                // Each releaseItemRef call takes one unit. The gold for the whole quantity is
                // added only after the loop.
                for (int i = 0; i < this.quantity; i++) {
                    releaseItemRef(GameScreen.selectedItem);
                }
                Unit.gold += this.totalPrice;
                if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 3) *
                    GameData.shopLayout[this.cursorRow].length + this.cursorCol <
                    GameScreen.bagItems.size()) {
                    GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 3) *
                        GameData.shopLayout[this.cursorRow].length + this.cursorCol);
                } else {
                    GameScreen.selectedItem = null;
                }
                changeState(this.currentState, true, (byte) 48, false);
                break;
            case -4:
                this.quantity++;
                this.quantity = Math.min(GameScreen.selectedItem.count, this.quantity);
                this.totalPrice = GameScreen.selectedItem.sellPrice * this.quantity;
                break;
            case -3:
                this.quantity--;
                this.quantity = Math.max(1, this.quantity);
                this.totalPrice = GameScreen.selectedItem.sellPrice * this.quantity;
                break;
        }
    }

    private void handleShopBagItemMenuKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, false, (byte) 48, false);
                break;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTextBlocks(1);
                        setPagedText(GameScreen.textTables[6][GameScreen.selectedItem.id],
                            MainCanvas.screenWidth - 10 - 12, 32, 0);
                        // returnState is set so the next screen returns here when it closes.
                        this.returnState = this.currentState;
                        changeState(this.currentState, false, (byte) 22, true);
                        break;
                    case 1:
                        if (GameScreen.selectedItem.type == 9) { // Items of type 9 cannot be sold
                            this.returnState = this.currentState;
                            changeState(this.currentState, false, (byte) 34, false);
                            GameScreen.messageLines = new int[1][];
                            GameScreen.messageLines[0] = GameScreen.textTables[9][8];
                            return;
                        }

                        // totalPrice starts at one unit's price. A stack of more than one goes to
                        // quantity screen 23 instead of being sold right away.
                        this.totalPrice = GameScreen.selectedItem.sellPrice;
                        if (GameScreen.selectedItem.count > 1) {
                            this.returnState = this.currentState;
                            changeState(this.currentState, false, (byte) 23, true);
                            return;
                        }

                        releaseItemRef(GameScreen.selectedItem);
                        Unit.gold += this.totalPrice;
                        if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 3) *
                            GameData.shopLayout[this.cursorRow].length + this.cursorCol <
                            GameScreen.bagItems.size()) {
                            GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 3) *
                                GameData.shopLayout[this.cursorRow].length +
                                this.cursorCol);
                        } else {
                            GameScreen.selectedItem = null;
                        }
                        changeState(this.currentState, true, (byte) 48, false);
                        break;
                    case 2:
                        if (GameScreen.selectedItem.type == 9) { // Items of type 9 cannot be dropped
                            this.returnState = this.currentState;
                            changeState(this.currentState, false, (byte) 34, false);
                            GameScreen.messageLines = new int[1][];
                            GameScreen.messageLines[0] = GameScreen.textTables[9][6];
                            return;
                        }

                        // removeElement drops the whole stack entry, whatever its count.
                        GameScreen.bagItems.removeElement(GameScreen.selectedItem);
                        if (countItems(GameScreen.selectedItem.id) <= 0 &&
                            this.units[this.playerIndex].quickItems[0] == GameScreen.selectedItem.id) {
                            this.units[this.playerIndex].quickItems[0] = -1;
                        }
                        if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 3) *
                            GameData.shopLayout[this.cursorRow].length + this.cursorCol <
                            GameScreen.bagItems.size()) {
                            GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 3) *
                                GameData.shopLayout[this.cursorRow].length +
                                this.cursorCol);
                        } else {
                            GameScreen.selectedItem = null;
                        }
                        changeState(this.currentState, false, (byte) 48, true);
                        break;
                }
                break;
            case -2:
                this.cursor++;
                // cursor cycles through 0, 1 and 2.
                this.cursor %= 3;
                break;
            case -1:
                // Adding 2 then taking mod 3 steps back one without going negative, so 0 becomes
                // 2.
                this.cursor += 2;
                this.cursor %= 3;
                break;
        }
    }

    private void handleWithdrawTargetKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 26, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 3) *
                    GameData.storageLayout[this.cursorRow].length +
                    this.cursorCol < GameScreen.bagItems.size()) {
                    GameScreen.draggedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 3) *
                        GameData.storageLayout[this.cursorRow].length + this.cursorCol);
                    // A cell holding the same item with room left goes to quantity screen 31 so
                    // the two stacks can merge.
                    if (GameScreen.draggedItem.id == GameScreen.selectedItem.id &&
                        GameScreen.draggedItem.count < GameScreen.draggedItem.maxCount) {
                        changeState(this.currentState, false, (byte) 31, true);
                        return;
                    }
                    // bagSlotCount (21) serves as the bag's item limit here. A full bag shows the
                    // message at textTables[9][5] instead.
                    if (GameScreen.bagItems.size() < GameScreen.bagSlotCount) {
                        GameScreen.draggedItem = null;
                        transferItem(GameScreen.selectedItem, GameScreen.selectedItem.count,
                            GameScreen.draggedItem, GameScreen.bagItems, GameScreen.storageItems);
                        changeState(this.currentState, true, (byte) 24, false);
                        return;
                    }

                    this.returnState = this.currentState;
                    changeState(this.currentState, false, (byte) 34, false);
                    GameScreen.messageLines = new int[1][];
                    GameScreen.messageLines[0] = GameScreen.textTables[9][5];
                    return;
                }

                GameScreen.draggedItem = null;
                // On an empty bag cell, a stack of more than one stackable item opens quantity
                // screen 31. Anything else moves as a whole stack at once.
                if (GameScreen.selectedItem.maxCount != 1 && GameScreen.selectedItem.count != 1) {
                    changeState(this.currentState, true, (byte) 31, true);
                    return;
                }

                transferItem(GameScreen.selectedItem, GameScreen.selectedItem.count,
                    GameScreen.draggedItem, GameScreen.bagItems, GameScreen.storageItems);
                GameScreen.draggedItem = null;
                changeState(this.currentState, true, (byte) 24, false);
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                moveCursor(action, GameData.storageLayout, false);
                // The swap cursor is kept in the bag rows, row 3 and below.
                this.cursorRow = Math.max(this.cursorRow, 3);
                break;
        }
    }

    private void handleDepositTargetKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 25, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                // There is one page per 19 items plus one more. For example, 38 items give 3
                // pages, and the result is capped by storagePageCount.
                int pageCount = Math.min(GameData.storagePageCount, GameScreen.storageItems.size() / 19 + 1);
                // Entry [1] of a storage cell marks its kind: 1 is an item slot, -1 steps back a
                // page, and any other value steps forward.
                if (GameData.storageLayout[this.cursorRow][this.cursorCol][1] == 1) {
                    if (GameScreen.storageItems.size() > 0 && (this.cursorRow == 0 ? 0 : -1) +
                        this.cursorRow * GameData.storageLayout[this.cursorRow].length +
                        this.cursorCol + this.storagePage * 19 <
                        GameScreen.storageItems.size()) {
                        GameScreen.draggedItem = (Item) GameScreen.storageItems.elementAt(
                            this.cursorRow * GameData.storageLayout[this.cursorRow].length +
                            this.cursorCol + this.storagePage * 19 +
                            (this.cursorRow == 0 ? 0 : -1));
                        if (GameScreen.draggedItem.id == GameScreen.selectedItem.id &&
                            GameScreen.draggedItem.count < GameScreen.draggedItem.maxCount) {
                            changeState(this.currentState, false, (byte) 29, true);
                            return;
                        }
                        // An occupied cell that cannot accept a merge does nothing.
                        GameScreen.draggedItem = null;
                        return;
                    }
                    GameScreen.draggedItem = null;
                    if (GameScreen.selectedItem.maxCount != 1 && GameScreen.selectedItem.count != 1) {
                        changeState(this.currentState, true, (byte) 29, true);
                        return;
                    }
                    transferItem(GameScreen.selectedItem, GameScreen.selectedItem.count,
                        GameScreen.draggedItem, GameScreen.storageItems, GameScreen.bagItems);
                    GameScreen.draggedItem = null;
                    for (int slot = 0; slot < this.units[this.playerIndex].quickItems.length; slot++) {
                        if (this.units[this.playerIndex].quickItems[slot] == GameScreen.selectedItem.id &&
                            countItems(GameScreen.selectedItem.id) <= 0) {
                            this.units[this.playerIndex].quickItems[slot] = -1;
                        }
                    }
                    changeState(this.currentState, true, (byte) 24, false);
                    return;
                }
                if (GameData.storageLayout[this.cursorRow][this.cursorCol][1] == -1) {
                    // The pageCount check keeps the modulo below from dividing by zero.
                    if (pageCount > 0) {
                        // Adding pageCount - 1 steps back one page without going negative. On page
                        // 0 of 3, this gives page 2.
                        this.storagePage = (short) ((this.storagePage + pageCount - 1) % pageCount);
                    }
                    return;
                }
                if (pageCount > 0) {
                    this.storagePage = (short) ((1 + this.storagePage) % pageCount);
                    return;
                }
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                moveCursor(action, GameData.storageLayout, false);
                // The storage cursor is kept in rows 0 to 2; rows 3 and below belong to the bag.
                this.cursorRow = Math.min(this.cursorRow, 2);
                break;
        }
    }

    private void handleSaveSlotKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                // Cancel from state 44 returns to state 2, and cancel from state 36 goes to state
                // 53.
                if (this.currentState == 44) {
                    changeState(this.currentState, true, (byte) 2, false);
                } else {
                    changeState(this.currentState, false, (byte) 53, false);
                }
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                saveSlot(GameScreen.selectedSlot);
                this.returnState = this.currentState;
                changeState(this.currentState, false, (byte) 34, false);
                GameScreen.messageLines = new int[1][];
                GameScreen.messageLines[0] = GameScreen.textTables[9][9];
                break;
            case -1:
            case -2:
                // selectedSlot flips between 0 and 1 on either direction key. The current value is
                // passed to saveSlot when the player confirms.
                GameScreen.selectedSlot = (byte) ((GameScreen.selectedSlot + 1) % 2);
                break;
        }
    }

    /**
     * This clears the focus, the quest step, gold, both item lists and the player's skill and stat points.
     */
    public void resetPlayerProgress() {
        GameScreen.focusY = 0;
        GameScreen.focusX = 0;
        this.questStep = -1;
        Unit player = this.units[this.playerIndex];
        this.units[this.playerIndex].skillPoints = 0;
        player.statPoints = 0;
        Unit.gold = 0;
        GameScreen.bagItems.removeAllElements();
        GameScreen.storageItems.removeAllElements();
    }

    /**
     * action and keyCode arrive in this order, but every handler below takes them as (keyCode,
     * action). The first argument is the soft-key code (-6, -7) and the second is the direction
     * or fire code (-1 to -5).
     */
    public void dispatchKey(int action, int keyCode) {
        switch (this.currentState) {
            case 0:
                handlePeacefulMapKey(keyCode, action);
                break;
            case 3:
                handleSystemMenuKey(keyCode, action);
                break;
            case 4:
                advanceDialogue();
                break;
            case 5:
                this.dialog.close();
                changeState(this.currentState, true, (byte) 2, true);
                break;
            case 54:
                handleQuitToMenu(keyCode, action);
                break;
            case 6:
                handleCombatMapKey(keyCode, action);
                break;
            case 7:
                handleStatusKey(keyCode, action);
                break;
            case 8:
                handleSkillGridKey(keyCode, action);
                break;
            case 9:
                handleSkillOptionsKey(keyCode, action);
                break;
            case 10:
                handleHotkeyKey(keyCode, action);
                break;
            case 11:
                handleSkillDescriptionKey(keyCode, action);
                break;
            case 12:
                handleFiveOptionMenu(keyCode, action);
                break;
            case 13:
            case 22:
            case 27:
                handleItemDescriptionKey(keyCode, action);
                break;
            case 14:
                handleQuickSlotKey(keyCode, action);
                break;
            case 15:
                handleBagMovePage(keyCode, action);
                break;
            case 16:
                handleBagEquipmentMenu(keyCode, action);
                break;
            case 17:
                handleWornItemMenu(keyCode, action);
                break;
            case 18:
                handleFixedEquipmentMenu(keyCode, action);
                break;
            case 19:
                handleShopItemMenuKey(keyCode, action);
                break;
            case 20:
                handleShopBagItemMenuKey(keyCode, action);
                break;
            case 21:
                handleBuyItems(keyCode, action);
                break;
            case 23:
                handleSellItems(keyCode, action);
                break;
            case 24:
                handleStorageKey(keyCode, action);
                break;
            case 25:
                handleStorageBagItemMenu(keyCode, action);
                break;
            case 26:
                handleStorageItemMenu(keyCode, action);
                break;
            case 28:
                handleDepositTargetKey(keyCode, action);
                break;
            case 29:
                handleDepositQuantityKey(keyCode, action);
                break;
            case 30:
                handleWithdrawTargetKey(keyCode, action);
                break;
            case 31:
                handleWithdrawQuantityKey(keyCode, action);
                break;
            case 32:
                handleSmithUpgradeKey(keyCode, action);
                break;
            case 33:
                changeState(this.currentState, false, (byte) 2, false);
                break;
            case 34:
                // State 34 shows a one-shot message, and any key returns to the state held in
                // returnState. That is why callers set returnState when they switch to 34.
                changeState(this.currentState, true, this.returnState, false);
                break;
            case 35:
                handlePauseMenu(keyCode, action);
                break;
            case 36:
            case 44:
                handleSaveSlotKey(keyCode, action);
                break;
            case 37:
                handleLoadSlotSelect(keyCode, action);
                break;
            case 38:
                handleMusicMenu(keyCode, action);
                break;
            case 39:
                handleHelpPage(keyCode, action);
                break;
            case 40:
                handleThreeOptionMenu(keyCode, action);
                break;
            case 41:
                // rowOffset 0 selects the equip handler; any other value selects the use-item
                // handler.
                if (this.rowOffset == 0) {
                    handleStorageMoveQuantityKey(keyCode, action);
                } else {
                    handleBagMoveQuantityKey(keyCode, action);
                }
                break;
            case 42:
                handleStorageBagMovePage(keyCode, action);
                break;
            case 43:
                handleStorageMovePage(keyCode, action);
                break;
            case 45:
                handleMapScroll(keyCode, action);
                break;
            case 46:
                handleRewardChoice(keyCode, action);
                break;
            case 47:
                handleInventoryPage(keyCode, action);
                break;
            case 48:
                handleShopKey(keyCode, action);
                break;
            case 49:
                handleQuestLogKey(keyCode, action);
                break;
            case 51:
            case 52:
                // States 51 and 52 clear the player's gold, items and counters before the scene
                // switch.
                resetPlayerProgress();
                resetActions();
                MainCanvas.instance.setScene((byte) 11, (byte) 3, true, true);
                break;
            case 53:
                handleSaveLoadMenu(keyCode, action);
                break;
        }
    }

    private void handleSmithUpgradeKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, (byte) 2, false);
                return;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                // The value returned here is used below as the material item id; -1 (no item)
                // when the bag holds no material.
                int materialId = findItemIdOfType(8, -1);
                // Gold is checked before materials, so a player short of both sees the gold
                // message. Nothing is consumed until both checks pass.
                if (Unit.gold < this.units[this.playerIndex].equipment[0].upgradeCost) {
                    changeState(this.currentState, true, (byte) 34, false);
                    GameScreen.messageLines = new int[1][];
                    GameScreen.messageLines[0] = GameScreen.textTables[9][22];
                    this.returnState = (byte) 2;
                    return;
                }
                if (!hasItems(materialId, this.units[this.playerIndex].equipment[0].upgradeMaterials)) {
                    changeState(this.currentState, true, (byte) 34, false);
                    GameScreen.messageLines = new int[1][];
                    GameScreen.messageLines[0] = GameScreen.textTables[9][49];
                    this.returnState = (byte) 2;
                    return;
                }
                // One releaseItemById call is made per required material unit, and the gold cost
                // is paid after that.
                for (int i = 0; i < this.units[this.playerIndex].equipment[0].upgradeMaterials; i++) {
                    releaseItemById((short) materialId);
                }
                Unit.gold -= this.units[this.playerIndex].equipment[0].upgradeCost;
                Item upgraded = new Item();
                // The upgrade is the item whose id comes right after the current one.
                upgraded.load(this.units[this.playerIndex].equipment[0].id + 1);
                this.units[this.playerIndex].clearSlot(0);
                this.units[this.playerIndex].attachItem(upgraded, 0);
                // The sprite is reloaded from /s/<imageId>.png into the unit's imageSlot, so
                // the new equipment is what gets drawn.
                Config.loader.setImage(ImageLoader.loadImage("/s/" + upgraded.imageId + ".png"),
                    this.units[this.playerIndex].imageSlot);
                changeState(this.currentState, true, (byte) 33, false);
                break;
        }
    }

    private void handleQuestLogKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
            case -6:
                changeState(this.currentState, true, (byte) 3, false);
                return;
        }
        switch (action) {
            case -3:
            case -4:
                // Keys -3 and -4 toggle between column 0 (questLogIds[0] to questLogIds[firstTabCount -
                // 1]) and column 1 (questLogIds[firstTabCount] onward). The row resets to 0 on each
                // toggle.
                this.cursorCol = ++this.cursorCol % 2;
                this.cursorRow = 0;
                if (this.cursorCol == 0 && this.firstTabCount > 0) {
                    GameScreen.messageLines = Renderer.textRenderer.wrapText(
                        GameScreen.textTables[14][this.questLogIds[this.cursorRow]], 156);
                } else if (this.cursorCol == 1 && this.questLogIds.length - this.firstTabCount > 0) {
                    GameScreen.messageLines = Renderer.textRenderer.wrapText(
                        GameScreen.textTables[14][this.questLogIds[this.cursorRow + this.firstTabCount]], 156);
                }
                break;
            case -2:
                if (this.cursorCol == 0 && this.firstTabCount > 0) {
                    this.cursorRow++;
                    this.cursorRow %= this.firstTabCount;
                    GameScreen.messageLines = Renderer.textRenderer.wrapText(
                        GameScreen.textTables[14][this.questLogIds[this.cursorRow]], 156);
                } else if (this.cursorCol == 1 && this.questLogIds.length - this.firstTabCount > 0) {
                    this.cursorRow++;
                    this.cursorRow %= this.questLogIds.length - this.firstTabCount;
                    GameScreen.messageLines = Renderer.textRenderer.wrapText(
                        GameScreen.textTables[14][this.questLogIds[this.cursorRow + this.firstTabCount]], 156);
                }
                break;
            case -1:
                if (this.cursorCol == 0 && this.firstTabCount > 0) {
                    // Adding firstTabCount - 1 steps back with wrap. With firstTabCount 4, row 0 becomes row 3.
                    this.cursorRow += this.firstTabCount - 1;
                    this.cursorRow %= this.firstTabCount;
                    GameScreen.messageLines = Renderer.textRenderer.wrapText(
                        GameScreen.textTables[14][this.questLogIds[this.cursorRow]], 156);
                } else if (this.cursorCol == 1 && this.questLogIds.length - this.firstTabCount > 0) {
                    this.cursorRow += this.questLogIds.length - this.firstTabCount - 1;
                    this.cursorRow %= this.questLogIds.length - this.firstTabCount;
                    GameScreen.messageLines = Renderer.textRenderer.wrapText(
                        GameScreen.textTables[14][this.questLogIds[this.cursorRow + this.firstTabCount]], 156);
                }
                break;
        }
    }

    private void handleItemDescriptionKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
            case -6:
                changeState(this.currentState, true, this.returnState, false);
                return;
        }
        switch (action) {
            case -5:
                changeState(this.currentState, true, this.returnState, false);
                break;
            // For example, with 5 pages, position 3 and step 2, the sum 5 is not below 5, so the
            // position becomes 5 % 5 = 0.
            case -2:
                // Advance to the next page, wrapping to the first after the last
                GameScreen.textBlockFirstLine[0] = (GameScreen.textBlockFirstLine[0] + GameScreen.textBlockPageLines[0] < GameScreen.textBlocks[0].length
                    ? GameScreen.textBlockFirstLine[0] + GameScreen.textBlockPageLines[0]
                    : GameScreen.textBlocks[0].length) % GameScreen.textBlocks[0].length;
                break;
        }
    }

    private void handleSystemMenuKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(this.currentState, true, this.menuReturnState, false);
                break;
            case -6:
                action = -5;
                break;
        }
        switch (action) {
            case -5:
                openSystemMenuEntry();
                break;
            case -2:
                // menuRow cycles over six entries. Adding 5 then taking mod 6 steps back one,
                // so 0 becomes 5.
                this.menuRow = (this.menuRow + 1) % 6;
                break;
            case -1:
                this.menuRow = (this.menuRow + 5) % 6;
                break;
        }
    }

    private void openSystemMenuEntry() {
        switch (this.menuRow) {
            case 0:
                this.cursorRow = 0;
                this.cursorCol = 0;
                // Copy the current stats into the working values
                this.units[this.playerIndex].savedMaxHp = this.units[this.playerIndex].maxHp;
                this.units[this.playerIndex].savedMaxMp = this.units[this.playerIndex].maxMp;
                this.units[this.playerIndex].savedAttack = this.units[this.playerIndex].attack;
                this.units[this.playerIndex].savedDefense = this.units[this.playerIndex].defense;
                this.units[this.playerIndex].savedHitRate = this.units[this.playerIndex].hitRate;
                this.units[this.playerIndex].savedEvasion = this.units[this.playerIndex].evasion;
                this.units[this.playerIndex].savedCritical = this.units[this.playerIndex].critical;
                this.units[this.playerIndex].savedSpeed = this.units[this.playerIndex].speed;
                this.units[this.playerIndex].savedStrength = this.units[this.playerIndex].strength;
                this.units[this.playerIndex].savedAgility = this.units[this.playerIndex].agility;
                this.units[this.playerIndex].savedStatPoints = this.units[this.playerIndex].statPoints;
                changeState(this.currentState, false, (byte) 7, true);
                break;
            case 1:
                changeState(this.currentState, false, (byte) 8, true);
                moveCursor(0, GameData.skillGrid, true);
                break;
            case 2:
                this.cursorCol = 0;
                // Bag rows of inventoryGrid start at row 4, so this selects bag item 0. An empty bag
                // leaves selectedItem as it was.
                this.cursorRow = 4;
                if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 4) *
                    GameData.inventoryGrid[this.cursorRow].length + this.cursorCol <
                    GameScreen.bagItems.size()) {
                    GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 4) *
                        GameData.inventoryGrid[this.cursorRow].length +
                        this.cursorCol);
                }
                changeState(this.currentState, false, (byte) 47, true);
                break;
            case 3:
                changeState(this.currentState, false, (byte) 45, true);
                break;
            case 4:
                this.cursorRow = 0;
                this.cursorCol = 0;
                changeState(this.currentState, false, (byte) 49, true);
                break;
            case 5:
                this.choiceIndex = 0;
                changeState(this.currentState, false, (byte) 53, true);
                break;
        }
    }

    /**
     * This moves a list cursor, keeps listFirstRow as the first visible row of a window of size rows, and
     * returns the new index. When count is 0, both the index and listFirstRow stay unchanged.
     */
    public int scrollIndex(int direction, int count, int size, int index) {
        switch (direction) {
            case -3:
            case -1:
                if (count > 0) {
                    // Adding count - 1 steps back with wrap, so index 0 of 10 becomes 9.
                    index = (short) ((index + count - 1) % count);

                    if (index == 0) { // Always show top of list when first item is selected
                        this.listFirstRow = 0;
                        return index;
                    }

                    if (index == count - 1) { // Always show bottom of list when last item is selected
                        // With 10 items and a window of 4, landing on index 9 sets listFirstRow to 6. A
                        // list shorter than the window keeps listFirstRow at 0.
                        this.listFirstRow = (short) (count - size);
                        if (count < size) {
                            this.listFirstRow = 0;
                        }
                        return index;
                    }

                    // Scroll up when cursor reaches top edge of visible window
                    if (index == (size < 3 ? this.listFirstRow - 1 : this.listFirstRow) && this.listFirstRow > 0) {
                        this.listFirstRow--;
                    }
                }
                break;
            case -4:
            case -2:
                if (count > 0) {
                    index = (short) ((index + 1) % count);

                    if (index == count - 1) { // Always show bottom of list when last item is selected
                        this.listFirstRow = (short) (count - size);
                        if (count < size) {
                            this.listFirstRow = 0;
                        }
                        return index;
                    }

                    if (index == 0) { // Always show top of list when first item is selected
                        this.listFirstRow = 0;
                        return index;
                    }

                    // Scroll down when cursor reaches bottom edge of visible window
                    if (index - this.listFirstRow > size - 2 && this.listFirstRow < count - size) {
                        this.listFirstRow++;
                    }
                }
                break;
        }
        return index;
    }

    private void advanceDialogue() {
        // Each call advances dialogueFirstLine by dialoguePageLines. Only after it passes the end of
        // dialogueLines does the text advance a line, then a scene. After the last line of the last
        // scene, the menu closes and dialogueLines is cleared.
        GameScreen.dialogueFirstLine += GameScreen.dialoguePageLines;
        if (GameScreen.dialogueFirstLine >= GameScreen.dialogueLines.length) {
            if (this.dialog.lineIndex >= this.dialog.textLines[this.dialog.index].length - 1) {
                if (this.dialog.index >= this.dialog.textLines.length - 1) {
                    if (this.dialog.target != null) {
                        this.dialog.target.markerAnim = -1;
                        this.dialog.target.markerFrame = 0;
                    }
                    this.dialog.close();
                    GameScreen.dialogueLines = null;
                    changeState(this.currentState, true, (byte) 2, false);
                    return;
                }
                this.dialog.index++;
                this.dialog.lineIndex = 0;
                this.selectTarget();
                this.loadPortrait(this.dialog.entries[this.dialog.index][1]);
            } else {
                this.dialog.lineIndex++;
            }
            setDialogueText(this.dialog.textLines[this.dialog.index][this.dialog.lineIndex],
                MainCanvas.screenWidth - 14 - (this.dialog.portrait != null ? this.dialog.portrait.getWidth() : 6), 32);
        }
    }


    /* Obsługuje klawisze: soft keye, klawisze # i * (szybkie przedmioty)
     * oraz strzałki, które są wykorzystywane do poruszania się jednostką.
     */
    private void handlePeacefulMapKey(int keyCode, int action) {
        // Key codes 35 and 42 are '#' and '*', which use quick item slots 1 and 0.
        switch (keyCode) {
            case -7:
                menuRow = 0;
                changeState((byte) 0, false, (byte) 3, true);
                menuReturnState = 0;
                return;
            case -6:
                menuRow = 0;
                changeState((byte) 0, false, (byte) 35, true);
                menuReturnState = 0;
                return;
            case 35:
                // heldKeyCode is set before the slot check, so a press on an empty slot also gets it.
                MainCanvas.instance.heldKeyCode = -100;
                // A negative item id marks an empty slot. Pressing it only queues message 40 from
                // textTables[9].
                if (this.units[playerIndex].quickItems[1] < 0) {
                    this.messageQueue.addElement(textTables[9][40]);
                    return;
                }
                // When the item cannot be used, the current state is kept in returnState and screen
                // 34 shows text built from selectedItem.value, so selectedItem must be set by
                // then.
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[1]) == false) {
                    returnState = currentState;
                    changeState(currentState, false, (byte) 34, false);
                    messageLines = new int[1][];
                    messageLines[0] = Renderer.textRenderer.concat(textTables[9][24], Renderer.textRenderer.number(selectedItem.requiredLevel));
                    return;
                } else if (countItems(this.units[playerIndex].quickItems[1]) <= 0) {
                    this.units[playerIndex].quickItems[1] = -1;
                    return;
                } else {
                    return;
                }
            case 42:
                MainCanvas.instance.heldKeyCode = -100;
                if (this.units[playerIndex].quickItems[0] < 0) {
                    this.messageQueue.addElement(textTables[9][40]);
                    return;
                }
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[0]) == false) {
                    returnState = currentState;
                    changeState(currentState, false, (byte) 34, false);
                    messageLines = new int[1][];
                    messageLines[0] = Renderer.textRenderer.concat(textTables[9][24], Renderer.textRenderer.number(selectedItem.requiredLevel));
                    return;
                } else if (countItems(this.units[playerIndex].quickItems[0]) <= 0) {
                    this.units[playerIndex].quickItems[0] = -1;
                    return;
                } else {
                    return;
                }
            default:
                // Fire and movement work only in state 0.
                if (this.units[playerIndex].state != 0) {
                    return;
                }
                switch (action) {
                    case -5:
                        // With interaction 1 and an NPC in nearbyNpc, fire clears that NPC's target
                        // and timer, then passes the animator's event id to checkQuest if it is 0
                        // or more. Otherwise it centres the camera on the animator's target.
                        if (this.units[playerIndex].interaction == 1 && nearbyNpc != null) {
                            nearbyNpc.targetIndex = -1;
                            nearbyNpc.timer = 0;
                            if (animators[nearbyNpc.typeId].talkMission() >= 0) {
                                checkQuest(animators[nearbyNpc.typeId].talkMission());
                            } else {
                                startEvent(animators[nearbyNpc.typeId].startEventId(), animators[nearbyNpc.typeId].startEventType());
                            }
                        }
                        return;
                    case -4:
                        // The frame resets only when facing changes, so holding a direction keeps
                        // the walk cycle running.
                        if (this.units[playerIndex].direction != 1) {
                            this.units[playerIndex].animFrame = 0;
                        }
                        this.units[playerIndex].setDirection((byte) 1);
                        this.units[playerIndex].updateAnimation();
                        break;
                    case -3:
                        if (this.units[playerIndex].direction != 3) {
                            this.units[playerIndex].animFrame = 0;
                        }
                        this.units[playerIndex].setDirection((byte) 3);
                        this.units[playerIndex].updateAnimation();
                        break;
                    case -2:
                        if (this.units[playerIndex].direction != 2) {
                            this.units[playerIndex].animFrame = 0;
                        }
                        this.units[playerIndex].setDirection((byte) 2);
                        this.units[playerIndex].updateAnimation();
                        break;
                    case -1:
                        if (this.units[playerIndex].direction != 0) {
                            this.units[playerIndex].animFrame = 0;
                        }
                        this.units[playerIndex].setDirection((byte) 0);
                        this.units[playerIndex].updateAnimation();
                        break;
                    default:
                        idle();
                        return;
                }

                // A frozen unit turns in place without moving or scrolling the camera.
                if (!this.units[playerIndex].frozen) {
                    if (this.units[playerIndex].animState != 1) {
                        this.units[playerIndex].setAnimation(1);
                    }
                    this.tryMove(this.units[playerIndex], this.units[playerIndex].direction);
                    centerCamera(this.units[playerIndex].x, this.units[playerIndex].y);
                } else {
                    this.units[playerIndex].updateAnimation();
                }
        }

    }

    /* Obsługuje przyciski działań: lewy / prawy soft key, klawisze # i *,
     * klawisze numeryczne (umiejętności) oraz strzałki.
     */
    private void handleCombatMapKey(int keyCode, int action) {
        // States 4 and 9 ignore every key, soft keys included.
        if (this.units[playerIndex].state == 4 || this.units[playerIndex].state == 9) {
            return;
        }
        boolean skillKey = true;
        int slot = -1;
        switch (keyCode) {
            case -7:
                menuRow = 0;
                changeState((byte) 0, false, (byte) 3, true);
                menuReturnState = 6;
                return;
            case -6:
                menuRow = 0;
                changeState((byte) 6, false, (byte) 35, true);
                menuReturnState = 6;
                return;
            case 35:
                MainCanvas.instance.heldKeyCode = -100;
                if (this.units[playerIndex].quickItems[1] < 0) {
                    this.messageQueue.addElement(textTables[9][40]);
                    return;
                }
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[1]) == false) {
                    returnState = currentState;
                    changeState(currentState, false, (byte) 34, false);
                    messageLines = new int[1][];
                    messageLines[0] = Renderer.textRenderer.concat(textTables[9][24], Renderer.textRenderer.number(selectedItem.requiredLevel));
                    return;
                } else if (countItems(this.units[playerIndex].quickItems[1]) <= 0) {
                    this.units[playerIndex].quickItems[1] = -1;
                    return;
                } else {
                    return;
                }
            case 42:
                MainCanvas.instance.heldKeyCode = -100;
                if (this.units[playerIndex].quickItems[0] < 0) {
                    this.messageQueue.addElement(textTables[9][40]);
                    return;
                }
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[0]) == false) {
                    returnState = currentState;
                    changeState(currentState, false, (byte) 34, false);
                    messageLines = new int[1][];
                    messageLines[0] = Renderer.textRenderer.concat(textTables[9][24], Renderer.textRenderer.number(selectedItem.requiredLevel));
                    return;
                } else if (countItems(this.units[playerIndex].quickItems[0]) <= 0) {
                    this.units[playerIndex].quickItems[0] = -1;
                    return;
                } else {
                    return;
                }
            // Number keys 1, 3, 7 and 9 select skill slots 0 to 3.
            case 49:
                slot = 0;
                break;
            case 51:
                slot = 1;
                break;
            case 55:
                slot = 2;
                break;
            case 57:
                slot = 3;
                break;
            default:
                skillKey = false;
                break;
        }
        // A skill key pressed outside state 0, or while busy, is not consumed here and continues
        // to the direction handling below.
        if (skillKey && this.units[playerIndex].state == 0 && !this.units[playerIndex].busy) {
            // A value of 0 at [slot][0] allows the skill id at [slot][1]. Any other value only
            // queues message 45.
            if (this.units[playerIndex].skillSlots[slot][0] == 0) {
                byte skillId = this.units[playerIndex].skillSlots[slot][1];
                this.startSkillCast(this.units[playerIndex], skillId);
            } else {
                this.messageQueue.addElement(textTables[9][45]);
            }
            return;
        }
        // States 2 and 7 still allow menus and quick items but block fire and movement.
        if (this.units[playerIndex].state == 2 || this.units[playerIndex].state == 7) {
            return;
        }
        switch (action) {
            case -5:
                if (this.units[playerIndex].interaction == 1 && nearbyNpc != null) {
                    nearbyNpc.targetIndex = -1;
                    nearbyNpc.timer = 0;
                    if (animators[nearbyNpc.typeId].talkMission() >= 0) {
                        checkQuest(animators[nearbyNpc.typeId].talkMission());
                    } else {
                        startEvent(animators[nearbyNpc.typeId].startEventId(), animators[nearbyNpc.typeId].startEventType());
                    }
                } else if (this.units[playerIndex].state == 0) {
                    this.queueSkillCast(this.units[playerIndex]);
                }
                return;
            case -4:
                if (this.units[playerIndex].direction != 1) {
                    this.units[playerIndex].animFrame = 0;
                }
                this.units[playerIndex].setDirection((byte) 1);
                this.units[playerIndex].updateAnimation();
                break;
            case -3:
                if (this.units[playerIndex].direction != 3) {
                    this.units[playerIndex].animFrame = 0;
                }
                this.units[playerIndex].setDirection((byte) 3);
                this.units[playerIndex].updateAnimation();
                break;
            case -2:
                if (this.units[playerIndex].direction != 2) {
                    this.units[playerIndex].animFrame = 0;
                }
                this.units[playerIndex].setDirection((byte) 2);
                this.units[playerIndex].updateAnimation();
                break;
            case -1:
                if (this.units[playerIndex].direction != 0) {
                    this.units[playerIndex].animFrame = 0;
                }
                this.units[playerIndex].setDirection((byte) 0);
                this.units[playerIndex].updateAnimation();
                break;
            default:
                idle();
                return;
        }
        if (!this.units[playerIndex].frozen) {
            if (this.units[playerIndex].animState != 1) {
                this.units[playerIndex].setAnimation(1);
            }
            this.tryMove(this.units[playerIndex], this.units[playerIndex].direction);
            centerCamera(this.units[playerIndex].x, this.units[playerIndex].y);
        } else {
            this.units[playerIndex].updateAnimation();
        }
    }

    /**
     * Replaces the shared dialogueLines and dialoguePageLines and restarts dialogueFirstLine at 0.
     * setPagedText does the same for one slot, so textBlocks, textBlockPageLines and textBlockFirstLine must already
     * be allocated up to that index.
     */
    public static void setDialogueText(int[] text, int width, int height) {
        dialogueLines = Renderer.textRenderer.wrapText(text, width);
        dialoguePageLines = Renderer.textRenderer.linesInHeight(height);
        dialogueFirstLine = 0;
    }

    public static void setPagedText(int[] text, int width, int height, int index) {
        textBlocks[index] = Renderer.textRenderer.wrapText(text, width);
        textBlockPageLines[index] = Renderer.textRenderer.linesInHeight(height);
        textBlockFirstLine[index] = 0;
    }

    /**
     * Starts a skill only if it is off cooldown and affordable. skillId indexes both skillDefs and
     * entity.skillSlots, whose entry holds the level at [1] and the remaining cooldown at [2].
     */
    public void startSkillCast(Entity entity, int skillId) {
        ItemDef skill = skillDefs[skillId];
        int hpCost = Combat.hpCost(entity.skills[skillId][1], skill);
        int mpCost = Combat.mpCost(entity.skills[skillId][1], skill);
        if (entity.noMpCost) {
            mpCost = 0;
        }

        // The HP cost must stay below current HP, while MP may be spent down to exactly zero. For
        // example, hp 10 refuses an HP cost of 10, but mp 5 allows an MP cost of 5.
        if (entity.skills[skillId][2] != 0 || hpCost >= entity.hp || mpCost > entity.mp) {
            // Only controller 0 gets a message, and only for a cost refusal. A skill on cooldown
            // is refused silently.
            if (entity.kind == Entity.UNIT && entity.skills[skillId][2] == 0) {
                this.messageQueue.addElement(textTables[9][20]);
                return;
            }
        } else {
            entity.addHp(-hpCost);
            entity.mp -= mpCost;
            entity.skills[skillId][2] = skillDefs[skillId].cooldown;
            entity.currentSkill = skill;
            if (skill.altAnimation) {
                entity.setState(5, true);
            } else {
                entity.setState(2, true);
            }
        }

    }

    /**
     * Builds one SpawnGroup for caster.currentSkill and queues its effect actors. currentSkill
     * must be set.
     */
    public void queueSkillCast(Entity caster) {
        ItemDef skill = caster.currentSkill;
        byte skillId = caster.currentSkill.id;
        SpawnGroup group = new SpawnGroup();
        group.skillId = skillId;
        group.originX = caster.x;
        group.originY = caster.y;
        if (caster.skills == null) {
            group.level = 1;
        } else {
            group.level = caster.skills[skillId][1];
        }

        group.casters = new Vector();
        group.casters.addElement(caster);
        group.finished = false;
        // Entity 3 is drawn as direction 1 mirrored, so directional skills use animations 3 to
        // 5 for directions 0 to 2. Non-directional skills use animation 1.
        if (skill.directional) {
            group.direction = caster.direction;
            if (group.direction == 3) {
                group.flipped = true;
                group.direction = 1;
            }

            group.animation = group.direction + 3;
        } else {
            group.animation = 1;
            group.direction = 0;
        }

        int index;
        Actor castActor;
        if (skill.hasCastEffect) {
            // Mode 0 puts the cast effect on the caster in castEffects, and mode 2 puts it at the map
            // centre in screenCastEffects. Other modes create no cast actor.
            switch (skill.castEffectMode) {
                case 0:
                    castActor = new Actor(caster.x, caster.y, skillDefs[skillId].castEffectId, group);
                    castActor.animation = 1;
                    castActor.direction = 0;
                    castActor.flipped = group.flipped;
                    this.castEffects.addElement(castActor);
                    break;
                case 1:
                case 3:
                default:
                    break;
                case 2:
                    castActor = new Actor(this.mapWidth / 2, this.mapHeight / 2, skillDefs[skillId].castEffectId, group);
                    castActor.animation = 1;
                    castActor.direction = 0;
                    castActor.flipped = group.flipped;
                    this.screenCastEffects.addElement(castActor);
            }
        }

        group.targets = new Vector();
        // Target type 2 puts the caster first in the target list, ahead of any area targets.
        if (skill.targetType == 2) {
            group.targets.addElement(caster);
        }

        Actor hit;
        // Areas 0 and 3 spawn one hit at the caster. Area 3 also binds that hit to the caster and
        // marks the group attached.
        switch (skill.areaType) {
            case 0:
            case 3:
                hit = new Actor(caster.x, caster.y, skillDefs[skillId].hitEffectId, group);
                hit.animation = group.animation;
                hit.direction = group.direction;
                hit.flipped = group.flipped;
                if (skillDefs[skillId].areaType == 3) {
                    group.attached = true;
                    hit.target = caster;
                }

                this.hitEffects.addElement(hit);
                break;
            case 1:
                int targetIndex;
                Entity candidate;
                // A unit caster takes hostile enemies from the row lists, starting one row above
                // cameraRow (never below 0) and stopping before cameraRow + visibleRows or mapRows.
                // Only x is tested against the view widened by 16 pixels; for example, cameraX 100
                // with a 176-pixel screen accepts x from 84 to 291. Other casters take living
                // units inside the view widened by 16 pixels on every side.
                if (caster instanceof Unit) {
                    for(index = Math.max(this.cameraRow - 1, 0); index < Math.min(this.visibleRows + this.cameraRow, this.mapRows); ++index) {
                        for(candidate = entityRows[index]; candidate != null; candidate = candidate.next) {
                            if (candidate instanceof Enemy && Creature.enabledFlags[candidate.typeId] && candidate.x >= this.cameraX - 16 && candidate.x < this.cameraX + MainCanvas.screenWidth + 16) {
                                group.targets.addElement(candidate);
                            }
                        }
                    }
                } else {
                    for(targetIndex = 0; targetIndex < this.units.length; ++targetIndex) {
                        if (this.units[targetIndex].alive && this.units[targetIndex].x >= this.cameraX - 16 && this.units[targetIndex].x < this.cameraX + MainCanvas.screenWidth + 16 && this.units[targetIndex].y >= this.cameraY - 16 && this.units[targetIndex].y < this.cameraY + MainCanvas.screenHeight + 16) {
                            group.targets.addElement(this.units[targetIndex]);
                        }
                    }
                }

                // One hit actor is spawned per target, including the caster when target type 2
                // added it.
                for(targetIndex = 0; targetIndex < group.targets.size(); ++targetIndex) {
                    hit = new Actor(((Entity)group.targets.elementAt(targetIndex)).x, ((Entity)group.targets.elementAt(targetIndex)).y, skillDefs[skillId].hitEffectId, group);
                    hit.animation = group.animation;
                    hit.direction = group.direction;
                    hit.flipped = group.flipped;
                    if (skillDefs[skillId].areaType == 3) {
                        hit.target = (Entity)group.targets.elementAt(targetIndex);
                    }

                    this.hitEffects.addElement(hit);
                }
            // Area 1 falls through to here and stops. Area 2 collects the same targets but spawns
            // a single hit at the map centre into screenHitEffects.
            default:
                break;
            case 2:
                if (caster instanceof Unit) {
                    for(index = Math.max(this.cameraRow - 1, 0); index < Math.min(this.visibleRows + this.cameraRow, this.mapRows); ++index) {
                        for(Entity rowEntity = entityRows[index]; rowEntity != null; rowEntity = rowEntity.next) {
                            if (rowEntity instanceof Enemy && Creature.enabledFlags[rowEntity.typeId] && rowEntity.x >= this.cameraX - 16 && rowEntity.x < this.cameraX + MainCanvas.screenWidth + 16) {
                                group.targets.addElement(rowEntity);
                            }
                        }
                    }
                } else {
                    for(index = 0; index < this.units.length; ++index) {
                        if (this.units[index].alive && this.units[index].x >= this.cameraX - 16 && this.units[index].x < this.cameraX + MainCanvas.screenWidth + 16 && this.units[index].y >= this.cameraY - 16 && this.units[index].y < this.cameraY + MainCanvas.screenHeight + 16) {
                            group.targets.addElement(this.units[index]);
                        }
                    }
                }

                Actor screenHit = new Actor(this.mapWidth / 2, this.mapHeight / 2, skillDefs[skillId].hitEffectId, group);
                screenHit.animation = group.animation;
                screenHit.direction = group.direction;
                screenHit.flipped = group.flipped;
                this.screenHitEffects.addElement(screenHit);
        }

        // Without a cast effect, both cast frame sets are marked empty and the cast phase is
        // marked done.
        if (skill.hasCastEffect) {
            group.windupDoneA = Config.loader.frameCount(skill.castEffectId, 1) == 0;
            group.windupDoneB = Config.loader.frameCount(skill.castEffectId, 0) == 0;
            group.attacking = false;
        } else {
            group.windupDoneB = true;
            group.windupDoneA = true;
            group.attacking = true;
        }

        group.attackDoneA = Config.loader.frameCount(skill.hitEffectId, group.animation) == 0;
        group.attackDoneB = Config.loader.frameCount(skill.hitEffectId, group.direction) == 0;
        group.windupFrameA = 0;
        group.windupFrameB = 0;
        group.attackFrameA = 0;
        group.attackFrameB = 0;
        // This is sized from the final target list, so it must stay after all targets are added.
        group.targetFrames = new int[group.targets.size()];
        // The value -1 means no boost. Only an enhanced skill gets a duration and a value scaled
        // by the group's level.
        group.boostValue = -1;
        group.boostDuration = -1;
        group.boosted = caster.unlocked[skillId];
        if (group.boosted) {
            group.boostDuration = skillDefs[skillId].bonusDuration;
            group.boostValue = Combat.scaledValue(skillDefs[skillId].bonusBase, group.level, caster);
        }

        this.skillCasts.addElement(group);
    }

    /**
     * rotationIndex is the cursor into skillRotation. If the skill under it is still cooling down, the
     * cursor moves to the next entry and wraps; otherwise it returns to 0. For example, rotation
     * length 3 with rotationIndex 2 cooling down gives entry 0. The chosen skill is used whatever its own
     * cooldown.
     */
    public void startRotationSkill(Unit unit) {
        short current = unit.skillRotation[this.rotationIndex];
        int next;
        if (unit.skills[unit.skillRotation[this.rotationIndex]][2] > 0) {
            this.rotationIndex = (this.rotationIndex + 1) % unit.skillRotation.length;
            next = this.rotationIndex;
        } else {
            this.rotationIndex = 0;
            next = 0;
        }

        unit.currentSkill = skillDefs[unit.skillRotation[next]];
        unit.skills[unit.skillRotation[next]][2] = skillDefs[unit.skillRotation[next]].cooldown;
        unit.actionDone = false;
        unit.skillPower = Combat.scaledValue(unit.currentSkill.bonusBase, unit.skills[unit.skillRotation[next]][1], unit);
        if (unit.currentSkill.altAnimation) {
            unit.setState(3, true);
        } else {
            unit.setState(7, true);
        }

    }

    /**
     * Ends a skill: plays its endAnimation from frame 0 and re-arms its cooldown.
     */
    public void endSkill(Entity entity) {
        entity.animState = entity.currentSkill.endAnimation;
        entity.setAnimation(entity.animState);
        entity.animFrame = 0;
        entity.skills[entity.currentSkill.id][2] = entity.currentSkill.cooldown;
    }

    private void idle() {
        if (this.units[playerIndex].state == 0) {
            this.units[playerIndex].setAnimation(Unit.ANIM_STAND);
        }

    }

    /**
     * Returns false only when the entity is frozen, leaves the map or hits a sprite. A
     * tile-blocked step returns true, whether or not it slid.
     */
    public boolean tryMove(Entity entity, int dir) {
        if (entity.frozen) {
            return false;
        }
        
        /* ------------------------------
         * Przesunięcie o krok jednostki
         * ------------------------------ */
        entity.move(dir, entity.speed);

        // Each failed check undoes the step by moving the same distance the opposite way. (dir +
        // 2) % 4 relies on directions 0 to 3 having their opposites two apart.
        if (isOutOfBounds(entity)) {
            entity.move((dir + 2) % 4, entity.speed);
            return false;
        } 
        else if (collidesWithSprites(entity)) {
            entity.move((dir + 2) % 4, entity.speed);
            return false;
        } 
        else if (isBlockedByTile(entity)) {
            entity.move((dir + 2) % 4, entity.speed);
            int slideDir = -1;
            int slideStep = 4;
            boolean blocked;
            
            /* ------------------------------
             * Obsługa kolizji z terenem: zsunięcie się z narożnika pola
             * ------------------------------ */
            if (dir % 2 == 1) {
                // For an odd (horizontal) dir the entity spans y - 15 to y - 1, so these test the
                // cells ahead at its lower and upper edge. With y = 40 they are rows 2 and 1.
                blocked = this.blockedCells[(entity.y - 1) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                boolean blockedTop = this.blockedCells[(entity.y - 15) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                // With exactly one edge blocked the entity overlaps a corner and slides toward the
                // free edge: direction 0 when the lower edge is blocked, 2 when the upper edge is.
                if (blocked ^ blockedTop) {
                    if (blocked) {
                        slideDir = 0;
                    } else {
                        slideDir = 2;
                    }
                } 
                else if (blocked) {
                    boolean aboveOwn;
                    boolean aboveAhead;
                    // Both edges are blocked, so look one tile beyond each edge, in the entity's
                    // own column and in the column ahead. A cell past the map edge counts as
                    // blocked, which also keeps these lookups inside blockedCells.
                    if (entity.y - 15 - 16 < 0) {
                        aboveOwn = true;
                        aboveAhead = true;
                    } 
                    else {
                        aboveAhead = this.blockedCells[(entity.y - 15 - 16) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                        aboveOwn = this.blockedCells[(entity.y - 15 - 16) / 16][entity.x / 16];
                    }
                    boolean belowOwn;
                    boolean belowAhead;
                    if (entity.y - 1 + 16 >= this.mapHeight) {
                        belowOwn = true;
                        belowAhead = true;
                    } 
                    else {
                        belowAhead = this.blockedCells[(entity.y - 1 + 16) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                        belowOwn = this.blockedCells[(entity.y - 1 + 16) / 16][entity.x / 16];
                    }
                    // A side is usable only when both its cells are free. If both sides are
                    // usable, direction 0 wins.
                    if (!belowAhead && !belowOwn && !aboveAhead && 
                            !aboveOwn) {
                        slideDir = 0;
                    } 
                    else if (!belowAhead && !belowOwn) {
                        slideDir = 2;
                    } 
                    else if (!aboveAhead && !aboveOwn) {
                        slideDir = 0;
                    }
                }
                // Off a multiple of 4, the step is y % 4 toward direction 0 and 4 - y % 4 toward
                // direction 2. For example, y = 41 gives 1 and 3. On a multiple of 4 the step
                // stays 4.
                if (entity.y % 4 != 0) {
                    if (slideDir == 0) {
                        slideStep = entity.y % 4;
                    } 
                    else if (slideDir == 2) {
                        slideStep = 4 - entity.y % 4;
                    }
                }
            } 
            else {
                // For an even (vertical) dir the entity spans x - 7 to x + 7, tested at the middle
                // row y - 8. With x = 20 these are columns 0 and 1.
                blocked = this.blockedCells[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x - 7) / 16 + GameData.dirX[dir]];
                boolean blockedRight = this.blockedCells[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x + 7) / 16 + GameData.dirX[dir]];
                // With only one side blocked the entity slides toward the free side: direction 1
                // when the left is blocked, 3 when the right is.
                if (blocked ^ blockedRight) {
                    if (blocked) {
                        slideDir = 1;
                    } else {
                        slideDir = 3;
                    }
                } 
                else if (blocked) {
                    boolean leftOwn;
                    boolean leftAhead;
                    // A cell outside the map counts as blocked, as in the horizontal case.
                    if (entity.x - 7 - 16 < 0) {
                        leftOwn = true;
                        leftAhead = true;
                    } 
                    else {
                        leftAhead = this.blockedCells[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x - 7 - 16) / 16 + GameData.dirX[dir]];
                        leftOwn = this.blockedCells[(entity.y - 8) / 16][(entity.x - 7 - 16) / 16];
                    }
                    boolean rightOwn;
                    boolean rightAhead;
                    if (entity.x + 7 + 16 >= this.mapWidth) {
                        rightOwn = true;
                        rightAhead = true;
                    } 
                    else {
                        rightAhead = this.blockedCells[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x + 7 + 16) / 16 + GameData.dirX[dir]];
                        rightOwn = this.blockedCells[(entity.y - 8) / 16][(entity.x + 7 + 16) / 16];
                    }
                    // When both sides are clear, direction 3 is chosen, the same as when only the
                    // left is clear.
                    if (!leftAhead && !leftOwn && !rightAhead && !rightOwn) {
                        slideDir = 3;
                    } 
                    else if (!leftAhead && !leftOwn) {
                        slideDir = 3;
                    } 
                    else if (!rightAhead && !rightOwn) {
                        slideDir = 1;
                    }
                }
                // The same alignment applies: x % 4 toward direction 3, and 4 - x % 4 toward
                // direction 1.
                if (entity.x % 4 != 0) {
                    if (slideDir == 3) {
                        slideStep = entity.x % 4;
                    } 
                    else if (slideDir == 1) {
                        slideStep = 4 - entity.x % 4;
                    }
                }
            }
            
            // The slide is kept only if it passes the same three checks as the step. Otherwise it
            // is undone by the same distance.
            if (slideDir != -1) {
                entity.move(slideDir, slideStep);
                if (this.isOutOfBounds(entity)) {
                    entity.move((slideDir + 2) % 4, slideStep);
                } 
                else if (this.collidesWithSprites(entity)) {
                    entity.move((slideDir + 2) % 4, slideStep);
                } 
                else if (this.isBlockedByTile(entity)) {
                    entity.move((slideDir + 2) % 4, slideStep);
                }
            }
        }
        // Entities sit in per-row lists. The removal must use the old row before the push, and
        // lastRow must be updated last.
        if (entity.lastRow != entity.row) {
            removeEntity(entity, entity.lastRow);
            pushEntity(entity, entity.row);
            entity.lastRow = entity.row;
        }
        return true;    // ruch obsłużony
    }

    public boolean collidesWithSprites(Entity entity) {
        // Row index from y. Sprites are 16 tall above y, so only this row and its neighbours can
        // overlap.
        int entityRow = entity.y / 16;
        for (int row = Math.max(entityRow - 1, 0); row <= Math.min(entityRow + 1, mapRows - 1); row++) {
            Entity other = entityRows[row];
            while (other != null) {
                // Team 3 entities never block. Only the player's own team-0 unit picks them up,
                // and only while they are pickable.
                if (other.kind != Entity.PICKUP) {
                    if (other == entity) {
                        other = other.next;
                        continue;
                    }
                    if (overlaps(entity.x, entity.y - 8, 16, 16, other.x, other.y - 8, 16, 16)) {
                        // Returning on the first blocker leaves later pickups in these rows
                        // untouched this call.
                        return true;
                    }
                } else if (entity.kind == Entity.UNIT && entity.typeId == playerIndex && other.pickable
                        && overlaps(entity.x, entity.y - 8, 16, 16, other.x, other.y - 8, 16, 16)) {
                    Unit.gold += ((Pickup) other).gold;
                    messageQueue.addElement(Renderer.textRenderer.concat(textTables[9][27], Renderer.textRenderer.number(((Pickup) other).gold)));
                    for (int i = 0; i < 3; i++) {
                        // A negative item id means an empty drop slot. A failed acquire shows a
                        // message instead.
                        if (((Pickup) other).drops[i][1] >= 0) {
                            if (acquireItem(((Pickup) other).drops[i][1])) {
                                messageQueue.addElement(Renderer.textRenderer.concat(textTables[9][31], textTables[5][((Pickup) other).drops[i][1]]));
                            } else {
                                messageQueue.addElement(textTables[9][5]);
                            }
                        }
                    }
                    ((Pickup) other).collected = true;
                }
                other = other.next;
            }
        }
        return false;
    }

    public boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Centres must be closer than half the summed sizes on both axes. It is strict, so boxes
        // that only touch do not overlap. Odd sums round down.
        return Math.abs(x1 - x2) < (w1 + w2) / 2 && Math.abs(y1 - y2) < (h1 + h2) / 2;
    }

    private boolean isOutOfBounds(Entity entity) {
        // The 8 px side margins are half the 16 px width. The top limit allows for the sprite's 16
        // px height above y.
        return entity.y <= 16 || entity.x >= mapWidth - 8 || entity.y >= mapHeight || entity.x <= 8;
    }

    private boolean isBlockedByTile(Entity entity) {
        // Tests the corners of a 15 by 15 footprint, x - 7 to x + 7 and y - 15 to y - 1. An entity
        // that passes isOutOfBounds keeps these indices from going negative.
        int left = (entity.x - 7) / 16;
        int right = (entity.x + 7) / 16;
        int top = (entity.y - 15) / 16;
        int bottom = (entity.y - 1) / 16;
        return blockedCells[top][left] || blockedCells[bottom][left] || blockedCells[top][right] || blockedCells[bottom][right];
    }

    public void update() {
        switch (currentState) {
            case 0:
            case 6:
                // A trigger fired here ends the tick before anything else moves. It is never tried
                // while the player is in state 9.
                if (units[playerIndex].state != 9 && checkQuest(-1)) {
                    return;
                }
                units[playerIndex].update();
                for (int i = 0; i < npcCount; i++) {
                    ((Creature) entities[npcIndices[i]]).update();
                }
                updatePickups();
                updateEnemies();
                updateSpawnGroups();
                updateMissiles();
                updateFloatingTexts();
                updateMessages();
                if (hitCounterTimer > 0) {
                    hitCounterTimer--;
                    // Counters reset only on the tick the delay reaches 0.
                    if (hitCounterTimer == 0) {
                        hitCounter = 0;
                        hitCounterFrame = 0;
                    }
                }
                findFacedNpc();
                if (nearbyNpc != null) {
                    if (units[playerIndex].interaction == 2) {
                        if (animators[nearbyNpc.typeId].talkMission() >= 0) {
                            checkQuest(animators[nearbyNpc.typeId].talkMission());
                        } else {
                            startEvent(animators[nearbyNpc.typeId].startEventId(), animators[nearbyNpc.typeId].startEventType());
                        }
                    }
                    // While nearbyNpc is set, the player is forced back to state 0 every tick.
                    units[playerIndex].setState(0, true);
                }
                break;
            case 1:
                advanceQuest(completedMission);
                break;
            case 2:
                units[playerIndex].animate();
                // These states only animate, and they cover every entity, active or not.
                for (int i = 0; i < entities.length; i++) {
                    entities[i].animate();
                }
                updateSpawnGroups();
                updateMissiles();
                updateEventScript();
                break;
            case 4:
            case 5:
                units[playerIndex].animate();
                for (int i = 0; i < entities.length; i++) {
                    entities[i].animate();
                }
                break;
            default:
                break;
        }
    }

    private void updatePickups() {
        for (int i = 0; i < lootBags.size(); i++) {
            Pickup pickup = (Pickup) lootBags.elementAt(i);
            if (pickup.collected) {
                lootBags.removeElementAt(i);
                removeEntity(pickup, pickup.lastRow);
                // Steps back so the element shifted into this index is not skipped.
                i--;
            } else {
                pickup.update();
            }
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < monsterIndices.length; i++) {
            if (entities[monsterIndices[i]].active && Creature.spawned[entities[monsterIndices[i]].typeId]) {
                ((Enemy) entities[monsterIndices[i]]).update();
                if (currentState == 6) {
                    loadEnemyAi((Enemy) entities[monsterIndices[i]]);
                    updateEnemy((Enemy) entities[monsterIndices[i]]);
                    // Entities that updateEnemy deactivated are unlinked from the grid here. The
                    // active check above skips them afterwards.
                    if (!entities[monsterIndices[i]].active) {
                        removeEntity(entities[monsterIndices[i]], entities[monsterIndices[i]].lastRow);
                    }
                }
            }
        }
    }

    private void updateMissiles() {
        for (int i = 0; i < missiles.size(); i++) {
            Label missile = (Label) missiles.elementAt(i);
            // Removes missiles that have used up their range or left the map's interior. This runs
            // before the blockedCells lookup so that lookup stays in bounds.
            if ((0 | (missile.range <= missile.traveled ? 1 : 0) | (missile.x > 0 && missile.y > 0 && missile.x < mapWidth && missile.y < mapHeight ? 0 : 1)) != 0) {
                missiles.removeElement(missile);
                i--;
            } else if (blockedCells[missile.y / 16][missile.x / 16]) {
                missiles.removeElement(missile);
                i--;
            } else {
                missile.x += missile.dx;
                missile.y += missile.dy;
                missile.traveled += missile.speed;
                missile.frame++;
                // Wraps the animation frame to the action's frame count.
                missile.frame %= Config.loader.frameCount(missile.animSet, missile.animAction);
                Entity hit = findMissileTarget(missile, missile.animSet, missile.animAction, missile.frame);
                if (hit != null) {
                    missiles.removeElement(missile);
                    i--;
                    // A hit lands when hitChance is at least the roll.
                    if (missile.hitChance >= ImageLoader.random(100)) {
                        int amount = 0;
                        // This crit roll drives the damage, the marker and criticalLanded.
                        boolean isCritical = ImageLoader.random(100) < missile.critChance;
                        switch (missile.damageType) {
                            case 23:
                                amount = Combat.damageUnit((Unit) hit, missile, isCritical);
                                break;
                            case 24:
                                amount = Combat.damageEnemy((Enemy) hit, missile, isCritical);
                                break;
                            default:
                                break;
                        }
                        // noFlinch and superArmor both stop the hit reaction and keep the hit out
                        // of criticalLanded.
                        if (!hit.noFlinch && !hit.superArmor) {
                            criticalLanded = criticalLanded || isCritical;
                            hit.setState(4, true);
                        }
                        // Marker coordinates are relative to the camera.
                        addMarker(hit.x - cameraX, hit.y - cameraY, missile.team == 1 ? 0 : 1, amount, isCritical);
                        if (ImageLoader.random(100) < missile.effectChance && missile.effectId >= 0) {
                            applyEffect(hit.effectImmune, effectDefs[missile.effectId], hit);
                        }
                        hit.addHp(-amount);
                        Actor marker = new Actor(hit.x, hit.y, 299, null);
                        pickRandomFrame(marker);
                        marker.animation = 0;
                        // The marker goes into the row list of the missile's y, not the target's.
                        hitSparkRows[missile.y / 16].addElement(marker);
                    }
                }
            }
        }
    }

    private void updateSpawnGroups() {
        for (int i = 0; i < skillCasts.size(); i++) {
            SpawnGroup group = (SpawnGroup) skillCasts.elementAt(i);
            // A group ends only when all four windup and attack sequences are done.
            if (group.windupDoneA && group.attackDoneA && group.windupDoneB && group.attackDoneB) {
                skillCasts.removeElement(group);
                ((Entity) group.casters.elementAt(0)).superArmor = false;
                i--;
            } else {
                ((Entity) group.casters.elementAt(0)).superArmor |= skillDefs[group.skillId].superArmor;
            }
        }
        for (int i = 0; i < skillCasts.size(); i++) {
            SpawnGroup group = (SpawnGroup) skillCasts.elementAt(i);
            // Windup runs before attack for each group, so an attack that the windup started this
            // tick also advances this tick.
            if (skillDefs[group.skillId].hasCastEffect) {
                advanceCastWindup(group);
            }
            if (group.attacking) {
                advanceCastAttack(group);
            }
        }
        for (int i = 0; i < units[playerIndex].skillSlots.length; i++) {
            // Skill cooldowns count down by one each tick and stop at 0.
            if (units[playerIndex].skillSlots[i][0] == 0 && units[playerIndex].skills[units[playerIndex].skillSlots[i][1]][2] > 0) {
                units[playerIndex].skills[units[playerIndex].skillSlots[i][1]][2]--;
            }
        }
    }

    private void advanceCastAttack(SpawnGroup group) {
        Entity entity = (Entity) group.casters.elementAt(0);
        if (skillDefs[group.skillId].areaType == 1 && (skillDefs[group.skillId].targetType == 0 || skillDefs[group.skillId].targetType == 3)) {
            // For these area skills the target list is rebuilt each tick, so an enemy still in
            // range on several active frames is attacked on each one.
            group.targets = new Vector();
        }
        if (!group.attackDoneA || !group.attackDoneB) {
            int onActiveFrame = 0;
            if (!group.attackDoneA) {
                // Each action's frame data starts at index 5, with [4] + 1 shorts per frame, the
                // first being the tile. With [4] = 3, frame 2's tile is at 5 + 2 * 4 = 13. A tile
                // whose frameInfo[..][1] is above 0 marks an active frame.
                short tile = Config.loader.actionFrames[skillDefs[group.skillId].hitEffectId][group.animation][5 + group.attackFrameA * (Config.loader.actionFrames[skillDefs[group.skillId].hitEffectId][group.animation][4] + 1)];
                if (Config.loader.frameInfo[skillDefs[group.skillId].hitEffectId][tile][1] > 0) {
                    if ((skillDefs[group.skillId].targetType == 0 || skillDefs[group.skillId].targetType == 3) && skillDefs[group.skillId].missileId == -1 && skillDefs[group.skillId].areaType == 1) {
                        collectHitTargets(group.originX, group.originY, entity, skillDefs[group.skillId].hitEffectId, group.animation, group.attackFrameA, group.targets, group.flipped);
                    }
                    onActiveFrame = 1;
                }
            }
            if (!group.attackDoneB) {
                short tile = Config.loader.actionFrames[skillDefs[group.skillId].hitEffectId][group.direction][5 + group.attackFrameB * (Config.loader.actionFrames[skillDefs[group.skillId].hitEffectId][group.direction][4] + 1)];
                if (Config.loader.frameInfo[skillDefs[group.skillId].hitEffectId][tile][1] > 0) {
                    if ((skillDefs[group.skillId].targetType == 0 || skillDefs[group.skillId].targetType == 3) && skillDefs[group.skillId].missileId == -1 && skillDefs[group.skillId].areaType == 1) {
                        collectHitTargets(group.originX, group.originY, entity, skillDefs[group.skillId].hitEffectId, group.direction, group.attackFrameB, group.targets, group.flipped);
                    }
                    onActiveFrame = 1;
                }
            }
            if (onActiveFrame != 0) {
                boolean isUnit = entity instanceof Unit;
                // Missile skills spawn missiles instead of hitting targets directly.
                if (skillDefs[group.skillId].missileId != -1) {
                    fireMissiles(entity, skillDefs[group.skillId], group.level, isUnit, units[playerIndex]);
                } else {
                    for (int i = 0; i < group.targets.size(); i++) {
                        Entity target = (Entity) group.targets.elementAt(i);
                        if (!target.dead) {
                            performAttack(target, entity, group.skillId, group.level);
                            // The attacker is never knocked back by its own skill.
                            if (!target.noFlinch && !target.superArmor && target != entity) {
                                knockBack(target, entity, skillDefs[group.skillId].knockback);
                            }
                        }
                    }
                    int scaledChance = Combat.scaledEffectChance(skillDefs[group.skillId].effectChance, group.level, entity);
                    applyGroupEffect(entity, group.targets, group.skillId, scaledChance, group);
                }
            }
            // Frames keep counting after one side is done. The done flags use ==, so each fires
            // once, and they guard the frame lookups above.
            group.attackFrameA++;
            group.attackFrameB++;
            if (group.attackFrameA == Config.loader.frameCount(skillDefs[group.skillId].hitEffectId, group.animation)) {
                group.attackDoneA = true;
            }
            if (group.attackFrameB == Config.loader.frameCount(skillDefs[group.skillId].hitEffectId, group.direction)) {
                group.attackDoneB = true;
            }
        }
    }

    private void advanceCastWindup(SpawnGroup group) {
        if (!group.windupDoneA || !group.windupDoneB) {
            int onActiveFrame = 0;
            if (!group.windupDoneA) {
                short tile = Config.loader.actionFrames[skillDefs[group.skillId].castEffectId][1][5 + group.windupFrameA * (Config.loader.actionFrames[skillDefs[group.skillId].castEffectId][1][4] + 1)];
                if (Config.loader.frameInfo[skillDefs[group.skillId].castEffectId][tile][1] > 0) {
                    onActiveFrame = 1;
                }
            }
            if (!group.windupDoneB) {
                short tile = Config.loader.actionFrames[skillDefs[group.skillId].castEffectId][0][5 + group.windupFrameB * (Config.loader.actionFrames[skillDefs[group.skillId].castEffectId][0][4] + 1)];
                if (Config.loader.frameInfo[skillDefs[group.skillId].castEffectId][tile][1] > 0) {
                    onActiveFrame = 1;
                }
            }
            if (onActiveFrame != 0) {
                if (comboTimer == 0) {
                    comboCount = skillDefs[group.skillId].shakePoints;
                    // Combo length from the skill. For shakePoints 12 the timer is 2 + 12 / 5 * 3 =
                    // 8. It is only set while the timer is 0, so a running combo is not restarted.
                    comboTimer = 2 + comboCount / 5 * 3;
                }
                // Set here so that advanceCastAttack, run after this in the same pass, starts the
                // attack on the same tick.
                group.attacking = true;
            }
            group.windupFrameA++;
            group.windupFrameB++;
            if (group.windupFrameA == Config.loader.frameCount(skillDefs[group.skillId].castEffectId, 1)) {
                group.windupDoneA = true;
            }
            if (group.windupFrameB == Config.loader.frameCount(skillDefs[group.skillId].castEffectId, 0)) {
                group.windupDoneB = true;
            }
        }
    }

    public Entity findMissileTarget(Label missile, int frameSet, int spriteAction, int frame) {
        short[] box = Config.loader.attackBoxes(frameSet, spriteAction, frame);
        if (box != null) {
            if (missile.flipped) {
                // Mirrors the box about the entity's x: a box at x = 2, w = 6 moves to x = -8 and
                // still spans 6 px. This writes into the array that attackBoxes returned.
                box[0] = (short) ((box[0] + box[2]) * -1);
            }
            box[0] += missile.x;
            box[1] += missile.y;
            for (int r = Math.max(cameraRow - 1, 0); r < Math.min(visibleRows + cameraRow, mapRows); r++) {
                Entity candidate = entityRows[r];
                while (candidate != null) {
                    if (candidate.kind != missile.team && candidate.hittable && !candidate.dead && Creature.spawned[candidate.typeId]) {
                        // Only candidates within 16 px of the visible columns, in the rows near
                        // the camera, can be hit.
                        if (candidate.x >= cameraX - 16 && candidate.x < cameraX + MainCanvas.screenWidth + 16) {
                            short[] otherBox = Config.loader.hitBoxes(candidate.animSet, candidate.animAction, candidate.animFrame);
                            if (otherBox != null) {
                                if (candidate.flipped) {
                                    otherBox[0] = (short) ((otherBox[0] + otherBox[2]) * -1);
                                }
                                otherBox[0] += candidate.x;
                                otherBox[1] += candidate.y;
                                // Boxes are stored as left, top, width, height, while overlaps
                                // takes centres, hence x + w / 2.
                                if (overlaps(box[0] + box[2] / 2, box[1] + box[3] / 2, box[2], box[3], otherBox[0] + otherBox[2] / 2,
                                        otherBox[1] + otherBox[3] / 2, otherBox[2], otherBox[3])) {
                                    // A missile hits only the first matching candidate found.
                                    return candidate;
                                }
                            }
                        }
                        candidate = candidate.next;
                        continue;
                    }
                    candidate = candidate.next;
                }
            }
        }
        return null;
    }

    public Vector collectHitTargets(int offsetX, int offsetY, Entity entity, int spriteSet, int spriteAction, int frame, Vector hits, boolean flip) {
        short[] box = Config.loader.attackBoxes(spriteSet, spriteAction, frame);
        if (box != null) {
            // Boxes are packed as groups of 4 shorts: x, y, width, height.
            for (int k = 0; k < box.length / 4; k++) {
                if (flip) {
                    box[k * 4] = (short) ((box[k * 4] + box[k * 4 + 2]) * -1);
                }
                box[k * 4] += offsetX;
                box[k * 4 + 1] += offsetY;
            }
            for (int r = Math.max(cameraRow - 1, 0); r < Math.min(visibleRows + cameraRow, mapRows); r++) {
                Entity candidate = entityRows[r];
                while (candidate != null) {
                    if (candidate != entity && candidate.kind != entity.kind && candidate.hittable && !candidate.dead && Creature.spawned[candidate.typeId]) {
                        if (candidate.x >= cameraX - 16 && candidate.x < cameraX + MainCanvas.screenWidth + 16) {
                            short[] otherBox = Config.loader.hitBoxes(candidate.animSet, candidate.animAction, candidate.animFrame);
                            if (otherBox != null) {
                                for (int k = 0; k < otherBox.length / 4; k++) {
                                    int hit = 0;
                                    if (candidate.flipped) {
                                        otherBox[k * 4] = (short) ((otherBox[k * 4] + otherBox[k * 4 + 2]) * -1);
                                    }
                                    otherBox[k * 4] += candidate.x;
                                    otherBox[k * 4 + 1] += candidate.y;
                                    for (int m = 0; m < box.length / 4; m++) {
                                        if (overlaps(box[m * 4] + box[m * 4 + 2] / 2, box[m * 4 + 1] + box[m * 4 + 3] / 2,
                                                box[m * 4 + 2], box[m * 4 + 3], otherBox[k * 4] + otherBox[k * 4 + 2] / 2,
                                                otherBox[k * 4 + 1] + otherBox[k * 4 + 3] / 2, otherBox[k * 4 + 2], otherBox[k * 4 + 3])) {
                                            // Several boxes may overlap the same candidate; this
                                            // keeps each candidate in the list once.
                                            if (!hits.contains(candidate)) {
                                                hits.addElement(candidate);
                                            }
                                            hit = 1;
                                        }
                                    }
                                    // After one of the candidate's boxes hits, its remaining boxes
                                    // are skipped.
                                    if (hit != 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        candidate = candidate.next;
                        continue;
                    }
                    candidate = candidate.next;
                }
            }
        }
        return hits;
    }

    private void readMissileRecord(Label missile, int index, int ownerTeam) throws IOException {
        // Each record is missileRecordSize bytes at index * missileRecordSize. The first byte is skipped, and
        // the reads must follow the stored field order.
        ByteArrayInputStream stream = new ByteArrayInputStream(missileData, index * missileRecordSize, missileRecordSize);
        DataInputStream data = new DataInputStream(stream);
        data.readByte();
        missile.recordId = (byte) index;
        missile.team = (byte) ownerTeam;
        missile.animSet = data.readShort();
        missile.damageType = data.readByte();
        missile.baseDamage = data.readShort();
        missile.effectChance = data.readByte();
        missile.effectId = data.readByte();
        missile.speed = data.readByte();
        missile.range = data.readShort();
        missile.traveled = 0;
        missile.param = data.readShort();
    }

    private void spawnMissile(Entity entity, ItemDef def, int variant, int startX, int startY, Entity target) {
        Label missile = new Label();
        try {
            readMissileRecord(missile, def.missileId, entity.kind);
            missile.hitChance = Combat.hitChance(entity);
            // Replaces the raw chance read from the record with the value scaled for the variant
            // and the owner.
            missile.effectChance = (byte) Combat.scaledEffectChance(missile.effectChance, variant, entity);
            missile.ownerAttack = entity.attack;
            missile.ownerDamageBonus = entity.stats[4];
            missile.level = variant;
            missile.critChance = Combat.criticalChance(entity);
            if (target == null) {
                missile.x = startX;
                missile.y = startY;
                missile.dx = (byte) (missile.speed * GameData.dirX[entity.direction]);
                missile.dy = (byte) (missile.speed * GameData.dirY[entity.direction]);
                missile.animAction = entity.direction;
                // Enemy 3 reuses action 1's frames. Leftward motion is shown by mirroring.
                if (missile.animAction == 3) {
                    missile.animAction = 1;
                }
                if (missile.dx < 0) {
                    missile.flipped = true;
                }
            } else {
                missile.flipped = false;
                missile.x = entity.x;
                missile.y = entity.y;
                missile.animAction = 0;
                // Aimed missiles move at roughly missile.speed toward the target. Speed 6 and offset
                // (30, 40): approxDistance = 51, so dx = 180 / 51 = 3 and dy = 240 / 51 = 4, both
                // truncated toward zero.
                missile.dx = (byte) (missile.speed * (target.x - entity.x) / approxDistance(target.x - entity.x, target.y - entity.y));
                missile.dy = (byte) (missile.speed * (target.y - entity.y) / approxDistance(target.x - entity.x, target.y - entity.y));
            }
            missiles.addElement(missile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // integer approximation of the length of the vector (dx, dy)
    int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = Math.min(dx, dy);
        // Close integer estimate of the vector length from shifts only, with no square root. For
        // (3, 4): min 3 gives 7 - 1 - 0 + 0 = 6 against a true 5; for (8, 8): 16 - 4 - 2 + 1 = 11
        // against 11.3. Returns 0 only when both are 0.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public void runActorAttack(Entity entity) {
        // Armour follows the current skill on every attack frame.
        entity.superArmor = entity.currentSkill.superArmor;
        Vector hits = new Vector();
        if (entity.currentSkill.missileId == -1) {
            collectHitTargets(entity.x, entity.y, entity, entity.animSet, entity.animAction, entity.animFrame, hits, entity.flipped);
            for (int i = 0; i < hits.size(); i++) {
                if (!((Entity) hits.elementAt(i)).dead) {
                    performAttack((Entity) hits.elementAt(i), entity, entity.currentSkill.id, 1);
                    if (!((Entity) hits.elementAt(i)).noFlinch && !((Entity) hits.elementAt(i)).superArmor) {
                        knockBack((Entity) hits.elementAt(i), entity, entity.currentSkill.knockback);
                    }
                }
            }
            applyGroupEffect(entity, hits, entity.currentSkill.id, entity.effectChance, null);
        } else {
            short tile = Config.loader.actionFrames[entity.animSet][entity.animAction][5 + entity.animFrame * (Config.loader.actionFrames[entity.animSet][entity.animAction][4] + 1)];
            if (Config.loader.frameInfo[entity.animSet][tile][1] > 0) {
                fireMissiles(entity, entity.currentSkill, 1, entity instanceof Unit, units[playerIndex]);
            }
        }
    }

    public void fireMissiles(Entity entity, ItemDef def, int skillLevel, boolean isUnit, Entity aimTarget) {
        int missileTotal = Math.abs(def.missileCount);
        if (def.missileCount > 0) {
            if (missileTotal > 0) {
                // A positive missileCount fires a row of missiles 14 px apart, centred on the
                // entity across its facing. For 3 missiles spread is 14, so they start at -14, 0
                // and +14.
                int spread = Math.abs(def.missileCount - 1) * 14 / 2;
                for (int i = 0; i < missileTotal; i++) {
                    // Pulls the outer missiles back 2 px per step from the centre. For 3 missiles
                    // offsets are 2, 0, 2; for 2 they are 0, 2.
                    int offset = Math.abs(i + (1 - missileTotal % 2) - missileTotal / 2) * 2;
                    if (entity.direction % 2 == 0) {
                        spawnMissile(entity, def, skillLevel, entity.x - spread + 14 * i, entity.y + GameData.dirY[entity.direction] * -offset, null);
                    } else {
                        spawnMissile(entity, def, skillLevel, entity.x + GameData.dirX[entity.direction] * -offset, entity.y - spread + 14 * i, null);
                    }
                }
            }
        } else if (!isUnit) {
            spawnMissile(entity, def, skillLevel, entity.x, entity.y, units[playerIndex]);
        }
    }

    private void applyGroupEffect(Entity entity, Vector hits, int itemId, int chance, SpawnGroup group) {
        // No targets means no effect roll at all.
        if (hits.size() == 0) {
            return;
        }
        ItemDef def = skillDefs[itemId];
        if (entity.unlocked[def.id] && def.effectId >= 0) {
            if (group == null) {
                if (!entity.effectApplied) {
                    entity.effectApplied = true;
                    // Without a group there are two rolls: a shared gate, then one per target.
                    // With chance 50 each target gets the effect 25% of the time. This happens
                    // once until effectApplied is cleared.
                    if (ImageLoader.random(100) < chance) {
                        for (int i = 0; i < hits.size(); i++) {
                            Entity target = (Entity) hits.elementAt(i);
                            if (!target.dead && ImageLoader.random(100) < chance) {
                                applyEffect(target.effectImmune, effectDefs[def.effectId], target);
                            }
                        }
                    }
                }
            } else if (!group.effectApplied) {
                group.effectApplied = true;
                for (int i = 0; i < hits.size(); i++) {
                    Entity target = (Entity) hits.elementAt(i);
                    if (!target.dead && ImageLoader.random(100) < chance) {
                        applyEffect(target.effectImmune, effectDefs[def.effectId], target);
                        if (effectDefs[def.effectId].type == 8) {
                            // Status damage is computed with the player's unit as the source, and
                            // the skill's knockback is used as the level.
                            target.statusDamage = Combat.poisonDamage(target, units[playerIndex], 1, skillDefs[itemId].power, false);
                            target.statusLevel = skillDefs[itemId].knockback;
                        }
                    }
                }
            }
            return;
        }
    }

    public void applyEffect(boolean immune, EffectDef effect, Entity entity) {
        if (effect.category == 1) {
            // Debuffs are skipped for immune targets; buffs are always placed.
            if (immune) {
                return;
            }
            placeEffect(entity.debuffs, effect, entity);
        } else {
            placeEffect(entity.buffs, effect, entity);
        }
    }

	public int line;

	/**
	 * Each slot row is {effect id, remaining duration, timer}, and id -1 marks a free slot.
	 * Re-applying an effect that is already present only restarts its duration and timer.
	 * addEffect is not called again, so its power does not stack.
	 */
	public void placeEffect(int[][] slots, EffectDef def, Entity entity) {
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
				indexes = ImageLoader.permutation(Combat.EFFECT_SLOTS);
				for(int i = 0; i < indexes.length; ++i)
				{
					// The displaced effect is removed before its slot is reused, so the entity's
					// applied effects stay in step with the slot table.
					if(slots[indexes[i] - 1][0] != -1 && effectDefs[slots[indexes[i] - 1][0]].group == 1)
					{
						entity.removeEffect(effectDefs[slots[indexes[i] - 1][0]], false);
						slots[indexes[i] - 1][0] = def.id;
						slots[indexes[i] - 1][1] = def.duration;
						slots[indexes[i] - 1][2] = 0;
						entity.addEffect(def, power);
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
			int randomSlot = ImageLoader.random(Combat.EFFECT_SLOTS);
			entity.removeEffect(effectDefs[slots[randomSlot][0]], false);
			slots[randomSlot][0] = def.id;
			slots[randomSlot][1] = def.duration;
			slots[randomSlot][2] = 0;
			entity.addEffect(def, power);
		}
	}

	private void performAttack(Entity defender, Entity striker, int itemIndex, int skillLevel) {
		ItemDef item = skillDefs[itemIndex];
		if (item.kind != 1)
			return;

		// A roll above hitChance is a miss, shown as a marker with value -1.
		int hitChance = Combat.hitChance(striker);
		if (ImageLoader.random(100) > hitChance) {
			addMarker(defender.x - cameraX, defender.y - cameraY, item.attackType == 12 ? 0 : 1, -1, false);
			return;
		}

		// criticalLanded stays true once any critical has landed; nothing here clears it.
		boolean critical = ImageLoader.random(100) <= Combat.criticalChance(striker);
		criticalLanded = criticalLanded || critical;
		int damage = 0;

		switch (item.attackType) {
		case 12:
			damage = Combat.meleeDamage(striker, defender, item.power, item.bonus, critical);
			break;
		case 13:
			damage = Combat.rangedDamage(striker, defender, item.power, item.bonus, skillLevel, critical);
			break;
		case 14:
			damage = Combat.skillDamage(striker, defender, item.power, item.bonus, skillLevel, critical);
			break;
		case 15:
			damage = Combat.areaDamage(striker, defender, item.power, item.bonus, item.radius, skillLevel, critical);
			break;
		default:
			break;
		}

		addMarker(defender.x - cameraX, defender.y - cameraY, item.attackType == 12 ? 0 : 1, damage, critical);
		if (critical && item.attackType != 12) {
			// Value -2 is the extra critical marker shown at the striker's position.
			addMarker(striker.x - cameraX, striker.y - cameraY, 0, -2, false);
		}

		defender.addHp(-damage);
		// Only attack types other than 12 count toward hitCounter and set hitCounterTimer to 25.
		if (item.attackType != 12) {
			hitCounter += 1;
			hitCounterTimer = 25;
		}
	}

	public void addMarker(int x, int y, int kind, int value, boolean isCritical) {
		FloatingText marker = new FloatingText();
		marker.x = x;
		marker.y = y;
		marker.critical = isCritical;
		marker.kind = kind;
		marker.value = value;
		marker.age = 0;
		floatingTexts.addElement(marker);
	}

	private void pickRandomFrame(Actor actor) {
		// A fresh shuffled order is drawn at the start and again after the last frame index. In
		// between, frames follow that order. Permutation values are treated as 1-based.
		if (randomOrderPos == Config.loader.frames[299].length - 1) {
			randomOrderPos = 0;
			randomOrder = new int[Config.loader.frames[299].length];
			System.arraycopy(ImageLoader.permutation(randomOrder.length), 0, randomOrder, 0, randomOrder.length);
			actor.frame = (byte)(randomOrder[ImageLoader.random(randomOrder.length)] - 1);
		} else if (randomOrderPos == 0) {
			randomOrder = new int[Config.loader.frames[299].length];
			System.arraycopy(ImageLoader.permutation(randomOrder.length), 0, randomOrder, 0, randomOrder.length);
			actor.frame = (byte)(randomOrder[ImageLoader.random(randomOrder.length)] - 1);
		} else {
			actor.frame = (byte)(randomOrder[randomOrderPos] - 1);
		}

		++randomOrderPos;
	}

	public void knockBack(Entity entity, Entity striker, int distance) {
		Actor actor = new Actor(entity.x, entity.y, 299, null);
		pickRandomFrame(actor);
		actor.animation = 0;
		hitSparkRows[entity.row].addElement(actor);
		int deltaX = entity.x - striker.x;
		int deltaY = entity.y - striker.y;
		int direction = -1;

		// The move follows the dominant axis, and a tie goes vertical. A positive deltaX (entity
		// right of striker) gives direction 1, which moves the entity away from the striker.
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			direction = deltaX <= 0 ? 3 : 1;
		} else {
			direction = deltaY <= 0 ? 0 : 2;
		}

		// This is the opposite direction, so the entity faces the striker while it is pushed back.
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
			if (blockedCells[firstRow + GameData.dirY[direction] * k][firstCol + GameData.dirX[direction] * k]
					|| blockedCells[secondRow + GameData.dirY[direction] * k][secondCol + GameData.dirX[direction]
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
		Entity occupant = null;

		// The scan runs from one row above the entity through steps+2 rows, shifted up by steps
		// when moving up. This visits every row the swept box can touch.
		for (int row = 0; row <= steps + 2; ++row) {
			int gridRow = entity.row - 1 - (GameData.dirY[direction] == -1 ? steps : 0) + row;
			if (gridRow >= 0 && gridRow < mapRows) {
				occupant = entityRows[gridRow];

				// Each grid row is a linked list of entities chained through next.
				while (occupant != null) {
					// Kind 3 entries never block movement. They are only collected, by the
					// player's kind-0 unit standing on them.
					if (occupant.kind != Entity.PICKUP) {
						if (occupant == entity) {
							occupant = occupant.next;
							continue;
						}

						// The 18x18 box is stretched by the move distance and centred halfway
						// along it, so units anywhere along the path are caught. Only units ahead
						// block: the striker behind a knocked-back target does not.
						if (overlaps(entity.x + distance * GameData.dirX[direction] / 2, entity.y - 8
								+ distance * GameData.dirY[direction] / 2,
								18 + Math.abs(distance * GameData.dirX[direction]),
								18 + Math.abs(distance * GameData.dirY[direction]), occupant.x,
								occupant.y - 8, 18, 18)
								&& (occupant.x - entity.x) * GameData.dirX[direction] + (occupant.y - entity.y) * GameData.dirY[direction] > 0) {
							switch (direction) {
							case 1:
							case 3:
								// The step keeps a 16-pixel gap to the blocking unit, and the
								// smallest allowed step among all blockers wins.
								result =
										Math.min(Math.max(Math.abs(entity.x - occupant.x) - 16, 0),
												result);
								break;
							case 0:
							case 2:
								result =
										Math.min(Math.max(Math.abs(entity.y - occupant.y) - 16, 0),
												result);
								break;
							default:
								break;
							}
						}
					} else if (entity.kind == Entity.UNIT && entity.typeId == playerIndex && occupant.pickable
							&& overlaps(entity.x, entity.y - 8, 16, 16, occupant.x, occupant.y - 8, 16, 16)) {
						// the player's unit walks over a pickup
						Unit.gold += ((Pickup) occupant).gold;
						messageQueue.addElement(Renderer.textRenderer.concat(textTables[9][27],
								Renderer.textRenderer.number(((Pickup) occupant).gold)));

						for (int k = 0; k < 3; ++k) {
							// A negative loot id marks an empty loot entry.
							if (((Pickup) occupant).drops[k][1] >= 0) {
								if (acquireItem(((Pickup) occupant).drops[k][1])) {
									messageQueue.addElement(Renderer.textRenderer.concat(textTables[9][31],
											textTables[5][((Pickup) occupant).drops[k][1]]));
								} else {
									// This message is shown when acquireItem finds no room.
									messageQueue.addElement(textTables[9][5]);
								}
							}
						}

						((Pickup) occupant).collected = true;
					}

					occupant = occupant.next;
				}
			}
		}

		return result;
	}

	/**
	 * Stacks onto the first entry with the same id that still has room. Otherwise it opens a new
	 * entry only while the bag holds fewer than bagSlotCount entries, and an empty bag always
	 * accepts. Returns whether the item was stored.
	 */
	public static boolean acquireItem(int itemId) {
		boolean stored = false;
		new Item().load(itemId);
		boolean needsNewSlot = true;
		if (bagItems.size() != 0) {
			inventoryEnum = bagItems.elements();

			while (inventoryEnum.hasMoreElements()) {
				currentItem = (Item)inventoryEnum.nextElement();
				if (itemId == currentItem.id && currentItem.count < currentItem.maxCount) {
					needsNewSlot = false;
					currentItem.count = currentItem.count + 1;
					stored = true;
					break;
				}
			}

			if (needsNewSlot && bagItems.size() < bagSlotCount) {
				currentItem = new Item();
				currentItem.load(itemId);
				bagItems.addElement(currentItem);
				stored = true;
			}
		} else {
			currentItem = new Item();
			currentItem.load(itemId);
			bagItems.addElement(currentItem);
			stored = true;
		}

		// currentItem is shared static state, cleared so no stale reference is left behind.
		currentItem = null;
		return stored;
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
	 * Returns the id of the first item whose category equals itemType, or fallback when none does.
	 */
	public static int findItemIdOfType(int itemType, int fallback) {
		inventoryEnum = bagItems.elements();

		while (inventoryEnum.hasMoreElements()) {
			currentItem = (Item) inventoryEnum.nextElement();
			if (currentItem.type == itemType) {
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
	public void changeState(byte leaveState, boolean runLeave, byte enterState, boolean runEnter) {
        int[] ids;
		this.screenReady = false;
		if(runLeave)
		{
			switch(leaveState)
			{
			case 4:
				dialog.portrait = null;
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
				quantity = 0;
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
				messageLines = null;
				break;
			case 34:
				messageLines = null;
				break;
			case 45:
				worldMapImage = null;
				Config.loader.unloadSprite(304);
                ids = new int[]{35, 36};
				ImageLoader.unloadImages(Renderer.images, ids);
				missionMarkers.removeAllElements();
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
				questLogIds = null;
				messageLines = null;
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
				loadPortrait(dialog.entries[dialog.index][1]);
				setDialogueText(dialog.textLines[dialog.index][dialog.lineIndex], MainCanvas.screenWidth - 14 - (dialog.portrait != null ? dialog.portrait.getWidth() : 6), 32);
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
				messageLines = new int[2][];
				messageLines[0] = textTables[9][41];
				messageLines[1] = Renderer.textRenderer.concat(textTables[9][3], ids);
				messageLines[1] = Renderer.textRenderer.concat(messageLines[1], Renderer.textRenderer.number(units[playerIndex].equipment[0].upgradeCost));
				messageLines[1] = Renderer.textRenderer.concat(messageLines[1], ids);
				messageLines[1] = Renderer.textRenderer.concat(messageLines[1], ids);
				messageLines[1] = Renderer.textRenderer.concat(messageLines[1], textTables[9][42]);
				messageLines[1] = Renderer.textRenderer.concat(messageLines[1], ids);
				messageLines[1] = Renderer.textRenderer.concat(messageLines[1], Renderer.textRenderer.number(units[playerIndex].equipment[0].upgradeMaterials));
				break;
			case 45:
			{
                worldMapImage = Image.createImage(176, 170);
                worldMapGraphics = worldMapImage.getGraphics();
                Config.loader.loadSprite("/s/304.sprite", 304);
                ids = new int[]{35, 36};
				ImageLoader.loadImages(Renderer.images, ids, "n");
                short[] mapRects = Config.loader.frameRects(304, 0, 0);
                // These offsets centre frame rect levelFileId of sprite 304 on the origin.
                mapOffsetX = -(mapRects[levelFileId * 4] + mapRects[levelFileId * 4 + 2] / 2);
                mapOffsetY = -(mapRects[levelFileId * 4 + 1] + mapRects[levelFileId * 4 + 3] / 2);
				// The player position is scaled to the rect and taken relative to its centre. With
				// width 100 and x 320 on a 640-wide map, this gives 50 - 50 = 0.
				markerX = mapRects[levelFileId * 4 + 2] * units[playerIndex].x / mapWidth - mapRects[levelFileId * 4 + 2] / 2;
                markerY = mapRects[levelFileId * 4 + 3] * units[playerIndex].y / mapHeight - mapRects[levelFileId * 4 + 3] / 2;
				scrollY = 0;
				scrollX = 0;
                short[] bounds = Config.loader.bounds(304, 0, 0);
                scrollMinX = bounds[0] - mapOffsetX;
                scrollMaxX = bounds[0] + bounds[2] - mapOffsetX;
                scrollMinY = bounds[1] - mapOffsetY;
                scrollMaxY = bounds[1] + bounds[3] - mapOffsetY;

				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/missionmap.bin"));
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
                            missionMarkers.addElement(new Integer(mapRects[index * 4] + mapRects[index * 4 + 2] / 2));
                            missionMarkers.addElement(new Integer(mapRects[index * 4 + 1] + mapRects[index * 4 + 3] / 2));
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
				questLogIds = collectActiveMissionIds();
				if(questLogIds.length != 0)
				{
					messageLines = Renderer.textRenderer.wrapText(textTables[14][questLogIds[0]], 156);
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
			quantity = 1;
			break;
		case 28:
			cursorRow = 0;
			cursorCol = 0;
			// This indexes storageItems with 19 per page. Row 0 counts from 0, and later rows are
			// shifted down by one.
			if(storageItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19 + (cursorRow == 0 ? 0 : -1)) < storageItems.size())
			{
				draggedItem = (Item)storageItems.elementAt(cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + storagePage * 19 + (cursorRow == 0 ? 0 : -1));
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
				quantity = draggedItem.maxCount - draggedItem.count;
			}
			else
			{
				quantity = selectedItem.count;
			}
			quantity = Math.min(quantity, selectedItem.count);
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
		changedAnimatorBits = new int[GameData.animatorCount / 31 + (GameData.animatorCount % 31 == 0 ? 0 : 1)];
		// The current state's leave cleanup runs before entering state 51.
		changeState(currentState, true, (byte) 51, true);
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
						((Enemy) entity).startAttack(aiActionExtra & 0xff);
						entity.timer = 0;
						return true;
					}
					if (aiActionType == 2) {
						entity.timer = 0;
						((Enemy) entity).castSpecial(aiActionExtra & 0xff);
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
					// when experience strictly exceeds nextExperience.
					if (units[this.playerIndex].level < Unit.MAX_LEVEL) {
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
						lootBags.addElement(bag);
						pushEntity(bag, enemy.lastRow);
					}
					// Returning here skips react, so a dead enemy is never moved to another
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
				aiSkillTable[0][2 + slot * 4] = skillDefs[skillId].hpThreshold;
				aiSkillTable[0][3 + slot * 4] = skillDefs[skillId].mpCost;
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

	/** One chase step: the enemy turns toward the hero and walks on in that direction. */
	private void chaseTarget(Enemy enemy) {
		faceTowards(enemy, units[this.playerIndex]);
		tryMove(enemy, enemy.direction);
	}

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
					if (!talking || missions[questId].triggers[n][1] != currentMapId || nearbyNpc == null || missions[questId].triggers[n][2] != nearbyNpc.typeId) {
						break;
					}
					met++;
					break;
				case 1:
					if (this.zoneIndex >= 0) {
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
			completedMission = (short) questId;
			setQuestStep((byte) 0);
			changeState(currentState, false, (byte) 1, false);
			return true;
		}
		if (talking && units[playerIndex].hintLevel >= 1 && nearbyNpc != null) {
			startEvent(animators[nearbyNpc.typeId].startEventId(), animators[nearbyNpc.typeId].startEventType());
		}
		// A failed check drops the handed-over item so it is not counted again.
		if (this.zoneIndex >= 0) {
			this.zoneIndex = -1;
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
		this.questStep = pendingAction;
	}

	public void advanceQuest(int questId) {
		// Steps run 0, then 1 (chosen reward) or 2, then 3, then 4, which resets the step to -1.
		switch (questStep) {
			case 0:
				startEvent(missions[questId].eventId, missions[questId].eventType);
				if (missions[questId].rewardMode != 1) {
					setQuestStep((byte) 2);
					break;
				}
				setQuestStep((byte) 1);
				if (currentState == 1) {
					listFirstRow = 0;
					choiceIndex = 0;
					layoutSelectionList(156, 126, 156, 42);
					allocateTextBlocks(missions[completedMission].rewards.length);
					for (int n = 0; n < missions[completedMission].rewards.length; n++) {
						short reward = missions[completedMission].rewards[n][0];
						if (reward >= 0 && reward != completedMission) {
							setPagedText(textTables[13][reward], 144, 32, n);
						} else {
							// Non-item rewards use sprite set 20. The quest's own id maps to 0 and
							// a negative id r to |r| - 1, so -2 maps to 1.
							setPagedText(textTables[20][reward == completedMission ? 0 : Math.abs(reward) - 1], 144, 32, n);
						}
					}
					changeState(currentState, true, (byte) 46, true);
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
				completedMission = -1;
				questStep = -1;
				if (combatState) {
					changeState(currentState, true, (byte) 6, false);
					break;
				}
				changeState(currentState, true, (byte) 0, false);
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
				rewardIndex = (byte) choiceIndex;
				if (tryActivate(questId, missions[questId].rewards[choiceIndex][0])) {
					rejected = true;
				}
				choiceIndex = 0;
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
				if (currentMapId == missions[questId].mapId) {
					for (int n = 0; n < entities.length; n++) {
						if (entities[n].typeId == missions[questId].animatorIndex) {
							entities[n].markerAnim = -1;
							entities[n].markerFrame = 0;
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
				if (zoneIndex >= 0) {
					missionZones.removeElementAt(zoneIndex);
					zoneIndex = -1;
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
				// The stored marker is animatorMarker - 1, and the search stops at the first match
				// from the end.
				animators[missions[otherId].animatorIndex]
						.setMarker(missions[otherId].animatorIndex, missions[otherId].mapId, (short) otherId, (byte) (missions[otherId].animatorMarker - 1));
				if (currentMapId == missions[otherId].mapId) {
					for (int n = 0; n < entities.length; n++) {
						if (entities[n].typeId == missions[otherId].animatorIndex) {
							entities[n].markerAnim = (byte) (missions[otherId].animatorMarker - 1);
							entities[n].markerFrame = 0;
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
							.setEvent(missions[questId].npcUpdates[n][1], missions[questId].npcUpdates[n][0], missions[questId].npcUpdates[n][2],
							(byte) missions[questId].npcUpdates[n][3]);
				}
			}
			return;
		}
		if (zoneIndex >= 0) {
			zoneIndex = -1;
		}
	}

    /**
     * 推进任务计时，达到延时后激活任务
     */
    private boolean tryActivate(int questId, int rewardId) {
        // Returns true only when rewardId equals questId. A negative rewardId returns false.
        // Other values only advance the timer.
        if (rewardId < 0) {
            return false;
        }
        if (rewardId == questId) {
            return true;
        }
        // Only inactive missions (status 0) tick.
        if (missions[rewardId].status == 0) {
            missions[rewardId].tick += 1;
            // With a delay of 0 or less, the mission activates on its first tick.
            if (missions[rewardId].tick >= missions[rewardId].delay) {
                missions[rewardId].tick = 0;
                activateMission(rewardId);
                if (missions[rewardId].animatorIndex >= 0) {
                    // Animator states in the data are stored one higher than the state used, hence
                    // the minus 1.
                    animators[missions[rewardId].animatorIndex].setMarker(missions[rewardId].animatorIndex, missions[rewardId].mapId, (short) rewardId, (byte) (missions[rewardId].animatorMarker - 1));
                    // When the mission's map is the current one, the live entity using the same
                    // animator also switches. Its frame timer is reset so the new state starts
                    // from its first frame. Only the first matching entity changes.
                    if (currentMapId == missions[rewardId].mapId) {
                        for (int i = 0; i < entities.length; i++) {
                            if (entities[i].typeId == missions[rewardId].animatorIndex) {
                                entities[i].markerAnim = ((byte) (missions[rewardId].animatorMarker - 1));
                                entities[i].markerFrame = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void activateMission(int missionId) {
        missions[missionId].status = 1;
        // There is no duplicate check. Activating a mission twice adds it twice to activeMissions
        // and adds its zones twice.
        activeMissions.addElement(new Integer(missionId));
        for (int i = 0; i < missions[missionId].triggers.length; i++) {
            // Only type 1 triggers become zones, stored as {id, x1, y1, x2, y2, missionId} in
            // pixels.
            if (missions[missionId].triggers[i][0] == 1) {
                // Tile coordinates become 16-pixel units, starting one tile earlier. For example,
                // tile 3 with size 2 gives x = 32 and x2 = 32 + 48 = 80.
                int x = missions[missionId].triggers[i][2] * 16 - 16;
                int y = missions[missionId].triggers[i][3] * 16 - 16;
                int x2 = x + (missions[missionId].triggers[i][4] * 16 + 16);
                int y2 = y + (missions[missionId].triggers[i][5] * 16 + 16);
                this.missionZones.addElement(new int[]{missions[missionId].triggers[i][1], x, y, x2, y2, missionId});
            }
        }
    }

    /**
     * 加载 mission.bin 文件
     */
    public void loadMissions() {
        GameData.startMissions.removeAllElements();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/bin/mission.bin"));
        try {
            missions = new Mission[is.readShort()];
            // The second header short is read and ignored.
            is.readShort();
            for (int i = 0; i < missions.length; i++) {
                missions[i] = new Mission();
                missions[i].id = missions[i].id = missions[i].id = ((short) i);
                missions[i].type = is.readByte();
                missions[i].subType = is.readByte();
                is.readShort();
                missions[i].status = is.readByte();
                // Missions whose status starts at 1 are remembered so resetMissions can reactivate
                // them.
                if (missions[i].status == 1) {
                    GameData.startMissions.addElement(new Integer(i));
                }
                missions[i].triggerCount = is.readByte();
                // A negative count is treated as zero, and then all 3 slots are skipped.
                if (missions[i].triggerCount < 0) {
                    missions[i].triggerCount = 0;
                }
                missions[i].triggers = new short[missions[i].triggerCount][6];
                for (int j = 0; j < missions[i].triggers.length; j++) {
                    missions[i].triggers[j][0] = is.readByte();
                    for (int j2 = 1; j2 < 6; j2++) {
                        missions[i].triggers[j][j2] = is.readShort();
                    }
                }
                // Every record holds room for 3 triggers of 11 bytes each (1-byte kind and five
                // shorts). The unused slots are skipped, so counts are assumed to be at most 3.
                is.skipBytes((3 - missions[i].triggerCount) * 11);

                missions[i].mapId = is.readShort();
                missions[i].animatorIndex = is.readShort();
                missions[i].animatorMarker = is.readByte();
                missions[i].eventId = is.readShort();
                missions[i].eventType = is.readByte();

                missions[i].delay = is.readByte();
                missions[i].rewardMode = is.readByte();
                missions[i].rewardCount = is.readByte();
                if (missions[i].rewardCount < 0) {
                    missions[i].rewardCount = 0;
                }
                missions[i].rewards = new short[missions[i].rewardCount][3];
                for (int j = 0; j < missions[i].rewards.length; j++) {
                    for (int j2 = 0; j2 < 2; j2++) {
                        missions[i].rewards[j][j2] = is.readShort();
                    }
                    missions[i].rewards[j][2] = is.readByte();
                }
                // Condition slots are 5 bytes each: two shorts and a byte.
                is.skipBytes((3 - missions[i].rewardCount) * 5);
                if (missions[i].rewardMode > 1) {
                    missions[i].rewardConditions = new short[missions[i].rewardCount][5];
                    for (int j = 0; j < missions[i].rewardConditions.length; j++) {
                        missions[i].rewardConditions[j][0] = is.readByte();
                        for (int j2 = 1; j2 < 5; j2++) {
                            missions[i].rewardConditions[j][j2] = is.readShort();
                        }
                    }
                    // Argument slots are 9 bytes each: a byte and four shorts.
                    is.skipBytes((3 - missions[i].rewardCount) * 9);
                } else {
                    // In modes 0 and 1 the whole argument block of 3 × 9 bytes is skipped.
                    is.skipBytes(27);
                }
                missions[i].pairCount = is.readByte();
                if (missions[i].pairCount < 0) {
                    missions[i].pairCount = 0;
                }
                missions[i].pairs = new short[missions[i].pairCount][2];
                for (int j = 0; j < missions[i].pairs.length; j++) {
                    for (int j2 = 0; j2 < 2; j2++) {
                        missions[i].pairs[j][j2] = is.readShort();
                    }
                }
                // Pair slots are 4 bytes each: two shorts.
                is.skipBytes((3 - missions[i].pairCount) * 4);
                missions[i].npcUpdateCount = is.readByte();
                if (missions[i].npcUpdateCount < 0) {
                    missions[i].npcUpdateCount = 0;
                }
                missions[i].npcUpdates = new short[missions[i].npcUpdateCount][4];
                for (int j = 0; j < missions[i].npcUpdates.length; j++) {
                    for (int j2 = 0; j2 < 3; j2++) {
                        missions[i].npcUpdates[j][j2] = is.readShort();
                    }
                    missions[i].npcUpdates[j][3] = is.readByte();
                }
                // Entry slots are 7 bytes each: three shorts and a byte.
                is.skipBytes((3 - missions[i].npcUpdateCount) * 7);
            }
            // Any read error is swallowed, which can leave later array entries null.
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * 重置任务数据
     */
    public void resetMissions() {
        // Every status is cleared first, so only the start missions end up active.
        for (int i = 0; i < missions.length; i++) {
            missions[i].status = 0;
        }
        this.activeMissions.removeAllElements();
        this.missionZones.removeAllElements();
        this.zoneIndex = -1;
        // Animators are replaced before the start missions bind to them.
        for (int i = 0; i < animators.length; i++) {
            animators[i] = new Animator();
        }
        int len = GameData.startMissions.size();
        for (int i = 0; i < len; i++) {
            int startMissionId = ((Integer) GameData.startMissions.elementAt(i)).intValue();
            activateMission(startMissionId);
            if (missions[startMissionId].animatorIndex >= 0) {
                animators[missions[startMissionId].animatorIndex].setMarker(missions[startMissionId].animatorIndex, missions[startMissionId].mapId, (short) startMissionId, (byte) (missions[startMissionId].animatorMarker - 1));
            }
        }
    }

    public void startEvent(short eventId, byte eventType) {
        // The player is switched to action 0 before the event is loaded.
        this.units[this.playerIndex].setState(0, true);
        loadEvent(eventId, eventType);
    }

    public void loadEvent(short eventId, byte eventType) {
        // Either id or type being -1 means there is no event, and nothing changes.
        if (eventId == -1 || eventType == -1) {
            return;
        }
        screenReady = false;
        readEvents(eventId, eventType);
        stepGroupSize = 1;
        stepGroupRunning = false;
        changeState(currentState, true, (byte) 2, true);
    }

    private void readEvents(short eventId, byte eventType) {
        loadEventData(eventId, eventType);
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(this.eventBytes));
        Vector actions = new Vector();
        try {
            for (int cpos = 0; cpos < this.eventBytes.length;) {
                ActionStep action = new ActionStep();
                action.type = is.readShort();
                action.parallel = is.readBoolean();
                switch (action.type) {
                    case 0:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.facing = is.readByte();
                        action.repeats = is.readByte();
                        action.animAction = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        action.mode = is.readByte();
                        break;
                    case 1:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.facing = is.readByte();
                        break;
                    case 2:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.animAction = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        action.mode = is.readByte();
                        action.pin = is.readBoolean();
                        break;
                    case 3:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.pin = is.readBoolean();
                        break;
                    case 4:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.statusId = is.readByte();
                        break;
                    case 5:
                        action.viewId = is.readShort();
                        action.dialogId = is.readByte();
                        break;
                    case 6:
                        action.viewId = is.readShort();
                        action.imageIndex = is.readByte();
                        action.dialogId = is.readByte();
                        action.dirtyFlag = is.readBoolean();
                        action.clearAfter = is.readBoolean();
                        break;
                    case 7:
                        action.viewId = is.readShort();
                        action.dialogId = is.readByte();
                        break;
                    case 8:
                        action.dirIndex = is.readByte();
                        action.amount = is.readByte();
                        action.remaining = is.readShort();
                        break;
                    case 9:
                        action.levelFileId = is.readShort();
                        action.mapId = is.readShort();
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.facing = is.readByte();
                        action.dirtyFlag = is.readBoolean();
                        action.clearAfter = is.readBoolean();
                        action.smooth = is.readBoolean();
                        action.follow = is.readBoolean();
                        break;
                    case 10:
                        action.strongShake = is.readBoolean();
                        action.shakePoints = is.readByte();
                        action.duration = is.readShort();
                        break;
                    case 11:
                        action.tileX = is.readByte();
                        action.tileY = is.readByte();
                        action.spriteId = is.readShort();
                        action.animAction = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        break;
                    case 12:
                        action.shopKind = is.readByte();
                        break;
                    case 13:
                        action.sign = is.readByte();
                        action.itemId = is.readByte();
                        action.count = is.readByte();
                        break;
                    case 14:
                        action.sign = is.readByte();
                        action.count = is.readInt();
                        break;
                    case 15:
                        action.targetId = is.readShort();
                        action.expGain = is.readInt();
                        break;
                    case 17:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.level = is.readByte();
                        action.duration = is.readShort();
                        break;
                    case 18:
                        action.deadFlag = is.readBoolean();
                        break;
                    case 19:
                        action.sign = is.readByte();
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.itemId = is.readShort();
                        action.count = is.readInt();
                        break;
                    case 20:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.spriteId = is.readShort();
                        action.animAction = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        break;
                    case 21:
                        action.spawnX = is.readShort();
                        action.spawnY = is.readShort();
                        action.spriteId = is.readShort();
                        action.animAction = is.readByte();
                        action.duration = is.readShort();
                        action.flip = is.readByte();
                        break;
                    case 22:
                        action.track = is.readByte();
                        break;
                    case 25:
                        action.targetKind = is.readByte();
                        action.targetId = is.readShort();
                        action.skillId = is.readByte();
                        action.secondaryKind = is.readByte();
                        action.secondaryId = is.readShort();
                        break;
                    case 26:
                        action.section = is.readByte();
                        break;
                    case 27:
                        action.result = is.readByte();
                        break;
                    case 28:
                        // This payload is read and thrown away so the stream stays aligned. It is
                        // 7 bytes.
                        is.readByte();
                        is.readShort();
                        is.readByte();
                        is.readShort();
                        is.readByte();
                        break;
                    case 30:
                        action.unequip = is.readByte();
                        action.targetId = is.readByte();
                        action.slotIndex = is.readByte();
                        action.itemId = is.readShort();
                        break;
                }
                // 按动作类型的固定长度推进
                cpos += GameData.actionSizes[action.type];
                actions.addElement(action);
            }
            this.actionSteps = new ActionStep[actions.size()];
            for (int i = 0; i < this.actionSteps.length; i++) {
                this.actionSteps[i] = ((ActionStep) actions.elementAt(i));
            }
            actions.removeAllElements();
            actions = null;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // This runs on success and on failure, so the buffer is never reused by the next call.
            this.eventBytes = null;
        }
    }

    private void loadEventData(short eventId, byte eventType) {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bin/event").append(eventType).append(".bin").toString()));
        try {
            int size = is.readShort();
            for (int i = 0; i < size; i++) {
                // Each index entry is a short id, an int length and an int offset. A non-matching
                // entry skips its two ints (8 bytes).
                if (eventId == is.readShort()) {
                    // The offset is skipped from the end of the matching entry, because skip moves
                    // forward from the current position and not from the start of the file.
                    this.eventBytes = new byte[is.readInt()];
                    is.skip(is.readInt());
                    break;
                }
                is.skip(8L);
            }

            is.readFully(this.eventBytes);
            is.close();
        } catch (Exception e) {
        }
    }

   /**
    * Runs one scripted step, chosen by ac.type, and is called again each tick until ac.done is
    * set. Steps that last several calls do their setup only once, guarded by ac.started or
    * ac.created. Most types finish on their first call.
    */
   private void runStep(ActionStep ac) {
      Entity stepTarget = null;

      switch (ac.type) {
         case 0:
            if (true) {
               Vector stepTargets = new Vector();
               if (ac.targetKind == 0)
                  stepTargets.addElement(this.units[ac.targetId]);
               else
                  for (int i = 0; i < this.entities.length; i++) {
                     if (this.entities[i].typeId == ac.targetId) {
                        stepTargets.addElement(this.entities[i]);
                     }
                  }
               if (stepTargets.size() == 0) {
                  ac.done = true;
                  break;
               }
               if (ac.started == false) {
                  ac.started = true;
                  for (int i = 0; i < stepTargets.size(); i++) {
                     Entity e = (Entity) stepTargets.elementAt(i);
                     // A waitTicks of -1 means no wait is running. Only then is it seeded from
                     // ac.duration, so a countdown already in progress is kept. It is set back to
                     // -1 when the step finishes.
                     if (e.waitTicks == -1) {
                        e.waitTicks = ac.duration;
                     }
                     e.chainMode = ac.mode;
                     e.setState(4, true);
                     e.setDirection(ac.facing);
                     // Facing, speed and flip are saved before being overwritten. The flip is
                     // restored from prevFlipped when a chainMode other than 0 finishes.
                     e.prevAnimState = e.animState;
                     e.prevAction = e.animAction;
                     e.prevFlipped = e.flipped;
                     if (ac.animAction != -1) {
                        // The direction is derived as speed / 3, so speed 7 gives dir 2. A speed
                        // of -1 leaves both dir and speed as they are.
                        e.animState = ac.animAction / 3;
                        e.animAction = ac.animAction;
                     }
                     e.flipped = ac.flip == 1;
                     e.animFrame = 0;
                  }
               }
               for (int i = 0; i < stepTargets.size(); i++) {
                  Entity e = (Entity) stepTargets.elementAt(i);
                  // With repeats 0 the step only waits. It finishes once an entity's waitTicks and
                  // animFrame are both 0, or its waitTicks is -1. Otherwise every entity takes
                  // one move step per call.
                  if (ac.repeats == 0) {
                     if (e.waitTicks == 0 && e.animFrame == 0) {
                        ac.done = true;
                     } else
                        if (e.waitTicks == -1) {
                           ac.done = true;
                        }
                  } else {
                     e.move(e.direction, e.speed);
                     // An entity is filed under its row. When movement changes the row, it is
                     // taken out under the old lastRow first, then pushed under the new one,
                     // and only then is lastRow updated.
                     if (e.lastRow != e.row) {
                        this.removeEntity(e, e.lastRow);
                        this.pushEntity(e, e.row);
                        e.lastRow = e.row;
                     }

                     e.moveTicks++;
                     // A group uses up one repeat per four move calls, and only when the last
                     // entity in the list wraps its moveTicks. For example, repeats 3 takes 12
                     // calls.
                     if (e.moveTicks >= 4) {
                        e.moveTicks = 0;
                        if (i == stepTargets.size() - 1) {
                           ac.repeats -= 1;
                        }
                     }
                  }
                  if (ac.done) {
                     e.setState(e.returnState, false);
                     e.waitTicks = -1;
                     if (e.chainMode == 0) {
                        // ChainMode 0 parks the sprite on its last frame. With 6 frames that is
                        // index 5.
                        e.animFrame = (short) (Config.loader.frameCount(e.animSet, e.animAction) - 1);
                     } else {
                        e.setAnimation(0);
                        e.flipped = e.prevFlipped;
                     }
                  }
               }
            }
            break;
         case 1:
            if (ac.targetKind != 0) {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     stepTarget = this.entities[i];
                     break;
                  }
               }
            } else {
               stepTarget = this.units[ac.targetId];
            }
            if (stepTarget != null) {
               // With no path yet, the move only starts when the centre of the entity's current
               // tile is free. For x = 37 that centre is 40. Otherwise the step breaks out without
               // finishing and tries again next call.
               if (stepTarget.path == null) {
                  if (stepTarget.isFree(stepTarget.x / 16 * 16 + 8, stepTarget.y / 16 * 16 + 8)) {
                     stepTarget.setState(4, true);
                     stepTarget.snapToCell();
                     stepTarget.planPath(ac.tileX, ac.tileY);
                     stepTarget.setAnimation(1);
                  }
                  break;
               } else
                  if (stepTarget.pathIndex >= stepTarget.path.length) {
                     stepTarget.setState(stepTarget.returnState, false);
                     stepTarget.setDirection(ac.facing);
                     stepTarget.setAnimation(0);
                     stepTarget.path = null;
                     ac.done = true;
                  } else {
                     stepTarget.setDirection((byte) (stepTarget.path[stepTarget.pathIndex][2]));
                     stepTarget.updateMove();
                     stepTarget.animate();
                  }
            } else {
               ac.done = true;
            }
            break;
         case 2:
            Entity best = null;
            if (ac.targetKind == 0) {
               stepTarget = this.units[ac.targetId];
               stepTarget.hidden = true;
               stepTarget.frozen = true;
               stepTarget.ignored = true;
            } else {
               Creature.spawned[ac.targetId] = true;
               if (ac.pin) {
                  // Pinned mirrors pin whenever a group is hidden or shown.
                  Creature.pinned[ac.targetId] = true;
               } else {
                  Creature.pinned[ac.targetId] = false;
               }
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     Entity member = this.entities[i];
                     this.entities[i].hidden = true;
                     this.entities[i].frozen = true;
                     this.entities[i].ignored = true;
                     // the group is represented by its top-most, then left-most member
                     if (best == null) {
                        best = member;
                     } else
                        if (best.y > this.entities[i].y) {
                           best = member;
                        } else
                           if (best.y == this.entities[i].y && best.x > this.entities[i].x) {
                              best = member;
                           }
                     // Each member is taken out and pushed back under the same row.
                     this.removeEntity(member, member.row);
                     this.pushEntity(member, member.row);
                  }
               }
               stepTarget = best;
            }
            if (stepTarget != null) {
               if (!ac.started) {
                  this.removeEntity(stepTarget, stepTarget.row);
                  // A tile becomes a pixel position at its horizontal centre and bottom row. Tile
                  // (3,4) gives x 56 and y 79. The row becomes the tile row. The entity is
                  // removed under its old row before the row is overwritten.
                  stepTarget.lastRow = (stepTarget.row = ac.tileY);
                  stepTarget.placedX = (stepTarget.x = ac.tileX * 16 + 8);
                  stepTarget.placedY = (stepTarget.y = ac.tileY * 16 + 15);
                  if (stepTarget.waitTicks == -1) {
                     stepTarget.waitTicks = ac.duration;
                  }
                  stepTarget.chainMode = ac.mode;
                  this.pushEntity(stepTarget, ac.tileY);
                  stepTarget.animFrame = 0;
                  // Unlike case 0, the animation and facing are applied here even when ac.animAction is -1.
                  stepTarget.animState = ac.animAction / 3;
                  stepTarget.animAction = ac.animAction;
                  stepTarget.flipped = ac.flip == 1;
                  ac.started = true;
               }
               // The step finishes once waitTicks is 0 or below.
               if (stepTarget.waitTicks <= 0) {
                  ac.done = true;
               }
               if (ac.done) {
                  stepTarget.waitTicks = -1;
                  if (stepTarget.chainMode == 0) {
                     stepTarget.animFrame = (short) (Config.loader.frameCount(stepTarget.animSet, stepTarget.animAction) - 1);
                  }
               }
            } else {
               ac.done = true;
            }
            break;
         case 3:
            if (ac.targetKind == 0) {
               this.units[ac.targetId].hidden = false;
               this.units[ac.targetId].frozen = false;
               this.units[ac.targetId].ignored = false;
               // Showing a target again also removes it from its frame bucket.
               this.removeEntity(this.units[ac.targetId], this.units[ac.targetId].row);
            } else {
               Creature.spawned[ac.targetId] = false;
               if (ac.pin) {
                  Creature.pinned[ac.targetId] = true;
               } else {
                  Creature.pinned[ac.targetId] = false;
               }
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     this.entities[i].hidden = false;
                     this.entities[i].frozen = false;
                     this.entities[i].ignored = false;
                     this.removeEntity(this.entities[i], this.entities[i].row);
                  }
               }
            }
            ac.done = true;
            break;
         case 4:
            if (ac.targetKind == 0) {
               this.applyEffect(false, effectDefs[ac.statusId], this.units[ac.targetId]);
            } else {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     this.applyEffect(false, effectDefs[ac.statusId], this.entities[i]);
                  }
               }
            }
            ac.done = true;
            break;
         case 5:
            // The dialog file is picked by id, so dialogId 3 loads "/bin/dialog3.bin".
            this.loadViewData(ac.viewId, "/bin/dialog" + ac.dialogId + ".bin");
            this.selectTarget();
            this.changeState(this.currentState, false, (byte) 4, true);
            ac.done = true;
            break;
         case 6:
            // Busy is cleared before the dialog loads and the scene changes.
            this.screenReady = false;
            this.loadViewData(ac.viewId, "/bin/dialog" + ac.dialogId + ".bin");
            MainCanvas.instance.setScene(MainCanvas.state, (byte) 15, false, true);
            this.changeState(this.currentState, false, (byte) -1, false);
            ac.done = true;
            break;
         case 7:
            this.loadViewData(ac.viewId, "/bin/dialog" + ac.dialogId + ".bin");
            this.changeState(this.currentState, false, (byte) 5, true);
            ac.done = true;
            break;
         case 8:
            this.cameraX += ac.amount * GameData.dirX[ac.dirIndex];
            this.cameraY += ac.amount * GameData.dirY[ac.dirIndex];
            // The camera is clamped to 0..map size minus screen size. Because min is applied last,
            // a map smaller than the screen yields a negative offset.
            this.cameraX = Math.min(Math.max(this.cameraX, 0), this.mapWidth - MainCanvas.screenWidth);
            this.cameraY = Math.min(Math.max(this.cameraY, 0), this.mapHeight - MainCanvas.screenHeight);
            // The camera row is the tile row of cameraY.
            this.cameraRow = (this.cameraY / 16);
            // A pan lasts ac.remaining calls, each moving amount pixels along the table direction.
            ac.remaining--;
            if (ac.remaining <= 0) {
               ac.done = true;
            }
            break;
         case 9:
            levelFileId = ac.levelFileId;
            currentMapId = ac.mapId;
            focusX = ac.tileX * 16 + 8;
            focusY = ac.tileY * 16 + 15;
            focusDirection = ac.facing;
            // combatSprites and combatState are both set from the same flag.
            this.combatSprites = (this.combatState = ac.dirtyFlag);
            this.units[this.playerIndex].interaction = -1;
            this.removeEntity(this.units[this.playerIndex], this.units[this.playerIndex].row);
            // The player's frame key becomes focusY / 16, which equals ac.tileY. Tile row 4 gives
            // focusY 79, and 79 / 16 = 4.
            this.units[this.playerIndex].row = (this.units[this.playerIndex].lastRow = focusY / 16);
            MainCanvas.instance.setScene((byte) 11, (byte) 12, false, true);
            ac.done = true;
            break;
         case 10:
            if (!ac.started) {
               ac.started = true;
               // With strongShake the combo count is 5 + shakePoints, so shakePoints 2 gives 7. Otherwise
               // it is just shakePoints.
               this.comboCount = (byte) ((ac.strongShake ? 5 : 0) + ac.shakePoints);
               this.comboTimer = ac.duration;
               // A duration of -1 finishes at once. A timer of 0 finishes on a later call. Both
               // cases reset the count to 0 and the timer to -1.
               if (this.comboTimer == -1) {
                  ac.done = true;
                  break;
               }
            }
            if (this.comboTimer == 0) {
               ac.done = true;
            }
            if (ac.done) {
               this.comboCount = (0);
               this.comboTimer = -1;
            }
            break;
         case 11:
            if (!ac.created) {
               // Tile coordinates map to the tile centre (+8 on both axes), not to the bottom row
               // used by cases 2 and 9.
               Actor actor = new Actor(ac.tileX * 16 + 8, ac.tileY * 16 + 8, ac.spriteId, null);
               actor.scriptGroup = (short) (GameScreen.scriptStep + GameScreen.stepGroupSize - 1);
               this.scriptActors.addElement(actor);
               actor.animation = ac.animAction;
               actor.repeats = ac.duration;
               actor.flipped = ac.flip == 1;
               Config.loader.loadSprite("/s/" + actor.spriteId + ".sprite", actor.spriteId);
               actor.active = true;
               ac.created = true;
            }
            // Each call advances only the first pending actor whose tag equals the current
            // scriptStep + stepGroupSize - 1. If that sum changes after creation, no actor matches, so
            // the step is not finished here. An actor whose duration is 0 finishes on its first
            // call. A finished actor is marked inactive but stays in the list.
            for (int i = 0; i < this.scriptActors.size(); i++) {
               Actor actor = (Actor) this.scriptActors.elementAt(i);
               if (GameScreen.scriptStep + GameScreen.stepGroupSize - 1 == actor.scriptGroup) {
                  actor.frame++;
                  // Each time frame reaches the animation's frame count, one repeat is used up
                  // and frame wraps to 0.
                  if (actor.frame == Config.loader.frameCount(actor.spriteId, actor.animation)) {
                     actor.repeats--;
                     actor.frame = (0);
                  }
                  if (actor.repeats == 0) {
                     ac.done = true;
                  }
                  if (ac.done) {
                     actor.active = false;
                  }
                  break;
               }
            }
            break;
         case 12:
            this.shopIndex = ac.shopKind;
            shopItems.removeAllElements();
            for (int i = 0; i < GameData.shopData[this.shopIndex].length; i++) {
               currentItem = new Item();
               currentItem.load(GameData.shopData[this.shopIndex][i]);
               shopItems.addElement(currentItem);
               // The working item reference is cleared after each shop entry is added.
               currentItem = null;
            }
            this.moveCursor(0, GameData.shopLayout, true);
            if (this.cursorRow < 3) {
               // Rows 0 to 2 index the shop and rows 3 and up index the bag, at row * rowLength +
               // col. Row 1 with 4 columns and col 2 gives 6. An index past the end clears the
               // selection.
               if (shopItems.size() > 0 && this.cursorRow * GameData.shopLayout[this.cursorRow].length + this.cursorCol < shopItems.size()) {
                  selectedItem = (Item) shopItems.elementAt(this.cursorRow * GameData.shopLayout[this.cursorRow].length + this.cursorCol);
               } else {
                  selectedItem = null;
               }
            } else if (bagItems.size() > 0 && (this.cursorRow - 3) * GameData.shopLayout[this.cursorRow].length + this.cursorCol < bagItems.size()) {
               selectedItem = (Item) bagItems.elementAt(((this.cursorRow - 3) * GameData.shopLayout[this.cursorRow].length + this.cursorCol));
            } else {
               selectedItem = null;
            }
            this.changeState(this.currentState, false, (byte) 48, true);
            ac.done = true;
            break;
         case 13:
            if (ac.sign == 0) {
               for (int i = 0; i < ac.count; i++) {
                  this.acquireItem(ac.itemId);
               }
            } else {
               // When the bag holds bagSlotCount items, only one item is dropped, the last one whose
               // kind is not 9, however many are added. If every item is kind 9, nothing is
               // dropped. Sign 0 adds without this check.
               if (bagItems.size() >= bagSlotCount) {
                  // bag is full: drop the last item that is not of kind 9 first
                  for (int i = bagItems.size() - 1; i >= 0; i--) {
                     Item item = (Item) bagItems.elementAt(i);
                     if (item.type != 9) {
                        bagItems.removeElement(item);
                        break;
                     }
                  }
                  for (int i = 0; i < ac.count; i++) {
                     this.acquireItem(ac.itemId);
                  }
               } else
                  for (int i = 0; i < ac.count; i++) {
                     this.acquireItem(ac.itemId);
                  }
            }
            ac.done = true;
            break;
         case 14:
            if (ac.sign == 0) {
               Unit.gold -= ac.count;
               // Armor never drops below 0, but increases are not capped.
               Unit.gold = Math.max(0, Unit.gold);
            } else {
               Unit.gold += ac.count;
            }
            ac.done = true;
            break;
         case 15:
            // The experience is added only while the player's level is under Unit.MAX_LEVEL.
            if (this.units[this.playerIndex].level < Unit.MAX_LEVEL) {
               this.units[this.playerIndex].experience += ac.expGain;
               this.units[this.playerIndex].levelUp();
            }
            ac.done = true;
            break;
         case 16:
            this.changeState(this.currentState, true, (byte) 52, true);
            ac.done = true;
            break;
         case 17:
            if (ac.targetKind != 0) {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     stepTarget = this.entities[i];
                     break;
                  }
               }
            } else {
               stepTarget = this.units[ac.targetId];
            }
            if (stepTarget != null) {
               // The level is stored zero-based, so level 3 gives 2. An effectId of -1 means no
               // effect is active. It is seeded from ac.duration, and a duration of -1 finishes at
               // once.
               stepTarget.blinkLevel = (byte) (ac.level - 1);
               if (stepTarget.blinkSeconds == -1) {
                  stepTarget.blinkTicks = 0;
                  stepTarget.blinkSeconds = ac.duration;
                  if (stepTarget.blinkSeconds == -1) {
                     ac.done = true;
                     break;
                  }
               }
               // The effect ends when blinkSeconds and blinkTicks are both 0, and the entity's effect
               // fields are then reset.
               if (stepTarget.blinkSeconds == 0 && stepTarget.blinkTicks == 0) {
                  ac.done = true;
               }
               if (ac.done) {
                  stepTarget.blinkLevel = -1;
                  stepTarget.blinkTicks = 0;
                  stepTarget.blinkSeconds = -1;
               }
            } else {
               ac.done = true;
            }
            break;
         case 18:
            this.combatState = ac.deadFlag;
            ac.done = true;
            break;
         case 19:
            int delta = 0;
            if (ac.sign == 0) {
               delta = -1;
            } else {
               delta = 1;
            }
            if (ac.targetKind != 0) {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     stepTarget = this.entities[i];
                     break;
                  }
               }
            } else {
               stepTarget = this.units[ac.targetId];
            }
            // Sign 0 subtracts count and any other sign adds it.
            delta *= ac.count;
            switch (ac.itemId) {
               case 0:
                  stepTarget.addHp(delta);
                  break;
               case 1:
                  // This stat is clamped to 0..maxHp. The stats handled by cases 2 to 6 are not
                  // bounded here.
                  stepTarget.hp += delta;
                  stepTarget.hp = Math.max(0, Math.min(stepTarget.hp, stepTarget.maxHp));
                  break;
               case 2:
                  stepTarget.strength += delta;
                  break;
               case 3:
                  stepTarget.luck += delta;
                  break;
               case 4:
                  stepTarget.attack += delta;
                  break;
               case 5:
                  stepTarget.defense += delta;
                  break;
               case 6:
                  stepTarget.agility += delta;
                  // A change in luck recomputes dirY from the combat stats.
                  stepTarget.speed = Combat.calcSpeed(stepTarget);
                  break;
            }
            ac.done = true;
            break;
         case 20:
            if (!ac.created) {
               if (ac.targetKind != 0) {
                  for (int i = 0; i < this.entities.length; i++) {
                     if (this.entities[i].typeId == ac.targetId) {
                        stepTarget = this.entities[i];
                        break;
                     }
                  }
               } else {
                  stepTarget = this.units[ac.targetId];
               }
               Actor actor = new Actor(stepTarget.x, stepTarget.y, ac.spriteId, null);
               actor.animation = ac.animAction;
               actor.repeats = ac.duration;
               actor.flipped = ac.flip == 1;
               actor.target = stepTarget;
               actor.scriptGroup = (short) (GameScreen.scriptStep + GameScreen.stepGroupSize - 1);
               this.scriptActors.addElement(actor);
               Config.loader.loadSprite("/s/" + actor.spriteId + ".sprite", actor.spriteId);
               actor.active = true;
               ac.created = true;
            }
            for (int i = 0; i < this.scriptActors.size(); i++) {
               Actor actor = (Actor) this.scriptActors.elementAt(i);
               if (GameScreen.scriptStep + GameScreen.stepGroupSize - 1 == actor.scriptGroup) {
                  actor.frame++;
                  // The actor follows its target's position on every call.
                  actor.x = actor.target.x;
                  actor.y = actor.target.y;
                  if (actor.frame == Config.loader.frameCount(actor.spriteId, actor.animation)) {
                     actor.repeats--;
                     actor.frame = (0);
                  }
                  if (actor.repeats == 0) {
                     ac.done = true;
                  }
                  if (ac.done) {
                     actor.active = false;
                  }
                  break;
               }
            }
            break;
         case 21:
            if (!ac.created) {
               // This actor is placed at raw pixel coordinates and kept in scriptScreenActors, not
               // scriptActors.
               Actor actor = new Actor(ac.spawnX, ac.spawnY, ac.spriteId, null);
               actor.animation = ac.animAction;
               actor.repeats = ac.duration;
               actor.flipped = ac.flip == 1;
               actor.scriptGroup = (short) (GameScreen.scriptStep + GameScreen.stepGroupSize - 1);
               this.scriptScreenActors.addElement(actor);
               Config.loader.loadSprite("/s/" + actor.spriteId + ".sprite", actor.spriteId);
               actor.active = true;
               ac.created = true;
            }
            for (int i = 0; i < this.scriptScreenActors.size(); i++) {
               Actor actor = (Actor) this.scriptScreenActors.elementAt(i);
               if (GameScreen.scriptStep + GameScreen.stepGroupSize - 1 == actor.scriptGroup) {
                  actor.frame++;
                  if (actor.frame == Config.loader.frameCount(actor.spriteId, actor.animation)) {
                     actor.repeats--;
                     actor.frame = (0);
                  }
                  if (actor.repeats == 0) {
                     ac.done = true;
                  }
                  if (ac.done) {
                     actor.active = false;
                  }
                  break;
               }
            }
            break;
         case 22:
            // The sheet is reloaded only when a different set is requested.
            if (ImageLoader.currentTrack != ac.track) {
               ImageLoader.stopTrack();
               ImageLoader.playTrack(ac.track, -1);
            }
            ac.done = true;
            break;
         case 25:
            stepTarget = null;
            Entity secondaryTarget = null;
            // The small splash is used unless targetKind is 1.
            boolean smallSplash = ac.targetKind != 1;
            // There is no break here, so the last matching entity wins for both roles.
            for (int i = 0; i < this.entities.length; i++) {
               if (this.entities[i].typeId == ac.targetId && ac.targetKind != 0) {
                  stepTarget = this.entities[i];
               }
               if (this.entities[i].typeId == ac.secondaryId && ac.secondaryKind != 0) {
                  secondaryTarget = this.entities[i];
               }
            }
            short skillLevel = 1;
            if (ac.targetKind == 0) {
               stepTarget = this.units[ac.targetId];
               skillLevel = stepTarget.skills[ac.skillId][1];
            }
            if (ac.secondaryKind == 0) {
               secondaryTarget = this.units[ac.secondaryId];
            }
            this.fireMissiles(stepTarget, skillDefs[ac.skillId], skillLevel, smallSplash, secondaryTarget);
            this.centerCamera(stepTarget.x, stepTarget.y);
            ac.done = true;
            break;
         case 26:
            // An upgrade cost of -1 on slot 0 shows a fixed message. An upgrade level above the
            // player's level shows a message with that level. Otherwise the screen switches to state 32.
            if (this.units[this.playerIndex].equipment[0].upgradeCost == -1) {
               messageLines = new int[1][];
               messageLines[0] = textTables[9][43];
               this.returnState = this.currentState;
               this.changeState(this.currentState, false, (byte) 34, false);
            } else
               if (this.units[this.playerIndex].equipment[0].upgradeLevel > this.units[this.playerIndex].level) {
                  messageLines = new int[1][];
                  messageLines[0] = Renderer.textRenderer.concat(textTables[9][39], Renderer.textRenderer.number(this.units[this.playerIndex].equipment[0].upgradeLevel));
                  this.returnState = this.currentState;
                  this.changeState(this.currentState, false, (byte) 34, false);
               } else {
                  this.changeState(this.currentState, false, (byte) 32, true);
               }
            ac.done = true;
            break;
         case 27:
            this.moveCursor(0, GameData.storageLayout, false);
            if (this.cursorRow < 3) {
               // The armor index adds 19 per page and subtracts 1 on every row after the first.
               // For example, row 1 with 5 columns, col 2 and page 1 gives 5 + 2 + 19 - 1 = 25.
               // Rows 3 and up index the bag from row 3.
               if (storageItems.size() > 0 && this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.storagePage * 19 + (this.cursorRow == 0 ? 0 : -1) < storageItems.size()) {
                  selectedItem = (Item) storageItems.elementAt((this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.storagePage * 19 + (this.cursorRow == 0 ? 0 : -1)));
               } else {
                  selectedItem = null;
               }
            } else if (bagItems.size() > 0 && (this.cursorRow - 3) * GameData.storageLayout[this.cursorRow].length + this.cursorCol < bagItems.size()) {
               selectedItem = (Item) bagItems.elementAt(((this.cursorRow - 3) * GameData.storageLayout[this.cursorRow].length + this.cursorCol));
            } else {
               selectedItem = null;
            }
            this.changeState(this.currentState, false, (byte) 24, true);
            ac.done = true;
            break;
         case 28:
            ac.done = true;
            break;
         case 29:
            GameScreen.selectedSlot = 0;
            loadRecordHeaders();
            this.changeState(this.currentState, false, (byte) 44, true);
            ac.done = true;
            break;
         case 30:
            if (ac.unequip == 0) {
               this.units[ac.targetId].clearSlot(ac.slotIndex);
               Item item = new Item();
               item.load(ac.itemId);
               this.units[ac.targetId].attachItem(item, ac.slotIndex);
               // Only slot 0 also refreshes the unit's portrait image.
               if (ac.slotIndex == 0) {
                  Config.loader.setImage(ImageLoader.loadImage("/s/" + this.units[ac.targetId].equipment[0].imageId + ".png"), this.units[ac.targetId].imageSlot);
               }
            } else {
               // Any nonzero unequip value only empties the slot.
               this.units[ac.targetId].clearSlot(ac.slotIndex);
            }
            ac.done = true;
            break;
         // Unlisted types, including 23 and 24, never set ac.done.
         default:
            break;
      }
   }

	// Finishes the current step (or group of parallel steps) and starts the next ones
	private void advanceSteps(){
		if(actionSteps == null)
			return;
		
		// stepGroupRunning means the last turn started a group of more than one step; scriptStep moves past
		// the group only once every step in it is done, and stepGroupSize always drops back to 1 so
		// the loop below rebuilds the group.
		if(stepGroupRunning){
			boolean allDone = true;
			for(int i=0;i<stepGroupSize;i++){
				allDone &= actionSteps[scriptStep+i].done;
			}
			
			if(allDone){
				// Sprites held for the finished step or group are released only when it completes,
				// and both lists are emptied, so each handle is released once.
				for(int i=0;i<scriptActors.size();i++){
					Actor handle = (Actor)scriptActors.elementAt(i);
					Config.loader.unloadSprite(handle.spriteId);
				}
				for(int i=0;i<scriptScreenActors.size();i++){
					Actor handle = (Actor)scriptScreenActors.elementAt(i);
					Config.loader.unloadSprite(handle.spriteId);
				}
				scriptScreenActors.removeAllElements();
				scriptActors.removeAllElements();
				scriptStep += stepGroupSize;
			}
			stepGroupSize = 1;
			stepGroupRunning = false;
		}else if(actionSteps[scriptStep].done){
			for(int i=0;i<scriptActors.size();i++){
				Actor handle = (Actor)scriptActors.elementAt(i);
				Config.loader.unloadSprite(handle.spriteId);
			}
			for(int i=0;i<scriptScreenActors.size();i++){
				Actor handle = (Actor)scriptScreenActors.elementAt(i);
				Config.loader.unloadSprite(handle.spriteId);
			}
			scriptScreenActors.removeAllElements();
			scriptActors.removeAllElements();
			scriptStep++;
		}
		
		// Past the last step the script is over; updateEventScript sees scriptFinished and calls resetActions.
		if(scriptStep >= actionSteps.length){
			scriptFinished = true;
			return;
		}
		
		// Starts every step of the current group that is not yet done, then widens the group while
		// the next step is marked parallel; stepGroupSize ends as the group size, and runStep is
		// called again on each later turn for group steps still not done.
		while(scriptStep < actionSteps.length){
			ActionStep step = actionSteps[scriptStep + stepGroupSize - 1];
			if(!step.done)
				runStep(step);
			
			// A type 9 step always ends a group, even if the step after it is parallel, and the
			// group never reaches past the last step.
			if(step.type == 9 || scriptStep + stepGroupSize == actionSteps.length || !actionSteps[scriptStep + stepGroupSize].parallel)
				break;
			
			stepGroupSize++;
			stepGroupRunning = true;
		}
	}

	public void updateEventScript() {
		advanceSteps();
       
        // In state 52 the finished script is left pending and no screen change happens.
        if(currentState==52)
        	return;
        
		if(scriptFinished){
			resetActions();
			
			if(questStep != -1){
				switch(questStep){
				case 1:
					listFirstRow=0;
					choiceIndex = 0;
					
					layoutSelectionList(156, 126, 156, 42);	
					allocateTextBlocks(missions[completedMission].rewards.length);
					
					for(int i=0;i<missions[completedMission].rewards.length;i++){
						short group = missions[completedMission].rewards[i][0];
						
						// Other non-negative groups use table 13 by group; the active group uses
						// entry 0 of table 20, and a negative group uses entry abs(group)-1, so -2
						// maps to 1.
						if( group >= 0 && group != completedMission)
							setPagedText(textTables[13][group], 144, 32, i);
						else
							setPagedText(textTables[20][group == completedMission?0 : Math.abs(group)-1], 144, 32, i);
					}
					
					changeState(currentState, true, (byte)46, true);
					break;
				default:
					changeState(currentState, true, (byte)1, true);
					break;
				}
			}else{
				if(combatState)
					changeState(currentState, true, (byte)6, false);
				else{
					changeState(currentState, true, (byte)0, false);	
				}
				
			}
		}
	}
	private void loadViewData(short view, String name){
		 
		boolean found = false;
		
        short viewIndex = view;
        try {
        	DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        	
        	int offset = 0;
        	int count = in.readShort();
        	
        	for(short i=0;i<count;i++){
        		if(view == in.readShort()){
        			found = true;
        			viewIndex = i;
	        		// Skips the remaining ids so the stream sits at the start of the offset table.
	        		in.skip((count-1-i)*2);
        			break;
        		}
        	}

        	// An unknown view leaves the dialog data untouched.
        	if(!found){
        		in.close();
        		return;
        	}
        	
        	if(viewIndex != 0){
        		in.skip((viewIndex-1)*4);
        		offset = in.readInt();
        	}
        	// The offset table holds end positions: record viewIndex runs from entry viewIndex-1 (or 0 for the
        	// first record) to entry viewIndex. For count 3 and viewIndex 2, entry 1 is read as the start, entry 2
        	// is read, and no further entries remain to skip.
        	in.readInt();
        	in.skip((count-viewIndex-1)*4);
        	in.skip(offset);

        	byte shorts = 3;
            short layers = in.readShort();
            dialog.textLines = new int[layers][][];
            // Each layer row has seven shorts; selectTarget reads entries 4, 5 and 6 of it.
            dialog.entries = new short[layers][1+shorts*2];
            
            in.readInt();
            in.skip((layers-1)*4);
            for(int l = 0; l < layers; l++)
            {
            	for(int j = 0; j < dialog.entries[l].length; j++)
                     dialog.entries[l][j] = in.readShort();
            	
                short parts = in.readShort();
                dialog.textLines[l] = new int [parts][];
                for(int p = 0; p < parts; p++)
                {
                	// The stored length counts bytes, and each character takes two.
                	short charCount = (short)(in.readShort()/2);
                	dialog.textLines[l][p] = new int[ charCount ];
                	for(int i=0; i < charCount; i++){
                		dialog.textLines[l][p][i] = in.readUnsignedShort()&0xFFFF;   
                		
                	}
                }
            }
            in.close();
        }
        catch(Exception e) { 
        }
        
	}
	
	private void selectTarget(){
		// The previous target goes back to no animation before a new one is picked; if no entity
		// matches the id, dialog.target keeps the old one.
		if(dialog.target != null){
			dialog.target.markerAnim = -1;
			dialog.target.markerFrame = 0;
		}
		
		// A negative entry 5 means the layer has no target. A nonzero entry 4 means entry 5 is an
		// entity id to look up; zero means it indexes units directly. Entry 6 is the animation
		// plus one.
		if(dialog.entries[dialog.index][5] >= 0){
			if(dialog.entries[dialog.index][4] != 0){
				for(int i=0;i<entities.length;i++){
					if(entities[i].typeId == dialog.entries[dialog.index][5]){

						dialog.target  = entities[i];
						dialog.target.markerAnim = (byte)(dialog.entries[dialog.index][6]-1);
						dialog.target.markerFrame = 0;
						break;
					}
				}
			}else{
				dialog.target = units[dialog.entries[dialog.index][5]];
				dialog.target.markerAnim = (byte)(dialog.entries[dialog.index][6]-1);
				dialog.target.markerFrame = 0;
			}	
			
		}
		
	}
	
	private void loadPortrait(short index){
		// Dropping the old image first lets it be collected while the new one loads.
		dialog.portrait = null;
		dialog.portrait = ImageLoader.loadImage("/h/"+index+".png");
	}
	
	public void resetActions() {
		units[playerIndex].interaction = -1;
		scriptStep = 0;
		scriptFinished = false;
		actionSteps = null;
		
		nearbyNpc = null;
		
	}

	public void findFacedNpc(){
		Creature last = nearbyNpc;
		nearbyNpc = null;
		// Grid rows are 16 pixels tall; for the player's y 100 rows 4 to 7 are scanned.
		int topRow = (units[playerIndex].y - 32)/16;
		int bottomRow = (units[playerIndex].y + 16)/16;
		
		// first Grid Row scan
		for(int i=topRow;i<=bottomRow;i++){
			if(i < 0 || i >= mapRows)
				continue;
			
			Entity e = entityRows[i];
			
			while(e != null){
				if(e != units[playerIndex] && (e instanceof Creature) && e.active && Creature.enabledFlags[e.typeId]){
					// Even directions test the vertical offset and odd ones the horizontal, so
					// entities on the far side of the facing are skipped.
					if(units[playerIndex].direction%2 == 0){
						if((e.y - units[playerIndex].y)/GameData.dirY[units[playerIndex].direction] < 0){
							e = e.next;
							continue;
						}
					}else if(units[playerIndex].direction%2 == 1){
						if((e.x - units[playerIndex].x)/GameData.dirX[units[playerIndex].direction] < 0){
							e = e.next;
							continue;
						}
					}
					
					// Compares a 16 by 16 box around the entity with the player's box moved reach
					// steps along the facing.
					if(overlaps(e.x, e.y-8, 16, 16,
							units[playerIndex].x + units[playerIndex].reach * GameData.dirX[units[playerIndex].direction],
							units[playerIndex].y - 8 + units[playerIndex].reach * GameData.dirY[units[playerIndex].direction], 16, 16)){

						nearbyNpc = (Creature)e;
						nearbyNpc.activate(0, true);
						
						if(nearbyNpc.talkMode == 1){
				        	units[playerIndex].interaction = 1;
						}else{
							units[playerIndex].interaction = 2;
						}
						
			        	// This only ends the scan of the current row; a hit in a later row
			        	// replaces nearbyNpc.
			        	break;
					}
					
				}
				e = e.next;
			}
		}
		
		// The creature that lost focus resumes its animator's next animation, or stops if none is
		// queued.
		if(last != null && last != nearbyNpc && last.talkMode != 0){
			if(animators[last.typeId].talkMission() >= 0)
				last.markerAnim = animators[last.typeId].marker();
			else
				last.markerAnim = -1;
			
			last.markerFrame = 0;
		}
		
		if(nearbyNpc != null && nearbyNpc.talkMode != 0 && nearbyNpc.alive){
			nearbyNpc.markerAnim = 0;
		}
	}
	
	public static void loadBinTables(){		
		textTables[0] = Renderer.textRenderer.loadTable("/bin/n0.bin");
		textTables[1] = Renderer.textRenderer.loadTable("/bin/n1.bin");
		textTables[2] = Renderer.textRenderer.loadTable("/bin/n2.bin");
		textTables[3] = Renderer.textRenderer.loadTable("/bin/n3.bin");
		textTables[4] = Renderer.textRenderer.loadTable("/bin/i0.bin");
		textTables[5] = Renderer.textRenderer.loadTable("/bin/n4.bin");
		textTables[6] = Renderer.textRenderer.loadTable("/bin/i1.bin");
		textTables[7] = Renderer.textRenderer.loadTable("/bin/dialogname.bin");
		textTables[9] = Renderer.textRenderer.loadTable("/bin/other.bin");
		textTables[20] = Renderer.textRenderer.loadTable("/bin/switch.bin");
		
		textTables[19] = Renderer.textRenderer.loadTable("/bin/menu8.bin");
		textTables[18] = Renderer.textRenderer.loadTable("/bin/help.bin");
		
		textTables[10] = Renderer.textRenderer.loadTable("/bin/menu3.bin");
		
		textTables[11] = Renderer.textRenderer.loadTable("/bin/n3.bin");
		textTables[12] = Renderer.textRenderer.loadTable("/bin/i0.bin");
		textTables[15] = Renderer.textRenderer.loadTable("/bin/menu4.bin");
		textTables[17] = Renderer.textRenderer.loadTable("/bin/menu5.bin");
		textTables[16] = Renderer.textRenderer.loadTable("/bin/menu6.bin");
		textTables[8] = Renderer.textRenderer.loadTable("/bin/menu7.bin");
		textTables[13] = Renderer.textRenderer.loadTable("/bin/mn.bin");
		textTables[14] = Renderer.textRenderer.loadTable("/bin/md.bin");
		textTables[21] = Renderer.textRenderer.loadTable("/bin/menu9.bin");
		textTables[22] = Renderer.textRenderer.loadTable("/bin/menu10.bin");
		
		System.gc();
	}
	private void handleStatusKey(int keyCode, int action) {
		switch(keyCode){
		case -7:
			changeState(currentState, true, (byte)3, false);
			return;
		case -6:{
			units[playerIndex].maxHp = units[playerIndex].savedMaxHp;
			units[playerIndex].maxMp = units[playerIndex].savedMaxMp;
							
			units[playerIndex].attack = units[playerIndex].savedAttack; 
			units[playerIndex].defense = units[playerIndex].savedDefense;
				
			units[playerIndex].hitRate = units[playerIndex].savedHitRate;
			units[playerIndex].evasion = units[playerIndex].savedEvasion;
						
			units[playerIndex].critical = units[playerIndex].savedCritical;
			units[playerIndex].speed = units[playerIndex].savedSpeed;
							
			units[playerIndex].strength = units[playerIndex].savedStrength;
			units[playerIndex].agility = units[playerIndex].savedAgility;
							
			units[playerIndex].statPoints = units[playerIndex].savedStatPoints;
		}
			break;
		}

		// The saved fields act as a working copy while points are spent; key -6 above copies them
		// all into the live stats.
		if(units[playerIndex].statPoints > 0){
			switch(action){
			case -4:
			case -3:
				// Two columns and two rows, so each key toggles between 0 and 1.
				cursorCol = ++cursorCol%2;
				break;
			case -2:
			case -1:
				cursorRow = ++cursorRow%2;
				break;
			case -5:
				switch(cursorRow){
				case 0:
					switch(cursorCol){
					case 0:					
						if(units[playerIndex].savedStatPoints > 0){
							Combat.applyStrengthPoint(units[playerIndex], 1);
							units[playerIndex].savedStatPoints--;
						}
						break;
					case 1:
						// A point can be taken back only if it was spent in this session and the
						// stat is above its live value, so undo never goes below the live stat.
						if(units[playerIndex].savedStatPoints < units[playerIndex].statPoints){
							if(units[playerIndex].savedStrength > units[playerIndex].strength){
								Combat.revertStrengthPoint(units[playerIndex], 1);
								units[playerIndex].savedStatPoints++;
							}
						}
						break;
					}
					break;
				case 1:
					switch(cursorCol){
					case 0:
						if(units[playerIndex].savedStatPoints > 0){
							Combat.applyAgilityPoint(units[playerIndex], 1);
							units[playerIndex].savedStatPoints--;
						}
						break;
					case 1:
						if(units[playerIndex].savedStatPoints < units[playerIndex].statPoints){
							if( units[playerIndex].savedAgility > units[playerIndex].agility){
								Combat.revertAgilityPoint(units[playerIndex], 1);
								units[playerIndex].savedStatPoints++;
							}
						}
						break;
					}
					break;
				}
			
				break;
			}
		}
	
	}
	
	private void moveCursor(int action, byte[][][] layout, boolean skipEmpty) {
		switch(action){
		case -4:
			for(int i=0;i<layout[cursorRow].length;i++){
				cursorCol = ++cursorCol%layout[cursorRow].length;
				// Entry 1 below zero marks an empty cell; the loop stops after one full pass, so a
				// row with no filled cells leaves the cursor where it ends.
				if(layout[cursorRow][cursorCol][1] >= 0 || !skipEmpty)
					break;
			}
			return;
		case -3:
			for(int i=0;i<layout[cursorRow].length;i++){
				cursorCol = (cursorCol + layout[cursorRow].length - 1)%layout[cursorRow].length;
				if(layout[cursorRow][cursorCol][1] >= 0 || !skipEmpty)
					break;
			}
			return;
		case -2:
			cursorRow = ++cursorRow%layout.length;
			break;
		case -1:
			cursorRow = (cursorRow + layout.length - 1)%layout.length;
			break;
		case 0:
			// Puts the cursor on the first filled cell of row 0 and resets the page; with none
			// filled nothing changes.
			for(int i=0;i<layout[0].length;i++){
				if(layout[0][i][1] >= 0){
					cursorRow = cursorCol = storagePage = 0;
					cursorCol = i;
					break;
				}
			}
			return;
		}
		// After a row change, an empty cell makes the cursor jump to the first filled cell in the
		// new row, if there is one.
		if(skipEmpty && layout[cursorRow][cursorCol][1] < 0){
			for(int i=0;i<layout[cursorRow].length;i++){
				if(layout[cursorRow][i][1] >= 0){
					cursorCol = (short) (i);
					break;
				}
			}
		}
	}
	
	private void handleSkillGridKey(int keyCode, int action) {
		
		switch(keyCode){
		case -6:
			// The left soft key acts as select.
			action = -5;
			break;
		case -7:
			cursorRow = 0;
			cursorCol = 0;
			changeState(currentState, true, (byte)3, false);
			break;
		}
		
		switch(action){
		case -5:
			cursor = 0;
			changeState(currentState, false, (byte)9, false);			
			break;
		default:
			moveCursor(action, GameData.skillGrid, true);
			break;
		}
	}
	
	public static void allocateTextBlocks(int size){
		textBlocks = new int[size][][];
		textBlockPageLines = new int[size];
		textBlockFirstLine= new int[size];	
	}
	
	public void layoutSelectionList(int width, int height, int rowWidth, int rowHeight){
		// With 156, 126, 156 and 42: 3 rows, horizontal margin 0, leftover vertical margin
		// 126 % 42 / 2 = 0.
		listVisibleRows = height / rowHeight;
		// if the row width is bigger than the width
        // move it inside
		listOffsetX = (width-rowWidth)/2 < 0?0:(width-rowWidth)/2;
		// calculate the uwsed up space
		listOffsetY = height%rowHeight/2;
	}
	
	private void handleHotkeyKey(int keyCode, int action) {
		
		switch(keyCode){
		case -7:
			changeState(currentState, true, (byte)9, false);
			return;
		case -6:
			action = -5;
			break;
		}
		
		switch(action){
		case -5:
			
			// A skill with no level in entry 1 cannot be put in a slot.
			if(units[playerIndex].skills[GameData.skillGrid[cursorRow][cursorCol][1]][1] <= 0)
				break;
			
			// Clears any other slot that already holds this skill, so one skill sits in at most
			// one slot.
			for(int i=0;i<units[playerIndex].skillSlots.length;i++){
				if(units[playerIndex].skillSlots[i][0] == 0 && units[playerIndex].skillSlots[i][1] == GameData.skillGrid[cursorRow][cursorCol][1]){
					units[playerIndex].skillSlots[i][0] = units[playerIndex].skillSlots[i][1] = -1; 
				}
			}
			
			// Releases the sprites of the item leaving the slot, matching the loads made when it
			// was placed there.
			if(units[playerIndex].skillSlots[slotCursor][1] >= 0 && skillDefs[units[playerIndex].skillSlots[slotCursor][1]].kind != 0){
				if(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].hasCastEffect){
					Config.loader.unloadSprite(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].castEffectId);
				}
				Config.loader.unloadSprite(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].hitEffectId);
				if(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].missileId >= 0)
					Config.loader.unloadSprite(missileSpriteIds[skillDefs[units[playerIndex].skillSlots[slotCursor][1]].missileId]);
			}
			
			units[playerIndex].skillSlots[slotCursor][0] = 0;
			units[playerIndex].skillSlots[slotCursor][1] = GameData.skillGrid[cursorRow][cursorCol][1];
			units[playerIndex].skillSlots[slotCursor][2] = (byte)units[playerIndex].skills[GameData.skillGrid[cursorRow][cursorCol][1]][1];
			
			if(units[playerIndex].skills[GameData.skillGrid[cursorRow][cursorCol][1]][2] == -1){
				units[playerIndex].skills[GameData.skillGrid[cursorRow][cursorCol][1]][2] = 0;
			}
			
			if(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].kind == 0)
				break;
			
			// Loads the same sprite set that is released when the slot is later overwritten.
			if(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].hasCastEffect){
				Config.loader.loadSprite("/s/"+skillDefs[units[playerIndex].skillSlots[slotCursor][1]].castEffectId+".sprite", skillDefs[units[playerIndex].skillSlots[slotCursor][1]].castEffectId);
			}
			Config.loader.loadSprite("/s/"+skillDefs[units[playerIndex].skillSlots[slotCursor][1]].hitEffectId+".sprite", skillDefs[units[playerIndex].skillSlots[slotCursor][1]].hitEffectId);
			if(skillDefs[units[playerIndex].skillSlots[slotCursor][1]].missileId >= 0)
				Config.loader.loadSprite("/s/"+missileSpriteIds[skillDefs[units[playerIndex].skillSlots[slotCursor][1]].missileId]+".sprite", missileSpriteIds[skillDefs[units[playerIndex].skillSlots[slotCursor][1]].missileId]);
			
			break;
		case -4:
			slotCursor = ++slotCursor%4;
			break;
		case -3:
			// Adding 3 steps back through the four slots without a negative remainder.
			slotCursor = (slotCursor + 3)%4;
			break;
		}
	}
	
	public void drawSkillOptions(Graphics g, int x, int y)
	{
		drawPanel(g, x+31, y+26, 114, 152, true);
		int[] label = null;
		for(int i=0;i<3;i++){
		    switch(i){
            case 0:
                label = textTables[10][3];
                break;
            case 1:
                label = textTables[10][4];
                break;
            case 2:
                label = textTables[10][5];
                break;
        }
			Renderer.textRenderer.drawText(g, label,	x + 88, y + 46 + i*16+2+30, 2, -1, 0, 0xFFFFFF);
			if(i == cursor)
				Renderer.drawSprite(g, Renderer.images[20], x + 88-30+bobOffsets[(MainCanvas.frameCount/4)%bobOffsets.length], y + 46 + i*16+2+30, 14, 12, 0, 0);
		}
	}
	
	public void drawSkillDescription(Graphics g){
		drawPanel(g, 0, (MainCanvas.screenHeight-64-10)/2, MainCanvas.screenWidth, 90, false);		
		Renderer.textRenderer.drawText(g, textTables[11][GameData.skillGrid[cursorRow][cursorCol][1]],
				MainCanvas.screenWidth/2, (MainCanvas.screenHeight-64)/2+10, 2, -1, 0, 0xFFFFFF);

		drawTextBox(g, 11,
				(MainCanvas.screenHeight-64)/2+10+16, MainCanvas.screenWidth-10-12, 32, 0, 2, -1, 0, 0xFFFFFF);

		Renderer.drawArrow(g, Renderer.images[13], 3, (MainCanvas.screenWidth-12)/2, (MainCanvas.screenHeight)/2+42,
				0, 32);
	}
	
	public static void drawTextBox(Graphics g, int x, int y, int w, int h, int blockIndex, int anchor, int style, int outlineColor, int color)
	{
		Renderer.textRenderer.drawTextBlock(g, textBlocks[blockIndex], textBlockPageLines[blockIndex], textBlockFirstLine[blockIndex], anchor == 0?x:x + w/2, y + (h - (textBlocks[blockIndex].length>1?textBlockPageLines[blockIndex]:1)*16)/2+2, anchor, style, outlineColor, color);
	}
	
	public void drawPanel(Graphics g, int x, int y, int width, int height, boolean withSoftKeys){
		drawFrame(g, x+4, y+8, width-8, height-16, Renderer.images[9], null, 0x60265D, withSoftKeys);
	}
	
	public void drawInventory(Graphics g, int x, int y){
		drawFrame(g, x, y, 192-16, 204, Renderer.images[9], null, 0x60265D, true);
		Renderer.drawSprite(g, Renderer.hudImages[1], x+7, y-5, 96, 150, 3, 0);
		drawFrame(g, x+11, y+110, 154, 67, Renderer.images[15], null, 0x8691, false);
		drawGold(g, x + 45, y + 204 - 16);

		for(int i=0;i<4;i++){
			Renderer.drawSprite(g, Renderer.images[22], x + 115, y + 15 + 22*i, 19, 19,
					i * 19, 0);
		}
		
		for(int i=0;i<GameData.inventoryGrid.length;i++){
			for(int j=0;j<GameData.inventoryGrid[i].length;j++){
				// Values below 1 are blank cells; rows of type 0 show equipment slot value minus
				// 1.
				if(GameData.inventoryGrid[i][j][1] < 1)
					continue;
				
				if(GameData.inventoryGrid[i][j][0] == 0){
					Renderer.drawSprite(g, Renderer.images[23], x+19+j*20, y + 16+i*22, 18, 18, 0, 0);
					if(units[playerIndex].equipment[GameData.inventoryGrid[i][j][1]-1] != null){
 						Renderer.drawSprite(g, Renderer.images[27], x+19+j*20, y + 16+i*22, 18, 18,
								units[playerIndex].equipment[GameData.inventoryGrid[i][j][1]-1].icon*18, 0);
					}
				}else{
					Renderer.drawSprite(g, Renderer.images[23], x+19+j*20, y + 112+(i-4)*22, 18, 18,
							0, 0);
					// Bag rows start at grid row 4; with 5 columns, row 5 column 2 is bag index 7.
					if(bagItems.size() > 0 && (i-4)*GameData.inventoryGrid[0].length + j < bagItems.size()){
						Item item = (Item)bagItems.elementAt((i-4)*GameData.inventoryGrid[0].length+j);
						
						Renderer.drawSprite(g, Renderer.images[27], x+19+j*20, y+112+(i-4)*22, 18, 18,
								item.icon*18, 0);
						if(item.count > 1){
							Renderer.drawNumber(g, item.count, x + 37+j*20, y + 123+(i-4)*22, 0, Renderer.images[19]);
						}
					}
				}
			}
		}
		
		// Equipment rows are drawn from y+15 and bag rows from y+111, both 22 pixels apart.
		drawCursorCorners(g, x+18+20*cursorCol, y+(cursorRow<4?15:111)+22*(cursorRow<4?cursorRow:cursorRow-4));
		
		if(selectedItem != null){
			drawFrame(g, x+28, y+86, 80, 20, 0x8691);
			Renderer.textRenderer.drawText(g, textTables[5][selectedItem.id], 
					x + 68, y + 86+4, 2, -1, 0, 0xFFFFFF);
		}
	}
	
	public void drawGold(Graphics g, int x, int y){
		Renderer.textRenderer.drawText(g, textTables[9][3], x, y, 0, 1, 0x5A1217, 0xE3C675);
		Renderer.drawValue(g, Unit.gold, x+30, y, 0, Renderer.images[18]);
	}

	/**
	 * Draws the four 6x6 corners of a selection box whose far corners sit 14 px away. The corners
	 * pulse by one pixel through bobOffsets, stepping every 4 frames for a 16-frame cycle. The
	 * right and bottom corners subtract the offset, so the box grows and shrinks around its
	 * centre.
	 */
	public void drawCursorCorners(Graphics g, int x, int y) 
	{
		// Resets the clip so earlier clipped drawing cannot cut off the corners.
		g.setClip(0,0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, 0,x + bobOffsets[(MainCanvas.frameCount/4)%4],y + bobOffsets[(MainCanvas.frameCount/4)%4], 0);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, Sprite.TRANS_MIRROR, x + 14 - bobOffsets[(MainCanvas.frameCount/4)%4],y + bobOffsets[(MainCanvas.frameCount/4)%4], 0);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, Sprite.TRANS_MIRROR_ROT180,x + bobOffsets[(MainCanvas.frameCount/4)%4],y + 14 - bobOffsets[(MainCanvas.frameCount/4)%4], 0);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, Sprite.TRANS_ROT180, x + 14 - bobOffsets[(MainCanvas.frameCount/4)%4],y + 14 - bobOffsets[(MainCanvas.frameCount/4)%4], 0);
	}

	private void handleStorageMovePage(int keyCode, int action){

		switch(keyCode){
			// Back key restores the cursor saved when this page was entered. Soft key -6 is
			// handled as confirm (-5).
			case -7:
			cursorCol = savedCol;
			cursorRow = savedRow;
			changeState(currentState, false, returnState, false);
			return;

			case -6:
			action = -5;
			break;
		}
		switch (action){
			case -5:
			// Always at least one page, and a full page adds an empty one. 38 items gives 38/19+1
			// = 3, before the cap at GameData.storagePageCount.
			int pages = storageItems.size()/19+1;
			pages = Math.min(GameData.storagePageCount, pages);

			switch(GameData.storageLayout[cursorRow][cursorCol][1]){
				case 1: 
				// Slot index across pages, 19 slots per page. Row 0 adds nothing and later rows
				// subtract one, so the first cell of row 1 follows the last cell of row 0. With
				// 5-cell rows, row 1 col 2 on page 1 gives 5+2+19-1 = 25.
				int index = cursorRow*GameData.storageLayout[cursorRow].length + cursorCol + storagePage*19 + (cursorRow == 0 ? 0 : -1);
				draggedItem = null;
				// Target slot is empty. A single item or an unstackable one moves whole. Otherwise
				// state 41 opens to pick an amount, and rowOffset tells it which list this came
				// from: 0 here, 3 for the bag page, 4 for the equip page.
				if (index >= storageItems.size()){ 	//drop
					if (selectedItem.maxCount == 1 || selectedItem.count == 1){
						transferItem(selectedItem, selectedItem.count, draggedItem, storageItems, storageItems);	
						draggedItem = null;
						changeState(currentState, true, returnState, false);
					}else{
						rowOffset = 0;
						changeState(currentState, true, (byte) 41, true);
					}
					break;
				}				
				draggedItem = (Item)storageItems.elementAt(index);

				if (selectedItem != draggedItem){
					// Stacks only when ids match and the target still has room. Any other pair is
					// swapped.
					if (selectedItem.id == draggedItem.id && draggedItem.count < draggedItem.maxCount){ //stack
						if (selectedItem.maxCount == 1 || selectedItem.count == 1){
							transferItem(selectedItem, selectedItem.count, draggedItem, storageItems, storageItems);
							draggedItem = null;
							changeState(currentState, true, returnState, false);
						}else{
							rowOffset = 0;
							changeState(currentState, true, (byte) 41, true);
						}
					}else{ 	//swap
						// Swap: both positions are read before removal. The lower position is
						// refilled first, so the higher one is a valid index again when its turn
						// comes. Example: size 7 with positions 2 and 6 leaves 5 items after
						// removal, then 6 after inserting at 2. Since 6 is not below 6, the second
						// item is appended.
						int draggedPos = storageItems.indexOf(draggedItem);
						int selectedPos = storageItems.indexOf(selectedItem);

						storageItems.removeElement(draggedItem);
						storageItems.removeElement(selectedItem);

						if (draggedPos < selectedPos){
							storageItems.insertElementAt(selectedItem, draggedPos);
							if (selectedPos < storageItems.size()){
								storageItems.insertElementAt(draggedItem, selectedPos);
							}else{
								storageItems.addElement(draggedItem);
							}
						}else{
							storageItems.insertElementAt(draggedItem, selectedPos);
							if (draggedPos < storageItems.size()){
								storageItems.insertElementAt(selectedItem, draggedPos);
							}else{
								storageItems.addElement(selectedItem);
							}
						}
						changeState(currentState, false, returnState, false);
					}
				}
				break;

				case -1:
				// Adding pages-1 steps back one page without going negative. With 3 pages, page 0
				// goes to 2.
				if (pages > 0) storagePage = (short)((storagePage + pages-1) % pages);
				break;

				default:
				if (pages > 0) storagePage = (short)((storagePage + 1) % pages);
				break;
			}	

			break;
			case -4: case -3: case -2: case -1:
			moveCursor(action, GameData.storageLayout, false);
			// This page only uses rows 0 to 2.
			cursorRow = Math.min(2, cursorRow);
			break;
		}

	}
	private void handleStorageBagMovePage(int keyCode, int action){
		switch(keyCode){
			case -7:
			cursorCol = savedCol;
			cursorRow = savedRow;
			changeState(currentState, false, returnState, false);
			return;

			case -6:
			action = -5;
			break;
		}

		switch (action){
			case -5:
			// Rows above 3 belong to other content. The bag index counts from row 3.
			if (cursorRow < 3) break;

			int index = (cursorRow-3)*GameData.storageLayout[cursorRow].length + cursorCol;
			draggedItem = null;

			if (index >= bagItems.size()){ 	//drop
				// Slots beyond bagSlotCount are not usable, even when empty.
				if (index >= bagSlotCount) break; //if outside available inventory slots, do nothing
				if (selectedItem.maxCount == 1 || selectedItem.count == 1){
					transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
					draggedItem = null;
					changeState(currentState, true, returnState, false);
				}else{
					
					rowOffset = 3;
					changeState(currentState, true, (byte) 41, true);
				}
				break;

			}				
			draggedItem = (Item)bagItems.elementAt(index);
			if (selectedItem != draggedItem){
				if (selectedItem.id == draggedItem.id && draggedItem.count < draggedItem.maxCount){ //stack
					if (selectedItem.maxCount == 1 || selectedItem.count == 1){
						transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
						draggedItem = null;
						changeState(currentState, true, returnState, false);
					}else{
						rowOffset = 3;
						changeState(currentState, true, (byte) 41, true);
					}
				}else{ 	//swap
					int draggedPos = bagItems.indexOf(draggedItem);
					int selectedPos = bagItems.indexOf(selectedItem);

					bagItems.removeElement(draggedItem);
					bagItems.removeElement(selectedItem);

					if (draggedPos < selectedPos){
						bagItems.insertElementAt(selectedItem, draggedPos);
						if (selectedPos < bagItems.size()){
							bagItems.insertElementAt(draggedItem, selectedPos);
						}else{
							bagItems.addElement(draggedItem);
						}
					}else{
						bagItems.insertElementAt(draggedItem, selectedPos);
						if (draggedPos < bagItems.size()){
							bagItems.insertElementAt(selectedItem, draggedPos);
						}else{
							bagItems.addElement(selectedItem);
						}
					}
					changeState(currentState, false, returnState, false);
				}

			}
			break; 

			case -4: case -3: case -2: case -1:
			moveCursor(action, GameData.storageLayout, false);
			// Keeps the cursor on bag rows.
			cursorRow = Math.max(3, cursorRow);
			break;
		}

	}
	private void handleBagMovePage(int keyCode, int action){
		switch(keyCode){
			case -7:
			cursorCol = savedCol;
			cursorRow = savedRow;
			changeState(currentState, false, returnState, false);
			return;

			case -6:
			action = -5;
			break;
		}
		switch (action){
			case -5:
			// Rows 0 to 3 of the bitmask grid hold equipment slots. Bag cells start at row 4.
			if (cursorRow < 4) break;

			int index = (cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol;
			draggedItem = null;

			if (index >= bagItems.size()){ 	//drop
				if (index >= bagSlotCount) break;
				if (selectedItem.maxCount == 1 || selectedItem.count == 1){
					transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
					draggedItem = null;
					changeState(currentState, true, returnState, false);
				}else{
					rowOffset = 4;
					changeState(currentState, true, (byte) 41, true);
				}
				break;
			}				
			draggedItem = (Item)bagItems.elementAt(index);

			if (selectedItem != draggedItem){
				if (selectedItem.id == draggedItem.id && draggedItem.count < draggedItem.maxCount){ //stack
					if (selectedItem.maxCount == 1 || selectedItem.count == 1){
						transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
						draggedItem = null;
						changeState(currentState, true, returnState, false);
					}else{
						rowOffset = 4;
						changeState(currentState, true, (byte) 41, true);
					}
				}else{ 	//swap
					int draggedPos = bagItems.indexOf(draggedItem);
					int selectedPos = bagItems.indexOf(selectedItem);

					bagItems.removeElement(draggedItem);
					bagItems.removeElement(selectedItem);

					if (draggedPos < selectedPos){
						bagItems.insertElementAt(selectedItem, draggedPos);
						if (selectedPos < bagItems.size()){
							bagItems.insertElementAt(draggedItem, selectedPos);
						}else{
							bagItems.addElement(draggedItem);
						}
					}else{
						bagItems.insertElementAt(draggedItem, selectedPos);
						if (draggedPos < bagItems.size()){
							bagItems.insertElementAt(selectedItem, draggedPos);
						}else{
							bagItems.addElement(selectedItem);
						}
					}
					changeState(currentState, false, returnState, false);
				}
			}
			break; 

			case -4: case -3: case -2: case -1:
			moveCursor(action, GameData.inventoryGrid, true);
			break;
		}

	}
	private void handleInventoryPage(int keyCode, int action){
		switch(keyCode){
			case -7:
			cursorCol = 0;
			cursorRow = 0;
			changeState(currentState, true, (byte) 3, false);
			break;

			case -6:
			action = -5;
			break;
		}
		switch (action){
			case -5:
			if (cursorRow < 4){
				// The grid cell's second value is a 1-based index into the unit's equipment. An
				// empty slot leaves selectedItem null and opens no menu.
				selectedItem = units[playerIndex].equipment[GameData.inventoryGrid[cursorRow][cursorCol][1]-1];
				cursor = 0;
				if (selectedItem != null){
					if (selectedItem.type == 0){
						changeState(currentState, false, (byte) 18, false);
					} else {
						changeState(currentState, false, (byte) 17, false);
					}
				}
				break; 
			}

			// Only cells that hold a bag item open a submenu. Types 4 to 7, below 4, and 8 and up
			// each get their own screen. cursor is reset so the submenu starts on its first
			// option.
			if  (bagItems.size() > 0 && ((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol) < bagItems.size()){
				selectedItem = (Item)bagItems.elementAt((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol);
				cursor =0;
				if(selectedItem.type >= 4 && selectedItem.type <= 7){
					changeState(currentState, false, (byte) 12, false);
				}else if(selectedItem.type < 4){
					changeState(currentState, false, (byte) 16, false);
				}else{
					changeState(currentState, false, (byte) 40, false);
				}
			}else selectedItem = null;
			break; 

			case -4: case -3: case -2: case -1:
			moveCursor(action, GameData.inventoryGrid, true);
			// Moving the cursor refreshes selectedItem, leaving it null on an empty bag cell.
			if (cursorRow < 4){
				selectedItem = units[playerIndex].equipment[GameData.inventoryGrid[cursorRow][cursorCol][1]-1];
			} else if  (bagItems.size() > 0 && ((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol) < bagItems.size()){
				selectedItem = (Item)bagItems.elementAt((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol);
			}else{
				selectedItem = null;
			}
			break;
		}
	}

	public void drawFiveOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);

		int[] label = null;

		// Options are spaced 16 px apart, and the pointer is drawn 30 px left of the label in the
		// current option's row.
		for (int i = 0; i < 5; i++){
			switch (i){
				case 0:
				label = textTables[10][3];
				break;
				case 1:
				label = textTables[10][4];
				break;
				case 2:
				label = textTables[10][0];
				break;
				case 3:
				label = textTables[10][2];
				break;
				case 4:
				label =  textTables[10][7];
				break;
			}
			Renderer.textRenderer.drawText(g, label, x+88, y+46+i*16+2+20, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+20, 16, 12,0,0);
			}
		}

	}
	public void drawTwoOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);

		int[] label = null;

		for (int i = 0; i < 2; i++){
			switch (i){
				case 0:
				label = textTables[10][3];
				break;
				case 1:
				label = textTables[10][6];
				break;
			}
			Renderer.textRenderer.drawText(g, label, x+88, y+46+i*16+2+40, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+40, 16, 12,0,0);
			}
		}

	}

	private void drawThreeOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);

		Renderer.textRenderer.drawText(g, textTables[10][3], x+88, y+46+2+33, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		Renderer.textRenderer.drawText(g, textTables[10][2], x+88, y+46+2+33+16, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		Renderer.textRenderer.drawText(g, textTables[10][7], x+88, y+46+2+33+16*2, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		// Only this menu draws the pointer unconditionally, placing it by cursor*16.
		Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ 2+33+cursor*16, 16, 12,0,0);

	}

	public void drawOneOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);

		Renderer.textRenderer.drawText(g, textTables[10][3], x+88, y+46+2+50, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ 2+49, 14, 12,0,0);

	}

	public void drawStorageItemMenu(Graphics g, int x, int y){
		drawStorageScreen(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);
		int[] label = null;

		for (int i = 0; i < 4; i++){
			switch (i){
				case 0:
				label = textTables[10][3];
				break;
				case 1: 
				label = textTables[10][9];
				break;
				case 2:
				label = textTables[10][2];
				break;
				case 3:
				label = textTables[10][7];
				break;

			}
			Renderer.textRenderer.drawText(g, label, x+88, y+46+i*16+2+30, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+30, 14, 12,0,0);
			}
		}
	}
	public void drawStorageBagItemMenu(Graphics g, int x, int y){
		drawStorageScreen(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);
		int[] label = null;

		for (int i = 0; i < 4; i++){
			switch (i){
				case 0:
				label = textTables[10][3];
				break;
				case 1: 
				label = textTables[10][8];
				break;
				case 2:
				label = textTables[10][2];
				break;
				case 3:
				label = textTables[10][7];
				break;

			}
			Renderer.textRenderer.drawText(g, label, x+88, y+46+i*16+2+30, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+30, 14, 12,0,0);
			}
		}
	}
	public void drawFourOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);
		int[] label = null;

		for (int i = 0; i < 4; i++){
			switch (i){
				case 0:
				label = textTables[10][3];
				break;

				case 1: 
				label = textTables[10][1];
				break;
				case 2:
				label = textTables[10][2];
				break;
				case 3:
				label = textTables[10][7];
				break;

			}
			Renderer.textRenderer.drawText(g, label, x+88, y+46+i*16+2+26, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+26, 14, 12,0,0);
			}
		}
	}

	private void handleThreeOptionMenu(int keyCode, int action){

		switch (keyCode){
			case -7:
			changeState(currentState, false, (byte) 47, false);
			return;

			case -6:
			action = -5;
			break;
		}

		switch(action){
			case -5:
			switch (cursor){
				case 0: 
				// Opens the detail view for the item's id. returnState records this menu as the one
				// to return to.
				allocateTextBlocks(1);
				setPagedText(textTables[6][selectedItem.id],MainCanvas.screenWidth-10-12,32,0);
				returnState = currentState;
				changeState(currentState, false, (byte) 13, true);
				break;
				case 1: 
				// The cursor position is saved for the back key. Row 4, col 0 is set after
				// switching to state 15 and is the first bag cell there. returnState 47 names the
				// screen to return to.
				savedCol = cursorCol;
				savedRow = cursorRow;
				returnState = 47;
				changeState(currentState, false, (byte) 15, false);
				cursorCol = 0;
				cursorRow = 4;
				break;
				case 2: 
				// items of type 9 are not removed; a message is shown instead
				if (selectedItem.type == 9){
					returnState = currentState;
					changeState(currentState, false, (byte) 34, false);
					messageLines =(new int[1][]);
					messageLines[0] = (textTables[9][6]);
					break;
				}
				bagItems.removeElement(selectedItem);
				if (countItems(selectedItem.id) <= 0 && units[playerIndex].quickItems[0] == selectedItem.id){
					units[playerIndex].quickItems[0] = -1;
				}
				selectedItem = null;
				changeState(currentState, false, (byte) 47, true); 
				break;
			}
			break;
			case -2:
			cursor++;
			// Wraps within 3 options. Adding 2 moves up one without going negative.
			cursor%=3;
			break;

			case -1:
			cursor += 2;
			cursor%=3;

			break;

		}
	}

	private void handleFiveOptionMenu(int keyCode, int action){
		switch (keyCode){
			case -7:
			changeState(currentState, false, (byte) 47, false);
			return;

			case -6:
			action = -5;
			break;
		}

		switch(action){
			case -5:
			switch (cursor){
				case 0: 
				allocateTextBlocks(1);
				setPagedText(textTables[6][selectedItem.id],MainCanvas.screenWidth-10-12,32,0);
				returnState = currentState;
				changeState(currentState, false, (byte) 13, true);
				break;
				case 1:
				slotCursor = 0;
				changeState(currentState, false, (byte) 14, true);
				break;
				case 2: 
				// When the item cannot be used (level too low), a message with its required level is shown
				// and the menu stays.
				if (!units[playerIndex].useItem(selectedItem, -1)){ 
					returnState = currentState;
					changeState(currentState, false, (byte) 34, false);
					messageLines =(new int[1][]);
					messageLines[0] = Renderer.textRenderer.concat(textTables[9][24],Renderer.textRenderer.number(selectedItem.requiredLevel));
					break;
				}
				if (countItems(selectedItem.id) <= 0 && units[playerIndex].quickItems[0] == selectedItem.id){
					units[playerIndex].quickItems[0] = -1;
				}
				changeState(currentState, false, (byte) 47, true);
				break;
				case 3: 
				savedCol = cursorCol;
				savedRow = cursorRow;
				returnState = 47;
				changeState(currentState, false, (byte) 15, false);
				cursorCol = 0;
				cursorRow = 4;
				break;
				case 4: 
				if (selectedItem.type == 9){
					returnState = currentState;
					changeState(currentState, false, (byte) 34, false);
					messageLines =(new int[1][]);
					messageLines[0] = (textTables[9][6]);
					break;
				}
				bagItems.removeElement(selectedItem);
				if (countItems(selectedItem.id) <= 0 && units[playerIndex].quickItems[0] == selectedItem.id){
					units[playerIndex].quickItems[0] = -1;
				}
				selectedItem = null;
				changeState(currentState, false, (byte) 47, true);
				break;
			}
			break;
			case -2:
			// Wraps within 5 options. Adding 4 moves up one.
			cursor = (short)(++cursor%5);
			break;

			case -1:
			cursor = (short)((cursor+4)%5);
			break;

		}
	}

	private void handleStorageItemMenu(int keyCode, int action){
		switch (keyCode){
			case -7:
			// Back returns to state 24, the screen this menu came from.
			changeState(currentState, false, (byte) 24, false);
			return;

			case -6:
			action = -5;
			break;
		}

		switch(action){
			case -5:
			switch (cursor){
				case 0: 
				allocateTextBlocks(1);
				setPagedText(textTables[6][selectedItem.id],MainCanvas.screenWidth-10-12,32,0);
				returnState = currentState;
				changeState(currentState, false, (byte) 27, true);
				break;
				case 1: 
				savedCol = cursorCol;
				savedRow = cursorRow;
				changeState(currentState, false, (byte) 30, false);
				break;
				case 2:
				savedCol = cursorCol;
				savedRow = cursorRow;
				returnState = 24;
				changeState(currentState, false, (byte) 43, false);
				cursorCol = 0;
				// Entering state 43 starts its cursor at the top-left cell, and returnState 24 is
				// the screen to return to.
				cursorRow = 0;
				break;
				case 3: 
				if (selectedItem.type == 9){
					returnState = currentState;
					changeState(currentState, false, (byte) 34, false);
					messageLines =(new int[1][]);
					messageLines[0] = (textTables[9][6]);
					break;
				}
				// Discarding here removes from storageItems, not the bag, and leaves the unit's
				// effectDefs alone.
				storageItems.removeElement(selectedItem);
				selectedItem = null;
				changeState(currentState, false, (byte) 24, false);
				break;
			}
			break;
			case -2: 
			cursor++;
			cursor%=4;
			break;

			case -1:
			// Adding 3 moves up one within 4 options.
			cursor += 3;
			cursor%= 4;
			break;
		}
	}

    private void handleStorageBagItemMenu(int keyCode, int action) {
        if (keyCode == -7) {
            changeState(this.currentState, false, (byte) 24, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTextBlocks(1);
                        // The detail view needs one table slot, filled with the item's text at
                        // screenWidth - 22.
                        setPagedText(textTables[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        // returnState records the screen shown before the switch.
                        this.returnState = this.currentState;
                        changeState(this.currentState, false, (byte) 27, true);
                        return;
                    case 1:
                        // The cursor position is saved before it is moved to column 0, row 3 for
                        // the next screen.
                        this.savedCol = this.cursorCol;
                        this.savedRow = this.cursorRow;
                        changeState(this.currentState, false, (byte) 28, false);
                        return;
                    case 2:
                        this.savedCol = this.cursorCol;
                        this.savedRow = this.cursorRow;
                        this.returnState = 24;
                        changeState(this.currentState, false, (byte) 42, false);
                        this.cursorCol = 0;
                        this.cursorRow = 3;
                        return;
                    case 3:
                        // Type 9 items cannot be dropped; a message is shown and the item stays in
                        // the inventory.
                        if (selectedItem.type == 9) {
                            this.returnState = this.currentState;
                            changeState(this.currentState, false, (byte) 34, false);
                            messageLines = new int[1][];
                            messageLines[0] = textTables[9][6];
                            return;
                        }
                        bagItems.removeElement(selectedItem);
                        // countItems runs after the removal, so quick slot 0 is cleared only when
                        // no item with this id is left. Other quick slots are not touched.
                        if (countItems(selectedItem.id) <= 0 && this.units[this.playerIndex].quickItems[0] == selectedItem.id) {
                            this.units[this.playerIndex].quickItems[0] = -1;
                        }
                        selectedItem = null;
                        changeState(this.currentState, false, (byte) 24, false);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
                this.cursor++;
                this.cursor %= 4;
                return;
            case -1:
                // Adding 3 and taking mod 4 steps back by one without going negative: 0 becomes 3.
                this.cursor += 3;
                this.cursor %= 4;
                return;
        }
    }

    private void handleBagEquipmentMenu(int keyCode, int action) {
        if (keyCode == -7) {
            changeState(this.currentState, false, (byte) 47, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTextBlocks(1);
                        setPagedText(textTables[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        this.returnState = this.currentState;
                        changeState(this.currentState, false, (byte) 13, true);
                        return;
                    case 1:
                        // Equipping is refused while the unit's level is below requiredLevel; the
                        // message shows that level.
                        if (selectedItem.requiredLevel > this.units[this.playerIndex].level) {
                            this.returnState = this.currentState;
                            changeState(this.currentState, false, (byte) 34, false);
                            messageLines = new int[1][];
                            messageLines[0] = Renderer.textRenderer.concat(textTables[9][24], Renderer.textRenderer.number(selectedItem.requiredLevel));
                            return;
                        } else {
                            // selectedItem is cleared only on success, so a refused item stays
                            // selected.
                            this.units[this.playerIndex].equip(selectedItem);
                            selectedItem = null;
                            changeState(this.currentState, false, (byte) 47, true);
                            return;
                        }
                    case 2:
                        this.savedCol = this.cursorCol;
                        this.savedRow = this.cursorRow;
                        // Unlike the detail view, this path sets a fixed return screen (47) rather
                        // than the current one.
                        this.returnState = 47;
                        changeState(this.currentState, false, (byte) 15, false);
                        this.cursorCol = 0;
                        this.cursorRow = 4;
                        return;
                    case 3:
                        if (selectedItem.type == 9) {
                            this.returnState = this.currentState;
                            changeState(this.currentState, false, (byte) 34, false);
                            messageLines = new int[1][];
                            messageLines[0] = textTables[9][6];
                            return;
                        }
                        bagItems.removeElement(selectedItem);
                        if (countItems(selectedItem.id) <= 0 && this.units[this.playerIndex].quickItems[0] == selectedItem.id) {
                            this.units[this.playerIndex].quickItems[0] = -1;
                        }
                        selectedItem = null;
                        changeState(this.currentState, false, (byte) 47, true);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
                this.cursor = (short) (++this.cursor % 4);
                return;
            case -1:
                this.cursor = (short) ((this.cursor + 3) % 4);
                return;
        }
    }

    private void handleWornItemMenu(int keyCode, int action) {
        if (keyCode == -7) {
            changeState(this.currentState, false, (byte) 47, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTextBlocks(1);
                        setPagedText(textTables[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        this.returnState = this.currentState;
                        changeState(this.currentState, false, (byte) 13, true);
                        return;
                    case 1:
                        // Unequip: the worn item goes back to the bag; with the bag full it stays
                        // worn.
                        if (this.units[this.playerIndex].getEquipped(selectedItem.type) != null && acquireItem(selectedItem.id)) {
                            this.units[this.playerIndex].clearSlot(selectedItem.type);
                            selectedItem = null;
                        }
                        changeState(this.currentState, false, (byte) 47, true);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
            // With two options, stepping either way lands on the other one, so both directions
            // advance.
            case -1:
                this.cursor = (short) (++this.cursor % 2);
                return;
        }
    }

    private void handleFixedEquipmentMenu(int keyCode, int action) {
        if (keyCode == -7) {
            changeState(this.currentState, false, (byte) 47, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                // Every confirm opens the detail view; this menu has no other option.
                allocateTextBlocks(1);
                setPagedText(textTables[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                this.returnState = this.currentState;
                changeState(this.currentState, false, (byte) 13, true);
                return;
            default:
                return;
        }
    }

    public void drawStorageScreen(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 8, y + 85, 160, 21, 34449);
        for (int box = 0; box < 2; box++) {
            drawFrame(graphics, x + 11, y + 14 + (box * 96), 154, 67, Renderer.images[15], null, -1, false);
        }
        drawGold(graphics, x + 45, (y + 204) - 16);
        // storageLayout cells hold [kind, flag]. Flag 1 is a usable slot: kind 0 is the upper armor
        // grid, any other kind the lower inventory grid. Other flags draw a blocked overlay.
        for (int row = 0; row < GameData.storageLayout.length; row++) {
            for (int col = 0; col < GameData.storageLayout[row].length; col++) {
                if (GameData.storageLayout[row][col][1] == 1) {
                    if (GameData.storageLayout[row][col][0] == 0) {
                        Renderer.drawSprite(graphics, Renderer.images[23], x + 19 + (col * 20), y + 16 + (row * 22), 18, 18, 0, 0);
                        // Upper grid index is row * width + col, plus 19 per storagePage page.
                        // Rows after the first are shifted back by one. Example with width w and
                        // offset 0: cell (0, 2) is 2, cell (1, 0) is w - 1.
                        if (storageItems.size() > 0 && ((row * GameData.storageLayout[0].length) + col) + (this.storagePage * 19) + (row == 0 ? 0 : -1) < storageItems.size()) {
                            Item item = (Item) storageItems.elementAt(((row * GameData.storageLayout[0].length) + col) + (this.storagePage * 19) + (row == 0 ? 0 : -1));
                            // The icon sheet is a strip of 18-pixel icons, so icon 3 starts at x =
                            // 54.
                            Renderer.drawSprite(graphics, Renderer.images[27], x + 19 + (col * 20), y + 16 + (row * 22), 18, 18, item.icon * 18, 0);
                            // Counts are drawn only for stacks; a single item shows no number.
                            if (item.count > 1) {
                                Renderer.drawNumber(graphics, item.count, x + 37 + (col * 20), y + 27 + (row * 22), 0, Renderer.images[19]);
                            }
                        }
                    } else {
                        // Lower grid rows start at 3; their index and y position restart from zero
                        // at y + 113.
                        Renderer.drawSprite(graphics, Renderer.images[23], x + 19 + (col * 20), y + 113 + ((row - 3) * 22), 18, 18, 0, 0);
                        if (bagItems.size() > 0 && ((row - 3) * GameData.storageLayout[0].length) + col < bagItems.size()) {
                            Item bagItem = (Item) bagItems.elementAt(((row - 3) * GameData.storageLayout[0].length) + col);
                            Renderer.drawSprite(graphics, Renderer.images[27], x + 19 + (col * 20), y + 113 + ((row - 3) * 22), 18, 18, bagItem.icon * 18, 0);
                            if (bagItem.count > 1) {
                                Renderer.drawNumber(graphics, bagItem.count, x + 37 + (col * 20), y + 124 + ((row - 3) * 22), 0, Renderer.images[19]);
                            }
                        }
                    }
                } else {
                    Renderer.drawSprite(graphics, Renderer.images[23], x + 19 + (col * 20), y + 16 + (row * 22), 18, 18, 0, 0);
                    // Full-screen clip so the overlay is not limited by any clip currently set.
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (GameData.storageLayout[row][col][1] == -1) {
                        // drawRegion transforms 6 and 5 are the MIDP Sprite rotations by 270 and
                        // 90 degrees, so flag -1 draws the overlay turned the other way.
                        graphics.drawRegion(Renderer.images[37], 0, 0, 18, 18, 6, x + 19 + (col * 20), y + 16 + (row * 22), 0);
                    } else {
                        graphics.drawRegion(Renderer.images[37], 0, 0, 18, 18, 5, x + 19 + (col * 20), y + 16 + (row * 22), 0);
                    }
                }
            }
        }
        // Rows below 3 belong to the upper grid, the rest to the lower grid, each measured from
        // its own top.
        drawCursorCorners(graphics, x + 18 + (this.cursorCol * 20), y + (this.cursorRow < 3 ? 15 : 112) + ((this.cursorRow < 3 ? this.cursorRow : this.cursorRow - 3) * 22));
        if (selectedItem != null) {
            // Alignment 2 centres the name on x + 88; 16777215 is white (0xFFFFFF).
            Renderer.textRenderer.drawText(graphics, textTables[5][selectedItem.id], x + 88, y + 86 + 2 + 2, 2, -1, 0, 16777215);
        }
    }

    public void drawShopScreen(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 8, y + 85, 160, 21, 34449);
        for (int box = 0; box < 2; box++) {
            drawFrame(graphics, x + 11, y + 14 + (box * 96), 154, 67, Renderer.images[15], null, -1, false);
        }
        drawGold(graphics, x + 45, (y + 204) - 16);
        for (int row = 0; row < GameData.shopLayout.length; row++) {
            for (int col = 0; col < GameData.shopLayout[row].length; col++) {
                if (GameData.shopLayout[row][col][1] == 1) {
                    if (GameData.shopLayout[row][col][0] == 0) {
                        Renderer.drawSprite(graphics, Renderer.images[23], x + 19 + (col * 20), y + 16 + (row * 22), 18, 18, 0, 0);
                        // Vendor slots show no stack count, unlike the player's own slots below.
                        if (shopItems.size() > 0 && (row * GameData.shopLayout[0].length) + col < shopItems.size()) {
                            Item item = (Item) shopItems.elementAt((row * GameData.shopLayout[0].length) + col);
                            Renderer.drawSprite(graphics, Renderer.images[27], x + 19 + (col * 20), y + 16 + (row * 22), 18, 18, item.icon * 18, 0);
                        }
                    } else {
                        Renderer.drawSprite(graphics, Renderer.images[23], x + 19 + (col * 20), y + 113 + ((row - 3) * 22), 18, 18, 0, 0);
                        if (bagItems.size() > 0 && ((row - 3) * GameData.shopLayout[0].length) + col < bagItems.size()) {
                            Item bagItem = (Item) bagItems.elementAt(((row - 3) * GameData.shopLayout[0].length) + col);
                            Renderer.drawSprite(graphics, Renderer.images[27], x + 19 + (col * 20), y + 113 + ((row - 3) * 22), 18, 18, bagItem.icon * 18, 0);
                            if (bagItem.count > 1) {
                                Renderer.drawNumber(graphics, bagItem.count, x + 37 + (col * 20), y + 124 + ((row - 3) * 22), 0, Renderer.images[19]);
                            }
                        }
                    }
                }
            }
        }
        drawCursorCorners(graphics, x + 18 + (this.cursorCol * 20), y + (this.cursorRow < 3 ? 15 : 113) + ((this.cursorRow < 3 ? this.cursorRow : this.cursorRow - 3) * 22));
        if (selectedItem != null) {
            // The name is shifted 35 pixels left to leave room for the price label and value.
            Renderer.textRenderer.drawText(graphics, textTables[5][selectedItem.id], (x + 88) - 35, y + 86 + 2 + 2, 2, -1, 0, 16777215);
        }
        if (selectedItem != null) {
            Renderer.textRenderer.drawText(graphics, textTables[9][70], x + 88 + 5, y + 86 + 2 + 2, 0, -1, 0, 16777215);
            // Items the player owns show their sell price, vendor items their buy price.
            if (bagItems.contains(selectedItem)) {
                Renderer.textRenderer.drawText(graphics, Renderer.textRenderer.number(selectedItem.sellPrice), x + 88 + 35, y + 86 + 2 + 2, 0, -1, 0, 16777215);
            } else {
                Renderer.textRenderer.drawText(graphics, Renderer.textRenderer.number(selectedItem.buyPrice), x + 88 + 35, y + 86 + 2 + 2, 0, -1, 0, 16777215);
            }
        }
    }

    public void drawShopItemMenu(Graphics graphics, int x, int y) {
        drawShopScreen(graphics, x, y);
        drawPanel(graphics, x + 31, y + 26, 114, 152, true);
        int[] label = null;
        for (int option = 0; option < 2; option++) {
            switch (option) {
                case 0:
                    label = textTables[10][3];
                    break;
                case 1:
                    label = textTables[10][10];
                    break;
            }
            // The highlighted option is cursor, so it must stay below the option count (2
            // here, 3 in the bottom menu).
            Renderer.textRenderer.drawText(graphics, label, x + 88, y + 86 + (option * 16) + 2, 2, -1, 0, 16777215);
            if (option == this.cursor) {
                // The arrow offset changes every 4 frames and repeats every 16 frames.
                Renderer.drawSprite(graphics, Renderer.images[20], ((x + 88) - 30) + this.bobOffsets[(MainCanvas.frameCount / 4) % 4], y + 86 + (option * 16) + 2, 14, 12, 0, 0);
            }
        }
    }

    public void drawShopBagItemMenu(Graphics graphics, int x, int y) {
        drawShopScreen(graphics, x, y);
        drawPanel(graphics, x + 31, y + 26, 114, 152, true);
        int[] label = null;
        for (int option = 0; option < 3; option++) {
            switch (option) {
                case 0:
                    label = textTables[10][3];
                    break;
                case 1:
                    label = textTables[10][11];
                    break;
                case 2:
                    label = textTables[10][7];
                    break;
            }
            Renderer.textRenderer.drawText(graphics, label, x + 88, y + 78 + (option * 16) + 2, 2, -1, 0, 16777215);
            if (option == this.cursor) {
                Renderer.drawSprite(graphics, Renderer.images[20], ((x + 88) - 30) + this.bobOffsets[(MainCanvas.frameCount / 4) % 4], y + 78 + (option * 16) + 2, 14, 12, 0, 0);
            }
        }
    }

    // Moves an amount of the source item into targetList, merging into target when it already exists there.
    private void transferItem(Item source, int amount, Item target, Vector targetList, Vector sourceList) {
        if (target == null) {
            Item moved = new Item();
            moved.load(source.id);
            moved.count = (byte) amount;
            targetList.addElement(moved);
        } else {
            target.count += amount;
        }
        source.count -= amount;
        if (source.count <= 0) {
            sourceList.removeElement(source);
        }
    }

    // Returns ids of active entries, group 0 first; firstTabCount receives the size of group 0.
    private int[] collectActiveMissionIds() {
        // Both buffers are sized to the full list as an upper bound; only the filled parts are
        // copied.
        int[] firstGroup = new int[this.activeMissions.size()];
        int[] secondGroup = new int[this.activeMissions.size()];
        int firstCount = 0;
        int secondCount = 0;
        for (int index = 0; index < this.activeMissions.size(); index++) {
            Mission entry = missions[((Integer) this.activeMissions.elementAt(index)).intValue()];
            if (entry.status == 1) {
                if (entry.type == 0) {
                    firstGroup[firstCount++] = entry.id;
                } else if (entry.type == 1) {
                    secondGroup[secondCount++] = entry.id;
                }
            }
        }
        int[] ids = new int[firstCount + secondCount];
        System.arraycopy(firstGroup, 0, ids, 0, firstCount);
        System.arraycopy(secondGroup, 0, ids, firstCount, secondCount);
        this.firstTabCount = firstCount;
        return ids;
    }

    private void handleRewardChoice(int keyCode, int action) {
        // Only fire and the two step actions are handled here; soft keys are not remapped.
        switch (action) {
            case -5:
                changeState(this.currentState, true, (byte) 1, false);
                return;
            case -4:
            case -3:
            default:
                return;
            case -2:
            case -1:
                // mission[completedMission] must be valid, so completedMission cannot still be -1
                // here.
                this.choiceIndex = scrollIndex(action, missions[completedMission].rewards.length, listVisibleRows, this.choiceIndex);
                return;
        }
    }

    public void drawPauseMenu(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height, Renderer.images[9], null, 6301277, true);
        for (int row = 0; row < 4; row++) {
            // menuRow is the highlighted row, 0 to 3, kept in range by the wrap in
            // handlePauseMenu.
            if (row == this.menuRow) {
                drawFrame(graphics, x + 28, y + 27 + 30 * row, 120, 22, Renderer.images[15], null, 99471, false);
                Renderer.drawArrow(graphics, Renderer.images[20], 0, x + 40, y + 32 + 30 * row, 0, 4);
            } else {
                drawFrame(graphics, x + 28, y + 27 + 30 * row, 120, 22, 9450752);
            }
            Renderer.textRenderer.drawText(graphics, textTables[15][row], x + 88, y + 27 + 3 + 2 + 30 * row, 2, -1, 0, 16777215);
        }
    }

    private void handleMapScroll(int keyCode, int action) {
        if (keyCode == -7) {
            // Back and confirm both leave to screen 3; only the direction keys stay here.
            changeState(this.currentState, true, (byte) 3, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                changeState(this.currentState, true, (byte) 3, false);
                return;
            case -4:
                // Each press moves the view 5 pixels, clamped to scrollMinX..scrollMaxX.
                this.scrollX -= 5;
                this.scrollX = Math.max(this.scrollMinX, this.scrollX);
                return;
            case -3:
                this.scrollX += 5;
                this.scrollX = Math.min(this.scrollMaxX, this.scrollX);
                return;
            case -2:
                this.scrollY -= 5;
                this.scrollY = Math.max(this.scrollMinY, this.scrollY);
                return;
            case -1:
                this.scrollY += 5;
                this.scrollY = Math.min(this.scrollMaxY, this.scrollY);
                return;
            default:
                return;
        }
    }

    private void handleLoadSlotSelect(int keyCode, int action) {
        if (keyCode == -7) {
            changeState(this.currentState, false, (byte) 53, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                // A negative entry marks an empty record slot.
                if (slotLevels[selectedSlot] < 0) {
                    return;
                } else {
                    MainCanvas.instance.setScene((byte) 11, (byte) 10, false, true);
                    return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
            case -1:
                // Two slots, so incrementing mod 2 toggles between 0 and 1 for either direction.
                selectedSlot = (byte) (++selectedSlot % 2);
                return;
        }
    }

    private void handlePauseMenu(int keyCode, int action) {
        if (keyCode == -7) {
            // Back returns to the screen held in menuReturnState, the same as option 0.
            changeState(this.currentState, true, this.menuReturnState, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.menuRow) {
                    case 0:
                        changeState(this.currentState, true, this.menuReturnState, false);
                        return;
                    case 1:
                        this.choiceIndex = 0;
                        // Three table slots are allocated, one for each line filled below.
                        allocateTextBlocks(3);
                        for (int line = 0; line < 3; line++) {
                            int skip = 0;
                            if (line == 2) {
                                skip = 4;
                            }
                            // Lines take entries 1, 3 and 9: line * 2 + 1 gives 1, 3 and 5, and
                            // the last line skips 4 more.
                            setPagedText(textTables[18][((line * 2) + 1) + skip], 152, 130, line);
                        }
                        changeState(this.currentState, false, (byte) 39, true);
                        return;
                    case 2:
                        this.choiceIndex = 0;
                        changeState(this.currentState, false, (byte) 38, false);
                        return;
                    case 3:
                        this.choiceIndex = 0;
                        changeState(this.currentState, false, (byte) 54, false);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
                // The four options match the four rows drawn by drawPauseMenu.
                this.menuRow = ++this.menuRow % 4;
                return;
            case -1:
                this.menuRow = (this.menuRow + 3) % 4;
                return;
        }
    }

    private void handleSaveLoadMenu(int keyCode, int action) {
        if (keyCode == -7) {
            changeState(this.currentState, false, (byte) 3, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.choiceIndex) {
                    case 0:
                        // The slot choice starts at 0, and the record headers are reloaded before
                        // the slot screen appears. Otherwise it would show stale counts and ages.
                        selectedSlot = 0;
                        loadRecordHeaders();
                        // Option 0 opens screen 36, option 1 screen 37. drawSaveSlotPanel titles them
                        // with entries 6 and 7, the same labels drawSaveLoadMenu shows for rows 0
                        // and 1.
                        changeState(this.currentState, false, (byte) 36, true);
                        return;
                    case 1:
                        selectedSlot = 0;
                        loadRecordHeaders();
                        changeState(this.currentState, false, (byte) 37, true);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
            case -1:
                this.choiceIndex = ++this.choiceIndex % 2;
                return;
        }
    }

    public void drawSaveLoadMenu(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height, Renderer.images[9], null, 6301277, true);
        for (int row = 0; row < 2; row++) {
            // choiceIndex is the highlighted row, 0 or 1, as wrapped by handleSaveLoadMenu.
            if (row == this.choiceIndex) {
                drawFrame(graphics, x + 28, y + 27 + 35 * row, 120, 22, 11303424);
                Renderer.drawArrow(graphics, Renderer.images[20], 0, x + 40, y + 32 + 35 * row, 0, 4);
            } else {
                drawFrame(graphics, x + 28, y + 27 + 35 * row, 120, 22, 9450752);
            }
            Renderer.textRenderer.drawText(graphics, textTables[16][row + 6], x + 88, y + 27 + 3 + 2 + 35 * row, 2, -1, 0, 16777215);
        }
    }

    public void drawSaveSlotPanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 39, y + 10, 98, 24, 9450752);
        // The title follows the screen: entry 7 for screen 37, otherwise 6.
        Renderer.textRenderer.drawText(graphics, textTables[16][this.currentState == 37 ? 7 : 6], x + 88, y + 10 + 4 + 2, 2, -1, 0, 16777215);
        for (int slot = 0; slot < 2; slot++) {
            Renderer.fillRect(graphics, slot == selectedSlot ? 99215 : 9450752, x + 8, y + 44 + (slot * 72), 160, 55, 0);
            Renderer.drawSprite(graphics, Renderer.images[14], x + 8, y + 44 + (slot * 72), 61, 58, 0, 0);
            drawFrame(graphics, x + 8, y + 44 + (slot * 72), 160, 55, Renderer.images[15], null, -1, false);
            Renderer.textRenderer.drawText(graphics, textTables[16][slot + 1], x + 78, y + 50 + (slot * 72), 0, -1, 0, 16777215);
            // Empty slots show only the empty label; age, count and name are skipped.
            if (slotLevels[slot] < 0) {
                Renderer.textRenderer.drawText(graphics, textTables[16][0], x + 78, y + 70 + (slot * 72), 0, -1, 0, 16777215);
            } else {
                Renderer.drawSprite(graphics, Renderer.images[42], x + 145, y + 67 + (slot * 72), 4, 9, 0, 0);
                // The age is split with divisors 1500 and 90000 (60 * 1500). Example: 135000 shows
                // 1 before the separator and 30 after it.
                Renderer.drawNumber(graphics, (int) ((slotPlayTimes[slot] / 1500) % 60), x + 145 + 20, y + 68 + (slot * 72), 1, Renderer.images[19]);
                Renderer.drawNumber(graphics, (int) (slotPlayTimes[slot] / 90000), x + 145 - 5, y + 68 + (slot * 72), 1, Renderer.images[19]);
                drawCaption(graphics, slotLevels[slot], x + 78, y + 65 + (slot * 72));
                // -1 means the record has no name entry to show.
                if (slotMissions[slot] != -1) {
                    Renderer.textRenderer.drawText(graphics, textTables[13][slotMissions[slot]], x + 78, y + 82 + (slot * 72), 0, -1, 0, 16777215);
                }
            }
            if (slot == selectedSlot) {
                Renderer.drawArrow(graphics, Renderer.images[20], 0, x + 60, y + 49 + (slot * 72), 0, 4);
            }
        }
    }

    /**
     * Reads the short header of both save slots into the static arrays so slot choices can be
     * listed without loading a full save. Slot i lives in record i + 1, because record IDs start
     * at 1.
     */
    public static void loadRecordHeaders() {

        for (int i = 0; i < slotLevels.length; i++) {
            slotLevels[i] = -1;
        }

        byte[] record = null;

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("RMS_ARPG", true);
            // A new store gets two one-byte records holding -1, meaning an empty slot. saveSlot
            // relies on these records existing, since setRecord cannot create one.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 2; i++) {
                    record = new byte[1];
                    record[0] = -1;
                    store.addRecord(record, 0, record.length);
                }
                store.closeRecordStore();
                store = null;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            for (int i = 0; i < 2; i++) {
                record = store.getRecord(i + 1);
                slotLevels[i] = record[0];

                // Only a one-byte record is an empty slot. Anything longer starts with the 12-byte
                // header saveSlot writes: level byte, playerIndex byte, a short mission id or -1,
                // and playTime as a long.
                if (record.length != 1) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);

                    dis.skipBytes(1);

                    slotPlayerIndexes[i] = dis.readByte();
                    slotMissions[i] = dis.readShort();
                    slotPlayTimes[i] = dis.readLong();
                }
            }

            store.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        record = null;
        store = null;
    }

    /**
     * Writes the whole game state into record slot + 1. The field order and widths here must match
     * loadSlot exactly, and the first four writes must stay first because loadRecordHeaders reads
     * only those.
     */
    public void saveSlot(int slot) {
        byte[] data = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {

            slotLevels[slot] = (byte) units[playerIndex].level;
            slotPlayerIndexes[slot] = playerIndex;

            // Stays -1 unless an active mission has type 0 and state 1. Only the first such
            // mission is stored.
            slotMissions[slot] = -1;
            for (int i = 0; i < activeMissions.size(); i++) {
                int activeMission = ((Integer) activeMissions.elementAt(i)).intValue();
                if (missions[activeMission].type == 0
                        && missions[activeMission].status == 1) {
                    slotMissions[slot] = (short) activeMission;
                    break;
                }
            }
            slotPlayTimes[slot] = playTime;

            dos.writeByte(slotLevels[slot]);
            dos.writeByte(slotPlayerIndexes[slot]);
            dos.writeShort(slotMissions[slot]);
            dos.writeLong(slotPlayTimes[slot]);

            dos.writeBoolean(combatSprites);
            dos.writeBoolean(combatState);
            // loadSlot reads these three values back into focusX, focusY and focusDirection.
            dos.writeShort(units[playerIndex].x);
            dos.writeShort(units[playerIndex].y);
            dos.writeByte(units[playerIndex].direction);

            dos.writeInt(Unit.gold);
            dos.writeShort(levelFileId);
            dos.writeShort(currentMapId);
            dos.writeInt(ImageLoader.currentTrack);

            // Unit
            dos.writeByte(units[playerIndex].level);
            dos.writeShort(units[playerIndex].animSet);

            for (int i = 0; i < units[playerIndex].skills.length; i++) {
                for (int j = 0; j < units[playerIndex].skills[i].length; j++) {
                    dos.writeShort(units[playerIndex].skills[i][j]);
                }
            }

            for (int i = 0; i < units[playerIndex].unlocked.length; i++) {
                dos.writeBoolean(units[playerIndex].unlocked[i]);
            }

            for (int i = 0; i < units[playerIndex].reachable.length; i++) {
                dos.writeBoolean(units[playerIndex].reachable[i]);
            }

            for (int i = 0; i < units[playerIndex].totals.length; i++) {
                dos.writeShort(units[playerIndex].totals[i]);
            }

            for (int i = 0; i < units[playerIndex].quickItems.length; i++) {
                dos.writeByte(units[playerIndex].quickItems[i]);
            }

            for (int i = 0; i < units[playerIndex].buffs.length; i++) {
                for (int j = 0; j < units[playerIndex].buffs[i].length; j++) {
                    dos.writeInt(units[playerIndex].buffs[i][j]);
                }
            }

            for (int i = 0; i < units[playerIndex].debuffs.length; i++) {
                for (int j = 0; j < units[playerIndex].debuffs[i].length; j++) {
                    dos.writeInt(units[playerIndex].debuffs[i][j]);
                }
            }

            for (int i = 0; i < units[playerIndex].skillSlots.length; i++) {
                for (int j = 0; j < units[playerIndex].skillSlots[i].length; j++) {
                    dos.writeByte(units[playerIndex].skillSlots[i][j]);
                }
            }

            dos.writeInt(units[playerIndex].hp);
            dos.writeInt(units[playerIndex].maxHp);
            dos.writeInt(units[playerIndex].mp);
            dos.writeInt(units[playerIndex].maxMp);
            dos.writeInt(units[playerIndex].attack);
            dos.writeInt(units[playerIndex].defense);
            dos.writeInt(units[playerIndex].agility);
            dos.writeInt(units[playerIndex].experience);
            dos.writeInt(units[playerIndex].nextExperience);
            dos.writeInt(units[playerIndex].strength);
            dos.writeInt(units[playerIndex].statPoints);
            dos.writeInt(units[playerIndex].luck);
            dos.writeInt(units[playerIndex].skillPoints);
            dos.writeByte(units[playerIndex].itemIds[0]);
            dos.writeByte(units[playerIndex].itemIds[1]);
            dos.writeByte(units[playerIndex].itemIds[2]);
            dos.writeByte(units[playerIndex].itemIds[3]);
            dos.writeShort(units[playerIndex].baseAttack);
            dos.writeShort(units[playerIndex].baseDefense);
            dos.writeInt(units[playerIndex].bonusAttack);
            dos.writeInt(units[playerIndex].bonusDefense);
            dos.writeInt(units[playerIndex].bonusHealth);
            dos.writeInt(units[playerIndex].bonusMana);

            for (int i = 0; i < units[playerIndex].statusTimers.length; i++) {
                dos.writeInt(units[playerIndex].statusTimers[i]);
            }

            // Counts are written as shorts and item counts as single bytes. A bag larger than
            // 32767 would wrap negative.
            int itemCount = (short) bagItems.size();
            Item item = null;
            dos.writeShort(itemCount);

            for (int i = 0; i < itemCount; i++) {
                item = (Item) bagItems.elementAt(i);
                dos.writeShort(item.id);
                dos.writeByte(item.count);
            }

            itemCount = (short) storageItems.size();
            dos.writeShort(itemCount);

            for (int i = 0; i < itemCount; i++) {
                item = (Item) storageItems.elementAt(i);
                dos.writeShort(item.id);
                dos.writeByte(item.count);
            }

            for (int i = 0; i < Creature.spawned.length; i++) {
                dos.writeBoolean(Creature.spawned[i]);
            }

            for (int i = 0; i < Creature.enabledFlags.length; i++) {
                dos.writeBoolean(Creature.enabledFlags[i]);
            }

            // Mission
            dos.writeShort(activeMissions.size());

            for (int i = 0; i < activeMissions.size(); i++) {
                dos.writeInt(((Integer) activeMissions.elementAt(i)).intValue());
            }

            for (int i = 0; i < missions.length; i++) {
                dos.writeByte(missions[i].tick);
            }

            for (int i = 0; i < changedAnimatorBits.length; i++) {
                dos.writeInt(changedAnimatorBits[i]);
            }

            // Only animators whose bit is set are written: index, row count, then every frame
            // value. loadSlot rebuilds each row with 5 shorts, so rows of any other length would
            // shift everything read after them.
            for (int i = 0; i < animators.length; i++) {
                int word = i / 31;
                int bit = i % 31;

                // The mask starts at bit 30 and moves down. Animator 31 is word 1, bit 0, tested
                // with 0x40000000, so a set bit always gives a positive result.
                if ((changedAnimatorBits[word] & 1073741824 >>> bit) > 0) {
                    dos.writeInt(animators[i].currentRow);
                    dos.writeInt(animators[i].rows.length);

                    for (int j = 0; j < animators[i].rows.length; j++) {
                        for (int k = 0; k < animators[i].rows[j].length; k++) {
                            dos.writeShort(animators[i].rows[j][k]);
                        }
                    }
                }
            }

            // Entity Info
            dos.writeShort(entities.length);

            for (int i = 0; i < entities.length; i++) {
                dos.writeShort(entities[i].x);
                dos.writeShort(entities[i].y);
                dos.writeByte(entities[i].direction);
                dos.writeBoolean(entities[i].needsInit);
            }

            data = baos.toByteArray();
            dos.close();
            baos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If building the record threw, data is still null. This write then fails into the empty
        // catch and the slot keeps its previous contents.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("RMS_ARPG", true);
            recordStore.setRecord(slot + 1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        data = null;
    }

    /**
     * Restores the state written by saveSlot. It returns false only when the store is empty or
     * cannot be read. A parse failure partway is only logged: fields read before it keep their new
     * values and the method still returns true.
     */
    public boolean loadSlot(int slot) {
        boolean result = true;

        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore("RMS_ARPG", false);

            if (store.getNumRecords() == 0) {
                result = false;
                return result;
            }

            record = store.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            result = false;
            return result;
        } finally {

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);

        // This check uses the playerIndex from before the load. If that unit is missing, every
        // unit is recreated so the fields below have an object to fill.
        if (units[playerIndex] == null) {
            for (int i = 0; i < units.length; i++) {
                units[i] = new Unit();
            }
        }

        try {
            // The level byte and the mission short are read only to move past the header. The full
            // values come later in the record.
            int k = dis.readByte();
            playerIndex = dis.readByte();
            k = dis.readShort();
            playTime = dis.readLong();
            combatSprites = dis.readBoolean();
            combatState = dis.readBoolean();
            focusX = dis.readShort();
            focusY = dis.readShort();
            focusDirection = dis.readByte();
            Unit.gold = dis.readInt();
            levelFileId = dis.readShort();
            currentMapId = dis.readShort();

            int i = 0;
            int j = 0;
            k = 0;

            // Flags the restored player for redraw, update and reload.
            units[playerIndex].active = true;
            units[playerIndex].visible = true;
            units[playerIndex].hittable = true;

            ImageLoader.currentTrack = dis.readInt();

            // Unit
            units[playerIndex].level = dis.readByte();
            units[playerIndex].animSet = dis.readShort();

            for (i = 0; i < units[playerIndex].skills.length; i++) {
                for (j = 0; j < units[playerIndex].skills[i].length; j++) {
                    units[playerIndex].skills[i][j] = dis.readShort();
                }
            }

            for (i = 0; i < units[playerIndex].unlocked.length; i++) {
                units[playerIndex].unlocked[i] = dis.readBoolean();
            }

            for (i = 0; i < units[playerIndex].reachable.length; i++) {
                units[playerIndex].reachable[i] = dis.readBoolean();
            }

            for (i = 0; i < units[playerIndex].totals.length; i++) {
                units[playerIndex].totals[i] = dis.readShort();
            }

            for (i = 0; i < units[playerIndex].quickItems.length; i++) {
                units[playerIndex].quickItems[i] = dis.readByte();
            }

            for (i = 0; i < units[playerIndex].buffDurations.length; i++) {
                for (j = 0; j < units[playerIndex].buffDurations[i].length; j++) {
                    units[playerIndex].buffDurations[i][j] = dis.readInt();
                }
            }

            for (i = 0; i < units[playerIndex].debuffDurations.length; i++) {
                for (j = 0; j < units[playerIndex].debuffDurations[i].length; j++) {
                    units[playerIndex].debuffDurations[i][j] = dis.readInt();
                }
            }

            for (i = 0; i < units[playerIndex].skillSlots.length; i++) {
                for (j = 0; j < units[playerIndex].skillSlots[i].length; j++) {
                    units[playerIndex].skillSlots[i][j] = dis.readByte();
                }
            }

            units[playerIndex].hp = dis.readInt();
            units[playerIndex].maxHp = dis.readInt();
            units[playerIndex].mp = dis.readInt();
            units[playerIndex].maxMp = dis.readInt();
            units[playerIndex].attack = dis.readInt();
            units[playerIndex].defense = dis.readInt();
            units[playerIndex].agility = dis.readInt();
            units[playerIndex].experience = dis.readInt();
            units[playerIndex].nextExperience = dis.readInt();
            units[playerIndex].strength = dis.readInt();
            units[playerIndex].statPoints = dis.readInt();
            units[playerIndex].luck = dis.readInt();
            units[playerIndex].skillPoints = dis.readInt();
            units[playerIndex].itemIds[0] = dis.readByte();
            units[playerIndex].itemIds[1] = dis.readByte();
            units[playerIndex].itemIds[2] = dis.readByte();
            units[playerIndex].itemIds[3] = dis.readByte();
            units[playerIndex].baseAttack = dis.readShort();
            units[playerIndex].baseDefense = dis.readShort();
            units[playerIndex].bonusAttack = dis.readInt();
            units[playerIndex].bonusDefense = dis.readInt();
            units[playerIndex].bonusHealth = dis.readInt();
            units[playerIndex].bonusMana = dis.readInt();

            for (i = 0; i < units[playerIndex].statusTimers.length; i++) {
                units[playerIndex].statusTimers[i] = dis.readInt();
            }

            bagItems.removeAllElements();

            j = dis.readShort();
            Item item = null;

            for (i = 0; i < j; i++) {
                item = new Item();
                item.id = dis.readShort();
                item.load(item.id);
                item.count = dis.readByte();
                bagItems.addElement(item);
                item = null;
            }

            storageItems.removeAllElements();

            j = dis.readShort();

            for (i = 0; i < j; i++) {
                item = new Item();
                item.id = dis.readShort();
                item.load(item.id);
                item.count = dis.readByte();
                storageItems.addElement(item);
                item = null;
            }

            for (i = 0; i < Creature.spawned.length; i++) {
                Creature.spawned[i] = dis.readBoolean();
            }

            for (i = 0; i < Creature.enabledFlags.length; i++) {
                Creature.enabledFlags[i] = dis.readBoolean();
            }

            // Missions
            for (i = 0; i < missions.length; i++) {
                missions[i].status = 0;
            }

            activeMissions.removeAllElements();
            missionZones.removeAllElements();
            zoneIndex = -1;

            j = dis.readShort();

            for (i = 0; i < j; i++) {
                activateMission(dis.readInt());
            }

            for (i = 0; i < missions.length; i++) {
                missions[i].tick = dis.readByte();
            }

            for (i = 0; i < changedAnimatorBits.length; i++) {
                changedAnimatorBits[i] = dis.readInt();
            }

            // Every animator is replaced. Those whose bit is clear keep a fresh default Animator.
            for (i = 0; i < animators.length; i++) {
                animators[i] = new Animator();
                int word = i / 31;
                int bit = i % 31;

                if ((changedAnimatorBits[word] & 1073741824 >>> bit) > 0) {
                    animators[i].currentRow = dis.readInt();

                    int rows = dis.readInt();
                    animators[i].rows = new short[rows][5];

                    for (int m = 0; m < rows; m++) {
                        for (int n = 0; n < animators[i].rows[m].length; n++) {
                            animators[i].rows[m][n] = dis.readShort();
                        }
                    }
                }
            }

            // Entity Info
            j = dis.readShort();

            savedEntityPositions = new int[j][4];
            savedEntityPresent = new boolean[j];

            for (i = 0; i < j; i++) {
                savedEntityPositions[i][k++] = dis.readShort();
                savedEntityPositions[i][k++] = dis.readShort();
                savedEntityPositions[i][k++] = dis.readByte();
                savedEntityPresent[i] = dis.readBoolean();
                k = 0;
            }

            dis = null;
            bais = null;
            record = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Applies positions stored by loadSlot. savedEntityPositions and savedEntityPresent must hold at least as many rows as
     * there are entities.
     */
    public void restoreEntities() {
        for (int i = 0; i < entities.length; i++) {
            placeEntity(entities[i], savedEntityPositions[i][0], savedEntityPositions[i][1], (byte) savedEntityPositions[i][2], (byte) 0);
            entities[i].needsInit = savedEntityPresent[i];
            // A monster killed before the save stays out, as Enemy.update leaves it.
            if (!savedEntityPresent[i]) {
                entities[i].alive = entities[i].active = false;
            }
        }
    }

    /**
     * Draws the two slot rows 35 pixels apart. The selected row gets the highlight colour and a
     * marker icon.
     */
    public void drawMusicMenu(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, x, y, width, height, Renderer.images[9], null, 6301277, true);

        for (int i = 0; i < 2; i++) {
            if (i == choiceIndex) {
                drawFrame(g, x + 28, y + 27 + 35 * i, 120, 22, 11303424);
                Renderer.drawArrow(g, Renderer.images[20], 0, x + 40, y + 32 + 35 * i, 0, 4);
            } else {
                drawFrame(g, x + 28, y + 27 + 35 * i, 120, 22, 9450752);
            }

            Renderer.textRenderer.drawText(g, textTables[17][i], x + 88, y + 27 + 3 + 2 + 35 * i, 2, -1, 0, 16777215);
        }
    }

    private void handleMusicMenu(int keyCode, int action) {

        switch (keyCode) {
            // Key -7 closes the menu without applying anything. Key -6 is handled like action -5.
            case -7:
                changeState(currentState, false, (byte) 35, false);
                return;
            case -6:
                action = -5;
                break;
        }

        switch (action) {
            case -5:

                // Row 0 turns ImageLoader on and row 1 turns it off. The screen closes afterwards
                // either way.
                ImageLoader.musicEnabled = (choiceIndex == 0);

                if (ImageLoader.musicEnabled) {
                    ImageLoader.playTrack(ImageLoader.currentTrack, ImageLoader.currentLoopCount);
                } else {
                    ImageLoader.stopTrack();
                }

                changeState(currentState, false, (byte) 35, false);
                break;
            case -2:
            case -1:
                // Either direction toggles between the two rows.
                choiceIndex = (short) (++choiceIndex % 2);
                break;
        }
    }

    public void drawHelpPage(Graphics g, int x, int y) {
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(g, x + 39, y + 2, 98, 24, 9450752);

        Renderer.textRenderer.drawText(g, textTables[18][choiceIndex * 2], x + 88, y + 2 + 4 + 2, 2, -1, 0, 16777215);

        Renderer.drawArrow(g, Renderer.images[13], 1, x + 45, y + 7, 86, 12);

        drawTextBox(g, x + 12, y + 45, 152, 130, choiceIndex, 0, -1, 0, 16777215);

        // The arrow is shown only when the list is longer than one page.
        if (textBlockPageLines[choiceIndex] < textBlocks[choiceIndex].length) {
            Renderer.drawArrow(g, Renderer.images[13], 3, x + 88 - 7, y + 30, 158, 48);
        }

        Renderer.drawRatio(g, x + 88 - 5, y + 204 - 15, Renderer.images[10], Renderer.images[16], 2, -1, 3, choiceIndex + 1, 3);

        // Resets the clip to the whole screen so the pager arrows are not cut off by a clip left
        // from earlier drawing.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The same 11x11 image is drawn twice, rotated 180 degrees on the left and untransformed
        // on the right.
        g.drawRegion(Renderer.images[1], 0, 0, 11, 11,
                3, x + 88 - 27,
                y + 204 - 15,
                0);

        g.drawRegion(Renderer.images[1], 0, 0, 11, 11,
                0, x + 88 + 17,
                y + 204 - 15,
                0);
    }

    private void handleHelpPage(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(currentState, false, (byte) 35, false);
                return;
            case -6:
                action = -5;
                break;
        }

        switch (action) {
            case -5:
                changeState(currentState, false, (byte) 35, false);
                break;
            case -4:
                // Moves forward through three categories. Backwards uses + 2 instead of - 1 so the
                // modulo never sees a negative value: 0 goes to 2.
                choiceIndex = ++choiceIndex % 3;
                break;
            case -3:
                choiceIndex = (choiceIndex + 2) % 3;
                break;
            case -2:
                // Moves forward one page of textBlockPageLines entries and wraps to 0 past the end. With
                // length 10 and speed 4 the positions go 0, 4, 8, 0.
                textBlockFirstLine[choiceIndex] = (textBlockFirstLine[choiceIndex]
                        + textBlockPageLines[choiceIndex] < textBlocks[choiceIndex].length ? textBlockFirstLine[choiceIndex]
                        + textBlockPageLines[choiceIndex] : textBlocks[choiceIndex].length) % textBlocks[choiceIndex].length;
                break;
            case -1:
                // Moving back from the first page jumps to the last page start, ((length - 1) /
                // speed) * speed. With length 10 and speed 4, 0 goes to 8; with 8 and 4, 0 goes to
                // 4. textBlockPageLines must not be zero.
                textBlockFirstLine[choiceIndex] = (textBlockFirstLine[choiceIndex] - textBlockPageLines[choiceIndex] < 0 ? ((textBlocks[choiceIndex].length - 1) / textBlockPageLines[choiceIndex])
                        * textBlockPageLines[choiceIndex] : textBlockFirstLine[choiceIndex]
                        - textBlockPageLines[choiceIndex]) % textBlocks[choiceIndex].length;
                break;
        }
    }

    private void handleQuitToMenu(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                changeState(currentState, false, (byte) 35, false);
                break;
            case -6:
                // Clears pending input and state before switching scene.
                resetActions();
                resetPlayerProgress();
                MainCanvas.instance.setScene((byte) 11, (byte) 3, true, true);
                break;
        }
    }

    // Marks the item as reachable and re-evaluates the prerequisites of the following tier.
    private void updateReachable(Unit unit, int skillIndex, int tier) {
        unit.reachable[skillIndex] = true;
        int nextTier = 0;
        if (tier == -1) {
            // find the tier holding this item
            for (int i = 0; i < GameData.skillGrid.length; i++) {
                boolean found = false;
                for (int j = 0; j < GameData.skillGrid[i].length; j++) {
                    if (GameData.skillGrid[i][j][1] == skillIndex) {
                        nextTier = i + 1;
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
        } else {
            nextTier = tier + 1;
        }
        // When a tier of -1 is passed and no tier holds skillIndex, nextTier stays 0, so tier 0 is
        // re-evaluated instead of the next one. Past the last tier there is nothing to update.
        if (nextTier >= GameData.skillGrid.length) return;
        for (int i = 0; i < GameData.skillGrid[nextTier].length; i++) {
            // Cells with a negative item id are empty slots and keep their reachable flag.
            if (GameData.skillGrid[nextTier][i][1] < 0) continue;
            boolean requirementsMet = false;
            // A first requirement id of -1 means no first requirement. Otherwise the player's
            // counter for that id, at index 1, must reach the required amount.
            if (skillDefs[GameData.skillGrid[nextTier][i][1]].requirements[0][0] == -1) {
                requirementsMet = true;
            } else if (units[playerIndex].skills[skillDefs[GameData.skillGrid[nextTier][i][1]].requirements[0][0]][1] >= skillDefs[GameData.skillGrid[nextTier][i][1]].requirements[0][1]) {
                requirementsMet = true;
            }
            // The second requirement can only veto. It is checked even when the first one passed,
            // and a -1 id skips it.
            if (skillDefs[GameData.skillGrid[nextTier][i][1]].requirements[1][0] != -1
                    && units[playerIndex].skills[skillDefs[GameData.skillGrid[nextTier][i][1]].requirements[1][0]][1] < skillDefs[GameData.skillGrid[nextTier][i][1]].requirements[1][1]) {
                requirementsMet = false;
            }
            // Every item of the next tier is overwritten, so an item reachable before can turn
            // false here. Counters are always read from units[playerIndex], whichever unit is
            // passed in.
            unit.reachable[GameData.skillGrid[nextTier][i][1]] = requirementsMet;
        }
    }

    /**
     * Returns false as soon as the first member of any group has health exactly 0, and true for an
     * empty info list. Every group must hold at least one member, or elementAt throws.
     */
    private boolean allCastersAlive() {
        for (int i = 0; i < skillCasts.size(); i++) {
            if (((Entity) ((SpawnGroup) skillCasts.elementAt(i)).casters.elementAt(0)).hp == 0) {
                return false;
            }
        }
        return true;
    }

    // Maps a touched row to the list cursor, scrolling when an edge row is touched.
    public int computeScrollTarget(int pageRows, int touchedRow, int listLength, int selectedEntry, boolean vertical, byte ownerState) {
        // Only a hit row counts: a negative touchedRow (a miss) or touchedRow not below listLength returns
        // selectedEntry unchanged. A negative listFirstRow also changes nothing.
        if (listLength > touchedRow && touchedRow >= 0) {
            if (listFirstRow > 0) {
                if (selectedEntry != touchedRow + listFirstRow) {
                    // Touching the top row while scrolled selects one below it, then sends an up
                    // key to the tab handler: -1 when vertical is set, -3 otherwise.
                    if (touchedRow == 0) {
                        selectedEntry = touchedRow + listFirstRow + 1;
                        if (vertical) {
                            if (ownerState == 3) {
                                handleSystemMenuKey(0, -1);
                            }
                        } else if (ownerState == 3) {
                            handleSystemMenuKey(0, -3);
                        }
                    } else if (touchedRow == pageRows - 1 && listLength > pageRows + listFirstRow) {
                        selectedEntry = touchedRow + listFirstRow;
                        if (vertical) {
                            if (ownerState == 3) {
                                handleSystemMenuKey(0, -2);
                            }
                        } else if (ownerState == 3) {
                            handleSystemMenuKey(0, -4);
                        }
                    } else {
                        selectedEntry = touchedRow + listFirstRow;
                    }
                } else if (ownerState == 3) {
                    handleSystemMenuKey(-6, 0);
                }
            } else if (listFirstRow == 0) {
                if (selectedEntry != touchedRow) {
                    if (touchedRow == pageRows - 1 && listLength > pageRows) {
                        selectedEntry = touchedRow - 1;
                        if (vertical) {
                            if (ownerState == 3) {
                                handleSystemMenuKey(0, -2);
                            }
                        } else if (ownerState == 3) {
                            handleSystemMenuKey(0, -4);
                        }
                    } else {
                        selectedEntry = touchedRow;
                    }
                } else if (ownerState == 3) {
                    handleSystemMenuKey(-6, 0);
                }
            }
        }
        return selectedEntry;
    }

    /**
     * Edges are inclusive, so a box of width rw covers rw + 1 pixels. For example, rx 0 and rw 16
     * accept px 0 through 16.
     */
    public boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh);
    }

    /**
     * Only the map states 0 and 6 react to a press. All other states act on release.
     */
    public void onPointerDragged(int x, int y) {
        switch (currentState) {
            case 0:
                steerPlayerOnPeacefulMap(x, y);
                return;
            case 6:
                steerPlayerOnCombatMap(x, y);
                return;
            default:
                return;
        }
    }

    public void onPointerDown(int x, int y) {
        switch (currentState) {
            case 0:
                onTouchPeacefulMap(x, y);
                return;
            case 3:
                onTouchSystemMenu(x, y);
                return;
            case 4:
                advanceDialogue();
                return;
            case 5:
                dialog.close();
                // Refreshes the menu before the screen update so the update sees current data.
                changeState(currentState, true, (byte) 2, true);
                return;
            case 6:
                onTouchCombatMap(x, y);
                return;
            case 7:
                onTouchStatusPanel(x, y);
                return;
            case 8:
                onTouchSkillGrid(x, y);
                return;
            case 9:
                handleSkillOptionsTouch(x, y);
                return;
            case 10:
                handleHotkeyTouch(x, y);
                return;
            case 11:
                handleSkillDescriptionTouch(x, y);
                return;
            case 12:
                handleUsableItemMenuTouch(x, y);
                return;
            case 13:
            case 22:
            case 27:
                handleItemDescriptionTouch(x, y);
                return;
            case 14:
                handleQuickSlotTouch(x, y);
                return;
            case 15:
                handleBagMoveTargetTouch(x, y);
                return;
            case 16:
                handleBagEquipmentMenuTouch(x, y);
                return;
            case 17:
                handleWornItemMenuTouch(x, y);
                return;
            case 18:
                handleFixedEquipmentMenuTouch(x, y);
                return;
            case 19:
                handleShopItemMenuTouch(x, y);
                return;
            case 20:
                handleShopBagItemMenuTouch(x, y);
                return;
            case 21:
                handleBuyQuantityTouch(x, y);
                return;
            case 23:
                handleSellQuantityTouch(x, y);
                return;
            case 24:
                handleStorageGridTouch(x, y);
                return;
            case 25:
                handleStorageBagItemMenuTouch(x, y);
                return;
            case 26:
                handleStorageItemMenuTouch(x, y);
                return;
            case 28:
                handleDepositTargetTouch(x, y);
                return;
            case 29:
                handleDepositQuantityTouch(x, y);
                return;
            case 30:
                handleWithdrawTargetTouch(x, y);
                return;
            case 31:
                handleWithdrawQuantityTouch(x, y);
                return;
            case 32:
                handleUpgradeOfferTouch(x, y);
                return;
            case 33:
                handleUpgradeResultTouch(x, y);
                return;
            case 34:
                changeState(currentState, true, returnState, false);
                return;
            case 35:
                onTouchPauseMenu(x, y);
                return;
            case 36:
            case 44:
                onTouchSaveSlots(x, y);
                return;
            case 37:
                onTouchLoadSlots(x, y);
                return;
            case 38:
                onTouchMusicMenu(x, y);
                return;
            case 39:
                onTouchHelpPage(x, y);
                return;
            case 40:
                handleMiscItemMenuTouch(x, y);
                return;
            case 41:
                handleMoveQuantityTouch(x, y);
                return;
            case 42:
                handleStorageBagMoveTargetTouch(x, y);
                return;
            case 43:
                handleStorageMoveTargetTouch(x, y);
                return;
            case 45:
                onTouchWorldMap(x, y);
                return;
            case 46:
                handleRewardChoiceTouch(x, y);
                return;
            case 47:
                handleInventoryTouch(x, y);
                return;
            case 48:
                handleShopGridTouch(x, y);
                return;
            case 49:
                onTouchQuestLog(x, y);
                return;
            case 50:
            // State 50 and unknown states ignore touches.
            default:
                return;
            case 51:
            case 52:
                // Clears the view and pending actions before the scene switch so nothing carries
                // over.
                resetPlayerProgress();
                resetActions();
                MainCanvas.instance.setScene((byte) 11, (byte) 3, true, true);
                return;
            case 53:
                onTouchSaveLoadMenu(x, y);
                return;
            case 54:
                onTouchQuitToMenu(x, y);
                return;
        }
    }

    public void steerPlayerOnPeacefulMap(int tx, int ty) {
        // Ties go to the horizontal axis. Touch points are moved into map coordinates by adding
        // the map offset.
        boolean moveHorizontally = (Math.abs(tx + cameraX - units[this.playerIndex].x)
                >= Math.abs(ty + cameraY - units[this.playerIndex].y));
        if (moveHorizontally) {
            // The comparison is done in whole 16 px tiles, so a touch inside the player's own tile
            // sends no key. For example, with the player's x 40 (tile 2), map x 50 (tile 3) sends -4 and map
            // x 47 sends nothing.
            int dx = (tx + cameraX) / 16;
            if (dx > units[this.playerIndex].x / 16) {
                handlePeacefulMapKey(0, -4);
            } else if ((tx + cameraX) / 16 < units[this.playerIndex].x / 16) {
                handlePeacefulMapKey(0, -3);
            }
        } else if ((ty + cameraY) / 16 > units[this.playerIndex].y / 16) {
            handlePeacefulMapKey(0, -2);
        } else if ((ty + cameraY) / 16 < units[this.playerIndex].y / 16) {
            handlePeacefulMapKey(0, -1);
        }
    }

    public void steerPlayerOnCombatMap(int tx, int ty) {
        // In role 1 with a trail creature, only the trail's box is tested. A miss there does not
        // fall back to the player's box.
        if (units[this.playerIndex].interaction == 1 && nearbyNpc != null) {
            // The hit box spans 16 x 48 px from 8 px left of the creature and 47 px above its
            // position, shifted to screen space by the map offset.
            if (isPointInRect(tx, ty, nearbyNpc.x - 8 - cameraX, nearbyNpc.y - 15 - 32 - cameraY, 16, 48)) {
                handleCombatMapKey(0, -5);
                return;
            }
        } else if (isPointInRect(tx, ty, units[this.playerIndex].x - 8 - cameraX, units[this.playerIndex].y - 15 - 32 - cameraY, 16, 48)) {
            handleCombatMapKey(0, -5);
            return;
        }
        boolean moveHorizontally = (Math.abs(tx + cameraX - units[this.playerIndex].x)
                >= Math.abs(ty + cameraY - units[this.playerIndex].y));
        if (moveHorizontally) {
            int dx = (tx + cameraX) / 16;
            if (dx > units[this.playerIndex].x / 16) {
                handleCombatMapKey(0, -4);
            } else if ((tx + cameraX) / 16 < units[this.playerIndex].x / 16) {
                handleCombatMapKey(0, -3);
            }
        } else if ((ty + cameraY) / 16 > units[this.playerIndex].y / 16) {
            handleCombatMapKey(0, -2);
        } else if ((ty + cameraY) / 16 < units[this.playerIndex].y / 16) {
            handleCombatMapKey(0, -1);
        }
    }

    private void onTouchPeacefulMap(int x, int y) {
        // Soft keys and toolbar buttons are tested before the map, so a tap on them never also
        // steers the player.
        if (MainCanvas.instance.isInRect(x, y, MainCanvas.screenWidth - 40 - softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handlePeacefulMapKey(rightSoftKey, 0);
        } else if (MainCanvas.instance.isInRect(x, y, 16 + softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handlePeacefulMapKey(leftSoftKey, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 146, MainCanvas.screenHeight - 17, 17, 17)) {
            handlePeacefulMapKey(42, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 170, MainCanvas.screenHeight - 17, 17, 17)) {
            handlePeacefulMapKey(35, 0);
        } else if (units[this.playerIndex].interaction == 1 && nearbyNpc != null
                && isPointInRect(x, y, nearbyNpc.x - 8 - cameraX, nearbyNpc.y - 15 - 32 - cameraY, 16, 48)) {
            handlePeacefulMapKey(0, -5);
        } else {
            boolean moveHorizontally = (Math.abs(x + cameraX - units[this.playerIndex].x)
                    >= Math.abs(y + cameraY - units[this.playerIndex].y));
            if (moveHorizontally) {
                int dx = (x + cameraX) / 16;
                if (dx > units[this.playerIndex].x / 16) {
                    handlePeacefulMapKey(0, -4);
                } else if ((x + cameraX) / 16 < units[this.playerIndex].x / 16) {
                    handlePeacefulMapKey(0, -3);
                }
            } else if ((y + cameraY) / 16 > units[this.playerIndex].y / 16) {
                handlePeacefulMapKey(0, -2);
            } else if ((y + cameraY) / 16 < units[this.playerIndex].y / 16) {
                handlePeacefulMapKey(0, -1);
            }
        }
    }

    private void onTouchCombatMap(int x, int y) {
        if (MainCanvas.instance.isInRect(x, y, MainCanvas.screenWidth - 40 - softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handleCombatMapKey(rightSoftKey, 0);
        } else if (MainCanvas.instance.isInRect(x, y, 16 + softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handleCombatMapKey(leftSoftKey, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 146, MainCanvas.screenHeight - 17, 17, 17)) {
            handleCombatMapKey(42, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 170, MainCanvas.screenHeight - 17, 17, 17)) {
            handleCombatMapKey(35, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 50, MainCanvas.screenHeight - 17, 17, 17)) {
            handleCombatMapKey(49, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 75, MainCanvas.screenHeight - 17, 17, 17)) {
            handleCombatMapKey(51, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 98, MainCanvas.screenHeight - 17, 17, 17)) {
            handleCombatMapKey(55, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 123, MainCanvas.screenHeight - 19 - 4, 17, 17)) {
            handleCombatMapKey(57, 0);
        } else {
            if (units[this.playerIndex].interaction == 1 && nearbyNpc != null) {
                if (isPointInRect(x, y, nearbyNpc.x - 8 - cameraX, nearbyNpc.y - 15 - 32 - cameraY, 16, 48)) {
                    handleCombatMapKey(0, -5);
                    return;
                }
            } else if (isPointInRect(x, y, units[this.playerIndex].x - 8 - cameraX, units[this.playerIndex].y - 15 - 32 - cameraY, 16, 48)) {
                handleCombatMapKey(0, -5);
                return;
            }
            boolean moveHorizontally = (Math.abs(x + cameraX - units[this.playerIndex].x)
                    >= Math.abs(y + cameraY - units[this.playerIndex].y));
            if (moveHorizontally) {
                int dx = (x + cameraX) / 16;
                if (dx > units[this.playerIndex].x / 16) {
                    handleCombatMapKey(0, -4);
                } else if ((x + cameraX) / 16 < units[this.playerIndex].x / 16) {
                    handleCombatMapKey(0, -3);
                }
            } else if ((y + cameraY) / 16 > units[this.playerIndex].y / 16) {
                handleCombatMapKey(0, -2);
            } else if ((y + cameraY) / 16 < units[this.playerIndex].y / 16) {
                handleCombatMapKey(0, -1);
            }
        }
    }

    private void onTouchSystemMenu(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 28, dialogY + 22, 154, 162, 6, true);
        // The row mapping runs before the soft-key tests, so a soft-key tap still passes through
        // computeScrollTarget.
        this.menuRow = computeScrollTarget(6, idx, 6, this.menuRow, true, (byte) 3);
        // The soft keys are the 19 x 19 bottom corners of the panel, at dialogY + 204 - 19 + 3 =
        // dialogY + 188.
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) {
            handleSystemMenuKey(leftSoftKey, 0);
            return;
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) {
            handleSystemMenuKey(rightSoftKey, 0);
        }
    }

    private void onTouchStatusPanel(int x, int y) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                // A 2 x 2 grid of 11 px cells with a 13 px column pitch and a 16 px row pitch, so
                // no two cells overlap. The first tap selects a cell, and a repeat tap activates
                // it with -5.
                if (isPointInRect(x, y, dialogX + 150 + i * 13, dialogY + 117 + j * 16, 11, 11)) {
                    if (this.cursorCol == i && this.cursorRow == j) {
                        handleStatusKey(0, -5);
                    } else {
                        this.cursorCol = i;
                        this.cursorRow = j;
                    }
                }
            }
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleStatusKey(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleStatusKey(rightSoftKey, 0);
    }

    private void onTouchSaveSlots(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 12, dialogY + 63, 154, 100, 2, true);
        if (idx >= 0) {
            // selectedSlot is static, so the selection is shared with every other screen that uses
            // it.
            if (selectedSlot != idx) selectedSlot = (byte) idx;
            else handleSaveSlotKey(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleSaveSlotKey(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleSaveSlotKey(rightSoftKey, 0);
    }

    private void onTouchLoadSlots(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 12, dialogY + 63, 154, 100, 2, true);
        if (idx >= 0) {
            if (selectedSlot != idx) selectedSlot = (byte) idx;
            else handleLoadSlotSelect(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleLoadSlotSelect(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleLoadSlotSelect(rightSoftKey, 0);
    }

    private void onTouchQuestLog(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 27, dialogY + 40, 126, 23, 2, false);
        // A new frame is built only when the selection actually changes. Column 0 uses cursorRow
        // directly, while other columns offset it by firstTabCount and only when firstTabCount leaves rows to
        // read.
        if (idx >= 0 && this.cursorCol != idx) {
            this.cursorCol = (byte) idx;
            if (this.cursorCol == 0 && firstTabCount > 0) messageLines = Renderer.textRenderer.wrapText(textTables[14][questLogIds[this.cursorRow]], 156);
            else if (this.cursorCol == 1 && questLogIds.length - firstTabCount > 0) messageLines = Renderer.textRenderer.wrapText(textTables[14][questLogIds[this.cursorRow + firstTabCount]], 156);
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX + 88 - 7, dialogY + 70, 13, 12)) handleQuestLogKey(0, -1);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 88 - 7, dialogY + 70 + 105 - 13, 13, 12)) handleQuestLogKey(0, -2);
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleQuestLogKey(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleQuestLogKey(rightSoftKey, 0);
    }

    private void onTouchPauseMenu(int x, int y) {
        // This panel is 170 px tall and is centred on its own, not on dialogY, so its soft keys sit
        // at its own bottom: 170 - 19 + 3 = 154 px down.
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 28, (MainCanvas.screenHeight - 170) / 2 + 27, 120, 120, 4, true);
        if (idx >= 0) {
            if (this.menuRow != idx) menuRow = (byte) idx;
            else handlePauseMenu(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, (MainCanvas.screenHeight - 170) / 2 + 170 - 19 + 3, 19, 19)) handlePauseMenu(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, (MainCanvas.screenHeight - 170) / 2 + 170 - 19 + 3, 19, 19)) handlePauseMenu(rightSoftKey, 0);
    }

    private void onTouchSaveLoadMenu(int x, int y) {
        // The panel here is 110 px tall and holds two rows. The first tap selects a row and a
        // repeat tap confirms with -5.
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 28, (MainCanvas.screenHeight - 110) / 2 + 27, 120, 70, 2, true);
        if (idx >= 0) {
            if (this.choiceIndex != idx) choiceIndex = (byte) idx;
            else handleSaveLoadMenu(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleSaveLoadMenu(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleSaveLoadMenu(rightSoftKey, 0);
    }

    private void onTouchMusicMenu(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, dialogX + 28, (MainCanvas.screenHeight - 110) / 2 + 27, 120, 70, 2, true);
        if (idx >= 0) {
            if (this.choiceIndex != idx) choiceIndex = (byte) idx;
            else handleMusicMenu(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleMusicMenu(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleMusicMenu(rightSoftKey, 0);
    }

    private void onTouchHelpPage(int x, int y) {
        // the scroll arrows only work while there are more pages to show
        if (textBlockPageLines[choiceIndex] < textBlocks[choiceIndex].length) {
            if (MainCanvas.instance.isInRect(x, y, dialogX + 88 - 7, dialogY + 30, 13, 12)) handleHelpPage(0, -1);
            if (MainCanvas.instance.isInRect(x, y, dialogX + 88 - 7, dialogY + 30 + 158 - 12, 13, 12)) handleHelpPage(0, -2);
        }
        // The two page buttons work whatever the page count is.
        if (MainCanvas.instance.isInRect(x, y, dialogX + 63, dialogY + 182 + 5, 11, 11)) handleHelpPage(0, -3);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 63 + 45, dialogY + 182 + 5, 11, 11)) handleHelpPage(0, -4);
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleHelpPage(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleHelpPage(rightSoftKey, 0);
    }

    private void onTouchQuitToMenu(int x, int y) {
        // These soft keys sit in the screen corners rather than on the panel.
        if (MainCanvas.instance.isInRect(x, y, 0, 0 + MainCanvas.screenHeight - 19, 19, 19)) handleQuitToMenu(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, 0 + MainCanvas.screenWidth - 19, 0 + MainCanvas.screenHeight - 19, 19, 19)) handleQuitToMenu(rightSoftKey, 0);
    }

    private void onTouchWorldMap(int x, int y) {
        // Four 18 px arrows: -1 at the top, -2 at the bottom, -3 on the left and -4 on the right
        // of the panel.
        if (MainCanvas.instance.isInRect(x, y, dialogX + 82, dialogY + 15, 18, 18)) handleMapScroll(0, -1);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 82, dialogY + 204 - 36, 18, 18)) handleMapScroll(0, -2);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 5, dialogY + 100, 18, 18)) handleMapScroll(0, -3);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 5 - 18, dialogY + 100, 18, 18)) handleMapScroll(0, -4);
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleMapScroll(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleMapScroll(rightSoftKey, 0);
    }

    private void onTouchSkillGrid(int x, int y) {
        for (int r = 0; r < GameData.skillGrid.length; r++) {
            for (int c = 0; c < GameData.skillGrid[r].length; c++) {
                // each row is split into a left and a right half of cells
                if (GameData.skillGrid[r][c][1] >= 0 && isPointInRect(x, y, dialogX + (c < GameData.skillGrid[r].length / 2 ? 14 : 94) + c % (GameData.skillGrid[r].length / 2) * 23, dialogY + 26 + r * 36, 23, 23)) {
                    // The first tap on a cell selects it, and a second tap on the same cell
                    // confirms with -5.
                    if (this.cursorCol == c && this.cursorRow == r) {
                        handleSkillGridKey(0, -5);
                    } else {
                        this.cursorCol = c;
                        this.cursorRow = r;
                    }
                }
            }
        }
        if (MainCanvas.instance.isInRect(x, y, dialogX, dialogY + 204 - 19 + 3, 19, 19)) handleSkillGridKey(leftSoftKey, 0);
        if (MainCanvas.instance.isInRect(x, y, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19)) handleSkillGridKey(rightSoftKey, 0);
    }

	private int scrollOffset;

  private void handleSkillOptionsTouch(int px, int py) {
    // index of the touched cell, or negative when no cell was hit
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 80, 48, 48, 3, true);
    // A tap on a new entry only moves the cursor. A second tap on the entry already selected
    // forwards (0, -5).
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleSkillOptionsKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 76 + 18, 18, 18))
      handleSkillOptionsKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 76 + 18, 18, 18))
      handleSkillOptionsKey(this.rightSoftKey, 0); 
  }
  
  private void handleSkillDescriptionTouch(int px, int py) {
    // Only the 13 by 12 box, centred across the screen 29 px below the middle, sends (0, -2). A
    // tap anywhere else on the screen sends (rightSoftKey, 0).
    if (MainCanvas.instance.isInRect(px, py, (MainCanvas.screenWidth - 12) / 2, (MainCanvas.screenHeight) / 2 + 29, 13, 12)) {
      handleSkillDescriptionKey(0, -2);
    } else {
      handleSkillDescriptionKey(this.rightSoftKey, 0);
    } 
  }
  
  private void handleItemDescriptionTouch(int px, int py) {
    // Same split as the close button: any tap outside the small box sends (rightSoftKey, 0).
    if (MainCanvas.instance.isInRect(px, py, (MainCanvas.screenWidth - 12) / 2, (MainCanvas.screenHeight) / 2 + 29, 13, 12)) {
      handleItemDescriptionKey(0, -2);
    } else {
      handleItemDescriptionKey(this.rightSoftKey, 0);
    } 
  }
  
  private void handleHotkeyTouch(int px, int py) {
    // This panel tracks slotCursor rather than cursor. The same two-tap rule applies to its 4
    // cells.
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 35 + 5, dialogY + 62 + 32, 96, 23, 4, false);
    if (index >= 0) {
      if (this.slotCursor != index) {
        this.slotCursor = (byte)index;
      } else {
        handleHotkeyKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 76, 18, 18))
      handleHotkeyKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 76, 18, 18))
      handleHotkeyKey(this.rightSoftKey, 0); 
  }
  
  private void handleInventoryTouch(int px, int py) {
    for (int row = 0; row < GameData.inventoryGrid.length; row++) {
      for (int col = 0; col < (GameData.inventoryGrid[row]).length; col++) {
        if (GameData.inventoryGrid[row][col][1] >= 1 && 
          MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, dialogY + 10 + row * 24, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleInventoryPage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
            if (this.cursorRow < 4) {
              // Rows 0 to 3 take the item from the current unit's inventory. The cell's second
              // value is a 1-based slot, so 1 selects inventory[0]. Cells holding 0 never get here
              // because of the >= 1 test above.
              selectedItem = this.units[this.playerIndex].equipment[(GameData.inventoryGrid[this.cursorRow][this.cursorCol])[1] - 1];
            } else if (bagItems.size() > 0 && (this.cursorRow - 4) * (GameData.inventoryGrid[this.cursorRow]).length + this.cursorCol < bagItems.size()) {
              selectedItem = (Item)bagItems.elementAt((this.cursorRow - 4) * (GameData.inventoryGrid[this.cursorRow]).length + this.cursorCol);
            } else {
              selectedItem = null;
            } 
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleInventoryPage(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleInventoryPage(this.rightSoftKey, 0); 
  }
  
  private void handleBagMoveTargetTouch(int px, int py) {
    for (int row = 0; row < GameData.inventoryGrid.length; row++) {
      for (int col = 0; col < (GameData.inventoryGrid[row]).length; col++) {
        // Cells with a first value of 0 are skipped, so only the remaining cells of grid can take
        // the cursor here.
        if (GameData.inventoryGrid[row][col][1] >= 1 && GameData.inventoryGrid[row][col][0] != 0 && 
          MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, dialogY + 10 + row * 24, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleBagMovePage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleBagMovePage(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleBagMovePage(this.rightSoftKey, 0); 
  }
  
  private void handleFixedEquipmentMenuTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, dialogX + 64, dialogY + 96, 48, 12))
      handleFixedEquipmentMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 56, 19, 19))
      handleFixedEquipmentMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 56, 19, 19))
      handleFixedEquipmentMenu(this.rightSoftKey, 0); 
  }
  
  private void handleUsableItemMenuTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 46 + 2 + 20, 48, 80, 5, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleFiveOptionMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 45, 19, 19))
      handleFiveOptionMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 45, 19, 19))
      handleFiveOptionMenu(this.rightSoftKey, 0); 
  }
  
  private void handleQuickSlotTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 35 + 5 + 11, dialogY + 62 + 32, 102, 23, 2, false);
    if (index >= 0) {
      if (this.slotCursor != index) {
        this.slotCursor = (byte)index;
      } else {
        handleQuickSlotKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 76, 18, 18))
      handleQuickSlotKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 76, 18, 18))
      handleQuickSlotKey(this.rightSoftKey, 0); 
  }
  
  private void handleMiscItemMenuTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 80, 48, 48, 3, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleThreeOptionMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 56, 18, 18))
      handleThreeOptionMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 56, 18, 18))
      handleThreeOptionMenu(this.rightSoftKey, 0); 
  }
  
  private void handleBagEquipmentMenuTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 46 + 2 + 20, 48, 64, 4, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleBagEquipmentMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 45, 19, 19))
      handleBagEquipmentMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 45, 19, 19))
      handleBagEquipmentMenu(this.rightSoftKey, 0); 
  }
  
  private void handleUpgradeOfferTouch(int px, int py) {
    // On a 320 px screen, (320 - 74) / 2 = 123, so the buttons sit at y = 320 - 123 - 14 = 183.
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 74) / 2 - 14, 19, 19))
      handleSmithUpgradeKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 74) / 2 - 14, 19, 19))
      handleSmithUpgradeKey(this.rightSoftKey, 0); 
  }
  
  private void handleWornItemMenuTouch(int px, int py) {
    // Two options, drawn by drawTwoOptionMenu 16 px apart from dialogY + 88: the 2-row box of
    // state 19's menu.
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 46 + 16 + 2 + 20, 48, 32, 2, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleWornItemMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 45, 19, 19))
      handleWornItemMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 45, 19, 19))
      handleWornItemMenu(this.rightSoftKey, 0); 
  }
  
  private void handleRewardChoiceTouch(int px, int py) {
    // completedMission starts at -1, so it must hold a valid missions index before this runs, or the
    // array read throws. The area is 47 px tall per entry, so a group with 3 entries covers 141
    // px.
    int index = MainCanvas.hitTestGrid(px, py, dialogX + this.listOffsetX + 78, dialogY + this.listOffsetY + 5 + 21, 120, missions[completedMission].rewards.length * 47, missions[completedMission].rewards.length, true);
    if (index >= 0) {
      if (this.choiceIndex != index) {
        this.choiceIndex = (byte)index;
      } else {
        handleRewardChoice(0, -5);
      } 
    } 
  }
  
  private void handleShopGridTouch(int px, int py) {
    for (int row = 0; row < GameData.shopLayout.length; row++) {
      for (int col = 0; col < (GameData.shopLayout[row]).length; col++) {
        // Only cells whose second value is 1 take touches. A first value of 0 places the cell in
        // the upper block, any other value in the lower block.
        if (GameData.shopLayout[row][col][1] == 1) {
          int cellY;
          if (GameData.shopLayout[row][col][0] == 0) {
            cellY = dialogY + 16 + row * 22;
          } else {
            cellY = dialogY + 113 + (row - 3) * 22;
          } 
          if (MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, cellY, 18, 18))
            if (this.cursorCol == col && this.cursorRow == row) {
              handleShopKey(0, -5);
            } else {
              this.cursorCol = col;
              this.cursorRow = row;
              if (this.cursorRow < 3) {
                // Rows 0 to 2 map to shopItems and rows from 3 on map to bagItems, each row by row
                // within its own block. With 9 cells per row, row 1 col 4 gives shopItems index
                // 13.
                if (shopItems.size() > 0 && this.cursorRow * GameData.shopLayout[this.cursorRow].length + this.cursorCol < shopItems.size()) {
                  selectedItem = (Item)shopItems.elementAt(this.cursorRow * GameData.shopLayout[this.cursorRow].length + this.cursorCol);
                } else {
                  selectedItem = null;
                } 
              } else if (bagItems.size() > 0 && (this.cursorRow - 3) * GameData.shopLayout[this.cursorRow].length + this.cursorCol < bagItems.size()) {
                selectedItem = (Item)bagItems.elementAt((this.cursorRow - 3) * GameData.shopLayout[this.cursorRow].length + this.cursorCol);
              } else {
                selectedItem = null;
              } 
            }  
        } 
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleShopKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleShopKey(this.rightSoftKey, 0); 
  }
  
  private void handleShopItemMenuTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 46 + 16 + 2 + 20, 48, 32, 2, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleShopItemMenuKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 56, 19, 19))
      handleShopItemMenuKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 56, 19, 19))
      handleShopItemMenuKey(this.rightSoftKey, 0); 
  }
  
  private void handleShopBagItemMenuTouch(int px, int py) {
    // drawShopBagItemMenu draws its three options from dialogY + 78 + 2.
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 78 + 2, 48, 48, 3, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleShopBagItemMenuKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 56, 19, 19))
      handleShopBagItemMenuKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 56, 19, 19))
      handleShopBagItemMenuKey(this.rightSoftKey, 0); 
  }
  
  private void handleBuyQuantityTouch(int px, int py) {
    // On a 320 px screen, (320 - 37) / 2 = 141 after integer division, so the corner buttons sit
    // at y = 164 and the middle ones at y = 153.
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleBuyItems(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleBuyItems(this.rightSoftKey, 0); 
    // The two narrow 7 by 13 targets send (0, -3) and (0, -4). On a 240 px screen they start at x
    // = 70 and x = 115.
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 - 30, (MainCanvas.screenHeight - 37) / 2 + 12, 7, 13))
      handleBuyItems(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 5, (MainCanvas.screenHeight - 37) / 2 + 12, 7, 13))
      handleBuyItems(0, -4); 
  }
  
  // State 23 draws the same panel as state 21 (drawTradeQuantityBar), so the targets are the same.
  private void handleSellQuantityTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleSellItems(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleSellItems(this.rightSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 - 30, (MainCanvas.screenHeight - 37) / 2 + 12, 7, 13))
      handleSellItems(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 5, (MainCanvas.screenHeight - 37) / 2 + 12, 7, 13))
      handleSellItems(0, -4); 
  }
  
  private void handleStorageGridTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        if (GameData.storageLayout[row][col][1] == 1) {
          int cellY;
          if (GameData.storageLayout[row][col][0] == 0) {
            // The upper block counts rows from 1: row 1 sits 39 px below the dialog top, row 2
            // sits 61 px below, and row 0 lands at 17.
            cellY = dialogY + 31 + (row - 1) * 22 + 8;
          } else {
            // The lower block counts rows from 3, so row 3 sits 116 px below the dialog top and
            // each later row 22 px further down.
            cellY = dialogY + 122 + (row - 3) * 22 - 6;
          } 
          if (MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, cellY, 18, 18))
            if (this.cursorCol == col && this.cursorRow == row) {
              handleStorageKey(0, -5);
            } else {
              this.cursorCol = col;
              this.cursorRow = row;
              if (this.cursorRow < 3) {
                // Rows 0 to 2 read storageItems at row * rowLength + col + storagePage * 19, minus one
                // for every row after the first. With 10-cell rows, storagePage 1, row 1 and col 2,
                // that gives 10 + 2 + 19 - 1 = 30. The size check keeps elementAt in range and
                // leaves selectedItem null past the end.
                if (storageItems.size() > 0 && this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.storagePage * 19 + ((this.cursorRow == 0) ? 0 : -1) < storageItems.size()) {
                  selectedItem = (Item)storageItems.elementAt(this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.storagePage * 19 + ((this.cursorRow == 0) ? 0 : -1));
                } else {
                  selectedItem = null;
                } 
              } else if (bagItems.size() > 0 && (this.cursorRow - 3) * GameData.storageLayout[this.cursorRow].length + this.cursorCol < bagItems.size()) {
                selectedItem = (Item)bagItems.elementAt((this.cursorRow - 3) * GameData.storageLayout[this.cursorRow].length + this.cursorCol);
              } else {
                selectedItem = null;
              } 
            }  
        } 
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleStorageKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleStorageKey(this.rightSoftKey, 0); 
  }
  
  private void handleStorageBagMoveTargetTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        // Only lower-block cells, with a non-zero first value, take touches. Each sits at 116 +
        // (row - 3) * 22 px below the dialog top.
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] != 0 && 
          MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, dialogY + 122 + (row - 3) * 22 - 6, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleStorageBagMovePage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleStorageBagMovePage(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleStorageBagMovePage(this.rightSoftKey, 0); 
  }
  
  private void handleDepositTargetTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        // Only upper-block cells, with first value 0, take touches here. They are laid out from 16
        // px below the dialog top in 22 px steps.
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] == 0 && 
          MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, dialogY + 16 + row * 22, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleDepositTargetKey(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleDepositTargetKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleDepositTargetKey(this.rightSoftKey, 0); 
  }
  
  private void handleStorageBagItemMenuTouch(int px, int py) {
    // drawStorageBagItemMenu draws its four options from dialogY + 46 + 2 + 30.
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 46 + 2 + 30, 48, 64, 4, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleStorageBagItemMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 56, 19, 19))
      handleStorageBagItemMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 56, 19, 19))
      handleStorageBagItemMenu(this.rightSoftKey, 0); 
  }
  
  private void handleDepositQuantityTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleDepositQuantityKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleDepositQuantityKey(this.rightSoftKey, 0); 
    // These middle targets are 19 px square, unlike the narrow ones in handleBuyQuantityTouch. On a 240
    // px screen they start at x = 109 and x = 145.
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 + 9, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      handleDepositQuantityKey(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 + 25, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      handleDepositQuantityKey(0, -4); 
  }
  
  private void handleMoveQuantityTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19)) {
      // With rowOffset 0, every footer button goes to handleStorageMoveQuantityKey; with any other value, it
      // goes to handleBagMoveQuantityKey. The argument pairs stay the same either way.
      if (this.rowOffset == 0) {
        handleStorageMoveQuantityKey(this.leftSoftKey, 0);
      } else {
        handleBagMoveQuantityKey(this.leftSoftKey, 0);
      } 
    }
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19)) {
      if (this.rowOffset == 0) {
        handleStorageMoveQuantityKey(this.rightSoftKey, 0);
      } else {
        handleBagMoveQuantityKey(this.rightSoftKey, 0);
      } 
    }
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 + 9, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19)) {
      if (this.rowOffset == 0) {
        handleStorageMoveQuantityKey(0, -3);
      } else {
        handleBagMoveQuantityKey(0, -3);
      } 
    }
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 + 25, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19)) {
      if (this.rowOffset == 0) {
        handleStorageMoveQuantityKey(0, -4);
      } else {
        handleBagMoveQuantityKey(0, -4);
      } 
    }
  }
  
  private void handleStorageItemMenuTouch(int px, int py) {
    // drawStorageItemMenu draws its four options from dialogY + 46 + 2 + 30.
    int index = MainCanvas.hitTestGrid(px, py, dialogX + 64, dialogY + 46 + 2 + 30, 48, 64, 4, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleStorageItemMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 36, dialogY + 204 - 56, 19, 19))
      handleStorageItemMenu(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 55, dialogY + 204 - 56, 19, 19))
      handleStorageItemMenu(this.rightSoftKey, 0); 
  }
  
  private void handleUpgradeResultTouch(int px, int py) {
    // On a 320 px screen, y = (320 - 52) / 2 + 41 = 175. Both edge buttons make the same
    // changeState call.
    if (MainCanvas.instance.isInRect(px, py, 0, (MainCanvas.screenHeight - 32 - 20) / 2 + 55 - 19 + 5, 19, 19))
      changeState(this.currentState, false, (byte)2, false); 
    if (MainCanvas.instance.isInRect(px, py, 0 + MainCanvas.screenWidth - 19, (MainCanvas.screenHeight - 32 - 20) / 2 + 55 - 19 + 5, 19, 19))
      changeState(this.currentState, false, (byte)2, false); 
  }
  
  private void handleWithdrawTargetTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] != 0 && 
          MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, dialogY + 122 + (row - 3) * 22 - 6, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleWithdrawTargetKey(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleWithdrawTargetKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleWithdrawTargetKey(this.rightSoftKey, 0); 
  }
  
  private void handleStorageMoveTargetTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        // Upper-block cells, where drawStorageScreen draws them: 16 px below the dialog top, in 22 px
        // steps.
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] == 0 && 
          MainCanvas.instance.isInRect(px, py, dialogX + 19 + col * 20, dialogY + 16 + row * 22, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleStorageMovePage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, dialogX, dialogY + 204 - 19 + 3, 19, 19))
      handleStorageMovePage(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, dialogX + 176 - 19, dialogY + 204 - 19 + 3, 19, 19))
      handleStorageMovePage(this.rightSoftKey, 0); 
  }
  
  private void handleWithdrawQuantityTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleWithdrawQuantityKey(this.leftSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleWithdrawQuantityKey(this.rightSoftKey, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 + 9, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      handleWithdrawQuantityKey(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 + 25, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      handleWithdrawQuantityKey(0, -4); 
  }
  
  public void openWebsite() {
    try {
      // platformRequest throws ConnectionNotFoundException when the device cannot handle the URL.
      // This code only prints the trace, so the screen stays as it was. The boolean result, which
      // is true when the MIDlet must exit before the request runs, is not read.
      GameMidlet.instance.platformRequest("http://3g.mobilegames.example");
    } catch (ConnectionNotFoundException e) {
      e.printStackTrace();
    } 
  }
}
