import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{

  Graphics graphics;
  
  private Unit[] units;
  public byte playerIndex;
  public static int activeSprites;
  public static int currentMission;

  private Vector pendingItems = new Vector();
  private Vector bagItems2 = new Vector();

  public int mapData;
  public byte mapCols;

  public byte mapRows;
  public Image[] images;


  private short[][] tileMap;
  public boolean[][] cellFlags;
  private Entity[] entities;



  byte[] rawData = null;

  byte[] cache = null;

  byte[] actorData;

  int tick;

  int objectRecordSize;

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
   * Buffer is the screen size in 16-pixel tiles plus two spare tiles, back in pixels. A
   * 176-pixel-wide screen gives (11 + 2) << 4 = 208, so a partly scrolled edge column always has
   * room.
   */
  private int bufferWidth = ((MainCanvas.screenWidth / 16) + 2) << 4;
  private int bufferHeight = ((MainCanvas.screenHeight / 16) + 2) << 4;


  private int t_MinX;


  private int t_MinY;


  private int t_MaxX;


  private int t_MaxY;

  private Vector[] cellListsA;

  private Vector[] cellListsB;

  private Vector[] cellListsC;

  private Vector[] backLayers;

  private Vector[] cellListsE;

  public int step;

  private boolean anyHit;
  private int dragStartY;

  static int sharedValue;

  public Vector actions = new Vector();
  public Vector effects = new Vector();
  public Vector actors = new Vector();
  public Vector attackQueue = new Vector();
  public Vector actorsAlt = new Vector();

  public int panelX;
  public Vector labels;
  public int actionCount;
  public int actionDelay;
  int bagCapacity;
  private Vector floatingTexts;

 
  public static int levelCount = 21;


  private Vector activeNodes;

  private Vector effectList;

  public static Animator[] animators = new Animator[GameData.animatorCount];


  /**
   * mapRows and mapCols must be set before this call, because they size cellFlags as
   * rows by columns. The file holds a short count of (row, col) byte pairs to mark, then a short
   * entity count. Each entity is a short id followed by a row byte and a column byte.
   */
  public void loadMap(String fileName) {
    DataInputStream in = new DataInputStream(
      getClass().getResourceAsStream(fileName));
    this.cellFlags = new boolean[this.mapRows][this.mapCols];
    for (int y = 0; y < this.mapRows; y++) {
      for (int x = 0; x < this.mapCols; x++) {
        this.cellFlags[y][x] = false;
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
      int onCount = in.readShort();
      for (int k = 0; k < onCount; k++) {
        byte noteY = in.readByte();
        byte noteX = in.readByte();

        this.cellFlags[noteY][noteX] = true;
      }

      int n = in.readShort();
      this.entities = new Entity[n];
      // These counts size the index arrays built in reset, so reset must follow loadMap.
      this.bagCount = 0;
      this.activeCount = 0;
      for (int k = 0; k < this.entities.length; k++) {
        short offCount = in.readShort();
        // ids below 200 are creatures, the rest are offset by 200
        if (offCount < 200) {
          this.entities[k] = new Creature();
          this.activeCount++;
          loadCreature((Creature)this.entities[k], offCount);

        }
        else {
          this.entities[k] = new Enemy();
          this.entities[k].typeId = offCount;
          this.bagCount++;
          loadDirection((Enemy)this.entities[k], offCount - 200);
          // Layer is set after loadDirection, so it is the value placeEntity receives.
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
   * Each creature record is tick bytes long at unitIndex * tick in rawData. Index 3
   * with 20-byte records reads bytes 60..79. The read order below is the record layout. Reading
   * past the record throws EOFException, which reaches the catch in loadMap.
   */
  private void loadCreature(Creature creature, int unitIndex) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(this.rawData, unitIndex * this.tick, this.tick);
    DataInputStream in = new DataInputStream(bais);
    creature.typeId = in.readShort();
    creature.kind = 2;
    creature.hittable = false;
    creature.direction = in.readByte();
    creature.level = in.readByte();
    creature.speed = in.readByte();
    creature.animSet = in.readShort();
    creature.dx = in.readByte();
    creature.frameStyle = in.readByte();
    creature.active = (in.readByte() == 1);
    creature.alive = (in.readByte() == 1);
    creature.eventId = in.readShort();
    creature.phase = in.readByte();
    creature.visible = true;
    creature.solid = true;

    // animators is indexed by typeId, so creature type ids must be below GameData.animatorCount.
    animators[creature.typeId].init(creature.typeId, (short)currentMission, (short)-1, (byte)-1, (short)creature.eventId, (byte)creature.phase, true);

    // animState and waitTicks are set only when the animator reports a non-negative frame count.
    if (animators[creature.typeId].eventId() >= 0) {
      creature.animation = animators[creature.typeId].nextAnimation();
      creature.frame = 0;
    }
  }

  /**
   * Records are objectRecordSize bytes at rowNum * objectRecordSize in cache, read in this fixed field
   * order.
   */
  private void loadDirection(Enemy direction, int rowNum) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(this.cache, rowNum * this.objectRecordSize, this.objectRecordSize);
    DataInputStream in = new DataInputStream(bais);
    direction.kind = 1;
    direction.hittable = true;
    direction.solid = true;
    direction.visible = true;
    direction.typeId = in.readShort();
    direction.level = in.readByte();
    direction.speed = in.readByte();
    direction.animSet = in.readByte();
    direction.frameStyle = in.readByte();
    direction.phase = in.readByte();
    direction.critical = in.readByte();
    direction.eventId = in.readShort();
    direction.expValue = in.readInt();
    direction.maxHp = direction.hp = in.readShort();
    direction.baseAttack = direction.attack = in.readShort();
    direction.baseDefense = direction.defense = in.readByte();
    direction.hitRate = direction.hitRate = in.readByte();
    direction.evasion = direction.evasion = in.readByte();


    // Phase 1 selects the shooter setup and any other phase selects melee. This runs before the
    // slot fields are read.
    if (direction.phase == 1) {
      Combat.configureShooter(direction);
    } else {
      Combat.configureMelee(direction);
    }

    direction.unlocked = new boolean[Unit.itemTypeCount];
    // Only the first two columns of each slot row are read, so column 2 stays 0.
    direction.slotConfig = new int[6][3];
    int j;

    for (j = 0; j < 3; j++) {
      direction.slotConfig[j][0] = in.readByte();
      direction.slotConfig[j][1] = in.readByte();
      // A slot id of zero or below marks no trigger. Positive ids index hasTrigger and must be
      // below Unit.flagCount.
      if (direction.slotConfig[j][0] > 0) {
        direction.unlocked[direction.slotConfig[j][0]] = true;
      }
    }
    for (j = 3; j < 6; j++) {
      direction.slotConfig[j][0] = in.readByte();
      direction.slotConfig[j][1] = in.readByte();
      if (direction.slotConfig[j][0] > 0) {
        direction.unlocked[direction.slotConfig[j][0]] = true;
      }
    }
    direction.goldValue = in.readShort();
    // Offsets are stored in tiles and converted to pixels.
    direction.roamWidth = in.readByte() << 4;
    direction.roamHeight = in.readByte() << 4;
    direction.sightWidth = in.readShort();
    direction.sightHeight = in.readShort();
    direction.skillWidth = in.readShort();
    direction.skillHeight = in.readShort();
    direction.chargeThreshold = in.readShort();
    direction.mp = in.readShort();
    direction.maxMp = in.readShort();


    direction.dropTable = new byte[3][2];
    for (j = 0; j < 3; j++) {
      direction.dropTable[j][0] = in.readByte();
      direction.dropTable[j][1] = in.readByte();
    }
    direction.effectImmune = (in.readByte() == 1);
    byte effectIdx = in.readByte();
    // A negative effect index means no effect is applied.
    if (effectIdx >= 0)
    {
      applyEffect(direction.effectImmune, animationFrames[effectIdx], direction);
    }
    direction.setState(6, true);
    in.close();
  }


  /**
   * The four lists cleared here (activeNodes, labels, effectList, floatingTexts) must already
   * exist, since they are only emptied and never created. One Vector per ground row is rebuilt for
   * each per-row table.
   */
  public void reset() {
    this.directionIndices = null;
    this.activeIndices = null;
    this.activeIndices = new int[this.activeCount];
    this.directionIndices = new int[this.bagCount];
    unitGrid = new Entity[this.mapRows];
    this.cellListsA = new Vector[this.mapRows];
    this.backLayers = new Vector[this.mapRows];
    this.cellListsB = new Vector[this.mapRows];
    this.cellListsE = new Vector[this.mapRows];
    this.cellListsC = new Vector[this.mapRows];
    this.activeNodes.removeAllElements();
    this.effectList.removeAllElements();
    this.floatingTexts.removeAllElements();
    this.actions.removeAllElements();
    this.labels.removeAllElements();
    this.effects.removeAllElements();
    this.attackQueue.removeAllElements();
    this.actors.removeAllElements();
    this.actorsAlt.removeAllElements();
    this.actionCount = 0;
    this.bagCapacity = 0;
    this.actionDelay = 0;
    this.anyHit = false;
    this.dragStartY = 0;
    for (int k = 0; k < this.mapRows; k++) {
      this.cellListsA[k] = new Vector();
      this.backLayers[k] = new Vector();
      this.cellListsB[k] = new Vector();
      this.cellListsE[k] = new Vector();
      this.cellListsC[k] = new Vector();
    }

    int creatureIdx = 0;
    int directionIdx = 0;
    // Creature and Enemy positions in entities are recorded in load order. Enemy positions
    // drive the tile-sprite loops.
    for (int k = 0; k < this.entities.length; k++) {
      if (this.entities[k] instanceof Creature) {
        this.activeIndices[(creatureIdx++)] = k;
      } else {
        this.directionIndices[(directionIdx++)] = k;
      }
      // Creature.typeNeedsInit is indexed by typeId for every entity, Enemy entities included.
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
   * Needs directionIndices from reset. A negative slot id means an empty slot, and disabled
   * definitions are skipped. Enemy slots also skip a negative spriteId, while unit slots do
   * not.
   */
  public void loadTileSprites2() {
    for (int k = 0; k < this.units.length; k++) {
      for (int n = 0; n < this.units[k].skills.length; n++)
      {
        if (this.units[k].skills[n][0] < 0) {
          continue;
        }
        if (itemDefs[this.units[k].skills[n][0]].kind == 0)
          continue;
        if (itemDefs[this.units[k].skills[n][0]].hasCastEffect)
        {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(itemDefs[this.units[k].skills[n][0]].castEffectId).append(".sprite").toString(), itemDefs[this.units[k].skills[n][0]].castEffectId);
        }


        Config.loader.loadSprite(new StringBuffer().append("/s/").append(itemDefs[this.units[k].skills[n][0]].hitEffectId).append(".sprite").toString(), itemDefs[this.units[k].skills[n][0]].hitEffectId);

        if (itemDefs[this.units[k].skills[n][0]].missileId >= 0) {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(this.spriteIds[itemDefs[this.units[k].skills[n][0]].missileId]).append(".sprite").toString(), this.spriteIds[itemDefs[this.units[k].skills[n][0]].missileId]);
        }
      }

    }


    for (int k = 0; k < this.directionIndices.length; k++)
    {
      Enemy itemDef = (Enemy)this.entities[this.directionIndices[k]];
      for (int n = 0; n < itemDef.slotConfig.length; n++)
      {
        if (itemDef.slotConfig[n][0] < 0) {
          continue;
        }
        if (itemDefs[itemDef.slotConfig[n][0]].kind == 0)
          continue;
        if (itemDefs[itemDef.slotConfig[n][0]].hasCastEffect)
        {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(itemDefs[itemDef.slotConfig[n][0]].castEffectId).append(".sprite").toString(), itemDefs[itemDef.slotConfig[n][0]].castEffectId);
        }


        if (itemDefs[itemDef.slotConfig[n][0]].hitEffectId >= 0) {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(itemDefs[itemDef.slotConfig[n][0]].hitEffectId).append(".sprite").toString(), itemDefs[itemDef.slotConfig[n][0]].hitEffectId);
        }



        if (itemDefs[itemDef.slotConfig[n][0]].missileId >= 0) {
          Config.loader.loadSprite(new StringBuffer().append("/s/").append(this.spriteIds[itemDefs[itemDef.slotConfig[n][0]].missileId]).append(".sprite").toString(), this.spriteIds[itemDefs[itemDef.slotConfig[n][0]].missileId]);
        }
      }

    }
  }


  /**
   * Mirrors the checks in loadTileSprites2 so the same sprite ids are released. Keep both in step.
   */
  public void unloadTileSprites()
  {
    for (int k = 0; k < this.units.length; k++) {
      for (int n = 0; n < this.units[k].skills.length; n++) {
        if (this.units[k].skills[n][0] < 0) {
          continue;
        }
        if (itemDefs[this.units[k].skills[n][0]].kind == 0)
          continue;
        if (itemDefs[this.units[k].skills[n][0]].hasCastEffect) {
          Config.loader.unloadSprite(itemDefs[this.units[k].skills[n][0]].castEffectId);
        }

        Config.loader.unloadSprite(itemDefs[this.units[k].skills[n][0]].hitEffectId);
        if (itemDefs[this.units[k].skills[n][0]].missileId >= 0) {
          Config.loader.unloadSprite(this.spriteIds[itemDefs[this.units[k].skills[n][0]].missileId]);
        }
      }
    }

    for (int k = 0; k < this.directionIndices.length; k++) {
      Enemy itemDef = (Enemy)this.entities[this.directionIndices[k]];
      for (int n = 0; n < itemDef.slotConfig.length; n++) {
        if (itemDef.slotConfig[n][0] < 0) {
          continue;
        }
        if (itemDefs[itemDef.slotConfig[n][0]].kind == 0)
          continue;
        if (itemDefs[itemDef.slotConfig[n][0]].hasCastEffect) {
          Config.loader.unloadSprite(itemDefs[itemDef.slotConfig[n][0]].castEffectId);
        }


        if (itemDefs[itemDef.slotConfig[n][0]].hitEffectId >= 0) {
          Config.loader.unloadSprite(itemDefs[itemDef.slotConfig[n][0]].hitEffectId);
        }

        if (itemDefs[itemDef.slotConfig[n][0]].missileId >= 0) {
          Config.loader.unloadSprite(this.spriteIds[itemDefs[itemDef.slotConfig[n][0]].missileId]);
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

    Config.loader.loadSprite("/s/203.sprite", 203);

    Config.loader.loadSprite("/s/217.sprite", 217);

    Config.loader.loadSprite("/s/218.sprite", 218);

    Config.loader.loadSprite("/s/219.sprite", 219);

    Config.loader.loadSprite("/s/220.sprite", 220);

    Config.loader.loadSprite("/s/297.sprite", 297);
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
    Config.loader.unloadSprite(203);
    Config.loader.unloadSprite(217);
    Config.loader.unloadSprite(218);
    Config.loader.unloadSprite(219);
    Config.loader.unloadSprite(220);
    Config.loader.unloadSprite(297);
    Config.loader.unloadSprite(305);


  }

  public void applyTileRules()
  {
    int[] inn = { 0, 1, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 37, 39, 40, 42 };

    ImageLoader.loadImages(Renderer.images, inn, "n");
  }
  /**
   * Same tile list as applyTileRules but loaded without the "n" argument.
   */
  public void applyTileRulesDefault() {
    int[] inn = { 0, 1, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 37, 39, 40, 42 };

    ImageLoader.unloadImages(Renderer.images, inn);
  }
  public void applyStageRules() {
    // A activeSprites not listed loads no stage tiles.
    switch (activeSprites) {
      case 2:
      case 7:
      case 10:
      case 11:
      case 20:
      case 21:
        int[] in = { 2, 3 };
        ImageLoader.loadImages(Renderer.images, in, "n");
        break;
      case 3:
      case 5:
      case 9:
      case 12:
      case 17:
        int[] in2 = { 4 };
        ImageLoader.loadImages(Renderer.images, in2, "n");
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
        int[] in3 = { 41 };
        ImageLoader.loadImages(Renderer.images, in3, "n");
    }
  }

  public void applyCommonRules()
  {
    // Union of all the stage tile sets, loaded without the "n" argument.
    int[] in = { 2, 3, 4, 41 };

    ImageLoader.unloadImages(Renderer.images, in);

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

      this.t_MinX = t_minX;
      this.t_MinY = t_minY;
      this.t_MaxX = t_maxX;
      this.t_MaxY = t_maxY;
    }

    // only the newly exposed columns and rows are redrawn into the buffer
    if (t_minX != this.t_MinX || t_maxX != this.t_MaxX) {
      // Only one side per axis is filled in each call. The new strip runs from one past the old
      // edge to the new edge, so scrolling right from tiles 0..11 to 1..12 draws only column 12.
      if (t_maxX > this.t_MaxX) {
        drawTiles(1 + this.t_MaxX, t_minY, t_maxX, t_maxY);
      } else if (t_minX < this.t_MinX) {
        drawTiles(t_minX, t_minY, -1 + this.t_MinX, t_maxY);
      }
      this.t_MinX = t_minX;
      this.t_MaxX = t_maxX;
    }
    if (t_minY != this.t_MinY || t_maxY != this.t_MaxY) {
      if (t_maxY > this.t_MaxY)
        drawTiles(t_minX, 1 + this.t_MaxY, t_maxX, t_maxY);
      else if (t_minY < this.t_MinY) {
        drawTiles(t_minX, t_minY, t_maxX, -1 + this.t_MinY);
      }
      this.t_MinY = t_minY;
      this.t_MaxY = t_maxY;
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
          this.backGraphics.drawImage(this.images[imgId], shiftXTemp, shiftY, 0);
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
   * In the drawMap calls, xx and yy are positions inside the wrapped buffer, and sx and sy are
   * where that piece lands on the screen.
   */
  public void drawBackground(Graphics g, int xx, int yy, int width, int height, int sx, int sy) {
    Renderer.drawSprite(g, this.backgroundImage, sx, sy, width, height, xx, yy);
  }
}
