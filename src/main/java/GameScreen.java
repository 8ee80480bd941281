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
	public static int mapIndex;
	public static int optionIndex;
	public static int counter;
	public static int focusX;
	public static int focusY;
	public boolean localBusy;
	public boolean heroDead;
	public byte heroAction = -1;
	public byte heroState = -1;
	public byte heroSubState = -1;

		private Vector gems = new Vector();
		private byte updateGems;
		private Vector specialAttacks = new Vector();
		   
		public Image[] actSpr;
		       
		private int charBoxHeight;               
		private int itemsPerPage;
		private int charRects;
		private int charBoxSize;
		private int UISpacing;
		private int itemsTotal;
		private int containerHeight;
		private int arrowTimer;                
		// one flag bit per object, 31 bits per int
		public static int[] freeSlotIndex = new int[GameData.objectCount / 31 + (GameData.objectCount % 31 == 0 ? 0 : 1)];
		static long lastFPSCheckTime;
		private byte maxAnimFrames2;           
		private int[] soundTimers;
		public int mapHeight;
		public int mapWidth;
		public byte tileHeight;
		public byte tileWidth;
		public Image[] tileSets;
		private short[][] tileMap;
		public boolean[][] tileCollision;
		private Entity[] entitySlots;
		private Effect[][] items;
		private byte bgTileSetId;
		byte[] auxData = null;
		byte[] extraData = null;
		byte[] profileData = null;
		byte[] itemDefData;
		byte[] spellDefData;
		int bgLen;
		int objectRecordSize;
		int recordSize;
		public static ItemDef[] itemDefs;
		public static EffectDef[] animationFrames;
		private int[] spriteIds;
		private int pathLength;
		private int pathPos;
		private int[] pathCache;
		private int[] rgbData;
		private static Entity[] unitGrid;
		private boolean bufferReady;
		public Image backBuffer;
		private Graphics backBufferG;
		/**
		 * Screen width rounded down to whole 16-pixel tiles plus two tiles, e.g. 176 gives (11 +
		 * 2) * 16 = 208.
		 */
		private int bufferWidth = (MainCanvas.screenWidth / 16 + 2) * 16; 
		private int bufferHeight = (MainCanvas.screenHeight / 16 + 2) * 16; 
		private int bufferX;
		private int bufferY;
		private int bufferCol;
		private int bufferRow;
		private Vector[] layers0;
		private Vector[] layers1;
		private Vector[] layers2;
		private Vector[] layers3;
		private Vector[] layers4;
		public static int s_camera_x;
		public static int s_camera_y;
		private int minCameraX;
		private int maxCameraX;
		private int minCameraY;
		public int maxCameraY;
		public int verticalShift;
		private boolean cameraDirty;
		private int cameraSpeed;
		public boolean mapFocused;
		static int[][] gridCosts;
		public int[][] overlayTiles;
		public int[][] overlayFlags;
		public int cameraOffsetY = 60;
		/**
		 * x step for direction indexes 0 to 3.
		 */
		private byte[] directionDx = {-1, 0, 1, 0};
		static int[][][] pathNodes;
		static int[][] pathLinks;
		static int[][][] pathEdges;
		static int pathNodeCount;
		static int[] pathNodeCounts;
		static int pathCount;
		static int[] pathCosts;
	
	public Vector effects = new Vector();
	public Vector gemList = new Vector();
	public Vector projectiles = new Vector();
	public Vector actors = new Vector();
	public Vector projectiles1 = new Vector();
	public int panelX;
	private int shakeDuration;
	private int shakeTimer;
	private final byte idleState;
	private final byte activeState;
	public Vector actions;
	public int actionCount;
	public int actionDelay;
	int bagCapacity;
	private Vector floatingTextsList;
	public static Item selectedWeapon;
	public static Item draggedWeapon;
	public static Vector weaponsDrop = new Vector();
	public static Vector weaponsInventory = new Vector();
	public static Vector weaponsWillBeUpgraded = new Vector();
	public static Enumeration weaponsSelection;
	public static Item selectedWeaponDrop;
	public static int weaponsDropNo = 21;
	/**
	 * Centers a 176 by 204 area, e.g. a 240-pixel-wide screen gives 32. It goes negative on
	 * smaller screens.
	 */
	static int leftBoundary = (MainCanvas.screenWidth - 176) / 2;
	static int topBoundary = (MainCanvas.screenHeight - 204) / 2;
	private int maxRects;
	private int animationIndex;
	private int frameIndex;
	private int guardCooldown;
	private int collisionsCount;
	private int meleeCooldown;
	private int guardPower;
	private int specialMeter;
	private int rangedCooldown;
	private int scrollPosition;
	private int lastDirection;
	public static Image numbers;
	private Vector deferredActions;
	private byte[] consumablesResetStats;
	private short[] ammoLengths;
	private short[] incLength;
	private short[][] consumablesResetStatsList;
	public int dyHoldOffsetY;
	private int dxHoldOffsetX;
	private int touchHolding;
	private int lastKeyCode;

	public final static byte[] exitIndices = {0x00, 0x00, 0x00, 0x00, 0x0E, 0x04, 0x00, 0x00, 0x12, 0x01, 0x00, 0x00, 0x00, 0x05, 0x09, 0x05,
	0x00, 0x00, 0x00, 0x00, 0x05, 0x04, 0x13, 0x01, 0x00, 0x00, 0x14, 0x02, 0x00, 0x00 };
	public final static short[] exitPositions = {0x0000, 0x0000, 0x0001, 0x1000, -0x0002, 0x0002, -0x0003, 0x4000, -0x0004, 0x5000, -0x0003,
	0x4000, -0x0004, 0x5000, -0x0005, 0x0000, -0x0002, 0x0002, -0x0005, 0x0000, -0x0006, 0x0002, 0x0002, 0x0002, 0x0003, 0x0002, 0x0004, 0x0002,
	0x0005, 0x0000, 0x0002, 0x0000, 0x0003, 0x0000, 0x0004, 0x0000, 0x0006, 0x0001, 0x0000, 0x0001, 0x0014, 0x0000, 0x0050, 0x0001};
	public final static short[][] skillTree = 
	{
		{
			0x0096, 0x0064, 0x0005, 0x000A, 0x0006, 0x0028, 0x0000, 0x000C, 0x0007, 0x0050, 0x0000, 0x0014, 0x0008, 0x0028, 0x0000, 0x000E, 
			0x0003, -0x0001, -0x0001, -0x0001, 0x0004, -0x0001, -0x0001, -0x0001, 0x0005, 0x0009
		}
	};
	public final static short[] CHARACTERS =
	{
		0x0006, 0x0001, 0x0008, 0x0006, 0x0000, 0x0000, 0x000A, 0x0001, 0x0000, 0x0002, 0x0005, 0x0003,
		0x0002, 0x0005, 0x0004, 0x0002, 0x0005, 0x0005, 0x0007, 0x0002, 0x0000, 0x0007, 0x0003, 0x0001,
		0x0007, 0x0004, 0x0002, 0x000B, 0x0000, 0x0000
	};

	private Vector activeNodes;
	private Vector effectList;

	private int menuOffset;

	public static Mission[] sequences;
	public Vector activeMissions;
	public static Creature currentCreature;
	public int activeSlot;
	public static short currentEventId = -1;
	public static Animator[] objectRecords = new Animator[GameData.objectCount];
	boolean recordsDirty;
	public byte activeTab;
	public Vector floatingTexts;
	int[] valueBuffer;
	int valueCount;
	public byte pendingAction;
	public ActionStep[] partyActors;
	public byte[] partyOrder;
	public static short eventParam;
	public static boolean eventActive;
	public static byte eventType;
	public static boolean eventDone;
	int dragX;
	int dragY;
	static int frameCounter;
	public MapScreen menu;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	private int scrollOffset;
	public static byte[] slotFlags = new byte[2];
	public static long[] slotTimes = new long[2];
	public static short[] slotLevels = new short[2];
	public static short[] slotMaps = new short[2];
	public static byte currentSlot;
	public int[][] statTable;
	public boolean[] statFlags;
	static int statCount;
	int clipLeft;
	int clipTop;

	public GameScreen()
	{
		idleState = 0;activeState = 1;
		actions = new Vector();
		
		bagCapacity = 0;
		floatingTextsList = new Vector();
		deferredActions = new Vector();
		activeNodes = new Vector();
		effectList = new Vector();
		activeMissions = new Vector();
		activeSlot = -1;
		floatingTexts = new Vector();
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
			units[i].phase = 0;
			units[i].path = Combat.createState(1);
			units[i].pathIndex = 0;
			units[i].visible = true;
		}
		// Sets both actorSlots[0] and playerIndex. loadGeneralBin gives unit 0 startIndex 0, and
		// the byte cast needs startIndex below 128.
		actorSlots[0] = playerIndex = (byte) units[0].startIndex;
		
		units[playerIndex].moving = true;
		units[playerIndex].visible = true;
		units[playerIndex].ready = true;
	}
	
	
	public void markAllUnlocked()
	{
		int i;
		
		for (i=0; i<Creature.visibleFlags.length; i++)
		{
			Creature.visibleFlags[i] = true;
		}
		for (i=0; i<Creature.enabledFlags.length; i++)
		{
			Creature.enabledFlags[i] = true;
		}
	}
	
		   
	public void createBackBuffer()
	{
		bufferReady = true;
		
		// Dropping the old image first lets it be reclaimed before the new one is allocated.
		backBuffer = null;
		
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
	
		backBufferG = backBuffer.getGraphics();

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
		removeEntity(units[playerIndex], units[playerIndex].gridCol);
		placeEntity(units[playerIndex], focusX, focusY, (byte) counter, (byte) 0);
		setFocus(units[playerIndex].x, units[playerIndex].y);
		units[playerIndex].setFlagState(0, true);
		// Only a moving player is put back into unitGrid; otherwise it stays out of every bucket.
		if (!units[playerIndex].moving)
		{
			return;
		}
		pushEntity(units[playerIndex], units[playerIndex].gridCol);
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
				tileSets = new Image[bitmaskCount];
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
						tileSets[i] = Image.createImage(Effect.data[i][3], Effect.data[i][4]);
						Graphics g = tileSets[i].getGraphics();
						// A sixth value, when present, is the drawRegion transform; shorter
						// records draw untransformed.
						int p = r < 6 ? 0 : Effect.data[i][5];
						
						g.drawRegion(Effect.images[Effect.data[i][0]] ,
								Effect.data[i][1], Effect.data[i][2], Effect.data[i][3], Effect.data[i][4], p, 0  ,0, 0);                    
					}               
				}
				
				// After pre-rendering, the background sheet is no longer held here, so background
				// regions must be drawn from tileSets, not Effect.images.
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
				tileWidth = b.readByte();    
				tileHeight = b.readByte();
				
				// tileWidth and tileHeight are tile counts, and each tile is 16 pixels, e.g. 40
				// columns give mapWidth 640.
				mapHeight = tileHeight * 16;
				mapWidth = tileWidth * 16;
				
				// Indexed [column][row]; the file stores the map column by column.
				tileMap = new short[tileWidth][tileHeight];
				
				for(int i = 0 ; i < tileWidth ; i++)
				{
					for(int j = 0 ; j < tileHeight ; j++)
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
		entity.setPhase(b1);
		entity.setPhaseAlt(b2);
		// The unitGrid bucket index comes from y, e.g. the default focusY 543 gives bucket 33.
		entity.gridRow = entity.gridCol = y/16;
		entity.x = x;
		entity.drawX = x;
		entity.y = y;
		entity.lastY = y;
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
		
				units[k].startIndex = (short) k;               
				units[k].kind = (short) b.readByte();
				units[k].hp = b.readShort();
				units[k].level = b.readByte();
				units[k].team = (short) b.readByte();
				units[k].id = b.readInt();
				// Reads and Combat calls alternate, and each call gets the unit as filled so far,
				// so moving a read across a call changes what the call sees.
				units[k].attackPower = units[k].defense = Combat.calcAttack(units[k]);
				units[k].maxHp = b.readShort();
				units[k].speed = units[k].range = Combat.calcDefense(units[k]);
				units[k].mana = b.readShort();
				units[k].baseStat = Combat.calcSpeed(units[k]);
				units[k].maxMana = b.readShort();
				units[k].energy = Combat.calcRange(units[k]);
				units[k].ammo = b.readShort();
				units[k].gold = (short) Combat.calcMaxHp(units[k]);
				units[k].experience = b.readShort();
				units[k].cooldown = (short) Combat.calcMaxMana(units[k]);
				units[k].turnCount = b.readByte();
				units[k].lifeTime = (byte) Combat.calcEnergy(units[k]);
				units[k].stamina = b.readByte();
				units[k].luck = (byte) Combat.calcGold(units[k]);
				units[k].reach = b.readByte();
				units[k].owner = Combat.calcOwner(units[k]);
				units[k].counts = new short[4];
				for (int i = 0; i<4;i++)
				{
					units[k].counts[i] = (short) b.readByte();
				}
				units[k].numSlots = (short) b.readByte();
				units[k].enabled = new boolean[Unit.itemTypeCount];
				units[k].used = new boolean[Unit.itemTypeCount];
				units[k].slots = new short[Unit.itemTypeCount][3];
				for (int i = 0; i<Unit.itemTypeCount;i++)
				{
					for (int p = 0; p < 3;p++)
					{
						units[k].slots[i][p] = -1;
					}
				}
				for (int i = 0; i<3;i++)
				{
					if (i < units[k].numSlots)
					{
						short index = (short) b.readByte();
						units[k].slots[index][0] = index;
						units[k].slots[index][1] = (short) b.readByte();
						units[k].slots[index][2] = 0;
						// Needs itemDefs and Unit.itemTypeCount loaded first, and the index from
						// the file must be below itemTypeCount.
						units[k].enabled[index] = units[k].slots[index][1] >= itemDefs[index].flags2;
						stepUnit(units[k], index, -1);
					}
					else
					{
						// The record always holds three slot pairs; unused pairs are still two
						// bytes in the file.
						b.skip(2);
					}
				}
				units[k].conditions = new byte[4][3];
				for (int i = 0; i<units[k].conditions.length;i++)
				{
					units[k].conditions[i][1] = b.readByte();
					// A negative value marks the condition unused, and its other two entries
					// become -1.
					if (units[k].conditions[i][1] >= 0)
					{
						units[k].conditions[i][0] = 0;
						units[k].conditions[i][2] = 0;
					}
					else
					{
						byte[] x = units[k].conditions[i];
						units[k].conditions[i][2] = -1;
						x[0] = -1;
					}
				}
				units[k].extras = new byte[2];
				for (int i = 0; i<units[k].extras.length;i++)
				{
					units[k].extras[i] = b.readByte();
				}
				for (int i = 0; i < units[k].itemIds.length; i++)
				{
					units[k].itemIds[i] = (short) b.readByte();
					// The count is 1 even for empty entries.
					units[k].itemCounts[i] = 1;
					if (units[k].itemIds[i] >= 0)
					{
						units[k].items[i] = new Item();
						units[k].items[i].setId(units[k].itemIds[i]);
						units[k].attachItem(units[k].items[i], i);
					}
				}
				// Every unit takes its icon from the player unit's first item, so that unit and
				// its item 0 must already be filled. With playerIndex 0 that happens on the first
				// pass.
				units[k].iconId = units[playerIndex].items[0].icon;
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
				units[playerIndex].items[i] = new Item();
				units[playerIndex].items[i].setId(units[playerIndex].itemIds[i]);
				units[playerIndex].attachItem(units[playerIndex].items[i], i);
			}
		}
		// Puts the first item's icon image into the tile set at the unit's iconId.
		Config.loader.setImage(ImageLoader.loadImage("/s/" + units[playerIndex].items[0].icon + ".png"), units[playerIndex].iconId);
	}
	
	
	public void linkListBuckets()
	{
		for(int i = 0; i<units[playerIndex].bucketA.length;i++)
		{
			// A negative id marks an empty entry, which is not linked.
			if (units[playerIndex].bucketA[i][0] >= 0)
			{
				linkToBucket(
						units[playerIndex].listA,
						animationFrames[units[playerIndex].bucketA[i][0]],
						units[playerIndex]);
			}
		}
		for(int i = 0; i<units[playerIndex].bucketB.length;i++)
		{
			if (units[playerIndex].bucketB[i][0] >= 0)
			{
				linkToBucket(
						units[playerIndex].listB,
						animationFrames[units[playerIndex].bucketB[i][0]],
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
			itemDefs[i].type = dis.readByte();
			itemDefs[i].subtype = dis.readByte();
			itemDefs[i].tier = dis.readByte();
			itemDefs[i].stackable = dis.readByte() == 1 ? true : false;
			itemDefs[i].price = dis.readByte();
			itemDefs[i].weight = dis.readByte();
			{
				itemDefs[i].ingredients = new byte[2][2];
				for (int j = 0;j<2;j++)
				{
					itemDefs[i].ingredients[j][0] = dis.readByte();
					itemDefs[i].ingredients[j][1] = dis.readByte();
				}
			}
			itemDefs[i].power = dis.readByte();
			itemDefs[i].durability = dis.readByte();
			itemDefs[i].strength = dis.readShort();
			itemDefs[i].agility = dis.readShort();
			itemDefs[i].wisdom = dis.readShort();
			itemDefs[i].magic = dis.readByte() == 1 ? true : false;
			itemDefs[i].charisma = dis.readShort();
			itemDefs[i].rarity = dis.readByte();
			itemDefs[i].value = dis.readByte();
			itemDefs[i].weightAlt = dis.readShort();
			itemDefs[i].sellable = dis.readByte() == 1 ? true : false;
			itemDefs[i].slotType = dis.readByte();
			itemDefs[i].flags1 = dis.readByte();
			itemDefs[i].flags2 = dis.readByte();
			itemDefs[i].flags3 = dis.readByte();
			itemDefs[i].flags4 = dis.readByte();
			itemDefs[i].rating = dis.readShort();
			itemDefs[i].cursed = dis.readByte() == 1 ? true : false;
			itemDefs[i].usable = dis.readByte() == 1 ? true : false;
			itemDefs[i].maxStack = dis.readByte();
			itemDefs[i].mod = dis.readByte();
			itemDefs[i].hpBonus = dis.readShort();
			itemDefs[i].mpBonus = dis.readShort();
			itemDefs[i].level = dis.readByte();
		}
	}
	
	
	public void loadSpellDefs() throws IOException 
	{

		ByteArrayInputStream bais = new ByteArrayInputStream(spellDefData, 0, spellDefData.length);
		DataInputStream dis = new DataInputStream(bais);
		
		// Spell records consume 20 bytes each and rely on the same shared objectRecordSize, so the
		// spell file must be the last one read before this call.
		int spellCount = spellDefData.length / objectRecordSize;
		animationFrames = new EffectDef[spellCount];
		for (int i = 0; i < spellCount; i++) {
			animationFrames[i] = new EffectDef();
			animationFrames[i].id = dis.readShort();
			animationFrames[i].type = dis.readByte();
			animationFrames[i].x = dis.readByte();
			animationFrames[i].y = dis.readByte();
			animationFrames[i].flags = dis.readShort();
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
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(profileData));
		// Each profile record is 1 + 2 + 10 = 13 bytes, so recordSize must be 13 for spriteIds to
		// line up. A recordSize of 0 throws ArithmeticException.
		spriteIds = new int[profileData.length / recordSize];

		for (int i = 0; i < spriteIds.length; i++)
		{
			dis.readByte();
			spriteIds[i] = dis.readShort();
			dis.skip(10);
		}
		dis.close();
	}

}
