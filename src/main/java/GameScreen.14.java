import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen
{
	Graphics graphics;
	private Unit[] units;
	public byte playerIndex;
	public static int counter;

	// /screen states---------------------------------------/
	public byte hoverIndex = -1;
	public byte currentState = -1;

	// /input stuff-------------------/
	private Vector pendingItems = new Vector();
	private Vector bagItems2 = new Vector();
	private int lineOffset;
	private int cursor;
	private int confirmState;
	private int pageIndex;

	// render stuff-----------------/
	public boolean[][] cellFlags;
	public int amount;
	static int[][] drawGrid;
	private byte[] bobOffsets = new byte[] { -1, 0, 1, 0 };
	static int[][][] imageTable;
	static int instanceCount;
	public int anchor;
	int bagCapacity;

	public static Item selectedItem;
	public static Item draggedItem;

	public static Vector bagItems 		= new Vector();
	public static Vector armorItems	= new Vector(); //player

	public static int levelCount= 21;

	int panelX;
	int cursorCol;
	int cursorRow;
	int savedCol;
	int savedRow;
	private int rowOffset;
	static int pageCount;
	int clipLeft;
	int clipTop;

	/**
	 * Draws the four 6x6 corners of a selection box whose far corners sit 14 px away. The corners
	 * pulse by one pixel through bobOffsets, stepping every 4 frames for a 16-frame cycle. The
	 * right and bottom corners subtract the offset, so the box grows and shrinks around its
	 * centre.
	 */
	public void drawCursorCorners(Graphics g, int x, int y) 
	{
		// Resets the clip so earlier clipped drawing cannot cut off the corners.
		g.setClip(0,0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, 0,x + bobOffsets[(MainCanvas.frameCount/4)%4],y + bobOffsets[(MainCanvas.frameCount/4)%4], 0);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, Sprite.TRANS_MIRROR, x + 14 - bobOffsets[(MainCanvas.frameCount/4)%4],y + bobOffsets[(MainCanvas.frameCount/4)%4], 0);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, Sprite.TRANS_MIRROR_ROT180,x + bobOffsets[(MainCanvas.frameCount/4)%4],y + 14 - bobOffsets[(MainCanvas.frameCount/4)%4], 0);
		g.drawRegion(Renderer.images[21], 0,0, 6,6, Sprite.TRANS_ROT180, x + 14 - bobOffsets[(MainCanvas.frameCount/4)%4],y + 14 - bobOffsets[(MainCanvas.frameCount/4)%4], 0);
	}

	private void handleItemPage(int K, int KEY){

		switch(K){
			// Back key restores the cursor saved when this page was entered. Soft key -6 is
			// handled as confirm (-5).
			case -7:
			cursorCol = savedCol;
			cursorRow = savedRow;
			updateScreen(currentState, false, hoverIndex, false);
			return;

			case -6:
			KEY = -5;
			break;
		}
		switch (KEY){
			case -5:
			// Always at least one page, and a full page adds an empty one. 38 items gives 38/19+1
			// = 3, before the cap at GameData.storagePageCount.
			int pages = armorItems.size()/19+1;
			pages = Math.min(GameData.storagePageCount, pages);

			switch(GameData.storageLayout[cursorRow][cursorCol][1]){
				case 1: 
				// Slot index across pages, 19 slots per page. Row 0 adds nothing and later rows
				// subtract one, so the first cell of row 1 follows the last cell of row 0. With
				// 5-cell rows, row 1 col 2 on page 1 gives 5+2+19-1 = 25.
				int index = cursorRow*GameData.storageLayout[cursorRow].length + cursorCol + pageIndex*19 + (cursorRow == 0 ? 0 : -1);
				draggedItem = null;
				// Target slot is empty. A single item or an unstackable one moves whole. Otherwise
				// state 41 opens to pick an amount, and rowOffset tells it which list this came
				// from: 0 here, 3 for the bag page, 4 for the equip page.
				if (index >= armorItems.size()){ 	//drop
					if (selectedItem.maxCount == 1 || selectedItem.count == 1){
						transferItem(selectedItem, selectedItem.count, draggedItem, armorItems, armorItems);	
						draggedItem = null;
						updateScreen(currentState, true, hoverIndex, false);
					}else{
						rowOffset = 0;
						updateScreen(currentState, true, (byte) 41, true);
					}
					break;
				}				
				draggedItem = (Item)armorItems.elementAt(index);

				if (selectedItem != draggedItem){
					// Stacks only when ids match and the target still has room. Any other pair is
					// swapped.
					if (selectedItem.id == draggedItem.id && draggedItem.count < draggedItem.maxCount){ //stack
						if (selectedItem.maxCount == 1 || selectedItem.count == 1){
							transferItem(selectedItem, selectedItem.count, draggedItem, armorItems, armorItems);
							draggedItem = null;
							updateScreen(currentState, true, hoverIndex, false);
						}else{
							rowOffset = 0;
							updateScreen(currentState, true, (byte) 41, true);
						}
					}else{ 	//swap
						// Swap: both positions are read before removal. The lower position is
						// refilled first, so the higher one is a valid index again when its turn
						// comes. Example: size 7 with positions 2 and 6 leaves 5 items after
						// removal, then 6 after inserting at 2. Since 6 is not below 6, the second
						// item is appended.
						int index1 = armorItems.indexOf(draggedItem);
						int index2 = armorItems.indexOf(selectedItem);

						armorItems.removeElement(draggedItem);
						armorItems.removeElement(selectedItem);

						if (index1 < index2){
							armorItems.insertElementAt(selectedItem, index1);
							if (index2 < armorItems.size()){
								armorItems.insertElementAt(draggedItem, index2);
							}else{
								armorItems.addElement(draggedItem);
							}
						}else{
							armorItems.insertElementAt(draggedItem, index2);
							if (index1 < armorItems.size()){
								armorItems.insertElementAt(selectedItem, index1);
							}else{
								armorItems.addElement(selectedItem);
							}
						}
						updateScreen(currentState, false, hoverIndex, false);
					}
				}
				break;

				case -1:
				// Adding pages-1 steps back one page without going negative. With 3 pages, page 0
				// goes to 2.
				if (pages > 0) pageIndex = (short)((pageIndex + pages-1) % pages);
				break;

				default:
				if (pages > 0) pageIndex = (short)((pageIndex + 1) % pages);
				break;
			}	

			break;
			case -4: case -3: case -2: case -1:
			moveCursor(KEY, GameData.storageLayout, false);
			// This page only uses rows 0 to 2.
			cursorRow = Math.min(2, cursorRow);
			break;
		}

	}
	private void handleBagPage(int K, int KEY){
		switch(K){
			case -7:
			cursorCol = savedCol;
			cursorRow = savedRow;
			updateScreen(currentState, false, hoverIndex, false);
			return;

			case -6:
			KEY = -5;
			break;
		}

		switch (KEY){
			case -5:
			// Rows above 3 belong to other content. The bag index counts from row 3.
			if (cursorRow < 3) break;

			int index = (cursorRow-3)*GameData.storageLayout[cursorRow].length + cursorCol;
			draggedItem = null;

			if (index >= bagItems.size()){ 	//drop
				// Slots beyond levelCount are not usable, even when empty.
				if (index >= levelCount) break; //if outside available inventory slots, do nothing
				if (selectedItem.maxCount == 1 || selectedItem.count == 1){
					transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
					draggedItem = null;
					updateScreen(currentState, true, hoverIndex, false);
				}else{
					
					rowOffset = 3;
					updateScreen(currentState, true, (byte) 41, true);
				}
				break;

			}				
			draggedItem = (Item)bagItems.elementAt(index);
			if (selectedItem != draggedItem){
				if (selectedItem.id == draggedItem.id && draggedItem.count < draggedItem.maxCount){ //stack
					if (selectedItem.maxCount == 1 || selectedItem.count == 1){
						transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
						draggedItem = null;
						updateScreen(currentState, true, hoverIndex, false);
					}else{
						rowOffset = 3;
						updateScreen(currentState, true, (byte) 41, true);
					}
				}else{ 	//swap
					int index1 = bagItems.indexOf(draggedItem);
					int index2 = bagItems.indexOf(selectedItem);

					bagItems.removeElement(draggedItem);
					bagItems.removeElement(selectedItem);

					if (index1 < index2){
						bagItems.insertElementAt(selectedItem, index1);
						if (index2 < bagItems.size()){
							bagItems.insertElementAt(draggedItem, index2);
						}else{
							bagItems.addElement(draggedItem);
						}
					}else{
						bagItems.insertElementAt(draggedItem, index2);
						if (index1 < bagItems.size()){
							bagItems.insertElementAt(selectedItem, index1);
						}else{
							bagItems.addElement(selectedItem);
						}
					}
					updateScreen(currentState, false, hoverIndex, false);
				}

			}
			break; 

			case -4: case -3: case -2: case -1:
			moveCursor(KEY, GameData.storageLayout, false);
			// Keeps the cursor on bag rows.
			cursorRow = Math.max(3, cursorRow);
			break;
		}

	}
	private void handleEquipPage(int K, int KEY){
		switch(K){
			case -7:
			cursorCol = savedCol;
			cursorRow = savedRow;
			updateScreen(currentState, false, hoverIndex, false);
			return;

			case -6:
			KEY = -5;
			break;
		}
		switch (KEY){
			case -5:
			// Rows 0 to 3 of the bitmask grid hold equipment slots. Bag cells start at row 4.
			if (cursorRow < 4) break;

			int index = (cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol;
			draggedItem = null;

			if (index >= bagItems.size()){ 	//drop
				if (index >= levelCount) break;
				if (selectedItem.maxCount == 1 || selectedItem.count == 1){
					transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
					draggedItem = null;
					updateScreen(currentState, true, hoverIndex, false);
				}else{
					rowOffset = 4;
					updateScreen(currentState, true, (byte) 41, true);
				}
				break;
			}				
			draggedItem = (Item)bagItems.elementAt(index);

			if (selectedItem != draggedItem){
				if (selectedItem.id == draggedItem.id && draggedItem.count < draggedItem.maxCount){ //stack
					if (selectedItem.maxCount == 1 || selectedItem.count == 1){
						transferItem(selectedItem, selectedItem.count, draggedItem, bagItems, bagItems);
						draggedItem = null;
						updateScreen(currentState, true, hoverIndex, false);
					}else{
						rowOffset = 4;
						updateScreen(currentState, true, (byte) 41, true);
					}
				}else{ 	//swap
					int index1 = bagItems.indexOf(draggedItem);
					int index2 = bagItems.indexOf(selectedItem);

					bagItems.removeElement(draggedItem);
					bagItems.removeElement(selectedItem);

					if (index1 < index2){
						bagItems.insertElementAt(selectedItem, index1);
						if (index2 < bagItems.size()){
							bagItems.insertElementAt(draggedItem, index2);
						}else{
							bagItems.addElement(draggedItem);
						}
					}else{
						bagItems.insertElementAt(draggedItem, index2);
						if (index1 < bagItems.size()){
							bagItems.insertElementAt(selectedItem, index1);
						}else{
							bagItems.addElement(selectedItem);
						}
					}
					updateScreen(currentState, false, hoverIndex, false);
				}
			}
			break; 

			case -4: case -3: case -2: case -1:
			moveCursor(KEY, GameData.inventoryGrid, true);
			break;
		}

	}
	private void handleSlotPage(int K, int KEY){
		switch(K){
			case -7:
			cursorCol = 0;
			cursorRow = 0;
			updateScreen(currentState, true, (byte) 3, false);
			break;

			case -6:
			KEY = -5;
			break;
		}
		switch (KEY){
			case -5:
			if (cursorRow < 4){
				// The grid cell's second value is a 1-based index into the unit's rawData. An
				// empty slot leaves selectedItem null and opens no menu.
				selectedItem = units[playerIndex].equipment[GameData.inventoryGrid[cursorRow][cursorCol][1]-1];
				if (selectedItem != null){
					if (selectedItem.type == 0){
						updateScreen(currentState, false, (byte) 18, false);
					} else {
						updateScreen(currentState, false, (byte) 17, false);
					}
				}
				break; 
			}

			// Only cells that hold a bag item open a submenu. Types 4 to 7, below 4, and 8 and up
			// each get their own screen. cursor is reset so the submenu starts on its first
			// option.
			if  (bagItems.size() > 0 && ((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol) < bagItems.size()){
				selectedItem = (Item)bagItems.elementAt((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol);
				cursor =0;
				if(selectedItem.type >= 4 && selectedItem.type <= 7){
					updateScreen(currentState, false, (byte) 12, false);
				}else if(selectedItem.type < 4){
					updateScreen(currentState, false, (byte) 16, false);
				}else{
					updateScreen(currentState, false, (byte) 40, false);
				}
			}else selectedItem = null;
			break; 

			case -4: case -3: case -2: case -1:
			moveCursor(KEY, GameData.inventoryGrid, true);
			// Moving the cursor refreshes selectedItem, leaving it null on an empty bag cell.
			if (cursorRow < 4){
				selectedItem = units[playerIndex].equipment[GameData.inventoryGrid[cursorRow][cursorCol][1]-1];
			} else if  (bagItems.size() > 0 && ((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol) < bagItems.size()){
				selectedItem = (Item)bagItems.elementAt((cursorRow-4)*GameData.inventoryGrid[cursorRow].length + cursorCol);
			}else{
				selectedItem = null;
			}
			break;
		}
	}


	public void drawFiveOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);

		int[] icon = null;

		// Options are spaced 16 px apart, and the pointer is drawn 30 px left of the icon in the
		// current option's row.
		for (int i = 0; i < 5; i++){
			switch (i){
				case 0:
				icon = imageTable[10][3];
				break;
				case 1:
				icon = imageTable[10][4];
				break;
				case 2:
				icon = imageTable[10][0];
				break;
				case 3:
				icon = imageTable[10][2];
				break;
				case 4:
				icon =  imageTable[10][7];
				break;
			}
			Renderer.font.drawText(g, icon, x+88, y+46+i*16+2+20, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+20, 16, 12,0,0);
			}
		}

	}
	public void drawTwoOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);

		int[] icon = null;

		for (int i = 0; i < 2; i++){
			switch (i){
				case 0:
				icon = imageTable[10][3];
				break;
				case 1:
				icon = imageTable[10][6];
				break;
			}
			Renderer.font.drawText(g, icon, x+88, y+46+i*16+2+40, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+40, 16, 12,0,0);
			}
		}

	}

	private void drawThreeOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);


		Renderer.font.drawText(g, imageTable[10][3], x+88, y+46+2+33, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		Renderer.font.drawText(g, imageTable[10][2], x+88, y+46+2+33+16, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		Renderer.font.drawText(g, imageTable[10][7], x+88, y+46+2+33+16*2, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		// Only this menu draws the pointer unconditionally, placing it by cursor*16.
		Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ 2+33+cursor*16, 16, 12,0,0);

	}

	public void drawOneOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);


		Renderer.font.drawText(g, imageTable[10][3], x+88, y+46+2+50, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
		Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ 2+49, 14, 12,0,0);

	}



	public void drawItemPanelMenu(Graphics g, int x, int y){
		drawItemPanel(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);
		int[] icon = null;


		for (int i = 0; i < 4; i++){
			switch (i){
				case 0:
				icon = imageTable[10][3];
				break;
				case 1: 
				icon = imageTable[10][9];
				break;
				case 2:
				icon = imageTable[10][2];
				break;
				case 3:
				icon = imageTable[10][7];
				break;

			}
			Renderer.font.drawText(g, icon, x+88, y+46+i*16+2+30, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+30, 14, 12,0,0);
			}
		}
	}
	public void drawItemPanelAltMenu(Graphics g, int x, int y){
		drawItemPanel(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);
		int[] icon = null;


		for (int i = 0; i < 4; i++){
			switch (i){
				case 0:
				icon = imageTable[10][3];
				break;
				case 1: 
				icon = imageTable[10][8];
				break;
				case 2:
				icon = imageTable[10][2];
				break;
				case 3:
				icon = imageTable[10][7];
				break;

			}
			Renderer.font.drawText(g, icon, x+88, y+46+i*16+2+30, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+30, 14, 12,0,0);
			}
		}
	}
	public void drawFourOptionMenu(Graphics g, int x, int y){
		drawInventory(g, x, y);
		drawPanel(g, x+31,y+26,114,152, true);
		int[] icon = null;


		for (int i = 0; i < 4; i++){
			switch (i){
				case 0:
				icon = imageTable[10][3];
				break;

				case 1: 
				icon = imageTable[10][1];
				break;
				case 2:
				icon = imageTable[10][2];
				break;
				case 3:
				icon = imageTable[10][7];
				break;

			}
			Renderer.font.drawText(g, icon, x+88, y+46+i*16+2+26, Sprite.TRANS_MIRROR, -1, 0,0x00FFFFFF);
			if (i == cursor){
				Renderer.drawSprite(g, Renderer.images[20], x+88-30+bobOffsets[(MainCanvas.frameCount/4)%4], y+46+ i*16+2+26, 14, 12,0,0);
			}
		}
	}

	private void handleThreeOptionMenu(int K, int KEY){


		switch (K){
			case -7:
			updateScreen(currentState, false, (byte) 47, false);
			return;

			case -6:
			KEY = -5;
			break;
		}

		switch(KEY){
			case -5:
			switch (cursor){
				case 0: 
				// Opens the detail view for the item's id. hoverIndex records this menu as the one
				// to return to.
				allocateTables(1);
				setPathDataAt(imageTable[6][selectedItem.id],MainCanvas.screenWidth-10-12,32,0);
				hoverIndex = currentState;
				updateScreen(currentState, false, (byte) 13, true);
				break;
				case 1: 
				// The cursor position is saved for the back key. Row 4, col 0 is set after
				// switching to state 15 and is the first bag cell there. hoverIndex 47 names the
				// screen to return to.
				savedCol = cursorCol;
				savedRow = cursorRow;
				hoverIndex = 47;
				updateScreen(currentState, false, (byte) 15, false);
				cursorCol = 0;
				cursorRow = 4;
				break;
				case 2: 
				// items of type 9 are not removed; a message is shown instead
				if (selectedItem.type == 9){
					hoverIndex = currentState;
					updateScreen(currentState, false, (byte) 34, false);
					drawGrid =(new int[1][]);
					drawGrid[0] = (imageTable[9][6]);
					break;
				}
				bagItems.removeElement(selectedItem);
				if (countItems(selectedItem.id) <= 0 && units[playerIndex].quickItems[0] == selectedItem.id){
					units[playerIndex].quickItems[0] = -1;
				}
				selectedItem = null;
				updateScreen(currentState, false, (byte) 47, true); 
				break;
			}
			break;
			case -2:
			cursor++;
			// Wraps within 3 options. Adding 2 moves up one without going negative.
			cursor%=3;
			break;

			case -1:
			cursor += 2;
			cursor%=3;

			break;

		}
	}

	private void handleFiveOptionMenu(int K, int KEY){
		switch (K){
			case -7:
			updateScreen(currentState, false, (byte) 47, false);
			return;

			case -6:
			KEY = -5;
			break;
		}

		switch(KEY){
			case -5:
			switch (cursor){
				case 0: 
				allocateTables(1);
				setPathDataAt(imageTable[6][selectedItem.id],MainCanvas.screenWidth-10-12,32,0);
				hoverIndex = currentState;
				updateScreen(currentState, false, (byte) 13, true);
				break;
				case 1:
				confirmState = 0;
				updateScreen(currentState, false, (byte) 14, true);
				break;
				case 2: 
				// When unequipping fails, a message built from the item's image frames is shown
				// and the menu stays.
				if (!units[playerIndex].useItem(selectedItem, -1)){ 
					hoverIndex = currentState;
					updateScreen(currentState, false, (byte) 34, false);
					drawGrid =(new int[1][]);
					drawGrid[0] = Renderer.font.concat(imageTable[9][24],Renderer.font.number(selectedItem.requiredLevel));
					break;
				}
				if (countItems(selectedItem.id) <= 0 && units[playerIndex].quickItems[0] == selectedItem.id){
					units[playerIndex].quickItems[0] = -1;
				}
				updateScreen(currentState, false, (byte) 47, true);
				break;
				case 3: 
				savedCol = cursorCol;
				savedRow = cursorRow;
				hoverIndex = 47;
				updateScreen(currentState, false, (byte) 15, false);
				cursorCol = 0;
				cursorRow = 4;
				break;
				case 4: 
				if (selectedItem.type == 9){
					hoverIndex = currentState;
					updateScreen(currentState, false, (byte) 34, false);
					drawGrid =(new int[1][]);
					drawGrid[0] = (imageTable[9][6]);
					break;
				}
				bagItems.removeElement(selectedItem);
				if (countItems(selectedItem.id) <= 0 && units[playerIndex].quickItems[0] == selectedItem.id){
					units[playerIndex].quickItems[0] = -1;
				}
				selectedItem = null;
				updateScreen(currentState, false, (byte) 47, true);
				break;
			}
			break;
			case -2:
			// Wraps within 5 options. Adding 4 moves up one.
			cursor = (short)(++cursor%5);
			break;

			case -1:
			cursor = (short)((cursor+4)%5);
			break;

		}
	}

	private void handleFourOptionMenu(int K, int KEY){
		switch (K){
			case -7:
			// Back returns to state 24, the screen this menu came from.
			updateScreen(currentState, false, (byte) 24, false);
			return;

			case -6:
			KEY = -5;
			break;
		}

		switch(KEY){
			case -5:
			switch (cursor){
				case 0: 
				allocateTables(1);
				setPathDataAt(imageTable[6][selectedItem.id],MainCanvas.screenWidth-10-12,32,0);
				hoverIndex = currentState;
				updateScreen(currentState, false, (byte) 27, true);
				break;
				case 1: 
				savedCol = cursorCol;
				savedRow = cursorRow;
				updateScreen(currentState, false, (byte) 30, false);
				break;
				case 2:
				savedCol = cursorCol;
				savedRow = cursorRow;
				hoverIndex = 24;
				updateScreen(currentState, false, (byte) 43, false);
				cursorCol = 0;
				// Entering state 43 starts its cursor at the top-left cell, and hoverIndex 24 is
				// the screen to return to.
				cursorRow = 0;
				break;
				case 3: 
				if (selectedItem.type == 9){
					hoverIndex = currentState;
					updateScreen(currentState, false, (byte) 34, false);
					drawGrid =(new int[1][]);
					drawGrid[0] = (imageTable[9][6]);
					break;
				}
				// Discarding here removes from armorItems, not the bag, and leaves the unit's
				// animationFrames alone.
				armorItems.removeElement(selectedItem);
				selectedItem = null;
				updateScreen(currentState, false, (byte) 24, false);
				break;
			}
			break;
			case -2: 
			cursor++;
			cursor%=4;
			break;

			case -1:
			// Adding 3 moves up one within 4 options.
			cursor += 3;
			cursor%= 4;
			break;
		}
	}

}
