/*
 * Tests run in name order with locale xx-XX. The records live in memory and outlast restart() on
 * the same canvas, which is how each test checks that a language, a setting or a saved race is
 * kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // a locale that matches no language makes the game open on the language choice, mode 5
        System.setProperty("microedition.locale", "xx-XX");
        start("game.jad");
    }

    @Test
    public void a_theLanguageIsAskedOnceWhenTheLocaleMatchesNone() {
        assertEquals(5, Hud.getMode());
        press(16);
        assertEquals(0, Hud.getMode());
        assertEquals(0, game.getSetting(14));
        restart();
        // after the restart mode 0 shows the choice is not asked again
        assertEquals(0, Hud.getMode());
    }

    @Test
    public void b_anOptionChangedOnItsScreenIsKeptAndTheRaceRidesByIt() {
        press(16);
        choose(2);
        assertEquals(1, Hud.currentScreen);
        // five steps down and 16 leave setting 10 at 2, which after a restart gives a two-player
        // race
        for (int i = 0; i < 5; i++) {
            press(2);
        }
        press(16);
        assertEquals(2, game.getSetting(10));
        restart();
        assertEquals(2, game.getSetting(10));
        press(16);
        choose(0);
        toRide();
        assertEquals(2, session().getPlayers());
        toMainMenu();
        // one player again, so c rides alone
        game.setSetting(10, 1);
    }

    @Test
    public void c_aWonRaceIsSavedAndContinueRidesOnAfterARestart() {
        game.setSetting(9, 0);
        choose(0);
        toRide();
        rideHolding(1);
        assertEquals(1, session().getFinishResult());
        int score = session().getScore(0);
        restart();
        press(16);
        assertTrue(game.hasSavedGame());
        choose(-1);
        toRide();
        assertEquals(2, session().getTrack());
        assertEquals(score, session().getScore(0));
        rideHolding(2);
        assertEquals(8, race().getState());
        // a lost continued race leaves no saved game after the restart
        restart();
        assertFalse(game.hasSavedGame());
    }
}
