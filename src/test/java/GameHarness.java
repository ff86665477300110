import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real GameMIDlet the way MicroEmulator's headless runner does, in this JVM with an
 * in-memory record store, and presses its keys as the phone sends them.
 */
class GameHarness {
    /**
     * The codes are the ASCII values of the keys '4' '6' '2' '8' '5' '*' '#'. -7 is the right soft
     * key.
     */
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53, STAR = 42, POUND = 35, SOFT_RIGHT = -7;

    GameMIDlet midlet;
    GameCanvas canvas;

    static GameHarness start() {
        // The system class loader lets the tests' casts to GameMIDlet and GameCanvas match the
        // running game's classes.
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        GameHarness h = new GameHarness();
        h.attach();
        return h;
    }

    /** Starts the MIDlet again in the same emulator, whose record store is kept. */
    GameHarness restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameHarness h = new GameHarness();
        h.attach();
        return h;
    }

    private void attach() {
        waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    void stop() {
        // The exit test may already have ended the MIDlet, so it is only destroyed while still
        // running.
        if (canvas.running) midlet.destroyApp(true);
    }

    Screen scene() {
        return field(canvas, "scene");
    }

    /** Reads a private field the game keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // Looks only in the object's own class, so a field declared in a superclass fails as
            // an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the scene is loaded and of the given class, and returns it. */
    <T extends Screen> T await(Class<T> type) {
        // A scene of the right class still counts only once loaded.
        waitFor(type.getName(), () -> type.isInstance(scene()) && scene().loaded);
        return type.cast(scene());
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up with a failure after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases each key, and lets the game read it. */
    void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            settle();
        }
    }

    /** Holds a key down until the condition holds, then lets it go. */
    void hold(int code, String what, BooleanSupplier until) {
        canvas.keyPressed(code);
        waitFor(what, until);
        canvas.keyReleased(code);
        settle();
    }

    /** Waits until the key queue is read, then a few frames more for the screen to act on it. */
    private void settle() {
        // The read index catching up with the write index means every queued key was taken.
        waitFor("the keys to be read", () -> field(canvas, "keyRead").equals(field(canvas, "keyWrite")));
        sleep(100);
    }

    /** From the logo to the main menu, skipping the logo with a key. */
    MenuScreen menu() {
        await(SplashScreen2.class);
        keys(FIRE);
        return await(MenuScreen.class);
    }

    /** Moves the main menu's cursor to the row of the given text. */
    void select(MenuScreen menu, String item) {
        // The menu wraps, so stepping right always reaches an item that is present.
        waitFor(item, () -> menu.items.contains(item));
        while (!item.equals(menu.items.elementAt(menu.cursor))) keys(RIGHT);
    }

    /** Makes a new slot in the first free row through name entry, and returns to the slot list. */
    MenuScreen newSlot(String letters) {
        MenuScreen menu = menu();
        select(menu, "Play");
        keys(FIRE);
        // The row the cursor rests on is the slot that gets the name.
        int slot = menu.cursor;
        keys(FIRE);
        await(NameEntryScreen.class);
        for (int i = 0; i < letters.length(); i++) {
            if (i > 0) keys(RIGHT);
            // Letters start blank, so 'A' takes one UP and 'B' takes two.
            for (char c = 'A'; c <= letters.charAt(i); c++) keys(UP);
        }
        keys(FIRE);
        await(MenuScreen.class);
        // The slot is unlocked only when the name is stored.
        waitFor("slot " + slot, () -> canvas.slots[slot].unlocked);
        return menu;
    }

    /** Starts slot 0 from the slot list and opens its shop. */
    ItemShopScreen startSlot(MenuScreen menu) {
        keys(FIRE);
        waitFor("slot actions", () -> "Start".equals(menu.items.elementAt(0)));
        keys(FIRE);
        return await(ItemShopScreen.class);
    }

    /** A new slot at level 0, through the intro pages into the battle, on the player's turn. */
    LevelScreen battle() {
        startSlot(newSlot("A"));
        // The first 5 leaves the intro page, and the second leaves the info page.
        keys(FIRE);
        await(ItemShopScreen.class);
        keys(FIRE);
        return playerTurn(await(LevelScreen.class));
    }

    LevelScreen playerTurn(LevelScreen screen) {
        waitFor("the player's turn", () -> screen.level.activeCell == screen.level.startCell
                && screen.level.startCell.isAiming() && stateOf(screen) == 0);
        return screen;
    }

    static int stateOf(LevelScreen screen) {
        return GameHarness.<TimedStateMachine>field(screen, "state").currentState;
    }

    static int stateOf(MenuScreen menu) {
        return GameHarness.<TimedStateMachine>field(menu, "navigator").currentState;
    }

    /** The record the game saved, read back by the game's own loader into a fresh canvas. */
    GameCanvas saved() {
        // A fresh canvas loads only what is in the record store, so unsaved state in the running
        // canvas cannot leak in.
        GameCanvas copy = new GameCanvas(midlet);
        copy.loadProgress();
        return copy;
    }

    boolean savedMusicFlag() throws Exception {
        return canvas.loadRecord("all").readBoolean();
    }

    /** Paints a screen into a recorder and returns the strings it drew. */
    static Vector<String> drawn(Screen screen) {
        Vector<String> texts = new Vector<String>();
        // 176 by 220 is the screen size. Only the strings are recorded, in the order they are
        // drawn.
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, 176, 220);
        screen.paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.addElement(s);
            }
        });
        return texts;
    }
}
