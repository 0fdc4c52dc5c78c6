/*
 * Runs the race along a closed route read from a text resource. loadRoute parses the chosen
 * track's line into points and segment lengths. update is called each frame with the elapsed
 * milliseconds; it turns held keys and tilt into speed and a sideways offset, advances through the
 * segments, and lets passPoint score gates and count laps. phase goes from 0 (start, restartRace)
 * to 2 (prepareRace), and on display event 2 to 3, or to 5 while a summary shows until
 * closeSummary. update only acts in phase 3 and sets phase 4 when the race ends. After each move,
 * updateView rebuilds the 2x4 matrix that keeps the rider at a fixed spot on the screen, while
 * save and load carry the scores, track and player in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// the race: a route of 3D points per track, ridden for a number of laps against the clock;
// steering moves the rider across the route, the route's gates score
public final class RideSession {

    /**
     * Key bits; the combined controls are ORs of them, e.g. UP_LEFT 5 = UP 1 | LEFT 4, so setKey
     * can press two directions at once.
     */
    public static final int CONTROL_UP = 1;
    public static final int CONTROL_DOWN = 2;
    public static final int CONTROL_LEFT = 4;
    public static final int CONTROL_RIGHT = 8;
    public static final int CONTROL_UP_LEFT = 5;
    public static final int CONTROL_UP_ALT = 1;
    public static final int CONTROL_UP_RIGHT = 9;
    public static final int CONTROL_LEFT_ALT = 4;
    public static final int CONTROL_RIGHT_ALT = 8;
    public static final int CONTROL_DOWN_LEFT = 6;
    public static final int CONTROL_DOWN_ALT = 2;
    public static final int CONTROL_DOWN_RIGHT = 10;
    // resource: one line a track (0..14): laps, seconds, then x y z gate of each point
    private static final int ROUTES = 300;
    private static final int COUNTDOWN = 15000;
    private static final int COUNTDOWN_STEP = 5000;
    /**
     * Speeds are in route units per second; ACCELERATION and STEERING are per-second rates scaled
     * by the frame's milliseconds.
     */
    private static final int CRUISE = 150;
    private static final int TOP_SPEED = 400;
    private static final int ACCELERATION = 200;
    private static final int STEERING = 150;
    /**
     * ROAD bounds the sideways offset to -100..100; a gate scores when the rider is within GATE of
     * its centre.
     */
    private static final int ROAD = 100;
    private static final int GATE = 35;
    private static final int GATE_SCORE = 100;
    /**
     * SCALE is a 16.16 fixed-point factor for the view matrix; MODEL_SCALE divides model
     * coordinates in project.
     */
    private static final int SCALE = 19661;
    private static final int MODEL_SCALE = 2000;

    private GameController controller;
    private RouteScreen screen;
    private MapDisplay display;
    /**
     * Four ints per point: x, y, z and gate.
     */
    int[] route;
    /**
     * lengths[i] is the 3D distance from point i to the next, with the last point joining point 0;
     * it is never below 1.
     */
    private int[] lengths;
    private int laps;
    private int seconds;
    private int gameType;
    private int players = 1;
    private int track;
    private int raceType;
    private int difficulty;
    private boolean notes;
    private int currentPlayer;
    private int[] scores = new int[2];
    private int[] startScores = new int[2];
    private int phase;
    private int keys;
    private ScreenPoint tilt = new ScreenPoint();
    /**
     * The rider is along units into segment and lateral units to the side of the route line.
     */
    private int segment;
    private int along;
    private int lateral;
    private int speed;
    private int lap;
    private int elapsed;
    private int countdown;
    private boolean finished;
    private boolean timedOut;
    /**
     * -1 when timed out, 0 when the race type or the series has ended, 1 when finished in time
     * with the series going on; read by getStatus and loadState.
     */
    private int result;
    private int[] view = new int[8];

    public RideSession(GameController controller) {
        this.controller = controller;
    }

    public final void setScreen(RouteScreen s) {
        screen = s;
    }

    public final void setDisplay(MapDisplay d) {
        display = d;
    }

    public final MapDisplay getView() {
        return display;
    }

    public final void start(int gameType, int players, int track, int raceType) {
        this.gameType = gameType;
        this.players = players;
        this.track = track;
        this.raceType = raceType;
        currentPlayer = 0;
        scores[0] = scores[1] = 0;
        startScores[0] = startScores[1] = 0;
        result = 0;
        phase = 0;
    }

    public final void loadStep(int step) {
        if (step == 0) {
            loadRoute();
        }
    }

    private void loadRoute() {
        byte[] data = controller.loadData(ROUTES);
        int line = 0;
        int start = 0;
        // a track past the last route rides the routes again from the first
        int routes = 0;
        // Routes are counted by newlines, so the last line counts only if it ends in one.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                routes++;
            }
        }
        while (line < track % routes) {
            if (data[start++] == '\n') {
                line++;
            }
        }
        // Room for 256 numbers: laps, seconds and four per point, so at most 63 points.
        int[] values = new int[256];
        int count = 0;
        // Digits build the number, '-' makes it negative and any other byte ends it; i ==
        // data.length is read as a newline, so a last line without one still ends its last number.
        for (int i = start, value = 0, sign = 1, digits = 0; i <= data.length; i++) {
            int c = i < data.length ? data[i] : '\n';
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                digits++;
            } else {
                if (digits > 0) {
                    values[count++] = sign * value;
                }
                value = digits = 0;
                sign = 1;
                if (c == '\n') {
                    break;
                }
            }
        }
        laps = values[0];
        seconds = values[1];
        route = new int[count - 2];
        System.arraycopy(values, 2, route, 0, route.length);
        // Point i's segment runs to point i+1, and the last one back to 0; (0,0,0) to (3,4,0) has
        // length 5, and the floor of 1 keeps update and updateView from dividing by zero.
        int points = route.length >> 2;
        lengths = new int[points];
        for (int i = 0; i < points; i++) {
            int n = (i + 1) % points << 2;
            int dx = route[n] - route[i << 2];
            int dy = route[n + 1] - route[(i << 2) + 1];
            int dz = route[n + 2] - route[(i << 2) + 2];
            lengths[i] = Math.max(1, (int) Math.sqrt((double) (dx * dx + dy * dy + dz * dz)));
        }
    }

    private void resetRider() {
        segment = along = lateral = lap = elapsed = 0;
        speed = CRUISE;
        keys = 0;
        tilt.set(0, 0, 0);
        updateView();
    }

    public final void prepareRace() {
        resetRider();
        finished = timedOut = false;
        result = 0;
        phase = 2;
        // The score at the start is kept so that restartRace can take back this race's points.
        startScores[currentPlayer] = scores[currentPlayer];
        // raceType 2 starts with no countdown, and update also gives it no time limit and no gate
        // scores.
        countdown = raceType == 2 ? 0 : COUNTDOWN;
        display.setMode(1);
    }

    public final int getCountdownTime() {
        return countdown;
    }

    public final void countdownTick() {
        countdown -= COUNTDOWN_STEP;
    }

    public final void onDisplayEvent(int event) {
        if (event == 2 && phase == 2) {
            // When notes is set the summary shows first, and closeSummary then moves to 3.
            phase = notes ? 5 : 3;
            if (phase == 5) {
                screen.layoutSummary();
            }
        }
    }

    public final int getPhase() {
        return phase;
    }

    public final void closeSummary() {
        phase = 3;
    }

    public final int getSummaryIndex() {
        return track;
    }

    public final void update(int ms) {
        if (phase != 3) {
            return;
        }
        if (finished) {
            // A finish found during the previous update is handled here, one frame later; for
            // example, not timed out, raceType 1 and the series not over give result 1.
            result = timedOut ? -1 : raceType == 2 || isSeriesOver() ? 0 : 1;
            phase = 4;
            screen.finishRace();
            return;
        }
        elapsed += ms;
        if ((keys & CONTROL_UP) != 0 || tilt.y < 0) {
            // At 50 ms the change is 200 * 50 / 1000 = 10 per frame; under 5 ms the integer
            // division gives 0.
            speed = Math.min(TOP_SPEED, speed + ACCELERATION * ms / 1000);
        } else if ((keys & CONTROL_DOWN) != 0 || tilt.y > 0) {
            speed = Math.max(0, speed - ACCELERATION * ms / 1000);
        } else {
            // With neither direction held, the speed moves toward CRUISE by at most the same step.
            speed += DataUtils.clamp(CRUISE - speed, -ACCELERATION * ms / 1000, ACCELERATION * ms / 1000);
        }
        // Tilt adds one steering step per 100 of x, and each key adds one; RIGHT alone at 40 ms
        // moves lateral by 150 * 40 / 1000 = 6.
        int steer = tilt.x / 100 + ((keys & CONTROL_RIGHT) != 0 ? 1 : 0) - ((keys & CONTROL_LEFT) != 0 ? 1 : 0);
        lateral = DataUtils.clamp(lateral + steer * STEERING * ms / 1000, -ROAD, ROAD);
        // Distance past a segment's end carries into the next segments: along 90 of 100 plus 25
        // crosses the point with 15 left and ends at along 15, and landing exactly on the end
        // moves on with along 0.
        for (int distance = speed * ms / 1000; distance > 0;) {
            if (along + distance < lengths[segment]) {
                along += distance;
                break;
            }
            distance -= lengths[segment] - along;
            along = 0;
            segment = (segment + 1) % lengths.length;
            passPoint();
        }
        // If the last lap ends in the same frame that the limit passes, timedOut is also set and
        // the result becomes -1.
        if (raceType != 2 && elapsed > getTimeLimit()) {
            timedOut = finished = true;
        }
        updateView();
    }

    private int getTimeLimit() {
        // For example, 60 seconds at difficulty 2 gives 54000 ms.
        return seconds * 1000 - difficulty * 3000;
    }

    // the rider reaches point segment: its gate scores, point 0 ends a lap
    private void passPoint() {
        int gate = route[(segment << 2) + 3];
        // A gate number g centres at (g - 2) * 60, so 1 is at -60, 2 at 0 and 3 at 60, while 0
        // never scores; the points are 100 at difficulty 0 and 300 at difficulty 2.
        if (gate != 0 && raceType != 2 && Math.abs(lateral - (gate - 2) * 60) <= GATE) {
            int points = GATE_SCORE * (difficulty + 1);
            scores[currentPlayer] += points;
            screen.showMessage(9, points);
        }
        // Reaching point 0 again closes a lap, and point 0's gate is scored before the lap is
        // counted.
        if (segment == 0) {
            completeLap();
            if (lap >= laps) {
                finished = true;
            } else {
                screen.showMessage(8, lap + 1);
                display.setMode(2);
            }
        }
    }

    // the view follows the rider: heading up, the rider low in the middle
    private void updateView() {
        int i = segment << 2;
        int n = (segment + 1) % lengths.length << 2;
        int dx = route[n] - route[i];
        int dy = route[n + 1] - route[i + 1];
        // flat is the segment's horizontal length, used to turn (dx, dy) into a unit direction and
        // its sideways normal (-dy, dx).
        int flat = Math.max(1, (int) Math.sqrt((double) (dx * dx + dy * dy)));
        // Along's share of the 3D length is applied to x, y and z, plus lateral along the normal;
        // with dx 10, dy 0 and lateral 20, py rises by 20.
        int px = route[i] + dx * along / lengths[segment] - dy * lateral / flat;
        int py = route[i + 1] + dy * along / lengths[segment] + dx * lateral / flat;
        int pz = route[i + 2] + (route[n + 2] - route[i + 2]) * along / lengths[segment];
        int ux = (dx << 16) / flat;
        int uy = (dy << 16) / flat;
        // Row one gives screen x from the sideways direction, and row two gives screen y from the
        // heading, negated so that ahead is up, and from z at half weight. view[3] and view[7] put
        // the rider's own point at the middle column, two thirds of the way down.
        view[0] = -uy * SCALE >> 16;
        view[1] = ux * SCALE >> 16;
        view[2] = 0;
        view[3] = (controller.getScreenWidth() >> 1) - (view[0] * px + view[1] * py >> 16);
        view[4] = -ux * SCALE >> 16;
        view[5] = -uy * SCALE >> 16;
        view[6] = -SCALE >> 1;
        view[7] = controller.getScreenHeight() * 2 / 3 - (view[4] * px + view[5] * py + view[6] * pz >> 16);
    }

    public final int[] getViewMatrix() {
        return view;
    }

    // a point of the rider's model, about the rider's place on the screen
    public final void project(ScreenPoint model, ScreenPoint out) {
        // Model x spreads sideways from the centre, and y plus half of z rise up the screen, all
        // divided by MODEL_SCALE; z is passed through as out.z.
        out.set((controller.getScreenWidth() >> 1) + model.x / MODEL_SCALE,
                controller.getScreenHeight() * 2 / 3 - model.y / MODEL_SCALE - model.z / (MODEL_SCALE << 1), model.z);
    }

    public final void setKey(int control, boolean down) {
        // Control 0 releases every key; a combined control sets or clears all of its bits
        // together.
        if (control == 0) {
            keys = 0;
        } else if (down) {
            keys |= control;
        } else {
            keys &= ~control;
        }
    }

    public final void setTilt(ScreenPoint p) {
        tilt.set(p.x, p.y, p.z);
    }

    public final void pause() {
        // Dropping held keys and tilt keeps the rider from speeding on after a pause.
        setKey(0, false);
        tilt.set(0, 0, 0);
    }

    public final int getElapsed() {
        return elapsed;
    }

    public final int getScore(int player) {
        return scores[player];
    }

    public final int getTrack() {
        return track;
    }

    public final void setTrack(int t) {
        track = t;
        // The new track's route replaces the old one, and the rider restarts at its point 0.
        loadRoute();
        resetRider();
    }

    public final int getCurrentPlayer() {
        return currentPlayer;
    }

    public final void nextPlayer() {
        currentPlayer = (currentPlayer + 1) % players;
    }

    public final int getPlayers() {
        return players;
    }

    public final int getRaceType() {
        return raceType;
    }

    public final int getGameType() {
        return gameType;
    }

    public final int getFinishResult() {
        return result;
    }

    public final void completeLap() {
        lap++;
    }

    public final void setFinished(boolean f) {
        finished = f;
    }

    public final void restartRace() {
        // Takes back the points scored since prepareRace and returns to phase 0.
        scores[currentPlayer] = startScores[currentPlayer];
        result = 0;
        phase = 0;
    }

    // player 2 rides the track after player 1, then the series goes on to the next track
    public final void nextRace() {
        // With two players, player 0 moves to player 1 on the same track, and player 1 moves to
        // player 0 on track + 1.
        if (currentPlayer < players - 1) {
            currentPlayer++;
        } else {
            currentPlayer = 0;
            track++;
        }
    }

    // a quick race is one track; the series ends with track 12
    public final boolean isSeriesOver() {
        // && binds before ||, so gameType 2 ends the series after any race; otherwise a race that
        // is not type 2 ends it only from track 12 on and for the last player.
        return gameType == 2 || raceType != 2 && track >= 12 && currentPlayer == players - 1;
    }

    public final int getStatus() {
        // 2 once the race has ended timed out or with nothing left to ride, 1 otherwise.
        return phase == 4 && result <= 0 ? 2 : 1;
    }

    public final void setDifficulty(int d) {
        difficulty = d;
    }

    public final void applyOption(boolean showNotes) {
        notes = showNotes;
    }

    public final void save(DataOutputStream out) throws IOException {
        // Eleven ints in this order; load reads them back in the same order, so the two must
        // change together.
        int[] state = { gameType, players, track, raceType, difficulty, currentPlayer, scores[0], scores[1], startScores[0], startScores[1], result };
        for (int i = 0; i < state.length; i++) {
            out.writeInt(state[i]);
        }
    }

    public final void load(DataInputStream in) throws IOException {
        gameType = in.readInt();
        players = in.readInt();
        track = in.readInt();
        raceType = in.readInt();
        difficulty = in.readInt();
        currentPlayer = in.readInt();
        scores[0] = in.readInt();
        scores[1] = in.readInt();
        startScores[0] = in.readInt();
        startScores[1] = in.readInt();
        result = in.readInt();
    }

    // a saved game rides on after the race it saved: the next one if that was won
    public final void loadState() {
        // result keeps its saved value, so a race saved with result 1 moves on to the next player
        // or track.
        if (result > 0) {
            nextRace();
        }
    }
}
