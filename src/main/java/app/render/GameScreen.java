package app.render;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus that GameCanvas drives. A screen is a list of items under the title image, a text in
 * GameCanvas.menu, or a question in GameCanvas.menu over a list. Screens: 0 main menu, 1 options,
 * 2 help, 3 about, 6 language, 7 sound question, 10 pause, 13 new adventure question.
 */
public final class GameScreen {
   /** Set by a caller that prepared a screen itself, so entering state 4 keeps it. */
   public static boolean initialized;
   /**
    * An index into labels, reset to 0 by enterMenu.
    */
   public static int selectedIndex;
   /** The title image, tag 19 of data4.res. */
   public static Image titleImage;
   /** The frame of the scrolling prompt. */
   public static Image promptFrame;

   // String ids of the menus' own texts in LG_.
   private static final int CONTINUE = 132;
   private static final int NEW_ADVENTURE = 133;
   private static final int QUICK_GAME = 134;
   private static final int OPTIONS = 135;
   private static final int HELP = 136;
   private static final int ABOUT = 137;
   private static final int MORE_GAMES = 138;
   private static final int EXIT = 139;
   private static final int RESUME = 140;
   private static final int MAIN_MENU = 141;
   private static final int SOUND_ON = 142;
   private static final int VIBRATION_ON = 144;
   private static final int BACK = 146;
   private static final int YES = 147;
   private static final int NO = 148;
   private static final int SOUND_QUESTION = 149;
   private static final int NEW_ADVENTURE_QUESTION = 150;
   private static final int HELP_TEXT = 151;
   private static final int ABOUT_TEXT = 152;

   // Item actions below 100; 100 and up are commands that updateMenu hands to GameCanvas, and 0 to
   // 13 open that screen.
   private static final int GO_BACK = -2;
   private static final int TOGGLE_SOUND = -3;
   private static final int TOGGLE_VIBRATION = -4;
   private static final int OPEN_LINK = -5;
   private static final int CHOOSE_LANGUAGE = -6;
   private static final int ANSWER_SOUND = -7;

   private static int[][] mainMenu;
   /**
    * -1 means no current screen. loadScreen then pushes nothing.
    */
   private static int screen = -1;
   /**
    * Holds Integer screen ids, the latest on top. Loading screen 0 empties it.
    */
   private static Stack returnScreens = new Stack();
   private static int[] labels;
   private static int[] actions;

   /**
    * Builds the main menu's items; withLink adds the item that opens GameCanvas.baseUrl.
    */
   public static void buildMainMenu(boolean withLink) {
      if (withLink) {
         mainMenu = new int[][] {
               { CONTINUE, NEW_ADVENTURE, QUICK_GAME, OPTIONS, HELP, ABOUT, MORE_GAMES, EXIT },
               { 100, 100, 101, 1, 2, 3, OPEN_LINK, 131 } };
      } else {
         mainMenu = new int[][] {
               { CONTINUE, NEW_ADVENTURE, QUICK_GAME, OPTIONS, HELP, ABOUT, EXIT },
               { 100, 100, 101, 1, 2, 3, 131 } };
      }
   }

   /**
    * Makes id the current screen. Screen 0 is the root; any other remembers the screen it was
    * opened from, which back returns to.
    */
   public static void loadScreen(int id) {
      if (titleImage == null) {
         titleImage = ResourceReader.loadImage(19, 4);
      }
      if (id == 0) {
         returnScreens.removeAllElements();
      } else if (screen != -1 && screen != id) {
         returnScreens.push(new Integer(screen));
      }
      screen = id;
      labels = new int[0];
      actions = new int[0];
      switch (id) {
         case 0:
            // buildMainMenu must have run before screen 0 is loaded.
            labels = mainMenu[0];
            actions = mainMenu[1];
            break;
         case 1:
            labels = new int[] { SOUND_ON, VIBRATION_ON, BACK };
            actions = new int[] { TOGGLE_SOUND, TOGGLE_VIBRATION, GO_BACK };
            break;
         case 6:
            // The labels stay zero because renderMenu draws langArray names for screen 6. The
            // chosen index is also the language index.
            labels = new int[GameCanvas.langArray.length];
            actions = new int[labels.length];
            for (int i = 0; i < actions.length; i++) {
               actions[i] = CHOOSE_LANGUAGE;
            }
            break;
         case 7:
            labels = new int[] { YES, NO };
            actions = new int[] { ANSWER_SOUND, ANSWER_SOUND };
            break;
         case 10:
            labels = new int[] { RESUME, OPTIONS, MAIN_MENU };
            actions = new int[] { 133, 134, 136 };
            break;
         case 13:
            labels = new int[] { YES, NO };
            actions = new int[] { 137, GO_BACK };
            break;
         default:
            break;
      }
   }

   /**
    * Starts showing screen id: the first item selected, its text wrapped and its soft keys set.
    */
   public static void enterMenu(int id) {
      selectedIndex = 0;
      BitmapFont.clearWrapped();
      int text = id == 2 ? HELP_TEXT : id == 3 ? ABOUT_TEXT : id == 7 ? SOUND_QUESTION : id == 13 ? NEW_ADVENTURE_QUESTION : -1;
      GameCanvas.menu.visible = text != -1;
      GameCanvas.menu.textId = text;
      // The panel is 200 wide inside its border, centred; texts fill the screen below the title,
      // questions sit above their answers.
      GameCanvas.menu.setPosition(GameCanvas.canvasWidth / 2 - 100, id == 2 || id == 3 ? 72 : 96);
      GameCanvas.menu.setExtent(200, id == 2 || id == 3 ? GameCanvas.canvasHeight - 72 - 32 : 64);
      // The about text ends with the name and version from the jar's manifest.
      if (id == 3) {
         GameCanvas.font.wrapText(BitmapFont.concatChars(BitmapFont.stringToChars(ABOUT_TEXT),
               GameCanvas.font.encodeText("\n\n" + GameCanvas.getAppTitle())), 200);
      }
      boolean hasBack = id == 1 || id == 2 || id == 3 || id == 13;
      GameCanvas.setSoftkeys(0, hasBack ? 4 : -1);
   }

   /** Forgets the screen that the current one would return to, so back leads further back. */
   public static void popReturnScreen() {
      if (!returnScreens.empty()) {
         returnScreens.pop();
      }
   }

   private static void back() {
      int id = returnScreens.empty() ? 0 : ((Integer) returnScreens.pop()).intValue();
      // Clearing screen first keeps loadScreen from pushing the screen being left. Without it,
      // back would push the screen it just left.
      screen = -1;
      loadScreen(id);
      enterMenu(id);
   }

   /**
    * Reads GameCanvas.keyAction: up and down move, fire or the select soft key chooses, the back
    * soft key returns. Returns the command of the chosen item for GameCanvas, or -1.
    */
   public static int updateMenu() {
      int action = GameCanvas.keyAction;
      boolean text = screen == 2 || screen == 3;
      // The back soft key is only shown, and only read, on screens that have a way back.
      if (GameCanvas.rightPressed() || text && (action == -5 || GameCanvas.leftPressed())) {
         back();
         return -1;
      }
      // Text screens have no items, and an empty list has nothing to move through. This check also
      // keeps the modulo below away from a zero length.
      if (text || labels.length == 0) {
         return -1;
      }
      if (action == -1) {
         // Adding length - 1 instead of subtracting 1 keeps the index non-negative, so up on item
         // 0 wraps to the last item.
         selectedIndex = (selectedIndex + labels.length - 1) % labels.length;
      } else if (action == -2) {
         selectedIndex = (selectedIndex + 1) % labels.length;
      } else if (action == -5 || GameCanvas.leftPressed()) {
         return choose();
      }
      return -1;
   }

   private static int choose() {
      int action = actions[selectedIndex];
      switch (action) {
         case GO_BACK:
            back();
            return -1;
         case TOGGLE_SOUND:
            // Either toggle stops every playing channel, and playChannel starts nothing while
            // muted.
            GameCanvas.musicMuted = !GameCanvas.musicMuted;
            SoundManager.stopAllChannels();
            SaveData.save();
            return -1;
         case TOGGLE_VIBRATION:
            Clock.vibrationEnabled = !Clock.vibrationEnabled;
            // A quick game plays on the profile's counts: only the setting is stored then.
            if (Canvas.quickGame) {
               PersistentPlayerData.saveVibration();
            } else {
               PersistentPlayerData.saveData();
            }
            return -1;
         case OPEN_LINK:
            GameCanvas.openUrl(GameCanvas.baseUrl);
            return -1;
         case CHOOSE_LANGUAGE:
            GameCanvas.loadLanguage(GameCanvas.langArray[selectedIndex]);
            return selectedIndex;
         case ANSWER_SOUND:
            // Item 0 is YES and item 1 is NO, in the order the labels give for screen 7.
            GameCanvas.musicMuted = selectedIndex == 1;
            SaveData.save();
            return selectedIndex;
         default:
            // Only 0 to 99 reach this point, because every negative action is handled above.
            if (action < 100) {
               loadScreen(action);
               enterMenu(action);
               return -1;
            }
            // A question is done once answered: the menu is back where it was asked.
            if (screen == 13) {
               // back runs before the command is returned, so GameCanvas acts with screen 13
               // already left.
               back();
            }
            return action;
      }
   }

   public static void renderMenu(Graphics g) {
      int width = GameCanvas.canvasWidth;
      GraphicsUtil.setClipRect(g, 0, 0, width, GameCanvas.canvasHeight);
      GraphicsUtil.fillRectColor(g, 0, 0, width, GameCanvas.canvasHeight, 0x2B81C1);
      GraphicsUtil.drawImageTopCenter(g, titleImage, width, 4);
      GameCanvas.menu.draw(g, true, false);
      // Answers sit at 176, below the 64-high question panel that starts at 96 and ends at 160.
      int y = screen == 7 || screen == 13 ? 176 : 96;
      for (int i = 0; i < labels.length; i++) {
         char[] label;
         if (screen == 6) {
            label = GameCanvas.font.encodeText(GameCanvas.langArray[i]);
         } else if (labels[i] == SOUND_ON) {
            // For each toggle, the label of the other state has the next id: sound shows SOUND_ON
            // + 1 when muted, and vibration shows VIBRATION_ON + 1 when off.
            label = BitmapFont.stringToChars(GameCanvas.musicMuted ? SOUND_ON + 1 : SOUND_ON);
         } else if (labels[i] == VIBRATION_ON) {
            label = BitmapFont.stringToChars(Clock.vibrationEnabled ? VIBRATION_ON : VIBRATION_ON + 1);
         } else {
            label = BitmapFont.stringToChars(labels[i]);
         }
         GameCanvas.font.drawTextAligned(g, label, 0, y, width, i == selectedIndex);
         // Rows are a line height plus 8 pixels apart.
         y += GameCanvas.font.lineHeight + 8;
      }
   }
}
