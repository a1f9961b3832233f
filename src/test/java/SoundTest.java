/*
 * Checks that menu effects play at a gain scaled from volumePercent, and that stage music follows
 * the volume, the stage and the menu. The volume menu is stepped with FIRE until it wraps to 0. A
 * new game is started silent, the volume is raised in game, and the tune is followed across rooms
 * and into stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundTest extends GameTest {
    @Test
    public void effectsFollowTheVolumeAndStageTunesStartChangeAndStop() throws Exception {
        boot();
        toTitle(0, 1);
        choose(1, 1);
        waitForMenu(11);
        press(FIRE);
        // Gain is volumePercent scaled to 0..255 with integer division: 25 * 255 / 100 = 63,
        // played with loops 1.
        assertPlaying("select", 25 * 255 / 100, 1);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Three more presses bring the gain to 255, full scale.
        assertPlaying("select", 255, 1);
        press(FIRE);
        // A fifth press wraps the volume to 0, and no music object is held.
        assertEquals(0, screen.volumePercent);
        assertNull(get(midlet, "music"));
        press(SOFT_RIGHT);

        // At volume 0 play is silent; turned up in game, the stage's tune starts.
        newGameFromTitle();
        ticks(1);
        assertNull(get(midlet, "music"));
        press(SOFT_LEFT);
        choose(10, 5);
        waitForMenu(11);
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("play", () -> GameScreen.sceneMode == 0);
        ticks(3);
        // One FIRE in the in-game menu raised the volume from 0 to 25, so tune "00" loops (loops
        // 0) at gain 63.
        assertPlaying("00", 25 * 255 / 100, 0);

        clearStartRoom();
        walkToRoom(RIGHT, 0, 1);
        walkToRoom(RIGHT, 0, 14);
        assertPlaying("00", 25 * 255 / 100, 0);
        walkToRoom(RIGHT, 1, 12);
        // Entering stage 1 switches the tune to "01".
        assertPlaying("01", 25 * 255 / 100, 0);
        press(SOFT_LEFT);
        waitForMenu(10);
        // Opening the menu drops the music object entirely.
        assertNull(get(midlet, "music"));
    }

    /**
     * Reads the midlet's music and musicName fields through get and compares the tune's name, its
     * playing flag, its gain and its loop count.
     */
    static void assertPlaying(String name, int gain, int loops) throws Exception {
        Sound music = (Sound) get(midlet, "music");
        assertEquals(name, get(midlet, "musicName"));
        assertTrue(music.playing);
        assertEquals(gain, music.gain);
        assertEquals(loops, music.loops);
    }
}
