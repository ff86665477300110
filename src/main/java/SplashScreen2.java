/*
 * Shows the logo from resource /s centred on white for about two seconds, then opens the menu
 * behind a TileWipeScreen; a key with code 1 skips the wait.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen2 extends Screen {
    private final Image logoImage;
    protected long remainingTime = 2000L;

    public SplashScreen2(GameCanvas canvas) throws Exception {
        super(canvas);
        this.logoImage = Image.createImage("/s");
    }

    public final void load() {
        this.loaded = true;
    }

    public final void paint(Graphics graphics) {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        graphics.setColor(-1);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(this.logoImage, width >> 1, height >> 1, 3);
    }

    public final void update(long deltaTime) {
        int[] input = this.canvas.pollKey();
        // remainingTime drops by each frame's delta; the switch happens on the first update after
        // it reaches zero or below.
        if ((input == null || input[0] != 1) && this.remainingTime > 0L) {
            this.remainingTime -= deltaTime;
        } else {
            this.canvas.setScene(new TileWipeScreen(this.canvas, new MenuScreen(this.canvas, null)));
        }
    }

    public final void release()
    {
        
    }
}
