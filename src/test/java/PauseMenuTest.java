import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseMenuTest extends GameTest {
    @Test
    public void pauseMenuListsStatusAndSaveAndQuit() throws Exception {
        // After taking damage and clearing room 0/0, opens pause menu 10 and checks its status
        // slots. It then equips the strength soul, swaps the weapon, drinks a potion and views
        // abilities, checking the stats and HP each step changes. Last it saves and quits to the
        // title and checks the stored record.
        boot();
        newGame();
        PlayerStats player = GameScreen.player;
        waitFor("contact damage", () -> player.health < player.maxHealth);
        clearStartRoom();
        press(SOFT_LEFT);
        waitForMenu(10);
        String[] slots = (String[]) get("slotText");
        assertEquals("2", slots[14]);
        assertEquals("0", slots[11]);
        assertTrue(slots[10].endsWith("%"));
        assertTrue(slots[9].matches("\\d\\d:\\d\\d:\\d\\d"));

        int strength = PlayerStats.stats[2];
        choose(10, 0);
        // Row 2 opens the third soul list, where the entry whose low byte is 22 is chosen;
        // equipping it adds 4 to stats[2].
        chooseFromList(12, 2, player.soulList3, 22);
        assertEquals(22, player.soulSlot3);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitForMenu(10);
        // Two SOFT_RIGHT presses back out to menu 10, whose slot 22 then shows the raised
        // strength.
        assertEquals(String.valueOf(strength + 4), ((String[]) get("slotText"))[22]);

        int attack = PlayerStats.stats[0];
        choose(10, 1);
        chooseFromList(13, 0, player.equipList1, 254);
        assertEquals(254, player.weaponSlot);
        // Equipping item 254 lowers stats[0] by 5.
        assertEquals(attack - 5, PlayerStats.stats[0]);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);

        int health = player.health;
        choose(10, 2);
        chooseFromList(14, -1, player.itemList, 0);
        // Item 0 heals 50 HP capped at the maximum, so 30 of 40 HP gives 40. Its last unit is
        // used, so holds no longer finds it.
        assertEquals(Math.min(player.maxHealth, health + 50), player.health);
        assertFalse(holds(player.itemList, 0));
        press(SOFT_RIGHT);

        choose(10, 3);
        waitForMenu(15);
        assertEquals("ABILITY", ((String[]) get("slotText"))[0]);
        press(SOFT_RIGHT);

        choose(10, 4);
        choose(5, 1);
        toTitleFromSplash();
        // Saving and quitting leaves 127 in byte 0 of record 1.
        assertEquals(127, RecordStore.openRecordStore("cv", false).getRecord(1)[0]);
    }
}
