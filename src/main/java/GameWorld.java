/*
 * Handles the per-frame entity lists, level loading and unloading, the quick-save buffer and the
 * persistent save record, all through static fields of GameCore and a few static fields of Actor,
 * Hero and Npc. Each frame updateEntities updates the active entities and rebuilds three short
 * lists from the entity pool: a depth-sorted draw list that render walks, a collision list and a
 * list of type-2 entities. Loading is split into numbered steps that runLoadStep runs one per
 * call; a resource pack opened in one step is read and closed by later steps. Entities are decoded
 * from level records by parseEntities, and restoreLevel can rebuild them from the quick-save
 * buffer that saveLevelInfo fills.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends GameCore
{

	/**
	 * Calls clearEntities first so each attached entity gets deactivate() while it is still
	 * referenced, then empties the first 50 slots of Actor.pool and sets poolCount to zero.
	 */
	static void resetPool() 
	{
		// deactivate any attached entity
		clearEntities();
		// clear the references held by the entity pool so the entities can be collected
		for(int x=0;x<50;x++)
		{
			Actor.pool[x]=null;
			Actor.poolCount=0;
		}
	}
	
	/**
	 * Calls deactivate() on each of the first entityCount entries before nulling it, then sets the
	 * count to zero; slots at or above entityCount are not touched.
	 */
	private static void clearEntities()
	{
		for(int x=0;x<GameCore.entityCount;x++)
		{
			GameCore.entities[x].deactivate();
			GameCore.entities[x]=null;
		}
		GameCore.entityCount=0;
	}
	
	/**
	 * Appends to the end of the pool while it holds fewer than 290 entities; any further entity is
	 * dropped without notice. The 290 cap matches the quick-save layout: a 46-byte header plus 16
	 * bytes per entity gives 46 + 290*16 = 4686, the save buffer size.
	 */
	static void addEntity(Actor e)
	{
		if(GameCore.entityCount<290)
		{
			GameCore.entities[GameCore.entityCount]=e;
			GameCore.entityCount++;
		}
	}
	
	/**
	 * Draws the visible list front to back in list order; updateEntities keeps it sorted by
	 * ascending depth and then ascending posY, so lower-depth entities are drawn first and later
	 * ones paint over them.
	 */
	public static void render(Graphics g)
	{
		for(int x=0;x<GameCore.visibleCount;x++)
		{
			GameCore.npcs[x].draw(g);
		}
	} 

	static void updateEntities()
	{
		// All three lists are rebuilt from scratch each frame, so their counts are zeroed before
		// any entity is visited.
		GameCore.visibleCount=0;
		GameCore.collidableCount=0;
		GameCore.bossCount=0;
		GameCore.updatePlatforms();
		boolean heroUpgraded=false;
		for(int x=0;x<GameCore.entityCount;x++)
		{
			Actor e=GameCore.entities[x];
			// Inactive entities are skipped unless they are type 2, which is always updated. An
			// inactive type 1 in state 31 is resumed here but is not updated or listed until a
			// later frame.
			if(!e.isActive() && e.type!=2)
			{
				if(e.type==1 && e.state==31)
				{
					e.resume();
				}
			}
			else
			{
				e.update(3);
				if(e.type==2)
				{
					// Type-2 entities are appended in pool order while bossCount is at most 19, so
					// the list holds at most 20 of them.
					if(GameCore.bossCount<=19)
					{
						insertAt(GameCore.bosses, e, GameCore.bossCount, GameCore.bossCount);
						GameCore.bossCount++;
					}
				}
				// rebuild the visible list each frame so it is drawn in depth order
				if(GameCore.isVisible(e)==true)
				{
					// A visible, standing, non-riding type 1 or 27 entity found while holdTimer is
					// positive marks the frame, and that mark stops holdTimer from counting down
					// at the end of this method.
					if(Actor.holdTimer>0 && heroUpgraded==false && (e.type==1 || e.type==27) && 
					e.isStanding() && Actor.isRiding(e)==false)
					{
						heroUpgraded=true;
					}
					
					// The draw list holds at most 19 entries; once it is full, further visible
					// entities are left out even if they would sort in front.
					if(GameCore.visibleCount<19)
					{
						// the visible list is kept sorted by depth, then by y
						boolean inserted=false;
						for(int xx=0;xx<GameCore.visibleCount;xx++)
						{ 
							Actor e2=GameCore.npcs[xx]; 
							// An insertion-sort step: the new entity goes before the first entry
							// that has a greater depth, or the same depth and a greater posY. For
							// depths [1,1,3] with posY [50,80,0], a depth-1 entity at posY 60
							// fails at index 0 (60 is not below 50) and is inserted at index 1,
							// before posY 80.
							if(e.getDepth()<e2.getDepth() || (e.getDepth()==e2.getDepth() && e.posY<e2.posY))
							{
								insertAt(GameCore.npcs, e, xx, GameCore.visibleCount);
								GameCore.visibleCount++;
								inserted=true;
								break;
							}
						}
						// No existing entry sorts after the new one, so it goes at the end, which
						// also covers the first entity of the frame.
						if(!inserted)
						{
							insertAt(GameCore.npcs, e, GameCore.visibleCount, GameCore.visibleCount);
							GameCore.visibleCount++;
						}
					} 
				} 
				// The collision list also stops at 19 entries; entities beyond that get no slot
				// this frame.
				if(GameCore.isInteractable(e)==true)
				{ 
					if(GameCore.collidableCount<19)
					{
						// a held entity goes to the front of the list
						if(e.type==104 && e.params[2]==6)
						{
							// A type 104 with params[2] equal to 6 goes to index 0 and pushes the
							// rest back one place; when several match, they end up at the front in
							// reverse pool order.
							insertAt(GameCore.enemies, e, 0, GameCore.collidableCount);
						}
						else
						{
							insertAt(GameCore.enemies, e, GameCore.collidableCount, GameCore.collidableCount);
						} 
						GameCore.collidableCount++;
					}
				}
			}
		}
		// holdTimer counts down once per frame only when no entity marked the frame, and it is
		// clamped at zero; a marked frame leaves it unchanged.
		if(heroUpgraded==false)
		{
			if(Actor.holdTimer<=0)
			{
				Actor.holdTimer=0;
				return;
			}
			Actor.holdTimer--;
		}
	}

	/**
	 * Drops the map arrays and row arrays of the current level and asks for a collection. getTile,
	 * getTileScaled and setTile read mapData and moveSpeeds, so they must not run again until new
	 * level data is loaded.
	 */
	static void clearLevelData()
	{
		// clear out any tiles which may change
		TileChanges.reset(0);
		GameCore.mapData=null;
		GameCore.moveSpeeds=null;
		if(GameCore.levelRows!=null)
		{
			for(int x=0;x<GameCore.levelRows.length;x++)
			{
				if(GameCore.levelRows[x]!=null)
					GameCore.levelRows[x]=null;
			}
		}
		GameCore.levelRows=null;
		GameCore.collectGarbage();
	}

	/**
	 * Returns the per-level fields to their start values and drops level references. The clear
	 * flag also drops sound data, the sound bank and the music player: the phase-2 unload passes
	 * true, while restoreLevel passes false so sound survives a restart.
	 */
	static void resetState(boolean clear)
	{
		// An action in progress is cancelled while the player can still be reached; the reference
		// is dropped a few lines later.
		if(GameCore.player!=null && GameCore.player.busy==true)
		{
			GameCore.player.cancelAction();
		}
		Hero.inputLocked=false;
		Hero.lockCounter=0;
		GameCore.dialog=null;
		// drop the level references so the garbage collector can free them
		GameCore.selectedIndex=-1;
		GameCore.player=null;
		GameCore.activeNpc=null;
		GameCore.followEntity=null;
		GameCore.levelScript=null;
		GameCore.levelEvents=null;
		GameCore.dialogIndex=-1;
		GameCore.backgroundImage=null;
		GameCore.foregroundImage=null;
		GameCore.tileImages=null; 
		GameCore.visibleCount=0;
		GameCore.levelPalette=null;
		GameCore.splashImage=null;
		GameCore.overlayImage=null;
		GameCore.overlayData=null;

		GameCore.shakeX=0;
		GameCore.shakeY=0;
		GameCore.fadeColor=0xFFFFFF;
		GameCore.fadeLevel=0;
		// The renderer is released and the render cache flushed before the reference is dropped,
		// so nothing cached still points at released renderer data.
		if(GameCore.levelRenderer!=null)
		{
			GameCore.levelRenderer.release();
			RenderCache.flush();
			GameCore.levelRenderer=null;
		}
		GameCore.levelTimer=0;
		GameCore.bonusTimer=0;
		Npc.talking=false;
		Actor.activeEffects=0;
		GameCore.shakeX=0;
		// Only the first 20 slots of each list are cleared; the matching counts are zeroed
		// alongside, so no list reads as holding entries.
		if(GameCore.npcs!=null)
		{ 
			for(int x=0;x<20;x++)
			{
				if(GameCore.npcs[x]!=null)
					GameCore.npcs[x]=null;
			} 
		} 
		GameCore.collidableCount=0; 
		if(GameCore.enemies!=null)
		{ 
			for(int x=0;x<20;x++)
			{
				if(GameCore.enemies[x]!=null)
					GameCore.enemies[x]=null;
			} 
		}
		GameCore.bossCount=0;		
		if(GameCore.bosses!=null)
		{ 
			for(int x=0;x<20;x++)
			{
				if(GameCore.bosses[x]!=null)
					GameCore.bosses[x]=null;
			} 
		} 
		GameCore.levelCounter=0;
		GameCore.levelTotal=0;
		Actor.holdTimer=0;
	
		// With clear false, the sound fields keep their objects across this reset.
		if(clear)
		{
			GameCore.soundData=null;
			GameCore.soundBank=null;
			GameCore.musicPlayer=null; 
		}
		GameCore.resetView(); 
		GameCore.collectGarbage();
	}

	/**
	 * Zeroes all five key bit masks, so no key reads as pressed or held until new input is
	 * recorded.
	 */
	public static void resetCounters()
	{		
		GameCore.keysReleased=0; 
		GameCore.keysPressed=0;
		GameCore.keysHeld=0;
		GameCore.keysLast=0;
		GameCore.keyRepeat=0;
	}

	/**
	 * Removes the given bits from the pressed and held masks only; released, last and repeat state
	 * are left as they are. For example clearFlags(32) drops the bit that keyToFlag gives key 5.
	 */
	public static void clearFlags(int mask)
	{
		GameCore.keysPressed&=~mask;
		GameCore.keysHeld&=~mask;
	}

	/**
	 * Decodes the packed level records in order and creates an entity for each record whose type
	 * is not in skippedTypes. An exception from a malformed record is printed and ends the parse,
	 * keeping the entities already created.
	 */
	static void parseEntities(byte[] levelData)
	{
		GameCore.prepareEntities();
		// Set before any entity is created, so every entity created here sees a spawn margin of
		// 32.
		GameCore.spawnMargin=32;
		try
		{
			// each record is a parameter count followed by little-endian shorts
			for(short z=0; z< levelData.length;)
			{
				// Each record starts with an unsigned byte count of 16-bit params, stored low byte
				// first. The bytes 02 08 00 05 00 decode as count 2 and params {8, 5}, and z ends
				// five bytes further on.
				final short entLen=(short)(levelData[z++]&0xFF);
				short[] params=new short[entLen];  
				for(int x=0;x<params.length;x++)
				{
					params[x]=(short)((levelData[z]&0xFF)|((levelData[z+1]&0xFF)<<8));
					z+=2;
				} 
				short type=params[0];
				if(isSkipped(type)==false)
				{
					// parse and create the entity entry
					Actor e=Actor.create(type, params);
					// A type-0 record becomes the player; if several appear, the last one parsed
					// is kept.
					if(e.type==0)
					{
						GameCore.player=(Hero)e;
					}
					// Type 8 entities with a non-zero params[0] and a params[9] other than -1 get
					// a fresh motion path, whose category is derived from params[9].
					if(e.type==8 && e.params[0]!=0 && e.params[9]!=-1)
					{
						e.path=null;
						e.path=new MotionPath();
						int category=MotionPath.getCategory(e.params[9]);
						e.path.load(category);
						e.path.init();
					}
				}
			} 
		} catch(Exception e){e.printStackTrace();}
	}

	/**
	 * rect holds x1, y1, x2, y2 in fixed point with 8 fractional bits; width and height are
	 * shifted down to pixels, and the top edge is moved 30 pixels down. For rect {0, 0, 2560,
	 * 1280} the box is 10 by 5 pixels.
	 */
	static void drawRegion(int[] rect, int layer)
	{ 
		GameCore.setDrawColor(layer);
		GameCore.drawRectCurrent(GameCore.toScreenX(rect[0]), GameCore.toScreenY(rect[1])+30, (rect[2]-rect[0])>>8, (rect[3]-rect[1])>>8); 	
	}

	public static void drawBuffer()
	{
		if(GameCore.bufferImage!=null)
			GameCore.screenGraphics.drawImage(GameCore.bufferImage, 0, 0, 0);
	}

	/**
	 * Linear search of fileNames that returns the first index whose name equals str, or -1 when
	 * none does.
	 */
	static int indexOfString(String str)
	{
		if(str=="")
			return -1;
		for(int x=0;x<GameCore.fileNames.length;x++)
		{
			if(GameCore.fileNames[x].equals(str))
			{
				return x;
			}
		}
		return -1;
	}

	public static void clearImages()
	{
		GameCore.bufferImage=null;
		GameCore.backBuffer=null;
	}

	/**
	 * Binary search over the entity pool for the entity whose id equals the argument; it returns
	 * null for a negative id or when no entry matches.
	 */
	static Actor findEntityById(int id)
	{
		if(id<0)
			return null;
		// binary search over the pool, which is ordered by id
		int high=GameCore.minValue(GameCore.entityCount-1, id);
		int low=0;
		while(low<=high)
		{
			int mid=(low+high)/2;
			int midId=GameCore.entities[mid].id;
			// An entry with id -1 is handled like an id that is too large, so the search moves
			// left past it.
			if(midId!=-1 && midId<=id)
			{
				if(midId<id)
				{
					low=mid+1;
					continue;
				}
				return GameCore.entities[mid];
			}
			high=mid-1;
		}
		return null;
	}

	/**
	 * Halves the value and clamps it to plus or minus max; when playerDead is set, max is first
	 * divided by playerLevel. For curVal 30 and max 10 the result is 15 clamped to 10; for curVal
	 * -7 it is -3, because integer division rounds toward zero.
	 */
	public static int clampSpeed(int curVal, int max)
	{
		// in free camera mode the limit is scaled down by the zoom factor
		max=(GameCore.playerDead)?max/GameCore.playerLevel:max;			
		curVal/=2;
		if(curVal>max)
			curVal=max;
		else if(curVal<-max)
			curVal=-max; 
		return curVal;
	}

	public static int getState()
	{
		return GameCore.cameraState;
	}
	
	/**
	 * The table is indexed from 100, so getTableValue(100) reads valueTable[0].
	 */
	static	int getTableValue(int table)
	{
		return GameCore.valueTable[table-100];
	}

	/**
	 * Maps a key code to one input bit and returns 0 for unknown codes; a negative code is first
	 * made positive. Digits 0 to 9 (codes 48 to 57) give bits 0 to 9, codes 1 to 7 give bits 10 to
	 * 16, code 8 gives bit 17, '*' bit 18 and '#' bit 19. For example '5' (53) gives 32, which is
	 * 1<<5.
	 */
	public static int keyToFlag(int keyCode)
	{
		int mapped=0;
		if(keyCode<0)
			keyCode=-keyCode;
		switch(keyCode)
		{
			case 8: // clear (-8)
				mapped=131072;
			break;
			case 1:
				mapped=1024;
			break;
			case 2:
				mapped=2048;
			break;
			case 3:
				mapped=4096;
			break;
			case 4:
				mapped=8192;
			break;
			case 5:
				mapped=16384;
			break;
			case 6:
				mapped=32768;
			break;
			case 7:
				mapped=65536;
			break;
			case 35: // #
				mapped=524288;
			break;
			case 42: // *
				mapped=262144;
			break;
			case 48: // 0
				mapped=1;
			break;
			case 49: // 1
				mapped=2;
			break;
			case 50: // 2
				mapped=4;
			break;
			case 51: // 3
				mapped=8;
			break;
			case 52: // 4
				mapped=16;
			break;
			case 53: // 5
				mapped=32;
			break;
			case 54: // 6
				mapped=64;
			break;
			case 55: // 7
				mapped=128;
			break;
			case 56: // 8
				mapped=256;
			break;
			case 57: // 9
				mapped=512;
			break;
			default:
				mapped=0; 				
			break;
		}
		return mapped;
	}

	/**
	 * Scans channelBindings rows laid out as {key, file index, value} and returns the value of the
	 * first row whose key and file both match, or -1. The file index is looked up again for every
	 * row; an unknown file gives -1, so only rows whose file column is -1 can match it.
	 */
	public static int findEntry(int str, String file)
	{ 					
		for(int x=0;x<GameCore.channelBindings.length;x++)
		{
			if(GameCore.channelBindings[x][0]==str && GameCore.channelBindings[x][1]==GameWorld.indexOfString(file))
			{
				return GameCore.channelBindings[x][2];
			}
		}
		return -1;
	}

	public static final String getLevelName(int curLevel)
	{
		return GameCore.getStringAt(curLevel);
	}

	/**
	 * Map cells are stored as tile-1, so the lookup adds 1 back; any cell outside the
	 * moveSpeeds[0] by moveSpeeds[1] grid reads as tile 2. For a grid 20 wide, cell (3, 2) reads
	 * mapData[43]+1.
	 */
	public static int getTile(int x, int y)
	{
		if(x>=0 && x<GameCore.moveSpeeds[0] && y>=0 && y<GameCore.moveSpeeds[1])
			return GameCore.mapData[x+(y*GameCore.moveSpeeds[0])]+1;
		return 2;
	}

	/**
	 * Bounds come from moveSpeeds[2] and moveSpeeds[3], and a cell spans 11 units, so x 25 and y
	 * 12 read the cell at column 2, row 1; out-of-range positions read as tile 2.
	 */
	public static int getTileScaled(int x, int y)
	{
		// coordinates are in scaled units, 11 per tile
		if(x>=0 && x<GameCore.moveSpeeds[2] && y>=0 && y<GameCore.moveSpeeds[3])
		{
			int tileX=x/11;
			int tileY=y/11;		
			return GameCore.mapData[tileX+(tileY*GameCore.moveSpeeds[0])]+1;
		}
		return 2;
	}

	/**
	 * Builds a 9-param record for a type-2 entity, with the requested kind in params[0], and
	 * creates it through Actor.create. The entity then travels toward the cell given by tile, at a
	 * random speed.
	 */
	public static Actor spawnEntity(int kind, int tile, int startX, int startY, int facing, int limitX, int limitY, int extra)
	{
		GameCore.loadEntityType(kind);
		int targetX=32*GameCore.tileColumn(tile);
		int targetY=32*GameCore.tileRow(tile);
		// The default speed range is 10240 to 12800. When the player's speed is 5120, kinds 1, 5,
		// 8, 14 and 15 get the slower 7680 to 10240 range 90 percent of the time; kinds 0 and 2
		// check the carrier's speed instead and get 5120 to 10240 70 percent of the time.
		int speed=GameCore.randomRange(10240, 12800);
		int chance=GameCore.randomRange(0, 100);
		if(kind!=0 && kind!=2)
		{
			if((kind==1 || kind==15 || kind==5 || kind==8 || kind==14) && GameCore.player.speed==5120)
			{
				if(chance<90)
					speed=GameCore.randomRange(7680, 10240);
				else
					speed=GameCore.randomRange(10240, 12800);
			}
		}
		else if(GameCore.player.carrier!=null && GameCore.player.carrier.speed==5120)
		{
			if(chance<70)
				speed=GameCore.randomRange(5120, 10240);
			else
				speed=GameCore.randomRange(10240, 12800);
		}
		// Layout: kind, -1, start x and y, target x and y (positions shifted down by 8 bits),
		// speed, facing+1 and the tile. The target is the tile's column and row times 32 before
		// the shift.
		short[] params=new short[9];
		params[0]=(short)kind;
		params[1]=-1;
		params[2]=(short)(startX>>8);
		params[3]=(short)(startY>>8);
		params[4]=(short)(targetX>>8);
		params[5]=(short)(targetY>>8);
		params[6]=(short)speed;
		params[7]=(short)(facing+1);
		params[8]=(short)tile;
		Actor e=Actor.create(2, params);
		// If create returns null, no limits are set and null is returned to the caller.
		if(e!=null)
		{
			e.params[8]=limitX;
			e.params[9]=limitY;
			e.params[10]=limitX;
			e.params[11]=limitY;
			e.params[12]=e.posY-limitY;
			e.params[18]=2;
			e.initMotion();
		}
		return e;
	}

	public static void createBuffer()
	{
		// The 128 by 160 off-screen image and its Graphics are created together, and only when
		// either one is missing, so repeated calls keep the existing buffer.
		if(GameCore.bufferImage==null || GameCore.backBuffer==null)
		{
			GameCore.bufferImage = Image.createImage(128, 160);		
	        GameCore.backBuffer=GameCore.bufferImage.getGraphics();
		}
	}

	/**
	 * Replaces the quick-save buffer with 4686 bytes: a 46-byte header plus 290 entity records of
	 * 16 bytes each.
	 */
	public static void initSaveBuffer()
	{
		if(GameCore.saveBuffer!=null)
		{
			GameCore.saveBuffer=null; 
		}	
		// a new buffer has every entry set to -1
		GameCore.saveBuffer=new byte[4686]; 
		// Every byte starts at -1, which leaves each unwritten entity slot holding id -1.
		for(int i=0;i<GameCore.saveBuffer.length;i++)
		{
			GameCore.saveBuffer[i]=(byte)-1;
		}
	}

	public static void clearRect(int[] rect)
	{
		rect[0]=0;
		rect[2]=0;
		rect[1]=0;
		rect[3]=0;
	}

	// shifts the entries from 'at' up to 'count' one place along and stores the entity at 'at'
	private static void insertAt(Actor[] list, Actor e, int at, int count)
	{
		// An index outside the list is ignored. count must be below list.length, because slot
		// count receives the last shifted entry. Example: list [A, B, C] with count 3 and at 1
		// becomes [A, e, B, C].
		if(at>=0 && at<list.length)
		{
			for(int x=count;x>at;x--)
			{
				list[x]=list[x-1];
			}
			list[at]=e;
		}
	}

	/**
	 * Linear search of skippedTypes; records of a listed type are ignored by parseEntities and
	 * buildFlags.
	 */
	private static boolean isSkipped(int type)
	{		
		for(int i=0;i<GameCore.skippedTypes.length;i++)
		{
			if(type==GameCore.skippedTypes[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when any bit of param is set in the pressed mask; the value -15 always gives
	 * false.
	 */
	public static boolean isFlagSet(int param)
	{
		if(param==-15)
			return false;
		if((GameCore.keysPressed&param)!=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Same test as isFlagSet, but against the held mask.
	 */
	public static boolean isHeld(int param)
	{
		if((GameCore.keysHeld&param)!=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Inclusive range test that accepts the bounds in either order. inRange(5, 10, 0) and
	 * inRange(10, 0, 10) are both true, while inRange(11, 0, 10) is false.
	 */
	public static boolean inRange(int refVal, int val1, int val2)
	{
		boolean flag=false;
		if(val1<val2)
		{
			if(refVal<val1 || refVal>val2)
			{
				// outside the range
				return flag;
			} 
		}
		else
		{
			if(refVal<val2 || refVal>val1)
			{
				// outside the range
				return flag;
			}
		}
		flag=true;
		return flag;
	}

	public static void drawHud()
	{
		GameCore.setClip(GameCore.screenGraphics, GameCore.clipX, GameCore.clipY, GameCore.clipW, GameCore.clipH);
	}

	/**
	 * Reads a text chunk laid out as a count, then that many cumulative end offsets, then the
	 * UTF-8 bytes of all strings back to back; the pack is closed before decoding. A decoding
	 * error is printed and leaves the strings not yet decoded as null.
	 */
	public static void loadText(String str, int strType)
	{
		GameCore.openResource(str);
		GameCore.seekChunk(strType);
		// build the text array
		GameCore.texts=null;
		int textCount=GameCore.readInt();
		new StringBuffer().append("textCount=").append(textCount);
		GameCore.texts=new String[textCount];
		int[] lineEnds=new int[textCount];
		for(int x=0;x<textCount;x++)
			lineEnds[x]=GameCore.readInt();
		// The last end offset equals the total byte length, so one read fetches every string.
		byte[] bytes=new byte[lineEnds[lineEnds.length-1]];
		GameCore.readFully(bytes, 0, bytes.length);
		GameCore.closePack();
		// convert the byte stream to strings
		try
		{
			for(int x=0;x<textCount;x++)
			{
				// String x spans from the previous end offset to its own end offset. With ends {3,
				// 7}, string 0 uses bytes 0 to 2 and string 1 uses bytes 3 to 6.
				if(x==0)
				{
					GameCore.texts[x]=new String(bytes, 0, lineEnds[x], "UTF-8");
				}
				else
				{ 
					GameCore.texts[x]=new String(bytes, lineEnds[x-1], lineEnds[x]-lineEnds[x-1], "UTF-8");
				}
			}
		}
		catch(Exception e){e.printStackTrace();}			
	}

	/**
	 * Looks up the string at stringId plus the level number, using "" when that slot is null, and
	 * wraps it at width 117 before any drawing. On screens 14 and 20 the text is wrapped but not
	 * drawn.
	 */
	public static void drawLabel(int stringId)
	{ 
		String t=GameCore.getStringAt(stringId+GameCore.levelNumber);
		GameCore.currentText=t;
		if(t==null)
			GameCore.currentText="";
		GameCore.indexTable=GameCore.sprites[4].wrapText(GameCore.currentText, 117, 0);
		GameCore.sprites[4].setFirstLine(0);
		if(GameCore.currentScreen!=14 && GameCore.currentScreen!=20)
		{
			// String 267 is drawn at y 118, or at y 108 on level 6; any other string is drawn at y
			// 35 with counter*4 as the fourth argument.
			if(stringId==267)
			{
				if(GameCore.levelNumber==6)
				{
					GameCore.sprites[4].drawWrappedText(GameCore.screenGraphics, GameCore.currentText, GameCore.indexTable, 64, 108, 0, 100, 3);
				}
				else
				{
					GameCore.sprites[4].drawWrappedText(GameCore.screenGraphics, GameCore.currentText, GameCore.indexTable, 64, 118, 0, 100, 3);
				}
			}
			else
			{ 
				GameCore.sprites[4].drawWrappedText(GameCore.screenGraphics, GameCore.currentText, GameCore.indexTable, 64, 35, GameCore.counter<<2, 4, 3);
			}
		} 
	} 

	/**
	 * Runs one loading step per call, chosen by phase and fontIndex, then moves fontIndex on until
	 * it passes bonus, at which point bufferReady is set. A pack is often opened in one step and
	 * read or closed in a later one, so steps must keep their order. Phase 0 loads start-up
	 * resources, phase 1 a level, phase 2 releases a level and phase 4 reloads interface sprites.
	 */
	public static void runLoadStep()
	{
		try
		{
			if(GameCore.phase==0)
			{
				switch(GameCore.fontIndex) 
				{
					case 0:
						GameCore.loadResource(new StringBuffer().append("/").append(GameCore.getLabel(GameCore.deviceVariant)).toString(), 0); 
					break;
					case 1:
						GameCore.openResource("/2");
					break;
					case 2:
						GameCore.sprites[4]=GameCore.createSprite(1, 7, false, false);
						GameCore.sprites[5]=GameCore.sprites[4];
						// The binding is only looked up when the code for "/2" matches, and it is
						// applied only when findEntry finds a row.
						if(GameCore.matchesCode(1, "/2"))
						{ 
							int index=GameWorld.findEntry(1, "/2");
							if(index!=-1)
								GameCore.sprites[4].setBinding(index);
						}
					break;
					case 3:
						// Reads from the pack opened in step 1; slot 5 refers to the same sprite
						// as slot 4, set in step 2, so link and prepare act on that object.
						short[] deserialised=(short[])GameCore.readObject(0);
						GameCore.sprites[4].setGlyphMap(deserialised);
						// link it up
						GameCore.sprites[5].link(GameCore.sprites[4]);
						GameCore.sprites[5].prepare();
					break;
					case 4:
						GameCore.closePack();							
					break;
					case 5:
				        GameCore.openResource("/5");	 
					break;
					case 6:
						GameCore.closePack();							
					break;
					case 7:
						GameCore.openResource("/6");
					break;
					case 8:
						GameCore.sprites[2]=GameCore.createSprite(0, 2, true, false); 
						GameCore.closePack();							
					break;
					case 9:
						GameCore.openResource("/6");
						GameCore.sprites[8]=GameCore.createSprite(2, 1, true, true); 
						GameCore.sprites[9]=GameCore.createSprite(3, 1, true, true); 	
						GameCore.sprites[10]=GameCore.createSprite(4, 1, true, true); 
					break;
					case 10:
						GameCore.sprites[7]=GameCore.createSprite(1, 0, false, false);
					break;
					case 11:
						GameCore.closePack();							
					break;
					case 12:
						GameCore.openResource("/4");
						// The level table and sound data are read while "/4" is open; the pack is
						// closed before loadSoundData runs.
						GameCore.levelTable=(byte[])GameCore.readObject(7);
						GameCore.closePack();
						GameCore.loadSoundData();
					break;
					case 13:
						GameCore.openResource("/3");
						GameCore.loadSoundData();
					break;
					case 14:
						GameCore.closePack();							
					break;
					case 17:
						GameCore.openResource("/7");
						GameCore.readChunk(0);						
						byte[] topBarData=GameCore.readChunk(0);
						GameCore.images[0]=Image.createImage(topBarData, 0, topBarData.length);	
						GameCore.closePack();
					break;
					default:
					break;
				}
			}
			// load the game
			else if(GameCore.phase==1)
			{
				// Clears newGame on every phase-1 step, so a level loaded here never counts as a
				// new game.
				GameCore.newGame=false;
				switch(GameCore.fontIndex) 
				{
					case 0:
						// Frees the menu images and sprites held from phase 0 before level data is
						// read; phase 2 step 3 and phase 4 create them again.
						if(GameCore.images[0]!=null)
						{
							GameCore.images[0]=null;
						}
						if(GameCore.sprites!=null)
						{
							if(GameCore.sprites[2]!=null)
							{
								GameCore.sprites[2].release();
								GameCore.sprites[2]=null;
							} 
							if(GameCore.sprites[12]!=null)
							{
								GameCore.sprites[12]=null;
							} 
							if(GameCore.sprites[10]!=null)
							{
								GameCore.sprites[10].release();
								GameCore.sprites[10]=null;
							}
							if(GameCore.sprites[8]!=null)
							{
								GameCore.sprites[8].release();
								GameCore.sprites[8]=null;
							}
						}
						clearImages();
						GameCore.collectGarbage();
					break;
					case 1: 
						GameCore.openResource("/4");
						// Dialog, shape and hero tables all come from one open pack, read by
						// object index, so the pack is closed only after the last read.
						Npc.dialogTable=(int[][])GameCore.readObject(0);						
						Npc.dialogIndex=(int[])GameCore.readObject(1);
						Npc.dialogLinks=(int[][])GameCore.readObject(2);
						Actor.shapes=(int[][])GameCore.readObject(3);
						Hero.weaponFrames=(int[])GameCore.readObject(6);
						Hero.actions=(int[])GameCore.readObject(4); 
						GameCore.closePack();
					break;
					case 2:
						loadText(new StringBuffer().append("/").append(GameCore.getLabel(GameCore.deviceVariant)).toString(), 1+GameCore.levelNumber);
					break;
					case 3:
						// Each level has two consecutive labels: labels[2n] is read during player
						// set-up and labels[2n+1] holds the level data. Level 3 uses labels[6] and
						// labels[7].
						GameCore.openResource(GameCore.labels[GameCore.levelNumber<<1]);
					break;
					case 4: 
						GameCore.initPlayers();
					break;	
					case 5:
						GameCore.closePack();	
					break;
					case 6:
						GameCore.openResource(GameCore.labels[(GameCore.levelNumber<<1)+1]); 
						GameCore.loadLevelData();
					break;
					case 7:
						GameCore.initScreen();
					break;
					case 8:
						GameCore.closePack();	
					break;
					case 9:
						// Builds loadedFlags from the level data loaded in step 6, ahead of the
						// sprite-set loading in steps 11 to 22 that follow.
						GameWorld.buildFlags();
						Actor.paused=false;
					break;
					case 10:
						GameCore.openResource("/8");		
						if(GameCore.spriteSheets==null)
							GameCore.spriteSheets=new Sprite[12];
					break;
					case 23:
						GameCore.closePack();	
					break;
					case 24: 
						GameCore.openResource("/9");
					break;
					case 25:
						// Each spriteLinks row is {sheet slot, load argument, chunk index}; rows
						// whose sheet slot is empty are skipped.
						for(int i=0;i<GameCore.spriteLinks.length;i++)
						{
							if(GameCore.spriteSheets[GameCore.spriteLinks[i][0]]!=null)
							{
								GameCore.spriteSheets[GameCore.spriteLinks[i][0]].load(GameCore.spriteLinks[i][1], GameCore.readChunk(GameCore.spriteLinks[i][2]));
							}
						}	
					break;
					case 26:
						GameCore.closePack();	
					break;
					case 27:
						// Entities are created only after all sprite data is in place; the save
						// buffer is then reset so no quick save from another level remains.
						if(GameCore.levelData!=null)
						{
							parseEntities(GameCore.levelData);
							GameCore.sortEntities(0);
						}
						initSaveBuffer();
						GameCore.resetLevelTimes();
					break;
					case 28:
					case 29:
					break;
					default:
						// steps 11 to 22 load one sprite set each
						if(GameCore.fontIndex>=11 && GameCore.fontIndex<23)
						{
							GameCore.loadMenuSprite(GameCore.fontIndex-11);
						}
					break;
				}
			}
			// release the level data
			else if(GameCore.phase==2)
			{
				switch(GameCore.fontIndex) 
				{
					// Entities go first, then the per-level state including sound, then the shared
					// tables; sprite sheets are released in the next step.
					case 0:
						resetPool();
						GameWorld.resetState(true);
						GameCore.freeResources();
						Npc.dialogTable=null;
						Npc.dialogIndex=null;
						Npc.dialogLinks=null;
						Actor.shapes=null;
						Hero.actions=null;
					break; 
					case 1:
						if(GameCore.spriteSheets!=null)
						{
							for(int i=0;i<12;i++)
							{
								if(GameCore.spriteSheets[i]!=null)
								{
									GameCore.spriteSheets[i].release();
									GameCore.spriteSheets[i]=null;
								}
							}
						}
						GameCore.spriteSheets=null;
					break;
					case 2:
						clearLevelData();
						// Camera bounds are reset only when the next screen is 6.
						if(GameCore.nextScreen==6)
							GameCore.setCameraBounds(0);
						GameCore.collectGarbage();	
					break; 
					case 3:
						// Restores the menu sprites and top-bar image that phase 1 step 0 dropped;
						// slot 12 is kept when it still exists.
						GameCore.openResource("/6");
						if(GameCore.sprites[12]==null)
							GameCore.sprites[12]=GameCore.createSprite(5, 1, true, true);
						GameCore.sprites[2]=GameCore.createSprite(0, 2, true, false);
						GameCore.sprites[10]=GameCore.createSprite(4, 1, true, true);
						GameCore.sprites[8]=GameCore.createSprite(2, 1, true, true); 
						GameCore.closePack();	
						GameCore.openResource("/7"); 
						GameCore.readChunk(0);		
						byte[] topBarData=GameCore.readChunk(0);
						GameCore.images[0]=Image.createImage(topBarData, 0, topBarData.length);	
						GameCore.closePack();
					break;
					default:
					break;
				}
			}
			// reload the user interface resources
			else if(GameCore.phase==4)
			{
				switch(GameCore.fontIndex) 
				{
					case 0:
						GameCore.openResource("/6");
						GameCore.sprites[2]=GameCore.createSprite(0, 2, true, false);
					break;
					case 2:
						GameCore.sprites[10]=GameCore.createSprite(4, 1, true, true);
						GameCore.sprites[12]=GameCore.createSprite(5, 1, true, true);
						GameCore.sprites[8]=GameCore.createSprite(2, 1, true, true);
						GameCore.closePack();	
					break;
					default:
						System.gc();
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The counter moves on even when the step threw, so a failing step is not retried.
		if(GameCore.bufferReady==false)
		{
			if(++GameCore.fontIndex>GameCore.bonus)
				GameCore.bufferReady=true;

		}
	}

	/**
	 * Marks in loadedFlags which of the 12 sprite sets the current level's entities need, using
	 * the same record layout as parseEntities.
	 */
	public static void buildFlags()
	{
		for(int x=0;x<12;x++)
		{
			GameCore.loadedFlags[x]=0;
		}	
		// Only params[0] and params[4] are read, so one array is reused for every record.
		short[] params=new short[30];
		for(int z=0;z<GameCore.levelData.length;)
		{
			byte len=GameCore.levelData[z++];
			for(int iii=0;iii<len;iii++)
			{
				params[iii]=(short)((GameCore.levelData[z++]&0xFF) +((GameCore.levelData[z++]<<8)));
			}
			if(isSkipped(params[0])==false)
			{
				// mark the sprite sets this entity needs
				if(params[0]<GameCore.typeSprites.length && GameCore.typeSprites[params[0]]!=-1)
				{
					GameCore.loadedFlags[GameCore.typeSprites[params[0]]]=1;
				}
				// Types 4 and 19 also need a set chosen by params[4], through enemySprites or
				// platformSprites; a negative table entry means no extra set.
				if(params[0]==4)
				{
					if(params[4]<GameCore.enemySprites.length)
					{
						if(GameCore.enemySprites[params[4]]>=0)
							GameCore.loadedFlags[GameCore.enemySprites[params[4]]]=1;
					}
				}
				else if(params[0]==19)
				{
					if(params[4]<GameCore.platformSprites.length && GameCore.platformSprites[params[4]]>=0) 
					{
						GameCore.loadedFlags[GameCore.platformSprites[params[4]]]=1;
					}
				}
			}
		}	
	}

	/**
	 * Acts on the pending action code and then clears it; code 4 queues the next screen, 1 queues
	 * action 4, and 2 and 3 start loading with gameRunning set true or false. The result is always
	 * true.
	 */
	public static boolean handleState(boolean status)
	{	
		if(GameCore.actionTimer==4) // restart
		{
			GameCore.queueAction(GameCore.nextScreen);
		}
		else if(GameCore.actionTimer==1)	
		{
			GameCore.queueAction(4);
		}
		else if(GameCore.actionTimer==2)
		{  	
			GameCore.gameRunning=true;
			GameCore.startLoading=true;		
			GameCore.needsRedraw=true;
		}	
		else if(GameCore.actionTimer==3)
		{
			GameCore.gameRunning=false;
			GameCore.startLoading=true;		
			GameCore.needsRedraw=true;							
		}
		GameCore.actionTimer=0;
		return true;
	}

	/**
	 * Records the level and marker for saves, looks up the level name, and wraps and caches it in
	 * sprite slot 5 so it is ready before being drawn.
	 */
	public static void loadLevel(int levelId, int markerId, boolean curtain)
	{
		GameCore.playerMode=1;
		GameCore.levelShown=false;
		// keep track for saves
		GameCore.lastKey=levelId;
		GameCore.currentLevel=GameCore.getStringAt(levelId);
		GameCore.promptAnswer=markerId;
		// create the level name so its in the cache but not yet drawn to the screen
		GameCore.currentText=GameCore.sprites[5].wrapText(GameCore.currentLevel, 106);
		GameCore.sprites[5].cacheText(GameCore.currentText);
		GameCore.titleTextId=Sprite.nextId(); 
		GameCore.sprites[5].setOffset(0);
		GameCore.indexTable=GameCore.sprites[5].wrapText(GameCore.currentText, 116, 0);
		GameCore.needsRedraw=true;
	}

	/**
	 * Loads the persistent record "MC4". A missing, short or unflagged record is replaced by 13
	 * zeroed bytes, marked as a new game and written back with mode 0; otherwise the stored
	 * progress fields are copied into GameCore.
	 */
	public static void loadSaveData()
	{
		GameCore.saveData=null;
		try
		{
			GameCore.saveData=GameCore.loadRecord("MC4"); 
		} 
		catch (Exception e){e.printStackTrace();}
		// 0 - save flag, 1 for a saved game
		// 1 - sound flag
		// 2 - difficulty
		// 3-4 - score
		// 5-6 - current chapter
		// 7-8 - unlocked chapter
		// 9-10 - option level
		// 11-12 - quick save
		if(GameCore.saveData==null || GameCore.saveData.length<13 || GameCore.saveData[0]!=1)
		{
			GameCore.newGame=true;
			if(GameCore.saveData==null)
			{ 	
				GameCore.saveData=new byte[13];
			}
			else
			{
				// a corrupt save with the wrong size or bad data
				if(GameCore.saveData.length<13 || GameCore.saveData[0]!=1)
				{
					GameCore.saveData=null;
					GameCore.saveData=new byte[13];
				}
			}
			for(int x=0;x<13;x++)
			{
				GameCore.saveData[x]=0;
			}
			// overwrite with the current state
			writeSaveData(0);			
		}
		else
		{
			// Shorts are read at byte offsets 5, 9, 11, 7 and 3, as listed above; difficulty is
			// one byte at offset 2.
			GameCore.levelNumber=GameCore.getShort(GameCore.saveData, 5);
			GameCore.optionLevel=GameCore.getShort(GameCore.saveData, 9);
			GameCore.quickSave=GameCore.getShort(GameCore.saveData, 11); 
			// A stored level past the end of levelCodes is clamped to the last level.
			if(GameCore.levelNumber>=GameCore.levelCodes.length)
			{
				GameCore.levelNumber=GameCore.levelCodes.length-1;
			}
			GameCore.continueLevel=GameCore.levelNumber; 
			GameCore.unlockedLevels=GameCore.getShort(GameCore.saveData, 7);
			// Offset 7 holds an index into levelOrder; every levelOrder entry up to that index is
			// enabled. With a stored 2, entries 0, 1 and 2 are enabled and unlockedLevels becomes
			// levelOrder[2]+1.
			for(int x=0;x<GameCore.levelOrder.length;x++)
			{
				if(x<=GameCore.getShort(GameCore.saveData, 7))
				{
					GameCore.enabledFlags[GameCore.levelOrder[x]]=true;
				}
			}
			GameCore.unlockedLevels=1+GameCore.levelOrder[GameCore.getShort(GameCore.saveData, 7)];			
			GameCore.difficulty=GameCore.peekByte(GameCore.saveData, 2); 
			GameCore.score=GameCore.getShort(GameCore.saveData, 3);
			if(GameCore.quickSave!=0)
				GameCore.hasMap=true;
			else
				GameCore.hasMap=false;
		}
	}

	/**
	 * Puts progress back to a fresh game; enabledFlags entry 0 stays set, and the score is kept
	 * when the current screen is 7.
	 */
	public static void resetProgress()
	{
		GameCore.levelNumber=0;
		GameCore.unlockedLevels=1;
		GameCore.hasMap=false;
		GameCore.quickSave=0;
		GameCore.optionLevel=7;
		if(GameCore.currentScreen!=7)
		{
			GameCore.score=0;
		}
		GameCore.newGame=true;
		GameCore.difficulty=0;
		for(int x=1;x<GameCore.enabledFlags.length;x++)
		{
			GameCore.enabledFlags[x]=false;
		}
	}

	/**
	 * Copies fields into the 13-byte record and writes it as "MC4". Mode 0 writes the header
	 * fields, mode 1 settings and score, and modes 2 and 3 progress with the quick-save value. A
	 * write error is printed and not rethrown.
	 */
	public static void writeSaveData(int mode)
	{
		switch(mode)
		{
			case 0:
				GameCore.putByte(GameCore.saveData, 0, (byte)1);
				GameCore.putShort(GameCore.saveData, 5, (short)GameCore.levelNumber);
				GameCore.putShort(GameCore.saveData, 9, (short) GameCore.optionLevel);
				GameCore.putShort(GameCore.saveData, 7, (short)GameCore.unlockedLevels);
				// The second write to offset 7 replaces the first, so the stored value is
				// levelOrder[unlockedLevels-1].
				GameCore.putShort(GameCore.saveData, 7, (short)GameCore.levelOrder[GameCore.unlockedLevels-1]);
				GameCore.putByte(GameCore.saveData, 1, (byte)((GameCore.allSoundsOn==true)?1:0));
				GameCore.putByte(GameCore.saveData, 2, (byte)GameCore.difficulty);			
			break;
			case 1:
				GameCore.putByte(GameCore.saveData, 1, (byte)((GameCore.allSoundsOn==true)?1:0));
				GameCore.putByte(GameCore.saveData, 2, (byte)GameCore.difficulty);
				GameCore.putShort(GameCore.saveData, 3, (short)GameCore.score);
			break;
			case 3:
			case 2:
				GameCore.putShort(GameCore.saveData, 9, (short) GameCore.optionLevel);
				GameCore.putShort(GameCore.saveData, 5, (short)GameCore.levelNumber);
				GameCore.putShort(GameCore.saveData, 3, (short)GameCore.score);
				// quick save flag
				GameCore.putShort(GameCore.saveData, 11, (short)GameCore.quickSave);
				GameCore.putShort(GameCore.saveData, 7, (short)GameCore.unlockedLevels);
				GameCore.putShort(GameCore.saveData, 7, (short)GameCore.levelOrder[GameCore.unlockedLevels-1]);
			break;
		}		
		try
		{
			GameCore.saveRecord("MC4", GameCore.saveData);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Restarts the current level: modified tiles are reverted, entities and level state reset and
	 * music stopped. Then the level is rebuilt either from the quick-save buffer or, when
	 * nameDrawn is true or no save data exists, from the level's original records.
	 */
	public static void restoreLevel(boolean nameDrawn)
	{ 
		// reset tiles which have been modified back to the way they were on load
		for(int y=0;y<GameCore.changedTileCount;y++)
		{
			// Entries with any field at -1 are skipped; every entry that is applied is reset to -1
			// as it is used.
			if(GameCore.changedTileX[y]!=-1 && GameCore.changedTileY[y]!=-1 && GameCore.changedTileValue[y]!=-1)
			{
				setTile(GameCore.changedTileX[y],GameCore.changedTileY[y],GameCore.changedTileValue[y]);
				GameCore.changedTileX[y]=-1;
				GameCore.changedTileY[y]=-1;
				GameCore.changedTileValue[y]=-1;
			}
		} 
		GameCore.changedTileCount=0;
		clearEntities();
		resetState(false);
		if(GameCore.musicPlayer!=null)
			GameCore.stopSound();
		GameCore.musicPlayer=null; 
		GameCore.prepareEntities();
		Actor.paused=false;
		// restore from the quick save buffer
		if(nameDrawn==false && GameCore.hasSaveData()==true)
		{
			if(GameCore.hasSaveData()==true && GameCore.levelData!=null)
			{
				GameCore.levelCounter=GameCore.getShort(GameCore.saveBuffer, 0);
				GameCore.levelTotal=GameCore.getShort(GameCore.saveBuffer, 2);
				short entityCount=GameCore.getShort(GameCore.saveBuffer, 4);
				int ii=0;
				// Walks the same records as parseEntities, but only creates entities whose record
				// id (params[1]) appears in the save buffer, so entities absent from the save are
				// not recreated.
				while(ii<GameCore.levelData.length)
				{
					short[] params=new short[(GameCore.levelData[ii++]&0xFF)];
					for(int x=0;x<params.length;x++)
					{
						params[x]=(short)((GameCore.levelData[ii]&0xFF)|((GameCore.levelData[ii+1]&0xFF)<<8));
						ii+=2;
					}  
					short levelID=params[1];			
					// Offset 6 holds the hero's id; the hero's position, state, flags, health,
					// power and selected params are then restored from the header.
					if(levelID==GameCore.getShort(GameCore.saveBuffer, 6))
					{
						short entType=params[0];
						Actor heroEntity=Actor.create(entType, params);
						GameCore.player=(Hero)heroEntity;
						Hero.bounds[0]=0;
						Hero.bounds[1]=0;
						Hero.bounds[2]=GameCore.moveSpeeds[2];
						Hero.bounds[3]=GameCore.moveSpeeds[3];
						GameCore.player.params[9]=GameCore.getShort(GameCore.saveBuffer, 24);
						GameCore.player.params[10]=GameCore.getShort(GameCore.saveBuffer, 26);
						GameCore.player.params[11]=GameCore.getShort(GameCore.saveBuffer, 28);
						GameCore.player.health=GameCore.getShort(GameCore.saveBuffer, 22);
						GameCore.player.params[16]=GameCore.getShort(GameCore.saveBuffer, 30);
						GameCore.player.params[17]=GameCore.getShort(GameCore.saveBuffer, 32);
						GameCore.player.params[18]=GameCore.getShort(GameCore.saveBuffer, 34);
						GameCore.player.power=GameCore.getShort(GameCore.saveBuffer, 36);
						// Positions are saved in whole pixels, so shifting left 8 restores fixed
						// point with the fraction at zero.
						heroEntity.posX=GameCore.getShort(GameCore.saveBuffer, 8)<<8;
						heroEntity.posY=GameCore.getShort(GameCore.saveBuffer, 10)<<8;
						heroEntity.state=GameCore.getShort(GameCore.saveBuffer, 14);
						heroEntity.flags=GameCore.readIntAt(GameCore.saveBuffer, 16);
						short frame=GameCore.getShort(GameCore.saveBuffer, 20);
						short animation=GameCore.getShort(GameCore.saveBuffer, 12);
						if(heroEntity.type>=0 && heroEntity.type<100 && !Actor.isStatic(heroEntity.type))
						{
							heroEntity.setAnimation(animation, frame);
						}
					}
					// Entity record x starts at byte 46 + 16*x, so record 2 starts at 78: id, x,
					// y, animation, state, 4 bytes of flags, then frame. The scan stops at the
					// first matching record.
					for(int x=0;x<entityCount;x++)
					{
						int index=46+(x<<4);
						if(levelID==GameCore.getShort(GameCore.saveBuffer, index))
						{
							short entType=params[0];							
							Actor e=Actor.create(entType, params);
							// A type-0 entity found here has already been handled as the hero, so
							// the record scan stops.
							if(e.type==0)
								break;
							if(e.type==8)
							{
								// A type-8 entity with params[0] of 0 becomes the active NPC with
								// flag bit 4 set; one with a motion path gets a fresh path and
								// keeps its loaded position.
								if(e.params[0]==0)
								{
									Npc lc=(Npc)e;
									GameCore.activeNpc=lc;
									lc.flags|=4;
								}
								else if(e.params[9]!=-1)
								{
									e.path=null;
		      						e.path=new MotionPath();
									int category=MotionPath.getCategory(e.params[9]);
									e.path.load(category);
		      						e.path.init();
		      						break;
								}
							}
							e.posX=GameCore.getShort(GameCore.saveBuffer, index+2)<<8;
							e.posY=GameCore.getShort(GameCore.saveBuffer, index+4)<<8;
							e.state=GameCore.getShort(GameCore.saveBuffer, index+8);
							e.flags=GameCore.readIntAt(GameCore.saveBuffer, index+10);
							if(e.type==8 && e.params[0]==0)
							{
								Npc lc =(Npc)e;
								GameCore.activeNpc=lc;
								// A saved state of 4 on the active NPC is put back to 0.
								if(lc.state==4)
									lc.state=0;
							}
							short param2=GameCore.getShort(GameCore.saveBuffer, index+14);
							short param1=GameCore.getShort(GameCore.saveBuffer, index+6);
							if(e.type!=30 && e.type>=0 && e.type<100 && !Actor.isStatic(e.type)) 
							{
								e.setAnimation(param1, param2);
							}	
							break;
						}
					}
				}
				// The pool is sorted again once every record has been processed.
				GameCore.sortEntities(0);
				setState(0);
			} 
		}
		// otherwise load the level with its original configuration
		else
		{
			// The original-configuration path empties the entity pool and resets the save buffer
			// before parsing the level again.
			for(int x=0;x<50;x++)
			{
				Actor.pool[x]=null;
				Actor.poolCount=0;
			}
			initSaveBuffer();
			parseEntities(GameCore.levelData);
			GameCore.sortEntities(0);			
			if(GameCore.player!=null)
			{
				Hero.bounds[0]=0;
				Hero.bounds[1]=0;
				Hero.bounds[2]=GameCore.moveSpeeds[2];
				Hero.bounds[3]=GameCore.moveSpeeds[3];
				setState(0);
			}
		}

		// Level times are reset when the name was drawn; otherwise only the counter in
		// levelTimes[2] goes up.
		if(nameDrawn)
			GameCore.resetLevelTimes(); 			
		else
			GameCore.levelTimes[2]++;
	}

	/**
	 * Fills the quick-save buffer from the live level: a header with counters, entity count and
	 * the hero's state, then one 16-byte record per saved entity. An existing 4686-byte buffer is
	 * refilled with -1 rather than replaced.
	 */
	public static void saveLevelInfo()
	{  		
		if(GameCore.saveBuffer!=null && GameCore.saveBuffer.length==4686)
		{
			for(int x=0;x<GameCore.saveBuffer.length;x++)
			{
				GameCore.saveBuffer[x]=-1;
			}
		}
		else
		{
			initSaveBuffer();
		}
		new StringBuffer().append("Save Level Info:").append(GameCore.entityCount);
		GameCore.putShort(GameCore.saveBuffer, 0, (short)GameCore.levelCounter);
		GameCore.putShort(GameCore.saveBuffer, 2, (short)GameCore.levelTotal);
		// save the hero state first, then every entity in the pool
		GameCore.putShort(GameCore.saveBuffer, 4, (short)GameCore.entityCount);
		// Positions are stored in whole pixels (fixed point shifted down 8), so any fraction is
		// lost on restore.
		GameCore.putShort(GameCore.saveBuffer, 6, (short)GameCore.player.id);
		GameCore.putShort(GameCore.saveBuffer, 8, (short)(GameCore.player.posX>>8));
		GameCore.putShort(GameCore.saveBuffer, 10, (short)(GameCore.player.posY>>8));
		// Without a sprite, the hero is saved as state 1 with animation 0.
		if(GameCore.player.sprite!=null)
		{
			GameCore.putShort(GameCore.saveBuffer, 14, (short)GameCore.player.state);
			GameCore.putShort(GameCore.saveBuffer, 12, (short)GameCore.player.getAnimation());
		}
		else
		{
			GameCore.putShort(GameCore.saveBuffer, 14, (short)1);
			GameCore.putShort(GameCore.saveBuffer, 12, (short)0);
		}
		GameCore.writeInt(GameCore.saveBuffer, 16, GameCore.player.flags);
		GameCore.putShort(GameCore.saveBuffer, 20, (short)GameCore.player.frame);	
		GameCore.putShort(GameCore.saveBuffer, 22, (short)GameCore.player.health);	
		GameCore.putShort(GameCore.saveBuffer, 24, (short)GameCore.player.params[9]);
		GameCore.putShort(GameCore.saveBuffer, 26, (short)GameCore.player.params[10]);
		GameCore.putShort(GameCore.saveBuffer, 28, (short)GameCore.player.params[11]);
		GameCore.putShort(GameCore.saveBuffer, 30, (short)GameCore.player.params[16]);
		GameCore.putShort(GameCore.saveBuffer, 32, (short)GameCore.player.params[17]);
		GameCore.putShort(GameCore.saveBuffer, 34, (short)GameCore.player.params[18]);
		GameCore.putShort(GameCore.saveBuffer, 36, (short)GameCore.player.power);
		// Once the hero (type 0) is seen at index h, later entities are written one slot back to
		// close the gap, since the hero gets no record. With the hero at index 3, entity 4 lands
		// at 46+64-16 = 94, which is slot 3.
		int dummysCount=GameCore.entityCount;
		for(int ii=0;ii<GameCore.entityCount;ii++)
		{
			// each entity record takes 16 bytes
			int index=46+(ii<<4);
			if(ii>dummysCount)
			{
				index-=16;
			}
			if(GameCore.entities[ii]!=null && GameCore.entities[ii].type==0)
			{
				dummysCount=ii;
			}
			// Entities with id -1, with flag bit 0x8000 set, or of type 0 are not written, and
			// their slot keeps the -1 fill.
			if(GameCore.entities[ii]!=null && GameCore.entities[ii].id!=-1 && (GameCore.entities[ii].flags&0x8000)==0 && GameCore.entities[ii].type!=0)
			{
				GameCore.putShort(GameCore.saveBuffer, index, (short)GameCore.entities[ii].id);
				// A type 1 in state 10 is set to state 0 on the live entity before its state is
				// written.
				if(GameCore.entities[ii].type==1 && GameCore.entities[ii].state==10)
				{
					GameCore.entities[ii].state=0;
				}	
				int x=GameCore.entities[ii].posX>>8;
				int y=GameCore.entities[ii].posY>>8;
				GameCore.putShort(GameCore.saveBuffer, index+2, (short)x);
				GameCore.putShort(GameCore.saveBuffer, index+4, (short)y);
				GameCore.putShort(GameCore.saveBuffer, index+6, (short)GameCore.entities[ii].getAnimation());
				GameCore.putShort(GameCore.saveBuffer, index+8, (short)GameCore.entities[ii].state);
				GameCore.writeInt(GameCore.saveBuffer, index+10, GameCore.entities[ii].flags);
				GameCore.putShort(GameCore.saveBuffer, index+14, (short)GameCore.entities[ii].frame);
			} 
		} 
	}

	/**
	 * For a non-null target, saves the current camera state in arrivedFlag, stores the target and
	 * switches to camera state 8; a time of zero or less falls back to a follow speed of 5.
	 */
	public static void setTarget(Actor target, int time)
	{
		if(target!=null)
		{
			GameCore.arrivedFlag=GameCore.cameraState;
			GameCore.activeWeapon=target;
			GameCore.cameraState=8;
			// default delay when none is given
			if(time>0)
				GameCore.followSpeed=time;
			else
				GameCore.followSpeed=5;
		}
	}

	/**
	 * States 11 and above are ignored. Leaving state 3 clears the boss stage and defeat counts
	 * before the new state is set.
	 */
	public static void setState(int state)
	{
		if(state>=11)
			return;
		if(GameCore.cameraState==3)
		{
			GameCore.bossStage=0;
			GameCore.bossDefeats=0;	
		}
		GameCore.cameraState=state;
	}

	/**
	 * Stores tile-1 so getTile reads the same tile back; setTile(3, 2, 5) on a grid 20 wide writes
	 * 4 at index 43. Out-of-range cells are left alone and give false.
	 */
	public static boolean setTile(int x, int y, int tile)
	{
		if(x>=0 && x<GameCore.moveSpeeds[0] && y>=0 && y<GameCore.moveSpeeds[1])
		{
			GameCore.mapData[x+(y*GameCore.moveSpeeds[0])]=(byte)(tile-1); 
			return true;
		}
		return false;
	}
}
