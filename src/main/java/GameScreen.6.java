import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    Graphics graphics;

    private Unit[] units;
    public static int[] actorSlots;
    public byte playerIndex;
    public static int counter;
    public static int focusX;
    public static int focusY;
    public byte hoverIndex = -1;
    public byte cancelAction = -1;
    public byte currentState = -1;

    private Vector pendingItems = new Vector();
    private Vector bagItems2 = new Vector();

    private int lineOffset;
    private int drawX;
    private int categoryIndex;
    private int cursor;
    private int confirmState;
    private int countState;
    private int totalPrice;
    private int pageIndex;
    static long frameSeed;

    public int bagCapacity;
    public boolean[][] cellFlags;
    int highlightIndex;

    public static ItemDef[] itemDefs;
    public static EffectDef[] animationFrames;

    private int scrollX;
    private int scrollY;
    /**
     * The buffer covers the screen rounded down to whole 16-pixel tiles, plus two more tiles. A
     * 176-wide screen gives (11 + 2) * 16 = 208.
     */
    private int bufferWidth = (MainCanvas.screenWidth / 16 + 2) * 16;
    private int bufferHeight = (MainCanvas.screenHeight / 16 + 2) * 16;
    private int tileOffset;
    public int selectedSlot;

    static int[][] drawGrid;
    static int[][][] imageTable;
    static int[][] cornerTable;
    static int[][][] animFrames;
    static int highestLevel;
    static int[] animSpeed;
    static int activeScreen;
    static int[] animPos;

    public int originX;
    public int originY;
    int frameIndex;

    public static Item selectedItem;
    public static Item draggedItem;
    public static Vector bagItems = new Vector();
    public static Vector armorItems = new Vector();

    public static int levelCount = 21;
    /**
     * This centres a 176-pixel-wide area, so a 240-wide screen gives a margin of 32. Screens
     * narrower than 176 make it negative.
     */
    static int centerX = (MainCanvas.screenWidth - 176) / 2;

    private int availableCount;
    public int targetX;
    public int targetY;
    int[] selectedRows;
    int anchor;

    public byte pendingAction;

    int listOffsetX;
    int listOffsetY;
    static int actionCode;

    public MapScreen menu;

    int cursorCol;
    int cursorRow;
    int savedCol;
    int savedRow;
    private int rowOffset;

    public static byte menuState;

    static int pageCount;
    int clipLeft;
    int clipTop;

    private void handleUseItem(int softKey, int keyState) {
        // Cancel (-7) returns right away, and -6 is folded into -5 so that both keys confirm.
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, this.hoverIndex, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                transferItem(GameScreen.selectedItem, this.countState,
                    GameScreen.draggedItem, GameScreen.bagItems, GameScreen.bagItems);
                updateScreen(this.currentState, true, this.hoverIndex, false);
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
                handleEquipItem(softKey, keyState);
                break;
        }
    }

    private void adjustQuantity(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, (byte) 30, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                transferItem(GameScreen.selectedItem, this.countState,
                    GameScreen.draggedItem, GameScreen.bagItems, GameScreen.armorItems);
                updateScreen(this.currentState, true, (byte) 24, false);
                this.cursorCol = this.savedCol;
                this.cursorRow = this.savedRow;
                GameScreen.draggedItem = null;
                // This bounds check repeats the index formula below exactly. Both must change
                // together, or elementAt can throw.
                if (GameScreen.armorItems.size() > 0 && (this.cursorRow == 0 ? 0 : -1) +
                    this.cursorRow * GameData.storageLayout[this.cursorRow].length +
                    this.cursorCol + this.pageIndex * 19 < GameScreen.armorItems.size()) {
                    // In the storage index, row 0 starts at 0, later rows are shifted back by one,
                    // and each page holds 19 items. For cursorRow 1, a row length of 5, cursorCol
                    // 2 and pageIndex 1, the index is 5 + 2 + 19 - 1 = 25.
                    GameScreen.selectedItem = (Item) GameScreen.armorItems.elementAt(this.cursorRow *
                        GameData.storageLayout[this.cursorRow].length + this.cursorCol +
                        this.pageIndex * 19 + (this.cursorRow == 0 ? 0 : -1));
                } else {
                    GameScreen.selectedItem = null;
                }
                break;
            case -4:
                this.countState++;
                if (GameScreen.draggedItem != null) {
                    // Raising the quantity is capped first by the room left in the target stack,
                    // then by what the source stack holds. With maxStack 10 and 7 already in the
                    // target, at most 3 can be moved.
                    this.countState = Math.min(this.countState,
                        GameScreen.draggedItem.maxCount - GameScreen.draggedItem.count);
                }
                // selectedItem must be non-null whenever this key is pressed.
                this.countState = Math.min(this.countState, GameScreen.selectedItem.count);
                break;
            case -3:
                this.countState--;
                this.countState = Math.max(1, this.countState);
                break;
        }
    }

    private void handleEquipItem(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, (byte) 28, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                transferItem(GameScreen.selectedItem, this.countState,
                    GameScreen.draggedItem, GameScreen.armorItems, GameScreen.bagItems);
                // This runs after transferItem so countItems sees the new totals. A quick slot is
                // cleared only when no copy of the item is left anywhere.
                for (int slot = 0; slot < this.units[this.playerIndex].quickItems.length; slot++) {
                    if (this.units[this.playerIndex].quickItems[slot] == GameScreen.selectedItem.id &&
                        countItems(GameScreen.selectedItem.id) <= 0) {
                        this.units[this.playerIndex].quickItems[slot] = -1;
                    }
                }
                updateScreen(this.currentState, true, (byte) 24, false);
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
                this.countState++;
                if (GameScreen.draggedItem != null) {
                    this.countState = Math.min(this.countState,
                        GameScreen.draggedItem.maxCount - GameScreen.draggedItem.count);
                }
                this.countState = Math.min(this.countState, GameScreen.selectedItem.count);
                break;
            case -3:
                this.countState--;
                this.countState = Math.max(1, this.countState);
                break;
        }
    }

    private void handleBuyItems(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, (byte) 19, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                // Gold is checked against the whole price and deducted once. The items are then
                // added with one acquireItem call per unit.
                if (this.totalPrice <= Unit.gold) {
                    Unit.gold -= this.totalPrice;
                    for (int i = 0; i < this.countState; i++) {
                        acquireItem(GameScreen.selectedItem.id);
                    }
                    updateScreen(this.currentState, true, (byte) 48, false);
                    return;
                }
                // When gold is short, the message at imageTable[9][22] is shown and the screen
                // then returns to state 48.
                this.hoverIndex = 48;
                updateScreen(this.currentState, false, (byte) 34, false);
                GameScreen.drawGrid = new int[1][];
                GameScreen.drawGrid[0] = GameScreen.imageTable[9][22];
                break;
            case -4:
                this.countState++;
                this.countState = Math.min(this.availableCount, this.countState);
                // The price follows the quantity, for example buyPrice 40 times 3 gives 120. The
                // quantity is capped by availableCount.
                this.totalPrice = GameScreen.selectedItem.buyPrice * this.countState;
                break;
            case -3:
                this.countState--;
                this.countState = Math.max(1, this.countState);
                this.totalPrice = GameScreen.selectedItem.buyPrice * this.countState;
                break;
        }
    }

    private void handleSellItems(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, (byte) 20, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                // Each releaseItemRef call takes one unit. The gold for the whole quantity is
                // added only after the loop.
                for (int i = 0; i < this.countState; i++) {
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
                updateScreen(this.currentState, true, (byte) 48, false);
                break;
            case -4:
                this.countState++;
                this.countState = Math.min(GameScreen.selectedItem.count, this.countState);
                this.totalPrice = GameScreen.selectedItem.sellPrice * this.countState;
                break;
            case -3:
                this.countState--;
                this.countState = Math.max(1, this.countState);
                this.totalPrice = GameScreen.selectedItem.sellPrice * this.countState;
                break;
        }
    }

    private void handleInventoryAction(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, false, (byte) 48, false);
                break;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                switch (this.cursor) {
                    case 0:
                        allocateTables(1);
                        setPathDataAt(GameScreen.imageTable[6][GameScreen.selectedItem.id],
                            MainCanvas.screenWidth - 10 - 12, 32, 0);
                        // hoverIndex is set so the next screen returns here when it closes.
                        this.hoverIndex = this.currentState;
                        updateScreen(this.currentState, false, (byte) 22, true);
                        break;
                    case 1:
                        if (GameScreen.selectedItem.type == 9) { // Items of type 9 cannot be sold
                            this.hoverIndex = this.currentState;
                            updateScreen(this.currentState, false, (byte) 34, false);
                            GameScreen.drawGrid = new int[1][];
                            GameScreen.drawGrid[0] = GameScreen.imageTable[9][8];
                            return;
                        }

                        // totalPrice starts at one unit's price. A stack of more than one goes to
                        // quantity screen 23 instead of being sold right away.
                        this.totalPrice = GameScreen.selectedItem.sellPrice;
                        if (GameScreen.selectedItem.count > 1) {
                            this.hoverIndex = this.currentState;
                            updateScreen(this.currentState, false, (byte) 23, true);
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
                        updateScreen(this.currentState, true, (byte) 48, false);
                        break;
                    case 2:
                        if (GameScreen.selectedItem.type == 9) { // Items of type 9 cannot be dropped
                            this.hoverIndex = this.currentState;
                            updateScreen(this.currentState, false, (byte) 34, false);
                            GameScreen.drawGrid = new int[1][];
                            GameScreen.drawGrid[0] = GameScreen.imageTable[9][6];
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
                        updateScreen(this.currentState, false, (byte) 48, true);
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

    private void handleSwapItem(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, (byte) 26, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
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
                        updateScreen(this.currentState, false, (byte) 31, true);
                        return;
                    }
                    // levelCount (21) serves as the bag's item limit here. A full bag shows the
                    // message at imageTable[9][5] instead.
                    if (GameScreen.bagItems.size() < GameScreen.levelCount) {
                        GameScreen.draggedItem = null;
                        transferItem(GameScreen.selectedItem, GameScreen.selectedItem.count,
                            GameScreen.draggedItem, GameScreen.bagItems, GameScreen.armorItems);
                        updateScreen(this.currentState, true, (byte) 24, false);
                        return;
                    }

                    this.hoverIndex = this.currentState;
                    updateScreen(this.currentState, false, (byte) 34, false);
                    GameScreen.drawGrid = new int[1][];
                    GameScreen.drawGrid[0] = GameScreen.imageTable[9][5];
                    return;
                }

                GameScreen.draggedItem = null;
                // On an empty bag cell, a stack of more than one stackable item opens quantity
                // screen 31. Anything else moves as a whole stack at once.
                if (GameScreen.selectedItem.maxCount != 1 && GameScreen.selectedItem.count != 1) {
                    updateScreen(this.currentState, true, (byte) 31, true);
                    return;
                }

                transferItem(GameScreen.selectedItem, GameScreen.selectedItem.count,
                    GameScreen.draggedItem, GameScreen.bagItems, GameScreen.armorItems);
                GameScreen.draggedItem = null;
                updateScreen(this.currentState, true, (byte) 24, false);
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                moveCursor(keyState, GameData.storageLayout, false);
                // The swap cursor is kept in the bag rows, row 3 and below.
                this.cursorRow = Math.max(this.cursorRow, 3);
                break;
        }
    }

    private void handleSortItems(int keyCode, int keyState) {
        switch (keyCode) {
            case -7:
                updateScreen(this.currentState, true, (byte) 25, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                // There is one page per 19 items plus one more. For example, 38 items give 3
                // pages, and the result is capped by storagePageCount.
                int pages = GameScreen.armorItems.size() / 19 + 1;
                int pageCount = Math.min(GameData.storagePageCount, pages);
                // Entry [1] of a storage cell marks its kind: 1 is an item slot, -1 steps back a
                // page, and any other value steps forward.
                if (GameData.storageLayout[this.cursorRow][this.cursorCol][1] == 1) {
                    if (GameScreen.armorItems.size() > 0 && (this.cursorRow == 0 ? 0 : -1) +
                        this.cursorRow * GameData.storageLayout[this.cursorRow].length +
                        this.cursorCol + this.pageIndex * 19 <
                        GameScreen.armorItems.size()) {
                        GameScreen.draggedItem = (Item) GameScreen.armorItems.elementAt(
                            this.cursorRow * GameData.storageLayout[this.cursorRow].length +
                            this.cursorCol + this.pageIndex * 19 +
                            (this.cursorRow == 0 ? 0 : -1));
                        if (GameScreen.draggedItem.id == GameScreen.selectedItem.id &&
                            GameScreen.draggedItem.count < GameScreen.draggedItem.maxCount) {
                            updateScreen(this.currentState, false, (byte) 29, true);
                            return;
                        }
                        // An occupied cell that cannot accept a merge does nothing.
                        GameScreen.draggedItem = null;
                        return;
                    }
                    GameScreen.draggedItem = null;
                    if (GameScreen.selectedItem.maxCount != 1 && GameScreen.selectedItem.count != 1) {
                        updateScreen(this.currentState, true, (byte) 29, true);
                        return;
                    }
                    transferItem(GameScreen.selectedItem, GameScreen.selectedItem.count,
                        GameScreen.draggedItem, GameScreen.armorItems, GameScreen.bagItems);
                    GameScreen.draggedItem = null;
                    for (int slot = 0; slot < this.units[this.playerIndex].quickItems.length; slot++) {
                        if (this.units[this.playerIndex].quickItems[slot] == GameScreen.selectedItem.id &&
                            countItems(GameScreen.selectedItem.id) <= 0) {
                            this.units[this.playerIndex].quickItems[slot] = -1;
                        }
                    }
                    updateScreen(this.currentState, true, (byte) 24, false);
                    return;
                }
                if (GameData.storageLayout[this.cursorRow][this.cursorCol][1] == -1) {
                    // The pageCount check keeps the modulo below from dividing by zero.
                    if (pageCount > 0) {
                        // Adding pageCount - 1 steps back one page without going negative. On page
                        // 0 of 3, this gives page 2.
                        this.pageIndex = (short) ((this.pageIndex + pageCount - 1) % pageCount);
                    }
                    return;
                }
                if (pageCount > 0) {
                    this.pageIndex = (short) ((1 + this.pageIndex) % pageCount);
                    return;
                }
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                moveCursor(keyState, GameData.storageLayout, false);
                // The storage cursor is kept in rows 0 to 2; rows 3 and below belong to the bag.
                this.cursorRow = Math.min(this.cursorRow, 2);
                break;
        }
    }

    private void toggleCategory(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                // Cancel from state 44 returns to state 2, and cancel from state 36 goes to state
                // 53.
                if (this.currentState == 44) {
                    updateScreen(this.currentState, true, (byte) 2, false);
                } else {
                    updateScreen(this.currentState, false, (byte) 53, false);
                }
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                saveSlot(GameScreen.menuState);
                this.hoverIndex = this.currentState;
                updateScreen(this.currentState, false, (byte) 34, false);
                GameScreen.drawGrid = new int[1][];
                GameScreen.drawGrid[0] = GameScreen.imageTable[9][9];
                break;
            case -1:
            case -2:
                // menuState flips between 0 and 1 on either direction key. The current value is
                // passed to saveSlot when the player confirms.
                GameScreen.menuState = (byte) ((GameScreen.menuState + 1) % 2);
                break;
        }
    }

    /**
     * This clears gold and both item lists and sets the player's availableCount and moveCount to 0.
     */
    public void reset2() {
        GameScreen.focusY = 0;
        GameScreen.focusX = 0;
        this.pendingAction = -1;
        Unit player = this.units[this.playerIndex];
        this.units[this.playerIndex].skillPoints = 0;
        player.statPoints = 0;
        Unit.gold = 0;
        GameScreen.bagItems.removeAllElements();
        GameScreen.armorItems.removeAllElements();
    }

    /**
     * keyState and keyCode arrive in this order, but every handler below takes them as (keyCode,
     * keyState). The first argument is the soft-key code (-6, -7) and the second is the direction
     * or fire code (-1 to -5).
     */
    public void handleKey2(int keyState, int keyCode) {
        switch (this.currentState) {
            case 0:
                handleKey(keyCode, keyState);
                break;
            case 3:
                handleTimerInput(keyCode, keyState);
                break;
            case 4:
                updateTransition();
                break;
            case 5:
                this.menu.close();
                updateScreen(this.currentState, true, (byte) 2, true);
                break;
            case 54:
                handleSaveCommand(keyCode, keyState);
                break;
            case 6:
                handleInput(keyCode, keyState);
                break;
            case 7:
                handleActionKey(keyCode, keyState);
                break;
            case 8:
                handleMenuKey(keyCode, keyState);
                break;
            case 9:
                handleActionKey2(keyCode, keyState);
                break;
            case 10:
                handleSlotKey(keyCode, keyState);
                break;
            case 11:
                handleRotateKey(keyCode, keyState);
                break;
            case 12:
                handleFiveOptionMenu(keyCode, keyState);
                break;
            case 13:
            case 22:
            case 27:
                handleRotateCursor(keyCode, keyState);
                break;
            case 14:
                handleSelectKey(keyCode, keyState);
                break;
            case 15:
                handleEquipPage(keyCode, keyState);
                break;
            case 16:
                handleUnitMenu(keyCode, keyState);
                break;
            case 17:
                handleMoveMenu(keyCode, keyState);
                break;
            case 18:
                handleConfirmMenu(keyCode, keyState);
                break;
            case 19:
                handleSellKey(keyCode, keyState);
                break;
            case 20:
                handleInventoryAction(keyCode, keyState);
                break;
            case 21:
                handleBuyItems(keyCode, keyState);
                break;
            case 23:
                handleSellItems(keyCode, keyState);
                break;
            case 24:
                handleInventoryKey(keyCode, keyState);
                break;
            case 25:
                handleTownMenu(keyCode, keyState);
                break;
            case 26:
                handleFourOptionMenu(keyCode, keyState);
                break;
            case 28:
                handleSortItems(keyCode, keyState);
                break;
            case 29:
                handleEquipItem(keyCode, keyState);
                break;
            case 30:
                handleSwapItem(keyCode, keyState);
                break;
            case 31:
                adjustQuantity(keyCode, keyState);
                break;
            case 32:
                handleRecruit(keyCode, keyState);
                break;
            case 33:
                updateScreen(this.currentState, false, (byte) 2, false);
                break;
            case 34:
                // State 34 shows a one-shot message, and any key returns to the state held in
                // hoverIndex. That is why callers set hoverIndex when they switch to 34.
                updateScreen(this.currentState, true, this.hoverIndex, false);
                break;
            case 35:
                handleSystemMenu(keyCode, keyState);
                break;
            case 36:
            case 44:
                toggleCategory(keyCode, keyState);
                break;
            case 37:
                handleRecordSelect(keyCode, keyState);
                break;
            case 38:
                handleMenuCommand(keyCode, keyState);
                break;
            case 39:
                handleOptionCommand(keyCode, keyState);
                break;
            case 40:
                handleThreeOptionMenu(keyCode, keyState);
                break;
            case 41:
                // rowOffset 0 selects the equip handler; any other value selects the use-item
                // handler.
                if (this.rowOffset == 0) {
                    handleEquipKey(keyCode, keyState);
                } else {
                    handleUseItem(keyCode, keyState);
                }
                break;
            case 42:
                handleBagPage(keyCode, keyState);
                break;
            case 43:
                handleItemPage(keyCode, keyState);
                break;
            case 45:
                handleMapScroll(keyCode, keyState);
                break;
            case 46:
                handleMissionSelect(keyCode, keyState);
                break;
            case 47:
                handleSlotPage(keyCode, keyState);
                break;
            case 48:
                handleShopKey(keyCode, keyState);
                break;
            case 49:
                handleNavigateGrid(keyCode, keyState);
                break;
            case 51:
            case 52:
                // States 51 and 52 clear the player's gold, items and counters before the scene
                // switch.
                reset2();
                resetActions();
                MainCanvas.instance.setScene((byte) 11, (byte) 3, true, true);
                break;
            case 53:
                handleSaveLoadMenu(keyCode, keyState);
                break;
        }
    }

    private void handleRecruit(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, (byte) 2, false);
                return;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                // The value returned here is used below as the material item id.
                int materialId = findItemValue(8, 0);
                // Gold is checked before materials, so a player short of both sees the gold
                // message. Nothing is consumed until both checks pass.
                if (Unit.gold < this.units[this.playerIndex].equipment[0].upgradeCost) {
                    updateScreen(this.currentState, true, (byte) 34, false);
                    GameScreen.drawGrid = new int[1][];
                    GameScreen.drawGrid[0] = GameScreen.imageTable[9][22];
                    this.hoverIndex = (byte) 2;
                    return;
                }
                if (!hasItems(materialId, this.units[this.playerIndex].equipment[0].upgradeMaterials)) {
                    updateScreen(this.currentState, true, (byte) 34, false);
                    GameScreen.drawGrid = new int[1][];
                    GameScreen.drawGrid[0] = GameScreen.imageTable[9][49];
                    this.hoverIndex = (byte) 2;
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
                // The sprite is reloaded from /s/<imageName>.png into the unit's spriteSlot, so
                // the new equipment is what gets drawn.
                Config.loader.setImage(ImageLoader.loadImage("/s/" + upgraded.imageId + ".png"),
                    this.units[this.playerIndex].imageSlot);
                updateScreen(this.currentState, true, (byte) 33, false);
                break;
        }
    }

    private void handleNavigateGrid(int softKey, int keyState) {
        switch (softKey) {
            case -7:
            case -6:
                updateScreen(this.currentState, true, (byte) 3, false);
                return;
        }
        switch (keyState) {
            case -3:
            case -4:
                // Keys -3 and -4 toggle between column 0 (selectedRows[0] to selectedRows[anchor -
                // 1]) and column 1 (selectedRows[anchor] onward). The row resets to 0 on each
                // toggle.
                this.cursorCol = ++this.cursorCol % 2;
                this.cursorRow = 0;
                if (this.cursorCol == 0) {
                    GameScreen.drawGrid = Renderer.font.wrapText(
                        GameScreen.imageTable[14][this.selectedRows[this.cursorRow]], 156);
                } else if (this.selectedRows.length - this.anchor > 0) {
                    GameScreen.drawGrid = Renderer.font.wrapText(
                        GameScreen.imageTable[14][this.selectedRows[this.cursorRow + this.anchor]], 156);
                }
                break;
            case -2:
                if (this.cursorCol == 0) {
                    this.cursorRow++;
                    // Column 0 wraps on anchor, so anchor must be above zero here.
                    this.cursorRow %= this.anchor;
                    GameScreen.drawGrid = Renderer.font.wrapText(
                        GameScreen.imageTable[14][this.selectedRows[this.cursorRow]], 156);
                } else if (this.selectedRows.length - this.anchor > 0) {
                    this.cursorRow++;
                    this.cursorRow %= this.selectedRows.length - this.anchor;
                    GameScreen.drawGrid = Renderer.font.wrapText(
                        GameScreen.imageTable[14][this.selectedRows[this.cursorRow + this.anchor]], 156);
                }
                break;
            case -1:
                if (this.cursorCol == 0) {
                    // Adding anchor - 1 steps back with wrap. With anchor 4, row 0 becomes row 3.
                    this.cursorRow += this.anchor - 1;
                    this.cursorRow %= this.anchor;
                    GameScreen.drawGrid = Renderer.font.wrapText(
                        GameScreen.imageTable[14][this.selectedRows[this.cursorRow]], 156);
                } else if (this.selectedRows.length - this.anchor > 0) {
                    this.cursorRow += this.selectedRows.length - this.anchor - 1;
                    this.cursorRow %= this.selectedRows.length - this.anchor;
                    GameScreen.drawGrid = Renderer.font.wrapText(
                        GameScreen.imageTable[14][this.selectedRows[this.cursorRow + this.anchor]], 156);
                }
                break;
        }
    }

    private void handleRotateCursor(int softKey, int keyState) {
        switch (softKey) {
            case -7:
            case -6:
                updateScreen(this.currentState, true, this.hoverIndex, false);
                return;
        }
        switch (keyState) {
            case -5:
                updateScreen(this.currentState, true, this.hoverIndex, false);
                break;
            // For example, with 5 pages, position 3 and step 2, the sum 5 is not below 5, so the
            // position becomes 5 % 5 = 0.
            case -2:
                // Advance to the next page, wrapping to the first after the last
                GameScreen.animPos[0] = (GameScreen.animPos[0] + GameScreen.animSpeed[0] < GameScreen.animFrames[0].length
                    ? GameScreen.animPos[0] + GameScreen.animSpeed[0]
                    : GameScreen.animFrames[0].length) % GameScreen.animFrames[0].length;
                break;
        }
    }

    private void handleTimerInput(int softKey, int keyState) {
        switch (softKey) {
            case -7:
                updateScreen(this.currentState, true, this.cancelAction, false);
                break;
            case -6:
                keyState = -5;
                break;
        }
        switch (keyState) {
            case -5:
                handleTimerAction();
                break;
            case -2:
                // lineOffset cycles over six entries. Adding 5 then taking mod 6 steps back one,
                // so 0 becomes 5.
                this.lineOffset = (this.lineOffset + 1) % 6;
                break;
            case -1:
                this.lineOffset = (this.lineOffset + 5) % 6;
                break;
        }
    }

    private void handleTimerAction() {
        switch (this.lineOffset) {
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
                updateScreen(this.currentState, false, (byte) 7, true);
                break;
            case 1:
                updateScreen(this.currentState, false, (byte) 8, true);
                moveCursor(0, GameData.slotGrid, true);
                break;
            case 2:
                this.cursorCol = 0;
                // Bag rows of equipLayout start at row 4, so this selects bag item 0. An empty bag
                // leaves selectedItem as it was.
                this.cursorRow = 4;
                if (GameScreen.bagItems.size() > 0 && (this.cursorRow - 4) *
                    GameData.inventoryGrid[this.cursorRow].length + this.cursorCol <
                    GameScreen.bagItems.size()) {
                    GameScreen.selectedItem = (Item) GameScreen.bagItems.elementAt((this.cursorRow - 4) *
                        GameData.inventoryGrid[this.cursorRow].length +
                        this.cursorCol);
                }
                updateScreen(this.currentState, false, (byte) 47, true);
                break;
            case 3:
                updateScreen(this.currentState, false, (byte) 45, true);
                break;
            case 4:
                this.cursorRow = 0;
                this.cursorCol = 0;
                updateScreen(this.currentState, false, (byte) 49, true);
                break;
            case 5:
                this.categoryIndex = 0;
                updateScreen(this.currentState, false, (byte) 53, true);
                break;
        }
    }

    /**
     * This moves a list cursor, keeps drawX as the first visible row of a window of size rows, and
     * returns the new index. When count is 0, both the index and drawX stay unchanged.
     */
    public int scrollIndex(int direction, int count, int size, int scrollOffset) {
        switch (direction) {
            case -3:
            case -1:
                if (count > 0) {
                    // Adding count - 1 steps back with wrap, so index 0 of 10 becomes 9.
                    scrollOffset = (short) ((scrollOffset + count - 1) % count);

                    if (scrollOffset == 0) { // Always show top of list when first item is selected
                        this.drawX = 0;
                        return scrollOffset;
                    }

                    if (scrollOffset == count - 1) { // Always show bottom of list when last item is selected
                        // With 10 items and a window of 4, landing on index 9 sets drawX to 6. A
                        // list shorter than the window keeps drawX at 0.
                        this.drawX = (short) (count - size);
                        if (count < size) {
                            this.drawX = 0;
                        }
                        return scrollOffset;
                    }

                    // Scroll up when cursor reaches top edge of visible window
                    if (scrollOffset == (size < 3 ? this.drawX - 1 : this.drawX) && this.drawX > 0) {
                        this.drawX--;
                    }
                }
                break;
            case -4:
            case -2:
                if (count > 0) {
                    scrollOffset = (short) ((scrollOffset + 1) % count);

                    if (scrollOffset == count - 1) { // Always show bottom of list when last item is selected
                        this.drawX = (short) (count - size);
                        if (count < size) {
                            this.drawX = 0;
                        }
                        return scrollOffset;
                    }

                    if (scrollOffset == 0) { // Always show top of list when first item is selected
                        this.drawX = 0;
                        return scrollOffset;
                    }

                    // Scroll down when cursor reaches bottom edge of visible window
                    if (scrollOffset - this.drawX > size - 2 && this.drawX < count - size) {
                        this.drawX++;
                    }
                }
                break;
        }
        return scrollOffset;
    }

    private void updateTransition() {
        // Each call advances activeScreen by highestLevel. Only after it passes the end of
        // cornerTable does the text advance a line, then a scene. After the last line of the last
        // scene, the menu closes and cornerTable is cleared.
        GameScreen.activeScreen += GameScreen.highestLevel;
        if (GameScreen.activeScreen >= GameScreen.cornerTable.length) {
            if (this.menu.lineIndex >= this.menu.textLines[this.menu.index].length - 1) {
                if (this.menu.index >= this.menu.textLines.length - 1) {
                    if (this.menu.target != null) {
                        this.menu.target.animation = -1;
                        this.menu.target.frame = 0;
                    }
                    this.menu.close();
                    GameScreen.cornerTable = null;
                    updateScreen(this.currentState, true, (byte) 2, false);
                    return;
                }
                this.menu.index++;
                this.menu.lineIndex = 0;
                this.selectTarget();
                this.loadPortrait(this.menu.entries[this.menu.index][1]);
            } else {
                this.menu.lineIndex++;
            }
            setPathData(this.menu.textLines[this.menu.index][this.menu.lineIndex],
                MainCanvas.screenWidth - 14 - (this.menu.portrait != null ? this.menu.portrait.getWidth() : 6), 32);
        }
    }
}
