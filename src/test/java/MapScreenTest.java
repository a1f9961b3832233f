import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapScreenTest extends GameTest {
    @Test
    public void mapScreenCountsTheVisitedRooms() throws Exception {
        // Opens the map screen (menu 16) with SOFT_RIGHT before and after entering room 0/1. Each
        // time it checks the percentage line in slot 29, and at the end the two low visited bits.
        boot();
        newGame();
        press(SOFT_RIGHT);
        waitForMenu(16);
        // 1 of the 165 weighted rooms of the loaded worlds.
        assertEquals("MAP: 0.6%", ((String[]) get("slotText"))[29]);
        press(SOFT_RIGHT);
        waitFor("play", () -> GameScreen.sceneMode == 0);
        clearStartRoom();
        walkToRoom(RIGHT, 0, 1);
        press(SOFT_RIGHT);
        waitForMenu(16);
        // Two visited rooms out of 165 gives 2 / 165, about 1.2 %.
        assertEquals("MAP: 1.2%", ((String[]) get("slotText"))[29]);
        int[] visited = GameScreen.map.visitedBits;
        assertTrue((visited[0] & 3) == 3);
    }
}
