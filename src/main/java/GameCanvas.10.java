import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {
   private static BitmapFont font;
   private static String     firstLabel;
   private static String     secondLabel;
   private static int        counter = 0;
   private static int        storedValue;
   public static int         gameState = 0;
   public static int         subState = 0;
   private static int[]      flags;
   private static String     message;
   private static int        selection;
   private static int        currentIndex;
   public static boolean     resumed = false;
   private static int[]      counters;
   private static byte[][]   dataTables;
   private static byte[][]   auxTables;
   private static String     title;
   private static String[]   lines;
   private static short[]    primaryShorts;
   private static short[]    secondaryShorts;
   private static int        liveValue;
   private static int        savedValue;
   private static int        pauseMode = 0;
   private static int        pauseTimer;
   private static int        position;
   private static int        lastKey = -1;
   private static int        keyHoldTime = 0;
   private static int        repeatCount = 0;
   private static int        markedTime = 0;
   private static int        starPressCount = 0;
   private static boolean    optionToggled;
   private static boolean    snapshotActive;
   private static boolean    cheatMode;
   private static boolean    cheatKey1;
   private static boolean    cheatKey2;
   private static boolean    cheatKey4;
   public static Sim         midlet;
   public static boolean     stopRequested;
   private static final String[] texts = new String[280];
   private static int        playMode;
   private static final Vector inputQueue = new Vector(4);
   private static int        inputTime = 0;

   private static synchronized void markInputTime(int kind) {
      if (kind == 0 || kind == 1) {
         markedTime = inputTime;
      }
   }

   public final synchronized void hideNotify() {
      resetInput();
      pause();
   }

   public final synchronized void showNotify() {
      resetInput();
      if (Sim.resumeOnShow) {
         resume();
      }
   }

   public static synchronized void pause() {
      resetInput();
      // Play state 7 moves to 11 before the commit check below. Because 11 is also in the range 7
      // to 11, the pause itself still saves.
      if (gameState == 7) {
         gameState = 11;
         pauseMode = 1;
         enterScreen(1);
         pauseTimer = 0;
      }

      // State is saved only when flags[13] is 0, playMode is not 2 and gameState is between 7 and
      // 11.
      if (flags[13] == 0 && playMode != 2 && (gameState == 7 || gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11)) {
         flushState();
         commitState();
      }
   }

   public static synchronized void resume() {
      resetInput();
      resumed = true;
      if (subState == 5) {
         triggerEvent(31);
      }
   }

   public static synchronized void requestStop() {
      stopRequested = true;
   }

   private static synchronized void exitApp() {
      ((MIDlet)midlet).notifyDestroyed();
   }

   public static synchronized void commitIfInGame() {
      if (flags[13] == 0 && playMode != 2 && (gameState == 7 || gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11)) {
         flushState();
         commitState();
      }
   }

   /**
    * Clearing the queue keeps keys pressed before a hide, show, pause or resume from being handled
    * afterwards.
    */
   private static void resetInput() {
      markedTime = 0;
      inputTime = 0;
      lastKey = -1;
      keyHoldTime = 0;
      repeatCount = 0;
      inputQueue.removeAllElements();
   }

   /**
    * Concatenating with "" turns a null text entry into the string "null". Slots other than 0 and
    * 1 are ignored.
    */
   private static void setLabel(int slot, int textIndex) {
      if (slot == 0) {
         firstLabel = texts[textIndex] + "";
      } else if (slot == 1) {
         secondLabel = "" + texts[textIndex];
      }

   }

   // Toggles between saving the live value and restoring it from the saved copy
   private static void toggleSnapshot() {
      snapshotActive = !snapshotActive;
      if (snapshotActive) {
         savedValue = liveValue;
      } else {
         liveValue = savedValue;
      }

   }

   /**
    * In states 0 and 6 a held key blocks the event thread for 30 ms, then clears the input state.
    */
   public final void keyRepeated(int keyCode) {
      if (gameState == 0 || gameState == 6) {
         try {
            Thread.sleep(30L);
         } catch (Exception ignored) {
            ;
         }

         resetInput();
      }
   }

   /**
    * Only states 0 and 6 ignore presses: they clear all input. In other states each mapped press
    * is queued as kind 0, which markInputTime also accepts.
    */
   public final void keyPressed(int keyCode) {
      if (gameState == 0 || gameState == 6) {
         resetInput();
      } else {
         int action;
         if ((action = mapKey(keyCode)) != 0) {
            // The queue holds at most 4 events; any further press or release is dropped until the
            // queue is drained.
            if (inputQueue.size() < 4) {
               inputQueue.addElement(new InputEvent(this, action, 0));
            }

            if (gameState == 7) {
               // Cheat keys, active only after the '*' double press in debug builds
               if (Sim.debugEnabled && cheatMode && playMode != 2) {
                  switch(action) {
                  case 1:
                     cheatKey1 = !cheatKey1;
                     break;
                  case 2:
                     cheatKey2 = !cheatKey2;
                     break;
                  case 4:
                     cheatKey4 = !cheatKey4;
                     break;
                  case 5:
                     cheatKey1 = false;
                     cheatKey2 = false;
                     cheatKey4 = false;
                     if (playMode == 0) {
                        applyReset(0);
                     }
                     break;
                  case 6:
                     counters[7] += 100000;
                     break;
                  default:
                     break;
                  }

                  // Cheat mode is one-shot: it is cleared after the next mapped key, whether or
                  // not that key is a cheat.
                  cheatMode = false;
               }

               if (action == 23) {
                  optionToggled = !optionToggled;
                  triggerEvent(24);
               } else if (action == 11) {
                  toggleSnapshot();
                  triggerEvent(25);
               }

               // This runs after the cheat block, so the second '*' that turns cheat mode on is
               // not also taken as a cheat key.
               if (Sim.debugEnabled) {
                  if (action == 10) {
                     starPressCount++;
                     if (starPressCount == 2) {
                        cheatMode = !cheatMode;
                        starPressCount = 0;
                        return;
                     }
                  } else {
                     // Any other action breaks the sequence, so only two consecutive '*' presses
                     // toggle cheat mode.
                     starPressCount = 0;
                  }
               }
            }

         }
      }
   }

   public final void keyReleased(int keyCode) {
      if (gameState != 0 && gameState != 6) {
         int action;
         if ((action = mapKey(keyCode)) != 0 && inputQueue.size() < 4) {
            inputQueue.addElement(new InputEvent(this, action, 1));
         }
         return;
      }
      resetInput();
   }

   // Maps a device key code to the game's internal action code, 0 if unmapped
   private int mapKey(int keyCode) {
      int action;
      switch(keyCode) {
      // Key codes 48 to 57 are the digit keys '0' to '9', 35 is '#' and 42 is '*'. The negative
      // codes and 6 and 7 map to the same actions.
      case -7:
      case 7:
         action = 22;
         break;
      case -6:
      case 6:
         action = 21;
         break;
      case 35:
         action = 11;
         break;
      case 42:
         action = 10;
         break;
      case 48:
         action = 23;
         break;
      case 49:
         action = 1;
         break;
      case 50:
         action = 2;
         break;
      case 51:
         action = 3;
         break;
      case 52:
         action = 4;
         break;
      case 53:
         action = 5;
         break;
      case 54:
         action = 6;
         break;
      case 55:
         action = 7;
         break;
      case 56:
         action = 8;
         break;
      case 57:
         action = 9;
         break;
      default:
         // Unlisted codes fall back to the game action: 1 up, 2 left, 5 right, 6 down, 8 fire.
         // Anything else returns 0, which callers ignore.
         switch(((Canvas)this).getGameAction(keyCode)) {
         case 1:
            action = 17;
            break;
         case 2:
            action = 16;
            break;
         case 5:
            action = 18;
            break;
         case 6:
            action = 19;
            break;
         case 8:
            action = 20;
            break;
         default:
            action = 0;
            break;
         }
      }

      return action;
   }

}
