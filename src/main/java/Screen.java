import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for one game screen; the canvas calls load, then update and paint each frame, and release
 * when leaving, with loaded marking that load has finished.
 */
public abstract class Screen {
    public String[] strings;   // public string table
    public Image[] images;      // public image cache
    protected final GameCanvas canvas;  // reference back to the game canvas
    public volatile boolean loaded;

    public abstract void paint(Graphics g);

    public abstract void update(long dt);

    public abstract void load();

    public abstract void release();

    protected Screen(GameCanvas c) {
        canvas = c;
    }

    /** Decode one frame from the chunk data and store it as an Image, unless already cached. */
    protected final void loadImage(FrameTable ft, int slot) {
        // A filled slot is kept, so loading the same frame twice decodes it only once.
        if (images[slot] != null) return;
        byte[] pngData = ft.getFrame(slot);
        images[slot] = Image.createImage(pngData, 0, pngData.length);
    }

    /** Open the shared chunk data file. */
    protected final FrameTable readData() {
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(canvas.readResource("c.i")));
        FrameTable fi = null;
        try {
            fi = new FrameTable(in);
            in.close();
        } catch (Exception ignored) {
        }
        // The image cache is sized from the first table read and reused by later reads.
        if (images == null) images = new Image[fi.frameCount];
        return fi;
    }
}
