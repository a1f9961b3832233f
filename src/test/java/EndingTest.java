import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends GameTest {
    @Test
    public void removingTheBossStartsTheLastTextThenTheEndingAndTheTitle() throws Exception {
        // Walks from room 0/0 through 0/1, 0/14 and 1/12 into 9/4 and wakes the boss at the room's
        // centre. It then leaves and returns so the boss waits there, and attacks upward until the
        // boss's record clears. Last it turns encounter 10's text pages into the ending and goes
        // back to the title.
        boot();
        newGame();
        clearStartRoom();
        walkToRoom(RIGHT, 0, 1);
        walkToRoom(RIGHT, 0, 14);
        walkToRoom(RIGHT, 1, 12);
        walkToRoom(RIGHT, 9, 4);
        // The event marker at the room's centre wakes the boss; back in the room, it waits there.
        walkTo(GameScreen.map.mapWidth / 2);
        waitFor("encounter 9", () -> GameScreen.sceneMode == 3 && ((Number) get("encounterId")).intValue() == 9);
        press(SOFT_LEFT);
        walkToRoom(LEFT, 1, 12);
        walkToRoom(RIGHT, 9, 4);
        int boss = findEntity(83);
        // Polls for up to 100 ticks until offset 5 of the boss record turns non-zero; the next
        // assertion expects three quarters of the map height there.
        for (int i = 0; i < 100 && slots()[boss + 5] == 0; i++) {
            ticks(1);
        }
        assertEquals(GameScreen.map.mapHeight * 3 / 4, slots()[boss + 5]);
        // Offset 4 of the record is the boss's x, so this stops the hero one tile to its left.
        walkTo(slots()[boss + 4] - GameScreen.map.scale);
        // Each round holds UP, fires while airborne, releases both keys and waits 10 ticks. There
        // are at most 30 rounds, and they end once the record no longer holds type 83.
        for (int i = 0; i < 30 && slots()[boss] == 83; i++) {
            screen.keyPressed(UP);
            ticks(3);
            screen.keyPressed(FIRE);
            ticks(1);
            screen.keyReleased(UP);
            screen.keyReleased(FIRE);
            ticks(10);
        }
        assertEquals(0, slots()[boss]);
        assertTrue((GameScreen.bossFlags & 1) != 0);
        waitFor("encounter 10", () -> GameScreen.sceneMode == 3 && ((Number) get("encounterId")).intValue() == 10);
        // Turns at most three pages and stops as soon as the state leaves 3.
        for (int page = 0; page < 3 && screen.state == 3; page++) {
            press(SOFT_LEFT);
        }
        waitFor("the ending", () -> screen.state == 6);
        // The ending begins at splash phase 0; FIRE moves it on towards the last splash that
        // toTitleFromSplash waits for.
        assertEquals(0, get("splashPhase"));
        press(FIRE);
        toTitleFromSplash();
    }
}
