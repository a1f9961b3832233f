import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseResumeTest extends GameTest {
    @Test
    public void pauseDuringPlayResumesInThePauseMenu() throws Exception {
        // Pauses the MIDlet during play and checks that keys no longer move the hero. After
        // startApp the pause menu (scene mode 1) must be open, and SOFT_RIGHT must bring back play
        // and walking.
        boot();
        newGame();
        midlet.pauseApp();
        assertTrue(midlet.paused);
        assertTrue(screen.suspended);
        int x = PlayerStats.playerX;
        screen.keyPressed(LEFT);
        ticks(5);
        screen.keyReleased(LEFT);
        // The key held while suspended leaves the hero where he was.
        assertEquals(x, PlayerStats.playerX);
        midlet.startApp();
        waitForMenu(10);
        assertEquals(1, GameScreen.sceneMode);
        press(SOFT_RIGHT);
        waitFor("play", () -> GameScreen.sceneMode == 0);
        hold(LEFT, 5);
        assertTrue(PlayerStats.playerX < x);
    }
}
