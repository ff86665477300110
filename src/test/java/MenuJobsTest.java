/*
 * Drives the logo, main menu, help, sound, high scores, exit and save slots through key presses on
 * a fresh MIDlet per test. It checks the shown rows, the drawn text and what the game's own loader
 * reads back. The menu's state number is read raw from its navigator. Here 1 is the slot list, 2 a
 * slot's actions and 3 the delete question. Persistence is checked across a restart in the same
 * emulator and against a record store that reports no space.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The jobs of the logo, the main menu and the save slots, through the running MIDlet. */
public class MenuJobsTest extends JobTest {

    @Test
    public void startShowsTheLogoThenTheMainMenu() {
        // The logo is the first scene and gives way to the menu with no key pressed.
        assertTrue(game.scene() instanceof SplashScreen2);
        MenuScreen menu = game.await(MenuScreen.class);
        assertEquals(Arrays.asList("Play", "Sound: on", "High scores", "Help", "Exit"), menu.items);
    }

    @Test
    public void fourAndSixMoveThroughTheMenuAndWrap() {
        MenuScreen menu = game.menu();
        // Six moves from row 0 to 1, and two presses of four go from 1 to 0 and then wrap to the
        // last row, Exit.
        game.keys(RIGHT);
        assertEquals(1, menu.cursor);
        game.keys(LEFT, LEFT);
        assertEquals(4, menu.cursor);
        assertEquals("Exit", menu.items.elementAt(menu.cursor));
    }

    @Test
    public void helpOpensItsDialogAndFiveReturns() {
        MenuScreen menu = game.menu();
        game.select(menu, "Help");
        game.keys(FIRE);
        // Help opens a dialog whose first drawn string is its title. FIRE returns to the same menu
        // object rather than a new one.
        List<String> shown = drawn(game.await(MessageDialog.class));
        assertEquals("Help", shown.get(0));
        assertTrue(shown.contains("4 6: drive"));
        game.keys(FIRE);
        assertSame(menu, game.await(MenuScreen.class));
    }

    @Test
    public void soundFlipsAndIsSaved() throws Exception {
        MenuScreen menu = game.menu();
        game.select(menu, "Sound: on");
        // Each toggle rewrites the row's label and saves at once. The saved flag is the first
        // boolean of the "all" record.
        game.keys(FIRE);
        assertEquals("Sound: off", menu.items.elementAt(1));
        assertFalse(game.canvas.musicOn);
        assertFalse(game.savedMusicFlag());
        game.keys(FIRE);
        assertEquals("Sound: on", menu.items.elementAt(1));
        assertTrue(game.savedMusicFlag());
    }

    @Test
    public void highScoresShowTheBestFiveWithNameRankAndPoints() {
        MenuScreen menu = game.menu();
        GameCanvas c = game.canvas;
        // Six scores fill a five-row table, so Fay's 100 drops out. Each row is drawn as rank,
        // name and points, with the rank taken from the score, for example 299 Recruit and 300
        // Private.
        c.addScore(c, "Fay", 100, 6);
        c.addScore(c, "Cy", 900, 3);
        c.addScore(c, "Ann", 4400, 1);
        c.addScore(c, "Ed", 299, 5);
        c.addScore(c, "Bob", 2500, 2);
        c.addScore(c, "Di", 300, 4);
        game.select(menu, "High scores");
        game.keys(FIRE);
        assertEquals(Arrays.asList("Warlord Ann:", "4400", "Brigadier Bob:", "2500", "Sergeant Cy:", "900",
                "Private Di:", "300", "Recruit Ed:", "299", "5: back"), drawn(game.await(HighScoreScreen.class)));
        game.keys(FIRE);
        assertSame(menu, game.await(MenuScreen.class));
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        MenuScreen menu = game.menu();
        // Sound is turned off and saved, and then musicOn is set only in memory. The stored flag
        // reads true afterwards only if Exit saves before the MIDlet ends.
        game.select(menu, "Sound: on");
        game.keys(FIRE);
        game.select(menu, "Exit");
        game.canvas.musicOn = true;
        game.keys(FIRE);
        waitFor("the end", () -> !game.canvas.running);
        assertTrue(game.savedMusicFlag());
    }

    @Test
    public void anEmptySlotTakesANameAndStartValues() {
        MenuScreen menu = game.menu();
        // From a blank name, UP twice gives B. On the next letter, DOWN gives z, making "Bz". FIRE
        // on a blank name keeps the entry screen.
        game.keys(FIRE);
        assertEquals(1, stateOf(menu));
        assertEquals("Empty", menu.items.elementAt(0).toString());
        game.keys(FIRE);
        NameEntryScreen entry = game.await(NameEntryScreen.class);
        game.keys(FIRE);
        assertSame("a blank name is refused", entry, game.scene());
        game.keys(UP, UP, RIGHT, DOWN, FIRE);
        game.await(MenuScreen.class);
        // The same start values are checked on the live slot and on the saved record, and the
        // canvas reports version 2.
        for (LevelData slot : new LevelData[] {game.canvas.slots[0], game.saved().slots[0]}) {
            assertEquals("Bz", slot.name);
            assertTrue(slot.unlocked);
            assertEquals(400, slot.money);
            assertEquals(30, slot.attack);
            assertEquals(150, slot.defense);
            assertEquals(0, slot.levelId);
            assertEquals(0, slot.score);
            assertEquals(1, slot.scoreKey);
            assertArrayEquals(new int[] {10, 0, 0, 0, 0}, slot.startItems);
        }
        assertEquals(2, game.canvas.version);
    }

    @Test
    public void aSlotIsDeletedOnlyAfterTheQuestion() {
        MenuScreen menu = game.newSlot("C");
        // FIRE opens the slot's actions, and the second action asks the question (state 3). POUND
        // backs out to the actions with the slot intact. Confirming empties the slot, returns to
        // the list and saves.
        game.keys(FIRE, RIGHT, FIRE);
        assertEquals(3, stateOf(menu));
        game.keys(POUND);
        assertEquals(2, stateOf(menu));
        assertTrue(game.canvas.slots[0].unlocked);
        game.keys(RIGHT, FIRE, FIRE);
        assertEquals(1, stateOf(menu));
        assertFalse(game.canvas.slots[0].unlocked);
        assertEquals("Empty", game.canvas.slots[0].name);
        assertFalse(game.saved().slots[0].unlocked);
    }

    @Test
    public void savedDataSurvivesARestart() {
        MenuScreen menu = game.newSlot("D");
        // POUND leaves the slot list for the main menu. Sound is switched off and a score is added
        // under the slot's key before destroyApp saves. The restart reuses the emulator's
        // in-memory record store.
        game.keys(POUND);
        game.select(menu, "Sound: on");
        game.keys(FIRE);
        game.canvas.addScore(game.canvas, "D", 700, game.canvas.slots[0].scoreKey);
        game.midlet.destroyApp(true);

        game = game.restart();
        MenuScreen again = game.menu();
        assertEquals("D", game.canvas.slots[0].name);
        assertTrue(game.canvas.slots[0].unlocked);
        assertEquals("D", game.canvas.names[0]);
        assertEquals(700, game.canvas.scoreValues[0]);
        assertFalse(game.canvas.musicOn);
        assertEquals("Sound: off", again.items.elementAt(1));
    }

    @Test
    public void aFullRecordStoreShowsItsDialogAndReturns() {
        MenuScreen menu = game.menu();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        game.select(menu, "Sound: on");
        game.keys(FIRE);
        assertEquals("Memory full", drawn(game.await(MessageDialog.class)).get(0));
        game.keys(FIRE);
        assertSame(menu, game.await(MenuScreen.class));
    }
}
