import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the game's screens. All state is held in static fields, and processMessage dispatches
 * on curInput.
 */
public class GameCanvas extends Canvas
  implements Runnable
{
   static boolean hasBlood;
   static Character player;
   static Actor currentLevel2;
  public static Actor pendingMenu;
   static boolean paused;
   static boolean enemyVisible;
   static Actor activeSprite;
  public static Hero enemy;
  public static Dialog dialog;
  public static Actor boss;
  public static int screenId;
  public static int curInput;
  private static boolean actionQueued;
  private static boolean pendingRedraw;
  private static int elapsedTicks;
  public static int cameraMode;
  public static boolean blinkOn;
  public static int phase;
  public static int nextScreen;
  public static int fontIndex;
  public static int bonus;
  public static boolean animating;
  public static boolean bufferReady;
  private static boolean gameOver;
  private static int[] itemIds;
  private static int[] menuItems2;
  public static int[] menuItems;
  private static int cameraY;
  private static int animPhase2;
  public static int actionTimer;
  private static int keyHeld;
  private static int[] layoutA;
  private static int[] layoutB;
  private static int[] layoutC;
  private static int[] layoutD;
  private static int[] animLoop;
  private static int[] layoutE;
  public static boolean gameRunning;
  private static boolean fireHeld;
  public static int lastKey;
  public static int difficultyFlag;
  public static boolean bonusEnabled;
  public static int levelIndex;
  public static int animFrame;
  private static boolean inMenu;
  private static boolean inGame;
  private static boolean errorShown;
  private static int fadeAlpha;
  private static boolean deathFlag;
  private static int flickerCount;
  public static final int[] angleTable;
  public static final int[] blockCounts;
  public static int scrollX;
  public static int scrollY;
  public static int[] palette;
  private static boolean forceRedraw;
  public static int counter;
  private static int maxPage;
  private static long lastTime;
  public static boolean hasMap;
  public static int levelTotal;
  private static boolean loadingFlag;
  private static boolean actionPending;
  private static boolean flagF;
  private static int cachedMenuState;
  private static Graphics bufferGraphics;
  static int drawCount;
  public static int frameDelay2;
  private static boolean dirty;
  public static boolean autoRepeat2;
  public static Image[] images;
  public static Sprite[] sprites;
  public static Animator currentScene;
  private static Animator menuList;
  public static Animator cursorAnim;
  public static Sprite[] spriteSheets;
  public static String currentText;
  public static short[] indexTable;
  public static boolean needsRedraw;
  public static boolean initPending;
  private static int idleTicks;
  public static int currentLevel3;
  public static int cursorCol;
  public static int cameraState;
  public static int cameraX2;
  public static int cameraY2;
  public static int[] boundsMax;
  public static int[] cellTable;
  private static int clipLeft;
  private static int clipTop;
  private static int clipRight;
  private static int bottomBound;
  public static int enemyCount;
  public static Actor[] enemies;
  public static int effectCount;
  public static Actor[] npcs;
  public static int bossCount;
  public static Actor[] bosses;
   static boolean cameraLocked;
  public static Animator bossSprite;
   private static int lastInputIndex;
   static int attackCooldown;
   static boolean isLoading;
   private static boolean buttonReleased;
  public static boolean cheatEnabledB;
   private static boolean cheatEnabledC;
   static int queueHead;
   static int queueTail;
   static int queueMark;
   static boolean queueFull;
  public static int animTimer;
  private static int animPhase;
  public static int shakeTimer;
  public static boolean doubleScore;
  public static Cutscene activeEntityGroup;
  public static int checkpointX;
  public static int checkpointY;
  public static String[] levelNames;
   static Animator arrowSprite;
   static Animator compassSprite;
   private static Animator titleSprite;
   private static String titleText;
   static int selectedLevel;
   static int[] levelTimes;
   private static Player musicPlayer;
   private static int currentSoundIndex;
  public static boolean allSoundsOn;
   private static boolean ambientSoundOn;
   static boolean fileOpened;
  public static Graphics screenGraphics = null;
   static boolean canResume;
   private static MIDlet midlet;
   static int animTick;
   static int frameIndex;
   private static String encoding;
   private static boolean firstRun;
   private static int fadeStep;
   private static int[][] fontMetrics;
   private static int dialogStep2;
   private static int endingStep;
   private static int canvasWidth;
   private static int canvasHeight;

  /**
   * Sends msgId to the handler of the current screen, curInput. In the inline handlers, 0 sets the
   * screen up, 1 runs per-tick logic, 2 draws and 3 runs on exit. 4 clears dirty and 5 sets it.
   */
  private void processMessage(int msgId)
  {
    try
    {
      // These three flags are computed from curInput before the switch. inGame is set on screen
      // 14, left as it is on screen 20 and cleared on any other screen, so it only survives the
      // move from 14 into 20. errorShown works the same way for the pair 20 and 14. deathFlag is
      // set on screen 4 and survives only through screens 20, 23 and 14.
      if (curInput == 14)
        inGame = true;
      else if (curInput != 20)
        inGame = false;
      if (curInput == 20)
        errorShown = true;
      else if (curInput != 14)
        errorShown = false;
      if (curInput == 4)
        deathFlag = true;
      else if (curInput != 20 && curInput != 23 && curInput != 14)
        deathFlag = false;

      switch (curInput)
      {
        // -- Initialize game data
        case 1:
        {
          if (msgId == 0)
          {
            loadLevel("/1", 0, 1);
            encoding = "UTF-8";

            images = new Image[1];
            sprites = new Sprite[14];
            allSoundsOn = false;
            ambientSoundOn = false;
            dirty = false;
            frameDelay2 = 10;
            fadeStep = 0;
            canvasWidth = getScreenWidth();
            canvasHeight = getScreenHeight();
            fontMetrics = new int[14][];
            dialogStep2 = 0;
            firstRun = true;
            applyVolumes();
            initSlots();

            try
            {
              // getAppProperty returns null for a missing attribute, so the resulting exception
              // lands in the catch. Blood is turned off only by a value of exactly "0".
              hasBlood = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            }

            catch (Exception e)
            {
              hasBlood = true;
            }

          }  // end msgId == 0

          if (msgId == 1)
          {
            // After setup, the first update moves on to the logo screen.
            queueAction(2);
          }

          if (msgId == 4)
            dirty = false;
          if (msgId == 5)
            dirty = true;
          break;
        }  // end case 1

        // -- Logo
        case 2:
        {
          if (msgId == 0)
          {
            // The logo sheet is loaded only once. It is released by setting it to null on exit
            // (msgId 3), and the resource is open only while the sprite is created.
            if (sprites[0] == null)
            {
              openResource("/5");
              sprites[0] = createSprite(0, 1, true, true);
              releaseResource();
            }

            needsRedraw = true;
            loadLevel("/1", 0, 1);
            currentLevel3 = 0;
            cursorCol = 0;
            fontIndex = 0;
            bonus = 0;
          }

          if (msgId == 1)
          {
            // The logo stays up until elapsedTicks passes 6000. It then goes to screen 3 through
            // the loading screen (4) with phase 0.
            if (elapsedTicks > 6000)
            {
              nextScreen = 3;
              phase = 0;
              queueAction(4);
            }
          }

          if (msgId == 2)
          {
            if (needsRedraw || canResume)
            {
              setDrawColor(0);
              fillRectCurrent(0, 0, getScreenWidth(), getScreenHeight());


              needsRedraw = false;
              sprites[0].drawFrame(screenGraphics, 0, 0, 64, 80, 0);
              sprites[0].drawFrame(screenGraphics, 2, 0, 64, 80, 0);

              loadCursorSprite();
            }
          }  // end msgID 2

          if (msgId == 3)
          {
            fontIndex = 0;
            sprites[0] = null;
            currentLevel3 = 0;
            GameWorld.loadSaveData();
          }
          break;
        }  // end case 2

        // -- Title screen with the sound prompt
        case 3:
        {
          if (msgId == 0)
          {
            GameWorld.createBuffer();
            initPending = true;
            setCursor(0, -1, false);

            GameWorld.showPrompt(28, 1, false);
            startTask(0);
            gameRunning = true;

            setSelectionPosition(levelIndex);

          }

          if (msgId == 1)
          {
            if (fireHeld)
            {
              fireHeld = false;
              if (lastKey == 28)
              {
                if (difficultyFlag == 1)
                {
                  allSoundsOn = true;
                  ambientSoundOn = true;
                  startTask(0);
                }
                else
                {
                  allSoundsOn = false;
                  ambientSoundOn = false;
                }
                setCursor(-1, -1, false);
              }
            }

            else
            {
              if (GameWorld.isHeld(16416))
              {
                startTask(15);
                queueAction(6);
              }
            }
          }

          if (msgId == 4)
          {
            difficultyFlag = 1;
          }

          if (msgId == 2)
          {
            // On a resume the prompt answer is reset to the screen's default. On the title screen
            // curInput is 3, so this sets yes. The same code on screen 7 sets no.
            if (canResume && gameRunning)
              if (curInput == 3)
                difficultyFlag = 1;
              else
                difficultyFlag = 0;
            if (needsRedraw || canResume)
            {
              if (initPending)
              {
                useBackBuffer();
                boolean flag = gameRunning;
                drawTopBar();
                
                if (!gameRunning)
                {
                	sprites[2].drawFrame(screenGraphics, 1, 0, 64, 160, 0);                	
                }
                
                if (gameRunning)
                {
                  drawMenuItems(16, 55, levelIndex, difficultyFlag == 1 ? 0 : 1, false, GameWorld.getLevelName(28));
                }
                else
                {
                  sprites[4].drawString(screenGraphics, "\u00A9 2013 Example Studio", 126, 10, 10);
                }
                
                restoreGraphics();
                initPending = false;
              }
              GameWorld.drawBuffer();
              if (gameRunning)
              {
                drawMenuItems(16, 55, levelIndex, difficultyFlag == 1 ? 0 : 1, true, GameWorld.getLevelName(28));
              }
              else
              if (isBlinkOn())
                {
                  sprites[4].drawString(screenGraphics, getStringAt(39), 64, 97, 3);
                }
            }
          }
          break;
        }

        // -- Loading screen with progress bar
        case 4:
        {
          if (msgId == 0)
          {
            if (nextScreen == 20)
            {
              currentText = GameWorld.getLevelName(220 + currentLevel3);
              if (currentText == null)
                currentText = "";
              indexTable = sprites[4].wrapText(currentText, 117, 0);
              // The text is paged four lines at a time, with ceiling division. For example, 9
              // lines give 3 pages and 8 lines give 2.
              maxPage = indexTable[0] % 4 == 0 ? indexTable[0] / 4 : indexTable[0] / 4 + 1;

              counter = 0;
            }
            setCursor(-1, -1, false);

            bufferReady = false;
            animating = true;
            fontIndex = 0;

            // number of loading steps for this phase
            switch (phase)
            {
              case 0:
              {
                bonus = 18;
                break;
              }
              case 1:
              {
                bonus = 30;
                break;
              }
              case 2:
              {
                bonus = 4;
                break;
              }
              case 4:
              {
                bonus = 3;
                break;
              }
            }
            // Only sounds with an index of 5 or below are stopped when loading starts. Higher
            // indexes keep playing.
            if (isSoundPlaying() && currentSoundIndex <= 5)
            {
              silence();
            }
            if (sprites[4] != null)
            {
              sprites[4].setPalette(0);
            }
            needsRedraw = true;
            if (nextScreen != 20)
            {
              reapplyBindings();
            }
            
            forceRedraw = true;
          }  // end text init

          if (msgId == 3)
          {
            phase = 3;
          }

          if (msgId == 1)
          {
            if (GameWorld.isHeld(4112))
            {  // LEFT
              startTask(16);
              needsRedraw = true;
              counter--;
              if (counter < 0)
                counter = maxPage - 1;
              initPending = true;
            }
            else
            if (GameWorld.isHeld(8256))
            { // RIGHT
              startTask(16);
              needsRedraw = true;
              counter++;
              if (counter > maxPage - 1)
                counter = 0;
              initPending = true;
            }
            // The level intro (nextScreen 20) waits for the confirm key once the buffer is ready.
            // Every other target is queued automatically below. Setting nextScreen to -1 stops the
            // target from being queued twice and makes the drawing code return early.
            if (nextScreen == 20 && bufferReady && GameWorld.isHeld(16416))
            {
              if (nextScreen == 20)
              {
                reapplyBindings();
                applyVolumes();
              }
              startTask(15);
              queueAction(nextScreen);
              nextScreen = -1;
            }
            GameWorld.runLoadStep();
            if (animating && bufferReady)
            {
              if (nextScreen != 20)
              {
                queueAction(nextScreen);
                nextScreen = -1;
              }
              animating = false;
            }
          }

          if (msgId == 2)
          {
            if (phase == 4)
            {
              setDrawColor(0);
              fillRectCurrent(0, 0, 128, 160);

              // The bar width is 128 * fontIndex / bonus, with the multiplication first so small
              // ratios do not round to 0. For example, 9 of 18 steps gives 64 pixels. The width is
              // capped at 128 once fontIndex passes bonus.
              int i = (128 * fontIndex) / bonus;
              if (i > 128)
                i = 128;

              sprites[5].drawString(screenGraphics, GameWorld.getLevelName(37), 64, 70, 3);

              setDrawColor(0xff9900);
              drawRectCurrent(0, 80, 128, 6);
              setDrawColor(0xffff33);
              fillRectCurrent(0, 81, i, 5);
            }  // end phase 4
            else
            {
              if (phase != 0)
              {
                if (canResume && nextScreen == 6)
                  loadingFlag = true;

                if (needsRedraw || canResume || bufferReady)
                {
                  if (canResume || needsRedraw)
                  {
                    // A full redraw uses the whole screen. Otherwise only the strip from y 138 is
                    // clipped, so the black fill below touches only that strip.
                    setCurrentClip(0, 0, 128, 160);
                  }
                  else
                  {
                    // only the bottom strip changes
                    setCurrentClip(0, 138, 128, 28);
                  }
                  setDrawColor(0);
                  fillRectCurrent(0, 0, 128, 160);
                }
              }
              else
              {
                setDrawColor(0);
                fillRectCurrent(0, 0, 128, 160);
              }
              int i = (128 * fontIndex) / bonus;
              if (i > 128)
                i = 128;
              if (sprites[5] != null)
              {
                if (nextScreen == 20)
                {

                  if (forceRedraw)
                  {
                    forceRedraw = false;
                  }
                  if (flagF)
                  {
                    flagF = false;
                  }
                  else
                  {
                    if (needsRedraw || canResume)
                    {
                      if (nextScreen != 24)
                      {
                        // level intro text
                        sprites[4].setPalette(0);
                        GameWorld.drawLabel(220);
                        GameWorld.drawLabel(267);
                        sprites[4].setPalette(0 + 4);
                        sprites[4].drawString(screenGraphics, GameWorld.getLevelName(48 + currentLevel3), 65, 7, 3);
                        if (currentLevel3 == 6)
                        {
                          sprites[4].drawString(screenGraphics, GameWorld.getLevelName(274), 64, 80, 3);
                        }
                        else
                        {
                          sprites[4].drawString(screenGraphics, GameWorld.getLevelName(274), 64, 95, 3);
                        }

                      }

                      needsRedraw = false;
                    }
                  }

                  if (bufferReady)
                  {
                    if (maxPage > 1)
                    {
                      sprites[9].drawFrameAt(screenGraphics, 9, 92, 77, 3);
                      sprites[9].drawFrameAt(screenGraphics, 8, 36, 77, 3);
                    }

                    if (isBlinkOn())
                    {
                      sprites[4].setPalette(4);
                      sprites[4].drawString(screenGraphics, getStringAt(39), 64, 152, 3);
                    }

                    sprites[5].setPalette(0);
                    // This break leaves the whole screen switch. Once the intro is ready, the
                    // progress bar and the final clip reset below are not drawn.
                    break;
                  }
                  if (maxPage > 1)
                  {
                    sprites[9].drawFrameAt(screenGraphics, 9, 92, 77, 3);
                    sprites[9].drawFrameAt(screenGraphics, 8, 36, 77, 3);
                  }
                }
                else
                {
                  GameWorld.getLevelName(37);
                }
              }
              // Once the next screen has been queued, nothing more is drawn for the loading
              // screen.
              if (nextScreen == -1)
              {
                return;
              }
              setDrawColor(0xc75709);
              drawRectCurrent(0, 150, 128, 6);
              setDrawColor(0xf07f1d);
              fillRectCurrent(0, 151, i, 5);
              setCurrentClip(0, 0, 128, 160);
            }
          }  // end MSGID 2

          break;
        }  // end case 4

        case 6:
        {
          runMainMenu(msgId);
          break;
        }

        // -- Level Selection Menu
        case 7:
        {
          if (msgId == 0)
          {
            setMenuItems(2, animLoop, 4);
            setCursor(2, 0, false);
            cameraY = 0;
            needsRedraw = true;
            setMenuPosition(animPhase2);
            initPending = true;
          }

          if (msgId == 3)
          {
            // The cursor row is saved in itemIds[2] when leaving this menu.
            itemIds[2] = cameraY;
            actionPending = false;
          }
          // difficultyFlag holds the yes/no answer of the open prompt here, not a game setting.
          if (msgId == 4)
            difficultyFlag = 0;

          if (msgId == 1)
          {
            if (fireHeld)
            {
              fireHeld = false;
              if (lastKey == 43 && difficultyFlag == 1)
              {
                GameWorld.resetSaveState();
                GameWorld.writeSaveData(3);
                nextScreen = 20;
                phase = 1;
                keyHeld = 13;
                needsRedraw = false;
                queueAction(4);
                itemIds[1] = 0;
              }
              actionPending = false;
            }

            else
            {
              moveMenuCursor();
              if (GameWorld.isHeld(3332))
              {
                startTask(16);
              }
              if (GameWorld.isHeld(49184))
              {
                startTask(15);
                // The top four bits of a menu entry are masked off, so only the low 28 bits
                // identify the item compared here.
                if ((menuItems[cameraY] & 0xfffffff) == 75)
                {

                  if (hasMap)
                  {
                    actionTimer = 2;
                    GameWorld.showPrompt(43, 0, false);
                    actionPending = true;
                  }
                  else
                  {
                    nextScreen = 20;
                    phase = 1;
                    keyHeld = 13;
                    queueAction(4);
                    currentLevel3 = 0;
                    itemIds[1] = 0;
                  }
                }
                else
                  if ((menuItems[cameraY] & 0xfffffff) == 47)
                  {
                    actionTimer = 4;
                    nextScreen = 8;
                  }
              }
              else
              if (GameWorld.isHeld(65536))
              {
                startTask(14);
                actionTimer = 4;
                // While the save prompt is pending, back returns to this menu (7) instead of the
                // main menu (6).
                if (actionPending)
                {
                  nextScreen = 7;
                }
                else
                {
                  nextScreen = 6;
                }
              }
            }
            GameWorld.handleState(true);
          }

          if (msgId == 2)
          {
        	  if (canResume && gameRunning)
              if (curInput == 3)
                difficultyFlag = 1;
              else
                difficultyFlag = 0;
            if (needsRedraw || canResume)
            {
              // Static parts are drawn into the back buffer only while initPending is set. Every
              // frame then copies the buffer and draws the items again on top with the final flag
              // set to true. useBackBuffer and restoreGraphics must stay paired.
              if (initPending)
              {
                useBackBuffer();
                if (gameRunning && lastKey == -1)
                {
                  sprites[2].setPalette(1);
                  sprites[2].drawFrame(screenGraphics, 0, 0, 64, 80, 0);
                }
                drawTopBar();

                if (gameRunning)
                {
                  if (lastKey == -1)
                  {
                    indexTable = sprites[5].wrapText(currentText, 140, 0);
                    sprites[5].setPalette(0);
                    sprites[5].drawWrappedText(screenGraphics, currentText, indexTable, 64, 85, 0, 999, 17);
                  }
                  else
                  {
                    // The selection position is recomputed only when the cached state no longer
                    // equals 16 + levelIndex.
                    if (cachedMenuState != 16 + levelIndex)
                    {
                      setSelectionPosition(levelIndex);
                    }
                    drawMenuItems(24, 35, levelIndex, difficultyFlag == 1 ? 0 : 1, false, currentText);
                  }
                }
                else
                {
                  sprites[9].drawFrameAt(screenGraphics, 10, 64, 0, 0);
                  sprites[5].drawString(screenGraphics, getStringAt(76), 64, 5, 3);
                  drawMenuAt(63, 65, true);
                }
                restoreGraphics();
                initPending = false;
              }
              GameWorld.drawBuffer();
              if (gameRunning)
              {
                drawMenuItems(24, 35, levelIndex, difficultyFlag == 1 ? 0 : 1, true, currentText);
              }
              else
              {
                drawMenuAt(63, 65, false);
              }
              needsRedraw = false;
            }
          }
          break;
        }

        case 8:
        {
          updateMainMenu(msgId);
          break;
        } 

        case 9:
        {
          runSettings(msgId);
          break;
        } 

        case 13:
        {
          runLevelSelect(msgId);
          break;
        }

        case 14:
        {
          updateScreen(msgId);
          break;
        }

        case 15:
        {
          updateSettingsScreen(msgId);
          break;
        }

        case 18:
        {
          runVersionScreen(msgId);
          break;
        }

        case 19:
        {
          runAboutScreen(msgId);
          break;
        } 

        // -- In game
        case 20:
        {
          if (msgId == 0)
          {
            hasMap = true;
            levelTotal = 1;
            GameWorld.writeSaveData(2);
            setCursor(-3, -2, false);
            initSlots();

            phase = 3;
            drawCount = currentLevel3;
            itemIds[0] = 0;
            Actor.targetFlash = false;
            if (currentLevel3 == 0)
            {
              hasMap = true;
            }
            // Entry ends here, so setup does not fall into the update code.
            break;
          }

          if (msgId == 1)
          {
            if (dialog != null)
            {
              dialog.update();
              if (!dialog.isActive())
              {
                dialog = null;
              }
            }

            if (buttonReleased)
            {
              // free camera: arrow keys move the view and the player with it
              if (GameWorld.isKeyDown(1028))
              { // UP
                // The camera moves 11 pixels per tick, and the player moves the same distance in
                // fixed point: 11 << 8 = 2816.
                cameraY2 -= 11;
                if (player != null)
                {
                  player.posY -= 2816;
                }
              }
              else if (GameWorld.isKeyDown(2304))
              { // DOWN
                cameraY2 += 11;
                if (player != null)
                {
                  player.posY += 2816;
                }
              }
              else if (GameWorld.isKeyDown(4112))
              { // LEFT
                cameraX2 -= 11;
                if (player != null)
                {
                  player.posX -= 2816;
                }
              }
              else if (GameWorld.isKeyDown(8256))
              { // RIGHT
                cameraX2 += 11;
                if (player != null)
                {
                  player.posX += 2816;
                }
              }
              // Constrain Player to Camera bounds:
              if (player != null)
              {
                // Positions are 8.8 fixed point, so camera pixels are shifted left by 8. Because +
                // binds tighter than <<, the upper bound is (cameraX2 + 128) << 8. For example,
                // cameraX2 = 10 keeps posX within 2560..35328, which is the visible 128-pixel
                // width.
                player.posX = clamp(player.posX, cameraX2 << 8, cameraX2 + 128 << 8);
                player.posY = clamp(player.posY, cameraY2 << 8, cameraY2 + 160 << 8);
              }
              // The mount is kept at the player's position after the move and clamp.
              if (player.mount != null)
              {
                player.mount.posX = player.posX;
                player.mount.posY = player.posY;
              }
              // cameraState is zeroed only for these two calls and then restored, so the
              // free-camera update runs with state 0 without losing the saved mode.
              int i = cameraState;
              cameraState = 0;
              updateCamera();
              GameWorld.updateEntities();
              cameraState = i;
            }

            else
            {
              updateCamera();

              if (player != null && player.isVisible())
              {
                player.computeBox(1);
                player.computeBox(0);
                player.computeBox(2);
                player.updateCollisionBox();
                // paused holds the result of the overlap test between the player's box and
                // boundsMax.
                paused = overlaps(player.collisionBox, boundsMax);
              }
              if (enemy != null && enemy.isVisible())
              {
                enemy.computeBox(0);
                enemy.computeBox(1);
                enemy.updateCollisionBox();
                enemyVisible = overlaps(enemy.collisionBox, boundsMax);
              }
              GameWorld.updateEntities();

              // cameraLocked is worked out again every tick. It is true only while a running
              // cutscene does not allow control, and it is passed to every update call below.
              cameraLocked = false;

              if (activeEntityGroup != null)
              {
                if (activeEntityGroup.isRunning())
                {
                  activeEntityGroup.step();
                  if (!activeEntityGroup.allowsControl)
                  {
                    cameraLocked = true;
                  }
                }
                if (activeEntityGroup.isFinished())
                {
                  activeEntityGroup = null;
                  // The held state of these key masks is cleared when a cutscene ends or is
                  // skipped. This stops the press that closed it from being read by the menu check
                  // below.
                  GameWorld.clearFlags(16416);
                  GameWorld.clearFlags(32768);
                  GameWorld.clearFlags(65536);
                }
                else if (activeEntityGroup.skipRequested)
                {
                  // run the rest of the cutscene at once
                  while (!activeEntityGroup.isFinished())
                  {
                    activeEntityGroup.step();
                  }
                  // A skip runs the remaining cutscene steps in this tick. It also closes any open
                  // dialog and resets dialog state.
                  fadeStep = 0;
                  activeEntityGroup = null;

                  if (dialog != null)
                  {
                    dialog.close();
                    Dialog.reset();
                    dialog = null;
                  }
                  GameWorld.clearFlags(16416);
                  GameWorld.clearFlags(32768);
                  GameWorld.clearFlags(65536);
                }
              }

              // Enemies and active bosses update before the player. The player and mount are not
              // updated while a dialog is open.
              for (int j = 0; j < enemyCount; j++)
              {
                enemies[j].update(cameraLocked);
              }
              for (int k = 0; k < bossCount; k++)
              {
                if (bosses[k].isActive())
                {
                  bosses[k].update(cameraLocked);
                }
              }
              if (player != null && dialog == null)
              {
                player.update(cameraLocked);
                if (player.mount != null)
                {
                  player.mount.update(cameraLocked);
                }
              }
              if (Actor.effectActive)
              {
                Actor.updateEffect();
              }
              // Phase 1 counts animTimer down to 0 and then returns to phase 0. Phase 2 counts it
              // up and holds it at 16, so the bars stay closed until the phase changes.
              switch (animPhase)
              {
                case 1:
                {
                  animTimer--;
                  if (animTimer <= 0)
                  {
                    animTimer = 0;
                    animPhase = 0;
                  }
                  break;
                }
                case 2:
                {
                  animTimer++;
                  if (animTimer >= 16)
                  {
                    animTimer = 16;
                  }
                  break;
                }
              }
            }
            // In game menu
            if (GameWorld.isHeld(32768) || canResume && !dirty)
            {
              startTask(15);
              dirty = true;
              endingStep = 1;
              setDrawColor(0);
              setCurrentClip(0, 0, 128, 160);
              fillRect(screenGraphics, 0, 0, 128, 160);

              queueAction(14);
            }
            if (activeEntityGroup == null)
            {
              // Play time is added only outside cutscenes, and each tick adds at most 100, so one
              // long stall counts as 100.
              levelTimes[0] += minValue(animTick, 100);
            }
            break;
          }

          if (msgId == 2)
          {
            // ++fadeAlpha is reached only when the screen was entered from 14. The first three
            // drawn frames are then black, after which the counter resets.
            if (screenId == 14 && curInput == 20 && inGame && ++fadeAlpha <= 3)
            {
              setDrawColor(0);
              setCurrentClip(0, 0, 128, 160);
              fillRect(screenGraphics, 0, 0, 128, 160);
            }
            else
            {
              inGame = false;
              fadeAlpha = 0;
              if (animPhase != 0)
              {
                setDrawColor(0);
                setCurrentClip(0, 0, 128, 160);
                fillRect(screenGraphics, 0, 0, 128, 160);
                // The animPhase bars close from both edges. At animTimer 16 the offset is 80,
                // which leaves a clip height of 160 - 160 = 0 and hides the whole view. At 8 the
                // visible band starts at 40 and is 80 pixels high.
                int i = (80 * animTimer) / 16;
                setCurrentClip(0, i, 128, 160 - (i << 1));
              }
              else
              {

                // checkpointY is added every frame as a rate, and checkpointX is kept within 0..16
                // as the letterbox size. At 16 the bottom bar starts at 160 - 16 - 10 = 134, and
                // the clip leaves rows 16..144.
                checkpointX += checkpointY;
                if (checkpointX <= 0)
                {
                  checkpointX = 0;
                }
                else if (checkpointX >= 16)
                {
                  checkpointX = 16;
                }
                if (checkpointX > 0)
                {
                  int i = 160 - checkpointX;

                  setDrawColor(0);
                  setCurrentClip(0, 0, 128, 160);

                  // While a cutscene holds control, taller bars are drawn as well. At checkpointX
                  // 16 the top bar is 52 pixels high and the bottom one starts at 118.
                  if (cameraLocked)
                  {
                    fillRectCurrent(0, 0, 128, (checkpointX << 1) + 20);
                    fillRectCurrent(0, 160 - (checkpointX << 1) - 10, 128, (checkpointX << 1) + 10);
                  }
                  fillRectCurrent(0, i - 10, 128, checkpointX + 10);
                  setCurrentClip(0, checkpointX, 128, 160 - (checkpointX << 1));
                }
              }
              // During actions 38 and 18, drawing is clipped to the band from y 42 to y 118. The
              // black bars outside it are painted only on a full redraw.
              if ((player.action == 38 || player.action == 18) && animPhase == 0)
              {
                if (needsRedraw || canResume || inMenu)
                {
                  setDrawColor(0);
                  fillRect(screenGraphics, 0, 0, 128, 42);
                  fillRect(screenGraphics, 0, 118, 128, 42);
                  needsRedraw = false;
                  inMenu = false;
                }
                setClip(screenGraphics, 0, 42, 128, 76);
              }

              Animator.setLayer(0);
              Animator.drawLayer(screenGraphics, 0);

              for (int j = 0; j < effectCount; j++)
              {
                // NPCs of type 2 are drawn even when not active.
                if (npcs[j].isActive() || npcs[j].type == 2)
                {
                  npcs[j].draw(screenGraphics);

                  if (cheatEnabledB)
                  {
                    // debug overlay: id, boxes and position
                    npcs[j].computeBox(3);

                    int x = toScreenX(npcs[j].box[0]);
                    int y = toScreenY(npcs[j].box[1]) + 30;

                    setDrawColor(-1);
                    fillRectCurrent(x, y - 10, 20, 10);
                    setDrawColor(0);
                    drawText(Integer.toString(npcs[j].id), x, y, 36);

                    if (npcs[j].type == 1 && npcs[j].hasAttackBox())
                    {
                      int[] bboxtemp = new int[4];
                      bboxtemp[0] = npcs[j].posX + npcs[j].data[5];
                      bboxtemp[1] = npcs[j].posY + npcs[j].data[6];
                      bboxtemp[2] = bboxtemp[0] + npcs[j].data[7];
                      bboxtemp[3] = bboxtemp[1] + npcs[j].data[8];
                      GameWorld.drawRegion(bboxtemp, 255);
                    }
                    else
                    {
                      GameWorld.drawRegion(npcs[j].box, 255);
                    }

                    if (npcs[j] == player || npcs[j] == player.partner)
                    {
                      setDrawColor(-1);
                      x = toScreenX(npcs[j].box[0]);
                      y = toScreenY(npcs[j].box[1]) + 30;
                      fillRectCurrent(x, y, 30, 20);
                      setDrawColor(0);
                      // Shifting right by 8 turns the fixed-point position into whole pixels for
                      // the debug readout.
                      drawText(Integer.toString(npcs[j].posX >> 8), x, y, 20);
                      drawText(Integer.toString(npcs[j].posY >> 8), x, y + 10, 20);
                    }
                    npcs[j].computeBox(1);
                    GameWorld.drawRegion(npcs[j].animBox, 65280);
                    if (npcs[j].type != 12)
                    {
                      npcs[j].computeBox(0);
                    }
                    GameWorld.drawRegion(npcs[j].collisionBox, 16711680);
                    setDrawColor(0xff0000);
                    drawRectCurrent(npcs[j].anchorX, npcs[j].anchorY, 1, 1);
                  }
                }
              }

              // Breaking out of targetMarker skips placing and drawing the marker. Only targets of
              // type 1, 11, 12 and 19 reach the drawing code below.
              targetMarker:
              {
                if (player.action == 72)
                {

                  if (player.mount != null)
                  {
                    if (bossSprite == null)
                    {
                      bossSprite = new Animator(spriteSheets[6], 0, 0);
                    }

                    bossSprite.setAnimation(0, 1);
                    // The marker is kept on screen horizontally by pinning it to x 0 or 128 when
                    // the mount's point is off either side.
                    if (toScreenX(player.mount.data[18]) < 0)
                    {
                      bossSprite.setPosition(0, toScreenY(player.mount.data[19]));
                    }

                    else if (toScreenX(player.mount.data[18]) > 128)
                    {
                      bossSprite.setPosition(128, toScreenY(player.mount.data[19]));
                    }

                    else
                    {
                      bossSprite.setPosition(toScreenX(player.mount.data[18]), toScreenY(player.mount.data[19]));
                    }

                    bossSprite.update(animTick);
                    bossSprite.draw();
                  }
                }
                else
                {
                  Actor enemy2 = player.target;
                  // attackCooldown drops once per drawn frame here. While it is not negative and
                  // the key in 16416 is up, animation 3 is held on its middle frame.
                  attackCooldown--;

                  if (activeEntityGroup == null && (!player.isMounted() || player.heldItem == -1))
                  {
                    if (enemy2 == null)
                    {
                      lastInputIndex = -1;
                    }
                    else
                    {
                      if (bossSprite == null)
                      {
                        bossSprite = new Animator(spriteSheets[6], toScreenX(enemy2.posX), toScreenY(enemy2.posY));
                        bossSprite.setAnimation(1, 1);
                        lastInputIndex = -1;
                      }

                      // lastInputIndex holds the id of the last target, so the animation is only
                      // reset when the target changes. It is set back to -1 with no target, so
                      // picking the same target again restarts the animation.
                      if (lastInputIndex != enemy2.id)
                      {
                        lastInputIndex = enemy2.id;
                        if (player.target.type == 1)
                        {
                          bossSprite.setAnimation(3, 1);
                        }
                        else
                        {
                          bossSprite.setAnimation(4, -1);
                        }
                      }
                      if (player.action != 3)
                      {
                        bossSprite.update(animTick);
                      }

                      int i2 = toScreenX(enemy2.posX);
                      int j2 = toScreenY(enemy2.posY);
                      if (enemy2.type != 11)
                      {
                        if (enemy2.type == 1)
                        {
                          if (player.isMounted())
                          {
                            bossSprite.setAnimation(2, -1);
                          }
                          else if (player.target.type == 1)
                          {
                            bossSprite.setAnimation(3, -1);
                          }
                          else
                          {
                            bossSprite.setAnimation(4, -1);
                          }

                          if (bossSprite.getAnimation() == 3)
                          {
                            if (attackCooldown >= 0 && !GameWorld.isKeyDown(16416))
                            {
                              bossSprite.setFrame(bossSprite.getLength() / 2);
                            }
                          }

                          // The marker is nudged one pixel according to facing. It is raised by 35
                          // pixels when mounted and by 22 otherwise, and actions 38, 39, 22 and 5
                          // lower it again by 7.
                          if (enemy2.isFlipped())
                          {
                            i2--;
                          }
                          else
                          {
                            i2++;
                          }

                          if (player.isMounted())
                          {
                            j2 -= 35;
                          }
                          else
                          {
                            j2 -= 22;
                          }


                          if (enemy2.getAction() == 38 ||
                                  enemy2.getAction() == 39 ||
                                  enemy2.getAction() == 22 ||
                                  enemy2.getAction() == 5)
                          {
                            j2 += 7;
                          }
                        }
                        else
                        {
                          // Type 19 is raised by 17 pixels, and type 12 keeps the raw target
                          // position. Any other type outside 1 and 11 ends the marker here, before
                          // targetFlash is updated.
                          if (enemy2.type == 19)
                          {
                            j2 -= 17;
                          }
                          else
                          if (enemy2.type != 12)
                          {
                            break targetMarker;
                          }
                        }
                      }
                      bossSprite.setPosition(i2, j2);

                      // Type 11 targets show the marker only while isLoading is set, and that flag
                      // is used up by the first draw.
                      if (player.weapon != -1 && (enemy2.type != 11 || isLoading))
                      {
                        isLoading = false;
                        bossSprite.draw();
                      }
                      Actor.targetFlash = false;
                      // Frames 12 and 13 of the marker animation are the only ones that set
                      // Actor.targetFlash. It is cleared every other frame.
                      if (bossSprite.getFrame() == 13 || bossSprite.getFrame() == 12)
                      {
                        Actor.targetFlash = true;
                      }
                    }
                  }
                }
              }

              if (enemy != null && enemy.isVisible())
              {
                enemy.drawEffects();
              }

              if (Actor.effectActive)
              {
                Actor.drawEffect(screenGraphics);
              }

              // debug: draw the tile map values
              if (cheatEnabledC)
              {
                // The debug grid uses 11-pixel tiles. With cameraX2 = 25 the first column is 25 /
                // 11 = 2, drawn at x = 22 - 25 = -3, so partly visible tiles at the edge are
                // included.
                int k = cameraX2 / 11;
                int k1 = (cameraY2 + 1) / 11;
                int l1 = (cameraX2 + 128) / 11;
                int i2 = (cameraY2 + 160 + 1) / 11;

                int j2 = k * 11 - cameraX2;

                for (int i3 = k; i3 <= l1; i3++)
                {
                  int k2 = k1 * 11 - cameraY2;
                  for (int j3 = k1; j3 <= i2; j3++)
                  {
                    int i, j;
                    j = k2;
                    i = j2;
                    int k3;

                    if ((k3 = GameWorld.getTile((i + cameraX2) / 11, (j + cameraY2) / 11)) > 0)
                    {
                      setDrawColor(palette[k3]);
                      drawRectCurrent(i, j, 11, 11);
                      screenGraphics.drawString(String.valueOf(k3), i + 5, j + 5, 0);
                    }
                    k2 += 11;
                  }
                  j2 += 11;
                }
              }

              if (!buttonReleased && curInput == 20)
              {
                if (player != null && player.effectAnim != null)
                {
                  if (player.effectAnim.getSprite() == spriteSheets[6])
                  {
                    player.effectAnim.draw();
                  }
                }

                Graphics g2 = screenGraphics;
                if (shakeTimer > 0)
                {
                  shakeTimer--;
                }
                statusBar:
                {
                  if (player.action == 38)
                  {
                    if (dialog == null)
                    {
                      Graphics g = screenGraphics;
                      setCurrentClip(0, 0, 128, 160);

                      if (arrowSprite == null)
                      {
                        arrowSprite = new Animator(spriteSheets[10], 0, 0);
                      }
                      else
                        if (arrowSprite.getSprite() != spriteSheets[10])
                        {
                          arrowSprite.setSprite(spriteSheets[10]);
                        }
                      arrowSprite.setAnimation(1, -1);

                      arrowSprite.update(animTick);
                      arrowSprite.setPosition(64, 80);
                      arrowSprite.draw();

                      if (compassSprite == null)
                      {
                        compassSprite = new Animator(spriteSheets[10], 0, 0);
                      }

                      int l2 = 8;

                      // Progress selects the compass frame: 8 at 0 or below, 9 from 1 to 9 and 10
                      // from 10 up. From 10 up, the arrow frames also switch to a second set 9
                      // frames later.
                      if (Character.progress > 0 && Character.progress < 10)
                      {
                        l2 = 9;
                      }
                      else if (Character.progress >= 10)
                      {
                        l2 = 10;
                      }
                      compassSprite.setAnimation(l2, -1);
                      compassSprite.update(animTick);
                      compassSprite.setPosition(64, 80);
                      compassSprite.draw();

                      if (!cameraLocked && animTimer == 0 && (
                              dialog == null ||
                                      ((
                                              dialog != null) && !dialog.isBlocking()))
                              && GameWorld.getState() != 8)
                      {

                        // arrows towards the edges the camera can still scroll to
                        if (cameraX2 > clipLeft)
                        {
                          int i1 = Character.progress < 10 ? 4 : 13;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }
                        if (cameraX2 < clipRight)
                        {
                          int i1 = Character.progress < 10 ? 5 : 14;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }
                        if (cameraY2 > clipTop)
                        {
                          int i1 = Character.progress < 10 ? 2 : 11;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }
                        if (cameraY2 < bottomBound)
                        {
                          int i1 = Character.progress < 10 ? 3 : 12;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }

                        // The hint text is drawn only while idleTicks is below 32. Otherwise the
                        // counter is reset to 0.
                        if (idleTicks < 32)
                        {

                          if (player.heldItem != -1)
                          {
                            if (Character.progress < 9)
                            {
                              if (Character.progress == 0)
                              {
                                setDrawColor(0);
                                fillRect(g, 0, 118, 128, 42);
                              }
                              // Breaking out of statusBar skips the rest of this overlay while an
                              // item is held and progress is below 9.
                              break statusBar;
                            }
                            if (Character.progress == 9)
                            {
                              needsRedraw = true;
                            }
                          }
                          else
                          {
                            needsRedraw = true;
                          }
                          if (needsRedraw || canResume)
                          {
                            int k2 = 216;

                            if (player.heldItem != -1)
                            {
                              k2 = 218;
                            }

                            sprites[4].setPalette(0);
                            if (player.heldItem == -1)
                            {
                              spriteSheets[4].drawFrame(g, 71, 0, 37 + measureText(GameWorld.getLevelName(215)) + 10, 122, 0);
                              sprites[4].drawString(g, GameWorld.getLevelName(215), 37, 123, 20);
                            }

                            sprites[4].drawWrappedText(g, GameWorld.getLevelName(k2), sprites[4].wrapText(GameWorld.getLevelName(k2), 150, 320),
                                    64, 137, 0, 4, 17);
                            needsRedraw = false;
                          }

                        }
                        else
                        {
                          idleTicks = 0;
                        }
                      }
                    }
                  }

                  // status bar
                  else if (checkpointX <= 0 && animPhase == 0)
                  {
                    Graphics g = screenGraphics;

                    spriteSheets[11].drawFrame(g, 1, 0, 64, 81, 0);
                    spriteSheets[11].drawFrame(g, 2, 0, 64, 81, 0);

                    Sprite sprite = spriteSheets[8];
                    Sprite sprite2 = spriteSheets[11];

                    if (currentScene == null)
                    {
                      currentScene = new Animator(sprite, 0, 0);
                      currentScene.setAnimation(26, -1);
                    }

                    sprite2.drawFrame(g, 0, 0, 64, 81, 0);

                    currentScene.setPosition(64, 81);

                    currentScene.update(animTick);
                    currentScene.draw();

                    spriteSheets[8].drawFrame(g, 47, 0, 18, 81, 0);
                    // health bar, clipped to the current share of the maximum
                    setCurrentClip(12 + 32 * player.data[2] / player.data[1], 5, 32, 10);
                    sprite.drawFrame(g, 25, 0, 64, 81, 0);

                    setCurrentClip(0, 0, 128, 160);

                    sprites[4].setPalette(0);
                    sprite2.drawFrame(g, 1, 0, 64, 81, 0);
                    sprite.drawFrame(g, 4, 0, 6, 72, 0);
                    drawNumber(g, player.data[11], 63, 7);
                    if (player.weapon != -1)
                    {
                      if (cursorAnim != null && cursorAnim.isFinished())
                      {
                        cursorAnim = null;
                      }

                      if (cursorAnim != null)
                      {
                        cursorAnim.setPosition(66, 81);
                        cursorAnim.update(animTick);
                        cursorAnim.draw();
                      }
                      if (cursorAnim == null)
                      {
                        // weaponFrames holds seven entries per weapon, and the sixth is the HUD
                        // icon. For example, weapon 2 uses index 19.
                        sprite.drawFrame(g, Character.weaponFrames[(player.weapon * 7 + 5)], 0, 66, 81, 0);
                        // When both counts are 0 the icon blinks, and the counts below are drawn
                        // only on blink frames.
                        if (player.data[9] == 0 && player.data[10] == 0)
                        {
                          if (isBlinkOn())
                          {
                            sprite.drawFrame(g, 46, 0, 64, 81, 0);
                          }
                        }
                      }
                    }
                    if (player.weapon == -1 ||
                            player.data[9] != 0 || player.data[10] != 0 || isBlinkOn())
                    {
                      drawNumber(g, player.data[9], 78, 10);
                      // A data[10] of -1 is drawn as frame 6 instead of a number.
                      if (player.data[10] == -1)
                      {
                        sprite.drawFrame(g, 6, 0, 92, 10, 0);
                      }
                      else
                      {
                        drawNumber(g, player.data[10], 92, 10);
                      }
                    }
                    sprite.drawFrame(g, 17, 0, 87, 10, 0);
                  }
                }

                if (animTimer == 0 && dialog != null && dialog.needsRepaint)
                {
                  cacheClip();
                  setCurrentClip(0, 0, 128, 160);
                  dialog.draw();
                  GameWorld.drawHud();
                  dialog.needsRepaint = true;
                }
                else
                {
                  // Slots are updated only on frames where the dialog is not drawn.
                  updateSlots();
                }
                // cutscene text pages
                if (queueHead != -1 && queueTail != -1 && queueMark != -1 && activeEntityGroup != null)
                {

                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(0, 0, 128, 160);

                  sprites[4].setPalette(2);
                  String s;
                  // queueFull selects the source of the page text: the numbered string table when
                  // set, otherwise the levelNames array.
                  if (queueFull)
                  {
                    s = GameWorld.getLevelName(queueHead);
                  }
                  else
                  {
                    s = levelNames[queueHead];
                  }

                  short[] tempa;
                  tempa = sprites[4].wrapText(s, 108, 120);
                  sprites[4].drawWrappedText(screenGraphics, s, tempa, 64, 80, 0, 100, 3);
                  if (queueMark == 0)
                  {
                    if (isBlinkOn())
                    {
                      sprites[4].drawString(screenGraphics, getStringAt(39), 64, 152, 3);
                    }

                    activeEntityGroup.updateText();

                    if (GameWorld.isHeld(16416))
                    {
                      if (queueHead < queueTail)
                      {
                        queueHead++;
                      }
                      else
                      {
                        queueMark = -1;
                        queueTail = -1;
                        queueHead = -1;
                        activeEntityGroup.advance();
                      }
                    }
                  }
                  else if (queueMark-- > 0)
                  {
                    activeEntityGroup.updateText();
                  }
                  else if (queueMark < 0)
                  {
                    if (queueHead < queueTail)
                    {
                      queueHead++;
                    }
                    else
                    {
                      queueMark = -1;
                      queueTail = -1;
                      queueHead = -1;
                      activeEntityGroup.advance();
                    }
                  }
                }
              }

              if (player != null && player.showReward)
              {
                if (player.heldItem == -1)
                {
                  if (dialog == null)
                  {
                    int i = 0;

                    cacheClip();
                    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    if (spriteSheets[10] != null)
                    {
                      // The reward animation advances one frame every third frameIndex and wraps
                      // at the sheet's frame count.
                      if (frameIndex % 3 == 0)
                      {
                        animFrame++;
                      }

                      i = spriteSheets[10].getFrameCount(0);
                      if (animFrame >= i)
                      {
                        animFrame = 0;
                      }

                      spriteSheets[10].drawFrame(screenGraphics, 0, animFrame, 64, 80, 0);
                    }
                    GameWorld.drawHud();
                  }

                  if (blinkOn || needsRedraw || canResume)
                  {
                    setCurrentClip(0, 0, 128, 160);
                    setDrawColor(0);
                    fillRect(screenGraphics, 0, 118, 128, 42);

                    if (!cameraLocked &&
                            (dialog == null ||
                                    ((dialog != null) && !dialog.isBlocking()))
                            && GameWorld.getState() != 8
                            )
                    {
                      setDrawColor(0x8f0100);
                      fillRect(screenGraphics, 0, 30, 128, 15);

                      sprites[4].drawWrappedText(screenGraphics, GameWorld.getLevelName(218), sprites[4].wrapText(GameWorld.getLevelName(218),
                              200, 250),
                              64, 33, 0, 4, 17);

                      spriteSheets[4].drawFrame(screenGraphics, 70, 0, 37 + measureText(GameWorld.getLevelName(215)) + 10, 122, 0);
                      sprites[4].setPalette(0);
                      sprites[4].drawString(screenGraphics, GameWorld.getLevelName(215), 27, 123, 20);
                      sprites[4].drawWrappedText(screenGraphics, GameWorld.getLevelName(217),
                              sprites[4].wrapText(GameWorld.getLevelName(217), 110, 200),
                              62, 137, 0, 4, 17);

                    }
                    else
                    {
                      idleTicks = 0;
                    }
                  }
                }
              }
              GameWorld.render(screenGraphics);
              if (doubleScore)
              {
                doubleScore = false;

                setCurrentClip(0, 0, 128, 160);
                spriteSheets[8].drawFrame(screenGraphics, 48, 0, 18, 81, 0);
                spriteSheets[8].drawFrame(screenGraphics, 27, 0, 64, 81, 0);
              }

              if (activeEntityGroup != null)
              {
                activeEntityGroup.draw(screenGraphics);
              }

              if (fileOpened)
              {
                int i = 0;
                if (isBlinkOn())
                {
                  int j = 0x44ff0000;
                  setFillPattern(0x44ff0000);
                  fillRect(screenGraphics, 0, 0, 128, 160);
                }
                // The tint lasts one frame and is shown only if that frame is a blink frame.
                fileOpened = false;
              }
              if (actionQueued)
              {
                setDrawColor(0);
                fillRect(screenGraphics, 0, 0, 128, 160);
              }

              Sprite sprite1 = spriteSheets[8];
              cacheClip();
              setCurrentClip(0, 0, 128, 160);
              // selectedLevel 0 builds the title animation and plays task 15 once. State 1 draws
              // it until it ends and then sets -1, and any other value draws nothing.
              switch (selectedLevel)
              {
                case 0:
                {
                  titleText = GameWorld.getLevelName(262);

                  titleSprite = new Animator(sprite1, 0, 0);
                  titleSprite.setAnimation(33, 2);
                  sprites[5].cacheText(titleText);
                  titleSprite.setPosition(5, 40);

                  selectedLevel = 1;
                  startTask(15);
                }
                // falls through to draw the first frame at once
                case 1:
                {
                  if (!titleSprite.isFinished())
                  {
                    titleSprite.update(animTick);
                    titleSprite.draw();
                    sprites[5].drawString(screenGraphics, titleText, 25, 36, 20);
                  }
                  else
                  {
                    selectedLevel = -1;
                  }
                  break;
                }
              }


              GameWorld.drawHud();

              // After arriving from screen 4, 14 or 23, the view is blanked for up to 15 frames.
              // Any other case clears the flag at once.
              if ((screenId == 4 || screenId == 14 || screenId == 23) && curInput == 20 && deathFlag)
              {
                flickerCount++;
                if (flickerCount > 15)
                {
                  deathFlag = false;
                  flickerCount = 0;
                }
                else
                {
                  setDrawColor(0);
                  setCurrentClip(0, 0, 128, 160);
                  fillRect(screenGraphics, 0, 0, 128, 160);
                }
              }
              else
              {
                deathFlag = false;
                flickerCount = 0;
              }
            }

          }

          if (msgId == 4)
          {
            // Clearing dirty allows the resume check to open the in-game menu once. Any dialog is
            // marked to be painted again.
            dirty = false; 
            if (dialog != null)
            {
              dialog.needsRepaint = true;
            }
          }

          if (msgId == 5)
          {
            dirty = true;
          }
          break;
        } //end case 20

        case 21:
        {
          updateInfoScreen(msgId);
          break;
        } 

        case 23:
        {
          handleStep(msgId);
          break;
        } 

        case 24:
        {
          updateLevelScreen(msgId);
          break;
        }

        case 25:
        {
          handleLoadingStep(msgId);
          break;
        }

        case 26:
        {
          handleScreenStep(msgId);
          break;
        } 

        default:
        {
          new StringBuffer().append("State [").append(curInput).append("] is undefined. Message sent was: ").append(msgId);
        } break;
      } // END SWITCH
    } // END TRY

    catch (Exception exception)
    {
      // An exception ends only this message. The stack trace is printed, and curInput stays
      // unchanged.
      new StringBuffer().append("Exception from StateMachine messageID[").append(msgId).append("] and stateID[").append(curInput).append("]");
      exception.printStackTrace();
      return;
    }
  }
}
