import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTest {
    @Test
    public void newGameOpensRoomZeroWithTheOpeningTextThenPlayWithTheHud() throws Exception {
        // Goes from the title through new game (menus 1 and 18) into encounter 0's text in room
        // 0/0 and turns the pages with SOFT_LEFT. It then checks that the hero stands at the map's
        // middle at the save point's height and that the HUD shows the current HP and MP.
        boot();
        toTitle(0, 1);
        choose(1, 0);
        choose(18, 0);
        waitFor("the opening text", () -> screen.state == 3 && GameScreen.sceneMode == 3);
        assertEquals(0, ((Number) get("encounterId")).intValue());
        assertEquals(0, GameScreen.stage);
        assertEquals(0, GameScreen.area);
        assertTrue(GameScreen.map.mapReady);
        // Each SOFT_LEFT raises encounterPage by one; the fourth press ends the text.
        for (int page = 1; page <= 3; page++) {
            press(SOFT_LEFT);
            assertEquals(page, ((Number) get("encounterPage")).intValue());
        }
        press(SOFT_LEFT);
        waitFor("play", () -> GameScreen.sceneMode == 0);
        ticks(3);
        MapRenderer map = GameScreen.map;
        assertEquals(map.mapWidth / 2, PlayerStats.playerX);
        assertEquals(map.savePointY, PlayerStats.playerY);
        assertEquals(GameScreen.player.health, get("lastShownHp"));
        assertEquals(GameScreen.player.energy, get("lastShownMp"));
    }
}
