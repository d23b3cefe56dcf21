package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** st.STA starts the canvas: the loading bar runs, then the main menu is drawn. */
    @Test
    public void midletShowsLoadingBarThenMainMenu() throws Exception {
        // boot, unlike bootToMenu, stops before the loading screen (state 5), so it can be seen.
        GameCore canvas = EmulatorHost.boot(null);
        EmulatorHost.frames(canvas, 12);
        assertEquals(5, GameScreen.currentState);
        assertEquals(0x2ec9c2, EmulatorHost.pixel(15, 110)); // the bar has started to fill
        assertEquals(0, EmulatorHost.pixel(120, 20));
        // State 0 is the main menu. The wait is at most 400 frames.
        for (int i = 0; i < 400 && GameScreen.currentState != 0; i++) {
            EmulatorHost.frames(canvas, 1);
            Thread.sleep(2);
        }
        // Two more frames let the menu be drawn after the state change.
        EmulatorHost.frames(canvas, 2);
        assertEquals(0, GameScreen.currentState);
        assertEquals(0x4bd9e8, EmulatorHost.pixel(2, 2));
        assertTrue(EmulatorHost.pixel(64, 44) != 0x4bd9e8); // the highlighted first entry
    }
}
