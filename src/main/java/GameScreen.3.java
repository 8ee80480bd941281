import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    Graphics graphics;
    private Unit[] units;
    public static int[] actorSlots;
    public byte playerIndex;
    public static int counter;
    public static int focusY;
    public boolean dead;
    public byte hoverIndex = -1;
    public byte cancelAction = -1;
    public byte currentState = -1;
    private Vector pendingItems = new Vector();
    private Vector bagItems2 = new Vector();
    private int drawX;
    private int categoryIndex;
    private int confirmState;
    private int countState;
    private int totalPrice;
    static long frameSeed;
    public int mapHeight;
    int tick;
    public static ItemDef[] itemDefs;
    public static int cameraX;
    public static int cameraY;
    private int shakeX;
    private int shakeY;
    public int minCameraY;
    private boolean anyHit;
    private int dragStartY;
    public boolean busy;
    static int[][] drawGrid;
    /**
     * Horizontal bob for the pointer sprites. It is indexed by frameCount / 4 % 4, so one cycle is
     * 16 frames and the pointer moves -1, 0, +1, 0 pixels.
     */
    private byte[] bobOffsets = {-1, 0, 1, 0};
    static int[][][] imageTable;
    static int[][][] animFrames;
    static int[] animSpeed;
    static int activeScreen;
    static int[] animPos;
    public int panelX;
    private int comboCount;
    private int comboTimer;
    public int actionCount;
    int bagCapacity;
    public static Item selectedItem;
    public static int levelCount = 21;
    /**
     * X that centres a 176-wide dialog. It is computed once at class load, so the screen width
     * must already be set. On a screen narrower than 176 it goes negative.
     */
    static int centerX = (MainCanvas.screenWidth - 176) / 2;
    /**
     * Y that centres a 204-tall dialog, with the same class-load and negative-value rules as
     * centerX.
     */
    static int dialogCenterY = (MainCanvas.screenHeight - 204) / 2;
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
    public static Image logoImage;
    private Vector deferredActions;
    public int stepIndex;
    private Vector effectList;
    public static Mission[] missions;
    public Vector activeMissions;
    public int activeSlot;
    public static short activeGroup = -1;
    int[] selectedRows;
    int anchor;
    public ActionStep[] actionSteps;
    int listOffsetX;
    int listOffsetY;
    static int actionCode;
    public MapScreen menu;
    int cursorCol;
    int cursorRow;

    /**
     * Draws one frame: the world, the unit card, then the overlay for currentState, then the shake
     * flash. The camera offsets added for the shake are removed before returning.
     */
    public void drawScreen(Graphics graphics) {
        // The first call after busy is cleared only sets the flag and draws nothing, so one frame
        // is always skipped.
        if (!this.busy) {
            this.busy = true;
            return;
        }
        // States 52 and 51 replace everything with a full-screen fill and one centred message, in
        // whatever colour graphics already holds.
        if (this.currentState == 52) {
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Renderer.font.drawText(graphics, imageTable[9][10], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 2, -1, 0, 16777215);
            return;
        }
        if (this.currentState == 51) {
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Renderer.font.drawText(graphics, imageTable[9][21], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 2, -1, 0, 16777215);
            return;
        }
        // nothing is drawn while the first action step is running
        if (this.actionSteps == null || !this.actionSteps[0].parallel) {
            // A hit starts 8 frames of shake.
            if (this.anyHit) {
                this.dragStartY = 8;
                this.anyHit = false;
            }

            // Every 5 combo points start a shake lasting the frames left on comboTimer. The
            // remainder carries over, so a count of 7 becomes 2.
            if (this.comboCount >= 5) {
                this.dragStartY = this.comboTimer;
                this.comboCount -= 5;
            }

            //随机抖屏效果
            if (this.dragStartY > 0) {
                // The offset of 0..9 px is added to the shared camera before drawWorld. It must be
                // subtracted again in this same frame, or the camera drifts.
                this.shakeX = ImageLoader.random(10);
                this.shakeY = ImageLoader.random(10);
                cameraX += this.shakeX;
                cameraY += this.shakeY;
            }

            // Drawn first so that the cards and panels below land on top of the world.
            drawWorld(graphics);
            // The unit card is skipped for states 1, 2, 4, 5 and 46.
            if (this.currentState != 2 && this.currentState != 4 && this.currentState != 5 && this.currentState != 1 && this.currentState != 46) {
                drawUnitCard(graphics, 0, 0);
            }

            // The clip is reset because the world and card drawing may narrow it, and the panels
            // below assume the full screen.
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            switch (this.currentState) {
                case 0:
                case 6:
                    if (this.units[this.playerIndex] != null) {
                        this.units[this.playerIndex].draw(graphics);
                    }
                    if (this.effectList.size() > 0) {
                        drawTurnBar(graphics);
                    }
                    drawUnitBadges(graphics);
                // States 0 and 6 fall through into these empty cases and stop at their break.
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    drawSelector(graphics, centerX, dialogCenterY);
                    break;
                case 4:
                    drawDialogueBox(graphics);
                    break;
                case 5:
                    drawMessageBox(graphics, this.menu.textLines[this.menu.index]);
                    break;
                case 7:
                    drawUnitPanel(graphics, centerX, dialogCenterY);
                    break;
                case 8:
                    drawShopPanel(graphics, centerX, dialogCenterY);
                    break;
                case 9:
                    drawShopPanel(graphics, centerX, dialogCenterY);
                    drawOptionMenu(graphics, centerX, dialogCenterY);
                    break;
                case 10:
                    drawShopPanel(graphics, centerX, dialogCenterY);
                    drawFourSlotPanel(graphics, centerX, dialogCenterY);
                    break;
                case 11:
                    drawShopPanel(graphics, centerX, dialogCenterY);
                    drawOptionMenu(graphics, centerX, dialogCenterY);
                    drawFooter(graphics);
                    break;
                case 12:
                    drawFiveOptionMenu(graphics, centerX, dialogCenterY);
                    break;
                case 13:
                    drawInventory(graphics, centerX, dialogCenterY);
                    drawItemConfirm(graphics);
                    break;
                case 14:
                    drawInventory(graphics, centerX, dialogCenterY);
                    drawEquipPanel(graphics, centerX, dialogCenterY);
                    break;
                case 15:
                case 47:
                    drawInventory(graphics, centerX, dialogCenterY);
                    break;
                case 16:
                    drawFourOptionMenu(graphics, centerX, dialogCenterY);
                    break;
                case 17:
                    drawTwoOptionMenu(graphics, centerX, dialogCenterY);
                    break;
                case 18:
                    drawOneOptionMenu(graphics, centerX, dialogCenterY);
                    break;
                case 19:
                    drawTopMenu(graphics, centerX, dialogCenterY);
                    break;
                case 20:
                    drawBottomMenu(graphics, centerX, dialogCenterY);
                    break;
                case 21:
                case 23:
                    drawStorePanel(graphics, centerX, dialogCenterY);
                    drawBuyPanel(graphics);
                    break;
                case 22:
                    drawStorePanel(graphics, centerX, dialogCenterY);
                    drawItemConfirm(graphics);
                    break;
                case 24:
                case 28:
                case 30:
                case 42:
                case 43:
                    drawItemPanel(graphics, centerX, dialogCenterY);
                    break;
                case 25:
                    drawItemPanelAltMenu(graphics, centerX, dialogCenterY);
                    break;
                case 26:
                    drawItemPanelMenu(graphics, centerX, dialogCenterY);
                    break;
                case 27:
                    drawItemPanel(graphics, centerX, dialogCenterY);
                    drawItemConfirm(graphics);
                    break;
                case 29:
                    drawItemPanel(graphics, centerX, dialogCenterY);
                    drawInfoBar(graphics);
                    break;
                case 31:
                    drawItemPanel(graphics, centerX, dialogCenterY);
                    drawInfoBar(graphics);
                    break;
                case 32:
                    drawTwoLinePanel(graphics);
                    break;
                case 33:
                    drawFailureScreen(graphics);
                    break;
                case 34:
                    drawMessageBox(graphics, drawGrid);
                    break;
                case 35:
                    drawFourRowPanel(graphics, centerX, (MainCanvas.screenHeight - 170) / 2, 176, 170);
                    break;
                case 36:
                case 37:
                case 44:
                    drawTimerPanel(graphics, centerX, dialogCenterY);
                    break;
                case 38:
                    drawSlotMenu(graphics, centerX, (MainCanvas.screenHeight - 110) / 2, 176, 110);
                    break;
                case 39:
                    drawSlotPreview(graphics, centerX, dialogCenterY);
                    break;
                case 40:
                    drawThreeOptionMenu(graphics, centerX, dialogCenterY);
                    break;
                case 41:
                    // With hoverIndex at 47, the inventory is shown under the bar, as in state 47.
                    // Otherwise the item panel is shown.
                    if (this.hoverIndex == 47) {
                        drawInventory(graphics, centerX, dialogCenterY);
                    } else {
                        drawItemPanel(graphics, centerX, dialogCenterY);
                    }
                    drawInfoBar(graphics);
                    break;
                case 45:
                    drawCursorPanel(graphics, centerX, dialogCenterY);
                    break;
                case 46:
                    drawMissionPanel(graphics, centerX, dialogCenterY);
                    break;
                case 48:
                    drawStorePanel(graphics, centerX, dialogCenterY);
                    break;
                case 49:
                    drawOptionsPanel(graphics, centerX, dialogCenterY);
                    break;
                case 53:
                    drawTwoRowPanel(graphics, centerX, (MainCanvas.screenHeight - 110) / 2, 176, 110);
                    break;
                case 54:
                    Renderer.fillRect(graphics, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
                    MainCanvas.instance.drawWrappedText(graphics, new String[]{"是否回到主菜单"}, 0, 16777215, 13, 0, MainCanvas.screenWidth - 26, MainCanvas.screenHeight, 17);
                    Renderer.drawSprite(graphics, Renderer.images[12], 0, 0 + MainCanvas.screenHeight - 19, 19, 19, 0, 0);
                    Renderer.drawSprite(graphics, Renderer.images[12], 0 + MainCanvas.screenWidth - 19, 0 + MainCanvas.screenHeight - 19, 19, 19, 19, 0);
            }

            // The clip is reset again so the flash overlay is not cut by the last panel's clip.
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (this.dragStartY > 0) {
                int width;
                int height;
                // The flash is drawn only while the counter is odd, so it blinks. A count starting
                // at 8 flashes on 7, 5, 3 and 1.
                if (this.dragStartY % 2 == 1) {
                    width = 180;
                    height = 180;
                    // One 180x180 quarter is mirrored or rotated into four quadrants around the
                    // screen centre. The anchors put the quarters at bottom-left, top-right,
                    // top-left and bottom-right, giving a 360x360 frame.
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 2, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 24);
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 1, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 36);
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 3, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 40);
                    graphics.drawRegion(Renderer.images[28], 0, 0, width, height, 0, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 20);
                }

                // This undoes the camera offset added before drawWorld and decrements the shake.
                // The shake stops when the counter reaches 0.
                cameraX -= this.shakeX;
                cameraY -= this.shakeY;
                this.shakeX = 0;
                this.shakeY = 0;
                --this.dragStartY;
            }

            // The combo window runs down one frame per draw, and it is also the length of the next
            // combo shake.
            if (this.comboTimer > 0) {
                --this.comboTimer;
            }

        }
    }

    /**
     * World map view. The map origin is the dialog centre (88, 102) plus mapOffset and scroll.
     * Markers and pins are placed relative to that same origin.
     */
    private void drawCursorPanel(Graphics graphics, int x, int y) {
        this.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Renderer.fillRect(this.graphics, 6301277, 0, 0, 176, 170, 0);
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        Renderer.drawSprite(graphics, Renderer.images[16], x + 69, y + 2, 37, 20, 0, 80);
        Config.loader.paint(this.graphics, 88 + this.mapOffsetX + this.scrollX, 102 + this.mapOffsetY + this.scrollY, -1, 304, 0, 0, false, false);
        Renderer.fillRect(this.graphics, 8650821, 88 + this.scrollX - 10, 102 + this.scrollY - 10, 21, 21, 0);

        int offsetX;
        int offsetY;
        // the vector holds x/y pairs
        for (int i = 0; i < this.deferredActions.size(); i += 2) {
            // The vector must have even size. An odd element count makes elementAt(i + 1) throw.
            offsetX = (Integer) this.deferredActions.elementAt(i);
            offsetY = (Integer) this.deferredActions.elementAt(i + 1);
            Renderer.drawSprite(this.graphics, Renderer.images[36], 88 + this.mapOffsetX + this.scrollX + offsetX - 3, 102 + this.mapOffsetY + this.scrollY + offsetY - 18, 9, 25, 0, 0);
        }

        // The 6x6 marker is centred by the -3 offsets. It alternates between two frames every 4
        // draws.
        Renderer.drawSprite(this.graphics, Renderer.images[35], 88 + this.markerX - 3 + this.scrollX, 102 + this.markerY - 3 + this.scrollY, 6, 6, MainCanvas.frameCount / 4 % 2 == 0 ? 0 : 6, 0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.drawImage(logoImage, 88 + x, 102 + y - 2, 3);

        // Each arrow is shown only while scrolling can still go that way, with scroll kept between
        // scrollMin and scrollMax.
        if (this.scrollMaxX > this.scrollX) {
            Renderer.drawArrow(graphics, Renderer.images[13], 1, x + 4, y + 96, 170, 4);
        }

        if (this.scrollMinX < this.scrollX) {
            Renderer.drawArrow(graphics, Renderer.images[13], 1, x + 4, y + 96, 170, 8);
        }

        if (this.scrollMaxY > this.scrollY) {
            Renderer.drawArrow(graphics, Renderer.images[13], 3, x + 88 - 10, y + 102 - 87, 170, 16);
        }

        if (this.scrollMinY < this.scrollY) {
            Renderer.drawArrow(graphics, Renderer.images[13], 3, x + 88 - 10, y + 102 - 87, 170, 32);
        }

    }

    private void drawMissionPanel(Graphics graphics, int x, int y) {
        this.drawPanel(graphics, x, y, 176, 204, false);
        // activeGroup must be a valid mission index here. Its initial -1 would throw.
        this.drawSelectionList(graphics, x + 10, y + 39, missions[activeGroup].rewards.length, this.categoryIndex, this.drawX);
    }

    /**
     * Draws up to count rows starting at list entry first. Rows are 42 px apart and each box is 32
     * px tall. selected is an absolute index, so the highlighted row is selected - first.
     */
    public void drawSelectionList(Graphics graphics, int x, int y, int count, int selected, int first) {
        for (int i = 0; i < count; ++i) {
            drawFrame(graphics, x + this.listOffsetX, y + this.listOffsetY + 5 + 42 * i, 158, 32, i == selected - first ? 11303424 : 9450752);
            // The text block is centred in the 32 px box at 16 px per line. One line gives
            // (32-16)/2 + 2 = 10. Two lines give (32-32)/2 + 2 = 2. animFrames, animSpeed and
            // animPos must all have entries up to first + count - 1.
            Renderer.font.drawTextBlock(graphics, animFrames[i + first], animSpeed[i + first], animPos[i + first], x + this.listOffsetX + 78, y + this.listOffsetY + 5 + i * 42 + (32 - (animFrames[i + first].length > 1 ? animSpeed[i + first] : 1) * 16) / 2 + 2, 2, -1, 0, 16777215);
            if (i == selected - first) {
                Renderer.drawSprite(graphics, Renderer.images[20], x + this.listOffsetX + 10 + this.bobOffsets[MainCanvas.frameCount / 4 % 4], y + this.listOffsetY + 5 + i * 42 + 10, 14, 12, 0, 0);
            }

            // stop after the last visible row
            if (i == actionCode - 1) {
                // When actionCode is zero or less this never fires, and all count rows are drawn.
                break;
            }
        }

    }

    public void drawInfoBar(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 16 - 26) / 2, MainCanvas.screenWidth, 42, true);
        Renderer.font.drawText(graphics, imageTable[9][4], MainCanvas.screenWidth / 2 - 35, (MainCanvas.screenHeight - 16) / 2 + 2, 2, -1, 0, 16777215);
        Renderer.drawNumber(graphics, this.countState, MainCanvas.screenWidth / 2 + 28, (MainCanvas.screenHeight - 16) / 2 + 2, 0, Renderer.images[18]);
        Renderer.drawArrow(graphics, Renderer.images[31], 1, MainCanvas.screenWidth / 2 - 5, (MainCanvas.screenHeight - 16) / 2 + 1, 48, 12);
    }

    public void drawBuyPanel(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 16 - 26) / 2, MainCanvas.screenWidth, 42, true);
        Renderer.font.drawText(graphics, imageTable[9][4], MainCanvas.screenWidth / 2 - 70, (MainCanvas.screenHeight - 16) / 2 + 2, 2, -1, 0, 16777215);
        Renderer.drawNumber(graphics, this.countState, MainCanvas.screenWidth / 2 - 16, (MainCanvas.screenHeight - 16) / 2 + 2, 0, Renderer.images[18]);
        Renderer.font.drawText(graphics, imageTable[9][71], MainCanvas.screenWidth / 2 + 16, (MainCanvas.screenHeight - 16) / 2 + 2, 2, -1, 0, 16777215);
        Renderer.drawNumber(graphics, this.totalPrice, MainCanvas.screenWidth / 2 + 85, (MainCanvas.screenHeight - 16) / 2 + 2, 0, Renderer.images[18]);
        Renderer.drawArrow(graphics, Renderer.images[31], 1, MainCanvas.screenWidth / 2 - 50, (MainCanvas.screenHeight - 16) / 2 + 1, 48, 12);
    }

    public void drawOptionsPanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 39, y + 4, 98, 24, 9450752);
        Renderer.font.drawText(graphics, imageTable[22][4], x + 88, y + 4 + 4 + 2, 2, -1, 0, 16777215);

        // Two tabs, selected by cursorCol (0 or 1), 68 px apart.
        for (int i = 0; i < 2; ++i) {
            if (this.cursorCol == i) {
                drawFrame(graphics, x + 26 + 68 * i, y + 34, 56, 23, Renderer.images[15], null, 99471, false);
            } else {
                drawFrame(graphics, x + 26 + 68 * i, y + 34, 56, 23, 9450752);
            }

            Renderer.font.drawText(graphics, imageTable[9][68 + i], x + 55 + 68 * i, y + 34 + 3 + 2, 2, -1, 0, 16777215);
            Renderer.drawSprite(graphics, Renderer.images[20], x + 18 + this.bobOffsets[MainCanvas.frameCount / 4 % 4] + 68 * this.cursorCol, y + 39, 14, 12, 0, 0);
        }

        drawFrame(graphics, x + 8, y + 68, 160, 108, Renderer.images[15], null, -1, false);
        // selectedRows holds the first tab's entries in indices below anchor and the second
        // tab's entries from anchor on. cursorRow is relative to the current tab. drawGrid
        // holds the pre-split lines of the description.
        if (this.selectedRows.length != 0) {
            int line;
            if (this.cursorCol == 0) {
                Renderer.font.drawText(graphics, imageTable[13][this.selectedRows[this.cursorRow]], x + 88, y + 85, 2, -1, 0, 16767922);

                for (line = 0; line < drawGrid.length; ++line) {
                    Renderer.font.drawText(graphics, drawGrid[line], x + 10, y + 105 + line * 16, 0, -1, 0, 16767922);
                }

                // The up/down arrow appears only when the tab has more than one entry.
                if (this.anchor > 1) {
                    Renderer.drawArrow(graphics, Renderer.images[13], 3, x + 88 - 7, y + 70, 105, 48);
                }
            } else if (this.selectedRows.length - this.anchor > 0) {
                Renderer.font.drawText(graphics, imageTable[13][this.selectedRows[this.cursorRow + this.anchor]], x + 88, y + 85, 2, -1, 0, 16767922);

                for (line = 0; line < drawGrid.length; ++line) {
                    Renderer.font.drawText(graphics, drawGrid[line], x + 10, y + 105 + line * 16, 0, -1, 0, 16767922);
                }

                if (this.selectedRows.length - this.anchor > 1) {
                    Renderer.drawArrow(graphics, Renderer.images[13], 3, x + 88 - 7, y + 70, 105, 48);
                }
            }
        }

    }

    public void drawTwoLinePanel(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 64 - 26) / 2, MainCanvas.screenWidth, 90, true);
        Renderer.font.drawText(graphics, drawGrid[0], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - 64) / 2 + 8, 2, -1, 0, 16777215);
        Renderer.font.drawText(graphics, drawGrid[1], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - 64) / 2 + 32 + 8, 2, -1, 0, 16777215);
    }

    public void drawFailureScreen(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 32 - 36) / 2, MainCanvas.screenWidth, 68, false);
        Renderer.font.drawText(graphics, imageTable[9][62], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 16 + 2, 2, -1, 0, 16777215);
        // This needs the player's unit to hold a first item.
        Renderer.font.drawText(graphics, imageTable[5][this.units[this.playerIndex].equipment[0].id], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 2, 2, -1, 0, 16777215);
    }

    public void drawItemConfirm(Graphics graphics) {
        drawPanel(graphics, 0, (MainCanvas.screenHeight - 64 - 10) / 2, MainCanvas.screenWidth, 90, false);
        // selectedItem must be set before any state that draws this confirm.
        Renderer.font.drawText(graphics, imageTable[5][selectedItem.id], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - 64) / 2 + 10, 2, -1, 0, 16777215);
        drawFrameSprite(graphics, 11, (MainCanvas.screenHeight - 64) / 2 + 10 + 16, MainCanvas.screenWidth - 10 - 12, 32, 0, 2, -1, 0, 16777215);
        Renderer.drawArrow(graphics, Renderer.images[13], 3, (MainCanvas.screenWidth - 12) / 2, MainCanvas.screenHeight / 2 + 42, 0, 32);
    }

    /**
     * Two equipment slots, 51 px apart. The pointer follows confirmState (0 or 1).
     */
    public void drawEquipPanel(Graphics graphics, int x, int y) {
        drawPanel(graphics, x + 31, y + 46, 114, 112, true);

        for (int i = 0; i < 2; ++i) {
            Renderer.drawSprite(graphics, Renderer.images[23], x + 31 + 23 + i * 51, y + 46 + 41, 18, 18, 0, 0);
            // A negative slot value means the slot is empty, and only its frame is drawn.
            if (this.units[this.playerIndex].quickItems[i] >= 0) {
                Renderer.drawSprite(graphics, Renderer.images[27], x + 31 + 23 + i * 51, y + 46 + 41, 18, 18, Item.iconOf(this.units[this.playerIndex].quickItems[i]) * 18, 0);
            }

            Renderer.drawSprite(graphics, Renderer.images[11], x + 31 + 27 + i * 51, y + 46 + 59, 11, 11, i * 11, 0);
        }

        Renderer.drawSprite(graphics, Renderer.images[20], x + 31 + 12 + this.confirmState * 51 + this.bobOffsets[MainCanvas.frameCount / 4 % 4], y + 46 + 43, 14, 12, 0, 0);
    }

    /**
     * Four quick slots, 27 px apart. The pointer follows confirmState (0..3).
     */
    public void drawFourSlotPanel(Graphics graphics, int x, int y) {
        drawPanel(graphics, x + 31, y + 46, 114, 112, true);
        // These pick frames 0, 2, 6 and 8 from the 11 px wide label strip.
        int[] labels = new int[]{0, 2, 6, 8};

        for (int i = 0; i < 4; ++i) {
            Renderer.drawSprite(graphics, Renderer.images[7], x + 31 + 5 + i * 27, y + 46 + 38, 23, 23, 0, 0);
            // An icon is drawn only when the slot's kind is 0 and its item index is 0 or more. The
            // index must be valid in itemDefs.
            if (this.units[this.playerIndex].skillSlots[i][0] == 0 && this.units[this.playerIndex].skillSlots[i][1] >= 0) {
                Renderer.drawSprite(graphics, Renderer.images[26], x + 31 + 8 + i * 27, y + 46 + 41, 17, 17, itemDefs[this.units[this.playerIndex].skillSlots[i][1]].iconIndex * 17, 0);
            }

            Renderer.drawSprite(graphics, Renderer.images[10], x + 31 + 11 + i * 27, y + 46 + 61, 11, 11, labels[i] * 11, 0);
        }

        Renderer.drawSprite(graphics, Renderer.images[20], x + 31 - 3 + this.confirmState * 27 + this.bobOffsets[MainCanvas.frameCount / 4 % 4], y + 46 + 43, 14, 12, 0, 0);
    }

    /**
     * Shop grid. Each row of shopGrid is split into a left half at x 14 and a right half at x 94,
     * with cells 23 px apart and rows 36 px apart. Rows need at least 2 cells, or the modulo by
     * length / 2 divides by zero.
     */
    public void drawShopPanel(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, 176, 204, Renderer.images[9], null, 6301277, true);
        drawFrame(graphics, x + 8, y + 20, 160, 106, 793903);

        int row;
        int col;
        for (row = 0; row < 2; ++row) {
            Renderer.drawSprite(graphics, Renderer.images[6], x + 24 + 80 * row, y + 48, 50, 50, 0, 0);
        }

        // each row is split into a left and a right half
        for (row = 0; row < GameData.slotGrid.length; ++row) {
            for (col = 0; col < GameData.slotGrid[row].length; ++col) {
                // A cell whose item index is negative is empty and draws nothing.
                if (GameData.slotGrid[row][col][1] >= 0) {
                    // For a 4-cell row, half is 2. Cell 3 is in the right half at 94 + (3 % 2) *
                    // 23 = 117. The icon is inset 3 px inside the 23 px frame.
                    Renderer.drawSprite(graphics, Renderer.images[7], x + (col < GameData.slotGrid[row].length / 2 ? 14 : 94) + col % (GameData.slotGrid[row].length / 2) * 23, y + 26 + row * 36, 23, 23, 0, 0);
                    Renderer.drawSprite(graphics, Renderer.images[26], x + (col < GameData.slotGrid[row].length / 2 ? 17 : 97) + col % (GameData.slotGrid[row].length / 2) * 23, y + 29 + row * 36, 17, 17, itemDefs[GameData.slotGrid[row][col][1]].iconIndex * 17, 0);
                    // The owned count is shown only when above zero. Disabled items get an overlay
                    // on the icon.
                    if (this.units[this.playerIndex].skills[GameData.slotGrid[row][col][1]][1] > 0) {
                        Renderer.drawNumber(graphics, this.units[this.playerIndex].skills[GameData.slotGrid[row][col][1]][1], x + (col < GameData.slotGrid[row].length / 2 ? 35 : 115) + col % (GameData.slotGrid[row].length / 2) * 23, y + 40 + row * 36, 0, Renderer.images[19]);
                    }

                    if (!this.units[this.playerIndex].reachable[GameData.slotGrid[row][col][1]]) {
                        Renderer.drawSprite(graphics, Renderer.images[32], x + (col < GameData.slotGrid[row].length / 2 ? 17 : 97) + col % (GameData.slotGrid[row].length / 2) * 23, y + 29 + row * 36, 17, 17, 0, 0);
                    }
                }
            }
        }

        // The cursor uses row 0's length, so every row must have the same length as row 0.
        Renderer.drawArrow(graphics, Renderer.images[20], 0, x + (this.cursorCol < GameData.slotGrid[0].length / 2 ? 5 : 85) + this.cursorCol % (GameData.slotGrid[0].length / 2) * 23, y + 30 + this.cursorRow * 36, 0, 4);

        for (row = 0; row < 2; ++row) {
            drawFrame(graphics, x + 8, y + 130 + row * 27, 160, 22, 34449);
        }

        // The name and price lookups use the cursor cell's item index directly, so the cursor must
        // never rest on an empty cell.
        Renderer.font.drawText(graphics, imageTable[11][GameData.slotGrid[this.cursorRow][this.cursorCol][1]], x + 20, y + 132 + 1 + 2, 0, -1, 0, 16777215);
        Renderer.font.drawText(graphics, imageTable[9][13], x + 90, y + 132 + 1 + 2, 0, -1, 0, 16777215);
        Renderer.font.drawText(graphics, Renderer.font.number(Combat.mpCost(this.units[this.playerIndex].skills[GameData.slotGrid[this.cursorRow][this.cursorCol][1]][1], itemDefs[GameData.slotGrid[this.cursorRow][this.cursorCol][1]])), x + 146, y + 132 + 1 + 2, 0, -1, 0, 16777215);
        Renderer.font.drawText(graphics, imageTable[9][15], x + 20, y + 159 + 1 + 2, 0, 1, 5902871, 14927477);
        Renderer.drawValue(graphics, this.units[this.playerIndex].skillPoints, x + 95, y + 159 + 1 + 2, 0, Renderer.images[18]);
    }

    /**
     * Draws a 25x13 label with the value 30 px to its right.
     */
    public static void drawCaption(Graphics graphics, int value, int x, int y) {
        Renderer.drawSprite(graphics, Renderer.images[17], x, y, 25, 13, 0, 0);
        Renderer.drawValue(graphics, value, x + 30, y + 1, 0, Renderer.images[18]);
    }

}
