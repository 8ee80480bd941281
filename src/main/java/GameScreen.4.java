import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    Graphics graphics;
    private Unit[] units;

    private Vector pendingItems = new Vector();
    private Vector bagItems2 = new Vector();
    public static int[] actorSlots;
    public byte playerIndex;
    public static int activeSprites;
    public static int counter;
    public static int focusY;
    public boolean dirty = false, dead = false;
    public byte hoverIndex = -1, cancelAction = -1, currentState = -1;
    public Image[] icons;
    private int lineOffset;
    public int mapWidth,
            mapHeight;
    public byte mapCols;
    public byte mapRows;
    int tick = 0;
    public static ItemDef[] itemDefs;
    private int[] spriteIds;
    private int[] activeIndices;
    private static Entity[] unitGrid;
    public Image backgroundImage;
    private Vector[] cellListsA;
    private Vector[] cellListsB;
    private Vector[] cellListsC;
    private Vector[] backLayers;
    private Vector[] cellListsE;
    public static int cameraX,
            cameraY;
    private int cameraRow;
    public int bucketSpan,
            amount;
    public int[][] cloudPositions,
            heatMap;

    public int softKeyOffset = 60;
    private byte[] bobOffsets = new byte[]{-1, 0, 1, 0};
    static int[][][] imageTable;
    public Vector actors = new Vector(),
            actorsAlt = new Vector();
    public Vector labels;
    public int actionCount;
    int bagCapacity;
    private Vector floatingTexts;
    private Vector effectList;
    public int activeSlot;
    public ActionStep[] actionSteps;
    public static short frameBase;
    public MapScreen menu;
    int cursorCol,
            cursorRow,
            clipTop;

    public void drawUnitPanel(Graphics g, int x, int y) {
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 0x60265D, true);
        // Unit portrait
        Renderer.drawSprite(g, Renderer.hudImages[1], x + 3, y + 11, 100, 145, 5, 0);
        Renderer.drawSprite(g, Renderer.images[25], x + 3, y + 157, 54, 19, 0, 0);
        drawCaption(g, (int) (units[playerIndex].level),
                x + 20, y + 182);
        // Health bar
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
            Renderer.font.drawText(g, imageTable[8][i == 8 ? 9 : i],
                    x + 75 + 18, y + 7 + 13 + 16 * i,
                    0, 1, 0x5A1217, 0xE3C675);
        }
        //Morale Bar
        drawBar(g, x + 120, y + 24,
                units[playerIndex].hp,
                units[playerIndex].savedMaxHp,
                53, 8, 0x222F3C, 0xE05428);
        Renderer.drawRatio(g, x + 120 + 23, y + 20,
                Renderer.images[19], Renderer.images[8], 2, -1, 3,
                units[playerIndex].hp,
                units[playerIndex].savedMaxHp);
        //Unit Stamina Bar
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
            // drawClip leaves a narrowed clip behind, so it is reset before the cursor is drawn.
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
        for (i = 0; i < this.cellListsA.length; i++) {
            for (j = 0; j < this.cellListsA[i].size(); j++) {
                ((Effect) this.cellListsA[i].elementAt(j)).draw(g);
            }
        }
        // These actors are drawn at x and y with no camera offset, so their positions are
        // screen positions.
        for (i = 0; i < this.actors.size(); i++) {
            actor = (Actor) this.actors.elementAt(i);
            if (actor.owner != null) {
                if (!actor.owner.windupDoneB) {
                    Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                            actor.direction, actor.owner.windupFrameB, actor.flipped, false);
                }
            }
        }
        for (i = 0; i < this.actorsAlt.size(); i++) {
            actor = (Actor) this.actorsAlt.elementAt(i);
            if (!actor.owner.attackDoneB && actor.owner.attacking) {
                Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                        actor.direction, actor.owner.attackFrameB, actor.flipped, false);
            }
        }
        // Only rows within 8 of the camera row get entities and short effects. Example: cameraRow
        // 3, bucketSpan 10 and mapRows 40 give rows 0 to 20, because END_ROW is exclusive.
        final int START_ROW = Math.max(this.cameraRow - 8, 0);
        final int END_ROW = Math.min(this.bucketSpan + this.cameraRow + 8,
                this.mapRows);
        // Rows are painted in index order so lower rows overlap higher ones, and within each row
        // the back parts come first, then entities and effects, then the front parts, then the
        // row's effects. cellListsB, cellListsC and cellListsE are indexed by the same row, so
        // each must have at least backLayers.length entries.
        for (i = 0; i < this.backLayers.length; i++) {
            for (j = 0; j < this.cellListsB[i].size(); j++) {
                actor = (Actor) this.cellListsB[i].elementAt(j);
                if (actor.owner != null) {
                    if (!actor.owner.windupDoneB) {
                        Config.loader.paint(g, actor.x - cameraX,
                                actor.y - cameraY, -1, actor.spriteId, actor.direction,
                                actor.owner.windupFrameB, actor.flipped, false);
                    }
                }
            }
            for (j = 0; j < this.cellListsE[i].size(); j++) {
                actor = (Actor) this.cellListsE[i].elementAt(j);
                if (!actor.owner.attackDoneB) {
                    Config.loader.paint(g, actor.x - cameraX, actor.y - cameraY,
                            -1, actor.spriteId, actor.direction, actor.owner.attackFrameB,
                            actor.flipped, false);
                }
            }
            if (i >= START_ROW && i < END_ROW) {
                // Entities near the visible part of the row
                for (entity = unitGrid[i]; entity != null; entity = entity.next) {
                    // The 64 pixel margin keeps sprites that are only partly on screen from
                    // popping out at the edges.
                    if (entity.x >= cameraX - 64
                            && entity.x < cameraX + MainCanvas.screenWidth + 64) {
                        entity.draw(g);
                    }
                }
                // Effects play 8 frames, then are dropped
                for (j = 0; j < this.cellListsC[i].size(); j++) {
                    actor = (Actor) this.cellListsC[i].elementAt(j);
                    if (actor.frame < 8) {
                        actor.frame = Config.loader.paint(g, actor.x - cameraX,
                                actor.y - cameraY, 299, actor.spriteId, actor.animation,
                                actor.frame, false, false);
                    } else {
                        // Removing shifts the next effect into index j, so j is stepped back to
                        // keep it from being skipped. The paint above returns the next frame, so
                        // an effect is dropped on the first pass after it reaches frame 8.
                        this.cellListsC[i].removeElement(actor);
                        j--;
                    }
                }
            }
            for (j = 0; j < this.cellListsB[i].size(); j++) {
                actor = (Actor) this.cellListsB[i].elementAt(j);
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
            for (j = 0; j < this.cellListsE[i].size(); j++) {
                actor = (Actor) this.cellListsE[i].elementAt(j);
                if (!actor.owner.attackDoneA) {
                    Config.loader.paint(g, actor.x - cameraX, actor.y - cameraY, -1,
                            actor.spriteId, actor.animation, actor.owner.attackFrameA,
                            actor.flipped, false);
                }
            }
            for (j = 0; j < this.backLayers[i].size(); j++) {
                ((Effect) this.backLayers[i].elementAt(j)).draw(g);
            }
        }
        for (j = 0; j < this.labels.size(); j++) {
            label = (Label) this.labels.elementAt(j);
            Config.loader.paint(g, label.x - cameraX, label.y - cameraY, -1,
                    label.animSet, label.animAction, label.frame, label.flipped, false);
        }
        for (j = 0; j < this.actors.size(); j++) {
            actor = (Actor) this.actors.elementAt(j);
            if (!actor.owner.windupDoneA) {
                Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                        actor.animation, actor.owner.windupFrameA, actor.flipped,
                        false);
            }
        }
        for (j = 0; j < this.actorsAlt.size(); j++) {
            actor = (Actor) this.actorsAlt.elementAt(j);
            if (!actor.owner.attackDoneA && actor.owner.attacking) {
                Config.loader.paint(g, actor.x, actor.y, -1, actor.spriteId,
                        actor.animation, actor.owner.attackFrameA,
                        actor.flipped, false);
            }
        }
        for (j = 0; j < this.bagItems2.size(); j++) {
            actor = (Actor) this.bagItems2.elementAt(j);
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
            if ((this.actionCount > 0)) {
                Renderer.drawNumber(g, this.actionCount,
                        MainCanvas.screenWidth - 60, 60, 0, Renderer.images[29]);
                // paint returns the frame to show next, and it is kept here so the animation
                // advances on the next call.
                this.bagCapacity = Config.loader.paint(g, MainCanvas.screenWidth - 104, 100,
                        298, 298, 0, this.bagCapacity, false, true);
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
        // activeSprites picks the overlay drawn over the world. Values not listed draw nothing.
        switch (activeSprites) {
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
        if (heatMap == null) {
            // Made lazily once: ten sparkles scattered within two thirds of a screen around the
            // camera.
            heatMap = new int[10][2];
            for (int i = 0; i < heatMap.length; i++) {
                heatMap[i][0] = ImageLoader.between(cameraX - MainCanvas.screenWidth * 2 / 3,
                        cameraX + MainCanvas.screenWidth * 2 / 3);
                heatMap[i][1] = ImageLoader.between(cameraY - MainCanvas.screenHeight * 2 / 3,
                        cameraY + MainCanvas.screenHeight * 2 / 3);
            }
        }
        for (int i = 0; i < heatMap.length; i++) {
            // The 11 pixel frame is chosen by frameCount / 8 + i, so each sparkle holds a frame
            // for 8 ticks and neighbours are out of step.
            Renderer.drawSprite(g, sparkles, heatMap[i][0] - cameraX,
                    heatMap[i][1] - cameraY, 11, 11, (MainCanvas.frameCount / 8 +
                            i) % 3 * 11, 0);
            // Sparkles always drift down and right, with even ones slower (1 to 4 per tick) than
            // odd ones (1 to 6).
            if (i % 2 == 0) {
                heatMap[i][0] += ImageLoader.between(1, 4);
                heatMap[i][1] += ImageLoader.between(1, 4);
            } else {
                heatMap[i][0] += ImageLoader.between(1, 6);
                heatMap[i][1] += ImageLoader.between(1, 6);
            }
            if (heatMap[i][0] - 7 > this.mapWidth ||
                    heatMap[i][1] - 7 > this.mapHeight) {
                heatMap[i][0] = ImageLoader.between(cameraX - MainCanvas.screenWidth * 2 / 3,
                        cameraX + MainCanvas.screenWidth * 2 / 3);
                // A sparkle respawned left of the camera starts at or below the camera top, and
                // one respawned at or right of it starts above. Both then drift in toward the
                // view.
                if (heatMap[i][0] < cameraX) {
                    heatMap[i][1] = ImageLoader.between(cameraY,
                            cameraY + MainCanvas.screenHeight * 2 / 3);
                } else {
                    heatMap[i][1] = ImageLoader.between(cameraY - MainCanvas.screenHeight * 2 / 3,
                            cameraY);
                }
            }
        }
    }

    public void drawBanner(Graphics g) {
        Renderer.drawSprite(g, Renderer.images[4], MainCanvas.screenWidth - 95, 0,
                95, 87, 0, 0);
    }

    private void drawTurnBar(Graphics g) {
        int startY = MainCanvas.screenHeight - 30;
        // When the player is within 60 pixels of the bottom, the bar follows the player and stays
        // 31 pixels below them, so it can run past the screen bottom.
        if (MainCanvas.screenHeight -
                (units[playerIndex].y - cameraY) < 60) {
            startY = units[playerIndex].y -
                    cameraY + 31;
        }
        drawFrame(g, 0, startY - 36 + 10, MainCanvas.screenWidth, 36, 0x214651);
        // The text drawn is element 0 of effectList, so the list must hold at least one int[] when
        // this runs.
        Renderer.font.drawText(g, (int[]) this.effectList.elementAt(0),
                MainCanvas.screenWidth / 2, startY - 16, 2,
                -1, 0, 0xffffff);
    }

    private void drawUnitBadges(Graphics g) {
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
        Renderer.font.drawText(g,
                imageTable[21][0],
                8 + 8 + softKeyOffset, startY - 15,
                0, 0, 0x5A1217, 0xE3C675);
        Renderer.font.drawText(g,
                imageTable[21][1],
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
                            17, 17, itemDefs[catalogIndex].iconIndex * 17,
                            0);
                    // The marker moves right with the charge. Example: charge 5 of 10 moves it 8
                    // of 16 pixels. maxCharge must not be zero. Anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    g.drawImage(Renderer.images[32],
                            (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 +
                                    54 + i * 24 - 17 +
                                    units[playerIndex].skills[catalogIndex][2] * 16 /
                                            itemDefs[catalogIndex].cooldown,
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

    public void drawMenu(Graphics g) {
        Renderer.fillRect(g, 0, 0, 0, MainCanvas.screenWidth,
                MainCanvas.screenHeight, 0);
        // Message
        Renderer.font.drawText(g,
                imageTable[9][63], 0,
                MainCanvas.screenHeight - 12, 0, -1, 0, 0x0AE5FF);
        // When a picture is shown, the lines are centred in the space below its 160 pixel height.
        // Example: a 320 high screen with 4 lines starts at (320 - 160 - 64) / 2 + 160 = 208.
        if (actionSteps[frameBase].imageIndex >= 0) {
            g.drawImage(icons[actionSteps[frameBase].imageIndex], 0, 0, 20);
            final int L = menu.textLines[menu.index].length;
            for (int i = 0; i < L; i++) {
                // Lines below the 160 pixel picture
                Renderer.font.drawText(g,
                        menu.textLines[menu.index][i],
                        MainCanvas.screenWidth / 2,
                        (MainCanvas.screenHeight - 160 - L * 16) / 2 + i * 16 +
                                160,
                        2, 1, 0x0, 0xffffff);
            }
        } else {
            // Without a picture, the lines are centred over the whole screen height.
            final int L = menu.textLines[menu.index].length;
            for (int i = 0; i < L; i++) {
                Renderer.font.drawText(g,
                        menu.textLines[menu.index][i],
                        MainCanvas.screenWidth / 2,
                        (MainCanvas.screenHeight - L * 16) / 2 + i * 16, 2, 1,
                        0x0, 0xffffff);
            }
        }
    }

    public void drawSelector(Graphics g, int x, int y) {
        drawFrame(g, x, y, 176, 204, Renderer.images[9], null, 0x60265D, true);
        for (int i = 0; i < 6; i++) {
            // Only the row at lineOffset gets the highlight window and the pointer. The six rows
            // are 27 pixels apart.
            if (i == lineOffset) {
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
            Renderer.font.drawText(g,
                    imageTable[22][i], x +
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
}
