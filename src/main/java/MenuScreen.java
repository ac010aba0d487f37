/*
 * Turns pointer events into simulated key presses for the game canvas. The three pointer callbacks
 * rotate each raw point a quarter turn, store it with a hit state (2 press, 0 drag, 1 release) and
 * forward it to InputHandler. Once per frame, update() notices game-state changes and rebuilds
 * three kinds of touch targets: fourteen key-bound button rectangles, list rows kept in a command
 * queue, and board items. It then hit-tests the stored point against them and drives the canvas
 * through pressKey and releaseKey. In state 16 a circular pad maps the pointer angle to a number
 * key, and taps on fixed rectangles feed a digit-code buffer.
 */
import javax.microedition.lcdui.*;

public final class MenuScreen {

	/**
	 * Incremented on every press and release and zeroed at the end of update(). A type-0 button
	 * released while this is above zero fires its key; otherwise the release only lets the key go.
	 */
	private int clickCount = 0;

	private int releaseCount = 0;

	/**
	 * Game state seen by the previous update(). It starts at -1 and lastSubState also starts at -1
	 * while the computed sub-state is only ever 0 or 1, so the first update() always counts as a
	 * change and builds a layout.
	 */
	private int lastGameState = -1;

	private int lastSubState = -1;

	private int lastSelection = -1;

	private boolean stateChanged = true;

	/**
	 * One flag per row of buttons. markPendingKey sets a flag right after a touch presses that
	 * row's key, and the next update() releases the key and clears the flag, so a tap gives a
	 * press that lasts exactly one frame.
	 */
	private boolean[] pendingKeys = new boolean[14];

	private boolean pendingRedraw = false;

	/**
	 * The row index is the lookup used everywhere: rows 0 to 9 carry KEY_NUM0 to KEY_NUM9, so
	 * setButtonRect(5, ...) places the key-5 target. Rows 12 and 13 are placed only by
	 * updateSoftKeys. A state change zeroes every column except the key code, so the key codes
	 * survive. Trigger type 0 holds the key while touched, type 1 fires on release, and type 2
	 * fires on press.
	 */
	private int[][] buttons = {
			// x, y, width, height, keyCode, state (0 off, 1 on, 2 pressed), triggerType, unused
			{ -1, -1, -1, -1, Canvas.KEY_NUM0, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM1, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM2, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM3, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM4, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM5, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM6, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM7, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM8, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_NUM9, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_POUND, 0, 0, 0 },
			{ -1, -1, -1, -1, Canvas.KEY_STAR, 0, 0, 0 },
			{ -1, -1, -1, -1, -6, 0, 0, 0 },
			{ -1, -1, -1, -1, -7, 0, 0, 0 } };

	/**
	 * Index of the button hit most recently. setHoverIndex sets it together with hitFrames = 1.
	 * The next processTouchInput counts hitFrames down to 0 and resets this to -1, so
	 * isButtonPressed can still report a button for one frame after its release.
	 */
	private int lastHitIndex = -1;

	private int hitFrames = 0;

	/**
	 * Set true while a press or drag rests on a command row, and false when the release lands on
	 * the row that was selected.
	 */
	public static boolean touchHeld = false;

	private int commandCount;

	/**
	 * Five ints per command: x, y, width, height and the key code to fire. addCommand stops at 20
	 * entries, which is exactly the 100 slots here.
	 */
	private int[] commandQueue = new int[100];

	/**
	 * Command row under the pointer during a press or drag, or -1. A release fires the row's key
	 * only if it lands on this same row.
	 */
	private int selectedIndex;

	/**
	 * Six ints per item: key, x, y, width, height, flags. Flag bit 1 means the slot is in use
	 * (startGame reuses a slot where it is clear), bit 2 means the item is touchable, and bit 4
	 * means it is touched this frame. Twenty items fill the 120 slots.
	 */
	private int[] itemData = new int[120];

	private int itemCount = 0;

	/**
	 * hitState as last handled by updateFrame. Only the -1 case reads it, so the touched bits are
	 * cleared once after a touch ends rather than on every idle frame.
	 */
	private int prevHitState = -9999;

	/**
	 * Pointer copies used by computeSector. -9999 means no pointer has been recorded yet.
	 */
	private int pointerX = -9999;

	private int dragStartX = -9999;

	private int pointerY = -9999;

	private int dragStartY = -9999;

	/**
	 * Index of the item touched in this frame's updateFrame, or -1. update() compares it with
	 * lastHoverIndex to detect leaving an item.
	 */
	private int hoverIndex = -1;

	private int lastHoverIndex = -1;

	/**
	 * Holds the key of the item under a release, not its index. update() fires releaseSelection
	 * when this is non-negative and then resets it to -1.
	 */
	private int pendingHoverIndex = -1;

	/**
	 * Stays at -9999 until a press or drag first lands on an item. That first hit records the drag
	 * start, so the deltas measure distance from the first contact. A release sets them back to
	 * -9999.
	 */
	private int dragDeltaX = -9999;

	private int dragDeltaY = -9999;

	private boolean touchPending = false;

	private long holdTicks = 0;

	/**
	 * Latches after item 991 is touched, so GameCanvas.bonusFlag is raised once per touch.
	 * Releasing over item 991 clears the latch.
	 */
	private boolean bonusCollected = false;

	/**
	 * Soft-key visibility set by setSoftKeyVisibility and turned into rows 12 and 13 by
	 * updateSoftKeys. showTitle moves the back target from the bottom-left corner to the top-right
	 * corner.
	 */
	private boolean showBack = false;

	private boolean showNext = false;

	private boolean showTitle = false;

	/**
	 * Three keys per quadrant, at bases 0, 3, 6 and 9, ordered from a mostly horizontal offset to
	 * a mostly vertical one. computeSector adds 0, 1 or 2 to a base after folding the offset into
	 * the first quadrant. For example, base 0 yields KEY_NUM6, then KEY_NUM9, then KEY_NUM8.
	 */
	private static int[] sectorTable = { Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM8,
			Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM2,
			Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM6 };

	/**
	 * True only after startGame has placed the pad item. applySelection and releaseSelection
	 * return at once while it is false, and every state change clears it.
	 */
	public static boolean boardActive = false;

	/**
	 * Pad key computed in the current frame, or -1 (computeSector's dead zone gives -9999).
	 * getSelectedDigit reads it.
	 */
	private static int touchKey = -1;

	/**
	 * Pad key the code is currently holding down, or -1. applySelection compares it with touchKey
	 * so that a key is released before a different one is pressed.
	 */
	private static int activeTouchKey = -1;

	/**
	 * startGame sets this to 0. applySelection only acts when it is 0, and releaseSelection only
	 * computes and taps a key when it is not 0.
	 */
	private static int touchPhase = -1;

	private static boolean hintFlag = false;

	/**
	 * Toggled by code 13131. Every other code in applyCheat is ignored while this is false.
	 */
	private static boolean cheatEnabled = false;

	public static boolean numberKeysActive = false;

	/**
	 * Digits entered on the level keypad. cheatScale is 10000 after resetStatics, so the buffer
	 * keeps at most the last four digits before the next one is appended.
	 */
	private static int cheatBuffer = 0;

	private static int cheatScale = 1;

	/**
	 * Five x, y, width, height rectangles. In game states 6 and 12, a press inside rectangle i
	 * appends digit i + 1 to cheatBuffer.
	 */
	private static int[][] levelRects = { { 102, 0, 40, 40 },
			{ 160, 0, 40, 40 }, { 280, 0, 40, 40 }, { 0, 200, 40, 40 },
			{ 160, 200, 40, 40 } };

	/**
	 * Four rectangles. In state 16, a press inside rectangle i calls applyCheat(i + 1) directly,
	 * with no buffering.
	 */
	private static int[][] digitRects = { { 0, 0, 40, 40 },
			{ 40, 0, 40, 40 }, { 80, 0, 40, 40 }, { 0, 40, 40, 40 } };

	/**
	 * Static so the static pressKey and releaseKey can reach it. It is assigned by the
	 * constructor, which therefore has to run before any key is sent.
	 */
	private static GameCanvas canvas;

	/**
	 * screenY keeps the raw y and screenX keeps 240 minus the raw x. touchX and touchY copy them
	 * in that order.
	 */
	private int screenY = -9999;

	private int screenX = -9999;

	/**
	 * 2 for press, 0 for drag, 1 for release, and -1 once the touch is consumed or cleared.
	 * processTouchInput and findTouchedCommand skip all work at -1.
	 */
	private int hitState = -1;

	private static MenuScreen instance;

	private int touchX;

	private int touchY;

	/**
	 * Rotates the point a quarter turn. For raw (200, 50), rotated = 40, so touchX = 50 and touchY
	 * = 40. Touch targets are laid out in this rotated 320 x 240 space.
	 */
	final void onPress(int x, int y) {
		int rotated = 240 - x;
		screenY = y;
		screenX = rotated;
		makePair(y, rotated);
		touchX = screenY;
		touchY = screenX;
		hitState = 2;
		InputHandler.pointerPressed(touchX, touchY);
		clickCount++;
		canvas.pointerAt(touchX, touchY);

		// cheat keypad
		int px = touchX;
		int py = touchY;
		// The cheat keypad is checked only in game states 6 and 12.
		if ((GameCanvas.gameState == 6 || GameCanvas.gameState == 12)
				&& hitState == 2) {
			for (int i = 0; i < levelRects.length; i++) {
				if (isInsideRect(levelRects, i, px, py)) {
					int digit = i + 1;
					// Keeps the last four digits and appends the new one. After taps 1, 3, 1, 3
					// the buffer is 1313, and another tap of 1 gives 13131.
					cheatBuffer %= cheatScale;
					cheatBuffer = cheatBuffer * 10 + digit;
					int code = cheatBuffer;
					// Right-pads with zeros up to five digits so that partial input cannot match a
					// short code. For example, buffer 13 becomes 13000, and a single tap of 1
					// becomes 10000, not 1.
					while (code < cheatScale) {
						code *= 10;
					}
					applyCheat(code);
					break;
				}
			}
		}
		// In state 16 the first matching digit rectangle applies its code, and the method returns.
		if (GameCanvas.gameState == 16 && hitState == 2) {
			for (int i = 0; i < digitRects.length; i++) {
				if (isInsideRect(digitRects, i, px, py)) {
					applyCheat(i + 1);
					return;
				}
			}
		}
	}

	/**
	 * Same rotation as onPress. It also counts the release toward clickCount, which lets a type-0
	 * button fire during this frame.
	 */
	final void onRelease(int x, int y) {
		int rotated = 240 - x;
		screenY = y;
		screenX = rotated;
		makePair(y, rotated);
		touchX = screenY;
		touchY = screenX;
		hitState = 1;
		InputHandler.pointerReleased(touchX, touchY);
		clickCount++;
		releaseCount++;
	}

	/**
	 * Same rotation. A drag sets hitState 0 without touching clickCount, so it can never complete
	 * a type-0 tap.
	 */
	final void onDrag(int x, int y) {
		int rotated = 240 - x;
		screenY = y;
		screenX = rotated;
		makePair(y, rotated);
		touchX = screenY;
		touchY = screenX;
		hitState = 0;
		InputHandler.pointerDragged(touchX, touchY);
	}

	/**
	 * Sets up the pad for state 16. It resets the pad state, puts item 10000 into the item table,
	 * sorts the table by key, covers the whole 320 x 240 area with button 5 (fire on release) and
	 * shows both soft keys.
	 */
	private void startGame() {
		boardActive = false;
		touchKey = -1;
		activeTouchKey = -1;
		touchPhase = 0;
		hintFlag = false;

		// find a slot for the board item: one with the same key, else a free one, else a new one
		int slot = -1;
		// The first pass reuses an existing slot with key 10000, so restarting does not duplicate
		// the pad item. The second pass takes a slot whose in-use bit is clear. If neither is
		// found, a new slot is appended, up to 20.
		int offset = 0;
		for (int i = 0; i < itemCount; i++) {
			if (itemData[offset] == 10000) {
				slot = i;
				break;
			}
			offset += 6;
		}
		if (slot == -1) {
			offset = 0;
			for (int i = 0; i < itemCount; i++) {
				if ((itemData[offset + 5] & 0x1) == 0) {
					slot = i;
					break;
				}
				offset += 6;
			}
		}
		if (slot == -1 && itemCount < 20) {
			slot = itemCount++;
		}
		if (slot >= 0) {
			// The pad is a 154 x 154 box at (-17, 103). Its centre is (-17 + 77, 103 + 77) = (60,
			// 180), which is the origin computeSector measures from. Flags 3 make it in use and
			// touchable.
			int base = slot * 6;
			itemData[base] = 10000;
			itemData[base + 1] = -17;
			itemData[base + 2] = 103;
			itemData[base + 3] = 154;
			itemData[base + 4] = 154;
			itemData[base + 5] = 3;
		}

		// sort items by key
		int first = 0;
		// An exchange sort, ascending by key. It has to run because applySelection finds the pad
		// item by binary search.
		int[] tmp = new int[6];
		for (int i = 0; i < itemCount - 1; i++) {
			int second = first + 6;
			for (int j = i + 1; j < itemCount; j++) {
				if (itemData[first] > itemData[second]) {
					System.arraycopy(itemData, first, tmp, 0, 6);
					System.arraycopy(itemData, second, itemData, first, 6);
					System.arraycopy(tmp, 0, itemData, second, 6);
				}
				second += 6;
			}
			first += 6;
		}

		GameCanvas.hintValue = 0;
		GameCanvas.sound.play(0, 1);
		boardActive = true;

		setButtonRect(5, 0, 0, 320, 240);
		showTitle = true;
		setSoftKeyVisibility(true, true);
	}

	/**
	 * Per-frame handler for state 16. When the listed conditions hold, it only places buttons 0
	 * and 5 as hold-while-touched targets if the page has focus. Otherwise it chooses button 5's
	 * area from the overlay and dialog flags, and the HUD flags swap between buttons 2 and 6. It
	 * then runs button hit-testing, item hit-testing and finally applySelection.
	 */
	private void updateFrame() {
		if ((!(GameCanvas.inputLocked))
				&& ((GameCanvas.dialog == null) || ((GameCanvas.dialog != null) && (!(GameCanvas.dialog
						.isFinished()))))
				&& (GameCanvas.animTicks < 32) && (GameCanvas.page.isIdle())
				&& (GameCanvas.getMenuState() == 7)
				&& (GameCanvas.page.focusIndex == -1)) {
			if ((GameCanvas.page != null) && (GameCanvas.page.hasFocus)
					&& (GameCanvas.getMenuState() != 8)
					&& (boardActive)) {
				setButtonRect(0, 195, 180, 50, 60, 0);
				setButtonRect(5, 246, 166, 75, 75, 0);
			}
		} else {
			if (GameCanvas.overlayShown) {
				setButtonRect(5, 246, 166, 75, 75, 0);
			} else {
				if ((GameCanvas.dialog != null) && (GameCanvas.dialog.isModal)
						&& (GameCanvas.dialogFlag)) {
					setButtonRect(5, 0, 40, 320, 96, 2);
				} else {
					deactivateButton(5);
				}
			}
			if (GameCanvas.showMenuHint) {
				setButtonRect(5, 246, 166, 75, 75, 0);
			}
			if (GameCanvas.showHudLeft) {
				deactivateButton(6);
				setButtonRect(2, 246, 166, 75, 75, 0);
			} else {
				if (GameCanvas.showHudRight) {
					deactivateButton(2);
					setButtonRect(6, 246, 166, 75, 75, 0);
				} else {
					if (GameCanvas.showHudBoth) {
						deactivateButton(6);
						deactivateButton(2);
						setButtonRect(5, 246, 166, 75, 75, 0);
					}
				}
			}
		}
		processTouchInput();
		int px = touchX;
		int py = touchY;
		// With no items, only the buttons react to the touch.
		if (itemCount != 0) {
			pointerX = px;
			pointerY = py;
			hoverIndex = -1;
			pendingHoverIndex = -1;
			switch (hitState) {
			case 0:
			// On a press or drag, only the first touchable item under the point gets touched bit
			// 4, and every other item has the bit cleared. hoverIndex records that item for
			// update().
			case 2: {
				prevHitState = hitState;
				boolean found = false;
				int offset = 0;
				for (int i = 0; i < itemCount; i++) {
					if ((itemData[offset + 5] & 1) != 0
							&& (itemData[offset + 5] & 2) != 0) {
						int key = itemData[offset];
						int x = itemData[offset + 1];
						int y = itemData[offset + 2];
						int width = itemData[offset + 3];
						int height = itemData[offset + 4];
						if (key == 991 && !bonusCollected
								&& containsPoint(px, py, x, y, width, height)) {
							GameCanvas.bonusFlag = true;
							bonusCollected = true;
						}
						if (!found && containsPoint(px, py, x, y, width, height)) {
							if (dragDeltaX == -9999 || dragDeltaY == -9999) {
								dragStartX = pointerX;
								dragStartY = pointerY;
							}
							dragDeltaX = pointerX - dragStartX;
							dragDeltaY = pointerY - dragStartY;
							itemData[offset + 5] |= 4;
							found = true;
							hoverIndex = i;

							// Touching an item while a combo is armed releases keys 4 and 6 and
							// clears all three combo flags.
							if ((GameCanvas.comboReady || GameCanvas.comboLocked)
									&& GameCanvas.comboArmed) {
								releaseKey(Canvas.KEY_NUM4);
								releaseKey(Canvas.KEY_NUM6);
								GameCanvas.comboReady = false;
								GameCanvas.comboLocked = false;
								GameCanvas.comboArmed = false;
								holdTicks = 0;
							} else {
								holdTicks = 0;
							}
						} else {
							itemData[offset + 5] &= ~4;
						}
					}
					offset += 6;
				}
			}
				break;
			// On a release, pendingHoverIndex takes the key of the first touchable item under the
			// point, and every touched bit is cleared. If an item was hit, the touch is cleared so
			// later hit tests in this frame ignore it.
			case 1: {
				dragDeltaX = -9999;
				dragDeltaY = -9999;
				prevHitState = hitState;
				int offset = 0;
				for (int i = 0; i < itemCount; i++) {
					if (pendingHoverIndex < 0
							&& (itemData[offset + 5] & 1) != 0
							&& (itemData[offset + 5] & 2) != 0
							&& containsPoint(px, py,
									itemData[offset + 1],
									itemData[offset + 2],
									itemData[offset + 3],
									itemData[offset + 4])) {
						pendingHoverIndex = itemData[offset];
						if (pendingHoverIndex == 991) {
							bonusCollected = false;
						}
					}
					holdTicks = 0;
					itemData[offset + 5] &= ~4;
					offset += 6;
				}
				if (pendingHoverIndex >= 0) {
					clearSelection();
				}
			}
				break;
			// No touch is active. The touched bits are cleared once, on the first idle frame after
			// a touch.
			case -1:
				if (prevHitState != -1) {
					prevHitState = -1;
					int offset = 0;
					for (int i = 0; i < itemCount; i++) {
						itemData[offset + 5] &= ~4;
						offset += 6;
					}
				}
				break;
			default:
				break;
			}
		}
		applySelection();
	}

	/**
	 * levelMode 0 hides the last two options and levelMode 1 hides the last one. Any other mode
	 * shows all options as list rows.
	 */
	private void showLevelSelect() {
		GameCanvas.selectedKeyIndex = -1;
		int count = GameCanvas.levelOptions.length;
		if (GameCanvas.levelMode == 0) {
			count = GameCanvas.levelOptions.length - 2;
		} else {
			if (GameCanvas.levelMode == 1) {
				count = GameCanvas.levelOptions.length - 1;
			}
		}
		layoutGrid(count, 35, 64, 250, 33, 0, 35, 53);
		setSoftKeyVisibility(false, true);
	}

	/**
	 * When paused this shows the two-row dialog layout. Otherwise it shows one row per sector,
	 * starting lower, at y = 94.
	 */
	private void showLevelGrid() {
		GameCanvas.selectedKeyIndex = -1;
		if (GameCanvas.paused) {
			GameCanvas.highlight = -1;
			layoutGrid(2, 107, 121, 106, 38, 0, 40, 53);
		} else {
			layoutGrid(GameCanvas.sectors.length, 35, 94, 250, 33, 0, 35, 53);
			setSoftKeyVisibility(false, true);
			updateSoftKeys();
		}
	}

	/**
	 * Places buttons 4 and 6, side by side near the bottom edge, as release-triggered targets.
	 */
	private void showIntroScreen() {
		setButtonRect(4, 113, 202, 30, 40);
		setButtonRect(6, 177, 202, 30, 40);
		setSoftKeyVisibility(false, true);
	}

	private void showCreditsScreen() {
		setButtonRect(4, 113, 202, 30, 40);
		setButtonRect(6, 177, 202, 30, 40);
		setSoftKeyVisibility(false, true);
	}

	/**
	 * When paused this shows the two-row dialog. Otherwise it shows four rows, with buttons 2 and
	 * 8 above and below them if hasExtra() is true or the URL-SUPPORT property is not "0".
	 */
	private void showMainMenu() {
		if (GameCanvas.paused) {
			GameCanvas.highlight = -1;
			layoutGrid(2, 107, 121, 106, 38, 0, 40, 53);
		} else {
			GameCanvas.selectedKeyIndex = -1;
			layoutGrid(4, 35, 64, 250, 33, 0, 35, 53);
			if (GameCanvas.hasExtra()
					|| !(GameCanvas.midlet.getAppProperty("URL-SUPPORT")
							.equals("0"))) {
				setButtonRect(2, 130, 30, 60, 30);
				setButtonRect(8, 130, 210, 60, 30);
			}
			setSoftKeyVisibility(false, true);
		}
	}

	private void showDifficultyMenu() {
		GameCanvas.selectedKeyIndex = -1;
		layoutGrid(4, 35, 64, 250, 33, 0, 35, 53);
		setButtonRect(2, 130, 30, 60, 30);
		setButtonRect(8, 130, 210, 60, 30);
		setSoftKeyVisibility(false, true);
	}

	/**
	 * Runs the button hit test and then the command-row hit test against the same stored touch.
	 */
	private void handleTouchFrame() {
		processTouchInput();
		findTouchedCommand();
	}

	private void showStoreMenu() {
		if (GameCanvas.paused) {
			GameCanvas.highlight = -1;
			layoutGrid(2, 107, 121, 106, 38, 0, 40, 53);
		} else {
			GameCanvas.selectedKeyIndex = -1;
			layoutGrid(4, 35, 64, 250, 33, 0, 35, 53);
			if (GameCanvas.showQuit) {
				setButtonRect(2, 130, 30, 60, 30);
				setButtonRect(8, 130, 210, 60, 30);
			}
			setSoftKeyVisibility(false, true);
		}
	}

	/**
	 * Runs every frame in state 9. The isButtonActive check stops the full-screen button 5 from
	 * being placed again each frame, because setButtonRect resets the button state to 1 and that
	 * would cancel an ongoing press.
	 */
	private void showLoadingScreen() {
		if (GameCanvas.paused && GameCanvas.pendingIndex == -1
				&& (!(isButtonActive(5)))) {
			setButtonRect(5, 0, 0, 320, 240);
		}
		processTouchInput();
		findTouchedCommand();
	}

	private void showLevelCount() {
		GameCanvas.selectedKeyIndex = -1;
		layoutGrid(GameCanvas.levelList.length, 35, 64, 250, 33, 0, 35, 53);
		setSoftKeyVisibility(false, true);
	}

	private void handleTouch() {
		processTouchInput();
		findTouchedCommand();
	}

	private void showEndScreen() {
		showTitle = false;
		setSoftKeyVisibility(true, true);
	}

	/**
	 * With the extra entry every row is shown starting at y = 74. Without it, the last row is
	 * dropped and the list starts at y = 94.
	 */
	private void showScoreScreen() {
		if (GameCanvas.paused) {
			GameCanvas.highlight = -1;
			layoutGrid(2, 107, 121, 106, 38, 0, 40, 53);
		} else {
			GameCanvas.selectedKeyIndex = -1;
			if (GameCanvas.hasExtra()) {
				layoutGrid(GameCanvas.menuList.length, 35, 74, 250, 33, 0, 35, 53);
			} else {
				layoutGrid(GameCanvas.menuList.length - 1, 35, 94, 250, 33, 0, 35, 53);
			}
			showTitle = false;
			setSoftKeyVisibility(false, false);
		}
	}

	private void handleNavigation() {
		processTouchInput();
		findTouchedCommand();
	}

	private void showPauseScreen() {
		if (GameCanvas.paused) {
			GameCanvas.highlight = -1;
			layoutGrid(2, 107, 121, 106, 38, 0, 40, 53);
		} else {
			setButtonRect(5, 0, 0, 320, 240);
		}
		setSoftKeyVisibility(false, false);
	}

	/**
	 * While paused only the command rows are tested. Otherwise only the button rectangles are
	 * tested.
	 */
	private void updatePointer() {
		if (GameCanvas.paused) {
			findTouchedCommand();
		} else {
			processTouchInput();
		}
	}

	private void showQuitScreen() {
		setButtonRect(5, 0, 0, 320, 240, 1);
		setSoftKeyVisibility(false, false);
	}

	/**
	 * -9999 puts the point outside every rectangle, and hitState -1 makes the hit tests skip it
	 * until the next pointer event.
	 */
	public final void clearSelection() {
		touchX = -9999;
		touchY = -9999;
		screenY = -9999;
		screenX = -9999;
		hitState = -1;
	}

	public final void update() {
		// While a key hold is in progress, this counts keyHoldCount down below zero and then ends
		// the hold. Each such frame feeds a synthetic release at (-10, -10), which becomes (-10,
		// 250) and lies outside all targets, and skips the rest of the frame.
		if (GameCanvas.keyHeld) {
			if (GameCanvas.keyHoldCount >= 0) {
				GameCanvas.keyHoldCount--;
			} else {
				GameCanvas.keyHeld = false;
			}
			GameCanvas.selectedKeyIndex = -1;
			GameCanvas.highlight = -1;
			onRelease(-10, -10);
			return;
		}
		// Releases the keys that touches pressed in the previous update(), so each tap lasts one
		// frame.
		for (int i = 0; i < pendingKeys.length; i++) {
			if (pendingKeys[i]) {
				releaseKey(buttons[i][4]);
				hitState = -1;
				pendingKeys[i] = false;
			}
		}
		int stateKey = GameCanvas.gameState;
		// Sub-state 1 means paused outside state 8. Pausing or resuming forces a relayout just
		// like a state change.
		int subState = (GameCanvas.gameState != 8)
				&& (GameCanvas.paused) ? 1 : 0;
		boolean changed;
		if (!(stateKey == lastGameState) || !(-1 == lastSelection)
				|| (!(subState == lastSubState))) {
			lastGameState = stateKey;
			lastSubState = subState;
			lastSelection = -1;
			changed = true;
		} else {
			changed = false;
		}
		stateChanged = changed;
		// On a change, every target is wiped before the new state's layout is built: selection,
		// commands, items, button geometry and state, soft keys and the pad.
		if (stateChanged) {
			clearSelection();
			resetCommands();
			for (int i = 0; i < buttons.length; i++) {
				for (int j = 0; j < buttons[i].length; j++) {
					if (!(j == 4)) {
						buttons[i][j] = 0;
					}
				}
			}
			itemCount = 0;
			GameCanvas.resetMenu();
			setSoftKeyVisibility(false, false);
			for (int i = 0; i < buttons.length; i++) {
				deactivateButton(i);
			}
			boardActive = false;
		}
		// Each case builds its layout only on the first frame of the state and hit-tests the
		// stored touch on every frame. Leaving a previously touched item, or releasing over one,
		// calls releaseSelection.
		switch (lastGameState) {
		case 3:
			if (stateChanged) {
				pendingRedraw = false;
				showPauseScreen();
				updateSoftKeys();
			}
			updatePointer();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 4:
			if (stateChanged) {
				pendingRedraw = false;
				showQuitScreen();
				updateSoftKeys();
			}
			processTouchInput();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 6:
			if (stateChanged) {
				pendingRedraw = false;
				if (GameCanvas.paused) {
					GameCanvas.highlight = -1;
					layoutGrid(2, 107, 121, 106, 38, 0, 40, 53);
				} else {
					GameCanvas.selectedKeyIndex = -1;
					// Not paused: two 175 x 58 rows at x = 142 (y = 31 and y = 101). Two icons are
					// centred at (70, 130) and (70, 200), so an icon 40 wide starts at x = 50. An
					// optional row is added when a soft key is available, plus a 60 x 40 corner
					// target. Every command fires key 53.
					layoutGrid(2, 142, 31, 175, 58, 0, 70, 53);
					int iconWidth = GameCanvas.iconSprites[8].getFrameWidth(4);
					int iconHeight = GameCanvas.iconSprites[8]
							.getFrameHeight(4);
					addCommand(70 - (iconWidth >> 1), 130
							- (iconHeight >> 1), iconWidth, iconHeight, 53);
					addCommand(70 - (iconWidth >> 1), 200
							- (iconHeight >> 1), iconWidth, iconHeight, 53);
					if (InputHandler.hasSoftKeyAvailable()) {
						addCommand(142, 165, 175, 30, 53);
					}
					addCommand(260, 200, 60, 40, 53);
				}
				setSoftKeyVisibility(false, false);
				updateSoftKeys();
			}
			processTouchInput();
			findTouchedCommand();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 7:
			if (stateChanged) {
				pendingRedraw = false;
				showLevelGrid();
				updateSoftKeys();
			}
			processTouchInput();
			findTouchedCommand();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 8:
			if (stateChanged) {
				pendingRedraw = false;
				showDifficultyMenu();
				updateSoftKeys();
			}
			handleTouchFrame();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 9:
			if (stateChanged) {
				pendingRedraw = false;
				showStoreMenu();
				updateSoftKeys();
			}
			showLoadingScreen();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 11:
			if (stateChanged) {
				pendingRedraw = false;
				showLevelSelect();
				updateSoftKeys();
			}
			processTouchInput();
			findTouchedCommand();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 12:
			if (stateChanged) {
				pendingRedraw = false;
				showMainMenu();
				updateSoftKeys();
			}
			processTouchInput();
			findTouchedCommand();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 13:
			if (stateChanged) {
				pendingRedraw = false;
				showLevelCount();
				updateSoftKeys();
			}
			handleTouch();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 14:
			if (stateChanged) {
				pendingRedraw = false;
				showIntroScreen();
				updateSoftKeys();
			}
			processTouchInput();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 15:
			if (stateChanged) {
				pendingRedraw = false;
				showCreditsScreen();
				updateSoftKeys();
			}
			processTouchInput();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 16:
			if (stateChanged) {
				pendingRedraw = false;
				startGame();
				updateSoftKeys();
			}
			updateFrame();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 17:
			if (stateChanged) {
				pendingRedraw = false;
				setButtonRect(4, 113, 202, 30, 40);
				setButtonRect(6, 177, 202, 30, 40);
				// Menu 9 shows only the next soft key. Any other menu shows only back.
				if (GameCanvas.menuId == 9) {
					setSoftKeyVisibility(false, true);
				} else {
					setSoftKeyVisibility(true, false);
				}
				updateSoftKeys();
			}
			processTouchInput();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 19:
			if (stateChanged) {
				pendingRedraw = false;
				showScoreScreen();
				updateSoftKeys();
			}
			handleNavigation();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 20:
			if (stateChanged) {
				pendingRedraw = false;
				showEndScreen();
				updateSoftKeys();
			}
			processTouchInput();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 22:
			if (stateChanged) {
				pendingRedraw = false;
				setButtonRect(5, 0, 0, 320, 240);
				setSoftKeyVisibility(false, false);
				updateSoftKeys();
			}
			processTouchInput();
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		case 23:
			if (stateChanged) {
				pendingRedraw = false;
				updateSoftKeys();
			}
			if (lastHoverIndex != hoverIndex) {
				if (lastHoverIndex >= 0) {
					releaseSelection();
				}
				lastHoverIndex = hoverIndex;
			}
			if (pendingHoverIndex >= 0) {
				releaseSelection();
				pendingHoverIndex = -1;
			}
			break;
		default:
			break;
		}
		if (boardActive) {
			applySelection();
		}
		// Click counts only matter inside one frame, so they are zeroed once all hit tests are
		// done.
		clickCount = 0;
		releaseCount = 0;
	}

	/**
	 * Finds the button row bound to the key code. Commands use key 53 (KEY_NUM5), which maps to
	 * row 5. A code that no row carries is ignored.
	 */
	private void markPendingKey(int keyCode) {
		for (int i = 0; i < pendingKeys.length; i++) {
			if (buttons[i][4] == keyCode) {
				pendingKeys[i] = true;
				return;
			}
		}
	}

	private boolean isButtonActive(int i) {
		if (buttons[i][5] > 0) {
			return true;
		}
		return false;
	}

	public final void deactivateButton(int i) {
		buttons[i][5] = 0;
	}

	/**
	 * Activating a button sets its state to 1, not pressed. Calling this on a button that is
	 * pressed (state 2) therefore cancels the press.
	 */
	public final void setButtonRect(int i, int x, int y, int width,
			int height, int triggerType) {
		buttons[i][0] = x;
		buttons[i][1] = y;
		buttons[i][2] = width;
		buttons[i][3] = height;
		buttons[i][5] = 1;
		buttons[i][6] = triggerType;
	}

	/**
	 * Shorthand for trigger type 1, which fires on release.
	 */
	public final void setButtonRect(int i, int x, int y, int width,
			int height) {
		setButtonRect(i, x, y, width, height, 1);
	}

	/**
	 * Scans rows from 13 down to 0, so a higher row wins where rectangles overlap, and the hit
	 * flag lets only the first hit row react. Edges count as inside. Type 0 presses the key when
	 * the touch enters, fires on release, and releases the key when the point leaves. Type 1 only
	 * highlights during press or drag and fires on release. Type 2 fires on press and then
	 * consumes the touch.
	 */
	private void processTouchInput() {
		int px = touchX;
		int py = touchY;
		if (hitFrames > 0) {
			hitFrames--;
			if (hitFrames == 0) {
				lastHitIndex = -1;
			}
		}
		if (hitState != -1) {
			boolean hit = false;
			for (int i = buttons.length - 1; i >= 0; i--) {
				int triggerType = buttons[i][6];
				if (isButtonActive(i)) {
					switch (triggerType) {
					case 0:
						if ((!hit)
								&& px >= buttons[i][0]
								&& px <= (buttons[i][0] + buttons[i][2])
								&& py >= buttons[i][1]
								&& py <= (buttons[i][1] + buttons[i][3])) {
							hit = true;
							if (hitState == 1) {
								if ((clickCount) > 0) {
									pressKey(buttons[i][4]);
									markPendingKey(buttons[i][4]);
								} else {
									releaseKey(buttons[i][4]);
								}
								hitState = -1;
								buttons[i][5] = 1;
								setHoverIndex(i);
								clearSelection();
							} else {
								if (hitState == 2 || hitState == 0) {
									if (buttons[i][5] != 2) {
										pressKey(buttons[i][4]);
									}
									setHoverIndex(i);
									buttons[i][5] = 2;
								}
							}
						} else {
							if (buttons[i][5] == 2) {
								releaseKey(buttons[i][4]);
							}
							buttons[i][5] = 1;
						}
						break;
					case 1:
						if ((!hit)
								&& px >= buttons[i][0]
								&& px <= (buttons[i][0] + buttons[i][2])
								&& py >= buttons[i][1]
								&& py <= (buttons[i][1] + buttons[i][3])) {
							hit = true;
							if (hitState == 1) {
								pressKey(buttons[i][4]);
								clearSelection();
								buttons[i][5] = 1;
								setHoverIndex(i);
								markPendingKey(buttons[i][4]);
							} else {
								if (hitState == 2 || hitState == 0) {
									setHoverIndex(i);
									buttons[i][5] = 2;
								}
							}
						} else {
							buttons[i][5] = 1;
						}
						break;

					case 2:
						if ((!hit)
								&& px >= buttons[i][0]
								&& px <= (buttons[i][0] + buttons[i][2])
								&& py >= buttons[i][1]
								&& py <= (buttons[i][1] + buttons[i][3])) {
							hit = true;
							if (hitState == 2) {
								pressKey(buttons[i][4]);
								clearSelection();
								markPendingKey(buttons[i][4]);
								buttons[i][5] = 1;
							}
							if (hitState == 2 || hitState == 0) {
								setHoverIndex(i);
								buttons[i][5] = 2;
							}
						} else {
							buttons[i][5] = 1;
						}
						break;
					default:
						break;
					}
				}
			}
			// When no row is hit and going back is allowed, a key 5 left down is released, so it
			// cannot stay stuck after the finger slides off.
			if ((!hit) && GameCanvas.backAllowed
					&& GameCanvas.isKeyPressed(Canvas.KEY_NUM5)) {
				releaseKey(Canvas.KEY_NUM5);
			}
		}
	}

	/**
	 * True while the button is held (state 2), or during the single frame after it was the last
	 * button hit and went back to state 1.
	 */
	public final boolean isButtonPressed(int i) {
		if (buttons[i][5] != 2 && (i != lastHitIndex || buttons[i][5] != 1 || hitFrames <= 0)) 
			return false;
		return true;
	}

	private void setHoverIndex(int index) {
		lastHitIndex = index;
		hitFrames = 1;
	}

	private void resetCommands() {
		commandCount = 0;
		selectedIndex = -1;
	}

	/**
	 * stepX and stepY are each row's width and height, and the width argument is the vertical
	 * spacing. type and height are ignored, and every row fires key 53. For example, (4, 35, 64,
	 * 250, 33, ..., 35, ...) gives four 250 x 33 rows at y = 64, 99, 134 and 169.
	 */
	private void layoutGrid(int count, int startX, int startY,
			int stepX, int stepY, int type, int width, int height) {
		resetCommands();
		int x = startX;
		int y = startY;
		for (int i = 0; i < count; i++) {
			addCommand(x, y, stepX, stepY, 53);
			y += width;
		}
		selectedIndex = -1;
	}

	private void addCommand(int x, int y, int width, int height, int type) {
		if (commandCount < 20) {
			int base = commandCount * 5;
			commandQueue[base] = x;
			commandQueue[base + 1] = y;
			commandQueue[base + 2] = width;
			commandQueue[base + 3] = height;
			commandQueue[base + 4] = type;
			commandCount++;
		}
	}

	/**
	 * Uses half-open bounds and takes the first matching row in the order rows were added. A press
	 * or drag selects the row and sets GameCanvas highlight or selection by state. A release fires
	 * the row's key only if it lands strictly inside the row that was selected, and a release
	 * elsewhere clears the touch. Moving off all rows deselects and clears the highlight.
	 */
	private int findTouchedCommand() {
		int px = touchX;
		int py = touchY;
		if (hitState == -1) {
			return -1;
		}
		int found = -1;
		int offset = 0;
		for (int i = 0; i < commandCount; i++) {
			int x = commandQueue[offset];
			int y = commandQueue[offset + 1];
			int width = commandQueue[offset + 2];
			int height = commandQueue[offset + 3];
			offset += 5;
			if (px >= x && py >= y && px < x + width
					&& py < y + height) {
				found = i;
				break;
			}
		}
		if (found >= 0) {
			switch (hitState) {
			case 0:
			case 2:
				selectedIndex = found;
				switch (GameCanvas.gameState) {
				case 3:
					// In the two-row dialog layout, row 0 maps to highlight 1 and row 1 maps to
					// highlight 0.
					GameCanvas.highlight = found == 0 ? 1 : 0;
					break;
				case 6:
				case 7:
				case 9:
				case 12:
					if (GameCanvas.paused) {
						GameCanvas.highlight = found == 0 ? 1 : 0;
						break;
					}
					GameCanvas.selectedKeyIndex = found;
					if (GameCanvas.gameState != 12
							&& GameCanvas.gameState != 9) {
						break;
					}
					// States 12 and 9 add the scroll offset, so the selected index refers to the
					// full list rather than the visible row.
					GameCanvas.selectedKeyIndex += GameCanvas.scrollOffset;
					break;
				case 8:
					// A disabled entry gets focus only. selectedKeyIndex stays -1, so the entry
					// cannot be chosen.
					if (!(GameCanvas.enabledItems[found
							+ GameCanvas.scrollOffset])) {
						GameCanvas.selectedKeyIndex = -1;
						GameCanvas.focusedItem = found;
						GameCanvas.focusedItem = found
								+ GameCanvas.scrollOffset;
						break;
					}
					GameCanvas.selectedKeyIndex = found;
					GameCanvas.focusedItem = (GameCanvas.selectedKeyIndex = found
							+ GameCanvas.scrollOffset);
					break;
				case 19:
					GameCanvas.highlight = found == 0 ? 1 : 0;
					//$FALL-THROUGH$
				default:
					GameCanvas.selectedKeyIndex = found;
					break;
				}
				touchHeld = true;
				break;
			case 1:
				if (selectedIndex == found) {
					touchHeld = false;
					int x = commandQueue[found * 5];
					int y = commandQueue[found * 5 + 1];
					int width = commandQueue[found * 5 + 2];
					int height = commandQueue[found * 5 + 3];
					if (touchX > x && touchY > y
							&& touchX < x + width
							&& touchY < y + height) {
						pressKey(commandQueue[found * 5 + 4]);
						markPendingKey(commandQueue[found * 5 + 4]);
					}
					break;
				}
				clearSelection();
				break;
			default:
				break;
			}
		} else if (selectedIndex >= 0) {
			selectedIndex = found;
			switch (GameCanvas.gameState) {
			case 3:
				GameCanvas.highlight = -1;
				return found;
			case 6:
			case 7:
			case 9:
			case 12:
				if (GameCanvas.paused) {
					GameCanvas.highlight = -1;
					return found;
				}
				GameCanvas.selectedKeyIndex = -1;
				return found;
			case 8:
				GameCanvas.pendingFocus = -1;
				break;
			case 19:
				GameCanvas.highlight = -1;
				break;
			default:
				break;
			}
			GameCanvas.selectedKeyIndex = -1;
		}
		return found;
	}

	/**
	 * The back target is 60 x 40 at the bottom-left, or 40 x 30 at the top-right when the title is
	 * shown. Hiding back in title mode also turns title mode off. The next target is placed at the
	 * bottom-right in every state except 16.
	 */
	private void updateSoftKeys() {
		if (!showTitle) {
			if (showBack) {
				setButtonRect(12, 0, 200, 60, 40);
			} else {
				deactivateButton(12);
			}
		} else {
			if (showBack) {
				setButtonRect(12, 281, 3, 40, 30);
			} else {
				deactivateButton(12);
				showTitle = false;
			}
		}
		if (showNext) {
			if (GameCanvas.gameState != 16) {
				setButtonRect(13, 260, 200, 60, 40);
			}
		} else {
			deactivateButton(13);
		}
	}

	private void setSoftKeyVisibility(boolean showBack, boolean showNext) {
		this.showBack = showBack;
		this.showNext = showNext;
	}

	public final boolean hasBackButton() {
		return showBack;
	}

	public final boolean hasNextButton() {
		return showNext;
	}

	public final boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * Strict bounds: a point exactly on an edge is outside. Item and command-release tests use
	 * this, while the button tests count edges as inside.
	 */
	private static boolean containsPoint(int px, int py, int x, int y,
			int width, int height) {
		if ((px) > x && (py) > y && (px) < x + width && (py) < y + height) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the pad item by key with a binary search over the sorted items and checks its touched
	 * bit. While the pad is held, moving into a new sector releases the old key and presses the
	 * new one. Lifting the finger releases whatever is held.
	 */
	private void applySelection() {
		if (!boardActive) {
			return;
		}
		if (boardActive && touchPhase == 0) {
			// binary search for the board item (key 10000) in the sorted item list
			int low = 0;
			int high = itemCount;
			int index;
			while (true) {
				if (high <= low) {
					index = -1;
					break;
				}
				int mid = low + (high - low >> 1);
				int key = itemData[mid * 6];
				if (10000 > key) {
					low = mid;
					continue;
				}
				if (10000 >= key) {
					index = mid;
					break;
				}
				high = mid;
			}
			boolean held = index >= 0
					&& (itemData[index * 6 + 5] & 4) != 0;
			if (held) {
				touchKey = computeSector();
				touchPending = false;
				if (activeTouchKey != touchKey) {
					if (activeTouchKey >= 0) {
						releaseKey(activeTouchKey);
						// hintValue gets the even weight of the released key. For example,
						// releasing KEY_NUM4 sets 8.
						GameCanvas.hintValue = getKeyWeight(activeTouchKey);
					}
					if (activeTouchKey == -1) {
						if (touchKey >= 0) {
							activeTouchKey = touchKey;
							pressKey(activeTouchKey);

							int hint;
							// Odd hint values are used when a first key goes down: KEY_NUM4 gives
							// 7, one less than its release weight of 8.
							switch (touchKey) {
							case Canvas.KEY_NUM4:
								hint = 7;
								break;
							case Canvas.KEY_NUM6:
								hint = 9;
								break;
							case Canvas.KEY_NUM2:
								hint = 3;
								break;
							case Canvas.KEY_NUM8:
								hint = 13;
								break;
							case Canvas.KEY_NUM3:
								hint = 5;
								break;
							case Canvas.KEY_NUM1:
								hint = 1;
								break;
							case Canvas.KEY_NUM9:
								hint = 15;
								break;
							case Canvas.KEY_NUM7:
								hint = 11;
								break;
							default:
								hint = 0;
								break;
							}
							GameCanvas.hintValue = hint;
							return;
						}
						return;
					}
					// Moving straight from one sector to another presses the new key and sets
					// hintValue to -1.
					if (touchKey >= 0) {
						activeTouchKey = touchKey;
						pressKey(activeTouchKey);
						GameCanvas.hintValue = -1;
						return;
					}
					// Into the dead zone: no key stays pressed.
					activeTouchKey = -1;
				}
				return;
			}
			if (touchKey >= 0) {
				releaseKey(touchKey);
				GameCanvas.hintValue = getKeyWeight(touchKey);
			}
			if (activeTouchKey >= 0) {
				releaseKey(activeTouchKey);
				GameCanvas.hintValue = getKeyWeight(activeTouchKey);
			}
			touchKey = -1;
			activeTouchKey = -1;
		}
	}

	/**
	 * Taps the sector key and marks it pending so the next update() releases it. It does this only
	 * when touchPhase is not 0, and touchKey is always reset.
	 */
	private void releaseSelection() {
		if (!boardActive) {
			return;
		}
		if (boardActive && touchPhase != 0) {
			touchKey = computeSector();
			if (touchKey >= 0) {
				pressKey(touchKey);
				markPendingKey(touchKey);
			}
		}
		touchKey = -1;
	}

	// maps the pointer position around the pad centre (60, 180) to a direction key
	public final int computeSector() {
		int dy = pointerY - 180;
		int dx = pointerX - 60;
		int base = 0;
		if (dx < 0 && dy < 0) {
			base = 6;
			dx = -dx;
			dy = -dy;
		} else {
			if (dx < 0) {
				base = 3;
				int swap = -dx;
				dx = dy;
				dy = swap;
			} else {
				if (dy < 0) {
					base = 9;
					int swap = -dy;
					dy = dx;
					dx = swap;
				}
			}
		}
		if ((dx < 12) && (dy < 12)) {
			return -9999;
		}
		if (dx != 0) {
			// Example: pointer (100, 190) gives dx = 40 and dy = 10. The slope is 2560 / 40 = 64,
			// and 64 × 64 >> 8 = 16, which is at most 46, so the result is sectorTable[0] =
			// KEY_NUM6. A point at (30, 150) folds to dx = dy = 30 with base 6; the scaled value
			// 256 falls in the middle band, giving sectorTable[7] = KEY_NUM1.
			int slope = ((dy << 8) / dx);
			int squared = slope * slope;
			int scaled = squared >> 8;
			if ((scaled <= 46)) {
				return sectorTable[base];
			}
			if ((scaled <= 1424)) {
				return sectorTable[base + 1];
			}
			return sectorTable[base + 2];
		}
		// dx of 0 after folding means a purely vertical offset, so the third entry of the quadrant
		// is used.
		return sectorTable[base + 2];
	}

	/**
	 * Maps the current pad key to 2 through 9 (KEY_NUM1 gives 2, KEY_NUM9 gives 9). Keys the pad
	 * never produces, and -1, give 0.
	 */
	public static int getSelectedDigit() {
		switch (touchKey) {
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 3;
		case Canvas.KEY_NUM3:
			return 4;
		case Canvas.KEY_NUM4:
			return 5;
		case Canvas.KEY_NUM6:
			return 6;
		case Canvas.KEY_NUM7:
			return 7;
		case Canvas.KEY_NUM8:
			return 8;
		case Canvas.KEY_NUM9:
			return 9;
		default:
			return 0;
		}
	}

	/**
	 * Even values 2 through 16, which applySelection writes to GameCanvas.hintValue when a pad key
	 * is released. Any other code gives 0.
	 */
	private static int getKeyWeight(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 6;
		case Canvas.KEY_NUM4:
			return 8;
		case Canvas.KEY_NUM6:
			return 10;
		case Canvas.KEY_NUM7:
			return 12;
		case Canvas.KEY_NUM8:
			return 14;
		case Canvas.KEY_NUM9:
			return 16;
		default:
			return 0;
		}
	}

	private static int[] makePair(int x, int y) {
		int[] is;
		return is = new int[] { x, y };
	}

	/**
	 * Both key helpers pass false as the second argument and depend on the static canvas that the
	 * constructor assigns.
	 */
	private static void pressKey(int keyCode) {
		canvas.setKeyState(keyCode, false);
	}

	private static void releaseKey(int keyCode) {
		canvas.clearKey(keyCode, false);
	}

	/**
	 * Inclusive bounds, unlike containsPoint. A point on the right or bottom edge still counts as
	 * inside.
	 */
	private static boolean isInsideRect(int[][] rects, int index, int px,
			int py) {
		if (px >= rects[index][0]
				&& px <= rects[index][0] + rects[index][2]
				&& py >= rects[index][1]
				&& py <= rects[index][1] + rects[index][3]) {
			return true;
		}
		return false;
	}

	/**
	 * 13131 toggles cheat mode whether or not it is enabled. The other codes act only while it is
	 * enabled. Each accepted code clears the buffer and shows its message for 30 ticks of
	 * messageTimer. Codes 1 to 4 arrive from the state-16 digit rectangles, and the five-digit
	 * codes from the padded keypad buffer, for example five taps of the fourth level rectangle for
	 * 44444.
	 */
	private static void applyCheat(int val) {
		if (val == 13131) {
			cheatEnabled = !cheatEnabled;
			cheatBuffer = 0;
			GameCanvas.cheatMessage = "open cheat";
			GameCanvas.messageTimer = 30;
			return;
		}
		if (!cheatEnabled) {
			return;
		}
		switch (val) {
		case 1:
			GameCanvas.setFlag(4);
			cheatBuffer = 0;
			GameCanvas.cheatMessage = "god mode";
			GameCanvas.messageTimer = 30;
			break;
		case 13333:
			numberKeysActive = !numberKeysActive;
			cheatBuffer = 0;
			if (numberKeysActive) {
				GameCanvas.cheatMessage = "activate number key";
			} else {
				GameCanvas.cheatMessage = "deactivate number key";
			}
			GameCanvas.messageTimer = 30;
			break;
		case 2:
			GameCanvas.setFlag(8);
			cheatBuffer = 0;
			GameCanvas.cheatMessage = "win level";
			GameCanvas.messageTimer = 30;
			break;
		case 3:
			GameCanvas.setFlag(9);
			cheatBuffer = 0;
			GameCanvas.cheatMessage = "lose level";
			GameCanvas.messageTimer = 30;
			break;
		case 44444:
			GameCanvas.setFlag(7);
			cheatBuffer = 0;
			GameCanvas.cheatMessage = "unlock all levels";
			GameCanvas.messageTimer = 30;
			break;
		case 4:
			GameCanvas.setFlag(0);
			cheatBuffer = 0;
			GameCanvas.cheatMessage = "fast move";
			GameCanvas.messageTimer = 30;
		}
	}

	/**
	 * The loop multiplies by 10 four times, so cheatScale is 10000 and the keypad buffer holds up
	 * to five digits.
	 */
	private static void resetStatics() {
		cheatEnabled = false;
		cheatBuffer = 0;
		cheatScale = 1;
		for (int i = 1; i < 5; i++) {
			cheatScale *= 10;
		}
	}

	/**
	 * The static canvas is shared by all instances, and touchX and touchY start off-screen so that
	 * nothing is hit before the first pointer event.
	 */
	private MenuScreen(GameCanvas canvas) {
		this.canvas = canvas;
		touchX = -9999;
		touchY = -9999;
		MenuScreen.resetStatics();
	}

	/**
	 * Only the first call creates the instance. Later calls return it unchanged and ignore their
	 * canvas argument.
	 */
	public static MenuScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new MenuScreen(canvas);
		}
		return instance;
	}

	/**
	 * True only while the latest pointer event is a press that has not been consumed.
	 */
	public final boolean isTouchMode() {
		if (hitState == 2) {
			return true;
		}
		return false;
	}

	/**
	 * True only while the latest pointer event is a drag (hitState 0).
	 */
	public final boolean isReleaseMode() {
		if (hitState == 0) {
			return true;
		}
		return false;
	}

}
