/*
 * Boots with demo mode 2 and a buy URL, so the title offers GET THE GAME and START TRIAL. It
 * starts the trial and pages through the opening text, then moves demoStartMillis back so 90 s
 * seem to have passed, which must bring up menu 20. FIRE there ends the game loop after requesting
 * the buy URL exactly once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TrialTest extends GameTest {
    @Test
    public void trialRunsNinetySecondsOfPlayThenTheBuyScreenOpensTheUrl() throws Exception {
        boot("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy");
        toTitle(0, 1);
        String[] slots = (String[]) get("slotText");
        assertEquals("GET THE GAME", slots[0]);
        assertEquals("START TRIAL", slots[1]);
        choose(1, 1);
        choose(19, 0);
        waitFor("the opening text", () -> screen.state == 3 && GameScreen.sceneMode == 3);
        // Four SOFT_LEFT presses page past the opening text; only then does the trial clock run.
        for (int page = 0; page < 4; page++) {
            press(SOFT_LEFT);
        }
        waitFor("the trial clock", () -> (Boolean) get("demoRunning"));
        // Ten ticks of play must not end the trial: state stays 3.
        ticks(10);
        assertEquals(3, screen.state);
        // As if 90 s of play had passed since the clock last counted.
        set(screen, "demoStartMillis", System.currentTimeMillis() - 90000);
        waitForMenu(20);
        assertEquals(2, screen.state);
        // Reaching menu 20 requests nothing; only FIRE makes the request.
        assertTrue(requests.isEmpty());
        press(FIRE);
        waitFor("the end of the game loop", () -> !midlet.gameThread.isAlive());
        assertEquals(Arrays.asList("http://localhost/buy"), requests);
        // The trial clock is stopped once the loop has ended.
        assertFalse((Boolean) get("demoRunning"));
    }
}
