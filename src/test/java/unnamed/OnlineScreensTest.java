/*
 * Runs the online flows with the Online-Mode property "true", where every purchase goes through
 * state 122 and its answer is read from Launcher.connectStatus: 0 for refused, 1 for bought.
 * SmsSender.paid decides that answer; it is static, so a test that sets it restores it in a
 * finally block to keep later tests on the refused path. bootOnline and shop chain boot, the
 * activation message, a new game and the shop, so each test starts from a known screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Online mode (MIDlet property Online-Mode=true): the activation, the 援助 shop and the relive offer, all refused. */
public class OnlineScreensTest {

    /** Boots online; the activation task's refusal shows until a key, then the menu. */
    static GameCore bootOnline() throws Exception {
        // bootToMenu reaches the menu first; up to 200 frames with short sleeps then wait for
        // state 2, the activation refusal.
        GameCore c = EmulatorHost.bootToMenu("true");
        for (int i = 0; i < 200 && GameScreen.currentState != 2; i++) {
            EmulatorHost.frames(c, 1);
            Thread.sleep(5);
        }
        assertEquals(2, GameScreen.currentState);
        return c;
    }

    /** Online new game, then the 援助 shop. */
    static GameCore shop() throws Exception {
        GameCore c = bootOnline();
        // The first fire dismisses the activation message, the second picks 开始游戏 on row 0.
        EmulatorHost.key(c, 20);
        EmulatorHost.key(c, 20);
        InGameScreensTest.settle(c);
        EmulatorHost.key(c, 21); // 援助
        EmulatorHost.frames(c, 2);
        return c;
    }

    /** Buys through the purchase screen (确认, then 继续 on the answer); the stand-in answers unpaid. */
    static void buyRefused(GameCore c, int item) {
        // Item numbers as used here: 1 strong slingshot, 3 power, 2 relive.
        assertEquals(122, GameScreen.currentState);
        assertEquals(item, GameWorld.screen.itemType);
        // Fire confirms the purchase; the answer is already set when the key's frames end.
        EmulatorHost.key(c, 20);
        assertEquals(0, Launcher.connectStatus); // 购买失败！
        EmulatorHost.frames(c, 5);
        assertEquals(122, GameScreen.currentState);
        // The second fire (继续) leaves the answer screen.
        EmulatorHost.key(c, 20);
    }

    @Test
    public void activationRefusedShowsItsMessageUntilAKey() throws Exception {
        GameCore c = bootOnline();
        assertFalse(ActivationTask.activated);
        EmulatorHost.frames(c, 10);
        assertEquals(2, GameScreen.currentState);
        assertEquals(0xf8ffaa, EmulatorHost.pixel(1, 1));
        EmulatorHost.key(c, 5);
        assertEquals(0, GameScreen.currentState);
    }

    @Test
    public void shopPurchaseRefusedLeavesNothingBought() throws Exception {
        GameCore c = shop();
        // World state 99 holds while the shop is open.
        assertEquals(99, GameWorld.state);
        EmulatorHost.key(c, 20); // 强力弹弓
        buyRefused(c, 1);
        assertFalse(GameScreen.relive);
        EmulatorHost.key(c, 6);
        EmulatorHost.key(c, 20); // 增加动力
        int power = GameWorld.player.power;
        buyRefused(c, 3);
        // A refused power purchase leaves player.power as it was.
        assertEquals(power, GameWorld.player.power);
        assertEquals(6, GameScreen.currentState);
        EmulatorHost.key(c, 21); // back to play
        InGameScreensTest.untilWorld(c, 1, 5);
    }

    @Test
    public void strongSlingshotPaidForFiresTheStrongShot() throws Exception {
        GameCore c = shop();
        EmulatorHost.key(c, 20); // 强力弹弓
        // Set only around the confirm key, so just this one purchase is answered as paid.
        SmsSender.paid = true;
        try {
            EmulatorHost.key(c, 20);
            assertEquals(1, Launcher.connectStatus); // 购买成功！
        } finally {
            SmsSender.paid = false;
        }
        EmulatorHost.key(c, 20);
        // relive turns true only after a paid purchase; the refused one above left it false.
        assertTrue(GameScreen.relive);
        EmulatorHost.key(c, 21); // back to play
        InGameScreensTest.untilWorld(c, 1, 5);
        EmulatorHost.key(c, 20);
        // Fire starts player action 50; the shot exists within 10 frames and has bullet type 45.
        assertEquals(50, GameWorld.player.action());
        for (int i = 0; i < 10 && GameWorld.player.bullets() == null; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(45, GameWorld.player.bullets()[0].type);
    }

    @Test
    public void reliveRefusedAfterAnOnlineGameOverLeadsToTheMenu() throws Exception {
        GameCore c = bootOnline();
        EmulatorHost.key(c, 20);
        EmulatorHost.key(c, 20);
        InGameScreensTest.settle(c);
        InGameScreensTest.dieForGood(c);
        // With no life left online, the relive offer (state 122) comes within 100 frames.
        for (int i = 0; i < 100 && GameScreen.currentState != 122; i++) {
            EmulatorHost.frames(c, 1);
        }
        buyRefused(c, 2); // 复活
        EmulatorHost.frames(c, 1);
        // A refused relive leads to the main menu with revived still false.
        assertEquals(0, GameScreen.currentState);
        assertFalse(GameScreen.revived);
        assertEquals(0x4bd9e8, EmulatorHost.pixel(2, 2));
    }
}
