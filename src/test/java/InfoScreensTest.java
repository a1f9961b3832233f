/*
 * Boots with demo mode 1 and upsell properties and checks the title's first three entries. It then
 * follows buy through menus 23 and 24, and more games through 21 and 22, back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoScreensTest extends GameTest {
    @Test
    public void inModeOneBuyAndMoreGamesLeadThroughTheirInfoScreens() throws Exception {
        boot("ms-demoMode: 1", "ms-demoUrl: http://localhost/buy", "ms-upsell: 1", "ms-upsellUrl: http://localhost/more");
        toTitle(0, 1);
        String[] slots = (String[]) get("slotText");
        assertEquals("GET THE GAME", slots[0]);
        assertEquals("START TRIAL", slots[1]);
        assertEquals("GET MORE GAMES", slots[2]);
        choose(1, 0);
        waitForMenu(23);
        press(FIRE);
        waitForMenu(24);
        press(FIRE);
        choose(1, 2);
        waitForMenu(21);
        press(FIRE);
        waitForMenu(22);
        press(FIRE);
        waitForMenu(1);
        assertTrue(midlet.gameThread.isAlive());
        // Neither path may report a URL for the device to open, and the game loop must still run.
        assertTrue(requests.isEmpty());
    }
}
