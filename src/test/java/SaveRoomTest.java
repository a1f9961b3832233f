import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveRoomTest extends GameTest {
    static final int KEY_0 = 48;

    @Test
    public void keyZeroInTheSaveRoomHealsAndSavesAndContinueResumesThere() throws Exception {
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
        assertEquals(14, record[79]);
        assertTrue(midlet.readRecord(new byte[960]));

        press(SOFT_LEFT);
        choose(10, 6);
        choose(28, 1);
        waitForMenu(1);
        choose(1, 0);
        choose(18, 1);
        waitFor("play", () -> screen.state == 3 && GameScreen.progress != null && GameScreen.progress.mapReady
                && GameScreen.sceneMode == 0 && (Integer) get("tickCount") > 2);
        PlayerStats resumed = GameScreen.player;
        assertEquals(0, GameScreen.stage);
        assertEquals(14, GameScreen.area);
        assertEquals(100, resumed.experience);
        assertEquals(2, PlayerStats.playerLevel);
        assertTrue(holds(resumed.group2Ids, 22));
        assertEquals(GameScreen.progress.startTile, PlayerStats.playerY);
    }
}
