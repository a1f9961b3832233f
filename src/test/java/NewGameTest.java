import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTest {
    @Test
    public void newGameOpensRoomZeroWithTheOpeningTextThenPlay() throws Exception {
        boot();
        toTitle(0, 1);
        choose(1, 0);
        choose(18, 0);
        waitFor("play state", () -> screen.state == 3 && GameScreen.progress != null && GameScreen.progress.mapReady);
        System.out.println("scene " + GameScreen.sceneMode + " enc " + get("encounterId") + " player " + GameScreen.player);
        waitFor("encounter 0", () -> GameScreen.sceneMode == 3);
        for (int i = 0; i < 6 && GameScreen.sceneMode == 3; i++) {
            press(SOFT_LEFT);
            ticks(5);
            System.out.println("scene " + GameScreen.sceneMode + " count " + get("encounterCount"));
        }
        waitFor("play", () -> GameScreen.sceneMode == 0);
        ticks(20);
        System.out.println("x " + PlayerStats.playerX + " y " + PlayerStats.playerY + " hp " + GameScreen.player.health);
    }
}
