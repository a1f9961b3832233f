import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitRoomTest extends GameTest {
    @Test
    public void walkingOutThroughTheExitLoadsTheNextRoomAndBack() throws Exception {
        // Clears room 0/0, then walks right into 0/1 and back left. It checks the first layer's
        // width at each step (16, 8, 16) and that the hero appears beside the edge he came
        // through.
        boot();
        newGame();
        MapRenderer map = GameScreen.map;
        clearStartRoom();
        assertEquals(16, map.layerWidths[0]);
        walkToRoom(RIGHT, 0, 1);
        assertEquals(0, GameScreen.stage);
        assertEquals(1, GameScreen.mapCode);
        assertEquals(8, map.layerWidths[0]);
        // Coming in from the left places the hero within one tile of x 0.
        assertTrue(PlayerStats.playerX < map.scale);

        walkToRoom(LEFT, 0, 0);
        assertEquals(16, map.layerWidths[0]);
        assertTrue(PlayerStats.playerX > map.mapWidth - map.scale);
    }
}
