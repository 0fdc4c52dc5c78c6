/*
 * Tests run in name order against one emulated MIDlet that is started once, past its title with
 * key 16 and with setting 9 held at 0. Test a returns to the main menu, where b picks a new game
 * again. Test c leaves the MIDlet ended, so it must come last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * Without a fixed order c could end the MIDlet before a or b have run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("game.jad");
        press(16);
        game.setSetting(9, 0);
    }

    static void rideAWhile() {
        for (int i = 0; i < 3; i++) {
            frame(1000);
        }
    }

    @Test
    public void a_thePauseKeyOpensAMenuThatResumesRestartsOrLeavesTheRace() {
        choose(0);
        toRide();
        rideAWhile();
        // key 32 opens the pause menu (mode 3), and the ride clock stays put for as long as it
        // shows
        press(32);
        int elapsed = session().getElapsed();
        assertEquals(3, Hud.getMode());
        rideAWhile();
        assertEquals(elapsed, session().getElapsed());
        press(16);
        assertEquals(1, game.getState());
        rideAWhile();
        assertTrue(session().getElapsed() > elapsed);
        // from the pause menu, one row down and 16 restart the race: it is track 1 again with less
        // elapsed time than before
        press(32);
        press(2);
        press(16);
        toRide();
        assertEquals(1, session().getTrack());
        assertTrue(session().getElapsed() < elapsed);
        press(32);
        // up from the first row, then 16, lands on the main menu, as the asserts check
        press(1);
        press(16);
        assertEquals(2, Hud.getMode());
        assertEquals(0, Hud.currentScreen);
    }

    @Test
    public void b_whenTheHostPausesARaceItWaitsInThePauseMenu() throws Exception {
        choose(0);
        toRide();
        rideAWhile();
        int elapsed = session().getElapsed();
        // paused is cleared only around the host's pause and resume calls and set again, so the
        // test alone goes on giving frames
        SDKMIDlet.instance.paused = false;
        SDKMIDlet.instance.pauseGame();
        SDKMIDlet.instance.resumeGame();
        SDKMIDlet.instance.paused = true;
        Thread.sleep(100);
        frame(40);
        // after the host's pause and resume the race waits in the pause menu with its clock held
        // until 16 resumes it
        assertEquals(3, Hud.getMode());
        assertEquals(elapsed, session().getElapsed());
        press(16);
        rideAWhile();
        assertTrue(session().getElapsed() > elapsed);
    }

    @Test
    public void c_aFailureShowsTheErrorPanelUpClosesItAnotherKeyQuits() throws Exception {
        // with no display the next frame fails; the game moves to state -2 and the panel text
        // starts with the exception
        race().display = null;
        frame(40);
        assertEquals(-2, game.getState());
        assertTrue(SummaryPanel.lastText.toString().startsWith("run java.lang.NullPointerException"));
        // key 1 closes the panel but keeps the MIDlet alive; 16 then quits it
        press(1);
        assertFalse(ended());
        press(16);
        assertTrue(ended());
    }
}
