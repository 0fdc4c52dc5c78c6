package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.sdk.SDKMIDlet;

// starts the MIDlet in MicroEmulator (headless, RMS in memory) and drives its GameController frame by frame
public abstract class MidletTest {

    static GameController game;
    static Graphics screen;
    static long now;

    static void start(String jad) throws Exception {
        if (System.getProperty("microedition.locale") == null) {
            System.setProperty("microedition.locale", "en-GB");
        }
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "com.ea.sdk.SDKMIDlet", "--propertiesjad", "target/" + jad });
        GameCanvas canvas = null;
        for (int i = 0; i < 400 && (canvas == null || canvas.screen == null); i++) {
            Thread.sleep(25);
            canvas = SDKMIDlet.instance == null ? null : (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
        }
        game = (GameController) canvas.screen;
        for (int i = 0; i < 400 && game.getState() != 2; i++) {
            Thread.sleep(25);
        }
        // the MIDlet's own loop rests; the test gives the frames
        SDKMIDlet.instance.paused = true;
        Thread.sleep(700);
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        now = System.currentTimeMillis() + 1000;
    }

    static void frame(int ms) {
        now += ms;
        game.tick(now);
        game.paint(screen);
    }

    static void press(int key) {
        game.handleKeyPressed(key);
        frame(40);
        game.handleKeyReleased(key);
        frame(40);
    }

    interface Condition {
        boolean holds();
    }

    // frames of ms until the condition holds; false when it never does
    static boolean until(Condition c, int ms, int frames) {
        for (int i = 0; i < frames; i++) {
            if (c.holds()) {
                return true;
            }
            frame(ms);
        }
        return c.holds();
    }
}
