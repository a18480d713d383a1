/*
 * Application entry point that supplies a GameCanvas as its screen and, on quit, shuts itself down
 * while ignoring any cleanup exception.
 */
package app;

import unnamed.GameContext;
import unnamed.AppBase;
import unnamed.GameCanvas;

public class GameMidlet extends AppBase
{
	public final GameContext createScreen ()
	{
		return new GameCanvas(1189172, this);
	}

	public final void quit ()
	{
		try {
			this.destroyApp(false);
		} catch (Exception e) {
			// Intentionally empty
		}
		this.notifyDestroyed();
	}
}
