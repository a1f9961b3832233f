/*
 * Opens help from the title and pages with FIRE through menus 32 to 36, checking each page's first
 * slot against a text id. It then opens about (menu 7), whose slots show values from the JAD.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAndAboutTest extends GameTest {
    @Test
    public void helpPagesFollowEachOtherAndAboutShowsTheJad() throws Exception {
        boot();
        toTitle(0, 0);
        choose(1, 2);
        for (int page = 32; page <= 36; page++) {
            waitForMenu(page);
            String[] slots = (String[]) get("slotText");
            // Page 32 shows text 60 and page 36 text 51; each page in between shows text page + 1,
            // so page 34 shows text 35.
            assertEquals(screen.getText(page == 32 ? 60 : page == 36 ? 51 : page + 1), slots[0]);
            press(FIRE);
        }
        waitForMenu(1);
        choose(1, 3);
        waitForMenu(7);
        String[] slots = (String[]) get("slotText");
        assertEquals("Sorrow Team", slots[1]);
        assertEquals("Sorrow", slots[3]);
        assertEquals("1.0 SVN r180", slots[5]);
    }
}
