/*
 * Transition that covers the display with a grid of black squares, loads the target screen while
 * it is covered, then shrinks the squares to reveal it and switches to it. The state field steps
 * from 1 (grow) to 2 (load, then shrink) to 0 (hand over); update drives each step and paint reads
 * bars and state.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Screen {
    private int state;
    private final Screen target;
    private int[] bars;
    private long timer;
    private boolean blink;

    public LoadingScreen(GameCanvas game, Screen screen) {
        super(game);
        state = 1;
        bars = new int[4];
        target = screen;
    }

    public final void load() {
        // Loads the string group that holds the loading message painted from strings[0].
        strings = canvas.loadStrings(6);
        loaded = true;
    }

    public final void paint(Graphics graphics) {
        // The target is painted underneath only once it has loaded, so the shrinking squares
        // uncover it.
        if (state == 2 && target.loaded) {
            target.paint(graphics);
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        graphics.setColor(0);
        for (int i = 0; i < bars.length; i++) {
            // Each bar value sets the size of one column of four squares in a 4 by 4 grid; a unit
            // is an eighth of a quarter, rounded down, and sizes are capped at a quarter. With
            // width 240, a quarter is 60 and a unit 7, so value 5 gives a 35-wide square at x =
            // i*60 + 12.
            int quarterWidth = width / 4;
            int quarterHeight = height / 4;
            int unitWidth = quarterWidth / 8;
            int unitHeight = quarterHeight / 8;
            int barWidth = bars[i] * unitWidth;
            if (barWidth > 0) {
                if (barWidth > quarterWidth) {
                    barWidth = quarterWidth;
                }
                int barHeight = bars[i] * unitHeight;
                if (barHeight > quarterHeight) {
                    barHeight = quarterHeight;
                }
                int centeredX = i * quarterWidth + (quarterWidth - barWidth) / 2;
                int centeredY = (quarterHeight - barHeight) / 2;
                graphics.fillRect(centeredX, centeredY, barWidth, barHeight);
                centeredY += quarterHeight;
                graphics.fillRect(centeredX, centeredY, barWidth, barHeight);
                centeredY += quarterHeight;
                graphics.fillRect(centeredX, centeredY, barWidth, barHeight);
                centeredY += quarterHeight;
                graphics.fillRect(centeredX, centeredY, barWidth, barHeight);
            }
        }
        if (state == 2 && !target.loaded && blink) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(strings[0], width >> 1, height >> 1, 17);
        }

    }

    public final void update(long elapsed) {
        switch (state) {
            case 1:
                for (int i = 0; i < bars.length; i++) {
                    bars[i]++;
                }

                // All bars grow together, and after nine updates they exceed 8. They are then
                // reset to 9, 10, 11 and 12, so the columns shrink in a staggered order, column 0
                // first.
                if (bars[bars.length - 1] > 8) {
                    for (int i = 0; i < bars.length; i++) {
                        bars[i] = i + 8 + 1;
                    }

                    state = 2;
                }
                break;

            case 2:
                if (target.loaded) {
                    // step is only progress bookkeeping; it has no effect on the screen flow
                    // here.
                    canvas.step++;
                    for (int i = 0; i < bars.length; i++) {
                        bars[i]--;
                    }

                    // The last bar starts at 12, so the reveal takes 12 updates once the target
                    // has loaded.
                    if (bars[bars.length - 1] <= 0) {
                        canvas.step = 150000;
                        state = 0;
                    }
                } else if (blink) {
                    canvas.step = -1;
                    startTarget();
                    canvas.step = 22;

                } else {
                    canvas.step = -3;
                    timer -= elapsed;

                    if (timer <= 0L) {
                        canvas.step = -2;
                        blink = !blink;
                        timer = 300L;
                    }

                }
                break;
            case 0:
                // The scene switch comes one update after the bars have emptied.
                canvas.setScene(target);
                break;
        }
    }

    public void startTarget() {
        target.load();
    }

    public final void release() {
    }
}
