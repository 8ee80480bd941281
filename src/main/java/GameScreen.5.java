import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the map, camera, row-sorted draw lists and the menu key handlers for one game session.
 */
public class GameScreen {

    Graphics graphics;
    private Unit[] units;
    public byte playerIndex;


    public static int counter;
    public byte hoverIndex = -1;

    public byte currentState = -1;

    // HELPER VARIABLES
    private Vector pendingItems = new Vector();
    private Vector bagItems2 = new Vector();
    private int cursor; 
    private int confirmState;
    private int countState;
    private int totalPrice;
    private int pageIndex; // page of the inventory grid

    public int mapWidth;
    public int mapHeight;
    private Effect[][] items;


    int tick;

    // ITEMS
    public static ItemDef itemDefs[];
    private Vector[] cellListsA;
    private Vector[] cellListsB;
    private Vector[] backLayers;
    private Vector[] cellListsE;

    public static int cameraX;
    public static int cameraY;
    private int cameraRow;
    static int drawGrid[][];

    static int imageTable[][][];
    static int cornerTable[][];
    static int animFrames[][][];
    static int highestLevel;
    static int animSpeed[];
    static int activeScreen;
    static int animPos[];



    public Vector effects = new Vector(); 
    public Vector actors = new Vector(); 
    public Vector attackQueue = new Vector(); 
    public Vector actorsAlt = new Vector(); 

 
    int bagCapacity;

    private Vector floatingTexts;

    public static Item selectedItem, draggedItem;
    public static Vector bagItems = new Vector(), shopItems = new Vector();
    public static Vector armorItems = new Vector();
    public static int levelCount = 21;
    private int availableCount;
    private Vector effectList;
    private int hintIndex;

    public MapScreen menu;

    int cursorCol;
    int cursorRow;
    int savedCol;
    int savedRow;
    static int pageCount;
    int clipLeft;
    int clipTop;


    //////////////////////////////////////////////
    // UI FUNCTIONS

    // Draws a framed panel: optional background image or fill colour,
    // a four-line border, optional corner images and optional bottom ornaments.
    public static void drawFrame(Graphics g, int x, int y, int w, int h, Image corner, Image side, int tile, boolean extra) {
        if (side != null) {
            Renderer.drawSprite(g, side, x, y, w, h, 0, 0);
        } else if (tile != -1) {
            Renderer.fillRect(g, tile, x, y, w, h, 0);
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

        if (extra) {
            Renderer.drawSprite(g, Renderer.images[12], x, y + h - 19, 19, 19, 0, 0);
            Renderer.drawSprite(g, Renderer.images[12], x + w - 19, y + h - 19, 19, 19, 19, 0);
        }
    }

    public void drawDialogueBox(Graphics g) {

        drawFrame(g, 4, MainCanvas.screenHeight - 53 - 13, MainCanvas.screenWidth - 8, 90, Renderer.images[9], null, 0x60265D, false);

        if (menu.portrait != null)  drawPortrait(g, menu.entries[menu.index][3], menu.portrait.getWidth(), menu.portrait.getHeight());

        drawStatusIcon(g, menu.entries[menu.index][3], 8, MainCanvas.screenHeight - 58);


        drawDialogueText(g);
    }

    // draws the portrait at the bottom left (0) or bottom right (1)
    public void drawPortrait(Graphics g, short data, int width, int height) {

        switch(data) {

        case 0:
            Renderer.drawSprite(g, menu.portrait, 0, MainCanvas.screenHeight - height, width, height, 0, 0);
            break;

        case 1:
            // The clip is reset to the whole screen so an earlier clip does not cut off the
            // right-hand portrait.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawRegion(menu.portrait, 0, 0, width, height, Sprite.TRANS_NONE, MainCanvas.screenWidth - width, MainCanvas.screenHeight - height, 0);
            break;

        }

    }

    public void drawStatusIcon(Graphics g, short data, int x, int y) {

        // Entry value 0 means no status icon.
        if(menu.entries[menu.index][1] == 0) return;

        if (menu.portrait != null) {
            // With the portrait on the left (0), the icon is moved right by the portrait width.
            Renderer.font.drawText(g, imageTable[7][menu.entries[menu.index][1]], x + (data == 0 ? menu.portrait.getWidth() : 0), y, 0, 1, 0, 0xFFFFFF);
        } else Renderer.font.drawText(g, imageTable[7][menu.entries[menu.index][1]], x, y, 0, 1, 0, 0xFFFFFF);
    }

    // draws the dialogue text beside the portrait
    public void drawDialogueText(Graphics g) {
        int adj = 0;
        // Without a status icon the text sits 8 pixels lower.
        if(menu.entries[menu.index][1] == 0) adj = 8;

        if (menu.portrait != null) Renderer.font.drawTextBlock(g, cornerTable, highestLevel, activeScreen, 8  + (menu.entries[menu.index][3] == 0 ? menu.portrait.getWidth() : 0), MainCanvas.screenHeight - 38 - adj, 0, -1, 0, 0xFFFFFF);
        else  Renderer.font.drawTextBlock(g, cornerTable, highestLevel, activeScreen, 8 + 4, MainCanvas.screenHeight - 38 - adj, 0, -1, 0, 0xFFFFFF);
    }

    public void drawMessageBox(Graphics g, int set[][]) {

        // 16 pixels per line plus 30 for the frame, centred vertically. Three lines give a height
        // of 78 at y = (screenHeight - 78) / 2.
        drawPanel(g, 0, (MainCanvas.screenHeight - set.length * 16 - 30) / 2, MainCanvas.screenWidth, 30 + set.length * 16, false);

        for (int i = 0; i < set.length; i++) {
            Renderer.font.drawText(g,  set[i], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 2 - set.length * 16 / 2 + i * 16, 2, -1, 0, 0xFFFFFF);
        }
    }


    private void updateFloatingTexts() {

        for (int i = 0; i < floatingTexts.size(); i++) {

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
        if (effectList.size() > 0) {

            hintIndex ++;

            // The count runs only while messages are queued. On the 21st tick the oldest is
            // dropped and the count restarts, so each message gets its own span.
            if (hintIndex > 20) {
                effectList.removeElementAt(0);
                hintIndex = 0;
            }
        }
    }



    /* 
     * Rebuilds the row-sorted drawing lists from the visible map cells
     * and the actor lists, removing finished actors on the way.
     */
    private void rebuildSpriteLists() {

        // clear row-sorted lists
        for (int m = 0; m < cellListsA.length; m ++) {
            cellListsA[m].removeAllElements();
            backLayers[m].removeAllElements();
            cellListsB[m].removeAllElements();
            cellListsE[m].removeAllElements();
        }

        // add visible cells, first layer and the other layers apart
        for (int yy = 0; yy < items.length; yy ++) {
            for (int xx = 0; xx < items[yy].length; xx ++) {
                if (isTileVisible(items[yy][xx])) {

                    // The first index of cells is the layer. Layer 0 goes to cellListsA and every
                    // other layer to backLayers, always filed by the cell's own row.
                    if (yy == 0) cellListsA[items[yy][xx].row].addElement(items[yy][xx]);
                    else backLayers[items[yy][xx].row].addElement(items[yy][xx]);
                }
            }
        }

        // remove finished actors
        for (int pp = 0; pp < effects.size(); pp ++) {
            Actor actor = (Actor) effects.elementAt(pp);
            if (actor.owner.windupDoneA && actor.owner.windupDoneB) {
                effects.removeElement(actor);
                // Removing shifts later elements down by one, so the index steps back to avoid
                // skipping the element that moved into this place.
                pp--;
            }
        }

        for (int pp = 0; pp < attackQueue.size(); pp ++) {
            Actor actor = (Actor) attackQueue.elementAt(pp);
            if (actor.owner.attackDoneA && actor.owner.attackDoneB) {
                attackQueue.removeElement(actor);
                pp--;
            } else {
                // follow the attached target
                if (actor.target != null && actor.target.active) {
                    actor.x = actor.target.x;
                    actor.y = actor.target.y;
                }
            }
        }

        for (int pp = 0; pp < actors.size(); pp ++) {
            Actor actor = (Actor) actors.elementAt(pp);
            if (actor.owner.windupDoneA && actor.owner.windupDoneB) {
                actors.removeElement(actor);
                pp--;
            }
        }
        for (int pp = 0; pp < actorsAlt.size(); pp ++) {
            Actor actor = (Actor) actorsAlt.elementAt(pp);
            if (actor.owner.attackDoneA && actor.owner.attackDoneB) {
                actorsAlt.removeElement(actor);
                pp--;
            }
        }

        // add actors to the list of their map row
        for (int pp = 0; pp < effects.size(); pp ++) {
            Actor actor = (Actor) effects.elementAt(pp);
            // Each actor goes into the list of its 16-pixel map row, so y = 40 goes to row 2. y
            // must stay inside the map or the index is out of range.
            cellListsB[actor.y / 16].addElement(actor);


        }

        for (int pp = 0; pp < pendingItems.size(); pp ++) {
            Actor actor = (Actor) pendingItems.elementAt(pp);
            cellListsB[actor.y / 16].addElement(actor);
        }

        // flagged actors go into the overlay list
        for (int pp = 0; pp < attackQueue.size(); pp ++) {
            Actor actor = (Actor) attackQueue.elementAt(pp);
            if (actor.owner.attacking) {
                cellListsE[actor.y / 16].addElement(actor);
            }
        }

    }

    // true if any piece of the cell lies inside the camera view
    private boolean isTileVisible(Effect cell) {

        for (int ii = 0; ii < Effect.frames[cell.kind][cell.variant].length / 3; ii ++) {

            // This sets the cell's piece fields as it goes. When the method returns true they hold
            // the first visible piece, otherwise the last piece in the table. frames rows are
            // triples of piece, x offset and y offset.
            cell.piece = Effect.frames[cell.kind][cell.variant][ii * 3 + 0];
            cell.offX = Effect.frames[cell.kind][cell.variant][ii * 3 + 1];
            cell.offY = Effect.frames[cell.kind][cell.variant][ii * 3 + 2];
            cell.image = Effect.data[cell.piece][0];
            cell.srcX = Effect.data[cell.piece][1];
            cell.srcY = Effect.data[cell.piece][2];
            cell.width = Effect.data[cell.piece][3];
            cell.height = Effect.data[cell.piece][4];

            // This centres the piece in its 16-pixel cell and then applies the offset. For column
            // 3, width 20 and offX 0 it gives 48 + 8 - 10 = 46.
            cell.screenX = cell.col * 16 - cell.width / 2 + cell.offX + 8;
            cell.screenY = cell.row * 16 - cell.height / 2 + cell.offY + 8;

            // A piece counts as visible if any part overlaps the view rectangle. The lower bounds
            // are shifted by the piece size so partly visible pieces pass.
            if (cell.screenX > cameraX - cell.width && cell.screenX < cameraX + MainCanvas.screenWidth && cell.screenY > cameraY - cell.height && cell.screenY < cameraY + MainCanvas.screenHeight) {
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

    private void handleActionKey2(int action, int code) {
        // Action -7 leaves this screen. Action -6 is handled exactly as the confirm code -5.
        if(action == -7) {
            updateScreen(currentState, false, (byte) 8, false);
            return;
        } else if(action == -6) {
            code = -5;
        }
        switch(code) {


            case -5:

                switch(cursor) {
                    case 0:
                        allocateTables(1);
                        setPathDataAt(imageTable[12][GameData.slotGrid[cursorRow][cursorCol][1]], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        updateScreen(currentState, false, (byte) 11, true);
                        break;

                    case 1:
                        if(!allSlotsEmpty()) {
                            hoverIndex = currentState;
                            updateScreen(currentState, false, (byte) 34, false);

                            // drawGrid holds the lines of the message box for state 34 and is
                            // filled right after switching to it.
                            drawGrid = new int[2][];
                            drawGrid[0] = imageTable[9][72];
                            drawGrid[1] = imageTable[9][73];

                        } else if(itemDefs[GameData.slotGrid[cursorRow][cursorCol][1]].kind != 0) {
                            confirmState = 0;
                            updateScreen(currentState, false, (byte) 10, true);
                        } else {
                            hoverIndex = currentState;
                            updateScreen(currentState, false, (byte) 34, false);

                            drawGrid = new int[1][];
                            drawGrid[0] = imageTable[9][23];
                        }
                        break;

                    case 2:

                        // An upgrade needs a free point, both requirements met and the level below
                        // maxCount. Each failure shows its own message and spends nothing.
                        if(units[playerIndex].skillPoints > 0) {
                            boolean condition = true;

                            byte itemId = GameData.slotGrid[cursorRow][cursorCol][1];

                            // Requirement -1 means none. Otherwise the required entry's level must
                            // reach the stated minimum.
                            if(itemDefs[itemId].requirements[0][0] == -1) condition = true;
                            else {
                                if(units[playerIndex].skills[itemDefs[itemId].requirements[0][0]][1] < itemDefs[itemId].requirements[0][1]) {
                                    condition = false;
                                    hoverIndex = currentState;
                                    updateScreen(currentState, false, (byte) 34, false);

                                    drawGrid = new int[1][];
                                    drawGrid[0] = imageTable[9][17];
                                    // This break leaves the cursor switch, so the upgrade below is
                                    // skipped.
                                    break;
                                }
                            }
                            if(itemDefs[itemId].requirements[1][0] == -1) condition = true;
                            else {
                                if(units[playerIndex].skills[itemDefs[itemId].requirements[1][0]][1] < itemDefs[itemId].requirements[1][1]) {
                                    condition = false;
                                    hoverIndex = currentState;
                                    updateScreen(currentState, false, (byte) 34, false);

                                    drawGrid = new int[1][];
                                    drawGrid[0] = imageTable[9][18];
                                    break;
                                }
                            }

                            if(units[playerIndex].skills[itemId][1] >= itemDefs[itemId].maxCount) {
                                condition = false;
                                hoverIndex = currentState;
                                updateScreen(currentState, false, (byte) 34, false);

                                drawGrid = new int[1][];
                                drawGrid[0] = imageTable[9][19];

                                break;
                            } else {
                                condition = true;
                            }

                            if(condition) {
                                units[playerIndex].skills[itemId][0] = (short) itemId;
                                units[playerIndex].skills[itemId][1] ++;
                                // Guarantees a level of at least 1 after the increment.
                                units[playerIndex].skills[itemId][1] = (short) Math.max(1, units[playerIndex].skills[itemId][1]);

                                if(units[playerIndex].skills[itemId][1] >= itemDefs[itemId].maxLevel) units[playerIndex].unlocked[itemId] = true;

                                if(itemDefs[itemId].kind == 0) {
                                    // Only the unit's own gain is recomputed: the old contribution
                                    // gain*(level-1) comes off and gain*level goes on, so the
                                    // total rises by one gain. With gain 3 going from level 2 to
                                    // 3, that is -6 then +9, a net +3.
                                    units[playerIndex].totals[itemDefs[itemId].statIndex] -= Math.max(0, itemDefs[itemId].gain * (units[playerIndex].skills[itemId][1] - 1));
                                    units[playerIndex].totals[itemDefs[itemId].statIndex] += itemDefs[itemId].gain * (units[playerIndex].skills[itemId][1]);
                                    units[playerIndex].recalculate();
                                }

                                // The point is spent only after the upgrade has been applied.
                                units[playerIndex].skillPoints--;

                                updateReachable(units[playerIndex], itemId, cursorRow);
                            }

                        } else {
                            hoverIndex = currentState;
                            updateScreen(currentState, false, (byte) 34, false);

                            drawGrid = new int[1][];
                            drawGrid[0] = imageTable[9][16];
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

    private void handleRotateKey(int action, int code) {
        if(action == -7) {
            updateScreen(currentState, true, (byte) 9, false);
            return;
        } else if(action == -6) {
            code = -5;
        }

        switch(code) {
            case -5:
                // cancel menu
                updateScreen(currentState, true, (byte) 9, false);
                break;

            case -2:
                // Steps forward by animSpeed but does not carry the remainder. With 10 frames,
                // speed 3 and position 9, 12 is not below 10, so the position becomes 10 % 10 = 0.
                animPos[0] = (animPos[0] + animSpeed[0] < animFrames[0].length ?  animPos[0] + animSpeed[0] : animFrames[0].length) % animFrames[0].length;


                break;
        }
    }

    private void handleSelectKey(int action, int code) {
        if(action == -7) {
            updateScreen(currentState, true, (byte) 12, false);
            return;
        } else if(action == -6) {
            code = -5;
        }

        switch(code) {
            case -5:
                // assign the item to the chosen slot, clearing it from the other slot
                units[playerIndex].quickItems[confirmState] = (byte) selectedItem.id;
                // slots holds two entries. Putting an item in one clears the other if it held the
                // same id, so an item never sits in both.
                if(units[playerIndex].quickItems[confirmState] == units[playerIndex].quickItems[(confirmState + 1) % 2]) {
                    units[playerIndex].quickItems[(confirmState + 1) % 2] = -1;
                }
                break;

            case -4:
            case -3:
                // Left or right toggles the target slot between 0 and 1.
                confirmState++;
                confirmState %= 2;
                break;
        }
    }

    private void handleInventoryKey(int action, int code) {
        if(action == -7) {
            // Leaving resets the page and cursor, so the grid reopens at its start.
            pageIndex = 0;
            cursorRow = 0;
            cursorCol = 0;
            updateScreen(currentState, true, (byte) 2, false);
            return;
        } else if(action == -6) {
            code = -5;
        }

        switch(code) {
            case -5:

                // Always at least one page, even when empty. 19 items give 2 pages, and the count
                // is capped at GameData.storagePageCount.
                int pages = armorItems.size() / 19 + 1;
                pages = Math.min(GameData.storagePageCount, pages);

                if(GameData.storageLayout[cursorRow][cursorCol][1] == 1) { // normal square
                    if(cursorRow < 3) {
                        // Rows 0 to 2 show armorItems with 19 per page, and rows 1 and 2 are
                        // shifted back by one. With 7 columns, row 1 column 2 on page 1 gives 7 +
                        // 2 + 19 - 1 = 27.
                        if(armorItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19) + (cursorRow == 0 ? 0 : -1) < armorItems.size()) {

                            selectedItem = (Item) armorItems.elementAt((cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19) + (cursorRow == 0 ? 0 : -1));
                            cursor = 0;
                            updateScreen(currentState, false, (byte) 26, false);

                        } else {
                            selectedItem = null;
                        }
                    } else {
                        if(bagItems.size() > 0 && (cursorRow - 3) * GameData.storageLayout[cursorRow].length + cursorCol < bagItems.size()) {
                            selectedItem = (Item) bagItems.elementAt((cursorRow - 3) * GameData.storageLayout[cursorRow].length + cursorCol);
                            cursor = 0;
                            updateScreen(currentState, false, (byte) 25, false);
                        } else {
                            selectedItem = null;
                        }
                    }
                } else if(GameData.storageLayout[cursorRow][cursorCol][1] == -1) { // LEFT ARROW
                    // Wraps backwards: with 3 pages, page 0 goes to 2.
                    if(pages > 0) pageIndex = (short) ((pageIndex + pages - 1) % pages);
                } else { // RIGHT ARROW
                    if(pages > 0) pageIndex = (short) ((1 + pageIndex) % pages);
                }
                break;


            case -1: // up
            case -2: // down
            case -3:
            case -4:
                moveCursor(code, GameData.storageLayout, false);

                if(cursorRow < 3) {
                    if(armorItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19) + (cursorRow == 0 ? 0 : -1) < armorItems.size()) {
                        selectedItem = (Item) armorItems.elementAt((cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19) + (cursorRow == 0 ? 0 : -1));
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


    private void handleShopKey(int action, int code) {
        if(action == -7) {
            cursorRow = 0;
            cursorCol = 0;
            updateScreen(currentState, true, (byte) 2, false);
            return;
        } else if(action == -6) {
            code = -5;
        }

        switch(code) {
            case -5:

                if(cursorRow < 3) {
                    // Rows 0 to 2 index shopItems and rows from 3 on index bagItems. An empty slot
                    // clears selectedItem.
                    if(shopItems.size() > 0 && (cursorRow * GameData.shopLayout[cursorRow].length + cursorCol) < shopItems.size()) {

                        selectedItem = (Item) shopItems.elementAt(cursorRow * GameData.shopLayout[cursorRow].length + cursorCol);
                        cursor = 0;
                        updateScreen(currentState, false, (byte) 19, true);
                    } else {
                        selectedItem = null;
                    }
                } else {
                    if(bagItems.size() > 0 && (cursorRow  - 3) * GameData.shopLayout[cursorRow].length + cursorCol < bagItems.size()) {
                        selectedItem = (Item) bagItems.elementAt((cursorRow  - 3) * GameData.shopLayout[cursorRow].length + cursorCol);
                        cursor = 0;
                        updateScreen(currentState, false, (byte) 20, true);
                    } else {
                        selectedItem = null;
                    }
                }
                break;

            case -1: // up
            case -2: // down
            case -3:
            case -4:
                moveCursor(code, GameData.shopLayout, true);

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

    private void handleSellKey(int action, int code) {
        if(action == -7) {
            updateScreen(currentState, false, (byte) 48, false);
            return;
        } else if(action == -6) {
            code = -5;
        }

        switch(code) {
            case -5:

                switch(cursor) {
                    case 0:
                        allocateTables(1);
                        setPathDataAt(imageTable[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        hoverIndex = currentState;
                        updateScreen(currentState, false, (byte) 22, true);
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
                        availableCount += (levelCount - bagItems.size()) * (selectedItem.maxCount);

                        // The buy dialog opens only if at least one unit fits, counting leftover
                        // room in existing stacks of the same id plus free places; otherwise a
                        // message box is shown.
                        if(availableCount >= 1) {
                            hoverIndex = currentState;
                            totalPrice = (selectedItem.buyPrice);
                            updateScreen(currentState, false, (byte) 21, true);
                        } else {
                            hoverIndex = currentState;
                            updateScreen(currentState, false, (byte) 34, false);

                            drawGrid = new int[1][];
                            drawGrid[0] = imageTable[9][5];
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

    private void handleEquipKey(int action, int code) {
        if(action == -7) {
            updateScreen(currentState, true, hoverIndex, false);
            return;
        } else if(action == -6) {
            code = -5;
        }

        switch(code) {
            case -5:

                // Confirming the move restores the cursor saved before the drag, clears
                // draggedItem and reselects whatever is now under the cursor.
                transferItem(selectedItem, countState, draggedItem, armorItems, armorItems);
                updateScreen(currentState, true, hoverIndex, false);
                cursorCol = savedCol;
                cursorRow = savedRow;

                draggedItem = null;

                if(armorItems.size() > 0 && (cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19) + (cursorRow == 0 ? 0 : -1) < armorItems.size()) {

                    selectedItem = (Item) armorItems.elementAt((cursorRow * GameData.storageLayout[cursorRow].length + cursorCol + pageIndex * 19) + (cursorRow == 0 ? 0 : -1));
                } else {
                    selectedItem = null;
                }

                break;

            // All other keys fall through to handleEquipItem.
            default:
                handleEquipItem(action, code);
        }
    }










}
