import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveRecordTest extends GameTest {
    @Test
    public void recordWithAWrongChecksumIsRefused() throws Exception {
        // Saves a 960-byte record whose byte 0 is 127 and reads it back. It then raises one stored
        // byte by one and expects the read to fail.
        boot();
        toTitle(0, 0);
        byte[] data = new byte[960];
        data[0] = 127;
        data[100] = 9;
        assertTrue(midlet.saveData(data));
        assertTrue(midlet.readRecord(new byte[960]));
        RecordStore store = RecordStore.openRecordStore("cv", false);
        byte[] stored = store.getRecord(1);
        stored[100]++;
        store.setRecord(1, stored, 0, stored.length);
        assertFalse(midlet.readRecord(new byte[960]));
    }
}
