import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable
{
	private static long frameStartTime;
	public static int screenId;
	public static int curInput;
	private static int pendingAction;
	private static boolean actionQueued;
	
	private static boolean pendingRedraw;
	
	private static int frameTicks;
	private static int elapsedTicks;
	
	public static int cameraMode;
	public static boolean blinkOn;
	
	public static int phase;
	public static int nextScreen;
	public static int fontIndex;
	
	public static boolean animating;
	public static int actionTimer;
	
	private static int[] layoutA;
	private static int[] layoutB;
	
	private static int[] layoutC;
	
	
	public static boolean gameRunning;
	private static boolean fireHeld;
	public static int playerMode;
	public static String currentLevel;
	public static int difficultyFlag;
	public static boolean bonusEnabled;
	
	public static byte[] fileBuffer;
	private static boolean deathFlag;
	public static final int[] angleTable;

	public static final int[] blockCounts;
	
	private static boolean forceRedraw;
	public static int counter;
	
	public static boolean hasMap;
	
	public static int levelTotal;
	
	private static boolean loadingFlag;
	private static boolean actionPending;
	
	static Image backgroundImage;
	
	
	static Graphics backBuffer;
	static int drawCount;
	
	public static boolean[] enabledFlags;
	public static int frameDelay2;
	
	public static Image[] images;
	public static Sprite[] sprites;
	public static Animator currentScene;
	public static Sprite[] spriteSheets;
	public static boolean needsRedraw;
	private static int idleTicks;
	
	public static int currentLevel3;
	public static int cursorCol;
	
	public static int[] boundsMax;
	
	static int dialogIndex;
	static int dialogCount;
	static int dialogTimer;
	static int dialogPage;
	private static int dialogSpeed;
	static int dialogStep;
	private static int dialogLineCount;
	private static int dialogCharIndex;
	private static int[] cheatKeysOpen;
	private static int[] cheatKeysClose;
	private static boolean cheatArmed;
	private static int cheatPos;
	private static boolean buttonPressed;
	private static String cheatMessage;
	private static int menuMessageTimer;
	
	public static int[][] channelBindings;
	
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	
	public static Graphics screenGraphics = null;
	private static Graphics hudGraphics = null;
	
	private static Graphics canvasGraphics =null;
	
	static boolean mirrored;
	private static int fpsCounter;
	private static long frameStart;
	
	static boolean canResume;
	private static int screenWidth = 128;
	
	private static int screenHeight = 160;
	
	private static Display display;
	private static boolean initialized;
	
	
	private static MIDlet midlet;
	private static int frameDelay = 90;
	private long lastFrameTime;
	static int animTick;
	private static long idleStart;
	private static int accumTime;
	static int frameIndex;
	
	private static int lastScoreDelta;
	private static int lastLevelDelta;
	private static int lastLivesDelta;
	private static int lastCoinDelta;
	private static int lastAmmoDelta;
	private static int fadeTimer;
	
	static final int maxFrames;
	private static Random random;
	static int pointX;
	static int pointY;
	
	private static int[] sineTable;
	private static int[] angleIndexTable;
	
	
	private static int angleScale;
	private static int angle90;
	private static int angle180;
	private static int angle270;
	private static int angle360 ;
	static int[][] gridCells;
	
	
	private static String currentResource;

	private static InputStream resourceStream;

	private static int loadMode;

	private static byte[] embeddedData;
	private static int dataOffset;
	private static int readLimit;
	
	private static short chunkDataEnd;
	private static int[] chunkSamples;
	private static short chunkCount;
	private static short[] chunkOffsets;
	private static int chunkIndex;
	
	
	
	private static int inputLockTimer;
	private static boolean inputEnabled;

	private static byte[] skipBuffer;

	private static byte[][] levelBytes;
	
	
	public static boolean matchesCode(int count, String flag) 
	{
		// Otherwise true when a row has count first and flag's index second.
		if (flag == "")
			return false;
		
				
		for(int i = 0; i < channelBindings.length; i++)
			
		 if((channelBindings[i][0] == count) &&
				 (channelBindings[i][1] == GameWorld.indexOfString(flag)))
				 
			 
			 return true; 
		
		return false; 
	}

	
	public static void cacheClip()
	{
		// Valid only after paint has assigned screenGraphics.
		clipX = screenGraphics.getClipX();
		clipY = screenGraphics.getClipY();
		clipW = screenGraphics.getClipWidth();
		clipH = screenGraphics.getClipHeight();
	}
	

	
	
	protected final void startGame()
	{
		// Negative fpsCounter means stopped; a call while the loop runs does nothing.
		if(fpsCounter >= 0)
			return;
		
		screenWidth  = 128;
		screenHeight = 160;
		
		long l;
		if(random == null)
			random = new Random(l = System.currentTimeMillis());
		else
			random.setSeed(l = System.currentTimeMillis());
		
		
		fpsCounter = 0;
		
		new Thread(this).start();	
	}
	
	protected static void initAudio()
	{
		// mirrored is the pause flag; the guard keeps Animator.pause to one call.
		if(!mirrored)
		{
			mirrored = true;
			Animator.pause();
		}
	}
	
	protected final void resumeGame()
	{
		if(mirrored)
		{
		
			// Resetting every time base to now keeps the paused span out of the next frame's
			// animTick.
			idleStart = frameStart = lastFrameTime = System.currentTimeMillis();
			mirrored = false;
			
			enterFullScreen();
			
			canResume  =true;	
			// Skipped while a paint is in progress.
			if(!initialized)
				repaint();
			
			resetFrameCounters();
		}
	}

	public void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
	}	
		
	private void enterFullScreen()
	{
		setFullScreenMode(true);
		if ((display != null) && (display.getCurrent() != this))
			display.setCurrent(this);
	}

	protected static final void stopGame()
	{
		// Ends the run loop, which then destroys the MIDlet.
		fpsCounter = -1;
	}




	public void run() {
		try {
			enterFullScreen();
			initialized = false;

			while (fpsCounter >= 0) {
				if (mirrored) {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
					continue;
				}

				repaint();
				serviceRepaints();

				idleTicks++;

				// frameStartTime starts at 0, so the first pass always sees a huge gap and runs
				// this once.
				long deltaTime = System.currentTimeMillis() - frameStartTime;
				frameStartTime = System.currentTimeMillis();
				// a long gap means the app was suspended
				if (deltaTime > 3000L) {
					hideNotify();
					showNotify();
				}

				// Message 3 runs while curInput still holds the outgoing screen; the new one then
				// gets message 0 with its counters reset.
				if (actionQueued) {
					processMessage(3);
					actionQueued = false;
					pendingRedraw = true;
					screenId = curInput;
					curInput = pendingAction;
					pendingAction = -1;
				}

				if (pendingRedraw) {
					pendingRedraw = false;
					frameTicks = 0;
					elapsedTicks = 0;
					processMessage(0);
				}

				// A nonzero latch restarts dialogCharIndex, which then counts frames since that
				// latch.
				if (dialogIndex != 0) {
					dialogLineCount = dialogIndex;
					dialogCharIndex = 0;
				}
				dialogCharIndex++;

				// dialogSpeed counts frames that the same nonzero value has persisted, starting
				// from -1 on a change.
				if (dialogPage != dialogTimer) {
					dialogSpeed = -1;
				}
				if (dialogPage != 0) {
					dialogSpeed++;
				}
				dialogPage = dialogTimer;

				// Bits in dialogStep are masked out, and both accumulators restart at zero each
				// pass.
				dialogIndex = dialogCount & ~dialogStep;
				dialogTimer = dialogTimer & ~dialogStep;
				dialogCount = 0;
				dialogStep = 0;

				// key sequence that opens and closes the cheat menu
				cheatInput: {
					if (GameWorld.isHeld(262144)) {
						if (buttonPressed) {
							handleMenuAction(0);
						}
					} else if (GameWorld.isHeld(524288)) {
						if (buttonPressed) {
							for (int i = 0; i < cheatKeysClose.length; i++) {
								if ((dialogLineCount & cheatKeysClose[i]) != 0) {
									handleMenuAction(i);
									break cheatInput;
								}
							}
							cheatArmed = false;
							buttonPressed = false;
							cheatMessage = "Close Cheat";
							menuMessageTimer = 30;
						} else {
							// Arming exits the block, so the arming press is not taken as the
							// first sequence key.
							cheatArmed = true;
							cheatPos = 0;
							break cheatInput;
						}
					}

					if (cheatArmed) {
						if (GameWorld.isHeld(cheatKeysOpen[cheatPos])) {
							cheatPos++;
							if (cheatPos >= cheatKeysOpen.length) {
								buttonPressed = true;
								cheatArmed = false;
								cheatPos = 0;
								cheatMessage = "Open Cheat";
								menuMessageTimer = 30;
							}
						} else if (dialogIndex != 0) {
							cheatArmed = false;
							cheatPos = 0;
						}
					}
				}

				if (gameRunning) {
					if (playerMode == 1) {
						if (GameWorld.isHeld(3332)) {
							needsRedraw = true;
							// startTask(16) fires only when difficultyFlag actually changes.
							if (GameWorld.isHeld(1028)) {
								if (difficultyFlag == 0) {
									startTask(16);
								}
								difficultyFlag = 1;
							} else {
								if (difficultyFlag == 1) {
									startTask(16);
								}
								difficultyFlag = 0;
							}
						}
						if (GameWorld.isHeld(12368)) {
							needsRedraw = true;
							if (GameWorld.isHeld(4112)) {
								if (difficultyFlag == 0) {
									startTask(16);
								}
								difficultyFlag = 1;
							} else {
								if (difficultyFlag == 1) {
									startTask(16);
								}
								difficultyFlag = 0;
							}
						}
					}

					if (GameWorld.isHeld(49184)) {
						if (difficultyFlag == 1) {
							startTask(15);
						} else {
							startTask(14);
						}
						actionTimer = 3;
						fireHeld = true;
					}

					if (playerMode == 1 && bonusEnabled) {
						if (GameWorld.isHeld(65536)) {
							startTask(14);
							actionTimer = 3;
						}
					}

					GameWorld.handleState(true);
					// If handleState ended the game, message 1 runs in the same frame.
					if (!gameRunning) {
						processMessage(1);
					}
				} else {
					processMessage(1);
				}

				frameTicks++;
				elapsedTicks += animTick;
				// The forced redraw after resume lasts a single frame.
				canResume = false;

				long rem = System.currentTimeMillis();
				lastFrameTime = Math.min(lastFrameTime, rem);
				// With frameDelay 90 and 30 ms spent, it sleeps 60; past 90 it still sleeps 1 ms.
				rem = (long) frameDelay - (rem - lastFrameTime);
				Thread.sleep(Math.max(1L, rem));
				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception ignored) {
			fpsCounter = -1;
		}
		// Reached after stopGame and after any exception, so the MIDlet is always destroyed.
		levelBytes = null;
		System.gc();
		midlet.notifyDestroyed();
	}
	
	public void paint(Graphics g)
	{
	
		canvasGraphics = g;
		
		// Skips while paused or while a paint is already under way; the flag is cleared at the
		// end.
		if((!mirrored) && (!initialized))
			initialized = true;
		else 
			return;

		lastScoreDelta = 0;
		lastLevelDelta = 0;
		lastCoinDelta = 0;
		lastAmmoDelta = 0;
		if (fadeTimer > 0)
		{
			// Integer.MAX_VALUE holds the fade indefinitely. It counts down by the previous
			// frame's animTick.
			if (fadeTimer != Integer.MAX_VALUE)
				fadeTimer -= animTick;
			resetFrameCounters();
		}

		frameStart = System.currentTimeMillis();
		// Clamped to 0..1000, so a 2500 ms stall counts as 1000.
		animTick = (int)(frameStart - idleStart);
		if(animTick < 0)
			animTick = 0;
		if(animTick > 1000)
			animTick = 1000;
		
		idleStart = frameStart;
		accumTime += animTick;
		frameIndex++;
	
		

		try
		{
			hudGraphics = g;
						
			screenGraphics = g;
			if (gameRunning)
			{
				if ((needsRedraw) || (canResume))
				{
					processMessage(2);
					redrawOverlay();
				}
			} 
			else
			{
				processMessage(2);
			        setCurrentClip(0, 0, 128, 160);
				drawSoftKeys();
			}
			if (cheatMessage != null) 
			{
				// The message lasts as many painted frames as menuMessageTimer holds.
				if (menuMessageTimer <= 0) 
					cheatMessage = null;
				else
				{
					menuMessageTimer--;	
					screenGraphics.setColor(-16777216);
				}
			}
		
			

		} catch (Exception e)
		{
			fpsCounter = -1;
		}
		
		initialized = false;
		
		canvasGraphics = null;
	}
	

	private static void resetFrameCounters() {
		lastScoreDelta = 0;
		lastLevelDelta = 0;
		lastLivesDelta = 0;
		lastCoinDelta = 0;
		lastAmmoDelta = 0;
	}
	
	
	private static void  loadLevel(String nameSpace, int startShift, int levelCount)
	{
		openResource(nameSpace);
	
		// Entry 0 becomes the sine table; entry 1 is read and dropped.
		sineTable = (int[])readObjectAt(0);
		
		readObjectAt(1);	
	
		releaseResource();
		
	}
	
	
	static int randomRange(int a, int b) {
		if (a == b)
			return b;	
		
		
		int c = random.nextInt();
		if (c < 0)
			c = -c;
			
		// a = 3, b = 7, c = -10 gives 3 + 10 % 4 = 5.
		return a + c % (b - a);
	
		
	}

	static final int angleToTable(int _angle) {
		return _angle * angleScale / 360;
	}

	
	static final int tableToAngle(int v) {
		// Assumes 256 steps per turn: 64 gives 90.
		return (v * 360) >> 8;
	}

	
	static final int cosine(int _a) {
		return sine(angle90 - _a);
	}

	
	// quarter-wave table lookup, mirrored into the other quadrants
	static int sine(int _angle)
	{
		if (_angle < 0)
			_angle = -_angle;
		// The mask needs angle360 to be a power of two. sineTable must hold entries 0..angle90 and
		// be loaded first.
		_angle &= angle360 - 1;
		
		if (_angle <= angle90)
			return sineTable[_angle];
		
		if (_angle < angle180)
		{
			final int a = angle180 - _angle;
			return -sineTable[a];
		}
		if (_angle <= angle270)
		{
			final int a = _angle - angle180;
			return -sineTable[a];
		}
		final int a = angle360 - _angle;
		return sineTable[a];
	}

	private static int tangent(int _a) {
		final int so = sine(_a);
		// Returns cosine over sine in 8.8 (equal values give 256), or Integer.MAX_VALUE when the
		// sine is 0.
		if (so == 0)
			return Integer.MAX_VALUE;
		final int co = cosine(_a);
		return (co << 8) / so;
	}

	
	private static int binarySearchAngle(int mxCnt, int mxAng, int xa) {
		// Bisects until the bounds are adjacent, then returns one of them.
		while (mxCnt + 1 < mxAng) {
			final int angle = mxCnt + mxAng >> 1;
			if (xa > tangent(angle))
				mxCnt = angle;
			else
				
				mxAng = angle;
		}
		if (xa >= tangent(mxAng))
			return mxAng;
		return mxCnt;
	}

	
	// table-based angle of the vector (dx, dy), split by octant
	static int lookupAngle(int dx, int dy) {
		if (angleIndexTable == null)
		{
			// Built once, on the first call, with maxFrames + 1 entries.
			angleIndexTable = new int[maxFrames + 1];
			for (int n = 0; n < maxFrames + 1; n++)
				angleIndexTable[n] = maxFrames > 0 ? (n > 0 ? binarySearchAngle(0, angle90, n * maxFrames / maxFrames)
						: n == 0 ? 0
								: binarySearchAngle(angle270, angle360, n * maxFrames / maxFrames))
						: (maxFrames == 0 ? (n > 0 ? angle90 : n == 0 ? 0 : angle270)
								: n > 0 ? binarySearchAngle(angle90, angle180, n * maxFrames / maxFrames)
										: n == 0 ? angle180
												: binarySearchAngle(angle180, angle270, n * maxFrames / maxFrames));
				
				
		}
		if (dx == 0) {
			// A zero vector returns 0.
			if (dy > 0)
				return angle90;
			if (dy == 0)
				return 0;
			return angle270;
		}
		if (dx > 0) {
			if (dy >= 0) {
				if (dx >= dy)
					return angleIndexTable[dy * maxFrames / dx];
				return angle90 - angleIndexTable[dx * maxFrames / dy];
			}
			final int ydneg = -dy;
			if (dx >= ydneg)
				return angle360 - angleIndexTable[ydneg * maxFrames / dx];
			return angle270 + angleIndexTable[dx * maxFrames / ydneg];
		}
		final int xdneg = -dx;
		if (dy >= 0) {
			if (xdneg >= dy)
				return angle180 - angleIndexTable[dy * maxFrames / xdneg];
			return angle90 + angleIndexTable[xdneg * maxFrames / dy];
		}
		final int ydneg = -dy;
		if (xdneg >= ydneg)
			return angle180 + angleIndexTable[ydneg * maxFrames / xdneg];
		return angle270 - angleIndexTable[xdneg * maxFrames / ydneg];
	}

	private static final int dotProduct(int f, int x, int g, int y, int h,
			int z) {
		return (f * h + (x * 2) * y + g * z) / 65536;
	}

	
	// quadratic Bezier point at parameter s (0..maxFrames), result in pointX/pointY
	static void blendPoint(int f, int y, int h, int a, int g, int b, int s) {
		// The three weights sum to maxFrames squared, so the division by 65536 leaves the curve
		// unscaled only when maxFrames is 256. Coordinate times 65536 must fit an int.
		final int psint = s * s;
		final int ls = maxFrames - s;
		final int lssubs = ls * ls;
		final int lssubsint = ls * s;
		pointX = dotProduct(f, h, g, lssubsint, lssubs, psint);
		pointY = dotProduct(y, a, b, lssubsint, lssubs, psint);
	}

	
	
	// 8.8 fixed-point multiply with rounding
	private static int fixedMul(int a, int b) {
		// Adding 128 (half of 256) rounds: 384 * 512 gives 768, so 1.5 * 2.0 = 3.0.
		return (int) (((long) a * b + 128L) >> 8);
	}

	
	// 8.8 fixed-point divide with rounding
	private static int fixedDiv(int a, int b) {
		// Rounds to nearest by dividing at twice the scale, adding one and halving: 3 and 2 give
		// 384, which is 1.5 in 8.8.
		final int r = ((int) ((((long) a << 8) << 1L) / b + 1L)) >> 1;
		return r;
	}

	// clips the line through two points to a rectangle; endpoints go to gridCells
	static int segmentIntersect(int x0, int y0, int x1, int y1, int left,
			int top, int right, int bottom) {
		// right and bottom arrive as width and height and become edges here.
		right+=left;
		bottom+=top;
		int p0x;
		int p0y;
		int p1x;
		int p1y;
		int dx = x0 - x1;
		if (dx == 0) {
			if (x1 < left || x1 > right)
				return 0;
			p0x = x1;
			p0y = top;
			p1x = x1;
			p1y = bottom;
		} 
		else {
			// Integer deltas give an 8.8 slope: a rise of 1 over 2 gives 128. A slope under half a
			// step rounds to 0 and is handled as horizontal at y1.
			final int slope = fixedDiv(y0 - y1, x0 - x1);
			if (slope == 0) {
				if (y1 < top || y1 > bottom)
					return 0;
				p0x = left;
				p0y = y1;
				p1x = right;
				p1y = y1;
			} 
			else {
				final int c = -fixedMul(slope, x1) + y1;
				p0x = left;
				p0y = fixedMul(slope, left) + c;
				if (p0y < top || p0y > bottom) {
					p0y = p0y < top ? top : bottom;
					// Dividing an integer by the 8.8 slope yields a plain integer x.
					p0x = fixedDiv(c - p0y, -slope);
					if (p0x < left || p0x > right)
						return 0;
				}
				p1x = right;
				p1y = fixedMul(slope, right) + c;
				if (p1y < top || p1y > bottom) {
					p1y = p1y < top ? top : bottom;
					p1x = fixedDiv(c - p1y, -slope);
					if (p1x < left || p1x > right)
						return 0;
				}
			}
		}
		gridCells[0][0] = p0x;
		gridCells[0][1] = p0y;
		gridCells[1][0] = p1x;
		gridCells[1][1] = p1y;
		// 0 means no hit, 4 two distinct points, and 2 a single touching point.
		return (p0x != p1x || p0y != p1y) ? 4 : 2;
	}


	static final int absValue(int a) {
                return Math.abs(a);
        }

        static final int minValue(int a, int b) {
                return Math.min(a, b);
        }


	private static void fillSampleBuffer() 
	{
		
		int n;
		// The entry count is the gap to the next chunk's first offset, or to chunkDataEnd for the
		// last chunk. One extra value gives every entry an end bound: offsets 0 and 40 with end 70
		// give chunk 1 thirty entries and 31 values.
		if (chunkIndex == chunkCount - 1)
		{
			n = chunkDataEnd - chunkOffsets[chunkIndex];
		}
		else
		{
			n = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
		}
		chunkSamples = new int[n + 1];
		for (int i = 0; i < n + 1; i++)
			chunkSamples[i] = readInt();
	}


	static final void openResource(String nameSpace) {
		String path = nameSpace;
		loadMode = 1;
		String newResource = path;
		// The same name as the open resource does nothing; a null name always reopens.
		if (currentResource == null || newResource == null
				|| newResource.compareTo(currentResource) != 0) {
			releaseResource();
			currentResource = newResource;
			embeddedData = null;
			dataOffset = 0;
			
			resourceStream = openStream(currentResource);
		
			// Header order is the total entry count, the chunk count, one start offset per chunk,
			// then chunk 0's position table.
			chunkDataEnd = (short) readShort();
			
			chunkOffsets = new short[chunkCount = (short) readShort()];
			
			for (int i = 0; i < chunkCount; i++)
				chunkOffsets[i] = (short) readShort();
			
			chunkIndex = 0;
	
			fillSampleBuffer();
	
		}
		
		return;
	}

	private static InputStream openStream(String nameSpace) {
		String namespace = nameSpace;
		// Mode 3 reads embeddedData from dataOffset, mode 1 loads a class resource, and any other
		// mode returns null.
		InputStream inputStream = null;
		if (loadMode == 3)
			inputStream = new ByteArrayInputStream(embeddedData, dataOffset,
					embeddedData.length - dataOffset);
		else if (loadMode != 2 && loadMode == 1)
			inputStream = "".getClass().getResourceAsStream(namespace);
		return inputStream;
	}

	static final void releaseResource() {
		closeCurrentStream();
		if (loadMode == 3)
			embeddedData = null;
		
		
		System.gc();
		
		
		return;
	}

	private static final void closeCurrentStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception exception) {
			}
			resourceStream = null;
		}
		// Positions restart with each stream.
		readLimit = 0;
	}

	
	// positions the stream at the given entry and returns its remaining length
	static int seekChunk(int offset) 
	{
		int newChunkIndex;
		// Picks the last chunk whose first offset is at or below offset, so chunkOffsets must
		// rise. An offset below chunkOffsets[0] leaves the index at -1.
		for (newChunkIndex = chunkCount - 1; newChunkIndex >= 0 && chunkOffsets[newChunkIndex] > offset; newChunkIndex--)
			/* empty */;
		if (chunkIndex != newChunkIndex) 
		{
			chunkIndex = newChunkIndex;
			releaseResource();
			if (chunkIndex == 0) 
			{
				// currentResource is cleared so openResource cannot treat this as a same-name
				// call. It then rereads the header and chunk 0's table.
				String path = currentResource;
				currentResource = null;
				openResource(path);
			}
			else 
			{
				// Later chunks are separate resources named base + "." + index, each starting with
				// its own position table.
				resourceStream = openStream(new StringBuffer()
						.append(currentResource).append(".").append(chunkIndex)
						.toString());
				
				fillSampleBuffer();
			}
		}
		else if (resourceStream == null) {
			if (chunkIndex == 0) {
				String path = currentResource;
				currentResource = null;
				openResource(path);
			}
			else 
			{
				resourceStream = openStream(new StringBuffer()
						.append(currentResource).append(".").append(chunkIndex)
						.toString());
			}
		}
		// Entries i and i+1 of chunkSamples bound the entry's bytes. With values 10 and 25 the
		// read starts at byte 10, the first byte goes to inputLockTimer, and 14 is returned.
		int relOffset = offset - chunkOffsets[chunkIndex];
		int startPos = chunkSamples[relOffset];
		int bytesToRead = chunkSamples[relOffset + 1] - chunkSamples[relOffset];
		int skipBytes = startPos;
		// readLimit counts bytes consumed since the stream opened. A start behind it forces a
		// reopen and a skip from zero; otherwise only the gap is skipped.
		if (readLimit != skipBytes) {
			if (readLimit > skipBytes) {
				closeCurrentStream();
				if (chunkIndex == 0)
					resourceStream = openStream(currentResource);
				else {
					resourceStream = openStream(new StringBuffer()
							.append(currentResource).append(".")
							.append(chunkIndex).toString());
				}
			} else
				skipBytes -= readLimit;
			skipBytes(skipBytes);
		}
		inputEnabled = false;
		if (bytesToRead > 0) {
			// The entry's first byte is kept in inputLockTimer and excluded from the returned
			// length.
			inputLockTimer = readByte() & 0xff;
			bytesToRead--;
		}
		return bytesToRead;
	}

	static final byte[] readChunk(int offset) {
		int length = seekChunk(offset);
		byte[] is = new byte[length];
		readFully(is, 0, is.length);
		return is;
	}

	private static void skipBytes(int nBytes) {
		if (nBytes == 0)
			return;
		if (loadMode == 3) {
			readLimit += nBytes;
			// skip may move fewer bytes than asked, hence the loop.
			try {
				
				int i = nBytes;
				while (i > 0) {
					int n = (int) resourceStream.skip(i);
					i -= n;
				}
			} catch (Exception exception) {
			}
		} else {
			// Other modes discard bytes through a 256-byte scratch buffer.
			if (skipBuffer == null)
				skipBuffer = new byte[256];
			while (nBytes > 256) {
				readFully(skipBuffer, 0, 256);
				nBytes -= 256;
			}
			if (nBytes > 0)
				readFully(skipBuffer, 0, nBytes);
		}
	}

	private static int readByte() {
		int b = 0;
		try {
			// Read errors give 0; end of stream gives -1. Every call counts toward readLimit.
			b = resourceStream.read();
		} catch (Exception e) {
		}
		readLimit++;
		return b;
	}

	// little-endian 16-bit value
	private static int readShort() {
		// Low byte first: bytes 0x34, 0x12 give 0x1234. Callers cast to short, so values above
		// 32767 turn negative.
		return (readByte() & 0xff) | (readByte() & 0xff) << 8;
	}
}
