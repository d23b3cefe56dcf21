/*
 * Runs the game on a full-screen canvas: run requests a repaint about every 70 ms until
 * requestStop, then ends the application, and each paint shows the pause screen, steps loading, or
 * lets GameScreen update and draw one frame. Key callbacks fill pressedMask and downMask, which
 * paint clears after game frames. The static drawing helpers use the Graphics stored during paint,
 * so they work only inside it. A 643-byte save buffer is kept in a record store and accessed
 * through packed offset-and-size field codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import st.STA;

public final class GameCore extends Canvas implements Runnable
{


    
    /*=========================================================================================*\
    * FIELDS
    \*=========================================================================================*/
    public static Font font              ;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size; the nested assignment
     * sets font before its height is read.
     */
    public static int  fontHeight        = (GameCore.font = Font.getFont(0, 0, 8)).getHeight();
    public static int  lastKey           ;
    public static int  lastKeyCode       ;
    public static int  releasedKey       ;
    public static int  frameCount        ;
    private static int  pendingKey         ;
    private static GameScreen screen                 ;
    public static int  pressedMask       ;
    private static int  downMask           ;
    private static int  releasedMask       ;
    private static boolean stopped             ;
    private static boolean paused              ;
    private static boolean active              ;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image blankImage;
    private static Random random;
    private static int[] indexTable;
    private static int[] offsetTable;
    private static byte[] saveData;
    
    /*=========================================================================================*\
    * CONSTRUCTORS
    \*=========================================================================================*/
    public GameCore()
    {
        screen = new GameScreen(this);
        // 0xfffffff marks no key; paint resets the key fields to this value after using them.
        lastKey = 0xfffffff;
        lastKeyCode = 0xfffffff;
        releasedKey = 0xfffffff;
        pendingKey = 0xfffffff;
        frameCount = 0;
        pressedMask = 0;
        downMask = 0;
        releasedMask = 0;
        GameCore.stopped = false;
        setFullScreenMode(true);
        GameCore.random = new Random(System.currentTimeMillis());
        GameCore.setActive(true);
        getWidth();
        getHeight();
    }
    
    /*=========================================================================================*\
    * METHODS
    \*=========================================================================================*/
    public static void requestStop() {
        GameCore.stopped = true;
    }
    /**
     * Each pass requests a repaint, then sleeps in 10 ms steps until 70 ms have passed since the
     * pass began; once stopped is set or an exception leaves the loop,
     * STA.instance.notifyDestroyed ends the application.
     */
    public final synchronized void run() {
        try {
            while (!GameCore.stopped) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.repaint();
                long frameEnd = currentTimeMillis + 70L;
                while (frameEnd>System.currentTimeMillis()) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex2) {}
        
        STA.instance.notifyDestroyed();
    }
    
    public final void showNotify() {
    }
    
    public static void setActive(final boolean b) {
        GameCore.active = b;
        GameCore.paused = false;
    }
    
    /**
     * Returns early when already paused so music is paused once; only key code 22, handled in
     * paint, resumes.
     */
    public final void hideNotify() {
        if (GameCore.paused) {
            return;
        }
        GameCore.paused = true;
        if (GameCore.screen != null) {
            GameScreen.pauseMusic();
        }
    }
    
    /**
     * Codes are kept as absolute values, and frameCount restarts so it counts frames since this
     * press. A key mapped to bit b sets b in downMask, for one frame, and in pressedMask, until
     * its release is processed.
     */
    protected final void keyPressed(int keyCode) {
        GameCore.pendingKey = (keyCode = Math.abs(keyCode));
        GameCore.lastKeyCode = keyCode;
        GameCore.frameCount = 0;
        screen.handleKeyEvent(keyCode);
        int bit;
        if ((bit = GameScreen.keyToBit(keyCode)) > -1) {
            GameCore.downMask |= 1 << bit;
            GameCore.pressedMask |= 1 << bit;
        }
    }
    
    /**
     * Only marks the release, so a press and release between two frames still reads as held for
     * the next frame.
     */
    protected final void keyReleased(int keyCode) {
        int bit;
        if ((bit = GameScreen.keyToBit(GameCore.releasedKey = Math.abs(keyCode))) > -1) {
            GameCore.releasedMask |= 1 << bit;
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Kept for the static helpers and set back to null at the end of paint.
        GameCore.graphics = graphics;
        if (GameCore.sprite == null) {
            GameCore.blankImage = Image.createImage(10, 10);
            GameCore.sprite = new Sprite(GameCore.blankImage);
        }
        // Drawing is clipped to a fixed 128x149 area whatever the canvas size.
        GameCore.graphics.setClip(0, 0, 128, 149);
        GameCore.graphics.setFont(GameCore.font);
        // Pending key values are dropped on every paused frame, so keys pressed during the pause
        // do not reach the game; code 22 also unpauses and resumes music.
        if (GameCore.paused && GameCore.active) {
            LoadingScreen.drawPaused();
            if (GameCore.pendingKey == 22) {
                GameCore.paused = false;
                if (GameCore.screen != null) {
                    GameScreen.resumeMusic();
                }
            }
            GameCore.releasedKey = (GameCore.pendingKey = 0xfffffff);
            GameCore.lastKeyCode = 0xfffffff;
            return;
        }
        if (LoadingScreen.loadState < 0) {
            GameCore.screen.processPendingState();
            // Consuming pendingKey here makes each press visible in lastKey for one frame only.
            GameCore.lastKey = GameCore.pendingKey;
            GameCore.pendingKey = 0xfffffff;
            GameCore.screen.paintScreen(GameCore.graphics);
            ++GameCore.frameCount;
            if (GameCore.releasedKey != 0xfffffff) {
                GameCore.lastKeyCode = (GameCore.releasedKey = 0xfffffff);
            }
            // Clears bits 0 to 19 of downMask, so its bits mark only keys pressed since the
            // previous frame.
            for (int i = 0; i < 20; ++i) {
                GameCore.downMask &= (1 << i ^ 0xFFFFFFFF);
            }
            // Example: a key on bit 3 makes pressedMask 8; it stays 8 until the release sets
            // releasedMask 8, and the next game frame clears both.
            for (int j = 0; j < 20; ++j) {
                if ((GameCore.releasedMask >> j & 0x1) > 0) {
                    GameCore.releasedMask &= (1 << j ^ 0xFFFFFFFF);
                    GameCore.pressedMask &= (1 << j ^ 0xFFFFFFFF);
                }
            }
        }
        else {
            // During loading the pending key is still consumed; a finishLoad exception is caught,
            // and the next paint calls finishLoad again.
            GameCore.lastKey = GameCore.pendingKey;
            GameCore.pendingKey = 0xfffffff;
            try {
                LoadingScreen.finishLoad();
            }
            catch (Exception ex3) {
                new StringBuffer().append("Loading Err @ ").append(LoadingScreen.loadState).toString();
            }
            if (GameCore.releasedKey != 0xfffffff) {
                GameCore.lastKeyCode = (GameCore.releasedKey = 0xfffffff);
            }
        }
        GameCore.graphics = null;
    }
    
    public static void fillScreen(final int color) {
        GameCore.graphics.setColor(color);
        GameCore.graphics.fillRect(0, 0, 128, 149);
    }
    
    /**
     * Shows only the width by height part of image from (srcX, srcY): the clip is narrowed to the
     * target and the whole image is drawn shifted by the source offset, anchored TOP|LEFT (20).
     * clipRect intersects with the old clip, which is restored afterwards.
     */
    public static void drawClipped(final Image image, final int x, final int y, final int srcX, int srcY, final int width, final int height) {
        final int clipX = GameCore.graphics.getClipX();
        final int clipY = GameCore.graphics.getClipY();
        final int clipWidth = GameCore.graphics.getClipWidth();
        final int clipHeight = GameCore.graphics.getClipHeight();
        GameCore.graphics.clipRect(x, y, width, height);
        GameCore.graphics.drawImage(image, x - srcX, y - srcY, 20);
        GameCore.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Sprite places the top-left of the transformed image, so the anchor is converted by hand, and
     * transforms 4 to 7 swap width and height. Example: a 20x10 image with transform 5 and anchor
     * HCENTER|VCENTER at (50, 50) shows 10 wide and 20 high, giving drawX 45 and drawY 40.
     */
    public static void drawTransformed(final Image image, int x, int y, final int anchor, final int transform) {
        if (transform == 0) {
            GameCore.graphics.drawImage(image, x, y, anchor);
            return;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        int drawX = x;
        int drawY = y;
        // 0xD keeps HCENTER, LEFT and RIGHT; 0x32 below keeps VCENTER, TOP and BOTTOM; LEFT and
        // TOP need no shift.
        switch (anchor & 0xD) {
            case 1: {
                drawX = x - ((transform < 4) ? (width >> 1) : (height >> 1));
                break;
            }
            case 8: {
                drawX = x - ((transform < 4) ? width : height);
                break;
            }
        }
        switch (anchor & 0x32) {
            case 2: {
                drawY = y - ((transform < 4) ? (height >> 1) : (width >> 1));
                break;
            }
            case 32: {
                drawY = y - ((transform < 4) ? height : width);
                break;
            }
        }
        GameCore.sprite.setImage(image, width, height);
        GameCore.sprite.setTransform(transform);
        GameCore.sprite.setPosition(drawX, drawY);
        GameCore.sprite.paint(GameCore.graphics);
        // Resetting the shared sprite lets the next call start from the blank image and no
        // transform.
        GameCore.sprite.setImage(GameCore.blankImage, 10, 10);
        GameCore.sprite.setTransform(0);
    }
    
    public static void drawSprite(final Image image, final int x, final int y, final int transform) {
        drawTransformed(image, x, y, 20, transform);
    }
    
    /**
     * Both ends are inclusive: min 3, max 5 gives 3 to 5.
     */
    public static int randomRange(final int min, final int max) {
        return Math.abs(GameCore.random.nextInt()) % (max - min + 1) + min;
    }
    
    /**
     * offsetTable gets 90 values read and Integer.MAX_VALUE in its 91st slot; any failure,
     * IOException included, is thrown on unchecked.
     */
    public static void loadTables(final DataInputStream dataInputStream) {
        try {
            GameCore.indexTable = new int[91];
            GameCore.offsetTable = new int[91];
            for (int i = 0; i < 91; ++i) {
                GameCore.indexTable[i] = dataInputStream.readUnsignedShort();
            }
            for (int j = 0; j < 90; ++j) {
                GameCore.offsetTable[j] = dataInputStream.readUnsignedShort();
            }
            GameCore.offsetTable[90] = Integer.MAX_VALUE;
        }
        catch (Throwable t) {
            throw GameCore.<RuntimeException>rethrow(t);
        }
    }
    
    // Passes a checked exception on without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the given Throwable itself is thrown; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
    
    public static int getTableEntry(final int index) {
        return GameCore.indexTable[index];
    }
    
    /**
     * Count 5: 4 becomes 0 with wrap, else stays 4.
     */
    public static int wrapIncrement(int value, final int count, final boolean wrap) {
        if (++value >= count) {
            value = (wrap ? 0 : (count - 1));
        }
        return value;
    }
    
    /**
     * Count 5: 0 becomes 4 with wrap, else stays 0.
     */
    public static int wrapDecrement(int value, final int count, final boolean wrap) {
        if (--value < 0) {
            value = (wrap ? (count - 1) : 0);
        }
        return value;
    }
    
    /**
     * Needs loadRecords to have filled saveData and created record 1; exceptions are caught and
     * ignored.
     */
    public static void saveRecords() {
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore("mrbean_Normal_V0.5", true)) == null) {
                return;
            }
            store.setRecord(1, GameCore.saveData, 0, GameCore.saveData.length);
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * An empty store gets a zero-filled 643-byte record, which is record 1 as the first added;
     * otherwise record 1 is read back.
     */
    public static void loadRecords() {
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore("mrbean_Normal_V0.5", true)) == null) {
                return;
            }
            if (store.getNumRecords() == 0) {
                GameCore.saveData = null;
                GameCore.saveData = new byte[643];
                store.addRecord(GameCore.saveData, 0, 643);
            }
            else {
                GameCore.saveData = null;
                GameCore.saveData = store.getRecord(1);
            }
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Uses only the offset, field >> 4; offsets at or past 643 give 0.
     */
    public static byte readSaveByte(final int field) {
        final int offset;
        if ((offset = field >> 4) < 643) {
            return GameCore.saveData[offset];
        }
        return 0;
    }
    
    // The low 4 bits of a field hold its size in bytes, the rest its offset
    public static int readSaveValue(final int field, final int index) {
        // Example: field (10 << 4) | 2 with index 3 starts at 16; bytes 0xFE then 0xFF combine
        // little-endian to 0xFFFE, returned as -2. Bytes at or past 643 are not read.
        int value = 0;
        final int size = field & 0xF;
        final int start = (field >> 4) + index * size;
        if (start >= 643) {
            return 0;
        }
        int byteIndex = 0;
        int i = start;
        while (i < 643 && byteIndex < size) {
            value |= ((0xFF & GameCore.saveData[i]) << (byteIndex << 3));
            ++byteIndex;
            ++i;
        }
        // Sizes 1 and 2 are sign-extended; larger sizes return as assembled, and size 0 gives 0.
        if (size <= 1) {
            return (byte)value;
        }
        if (size <= 2) {
            return (short)value;
        }
        return value;
    }
    
    /**
     * Uses only the offset; offsets at or past 643 are skipped.
     */
    public static void writeSaveByte(final byte b, final int field) {
        final int offset;
        if ((offset = field >> 4) < 643) {
            GameCore.saveData[offset] = b;
        }
    }
    
    /**
     * Writes the low size bytes little-endian, as readSaveValue reads them: 0x1234 with size 2
     * stores 0x34 then 0x12. Bytes at or past 643 are dropped.
     */
    public static void writeSaveValue(int value, final int field, final int index) {
        final int size = field & 0xF;
        final int start = (field >> 4) + index * size;
        if (start >= 643) {
            return;
        }
        int i = 0;
        int j = start;
        while (j < 643 && i < size) {
            GameCore.saveData[j] = (byte)(0xFF & value);
            value >>= 8;
            ++i;
            ++j;
        }
    }
}
