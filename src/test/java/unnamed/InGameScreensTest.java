package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens over the world in play (offline): tips, pause menu, level clear and upload, game over, a conversation, system pause. */
public class InGameScreensTest {

    /** Frames until the world is in play with no dialog up, closing each message (tips, autosave) with fire. */
    static void settle(GameCore c) {
        // This runs at most 80 rounds of 4 frames: world state 1 and screen state 6 with no dialog
        // left.
        for (int i = 0; i < 80 && (GameWorld.state != 1 || EmulatorHost.dialogUp() || GameScreen.currentState != 6); i++) {
            EmulatorHost.frames(c, 4);
            if (EmulatorHost.dialogWaiting()) {
                // Key 20 is fire, and it closes a message only once the message stands open.
                EmulatorHost.key(c, 20);
            }
        }
        assertEquals(6, GameScreen.currentState);
        assertEquals(1, GameWorld.state);
        assertFalse(EmulatorHost.dialogUp());
    }

    /** Main menu, 开始游戏, in play with the first tips closed. */
    static GameCore play(String online) throws Exception {
        GameCore c = EmulatorHost.bootToMenu(online);
        EmulatorHost.key(c, 20);
        settle(c);
        return c;
    }

    /** Holds a key for n frames; returns how far the player moved. */
    static int hold(GameCore c, int key, int n) {
        int x = GameWorld.player.x();
        c.keyPressed(-key);
        // The key stays pressed for all n frames, and one more frame follows the release.
        EmulatorHost.frames(c, n);
        c.keyReleased(-key);
        EmulatorHost.frames(c, 1);
        return GameWorld.player.x() - x;
    }

    /** The canvas's full-screen mode (MIDP keeps it in Displayable; this device's height does not show it). */
    static boolean fullScreen(GameCore c) throws Exception {
        // fullScreenMode is private to Displayable, so it is read by reflection.
        java.lang.reflect.Field f = javax.microedition.lcdui.Displayable.class.getDeclaredField("fullScreenMode");
        f.setAccessible(true);
        return f.getBoolean(c);
    }

    /** Frames until the given world state, at most n. */
    static void untilWorld(GameCore c, int state, int n) {
        for (int i = 0; i < n && GameWorld.state != state; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(state, GameWorld.state);
    }

    /** The player falls below the map with no life left, as a pit ends the last life. */
    static void dieForGood(GameCore c) {
        // With no lives left, falling more than 100 px below the map ends the game instead of
        // costing a life.
        GameWorld.player.setLives(0);
        GameWorld.player.setPosition(GameWorld.player.x(), GameWorld.map.height() + 100);
        EmulatorHost.frames(c, 3);
    }

    @Test
    public void tipWaitsForFireWhileTheWorldStandsThenPlayGoesOn() throws Exception {
        GameCore c = EmulatorHost.bootToMenu(null);
        EmulatorHost.key(c, 20);
        untilWorld(c, 1, 60);
        EmulatorHost.frames(c, 10);
        assertTrue(DialogHelper.isVisible()); // tip 1 opens as play starts
        assertEquals(0xfff798, EmulatorHost.pixel(10, 74));
        // Key 5 moves the player. A move of 0 shows the world stood still while the tip was up.
        assertEquals(0, hold(c, 5, 10)); // the world stands and the tip stays
        assertTrue(DialogHelper.isVisible());
        EmulatorHost.key(c, 20);
        assertTrue(DialogHelper.isClosing());
        settle(c);
        assertTrue(hold(c, 5, 10) > 0);
    }

    @Test
    public void pauseMenuResumesAndOpensHelpThatReturnsToIt() throws Exception {
        GameCore c = play(null);
        // Key 22 opens the pause menu, world state 7.
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 8);
        assertEquals(7, GameWorld.state);
        assertEquals(0xf8ffaa, EmulatorHost.pixel(30, 30));
        assertEquals(0, hold(c, 5, 5));
        EmulatorHost.key(c, 20); // 继续游戏
        untilWorld(c, 1, 10);
        assertTrue(hold(c, 5, 5) > 0);
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 8);
        // Two presses of key 6 move the highlight down two rows.
        EmulatorHost.key(c, 6);
        EmulatorHost.key(c, 6);
        EmulatorHost.key(c, 20); // 游戏帮助
        EmulatorHost.frames(c, 8);
        assertEquals(3, GameScreen.currentState);
        assertEquals(0xf8ffaa, EmulatorHost.pixel(1, 1));
        EmulatorHost.key(c, 21);
        EmulatorHost.frames(c, 8);
        assertEquals(6, GameScreen.currentState);
        assertEquals(7, GameWorld.state);
        assertEquals(0xf8ffaa, EmulatorHost.pixel(30, 30));
        EmulatorHost.key(c, 21); // 返回
        untilWorld(c, 1, 10);
    }

    @Test
    public void pauseMenuLoadsTheRecordOrQuitsToTheMainMenu() throws Exception {
        GameCore c = play(null); // a new game saves its start
        int savedX = GameWorld.player.x();
        assertTrue(hold(c, 5, 10) > 0);
        // The hp is lowered so the check after loading shows the record's 6 came back.
        GameWorld.player.setHp(2);
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 8);
        EmulatorHost.key(c, 6);
        EmulatorHost.key(c, 20); // 读取记录
        EmulatorHost.frames(c, 10);
        // Mode 1 is the yes/no question, answered with 22 for yes and 21 for no.
        assertEquals(1, DialogHelper.mode);
        EmulatorHost.key(c, 21); // 否: the pause menu again
        EmulatorHost.frames(c, 15);
        assertEquals(7, GameWorld.state);
        assertFalse(EmulatorHost.dialogUp());
        EmulatorHost.key(c, 6);
        EmulatorHost.key(c, 20);
        EmulatorHost.frames(c, 10);
        EmulatorHost.key(c, 22); // 是
        settle(c);
        assertEquals(savedX, GameWorld.player.x());
        assertEquals(6, GameWorld.player.hp());
        assertEquals(3, GameWorld.player.lives());
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 8);
        EmulatorHost.key(c, 1);
        EmulatorHost.key(c, 20); // 回主菜单
        EmulatorHost.frames(c, 10);
        EmulatorHost.key(c, 22); // 是
        for (int i = 0; i < 100 && GameScreen.currentState != 0; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(0, GameScreen.currentState);
        assertEquals(0x4bd9e8, EmulatorHost.pixel(2, 2));
    }

    @Test
    public void levelClearUploadRefusedThenNextLevel() throws Exception {
        GameCore c = play(null);
        // State 8 is requested directly instead of walking to the exit.
        GameWorld.instance.requestState(8); // as the level's last exit does
        EmulatorHost.frames(c, 2);
        assertEquals(0x4bd9e8, EmulatorHost.pixel(2, 2)); // 胜利过关！
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 2);
        assertEquals(100, GameWorld.state);
        // The upload prompt leaves full-screen mode, and the next level restores it.
        assertFalse(fullScreen(c));
        assertEquals(0xf8ffaa, EmulatorHost.pixel(2, 2)); // the upload prompt
        EmulatorHost.key(c, 22); // 确认
        EmulatorHost.frames(c, 2);
        assertEquals(33, GameScreen.currentState);
        // With no connection the upload ends with status 0, and the screen waits for fire.
        assertEquals(0, Launcher.connectStatus); // 上传失败！
        EmulatorHost.frames(c, 5);
        assertEquals(33, GameScreen.currentState);
        EmulatorHost.key(c, 20);
        settle(c);
        assertEquals(1, GameWorld.level);
        assertTrue(fullScreen(c));
        // Save slot 113 only holds a value once the next level has saved.
        assertTrue(GameCore.readSaveValue(113, 0) > 0); // the next level autosaves
    }

    @Test
    public void gameOverLoadsTheRecordOrGoesToTheMainMenu() throws Exception {
        GameCore c = play(null);
        int savedX = GameWorld.player.x();
        int savedLives = GameWorld.player.lives();
        // The record is made now, and settle closes the save message it opens.
        GameWorld.instance.saveState();
        settle(c);
        hold(c, 5, 10);
        dieForGood(c);
        EmulatorHost.frames(c, 10);
        assertEquals(9, GameWorld.state);
        assertEquals(1, DialogHelper.mode);
        assertEquals(0xfff798, EmulatorHost.pixel(10, 74));
        EmulatorHost.key(c, 22); // 是: load the record
        settle(c);
        assertEquals(savedX, GameWorld.player.x());
        assertEquals(savedLives, GameWorld.player.lives());
        dieForGood(c);
        EmulatorHost.frames(c, 10);
        EmulatorHost.key(c, 21); // 否
        for (int i = 0; i < 100 && GameScreen.currentState != 0; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(0, GameScreen.currentState);
    }

    @Test
    public void conversationOfTheLevel3TriggerWaitsForEachLineThenPlayGoesOn() throws Exception {
        GameCore c = play(null);
        // This flag must be set first, or scene 3,1 does not run the conversation.
        GameWorld.bossBeaten = true; // as level 3's boss intro leaves it
        GameWorld.instance.loadScene(3, 1);
        settle(c);
        for (int i = 0; i < 30 && !GameWorld.screen.inCutscene; i++) {
            // Key 2 walks left one frame at a time, for at most 30 steps.
            hold(c, 2, 1); // walk left into the trigger of block 4
        }
        assertTrue(GameWorld.screen.inCutscene);
        int lines = 0;
        for (int i = 0; i < 40 && GameWorld.screen.inCutscene; i++) {
            EmulatorHost.frames(c, 40);
            // Each page is counted by the panel's colour before fire moves to the next one.
            if (EmulatorHost.pixel(3, 110) == 0xffd32c) { // the conversation panel
                lines++;
            }
            EmulatorHost.key(c, 20);
        }
        assertFalse(GameWorld.screen.inCutscene);
        assertTrue("pages of the conversation: " + lines, lines >= 4);
        settle(c);
        assertTrue(hold(c, 5, 10) > 0);
    }

    @Test
    public void systemPauseStopsThePlayUntilTheRightSoftKey() throws Exception {
        GameCore c = play(null);
        // hideNotify is the system pause. From then on only key 22 resumes, and fire leaves the
        // pause screen as it is.
        c.hideNotify();
        assertEquals(0, hold(c, 5, 5));
        assertEquals(0, EmulatorHost.pixel(2, 2)); // 游戏暂停中...
        EmulatorHost.key(c, 20);
        assertEquals(0, EmulatorHost.pixel(2, 2));
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 2);
        assertEquals(1, GameWorld.state);
        assertTrue(hold(c, 5, 10) > 0);
    }
}
