/*
 * First screen: loads image 50, draws it centered and waits for a key event of type 1 before
 * opening a LoadingScreen that leads to the menu.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Screen {

    private boolean firstFrame = true;

    public SplashScreen(GameCanvas game) {
        super(game);
    }

    public final void paint(Graphics graphics) {
        if (firstFrame) {
            firstFrame = false;
        }

        graphics.drawImage(images[50], canvas.getWidth() >> 1, canvas.getHeight() >> 1, 3);
    }

    public final void update(long elapsed) {
        // Reads key events until pollKey returns null; only type 1 moves on, and other types are
        // skipped.
        for (int[] input = canvas.pollKey(); input != null; input = canvas.pollKey()) {
            if (input[0] == 1) {
                canvas.setScene(new LoadingScreen(canvas, new MenuScreen(canvas, null)));
                return;
            }
        }
    }

    public final void load() {
        loadImage(readData(), 50);
        loaded = true;
    }

    public final void release() {
    }
}
