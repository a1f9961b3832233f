/*
 * Follows the start sequence from boot: menu 17, menu 9, the splash images k, c and t, then the
 * title menu at the default volume of 50. It also checks that a resource found in pack "sp" loads
 * 90 bytes but is not found in "es".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startRunsLanguageSoundSplashToTitle() throws Exception {
        boot();
        waitForMenu(17);
        // While menu 17 is shown, screen state is 5.
        assertEquals(5, screen.state);
        choose(17, 0);
        waitForMenu(9);
        choose(9, 0);
        // The splash images change on their own, so each is awaited rather than pressed through.
        waitFor("splash k", () -> screen.state == 1 && "k".equals(get("splashImageName")));
        waitFor("splash c", () -> "c".equals(get("splashImageName")));
        waitFor("splash t", () -> "t".equals(get("splashImageName")));
        press(FIRE);
        waitFor("the title", () -> screen.state == 2 && (Integer) get("menuId") == 1);
        assertEquals(50, screen.volumePercent);
        // A name found in one pack is looked up again in the next pack, where it is missing.
        assertEquals(90, midlet.loadResource("sp", "espec.bin", null, true, 0, 0));
        assertEquals(0, midlet.loadResource("es", "espec.bin", null, true, 0, 0));
    }
}
