/*
 * Plays a short animation at a fixed point. update advances the frame sequence by the elapsed time
 * while frames remain, and draw shows the current frame only while the sequence runs. The sequence
 * is set from style with three durations of 3 and a loop limit of 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    private final FrameSequence animation;
    private int x;
    private int y;

    public AnimatedSprite(int x, int y, int style) {
        this.animation = new FrameSequence();
        this.x = x;
        this.y = y;
        this.animation.setFrames(style * 3, new long[] { 3L, 3L, 3L });
        this.animation.loopLimit = 2;
    }

    public final boolean isRunning() {
        return this.animation.hasRemaining();
    }

    public final void update(long deltaTime) {
        if (this.animation.hasRemaining()) {
            this.animation.advance(deltaTime);
        }
    }

    public final void draw(int offsetX, int offsetY, Graphics graphics, Image image) {
        if (this.animation.hasRemaining()) {
            int left = this.x - 10;
            int top = this.y - 20;
            
            // The image is a strip of 20-pixel frames. The clip keeps a 20x20 box whose bottom
            // centre is (x, y), and the image moves left by currentFrame * 20, so frame 2 draws 40
            // pixels left of the box.
            graphics.setClip(left + offsetX, top + offsetY, 20, 20);
            graphics.drawImage(image, left + offsetX - this.animation.currentFrame() * 20, top + offsetY, 20);
        }
    }
}
