/*
 * Checks the rules GameCanvas keeps, each on a fresh canvas built on one MIDlet started for the
 * class. The score table and the key queue are checked through their arrays and pollKey. Rank
 * bounds go through levelForScore, and text through wrapText, replaceAll and the static
 * distanceToSegment.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules GameCanvas keeps: the score table, ranks, the key queue, text wrapping, distances. */
public class GameCanvasRulesTest extends GameHarness {
    private static GameHarness game;
    private GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        game = start();
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    @Before
    public void freshCanvas() {
        // A new canvas per test means the score table and key queue start empty whatever an
        // earlier test did.
        canvas = new GameCanvas(game.midlet);
    }

    @Test
    public void theScoreTableKeepsTheBestFiveInOrderOneEntryAKey() {
        // Scores sort high to low, and the tied 200s keep the order they arrived in (C before D).
        // B2 shares key 2 with B, so it replaces B's 300 even with a lower score.
        canvas.addScore(canvas, "A", 100, 1);
        canvas.addScore(canvas, "B", 300, 2);
        canvas.addScore(canvas, "C", 200, 3);
        canvas.addScore(canvas, "D", 200, 4);
        assertEquals(Arrays.asList("B", "C", "D", "A", ""), Arrays.asList(canvas.names));
        canvas.addScore(canvas, "B2", 150, 2);
        assertEquals(Arrays.asList("C", "D", "B2", "A", ""), Arrays.asList(canvas.names));
        assertArrayEquals(new int[] {200, 200, 150, 100, 0}, canvas.scoreValues);
        assertArrayEquals(new int[] {3, 4, 2, 1, 0}, canvas.scoreKeys);
        // F at 50 takes the empty fifth row. G ties F and does not push it out, and H's 0 does not
        // enter.
        canvas.addScore(canvas, "F", 50, 6);
        canvas.addScore(canvas, "G", 50, 7);
        canvas.addScore(canvas, "H", 0, 8);
        assertEquals(Arrays.asList("C", "D", "B2", "A", "F"), Arrays.asList(canvas.names));
    }

    @Test
    public void ranksStartAtTheirBounds() {
        // Each pair is a score and its expected rank, testing both sides of several bounds, such
        // as 299 giving 0 and 300 giving 1.
        int[][] cases = {{0, 0}, {299, 0}, {300, 1}, {599, 1}, {600, 2}, {1500, 5}, {2500, 8}, {4299, 10},
            {4300, 11}, {99999, 11}};
        for (int[] c : cases) assertEquals("score " + c[0], c[1], canvas.levelForScore(c[0]));
    }

    @Test
    public void pollKeyTurnsGameActionsIntoDigitsAndKeepsTheFourPlainKeys() {
        // The five game actions come back as the digit codes 52, 54, 50, 56 and 53, and -6 also
        // reads as 53. Star, pound, 1, 3 and 7 pass through unchanged. Each press reads as {0,
        // code} and its release as {1, code}.
        int[] sent = {canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.UP),
            canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.FIRE), -6, 42, 35, 49, 51, 55};
        int[] read = {52, 54, 50, 56, 53, 53, 42, 35, 49, 51, 55};
        for (int i = 0; i < sent.length; i++) {
            canvas.keyPressed(sent[i]);
            canvas.keyReleased(sent[i]);
            assertArrayEquals(new int[] {0, read[i]}, canvas.pollKey());
            assertArrayEquals(new int[] {1, read[i]}, canvas.pollKey());
        }
        assertNull(canvas.pollKey());
    }

    @Test
    public void aFullKeyQueueHoldsThirtyOneEventsAndSyncEmptiesIt() {
        // Forty presses go in without any polling, but only 31 come out, so later presses beyond
        // that are lost. syncKeys then drops whatever is still queued.
        for (int i = 0; i < 40; i++) canvas.keyPressed(48 + i % 10);
        int count = 0;
        while (canvas.pollKey() != null) count++;
        assertEquals(31, count);
        canvas.keyPressed(55);
        canvas.syncKeys();
        assertNull(canvas.pollKey());
    }

    @Test
    public void wrapTextBreaksAtSpacesMarksAndLongWords() {
        // Widths are multiples of the font's 'a'. "aaa bbb" breaks at its space. The two
        // characters backslash and n force a break. A word longer than the width is cut every 3
        // characters.
        int w = canvas.font.charWidth('a');
        assertEquals(Arrays.asList("aaa", "bbb"), canvas.wrapText("aaa bbb", 6 * w));
        assertEquals(Arrays.asList("one", "two"), canvas.wrapText("one\\ntwo", 100 * w));
        assertEquals(Arrays.asList("abc", "def", "gh"), canvas.wrapText("abcdefgh", 3 * w));
    }

    /**
     * The replacement contains the pattern, so the timeout would catch a search that restarted
     * inside the inserted text.
     */
    @Test(timeout = 5000)
    public void replaceAllGoesOnAfterTheTextItPutIn() {
        assertEquals("a<0><0>b<0><0>", canvas.replaceAll("a<0>b<0>", "<0>", "<0><0>"));
    }

    @Test
    public void distanceToASegmentIsManhattanToItsNearestPoint() {
        // The distance is |dx| + |dy| to the nearest point: 3 straight down, 5 past the end, 4 + 3
        // from the start, and 2 + 2 to a segment that is a single point.
        assertEquals(3, GameCanvas.distanceToSegment(0, 0, 10, 0, 5, 3));
        assertEquals(5, GameCanvas.distanceToSegment(0, 0, 10, 0, 15, 0));
        assertEquals(7, GameCanvas.distanceToSegment(0, 0, 10, 0, -4, 3));
        assertEquals(4, GameCanvas.distanceToSegment(2, 2, 2, 2, 4, 4));
    }
}
