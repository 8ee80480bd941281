import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen{
	Graphics graphics;
	static int[][][] animFrames;
	static int[] animSpeed;
	static int[] animPos;
	public int actionCounter;
	private Vector pendingItems = new Vector();
	private Vector bagItems2 = new Vector();
	public boolean dead;
	public byte currentState = -1;
	public MapScreen menu;
	public static Item selectedItem;
	public static Mission[] missions;
	public static Creature battle;
	public static Animator[] animators = new Animator[GameData.animatorCount];
	public byte pendingAction;
	public ActionStep[] actionSteps;
	public static short frameBase;
	public static boolean finished;
	public static byte musicTrack;
	public static boolean dirty2;

	// Finishes the current step (or group of parallel steps) and starts the next ones
	private void advanceSteps(){
		if(actionSteps == null)
			return;
		
		// dirty2 means the last turn started a group of more than one step; frameBase moves past
		// the group only once every step in it is done, and musicTrack always drops back to 1 so
		// the loop below rebuilds the group.
		if(dirty2){
			boolean allDone = true;
			for(int i=0;i<musicTrack;i++){
				allDone &= actionSteps[frameBase+i].done;
			}
			
			if(allDone){
				// Sprites held for the finished step or group are released only when it completes,
				// and both lists are emptied, so each handle is released once.
				for(int i=0;i<pendingItems.size();i++){
					Actor handle = (Actor)pendingItems.elementAt(i);
					Config.loader.unloadSprite(handle.spriteId);
				}
				for(int i=0;i<bagItems2.size();i++){
					Actor handle = (Actor)bagItems2.elementAt(i);
					Config.loader.unloadSprite(handle.spriteId);
				}
				bagItems2.removeAllElements();
				pendingItems.removeAllElements();
				frameBase += musicTrack;
			}
			musicTrack = 1;
			dirty2 = false;
		}else if(actionSteps[frameBase].done){
			for(int i=0;i<pendingItems.size();i++){
				Actor handle = (Actor)pendingItems.elementAt(i);
				Config.loader.unloadSprite(handle.spriteId);
			}
			for(int i=0;i<bagItems2.size();i++){
				Actor handle = (Actor)bagItems2.elementAt(i);
				Config.loader.unloadSprite(handle.spriteId);
			}
			bagItems2.removeAllElements();
			pendingItems.removeAllElements();
			frameBase++;
		}
		
		// Past the last step the script is over; processTurn sees finished and calls resetActions.
		if(frameBase >= actionSteps.length){
			finished = true;
			return;
		}
		
		// Starts every step of the current group that is not yet done, then widens the group while
		// the next step is marked parallel; musicTrack ends as the group size, and runEvent is
		// called again on each later turn for group steps still not done.
		while(frameBase < actionSteps.length){
			ActionStep step = actionSteps[frameBase + musicTrack - 1];
			if(!step.done)
				runEvent(step);
			
			// A type 9 step always ends a group, even if the step after it is parallel, and the
			// group never reaches past the last step.
			if(step.type == 9 || frameBase + musicTrack == actionSteps.length || !actionSteps[frameBase + musicTrack].parallel)
				break;
			
			musicTrack++;
			dirty2 = true;
		}
	}

	public void processTurn() {
		advanceSteps();
       
        // In state 52 the finished script is left pending and no screen change happens.
        if(currentState==52)
        	return;
        
		if(finished){
			resetActions();
			
			if(pendingAction != -1){
				switch(pendingAction){
				case 1:
					drawX=0;
					categoryIndex = 0;
					
					layoutGrid(156, 126, 156, 42);	
					allocateTables(missions[activeGroup].rewards.length);
					
					for(int i=0;i<missions[activeGroup].rewards.length;i++){
						short group = missions[activeGroup].rewards[i][0];
						
						// Other non-negative groups use table 13 by group; the active group uses
						// entry 0 of table 20, and a negative group uses entry abs(group)-1, so -2
						// maps to 1.
						if( group >= 0 && group != activeGroup)
							setPathDataAt(imageTable[13][group], 144, 32, i);
						else
							setPathDataAt(imageTable[20][group == activeGroup?0 : Math.abs(group)-1], 144, 32, i);
					}
					
				
					updateScreen(currentState, true, (byte)46, true);
					break;
				default:
					updateScreen(currentState, true, (byte)1, true);
					break;
				}
			}else{
				if(dead)
					updateScreen(currentState, true, (byte)6, false);
				else{
					updateScreen(currentState, true, (byte)0, false);	
				}
				
			}
		}
	}
	public int menuValue;
	public static short activeGroup = -1;
	private void loadViewData(short view, String name){
		 
		boolean found = false;
		
        short v = view;
        try {
        	DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        	
        	int offset = 0;
        	int count = in.readShort();
        	
        	for(short i=0;i<count;i++){
        		if(view == in.readShort()){
        			found = true;
        			v = i;
	        		// Skips the remaining ids so the stream sits at the start of the offset table.
	        		in.skip((count-1-i)*2);
        			break;
        		}
        	}

        	// An unknown view leaves the menu data untouched.
        	if(!found)
        		return;
        	
        	if(v != 0){
        		in.skip((v-1)*4);
        		offset = in.readInt();
        	}
        	// The offset table holds end positions: record v runs from entry v-1 (or 0 for the
        	// first record) to entry v. For count 3 and v 2, entry 1 is read as the start, entry 2
        	// is read, and no further entries remain to skip.
        	in.readInt();
        	in.skip((count-v-1)*4);
        	in.skip(offset);

        	
        	byte shorts = 3;
            short layers = in.readShort();
            menu.textLines = new int[layers][][];
            // Each layer row has seven shorts; selectTarget reads entries 4, 5 and 6 of it.
            menu.entries = new short[layers][1+shorts*2];
            
            in.readInt();
            in.skip((layers-1)*4);
            for(int l = 0; l < layers; l++)
            {
            	for(int j = 0; j < menu.entries[l].length; j++)
                     menu.entries[l][j] = in.readShort();
            	
                short parts = in.readShort();
                menu.textLines[l] = new int [parts][];
                for(int p = 0; p < parts; p++)
                {
                	// The stored length counts bytes, and each character takes two.
                	short count2 = (short)(in.readShort()/2);
                	menu.textLines[l][p] = new int[ count2 ];
                	for(int i=0; i < count2; i++){
                		menu.textLines[l][p][i] = in.readUnsignedShort()&0xFFFF;   
                		
                	}
                }
            }
            in.close();
        }
        catch(Exception e) { 
        }
        
	}
	
	private void selectTarget(){
		// The previous target goes back to no animation before a new one is picked; if no entity
		// matches the id, menu.target keeps the old one.
		if(menu.target != null){
			menu.target.animation = -1;
			menu.target.frame = 0;
		}
		
		// A negative entry 5 means the layer has no target. A nonzero entry 4 means entry 5 is an
		// entity id to look up; zero means it indexes units directly. Entry 6 is the animation
		// plus one.
		if(menu.entries[menu.index][5] >= 0){
			if(menu.entries[menu.index][4] != 0){
				for(int i=0;i<entities.length;i++){
					if(entities[i].typeId == menu.entries[menu.index][5]){

						menu.target  = entities[i];
						menu.target.animation = (byte)(menu.entries[menu.index][6]-1);
						menu.target.frame = 0;
						break;
					}
				}
			}else{
				menu.target = units[menu.entries[menu.index][5]];
				menu.target.animation = (byte)(menu.entries[menu.index][6]-1);
				menu.target.frame = 0;
			}	
			
		}
		
		
	}
	
	

	private void loadPortrait(short index){
		// Dropping the old image first lets it be collected while the new one loads.
		menu.portrait = null;
		menu.portrait = ImageLoader.loadImage("/h/"+index+".png");
	}
	
	public void resetActions() {
		units[playerIndex].interaction = -1;
		frameBase = 0;
		finished = false;
		actionSteps = null;
		
		battle = null;
		
	}

	public void findNearbyEnemy(){
		Creature last = battle;
		battle = null;
		// Grid rows are 16 pixels tall; for posY 100 rows 4 to 7 are scanned.
		int topRow = (units[playerIndex].y - 32)/16;
		int bottomRow = (units[playerIndex].y + 16)/16;
		
		// first Grid Row scan
		for(int i=topRow;i<=bottomRow;i++){
			if(i < 0 || i >= mapRows)
				continue;
			
			Entity e = unitGrid[i];
			
			while(e != null){
				if(e != units[playerIndex] && (e instanceof Creature) && e.active && Creature.enabledFlags[e.typeId]){
					// Even directions test the vertical offset and odd ones the horizontal, so
					// entities on the far side of the facing are skipped.
					if(units[playerIndex].direction%2 == 0){
						if((e.y - units[playerIndex].y)/GameData.dirY[units[playerIndex].direction] < 0){
							e = e.next;
							continue;
						}
					}else if(units[playerIndex].direction%2 == 1){
						if((e.x - units[playerIndex].x)/GameData.dirX[units[playerIndex].direction] < 0){
							e = e.next;
							continue;
						}
					}
					
					// Compares a 16 by 16 box around the entity with the player's box moved reach
					// steps along the facing.
					if(overlaps(e.x, e.y-8, 16, 16,
							units[playerIndex].x + units[playerIndex].reach * GameData.dirX[units[playerIndex].direction],
							units[playerIndex].y - 8 + units[playerIndex].reach * GameData.dirY[units[playerIndex].direction], 16, 16)){

						battle = (Creature)e;
						battle.activate(0, true);
						
						if(battle.kind == 1){
				        	units[playerIndex].interaction = 1;
						}else{
							units[playerIndex].interaction = 2;
						}
						
			        	// This only ends the scan of the current row; a hit in a later row
			        	// replaces battle.
			        	break;
					}
					
					
				}
				e = e.next;
			}
		}
		
		// The creature that lost focus resumes its animator's next animation, or stops if none is
		// queued.
		if(last != null && last != battle && last.kind != 0){
			if(animators[last.typeId].eventId() >= 0)
				last.animation = animators[last.typeId].nextAnimation();
			else
				last.animation = -1;
			
			last.frame = 0;
		}
		
		
		if(battle != null && battle.kind != 0 && battle.alive){
			battle.animation = 0;
		}
	}
	
	
	public static void loadBinTables(){		
		imageTable[0] = Renderer.font.loadTable("/bin/n0.bin");
		imageTable[1] = Renderer.font.loadTable("/bin/n1.bin");
		imageTable[2] = Renderer.font.loadTable("/bin/n2.bin");
		imageTable[3] = Renderer.font.loadTable("/bin/n3.bin");
		imageTable[4] = Renderer.font.loadTable("/bin/i0.bin");
		imageTable[5] = Renderer.font.loadTable("/bin/n4.bin");
		imageTable[6] = Renderer.font.loadTable("/bin/i1.bin");
		imageTable[7] = Renderer.font.loadTable("/bin/dialogname.bin");
		imageTable[9] = Renderer.font.loadTable("/bin/other.bin");
		imageTable[20] = Renderer.font.loadTable("/bin/switch.bin");
		
		
		imageTable[19] = Renderer.font.loadTable("/bin/menu8.bin");
		imageTable[18] = Renderer.font.loadTable("/bin/help.bin");
		
		imageTable[10] = Renderer.font.loadTable("/bin/menu3.bin");
		
		imageTable[11] = Renderer.font.loadTable("/bin/n3.bin");
		imageTable[12] = Renderer.font.loadTable("/bin/i0.bin");
		imageTable[15] = Renderer.font.loadTable("/bin/menu4.bin");
		imageTable[17] = Renderer.font.loadTable("/bin/menu5.bin");
		imageTable[16] = Renderer.font.loadTable("/bin/menu6.bin");
		imageTable[8] = Renderer.font.loadTable("/bin/menu7.bin");
		imageTable[13] = Renderer.font.loadTable("/bin/mn.bin");
		imageTable[14] = Renderer.font.loadTable("/bin/md.bin");
		imageTable[21] = Renderer.font.loadTable("/bin/menu9.bin");
		imageTable[22] = Renderer.font.loadTable("/bin/menu10.bin");
		
		System.gc();
	}
	private void handleActionKey(int key, int currentKey) {
		switch(key){
		case -7:
			updateScreen(currentState, true, (byte)3, false);
			return;
		case -6:{
			units[playerIndex].maxHp = units[playerIndex].savedMaxHp;
			units[playerIndex].maxMp = units[playerIndex].savedMaxMp;
							
			units[playerIndex].attack = units[playerIndex].savedAttack; 
			units[playerIndex].defense = units[playerIndex].savedDefense;
				
			units[playerIndex].hitRate = units[playerIndex].savedHitRate;
			units[playerIndex].evasion = units[playerIndex].savedEvasion;
						
			units[playerIndex].critical = units[playerIndex].savedCritical;
			units[playerIndex].speed = units[playerIndex].savedSpeed;
							
			units[playerIndex].strength = units[playerIndex].savedStrength;
			units[playerIndex].agility = units[playerIndex].savedAgility;
							
			units[playerIndex].statPoints = units[playerIndex].savedStatPoints;
		}
			break;
		}

		// The saved fields act as a working copy while points are spent; key -6 above copies them
		// all into the live stats.
		if(units[playerIndex].statPoints > 0){
			switch(currentKey){
			case -4:
			case -3:
				// Two columns and two rows, so each key toggles between 0 and 1.
				cursorCol = ++cursorCol%2;
				break;
			case -2:
			case -1:
				cursorRow = ++cursorRow%2;
				break;
			case -5:
				switch(cursorRow){
				case 0:
					switch(cursorCol){
					case 0:					
						if(units[playerIndex].savedStatPoints > 0){
							Combat.applyStrengthPoint(units[playerIndex], 1);
							units[playerIndex].savedStatPoints--;
						}
						break;
					case 1:
						// A point can be taken back only if it was spent in this session and the
						// stat is above its live value, so undo never goes below the live stat.
						if(units[playerIndex].savedStatPoints < units[playerIndex].statPoints){
							if(units[playerIndex].savedStrength > units[playerIndex].strength){
								Combat.revertStrengthPoint(units[playerIndex], 1);
								units[playerIndex].savedStatPoints++;
							}
						}
						break;
					}
					break;
				case 1:
					switch(cursorCol){
					case 0:
						if(units[playerIndex].savedStatPoints > 0){
							Combat.applyAgilityPoint(units[playerIndex], 1);
							units[playerIndex].savedStatPoints--;
						}
						break;
					case 1:
						if(units[playerIndex].savedStatPoints < units[playerIndex].statPoints){
							if( units[playerIndex].savedAgility > units[playerIndex].agility){
								Combat.revertAgilityPoint(units[playerIndex], 1);
								units[playerIndex].savedStatPoints++;
							}
						}
						break;
					}
					break;
				}
			
				break;
			}
		}
	
	}
	
	private void moveCursor(int currentKey, byte[][][] vector, boolean skipEmpty) {
		switch(currentKey){
		case -4:
			for(int i=0;i<vector[cursorRow].length;i++){
				cursorCol = ++cursorCol%vector[cursorRow].length;
				// Entry 1 below zero marks an empty cell; the loop stops after one full pass, so a
				// row with no filled cells leaves the cursor where it ends.
				if(vector[cursorRow][cursorCol][1] >= 0 || !skipEmpty)
					break;
			}
			return;
		case -3:
			for(int i=0;i<vector[cursorRow].length;i++){
				cursorCol = (cursorCol + vector[cursorRow].length - 1)%vector[cursorRow].length;
				if(vector[cursorRow][cursorCol][1] >= 0 || !skipEmpty)
					break;
			}
			return;
		case -2:
			cursorRow = ++cursorRow%vector.length;
			break;
		case -1:
			cursorRow = (cursorRow + vector.length - 1)%vector.length;
			break;
		case 0:
			// Puts the cursor on the first filled cell of row 0 and resets the page; with none
			// filled nothing changes.
			for(int i=0;i<vector[0].length;i++){
				if(vector[0][i][1] >= 0){
					cursorRow = cursorCol = pageIndex = 0;
					cursorCol = i;
					break;
				}
			}
			return;
		}
		// After a row change, an empty cell makes the cursor jump to the first filled cell in the
		// new row, if there is one.
		if(skipEmpty && vector[cursorRow][cursorCol][1] < 0){
			for(int i=0;i<vector[cursorRow].length;i++){
				if(vector[cursorRow][i][1] >= 0){
					cursorCol = (short) (i);
					break;
				}
			}
		}
	}
	
	private void handleMenuKey(int key, int currentKey) {
		
		switch(key){
		case -6:
			// The left soft key acts as select.
			currentKey = -5;
			break;
		case -7:
			cursorRow = 0;
			cursorCol = 0;
			updateScreen(currentState, true, (byte)3, false);
			break;
		}
		
		switch(currentKey){
		case -5:
			cursor = 0;
			updateScreen(currentState, false, (byte)9, false);			
			break;
		default:
			moveCursor(currentKey, GameData.slotGrid, true);
			break;
		}
	}
	
	public static void allocateTables(int size){
		animFrames = new int[size][][];
		animSpeed = new int[size];
		animPos= new int[size];	
	}
	
	


	private int pageIndex;
	
	static private Entity[] unitGrid;
	private byte[] bobOffsets = { -1, 0, 1, 0 };
	private int cursor;
	private int[] spriteIds;
	public byte playerIndex;
	public static int pageCount;
	static int actionCode;
	int listOffsetX;int drawX;
	int listOffset;
	private Entity[] entities;
	int cursorCol;
	int cursorRow;
	private int confirmState;
	public static ItemDef[] itemDefs;
	public static Vector bagItems = new Vector();
	static int[][][] imageTable;
	private int drawX;
	private int categoryIndex;
	public byte mapRows;
	private int tick;
	int listOffsetY = 0;
	
	public void layoutGrid(int width, int height, int imageWidth, int imageHeight){
		// With 156, 126, 156 and 42: counter 3 rows, horizontal margin 0, leftover vertical margin
		// 126 % 42 / 2 = 0.
		actionCode = height / imageHeight;
		// if the image width is bigger than the width
        // move it inside
		listOffsetX = (width-imageWidth)/2 < 0?0:(width-imageWidth)/2;
		// calculate the uwsed up space
		listOffsetY = height%imageHeight/2;
	}
	

	private Unit[] units;
	


	private void handleSlotKey(int key, int currentKey) {
		
		switch(key){
		case -7:
			updateScreen(currentState, true, (byte)9, false);
			return;
		case -6:
			currentKey = -5;
			break;
		}
		
		switch(currentKey){
		case -5:
			
			// A skill with no level in entry 1 cannot be put in a slot.
			if(units[playerIndex].skills[GameData.slotGrid[cursorRow][cursorCol][1]][1] <= 0)
				break;
			
			// Clears any other slot that already holds this skill, so one skill sits in at most
			// one slot.
			for(int i=0;i<units[playerIndex].skillSlots.length;i++){
				if(units[playerIndex].skillSlots[i][0] == 0 && units[playerIndex].skillSlots[i][1] == GameData.slotGrid[cursorRow][cursorCol][1]){
					units[playerIndex].skillSlots[i][0] = units[playerIndex].skillSlots[i][1] = -1; 
				}
			}
			
	
			// Releases the sprites of the item leaving the slot, matching the loads made when it
			// was placed there.
			if(units[playerIndex].skillSlots[confirmState][1] >= 0 && itemDefs[units[playerIndex].skillSlots[confirmState][1]].kind != 0){
				if(itemDefs[units[playerIndex].skillSlots[confirmState][1]].hasCastEffect){
					Config.loader.unloadSprite(itemDefs[units[playerIndex].skillSlots[confirmState][1]].castEffectId);
				}
				Config.loader.unloadSprite(itemDefs[units[playerIndex].skillSlots[confirmState][1]].hitEffectId);
				if(itemDefs[units[playerIndex].skillSlots[confirmState][1]].missileId >= 0)
					Config.loader.unloadSprite(spriteIds[itemDefs[units[playerIndex].skillSlots[confirmState][1]].missileId]);
			}
			
			units[playerIndex].skillSlots[confirmState][0] = 0;
			units[playerIndex].skillSlots[confirmState][1] = GameData.slotGrid[cursorRow][cursorCol][1];
			units[playerIndex].skillSlots[confirmState][2] = (byte)units[playerIndex].skills[GameData.slotGrid[cursorRow][cursorCol][1]][1];
			

			if(units[playerIndex].skills[GameData.slotGrid[cursorRow][cursorCol][1]][2] == -1){
				units[playerIndex].skills[GameData.slotGrid[cursorRow][cursorCol][1]][2] = 0;
			}
			
			if(itemDefs[units[playerIndex].skillSlots[confirmState][1]].kind == 0)
				break;
			
			// Loads the same sprite set that is released when the slot is later overwritten.
			if(itemDefs[units[playerIndex].skillSlots[confirmState][1]].hasCastEffect){
				Config.loader.loadSprite("/s/"+itemDefs[units[playerIndex].skillSlots[confirmState][1]].castEffectId+".sprite", itemDefs[units[playerIndex].skillSlots[confirmState][1]].castEffectId);
			}
			Config.loader.loadSprite("/s/"+itemDefs[units[playerIndex].skillSlots[confirmState][1]].hitEffectId+".sprite", itemDefs[units[playerIndex].skillSlots[confirmState][1]].hitEffectId);
			if(itemDefs[units[playerIndex].skillSlots[confirmState][1]].missileId >= 0)
				Config.loader.loadSprite("/s/"+spriteIds[itemDefs[units[playerIndex].skillSlots[confirmState][1]].missileId]+".sprite", spriteIds[itemDefs[units[playerIndex].skillSlots[confirmState][1]].missileId]);
			
			break;
		case -4:
			confirmState = ++confirmState%4;
			break;
		case -3:
			// Adding 3 steps back through the four slots without a negative remainder.
			confirmState = (confirmState + 3)%4;
			break;
		}
	}
	
	public void drawOptionMenu(Graphics g, int selection, int item)
	{
		drawPanel(g, selection+31, item+26, 114, 152, true);
		int[] ids = null;
		for(int i=0;i<3;i++){
		    switch(i){
            case 0:
                ids = imageTable[10][3];
                break;
            case 1:
                ids = imageTable[10][4];
                break;
            case 2:
                ids = imageTable[10][5];
                break;
        }
			Renderer.font.drawText(g, ids,	selection + 88, item + 46 + i*16+2+30, 2, -1, 0, 0xFFFFFF);
			if(i == cursor)
				Renderer.drawSprite(g, Renderer.images[20], selection + 88-30+bobOffsets[(MainCanvas.frameCount/4)%bobOffsets.length], item + 46 + i*16+2+30, 14, 12, 0, 0);
		}
	}
	
	
	public void drawFooter(Graphics g){
		drawPanel(g, 0, (MainCanvas.screenHeight-64-10)/2, MainCanvas.screenWidth, 90, false);		
		Renderer.font.drawText(g, imageTable[11][GameData.slotGrid[cursorRow][cursorCol][1]],
				MainCanvas.screenWidth/2, (MainCanvas.screenHeight-64)/2+10, 2, -1, 0, 0xFFFFFF);

		drawFrameSprite(g, 11,
				(MainCanvas.screenHeight-64)/2+10+16, MainCanvas.screenWidth-10-12, 32, 0, 2, -1, 0, 0xFFFFFF);

		Renderer.drawArrow(g, Renderer.images[13], 3, (MainCanvas.screenWidth-12)/2, (MainCanvas.screenHeight)/2+42,
				0, 32);
	}
	
	public static void drawFrameSprite(Graphics g, int x, int y, int w, int h, int type, int anchor, int colA, int colB, int colC)
	{
		Renderer.font.drawTextBlock(g, animFrames[type], animSpeed[type], animPos[type], anchor == 0?x:x + w/2, y + (h - (animFrames[type].length>1?animSpeed[type]:1)*16)/2+2, anchor, colA, colB, colC);
	}
	
	public void drawPanel(Graphics g, int selection, int item, int width, int height, boolean bedge){
		drawFrame(g, selection+4, item+8, width-8, height-16, Renderer.images[9], null, 0x60265D, bedge);
	}
	
	public void drawInventory(Graphics g, int x, int y){
		drawFrame(g, x, y, 192-16, 204, Renderer.images[9], null, 0x60265D, true);
		Renderer.drawSprite(g, Renderer.hudImages[1], x+7, y-5, 96, 150, 3, 0);
		drawFrame(g, x+11, y+110, 154, 67, Renderer.images[15], null, 0x8691, false);
		drawHeader(g, x + 45, y + 204 - 16);

		for(int i=0;i<4;i++){
			Renderer.drawSprite(g, Renderer.images[22], x + 115, y + 15 + 22*i, 19, 19,
					i * 19, 0);
		}
		
		for(int i=0;i<GameData.inventoryGrid.length;i++){
			for(int j=0;j<GameData.inventoryGrid[i].length;j++){
				// Values below 1 are blank cells; rows of type 0 show equipment slot value minus
				// 1.
				if(GameData.inventoryGrid[i][j][1] < 1)
					continue;
				
				if(GameData.inventoryGrid[i][j][0] == 0){
					Renderer.drawSprite(g, Renderer.images[23], x+19+j*20, y + 16+i*22, 18, 18, 0, 0);
					if(units[playerIndex].equipment[GameData.inventoryGrid[i][j][1]-1] != null){
 						Renderer.drawSprite(g, Renderer.images[27], x+19+j*20, y + 16+i*22, 18, 18,
								units[playerIndex].equipment[GameData.inventoryGrid[i][j][1]-1].iconId*18, 0);
					}
				}else{
					Renderer.drawSprite(g, Renderer.images[23], x+19+j*20, y + 112+(i-4)*22, 18, 18,
							0, 0);
					// Bag rows start at grid row 4; with 5 columns, row 5 column 2 is bag index 7.
					if(bagItems.size() > 0 && (i-4)*GameData.inventoryGrid[0].length + j < bagItems.size()){
						Item item = (Item)bagItems.elementAt((i-4)*GameData.inventoryGrid[0].length+j);
						
						Renderer.drawSprite(g, Renderer.images[27], x+19+j*20, y+112+(i-4)*22, 18, 18,
								item.icon*18, 0);
						if(item.count > 1){
							Renderer.drawNumber(g, item.count, x + 37+j*20, y + 123+(i-4)*22, 0, Renderer.images[19]);
						}
					}
				}
			}
		}
		
		// Equipment rows are drawn from y+15 and bag rows from y+111, both 22 pixels apart.
		drawCursorCorners(g, x+18+20*cursorCol, y+(cursorRow<4?15:111)+22*(cursorRow<4?cursorRow:cursorRow-4));
		
		if(selectedItem != null){
			drawFrame(g, x+28, y+86, 80, 20, 0x8691);
			Renderer.font.drawText(g, imageTable[5][selectedItem.id], 
					x + 68, y + 86+4, 2, -1, 0, 0xFFFFFF);
		}
	}
	

	public void drawHeader(Graphics g, int x, int y){
		Renderer.font.drawText(g, imageTable[9][3], x, y, 0, 1, 0x5A1217, 0xE3C675);
		Renderer.drawValue(g, Unit.gold, x+30, y, 0, Renderer.images[18]);
	}

}
