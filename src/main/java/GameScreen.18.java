import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of the dialog screens and turns touches into calls to the matching key handlers.
 * In every panel, the left button passes clipTop and the right button passes clipLeft as the first
 * argument, with 0 as the second.
 */
public class GameScreen {
	Graphics graphics;
	private Unit[] units;
	public byte playerIndex;
	public byte currentState = -1;
	private Vector pendingItems = new Vector();
	private Vector bagItems2 = new Vector();
	private int lineOffset;
	private int drawX;
	private int categoryIndex;
	private int cursor;
	private int confirmState;
	private int countState;
	private int pageIndex;
	static long frameSeed;
	public int actionCounter;
	int tick;
	private int scrollOffset;
	public int mapHeight;
	static int instanceCount;
	public int itemCount;
	int depotItems;
	/**
	 * Static, so every GameScreen shares it. The grid touch handlers overwrite it on each cursor
	 * move and set it to null when the cell has no item.
	 */
	public static Item selectedItem = null;
	public static Vector bagItems = new Vector();
	public static Vector shopItems = new Vector();
	public static Vector armorItems = new Vector();
	/**
	 * This is the left edge of the 176 px wide dialog when centred; a 240 px screen gives 32. It
	 * is computed once at class load, so a later change to screenWidth is not picked up. A screen
	 * narrower than 176 makes it negative.
	 */
	static int centerX = (MainCanvas.screenWidth - 176) / 2;
	/**
	 * This is the top edge of the 204 px tall dialog when centred; a 320 px screen gives 58. It is
	 * fixed at class load like centerX.
	 */
	static int dialogCenterY = (MainCanvas.screenHeight - 204) / 2;
	private int availableCount;
	private int mapOffsetX;
	private int mapOffsetY;
	private int markerX;
	private int markerY;
	private int scrollX;
	public int scrollY;
	private int scrollMinX;
	private int scrollMaxX;
	private int scrollMinY;
	private int scrollMaxY;
	public static Mission[] missions;
	/**
	 * -1 means no group is chosen, and indexing missions with it throws.
	 */
	public static short activeGroup = -1;
	int listOffsetX;
	int listOffsetY;
	int cursorCol;
	int cursorRow;
	int savedCol;
	int savedRow;
	private int rowOffset;
	static int pageCount;
	int clipLeft;
	int clipTop;

  private void handleTopPanelTouch(int px, int py) {
    // index of the touched cell, or negative when no cell was hit
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 80, 48, 48, 3, true);
    // A tap on a new entry only moves the cursor. A second tap on the entry already selected
    // forwards (0, -5).
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleActionKey2(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 76 + 18, 18, 18))
      handleActionKey2(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 76 + 18, 18, 18))
      handleActionKey2(this.clipLeft, 0); 
  }
  
  private void handleCloseButtonTouch(int px, int py) {
    // Only the 13 by 12 box, centred across the screen 29 px below the middle, sends (0, -2). A
    // tap anywhere else on the screen sends (clipLeft, 0).
    if (MainCanvas.instance.isInRect(px, py, (MainCanvas.screenWidth - 12) / 2, (MainCanvas.screenHeight) / 2 + 29, 13, 12)) {
      handleRotateKey(0, -2);
    } else {
      handleRotateKey(this.clipLeft, 0);
    } 
  }
  
  private void handleBackButtonTouch(int px, int py) {
    // Same split as the close button: any tap outside the small box sends (clipLeft, 0).
    if (MainCanvas.instance.isInRect(px, py, (MainCanvas.screenWidth - 12) / 2, (MainCanvas.screenHeight) / 2 + 29, 13, 12)) {
      handleRotateCursor(0, -2);
    } else {
      handleRotateCursor(this.clipLeft, 0);
    } 
  }
  
  private void handleSecondPanelTouch(int px, int py) {
    // This panel tracks confirmState rather than cursor. The same two-tap rule applies to its 4
    // cells.
    int index = MainCanvas.hitTestGrid(px, py, centerX + 35 + 5, dialogCenterY + 62 + 32, 96, 23, 4, false);
    if (index >= 0) {
      if (this.confirmState != index) {
        this.confirmState = (byte)index;
      } else {
        handleSlotKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 76, 18, 18))
      handleSlotKey(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 76, 18, 18))
      handleSlotKey(this.clipLeft, 0); 
  }
  
  private void handleItemGridTouch(int px, int py) {
    for (int row = 0; row < GameData.inventoryGrid.length; row++) {
      for (int col = 0; col < (GameData.inventoryGrid[row]).length; col++) {
        if (GameData.inventoryGrid[row][col][1] >= 1 && 
          MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, dialogCenterY + 10 + row * 24, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleSlotPage(0, -5);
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
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleSlotPage(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleSlotPage(this.clipLeft, 0); 
  }
  
  private void handleEquipGridTouch(int px, int py) {
    for (int row = 0; row < GameData.inventoryGrid.length; row++) {
      for (int col = 0; col < (GameData.inventoryGrid[row]).length; col++) {
        // Cells with a first value of 0 are skipped, so only the remaining cells of grid can take
        // the cursor here.
        if (GameData.inventoryGrid[row][col][1] >= 1 && GameData.inventoryGrid[row][col][0] != 0 && 
          MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, dialogCenterY + 10 + row * 24, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleEquipPage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleEquipPage(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleEquipPage(this.clipLeft, 0); 
  }
  
  private void handleActionButtonsTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, centerX + 64, dialogCenterY + 96, 48, 12))
      handleConfirmMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 55, dialogCenterY + 204 - 56, 19, 19))
      handleConfirmMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 56, 19, 19))
      handleConfirmMenu(this.clipLeft, 0); 
  }
  
  private void handleListPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 2 + 20, 48, 80, 5, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleFiveOptionMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 45, 19, 19))
      handleFiveOptionMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 45, 19, 19))
      handleFiveOptionMenu(this.clipLeft, 0); 
  }
  
  private void handleSlotPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 35 + 5 + 11, dialogCenterY + 62 + 32, 102, 23, 2, false);
    if (index >= 0) {
      if (this.confirmState != index) {
        this.confirmState = (byte)index;
      } else {
        handleSelectKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 76, 18, 18))
      handleSelectKey(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 76, 18, 18))
      handleSelectKey(this.clipLeft, 0); 
  }
  
  private void handleLowerPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 80, 48, 48, 3, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleThreeOptionMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 56, 18, 18))
      handleThreeOptionMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 56, 18, 18))
      handleThreeOptionMenu(this.clipLeft, 0); 
  }
  
  private void handleScrollPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 2 + 20, 48, 64, 4, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleUnitMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 45, 19, 19))
      handleUnitMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 45, 19, 19))
      handleUnitMenu(this.clipLeft, 0); 
  }
  
  private void handleNavButtonsTouch(int px, int py) {
    // On a 320 px screen, (320 - 74) / 2 = 123, so the buttons sit at y = 320 - 123 - 14 = 183.
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 74) / 2 - 14, 19, 19))
      handleRecruit(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 74) / 2 - 14, 19, 19))
      handleRecruit(this.clipLeft, 0); 
  }
  
  private void handleListPanel2Touch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 2 + 20, 48, 80, 5, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleMoveMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 36, dialogCenterY + 204 - 45, 19, 19))
      handleMoveMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 45, 19, 19))
      handleMoveMenu(this.clipLeft, 0); 
  }
  
  private void handleGroupListTouch(int px, int py) {
    // activeGroup starts at -1, so it must hold a valid missions index before this runs, or the
    // array read throws. The area is 47 px tall per entry, so a group with 3 entries covers 141
    // px.
    int index = MainCanvas.hitTestGrid(px, py, centerX + this.listOffsetX + 78, dialogCenterY + this.listOffsetY + 5 + 21, 120, missions[activeGroup].rewards.length * 47, missions[activeGroup].rewards.length, true);
    if (index >= 0) {
      if (this.categoryIndex != index) {
        this.categoryIndex = (byte)index;
      } else {
        handleMissionSelect(0, -5);
      } 
    } 
  }
  
  private void handleAccessoryGridTouch(int px, int py) {
    for (int row = 0; row < GameData.shopLayout.length; row++) {
      for (int col = 0; col < (GameData.shopLayout[row]).length; col++) {
        // Only cells whose second value is 1 take touches. A first value of 0 places the cell in
        // the upper block, any other value in the lower block.
        if (GameData.shopLayout[row][col][1] == 1) {
          int cellY;
          if (GameData.shopLayout[row][col][0] == 0) {
            cellY = dialogCenterY + 16 + row * 22;
          } else {
            cellY = dialogCenterY + 113 + (row - 3) * 22;
          } 
          if (MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, cellY, 18, 18))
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
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleShopKey(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleShopKey(this.clipLeft, 0); 
  }
  
  private void handleInfoPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 16 + 2 + 20, 48, 32, 2, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleSellKey(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 55, dialogCenterY + 204 - 56, 19, 19))
      handleSellKey(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 56, 19, 19))
      handleSellKey(this.clipLeft, 0); 
  }
  
  private void handleDetailPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 2 + 20, 48, 48, 3, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleInventoryAction(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 55, dialogCenterY + 204 - 56, 19, 19))
      handleInventoryAction(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 56, 19, 19))
      handleInventoryAction(this.clipLeft, 0); 
  }
  
  private void handleFooterTouch(int px, int py) {
    // On a 320 px screen, (320 - 37) / 2 = 141 after integer division, so the corner buttons sit
    // at y = 164 and the middle ones at y = 153.
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleBuyItems(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleBuyItems(this.clipLeft, 0); 
    // The two narrow 7 by 13 targets send (0, -3) and (0, -4). On a 240 px screen they start at x
    // = 70 and x = 115.
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 - 30, (MainCanvas.screenHeight - 37) / 2 + 12, 7, 13))
      handleBuyItems(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 5, (MainCanvas.screenHeight - 37) / 2 + 12, 7, 13))
      handleBuyItems(0, -4); 
  }
  
  private void handleInventoryGridTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        if (GameData.storageLayout[row][col][1] == 1) {
          int cellY;
          if (GameData.storageLayout[row][col][0] == 0) {
            // The upper block counts rows from 1: row 1 sits 39 px below the dialog top, row 2
            // sits 61 px below, and row 0 lands at 17.
            cellY = dialogCenterY + 31 + (row - 1) * 22 + 8;
          } else {
            // The lower block counts rows from 3, so row 3 sits 116 px below the dialog top and
            // each later row 22 px further down.
            cellY = dialogCenterY + 122 + (row - 3) * 22 - 6;
          } 
          if (MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, cellY, 18, 18))
            if (this.cursorCol == col && this.cursorRow == row) {
              handleInventoryKey(0, -5);
            } else {
              this.cursorCol = col;
              this.cursorRow = row;
              if (this.cursorRow < 3) {
                // Rows 0 to 2 read armorItems at row * rowLength + col + pageIndex * 19, minus one
                // for every row after the first. With 10-cell rows, pageIndex 1, row 1 and col 2,
                // that gives 10 + 2 + 19 - 1 = 30. The size check keeps elementAt in range and
                // leaves selectedItem null past the end.
                if (armorItems.size() > 0 && this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.pageIndex * 19 + ((this.cursorRow == 0) ? 0 : -1) < armorItems.size()) {
                  selectedItem = (Item)armorItems.elementAt(this.cursorRow * GameData.storageLayout[this.cursorRow].length + this.cursorCol + this.pageIndex * 19 + ((this.cursorRow == 0) ? 0 : -1));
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
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleInventoryKey(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleInventoryKey(this.clipLeft, 0); 
  }
  
  private void handleEquipGrid2Touch1(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        // Only lower-block cells, with a non-zero first value, take touches. Each sits at 116 +
        // (row - 3) * 22 px below the dialog top.
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] != 0 && 
          MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, dialogCenterY + 122 + (row - 3) * 22 - 6, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleBagPage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleBagPage(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleBagPage(this.clipLeft, 0); 
  }
  
  private void handleWeaponGridTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        // Only upper-block cells, with first value 0, take touches here. They are laid out from 16
        // px below the dialog top in 22 px steps.
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] == 0 && 
          MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, dialogCenterY + 16 + row * 22, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleSortItems(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleSortItems(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleSortItems(this.clipLeft, 0); 
  }
  
  private void handleStatsPanelTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 2 + 20, 48, 64, 4, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleTownMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 55, dialogCenterY + 204 - 56, 19, 19))
      handleTownMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 56, 19, 19))
      handleTownMenu(this.clipLeft, 0); 
  }
  
  private void handleFooter2Touch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleEquipItem(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      handleEquipItem(this.clipLeft, 0); 
    // These middle targets are 19 px square, unlike the narrow ones in handleFooterTouch. On a 240
    // px screen they start at x = 109 and x = 145.
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 + 9, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      handleEquipItem(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 + 25, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      handleEquipItem(0, -4); 
  }
  
  private void handleModeFooterTouch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19)) {
      // With rowOffset 0, every footer button goes to handleEquipKey; with any other value, it
      // goes to handleUseItem. The argument pairs stay the same either way.
      if (this.rowOffset == 0) {
        handleEquipKey(this.clipTop, 0);
      } else {
        handleUseItem(this.clipTop, 0);
      } 
    }
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19)) {
      if (this.rowOffset == 0) {
        handleEquipKey(this.clipLeft, 0);
      } else {
        handleUseItem(this.clipLeft, 0);
      } 
    }
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 + 9, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19)) {
      if (this.rowOffset == 0) {
        handleEquipKey(0, -3);
      } else {
        handleUseItem(0, -3);
      } 
    }
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 + 25, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19)) {
      if (this.rowOffset == 0) {
        handleEquipKey(0, -4);
      } else {
        handleUseItem(0, -4);
      } 
    }
  }
  
  private void handleSideListTouch(int px, int py) {
    int index = MainCanvas.hitTestGrid(px, py, centerX + 64, dialogCenterY + 46 + 2 + 20, 48, 64, 4, true);
    if (index >= 0) {
      if (this.cursor != index) {
        this.cursor = (byte)index;
      } else {
        handleFourOptionMenu(0, -5);
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX + 55, dialogCenterY + 204 - 56, 19, 19))
      handleFourOptionMenu(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 55, dialogCenterY + 204 - 56, 19, 19))
      handleFourOptionMenu(this.clipLeft, 0); 
  }
  
  private void handleArrowTouch(int px, int py) {
    // On a 320 px screen, y = (320 - 52) / 2 + 41 = 175. Both edge buttons make the same
    // updateScreen call.
    if (MainCanvas.instance.isInRect(px, py, 0, (MainCanvas.screenHeight - 32 - 20) / 2 + 55 - 19 + 5, 19, 19))
      updateScreen(this.currentState, false, (byte)2, false); 
    if (MainCanvas.instance.isInRect(px, py, 0 + MainCanvas.screenWidth - 19, (MainCanvas.screenHeight - 32 - 20) / 2 + 55 - 19 + 5, 19, 19))
      updateScreen(this.currentState, false, (byte)2, false); 
  }
  
  private void handleEquipGrid3Touch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] != 0 && 
          MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, dialogCenterY + 122 + (row - 3) * 22 - 6, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleSwapItem(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleSwapItem(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleSwapItem(this.clipLeft, 0); 
  }
  
  private void handleRowGridTouch(int px, int py) {
    for (int row = 0; row < GameData.storageLayout.length; row++) {
      for (int col = 0; col < (GameData.storageLayout[row]).length; col++) {
        // Upper-block cells here start 39 px below the dialog top for row 0, in 22 px steps.
        if (GameData.storageLayout[row][col][1] == 1 && GameData.storageLayout[row][col][0] == 0 && 
          MainCanvas.instance.isInRect(px, py, centerX + 19 + col * 20, dialogCenterY + 31 + row * 22 + 8, 18, 18))
          if (this.cursorCol == col && this.cursorRow == row) {
            handleItemPage(0, -5);
          } else {
            this.cursorCol = col;
            this.cursorRow = row;
          }  
      } 
    } 
    if (MainCanvas.instance.isInRect(px, py, centerX, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleItemPage(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19))
      handleItemPage(this.clipLeft, 0); 
  }
  
  private void handleFooter3Touch(int px, int py) {
    if (MainCanvas.instance.isInRect(px, py, 0, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      adjustQuantity(this.clipTop, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth - 19, MainCanvas.screenHeight - (MainCanvas.screenHeight - 37) / 2 - 15, 19, 19))
      adjustQuantity(this.clipLeft, 0); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 - 20 + 9, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      adjustQuantity(0, -3); 
    if (MainCanvas.instance.isInRect(px, py, MainCanvas.screenWidth / 2 + 25, (MainCanvas.screenHeight - 37) / 2 + 12, 19, 19))
      adjustQuantity(0, -4); 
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
