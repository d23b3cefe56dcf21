package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script file and a sprite group file, read and drawn by the game's own readers in a booted game. */
public class ScriptSpriteDataTest {

    @BeforeClass
    public static void boot() throws Exception {
        EmulatorHost.bootToMenu(null);
    }

    /** A script block: its commands reach the dispatcher with their s8/s16 operands, "!" yields, the block ends. */
    @Test
    public void scriptBlockRunsItsCommands() throws Exception {
        final Vector calls = new Vector();
        GameWorld.canvas.hudPanel = new CommandDispatcher() {
            public void runCommand(int command, int[] args) {
                calls.addElement(new int[]{command, args[0], args[1]});
            }
        };
        FrameAnimation script = new FrameAnimation(GameWorld.canvas, new ResourceReader("script"));
        script.load(0);
        script.animator.enterBlock(2); // level 4 boss intro: 61 96 288, !55 3
        script.animator.run();
        assertEquals(2, calls.size());
        assertArrayEquals(new int[]{61, 96, 288}, (int[]) calls.elementAt(0));
        assertEquals(55, ((int[]) calls.elementAt(1))[0]);
        assertEquals(3, ((int[]) calls.elementAt(1))[1]);
        assertFalse(script.animator.finished);
        script.animator.run();
        assertTrue(script.animator.finished);
        assertEquals(2, calls.size());
    }

    /** A sprite frame of a group file named in record 12: size, pivot, a missing slot = the first frame, drawn transformed with its top left at x, y. */
    @Test
    public void spriteFrameReadsItsRecordAndDrawsTransformed() {
        String row = DataTables.filterRecords(DataTables.getRecord(12), new int[]{0}, new String[]{"73"})[0];
        SpriteGroup group = new SpriteGroup(DataTables.getStringField(row, 1), 50);
        group.findFrame(100);
        assertEquals(16, group.getFrameX());
        assertEquals(16, group.getFrameY());
        group.findFrame(3);
        assertEquals(32, group.getFrameX());
        assertEquals(8, group.getFrameY());
        assertEquals(16, group.getFrameWidth());
        assertEquals(0, group.getFrameHeight());
        GameCore.graphics = EmulatorHost.screen.getGraphics();
        GameCore.graphics.setColor(0);
        GameCore.graphics.fillRect(0, 0, 128, 149);
        group.moveFrame(10, 20, 5, false, 0, 0); // Sprite.TRANS_ROT90: 8 wide, 32 high
        assertEquals(0xc8a060, EmulatorHost.pixel(10, 20));
        assertEquals(0xc8a060, EmulatorHost.pixel(17, 51));
        assertEquals(0, EmulatorHost.pixel(18, 20));
        assertEquals(0, EmulatorHost.pixel(10, 52));
        assertEquals(0, EmulatorHost.pixel(9, 20));
    }
}
