import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WarpTest extends GameTest {
    static final int KEY_0 = 48;

    @Test
    public void keyZeroInAWarpRoomOpensTheWarpMenuOnlyOnceTwoAreVisited() throws Exception {
        boot();
        newGame();
        clearStartRoom();
        walkToRoom(RIGHT, 0, 1);
        // Only this warp room is known: key 0 opens nothing.
        press(KEY_0);
        ticks(4);
        assertEquals(0, GameScreen.sceneMode);
        assertFalse(GameScreen.warpRequested);
        walkToRoom(RIGHT, 0, 14);
        walkToRoom(RIGHT, 1, 12);
        assertEquals(2, GameScreen.map.warpCount);
        press(KEY_0);
        waitForMenu(27);
        assertEquals(1, GameScreen.map.warpIndex);
        press(SOFT_LEFT);
        assertEquals(0, GameScreen.map.warpIndex);
        // Held until the room loads, as walkToRoom does, so the old room's tick count is not read.
        screen.keyPressed(FIRE);
        waitFor("the warp's load", () -> GameScreen.area == 1 && (Integer) get("tickCount") <= 2);
        screen.keyReleased(FIRE);
        waitFor("room 0/1", () -> GameScreen.stage == 0 && GameScreen.area == 1 && GameScreen.sceneMode == 0
                && (Integer) get("tickCount") > 2);
        assertEquals(GameScreen.map.mapWidth / 2, PlayerStats.playerX);
    }
}
