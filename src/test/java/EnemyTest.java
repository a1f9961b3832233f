import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameTest {
    @Test
    public void enemyMovesHurtsDiesAndGivesExperienceALevelAndItsDrop() throws Exception {
        // Starts a game in room 0/0 and checks that its type 3 enemy moves within five ticks and
        // deals contact damage. Once killed, the enemy's record must clear, the player must have
        // 100 experience and level 2, and a type 142 entity must appear.
        boot();
        newGame();
        PlayerStats player = GameScreen.player;
        int enemy = findEntity(3);
        assertTrue(enemy >= 0);
        // Entity records are 40 ints long, and offset 4 holds the x.
        int enemyX = slots()[enemy + 4];
        ticks(5);
        assertTrue(slots()[enemy + 4] != enemyX);

        waitFor("contact damage", () -> player.health < player.maxHealth);
        killEnemy(enemy);
        assertEquals(0, slots()[enemy]);
        assertEquals(100, player.experience);
        assertEquals(2, PlayerStats.playerLevel);
        assertTrue(findEntity(142) >= 0);
        // Damage numbers are cut from the digit strip at its height.
        assertEquals(screen.rawImageHeight((Integer) get(player, "litId")), get(player, "litLineHeight"));
    }
}
