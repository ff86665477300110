/*
 * Shows up to five high-score rows over a background and a footer image, and goes back to
 * previousScreen through a LoadingScreen when a key with code 1 is read. load() has to run first,
 * filling the strings and images 6 and 43 that paint uses; image 6 is taken from previousScreen
 * when it already holds one.
 */
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen extends Screen {
    private final Screen previousScreen;

    public HighScoreScreen(GameCanvas canvas, Screen previousScreen) {
        super(canvas);
        this.previousScreen = previousScreen;
    }

    public final void paint(Graphics graphics) {
        int height = this.canvas.getHeight();
        int textHeight = graphics.getFont().getHeight();
        // (height − baselinePosition) >> 1, since minus binds before the shift: half the space
        // below the baseline, added to each row's y.
        int baseline = textHeight - graphics.getFont().getBaselinePosition() >> 1;
        graphics.drawImage(this.images[6], 0, 0, 20);

        graphics.drawImage(this.images[43], 0, height, 36);
        int x = 5;
        // Rows start 93 pixels above the bottom and move down one font height each; anchor 24
        // (TOP|RIGHT) right-aligns each score at x 160.
        int y = height - 93;
        graphics.setColor(-1);

        for (int entry = 0; entry < 5; ++entry) {
            int score = this.canvas.scoreValues[entry];
            // Lists at most five entries and stops at the first key that is not positive, or if
            // the first name is empty.
            if (this.canvas.names[0].length() <= 0 || this.canvas.scoreKeys[entry] <= 0)
                break;

            graphics.drawString(this.strings[1 + this.canvas.levelForScore(score)] + " " + this.canvas.names[entry] + ":", x, y + baseline, 20);
            graphics.drawString(Integer.toString(score), 160, y + baseline, 24);
            y += textHeight;
        }

        graphics.drawString(this.strings[0], x, height - 18 + baseline, 20);

    }

    public final void update(long deltaTime) {
        for (int[] input = this.canvas.pollKey(); input != null; input = this.canvas.pollKey()) {
            if (input[0] == 1) {
                this.canvas.setScene(new LoadingScreen(this.canvas, this.previousScreen));
                // Returns at once, so keys still queued are left unread.
                return;
            }
        }

    }

    public final void load() {
        this.strings = this.canvas.loadStrings(5);
        FrameTable frameTable = this.readData();
        if (this.previousScreen != null && this.previousScreen.images.length > 6) {
            if (this.previousScreen.images[6] != null) {
                this.images[6] = this.previousScreen.images[6];
            }
        }
        this.loadImage(frameTable, 6);
        this.loadImage(frameTable, 43);
        this.loaded = true;
    }

    public final void release()
    {
        
    }
}
