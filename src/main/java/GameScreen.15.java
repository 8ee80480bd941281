import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inventory, store, system and save menus: key handlers plus the panels they draw. Key handlers
 * treat -7 as back, map -6 onto -5 as confirm, and use -1 and -2 to step the highlighted option.
 */
public class GameScreen {

    Graphics graphics;

    private Unit[] units;

    public static int[] actorSlots;

    public byte playerIndex;

    public static int sharedCounter;

    public byte hoverIndex = -1;

    public byte cancelAction = -1;

    public byte currentState = -1;

    private int lineOffset;

    private int drawX;

    private int categoryIndex;

    private int cursor;

    private int confirmState;

    private int countState;

    private int totalPrice;

    private int pageIndex;

    public int panelOffset;

    public boolean[][] cellFlags;

    private int menuOffset;

    private int dialogHeight;

    public Image panelImage;

    static int[][] drawGrid;

    // Horizontal bob offsets for the selection arrow, indexed by animation frame.
    private byte[] bobOffsets = {-1, 0, 1, 0};

    static int[][][] imageTable;

    public int panelWidth;

    public int menuItemAmount;

    int bottombarH;

    public static Item selectedItem;

    public static Vector bagItems = new Vector<>();

    public static Vector shopItems = new Vector<>();

    public static Vector armorItems = new Vector<>();

    public static int levelCount = 21;

    private int scrollX;

    private int scrollY;

    private int scrollMinX;

    private int scrollMaxX;

    private int scrollMinY;

    private int scrollMaxY;

    public static Mission[] missions;

    public Vector activeMissions;

    public static short activeGroup = -1;

    int anchor;
    static int actionCode;
    int cursorCol;
    int cursorRow;
    int savedCol;
    int savedRow;
    public static byte[] buttonStates = new byte[2];
    public static long[] timeLeft = new long[2];
    public static short[] channelPitches = new short[2];
    public static byte menuState;

    private void handleTownMenu(int keyCode, int action) {
        if (keyCode == -7) {
            updateScreen(this.currentState, false, (byte) 24, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTables(1);
                        // The detail view needs one table slot, filled with the item's text at
                        // screenWidth - 22.
                        setPathDataAt(imageTable[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        // hoverIndex records the screen shown before the switch.
                        this.hoverIndex = this.currentState;
                        updateScreen(this.currentState, false, (byte) 27, true);
                        return;
                    case 1:
                        // The cursor position is saved before it is moved to column 0, row 3 for
                        // the next screen.
                        this.savedCol = this.cursorCol;
                        this.savedRow = this.cursorRow;
                        updateScreen(this.currentState, false, (byte) 28, false);
                        return;
                    case 2:
                        this.savedCol = this.cursorCol;
                        this.savedRow = this.cursorRow;
                        this.hoverIndex = 24;
                        updateScreen(this.currentState, false, (byte) 42, false);
                        this.cursorCol = 0;
                        this.cursorRow = 3;
                        return;
                    case 3:
                        // Type 9 items cannot be dropped; a message is shown and the item stays in
                        // the inventory.
                        if (selectedItem.type == 9) {
                            this.hoverIndex = this.currentState;
                            updateScreen(this.currentState, false, (byte) 34, false);
                            drawGrid = new int[1][];
                            drawGrid[0] = imageTable[9][6];
                            return;
                        }
                        bagItems.removeElement(selectedItem);
                        // countItems runs after the removal, so quick slot 0 is cleared only when
                        // no item with this id is left. Other quick slots are not touched.
                        if (countItems(selectedItem.id) <= 0 && this.units[this.playerIndex].quickItems[0] == selectedItem.id) {
                            this.units[this.playerIndex].quickItems[0] = -1;
                        }
                        selectedItem = null;
                        updateScreen(this.currentState, false, (byte) 24, false);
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

    private void handleUnitMenu(int keyCode, int action) {
        if (keyCode == -7) {
            updateScreen(this.currentState, false, (byte) 47, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTables(1);
                        setPathDataAt(imageTable[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        this.hoverIndex = this.currentState;
                        updateScreen(this.currentState, false, (byte) 13, true);
                        return;
                    case 1:
                        // Equipping is refused while the unit's level is below requiredLevel; the
                        // message shows that level.
                        if (selectedItem.requiredLevel > this.units[this.playerIndex].level) {
                            this.hoverIndex = this.currentState;
                            updateScreen(this.currentState, false, (byte) 34, false);
                            drawGrid = new int[1][];
                            drawGrid[0] = Renderer.font.concat(imageTable[9][24], Renderer.font.number(selectedItem.requiredLevel));
                            return;
                        } else {
                            // selectedItem is cleared only on success, so a refused item stays
                            // selected.
                            this.units[this.playerIndex].equip(selectedItem);
                            selectedItem = null;
                            updateScreen(this.currentState, false, (byte) 47, true);
                            return;
                        }
                    case 2:
                        this.savedCol = this.cursorCol;
                        this.savedRow = this.cursorRow;
                        // Unlike the detail view, this path sets a fixed return screen (47) rather
                        // than the current one.
                        this.hoverIndex = 47;
                        updateScreen(this.currentState, false, (byte) 15, false);
                        this.cursorCol = 0;
                        this.cursorRow = 4;
                        return;
                    case 3:
                        if (selectedItem.type == 9) {
                            this.hoverIndex = this.currentState;
                            updateScreen(this.currentState, false, (byte) 34, false);
                            drawGrid = new int[1][];
                            drawGrid[0] = imageTable[9][6];
                            return;
                        }
                        bagItems.removeElement(selectedItem);
                        if (countItems(selectedItem.id) <= 0 && this.units[this.playerIndex].quickItems[0] == selectedItem.id) {
                            this.units[this.playerIndex].quickItems[0] = -1;
                        }
                        selectedItem = null;
                        updateScreen(this.currentState, false, (byte) 47, true);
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

    private void handleMoveMenu(int keyCode, int action) {
        if (keyCode == -7) {
            updateScreen(this.currentState, false, (byte) 47, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTables(1);
                        setPathDataAt(imageTable[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                        this.hoverIndex = this.currentState;
                        updateScreen(this.currentState, false, (byte) 13, true);
                        return;
                    case 1:
                        // Release only happens when the unit has something equipped in this item's
                        // type slot.
                        if (this.units[this.playerIndex].getEquipped(selectedItem.type) != null) {
                            releaseItemById(selectedItem.id);
                        }
                        updateScreen(this.currentState, false, (byte) 47, true);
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

    private void handleConfirmMenu(int keyCode, int action) {
        if (keyCode == -7) {
            updateScreen(this.currentState, false, (byte) 47, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                // Every confirm opens the detail view; this menu has no other option.
                allocateTables(1);
                setPathDataAt(imageTable[6][selectedItem.id], MainCanvas.screenWidth - 10 - 12, 32, 0);
                this.hoverIndex = this.currentState;
                updateScreen(this.currentState, false, (byte) 13, true);
                return;
            default:
                return;
        }
    }

    public void drawItemPanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 8, y + 85, 160, 21, 34449);
        for (int box = 0; box < 2; box++) {
            drawFrame(graphics, x + 11, y + 14 + (box * 96), 154, 67, Renderer.images[15], null, -1, false);
        }
        drawHeader(graphics, x + 45, (y + 204) - 16);
        // equipGrid cells hold [kind, flag]. Flag 1 is a usable slot: kind 0 is the upper armor
        // grid, any other kind the lower inventory grid. Other flags draw a blocked overlay.
        for (int row = 0; row < GameData.storageLayout.length; row++) {
            for (int col = 0; col < GameData.storageLayout[row].length; col++) {
                if (GameData.storageLayout[row][col][1] == 1) {
                    if (GameData.storageLayout[row][col][0] == 0) {
                        Renderer.drawSprite(graphics, Renderer.images[23], x + 19 + (col * 20), y + 16 + (row * 22), 18, 18, 0, 0);
                        // Upper grid index is row * width + col, plus 19 per pageIndex page.
                        // Rows after the first are shifted back by one. Example with width w and
                        // offset 0: cell (0, 2) is 2, cell (1, 0) is w - 1.
                        if (armorItems.size() > 0 && ((row * GameData.storageLayout[0].length) + col) + (this.pageIndex * 19) + (row == 0 ? 0 : -1) < armorItems.size()) {
                            Item item = (Item) armorItems.elementAt(((row * GameData.storageLayout[0].length) + col) + (this.pageIndex * 19) + (row == 0 ? 0 : -1));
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
                            Item item2 = (Item) bagItems.elementAt(((row - 3) * GameData.storageLayout[0].length) + col);
                            Renderer.drawSprite(graphics, Renderer.images[27], x + 19 + (col * 20), y + 113 + ((row - 3) * 22), 18, 18, item2.icon * 18, 0);
                            if (item2.count > 1) {
                                Renderer.drawNumber(graphics, item2.count, x + 37 + (col * 20), y + 124 + ((row - 3) * 22), 0, Renderer.images[19]);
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
            Renderer.font.drawText(graphics, imageTable[5][selectedItem.id], x + 88, y + 86 + 2 + 2, 2, -1, 0, 16777215);
        }
    }

    public void drawStorePanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 8, y + 85, 160, 21, 34449);
        for (int box = 0; box < 2; box++) {
            drawFrame(graphics, x + 11, y + 14 + (box * 96), 154, 67, Renderer.images[15], null, -1, false);
        }
        drawHeader(graphics, x + 45, (y + 204) - 16);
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
                            Item item2 = (Item) bagItems.elementAt(((row - 3) * GameData.shopLayout[0].length) + col);
                            Renderer.drawSprite(graphics, Renderer.images[27], x + 19 + (col * 20), y + 113 + ((row - 3) * 22), 18, 18, item2.icon * 18, 0);
                            if (item2.count > 1) {
                                Renderer.drawNumber(graphics, item2.count, x + 37 + (col * 20), y + 124 + ((row - 3) * 22), 0, Renderer.images[19]);
                            }
                        }
                    }
                }
            }
        }
        drawCursorCorners(graphics, x + 18 + (this.cursorCol * 20), y + (this.cursorRow < 3 ? 15 : 113) + ((this.cursorRow < 3 ? this.cursorRow : this.cursorRow - 3) * 22));
        if (selectedItem != null) {
            // The name is shifted 35 pixels left to leave room for the price label and value.
            Renderer.font.drawText(graphics, imageTable[5][selectedItem.id], (x + 88) - 35, y + 86 + 2 + 2, 2, -1, 0, 16777215);
        }
        if (selectedItem != null) {
            Renderer.font.drawText(graphics, imageTable[9][70], x + 88 + 5, y + 86 + 2 + 2, 0, -1, 0, 16777215);
            // Items the player owns show their sell price, vendor items their buy price.
            if (bagItems.contains(selectedItem)) {
                Renderer.font.drawText(graphics, Renderer.font.number(selectedItem.sellPrice), x + 88 + 35, y + 86 + 2 + 2, 0, -1, 0, 16777215);
            } else {
                Renderer.font.drawText(graphics, Renderer.font.number(selectedItem.buyPrice), x + 88 + 35, y + 86 + 2 + 2, 0, -1, 0, 16777215);
            }
        }
    }

    public void drawTopMenu(Graphics graphics, int x, int y) {
        drawStorePanel(graphics, x, y);
        drawPanel(graphics, x + 31, y + 26, 114, 152, true);
        int[] label = null;
        for (int option = 0; option < 2; option++) {
            switch (option) {
                case 0:
                    label = imageTable[10][3];
                    break;
                case 1:
                    label = imageTable[10][10];
                    break;
            }
            // The highlighted option is cursor, so it must stay below the option count (2
            // here, 3 in the bottom menu).
            Renderer.font.drawText(graphics, label, x + 88, y + 86 + (option * 16) + 2, 2, -1, 0, 16777215);
            if (option == this.cursor) {
                // The arrow offset changes every 4 frames and repeats every 16 frames.
                Renderer.drawSprite(graphics, Renderer.images[20], ((x + 88) - 30) + this.bobOffsets[(MainCanvas.frameCount / 4) % 4], y + 86 + (option * 16) + 2, 14, 12, 0, 0);
            }
        }
    }

    public void drawBottomMenu(Graphics graphics, int x, int y) {
        drawStorePanel(graphics, x, y);
        drawPanel(graphics, x + 31, y + 26, 114, 152, true);
        int[] label = null;
        for (int option = 0; option < 3; option++) {
            switch (option) {
                case 0:
                    label = imageTable[10][3];
                    break;
                case 1:
                    label = imageTable[10][11];
                    break;
                case 2:
                    label = imageTable[10][7];
                    break;
            }
            Renderer.font.drawText(graphics, label, x + 88, y + 78 + (option * 16) + 2, 2, -1, 0, 16777215);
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

    // Returns ids of active entries, group 0 first; anchor receives the size of group 0.
    private int[] collectDeployableIds() {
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
        this.anchor = firstCount;
        return ids;
    }

    private void handleMissionSelect(int keyCode, int action) {
        // Only fire and the two step actions are handled here; soft keys are not remapped.
        switch (action) {
            case -5:
                updateScreen(this.currentState, true, (byte) 1, false);
                return;
            case -4:
            case -3:
            default:
                return;
            case -2:
            case -1:
                // mission[activeGroup] must be valid, so activeGroup cannot still be -1
                // here.
                this.categoryIndex = scrollIndex(action, missions[activeGroup].rewards.length, actionCode, this.categoryIndex);
                return;
        }
    }

    public void drawFourRowPanel(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height, Renderer.images[9], null, 6301277, true);
        for (int row = 0; row < 4; row++) {
            // lineOffset is the highlighted row, 0 to 3, kept in range by the wrap in
            // handleSystemMenu.
            if (row == this.lineOffset) {
                drawFrame(graphics, x + 28, y + 27 + 30 * row, 120, 22, Renderer.images[15], null, 99471, false);
                Renderer.drawArrow(graphics, Renderer.images[20], 0, x + 40, y + 32 + 30 * row, 0, 4);
            } else {
                drawFrame(graphics, x + 28, y + 27 + 30 * row, 120, 22, 9450752);
            }
            Renderer.font.drawText(graphics, imageTable[15][row], x + 88, y + 27 + 3 + 2 + 30 * row, 2, -1, 0, 16777215);
        }
    }

    private void handleMapScroll(int keyCode, int action) {
        if (keyCode == -7) {
            // Back and confirm both leave to screen 3; only the direction keys stay here.
            updateScreen(this.currentState, true, (byte) 3, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                updateScreen(this.currentState, true, (byte) 3, false);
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

    private void handleRecordSelect(int keyCode, int action) {
        if (keyCode == -7) {
            updateScreen(this.currentState, false, (byte) 53, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                // A negative entry marks an empty record slot.
                if (buttonStates[menuState] < 0) {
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
                menuState = (byte) (++menuState % 2);
                return;
        }
    }

    private void handleSystemMenu(int keyCode, int action) {
        if (keyCode == -7) {
            // Back returns to the screen held in cancelAction, the same as option 0.
            updateScreen(this.currentState, true, this.cancelAction, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.lineOffset) {
                    case 0:
                        updateScreen(this.currentState, true, this.cancelAction, false);
                        return;
                    case 1:
                        this.categoryIndex = 0;
                        // Three table slots are allocated, one for each line filled below.
                        allocateTables(3);
                        for (int line = 0; line < 3; line++) {
                            int skip = 0;
                            if (line == 2) {
                                skip = 4;
                            }
                            // Lines take entries 1, 3 and 9: line * 2 + 1 gives 1, 3 and 5, and
                            // the last line skips 4 more.
                            setPathDataAt(imageTable[18][((line * 2) + 1) + skip], 152, 130, line);
                        }
                        updateScreen(this.currentState, false, (byte) 39, true);
                        return;
                    case 2:
                        this.categoryIndex = 0;
                        updateScreen(this.currentState, false, (byte) 38, false);
                        return;
                    case 3:
                        this.categoryIndex = 0;
                        updateScreen(this.currentState, false, (byte) 54, false);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
            default:
                return;
            case -2:
                // The four options match the four rows drawn by drawFourRowPanel.
                this.lineOffset = ++this.lineOffset % 4;
                return;
            case -1:
                this.lineOffset = (this.lineOffset + 3) % 4;
                return;
        }
    }

    private void handleSaveLoadMenu(int keyCode, int action) {
        if (keyCode == -7) {
            updateScreen(this.currentState, false, (byte) 3, false);
            return;
        }
        if (keyCode == -6) {
            action = -5;
        }
        switch (action) {
            case -5:
                switch (this.categoryIndex) {
                    case 0:
                        // The slot choice starts at 0, and the record headers are reloaded before
                        // the slot screen appears. Otherwise it would show stale counts and ages.
                        menuState = 0;
                        loadRecordHeaders();
                        // Option 0 opens screen 36, option 1 screen 37. drawTimerPanel titles them
                        // with entries 6 and 7, the same labels drawTwoRowPanel shows for rows 0
                        // and 1.
                        updateScreen(this.currentState, false, (byte) 36, true);
                        return;
                    case 1:
                        menuState = 0;
                        loadRecordHeaders();
                        updateScreen(this.currentState, false, (byte) 37, true);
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
                this.categoryIndex = ++this.categoryIndex % 2;
                return;
        }
    }

    public void drawTwoRowPanel(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height, Renderer.images[9], null, 6301277, true);
        for (int row = 0; row < 2; row++) {
            // categoryIndex is the highlighted row, 0 or 1, as wrapped by handleSaveLoadMenu.
            if (row == this.categoryIndex) {
                drawFrame(graphics, x + 28, y + 27 + 35 * row, 120, 22, 11303424);
                Renderer.drawArrow(graphics, Renderer.images[20], 0, x + 40, y + 32 + 35 * row, 0, 4);
            } else {
                drawFrame(graphics, x + 28, y + 27 + 35 * row, 120, 22, 9450752);
            }
            Renderer.font.drawText(graphics, imageTable[16][row + 6], x + 88, y + 27 + 3 + 2 + 35 * row, 2, -1, 0, 16777215);
        }
    }

    public void drawTimerPanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 39, y + 10, 98, 24, 9450752);
        // The title follows the screen: entry 7 for screen 37, otherwise 6.
        Renderer.font.drawText(graphics, imageTable[16][this.currentState == 37 ? 7 : 6], x + 88, y + 10 + 4 + 2, 2, -1, 0, 16777215);
        for (int slot = 0; slot < 2; slot++) {
            Renderer.fillRect(graphics, slot == menuState ? 99215 : 9450752, x + 8, y + 44 + (slot * 72), 160, 55, 0);
            Renderer.drawSprite(graphics, Renderer.images[14], x + 8, y + 44 + (slot * 72), 61, 58, 0, 0);
            drawFrame(graphics, x + 8, y + 44 + (slot * 72), 160, 55, Renderer.images[15], null, -1, false);
            Renderer.font.drawText(graphics, imageTable[16][slot + 1], x + 78, y + 50 + (slot * 72), 0, -1, 0, 16777215);
            // Empty slots show only the empty label; age, count and name are skipped.
            if (buttonStates[slot] < 0) {
                Renderer.font.drawText(graphics, imageTable[16][0], x + 78, y + 70 + (slot * 72), 0, -1, 0, 16777215);
            } else {
                Renderer.drawSprite(graphics, Renderer.images[42], x + 145, y + 67 + (slot * 72), 4, 9, 0, 0);
                // The age is split with divisors 1500 and 90000 (60 * 1500). Example: 135000 shows
                // 1 before the separator and 30 after it.
                Renderer.drawNumber(graphics, (int) ((timeLeft[slot] / 1500) % 60), x + 145 + 20, y + 68 + (slot * 72), 1, Renderer.images[19]);
                Renderer.drawNumber(graphics, (int) (timeLeft[slot] / 90000), x + 145 - 5, y + 68 + (slot * 72), 1, Renderer.images[19]);
                drawCaption(graphics, (int) buttonStates[slot], x + 78, y + 65 + (slot * 72));
                // -1 means the record has no name entry to show.
                if (channelPitches[slot] != -1) {
                    Renderer.font.drawText(graphics, imageTable[13][channelPitches[slot]], x + 78, y + 82 + (slot * 72), 0, -1, 0, 16777215);
                }
            }
            if (slot == menuState) {
                Renderer.drawArrow(graphics, Renderer.images[20], 0, x + 60, y + 49 + (slot * 72), 0, 4);
            }
        }
    }
}
