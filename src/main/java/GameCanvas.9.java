import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Main screen. run() drives the whole game loop: splash screens, per-state screen setup, key edge
 * detection and repeat, per-state key handling, timed simulation and hint scrolling.
 */
public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {
   private static BitmapFont normalFont;
   private static BitmapFont altRenderer;
   private static int selectedIndex = 0;
   public static int gameState = 0;
   public static int currentScreen = -1;
   public static int initStep = 0;
   private static int[] flags;
   private static int[] layoutValues;
   private static char[] charBuffer;
   private static int currentUnitId;
   private static String hintText;
   public static boolean isPaused = false;
   private static int count = 0;
   private static int levelCounter = 0;
   private static int delta = 0;
   private static int[] playerStats;
   private static byte[][] blockA;
   private static byte[][] blockE;
   private static int[] cachedOffsets;
   private static int[] itemList;
   private static short[] rowLengths;
   private static short[] colLengths;
   private static int countX;
   private static int countY;
   private static int mode = 0;
   private static int cameraTarget = 0;
   private static int idleTicks = 0;
   private static int modeCount = 0;
   private static int cursor;
   private static int scrollOffset;
   private static int charIndex;
   private static int cursorIndex2 = -1;
   private static int animFrame3 = 0;
   private static int hoverIndex = 0;
   private static int menuHeight;
   private static boolean adjusting;
   private static boolean needsRedraw;
   private static String statusText2 = "";
   private static Image[] iconImages;
   private static int baseValue = 0;
   public static int difficulty3 = 0;
   private static boolean keyLeftHeld;
   private static boolean fogOfWar;
   private static boolean cheatMode;
   private static boolean attackRequested;
   private static boolean isGameOver;
   private static boolean isLoaded;
   public static boolean isDebug;
   private static Renderer buffer;
   private static byte[] saveBuffer = new byte[12];
   private static final String[] messages = new String[280];
   private static long startTime = System.currentTimeMillis();
   private static boolean hasVibration;
   private static boolean confirmed2;
   private static boolean hasFocus;
   private static boolean dirty = false;
   private static int difficulty;
   private static int levelCount;
   private static int infoType = 0;
   private static int comboCount = 0;
   private static final Vector eventQueue = new Vector<>(4);
   private static int clickCount = 0;

   public final void run() {
      long lastTick = 0L;
      long lastRepeat = 0L;
      long holdStart = 0L;
      long lastScroll = 0L;

      // Blocks until initStep reaches 5; nothing else in this loop runs before that.
      while(initStep < 5) {
         runInitStep();
      }

      long splashDeadline = System.currentTimeMillis() + 4000L;

      // The loop runs only while isDebug is true; clearing it ends this thread.
      while(isDebug) {
         startTime = System.currentTimeMillis();
         // Leaving pause clears both key snapshots, so keys down before the pause count as fresh
         // presses and not as held repeats.
         if (isPaused) {
            animFrame3 = 0;
            hoverIndex = 0;
            isPaused = false;
         }

         if (gameState == 1 && statusText2.length() > 0) {
            statusText2 = "";
            drawScreen(31);
         } else if (gameState != 17 && gameState != 18 || currentScreen != gameState || startTime <= splashDeadline) {
            // playerStats[42] is set before command 223 is sent, so the command goes out at most
            // once while that flag stays 1.
            if (gameState == 7 && playerStats[7] == 0 && playerStats[42] == 0 && difficulty != 2) {
               playerStats[42] = 1;
               handleCommand(223);
            }
         } else {
            // splash screens: state 17 loads the second splash, state 18 leaves to the menu
            if (gameState == 17) {
               // Image load failures are swallowed, so the state still moves to 18 even when some
               // splash images are missing.
               try {
                  iconImages[21] = Image.createImage("/21.png");
                  iconImages[28] = Image.createImage("/sim_splash.png");
                  if (Sim.esrbAgeRestricted) {
                     iconImages[29] = Image.createImage("/E.png");
                  }
               } catch (Throwable ignored) {
               }

               gameState = 18;
               // The second splash gets a full 4000 ms counted from this pass, not from the first
               // splash's deadline.
               splashDeadline = startTime + 4000L;
            } else {
               // Splash images are dropped before leaving for the menu; image 21 is kept.
               iconImages[28] = null;
               if (Sim.esrbAgeRestricted) {
                  iconImages[29] = null;
               }

               gameState = 0;
               if (difficulty3 == 0 && Sim.altLanguageFlag && Sim.language == 0) {
                  handleCommand(216);
               } else {
                  handleCommand(170);
               }
            }

            drawScreen(31);
            buffer.refresh(true);
         }

         // Screen setup runs when the state changed or dirty forces it. The switch also records
         // the new state in currentScreen.
         if (currentScreen != gameState || dirty) {
            resetInput();
            switch (currentScreen = gameState) {
            case 1:
               setLabel(0, 95);
               setLabel(1, 96);
               refreshSlot(3);
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
               if (!hasFocus) {
                  setLabel(0, 93);
               } else {
                  setLabel(0, 95);
               }

               setLabel(1, 99);
               break;
            // State 6 resets per-game flags and moves straight to 7. Because currentScreen stays
            // 6, the state 7 setup runs on the next pass. lastTick = startTime makes the first
            // simulation step wait a full delay.
            case 6:
               attackRequested = false;
               isGameOver = false;
               isLoaded = false;
               cheatMode = false;
               keyLeftHeld = false;
               fogOfWar = false;
               lastTick = startTime;
               gameState = 7;
               break;
            case 7:
               if (infoType != 0) {
                  setLabel(0, 94);
                  setLabel(1, 93);
               } else {
                  setLabel(0, 97);
                  setLabel(1, 98);
               }

               updateCamera();
               break;
            case 8:
               setLabel(0, 100);
               setLabel(1, 98);
               break;
            case 10:
               setLabel(0, 97);
               setLabel(1, 100);
               break;
            case 12:
               setLabel(0, 94);
               setLabel(1, 93);
               break;
            case 13:
               setLabel(0, 93);
               setLabel(1, 96);
               break;
            case 14:
               setLabel(0, 95);
               setLabel(1, 99);
               break;
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 31:
               setLabel(0, 93);
               setLabel(1, 99);
               break;
            case 16:
            case 27:
            case 29:
               setLabel(0, 102);
               setLabel(1, 103);
               break;
            case 30:
               setLabel(0, 95);
               setLabel(1, difficulty3 == 0 ? 96 : 99);
               break;
            default:
               break;
            }

            dirty = false;
            drawScreen(47);
         }

         // Only one queued event is taken per pass. Type 0 sets the key's bit in clickCount and
         // any other type clears it. Keys must be 0..31 or the shift wraps onto another bit.
         if (!eventQueue.isEmpty()) {
            InputEvent event;
            if ((event = (InputEvent)eventQueue.firstElement()).type == 0) {
               clickCount |= 1 << event.key;
               System.currentTimeMillis();
            } else {
               clickCount &= ~(1 << event.key);
            }

            resetState(event.type);
            eventQueue.removeElementAt(0);
         }

         cursorIndex2 = -1;
         hoverIndex = animFrame3;
         animFrame3 = clickCount;
         // baseValue is a one-shot key mask. It is used only when no key is down and the state is
         // not 7, and it is cleared once used.
         if (animFrame3 == 0 && baseValue != 0 && gameState != 7) {
            animFrame3 = expandFlags(baseValue);
            baseValue = 0;
         }

         // Bit 20 is the same bit that produces key index 20, one of the two select indices. While
         // it is held, each cursor step in state 7 with a tile class of 1 also tries to place at
         // the new spot, so holding it while moving places a line.
         int keyRepeatFlag = (animFrame3 & 1048576) != 0 ? 1 : 0;
         if (animFrame3 != 0) {
            long now = startTime;
            int newKeys;
            // Only bits that were clear last pass count as new presses. The lowest such bit
            // becomes the key, so two keys pressed in the same pass yield only the lower index.
            if ((newKeys = animFrame3 & ~hoverIndex) != 0) {
               for(int bit = 0; bit < 32; bit++) {
                  if ((newKeys & 1 << bit) != 0) {
                     cursorIndex2 = bit;
                     break;
                  }
               }

               holdStart = 0L;
            } else if ((animFrame3 & 983040) != 0) {
               // held direction keys repeat slowly at first, faster after two seconds
               if (now >= holdStart + 2000L ? now >= lastRepeat + 500L : now >= lastRepeat + 1000L) {
                  if ((animFrame3 & 131072) != 0) {
                     cursorIndex2 = 17;
                  } else if ((animFrame3 & 524288) != 0) {
                     cursorIndex2 = 19;
                  } else if ((animFrame3 & 65536) != 0) {
                     cursorIndex2 = 16;
                  } else if ((animFrame3 & 262144) != 0) {
                     cursorIndex2 = 18;
                  }

                  if (holdStart == 0L) {
                     holdStart = now;
                  }
               }
            } else {
               holdStart = 0L;
            }

            // Fresh presses also stamp lastRepeat, so the first repeat is timed from the press and
            // not from an older repeat.
            if (cursorIndex2 != -1) {
               lastRepeat = now;
            }
         } else {
            holdStart = 0L;
         }

         if (cursorIndex2 >= 0) {
            System.currentTimeMillis();
            switch (gameState) {
            case 1:
               if (cursorIndex2 == 22) {
                  statusText2 = messages[195];
                  gameState = 16;
                  break;
               }

               if (cursorIndex2 == 21 || cursorIndex2 == 20 || cursorIndex2 == 5) {
                  handleCommand(itemList[cursor]);
                  break;
               }

               if (cursorIndex2 == 17) {
                  if (cursor > 0) {
                     --cursor;
                  } else if (cursor == 0) {
                     cursor = itemList.length - 1;
                  }

                  drawScreen(31);
                  break;
               }

               if (cursorIndex2 == 19) {
                  if (cursor < itemList.length - 1) {
                     ++cursor;
                  } else if (cursor == itemList.length - 1) {
                     cursor = 0;
                  }

                  drawScreen(31);
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 30:
            case 31:
               // Key 21, key 5, and key 20 in state 12 only skip the navigation block and go to
               // the confirm handling further down. Key 20 in other states reaches the confirm
               // path inside the block.
               if (cursorIndex2 != 21 && (gameState != 12 || cursorIndex2 != 20) && cursorIndex2 != 5) {
                  if (cursorIndex2 == 22) {
                     if (gameState == 3 && (difficulty == 2 || difficulty == 1)) {
                        handleCommand(170);
                        break;
                     }

                     // itemList.equals on arrays compares references, so these checks work only
                     // while itemList is the very array object from Drawable, not a copy with the
                     // same contents.
                     if (gameState == 11 && !itemList.equals(Drawable.adjustableItems)) {
                        if (itemList.equals(Drawable.cursorItems)) {
                           gameState = 11;
                           dirty = true;
                           handleCommand(5);
                           break;
                        }

                        if (hasVibration) {
                           gameState = 11;
                           dirty = true;
                           handleCommand(3);
                           break;
                        }

                        if (confirmed2) {
                           gameState = 11;
                           dirty = true;
                           handleCommand(4);
                           break;
                        }

                        handleCommand(-2);
                        break;
                     }

                     if (gameState == 30) {
                        if (difficulty3 == 0) {
                           statusText2 = messages[195];
                           gameState = 16;
                           break;
                        }

                        handleCommand(204);
                        break;
                     }

                     if (gameState != 12) {
                        handleCommand(-2);
                     }
                     break;
                  }

                  if (cursorIndex2 != 20 && cursorIndex2 != 5) {
                     if (cursorIndex2 == 16) {
                        if (gameState == 11 && itemList.equals(Drawable.cursorItems)) {
                           if (playerStats[2] > 0) {
                              --playerStats[2];
                              updateCamera();
                              drawScreen(4);
                           }
                        } else if (itemList.equals(Drawable.adjustableItems)) {
                           if (adjusting && playerStats[cursor + 9] > 0) {
                              // Values change in steps of 5 and are clamped to 0 ..
                              // getStartHealth(cursor). The single steps on the up and down keys
                              // use the same bounds without clamping.
                              playerStats[cursor + 9] -= 5;
                              if (playerStats[cursor + 9] < 0) {
                                 playerStats[cursor + 9] = 0;
                              }

                              drawScreen(4);
                           }
                        }
                        break;
                     }

                     if (cursorIndex2 == 18) {
                        if (gameState == 11 && itemList.equals(Drawable.cursorItems)) {
                           // The position is kept at or below layoutValues[16] minus the tile
                           // class of countX; layoutValues[17] bounds playerStats[3] the same way.
                           if (playerStats[2] < layoutValues[16] - classifyTile(countX)) {
                              ++playerStats[2];
                              updateCamera();
                              drawScreen(4);
                           }
                        } else if (itemList.equals(Drawable.adjustableItems)) {
                           if (adjusting && playerStats[cursor + 9] < getStartHealth(cursor)) {
                              playerStats[cursor + 9] += 5;
                              if (playerStats[cursor + 9] > getStartHealth(cursor)) {
                                 playerStats[cursor + 9] = getStartHealth(cursor);
                              }

                              drawScreen(4);
                           }
                        }
                        break;
                     }

                     if (cursorIndex2 == 17) {
                        // The label lets a found item leave the block before the wrap fallback
                        // below resets the cursor to the last index.
                        moveUp: {
                           if (gameState == 11 && itemList.equals(Drawable.cursorItems)) {
                              if (playerStats[3] > 0) {
                                 --playerStats[3];
                                 updateCamera();
                              }
                           } else if (itemList.equals(Drawable.adjustableItems) && adjusting) {
                              if (playerStats[cursor + 9] < getStartHealth(cursor)) {
                                 ++playerStats[cursor + 9];
                              }
                           } else if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || gameState == 12) {
                              // charIndex moves in steps of 16. Up works only while it is
                              // negative, so it never rises above 0. The down bound is 96 -
                              // menuHeight here and 112 - menuHeight for state 11 without focus.
                              if (charIndex < 0) {
                                 charIndex += 16;
                              }
                           } else if (gameState == 11 && !hasFocus) {
                              if (charIndex < 0) {
                                 charIndex += 16;
                              }
                           } else if (cursor != 0) {
                              // Entries of -1 cannot be selected and are skipped. In paged lists,
                              // moving above the first visible row pages back by 7; states 2, 14
                              // and 4 step back by one.
                              for(int index = cursor - 1; index >= 0; --index) {
                                 if (itemList[index] != -1) {
                                    cursor = index;
                                    if (scrollOffset > 0 && cursor < scrollOffset) {
                                       if (gameState != 2 && gameState != 14 && gameState != 4) {
                                          scrollOffset -= 7;
                                       } else {
                                          --scrollOffset;
                                       }
                                    }
                                    break moveUp;
                                 }
                              }

                              cursor = itemList.length - 1;
                           } else {
                              // Up from the first item wraps to the last. For paged lists,
                              // scrollOffset jumps to a multiple of 7. With length 17 that is 14,
                              // and the cursor lands on 16. States 2, 14 and 4 scroll one row at a
                              // time and keep the last six rows in view.
                              cursor = itemList.length - 1;
                              if (gameState != 2 && gameState != 14 && gameState != 4) {
                                 if (gameState == 11 && difficulty == 2) {
                                    // This loop needs at least one entry other than -1, or cursor
                                    // runs below zero.
                                    while(itemList[cursor] == -1) {
                                       --cursor;
                                    }
                                 }

                                 if (scrollOffset == 0) {
                                    scrollOffset = itemList.length / 7 * 7;
                                    drawScreen(31);
                                 } else {
                                    scrollOffset += 7;
                                 }

                                 if (scrollOffset > cursor) {
                                    scrollOffset = 0;
                                 }
                              } else {
                                 scrollOffset = cursor - 5;
                                 if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                 }
                              }
                           }
                        }

                        drawScreen(15);
                        break;
                     }

                     if (cursorIndex2 == 19) {
                        if (gameState == 11 && itemList.equals(Drawable.cursorItems)) {
                           if (playerStats[3] < layoutValues[17] - classifyTile(countX)) {
                              ++playerStats[3];
                              updateCamera();
                           }
                        } else if (itemList.equals(Drawable.adjustableItems) && adjusting) {
                           if (playerStats[cursor + 9] > 0) {
                              --playerStats[cursor + 9];
                           }
                        } else if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || gameState == 12) {
                           if (charIndex > 96 - menuHeight) {
                              charIndex -= 16;
                           }
                        } else if (gameState == 11 && !hasFocus) {
                           if (charIndex > 112 - menuHeight) {
                              charIndex -= 16;
                           }
                        } else if (cursor != itemList.length - 1) {
                           int next = cursor + 1;

                           while(true) {
                              if (next >= itemList.length) {
                                 break;
                              }

                              if (itemList[next] != -1) {
                                 cursor = next;
                                 if (gameState != 2 && gameState != 14 && gameState != 4) {
                                    if (scrollOffset < itemList.length - 7 && cursor > scrollOffset + 6) {
                                       scrollOffset += 7;
                                       drawScreen(31);
                                    }
                                    break;
                                 }

                                 // States 2, 14 and 4 show a window of rows that shifts by one
                                 // once the cursor passes the window's fifth row, while rows
                                 // remain below.
                                 if (scrollOffset < itemList.length - 6 && cursor > scrollOffset + 6 - 2) {
                                    ++scrollOffset;
                                 }
                                 break;
                              }

                              ++next;
                           }
                        } else if (hasFocus) {
                           cursor = 0;
                           scrollOffset = 0;

                           while(itemList[cursor] == -1 && cursor < itemList.length - 1) {
                              ++cursor;
                           }
                        }

                        drawScreen(15);
                     }
                     break;
                  }

                  if (gameState == 3 && difficulty == 1) {
                     saveScratchpad();
                     gameState = 7;
                     break;
                  }

                  if (gameState == 3 && difficulty == 2) {
                     newMap();
                     infoType = 1;
                     gameState = 7;
                     break;
                  }

                  // States without a selectable list, or a list without focus, ignore confirm.
                  if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || gameState == 12 || !hasFocus) {
                     break;
                  }

                  handleCommand(itemList[cursor]);
                  break;
               }

               if (gameState == 3 && difficulty == 1) {
                  saveScratchpad();
                  gameState = 7;
                  break;
               }

               if (gameState == 3 && difficulty == 2) {
                  newMap();
                  infoType = 1;
                  gameState = 7;
                  break;
               }

               if (gameState == 12) {
                  handleCommand(171);
                  break;
               }

               if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || !hasFocus) {
                  break;
               }

               handleCommand(itemList[cursor]);
               break;
            case 7:
               if (infoType == 0) {
                  if (cursorIndex2 == 21) {
                     cursor = 0;
                     scrollOffset = 0;
                     gameState = 8;
                     if (fogOfWar) {
                        toggleSwap();
                     }
                     break;
                  }

                  if (cursorIndex2 == 22) {
                     gameState = 10;
                     if (fogOfWar) {
                        toggleSwap();
                     }
                     break;
                  }

                  // Indices 3 and 17 decrease playerStats[3], 7 and 19 increase it, 1 and 16
                  // decrease playerStats[2], and 9 and 18 increase it. 6, 4, 2 and 8 move on both
                  // axes. With keyLeftHeld set, steps are 6 and clamped to the same bounds.
                  if (cursorIndex2 == 3 || cursorIndex2 == 17) {
                     if (playerStats[3] > 0) {
                        if (keyLeftHeld) {
                           playerStats[3] = Math.max(0, playerStats[3] - 6);
                        } else {
                           --playerStats[3];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 7 || cursorIndex2 == 19) {
                     if (playerStats[3] < layoutValues[17] - classifyTile(countX)) {
                        if (keyLeftHeld) {
                           playerStats[3] = Math.min(layoutValues[17] - classifyTile(countX), playerStats[3] + 6);
                        } else {
                           ++playerStats[3];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 1 || cursorIndex2 == 16) {
                     if (playerStats[2] > 0) {
                        if (keyLeftHeld) {
                           playerStats[2] = Math.max(0, playerStats[2] - 6);
                        } else {
                           --playerStats[2];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 9 || cursorIndex2 == 18) {
                     if (playerStats[2] < layoutValues[16] - classifyTile(countX)) {
                        if (keyLeftHeld) {
                           playerStats[2] = Math.min(layoutValues[16] - classifyTile(countX), playerStats[2] + 6);
                        } else {
                           ++playerStats[2];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 6) {
                     if (playerStats[2] < layoutValues[16] - classifyTile(countX) && playerStats[3] > 0) {
                        if (keyLeftHeld) {
                           playerStats[2] = Math.min(layoutValues[16] - classifyTile(countX), playerStats[2] + 6);
                           playerStats[3] = Math.max(0, playerStats[3] - 6);
                        } else {
                           ++playerStats[2];
                           --playerStats[3];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 4) {
                     if (playerStats[2] > 0 && playerStats[3] < layoutValues[17] - classifyTile(countX)) {
                        if (keyLeftHeld) {
                           playerStats[2] = Math.max(0, playerStats[2] - 6);
                           playerStats[3] = Math.min(layoutValues[17] - classifyTile(countX), playerStats[3] + 6);
                        } else {
                           --playerStats[2];
                           ++playerStats[3];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 2) {
                     if (playerStats[2] > 0 && playerStats[3] > 0 && playerStats[2] <= layoutValues[16] - classifyTile(countX)) {
                        if (keyLeftHeld) {
                           playerStats[2] = Math.max(0, playerStats[2] - 6);
                           playerStats[3] = Math.max(0, playerStats[3] - 6);
                        } else {
                           --playerStats[2];
                           --playerStats[3];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 == 8) {
                     if (playerStats[3] < layoutValues[17] - classifyTile(countX) && playerStats[2] < layoutValues[16] - classifyTile(countX)) {
                        if (keyLeftHeld) {
                           playerStats[2] = Math.min(layoutValues[16] - classifyTile(countX), playerStats[2] + 6);
                           playerStats[3] = Math.min(layoutValues[17] - classifyTile(countX), playerStats[3] + 6);
                        } else {
                           ++playerStats[2];
                           ++playerStats[3];
                        }

                        updateCamera();
                        if (keyRepeatFlag != 0 && classifyTile(countX) == 1) {
                           tryPlaceBuilding(countX, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (cursorIndex2 != 20 && cursorIndex2 != 5) {
                     // Key 10 tries to place item 0 at the cursor; on failure, slot 9 is
                     // refreshed.
                     if (cursorIndex2 == 10 && !fogOfWar) {
                        if (tryPlaceBuilding(0, playerStats[2], playerStats[3])) {
                           drawScreen(47);
                           break;
                        }

                        refreshSlot(9);
                     }
                     break;
                  }

                  if (infoType == 3) {
                     infoType = 0;
                     break;
                  }

                  if (infoType == 4) {
                     infoType = 3;
                     ++comboCount;
                     break;
                  }

                  if (!fogOfWar) {
                     if (tryPlaceBuilding(countX, playerStats[2], playerStats[3])) {
                        drawScreen(47);
                        break;
                     }

                     refreshSlot(9);
                  }
                  break;
               }

               if (cursorIndex2 == 21) {
                  // Key 21 advances the overlay: 1 goes to 3, and 3 goes to 0 with a forced screen
                  // setup. 4 goes to 3 and counts a step, or goes to 5 once comboCount is 7. 5
                  // ends the overlay, saves the settings and leaves for the menu.
                  if (infoType == 1) {
                     infoType = 3;
                  } else if (infoType == 3) {
                     infoType = 0;
                     dirty = true;
                  } else if (infoType == 4) {
                     if (comboCount == 7) {
                        infoType = 5;
                     } else {
                        ++comboCount;
                        infoType = 3;
                     }
                  } else if (infoType == 5) {
                     infoType = 0;
                     flags[12] = 1;
                     flags[4] = 0;
                     difficulty = levelCount;
                     saveSettings();
                     gameState = 1;
                     // The stored int at offset 0 or 4 is read, the offset being chosen by
                     // difficulty; these are the offsets the reset in state 27 zeroes.
                     if (isIntZeroAt(difficulty == 0 ? 0 : 4)) {
                        handleCommand(171);
                     } else {
                        handleCommand(169);
                     }
                  }

                  if (infoType != 0) {
                     drawScreen(24);
                  }
               }
               break;
            case 8:
               if (cursorIndex2 == 21) {
                  gameState = 7;
                  break;
               }

               if (cursorIndex2 == 22) {
                  gameState = 10;
                  break;
               }

               if (cursorIndex2 == 17) {
                  // mode wraps within 0..7, and toolGroups is indexed by mode + cameraTarget.
                  if (mode > 0) {
                     --mode;
                  } else if (mode == 0) {
                     mode = 7;
                  }

                  drawScreen(15);
                  break;
               }

               if (cursorIndex2 == 19) {
                  if (mode < 7) {
                     ++mode;
                  } else if (mode == 7) {
                     mode = 0;
                  }

                  drawScreen(15);
                  break;
               }

               if (cursorIndex2 != 20 && cursorIndex2 != 5) {
                  break;
               }

               // Groups with more than one entry open the 8-column grid in state 9. Group 7 is
               // built by buildSlots. A single-entry group is picked at once unless it is locked.
               if (Drawable.toolGroups[mode + cameraTarget].length > 1) {
                  itemList = Drawable.toolGroups[mode + cameraTarget];
                  cursor = 0;
                  gameState = 9;
                  break;
               }

               if (mode + cameraTarget == 7) {
                  if (buildSlots()) {
                     cursor = 0;
                     scrollOffset = 0;
                     gameState = 9;
                     break;
                  }

                  refreshSlot(9);
                  break;
               }

               if (isSlotLocked(Drawable.toolGroups[mode + cameraTarget][0])) {
                  refreshSlot(9);
                  break;
               }

               countX = Drawable.toolGroups[mode + cameraTarget][0];
               updateCamera();
               gameState = 7;
               break;
            case 9:
               if (cursorIndex2 == 21) {
                  cursor = 0;
                  scrollOffset = 0;
                  gameState = 8;
                  break;
               }

               if (cursorIndex2 == 22) {
                  gameState = 10;
                  break;
               }

               if (cursorIndex2 == 17) {
                  if (cursor % 8 > 0) {
                     --cursor;
                  } else if (cursor % 8 == 0) {
                     // Left wraps to the end of the 8-wide row and is clamped to the last item.
                     // With length 12 and cursor 8, the cursor goes to 15 and is clamped to 11.
                     cursor += 7;
                     if (cursor > itemList.length - 1) {
                        cursor = itemList.length - 1;
                     }
                  }

                  drawScreen(15);
                  break;
               }

               if (cursorIndex2 == 19) {
                  if (cursor % 8 < 7 && cursor < itemList.length - 1) {
                     ++cursor;
                  } else if (cursor % 8 == 7) {
                     cursor -= 7;
                  } else if (cursor == itemList.length - 1) {
                     // On a partial last row the right key wraps to that row's start. With length
                     // 20 and cursor 19, the cursor becomes 16.
                     cursor -= cursor % 8;
                  }

                  drawScreen(15);
                  break;
               }

               if (cursorIndex2 == 16) {
                  if ((cursor + scrollOffset) / 8 > 0) {
                     cursor -= 8;
                     drawScreen(15);
                  }
                  break;
               }

               if (cursorIndex2 == 18) {
                  if (cursor / 8 < (itemList.length - 1) / 8) {
                     cursor += 8;
                     if (cursor > itemList.length - 1) {
                        cursor = itemList.length - 1;
                     }

                     drawScreen(15);
                  }
                  break;
               }

               if (cursorIndex2 != 20 && cursorIndex2 != 5) {
                  break;
               }

               // Positions past the end of the list read as id 28. That id is never selectable and
               // falls through to refreshSlot(9).
               int itemId = cursor + scrollOffset < itemList.length ? itemList[cursor + scrollOffset] : 28;
               if (itemId == 29) {
                  if ((cursor + scrollOffset) / 8 > 0) {
                     // The arithmetic reduces to cursor = 0. For example, cursor 11 gives 11 - (8
                     // + 3) = 0.
                     cursor -= 8 + (cursor - 8);
                     drawScreen(31);
                  }
                  break;
               }

               if (itemId == 30 || itemId == 31) {
                  if (cursor / 8 < itemList.length / 8) {
                     ++cursor;
                     drawScreen(15);
                  }
                  break;
               }

               if (itemId != 28 && !isSlotLocked(itemId)) {
                  countX = itemId;
                  updateCamera();
                  gameState = 7;
                  break;
               }

               refreshSlot(9);
               break;
            case 10:
               if (cursorIndex2 == 21) {
                  cursor = 0;
                  scrollOffset = 0;
                  gameState = 8;
                  break;
               }

               if (cursorIndex2 == 22) {
                  gameState = 7;
                  break;
               }

               if (cursorIndex2 != 20 && cursorIndex2 != 5) {
                  if (cursorIndex2 == 17) {
                     if (idleTicks > 0) {
                        --idleTicks;
                     } else if (idleTicks == 0) {
                        // idleTicks wraps within menuCommands. The command sent is offset by
                        // modeCount, so idleTicks + modeCount must stay a valid index.
                        idleTicks = Drawable.menuCommands.length - 1;
                     }

                     drawScreen(15);
                     break;
                  }

                  if (cursorIndex2 == 19) {
                     if (idleTicks < Drawable.menuCommands.length - 1) {
                        ++idleTicks;
                     } else if (idleTicks == Drawable.menuCommands.length - 1) {
                        idleTicks = 0;
                     }

                     drawScreen(15);
                  }
                  break;
               }

               // The slot refresh and the move to state 11 happen before the command, so the
               // command can still set a different state.
               refreshSlot(6);
               gameState = 11;
               handleCommand(Drawable.menuCommands[idleTicks + modeCount]);
               break;
            case 13:
               if (cursorIndex2 != 22 && cursorIndex2 != 20 && cursorIndex2 != 5) {
                  break;
               }

               quitMidlet();
               break;
            case 16:
               if (cursorIndex2 == 21) {
                  quitMidlet();
                  break;
               }

               if (cursorIndex2 == 22) {
                  if (difficulty3 == 0 && Sim.altLanguageFlag && Sim.language == 0) {
                     handleCommand(216);
                     break;
                  }

                  handleCommand(170);
               }
               break;
            case 17:
            case 18:
               if (cursorIndex2 != 20 && cursorIndex2 != 5) {
                  // On a splash screen any key other than select is discarded; select ends the
                  // current splash at once.
                  resetInput();
               } else {
                  splashDeadline = 0L;
               }
               break;
            case 27:
               if (cursorIndex2 == 21) {
                  // The message is drawn and pushed to the display before the reset, so it shows
                  // during the save writes that follow. The save header bytes, cached offsets and
                  // the ints at offsets 0 and 4 are zeroed before commitSave.
                  statusText2 = messages[232];
                  setLabel(0, 93);
                  setLabel(1, 93);
                  drawScreen(31);
                  buffer.refresh(true);
                  resetSettings();
                  saveBuffer[0] = 0;
                  saveBuffer[1] = 0;
                  saveBuffer[2] = 0;
                  cachedOffsets = null;
                  saveGame();
                  writeIntBytes(0, 0);
                  writeIntBytes(4, 0);
                  commitSave();
                  handleCommand(170);
               } else if (cursorIndex2 == 22) {
                  handleCommand(204);
               }
               break;
            case 28:
               if (cursorIndex2 == 22) {
                  handleCommand(204);
               }
               break;
            case 29:
               if (cursorIndex2 == 21) {
                  gameState = 7;
                  break;
               }

               if (cursorIndex2 == 22) {
                  handleCommand(170);
               }
               break;
            default:
               break;
            }

            resetInput();
         }

         if (gameState == 7 && playerStats[4] != 0) {
            long tickTime;
            // If the clock moves backwards, lastTick is reset so the elapsed time cannot stay
            // negative and stall the simulation.
            if ((tickTime = startTime) < lastTick) {
               lastTick = 0L;
            }

            // Steps run only while playerStats[4] is nonzero, at most one per pass, spaced by
            // getDelayForSpeed.
            if (tickTime - lastTick >= getDelayForSpeed(playerStats[4])) {
               lastTick = tickTime;
               advanceSimulation(true);
            }
         }

         long scrollTime;
         if ((scrollTime = startTime) < lastScroll) {
            lastScroll = 0L;
         }

         // scroll the hint text across the screen
         if (scrollTime - lastScroll >= 150L) {
            lastScroll = scrollTime;
            if (hintText != null) {
               // The hint moves 6 units every 150 ms, about 40 units a second. Once it is further
               // left than -count it restarts at 160, and delta counts down the remaining passes.
               // At 0 the hint is dropped.
               if ((levelCounter -= 6) < -count) {
                  levelCounter = 160;
                  --delta;
                  if (delta <= 0) {
                     hintText = null;
                  }
               }

               drawScreen(2);
            }
         }

         // Repaint requests made during the pass are merged into one refresh.
         if (needsRedraw) {
            buffer.refresh(true);
            needsRedraw = false;
         }
      }
   }
}
