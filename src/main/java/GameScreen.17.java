import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    Graphics graphics;
    private Unit[] units;
    public byte playerIndex;
    public static int g_cursorY;
    public static int origCursorOffY;
    public byte hoverIndex = -1;
    public byte currentState = -1;
    private Vector pendingItems = new Vector();
    private int lineOffset;
    private int drawX;
    private int categoryIndex;
    private int lastScrollVal;
    private int currentListOffset;
    public static ItemDef[] itemDefs;
    private int firstVisibleSlot;
    private int bxVal;
    /**
     * One screen plus two extra 16 px tiles, rounded down to whole tiles. A width of 240 gives (15
     * + 2) * 16 = 272, and so does 250.
     */
    private int bufferWidth = (MainCanvas.screenWidth / 16 + 2) * 16;
    private int bufferHeight = (MainCanvas.screenHeight / 16 + 2) * 16;
    private int t_MinX;
    private int t_MinY;
    private int t_MaxX;
    private int t_MaxY;
    private Vector[] cellListsA;
    public static int cameraX;
    public static int cameraY;
    private int slotGridCol;
    private int virtH;
    private int virtV;
    private int slotGridRow;
    static int[][] drawGrid;
    public int softKeyOffset = 60;
    static int[][][] imageTable;
    static int[][][] animFrames;
    static int[] animSpeed;
    public Vector actions = new Vector();
    private int eventCount;
    private int eventDelay;
    int pendingEvents;
    public static int levelCount = 21;
    /**
     * Centres the 176 x 204 panel. This is computed once when the class loads, so the MainCanvas
     * screen size must already be set. On a smaller screen the value goes negative.
     */
    static int centerX = (MainCanvas.screenWidth - 176) / 2;
    static int dialogCenterY = (MainCanvas.screenHeight - 204) / 2;
    private int availableCount;
    private int mapOffsetX;
    private int mapOffsetY;
    private int markerX;
    private int markerY;
    private int scrollX;
    private int scrollY;
    private int scrollMinX;
    private int scrollMaxX;
    private int scrollMinY;
    private int scrollMaxY;
    private int flags;
    private int aiActionType;
    private int aiActionArg;
    private int aiActionExtra;
    public static Creature battle;
    public int activeSlot;
    int[] selectedRows;
    int anchor;
    int listOffsetX;
    int listOffsetY;
    static int actionCode;
    public MapScreen menu;
    int cursorCol;
    int cursorRow;
    private int elemIdx;
    public static byte menuState;
    int clipLeft;
    int clipTop;

    // Marks the item as reachable and re-evaluates the prerequisites of the following tier.
    private void updateReachable(Unit unit, int val, int stripIdx) {
        unit.reachable[val] = true;
        int nextStrip = 0;
        if (stripIdx == -1) {
            // find the tier holding this item
            for (int i = 0; i < GameData.slotGrid.length; i++) {
                boolean found = false;
                for (int j = 0; j < GameData.slotGrid[i].length; j++) {
                    if (GameData.slotGrid[i][j][1] == val) {
                        nextStrip = i + 1;
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
        } else {
            nextStrip = stripIdx + 1;
        }
        // When a stripIdx of -1 is passed and no tier holds val, nextStrip stays 0, so tier 0 is
        // re-evaluated instead of the next one. Past the last tier there is nothing to update.
        if (nextStrip >= GameData.slotGrid.length) return;
        for (int i = 0; i < GameData.slotGrid[nextStrip].length; i++) {
            // Cells with a negative item id are empty slots and keep their reachable flag.
            if (GameData.slotGrid[nextStrip][i][1] < 0) continue;
            boolean b = false;
            // A first requirement id of -1 means no first requirement. Otherwise the player's
            // counter for that id, at index 1, must reach the required amount.
            if (itemDefs[GameData.slotGrid[nextStrip][i][1]].requirements[0][0] == -1) {
                b = true;
            } else if (units[playerIndex].skills[itemDefs[GameData.slotGrid[nextStrip][i][1]].requirements[0][0]][1] >= itemDefs[GameData.slotGrid[nextStrip][i][1]].requirements[0][1]) {
                b = true;
            }
            // The second requirement can only veto. It is checked even when the first one passed,
            // and a -1 id skips it.
            if (itemDefs[GameData.slotGrid[nextStrip][i][1]].requirements[1][0] != -1
                    && units[playerIndex].skills[itemDefs[GameData.slotGrid[nextStrip][i][1]].requirements[1][0]][1] < itemDefs[GameData.slotGrid[nextStrip][i][1]].requirements[1][1]) {
                b = false;
            }
            // Every item of the next tier is overwritten, so an item reachable before can turn
            // false here. Counters are always read from units[playerIndex], whichever unit is
            // passed in.
            unit.reachable[GameData.slotGrid[nextStrip][i][1]] = b;
        }
    }

    /**
     * Returns false as soon as the first member of any group has health exactly 0, and true for an
     * empty info list. Every group must hold at least one member, or elementAt throws.
     */
    private boolean allSlotsEmpty() {
        for (int i = 0; i < actions.size(); i++) {
            if (((Entity) ((SpawnGroup) actions.elementAt(i)).casters.elementAt(0)).hp == 0) {
                return false;
            }
        }
        return true;
    }

    // Maps a touched row to the list cursor, scrolling when an edge row is touched.
    public int computeScrollTarget(int totalItems, int newVal, int lastVal, int cur, boolean strictEnd, byte neighbourClone) {
        // Only a hit row counts: a negative newVal (a miss) or newVal not below lastVal returns
        // cur unchanged. A negative drawX also changes nothing.
        if (lastVal > newVal && newVal >= 0) {
            if (drawX > 0) {
                if (cur != newVal + drawX) {
                    // Touching the top row while scrolled selects one below it, then sends an up
                    // key to the tab handler: -1 when strictEnd is set, -3 otherwise.
                    if (newVal == 0) {
                        cur = newVal + drawX + 1;
                        if (strictEnd) {
                            if (neighbourClone == 3) {
                                handleTimerInput(0, -1);
                            }
                        } else if (neighbourClone == 3) {
                            handleTimerInput(0, -3);
                        }
                    } else if (newVal == totalItems - 1 && lastVal > totalItems + drawX) {
                        cur = newVal + drawX;
                        if (strictEnd) {
                            if (neighbourClone == 3) {
                                handleTimerInput(0, -2);
                            }
                        } else if (neighbourClone == 3) {
                            handleTimerInput(0, -4);
                        }
                    } else {
                        cur = newVal + drawX;
                    }
                } else if (neighbourClone == 3) {
                    handleTimerInput(-6, 0);
                }
            } else if (drawX == 0) {
                if (cur != newVal) {
                    if (newVal == totalItems - 1 && lastVal > totalItems) {
                        cur = newVal - 1;
                        if (strictEnd) {
                            if (neighbourClone == 3) {
                                handleTimerInput(0, -2);
                            }
                        } else if (neighbourClone == 3) {
                            handleTimerInput(0, -4);
                        }
                    } else {
                        cur = newVal;
                    }
                } else if (neighbourClone == 3) {
                    handleTimerInput(-6, 0);
                }
            }
        }
        return cur;
    }

    /**
     * Edges are inclusive, so a box of width rw covers rw + 1 pixels. For example, rx 0 and rw 16
     * accept px 0 through 16.
     */
    public boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh);
    }

    /**
     * Only the map states 0 and 6 react to a press. All other states act on release.
     */
    public void onPointerPressed(int x, int y) {
        switch (currentState) {
            case 0:
                steerTowardPlayerA(x, y);
                return;
            case 6:
                steerTowardPlayerB(x, y);
                return;
            default:
                return;
        }
    }

    public void onPointerReleased(int x, int y) {
        switch (currentState) {
            case 0:
                onTouchPlay(x, y);
                return;
            case 3:
                onTouchListPage(x, y);
                return;
            case 4:
                updateTransition();
                return;
            case 5:
                menu.close();
                // Refreshes the menu before the screen update so the update sees current data.
                updateScreen(currentState, true, (byte) 2, true);
                return;
            case 6:
                onTouchEdit(x, y);
                return;
            case 7:
                onTouchGrid(x, y);
                return;
            case 8:
                onTouchMapGrid(x, y);
                return;
            case 9:
                handleTopPanelTouch(x, y);
                return;
            case 10:
                handleSecondPanelTouch(x, y);
                return;
            case 11:
                handleCloseButtonTouch(x, y);
                return;
            case 12:
                handleListPanelTouch(x, y);
                return;
            case 13:
            case 22:
            case 27:
                handleBackButtonTouch(x, y);
                return;
            case 14:
                handleSlotPanelTouch(x, y);
                return;
            case 15:
                handleEquipGridTouch(x, y);
                return;
            case 16:
                handleScrollPanelTouch(x, y);
                return;
            case 17:
                handleListPanel2Touch(x, y);
                return;
            case 18:
                handleActionButtonsTouch(x, y);
                return;
            case 19:
                handleInfoPanelTouch(x, y);
                return;
            case 20:
                handleDetailPanelTouch(x, y);
                return;
            case 21:
                handleFooterTouch(x, y);
                return;
            case 24:
                handleInventoryGridTouch(x, y);
                return;
            case 25:
                handleStatsPanelTouch(x, y);
                return;
            case 26:
                handleSideListTouch(x, y);
                return;
            case 28:
                handleWeaponGridTouch(x, y);
                return;
            case 29:
                handleFooter2Touch(x, y);
                return;
            case 30:
                handleEquipGrid3Touch(x, y);
                return;
            case 31:
                handleFooter3Touch(x, y);
                return;
            case 32:
                handleNavButtonsTouch(x, y);
                return;
            case 33:
                handleArrowTouch(x, y);
                return;
            case 34:
                updateScreen(currentState, true, hoverIndex, false);
                return;
            case 35:
                onTouchDetail(x, y);
                return;
            case 36:
            case 44:
                onTouchSlots(x, y);
                return;
            case 37:
                onTouchSelectS(x, y);
                return;
            case 38:
                onTouchSlotsV(x, y);
                return;
            case 39:
                onTouchScrollPages(x, y);
                return;
            case 40:
                handleLowerPanelTouch(x, y);
                return;
            case 41:
                handleModeFooterTouch(x, y);
                return;
            case 42:
                handleEquipGrid2Touch1(x, y);
                return;
            case 43:
                handleRowGridTouch(x, y);
                return;
            case 45:
                onTouchDirectional(x, y);
                return;
            case 46:
                handleGroupListTouch(x, y);
                return;
            case 47:
                handleItemGridTouch(x, y);
                return;
            case 48:
                handleAccessoryGridTouch(x, y);
                return;
            case 49:
                onTouchFilter(x, y);
                return;
            case 50:
            // State 50 and unknown states ignore touches.
            default:
                return;
            case 51:
            case 52:
                // Clears the view and pending actions before the scene switch so nothing carries
                // over.
                reset2();
                resetActions();
                MainCanvas.instance.setScene((byte) 11, (byte) 3, true, true);
                return;
            case 53:
                onTouchCorners(x, y);
                return;
            case 54:
                handleInputCorners(x, y);
                return;
        }
    }

    public void steerTowardPlayerA(int tx, int ty) {
        // Ties go to the horizontal axis. Touch points are moved into map coordinates by adding
        // the map offset.
        boolean dxp = (Math.abs(tx + cameraX - units[this.playerIndex].x)
                >= Math.abs(ty + cameraY - units[this.playerIndex].y));
        if (dxp) {
            // The comparison is done in whole 16 px tiles, so a touch inside the player's own tile
            // sends no key. For example, with posX 40 (tile 2), map x 50 (tile 3) sends -4 and map
            // x 47 sends nothing.
            int dx = (tx + cameraX) / 16;
            if (dx > units[this.playerIndex].x / 16) {
                handleKey(0, -4);
            } else if ((tx + cameraX) / 16 < units[this.playerIndex].x / 16) {
                handleKey(0, -3);
            }
        } else if ((ty + cameraY) / 16 > units[this.playerIndex].y / 16) {
            handleKey(0, -2);
        } else if ((ty + cameraY) / 16 < units[this.playerIndex].y / 16) {
            handleKey(0, -1);
        }
    }

    public void steerTowardPlayerB(int tx, int ty) {
        // In role 1 with a trail creature, only the trail's box is tested. A miss there does not
        // fall back to the player's box.
        if (units[this.playerIndex].interaction == 1 && battle != null) {
            // The hit box spans 16 x 48 px from 8 px left of the creature and 47 px above its
            // position, shifted to screen space by the map offset.
            if (isPointInRect(tx, ty, battle.x - 8 - cameraX, battle.y - 15 - 32 - cameraY, 16, 48)) {
                handleInput(0, -5);
                return;
            }
        } else if (isPointInRect(tx, ty, units[this.playerIndex].x - 8 - cameraX, units[this.playerIndex].y - 15 - 32 - cameraY, 16, 48)) {
            handleInput(0, -5);
            return;
        }
        boolean dxp = (Math.abs(tx + cameraX - units[this.playerIndex].x)
                >= Math.abs(ty + cameraY - units[this.playerIndex].y));
        if (dxp) {
            int dx = (tx + cameraX) / 16;
            if (dx > units[this.playerIndex].x / 16) {
                handleInput(0, -4);
            } else if ((tx + cameraX) / 16 < units[this.playerIndex].x / 16) {
                handleInput(0, -3);
            }
        } else if ((ty + cameraY) / 16 > units[this.playerIndex].y / 16) {
            handleInput(0, -2);
        } else if ((ty + cameraY) / 16 < units[this.playerIndex].y / 16) {
            handleInput(0, -1);
        }
    }

    private void onTouchPlay(int x, int y) {
        // Soft keys and toolbar buttons are tested before the map, so a tap on them never also
        // steers the player.
        if (MainCanvas.instance.isInRect(x, y, MainCanvas.screenWidth - 40 - softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handleKey(clipLeft, 0);
        } else if (MainCanvas.instance.isInRect(x, y, 16 + softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handleKey(clipTop, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 146, MainCanvas.screenHeight - 17, 17, 17)) {
            handleKey(42, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 170, MainCanvas.screenHeight - 17, 17, 17)) {
            handleKey(35, 0);
        } else if (units[this.playerIndex].interaction == 1 && battle != null
                && isPointInRect(x, y, battle.x - 8 - cameraX, battle.y - 15 - 32 - cameraY, 16, 48)) {
            handleKey(0, -5);
        } else {
            boolean dxp = (Math.abs(x + cameraX - units[this.playerIndex].x)
                    >= Math.abs(y + cameraY - units[this.playerIndex].y));
            if (dxp) {
                int dx = (x + cameraX) / 16;
                if (dx > units[this.playerIndex].x / 16) {
                    handleKey(0, -4);
                } else if ((x + cameraX) / 16 < units[this.playerIndex].x / 16) {
                    handleKey(0, -3);
                }
            } else if ((y + cameraY) / 16 > units[this.playerIndex].y / 16) {
                handleKey(0, -2);
            } else if ((y + cameraY) / 16 < units[this.playerIndex].y / 16) {
                handleKey(0, -1);
            }
        }
    }

    private void onTouchEdit(int x, int y) {
        if (MainCanvas.instance.isInRect(x, y, MainCanvas.screenWidth - 40 - softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handleInput(clipLeft, 0);
        } else if (MainCanvas.instance.isInRect(x, y, 16 + softKeyOffset, MainCanvas.screenHeight - 18, 36, 18)) {
            handleInput(clipTop, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 146, MainCanvas.screenHeight - 17, 17, 17)) {
            handleInput(42, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 170, MainCanvas.screenHeight - 17, 17, 17)) {
            handleInput(35, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 50, MainCanvas.screenHeight - 17, 17, 17)) {
            handleInput(49, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 75, MainCanvas.screenHeight - 17, 17, 17)) {
            handleInput(51, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 98, MainCanvas.screenHeight - 17, 17, 17)) {
            handleInput(55, 0);
        } else if (MainCanvas.instance.isInRect(x, y, (MainCanvas.screenWidth - Renderer.images[40].getWidth()) / 2 + 123, MainCanvas.screenHeight - 19 - 4, 17, 17)) {
            handleInput(57, 0);
        } else {
            if (units[this.playerIndex].interaction == 1 && battle != null) {
                if (isPointInRect(x, y, battle.x - 8 - cameraX, battle.y - 15 - 32 - cameraY, 16, 48)) {
                    handleInput(0, -5);
                    return;
                }
            } else if (isPointInRect(x, y, units[this.playerIndex].x - 8 - cameraX, units[this.playerIndex].y - 15 - 32 - cameraY, 16, 48)) {
                handleInput(0, -5);
                return;
            }
            boolean dxp = (Math.abs(x + cameraX - units[this.playerIndex].x)
                    >= Math.abs(y + cameraY - units[this.playerIndex].y));
            if (dxp) {
                int dx = (x + cameraX) / 16;
                if (dx > units[this.playerIndex].x / 16) {
                    handleInput(0, -4);
                } else if ((x + cameraX) / 16 < units[this.playerIndex].x / 16) {
                    handleInput(0, -3);
                }
            } else if ((y + cameraY) / 16 > units[this.playerIndex].y / 16) {
                handleInput(0, -2);
            } else if ((y + cameraY) / 16 < units[this.playerIndex].y / 16) {
                handleInput(0, -1);
            }
        }
    }

    private void onTouchListPage(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 28, dialogCenterY + 22, 154, 162, 6, true);
        // The row mapping runs before the soft-key tests, so a soft-key tap still passes through
        // computeScrollTarget.
        this.lineOffset = computeScrollTarget(6, idx, 6, this.lineOffset, true, (byte) 3);
        // The soft keys are the 19 x 19 bottom corners of the panel, at dialogCenterY + 204 - 19 + 3 =
        // dialogCenterY + 188.
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) {
            handleTimerInput(clipTop, 0);
            return;
        }
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) {
            handleTimerInput(clipLeft, 0);
        }
    }

    private void onTouchGrid(int x, int y) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                // A 2 x 2 grid of 11 px cells with a 13 px column pitch and a 16 px row pitch, so
                // no two cells overlap. The first tap selects a cell, and a repeat tap activates
                // it with -5.
                if (isPointInRect(x, y, centerX + 150 + i * 13, dialogCenterY + 117 + j * 16, 11, 11)) {
                    if (this.cursorCol == i && this.cursorRow == j) {
                        handleActionKey(0, -5);
                    } else {
                        this.cursorCol = i;
                        this.cursorRow = j;
                    }
                }
            }
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) handleActionKey(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) handleActionKey(clipLeft, 0);
    }

    private void onTouchSlots(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 12, dialogCenterY + 63, 154, 100, 2, true);
        if (idx >= 0) {
            // menuState is static, so the selection is shared with every other screen that uses
            // it.
            if (menuState != idx) menuState = (byte) idx;
            else toggleCategory(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) toggleCategory(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) toggleCategory(clipLeft, 0);
    }

    private void onTouchSelectS(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 12, dialogCenterY + 63, 154, 100, 2, true);
        if (idx >= 0) {
            if (menuState != idx) menuState = (byte) idx;
            else handleRecordSelect(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) handleRecordSelect(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) handleRecordSelect(clipLeft, 0);
    }

    private void onTouchFilter(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 27, dialogCenterY + 40, 126, 23, 2, false);
        // A new frame is built only when the selection actually changes. Column 0 uses cursorRow
        // directly, while other columns offset it by anchor and only when anchor leaves rows to
        // read.
        if (idx >= 0 && this.cursorCol != idx) {
            this.cursorCol = (byte) idx;
            if (this.cursorCol == 0) drawGrid = Renderer.font.wrapText(imageTable[14][selectedRows[this.cursorRow]], 156);
            else if (selectedRows.length - anchor > 0) drawGrid = Renderer.font.wrapText(imageTable[14][selectedRows[this.cursorRow + anchor]], 156);
        }
        if (MainCanvas.instance.isInRect(x, y, centerX + 88 - 7, dialogCenterY + 70, 13, 12)) handleNavigateGrid(0, -1);
        if (MainCanvas.instance.isInRect(x, y, centerX + 88 - 7, dialogCenterY + 70 + 105 - 13, 13, 12)) handleNavigateGrid(0, -2);
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) handleNavigateGrid(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) handleNavigateGrid(clipLeft, 0);
    }

    private void onTouchDetail(int x, int y) {
        // This panel is 170 px tall and is centred on its own, not on dialogCenterY, so its soft keys sit
        // at its own bottom: 170 - 19 + 3 = 154 px down.
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 28, (MainCanvas.screenHeight - 170) / 2 + 27, 120, 120, 4, true);
        if (idx >= 0) {
            if (this.lineOffset != idx) lineOffset = (byte) idx;
            else handleSystemMenu(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, (MainCanvas.screenHeight - 170) / 2 + 170 - 19 + 3, 19, 19)) handleSystemMenu(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, (MainCanvas.screenHeight - 170) / 2 + 170 - 19 + 3, 19, 19)) handleSystemMenu(clipLeft, 0);
    }

    private void onTouchCorners(int x, int y) {
        // The panel here is 110 px tall and holds two rows. The first tap selects a row and a
        // repeat tap confirms with -5.
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 28, (MainCanvas.screenHeight - 110) / 2 + 27, 120, 70, 2, true);
        if (idx >= 0) {
            if (this.categoryIndex != idx) categoryIndex = (byte) idx;
            else handleSaveLoadMenu(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleSaveLoadMenu(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleSaveLoadMenu(clipLeft, 0);
    }

    private void onTouchSlotsV(int x, int y) {
        int idx = MainCanvas.hitTestGrid(x, y, centerX + 28, (MainCanvas.screenHeight - 110) / 2 + 27, 120, 70, 2, true);
        if (idx >= 0) {
            if (this.categoryIndex != idx) categoryIndex = (byte) idx;
            else handleMenuCommand(0, -5);
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleMenuCommand(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, (MainCanvas.screenHeight - 110) / 2 + 110 - 19 + 3, 19, 19)) handleMenuCommand(clipLeft, 0);
    }

    private void onTouchScrollPages(int x, int y) {
        // the scroll arrows only work while there are more pages to show
        if (animSpeed[categoryIndex] < animFrames[categoryIndex].length) {
            if (MainCanvas.instance.isInRect(x, y, centerX + 88 - 7, dialogCenterY + 30, 13, 12)) handleOptionCommand(0, -1);
            if (MainCanvas.instance.isInRect(x, y, centerX + 88 - 7, dialogCenterY + 30 + 158 - 12, 13, 12)) handleOptionCommand(0, -2);
        }
        // The two page buttons work whatever the page count is.
        if (MainCanvas.instance.isInRect(x, y, centerX + 63, dialogCenterY + 182 + 5, 11, 11)) handleOptionCommand(0, -3);
        if (MainCanvas.instance.isInRect(x, y, centerX + 63 + 45, dialogCenterY + 182 + 5, 11, 11)) handleOptionCommand(0, -4);
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) handleOptionCommand(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) handleOptionCommand(clipLeft, 0);
    }

    private void handleInputCorners(int x, int y) {
        // These soft keys sit in the screen corners rather than on the panel.
        if (MainCanvas.instance.isInRect(x, y, 0, 0 + MainCanvas.screenHeight - 19, 19, 19)) handleSaveCommand(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, 0 + MainCanvas.screenWidth - 19, 0 + MainCanvas.screenHeight - 19, 19, 19)) handleSaveCommand(clipLeft, 0);
    }

    private void onTouchDirectional(int x, int y) {
        // Four 18 px arrows: -1 at the top, -2 at the bottom, -3 on the left and -4 on the right
        // of the panel.
        if (MainCanvas.instance.isInRect(x, y, centerX + 82, dialogCenterY + 15, 18, 18)) handleMapScroll(0, -1);
        if (MainCanvas.instance.isInRect(x, y, centerX + 82, dialogCenterY + 204 - 36, 18, 18)) handleMapScroll(0, -2);
        if (MainCanvas.instance.isInRect(x, y, centerX + 5, dialogCenterY + 100, 18, 18)) handleMapScroll(0, -3);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 5 - 18, dialogCenterY + 100, 18, 18)) handleMapScroll(0, -4);
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) handleMapScroll(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) handleMapScroll(clipLeft, 0);
    }

    private void onTouchMapGrid(int x, int y) {
        for (int r = 0; r < GameData.slotGrid.length; r++) {
            for (int c = 0; c < GameData.slotGrid[r].length; c++) {
                // each row is split into a left and a right half of cells
                if (GameData.slotGrid[r][c][1] >= 0 && isPointInRect(x, y, centerX + (c < GameData.slotGrid[r].length / 2 ? 14 : 94) + c % (GameData.slotGrid[r].length / 2) * 23, dialogCenterY + 26 + r * 36, 23, 23)) {
                    // The first tap on a cell selects it, and a second tap on the same cell
                    // confirms with -5.
                    if (this.cursorCol == c && this.cursorRow == r) {
                        handleMenuKey(0, -5);
                    } else {
                        this.cursorCol = c;
                        this.cursorRow = r;
                    }
                }
            }
        }
        if (MainCanvas.instance.isInRect(x, y, centerX, dialogCenterY + 204 - 19 + 3, 19, 19)) handleMenuKey(clipTop, 0);
        if (MainCanvas.instance.isInRect(x, y, centerX + 176 - 19, dialogCenterY + 204 - 19 + 3, 19, 19)) handleMenuKey(clipLeft, 0);
    }

}
