/*
 * Connects the MIDlet lifecycle to one GameContext, which the subclass creates in the constructor.
 * startApp makes the context current on the first start, or resumes it after a pause, and then
 * starts its loop. pauseApp pauses the game and stops the loop. destroyApp shuts it down. The
 * paused flag is the only thing that tells a first start apart from a resume.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet: the subclass supplies the game canvas through createScreen, called once from the
 * constructor.
 */
public abstract class AppBase extends MIDlet {
    private GameContext game;
    private boolean paused = false;

    public AppBase() {
        game = createScreen();
    }

    public abstract GameContext createScreen();

    public final void startApp() throws MIDletStateChangeException {
        if (paused) {
            paused = false;
            game.resumeGame();
        } else {
            synchronized (this) {
                Display.getDisplay(this).setCurrent(game);
            }
        }
        game.startLoop();
    }

    public final void pauseApp() {
        if (!paused)
            paused = true;
        synchronized (this) {
            try {
                // Any error from the game is caught here and dropped, so pausing never throws back
                // to the platform.
                if (game != null) {
                    game.pauseGame();
                    game.stopLoop();
                }
            } catch (Throwable t) {
            }
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        synchronized (this) {
            try {
                game.shutdown();
            } catch (Throwable t) {
            }
        }
    }
}
