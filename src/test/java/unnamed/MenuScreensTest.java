/*
 * Each test boots a fresh MIDlet to the main menu through EmulatorHost, presses keys by their
 * device codes and checks GameScreen.currentState, GameWorld fields and screen pixels. As these
 * tests use them, key 6 moves the highlight down, key 1 moves it up and wraps from the first row
 * to the last, 20 selects, 21 goes back and 22 answers 是 or opens the pause menu in play. The
 * continue test chains a new game, the pause menu's 回主菜单 and untilMenu, so the saved record it
 * checks is the one the new game wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu (offline): new game, continue from the saved record, help. */
public class MenuScreensTest {

    /** The menu's highlight box is drawn on row i. */
    static boolean highlighted(int row) {
        // Rows are 20 px apart from y 40, so row 2's highlight is sampled at (34, 80).
        return EmulatorHost.pixel(34, 40 + row * 20) == 0xffff39;
    }

    /**
     * Paints at most 100 frames until state 0, then one more so pixels read afterwards come from a
     * painted menu.
     */
    static void untilMenu(GameCore c) {
        for (int i = 0; i < 100 && GameScreen.currentState != 0; i++) {
            EmulatorHost.frames(c, 1);
        }
        EmulatorHost.frames(c, 1);
        assertEquals(0, GameScreen.currentState);
    }

    @Test
    public void newGameGoesFromTheMenuIntoPlay() throws Exception {
        GameCore c = EmulatorHost.bootToMenu(null);
        assertTrue(highlighted(0));
        EmulatorHost.key(c, 20); // 开始游戏
        assertEquals(6, GameScreen.currentState);
        // World state 3 right after the key means the level is still loading; untilWorld then
        // waits for state 1.
        assertEquals(3, GameWorld.state);
        assertEquals(0x4bd9e8, EmulatorHost.pixel(2, 2)); // 加载中
        InGameScreensTest.untilWorld(c, 1, 60);
        EmulatorHost.frames(c, 1);
        assertEquals(0, GameWorld.level);
        assertEquals(24, GameWorld.player.x());
        assertEquals(0xffffff, EmulatorHost.pixel(64, 2)); // the sky of the world
    }

    @Test
    public void continueLoadsTheSavedRecordOnlyOnceThereIsOne() throws Exception {
        GameCore c = EmulatorHost.bootToMenu(null);
        EmulatorHost.key(c, 6);
        assertTrue(highlighted(1));
        // With no record yet, this selection must leave the menu in state 0.
        EmulatorHost.key(c, 20); // 继续游戏: no record yet
        EmulatorHost.frames(c, 2);
        assertEquals(0, GameScreen.currentState);
        EmulatorHost.key(c, 1);
        EmulatorHost.key(c, 20); // 开始游戏 saves its start
        InGameScreensTest.settle(c);
        int savedX = GameWorld.player.x();
        assertTrue(InGameScreensTest.hold(c, 5, 10) > 0);
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 8);
        EmulatorHost.key(c, 1);
        EmulatorHost.key(c, 20); // 回主菜单
        EmulatorHost.frames(c, 10);
        EmulatorHost.key(c, 22);
        untilMenu(c);
        EmulatorHost.key(c, 6);
        EmulatorHost.key(c, 20); // 继续游戏
        InGameScreensTest.settle(c);
        assertEquals(savedX, GameWorld.player.x());
        assertEquals(0x4060a0, EmulatorHost.pixel(120, 140)); // the HUD's soft-key corner
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        GameCore c = EmulatorHost.bootToMenu(null);
        // The static stopped flag is reset by reflection before the repaint thread below starts,
        // so that thread's end can only come from choosing 退出游戏.
        java.lang.reflect.Field f = GameCore.class.getDeclaredField("stopped");
        f.setAccessible(true);
        f.setBoolean(null, false);
        EmulatorHost.destroyed = false;
        Thread run = new Thread(c); // the MIDlet's repaint thread, as startApp starts it
        run.start();
        EmulatorHost.key(c, 1); // wraps to 退出游戏
        assertTrue(highlighted(3));
        EmulatorHost.key(c, 20);
        // Waits at most 2 s; the thread must have ended and the emulator's notifyDestroyed must
        // have run.
        run.join(2000);
        assertFalse(run.isAlive());
        assertTrue(EmulatorHost.destroyed);
    }

    @Test
    public void helpOpensFromTheMenuAndGoesBack() throws Exception {
        GameCore c = EmulatorHost.bootToMenu(null);
        EmulatorHost.key(c, 1);
        EmulatorHost.key(c, 1); // wraps to 游戏帮助
        assertTrue(highlighted(2));
        EmulatorHost.key(c, 20);
        assertEquals(3, GameScreen.currentState);
        assertEquals(0xf8ffaa, EmulatorHost.pixel(1, 1));
        // Fire on the help screen keeps state 3; only key 21 leaves it.
        EmulatorHost.key(c, 20);
        EmulatorHost.frames(c, 5);
        assertEquals(3, GameScreen.currentState);
        EmulatorHost.key(c, 21); // 返回
        assertEquals(0, GameScreen.currentState);
        // Back on the menu, the highlight is still on the help row it left from.
        assertTrue(highlighted(2));
    }
}
