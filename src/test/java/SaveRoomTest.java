import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

public class SaveRoomTest extends GameTest {
    /**
     * 48 is the character code of '0', the code the canvas gets for the keypad's 0 key.
     */
    static final int KEY_0 = 48;

    @Test
    public void keyZeroInTheSaveRoomHealsAndSavesAndContinueResumesThere() throws Exception {
        // Takes damage, clears room 0/0 and walks to 0/14, where key 0 heals fully and saves. A
        // record listener then spoils the next write once. Quitting and continuing must restore
        // the room, experience, level, soul and save point height.
        boot();
        newGame();
        PlayerStats player = GameScreen.player;
        waitFor("contact damage", () -> player.health < player.maxHealth);
        clearStartRoom();
        walkToRoom(RIGHT, 0, 1);
        walkToRoom(RIGHT, 0, 14);
        press(KEY_0);
        assertEquals(player.maxHealth, player.health);
        assertEquals("GAME SAVED", get("hintText"));
        byte[] record = RecordStore.openRecordStore("cv", false).getRecord(1);
        assertEquals(127, record[0]);
        // Byte 79 holds 14, the save room's area.
        assertEquals(14, record[79]);
        assertTrue(midlet.readRecord(new byte[960]));

        // The read-back fails once after the next write: the game is written again, not what
        // was read back.
        MIDletBridge.getMicroEmulator().getRecordStoreManager().setRecordListener(new SpoilOnce());
        press(KEY_0);
        byte[] rewritten = RecordStore.openRecordStore("cv", false).getRecord(1);
        assertEquals(127, rewritten[0]);
        // The listener raised byte 100 of its write by one, so an equal byte here shows that an
        // unspoiled write replaced it.
        assertEquals(record[100], rewritten[100]);

        press(SOFT_LEFT);
        // Row 6 of the pause menu and row 1 of menu 28 lead back to the title; row 1 of menu 18
        // then continues the save.
        choose(10, 6);
        choose(28, 1);
        waitForMenu(1);
        choose(1, 0);
        choose(18, 1);
        // Continue goes straight into play, so the wait needs the map ready, scene mode 0 and more
        // than two ticks since the load.
        waitFor("play", () -> screen.state == 3 && GameScreen.map != null && GameScreen.map.mapReady
                && GameScreen.sceneMode == 0 && (Integer) get("tickCount") > 2);
        PlayerStats resumed = GameScreen.player;
        assertEquals(0, GameScreen.stage);
        assertEquals(14, GameScreen.area);
        assertEquals(100, resumed.experience);
        assertEquals(2, PlayerStats.playerLevel);
        assertTrue(holds(resumed.soulList3, 22));
        assertEquals(GameScreen.map.savePointY, PlayerStats.playerY);
    }

    /** Changes a byte of the first record written after it is set, so its checksum fails once. */
    static class SpoilOnce implements ExtendedRecordListener {
        /**
         * Set before the listener's own setRecord, so the change event that write raises, and
         * every later one, is left untouched.
         */
        boolean spoiled;

        /**
         * Only change events act; the other callbacks do nothing.
         */
        public void recordEvent(int type, long timestamp, RecordStore store, int id) {
            if (type == RECORD_CHANGE && !spoiled) {
                spoiled = true;
                try {
                    byte[] data = store.getRecord(id);
                    data[100]++;
                    store.setRecord(id, data, 0, data.length);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        public void recordStoreEvent(int type, long timestamp, String name) {
        }

        public void recordAdded(RecordStore store, int id) {
        }

        public void recordChanged(RecordStore store, int id) {
        }

        public void recordDeleted(RecordStore store, int id) {
        }
    }
}
