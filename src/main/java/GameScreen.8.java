import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    Graphics graphics;
    private Unit[] units;
    public static int[] actorSlots;
    public byte playerIndex;
    public static int activeSprites;
    public static int counter;
    public static int focusY;
    public boolean dirty;
    public boolean dead;
    public byte cancelAction = -1;
    public byte currentState = -1;
    private Vector pendingItems = new Vector();
    private int cursor;
    private int confirmState;
    private int countState;
    private int totalPrice;
    public int mapWidth;
    public int mapHeight;
    public byte mapRows;
    public boolean[][] cellFlags;
    private Entity[] entities;
    byte[] levelBytes = null;
    byte[] rawData2;
    int tick;
    int recordSize;
    public static ItemDef[] itemDefs;
    public static EffectDef[] animationFrames;
    private int activeCount;
    private int[] activeIndices;
    private int[] directionIndices;
    // one linked list of entities per map row, chained through Entity.next
    private static Entity[] unitGrid;
    private Vector[] cellListsC;
    public static int cameraX;
    public static int cameraY;
    private int cameraRow;
    public int bucketSpan;
    private boolean anyHit;
    static int[][][] imageTable;
    static int highestLevel;
    static int activeScreen;
    public Vector actions = new Vector();
    private int comboCount;
    private int comboTimer;
    public Vector labels;
    public int actionCount;
    public int actionDelay;
    int bagCapacity;
    /**
     * Left offset that centres a 176 px wide area; on a 240 px screen it is 32.
     */
    static int centerX = (MainCanvas.screenWidth - 176) / 2;
    private Vector activeNodes;
    private Vector effectList;
    public static Creature battle;
    public int activeSlot;
    public static short activeGroup = -1;
    public static Animator[] animators = new Animator[GameData.animatorCount];
    int listOffsetX;
    static int actionCode;
    static int pageCount;
    int clipLeft;

    public boolean collidesWithSprites(Entity entity) {
        // Row index from y. Sprites are 16 tall above y, so only this row and its neighbours can
        // overlap.
        int col = entity.y / 16;
        for (int row = Math.max(col - 1, 0); row <= Math.min(col + 1, mapRows - 1); row++) {
            Entity other = unitGrid[row];
            while (other != null) {
                // Team 3 entities never block. Only the player's own team-0 unit picks them up,
                // and only while they are pickable.
                if (other.kind != 3) {
                    if (other == entity) {
                        other = other.next;
                        continue;
                    }
                    if (overlaps(entity.x, entity.y - 8, 16, 16, other.x, other.y - 8, 16, 16)) {
                        // Returning on the first blocker leaves later pickups in these rows
                        // untouched this call.
                        return true;
                    }
                } else if (entity.kind == 0 && entity.typeId == playerIndex && other.pickable
                        && overlaps(entity.x, entity.y - 8, 16, 16, other.x, other.y - 8, 16, 16)) {
                    Unit.gold += ((Pickup) other).gold;
                    effectList.addElement(Renderer.font.concat(imageTable[9][27], Renderer.font.number(((Pickup) other).gold)));
                    for (int i = 0; i < 3; i++) {
                        // A negative item id means an empty drop slot. A failed acquire shows a
                        // message instead.
                        if (((Pickup) other).drops[i][1] >= 0) {
                            if (acquireItem((int) ((Pickup) other).drops[i][1])) {
                                effectList.addElement(Renderer.font.concat(imageTable[9][31], imageTable[5][((Pickup) other).drops[i][1]]));
                            } else {
                                effectList.addElement(imageTable[9][5]);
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
        return cellFlags[top][left] || cellFlags[bottom][left] || cellFlags[top][right] || cellFlags[bottom][right];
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
                for (int i = 0; i < activeCount; i++) {
                    ((Creature) entities[activeIndices[i]]).update();
                }
                updatePickups();
                updateEnemies();
                updateSpawnGroups();
                updateMissiles();
                updateFloatingTexts();
                updateMessages();
                if (actionDelay > 0) {
                    actionDelay--;
                    // Counters reset only on the tick the delay reaches 0.
                    if (actionDelay == 0) {
                        actionCount = 0;
                        bagCapacity = 0;
                    }
                }
                findNearbyEnemy();
                if (battle != null) {
                    if (units[playerIndex].interaction == 2) {
                        if (animators[battle.typeId].eventId() >= 0) {
                            checkQuest((int) animators[battle.typeId].eventId());
                        } else {
                            startEvent(animators[battle.typeId].targetX(), animators[battle.typeId].targetY());
                        }
                    }
                    // While a battle is set, the player is forced back to state 0 every tick.
                    units[playerIndex].setState(0, true);
                }
                break;
            case 1:
                advanceQuest(activeGroup);
                break;
            case 2:
                units[playerIndex].animate();
                // These states only animate, and they cover every entity, active or not.
                for (int i = 0; i < entities.length; i++) {
                    entities[i].animate();
                }
                updateSpawnGroups();
                updateMissiles();
                processTurn();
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
        for (int i = 0; i < activeNodes.size(); i++) {
            Pickup pickup = (Pickup) activeNodes.elementAt(i);
            if (pickup.collected) {
                activeNodes.removeElementAt(i);
                removeEntity(pickup, pickup.lastRow);
                // Steps back so the element shifted into this index is not skipped.
                i--;
            } else {
                pickup.update();
            }
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < directionIndices.length; i++) {
            if (entities[directionIndices[i]].active && Creature.spawned[entities[directionIndices[i]].typeId]) {
                ((Enemy) entities[directionIndices[i]]).update();
                if (currentState == 6) {
                    loadEnemyAi((Enemy) entities[directionIndices[i]]);
                    updateEnemy((Enemy) entities[directionIndices[i]]);
                    // Entities that updateEnemy deactivated are unlinked from the grid here. The
                    // active check above skips them afterwards.
                    if (!entities[directionIndices[i]].active) {
                        removeEntity(entities[directionIndices[i]], entities[directionIndices[i]].lastRow);
                    }
                }
            }
        }
    }

    private void updateMissiles() {
        for (int i = 0; i < labels.size(); i++) {
            Label label = (Label) labels.elementAt(i);
            // Removes missiles that have used up their range or left the map's interior. This runs
            // before the cellFlags lookup so that lookup stays in bounds.
            if ((0 | (label.range <= label.traveled ? 1 : 0) | (label.x > 0 && label.y > 0 && label.x < mapWidth && label.y < mapHeight ? 0 : 1)) != 0) {
                labels.removeElement(label);
                i--;
            } else if (cellFlags[label.y / 16][label.x / 16]) {
                labels.removeElement(label);
                i--;
            } else {
                label.x += label.dx;
                label.y += label.dy;
                label.traveled += label.speed;
                label.frame++;
                // Wraps the animation frame to the action's frame count.
                label.frame %= Config.loader.frameCount(label.animSet, label.animAction);
                Entity hit = findHitSprite(label, label.animSet, label.animAction, label.frame);
                if (hit != null) {
                    labels.removeElement(label);
                    i--;
                    // A hit lands when hitChance is at least the roll.
                    if (label.hitChance >= ImageLoader.random(100)) {
                        int amount = 0;
                        // This crit roll drives the marker and anyHit. Type 24 passes a separate
                        // roll to damageEnemy.
                        boolean flag = ImageLoader.random(100) < label.critChance;
                        switch (label.damageType) {
                            case 23:
                                amount = Combat.damageUnit((Unit) hit, label, flag);
                                break;
                            case 24:
                                amount = Combat.damageEnemy((Enemy) hit, label, ImageLoader.random(100) < label.critChance);
                                break;
                            default:
                                break;
                        }
                        // noFlinch and superArmor both stop the hit reaction and keep the hit out
                        // of anyHit.
                        if (!hit.noFlinch && !hit.superArmor) {
                            anyHit = anyHit || flag;
                            hit.setState(4, true);
                        }
                        // Marker coordinates are relative to the camera.
                        addMarker(hit.x - cameraX, hit.y - cameraY, label.team == 1 ? 0 : 1, amount, flag);
                        if (ImageLoader.random(100) < label.effectChance && label.effectId >= 0) {
                            applyEffect(hit.effectImmune, animationFrames[label.effectId], hit);
                        }
                        hit.addHp(-amount);
                        Actor marker = new Actor(hit.x, hit.y, 299, null);
                        pickRandomFrame(marker);
                        marker.animation = 0;
                        // The marker goes into the row list of the missile's y, not the target's.
                        cellListsC[label.y / 16].addElement(marker);
                    }
                }
            }
        }
    }

    private void updateSpawnGroups() {
        for (int i = 0; i < actions.size(); i++) {
            SpawnGroup group = (SpawnGroup) actions.elementAt(i);
            // A group ends only when all four windup and attack sequences are done.
            if (group.windupDoneA && group.attackDoneA && group.windupDoneB && group.attackDoneB) {
                actions.removeElement(group);
                ((Entity) group.casters.elementAt(0)).superArmor |= false;
                i--;
            } else {
                ((Entity) group.casters.elementAt(0)).superArmor |= itemDefs[group.skillId].superArmor;
            }
        }
        for (int i = 0; i < actions.size(); i++) {
            SpawnGroup group = (SpawnGroup) actions.elementAt(i);
            // Windup runs before attack for each group, so an attack that the windup started this
            // tick also advances this tick.
            if (itemDefs[group.skillId].hasCastEffect) {
                advanceSpawnY(group);
            }
            if (group.attacking) {
                advanceSpawnX(group);
            }
        }
        for (int i = 0; i < units[playerIndex].skillSlots.length; i++) {
            // Skill cooldowns count down by one each tick and stop at 0.
            if (units[playerIndex].skillSlots[i][0] == 0 && units[playerIndex].skills[units[playerIndex].skillSlots[i][1]][2] > 0) {
                units[playerIndex].skills[units[playerIndex].skillSlots[i][1]][2]--;
            }
        }
    }

    private void advanceSpawnX(SpawnGroup group) {
        Entity entity = (Entity) group.casters.elementAt(0);
        if (itemDefs[group.skillId].areaType == 1 && (itemDefs[group.skillId].kind == 0 || itemDefs[group.skillId].kind == 3)) {
            // For these area skills the target list is rebuilt each tick, so an enemy still in
            // range on several active frames is attacked on each one.
            group.targets = new Vector();
        }
        if (!group.attackDoneA || !group.attackDoneB) {
            int hitCount = 0;
            if (!group.attackDoneA) {
                // Each action's frame data starts at index 5, with [4] + 1 shorts per frame, the
                // first being the tile. With [4] = 3, frame 2's tile is at 5 + 2 * 4 = 13. A tile
                // whose frameInfo[..][1] is above 0 marks an active frame.
                short tile = Config.loader.actionFrames[itemDefs[group.skillId].hitEffectId][group.animation][5 + group.attackFrameA * (Config.loader.actionFrames[itemDefs[group.skillId].hitEffectId][group.animation][4] + 1)];
                if (Config.loader.frameInfo[itemDefs[group.skillId].hitEffectId][tile][1] > 0) {
                    if ((itemDefs[group.skillId].kind == 0 || itemDefs[group.skillId].kind == 3) && itemDefs[group.skillId].missileId == -1 && itemDefs[group.skillId].areaType == 1) {
                        collectHitSprites(group.originX, group.originY, entity, itemDefs[group.skillId].hitEffectId, group.animation, group.attackFrameA, group.targets, group.flipped);
                    }
                    hitCount = 1;
                }
            }
            if (!group.attackDoneB) {
                short tile = Config.loader.actionFrames[itemDefs[group.skillId].hitEffectId][group.direction][5 + group.attackFrameB * (Config.loader.actionFrames[itemDefs[group.skillId].hitEffectId][group.direction][4] + 1)];
                if (Config.loader.frameInfo[itemDefs[group.skillId].hitEffectId][tile][1] > 0) {
                    if ((itemDefs[group.skillId].kind == 0 || itemDefs[group.skillId].kind == 3) && itemDefs[group.skillId].missileId == -1 && itemDefs[group.skillId].areaType == 1) {
                        collectHitSprites(group.originX, group.originY, entity, itemDefs[group.skillId].hitEffectId, group.direction, group.attackFrameB, group.targets, group.flipped);
                    }
                    hitCount = 1;
                }
            }
            if (hitCount != 0) {
                boolean isUnit = entity instanceof Unit;
                // Missile skills spawn missiles instead of hitting targets directly.
                if (itemDefs[group.skillId].missileId != -1) {
                    triggerAttack(entity, itemDefs[group.skillId], group.level, isUnit, units[playerIndex]);
                } else {
                    for (int i = 0; i < group.targets.size(); i++) {
                        Entity target = (Entity) group.targets.elementAt(i);
                        if (!target.dead) {
                            performAttack(target, entity, group.skillId, group.level);
                            // The attacker is never knocked back by its own skill.
                            if (!target.noFlinch && !target.superArmor && target != entity) {
                                startMove(target, entity, itemDefs[group.skillId].knockback);
                            }
                        }
                    }
                    int effect = Combat.scaledEffectChance(itemDefs[group.skillId].effectChance, group.level, entity);
                    applyGroupEffect(entity, group.targets, group.skillId, effect, group);
                }
            }
            // Frames keep counting after one side is done. The done flags use ==, so each fires
            // once, and they guard the frame lookups above.
            group.attackFrameA++;
            group.attackFrameB++;
            if (group.attackFrameA == Config.loader.frameCount(itemDefs[group.skillId].hitEffectId, group.animation)) {
                group.attackDoneA = true;
            }
            if (group.attackFrameB == Config.loader.frameCount(itemDefs[group.skillId].hitEffectId, group.direction)) {
                group.attackDoneB = true;
            }
        }
    }

    private void advanceSpawnY(SpawnGroup group) {
        if (!group.windupDoneA || !group.windupDoneB) {
            int hitCount = 0;
            if (!group.windupDoneA) {
                short tile = Config.loader.actionFrames[itemDefs[group.skillId].castEffectId][1][5 + group.windupFrameA * (Config.loader.actionFrames[itemDefs[group.skillId].castEffectId][1][4] + 1)];
                if (Config.loader.frameInfo[itemDefs[group.skillId].castEffectId][tile][1] > 0) {
                    hitCount = 1;
                }
            }
            if (!group.windupDoneB) {
                short tile = Config.loader.actionFrames[itemDefs[group.skillId].castEffectId][0][5 + group.windupFrameB * (Config.loader.actionFrames[itemDefs[group.skillId].castEffectId][0][4] + 1)];
                if (Config.loader.frameInfo[itemDefs[group.skillId].castEffectId][tile][1] > 0) {
                    hitCount = 1;
                }
            }
            if (hitCount != 0) {
                if (comboTimer == 0) {
                    comboCount = itemDefs[group.skillId].comboHits;
                    // Combo length from the skill. For comboHits 12 the timer is 2 + 12 / 5 * 3 =
                    // 8. It is only set while the timer is 0, so a running combo is not restarted.
                    comboTimer = 2 + comboCount / 5 * 3;
                }
                // Set here so that advanceSpawnX, run after this in the same pass, starts the
                // attack on the same tick.
                group.attacking = true;
            }
            group.windupFrameA++;
            group.windupFrameB++;
            if (group.windupFrameA == Config.loader.frameCount(itemDefs[group.skillId].castEffectId, 1)) {
                group.windupDoneA = true;
            }
            if (group.windupFrameB == Config.loader.frameCount(itemDefs[group.skillId].castEffectId, 0)) {
                group.windupDoneB = true;
            }
        }
    }

    public Entity findHitSprite(Label label, int frameSet, int row, int frame) {
        short[] box = Config.loader.attackBoxes(frameSet, row, frame);
        if (box != null) {
            if (label.flipped) {
                // Mirrors the box about the entity's x: a box at x = 2, w = 6 moves to x = -8 and
                // still spans 6 px. This writes into the array that attackBoxes returned.
                box[0] = (short) ((box[0] + box[2]) * -1);
            }
            box[0] += label.x;
            box[1] += label.y;
            for (int r = Math.max(cameraRow - 1, 0); r < Math.min(bucketSpan + cameraRow, mapRows); r++) {
                Entity candidate = unitGrid[r];
                while (candidate != null) {
                    if (candidate.kind != label.team && candidate.hittable && !candidate.dead && Creature.spawned[candidate.typeId]) {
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

    public Vector collectHitSprites(int offsetX, int offsetY, Entity entity, int group, int row, int frame, Vector hits, boolean flip) {
        short[] box = Config.loader.attackBoxes(group, row, frame);
        if (box != null) {
            // Boxes are packed as groups of 4 shorts: x, y, width, height.
            for (int k = 0; k < box.length / 4; k++) {
                if (flip) {
                    box[k * 4] = (short) ((box[k * 4] + box[k * 4 + 2]) * -1);
                }
                box[k * 4] += offsetX;
                box[k * 4 + 1] += offsetY;
            }
            for (int r = Math.max(cameraRow - 1, 0); r < Math.min(bucketSpan + cameraRow, mapRows); r++) {
                Entity candidate = unitGrid[r];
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

    private void readMissileRecord(Label label, int index, int type) throws IOException {
        // Each record is recordSize bytes at index * recordSize. The first byte is skipped, and
        // the reads must follow the stored field order.
        ByteArrayInputStream stream = new ByteArrayInputStream(levelBytes, index * recordSize, recordSize);
        DataInputStream data = new DataInputStream(stream);
        data.readByte();
        label.recordId = (byte) index;
        label.team = (byte) type;
        label.animSet = data.readShort();
        label.damageType = data.readByte();
        label.baseDamage = data.readShort();
        label.effectChance = data.readByte();
        label.effectId = data.readByte();
        label.speed = data.readByte();
        label.range = data.readShort();
        label.traveled = 0;
        label.param = data.readShort();
    }

    private void spawnMissile(Entity entity, ItemDef def, int variant, int startX, int startY, Entity target) {
        Label label = new Label();
        try {
            readMissileRecord(label, def.missileId, entity.kind);
            label.hitChance = Combat.hitChance(entity);
            // Replaces the raw chance read from the record with the value scaled for the variant
            // and the owner.
            label.effectChance = (byte) Combat.scaledEffectChance(label.effectChance, variant, entity);
            label.ownerPower = entity.attack;
            label.ownerStat = entity.stats[4];
            label.variant = variant;
            label.critChance = Combat.criticalChance(entity);
            if (target == null) {
                label.x = startX;
                label.y = startY;
                label.dx = (byte) (label.speed * GameData.dirX[entity.direction]);
                label.dy = (byte) (label.speed * GameData.dirY[entity.direction]);
                label.animAction = entity.direction;
                // Enemy 3 reuses action 1's frames. Leftward motion is shown by mirroring.
                if (label.animAction == 3) {
                    label.animAction = 1;
                }
                if (label.dx < 0) {
                    label.flipped = true;
                }
            } else {
                label.flipped = false;
                label.x = entity.x;
                label.y = entity.y;
                label.animAction = 0;
                // Aimed missiles move at roughly label.speed toward the target. Speed 6 and offset
                // (30, 40): approxDistance = 51, so dx = 180 / 51 = 3 and dy = 240 / 51 = 4, both
                // truncated toward zero.
                label.dx = (byte) (label.speed * (target.x - entity.x) / approxDistance(target.x - entity.x, target.y - entity.y));
                label.dy = (byte) (label.speed * (target.y - entity.y) / approxDistance(target.x - entity.x, target.y - entity.y));
            }
            labels.addElement(label);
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
            collectHitSprites(entity.x, entity.y, entity, entity.animSet, entity.animAction, entity.animFrame, hits, entity.flipped);
            for (int i = 0; i < hits.size(); i++) {
                if (!((Entity) hits.elementAt(i)).dead) {
                    performAttack((Entity) hits.elementAt(i), entity, entity.currentSkill.id, 1);
                    if (!((Entity) hits.elementAt(i)).noFlinch && !((Entity) hits.elementAt(i)).superArmor) {
                        startMove((Entity) hits.elementAt(i), entity, entity.currentSkill.knockback);
                    }
                }
            }
            applyGroupEffect(entity, hits, entity.currentSkill.id, entity.effectChance, null);
        } else {
            short tile = Config.loader.actionFrames[entity.animSet][entity.animAction][5 + entity.animFrame * (Config.loader.actionFrames[entity.animSet][entity.animAction][4] + 1)];
            if (Config.loader.frameInfo[entity.animSet][tile][1] > 0) {
                triggerAttack(entity, entity.currentSkill, 1, entity instanceof Unit, units[playerIndex]);
            }
        }
    }

    public void triggerAttack(Entity entity, ItemDef def, int sprite, boolean isUnit, Entity owner) {
        int abs = Math.abs(def.missileCount);
        if (def.missileCount > 0) {
            if (abs > 0) {
                // A positive missileCount fires a row of missiles 14 px apart, centred on the
                // entity across its facing. For 3 missiles spread is 14, so they start at -14, 0
                // and +14.
                int spread = Math.abs(def.missileCount - 1) * 14 / 2;
                for (int i = 0; i < abs; i++) {
                    // Pulls the outer missiles back 2 px per step from the centre. For 3 missiles
                    // offsets are 2, 0, 2; for 2 they are 0, 2.
                    int offset = Math.abs(i + (1 - abs % 2) - abs / 2) * 2;
                    if (entity.direction % 2 == 0) {
                        spawnMissile(entity, def, sprite, entity.x - spread + 14 * i, entity.y + GameData.dirY[entity.direction] * -offset, null);
                    } else {
                        spawnMissile(entity, def, sprite, entity.x + GameData.dirX[entity.direction] * -offset, entity.y - spread + 14 * i, null);
                    }
                }
            }
        } else if (!isUnit) {
            spawnMissile(entity, def, sprite, entity.x, entity.y, units[playerIndex]);
        }
    }

    private void applyGroupEffect(Entity entity, Vector hits, int itemId, int amount, SpawnGroup group) {
        // No targets means no effect roll at all.
        if (hits.size() == 0) {
            return;
        }
        ItemDef def = itemDefs[itemId];
        if (entity.unlocked[def.id] && def.effectId >= 0) {
            if (group == null) {
                if (!entity.effectApplied) {
                    entity.effectApplied = true;
                    // Without a group there are two rolls: a shared gate, then one per target.
                    // With amount 50 each target gets the effect 25% of the time. This happens
                    // once until effectApplied is cleared.
                    if (ImageLoader.random(100) < amount) {
                        for (int i = 0; i < hits.size(); i++) {
                            Entity target = (Entity) hits.elementAt(i);
                            if (!target.dead && ImageLoader.random(100) < amount) {
                                applyEffect(target.effectImmune, animationFrames[def.effectId], target);
                            }
                        }
                    }
                }
            } else if (!group.effectApplied) {
                group.effectApplied = true;
                for (int i = 0; i < hits.size(); i++) {
                    Entity target = (Entity) hits.elementAt(i);
                    if (!target.dead && ImageLoader.random(100) < amount) {
                        applyEffect(target.effectImmune, animationFrames[def.effectId], target);
                        if (animationFrames[def.effectId].type == 8) {
                            // Status damage is computed with the player's unit as the source, and
                            // the skill's knockback is used as the level.
                            target.statusDamage = Combat.computeDamage(target, units[playerIndex], 1, itemDefs[itemId].power, false);
                            target.statusLevel = itemDefs[itemId].knockback;
                        }
                    }
                }
            }
            return;
        }
    }

    public void applyEffect(boolean flag, EffectDef effect, Entity entity) {
        if (effect.category == 1) {
            // Debuffs are skipped for immune targets; buffs are always placed.
            if (flag) {
                return;
            }
            placeItem(entity.debuffs, effect, entity);
        } else {
            placeItem(entity.buffs, effect, entity);
        }
    }
}
