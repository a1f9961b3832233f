/*
 * Sets the volume to 0 % through sound row 1, then picks the title's quit entry and confirms it.
 * It checks that the game thread ends, the emulator no longer runs the MIDlet, the canvas field is
 * null, and byte 1 of record 1 in store "cv" still holds 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest extends GameTest {
    @Test
    public void quitEntryEndsTheMidletAndKeepsTheOptions() throws Exception {
        boot();
        toTitle(0, 1);
        assertEquals(0, screen.volumePercent);
        choose(1, 4);
        choose(4, 1);
        waitFor("the end of the game loop", () -> !midlet.gameThread.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SorrowMIDlet);
        assertNull(get(midlet, "canvas"));
        RecordStore store = RecordStore.openRecordStore("cv", false);
        assertEquals(0, store.getRecord(1)[1]);
    }
}
