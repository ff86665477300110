/*
 * Application entry point that owns one GameCanvas, starts its loop thread and shows it, and on
 * destroy saves progress and stops the loop before exiting.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    private final GameCanvas game = new GameCanvas(this);

    public GameMIDlet() {
        // Backlight and first scene are set up here; any exception is swallowed, so a failure
        // leaves the canvas without that scene.
        try {
            DeviceControl.setLights(0, 100);
            game.setScene(new SplashScreen2(game));
        } catch (Exception e) {
        }
    }

    protected final void startApp() {
        // The running flag keeps later startApp calls from starting a second loop thread.
        if (!game.running) {
            game.running = true;
            new Thread(game).start();
        }

        if (Display.getDisplay(this).getCurrent() != game) {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        game.saveProgress();
        game.running = false;
        pauseApp();
        game.releasePlayer();
        notifyDestroyed();
    }
}
