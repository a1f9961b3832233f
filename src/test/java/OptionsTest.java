import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameTest {
    @Test
    public void volumeStepsAndIsStoredAndLanguageEntryOpens() throws Exception {
        // Opens options from the title and presses FIRE on the volume row four times. It then
        // opens and leaves the language menu, quits, and checks that byte 1 of record 1 keeps the
        // last volume.
        boot();
        toTitle(0, 0);
        choose(1, 1);
        waitForMenu(11);
        // Volume moves in steps of 25 and wraps from 100 back to 0.
        int[] steps = {75, 100, 0, 25};
        for (int step : steps) {
            press(FIRE);
            assertEquals(step, screen.volumePercent);
        }
        choose(11, 1);
        waitForMenu(17);
        press(SOFT_RIGHT);
        waitForMenu(11);
        press(SOFT_RIGHT);
        choose(1, 4);
        choose(4, 1);
        waitFor("the end of the game loop", () -> !midlet.gameThread.isAlive());
        assertEquals(25, RecordStore.openRecordStore("cv", false).getRecord(1)[1]);
    }
}
