import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest extends GameTest {
    @Test
    public void frenchLoadsItsTablesAndTheMenusReadThem() throws Exception {
        // Picks the second language row, then expects French words for text 4, in the sound menu
        // and in the title.
        boot();
        choose(17, 1);
        waitForMenu(9);
        assertEquals("OUI", screen.getText(4));
        assertTrue(Arrays.asList((String[]) get("slotText")).contains("NON"));
        choose(9, 0);
        toTitleFromSplash();
        assertTrue(Arrays.asList((String[]) get("slotText")).contains("JOUER"));
    }
}
