import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameTest {
    @Test
    public void hpZeroLeadsToTheGameOverMenuAndBackToTheTitle() throws Exception {
        boot();
        newGame();
        // The hero keeps walking into the enemy until its contact damage has taken all HP.
        for (int i = 0; i < 200 && GameScreen.player.health > 0; i++) {
            hold(PlayerStats.playerX < slots()[findEntity(3) + 4] ? RIGHT : LEFT, 2);
        }
        assertEquals(0, GameScreen.player.health);
        waitForMenu(25);
        assertEquals(128, GameScreen.player.state);
        assertEquals("GAME OVER", ((String[]) get("slotText"))[0]);
        press(FIRE);
        toTitleFromSplash();
    }
}
