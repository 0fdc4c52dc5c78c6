/*
 * One launch on fresh in-memory records checks the title, a tap into the main menu and the exit
 * dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("game.jad");
    }

    @Test
    public void loadsToTheTitleATapOpensTheMenuATapOnExitAsksFirst() throws Exception {
        assertEquals(2, game.getState());
        assertEquals(0, Hud.getMode());
        tap(canvas.getWidth() >> 1, canvas.getHeight() >> 1);
        assertEquals(2, Hud.getMode());
        assertEquals(0, Hud.currentScreen);
        assertFalse(game.hasSavedGame());
        tapRow(4);
        assertTrue(Hud.dialogVisible);
        // key 64 closes the dialog and keeps the MIDlet running
        press(64);
        assertFalse(Hud.dialogVisible);
        assertFalse(ended());
        assertEquals(2, game.getState());
        // row 4 is still selected, so 16 asks again, and the release of key 32 alone then ends the
        // MIDlet
        press(16);
        assertTrue(Hud.dialogVisible);
        game.handleKeyReleased(32);
        assertTrue(ended());
    }
}
