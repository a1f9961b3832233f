import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends GameTest {
    @Test
    public void encounterSevenOpensTheShopWhereSellingAndBuyingMoveGold() throws Exception {
        // Clears room 0/0 and triggers encounter 7 in 0/1, which sets bit 0 of saveFlagsWord and
        // places the shopkeeper (type 155) in 0/0. In shop menu 26 it fails to buy an item beyond
        // its gold, sells two owned items and buys a potion, checking gold and tables each time.
        // Last it checks when the stock is rolled again.
        boot();
        newGame();
        PlayerStats player = GameScreen.player;
        clearStartRoom();
        assertEquals(-1, findEntity(155));
        walkToRoom(RIGHT, 0, 1);
        walkOver(GameScreen.map.mapWidth / 2);
        assertEquals(7, ((Number) get("encounterId")).intValue());
        assertEquals(1, GameScreen.saveFlagsWord & 1);
        walkToRoom(LEFT, 0, 0);
        int keeper = findEntity(155);
        assertTrue(keeper >= 0);
        walkTo(slots()[keeper + 4]);
        waitForMenu(26);

        // The money picked up in 0/1 does not buy the claymore (price 2000).
        assertEquals(100, player.gold);
        // Row 0 buys from shopStock, while row 1 sells from ownedItems.
        chooseFromList(26, 0, player.shopStock, 60);
        assertEquals(100, player.gold);
        assertFalse(holds(player.equipList1, 60));
        press(SOFT_RIGHT);

        short[] owned = (short[]) get("ownedItems");
        chooseFromList(26, 1, owned, 25);
        // Selling item 25 gives 25 gold (100 to 125), and the item leaves equipList1; selling 84
        // gives another 25 (to 150).
        assertEquals(125, player.gold);
        assertFalse(holds(player.equipList1, 25));
        press(SOFT_RIGHT);
        chooseFromList(26, 1, owned, 84);
        assertEquals(150, player.gold);
        press(SOFT_RIGHT);

        int potions = count(player.itemList, 0);
        int stocked = count(player.shopStock, 0);
        chooseFromList(26, 0, player.shopStock, 0);
        // A potion costs 40 (150 to 110), adding one to itemList and taking one from the stock.
        assertEquals(110, player.gold);
        assertEquals(potions + 1, count(player.itemList, 0));
        assertEquals(stocked - 1, count(player.shopStock, 0));

        // The stock is rolled again when the shop opens 10 s or more after the last roll, and
        // only then.
        Thread.sleep(Math.max(0, player.lastRestockMillis + 10000 - System.currentTimeMillis()));
        reopen(keeper);
        // The new roll stocks potions again after the earlier purchase.
        assertTrue(holds(player.shopStock, 0));
        chooseFromList(26, 0, player.shopStock, 0);
        // This count is taken right after another purchase; reopening within 10 s must leave it
        // unchanged.
        stocked = count(player.shopStock, 0);
        reopen(keeper);
        assertEquals(stocked, count(player.shopStock, 0));
    }

    /**
     * Leaves the shop and waits for play, then steps two tiles left of the keeper and back, so
     * walking onto the keeper opens menu 26 again.
     */
    static void reopen(int keeper) throws Exception {
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("play", () -> GameScreen.sceneMode == 0);
        int x = slots()[keeper + 4];
        walkTo(x - 2 * GameScreen.map.scale);
        walkTo(x);
        waitForMenu(26);
    }

    /**
     * The low byte of an entry is the id and the high byte the count, so 0x0300 is three of id 0.
     * An entry equal to 255 is skipped, and an absent id gives 0.
     */
    static int count(short[] table, int id) {
        for (short entry : table) {
            if ((entry & 0xff) == id && entry != 255) {
                return entry >> 8;
            }
        }
        return 0;
    }
}
