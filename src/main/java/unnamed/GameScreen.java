/*
 * Top-level screen state machine. Screens never switch state directly: they call setPendingState,
 * and processPendingState later moves the request into currentState, remembers previousState and
 * restarts the loading screen. Score uploads and purchases start Launcher.connect and poll
 * Launcher.connectStatus on each paint: below 0 means still sending, 1 success, anything else
 * failure. It also keeps the lasting settings in the save record, owns the single music player and
 * provides shared drawing helpers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import st.STA;

// The screen controller: GameCore hands it every paint and key.
// States: 5 loading bar, 1 wipe, 0 main menu, 2 activation result, 3 help, 6 in game,
// 33 score upload, 122 purchase of itemType (1 strong slingshot, 2 relive, 3 power).
public final class GameScreen implements Renderable
{
    public static int currentState;
    public static int previousState;
    /**
     * -1 means no change is requested; a later setPendingState call before processing overwrites
     * an earlier one.
     */
    private static int pendingState = -1;
    public static int animFrame;
    public static int score;
    public static boolean onlineMode;
    public static boolean relive;
    public static boolean revived;
    public static boolean debugFlag;
    public static int startupMode;
    public static LevelConfig[] levelConfigs;
    // the labels of the codes Launcher.connect sends: 0 score upload, 1..3 the items
    private static String[] labels = { "上传成绩", "强力弹弓", "复活", "增加动力" };
    private static String[] menuLabels = { "开始游戏", "继续游戏", "游戏帮助", "退出游戏" };
    private static TextBox help;
    private static ActivationTask activation;
    private static javax.microedition.media.Player music;
    private GameCore core;
    private LoadingScreen loading;
    public SlingshotScreen panels;
    public GameWorld world;
    public CommandDispatcher commands;
    private FrameAnimation script;
    private boolean scriptHeld;
    private int scriptMode;
    public boolean inCutscene;
    public int itemType;
    public int menuState;
    private int selected;
    private boolean buying;

    // read only by ResourceReader's recolouring branch, which no caller takes
    static final class LevelConfig
    {
        int mode;
        int fromColor;
        int toColor;
    }

    public GameScreen(final GameCore core) {
        this.core = core;
        // Online mode is on only when the application property Online-Mode is exactly "true"; it
        // starts the activation thread once the first load is done.
        GameScreen.onlineMode = "true".equals(STA.instance.getAppProperty("Online-Mode"));
        this.loading = new LoadingScreen(this);
        this.panels = new SlingshotScreen(this);
        this.commands = new CommandDispatcher(this);
        DialogHelper.initStyle();
        new Launcher(this);
    }

    // the loading chunks, run on LoadingScreen's thread
    public final void loadStep(final int step) throws IOException {
        // Only steps 4, 14 and 24 load anything; any other step number passes through without
        // effect.
        switch (step) {
            case 4: {
                (this.world = new GameWorld(this)).init();
                loadSettings();
                break;
            }
            case 14: {
                ScriptInterpreter.initStatics();
                (this.script = new FrameAnimation(this, new ResourceReader("script"))).load(0);
                break;
            }
            case 24: {
                // Entry 8 of the "load" resource supplies GameCore's tables.
                GameCore.loadTables(new ResourceReader("load").openEntry(8));
                break;
            }
        }
    }

    public static void setPendingState(final int state) {
        GameScreen.pendingState = state;
    }

    public final void processPendingState() {
        if (GameScreen.pendingState < 0) {
            return;
        }
        // previousState is what the help screen's back key returns to.
        GameScreen.previousState = GameScreen.currentState;
        GameScreen.currentState = GameScreen.pendingState;
        // Cleared before the work below, so each request is applied only once.
        GameScreen.pendingState = -1;
        // Every state change releases the loading screen and begins a new load on it.
        this.loading.releaseLoad();
        this.loading.beginLoad();
        // Leaving state 5 means the first load has finished: music track 2 starts and, in online
        // mode, the activation check runs on its own thread; showResultScreen later turns its
        // message into state 2.
        if (GameScreen.previousState == 5) {
            playMusic(2);
            if (GameScreen.onlineMode) {
                new Thread(GameScreen.activation = new ActivationTask()).start();
            }
        }
        switch (GameScreen.currentState) {
            case 0: {
                this.world.loadSaveHeader();
                break;
            }
            case 3: {
                GameScreen.help = DataTables.getRecord(9);
                // falls through: the help text and the activation message are laid out alike
            }
            case 2: {
                // In state 2 help must already hold the activation text, which showResultScreen
                // sets before requesting this state.
                GameScreen.help.layoutText(108, 125, "\n", null, false, true);
                break;
            }
        }
    }

    public final void paintScreen(final Graphics g) {
        // Incremented before the state switch, so it counts paints in every state.
        ++GameScreen.animFrame;
        switch (GameScreen.currentState) {
            case 1:
            case 5: {
                this.loading.drawAnimation();
                return;
            }
            case 0: {
                this.paintMenu(g);
                return;
            }
            case 2:
            case 3: {
                GameCore.fillScreen(16318378);
                GameScreen.help.drawLines(10, 4, false, 2);
                if (GameScreen.currentState == 2) {
                    // Any key other than the 0xfffffff value that clearKeys stores leaves the
                    // message for the main menu.
                    if (GameCore.lastKey != 0xfffffff) {
                        setPendingState(0);
                    }
                    return;
                }
                drawLeftLabel("返回", 0);
                // Key 21, shown under the left 返回 label, returns to whichever state opened help.
                if (GameCore.lastKey == 21) {
                    setPendingState(GameScreen.previousState);
                }
                return;
            }
            case 6: {
                // The order sets the layering: the world is drawn first, then the command layer,
                // with dialogs on top.
                this.world.processPendingState();
                this.world.handleInput();
                this.world.tick();
                this.world.render(g);
                // While the script is held its update is skipped, but the command layer is still
                // painted.
                if (!this.scriptHeld) {
                    this.script.update();
                }
                this.commands.paintLayer(g, this.scriptMode);
                DialogHelper.paint(g);
                return;
            }
            case 33: {
                GameCore.fillScreen(4970984);
                // Anchor 17 is TOP|HCENTER, so the status text is centred on x=64.
                drawOutlinedText(g, (Launcher.connectStatus < 0) ? "发送中..." : ((Launcher.connectStatus == 1) ? "上传成功！" : "上传失败！"), 64, 66, 17, 16777215, 0);
                if (Launcher.connectStatus >= 0) {
                    drawRightLabelOutlined("继续", 16777215, 0);
                    // Keys 20 and 22 both confirm here, as they do in the menu and purchase
                    // screens.
                    if (GameCore.lastKey == 20 || GameCore.lastKey == 22) {
                        this.panels.continueGame();
                        setPendingState(6);
                    }
                }
                return;
            }
            case 122: {
                this.paintPurchase(g);
                return;
            }
        }
    }

    private void paintMenu(final Graphics g) {
        // menuState 4 skips the menu and opens the purchase screen for item 2 (relive);
        // leavePurchase and a successful relive reset it to 0, so the menu returns afterwards.
        if (this.menuState == 4) {
            this.itemType = 2;
            setPendingState(122);
            return;
        }
        GameCore.fillScreen(4970984);
        switch (GameCore.lastKey) {
            case 1: {
                // Key 1 moves the highlight back one entry and key 6 forward one, through
                // GameCore's wrap helpers over the four entries.
                this.selected = GameCore.wrapDecrement(this.selected, 4, true);
                break;
            }
            case 6: {
                this.selected = GameCore.wrapIncrement(this.selected, 4, true);
                break;
            }
            case 20:
            case 22: {
                switch (this.selected) {
                    case 0: {
                        this.world.resetGame();
                        this.world.startLevel();
                        GameWorld.autoSave = true;
                        setPendingState(6);
                        break;
                    }
                    case 1: {
                        // Continue does nothing without a save, and the entry is drawn in a
                        // different colour in that case.
                        if (!this.world.hasNoSave()) {
                            this.world.loadGame();
                            setPendingState(6);
                        }
                        break;
                    }
                    case 2: {
                        setPendingState(3);
                        break;
                    }
                    case 3: {
                        GameCore.requestStop();
                        break;
                    }
                }
                break;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (this.selected == i) {
                // Entry i's box starts at y=36+20i and its text at 38+20i, so entry 2 sits at 76
                // and 78.
                drawHighlightBox(g, 32, 36 + i * 20, 64, 20, 1, 1, 30861, 16777017);
            }
            drawOutlinedText(g, GameScreen.menuLabels[i], 64, 38 + i * 20, 17, (i == 1 && this.world.hasNoSave()) ? 8421504 : 16777215, 0);
        }
        // Shows image 19 of pack 75 when SlingshotScreen has it, otherwise the outlined 确定 text.
        drawRightLabelOrImage(SlingshotScreen.getImage(75, 19), "确定", 16448422, 1336422);
    }

    private void paintPurchase(final Graphics g) {
        GameCore.fillScreen(4970984);
        final int key = GameCore.lastKey;
        // buying splits this screen in two: first the question, then waiting for and showing the
        // connect result.
        if (!this.buying) {
            drawOutlinedText(g, "是否购买" + getRankName(this.itemType) + "？", 64, 66, 17, 16777215, 0);
            drawLeftLabel("返回", 0);
            drawRightLabel("确认", 0);
            if (key == 20 || key == 22) {
                this.buying = true;
                // Sends the item code and its label; from the next paint the result is read from
                // Launcher.connectStatus.
                Launcher.connect(this.itemType, getRankName(this.itemType));
            }
            else if (key == 21) {
                this.leavePurchase();
            }
            return;
        }
        final int status = Launcher.connectStatus;
        drawOutlinedText(g, (status < 0) ? "发送中..." : ((status == 1) ? "购买成功！" : "购买失败！"), 64, 66, 17, 16777215, 0);
        // While the request is pending only the sending text is shown and keys are ignored.
        if (status < 0) {
            return;
        }
        drawRightLabelOutlined("继续", 16777215, 0);
        if (key != 20 && key != 22) {
            return;
        }
        // A failed purchase skips every item effect but still leaves through leavePurchase.
        if (status == 1) {
            switch (this.itemType) {
                case 1: {
                    GameScreen.relive = true;
                    // Sets relive, gives the current player attack action 50 (which airAttack maps
                    // to 51) and saves it, so a new Player, whose initializer reads relive, also
                    // starts with 50.
                    GameWorld.player.attackAction = 50;
                    saveSettings();
                    GameCore.saveRecords();
                    break;
                }
                case 2: {
                    GameScreen.revived = true;
                    // The player goes back to the checkpoint with full hp in action 1, and music
                    // track 6 starts.
                    this.world.restoreCheckpoint();
                    GameWorld.player.setHp(GameWorld.player.maxHp());
                    GameWorld.player.setAction(1);
                    playMusic(6);
                    this.menuState = 0;
                    this.buying = false;
                    setPendingState(6);
                    // Returns without calling leavePurchase, which would send item 2 to the main
                    // menu.
                    return;
                }
                case 3: {
                    // Each shot takes its damage from power, so this adds 3 to every later shot.
                    GameWorld.player.power += 3;
                    break;
                }
            }
        }
        this.leavePurchase();
    }

    // back to play (the shop), or to the menu after an online game over
    private void leavePurchase() {
        this.buying = false;
        // Leaving the relive offer without a successful purchase goes to the main menu and clears
        // menuState, so paintMenu does not reopen the offer; items 1 and 3 go back to play.
        if (this.itemType == 2) {
            this.menuState = 0;
            setPendingState(0);
            return;
        }
        setPendingState(6);
    }

    public final void setResult(final int result) {
        // the screens read Launcher.connectStatus
    }

    /**
     * Puts the activation message into help and requests state 2, which lays the text out and
     * waits for any key.
     */
    public static void showResultScreen() {
        (GameScreen.help = new TextBox()).setText(GameScreen.activation.getMessage());
        setPendingState(2);
    }

    public final void returnToMenu() {
        // A fresh LoadingScreen is needed because processPendingState will release and begin a
        // load on it for state 1.
        this.loading = new LoadingScreen(this);
        setPendingState(1);
    }

    public final void setFullScreen(final boolean full) {
        this.core.setFullScreenMode(full);
    }

    // scripts
    public final void runScript(final int id, final boolean unused) {
        // stopScript clears both flags set here, while holdScript only pauses the script's update
        // and leaves them set.
        this.script.interpreter.enterBlock(id);
        this.script.playing = true;
        this.inCutscene = true;
    }

    public final void holdScript() {
        this.scriptHeld = true;
    }

    public final void releaseScript() {
        this.scriptHeld = false;
    }

    public final void stopScript() {
        this.script.playing = false;
        this.inCutscene = false;
    }

    public final void setScriptMode(final int mode) {
        this.scriptMode = mode;
    }

    // keys
    public final void handleKeyEvent(final int key) {
        if (this.world != null) {
            this.world.pushKey(key);
        }
    }

    /**
     * Maps key codes to bit positions in GameCore.pressedMask: the seven action keys to bits 0..6,
     * codes 48..57 to bits 7..16 (for example 53 gives 12), and anything else to -1.
     */
    public static int keyToBit(final int key) {
        switch (key) {
            case 1: return 0;
            case 2: return 1;
            case 5: return 2;
            case 6: return 3;
            case 20: return 4;
            case 21: return 5;
            case 22: return 6;
        }
        if (key >= 48 && key <= 57) {
            return key - 41;
        }
        return -1;
    }

    public final boolean isKeyDown(final int key) {
        // Reads one bit of pressedMask, which clearKeys resets to 0.
        return (GameCore.pressedMask >> keyToBit(key) & 0x1) != 0;
    }

    public static void clearKeys() {
        GameCore.pressedMask = 0;
        // 0xfffffff is the no-key value that paintScreen compares lastKey against.
        GameCore.lastKey = 0xfffffff;
    }

    // lasting values in the save record: score in bytes 0-3, the strong slingshot bought in byte 4
    public static void loadSettings() {
        GameScreen.score = GameCore.readSaveValue(4, 0);
        GameScreen.relive = GameCore.readSaveValue(65, 0) == 1;
    }

    public static void saveSettings() {
        GameCore.writeSaveValue(GameScreen.score, 4, 0);
        GameCore.writeSaveValue(GameScreen.relive ? 1 : 0, 65, 0);
    }

    public static String getRankName(final int code) {
        // Codes 0 to 3 index labels, and the same label travels with that code to
        // Launcher.connect.
        return GameScreen.labels[code];
    }

    // sound: a failing player (no audio device) is ignored
    public static void playMusic(final int track) {
        try {
            // Only one player exists at a time: the previous one is closed before the next is
            // created, and loop count -1 repeats the track until it is stopped or closed.
            if (GameScreen.music != null) {
                GameScreen.music.close();
            }
            (GameScreen.music = Manager.createPlayer("".getClass().getResourceAsStream("/snd_" + track + ".wav"), "audio/x-wav")).setLoopCount(-1);
            GameScreen.music.start();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void pauseMusic() {
        try {
            if (GameScreen.music != null) {
                GameScreen.music.stop();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void resumeMusic() {
        try {
            if (GameScreen.music != null) {
                GameScreen.music.start();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // drawing helpers
    public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int anchor, final int color, final int outline) {
        g.setColor(outline);
        // Drawn four times in the outline colour, shifted one pixel left, right, up and down, then
        // once in color on top, giving a one-pixel outline.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawRoundBox(final Graphics g, final int x, final int y, final int w, final int h, final int arcW, final int arcH, final int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public static void drawHighlightBox(final Graphics g, final int x, final int y, final int w, final int h, final int borderW, final int borderH, final int borderColor, final int color) {
        g.setColor(borderColor);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        // The inner rectangle is inset by the border on each side: w=64 with borderW=1 leaves an
        // inner width of 62.
        g.fillRect(x + borderW, y + borderH, w - (borderW << 1), h - (borderH << 1));
    }

    public static void drawLeftLabel(final String text, final int color) {
        GameCore.graphics.setColor(color);
        // Soft key labels sit on baseline y=147: the left one at x=2 with anchor 36 (BOTTOM|LEFT),
        // the right one at x=126 with anchor 40 (BOTTOM|RIGHT).
        GameCore.graphics.drawString(text, 2, 147, 36);
    }

    public static void drawRightLabel(final String text, final int color) {
        GameCore.graphics.setColor(color);
        GameCore.graphics.drawString(text, 126, 147, 40);
    }

    public static void drawLeftLabelOrImage(final Image image, final String text, final int color, final int outline) {
        if (image != null) {
            GameCore.graphics.drawImage(image, 2, 147, 36);
            return;
        }
        drawOutlinedText(GameCore.graphics, text, 2, 147, 36, color, outline);
    }

    public static void drawRightLabelOrImage(final Image image, final String text, final int color, final int outline) {
        if (image != null) {
            GameCore.graphics.drawImage(image, 126, 147, 40);
            return;
        }
        drawRightLabelOutlined(text, color, outline);
    }

    public static void drawRightLabelOutlined(final String text, final int color, final int outline) {
        drawOutlinedText(GameCore.graphics, text, 126, 147, 40, color, outline);
    }
}
