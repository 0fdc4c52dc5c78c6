package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("game.jad");
    }

    @Test
    public void loadsToTheTitleThenAKeyOpensTheMainMenu() throws Exception {
        assertEquals(2, game.getState());
        assertEquals(0, Hud.getMode());
        press(16);
        assertEquals(2, Hud.getMode());
        assertEquals(0, Hud.currentScreen);
        assertTrue(Hud.menu != null);
    }
}
