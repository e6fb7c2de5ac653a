/*
 * Runs the game's screens as one static state machine keyed by integer state codes. Each update
 * call compares the requested state with activeState; on a change, runState calls the exit handler
 * of the old state, then the enter handler of the new one, repeating while enter handlers keep
 * changing the state, and finishState then runs the per-frame handler of whatever state settled.
 * Per-frame handlers move on either by setting state directly or by popping stateStack, where
 * callers push the state to return to before switching into a dialog or result screen. All
 * handlers share the public static fields below and the static fields of the other game classes,
 * so the order in which enter, frame and exit handlers touch them matters.
 */
package app.render;

import java.util.Stack;

import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is a single machine, and handlers pass data to each other
 * through these fields rather than through parameters.
 */
public final class Config {
   /**
    * State whose enter handler last completed, or -1 when none is active; exitState resets it to
    * -1 and finishState does nothing for -1.
    */
   public static int activeState = -1;
   /**
    * Requested state; update only enters it when it differs from activeState. Starting at 1282
    * means the first update runs showFinalScreen.
    */
   public static int state = 1282;
   /**
    * Return states, each boxed as an Integer; popState unboxes the top entry, and
    * java.util.Stack.pop throws EmptyStackException when nothing is left.
    */
   public static Stack stateStack = new Stack<>();
   /**
    * Set to true when the player confirms on the final, score or bonus screen; none of the
    * handlers here clears it.
    */
   public static boolean backToMenu = false;
   /**
    * Background drawn behind the dialog in runDialog: 0 the map panel, 1 a bottom strip over the
    * game frame, 2 the map panel shifted by introScroll.
    */
   public static int dialogMode;
   /**
    * Height in pixels of the bottom strip that dialog mode 1 marks for redraw.
    */
   public static int dialogHeight = 150;
   /**
    * Map index to start the selection on; initIntroStep clamps it to 49 before copying it into
    * mapSelection.
    */
   public static int initialLevel;
   /**
    * Level index under the map cursor; runLevelSelect keeps it on open levels and restoreLevel
    * copies it out when the map is left.
    */
   public static int mapSelection;
   /**
    * Horizontal offset of the map panel during the intro; runIntro draws the panel at -introScroll
    * and lowers it by one each frame until it reaches introScrollTarget.
    */
   public static int introScroll;
   public static int introScrollTarget;
   /**
    * Intro stage: 0 for a new quest, 1 after the first dialog or on startup, 2 to go straight to
    * the map; advanceIntroStep moves it on each time the intro state is left.
    */
   public static int introStep = 0;
   /**
    * Wall-clock time in milliseconds at which the map reveals its next level.
    */
   public static long levelRevealTime;
   /**
    * Becomes true in runScoreCount when the count and its message are done, which ends that
    * screen.
    */
   public static boolean scoreCountDone;
   /**
    * Level shown on the level panel, copied from Canvas.startingLevel by prepareLevelSelect.
    */
   public static int chosenLevel;
   /**
    * Player picked on the level panel, 1 or 2, used as an index into Canvas.playerBalls.
    */
   public static int selectedPlayer = 1;
   /**
    * Texts the banner shows for player 1 (left) and player 2 (right) on the level panel;
    * prepareLevelSelect substitutes short fallbacks when the left one is empty.
    */
   public static String leftDialogText;
   public static String rightDialogText;
   /**
    * Value the score count starts from; setPendingState writes it and startScoreCount copies it
    * into countValue.
    */
   public static int countStart;
   /**
    * Result index for the score count screen; a negative value hides the result panel and its
    * stones.
    */
   public static int resultIndex;
   public static boolean countFinished;
   public static int countValue;
   public static String countText;
   /**
    * lastCountTime is the Clock time of the last count step; countTime holds the Clock time read
    * in the current frame.
    */
   public static long lastCountTime;
   public static long countTime;
   /**
    * When true, the score count screen ends on its own once the count and the banner are finished.
    */
   public static boolean autoExit;
   /**
    * Last value returned by Banner.update on the score count screen; startScoreCount sets it to 1.
    */
   public static int dialogStatus;
   public static boolean showCountMessage;
   /**
    * Horizontal centre used to place the result panel, set to half the screen width.
    */
   public static short resultCenterX;
   /**
    * True from startGameplay until the first ball is in play; runGameplay uses it so the board is
    * not judged cleared before play starts.
    */
   public static boolean levelJustStarted;

   /**
    * Returns false only for the dialog (1792), the two gameplay states (1024, 1025) and the two
    * result states (2048, 2049). For example, the final screen 1282 counts as active, so entering
    * it may start sound channel 0.
    */
   public static boolean isActive() {
      return 1792 != state
         && 1025 != state
         && 1024 != state
         && 2048 != state
         && 2049 != state;
   }

   /**
    * Enter step of update: runs the exit handler of the current state and the enter handler of the
    * requested one, looping until an enter handler leaves state unchanged, then records the
    * settled state in activeState.
    */
   private static void runState() {
      // The isActive flag makes this run once: after channel 0 starts, later entries skip it while
      // SoundManager.isActive stays true.
      if (isActive() && !SoundManager.isActive) {
         SoundManager.playChannel(0, -1);
         SoundManager.isActive = true;
      }

      // entering a state may switch to another one, so repeat until it settles
      int requested;
      do {
         // Snapshot of the state being entered; if its enter handler sets or pops a new state, the
         // comparison at the loop end differs and the loop enters that state too.
         requested = state;
         // Only the first pass can see a real activeState, because exitState sets it to -1. States
         // passed through in later passes, such as 1283 or 1284 that pop at once, never get an
         // exit handler or a per-frame run.
         if (activeState != -1) {
            exitState();
         }

         // States with no case here, such as 1798, still become active; they simply have no enter
         // work.
         switch (state) {
            case 769:
               setupLevelSelect();
               break;
            case 770:
               pickRandomLevel();
               break;
            case 771:
               Canvas.restoreBalls();
               break;
            case 1024:
               startGameplay();
               break;
            case 1025:
               startMusic();
               break;
            case 1280:
               showBonusSummary();
               break;
            case 1281:
               showScoreSummary();
               break;
            case 1282:
               showFinalScreen();
               break;
            case 1283:
               // Pushes the next hint 15 seconds past the current Clock time, freezes for 3000 ms
               // of wall-clock time and pauses the Clock, then pops so the popped state is entered
               // in this same runState loop.
               Canvas.lastHintTime = Clock.elapsedTime() + 15000L;
               Canvas.freezeActive = true;
               Canvas.freezeEndTime = System.currentTimeMillis() + 3000L;
               Canvas.gamePaused = true;
               Clock.setPaused(true);
               popState();
               break;
            case 1284:
               showPrompt();
               break;
            case 1792:
               refreshDialog();
               break;
            case 1793:
               initIntroStep();
               break;
            case 1794:
               updateIntroStep();
               break;
            case 1795:
               beginLevelTimer();
               break;
            case 1796:
               prepareLevelSelect();
               break;
            case 1797:
               resetLevelState();
               break;
            case 1798:
               updateIntroStep();
               break;
            case 2048:
               commitLevelScore();
               break;
            case 2049:
               startScoreCount();
               break;
            default:
               break;
         }
      } while (requested != state);

      // Reached only once the state settles, so finishState in this same update runs the per-frame
      // handler of the last state entered.
      activeState = state;
   }

   /**
    * Undoes or finishes what the enter handler of activeState set up; only the eight listed states
    * have exit work.
    */
   private static void exitState() {
      switch (activeState) {
         case 1280:
            closeBonusScreen();
            break;
         case 1281:
            closeScoreSummary();
            break;
         case 1282:
            closeFinalScreen();
            break;
         case 1792:
            closeDialog();
            break;
         case 1794:
            advanceIntroStep();
            break;
         case 1795:
            restoreLevel();
            break;
         case 1797:
            closeLevelPanel();
            break;
         case 2048:
            finishLevelSetup();
            break;
         default:
            break;
      }

      // Marks that no state is active, which is why later passes of the runState loop skip
      // exitState.
      activeState = -1;
   }

   /**
    * Per-frame step of update. Handlers move on by assigning state or popping the stack; the new
    * state is entered on the next update call, not in this one. Boolean results from the run
    * methods are ignored unless wrapped in an if here.
    */
   private static void finishState() {
      switch (activeState) {
         case -1:
            break;
         case 769:
            startIntroSequence();
            break;
         case 770:
            // Random and restored levels both go straight into the gameplay setup state on the
            // next update.
            state = 1024;
            break;
         case 771:
            state = 1024;
            break;
         case 1024:
            runLevelStart();
            break;
         case 1025:
            runGameplay();
            break;
         case 1280:
            runBonusScreen();
            break;
         case 1281:
            runScoreSummary();
            break;
         case 1282:
            runFinalScreen();
            break;
         case 1792:
            // A dialog that ends, by losing its banner or running out of text, returns to the
            // state pushed before it was opened.
            if (!runDialog()) {
               popState();
            }
            break;
         case 1793:
            // The intro setup state passes straight to the intro scroll state on the next update.
            state = 1794;
            break;
         case 1794:
            runIntro();
            break;
         case 1795:
            // When the player confirms on the map, 1796 loads the chosen level's panel data;
            // leaving 1795 first runs restoreLevel.
            if (!runLevelSelect()) {
               state = 1796;
            }
            break;
         case 1796:
            // The panel data state passes straight to the level panel on the next update.
            state = 1797;
            break;
         case 1797:
            runLevelPanel();
            break;
         case 2048:
            // The result bars and score count return to the state pushed before them when they
            // finish.
            if (!runScoreBars()) {
               popState();
            }
            break;
         case 2049:
            if (!runScoreCount()) {
               popState();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Only records the request. Called from a per-frame handler, the change is entered on the next
    * update; called from an enter handler, runState enters it in its current loop.
    */
   public static void setState(int newState) {
      state = newState;
   }

   /**
    * Callers push the return state around the switch into a dialog or result screen, which pops it
    * when it ends. The order of setState and pushState does not matter because entering never
    * reads the stack.
    */
   public static void pushState(int pushed) {
      stateStack.push(new Integer(pushed));
   }

   /**
    * Called from inside an enter handler this pushes -1, since runState has already cleared
    * activeState through exitState.
    */
   public static void pushPreviousState() {
      stateStack.push(new Integer(activeState));
   }

   /**
    * Unboxes the top Integer into state; java.util.Stack throws EmptyStackException if nothing was
    * pushed.
    */
   private static void popState() {
      state = (Integer)stateStack.pop();
   }

   /**
    * Call once per frame. Entering happens only when state changed since the last call; the
    * per-frame handler of activeState runs every call.
    */
   public static void update() {
      if (state != activeState) {
         runState();
      }

      finishState();
   }

   /**
    * Sets the dialog background mode and loads text textId into the banner. The caller still has
    * to set 1792 and push the state to return to, as startGameplay and runIntro do.
    */
   public static void showDialog(int textId, int mode) {
      System.out.println("dialogu set param " + textId + " " + mode);
      dialogMode = mode;
      Banner.show(GameAssets.getText(textId, 0));
   }

   /**
    * Enter handler for 1792: pauses the Clock while the banner is enabled; closeDialog does not
    * unpause it.
    */
   private static void refreshDialog() {
      if (Banner.enabled) {
         if (!Clock.isPaused()) {
            Clock.setPaused(true);
         }
      }
   }

   /**
    * Per-frame handler for 1792. Returns true to keep the dialog and false to end it, which makes
    * finishState pop the return state.
    */
   private static boolean runDialog() {
      if (!Banner.enabled) {
         System.out.println("CharacterDialog.Character_dialogEnabled pas enabled !!!");
         // A dialog without an enabled banner ends at once and clears Banner.atPeak.
         Banner.atPeak = false;
         return false;
      } else {
         // Redraws the chosen background under the banner each frame; mode 1 marks the bottom
         // strip and renders the game frame behind it.
         switch (dialogMode) {
            case 0:
               MenuRenderer.drawPanel(0, -1);
               break;
            case 1:
               RectBatch.addRect(0, Clock.screenHeight - dialogHeight, Clock.screenWidth, dialogHeight);
               Canvas.renderFrame();
               break;
            case 2:
               MenuRenderer.drawPanel(-introScroll, -1);
               break;
            default:
               break;
         }

         // While Banner.update returns 0 the dialog stays without reading keys; any other result
         // lets key action -5 page to the next text.
         if (Banner.update() == 0) {
            return true;
         } else {
            if (GameCanvas.keyAction == -5) {
               String nextText = GameAssets.nextText();
               // The slide restarts from 0 for the new page; Banner.show gets the next text even
               // when it is null, and only then does the null check end the dialog.
               Banner.slide = 0;
               Banner.show(nextText);
               if (nextText == null) {
                  System.out.println("pas de texte dans les dialogues");
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * Exit handler for 1792: resets the banner, and for mode 1 marks the bottom strip so the game
    * area under it is redrawn.
    */
   private static void closeDialog() {
      Banner.reset();
      if (dialogMode == 1) {
         RectBatch.addRect(0, Clock.screenHeight - dialogHeight, Clock.screenWidth, dialogHeight);
      }
   }

   /**
    * Enter handler for 769: loads saved data, images and levels, opens the unlocked levels and
    * sets up the ball counts for a quest.
    */
   private static void setupLevelSelect() {
      Canvas.quickGame = false;
      PersistentPlayerData.loadData();
      GameAssets.loadCommonImages();
      LevelData.loadLevels();
      // Seeds the random source from the low 32 bits of the wall-clock time.
      Clock.setSeed((int)System.currentTimeMillis());
      System.currentTimeMillis();
      System.currentTimeMillis();
      Clock.setOffset(0L);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);

      // The bound is inclusive, so unlockedCount 3 opens levels 0 to 3, four levels in all.
      for (int level = 0; level <= PersistentPlayerData.unlockedCount; level++) {
         LevelData.setLevelState(level, true);
      }

      Canvas.playedLevel = 0;
      if (Canvas.unlockAll) {
         // Opens and fully completes all 50 levels when Canvas.unlockAll is set.
         markLevelsUpTo(50, true);
      }

      // initGame runs only the first time, guarded by Canvas.initialized.
      if (!Canvas.initialized) {
         Canvas.initGame();
      }

      Canvas.levelScore = 0;
      System.out.println("!!!!!!!!!!!!!!!!!! A");
      // A started quest restores each player's saved balls and the total score, while slot 0 is
      // always set to 5.
      if (PersistentPlayerData.questStarted) {
         Canvas.playerBalls[0] = 5;
         Canvas.playerBalls[1] = (short)PersistentPlayerData.boyBalls;
         Canvas.playerBalls[2] = (short)PersistentPlayerData.girlBalls;
         Canvas.gameScore = PersistentPlayerData.totalScore;
         // If both players have no saved balls, the quest state is reset through
         // Canvas.resetState(false).
         if (Canvas.playerBalls[1] == 0 && Canvas.playerBalls[2] == 0) {
            System.out.println("reset aventure car ball \u00e0 0");
            Canvas.resetState(false);
         }

         PersistentPlayerData.questStarted = true;
      } else {
         // A new quest starts with score 0 and 5 balls in each of the three slots.
         Canvas.gameScore = 0;
         Canvas.playerBalls[0] = 5;
         Canvas.playerBalls[1] = 5;
         Canvas.playerBalls[2] = 5;
      }
   }

   /**
    * Per-frame handler for 769: moves to 1793 on the next update; its return value is ignored.
    */
   private static boolean startIntroSequence() {
      setState(1793);
      return false;
   }

   /**
    * Enter handler for 1282: builds the final text from string ids 131, 126, the total score, 127
    * and 129, wraps it into the menu box, resets the game state and passes -1 for both softkeys.
    */
   private static void showFinalScreen() {
      introScroll = 0;
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
      // Leaves a 16 pixel margin on each side; a 240 pixel wide screen gives a wrap width of 208,
      // matching the menu extent set below.
      int wrapWidth = Clock.screenWidth - 32;
      BitmapFont.clearWrapped();
      char[] text = BitmapFont.concatChars(
            BitmapFont.concatChars(
               BitmapFont.concatChars(
                  BitmapFont.concatChars(
                     BitmapFont.concatChars(
                        BitmapFont.concatChars(BitmapFont.stringToChars(131), GameCanvas.font.encodeText("\n\n")),
                        BitmapFont.stringToChars(126)
                     ),
                     GameCanvas.font.encodeText(" " + PersistentPlayerData.totalScore + " ")
                  ),
                  BitmapFont.stringToChars(127)
               ),
               GameCanvas.font.encodeText("\n\n")
            ),
            BitmapFont.stringToChars(129)
         );
      GameCanvas.font.wrapText(text, wrapWidth);
      GameCanvas.menu.setPosition(16, 16);
      GameCanvas.menu.setExtent(wrapWidth, GameCanvas.screenHeight - 32);
      GameCanvas.menu.visible = true;
      Canvas.resetState(false);
      GameCanvas.setSoftkeys(-1, -1);
   }

   /**
    * Key action -5 sets backToMenu; the state itself does not change here.
    */
   private static boolean runFinalScreen() {
      // Redraws the whole screen each frame. The centred image is placed as if it were 35 pixels
      // wide: a 240 pixel canvas puts it at x 102, and a 320 pixel screen height puts it at y 199.
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
      MenuRenderer.drawBackground(Canvas.bufferGraphics, 165, 40);
      GameAssets.drawBackground(
         Canvas.screenGraphics, (GameCanvas.canvasWidth - 35) / 2, 2 * GameCanvas.screenHeight / 3 - 14
      );
      GameCanvas.menu.draw(Clock.currentGraphics, false, true);
      if (GameCanvas.keyAction == -5) {
         GameCanvas.paused = false;
         GameCanvas.slotEnabled[0] = false;
         backToMenu = true;
      }

      // Always true, so the final screen stays active until something outside this handler changes
      // the state.
      return true;
   }

   /**
    * Exit handler for 1282: hides the menu and clears the end banner and pause flags.
    */
   private static void closeFinalScreen() {
      GameCanvas.menu.visible = false;
      Canvas.endBannerShown = false;
      Canvas.gamePaused = false;
   }

   /**
    * Enter handler for 1024. Resets all per-level state and builds a fresh 209 by 198 board image.
    * In a quick game the level score starts from the running total in gameScore.
    */
   private static boolean startGameplay() {
      // Clears the slide, the shooter, the grid, effects, bonuses and every per-level counter
      // before the board is rebuilt.
      Banner.slide = 0;
      BubbleShooter.active = false;
      Curves.activePath = null;
      Curves.startGame(11, 210, 283, Canvas.startingLevel);
      Curves.resetGrid();
      FloatingTextPool.clearAll();
      PopEffects.initParticles();
      PopEffects.initPopGrid();
      Canvas.tilesDestroyed = 0;
      Canvas.levelScore = Canvas.quickGame ? Canvas.gameScore : 0;
      AimGuide.reset();
      MusicPlayer.noteIndex = 0;
      Canvas.lastHintTime = 0L;
      Canvas.coins = 0;
      Canvas.bricksLeft = 1;
      Canvas.ballsInPlay = 0;
      Canvas.shownScore = 0;
      Curves.fastDropActive = false;
      // A fresh 20-entry bonus array replaces the old one rather than clearing it in place.
      BonusManager.bonusType = new int[20];
      BonusManager.bonusActive[0] = false;
      PersistentPlayerData.totalCoinsCollected = 0;
      PersistentPlayerData.largestCombo = 0;
      Canvas.layerOffsetX = 0;
      Canvas.endBannerShown = false;
      Canvas.levelOver = false;
      Canvas.fallingBonuses = 0;
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      BonusManager.resetBonuses();
      RectBatch.reset();
      GameAssets.boardImage = Image.createImage(209, 198);
      Canvas.boardGraphics = GameAssets.boardImage.getGraphics();
      // The panel image is drawn 16 pixels left of the board origin, so its leftmost 16 columns
      // fall outside the board.
      GraphicsUtil.drawImageTopLeft(Canvas.boardGraphics, GameAssets.panelImage, -16, 0);
      levelJustStarted = true;
      // Holds the first launch 150 seconds away; runGameplay replaces this with a 500 ms delay
      // once the opening path finishes.
      Canvas.nextBallTime = Clock.elapsedTime() + 150000L;
      Canvas.bricksLeft = 0;
      Curves.launched = false;
      Canvas.targetIndex = -1;
      // The shown score starts at the level score, so a quick game does not count up from 0 on its
      // carried total.
      Canvas.shownScore = Canvas.levelScore;
      // Marks the whole screen for redraw, after the board image has been rebuilt.
      RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
      // Shooter levels show the stage dialog first, and Curves.bossIndex must be 0 to 4 to index
      // the five ids. Setting 1792 and pushing 1025 makes runState enter the dialog in this same
      // update; when the dialog ends it pops back to gameplay.
      if (Curves.bossLevel) {
         int[] stageDialogs = new int[]{23, 26, 28, 30, 32};
         showDialog(stageDialogs[Curves.bossIndex], 1);
         setState(1792);
         pushState(1025);
         RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
      }

      // Starts the appear music, freezes for 3000 ms and unpauses the game; the return value is
      // ignored by runState.
      MusicPlayer.start(MusicPlayer.appearPattern, false);
      Canvas.startFreeze(3000);
      Canvas.gamePaused = false;
      return false;
   }

   /**
    * Per-frame handler for 1024: moves to 1025 on the next update. When startGameplay switched to
    * the dialog, 1024 never becomes active and this does not run.
    */
   private static boolean runLevelStart() {
      setState(1025);
      return false;
   }

   /**
    * Enter handler for 1281: adds the level score to the total, records it in high-score table 0,
    * builds the summary text, then clears the total and saves.
    */
   private static void showScoreSummary() {
      Canvas.gameOver = false;
      PersistentPlayerData.totalScore += Canvas.levelScore;
      PersistentPlayerData.addHiscore(PersistentPlayerData.totalScore, 0);
      int wrapWidth = Clock.screenWidth - 32;
      BitmapFont.clearWrapped();
      char[] text = BitmapFont.concatChars(
            BitmapFont.concatChars(
               BitmapFont.concatChars(
                  BitmapFont.concatChars(BitmapFont.stringToChars(130), GameCanvas.font.encodeText("\n")),
                  BitmapFont.stringToChars(126)
               ),
               GameCanvas.font.encodeText(" " + PersistentPlayerData.totalScore + " ")
            ),
            BitmapFont.stringToChars(127)
         );
      GameCanvas.font.wrapText(text, wrapWidth);
      // The total is cleared only after it has been written into the text, so the screen still
      // shows the final total.
      PersistentPlayerData.totalScore = 0;
      Canvas.resetState(true);
      PersistentPlayerData.saveData();
      GameCanvas.menu.setPosition(16, 16);
      GameCanvas.menu.setExtent(wrapWidth, Clock.screenHeight - 32);
      GameCanvas.menu.visible = true;
      GameCanvas.setSoftkeys(-1, -1);
   }

   /**
    * On key action -5, locks levels respawnLevel + 1 through 49, then marks respawnLevel with -256
    * and opens it again.
    */
   private static boolean runScoreSummary() {
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      MenuRenderer.drawBackground(Canvas.bufferGraphics, 165, 40);
      GameCanvas.menu.draw(Clock.currentGraphics, false, true);
      if (GameCanvas.keyAction == -5) {
         GameCanvas.paused = false;
         GameCanvas.slotEnabled[0] = false;
         backToMenu = true;

         // Locks every level after the respawn level, up to index 49.
         for (int level = PersistentPlayerData.respawnLevel + 1; level < 50; level++) {
            LevelData.setLevelState(level, false);
         }

         // As a short, -256 has high byte -1 and low byte 0. The unlock walk in commitLevelScore
         // stops at a shooter level whose high byte reads -1 (-256 >> 8 == -1).
         PersistentPlayerData.levelStars[PersistentPlayerData.respawnLevel] = -256;
         LevelData.setLevelState(PersistentPlayerData.respawnLevel, true);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Exit handler for 1281: hides the summary menu.
    */
   private static void closeScoreSummary() {
      GameCanvas.menu.visible = false;
   }

   /**
    * Enter handler for 1280: adds the level score to the total and records it in high-score table
    * 1, but unlike the score summary it neither clears the total nor saves.
    */
   private static void showBonusSummary() {
      PersistentPlayerData.totalScore += Canvas.levelScore;
      PersistentPlayerData.addHiscore(PersistentPlayerData.totalScore, 1);
      int wrapWidth = Clock.screenWidth - 32;
      BitmapFont.clearWrapped();
      char[] text = BitmapFont.concatChars(
            BitmapFont.concatChars(
               BitmapFont.concatChars(
                  BitmapFont.concatChars(BitmapFont.stringToChars(130), GameCanvas.font.encodeText("\n")),
                  BitmapFont.stringToChars(126)
               ),
               GameCanvas.font.encodeText(" " + PersistentPlayerData.totalScore + " ")
            ),
            BitmapFont.stringToChars(127)
         );
      GameCanvas.font.wrapText(text, wrapWidth);
      GameCanvas.menu.setPosition(16, 16);
      GameCanvas.menu.setExtent(wrapWidth, Clock.screenHeight - 32);
      GameCanvas.menu.visible = true;
      GameCanvas.setSoftkeys(-1, -1);
   }

   /**
    * Per-frame handler for 1280: redraws the summary and sets backToMenu on key action -5;
    * finishState ignores the result, so the state does not change here.
    */
   private static boolean runBonusScreen() {
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      MenuRenderer.drawBackground(Canvas.bufferGraphics, 165, 40);
      GameCanvas.menu.draw(Clock.currentGraphics, false, true);
      if (GameCanvas.keyAction == -5) {
         GameCanvas.paused = false;
         GameCanvas.slotEnabled[0] = false;
         backToMenu = true;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Exit handler for 1280: hides the summary menu.
    */
   private static void closeBonusScreen() {
      GameCanvas.menu.visible = false;
   }

   /**
    * Enter handler for 770: starts a quick game on a random open level with a random player;
    * finishState then moves on to 1024.
    */
   private static void pickRandomLevel() {
      Canvas.quickGame = true;
      GameAssets.loadTileImages();
      BonusManager.initBonuses();
      // With a non-negative random value, 1 + value % 2 gives player 1 or 2.
      Canvas.player = 1 + Clock.nextRandom() % 2;
      Clock.setOffset(0L);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      // Picks an index below the number of open levels; with 12 open levels the pick falls in 0 to
      // 11.
      Canvas.startingLevel = Clock.nextRandom() % countOpenLevels();
      // Indices ending in 9 (9, 19, ...) are the ones runLevelSelect flags as shooter levels. Such
      // a pick moves back one, so 19 becomes 18.
      if ((Canvas.startingLevel + 1) % 10 == 0) {
         Canvas.startingLevel--;
      }

      // initGame runs here on every random level, not only the first time as in setupLevelSelect.
      Canvas.initGame();
   }

   /**
    * Counts levels that LevelData.isLocked reports as open.
    */
   private static int countOpenLevels() {
      int openCount = 0;

      for (int level = 0; level < LevelData.levelStates.length; level++) {
         if (!LevelData.isLocked(level)) {
            openCount++;
         }
      }

      // Returns at least 1, so the modulo in pickRandomLevel never divides by zero even with every
      // level locked.
      return 0 == openCount ? 1 : openCount;
   }

   /**
    * Enter handler for 1284: marks a 240 by 93 strip at the screen bottom, freezes for 3000 ms,
    * pauses the Clock and pops at once into the return state within the same runState loop.
    */
   private static void showPrompt() {
      RectBatch.addRect(0, Clock.screenHeight - 93, 240, 93);
      Canvas.freezeActive = true;
      Canvas.freezeEndTime = System.currentTimeMillis() + 3000L;
      Canvas.gamePaused = true;
      Clock.setPaused(true);
      popState();
   }

   /**
    * Enter handler for 1793: loads tile images, prepares the map coordinates once, opens level 0
    * and picks the intro step.
    */
   private static void initIntroStep() {
      GameAssets.loadTileImages();
      // Clamps to the last of 50 map levels, so the selection always indexes a valid level.
      if (initialLevel >= 50) {
         initialLevel = 49;
      }

      mapSelection = initialLevel;
      // Scales the stored coordinates from a 176 by 220 layout to 221 by 283 and centres them. For
      // x 88 on a 240 pixel screen: 221 * 88 / 176 = 110, plus (240 - 221) / 2 = 9, gives 119.
      if (!LevelData.levelsLoaded) {
         for (int level = 0; level < LevelData.mapX.length; level++) {
            LevelData.mapX[level] = (short)(221 * LevelData.mapX[level] / 176 + (Clock.screenWidth - 221) / 2);
            LevelData.mapY[level] = (short)(283 * LevelData.mapY[level] / 220 + (Clock.screenHeight - 283) / 2);
         }

         // The flag stops the scaling from being applied twice to the already scaled values.
         LevelData.levelsLoaded = true;
      }

      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 0, 0, 0);
      // Level 0 is opened whenever it is found locked, so the map always has a selectable level.
      if (LevelData.isLocked(0)) {
         LevelData.setLevelState(0, true);
      }

      boolean firstTime = !PersistentPlayerData.questStarted;
      System.out.println("!!!!!!!!!!!!!!!!!! B");
      System.out.println("firstTime:" + firstTime + " Game.startup:" + Canvas.startup);
      // Step 0 for a new quest, 1 when startup is set, otherwise 2, which goes straight to
      // the map.
      if (firstTime) {
         introStep = 0;
      } else {
         if (Canvas.startup) {
            introStep = 1;
         } else {
            introStep = 2;
         }

         // Returning players start with no scroll, so only a new quest animates the map from an
         // offset.
         introScroll = 0;
         introScrollTarget = 0;
      }

      System.out.println("StateLevelSelectIntro_introStep:" + introStep);
   }

   /**
    * Enter handler for 1794 and 1798: sets the scroll start and target for the current intro step
    * and shows the banner caption.
    */
   private static void updateIntroStep() {
      switch (introStep) {
         case 0:
            System.out.println("PersistentPlayerData.QuestStarted:" + PersistentPlayerData.questStarted);
            if (!PersistentPlayerData.questStarted) {
               // A new quest starts the map 100 pixels off and scrolls back 60 pixels to 40; a
               // started quest starts at 40, so it does not scroll.
               introScroll = 100;
            } else {
               introScroll = 40;
            }

            introScrollTarget = 40;
            break;
         case 1:
            System.out.println("!!!!!!!!!!!!!!!!!! PersistentPlayerData.QuestStarted mis a true");
            // Marks the quest as started and saves at once, so the first-time intro is not shown
            // again.
            PersistentPlayerData.questStarted = true;
            PersistentPlayerData.saveData();
            // Only the target changes, so runIntro scrolls the map from its current offset, for
            // example 40, down to 0 one pixel per frame.
            introScrollTarget = 0;
            break;
         case 2:
            // Jumps straight to the target so runIntro acts on the same frame.
            introScroll = introScrollTarget;
            break;
         default:
            break;
      }

      Banner.showCaption = true;
   }

   /**
    * Exit handler for 1794. The intro dialogs push 1794 as their return state, so when the dialog
    * pops back, the intro re-enters one step later: step 0 shows its dialog, and the return enters
    * step 1.
    */
   private static void advanceIntroStep() {
      introStep++;
      System.out.println("close state StateLevelSelectIntro_introStep=" + introStep);
   }

   /**
    * Per-frame handler for 1794. While the scroll is above its target it draws the panel and steps
    * one pixel; once there, it acts on the intro step.
    */
   private static boolean runIntro() {
      if (introScroll <= introScrollTarget) {
         switch (introStep) {
            case 0:
               // Step 0 opens dialog text 1 in mode 2 over the map and returns to 1794, which
               // advanceIntroStep moves on to step 1.
               showDialog(1, 2);
               pushState(1794);
               setState(1792);
               Banner.enabled = true;
               break;
            case 1:
               // Restarts the map reveal from the first level before the map is shown.
               LevelData.revealedCount = 0;
               if (!Canvas.startup) {
                  // Without startup set, dialog text 3 plays first and the map follows when it
                  // pops; with startup set, the map opens at once and the flag is cleared.
                  showDialog(3, 0);
                  pushState(1795);
                  setState(1792);
               } else {
                  setState(1795);
                  Canvas.startup = false;
                  System.out.println("passe a la map");
               }
               break;
            case 2:
               System.out.println("passe a la map directement");
               setState(1795);
               Canvas.startup = false;
               break;
            default:
               break;
         }

         return false;
      } else {
         MenuRenderer.drawPanel(-introScroll, -1);
         introScroll--;
         return true;
      }
   }

   /**
    * The map reveal advances one level every 200 ms, and the selection starts on playedLevel.
    */
   private static void beginLevelTimer() {
      // Enter handler for 1795.
      levelRevealTime = System.currentTimeMillis() + 200L;
      mapSelection = Canvas.playedLevel;
   }

   /**
    * Leaving the map copies the selection into startingLevel, which prepareLevelSelect reads as the
    * chosen level.
    */
   private static void restoreLevel() {
      // Exit handler for 1795.
      Canvas.playedLevel = mapSelection;
      Canvas.startingLevel = Canvas.playedLevel;
   }

   /**
    * Per-frame handler for 1795. Returns false only on key action -5 with the background loaded,
    * which makes finishState move to 1796.
    */
   private static boolean runLevelSelect() {
      if (GameAssets.bigBackgroundImage != null) {
         if (GameCanvas.keyAction == -4 || GameCanvas.keyAction == -1) {
            // Right or up steps forward only onto an open level; the clamp keeps the index inside
            // levelStates and the locked check steps back off a locked level.
            if (!LevelData.isLocked(mapSelection + 1)) {
               mapSelection++;
            }

            if (mapSelection > LevelData.levelStates.length - 1) {
               mapSelection = LevelData.levelStates.length - 1;
            }

            if (LevelData.isLocked(mapSelection)) {
               mapSelection--;
            }

            // Here the flag is only ever set; the drawing path below sets it from the selection on
            // every frame anyway.
            if (mapSelection % 10 == 9) {
               Curves.bossLevel = true;
            }
         }

         if (GameCanvas.keyAction == -3 || GameCanvas.keyAction == -2) {
            // Left or down steps back only while above 0 and onto an open level.
            if (mapSelection > 0 && !LevelData.isLocked(mapSelection - 1)) {
               mapSelection--;
            }
         }

         if (GameCanvas.keyAction == -5) {
            GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
            // Confirming stores the selection and draws the panel once more without a cursor
            // before leaving.
            Canvas.playedLevel = mapSelection;
            MenuRenderer.drawPanel(LevelData.revealedCount, -1);
            return false;
         }
      }

      MenuRenderer.drawPanel(LevelData.revealedCount, mapSelection);
      // Until the big background image is loaded, the map only draws and keys are ignored.
      if (GameAssets.bigBackgroundImage == null) {
         return true;
      } else {
         // Shows the collected star count against the unlock cost at the top left, beside the
         // frame image.
         int stars = PersistentPlayerData.getStarCount();
         int cost = PersistentPlayerData.getUnlockCost();
         GameCanvas.font.drawText(Canvas.screenGraphics, GameCanvas.font.encodeText(stars + "/" + cost), 24, 2, true);
         GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics, GameAssets.frameImage, 2, 4);
         // Reveals one more level every 200 ms while revealedCount is at most unlockedCount, so it
         // stops at unlockedCount + 1.
         if (LevelData.revealedCount <= PersistentPlayerData.unlockedCount && levelRevealTime < System.currentTimeMillis()) {
            LevelData.revealedCount++;
            levelRevealTime = System.currentTimeMillis() + 200L;
         }

         // Moving the cursor past the revealed levels reveals up to the cursor at once.
         if (mapSelection > LevelData.revealedCount) {
            LevelData.revealedCount = mapSelection;
         }

         // The banner sheet holds four frames side by side. The frame index changes every 100 ms
         // and wraps through 0 to 3; at 1350 ms, 1350 / 100 = 13 and 13 & 3 = 1. Both x and y are
         // offset by half the frame height.
         int bannerHeight = GameAssets.bannerImage.getHeight();
         int bannerY = LevelData.mapY[mapSelection] - (bannerHeight >> 1) + MenuRenderer.scrollY;
         int frameWidth = GameAssets.bannerImage.getWidth() >> 2;
         int frame = (int)(System.currentTimeMillis() / 100L & 3L);
         GraphicsUtil.drawImageRegion(
            Canvas.screenGraphics,
            GameAssets.bannerImage,
            LevelData.mapX[mapSelection] - (bannerHeight >> 1),
            bannerY,
            frameWidth * frame,
            0,
            frameWidth,
            bannerHeight
         );
         // Levels whose index ends in 9 are the shooter levels; the flag follows the cursor every
         // frame.
         if (mapSelection % 10 == 9) {
            Curves.bossLevel = true;
         } else {
            Curves.bossLevel = false;
         }

         return true;
      }
   }

   /**
    * Enter handler for 1797: rebuilds the bonuses and game state and restarts the banner slide.
    */
   private static void resetLevelState() {
      BonusManager.initBonuses();
      Canvas.initGame();
      Banner.slide = 0;
   }

   /**
    * Exit handler for 1797: takes the player from the banner type, using 1 when the type is 0, and
    * clears the buffer to black.
    */
   private static void closeLevelPanel() {
      if (0 == Banner.activeType) {
         Canvas.player = 1;
      } else {
         Canvas.player = Banner.activeType;
      }

      GraphicsUtil.setRgbColor(Canvas.bufferGraphics, 0);
      GraphicsUtil.setClipRect(Canvas.bufferGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
      GraphicsUtil.fillRectangle(Canvas.bufferGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
   }

   /**
    * Per-frame handler for 1797. Draws the level panel with its goals and lets the player pick a
    * side and start, or go back to the map.
    */
   private static boolean runLevelPanel() {
      GameCanvas.setSoftkeys(4, 2);
      int level = chosenLevel;
      // fillLevelInfo runs every frame for chosenLevel before the dialog texts are read.
      LevelData.fillLevelInfo(level);
      String leftText = leftDialogText;
      String rightText = rightDialogText;
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
      GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      MenuRenderer.drawBackground(Canvas.screenGraphics, 125, 40);
      ResultPanel.selected = level;
      ResultPanel.drawResults(ResultPanel.headerLines, LevelData.goalKinds[level], LevelData.goalTargets[level], null, false);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      Banner.update();
      Image marker = null;
      int markerX = 0;
      int markerY = Banner.panelY - 16;
      // For types 1 and 2 the caption shows only when that player still has balls; otherwise it
      // shows unless the level uses the custom title.
      if (1 != Banner.activeType && 2 != Banner.activeType) {
         Banner.showCaption = !LevelData.useCustomTitle;
      } else {
         Banner.showCaption = Canvas.playerBalls[Banner.activeType] > 0;
      }

      // Keys are read only while the banner is at its peak and the level does not use the custom
      // title, so a shooter level short of stars cannot be started.
      if (Banner.atPeak) {
         if (!LevelData.useCustomTitle) {
            switch (GameCanvas.keyAction) {
               case -5:
                  // Only a player with balls can start. Their whole stock moves into
                  // ballStock and their entry is zeroed; the level end code writes it back.
                  if (selectedPlayer >= 1 && selectedPlayer <= 2 && Canvas.playerBalls[selectedPlayer] > 0) {
                     Canvas.player = selectedPlayer;
                     Canvas.playedLevel = Canvas.startingLevel;
                     Canvas.ballStock = Canvas.playerBalls[Canvas.player];
                     Canvas.playerBalls[Canvas.player] = 0;
                     setState(1024);
                     GameCanvas.setSoftkeys(-1, 2);
                     return false;
                  }
                  break;
               case -4:
                  // Right selects player 2 and left selects player 1, showing that player's text
                  // unless the banner already has that type.
                  selectedPlayer = 2;
                  if (2 != Banner.activeType) {
                     Banner.show(rightText);
                  }
                  break;
               case -3:
                  selectedPlayer = 1;
                  if (1 != Banner.activeType) {
                     Banner.show(leftText);
                  }
                  break;
               default:
                  break;
            }
         }

         // Type 1 draws the arrow at the right edge, 23 pixels in; type 2 draws the pin at the
         // left edge.
         switch (Banner.activeType) {
            case 1:
               marker = GameAssets.arrowImage;
               markerX = Clock.screenWidth - 23;
               break;
            case 2:
               marker = GameAssets.pinImage;
               markerX = 0;
               break;
            default:
               break;
         }

         if (marker != null) {
            // blink the marker
            if ((System.currentTimeMillis() & 512L) > 0L) {
               // The 512 bit of the wall-clock time flips every 512 ms, so the marker is shown and
               // hidden for 512 ms each.
               GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics, marker, markerX, markerY);
            }

            // The ball bar is drawn only with a positive count, which keeps drawDialogBar from
            // dividing by zero.
            if (Canvas.playerBalls[Banner.activeType] > 0) {
               drawDialogBar(Banner.activeType);
            }
         }
      }

      // The left softkey returns to the map; leaving 1797 runs closeLevelPanel.
      if (GameCanvas.leftPressed()) {
         GameCanvas.setSoftkeys(-1, 2);
         setState(1795);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Enter handler for 1796: loads the title, dialog texts and header lines for the level the map
    * selection produced.
    */
   private static void prepareLevelSelect() {
      chosenLevel = Canvas.startingLevel;
      LevelData.useCustomTitle = false;
      // A shooter level that still needs more stars switches to the custom title, which blocks
      // starting in runLevelPanel.
      if (LevelData.isBossLevel(chosenLevel) && LevelData.needsMoreStars()) {
         LevelData.useCustomTitle = true;
      }

      String[] menuLabels = LevelData.getMenuLabels();
      selectedPlayer = 1;
      LevelData.loadLevelTitle(chosenLevel);
      // When the loaded left text is empty, short fallback texts are used for both sides; a null
      // text is left as it is.
      if (leftDialogText != null && leftDialogText.length() == 0) {
         leftDialogText = "P ";
         rightDialogText = "H ";
      }

      Banner.reset();
      Banner.show(leftDialogText);
      LevelData.loadWorldNames();
      // Each world spans ten levels: level 23 gives world name 2 and the header "label 3-4".
      ResultPanel.headerLines[0] = LevelData.worldNames[chosenLevel / 10];
      ResultPanel.headerLines[1] = menuLabels[3] + " " + (1 + chosenLevel / 10) + "-" + (1 + chosenLevel % 10);
      ResultPanel.headerLines[2] = "";
      scoreCountDone = false;
   }

   /**
    * Only start and index are stored: start becomes countStart and index becomes resultIndex.
    */
   private static void setPendingState(int start, int score, int index, int balls) {
      countStart = start;
      resultIndex = index;
   }

   /**
    * Enter handler for 2049: resets the count flags and starts counting from countStart at the
    * current Clock time.
    */
   private static void startScoreCount() {
      scoreCountDone = false;
      countFinished = false;
      countValue = countStart;
      lastCountTime = Clock.elapsedTime();
      countTime = 0L;
      autoExit = false;
      dialogStatus = 1;
      showCountMessage = false;
      resultCenterX = (short)(Clock.screenWidth / 2);
      GameCanvas.setSoftkeys(0, 2);
   }

   /**
    * Per-frame handler for 2049. Counts countValue up to the total score, draws the label, the
    * count and the result panel, and ends on confirm, on the left softkey or once scoreCountDone
    * is set.
    */
   private static boolean runScoreCount() {
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
      GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      MenuRenderer.drawBackground(Canvas.screenGraphics, 125, 40);
      Clock.setPaused(false);
      ResultPanel.labels[1] = GameCanvas.font.decodeString(111);
      if (countValue < PersistentPlayerData.totalScore) {
         countTime = Clock.elapsedTime();
         // count up towards the total score
         if (countTime - lastCountTime > 20L) {
            lastCountTime = countTime;
            // Each step adds 123 and then 5 percent of the remaining gap. From 0 towards 10000:
            // 123, then 123 + 9877 * 5 / 100 = 123 + 493 = 616; the clamp stops it at the total.
            countValue += 123;
            countValue += (PersistentPlayerData.totalScore - countValue) * 5 / 100;
            if (countValue > PersistentPlayerData.totalScore) {
               countValue = PersistentPlayerData.totalScore;
            }
         }

         if (countValue == PersistentPlayerData.totalScore) {
            countFinished = true;
            lastCountTime = Clock.elapsedTime();
         }
      }

      // Centres a 275 pixel high layout. With a 320 pixel screen height the offset is 22 and the
      // label sits at 67.
      int labelY = 45 + (Clock.screenHeight - 275) / 2;
      int lineHeight = GameCanvas.font.lineHeight + 2;
      GameCanvas.font
         .drawTextAligned(Canvas.bufferGraphics, GameCanvas.font.encodeText(ResultPanel.labels[1]), 0, labelY, GameCanvas.canvasWidth, false);
      // The count sits one line height plus 4 pixels below the label.
      int countY = labelY + (lineHeight + 4);
      countText = Integer.toString(countValue);
      GameCanvas.font.drawTextAligned(Canvas.bufferGraphics, GameCanvas.font.encodeText(countText), 0, countY, GameCanvas.canvasWidth, false);
      // A negative result index hides the panel; shooter levels show panel 0 with overlay 2 when
      // the high byte of levelStars[resultIndex] is positive.
      if (resultIndex >= 0) {
         if (Curves.bossLevel) {
            int panelX = resultCenterX - 37 - 4;
            // The shift binds after the subtraction, so this is (screenHeight - 275) / 2, the same
            // offset as for the label.
            int panelY = 120 + (GameCanvas.screenHeight - 275 >> 1);
            GameAssets.drawPanel(Canvas.bufferGraphics, panelX, panelY, 0);
            if (PersistentPlayerData.levelStars[resultIndex] >> 8 > 0) {
               GameAssets.drawPanel(Canvas.bufferGraphics, panelX + 8, panelY + 6, 2);
            }
         } else {
            GameAssets.drawPanel(Canvas.bufferGraphics, resultCenterX - 36, 120 + (Clock.screenHeight - 275) / 2, 1);
            if (resultIndex >= 0) {
               // The stone image holds three equal columns; each is drawn when its bit from
               // Canvas.starBits is set in the entry for ResultPanel.selected.
               int stoneWidth = GameAssets.stoneImage.getWidth() / 3;
               int stoneHeight = GameAssets.stoneImage.getHeight();

               for (int stone = 0; stone < 3; stone++) {
                  if ((PersistentPlayerData.levelStars[ResultPanel.selected] & Canvas.starBits[stone]) > 0) {
                     GraphicsUtil.drawImageRegion(
                        Canvas.bufferGraphics,
                        GameAssets.stoneImage,
                        (Clock.screenWidth - 72 >> 1) + LevelData.starOffsetX[stone],
                        120 + LevelData.starOffsetY[stone] + (Clock.screenHeight - 275 >> 1),
                        stone * stoneWidth,
                        0,
                        stoneWidth,
                        stoneHeight
                     );
                  }
               }
            }
         }
      }

      // Confirm or the left softkey ends the count at once; otherwise the banner runs and the
      // screen stays until scoreCountDone is set.
      if (GameCanvas.keyAction != -5 && !GameCanvas.leftPressed()) {
         dialogStatus = Banner.update();
         // Shows text 64 once when the banner is idle and the count has finished, and sets
         // dialogStatus back to 1 so the auto exit below waits for that banner.
         if (0 == dialogStatus && countFinished && showCountMessage) {
            if (Banner.enabled) {
               Banner.showCaption = true;
               Banner.show(GameAssets.getText(64, 0));
            }

            dialogStatus = 1;
            showCountMessage = false;
         }

         if (0 == dialogStatus && countFinished && autoExit) {
            scoreCountDone = true;
         }

         if (0 != Banner.activeType) {
            drawDialogBar(Banner.activeType);
         }

         return !scoreCountDone;
      } else {
         GameCanvas.setSoftkeys(-1, 2);
         return false;
      }
   }

   /**
    * Draws one ball for each count in playerBalls[Banner.activeType]; type only picks the side.
    * The count must be above zero or the division throws ArithmeticException.
    */
   private static void drawDialogBar(int type) {
      if (Banner.enabled) {
         // Player 2's bar sits at the right, 70 pixels from the edge; any other type is drawn at x
         // 1.
         int barX = type == 2 ? Clock.screenWidth - 70 : 1;
         int barY = Banner.panelY - GameAssets.ballImage.getHeight();
         // The bar is as wide as five balls overlapped by 2 pixels. With 12 pixel balls the total
         // is 50 << 8 = 12800: three balls give 4266, capped at 2560 so they sit 10 pixels apart,
         // and eight balls give 1600, 6.25 pixels apart.
         int totalWidth = (GameAssets.ballImage.getWidth() - 2) * 5 << 8;
         // positions are in 8.8 fixed point
         int offset = 0;
         int step = totalWidth / Canvas.playerBalls[Banner.activeType];
         int maxStep = GameAssets.ballImage.getWidth() - 2 << 8;
         if (step > maxStep) {
            step = maxStep;
         }

         for (int ball = 0; ball < Canvas.playerBalls[Banner.activeType]; ball++) {
            GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics, GameAssets.ballImage, barX + (offset >> 8), barY + 4);
            offset += step;
         }
      }
   }

   /**
    * Enter handler for 2048. Balls are capped at 9 and stored back for the current player.
    */
   private static void commitLevelScore() {
      // Adds the level score to the game score before the ball count is written back for the
      // player.
      Canvas.gameScore += Canvas.levelScore;
      if (Canvas.ballStock > 9) {
         Canvas.ballStock = 9;
      }

      Canvas.playerBalls[Canvas.player] = Canvas.ballStock;
      Canvas.gameOver = false;

      for (int rank = 0; rank < 3; rank++) {
         // The flag ends true when the game score reaches any of the three top scores.
         Canvas.gameOver = Canvas.gameOver | PersistentPlayerData.topScores[rank] <= Canvas.gameScore;
      }

      ResultPanel.level = Curves.currentLevel;
      ResultPanel.tilesDestroyed = Canvas.tilesDestroyed;
      ResultPanel.coinsCollected = PersistentPlayerData.totalCoinsCollected;
      ResultPanel.largestCombo = PersistentPlayerData.largestCombo;
      ResultPanel.levelScore = Canvas.levelScore;
      // Snapshots the level's results into ResultPanel and clears the goal values and bar values,
      // which runScoreBars then grows.
      ResultPanel.headerLines[0] = ResultPanel.labels[0];
      ResultPanel.headerLines[1] = "" + ResultPanel.levelScore;
      ResultPanel.goalValues[2] = 0;
      ResultPanel.goalValues[1] = 0;
      ResultPanel.goalValues[0] = 0;
      ResultPanel.barValues[2] = 0;
      ResultPanel.barValues[1] = 0;
      ResultPanel.barValues[0] = 0;
      ResultPanel.valuesByKind[0] = ResultPanel.tilesDestroyed;
      ResultPanel.valuesByKind[1] = ResultPanel.coinsCollected;
      ResultPanel.valuesByKind[2] = ResultPanel.largestCombo;
      ResultPanel.valuesByKind[3] = ResultPanel.levelScore;

      // Maps each goal's kind in goalKinds (0 to 3) to its snapshot value: 0 tiles destroyed, 1
      // coins, 2 largest combo, 3 level score. A goal whose kind is outside 0 to 3 keeps 0.
      for (int kind = 0; kind < 4; kind++) {
         for (int goal = 0; goal < 3; goal++) {
            if (LevelData.goalKinds[ResultPanel.level][goal] == kind) {
               ResultPanel.goalValues[goal] = ResultPanel.valuesByKind[kind];
            }
         }
      }

      Banner.reset();
      ResultPanel.starsEarned = 0;

      // One star for each goal whose value reaches that level's target in LevelData.goalTargets.
      for (int goal = 0; goal < 3; goal++) {
         if (ResultPanel.goalValues[goal] >= LevelData.goalTargets[ResultPanel.level][goal]) {
            ResultPanel.starsEarned++;
         }
      }

      int unlocks;
      int stars = unlocks = ResultPanel.starsEarned;
      // Only a better result is stored. With 1 star saved and 3 earned, unlocks is 3 - 1 = 2; with
      // no stars or the -1 marker saved, unlocks is all 3. The low byte is kept.
      if (PersistentPlayerData.levelStars[Canvas.playedLevel] >> 8 < stars) {
         if (PersistentPlayerData.levelStars[Canvas.playedLevel] >> 8 > 0) {
            unlocks = stars - (PersistentPlayerData.levelStars[Canvas.playedLevel] >> 8);
         }

         // stars are kept in the high byte
         PersistentPlayerData.levelStars[Canvas.playedLevel] = (short)((stars << 8) + (PersistentPlayerData.levelStars[Canvas.playedLevel] & 255));

         for (int level = Canvas.playedLevel + 1; level < LevelData.levelStates.length; level++) {
            if (unlocks > 0 && LevelData.isLocked(level)) {
               LevelData.setLevelState(level, true);
               // unlockedCount follows the last level opened.
               PersistentPlayerData.unlockedCount = level;
               unlocks--;
            }

            // Levels open in order and already open ones are skipped. The walk ends at a shooter
            // level marked -1 in its high byte.
            if (LevelData.isBossLevel(level) && PersistentPlayerData.levelStars[level] >> 8 == -1) {
               break;
            }
         }
      }

      ResultPanel.title = GameAssets.getText(22, 0);
      GraphicsUtil.setColorComponents(Canvas.bufferGraphics, 43, 129, 193);
      GraphicsUtil.setClipRect(Canvas.bufferGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      GraphicsUtil.fillRectangle(Canvas.bufferGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      // Uncleared or shooter levels pop at once, so runState enters the popped state within the
      // same loop; 2048 never becomes active, and neither its bars nor its exit handler run for
      // that visit.
      if (Canvas.bricksLeft > 0 || Curves.bossLevel) {
         popState();
      }

      // Saves the updated stars and unlocks, marks the banner at its peak and plays sound channel
      // 6.
      PersistentPlayerData.saveData();
      Banner.atPeak = true;
      SoundManager.playChannel(6, 1);
   }

   /**
    * A level left uncleared outside a shooter level shows no stars.
    */
   private static void finishLevelSetup() {
      // Exit handler for 2048.
      Banner.reset();
      if (Canvas.bricksLeft > 0 && !Curves.bossLevel) {
         Canvas.starsEarned = 0;
      } else {
         Canvas.starsEarned = ResultPanel.starsEarned;
      }
   }

   /**
    * Shooter levels have no score bars; returning false pops the stack at once.
    */
   private static boolean runScoreBars() {
      if (Curves.bossLevel) {
         return false;
      }

      // Per-frame handler for 2048: draws the result bars, grows them, then waits for key action
      // -5.
      GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
      GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
      MenuRenderer.drawBackground(Canvas.screenGraphics, 125, 40);
      ResultPanel.headerLines[0] = GameCanvas.font.decodeString(110);
      ResultPanel.headerLines[1] = "" + ResultPanel.levelScore;
      ResultPanel.drawResults(
         ResultPanel.headerLines,
         LevelData.goalKinds[ResultPanel.level],
         LevelData.goalTargets[ResultPanel.level],
         ResultPanel.barValues,
         true
      );
      int growing = 0;

      for (int goal = 0; goal < 3; goal++) {
         if (ResultPanel.goalValues[goal] > ResultPanel.barValues[goal]) {
            // Each bar closes 1/15 of its remaining gap and at least 1. For a value of 300: 0 to
            // 20, then 280 / 15 = 18 gives 38.
            int step = (ResultPanel.goalValues[goal] - ResultPanel.barValues[goal]) / 15;
            if (step < 1) {
               step = 1;
            }

            ResultPanel.barValues[goal] += step;
            growing++;
         }
      }

      // When every bar is full and the banner is idle on its current type, the result title
      // appears.
      if (growing == 0 && Banner.pendingType == Banner.activeType && Banner.enabled) {
         Banner.showCaption = true;
         Banner.show(ResultPanel.title);
      }

      Banner.update();
      if (GameCanvas.keyAction == -5) {
         for (int goal = 0; goal < 3; goal++) {
            if (ResultPanel.goalValues != null && ResultPanel.goalValues[goal] >= LevelData.goalTargets[ResultPanel.level][goal]) {
               // Each met goal sets its own low bit (1, 2 or 4) in the entry for
               // ResultPanel.selected; the stars in the high byte are left as commitLevelScore
               // wrote them.
               PersistentPlayerData.levelStars[ResultPanel.selected] |= (short)(1 << goal);
            }
         }

         // A cleared level in a quest goes on to the score count with the stars earned as result
         // index; quick games and uncleared levels pop.
         if (Canvas.bricksLeft == 0 && !Canvas.quickGame) {
            setPendingState(0, PersistentPlayerData.totalScore, ResultPanel.starsEarned, Canvas.ballStock);
            setState(2049);
         } else {
            popState();
         }

         return false;
      }

      return true;
   }

   /**
    * Enter handler for 1025: clears levelOver and stops every sound channel, then plays channel 2
    * only when no ball is in play.
    */
   private static void startMusic() {
      Canvas.levelOver = false;
      SoundManager.stopAllChannels();
      if (Canvas.ballsInPlay == 0) {
         SoundManager.playChannel(2, 1);
      }
   }

   /**
    * Per-frame handler for 1025. Either runs the end-of-level sequence when the level is over, or
    * advances the opening path or normal play, then renders and recomputes bricksLeft.
    */
   private static boolean runGameplay() {
      if (Canvas.unlimitedBalls) {
         // With unlimited balls the stock is refilled to 5 every frame.
         Canvas.ballStock = 5;
      }

      // The warning updates only for hint mode 1, outside shooter levels, once the first ball is
      // in play and while the shooter is not shown.
      if (Canvas.hintMode == 1 && !levelJustStarted && !BubbleShooter.shown && !Curves.bossLevel) {
         BubbleShooter.updateWarning();
      }

      // startGameplay leaves bricksLeft at 0. Until a ball is active, this flag stops the end
      // check below from taking the fresh board as cleared.
      if (levelJustStarted && Canvas.ballsInPlay >= 1) {
         levelJustStarted = false;
      }

      // The frame delay is set to 11 on every frame of play.
      Canvas.frameDelay = 11;
      // The level ends when every ball is gone or the board is cleared after the first launch, but
      // only once no slow-mode balls are pending and no bonuses are still falling.
      if ((Canvas.ballsInPlay == 0 && Canvas.ballStock == 0 || Canvas.bricksLeft == 0 && !levelJustStarted)
         && Canvas.slowRemaining == 0
         && Canvas.fallingBonuses == 0) {
         Curves.fastDropActive = false;
         if (Canvas.ballStock > 9) {
            Canvas.ballStock = 9;
         }

         // The current player's slot holds the stock plus balls in play while the end sequence
         // runs.
         Canvas.playerBalls[Canvas.player] = (short)(Canvas.ballStock + Canvas.ballsInPlay);
         if (Canvas.ballsInPlay == 0 && Canvas.ballStock == 0) {
            // out of balls
            Banner.atPeak = false;
            // In a quick game (quickGame, set by pickRandomLevel), running out goes straight
            // to the bonus summary.
            if (Canvas.quickGame) {
               setState(1280);
               return false;
            }

            // Picks one of dialog texts 45 to 47 for a non-negative random value. When both
            // players' slots are empty the dialog returns to the score summary, otherwise to the
            // intro setup.
            showDialog(45 + Clock.nextRandom() % 3, 1);
            setState(1792);
            if (Canvas.playerBalls[1] + Canvas.playerBalls[2] == 0) {
               pushState(1281);
            } else {
               pushState(1793);
            }

            return false;
         }

         // A quick game skips the end banner by marking the level over at once.
         if (Canvas.quickGame) {
            Canvas.levelOver = true;
         }

         // Shows the end banner once, text 21 for player 1 and text 20 otherwise, and pauses until
         // Banner.update reports 0.
         if (Canvas.bricksLeft > 0 && !Canvas.levelOver && !Canvas.endBannerShown && Banner.enabled) {
            if (Canvas.player == 1) {
               Banner.show(GameAssets.getText(21, 0));
            } else {
               Banner.show(GameAssets.getText(20, 0));
            }

            Banner.showCaption = true;
            Canvas.endBannerShown = true;
            Canvas.gamePaused = true;
         }

         if (Banner.update() == 0) {
            Canvas.levelOver = true;
            Canvas.gamePaused = false;
         }

         // The banner strip is marked for redraw each frame of the end sequence; key action -5
         // switches the banner to message 4.
         RectBatch.addRect(0, Clock.screenHeight - Banner.panelHeight, Clock.screenWidth, Banner.panelHeight);
         if (GameCanvas.keyAction == -5) {
            Banner.showCaption = true;
            Banner.setMessage(4, null);
         }

         if (Canvas.bricksLeft == 0 || Canvas.levelOver) {
            // Balls still in play return to the stock, which is capped at 9. The stock is saved
            // for the current player: boyBalls for player 1, otherwise girlBalls.
            Canvas.ballStock += Canvas.ballsInPlay;
            Canvas.ballsInPlay = 0;
            if (Canvas.ballStock > 9) {
               Canvas.ballStock = 9;
            }

            Canvas.playerBalls[Canvas.player] = Canvas.ballStock;
            if (Canvas.player == 1) {
               PersistentPlayerData.boyBalls = Canvas.ballStock;
            } else {
               PersistentPlayerData.girlBalls = Canvas.ballStock;
            }

            // Random mode keeps the running total, which the level score started from, and picks
            // another random level, or ends with the bonus summary when no balls are left.
            if (Canvas.quickGame) {
               Canvas.gameScore = Canvas.levelScore;
               setState(Canvas.ballStock == 0 ? 1280 : 770);
               return false;
            }

            // Clearing a shooter level moves the respawn point to the level after it, never
            // backwards.
            if (Curves.bossLevel) {
               if (Canvas.playedLevel + 1 > PersistentPlayerData.respawnLevel) {
                  PersistentPlayerData.respawnLevel = Canvas.playedLevel + 1;
               }

               // The last shooter level, index 4, ends the quest on the final screen.
               if (Curves.bossIndex == 4 && Curves.bossLevel) {
                  setState(1282);
                  return false;
               }

               // Starts the score count at 0 with result index 0.
               setPendingState(0, Canvas.gameScore, 0, 0);
            }

            // A shooter level left uncleared, or an empty stock, ends in the score summary when
            // both players have no balls left.
            if ((Curves.bossLevel && Canvas.bricksLeft > 0 || Canvas.ballStock == 0) && Canvas.playerBalls[1] + Canvas.playerBalls[2] == 0) {
               setState(1281);
               return false;
            }

            // The stack is last in, first out: the result bars pop to the score count first, and
            // that pops back to the map.
            setState(2048);
            pushState(1795);
            pushState(2049);
            return false;
         }
      } else if (!Canvas.gamePaused) {
         // startingLevel stays above -1 while the opening path runs, and key action -5 adds an
         // extra step per frame. When the path ends, startingLevel becomes -1, the first launch
         // waits 500 ms, and outside shooter levels hints wait another 20 s.
         if (Canvas.startingLevel > -1) {
            if (GameCanvas.keyAction == -5) {
               // Key action -5 applies one extra grid step on top of the regular one below.
               Curves.applyTargetGrid(true);
            }

            if (!Curves.applyTargetGrid(false)) {
               Canvas.startingLevel = -1;
               MusicPlayer.start(MusicPlayer.levelPattern, true);
               Canvas.nextBallTime = Clock.elapsedTime() + 500L;
               BubbleShooter.nextEventTime = Clock.elapsedTime();
               if (!Curves.bossLevel) {
                  BubbleShooter.nextEventTime += 20000L;
               }
            }

            RectBatch.addRect(0, Clock.screenHeight - Banner.panelHeight, Clock.screenWidth, Banner.panelHeight);
         } else {
            if (GameCanvas.keyAction == -5) {
               // A launch costs a ball only when spawnBall returns true. Key action -5 fires
               // once nextBallTime has passed; without it, the ball fires by itself idleDelay
               // later.
               if (Canvas.ballStock > 0
                  && Canvas.ballsInPlay == 0
                  && Canvas.nextBallTime < Clock.elapsedTime()
                  && (!Curves.shooting || !Canvas.holdLocked)
                  && Curves.spawnBall()) {
                  // The ball is taken from the stock only after spawnBall succeeds.
                  Canvas.ballStock--;
               }
            } else if (Canvas.ballStock > 0
               && Canvas.ballsInPlay == 0
               && Canvas.nextBallTime + Canvas.idleDelay < Clock.elapsedTime()
               && (!Curves.shooting || !Canvas.holdLocked)
               && Curves.spawnBall()) {
               Canvas.ballStock--;
            }

            if (Canvas.slowMode) {
               Canvas.slowTicks--;
               if (Canvas.slowTicks < 0) {
                  // The timer counts from 25 down to -1, so one pending ball leaves every 26
                  // frames until slowRemaining reaches 0.
                  Canvas.slowTicks = 25;
                  if (Canvas.slowRemaining > 0) {
                     Canvas.slowRemaining--;
                     Curves.spawnBall();
                  } else {
                     Canvas.slowMode = false;
                  }
               }
            }

            // Feeds the held key codes -3, -4 and -2 and the -5 action into the frame update.
            Curves.updateFrame(GameCanvas.keyCode == -3, GameCanvas.keyCode == -4, GameCanvas.keyCode == -2, GameCanvas.keyAction == -5);
         }

         // The shooter updates every unpaused frame, both on the opening path and in play.
         BubbleShooter.update();
      }

      Canvas.renderFrame();
      // Recomputed after rendering, so the value from startGameplay is replaced from the first
      // frame on.
      Canvas.bricksLeft = Curves.isReadyForNextLevel() ? 0 : 1;
      if (!Canvas.gamePaused) {
         Canvas.frameCounter++;
      }

      return false;
   }

   /**
    * Opens levels 0 to count - 1 and gives each at least one star. An entry with a high byte below
    * 1, including the -256 marker, becomes 256: one star with an empty low byte. allStones then
    * sets all three low bits.
    */
   private static void markLevelsUpTo(int count, boolean allStones) {
      for (int level = 0; level < count; level++) {
         LevelData.setLevelState(level, true);
         if (PersistentPlayerData.levelStars[level] >> 8 < 1) {
            PersistentPlayerData.levelStars[level] = 256;
         }

         if (allStones) {
            PersistentPlayerData.levelStars[level] |= 7;
         }
      }
   }
}
