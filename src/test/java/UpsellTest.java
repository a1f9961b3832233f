/*
 * Boots with upsell and demo settings and an upsell URL but no demo URL. The game must not count
 * as a trial, the title must show START and GET MORE GAMES, and the second entry must end the game
 * loop after requesting the upsell URL exactly once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class UpsellTest extends GameTest {
    @Test
    public void moreGamesEntryOpensTheUpsellUrlAndATrialWithoutUrlStaysOff() throws Exception {
        boot("ms-upsell: 2", "ms-upsellUrl: http://localhost/more", "ms-demoMode: 2");
        toTitle(0, 1);
        assertFalse(SorrowMIDlet.isTrial);
        String[] slots = (String[]) get("slotText");
        assertEquals("START", slots[0]);
        assertEquals("GET MORE GAMES", slots[1]);
        choose(1, 1);
        waitFor("the end of the game loop", () -> !midlet.gameThread.isAlive());
        assertEquals(Arrays.asList("http://localhost/more"), requests);
    }
}
