/*
 * In room 0/0, holding LEFT must move both the hero and the camera. The left wall must stop him
 * more than a tile from x 0, and a held UP jump must rise over a tile and land on the same floor
 * y. FIRE must give a non-zero attack width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest extends GameTest {
    @Test
    public void heroWalksJumpsLandsIsStoppedByTheWallAndAttacks() throws Exception {
        boot();
        newGame();
        MapRenderer map = GameScreen.map;
        int floorY = PlayerStats.playerY;
        int startX = PlayerStats.playerX;
        int startCamera = map.cameraX;
        hold(LEFT, 10);
        assertTrue(PlayerStats.playerX < startX);
        assertTrue(map.cameraX < startCamera);

        // The room's left column is a wall: the hero stops beside it.
        hold(LEFT, 60);
        int stopped = PlayerStats.playerX;
        hold(LEFT, 10);
        assertEquals(stopped, PlayerStats.playerX);
        assertTrue(stopped > map.scale);

        int top = floorY;
        screen.keyPressed(UP);
        // Keeps the smallest y over 25 ticks, since y shrinks upward, so top ends at the jump's
        // peak.
        for (int i = 0; i < 25; i++) {
            ticks(1);
            top = Math.min(top, PlayerStats.playerY);
        }
        screen.keyReleased(UP);
        assertTrue(top < floorY - map.scale);
        assertEquals(floorY, PlayerStats.playerY);

        assertEquals(0, get(GameScreen.player, "attackW"));
        screen.keyPressed(FIRE);
        ticks(2);
        assertTrue((Integer) get(GameScreen.player, "attackW") > 0);
        screen.keyReleased(FIRE);
    }
}
