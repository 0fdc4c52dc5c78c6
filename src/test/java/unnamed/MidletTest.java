package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.sdk.SDKMIDlet;

// starts the MIDlet in MicroEmulator (headless, RMS in memory) and drives its GameController frame by frame
public abstract class MidletTest {

    static GameCanvas canvas;
    static GameController game;
    static Graphics screen;
    static long now;

    static void start(String jad) throws Exception {
        // Set only when absent, so a test class can choose its own locale before calling start.
        if (System.getProperty("microedition.locale") == null) {
            System.setProperty("microedition.locale", "en-GB");
        }
        // The system class loader lets the tests read the same statics the game sets
        // (SDKMIDlet.instance, Hud); in-memory RMS means every run starts with no records.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "com.ea.sdk.SDKMIDlet", "--propertiesjad", "target/" + jad });
        // Polls for at most 400 × 25 ms = 10 s; if the canvas never shows, the next line throws
        // NullPointerException.
        for (int i = 0; i < 400 && (canvas == null || canvas.screen == null); i++) {
            Thread.sleep(25);
            canvas = SDKMIDlet.instance == null ? null : (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
        }
        game = (GameController) canvas.screen;
        // Waits up to 10 s for state 2, but the run goes on even if that state is never reached.
        for (int i = 0; i < 400 && game.getState() != 2; i++) {
            Thread.sleep(25);
        }
        // the MIDlet's own loop rests; the test gives the frames
        SDKMIDlet.instance.paused = true;
        Thread.sleep(700);
        // Frames paint into an offscreen image of the canvas size, never onto the display.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        // The test's clock moves only through frame(ms), so every tick time is set by the test.
        now = System.currentTimeMillis() + 1000;
    }

    // the game starts anew on the same canvas and reads its records
    static void restart() {
        canvas.start();
        game = (GameController) canvas.screen;
        assertTrue(until(() -> game.getState() == 2, 40, 50));
    }

    static void frame(int ms) {
        now += ms;
        game.tick(now);
        game.paint(screen);
    }

    static void press(int key) {
        game.handleKeyPressed(key);
        // The key is held across one 40 ms frame before it is released.
        frame(40);
        game.handleKeyReleased(key);
        frame(40);
    }

    static void tap(int x, int y) {
        game.pointerPressed(x, y);
        game.pointerReleased(x);
        frame(40);
    }

    // a tap on a row of the menu shown (its first rows, unscrolled)
    static void tapRow(int row) {
        // The offsets of 8 and 5 put the tap inside the row; rows are one font-0 line apart, so
        // row 4 with a 20-pixel font is 85 pixels below the menu top.
        tap(Hud.menu.bounds.x + 8, Hud.menu.bounds.y + 5 + row * game.getFont(0).getHeight());
    }

    interface Condition {
        boolean holds();
    }

    // frames of ms until the condition holds; false when it never does
    static boolean until(Condition c, int ms, int frames) {
        // The condition is checked before each frame, so one that already holds costs no frame;
        // after the last frame it gets one more check.
        for (int i = 0; i < frames; i++) {
            if (c.holds()) {
                return true;
            }
            frame(ms);
        }
        return c.holds();
    }

    // the MIDlet has been destroyed: MicroEmulator no longer holds it
    static boolean ended() throws InterruptedException {
        // Waits up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getMIDletContext(SDKMIDlet.instance) != null; i++) {
            Thread.sleep(20);
        }
        return org.microemu.MIDletBridge.getMIDletContext(SDKMIDlet.instance) == null;
    }

    static RouteScreen race() {
        return game.getWorldScene();
    }

    static RideSession session() {
        return game.getWorldState();
    }

    // an item of the main menu: 0 New game, 1 Quick race, 2 Options, 3 High scores, 4 Exit, -1 Continue
    static void choose(int item) {
        // A saved game adds Continue above New game, so counting starts one row higher.
        for (int i = game.hasSavedGame() ? -1 : 0; i < item; i++) {
            press(2);
        }
        press(16);
    }

    // back to the main menu from a race, the menus over it or a table
    static void toMainMenu() {
        // Pressing 16 here would pick New game.
        if (Hud.getMode() == 2 && Hud.currentScreen == 0) {
            return;
        }
        if (game.getState() == 1) {
            // This opens the pause menu; key 1 then 16 leaves it, as in PauseTest.
            press(32);
        }
        if (Hud.getMode() == 3 || Hud.getMode() == 4) {
            press(1);
        }
        press(16);
        assertTrue(Hud.getMode() == 2 && Hud.currentScreen == 0);
    }

    // through the loading screen and the countdown box into the ride, past the track summary
    static void toRide() {
        toSummaryOrRide();
        if (session().getPhase() == 5) {
            press(16);
        }
    }

    static void toSummaryOrRide() {
        assertTrue(until(() -> {
            // 16 is pressed only outside state 6 (loading, countdown box), so an open track
            // summary stays open.
            if (race().getState() != 6) {
                press(16);
            }
            return race().getState() == 6 && session().getPhase() >= 3;
        }, 40, 400));
    }

    // holds a key (0: none) through the race until RouteScreen leaves state 6
    static void rideHolding(int key) {
        if (key != 0) {
            game.handleKeyPressed(key);
        }
        // Race time moves in 1 s frames, up to 200 s.
        assertTrue(until(() -> race().getState() != 6, 1000, 200));
        if (key != 0) {
            game.handleKeyReleased(key);
        }
        // the result box takes keys after two seconds
        for (int i = 0; i < 3; i++) {
            frame(1000);
        }
    }
}
