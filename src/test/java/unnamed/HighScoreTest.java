/*
 * Checks the high-score tables: a name entered by touch after a race is stored and survives a
 * restart, and addHighScore inserts scores by rank. Text ids from -4092 read the stored names and
 * ids from -8184 read the scores, with each table taking ten slots, so table 1's ranks 0 to 9 are
 * -4092 + 10 to + 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("game.jad");
        press(16);
    }

    // touches the arrow of a letter of the name entry: dir 1 up, -1 down
    static int[] touchArrow(int letter, int dir) {
        DrawQueue zones = Hud.getTouchZones();
        // Touch zones are records of seven ints: kind, letter, direction, then x and y. The tap
        // lands one pixel inside the zone's corner, and the point is returned so it can be tapped
        // again.
        for (int off = 0; off < zones.count * 7; off += 7) {
            int[] c = zones.commands;
            if (c[off] == 4 && c[off + 1] == letter && c[off + 2] == dir) {
                int[] at = { c[off + 3] + 1, c[off + 4] + 1 };
                tap(at[0], at[1]);
                return at;
            }
        }
        throw new AssertionError("no arrow for letter " + letter);
    }

    @Test
    public void aNameEnteredByTouchStandsInItsTableAlsoAfterARestart() {
        game.setSetting(9, 0);
        choose(0);
        toRide();
        // fast through the first gates, then stopped until the clock runs out
        game.handleKeyPressed(1);
        // Holding the key until the score reaches 300 scores several gates before the ride is held
        // to its end.
        until(() -> session().getScore(0) >= 300, 200, 100);
        game.handleKeyReleased(1);
        rideHolding(2);
        assertEquals(8, race().getState());
        int score = session().getScore(0);
        press(16);
        assertEquals(10, race().getState());
        // One step up on letter 0 and two steps down on letter 1 give the name BYA.
        int[] arrow = touchArrow(0, 1);
        touchArrow(1, -1);
        touchArrow(1, -1);
        // the right soft key, in the bar's right corner
        game.pointerPressed(canvas.getWidth() - 2, canvas.getHeight() - 2);
        frame(40);
        assertTrue(until(() -> Hud.getMode() == 2 && Hud.currentScreen == 9, 40, 10));
        assertEquals(0, Hud.lastMode);
        assertEquals("BYA", GameController.getText(-4092).toString());
        assertEquals(score, GameController.getScore(0, 0));
        // where the arrow was, a tap runs the table's row: back to the main menu
        tap(arrow[0], arrow[1]);
        assertEquals(2, game.getState());
        assertEquals(0, Hud.currentScreen);
        // The name and score come back after a restart of the midlet.
        restart();
        assertEquals("BYA", GameController.getText(-4092).toString());
        assertEquals(score, GameController.getScore(0, 0));
    }

    @Test
    public void aScoreTakesTheFirstRankItBeatsAndTheRestMoveDown() {
        GameController.resetHighScores();
        // Equal scores go below those already there: BBB 700, DDD 700, CCC 600 and AAA 500 take
        // ranks 0 to 3.
        game.addHighScore(1, 500, new TextBuffer("AAA"));
        game.addHighScore(1, 700, new TextBuffer("BBB"));
        game.addHighScore(1, 600, new TextBuffer("CCC"));
        game.addHighScore(1, 700, new TextBuffer("DDD"));
        assertEquals(700, GameController.getScore(1, 0));
        assertEquals("700", GameController.getText(-8184 + 10).toString());
        assertEquals("BBB", GameController.getText(-4092 + 10).toString());
        assertEquals("DDD", GameController.getText(-4092 + 11).toString());
        assertEquals("CCC", GameController.getText(-4092 + 12).toString());
        assertEquals(500, GameController.getScore(1, 3));
        // Six scores of 100 fill ranks 4 to 9, so 100 and 0 no longer rank, while 101 would take
        // rank 4.
        for (int i = 0; i < 6; i++) {
            game.addHighScore(1, 100, new TextBuffer("EEE"));
        }
        assertEquals(-1, GameController.findScoreRank(1, 100));
        assertEquals(-1, GameController.findScoreRank(1, 0));
        assertEquals(4, GameController.findScoreRank(1, 101));
        // 50 stays out of the full table, so rank 9 is still EEE.
        game.addHighScore(1, 50, new TextBuffer("FFF"));
        assertEquals("EEE", GameController.getText(-4092 + 19).toString());
        // After the reset, table 0 ranks a score of 1 first.
        assertEquals(0, GameController.findScoreRank(0, 1));
    }
}
