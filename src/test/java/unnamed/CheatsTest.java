/*
 * Drives the game built from a cheats-enabled jad through menus and key presses, checking that
 * cheat keys change and finish a track, and that each track plays its own tune that loading stops.
 * The midlet starts once for the class, and each test begins again at the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CheatsTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("game-cheats.jad");
        press(16);
        game.setSetting(9, 0);
    }

    @Before
    public void atTheMainMenu() {
        toMainMenu();
    }

    static int tune() throws Exception {
        // Reads the audio manager's private current tune by reflection; it is -1 when no tune
        // plays.
        return ((Integer) RaceTest.field(AudioManager.getInstance(), "current")).intValue();
    }

    @Test
    public void withCheatsOnInTheJadAndOptionsStarChangesTheTrackAndHashFinishes() {
        assertTrue(GameController.cheatsEnabled);
        choose(2);
        press(1);
        press(16);
        assertTrue(game.isHintsEnabled());
        press(32);
        game.setSetting(0, 1);
        choose(0);
        toRide();
        press(131072);
        assertEquals(2, session().getTrack());
        press(262144);
        assertEquals(7, race().getState());
        // Result 1 means the race was finished in time with the series going on.
        assertEquals(1, session().getFinishResult());
        // past the last route the routes begin again
        toMainMenu();
        choose(1);
        toRide();
        press(131072);
        assertEquals(15, session().getTrack());
        int elapsed = session().getElapsed();
        frame(500);
        assertEquals(6, race().getState());
        assertTrue(session().getElapsed() > elapsed);
    }

    @Test
    public void eachTrackRidesToItsOwnTuneLoadingStopsItAndAnEndedTuneStartsAgain() throws Exception {
        game.setSetting(0, 3);
        choose(0);
        toRide();
        assertEquals(2816 + 3, tune());
        AudioManager.getInstance().stop();
        // An endOfMedia event after the stop starts the same tune again.
        AudioManager.getInstance().playerUpdate(null, "endOfMedia", null);
        assertEquals(2816 + 3, tune());
        rideHolding(1);
        press(16);
        assertEquals(2, race().getState());
        assertEquals(-1, tune());
        game.setSetting(12, 0);
        toRide();
        assertEquals(-1, tune());
    }
}
