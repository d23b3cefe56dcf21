package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script file, read and run by the game's own reader in a booted game. */
public class ScriptSpriteDataTest {

    @BeforeClass
    public static void boot() throws Exception {
        EmulatorHost.bootToMenu(null);
    }

    /** A script block: its commands reach the dispatcher with their s8/s16 operands, "!" yields, the block ends. */
    @Test
    public void scriptBlockRunsItsCommands() throws Exception {
        final Vector calls = new Vector();
        GameWorld.screen.commands = new CommandDispatcher() {
            public void runCommand(int command, int[] args) {
                // Only the command and its first two operands are kept, so a third operand would
                // go unchecked here.
                calls.addElement(new int[]{command, args[0], args[1]});
            }
        };
        FrameAnimation script = new FrameAnimation(GameWorld.screen, new ResourceReader("script"));
        script.load(0);
        script.interpreter.enterBlock(2); // level 4 boss intro: 61 96 288, !55 3
        script.interpreter.run();
        assertEquals(2, calls.size());
        assertArrayEquals(new int[]{61, 96, 288}, (int[]) calls.elementAt(0));
        assertEquals(55, ((int[]) calls.elementAt(1))[0]);
        assertEquals(3, ((int[]) calls.elementAt(1))[1]);
        assertFalse(script.interpreter.finished);
        // The second run resumes after the "!" and meets only the end of the block, so the count
        // stays at 2.
        script.interpreter.run();
        assertTrue(script.interpreter.finished);
        assertEquals(2, calls.size());
    }
}
