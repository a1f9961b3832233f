import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Boots the real SorrowMIDlet in the headless MicroEmulator, as the README's start does, with
 * the built JAD's properties plus any extra ones, and drives it through its canvas.
 */
abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static SorrowMIDlet midlet;
    static GameScreen screen;
    /** The URLs the MIDlet asked the device to open (the headless emulator only reports them). */
    static final java.util.List<String> requests = new java.util.Vector<String>();

    static void boot(String... extraProperties) throws Exception {
        File jad = File.createTempFile("sorrow", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("target/sorrow.jad")), "ISO-8859-1"));
        for (String property : extraProperties) {
            out.write(property + "\n");
        }
        out.close();
        Message.addListener((level, title, text, throwable) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad.getPath(), "--appclassloader", "system",
                "SorrowMIDlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof SorrowMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
        midlet = (SorrowMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void ticks(int count) throws Exception {
        Thread.sleep(58L * count + 20);
    }

    /** Holds a key long enough for the game loop to see it, then lets go. */
    static void press(int key) throws Exception {
        hold(key, 3);
    }

    static void hold(int key, int tickCount) throws Exception {
        screen.keyPressed(key);
        ticks(tickCount);
        screen.keyReleased(key);
        ticks(3);
    }

    /** Waits for the menu, moves the cursor to its row-th entry and confirms it. */
    static void choose(int menuId, int row) throws Exception {
        waitForMenu(menuId);
        for (int i = 0; i < 20 && (Integer) get("menuSelected") != (Integer) get("menuFirst") + row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForMenu(int menuId) throws Exception {
        waitFor("menu " + menuId, () -> (Integer) get("menuId") == menuId && (Integer) get("nextMenuId") == menuId);
        ticks(4);
    }

    /** Reads a field of GameScreen, private or not. */
    static Object get(String name) throws Exception {
        return get(screen, name);
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    /** From the start through the title's new game and the opening text into play in room 0/0. */
    static void newGame() throws Exception {
        toTitle(0, 1);
        newGameFromTitle();
    }

    static void newGameFromTitle() throws Exception {
        choose(1, 0);
        choose(18, 0);
        waitFor("the opening text", () -> screen.state == 3 && GameScreen.sceneMode == 3);
        for (int page = 0; page < 4; page++) {
            press(SOFT_LEFT);
        }
        waitFor("play", () -> GameScreen.sceneMode == 0);
        ticks(2);
    }

    static int[] slots() throws Exception {
        return (int[]) get(GameScreen.player, "slots");
    }

    /** The record of the first entity of that type, or -1. */
    static int findEntity(int type) throws Exception {
        int[] slots = slots();
        for (int slot = 0; slot < slots.length; slot += 40) {
            if (slots[slot] == type) {
                return slot;
            }
        }
        return -1;
    }

    /** Faces right and attacks until the room's type 3 enemy, which walks up to the hero, is gone. */
    static void killEnemy(int enemy) throws Exception {
        hold(RIGHT, 1);
        for (int i = 0; i < 60 && slots()[enemy] == 3; i++) {
            press(FIRE);
        }
    }

    /** Holds the key until the hero has left for that room, then waits until play goes on there. */
    static void walkToRoom(int key, int stage, int area) throws Exception {
        // Banners on the way are closed and text pages turned.
        screen.keyPressed(key);
        waitFor("room " + stage + "/" + area, () -> {
            if (get("bannerText") != null) {
                press(SOFT_RIGHT);
            } else if (GameScreen.sceneMode == 3) {
                press(SOFT_LEFT);
            }
            return GameScreen.stage == stage && GameScreen.area == area;
        });
        screen.keyReleased(key);
        waitFor("the room's load", () -> (Integer) get("tickCount") <= 2);
        waitFor("play in the room", () -> (Integer) get("tickCount") > 2 && GameScreen.sceneMode == 0);
    }

    /** Kills room 0/0's enemy and takes the soul it drops, clearing the way to the exit. */
    static void clearStartRoom() throws Exception {
        killEnemy(findEntity(3));
        takeSoul();
    }

    /** Walks to the soul orb the enemy dropped and closes the soul's banner. */
    static void takeSoul() throws Exception {
        walkTo(slots()[findEntity(142) + 4]);
        waitFor("the soul's banner", () -> get("bannerText") != null);
        press(SOFT_RIGHT);
    }

    /** Walks towards x until the hero is within a quarter tile of it. */
    static void walkTo(int x) throws Exception {
        int quarter = GameScreen.map.smallTile;
        for (int i = 0; i < 20 && Math.abs(PlayerStats.playerX - x) > quarter && get("bannerText") == null
                && GameScreen.sceneMode == 0; i++) {
            int key = PlayerStats.playerX < x ? RIGHT : LEFT;
            screen.keyPressed(key);
            long end = System.currentTimeMillis() + 5000;
            while ((key == RIGHT ? PlayerStats.playerX < x - quarter : PlayerStats.playerX > x + quarter)
                    && System.currentTimeMillis() < end && get("bannerText") == null && GameScreen.sceneMode == 0) {
                Thread.sleep(5);
            }
            screen.keyReleased(key);
            ticks(2);
        }
    }

    /** Walks to x like walkTo, closing banners and turning text pages on the way. */
    static void walkOver(int x) throws Exception {
        for (int i = 0; i < 10; i++) {
            walkTo(x);
            if (get("bannerText") != null) {
                press(SOFT_RIGHT);
            } else if (GameScreen.sceneMode == 3) {
                press(SOFT_LEFT);
            } else {
                return;
            }
        }
    }

    /** In a list menu: confirms the row, moves to the entry holding id and confirms it. */
    static void chooseFromList(int menuId, int row, short[] table, int id) throws Exception {
        waitForMenu(menuId);
        if (row >= 0) {
            choose(menuId, row);
        }
        int index = 0;
        while ((table[index] & 0xff) != id) {
            index++;
        }
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static boolean holds(short[] table, int id) {
        for (short entry : table) {
            if ((entry & 0xff) == id && entry != 255) {
                return true;
            }
        }
        return false;
    }

    /** From the start to the title: language menu 17, sound menu 9, the splash, menu 1. */
    static void toTitle(int languageRow, int soundRow) throws Exception {
        choose(17, languageRow);
        choose(9, soundRow);
        toTitleFromSplash();
    }

    static void toTitleFromSplash() throws Exception {
        waitFor("the last splash", () -> ((Integer) get("splashPhase")) == 3 && "t".equals(get("splashImageName")));
        press(FIRE);
        waitFor("the title", () -> screen.state == 2 && (Integer) get("menuId") == 1);
        ticks(4);
    }
}
