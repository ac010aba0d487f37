import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared. The canvas draws into screenGraphics, which stays null until
 * assigned.
 */
public class GameCanvas extends Canvas implements Runnable {
   static boolean hasBlood;
   static Character player;
   static Actor currentLevel2;
   static boolean enemyVisible;
   public static Hero enemy;
   public static Dialog dialog;
   public static Actor boss;
   public static int screenId;
   public static int curInput;
   private static int pendingAction;
   private static boolean actionQueued;
   public static boolean blinkOn;
   public static int phase;
   public static int nextScreen;
   public static int fontIndex;
   private static int focusedButton;
   private static int hoveredButton;
   private static boolean gameOver;
   private static int[] itemIds;
   private static int[] menuItems2;
   public static int[] menuItems;
   private static int cameraX;
   private static int cameraY;
   private static int frameCounter;
   private static int animPhase2;
   private static int animTimer2;
   private static int[] layoutA;
   private static int[] layoutB;
   private static int[] layoutC;
   private static int[] layoutE;
   public static boolean gameRunning;
   public static int playerMode;
   public static int lastKey;
   public static String currentLevel;
   public static boolean bonusEnabled;
   public static int levelIndex;
   public static byte[] fileBuffer;
   public static int animFrame;
   private static boolean inGame;
   private static boolean errorShown;
   public static final int[] angleTable;
   public static int counter;
   private static boolean flagM;
   public static boolean[] enabledFlags;
   public static int frameDelay2;
   public static boolean autoRepeat2;
   public static Sprite[] sprites;
   public static Animator currentScene;
   public static Animator cursorAnim;
   public static Sprite[] spriteSheets;
   public static String currentText;
   public static boolean needsRedraw;
   private static boolean busy;
   public static boolean initPending;
   public static int currentLevel3;
   public static int cursorCol;
   private static boolean bonus1Unlocked;
   private static boolean bonus2Unlocked;
   public static int[] loadedFlags;
   static int dialogIndex;
   private static int animPhase;
   public static byte[][][] animationFrames;
   public static Cutscene activeEntityGroup;
   public static int checkpointX;
   static Animator cursorTween;
   private static int flashRadius;
   public static boolean allSoundsOn;
   private static boolean ambientSoundOn;
   public static int[][] channelBindings;
   public static Graphics screenGraphics = null;
   static boolean canResume;
   static int animTick;
   private static int dialogStep2;
   private static int endingStep;

   public static void loadMenuSprite(int index) {
      // Only flagged sheets load, plus 3, 4, 6, 7, 8 and 11 always, and 10 when currentLevel3 is 1
      // or 4. For any other level, 10 falls through to the return.
      if (loadedFlags[index] != 1) {
         int index2 = index;
         switch(index) {
         case 3:
         case 4:
         case 6:
         case 7:
         case 8:
         case 11:
            break;
         default:
            switch(index) {
            case 10:
               if (currentLevel3 == 1 || currentLevel3 == 4) {
                  break;
               }
            default:
               return;
            }
         }
      }

      // A sheet that is already present is never rebuilt, so repeat calls change nothing.
      if (spriteSheets[index] == null) {
         spriteSheets[index] = new Sprite();
         switch(index) {
         case 0:
            spriteSheets[index] = createSprite(index, 0, false, false);
            // Sheet 0 shows frame 1 from currentLevel3 5 upward.
            if (currentLevel3 >= 5) {
               spriteSheets[index].setFrame(1);
            } else {
               spriteSheets[index].setFrame(0);
            }
            break;
         case 1:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 2:
            spriteSheets[index] = createSprite(index, 0, false, false);
            spriteSheets[index].setFrame(0);
            break;
         case 3:
         case 9:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 4:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 5:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 6:
            spriteSheets[index] = createSprite(index, 1, true, true);
            break;
         case 7:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 8:
            spriteSheets[index] = createSprite(index, 1, false, false);
            break;
         case 10:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 11:
            spriteSheets[index] = createSpriteFull(index, 1, true, true, false);
            break;
         default:
            spriteSheets[index] = createSprite(index, 1, true, true);
         }

         int entry;
         // When GameWorld finds an entry for this sheet, the sheet's offset is taken from the
         // third column of channelBindings before the sheet is bound to that entry.
         if ((entry = GameWorld.findEntry(index, "/8")) != -1) {
            Sprite.setOffset(entry, channelBindings[entry][2]);
            spriteSheets[index].setBinding(entry);
         }

      }
   }

   private static void drawTopBar() {
      int layer = 2;
      switch(curInput) {
      case 3:
         // Input 3 uses frame 1 only while the game runs. The inputs listed below replace the bar
         // sprite with a solid fill.
         if (gameRunning) {
            sprites[2].setFrame(1);
         }
         break;
      case 14:
      case 15:
      case 19:
      case 23:
      case 26:
         layer = 11;
         break;
      default:
         sprites[2].setFrame(1);
      }

      if (layer == 11) {
         screenGraphics.setColor(6969667);
         fillRectCurrent(0, 0, 128, 170);
      } else {
         sprites[2].draw(screenGraphics, 0, 0, 0, 0);
         // The frame is reset so the next draw starts from frame 0 unless a case above changes it.
         sprites[2].setFrame(0);
      }

      if (gameRunning) {
         redrawOverlay();
      } else {
         drawSoftKeys();
      }

   }

   public static Sprite createSprite(int sheet, int frame, boolean mirrored, boolean flipped) {
      return createSpriteFull(sheet, frame, mirrored, flipped, false);
   }

   private static Sprite createSpriteFull(int sheet, int frame, boolean mirrored, boolean flipped, boolean fixed) {
      Sprite sprite;
      (sprite = new Sprite()).load(readChunk(sheet), 0);

      // frame is a bit mask, not a frame number. Each set bit up to the highest one adds that
      // frame, so 5 adds frames 0 and 2. Nothing is added unless mirrored is true.
      for(int bit = 0; frame >> bit != 0; ++bit) {
         if ((frame >> bit & 1) != 0 && mirrored) {
            sprite.addFrame(bit, 0, -1, -1);
         }
      }

      // finish runs only when mirrored and flipped are both set.
      if (mirrored && flipped) {
         sprite.finish();
      }

      return sprite;
   }

   private static void setCursor(int focused, int hovered, boolean over) {
      focusedButton = focused;
      hoveredButton = hovered;
      gameOver = over;
   }

   private static void drawSoftKeys() {
      if (flagM) {
         // flagM suppresses exactly one soft-key draw and is cleared here.
         flagM = false;
      } else {
         Graphics graphics = screenGraphics;
         if ((endingStep != 0 || dialogStep2 != 0)) {
            graphics = screenGraphics;
         }

         // && binds tighter than ||, so activeEntityGroup only counts while the input is neither
         // 14 nor 15. Any one of the other terms is enough on its own to let the soft keys draw.
         if (needsRedraw || canResume || activeEntityGroup != null && curInput != 14 && curInput != 15 || curInput == 24 || curInput == 23 || curInput == 20) {
            if (gameOver) {
               // gameOver blanks the 15 px strip at the bottom before the keys are drawn over it.
               graphics.setColor(0);
               fillRect(graphics, 0, 145, 128, 15);
            }

            // The button fields use -1, -2 and -3 as special values. The right-hand key draws at x
            // 125 and the left at x 3, both at y 157.
            if (focusedButton != -1 && hoveredButton != -3 && focusedButton != -2) {
               if (curInput == 20) {
                  if (!inGame && !actionQueued) {
                     spriteSheets[8].drawAt(screenGraphics, 32, 0, 125, 157, 0);
                  }
               } else if (!errorShown) {
                  sprites[9].drawAt(screenGraphics, 10, 0, 125, 157, 0);
               }
            }

            if (hoveredButton != -1 && hoveredButton != -3 && hoveredButton != -2 && !(gameRunning && !bonusEnabled)) {
               if (curInput == 6) {
                  if (!errorShown) {
                     sprites[9].drawAt(screenGraphics, 13, 0, 3, 157, 0);
                  }
               } else if (!errorShown && !flagM) {
                  if (curInput == 21 && screenId == 26) {
                     sprites[9].drawAt(screenGraphics, 10, 0, 125, 157, 0);
                  } else {
                     sprites[9].drawAt(screenGraphics, 12, 0, 3, 157, 0);
                  }
               }
            }

            if (sprites != null && sprites[5] != null) {
               sprites[5].setFrame(0);
               if (focusedButton != -1 && focusedButton == -2 && spriteSheets != null && spriteSheets[8] != null) {
                  spriteSheets[8].drawAt(graphics, 32, 0, 125, 157, 0);
               }

               if (hoveredButton != -1) {
                  // A finished cutscene on input 20 draws its own left key under a full-screen
                  // clip and returns before the rest.
                  if (activeEntityGroup != null && activeEntityGroup.finished && curInput == 20) {
                     if (curInput == 20) {
                        cacheClip();
                        setCurrentClip(0, 0, 128, 160);
                        if (!inGame && !actionQueued) {
                           spriteSheets[8].drawAt(graphics, 29, 0, 3, 157, 0);
                           return;
                        }
                     }
                  } else if (hoveredButton != -2 && hoveredButton == -3) {
                     if (curInput != 20 || player.target != null && player.target.state == 26) {
                        return;
                     }

                     if (checkpointX > 0 || animPhase != 0 || dialog != null) {
                        return;
                     }

                     Sprite sprite = spriteSheets[8];
                     if (cursorTween == null) {
                        cursorTween = new Animator(sprite, 0, 0);
                     }

                     // The tween is created once and restarted from animTick on every call.
                     cursorTween.setStart(animTick);
                     cursorTween.setPosition(0, 160);
                     // Unless an enemy is alive and either dying or stunned, any player movement,
                     // a jump or attack 38 hides the prompt.
                     if (enemy == null || !enemy.isAlive() || !enemy.dying && !enemy.stunned) {
                        if (player.moveX == 1 || player.moveY == 1 || player.moveY == -1 || player.jumping || player.attackId == 38) {
                           return;
                        }
                     }

                     spriteSheets[11].drawAt(screenGraphics, 7, 0, 128, 160, 0);
                     cursorTween.step();
                     if (flashRadius > 0) {
                        screenGraphics.setColor(-1);
                        // The flash ring is centred on (117, 155) and shrinks by 10 each frame.
                        // For example, radius 30 draws a 30-wide circle whose box starts at (102,
                        // 140), and the next frame draws one 20 wide. Drawing stops once the value
                        // is no longer positive.
                        drawArc(117 - (flashRadius >> 1), 155 - (flashRadius >> 1), flashRadius, flashRadius, 0, 360);
                        flashRadius -= 10;
                     }

                  }
               }
            }
         }
      }
   }

   private static void setMenuItems(int selected, int[] items, int extra) {
      menuItems2 = items;
      // animPhase2 holds the item count, and menuItems must be at least as long as items. Keeping
      // menuItems2 makes drawMenu read string ids instead of numbered labels.
      animPhase2 = items.length;

      for(int i3 = 0; i3 < animPhase2; ++i3) {
         menuItems[i3] = items[i3];
      }

      // The menu always shows four rows.
      setVisibleRows(selected, 4);
   }

   private static void setVisibleRows(int index, int rows) {
      frameCounter = 0;
      animTimer2 = rows;
      // A negative index starts at the top. Otherwise itemIds maps the index to a cursor row,
      // which is reset to 0 if it lies beyond the item count.
      cameraY = index < 0 ? 0 : itemIds[index];
      if (cameraY > animPhase2) {
         cameraY = 0;
      }

      // This scrolls so the cursor sits on the last visible row. With 4 rows and cursor 6, the
      // window starts at 3 and shows rows 3 to 6.
      if (cameraY > animTimer2 - 1) {
         frameCounter = cameraY - (animTimer2 - 1);
      }

   }

   private static void markEntryDone(int index, boolean flag) {
      int shift = 0;

      for(int i = 0; i < animPhase2; ++i) {
         if (menuItems[i] == index) {
            // the high bit marks an entry as greyed out
            menuItems[i] |= Integer.MIN_VALUE;
            // With flag set, every later entry moves up one slot and the count drops by one, so
            // removing b from [a, b, c] leaves [a, c] with a count of 2. Without flag the entry
            // stays in place and is only greyed.
            if (flag) {
               shift = 1;
            }
         }

         if (shift != 0) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      if (shift != 0) {
         --animPhase2;
         if (cameraY > animPhase2) {
            cameraY = 0;
         }

         if (cameraY > animTimer2 - 1) {
            frameCounter = cameraY - (animTimer2 - 1);
         }

      }
   }

   private static void moveMenuCursor() {
      if (GameWorld.isHeld(1028)) {
         // When every item fits on screen the cursor just wraps and the window never scrolls;
         // otherwise the window follows the cursor. Greyed entries, those with the high bit set,
         // are skipped in both modes.
         if (animPhase2 <= animTimer2) {
            int cursor = cameraY;
            while (cursor > -1) {
               if (--cursor < 0) {
                  cursor = animPhase2 - 1;
               }

               if ((menuItems[cursor] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  cameraY = cursor;
                  break;
               }
            }
         } else {
            do {
               if (--cameraY < 0) {
                  cameraY = animPhase2 - 1;
               }
            } while((menuItems[cameraY] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            // Moving up past the window's first row pulls the window up to the cursor.
            if (cameraY < frameCounter) {
               frameCounter = cameraY;
            } else if (cameraY >= frameCounter + animTimer2) {
               frameCounter = cameraY - animTimer2 + 1;
            }
         }

         needsRedraw = true;
      }

      if (GameWorld.isHeld(2304)) {
         if (animPhase2 <= animTimer2) {
            int cursor = cameraY;
            while (cursor < animPhase2) {
               ++cursor;
               if (cursor > animPhase2 - 1) {
                  cameraY = 0;
                  break;
               }

               if ((menuItems[cursor] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  cameraY = cursor;
                  break;
               }
            }
         } else {
            do {
               // Stepping past the bottom of the window scrolls it by one row. Wrapping to the top
               // resets both the cursor and the window to 0.
               if (++cameraY > frameCounter + animTimer2 - 1) {
                  ++frameCounter;
               }

               if (cameraY == animPhase2) {
                  cameraY = 0;
                  frameCounter = 0;
               }
            } while((menuItems[cameraY] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
         }

         needsRedraw = true;
      }

   }

   private static void drawMenuAt(int ignored, int y, boolean active) {
      // The x argument is ignored; the menu is always placed at x 63.
      drawMenu(63, y, active, false);
   }

   private static void drawMenu(int x, int y, boolean textOff, boolean forceText) {
      int savedCursor = cameraY;
      // While initPending is set no row matches the cursor, so none is highlighted. The real
      // cursor is restored at the end.
      if (initPending) {
         cameraY = -1;
      }

      sprites[9].draw(screenGraphics, 3, 64, y - sprites[9].getLineHeight(3) * 3 / 2, 0);
      if (animPhase2 < animTimer2) {
         // When there are fewer items than rows, the footer moves up 21 px per missing row. For
         // example, 4 rows and 2 items put it 42 px higher.
         sprites[9].draw(screenGraphics, 4, 64, y + animTimer2 * 21 + sprites[9].getLineHeight(3) / 2 - (animTimer2 - animPhase2) * 21, 0);
      } else {
         sprites[9].draw(screenGraphics, 4, 64, y + animTimer2 * 21 + sprites[9].getLineHeight(3) / 2, 0);
      }

      String text = "";

      for(int row = 0; row < (animPhase2 < animTimer2 ? animPhase2 : animTimer2); ++row) {
         int index;
         // The modulo keeps the index inside the item list even if the window start plus the row
         // passes the end.
         if ((index = (frameCounter + row) % animPhase2) >= 0) {
            if (!textOff || forceText) {
               String label;
               if (menuItems2 != null) {
                  int strId;
                  // The low 28 bits are the string id; the greyed flag in the high bit is masked
                  // off.
                  label = getStringAt(strId = menuItems[index] & 268435455);
                  String part = label;
               } else {
                  int xPos;
                  String part;
                  // Without an id list, each row is the string at cameraX plus a 1-based number,
                  // so index 0 reads as that string followed by " 1".
                  label = (new StringBuffer()).append(part = getStringAt(xPos = cameraX)).append(" ").append(index + 1).toString();
               }

               text = label;
               if (label != "" && text != null) {
                  text = text.toUpperCase();
               }

               // Items 30 and 31 get a suffix: string 35 when their flag is on, 36 when it is off.
               // Item 31 follows ambientSoundOn and item 30 follows allSoundsOn.
               if ((menuItems[index] & 268435455) == 31) {
                  StringBuffer buffer = (new StringBuffer()).append(text).append(" ");
                  String part;
                  if (ambientSoundOn) {
                     int strId = 35;
                     part = getStringAt(35);
                     String part2 = part;
                  } else {
                     int strId = 36;
                     part = getStringAt(36);
                     String part2 = part;
                  }

                  text = buffer.append(part).toString();
               }

               if ((menuItems[index] & 268435455) == 30) {
                  StringBuffer buffer = (new StringBuffer()).append(text).append(" ");
                  String part;
                  if (allSoundsOn) {
                     int strId = 35;
                     part = getStringAt(35);
                     String part2 = part;
                  } else {
                     int strId = 36;
                     part = getStringAt(36);
                     String part2 = part;
                  }

                  text = buffer.append(part).toString();
               }

               sprites[5].setText(text);
               // Item 254 uses frame 3 and greyed items use frame 2.
               if (menuItems[index] == 254) {
                  sprites[5].setFrame(3);
               } else if ((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                  sprites[5].setFrame(2);
               } else if (!gameRunning) {
                  sprites[5].setFrame(0);
               }
            }

            int selected = cameraY == index ? 1 : 0;
            boolean forceTextCopy = forceText;
            boolean textOffCopy = textOff;
            int pad = 3;
            int sel = selected;
            int rowY = y + row * 21;
            int drawX = x;
            int itemIndex = index;
            String label = text;
            // The selected row gets the highlight frame. Other rows get a plain backing, plus a
            // greyed marker, only when the text is off or forced.
            if (sel != 0) {
               sprites[9].draw(screenGraphics, 2, 64, rowY, 0);
            } else if (textOffCopy || forceTextCopy) {
               sprites[9].draw(screenGraphics, 0, 64, rowY, 0);
               if ((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE && sprites[8] != null) {
                  sprites[8].draw(screenGraphics, 8, 25, rowY, 0);
               }
            }

            if (!textOffCopy || forceTextCopy) {
               sprites[5].drawString(screenGraphics, label, drawX, rowY + 1, 3);
            }
         }
      }

      cameraY = savedCursor;
   }

   public static void setTitle(String title) {
      playerMode = 0;
      lastKey = -1;
      currentLevel = title;
      // The title is wrapped to 106 px, and each call takes a fresh id from Sprite.nextId.
      currentText = sprites[5].wrapText(currentLevel, 106);
      sprites[5].setText(currentText);
      levelIndex = Sprite.nextId();
      needsRedraw = true;
   }

   private static void redrawOverlay() {
      // The soft-key state is swapped for one chosen by playerMode just for this draw and then
      // restored, so callers keep their own cursor values.
      int focused = focusedButton;
      int hovered = hoveredButton;
      boolean over = gameOver;
      if (playerMode == 1) {
         if (bonusEnabled) {
            setCursor(2, 0, over);
         } else {
            setCursor(0, -1, false);
         }
      } else {
         setCursor(1, -1, over);
      }

      drawSoftKeys();
      setCursor(focused, hovered, over);
   }

   public static void loadCursorSprite() {
      if (sprites[12] == null) {
         // The sheet is read between openResource and releaseResource, and only while slot 12 is
         // empty.
         openResource("/6");
         sprites[12] = createSprite(5, 1, true, true);
         releaseResource();
      }

   }

   private static void handleLoadingStep(int step) {
      if (step == 0) {
         setCursor(-1, -1, false);
         DataChecker.showText("LOADING", 0);
         GameWorld.writeSaveData(0);
         stopSound();
      }

      if (step == 1) {
         int target = 0;
         // The dialogIndex bits are tested in this order and the first match picks the level. With
         // none set, the target stays 0.
         if ((dialogIndex & 65536) != 0) {
            target = 26;
         } else if ((dialogIndex & 4112) != 0) {
            target = 23;
         } else if ((dialogIndex & 8256) != 0) {
            target = 24;
         } else if ((dialogIndex & 1028) != 0) {
            target = 21;
         } else if ((dialogIndex & 2304) != 0) {
            target = 32;
         } else if ((dialogIndex & 32768) != 0 || (dialogIndex & 16416) != 0) {
            target = 25;
         }

         // Only a level that passes the check switches to screen 6 at phase 4 and marks the canvas
         // busy.
         if (DataChecker.checkLevel(target)) {
            nextScreen = 6;
            phase = 4;
            queueAction(4);
            busy = true;
         }
      }

      if (step == 2) {
         DataChecker.render(screenGraphics);
      }

   }

   private static void handleScreenStep(int step) {
      if (step == 0) {
         reapplyBindings();
         if (sprites[12] != null) {
            sprites[12] = null;
         }

         needsRedraw = true;
         setCursor(0, -1, false);
      }

      if (step == 1 && GameWorld.isHeld(49184)) {
         // On screen 21 the key only queues action 25; elsewhere it starts task 15 and queues 21.
         if (screenId != 21) {
            startTask(15);
            queueAction(21);
         } else {
            queueAction(25);
         }
      }

      if (step == 2) {
         drawTopBar();
         screenGraphics.setColor(-1);
         int id = 261;
         String title;
         String title2 = title = getStringAt(261);
         int id2 = 39;
         getStringAt(39);
         sprites[5].setRowCount(1);
         sprites[5].setFrame(0);
         // Outside screen 21 the text depends on cursorCol and on whether that column's bonus is
         // unlocked: 265 or 275 for column 0, 266 or 276 for column 1, and 277 for column 2.
         if (screenId != 21) {
            if (cursorCol == 0) {
               if (!bonus1Unlocked) {
                  Sprite sprite = sprites[5];
                  Graphics graphics = screenGraphics;
                  int msgId = 265;
                  String label;
                  String label2 = label = getStringAt(265);
                  Sprite sprite2 = sprites[4];
                  int msgId2 = 265;
                  String label3;
                  sprite.drawWrapped(graphics, label2, sprite2.measureWidth(label3 = getStringAt(265), 100, 200), 64, 80, 0, 4, 3);
               } else {
                  Sprite sprite = sprites[5];
                  Graphics graphics = screenGraphics;
                  int msgId = 275;
                  String label;
                  String label2 = label = getStringAt(275);
                  Sprite sprite2 = sprites[4];
                  int msgId2 = 275;
                  String label3;
                  sprite.drawWrapped(graphics, label2, sprite2.measureWidth(label3 = getStringAt(275), 100, 200), 64, 80, 0, 4, 3);
               }
            }

            if (cursorCol == 1) {
               if (!bonus2Unlocked) {
                  Sprite sprite = sprites[5];
                  Graphics graphics = screenGraphics;
                  int msgId = 266;
                  String label;
                  String label2 = label = getStringAt(266);
                  Sprite sprite2 = sprites[4];
                  int msgId2 = 266;
                  String label3;
                  sprite.drawWrapped(graphics, label2, sprite2.measureWidth(label3 = getStringAt(266), 100, 200), 64, 80, 0, 4, 3);
               } else {
                  Sprite sprite = sprites[5];
                  Graphics graphics = screenGraphics;
                  int msgId = 276;
                  String label;
                  String label2 = label = getStringAt(276);
                  Sprite sprite2 = sprites[4];
                  int msgId2 = 276;
                  String label3;
                  sprite.drawWrapped(graphics, label2, sprite2.measureWidth(label3 = getStringAt(276), 100, 200), 64, 80, 0, 4, 3);
               }
            }

            if (cursorCol == 2) {
               Sprite sprite = sprites[5];
               Graphics graphics = screenGraphics;
               int msgId = 277;
               String label;
               String label2 = label = getStringAt(277);
               Sprite sprite2 = sprites[4];
               int msgId2 = 277;
               String label3;
               sprite.drawWrapped(graphics, label2, sprite2.measureWidth(label3 = getStringAt(277), 100, 200), 64, 80, 0, 4, 3);
            }
         } else {
            sprites[5].drawWrapped(screenGraphics, title2, sprites[4].measureWidth(title2, 100, 200), 64, 80, 0, 4, 3);
         }
      }

      // Action 25 releases sheets 2, 10, 12 and 8, empties their slots and then requests a
      // collection. They must be loaded again before the next draw that uses them.
      if (step == 3 && pendingAction == 25) {
         GameWorld.clearImages();
         sprites[2].finish();
         sprites[2] = null;
         sprites[10].finish();
         sprites[10] = null;
         sprites[12].finish();
         sprites[12] = null;
         sprites[8].finish();
         sprites[8] = null;
         System.gc();
      }

   }
}
