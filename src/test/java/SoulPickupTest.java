/*
 * Starts a new game, walks right into the next room and across to one scale short of the map
 * width, then checks that 100 gold, relic 1 and souls 3 and 4 were taken. It then equips soul 3 in
 * the first slot and soul 4 in the second through the menus. Finally it checks that key 9 spends
 * 15 energy and spawns entity 115, and that key 7 switches actionState to 4 and back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoulPickupTest extends GameTest {
    /**
     * MIDP key codes for the digit keys, equal to the characters '7' and '9'.
     */
    static final int KEY_7 = 55, KEY_9 = 57;

    @Test
    public void moneyRelicAndSoulsAreTakenAndTheEquippedSoulsWorkOnKeysNineAndSeven() throws Exception {
        boot();
        newGame();
        PlayerStats player = GameScreen.player;
        clearStartRoom();
        walkToRoom(RIGHT, 0, 1);
        // The checks below expect every pickup to have been taken by the time this walk ends.
        walkOver(GameScreen.map.mapWidth - GameScreen.map.scale);
        assertEquals(100, player.gold);
        assertTrue(holds(player.relicList, 1));
        assertTrue(holds(player.soulList1, 3));
        assertTrue(holds(player.soulList2, 4));

        press(SOFT_LEFT);
        choose(10, 0);
        chooseFromList(12, 0, player.soulList1, 3);
        press(SOFT_RIGHT);
        chooseFromList(12, 1, player.soulList2, 4);
        press(SOFT_RIGHT);
        // These presses leave the menus; the slots are read only after the wait sees sceneMode
        // back at 0.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("play", () -> GameScreen.sceneMode == 0);
        assertEquals(3, player.soulSlot1);
        assertEquals(4, player.soulSlot2);

        // Energy is read first so the cost is checked as a difference: from 100, key 9 must leave
        // 85.
        int energy = player.energy;
        press(KEY_9);
        assertEquals(energy - 15, player.energy);
        assertTrue(findEntity(115) >= 0);

        press(KEY_7);
        assertEquals(4, player.actionState);
        // A second press of 7 must return actionState to 0, so the key toggles rather than sets.
        press(KEY_7);
        assertEquals(0, player.actionState);
    }
}
