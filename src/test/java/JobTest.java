import org.junit.After;
import org.junit.Before;

/** Starts the real MIDlet before each job's test and ends it after. */
public abstract class JobTest extends GameHarness {
    protected GameHarness game;

    @Before
    public void startGame() {
        // Each test gets its own MIDlet, so no state is shared between tests.
        game = start();
    }

    @After
    public void stopGame() {
        game.stop();
    }
}
