/*
 * Checks, on small hand-built inputs, how TimedStateMachine follows its transition table and
 * one-shot timer, how FrameSequence and AnimatedSprite loop, how LevelData records are saved and
 * read back, and how FrameTable joins each frame from shared and indexed byte blocks. The last
 * test loads the frame table from a game resource through GameHarness and decodes every frame as
 * an Image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** State machines, frame sequences, save slots and the frame table, as the game relies on them. */
public class StateAndDataRulesTest {

    /**
     * Logs each listener callback as text so a test can compare the whole call order; the expected
     * list in the first test shows onKeyPressed receiving the state entered and onKeyReleased the
     * state left.
     */
    private static class Recorder implements InputListener {
        final List<String> calls = new ArrayList<String>();

        public void onKeyPressed(int state) {
            calls.add("enter " + state);
        }

        public void onKeyReleased(int state) {
            calls.add("leave " + state);
        }
    }

    @Test
    public void theStateMachineFollowsItsTableAndTellsOnlyChanges() {
        Recorder r = new Recorder();
        // Row is the current state, column the event, entry the next state: from state 0, event 1
        // leads back to 0, so nothing is logged, while event 0 leads to 1.
        TimedStateMachine m = new TimedStateMachine(new int[][] {{1, 0}, {1, 0}}, r);
        m.enter(0);
        m.transitionTo(1);
        assertEquals(0, m.currentState);
        m.transitionTo(0);
        assertEquals(1, m.currentState);
        // Event 0 from state 1 stays in 1, so the log gains nothing here.
        m.transitionTo(0);
        assertEquals("[enter 0, leave 0, enter 1]", r.calls.toString());
    }

    @Test
    public void aTimerFiresAfterItsTimeAndAnEventAppliesItFirst() {
        TimedStateMachine m = new TimedStateMachine(new int[][] {{1, 0, 2}, {1, 0, 2}, {2, 1, 2}}, null);
        m.enter(0);
        m.startTimer(10, 0);
        // Exactly 10 units is not enough; the timer fires only once elapsed time passes 10, which
        // the next update of 1 does, applying event 0 so row 0 gives state 1.
        m.update(10);
        assertEquals(0, m.currentState);
        m.update(1);
        assertEquals(1, m.currentState);
        m.startTimer(10, 2);
        // Pending timer event 2 is applied first, taking state 1 to 2, then event 1 takes state 2
        // back to 1.
        m.transitionTo(1);
        assertEquals("the timer's event first, then this one from its state", 1, m.currentState);
        // Had event 2 been applied again, row 1 would move to state 2.
        m.update(100);
        assertEquals("a timer used up does not fire again", 1, m.currentState);
    }

    @Test
    public void frameSequencesLoopUntilTheirLimit() {
        FrameSequence s = new FrameSequence();
        // Frames start at 5, three of them, each shown for 3 units, so currentFrame stays within 5
        // to 7 and minus 5 indexes seen.
        s.setFrames(5, new long[] {3, 3, 3});
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 100; i++) {
            s.advance(1);
            seen[s.currentFrame() - 5] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
        assertTrue("no limit loops forever", s.hasRemaining());
        AnimatedSprite blast = new AnimatedSprite(0, 0, 2);
        // The third constructor argument is the loop count, per the message below: still running
        // after 9 units, stopped by 18.
        for (int i = 0; i < 9; i++) blast.update(1);
        assertTrue(blast.isRunning());
        for (int i = 0; i < 9; i++) blast.update(1);
        assertFalse("a blast stops after two loops", blast.isRunning());
    }

    @Test
    public void slotsAreReadBackInStepWithHowTheyAreSaved() throws Exception {
        // An empty stream yields a record carrying the default name passed in.
        LevelData a = new LevelData(new DataInputStream(new ByteArrayInputStream(new byte[0])), "Empty", 0);
        assertEquals("Empty", a.name);
        a.name = "Ann";
        assertTrue(a.selectLevel(1, new int[] {4, 2, 0, 1, 3}, 175, 35, 260, 1234));
        a.unlocked = true;
        a.scoreKey = 9;
        LevelData b = new LevelData(new DataInputStream(new ByteArrayInputStream(new byte[0])), "Bob", 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        a.save(out);
        b.save(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Both records share one stream, so each constructor must consume exactly the bytes its
        // save wrote, and reads must follow save order.
        LevelData a2 = new LevelData(in, "x", 0);
        LevelData b2 = new LevelData(in, "y", 1);
        assertEquals("Ann", a2.name);
        assertEquals(1, a2.levelId);
        assertArrayEquals(new int[] {4, 2, 0, 1, 3}, a2.startItems);
        assertEquals(175, a2.defense);
        assertEquals(35, a2.attack);
        assertEquals(260, a2.money);
        assertEquals(1234, a2.score);
        assertTrue(a2.unlocked);
        assertEquals(9, a2.scoreKey);
        assertEquals("Bob", b2.name);
        assertFalse(b2.unlocked);
        // A rejected selection returns false and leaves levelId unchanged.
        assertFalse("there is no level 2", a2.selectLevel(2, new int[0], 1, 1, 1, 1));
        assertEquals(1, a2.levelId);
    }

    @Test
    public void theFrameTableJoinsEachFrameFromItsParts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout built here: frame count, three part indices per frame (frame 0 uses 0,0,0 and
        // frame 1 uses 1,1,0), an 8-byte block common to all, two fixed 25-byte blocks, two
        // length-prefixed middle blocks, one length-prefixed tail block, then a 12-byte common
        // block.
        out.writeShort(2);
        for (int i : new int[] {0, 0, 0, 1, 1, 0}) out.writeShort(i);
        out.write(new byte[] {1, 1, 1, 1, 1, 1, 1, 1});
        out.writeShort(2);
        out.write(new byte[25]);
        byte[] header = new byte[25];
        header[0] = 2;
        out.write(header);
        out.writeShort(2);
        out.writeInt(1);
        out.write(3);
        out.writeInt(2);
        out.write(new byte[] {4, 4});
        out.writeShort(1);
        out.writeInt(1);
        out.write(5);
        out.write(new byte[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6});
        FrameTable table = new FrameTable(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        byte[] frame = table.getFrame(1);
        // Frame 1 is the common 8 bytes, 25-byte block 1 (first byte 2), middle block 1 (4,4),
        // tail block 0 (5) and the common 12 bytes, so offsets 7, 8, 33, 35 and 36 sit on block
        // boundaries.
        assertEquals(8 + 25 + 2 + 1 + 12, frame.length);
        assertEquals(1, frame[7]);
        assertEquals(2, frame[8]);
        assertEquals(4, frame[33]);
        assertEquals(4, frame[34]);
        assertEquals(5, frame[35]);
        assertEquals(6, frame[36]);
    }

    @Test
    public void theShippedFrameTableHoldsEveryFrameAsAnImage() throws Exception {
        GameHarness game = GameHarness.start();
        try {
            FrameTable table = new FrameTable(new DataInputStream(
                    new ByteArrayInputStream(game.canvas.readResource("c.i"))));
            assertEquals(51, table.frameCount);
            for (int i = 0; i < table.frameCount; i++) {
                byte[] png = table.getFrame(i);
                // Decoding shows each joined frame forms a readable image, not just bytes of a
                // plausible length.
                Image image = Image.createImage(png, 0, png.length);
                assertTrue("frame " + i, image.getWidth() > 0);
            }
            byte[] background = table.getFrame(6);
            assertEquals(176, Image.createImage(background, 0, background.length).getWidth());
        } finally {
            // Stopping in finally shuts the harness down even when an assertion fails.
            game.stop();
        }
    }
}
