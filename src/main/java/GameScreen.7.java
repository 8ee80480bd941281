import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the player units, map cell flags, camera and the queues of actions and effect actors, and
 * turns key presses into moves and skills.
 */
public class GameScreen {
    Graphics graphics;
    private Unit[] units;
    public byte playerIndex;
    public static int activeSprites;
    public static int counter;
    public static int focusY;
    public boolean dead;
    public byte hoverIndex = -1;
    public byte cancelAction = -1;
    public byte currentState = -1;
    private Vector entries = new Vector();
    private int lineOffset;
    private int categoryIndex;

    public int mapWidth;
    public int mapHeight;
    public byte mapRows;

    /**
     * Indexed [row][column] over 16-pixel cells; true blocks movement.
     */
    public boolean[][] cellFlags;

    int tick;
    
    public static ItemDef[] itemDefs;
    /**
     * One linked list per map row, chained through next.
     */
    private static Entity[] unitGrid;

    public static int cameraX;
    public static int cameraY;
    private int cameraRow;
    public int bucketSpan;
    static int[][] drawGrid;
    static int[][][] imageTable;
    static int[][] cornerTable;
    static int[][][] animFrames;
    static int highestLevel;
    static int[] animSpeed;
    static int activeScreen;
    static int[] animPos;

    public static Item selectedItem;
    private Vector effectList;

    public static Creature battle;
    public int activeSlot;
    public static Animator[] animators = new Animator[GameData.animatorCount];
    int anchor;
    int listOffsetX;
    
    /* Obsługuje klawisze: soft keye, klawisze # i * (szybkie przedmioty)
     * oraz strzałki, które są wykorzystywane do poruszania się jednostką.
     */
    private void handleKey(int keyCode, int gameAction) {
        // Key codes 35 and 42 are '#' and '*', which use quick item slots 1 and 0.
        switch (keyCode) {
            case -7:
                lineOffset = 0;
                updateScreen((byte) 0, false, (byte) 3, true);
                cancelAction = 0;
                return;
            case -6:
                lineOffset = 0;
                updateScreen((byte) 0, false, (byte) 35, true);
                cancelAction = 0;
                return;
            case 35:
                // pressY is set before the slot check, so a press on an empty slot also gets it.
                MainCanvas.instance.pressY = -100;
                // A negative item id marks an empty slot. Pressing it only queues message 40 from
                // imageTable[9].
                if (this.units[playerIndex].quickItems[1] < 0) {
                    this.effectList.addElement(imageTable[9][40]);
                    return;
                }
                // When the item cannot be used, the current state is kept in hoverIndex and screen
                // 34 shows text built from selectedItem.value, so selectedItem must be set by
                // then.
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[1]) == false) {
                    hoverIndex = currentState;
                    updateScreen(currentState, false, (byte) 34, false);
                    drawGrid = new int[1][];
                    drawGrid[0] = Renderer.font.concat(imageTable[9][24], Renderer.font.number(selectedItem.requiredLevel));
                    return;
                } else if (countItems(this.units[playerIndex].quickItems[1]) <= 0) {
                    this.units[playerIndex].quickItems[1] = -1;
                    return;
                } else {
                    return;
                }
            case 42:
                MainCanvas.instance.pressY = -100;
                if (this.units[playerIndex].quickItems[0] < 0) {
                    this.effectList.addElement(imageTable[9][40]);
                    return;
                }
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[0]) == false) {
                    hoverIndex = currentState;
                    updateScreen(currentState, false, (byte) 34, false);
                    drawGrid = new int[1][];
                    drawGrid[0] = Renderer.font.concat(imageTable[9][24], Renderer.font.number(selectedItem.requiredLevel));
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
                switch (gameAction) {
                    case -5:
                        // With interaction 1 and an active battle, fire clears the battle's target
                        // and timer, then passes the animator's event id to checkQuest if it is 0
                        // or more. Otherwise it centres the camera on the animator's target.
                        if (this.units[playerIndex].interaction == 1 && battle != null) {
                            battle.targetIndex = -1;
                            battle.timer = 0;
                            if (animators[battle.typeId].eventId() >= 0) {
                                checkQuest((int) animators[battle.typeId].eventId());
                            } else {
                                startEvent(animators[battle.typeId].targetX(), animators[battle.typeId].targetY());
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
    private void handleInput(int keyCode, int gameAction) {
        // States 4 and 9 ignore every key, soft keys included.
        if (this.units[playerIndex].state == 4 || this.units[playerIndex].state == 9) {
            return;
        }
        boolean skillKey = true;
        int slot = -1;
        switch (keyCode) {
            case -7:
                lineOffset = 0;
                updateScreen((byte) 0, false, (byte) 3, true);
                cancelAction = 6;
                return;
            case -6:
                lineOffset = 0;
                updateScreen((byte) 6, false, (byte) 35, true);
                cancelAction = 6;
                return;
            case 35:
                MainCanvas.instance.pressY = -100;
                if (this.units[playerIndex].quickItems[1] < 0) {
                    this.effectList.addElement(imageTable[9][40]);
                    return;
                }
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[1]) == false) {
                    hoverIndex = currentState;
                    updateScreen(currentState, false, (byte) 34, false);
                    drawGrid = new int[1][];
                    drawGrid[0] = Renderer.font.concat(imageTable[9][24], Renderer.font.number(selectedItem.requiredLevel));
                    return;
                } else if (countItems(this.units[playerIndex].quickItems[1]) <= 0) {
                    this.units[playerIndex].quickItems[1] = -1;
                    return;
                } else {
                    return;
                }
            case 42:
                MainCanvas.instance.pressY = -100;
                if (this.units[playerIndex].quickItems[0] < 0) {
                    this.effectList.addElement(imageTable[9][40]);
                    return;
                }
                if (this.units[playerIndex].useItem(null, this.units[playerIndex].quickItems[0]) == false) {
                    hoverIndex = currentState;
                    updateScreen(currentState, false, (byte) 34, false);
                    drawGrid = new int[1][];
                    drawGrid[0] = Renderer.font.concat(imageTable[9][24], Renderer.font.number(selectedItem.requiredLevel));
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
                this.startAction(this.units[playerIndex], skillId);
            } else {
                this.effectList.addElement(imageTable[9][45]);
            }
            return;
        }
        // States 2 and 7 still allow menus and quick items but block fire and movement.
        if (this.units[playerIndex].state == 2 || this.units[playerIndex].state == 7) {
            return;
        }
        switch (gameAction) {
            case -5:
                if (this.units[playerIndex].interaction == 1 && battle != null) {
                    battle.targetIndex = -1;
                    battle.timer = 0;
                    if (animators[battle.typeId].eventId() >= 0) {
                        checkQuest((int) animators[battle.typeId].eventId());
                    } else {
                        startEvent(animators[battle.typeId].targetX(), animators[battle.typeId].targetY());
                    }
                } else if (this.units[playerIndex].state == 0) {
                    this.queueUnitAction(this.units[playerIndex]);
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
     * Replaces the shared cornerTable and highestLevel and restarts activeScreen at 0.
     * setPathDataAt does the same for one slot, so animFrames, animSpeed and animPos must already
     * be allocated up to that index.
     */
    public static void setPathData(int[] pathData, int status, int state) {
        cornerTable = Renderer.font.wrapText(pathData, status);
        highestLevel = Renderer.font.scale(state);
        activeScreen = 0;
    }

    public static void setPathDataAt(int[] pathData, int status, int state, int index) {
        animFrames[index] = Renderer.font.wrapText(pathData, status);
        animSpeed[index] = Renderer.font.scale(state);
        animPos[index] = 0;
    }

    public Vector actions = new Vector();
    public Vector effects = new Vector();
    public Vector actors = new Vector();
    public Vector attackQueue = new Vector();
    public Vector actorsAlt = new Vector();
    public int panelX;
    int bagCapacity;

    /**
     * Starts a skill only if it is off cooldown and affordable. skillId indexes both itemDefs and
     * entity.skillSlots, whose entry holds the level at [1] and the remaining cooldown at [2].
     */
    public void startAction(Entity entity, int skillId) {
        ItemDef skill = itemDefs[skillId];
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
            if (entity.kind == 0 && entity.skills[skillId][2] == 0) {
                this.effectList.addElement(imageTable[9][20]);
                return;
            }
        } else {
            entity.addHp(-hpCost);
            entity.mp -= mpCost;
            entity.skills[skillId][2] = itemDefs[skillId].cooldown;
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
    public void queueUnitAction(Entity caster) {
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
            // Mode 0 puts the cast effect on the caster in effects, and mode 2 puts it at the map
            // centre in actors. Other modes create no cast actor.
            switch (skill.castEffectMode) {
                case 0:
                    castActor = new Actor(caster.x, caster.y, itemDefs[skillId].castEffectId, group);
                    castActor.animation = 1;
                    castActor.direction = 0;
                    castActor.flipped = group.flipped;
                    this.effects.addElement(castActor);
                    break;
                case 1:
                case 3:
                default:
                    break;
                case 2:
                    castActor = new Actor(this.mapWidth / 2, this.mapHeight / 2, itemDefs[skillId].castEffectId, group);
                    castActor.animation = 1;
                    castActor.direction = 0;
                    castActor.flipped = group.flipped;
                    this.actors.addElement(castActor);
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
                hit = new Actor(caster.x, caster.y, itemDefs[skillId].hitEffectId, group);
                hit.animation = group.animation;
                hit.direction = group.direction;
                hit.flipped = group.flipped;
                if (itemDefs[skillId].areaType == 3) {
                    group.attached = true;
                    hit.target = caster;
                }

                this.attackQueue.addElement(hit);
                break;
            case 1:
                int targetIndex;
                Entity candidate;
                // A unit caster takes hostile enemies from the row lists, starting one row above
                // cameraRow (never below 0) and stopping before cameraRow + bucketSpan or mapRows.
                // Only x is tested against the view widened by 16 pixels; for example, cameraX 100
                // with a 176-pixel screen accepts x from 84 to 291. Other casters take living
                // units inside the view widened by 16 pixels on every side.
                if (caster instanceof Unit) {
                    for(index = Math.max(this.cameraRow - 1, 0); index < Math.min(this.bucketSpan + this.cameraRow, this.mapRows); ++index) {
                        for(candidate = unitGrid[index]; candidate != null; candidate = candidate.next) {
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
                    hit = new Actor(((Entity)group.targets.elementAt(targetIndex)).x, ((Entity)group.targets.elementAt(targetIndex)).y, itemDefs[skillId].hitEffectId, group);
                    hit.animation = group.animation;
                    hit.direction = group.direction;
                    hit.flipped = group.flipped;
                    if (itemDefs[skillId].areaType == 3) {
                        hit.target = (Entity)group.targets.elementAt(targetIndex);
                    }

                    this.attackQueue.addElement(hit);
                }
            // Area 1 falls through to here and stops. Area 2 collects the same targets but spawns
            // a single hit at the map centre into actorsAlt.
            default:
                break;
            case 2:
                if (caster instanceof Unit) {
                    for(index = Math.max(this.cameraRow - 1, 0); index < Math.min(this.bucketSpan + this.cameraRow, this.mapRows); ++index) {
                        for(Entity rowEntity = unitGrid[index]; rowEntity != null; rowEntity = rowEntity.next) {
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

                Actor screenHit = new Actor(this.mapWidth / 2, this.mapHeight / 2, itemDefs[skillId].hitEffectId, group);
                screenHit.animation = group.animation;
                screenHit.direction = group.direction;
                screenHit.flipped = group.flipped;
                this.actorsAlt.addElement(screenHit);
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
            group.boostDuration = itemDefs[skillId].bonusDuration;
            group.boostValue = Combat.scaledValue(itemDefs[skillId].bonusBase, group.level, caster);
        }

        this.actions.addElement(group);
    }

    /**
     * panelX is the cursor into skillRotation. If the skill under it is still cooling down, the
     * cursor moves to the next entry and wraps; otherwise it returns to 0. For example, rotation
     * length 3 with panelX 2 cooling down gives entry 0. The chosen skill is used whatever its own
     * cooldown.
     */
    public void advanceUnitPath(Unit unit) {
        short current = unit.skillRotation[this.panelX];
        int next;
        if (unit.skills[unit.skillRotation[this.panelX]][2] > 0) {
            this.panelX = (this.panelX + 1) % unit.skillRotation.length;
            next = this.panelX;
        } else {
            this.panelX = 0;
            next = 0;
        }

        unit.currentSkill = itemDefs[unit.skillRotation[next]];
        unit.skills[unit.skillRotation[next]][2] = itemDefs[unit.skillRotation[next]].cooldown;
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
    public void resetUnitState(Entity entity) {
        entity.animState = entity.currentSkill.endAnimation;
        entity.setAnimation(entity.animState);
        entity.animFrame = 0;
        entity.skills[entity.currentSkill.id][2] = entity.currentSkill.cooldown;
    }

    private void idle() {
        if (this.units[playerIndex].state == 0) {
            this.units[playerIndex].setAnimation(0);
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
                blocked = this.cellFlags[(entity.y - 1) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                boolean blockedTop = this.cellFlags[(entity.y - 15) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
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
                    // blocked, which also keeps these lookups inside cellFlags.
                    if (entity.y - 15 - 16 < 0) {
                        aboveOwn = true;
                        aboveAhead = true;
                    } 
                    else {
                        aboveAhead = this.cellFlags[(entity.y - 15 - 16) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                        aboveOwn = this.cellFlags[(entity.y - 15 - 16) / 16][entity.x / 16];
                    }
                    boolean belowOwn;
                    boolean belowAhead;
                    if (entity.y - 1 + 16 >= this.mapHeight) {
                        belowOwn = true;
                        belowAhead = true;
                    } 
                    else {
                        belowAhead = this.cellFlags[(entity.y - 1 + 16) / 16 + GameData.dirY[dir]][entity.x / 16 + GameData.dirX[dir]];
                        belowOwn = this.cellFlags[(entity.y - 1 + 16) / 16][entity.x / 16];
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
                blocked = this.cellFlags[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x - 7) / 16 + GameData.dirX[dir]];
                boolean blockedRight = this.cellFlags[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x + 7) / 16 + GameData.dirX[dir]];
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
                        leftAhead = this.cellFlags[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x - 7 - 16) / 16 + GameData.dirX[dir]];
                        leftOwn = this.cellFlags[(entity.y - 8) / 16][(entity.x - 7 - 16) / 16];
                    }
                    boolean rightOwn;
                    boolean rightAhead;
                    if (entity.x + 7 + 16 >= this.mapWidth) {
                        rightOwn = true;
                        rightAhead = true;
                    } 
                    else {
                        rightAhead = this.cellFlags[(entity.y - 8) / 16 + GameData.dirY[dir]][(entity.x + 7 + 16) / 16 + GameData.dirX[dir]];
                        rightOwn = this.cellFlags[(entity.y - 8) / 16][(entity.x + 7 + 16) / 16];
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
}
