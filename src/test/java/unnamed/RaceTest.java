/*
 * Drives races through the menus of one emulated MIDlet, started once for the class. Before each
 * test, series() goes back to the main menu and resets settings 0, 9, 10 and 11, so each test sets
 * only what it probes. A test picks a menu item, rides with a held key through rideHolding and
 * then reads RouteScreen's state and RideSession's track, result and score. Holding key 1 wins
 * (state 7, result 1); holding key 2 runs out of time (state 8, result -1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("game.jad");
        press(16);
    }

    @Before
    public void series() {
        // the settings are written only after toMainMenu, so a test that ended mid-race still
        // starts the next one from the menu
        toMainMenu();
        game.setSetting(0, 1);
        game.setSetting(9, 0);
        game.setSetting(10, 1);
        game.setSetting(11, 0);
    }

    @Test
    public void aWonRaceAtHardShowsItsResultFiveLoadsTheNextTrackAndASecondGameRidesLikeTheFirst() {
        game.setSetting(11, 2);
        // this loop counter hides the static game field, so the body reaches the controller only
        // through the helpers
        for (int game = 0; game < 2; game++) {
            choose(0);
            toRide();
            assertEquals(1, session().getTrack());
            rideHolding(1);
            assertEquals(7, race().getState());
            assertEquals(1, session().getFinishResult());
            assertTrue(session().getScore(0) > 0);
            // after a won race, toRide goes on into the next track, number 2
            toRide();
            assertEquals(2, session().getTrack());
            // the second pass begins a new game from the menu and must again start on track 1
            toMainMenu();
        }
    }

    @Test
    public void aRaceThatRunsOutOfTimeFailsAndItsTableFollows() {
        choose(0);
        toRide();
        rideHolding(2);
        assertEquals(8, race().getState());
        assertEquals(-1, session().getFinishResult());
        assertEquals(0, session().getScore(0));
        press(16);
        // after the failed race, 16 leads to table screen 9, and lastMode 0 names the table a
        // normal game counts in
        assertTrue(until(() -> Hud.getMode() == 2 && Hud.currentScreen == 9, 40, 10));
        assertEquals(0, Hud.lastMode);
    }

    @Test
    public void aQuickRaceIsTrackFourteenAndCountsInTableTwo() {
        choose(1);
        toRide();
        assertEquals(14, session().getTrack());
        assertEquals(2, session().getGameType());
        rideHolding(1);
        assertTrue(session().isSeriesOver());
        press(16);
        // after the quick race, 16 may bring state 10 first, so a second 16 is given before table
        // 2 shows
        assertTrue(until(() -> race().getState() == 10 || Hud.currentScreen == 9, 40, 10));
        press(16);
        assertTrue(until(() -> Hud.currentScreen == 9, 40, 10));
        assertEquals(2, Hud.lastMode);
    }

    @Test
    public void practiceHasNoCountdownAndItsEndOffersRetry() {
        // setting 9 at 2 gives a race with no countdown, result 0, score 0 and raceType 2
        game.setSetting(9, 2);
        choose(0);
        toRide();
        assertEquals(0, session().getCountdownTime());
        rideHolding(0);
        assertEquals(0, session().getFinishResult());
        assertEquals(0, session().getScore(0));
        press(16);
        assertTrue(until(() -> Hud.getMode() == 4 && Hud.currentScreen == 6, 40, 10));
        press(16);
        assertEquals(1, game.getState());
        // retry leaves a saved game, so Continue (-1) later rides track 1 again in the same race
        // type
        assertTrue(game.hasSavedGame());
        toRide();
        toMainMenu();
        choose(-1);
        toRide();
        assertEquals(1, session().getTrack());
        assertEquals(2, session().getRaceType());
    }

    @Test
    public void twoPlayersRideInTurnAndTheSeriesEndsWithTheLastTrack() {
        // with settings 0 at 6, 9 at 1 and 10 at 2 the series starts on track 12, both players
        // ride it in turn, and after the second ride 16 brings state 10
        game.setSetting(0, 6);
        game.setSetting(9, 1);
        game.setSetting(10, 2);
        choose(0);
        toRide();
        assertEquals(12, session().getTrack());
        assertEquals(0, session().getCurrentPlayer());
        rideHolding(1);
        assertEquals(1, session().getFinishResult());
        toRide();
        assertEquals(12, session().getTrack());
        assertEquals(1, session().getCurrentPlayer());
        rideHolding(1);
        assertEquals(7, race().getState());
        assertTrue(session().isSeriesOver());
        press(16);
        assertEquals(10, race().getState());
    }

    @Test
    public void theTrackSummaryScrollsAndFiveClosesIt() throws Exception {
        choose(0);
        toSummaryOrRide();
        assertEquals(5, session().getPhase());
        // scroll is private, so it is read by reflection: one down makes it 1, one up brings it
        // back to 0
        java.lang.reflect.Field scroll = SummaryPanel.class.getDeclaredField("scroll");
        scroll.setAccessible(true);
        SummaryPanel panel = (SummaryPanel) field(race(), "m_SummaryPanel");
        press(2);
        assertEquals(1, scroll.getInt(panel));
        press(1);
        assertEquals(0, scroll.getInt(panel));
        press(16);
        assertEquals(3, session().getPhase());
    }

    @Test
    public void cheatKeysDoNothingWhileCheatsAreOff() {
        choose(0);
        toRide();
        // these two key codes are the cheat keys; with cheats off the track and the riding state
        // stay as they were
        press(131072);
        press(262144);
        frame(40);
        assertEquals(1, session().getTrack());
        assertEquals(6, race().getState());
    }

    @Test
    public void aTouchInACornerOfTheGridSteersAndSpeedsTheRiderUntilReleased() throws Exception {
        choose(0);
        toRide();
        // a hold on the top-right pixel for a second makes lateral positive and speed above 150;
        // after the release lateral stays the same
        game.pointerPressed(canvas.getWidth() - 1, 1);
        frame(500);
        frame(500);
        int lateral = ((Integer) field(session(), "lateral")).intValue();
        assertTrue(lateral > 0);
        assertTrue(((Integer) field(session(), "speed")).intValue() > 150);
        game.pointerReleased(canvas.getWidth() - 1);
        frame(500);
        assertEquals(lateral, ((Integer) field(session(), "lateral")).intValue());
    }

    @Test
    public void aSizeChangeLaysTheMenuOutForTheNewSizeOnTheNextFrame() {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        game.setSize(width + 40, height - 40);
        frame(40);
        assertEquals(width + 40 - 16, Hud.menu.bounds.width);
        // the subtraction binds before the shift, so the whole gap is halved, e.g. height 280, bar
        // 20, menu 100 gives y (280-20-100)>>1 = 80
        assertEquals(height - 40 - Hud.getBarHeight() - Hud.menu.bounds.height >> 1, Hud.menu.bounds.y);
        // the old size comes back, so any later test gets the first layout
        game.setSize(width, height);
        frame(40);
    }

    /**
     * getDeclaredField finds only fields declared by the object's own runtime class; int fields
     * come back as Integer
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
