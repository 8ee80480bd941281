/*
 * Runs the game's front end on one full-screen canvas. A worker thread, started by the
 * constructor, loops about ten times a second: it asks for a repaint, passes held input on to
 * world and advances the current scene through updateScene. paint, keyPressed and handlePointer
 * each branch on the static scene code in state, and every scene change goes through setScene,
 * which prepares counters, frees the old scene's images, loads the new scene's and stores the new
 * code last. The start-up path goes from welcome (-6) to the sound prompt (14), the logo (-7),
 * stepwise loading (2), the fade-in (16) and the main menu (3), whose entries open panels, loaders
 * and the in-game scene 11. sceneTimer is zeroed by each timed scene as it hands over, and
 * setScene zeroes stepIndex when a loading scene starts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable supplies the game loop in run, which the constructor starts on its own thread.
 */
public class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Current scene code, read by paint, keyPressed, handlePointer and updateScene, and assigned
	 * in setScene as its final step.
	 */
	public static byte state;
	private Thread thread;
	/**
	 * Loop condition of run, cleared by handleQuitKey just before the MIDlet is told to end.
	 */
	public volatile boolean running;
	/**
	 * Set by showNotify and cleared by hideNotify. While it is false, run neither repaints nor
	 * updates nor counts frames.
	 */
	public volatile boolean active;
	/**
	 * Counts active loop passes and is zeroed by hideNotify. Input may resume the game only once
	 * it reaches 3.
	 */
	public static int frameCount;
	/**
	 * Set at the end of the constructor and cleared by hideNotify. While false, paint shows the
	 * touch prompt and run skips updateScene.
	 */
	public volatile boolean started;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Step counter of the loading scenes 2, 4, 10, 12 and 13, zeroed by setScene. Each loader
	 * moves to scene 11 or 16 at step 20, and drawLoadingProgress scales its bar by stepIndex /
	 * 20.
	 */
	private int stepIndex;
	/**
	 * Highlighted main-menu entry 0..6 in scenes 3 and 5 to 8. In scene 14 handleSoundToggle reads
	 * it instead.
	 */
	private int subState;
	/**
	 * Row of the option panel (0..1) or page of the help panel (0..2), depending on the scene.
	 */
	private int selectedIndex;
	private Image[] menuImages;
	private Image logoImage;
	private Image[] uiImages;
	/**
	 * Number of the logo image that scene 1 loads next. updateScene increments it before each
	 * load.
	 */
	private int logoIndex = 5;
	/**
	 * In-game screen and data, created in the constructor and again at step 0 of the new-game and
	 * menu-load sequences.
	 */
	public static GameScreen world;
	public static MainCanvas instance;
	public int[] pixelBuffer;
	/**
	 * Black with alpha falling from 0xff to 0x00 in ten steps. sceneTimer 0..9 indexes it, so the
	 * overlay drawn in scene 16 goes from opaque to fully clear.
	 */
	public int[] fadeColors = new int[] { 0xff000000, 0xef000000, 0xcc000000, 0xb2000000, 0x99000000,
			0x7f000000, 0x66000000, 0x4c000000, 0x33000000,
			0x00000000 };
	public int sceneTimer;
	/**
	 * Counts the passes spent on the last logo row. After 51 of them, scene 2 starts.
	 */
	public int idleCounter;
	
	/**
	 * Set for a 640 x 360 canvas. It makes paint show only a notice and makes key and pointer
	 * input do nothing in most scenes.
	 */
	static boolean unsupportedLandscape;
	/**
	 * Timestamp of the previous loop pass, reset by showNotify so the first pass after a resume
	 * does not measure the time spent hidden.
	 */
	long lastFrameTime;
	/**
	 * Last mapped key and action held in scene 11, with -100 meaning none. run dispatches them
	 * again on each pass until keyReleased resets them.
	 */
	int heldAction = -100,heldKeyCode = -100;
	/**
	 * Raw key code most recently passed to mapKeyCode.
	 */
	public int lastKeyCode;
	/**
	 * Codes handed to the handlers when a bottom corner is tapped. The left corner sends
	 * leftSoftKey (-6) and the right corner sends rightSoftKey (-7). This matches the handlers,
	 * where -7 backs out or declines and -6 confirms.
	 */
	int rightSoftKey = -7;
	int leftSoftKey = -6;

	/**
	 * Latest pointer position kept for the game loop in scene 11, and -1 after a release.
	 */
	int pointerX,pointerY;
	/**
	 * True between a press and the next drag or release. While it is set, run forwards
	 * pointerX/pointerY as pointer-down events and stops forwarding held keys.
	 */
	boolean pointerHeld;
	boolean pointerDragging;
	
	long lastTick = 0;
	
	/**
	 * Placed as the seventh entry of most logoFrames rows.
	 */
	public static int cellSize = 40;
	/**
	 * Row of logoFrames being drawn. updateScene advances it while scene -7 runs.
	 */
	public static int logoFrameIndex = 0;
	
	int[] slotXs = new int[] {35,88,140};
	int[] slotWidths = new int[]{48,119,191};
	
	int[] slotHeights = new int[]{51,103,156};
	int[] slotYs = new int[]{89,160,229};
	//0的列位置,1的列位置,2的列位置
	int[] columnCenters = new int[]{74,181,286};
	
	/**
	 * Vertical offsets used by the logo rows. The y centre of each image is the offset plus 165.
	 */
	int[] logoYOffsets = new int[] {16,14,5,1,-3,-2,2};
	int[] arrowOffsets = new int[] {16,12,2,-8,-12};
	/**
	 * For image 8 in logoFrames, these values pick which image is drawn: entries 0, 1 and 2 select
	 * uiImages[9], uiImages[8] and uiImages[10]. With entry 3 nothing is drawn in that column.
	 */
	int[] rowOffsets = new int[] {18,15,-2,0};
	int rowSpacing = 72;
	
	/**
	 * Rows of the logo animation. Each row holds three pairs (image index, y offset) for the
	 * columns at columnCenters, and -1 leaves a column empty. drawLogoAnimation reads only the
	 * first six entries of a row.
	 */
	public int[][] logoFrames = {
		{5,logoYOffsets[6],3,logoYOffsets[6],4,logoYOffsets[6], 500},
		{5,logoYOffsets[2],3,logoYOffsets[2],4,logoYOffsets[2], cellSize},
		{5,logoYOffsets[1],3,logoYOffsets[1],4,logoYOffsets[1], cellSize},
		{5,logoYOffsets[0],3,logoYOffsets[0],4,logoYOffsets[0], cellSize, 5},

		{-1,rowOffsets[0],-1,rowOffsets[0],-1,rowOffsets[0], cellSize},
		{-1,rowOffsets[0],8,rowOffsets[0],-1,rowOffsets[0], cellSize},
		{-1,rowOffsets[0],8,rowOffsets[1],-1,rowOffsets[0], cellSize},
		{-1,rowOffsets[0],8,rowOffsets[2],-1,rowOffsets[0], cellSize},
		{-1,rowOffsets[0],8,rowOffsets[3],-1,rowOffsets[0], cellSize},

		{-1,rowOffsets[0],8,rowOffsets[0],-1,rowOffsets[0], cellSize},
		{-1,rowOffsets[0],8,rowOffsets[1],8,rowOffsets[0], cellSize, 4},
		{-1,rowOffsets[0],8,rowOffsets[2],8,rowOffsets[1], cellSize},
		{8,rowOffsets[0],8,rowOffsets[3],8,rowOffsets[2], cellSize},
		{8,rowOffsets[1],8,rowOffsets[0],8,rowOffsets[3], cellSize},
		
		{8,rowOffsets[2],8,rowOffsets[1],8,rowOffsets[0], cellSize},
		{8,rowOffsets[3],8,rowOffsets[2],8,rowOffsets[1], cellSize},
		{8,rowOffsets[0],8,rowOffsets[3],8,rowOffsets[2], cellSize},
		{8,rowOffsets[1],8,rowOffsets[0],8,rowOffsets[3], cellSize},
		
		{8,rowOffsets[2],5,logoYOffsets[0],8,rowOffsets[0], cellSize},
		{8,rowOffsets[3],5,logoYOffsets[1],8,rowOffsets[1], cellSize},
		{8,rowOffsets[0],5,logoYOffsets[2],8,rowOffsets[2], cellSize},
		{8,rowOffsets[1],5,logoYOffsets[3],8,rowOffsets[3], cellSize},
		
		{8,rowOffsets[2],5,logoYOffsets[4],8,rowOffsets[0], cellSize},
		{8,rowOffsets[3],5,logoYOffsets[5],8,rowOffsets[1], cellSize},
		
		{6,logoYOffsets[0],5,logoYOffsets[6],8,rowOffsets[2], cellSize},
		{6,logoYOffsets[1],5,logoYOffsets[6],8,rowOffsets[3], cellSize},
		{6,logoYOffsets[2],5,logoYOffsets[6],8,rowOffsets[0], cellSize},
		{6,logoYOffsets[3],5,logoYOffsets[6],8,rowOffsets[1], cellSize},
		{6,logoYOffsets[4],5,logoYOffsets[6],8,rowOffsets[2], cellSize},
		{6,logoYOffsets[5],5,logoYOffsets[6],8,rowOffsets[3], cellSize},
		
		{7,logoYOffsets[0],5,logoYOffsets[6],6,logoYOffsets[6], cellSize},
		{7,logoYOffsets[1],5,logoYOffsets[6],6,logoYOffsets[6], cellSize},
		{7,logoYOffsets[2],5,logoYOffsets[6],6,logoYOffsets[6], cellSize},
		{7,logoYOffsets[6],5,logoYOffsets[6],6,logoYOffsets[6], 1000}
	};

	/**
	 * Size of the corner button images on the exit-confirm and quit screens, also used as their
	 * tap areas in handlePointer.
	 */
	int bottomButtonWidth = 49;
	int bottomButtonHeight = 22;

	/**
	 * The canvas size is fixed at 360 x 360 whatever the device reports. Every layout below
	 * computes from screenWidth and screenHeight.
	 */
	public MainCanvas() {
		
		instance = this;
		screenWidth = 360;
		screenHeight = 360;
		world = new GameScreen();
		uiImages = new Image[17];
		menuImages = new Image[4];
		
		
		// These arrays are filled and emptied later by setScene and by the loading steps.
		Renderer.images = new Image[50];
		Renderer.loadingImages = new Image[2];
		
		
		// The first scene is the welcome screen (-6). There is no old scene to release, so -1 is
		// passed with releaseOld false.
		setScene((byte) -1, (byte) -6, false, true);
		active = true;
		running = true;
		// The thread starts before the landscape check and before started is set, so the first
		// passes may run with started still false.
		this.thread = new Thread(this);
		this.thread.start();
	
		// A 640 x 360 canvas counts as landscape, here and in sizeChanged.
		int curW = MainCanvas.instance.getWidth();
		int curH = MainCanvas.instance.getHeight();
		if (curW == 640 && curH == 360)
		{
			MainCanvas.unsupportedLandscape = true;
		}
		else
			MainCanvas.unsupportedLandscape = false;
		// Set here so the first run goes straight into the scenes. Only hideNotify clears it
		// again.
		this.started = true;
	}
	
	protected void sizeChanged(int w,int h)
	{
		// The flag follows the new size: 640 x 360 is landscape.
		MainCanvas.unsupportedLandscape = w == 640 && h == 360;
		super.sizeChanged(w,h);
	}
	
    /**
     * Runs on the UI thread while the worker thread changes state and the images, so each case
     * draws the images that its scene loaded in setScene.
     */
    protected void paint(Graphics g) {
    	if (MainCanvas.unsupportedLandscape)
    	{
    		g.setClip(0, 0, 640, 360);
    		g.setColor(0);
    		g.fillRect(0,0,640,360);
    		g.setColor(0xffffff);
    		g.drawString("不支持横屏",MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
    	}
    	else 
    	{
	    	
	        String message = null;
	        // A cleared started flag means the canvas was hidden. Only a strip with the prompt is
	        // drawn over whatever was on screen.
	        if (!this.started) {
	            message = "触摸屏幕继续";
	        }
	        if (!this.started) {
	        	
	            g.setClip(0, 0, screenWidth, screenHeight);
	            g.setColor(0);
	            
	            g.fillRect(0, screenHeight / 2 - 15, screenWidth, 30);
	            g.setColor(0xffffff);
	            g.drawString(message, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
	        }else{
	        	g.setClip(0, 0, screenWidth, screenHeight);
	        	switch(state){
		            case -128:
		                drawExitConfirm(g);
		                break;
		            // Quit screen: the central picture uiImages[2] with the two corner buttons
		            // that handlePointer tests for scene -8.
		            case -8:
		            	Renderer.fillRect(g, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
		            	Renderer.drawSprite(g, this.uiImages[2], MainCanvas.screenWidth / 2 - this.uiImages[2].getWidth() / 2, (MainCanvas.screenHeight - this.uiImages[2].getHeight()) / 2, this.uiImages[2].getWidth(), this.uiImages[2].getHeight(), 0, 0);
		            	Renderer.drawSprite(g, this.uiImages[15], 0, MainCanvas.screenHeight - bottomButtonHeight, bottomButtonWidth, bottomButtonHeight, 0, 0);
		            	Renderer.drawSprite(g, this.uiImages[16], MainCanvas.screenWidth - bottomButtonWidth, MainCanvas.screenHeight - bottomButtonHeight, bottomButtonWidth, bottomButtonHeight, 0, 0);
		                break;
		            case -7:
		                //logo界面
		                drawLogoAnimation(g);
		                break;
		            case -6:
		                //欢迎界面
		                drawWelcome(g);
		
		                break;
		            case 2:
		            case 4:
		            case 10:
		            case 12:
		            case 13:
		            	//加载界面
		                drawLoadingProgress(g);
		                
		                break;
		            case 3:
		                drawMainMenu(g, this.subState);
		                break;
		            // Scenes 5 to 8 draw their panel over the main menu, which keeps the entry
		            // that opened the panel highlighted through subState.
		            case 5: {
		                drawMainMenu(g, this.subState);
		                this.drawSlotPanel(g, GameScreen.dialogX, GameScreen.dialogY);
		                break;
		            }
		            case 6: {
		                drawMainMenu(g, this.subState);
		                // The option panel is 110 pixels tall and centred vertically.
		                // handleOptionPointer computes the same y.
		                this.drawOptionPanel(g, GameScreen.dialogX, (MainCanvas.screenHeight - 110) / 2, 176, 110);
		                break;
		            }
		            case 7: {
		                drawMainMenu(g, this.subState);
		                this.drawHelpPanel(g, GameScreen.dialogX, GameScreen.dialogY);
		                break;
		            }
		            case 8: {
		                drawMainMenu(g, this.subState);
		                this.drawAboutPanel(g, GameScreen.dialogX, GameScreen.dialogY);
		                break;
		            }
		            case 11: {
		                MainCanvas.world.drawScreen(g);
		                break;
		            }
		            case 14: {
		                g.setColor(0);
		                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		                this.drawSoundPrompt(g);
		                break;
		            }
		            case 15: {
		                MainCanvas.world.drawCgScene(g);
		                break;
		            }
		            case 16: {
		                this.drawFadeIn(g);
		                break;
		            }
		            default:
		            	break;
		        }
	        }
	    }
    }

    /**
     * Draws the welcome picture again, with uiImages[12] at the bottom-left. handlePointer tests
     * 23 x 25 corner areas for this scene.
     */
    public void drawSoundPrompt(final Graphics g) {
    	drawWelcome(g);
        Renderer.drawSprite(g, this.uiImages[12], 0, MainCanvas.screenHeight - this.uiImages[12].getHeight(), this.uiImages[12].getWidth(), this.uiImages[12].getHeight(), 0, 0);
    }

    /**
     * The text lines of textTables[19] are centred on the screen, each 16 pixels below the last,
     * starting 32 pixels below the panel top.
     */
    private void drawAboutPanel(final Graphics g, final int panelX, final int panelY) {
        GameScreen.drawFrame(g, panelX, panelY, 176, 204, Renderer.images[9], null, 6301277, true);
        for (int i = 0; i < GameScreen.textTables[19].length; ++i) {
            Renderer.textRenderer.drawText(g, GameScreen.textTables[19][i], MainCanvas.screenWidth / 2, panelY + 32 + 16 * i, 2, -1, 0, 16777215);
        }
    }

    /**
     * Shows one of three help pages, chosen by selectedIndex. The body text comes from the paged
     * text block that setScene prepared for scene 7.
     */
    private void drawHelpPanel(final Graphics g, final int panelX, final int panelY) {
        GameScreen.drawFrame(g, panelX, panelY, 176, 204, Renderer.images[9], null, 6301277, true);
        GameScreen.drawFrame(g, panelX + 39, panelY + 2, 98, 24, 9450752);
        // Titles are the even entries of textTables[18], so page 2 uses entry 4.
        Renderer.textRenderer.drawText(g, GameScreen.textTables[18][this.selectedIndex * 2], panelX + 88, panelY + 2 + 4 + 2, 2, -1, 0, 16777215);
        Renderer.drawArrow(g, Renderer.images[13], 1, panelX + 45, panelY + 7, 86, 12);
        GameScreen.drawTextBox(g, panelX + 12, panelY + 45, 152, 130, this.selectedIndex, 0, -1, 0, 16777215);
        // The scroll marker appears only when the entry has more frames than one textBlockPageLines step,
        // that is, more than one page. handleHelpPointer tests the same condition before accepting
        // arrow taps.
        if (GameScreen.textBlockPageLines[this.selectedIndex] < GameScreen.textBlocks[this.selectedIndex].length) {
            Renderer.drawArrow(g, Renderer.images[13], 3, panelX + 88 - 7, panelY + 30, 158, 48);
        }
        // Shows the page number as selectedIndex + 1 out of 3.
        Renderer.drawRatio(g, panelX + 88 - 5, panelY + 204 - 15, Renderer.images[10], Renderer.images[16], 2, -1, 3, this.selectedIndex + 1, 3);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Transform 3 is a 180-degree rotation, so the same 11 x 11 arrow points left at x + 61
        // and right at x + 105. handleHelpPointer tests 11 x 11 boxes near these spots for the
        // previous and next page.
        g.drawRegion(Renderer.images[1], 0, 0, 11, 11, 3, panelX + 88 - 27, panelY + 204 - 15, 0);
        g.drawRegion(Renderer.images[1], 0, 0, 11, 11, 0, panelX + 88 + 17, panelY + 204 - 15, 0);
    }

    /**
     * Rows are 22 pixels tall and 35 apart, starting 27 below the panel top. The selected row gets
     * the brighter frame colour and the arrow.
     */
    private void drawOptionPanel(final Graphics g,final int panelX, final int panelY, final int panelWidth, final int panelHeight) {
        GameScreen.drawFrame(g, panelX, panelY, panelWidth, panelHeight, Renderer.images[9], null, 6301277, true);
        for (int i = 0; i < 2; ++i) {
            if (i == this.selectedIndex) {
                GameScreen.drawFrame(g, panelX + 28, panelY + 27 + 35 * i, 120, 22, 11303424);
                Renderer.drawArrow(g, Renderer.images[20], 0, panelX + 40, panelY + 32 + 35 * i, 0, 4);
            }
            else {
                GameScreen.drawFrame(g, panelX + 28, panelY + 27 + 35 * i, 120, 22, 9450752);
            }
            Renderer.textRenderer.drawText(g, GameScreen.textTables[17][i], panelX + 88, panelY + 27 + 3 + 2 + 35 * i, 2, -1, 0, 16777215);
        }
    }

    /**
     * Two save slots, 55 pixels tall and 72 apart, starting 44 below the panel top. Each shows its
     * title, then either the empty text or its level, time and mission.
     */
    private void drawSlotPanel(final Graphics g, final int panelX, final int panelY) {
        GameScreen.drawFrame(g, panelX, panelY, 176, 204, Renderer.images[9], null, 6301277, true);
        GameScreen.drawFrame(g, panelX + 39, panelY + 10, 98, 24, 9450752);
        Renderer.textRenderer.drawText(g, GameScreen.textTables[16][7], panelX + 88, panelY + 10 + 4 + 2, 2, -1, 0, 16777215);
        for (int i = 0; i < 2; ++i) {
            // The selected slot is filled with a different colour from the other, and an arrow is
            // added below.
            Renderer.fillRect(g, (i == GameScreen.selectedSlot) ? 99215 : 9450752, panelX + 8, panelY + 44 + 72 * i, 160, 55, 0);
            Renderer.drawSprite(g, Renderer.images[14], panelX + 8, panelY + 44 + 72 * i, 61, 58, 0, 0);
            GameScreen.drawFrame(g, panelX + 8, panelY + 44 + 72 * i, 160, 55, Renderer.images[15], null, -1, false);
            Renderer.textRenderer.drawText(g, GameScreen.textTables[16][1 + i], panelX + 78, panelY + 50 + 72 * i, 0, -1, 0, 16777215);
            // A negative slotLevels entry marks an empty slot, shown with one text line instead
            // of the details.
            if (GameScreen.slotLevels[i] < 0) {
                Renderer.textRenderer.drawText(g, GameScreen.textTables[16][0], panelX + 78, panelY + 70 + 72 * i, 0, -1, 0, 16777215);
            }
            else {
                Renderer.drawSprite(g, Renderer.images[42], panelX + 145, panelY + 67 + 72 * i, 4, 9, 0, 0);
                // slotPlayTimes is split into two fields: value / 1500 % 60 and value / 90000 (90000 =
                // 1500 * 60). For example, 135000 shows 1 and 30.
                Renderer.drawNumber(g, (int)(GameScreen.slotPlayTimes[i] / 1500L % 60L), panelX + 145 + 20, panelY + 68 + 72 * i, 1, Renderer.images[19]);
                Renderer.drawNumber(g, (int)(GameScreen.slotPlayTimes[i] / 90000L), panelX + 145 - 5, panelY + 68 + 72 * i, 1, Renderer.images[19]);
                GameScreen.drawCaption(g, GameScreen.slotLevels[i], panelX + 78, panelY + 65 + 72 * i);
                // A slotMissions value of -1 skips the mission line.
                if(GameScreen.slotMissions[i] != -1)
                	Renderer.textRenderer.drawText(g, GameScreen.textTables[13][GameScreen.slotMissions[i]], panelX + 78, panelY + 82 + 72 * i, 0, -1, 0, 16777215);
            }
            if (i == GameScreen.selectedSlot) {
                Renderer.drawArrow(g, Renderer.images[20], 0, panelX + 60, panelY + 49 + 72 * i, 0, 4);
            }
        }
    }
    
    //按钮面板
    private void drawMainMenu(final Graphics g, final int selectedEntry) {
    	// selectedEntry is the selected entry. Entries in menuImages[1] are 24-pixel strips, so entry 6 starts
    	// at y 144.
    	Renderer.drawSprite(g, this.menuImages[0], 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0, 0);
    	// The bar sits 50 pixels above the bottom edge, with the entry strip and its arrows inside
    	// it.
    	Renderer.drawSprite(g, this.menuImages[2], 0, MainCanvas.screenHeight - 50, 360, 36, 0, 0);
    	Renderer.drawSprite(g, this.menuImages[1], (MainCanvas.screenWidth - 88) / 2, MainCanvas.screenHeight - 44, 88, 24, 0, 24 * selectedEntry);
        Renderer.drawArrow(g, this.menuImages[3], 1, (MainCanvas.screenWidth - 120) / 2, MainCanvas.screenHeight - 40, 120, 12);
    }
    
    /**
     * Scene 16 draws the menu background, and on top either the fading black overlay or the menu
     * bars sliding in.
     */
    private void drawFadeIn(final Graphics g) {
    	Renderer.drawSprite(g, this.menuImages[0], 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0, 0);
    	// sceneTimer 9 holds the fully clear colour, so from 9 on the overlay is no longer drawn.
    	if (this.sceneTimer < 9) {
    		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    		g.drawRGB(this.pixelBuffer, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true);
    	}
        else {
        	// From sceneTimer 10 the menu bars slide in from the right by screenWidth / 10 per step.
        	// The x offset is 360 - 36 * (sceneTimer - 10): 360 at step 10, 36 at step 19, and 396
        	// (still off screen) at step 9. Scene 3 then draws them at rest.
        	Renderer.drawSprite(g, this.menuImages[2], MainCanvas.screenWidth - MainCanvas.screenWidth / 10 * (this.sceneTimer - 10), MainCanvas.screenHeight - 50, 360, 36, 0, 0);
            Renderer.drawSprite(g, this.menuImages[1], (MainCanvas.screenWidth - 88) / 2 + MainCanvas.screenWidth - MainCanvas.screenWidth / 10 * (this.sceneTimer - 10), MainCanvas.screenHeight - 44, 88, 24, 0, 24);
            Renderer.drawArrow(g, this.menuImages[3], 1, (MainCanvas.screenWidth - 120) / 2 + MainCanvas.screenWidth - MainCanvas.screenWidth / 10 * (this.sceneTimer - 10), MainCanvas.screenHeight - 40, 120, 12);
        }
    }
    
    /**
     * Each active pass repaints, sleeps to pace itself, forwards held input to world and then
     * advances the scene. The order within a pass matters, because updateScene may change state
     * for the next pass.
     */
    public void run() {
        Thread.currentThread();
        while (this.running) {
            // While inactive, the loop only re-checks running and active, without sleeping or
            // counting frames.
            if (!this.active) {
                continue;
            }
            // playTime counts active passes from start-up. The new-game loader zeroes it.
            ++GameScreen.playTime;
            this.repaint();
            final long timeMillis = System.currentTimeMillis();
            final long elapsed = timeMillis - this.lastFrameTime;
            this.lastFrameTime = timeMillis;
            // Targets one pass per 100 ms, about 10 passes per second. elapsed is measured from the
            // previous pass's timestamp, so it includes the previous sleep. Once 100 ms or more
            // have passed, the loop does not sleep and flushes pending paints instead.
            if (100L - elapsed > 0L) {
                try {
                    Thread.sleep(100L - elapsed);
                }
                catch (InterruptedException ex) {}
            }
            else {
                this.serviceRepaints();
            }
            //游戏界面
            if(state == 11 && heldAction != -100 && heldKeyCode != -100
            		&& pointerHeld == false && pointerDragging == false
            		&& (world.currentState == 0 || world.currentState == 6 || world.currentState == 45)){
                    // In game states 0, 6 and 45 a held key repeats about ten times a second, but
                    // only while no pointer is down or dragging.
                    world.dispatchKey(heldAction, heldKeyCode);
            }
            if(state == 11 && pointerX != -1 && pointerY != -1
            		&& pointerHeld == true && (world.currentState == 0
            		|| world.currentState == 6 || world.currentState == 45)){
            		// A pointer held still in these game states is passed on again on every pass,
            		// not only once when it is pressed.
            		world.onPointerDown(pointerX, pointerY);
            }
            if(state == 11 && pointerX != -1 && pointerY != -1
            		&& pointerDragging == true && (world.currentState == 0
            		|| world.currentState == 6 || world.currentState == 45)){
            		// During a drag, the latest position stored by pointerDragged is passed on
            		// each pass.
            		world.onPointerDragged(pointerX, pointerY);
            }
            // The scene does not advance while the resume prompt is showing.
            if (this.started) {
                this.updateScene();
            }
            ++MainCanvas.frameCount;
        }
    }

  /**
   * Branches on state to one handler per scene. Every path except scene 11's in-game states acts
   * at once on the press.
   */
  protected void keyPressed(int keyCode) {
	  if(MainCanvas.unsupportedLandscape)
	  {
		  // 横屏时忽略按键
	  }
      else if (!this.started) {
          // The first key after a resume only restarts the track and sets started. It is not
          // passed to any scene, and it is accepted only after 3 active passes.
          if (MainCanvas.frameCount >= 3) {
              this.started = true;
              ImageLoader.playTrack(ImageLoader.currentTrack, ImageLoader.currentLoopCount);
          }
      }
      else {
          // Both calls map the same raw code, so keyCode and action hold the same value, passed
          // on as keyCode and action.
          final int action = this.mapKeyCode(keyCode);
          keyCode = this.mapKeyCode(keyCode);
          // The centre key (-5) becomes keyCode -5 as well, so handlers that switch on keyCode see
          // it like the soft keys.
          if (action == -5 || keyCode == '5') {
              keyCode = -5;
          }
          switch (MainCanvas.state) {
              case -128: {
                  this.handleExitConfirmKey(keyCode, action);
                  break;
              }
              case -8: {
                  this.handleQuitKey(keyCode, action);
                  break;
              }
              case 3: {
                  this.handleMainMenuKey(keyCode, action);
                  break;
              }
              case 5: {
                  this.handleLoadSlotKey(keyCode, action);
                  break;
              }
              case 6: {
                  this.handleOptionKey(keyCode, action);
                  break;
              }
              case 7: {
                  this.handleHelpKey(keyCode, action);
                  break;
              }
              case 8: {
                  // The about panel closes on either soft key or action 8 and returns to the menu
                  // with the about entry (4) highlighted.
                  switch (keyCode) {
                      case -7:
                      case -6:
                          this.setScene(MainCanvas.state, (byte)3, true, true);
                          this.subState = 4;
                          return;
                      default:
                          switch (action) {
                              case 8: {
                                  this.setScene(MainCanvas.state, (byte)3, true, true);
                                  this.subState = 4;
                                  break;
                              }
                              default:
                                  break;
                          }
                          break;
                  }
                  break;
              }
              case 11: {
                  // In states other than 0, 6 and 45 the key goes to world at once. In those three
                  // it is only stored, and run repeats it until release.
                  if (MainCanvas.world.currentState != 0 && MainCanvas.world.currentState != 6 && MainCanvas.world.currentState != 45) {
                      MainCanvas.world.dispatchKey(action, keyCode);
                      break;
                  }
                  //游戏界面
                  heldAction = action;
                  heldKeyCode = keyCode;
                  return;
              }
              case 14: {
                  this.handleSoundToggle(keyCode, action);
                  break;
              }
              case 15: {
                  // -6 skips the whole CG dialog. Any other key shows the next line, and after the
                  // last line it closes the dialog and returns to scene 11 without reloading
                  // images.
                  switch (keyCode) {
                      case -6: {
                          MainCanvas.world.dialog.close();
                          this.setScene(MainCanvas.state, (byte)11, true, false);
                          MainCanvas.world.changeState(MainCanvas.world.currentState, false, (byte)2, false);
                          return;
                      }
                      default: {
                          // index is compared with the last line, so on the final line a key press
                          // ends the scene instead of moving past the end.
                          if (MainCanvas.world.dialog.index >= MainCanvas.world.dialog.textLines.length - 1) {
                              MainCanvas.world.dialog.close();
                              this.setScene(MainCanvas.state, (byte)11, true, false);
                              MainCanvas.world.changeState(MainCanvas.world.currentState, false, (byte)2, false);
                              break;
                          }
                          ++MainCanvas.world.dialog.index;
                          break;
                      }
                  }
                  break;
              }
              default:
            	  break;
          }
      }
  }
  
  protected void keyReleased(int keyCode) {
    	// The held keys are reset first, so dispatchKey receives the -100 pair that marks nothing
    	// held.
    	heldKeyCode = -100;
    	heldAction = -100;
    	switch (MainCanvas.state) {
    	case 11: {
            // Scene 11 state 45 gets repeated presses from run, but no release event here.
            if (MainCanvas.world != null && (MainCanvas.world.currentState == 0 || MainCanvas.world.currentState == 6)) {
                MainCanvas.world.dispatchKey(heldAction, heldKeyCode);
            }
            break;
          }
    	default:
    		break;
      }
  }
  
  protected void keyRepeated(final int keyCode) {
  }
  
  /**
   * Hiding stops the music, stops updates and counting, and resets frameCount, so a resume needs
   * three fresh passes before input is accepted.
   */
  protected void hideNotify() {
      this.active = false;
      ImageLoader.stopTrack();
      this.started = false;
      MainCanvas.frameCount = 0;
  }
  
  /**
   * Only the loop is re-enabled here. started stays false until the next key or tap, so the prompt
   * shows first.
   */
  protected void showNotify() {
      this.active = true;
      this.lastFrameTime = System.currentTimeMillis();
  }

/**
 * Only scene 11 in game states 0, 6 or 45 uses drags. There the position is stored for run to
 * forward.
 */
protected void pointerDragged(int x,int y)
  {
	if(unsupportedLandscape)
	{
		// Moves the x coordinate into the centred 360-pixel area of a 640-wide screen by
		// subtracting 140. For example, x 300 becomes 160.
		x =x-((640-MainCanvas.screenWidth)/2);
	}
	// A drag clears pointerHeld, so run stops sending pointer-down events and sends drag events
	// instead.
	pointerDragging = true;
	pointerHeld = false;
    switch (state){
    	case 11: {
            if (world.currentState != 0 && world.currentState != 6 && world.currentState != 45) {
                break;
            }
            pointerX = x;
            pointerY = y;
            return;
        }
    	default:
    		break;
    }
    
  }

	/**
	 * The flags are set before any handling, so run stops repeating held keys as soon as the
	 * screen is touched.
	 */
	protected void pointerPressed(int x,int y) {
		pointerHeld = true;
		pointerDragging = false;
	    if (!this.started) {
	        if (MainCanvas.frameCount >= 3) {
	            this.started = true;
	            // Unlike the key path, a tap that resumes the game restarts the track only when
	            // music is enabled.
	            if(ImageLoader.musicEnabled)
	            {
	            	ImageLoader.playTrack(ImageLoader.currentTrack, ImageLoader.currentLoopCount);
	            }
	        }
	    }
	    else {
	    	this.handlePointer(x, y);  
	    }
	}

	/**
	 * The -1 position stops run's pointer forwarding.
	 */
	protected void pointerReleased(int x,int y)
	{
		pointerHeld = false;
		pointerDragging = false;
		pointerX = -1;
		pointerY = -1;
	   	// Reuses keyReleased to clear the held key and send the release to world. The code passed
	   	// to it is not read.
	   	keyReleased(0);
	}

    // 把区域均分为count格，返回命中的格子序号，未命中返回-1
    public static int hitTestGrid(int x,int y,int beginX,int beginY,int width,int height,int count,boolean isVert)
    {
    	// Each band is width or height divided by count, rounded down, with both edges included.
    	// With height 100 and count 2 the bands are y 0..50 and 50..100, so y 50 hits band 0
    	// first. With height 101, y 101 misses every band. A count of 0 returns -1.
    	for(int i=0;i < count;i++)
    	{
    		if(isVert)
    		{
    			if(x >= beginX && x <= beginX + width)
    			{
    				if(y >= beginY + (height/count)*i && y <= beginY + (height/count)*(i+1))
    				{
    					return i;
    				}
    			}
    		}
    		else
    		{
    			if(x >= beginX + (width/count)*i && x <= beginX + (width/count)*(i+1))
    			{
    				if(y >= beginY && y <= beginY + height)
    				{
    					return i;
    				}    				
    			}
    		}
    	}
    	return -1;
    }
    
    /**
     * Both edges count, so width 49 covers 50 pixel columns, beginX through beginX + 49.
     */
    public boolean isInRect(int x,int y,int beginX,int beginY,int width,int height)
    {
		if(x >= beginX && x <= beginX + width)
		{
			if(y >= beginY && y <= beginY + height)
			{
				return true;
			}
    	}
    	return false;
    }
  
    /**
     * Turns taps into the same calls that keys cause, usually by passing a soft-key code with
     * action 0, so one set of handlers serves keys and taps.
     */
    public void handlePointer(int x,int y)
    {
    	if(MainCanvas.unsupportedLandscape)
    	{
    		// In landscape the tap is discarded and no scene sees it.
    		x = -1;
    		y = -1;
    	}
    	else
    	{
	    	switch (state)
	    	{
		    	case -128:
		    	{
		    		// The right corner sends -7 and the left sends -6. The two areas do not
		    		// overlap, so one tap triggers at most one of them even after the first call
		    		// changes the scene.
		    		if(isInRect(x,y,screenWidth - 49,screenHeight - 22,49,22))
		    		{
		    			handleExitConfirmKey(-7,0);
		    		}
			    	
			    	if(isInRect(x,y,0,screenHeight - 22,49,22))
			    	{
			    		handleExitConfirmKey(-6,0);			    		
			    	}
			    	
		    		break;
		    	}
		    	case -8:
		    	{
		    		if(isInRect(x,y,screenWidth - 49,screenHeight - 22,49,22))
		    		{
		    			handleQuitKey(-7,0);
		    		}
			    	
			    	if(isInRect(x,y,0,screenHeight - 22,49,22))
			    	{
			    		handleQuitKey(-6,0);			    		
			    	}
			    	
		    		break;
		    	}
		    	case 3:
		    	{
		    		handleMainMenuPointer(x,y);
		    		break;
		    	}
		    	case 5:
		    	{
		    		handleSlotPointer(x,y);
		    		break;
		    	}
		    	case 6:
		    	{
		    		handleOptionPointer(x,y);
		    		break;
		    	}
		    	case 7:
		    	{
		    		handleHelpPointer(x,y);
		    		break;
		    	}
		    	case 8:
		    	{
		    		// Any tap on the about panel acts as the -6 soft key, returning to the menu.
		    		keyPressed(-6);
		    		break;
		    	}
		    	case 11:
		    	{
		    		// In states other than 0, 6 and 45 world gets the tap once. In those three it
		    		// is stored so run repeats it while the pointer stays down.
		    		if(world.currentState != 0 && world.currentState != 6 && world.currentState != 45)
		    		{
		    			world.onPointerDown(x, y);
		    			break;
		    		}
		    		pointerX = x;
		    		pointerY = y;
		    		return;
		    	}
		    	case 14:
		    	{
		    		// The sound prompt uses 23 x 25 corner areas: right turns music off and left
		    		// turns it on, each through handleSoundToggle.
		    		if(isInRect(x,y,screenWidth - 23,screenHeight - 25,23,25))
		    		{
		    			handleSoundToggle(rightSoftKey,0);
		    		}
			    	
			    	if(isInRect(x,y,0,screenHeight - 25,23,25))
			    	{
			    		handleSoundToggle(leftSoftKey,0);
			    		
			    	}
		    		break;
		    	}
		    	case 15:
		    	{
		    		// A 60 x 40 area at the bottom-left skips the CG dialog. A tap anywhere else
		    		// advances it like a key.
		    		if(isInRect(x,y,0,screenHeight - 40,60,40))
		    		{
		    			keyPressed(-6);
		    			break;
		    		}
		    		if (MainCanvas.world.dialog.index >= MainCanvas.world.dialog.textLines.length - 1) {
		    			MainCanvas.world.dialog.close();
		    			this.setScene(MainCanvas.state, (byte)11, true, false);
		    			MainCanvas.world.changeState(MainCanvas.world.currentState, false, (byte)2, false);
		    			break;
		    		}
		    		++MainCanvas.world.dialog.index;
		    		break;
		    	}
		    	default:
		    		break;
	    	}
    	}
    }

  // 切换场景：先处理新场景的初始状态，再释放旧场景资源，最后加载新场景资源
  public void setScene(final byte oldScene, final byte newScene, final boolean releaseOld, final boolean loadNew) {
	  // Work for the new scene that does not depend on its images runs first. The new scene code
	  // is stored only after release and load are done.
	  switch (newScene){
		  case 2:
		  case 4:
		  case 10:
		  case 12:
		  case 13:
		this.stepIndex = 0;
		break;
          // The menu track is restarted only when a different track is current, so returning from
          // a panel does not restart the music.
          case 3: {
              if (ImageLoader.currentTrack != 0) {
                  ImageLoader.stopTrack();
                  ImageLoader.playTrack(0, -1);
              }
              // Callers returning from a panel set subState after this call, so the entry that
              // opened the panel stays highlighted rather than entry 0.
              this.subState = 0;
              break;
          }
          case 14: {
              this.subState = 1;
              break;
          }
          case 5: {
              // The slot panel always opens on the first slot.
              GameScreen.selectedSlot = 0;
              break;
          }
          case 7: {
              // Scene 7 prepares three pages from entries 1, 3 and 7 of textTables[18], since the
              // third page skips by 4. drawHelpPanel takes the titles from entries 0, 2 and
              // 4.
              GameScreen.allocateTextBlocks(3);
              for (int i = 0; i < 3; ++i) {
                  int entrySkip = 0;
                  if (i == 2) {
                      entrySkip = 4;
                  }
                  GameScreen.setPagedText(GameScreen.textTables[18][i * 2 + 1 + entrySkip], 152, 130, i);
              }
              break;
          }
          default:
        	  break;
      }
	  // Only the old scene's images are freed, by index into their shared arrays. A scene without
	  // a case here keeps its images.
	  if (releaseOld) {
		  switch(oldScene)
		  {
			case -8:
			{
				// Also frees uiImages 13 and 14, loaded for the exit-confirm scene, because that
				// scene has no release case and leads only here or back to the menu.
				ImageLoader.unloadImages(this.uiImages, new int[] { 2, 13, 14, 15, 16 });
				break;
			}
			case -7:
			{
				// Also frees uiImages 11 and 12, which the welcome and sound prompt scenes loaded.
				// Those two scenes have no release cases of their own.
				ImageLoader.unloadImages(this.uiImages, new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
				break;
			}
			case 1:
			{
				this.logoImage = null;
				break;
			}
			case 2:
			case 4:
			case 10:
			case 12:
			case 13:
			{
				// uiImages[0], the welcome image, stays loaded through the logo scene and is freed
				// here when the first loading scene ends.
				ImageLoader.unloadImages(Renderer.loadingImages, new int[] { 0, 1 });
				ImageLoader.unloadImages(this.uiImages, new int[] { 0 });
				break;
			}
			case 3:
			{
				ImageLoader.unloadImages(this.menuImages, new int[] { 0, 1, 2, 3 });
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			{
				ImageLoader.unloadImages(this.menuImages, new int[] { 0, 1, 2, 3 });
				ImageLoader.unloadImages(Renderer.images, new int[] { 1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 42 });
				break;
			}
			case 11:
				// Leaving the game drops world's sprite sets and images together with the shared
				// effect images. The loaders reload them before returning to scene 11.
				if (MainCanvas.world != null) {
					MainCanvas.world.unloadSprites();
					MainCanvas.world.unloadSkillSprites();
					MainCanvas.world.unloadFixedSprites();
					MainCanvas.world.unloadUiImages();
					MainCanvas.world.backgroundImage = null;
					MainCanvas.world.tileImages = null;
					Effect.images = null;
				}
				break;
			case 15:
			{
				// Must see the same scriptStep as when scene 15 was entered, or a different CG image is
				// freed than the one loaded.
				ImageLoader.unloadImages(MainCanvas.world.cgImages, new int[] { MainCanvas.world.actionSteps[GameScreen.scriptStep].imageIndex });
				break;
			}
			case 16:
			{
				this.pixelBuffer = null;
				ImageLoader.unloadImages(this.menuImages, new int[] { 0, 1, 2, 3 });
				break;
			}
			default:
				break;
		  }
	  }
	  // Each case names the image indices its scene draws and the resource folder they come from.
	  if (loadNew) {
	    switch (newScene) {
	        case -128: {
	            // uiImages 13 and 14 are the two corner buttons drawn by drawExitConfirm.
	            ImageLoader.loadImages(this.uiImages, new int[] { 13, 14 }, "logo");
	            break;
	        }
	        case -8: {
	            ImageLoader.loadImages(this.uiImages, new int[] { 2, 15, 16 }, "logo");
	            break;
	        }
	        case -7: {
	            //LOGO界面
				ImageLoader.loadImages(this.menuImages, new int[] { 0, 1 }, "sm");
	            // The logo scene loads the menu background and entry strip as well as its own
	            // images.
	            ImageLoader.loadImages(this.uiImages, new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10 }, "logo");
	            break;
	        }
	        case -6: {
	            // uiImages 0 and 11 are drawn by drawWelcome, and 12 by drawSoundPrompt.
	            ImageLoader.loadImages(this.uiImages, new int[] { 0, 11, 12 }, "logo");
	            break;
	        }
	        case 1: {
	            this.logoImage = ImageLoader.loadImage("/logo/5.png");
	            break;
	        }
	        case 2:
	        case 4:
	        case 10:
	        case 12:
	        case 13: {
				ImageLoader.loadImages(Renderer.loadingImages, new int[] { 0, 1 }, "l");
	            break;
	        }
	        case 3: {
				ImageLoader.loadImages(this.menuImages, new int[] { 0, 1, 2, 3 }, "sm");
	            break;
	        }
	        case 5:
	        case 6:
	        case 7:
	        case 8: {
				ImageLoader.loadImages(this.menuImages, new int[] { 0, 1, 2, 3 }, "sm");
				ImageLoader.loadImages(Renderer.images, new int[] { 1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 42 }, "n");
	            break;
	        }
			case 15:
			{
				ImageLoader.loadImages(MainCanvas.world.cgImages, new int[] { MainCanvas.world.actionSteps[GameScreen.scriptStep].imageIndex }, "cg");
				break;
			}
			case 16:
			{
				// 360 x 360 ints, 129,600 entries, created only for scene 16 and dropped when it
				// is left. sceneTimer must be 0..9 here. Both shown routes into scene 2 zero it
				// before this scene is reached.
				this.pixelBuffer = new int[screenWidth * screenHeight];
				for(int i = 0;i < this.pixelBuffer.length; i++)
				{
					this.pixelBuffer[i] = this.fadeColors[this.sceneTimer];
				}
				
				ImageLoader.loadImages(this.menuImages, new int[] { 0, 1, 2, 3 }, "sm");
				break;
			}
			default:
				break;
	    }
	  }
	  // Stored last, so the switches above see the old code in state.
	  state = newScene;
	}

  /**
   * Called once per started, active loop pass. Timed scenes count passes in sceneTimer, and
   * loading scenes do one step per pass.
   */
  private void updateScene() {
      switch (MainCanvas.state) {
		  case -7:
		  {
			  // sceneTimer counts frames here. The first row of logoFrames holds for 20 frames
			  // (about 2 s), then logoFrameIndex advances one row per frame. On the last row sceneTimer
			  // is zeroed, which stops the advance, and idleCounter holds that row for 51 more
			  // frames before scene 2.
			  if (++sceneTimer > 20) {
				  logoFrameIndex++;
			  }

			  if (logoFrameIndex >= logoFrames.length - 1) {
				  sceneTimer = 0;
				  if (++idleCounter > 50) {
					  idleCounter = 0;
					  if (ImageLoader.musicEnabled) {
						  ImageLoader.playTrack(0, -1);
					  }
					  setScene(state, (byte) 2, true, true);
				  }
			  }
			  break;
		  }
          case -6:{
              // The welcome screen shows for 21 passes, about 2 s, before the sound prompt.
              if (++this.sceneTimer > 20) {
                  this.sceneTimer = 0;
                  setScene(state, (byte) 14, true, true);
              }
              break;
          }
          case 1: {
              // Every 51 passes the next numbered logo image is loaded. When a load yields null,
              // the sequence ends and loading starts.
              if (++this.sceneTimer > 50) {
                  this.sceneTimer = 0;
                  ++this.logoIndex;
                  this.logoImage = ImageLoader.loadImage("/logo/" + this.logoIndex + ".png");
                  if (this.logoImage != null) {
                      return;
                  }
                  setScene(state, (byte) 2, true, true);
              }
              break;
          }
		  case 2:
		  {
			  // Loading is spread over 21 passes so the progress bar in drawLoadingProgress can
			  // show between steps. Steps without a case only advance the bar.
			  switch(this.stepIndex)
			  {
				  case 0:
					  Renderer.hudImages = new Image[2];
					  break;
				  case 5:
					  Renderer.textRenderer = new TextRenderer();
					  break;
				  case 6:
					  GameScreen.textTables = new int[24][][];
					  GameScreen.loadBinTables();
					  break;
				case 10:
				{
					// shop.bin starts with a record count and a fixed record size, both shorts.
					// Each record is a length byte followed by that many value bytes, and the rest
					// of the record is skipped. For recordSize 10 and length 4, five bytes are
					// read and five skipped.
					DataInputStream shopStream = new DataInputStream(this.getClass().getResourceAsStream("/bin/shop.bin"));
					try
					{
						short count = shopStream.readShort();
						short recordSize = shopStream.readShort();
						GameData.shopData = new short[count][];
						for (int i = 0; i < count; ++i) {
							GameData.shopData[i] = new short[shopStream.readByte()];
							for (int k = 0; k < GameData.shopData[i].length; ++k) {
								// readByte is signed, so byte values above 127 are stored as
								// negative shorts.
								GameData.shopData[i][k] = shopStream.readByte();
							}
							shopStream.skip(recordSize - 1 - GameData.shopData[i].length);
						}
						shopStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					break;
				}
				case 20:
					setScene(state, (byte) 16, true, true);
                    return;
				default:
					break;
			  }
			  // Runs for every step except 20, which returns after changing scene.
			  this.stepIndex++;
			  
			  break;
		  }
        case 4:
        	try
			{
			  // Zeroed on every pass of the new-game load, including the last one that enters
			  // scene 11, so the game starts with playTime 0.
			  GameScreen.playTime = 0L;
			  loadStepNewGame();
			}
			catch (Exception e)
			{
			  e.printStackTrace();
			}
        	break;
		case 10:
			try
			{
				// If a step throws before its ++stepIndex, the same step runs again on the next
				// pass.
				this.loadStepSaveInGame();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 11: {
			world.update();
			break;
		}
		case 12:
		{
			try
			{
				this.loadStepMapChange();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
		case 13:
			try
			{
				this.loadStepSaveFromMenu();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		  case 16:
			  {
				  // Scene 16 timeline: steps 1..9 refill the overlay from fadeColors, and step 9
				  // is fully clear. Steps 10..19 drive the slide in drawFadeIn, and then scene 3
				  // takes over with sceneTimer back at 0.
				  if (this.sceneTimer < 9) {
					  ++this.sceneTimer;
					  for (int j = 0; j < this.pixelBuffer.length; ++j) {
						  this.pixelBuffer[j] = this.fadeColors[this.sceneTimer];
					  }
					  break;
				  }
				  if (this.sceneTimer < 19) {
					  ++this.sceneTimer;
					  break;
				  }
				  this.sceneTimer = 0;
				  setScene(MainCanvas.state, (byte) 3, true, true);
				  break;
			  }
		  default:
			  break;
      }
  }

  // 读取存档后的分步加载，每帧执行一步
  private void loadStepSaveFromMenu()  throws IOException{
      // Builds a fresh world from the static tables and then applies the chosen save slot. The
      // data files are read in an order that later steps depend on. Step numbers without a case
      // only move the progress bar.
      switch (this.stepIndex) {
          case 0: {
              world = new GameScreen();
              // 360 / 16 + 2 gives 24 rows and 24 columns of 16-pixel cells.
              MainCanvas.world.visibleRows = screenHeight / 16 + 2;
              MainCanvas.world.visibleCols = screenWidth / 16 + 2;
			  MainCanvas.world.combatSprites = true;
			  MainCanvas.world.combatState = true;
			  ImageLoader.clearCache();
              break;
          }
          case 2: {
              MainCanvas.world.skillData = MainCanvas.world.readByteResource("/bin/skill.bin");
              MainCanvas.world.loadSkillDefs();
              break;
          }
          case 3: {
              MainCanvas.world.cgImages = new Image[6];
              MainCanvas.world.loadUiImages();
              break;
          }
          case 4: {
              MainCanvas.world.statusData = MainCanvas.world.readByteResource("/bin/status.bin");
              MainCanvas.world.loadEffectDefs();
              break;
          }
          case 5: {
              MainCanvas.world.loadGeneralBin();
              MainCanvas.world.clearPlayerEquipment();
              break;
          }
          case 6: {
        	  MainCanvas.world.loadMissions();
        	  // The slot is applied after loadMissions and before the level file is read in step
        	  // 7, which uses levelFileId as it stands at that point.
        	  MainCanvas.world.loadSlot(GameScreen.selectedSlot);
        	  ImageLoader.playTrack(ImageLoader.currentTrack,-1);
        	  break;
          }
          case 7: {
              MainCanvas.world.loadLevelFile("/man/" + GameScreen.levelFileId + ".ff");
              break;
          }
          case 8: {
              MainCanvas.world.npcData = MainCanvas.world.readByteResource("/bin/eventNPC.bin");
              // npcRecordSize is copied after eventNPC.bin is read and before monster.bin. Moving the copy
              // changes which read it follows.
              MainCanvas.world.npcRecordSize = MainCanvas.world.lastRecordSize;
              MainCanvas.world.monsterData = MainCanvas.world.readByteResource("/bin/monster.bin");
              break;
          }
          case 9: {
              MainCanvas.world.loadMap("/man/" + GameScreen.currentMapId + ".npc");
              break;
          }
          case 10: {
        	  MainCanvas.world.restoreEntities();
              break;
          }
          case 11: {
              // The event and monster data are dropped once loadMap and restoreEntities have
              // used them, so those steps must stay before this one.
              MainCanvas.world.monsterData = null;
              MainCanvas.world.npcData = null;
              MainCanvas.world.lastRecordSize = 0;
        	  MainCanvas.world.npcRecordSize = 0;
    		  MainCanvas.world.reset();
              break;
          }
          case 12: {
              MainCanvas.world.missileData = MainCanvas.world.readByteResource("/bin/zidan.bin");
              // missileRecordSize copies lastRecordSize right after zidan.bin is read, before
              // loadMissileSpriteIds runs.
              MainCanvas.world.missileRecordSize = MainCanvas.world.lastRecordSize;
			  MainCanvas.world.loadMissileSpriteIds();
              break;
          }
          case 14: {
    		  MainCanvas.world.reloadPlayerEquipment();
    		  MainCanvas.world.restorePlayerEffects();
              break;
          }
          case 15: {
              MainCanvas.world.unloadStageImages();
        	  MainCanvas.world.loadStageImages();
              break;
          }
          case 16: {
        	  MainCanvas.world.loadSprites();
        	  MainCanvas.world.loadFixedSprites();
    		  if(MainCanvas.world.combatSprites)
    		  {
    			  MainCanvas.world.loadSkillSprites();
    		  }
              break;
          }
          case 17: {
              MainCanvas.world.createBackBuffer();
              break;
          }
          case 20: {
              this.setScene(MainCanvas.state, (byte)11, true, true);
			  // The in-game state chosen is 6 or 0, depending on combatState as the earlier steps
			  // left it.
			  if (MainCanvas.world.combatState) {
				  MainCanvas.world.changeState((byte)-1, false, (byte)6, false);
			  }
			  else {
				  MainCanvas.world.changeState((byte)-1, false, (byte)0, false);
			  }
              return;
          }
          default:
        	  break;
      }
      ++this.stepIndex;
  }

  /**
   * Reloads a save into the existing world while in game, freeing sprites first. Unlike the menu
   * path, it does not rebuild the skill, status or UI tables.
   */
  private void loadStepSaveInGame() {
      switch (this.stepIndex) {
          case 0: {
              MainCanvas.world.unloadSprites();
              break;
          }
          case 1: {
              MainCanvas.world.unloadSkillSprites();
              break;
          }
          case 2: {
              MainCanvas.world.loadGeneralBin();
              break;
          }
          case 3: {
        	  MainCanvas.world.clearPlayerEquipment();
              break;
          }
          case 4: {
              // Asks for garbage collection after the sprites are freed, before the save is
              // loaded.
              System.gc();
              break;
          }
          case 6: {
        	  MainCanvas.world.loadSlot(GameScreen.selectedSlot);
        	  ImageLoader.playTrack(ImageLoader.currentTrack,-1);
        	  break;
          }
          case 7: {
        	  MainCanvas.world.reloadPlayerEquipment();
        	  MainCanvas.world.restorePlayerEffects();
              break;
          }
          case 8: {
        	  MainCanvas.world.loadLevelFile("/man/" + GameScreen.levelFileId + ".ff");
              break;
          }
          case 9: {
        	  MainCanvas.world.npcData = MainCanvas.world.readByteResource("/bin/eventNPC.bin");
        	  MainCanvas.world.npcRecordSize = MainCanvas.world.lastRecordSize;
        	  MainCanvas.world.monsterData = MainCanvas.world.readByteResource("/bin/monster.bin");
              break;
          }
          case 10: {
              MainCanvas.world.loadMap("/man/" + GameScreen.currentMapId + ".npc");
              break;
          }
          case 11: {
        	  MainCanvas.world.restoreEntities();
              break;
          }
          case 12: {
              MainCanvas.world.monsterData = null;
              MainCanvas.world.npcData = null;
              MainCanvas.world.lastRecordSize = 0;
        	  MainCanvas.world.npcRecordSize = 0;
        	  MainCanvas.world.reset();
              break;
          }
          case 15: {
        	  MainCanvas.world.unloadStageImages();
        	  MainCanvas.world.loadStageImages();
              break;
          }
          case 16: {
        	  MainCanvas.world.loadSprites();
        	  MainCanvas.world.loadFixedSprites();
    		  if(MainCanvas.world.combatSprites)
    		  {
    			  MainCanvas.world.loadSkillSprites();
    		  }
              break;
          }
          case 17: {
        	  MainCanvas.world.createBackBuffer();
              break;
          }
          case 20: {
        	  this.setScene(MainCanvas.state, (byte)11, true, true);
        	  // This path picks the in-game state from combatSprites, not combatState.
        	  if (MainCanvas.world.combatSprites) {
            	  MainCanvas.world.changeState((byte)-1, false, (byte)6, false);
              }
              else {
            	  MainCanvas.world.changeState((byte)-1, false, (byte)0, false);
              }
              return;
          }
          default:
        	  break;
      }
      ++this.stepIndex;
  }

  /**
   * Moves to another map within the same world. The level file is read first and sprites are
   * swapped at step 5, and the save data and equipment stay as they are.
   */
  private void loadStepMapChange() {
      switch (this.stepIndex) {
          case 0: {
        	  // Takes the level from GameScreen.levelFileId as set before this scene was entered.
        	  MainCanvas.world.loadLevelFile("/man/" + GameScreen.levelFileId + ".ff");
              break;
          }
          case 5: {
        	  MainCanvas.world.unloadSprites();
        	  MainCanvas.world.unloadSkillSprites();
              break;
          }
          case 8: {
        	  MainCanvas.world.npcData = MainCanvas.world.readByteResource("/bin/eventNPC.bin");
        	  MainCanvas.world.npcRecordSize = MainCanvas.world.lastRecordSize;
        	  MainCanvas.world.monsterData = MainCanvas.world.readByteResource("/bin/monster.bin");
              break;
          }
          case 9: {
        	  MainCanvas.world.loadMap("/man/" + GameScreen.currentMapId + ".npc");
              break;
          }
          case 10: {
              MainCanvas.world.monsterData = null;
              MainCanvas.world.npcData = null;
              MainCanvas.world.lastRecordSize = 0;
        	  MainCanvas.world.npcRecordSize = 0;
        	  MainCanvas.world.reset();
              break;
          }
          case 11: {
        	  // Sets up the view for the new level after the map's entities have been placed.
        	  MainCanvas.world.initLevelView();
              break;
          }
          case 15: {
        	  MainCanvas.world.unloadStageImages();
        	  MainCanvas.world.loadStageImages();
              break;
          }
          case 16: {
        	  // Fixed sprites are not reloaded on a map change.
        	  MainCanvas.world.loadSprites();
    		  if(MainCanvas.world.combatSprites)
    		  {
    			  MainCanvas.world.loadSkillSprites();
    		  }
              break;
          }
          case 17: {
        	  MainCanvas.world.createBackBuffer();
              break;
          }
          case 20: {
        	  this.setScene(MainCanvas.state, (byte)11, true, true);
        	  // A map change always returns to game state 2.
        	  MainCanvas.world.changeState((byte)-1, false, (byte)2, false);
              return;
          }
          default:
        	  break;
      }
      ++this.stepIndex;
  }

  // 新游戏的分步加载
  private void loadStepNewGame() throws IOException{
      // Same structure as the menu load, but it resets units and missions instead of reading a
      // slot, and starts on map 25.
      switch (this.stepIndex) {
          case 0: {
              world = new GameScreen();
              MainCanvas.world.visibleRows = screenHeight / 16 + 2;
              MainCanvas.world.visibleCols = screenWidth / 16 + 2;
			  MainCanvas.world.combatSprites = true;
			  MainCanvas.world.combatState = true;
			  ImageLoader.clearCache();
              break;
          }
          case 2: {
        	  MainCanvas.world.skillData = MainCanvas.world.readByteResource("/bin/skill.bin");
        	  MainCanvas.world.loadSkillDefs();
              break;
          }
          case 3: {
        	  MainCanvas.world.cgImages = new Image[6];
              MainCanvas.world.loadUiImages();
              break;
          }
          case 4: {
        	  MainCanvas.world.statusData = MainCanvas.world.readByteResource("/bin/status.bin");
        	  MainCanvas.world.loadEffectDefs();
              break;
          }
          case 5: {
        	  MainCanvas.world.loadGeneralBin();
        	  MainCanvas.world.resetAllUnits();
        	  MainCanvas.world.markAllUnlocked();
              break;
          }
          case 6: {
        	  MainCanvas.world.loadMissions();
        	  MainCanvas.world.resetMissions();
              break;
          }
          case 7: {
              // A new game starts with both the level file and the map id set to 25.
              GameScreen.levelFileId = 25;
              GameScreen.currentMapId = 25;
              //加载场景数据
              MainCanvas.world.loadLevelFile("/man/" + GameScreen.levelFileId + ".ff");
              break;
          }
          case 8: {
        	  MainCanvas.world.npcData = MainCanvas.world.readByteResource("/bin/eventNPC.bin");
        	  MainCanvas.world.npcRecordSize = MainCanvas.world.lastRecordSize;
        	  MainCanvas.world.monsterData = MainCanvas.world.readByteResource("/bin/monster.bin");
              break;
          }
          case 9: {
        	  MainCanvas.world.loadMap("/man/" + GameScreen.currentMapId + ".npc");
              break;
          }
          case 10: {
        	  MainCanvas.world.monsterData = null;
              MainCanvas.world.npcData = null;
              MainCanvas.world.lastRecordSize = 0;
        	  MainCanvas.world.npcRecordSize = 0;
    		  MainCanvas.world.reset();
              break;
          }
          case 12: {
        	  MainCanvas.world.missileData = MainCanvas.world.readByteResource("/bin/zidan.bin");
        	  MainCanvas.world.missileRecordSize = MainCanvas.world.lastRecordSize;
			  MainCanvas.world.loadMissileSpriteIds();
              break;
          }
          case 15: {
              MainCanvas.world.unloadStageImages();
        	  MainCanvas.world.loadStageImages();
              break;
          }
          case 16: {
        	  MainCanvas.world.loadSprites();
        	  MainCanvas.world.loadFixedSprites();
    		  if(MainCanvas.world.combatSprites)
    		  {
    			  MainCanvas.world.loadSkillSprites();
    		  }
              break;
          }
          case 17: {
              MainCanvas.world.createBackBuffer();
              break;
          }
          case 20: {
              this.setScene(MainCanvas.state, (byte)11, true, true);
			  // If checkQuest(-1) returns true, no state change is made here and the game state is
			  // left as checkQuest set it.
			  if(!world.checkQuest(-1))
			  {
				  if (MainCanvas.world.combatState) {
					  MainCanvas.world.changeState((byte)-1, false, (byte)6, false);
				  }
				  else {
					  MainCanvas.world.changeState((byte)-1, false, (byte)0, false);
				  }
			  }
              return;
          }
          default:
        	  break;
      }
      ++this.stepIndex;
  }

  /**
   * Runs for scenes 2, 4, 10, 12 and 13. Bar and text both grow with stepIndex, which reaches 20
   * at the last step.
   */
  private void drawLoadingProgress(final Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      Renderer.drawSprite(g, Renderer.loadingImages[1], (MainCanvas.screenWidth - Renderer.loadingImages[1].getWidth()) / 2, (MainCanvas.screenHeight - Renderer.loadingImages[1].getHeight()) / 2, Renderer.loadingImages[1].getWidth(), Renderer.loadingImages[1].getHeight(), 0, 0);
      // The bar image's height is multiplied before dividing, so partial progress is shown. With a
      // 40-pixel image at step 10, 40 * 10 / 20 gives 20 rows, while 10 / 20 would give 0.
      Renderer.drawSprite(g, Renderer.loadingImages[0], (MainCanvas.screenWidth - Renderer.loadingImages[0].getWidth()) / 2, (MainCanvas.screenHeight - Renderer.loadingImages[0].getHeight()) / 2, Renderer.loadingImages[0].getWidth(), Renderer.loadingImages[0].getHeight() * this.stepIndex / 20, 0, 0);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setColor(65280);
      g.setFont(GameData.font);
      // 5 * stepIndex turns steps 0..20 into 0..100 percent. Anchor 17 is HCENTER | TOP.
      g.drawString("读取进度...." + 5 * this.stepIndex + "%", MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 40, 17);
  }
  
  /**
   * Either soft key closes the help panel and returns to the menu with the help entry (5)
   * highlighted. Directions change the page or scroll the text.
   */
  private void handleHelpKey(final int keyCode, int action) {
      switch (keyCode)
      {
	    // -7 returns at once, so the action is not read.
	    case -7:
		  this.setScene(state, (byte) 3, true, true);
		  this.subState = 5;
		  return;
	    case -6:
		  action = -5;
		  break;
	    default:
	    	break;
      }
      switch (action) {
          case -5: {
              this.setScene(state, (byte)3, true, true);
              this.subState = 5;
              break;
          }
          case -4: {
              // The next page wraps from 2 back to 0.
              this.selectedIndex = ++this.selectedIndex % 3;
              break;
          }
          case -3: {
              // Adding 2 modulo 3 steps back without going negative: page 0 goes to 2.
              this.selectedIndex = (this.selectedIndex + 2) % 3;
              break;
          }
          case -2: {
              // Pages forward by textBlockPageLines, wrapping to 0 past the end. With 10 frames and speed
              // 4, position 8 gives 10 % 10 = 0.
              GameScreen.textBlockFirstLine[this.selectedIndex] = (((GameScreen.textBlockFirstLine[this.selectedIndex] + GameScreen.textBlockPageLines[this.selectedIndex] < GameScreen.textBlocks[this.selectedIndex].length) ? (GameScreen.textBlockFirstLine[this.selectedIndex] + GameScreen.textBlockPageLines[this.selectedIndex]) : GameScreen.textBlocks[this.selectedIndex].length) % GameScreen.textBlocks[this.selectedIndex].length);
              break;
          }
          case -1: {
              // Pages back. From the first page it jumps to the start of the last page, the
              // largest multiple of textBlockPageLines below the length: (10 - 1) / 4 * 4 = 8 for 10 frames
              // and speed 4, (8 - 1) / 4 * 4 = 4 for 8.
              GameScreen.textBlockFirstLine[this.selectedIndex] = (((GameScreen.textBlockFirstLine[this.selectedIndex] - GameScreen.textBlockPageLines[this.selectedIndex] < 0) ? ((GameScreen.textBlocks[this.selectedIndex].length - 1) / GameScreen.textBlockPageLines[this.selectedIndex] * GameScreen.textBlockPageLines[this.selectedIndex]) : (GameScreen.textBlockFirstLine[this.selectedIndex] - GameScreen.textBlockPageLines[this.selectedIndex])) % GameScreen.textBlocks[this.selectedIndex].length);
              break;
          }
          default:
        	  break;
      }
  }
  
  /**
   * -7 returns to the menu with the load entry (1) highlighted. -6 or centre loads the selected
   * slot, but only if it holds a save.
   */
  private void handleLoadSlotKey(final int keyCode, int action) {
      switch (keyCode) {
          // There is no return here, so the action switch still runs after going back. Key presses
          // pass action -7 and taps pass 0, and neither matches a case below.
          case -7: {
              this.setScene(MainCanvas.state, (byte)3, true, true);
              this.subState = 1;
              break;
          }
          case -6: {
              action = -5;
              break;
          }
          default:
        	  break;
      }
      switch (action) {
          case -5: {
              // Confirm is ignored on an empty slot, marked by a negative slotLevels entry.
              if (GameScreen.slotLevels[GameScreen.selectedSlot] < 0) {
                  break;
              }
              this.setScene((byte)5, (byte)13, true, true);
              break;
          }
          case -2:
          case -1: {
              // With two slots, up and down both toggle between 0 and 1.
              GameScreen.selectedSlot = (byte)(++GameScreen.selectedSlot % 2);
              break;
          }
          default:
        	  break;
      }
  }

  /**
   * Either answer leads to the logo scene (-7). -7 turns music off, and -6 turns it on.
   */
  private void handleSoundToggle(final int keyCode, final int action) {
      switch (keyCode) {
          case -7: {
              ImageLoader.musicEnabled = false;
              ImageLoader.stopTrack();
              this.setScene(MainCanvas.state, (byte)-7, true, true);
              break;
          }
          case -6: {
              // subState is 1 in scene 14, since setScene sets it on entry. This assignment gives
              // false, so the branch below enables music and plays track 14.
              ImageLoader.musicEnabled = (this.subState == 0);
              if (!ImageLoader.musicEnabled) {
                  ImageLoader.musicEnabled = true;
                  ImageLoader.playTrack(14, 1);
              }
              this.setScene(MainCanvas.state, (byte)-7, true, true);
              break;
          }
          default:
        	  break;
      }
  }
  
  /**
   * -7 closes without change. -6 or centre applies the highlighted row: row 0 turns music on and
   * restarts track 0, row 1 stops it. Both return to the menu with entry 3 highlighted.
   */
  private void handleOptionKey(final int keyCode, int action) {
      switch (keyCode) {
          case -7: {
              this.setScene(MainCanvas.state, (byte)3, true, true);
              this.subState = 3;
              return;
          }
          case -6: {
              action = -5;
              break;
          }
          default:
        	  break;
      }
      switch (action) {
          case -5: {
              // Row 0 means music on.
              ImageLoader.musicEnabled = (this.selectedIndex == 0);
              if (ImageLoader.musicEnabled) {
                  ImageLoader.playTrack(0, -1);
              }
              else {
                  ImageLoader.stopTrack();
              }
              this.setScene(MainCanvas.state, (byte)3, true, true);
              this.subState = 3;
              break;
          }
          case -2:
          case -1: {
              ++this.selectedIndex;
              this.selectedIndex %= 2;
              break;
          }
          default:
        	  break;
      }
  }
  
  /**
   * Left and right move the highlight around the seven entries, wrapping at both ends. A soft key
   * or centre then opens the highlighted entry.
   */
  private void handleMainMenuKey(final int keyCode, final int action) {
      switch (action) {
          case -4: {
              // Moving past entry 6 wraps to 0, and moving before 0 wraps to 6.
              if (++this.subState >= 7) {
                  this.subState = 0;
              }
              break;
          }
          case -3: {
              if (--this.subState < 0) {
                  this.subState = 6;
              }
              break;
          }
          default:
        	  break;
      }
      // The move and the activation come from separate arguments. Taps send one or the other, so a
      // tap never moves and activates at once.
      switch (keyCode) {
          case -6:
          case -5: {
              switch (this.subState) {
                  case 0: {
                      //新游戏界面
                      this.setScene(MainCanvas.state, (byte)4, true, true);
                      break;
                  }
                  case 1: {
                      GameScreen.loadRecordHeaders();
                      this.setScene(MainCanvas.state, (byte)5, true, true);
                      break;
                  }
                  case 2: {
                      world.openWebsite();
                      break;
                  }
                  case 3: {
                      // subState is set to 0 before the option panel opens, so the menu behind it
                      // highlights entry 0. handleOptionKey sets it to 3 on return.
                      this.subState = 0;
                      this.selectedIndex = 0;
                      this.setScene(MainCanvas.state, (byte)6, true, true);
                      break;
                  }
                  case 4: {
                      this.setScene(MainCanvas.state, (byte)8, true, true);
                      break;
                  }
                  case 5: {
                      this.selectedIndex = 0;
                      this.setScene(MainCanvas.state, (byte)7, true, true);
                      break;
                  }
                  case 6: {
                      this.setScene(MainCanvas.state, (byte)-128, true, true);
                      break;
                  }
                  default:
                	  break;
              }
              break;
          }
          default:
        	  break;
      }
  }
  
  /**
   * -7 goes on to the quit screen, and -6 returns to the main menu.
   */
  private void handleExitConfirmKey(final int keyCode, final int action) {
      switch (keyCode) {
          case -7: {
              this.setScene(MainCanvas.state, (byte)-8, true, true);
              return;
          }
          case -6: {
              this.setScene(MainCanvas.state, (byte)3, true, true);
              break;
          }
          default:
        	  break;
      }
  }

  /**
   * Clearing running ends the loop in run before the MIDlet is destroyed. The -6 and -5 path first
   * opens the website.
   */
  private void handleQuitKey(final int keyCode, final int action) {
      switch (keyCode) {
          case -7: {
              this.running = false;
              GameMidlet.instance.notifyDestroyed();
              break;
          }
          case -6:
          case -5: {
              MainCanvas.world.openWebsite();
              this.running = false;
              GameMidlet.instance.notifyDestroyed();
              break;
          }
          default:
        	  break;
      }
  }
  
  /**
   * Maps the number keys 2, 4, 6, 8 and 5 to the same codes as the direction and centre keys, so
   * handlers can test one code for each. For example, '8' (56) becomes -2.
   */
  public int mapKeyCode(final int rawKeyCode) {
      this.lastKeyCode = rawKeyCode;
      // Codes -1 to -7 are returned unchanged, the same as the default branch.
      switch (rawKeyCode) {
          case -7: {
              return -7;
          }
          case -6: {
        	  return -6;
          }
          case -5:
          case '5': {
              return -5;
          }
          case -4:
          case '6': {
              return -4;
          }
          case -3:
          case '4': {
              return -3;
          }
          case -2:
          case '8': {
              return -2;
          }
          case -1:
          case '2': {
              return -1;
          }
          default: {
              return rawKeyCode;
          }
      }
  }

  /**
   * The tap areas match drawMainMenu's layout: a 10 x 17 arrow at each end of the 120-pixel bar,
   * and the 88 x 24 entry strip between them.
   */
  private void handleMainMenuPointer(int x, int y) {
	  if(isInRect(x,y,(screenWidth - 120)/2,screenHeight - 40,10,17))
	  {
		  handleMainMenuKey(0,-3);
	  }
	  if(isInRect(x,y,(screenWidth - 120)/2 + 120 - 10,screenHeight - 40,10,17))
	  {
		  handleMainMenuKey(0,-4);
	  }
	  if(isInRect(x,y,(screenWidth - 88)/2,screenHeight - 44,88,24))
	  {
		  handleMainMenuKey(-6,0);
	  }
  }

  private void handleSlotPointer(int x, int y) {
	  // Splits 100 pixels, starting 63 below the panel top, into two 50-pixel bands, one per slot.
	  int row = hitTestGrid(x,y,GameScreen.dialogX + 12,GameScreen.dialogY + 63,154,100,2,true);
	  if(row >= 0)
	  {
		  // A tap on another slot only selects it. A second tap on the selected slot loads it.
		  if(GameScreen.selectedSlot != row)
		  {
			  GameScreen.selectedSlot = (byte)row;
		  }
		  else
		  {
			  handleLoadSlotKey(0,-5);
		  }
	  }
	  // 19 x 19 corner areas along the panel's bottom edge: left confirms and right goes back.
	  if(isInRect(x,y,GameScreen.dialogX,GameScreen.dialogY + 204 - 19 + 3,19,19))
	  {
		  handleLoadSlotKey(leftSoftKey,0);
	  }
	  if(isInRect(x,y,GameScreen.dialogX + 176 - 19,GameScreen.dialogY + 204 - 19 + 3,19,19))
	  {
		  handleLoadSlotKey(rightSoftKey,0);
	  }
  }

  private void handleOptionPointer(int x, int y) {
	  // The 70-pixel band is split into two 35-pixel rows, the same spacing that drawOptionPanel
	  // uses.
	  int row = hitTestGrid(x,y,GameScreen.dialogX + 28,(MainCanvas.screenHeight - 110)/2 + 27,120,70,2,true);
	  if(row >= 0)
	  {
		  if(selectedIndex != row)
		  {
			  selectedIndex = (byte)row;
		  }
		  else
		  {
			  handleOptionKey(0,-5);
		  }
	  }
	  if(isInRect(x,y,GameScreen.dialogX,(MainCanvas.screenHeight - 110)/2 + 110 - 19 + 3,19,19))
	  {
		  handleOptionKey(leftSoftKey,0);
	  }
	  if(isInRect(x,y,GameScreen.dialogX + 176 - 19,(MainCanvas.screenHeight - 110)/2 + 110 - 19 + 3,19,19))
	  {
		  handleOptionKey(rightSoftKey,0);
	  }
  }

  /**
   * Handles the help panel's scroll arrows, page arrows and corner buttons, each through
   * handleHelpKey.
   */
  private void handleHelpPointer(int x, int y) {
	  // 内容超过一页时才有上下翻页箭头
	  if(GameScreen.textBlockPageLines[selectedIndex] < GameScreen.textBlocks[selectedIndex].length)
	  {
		  if(isInRect(x,y,GameScreen.dialogX + 88 - 7,GameScreen.dialogY + 30,13,12))
		  {
			  handleHelpKey(0,-1);
		  }
		  if(isInRect(x,y,GameScreen.dialogX + 88 - 7,GameScreen.dialogY + 30 + 158 - 12,13,12))
		  {
			  handleHelpKey(0,-2);
		  }
	  }
	  // These boxes sit near the arrows that drawHelpPanel draws with drawRegion, to the left and
	  // right of the page number.
	  if(isInRect(x,y,GameScreen.dialogX + 60,GameScreen.dialogY + 182 + 5,11,11))
	  {
		  handleHelpKey(0,-3);
	  }
	  if(isInRect(x,y,GameScreen.dialogX + 60 + 45,GameScreen.dialogY + 182 + 5,11,11))
	  {
		  handleHelpKey(0,-4);
	  }
	  if(isInRect(x,y,GameScreen.dialogX,GameScreen.dialogY + 204 - 19 + 3,19,19))
	  {
		  handleHelpKey(leftSoftKey,0);
	  }
	  if(isInRect(x,y,GameScreen.dialogX + 176 - 19,GameScreen.dialogY + 204 - 19 + 3,19,19))
	  {
		  handleHelpKey(rightSoftKey,0);
	  }
  }
  
  // 自动换行绘制文字，只绘制第page页，多页时在底部显示页码
  public int drawWrappedText(final Graphics g, final String[] paragraphs, int page, final int color, int x, int y, final int width, final int height, final int anchor) {
      // Splits each paragraph into lines that fit the width, counts every line, and draws only
      // those of the requested page. It also sets GameScreen.pageCount and draws a page marker
      // when there is more than one page.
      int lineIndex = 0;
      final int lineHeight = GameData.lineSpacing + 1;
      final int count = paragraphs.length;
      // A first guess at the characters per line, refined by measuring. With a width of 334 and a
      // lineSpacing of 16, for example, it starts at 20 characters.
      final int charsPerLine = width / GameData.lineSpacing;
      // One line per page is held back, where the page marker is drawn.
      final int linesPerPage = height / lineHeight - 1;
      final int firstLine = linesPerPage * page;
      int drawnLines = 0;
      boolean fitted = false;
      g.setClip(x, y, width, height);
      g.setColor(color);
      g.setFont(GameData.font);
      // A single paragraph drawn with HCENTER | TOP (17) is centred on the screen if its estimated
      // line count is less than a page.
      if (count == 1 && anchor == 17) {
          int lines = paragraphs[0].length() / charsPerLine;
          if (lines < linesPerPage) {
              y = (MainCanvas.screenHeight - lineHeight * lines) / 2;
              x = MainCanvas.screenWidth / 2;
          }
      }
      for (int i = 0; i < count; i++) {
          int length = paragraphs[i].length();
          int start = 0;
          while (length > start) {
              int lineChars = Math.min(length - start, charsPerLine);
              // Shrinks the line while it is too wide, and grows it until it fills the width to
              // within lineSpacing or reaches the end of the paragraph.
              while (!fitted) {
                  int substringWidth = GameData.font.substringWidth(paragraphs[i], start, lineChars);
                  if (substringWidth > width) {
                      lineChars--;
                      continue;
                  }
                  if (substringWidth <= width && substringWidth >= width - GameData.lineSpacing) {
                      fitted = true;
                      continue;
                  }
                  if (start + lineChars == length) {
                      fitted = true;
                      continue;
                  }
                  lineChars++;
              }
              // Lines before the page are counted but not drawn, and drawing stops once the page
              // is full.
              if (lineIndex - firstLine >= 0 && drawnLines < linesPerPage) {
                  g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                  g.drawSubstring(paragraphs[i], start, lineChars, x, y + drawnLines * lineHeight, anchor);
                  drawnLines++;
              }
              lineIndex++;
              start += lineChars;
              fitted = false;
          }
      }
      // For example, 10 lines at 4 per page give 3 pages. Exactly 8 lines also give 3, since the
      // count is lineIndex / linesPerPage + 1.
      GameScreen.pageCount = lineIndex / linesPerPage + 1;
      if (GameScreen.pageCount > 1) {
          g.drawString("<" + (page + 1) + "/" + GameScreen.pageCount + ">", x + width / 2, y + height - lineHeight, 17);
      }
      return 0;
  }

  /**
   * Draws the welcome screen, also used under the sound prompt.
   */
  private void drawWelcome(final Graphics g) {
      Renderer.fillRect(g, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
      // uiImages[11] is centred horizontally and vertically within the top half of the screen.
      Renderer.drawSprite(g, this.uiImages[11], MainCanvas.screenWidth / 2 - this.uiImages[11].getWidth() / 2, (MainCanvas.screenHeight / 2 - this.uiImages[11].getHeight()) / 2, this.uiImages[11].getWidth(), this.uiImages[11].getHeight(), 0, 0);
      int x = MainCanvas.screenWidth / 2 - this.uiImages[0].getWidth() / 2;
      int y = MainCanvas.screenHeight / 2;
      // The extra offset equals the image height only when the screen height is above 128 and at
      // most 176. At 360 it is 0.
      int offset = MainCanvas.screenHeight > 128 ? (MainCanvas.screenHeight > 176 ? 0 : this.uiImages[0].getHeight()) : 0;
      Renderer.drawSprite(g, this.uiImages[0], x, y + offset, this.uiImages[0].getWidth(), this.uiImages[0].getHeight(), 0, 0);
  }
  
  /**
   * Draws the header image at the top, then, for each of the three columns, the image that the
   * current logoFrames row names for it.
   */
  private void drawLogoAnimation(final Graphics g) {
      int textHeight = 65;
      Renderer.fillRect(g, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
      Renderer.drawSprite(g, this.uiImages[1], (MainCanvas.screenWidth - this.uiImages[1].getWidth()) / 2, 0, this.uiImages[1].getWidth(), this.uiImages[1].getHeight(), 0, 0);
      for (int i = 0; i < 3; ++i) {
          // Entry i * 2 is the column's image index, and entry i * 2 + 1 is its y offset.
          if (logoFrames[MainCanvas.logoFrameIndex][i * 2] == -1) {
              continue;
          }
          int columnX = columnCenters[i];
          // Image 6 is drawn at the first column's x and image 7 at the third column's x, whatever
          // column they are listed in.
          if (logoFrames[MainCanvas.logoFrameIndex][i * 2] == 6) {
              columnX = columnCenters[0];
          }
          else if(logoFrames[MainCanvas.logoFrameIndex][i * 2] == 7)
          {
        	  columnX = columnCenters[2];
          }
          // Image 8 stands for three images chosen by the y offset. Columns 1 and 2 shift one
          // pixel left for the top-anchored images 9 and 10.
          if (logoFrames[MainCanvas.logoFrameIndex][i * 2] == 8) {
              final int[] columnXShift = { 0,-1,-1 };
              if (logoFrames[MainCanvas.logoFrameIndex][i * 2 + 1] == rowOffsets[0]) {
                  g.drawImage(this.uiImages[9], columnX + columnXShift[i], 73 + textHeight, 1 | 0x10);
              }
              else if (logoFrames[MainCanvas.logoFrameIndex][i * 2 + 1] == rowOffsets[1]) {
                  g.drawImage(this.uiImages[logoFrames[MainCanvas.logoFrameIndex][i * 2]], columnX, 100 + textHeight, 3);
              }
              else if (logoFrames[MainCanvas.logoFrameIndex][i * 2 + 1] == rowOffsets[2]) {
                  g.drawImage(this.uiImages[10], columnX + columnXShift[i], 72 + textHeight, 1 | 0x10);
              }
          }
          else {
              // The y offset from logoFrames plus 165 (100 + textHeight) gives the image's
              // center y.
              g.drawImage(this.uiImages[logoFrames[MainCanvas.logoFrameIndex][i * 2]], columnX, logoFrames[MainCanvas.logoFrameIndex][i * 2 + 1] + 100 + textHeight, 3);
          }
      }
  }

  /**
   * Draws the exit question centred on a black screen, with the two corner buttons whose taps
   * handlePointer tests in scene -128.
   */
  public void drawExitConfirm(final Graphics g) {
      Renderer.fillRect(g, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
      // One paragraph with anchor 17, so drawWrappedText centres it on the screen.
      drawWrappedText(g, new String[] { "确认退出" }, 0, 0xffffff, 13, 0, MainCanvas.screenWidth - 26, MainCanvas.screenHeight, 17);
      Renderer.drawSprite(g, this.uiImages[13], 0, MainCanvas.screenHeight - bottomButtonHeight, bottomButtonWidth, bottomButtonHeight, 0, 0);
      Renderer.drawSprite(g, this.uiImages[14], MainCanvas.screenWidth - bottomButtonWidth, MainCanvas.screenHeight - bottomButtonHeight, bottomButtonWidth, bottomButtonHeight, 0, 0);
  }
}
