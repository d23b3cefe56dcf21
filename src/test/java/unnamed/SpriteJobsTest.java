package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sprite layer as the game drives it: keys in, player / enemy / platform state out (offline, new game). */
public class SpriteJobsTest {
    /**
     * Each test reassigns both in play, on a freshly booted game.
     */
    static GameCore c;
    static Player p;

    /** n frames; a message that opens (tips) is closed with fire as a player would. */
    static void run(int n) {
        for (int i = 0; i < n; i++) {
            EmulatorHost.frames(c, 1);
            if (EmulatorHost.dialogWaiting()) {
                // Key 20 is fire. Here it only closes a waiting message.
                EmulatorHost.key(c, 20);
            }
        }
    }

    /** Frames until the world has been in play with no message up for 10 frames (the tips closed). */
    static void settle() {
        for (int i = 0, quiet = 0; i < 300 && quiet < 10; i++) {
            run(1);
            // Any frame out of play or with a message up resets the count. The loop gives up after
            // 300 frames, and the asserts below then fail.
            quiet = GameWorld.state != 1 || EmulatorHost.dialogUp() ? 0 : quiet + 1;
        }
        assertEquals(1, GameWorld.state);
        assertFalse(EmulatorHost.dialogUp());
    }

    /** New game from the main menu, tips closed, in scene A; or in the given scene. */
    static void play(int level, int scene) throws Exception {
        c = EmulatorHost.bootToMenu(null);
        // Fire on the menu starts a new game.
        EmulatorHost.key(c, 20);
        settle();
        if (level != 0 || scene != 0) {
            GameWorld.instance.loadScene(level, scene);
            settle();
        }
        p = GameWorld.player;
    }

    /** Holds a key for n frames (messages that open meanwhile are closed and the key held again). */
    static void hold(int key, int n) {
        // Key events take the negated key code.
        c.keyPressed(-key);
        for (int i = 0; i < n; i++) {
            EmulatorHost.frames(c, 1);
            if (EmulatorHost.dialogWaiting()) {
                // The held key is let go while run closes the message, then pressed again. Those
                // 10 frames do not count toward n.
                c.keyReleased(-key);
                run(10);
                c.keyPressed(-key);
            }
        }
        c.keyReleased(-key);
        EmulatorHost.frames(c, 2); // the frame of the release still sees the key
    }

    /** Frames (at most n) until the player is in the action. */
    static void until(int action, int n) {
        for (int i = 0; i < n && !p.isAction(action); i++) {
            run(1);
        }
        // On timeout this fails and shows the action reached.
        assertEquals(action, p.action());
    }

    /** The highest point (least y) of the player over n frames. */
    static int peak(int n) {
        int top = p.y();
        for (int i = 0; i < n; i++) {
            // frames, not run: a message that opens during the climb is left up.
            EmulatorHost.frames(c, 1);
            top = Math.min(top, p.y());
        }
        return top;
    }

    @Test
    public void walkAndJumpOnTheFloor() throws Exception {
        play(0, 0);
        assertEquals(24, p.x());
        assertEquals(136, p.y()); // feet on the floor (row 8)
        hold(5, 10);
        // That is 10 held frames plus the release frame, 11 steps of 5: 24 + 55 = 79.
        assertEquals(24 + 11 * 5, p.x()); // 5 px a frame, the frame of the release too
        assertEquals(136, p.y());
        assertTrue(p.onGround());
        assertEquals(1, p.action());
        hold(2, 4);
        assertTrue(p.facing(1));
        // Holding key 2 turns the player to face 1 and walks back left of 79.
        assertTrue(p.x() < 79);
        EmulatorHost.key(c, 1);
        assertEquals(3, p.action());
        assertEquals(76, peak(10)); // 60 px high
        until(1, 20);
        assertEquals(136, p.y());
        assertTrue(p.onGround());
    }

    @Test
    public void secondJumpInTheAirGoesHigher() throws Exception {
        play(0, 0);
        EmulatorHost.key(c, 1);
        EmulatorHost.frames(c, 3);
        // Three frames after take-off the player is still rising, so this is the second jump
        // (action 4).
        EmulatorHost.key(c, 1); // again while rising
        assertEquals(4, p.action());
        assertTrue(peak(20) < 76);
        until(1, 40);
        assertEquals(136, p.y());
    }

    @Test
    public void slingshotShotsKillAWalkingEnemy() throws Exception {
        play(0, 0);
        Coin coin = (Coin) GameWorld.coins.get(0); // type 1, patrolling ahead at x 160
        assertEquals(3, coin.hp());
        EmulatorHost.key(c, 20);
        assertEquals(33, p.action());
        EmulatorHost.frames(c, 1);
        Bullet shot = p.bullets()[0];
        assertNotNull(shot);
        int x = shot.x();
        EmulatorHost.frames(c, 1);
        assertTrue(shot.x() > x); // flies right, the way the player faces
        // Waits at most 12 frames for the first shot to land.
        for (int i = 0; i < 12 && coin.hp() == 3; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(2, coin.hp());
        assertEquals(3, coin.action()); // hurt
        for (int i = 0; i < 60 && coin.isActive(); i++) {
            // One press gives one shot, so fire is pressed again whenever the player is back to
            // action 1.
            if (p.isAction(1)) {
                EmulatorHost.key(c, 20);
            }
            EmulatorHost.frames(c, 1);
        }
        assertEquals(0, coin.hp());
        assertEquals(4, coin.action()); // dying, then gone
        assertFalse(coin.isActive());
        // Full hp: the walker never reached the player.
        assertEquals(6, p.hp());
    }

    @Test
    public void spikesHurtAndInvincibilityBlocksTheNextHit() throws Exception {
        play(0, 0);
        p.setPosition(370, 136); // spikes at x 400-416
        // One walking frame at a time, so the loop stops on the frame of the first hit.
        for (int i = 0; i < 20 && p.hp() == 6; i++) {
            hold(5, 1);
        }
        assertEquals(5, p.hp());
        assertEquals(17, p.action());
        assertTrue(p.invincible() > 0);
        assertTrue(p.x() < 395); // knocked back
        until(1, 30);
        assertTrue(p.invincible() > 0);
        p.setPosition(408, 136); // back onto the spikes while still blinking
        // Every blinking frame on the spikes leaves hp at 5. The first frame after it ends costs
        // one more.
        while (p.invincible() > 0) {
            EmulatorHost.frames(c, 1);
            assertEquals(5, p.hp());
        }
        EmulatorHost.frames(c, 1);
        assertEquals(4, p.hp());
        assertEquals(3, p.lives());
    }

    @Test
    public void theLastHitCostsALifeAndThePlayerComesBack() throws Exception {
        play(0, 0);
        // At 1 hp the first spike hit is the last.
        p.setHp(1);
        p.setPosition(370, 136);
        hold(5, 8);
        assertEquals(18, p.action()); // dying
        for (int i = 0; i < 40 && p.lives() == 3; i++) {
            run(1);
        }
        assertEquals(2, p.lives());
        // The new life starts with full hp, 6.
        assertEquals(6, p.hp());
        assertEquals(1, p.action());
        assertTrue(p.onGround());
        run(10);
        assertEquals(136, p.y());
        assertEquals(2, p.lives());
    }

    @Test
    public void pitDeathRespawnsAtTheCheckpointWithOneLifeFewer() throws Exception {
        play(0, 0);
        p.setPosition(470, 136); // checkpoint at x 488, pit at x 704-735
        // 60 frames at 5 px carry the player from 470 well past 704, into the pit.
        hold(5, 60);
        for (int i = 0; i < 40 && p.lives() == 3; i++) {
            run(1);
        }
        assertEquals(2, p.lives());
        assertEquals(488, p.x());
        assertEquals(136, p.y());
        assertTrue(p.invincible() > 0);
        run(30); // stands there, no second fall
        assertEquals(136, p.y());
        assertEquals(1, p.action());
        assertEquals(2, p.lives());
    }

    @Test
    public void climbingTheLadderUpAndDown() throws Exception {
        play(0, 0);
        p.setPosition(552, 136); // ladder bottom, column 34
        // Key 1 jumps elsewhere but climbs at the ladder (action 12).
        hold(1, 2); // not up to the shelf: its walking enemy knocks a climber off
        assertEquals(12, p.action());
        assertTrue(p.y() < 136);
        assertEquals(552, p.x());
        int y = p.y();
        EmulatorHost.frames(c, 5);
        assertEquals(y, p.y()); // holds on when the key is let go
        assertEquals(12, p.action());
        // Key 6 climbs down.
        hold(6, 8);
        // down to the ladder foot: the climb ends standing on the floor
        assertEquals(136, p.y());
        assertEquals(1, p.action());
    }

    @Test
    public void ridingTheMovingPlatformOverThePit() throws Exception {
        play(0, 1);
        // platforms is a private static field, read by reflection.
        java.lang.reflect.Field f = GameWorld.class.getDeclaredField("platforms");
        f.setAccessible(true);
        Monster m = ((Monster[]) f.get(null))[0]; // object 13 over the pit at x 128-255
        p.setPosition(124, 136); // at the edge of the floor
        // The wait ends when the platform heads back left and is within 24 px of the floor edge,
        // so the step right lands on it. It is capped at 200 frames.
        for (int i = 0; i < 200 && !(m.dx() < 0 && m.x() <= 148); i++) {
            EmulatorHost.frames(c, 1); // wait for the platform to come back to the edge
        }
        hold(5, 2);
        assertTrue(p.riding);
        assertEquals(136, p.y());
        int dx = p.x() - m.x();
        run(30); // no key: carried right and back
        // An unchanged offset means the player was carried without slipping.
        assertEquals(dx, p.x() - m.x());
        assertEquals(136, p.y());
        assertTrue(p.x() > 160);
        hold(5, 2); // walks on it
        assertTrue(p.x() - m.x() > dx);
        assertTrue(p.riding);
        assertEquals(3, p.lives());
    }

    @Test
    public void crumblingPlatformGivesWayUnderThePlayer() throws Exception {
        play(0, 1);
        p.setPosition(300, 136); // floor up to x 319, crumbling platforms from x 320
        c.keyPressed(-5);
        EmulatorHost.frames(c, 5);
        c.keyReleased(-5);
        assertTrue(p.riding);
        assertEquals(136, p.y());
        // No key is held now. The fall comes from the platform alone.
        for (int i = 0; i < 60 && p.lives() == 3; i++) {
            run(1);
        }
        assertEquals(2, p.lives()); // it crumbled and the player fell
    }

    @Test
    public void fireInTheAirIsTheAirShot() throws Exception {
        play(0, 0);
        EmulatorHost.key(c, 1);
        // Fire right after the jump, while airborne, gives the air shot (36), not the standing
        // shot (33).
        EmulatorHost.key(c, 20);
        assertEquals(36, p.action());
        for (int i = 0; i < 10 && p.bullets() == null; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(4, p.bullets()[0].type);
        until(1, 40);
        assertEquals(136, p.y());
    }

    @Test
    public void shooterEnemiesOfLevel1ShootThePlayer() throws Exception {
        play(1, 0);
        assertEquals(3, GameWorld.coins.size); // scene A's enemies gone, scene C's three in
        Coin shooter = (Coin) GameWorld.coins.get(2); // x 440, facing left, range 96
        assertEquals(9, shooter.kind());
        p.setPosition(380, 136);
        // From 380 the shooter at 440 is 60 px away, inside its range of 96.
        for (int i = 0; i < 100 && p.hp() == 6; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(5, p.hp());
        assertNotNull(shooter.bullets());
    }

    @Test
    public void shooterShotIsGoneOnceOffScreen() throws Exception {
        play(1, 0);
        Coin shooter = (Coin) GameWorld.coins.get(2); // x 440, facing left
        p.setPosition(350, 136);
        // Waits until the shooter has a shot in its first slot.
        for (int i = 0; i < 100 && (shooter.bullets() == null || shooter.bullets()[0] == null); i++) {
            EmulatorHost.frames(c, 1);
        }
        assertNotNull(shooter.bullets()[0]);
        p.setPosition(540, 136); // behind the shooter, out of its range: the shot flies on to the left, off screen
        for (int i = 0; i < 60 && shooter.bullets()[0] != null; i++) {
            EmulatorHost.frames(c, 1);
        }
        // The slot is emptied once the shot leaves the screen.
        assertEquals(null, shooter.bullets()[0]);
    }

    @Test
    public void walkerTouchCostsHp() throws Exception {
        play(0, 0);
        Coin coin = (Coin) GameWorld.coins.get(0);
        p.setPosition(coin.x() - 10, 136);
        for (int i = 0; i < 10 && p.hp() == 6; i++) {
            EmulatorHost.frames(c, 1);
        }
        assertEquals(5, p.hp());
        assertEquals(17, p.action());
    }

    @Test
    public void onePressFiresOneShotWhileBlinking() throws Exception {
        play(0, 0);
        p.setPosition(370, 136);
        run(50); // the camera comes after the player
        for (int i = 0; i < 20 && p.hp() == 6; i++) {
            hold(5, 1); // onto the spikes
        }
        until(1, 30);
        assertTrue(p.invincible() > 0);
        EmulatorHost.key(c, 20);
        assertEquals(33, p.action());
        int shots = 0;
        for (int f = 0; f < 12; f++) {
            EmulatorHost.frames(c, 1);
            // The most shots seen in flight at once over 12 frames.
            shots = Math.max(shots, p.bullets == null ? 0 : p.bullets.count); // shots in flight
        }
        assertEquals(1, shots);
    }

    /** The boss of the scene (the only Enemy object). */
    static Enemy boss() throws Exception {
        java.lang.reflect.Field f = GameWorld.class.getDeclaredField("enemies");
        f.setAccessible(true);
        // enemies is a private static SpriteList; the boss is its first entry.
        return (Enemy) ((SpriteList) f.get(null)).get(0);
    }

    /** Walks right until the boss's intro script starts. */
    static void walkIntoTheIntro() {
        for (int i = 0; i < 60 && !GameWorld.screen.inCutscene; i++) {
            hold(5, 1);
        }
        assertTrue(GameWorld.screen.inCutscene);
    }

    /** Walks toward the boss while it is out of the slingshot's reach, else turns to it and fires. */
    static void fireAt(Enemy boss) {
        // 80 px is taken as the slingshot's reach. Key 5 walks right and key 2 left.
        if (Math.abs(boss.x() - p.x()) > 80) {
            hold(boss.x() > p.x() ? 5 : 2, 4);
        } else {
            // Direction 2 faces right and 1 faces left, matching facing(1) after walking left.
            p.setDirection(p.x() < boss.x() ? 2 : 1);
            EmulatorHost.key(c, 20);
        }
    }

    /** The story panel (script command 55) is drawn. */
    static boolean storyPanel() {
        // One pixel of the panel's colour is enough to tell it is drawn.
        return EmulatorHost.pixel(6, 66) == 0xf8ffaa;
    }

    @Test
    public void bossOfLevel3WaitsShowsItsIntroThenChargesAndTakesSlingshotHits() throws Exception {
        play(3, 0);
        Enemy boss = boss();
        for (int i = 0; i < 60; i++) {
            run(1);
            assertTrue(boss.action() < 11); // off screen it does not attack (11-14)
        }
        walkIntoTheIntro();
        boolean story = false;
        // The panel is closed with fire as soon as it is seen. The wait is capped at 200 frames.
        for (int i = 0; i < 200 && GameWorld.screen.inCutscene; i++) {
            EmulatorHost.frames(c, 1);
            if (storyPanel()) { // the second text, after the boss's timed line
                story = true;
                EmulatorHost.key(c, 20);
            }
        }
        assertTrue(story);
        assertEquals(boss, GameWorld.boss);
        assertEquals(10, boss.hp());
        // Runs until both the boss and the player have lost hp, at most 600 frames.
        for (int i = 0; i < 600 && (boss.hp() == 10 || p.hp() == 6); i++) {
            if (p.isAction(1)) {
                fireAt(boss);
            }
            run(1);
            assertTrue(GameWorld.showBossBar); // its name and bar stay for the fight
        }
        assertTrue(boss.hp() < 10);
        assertTrue(p.hp() < 6); // its charge hurt the player
    }

    @Test
    public void lastBossStandsThroughItsIntroDiesFromShotsThenTheEndingLeadsToTheMenu() throws Exception {
        play(4, 0);
        Enemy boss = boss();
        walkIntoTheIntro();
        int x = boss.x();
        int hp = p.hp();
        for (int i = 0; i < 60; i++) {
            // frames, not run, so the text is left up for all 60 frames.
            EmulatorHost.frames(c, 1);
            assertEquals(x, boss.x()); // stands while the text is up
        }
        assertTrue(storyPanel());
        assertEquals(hp, p.hp());
        // Fire at most 10 times, until the cutscene ends.
        for (int i = 0; i < 10 && GameWorld.screen.inCutscene; i++) {
            EmulatorHost.key(c, 20);
        }
        p.setMaxHp(99); // lives through the fight
        p.setHp(99);
        // State 8 is the level clear, as in the last test.
        for (int i = 0; i < 2000 && GameWorld.state != 8; i++) {
            if (p.isAction(1)) {
                fireAt(boss);
            }
            run(1);
        }
        assertEquals(0, boss.hp());
        assertEquals(8, GameWorld.state); // 胜利过关！, then the upload prompt, 返回
        EmulatorHost.key(c, 22);
        EmulatorHost.frames(c, 2);
        EmulatorHost.key(c, 21);
        boolean ending = false;
        for (int i = 0; i < 300 && GameScreen.currentState != 0; i++) {
            EmulatorHost.frames(c, 1);
            if (storyPanel()) {
                ending = true;
                EmulatorHost.key(c, 20);
            }
        }
        assertTrue(ending);
        assertEquals(0, GameScreen.currentState);
    }

    @Test
    public void walkingThroughTheExitsLoadsTheNextSceneThenTheLevelClear() throws Exception {
        play(0, 0);
        p.setPosition(880, 136); // exit at x 920
        // One step at a time until the exit loads scene 1, at most 40 steps.
        for (int i = 0; i < 40 && GameWorld.scene == 0; i++) {
            hold(5, 1);
        }
        assertEquals(1, GameWorld.scene);
        settle();
        p.setPosition(560, 136); // the last scene's exit at x 600
        for (int i = 0; i < 40 && GameWorld.state != 8; i++) {
            hold(5, 1);
        }
        assertEquals(8, GameWorld.state);
    }
}
