/*
 * Boots with one extra JAD property, starts a game and opens the options entry of the pause menu,
 * expecting menu 11 to list two cheat toggles that set the player's cheat fields.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatOptionsTest extends GameTest {
    @Test
    public void jadPropertyShowsTheCheatEntriesInGame() throws Exception {
        boot("CzityWOpcjach: tak");
        newGame();
        press(SOFT_LEFT);
        choose(10, 5);
        waitForMenu(11);
        String[] slots = (String[]) get("slotText");
        assertEquals("CHEAT FLY false", slots[2]);
        assertEquals("CHEAT NO DIE false", slots[3]);
        choose(11, 2);
        assertEquals(1, GameScreen.player.cheatFly);
        choose(11, 3);
        assertEquals(1, GameScreen.player.cheatNoDie);
        // slots was read before the toggle, so this holds only because the menu rewrites that same
        // slotText array in place.
        assertEquals("CHEAT NO DIE true", slots[3]);
    }
}
