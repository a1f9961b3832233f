import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest extends GameTest {
    @Test
    public void theSoulAndTheItemGoIntoTheirTablesWithTheirHints() throws Exception {
        // Kills room 0/0's enemy and walks onto the orb it drops, checking that soul 22 enters
        // soulList3 with its hint and banner. It then walks to the item and checks that item 1
        // enters itemList and bit 0 of pickedItems[0] is set.
        boot();
        newGame();
        PlayerStats player = GameScreen.player;
        killEnemy(findEntity(3));
        assertFalse(holds(player.soulList3, 22));
        walkTo(slots()[findEntity(142) + 4]);
        waitFor("the soul", () -> holds(player.soulList3, 22));
        assertEquals("STRENGTH SOUL", get("hintText"));
        assertEquals("STR+4", get("bannerText"));
        press(SOFT_RIGHT);
        assertEquals(null, get("bannerText"));

        assertFalse(holds(player.itemList, 1));
        // 4 * scale / 2 + scale / 2 is the middle of tile 2, 2.5 tiles from x 0.
        walkTo(4 * GameScreen.map.scale / 2 + GameScreen.map.scale / 2);
        waitFor("the item", () -> holds(player.itemList, 1));
        assertEquals("HIGH POTION", get("hintText"));
        assertTrue((GameScreen.map.pickedItems[0] & 1) != 0);
    }
}
