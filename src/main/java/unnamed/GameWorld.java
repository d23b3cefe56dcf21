/*
 * Runs the in-level game world as a small state machine. requestState queues a state and
 * processPendingState applies it, while tick, handleInput and render each switch on the current
 * state: 3 loads, 1 plays, 7 draws the pause menu, 8 the win panel, 9 the lose dialog, 99 support
 * and 100 the upload prompt. Loading raises a progress counter and calls loadStageStep at each
 * multiple of 10. Those steps pull data tables, parse the map's object rows into traps, enemies,
 * coins, scripted sprites and platforms, and place the player and camera. During play, each tick
 * updates traps, coins, enemies, hits, platforms, the player and trap triggers in that order, then
 * clamps the player and moves the camera. Tile codes drive collision for sprites and bullets. Most
 * world data lives in static fields that scripts and other screens call into, and saveState and
 * loadState persist the player's stats, level, scene, tip flags and story flags through GameCore
 * save values.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
   /**
    * Current world state that tick, render and handleInput switch on; within this class it only
    * changes when processPendingState applies a queued value, so a request made during a frame
    * takes effect at the next apply.
    */
   public static int state;
   private static int prevState = -1;
   /**
    * Queued next state, -1 when nothing is waiting; requestState writes it and processPendingState
    * consumes it and puts -1 back, so two requests before one apply keep only the later one.
    */
   private static int pendingState = -1;
   public static GameScreen screen;
   public static GameWorld instance;
   private static int phase = 0;
   /**
    * Rows of level settings; startLevel reads only row 0, using column 0 as the level number
    * handed to DataTables and column 1 as the scene offset added to that level's first scene.
    */
   private static int[][] levelTable;
   static int scroll;
   /**
    * Selects the loading sequence run by tick in state 3: 1 loads and stays, 2 loads and enters
    * play, 3 only runs the progress bar, 4 loads and reapplies saved state, 5 loads the first data
    * steps and returns to the menu; kind 4 also keeps the story flags and skips entrance
    * placement.
    */
   private byte stageKind;
   /**
    * True while a room banner image is shown; renderStory and showStory then place the story text
    * below the image instead of centring it.
    */
   private boolean showBanner;
   private boolean hasSubtitle;
   /**
    * Zero-based image index in image group 82, one less than the id given to setRoomBanner.
    */
   private int bannerIndex;
   private int bannerX;
   private int bannerY;
   /**
    * Height of the banner image, used both as the clip height and for the white frame drawn behind
    * it.
    */
   private int bannerHeight;
   /**
    * Countdown for state 5, lowered by one per tick until it reaches 0.
    */
   private int bannerTimer;
   /**
    * Counts play ticks outside cutscenes; reset when a level starts at scene 0, saved with the
    * game, and banded by timeBand for the results lookup.
    */
   private static int playTime;
   /**
    * When set, the next play-state frame with no message open calls saveState and clears the flag,
    * so one request yields one save.
    */
   public static boolean autoSave;
   /**
    * Top-left of the visible area in map pixels, computed by centerCamera; map.scrollBy moves the
    * map by the difference between this and the current scroll.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Left, top, right and bottom of the visible 128 by 148 area around the camera centre, in map
    * pixels.
    */
   static int[] viewBounds;
   /**
    * Same centre as viewBounds but twice as wide and tall.
    */
   private static int[] clipBounds;
   /**
    * View rectangle widened by two tiles on every side.
    */
   static int[] outerBounds;
   /**
    * Sprite the camera tracks; focusMode says how: 0 leaves the camera alone, 1 follows through
    * map.follow, 3 snaps the map scroll to the computed camera.
    */
   private static Sprite2 focus;
   private static int focusMode;
   /**
    * Forty story values saved and loaded with the game; setStage replaces the array with zeros for
    * every loading kind except 4.
    */
   private static int[] flags;
   /**
    * Saved with the game; gates traps whose variant is -1000 or lower and stops scripted enemies
    * of ids 14 to 19 from spawning once set.
    */
   public static boolean bossBeaten;
   /**
    * Shows the boss name and health bar; while set, a respawn after death keeps the player where
    * it is instead of moving to the save point.
    */
   public static boolean showBossBar;
   public static Enemy boss;
   /**
    * Map viewport, created on the first load that reaches step 5 and reused by every later load.
    */
   public static Viewport map;
   public DataTables loader;
   /**
    * Set by finishLevel; adds a 3000 bonus to the score when the win state is entered.
    */
   public static boolean finished;
   public static int level;
   public static int scene;
   /**
    * Number of scenes per level; nextScene and exit traps wrap scene to 0 and request the win
    * state after the last one, so level 4 with one scene ends after its first exit.
    */
   private static int[] sceneCounts;
   private int mapId;
   private int sceneId;
   /**
    * Tag matched against trap variants by findObjectPos to place the player at load; -1 is passed
    * when starting or loading a level.
    */
   private int entrance;
   public static Player player;
   /**
    * Map objects whose type code is not claimed by any other category; they serve as exits,
    * triggers, entrances, save points and damage zones depending on their type.
    */
   private static Hazard[] traps;
   /**
    * Objects of type code 3; they are updated, hit-tested and drawn as coins but can attack and
    * chase the player.
    */
   public static SpriteList coins;
   /**
    * Moving platforms built from object codes 13 and 18; rebuilt from the map on every respawn.
    */
   private static Monster[] platforms;
   /**
    * All enemies, including scripted enemies that are also kept in sprites, so both lists point at
    * the same objects.
    */
   private static SpriteList enemies;
   /**
    * Scripted sprites indexed by the id stored in the map object, 20 slots; the script commands
    * below look them up by that id.
    */
   private static Sprite2[] sprites;
   /**
    * Loading counter: rises by 5 up to 100 and then by 1, and the sequence ends once it passes
    * 110.
    */
   private int progress;
   /**
    * Holds the full conversation text; dialog holds the single line or story page currently typed
    * out on screen.
    */
   private TextBox conversation;
   private TextBox dialog;
   /**
    * One byte per tip id; a nonzero value means the tip was already shown, so showTip skips it.
    */
   private byte[] tipFlags;
   private int lastTip;
   /**
    * Three save-slot bytes read from save key 113; a value above 0 means the slot holds a save.
    */
   private byte[] saveSlots;
   /**
    * Current and last line indexes of the running conversation, advanced by renderConversation.
    */
   private int conversationLine;
   private int conversationEnd;
   /**
    * 1 while a conversation is running; renderConversation and showText act only in that mode.
    */
   private int menuMode;
   /**
    * Last ten key codes, newest at the end; pushKey clears it when presses are more than 5 ticks
    * apart.
    */
   private int[] keyHistory = new int[10];
   private int keyCounter;
   /**
    * Counts per object category, filled in loading step 5 and used to size or skip the spawning in
    * steps 6, 8 and 9.
    */
   private int trapCount;
   private int coinCount;
   private int enemyCount;
   private static int flagCount;
   private static int platformCount;
   private int ladderCount;
   private static int spriteCount;
   private int doorCount;
   private int boxCount;
   /**
    * requestState always sets this to true; processPendingState takes a shorter branch only while
    * it is false.
    */
   private boolean active = true;
   /**
    * Ticks left in the boss bar's blink after the boss reaches 0 hp; the boss reference is dropped
    * when it runs out.
    */
   private int flashTimer = 0;
   /**
    * Last position where the player stood on ground, recorded every tick and used by
    * restoreCheckpoint.
    */
   private int checkpointX;
   private int checkpointY;
   /**
    * Respawn point set by standing on a save-point trap; -1 means none, and death then falls back
    * to the object tagged 1.
    */
   private static int saveX;
   private static int saveY;
   /**
    * X position where a scripted player walk ends; updatePlayer stops the walk within 10 pixels of
    * it.
    */
   private static int targetX;
   private static MenuList banner;
   /**
    * Frames left to draw the banner animation; playBanner sets 24 and render lowers it by one per
    * drawn frame.
    */
   private static int bannerTime;

   static {
      int[] unusedCounts = {5, 10, 5, 10, 4};
      levelTable = new int[][]{{5, 1, 1560, 1740, 330}, {3, 1, 1560, 1740, 290}, {5, 1, 1560, 1740, 330}};
      viewBounds = new int[4];
      clipBounds = new int[4];
      outerBounds = new int[4];
      focusMode = 0;
      flags = new int[40];
      bossBeaten = false;
      showBossBar = false;
      finished = false;
      level = 0;
      scene = 0;
      // Scene counts for levels 0 to 4; levels 0 to 3 have two scenes and level 4 has one.
      sceneCounts = new int[]{2, 2, 2, 2, 1};
      int[][] unusedSizes = {{160, 180}, {160, 180}, {330, 180}, {270, 180}, {160, 180}};
      // Start with no save-point respawn, so the first death uses the entrance object tagged 1.
      saveX = -1;
      saveY = -1;
   }

   /**
    * Stores the screen in the static field that every static helper here uses; init must still run
    * before the world is played.
    */
   public GameWorld(GameScreen gameScreen) {
      GameCore.randomRange(160, 320);
      screen = gameScreen;
   }

   /**
    * Registers this object as the static instance used by the static helpers and gives it a fresh
    * player, text boxes, tip flags and save-slot bytes; the data loader and the common tables are
    * only set up on the first call.
    */
   public final void init() {
      instance = this;
      playTime = 0;
      autoSave = false;
      player = new Player();
      this.conversation = new TextBox();
      this.dialog = new TextBox();
      this.tipFlags = new byte[20];
      this.saveSlots = new byte[3];
      if(this.loader == null) {
         this.loader = new DataTables();
         this.loader.init();
         DataTables.loadCommon();
      }
   }

   public static void setScroll(int value) {
      scroll = value;
   }

   /**
    * Bands the play time for the results lookup: under 1440 ticks gives 2, 1440 to 2879 gives 1,
    * and longer gives 0; for example 1000 gives 2 and 3000 gives 0.
    */
   private static int timeBand(int value) {
      if(value < 1440) {
         return 2;
      }
      if(value >= 1440 && value < 2880) {
         return 1;
      }
      return 0;
   }

   /**
    * Bands the death count: 0 or less gives 2, any positive count gives 0.
    */
   private static int zeroBand(int value) {
      if(value <= 0) {
         return 2;
      }
      return 0;
   }

   /**
    * Applies the queued state if there is one and runs its entry actions; with nothing queued it
    * returns at once, so calling it every frame is harmless.
    */
   public final void processPendingState() {
      if(pendingState < 0) {
         return;
      }
      prevState = state;
      state = pendingState;
      pendingState = -1;
      // Drops held key state so a key pressed in the old state does not carry into the new one.
      GameScreen.clearKeys();
      // Taken only while active is false; it sets active back and handles only the pause, results
      // and support entries.
      if(!this.active) {
         this.active = true;
         switch(state) {
         case 7:
            screen.panels.resetPauseMenu();
            return;
         case 8: {
            // LevelTable.findSlot picks a slot from the death band and the time band, and the same
            // slot selects a row of levelConfig for the current level.
            int[][] result = {{player.lives(), zeroBand(player.deathCount())}, {playTime, timeBand(playTime)}, {LevelTable.findSlot(zeroBand(player.deathCount()), timeBand(playTime))}, LevelTable.levelConfig[level][LevelTable.findSlot(zeroBand(player.deathCount()), timeBand(playTime))]};
            break;
         }
         case 99:
            screen.panels.resetSupport();
            return;
         default:
            break;
         }
         return;
      }
      switch(state) {
      // Entering play works out a panel number from the level, the boss bar and the finished flag;
      // the listed levels return at once, and any other case breaks out of the switch, so either
      // way nothing more happens.
      case 1: {
         int panel = -1;
         switch(level) {
         case -4:
         case 4:
         case 5:
            panel = 4;
            break;
         case 0:
         case 7:
         case 8:
         case 9:
            panel = 4;
            break;
         case 1:
         case 2:
         case 3:
            panel = 4;
            break;
         default:
            break;
         }
         if(showBossBar) {
            switch(level) {
            case 2:
            case 3:
            case 4:
            case 5:
               panel = 4;
               break;
            default:
               break;
            }
         }
         if(finished) {
            panel = 4;
         }
         if(panel >= 0) {
            return;
         }
         break;
      }
      // Entering loading clears the boss bar and boss reference so nothing from the previous scene
      // is drawn, then resets the panels.
      case 3:
         showBossBar = false;
         boss = null;
         screen.panels.initPanel();
         return;
      case 5:
         this.showBanner = false;
         break;
      case 7:
         screen.panels.resetPauseMenu();
         return;
      case 8: {
         // Bonus on entering the win state: level times 427 plus 126, plus 3000 when finished;
         // level 2 unfinished gives 980, finished gives 3980.
         GameScreen.score += level * 427 + (finished ? 3000 : 0) + 126;
         showBossBar = false;
         boss = null;
         int[][] result = {{player.lives(), zeroBand(player.deathCount())}, {playTime, timeBand(playTime)}, {LevelTable.findSlot(zeroBand(player.deathCount()), timeBand(playTime))}, LevelTable.levelConfig[level][LevelTable.findSlot(zeroBand(player.deathCount()), timeBand(playTime))]};
         return;
      }
      // Entering the lose state clears the boss display and opens the lose dialog.
      case 9:
         showBossBar = false;
         boss = null;
         SlingshotScreen.showLoseDialog();
         return;
      case 99:
         screen.panels.resetSupport();
         return;
      // Leaves full-screen mode and fills the upload prompt with fixed text plus the current
      // score, then wraps it with breakLine(108, 109).
      case 100:
         screen.setFullScreen(false);
         screen.panels.uploadText.setText(new StringBuffer().append("是否上传成绩?\n当前积分：").append(GameScreen.score).append("\n选择确认 提交成绩\n选择返回 继续游戏").toString());
         screen.panels.uploadText.breakLine(108, 109);
         return;
      default:
         break;
      }
   }

   /**
    * The argument is ignored; only state 7 counts as paused.
    */
   public static boolean isPaused(int unused) {
      return state == 7;
   }

   /**
    * Queues a state without switching; tick and render keep running the old state until
    * processPendingState applies it, so callers that need the switch now call both.
    */
   public final void requestState(int next) {
      this.active = true;
      pendingState = next;
   }

   /**
    * During a cutscene, input only closes a finished message of mode 0 or 1 by releasing the
    * script and resetting DialogHelper; all other keys are ignored.
    */
   public final void handleInput() {
      if(screen.inCutscene) {
         if(DialogHelper.isVisible()) {
            switch(DialogHelper.mode) {
            case 0:
            case 1:
               if(DialogHelper.isFinished()) {
                  screen.releaseScript();
                  screen.setScriptMode(0);
                  DialogHelper.reset();
               }
               break;
            default:
               break;
            }
         }
         return;
      }
      switch(state) {
      case 1: {
         boolean inScript;
         if(screen.inCutscene) {
            if(DialogHelper.isVisible()) {
               switch(DialogHelper.mode) {
               case 0:
               case 1:
                  if(DialogHelper.isFinished()) {
                     screen.releaseScript();
                     screen.setScriptMode(0);
                  }
                  break;
               default:
                  break;
               }
            }
            inScript = true;
         } else {
            inScript = false;
         }
         // Keys are acted on only when no script is running and no message is visible, opening or
         // closing.
         if(!inScript && !dialogShown()) {
            switch(GameCore.lastKey) {
            // Key 21 asks for the support state only in online mode and then still lets the
            // player's action handle movement this frame.
            case 21:
               if(GameScreen.onlineMode) {
                  this.requestState(99);
               }
               break;
            // Key 22 pauses and returns at once, so no movement is handled on the frame the pause
            // is requested.
            case 22:
               this.requestState(7);
               return;
            default:
               break;
            }
            // Routes keys by the player's action: idle and climbing share the idle handler, 2 uses
            // the walk handler, 3 the jump handler and 4 the double-jump handler, while actions 7
            // and 8 take no input.
            switch(player.action()) {
            case 12:
            case 1:
               instance.handleIdleKeys(false);
               return;
            case 2:
               instance.handleWalkKeys(false);
               return;
            case 3:
               instance.handleJumpKeys(false);
               return;
            case 4:
               instance.handleDoubleJumpKeys(false);
               break;
            case 7:
               return;
            case 8:
               return;
            default:
               break;
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Advances the current state by one frame; only play, loading and state 5 do work here.
    */
   public final void tick() {
      switch(state) {
      case 1:
         // The world freezes while a message is visible, opening or closing.
         if(!DialogHelper.isVisible() && !DialogHelper.isClosing() && !DialogHelper.isOpening()) {
            if(!screen.inCutscene) {
               ++playTime;
            }
            // Traps update first so a save point touched this frame is recorded before the player
            // moves; hit checks run after enemies move, and trap triggers after the player moves.
            updateTraps(false);
            instance.updateCoins(coins, false);
            instance.updateEnemies(false);
            checkHits(false);
            updatePlatforms(false);
            instance.updatePlayer(false);
            instance.checkTraps(false);
            player.think();
            // The player is pulled back inside the scroll limits and out of walls before its
            // bounds are refreshed and the camera follows it.
            clampPlayer(false);
            player.updateBounds();
            this.followFocus(player);
            // On the ground, velocity is zeroed at the end of each tick, so walking speed set by
            // movePlayer lasts one tick and must be set again next frame.
            if(player.onGround()) {
               player.setDx(0);
               player.setDy(0);
            }
            return;
         }
         break;
      case 2:
         return;
      // Each loading kind runs the same counter: 0, 5, 10 and so on up to 100 in 20 ticks, then
      // 101 to 111 one per tick, so the sequence ends after 31 ticks.
      case 3:
         switch(this.stageKind) {
         case 1:
            // A step runs at each multiple of 10, giving steps 0 to 11; steps 0 to 3, 5, 6, 8 and
            // 9 do work in loadStageStep and the rest do nothing.
            if(this.progress % 10 == 0) {
               this.loadStageStep(this.progress / 10);
            }
            if(this.progress >= 100) {
               ++this.progress;
            } else {
               this.progress += 5;
            }
            // From progress 60 onward the map exists, so its back layer is drawn each loading
            // tick.
            if(this.progress / 10 > 5 && map != null) {
               map.drawBack();
            }
            if(this.progress > 110) {
               screen.releaseScript();
               return;
            }
            break;
         case 2:
            if(this.progress % 10 == 0) {
               this.loadStageStep(this.progress / 10);
            }
            if(this.progress >= 100) {
               ++this.progress;
            } else {
               this.progress += 5;
            }
            if(this.progress / 10 > 5 && map != null) {
               map.drawBack();
            }
            if(this.progress > 110) {
               // Applies the play state at once so the next frame already runs gameplay, then lets
               // the script continue.
               this.requestState(1);
               this.processPendingState();
               screen.releaseScript();
               return;
            }
            break;
         case 3:
            if(this.progress >= 100) {
               ++this.progress;
            } else {
               this.progress += 5;
            }
            if(this.progress > 110) {
               screen.releaseScript();
               return;
            }
            break;
         case 4:
            if(this.progress % 10 == 0) {
               this.loadStageStep(this.progress / 10);
            }
            if(this.progress >= 100) {
               ++this.progress;
            } else {
               this.progress += 5;
            }
            if(this.progress / 10 > 5 && map != null) {
               map.drawBack();
            }
            if(this.progress > 110) {
               // Reads back the slot number stored under key 113 index 3 and reapplies that saved
               // state after the map is loaded, so the saved position overrides any placement made
               // while loading.
               this.loadState(GameCore.readSaveValue(113, 3));
               this.requestState(1);
               this.processPendingState();
               screen.releaseScript();
               return;
            }
            break;
         case 5:
            // Only data steps 0 to 3 run here; the map is never built, and at the end the world
            // returns to state 0 and the menu with music track 2.
            if(this.progress / 10 < 4 && this.progress % 10 == 0) {
               this.loadStageStep(this.progress / 10);
            }
            if(this.progress >= 100) {
               ++this.progress;
            } else {
               this.progress += 5;
            }
            if(this.progress > 110) {
               this.requestState(0);
               this.processPendingState();
               GameScreen.playMusic(2);
               screen.returnToMenu();
            }
            break;
         default:
            break;
         }
         return;
      case 5:
         // Counts the state 5 timer down and holds it at 0.
         if(this.bannerTimer > 0) {
            --this.bannerTimer;
         }
         break;
      case 7:
         return;
      case 8:
         return;
      default:
         break;
      }
   }

   /**
    * Draws the current state; play, pause, lose and support states draw the world under their
    * overlay.
    */
   public final void render(Graphics g) {
      switch(state) {
      case 1:
         this.renderWorld(g);
         if(!dialogShown()) {
            // Saving happens here rather than in tick so it waits until no message is on screen;
            // saveState then opens its own message.
            if(autoSave) {
               instance.saveState();
               autoSave = false;
            }
            // Each call shows a tip only if its flag is still zero and the player is on the ground
            // or riding, then sets the flag, so these run every frame but show each tip once until
            // the flags are reset.
            instance.showTip(1);
            instance.showTip(2);
            instance.showTip(4);
            instance.showTip(14);
            instance.showTip(15);
         }
         // The banner animation runs for the frames set by playBanner, drawn at the screen centre
         // point (64, 58).
         if(bannerTime > 0) {
            --bannerTime;
            banner.draw(64, 58);
         }
         return;
      case 2:
         return;
      case 3:
         // Progress runs up to 111, so the bar is capped at 100.
         SlingshotScreen.drawLoading(g, this.progress > 100 ? 100 : this.progress);
         return;
      case 5:
         GameCore.fillScreen(4970984);
         if(this.showBanner) {
            Image image = SlingshotScreen.getImage(82, this.bannerIndex);
            g.setColor(16777215);
            // The frame is 10 pixels wider than the image and centred on the 128-pixel screen; an
            // 80-pixel image gives x = (128 - 80 >> 1) - 5 = 19 and width 90.
            g.fillRect((128 - image.getWidth() >> 1) - 5, 19, image.getWidth() + 10, this.bannerHeight + 10);
            g.setClip(0, 24, 128, this.bannerHeight);
            // Anchor 17 is horizontal centre plus top; the clip set just before cuts the image to
            // bannerHeight rows from y 24.
            g.drawImage(image, 64, 24, 17);
            // Restores the full-screen clip so later drawing is not cut to the banner area.
            g.setClip(0, 0, 128, 149);
         }
         return;
      case 7:
         this.renderWorld(g);
         screen.panels.drawPauseMenu(g);
         return;
      case 8:
         screen.panels.drawWin(g);
         break;
      case 9:
         this.renderWorld(g);
         screen.panels.handleLoseDialog(g);
         return;
      case 99:
         this.renderWorld(g);
         screen.panels.drawSupport(g);
         return;
      case 100:
         screen.panels.drawUploadPrompt(g);
         return;
      default:
         break;
      }
   }

   /**
    * Starts a loading sequence of the given kind from progress 0 and switches to state 3 at once,
    * so the next tick begins loading.
    */
   public final void setStage(byte stageKind) {
      this.stageKind = stageKind;
      this.progress = 0;
      switch(stageKind) {
      case 4:
         break;
      default:
         // Every kind but 4 starts with cleared story flags; kind 4 keeps those read from the
         // save.
         flags = new int[40];
         break;
      }
      this.requestState(3);
      this.processPendingState();
   }

   /**
    * Runs one loading step: 0 to 3 load data tables in quarters, 5 loads the map and counts its
    * objects, 6 builds traps, 8 places the player and spawns enemies, coins and scripted sprites,
    * and 9 builds platforms.
    */
   private void loadStageStep(int step) {
      switch(step) {
      case 0:
      case 1:
      case 2:
      case 3: {
         // Splits the table count into four ranges, with the last taking the remainder; for 10
         // tables the ranges are 0 to 2, 2 to 4, 4 to 6 and 6 to 10, and for 3 tables steps 0 to 2
         // pass empty ranges while step 3 passes 0 to 3.
         int chunk = DataTables.count / 4;
         int from = step * chunk;
         int to = (step + 1) * chunk;
         if(from < DataTables.count) {
            if(to >= DataTables.count || step == 3) {
               to = DataTables.count;
            }
            DataTables.loadRange(from, to);
         }
         return;
      }
      case 5: {
         // The viewport is built once from the map data and later loads reuse it with a new map
         // and scene id.
         if(map == null) {
            map = new Viewport(DataTables.getMapData());
         }
         map.load(instance.mapId, instance.sceneId);
         // Sets the baseline to half a row height before objects are read.
         map.setBaseline(map.rowHeight() >> 1);
         int[][] objects = map.objects();
         instance.trapCount = 0;
         instance.coinCount = 0;
         flagCount = 0;
         instance.enemyCount = 0;
         platformCount = 0;
         traps = null;
         if(coins == null) {
            coins = new SpriteList();
         } else {
            coins.clear();
         }
         enemies = new SpriteList();
         sprites = null;
         sprites = new Sprite2[20];
         coins = null;
         platforms = null;
         // Each object row holds x, y, type code, parameter, subtype and a direction flag; this
         // pass only counts them so step 6 can size the trap array.
         for(int i = 0; i < map.objectCount(); ++i) {
            switch(objects[i][2]) {
            case 3:
               ++instance.coinCount;
               break;
            case 4:
               ++instance.enemyCount;
               break;
            case 13:
            case 18:
               ++platformCount;
               break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
               ++instance.doorCount;
               break;
            case 20:
               ++instance.ladderCount;
               break;
            case 23:
               ++spriteCount;
               break;
            case 24:
               ++instance.boxCount;
               break;
            case 27:
            case 28:
               ++flagCount;
               break;
            // Any type code not listed above counts as a trap; step 6 uses the same list, so the
            // count matches the objects it builds.
            default:
               ++instance.trapCount;
               break;
            }
         }
         return;
      }
      case 6: {
         // Builds one Hazard per object whose code was counted as a trap in step 5, in map order.
         traps = new Hazard[instance.trapCount];
         int[][] objects = map.objects();
         int count = 0;
         for(int i = 0; i < map.objectCount(); ++i) {
            switch(objects[i][2]) {
            case 3:
            case 4:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 27:
            case 28:
               break;
            default: {
               traps[count] = new Hazard();
               traps[count].variant = objects[i][3];
               // Traps with a variant of -1000 or lower start active only once the boss is beaten.
               if(traps[count].variant <= -1000) {
                  traps[count].setActive(bossBeaten);
               }
               traps[count].type = objects[i][2];
               traps[count].loadType();
               // The type table from record 6 is read once and kept on Hazard for later loads.
               if(Hazard.typeTable == null) {
                  Hazard.typeTable = DataTables.getRecord(6);
               }
               String[] rows;
               // Finds the row whose column 0 equals the trap type; columns 1 and 2 give its size
               // and columns 5, 6, 3 and 4 its sprite bounds, and a missing row leaves the trap's
               // defaults.
               if((rows = DataTables.filterRecords(Hazard.typeTable, new int[]{0}, new String[]{String.valueOf(traps[count].type)})) != null && rows.length >= 1) {
                  String row = rows[0];
                  traps[count].setWidth(DataTables.parseShortField(row, 1));
                  traps[count].setHeight(DataTables.parseShortField(row, 2));
                  traps[count].setSpriteBounds(DataTables.parseIntField(row, 5), DataTables.parseIntField(row, 6), DataTables.parseIntField(row, 3), DataTables.parseIntField(row, 4));
               }
               // A direction flag of 0 gives direction 1 for traps, unlike enemies and coins where
               // 0 gives direction 2.
               traps[count].setDirection(objects[i][5] == 0 ? 1 : 2);
               traps[count].setPosition(objects[i][0] + traps[count].spawnOffsetX(), objects[i][1] + traps[count].spawnOffsetY());
               traps[count].setAction(1);
               ++count;
               break;
            }
            }
         }
         return;
      }
      case 7:
         return;
      // Places the player and spawns the moving objects; the trap array from step 6 must already
      // exist because the entrance is found among the traps.
      case 8: {
         if(player == null) {
            player = new Player();
         }
         // The debug flag marks the player as restored.
         if(GameScreen.debugFlag) {
            player.restored = true;
         }
         player.setAction(1);
         player.setLanded(true);
         if(this.stageKind != 4) {
            int[] pos = findObjectPos(this.entrance);
            // Puts the player 8 pixels right of the entrance object and snaps its feet to the
            // ground line of the row below; with row height 16, ground offset 4 and entrance y 37,
            // y becomes (45 / 16 + 1) * 16 - 4 = 44.
            player.setPosition(pos[0] + 8, ((pos[1] + 8) / map.rowHeight() + 1) * map.rowHeight() - map.groundOffset());
         }
         player.setDirection(2);
         // Centres the camera on the player and scrolls the map straight there, then switches to
         // following mode.
         centerCamera(player.x(), player.y());
         map.scrollBy(cameraX - Viewport.scrollX(), cameraY - Viewport.scrollY());
         this.setFocus(player, false);
         // Enemy rows use subtype + 1 as the enemy type, have their feet snapped to a row's ground
         // line the same way as the player, and take the object's parameter.
         if(instance.enemyCount > 0) {
            int[][] objects = map.objects();
            for(int i = 0; i < map.objectCount(); ++i) {
               if(objects[i][2] == 4) {
                  Enemy enemy;
                  (enemy = new Enemy()).setType(objects[i][4] + 1);
                  enemy.setPosition(objects[i][0] + enemy.spawnOffsetX(), ((objects[i][1] + enemy.spawnOffsetY()) / map.rowHeight() + 1) * map.rowHeight() - map.groundOffset());
                  enemy.setDirection(objects[i][5] == 0 ? 2 : 1);
                  enemy.setParam(objects[i][3]);
                  int boxWidth = enemy.areaWidth;
                  int boxHeight = enemy.areaHeight;
                  // The hit area is centred on the enemy, shifted by its box offsets, and uses the
                  // enemy's own area width and height.
                  enemy.setArea(enemy.x() - boxWidth / 2 + enemy.boxOffsetX, enemy.y() - boxHeight / 2 + enemy.boxOffsetY, boxWidth, boxHeight);
                  enemy.setAction(1);
                  enemies.add(enemy);
               }
            }
         }
         // The coin list is reused when it exists; coins of kind 0 start idle (1), others start
         // walking (2), which updateCoins turns into horizontal speed.
         if(instance.coinCount > 0) {
            if(coins == null) {
               coins = new SpriteList();
            } else {
               coins.clear();
            }
            int[][] objects = map.objects();
            for(int i = 0; i < map.objectCount(); ++i) {
               if(objects[i][2] == 3) {
                  Coin coin;
                  (coin = new Coin()).setType(objects[i][4] + 1);
                  coin.setPosition(objects[i][0] + coin.spawnOffsetX(), ((objects[i][1] + coin.spawnOffsetY()) / map.rowHeight() + 1) * map.rowHeight() - map.groundOffset());
                  coin.setDirection(objects[i][5] == 0 ? 2 : 1);
                  coin.setParam(objects[i][3]);
                  coin.setAction(coin.kind() == 0 ? 1 : 2);
                  coins.add(coin);
               }
            }
         }
         // Scripted objects carry their id in the parameter column; ids 1 to 3, 4 to 13 and 14 to
         // 19 fall into groups 1, 2 and 3, and only group 3 creates anything here.
         if(spriteCount > 0) {
            sprites = new Sprite2[20];
            int[][] objects = map.objects();
            for(int i = 0; i < map.objectCount(); ++i) {
               if(objects[i][2] == 23) {
                  int id = objects[i][3];
                  int group;
                  switch(id) {
                  case 1:
                  case 2:
                  case 3:
                     group = 1;
                     break;
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                     group = 2;
                     break;
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                     group = 3;
                     break;
                  default:
                     group = 0;
                     break;
                  }
                  switch(group) {
                  case 3:
                     // Group 3 spawns an enemy only before the boss is beaten, so reloading after
                     // the boss leaves these slots empty.
                     if(!bossBeaten) {
                        Enemy enemy;
                        (enemy = new Enemy()).setType(objects[i][4] + 1);
                        enemy.setPosition(objects[i][0] + enemy.spawnOffsetX(), ((objects[i][1] + enemy.spawnOffsetY()) / map.rowHeight() + 1) * map.rowHeight() - map.groundOffset());
                        enemy.setDirection(objects[i][5] == 0 ? 2 : 1);
                        enemy.setParam(360);
                        enemy.aiMode = 1;
                        // attackHeight becomes the sprite id, or 19 on level 7; renderWorld draws
                        // sprites only for values 1 to 3, so these enemies are drawn once, through
                        // the enemies list.
                        enemy.attackHeight = level == 7 ? 19 : objects[i][3];
                        int boxWidth = enemy.areaWidth;
                        int boxHeight = enemy.areaHeight;
                        enemy.setArea(enemy.x() - boxWidth / 2 + enemy.boxOffsetX, enemy.y() - boxHeight / 2 + enemy.boxOffsetY, boxWidth, boxHeight);
                        enemy.setAction(1);
                        // Stored both by id for script commands and in the enemies list so they
                        // are updated and hit-tested like other enemies.
                        sprites[id] = enemy;
                        enemies.add(enemy);
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }
         return;
      }
      // Platforms are built last, once the map and counts are in place.
      case 9:
         spawnPlatforms();
         break;
      default:
         break;
      }
   }

   /**
    * Draws back to front: map back layer, traps, platforms, enemies, scripted sprites, coins,
    * player, front layer, then the HUD and boss bar when no cutscene runs.
    */
   private void renderWorld(Graphics g) {
      GameCore.fillScreen(16777215);
      if(map != null) {
         map.drawBack();
      }
      if(traps != null) {
         for(int i = 0; i < traps.length; ++i) {
            if(traps[i] != null) {
               // Every object gets the same offset, map scroll minus the viewport origin, so all
               // layers scroll together.
               traps[i].draw(Viewport.scrollX() - Viewport.left(), Viewport.scrollY() - Viewport.top());
            }
         }
      }
      if(platforms != null) {
         for(int i = 0; i < platforms.length; ++i) {
            if(platforms[i] != null) {
               platforms[i].draw(Viewport.scrollX() - Viewport.left(), Viewport.scrollY() - Viewport.top());
            }
         }
      }
      if(enemies != null) {
         for(int i = 0; i < enemies.size; ++i) {
            if(enemies.get(i) != null) {
               enemies.get(i).draw(Viewport.scrollX() - Viewport.left(), Viewport.scrollY() - Viewport.top());
            }
         }
      }
      if(sprites != null) {
         for(int i = 0; i < sprites.length; ++i) {
            if(sprites[i] != null) {
               // Scripted sprites are drawn here only when attackHeight is 1, 2 or 3.
               switch(sprites[i].attackHeight) {
               case 1:
               case 2:
               case 3:
                  sprites[i].draw(Viewport.scrollX() - Viewport.left(), Viewport.scrollY() - Viewport.top());
                  break;
               default:
                  break;
               }
            }
         }
      }
      if(coins != null) {
         for(int i = 0; i < coins.size; ++i) {
            if(coins != null) {
               coins.get(i).draw(Viewport.scrollX() - Viewport.left(), Viewport.scrollY() - Viewport.top());
            }
         }
      }
      player.draw(Viewport.scrollX() - Viewport.left(), Viewport.scrollY() - Viewport.top());
      if(map != null) {
         map.drawFront();
      }
      if(!screen.inCutscene) {
         // The HUD shows hp, max hp and lives at (5, 2).
         screen.panels.drawHud(g, 5, 2, player.hp(), player.maxHp(), player.lives());
         if(showBossBar && boss != null) {
            // After the boss reaches 0 hp the name and bar blink: the timer starts at 12 and is
            // lowered before the test, so values 11 and 10 draw, 9 and 8 skip, 7 and 6 draw, and
            // at 0 the boss is dropped.
            if(this.flashTimer > 0) {
               --this.flashTimer;
               if(this.flashTimer % 4 > 1) {
                  // Anchor 33 is horizontal centre plus bottom, placing the boss name centred
                  // above y 135.
                  GameScreen.drawOutlinedText(g, GameText.chineseNames[boss.type - 1], 64, 135, 33, 16776960, 0);
                  SlingshotScreen.drawProgressBar(g, boss.hp(), boss.maxHp());
               }
               if(this.flashTimer <= 0) {
                  boss = null;
                  return;
               }
            } else {
               GameScreen.drawOutlinedText(g, GameText.chineseNames[boss.type - 1], 64, 135, 33, 16776960, 0);
               SlingshotScreen.drawProgressBar(g, boss.hp(), boss.maxHp());
               // Starts the blink on the first frame the boss is seen at 0 hp.
               if(boss.hp() <= 0) {
                  this.flashTimer = 12;
               }
            }
         }
      }
   }

   /**
    * Draws the conversation panel and handles its keys; it does nothing unless a conversation was
    * started.
    */
   public final void renderConversation(Graphics g) {
      switch(this.menuMode) {
      case 1:
         g.setClip(0, 0, 128, 149);
         // The panel sits at the bottom of the 149-pixel screen, raised by its target size plus
         // two corner heights.
         switch(screen.panels.drawConversationPanel(g, 0, 149 - (SlingshotScreen.targetSize + (SlingshotScreen.cornerH << 1)), true)) {
         case 0:
         case 2:
            break;
         case 3:
            this.showBanner = false;
            screen.releaseScript();
            screen.setScriptMode(0);
            break;
         default:
            // Any result other than 0, 2 or 3 types the current line at (20, 92).
            this.dialog.drawTyping(20, 92, 20, false, 1, true, true, false, 1);
            break;
         }
         // Keys are ignored while a message box is visible, opening or closing.
         if(!DialogHelper.isVisible() && !DialogHelper.isClosing() && !DialogHelper.isOpening()) {
            switch(GameCore.lastKey) {
            case 20:
            case 53:
               // The confirm keys first finish the typing; once it is done they go to the next
               // line, and past the last line the panel is switched to state 2.
               if(this.dialog.isTypingDone()) {
                  ++this.conversationLine;
                  if(this.conversationLine > this.conversationEnd) {
                     screen.panels.setState(2);
                  } else {
                     this.showText(this.conversation.getLine(this.conversationLine));
                  }
               } else {
                  this.dialog.handleKey(false, 1);
               }
               // Overwrites lastKey with the value pushKey uses for empty history slots, so the
               // press is not read again as a fresh key.
               GameCore.lastKey = 268435455;
               return;
            // Key 21 ends the whole conversation at once.
            case 21:
               screen.panels.setState(2);
               return;
            default:
               return;
            }
         }
         return;
      default:
         break;
      }
   }

   /**
    * Draws a story page in a rounded box and handles the keys that reveal, close or skip it.
    */
   public final void renderStory(Graphics g) {
      TextBox box;
      int left;
      int top;
      int anchor;
      if(this.showBanner) {
         // With a banner, the box starts below the image plus a 20-pixel gap; its height is the
         // page size in 17-pixel lines plus 16.
         GameScreen.drawRoundBox(GameCore.graphics, 2, 24 + SlingshotScreen.getImage(82, this.bannerIndex).getHeight() + 20 - 8, 124, this.dialog.pageSize * (1 + 16) + 16, 16, 16, 16318378);
         box = this.dialog;
         left = 10;
         top = 24 + SlingshotScreen.getImage(82, this.bannerIndex).getHeight() + 20;
         anchor = 20;
      } else {
         // Without a banner the text block is centred: with page size 5, top = (149 - 6 * 17) / 2
         // = 23 and the box starts 8 pixels higher at 15.
         GameScreen.drawRoundBox(GameCore.graphics, 2, (149 - (this.dialog.pageSize + 1) * (1 + 16)) / 2 - 8, 124, this.dialog.pageSize * (1 + 16) + 16, 16, 16, 16318378);
         box = this.dialog;
         // A single line is centred at x 64 with anchor 17; longer text starts at x 10 with anchor
         // 20, left plus top.
         left = this.dialog.lineCount <= 1 ? 64 : 10;
         top = (149 - (this.dialog.pageSize + 1) * (1 + 16)) / 2;
         if(this.dialog.lineCount <= 1) {
            anchor = 17;
         } else {
            anchor = 20;
         }
      }
      box.drawTyping(left, top, anchor, false, 1, true, false, true, 1);
      SlingshotScreen.drawPointer(g, 64, 148);
      // The confirm keys close the story once typing is done and restore the page size to 2,
      // otherwise they advance the typing; key 21 closes only while typing is still going.
      switch(GameCore.lastKey) {
      case 20:
      case 53:
         if(this.dialog.isTypingDone()) {
            screen.releaseScript();
            screen.setScriptMode(0);
            this.dialog.pageSize = 2;
            break;
         }
         this.dialog.handleKey(true, 1);
         break;
      case 21:
         if(!this.dialog.isTypingDone()) {
            screen.releaseScript();
            screen.setScriptMode(0);
         }
         break;
      default:
         break;
      }
      if(!this.dialog.isTypingDone()) {
         // The skip label shows only while text is still typing.
         GameScreen.drawLeftLabelOrImage(null, "跳过", 0, 16777215);
      }
   }

   /**
    * Starts loading a map and scene with the given entrance tag; the save-point respawn and banner
    * are cleared because they belong to the previous scene.
    */
   public final void enterLevel(int mapIndex, int sceneIndex, int entrance) {
      this.mapId = mapIndex;
      this.sceneId = sceneIndex;
      this.entrance = entrance;
      saveX = -1;
      saveY = -1;
      bannerTime = 0;
      GameCore.randomRange(160, 320);
      // Time and health reset only at the start of a level (scene 0).
      if(scene == 0) {
         playTime = 0;
      }
      // This checks the previous loading kind, since setStage sets the new one afterwards; after a
      // save load (kind 4) health is kept.
      if(scene == 0 && player != null && this.stageKind != 4) {
         player.setHp(player.maxHp());
      }
      // Kind 2 loads the map and then enters play.
      this.setStage((byte)2);
   }

   /**
    * Returns the position of the last type-0 trap whose variant matches the tag, or (0, 0) when
    * traps are not built or nothing matches.
    */
   private static int[] findObjectPos(int tag) {
      int[] pos = new int[2];
      if(traps == null) {
         return pos;
      }
      for(int i = 0; i < traps.length; ++i) {
         if(traps[i] != null && traps[i].hasType(0) && traps[i].variant == tag) {
            pos[0] = traps[i].x();
            pos[1] = traps[i].y();
         }
      }
      return pos;
   }

   /**
    * True while a message box is visible, opening or closing; input, tips and autosave wait for
    * it.
    */
   private static boolean dialogShown() {
      if(!DialogHelper.isVisible() && !DialogHelper.isClosing() && !DialogHelper.isOpening()) {
         return false;
      }
      return true;
   }

   /**
    * Resolves contact and attacks between the player and every coin and enemy in or near view;
    * nothing is checked while the player is in action 18.
    */
   public static void checkHits(boolean skip) {
      if(skip) {
         return;
      }
      SpriteList list = coins;
      if(!player.isAction(18) && list != null) {
         for(int i = 0; i < list.size; ++i) {
            Coin coin;
            if((coin = (Coin)list.get(i)) != null && (coin.inView(0) || coin.nearView(0))) {
               // Coins in action 4 skip contact damage and the player's strike but can still
               // strike and animate.
               if(!coin.isAction(4)) {
                  // On level 0, tip 2 shows once the player is at x 1220 or beyond and a coin is
                  // at most 74 pixels to its right; a coin at 1290 and player at 1230 give 60 and
                  // qualify, and any coin to the left also passes the test.
                  if(level == 0 && coin.x() - player.x() <= 74 && player.x() >= 1220) {
                     instance.showTip(2);
                  }
                  // Tip 14 shows near a type-9 coin while the player stands or rides.
                  if(coin.isType(9) && coin.x() - player.x() <= 74 && (player.onGround() || player.riding) && !player.isAction(18)) {
                     instance.showTip(14);
                  }
                  // Touching or overlapping a coin hurts the player by the coin's attack unless
                  // invincible or the coin is in action 6; damage is passed to hurt as a negative
                  // number.
                  if(player.touches(coin)) {
                     if(player.invincible() <= 0 && !coin.isAction(6)) {
                        // Turns the player toward the coin: direction 2 when the coin is to the
                        // right, since movePlayer moves right for direction 2.
                        player.setDirection(player.x() < coin.x() ? 2 : 1);
                        player.hurt(-coin.attack());
                     }
                  } else if(player.overlaps(coin) && !coin.isAction(6) && player.invincible() <= 0) {
                     player.setDirection(player.x() < coin.x() ? 2 : 1);
                     player.hurt(-coin.attack());
                  }
                  // A player strike turns the coin toward the player and hurts it by the player's
                  // attack.
                  if(player.strikes(coin)) {
                     coin.setDirection(player.x() > coin.x() ? 2 : 1);
                     coin.hurt(-player.attack());
                  }
               }
               // A coin's own strike still lands while it is in action 4.
               if(coin.strikes(player) && player.invincible() <= 0) {
                  player.setDirection(player.x() < coin.x() ? 2 : 1);
                  player.hurt(-coin.attack());
               }
               coin.animate();
            }
         }
      }
      // Enemies in action 4 are skipped entirely.
      if(enemies != null && !player.isAction(18)) {
         for(int i = 0; i < enemies.size; ++i) {
            Enemy enemy;
            if(enemies.get(i) != null && ((enemy = (Enemy)enemies.get(i)).inView(0) || enemy.nearView(0)) && !enemy.isAction(4)) {
               if(player.touches(enemy)) {
                  // Skipping here also skips the player's strike check below, so the player cannot
                  // hit an enemy it is touching while invincible or while that enemy is in action
                  // 6.
                  if(player.invincible() > 0 || enemy.isAction(6)) {
                     continue;
                  }
                  player.setDirection(player.x() < enemy.x() ? 2 : 1);
                  player.hurt(-enemy.attack());
               } else if(player.overlaps(enemy)) {
                  if(player.invincible() > 0 || enemy.isAction(6)) {
                     continue;
                  }
                  player.setDirection(player.x() < enemy.x() ? 2 : 1);
                  player.hurt(-enemy.attack());
               } else if(enemy.strikes(player)) {
                  if(player.invincible() > 0) {
                     continue;
                  }
                  player.hurt(-enemy.attack());
               }
               if(player.strikes(enemy)) {
                  enemy.setDirection(player.x() > enemy.x() ? 2 : 1);
                  enemy.hurt(-player.attack());
               }
            }
         }
      }
   }

   /**
    * Replaces the dialog with a fresh two-line box holding the text from the sixth character of
    * the line on, lays it out for the conversation panel and resets the panel.
    */
   private void showText(String line) {
      String text = line.substring(5);
      this.dialog = new TextBox();
      this.dialog.pageSize = 2;
      this.dialog.setText(text);
      switch(this.menuMode) {
      case 1:
         // Lays the text into an 88 by 60 area, with "\n" and "$" as the two break markers.
         this.dialog.layoutText(88, 60, "\n", "$", false, true);
         break;
      default:
         break;
      }
      screen.panels.resetConversationPanel();
   }

   /**
    * Resolves a sprite's vertical motion against ceilings, platforms, ground and slopes, then
    * checks its next foot position against slope sides; it adjusts dy and position but does not
    * apply the motion itself.
    */
   public static void moveSprite(Sprite2 sprite) {
      if(sprite.dy() < 0) {
         int firstCol;
         int lastCol;
         // Moving up, the columns checked cover the sprite's width on the side set by its facing;
         // an unfacing sprite checks only its own column.
         if(sprite.facing(2)) {
            firstCol = (sprite.x() - sprite.offsetX) / map.tileWidth();
            lastCol = (sprite.x() - sprite.offsetX + sprite.width) / map.tileWidth();
         } else if(sprite.facing(1)) {
            firstCol = (sprite.x() + sprite.offsetX - sprite.width) / map.tileWidth();
            lastCol = (sprite.x() + sprite.offsetX) / map.tileWidth();
         } else {
            firstCol = lastCol = sprite.x() / map.tileWidth();
         }
         // Rows are scanned from the top edge now to the top edge after the move.
         int fromRow = (sprite.y() - sprite.offsetY) / map.tileHeight();
         int toRow = (sprite.y() - sprite.offsetY + sprite.dy()) / map.tileHeight();
         ceiling:
         for(int row = fromRow; row >= toRow; --row) {
            for(int col = firstCol; col <= lastCol; ++col) {
               // 99 marks a ceiling tile
               if(Viewport.tileAt(row, col) == 99) {
                  // Puts the top edge one pixel below the ceiling row; row 3 with tile height 16
                  // and offsetY 20 gives y = 64 + 20 + 1 = 85.
                  sprite.setY((row + 1) * map.tileHeight() + sprite.offsetY + 1);
                  sprite.setDy(0);
                  sprite.updateBounds();
                  break ceiling;
               }
            }
         }
      } else {
         int col = sprite.x() / map.tileWidth();
         int fromRow = sprite.y() / map.tileHeight();
         int toRow = (sprite.y() + sprite.dy()) / map.tileHeight();
         // Only an airborne player can land on a platform, and platforms are checked before tiles,
         // so a platform wins over ground below it.
         if(platforms != null && !sprite.onGround() && sprite instanceof Player) {
            for(int i = 0; i < platforms.length; ++i) {
               if(platforms[i] != null && (platforms[i].contains(sprite.x(), sprite.y()) || platforms[i].contains(sprite.x(), sprite.y() + sprite.dy() / 2))) {
                  platforms[i].updateBounds();
                  if(!sprite.isAction(18)) {
                     // Lands on the platform's top plus half of its depth minus its own vertical
                     // speed.
                     sprite.setY(platforms[i].topY + (platforms[i].depth - platforms[i].dy()) / 2);
                     sprite.setDy(0);
                     sprite.updateBounds();
                     // Platforms of kind 5 and 6 switch to action 3 when landed on and show tip 7.
                     switch(platforms[i].kind()) {
                     case 5:
                     case 6:
                        platforms[i].setAction(3);
                        break;
                     default:
                        break;
                     }
                     ((Player)sprite).ride(true, platforms[i]);
                     // Landing ends the jump in the idle action.
                     sprite.setAction(1);
                     switch(platforms[i].kind()) {
                     case 5:
                     case 6:
                        instance.showTip(7);
                        break;
                     default:
                        break;
                     }
                     sprite.updateBounds();
                     return;
                  }
               }
            }
         }
         // Moving down, only the column under the sprite's x is checked, row by row from its
         // current row to the row it will reach.
         for(int row = fromRow; row <= toRow; ++row) {
            int tile;
            if(isSolid(tile = Viewport.tileAt(row, col))) {
               if(isSlope(tile)) {
                  switch(tile) {
                  case 4:
                  case 5: {
                     // Rising slope: the surface is the row's bottom minus the x offset inside the
                     // tile; tile width 16, x 37, row 2 and tile height 16 give offset 5 and
                     // surface 43, so dy is cut to reach 43.
                     int offset = sprite.x() - sprite.x() / map.tileWidth() * map.tileWidth();
                     if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - offset) {
                        sprite.setDy((row + 1) * map.tileHeight() - offset - sprite.y());
                        // Exactly on a tile's left edge the sprite is lifted one more pixel.
                        if(sprite.x() % map.tileWidth() == 0) {
                           sprite.setDy(sprite.dy() - 1);
                        }
                        stopSprite(sprite);
                     }
                     break;
                  }
                  case 6:
                  case 7: {
                     int offset = sprite.x() - sprite.x() / map.tileWidth() * map.tileWidth();
                     // Falling slope: the surface is the row's top plus the x offset inside the
                     // tile.
                     if(sprite.y() + sprite.dy() >= row * map.tileHeight() + offset) {
                        sprite.setDy(row * map.tileHeight() + offset - sprite.y());
                        stopSprite(sprite);
                     }
                     break;
                  }
                  // Code 8 acts as a rising slope past groundOffset pixels into the tile and as
                  // flat ground before that.
                  case 8: {
                     int tileLeft = sprite.x() / map.tileWidth() * map.tileWidth();
                     int depth = map.groundOffset();
                     if(sprite.x() - tileLeft > depth) {
                        int offset = sprite.x() - tileLeft;
                        if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - offset) {
                           sprite.setDy((row + 1) * map.tileHeight() - offset - sprite.y());
                           if(sprite.x() % map.tileWidth() == 0) {
                              sprite.setDy(sprite.dy() - 1);
                           }
                           stopSprite(sprite);
                        }
                        break;
                     }
                     if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && sprite.y() <= (row + 1) * map.tileHeight() - map.groundOffset()) {
                        sprite.setDy((row + 1) * map.tileHeight() - map.groundOffset() - sprite.y());
                        stopSprite(sprite);
                     }
                     break;
                  }
                  // Code 9 acts as a rising slope within the first groundOffset pixels of the tile
                  // and as flat ground after.
                  case 9: {
                     int tileLeft = sprite.x() / map.tileWidth() * map.tileWidth();
                     int edge = map.tileWidth() - map.groundOffset();
                     if(sprite.x() - tileLeft < map.tileWidth() - edge) {
                        int offset = sprite.x() - tileLeft;
                        if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - offset) {
                           sprite.setDy((row + 1) * map.tileHeight() - offset - sprite.y());
                           if(sprite.x() % map.tileWidth() == 0) {
                              sprite.setDy(sprite.dy() - 1);
                           }
                           stopSprite(sprite);
                        }
                        break;
                     }
                     if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && sprite.y() <= (row + 1) * map.tileHeight() - map.groundOffset()) {
                        sprite.setDy((row + 1) * map.tileHeight() - map.groundOffset() - sprite.y());
                        stopSprite(sprite);
                     }
                     break;
                  }
                  // Code 10 acts as a falling slope in the last groundOffset pixels of the tile
                  // and as flat ground before.
                  case 10: {
                     int tileLeft = sprite.x() / map.tileWidth() * map.tileWidth();
                     int edge = map.tileWidth() - map.groundOffset();
                     if(sprite.x() - tileLeft > edge) {
                        int offset = sprite.x() - tileLeft;
                        if(sprite.y() + sprite.dy() >= row * map.tileHeight() + offset) {
                           sprite.setDy(row * map.tileHeight() + offset - sprite.y());
                           stopSprite(sprite);
                        }
                        break;
                     }
                     if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && sprite.y() <= (row + 1) * map.tileHeight() - map.groundOffset()) {
                        sprite.setDy((row + 1) * map.tileHeight() - map.groundOffset() - sprite.y());
                        stopSprite(sprite);
                     }
                     break;
                  }
                  // Code 11 acts as a falling slope before the last groundOffset pixels of the
                  // tile and as flat ground there.
                  case 11: {
                     int tileLeft = sprite.x() / map.tileWidth() * map.tileWidth();
                     int depth = map.groundOffset();
                     if(sprite.x() - tileLeft < map.tileWidth() - depth) {
                        int offset = sprite.x() - tileLeft;
                        if(sprite.y() + sprite.dy() >= row * map.tileHeight() + offset) {
                           sprite.setDy(row * map.tileHeight() + offset - sprite.y());
                           stopSprite(sprite);
                        }
                        break;
                     }
                     if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && sprite.y() <= (row + 1) * map.tileHeight() - map.groundOffset()) {
                        sprite.setDy((row + 1) * map.tileHeight() - map.groundOffset() - sprite.y());
                        stopSprite(sprite);
                     }
                     break;
                  }
                  default:
                     break;
                  }
               } else if(sprite.y() + sprite.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && sprite.y() <= (row + 1) * map.tileHeight() - map.groundOffset()) {
                  // Flat ground lies groundOffset above the row's bottom and stops the sprite only
                  // when crossed from above; tile height 16, offset 4, row 5 give 92, so y 88 with
                  // dy 8 gets dy 4.
                  sprite.setDy((row + 1) * map.tileHeight() - map.groundOffset() - sprite.y());
                  stopSprite(sprite);
               }
            }
         }
      }
      // A sprite that landed skips the side check below.
      sprite.updateBounds();
      if(sprite.onGround()) {
         return;
      }
      // The side check uses the foot point after this tick's motion, against the tile it falls in.
      int footX = sprite.x() + sprite.dx();
      int footY = sprite.y() + sprite.dy();
      int col = footX / map.tileWidth();
      int row = footY / map.tileHeight();
      int tileLeft = col * map.tileWidth();
      int tileTop = row * map.tileHeight();
      switch(Viewport.tileAt(row, col)) {
      case 4:
      case 5:
      case 8: {
         // If the foot is further from the left edge than from the bottom it is inside the slope,
         // so x moves back by the difference; tile left 32, bottom 48, foot (44, 40) gives 12 > 8
         // and x = 40.
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footX - tileLeft) > Math.abs(footY - tileBottom)) {
            sprite.setX(footX - (Math.abs(footX - tileLeft) - Math.abs(footY - tileBottom)));
            stopSprite(sprite);
         }
         break;
      }
      case 6:
      case 7:
      case 11: {
         // Mirror of the case above, measured from the tile's right edge and pushing right.
         int tileRight = tileLeft + map.tileWidth();
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footX - tileRight) > Math.abs(footY - tileBottom)) {
            sprite.setX(footX + (Math.abs(footX - tileRight) - Math.abs(footY - tileBottom)));
            stopSprite(sprite);
         }
         break;
      }
      case 9: {
         int tileBottom = tileTop + map.tileHeight();
         // Partial slopes push only when the foot is within groundOffset of the tile bottom.
         if(Math.abs(footY - tileBottom) < map.groundOffset() && Math.abs(footX - tileLeft) > Math.abs(footY - tileBottom)) {
            sprite.setX(footX - (Math.abs(footX - tileLeft) - Math.abs(footY - tileBottom)));
            stopSprite(sprite);
         }
         break;
      }
      case 10: {
         int tileRight = tileLeft + map.tileWidth();
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footY - tileBottom) < map.groundOffset() && Math.abs(footX - tileRight) > Math.abs(footY - tileBottom)) {
            sprite.setX(footX + (Math.abs(footX - tileRight) - Math.abs(footY - tileBottom)));
            stopSprite(sprite);
         }
         break;
      }
      case 12:
         // Code 12 puts the sprite one pixel inside the column's left edge and one pixel above the
         // row, and stops it.
         sprite.setX(col * map.tileWidth() + 1);
         sprite.setY(row * map.tileHeight() - 1);
         sprite.setDy(0);
         stopSprite(sprite);
         break;
      case 13:
         // Code 13 puts the sprite on the column's right edge at the row's top, and stops it.
         sprite.setX((col + 1) * map.tileWidth());
         sprite.setY(row * map.tileHeight());
         sprite.setDy(0);
         stopSprite(sprite);
         break;
      default:
         break;
      }
      sprite.updateBounds();
   }

   /**
    * Stops a bullet where it lands: no horizontal speed, landed, and action 3.
    */
   private static void stopBullet(Bullet bullet) {
      bullet.setDx(0);
      bullet.setLanded(true);
      bullet.setAction(3);
   }

   /**
    * Same tile tests as moveSprite for a bullet, with these differences: a ceiling places it
    * without the extra pixel and the scan goes on, flat ground must be strictly above the line,
    * platforms are ignored, and a side hit returns at once.
    */
   public static void moveBullet(Bullet bullet) {
      if(bullet.dy() < 0) {
         int firstCol;
         int lastCol;
         if(bullet.facing(2)) {
            firstCol = (bullet.x() - bullet.offsetX) / map.tileWidth();
            lastCol = (bullet.x() - bullet.offsetX + bullet.width) / map.tileWidth();
         } else if(bullet.facing(1)) {
            firstCol = (bullet.x() + bullet.offsetX - bullet.width) / map.tileWidth();
            lastCol = (bullet.x() + bullet.offsetX) / map.tileWidth();
         } else {
            firstCol = lastCol = bullet.x() / map.tileWidth();
         }
         int fromRow = (bullet.y() - bullet.offsetY) / map.tileHeight();
         int toRow = (bullet.y() - bullet.offsetY + bullet.dy()) / map.tileHeight();
         for(int row = fromRow; row >= toRow; --row) {
            for(int col = firstCol; col <= lastCol; ++col) {
               if(Viewport.tileAt(row, col) == 99) {
                  bullet.setY((row + 1) * map.tileHeight() + bullet.offsetY);
                  bullet.setDy(0);
                  bullet.setAction(3);
               }
            }
         }
      } else {
         int col = bullet.x() / map.tileWidth();
         int fromRow = bullet.y() / map.tileHeight();
         int toRow = (bullet.y() + bullet.dy()) / map.tileHeight();
         for(int row = fromRow; row <= toRow; ++row) {
            int tile;
            if(isSolid(tile = Viewport.tileAt(row, col))) {
               if(isSlope(tile)) {
                  switch(tile) {
                  case 4:
                  case 5: {
                     int offset = bullet.x() - bullet.x() / map.tileWidth() * map.tileWidth();
                     if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - offset) {
                        bullet.setDy((row + 1) * map.tileHeight() - offset - bullet.y());
                        if(bullet.x() % map.tileWidth() == 0) {
                           bullet.setDy(bullet.dy() - 1);
                        }
                        stopBullet(bullet);
                     }
                     break;
                  }
                  case 6:
                  case 7: {
                     int offset = bullet.x() - bullet.x() / map.tileWidth() * map.tileWidth();
                     if(bullet.y() + bullet.dy() >= row * map.tileHeight() + offset) {
                        bullet.setDy(row * map.tileHeight() + offset - bullet.y());
                        stopBullet(bullet);
                     }
                     break;
                  }
                  case 8: {
                     int tileLeft = bullet.x() / map.tileWidth() * map.tileWidth();
                     int depth = map.groundOffset();
                     if(bullet.x() - tileLeft > depth) {
                        int offset = bullet.x() - tileLeft;
                        if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - offset) {
                           bullet.setDy((row + 1) * map.tileHeight() - offset - bullet.y());
                           if(bullet.x() % map.tileWidth() == 0) {
                              bullet.setDy(bullet.dy() - 1);
                           }
                           stopBullet(bullet);
                        }
                        break;
                     }
                     if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && bullet.y() < (row + 1) * map.tileHeight() - map.groundOffset()) {
                        bullet.setDy((row + 1) * map.tileHeight() - map.groundOffset() - bullet.y());
                        stopBullet(bullet);
                     }
                     break;
                  }
                  case 9: {
                     int tileLeft = bullet.x() / map.tileWidth() * map.tileWidth();
                     int edge = map.tileWidth() - map.groundOffset();
                     if(bullet.x() - tileLeft < map.tileWidth() - edge) {
                        int offset = bullet.x() - tileLeft;
                        if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - offset) {
                           bullet.setDy((row + 1) * map.tileHeight() - offset - bullet.y());
                           if(bullet.x() % map.tileWidth() == 0) {
                              bullet.setDy(bullet.dy() - 1);
                           }
                           stopBullet(bullet);
                        }
                        break;
                     }
                     if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && bullet.y() < (row + 1) * map.tileHeight() - map.groundOffset()) {
                        bullet.setDy((row + 1) * map.tileHeight() - map.groundOffset() - bullet.y());
                        stopBullet(bullet);
                     }
                     break;
                  }
                  case 10: {
                     int tileLeft = bullet.x() / map.tileWidth() * map.tileWidth();
                     int edge = map.tileWidth() - map.groundOffset();
                     if(bullet.x() - tileLeft > edge) {
                        int offset = bullet.x() - tileLeft;
                        if(bullet.y() + bullet.dy() >= row * map.tileHeight() + offset) {
                           bullet.setDy(row * map.tileHeight() + offset - bullet.y());
                           stopBullet(bullet);
                        }
                        break;
                     }
                     if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && bullet.y() < (row + 1) * map.tileHeight() - map.groundOffset()) {
                        bullet.setDy((row + 1) * map.tileHeight() - map.groundOffset() - bullet.y());
                        stopBullet(bullet);
                     }
                     break;
                  }
                  case 11: {
                     int tileLeft = bullet.x() / map.tileWidth() * map.tileWidth();
                     int depth = map.groundOffset();
                     if(bullet.x() - tileLeft < map.tileWidth() - depth) {
                        int offset = bullet.x() - tileLeft;
                        if(bullet.y() + bullet.dy() >= row * map.tileHeight() + offset) {
                           bullet.setDy(row * map.tileHeight() + offset - bullet.y());
                           stopBullet(bullet);
                        }
                        break;
                     }
                     if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && bullet.y() < (row + 1) * map.tileHeight() - map.groundOffset()) {
                        bullet.setDy((row + 1) * map.tileHeight() - map.groundOffset() - bullet.y());
                        stopBullet(bullet);
                     }
                     break;
                  }
                  default:
                     break;
                  }
               } else if(bullet.y() + bullet.dy() >= (row + 1) * map.tileHeight() - map.groundOffset() && bullet.y() < (row + 1) * map.tileHeight() - map.groundOffset()) {
                  bullet.setDy((row + 1) * map.tileHeight() - map.groundOffset() - bullet.y());
                  stopBullet(bullet);
               }
            }
         }
      }
      // A bullet that landed gets its bounds refreshed and skips the side check.
      if(bullet.onGround()) {
         bullet.updateBounds();
         return;
      }
      int footX = bullet.x() + bullet.dx();
      int footY = bullet.y() + bullet.dy();
      int col = footX / map.tileWidth();
      int row = footY / map.tileHeight();
      int tileLeft = col * map.tileWidth();
      int tileTop = row * map.tileHeight();
      switch(Viewport.tileAt(row, col)) {
      case 4:
      case 5:
      case 8: {
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footX - tileLeft) > Math.abs(footY - tileBottom)) {
            bullet.setX(footX - (Math.abs(footX - tileLeft) - Math.abs(footY - tileBottom)));
            stopBullet(bullet);
            return;
         }
         break;
      }
      case 6:
      case 7:
      case 11: {
         int tileRight = tileLeft + map.tileWidth();
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footX - tileRight) > Math.abs(footY - tileBottom)) {
            bullet.setX(footX + (Math.abs(footX - tileRight) - Math.abs(footY - tileBottom)));
            stopBullet(bullet);
            return;
         }
         break;
      }
      case 9: {
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footY - tileBottom) < map.groundOffset() && Math.abs(footX - tileLeft) > Math.abs(footY - tileBottom)) {
            bullet.setX(footX - (Math.abs(footX - tileLeft) - Math.abs(footY - tileBottom)));
            stopBullet(bullet);
            return;
         }
         break;
      }
      case 10: {
         int tileRight = tileLeft + map.tileWidth();
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(footY - tileBottom) < map.groundOffset() && Math.abs(footX - tileRight) > Math.abs(footY - tileBottom)) {
            bullet.setX(footX + (Math.abs(footX - tileRight) - Math.abs(footY - tileBottom)));
            stopBullet(bullet);
            return;
         }
         break;
      }
      case 12:
         bullet.setX(col * map.tileWidth() + 1);
         bullet.setY(row * map.tileHeight() - 1);
         bullet.setDy(0);
         stopBullet(bullet);
         return;
      case 13:
         bullet.setX((col + 1) * map.tileWidth());
         bullet.setY(row * map.tileHeight());
         bullet.setDy(0);
         stopBullet(bullet);
         break;
      default:
         break;
      }
   }

   /**
    * Keeps the player within the viewport scroll limits and the map, then pushes it out of wall
    * tiles on the side it is moving toward.
    */
   public static void clampPlayer(boolean skip) {
      if(skip) {
         return;
      }
      // Limits apply to the half-width edge; width 20 and minX 100 turn x 105, whose left edge is
      // 95, into 110.
      if(player.x() - (player.width >> 1) < Viewport.minX()) {
         player.setX(Viewport.minX() + (player.width >> 1));
      }
      if(player.x() + (player.width >> 1) > Viewport.maxX()) {
         player.setX(Viewport.maxX() - (player.width >> 1));
      }
      if(player.x() - (player.width >> 1) < 0) {
         player.setX(player.width >> 1);
      }
      if(player.x() + (player.width >> 1) > map.width()) {
         player.setX(map.width() - (player.width >> 1));
      }
      // Rows from the feet up to the head are checked.
      int bottomRow = player.y() / map.tileHeight();
      int topRow = (player.y() - player.height) / map.tileHeight();
      // Move direction 1 tests the column at the left edge and 2 the column at the right edge,
      // with the edge depending on facing and offsetX.
      switch(player.moveDirection()) {
      case 1: {
         int col;
         if(player.facing(1)) {
            col = (player.x() - player.offsetX) / map.tileWidth();
         } else {
            col = (player.x() + player.offsetX - player.width) / map.tileWidth();
         }
         for(int row = bottomRow; row >= topRow; --row) {
            // Code 99 is a full wall; the player is set just past the column and the method ends.
            if(Viewport.tileAt(row, col) == 99) {
               if(player.facing(2)) {
                  player.setX((col + 1) * map.tileWidth() + player.offsetX + 1);
                  return;
               }
               player.setX((col + 1) * map.tileWidth() + player.width - player.offsetX + 1);
               return;
            }
            // Code 2 blocks only while the player's feet are below that row's ground line, and the
            // scan continues after the push.
            if(Viewport.tileAt(row, col) == 2 && player.y() > (row + 1) * map.tileHeight() - map.groundOffset()) {
               if(player.facing(2)) {
                  player.setX((col + 1) * map.tileWidth() + player.offsetX + 1);
               } else {
                  player.setX((col + 1) * map.tileWidth() + player.width - player.offsetX + 1);
               }
            }
         }
         break;
      }
      case 2: {
         int col;
         if(player.facing(1)) {
            col = (player.x() - player.offsetX + player.width) / map.tileWidth();
         } else {
            col = (player.x() + player.offsetX) / map.tileWidth();
         }
         for(int row = bottomRow; row >= topRow; --row) {
            if(Viewport.tileAt(row, col) == 99) {
               if(player.facing(2)) {
                  player.setX(col * map.tileWidth() - player.width + player.offsetX - 1);
                  return;
               }
               player.setX(col * map.tileWidth() - player.offsetX - 1);
               return;
            }
            if(Viewport.tileAt(row, col) == 2 && player.y() > (row + 1) * map.tileHeight() - map.groundOffset()) {
               if(player.facing(2)) {
                  player.setX(col * map.tileWidth() - player.width + player.offsetX - 1);
               } else {
                  player.setX(col * map.tileWidth() - player.offsetX - 1);
               }
            }
         }
         return;
      }
      default:
         break;
      }
   }

   /**
    * Recentres the camera on the focus sprite, if there is one.
    */
   private void refocus() {
      if(focus != null) {
         centerCamera(focus.x(), focus.y());
      }
   }

   /**
    * Fixed focus uses mode 3 (snap), otherwise mode 1 (follow); a null sprite clears the focus but
    * leaves the mode.
    */
   private void setFocus(Sprite2 sprite, boolean fixed) {
      focus = sprite;
      if(sprite != null) {
         focusMode = fixed ? 3 : 1;
      }
   }

   /**
    * Computes the camera for a centre point, clamped so the 128 by 148 view stays on the map; map
    * width 500 turns x 30 into 64 (camera 0) and x 480 into 436 (camera 372).
    */
   private static void centerCamera(int x, int y) {
      if(y < 74) {
         y = 74;
      } else if(y > map.height() - 74) {
         y = map.height() - 74;
      }
      if(x < 64) {
         x = 64;
      } else if(x > map.width() - 64) {
         x = map.width() - 64;
      }
      // Maps 64 pixels wide or tall or less are centred on that axis instead.
      if(map.width() <= 64) {
         x = map.width() >> 1;
      }
      if(map.height() <= 64) {
         y = map.height() >> 1;
      }
      cameraX = x - 64;
      cameraY = y - 74;
      viewBounds[0] = x - 64;
      viewBounds[1] = y - 74;
      viewBounds[2] = x + 64;
      viewBounds[3] = y + 74;
      // Clip bounds cover twice the view in each direction around the same centre.
      clipBounds[0] = x - 128;
      clipBounds[1] = y - 149;
      clipBounds[2] = x + 128;
      clipBounds[3] = y + 149;
      // Outer bounds add two tiles per side; with 16-pixel tiles that is a 32-pixel margin.
      outerBounds[0] = viewBounds[0] - (map.tileWidth() << 1);
      outerBounds[1] = viewBounds[1] - (map.tileHeight() << 1);
      outerBounds[2] = viewBounds[2] + (map.tileWidth() << 1);
      outerBounds[3] = viewBounds[3] + (map.tileHeight() << 1);
   }

   /**
    * Moves the camera for the focus mode: 1 follows through the map's own follow, 3 snaps the
    * scroll to the camera, and 0 leaves it alone, as after a fall off the map.
    */
   private void followFocus(Sprite2 sprite) {
      switch(focusMode) {
      case 1:
         this.refocus();
         map.follow(sprite.x(), sprite.y(), true, true, sprite.facing(2));
         return;
      case 3:
         this.refocus();
         map.scrollBy(cameraX - Viewport.scrollX(), cameraY - Viewport.scrollY());
         break;
      default:
         break;
      }
   }

   /**
    * Ends a sprite's fall: no horizontal speed, marked as landed, bounds refreshed.
    */
   private static void stopSprite(Sprite2 sprite) {
      sprite.setDx(0);
      sprite.setLanded(true);
      sprite.updateBounds();
   }

   /**
    * Ends climbing; updatePlayer then switches a player in action 12 back to idle.
    */
   private static void stopClimbing(Sprite2 sprite) {
      sprite.setClimbing(false);
      sprite.updateBounds();
   }

   /**
    * Tiles that stop downward motion: ground 1 to 3, slopes 4 to 11 and ladder ends 31 and 32;
    * code 99 is handled separately as ceiling or wall.
    */
   private static boolean isSolid(int tile) {
      switch(tile) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 31:
      case 32:
         return true;
      default:
         return false;
      }
   }

   /**
    * Slope codes whose surface moves inside the tile; moveSprite and moveBullet give each its own
    * surface rule.
    */
   private static boolean isSlope(int tile) {
      switch(tile) {
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         return true;
      default:
         return false;
      }
   }

   /**
    * Ladder codes; movePlayer and handleIdleKeys refuse to climb up from 32 or down from 31.
    */
   private static boolean isLadder(int tile) {
      switch(tile) {
      case 31:
      case 32:
      case 33:
         return true;
      default:
         return false;
      }
   }

   /**
    * Counts ticks since the last key press; pushKey resets it.
    */
   public final void countTick() {
      ++this.keyCounter;
   }

   /**
    * Records a key press: after more than 5 ticks without a press the history is wiped to the
    * empty value, otherwise it shifts one place left; presses at ticks 0 and 3 stack, a press at
    * tick 10 starts a new history.
    */
   public final void pushKey(int key) {
      if(this.keyCounter > 5) {
         for(int i = 0; i < this.keyHistory.length; ++i) {
            this.keyHistory[i] = 268435455;
         }
      } else {
         for(int i = 0; i < this.keyHistory.length - 1; ++i) {
            this.keyHistory[i] = this.keyHistory[i + 1];
         }
      }
      this.keyHistory[this.keyHistory.length - 1] = key;
      this.keyCounter = 0;
   }

   /**
    * Handles boss events and returns true when the event was used: event 16 on level 3 and event
    * 18 on level 4, with arg 2 starting a script, 3 acknowledged, and 4 ending the fight.
    */
   public static boolean handleBossEvent(int event, int arg) {
      switch(event) {
      case 16:
         switch(level) {
         case 3:
            switch(arg) {
            case 2:
               screen.runScript(1, true);
               return true;
            case 3:
               return true;
            case 4:
               // Beating the level 3 boss moves on to the next scene, or the win state after the
               // last one.
               setBossBeaten(true);
               instance.nextScene();
               return true;
            default:
               return false;
            }
         default:
            return false;
         }
      case 18:
         switch(level) {
         case 4:
            switch(arg) {
            case 2:
               screen.runScript(2, true);
               return true;
            case 3:
               return true;
            case 4:
               // Beating the level 4 boss reopens scrolling to the map's right edge and finishes
               // the level.
               Viewport.setLimits(Viewport.minX(), map.width());
               showBossBar = false;
               setBossBeaten(true);
               finishLevel();
               return true;
            default:
               return false;
            }
         default:
            return false;
         }
      default:
         break;
      }
      return false;
   }

   public final void idle() {
   }

   public static Player getPlayer() {
      return player;
   }

   /**
    * Reads the three slot bytes from save key 113, indexes 0 to 2.
    */
   public final void loadSaveHeader() {
      for(int i = 0; i < 3; ++i) {
         this.saveSlots[i] = (byte)GameCore.readSaveValue(113, i);
      }
   }

   /**
    * Ignores calls when the flags are gone or the id is outside 1 to 20.
    */
   private void setTipFlag(int id, int value) {
      if(this.tipFlags == null) {
         return;
      }
      if(id >= 1 && id <= 20) {
         this.tipFlags[id] = (byte)value;
      }
   }

   /**
    * True when no slot byte is above 0.
    */
   public final boolean hasNoSave() {
      for(int i = 0; i < 3; ++i) {
         if(this.saveSlots[i] > 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * Loads the saved game from slot 0 and reloads its level and scene with loading kind 4, so the
    * saved position and flags are kept.
    */
   public final void loadGame() {
      // Stores slot 0 under key 113 index 3, which loading kind 4 reads back when the load
      // finishes.
      GameCore.writeSaveValue(0, 113, 3);
      this.loadState(0);
      setScroll(1);
      byte stageKind = 4;
      // level and scene come from the loadState call just above, so it must run first.
      this.mapId = DataTables.readMapPack(level);
      this.sceneId = DataTables.readFirstScene(level) + scene;
      this.entrance = -1;
      saveX = -1;
      saveY = -1;
      bannerTime = 0;
      GameCore.randomRange(160, 320);
      if(scene == 0) {
         playTime = 0;
      }
      if(scene == 0 && player != null && stageKind != 4) {
         player.setHp(player.maxHp());
      }
      // With kind 4 the flags are not cleared and the player is not moved to an entrance.
      this.setStage(stageKind);
      GameScreen.playMusic(6);
   }

   /**
    * Clears progress flags, the level, tips and the player for a new game; the map and loaded
    * tables are kept.
    */
   public final void resetGame() {
      finished = false;
      showBossBar = false;
      bossBeaten = false;
      bannerTime = 0;
      level = 0;
      this.tipFlags = null;
      this.tipFlags = new byte[20];
      player = null;
      player = new Player();
   }

   /**
    * Reads every saved field for the slot; each value has its own save key, with the slot number
    * as the index.
    */
   private void loadState(int slot) {
      GameScreen.loadSettings();
      bossBeaten = GameCore.readSaveValue(1201, slot) == 1;
      playTime = GameCore.readSaveValue(3828, slot);
      player.setX(GameCore.readSaveValue(4084, slot));
      player.setY(GameCore.readSaveValue(4340, slot));
      saveX = GameCore.readSaveValue(4596, slot);
      saveY = GameCore.readSaveValue(4852, slot);
      player.setLives(GameCore.readSaveValue(5108, slot));
      player.speedLevel = GameCore.readSaveValue(5364, slot);
      player.setMaxHp(GameCore.readSaveValue(5620, slot));
      player.setHp(GameCore.readSaveValue(5876, slot));
      player.power = GameCore.readSaveValue(6132, slot);
      player.armor = GameCore.readSaveValue(6388, slot);
      player.restored = true;
      level = GameCore.readSaveValue(6708, slot);
      scene = GameCore.readSaveValue(6964, slot);
      level = GameCore.readSaveValue(6708, slot);
      // Tip and story flags are stored four indexes apart per entry; slot 0, entry 3 uses index
      // 12, matching saveState's i << 2.
      for(int i = 0; i < 20; ++i) {
         this.setTipFlag(i, GameCore.readSaveValue(9009, (i << 2) + slot));
      }
      for(int i = 0; i < 40; ++i) {
         flags[i] = GameCore.readSaveValue(1265, (i << 2) + slot);
      }
   }

   public static boolean isDemo() {
      return false;
   }

   /**
    * Starts play from levelTable row 0: the map pack of level 5 and its first scene plus 1, with
    * entrance -1.
    */
   public final void startLevel() {
      GameScreen.playMusic(6);
      scroll = 1;
      phase = 0;
      this.enterLevel(DataTables.readMapPack(levelTable[0][0]), DataTables.readFirstScene(levelTable[0][0]) + levelTable[0][1], -1);
   }

   /**
    * Builds a fresh platform for each object of code 13 or 18, so calling it again puts every
    * platform back at its start.
    */
   private static void spawnPlatforms() {
      if(platformCount <= 0) {
         return;
      }
      platforms = new Monster[platformCount];
      int[][] objects = map.objects();
      int count = 0;
      for(int i = 0; i < map.objectCount(); ++i) {
         if(objects[i][2] == 13 || objects[i][2] == 18) {
            int mode = 0;
            int param = 0;
            switch(objects[i][2]) {
            case 13:
               // A code-13 parameter holds a mode in its thousands and a value below; 2015 gives
               // mode 2 with range 15, and mode 1 takes the value as a parameter.
               mode = objects[i][3] / 1000;
               param = objects[i][3] % 1000;
               break;
            case 18:
               mode = 1;
               param = 0;
               break;
            default:
               break;
            }
            platforms[count] = new Monster();
            // The mode is also stored as the platform's direction.
            platforms[count].setDirection(mode);
            platforms[count].setType(objects[i][4] + 1);
            switch(mode) {
            case 1:
               platforms[count].setParam(param);
               break;
            case 2:
               platforms[count].setRange(param);
               break;
            default:
               break;
            }
            platforms[count].setPosition(objects[i][0] + platforms[count].spawnOffsetX(), objects[i][1] + platforms[count].spawnOffsetY());
            platforms[count].setAction(2);
            ++count;
         }
      }
   }

   /**
    * Fires triggers for every active trap the player touches while not dying: exits move to the
    * next scene, script triggers run scripts, and damage zones hurt.
    */
   public final void checkTraps(boolean skip) {
      if(skip) {
         return;
      }
      if(traps == null) {
         return;
      }
      for(int i = 0; i < traps.length; ++i) {
         if(traps[i] != null && traps[i].isActive() && player.touches(traps[i]) && !player.isAction(18)) {
            // Exit traps with a variant of 0 or more advance the scene; after the level's last
            // scene the scene wraps to 0 and the win state is requested.
            if(traps[i].hasType(1)) {
               int tag;
               if((tag = traps[i].variant) >= 0) {
                  System.out.println(new StringBuffer().append("level=").append(level).append(", scene=").append(scene).append("/").append(sceneCounts[level]).toString());
                  if(++scene >= sceneCounts[level]) {
                     scene = 0;
                     this.requestState(8);
                     return;
                  }
                  this.enterLevel(DataTables.readMapPack(level), DataTables.readFirstScene(level) + scene, 1);
                  return;
               }
               // Tags -51, -41 and -15 to -11 are skipped during cutscenes, and -41 deactivates
               // itself when it fires so it fires only once.
               switch(tag) {
               case -51:
                  if(!screen.inCutscene) {
                     break;
                  }
                  continue;
               case -41:
                  if(!screen.inCutscene) {
                     traps[i].setActive(false);
                     break;
                  }
                  continue;
               case -15:
                  if(screen.inCutscene) {
                     continue;
                  }
                  break;
               case -14:
                  if(screen.inCutscene) {
                     continue;
                  }
                  break;
               case -13:
                  if(screen.inCutscene) {
                     continue;
                  }
                  break;
               case -12:
                  if(screen.inCutscene) {
                     continue;
                  }
                  break;
               case -11:
                  if(screen.inCutscene) {
                     continue;
                  }
                  break;
               default:
                  break;
               }
               // Any tag from -999 to -1 ends the scan here without running a script.
               if(tag > -1000) {
                  return;
               }
               if(!screen.inCutscene) {
                  if(traps[i].isActive()) {
                     // The script number is the last three digits of the tag: -1023 runs script
                     // 23, while -1999 moves to the next scene.
                     int script;
                     // script 999 means "go to the next scene"
                     if((script = Math.abs(tag % 1000)) == 999) {
                        instance.nextScene();
                        return;
                     }
                     screen.runScript(script, true);
                     return;
                  }
                  return;
               }
            } else if(traps[i].hasType(11) && player.invincible() <= 0 && !player.isAction(18)) {
               // Damage zones take 1 hp per tick while touched, unless the player is invincible.
               player.hurt(-1);
            }
         }
      }
   }

   /**
    * Moves an auto-walking sprite: an idle one becomes walking, and only walking sprites get
    * speed, horizontal from moveSpeed or vertical from climbSpeed for directions 3 and 4.
    */
   private static void walkSprite(Sprite2 sprite) {
      int climb = sprite.climbSpeed();
      int dir = sprite.direction();
      if(sprite.isAction(1)) {
         switch(dir) {
         case 1:
         case 2:
            sprite.setAction(2);
            break;
         default:
            break;
         }
      }
      switch(sprite.action()) {
      case 1:
         sprite.setAction(2);
         break;
      case 2:
         break;
      default:
         return;
      }
      int speed = sprite.moveSpeed();
      switch(sprite.direction()) {
      case 1:
         sprite.setDx(-speed);
         return;
      case 2:
         sprite.setDx(speed);
         return;
      case 3:
         sprite.setDy(-climb);
         return;
      case 4:
         sprite.setDy(climb);
         break;
      default:
         break;
      }
   }

   /**
    * Sets the player's speed for a move in a direction, based on its action and the tile under it;
    * some cases hand off to steerSprite for slopes or start a fall.
    */
   private void movePlayer(int dir) {
      int speed = 0;
      // On the ground, the first press toward the other side only turns the player; in a jump or
      // double jump it turns and moves at once.
      if(!player.facing(dir) && !player.isAction(3) && !player.isAction(4)) {
         player.setDirection(dir);
         return;
      }
      // From idle, left or right starts walking, while up or down start climbing only on a ladder
      // tile that is not already the end in that direction.
      if(player.isAction(1)) {
         switch(dir) {
         case 1:
         case 2:
            player.setAction(2);
            break;
         case 3:
            if(!isLadder(Viewport.tileUnder(player, 0, 0))) {
               return;
            }
            if(Viewport.tileUnder(player, 0, 0) == 32) {
               return;
            }
            player.setAction(12);
            break;
         case 4:
            if(!isLadder(Viewport.tileUnder(player, 0, 0))) {
               return;
            }
            if(Viewport.tileUnder(player, 0, 0) == 31) {
               return;
            }
            player.setAction(12);
            break;
         default:
            break;
         }
      }
      // Action 100 keeps its direction so it can slow down before turning.
      if(!player.isAction(100)) {
         player.setDirection(dir);
      }
      if(player.riding) {
         speed = 5;
      } else {
         switch(player.action()) {
         case 2:
         case 6:
            // Walking picks speed from the tile under the player.
            switch(Viewport.tileUnder(player, 0, 0)) {
            // Walking off into empty space (-1) moves 5 pixels forward and starts a fall at speed
            // 7.
            case -1:
               player.setX(player.x() + (dir == 2 ? 5 : -5));
               player.updateBounds();
               player.setAction(3);
               player.setDy(0);
               speed = 7;
               break;
            case 1:
            case 2:
               speed = 5;
               // On flat ground, if the point 5 pixels ahead is empty the player starts falling
               // with a 3-pixel nudge forward and 1 down, and moves at speed 3.
               if(Viewport.tileUnder(player, dir == 2 ? 5 : -5, 0) == -1) {
                  player.setAction(3);
                  player.setDy(0);
                  player.setX(player.x() + (dir == 2 ? 3 : -3));
                  player.setY(player.y() + 1);
                  speed = 3;
               }
               break;
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
               // Walking on a slope steers along it at a step of 10 times table entry 45 divided
               // by 1000; an entry of 500 gives 5.
               steerSprite(player, 10 * GameCore.getTableEntry(45) / 1000);
               return;
            case 31:
            case 32:
               speed = 5;
               break;
            default:
               break;
            }
            break;
         // Airborne actions 3, 4 and 7 move at 5, action 10 at 3.
         case 3:
         case 4:
         case 7:
            speed = 5;
            break;
         case 10:
            speed = 3;
            break;
         // Climbing picks a vertical move from the ladder code and facing: 1 and 2 move 5 pixels
         // up or down, while 3 and 4 move toward the row's ground line and stop climbing on
         // reaching it.
         case 12: {
            int climbDir = -1;
            switch(Viewport.tileUnder(player, 0, 0)) {
            case 31:
               if(player.facing(3)) {
                  climbDir = 1;
                  break;
               }
               climbDir = 4;
               break;
            case 32:
               if(!player.facing(4)) {
                  climbDir = 3;
                  break;
               }
               climbDir = 2;
               break;
            case 33:
               if(player.facing(3)) {
                  climbDir = 1;
                  break;
               }
               climbDir = 2;
               break;
            default:
               break;
            }
            int row = player.y() / map.tileHeight();
            switch(climbDir) {
            case 1:
               player.setDy(-5);
               return;
            case 2:
               player.setDy(5);
               return;
            case 3:
               // Stops climbing once within 5 pixels of the ground line; tile height 16, offset 4
               // and row 3 put the line at 60, so y 63 snaps to 60.
               if(player.y() - 5 <= (row + 1) * map.tileHeight() - map.groundOffset()) {
                  player.setY((row + 1) * map.tileHeight() - map.groundOffset());
                  stopClimbing(player);
                  return;
               }
               player.setDy(-5);
               return;
            case 4:
               if(player.y() + 5 >= (row + 1) * map.tileHeight() - map.groundOffset()) {
                  player.setY((row + 1) * map.tileHeight() - map.groundOffset());
                  stopClimbing(player);
                  return;
               }
               player.setDy(5);
               break;
            default:
               break;
            }
            return;
         }
         // Action 99 speeds up by 1 per call; on flat ground at 10 or more it drops to 5 and
         // walks, on slopes at 5 or more it walks at 5.
         case 99:
            switch(Viewport.tileUnder(player, 0, 0)) {
            case 1:
            case 2:
               if(Math.abs(player.dx()) < 10) {
                  speed = Math.abs(player.dx()) + 1;
               } else {
                  speed = 5;
                  player.setAction(2);
               }
               if(Viewport.tileUnder(player, dir == 2 ? speed : -speed, 0) == -1) {
                  player.setAction(3);
                  player.setDy(0);
               }
               break;
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11: {
               int step;
               if(Math.abs(player.dx()) == Math.abs(player.dy())) {
                  if(Math.abs(player.dx()) < 5) {
                     step = Math.abs(player.dx()) + 1;
                  } else {
                     step = 5;
                     player.setAction(2);
                  }
               } else if(Math.max(Math.abs(player.dx()), Math.abs(player.dy())) < 5) {
                  step = Math.max(Math.abs(player.dx()), Math.abs(player.dy())) + 1;
               } else {
                  step = 5;
                  player.setAction(2);
               }
               steerSprite(player, step);
               return;
            }
            default:
               break;
            }
            break;
         // Action 100 slows down: with no direction the speed drops by 1 until idle, pressing the
         // facing side goes back to 99, and pressing the other side drops by 2 and turns once the
         // speed reaches 0.
         case 100:
            switch(Viewport.tileUnder(player, 0, 0)) {
            case 1:
            case 2:
               if(dir == 0) {
                  if(Math.abs(player.dx()) > 0) {
                     speed = Math.abs(player.dx()) - 1;
                  } else {
                     player.setAction(1);
                  }
               } else if(player.facing(dir)) {
                  player.setAction(99);
               } else if(Math.abs(player.dx()) > 0 && (speed = Math.abs(player.dx()) - 2) <= 0) {
                  player.setDirection(dir);
                  player.setAction(99);
               }
               if(Viewport.tileUnder(player, dir == 2 ? speed : -speed, 0) == -1) {
                  player.setAction(3);
                  player.setDy(0);
               }
               break;
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
               if(dir == 0) {
                  if(Math.abs(player.dx()) == Math.abs(player.dy())) {
                     if(Math.abs(player.dx()) > 0) {
                        speed = Math.abs(player.dx()) - 1;
                     } else {
                        player.setAction(1);
                     }
                  } else if(Math.max(Math.abs(player.dx()), Math.abs(player.dy())) > 0) {
                     speed = Math.max(Math.abs(player.dx()), Math.abs(player.dy())) - 1;
                  } else {
                     player.setAction(1);
                  }
               } else if(player.facing(dir)) {
                  player.setAction(99);
               } else if(Math.abs(player.dx()) == Math.abs(player.dy())) {
                  if(Math.abs(player.dx()) > 0 && (speed = Math.abs(player.dx()) - 2) <= 0) {
                     player.setDirection(dir);
                     player.setAction(99);
                  }
               } else if(Math.max(Math.abs(player.dx()), Math.abs(player.dy())) > 0 && (speed = Math.max(Math.abs(player.dx()), Math.abs(player.dy())) - 2) <= 0) {
                  player.setDirection(dir);
                  player.setAction(99);
               }
               steerSprite(player, speed);
               return;
            default:
               break;
            }
            break;
         // Action 101 hands flat-ground speed to the slow-down action 100; on slopes it speeds up
         // to 7, then drops to 3 and walks.
         case 101:
            switch(Viewport.tileUnder(player, 0, 0)) {
            case 1:
            case 2:
               speed = Math.abs(player.dx());
               player.setAction(100);
               break;
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11: {
               int step;
               if(Math.abs(player.dx()) == Math.abs(player.dy())) {
                  if(Math.abs(player.dx()) < 7) {
                     step = Math.abs(player.dx()) + 1;
                  } else {
                     step = 3;
                     player.setAction(2);
                  }
               } else if(Math.max(Math.abs(player.dx()), Math.abs(player.dy())) < 7) {
                  step = Math.max(Math.abs(player.dx()), Math.abs(player.dy())) + 1;
               } else {
                  step = 3;
                  player.setAction(2);
               }
               steerSprite(player, step);
               return;
            }
            default:
               break;
            }
            break;
         default:
            return;
         }
      }
      // Applies the speed by direction, left being 1 and right 2; up and down clear vertical speed
      // instead.
      switch(player.direction()) {
      case 1:
         player.setDx(-speed);
         break;
      case 2:
         player.setDx(speed);
         break;
      case 3:
         player.setDy(0);
         break;
      case 4:
         player.setDy(0);
         break;
      default:
         break;
      }
      player.updateBounds();
   }

   /**
    * Sets dx and dy so a sprite walking on a slope tile stays on its surface; the tile code and
    * facing choose one of six movements.
    */
   private static void steerSprite(Sprite2 sprite, int step) {
      int slope = -1;
      // Cases 1 to 4 follow a 45-degree diagonal (up-right, down-left, down-right, up-left), 5
      // rises and 6 falls horizontally toward the ground line on partial tiles.
      switch(Viewport.tileUnder(sprite, 0, 0)) {
      case 4:
         if(sprite.facing(1)) {
            slope = 2;
            break;
         }
         slope = 1;
         break;
      case 6:
         if(sprite.facing(1)) {
            slope = 4;
            break;
         }
         slope = 3;
         break;
      case 8:
         if(!sprite.facing(1)) {
            slope = 1;
            break;
         }
         slope = 6;
         break;
      case 9:
         if(sprite.facing(1)) {
            slope = 2;
            break;
         }
         slope = 5;
         break;
      case 10:
         if(sprite.facing(1)) {
            slope = 5;
            break;
         }
         slope = 3;
         break;
      case 11:
         if(sprite.facing(1)) {
            slope = 4;
            break;
         }
         slope = 6;
         break;
      default:
         break;
      }
      // Distances are measured from the corners of the tile the sprite stands in.
      int col = sprite.x() / map.tileWidth();
      int row = sprite.y() / map.tileHeight();
      int tileLeft = col * map.tileWidth();
      int tileTop = row * map.tileHeight();
      switch(slope) {
      case 1: {
         int tileBottom = tileTop + map.tileHeight();
         // On the diagonal, equal distances give a full step each way; tile left 32, bottom 48 and
         // position (36, 44) give dx = step, dy = -step, while (38, 44) is 2 pixels ahead, so dx =
         // step - 2 pulls it back.
         if(Math.abs(sprite.x() - tileLeft) == Math.abs(sprite.y() - tileBottom)) {
            sprite.setDx(step);
            sprite.setDy(-step);
         } else if(Math.abs(sprite.x() - tileLeft) > Math.abs(sprite.y() - tileBottom)) {
            sprite.setDx(step - (Math.abs(sprite.x() - tileLeft) - Math.abs(sprite.y() - tileBottom)));
            sprite.setDy(-step);
         } else {
            sprite.setDx(step);
            if(Math.abs(sprite.x() - tileLeft) + step < Math.abs(sprite.y() - tileBottom)) {
               sprite.setDy(0);
            } else {
               sprite.setDy(Math.abs(sprite.y() - tileBottom) - Math.abs(sprite.x() - tileLeft) - step);
            }
         }
         // Landing exactly on a tile corner moves the sprite one more pixel along the slope, so
         // the result never sits on a corner.
         if((sprite.x() + sprite.dx()) % map.tileWidth() == 0 && (sprite.y() + sprite.dy()) % map.tileHeight() == 0) {
            sprite.setDx(sprite.dx() + 1);
            sprite.setDy(sprite.dy() - 1);
            return;
         }
         break;
      }
      // Mirror of case 1: moving left and down, measured from the tile's right and top edges.
      case 2: {
         int tileRight = tileLeft + map.tileWidth();
         if(Math.abs(sprite.x() - tileRight) == Math.abs(sprite.y() - tileTop)) {
            sprite.setDx(-step);
            sprite.setDy(step);
         } else if(Math.abs(sprite.x() - tileRight) > Math.abs(sprite.y() - tileTop)) {
            sprite.setDx(Math.abs(sprite.x() - tileRight) - Math.abs(sprite.y() - tileTop) - step);
            sprite.setDy(step);
         } else {
            sprite.setDx(-step);
            if(Math.abs(sprite.x() - tileRight) + step < Math.abs(sprite.y() - tileTop)) {
               sprite.setDy(0);
            } else {
               sprite.setDy(step - (Math.abs(sprite.y() - tileTop) - Math.abs(sprite.x() - tileRight)));
            }
         }
         if((sprite.x() + sprite.dx()) % map.tileWidth() == 0 && (sprite.y() + sprite.dy()) % map.tileHeight() == 0) {
            sprite.setDx(sprite.dx() - 1);
            sprite.setDy(sprite.dy() + 1);
            return;
         }
         break;
      }
      // Diagonal down and to the right, measured from the tile's left and top edges.
      case 3:
         if(Math.abs(sprite.x() - tileLeft) == Math.abs(sprite.y() - tileTop)) {
            sprite.setDx(step);
            sprite.setDy(step);
            return;
         }
         if(Math.abs(sprite.x() - tileLeft) > Math.abs(sprite.y() - tileTop)) {
            sprite.setDx(step - (Math.abs(sprite.x() - tileLeft) - Math.abs(sprite.y() - tileTop)));
            sprite.setDy(step);
            return;
         }
         sprite.setDx(step);
         if(Math.abs(sprite.x() - tileLeft) + step < Math.abs(sprite.y() - tileTop)) {
            sprite.setDy(0);
            return;
         }
         sprite.setDy(step - (Math.abs(sprite.y() - tileTop) - Math.abs(sprite.x() - tileLeft)));
         return;
      // Diagonal up and to the left, measured from the tile's right and bottom edges.
      case 4: {
         int tileRight = tileLeft + map.tileWidth();
         int tileBottom = tileTop + map.tileHeight();
         if(Math.abs(sprite.x() - tileRight) == Math.abs(sprite.y() - tileBottom)) {
            sprite.setDx(-step);
            sprite.setDy(-step);
            return;
         }
         if(Math.abs(sprite.x() - tileRight) > Math.abs(sprite.y() - tileBottom)) {
            sprite.setDx(Math.abs(sprite.x() - tileRight) - Math.abs(sprite.y() - tileBottom) - step);
            sprite.setDy(-step);
            return;
         }
         sprite.setDx(-step);
         if(Math.abs(sprite.x() - tileRight) + step < Math.abs(sprite.y() - tileBottom)) {
            sprite.setDy(0);
            return;
         }
         sprite.setDy(Math.abs(sprite.y() - tileBottom) - Math.abs(sprite.x() - tileRight) - step);
         return;
      }
      // Rises at most to the ground line; tile height 16, offset 4, bottom 48, y 46 and step 3
      // give dy = 2 - 4 = -2, ending at 44.
      case 5: {
         int tileBottom = tileTop + map.tileHeight();
         sprite.setDx(sprite.facing(1) ? -step : step);
         if(Math.abs(sprite.y() - tileBottom) + step < map.groundOffset()) {
            sprite.setDy(-step);
            return;
         }
         sprite.setDy(Math.abs(sprite.y() - tileBottom) - map.groundOffset());
         return;
      }
      // Falls at most to the ground line; tile top 32 and step 5 give dy 5 from y 36, but dy 4
      // from y 40, ending at 44.
      case 6:
         sprite.setDx(sprite.facing(1) ? -step : step);
         if(Math.abs(sprite.y() - tileTop) + step < map.tileHeight() - map.groundOffset()) {
            sprite.setDy(step);
            return;
         }
         sprite.setDy(map.tileHeight() - map.groundOffset() - Math.abs(sprite.y() - tileTop));
         break;
      default:
         break;
      }
   }

   /**
    * Puts the player back at the last ground position with fresh platforms and snaps the camera
    * there before returning to follow mode.
    */
   public final void restoreCheckpoint() {
      GameScreen.revived = false;
      spawnPlatforms();
      player.setLanded(true);
      player.setPosition(this.checkpointX, this.checkpointY);
      player.setLanded(true);
      this.setFocus(player, true);
      this.followFocus(player);
      centerCamera(player.x(), player.y());
      map.scrollBy(cameraX - Viewport.scrollX(), cameraY - Viewport.scrollY());
      this.setFocus(player, false);
   }

   /**
    * Runs one tick of player logic: falling off the map, checkpoint recording, scripted walking,
    * per-action motion and gravity, respawn after death, and pruning of off-screen bullets.
    */
   public final void updatePlayer(boolean skip) {
      if(skip) {
         return;
      }
      // Falling below the map kills the player: with lives left it enters the dying action with
      // the camera frozen, otherwise the game ends through the menu online or the lose state
      // offline.
      if(player.y() - player.height > map.height() && !player.isAction(18)) {
         if(player.lives() > 0) {
            player.setHp(0);
            player.setAction(18);
            focusMode = 0;
            return;
         }
         player.setHp(0);
         if(GameScreen.onlineMode) {
            screen.menuState = 4;
            GameScreen.playMusic(115);
            screen.returnToMenu();
            return;
         }
         this.requestState(9);
         return;
      }
      player.updateBounds();
      // Only firm ground, slopes and ladder ends update the checkpoint, so a restore does not land
      // on other tiles.
      if(player.onGround()) {
         switch(Viewport.tileUnder(player, 0, 0)) {
         case 1:
         case 4:
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
         case 31:
         case 32:
            this.checkpointX = player.x();
            this.checkpointY = player.y();
            break;
         default:
            break;
         }
      }
      // A scripted walk ends within 10 pixels of the target, snapping there and releasing the
      // script.
      if(player.autoWalk) {
         this.movePlayer(player.direction());
         if(Math.abs(player.x() - targetX) < 10) {
            player.setX(targetX);
            player.autoWalk = false;
            player.setAction(1);
            screen.releaseScript();
            screen.setScriptMode(0);
         }
      }
      switch(player.action()) {
      case 1:
         if(screen.inCutscene) {
            player.anim().setStepIndex(0);
         }
         break;
      // Jumping applies gravity of 4 per tick, skipping the first falling tick; a jump at -20 then
      // goes -16, -12 and so on.
      case 3:
         if(player.onGround()) {
            player.setAction(1);
            break;
         }
         if(player.falling) {
            player.setDy(player.dy() + 4);
         } else {
            player.falling = true;
         }
         moveSprite(player);
         break;
      case 4:
         if(player.onGround()) {
            player.setAction(1);
            break;
         }
         // With a double jump left, the kick to -16 comes once the player is descending faster
         // than 4 per tick.
         if(player.canDoubleJump && player.dy() > 4) {
            player.setDy(-16);
            player.canDoubleJump = false;
            player.anim().setStepIndex(2);
         } else if(player.falling) {
            player.setDy(player.dy() + 4);
         } else {
            player.falling = true;
         }
         moveSprite(player);
         break;
      case 6:
         this.movePlayer(player.direction());
         break;
      // Action 10 falls slowly, gaining 1 per tick.
      case 10:
         if(player.onGround()) {
            player.setAction(1);
            break;
         }
         if(player.falling) {
            player.setDy(player.dy() + 1);
         } else {
            player.falling = true;
         }
         moveSprite(player);
         break;
      // When its animation ends, action 11 launches the player away from its facing at dx 10 and
      // dy -16.
      case 11:
         if(player.anim().isDone()) {
            player.setAction(3);
            player.setDirection(player.facing(1) ? 2 : 1);
            player.setDx(player.facing(1) ? -10 : 10);
            player.setDy(-16);
         }
         break;
      case 12:
         if(!player.isClimbing()) {
            player.setAction(1);
         }
         break;
      // Action 17 stops on the ground until its animation ends; in the air it falls with gravity 2
      // and switches to a jump when the animation ends.
      case 17:
         if(player.onGround()) {
            player.setDx(0);
            player.setDy(0);
            if(player.anim().isDone()) {
               player.setAction(1);
            }
            break;
         }
         if(player.anim().isDone()) {
            player.setAction(3);
         }
         player.setDy(player.dy() + 2);
         moveSprite(player);
         break;
      // Dying waits for its animation, falling with gravity 2 if airborne, then either respawns
      // with one life fewer or ends the game.
      case 18: {
         boolean done = false;
         if(player.onGround()) {
            player.setDx(0);
            player.setDy(0);
            if(player.anim().isDone()) {
               done = true;
            }
         } else {
            if(player.anim().isDone()) {
               done = true;
            }
            player.setDy(player.dy() + 2);
            moveSprite(player);
         }
         if(done) {
            if(player.lives() > 0) {
               player.addLives(-1);
               player.restored = true;
               // A respawned player gets 24 ticks of invincibility and full hp.
               player.setInvincible(24);
               player.setHp(player.maxHp());
               if(player == null) {
                  player = new Player();
               }
               // Outside boss fights the respawn uses the save point, or the object tagged 1 with
               // its feet snapped to the ground line.
               if(!showBossBar) {
                  if(saveX >= 0) {
                     player.setPosition(saveX, saveY);
                  } else {
                     int[] pos = findObjectPos(1);
                     player.setPosition(pos[0] + 8, ((pos[1] + 8) / map.rowHeight() + 1) * map.rowHeight() - map.groundOffset());
                  }
               }
               player.setDirection(2);
               player.setAction(1);
               player.setLanded(true);
               this.setFocus(player, true);
               this.followFocus(player);
               centerCamera(player.x(), player.y());
               map.scrollBy(cameraX - Viewport.scrollX(), cameraY - Viewport.scrollY());
               this.setFocus(player, false);
               // Coins lose their target on respawn, and platforms are rebuilt at their start
               // positions.
               if(coins != null) {
                  for(int i = 0; i < coins.size; ++i) {
                     Coin coin;
                     if(coins != null && (coin = (Coin)coins.get(i)) != null) {
                        coin.setTarget(null);
                     }
                  }
               }
               spawnPlatforms();
               break;
            }
            player.setHp(0);
            if(GameScreen.onlineMode) {
               screen.menuState = 4;
               GameScreen.playMusic(115);
               screen.returnToMenu();
               break;
            }
            this.requestState(9);
         }
         break;
      }
      case 33:
      case 50:
         if(player.anim().isDone()) {
            player.setAction(1);
         }
         break;
      case 36:
      case 51:
         if(player.onGround()) {
            if(player.anim().isDone()) {
               player.setAction(1);
               break;
            }
            player.setDy(0);
            break;
         }
         if(player.anim().isDone()) {
            player.setAction(3);
            player.anim().setStepIndex(1);
            player.falling = true;
         }
         player.setDy(player.dy() + 4);
         moveSprite(player);
         break;
      default:
         break;
      }
      player.animate();
      player.updateBounds();
      if(player.bullets() == null) {
         return;
      }
      // Bullets are held in a packed array, so the scan stops at the first empty slot.
      for(int i = 0; i < player.bullets().length && player.bullets()[i] != null; ++i) {
         if(!Sprite2.isOnScreen(player.bullets()[i])) {
            player.removeBullet(i);
         }
      }
   }

   /**
    * Updates every trap; trap types 21 and 22 also act as save points when the player stands on
    * firm ground inside them.
    */
   public static void updateTraps(boolean skip) {
      if(skip) {
         return;
      }
      if(traps == null) {
         return;
      }
      for(int i = 0; i < traps.length; ++i) {
         if(traps[i] != null) {
            switch(traps[i].type) {
            case 21:
            case 22:
               // The saved respawn takes the trap's x and the player's current y.
               if(traps[i].touches(player) && player.onGround()) {
                  switch(Viewport.tileUnder(player, 0, 0)) {
                  case 1:
                  case 4:
                  case 6:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 31:
                  case 32:
                     saveX = traps[i].x();
                     saveY = player.y();
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }
            traps[i].update();
         }
      }
   }

   /**
    * Ticks every platform; runs before the player so riders see this tick's platform position.
    */
   public static void updatePlatforms(boolean skip) {
      if(skip) {
         return;
      }
      if(platforms == null) {
         return;
      }
      for(int i = 0; i < platforms.length; ++i) {
         if(platforms[i] != null) {
            platforms[i].tick();
         }
      }
   }

   /**
    * Updates each coin: a scripted walk until within 10 pixels of its target, otherwise idle or
    * walking behaviour; then prunes its off-screen bullets.
    */
   public final void updateCoins(SpriteList list, boolean skip) {
      if(skip) {
         return;
      }
      if(list == null) {
         return;
      }
      for(int i = 0; i < list.size; ++i) {
         Coin coin;
         if((coin = (Coin)list.get(i)) != null) {
            if(coin.autoWalk) {
               walkSprite(coin);
               if(Math.abs(coin.x() - coin.autoTargetX) < 10) {
                  coin.setX(coin.autoTargetX);
                  coin.autoWalk = false;
                  coin.setAction(1);
                  screen.releaseScript();
                  screen.setScriptMode(0);
               }
               coin.tick();
            } else {
               // Coins in or near view target the player, except on level 0; walking coins also
               // get speed from their direction first.
               switch(coin.action()) {
               case 1:
                  if(!coin.inView(0) && !coin.nearView(0)) {
                     break;
                  }
                  switch(level) {
                  case 0:
                     break;
                  default:
                     coin.setTarget(player);
                     break;
                  }
                  break;
               case 2:
                  switch(coin.direction()) {
                  case 1:
                     coin.setDx(-coin.moveSpeed());
                     break;
                  case 2:
                     coin.setDx(coin.moveSpeed());
                     break;
                  default:
                     break;
                  }
                  if(!coin.inView(0) && !coin.nearView(0)) {
                     break;
                  }
                  switch(level) {
                  case 0:
                     break;
                  default:
                     coin.setTarget(player);
                     break;
                  }
                  break;
               default:
                  break;
               }
               coin.tick();
            }
            for(int j = 0; coin.bullets() != null && j < coin.bullets().length && coin.bullets()[j] != null; ++j) {
               if(!Sprite2.isOnScreen(coin.bullets()[j])) {
                  coin.removeBullet(j);
               }
            }
         }
      }
   }

   /**
    * Picks an attack for enemy types 3 to 5 when idle or walking, not busy, in or near view, and
    * the player is inside the scroll limits and the enemy's vertical band; the last digit of a
    * random roll chooses.
    */
   public static void updateEnemy(Enemy enemy) {
      switch(enemy.type) {
      case 3:
         switch(enemy.action()) {
         case 1:
            if(!enemy.isBusy() && (enemy.inView(0) || enemy.nearView(0)) && Enemy.inRange(player.x(), player.y(), Viewport.minX(), enemy.areaY, Viewport.maxX() - Viewport.minX(), enemy.areaHeight)) {
               // Type 3 beyond 80 pixels uses action 13 on digits 7 to 9 and 12 on 0 to 6, so it
               // always acts; within 80 it uses 11 on digits 0 to 5.
               int roll = GameCore.randomRange(0, 999);
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 > 6) {
                  enemy.setAction(13);
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) <= 80 && roll % 10 < 6) {
                  enemy.setAction(11);
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 < 7) {
                  enemy.setAction(12);
               }
            }
            break;
         case 2:
            switch(enemy.direction()) {
            case 1:
               enemy.setDx(-enemy.moveSpeed());
               break;
            case 2:
               enemy.setDx(enemy.moveSpeed());
               break;
            default:
               break;
            }
            if(!enemy.autoWalk && (enemy.inView(0) || enemy.nearView(0)) && !enemy.isBusy() && Enemy.inRange(player.x(), player.y(), Viewport.minX(), enemy.areaY, Viewport.maxX() - Viewport.minX(), enemy.areaHeight)) {
               int roll = GameCore.randomRange(0, 999);
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 > 6) {
                  enemy.setAction(13);
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) <= 80 && roll % 10 < 6) {
                  enemy.setAction(11);
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 < 7) {
                  enemy.setAction(12);
                  return;
               }
            }
            break;
         default:
            break;
         }
         return;
      case 4:
         // Type 4 attacks with action 11 plus randomRange(0, 2) within 60 pixels when idle or 80
         // when walking, and charges with 14 beyond that, each on digits 0 to 5.
         switch(enemy.action()) {
         case 1:
            if(!enemy.isBusy() && (enemy.inView(0) || enemy.nearView(0)) && Enemy.inRange(player.x(), player.y(), Viewport.minX(), enemy.areaY, Viewport.maxX() - Viewport.minX(), enemy.areaHeight)) {
               int roll = GameCore.randomRange(0, 999);
               if(Math.abs(player.x() - enemy.x()) <= 60 && roll % 10 < 6) {
                  enemy.setAction(11 + GameCore.randomRange(0, 2));
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) > 60 && roll % 10 < 6) {
                  enemy.setAction(14);
               }
            }
            break;
         case 2:
            switch(enemy.direction()) {
            case 1:
               enemy.setDx(-enemy.moveSpeed());
               break;
            case 2:
               enemy.setDx(enemy.moveSpeed());
               break;
            default:
               break;
            }
            if(!enemy.autoWalk && (enemy.inView(0) || enemy.nearView(0)) && !enemy.isBusy() && Enemy.inRange(player.x(), player.y(), Viewport.minX(), enemy.areaY, Viewport.maxX() - Viewport.minX(), enemy.areaHeight)) {
               int roll = GameCore.randomRange(0, 999);
               if(Math.abs(player.x() - enemy.x()) <= 80 && roll % 10 < 6) {
                  enemy.setAction(11 + GameCore.randomRange(0, 2));
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 < 6) {
                  enemy.setAction(14);
                  return;
               }
            }
            break;
         default:
            break;
         }
         return;
      // Type 5 uses action 11 within 80 pixels on digits 0 to 5 and action 14 beyond on digits 0
      // to 3.
      case 5:
         switch(enemy.action()) {
         case 1:
            if(!enemy.isBusy() && (enemy.inView(0) || enemy.nearView(0)) && Enemy.inRange(player.x(), player.y(), Viewport.minX(), enemy.areaY, Viewport.maxX() - Viewport.minX(), enemy.areaHeight)) {
               int roll = GameCore.randomRange(0, 999);
               if(Math.abs(player.x() - enemy.x()) <= 80 && roll % 10 < 6) {
                  enemy.setAction(11);
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 < 4) {
                  enemy.setAction(14);
               }
            }
            break;
         case 2:
            switch(enemy.direction()) {
            case 1:
               enemy.setDx(-enemy.moveSpeed());
               break;
            case 2:
               enemy.setDx(enemy.moveSpeed());
               break;
            default:
               break;
            }
            if(!enemy.autoWalk && (enemy.inView(0) || enemy.nearView(0)) && !enemy.isBusy() && Enemy.inRange(player.x(), player.y(), Viewport.minX(), enemy.areaY, Viewport.maxX() - Viewport.minX(), enemy.areaHeight)) {
               int roll = GameCore.randomRange(0, 999);
               if(Math.abs(player.x() - enemy.x()) <= 80 && roll % 10 < 6) {
                  enemy.setAction(11);
                  return;
               }
               if(Math.abs(player.x() - enemy.x()) > 80 && roll % 10 < 4) {
                  enemy.setAction(14);
                  return;
               }
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Updates every enemy: scripted charges and walks first, otherwise AI and bullet pruning only
    * outside cutscenes.
    */
   public final void updateEnemies(boolean skip) {
      if(skip) {
         return;
      }
      if(enemies == null) {
         return;
      }
      for(int i = 0; i < enemies.size; ++i) {
         if(enemies.get(i) != null) {
            Enemy enemy = (Enemy)enemies.get(i);
            // A scripted charge faces the target each tick, holds action 14 at walkSpeed, and ends
            // once closer than one step, snapping to the target and releasing the script.
            if(enemy.walking) {
               int destX = enemy.walkTargetX;
               int step = enemy.walkSpeed;
               if(enemy.x() < destX) {
                  enemy.setDirection(2);
               } else if(enemy.x() > destX) {
                  enemy.setDirection(1);
               }
               if(!enemy.isAction(14)) {
                  enemy.setAction(14);
               }
               switch(enemy.direction()) {
               case 1:
                  enemy.setDx(-step);
                  break;
               case 2:
                  enemy.setDx(step);
                  break;
               default:
                  break;
               }
               enemy.anim().setStepIndex(2);
               if(Math.abs(enemy.x() - enemy.walkTargetX) < enemy.walkSpeed) {
                  enemy.setX(enemy.walkTargetX);
                  enemy.walking = false;
                  enemy.setAction(1);
                  screen.releaseScript();
                  screen.setScriptMode(0);
               }
               enemy.update();
            } else if(enemy.autoWalk) {
               // A scripted walk ends within 10 pixels of the target and releases the script.
               walkSprite(enemy);
               if(Math.abs(enemy.x() - enemy.autoTargetX) < 10) {
                  enemy.setX(enemy.autoTargetX);
                  enemy.autoWalk = false;
                  enemy.setAction(1);
                  screen.releaseScript();
                  screen.setScriptMode(0);
               }
               enemy.update();
            } else if(!screen.inCutscene) {
               // AI runs before the enemy's own update so a newly chosen action applies in the
               // same tick.
               updateEnemy(enemy);
               enemy.update();
               if(enemy.bullets() != null) {
                  for(int j = 0; j < enemy.bullets().length; ++j) {
                     // type 45 falls until it leaves the map; other kinds are dropped once spent
                     if(enemy.bullets()[j] != null && (enemy.bullets()[j].type == 45
                           ? enemy.bullets()[j].y() - enemy.bullets()[j].height > map.height()
                           : enemy.bullets()[j].type != 44 && !Sprite2.isOnScreen(enemy.bullets()[j]) && (enemy.bullets()[j].facing(1)
                                 ? enemy.bullets()[j].x() - enemy.bullets()[j].offsetX < Viewport.left() + Viewport.viewWidth()
                                 : enemy.bullets()[j].x() + enemy.bullets()[j].offsetX > Viewport.left()))) {
                        enemy.removeBullet(j);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Starts a scripted player walk to x; updatePlayer ends it within 10 pixels and releases the
    * script.
    */
   public static void setTargetX(int x, int speed) {
      targetX = x;
      player.walkTo(x, speed);
      if(player.x() < x && !player.facing(2)) {
         player.setDirection(2);
      } else if(player.x() > x && !player.facing(1)) {
         player.setDirection(1);
      }
      player.setAction(2);
   }

   /**
    * Starts a conversation at a 1-based line for count lines; first 3 and count 2 pass indexes 2
    * and 3 to getLine, then the script is held in mode 1 until the panel closes.
    */
   public final void startConversation(int first, int count, int unused) {
      this.conversationLine = first - 1;
      this.conversationEnd = this.conversationLine + count - 1;
      this.menuMode = 1;
      this.showText(this.conversation.getLine(this.conversationLine));
      screen.holdScript();
      screen.setScriptMode(1);
   }

   /**
    * Shows a tip once: it opens only while no message is showing and the player stands or rides,
    * then stops the player and marks the tip as shown.
    */
   public final void showTip(int tip) {
      // Missing flags or an id outside 1 to 20 count as already shown, so nothing opens.
      boolean shown = this.tipFlags == null ? true : (tip >= 1 && tip <= 20 ? this.tipFlags[tip] > 0 : true);
      if(!shown) {
         if(DialogHelper.isVisible() || DialogHelper.isOpening() || DialogHelper.isClosing()) {
            return;
         }
         if(player.onGround() || player.riding) {
            this.lastTip = tip;
            // A player on the ground goes idle; in the air it switches to a fall and loses any
            // upward speed.
            if(player != null && !player.isAction(1)) {
               if(player.onGround()) {
                  player.setAction(1);
               } else if(!player.isAction(3)) {
                  player.setAction(3);
                  player.anim().setStepIndex(1);
                  if(player.dy() < 0) {
                     player.setDy(0);
                  }
               }
            }
            switch(tip) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               // Tips 1 to 15 use hint text at index tip - 1 and are flagged even when that text
               // is missing.
               if(GameText.hints[tip - 1] != null) DialogHelper.openMessage(GameText.hints[tip - 1], -1);
               this.setTipFlag(this.lastTip, 1);
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Shows the banner animation for 24 drawn frames.
    */
   public static void playBanner() {
      bannerTime = 24;
      (banner = new MenuList(true)).setAnimId(60);
      banner.addStep(69, 5);
   }

   public static void setPlayerAction(int action) {
      player.setAction(action);
   }

   public static void setPlayerX(int x) {
      player.setX(x);
   }

   public static void setPlayerY(int y) {
      player.setY(y);
   }

   /**
    * Loads story text id - 1 from table 3, lays it out 108 wide in the 101 pixels left under any
    * banner, and holds the script in mode 2 until renderStory closes it.
    */
   public final void showStory(int id) {
      this.dialog = new TextBox();
      this.dialog.setText(DataTables.getText(3, id - 1));
      if(this.showBanner) {
         this.dialog.layoutText(108, 101 - SlingshotScreen.getImage(82, this.bannerIndex).getHeight() - 20, "\n", "$", false, true);
      } else {
         this.dialog.layoutText(108, 101, "\n", "$", false, true);
      }
      // Page size is the number of 17-pixel lines in 101 pixels, 5.
      this.dialog.pageSize = 101 / (1 + 16);
      screen.holdScript();
      screen.setScriptMode(2);
   }

   public static void showDialog(int mode) {
      screen.setScriptMode(mode);
   }

   /**
    * A width of 0 or less resets scrolling to the whole map.
    */
   public static void setScrollLimits(int x, int width) {
      if(width <= 0) {
         Viewport.setLimits(0, map.width());
         return;
      }
      Viewport.setLimits(x, x + width);
   }

   /**
    * Beating the boss also hides the boss bar; clearing the flag leaves the bar as it is.
    */
   public static void setBossBeaten(boolean value) {
      bossBeaten = value;
      if(value) {
         showBossBar = false;
      }
   }

   /**
    * Setting an enemy's AI mode to 0 also sets its timer to 16; an empty slot is ignored.
    */
   public static void setSpriteAiMode(int id, int mode) {
      if(sprites[id] == null) {
         return;
      }
      if(mode == 0 && sprites[id] instanceof Enemy) {
         sprites[id].setTimer(16);
      }
      sprites[id].aiMode = mode;
   }

   /**
    * Releases the script whether or not the sprite exists.
    */
   public static void setSpriteActive(int id, boolean active) {
      if(sprites[id] == null) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      sprites[id].setActive(active);
      screen.releaseScript();
      screen.setScriptMode(0);
   }

   public static void setSpriteDirection(int id, int direction) {
      if(sprites[id] == null) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      switch(direction) {
      case 1:
      case 2:
         sprites[id].setDirection(direction);
         break;
      default:
         break;
      }
      screen.releaseScript();
      screen.setScriptMode(0);
   }

   /**
    * Walks a scripted sprite toward a leader's position plus an offset; the script is held and
    * stays held on success, but is released if either sprite is missing or the follower is
    * inactive.
    */
   public static void linkSprites(int id, int leader, int offset, int speed) {
      screen.holdScript();
      if(sprites[id] == null) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      if(sprites[leader] == null) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      if(!sprites[id].isActive()) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      sprites[id].followSpeed = speed;
      // The follower turns toward the target point: with the leader facing left at x 200, offset
      // 30 and the follower at 150, 180 < 200 so it faces right.
      switch(sprites[leader].direction()) {
      case 1:
         if(sprites[id].x() + offset < sprites[leader].x()) {
            sprites[id].setDirection(2);
            break;
         }
         if(sprites[id].x() + offset > sprites[leader].x()) {
            sprites[id].setDirection(1);
         }
         break;
      case 2:
         if(sprites[id].x() > sprites[leader].x() + offset) {
            sprites[id].setDirection(1);
            break;
         }
         if(sprites[id].x() < sprites[leader].x() + offset) {
            sprites[id].setDirection(2);
         }
         break;
      default:
         break;
      }
      sprites[id].setAction(2);
      switch(sprites[id].direction()) {
      case 1:
         sprites[id].setDx(-sprites[id].moveSpeed());
         break;
      case 2:
         sprites[id].setDx(sprites[id].moveSpeed());
         return;
      default:
         break;
      }
   }

   /**
    * Walks a scripted sprite toward x at a given speed, holding the script; missing or inactive
    * sprites release it at once.
    */
   public static void setSpriteTarget(int id, int x, int speed) {
      screen.holdScript();
      if(sprites[id] == null) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      if(!sprites[id].isActive()) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      sprites[id].walkTo(x, speed);
      if(sprites[id].x() < x) {
         sprites[id].setDirection(2);
      } else if(sprites[id].x() > x) {
         sprites[id].setDirection(1);
      }
      sprites[id].setAction(2);
      switch(sprites[id].direction()) {
      case 1:
         sprites[id].setDx(-sprites[id].moveSpeed());
         break;
      case 2:
         sprites[id].setDx(sprites[id].moveSpeed());
         return;
      default:
         break;
      }
   }

   public static void setSpriteCharge(int id, int x, int speed) {
      screen.holdScript();
      if(sprites[id] == null) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      if(!sprites[id].isActive()) {
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
      // Only sprites 17 and 18 can charge; for any other id the script is released right away.
      switch(id) {
      case 17:
      case 18:
         sprites[id].walkTargetX = x;
         sprites[id].walkSpeed = speed;
         sprites[id].walking = true;
         if(sprites[id].x() < x) {
            sprites[id].setDirection(2);
         } else if(sprites[id].x() > x) {
            sprites[id].setDirection(1);
         }
         sprites[id].setAction(14);
         switch(sprites[id].direction()) {
         case 1:
            sprites[id].setDx(-speed);
            break;
         case 2:
            sprites[id].setDx(speed);
            return;
         default:
            break;
         }
         return;
      default:
         screen.releaseScript();
         screen.setScriptMode(0);
         return;
      }
   }

   public static void finishLevel() {
      finished = true;
      screen.world.requestState(8);
   }

   /**
    * Moves to the next scene of the level; after the last one the scene wraps to 0 and the win
    * state is requested.
    */
   public final void nextScene() {
      if(++scene >= sceneCounts[level]) {
         scene = 0;
         this.requestState(8);
         return;
      }
      this.enterLevel(DataTables.readMapPack(level), DataTables.readFirstScene(level) + scene, 1);
   }

   /**
    * Jumps to a level and scene with entrance -1 and loading kind 2.
    */
   public final void loadScene(int newLevel, int newScene) {
      level = newLevel;
      scene = newScene;
      this.enterLevel(DataTables.readMapPack(level), DataTables.readFirstScene(level) + scene, -1);
   }

   /**
    * Banner id is 1-based; 0 or less hides the banner, and the subtitle flag is set for any
    * positive value.
    */
   public final void setRoomBanner(int bannerId, int subtitle, int camera) {
      this.hasSubtitle = subtitle > 0;
      this.showBanner = bannerId > 0;
      this.bannerIndex = bannerId - 1;
      if(!this.showBanner) {
         return;
      }
      this.bannerX = 0;
      this.bannerY = 0;
      this.bannerHeight = SlingshotScreen.getImage(82, this.bannerIndex).getHeight();
   }

   /**
    * Loads conversation text id - 1 from table 1 and breaks it into lines for getLine.
    */
   public final void loadConversation(int id) {
      this.conversation.setText(DataTables.getText(1, id - 1));
      this.conversation.breakLine(Integer.MAX_VALUE, 0);
   }

   /**
    * Opens message text from table 2 at index id - 2, so id 5 reads entry 3.
    */
   public final void showMessage(int id, int duration) {
      DialogHelper.openMessage(DataTables.getText(2, id - 1 - 1), duration);
   }

   public final void focusPlayer(boolean fixed) {
      this.setFocus(player, fixed);
   }

   public final void releaseFocus() {
      focusMode = 0;
   }

   /**
    * Saves the game to slot 0: marks the slot used, writes each player and progress field under
    * its own key, adds a timestamp, then flushes settings and records and shows a message.
    */
   public final void saveState() {
      // Key 113 index 3 receives slot 0, read back by loading kind 4.
      GameCore.writeSaveValue(0, 113, 3);
      // A slot byte of 1 marks the slot as holding a save, which hasNoSave checks.
      if(this.saveSlots[0] == 0) {
         this.saveSlots[0] = 1;
      }
      GameCore.writeSaveValue(this.saveSlots[0], 113, 0);
      GameCore.writeSaveValue(bossBeaten ? 1 : 0, 1201, 0);
      GameCore.writeSaveValue(playTime, 3828, 0);
      GameCore.writeSaveValue(player.x(), 4084, 0);
      GameCore.writeSaveValue(player.y(), 4340, 0);
      GameCore.writeSaveValue(saveX, 4596, 0);
      GameCore.writeSaveValue(saveY, 4852, 0);
      GameCore.writeSaveValue(player.lives(), 5108, 0);
      GameCore.writeSaveValue(player.speedLevel, 5364, 0);
      GameCore.writeSaveValue(player.maxHp(), 5620, 0);
      GameCore.writeSaveValue(player.hp(), 5876, 0);
      GameCore.writeSaveValue(player.power, 6132, 0);
      GameCore.writeSaveValue(player.armor, 6388, 0);
      GameCore.writeSaveValue(player.restored ? 1 : 0, 6641, 0);
      GameCore.writeSaveValue(level, 6708, 0);
      GameCore.writeSaveValue(scene, 6964, 0);
      for(int i = 0; i < 20; ++i) {
         // Missing tip flags and index 0 are saved as -1.
         GameCore.writeSaveValue(this.tipFlags == null ? -1 : (i >= 1 && i <= 20 ? this.tipFlags[i] : -1), 9009, i << 2);
      }
      for(int i = 0; i < 40; ++i) {
         GameCore.writeSaveValue(flags[i], 1265, i << 2);
      }
      // Calendar fields 1, 2, 5, 11, 12, 13 and 7 are year, month, day of month, hour of day,
      // minute, second and day of week; the month is stored 1-based.
      int[] stamp = new int[7];
      Calendar now = Calendar.getInstance();
      stamp[0] = now.get(1);
      stamp[1] = now.get(2) + 1;
      stamp[2] = now.get(5);
      stamp[3] = now.get(11);
      stamp[4] = now.get(12);
      stamp[5] = now.get(13);
      stamp[6] = now.get(7);
      GameCore.writeSaveValue(stamp[0], 7220, 0);
      GameCore.writeSaveValue(stamp[1], 7476, 0);
      GameCore.writeSaveValue(stamp[2], 7732, 0);
      GameCore.writeSaveValue(stamp[3], 7988, 0);
      GameCore.writeSaveValue(stamp[4], 8244, 0);
      GameCore.writeSaveValue(stamp[5], 8500, 0);
      GameCore.writeSaveValue(stamp[6], 8756, 0);
      GameScreen.saveSettings();
      GameCore.saveRecords();
      DialogHelper.openMessage("已自动存档！", -1);
   }

   /**
    * Handles keys while idle or climbing: ladders first, then walking, jumping and attacking.
    */
   public final void handleIdleKeys(boolean skip) {
      if(skip) {
         return;
      }
      // The keys that climb down on a ladder; up climbs only when the tile is not already the end
      // in that direction, unless the player is climbing.
      boolean down = screen.isKeyDown(6) || screen.isKeyDown(56);
      if((down || screen.isKeyDown(1) || screen.isKeyDown(50)) && isLadder(Viewport.tileUnder(player, 0, 0)) && (player.isAction(12) || Viewport.tileUnder(player, 0, 0) != (down ? 31 : 32))) {
         this.movePlayer(down ? 4 : 3);
         return;
      }
      // With no attack key held, jump keys take priority over walking.
      if(!screen.isKeyDown(20) && !screen.isKeyDown(53)) {
         if(!screen.isKeyDown(1) && !screen.isKeyDown(50) && !screen.isKeyDown(49) && !screen.isKeyDown(51)) {
            // One horizontal key walks that way; holding both does nothing.
            if(screen.isKeyDown(5) || screen.isKeyDown(54) || screen.isKeyDown(2) || screen.isKeyDown(52)) {
               if(!screen.isKeyDown(5) && !screen.isKeyDown(54)) {
                  this.movePlayer(1);
               } else if(!screen.isKeyDown(2) && !screen.isKeyDown(52)) {
                  this.movePlayer(2);
                  return;
               }
            }
            return;
         }
         // A jump starts at -20; the diagonal jump keys add a step right (51) or left (49), and
         // when both are held the last key pressed chooses.
         player.setAction(3);
         player.setDy(-20);
         if(screen.isKeyDown(51)) {
            if(screen.isKeyDown(49)) {
               if(GameCore.lastKey == 51) {
                  this.movePlayer(2);
                  return;
               }
               if(GameCore.lastKey == 49) {
                  this.movePlayer(1);
                  return;
               }
               if(GameCore.lastKey != 1 && GameCore.lastKey != 50) {
                  this.movePlayer(player.direction());
                  return;
               }
            } else if(GameCore.lastKey != 1 && GameCore.lastKey != 50) {
               this.movePlayer(2);
               return;
            }
         } else if(screen.isKeyDown(49) && GameCore.lastKey != 1 && GameCore.lastKey != 50) {
            this.movePlayer(1);
         }
         return;
      }
      // Attacks only when the player allows it, using its current attack action.
      if(player.canAttack()) {
         player.setAction(player.attackAction);
      }
   }

   /**
    * Handles keys while walking; releasing both directions, or holding both, returns to idle.
    */
   public final void handleWalkKeys(boolean skip) {
      if(skip) {
         return;
      }
      if(!screen.isKeyDown(20) && !screen.isKeyDown(53)) {
         if(!screen.isKeyDown(1) && !screen.isKeyDown(50) && !screen.isKeyDown(49) && !screen.isKeyDown(51)) {
            if(!screen.isKeyDown(5) && !screen.isKeyDown(54) && !screen.isKeyDown(2) && !screen.isKeyDown(52)) {
               player.setAction(1);
               return;
            }
            if(!screen.isKeyDown(5) && !screen.isKeyDown(54)) {
               this.movePlayer(1);
               return;
            }
            if(!screen.isKeyDown(2) && !screen.isKeyDown(52)) {
               this.movePlayer(2);
               return;
            }
            player.setAction(1);
            return;
         }
         player.setAction(3);
         player.setDy(-20);
         if(screen.isKeyDown(51)) {
            if(screen.isKeyDown(49)) {
               if(GameCore.lastKey == 51) {
                  this.movePlayer(2);
                  return;
               }
               if(GameCore.lastKey == 49) {
                  this.movePlayer(1);
                  return;
               }
               if(GameCore.lastKey != 1 && GameCore.lastKey != 50) {
                  this.movePlayer(player.direction());
                  return;
               }
            } else if(GameCore.lastKey != 1 && GameCore.lastKey != 50) {
               this.movePlayer(2);
               return;
            }
         } else if(screen.isKeyDown(49) && GameCore.lastKey != 1 && GameCore.lastKey != 50) {
            this.movePlayer(1);
         }
         return;
      }
      if(player.canAttack()) {
         player.setAction(player.attackAction);
      }
   }

   /**
    * Handles keys in the air: steering, a second jump and air attacks.
    */
   public final void handleJumpKeys(boolean skip) {
      if(skip) {
         return;
      }
      if(!screen.isKeyDown(20) && !screen.isKeyDown(53)) {
         if(screen.isKeyDown(5) || screen.isKeyDown(54) || screen.isKeyDown(2) || screen.isKeyDown(52)) {
            if(!screen.isKeyDown(5) && !screen.isKeyDown(54)) {
               this.movePlayer(1);
            } else if(!screen.isKeyDown(2) && !screen.isKeyDown(52)) {
               this.movePlayer(2);
            }
         }
         // A second jump is refused during the first ticks of a jump, while dy is still below -15.
         if(player.dy() < -15) {
            return;
         }
         // It needs a jump key pressed this frame and no jump lock.
         if(GameCore.lastKey != 1 && GameCore.lastKey != 50 && GameCore.lastKey != 49 && GameCore.lastKey != 51 || player.jumpLocked) {
            return;
         }
         // Falling gives -16 straight away; while still rising dy goes to 0, and updatePlayer adds
         // the -16 kick once gravity makes dy exceed 4.
         if(player.dy() > 0) {
            player.setDy(-16);
         } else {
            player.setDy(0);
         }
         player.setAction(4);
         if(GameCore.lastKey == 51) {
            this.movePlayer(2);
            return;
         }
         if(GameCore.lastKey == 49) {
            this.movePlayer(1);
         }
         return;
      }
      if(player.canAttack()) {
         player.setAction(Player.airAttack(player.attackAction));
      }
   }

   /**
    * Handles keys during a double jump: only steering and air attacks, with no further jump.
    */
   public final void handleDoubleJumpKeys(boolean skip) {
      if(skip) {
         return;
      }
      if(!screen.isKeyDown(20) && !screen.isKeyDown(53)) {
         if(screen.isKeyDown(5) || screen.isKeyDown(54) || screen.isKeyDown(2) || screen.isKeyDown(52)) {
            if(!screen.isKeyDown(5) && !screen.isKeyDown(54)) {
               this.movePlayer(1);
            } else if(!screen.isKeyDown(2) && !screen.isKeyDown(52)) {
               this.movePlayer(2);
               return;
            }
         }
         return;
      }
      if(player.canAttack()) {
         player.setAction(Player.airAttack(player.attackAction));
      }
   }
}
