import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapRuleTest extends GameTest {
    @Test
    public void floorCeilingAndFlagSearchesOnTheShippedRoom() throws Exception {
        boot();
        newGame();
        MapRenderer map = GameScreen.map;
        int tile = map.scale;
        int centre = map.mapWidth / 2;
        int floorTop = screen.toFixedUnits(6 * 32);
        // From the air the search goes down to the floor; from inside the ground, up to its top.
        assertEquals(floorTop, map.floorAt(centre, tile, false));
        assertEquals(floorTop, map.floorAt(centre, 6 * tile + tile / 2, false));
        // The wall column is solid to the top, so no surface lies above a point inside it.
        assertEquals(Integer.MAX_VALUE, map.floorAt(tile / 2, 3 * tile, false));
        // Open sky has no ceiling; inside the wall the ceiling is the cell itself.
        assertEquals(-40000, map.findCeiling(centre, 3 * tile));
        assertEquals(screen.toFixedUnits(3 * 32), map.findCeiling(tile / 2, 3 * tile + 1));
        assertEquals(3, map.tileFlags(centre, 6 * tile + 1));
        assertEquals(0, map.tileFlags(centre, 5 * tile));
    }
}
