/*
 * Drives the loading screen and a tile-wipe transition, running GameScreen.loadStep in background
 * threads one step at a time. beginLoad opens the "load" image pack and puts state 5 straight into
 * its progress-bar phase. drawAnimation is called each frame and, in that phase, calls
 * tickProgress. tickProgress alternates between starting a LoadRunnable thread for the next step
 * and waiting until that thread has called stopThread. The static fields progress, ready,
 * pendingLoad and loadState are shared between the drawing thread and the loader thread, and the
 * class-level synchronized methods serialise the step runner. Once progress passes 120 the screen
 * requests state 0, and releaseLoad then drops the image pack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
{
    /**
     * Static so the static runLoad can reach it; it is set by the constructor, which has to run
     * before any loader thread starts.
     */
    private static GameScreen game;
    /**
     * Image pack for the loading screen; beginLoad opens it and releaseLoad empties and releases
     * it.
     */
    private static ResourceReader loadPack;
    /**
     * Each entry packs a draw position: the low 16 bits give x (drawn at x+2) and the high 16 bits
     * give y (drawn at y-4).
     */
    private int[] positions;
    /**
     * Frame counter of the image-animation phase of state 5; once it passes 36 it hands over to
     * the progress bar.
     */
    private int stage;
    /**
     * State 1 uses this as the wipe step counter; state 5 uses it as a phase flag, with 0 for the
     * image animation and nonzero for the progress bar.
     */
    private int scrollPos;
    /**
     * runLoad only runs a step while this is at least -1. finishLoad sets it to -1, and the end of
     * loading sets it to -100, so any later thread loads nothing.
     */
    public static int loadState;
    private static LoadRunnable loader;
    /**
     * False from startThread until the loader thread calls stopThread, which lets tickProgress
     * wait for the running step.
     */
    private static boolean ready;
    /**
     * Holds both the bar value and the id of the next step; see tickProgress.
     */
    private static int progress;
    /**
     * Step id handed to the loader thread; it is -1 when no step is pending.
     */
    private static int pendingLoad;
    
    static {
        LoadingScreen.loadPack = null;
        LoadingScreen.loadState = 0;
        LoadingScreen.progress = 0;
        LoadingScreen.pendingLoad = 0;
        LoadingScreen.ready = true;
    }
    
    public LoadingScreen(final GameScreen game) {
        this.stage = 0;
        this.scrollPos = 0;
        final int[] hpDots = new int[] { 5898289, 2293861, 1835040, 4259920 };
        final int[] killDots = new int[] { 5374004, 2424927, 2293796, 4259913 };
        final int[] xpDots = new int[] { 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 };
        this.positions = new int[] { 3801145, 3932220, 5111869, 2752585, 2490440 };
        LoadingScreen.game = game;
    }
    
    public final void beginLoad() {
        switch (GameScreen.currentState) {
            case 5: {
                this.stage = 0;
                this.scrollPos = 1;
                // The reader is closed right after it is built. Any exception is swallowed and
                // loading starts anyway, with loadPack keeping its earlier value if construction
                // failed.
                try {
                    (LoadingScreen.loadPack = new ResourceReader("load", 8, 5)).closeStream();
                }
                catch (Exception ex) {}
                // Stage 22 together with scrollPos 1 selects the progress-bar phase directly.
                // Progress -1 makes the first tick take the waiting branch, which passes at once
                // because ready is true.
                this.stage = 22;
                LoadingScreen.progress = -1;
                break;
            }
        }
    }
    
    public final void drawAnimation() {
        switch (GameScreen.currentState) {
            // Tile wipe over a white screen: a 9 by 10 grid of black cells, each in a 16 by 15
            // slot. A cell's size depends on i+j minus scrollPos, so cells shrink and vanish
            // diagonally, starting at the top-left, as scrollPos grows.
            case 1: {
                GameCore.fillScreen(16777215);
                GameCore.graphics.setColor(0);
                boolean done = true;
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 10; ++j) {
                        // Example: cell (0,0) at scrollPos 1 gives 18 by 17, which is clamped to
                        // 16 by 15. That cell is skipped from scrollPos 20 on, when its width
                        // would be -1.
                        int cellW = i + j + 16 - this.scrollPos + 3;
                        int cellH = i + j + 15 - this.scrollPos + 3;
                        if (cellW >= 0 && cellH >= 0) {
                            if (cellW > 16) {
                                cellW = 16;
                            }
                            if (cellH > 15) {
                                cellH = 15;
                            }
                            // Centres each cell in its slot by offsetting it by half the unused
                            // width and height.
                            GameCore.graphics.fillRect((i << 4) + (16 - cellW >> 1), j * 15 + (15 - cellH >> 1), cellW, cellH);
                            // A zero-sized cell still counts as drawn, so the wipe ends only when
                            // every size is negative. The last cell (8,9) has height 35 -
                            // scrollPos, so done is first true at scrollPos 36.
                            done = false;
                        }
                    }
                }
                ++this.scrollPos;
                if (done) {
                    GameScreen.setPendingState(0);
                }
                return;
            }
            case 5: {
                final Graphics graphics = GameCore.graphics;
                GameCore.fillScreen(0);
                if (this.stage < 0) {
                    GameCore.fillScreen(0);
                    ++this.stage;
                    return;
                }
                // Image-animation phase, reached only when scrollPos is 0.
                if (this.scrollPos == 0) {
                    GameCore.fillScreen(0);
                    if (this.stage >= 22) {
                        LoadingScreen.loadPack.getCachedImage(2);
                        // Images are centred on their unpacked positions (anchor 3 =
                        // HCENTER|VCENTER).
                        graphics.drawImage(LoadingScreen.loadPack.currentImage, 2 + (this.positions[0] & 0xFFFF), -4 + (this.positions[0] >> 16 & 0xFFFF), 3);
                        // At exactly stage 22 the white fill covers the image just drawn, which
                        // gives a one-frame flash.
                        if (this.stage <= 22) {
                            GameCore.fillScreen(16777215);
                        }
                        if (this.stage > 22) {
                            // Alternates frames 5 and 6 every three stages. Stage 23 gives 23/3 =
                            // 7, which is odd, so frame 6; stages 24 to 26 give 8, so frame 5.
                            // Frame 5 is drawn at positions[3] and frame 6 at positions[4].
                            final int frame = (this.stage / 3 % 2 == 0) ? 5 : 6;
                            LoadingScreen.loadPack.getCachedImage(frame);
                            graphics.drawImage(LoadingScreen.loadPack.currentImage, 2 + (this.positions[frame - 2] & 0xFFFF), -4 + (this.positions[frame - 2] >> 16 & 0xFFFF), 3);
                            LoadingScreen.loadPack.getCachedImage(3);
                            graphics.drawImage(LoadingScreen.loadPack.currentImage, 2 + (this.positions[1] & 0xFFFF), -4 + (this.positions[1] >> 16 & 0xFFFF), 3);
                            LoadingScreen.loadPack.getCachedImage(4);
                            graphics.drawImage(LoadingScreen.loadPack.currentImage, 2 + (this.positions[2] & 0xFFFF), -4 + (this.positions[2] >> 16 & 0xFFFF), 3);
                        }
                    }
                    ++this.stage;
                    if (this.stage > 36) {
                        this.stage = 0;
                        this.scrollPos = 1;
                        return;
                    }
                    break;
                }
                // Progress bar: a 100-pixel track at (14,109) inside a border, filled to percent
                // pixels.
                GameCore.graphics.setColor(598825);
                GameCore.graphics.fillRect(14, 109, 100, 4);
                GameCore.graphics.setColor(281460);
                GameCore.graphics.drawRect(13, 108, 102, 6);
                GameCore.graphics.setColor(3066306);
                int percent;
                // progress starts at -1 and ends above 100, so it is clamped to 1..100 for
                // drawing; -1 draws 1 pixel and 124 draws 100.
                if ((percent = LoadingScreen.progress) <= 0) {
                    percent = 1;
                }
                if (percent > 100) {
                    percent = 100;
                }
                GameCore.graphics.fillRect(14, 109, percent * 100 / 100, 5);
                GameCore.graphics.setColor(1278093);
                GameCore.graphics.fillRect(14, 112, percent * 100 / 100, 2);
                tickProgress();
                break;
            }
        }
    }
    
    public final void releaseLoad() {
        // Keys on previousState, so it acts only after the screen has left state 5.
        switch (GameScreen.previousState) {
            case 5: {
                LoadingScreen.loadPack.clearCache();
                LoadingScreen.loadPack = null;
                System.gc();
                break;
            }
        }
    }
    
    /**
     * Black full 128 by 149 screen with a message centred at x 64 (anchor 17 = HCENTER|TOP) and a
     * right soft label.
     */
    public static void drawPaused() {
        GameCore.graphics.setColor(0);
        GameCore.graphics.fillRect(0, 0, 128, 149);
        GameCore.graphics.setColor(16777215);
        GameCore.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 64, 66, 17);
        GameScreen.drawRightLabel("\u7ee7\u7eed\u6e38\u620f", 1048575);
    }
    
    /**
     * Synchronized on the class, like runLoad and stopThread. Each call starts a fresh thread
     * whose LoadRunnable runs runLoad and then stopThread.
     */
    private static synchronized void startThread(final int pendingLoad) {
        LoadingScreen.pendingLoad = pendingLoad;
        LoadingScreen.ready = false;
        new Thread(LoadingScreen.loader = new LoadRunnable()).start();
    }
    
    /**
     * Called from the loader thread when its step ends. It also runs after a step that threw an
     * Exception, because runLoad catches it, so ready still turns true.
     */
    public static synchronized void stopThread() {
        LoadingScreen.ready = true;
        LoadingScreen.pendingLoad = -1;
        LoadingScreen.loader = null;
    }
    
    /**
     * Runs one step with the id set by startThread; it is skipped once loadState has dropped below
     * -1.
     */
    public static final synchronized void runLoad() {
        if (LoadingScreen.loadState >= -1) {
            try {
                LoadingScreen.game.loadStep(LoadingScreen.pendingLoad);
            }
            catch (Exception ex) {
                new StringBuffer().append("loading err in loadByThread!!!").append(ex.getMessage()).toString();
            }
        }
    }
    
    /**
     * Acts only on frames with an even animFrame: an even progress starts a thread for step
     * progress, and an odd progress waits until ready is true again. Starting from -1, the step
     * ids are 4, 14, 24 and so on up to 114, twelve steps in all, each followed by an odd value
     * that waits for it.
     */
    private static void tickProgress() {
        if (GameScreen.animFrame % 2 == 0) {
            try {
                // Java's % keeps the sign, so -1 % 2 is -1 and the initial -1 counts as odd.
                if (LoadingScreen.progress % 2 == 0) {
                    startThread(LoadingScreen.progress);
                }
                else if (!LoadingScreen.ready) {
                    // Returning here also skips the completion check and the +5, so progress
                    // stalls while a step runs.
                    return;
                }
            }
            catch (Exception ex) {
                ex.getMessage();
            }
        }
        // Checked on every frame; progress reaches 124 after the wait that follows step 114.
        if (LoadingScreen.progress >= 120) {
            GameScreen.setPendingState(0);
            LoadingScreen.loadState = -100;
        }
        if (GameScreen.animFrame % 2 == 0) {
            LoadingScreen.progress += 5;
        }
    }
    
    /**
     * Switches back to the loading state and sets loadState to -1, the lowest value runLoad still
     * accepts.
     */
    public static void finishLoad() {
        try {
            GameCore.fillScreen(0);
            GameScreen.setPendingState(5);
            LoadingScreen.loadState = -1;
        }
        catch (Exception ex) {
            new StringBuffer().append("Loading Err @ ").append(LoadingScreen.loadState).toString();
        }
    }
}
