import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen {

   Graphics graphics;

   private Unit[] units;
   public byte playerIndex;
   public static int activeSprites;
   public static int currentMission;
   public static int counter;
   public static int focusX;
   public static int focusY;

   public boolean dirty;

   public boolean dead;

   public byte hoverIndex = -1;

   public byte currentState = -1;

   private Vector pendingItems = new Vector();

   private byte pageIndex2;

   private Vector bagItems2 = new Vector();

   private int pageIndex;

   public int mapWidth;
   public int mapHeight;

   private Entity[] entities;

   int tick;

   public static ItemDef[] itemDefs;

   public static EffectDef[] animationFrames;

   private int activeCount;

   public static int cameraX;
   public static int cameraY;

   private int cameraRow;

   public boolean busy;

   static int[][] drawGrid;

   static int[][][] imageTable;

   private int comboCount;

   private int comboTimer;

   int bagCapacity;

   public static Item selectedItem;

   public static Vector bagItems = new Vector();

   public static Vector shopItems = new Vector();

   public static Vector armorItems = new Vector();

   public static Item currentItem;

   public static int levelCount = 21;

   public int actionCounter;

   public int activeSlot;

   public static short frameBase;

   public static byte musicTrack;

   int cursorCol;
   int cursorRow;

   public static byte menuState;

   /**
    * Runs one scripted step, chosen by ac.type, and is called again each tick until ac.done is
    * set. Steps that last several calls do their setup only once, guarded by ac.started or
    * ac.created. Most types finish on their first call.
    */
   private void runEvent(ActionStep ac) {
      Entity et = null;

      switch (ac.type) {
         case 0:
            if (true) {
               Vector v0 = new Vector();
               if (ac.targetKind == 0)
                  v0.addElement(this.units[ac.targetId]);
               else
                  for (int i = 0; i < this.entities.length; i++) {
                     if (this.entities[i].typeId == ac.targetId) {
                        v0.addElement(this.entities[i]);
                     }
                  }
               if (v0.size() == 0) {
                  ac.done = true;
                  break;
               }
               if (ac.started == false) {
                  ac.started = true;
                  for (int i = 0; i < v0.size(); i++) {
                     Entity e = (Entity) (Entity) v0.elementAt(i);
                     // A waitTicks of -1 means no wait is running. Only then is it seeded from
                     // ac.duration, so a countdown already in progress is kept. It is set back to
                     // -1 when the step finishes.
                     if (e.waitTicks == -1) {
                        e.waitTicks = ac.duration;
                     }
                     e.chainMode = ac.mode;
                     e.setState(4, true);
                     e.setDirection(ac.animId);
                     // Facing, speed and flip are saved before being overwritten. The flip is
                     // restored from prevFlipped when a chainMode other than 0 finishes.
                     e.prevAnimState = e.animState;
                     e.prevAction = e.animAction;
                     e.prevFlipped = e.flipped;
                     if (ac.speed != -1) {
                        // The direction is derived as speed / 3, so speed 7 gives dir 2. A speed
                        // of -1 leaves both dir and speed as they are.
                        e.animState = ac.speed / 3;
                        e.animAction = (short) ac.speed;
                     }
                     e.flipped = ac.flip == 1;
                     e.animFrame = 0;
                  }
               }
               for (int i = 0; i < v0.size(); i++) {
                  Entity e = (Entity) (Entity) v0.elementAt(i);
                  // With repeats 0 the step only waits. It finishes once an entity's waitTicks and
                  // waitFrames are both 0, or its waitTicks is -1. Otherwise every entity takes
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
                     // An entity is filed under its frame key. When movement changes the key, it
                     // is taken out under the old curFrame first, then pushed under the new one,
                     // and only then is curFrame updated.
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
                        if (i == v0.size() - 1) {
                           ac.repeats -= 1;
                        }
                     }
                  }
                  if (ac.done) {
                     e.setState(e.stateCode, false);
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
                     et = this.entities[i];
                     break;
                  }
               }
            } else {
               et = this.units[ac.targetId];
            }
            if (et != null) {
               // With no path yet, the move only starts when the centre of the entity's current
               // tile is free. For x = 37 that centre is 40. Otherwise the step breaks out without
               // finishing and tries again next call.
               if (et.moveData == null) {
                  if (et.isFree(et.x / 16 * 16 + 8, et.y / 16 * 16 + 8)) {
                     et.setState(4, true);
                     et.reserve();
                     et.placeAt(ac.tileX, ac.tileY);
                     et.setAnimation(1);
                  }
                  break;
               } else
                  if (et.pathIndex >= et.moveData.length) {
                     et.setState(et.stateCode, false);
                     et.setDirection(ac.animId);
                     et.setAnimation(0);
                     et.moveData = null;
                     ac.done = true;
                  } else {
                     et.setDirection((byte) (et.moveData[et.pathIndex][2]));
                     et.updateMove();
                     et.animate();
                  }
            } else {
               ac.done = true;
            }
            break;
         case 2:
            Entity best = null;
            if (ac.targetKind == 0) {
               et = this.units[ac.targetId];
               et.hidden = true;
               et.frozen = true;
               et.ignored = true;
            } else {
               Creature.spawned[ac.targetId] = true;
               if (ac.keepDirty) {
                  // Pinned mirrors keepDirty whenever a group is hidden or shown.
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
                     // Each member is taken out and pushed back under the same nextFrame.
                     this.removeEntity(member, member.row);
                     this.pushEntity(member, member.row);
                  }
               }
               et = best;
            }
            if (et != null) {
               if (!ac.started) {
                  this.removeEntity(et, et.row);
                  // A tile becomes a pixel position at its horizontal centre and bottom row. Tile
                  // (3,4) gives x 56 and y 79. The frame key becomes the tile row. The entity is
                  // removed under its old nextFrame before the key is overwritten.
                  et.lastRow = (et.row = ac.tileY);
                  et.prevX = (et.x = ac.tileX * 16 + 8);
                  et.prevY = (et.y = ac.tileY * 16 + 15);
                  if (et.waitTicks == -1) {
                     et.waitTicks = ac.duration;
                  }
                  et.chainMode = ac.mode;
                  this.pushEntity(et, ac.tileY);
                  et.animFrame = 0;
                  // Unlike case 0, speed and dir are applied here even when ac.speed is -1.
                  et.animState = ac.speed / 3;
                  et.animAction = (short) ac.speed;
                  et.flipped = ac.flip == 1;
                  ac.started = true;
               }
               // The step finishes once waitTicks is 0 or below.
               if (et.waitTicks <= 0) {
                  ac.done = true;
               }
               if (ac.done) {
                  et.waitTicks = -1;
                  if (et.chainMode == 0) {
                     et.animFrame = (short) (Config.loader.frameCount(et.animSet, et.animAction) - 1);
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
               if (ac.keepDirty) {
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
               this.applyEffect(false, animationFrames[ac.frameIndex], this.units[ac.targetId]);
            } else {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     this.applyEffect(false, animationFrames[ac.frameIndex], this.entities[i]);
                  }
               }
            }
            ac.done = true;
            break;
         case 5:
            // The dialog file is picked by id, so dialogId 3 loads "/bin/dialog3.bin".
            this.loadViewData(ac.viewId, "/bin/dialog" + ac.dialogId + ".bin");
            this.selectTarget();
            this.updateScreen(this.currentState, false, (byte) 4, true);
            ac.done = true;
            break;
         case 6:
            // Busy is cleared before the dialog loads and the scene changes.
            this.busy = false;
            this.loadViewData(ac.viewId, "/bin/dialog" + ac.dialogId + ".bin");
            MainCanvas.instance.setScene(MainCanvas.state, (byte) 15, false, true);
            this.updateScreen(this.currentState, false, (byte) -1, false);
            ac.done = true;
            break;
         case 7:
            this.loadViewData(ac.viewId, "/bin/dialog" + ac.dialogId + ".bin");
            this.updateScreen(this.currentState, false, (byte) 5, true);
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
            activeSprites = ac.spriteIndex;
            currentMission = ac.missionIndex;
            focusX = ac.tileX * 16 + 8;
            focusY = ac.tileY * 16 + 15;
            counter = ac.animId;
            // Dirty and dead are both set from the same flag.
            this.dirty = (this.dead = ac.dirtyFlag);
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
               // With hasOffset the combo count is 5 + offset, so offset 2 gives 7. Otherwise it
               // is just offset.
               this.comboCount = (byte) ((ac.hasOffset ? 5 : 0) + ac.offset);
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
               Actor actor = new Actor(ac.tileX * 16 + 8, ac.tileY * 16 + 8, ac.layer, null);
               actor.tag = (short) (GameScreen.frameBase + GameScreen.musicTrack - 1);
               this.pendingItems.addElement(actor);
               actor.animation = ac.speed;
               actor.repeats = ac.duration;
               actor.flipped = ac.flip == 1;
               Config.loader.loadSprite("/s/" + actor.spriteId + ".sprite", actor.spriteId);
               actor.active = true;
               ac.created = true;
            }
            // Each call advances only the first pending actor whose tag equals the current
            // frameBase + musicTrack - 1. If that sum changes after creation, no actor matches, so
            // the step is not finished here. An actor whose duration is 0 finishes on its first
            // call. A finished actor is marked inactive but stays in the list.
            for (int i = 0; i < this.pendingItems.size(); i++) {
               Actor actor = (Actor) (Actor) this.pendingItems.elementAt(i);
               if (GameScreen.frameBase + GameScreen.musicTrack - 1 == actor.tag) {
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
            this.pageIndex2 = ac.shopKind;
            shopItems.removeAllElements();
            for (int i = 0; i < GameData.shopData[this.pageIndex2].length; i++) {
               currentItem = new Item();
               currentItem.load(GameData.shopData[this.pageIndex2][i]);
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
                  selectedItem = (Item) (Item) shopItems.elementAt(this.cursorRow * GameData.shopLayout[this.cursorRow].length + this.cursorCol);
               } else {
                  selectedItem = null;
               }
            } else if (bagItems.size() > 0 && (this.cursorRow - 3) * GameData.shopLayout[this.cursorRow].length + this.cursorCol < bagItems.size()) {
               selectedItem = (Item) (Item) bagItems.elementAt(((this.cursorRow - 3) * GameData.shopLayout[this.cursorRow].length + this.cursorCol));
            } else {
               selectedItem = null;
            }
            this.updateScreen(this.currentState, false, (byte) 48, true);
            ac.done = true;
            break;
         case 13:
            if (ac.sign == 0) {
               for (int i = 0; i < ac.count; i++) {
                  this.acquireItem(ac.itemId);
               }
            } else {
               // When the bag holds levelCount items, only one item is dropped, the last one whose
               // kind is not 9, however many are added. If every item is kind 9, nothing is
               // dropped. Sign 0 adds without this check.
               if (bagItems.size() >= levelCount) {
                  // bag is full: drop the last item that is not of kind 9 first
                  for (int i = bagItems.size() - 1; i >= 0; i--) {
                     Item item = (Item) (Item) bagItems.elementAt(i);
                     if (item.type != 9) {
                        bagItems.removeElement(item);
                        break;
                     }
                  }
                  for (int i = 0; i < ac.count; i++) {
                     this.acquireItem((int) ac.itemId);
                  }
               } else
                  for (int i = 0; i < ac.count; i++) {
                     this.acquireItem((int) ac.itemId);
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
            // The timer bonus applies only while the player's ticksAlive is under 60.
            if (this.units[this.playerIndex].level < 60) {
               this.units[this.playerIndex].experience += ac.bonus;
               this.units[this.playerIndex].levelUp();
            }
            ac.done = true;
            break;
         case 16:
            this.updateScreen(this.currentState, true, (byte) 52, true);
            ac.done = true;
            break;
         case 17:
            if (ac.targetKind != 0) {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     et = this.entities[i];
                     break;
                  }
               }
            } else {
               et = this.units[ac.targetId];
            }
            if (et != null) {
               // The level is stored zero-based, so level 3 gives 2. An effectId of -1 means no
               // effect is active. It is seeded from ac.duration, and a duration of -1 finishes at
               // once.
               et.effectLevel = (byte) (ac.level - 1);
               if (et.effectId == -1) {
                  et.effectTicks = 0;
                  et.effectId = ac.duration;
                  if (et.effectId == -1) {
                     ac.done = true;
                     break;
                  }
               }
               // The effect ends when effectId and effectTicks are both 0, and the entity's effect
               // fields are then reset.
               if (et.effectId == 0 && et.effectTicks == 0) {
                  ac.done = true;
               }
               if (ac.done) {
                  et.effectLevel = -1;
                  et.effectTicks = 0;
                  et.effectId = -1;
               }
            } else {
               ac.done = true;
            }
            break;
         case 18:
            this.dead = ac.deadFlag;
            ac.done = true;
            break;
         case 19:
            int num = 0;
            if (ac.sign == 0) {
               num = -1;
            } else {
               num = 1;
            }
            if (ac.targetKind != 0) {
               for (int i = 0; i < this.entities.length; i++) {
                  if (this.entities[i].typeId == ac.targetId) {
                     et = this.entities[i];
                     break;
                  }
               }
            } else {
               et = this.units[ac.targetId];
            }
            // Sign 0 subtracts count and any other sign adds it.
            num *= ac.count;
            switch (ac.itemId) {
               case 0:
                  et.addHp(num);
                  break;
               case 1:
                  // This stat is clamped to 0..maxHp. The stats handled by cases 2 to 6 are not
                  // bounded here.
                  et.hp += num;
                  et.hp = Math.max(0, Math.min(et.hp, et.maxHp));
                  break;
               case 2:
                  et.strength += num;
                  break;
               case 3:
                  et.luck += num;
                  break;
               case 4:
                  et.attack += num;
                  break;
               case 5:
                  et.defense += num;
                  break;
               case 6:
                  et.agility += num;
                  // A change in luck recomputes dirY from the combat stats.
                  et.speed = Combat.calcSpeed(et);
                  break;
            }
            ac.done = true;
            break;
         case 20:
            if (!ac.created) {
               if (ac.targetKind != 0) {
                  for (int i = 0; i < this.entities.length; i++) {
                     if (this.entities[i].typeId == ac.targetId) {
                        et = this.entities[i];
                        break;
                     }
                  }
               } else {
                  et = this.units[ac.targetId];
               }
               Actor actor = new Actor(et.x, et.y, ac.layer, null);
               actor.animation = ac.speed;
               actor.repeats = ac.duration;
               actor.flipped = ac.flip == 1;
               actor.target = et;
               actor.tag = (short) (GameScreen.frameBase + GameScreen.musicTrack - 1);
               this.pendingItems.addElement(actor);
               Config.loader.loadSprite("/s/" + actor.spriteId + ".sprite", actor.spriteId);
               actor.active = true;
               ac.created = true;
            }
            for (int i = 0; i < this.pendingItems.size(); i++) {
               Actor actor = (Actor) (Actor) this.pendingItems.elementAt(i);
               if (GameScreen.frameBase + GameScreen.musicTrack - 1 == actor.tag) {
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
               // This actor is placed at raw pixel coordinates and kept in bagItems2, not
               // pendingItems.
               Actor actor = new Actor(ac.spawnX, ac.spawnY, ac.layer, null);
               actor.animation = ac.speed;
               actor.repeats = ac.duration;
               actor.flipped = ac.flip == 1;
               actor.tag = (short) (GameScreen.frameBase + GameScreen.musicTrack - 1);
               this.bagItems2.addElement(actor);
               Config.loader.loadSprite("/s/" + actor.spriteId + ".sprite", actor.spriteId);
               actor.active = true;
               ac.created = true;
            }
            for (int i = 0; i < this.bagItems2.size(); i++) {
               Actor actor = (Actor) (Actor) this.bagItems2.elementAt(i);
               if (GameScreen.frameBase + GameScreen.musicTrack - 1 == actor.tag) {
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
            if (ImageLoader.currentTrack != ac.sheetId) {
               ImageLoader.stopTrack();
               ImageLoader.playTrack(ac.sheetId, -1);
            }
            ac.done = true;
            break;
         case 25:
            et = null;
            Entity et2 = null;
            // The small splash is used unless targetKind is 1.
            boolean smallSplash = ac.targetKind != 1;
            // There is no break here, so the last matching entity wins for both roles.
            for (int i = 0; i < this.entities.length; i++) {
               if (this.entities[i].typeId == ac.targetId && ac.targetKind != 0) {
                  et = this.entities[i];
               }
               if (this.entities[i].typeId == ac.secondaryId && ac.secondaryKind != 0) {
                  et2 = this.entities[i];
               }
            }
            short animIndex = 1;
            if (ac.targetKind == 0) {
               et = this.units[ac.targetId];
               animIndex = et.skills[ac.slot][1];
            } else if (ac.secondaryKind == 0) {
               et2 = this.units[ac.secondaryId];
            }
            this.triggerAttack(et, itemDefs[ac.slot], animIndex, smallSplash, et2);
            this.centerCamera(et.x, et.y);
            ac.done = true;
            break;
         case 26:
            // A targetId of -1 on slot 0 shows a fixed image. A range above ticksAlive shows an
            // image cut by that range. Otherwise the screen switches to state 32.
            if (this.units[this.playerIndex].equipment[0].upgradeCost == -1) {
               drawGrid = new int[1][];
               drawGrid[0] = imageTable[9][43];
               this.hoverIndex = this.currentState;
               this.updateScreen(this.currentState, false, (byte) 34, false);
            } else
               if (this.units[this.playerIndex].equipment[0].upgradeLevel > this.units[this.playerIndex].level) {
                  drawGrid = new int[1][];
                  drawGrid[0] = Renderer.font.concat(imageTable[9][39], Renderer.font.number(this.units[this.playerIndex].equipment[0].upgradeLevel));
                  this.hoverIndex = this.currentState;
                  this.updateScreen(this.currentState, false, (byte) 34, false);
               } else {
                  this.updateScreen(this.currentState, false, (byte) 32, true);
               }
            ac.done = true;
            break;
         case 27:
            this.moveCursor(0, GameData.storageLayout, false);
            if (this.cursorRow < 3) {
               // The armor index adds 19 per page and subtracts 1 on every row after the first.
               // For example, row 1 with 5 columns, col 2 and page 1 gives 5 + 2 + 19 - 1 = 25.
               // Rows 3 and up index the bag from row 3.
               if (armorItems.size() > 0 && this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.pageIndex * 19 + (this.cursorRow == 0 ? 0 : -1) < armorItems.size()) {
                  selectedItem = (Item) (Item) armorItems.elementAt((this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.pageIndex * 19 + (this.cursorRow == 0 ? 0 : -1)));
               } else {
                  selectedItem = null;
               }
            } else if (bagItems.size() > 0 && (this.cursorRow - 3) * GameData.storageLayout[this.cursorRow].length + this.cursorCol < bagItems.size()) {
               selectedItem = (Item) (Item) bagItems.elementAt(((this.cursorRow - 3) * GameData.storageLayout[this.cursorRow].length + this.cursorCol));
            } else {
               selectedItem = null;
            }
            this.updateScreen(this.currentState, false, (byte) 24, true);
            ac.done = true;
            break;
         case 28:
            ac.done = true;
            break;
         case 29:
            GameScreen.menuState = 0;
            loadRecordHeaders();
            this.updateScreen(this.currentState, false, (byte) 44, true);
            ac.done = true;
            break;
         case 30:
            if (ac.replace == 0) {
               this.units[ac.targetId].clearSlot(ac.slotIndex);
               Item item = new Item();
               item.load(ac.itemId);
               this.units[ac.targetId].attachItem(item, ac.slotIndex);
               // Only slot 0 also refreshes the unit's portrait image.
               if (ac.slotIndex == 0) {
                  Config.loader.setImage(ImageLoader.loadImage("/s/" + this.units[ac.targetId].equipment[0].imageId + ".png"), this.units[ac.targetId].imageSlot);
               }
            } else {
               // Any nonzero replace value only changes the slot count.
               this.units[ac.targetId].clearSlot(ac.slotIndex);
            }
            ac.done = true;
            break;
         // Unlisted types, including 23 and 24, never set ac.done.
         default:
            break;
      }
   }

}
